/*
 * Handles a "SendTraceabilityData" request from a placement line. It resolves the line and its
 * current work order, queues two records, and rejects a locked order. It then applies each
 * consumed packaging unit's pick and reject totals to the order's material-loading rows, each unit
 * in its own transaction; units with no loading row go to a resuck record instead. process throws
 * an SmtAsmException that summarises any failures. getAsmResponseMsg then turns either no
 * exception or the thrown one into a single return result and runs the after-dock hook, reading
 * the response map that process filled.
 */
package com.renvevex.ims.common.service.smt.asmmanage.core.processor;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.asmmanage.AsmConstants;
import com.renvevex.ims.common.service.smt.asmmanage.core.AbstractSmtAsmProcessor;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmException;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmProcessorParam;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmResponseMsg;
import com.renvevex.ims.common.service.smt.asmmanage.form.AsmBaseResponseMap;
import com.renvevex.ims.common.service.smt.asmmanage.form.ReturnResultForm;
import com.renvevex.ims.common.service.smt.asmmanage.service.SmtAsmCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtSendTraceabilityDataProcessorImpl extends AbstractSmtAsmProcessor {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SmtAsmCommonService smtAsmCommonService;

    @Autowired
    protected FormatHelper formatHelper;

    @Autowired
    protected BsService bsServie;
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    @Override
    public String getProcApiName() {
        return "SendTraceabilityData";
    }

    @Override
    public void process(SmtAsmProcessorParam x) {
        final Map<String, Object> requestMap = x.getAsmRequestMap();
        if (logger.isDebugEnabled()) {
            logger.debug("SmtSendTraceabilityDataProcessor.process begin");
            logger.debug("invoke method:[SmtSendTraceabilityDataProcessor.process()],params:[{}]", CoreUtils.objectToJson(requestMap));
        }

        AsmBaseResponseMap responseMap = x.getAsmResponseMap();
        //返回结果Map
        Map<String, Object> responseDataDetail = new HashMap<>(16);
        responseMap.put("ResponseDataDetail", responseDataDetail);
        //默认返回结果类型为多笔执行，如不是，在构造返回结果DataSet时再修改
        responseDataDetail.put("ReturnResultType", "2");

        // Only the first entry of TraceabilityData_Request is read; a missing list or an empty one
        // fails here before anything is queued.
        List<Map<String, Object>> dsTrace = (List<Map<String, Object>>) requestMap.get("TraceabilityData_Request");
        Map<String, Object> rsTrace = dsTrace.get(0);

        //获取线别
        String pl = (String) rsTrace.get("LineName");
        DataRow sysPlRow = smtAsmCommonService.asmGetPl(pl);

        DataRow plParam = DataRowImpl.create();
        // Copies org_code and pl_code from the resolved line row into plParam, which is the key
        // used to look up the line's work order.
        BsUtils.setColumnCodeAndValueFromRow(plParam, sysPlRow, new String[]{"org_code", "pl_code"});
        //根据组织和线别获取工单
        String moCode = smtAsmCommonService.asmGetMoCode(plParam);

        // extParam carries the shared values into insertSmtQueue and excuteCutQtySingle. Both
        // queue inserts reuse it and differ only in smtqueue_type. They are issued before the lock
        // check and the empty-list checks below, so they run even when the request is rejected
        // later.
        DataRow extParam = DataRowImpl.create();
        extParam.setString("idata_id", x.getSmtIdataRow().getString("idata_id"));
        extParam.setObject("mo_code", moCode);
        extParam.setObject("sys_pl_row", sysPlRow);
        extParam.setObject("rs_trace", rsTrace);
        extParam.setObject("smtqueue_type", 1);
        smtAsmCommonService.insertSmtQueue(x, extParam);

        extParam.setObject("smtqueue_type", 2);
        smtAsmCommonService.insertSmtQueue(x, extParam);

        //检查工单屏蔽
        DataRow p = DataRowImpl.create();
        p.setString("org_code", sysPlRow.getString("org_code"));
        p.setString("mo_code", moCode);
        DataRow moRow = this.checkHelper.checkData("bs_mo", p, 9L);
        String isTfLock = moRow.getString("is_tf_lock");
        // A work order flagged is_tf_lock = "y" rejects the whole request before any quantity is
        // touched.
        if (StringUtils.equals(isTfLock, "y")) {
            String errMsg = messageHelper.getAsFormat("bs.msg.0689", moCode);
            throw new SmtAsmException(AsmConstants.AsmMsgCode.UNKNOW_ERROR, errMsg);
        }

        // The loading rows are read once here and shared by every unit. The updates below write
        // new rows and do not change these in-memory ones.
        DataTable dsMtrlLd = smtAsmCommonService.queryMoMtrlLdTable(sysPlRow.getString("org_code"), moCode);
        extParam.setObject("ds_mtrl_ld", dsMtrlLd);

        List<Map<String, Object>> conPackUnitList = (List<Map<String, Object>>) rsTrace.get("ConsumedPackagingUnitList");
        if (conPackUnitList == null || conPackUnitList.size() == 0) {
            //ConsumedPackagingUnitList节点值为空，退出。
            String errMsg = messageHelper.get("common.not.data.operator");
            throw new SmtAsmException(AsmConstants.AsmMsgCode.NOT_DATA_OPERATION, errMsg);
        }

        List<Map<String, Object>> placedMtrlList = (List<Map<String, Object>>) rsTrace.get("PlacedMaterialList");
        if (placedMtrlList == null || placedMtrlList.size() == 0) {
            //PlacedMaterialList节点值为空，退出。
            String errMsg = messageHelper.get("common.not.data.operator");
            throw new SmtAsmException(AsmConstants.AsmMsgCode.NOT_DATA_OPERATION, errMsg);
        }
        extParam.setObject("placed_mtrl_list", placedMtrlList);


        //设备时间，解析失败时使用服务器时间
        java.util.Date devTime = this.masterDaoHelper.getServerDateTime();
        if (rsTrace.get("DateComplete") != null) {
            // If parsing fails, the exception is swallowed and devTime keeps the server time read
            // above.
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                devTime = sd.parse(CurrencyMapUtils.getString(rsTrace, "DateComplete"));
            } catch (Exception ignored) {

            }
        }
        extParam.setObject("dev_time", devTime);

        //轨道
        String lane = CurrencyMapUtils.getString(rsTrace, "Lane");
        extParam.setObject("lane", lane);
        //批量返回处理
        //总数量
        int totalCount = conPackUnitList.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        // Each unit runs in its own transaction, so one failure does not stop the others. For
        // example, 5 units with 2 failures give okNum 3 and ngNum 2. ngNum counts every failure,
        // but only the first three messages reach errMsg.
        for (Map<String, Object> conPackUnit : conPackUnitList) {
            try {
                checkHelper.doMasterTransactionWrapper(() -> this.excuteCutQtySingle(conPackUnit, extParam));
                okNum++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ngNum++;
                //只记录前3条错误信息
                if (ngNum > 3) {
                    continue;
                }
                if (errMsg.length() > 0) {
                    errMsg.append("\n");
                }
                errMsg.append(ex.getMessage());
                //增加行号
                super.appendExceptionImportLine(ex, errMsg);
            }
        }

        // The org and order are written to the update row only when the loop is reached; earlier
        // throws skip this.
        DataRow updateIdataRow = x.getUpdateIdataRow();
        if (sysPlRow.existsAndNotEmpty("org_code")) {
            updateIdataRow.setString("org_code", sysPlRow.getString("org_code"));
        }
        if (StringUtils.isNotBlank(moCode)) {
            updateIdataRow.setString("mo_code", moCode);
        }

        // Any failed unit makes the request throw even if others succeeded. For example, 10 units
        // with 3 failures report totals 10, 7 and 3, followed by up to three messages.
        if (StringUtils.isNotBlank(errMsg) || ngNum > 0) {
            //错误信息，请参考错误明细！
            String message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
            throw new SmtAsmException(AsmConstants.AsmMsgCode.UNKNOW_ERROR, message);
        }
    }

    /**
     * Applies one consumed packaging unit. It resolves the unit's label from PUID and requires
     * stock for it in the line's org. It then either updates the matching loading row and logs the
     * delta to smt_mo_muinfo, or hands the unit to the resuck service. Any exception rolls back
     * only this unit's transaction opened by process.
     */
    private void excuteCutQtySingle(Map<String, Object> conPackUnit, DataRow extParam) {
        final String moCode = extParam.getString("mo_code");
        final DataRow sysPlRow = extParam.getObject("sys_pl_row", DataRow.class);
        final DataTable dsMtrlLd = extParam.getObject("ds_mtrl_ld", DataTable.class);
        final String idataId = extParam.getString("idata_id");
        final java.util.Date devTime = extParam.getDate("dev_time");
        final String lane = extParam.getString("lane");
        final List<Map<String, Object>> placedMtrlList = extParam.getObject("placed_mtrl_list", List.class);
        // Defaults to 0 when the line row has no dev_sys_ver; only the value 2 switches to
        // absolute quantities below.
        Integer devSysVer = 0;
        if (sysPlRow.existsAndNotEmpty("dev_sys_ver")) {
            devSysVer = sysPlRow.getInt("dev_sys_ver");
        }

        String puid = (String) conPackUnit.get("PUID");
        String lpn = this.smtAsmCommonService.asmGetLpn(puid, null);

        DataRow p = DataRowImpl.create();

        // A PUID that resolves to a blank label fails this unit with LPN_UNDIFINE.
        if (StringUtils.isBlank(lpn)) {
            p.clear();
            p.setString("lpn", lpn);
            String errMsg = checkHelper.getColumnUndefinedMsg(p, "lpn");
            throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_UNDIFINE, errMsg);
        }

        p.clear();
        p.setString("lpn", lpn);
        p.setString("org_code", sysPlRow.getString("org_code"));
        DataRow lpnStockRow = this.smtAsmCommonService.getLpnStockByLpn(p);
        if (lpnStockRow == null) {
            String errMsg = checkHelper.getColumnUndefinedMsg(p, "lpn");
            throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_UNDIFINE, errMsg);
        }
        BigDecimal lpnRemainQty = null;
        // Placed materials are matched on the resolved label, not on the raw PUID. The first
        // match's Qty is taken as the quantity left on the reel.
        final Optional<Map<String, Object>> placedMtrlOpt = placedMtrlList.stream().filter(e -> lpn.equals(CurrencyMapUtils.getString(e, "PUID"))).findFirst();
        if (placedMtrlOpt.isPresent()) {
            Map<String, Object> firstPlaceMtrl = placedMtrlOpt.get();
            lpnRemainQty = CurrencyMapUtils.getNumeric(firstPlaceMtrl, "Qty");
        }

        // The first loading row whose lpn equals the stock row's lpn is used; with none, the unit
        // goes to the resuck branch.
        final Optional<DataRowImpl> rsMtrlLdOpt = dsMtrlLd.stream().filter(e -> e.getString("lpn").equals(lpnStockRow.getString("lpn"))).findFirst();
        if (rsMtrlLdOpt.isPresent()) {
            //存在备料表
            DataRow moMtrlLdRow = rsMtrlLdOpt.get();
            // AccessTotal and RejectTotal are cast to Integer, so any other numeric type in the
            // request fails this unit.
            BigDecimal at = BigDecimal.valueOf((Integer) conPackUnit.get("AccessTotal"));
            BigDecimal rt = BigDecimal.valueOf((Integer) conPackUnit.get("RejectTotal"));

            BigDecimal oldSuckQty = moMtrlLdRow.getNumeric("suck_qty");
            BigDecimal oldLossQty = moMtrlLdRow.getNumeric("loss_qty");
            BigDecimal oldUsedQty = moMtrlLdRow.getNumeric("used_qty");
            BigDecimal oldRemainQty = moMtrlLdRow.getNumeric("remain_qty");

            // Incremental mode example: old suck 100, used 100, remain 900, with AccessTotal 20
            // and RejectTotal 5, gives suck 125, used 125 and remain 875. Loss rises by 5.
            BigDecimal suckQty = NumberUtils.add(oldSuckQty, at, rt);
            //使用数量=旧使用数量+抛料数量+OK数量
            BigDecimal usedQty = NumberUtils.add(oldUsedQty, at, rt);
            BigDecimal remainQty = NumberUtils.subtract(oldRemainQty, at).subtract(rt);

            // Absolute mode example: with ld_qty 1000 and a reported Qty of 870, suck and used
            // become 130 and remain becomes 870. Loss is still increased by RejectTotal.
            if (devSysVer == 2 && lpnRemainQty != null) {
                //取料数量、使用数量 = 领料数量-收到的Qty数量；线边剩余数量 = 收到的Qty数量
                BigDecimal ldQty = moMtrlLdRow.getNumeric("ld_qty");
                suckQty = NumberUtils.subtract(ldQty, lpnRemainQty);
                usedQty = NumberUtils.subtract(ldQty, lpnRemainQty);
                remainQty = lpnRemainQty;
            }


            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("suck_qty", suckQty);
            updateRow.setObject("loss_qty", NumberUtils.add(oldLossQty, rt));
            updateRow.setObject("used_qty", usedQty);
            updateRow.setObject("remain_qty", remainQty);
            // Carries the row's current ld_inc and quantity values as old values alongside the new
            // ones for the update of mes_mo_mtrl_ld.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, moMtrlLdRow, "ld_inc", "suck_qty", "loss_qty", "used_qty", "remain_qty");
            this.masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateRow);
            //写smt_mo_muinfo记录表
            DataRow addSmtMoMuinfoRow = DataRowImpl.create();
            // The log row records this unit's delta only. With the numbers above, it stores suck
            // 25 and loss 5, while the suck_qtys and loss_qtys columns are written as zero.
            addSmtMoMuinfoRow.setObject("muinfo_id", uuidHelper.next());
            BsUtils.setColumnCodeAndValueFromRow(addSmtMoMuinfoRow, moMtrlLdRow, "org_code", "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code");
            addSmtMoMuinfoRow.setObject("dev_time", devTime);
            // The track number is derived from the request's Lane value and is the same for every
            // unit of one request.
            int trackNum = smtAsmCommonService.getTrackNumByLane(lane);
            addSmtMoMuinfoRow.setObject("track_num", trackNum);
            //LD取料数量
            addSmtMoMuinfoRow.setObject("suck_qty", NumberUtils.add(at, rt));
            //LD抛料数量
            addSmtMoMuinfoRow.setObject("loss_qty", rt);
            addSmtMoMuinfoRow.setObject("suck_qtys", BigDecimal.ZERO);
            addSmtMoMuinfoRow.setObject("loss_qtys", BigDecimal.ZERO);

            this.masterDaoHelper.insertTable("smt_mo_muinfo", addSmtMoMuinfoRow);

        } else {
            //不存备料表
            String sql = " select * from smt_resuck \n" +
                    " where org_code =:org_code and mo_code =:mo_code and lpn=:lpn and is_post='n' ";
            // Looks up an unposted (is_post = 'n') resuck row for the same org, order and label.
            // resuckRow may be null when none exists and is passed on as is.
            p.clear();
            p.setString("lpn", lpn);
            p.setString("org_code", sysPlRow.getString("org_code"));
            p.setString("mo_code", moCode);
            DataRow resuckRow = this.masterDaoHelper.selectOne(sql, p);

            DataRow extParamOther = DataRowImpl.create();
            extParamOther.setObject("mo_code", moCode);
            extParamOther.setString("idata_id", idataId);
            extParamOther.setObject("sys_pl_row", sysPlRow);
            extParamOther.setObject("lpn_stock_row", lpnStockRow);
            extParamOther.setObject("resuck_row", resuckRow);


            smtAsmCommonService.addOrEditSmtResuckOfSendTrae(conPackUnit, extParamOther);
        }
    }


    @Override
    public DataRow refreshSmtIdata(DataRow smtIdataRow) {
        return smtIdataRow;
    }

    @Override
    public SmtAsmResponseMsg getAsmResponseMsg(SmtAsmProcessorParam x) {
        AsmBaseResponseMap asmResponseMap = x.getAsmResponseMap();
        //返回结果Map
        Map<String, Object> responseDataDetail = (Map<String, Object>) asmResponseMap.get("ResponseDataDetail");
        if (x.getException() == null && responseDataDetail.get("ReturnResultList") == null) {
            responseDataDetail.put("ReturnResultType", "0");
            ReturnResultForm resultForm = new ReturnResultForm(AsmConstants.AsmMsgCode.SUCCESS, this.messageHelper.get("common.ui.pda.operatesuccess"));
            smtAsmCommonService.setOnlyOneToReturnResultList(x, resultForm);
        } else if (x.getException() != null) {
            ReturnResultForm resultForm = null;
            // An SmtAsmException keeps its own code; any other exception is reported as
            // UNKNOW_ERROR with its message.
            if (x.getException() instanceof SmtAsmException) {
                resultForm = new ReturnResultForm(((SmtAsmException) x.getException()).getCode(), x.getException().getMessage());
            } else {
                resultForm = new ReturnResultForm(AsmConstants.AsmMsgCode.UNKNOW_ERROR, x.getException().getMessage());
            }
            smtAsmCommonService.setOnlyOneToReturnResultList(x, resultForm);
        }

        AsmBaseResponseMap finalResult = asmResponseMap;

        // The after-dock hook runs only after the return result is in place, so it sees the final
        // response map.
        this.checkHelper.checkCustomInterfaceCall(() -> {
            smtServiceIntercept.smtAsmDockAfterForApi(x, finalResult);
        });


        return asmResponseMap;
    }
}
