/*
 * Handles the "SendMachineStateEvent" request, which records machine state changes as SMT events.
 * Each entry in the request list is resolved to a line and machine, and the line's running work
 * order is looked up, with "-" used when that lookup fails. Both the current and previous state
 * codes are checked against smt_devstate for the machine's model before one event row is written
 * through insertSmtEvent. Entries run in list order and the first failure ends the loop.
 * getAsmResponseMsg follows the same success and exception mapping as the other ASM processors.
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
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 设备状态事件接口
 */
public class SmtSendMachineStateEventProcessorImpl extends AbstractSmtAsmProcessor {

    /**
     * Used for debug tracing and for logging a failed work-order lookup.
     */
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SmtAsmCommonService smtAsmCommonService;

    @Autowired
    protected FormatHelper formatHelper;

    @Autowired
    protected BsService bsServie;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    @Override
    public String getProcApiName() {
        // The request list is read from "SendMachineStateEvent"'s companion key
        // "MachineStateEvent_Request".
        return "SendMachineStateEvent";
    }

    /**
     * ReturnResultType starts at "2" and becomes "0" only after every entry has been recorded. The
     * idata row keeps the org and work order from the last entry.
     */
    @Override
    public void process(SmtAsmProcessorParam x) throws Exception {
        Map<String, Object> requestMap = x.getAsmRequestMap();
        if (logger.isDebugEnabled()) {
            logger.debug("SmtSendMachineStateEventProcessor.process begin");
            logger.debug("invoke method:[SmtSendMachineStateEventProcessor.process()],params:[{}]", CoreUtils.objectToJson(requestMap));
        }

        AsmBaseResponseMap responseMap = x.getAsmResponseMap();
        Map<String, Object> responseDataDetail = new HashMap<>(16);
        responseMap.put("ResponseDataDetail", responseDataDetail);
        responseDataDetail.put("ReturnResultType", "2");

        List<Map<String, Object>> dsMachineStateEvent = (List<Map<String, Object>>) requestMap.get("MachineStateEvent_Request");
        // A missing or empty list is rejected with NOT_DATA_OPERATION before any lookup.
        if (dsMachineStateEvent == null || dsMachineStateEvent.size() == 0) {
            String errMsg = messageHelper.get("common.not.data.operator");
            throw new SmtAsmException(AsmConstants.AsmMsgCode.NOT_DATA_OPERATION, errMsg);
        }

        // The format is created per call and parses local time with no zone or millis.
        // DateFormat.parse(String) ignores trailing text after the seconds, and a non-matching
        // value throws ParseException out of process.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss");
        for (Map<String, Object> rsMse : dsMachineStateEvent) {
            String pl = (String) rsMse.get("LineName");
            String dev = (String) rsMse.get("MachineName");
            String curStateCode = (String) rsMse.get("CurrentStateCode");
            String preStateCode = (String) rsMse.get("PreviousStateCode");

            DataRow sysPlRow = smtAsmCommonService.asmGetPl(pl);
            DataRow sysPlDevRow = smtAsmCommonService.asmGetDev(pl, dev);

            String moCode = null;
            // An entry is still recorded when the line has no resolvable running order: any
            // exception here is logged and the order becomes "-".
            try {
                DataRow plParam = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(plParam, sysPlRow, new String[]{"org_code", "pl_code"});
                moCode = smtAsmCommonService.asmGetMoCode(plParam);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                moCode = "-";
            }

            DataRow devParam = DataRowImpl.create();
            devParam.setString("org_code", sysPlRow.getString("org_code"));
            devParam.setString("dev_code", sysPlDevRow.getString("dev_code"));
            // The machine must exist in bs_dev. Its dmd_code is used here only in the
            // undefined-state messages.
            DataRow devRow = checkHelper.checkData("bs_dev", devParam, 1L);

            // A state code is valid only when smt_devstate defines it for the org and for the
            // model code (dmd_code) of this machine.
            String sql = "select s.* from smt_devstate s\n" +
                    " where s.org_code =:org_code and s.state_code =:state_code \n" +
                    " and exists (select 1 from bs_dev d where d.org_code =:org_code and d.dev_code =:dev_code and d.dmd_code =s.dmd_code )";
            DataRow p = DataRowImpl.create();
            p.setString("org_code", sysPlRow.getString("org_code"));
            p.setString("dev_code", sysPlDevRow.getString("dev_code"));
            p.setString("state_code", curStateCode);
            DataRow curDevStateRow = masterDaoHelper.selectOne(sql, p);
            if (curDevStateRow == null) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0459", new Object[]{p.getString("org_code"), devRow.getString("dmd_code"), p.getString("state_code")});
                throw new SmtAsmException(AsmConstants.AsmMsgCode.DEV_STATE_UNDIFINE, errMsg);
            }

            sql = "select s.* from smt_devstate s\n" +
                    "where s.org_code =:org_code and s.state_code =:state_code \n" +
                    "and exists (select 1 from bs_dev d where d.org_code =:org_code and d.dev_code =:dev_code and d.dmd_code =s.dmd_code ) ";
            // The same row p is cleared and refilled, so the previous-state lookup cannot pick up
            // leftover keys.
            p.clear();
            p.setString("org_code", sysPlRow.getString("org_code"));
            p.setString("dev_code", sysPlDevRow.getString("dev_code"));
            p.setString("state_code", preStateCode);
            // An undefined previous state fails the whole request, the same as an undefined
            // current state.
            DataRow preDevStateRow = masterDaoHelper.selectOne(sql, p);
            if (preDevStateRow == null) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0459", new Object[]{p.getString("org_code"), devRow.getString("dmd_code"), p.getString("state_code")});
                throw new SmtAsmException(AsmConstants.AsmMsgCode.DEV_STATE_UNDIFINE, errMsg);
            }

            DataRow extParam = DataRowImpl.create();
            String smteventTimeStr = (String) rsMse.get("MessageSendTime");
            Date smteventTime = sdf.parse(smteventTimeStr);

            // These keys are the input insertSmtEvent reads; the whole line, machine and state
            // rows are passed, not just codes.
            extParam.setString("mo_code", moCode);
            extParam.setObject("sys_pl_row", sysPlRow);
            extParam.setObject("sys_pl_dev_row", sysPlDevRow);
            extParam.setObject("cur_dev_state_row", curDevStateRow);
            extParam.setObject("pre_dev_state_row", preDevStateRow);
            extParam.setObject("smtevent_time", smteventTime);

            smtAsmCommonService.insertSmtEvent(x, extParam);

            DataRow updateIdataRow = x.getUpdateIdataRow();
            // Each entry overwrites these values. The "-" fallback passes isNotBlank, so it is
            // written as the work order.
            if (sysPlRow.existsAndNotEmpty("org_code")) {
                updateIdataRow.setString("org_code", sysPlRow.getString("org_code"));
            }
            if (StringUtils.isNotBlank(moCode)) {
                updateIdataRow.setString("mo_code", moCode);
            }
        }

        //返回结果
        responseDataDetail.put("ReturnResultType", "0");
        // The response echoes only the first entry's line, machine and ProcessingArea, even when
        // several entries were sent.
        responseDataDetail.put("LineName", dsMachineStateEvent.get(0).get("LineName"));
        responseDataDetail.put("MachineName", dsMachineStateEvent.get(0).get("MachineName"));
        responseDataDetail.put("ProcessingArea", dsMachineStateEvent.get(0).get("ProcessingArea"));
    }

    @Override
    public DataRow refreshSmtIdata(DataRow smtIdataRow) {
        return smtIdataRow;
    }

    @Override
    public SmtAsmResponseMsg getAsmResponseMsg(SmtAsmProcessorParam x) {
        AsmBaseResponseMap asmResponseMap = x.getAsmResponseMap();
        Map<String, Object> responseDataDetail = (Map<String, Object>) asmResponseMap.get("ResponseDataDetail");

        if (x.getException() == null && responseDataDetail.get("ReturnResultList") == null) {
            ReturnResultForm resultForm = new ReturnResultForm(AsmConstants.AsmMsgCode.SUCCESS, this.messageHelper.get("common.ui.pda.operatesuccess"));
            smtAsmCommonService.setOnlyOneToReturnResultList(x, resultForm);
        } else if (x.getException() != null) {
            ReturnResultForm resultForm = null;
            if (x.getException() instanceof SmtAsmException) {
                resultForm = new ReturnResultForm(
                        ((SmtAsmException) x.getException()).getCode(),
                        x.getException().getMessage());
            } else {
                resultForm = new ReturnResultForm(AsmConstants.AsmMsgCode.UNKNOW_ERROR, x.getException().getMessage());
            }
            smtAsmCommonService.setOnlyOneToReturnResultList(x, resultForm);
        }

        AsmBaseResponseMap finalResult = asmResponseMap;
        // The interception hook runs after the result list is final.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtAsmDockAfterForApi(x, finalResult));

        return asmResponseMap;
    }
}
