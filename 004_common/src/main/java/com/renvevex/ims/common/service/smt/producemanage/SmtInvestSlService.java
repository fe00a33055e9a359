/*
 * Runs pre-load rows through check-then-save flows in three variants: first, tray and hand-put.
 * Each variant groups rows by mo_code+dev_code+sub_code and validates every row of a group through
 * SmtMaterialCommonService. It then saves only the groups that passed. A set of failed group keys,
 * shared by the two passes of one call, makes later steps skip a failed group. When a service call
 * throws, that row's smt_mo_prescan_hd header gets presl_stat 3 and the truncated message as
 * remark; a saved group's header gets presl_stat 2. Every outcome becomes a message row in one
 * DataTable, and getFinalMsgListRow turns that table into success and failure string lists.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Apart from the two injected helpers and the inherited messageHelper and masterDaoHelper, the
 * class keeps no state. Each call builds its own result table and failed-key set, so calls share
 * no data.
 */
public class SmtInvestSlService extends BaseService {

    /**
     * Performs the per-lpn validation and the save calls. Failures are seen only as exceptions,
     * whose messages become the user-facing error text.
     */
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;

    /**
     * Turns a pos_type code into its display name for the formatted messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 首件上料调查
     */
    public DataRow investInvokeFirstSl(String orgCode, String plCode, String moCode, List<DataRow> subPreRowList) {
        DataTable resultMsgRowTable = new DataTable();
        // Holds keys of groups that already failed; the save pass checks it so a failed group is
        // never saved.
        Set<String> tmpErrDevSubCodeSet = new HashSet<>();

        // The key is a plain concatenation, e.g. mo_code M1, dev_code D1 and sub_code S1 give
        // M1D1S1. groupingBy keeps the input order of rows inside each group.
        Map<String, List<DataRow>> sameSubCodeSubPreRowListMap = subPreRowList.stream().collect(Collectors.groupingBy(x -> x.getString("mo_code") + x.getString("dev_code") + x.getString("sub_code")));
        for (Map.Entry<String, List<DataRow>> entry : sameSubCodeSubPreRowListMap.entrySet()) {
            String groupKey = entry.getKey();
            List<DataRow> currentGroupPreRowList = entry.getValue();
            if (tmpErrDevSubCodeSet.contains(groupKey)) {
                continue;
            }
            // dev_code, sub_code and pos_type of the group's first row label every error reported
            // for the group.
            DataRow tmpRow = currentGroupPreRowList.get(0);
            String devCode = tmpRow.getString("dev_code");
            String subCode = tmpRow.getString("sub_code");
            int posType = tmpRow.getInt("pos_type");

            // Rows are validated in list order, and the break in the catch stops at the first
            // failure, so at most one validation error per group is reported.
            for (DataRow subPreRow : currentGroupPreRowList) {
                String subPreRowLpnId = subPreRow.getString("lpn_id");
                String subPreRowDevCode = subPreRow.getString("dev_code");
                String subPreRowSubCode = subPreRow.getString("sub_code");
                String subPreRowPosCode = subPreRow.getString("pos_code");
                DataRow invokeFirstFeedingValidateParam = DataRowImpl.create();
                invokeFirstFeedingValidateParam.setObject("org_code", orgCode);
                invokeFirstFeedingValidateParam.setObject("lpn_id", subPreRowLpnId);
                invokeFirstFeedingValidateParam.setObject("pl_code", plCode);
                invokeFirstFeedingValidateParam.setObject("mo_code", moCode);
                invokeFirstFeedingValidateParam.setObject("dev_code", subPreRowDevCode);
                invokeFirstFeedingValidateParam.setObject("sub_code", subPreRowSubCode);
                invokeFirstFeedingValidateParam.setObject("pos_code", subPreRowPosCode);
                try {
                    // Sends one lpn_id with org, pl_code, mo_code, dev_code, sub_code and
                    // pos_code. A rejected lpn surfaces only as an exception.
                    DataRow validateResultRow = smtMaterialCommonService.smtFirstFeedingValidateLpn(invokeFirstFeedingValidateParam);

                    // The result must carry bs_mn_lpn_row; its mn_inc and mtrl_code are copied
                    // into the pre-load row so the save pass can send them in sl_row_list.
                    DataRow bsMnLpnRow = validateResultRow.getObject("bs_mn_lpn_row", DataRow.class);
                    // 保存锁定材信息
                    subPreRow.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
                    subPreRow.addAll(bsMnLpnRow, "mn_inc", "mtrl_code");
                } catch (Exception e) {
                    String errMsg = e.getMessage();
                    DataRow errMsgRow = createErrMsgRow(moCode, devCode, subCode, posType, errMsg);
                    resultMsgRowTable.add((DataRowImpl) errMsgRow);
                    // The key is built from the moCode argument plus the row's dev_code and
                    // sub_code; the save pass skips a group when its key is in this set.
                    tmpErrDevSubCodeSet.add(moCode + subPreRowDevCode + subPreRowSubCode);

                    // 更新预上料工单状态
                    updateSmtMoPresanHdToFailure(orgCode, errMsg, subPreRow);
                    // 不继续验证后续的物料了
                    break;
                }
            }
        }

        // Save pass: every group not marked failed is saved as one batch.
        for (Map.Entry<String, List<DataRow>> entry : sameSubCodeSubPreRowListMap.entrySet()) {
            String groupKey = entry.getKey();
            if (tmpErrDevSubCodeSet.contains(groupKey)) {
                continue;
            }

            DataRow invokeFirstFeedingSaveParam = DataRowImpl.create();
            // 批量保存
            List<DataRow> sameSubCodePreSlRowList = entry.getValue();
            // After this loop sl_row_list holds one new row per group row, copying only mn_inc,
            // lpn_id, main_code, mtrl_code, pos_code and feeder_code.
            for (DataRow currentSubCodeSubPreRow : sameSubCodePreSlRowList) {
                List<DataRow> slRowList = new ArrayList<>();
                for (DataRow row : sameSubCodePreSlRowList) {
                    DataRow slRow = DataRowImpl.create();
                    slRow.addAll(row, "mn_inc", "lpn_id", "main_code", "mtrl_code", "pos_code", "feeder_code");
                    slRowList.add(slRow);
                }

                invokeFirstFeedingSaveParam.setObject("sl_row_list", slRowList);
                invokeFirstFeedingSaveParam.setObject("invoke_smt_remove_pre_sl", "n");
            }
            // Labels and the header to update come from the group's first row. Only that row's
            // prescan header changes on success or failure of the batch save.
            DataRow tmpCurrentSubCodeSubPreRow = entry.getValue().get(0);
            String subPreRowDevCode = tmpCurrentSubCodeSubPreRow.getString("dev_code");
            String subPreRowSubCode = tmpCurrentSubCodeSubPreRow.getString("sub_code");
            int subPreRowPosType = tmpCurrentSubCodeSubPreRow.getInt("pos_type");
            String subPreRowPosTypeValueName = columnMapHelper.getColumnValueName("pos_type", subPreRowPosType);
            invokeFirstFeedingSaveParam.setObject("org_code", orgCode);
            invokeFirstFeedingSaveParam.setObject("opt_src_type", 46);
            invokeFirstFeedingSaveParam.setObject("evt_code", "EVT_MES00013");
            invokeFirstFeedingSaveParam.setObject("pl_code", plCode);
            invokeFirstFeedingSaveParam.setObject("mo_code", moCode);
            invokeFirstFeedingSaveParam.setObject("dev_code", subPreRowDevCode);
            invokeFirstFeedingSaveParam.setObject("sub_code", subPreRowSubCode);

            try {
                // One call saves the whole group, so an exception fails the group as a whole and
                // adds exactly one error row for it.
                smtMaterialCommonService.smtFirstFeedingSaveBatch(invokeFirstFeedingSaveParam);
                // 更新预上料工单状态
                updateSmtMoPrescanHdToSuccess(orgCode, tmpCurrentSubCodeSubPreRow);

                // smt.msg.0810 is filled with dev_code, sub_code and the pos-type display name.
                String successMsg = messageHelper.getAsFormat("smt.msg.0810", new Object[]{subPreRowDevCode, subPreRowSubCode, subPreRowPosTypeValueName});
                DataRow successRow = createSuccessMsgRow(moCode, subPreRowDevCode, subPreRowSubCode, subPreRowPosType, successMsg);
                resultMsgRowTable.add((DataRowImpl) successRow);
            } catch (Exception e) {
                String errMsg = e.getMessage();
                DataRow errMsgRow = createErrMsgRow(moCode, subPreRowDevCode, subPreRowSubCode, subPreRowPosType, errMsg);
                resultMsgRowTable.add((DataRowImpl) errMsgRow);

                // 更新预上料工单状态
                updateSmtMoPresanHdToFailure(orgCode, errMsg, tmpCurrentSubCodeSubPreRow);
            }
        }

        // Each group's failures are wrapped by the smt.msg.0809 template.
        return getFinalMsgListRow("smt.msg.0809", resultMsgRowTable);
    }

    /**
     * 把返回结果resultMsgRowTable转换为结果消息命令
     */
    private DataRow getFinalMsgListRow(String msgKey, DataTable resultMsgRowTable) {
        List<DataRow> successRowList = resultMsgRowTable.stream().filter(x -> "n".equals(x.getString("is_err"))).collect(Collectors.toList());
        List<DataRow> failureRowList = resultMsgRowTable.stream().filter(x -> "y".equals(x.getString("is_err"))).collect(Collectors.toList());

        Map<String, List<DataRow>> groupFailureRowListMap = failureRowList.stream().collect(Collectors.groupingBy(x -> x.getString("mo_code") + x.getString("dev_code") + x.getString("sub_code")));
        List<String> okMsgList = successRowList.stream().map(x -> x.getString("msg")).collect(Collectors.toList());
        // 错误
        List<String> errMsgList = new ArrayList<>();
        for (Map.Entry<String, List<DataRow>> entry : groupFailureRowListMap.entrySet()) {
            List<DataRow> rowList = entry.getValue();
            StringBuilder sb = new StringBuilder();

            for (DataRow row : rowList) {
                // A separator goes only between messages, so a single error yields its text with
                // no trailing line break.
                if (sb.length() > 0) {
                    sb.append(System.lineSeparator());
                }
                sb.append(row.getString("msg"));
            }

            // Labels and pos_type for the merged message come from the group's first error row.
            DataRow tmpRow = rowList.get(0);
            String devCode = tmpRow.getString("dev_code");
            String subCode = tmpRow.getString("sub_code");
            int posType = tmpRow.getInt("pos_type");
            String posTypeValueName = columnMapHelper.getColumnValueName("pos_type", posType);
            String currentSubCodeErrMsg = messageHelper.getAsFormat(msgKey, new Object[]{devCode, subCode, posTypeValueName, sb.toString()});
            errMsgList.add(currentSubCodeErrMsg);
        }

        // Either list may be empty. The failure list follows the iteration order of the HashMap
        // built by groupingBy, not the input order.
        DataRow r = DataRowImpl.create();
        // 成功消息
        r.setObject("success_msg_list", okMsgList);
        // 失败的消息列表
        r.setObject("failure_msg_list", errMsgList);
        return r;
    }

    @MasterTransactional
    public DataRow investInvokeTraySl(String orgCode, String plCode, String moCode, List<DataRow> subPreRowList) {
        DataTable resultMsgRowTable = new DataTable();
        Set<String> tmpErrDevSubCodeSet = new HashSet<>();
        // Duplicate lpn_ids are removed so each id is queried once.
        Set<String> lpnIdSet = subPreRowList.stream().map(x -> x.getString("lpn_id")).collect(Collectors.toSet());
        DataTable lpnTable = getLpnBatch(orgCode, new ArrayList<>(lpnIdSet));

        Map<String, List<DataRow>> sameSubCodeSubPreRowListMap = subPreRowList.stream().collect(Collectors.groupingBy(x -> x.getString("mo_code") + x.getString("dev_code") + x.getString("sub_code")));

        // Computed once for pos_type 2 and used in every success message of this call, whatever
        // each row's own pos_type is.
        String posTypeValueName = columnMapHelper.getColumnValueName("pos_type", 2);

        for (Map.Entry<String, List<DataRow>> entry : sameSubCodeSubPreRowListMap.entrySet()) {
            String groupKey = entry.getKey();
            List<DataRow> currentGroupPreRowList = entry.getValue();
            if (tmpErrDevSubCodeSet.contains(groupKey)) {
                continue;
            }
            DataRow tmpRow = currentGroupPreRowList.get(0);
            String devCode = tmpRow.getString("dev_code");
            String subCode = tmpRow.getString("sub_code");
            int posType = tmpRow.getInt("pos_type");

            for (DataRow preRow : currentGroupPreRowList) {
                String lpnId = preRow.getString("lpn_id");
                // Linear search of the lookup table for each row; an lpn_id with no bs_lpn_stock
                // row for this org yields an error.
                Optional<DataRowImpl> findFirstOptional = lpnTable.stream().filter(x -> StringUtils.equals(x.getString("lpn_id"), lpnId)).findFirst();
                // A missing lpn records an error and marks the group failed but continues with the
                // next row. One group can thus collect several errors, later joined into one
                // failure message, and no header status is written for this case.
                if (!findFirstOptional.isPresent()) {
                    String lpnIdName = messageHelper.getColumn("lpn_id");
                    String errMsg = messageHelper.getAsFormat("common.undefined.with.org", new Object[]{lpnIdName, lpnId, orgCode});

                    DataRow errMsgRow = createErrMsgRow(moCode, devCode, subCode, posType, errMsg);
                    resultMsgRowTable.add((DataRowImpl) errMsgRow);
                    tmpErrDevSubCodeSet.add(groupKey);
                    continue;
                }
                DataRowImpl lpnRow = findFirstOptional.get();
                String lpn = lpnRow.getString("lpn");

                DataRow traySlCheckParam = DataRowImpl.create();
                traySlCheckParam.setObject("org_code", orgCode);
                traySlCheckParam.setObject("pl_code", plCode);
                traySlCheckParam.setObject("mo_code", moCode);
                traySlCheckParam.setObject("dev_code", devCode);
                // The check gets the lpn value looked up from bs_lpn_stock, not the lpn_id, under
                // lpn_qrcode.
                traySlCheckParam.setObject("lpn_qrcode", lpn);

                try {
                    DataRow trayCheckResultRow = smtMaterialCommonService.smtTrayFeedingValidateLpn(traySlCheckParam);
                    // Every field of the check result is merged into the pre-load row, and the
                    // save call later sends that row as its parameter.
                    preRow.addAll(trayCheckResultRow);
                } catch (Exception e) {
                    String errMsg = e.getMessage();
                    // 更新预上料工单状态
                    updateSmtMoPresanHdToFailure(orgCode, errMsg, preRow);
                    tmpErrDevSubCodeSet.add(groupKey);

                    DataRow errMsgRow = createErrMsgRow(moCode, devCode, subCode, posType, errMsg);
                    resultMsgRowTable.add((DataRowImpl) errMsgRow);
                    // 只填充第一条错误信息，其他的不填充了
                    break;
                }
            }
        }

        // Save pass: each row of a group that passed is saved on its own, after org, pl_code,
        // mo_code and the group's dev_code are set on it.
        for (Map.Entry<String, List<DataRow>> entry : sameSubCodeSubPreRowListMap.entrySet()) {
            String groupKey = entry.getKey();
            List<DataRow> currentGroupPreRowList = entry.getValue();
            if (tmpErrDevSubCodeSet.contains(groupKey)) {
                continue;
            }
            DataRow tmpRow = currentGroupPreRowList.get(0);
            String devCode = tmpRow.getString("dev_code");
            String subCode = tmpRow.getString("sub_code");
            int posType = tmpRow.getInt("pos_type");

            boolean hasError = false;
            for (DataRow preRow : currentGroupPreRowList) {
                try {
                    preRow.setObject("org_code", orgCode);
                    preRow.setObject("org_code", orgCode);
                    preRow.setObject("pl_code", plCode);
                    preRow.setObject("mo_code", moCode);
                    preRow.setObject("dev_code", devCode);
                    // The loop stops at the first failing row; the rows before it have already
                    // been passed to smtTrayFeedingSave.
                    smtMaterialCommonService.smtTrayFeedingSave(preRow);
                } catch (Exception e) {
                    String errMsg = e.getMessage();

                    // 更新预上料工单状态
                    updateSmtMoPresanHdToFailure(orgCode, errMsg, preRow);
                    tmpErrDevSubCodeSet.add(groupKey);
                    DataRow errMsgRow = createErrMsgRow(moCode, devCode, subCode, posType, errMsg);
                    resultMsgRowTable.add((DataRowImpl) errMsgRow);
                    // 只填充第一条错误信息，其他的不填充了
                    hasError = true;
                    break;
                }
            }
            // Success is reported only when every row of the group saved; only the first row's
            // header is marked success.
            if (!hasError) {
                // 更新预上料工单状态
                updateSmtMoPrescanHdToSuccess(orgCode, tmpRow);
                String currentGroupSuccessMsg = messageHelper.getAsFormat("smt.msg.1370", new Object[]{devCode, subCode, posTypeValueName});
                DataRow currentGroupRow = createSuccessMsgRow(moCode, devCode, subCode, posType, currentGroupSuccessMsg);
                resultMsgRowTable.add((DataRowImpl) currentGroupRow);
            }
        }

        // smt.msg.1369 wraps the failure messages, the same template the hand-put variant uses.
        return getFinalMsgListRow("smt.msg.1369", resultMsgRowTable);
    }

    @MasterTransactional
    public DataRow investInvokeHandputSl(String orgCode, String plCode, String moCode, List<DataRow> subPreRowList) {
        DataTable resultMsgRowTable = new DataTable();
        Set<String> tmpErrDevSubCodeSet = new HashSet<>();
        Set<String> lpnIdSet = subPreRowList.stream().map(x -> x.getString("lpn_id")).collect(Collectors.toSet());
        DataTable lpnTable = getLpnBatch(orgCode, new ArrayList<>(lpnIdSet));

        Map<String, List<DataRow>> sameSubCodeSubPreRowListMap = subPreRowList.stream().collect(Collectors.groupingBy(x -> x.getString("mo_code") + x.getString("dev_code") + x.getString("sub_code")));
        // Computed once for pos_type 4, and every success row of this call uses this name.
        String posTypeValueName = columnMapHelper.getColumnValueName("pos_type", 4);

        for (Map.Entry<String, List<DataRow>> entry : sameSubCodeSubPreRowListMap.entrySet()) {
            String groupKey = entry.getKey();
            List<DataRow> currentGroupPreRowList = entry.getValue();
            if (tmpErrDevSubCodeSet.contains(groupKey)) {
                continue;
            }
            DataRow tmpRow = currentGroupPreRowList.get(0);
            String devCode = tmpRow.getString("dev_code");
            String subCode = tmpRow.getString("sub_code");
            int posType = tmpRow.getInt("pos_type");

            for (DataRow preRow : currentGroupPreRowList) {
                String lpnId = preRow.getString("lpn_id");
                Optional<DataRowImpl> findFirstOptional = lpnTable.stream().filter(x -> StringUtils.equals(x.getString("lpn_id"), lpnId)).findFirst();
                // As in the tray variant, a missing lpn adds an error and fails the group. No
                // header is updated, and checking goes on with the next row.
                if (!findFirstOptional.isPresent()) {
                    String lpnIdName = messageHelper.getColumn("lpn_id");
                    String errMsg = messageHelper.getAsFormat("common.undefined.with.org", new Object[]{lpnIdName, lpnId, orgCode});

                    DataRow errMsgRow = createErrMsgRow(moCode, devCode, subCode, posType, errMsg);
                    resultMsgRowTable.add((DataRowImpl) errMsgRow);
                    tmpErrDevSubCodeSet.add(groupKey);
                    continue;
                }
                DataRowImpl lpnRow = findFirstOptional.get();
                String lpn = lpnRow.getString("lpn");

                // The hand-put check receives the same keys as the tray check, with the looked-up
                // lpn as lpn_qrcode.
                DataRow traySlCheckParam = DataRowImpl.create();
                traySlCheckParam.setObject("org_code", orgCode);
                traySlCheckParam.setObject("pl_code", plCode);
                traySlCheckParam.setObject("mo_code", moCode);
                traySlCheckParam.setObject("dev_code", devCode);
                traySlCheckParam.setObject("lpn_qrcode", lpn);

                try {
                    DataRow handPutCheckResultRow = smtMaterialCommonService.smtHandPutFeedingValidateLpn(traySlCheckParam);
                    preRow.addAll(handPutCheckResultRow);
                } catch (Exception e) {
                    String errMsg = e.getMessage();

                    DataRow errMsgRow = createErrMsgRow(moCode, devCode, subCode, posType, errMsg);
                    resultMsgRowTable.add((DataRowImpl) errMsgRow);
                    tmpErrDevSubCodeSet.add(groupKey);
                    // 更新预上料工单状态
                    updateSmtMoPresanHdToFailure(orgCode, errMsg, preRow);
                    // Stops checking this group at the first service failure, after the failing
                    // row's header has been marked failed.
                    break;
                }
            }
        }

        for (Map.Entry<String, List<DataRow>> entry : sameSubCodeSubPreRowListMap.entrySet()) {
            String groupKey = entry.getKey();
            List<DataRow> currentGroupPreRowList = entry.getValue();
            if (tmpErrDevSubCodeSet.contains(groupKey)) {
                continue;
            }
            DataRow tmpRow = currentGroupPreRowList.get(0);
            String devCode = tmpRow.getString("dev_code");
            String subCode = tmpRow.getString("sub_code");
            int posType = tmpRow.getInt("pos_type");

            boolean hasError = false;
            for (DataRow preRow : currentGroupPreRowList) {
                try {
                    preRow.setObject("org_code", orgCode);
                    preRow.setObject("pl_code", plCode);
                    preRow.setObject("mo_code", moCode);
                    preRow.setObject("dev_code", devCode);
                    // Each row is saved separately; a failure marks only that row's header failed
                    // and ends the group's loop.
                    smtMaterialCommonService.smtHandPutFeedingSave(preRow);
                } catch (Exception e) {
                    String errMsg = e.getMessage();

                    // 更新预上料工单状态
                    updateSmtMoPresanHdToFailure(orgCode, errMsg, preRow);

                    hasError = true;
                    DataRow errMsgRow = createErrMsgRow(moCode, devCode, subCode, posType, errMsg);
                    resultMsgRowTable.add((DataRowImpl) errMsgRow);
                    tmpErrDevSubCodeSet.add(groupKey);
                    // 只填充第一条错误信息，其他的不填充了
                    break;
                }
            }

            // Reached only when every row saved; the first row's header is marked success and one
            // smt.msg.1370 row is added.
            if (!hasError) {
                // 更新预上料工单状态
                updateSmtMoPrescanHdToSuccess(orgCode, tmpRow);

                String currentGroupSuccessMsg = messageHelper.getAsFormat("smt.msg.1370", new Object[]{devCode, subCode, posTypeValueName});
                DataRow currentGroupRow = createSuccessMsgRow(moCode, devCode, subCode, posType, currentGroupSuccessMsg);
                resultMsgRowTable.add((DataRowImpl) currentGroupRow);
            }
        }

        return getFinalMsgListRow("smt.msg.1369", resultMsgRowTable);
    }

    /**
     * Rows flagged y are grouped and merged by getFinalMsgListRow.
     */
    private DataRow createErrMsgRow(String moCode, String devCode, String subCode, int posType, String errMsg) {
        return createMsgRow(moCode, devCode, subCode, posType, errMsg, "y");
    }

    /**
     * Rows flagged n are listed unchanged as success messages.
     */
    private DataRow createSuccessMsgRow(String moCode, String devCode, String subCode, int posType, String msg) {
        return createMsgRow(moCode, devCode, subCode, posType, msg, "n");
    }

    /**
     * mo_code, dev_code and sub_code form the key that getFinalMsgListRow groups errors by;
     * pos_type supplies the display name.
     */
    private DataRow createMsgRow(String moCode, String devCode, String subCode, int posType, String msg, String isErr) {
        DataRow row = DataRowImpl.create();
        row.setObject("mo_code", moCode);
        row.setObject("dev_code", devCode);
        row.setObject("sub_code", subCode);
        row.setObject("pos_type", posType);
        row.setObject("msg", msg);
        row.setObject("is_err", isErr);
        return row;
    }

    @MasterTransactional
    public void updateSmtMoPrescanHdToSuccess(String orgCode, DataRow dsPreRow) {
        DataRow p = DataRowImpl.create();
        p.setObject("presl_stat", 2);
        p.setObject("old_org_code", orgCode);
        p.setObject("old_presl_code", dsPreRow.getObject("presl_code"));
        p.setObject("old_presl_stat", dsPreRow.getObject("presl_stat"));
        masterDaoHelper.updateTable("smt_mo_prescan_hd", p);
    }

    @MasterTransactional
    public void updateSmtMoPresanHdToFailure(String orgCode, String errMsg, DataRow dsPreRow) {
        DataRow updateP = DataRowImpl.create();
        updateP.setObject("presl_stat", 3);
        // Cuts the message to the REMARK column size. If that size were 200, a 250-character
        // message would keep its first 200 characters.
        if (errMsg.length() > BsColumnDescDef.REMARK.getSize()) {
            errMsg = StringUtils.substring(errMsg, 0, BsColumnDescDef.REMARK.getSize());
        }
        updateP.setObject("remark", errMsg);
        updateP.setObject("old_org_code", orgCode);
        updateP.setObject("old_presl_code", dsPreRow.getObject("presl_code"));
        updateP.setObject("old_presl_stat", dsPreRow.getObject("presl_stat"));
        updateP.setObject("old_remark", dsPreRow.getObject("remark"));
        masterDaoHelper.updateTable("smt_mo_prescan_hd", updateP);
    }

    /**
     * 批量查询物料箱条码
     */
    private DataTable getLpnBatch(String orgCode, List<String> lpnIdList) {
        DataTable result = new DataTable();

        String sql = "select lpn_id , lpn \n" +
                " from bs_lpn_stock \n" +
                " where org_code=:org_code and lpn_id in (:lpn_id_list)";
        int segIndex = 0;
        List<String> tmpList = new ArrayList<>();
        for (int i = 0; i < lpnIdList.size(); i++) {
            tmpList.add(lpnIdList.get(i));
            // Runs a query when the chunk holds 500 ids or the last id is reached. With 1201 ids,
            // queries run at indices 499 and 999 with 500 ids each, then at index 1200 with 201.
            if (++segIndex >= 500 || i >= lpnIdList.size() - 1) {
                // 分批查询
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("lpn_id_list", tmpList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    result.mergeDataTable(tmpTable);
                }
                // The same list object is cleared and refilled for the next chunk once its query
                // has run.
                segIndex = 0;
                tmpList.clear();
            }
        }
        return result;
    }
}
