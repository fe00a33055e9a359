package com.renvevex.ims.common.service.wms.msdmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsMsdManageService extends BaseService {
    @Autowired
    private BsService bsService;

    public void disposeCheckThc(DataRow params){
        DataRow thc = new DataRowImpl();
        // Parameters are checked before any data is read, and all later steps receive the one thc
        // row created above.
        disposeCheckThcParams(params);
        getDisposeCheckThcData(thc,params);
        disposeCheckThcIsValid(thc,params);
        disposeCheckThcDmdType(thc,params);
        disposeCheckThcDevStat(thc,params);
    }

    /**
     * 查询LPN物料信息及设备名称
     * @param params
     */
    public void getResultThcData(DataRow params){
        DataRow row = new DataRowImpl();
        // row is attached to params before anything fills it, so the caller finds the results
        // under params "row".
        params.setObject("row",row);
        DataRow in = new DataRowImpl();
        if(params.exists("lpn_qrcode")){
            getBsLpnStock(params,row);
            // If getBsLpnStock leaves no bs_lpn_stock_hd in row, the reads on the following lines
            // throw a NullPointerException.
            DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd",DataRow.class);
            in.setObject("model_code","bs_mtrl");
            in.setObject("org_code",bsLpnStock.getObject("org_code"));
            in.setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));
            in.setLong("check_type",9L);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("lpn",bsLpnStock.getObject("lpn"));
            row.setObject("store_code",bsLpnStock.getObject("store_code"));
            row.setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));
            row.setObject("mtrl_name",dataRow.getObject("mtrl_name"));
            row.setObject("mtrl_desc",dataRow.getObject("mtrl_desc"));
        }
        // Passing any skip value leaves dev_name unset. Otherwise the device code is taken from
        // the thc parameter.
        if(params.notExists("skip")){
            // in still holds the bs_mtrl keys from the LPN lookup, and clearing it keeps mtrl_code
            // out of the device lookup.
            in.clear();
            in.setObject("model_code","bs_dev");
            in.setObject("org_code",params.getObject("org_code"));
            in.setObject("dev_code",params.getObject("thc"));
            in.setLong("check_type",9L);
            DataRow devData = checkHelper.checkData(in);
            row.setObject("dev_name",devData.getObject("dev_name"));
        }
    }

    public void disposeCheckOvenPutInLpnSetRow(DataRow row, DataRow params){
        DataRow in = new DataRowImpl();
        in.setObject("model_code","vi_bs_dev_bx");
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("msd_bx_code",params.getObject("msd_bx_code"));
        in.setLong("check_type",9L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("msd_bx_code",dataRow.getObject("msd_bx_code"));
        row.setObject("msd_bx_name",dataRow.getObject("msd_bx_name"));
        // The range is the low and high values joined by a tilde, such as 20~40.
        row.setObject("msd_bx_t_range",dataRow.getString("msd_bx_te_l")+"~"+dataRow.getString("msd_bx_te_h"));
    }

    public DataRow queryShowDsHkMsdBox(DataRow params){
        DataRow row = new DataRowImpl();
        // The steps below share this row through params, so it has to be attached before the first
        // of them runs.
        params.setObject("row",row);
        getDisposeCheckOvenPutInLpnDsBox(params);
        disCkUnpackLpnBsLpnStock(params);
        disCkOvenPutInLpnBsMtrlMsd(params);
        queryShowDsHkMsdBoxDsHk(params,row);
        queryShowDsHkMsdBoxDsHkOrDsBoxIsNull(params,row);
        DataRow result = new DataRowImpl();
        // Only ds_hk_msd_wd is returned, and everything else the steps put in row stays on params.
        result.setObject("ds_hk_msd_wd",row.getObject("ds_hk_msd_wd"));
        return result;
    }

    public void checkOrgCode(DataRow params){
        checkHelper.checkData("ims_org",params,3L);
    }

    /**
     * 计算暴露时间（秒）：rd中已记录的(btm-htm-ktm)分钟，加上当前pk时长减去hk、hw时长
     * @param sqlPar
     */
    public long getRdTime(DataRow sqlPar){
        String pkSql = "select btime from wms_msd_pk where org_code = :org_code and lpn_id = :lpn_id";
        DataRow pkRowData = masterDaoHelper.selectOne(pkSql,sqlPar);
        String rdSql = "select btm,htm,ktm from wms_msd_rd where org_code = :org_code and lpn_id = :lpn_id";
        DataRow rdRowData = masterDaoHelper.selectOne(rdSql,sqlPar);
        // With no rd row the stored part counts as zero and only the live spans remain.
        if(rdRowData == null){
            rdRowData = DataRowImpl.create();
            rdRowData.setNumeric("btm",BigDecimal.ZERO);
            rdRowData.setNumeric("htm",BigDecimal.ZERO);
            rdRowData.setNumeric("ktm",BigDecimal.ZERO);
        }
        String hksql = "select btime from wms_msd_hk where org_code = :org_code and lpn_id = :lpn_id";
        DataRow hkRowData = masterDaoHelper.selectOne(hksql,sqlPar);
        String hwSql = "select btime from wms_msd_hw where org_code = :org_code and lpn_id = :lpn_id";
        DataRow hwRowData = masterDaoHelper.selectOne(hwSql,sqlPar);
        long currentPkDiff = 0L;
        long currentHkDiff = 0L;
        long currentHwDiff = 0L;
        long curDate = masterDaoHelper.getServerDateTime().getTime();
        if(pkRowData != null){
            // Each span is truncated to whole seconds on its own, so the sum can be a second or
            // two off from truncating the combined span.
            currentPkDiff = (curDate - pkRowData.getDate("btime").getTime()) / 1000L;
        }
        if(hkRowData != null){
            currentHkDiff = (curDate - hkRowData.getDate("btime").getTime()) / 1000L;
        }
        if(hwRowData != null){
            currentHwDiff = (curDate - hwRowData.getDate("btime").getTime()) / 1000L;
        }
        // btm, htm and ktm are minutes and are turned into seconds before the live spans are
        // added. For example, btm 30, htm 5 and ktm 5 give 1200 s. A pk started 600 s ago and an
        // hk started 100 s ago, with no hw, add 500, so the result is 1700.
        BigDecimal rdTime = rdRowData.getNumeric("btm").subtract(rdRowData.getNumeric("htm"))
                .subtract(rdRowData.getNumeric("ktm")).multiply(BigDecimal.valueOf(60L))
                .add(BigDecimal.valueOf(currentPkDiff - currentHkDiff - currentHwDiff));
        return rdTime.longValue();
    }

    private void disBsCheckMtrlUserPower(DataRow params){
        DataRow row = (DataRow) params.getObject("row",DataRow.class);
        // The check is skipped when there is no stock header or when loc_stat is 2. Otherwise a
        // single material code is checked for the current user.
        if(row.notExistsOrIsEmpty("bs_lpn_stock_hd")){
            return;
        }
        DataRow stockHd = (DataRow) row.getObject("bs_lpn_stock_hd",DataRow.class);
        if(2 == stockHd.getInt("loc_stat")){
            return;
        }
        DataRow temp = new DataRowImpl();
        List<String> mtrlCodes = new ArrayList<>();
        mtrlCodes.add(stockHd.getString("mtrl_code"));
        temp.setObject("aorg_code",stockHd.getObject("org_code"));
        temp.setObject("amtrl_codes",mtrlCodes);
        temp.setObject("auser_code",requestHelper.getUser().getUserCode());
        temp.setObject("auser_ctl_item",7);
        bsService.bsCheckMtrlUserPower(temp);
    }

    private void disSaveLpnPacketCkHw(DataRow params){
        DataRow row = (DataRow) params.getObject("row",DataRow.class);
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd",DataRow.class);
        String sql = "select lpn_id,org_code,msd_dp_code from wms_msd_hw where org_code =:org_code and lpn_id =:lpn_id ";
        DataRow dataRow = masterDaoHelper.selectOne(sql,bsLpnStock);
        // Only an LPN that already has an hw record is taken out, and its stock is then checked
        // again.
        if(null != dataRow){
            DataRow temp = new DataRowImpl();
            // Only org_code and lpn_qrcode are passed on, so temp carries no row from this call.
            temp.addAll(params,new String[]{"org_code","lpn_qrcode"});
            disposeCheckThcOutLpn(temp);
            disposeSaveLpnThcOut(temp);
            disCkPacketLpnBsLpnStock(params);
        }
    }

    private void disposeSaveBakeCancelParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode", "row"}, 3L);
    }

    private void disposePackOrThcLpn(DataRow params, DataRow row){
        DataRow in = new DataRowImpl();
        in.setObject("model_code","bs_lpn_stock");
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("lpn_id",params.getObject("lpn_id"));
        in.setLong("check_type",9L);
        DataRow dataRow = checkHelper.checkData(in);
        // For lpn_type 2 the row is only flagged end. Neither lpn_qrcode nor the stock header is
        // set, so later steps find no stock header.
        if(dataRow.getInt("lpn_type") == 2){
            row.setObject("end","y");
            return;
        }
        params.setObject("lpn_qrcode",dataRow.getObject("lpn"));
        row.setObject("bs_lpn_stock_hd",dataRow);
    }

    /**
     * 计算暴露时间（分钟，保留两位小数）写入row的t
     * @param inParam
     */
    private void queryExposeTimeData(DataRow inParam){
        DataRow row = (DataRow) inParam.getObject("row",DataRow.class);
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        long dayConds = 86400000L;
        long hourConds = 3600000L;
        long minConds = 60000L;
        long secConds = 1000L;
        long tempSumTimeLong = 0L;
        long tempSumTimeLongDspk = 0L;
        long tempSumTimeLongDsHk = 0L;
        long tempSumTimeLongDsHw = 0L;
        if(row.existsAndNotNull("ds_pk_hd")){
            DataRow dsPk = (DataRow) row.getObject("ds_pk_hd",DataRow.class);
            Date dsPkDate = dsPk.getDate("btime");
            tempSumTimeLongDspk = serverDateTime.getTime() - dsPkDate.getTime();
        }
        if(row.existsAndNotNull("ds_hk_hd")){
            DataRow dsHk = (DataRow) row.getObject("ds_hk_hd",DataRow.class);
            Date dsHkDate = dsHk.getDate("btime");
            tempSumTimeLongDsHk = serverDateTime.getTime() - dsHkDate.getTime();
        }
        if(row.existsAndNotNull("ds_hw_hd")){
            DataRow dsHw = (DataRow) row.getObject("ds_hw_hd",DataRow.class);
            Date dsHwDate = dsHw.getDate("btime");
            tempSumTimeLongDsHw = serverDateTime.getTime() - dsHwDate.getTime();
        }
        // ds_rd_hd must already be in row, because unlike the other headers it is read without a
        // presence check.
        DataRow dsRd = (DataRow) row.getObject("ds_rd_hd",DataRow.class);
        BigDecimal tempTm = NumberUtils.subtract(NumberUtils.subtract(dsRd.getNumeric("btm"),dsRd.getNumeric("htm")),
                dsRd.getNumeric("ktm"));
        // All three spans are milliseconds measured against the same server time, and a missing
        // pk, hk or hw header contributes zero.
        tempSumTimeLong = tempSumTimeLongDspk - tempSumTimeLongDsHk - tempSumTimeLongDsHw;
        BigDecimal tempSumTimeLongMin = NumberUtils.divide(BigDecimal.valueOf(tempSumTimeLong),minConds);
        // Because 86400000 and 3600000 are both multiples of 60000, the chained remainders reduce
        // to tempSumTimeLong % 60000, which is the milliseconds past the last whole minute. For
        // 150000 ms this is 30000, which the next two lines turn into 30 seconds and then 0.5
        // minute. A negative total keeps its sign here.
        long temp = tempSumTimeLong % dayConds % hourConds % minConds;
        BigDecimal tempSumTimeLongSec = NumberUtils.divide(BigDecimal.valueOf(temp),secConds);
        BigDecimal tempSec = NumberUtils.divide(tempSumTimeLongSec,60);
        BigDecimal bd = NumberUtils.add(tempSumTimeLongMin,tempSec);
        BigDecimal t = NumberUtils.add(tempTm,bd);
        // The stored minutes and the live span are summed first and only the total is rounded half
        // up to two decimals.
        t = t.setScale(2,RoundingMode.HALF_UP);
        row.setObject("t",t);
    }

    private void disSaveOvenPutInParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode", "row", "msd_bx_code"}, 3L);
    }

    private void disCkOvenPutInSaveRow(DataRow params){
        DataRow row = (DataRow) params.getObject("row",DataRow.class);
        String sql = "select msd_bx_te,msd_bx_te_l,msd_bx_te_h \nfrom vi_bs_dev_bx where org_code=:org_code  and msd_bx_code=:msd_bx_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql,params);
        // A box code that is undefined for the org stops here with a business error, before any
        // flag is written.
        if(null == dataRow){
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
                    new Object[]{messageHelper.get("column.msd_bx_code"),params.getObject("msd_bx_code"),
                    params.getObject("org_code")}));
        }
        row.setObject("ds_box_hd",dataRow);
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd",DataRow.class);
        String sqlPk = "select 1 from wms_msd_pk where org_code =:org_code and lpn_id =:lpn_id ";
        Boolean pkExists = masterDaoHelper.hasData(sqlPk,bsLpnStock);
        // The pk and hw flags record whether the tables held a row at the time of this call.
        row.setObject("wms_msd_pk_boolean",pkExists);
        String sqlHw = "select 1 from wms_msd_hw where org_code =:org_code and lpn_id =:lpn_id ";
        Boolean hwExists = masterDaoHelper.hasData(sqlHw,bsLpnStock);
        row.setObject("wms_msd_hw_boolean",hwExists);
        DataRow in = new DataRowImpl();
        in.setObject("model_code","bs_dev");
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("dev_code",params.getObject("msd_bx_code"));
        in.setLong("check_type",9L);
        DataRow dataDevRow = checkHelper.checkData(in);
        row.setObject("bs_dev_hd",dataDevRow);
    }

    private void disCkBcScanLpnSaveRow(DataRow params){
        DataRow row = (DataRow) params.getObject("row",DataRow.class);
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd",DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code","wms_msd_hk");
        in.setObject("org_code",bsLpnStock.getObject("org_code"));
        in.setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        in.setLong("check_type",9L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("wms_msd_hk_hd",dataRow);
        DataRow devRow = new DataRowImpl();
        devRow.setObject("model_code","bs_dev");
        devRow.setObject("org_code",dataRow.getObject("org_code"));
        // The device is the box named in the hk record, not one passed in params.
        devRow.setObject("dev_code",dataRow.getObject("msd_bx_code"));
        devRow.setLong("check_type",9L);
        DataRow devHd = checkHelper.checkData(devRow);
        row.setObject("bs_dev_hd",devHd);
    }

    private void disCheckUnpackLpnSaveRow(DataRow params){
        DataRow row = (DataRow) params.getObject("row",DataRow.class);
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd",DataRow.class);
        String sql = "select org_code,lpn_id,updated_by,updated_date from wms_msd_rd where org_code =:org_code and lpn_id =:lpn_id";
        DataRow dataRow = masterDaoHelper.selectOne(sql,bsLpnStock);
        row.setObject("wms_msd_rd_hd",dataRow);
    }

    private void disSaveAqLpnParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode", "row"}, 3L);
    }

    private void disCkPoSaveRow(DataRow params){
        DataRow row = (DataRow) params.getObject("row",DataRow.class);
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd",DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code","wms_msd_hk");
        in.setObject("org_code",bsLpnStock.getObject("org_code"));
        in.setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        in.setLong("check_type",9L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("wms_msd_hk_hd",dataRow);
        String sqlPk = "select 1 from wms_msd_pk where org_code =:org_code and lpn_id =:lpn_id ";
        Boolean pkExists = masterDaoHelper.hasData(sqlPk,bsLpnStock);
        row.setObject("wms_msd_pk_boolean",pkExists);
        String sqlHw = "select 1 from wms_msd_hw where org_code =:org_code and lpn_id =:lpn_id ";
        Boolean hwExists = masterDaoHelper.hasData(sqlHw,bsLpnStock);
        row.setObject("wms_msd_hw_boolean",hwExists);
        String sqlRd = "select 1 from wms_msd_rd where org_code =:org_code and lpn_id =:lpn_id ";
        Boolean rdExists = masterDaoHelper.hasData(sqlRd,bsLpnStock);
        row.setObject("wms_msd_rd_boolean",rdExists);
        DataRow devRow = new DataRowImpl();
        devRow.setObject("model_code","bs_dev");
        devRow.setObject("org_code",dataRow.getObject("org_code"));
        // The device is the box named in the hk record, not one passed in params.
        devRow.setObject("dev_code",dataRow.getObject("msd_bx_code"));
        devRow.setLong("check_type",9L);
        DataRow devHd = checkHelper.checkData(devRow);
        row.setObject("bs_dev_hd",devHd);
    }

    private void disposeSavePacketOutParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode", "row"}, 3L);
    }

    private void disposeCkAqSaveRow(DataRow params){
        DataRow row = (DataRow) params.getObject("row",DataRow.class);
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd",DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code","wms_msd_hk");
        in.setObject("org_code",bsLpnStock.getObject("org_code"));
        in.setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        in.setLong("check_type",9L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("wms_msd_hk_hd",dataRow);
    }

    private void disposeCheckThcOutLpnSaveRow(DataRow params){
        DataRow row = (DataRow) params.getObject("row",DataRow.class);
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd",DataRow.class);
        String rdSql = "select org_code,lpn_id,htm from wms_msd_rd where org_code =:org_code and lpn_id =:lpn_id ";
        // This is null when no rd record exists, and it is stored as is.
        DataRow dataRowRd = (DataRow)masterDaoHelper.selectOne(rdSql,bsLpnStock);

        row.setObject("wms_msd_rd_hd",dataRowRd);

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "wms_msd_hw");
        in.setObject("org_code", bsLpnStock.getObject("org_code"));
        in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
        in.setLong("check_type", 9L);
        DataRow hwHw = checkHelper.checkData(in);
        row.setObject("wms_msd_hw_hd",hwHw);

        // The device code is bound from the hw record's msd_dp_code, so hwHw supplies the
        // parameters here.
        String sqlDev = "select org_code,dev_code,dev_stat from bs_dev where org_code=:org_code and dev_code=:msd_dp_code";

        DataRow devHd = (DataRow)masterDaoHelper.selectOne(sqlDev,hwHw);
        row.setObject("bs_dev_hd",devHd);
    }

    private void disSaveLpnThcParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode", "row"}, 3L);
    }

    private void disSaveLpnThcOutParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode", "row"}, 3L);
    }

    private void disCkThcLpnSaveRow(DataRow params){
        DataRow row = (DataRow) params.getObject("row",DataRow.class);
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd",DataRow.class);
        String sql = "select org_code,lpn_id,updated_by,updated_date from wms_msd_rd where org_code =:org_code and lpn_id =:lpn_id";
        DataRow dataRow = masterDaoHelper.selectOne(sql,bsLpnStock);
        row.setObject("wms_msd_rd_hd",dataRow);
        // Here the device code comes from the thc request parameter.
        String sqlDev = "select org_code,dev_code,dev_stat from bs_dev where org_code =:org_code and dev_code =:thc";
        DataRow dataRowDev = masterDaoHelper.selectOne(sqlDev,params);
        row.setObject("bs_dev_hd",dataRowDev);
    }
}
