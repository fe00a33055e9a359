package com.renvevex.ims.common.service.wms.msdmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Private steps for three LPN actions: unpacking a box, the exposure action, and releasing the
 * vacuum seal. They share state through params: "row" is a DataRow the steps fill and read, and
 * the stock record found by disCkPacketLpnBsLpnStock sits on it under bs_lpn_stock_hd.
 */
public class WmsMsdManageService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * 检查拆包装箱的在库批次库存的参数
     * @param params
     */
    private void disCkPacketLpnParams(DataRow params){
        if(params.notExistsOrIsEmpty("lpn_qrcode")){
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty",//{0}不能为空
                    new Object[]{messageHelper.getColumn("lpn")}));//条码
        }
        //业务公共的检查参数
        checkHelper.checkDataRow(params, new String[] {"org_code"}, 3L);
    }

    /**
     * 检查拆包装箱的在库批次库存
     * @param params
     */
    private void disCkPacketLpnBsLpnStock(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        //检查该LPN是否是循环码
        bsLpnCommonService.checkSeqLpn(params.getString("lpn_qrcode"), params.getString("org_code"));

        //调用公共的检查，查找在库批次库存
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_lpn_stock");//baseOne的模型
        in.setObject("org_code", params.getObject("org_code"));//组织代码
        in.setObject("lpn",  params.getObject("lpn_qrcode"));
        in.setLong("check_type",5129L);
        DataRow dataRow = checkHelper.checkData(in);
        // Cached on row so the later save steps reuse this record without querying again.
        row.setObject("bs_lpn_stock_hd", dataRow);
    }

    /**
     * 保存拆包装箱在库批次库存，批量
     * @param params
     */
    private void disSaveLpnPacketAddBsLog(DataRow params){
        // Expects bs_lpn_stock_hd already on row; there is no null check here. old_msd_stat comes
        // from this in-memory snapshot, which the bs_lpn_stock update never changes, so the log
        // shows the prior state whichever runs first.
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存

        //增加批次日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code",bsLpnStock.getObject("org_code"));//组织代码
        bsLogDto.getBody().setObject("evt_code","EVT_WMS00011");//事件代码
        bsLogDto.getBody().setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));//物料代码
        bsLogDto.getBody().setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn",bsLpnStock.getObject("lpn"));//条码
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");//在库批次库存日志
        otherBsLogRow.setObject("old_msd_stat",bsLpnStock.getObject("msd_stat"));//原MSD状态
        otherBsLogRow.setObject("msd_stat",3);//MSD状态
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 保存拆包装箱在库批次库存，批量，增加湿敏动作信息wms_msd_pd
     */
    private void disSaveLpnPacketUpWmsMsdPd(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        // Business time is taken from the database server clock, not the application host.
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        DataRow in = DataRowImpl.create();
        // A new id on every call makes each action a separate wms_msd_pd row; repeated actions
        // never overwrite one another.
        in.setObject("msd_pd_id", uuidHelper.next());//湿敏动作
        in.setObject("org_code", bsLpnStock.getObject("org_code"));//组织代码
        in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));//外部箱号ID
        in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));//物料代码
        in.setObject("btime", serverDateTime);//业务时间
        in.setObject("msd_opt_type", 2);//湿敏动作
        in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());//湿敏操作者
        masterDaoHelper.insertTable("wms_msd_pd", in);
    }

    /**
     * 保存拆包装箱在库批次库存，批量，删除湿敏密封包
     * @param params
     */
    private void disSaveLpnPacketUpWmsMsdPk(DataRow params){
        DataRow row = (DataRow) params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        DataRow in = DataRowImpl.create();
        // Deletes by organisation and LPN id only; the removed row is not read back.
        in.setObject("old_org_code", bsLpnStock.getObject("org_code"));//原组织代码,用于删除主键
        in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));//原LPN_ID
        masterDaoHelper.deleteTable("wms_msd_pk", in);
    }

    /**
     * 保存拆包装箱在库批次库存，批量，更新湿敏暴露时长wms_msd_rd
     * @param params
     */
    private void disSaveLpnPacketUpWmsMsdRd(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        //开封时间
        DataRow dataRow = (DataRow) row.getObject("wms_msd_pk_hd", DataRow.class);
        if(null == dataRow){//没有查询到数据
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",//{0}为{1}未定义或已审核
                    new Object[]{messageHelper.get("column.lpn"),bsLpnStock.getObject("lpn"),bsLpnStock.getObject("org_code")}));//LPN
        }
        //暴露时长
        DataRow dataRowRd =  (DataRow) row.getObject("wms_msd_rd_hd", DataRow.class);
        if(null == dataRowRd){//没有查询到数据
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",//{0}为{1}未定义或已审核
                    new Object[]{messageHelper.get("column.lpn"),bsLpnStock.getObject("lpn"),bsLpnStock.getObject("org_code")}));//LPN
        }

        Date btime = dataRow.getDate("btime");//开封时间
        // The helper leaves its result on row under min_row, which is read on the next line. So
        // the same row must be passed in, and min_row must not be read before this call.
        BsUtils.getDayHourMinSecCompare(row, btime, serverDateTime);//开封时间，服务器时间
        DataRow minRow = (DataRow) row.getObject("min_row", DataRow.class);//分钟秒数
        long min = minRow.getLong("min");
        long sec = minRow.getLong("sec");
        BigDecimal bd = null;
        // With no leftover seconds the division is skipped and whole minutes are used. For
        // example, 12 minutes gives 12.00 after setScale.
        if(0 ==sec) {
            bd = new BigDecimal(min);
        }else {
            // Seconds become a fraction of a minute. For example, 12 min 30 s gives 12 + 30/60 =
            // 12.5, stored as 12.50.
            bd = NumberUtils.add(NumberUtils.divide(BigDecimal.valueOf(sec), 60), min);
        }
        // RoundingMode.DOWN truncates, so a partial hundredth of a minute is never added to the
        // running total. The offline time in disSaveLpnThcOutAddWmsMsdPd rounds HALF_UP instead,
        // so the two can differ in the second decimal.
        BigDecimal bigDecimal = bd.setScale(2, RoundingMode.DOWN);//暴露时长

        DataRow in = new DataRowImpl();
        in.setObject("old_org_code", bsLpnStock.getObject("org_code"));//原组织代码
        in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));//原LPN_ID
        // The btm value as it was read travels as old_btm, the same way the key fields are passed
        // with the old_ prefix.
        in.setObject("old_btm", dataRowRd.getObject("btm"));//原累计暴露时长
        // The new exposure is added to the stored cumulative btm rather than replacing it. For
        // example, a stored 30.25 plus 12.50 gives 42.75.
        in.setObject("btm", bigDecimal.add(dataRowRd.getNumeric("btm")));//累计暴露时长
        masterDaoHelper.updateTable("wms_msd_rd", in);
    }

    /**
     * 保存拆包装箱在库批次库存，批量，更新MSD状态bs_lpn_stock
     */
    private void disSaveLpnPacketUpBsMsdStat(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        DataRow in = new DataRowImpl();
        in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));//原lpn_id用于主键
        // Uses a fresh DataRow, so bsLpnStock keeps the old msd_stat for later steps in the same
        // request.
        in.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));//原MSD状态
        in.setObject("msd_stat", 3);//MSD状态
        masterDaoHelper.updateTable("bs_lpn_stock", in);
        DataRow logRow = DataRowImpl.create();//日志的数据
        logRow.setObject("log_type", "m");
        // The log stores exactly the update row, including the old_ values, so the change can be
        // traced.
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));//日志的数据
        logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));//日志关联单据号：LPN,一个事务的多个日志关联
        masterDaoHelper.insertImsLog(logRow);//插入日志
    }


    /**
     * 暴露动作/泄真空封-获取带检查的热温湿敏显示器的数据
     * @param params
     */
    private void getDisposeCheckThcData(DataRow thc, DataRow params){
        /**
         * 设备的状态 is_valid 是否有效 dev_stat 设备状态 dmd_code 设备型号 dmd_type 设备型号类型
         * 查询的热温湿敏显示器
         */
        String sql = "select a.is_valid,a.dev_stat,a.dmd_code,b.dmd_type \n" +
                "from bs_dev a left join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code \n" +
                "where a.org_code=:org_code and a.dev_code=:thc";
        // The left join keeps the device row even when no model row matches, in which case
        // dmd_type comes back empty.
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        if(null == dataRow){//没有查询到数据
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",//{0}为{1}未定义或已审核
                    new Object[]{messageHelper.get("column.msd_dp_code"),params.getObject("thc"),params.getObject("org_code")}));//THC
        }
        // Stored on thc, not params. The is_valid, dmd_type and dev_stat checks read thc_hda from
        // thc, so this must run first.
        thc.setObject("thc_hda", dataRow);//热温湿敏显示器
    }

    /**
     * 暴露动作/泄真空封-获取带检查的热温湿敏显示器的数据,检查参数
     * @param params
     */
    private void disposeCheckThcParams(DataRow params){
        if(params.notExistsOrIsEmpty("thc")){
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty",//{0}不能为空
                    new Object[]{messageHelper.get("column.msd_dp_code")}));//热温湿敏显示器
        }
        //业务公共的检查参数
        checkHelper.checkDataRow(params, new String[] {"org_code"}, 3L);
    }

    /**
     * 检查热敏显示器是否启用
     * @param params
     */
    private void disposeCheckThcIsValid(DataRow thc, DataRow params){
        DataRow thcHd = (DataRow) thc.getObject("thc_hda", DataRow.class);
        // Only the exact value "n" rejects; any other value, including a missing one, passes.
        if("n".equals(thcHd.getString("is_valid"))){
            throw new BusinessException(messageHelper.getAsFormat("common.not.enabled.with.org",//{0}{1}未启用
                    new Object[]{messageHelper.getColumn("msd_dp_code"),params.getObject("thc"),params.getObject("org_code")}));
        }
    }

    /**
     * 检查设备型号类型,【型号类型】应等于【热温湿敏显示器】
     * @param params
     */
    private void disposeCheckThcDmdType(DataRow thc, DataRow params){
        DataRow thcHd = (DataRow) thc.getObject("thc_hda", DataRow.class);
        // Only model type 6 is accepted; the method's own doc ties it to the thermo-hygro display
        // type.
        if(6 != thcHd.getInt("dmd_type")){//[{0}]为"{1}"的设备的型号【{2}】的型号类型【{3}】不是【{4}】。
           String paramMsdDpCode =  messageHelper.get("column.msd_dp_code");//热温湿敏显示器
           String dataDmdType = messageHelper.get("column.dmd_type");//型号类型
           String thcValue = params.getString("thc");
           // The stored code is turned into its display name only for the error message.
           String value = columnMapHelper.getColumnValueName("dmd_type", thcHd.getInt("dmd_type"));//型号类型
           String message = messageHelper.getAsFormat("wms.msg.1653",//[{0}]为"{1}"的设备的型号【{2}】的型号类型【{3}】不是【{4}】。
                   new Object[]{paramMsdDpCode,thcValue,thcHd.getObject("dmd_code"),
                   dataDmdType,value});
            throw new BusinessException(message);
        }
    }

    /**
     * 检查【设备状态】应等于【启用】或【使用中】。
     * @param params
     */
    private void disposeCheckThcDevStat(DataRow thc, DataRow params){
        DataRow thcHd = (DataRow) thc.getObject("thc_hda", DataRow.class);
        int devStat = thcHd.getInt("dev_stat");
        // Only states 1 and 2 pass, which the method doc names as enabled and in use.
        if(1 != devStat && 2 != devStat){
            String paramMsdDpCode =  messageHelper.get("column.msd_dp_code");//热温湿敏显示器
            String dataDevStat = messageHelper.get("column.dev_stat");//设备状态
            String thcValue = params.getString("thc");
            String value = columnMapHelper.getColumnValueName("dev_stat", devStat);//设备状态的当前值
            String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    new Object[]{paramMsdDpCode,thcValue,
                            dataDevStat,value});
            throw new BusinessException(message);
        }
    }

    /**
     * 保存暴露动作,检查热敏显示器lpn是否有热敏显示器
     * @param params
     */
    private void disCkThcLpnWmsMsdHw(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存

        String sql = "select lpn_id,org_code,msd_dp_code from wms_msd_hw where org_code =:org_code and lpn_id =:lpn_id ";
        // bsLpnStock supplies :org_code and :lpn_id, so it must carry both fields.
        DataRow dataRow = masterDaoHelper.selectOne(sql, bsLpnStock);
        // The exposure action requires that no display is bound yet. disposeCheckThcOutLpnWmsMsdHw
        // requires the opposite for seal release.
        if(null != dataRow){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0350",//LPN[{0}]已安装热敏显示器[{1}]，不能进行暴露动作操作
                    new Object[]{bsLpnStock.getObject("lpn"), dataRow.getObject("msd_dp_code")}));
        }
    }

    /**暴露动作，检查湿敏暴露时长
     * @param params
     */
    private void disSaveLpnThcWmsMsdRd(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        String userCode = requestHelper.getUser().getUserCode();//当前用户编号
        Date serverDateTime = masterDaoHelper.getServerDateTime();//服务器时间
        //在库批次库存行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存行

        //暴露时长
        DataRow dataRow = (DataRow) row.getObject("wms_msd_rd_hd", DataRow.class);//暴露时长
        // Without an exposure-duration row the action stops, naming the LPN.
        if(null == dataRow) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0348",
                    new Object[]{bsLpnStock.getObject("lpn")}));
        }

        DataRow in = new DataRowImpl();
        in.setObject("old_updated_by", dataRow.getObject("updated_by"));
        in.setObject("updated_by", userCode);
        in.setObject("old_updated_date", dataRow.getObject("updated_date"));
        in.setObject("updated_date", serverDateTime);
        in.setObject("old_org_code", dataRow.getObject("org_code"));//原组织代码
        in.setObject("old_lpn_id", dataRow.getObject("lpn_id"));//原LPN_ID

    }

    /**暴露动作，增加批次日志
     * @param params
     */
    private void disposeSaveLpnThcAddBsLog(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存

        //增加批次日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code",bsLpnStock.getObject("org_code"));//组织代码
        bsLogDto.getBody().setObject("evt_code","EVT_WMS00012");//事件代码
        bsLogDto.getBody().setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));//物料代码
        bsLogDto.getBody().setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn",bsLpnStock.getObject("lpn"));//条码
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");//在库批次库存日志
        otherBsLogRow.setObject("old_msd_stat",bsLpnStock.getObject("msd_stat"));//原MSD状态
        otherBsLogRow.setObject("msd_stat",4);//MSD状态
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 暴露动作/泄真空封-获取带检查的热温湿敏显示器的数据，更新设备的状态
     * @param params
     */
    private void disSaveLpnThcUpBsDevDevStat(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow dataRow = (DataRow) row.getObject("bs_dev_hd", DataRow.class);
        // Expects the device row under bs_dev_hd on row; if it is missing, the error names the thc
        // from params.
        if(null == dataRow){//没有查询到数据
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",//{0}为{1}未定义或已审核
                    new Object[]{messageHelper.get("column.dev_code"),params.getObject("thc"),params.getObject("org_code")}));//设备代码
        }

        // Only state 2 is moved back to 1, with a log entry. Any other state leaves the device and
        // the log untouched.
        if(2 == dataRow.getInt("dev_stat")){//热温湿敏显示器如果【设备状态】为【使用中】，则修改【设备状态】为【启用】。
            DataRow in = DataRowImpl.create();
            in.setObject("old_org_code", dataRow.getObject("org_code"));//原组织代码
            in.setObject("old_dev_code", dataRow.getObject("dev_code"));//原设备代码
            in.setObject("old_dev_stat", dataRow.getObject("dev_stat"));//原设备状态
            in.setObject("dev_stat", 1);//设备状态
            masterDaoHelper.updateTable("bs_dev", in);

            DataRow logRow = DataRowImpl.create();//日志的数据
            logRow.setObject("log_type", "m");
            logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));//日志的数据
            // The log is grouped under the display code rather than the LPN.
            logRow.setObject("doc_code", params.getObject("thc"));//日志关联单据号：THC
            masterDaoHelper.insertImsLog(logRow);//插入日志

        }
    }

    /**
     * 暴露动作：增加湿敏动作
     * @param params
     */
    private void disSaveLpnThcAddWmsMsdPd(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        DataRow in = new DataRowImpl();
        in.setObject("msd_pd_id", uuidHelper.next());//湿敏动作
        in.setObject("org_code", bsLpnStock.getObject("org_code"));//组织代码
        in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));//外部箱号ID
        in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));//物料代码
        in.setObject("btime", serverDateTime);//业务时间
        in.setObject("msd_opt_type", 5);//湿敏动作
        in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());//湿敏操作者
        // Unlike the unpack record, the exposure action also records which display was used.
        in.setObject("msd_dp_code", params.getObject("thc"));//THC显示器编号
        masterDaoHelper.insertTable("wms_msd_pd", in);
    }

    /**
     * 暴露动作：增加热温湿敏建立关联关系 wms_msd_hw
     * @param params
     */
    private void disSaveLpnThcAddWmsMsdHw(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        DataRow in = new DataRowImpl();
        in.setObject("org_code", bsLpnStock.getObject("org_code"));//组织代码
        in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));//外部箱号ID
        in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));//物料代码
        in.setObject("btime", serverDateTime);//业务时间
        in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());//湿敏操作者
        in.setObject("msd_dp_code", params.getObject("thc"));//THC显示器编号
        // This binding row is what disCkThcLpnWmsMsdHw later finds to block a second exposure on
        // the same LPN.
        masterDaoHelper.insertTable("wms_msd_hw", in);
    }

    /**
     * 暴露动作，更新在库批次库存的状态
     * @param params
     */
    private void disSaveLpnThcUpBsMsdStat(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        DataRow in = new DataRowImpl();
        in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));//原LPN_ID
        in.setObject("msd_stat", 4);//湿敏状态
        in.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));//原湿敏状态
        masterDaoHelper.updateTable("bs_lpn_stock", in);
        DataRow logRow = DataRowImpl.create();//日志的数据
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));//日志的数据
        logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));//日志关联单据号：LPN,一个事务的多个日志关联
        masterDaoHelper.insertImsLog(logRow);//插入日志
    }

    /**
     * 检查 检查热敏显示器lpn是否有热敏显示器
     * @param params
     */
    private void disposeCheckThcOutLpnWmsMsdHw(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存

        String sql = "select 1 from wms_msd_hw where org_code =:org_code and lpn_id =:lpn_id ";
        // Seal release needs an existing binding. The message includes the LPN's current msd_stat
        // name so the user can see why.
        if(!(masterDaoHelper.hasData(sql, bsLpnStock))){
            String columnValueName = columnMapHelper.getColumnValueName("msd_stat", bsLpnStock.getInt("msd_stat"));
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0352",//LPN[{0}]当前没有绑定热敏显示器，请检查LPN当前“湿敏状态”。
                    new Object[]{bsLpnStock.getObject("lpn"),columnValueName}));
        }
    }

    /**
     * 泄真空封：增加批次日志
     * @param params
     */
    private void disSaveLpnThcOutAddBsLog(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存

        //增加批次日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code",bsLpnStock.getObject("org_code"));//组织代码
        bsLogDto.getBody().setObject("evt_code","EVT_WMS00013");//事件代码
        bsLogDto.getBody().setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));//物料代码
        bsLogDto.getBody().setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn",bsLpnStock.getObject("lpn"));//条码
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");//在库批次库存日志
        otherBsLogRow.setObject("old_msd_stat",bsLpnStock.getObject("msd_stat"));//原MSD状态
        otherBsLogRow.setObject("msd_stat",1);//MSD状态
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 泄真空封：增加湿敏动作
     * @param params
     */
    private void disSaveLpnThcOutAddWmsMsdPd(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        DataRow in = new DataRowImpl();
        in.setObject("msd_pd_id", uuidHelper.next());//湿敏动作
        in.setObject("org_code", bsLpnStock.getObject("org_code"));//组织代码
        in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));//外部箱号ID
        in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));//物料代码
        in.setObject("btime", serverDateTime);//业务时间
        in.setObject("msd_opt_type", 6);//湿敏动作
        in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());//湿敏操作者
        // The display code and install time come from row (adevCode, utime), not from params.
        in.setObject("msd_dp_code", row.getObject("adevCode"));//THC显示器编号
        Date btime = row.getDate("utime");//原始安装时间
        BsUtils.getDayHourMinSecCompare(row, btime, serverDateTime);//安装时间，服务器时间
        DataRow minRow = (DataRow) row.getObject("min_row", DataRow.class);//分钟秒数
        long min = minRow.getLong("min");  //分钟
        long sec = minRow.getLong("sec");  //秒
        BigDecimal bd = null;
        if(0 ==sec) {
            bd = new BigDecimal(min);
        }else {
            bd = NumberUtils.add(NumberUtils.divide(BigDecimal.valueOf(sec), 60), min);
        }
        // HALF_UP here, unlike the DOWN used for the cumulative btm.
        BigDecimal bigDecimal = bd.setScale(2, RoundingMode.HALF_UP);
        // For example, installed 90 min 20 s before server time gives 90 + 20/60 ≈ 90.33.
        in.setObject("utime", bigDecimal);//离线暴露时长,服务器时间-安装时间
        masterDaoHelper.insertTable("wms_msd_pd", in);
    }

}
