/*
 * Handles a Fuji line's unload-component message by taking each listed reel off the machine.
 * process parses extendData, groups unLoadComponentList entries by slotNo and handles each slot in
 * one of two ways. If a slot has any zero-quantity entries, those reels are marked used up through
 * invokeUseUp. Otherwise every reel in the slot is sent offline through invokeMtrlOffline.
 * Failures are caught per reel and counted, and if any occur the summary goes to err_info and is
 * thrown after all slots are done. getRespMsg echoes request fields and runs the custom after-API
 * hook.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.processor;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceDevCutQtyService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.AbstractFujiDockProcessor;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 富士接驳提供退料
 */
public class FujiUnLoadCompProcessorImpl extends AbstractFujiDockProcessor {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private SmtDevDepthDockCommonService smtDevDepthDockCommonService;

    private SmtInternalService smtInternalService;
    private SmtProduceDevCutQtyService smtProduceDevCutQtyService;
    private MesLpnOfflineService mesLpnOfflineService;
    private SmtEquipCommonService smtEquipCommonService;

    private SmtServiceIntercept smtServiceIntercept;

    /**
     * Collaborators are looked up once from the bean context at construction and shared by all
     * calls on this instance.
     */
    public FujiUnLoadCompProcessorImpl(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.smtDevDepthDockCommonService = appBeanContext.getBean(SmtDevDepthDockCommonService.class);
        this.smtInternalService = appBeanContext.getBean(SmtInternalService.class);
        this.smtProduceDevCutQtyService = appBeanContext.getBean(SmtProduceDevCutQtyService.class);
        this.mesLpnOfflineService = appBeanContext.getBean(MesLpnOfflineService.class);
        this.smtEquipCommonService = appBeanContext.getBean(SmtEquipCommonService.class);
        this.smtServiceIntercept = appBeanContext.getBean(SmtServiceIntercept.class);
    }

    @Override
    public String getProcApiName() {
        return "UNLOADCOMP";
    }

    @Override
    public void process(DevDepthDockProcessorParam x) throws Exception {
        DataRow updateIdataRow = x.getUpdateIdataRow();
        Map<String, Object> requestData = x.getRequestData();
        DataRow extendRow = x.getExtendRow();
        if(logger.isDebugEnabled()) {
            logger.debug("FujiUnLoadCompProcessorImpl.process begin");
            logger.debug("invoke method:[FujiUnLoadCompProcessorImpl.process()],params:[{}]",
                    CoreUtils.objectToJson(requestData));
        }
        Map<String, Object> reqBody = CurrencyMapUtils.getObject(requestData, "body", Map.class);
        String extendDataStr = CurrencyMapUtils.getString(reqBody, "extendData");
        // extendData is a JSON string nested in body, so it must be parsed before
        // unLoadComponentList can be read.
        Map<String, Object> extendData = CoreUtils.jsonToObject(extendDataStr, Map.class);

        List<Map<String, Object>> unLoadList = CurrencyMapUtils.getObject(extendData, "unLoadComponentList", List.class);

        if(unLoadList == null || unLoadList.size() == 0) {
            if(logger.isDebugEnabled()) {
                logger.debug("unLoadComponentList is Empty, logic end!");
            }
            throw new BusinessException(messageHelper.get("bs.msg.2473"));
        }
        // Counters sum up the batch: totalCount always equals okNum plus ngNum, because each entry
        // adds to exactly one of the two and then to totalCount.
        int totalCount = 0;
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        // Collectors.groupingBy builds a HashMap, so slots are visited in no set order. A null
        // slotNo makes groupingBy throw before any reel is handled, and so does a non-String
        // slotNo, which fails the cast. Either error ends the whole call without per-reel
        // counting.
        Map<String, List<Map<String, Object>>> slotNoMap = unLoadList.stream()
                .collect(Collectors.groupingBy(e -> (String) e.get("slotNo")));
        for(final String slotNo : slotNoMap.keySet()) {
            List<Map<String, Object>> subUnLoadList = slotNoMap.get(slotNo);

            // 数量为0的料盘按用完处理
            List<Map<String, Object>> zeroQuantityList = subUnLoadList.stream()
                    .filter(e -> NumberUtils.equal(CurrencyMapUtils.getNumeric(e, "quantity"), BigDecimal.ZERO))
                    .collect(Collectors.toList());
            // Any zero-quantity entry switches the whole slot to the used-up path.
            if(zeroQuantityList!=null && zeroQuantityList.size()>0) {
                for(Map<String, Object> zeroQuantitySingle : zeroQuantityList) {
                    try {
                        String lpn = CurrencyMapUtils.getString(zeroQuantitySingle, "reelId");
                        DataRow lpnStockRow = this.smtDevDepthDockCommonService.getLpnStockByLpn(lpn);
                        if(lpnStockRow == null) {
                            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1321", lpn));
                        }
                        DataRow dsLpn = this.smtInternalService.invokeBsGetLpnLastMnInfo(
                                lpnStockRow.getString("org_code"), lpnStockRow.getString("lpn_id"));

                        // Stat row uses line and machine names from the message and the sub and
                        // position from the reel's last mount info.
                        DataRow lpnStatParam = DataRowImpl.create();
                        lpnStatParam.setObject("lpn_id", lpnStockRow.getObject("lpn_id"));
                        lpnStatParam.setObject("lpn", lpnStockRow.getObject("lpn"));
                        lpnStatParam.setString("line_code", CurrencyMapUtils.getString(extendData, "lineName"));
                        lpnStatParam.setString("machine_code", CurrencyMapUtils.getString(extendData, "machineName"));
                        lpnStatParam.setObject("sub_code", dsLpn.getObject("sub_code"));
                        lpnStatParam.setObject("pos_code", dsLpn.getObject("pos_code"));
                        // Status 3 is written on this path, and the offline path below writes 1.
                        int lpnMpStat = 3;
                        lpnStatParam.setObject("lpn_mp_stat", lpnMpStat);
                        this.smtDevDepthDockCommonService.addOrEditSmtLpnStat(lpnStatParam);

                        // Used-up handling needs the mount info (dsLpn) rather than the stock row,
                        // since it matches loading records by sub_code and pos_code.
                        invokeUseUp(dsLpn, extendRow);
                        okNum++;
                    } catch(Exception ex) {
                        logger.error(ex.getMessage(), ex);
                        ngNum++;
                        // Only the first three failures add text to errMsg. Later failures are
                        // still counted, so five failures give ngNum 5 with three messages.
                        if(ngNum <= 3) {
                            if(errMsg.length() > 0) {
                                errMsg.append("\n");
                            }
                            errMsg.append(ex.getMessage());
                            smtDevDepthDockCommonService.appendExceptionImportLine(ex, errMsg);
                        }
                    }
                    totalCount++;
                }

                // Skips the offline loop for this slot. For a slot with reels at quantities 0 and
                // 50, only the 0 reel is processed and counted, and the 50 reel is neither taken
                // offline nor counted.
                continue;
            }

            for(Map<String, Object> subUnLoadSingle : subUnLoadList) {
                try {
                    String lpn = CurrencyMapUtils.getString(subUnLoadSingle, "reelId");
                    DataRow lpnStockRow = this.smtDevDepthDockCommonService.getLpnStockByLpn(lpn);
                    if(lpnStockRow == null) {
                        throw new BusinessException(messageHelper.getAsFormat("smt.msg.1321", lpn));
                    }
                    DataRow dsLpn = this.smtInternalService.invokeBsGetLpnLastMnInfo(
                            lpnStockRow.getString("org_code"), lpnStockRow.getString("lpn_id"));

                    DataRow lpnStatParam = DataRowImpl.create();
                    lpnStatParam.setObject("lpn_id", lpnStockRow.getObject("lpn_id"));
                    lpnStatParam.setObject("lpn", lpnStockRow.getObject("lpn"));
                    lpnStatParam.setString("line_code", CurrencyMapUtils.getString(extendData, "lineName"));
                    lpnStatParam.setString("machine_code", CurrencyMapUtils.getString(extendData, "machineName"));
                    lpnStatParam.setObject("sub_code", dsLpn.getObject("sub_code"));
                    lpnStatParam.setObject("pos_code", dsLpn.getObject("pos_code"));
                    int lpnMpStat = 1;
                    lpnStatParam.setObject("lpn_mp_stat", lpnMpStat);
                    this.smtDevDepthDockCommonService.addOrEditSmtLpnStat(lpnStatParam);

                    // The parsed quantity is handed to invokeMtrlOffline.
                    BigDecimal qty = CurrencyMapUtils.getNumeric(subUnLoadSingle, "quantity");
                    // Reels mounted at position type 2 get atray_loc "y" on the stock row, which
                    // invokeMtrlOffline then passes on to the offline service.
                    if(dsLpn.getInt("pos_type") == 2) {
                        lpnStockRow.setString("atray_loc", "y");
                    }
                    invokeMtrlOffline(lpnStockRow, qty);
                    okNum++;
                } catch(Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    ngNum++;
                    if(ngNum <= 3) {
                        if(errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(ex.getMessage());
                        smtDevDepthDockCommonService.appendExceptionImportLine(ex, errMsg);
                    }
                }
                totalCount++;
            }
        }
        // These copies run before the failure check, so updateIdataRow carries org_code and
        // mo_code even when the method ends by throwing.
        if(extendRow.existsAndNotEmpty("org_code")) {
            updateIdataRow.setString("org_code", extendRow.getString("org_code"));
        }
        if(extendRow.existsAndNotEmpty("mo_code")) {
            updateIdataRow.setString("mo_code", extendRow.getString("mo_code"));
        }

        String message =  "";
        if(ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    totalCount, okNum, ngNum);
        } else {
            // The summary counts are followed by up to three collected messages. The text is
            // written to err_info and then thrown, so one failed reel fails the whole message even
            // though the other reels were already processed.
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    totalCount, okNum, ngNum) + "\n" + errMsg;
            updateIdataRow.setObject("err_info", message);
            throw new BusinessException(message);
        }

    }

    /**
     * Marks one reel used up against the in-production work order found from extendRow's org_code
     * and pl_code. It loads the rack records at the reel's device, sub and position for that
     * order. If the only record there is this reel, the feeder is unbound and that record is used
     * up with aneed_update_ld "n". Otherwise the reel's own loading row is fetched by lpn_id and
     * used up with aneed_update_ld "y". Any exception here is caught and counted per reel by
     * process.
     */
    private void invokeUseUp(DataRow dsLpn,  DataRow extendRow) {
        if(logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "invokeFirstFeeding()", CoreUtils.objectToJson(dsLpn));
        }
        String curLpn = dsLpn.getString("lpn");
        String orgCode = extendRow.getString("org_code");

        // 取生产中的工单
        DataRow moParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moParam, extendRow, "org_code", "pl_code");
        String moCode = this.smtDevDepthDockCommonService.getInProduceMoCode(moParam);

        DataRow ldParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(ldParams, extendRow, "org_code", "dev_code");

        BsUtils.setColumnCodeAndValueFromRow(ldParams, dsLpn, "sub_code", "pos_code");
        ldParams.setString("mo_code", moCode);

        DataTable ldTable = this.smtDevDepthDockCommonService.queryRackLdInfoByPos(ldParams);
        // An empty table, several records or a different reel at the position all lead to the else
        // branch.
        boolean onlyOneLdInPos = ldTable.size() == 1 && curLpn.equals(ldTable.get(0).getString("lpn"));

        if(onlyOneLdInPos) {
            DataRow p = DataRowImpl.create();
            p.setString("aorg_code", orgCode);
            p.setObject("dr_mn_lpn", dsLpn);
            this.smtEquipCommonService.smtFeederUnBindByMnInc(p);

            // The same parameter row is cleared and reused, so keys from the unbind call do not
            // leak into the use-up call.
            p.clear();
            p.setString("aorg_code", orgCode);
            p.setString("amo_code", moCode);
            p.setObject("mtrl_ld_dr", ldTable.get(0));
            p.setObject("us_qty", 0);
            p.setObject("ls_qty", 0);
            p.setObject("aneed_update_ld", "n");
            p.setObject("aneed_track", "n");
            this.smtProduceDevCutQtyService.smtLpnUseUp(p);
        } else {
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("mo_code", moCode);
            p.setString("lpn_id", dsLpn.getString("lpn_id"));
            DataRow mtrlLdDr = this.smtDevDepthDockCommonService.getRackMoMtrlLdRow(p);

            p.clear();
            p.setString("aorg_code", orgCode);
            p.setString("amo_code", moCode);
            p.setObject("mtrl_ld_dr", mtrlLdDr);
            p.setObject("us_qty", 0);
            p.setObject("ls_qty", 0);
            p.setObject("aneed_update_ld", "y");
            p.setObject("aneed_track", "n");
            this.smtProduceDevCutQtyService.smtLpnUseUp(p);
        }
    }

    /**
     * Takes a reel offline by building an a-prefixed parameter row from the stock row.
     * checkLpnOffline runs first and then saveLpnOffline, and both share lpnOffineDataRow, so
     * whatever the check puts there is what the save sees.
     */
    private void invokeMtrlOffline(DataRow lpnStockRow, BigDecimal qty) {
        if(logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "invokeMtrlOffline()", CoreUtils.objectToJson(lpnStockRow));
        }
        DataRow lpnRow = new DataRowImpl();
        lpnRow.setObject("aorg_code",	lpnStockRow.getObject("org_code"));
        lpnRow.setObject("alpn_id", 		lpnStockRow.getObject("lpn_id"));
        // atray_loc is passed only when process set it for position type 2, and otherwise the key
        // is left out.
        if(lpnStockRow.existsAndNotEmpty("atray_loc")) {
            lpnRow.setObject("atray_loc", lpnStockRow.getObject("atray_loc"));
        }
        DataRow lpnOffineDataRow = DataRowImpl.create();
        this.mesLpnOfflineService.checkLpnOffline(lpnRow, lpnOffineDataRow);
        this.mesLpnOfflineService.saveLpnOffline(lpnRow, lpnOffineDataRow);
    }

    @Override
    public DataRow refreshSmtIdata(DataRow smtIdataRow) {
        // No refresh is done, and the same row is returned unchanged.
        return smtIdataRow;
    }

    @Override
    public DataRow getRespMsg(DevDepthDockProcessorParam x) {
        Map<String, Object> requestData = x.getRequestData();
        DataRow responseData = x.getResponseData();
        // Identifying fields are copied from the request's top level, not from body, so the reply
        // matches the incoming message.
        responseData.setString("id", CurrencyMapUtils.getString(requestData, "id"));
        responseData.setString("type", CurrencyMapUtils.getString(requestData, "type"));
        responseData.setString("orgCode", CurrencyMapUtils.getString(requestData, "orgCode"));
        responseData.setString("deviceType", CurrencyMapUtils.getString(requestData, "deviceType"));
        responseData.setString("iotDevCode", CurrencyMapUtils.getString(requestData, "iotDevCode"));
        responseData.setDate("time", CurrencyMapUtils.getDate(requestData, "time"));

        // finalResult is the same row as responseData, so any change the hook makes to it is part
        // of the returned response.
        DataRow finalResult = responseData;
        checkHelper.checkCustomInterfaceCall(() -> this.smtServiceIntercept.smtDevDepthDockAfterForApi(3,
                x, finalResult));
        return responseData;
    }
}
