/*
 * Validates and then stores a PCB production quality exception made of one header row ("apcb_ncn")
 * and optional per-work-order detail rows ("apcb_ncn_mo"). The check method verifies the header's
 * work process, defect item, user and component/device codes against master data. It then
 * validates each detail row's quantities, fills in the work order's panel/set/piece quantities and
 * a defect ratio, and returns the enriched header and rows with check_ok set to "y". The save
 * method draws a new code from numbering rule PCB_NCN_CODE and inserts the header into pcb_ncn and
 * each detail into pcb_ncn_mo. Calls belong in that order: the save step copies quantities and the
 * ratio that only the check step writes, and it validates nothing itself.
 */
package com.renvevex.ims.common.service.pcb.prodqualitymanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * PCB生产品质异常 PcbNcnService
 */
public class PcbNcnService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Caps the detail-row messages the check loop keeps. The counter is compared before it is
     * incremented, so counts 0 through 3 pass and up to four messages are logged and appended;
     * later failures are still counted but not reported.
     */
    public static final int ERROR_MESSAGE_COUNT = 3;

    /**
     * Supplies the new document code in the save step.
     */
    @Autowired
    private BsService bsService;
    /**
     * Turns a component_type number into its display name for message pcb.msg.0327.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 校验新增pcb品质异常单
     */
    public DataRow pcbCheckCreateNcn(DataRow inParams) {
        // Header checks throw at once on the first failure. Detail-row failures are caught per
        // row, so every row is checked and their messages are reported together at the end. The
        // header row and the detail table are changed in place and returned as the same objects.
        DataRow resultParams = DataRowImpl.create();
        StringBuilder errMsg = new StringBuilder();
        // Counts detail rows that failed; errMsg gathers their messages, separated by line breaks.
        long ngNum = 0;
        //获取参数
        DataRow pcbNcnData = inParams.getObject("apcb_ncn", DataRow.class);
        // An absent or null apcb_ncn_mo leaves this empty table, so the detail loop is skipped and
        // the header alone can pass.
        DataTable pcbNcnMoDatas = new DataTable();
        if (inParams.existsAndNotNull("apcb_ncn_mo")) {
            pcbNcnMoDatas = inParams.getObject("apcb_ncn_mo", DataTable.class);
        }
        //参数校验
        checkHelper.checkDataRow(pcbNcnData, new String[]{"org_code", "wp_code", "ng_item_code", "ncn_src", "start_by"},
                5L);
        //检查：工序
        checkHelper.checkData("bs_wp", pcbNcnData,
                CoreUtils.bitOr(new Object[]{Long.valueOf(9L), BsCheckType.BsWp.PHASE_TYPE_IS_PCB}));
        // With flag 0 the lookup returns null instead of throwing when no row exists, so the code
        // raises its own message. The component_type of this row later decides how component_code
        // and dev_code are checked.
        DataRow bsWpPcbData = checkHelper.checkData("bs_wp_pcb", pcbNcnData, 0L);
        if (bsWpPcbData == null) {
            String msg = checkHelper.getColumnNameAndValue(pcbNcnData, new String[]{"org_code", "wp_code"});
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0643", msg, messageHelper.get("bs.msg.4104")));
        }
        //检查：不良项目
        checkHelper.checkData("bs_ng_item", pcbNcnData, 9L);
        // The defect item must also have its PCB extension row; a null result is turned into the
        // same kind of message as for the process.
        DataRow bsNgItemPcbData = checkHelper.checkData("bs_ng_item_pcb", pcbNcnData, 0L);
        if (bsNgItemPcbData == null) {
            String msg = checkHelper.getColumnNameAndValue(pcbNcnData, new String[]{"org_code", "ng_item_code"});
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0643", msg, messageHelper.get("bs.msg.4104")));
        }
        // The defect item must be linked to this work process, keyed by org_code, wp_code and
        // ng_item_code.
        DataRow wpNgData = checkHelper.checkData("bs_wp_ng_item", pcbNcnData, 0L);
        if (wpNgData == null) {
            throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
                    checkHelper.getColumnNameAndValue(pcbNcnData, new String[]{"org_code", "wp_code", "ng_item_code"})));
        }
        //检查：当班员工
        DataRow userParams = new DataRowImpl();
        // The user lookup is keyed by org_code and user_code, so start_by is copied into a
        // separate row under the name user_code instead of checking the header directly.
        userParams.setObject("org_code", pcbNcnData.getObject("org_code"));
        userParams.setObject("user_code", pcbNcnData.getObject("start_by"));
        checkHelper.checkData("ims_user", userParams, 521L);
        //检查：组件型号/设备代码
        if (pcbNcnData.existsAndNotNull("component_code") && pcbNcnData.existsAndNotNull("dev_code")) {
            // Runs only when both component_code and dev_code are given. The device must exist
            // with its PCB extension, and the component is then checked against that device
            // according to the process's component_type.
            checkHelper.checkData("bs_dev", pcbNcnData, 9L);
            //检查：设备/检测仪
            DataRow bsDevPcbData = checkHelper.checkData("bs_dev_pcb", pcbNcnData, 0L);
            if (bsDevPcbData == null) {
                String msg = checkHelper.getColumnNameAndValue(pcbNcnData, new String[]{"org_code", "dev_code"});
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0643", msg, messageHelper.get("bs.msg.4104")));
            }
            //检查：组件型号
            if (bsWpPcbData.getInt("component_type") == 1) {
                pcbNcnData.setObject("component_code", null);
            } else if (bsWpPcbData.getInt("component_type") == 2) {
                // component_type 2: the component code is a device group code. The group must
                // exist, and the device must belong to it in pcb_dev_group_dt.
                DataRow devGroupParams = new DataRowImpl();
                devGroupParams.setObject("org_code", pcbNcnData.getObject("org_code"));
                devGroupParams.setObject("dev_group_code", pcbNcnData.getObject("component_code"));
                checkHelper.checkData("pcb_dev_group", devGroupParams, 9L);
                // The header itself is then passed to the pcb_dev_group_dt check, with
                // dev_group_code set to the component code; dev_group_code stays on the header
                // afterwards.
                pcbNcnData.setObject("dev_group_code", pcbNcnData.getObject("component_code"));
                DataRow devGroupDtData = checkHelper.checkData("pcb_dev_group_dt", pcbNcnData, 0L);
                if (devGroupDtData == null) {
                    pcbNcnData.setObject("dev_group_code", pcbNcnData.getObject("component_code"));
                    throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
                            checkHelper.getColumnNameAndValue(pcbNcnData, new String[]{"org_code", "dev_group_code", "dev_code"})));
                }
            } else if (bsWpPcbData.getInt("component_type") == 3) {
                // component_type 3: the component code is used as pl_code. That code must exist,
                // have its PCB extension, and be linked with the device in bs_pl_dev. pl_code
                // stays on the header afterwards.
                pcbNcnData.setObject("pl_code", pcbNcnData.getObject("component_code"));
                checkHelper.checkData("bs_pl", pcbNcnData, 9L);
                DataRow bsPlPcbData = checkHelper.checkData("bs_pl_pcb", pcbNcnData, 0L);
                if (bsPlPcbData == null) {
                    pcbNcnData.setObject("pl_code", pcbNcnData.getObject("component_code"));
                    String msg = checkHelper.getColumnNameAndValue(pcbNcnData, new String[]{"org_code", "pl_code"});
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0643", msg, messageHelper.get("bs.msg.4104")));
                }
                DataRow devPlData = checkHelper.checkData("bs_pl_dev", pcbNcnData, 0L);
                if (devPlData == null) {
                    pcbNcnData.setObject("pl_code", pcbNcnData.getObject("component_code"));
                    throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
                            checkHelper.getColumnNameAndValue(pcbNcnData, new String[]{"org_code", "pl_code", "dev_code"})));
                }
            } else {
                // Any other component_type on the process rejects the request, naming org, process
                // and type.
                throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
                        checkHelper.getColumnNameAndValue(pcbNcnData, new String[]{"org_code", "wp_code", "component_type"})));
            }
        }
        //检查：组件型号
        if (pcbNcnData.existsAndNotNull("component_code") || pcbNcnData.existsAndNotNull("dev_code")) {
            if (pcbNcnData.existsAndNotNull("component_code")) {
                if (bsWpPcbData.getInt("component_type") == 1) {
                    pcbNcnData.setObject("component_code", null);
                } else if (bsWpPcbData.getInt("component_type") == 2) {
                    // With a type 2 component, only the group's existence is checked here; device
                    // membership is checked only in the block above, where a device code is given.
                    DataRow devGroupParams = new DataRowImpl();
                    devGroupParams.setObject("org_code", pcbNcnData.getObject("org_code"));
                    devGroupParams.setObject("dev_group_code", pcbNcnData.getObject("component_code"));
                    checkHelper.checkData("pcb_dev_group", devGroupParams, 9L);
                } else if (bsWpPcbData.getInt("component_type") == 3) {
                    pcbNcnData.setObject("pl_code", pcbNcnData.getObject("component_code"));
                    checkHelper.checkData("bs_pl", pcbNcnData, 9L);
                    DataRow bsPlPcbData = checkHelper.checkData("bs_pl_pcb", pcbNcnData, 0L);
                    if (bsPlPcbData == null) {
                        pcbNcnData.setObject("pl_code", pcbNcnData.getObject("component_code"));
                        String msg = checkHelper.getColumnNameAndValue(pcbNcnData, new String[]{"org_code", "pl_code"});
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0643", msg, messageHelper.get("bs.msg.4104")));
                    }
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
                            checkHelper.getColumnNameAndValue(pcbNcnData, new String[]{"org_code", "wp_code", "component_type"})));
                }
            } else if (pcbNcnData.existsAndNotNull("dev_code")) {
                // When only a device code is given, it is accepted only for processes with
                // component_type 1. Any other type fails with pcb.msg.0327, which names org,
                // process and the type's display name.
                if (bsWpPcbData.getInt("component_type") == 1) {
                    //检查：设备
                    checkHelper.checkData("bs_dev", pcbNcnData, 9L);
                    DataRow bsDevPcbData = checkHelper.checkData("bs_dev_pcb", pcbNcnData, 0L);
                    if (bsDevPcbData == null) {
                        String msg = checkHelper.getColumnNameAndValue(pcbNcnData, new String[]{"org_code", "dev_code"});
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0643", msg, messageHelper.get("bs.msg.4104")));
                    }
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0327", pcbNcnData.getObject("org_code"), pcbNcnData.getObject("wp_code"),
                            columnMapHelper.getColumnValueName("component_type", bsWpPcbData.getInt("component_type"))));
                }
            }
        }
        if (pcbNcnMoDatas.isNotEmpty()) {
            // Each row is validated inside its own try block, so one bad row does not stop the
            // others from being checked.
            for (DataRow pcbNcnMoData : pcbNcnMoDatas.getRows()) {
                try {
                    // Copies the header's org_code onto the row so the row itself can serve as the
                    // key for the work order lookups below.
                    pcbNcnMoData.setObject("org_code", pcbNcnData.getObject("org_code"));
                    //检查：工单
                    DataRow bsMoData = checkHelper.checkData("bs_mo", pcbNcnMoData,
                            CoreUtils.bitOr(new Object[]{Long.valueOf(1L), BsCheckType.BsMo.BS_MO_PHASE_IS_PCB,
                                    Long.valueOf(8L), Long.valueOf(2048L)}));
                    // The work order's mo_stat is checked against the allowed values 1 and 2.
                    checkHelper.checkStat(bsMoData, "mo_code", "mo_stat", new int[]{1, 2});
                    DataRow bsMoPcbData = checkHelper.checkData("bs_mo_pcb", pcbNcnMoData, 0L);
                    if (bsMoPcbData == null) {
                        String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"org_code", "mo_code"});
                        String showMsg = messageHelper.getAsFormat("bs.msg.0643", msg, messageHelper.get("bs.msg.4104"));
                        throw new BusinessException(showMsg);
                    }
                    //检查：批次
                    if (pcbNcnMoData.existsAndNotNull("lb_code")) {

                    }
                    //检查：抽检数量
                    BusinessAssertion.isTrue(NumberUtils.greater(pcbNcnMoData.getNumeric("inspect_qty"), 0),
                            messageHelper.getAsFormat("common.column.value.greater.zero",
                                    checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"inspect_qty"})));
                    // inspect_qty must be greater than zero and its text must be an integer value.
                    if (!CoreUtils.isInteger(pcbNcnMoData.getString("inspect_qty"))) {
                        String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"inspect_qty"});
                        String showMsg = messageHelper.getAsFormat("common.column.value.not.integer", msg);
                        throw new BusinessException(showMsg);
                    }
                    // exam_type picks the ceiling for inspect_qty: 1 uses pnl_qty, 2 uses set_qty,
                    // 3 uses pcs_qty of the work order. Example: exam_type 1, pnl_qty 10,
                    // inspect_qty 12 fails with pcb.msg.0328 quoting 10.
                    if (pcbNcnMoData.getInt("exam_type") == 1) {
                        if (NumberUtils.greater(pcbNcnMoData.getNumeric("inspect_qty"), bsMoPcbData.getNumeric("pnl_qty"))) {
                            String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"inspect_qty"});
                            String showMsg = messageHelper.getAsFormat("pcb.msg.0328", msg, bsMoPcbData.getObject("pnl_qty"));
                            throw new BusinessException(showMsg);
                        }
                        // un_qty must be above zero, since 0 >= un_qty rejects both zero and
                        // negatives. It must also be an integer and no larger than inspect_qty;
                        // inspect_qty 10 with un_qty 11 fails.
                        if (NumberUtils.greaterEqual(BigDecimal.ZERO, pcbNcnMoData.getNumeric("un_qty"))) {
                            String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"un_qty"});
                            String showMsg = messageHelper.getAsFormat("common.column.value.greater.zero", msg);
                            throw new BusinessException(showMsg);
                        }
                        if (!CoreUtils.isInteger(pcbNcnMoData.getString("un_qty"))) {
                            String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"un_qty"});
                            String showMsg = messageHelper.getAsFormat("common.column.value.not.integer", msg);
                            throw new BusinessException(showMsg);
                        }
                        if (NumberUtils.greater(pcbNcnMoData.getNumeric("un_qty"), pcbNcnMoData.getNumeric("inspect_qty"))) {
                            String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"un_qty"});
                            String showMsg = messageHelper.getAsFormat("pcb.msg.0328", msg, pcbNcnMoData.getObject("inspect_qty"));
                            throw new BusinessException(showMsg);
                        }
                        // Whatever the exam type, the work order's full pcs_qty is added to the
                        // header's affect_qty, so the header accumulates over rows. Two rows with
                        // pcs_qty 100 and 50 add 150. A row that failed earlier adds nothing,
                        // because its exception is thrown before this line.
                        pcbNcnData.setObject("affect_qty", NumberUtils.add(pcbNcnData.getNumeric("affect_qty"), bsMoPcbData.getNumeric("pcs_qty")));
                    } else if (pcbNcnMoData.getInt("exam_type") == 2) {
                        // exam_type 2 applies the same un_qty rules, but caps inspect_qty at the
                        // work order's set_qty.
                        if (NumberUtils.greater(pcbNcnMoData.getNumeric("inspect_qty"), bsMoPcbData.getNumeric("set_qty"))) {
                            String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"inspect_qty"});
                            String showMsg = messageHelper.getAsFormat("pcb.msg.0328", msg, bsMoPcbData.getObject("set_qty"));
                            throw new BusinessException(showMsg);
                        }
                        if (NumberUtils.greaterEqual(BigDecimal.ZERO, pcbNcnMoData.getNumeric("un_qty"))) {
                            String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"un_qty"});
                            String showMsg = messageHelper.getAsFormat("common.column.value.greater.zero", msg);
                            throw new BusinessException(showMsg);
                        }
                        if (!CoreUtils.isInteger(pcbNcnMoData.getString("un_qty"))) {
                            String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"un_qty"});
                            String showMsg = messageHelper.getAsFormat("common.column.value.not.integer", msg);
                            throw new BusinessException(showMsg);
                        }
                        if (NumberUtils.greater(pcbNcnMoData.getNumeric("un_qty"), pcbNcnMoData.getNumeric("inspect_qty"))) {
                            String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"un_qty"});
                            String showMsg = messageHelper.getAsFormat("pcb.msg.0328", msg, pcbNcnMoData.getObject("inspect_qty"));
                            throw new BusinessException(showMsg);
                        }
                        pcbNcnData.setObject("affect_qty", NumberUtils.add(pcbNcnData.getNumeric("affect_qty"), bsMoPcbData.getNumeric("pcs_qty")));
                    } else if (pcbNcnMoData.getInt("exam_type") == 3) {
                        // exam_type 3 caps inspect_qty at the work order's pcs_qty; any other
                        // exam_type value rejects the row.
                        if (NumberUtils.greater(pcbNcnMoData.getNumeric("inspect_qty"), bsMoPcbData.getNumeric("pcs_qty"))) {
                            String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"inspect_qty"});
                            String showMsg = messageHelper.getAsFormat("pcb.msg.0328", msg, bsMoPcbData.getObject("pcs_qty"));
                            throw new BusinessException(showMsg);
                        }
                        if (NumberUtils.greaterEqual(BigDecimal.ZERO, pcbNcnMoData.getNumeric("un_qty"))) {
                            String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"un_qty"});
                            String showMsg = messageHelper.getAsFormat("common.column.value.greater.zero", msg);
                            throw new BusinessException(showMsg);
                        }
                        if (!CoreUtils.isInteger(pcbNcnMoData.getString("un_qty"))) {
                            String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"un_qty"});
                            String showMsg = messageHelper.getAsFormat("common.column.value.not.integer", msg);
                            throw new BusinessException(showMsg);
                        }
                        if (NumberUtils.greater(pcbNcnMoData.getNumeric("un_qty"), pcbNcnMoData.getNumeric("inspect_qty"))) {
                            String msg = checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"un_qty"});
                            String showMsg = messageHelper.getAsFormat("pcb.msg.0328", msg, pcbNcnMoData.getObject("inspect_qty"));
                            throw new BusinessException(showMsg);
                        }
                        pcbNcnData.setObject("affect_qty", NumberUtils.add(pcbNcnData.getNumeric("affect_qty"), bsMoPcbData.getNumeric("pcs_qty")));
                    } else {
                        String showMsg = messageHelper.getAsFormat("common.multi.column.undefined", checkHelper.getColumnNameAndValue(pcbNcnMoData, new String[]{"exam_type"}));
                        throw new BusinessException(showMsg);
                    }
                    // These quantities are copied onto the row because the save step writes them
                    // from the row, not from the work order.
                    pcbNcnMoData.setObject("pnl_qty", bsMoPcbData.getObject("pnl_qty"));
                    pcbNcnMoData.setObject("set_qty", bsMoPcbData.getObject("set_qty"));
                    pcbNcnMoData.setObject("pcs_qty", bsMoPcbData.getObject("pcs_qty"));
                    // The ratio is un_qty / inspect_qty × 100, truncated to two decimals and
                    // stored as text with a percent sign. Example: un_qty 5, inspect_qty 10 gives
                    // 0.5 × 100 = 50.00%. inspect_qty is already known to be above zero here.
                    String unRatio = NumberUtils.multiply(NumberUtils.divide(pcbNcnMoData.getNumeric("un_qty"), pcbNcnMoData.getNumeric("inspect_qty")),
                            BigDecimal.valueOf(100)).setScale(2, RoundingMode.DOWN) + "%";
                    pcbNcnMoData.setObject("un_ratio", unRatio);
                } catch (Exception ex) {
                    // Only the first four failures are logged and added to the message; every
                    // failure still raises ngNum.
                    if (ngNum++ <= ERROR_MESSAGE_COUNT) {
                        logger.error(ex.getMessage(), ex);
                        if (errMsg.length() > 0) {
                            errMsg.append("\n");
                        }
                        errMsg.append(ex.getMessage());
                    }
                }
            }
        }
        // Any failed row fails the whole check, even if its message was not kept.
        if (NumberUtils.greater(BigDecimal.valueOf(ngNum), BigDecimal.ZERO)) {
            throw new BusinessException(errMsg.toString());
        }
        // The returned header carries the accumulated affect_qty and any dev_group_code or pl_code
        // set above. The detail rows carry org_code, quantities and un_ratio.
        resultParams.setObject("apcb_ncn", pcbNcnData);
        resultParams.setObject("apcb_ncn_mo", pcbNcnMoDatas);
        resultParams.setObject("check_ok", "y");
        return resultParams;
    }

    /**
     * 保存pcb品质异常单
     */
    @MasterTransactional
    public void pcbSaveCreateNcn(DataRow inParams) {
        //获取参数
        DataRow pcbNcnData = inParams.getObject("apcb_ncn", DataRow.class);
        // A fresh row is built field by field, so only the listed columns are written. Other keys
        // on the input header are not copied.
        DataRow insertNcnData = new DataRowImpl();
        //生成异常单号
        DataRow params = new DataRowImpl();
        // The new document code comes from the numbering service for this org and rule
        // PCB_NCN_CODE.
        params.setString("org_code", pcbNcnData.getString("org_code"));
        params.setString("dn_rule_code", "PCB_NCN_CODE");
        insertNcnData.setString("ncn_code", bsService.createCode(params));
        //单据主体
        insertNcnData.setObject("org_code", pcbNcnData.getObject("org_code"));
        insertNcnData.setObject("wp_code", pcbNcnData.getObject("wp_code"));
        insertNcnData.setObject("ng_item_code", pcbNcnData.getObject("ng_item_code"));
        insertNcnData.setObject("ncn_src", pcbNcnData.getObject("ncn_src"));
        insertNcnData.setObject("start_by", pcbNcnData.getObject("start_by"));
        // Optional columns are written only when the input has a non-null value.
        if (pcbNcnData.existsAndNotNull("component_code")) {
            insertNcnData.setObject("component_code", pcbNcnData.getObject("component_code"));
        }
        if (pcbNcnData.existsAndNotNull("dev_code")) {
            insertNcnData.setObject("dev_code", pcbNcnData.getObject("dev_code"));
        }
        if (pcbNcnData.existsAndNotNull("remark")) {
            insertNcnData.setObject("remark", pcbNcnData.getObject("remark"));
        }
        // Every new record starts with ncn_stat 1.
        insertNcnData.setObject("ncn_stat", 1);
        //保存pcb品质异常单
        masterDaoHelper.insertTable("pcb_ncn", insertNcnData);
        // Each detail is keyed by the header's org_code and new ncn_code plus seq. seq starts at 1
        // and follows the row order of the table.
        if (inParams.existsAndNotNull("apcb_ncn_mo")) {
            DataTable pcbNcnMoDatas = inParams.getObject("apcb_ncn_mo", DataTable.class);
            long seq = 1;
            for (DataRow pcbNcnMoData : pcbNcnMoDatas.getRows()) {
                DataRow insertNcnMoData = new DataRowImpl();
                insertNcnMoData.setObject("org_code", insertNcnData.getObject("org_code"));
                insertNcnMoData.setObject("ncn_code", insertNcnData.getObject("ncn_code"));
                insertNcnMoData.setObject("seq", seq);
                seq++;
                insertNcnMoData.setObject("mo_code", pcbNcnMoData.getObject("mo_code"));
                insertNcnMoData.setObject("exam_type", pcbNcnMoData.getObject("exam_type"));
                insertNcnMoData.setObject("inspect_qty", pcbNcnMoData.getObject("inspect_qty"));
                insertNcnMoData.setObject("un_qty", pcbNcnMoData.getObject("un_qty"));
                insertNcnMoData.setObject("pnl_qty", pcbNcnMoData.getObject("pnl_qty"));
                insertNcnMoData.setObject("set_qty", pcbNcnMoData.getObject("set_qty"));
                insertNcnMoData.setObject("pcs_qty", pcbNcnMoData.getObject("pcs_qty"));
                // un_ratio is stored as the percent text built by the check method. pnl_qty,
                // set_qty and pcs_qty are likewise present only if the rows passed through that
                // check.
                insertNcnMoData.setObject("un_ratio", pcbNcnMoData.getObject("un_ratio"));
                if (pcbNcnMoData.existsAndNotNull("lb_code")) {
                    insertNcnMoData.setObject("lb_code", pcbNcnMoData.getObject("lb_code"));
                }
                if (pcbNcnMoData.existsAndNotNull("remark")) {
                    insertNcnMoData.setObject("remark", pcbNcnMoData.getObject("remark"));
                }
                //保存pcb品质异常单明细
                masterDaoHelper.insertTable("pcb_ncn_mo", insertNcnMoData);
            }
        }
    }

}
