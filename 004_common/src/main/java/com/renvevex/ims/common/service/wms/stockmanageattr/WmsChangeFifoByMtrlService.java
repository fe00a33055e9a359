/*
 * Runs a stepwise change of a material's stock FIFO date, moving a chosen stock row (lpn) to the
 * earliest eligible FIFO date of that material in the store. The check steps validate the store,
 * then either a storage location or a material, then the selected stock row, and the save step
 * writes the change and its logs. All steps share one params DataRow: checkStockMtrl writes
 * fifo_date, old_fifo_date, lpn_id and related fields into it, and saveChangeFifoByMtrlStepEnd
 * reads them back, so the check must run before the save. User material-power checks apply only
 * when params contains is_check_user_mtrl_power.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsChangeFifoByMtrlService extends BaseService {

    /**
     * Turns column codes such as user_ctl_range and mg_type into display names for error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Runs the log insert plus the store-power and material-power lookups.
     */
    @Autowired
    private BsService bsService;

    @MasterTransactional
    public void saveChangeFifoByMtrlStepEnd(DataRow params) {
        Date fifoDate = params.getDate("fifo_date");
        Date oldFifoDate = params.getDate("old_fifo_date");
        String lpnId = params.getString("lpn_id");
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        {
            // Passes the new fifo_date as the value to set, with the org code and lpn id under
            // old_-prefixed keys.
            DataRow updateParams = DataRowImpl.create();
            updateParams.setObject("fifo_date",fifoDate);
            updateParams.setObject("old_org_code",params.getObject("org_code"));
            updateParams.setObject("old_lpn_id",lpnId);
            masterDaoHelper.updateTable("bs_lpn_stock",updateParams);
        }
        {
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code",orgCode);
            bsLogDto.getBody().setString("evt_code","EVT_WMS00040");
            bsLogDto.getBody().setString("mtrl_code",mtrlCode);
            bsLogDto.getBody().setString("lpn_id",lpnId);
            // The log keeps both dates so the change can be traced from old to new.
            DataRow other = bsLogDto.add("bs_lpn_stock");
            other.setObject("old_fifo_date",oldFifoDate);
            other.setObject("fifo_date",fifoDate);
            bsService.insertBsLog(bsLogDto);
        }
        {
            DataRow imsLogInsertParams = DataRowImpl.create();
            imsLogInsertParams.setString("log_type","m");
            imsLogInsertParams.setString("doc_code",params.getString("lotno"));
            masterDaoHelper.insertImsLog(imsLogInsertParams);
        }
    }

    /**
     * Copies store_name into params so later steps can show it.
     */
    public void checkStepSotreCode(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","store_code"},3L);
        checkHelper.checkData("ims_org",params,3L);
        DataRow temp = checkHelper.checkData("bs_store",params,328201L);
        params.setString("store_name",temp.getString("store_name"));
    }

    /**
     * Runs only when a location is given; otherwise material selection is left to
     * checkStepMtrlCode.
     */
    public void checkStepStorelocCode(DataRow params) {
        if (params.existsAndNotEmpty("storeloc_code")){
            checkHelper.checkParams(params,"storeloc_code",3L);
            DataRow temp = checkHelper.checkData("bs_storeloc",params,9L);
            //验证货位下是否有库存
            String sql = "select bs_lpn_stock.org_code,bs_lpn_stock.mtrl_code from bs_lpn_stock left join bs_mtrl on bs_lpn_stock.org_code = bs_mtrl.org_code and bs_lpn_stock.mtrl_code = bs_mtrl.mtrl_code  where bs_lpn_stock.org_code=:org_code" +
                    " and bs_lpn_stock.storeloc_code = :storeloc_code and bs_lpn_stock.store_code = :store_code ";
            // This first query has no stock filters, so an empty result means the location holds
            // no stock at all, and it gets its own message.
            boolean hasData = masterDaoHelper.hasData(sql,params);
            if (!hasData){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0557",params.getString("storeloc_code"),params.getString("store_code")));
            }
            //硬过滤
            sql += " and bs_lpn_stock.lpn_qty > 0 and bs_lpn_stock.qlty_stat != 1 and bs_lpn_stock.lpn_lock_type = 0 and loc_stat = 1 and bs_mtrl.mg_type = 3 ";
            DataTable result = masterDaoHelper.select(sql,params);
            if (result.isEmpty()){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0558", checkHelper.getColumnNameAndValue(temp,"storeloc_code")));
            }
            // 添加物料权限检查
            if (isCheckUserMtrlPower(params)) {
                // The distinct material codes of the eligible rows are checked in one power
                // lookup.
                Set<String> mtrlCodes = result.stream().map(o -> o.getString("mtrl_code")).collect(Collectors.toSet());
                DataRow authParam = DataRowImpl.create();
                authParam.setObject("aorg_code", params.getString("org_code"));
                authParam.setObject("amtrl_codes", new ArrayList<>(mtrlCodes));
                authParam.setObject("storeloc_code", temp.getString("storeloc_code"));
                // Only the exception matters here: it is thrown when the user is denied every
                // material at the location.
                okAuthMtrlTable(authParam, result);
            }
            {
                DataRow paramsPower = DataRowImpl.create();
                paramsPower.setString("org_code",params.getString("org_code"));
                paramsPower.setString("store_code",params.getString("store_code"));
                paramsPower.setString("user_code",requestHelper.getUser().getUserCode());
                bsService.bsCheckUserStorePower(paramsPower);
            }
        }
    }

    /**
     * Keeps the stock rows whose material has no denial entry, for example rows for materials A
     * and B with a power_tag 2 row for B leave only A. If nothing remains, it throws, with a
     * location message when storeloc_code is set and a material message otherwise.
     */
    public List<DataRowImpl> okAuthMtrlTable(DataRow authParam, DataTable result) {
        authParam.setString("auser_code",requestHelper.getUser().getUserCode());
        authParam.setInt("auser_ctl_item",2);
        DataTable authMtrlTable = bsService.bsGetMtrlUserPower(authParam);
        //否定权限数据
        List<DataRow> notAuthMtrlList = authMtrlTable.stream()
                .filter(authMtrlRow -> 2 == authMtrlRow.getInt("power_tag"))
                .collect(Collectors.toList());

        List<DataRowImpl> okMtrlList = result.stream()
                .parallel()
                .filter(lpnStockRow -> notAuthMtrlList.stream()
                        .noneMatch(notAuthMtrlRow ->
                                Objects.equals(notAuthMtrlRow.getObject("mtrl_code"), lpnStockRow.getObject("mtrl_code"))
                        )
                ).collect(Collectors.toList());
        if (okMtrlList.isEmpty()) {
            String errMsg = "";
            String userCode = requestHelper.getUser().getUserCode();
            String userCtlRangeValueName = columnMapHelper.getColumnValueName("user_ctl_range", 2);
            if (authParam.existsAndNotEmpty("storeloc_code")) {
                String typeMsg = checkHelper.getColumnNameAndValue(authParam, "storeloc_code");
                errMsg = messageHelper.getAsFormat("wms.msg.1876", userCode, typeMsg, userCtlRangeValueName);
                throw new BusinessException(errMsg);
            }
            String rangMsg = columnMapHelper.getColumnValueName("user_ctl_range", 2);
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2443", userCode, authParam.getString("mtrl_code"), rangMsg));
        }
        return okMtrlList;
    }


    /**
     * Uses the same mg_type 3 rule as the stock query, so a material of another type fails with a
     * named reason instead of just an empty stock list.
     */
    public void checkStepMtrlCode(DataRow params) {
        checkHelper.checkParams(params,"mtrl_code",3L);
        DataRow temp = checkMtrlPower(params);
        if (3!=temp.getInt("mg_type")){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1873",
                    temp.getString("mtrl_code"),
                    columnMapHelper.getColumnValueName("mg_type",temp.getString("mg_type"))));
        }
        // params now holds mtrl_code, so getLpnStockTable filters by material instead of location.
        DataTable stockResult = getLpnStockTable(params);
        if (stockResult.isEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0558", ""));
        }
        {
            DataRow paramsPower = DataRowImpl.create();
            paramsPower.setString("org_code",params.getString("org_code"));
            paramsPower.setString("store_code",params.getString("store_code"));
            paramsPower.setString("user_code",requestHelper.getUser().getUserCode());
            bsService.bsCheckUserStorePower(paramsPower);
        }
    }

    /**
     * 修改FIFO日期，检查物料权限及所选库存行的FIFO日期
     */
    public void checkStockMtrl(DataRow params){
        DataTable selectMtrlDtTable = params.getObject("wms_stock_mtrl_dt_table",DataTable.class);
        // Only the first selected row is used.
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        {
            // 物料是否存在,登录人是否有权限查看
            DataRow authMtrlParams = DataRowImpl.create();
            authMtrlParams.setString("org_code",params.getString("org_code")); //参数注入 ORG
            authMtrlParams.setString("mtrl_code",selectMtrlDtRow.getString("mtrl_code")); // 参数注入 物料编码
            // Copied only when non-empty, so checkMtrlPower checks the user's material power only
            // in that case.
            if (params.existsAndNotEmpty("is_check_user_mtrl_power")) {
                authMtrlParams.setString("is_check_user_mtrl_power", params.getString("is_check_user_mtrl_power")); // 参数注入 是否检查权限
            }
            checkMtrlPower(authMtrlParams); //检查物料权限等等
        }
        //检验所选库存行的FIFO日期是否已是查询出来的最早FIFO日期
        String sql = "select min(fifo_date) min_fifo_date from bs_lpn_stock where org_code = :org_code and mtrl_code = :mtrl_code and lpn_qty > 0 and loc_stat = 1 and store_code = :store_code and qlty_stat in(2,3) and lpn_lock_type = 0 ";
        DataRow sqlParam = DataRowImpl.create();
        sqlParam.setString("org_code",params.getString("org_code"));
        sqlParam.setString("mtrl_code",selectMtrlDtRow.getString("mtrl_code"));
        sqlParam.setString("store_code",selectMtrlDtRow.getString("store_code"));
        DataRow minFifoDataRow = masterDaoHelper.selectOne(sql, sqlParam);

        Date minFifoDate = minFifoDataRow.getDate("min_fifo_date");
        Date aFifoDate = selectMtrlDtRow.getDate("fifo_date");
        // If the selected row already holds the earliest date there is nothing to move and it is
        // rejected. Example: minimum day 3, row day 5 gives fifo_date day 3 and old_fifo_date day
        // 5, and a row on day 3 fails.
        if (DateTimeUtils.greaterEqual(minFifoDate,aFifoDate)){
            StringBuilder errInfo = new StringBuilder(checkHelper.getColumnNameAndValue(selectMtrlDtRow,"mtrl_code"));
            if (selectMtrlDtRow.existsAndNotEmpty("lotno"))
                errInfo = new StringBuilder(checkHelper.getColumnNameAndValue(selectMtrlDtRow,new String[]{"mtrl_code","lotno"}));
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0559",errInfo.toString()));
        }
        // These fields feed the save step and the screen.
        params.setDate("fifo_date",minFifoDate);
        params.setDate("old_fifo_date",aFifoDate);
        params.setString("mtrl_code",selectMtrlDtRow.getString("mtrl_code"));
        params.setString("mtrl_name",selectMtrlDtRow.getString("mtrl_name"));
        params.setString("mtrl_desc",selectMtrlDtRow.getString("mtrl_desc"));
        params.setString("lpn_id",selectMtrlDtRow.getString("lpn_id"));
        params.setObject("lpn_qty",selectMtrlDtRow.getObject("lpn_qty"));
        params.setObject("qlty_stat",selectMtrlDtRow.getObject("qlty_stat"));
        params.setObject("lotno",selectMtrlDtRow.getObject("lotno"));
        params.setString("storeloc_code",selectMtrlDtRow.getString("storeloc_code"));
    }

    /**
     * Returns the FIFO-changeable stock of a store, by location or by material.
     */
    public DataTable getLpnStockTable(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","store_code"},3L);
        //获取所有库存，并过滤掉不可修改FIFO的库存
        String where = " and bs_lpn_stock.storeloc_code =:storeloc_code ";
        // The key's presence, not its value, picks the filter, and only one of the two filters
        // applies.
        if (params.exists("mtrl_code"))
            where = " and bs_lpn_stock.mtrl_code =:mtrl_code ";
        //硬过滤
        String stockSql = " select bs_lpn_stock.mtrl_code,bs_lpn_stock.lotno,bs_lpn_stock.sku_code,bs_lpn_stock.store_code,bs_lpn_stock.storeloc_code ,\n" +
                " bs_lpn_stock.lpn_qty ,bs_lpn_stock.fifo_date,bs_mtrl.mtrl_name,\n" +
                " bs_mtrl.mtrl_desc,bs_lpn_stock.lpn_id,bs_lpn_stock.qlty_stat \n" +
                " from bs_lpn_stock left join bs_mtrl on bs_lpn_stock.org_code = bs_mtrl.org_code and bs_lpn_stock.mtrl_code = bs_mtrl.mtrl_code \n" +
                " where bs_lpn_stock.org_code=:org_code and bs_lpn_stock.store_code = :store_code and bs_lpn_stock.lpn_qty > 0 \n" +
                " and bs_lpn_stock.qlty_stat != 1 and bs_lpn_stock.lpn_lock_type = 0 and loc_stat = 1 and bs_mtrl.mg_type = 3 \n"
                + where;

        return masterDaoHelper.select(stockSql,params);
    }

    /**
     * Returns the bs_mtrl row found by checkHelper, which checkStepMtrlCode uses for mg_type.
     */
    private DataRow checkMtrlPower(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("model_code","bs_mtrl");
        checkParams.setString("org_code",params.getString("org_code"));
        checkParams.setString("mtrl_code",params.getString("mtrl_code"));
        long checkType = 9L;
        if (isCheckUserMtrlPower(params)) {
            // Adds the user-material-power bit to the base check type, with control item 2, as in
            // the other power lookups here.
            checkParams.setObject("check_type", CoreUtils.bitOr(checkType, BsCheckType.BsMtrl.CHECK_USER_MTRL_POWER));
            checkParams.setObject("auser_ctl_item", 2);
        } else {
            checkParams.setObject("check_type", checkType);
        }
        return checkHelper.checkData(checkParams);
    }

    /**
     * 判断是否需要检查用户的物料管控权限
     */
    public boolean isCheckUserMtrlPower(DataRow params){
        // Only the key's presence matters here, and without it no lookup is made; with no request
        // user the user code is an empty string.
        if(params.exists("is_check_user_mtrl_power")){
            DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(params,new String[]{"org_code"});
            String userCode = requestHelper.getUser()==null?"":requestHelper.getUser().getUserCode();
            checkMtrlPowerParams.setString("auser_code",userCode);
            checkMtrlPowerParams.setInt("auser_ctl_item",2);
            return bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
        }
        return false;
    }

}
