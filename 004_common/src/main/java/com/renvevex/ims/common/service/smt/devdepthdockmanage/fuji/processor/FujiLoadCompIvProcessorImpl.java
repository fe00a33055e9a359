/*
 * Handles a Fuji load-component request. It reads a list of reel-to-slot entries from the JSON
 * string at body.extendData, checks and feeds each reel into its machine slot, and then reports
 * the reels that passed back to the device. process() drives the loop and hands each entry to
 * validAndFeedingSingle, which finds the slot among the device's module positions and validates
 * the reel against stock, line phase and the order in production. It then performs tray feeding,
 * first feeding or refill, and binds a feeder where a feeder id is given. The shared extendRow
 * carries the position table, the current sub_code, pos_code, mo_code and feeder_code, and the
 * list of accepted reels from one entry to the next, so the helpers depend on
 * validAndFeedingSingle having set those fields first. After the loop, sendMtrlRegForDevDepthDock
 * sends the accepted reels grouped by position type, and the request fails unless every entry
 * passed or all entries shared one module and slot with at least one success.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.processor;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockSendProviderParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.AbstractFujiDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.provier.FujiSendProviderImpl;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides the services held below, the class relies on inherited helpers (messageHelper,
 * checkHelper, columnMapHelper, masterDaoHelper) for messages, row checks, value names and direct
 * SQL.
 */
public class FujiLoadCompIvProcessorImpl extends AbstractFujiDockProcessor {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private SmtDevDepthDockCommonService smtDevDepthDockCommonService;

    private SmtMaterialCommonService smtMaterialCommonService;

    private SmtInternalService smtInternalService;

    private SmtEquipCommonService smtEquipCommonService;

    private BsPhasePrmService bsPhasePrmService;

    private SmtServiceIntercept smtServiceIntercept;

    /**
     * Used only by sendMtrlRegForDevDepthDock, once for each non-empty group of reels.
     */
    private FujiSendProviderImpl fujiSendProviderImpl;

    /**
     * Each collaborator is resolved once from the bean context and kept for the life of the
     * instance, so every request handled by this instance uses the same service objects.
     */
    public FujiLoadCompIvProcessorImpl(AppBeanContext appBeanContext) {
        super(appBeanContext);

        this.smtDevDepthDockCommonService = appBeanContext.getBean(SmtDevDepthDockCommonService.class);

        this.smtMaterialCommonService = appBeanContext.getBean(SmtMaterialCommonService.class);

        this.smtInternalService = appBeanContext.getBean(SmtInternalService.class);

        this.smtEquipCommonService = appBeanContext.getBean(SmtEquipCommonService.class);

        this.bsPhasePrmService = appBeanContext.getBean(BsPhasePrmService.class);

        this.smtServiceIntercept = appBeanContext.getBean(SmtServiceIntercept.class);

        this.fujiSendProviderImpl = appBeanContext.getBean(FujiSendProviderImpl.class);
    }

    @Override
    public String getProcApiName() {
        return "LOADCOMPIV";
    }

    @Override
    public void process(DevDepthDockProcessorParam x) throws Exception {
        DataRow updateIdataRow = x.getUpdateIdataRow();
        Map<String, Object> requestData = x.getRequestData();
        DataRow extendRow = x.getExtendRow();

        if (logger.isDebugEnabled()) {
            logger.debug("FujiLoadCompIvProcessorImpl.process begin");
            logger.debug("invoke method:[FujiLoadCompIvProcessorImpl.process()],params:[{}]", CoreUtils.objectToJson(requestData));
        }

        // extendData arrives as a JSON string inside the body map, so it is parsed into a map
        // before any field is read.
        Map<String, Object> reqBody = CurrencyMapUtils.getObject(requestData, "body", Map.class);
        String extendDataStr = CurrencyMapUtils.getString(reqBody, "extendData");

        Map<String, Object> extendData = CoreUtils.jsonToObject(extendDataStr, Map.class);

        List<Map<String, Object>> ivList = CurrencyMapUtils.getObject(extendData, "loadComponentIVList", List.class);
        // An empty or absent list is rejected outright, before any lookup or device send is done.
        if (ivList == null || ivList.size() == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("loadComponentIVList is Empty, logic end!");
            }
            throw new BusinessException(this.messageHelper.get("bs.msg.2473"));
        }

        String moduleNo = CurrencyMapUtils.getString(extendData, "moduleNo");

        // Only the presence of lineName and machineName is checked here. The resolved pl_code and
        // dev_code must already be on extendRow, and their absence produces a separate, more
        // specific message.
        if (extendData.get("lineName") == null) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null",
                    new Object[]{this.messageHelper.get("column.line_code")}));
        }

        if (extendRow.notExistsOrIsEmpty("pl_code")) {
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1451",
                    new Object[]{CurrencyMapUtils.getString(extendData, "lineName")}));
        }
        // lineCode is read from a different key than lineName. Only the 1452 message uses it,
        // while line_code in each entry's parameters comes from lineName.
        String lineCode = CurrencyMapUtils.getString(extendData, "lineCode");

        if (extendData.get("machineName") == null) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null",
                    new Object[]{this.messageHelper.get("column.machine_code")}));
        }

        if (extendRow.notExistsOrIsEmpty("dev_code")) {
            String msg = this.messageHelper.getAsFormat("smt.msg.1452",
                    new Object[]{lineCode, CurrencyMapUtils.getString(extendData, "machineName")});
            throw new BusinessException(msg);
        }

        //查询设备模组槽位
        DataRow posParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(posParam, extendRow,
                new String[]{"org_code", "dev_code"});
        // The module position table is queried once per request and stored on extendRow, so every
        // entry is matched against the same rows without querying again.
        DataTable dmdPosDatatable = this.smtDevDepthDockCommonService.queryBsDevMdPosByDev(posParam);
        extendRow.setObject("dmd_pos_datatable", dmdPosDatatable);

        // Collects "module&slot" keys from all entries, failed ones included, because each key is
        // added before the checks run. The final accept rule needs this count.
        Set<String> moduleSlotSet = new HashSet<>(16);

        List<DataRow> bsMnLpnList = new ArrayList<>(16);
        // The same list object is shared through extendRow and filled by validAndFeedingSingle, so
        // after the loop it holds exactly the reels that passed.
        extendRow.setObject("bs_mn_lpn_list", bsMnLpnList);

        int totalCount = ivList.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        // Entries are handled one at a time and in order. A failure in one entry is caught so the
        // rest still run, but fields it already wrote onto extendRow stay there for the next
        // entry.
        for (Map<String, Object> feederIv : ivList) {
            try {
                // For example, moduleNo "1" and slotNo "05" give the key "1&05".
                String modeleSlotNo = moduleNo + "&" + CurrencyMapUtils.getString(feederIv, "slotNo");
                moduleSlotSet.add(modeleSlotNo);

                DataRow reqParam = DataRowImpl.create();
                reqParam.setString("lpn", CurrencyMapUtils.getString(feederIv, "reelId"));
                reqParam.setString("module_no", moduleNo);
                reqParam.setString("slot_no", CurrencyMapUtils.getString(feederIv, "slotNo"));
                reqParam.setString("line_code", CurrencyMapUtils.getString(extendData, "lineName"));
                reqParam.setString("machine_code", CurrencyMapUtils.getString(extendData, "machineName"));
                reqParam.setString("feeder_code", CurrencyMapUtils.getString(feederIv, "feederId"));

                validAndFeedingSingle(reqParam, extendRow);

                okNum++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);

                ngNum++;
                // All failures are counted, but only the first three messages are kept, so the
                // error text stays short for a large batch.
                if(ngNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                    // Adds extra location detail from the exception to the message, for the first
                    // three failures only.
                    this.smtDevDepthDockCommonService.appendExceptionImportLine(ex, errMsg);
                }
            }
        }

        DataRow tempSendParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(tempSendParam, extendRow,
                new String[]{"org_code", "pl_code", "dev_code"});

        // This runs before the final throw, so the device is still sent whatever reached the list
        // even when the request fails. An entry is added to the list only after its line, order and
        // feeding checks pass, so an entry that fails those checks is not sent.
        sendMtrlRegForDevDepthDock(tempSendParam, bsMnLpnList);

        // mo_code is present only if at least one entry got far enough to set it on extendRow.
        if(extendRow.existsAndNotEmpty("org_code")){
            updateIdataRow.setString("org_code", extendRow.getString("org_code"));
        }
        if(extendRow.existsAndNotEmpty("mo_code")){
            updateIdataRow.setString("mo_code", extendRow.getString("mo_code"));
        }

        String message = "";
        // With no failures the summary message is built but not stored or thrown.
        if(ngNum == 0){
            //没有错误
            message = this.messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{totalCount, okNum, ngNum});
        } else {
            message = this.messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[]{totalCount, okNum, ngNum}) + "\n" + errMsg;
            updateIdataRow.setObject("err_info", message);

            // A partly failed batch is accepted only when something passed and every entry named
            // the same module and slot. Example: three entries all for "1&05" with 1 ok and 2 ng
            // are accepted, and err_info still records the errors. The same counts spread over
            // "1&05" and "1&06" throw the message.
            boolean okFlag = okNum > 0 && moduleSlotSet.size() == 1;

            if(!okFlag){
                throw new BusinessException(message);
            }
        }
    }

    /**
     * Splits the accepted reels by the cur_pos_type that validAndFeedingSingle stamped on each.
     * Types 1 and 3 are sent with dev_opt_type 1 and type 2 with dev_opt_type 2; any other type is
     * not sent. Each non-empty group is one synchronous call, and the returned row is always the
     * empty row created at the start.
     */
    public DataRow sendMtrlRegForDevDepthDock(DataRow params, List<DataRow> bsMnLpnList) {
        DataRow result = DataRowImpl.create();
        List<DataRow> gdMnLpnList = new ArrayList<>(16);
        List<DataRow> trayMnLpnList = new ArrayList<>(16);


        // An empty list leaves both groups empty, so nothing is sent.
        for(DataRow mnLpnRow : bsMnLpnList) {
            int posType = mnLpnRow.getInt("cur_pos_type");
            if(posType == 1 || posType == 3){
                gdMnLpnList.add(mnLpnRow);
            }else if(posType == 2){
                trayMnLpnList.add(mnLpnRow);
            }
        }

        if(gdMnLpnList.size()>0){
            DataRow businessParams = DataRowImpl.create();
            businessParams.setInt("dev_opt_type", 1);
            businessParams.setInt("ims_exec_type", 3);

            BsUtils.setColumnCodeAndValueFromRow(businessParams, params,
                    new String[]{"org_code", "pl_code", "dev_code"});

            List<DataRow> lpnList = new ArrayList<>();

            for(DataRow mnLpnRow : gdMnLpnList) {
                DataRow lpnRow = DataRowImpl.create();

                BsUtils.setColumnCodeAndValueFromRow(lpnRow, mnLpnRow,
                        new String[]{"lpn_id", "lpn", "lpn_init_qty", "mtrl_code", "main_code"});
                // The device receives the reel's remaining quantity as lpn_qty, next to its
                // initial quantity.
                lpnRow.setObject("lpn_qty", mnLpnRow.getObject("remain_qty"));

                BsUtils.setColumnCodeAndValueFromRow(lpnRow, mnLpnRow,
                        new String[]{"pl_code", "dev_code", "sub_code", "pos_code", "pos_type", "feeder_code"});

                lpnList.add(lpnRow);
            }
            businessParams.setObject("lpn_list", lpnList);

            DevDepthDockSendProviderParam sendParams = new DevDepthDockSendProviderParam();
            sendParams.setOrgCode(params.getString("org_code"));
            sendParams.setPlCode(params.getString("pl_code"));
            sendParams.setDevCode(params.getString("dev_code"));
            // "n" makes the send run in this call, so a send failure propagates out of process().
            sendParams.setAsync("n");
            sendParams.setBusinessParams(businessParams);
            sendParams.setDevOptType(businessParams.getInt("dev_opt_type"));

            this.fujiSendProviderImpl.excute(sendParams);
        }

        // Same construction as the group above, with only dev_opt_type changed to 2.
        if(trayMnLpnList.size()>0){
            DataRow businessParams = DataRowImpl.create();
            businessParams.setInt("dev_opt_type", 2);
            businessParams.setInt("ims_exec_type", 3);

            BsUtils.setColumnCodeAndValueFromRow(businessParams, params,
                    new String[]{"org_code", "pl_code", "dev_code"});

            List<DataRow> lpnList = new ArrayList<>();

            for(DataRow mnLpnRow : trayMnLpnList) {
                DataRow lpnRow = DataRowImpl.create();

                BsUtils.setColumnCodeAndValueFromRow(lpnRow, mnLpnRow,
                        new String[]{"lpn_id", "lpn", "lpn_init_qty", "mtrl_code", "main_code"});
                lpnRow.setObject("lpn_qty", mnLpnRow.getObject("remain_qty"));

                BsUtils.setColumnCodeAndValueFromRow(lpnRow, mnLpnRow,
                        new String[]{"pl_code", "dev_code", "sub_code", "pos_code", "pos_type", "feeder_code"});

                lpnList.add(lpnRow);
            }
            businessParams.setObject("lpn_list", lpnList);

            DevDepthDockSendProviderParam sendParams = new DevDepthDockSendProviderParam();
            sendParams.setOrgCode(params.getString("org_code"));
            sendParams.setPlCode(params.getString("pl_code"));
            sendParams.setDevCode(params.getString("dev_code"));
            sendParams.setAsync("n");
            sendParams.setBusinessParams(businessParams);
            sendParams.setDevOptType(businessParams.getInt("dev_opt_type"));

            this.fujiSendProviderImpl.excute(sendParams);
        }

        return result;
    }

    /**
     * Validates one entry and feeds its reel, then appends the reel to the shared accepted list.
     * Any check that fails throws, so the reel is never appended. Besides that list, it writes
     * sub_code, pos_code, mo_code and sometimes feeder_code onto extendRow; the later helpers in
     * this method read those values.
     */
    private void validAndFeedingSingle(DataRow reqParam, DataRow extendRow) {
        String lpn = reqParam.getString("lpn");
        String moduleNo = reqParam.getString("module_no");
        String slotNo = reqParam.getString("slot_no");

        String lineCode = reqParam.getString("line_code");

        DataTable dmdPosDataTable = extendRow.getObject("dmd_pos_datatable", DataTable.class);
        String orgCode = extendRow.getString("org_code");

        // The first position row whose module_no and slot_no both equal the entry's values is
        // used. With no match, the error lists the line, machine, module and slot that were sent.
        Optional<DataRowImpl> curPosRowOpt = dmdPosDataTable.stream().filter(e -> moduleNo.equals(e.getString("module_no")) && slotNo.equals(e.getString("slot_no"))).findFirst();
        if (!curPosRowOpt.isPresent()){
            DataRow tempRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(tempRow, reqParam,
                    new String[]{"line_code", "machine_code", "module_no", "slot_no"});
            String colMsg = this.checkHelper.getColumnNameAndValue(tempRow, new String[]{"line_code", "machine_code", "module_no", "slot_no"});

            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2474", new Object[]{colMsg}));
        }

        DataRowImpl curPosRow = curPosRowOpt.get();
        // Overwrites the previous entry's sub_code and pos_code on the shared row. Every helper
        // below reads the position from extendRow, so this must run before them.
        BsUtils.setColumnCodeAndValueFromRow(extendRow, curPosRow, new String[]{"sub_code","pos_code"});

        DataRow lpnParam = DataRowImpl.create();
        lpnParam.setString("org_code", orgCode);
        lpnParam.setString("lpn", lpn);
        // The reel id is first resolved to a stock row in this organisation. An unknown reel fails
        // here with its id in the message.
        DataRow lpnStockRow = this.smtDevDepthDockCommonService.getLpnStockByOrgLpn(lpnParam);
        if(lpnStockRow == null){
            throw new BusinessException(this.messageHelper.getAsFormat("smt.msg.1321", new Object[]{lpn}));
        }

        DataRow bsLpnStockParams = DataRowImpl.create();
        bsLpnStockParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        DataRow bsLpnStockDb = this.checkHelper.checkData("bs_lpn_stock", bsLpnStockParams,
                288971067393L);

        // From here on the lpn_id of the checked stock row is used for every later lookup.
        String lpnId = bsLpnStockDb.getString("lpn_id");

        // Runs before the last-movement lookup, so the reel's state is checked first and a failure
        // here stops the entry.
        this.smtInternalService.invokeWmsCheckLpnIsMsdOverDue(orgCode, lpnId);

        DataRow dsLpn = this.smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnId);
        if(dsLpn == null){
            String errMsg = this.messageHelper.getAsFormat("smt.msg.0126", new Object[]{lpn});
            throw new BusinessException(errMsg);
        }

        // This is the same list object that process() put on extendRow and later passes to
        // sendMtrlRegForDevDepthDock. The reel is appended only after the phase, order and feeding
        // steps below succeed, so a failure after this point keeps it out of the send list.
        List<DataRow> bsMnLpnList = extendRow.getObject("bs_mn_lpn_list", List.class);
        // Stamps the slot's position type on the reel row. sendMtrlRegForDevDepthDock groups reels
        // by this value.
        dsLpn.setObject("cur_pos_type", curPosRow.getInt("pos_type"));

        // This runs before the line phase and order checks below, so a reel that then fails those
        // checks has already been passed to addOrEditSmtLpnStat.
        saveSmtLpnStat(dsLpn, reqParam);

        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, extendRow, new String[]{"org_code", "pl_code"});
        DataRow plDb = this.checkHelper.checkData("bs_pl", p,
                9L);
        // Only a line whose phase_type is 2 is accepted. The error shows the line, pl_code and the
        // display name of the actual phase type.
        if(plDb.getInt("phase_type") != 2){
            String errMsg = this.messageHelper.getAsFormat("smt.msg.0456", new Object[]{lineCode, extendRow.getString("pl_code"),
                    this.columnMapHelper.getColumnValueName("phase_type", plDb.getInt("phase_type"))});
            throw new BusinessException(errMsg);
        }

        String moCode = this.smtDevDepthDockCommonService.getInProduceMoCode(p);
        // The reel's mn_code must equal the order the line is currently producing. Otherwise the
        // error names the reel, its order and the running order.
        if(!moCode.equals(dsLpn.getString("mn_code"))){
            String errMsg = this.messageHelper.getAsFormat("smt.msg.0471", new Object[]{dsLpn.getString("lpn"),
                    dsLpn.getString("mn_code"), moCode});
            throw new BusinessException(errMsg);
        }

        // Stored for the feeding helpers and copied to updateIdataRow at the end of process().
        extendRow.setString("mo_code", moCode);

        int lpnMpStat = dsLpn.getInt("lpn_mp_stat");
        // A reel with stat 2 is fed again only into a tray position. At any other position it
        // skips feeding but is still added to the send list.
        if(lpnMpStat == 2){
            // 已投料
            if(2 == curPosRow.getInt("pos_type")){
                // The tray check must pass before the tray save is attempted.
                invokeTrayCheck(dsLpn, extendRow);
                invokeTrayFeeding(dsLpn, extendRow);
            }
        } else if(lpnMpStat == 1){
            // 未投料
            // 1.散料投料
            // 2.置换再投料
            // 3.托盘投料
            if(2 == curPosRow.getInt("pos_type")){
                // 托盘投料
                invokeTrayCheck(dsLpn, extendRow);
                invokeTrayFeeding(dsLpn, extendRow);
            } else {
                // 1,2 散料投料和置换再投料，都需要校验
                invokeValidateNewLpn(dsLpn, extendRow);

                // 是否需要绑定飞达
                if (reqParam.existsAndNotEmpty("feeder_code")) {
                    // FUJI飞达号不需要加后缀
                    extendRow.setString("feeder_code", reqParam.getString("feeder_code"));

                    // 先查询，如果没有再绑定
                    DataRow qryBindParam = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRow(qryBindParam, extendRow,
                            new String[]{"org_code", "mo_code", "dev_code", "sub_code", "pos_code"});
                    // The binding is looked up by order, device, sub_code and pos_code, so it
                    // finds whatever feeder currently occupies this position.
                    DataRow bindFeederRow = this.smtDevDepthDockCommonService.getBindingFeederByDevPos(qryBindParam);

                    // 没有绑定过，则直接绑定
                    if (bindFeederRow == null) {
                        invokeFeederBind(dsLpn, extendRow);
                    } else if(bindFeederRow != null && bindFeederRow.existsAndNotEmpty("feeder_code")){
                        // 绑定了，则进行判断
                        String curBindFeeder = bindFeederRow.getString("feeder_code");
                        String feederCodeNoSuffix = reqParam.getString("feeder_code");
                        if(!curBindFeeder.equals(feederCodeNoSuffix)){
                            // 绑定的飞达不同，先解绑再绑定
                            DataRow dataRow = DataRowImpl.create();
                            dataRow.setObject("aorg_code", extendRow.getObject("org_code"));
                            dataRow.setObject("afeeder_code", curBindFeeder);
                            // Unbinds by organisation and the old feeder code; the new feeder is
                            // bound only after this call returns.
                            this.smtEquipCommonService.smtFeederUnBindById(dataRow);
                            invokeFeederBind(dsLpn, extendRow);
                        }
                    }
                }

                DataRow moSubScanParam = DataRowImpl.create();
                moSubScanParam.setString("org_code", extendRow.getString("org_code"));
                moSubScanParam.setString("mo_code", extendRow.getString("mo_code"));
                moSubScanParam.setString("dev_code", extendRow.getString("dev_code"));
                moSubScanParam.setString("sub_code", extendRow.getString("sub_code"));
                DataRow moSubScanDb = this.checkHelper.checkData("mes_mo_sub_scan", moSubScanParam,
                        0L);
                // A scan row that exists with is_prod_scan other than "y" leads to first feeding.
                // No row, or a "y" flag, leads to a refill of this position.
                if(moSubScanDb != null && (moSubScanDb == null || !"y".equals(moSubScanDb.getString("is_prod_scan")))){
                    invokeFirstFeeding(dsLpn, extendRow);
                } else {
                    DataRow invokefillUpParam = DataRowImpl.create();
                    invokefillUpParam.setObject("new_mn_lpn", dsLpn);
                    // Both sides start as this reel. invokeMtrlFillUp replaces the old side when
                    // it finds an earlier reel loaded at the position.
                    invokefillUpParam.setObject("old_mn_lpn", dsLpn);
                    invokeMtrlFillUp(invokefillUpParam, extendRow);
                }
            }

        }else{
            // Any lpn_mp_stat other than 1 or 2 is rejected with a status message for the reel.
            String errMsg = this.checkHelper.getColumnStatNotOptMsg(dsLpn, "lpn", "lpn_mp_stat");
            throw new BusinessException(errMsg);
        }
        // Reached only when every step above succeeded.
        bsMnLpnList.add(dsLpn);

    }

    /**
     * Records the reel as lpn_mp_stat 2 under the request's line and machine. Sub and position
     * codes come from the reel's last-movement row, not from the slot matched in this request.
     */
    private void saveSmtLpnStat(DataRow dsLpn, DataRow reqParam){
        String lineCode = reqParam.getString("line_code");
        String machineCode = reqParam.getString("machine_code");

        DataRow lpnStatParam = DataRowImpl.create();
        lpnStatParam.setObject("lpn_id", dsLpn.getObject("lpn_id"));
        lpnStatParam.setObject("lpn", dsLpn.getObject("lpn"));
        lpnStatParam.setObject("line_code", lineCode);
        lpnStatParam.setObject("machine_code", machineCode);
        lpnStatParam.setObject("sub_code", dsLpn.getObject("sub_code"));
        lpnStatParam.setObject("pos_code", dsLpn.getObject("pos_code"));
        int lpnMpStat = 2;
        lpnStatParam.setObject("lpn_mp_stat", lpnMpStat);
        this.smtDevDepthDockCommonService.addOrEditSmtLpnStat(lpnStatParam);
    }

    /**
     * Sends the position from extendRow together with the reel's lpn, mn_inc and sku_code. The
     * service throws on a failed check, which ends the entry.
     */
    private DataRow invokeValidateNewLpn(DataRow dsLpn, DataRow extendRow){
        DataRow lpnValidParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(lpnValidParam, extendRow,
                new String[]{"org_code", "pl_code", "mo_code", "dev_code", "sub_code", "pos_code"});
        lpnValidParam.setString("new_lpn", dsLpn.getString("lpn"));
        lpnValidParam.setObject("old_lpn_mn_inc", dsLpn.getObject("mn_inc"));
        lpnValidParam.setString("sku_code", dsLpn.getString("sku_code"));
        lpnValidParam.setString("is_validate_binded_feeder", "n");//此处传n
        DataRow retRow = this.smtMaterialCommonService.smtMtrlFillUpValidateNewLpn(lpnValidParam);
        return retRow;
    }

    /**
     * Finds the reel currently loaded at the position: the mes_mo_mtrl_ld row with the highest
     * ld_inc among rows with ld_stat 1 for this order, device, sub and position. When one is found
     * and its latest movement info exists, that reel becomes the old side of the refill. Otherwise
     * old and new are the same reel.
     */
    private void invokeMtrlFillUp(DataRow invokefillUpParam, DataRow extendRow) {
        String orgCode = extendRow.getString("org_code");

        DataRow newMnLpn = invokefillUpParam.getObject("new_mn_lpn", DataRow.class);
        DataRow oldMnLpn = invokefillUpParam.getObject("old_mn_lpn", DataRow.class);

        //查找料架上最后一盘料
        String sql=" select lpn_id from mes_mo_mtrl_ld where ld_inc=(select max(ld_inc) from mes_mo_mtrl_ld\n" +
                "where 1=1 and org_code =:org_code and mo_code =:mo_code \n" +
                " and dev_code =:dev_code and sub_code =:sub_code and pos_code =:pos_code \n" +
                " and ld_stat =1) ";
        DataRow p=DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", extendRow.getString("mo_code"));
        p.setString("dev_code", extendRow.getString("dev_code"));
        p.setString("sub_code", extendRow.getString("sub_code"));
        p.setObject("pos_code", extendRow.getString("pos_code"));
        DataRow rackMnLpn=this.masterDaoHelper.selectOne(sql,p);
        if(rackMnLpn!=null) {
            //取料盘最新信息
            p.clear();
            p.setString("alpn_id", rackMnLpn.getString("lpn_id"));
            DataRow bsMnLpnRow = this.smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, rackMnLpn.getString("lpn_id"));
            if (bsMnLpnRow != null) oldMnLpn = bsMnLpnRow;
        }

        DataRow fillUpParam = DataRowImpl.create();
        fillUpParam.setString("org_code", orgCode);
        // Each side is identified by its lpn and mn_inc; sku_code comes from the new reel only.
        fillUpParam.setString("old_lpn", oldMnLpn.getString("lpn"));
        fillUpParam.setObject("old_lpn_bs_mn_inc", oldMnLpn.getObject("mn_inc"));

        fillUpParam.setString("new_lpn", newMnLpn.getString("lpn"));
        fillUpParam.setObject("new_lpn_bs_mn_inc", newMnLpn.getObject("mn_inc"));

        fillUpParam.setString("pl_code", extendRow.getString("pl_code"));
        fillUpParam.setString("mo_code", extendRow.getString("mo_code"));
        fillUpParam.setString("dev_code", extendRow.getString("dev_code"));
        fillUpParam.setString("sub_code", extendRow.getString("sub_code"));
        fillUpParam.setObject("pos_code", extendRow.getString("pos_code"));
        fillUpParam.setString("sku_code", newMnLpn.getString("sku_code"));

        this.smtMaterialCommonService.smtMtrlFillUpSave(fillUpParam);
    }

    /**
     * Feeds the reel as the first load at this position for the current order. The call first
     * requires the order row to exist, because its org and phase codes choose the QC rule.
     */
    private void invokeFirstFeeding(DataRow dsLpn, DataRow extendRow) {
        DataRow moParam = DataRowImpl.create();
        moParam.setString("org_code", extendRow.getString("org_code"));
        moParam.setString("mo_code", extendRow.getString("mo_code"));
        DataRow curMoDb = this.checkHelper.checkData("bs_mo", moParam,
                3L);

        DataRow p=DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, extendRow, new String[]{"org_code", "pl_code", "mo_code", "dev_code", "sub_code"});
        p.setObject("pos_code", extendRow.getString("pos_code"));
        // These constants label the event and the operation source that the batch save receives.
        p.setObject("evt_code", "EVT_MES00003");//事件代码
        p.setObject("opt_src_type", 35);//操作来源

        // The batch save receives a one-row list holding only this reel.
        List<DataRow> slRowList=new ArrayList<>(16);
        DataRow slRow=DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(slRow, dsLpn, new String[]{"mn_inc", "lpn_id", "mtrl_code"});
        // feeder_code comes from extendRow, so it is the last value set by any entry processed so
        // far in this request.
        BsUtils.setColumnCodeAndValueFromRow(slRow, extendRow, new String[]{"pos_code", "feeder_code"});
        String isLdQc=null;

        String mesp0118Val = this.bsPhasePrmService.getString(curMoDb.getString("org_code"),
                curMoDb.getString("phase_code"), "mesp0118", false);

        // is_ld_qc is "n" unless the phase parameter mesp0118 includes 1. In that case the
        // material service decides from the order and the reel.
        boolean containsFlag = BsUtils.includeElement(mesp0118Val, new Object[]{1});
        if(!containsFlag){
            isLdQc="n";
        }else{
            isLdQc = this.smtMaterialCommonService.getIsLdQcByPrm(curMoDb,dsLpn);
        }
        slRow.setString("is_ld_qc",isLdQc);
        slRowList.add(slRow);
        p.setObject("sl_row_list", slRowList);
        this.smtMaterialCommonService.smtFirstFeedingSaveBatch(p);
    }

    /**
     * Validates the reel for tray feeding. The reel's lpn goes in as lpn_qrcode and org_code comes
     * from the reel row, not from extendRow.
     */
    private void invokeTrayCheck(DataRow dsLpn, DataRow extendRow) {
        String moCode = extendRow.getString("mo_code");
        String devCode = extendRow.getString("dev_code");

        DataRow trayParam = DataRowImpl.create();
        trayParam.setString("org_code", dsLpn.getString("org_code"));
        trayParam.setString("mo_code", moCode);
        trayParam.setString("pl_code", extendRow.getString("pl_code"));
        trayParam.setString("dev_code", devCode);
        trayParam.setString("lpn_qrcode", dsLpn.getString("lpn"));
        this.smtMaterialCommonService.smtTrayFeedingValidateLpn(trayParam);
    }

    /**
     * Saves tray feeding with the whole reel row under the key "m3" and the position from
     * extendRow; it runs only after invokeTrayCheck.
     */
    private void invokeTrayFeeding(DataRow dsLpn, DataRow extendRow) {
        DataRow saveParam = DataRowImpl.create();
        saveParam.setString("org_code", dsLpn.getString("org_code"));
        saveParam.setString("mo_code", extendRow.getString("mo_code"));
        saveParam.setString("pl_code", extendRow.getString("pl_code"));
        saveParam.setString("dev_code", extendRow.getString("dev_code"));

        saveParam.setObject("m3", dsLpn);
        saveParam.setString("pos_code", extendRow.getString("pos_code"));
        this.smtMaterialCommonService.smtTrayFeedingSave(saveParam);
    }

    /**
     * Validates the reel and then the feeder before binding. The feeder is validated with its
     * suffixed code, but the bind call receives the plain code. Example: feeder "F01" with suffix
     * "A" is checked as "F01-A" and bound as "F01".
     */
    private void invokeFeederBind(DataRow dsLpn, DataRow extendRow) {
        String feederCodeNoSuffix = extendRow.getString("feeder_code");

        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, extendRow,
                new String[]{"org_code", "pl_code", "mo_code", "dev_code", "sub_code"});
        BsUtils.setColumnCodeAndValueFromRow(p, dsLpn,
                new String[]{"lpn", "lpn_id"});
        p.setObject("main_code", dsLpn.getString("main_code"));
        p.setObject("pos_code", extendRow.getString("pos_code"));
        this.smtEquipCommonService.feederBindValidateLpn(p);

        String feederSfx = getFeederSfx(extendRow);
        String feederCodeHasSuffix = feederCodeNoSuffix+"-"+feederSfx;
        p.setObject("feeder_code", feederCodeHasSuffix);
        this.smtEquipCommonService.feederBindValidateFeeder(p);

        // 绑定接口保存，也需要传不带后缀的feeder_code
        p.setString("feeder_code", feederCodeNoSuffix);
        this.smtEquipCommonService.feederBind(p);
    }

    /**
     * Works out the feeder suffix for the current position. The device must resolve to a module
     * row, whose fed_bind_type is used. The feeder code must be a spare whose model has smd_type 2
     * and a feeder model row. The suffix service then gets fed_bind_type, pos_code and that feeder
     * row.
     */
    private String getFeederSfx(DataRow extendRow){
        String orgCode = extendRow.getString("org_code");
        String posCode = extendRow.getString("pos_code");
        String feederCodeNoSuffix = extendRow.getString("feeder_code");

        String sql="select a.org_code,a.dev_code,a.dmd_code,b.dmd_name,c.fed_bind_type from bs_dev a "+
                " left join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code "+
                " left join bs_dev_md_smt c on a.org_code=c.org_code and a.dmd_code=c.dmd_code "+
                " where a.org_code=:org_code and a.dev_code=:dev_code ";
        DataRow p=DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, extendRow, new String[]{"org_code", "dev_code"});
        DataRow dmdRow=this.masterDaoHelper.selectOne(sql,p);
        // A device with no row in bs_dev fails with a message naming the org and device codes.
        if(dmdRow==null){
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(p, new String[]{"org_code", "dev_code"}));
        }

        p.clear();
        p.setString("org_code", orgCode);
        p.setString("spare_code", feederCodeNoSuffix);
        DataRow bsSpareRow=this.checkHelper.checkData("bs_spare", p, 5L);
        // p is reused for each lookup. After this point it holds org_code and smd_code, which the
        // spare model lookup and then the feeder model lookup both use.
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("smd_code", bsSpareRow.getString("smd_code"));
        DataRow bsSpareMdRow=this.checkHelper.checkData("bs_spare_md", p, 5L);
        int smdType=bsSpareMdRow.getInt("smd_type");
        // A spare whose model type is not 2 is rejected. The message gives the feeder code, its
        // model code and the type's display name.
        if(smdType!= 2){
            String smdTypeValueName = this.columnMapHelper.getColumnValueName("smd_type", smdType);
            String msg=this.messageHelper.getAsFormat("smt.msg.0300", new Object[]{feederCodeNoSuffix,bsSpareRow.getString("smd_code"), smdTypeValueName});
            throw new BusinessException(msg);
        }

        DataRow bsSpareMdFeederRow=this.checkHelper.checkData("bs_spare_md_feeder", p, 5L);
        
        int fedBindType=dmdRow.getInt("fed_bind_type");
        p.setObject("fed_bind_type", fedBindType);
        p.setObject("pos_code", posCode);
        p.setObject("bs_spare_md_feeder_row", bsSpareMdFeederRow);
        String feederSfxStr = this.smtEquipCommonService.getFeederSfxByPosCode(p);
        return feederSfxStr;
    }

    @Override
    public DataRow refreshSmtIdata(DataRow smtIdataRow) {
        return smtIdataRow;
    }

    @Override
    public DataRow getRespMsg(DevDepthDockProcessorParam x) {

        Map<String, Object> requestData = x.getRequestData();

        DataRow responseData = x.getResponseData();

        responseData.setString("id", CurrencyMapUtils.getString(requestData, "id"));
        responseData.setString("type", CurrencyMapUtils.getString(requestData, "type"));
        responseData.setString("orgCode", CurrencyMapUtils.getString(requestData, "orgCode"));
        responseData.setString("deviceType", CurrencyMapUtils.getString(requestData, "deviceType"));
        responseData.setString("iotDevCode", CurrencyMapUtils.getString(requestData, "iotDevCode"));
        responseData.setDate("time", CurrencyMapUtils.getDate(requestData, "time"));

        DataRow finalResult = responseData;
        // The hook is given the same row that is returned with code 3, so any fields it sets on
        // that row appear in the response.
        this.checkHelper.checkCustomInterfaceCall(() -> this.smtServiceIntercept.smtDevDepthDockAfterForApi(
                3, x, finalResult));

        return responseData;
    }
}
