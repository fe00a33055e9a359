/*
 * Processes a placement device's material-loading trace message. It resolves the device, its
 * production line and its current work order, then walks each reported LPN. An LPN with no load
 * record for the order goes through feeding, and every LPN that gets past feeding then has its cut
 * quantity updated. Per-item results travel in the item's own map (bs_mn_lpn_row, mtrl_ld_row,
 * lpn_id, mtrl_code, ld_inc), while request-wide values sit on the shared extendRow (org_code,
 * pl_code, mo_code, dev_code, ds_mtrl_ld, cross_mo_row). Each feeding attempt opens or closes a
 * loading exception and sends a matching device stop or start command. Once every item is handled,
 * two queue rows are written and any collected errors are thrown together.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.europlacer.processor;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceCutQtyCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.europlacer.AbstractEuroplacerDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.europlacer.EuroplacerCommonService;
import com.renvevex.ims.common.service.smt.jobmanage.service.SmtExceCommonDbService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.service.smt.othermanage.SmtOtherManageCommonService;
import com.renvevex.ims.common.service.smt.othermanage.SmtWholeLpnBorrowService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Europlacer设备上料追溯处理
 */
public class EuroplacerMtrlLdTraceProcessorImpl extends AbstractEuroplacerDockProcessor {

    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Collaborators are fetched once from the bean context in the constructor and are not
     * reassigned afterwards.
     */
    private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
    private SmtMaterialCommonService smtMaterialCommonService;
    private SmtInternalService smtInternalService;
    private EuroplacerCommonService europlacerCommonService;
    private SmtProduceCutQtyCommonService smtProduceCutQtyCommonService;

    private BsPhasePrmService bsPhasePrmService;
    private IotExceHandleManageService iotExceHandleManageService;
    private SmtExceCommonDbService smtExceCommonDbService;

    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
    private SmtOtherManageCommonService smtOtherManageCommonService;
    private BsService bsService;
    private SmtWholeLpnBorrowService smtWholeLpnBorrowService;

    public EuroplacerMtrlLdTraceProcessorImpl(AppBeanContext appBeanContext) {
        super(appBeanContext);
        smtDevDepthDockCommonService = appBeanContext.getBean(SmtDevDepthDockCommonService.class);
        smtMaterialCommonService = appBeanContext.getBean(SmtMaterialCommonService.class);
        smtInternalService = appBeanContext.getBean(SmtInternalService.class);
        europlacerCommonService = appBeanContext.getBean(EuroplacerCommonService.class);
        smtProduceCutQtyCommonService = appBeanContext.getBean(SmtProduceCutQtyCommonService.class);

        bsPhasePrmService = appBeanContext.getBean(BsPhasePrmService.class);
        iotExceHandleManageService = appBeanContext.getBean(IotExceHandleManageService.class);
        smtExceCommonDbService = appBeanContext.getBean(SmtExceCommonDbService.class);

        mesTranMtrlQdCommonService = appBeanContext.getBean(MesTranMtrlQdCommonService.class);
        smtOtherManageCommonService = appBeanContext.getBean(SmtOtherManageCommonService.class);
        bsService = appBeanContext.getBean(BsService.class);
        smtWholeLpnBorrowService = appBeanContext.getBean(SmtWholeLpnBorrowService.class);
    }

    /**
     * Key under which this processor is selected for incoming messages.
     */
    @Override
    public String getProcApiName() {
        return "EuroplacerMtrlLdTrace";
    }

    /**
     * Resolves device, line and order, fills extendRow and updateIdataRow, processes each LPN in
     * the body's mtrlPointList, then writes the queue rows. A failure on one item is caught and
     * recorded, so the other items still run. The collected messages are thrown as one
     * BusinessException only after both queue rows have been inserted.
     */
    @Override
    public void process(DevDepthDockProcessorParam x) throws Exception {
        DataRow updateIdataRow = x.getUpdateIdataRow();
        DataRow smtIdataRow = x.getSmtIdataRow();
        Map<String, Object> requestData = x.getRequestData();
        if (logger.isDebugEnabled()) {
            logger.debug("EuroplacerMtrlLdTraceProcessor.process begin");
            logger.debug("invoke method:[EuroplacerMtrlLdTraceProcessor.process()],params:[{}]", CoreUtils.objectToJson(requestData));
        }
        Map<String, Object> body = CurrencyMapUtils.getObject(requestData, "body", Map.class);
        CurrencyMapUtils.getString(body, "barCode");//上料止板号
        Date dateTime = CurrencyMapUtils.getDate(body, "dateTime");
        DataRow extendRow = x.getExtendRow();

        String orgCode = CurrencyMapUtils.getString(requestData, "orgCode");
        String iotDevCode = CurrencyMapUtils.getString(requestData, "iotDevCode");
        // The first lookup maps the IoT device code to a device for the organization.
        DataRow devParams = DataRowImpl.create();
        devParams.setObject("org_code", orgCode);
        devParams.setObject("iot_dev_code", iotDevCode);
        DataRow bsDevDataRow = smtDevDepthDockCommonService.getBsDevByOrgIotDev(devParams);
        if (bsDevDataRow == null) {
            // Fallback: treat the IoT code itself as dev_code. devParams still carries org_code
            // and iot_dev_code from the first lookup.
            devParams.setObject("dev_code", iotDevCode);
            bsDevDataRow = checkHelper.checkData("bs_dev", devParams,
                    0L);
        }
        // Reached when both lookups fail; the message is formatted with the IoT device code.
        if (bsDevDataRow == null) {
            throw new BusinessException(messageHelper
                    .getAsFormat("smt.msg.0168", iotDevCode));
        }
        DataRow moParams = DataRowImpl.create();
        moParams.setObject("bs_dev", bsDevDataRow);
        moParams.setObject("org_code", bsDevDataRow.getObject("org_code"));
        // moParams is passed by reference. The line row is read back from it below under bs_pl,
        // which this method never sets, so the next lines rely on the lookup having filled it in.
        DataRow moDataRow = smtProduceCutQtyCommonService.findMoDataRow(moParams);

        DataRow plRow = moParams.getObject("bs_pl", DataRow.class);//产线
        String aplCode = plRow.getString("pl_code");
        String amoCode = moDataRow.getString("mo_code");//当前工单号
        //将设备编号、产线编号、工单编号set到接口扩展参数
        extendRow.setString("org_code", moDataRow.getString("org_code"));
        extendRow.setString("pl_code", aplCode);//产线编号
        extendRow.setString("dev_code", bsDevDataRow.getString("dev_code"));
        extendRow.setString("mo_code", amoCode);
        extendRow.setString("idata_id", smtIdataRow.getString("idata_id"));
        extendRow.setObject("dev_time", dateTime);

        //根据组织机构代码和工单号，把扩展参数赋值到主表的数据库字段
        if (extendRow.existsAndNotEmpty("org_code")) {
            updateIdataRow.setString("org_code", extendRow.getString("org_code"));
        }
        if (extendRow.existsAndNotEmpty("mo_code")) {
            updateIdataRow.setString("mo_code", extendRow.getString("mo_code"));
        }
        int totalCount = 0;
        int okNum = 0;
        int ngNum = 0;
        List<String> aerrorList = new ArrayList<>(16);
        List<Map<String, Object>> dsLpn = CurrencyMapUtils.getObject(body, "mtrlPointList", List.class);//上料物料信息
        // With a missing or empty list no item is processed, but both queue rows are still written
        // below.
        if (dsLpn != null && dsLpn.size() > 0) {
            //已存在的物料上料记录
            DataTable dsMtrlLd = smtDevDepthDockCommonService.queryMoMtrlLdTable(extendRow.getString("org_code"), amoCode);
            extendRow.setObject("ds_mtrl_ld", dsMtrlLd);
            totalCount = dsLpn.size();
            for (Map<String, Object> rsLpn : dsLpn) {
                try {
                    // This helper already catches feeding failures and records them itself.
                    // Exceptions caught here come from other steps, such as the cut-quantity
                    // transaction, so one item can add two messages.
                    handleSingleLpnFeedingAndCutQty(rsLpn, extendRow, aerrorList);
                    okNum++;
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    StringBuilder strBuil = new StringBuilder(ex.getMessage());
                    // Extends the message with line information from the exception, which is why
                    // the text is built in a StringBuilder.
                    smtDevDepthDockCommonService.appendExceptionImportLineOnlyOne(ex, strBuil);
                    aerrorList.add(strBuil.toString());
                    ngNum++;
                }
            }
        }
        // One row object serves both inserts: it is saved with smtqueue_type 1, then changed to 2
        // and saved again. Each insert runs in its own master transaction.
        DataRow insertSmtQueueRow = DataRowImpl.create();
        insertSmtQueueRow.setString("org_code", extendRow.getString("org_code"));
        insertSmtQueueRow.setString("idata_id", smtIdataRow.getString("idata_id"));
        insertSmtQueueRow.setString("mo_code", amoCode);
        Map<String, Object> newExtendData = new HashMap<>(16);
        newExtendData.putAll(body);
        // The body is copied shallowly and the item list is replaced with null. This keeps the
        // points, including the keys added to each item map during processing, out of the
        // serialized post_info.
        newExtendData.put("mtrlPointList", null);
        String postInfo = CoreUtils.objectToJson(newExtendData);
        insertSmtQueueRow.setObject("post_info", postInfo);
        insertSmtQueueRow.setInt("smtqueue_type", 1);
        insertSmtQueueRow.setInt("smtqueue_src", 4);
        checkHelper.doMasterTransactionWrapper(() -> smtDevDepthDockCommonService.insertSmtQueue(insertSmtQueueRow));
        insertSmtQueueRow.setInt("smtqueue_type", 2);
        checkHelper.doMasterTransactionWrapper(() -> smtDevDepthDockCommonService.insertSmtQueue(insertSmtQueueRow));
        // Messages are joined with newlines; for example, the errors "A" and "B" become "A\nB".
        if (aerrorList.size() > 0) {
            StringBuilder strBuil = new StringBuilder();
            for (String errInfo : aerrorList) {
                if (strBuil.length() > 0) {
                    strBuil.append("\n");
                }
                strBuil.append(errInfo);
            }
            throw new BusinessException(strBuil.toString());
        }
    }

    /**
     * Handles one item. The item map's lpn_id, mtrl_code and ld_inc are reset, and the item is
     * matched against the preloaded load records by LPN, using the first match. With no match,
     * feeding runs in a transaction and then the exception/IoT step. A feeding failure is recorded
     * in aerrorList instead of being rethrown, so the cut-quantity update further down still runs.
     */
    private void handleSingleLpnFeedingAndCutQty(Map<String, Object> rsLpn, DataRow extendRow, List<String> aerrorList) {
        DataTable dsMtrlLd = extendRow.getObject("ds_mtrl_ld", DataTable.class);
        String lpn = CurrencyMapUtils.getString(rsLpn, "lpn");
        rsLpn.put("ld_inc", 0);
        rsLpn.put("lpn_id", null);
        rsLpn.put("mtrl_code", null);
        DataRow mtrlLdRow = null;
        DataRow bsMnLpnRow = null;
        Optional<DataRowImpl> rsMtrlLdOpt = dsMtrlLd.stream().filter(e -> lpn.equals(e.getString("lpn")))
                .findFirst();
        if (!rsMtrlLdOpt.isPresent()) {
            try {
                checkHelper.doMasterTransactionWrapper(() -> dealSingleLpnFeeding(rsLpn, extendRow));
                // dealSingleLpnFeeding reports its results through the item map, not a return
                // value.
                mtrlLdRow = CurrencyMapUtils.getObject(rsLpn, "mtrl_ld_row", DataRow.class);
                bsMnLpnRow = CurrencyMapUtils.getObject(rsLpn, "bs_mn_lpn_row", DataRow.class);
                // An empty error text marks the success path. If the feeding left mtrl_ld_row
                // null, that step still opens an exception, with empty error text.
                dealSingleLpnFeedingExceAndIot(rsLpn, extendRow, "");
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                StringBuilder strBuil = new StringBuilder(ex.getMessage());
                smtDevDepthDockCommonService.appendExceptionImportLineOnlyOne(ex, strBuil);
                aerrorList.add(strBuil.toString());
                // bs_mn_lpn_row is put into the map before the later validations, so it can be
                // present even though the transaction failed. That lets the exception step record
                // the failure against the LPN's position.
                if (rsLpn.get("bs_mn_lpn_row") != null) {
                    bsMnLpnRow = CurrencyMapUtils.getObject(rsLpn, "bs_mn_lpn_row", DataRow.class);
                }
                dealSingleLpnFeedingExceAndIot(rsLpn, extendRow, ex.getMessage());
            }
        } else {
            mtrlLdRow = rsMtrlLdOpt.get();
        }
        // Identity falls back from the load record to the last movement row, and finally to "-".
        // Example: an LPN with no stock row leaves both null, so lpn_id becomes "-", ld_inc stays
        // 0 and mtrl_code stays null.
        if (mtrlLdRow != null) {
            rsLpn.put("ld_inc", mtrlLdRow.getInt("ld_inc"));
            rsLpn.put("lpn_id", mtrlLdRow.getString("lpn_id"));
            rsLpn.put("mtrl_code", mtrlLdRow.getString("mtrl_code"));
        } else if (bsMnLpnRow != null) {
            rsLpn.put("lpn_id", bsMnLpnRow.getString("lpn_id"));
            rsLpn.put("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        } else {
            rsLpn.put("lpn_id", "-");
        }
        // Copied into an effectively final local so the lambda below can capture it.
        DataRow finalMtrlLdRow = mtrlLdRow;
        // Without a load record the resuck/cut-quantity path runs. With one, the load record's cut
        // quantity is updated and a usage row is inserted. The LPN id on the resuck data is
        // updated only for a real id, never for blank or "-". An exception here reaches the
        // caller.
        checkHelper.doMasterTransactionWrapper(() -> {
            if (finalMtrlLdRow == null) {
                europlacerCommonService.addOrEditSmtResuckToCutQty(rsLpn, extendRow);
            } else {
                europlacerCommonService.updateMtrlLdToCutQty(rsLpn, extendRow, finalMtrlLdRow);
                europlacerCommonService.insertSmtMoMuinfo(rsLpn, extendRow, finalMtrlLdRow);
            }
            String lpnId = CurrencyMapUtils.getString(rsLpn, "lpn_id");
            if (StringUtils.isNotBlank(lpnId) && !"-".equals(lpnId)) {
                europlacerCommonService.updateSmtResuckLpnId(rsLpn, extendRow);
            }
        });
    }

    /**
     * Opens or closes the open loading exception for this item's position. It returns early when
     * no movement row exists, for example when the stock or movement lookup failed, so such
     * failures create no exception record. It is called directly, not through the transaction
     * wrapper, and its own errors are logged and swallowed, so they never reach aerrorList.
     */
    private void dealSingleLpnFeedingExceAndIot(Map<String, Object> rsLpn, DataRow extendRow, String errorInfo) {
        DataRow mtrlLdRow = CurrencyMapUtils.getObject(rsLpn, "mtrl_ld_row", DataRow.class);
        DataRow bsMnLpnRow = CurrencyMapUtils.getObject(rsLpn, "bs_mn_lpn_row", DataRow.class);
        if (bsMnLpnRow == null) {
            return;
        }
        //查询异常记录
        String sql = "" +
                " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n" +
                " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n" +
                " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n" +
                "from bs_exce_handle a \n" +
                "where a.org_code=:org_code \n" +
                "  and a.doc_code=:mo_code \n" +
                "  and a.exce_code='exce_028' \n" +
                "  and a.exce_hand_stat=0 \n" +
                "  and a.pl_code=:pl_code \n" +
                "  and a.dev_code=:dev_code \n" +
                "  and a.sub_code=:sub_code and a.pos_code=:pos_code\n" +
                "  and a.created_date>=:date1";
        // The line, order and organization come from extendRow; device, slot and position come
        // from the LPN's movement row. Only open records (stat 0) created within the last 180 days
        // of server time are matched.
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, extendRow, "org_code", "pl_code", "mo_code");
        BsUtils.setColumnCodeAndValueFromRow(p, bsMnLpnRow, "sub_code", "pos_code", "dev_code");
        p.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
        DataTable dsExceTable = masterDaoHelper.select(sql, p);

        // Success with open records: each record is closed and a start command is sent. A failure
        // on one record is logged and the loop moves on to the next.
        if (mtrlLdRow != null && dsExceTable.isNotEmpty()) {//上料成功，存在异常记录——删除异常
            for (DataRow row1 : dsExceTable.getRows()) {
                try {
                    smtExceCommonDbService.removeExcUpdate(row1);
                    removeExcSendStartIot(row1);
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
        } else if (mtrlLdRow == null && dsExceTable.isEmpty()) {//上料失败——生成异常
            try {
                DataRow excRow = DataRowImpl.create();
                // The id comes from the exce_hand_inc sequence. Unlike the query above, pl_code
                // here is copied from the movement row, not from extendRow.
                excRow.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
                BsUtils.setColumnCodeAndValueFromRow(excRow, bsMnLpnRow, "pl_code", "dev_code", "sub_code",
                        "pos_code", "lpn", "lpn_id", "mtrl_code");
                excRow.setObject("org_code", extendRow.getString("org_code"));
                excRow.setObject("doc_code", extendRow.getString("mo_code"));
                excRow.setObject("exce_code", "exce_028");
                excRow.setObject("exce_hand_stat", 0);
                excRow.setObject("exce_info", messageHelper.getAsFormat("smt.msg.1462", errorInfo));
                excRow.setInt("exce_src", 0);
                smtExceCommonDbService.addExceHandle(excRow);
                // The stop command is sent only after the exception row has been added.
                addExcSendStopIot(excRow);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Sends a stop command for a newly created exception. The record's doc_code is passed on as
     * mo_code.
     */
    protected void addExcSendStopIot(final DataRow excRow) {
        DataRow params = DataRowImpl.create();
        params.setObject("org_code", excRow.getString("org_code"));
        params.setObject("exce_hand_inc", excRow.getObject("exce_hand_inc"));
        params.setObject("exce_code", excRow.getString("exce_code"));
        params.setObject("mo_code", excRow.getString("doc_code"));
        params.setObject("dev_code", excRow.getString("dev_code"));
        iotExceHandleManageService.sendStopCommandByExce(params);
    }

    /**
     * Sends a start command for a closed exception; only the organization, id and order are
     * passed.
     */
    private void removeExcSendStartIot(final DataRow dataRow) {
        DataRow params = DataRowImpl.create();
        params.setObject("org_code", dataRow.getString("org_code"));
        params.setObject("exce_hand_inc", dataRow.getObject("exce_hand_inc"));
        params.setObject("mo_code", dataRow.getObject("doc_code"));
        iotExceHandleManageService.sendStartCommandByExce(params);
    }

    /**
     * Runs inside a master transaction and throws BusinessException on any failed check. The stock
     * row must exist for org and LPN, and the last movement row must exist with lpn_out_stat 1.
     * The flow then branches on pos_type: 2 takes the tray path, anything else the material path.
     * Either path may first run a quantity transfer or borrow, then re-read the movement row.
     * Finally the order's load record for the LPN's id is stored in the map, and it may be null.
     */
    private void dealSingleLpnFeeding(Map<String, Object> rsLpn, DataRow extendRow) {
        String orgCode = extendRow.getString("org_code");
        String lpn = CurrencyMapUtils.getString(rsLpn, "lpn");
        DataRow lpnParam = DataRowImpl.create();
        lpnParam.setString("org_code", orgCode);
        lpnParam.setString("lpn", lpn);
        DataRow lpnStockRow = smtDevDepthDockCommonService.getLpnStockByOrgLpn(lpnParam);
        if (lpnStockRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1321", lpn));
        }
        DataRow bsMnLpnRow = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode, lpnStockRow.getString("lpn_id"));
        if (bsMnLpnRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1459", lpn));
        } else if (bsMnLpnRow.getInt("lpn_out_stat") != 1) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1459", lpn));
        }
        // Stored before any further check, so the caller still has it if a later step throws.
        rsLpn.put("bs_mn_lpn_row", bsMnLpnRow);

        String moCode = extendRow.getString("mo_code");
        DataRow crossMoRow = null;
        // When the LPN was last moved for another order, the cross-line borrow target is looked
        // up. It stays on extendRow, shared by all items, until set again or removed after a
        // re-read.
        if (!moCode.equals(bsMnLpnRow.getString("mn_code"))) {
            //判断跨线调拨条码是否存在，并获取最后的更新出库移动
            DataRow borrowRow = DataRowImpl.create();
            borrowRow.setString("lpn_qrcode", bsMnLpnRow.getString("lpn"));
            borrowRow.setString("org_code", bsMnLpnRow.getString("org_code"));
            borrowRow.setString("pl_code_t", extendRow.getString("pl_code"));
            borrowRow.setString("mo_code_t", moCode);
            crossMoRow = smtWholeLpnBorrowService.scanLpnToFindPosCodeT(borrowRow);
            extendRow.setObject("cross_mo_row", crossMoRow);
        }
        int posType = bsMnLpnRow.getInt("pos_type");//库位类型
        if (posType == 2) {//料盘上料
            DataRow trayCheckRet = invokeTrayCheck(bsMnLpnRow, extendRow);
            //校验条码最新的库存流水
            DataRow nextStepParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(nextStepParam, extendRow, "org_code", "mo_code");
            nextStepParam.setString("dev_code", bsMnLpnRow.getString("dev_code"));
            if (crossMoRow != null && crossMoRow.existsAndNotEmpty("dev_code_t")) {
                nextStepParam.setString("dev_code", crossMoRow.getString("dev_code_t"));
            }
            // The row checked for the next step is the m3 row from the tray check result, not the
            // row read above.
            nextStepParam.setObject("bs_mn_lpn_row", trayCheckRet.getObject("m3"));
            nextStepParam.setString("unused_flag", trayCheckRet.getString("unused_flag"));
            DataRow nextStepRet = smtDevDepthDockCommonService.validateLpnToNestStep(nextStepParam);
            DataRow nsRet = invokeInterfaceByNextStep(nextStepRet, bsMnLpnRow, extendRow);
            // After a transfer or borrow the LPN has a new last movement. cross_mo_row is dropped
            // so the re-check uses the LPN's own device. The result of the re-check is not used,
            // only the check itself.
            if (nsRet.existsAndNotEmpty("new_mn_lpn_row")) {
                bsMnLpnRow = nsRet.getObject("new_mn_lpn_row", DataRow.class);
                extendRow.remove("cross_mo_row");
                invokeTrayCheck(bsMnLpnRow, extendRow);
            }
            // The save uses the movement row's own dev_code, with no cross-line override.
            invokeTrayFeeding(bsMnLpnRow, extendRow);
        } else {//物料上料
            // The re-validation after a new movement row works like the tray branch, but here
            // device, slot and position are what cross_mo_row overrides.
            DataRow validLpnRet = invokeValidateNewLpn(bsMnLpnRow, extendRow);
            DataRow nsRet = invokeInterfaceByNextStep(validLpnRet, bsMnLpnRow, extendRow);
            if (nsRet.existsAndNotEmpty("new_mn_lpn_row")) {
                bsMnLpnRow = nsRet.getObject("new_mn_lpn_row", DataRow.class);
                extendRow.remove("cross_mo_row");
                invokeValidateNewLpn(bsMnLpnRow, extendRow);
            }

            DataRow moSubScanParam = DataRowImpl.create();
            moSubScanParam.setString("org_code", extendRow.getString("org_code"));
            moSubScanParam.setString("mo_code", extendRow.getString("mo_code"));
            moSubScanParam.setString("dev_code", bsMnLpnRow.getString("dev_code"));
            moSubScanParam.setString("sub_code", bsMnLpnRow.getString("sub_code"));
            // The scan record is keyed by order, device and slot.
            DataRow moSubScanDb = checkHelper.checkData("mes_mo_sub_scan", moSubScanParam, 0L);
            // First feeding runs only when a scan record exists and its is_prod_scan is not "y". A
            // missing record or "y" leads to fill-up instead.
            if (moSubScanDb != null && (moSubScanDb == null || !"y".equals(moSubScanDb.getString("is_prod_scan")))) {
                invokeFirstFeeding(bsMnLpnRow, extendRow);
            } else {
                invokeMtrlFillUp(bsMnLpnRow, extendRow);
            }
        }

        DataRow ldParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(ldParam, extendRow, "org_code", "mo_code");
        ldParam.setString("lpn_id", bsMnLpnRow.getString("lpn_id"));
        // The LPN id is taken from the possibly replaced movement row.
        DataRow mtrlLdRow = smtDevDepthDockCommonService.getRackMoMtrlLdRow(ldParam);
        rsLpn.put("mtrl_ld_row", mtrlLdRow);
    }

    /**
     * Saves a first feeding for one slot as a single-row batch with a fixed event code and source
     * type. The order must be found in bs_mo; its organization and phase are used for the rule
     * lookup.
     */
    private void invokeFirstFeeding(DataRow dsLpn, DataRow extendRow) {
        DataRow moParam = DataRowImpl.create();
        moParam.setString("org_code", extendRow.getString("org_code"));
        moParam.setString("mo_code", extendRow.getString("mo_code"));
        DataRow curMoDb = checkHelper.checkData("bs_mo", moParam, 3L);

        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, extendRow, "org_code", "pl_code", "mo_code");
        BsUtils.setColumnCodeAndValueFromRow(p, dsLpn, "sub_code", "pos_code", "dev_code");
        p.setObject("evt_code", "EVT_MES00003");
        p.setObject("opt_src_type", 35);

        List<DataRow> slRowList = new ArrayList<>(16);
        DataRow slRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(slRow, dsLpn, "mn_inc", "lpn_id", "mtrl_code", "pos_code");

        //规则，检查是否需要启用上料核对
        String isLdQc = null;
        String mesp0118Val = bsPhasePrmService.getString(curMoDb.getString("org_code"),
                curMoDb.getString("phase_code"), "mesp0118", false);
        // Load checking is turned off ("n") unless the phase parameter mesp0118 includes 1. Only
        // then is the flag worked out from the order and the LPN's row.
        boolean containsFlag = BsUtils.includeElement(mesp0118Val, 1);
        if (!containsFlag) {
            isLdQc = "n";
        } else {
            isLdQc = smtMaterialCommonService.getIsLdQcByPrm(curMoDb, dsLpn);
        }
        slRow.setString("is_ld_qc", isLdQc);

        slRowList.add(slRow);
        p.setObject("sl_row_list", slRowList);
        smtMaterialCommonService.smtFirstFeedingSaveBatch(p);
    }

    /**
     * 料盘上料条码校验
     */
    private DataRow invokeTrayCheck(DataRow dsLpn, DataRow extendRow) {
        // A cross-line borrow target on extendRow replaces the device with dev_code_t. The
        // returned row carries the m3 row and unused_flag that the caller passes to the next-step
        // check.
        DataRow crossMoRow = null;
        if (extendRow.existsAndNotEmpty("cross_mo_row")) {
            crossMoRow = extendRow.getObject("cross_mo_row", DataRow.class);
        }
        String moCode = extendRow.getString("mo_code");
        String devCode = dsLpn.getString("dev_code");

        DataRow trayParam = DataRowImpl.create();
        trayParam.setString("org_code", dsLpn.getString("org_code"));
        trayParam.setString("mo_code", moCode);
        trayParam.setString("pl_code", extendRow.getString("pl_code"));
        trayParam.setString("dev_code", devCode);
        if (crossMoRow != null) {
            trayParam.setString("dev_code", crossMoRow.getString("dev_code_t"));
        }
        trayParam.setString("lpn_qrcode", dsLpn.getString("lpn"));
        trayParam.setString("is_break_check", "y");
        DataRow trayCheckRet = smtMaterialCommonService.smtTrayFeedingValidateLpn(trayParam);
        return trayCheckRet;
    }

    /**
     * 料盘上料保存
     */
    private void invokeTrayFeeding(DataRow dsLpn, DataRow extendRow) {
        // Saves tray feeding for the given movement row, passed as m3, at its own device and
        // position.
        DataRow saveParam = DataRowImpl.create();
        saveParam.setString("org_code", dsLpn.getString("org_code"));
        saveParam.setString("mo_code", extendRow.getString("mo_code"));
        saveParam.setString("pl_code", extendRow.getString("pl_code"));
        saveParam.setString("dev_code", dsLpn.getString("dev_code"));
        saveParam.setObject("m3", dsLpn);
        saveParam.setString("pos_code", dsLpn.getString("pos_code"));
        smtMaterialCommonService.smtTrayFeedingSave(saveParam);
    }

    /**
     * 续料新条码校验
     */
    private DataRow invokeValidateNewLpn(DataRow bsMnLpnRow, DataRow extendRow) {
        // The old and new sides both come from the same row: the LPN itself is validated as the
        // new LPN against its own mn_inc. A cross-line target replaces device, slot and position
        // with its _t values.
        DataRow crossMoRow = null;
        if (extendRow.existsAndNotEmpty("cross_mo_row")) {
            crossMoRow = extendRow.getObject("cross_mo_row", DataRow.class);
        }
        DataRow oldMnLpn = bsMnLpnRow;
        DataRow fillUpParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(fillUpParam, extendRow, "org_code", "pl_code", "mo_code");
        BsUtils.setColumnCodeAndValueFromRow(fillUpParam, bsMnLpnRow, "sub_code", "pos_code", "dev_code");
        if (crossMoRow != null) {
            fillUpParam.setString("dev_code", crossMoRow.getString("dev_code_t"));
            fillUpParam.setString("sub_code", crossMoRow.getString("sub_code_t"));
            fillUpParam.setString("pos_code", crossMoRow.getString("pos_code_t"));
        }
        fillUpParam.setString("new_lpn", bsMnLpnRow.getString("lpn"));
        fillUpParam.setObject("old_lpn_mn_inc", oldMnLpn.getObject("mn_inc"));
        fillUpParam.setString("sku_code", bsMnLpnRow.getString("sku_code"));
        //不需要校验上料料站是否绑定了上料机
        fillUpParam.setString("is_validate_binded_feeder", "n");
        fillUpParam.setString("is_break_check", "y");
        DataRow retRow = smtDevDepthDockCommonService.smtMtrlFillUpValidateNewLpn(fillUpParam);
        return retRow;
    }

    /**
     * Saves a fill-up at the LPN's slot. Old and new LPN and their mn_inc are read from the same
     * row, so they are equal.
     */
    private void invokeMtrlFillUp(DataRow bsMnLpnRow, DataRow extendRow) {
        if (logger.isDebugEnabled()) {
            logger.debug("Europlacer invoke method:[{}] begin, params:[{}]", "invokeMtrlFillUp()",
                    CoreUtils.objectToJson(bsMnLpnRow));
        }
        DataRow oldMnLpn = bsMnLpnRow;
        DataRow fillUpParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(fillUpParam, extendRow, "org_code", "pl_code", "mo_code");
        BsUtils.setColumnCodeAndValueFromRow(fillUpParam, bsMnLpnRow, "sub_code", "pos_code", "dev_code");
        fillUpParam.setString("old_lpn", oldMnLpn.getString("lpn"));
        fillUpParam.setObject("old_lpn_bs_mn_inc", oldMnLpn.getObject("mn_inc"));
        fillUpParam.setString("new_lpn", bsMnLpnRow.getString("lpn"));
        fillUpParam.setObject("new_lpn_bs_mn_inc", bsMnLpnRow.getObject("mn_inc"));
        fillUpParam.setString("sku_code", bsMnLpnRow.getString("sku_code"));
        smtMaterialCommonService.smtMtrlFillUpSave(fillUpParam);
    }

    /**
     * Turns the validation's next_step into an action. input_qty_to_qd runs a quantity transfer,
     * and input_qty_to_whole_borrow runs a whole-LPN borrow. A missing or empty value, or any
     * other value, gives an empty result. After either action the last movement row is read again
     * and returned as new_mn_lpn_row.
     */
    private DataRow invokeInterfaceByNextStep(DataRow validLpnRet, DataRow bsMnLpnRow, DataRow extendRow) {
        DataRow result = DataRowImpl.create();
        boolean getNewMnLpnFlag = false;
        if (validLpnRet.notExistsOrIsEmpty("next_step")) {
            return result;
        }
        String nextStep = validLpnRet.getString("next_step");
        if ("input_qty_to_qd".equals(nextStep)) {
            getNewMnLpnFlag = true;
            invokeTranMtrlQd(bsMnLpnRow, extendRow);
        } else if ("input_qty_to_whole_borrow".equals(nextStep)) {
            getNewMnLpnFlag = true;
            invokeWholeLpnBorrow(bsMnLpnRow, extendRow);
        }
        if (getNewMnLpnFlag) {
            DataRow bsParams = DataRowImpl.create();
            // The keys here carry an "a" prefix, which this lookup expects, unlike the
            // smtInternalService lookup used earlier.
            bsParams.setString("aorg_code", bsMnLpnRow.getString("org_code"));
            bsParams.setString("alpn_id", bsMnLpnRow.getString("lpn_id"));
            DataRow newMnLpnRow = bsService.bsGetLpnLastMnInfo(bsParams);
            result.setObject("new_mn_lpn_row", newMnLpnRow);
        }
        return result;
    }

    /**
     * Transfers the LPN's remaining quantity with phase_type 2. mo_code is the LPN's own mn_code,
     * while phase_code comes from the current order. The quantity check is called before the save,
     * on the same parameter row.
     */
    private void invokeTranMtrlQd(DataRow bsMnLpnRow, DataRow extendRow) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", extendRow.getString("org_code"));
        p.setString("mo_code", extendRow.getString("mo_code"));
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 3L);
        DataRow tranMtrlQdParam = DataRowImpl.create();
        tranMtrlQdParam.addAll(bsMnLpnRow, "org_code", "lpn_id", "lpn", "main_code", "mn_inc", "pl_code_t",
                "wp_code_t", "dev_code_t", "sub_code_t", "pos_code_t", "is_wrqueue");
        tranMtrlQdParam.setObject("mo_code", bsMnLpnRow.getObject("mn_code"));
        tranMtrlQdParam.setObject("phase_type", 2);
        tranMtrlQdParam.setObject("phase_code", bsMoRow.getString("phase_code"));
        tranMtrlQdParam.setObject("qty", bsMnLpnRow.getObject("remain_qty"));
        tranMtrlQdParam.setObject("bind_feeder", "n");
        mesTranMtrlQdCommonService.tranMtrlQdCheckQty(tranMtrlQdParam);
        mesTranMtrlQdCommonService.tranMtrlQdSave(tranMtrlQdParam);
    }

    /**
     * Borrows the whole LPN to the current line and order at the cross-line target slot. It
     * expects cross_mo_row on extendRow, which is set only when the LPN's mn_code differs from the
     * current order. The LPN is validated, then the quantity, then the borrow is saved.
     */
    private void invokeWholeLpnBorrow(DataRow bsMnLpnRow, DataRow extendRow) {
        DataRow crossMoRow = extendRow.getObject("cross_mo_row", DataRow.class);
        DataRow wholeBorrowParam = DataRowImpl.create();
        wholeBorrowParam.setObject("org_code", extendRow.getString("org_code"));
        wholeBorrowParam.setObject("pl_code_t", extendRow.getObject("pl_code"));
        wholeBorrowParam.setObject("mo_code_t", extendRow.getObject("mo_code"));
        wholeBorrowParam.setObject("dev_code_t", crossMoRow.getObject("dev_code_t"));
        wholeBorrowParam.setObject("sub_code_t", crossMoRow.getObject("sub_code_t"));
        wholeBorrowParam.setObject("pos_code_t", crossMoRow.getObject("pos_code_t"));
        wholeBorrowParam.setObject("lpn_id", bsMnLpnRow.getObject("lpn_id"));
        wholeBorrowParam.setObject("lpn", bsMnLpnRow.getObject("lpn"));
        wholeBorrowParam.setObject("qty", bsMnLpnRow.getObject("remain_qty"));
        wholeBorrowParam.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
        smtOtherManageCommonService.wholeLpnBorrowValidateLpn(wholeBorrowParam);
        smtOtherManageCommonService.wholeLpnBorrowValidateQty(wholeBorrowParam);
        smtOtherManageCommonService.wholeLpnBorrowSave(wholeBorrowParam);
    }

    /**
     * The idata row is returned unchanged, so no refresh happens for this message type.
     */
    @Override
    public DataRow refreshSmtIdata(DataRow smtIdataRow) {
        return smtIdataRow;
    }

    /**
     * Echoes the request's identifying fields into the response row. The time comes from the top
     * level of the request, not from the body's dateTime.
     */
    @Override
    public DataRow getRespMsg(DevDepthDockProcessorParam x) {
        Map<String, Object> requestData = x.getRequestData();
        DataRow responseData = x.getResponseData();
        responseData.setString("id", CurrencyMapUtils.getString(requestData, "id"));
        responseData.setString("type", CurrencyMapUtils.getString(requestData, "type"));
        responseData.setString("orgCode", CurrencyMapUtils.getString(requestData, "orgCode"));
        responseData.setString("deviceType", CurrencyMapUtils.getString(requestData, "deviceType"));
        responseData.setString("iotDevCode", CurrencyMapUtils.getString(requestData, "iotDevCode"));
        //返回体里的时间
        responseData.setDate("time", CurrencyMapUtils.getDate(requestData, "time"));
        return responseData;
    }
}
