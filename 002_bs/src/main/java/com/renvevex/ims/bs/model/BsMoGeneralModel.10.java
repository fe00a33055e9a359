package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Web data model for manufacturing orders (bs_mo) and their schedules (bs_mo_sched). It offers
 * batch lock and unlock endpoints and one dispatcher keyed by check_type.
 */
@DataModel(value = "bs/bsMoGeneral",supportAtt = true)
public class BsMoGeneralModel extends MasterDataModel {
    @Autowired
    private BsService bsService;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private BsMoService bsMoService;


    @ResponseBody
    @RequestMapping(value = "/moCalIsLockstock", method = RequestMethod.POST)
    public DataRow moCalIsLockstock(@RequestBody Params params) {
        DataRow result = new DataRowImpl();
        DataTable dsMo = params.getObject("bs_mo_table", DataTable.class);
        StringBuilder errMsg = new StringBuilder();
        int totalCount = dsMo.size();
        int okNum = 0;
        int ngNum = 0;

        for (int i = 0; i < dsMo.size(); i++) {
            DataRow dsMoRow = dsMo.get(i);

            String orgCode = dsMoRow.getString("org_code");
            String moCode = dsMoRow.getString("mo_code");

            // Call checkData for bs_mo
            DataRow moParam = DataRowImpl.create();
            moParam.setString("model_code", "bs_mo");
            moParam.setLong("check_type", 1L);
            moParam.setString("org_code", orgCode);
            moParam.setString("mo_code", moCode);
            // This lookup sits outside the try, so any exception it throws leaves the method
            // instead of being counted in ngNum.
            DataRow moRow = checkHelper.checkData(moParam);
            int moStat = moRow.getInt("mo_stat");
            String isCancel = moRow.getString("is_cancel");
            String isOver = moRow.getString("is_over");

            try{
                // Call checkData for bs_mo_sched
                DataRow moSchedParam = DataRowImpl.create();
                moSchedParam.setString("model_code", "bs_mo_sched");
                moSchedParam.setLong("check_type", 1L);
                moSchedParam.setString("org_code", orgCode);
                moSchedParam.setString("mo_code", moCode);
                DataRow moSchedRow = checkHelper.checkData(moSchedParam);
                String isSlock = moSchedRow.getString("is_slock");
                String slockUser = moSchedRow.getString("slock_user");
                Date slockDate = moSchedRow.getDate("slock_date");
                // Only the exact value "y" counts as locked. Null or any other value lets the row
                // be locked again.
                if ("y".equals(isSlock)){
                    // Call checkData for ims_user
                    DataRow imsUserParam = DataRowImpl.create();
                    imsUserParam.setString("model_code", "ims_user");
                    imsUserParam.setLong("check_type", 1L);
                    imsUserParam.setString("user_code", slockUser);
                    DataRow userInfo = checkHelper.checkData(imsUserParam);
                    String slockName = userInfo.getString("user_name");
                    // The message names the order, the locking user code, that user's name and the
                    // formatted lock time.
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0721", moCode,slockUser,slockName,formatHelper.formatDateTime(slockDate)));
                }

                // Checks run in a fixed order: lock flag, then status 2, 3 or 4, then cancelled,
                // then over. The first failing check supplies the row's error message.
                boolean judeStat = 4 == moStat || 2 == moStat || 3 == moStat;
                if (judeStat) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(moRow, "mo_code", "mo_stat"));
                }

                // 在已作废或结案的制令上，不允许锁库。
                boolean judeCancel = "y".equals(isCancel);
                if (judeCancel) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0722", new Object[]{moCode}));
                }

                boolean judeOver = "y".equals(isOver);
                if (judeOver) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723", new Object[]{moCode}));
                }

                // Update bs_mo_sched table
                DataRow moSchedUpdateParam = DataRowImpl.create();
                // The new lock values go alongside old_ copies of the row's key and previous lock
                // fields. The same row is also written to both logs below.
                moSchedUpdateParam.setObject("is_slock", "y");
                moSchedUpdateParam.setObject("slock_user", requestHelper.getUser().getUserCode());
                moSchedUpdateParam.setObject("slock_date", masterDaoHelper.getServerDateTime());
                moSchedUpdateParam.setObject("old_org_code",dsMoRow.getObject("org_code"));
                moSchedUpdateParam.setObject("old_mo_code",dsMoRow.getObject("mo_code"));
                moSchedUpdateParam.setObject("old_is_slock",moSchedRow.getObject("is_slock"));
                moSchedUpdateParam.setObject("old_slock_user",moSchedRow.getObject("slock_user"));
                moSchedUpdateParam.setObject("old_slock_date",moSchedRow.getObject("slock_date"));
                masterDaoHelper.updateTable("bs_mo_sched", moSchedUpdateParam);

                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code",orgCode);
                bsLogDto.getBody().setString("evt_code","EVT_BS00032");
                bsLogDto.getBody().setString("doc_code",moCode);
                // Only the lock log carries the input row's remark. The unlock log has none.
                bsLogDto.getBody().setString("remark",dsMoRow.getString("remark"));
                bsLogDto.getBody().setInt("doc_src_type",3);
                bsLogDto.add("bs_mo_shced").addAll(moSchedUpdateParam);
                bsService.insertBsDocLog(bsLogDto);
                insertLog(moSchedRow,moSchedUpdateParam,"m");
                okNum++;
            }catch (Exception ex) {
                // only the first three error messages are collected
                if (ngNum++ < 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }
        String message = "";
        if (ngNum == 0) {
            // Arguments are total, successes and failures. Successes are derived as totalCount -
            // ngNum, so with 10 rows and 2 failures they are 10, 8, 2.
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{totalCount, totalCount - ngNum, ngNum});
        }
        else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{totalCount, totalCount - ngNum, ngNum}) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", totalCount - ngNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/moCalIsLockstockCancl", method = RequestMethod.POST)
    public DataRow moCalIsLockstockCancl(@RequestBody Params params) {
        DataRow result = new DataRowImpl();
        DataTable dsMo = params.getObject("bs_mo_table", DataTable.class);
        StringBuilder errMsg = new StringBuilder();
        int totalCount = dsMo.size();
        int okNum = 0;
        int ngNum = 0;

        for (int i = 0; i < dsMo.size(); i++) {
            DataRow dsMoRow = dsMo.get(i);

            String orgCode = dsMoRow.getString("org_code");
            String moCode = dsMoRow.getString("mo_code");

            // Call checkData for bs_mo
            DataRow moParam = DataRowImpl.create();
            moParam.setString("model_code", "bs_mo");
            moParam.setLong("check_type", 1L);
            moParam.setString("org_code", orgCode);
            moParam.setString("mo_code", moCode);
            // As in the lock method, an exception from this lookup is outside the try and is not
            // counted per row.
            DataRow moRow = checkHelper.checkData(moParam);
            int moStat = moRow.getInt("mo_stat");
            String isCancel = moRow.getString("is_cancel");
            String isOver = moRow.getString("is_over");

            try{
                // Call checkData for bs_mo_sched
                DataRow moSchedParam = DataRowImpl.create();
                moSchedParam.setString("model_code", "bs_mo_sched");
                moSchedParam.setLong("check_type", 1L);
                moSchedParam.setString("org_code", orgCode);
                moSchedParam.setString("mo_code", moCode);
                DataRow moSchedRow = checkHelper.checkData(moSchedParam);
                String isSlock = moSchedRow.getString("is_slock");
                moSchedRow.getString("slock_user");
                moSchedRow.getDate("slock_date");
                // Only the exact value "n" is rejected as already unlocked. Null or any other
                // value goes on to be unlocked.
                if ("n".equals(isSlock)){
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0724",new Object[]{moCode}));
                }

                boolean judeStat = 4 == moStat || 2 == moStat || 3 == moStat;
                if (judeStat) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(moRow, "mo_code", "mo_stat"));
                }

                // 在已作废或结案的制令上，不允许解锁。
                boolean judeCancel = "y".equals(isCancel);
                if (judeCancel) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0722", new Object[]{moCode}));
                }

                boolean judeOver = "y".equals(isOver);
                if (judeOver) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0723", new Object[]{moCode}));
                }

                // Update bs_mo_sched table
                DataRow moSchedUpdateParam = DataRowImpl.create();
                moSchedUpdateParam.setObject("is_slock", "n");
                // User and date are set to null so no stale lock owner remains after unlocking.
                moSchedUpdateParam.setObject("slock_user", null);
                moSchedUpdateParam.setObject("slock_date", null);
                moSchedUpdateParam.setObject("old_org_code",orgCode);
                moSchedUpdateParam.setObject("old_mo_code",moCode);
                moSchedUpdateParam.setObject("old_is_slock",moSchedRow.getObject("is_slock"));
                moSchedUpdateParam.setObject("old_slock_user",moSchedRow.getObject("slock_user"));
                moSchedUpdateParam.setObject("old_slock_date",moSchedRow.getObject("slock_date"));
                masterDaoHelper.updateTable("bs_mo_sched", moSchedUpdateParam);

                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code",orgCode);
                bsLogDto.getBody().setString("evt_code","EVT_BS00033");
                bsLogDto.getBody().setString("doc_code",moCode);
                bsLogDto.getBody().setInt("doc_src_type",3);
                bsLogDto.add("bs_mo_shced").addAll(moSchedUpdateParam);
                bsService.insertBsDocLog(bsLogDto);
                insertLog(moSchedRow,moSchedUpdateParam,"m");
                okNum++;
            }catch (Exception ex) {
                // only the first three error messages are collected
                if (ngNum++ < 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }
        String message = "";
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{totalCount, totalCount - ngNum, ngNum});
        }
        else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{totalCount, totalCount - ngNum, ngNum}) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", totalCount - ngNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }


    private DataRow getPbDateFoPlOrPt(Params params){
        return bsService.getPbDateFoPlOrPt(params);
    }
    private DataRow judgeMtrlMgType(Params params){
        return bsService.judgeMtrlMgType(params);
    }


    /**
     * 锁库或解锁时记一笔日志
     */
    private void insertLog(DataRow dataRow,DataRow updateParams,String logType){
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"org_code", "mo_code"}));
        masterDaoHelper.insertImsLog(logParams);
    }

    //校验关键料量是否等于每次使用量
    private void judgeMnOptsSkuMnQtyWithMnMtrlTnQty(DataRow row){
        // The appended clause starts with "where" and no leading space, so the base SQL must end
        // with whitespace.
        String mnOptsSql = bsMoService.getMnOptsSql()+"where bs_mn_opts.org_code = :org_code  \n" +
                "and bs_mn_opts.mn_code = :mn_code";
        DataRow mnOptsParam = DataRowImpl.create();
        mnOptsParam.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
        mnOptsParam.setString("mn_code", DataRowUtils.getStringOrOld(row, "mo_code"));
        DataTable mnOptsTable = masterDaoHelper.select(mnOptsSql, mnOptsParam);//需要的制令品信息

        // Groups rows by material only to get the distinct material codes. The sums below filter
        // mnOptsTable again.
        Map<String, List<DataRowImpl>> mtrlCodeMap = mnOptsTable.stream().collect(Collectors.groupingBy(
                o -> DataRowUtils.getStringOrOld(o, "mtrl_code")));


        Set<String> mtrlCodeKey = mtrlCodeMap.keySet();

        for (String mtrlCode : mtrlCodeKey) {
            String mnMtrlSql = "select tn_qty  \n" +
                    "from bs_mn_mtrl  \n" +
                    "where bs_mn_mtrl.org_code = :org_code  \n" +
                    "and bs_mn_mtrl.mn_code = :mn_code  \n" +
                    "and bs_mn_mtrl.mtrl_code = :mtrl_code  \n" +
                    "and bs_mn_mtrl.is_main = :is_main ";

            DataRow mnMtrlParam = DataRowImpl.create();
            mnMtrlParam.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
            mnMtrlParam.setString("mn_code", DataRowUtils.getStringOrOld(row, "mo_code"));
            mnMtrlParam.setString("mtrl_code", mtrlCode);
            mnMtrlParam.setString("is_main", "y");
            DataRow mnMtrlRow = masterDaoHelper.selectOne(mnMtrlSql, mnMtrlParam);

            // The loop ends at the first material without a main row in bs_mn_mtrl, so any
            // materials after it are not checked.
            if (mnMtrlRow == null){
                break;
            }

            BigDecimal tnQty =mnMtrlRow.getNumeric("tn_qty");//总成品数量
            // Starting from BigDecimal.ZERO keeps the sum defined for a single row.
            // NumberUtils.notEqual then does the comparison.
            BigDecimal sumSkuMnQty = mnOptsTable.stream().filter(o -> mtrlCode.equals(o.getString("mtrl_code"))).map(o -> o.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);//叠加原物料数量

            if (NumberUtils.notEqual(sumSkuMnQty, tnQty)){
                // 订单单身料号 $(MtrlCode) 总每次用量 $(SkuMnQty) 不等于 总成品数量 $(TnQty) 不允许保存
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2306",mtrlCode,sumSkuMnQty,tnQty));
            }
        }
    }

    @ResponseBody
    @RequestMapping(value = "/getMoGeneralData", method = RequestMethod.POST)
    public DataRow getMoGeneralData(@RequestBody Params params) {
        // check_type is validated before it is read as an int below.
        checkHelper.checkParams(params, "check_type", 3L);


        int checkType = params.getInt("check_type");

        if (checkType == 1) {
            return bsService.querBsPtStore(params);
        }
        if (checkType == 2) {
            return getPersonNum(params);
        }
        if (checkType == 3) {
            return bsService.getStdCyDataAfterPersonNum(params);
        }
        if (checkType == 4) {
            return getPeDateForMo(params);
        }
        if (checkType == 5) {
            return bsService.judeTpCodeIsReadOnly(params);
        }
        if (checkType == 6) {
            return splitDt(params);
        }
        if (checkType == 7) {
            return reportSumTqty(params);
        }
        if (checkType == 8) {
            return bsService.frmShowBsTpStru(params);
        }
        if (checkType == 9) {
            return getMoGroupDt(params);
        }
        if (checkType == 10) {
            return queryMoGrpList(params);
        }
        if (checkType == 11) {
            return calculateSimilarity(params);
        }
        if (checkType == 12) {
            return addToMoGrps(params);
        }
        if (checkType == 13) {
            return remFromMoGrps(params);
        }
        if (checkType == 14) {
            return bsService.getLbcreTypeValue(params);
        }
        if (checkType == 15) {
            return checkSkuData(params);
        }
        if (checkType == 16) {
            return checkCustFifoRuleBelongMoFifoRule(params);
        }
        if (checkType == 17) {
            return bsShowAnalyDataForm(params);
        }
        if (checkType == 18) {
            return getMoGroup(params);
        }
        if (checkType == 19) {
            return getPbDateFoPlOrPt(params);
        }
        if (checkType == 20) {
            return checkStoreCode(params);
        }
        if (checkType == 21) {
            return judgeMtrlMgType(params);
        }
        if (checkType == 22) {
            return creatData(params);
        }
        if (checkType == 23) {
            return checkMoGrpDtHaveChange(params);
        }
        if (checkType == 24) {
            return bsService.frmShowMoTpStru(params);
        }
        if (checkType == 25) {
            return bsService.beforSaveImportVerification11(params);
        }
        if (checkType == 26) {
            return bsService.bsGetDefaultTpCode(params);
        }
        // Reached only when no branch matched. The offending check_type is put into the message.
        throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
    }
}
