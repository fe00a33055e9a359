/*
 * Validates and submits accessory-label scans at a work procedure, where accessory labels are
 * bound to a scanned main label, and also generates accessory or transfer label codes and supports
 * accessory-label printing. scanLb dispatches on the "scan" key to a main-label or an
 * accessory-label branch, each chaining the base label check, accessory checks against the order's
 * bs_mo_lb_stdacc rows, MAS work checks and optionally submitLb. Most methods read and write one
 * shared DataRow context in place, so later steps rely on keys that earlier ones put there, such
 * as the bs_mo_lb_stdaccs that accLbCheck attaches to each accessory row.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasJobWorkService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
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
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The helpers used here without a declaration (checkHelper, messageHelper, masterDaoHelper,
 * requestHelper) come from BaseService; failures are thrown as BusinessException with a formatted
 * message key, and nothing in this class catches them except the candidate loop in
 * checkBsMoLbStdacc.
 */
public class MasAccWpScanService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;
    @Autowired
    private MasLbScanSubmitService masLbScanSubmitService;
    @Autowired
    private MasLbScanCommonService masLbScanCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private MesMoLbService mesMoLbService;
    @Autowired
    private MasCurrencyWpScanService mesCurrencyWpScanService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MasJobWorkService masJobWorkService;
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    /**
     * Sets report_work_type to 8 on the shared context before delegating, so the check service and
     * every later step that reads the same row see that value; the return value is the check
     * service's own result.
     */
    public DataRow checkLb(DataRow mesWpContext) {
        mesWpContext.setInt("report_work_type", 8);
        return masLbScanCheckService.check(mesWpContext);
    }

    /**
     * Runs the base check, whose return value is dropped, and then accLbCheck; the result is the
     * same context object, now carrying bs_mo_lb_stdaccs on each checked accessory row.
     */
    public DataRow checkAccLb(DataRow mesWpContext) {
        mesWpContext.setInt("report_work_type", 8);
        masLbScanCheckService.check(mesWpContext);
        return accLbCheck(mesWpContext);
    }

    /**
     * Re-runs the full accessory check on the current context first, so what gets submitted is
     * what was just validated.
     */
    public DataRow submitLb(DataRow mesWpContext) {
        checkAccLb(mesWpContext);

        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        List<DataRowImpl> bsMoLbStdaccDataRows = wpInfo.getObject("acc_lbs", List.class);

        DataTable accLbs = mesWpContext.getObject("acc_lbs", DataTable.class);
        // Every standard accessory slot listed in wp_info must have a scanned row: with three
        // slots and two rows in acc_lbs, mes.msg.0873 is thrown with 3. Rows whose acclb_code is
        // empty still count toward the size of acc_lbs here.
        if (accLbs.size() != bsMoLbStdaccDataRows.size()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0873", bsMoLbStdaccDataRows.size()));
        }

        return masLbScanSubmitService.submit(mesWpContext);
    }

    /**
     * Validates each scanned accessory row against the order's standard accessory rows for the
     * current procedure and attaches the matching rows to it; the checks run in order:
     * self-binding, candidate lookup, then the per-candidate rules in checkBsMoLbStdacc.
     */
    public DataRow accLbCheck(DataRow mesWpContext) {
        // The call fails through checkHelper when any listed key is missing; the 3L mode is
        // interpreted by checkHelper.
        checkHelper.checkParams(
                mesWpContext,
                new String[]{"org_code", "mo_code", "mo_info", "wp_info", "wp_rs", "cur_lbs", "acc_lbs"},
                3L);

        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataTable accLbs = mesWpContext.getObject("acc_lbs", DataTable.class);

        // A scanned accessory code (the top-level acclb_code) may not be one of the main labels in
        // cur_lbs: scanning main label X and then X again as an accessory throws mes.msg.0875 with
        // X.
        if (mesWpContext.existsAndNotEmpty("cur_lbs") && mesWpContext.existsAndNotEmpty("acclb_code")) {
            DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);

            List<String> lbCodes = curLbDataTable.stream()
                    .map(mesMoLb -> (mesMoLb.getString("lb_code")))
                    .collect(Collectors.toList());

            if (lbCodes.contains(mesWpContext.getString("acclb_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0875", mesWpContext.getString("acclb_code")));
            }
        }

        // The reverse case: the first main label in cur_lbs may not already appear as an
        // acclb_code among the accessory rows. Only that first main label is compared, and rows
        // without acclb_code are ignored.
        if (mesWpContext.existsAndNotEmpty("cur_lbs") && accLbs.isNotEmpty()) {
            DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            List<String> accLbCodeList = accLbs.stream()
                    .filter(accLb -> accLb.existsAndNotEmpty("acclb_code"))
                    .map(accLb -> accLb.getString("acclb_code"))
                    .collect(Collectors.toList());

            if (accLbCodeList.size() > 0 && accLbCodeList.contains(curLbDataTable.get(0).getString("lb_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0875", curLbDataTable.get(0).getString("lb_code")));
            }
        }

        // The standard accessory rows are scoped through the mo_tpwp_id in wp_info, so accessories
        // defined for other procedures of the same order are not candidates.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        // Besides b.*, the joins add display names, the sub label type's lb_crt_type, the label
        // template and chk_wp_code/chk_wp_name of the standard row's procedure, which the rules
        // and error messages in checkBsMoLbStdacc read.
        String sql = "select blt.label_temp_name, blt.prt_tool_type, wp.wp_code chk_wp_code, wp.wp_name chk_wp_name, o.olbrule_name, l.lbtype_name sub_lbtype_name, l.lb_crt_type, r.lbrule_name sub_lbrule_name, c.mtrl_name, b.* from bs_mo_lb_stdacc b\n" +
                " left join bs_lbtype l on l.org_code = b.org_code and l.lbtype_code = b.sub_lbtype_code\n" +
                " left join bs_lbrule r on r.org_code = b.org_code and r.lbrule_code = b.sub_lbrule_code\n" +
                " left join bs_mtrl c on c.org_code = b.org_code and c.mtrl_code = b.mtrl_code\n" +
                " left join bs_olbrule o on o.org_code = b.org_code and o.olbrule_code = b.olbrule_code\n" +
                " left join bs_label_temp blt on blt.label_temp_code = b.label_temp_code\n" +
                " left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = b.mo_tpwp_id\n" +
                " left join bs_wp wp on bmt.org_code = wp.org_code and bmt.wp_code = wp.wp_code\n" +
                "where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);

        // With mesp0112 equal to 1, a row that already names its bs_mo_lb_stdacc_id is checked
        // only against that standard row; otherwise, or when the row has no id, every standard row
        // of the procedure is a candidate.
        int mesp0112 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0112", true);
        for (int i = 0; i < accLbs.size(); i++) {
            DataRow accLb = accLbs.get(i);
            // Rows whose acclb_code is present but empty are unfilled slots and are left as they
            // are, without bs_mo_lb_stdaccs.
            if (accLb.existsAndIsEmpty("acclb_code")) {
                continue;
            }
            accLb.setString("org_code", mesWpContext.getString("org_code"));
            List<String> errorMsgs = new ArrayList<>();
            // list starts as the query's own row list; when filtered it becomes a new list, so the
            // stamping and checks below act on the same row objects either way.
            List<DataRowImpl> list = dataTable.getRows();
            if (1 == mesp0112) {
                if (accLb.existsAndNotEmpty("bs_mo_lb_stdacc_id")) {
                    list = list
                            .stream()
                            .filter(bsMoLbStdacc -> bsMoLbStdacc.getString("bs_mo_lb_stdacc_id").equals(accLb.getString("bs_mo_lb_stdacc_id")))
                            .collect(Collectors.toList());
                    // An id that does not belong to this procedure's standard rows is rejected
                    // with mes.msg.1117 naming the scanned code.
                    if (list.size() == 0) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1117", accLb.getString("acclb_code")));
                    }
                }
            }
            // checkBsMoLbStdacc reads phase_code from the standard row to look up mesp0125, so it
            // is copied from mo_info onto each candidate first.
            for (DataRow bsMoLbStdAcclb : list) {
                bsMoLbStdAcclb.setString("phase_code", moInfo.getString("phase_code"));
            }
            // A row passes when at least one candidate accepts it; if none do, the first collected
            // rejection message is reported. With a single candidate its own exception leaves the
            // call directly.
            List<DataRowImpl> bsMoLbStdaccDataRows = checkBsMoLbStdacc(list, accLb, errorMsgs);
            if (bsMoLbStdaccDataRows.size() == 0) {
                throw new BusinessException(errorMsgs.get(0));
            }
            // Later steps such as disHtmlAccLbOlbrules read this list to learn which standard
            // slots the scanned code satisfied.
            accLb.setObject("bs_mo_lb_stdaccs", bsMoLbStdaccDataRows);
        }
        // acc_lbs was modified in place, so this writes the same table back and the returned
        // context is the argument itself.
        mesWpContext.setObject("acc_lbs", accLbs);
        return mesWpContext;
    }

    /**
     * Builds print data for accessory labels: resolves the label template from the first selected
     * row, lets the label-print service check it, then loads the selected mes_mo_lb_acclb records
     * by global_id.
     */
    public DataRow getPrintData(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "print_method", "select_data"}, 3L);

        String labelTempCode = getAuxLabelCode(params);
        // getAuxLabelCode rejects a present but empty label_temp_code itself; this check also
        // covers a template code that is absent, with the same message key mes.msg.0385.
        if (StringUtils.isEmpty(labelTempCode)) {
            DataTable srcDts = params.getObject("select_data", DataTable.class);
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getString("lb_code")));
        }
        params.setObject("label_temp_code", labelTempCode);
        // The row returned by the label-print check becomes the response, extended below with
        // print_datas and label_temp_code.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        String tableName = "mes_mo_lb_acclb";
        // The joins add the procedure's wp_code, its name as aux_wp_name and the label type name;
        // acclbtype_code is returned as lbtype_code.
        String sql = "select mes_mo_lb_acclb.global_id,bs_mo_tpwp.wp_code ,\n" +
                "bs_wp.wp_name as aux_wp_name,mes_mo_lb_acclb.acclb_code,\n" +
                "mes_mo_lb_acclb.acclbtype_code as lbtype_code,bs_lbtype.lbtype_name,mes_mo_lb_acclb.is_use,\n" +
                "mes_mo_lb_acclb.is_print,mes_mo_lb_acclb.print_user,mes_mo_lb_acclb.print_date,\n" +
                "mes_mo_lb_acclb.print_times,mes_mo_lb_acclb.remark,\n" +
                "mes_mo_lb_acclb.created_by,mes_mo_lb_acclb.created_date,mes_mo_lb_acclb.updated_by,\n" +
                "mes_mo_lb_acclb.updated_date\n" +
                "from mes_mo_lb_acclb \n" +
                "left join bs_mo_tpwp on bs_mo_tpwp.org_code = mes_mo_lb_acclb.org_code and bs_mo_tpwp.mo_tpwp_id = mes_mo_lb_acclb.mo_tpwp_id \n" +
                "and mes_mo_lb_acclb.mo_code = bs_mo_tpwp.mo_code \n" +
                "left join bs_wp on bs_wp.org_code = mes_mo_lb_acclb.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n" +
                "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb_acclb.org_code and \n" +
                "bs_lbtype.lbtype_code = mes_mo_lb_acclb.acclbtype_code \n" +
                "where mes_mo_lb_acclb.org_code = :org_code and mes_mo_lb_acclb.mo_code = :mo_code  and mes_mo_lb_acclb.global_id in (:global_list) ";
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);

        DataRow inParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(inParams, params, new String[]{"org_code", "mo_code"});
        // printDataTable starts empty and takes the rows and column attributes of each query
        // result, so an empty select_data runs no query and returns an empty table.
        DataTable printDataTable = new DataTable();
        List<String> globalList = new ArrayList<>(16);
        int segIndex = 0;
        // query the selected ids in segments
        for (int index = 0; index < selectDataTable.size(); index++) {
            globalList.add(selectDataTable.get(index).getString("global_id"));
            // The last selected row always triggers a query for the ids still collected, and
            // globalList is cleared after every query so no id is sent twice.
            if (++segIndex >= 500 || index >= selectDataTable.size() - 1) {
                inParams.setObject("global_list", globalList);
                DataTable tmpTable = masterDaoHelper.select(sql, inParams);
                printDataTable.mergeDataTable(tmpTable);
                printDataTable.assignedColumnAttribute(tmpTable);
                globalList.clear();
            }
        }

        // The print rows are labelled with mes_mo_lb_acclb, the same table updatePrintData writes.
        printDataTable.setTableName(tableName);
        result.setObject("print_datas", printDataTable);
        result.setObject("label_temp_code", labelTempCode);
        return result;
    }

    @MasterTransactional
    public void updatePrintData(DataRow params) {
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_datas", 5L, DataTable.class);
        String tableName = "mes_mo_lb_acclb";
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // The selected row's values for these columns, among them mo_acclb_id and the order
            // and label codes, are carried into updateRow through setOldColumnCodeAndValueFromRow
            // before the new print values overwrite the print fields.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"is_print", "print_user", "print_times", "org_code", "mo_code",
                    "lb_code", "acclb_code", "mo_acclb_id"});
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_user", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            updateRow.setObject("print_times", dataRow.getLong("print_times") + 1);
            updateList.add(updateRow);
        }
        // All rows are written by one updateTable call, and the built rows are handed back under
        // params.result because the method returns nothing.
        masterDaoHelper.updateTable(tableName, updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        params.setObject("result", result);
    }

    /**
     * Dispatches label generation on diy_type: 2 creates transfer labels, 3 accessory labels, and
     * any other value returns an empty result. ck_mo_stat is set to "y" first and passed on to the
     * generation service.
     */
    public DataRow lbCreate(DataRow params) {
        int diyType = params.getInt("diy_type");
        DataRow result = new DataRowImpl();
        params.setString("ck_mo_stat", "y");
        switch (diyType) {
            case 2:
                lbCreateTr(params);
                // The new codes are read from params.row, which the branch's parameter check
                // creates when the caller did not supply it.
                result.setObject("new_tf_lbs", params.getObject("row", DataRow.class).getObject("new_tf_lbs"));
                break;
            case 3:
                lbCreateAcc(params);
                result.setObject("new_acc_lbs", params.getObject("row", DataRow.class).getObject("new_acc_lbs"));
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Runs both scan branches on params in place and returns the same object, so every key set
     * along the way, such as is_submit_lb, reaches the caller.
     */
    public DataRow scanLb(DataRow params) {
        disHtml(params);
        return params;
    }

    /**
     * The key check runs first, so a missing code fails before the lookup; the result is the
     * acc_mo_wp_bindaccs table of the bs_wp row loaded with this check type.
     */
    public DataTable bindAcc(final DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code"}, 5L);
        long checkTypeLong = 4503599627370505L;
        DataRow bsWpDataRow = checkHelper.checkData("bs_wp", params, checkTypeLong);
        return bsWpDataRow.getObject("acc_mo_wp_bindaccs", DataTable.class);
    }

    /**
     * The three steps must run in this order: the parameter check creates params.row, the data
     * check writes mo_hd and diy_qty on it, and code generation reads diy_qty from it.
     */
    private void lbCreateAcc(DataRow params) {
        checkLbCreateParams(params);
        checkLbCreateData(params);
        generateLbCode(params);
    }

    /**
     * Same order as lbCreateAcc: the data check computes diy_qty and diy_qty_last on row, which
     * generateLbTfCode needs.
     */
    private void lbCreateTr(DataRow params) {
        checkLbCreateTrParams(params);
        checkLbCreateTrData(params);
        generateLbTfCode(params);
    }

    /**
     * Generates transfer label codes for row.diy_qty and stores them in row.new_tf_lbs together
     * with any codes already there.
     */
    private void generateLbTfCode(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // When codes already exist, only the shortfall is generated: diy_qty 5 with 3 codes
        // present sets diy_qty to 2; with 5 present the method returns without generating.
        if (row.exists("new_tf_lbs")) {
            List<String> newTfLbs = row.getObject("new_tf_lbs", List.class);
            long diyQty = row.getLong("diy_qty");
            long l = diyQty - newTfLbs.size();
            if (l == 0) {
                return;
            } else if (l > 0) {
                row.setObject("diy_qty", l);
            }
        }

        DataRow temp = new DataRowImpl();
        // Only these keys are passed to the generation service; diy_option "part" and the
        // requested quantity are added, and the label type to create goes as new_lbtype_code.
        temp.addAll(params, new String[]{"org_code", "mo_code", "diy_type", "wp_code", "lb_stdqty"});
        temp.setObject("diy_option", "part");
        temp.setObject("diy_qty", row.getObject("diy_qty"));
        temp.setObject("new_lbtype_code", params.getObject("lbtype_code"));
        if (params.existsAndNotEmpty("ck_mo_stat")) {
            temp.setObject("ck_mo_stat", params.getObject("ck_mo_stat"));
        }
        if (params.existsAndNotEmpty("is_check_qty")) {
            temp.setObject("is_check_qty", params.getObject("is_check_qty"));
        }
        // The codes come back from generateLbCodeList; temp is not given list_lbs in this method,
        // so the list_lbs read below is what this call leaves on temp.
        List<String> dts = mesMoLbService.generateLbCodeList(temp);
        // the last label takes the remainder quantity, if any
        BigDecimal diyQtyLsst = row.getNumeric("diy_qty_last");
        // diy_qty_last holds trans_total modulo lb_stdqty from checkLbCreateTrDataLbrule; zero
        // means every label takes the standard quantity in one generateLbCode call.
        if (NumberUtils.equal(BigDecimal.ZERO, diyQtyLsst)) {
            mesMoLbService.generateLbCode(temp);
        } else {
            List<String> listLbs = (List<String>) temp.getObject("list_lbs", List.class);
            // Otherwise all codes but the last are created with lb_stdqty and the last with
            // lb_stdqty_last: trans_total 250 and lb_stdqty 100 give three codes, two created with
            // 100 and the last with 50. With a single code, one call is made without
            // lb_stdqty_last.
            if (listLbs.size() > 1) {
                List<String> list1 = listLbs.subList(0, listLbs.size() - 1);
                List<String> list2 = listLbs.subList(listLbs.size() - 1, listLbs.size());
                temp.setObject("list_lbs", list1);
                mesMoLbService.generateLbCode(temp);
                temp.setObject("list_lbs", list2);
                temp.setObject("lb_stdqty_last", diyQtyLsst);
                mesMoLbService.generateLbCode(temp);
            } else {
                mesMoLbService.generateLbCode(temp);
            }
        }

        // Previously generated codes are appended after the new ones, and the combined list
        // replaces row.new_tf_lbs.
        if (row.exists("new_tf_lbs")) {
            List<String> newTfLbs = row.getObject("new_tf_lbs", List.class);
            dts.addAll(newTfLbs);
        }

        row.setObject("new_tf_lbs", dts);
    }

    /**
     * The order check stores mo_hd on row before the label-type check computes the quantities.
     */
    private void checkLbCreateTrData(DataRow params) {
        checkLbCreateDataMo(params);
        checkLbCreateTrDataLbrule(params);
    }

    /**
     * Rejects a label type whose lb_crt_type is 3 with mes.msg.0002 and its display name, then
     * splits trans_total into labels of lb_stdqty.
     */
    private void checkLbCreateTrDataLbrule(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_lbtype");
        in.setString("org_code", params.getString("org_code"));
        in.setString("lbtype_code", params.getString("lbtype_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        if (3 == dataRow.getInt("lb_crt_type")) {
            String value = columnMapHelper.getColumnValueName("lb_crt_type", dataRow.getInt("lb_crt_type"));
            String msg = messageHelper.getAsFormat("mes.msg.0002", dataRow.getString("lbtype_code"), value);
            throw new BusinessException(msg);
        }

        BigDecimal transTotal = params.getNumeric("trans_total");
        BigDecimal lbStdqty = params.getNumeric("lb_stdqty");
        // The count is rounded up and the remainder kept for the last label: trans_total 250 with
        // lb_stdqty 100 gives 2.5, so diy_qty 3 and diy_qty_last 50; 300 gives 3 and 0. A zero
        // lb_stdqty was already rejected in checkLbCreateTrParams.
        BigDecimal divide = NumberUtils.divide(transTotal, lbStdqty);
        long num = divide.setScale(0, RoundingMode.CEILING).longValue();
        BigDecimal remainder = transTotal.remainder(lbStdqty);
        params.getObject("row", DataRow.class).setObject("diy_qty", num);
        params.getObject("row", DataRow.class).setObject("diy_qty_last", remainder);
    }

    /**
     * Requires the quantities and label type, creates params.row if missing and rejects a zero
     * lb_stdqty.
     */
    private void checkLbCreateTrParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "trans_total", "lb_stdqty", "lbtype_code"}, 3L);

        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }

        // Both branches reject a zero lb_stdqty; without wp_code the generic greater-than-zero
        // message is used, with wp_code mes.msg.1710 names the procedure column, its code and the
        // lb_stdqty column.
        if (params.notExistsOrIsEmpty("wp_code")) {
            if (NumberUtils.equal(BigDecimal.ZERO, params.getNumeric("lb_stdqty"))) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
                        checkHelper.getColumnNameAndValue(params, "lb_stdqty")));
            }
        } else {
            if (NumberUtils.equal(BigDecimal.ZERO, params.getNumeric("lb_stdqty"))) {
                String msg = messageHelper.getAsFormat("mes.msg.1710"
                        , messageHelper.getColumn("wp_code")
                        , params.getString("wp_code")
                        , messageHelper.getColumn("lb_stdqty"));
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * Checks one scanned row against each candidate standard row and returns those that accept it,
     * collecting the rejection messages of the others in errorMsgs.
     */
    private List<DataRowImpl> checkBsMoLbStdacc(List<DataRowImpl> bsMoLbStdaccDataRows, DataRow accLb, List<String> errorMsgs) {
        List<DataRowImpl> bsMoLbStdaccFormList = new ArrayList<>();
        // With exactly one candidate the check is not wrapped, so its exception and message reach
        // the caller unchanged, and the input list is returned as it is.
        if (bsMoLbStdaccDataRows.size() == 1) {
            DataRow bsMoLbStdaccDataRow = bsMoLbStdaccDataRows.get(0);
            checkBsMoLbStdacc(bsMoLbStdaccDataRow, accLb);
            return bsMoLbStdaccDataRows;
        }

        // With several candidates any exception counts as a rejection; since each attempt first
        // writes org_code and mo_code onto accLb, those keys afterward hold the last candidate's
        // values. Candidates S1 and S2 where only S2 passes yield [S2] and one message from S1.
        for (DataRowImpl bsMoLbStdaccDataRow : bsMoLbStdaccDataRows) {
            boolean check = true;
            try {
                checkBsMoLbStdacc(bsMoLbStdaccDataRow, accLb);
            } catch (Exception e) {
                check = false;
                errorMsgs.add(e.getMessage());
            }

            if (check) {
                bsMoLbStdaccFormList.add(bsMoLbStdaccDataRow);
            }
        }

        return bsMoLbStdaccFormList;
    }

    /**
     * Applies one standard accessory row's rules to a scanned accessory code, throwing on the
     * first failed rule, and on success fills mtrl_code and mtrl_name on the scanned row.
     */
    private void checkBsMoLbStdacc(DataRow bsMoLbStdaccDataRow, DataRow accLb) {
        // These keys are needed on accLb because it later serves directly as the parameter row for
        // the mes_mo_lb_acclb lookup.
        accLb.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        accLb.setString("mo_code", bsMoLbStdaccDataRow.getString("mo_code"));

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        dataRow.setString("lb_code", accLb.getString("acclb_code"));
        // The scanned code is also looked up as an ordinary label in mes_mo_lb of any order,
        // newest first; the transfer, inside-label, material and fill steps below use this result.
        String sql = "select m.org_code, m.mo_code, m.lb_code, b.prod_code, t.prod_name, m.new_lb_code, m.is_wp_cmp  from mes_mo_lb m\n" +
                " left join bs_mo b on m.org_code = b.org_code and m.mo_code = b.mo_code\n" +
                " left join vi_bs_prod t on b.prod_code = t.prod_code and b.org_code = t.org_code\n" +
                " where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        String isInsideLb = bsMoLbStdaccDataRow.getString("is_inside_lb");
        // An inside label whose sub label type has lb_crt_type 3 must exist as a label in
        // mes_mo_lb, or the org and label code are reported as undefined.
        if ("y".equals(isInsideLb) && bsMoLbStdaccDataRow.getInt("lb_crt_type") == 3 && dataTable.isEmpty()) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(
                    dataRow,
                    new String[]{"org_code", "lb_code"})
            );
        }

        String isChkTfcmp = bsMoLbStdaccDataRow.getString("is_chk_tfcmp");
        // With is_chk_tfcmp "y" the label must exist and, judged by its newest record only, have
        // is_wp_cmp not "n", no new_lb_code, and a product equal to the standard row's mtrl_code
        // when one is set; a missing label gives mes.msg.1072.
        if ("y".equals(isChkTfcmp)) {
            if (dataTable.isNotEmpty()) {
                DataRow existAccLbForm = dataTable.get(0);
                if ("n".equals(existAccLbForm.getString("is_wp_cmp"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0876", existAccLbForm.getString("lb_code")));
                }

                if (existAccLbForm.existsAndNotEmpty("new_lb_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0877", existAccLbForm.getString("lb_code")));
                }

                if (bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code") && !existAccLbForm.getString("prod_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0878", existAccLbForm.getString("lb_code")));
                }
            } else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1072", accLb.getString("acclb_code")));
            }
        }

        // For lb_crt_type 3 the code is only matched against the standard row's outer label rule,
        // if it has one, through bsCheckOllabel with the a-prefixed keys that call takes; other
        // types must be accessory labels registered for this order.
        if (bsMoLbStdaccDataRow.getInt("lb_crt_type") == 3) {
            if (bsMoLbStdaccDataRow.existsAndNotEmpty("olbrule_code")) {
                dataRow = DataRowImpl.create();
                dataRow.setString("aorg_code", bsMoLbStdaccDataRow.getString("org_code"));
                dataRow.setString("aolbrule_code", bsMoLbStdaccDataRow.getString("olbrule_code"));
                dataRow.setString("alabel_id", accLb.getString("acclb_code"));
                bsService.bsCheckOllabel(dataRow);
            }
        } else {
            String acclbSql = "select m.*, b.sub_lbtype_code, b.mo_tpwp_id acc_mo_tpwp_id from mes_mo_lb_acclb m\n" +
                    "left join bs_mo_lb_stdacc b on m.bs_mo_lb_stdacc_id = b.bs_mo_lb_stdacc_id\n" +
                    " where m.org_code =:org_code and m.mo_code =:mo_code and m.acclb_code =:acclb_code";
            // A null result means no registered accessory label, reported as undefined org, order
            // and accessory code.
            DataRow mesMoLbAcclbDataRow = masterDaoHelper.selectOne(acclbSql, accLb);
            if (null == mesMoLbAcclbDataRow) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code", "mo_code", "acclb_code"}));
            }

            // The registered label's sub label type, taken from its own standard row, must equal
            // the candidate's, otherwise mes.msg.0879 names the code and its type.
            if (!mesMoLbAcclbDataRow.getString("sub_lbtype_code").equals(bsMoLbStdaccDataRow.getString("sub_lbtype_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0879", mesMoLbAcclbDataRow.getString("acclb_code"),
                        mesMoLbAcclbDataRow.getString("sub_lbtype_code")));
            }

            int mesp0125 = bsPhasePrmService.getInt(bsMoLbStdaccDataRow.getString("org_code"), bsMoLbStdaccDataRow.getString("phase_code"), "mesp0125", false);
            // With mesp0125 equal to 2 the label must also have been created for the same
            // procedure (mes.msg.1210, naming chk_wp_code) and the same standard row
            // (mes.msg.1129).
            if (mesp0125 == 2) {
                if (!bsMoLbStdaccDataRow.getString("mo_tpwp_id").equals(mesMoLbAcclbDataRow.getString("acc_mo_tpwp_id"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1210",
                            mesMoLbAcclbDataRow.getString("acclb_code"),
                            bsMoLbStdaccDataRow.getString("chk_wp_code")));
                }
                if (!mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id").equals(bsMoLbStdaccDataRow.getString("bs_mo_lb_stdacc_id"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1129", mesMoLbAcclbDataRow.getString("acclb_code")));
                }
            }
        }

        String isChkOotime = bsMoLbStdaccDataRow.getString("is_chk_ootime");
        // With is_chk_ootime "y" the code's accessory records of any order are loaded; none is
        // allowed only for lb_crt_type 3, and a record already holding a lb_code is reported with
        // the first such label in mes.msg.1237.
        if ("y".equals(isChkOotime)) {
            DataTable mesMoLbAcclbDataTable = getAcclbInfo(bsMoLbStdaccDataRow.getString("org_code"), accLb.getString("acclb_code"));
            if (mesMoLbAcclbDataTable.isEmpty() && bsMoLbStdaccDataRow.getInt("lb_crt_type") != 3) {
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code", "acclb_code"}));
            }

            if (mesMoLbAcclbDataTable.isNotEmpty()) {
                List<String> lbCodeList = mesMoLbAcclbDataTable.stream()
                        .filter(mesMoLbAcclb -> mesMoLbAcclb.existsAndNotEmpty("lb_code"))
                        .map(mesMoLbAcclb -> mesMoLbAcclb.getString("lb_code"))
                        .collect(Collectors.toList());
                if (lbCodeList.size() > 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1237", accLb.getString("acclb_code"), lbCodeList.get(0)));
                }
            }
        }

        if ("y".equals(isInsideLb) && bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code")) {
            // the material may match the label's product, its stock or its packing tree
            boolean checkMtrl = false;
            // First source: the product of any mes_mo_lb record found for the code.
            List<DataRowImpl> list = dataTable.stream()
                    .filter(data -> data.getString("prod_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code")))
                    .collect(Collectors.toList());
            if (list.size() > 0) {
                checkMtrl = true;
            } else {
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
                dataRow.setString("lpn", accLb.getString("acclb_code"));
                // Second source: a bs_lpn_stock record with the code as lpn; the null check covers
                // a code with no stock record.
                DataRow bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 0L);
                if (null != bsLpnStockDataRow && bsLpnStockDataRow.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))) {
                    checkMtrl = true;
                } else {
                    // Third source: any packing-tree entry for the code whose lpn material
                    // matches; dataTable is reassigned to this result.
                    sql = "select b.mtrl_code from bs_mn_sn_tree a\n" +
                            " left join bs_mn_lpn b on a.mn_inc = b.mn_inc where a.lpn =:lpn and b.org_code =:org_code";
                    dataTable = masterDaoHelper.select(sql, dataRow);
                    if (dataTable.isNotEmpty()) {
                        boolean anyMatch = dataTable.stream().anyMatch(obj -> obj.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code")));
                        if (anyMatch) {
                            checkMtrl = true;
                        }
                    }
                }
            }

            // No matching source gives mes.msg.0881 with the code and the expected material.
            if (!checkMtrl) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0881", accLb.getString("acclb_code"), bsMoLbStdaccDataRow.getString("mtrl_code")));
            }
        }

        // The first row of dataTable, read as prod_code and prod_name, becomes the scanned row's
        // mtrl_code and mtrl_name.
        if (dataTable.isNotEmpty()) {
            DataRow existAccLbForm = dataTable.get(0);
            if (null != existAccLbForm) {
                accLb.setString("mtrl_code", existAccLbForm.getString("prod_code"));
                accLb.setString("mtrl_name", existAccLbForm.getString("prod_name"));
            }
        }

        // When the scanned row has neither prod_code nor prod_name and the standard row names a
        // material, that material is loaded from bs_mtrl with check type 1L and its code and name
        // are copied.
        if (accLb.notExistsOrIsEmpty("prod_code")
                && accLb.notExistsOrIsEmpty("prod_name")
                && bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code")) {
            DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", bsMoLbStdaccDataRow, 1L);
            accLb.setString("mtrl_code", bsMtrlDataRow.getString("mtrl_code"));
            accLb.setString("mtrl_name", bsMtrlDataRow.getString("mtrl_name"));
        }
    }

    /**
     * Returns every accessory record with this code in the organization, across orders, for the
     * is_chk_ootime rule.
     */
    private DataTable getAcclbInfo(String orgCode, String acclbCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("acclb_code", acclbCode);
        String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date from mes_mo_lb_acclb \n" +
                "  where org_code =:org_code and acclb_code =:acclb_code";
        return masterDaoHelper.select(acclbSql, dataRow);
    }

    /**
     * Resolves the label template of the first selected label: the label's mo_tpwp_id selects the
     * order's standard accessory row whose label_temp_code is returned. Each failed step throws
     * mes.msg.0385 with that label code, and the other selected rows do not influence the
     * template.
     */
    private String getAuxLabelCode(DataRow params) {
        DataTable srcDts = params.getObject("select_data", DataTable.class);
        String sql = "select * from bs_mo_lb_stdacc where org_code =:org_code and mo_code =:mo_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        // No standard accessory rows for the order means no template can be found.
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "mes_mo_lb");
        in.addAll(params, new String[]{"org_code", "mo_code"});
        in.setObject("lb_code", srcDts.get(0).getObject("lb_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        // A label without a procedure id cannot be matched to a standard row.
        if (dataRow.existsAndIsEmpty("mo_tpwp_id")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }
        // Several standard rows may share the procedure; the first in query order decides the
        // template, so a label on procedure P with rows R1 and R2 for P uses R1's label_temp_code.
        List<DataRowImpl> ids = dts.stream().filter(b -> dataRow.getString("mo_tpwp_id").equals(b.getString("mo_tpwp_id"))).collect(Collectors.toList());
        if (ids.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }
        if (ids.get(0).existsAndIsEmpty("label_temp_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }
        return ids.get(0).getString("label_temp_code");
    }

    /**
     * Generates accessory label codes grouped by standard accessory and stores them in
     * row.new_acc_lbs, appending any codes already there.
     */
    private void generateLbCode(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Same shortfall rule as generateLbTfCode: with codes already stored, a diy_qty equal to
        // their count returns at once and a larger one is reduced by it.
        if (row.exists("new_acc_lbs")) {
            List<String> newAccLbs = row.getObject("new_acc_lbs", List.class);
            long diyQty = row.getLong("diy_qty");
            long l = diyQty - newAccLbs.size();
            if (l == 0) {
                return;
            } else if (l > 0) {
                row.setObject("diy_qty", l);
            }
        }

        // The procedure's mo_tpwp_id is passed to generation when the bs_mo_tpwp row exists;
        // otherwise temp carries no mo_tpwp_id.
        String sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, " +
                "is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, " +
                "is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, " +
                "lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
                " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        temp.setObject("diy_type", 3);
        temp.setObject("diy_option", "part");
        temp.setObject("diy_qty", row.getObject("diy_qty"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        if (null != dataRow) {
            temp.setObject("mo_tpwp_id", dataRow.getObject("mo_tpwp_id"));
        }

        // one entry per distinct standard accessory
        List<DataRow> tempD1 = new ArrayList<>();
        DataTable accLbs = params.getObject("acc_lbs", DataTable.class);
        // tempD1 gets the first row of each distinct bs_mo_lb_stdacc_id in acc_lbs order; the
        // return inside the lambda only skips a repeated id.
        accLbs.forEach(b -> {
            List<DataRow> collect = tempD1.stream().filter(k -> k.getString("bs_mo_lb_stdacc_id").equals(b.getString("bs_mo_lb_stdacc_id"))).collect(Collectors.toList());
            if (!collect.isEmpty()) {
                return;
            }
            tempD1.add(b);
        });
        List<String> listLbs = new ArrayList<>();
        // Each group generates as many codes as it has rows, with that group's sub label type and
        // standard id. Rows with ids A, B, A give a call for A with diy_qty 2 and one for B with
        // 1, and codes [a1, a2, b1] in that order, which disHtmlMainLbCreAcc relies on.
        for (DataRow d : tempD1) {
            List<DataRowImpl> list1 = accLbs.stream().filter(b -> d.getString("bs_mo_lb_stdacc_id").equals(b.getString("bs_mo_lb_stdacc_id"))).collect(Collectors.toList());
            temp.setObject("diy_qty", list1.size());
            temp.setObject("sub_lbtype_code", d.getString("sub_lbtype_code"));
            temp.setObject("bs_mo_lb_stdacc_id", d.getString("bs_mo_lb_stdacc_id"));
            if (params.existsAndNotEmpty("ck_mo_stat")) {
                temp.setObject("ck_mo_stat", params.getObject("ck_mo_stat"));
            }
            // The list is taken before generateLbCode is called with the same temp, and its codes
            // are appended to listLbs.
            List<String> dts = mesMoLbService.generateLbCodeList(temp);
            dts.forEach(lb -> listLbs.add(lb));
            mesMoLbService.generateLbCode(temp);
        }

        // Earlier codes go after the new ones in the stored list.
        if (row.exists("new_acc_lbs")) {
            List<String> newAccLbs = row.getObject("new_acc_lbs", List.class);
            listLbs.addAll(newAccLbs);
        }

        row.setObject("new_acc_lbs", listLbs);
    }

    private void checkLbCreateData(DataRow params) {
        checkLbCreateDataMo(params);
        checkLbCreateDataLbrule(params);
    }

    /**
     * Requires at least one accessory row (mes.msg.0947), rejects any row whose sub label type has
     * lb_crt_type 3, and sets diy_qty to the number of rows, so 3 rows give 3.
     */
    private void checkLbCreateDataLbrule(DataRow params) {
        DataTable accLbs = params.getObject("acc_lbs", DataTable.class);
        if (accLbs.isEmpty()) {
            String msg = messageHelper.get("mes.msg.0947");
            throw new BusinessException(msg);
        }
        // An AtomicInteger is used because a local int cannot be changed from inside the forEach
        // lambda.
        AtomicInteger count = new AtomicInteger(0);
        accLbs.forEach(b -> {
            DataRow lbtypeRow = getLbTypeData(params, b);
            if (3 == lbtypeRow.getInt("lb_crt_type")) {
                String value = columnMapHelper.getColumnValueName("lb_crt_type", lbtypeRow.getInt("lb_crt_type"));
                String msg = messageHelper.getAsFormat("mes.msg.0002", lbtypeRow.getString("lbtype_code"), value);
                throw new BusinessException(msg);
            }
            count.addAndGet(1);
        });
        params.getObject("row", DataRow.class).setObject("diy_qty", count.get());
    }

    /**
     * Loads the bs_lbtype of the row's sub_lbtype_code through the model_code form of checkData
     * with check type 1L.
     */
    private DataRow getLbTypeData(DataRow params, DataRowImpl b) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_lbtype");
        in.setString("org_code", params.getString("org_code"));
        in.setString("lbtype_code", b.getString("sub_lbtype_code"));
        in.setLong("check_type", 1L);
        return checkHelper.checkData(in);
    }

    /**
     * Loads the order with check type 1L and keeps it on params.row as mo_hd; row must already
     * exist, which the parameter checks ensure.
     */
    private void checkLbCreateDataMo(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        params.getObject("row", DataRow.class).setObject("mo_hd", dataRow);
    }

    /**
     * Requires the codes and acc_lbs and creates params.row when missing.
     */
    private void checkLbCreateParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "acc_lbs"}, 3L);

        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * Both branches test "scan" against different values, so one call does the work of at most one
     * of them, and an unknown value does nothing.
     */
    private void disHtml(final DataRow params) {
        disHtmlMainLb(params);
        disHtmlAccLb(params);
    }

    /**
     * For an accessory scan the order matters: checkAccLb attaches bs_mo_lb_stdaccs, which
     * disHtmlAccLbOlbrules reads, and disHtmlAccLbSubTypeGroup can set is_submit_lb to "y", which
     * makes this same call submit.
     */
    private void disHtmlAccLb(final DataRow params) {
        if ("scan_acclb_code".equals(params.getString("scan"))) {
            disHtmlAccLbs(params);
            disHtmlAccLbExists(params);
            checkAccLb(params);

            disHtmlAccLbOlbrules(params);

            checkMasData(params);

            disHtmlAccLbSubTypeGroup(params);

            if (params.existsAndNotEmpty("is_submit_lb") && "y".equals(params.getString("is_submit_lb"))) {
                // Checks only the newly scanned cur_acc_lbs first; submitLb then re-checks the
                // full acc_lbs and its count.
                disHtmlAccLbCheck(params);
                submitLb(params);
                params.setString("is_submit_lb", "y");
            }
        }
    }

    /**
     * acc_lbs absent or empty gives a "value is empty" message naming the accessory label list.
     */
    private void disHtmlAccLbs(DataRow params) {
        if (params.notExistsOrIsEmpty("acc_lbs")) {
            String msg = messageHelper.getAsFormat("common.column.value.is.empty", messageHelper.get("mes.msg.1030"));
            throw new BusinessException(msg);
        }
    }

    /**
     * Makes sure the just-scanned accessory fits an unfilled slot of acc_sub_list; any missing
     * piece of input makes it return without checking.
     */
    private void disHtmlAccLbOlbrules(DataRow params) {
        if (params.notExistsOrIsEmpty("acc_sub_list")) {
            return;
        }
        DataTable accSubList = params.getObject("acc_sub_list", DataTable.class);
        if (accSubList.isEmpty()) {
            return;
        }
        List<DataRowImpl> listNotAccs = accSubList.stream().filter(b -> b.notExistsOrIsEmpty("acclb_code")).collect(Collectors.toList());
        if (listNotAccs.isEmpty()) {
            return;
        }
        DataTable accLbs = params.getObject("acc_lbs", DataTable.class);
        if (accLbs.isEmpty()) {
            return;
        }
        if (params.notExistsOrIsEmpty("cur_acc_lbs")) {
            return;
        }
        DataTable curAccLbs = params.getObject("cur_acc_lbs", DataTable.class);
        if (curAccLbs.isEmpty()) {
            return;
        }
        // Only the first row of cur_acc_lbs is considered, and its row in acc_lbs must carry the
        // candidates attached by accLbCheck.
        String acclbCode = curAccLbs.get(0).getString("acclb_code");
        List<DataRowImpl> oneAccs = accLbs.stream().filter(b -> acclbCode.equals(b.getString("acclb_code"))).collect(Collectors.toList());
        if (oneAccs.isEmpty()) {
            return;
        }

        if (oneAccs.get(0).notExistsOrIsEmpty("bs_mo_lb_stdaccs")) {
            return;
        }

        List<DataRow> list = oneAccs.get(0).getObject("bs_mo_lb_stdaccs", List.class);
        if (null == list || list.isEmpty()) {
            return;
        }
        // the scanned accessory must match one of the still unfilled accessory slots
        AtomicBoolean flag = new AtomicBoolean(true);
        // A key is built from the candidate's bs_mo_lb_stdacc_id and olbrule_code, each only if
        // the candidate has it, and each slot's key uses the same parts: candidate S1 with rule R1
        // gives "S1R1", matched by an unfilled slot with S1 and R1. Any match clears flag.
        for (DataRow dataRow : list) {
            String temp1 = dataRow.existsAndNotEmpty("bs_mo_lb_stdacc_id") ? dataRow.getString("bs_mo_lb_stdacc_id") : "";
            String temp2 = dataRow.existsAndNotEmpty("olbrule_code") ? dataRow.getString("olbrule_code") : "";
            String tempAll = temp1 + temp2;

            for (DataRowImpl listNotAcc : listNotAccs) {
                String accRu1 = dataRow.existsAndNotEmpty("bs_mo_lb_stdacc_id") ? listNotAcc.getString("bs_mo_lb_stdacc_id") : "";
                String accRu2 = dataRow.existsAndNotEmpty("olbrule_code") ? listNotAcc.getString("olbrule_code") : "";
                String accRuAll = accRu1 + accRu2;
                if (accRuAll.equals(tempAll)) {
                    flag.set(false);
                }
            }

        }

        // With no match, mes.msg.1745 names the filled slot whose key matches, the last one found,
        // or an empty string when none matches.
        if (flag.get()) {
            String val = "";
            List<DataRowImpl> listNotAccs1 = accSubList.stream().filter(b -> b.existsAndNotEmpty("acclb_code")).collect(Collectors.toList());
            for (DataRow dataRow : list) {
                String temp1 = dataRow.existsAndNotEmpty("bs_mo_lb_stdacc_id") ? dataRow.getString("bs_mo_lb_stdacc_id") : "";
                String temp2 = dataRow.existsAndNotEmpty("olbrule_code") ? dataRow.getString("olbrule_code") : "";
                String tempAll = temp1 + temp2;

                for (DataRowImpl listNotAcc : listNotAccs1) {
                    String accRu1 = dataRow.existsAndNotEmpty("bs_mo_lb_stdacc_id") ? listNotAcc.getString("bs_mo_lb_stdacc_id") : "";
                    String accRu2 = dataRow.existsAndNotEmpty("olbrule_code") ? listNotAcc.getString("olbrule_code") : "";
                    String accRuAll = accRu1 + accRu2;
                    if (accRuAll.equals(tempAll)) {
                        val = listNotAcc.getString("acclb_code");
                    }
                }
            }

            String msg = messageHelper.getAsFormat("mes.msg.1745", val);
            throw new BusinessException(msg);
        }
    }

    /**
     * Handles label groups: when the scanned accessory belongs to a lb_grp, its whole group is
     * placed into matching empty slots of acc_sub_list and checked, and a fully filled list is
     * marked for submission.
     */
    private void disHtmlAccLbSubTypeGroup(final DataRow params) {

        if (params.notExistsOrIsEmpty("cur_acc_lbs")) {
            return;
        }

        if (params.notExistsOrIsEmpty("acc_sub_list")) {
            return;
        }
        DataTable accSubList = params.getObject("acc_sub_list", DataTable.class);
        if (accSubList.isEmpty()) {
            return;
        }
        DataTable curAccLbs = params.getObject("cur_acc_lbs", DataTable.class);
        if (curAccLbs.isEmpty()) {
            return;
        }
        String acclbCode = curAccLbs.get(0).getString("acclb_code");
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("acclb_code", acclbCode);

        String sql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date from mes_mo_lb_acclb where org_code=:org_code \n" +
                "and acclb_code = :acclb_code and mo_code = :mo_code";
        // The group comes from the scanned code's record in this order; without a record or a
        // lb_grp there is nothing to do.
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        if (null == dataRow) {
            return;
        }
        if (dataRow.notExistsOrIsEmpty("lb_grp")) {
            return;
        }
        // all accessory labels of the same group
        String sql1 = "select a.*,b.sub_lbtype_code from mes_mo_lb_acclb a\n" +
                "left join bs_mo_lb_stdacc b on  a.bs_mo_lb_stdacc_id = b.bs_mo_lb_stdacc_id \n" +
                "where a.org_code=:org_code and a.lb_grp = :lb_grp and a.mo_code = :mo_code";
        temp.setObject("lb_grp", dataRow.getString("lb_grp"));
        DataTable dts = masterDaoHelper.select(sql1, temp);
        // A group member already in acc_sub_list is reported as existing; the return in the lambda
        // only moves on to the next member.
        dts.forEach(b -> {
            List<DataRowImpl> list = accSubList.stream().filter(k -> k.existsAndNotEmpty("acclb_code") && k.getString("acclb_code").equals(b.getString("acclb_code"))).collect(Collectors.toList());
            if (list.isEmpty()) {
                return;
            }
            DataRow tempEx = new DataRowImpl();
            tempEx.setObject("acclb_code", list.get(0).getString("acclb_code"));
            String msg = messageHelper.getAsFormat("common.record.multi.column.exists", checkHelper.getColumnNameAndValue(tempEx, new String[]{"acclb_code"}));
            throw new BusinessException(msg);
        });
        // The group may be no larger than the whole list nor than its unfilled slots, so a group
        // of 3 with only 2 empty slots gives mes.msg.1773 with 3 and 2.
        if (dts.size() > accSubList.size()) {
            String msg = messageHelper.getAsFormat("mes.msg.1773", dts.size(), accSubList.size());
            throw new BusinessException(msg);
        }
        List<DataRowImpl> listCount = accSubList.stream().filter(b -> b.notExistsOrIsEmpty("acclb_code")).collect(Collectors.toList());
        if (dts.size() > listCount.size()) {
            String msg = messageHelper.getAsFormat("mes.msg.1773", dts.size(), listCount.size());
            throw new BusinessException(msg);
        }
        // fill the empty slots with the group's labels of the same sub label type
        DataTable accSubListTemp = new DataTable();
        // An empty slot takes the first group code of the same sub_lbtype_code not yet placed;
        // slots are written in place, so the lookup in accSubList sees earlier fills, and the
        // guard on the slot stops a second code going into it.
        accSubList.forEach(b -> {
            if (b.notExistsOrIsEmpty("acclb_code")) {
                String subLbtypeCode = b.getString("sub_lbtype_code");
                List<DataRowImpl> list = dts.stream().filter(k -> subLbtypeCode.equals(k.getString("sub_lbtype_code"))).collect(Collectors.toList());
                if (list.isEmpty()) {
                    return;
                }
                list.forEach(k -> {
                    if (b.existsAndNotEmpty("acclb_code")) {
                        return;
                    }
                    String acclbCodeTemp = k.getString("acclb_code");
                    List<DataRowImpl> list1 = accSubList.stream().filter(j -> acclbCodeTemp.equals(j.getString("acclb_code"))).collect(Collectors.toList());
                    if (list1.isEmpty()) {
                        b.setObject("acclb_code", k.getObject("acclb_code"));
                        accSubListTemp.add(b);
                    }
                });
            }
        });

        // Every group member must have found a slot, otherwise mes.msg.1773 compares the group
        // size with the slots filled.
        if (dts.size() > accSubListTemp.size()) {
            String msg = messageHelper.getAsFormat("mes.msg.1773", dts.size(), accSubListTemp.size());
            throw new BusinessException(msg);
        }
        DataTable accTemps = new DataTable();
        if (accSubListTemp.isNotEmpty()) {
            // Each filled slot is checked on its own by putting a one-row acc_lbs on params, and
            // the checked row with its bs_mo_lb_stdaccs is kept; acc_lbs is replaced again below.
            accSubListTemp.forEach(b -> {
                DataTable accLbsTemp = new DataTable();
                DataRowImpl tempAcc = new DataRowImpl();
                accLbsTemp.add(tempAcc);
                tempAcc.setObject("acclb_code", b.getObject("acclb_code"));
                params.setObject("acc_lbs", accLbsTemp);
                checkAccLb(params);
                DataTable accLbs = params.getObject("acc_lbs", DataTable.class);
                accTemps.add((DataRowImpl) accLbs.get(0));
            });
        }
        // When no empty slot is left, the whole list becomes acc_lbs and is_submit_lb is set so
        // disHtmlAccLb submits; otherwise acc_lbs becomes the group rows just checked, if there
        // are any.
        List<DataRowImpl> listCountTemp = accSubList.stream().filter(b -> b.notExistsOrIsEmpty("acclb_code")).collect(Collectors.toList());
        if (listCountTemp.size() == 0) {
            params.setObject("is_submit_lb", "y");
            params.setObject("acc_lbs", accSubList);
            return;
        }
        if (accTemps.isNotEmpty()) {
            params.setObject("acc_lbs", accTemps);
        }
    }

    /**
     * Runs the MAS checks on masParams, a separate row filled from params, so the rows that
     * initMasColumn and checkJob set there do not replace lb_info, mo_info or wp_info on params.
     */
    private void checkMasData(final DataRow params) {
        DataRow masParams = new DataRowImpl();
        masParams.addAll(params);

        initMasColumn(masParams);
        DataRow lbInfo = masParams.getObject("lb_info", DataRow.class);

        // the label must not be in an open transfer task
        String traSql = "select mtt.tra_task_code,mtt.tra_task_status from mes_mo_lb lb \n" +
                "join bs_mo_tpwp tp on tp.mo_tpwp_id =lb.mo_tpwp_id \n" +
                "join mas_tra_lb tlb on tlb.lb_code =lb.lb_code and tlb.org_code =lb.org_code \n" +
                "join mas_tra_task mtt on mtt.mo_code =tp.mo_code and mtt.wp_code =tp.wp_code and mtt.org_code =tp.org_code and tlb.tra_task_code =mtt.tra_task_code \n" +
                "where lb.lb_code =:lb_code \n" +
                "and lb.mo_code =:mo_code \n" +
                "and lb.org_code =:org_code \n" +
                "and tlb.tra_lb_status in (1,2)\n" +
                "and mtt.tra_task_status in (1,2)\n" +
                "and mtt.mas_audit_stat in (1,2)";

        // A matching transfer task for the label rejects the scan with mas.msg.0754 naming the
        // label, the task and the display name of its status.
        DataRow traData = masterDaoHelper.selectOne(traSql, lbInfo);
        if (traData != null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0754",
                    lbInfo.getString("lb_code"),
                    traData.getString("tra_task_code"),
                    columnMapHelper.getColumnValueName("tra_task_status", traData.getString("tra_task_status"))));
        }

        // The label's next procedure replaces wp_info on masParams before checkJob runs.
        DataRow wpInfo = getLbNextWp(lbInfo, masParams.getString("wp_code"));

        masParams.setObject("wp_info", wpInfo);
        checkJob(masParams);

        // wu_code may come from the caller or from the work record copied in checkJob; with a null
        // report row the skip_fifo branch in checkWuInfo has no effect here.
        if (masParams.existsAndNotEmpty("wu_code")) {
            checkWuInfo(masParams.getString("org_code"), masParams.getString("wu_code"), lbInfo.getString("lb_code"), null, wpInfo);
        }

        // The final public check gets its own row filled from params, not masParams, with
        // report_work_type 8.
        DataRow param = new DataRowImpl();
        param.addAll(params);
        param.setInt("report_work_type", 8);
        masReportWorkPublicFunService.masCheckData(param);
    }

    /**
     * Completes the next procedure with org_code, wp_name from bs_wp and, when a bs_wp_mas row
     * exists, wp_dt_type and wp_kind, which checkWuInfo reads.
     */
    private DataRow getLbNextWp(final DataRow lbInfo, final String wpCode) {
        DataRow lbNextWp = masReportWorkPublicFunService.getLbNextWp(lbInfo, wpCode);
        lbNextWp.setString("org_code", lbInfo.getString("org_code"));

        DataRow bsWp = checkHelper.checkData("bs_wp", lbNextWp, 9L);
        lbNextWp.setString("wp_name", bsWp.getString("wp_name"));
        DataRow bsWpMas = checkHelper.checkData("bs_wp_mas", lbNextWp, 0L);
        if (bsWpMas != null) {
            lbNextWp.setInt("wp_dt_type", bsWpMas.getInt("wp_dt_type"));
            lbNextWp.setInt("wp_kind", bsWpMas.getInt("wp_kind"));
        }

        return lbNextWp;
    }

    /**
     * Enforces the first-in-first-out rule per work unit. Units of procedures with wp_kind 2 and
     * units with is_bp "y" are exempt, and an is_bp other than "y" or "n" also checks nothing.
     */
    private void checkWuInfo(String orgCode, String wuCode, String lbCode, DataRow lbReportPrams, DataRow wpInfo) {
        if (wpInfo != null && wpInfo.getInt("wp_kind") == 2) {
            return;
        }

        DataRow wuParams = new DataRowImpl();
        wuParams.setString("org_code", orgCode);
        wuParams.setString("wu_code", wuCode);
        DataRow wuInfo = checkHelper.checkData("bs_wu", wuParams, 2097153L);
        if ("y".equals(wuInfo.getString("is_bp"))) {
            return;
        }
        // FIFO check against the last label reported on this work unit
        if ("n".equals(wuInfo.getString("is_bp"))) {
            String sql = "select mes_mo_lbwp_sub.* from mes_mo_lbwp_sub \n" +
                    "where mes_mo_lbwp_sub.wu_code =:wu_code\n" +
                    "and mes_mo_lbwp_sub.org_code=:org_code\n" +
                    "and mes_mo_lbwp_sub.lb_work_type <>3\n" +
                    "order by created_date desc\n";
            DataRow moLbwpSubPamras = new DataRowImpl();
            moLbwpSubPamras.setString("org_code", orgCode);
            moLbwpSubPamras.setString("wu_code", wuCode);
            // The newest work record on the unit, ignoring lb_work_type 3, decides; no record
            // means the unit is free.
            DataRow moLbwpSubRow = masterDaoHelper.selectOne(sql, moLbwpSubPamras);
            if (moLbwpSubRow == null) {
                return;
            }
            // The same label as the last one passes, and sets skip_fifo on lbReportPrams when one
            // is given.
            if (lbCode.equals(moLbwpSubRow.getString("lb_code"))) {
                if (lbReportPrams != null) {
                    lbReportPrams.setString("skip_fifo", "y");
                }
            } else {
                DataRow lbParams = new DataRowImpl();
                lbParams.setString("org_code", orgCode);
                lbParams.setString("mo_code", moLbwpSubRow.getString("mo_code"));
                lbParams.setString("lb_code", moLbwpSubRow.getString("lb_code"));
                DataRow lbInfo = selMoLbInfo(lbParams);
                if (lbInfo == null) {
                    return;
                }
                // The previous label does not block when it no longer exists, has wp_flow_stat 1
                // or wp_rs 0, has zero wp_flow_qty while the record's wp_flow_stat is 1, or has
                // passed its full quantity. lb_qty 100 with wp_pass_qty 60 and none of the other
                // cases gives mas.msg.0588 naming the unit and that label.
                if (lbInfo.getInt("wp_flow_stat") == 1 || lbInfo.getInt("wp_rs") == 0) {
                    return;
                }
                if (NumberUtils.equal(lbInfo.getNumeric("wp_flow_qty"), BigDecimal.ZERO) && moLbwpSubRow.getInt("wp_flow_stat") == 1) {
                    return;
                }
                if (NumberUtils.equal(lbInfo.getNumeric("wp_pass_qty"), lbInfo.getNumeric("lb_qty"))) {
                    return;
                }
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0588", wuCode, lbInfo.getString("lb_code")));
            }
        }
    }

    /**
     * Loads the label with the MAS check type; checkWuInfo treats a null result as no blocking
     * label.
     */
    private DataRow selMoLbInfo(DataRow param) {
        DataRow lbParams = new DataRowImpl();
        lbParams.setString("org_code", param.getString("org_code"));
        lbParams.setString("mo_code", param.getString("mo_code"));
        lbParams.setString("lb_code", param.getString("lb_code"));
        DataRow lbRow = checkHelper.checkData("mes_mo_lb", lbParams, 262145L);
        return lbRow;
    }

    /**
     * Reloads lb_info and mo_info with MAS-specific check types and takes wp_prog_info and
     * mo_tpwp_id from wp_info; lb_info, mo_info and wp_info must already be on the row.
     */
    private void initMasColumn(DataRow params) {

        DataRow lbInfo = params.getObject("lb_info", DataRow.class);
        DataRow moInfo = params.getObject("mo_info", DataRow.class);
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);

        DataRow lbP = new DataRowImpl();
        lbP.setString("org_code", lbInfo.getString("org_code"));
        lbP.setString("mo_code", lbInfo.getString("mo_code"));
        lbP.setString("lb_code", lbInfo.getString("lb_code"));
        DataRow lbInfoMas = checkHelper.checkData("mes_mo_lb", lbP, 262145L);
        params.setObject("lb_info", lbInfoMas);

        DataRow moP = new DataRowImpl();
        moP.setString("org_code", moInfo.getString("org_code"));
        moP.setString("mo_code", moInfo.getString("mo_code"));
        DataRow moInfoMas = checkHelper.checkData("bs_mo", moP, BsCheckType.BsMo.GET_MO_MAS_DATA);
        params.setObject("mo_info", moInfoMas);

        DataRow bsMoProgWp = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        params.setObject("wp_prog_info", bsMoProgWp);
        params.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
    }

    /**
     * Fills the work data from the label's current work record when masp0008 is 1, and runs the
     * job check for orders with use_job "y" in either case.
     */
    private void checkJob(DataRow params) {
        DataRow moInfo = params.getObject("mo_info", DataRow.class);
        DataRow lbInfo = params.getObject("lb_info", DataRow.class);
        params.setInt("report_work_type", 8);
        int masp0008 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "masp0008", true);

        if (masp0008 == 1) {
            // With masp0008 equal to 1 the label must have lb_stat 1, otherwise mas.msg.0667 names
            // the label and its status.
            if (lbInfo.getInt("lb_stat") != 1) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0667",
                        lbInfo.getString("lb_code"), columnMapHelper.getColumnValueName("lb_stat", lbInfo.getInt("lb_stat"))));
            }

            String lbwpSubSql = "select mes_mo_lbwp_sub.* from mes_mo_lbwp_sub\n" +
                    "where mes_mo_lbwp_sub.org_code =:org_code\n" +
                    "and mes_mo_lbwp_sub.lbwp_id =:lbwp_id\n";
            DataRow lbwpSubParam = new DataRowImpl();
            lbwpSubParam.setString("org_code", lbInfo.getString("org_code"));
            lbwpSubParam.setString("lbwp_id", lbInfo.getString("lbwp_id"));
            DataRow lbwp = masterDaoHelper.selectOne(lbwpSubSql, lbwpSubParam);

            // These codes overwrite any the caller set, and the wu_code set here is the one
            // checkMasData then passes to checkWuInfo.
            params.setString("wc_code", lbwp.getString("wc_code"));
            params.setString("team_code", lbwp.getString("team_code"));
            params.setString("wu_code", lbwp.getString("wu_code"));
            params.setString("dev_code", lbwp.getString("dev_code"));
            params.setString("mo_job_dt_code", lbwp.getString("mo_job_dt_code"));

            if ("y".equals(moInfo.getString("use_job"))) {
                params.setString("batch", "n");
                params.setString("scan_lb_code", "n");
                // The job check is told this is a single non-batch report of the label's full
                // quantity, so lb_qty 40 sets cur_report_qty 40.
                params.setNumeric("cur_report_qty", lbInfo.getNumeric("lb_qty"));
                masJobWorkService.checkJob(params);
            }
        } else {
            if ("y".equals(moInfo.getString("use_job"))) {
                params.setString("batch", "n");
                params.setString("scan_lb_code", "n");
                params.setNumeric("cur_report_qty", lbInfo.getNumeric("lb_qty"));
                masJobWorkService.checkJob(params);
            }
        }
    }

    /**
     * Swaps in cur_acc_lbs so checkAccLb validates only the newly scanned rows, then puts a new
     * table with the earlier acc_lbs rows back under acc_lbs.
     */
    private void disHtmlAccLbCheck(final DataRow params) {
        DataTable temp = new DataTable();
        DataTable accLbs = params.getObject("acc_lbs", DataTable.class);
        temp.addRows(accLbs.getRows());
        DataTable curAccLbs = params.getObject("cur_acc_lbs", DataTable.class);
        params.setObject("acc_lbs", curAccLbs);
        checkAccLb(params);
        params.setObject("acc_lbs", temp);
    }

    /**
     * A repeated scan, flagged by is_exists "y", is rejected only when the order's phase has
     * mesp0125 2; the message then names current_lb_code as the existing acclb_code.
     */
    private void disHtmlAccLbExists(final DataRow params) {
        if (params.notExistsOrIsEmpty("is_exists")) {
            return;
        }
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
        int mesp0125 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0125", false);
        if ("y".equals(params.getString("is_exists")) && mesp0125 == 2) {
            DataRow temp = new DataRowImpl();
            temp.setObject("acclb_code", params.getObject("current_lb_code"));
            String msg = messageHelper.getAsFormat("common.record.multi.column.exists", checkHelper.getColumnNameAndValue(temp, new String[]{"acclb_code"}));
            throw new BusinessException(msg);
        }
    }

    private void disHtmlMainLb(final DataRow params) {
        // A main label takes the manual path when wp_code or mo_code is missing or
        // is_auto_generate_lb is "n"; with "y" the accessories are generated and submitted in one
        // go; any other value with both codes present does nothing.
        if ("scan_lb_code".equals(params.getString("scan"))) {
            boolean flag1 = params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code");
            boolean flag2 = "n".equals(params.getString("is_auto_generate_lb"));
            if (flag1 | flag2) {
                // acc_lbs is removed so the manual path checks the main label without accessory
                // rows.
                if (params.existsAndNotEmpty("acc_lbs")) {
                    params.remove("acc_lbs");
                }
                // getMoLbwpSub fills work data from the label's last report before checkLb and
                // checkMasData read the context.
                getMoLbwpSub(params);
                checkLb(params);
                params.setString("is_currency_wp_scan", "y");

                checkMasData(params);

                return;
            }

            if ("y".equals(params.getString("is_auto_generate_lb"))) {
                // The auto path fills acc_lbs with generated codes, validates them, runs the MAS
                // checks and submits, then flags is_submit_lb for the caller.
                disHtmlMainLbCreAcc(params);
                checkAccLb(params);
                checkMasData(params);
                submitLb(params);
                params.setString("is_submit_lb", "y");
            }
        }
    }


    /**
     * Takes the first main label and, when the order's phase has a non-zero masp0008, loads master
     * rows for each work value of the label's newest work record that the caller did not give,
     * putting them on params as *_info.
     */
    private void getMoLbwpSub(DataRow params) {
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        String lbSql = "select mes_mo_lb.org_code,mes_mo_lb.mo_code,mes_mo_lb.lb_code from mes_mo_lb where org_code=:org_code and lb_code=:lb_code ";
        DataRow lbParams = new DataRowImpl();
        lbParams.setString("org_code", params.getString("org_code"));
        lbParams.setString("lb_code", curLbs.get(0).getString("lb_code"));
        DataRow lbInfo = masterDaoHelper.selectOne(lbSql, lbParams);
        if (lbInfo == null) {
            return;
        }

        DataRow moInfo = checkHelper.checkData("bs_mo", lbInfo, 1L);
        int masp0008 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "masp0008", true);
        if (masp0008 == 0) {
            return;
        }

        // take over the work data of the label's last report where not given
        String sql = "select mes_mo_lbwp_sub.org_code,mes_mo_lbwp_sub.mo_job_dt_code,mes_mo_lbwp_sub.wc_code,mes_mo_lbwp_sub.team_code,mes_mo_lbwp_sub.wu_code,mes_mo_lbwp_sub.dev_code\n" +
                "from mes_mo_lbwp_sub\n" +
                "where mes_mo_lbwp_sub.org_code =:org_code and mes_mo_lbwp_sub.lb_code =:lb_code\n" +
                "order by created_date desc\n";
        DataRow moLbwpSubPamras = new DataRowImpl();
        moLbwpSubPamras.setString("org_code", lbInfo.getString("org_code"));
        moLbwpSubPamras.setString("lb_code", lbInfo.getString("lb_code"));
        DataRow moLbwpSubRow = masterDaoHelper.selectOne(sql, moLbwpSubPamras);
        if (moLbwpSubRow == null) {
            return;
        }

        if (params.notExistsOrIsEmpty("mo_job_dt_code") && moLbwpSubRow.existsAndNotEmpty("mo_job_dt_code")) {
            DataRow masMoJobDtParam = new DataRowImpl();
            masMoJobDtParam.setString("org_code", moLbwpSubRow.getString("org_code"));
            masMoJobDtParam.setString("mo_job_dt_code", moLbwpSubRow.getString("mo_job_dt_code"));
            DataRow masMoJobDtRow = checkHelper.checkData("mas_mo_job_dt", masMoJobDtParam, 1L);
            params.setObject("mas_mo_job_dt_info", masMoJobDtRow);
        }

        if (params.notExistsOrIsEmpty("wc_code") && moLbwpSubRow.existsAndNotEmpty("wc_code")) {
            DataRow wcParam = new DataRowImpl();
            wcParam.setString("org_code", moLbwpSubRow.getString("org_code"));
            wcParam.setString("wc_code", moLbwpSubRow.getString("wc_code"));
            DataRow wcRow = checkHelper.checkData("bs_wc", wcParam, 9L);
            params.setObject("wc_info", wcRow);
        }

        if (params.notExistsOrIsEmpty("team_code") && moLbwpSubRow.existsAndNotEmpty("team_code")) {
            DataRow teamParam = new DataRowImpl();
            teamParam.setString("org_code", moLbwpSubRow.getString("org_code"));
            teamParam.setString("team_code", moLbwpSubRow.getString("team_code"));
            DataRow teamRow = checkHelper.checkData("bs_team", teamParam, 9L);
            params.setObject("team_info", teamRow);
        }

        // Only the work unit also sets its code on params; a unit that cannot be loaded leaves
        // wu_info null.
        if (params.notExistsOrIsEmpty("wu_code") && moLbwpSubRow.existsAndNotEmpty("wu_code")) {
            DataRow wuParam = new DataRowImpl();
            wuParam.setString("org_code", moLbwpSubRow.getString("org_code"));
            wuParam.setString("wu_code", moLbwpSubRow.getString("wu_code"));
            DataRow wuRow = checkHelper.checkData("bs_wu", wuParam, 0L);
            if (wuRow != null) {
                params.setObject("wu_info", wuRow);
                params.setString("wu_code", wuRow.getString("wu_code"));
            } else {
                params.setObject("wu_info", null);
            }

        }

        if (params.notExistsOrIsEmpty("dev_code") && moLbwpSubRow.existsAndNotEmpty("dev_code")) {
            DataRow devParam = new DataRowImpl();
            devParam.setString("org_code", moLbwpSubRow.getString("org_code"));
            devParam.setString("dev_code", moLbwpSubRow.getString("dev_code"));
            DataRow devRow = checkHelper.checkData("bs_dev", devParam, 0L);
            params.setObject("dev_info", devRow);
        }
    }

    /**
     * Builds acc_lbs from the procedure's standard slots when the caller sent none, then, with
     * auto generation on, generates one code per row and writes it into acclb_code.
     */
    private void disHtmlMainLbCreAcc(final DataRow params) {
        if (params.notExistsOrIsEmpty("acc_lbs")) {
            // checkLb is run for wp_info; without it or its acc_lbs, mes.msg.1791 names the
            // procedure, after acc_lbs has been set to an empty table.
            checkLb(params);
            boolean flag = false;
            if (params.notExistsOrIsEmpty("wp_info")) {
                flag = true;
            }

            DataRow wpInfo = params.getObject("wp_info", DataRow.class);
            if (wpInfo == null || wpInfo.notExistsOrIsEmpty("acc_lbs")) {
                flag = true;
            }
            DataTable accLbs = new DataTable();
            params.setObject("acc_lbs", accLbs);
            if (flag) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1791", params.getString("wp_code")));
            }
            List<DataRowImpl> list = wpInfo.getObject("acc_lbs", List.class);
            list.forEach(b -> {
                accLbs.add(b);
            });
        }

        DataTable accLbs = params.getObject("acc_lbs", DataTable.class);
        if ("y".equals(params.getString("is_auto_generate_lb"))) {
            DataRow temp = new DataRowImpl();
            temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code", "acc_lbs"});
            temp.setObject("diy_type", 3);
            // lbCreate with diy_type 3 runs the accessory checks and generateLbCode on temp, so
            // params itself gains no row or diy_qty.
            DataRow result = lbCreate(temp);
            List newAccLbs = result.getObject("new_acc_lbs", List.class);
            // Generated codes come grouped per bs_mo_lb_stdacc_id, in the order each id first
            // appears in acc_lbs, so they are handed out to the rows in that same order.
            int codeIndex = 0;
            // Trace for ids A, B, A with codes [a1, a2, b1]: id A gives rows 0 and 2 the codes a1
            // and a2, then id B gives row 1 the code b1.
            List<String> doneStdaccIds = new ArrayList<>();
            for (int i = 0; i < accLbs.size(); i++) {
                String stdaccId = accLbs.get(i).getString("bs_mo_lb_stdacc_id");
                if (doneStdaccIds.contains(stdaccId)) {
                    continue;
                }
                doneStdaccIds.add(stdaccId);
                for (int j = 0; j < accLbs.size(); j++) {
                    DataRow dataRow = accLbs.get(j);
                    if (StringUtils.equals(stdaccId, dataRow.getString("bs_mo_lb_stdacc_id"))) {
                        dataRow.setObject("acclb_code", newAccLbs.get(codeIndex++));
                    }
                }
            }
        }
    }

    /**
     * Returns the order's schedule row for the given work unit on the given procedure, or null
     * when none matches; the condition on c.wp_code excludes rows whose procedure has no bs_wp
     * entry.
     */
    public DataRow getTpwpWuData(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "wu_code"}, 3L);
        String sql = "select a.* from bs_mo_sched_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                "and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" +
                "where a.org_code = :org_code and a.mo_code =:mo_code \n" +
                "and a.wu_code =:wu_code and c.wp_code = :wp_code ";
        return masterDaoHelper.selectOne(sql, params);
    }

    /**
     * When org, order and procedure codes are all present, loads the order with check type 1L
     * combined by bitOr with GET_ACC_MO_WP_OLBRULE and copies mo_wp_olbrule_code and its regex
     * onto params, or sets both to null when the order has none.
     */
    private void getAccMoWpOlbrule(DataRow params) {
        if (!params.notExistsOrIsEmpty("org_code") && !params.notExistsOrIsEmpty("wp_code")
                && !params.notExistsOrIsEmpty("mo_code")) {
            DataRow in = new DataRowImpl();
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setObject("wp_code", params.getObject("wp_code"));
            BigInteger moCheckType = CoreUtils.bitOr(new Object[]{1L, BsCheckType.BsMo.GET_ACC_MO_WP_OLBRULE});
            DataRow moDb = checkHelper.checkData("bs_mo", in, moCheckType);
            if (moDb.notExistsOrIsEmpty("mo_wp_olbrule_code")) {
                params.setNull("mo_wp_olbrule_code");
                params.setNull("mo_wp_olbrule_code_regex");
            } else {
                params.setObject("mo_wp_olbrule_code_regex", moDb.getObject("mo_wp_olbrule_code_regex"));
                params.setObject("mo_wp_olbrule_code", moDb.getObject("mo_wp_olbrule_code"));
            }
        }
    }

}
