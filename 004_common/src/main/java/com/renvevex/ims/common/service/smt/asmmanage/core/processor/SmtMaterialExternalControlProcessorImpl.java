/*
 * Handles the "MaterialExternalControl" request, which checks whether a material package (LPN)
 * given by Puid/BatchId may feed a given line, machine and feeder position. process reads the
 * request and calls validDsLpn, which rejects the LPN with a coded SmtAsmException at the first
 * failed check. Depending on the LPN's mount state and Tower, validDsLpn then delegates to a
 * tray-feeding check or a new-LPN fill-up check. process preloads ReturnResultType "2" and sets
 * "0" only when validation returns. getAsmResponseMsg later turns either outcome into a single
 * return result and runs the post-call interception hook.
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
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 外部控制供料
 */
public class SmtMaterialExternalControlProcessorImpl extends AbstractSmtAsmProcessor {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SmtAsmCommonService smtAsmCommonService;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private BsService bsServie;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;

    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    @Override
    public String getProcApiName() {
        // The request payload is read from "MaterialExternalControl_Request", the key built from
        // this name.
        return "MaterialExternalControl";
    }

    /**
     * The response detail map is attached before validation, so getAsmResponseMsg can find it even
     * when validDsLpn throws. The idata row receives org, LPN and work order only after validation
     * passes.
     */
    @Override
    public void process(SmtAsmProcessorParam x) {
        Map<String, Object> requestMap = x.getAsmRequestMap();
        if (logger.isDebugEnabled()) {
            logger.debug("SmtMaterialExternalControlProcessor.process begin");
            logger.debug("invoke method:[SmtMaterialExternalControlProcessor.process()],params:[{}]", CoreUtils.objectToJson(requestMap));
        }

        AsmBaseResponseMap responseMap = x.getAsmResponseMap();
        Map<String, Object> responseDataDetail = new HashMap<>(16);
        responseMap.put("ResponseDataDetail", responseDataDetail);
        // "2" stays in place if any exception escapes; it is replaced with "0" on success.
        responseDataDetail.put("ReturnResultType", "2");

        // A missing payload fails with REQ_PARAM_ERROR. A value that is not a Map fails with
        // ClassCastException instead.
        Map<String, Object> reqData = (Map<String, Object>) requestMap.get("MaterialExternalControl_Request");
        if (reqData == null) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0470", new Object[]{"MaterialExternalControl_Request"});
            throw new SmtAsmException(AsmConstants.AsmMsgCode.REQ_PARAM_ERROR, errMsg);
        }

        //验证料号等信息
        DataRow validDsLpnRet = validDsLpn(reqData);
        // ds_lpn is the LPN's last MN row, so the org code written below comes from that row and
        // not from the line.
        DataRow dsLpn = validDsLpnRet.getObject("ds_lpn", DataRow.class);

        DataRow updateIdataRow = x.getUpdateIdataRow();
        updateIdataRow.setString("org_code", dsLpn.getString("org_code"));
        updateIdataRow.setString("lpn", validDsLpnRet.getString("lpn"));
        updateIdataRow.setString("mo_code", validDsLpnRet.getString("mo_code"));

        //返回结果
        responseDataDetail.put("ReturnResultType", "0");
        // Puid echoes the LPN code from the MN row rather than the raw request Puid.
        responseDataDetail.put("Puid", dsLpn.getString("lpn"));
        responseDataDetail.put("ComponentName", dsLpn.getString("mtrl_code"));
    }

    /**
     * Runs the checks in a fixed order: stock record, LPN type, location status, material flag,
     * last MN info, setup-mode work-order match, then the mount-state branch. It returns mo_code,
     * ds_lpn, dev_code, lpn, sub_code, pos_code, lpn_mp_stat and tower, plus next_step when the
     * new-LPN check ran.
     */
    public DataRow validDsLpn(Map<String, Object> reqData) {
        DataRow result = DataRowImpl.create();
        DataRow dsLpn = null;

        // Every field is cast to String, so a non-String value in the request raises
        // ClassCastException.
        String puid = (String) reqData.get("Puid");
        String batchId = (String) reqData.get("BatchId");
        String pl = (String) reqData.get("LineName");
        String dev = (String) reqData.get("MachineName");
        String subCode = (String) reqData.get("Location");
        String setupMode = (String) reqData.get("SetupMode");
        String tower = (String) reqData.get("Tower");

        // The LPN code is resolved from both Puid and BatchId.
        String lpn = smtAsmCommonService.asmGetLpn(puid, batchId);
        DataRow sysPlRow = smtAsmCommonService.asmGetPl(pl);
        DataRow sysPlDevRow = smtAsmCommonService.asmGetDev(pl, dev);
        DataRow posParams = DataRowImpl.create();
        // Location is used twice: as part of the position lookup and, on its own, as sub_code.
        posParams.setString("location", (String) reqData.get("Location"));
        posParams.setString("tower", (String) reqData.get("Tower"));
        posParams.setString("track", (String) reqData.get("Track"));
        posParams.setString("division", (String) reqData.get("Division"));
        posParams.setString("level", (String) reqData.get("Level"));
        String posCode = smtAsmCommonService.asmGetPosCode(posParams);

        DataRow p = DataRowImpl.create();
        p.setString("lpn", lpn);
        p.setString("org_code", sysPlRow.getString("org_code"));
        // The stock row is keyed by the resolved LPN and the line's org_code.
        DataRow lpnStockRow = smtAsmCommonService.getLpnStockByLpn(p);

        if (lpnStockRow == null) { // LPN未定义
            String errMsg = checkHelper.getColumnUndefinedMsg(p, new String[]{"lpn"});
            throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_UNDIFINE, errMsg);
        }
        // Each mismatch has its own code. lpn_type must be 1, loc_stat must be 2 (on line) and
        // mtrl_spcl must be 1.
        if (lpnStockRow.getInt("lpn_type") != 1) {
            String errMsg = checkHelper.getColumnStatNotOptMsg(lpnStockRow, "lpn", "lpn_type");
            throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_TYPE_NOT_SUPPORT, errMsg);
        }
        //在线
        if (lpnStockRow.getInt("loc_stat") != 2) {
            String errMsg = checkHelper.getColumnStatNotOptMsg(lpnStockRow, "lpn", "loc_stat");
            throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_LOCSTAT_NOT_SUPPORT, errMsg);
        }

        if (lpnStockRow.getInt("mtrl_spcl") != 1) {
            String errMsg = messageHelper.getAsFormat("mes.msg.0753",
                    new Object[]{lpn, lpnStockRow.getString("mtrl_code"), columnMapHelper.getColumnValueName("mtrl_spcl", lpnStockRow.getInt("mtrl_spcl"))});
            throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_MTRL_SPCL_NOT_SUPPORT, errMsg);
        }

        // 以LPN ID获取最后一次MN信息
        DataRow mnLpnParam = DataRowImpl.create();
        mnLpnParam.setString("alpn_id", lpnStockRow.getString("lpn_id"));
        // The lookup uses the stock row's lpn_id. A null result means the LPN was never mounted
        // and yields LPN_NOT_MP.
        dsLpn = bsServie.bsGetLpnLastMnInfo(mnLpnParam);
        if (dsLpn == null) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0126", new Object[]{lpn});
            throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_NOT_MP, errMsg);
        }
        // By default the work order is the one on the LPN's last MN row. In SetupMode "1" it is
        // replaced by the line's running order, which must equal that MN order.
        String moCode = dsLpn.getString("mn_code");
        // setup模式，做工单校验
        if ("1".equals(setupMode)) {
            DataRow plParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(plParam, sysPlRow, new String[]{"org_code", "pl_code"});
            DataRow plDb = this.checkHelper.checkData("bs_pl", plParam, 9L);
            // Setup-mode checks need the line record's phase_type to be 2; any other value gives
            // PL_PHASE_TYPE_NOT_SUPPORT.
            if (plDb.getInt("phase_type") != 2) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0456", new Object[]{pl,
                        sysPlRow.getString("pl_code"), columnMapHelper.getColumnValueName("phase_type", plDb.getInt("phase_type"))});
                throw new SmtAsmException(AsmConstants.AsmMsgCode.PL_PHASE_TYPE_NOT_SUPPORT, errMsg);
            }
            //需要校验执行工单与物料所在工单是否匹配，不匹配即失败
            moCode = smtAsmCommonService.asmGetMoCode(plParam);
            if (!moCode.equals(dsLpn.getString("mn_code"))) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0471",
                        new Object[]{dsLpn.getString("lpn"), dsLpn.getString("mn_code"), moCode});
                throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_MO_UNEXPECT, errMsg);
            }
        }
        // extParam carries the work order, machine, position and SetupMode to both helper checks.
        DataRow extParam = DataRowImpl.create();
        extParam.setString("mo_code", moCode);
        extParam.setString("dev_code", sysPlDevRow.getString("dev_code"));
        extParam.setString("sub_code", subCode);
        extParam.setString("pos_code", posCode);
        extParam.setString("setup_mode", setupMode);

        // 调用 smtMtrlFillUpValidateNewLpn
        // 调用 smtTrayFeedingValidateLpn
        int lpnMpStat = dsLpn.getInt("lpn_mp_stat");
        DataRow validateLpnRet = null;
        if (lpnMpStat == 2) {
            // 已上料
            if (StringUtils.isNotBlank(tower) && Integer.valueOf(tower) > 0) {
                this.invokeTrayCheck(dsLpn, sysPlRow, extParam);
            } else if (reqData.get("is_check_ld") != null
                    && "y".equals(CurrencyMapUtils.getString(reqData, "is_check_ld"))) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0457",
                        new Object[]{lpn, dsLpn.getString("dev_code"), dsLpn.getString("pos_code")});
                throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_HAS_RACKED, errMsg);
            }
        } else if (lpnMpStat == 1) {
            // 未上料
            if (StringUtils.isNotBlank(tower) && Integer.valueOf(tower) > 0) {
                this.invokeTrayCheck(dsLpn, sysPlRow, extParam);
            } else {
                validateLpnRet = this.invokeValidateNewLpn(dsLpn, sysPlRow, extParam);
            }
        } else {
            String errMsg = checkHelper.getColumnStatNotOptMsg(dsLpn, "lpn", "lpn_mp_stat");
            throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_MP_STAT_NOT_SUPPORT, errMsg);
        }
        result.setObject("mo_code", moCode);
        result.setObject("ds_lpn", dsLpn);
        result.setObject("dev_code", sysPlDevRow.getString("dev_code"));
        result.setObject("lpn", lpn);
        result.setObject("sub_code", subCode);
        result.setObject("pos_code", posCode);
        result.setObject("lpn_mp_stat", lpnMpStat);
        result.setObject("tower", tower);
        // next_step exists only when the new-LPN check ran; the tray path leaves it unset.
        if (validateLpnRet != null) {
            result.setObject("next_step", validateLpnRet.getString("next_step"));
        }
        return result;
    }

    /**
     * Builds the fill-up check input from the line's org/pl codes, the extParam values and the MN
     * row's LPN, mn_inc and sku_code. Bound-feeder validation is always turned off here.
     */
    private DataRow invokeValidateNewLpn(DataRow dsLpn, DataRow sysPlRow, DataRow extParam) {
        DataRow lpnValidParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(lpnValidParam, sysPlRow, new String[]{"org_code", "pl_code"});
        BsUtils.setColumnCodeAndValueFromRow(lpnValidParam, extParam, new String[]{"mo_code", "dev_code", "sub_code", "pos_code"});
        lpnValidParam.setString("new_lpn", dsLpn.getString("lpn"));
        lpnValidParam.setObject("old_lpn_mn_inc", dsLpn.getObject("mn_inc"));
        lpnValidParam.setString("sku_code", dsLpn.getString("sku_code"));
        lpnValidParam.setString("is_validate_binded_feeder", "n");
        String setupMode = extParam.getString("setup_mode");
        // Only SetupMode "2" adds check_mo_status "n". Modes "1" and others leave the flag unset.
        if ("2".equals(setupMode)) {
            // SetupMode为2时不校验工单状态
            lpnValidParam.setString("check_mo_status", "n");
        }
        DataRow retRow = smtMaterialCommonService.smtMtrlFillUpValidateNewLpn(lpnValidParam);
        return retRow;
    }

    /**
     * Unlike invokeValidateNewLpn, this takes org_code from the MN row and passes the LPN as
     * lpn_qrcode. Nothing from the call is read afterwards.
     */
    private void invokeTrayCheck(DataRow dsLpn, DataRow sysPlRow, DataRow extParam) {
        String moCode = extParam.getString("mo_code");
        String devCode = extParam.getString("dev_code");
        DataRow trayParam = DataRowImpl.create();
        trayParam.setString("org_code", dsLpn.getString("org_code"));
        trayParam.setString("mo_code", moCode);
        trayParam.setString("pl_code", sysPlRow.getString("pl_code"));
        trayParam.setString("dev_code", devCode);
        trayParam.setString("lpn_qrcode", dsLpn.getString("lpn"));
        String setupMode = extParam.getString("setup_mode");
        if ("2".equals(setupMode)) {
            // SetupMode为2时不校验工单状态
            trayParam.setString("check_mo_status", "n");
        }
        smtMaterialCommonService.smtTrayFeedingValidateLpn(trayParam);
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
        // The hook runs last, so it sees the return result list already filled in.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtAsmDockAfterForApi(x, finalResult));

        return asmResponseMap;
    }
}
