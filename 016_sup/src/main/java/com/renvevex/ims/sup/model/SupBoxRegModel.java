/*
 * Registers supplier boxes in sup_box_reg, packs lpns into them through sup_box_lpn, and serves
 * box and lpn label printing. Grid inserts of the master model are marked applied in
 * beforeUpdateRow and written by afterUpdate, which can create up to 999 boxes at once with
 * generated codes. packingLpn only validates one scanned lpn and writes nothing; closeBox writes
 * the box, its sup_box_lpn rows and the used flags on sup_lpn_reg in one transaction. When
 * supUtilService.getUser returns a row, reads are limited to boxes of the current user's
 * suppliers: through USER_NAME_ in model selects, and through getSupAccFilter in the hand-written
 * queries. The print endpoints assemble label rows with a numbered lpn detail table, and the
 * update endpoints then raise print counters.
 */
package com.renvevex.ims.sup.model;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.sup.SupUtilService;
import com.renvevex.ims.common.util.SupServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.sup.service.SupService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Master model for sup_box_reg with one sub model, sup_box_lpn. The protected hooks and the
 * request-mapped endpoints share the injected services below and the inherited helpers
 * (checkHelper, masterDaoHelper, messageHelper, requestHelper), so each endpoint runs its own SQL
 * rather than going through the model's select.
 */
@DataModel("sup/supBoxReg")
public class SupBoxRegModel extends MasterDataModel {
    /**
     * Fixed-param key written by beforeSelect and read by the select provider in the constructor.
     * It holds current_user_code when supUtilService.getUser returns a row and "" otherwise, and
     * only a non-empty value adds the supplier filter.
     */
    private final String USER_NAME_ = "__user_name__";
    @Autowired
    private BsService bsService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private SupUtilService supUtilService;
    @Autowired
    private SupService supService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private SupServiceIntercept supServiceIntercept;

    /**
     * Sets up the model code, the base select, the per-request select provider, the defaults for
     * new rows, the org_code verification rule and the sup_box_lpn sub model, in that order.
     */
    public SupBoxRegModel() {
        setModelCode("sup_box_reg");
        // lpn and lpn_qty are aliases of box_code and m_qty, so box rows can feed the same label
        // fields as lpn rows. The 0.0000001 and '' columns give each result row the keys box_qty,
        // mtrl_qtys, auto_box_code and the rest, which afterUpdate and closeBox later read from
        // rows sent back. sup_user is 'y' only when bs_sup_acc has a row for the box's supplier
        // and the current user.
        setBaseSelectSql("select sup_box_reg.*, sup_box_reg.box_code as lpn,sup_box_reg.m_qty lpn_qty,\n"
                + "ims_user.user_name print_name,\n"
                + "bs_mtrl.mtrl_name,\n"
                + "bs_mtrl.mtrl_desc,\n"
                + "bs_sup.sup_name,\n"
                + "ims_org.org_name,\n"
                + "0.0000001 as box_qty,\n"
                + "0.0000001 as auto_off_box_mtrl_qtys,\n"
                + "0.0000001 as mtrl_qtys,\n"
                + "0.0000001 as auto_off_lpn_qty,\n"
                + "0.0000001 as boxed_mtrl_qtys,\n"
                + "0.0000001 as boxed_lpn_qty,\n"
                + "'' as auto_box_code,\n"
                + "'' as auto_print_box_label,\n"
                + "(case when bs_sup_acc.user_code is not null then N'y' else N'n' end) as sup_user,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from sup_box_reg\n"
                + "left join bs_mtrl on sup_box_reg.mtrl_code = bs_mtrl.mtrl_code\n"
                + "and sup_box_reg.org_code = bs_mtrl.org_code\n"
                + "left join bs_sup on sup_box_reg.sup_code = bs_sup.sup_code\n"
                + "left join ims_user on ims_user.user_code = sup_box_reg.print_by\n"
                + "left join ims_org on sup_box_reg.org_code = ims_org.org_code\n"
                + "left join vi_created_name on sup_box_reg.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on sup_box_reg.updated_by=vi_updated_name.user_code\n"
                + "left join bs_sup_acc on sup_box_reg.sup_code = bs_sup_acc.sup_code and bs_sup_acc.user_code =:current_user_code");
        // Runs per select after beforeSelect has filled USER_NAME_. The base SQL has no where
        // clause, so the provider appends " where exists"; the hand-written queries below use
        // getSupAccFilter, which starts with " and".
        setBaseSelectSqlProvider(eventObject -> {
            // A missing key is treated like "", so a select that never passed through beforeSelect
            // gets no supplier filter.
            String userName = eventObject.getFixedParams().exists(USER_NAME_) ? eventObject.getFixedParams().getString(
                USER_NAME_) : "";
            StringBuilder stringBuilder = new StringBuilder(getBaseSelectSql());
            // supplier users only see boxes of their own suppliers
            if (userName.length() > 0) {
                // exists keeps each box once even when several bs_sup_acc rows match, and
                // :current_user_code is the same parameter that the left join in the base SQL
                // binds.
                stringBuilder.append(
                    " where exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= sup_box_reg.sup_code and bs_sup_acc.user_code=:current_user_code)\n");
                return stringBuilder.toString();
            }
            // Users for whom beforeSelect stored "" get the unfiltered base SQL.
            return getBaseSelectSql();
        });
        // New rows start unprinted, with both auto_box_code and auto_print_box_label set to "y",
        // and sup_user comes from the same supplier-power check the service applies elsewhere.
        setDefaultValueProvider(values -> {
            values.setString("is_print", "n");
            values.setString("auto_box_code", "y");
            values.setString("auto_print_box_label", "y");

            values.setString("sup_user", supService.checkUserSupPower().getString("sup_user"));
        });

        // Ties org_code to the ims_org table through UpdateRelationVerificationRule, with flags
        // from CoreUtils.bitOr(9L).
        addVerificationRule(new UpdateRelationVerificationRule(
            "org_code",
            "ims_org",
            CoreUtils.bitOr(9L)
        ));

        // Child rows of a box: each sup_box_lpn row pairs one box_code with one lpn.
        SubDataModel supBoxLpn = new SubDataModel("sup_box_lpn");
        // Material and quantity come from sup_lpn_reg through the lpn, not from sup_box_lpn
        // itself; the where clause binds :box_code, so only the current box's lpns are listed.
        supBoxLpn.setBaseSelectSql("select sup_box_lpn.* ,\n"
                + "ims_org.org_name,\n"
                + "sup_lpn_reg.mtrl_code,\n"
                + "sup_lpn_reg.sup_mtrl_code,\n"
                + "sup_lpn_reg.lpn_qty,\n"
                + "bs_mtrl.mtrl_name,\n"
                + "bs_mtrl.mtrl_desc,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from sup_box_lpn \n"
                + "left join sup_lpn_reg on sup_box_lpn.lpn = sup_lpn_reg.lpn \n"
                + "left join bs_mtrl on sup_lpn_reg.mtrl_code = bs_mtrl.mtrl_code and bs_mtrl.org_code = sup_lpn_reg.org_code\n"
                + "left join ims_org on sup_box_lpn.org_code = ims_org.org_code\n"
                + "left join vi_created_name on sup_box_lpn.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on sup_box_lpn.updated_by=vi_updated_name.user_code\n"
                + "where sup_box_lpn.box_code=:box_code\n");

        // Registers the sub model with this master model.
        add(supBoxLpn);
    }

    /**
     * Prepares USER_NAME_ for the select provider. A null getUser clears it, so the select is
     * unfiltered; any user row stores current_user_code, which turns on the supplier filter.
     */
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        DataRow dataRow = supUtilService.getUser();
        if (dataRow == null) {
            fixedParams.setString(USER_NAME_, "");
        } else {
            // Reuses current_user_code already present in fixed params, the same value the SQL
            // binds for :current_user_code.
            String userCode = fixedParams.getString("current_user_code");
            fixedParams.setString(USER_NAME_, userCode);
        }

    }

    /**
     * Guards master inserts and deletes before the framework applies rows. Sub model rows only
     * reach the delete check.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Base checks run first, so the checks below see a row that has already passed them.
        super.beforeUpdateRow(event);
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            // Only master inserts require the caller to pass checkSupUser; updates and sub model
            // rows skip it.
            supUtilService.checkSupUser();
        }

        // inserts of the master model are written in afterUpdate
        boolean isInsert = event.getModel() == this && "insert".equals(event.getUpdateType());
        // Marking the row applied stops the framework from inserting it; afterUpdate then expands
        // it into one or more sup_box_reg rows.
        if (isInsert) {
            event.setApplied(true);
        }
        DataRow row = event.getCurrentRow();

        // Applies to deletes of any model handled here, and it always looks up sup_box_reg by the
        // row's box_code.
        if ("delete".equals(event.getUpdateType())) {

            DataRowImpl checkParams = new DataRowImpl();
            // getStringOrOld supplies box_code even when the delete row carries only the old value
            // of the column.
            checkParams.setString("box_code", DataRowUtils.getStringOrOld(row, "box_code"));
            checkParams.setString("model_code", "sup_box_reg");
            checkParams.setLong("check_type", 1L);
            // checkData returns the stored box row, whose is_print and lpn_count decide whether
            // the delete may go on.
            DataRow supBoxReg = checkHelper.checkData(checkParams);
            // printed boxes or boxes holding lpns cannot be deleted
            if ("y".equals(supBoxReg.getString("is_print")) || NumberUtils.greater(supBoxReg.getNumeric("lpn_count"),
                0)) {
                // Aborts the whole update with message sup.msg.0068 formatted with the box code,
                // e.g. a box with is_print "y" or lpn_count 3 is kept.
                throw new SystemException(
                    messageHelper.getAsFormat("sup.msg.0068", supBoxReg.getString("box_code")));
            }
        }

    }

    /**
     * Expands the first master insert of the batch into stored rows. That row's m_qty is read as
     * the number of boxes to create, between 1 and 999. Either box codes are generated and each
     * box gets box_qty, or one box is stored with the entered code. The new rows are returned
     * under "rows".
     */
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        // Only the first row's update type is tested. A table whose first row is a delete returns
        // here before any insert is handled.
        DataRow lpnRegParams = dataTable.get(0);
        if ("delete".equals(lpnRegParams.getString("_update_type_"))) {
            return;
        }
        // Initial capacities only; both lists hold at most addCount rows.
        List<DataRow> needAddRows = new ArrayList<>(DataRowUtils.getIntOrDef(lpnRegParams, "m_qty", 0));
        List<DataRow> logAddRows = new ArrayList<>(DataRowUtils.getIntOrDef(lpnRegParams, "m_qty", 0));
        DataRow firstAddRow = null;
        int addCount = 0;
        // The loop keeps only the first insert row; later insert rows are neither counted nor
        // written here.
        for (DataRow dataRow : dataTable.getRows()) {
            if ("insert".equals(dataRow.getString("_update_type_")) && firstAddRow == null) {
                addCount = dataRow.getNumeric("m_qty").intValue();
                // m_qty is cleared once it has been read as the count; each box row gets its own
                // m_qty from box_qty below. intValue drops any fraction, so 2.7 becomes 2.
                dataRow.setNull("m_qty");
                firstAddRow = dataRow;
            }
        }
        // No insert in the batch means nothing to write.
        if (firstAddRow == null) {
            return;
        }
        // Reported with common.column.value.range.error and the field label sup.msg.0013. For
        // example, 0 or 1000 boxes are refused, while 1 and 999 pass.
        if (addCount > 999 || addCount < 1) {
            throw new SystemException(
                messageHelper.getAsFormat("common.column.value.range.error", messageHelper.get("sup.msg.0013"), 1,
                    999)
            );
        }
        // generate box codes when none was entered
        if (firstAddRow.existsAndIsEmpty("box_code")) {

            List<String> codes = null;
            if (firstAddRow != null) {
                // The organisation's bsp124 parameter names the label rule used to generate box
                // codes; the same lookup is made in closeBox.
                String prmValue = bsOrgPrmService.getString(firstAddRow.getString("org_code"), "bsp124",
                        true);
                DataRow params = new DataRowImpl();
                params.setString("label_rule_code", prmValue);
                params.setInt("count", addCount);
                params.setString("mtrl_code", firstAddRow.getString("mtrl_code"));
                params.setString("sup_code", firstAddRow.getString("sup_code"));
                params.setString("org_code", firstAddRow.getString("org_code"));
                // One call asks for addCount codes at once. The loop below takes them in order and
                // needs at least addCount of them.
                codes = bsService.createLabelCode(params);
                int index = 0;
                // Planned total if every box is full, e.g. box_qty 100 and addCount 3 give 300.
                BigDecimal isMtrlQtys = NumberUtils.multiply(firstAddRow.getNumeric("box_qty"), addCount);
                // Each box is a full copy of firstAddRow with its own code and m_qty equal to
                // box_qty. The copy keeps firstAddRow's insert update type, so every pass adds one
                // box row and one log row.
                for (int i = 0; i < addCount; i++) {
                    DataRowImpl dataRow = new DataRowImpl();
                    dataRow.addAll(firstAddRow);
                    if ("insert".equals(dataRow.getString("_update_type_"))) {
                        dataRow.setString("box_code", codes.get(index++));
                        dataRow.setNumeric("m_qty", dataRow.getNumeric("box_qty"));
                        needAddRows.add(dataRow);

                        // One ims log row of type "a" per box, keyed by the new box code and
                        // carrying the whole box row.
                        DataRow logRow = new DataRowImpl();
                        logRow.setString("log_type", "a");
                        logRow.setString("doc_code", dataRow.getString("box_code"));
                        logRow.setObject("log_data", dataRow);
                        logAddRows.add(logRow);
                    }
                }

                // the last box takes the remaining quantity
                if (NumberUtils.greater(isMtrlQtys, firstAddRow.getNumeric("mtrl_qtys"))) {
                    // Example: box_qty 100, 3 boxes and mtrl_qtys 250 give 300 > 250, so the last
                    // box's m_qty becomes 250 - 100 × 2 = 50, while the first two keep 100. When
                    // the total fits, every box keeps box_qty.
                    DataRow dataRow = needAddRows.get(addCount - 1);
                    BigDecimal boxQty = NumberUtils.multiply(dataRow.getNumeric("box_qty"), addCount - 1);
                    BigDecimal mtrlQtys = NumberUtils.subtract(dataRow.getNumeric("mtrl_qtys"), boxQty);
                    dataRow.setNumeric("m_qty", mtrlQtys);
                }
                // Boxes are inserted before their log rows, all in the same update.
                masterDaoHelper.insertTable("sup_box_reg", needAddRows);
                masterDaoHelper.insertImsLog(logAddRows);
            }
        } else {
            // A box code was entered, so exactly one box is stored, whatever addCount was, once it
            // has passed the range check. That box's m_qty is box_qty.
            DataRowImpl dataRow = new DataRowImpl();
            dataRow.addAll(firstAddRow);
            dataRow.setNumeric("m_qty", dataRow.getNumeric("box_qty"));
            needAddRows.add(dataRow);
            DataRow logRow = new DataRowImpl();
            logRow.setString("log_type", "a");
            logRow.setString("doc_code", dataRow.getString("box_code"));
            logRow.setObject("log_data", dataRow);
            logAddRows.add(logRow);
            masterDaoHelper.insertTable("sup_box_reg", needAddRows);
            masterDaoHelper.insertImsLog(logAddRows);
        }

        // Returns the stored rows with their codes and quantities, so the client can show the
        // generated boxes.
        result.setObject("rows", needAddRows);
    }

    /**
     * Endpoint that closes a packed box in one transaction. Only the first row of add_new_popup is
     * used, as the box header; packing_lpn lists the lpns to put in it.
     */
    @ResponseBody
    @RequestMapping(value = "/closeBox", method = RequestMethod.POST)
    @MasterTransactional
    public DataRow closeBoxBtn(@RequestBody final Params params) {
        DataTable addNewPopup = params.getObject("add_new_popup", DataTable.class);
        DataTable packingLpn = params.getObject("packing_lpn", DataTable.class);

        // get(0) expects add_new_popup to hold at least one row.
        DataRowImpl dataRow = addNewPopup.getRows().get(0);
        return closeBox(packingLpn, dataRow);
    }

    /**
     * Writes a box and its lpn pairings. With auto_box_code "y", a new box gets a generated code.
     * Otherwise the existing box named by box_code is repacked: its old sup_box_lpn rows are
     * replaced and its header is updated. In both cases, lpns sent with is_lpn_used "n" are
     * switched to "y" in sup_lpn_reg. The header row, now holding global_id, is returned in
     * "rows".
     */
    private DataRow closeBox(DataTable dataTable, DataRow addNewPopup) {
        DataRowImpl result = new DataRowImpl();
        List<DataRow> needAddRows = new ArrayList<>(16);
        List<DataRow> addNewPopups = new ArrayList<>(16);
        List<DataRow> logAddRows = new ArrayList<>(16);

        // lpns to be marked as used
        DataTable supLpnReg = new DataTable();

        if (addNewPopup != null) {
            // The box quantity and lpn count come from the client's running totals,
            // boxed_mtrl_qtys and boxed_lpn_qty, not from a recount of the lpns.
            addNewPopup.setNumeric("m_qty", addNewPopup.getNumeric("boxed_mtrl_qtys"));
            addNewPopup.setNumeric("lpn_count", addNewPopup.getNumeric("boxed_lpn_qty"));
            addNewPopup.setString("is_print", "n");
            // New-box branch: the code is generated by the bsp124 label rule, just as in
            // afterUpdate, but only one code is asked for.
            if ("y".equals(addNewPopup.getString("auto_box_code"))) {
                String prmValue = bsOrgPrmService.getString(addNewPopup.getString("org_code"),
                        "bsp124", true);
                DataRow params = new DataRowImpl();
                params.setString("label_rule_code", prmValue);
                params.setInt("count", 1);
                params.setString("mtrl_code", addNewPopup.getString("mtrl_code"));
                params.setString("sup_code", addNewPopup.getString("sup_code"));
                params.setString("org_code", addNewPopup.getString("org_code"));

                addNewPopup.setString("box_code", bsService.createLabelCode(params).get(0));
                // One sup_box_lpn row per submitted lpn, each carrying the new box code and the
                // popup's org_code.
                for (DataRow lpnRow : dataTable.getRows()) {
                    DataRowImpl dataRow1 = new DataRowImpl();
                    dataRow1.setString("org_code", addNewPopup.getString("org_code"));
                    dataRow1.setString("box_code", addNewPopup.getString("box_code"));
                    dataRow1.setString("lpn", lpnRow.getString("lpn"));

                    // Only lpns not yet used are updated, each with the current user and server
                    // time as used_by and used_date. The old_ columns carry the values as read and
                    // the plain columns the new ones, the form updateTable takes here.
                    if ("n".equals(lpnRow.getString("is_lpn_used"))) {
                        DataRowImpl supLpnRegRow = new DataRowImpl();
                        supLpnRegRow.setString("lpn", lpnRow.getString("lpn"));
                        supLpnRegRow.setString("old_lpn", lpnRow.getString("lpn"));
                        supLpnRegRow.setString("old_is_lpn_used", "n");
                        supLpnRegRow.setString("is_lpn_used", "y");
                        supLpnRegRow.setObject("old_used_by", lpnRow.getObject("used_by"));
                        // requireNonNull fails fast with a NullPointerException when the request
                        // has no user.
                        supLpnRegRow.setObject("used_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
                        supLpnRegRow.setObject("old_used_date", lpnRow.getObject("used_date"));
                        supLpnRegRow.setObject("used_date", masterDaoHelper.getServerDateTime());
                        supLpnReg.add(supLpnRegRow);
                    }
                    // Every submitted lpn is paired with the box, used or not.
                    needAddRows.add(dataRow1);
                    DataRow logRow = new DataRowImpl();
                    logRow.setString("log_type", "a");
                    logRow.setString("doc_code", addNewPopup.getString("box_code"));
                    logRow.setString("lpn", addNewPopup.getString("lpn"));
                    logRow.setObject("log_data", dataRow1);
                    logAddRows.add(logRow);
                }
                // One log row for the box header, written right after the header insert.
                DataRow logRow = new DataRowImpl();
                logRow.setString("log_type", "a");
                logRow.setString("doc_code", addNewPopup.getString("box_code"));
                logRow.setObject("log_data", addNewPopup);
                masterDaoHelper.insertTable("sup_box_reg", addNewPopup);
                masterDaoHelper.insertImsLog(logRow);

                // Pairings and their log rows are inserted after the header.
                masterDaoHelper.insertTable("sup_box_lpn", needAddRows);
                masterDaoHelper.insertImsLog(logAddRows);

                // Reads the stored row back by box_code so the response carries the global_id the
                // database assigned to the new box.
                DataRowImpl checkParams = new DataRowImpl();
                BsUtils.setColumnCodeAndValueFromRow(checkParams, addNewPopup,
                    new String[]{"box_code"});
                checkParams.setString("model_code", "sup_box_reg");
                checkParams.setLong("check_type", 0L);
                DataRow supBoxReg = checkHelper.checkData(checkParams);
                addNewPopup.setObject("global_id", supBoxReg.getObject("global_id"));

            } else {
                // a box already linked to an asn cannot be repacked
                DataRow asnBoxParams = new DataRowImpl();
                // Repack branch: a box already listed in sup_asn_box for this org is refused with
                // sup.msg.0088, which names the box and the first asn found, before anything is
                // changed.
                asnBoxParams.setString("org_code", addNewPopup.getString("org_code"));
                asnBoxParams.setString("box_code", addNewPopup.getString("box_code"));
                String getSypAsnBoxByBoxAndOrg = "select asn_code from sup_asn_box where org_code =:org_code and box_code=:box_code";
                DataTable asnTable = masterDaoHelper.select(getSypAsnBoxByBoxAndOrg, asnBoxParams);
                if (asnTable.isNotEmpty()) {
                    throw new BusinessException(
                        messageHelper.getAsFormat("sup.msg.0088", addNewPopup.getString("box_code"),
                            asnTable.get(0).getString("asn_code")));
                }

                // Removes every current pairing of the box, so after the inserts below the box
                // holds exactly the submitted lpns.
                String deleteLpn = "delete from sup_box_lpn where org_code = :org_code  and box_code = :box_code";
                masterDaoHelper.update(deleteLpn, addNewPopup);

                for (DataRow lpnRow : dataTable.getRows()) {
                    DataRowImpl dataRow1 = new DataRowImpl();
                    dataRow1.setString("org_code", addNewPopup.getString("org_code"));
                    dataRow1.setString("box_code", addNewPopup.getString("box_code"));
                    dataRow1.setString("lpn", lpnRow.getString("lpn"));
                    dataRow1.setString("model_code", "sup_box_lpn");
                    dataRow1.setLong("check_type", 0L);
                    // Each pairing is passed to checkData as model sup_box_lpn with check_type 0
                    // before it is kept.
                    checkHelper.checkData(dataRow1);
                    // In this branch, only is_lpn_used changes on sup_lpn_reg; used_by and
                    // used_date are left as they are.
                    if ("n".equals(lpnRow.getString("is_lpn_used"))) {
                        DataRowImpl supLpnRegRow = new DataRowImpl();
                        supLpnRegRow.setString("lpn", lpnRow.getString("lpn"));
                        supLpnRegRow.setString("old_lpn", lpnRow.getString("lpn"));
                        supLpnRegRow.setString("old_is_lpn_used", "n");
                        supLpnRegRow.setString("is_lpn_used", "y");
                        supLpnReg.add(supLpnRegRow);
                    }
                    // The check keys are removed so they are not inserted as sup_box_lpn columns.
                    dataRow1.remove("model_code");
                    dataRow1.remove("check_type");
                    needAddRows.add(dataRow1);

                    DataRow logRow = new DataRowImpl();
                    logRow.setString("log_type", "a");
                    logRow.setString("doc_code", addNewPopup.getString("box_code"));
                    logRow.setString("lpn", addNewPopup.getString("lpn"));
                    logRow.setObject("log_data", dataRow1);
                    logAddRows.add(logRow);
                }

                DataRow logRow = new DataRowImpl();
                logRow.setString("log_type", "a");
                logRow.setString("doc_code", addNewPopup.getString("box_code"));
                logRow.setObject("log_data", addNewPopup);

                DataRowImpl checkParams = new DataRowImpl();
                BsUtils.setColumnCodeAndValueFromRow(checkParams, addNewPopup,
                    new String[]{"box_code"});
                checkParams.setString("model_code", "sup_box_reg");
                checkParams.setLong("check_type", 0L);
                // Loads the stored box to get its global_id and its current print and quantity
                // values.
                DataRow supBoxReg = checkHelper.checkData(checkParams);
                addNewPopup.setObject("global_id", supBoxReg.getObject("global_id"));
                // checkParams is cleared and reused as the update row for sup_box_reg.
                checkParams.clear();
                // Copies the stored is_print, print_by and print_cn back onto the popup, which
                // overrides the "n" set above. A repacked box keeps its print state, while a new
                // box stays "n".
                BsUtils.setColumnCodeAndValueFromRow(addNewPopup, supBoxReg,
                    new String[]{"is_print", "print_by", "print_cn"});
                // Old values come from the stored row, and new values for box_code, m_qty,
                // lpn_count and is_print come from the popup. In effect, only the quantity and the
                // lpn count change.
                BsUtils.setOldColumnCodeAndValueFromRow(checkParams, supBoxReg,
                    new String[]{"box_code", "m_qty", "lpn_count", "is_print", "print_by",
                        "print_cn"});

                BsUtils.setColumnCodeAndValueFromRow(checkParams, addNewPopup,
                    new String[]{"box_code", "m_qty", "lpn_count", "is_print"});
                // The header is updated before the new pairings are inserted; the old pairings
                // were already deleted above.
                masterDaoHelper.updateTable("sup_box_reg", checkParams);
                masterDaoHelper.insertImsLog(logRow);

                masterDaoHelper.insertTable("sup_box_lpn", needAddRows);
                masterDaoHelper.insertImsLog(logAddRows);
            }
            // Runs for both branches and holds only the lpns that were unused when submitted.
            masterDaoHelper.updateTable("sup_lpn_reg", supLpnReg.getRows());
            addNewPopups.add(addNewPopup);
        }
        result.setObject("rows", addNewPopups);
        return result;
    }

    /**
     * For a supplier user, the same supplier-account filter as the select provider on the sup_code of
     * the given table, to be appended after a where condition; empty for other users.
     */
    private String getSupAccFilter(String tableName) {
        // :current_user_code must be bound by the caller; every query here that appends this
        // filter sets it before selecting.
        return supUtilService.getUser() == null ? "" : " and exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= " + tableName + ".sup_code and bs_sup_acc.user_code=:current_user_code)\n";
    }

    /**
     * Builds label data for one box selected by global_id. It checks the template through
     * bsLabelPrintService, selects the box with the supplier filter, attaches its lpns as a
     * numbered detail table, and then lets the intercept service add to the result.
     */
    @ResponseBody
    @PostMapping("/autoGetPrintData")
    public DataRow autoGetPrintData(@RequestBody Params params) {
        // The request is checked for label_temp_code, print_method and global_id before anything
        // is read.
        checkHelper.checkParams(params, new String[] {"label_temp_code", "print_method", "global_id"},
            3L);
        // The row returned by the template check is the response, and print_datas is added to it
        // below.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        DataRow row = DataRowImpl.create();
        row.setObject("global_id", params.getObject("global_id"));
        // The base select has no where clause, so the global_id condition is added here and the
        // supplier filter follows with " and".
        String getRows = getBaseSelectSql() + " where sup_box_reg.global_id = :global_id " + getSupAccFilter("sup_box_reg");
        row.setObject("current_user_code", requestHelper.getUser().getUserCode());
        DataTable select = masterDaoHelper.select(getRows, row);
        for (DataRow dataRow : select.getRows()) {
            // lpn is set to box_code on each row, the same alias as the base select, so box labels
            // can fill the lpn field.
            dataRow.setObject("lpn", dataRow.getObject("box_code"));
        }

        // lpns packed in the box, printed as the label's detail table
        String getSubData = "select a.*,sup_lpn_reg.lpn_qty,\n" +
                "sup_lpn_reg.lpn lb_code,sup_lpn_reg.lpn,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.is_led,\n" +
                "bs_mtrl.is_msd,\n" +
                "bs_mtrl.munit,\n" +
                "bs_mtrl.is_use_sku,\n" +
                "bs_sup.sup_name,\n" +
                "bs_mtrl_sku_hd.sku_name,\n" +
                "ims_org.org_name,\n" +
                "u1.user_name print_name,\n" +
                "u2.user_name used_name,\n" +
                "vi_created_name.created_name,\n" +
                "0.0000001 as box_qty,\n" +
                "0.0000001 as auto_off_box_mtrl_qtys,\n" +
                "0.0000001 as auto_off_lpn_qty,\n" +
                "0.0000001 as boxed_mtrl_qtys,\n" +
                "0.0000001 as boxed_lpn_qty,\n" +
                "vi_updated_name.updated_name\n" +
                "from sup_box_reg a \n" +
                "left join sup_box_lpn on a.box_code =sup_box_lpn.box_code \n" +
                "left join sup_lpn_reg on sup_box_lpn.lpn = sup_lpn_reg.lpn\n" +
                "left join bs_mtrl_sku_hd on sup_lpn_reg.org_code = bs_mtrl_sku_hd.org_code\n" +
                "and sup_lpn_reg.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n" +
                "and sup_lpn_reg.sku_code = bs_mtrl_sku_hd.sku_code\n" +
                "left join bs_mtrl on sup_lpn_reg.mtrl_code = bs_mtrl.mtrl_code\n" +
                "and sup_lpn_reg.org_code = bs_mtrl.org_code \n" +
                "left join bs_sup on sup_lpn_reg.sup_code = bs_sup.sup_code \n" +
                "left join ims_user u1 on u1.user_code =sup_lpn_reg.print_by \n" +
                "left join ims_user u2 on u2.user_code =sup_lpn_reg.used_by \n" +
                "left join ims_org on sup_lpn_reg.org_code = ims_org.org_code \n" +
                "left join vi_created_name on sup_lpn_reg.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on sup_lpn_reg.updated_by=vi_updated_name.user_code\n" +
                "where sup_lpn_reg.lpn is not null and a.global_id in(:global_id)\n" +
                "order by a.box_code,sup_lpn_reg.lpn \n";
        // The detail query is ordered by box_code and then lpn, and the rows without an lpn (boxes
        // with no pairings) are dropped by its where clause.
        DataTable lpnDataTable = masterDaoHelper.select(getSubData, row);
        Map<String, List<DataRowImpl>> map = new HashMap<>();
        if (lpnDataTable.isNotEmpty()) {
            // groupingBy keeps each box's rows in query order, so the list for a box follows lpn
            // order.
            map = (Map) lpnDataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("box_code")));
        }
        Map<String, List<DataRowImpl>> finalMap = map;
        // seq numbers each box's lpns from 1, e.g. three lpns get 1, 2 and 3. Boxes without lpns
        // get no print_table_datas.
        select.forEach(printRow -> {
            if (finalMap.containsKey(printRow.getString("box_code"))) {
                List<DataRowImpl> mesMoLbList = finalMap.get(printRow.getString("box_code"));
                for (int i = 0; i < mesMoLbList.size(); i++) {
                    mesMoLbList.get(i).setLong("seq", i + 1);
                }
                printRow.setObject("print_table_datas", mesMoLbList);
            }
        });

        result.setObject("print_datas", select);

        // Two intercept hooks run through checkCustomInterfaceCall: one specific to automatic box
        // printing, then the shared web print hook, which also gets the request URI as cur_uri.
        checkHelper.checkCustomInterfaceCall(() -> supServiceIntercept.getPrintDataOfSupBoxRegAuto(params, result));
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> supServiceIntercept.supGetWebPrintDataApi(params, result));
        return result;
    }

	/**
	 * Endpoint for one scanned lpn; see packingLpn.
	 */
	@ResponseBody
	@RequestMapping(value = "/packingLpn", method = RequestMethod.POST)
	public DataRow packingLpnSubmit(@RequestBody final Params params) {
		return packingLpn(params);
	}

    /**
     * Lists candidate lpns for packing; see getPreLpnList.
     */
    @ResponseBody
    @RequestMapping(value = "/preLpnList", method = RequestMethod.POST)
    public DataTable preLpnList(@RequestBody final Params params) {
        return getPreLpnList(params);
    }

    /**
     * The request is checked for org_code, sup_code and mtrl_code. Only lpns of that org, supplier
     * and material that are printed ("y") and unused ("n") are returned.
     */
    private DataTable getPreLpnList(DataRow params) {
	    checkHelper.checkParams(params,new String[]{"org_code","sup_code","mtrl_code"},1L);
        String getLpnList = "select global_id,org_code,lpn,lpn_type,lpn_crs_type,mtrl_code,\n" +
                "po_code,sup_code,sup_mtrl_code,cust_code,cust_mtrl_code,mf_code,\n" +
                "mf_mtrl_code,country_code,mf_date,dc,lotno,mtrl_qtys,pack_qty,\n" +
                "lpn_qty,sku_code,is_print,print_by,print_date,print_cn,is_lpn_used,\n" +
                "used_by,used_date,reg_src_type,lpn_pkg_cap,lpn_unit_type,remark \n" +
                "from sup_lpn_reg \n" +
                "where org_code =:org_code \n" +
                "and sup_code =:sup_code \n" +
                "and mtrl_code =:mtrl_code \n" +
                "and is_print =N'y' \n" +
                "and is_lpn_used =N'n' \n";
        return masterDaoHelper.select(getLpnList,params);
    }

    // validates a scanned lpn before it is packed into a box
    private DataRow packingLpn(DataRow params) {
        DataRowImpl result = new DataRowImpl();

        // The scanned value and the box header both come from the first row of add_new_popup.
        DataTable addNewPopup = params.getObject("add_new_popup", DataTable.class);
        DataRowImpl dataRow = addNewPopup.getRows().get(0);

        List<DataRow> needAddRows = new ArrayList<>(16);

        String lpnQrcode = dataRow.getString("lpn");
        String orgCode = dataRow.getString("org_code");
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        // The scanned text may be a QR code. When getLpn resolves it to a non-empty lpn, that lpn
        // replaces the scanned value; otherwise the scanned value is used as the lpn.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        if (lpn!=null && !lpn.isEmpty()){
            dataRow.setString("lpn", lpn);
        }

        DataRow checkLpnRegParams = new DataRowImpl();
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("lpn", dataRow.getString("lpn"));
        checkLpnRegParams.setString("model_code", "sup_lpn_reg");
        checkLpnRegParams.setLong("check_type", 1L);
        // checkData returns the registered lpn row, which the checks below compare with the box
        // header.
        DataRow supLpnReg = checkHelper.checkData(checkLpnRegParams);

        // The lpn must belong to the box's org and supplier. Otherwise the error is built from the
        // header's non-blank sup_code and lpn values.
        boolean judge = supLpnReg.getString("org_code").equals(dataRow.getString("org_code")) &&
                supLpnReg.getString("sup_code").equals(dataRow.getString("sup_code"));
        if (!judge) {
            DataRowImpl copyRow = new DataRowImpl();
            BsUtils.copyNotBlankValue(dataRow, copyRow, new String[]{"sup_code", "lpn"});
            String errMsg = checkHelper.getColumnUndefinedMsg(copyRow,
                new String[]{"sup_code", "lpn"});
            throw new BusinessException(errMsg);
        }

        // Material must match when both sides have one. An lpn with no material is also refused
        // for a box that has one. Both cases use sup.msg.0025.
        if (supLpnReg.existsAndNotEmpty("mtrl_code") && dataRow.existsAndNotEmpty("mtrl_code") &&
            !supLpnReg.getString("mtrl_code").equals(dataRow.getString("mtrl_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0025", dataRow.getString("lpn"),
                supLpnReg.getString("mtrl_code"), dataRow.getString("mtrl_code")));
        }
        if (supLpnReg.existsAndIsEmpty("mtrl_code") && dataRow.existsAndNotEmpty("mtrl_code")) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0025", dataRow.getString("lpn"),
                supLpnReg.getString("mtrl_code"), dataRow.getString("mtrl_code")));
        }
        // the boxed quantity plus this lpn must not exceed the auto close quantity
        boolean autoOffBoxMtrlQtys = NumberUtils.greater(dataRow.getNumeric("auto_off_box_mtrl_qtys"), 0);
        // Example: with an auto close quantity of 1000 and 800 already boxed, an lpn of 300 gives
        // 1100 and is refused, while one of 200 gives 1000 and is accepted, since equal is
        // allowed. The check is skipped when the auto close quantity is not above 0.
        boolean autoOffBoxMtrlGtys = NumberUtils.greater(
            NumberUtils.add(supLpnReg.getNumeric("lpn_qty"), dataRow.getNumeric("boxed_mtrl_qtys")),
            dataRow.getNumeric("auto_off_box_mtrl_qtys"));
        if (autoOffBoxMtrlQtys && autoOffBoxMtrlGtys) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0026", dataRow.getString("lpn"),
                supLpnReg.getString("lpn_qty"), dataRow.getString("boxed_mtrl_qtys"),
                dataRow.getNumeric("auto_off_box_mtrl_qtys")));
        }

        // an lpn can only be in one box
        String getSupBoxLpn = "select global_id,org_code,box_code,lpn,remark from sup_box_lpn where lpn =:lpn";
        // checkLpnRegParams still holds the resolved lpn for :lpn. Any existing pairing makes the
        // lpn fail, with the box named in sup.msg.0028.
        DataRow supBoxLpn = masterDaoHelper.selectOne(getSupBoxLpn, checkLpnRegParams);
        if (supBoxLpn != null && !supBoxLpn.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("sup.msg.0028", dataRow.getString("lpn"),
                supBoxLpn.getString("box_code")));
        }
        // lpn_qty is written onto the request's header row, but the response carries only the lpn
        // row and its material code.
        dataRow.setNumeric("lpn_qty", supLpnReg.getNumeric("lpn_qty"));
        needAddRows.add(supLpnReg);

        // The client receives the registered lpn row and its material code, which it can use to
        // add the lpn to the box being packed.
        result.setObject("rows", needAddRows);

        result.setObject("mtrl_code", supLpnReg.getObject("mtrl_code"));
        return result;
    }

    /**
     * Endpoint that fetches rows by a list of codes; see getDataList.
     */
    @ResponseBody
    @RequestMapping(value = "/getDataList", method = RequestMethod.POST)
    public DataRow getDataLists(@RequestBody final Params params) {
        return getDataList(params);
    }

    /**
     * index picks the table: "box_code" reads sup_box_reg and "lpn" reads sup_lpn_reg, both
     * filtered by the :list codes and the supplier filter. Any other index returns an empty row
     * with no "rows" key.
     */
    private DataRow getDataList(DataRow dataRow) {
        checkHelper.checkParams(dataRow, new String[]{"index", "list"}, 1L);
        DataRow result = new DataRowImpl();
        String getSql = "";

        if ("box_code".equals(dataRow.getString("index"))) {
            getSql =
                "select global_id,org_code,box_code,mtrl_code,sup_code,sup_mtrl_code,gross_weight,net_weight,m_qty,lpn_count,is_print,print_by,print_date,print_cn,remark from sup_box_reg where box_code in (:list)" + getSupAccFilter("sup_box_reg");
        } else if ("lpn".equals(dataRow.getString("index"))) {
            getSql =
                "select global_id,org_code,lpn,lpn_type,lpn_crs_type,mtrl_code,po_code,sup_code,sup_mtrl_code,cust_code,cust_mtrl_code,mf_code,mf_mtrl_code,country_code,mf_date,dc,lotno,mtrl_qtys,pack_qty,lpn_qty,sku_code,is_print,print_by,print_date,print_cn,is_lpn_used,used_by,used_date,reg_src_type,lpn_pkg_cap,lpn_unit_type,remark from sup_lpn_reg where lpn in (:list)" + getSupAccFilter("sup_lpn_reg");
        } else {
            return result;
        }

        // Bound for the supplier filter, and needed even when getSupAccFilter returns "".
        dataRow.setObject("current_user_code", requestHelper.getUser().getUserCode());
        result.setObject("rows", masterDaoHelper.select(getSql, dataRow));
        return result;
    }

	/**
	 * Endpoint that loads a box for packing; see packingBox.
	 */
	@ResponseBody
	@RequestMapping(value = "/packingBox", method = RequestMethod.POST)
	public DataRow packingBoxSubmit(@RequestBody final Params params) {
		return packingBox(params);
	}

    // loads a box with its packed lpns
    private DataRow packingBox(DataRow dataRow) {
        // Returns the stored box columns plus a sup_box_lpn table of its packed lpns, each joined
        // to its sup_lpn_reg row.
        DataRowImpl result = new DataRowImpl();

        checkHelper.checkParams(dataRow, new String[]{"box_code", "org_code"}, 1L);

        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code", "sup_box_reg");
        checkParams.setString("box_code", dataRow.getString("box_code"));
        checkParams.setLong("check_type", 1L);
        // checkData loads the box by code, then checkStat is given the box row, the key column
        // box_code and the requested org_code.
        DataRow data = checkHelper.checkData(checkParams);
        checkHelper.checkStat(data, "box_code", "org_code", dataRow.getString("org_code"));
        // Supplier users must pass checkSupUser for the box's own supplier, so they cannot load
        // other suppliers' boxes.
        if (supUtilService.getUser() != null) {
            supUtilService.checkSupUser(data.getString("sup_code"));
        }
        result.addAll(data);
        // The pairings are matched on box_code alone, so the requested org_code is not applied to
        // them.
        String getSupBoxLpn =
            "select a.box_code,b.* from sup_box_lpn a\n" + "left join sup_lpn_reg b on a.lpn = b.lpn \n"
                + "where box_code =:box_code";
        DataTable supBoxLpn = masterDaoHelper.select(getSupBoxLpn, dataRow);
        result.setObject("sup_box_lpn", supBoxLpn);
        return result;
    }

    /**
     * Builds label data for the boxes selected on screen, from select_data rows keyed by
     * global_id. The box rows are read in id groups, sorted by global_id, with the supplier
     * filter, and the lpn detail tables are attached as in autoGetPrintData.
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "select_data"},
                3L);
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        String sql = "select sup_box_reg.*,sup_box_reg.box_code as lpn,sup_box_reg.m_qty lpn_qty,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_sup.sup_name,\n" +
                "ims_org.org_name,\n" +
                "0.0000001 as box_qty,\n" +
                "0.0000001 as auto_off_box_mtrl_qtys,\n" +
                "0.0000001 as auto_off_lpn_qty,\n" +
                "0.0000001 as boxed_mtrl_qtys,\n" +
                "0.0000001 as boxed_lpn_qty,\n" +
                "(case when (select count(1) from bs_sup_acc where user_code=:current_user_code)>0 then N'y'  else N'n' end) as sup_user,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from sup_box_reg\n" +
                "left join bs_mtrl on sup_box_reg.mtrl_code = bs_mtrl.mtrl_code\n" +
                "and sup_box_reg.org_code = bs_mtrl.org_code\n" +
                "left join bs_sup on sup_box_reg.sup_code = bs_sup.sup_code\n" +
                "left join ims_org on sup_box_reg.org_code = ims_org.org_code\n" +
                "left join vi_created_name on sup_box_reg.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on sup_box_reg.updated_by=vi_updated_name.user_code\n" +
                " where sup_box_reg.global_id in (:global_list) " + getSupAccFilter("sup_box_reg") +
                " order by sup_box_reg.global_id ";

        // Each select_data row needs a global_id; other columns are not read here.
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);

        DataRow inParams = DataRowImpl.create();
        inParams.setObject("current_user_code", requestHelper.getUser().getUserCode());
        DataTable printDataTable = new DataTable();
        List<String> globalList = new ArrayList<>(16);
        List<String> globalIdSubList = new ArrayList<>(16);
        // globalList is cleared after each select while globalIdSubList keeps every id for the lpn
        // query below. Each select result is merged into printDataTable, along with its column
        // attributes.
        int segIndex = 0;
        // query in batches of ids
        for (int index = 0; index < selectDataTable.size(); index++) {
            globalList.add(selectDataTable.get(index).getString("global_id"));
            globalIdSubList.add(selectDataTable.get(index).getString("global_id"));
            if (++segIndex >= 500 ||
                    index >= (selectDataTable.size() - 1)) {
                inParams.setObject("global_list", globalList);
                DataTable tmpTable = masterDaoHelper.select(sql, inParams);
                printDataTable.mergeDataTable(tmpTable);
                printDataTable.assignedColumnAttribute(tmpTable);
                globalList.clear();
            }
        }

        // lpns packed in the boxes, printed as the label's detail table
        String getSubData = "select a.box_code,\n" +
                "sup_lpn_reg.lpn lb_code,\n" +
                "sup_lpn_reg.*,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.is_led,\n" +
                "bs_mtrl.is_msd,\n" +
                "bs_mtrl.munit,\n" +
                "bs_mtrl.is_use_sku,\n" +
                "bs_sup.sup_name,\n" +
                "bs_mtrl_sku_hd.sku_name,\n" +
                "ims_org.org_name,\n" +
                "u1.user_name print_name,\n" +
                "u2.user_name used_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from sup_box_reg a \n" +
                "left join sup_box_lpn on a.box_code =sup_box_lpn.box_code \n" +
                "left join sup_lpn_reg on sup_box_lpn.lpn = sup_lpn_reg.lpn\n" +
                "left join bs_mtrl_sku_hd on sup_lpn_reg.org_code = bs_mtrl_sku_hd.org_code\n" +
                "and sup_lpn_reg.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n" +
                "and sup_lpn_reg.sku_code = bs_mtrl_sku_hd.sku_code\n" +
                "left join bs_mtrl on sup_lpn_reg.mtrl_code = bs_mtrl.mtrl_code\n" +
                "and sup_lpn_reg.org_code = bs_mtrl.org_code \n" +
                "left join bs_sup on sup_lpn_reg.sup_code = bs_sup.sup_code \n" +
                "left join ims_user u1 on u1.user_code =sup_lpn_reg.print_by \n" +
                "left join ims_user u2 on u2.user_code =sup_lpn_reg.used_by \n" +
                "left join ims_org on sup_lpn_reg.org_code = ims_org.org_code \n" +
                "left join vi_created_name on sup_lpn_reg.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on sup_lpn_reg.updated_by=vi_updated_name.user_code\n" +
                "where sup_lpn_reg.lpn is not null and a.global_id in(:global_id)\n" +
                "order by a.box_code,sup_lpn_reg.lpn \n";
        // A single detail query covers all selected boxes; its rows are grouped by box_code and
        // numbered per box.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("global_id", globalIdSubList);
        DataTable lpnDataTable = masterDaoHelper.select(getSubData, dataRow);
        Map<String, List<DataRowImpl>> map = new HashMap<>();
        if (lpnDataTable.isNotEmpty()) {
            map = (Map) lpnDataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("box_code")));
        }
        Map<String, List<DataRowImpl>> finalMap = map;
        printDataTable.forEach(printRow -> {
            if (finalMap.containsKey(printRow.getString("box_code"))) {
                List<DataRowImpl> mesMoLbList = finalMap.get(printRow.getString("box_code"));
                for (int i = 0; i < mesMoLbList.size(); i++) {
                    mesMoLbList.get(i).setLong("seq", i + 1);
                }
                printRow.setObject("print_table_datas", mesMoLbList);
            }
        });

        // The table name marks the print rows as sup_box_reg for the label service and the
        // intercept hooks.
        printDataTable.setTableName("sup_box_reg");
        result.setObject("print_datas", printDataTable);
        // The box-specific intercept runs before the shared web print hook, which gets cur_uri
        // like in autoGetPrintData.
        checkHelper.checkCustomInterfaceCall(() -> supServiceIntercept.getPrintDataOfSupBoxReg(params, result));
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> supServiceIntercept.supGetWebPrintDataApi(params, result));
        return result;
    }

    /**
     * Records a print of the selected boxes and of every lpn packed in them, in one transaction.
     * Each row gets is_print "y", the current user, the server time and print_cn raised by one.
     */
    @ResponseBody
    @PostMapping("/updatePrintData")
    @MasterTransactional
    public DataRow updatePrintData(@RequestBody final Params params) {
        // select_data is checked and read as a DataTable of the printed box rows.
        DataTable selectData = checkHelper
            .checkParamsAndGetValue(params, "select_data", 5L,
                DataTable.class);
        List<DataRow> updateList = new ArrayList<>();
        List<DataRow> updateListSub = new ArrayList<>();
        List<String> globalId = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // The old values for global_id, is_print, print_by, print_cn and box_code come from
            // the row as the client read it, and the new print values are set below.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow,
                new String[]{"global_id", "is_print", "print_by", "print_cn", "box_code"});

            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // Counter example: a box printed twice, with print_cn 2, is stored with 3.
            updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1L);
            updateList.add(updateRow);
            globalId.add(dataRow.getString("global_id"));
        }
        // Boxes are updated first; their lpns are found afterwards by global_id through
        // sup_box_lpn.
        masterDaoHelper.updateTable("sup_box_reg", updateList);

        // lpns in the printed boxes are marked as printed too
        String getSubData = "select a.box_code,\n" +
                "sup_lpn_reg.lpn lb_code,\n" +
                "sup_lpn_reg.*,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.is_led,\n" +
                "bs_mtrl.is_msd,\n" +
                "bs_mtrl.munit,\n" +
                "bs_mtrl.is_use_sku,\n" +
                "bs_sup.sup_name,\n" +
                "bs_mtrl_sku_hd.sku_name,\n" +
                "ims_org.org_name,\n" +
                "u1.user_name print_name,\n" +
                "u2.user_name used_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from sup_box_reg a \n" +
                "left join sup_box_lpn on a.box_code =sup_box_lpn.box_code \n" +
                "left join sup_lpn_reg on sup_box_lpn.lpn = sup_lpn_reg.lpn\n" +
                "left join bs_mtrl_sku_hd on sup_lpn_reg.org_code = bs_mtrl_sku_hd.org_code\n" +
                "and sup_lpn_reg.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n" +
                "and sup_lpn_reg.sku_code = bs_mtrl_sku_hd.sku_code\n" +
                "left join bs_mtrl on sup_lpn_reg.mtrl_code = bs_mtrl.mtrl_code\n" +
                "and sup_lpn_reg.org_code = bs_mtrl.org_code \n" +
                "left join bs_sup on sup_lpn_reg.sup_code = bs_sup.sup_code \n" +
                "left join ims_user u1 on u1.user_code =sup_lpn_reg.print_by \n" +
                "left join ims_user u2 on u2.user_code =sup_lpn_reg.used_by \n" +
                "left join ims_org on sup_lpn_reg.org_code = ims_org.org_code \n" +
                "left join vi_created_name on sup_lpn_reg.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on sup_lpn_reg.updated_by=vi_updated_name.user_code\n" +
                "where sup_lpn_reg.lpn is not null and a.global_id in(:global_id)\n" +
                "order by a.box_code,sup_lpn_reg.lpn \n";
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("global_id", globalId);
        DataTable lpnDataTable = masterDaoHelper.select(getSubData, dataRow);
        // Boxes without lpns produce no detail rows, and the sup_lpn_reg update is skipped when
        // there are none at all.
        if (lpnDataTable.isNotEmpty()) {
            for (DataRow lpnSubRow : lpnDataTable.getRows()) {
                DataRow updateRowSub = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updateRowSub, lpnSubRow,
                        new String[]{"global_id", "is_print", "print_by", "print_cn", "lpn"});

                updateRowSub.setObject("is_print", "y");
                updateRowSub.setObject("print_by", requestHelper.getUser().getUserCode());
                updateRowSub.setObject("print_date", masterDaoHelper.getServerDateTime());
                updateRowSub.setObject("print_cn", lpnSubRow.getLong("print_cn") + 1L);
                updateListSub.add(updateRowSub);
            }
            // Each packed lpn gets the same print marks as its box, with its own print_cn raised
            // by one.
            masterDaoHelper.updateTable("sup_lpn_reg", updateListSub);
        }

        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        return result;
    }

    /**
     * Builds label data for selected lpns, with no detail table and no intercept hooks. The ids
     * are read in groups, the same way as in getPrintData.
     */
    @ResponseBody
    @PostMapping("/getPrintLpnData")
    public DataRow getPrintLpnData(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "select_data"},
                3L);
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        String sql = "select sup_lpn_reg.*,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_sup.sup_name,\n" +
                "ims_org.org_name,\n" +
                "0.0000001 as box_qty,\n" +
                "0.0000001 as auto_off_box_mtrl_qtys,\n" +
                "0.0000001 as auto_off_lpn_qty,\n" +
                "0.0000001 as boxed_mtrl_qtys,\n" +
                "0.0000001 as boxed_lpn_qty,\n" +
                "(case when (select count(1) from bs_sup_acc where user_code=:current_user_code)>0 then N'y' else N'n' end) as sup_user,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from sup_lpn_reg\n" +
                "left join bs_mtrl on sup_lpn_reg.mtrl_code = bs_mtrl.mtrl_code\n" +
                "and sup_lpn_reg.org_code = bs_mtrl.org_code\n" +
                "left join bs_sup on sup_lpn_reg.sup_code = bs_sup.sup_code\n" +
                "left join ims_org on sup_lpn_reg.org_code = ims_org.org_code\n" +
                "left join vi_created_name on sup_lpn_reg.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on sup_lpn_reg.updated_by=vi_updated_name.user_code\n" +
                " where sup_lpn_reg.global_id in (:global_list) " + getSupAccFilter("sup_lpn_reg");

        DataTable selectDataTable = params.getObject("select_data", DataTable.class);

        DataRow inParams = DataRowImpl.create();
        inParams.setObject("current_user_code", requestHelper.getUser().getUserCode());
        DataTable printDataTable = new DataTable();
        List<String> globalList = new ArrayList<>(16);
        int segIndex = 0;
        // globalList is cleared after each select, and each result is merged into printDataTable.
        for (int index = 0; index < selectDataTable.size(); index++) {
            globalList.add(selectDataTable.get(index).getString("global_id"));
            if (++segIndex >= 500 ||
                    index >= (selectDataTable.size() - 1)) {
                inParams.setObject("global_list", globalList);
                DataTable tmpTable = masterDaoHelper.select(sql, inParams);
                printDataTable.mergeDataTable(tmpTable);
                printDataTable.assignedColumnAttribute(tmpTable);
                globalList.clear();
            }
        }

        // Tagged sup_lpn_reg so the label service treats the rows as lpn labels.
        printDataTable.setTableName("sup_lpn_reg");
        result.setObject("print_datas", printDataTable);
        return result;
    }

    /**
     * Records a print of the selected lpns only, with no box involved, in one transaction.
     */
    @ResponseBody
    @PostMapping("/updatePrintLpnData")
    @MasterTransactional
    public DataRow updatePrintLpnData(@RequestBody final Params params) {
        // select_data is checked and read as a DataTable of the printed lpn rows.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data",
                5L,
                DataTable.class);
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow,
                    new String[]{"global_id", "is_print", "print_by", "print_cn", "lpn"});

            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // Same counter rule as for boxes, e.g. print_cn 0 becomes 1 on the first print.
            updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1L);
            updateList.add(updateRow);
        }
        // The changed rows, with their old and new values, are returned as update_list.
        masterDaoHelper.updateTable("sup_lpn_reg", updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        return result;
    }
}
