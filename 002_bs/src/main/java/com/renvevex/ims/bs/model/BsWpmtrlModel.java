/*
 * Configures and validates a master-detail model. Header rows live in bs_wpmtrl; each has a
 * generated wp_mrmlps_code and must be unique per org_code, prod_code, bom_ver, bom_side and
 * tp_code. Detail rows live in bs_wpmtrl_dt and are mirrored into bs_wpmtrl_dt_mas. The
 * constructor sets the SQL, defaults and number rules for both levels, and the framework's import
 * and save hooks send rows through the private checks. Import paths mostly write problems to a
 * row's _error_message_ column, while save paths throw BusinessException. When the header's
 * phase_type is 5, extra rules for auto_mp, auto_ld and assy_seq apply.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered under bs/bsWpmtrl. checkHelper, messageHelper, masterDaoHelper, importHelper and
 * columnMapHelper are used without being declared here, so they come from the MasterDataModel
 * hierarchy.
 */
@DataModel("bs/bsWpmtrl")
public class BsWpmtrlModel extends MasterDataModel {

    /**
     * Used in one place only: beforeUpdateRow calls it to build a new wp_mrmlps_code from the
     * BS_WP_MRMLPS_CODE rule on header insert.
     */
    @Autowired
    private BsService bsService;

    /**
     * Builds the whole configuration once. The header is defined first, then the bs_wpmtrl_dt
     * sub-model. That sub-model is attached by add at the end, and the hooks below reach it with
     * getModel("bs_wpmtrl_dt") and compare it by identity.
     */
    public BsWpmtrlModel() {

        setModelCode("bs_wpmtrl");

        // Every join is a left join, so a header still loads when a referenced org, product, tp or
        // phase row is missing. phase_type is reached in two hops, through the product's
        // phase_code and then bs_phase. checkBomVer later reads is_bomver_ctrl from these loaded
        // values on update.
        setBaseSelectSql("select bs_wpmtrl.*, \n" +
                "bs_wpmtrl.bom_ver sku_type_value, \n" +
                "ims_org.org_name, \n" +
                "vi_bs_prod.prod_model, \n" +
                "vi_bs_prod.prod_name, \n" +
                "vi_bs_prod.prod_desc, \n" +
                "vi_bs_prod.mtrl_ptype, \n" +
                "vi_bs_prod.phase_code, \n" +
                "vi_bs_prod.is_bomver_ctrl, \n" +
                "bs_phase.phase_type, \n" +
                "bs_tp.tp_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from bs_wpmtrl \n" +
                "left join ims_org on bs_wpmtrl.org_code = ims_org.org_code \n" +
                "left join vi_bs_prod on bs_wpmtrl.prod_code = vi_bs_prod.prod_code \n" +
                "and bs_wpmtrl.org_code = vi_bs_prod.org_code \n" +
                "left join bs_tp on bs_wpmtrl.tp_code = bs_tp.tp_code \n" +
                "and bs_wpmtrl.org_code = bs_tp.org_code \n" +
                "left join bs_phase on vi_bs_prod.phase_code=bs_phase.phase_code \n" +
                "and bs_wpmtrl.org_code = bs_phase.org_code \n" +
                "left join vi_created_name on bs_wpmtrl.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_wpmtrl.updated_by=vi_updated_name.user_code \n");

        setUpdateWhereColumns(
                new String[]{"org_code", "prod_code", "bom_ver", "bom_side", "tp_code", "is_bomver_ctrl",
                        "phase_code", "phase_type"});

        // A new header starts with is_valid y and bom_side 0. beforeUpdateRow rejects a nonzero
        // bom_side unless the product's phase_type is 2, so this default passes for every product.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("bom_side", 0);
        });

        // wp_mrmlps_code is declared an auto-code column, and beforeUpdateRow also sets it itself
        // on insert through bsService.
        setAutoCodeColumns(new String[]{"wp_mrmlps_code"});

        // Both relation rules receive the same CoreUtils.bitOr(9L) value. One ties org_code to
        // ims_org and the other ties prod_code to vi_bs_prod.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod", CoreUtils.bitOr(9L)));

        // Detail rows get their own SubDataModel, with its own SQL, defaults, rules and seq
        // numbering.
        SubDataModel bswpmtrlDtModel = new SubDataModel("bs_wpmtrl_dt");

        // Detail query for one header, bound by :wp_mrmlps_code. The material, main material, wp
        // and SKU joins match org through the :org_code parameter rather than through a column of
        // bs_wpmtrl_dt. bs_mtrl is joined twice: once for mtrl_code, and once aliased bs_main for
        // main_code. The bs_wpmtrl_dt_mas join on wp_mrmlps_code and seq supplies auto_mp, auto_ld
        // and assy_seq.
        bswpmtrlDtModel.setBaseSelectSql("select bs_wpmtrl_dt.*," +
                "bs_wpmtrl_dt_mas.auto_mp,bs_wpmtrl_dt_mas.auto_ld,bs_wpmtrl_dt_mas.assy_seq," +
                "bs_wp.wp_name,bs_wp.is_clct_wp,bs_wp.is_tf_lb,bs_wp.is_bat_qc,bs_wp.lbwp_dpart_type,bs_wp.wp_work_type," +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mtrl_spcl,bs_mtrl.mtrl_ptype,bs_mtrl.is_use_sku," +
                "bs_main.mtrl_name AS main_name,bs_main.mtrl_desc AS main_desc,bs_main.mtrl_spcl AS main_spcl," +
                "bs_mtrl_sku_hd.sku_name,vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "'' as org_code,'' as prod_code,'' as bom_ver,1 as bom_side,'' as tp_code \n" +
                "from bs_wpmtrl_dt \n" +
                "left join bs_mtrl on :org_code = bs_mtrl.org_code \n" +
                "and bs_wpmtrl_dt.mtrl_code = bs_mtrl.mtrl_code \n" +
                "left join bs_mtrl bs_main on :org_code = bs_main.org_code \n" +
                "and bs_wpmtrl_dt.main_code = bs_main.mtrl_code \n" +
                "left join bs_wp on :org_code = bs_wp.org_code \n" +
                "and bs_wpmtrl_dt.wp_code = bs_wp.wp_code \n" +
                "left join bs_mtrl_sku_hd on :org_code = bs_mtrl_sku_hd.org_code \n" +
                "and bs_wpmtrl_dt.mtrl_code = bs_mtrl_sku_hd.mtrl_code \n" +
                "and bs_wpmtrl_dt.sku_code = bs_mtrl_sku_hd.sku_code \n" +
                "left join vi_created_name on bs_wpmtrl_dt.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_wpmtrl_dt.updated_by=vi_updated_name.user_code " +
                "left join bs_wpmtrl_dt_mas on bs_wpmtrl_dt_mas.wp_mrmlps_code=bs_wpmtrl_dt.wp_mrmlps_code and bs_wpmtrl_dt_mas.seq=bs_wpmtrl_dt.seq\n" +
                "where bs_wpmtrl_dt.wp_mrmlps_code=:wp_mrmlps_code \n");

        // A new detail row is its own main material (is_main y) with auto_mp n, auto_ld y and
        // assy_seq 0. checkPhaseTypeMasUpdateDataRow may override auto_ld and assy_seq when
        // phase_type is 5.
        bswpmtrlDtModel.setDefaultValueProvider(values -> {
            values.setString("is_main", "y");
            values.setString("auto_mp", "n");
            values.setString("auto_ld", "y");
            values.setInt("assy_seq", 0);
        });
        bswpmtrlDtModel.setUpdateWhereColumns(
                new String[]{"dosage", "is_main", "auto_mp", "auto_ld", "assy_seq"});

        // bs_wpmtrl_dt_mas shares the detail row's wp_mrmlps_code and seq. updateBsWpmtrlDtMas
        // also writes or deletes its row explicitly when phase_type is 5.
        bswpmtrlDtModel.setParallelTables(new String[]{"bs_wpmtrl_dt_mas"});

        // prod_dosage and dosage are both range-checked from 0 to DbConstants.QTY_MAX_VALUE. A
        // dosage of 0 is allowed, and afterImport treats 0 as "not given" when comparing a
        // substitute with its main row.
        bswpmtrlDtModel.addVerificationRule(
                new UpdateNumberVerificationRule("prod_dosage", 2048L, BigDecimal.valueOf(0), DbConstants.QTY_MAX_VALUE));
        bswpmtrlDtModel.addVerificationRule(
                new UpdateNumberVerificationRule("dosage", 65536L, BigDecimal.valueOf(0), DbConstants.QTY_MAX_VALUE));

        // seq is numbered per header starting at 1. beforeImportRow computes the same kind of
        // value itself, as max(seq)+1, for rows imported directly.
        bswpmtrlDtModel.setAutoIncColumnCode("seq");
        bswpmtrlDtModel.setAutoIncBaseNum(1);
        add(bswpmtrlDtModel);
    }

    /**
     * Runs after the import step of a virtual import into bs_wpmtrl_dt and checks substitute rows
     * against main rows. Grid rows sent in importParams form the list rows. Each error-free
     * spreadsheet row is checked against that list and then appended to it, so a spreadsheet row
     * can act as the main row for later spreadsheet rows. Failures are written to _error_message_
     * instead of thrown. checkMasImport and rebuildResult run afterwards.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        // The hook fires on every import step, so all three flags (step, model_code and
        // virtual_import) must match before any work is done.
        if ("import".equals(importParams.getString("step")) &&
                "bs_wpmtrl_dt".equals(importParams.getString("model_code")) &&
                "y".equals(importParams.getString("virtual_import"))) {
            // Starts as an empty table so the loop still works when the caller sent no grid rows.
            DataTable dataTable = new DataTable();
            DataTable excelDataTable = result.getObject("result_data", DataTable.class);

            if (importParams.exists("bs_wpmtrl_dt")) {
                dataTable = importParams.getObject("bs_wpmtrl_dt", DataTable.class);
            }
            List<DataRowImpl> rows = dataTable.getRows();

            for (int y = 0; y < excelDataTable.getRows().size(); y++) {
                DataRowImpl row = excelDataTable.getRows().get(y);
                // Rows already flagged by earlier import checks are skipped completely and never
                // added to rows, so they can never serve as a main row here.
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    // A substitute (is_main n) that names itself as main_code is rejected with
                    // bs.msg.2211.
                    if ("n".equals(row.getString("is_main")) &&
                            row.getString("mtrl_code").equals(row.getString("main_code"))) {
                        String errorMessage = messageHelper.getAsFormat("bs.msg.2211", row.getString("mtrl_code"));
                        row.setString("_error_message_", errorMessage);
                        dataTable.add(row);
                    } else {
                        DataRow mainCodeRow = new DataRowImpl();
                        int num = 0;
                        // For a substitute, finds the first error-free entry with the same
                        // wp_code, is_main y, and mtrl_code equal to this row's main_code.
                        // Example: a grid row has wp_code W1, mtrl_code M, is_main y. A
                        // spreadsheet row with W1, S, main_code M, is_main n matches it, and
                        // mainCodeRow becomes that grid row. If the spreadsheet row had W2,
                        // nothing would match, num would stay 0 and bs.msg.0233 would be set.
                        if ("n".equals(row.getString("is_main"))) {
                            for (int i = 0; i < rows.size(); i++) {
                                DataRow dataRow = rows.get(i);
                                if (dataRow.notExistsOrIsEmpty("_error_message_")) {
                                    if (dataRow.getString("wp_code").equals(row.getString("wp_code"))
                                            && "y".equals(dataRow.getString("is_main"))
                                            && dataRow.getString("mtrl_code").equals(row.getString("main_code"))) {
                                        mainCodeRow = rows.get(i);
                                        num++;
                                        break;
                                    }
                                }
                            }
                            // With no main row, the row is still appended carrying its error, and
                            // continue skips the remaining checks for it.
                            if (num == 0) {
                                String errorMessage = messageHelper.getAsFormat("bs.msg.0233",
                                        row.getString("main_code"));
                                row.setString("_error_message_", errorMessage);
                                rows.add(row);
                                continue;
                            }
                        }

                        // Rejects two materials that name each other. If S with main_code M is
                        // being added and rows already holds M with main_code S, bs.msg.0268 is
                        // set. The condition also requires this row to have is_main n, so a main
                        // row never gets this message.
                        for (int i = 0; i < rows.size(); i++) {
                            if (row.getString("mtrl_code").equals(rows.get(i).getString("main_code")) &&
                                    row.getString("main_code").equals(rows.get(i).getString("mtrl_code")) &&
                                    "n".equals(row.getString("is_main"))) {
                                String errorMessage = messageHelper.getAsFormat("bs.msg.0268",
                                        row.getString("mtrl_code"), row.getString("main_code"));
                                row.setString("_error_message_", errorMessage);
                                break;
                            }
                        }

                        // Fetched again by index y from the same unchanged list, so currentRow is
                        // the same row as row. Errors are written to row and inherited values to
                        // currentRow, and both land on that one row.
                        DataRow currentRow = excelDataTable.getRows().get(y);
                        if ("n".equals(currentRow.getString("is_main"))) {

                            // Compared with mainCodeRow in a fixed order, and only the first hit
                            // is recorded: a point_str equal to the main row's (bs.msg.0651), then
                            // a nonzero dosage that differs from the main row's (bs.msg.0732),
                            // then a nonzero prod_dosage that differs (bs.msg.0652).
                            if (currentRow.existsAndNotNull("point_str")
                                    && currentRow.getString("point_str").equals(mainCodeRow.getString("point_str"))) {
                                String errorMessage = messageHelper.getAsFormat("bs.msg.0651",
                                        currentRow.getString("mtrl_code"), currentRow.getString("point_str"));
                                row.setString("_error_message_", errorMessage);
                            } else if (NumberUtils.notEqual(currentRow.getNumeric("dosage"), 0)
                                    && NumberUtils.notEqual(currentRow.getNumeric("dosage"), mainCodeRow.getNumeric("dosage"))) {
                                String errorMessage = messageHelper.getAsFormat("bs.msg.0732",
                                        currentRow.getString("mtrl_code"), currentRow.getNumeric("dosage"));
                                row.setString("_error_message_", errorMessage);
                            } else if (NumberUtils.notEqual(currentRow.getNumeric("prod_dosage"), 0)
                                    && NumberUtils.notEqual(currentRow.getNumeric("prod_dosage"), mainCodeRow.getNumeric("prod_dosage"))) {
                                String errorMessage = messageHelper.getAsFormat("bs.msg.0652",
                                        currentRow.getString("mtrl_code"), currentRow.getNumeric("prod_dosage"));
                                row.setString("_error_message_", errorMessage);
                            }

                            // Only a substitute with no error so far inherits values from its main
                            // row. That includes errors set by the 0268 check above. It takes the
                            // main row's point_str and any positive dosage and prod_dosage.
                            // Example: main dosage 3 and substitute dosage 0 leaves the substitute
                            // with dosage 3.
                            if (row.notExistsOrIsEmpty("_error_message_")) {
                                if (mainCodeRow.existsAndNotNull("point_str")) {
                                    currentRow.setString("point_str", mainCodeRow.getString("point_str"));
                                }
                                if (NumberUtils.greater(mainCodeRow.getNumeric("dosage"), 0)) {
                                    currentRow.setObject("dosage", mainCodeRow.getObject("dosage"));
                                }
                                if (NumberUtils.greater(mainCodeRow.getNumeric("prod_dosage"), 0)) {
                                    currentRow.setObject("prod_dosage", mainCodeRow.getObject("prod_dosage"));
                                }
                            }
                        }
                        // Every processed row, valid or flagged, is appended. The main-row search
                        // above ignores flagged entries, but the 0268 pair check does not.
                        rows.add(row);
                    }
                }
            }

            // Called only after every spreadsheet row has been processed, with the same
            // importParams and result.
            checkMasImport(importParams, result);

            // Called last, after both checks have written their messages.
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * Import-time version of the phase_type 5 rules in checkMtrl. Grid and spreadsheet rows are
     * validated together, each row first gets its wp_work_type from bs_wp, and then auto_mp and
     * auto_ld are checked against substitute links in the table and in the BOM. Messages go to
     * _error_message_ instead of being thrown. Most failures end the method at once with return,
     * so rows after that row are not examined.
     */
    private void checkMasImport(final DataRow importParams, final DataRow result) {
        // phase_type comes from the import parameters, not from the rows, so one value governs the
        // whole batch.
        int phaseType = importParams.getInt("phase_type");
        if (phaseType == 5) {
            DataTable dataTable = null;
            DataTable excelDataTable = result.getObject("result_data", DataTable.class);

            // When the grid already holds rows, they are merged with the spreadsheet rows so the
            // cross-row checks cover both. Otherwise the spreadsheet table is used alone.
            DataTable gridDataTable = importParams.exists("bs_wpmtrl_dt") ? importParams.getObject("bs_wpmtrl_dt", DataTable.class) : null;
            if (gridDataTable != null && !gridDataTable.isEmpty()) {
                dataTable = gridDataTable.mergeDataTable(excelDataTable);
            } else {
                dataTable = excelDataTable;
            }

            // This first pass fills wp_work_type on every row, including flagged ones, because the
            // second pass compares wp_work_type across all rows of the table.
            for (DataRowImpl row : dataTable.getRows()) {
                DataRow wpMasParam = new DataRowImpl();
                wpMasParam.setString("wp_code", row.getString("wp_code"));
                wpMasParam.setString("org_code", importParams.getString("org_code"));
                DataRow bsWp = checkHelper.checkData("bs_wp", wpMasParam, 9L);
                row.setInt("wp_work_type", bsWp.getInt("wp_work_type"));
            }

            for (DataRowImpl row : dataTable.getRows()) {
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    // A main row that any is_main n row in the table names as main_code must have
                    // both auto_mp and auto_ld set to n (mas.msg.0770, mas.msg.0771). Substitutes
                    // are counted whether or not they are flagged.
                    if (row.getString("is_main").equals("y")) {
                        long replaceMtrlCounts = dataTable.stream().filter(e -> DataRowUtils.getStringOrOld(e, "main_code")
                                .equals(row.getString("mtrl_code")) && DataRowUtils.getStringOrOld(e, "is_main").equals("n")
                        ).count();
                        if (replaceMtrlCounts > 0) {
                            if (!"n".equals(row.getString("auto_mp"))) {
                                String errorMessage = messageHelper.getAsFormat("mas.msg.0770",
                                        row.getString("mtrl_code"));
                                row.setString("_error_message_", errorMessage);
                                return;
                            }
                            if (!"n".equals(row.getString("auto_ld"))) {
                                String errorMessage = messageHelper.getAsFormat("mas.msg.0771",
                                        row.getString("mtrl_code"));
                                row.setString("_error_message_", errorMessage);
                                return;
                            }
                        }
                    } else {
                        // Every substitute row must have auto_mp n and auto_ld n (mas.msg.0713,
                        // mas.msg.0763).
                        if (!"n".equals(row.getString("auto_mp"))) {
                            String errorMessage = messageHelper.getAsFormat("mas.msg.0713",
                                    row.getString("mtrl_code"));
                            row.setString("_error_message_", errorMessage);
                            return;
                        }
                        if (!"n".equals(row.getString("auto_ld"))) {
                            String errorMessage = messageHelper.getAsFormat("mas.msg.0763",
                                    row.getString("mtrl_code"));
                            row.setString("_error_message_", errorMessage);
                            return;
                        }
                    }

                    // For a row whose wp_work_type is not 2, the same mtrl_code used on another
                    // wp_code (also not type 2) must carry the same auto_mp. Example: M on W1 with
                    // auto_mp y and M on W2 with auto_mp n gives mas.msg.0714. Two rows on the
                    // same wp_code never conflict here.
                    if (row.getInt("wp_work_type") != 2) {
                        List<DataRowImpl> filterDataRow = dataTable.stream()
                                .filter(allDataRow -> DataRowUtils.getStringOrOld(allDataRow, "mtrl_code").equals(DataRowUtils.getStringOrOld(row, "mtrl_code"))
                                        && !DataRowUtils.getStringOrOld(allDataRow, "wp_code").equals(DataRowUtils.getStringOrOld(row, "wp_code"))
                                        && !DataRowUtils.getStringOrOld(allDataRow, "auto_mp").equals(DataRowUtils.getStringOrOld(row, "auto_mp"))
                                        && allDataRow.getInt("wp_work_type") != 2
                                ).collect(Collectors.toList());
                        if (filterDataRow.size() > 0) {
                            String errorMessage = messageHelper.getAsFormat("mas.msg.0714", row.getString("mtrl_code"));
                            row.setString("_error_message_", errorMessage);
                            return;
                        }
                    }

                    // BOM check for the header's org_code, prod_code and bom_ver. If the material
                    // is a main in bs_bom_mtrl and the BOM lists a substitute for it, auto_mp and
                    // auto_ld must be n. The same holds if the BOM lists the material itself as a
                    // substitute (main_code set). The messages are mas.msg.0784 and mas.msg.0785.
                    // With no BOM line there is no restriction.
                    DataRow bomMtrlParam = new DataRowImpl();
                    bomMtrlParam.setString("org_code", importParams.getString("org_code"));
                    bomMtrlParam.setString("prod_code", importParams.getString("prod_code"));
                    bomMtrlParam.setString("bom_ver", importParams.getString("bom_ver"));
                    bomMtrlParam.setString("mtrl_code", row.getString("mtrl_code"));
                    DataRow bomMtrl = queryBomMtrl(bomMtrlParam);
                    if (bomMtrl != null) {
                        if (bomMtrl.getString("is_main").equals("y")) {
                            bomMtrlParam.setString("main_code", bomMtrl.getString("mtrl_code"));
                            // main_code is added to the same parameter row, so queryBomMtrlByRep
                            // searches for substitutes of this BOM material.
                            DataRow bomMtrlByRep = queryBomMtrlByRep(bomMtrlParam);
                            if (bomMtrlByRep != null) {
                                if (!"n".equals(row.getString("auto_mp"))) {
                                    String errorMessage = messageHelper.getAsFormat("mas.msg.0784",
                                            row.getString("mtrl_code"));
                                    row.setString("_error_message_", errorMessage);
                                    return;
                                }
                                if (!"n".equals(row.getString("auto_ld"))) {
                                    String errorMessage = messageHelper.getAsFormat("mas.msg.0785",
                                            row.getString("mtrl_code"));
                                    row.setString("_error_message_", errorMessage);
                                }
                            }
                        } else if (bomMtrl.existsAndNotEmpty("main_code")) {
                            if (!"n".equals(row.getString("auto_mp"))) {
                                String errorMessage = messageHelper.getAsFormat("mas.msg.0784",
                                        row.getString("mtrl_code"));
                                row.setString("_error_message_", errorMessage);
                                return;
                            }
                            if (!"n".equals(row.getString("auto_ld"))) {
                                String errorMessage = messageHelper.getAsFormat("mas.msg.0785",
                                        row.getString("mtrl_code"));
                                row.setString("_error_message_", errorMessage);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Post-write checks run in this order: uniqueWpmtrl, then updateCheckRow, then the
     * bs_wpmtrl_dt_mas sync. An exception in either check stops the sync. uniqueWpmtrl already ran
     * in beforeUpdateRow, but on insert the row now carries its generated wp_mrmlps_code, so this
     * run excludes the row itself by that code.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        uniqueWpmtrl(event);
        updateCheckRow(event);
        updateBsWpmtrlDtMas(event);
    }

    /**
     * Runs once per saved batch. If the first row is a header carrying detail rows and its
     * phase_type is 5, all stored detail rows of that header are reloaded and passed to checkMtrl,
     * so the rules cover untouched rows as well as changed ones. Then, for each inserted or
     * updated row, a grouped query looks for any (wp_code, mtrl_code, main_code, sku_code)
     * combination stored more than once under that row's wp_mrmlps_code.
     */
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        DataRow dataRow = dataTable.get(0);
        if (dataRow.existsAndNotNull("bs_wpmtrl_dt")
                && DataRowUtils.getIntOrOld(dataRow, "phase_type") == 5) {
            // bs_wpmtrl is joined only to supply org_code for the bs_wp join. That join yields the
            // wp_work_type which checkMtrl compares.
            String sql = "select bs_wpmtrl_dt.*,bs_wpmtrl_dt_mas.auto_mp ,bs_wpmtrl_dt_mas.auto_ld ,bs_wpmtrl_dt_mas.assy_seq,bs_wp.wp_work_type \n" +
                    "from bs_wpmtrl_dt \n" +
                    "left join bs_wpmtrl_dt_mas on bs_wpmtrl_dt.wp_mrmlps_code =bs_wpmtrl_dt_mas.wp_mrmlps_code and bs_wpmtrl_dt.seq=bs_wpmtrl_dt_mas.seq\n" +
                    "left join bs_wpmtrl on bs_wpmtrl_dt.wp_mrmlps_code =bs_wpmtrl.wp_mrmlps_code \n" +
                    "left join bs_wp on bs_wpmtrl.org_code =bs_wp.org_code and bs_wpmtrl_dt.wp_code =bs_wp.wp_code\n" +
                    "where bs_wpmtrl_dt.wp_mrmlps_code =:wp_mrmlps_code\n";
            DataRow params = new DataRowImpl();
            // The header's wp_mrmlps_code binds the query, so every detail row of that header
            // comes back, whether or not it was part of this save.
            params.setString("wp_mrmlps_code", DataRowUtils.getStringOrOld(dataRow, "wp_mrmlps_code"));
            DataTable bsWpmtrlDtData = masterDaoHelper.select(sql, params);
            checkMtrl(bsWpmtrlDtData, dataRow);
        }

        // The duplicate query is issued once per inserted or updated row in dataTable. Rows of
        // other update types are ignored.
        dataTable.forEach(updatedRow -> {
            if (Arrays.asList("insert", "update").contains(updatedRow.getString("_update_type_"))) {
                // having count(*) > 1 keeps only combinations stored more than once. The row
                // returned by selectOne is the one reported, with its four key values.
                String querySql = " select wp_code,mtrl_code,main_code,sku_code from bs_wpmtrl_dt \n" +
                        "where wp_mrmlps_code =:wp_mrmlps_code \n" +
                        "group by wp_code,mtrl_code,main_code,sku_code having count(*) > 1 \n ";
                DataRow queryParams = DataRowImpl.create();
                queryParams.setString("wp_mrmlps_code", DataRowUtils.getStringOrOld(updatedRow, "wp_mrmlps_code"));
                DataRow existsRow = masterDaoHelper.selectOne(querySql, queryParams);
                if (existsRow != null) {
                    throw new BusinessException(
                            checkHelper.getColumnExistsMsg(existsRow, "wp_code", "mtrl_code", "main_code", "sku_code"));
                }
            }

        });
    }


    /**
     * Save-time version of the phase_type 5 rules; it throws at the first violation. dataTable
     * holds every stored detail row of one header. For each row it checks, in order: auto_mp
     * consistency of a material that is not type 2 across wp_code values (mas.msg.0714); auto_mp
     * and auto_ld n for main rows that have substitutes and for substitutes; and the same pair for
     * materials that have, or are, substitutes in the header's BOM.
     */
    private void checkMtrl(DataTable dataTable, DataRow dataRow) {

        // dataRow is the header. Its phase_type gates the whole check, and its org_code, prod_code
        // and bom_ver select the BOM.
        int phaseType = DataRowUtils.getIntOrOld(dataRow, "phase_type");
        if (phaseType == 5) {
            for (DataRowImpl row : dataTable.getRows()) {

                if (row.getInt("wp_work_type") != 2) {
                    List<DataRowImpl> filterDataRow = dataTable.stream()
                            .filter(allDataRow -> DataRowUtils.getStringOrOld(allDataRow, "mtrl_code").equals(DataRowUtils.getStringOrOld(row, "mtrl_code"))
                                    && !DataRowUtils.getStringOrOld(allDataRow, "wp_code").equals(DataRowUtils.getStringOrOld(row, "wp_code"))
                                    && !DataRowUtils.getStringOrOld(allDataRow, "auto_mp").equals(DataRowUtils.getStringOrOld(row, "auto_mp"))
                                    && allDataRow.getInt("wp_work_type") != 2
                            ).collect(Collectors.toList());
                    if (filterDataRow.size() > 0) {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0714",
                                DataRowUtils.getStringOrOld(row, "mtrl_code")));
                    }
                }

                // Unlike checkMasImport, no _error_message_ filter applies, since these are stored
                // rows; every row is checked.
                if (row.getString("is_main").equals("y")) {
                    long replaceMtrlCounts = dataTable.stream().filter(e -> DataRowUtils.getStringOrOld(e, "main_code")
                            .equals(row.getString("mtrl_code")) && DataRowUtils.getStringOrOld(e, "is_main").equals("n")
                    ).count();
                    if (replaceMtrlCounts > 0) {
                        if (!"n".equals(row.getString("auto_mp"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0770", row.getString("mtrl_code")));
                        }
                        if (!"n".equals(row.getString("auto_ld"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0771", row.getString("mtrl_code")));
                        }
                    }
                } else {
                    if (!"n".equals(row.getString("auto_mp"))) {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0713", row.getString("mtrl_code")));
                    }
                    if (!"n".equals(row.getString("auto_ld"))) {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0763", row.getString("mtrl_code")));
                    }
                }

                //检查bs_bom_mtrl 是否被勾选
                DataRow bomMtrlParam = new DataRowImpl();
                bomMtrlParam.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                bomMtrlParam.setString("prod_code", DataRowUtils.getStringOrOld(dataRow, "prod_code"));
                bomMtrlParam.setString("bom_ver", DataRowUtils.getStringOrOld(dataRow, "bom_ver"));
                bomMtrlParam.setString("mtrl_code", row.getString("mtrl_code"));
                // A header without bom_ver matches BOM headers whose bom_ver is null, because of
                // the condition built inside queryBomMtrl.
                DataRow bomMtrl = queryBomMtrl(bomMtrlParam);
                if (bomMtrl != null) {

                    if (bomMtrl.getString("is_main").equals("y")) {
                        //替代料
                        bomMtrlParam.setString("main_code", bomMtrl.getString("mtrl_code"));
                        DataRow bomMtrlByRep = queryBomMtrlByRep(bomMtrlParam);
                        if (bomMtrlByRep != null) {
                            if (!"n".equals(row.getString("auto_mp"))) {
                                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0784", row.getString("mtrl_code")));
                            }
                            if (!"n".equals(row.getString("auto_ld"))) {
                                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0785", row.getString("mtrl_code")));
                            }
                        }
                    } else if (bomMtrl.existsAndNotEmpty("main_code")) {
                        //替代料
                        if (!"n".equals(row.getString("auto_mp"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0784", row.getString("mtrl_code")));
                        }
                        if (!"n".equals(row.getString("auto_ld"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0785", row.getString("mtrl_code")));
                        }
                    }
                }

            }
        }
    }

    /**
     * Looks up the BOM line of one material for a product by joining bs_bom_mtrl to its bs_bom
     * header on bom_id and filtering by org_code, prod_code and mtrl_code. Returns null when no
     * line matches.
     */
    private DataRow queryBomMtrl(DataRow params) {
        String extSql = "";
        // An absent or empty bom_ver switches the filter to "is null". Under standard SQL a bound
        // value compared with = never matches a null column, so those BOMs would otherwise be
        // missed.
        if (params.existsAndNotEmpty("bom_ver")) {
            extSql = "and b.bom_ver=:bom_ver ";
        } else {
            extSql = "and b.bom_ver is null ";
        }
        String sql = "select a.global_id,a.bom_id,a.seq,a.mtrl_code,a.is_main,a.main_code,a.dosage,a.point_str,a.mbom_ver,a.remark\n" +
                "from bs_bom_mtrl a\n" +
                "inner join bs_bom b on a.bom_id = b.bom_id where b.org_code=:org_code \n" +
                "and b.prod_code=:prod_code \n" +
                "and a.mtrl_code=:mtrl_code " + extSql;
        DataRow result = masterDaoHelper.selectOne(sql, params);
        return result;
    }

    /**
     * Finds a BOM line with is_main n whose main_code is the given material, which tells whether
     * the BOM defines a substitute for it. params must already carry main_code; both callers set
     * it from the BOM line found by queryBomMtrl. Uses the same bom_ver rule as queryBomMtrl, and
     * null means no substitute.
     */
    private DataRow queryBomMtrlByRep(DataRow params) {
        String extSql = "";
        if (params.existsAndNotEmpty("bom_ver")) {
            extSql = "and b.bom_ver=:bom_ver ";
        } else {
            extSql = "and b.bom_ver is null ";
        }
        String sql = "select a.global_id,a.bom_id,a.seq,a.mtrl_code,a.is_main,a.main_code,a.dosage,a.point_str,a.mbom_ver,a.remark\n" +
                "from bs_bom_mtrl a\n" +
                "inner join bs_bom b on a.bom_id = b.bom_id where b.org_code=:org_code \n" +
                "and b.prod_code=:prod_code \n" +
                "and a.main_code=:main_code \n" +
                "and a.is_main='n'\n" + extSql;
        DataRow result = masterDaoHelper.selectOne(sql, params);
        return result;
    }


    /**
     * Keeps bs_wpmtrl_dt_mas in step with detail rows. For a bs_wpmtrl_dt event under a header
     * whose phase_type is 5, insert or update writes the current row into bs_wpmtrl_dt_mas and
     * delete removes it. Detail rows of headers with any other phase_type get nothing written
     * here.
     */
    private void updateBsWpmtrlDtMas(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();

        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());

        // The exists checks on phase_type and old_phase_type come before getIntOrOld, so the
        // integer is read only when the parent carries one of them.
        if (event.getModel() == getModel("bs_wpmtrl_dt") &&
                (parentRow.existsAndNotEmpty("phase_type") || parentRow.existsAndNotEmpty("old_phase_type")) &&
                DataRowUtils.getIntOrOld(parentRow, "phase_type") == 5) {
            if (isInsert || isUpdate) {
                insertOrUpdate("bs_wpmtrl_dt_mas", currentRow);
            }
            if (isDelete) {
                existsAndDelete("bs_wpmtrl_dt_mas", currentRow);
            }
        }
    }

    /**
     * Prepares a directly imported bs_wpmtrl_dt row. It checks required columns, resolves the
     * product's phase_code and then phase_type, validates tp_code, finds the existing header by
     * its unique columns to set wp_mrmlps_code, and assigns the next seq. The order matters
     * because each lookup feeds the next: phase_code from vi_bs_prod is needed for the bs_phase
     * lookup and for the tp check.
     */
    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        super.beforeImportRow(model, modelDto, dataRow);
        if (model == getModel("bs_wpmtrl_dt")) {
            DataRow currentRow = dataRow;
            checkHelper.checkDataRow(currentRow, new String[]{"wp_code", "mtrl_code", "is_main", "main_code"},
                    3L);
            DataRow paramsRow = DataRowImpl.create();
            paramsRow.setString("org_code", currentRow.getString("org_code"));
            paramsRow.setString("model_code", "ims_org");
            paramsRow.setLong("check_type", 9L);
            checkHelper.checkData(paramsRow);

            // paramsRow is reused for every lookup, so it is cleared first to keep keys from the
            // previous check out of the next one.
            paramsRow.clear();
            paramsRow.setString("org_code", currentRow.getString("org_code"));
            paramsRow.setString("prod_code", currentRow.getString("prod_code"));
            paramsRow.setString("model_code", "vi_bs_prod");
            paramsRow.setLong("check_type", 9L);
            DataRow dmdDataRow = checkHelper.checkData(paramsRow);
            // phase_code is copied onto the imported row because the bs_phase lookup and the bs_tp
            // check read it from there.
            currentRow.setString("phase_code", dmdDataRow.getString("phase_code"));

            paramsRow.clear();
            paramsRow.setString("org_code", currentRow.getString("org_code"));
            paramsRow.setString("phase_code", currentRow.getString("phase_code"));
            paramsRow.setString("model_code", "bs_phase");
            paramsRow.setLong("check_type", 9L);
            DataRow phaseDataRow = checkHelper.checkData(paramsRow);
            // phase_type is stored on the row as well; it was resolved from the product, not read
            // from the file.
            currentRow.setInt("phase_type", phaseDataRow.getInt("phase_type"));


            if (currentRow.existsAndNotNull("bom_ver")) {//用导入模板中的bom_ver
                paramsRow.clear();
                paramsRow.setString("org_code", currentRow.getString("org_code"));
                paramsRow.setString("prod_code", currentRow.getString("prod_code"));
                paramsRow.setString("bom_ver", currentRow.getString("bom_ver"));
                paramsRow.setString("model_code", "vi_bs_mtrl_bomver");
                paramsRow.setLong("check_type", 9L);

            }
            // The tp_code check runs only when the row names a tp_code. It requires a bs_tp row
            // with is_valid y for this org, product and phase_code.
            paramsRow.clear();
            if (currentRow.existsAndNotNull("tp_code")) {
                paramsRow.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                paramsRow.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                paramsRow.setString("tp_code", DataRowUtils.getStringOrOld(currentRow, "tp_code"));
                paramsRow.setString("phase_code", DataRowUtils.getStringOrOld(currentRow, "phase_code"));
                paramsRow.setString("is_valid", "y");
                paramsRow.setString("model_code", "bs_tp");
                paramsRow.setLong("check_type", 4105L);
                checkHelper.checkData(paramsRow);
            }
            //按唯一索引的列查出对应的wp_mrmlps_code
            List<String> keyColumn = new ArrayList<>();
            // keyColumn lists the header's unique columns for the not-found message, and a column
            // matched with "is null" is removed. tp_code (index 4) is removed before bom_ver
            // (index 2), so index 2 still points at bom_ver. With neither value given, the list
            // ends as org_code, prod_code, bom_side.
            keyColumn.add("org_code");
            keyColumn.add("prod_code");
            keyColumn.add("bom_ver");
            keyColumn.add("bom_side");
            keyColumn.add("tp_code");
            // The query binds straight from currentRow, so org_code, prod_code and bom_side must
            // already be on the imported row. A missing bom_ver or tp_code becomes an "is null"
            // condition.
            StringBuilder queryBsWpmtool = new StringBuilder("select wp_mrmlps_code from bs_wpmtrl where org_code=:org_code and prod_code=:prod_code and bom_side=:bom_side ");
            if (currentRow.existsAndNotNull("tp_code")) {
                queryBsWpmtool.append(" and tp_code=:tp_code");
            } else {
                queryBsWpmtool.append(" and tp_code is null");
                keyColumn.remove(4);
            }
            if (currentRow.existsAndNotNull("bom_ver")) {//用导入模板中的bom_ver
                queryBsWpmtool.append(" and bom_ver=:bom_ver");
            } else {
                queryBsWpmtool.append(" and bom_ver is null");
                keyColumn.remove(2);
            }
            String[] objects = new String[keyColumn.size()];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = keyColumn.get(i);
            }

            // No matching header means the row cannot be attached to one, and the message names
            // the columns that were searched, with their values.
            DataRow bsWppostRow = masterDaoHelper.selectOne(String.valueOf(queryBsWpmtool), currentRow);
            if (bsWppostRow == null) {
                throw new BusinessException(messageHelper.getAsFormat(
                        "common.multi.column.undefined", checkHelper.getColumnNameAndValue(currentRow, objects)));
            }
            currentRow.setString("wp_mrmlps_code", bsWppostRow.getString("wp_mrmlps_code"));

            //获取序号 使用:wp_mrmlps_code
            int autoIncColumnCode = 1;
            // seq becomes max(seq)+1 within the header: stored seq values 1, 2 and 5 give 6. A
            // null or empty result row gives 1.
            String queryBsWpmtoolDt = "select max(seq) seq from bs_wpmtrl_dt where wp_mrmlps_code =:wp_mrmlps_code";
            DataRow maxSeq = masterDaoHelper.selectOne(queryBsWpmtoolDt, currentRow);
            if (maxSeq == null || maxSeq.isEmpty()) {
                currentRow.setLong("seq", autoIncColumnCode);
            } else {
                if (maxSeq.exists("seq")) {
                    long seq = maxSeq.getLong("seq") + autoIncColumnCode;
                    currentRow.setLong("seq", seq);
                }
            }
        }
    }

    /**
     * Per-row hook of the virtual import. The framework's own checks run first, then bs_wpmtrl_dt
     * rows get reference lookups and the phase_type 5 rules. setApplied(true) comes last, so it is
     * reached only when no check threw.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        checkVirtualImportRow(event);

        if (event.getModel() == getModel("bs_wpmtrl_dt")) {
            checkDataRow(event);
            checkPhaseTypeMasDataRow(event);
        }
        event.setApplied(true);
    }

    /**
     * Pre-write checks for both levels. A header gets the uniqueness and bom_ver rules, plus, on
     * insert, a generated wp_mrmlps_code, a product lookup, and the bom_side and tp_code checks. A
     * detail row gets the point_str-versus-dosage check for main rows, the phase_type 5 defaults
     * and, when imported, checkSubTable. uniqueWpmtrl runs before the code is generated, so on
     * insert it matches against every existing header.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        // checkRow is shared by the two header lookups below and is cleared before each.
        DataRowImpl checkRow = new DataRowImpl();
        uniqueWpmtrl(event);
        DataRow currentRow = event.getCurrentRow();
        // checkBomVer only acts for header events, so detail rows pass straight through it.
        checkBomVer(event);
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            //根据编码生成规则生成编码
            DataRow params = new DataRowImpl();
            params.setString("org_code", event.getCurrentRow().getString("org_code"));
            params.setString("dn_rule_code", "BS_WP_MRMLPS_CODE");
            // Writing the generated code onto the row lets the post-write uniqueness query in
            // afterUpdateRow exclude this row by its code.
            event.getCurrentRow().setString("wp_mrmlps_code", bsService.createCode(params));
            checkRow.clear();
            checkRow.setString("model_code", "vi_bs_prod");
            checkRow.setString("prod_code", currentRow.getString("prod_code"));
            checkRow.setString("org_code", currentRow.getString("org_code"));
            checkRow.setLong("check_type", 8201L);
            DataRow viBsProd = checkHelper.checkData(checkRow);
            // bom_side must stay 0 unless the product's phase_type is 2. For example, phase_type 5
            // with bom_side 1 is rejected, and the message shows both values and names bom_side.
            if (2 != viBsProd.getInt("phase_type")
                    && 0 != currentRow.getInt("bom_side")) {
                // 条件中 ，值必须为空
                throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty",
                        checkHelper.getColumnNameAndValue(viBsProd, new String[]{"phase_type"}),
                        checkHelper.getColumnNameAndValue(currentRow, new String[]{"bom_side"}),
                        messageHelper.getColumn("bom_side")));
            }
            if (currentRow.existsAndNotNull("tp_code")) {
                checkRow.clear();
                checkRow.setString("model_code", "bs_tp");
                checkRow.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                checkRow.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                checkRow.setString("is_valid", "y");
                // The tp check uses the product's phase_code from the vi_bs_prod lookup, not a
                // value from the row.
                checkRow.setString("phase_code", viBsProd.getString("phase_code"));
                checkRow.setString("tp_code", DataRowUtils.getStringOrOld(currentRow, "tp_code"));
                checkRow.setLong("check_type", 4105L);
                checkHelper.checkData(checkRow);
            }

        }

        if (event.getModel() == getModel("bs_wpmtrl_dt")) {
            // A main row's point_str must have exactly dosage entries when split on commas. For
            // example, "P1,P2,P3" needs dosage 3, and dosage 2 gives bs.msg.2206 with both counts.
            if ("y".equals(DataRowUtils.getStringOrOld(currentRow, "is_main"))
                    && currentRow.existsAndNotNull("point_str")) {
                int pointStrLists = currentRow.isNull("point_str") ? 0 : DataRowUtils.getStringOrOld(currentRow, "point_str").split(",").length;
                int dosage = DataRowUtils.getIntOrOld(currentRow, "dosage");
                if (pointStrLists != dosage) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2206", pointStrLists, dosage));
                }
            }
            if (event.getModel() == getModel("bs_wpmtrl_dt")
                    && event.getCurrentRow().existsAndNotNull("org_code")
                    && event.getCurrentRow().exists("_import_type_")
                    && "y".equals(event.getCurrentRow().getString("_import_type_"))) {
                updateCheckRow(event);
            }
            // Runs for every detail insert or update, imported or not. It does nothing unless the
            // parent's phase_type is 5.
            checkPhaseTypeMasUpdateDataRow(event);

        }
        // checkSubTable only acts on detail rows with _import_type_ y and an org_code, so for
        // every other row it returns at once.
        checkSubTable(event);
    }

    /**
     * Virtual-import checks for one detail row. The parent row supplies org_code, prod_code,
     * phase_code, tp_code and bom_ver. Each reference lookup also copies descriptive fields (wp,
     * material, main material and SKU attributes) onto the row. A main row must name itself as
     * main_code and have a point_str that matches dosage. sku_code is allowed only for materials
     * with is_use_sku y.
     */
    private void checkDataRow(ImportRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();


        checkHelper.checkDataRow(currentRow, new String[]{"wp_code", "mtrl_code", "is_main", "main_code"},
                3L);

        DataRow parentRow = event.getParentRow();
        DataRow params = DataRowImpl.create();
        // The bs_wp check passes org, product, phase and tp from the parent, so a wp_code valid
        // only under another product or tp fails here.
        params.setLong("check_type", 1048585L);
        params.setString("model_code", "bs_wp");
        params.setString("wp_code", currentRow.getString("wp_code"));
        params.setString("org_code", parentRow.getString("org_code"));
        params.setString("prod_code", parentRow.getString("prod_code"));
        params.setString("phase_code", parentRow.getString("phase_code"));
        params.setString("tp_code", parentRow.getString("tp_code"));
        //检查此数据是否拥有对应工程/工序
        DataRow bsWp = checkHelper.checkData(params);
        currentRow.setObject("wp_name", bsWp.getObject("wp_name"));
        currentRow.setObject("is_clct_wp", bsWp.getObject("is_clct_wp"));
        currentRow.setObject("is_tf_lb", bsWp.getObject("is_tf_lb"));
        currentRow.setObject("is_bat_qc", bsWp.getObject("is_bat_qc"));
        currentRow.setObject("lbwp_dpart_type", bsWp.getObject("lbwp_dpart_type"));

        // params is cleared between lookups, so keys from the bs_wp check do not reach the bs_mtrl
        // check.
        params.clear();
        params.setLong("check_type", 9L);
        params.setString("model_code", "bs_mtrl");
        params.setString("mtrl_code", currentRow.getString("mtrl_code"));
        params.setString("org_code", parentRow.getString("org_code"));
        //检查此数据是否拥有对应料品
        DataRow bsWpmtrl = checkHelper.checkData(params);
        currentRow.setObject("mtrl_name", bsWpmtrl.getObject("mtrl_name"));
        currentRow.setObject("mtrl_desc", bsWpmtrl.getObject("mtrl_desc"));
        currentRow.setObject("mtrl_spcl", bsWpmtrl.getObject("mtrl_spcl"));
        currentRow.setObject("is_use_sku", bsWpmtrl.getObject("is_use_sku"));
        currentRow.setObject("mtrl_ptype", bsWpmtrl.getObject("mtrl_ptype"));

        // This lookup's result can be null and is tested below. A missing main material therefore
        // gets a message naming main_code, its value and the org.
        params.clear();
        params.setLong("check_type", 0L);
        params.setString("model_code", "bs_mtrl");
        params.setString("mtrl_code", currentRow.getString("main_code"));
        params.setString("org_code", parentRow.getString("org_code"));
        //检查此主料数据是否拥有对应料品
        DataRow mainCode = checkHelper.checkData(params);
        if (mainCode == null) {
            String msg = messageHelper.getAsFormat("common.undefined.with.org", messageHelper.getColumn("main_code"),
                    currentRow.getString("main_code"), parentRow.getString("org_code"));
            throw new BusinessException(msg);
        }
        currentRow.setObject("main_name", mainCode.getObject("mtrl_name"));
        currentRow.setObject("main_spcl", mainCode.getObject("mtrl_spcl"));
        currentRow.setObject("main_desc", mainCode.getObject("mtrl_desc"));

        // A main row must list itself: mtrl_code M requires main_code M, otherwise bs.msg.0692
        // names both values.
        if ("y".equals(currentRow.getString("is_main"))) {
            if (!currentRow.getString("main_code").equals(currentRow.getString("mtrl_code"))) {
                throw new BusinessException(messageHelper.getAsFormat(
                        "bs.msg.0692", currentRow.getString("main_code"), currentRow.getString("mtrl_code")));
            }

            if (currentRow.existsAndNotNull("point_str")) {
                //校验点位数量与用量要匹对
                int pointStrLists = currentRow.isNull("point_str") ? 0 : currentRow.getString("point_str").split(",").length;
                int dosage = currentRow.getInt("dosage");
                if (pointStrLists != dosage) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2206", pointStrLists, dosage));
                }
            }

            // point_str is also checked against bs_wpmtrl_dt_point_str for this material, product
            // and the parent's bom_ver.
            if (currentRow.existsAndNotNull("point_str")) {
                params.clear();
                params.setLong("check_type", 9L);
                params.setString("model_code", "bs_wpmtrl_dt_point_str");
                params.setString("point_str", currentRow.getString("point_str"));
                params.setString("mtrl_code", currentRow.getString("mtrl_code"));
                params.setString("org_code", parentRow.getString("org_code"));
                params.setString("prod_code", parentRow.getString("prod_code"));
                params.setString("bom_ver", parentRow.getString("bom_ver"));
                checkHelper.checkData(params);
            }
        }
        // is_use_sku comes from the material lookup. With y, any given sku_code must exist for
        // that material and its sku_name is copied. With any other value, a sku_code is rejected
        // (bs.msg.0803). An absent or null sku_code passes in both cases.
        if ("y".equals(bsWpmtrl.getString("is_use_sku"))) {
            if (currentRow.existsAndNotNull("sku_code")) {
                params.clear();
                params.setLong("check_type", 9L);
                params.setString("model_code", "bs_mtrl_sku_hd");
                params.setString("sku_code", currentRow.getString("sku_code"));
                params.setString("mtrl_code", currentRow.getString("mtrl_code"));
                params.setString("org_code", parentRow.getString("org_code"));
                DataRow bsMtrlSkuHd = checkHelper.checkData(params);
                currentRow.setObject("sku_name", bsMtrlSkuHd.getObject("sku_name"));
            }
        } else {
            if (currentRow.existsAndNotNull("sku_code")) {
                throw new BusinessException(messageHelper.getAsFormat(
                        "bs.msg.0803", currentRow.getString("mtrl_code")));
            }

        }

    }


    //检查新增修改时的bom_ver是否正确
    private void checkBomVer(UpdateRowEventObject event) {
        // On header insert, the product's is_bomver_ctrl decides: y requires a bom_ver that exists
        // in vi_bs_mtrl_bomver for the product (bs.msg.0140 when missing), n forbids any bom_ver
        // (bs.msg.0145), and other values impose nothing. On update the check runs only when
        // bom_ver is in the changed row. It then reads is_bomver_ctrl from the row instead of
        // looking the product up again.
        if (event.getModel() == this) {
            DataRow currentRow = event.getCurrentRow();
            DataRow params = DataRowImpl.create();
            if ("insert".equals(event.getUpdateType())) {

                params.setLong("check_type", 9L);
                params.setString("model_code", "vi_bs_prod");
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("prod_code", currentRow.getString("prod_code"));
                DataRow prodRow = checkHelper.checkData(params);
                if ("y".equals(prodRow.getString("is_bomver_ctrl"))) {//当前商品需要管理bom版本
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                    }
                    params.clear();
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", currentRow.getString("org_code"));
                    params.setString("prod_code", currentRow.getString("prod_code"));
                    params.setString("bom_ver", currentRow.getString("bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(prodRow.getString("is_bomver_ctrl"))) {
                    if (currentRow.isNotNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                    }
                }
            } else if ("update".equals(event.getUpdateType()) && currentRow.exists("bom_ver")) {
                // is_bomver_ctrl is one of the header select's joined product columns, so no
                // product query is needed on update.
                if ("y".equals(DataRowUtils.getStringOrOld(currentRow, "is_bomver_ctrl"))) {//当前商品需要管理bom版本
                    if (currentRow.isNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
                    }

                    params.setLong("check_type", 9L);
                    params.setString("model_code", "vi_bs_mtrl_bomver");
                    params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                    params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                    params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow, "bom_ver"));
                    checkHelper.checkData(params);
                } else if ("n".equals(DataRowUtils.getStringOrOld(currentRow, "is_bomver_ctrl"))) {
                    if (currentRow.existsAndNotNull("bom_ver")) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
                    }
                }
            }
        }
    }

    /**
     * Post-write check of a header's changed detail rows, run from afterUpdateRow. For each
     * non-deleted row it reloads the header's stored detail rows and that row's own stored copy.
     * It fills params with changed values, falling back to stored ones. A substitute (is_main n)
     * must then satisfy three rules: main_code differs from mtrl_code, a stored main row exists on
     * the same wp_code, and no stored substitute names the same pair the other way round. Any
     * violation throws.
     */
    private void updateCheckRow(UpdateRowEventObject event) {
        if (event.getModel() == this
                && event.getCurrentRow().exists("bs_wpmtrl_dt")) {
            boolean judge = true;
            DataRow parentRow = event.getCurrentRow();

            DataRow params = DataRowImpl.create();

            String queryWpmtrlDt = "select global_id,wp_mrmlps_code,seq,wp_code,mtrl_code,is_main,main_code,dosage,prod_dosage,point_str,sku_code,remark from bs_wpmtrl_dt where wp_mrmlps_code=:wp_mrmlps_code";
            String queryWpmtrlDtOne = "select global_id,wp_mrmlps_code,seq,wp_code,mtrl_code,is_main,main_code,dosage,prod_dosage,point_str,sku_code,remark from bs_wpmtrl_dt where wp_mrmlps_code=:wp_mrmlps_code and seq=:seq";
            DataTable bsWpmtrlDts = parentRow.getObject("bs_wpmtrl_dt", DataTable.class);
            for (DataRow currentRow : bsWpmtrlDts.getRows()) {
                // Deleted rows are skipped; they no longer exist to be checked.
                if (currentRow.getString("_update_type_").equals("delete")) {
                    continue;
                }
                // params carries wp_mrmlps_code and seq for both queries. wpmtrlDt gets every
                // stored row of the header, and dataRow gets the stored row with this seq.
                params.setString("wp_mrmlps_code", DataRowUtils.getStringOrOld(currentRow, "wp_mrmlps_code"));
                params.setLong("seq", DataRowUtils.getLongOrOld(currentRow, "seq"));
                DataTable wpmtrlDt = masterDaoHelper.select(queryWpmtrlDt, params);
                DataRow dataRow = masterDaoHelper.selectOne(queryWpmtrlDtOne, params);

                // Each field uses the changed value when the row has that column and the stored
                // value otherwise. An update that changes only dosage is therefore still checked
                // with its stored wp_code, mtrl_code and main_code. These keys stay on params
                // until the next detail row overwrites them.
                params.setString("wp_code", currentRow.exists("wp_code") ? currentRow.getString("wp_code") : dataRow.getString("wp_code"));
                params.setString("mtrl_code",
                        currentRow.exists("mtrl_code") ? currentRow.getString("mtrl_code") : dataRow.getString("mtrl_code"));
                params.setString("is_main",
                        currentRow.exists("is_main") ? currentRow.getString("is_main") : dataRow.getString("is_main"));
                params.setString("main_code",
                        currentRow.exists("main_code") ? currentRow.getString("main_code") : dataRow.getString("main_code"));
                params.setNumeric("dosage",
                        currentRow.exists("dosage") ? currentRow.getNumeric("dosage") : dataRow.getNumeric("dosage"));
                params.setNumeric("prod_dosage",
                        currentRow.exists("prod_dosage") ? currentRow.getNumeric("prod_dosage") : dataRow.getNumeric("prod_dosage"));
                params.setString("point_str",
                        currentRow.exists("point_str") ? currentRow.getString("point_str") : dataRow.getString("point_str"));
                params.setString("sku_code",
                        currentRow.exists("sku_code") ? currentRow.getString("sku_code") : dataRow.getString("sku_code"));

                // The insert branch reads is_main, mtrl_code and main_code from the incoming row.
                // The update branch below uses the merged params, so columns left out of an update
                // come from the stored row.
                if ("insert".equals(currentRow.getString("_update_type_"))) {
                    if ("n".equals(currentRow.getString("is_main"))) {

                        if ("n".equals(currentRow.getString("is_main"))
                                && currentRow.getString("mtrl_code").equals(currentRow.getString("main_code"))) {
                            String errorMessage = messageHelper.getAsFormat("bs.msg.2211", currentRow.getString("mtrl_code"));
                            throw new BusinessException(errorMessage);
                        }
                        // Looks for a stored main row on the same wp_code whose mtrl_code is this
                        // row's main_code, skipping the row itself by seq and code. Example:
                        // stored seq 1 (W1, M, is_main y) and new seq 2 (W1, S, main M, is_main n)
                        // match at seq 1, judge becomes false and nothing is thrown.
                        for (DataRow wpmtrlDtRow : wpmtrlDt.getRows()) {
                            if (wpmtrlDtRow.getLong("seq") == params.getLong("seq")
                                    && wpmtrlDtRow.getString("wp_mrmlps_code").equals(params.getString("wp_mrmlps_code"))) {
                                continue;
                            }
                            if (wpmtrlDtRow.getString("wp_code").equals(params.getString("wp_code"))
                                    && wpmtrlDtRow.getString("mtrl_code").equals(params.getString("main_code"))
                                    && wpmtrlDtRow.getString("is_main").equals("y")) {
                                judge = false;
                                break;
                            }
                            judge = true;
                        }
                        if (judge) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0233", params.getString("main_code")));
                        }
                        // The condition skips the row itself and every row that is not exactly the
                        // reverse pair. Only a stored substitute whose mtrl_code is this row's
                        // main_code and whose main_code is this row's mtrl_code reaches the throw.
                        // Example: a stored M with main S and is_main n blocks saving S with main
                        // M (bs.msg.0268).
                        for (DataRow wpmtrlDtRow : wpmtrlDt.getRows()) {
                            if (wpmtrlDtRow.getLong("seq") == params.getLong("seq")
                                    && wpmtrlDtRow.getString("wp_mrmlps_code").equals(params.getString("wp_mrmlps_code")) ||
                                    (!wpmtrlDtRow.getString("mtrl_code").equals(params.getString("main_code")) ||
                                            !wpmtrlDtRow.getString("main_code").equals(params.getString("mtrl_code")) ||
                                            !"n".equals(wpmtrlDtRow.getString("is_main")))) {
                                continue;
                            }
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0268", params.getString("mtrl_code"), params.getString("main_code")));
                        }
                    }
                } else if ("update".equals(currentRow.getString("_update_type_"))) {
                    // The update branch applies the same three checks as the insert branch, but
                    // uses params so unchanged columns come from the stored row.
                    if ("n".equals(params.getString("is_main"))) {

                        if ("n".equals(params.getString("is_main"))
                                && params.getString("mtrl_code").equals(params.getString("main_code"))) {
                            String errorMessage = messageHelper.getAsFormat("bs.msg.2211",
                                    params.getString("mtrl_code"));
                            throw new BusinessException(errorMessage);
                        }
                        for (DataRow wpmtrlDtRow : wpmtrlDt.getRows()) {
                            if (wpmtrlDtRow.getLong("seq") == params.getLong("seq")
                                    && wpmtrlDtRow.getString("wp_mrmlps_code").equals(params.getString("wp_mrmlps_code"))) {
                                continue;
                            }
                            if (wpmtrlDtRow.getString("wp_code").equals(params.getString("wp_code"))
                                    && wpmtrlDtRow.getString("mtrl_code").equals(params.getString("main_code"))
                                    && wpmtrlDtRow.getString("is_main").equals("y")) {
                                judge = false;
                                break;
                            }

                            judge = true;
                        }
                        if (judge) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0233", params.getString("main_code")));
                        }
                        for (DataRow wpmtrlDtRow : wpmtrlDt.getRows()) {
                            if (wpmtrlDtRow.getLong("seq") == params.getLong("seq")
                                    && wpmtrlDtRow.getString("wp_mrmlps_code").equals(params.getString("wp_mrmlps_code")) ||
                                    (!wpmtrlDtRow.getString("mtrl_code").equals(params.getString("main_code")) ||
                                            !wpmtrlDtRow.getString("main_code").equals(params.getString("mtrl_code")) ||
                                            !"n".equals(wpmtrlDtRow.getString("is_main")))) {
                                continue;
                            }
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0268", params.getString("mtrl_code"), params.getString("main_code")));
                        }
                    }
                }
            }
        }
    }

    /**
     * Ensures no other bs_wpmtrl row has the same org_code, prod_code, bom_side, bom_ver and
     * tp_code, where a null bom_ver or tp_code only matches null. Insert binds straight from the
     * row. Update collects each key with the DataRowUtils getters into params. It runs both before
     * and after the write, from beforeUpdateRow and afterUpdateRow.
     */
    private void uniqueWpmtrl(UpdateRowEventObject event) {
        int zero = 0;
        int one = 1;
        int two = 2;
        int three = 3;
        //校验同一个公司，物料，版本，物料页签不能重复；
        if (event.getModel() == this) {
            DataRow currentRow = event.getCurrentRow();
            //校验编码不重复
            StringBuilder getBsWpmtrl = new StringBuilder("select 1 from bs_wpmtrl where org_code=:org_code and prod_code=:prod_code and bom_side=:bom_side\n");

            // With no wp_mrmlps_code at all, the filter is just "is not null", which matches every
            // header; this is the insert case in beforeUpdateRow, before the code exists. With a
            // code, the row is left out of its own duplicate search.
            if (!currentRow.existsAndNotEmpty("wp_mrmlps_code") && !currentRow.existsAndNotEmpty("old_wp_mrmlps_code")) {
                getBsWpmtrl.append(" and wp_mrmlps_code is not null \n");
            } else {
                getBsWpmtrl.append(" and wp_mrmlps_code <>:wp_mrmlps_code \n");
            }

            if ("insert".equals(event.getUpdateType())) {
                int num = 0;
                // num records which optional keys were bound: 1 for bom_ver and 2 for tp_code, so
                // its value 0 to 3 picks the column list for the message. Example: bom_ver V1 and
                // no tp_code gives num 1, and the message lists org_code, prod_code, bom_ver and
                // bom_side.
                if (currentRow.isNull("bom_ver")) {
                    getBsWpmtrl.append(" and bom_ver is null\n");
                } else {
                    getBsWpmtrl.append(" and bom_ver =:bom_ver\n");
                    num++;
                }
                if (currentRow.isNull("tp_code")) {
                    getBsWpmtrl.append(" and tp_code is null\n");
                } else {
                    getBsWpmtrl.append(" and tp_code =:tp_code\n");
                    num = num + two;
                }

                // hasData binds the built query against the row itself, so org_code, prod_code and
                // bom_side must be present on an inserted header.
                if (masterDaoHelper.hasData(getBsWpmtrl.toString(), currentRow)) {
                    String[] colums = new String[0];
                    switch (num) {
                        case 0:
                            colums = new String[]{"org_code", "prod_code", "bom_side"};
                            break;
                        case 1:
                            colums = new String[]{"org_code", "prod_code", "bom_ver", "bom_side"};
                            break;
                        case 2:
                            colums = new String[]{"org_code", "prod_code", "bom_side", "tp_code"};
                            break;
                        case 3:
                            colums = new String[]{"org_code", "prod_code", "bom_ver", "bom_side", "tp_code"};
                            break;
                    }
                    throw new BusinessException(checkHelper.getColumnExistsMsg(currentRow, colums));
                }
            } else if ("update".equals(event.getUpdateType())) {
                // params gathers the full key from the DataRowUtils getters. It binds the query
                // below and supplies the values shown in the duplicate message.
                DataRow params = DataRowImpl.create();
                params.setString("wp_mrmlps_code", DataRowUtils.getStringOrOld(currentRow, "wp_mrmlps_code"));
                params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
                params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
                params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow, "bom_ver"));
                params.setInt("bom_side", DataRowUtils.getIntOrOld(currentRow, "bom_side"));
                params.setString("tp_code", DataRowUtils.getStringOrOld(currentRow, "tp_code"));

                int num = 0;
                if (params.isNull("bom_ver")) {
                    getBsWpmtrl.append(" and bom_ver is null\n");
                } else {
                    getBsWpmtrl.append(" and bom_ver =:bom_ver\n");
                    num++;
                }
                if (params.isNull("tp_code")) {
                    getBsWpmtrl.append(" and tp_code is null\n");
                } else {
                    getBsWpmtrl.append(" and tp_code =:tp_code\n");
                    num = num + two;
                }
                if (masterDaoHelper.hasData(getBsWpmtrl.toString(), params)) {
                    String[] colums = new String[0];
                    switch (num) {
                        case 0:
                            colums = new String[]{"org_code", "prod_code", "bom_side"};
                            break;
                        case 1:
                            colums = new String[]{"org_code", "prod_code", "bom_ver", "bom_side"};
                            break;
                        case 2:
                            colums = new String[]{"org_code", "prod_code", "bom_side", "tp_code"};
                            break;
                        case 3:
                            colums = new String[]{"org_code", "prod_code", "bom_ver", "bom_side", "tp_code"};
                            break;
                    }
                    throw new BusinessException(checkHelper.getColumnExistsMsg(params, colums));
                }
            }
        }
    }

    //bs_wpmtrl_dt模块规则校验
    private void checkSubTable(UpdateRowEventObject event) {
        // Full check of a detail row saved with _import_type_ y. It covers required columns, the
        // main_code default, reference lookups with copied descriptive fields, and the main-row
        // and SKU rules. It then compares the row with the header's stored detail rows: a
        // substitute needs a stored main row on the same wp_code, no stored reverse pair may
        // exist, and no stored row may share its wp_code, mtrl_code, main_code and sku_code key.
        if (event.getModel() == getModel("bs_wpmtrl_dt")
                && event.getCurrentRow().existsAndNotNull("org_code")
                && event.getCurrentRow().exists("_import_type_")
                && "y".equals(event.getCurrentRow().getString("_import_type_"))) {
            DataRow currentRow = event.getCurrentRow();

            // This test comes before the default below, so a substitute with no main_code is
            // rejected instead of being given its own mtrl_code.
            if ("n".equals(currentRow.getString("is_main")) && currentRow.isNull("main_code")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2233"));
            }

            checkHelper.checkDataRow(currentRow, new String[]{"wp_code", "mtrl_code", "is_main"},
                    3L);
            // A main row may omit main_code. It defaults to mtrl_code, so the bs.msg.0692 test
            // below passes for it.
            if (currentRow.notExistsOrIsEmpty("main_code")) {
                currentRow.setObject("main_code", currentRow.getString("mtrl_code"));
            }

            // Unlike checkDataRow, this bs_wp lookup also passes is_valid y and reads org,
            // product, phase and tp from the row itself rather than from a parent row.
            DataRow params = DataRowImpl.create();
            params.setLong("check_type", 1048585L);
            params.setString("model_code", "bs_wp");
            params.setString("wp_code", currentRow.getString("wp_code"));
            params.setString("org_code", currentRow.getString("org_code"));
            params.setString("is_valid", "y");
            params.setString("phase_code", currentRow.getString("phase_code"));
            params.setString("prod_code", currentRow.getString("prod_code"));
            params.setString("tp_code", currentRow.getString("tp_code"));

            //检查此数据是否拥有对应工程/工序
            DataRow bsWp = checkHelper.checkData(params);
            currentRow.setObject("wp_name", bsWp.getObject("wp_name"));
            currentRow.setObject("is_clct_wp", bsWp.getObject("is_clct_wp"));
            currentRow.setObject("is_tf_lb", bsWp.getObject("is_tf_lb"));
            currentRow.setObject("is_bat_qc", bsWp.getObject("is_bat_qc"));
            currentRow.setObject("lbwp_dpart_type", bsWp.getObject("lbwp_dpart_type"));

            params.setLong("check_type", 9L);
            params.setString("model_code", "bs_mtrl");
            params.setString("mtrl_code", currentRow.getString("mtrl_code"));
            params.setString("org_code", currentRow.getString("org_code"));
            //检查此数据是否拥有对应料品
            DataRow bsWpmtrl = checkHelper.checkData(params);
            currentRow.setObject("mtrl_name", bsWpmtrl.getObject("mtrl_name"));
            currentRow.setObject("mtrl_desc", bsWpmtrl.getObject("mtrl_desc"));
            currentRow.setObject("mtrl_spcl", bsWpmtrl.getObject("mtrl_spcl"));
            currentRow.setObject("is_use_sku", bsWpmtrl.getObject("is_use_sku"));
            currentRow.setObject("mtrl_ptype", bsWpmtrl.getObject("mtrl_ptype"));

            // Cleared here so the main-material lookup starts from only the keys set below.
            params.clear();
            params.setLong("check_type", 0L);
            params.setString("model_code", "bs_mtrl");
            params.setString("mtrl_code", currentRow.getString("main_code"));
            params.setString("org_code", currentRow.getString("org_code"));
            //检查此主料数据是否拥有对应料品
            DataRow mainCode = checkHelper.checkData(params);
            if (mainCode == null) {
                String msg = messageHelper.getAsFormat("common.undefined.with.org", messageHelper.getColumn("main_code"),
                        currentRow.getString("main_code"), currentRow.getString("org_code"));
                throw new BusinessException(msg);
            }
            currentRow.setObject("main_name", mainCode.getObject("mtrl_name"));
            currentRow.setObject("main_spcl", mainCode.getObject("mtrl_spcl"));
            currentRow.setObject("main_desc", mainCode.getObject("mtrl_desc"));

            // These are the same main-row rules as in checkDataRow: self-reference, point_str
            // count against dosage, and the bs_wpmtrl_dt_point_str check with the row's own
            // bom_ver.
            if ("y".equals(currentRow.getString("is_main"))) {
                if (!currentRow.getString("main_code").equals(currentRow.getString("mtrl_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat(
                            "bs.msg.0692", currentRow.getString("main_code"), currentRow.getString("mtrl_code")));
                }

                if (currentRow.existsAndNotNull("point_str")) {
                    //校验点位数量与用量要匹对
                    int pointStrLists = currentRow.isNull("point_str") ? 0 : currentRow.getString("point_str").split(",").length;
                    int dosage = currentRow.getInt("dosage");
                    if (pointStrLists != dosage) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2206", pointStrLists, dosage));
                    }
                }

                if (currentRow.existsAndNotNull("point_str")) {
                    params.clear();
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "bs_wpmtrl_dt_point_str");
                    params.setString("point_str", currentRow.getString("point_str"));
                    params.setString("mtrl_code", currentRow.getString("mtrl_code"));
                    params.setString("org_code", currentRow.getString("org_code"));
                    params.setString("prod_code", currentRow.getString("prod_code"));
                    params.setString("bom_ver", currentRow.getString("bom_ver"));
                    checkHelper.checkData(params);
                }
            }
            if ("y".equals(bsWpmtrl.getString("is_use_sku"))) {
                if (currentRow.existsAndNotNull("sku_code")) {
                    params.clear();
                    params.setLong("check_type", 9L);
                    params.setString("model_code", "bs_mtrl_sku_hd");
                    params.setString("sku_code", currentRow.getString("sku_code"));
                    params.setString("mtrl_code", currentRow.getString("mtrl_code"));
                    params.setString("org_code", currentRow.getString("org_code"));
                    DataRow bsMtrlSkuHd = checkHelper.checkData(params);
                    currentRow.setObject("sku_name", bsMtrlSkuHd.getObject("sku_name"));
                }
            } else {
                if (currentRow.existsAndNotNull("sku_code")) {
                    throw new BusinessException(messageHelper.getAsFormat(
                            "bs.msg.0803", currentRow.getString("mtrl_code")));
                }

            }


            // From here the row is compared with every stored detail row of its header, loaded by
            // wp_mrmlps_code.
            String queryWpmtrlDt = "select global_id,wp_mrmlps_code,seq,wp_code,mtrl_code,is_main,main_code,dosage,prod_dosage,point_str,sku_code,remark from bs_wpmtrl_dt where wp_mrmlps_code=:wp_mrmlps_code";
            params.setString("wp_mrmlps_code", DataRowUtils.getStringOrOld(currentRow, "wp_mrmlps_code"));
            params.setLong("seq", DataRowUtils.getLongOrOld(currentRow, "seq"));
            DataTable wpmtrlDt = masterDaoHelper.select(queryWpmtrlDt, params);

            params.setString("wp_code", currentRow.getString("wp_code"));
            params.setString("mtrl_code", currentRow.getString("mtrl_code"));
            params.setString("is_main", currentRow.getString("is_main"));
            params.setString("main_code", currentRow.getString("main_code"));
            params.setNumeric("dosage", currentRow.getNumeric("dosage"));
            params.setNumeric("prod_dosage", currentRow.getNumeric("prod_dosage"));
            params.setString("point_str", currentRow.getString("point_str"));
            params.setString("sku_code", currentRow.getString("sku_code"));

            // Self-reference rule again: an is_main n row whose main_code equals its mtrl_code is
            // rejected with bs.msg.2211.
            if ("n".equals(currentRow.getString("is_main"))
                    && currentRow.getString("mtrl_code").equals(currentRow.getString("main_code"))) {
                String errorMessage = messageHelper.getAsFormat("bs.msg.2211", currentRow.getString("mtrl_code"));
                throw new BusinessException(errorMessage);
            }
            // judge ends false only when a stored row on the same wp_code is a main row (is_main
            // y) for this main_code. With no stored rows at all, the loop never runs, judge stays
            // true and the substitute is rejected with bs.msg.0233.
            boolean judge = true;
            if ("n".equals(currentRow.getString("is_main"))) {
                for (DataRow wpmtrlDtRow : wpmtrlDt.getRows()) {
                    if (wpmtrlDtRow.getString("wp_code").equals(params.getString("wp_code"))
                            && wpmtrlDtRow.getString("mtrl_code").equals(params.getString("main_code"))
                            && wpmtrlDtRow.getString("is_main").equals("y")) {
                        judge = false;
                        break;
                    }
                    judge = true;
                }
                if (judge) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0233", params.getString("main_code")));
                }
            }
            // keyS joins this row's wp_code, mtrl_code, main_code and sku_code via BsUtils.getKey.
            // Any stored row that produces the same key counts as a duplicate, and
            // StringUtils.equals treats two null keys as equal.
            String[] keyArr = {"wp_code", "mtrl_code", "main_code", "sku_code"};
            String keyS = BsUtils.getKey(params, keyArr);
            for (DataRow wpmtrlDtRow : wpmtrlDt.getRows()) {
                String key = BsUtils.getKey(wpmtrlDtRow, keyArr);
                // Within the same pass, a stored substitute forming the reverse pair is reported
                // with bs.msg.0268 before the duplicate-key assertion for that row.
                if (wpmtrlDtRow.getString("mtrl_code").equals(params.getString("main_code")) &&
                        wpmtrlDtRow.getString("main_code").equals(params.getString("mtrl_code")) &&
                        "n".equals(wpmtrlDtRow.getString("is_main"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0268", params.getString("mtrl_code"), params.getString("main_code")));
                }
                BusinessAssertion.isFalse(StringUtils.equals(keyS, key), checkHelper.getColumnExistsMsg(params, keyArr));
            }
        }
    }

    /**
     * Virtual-import rules for auto_mp, auto_ld and assy_seq, applied only when the parent's
     * phase_type is 5. auto_mp is required. With auto_mp y, an explicit auto_ld other than y is
     * rejected (mas.msg.1211), auto_ld is then set to y, and any nonzero assy_seq is rejected.
     * With any other auto_mp, auto_ld is required. A present assy_seq must lie between 0 and
     * DbConstants.INT_MAX_VALUE.
     */
    private void checkPhaseTypeMasDataRow(ImportRowEventObject event) {
        if ("bs_wpmtrl_dt".equals(event.getModel().getModelCode())) {
            DataRow parentRow = event.getParentRow();
            DataRow currentRow = event.getCurrentRow();
            if (5 == parentRow.getInt("phase_type")) {

                checkHelper.checkDataRow(currentRow, new String[]{"auto_mp"}, 3L);
                // Example: auto_mp y with auto_ld n fails, while auto_mp y with no auto_ld column
                // passes and gets auto_ld y.
                if ("y".equals(currentRow.getString("auto_mp"))) {
                    if (currentRow.exists("auto_ld") &&
                            !"y".equals(currentRow.getString("auto_ld"))) {
                        String isTrue = columnMapHelper
                                .getColumnValueName("auto_mp", currentRow.getString("auto_mp"));
                        String errorMessage =
                                messageHelper.getAsFormat("mas.msg.1211", messageHelper.getColumn("auto_mp"), isTrue,
                                        messageHelper.getColumn("auto_ld"), isTrue);
                        throw new BusinessException(errorMessage);
                    }
                    currentRow.setObject("auto_ld", "y");

                    if (currentRow.exists("assy_seq") && 0 != currentRow.getInt("assy_seq")) {
                        throw new BusinessException(messageHelper.getAsFormat("common.column.value.equal.zero",
                                checkHelper.getColumnNameAndValue(currentRow, "assy_seq", null)));
                    }
                } else {
                    checkHelper.checkDataRow(currentRow, "auto_ld", 3L);
                }
                if (currentRow.exists("assy_seq")) {
                    checkHelper.checkNumberDataRow(currentRow, "assy_seq", 2049L,
                            BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
                }
            }
        }
    }

    /**
     * Save-time version for phase_type 5. On insert, auto_mp is required. auto_mp y forces auto_ld
     * y and assy_seq 0 rather than rejecting other values, and any other auto_mp requires auto_ld.
     * assy_seq is range-checked when present and set to 0 otherwise. On update, only a change to
     * auto_mp y is acted on, by forcing the same two values.
     */
    private void checkPhaseTypeMasUpdateDataRow(UpdateRowEventObject event) {
        DataRow parentRow = event.getParentRow();
        DataRow currentRow = event.getCurrentRow();

        if (5 == DataRowUtils.getIntOrOld(parentRow, "phase_type")) {
            if ("insert".equals(event.getUpdateType())) {
                checkHelper.checkDataRow(currentRow, new String[]{"auto_mp"}, 3L);
                if ("y".equals(currentRow.getString("auto_mp"))) {
                    currentRow.setObject("auto_ld", "y");
                    currentRow.setObject("assy_seq", 0);
                } else {
                    checkHelper.checkDataRow(currentRow, "auto_ld", 3L);
                }
                // For auto_mp y, assy_seq was just set to 0, so this range check matters only for
                // other auto_mp values.
                if (currentRow.exists("assy_seq")) {
                    checkHelper.checkNumberDataRow(currentRow, "assy_seq", 2049L,
                            BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
                } else {
                    currentRow.setObject("assy_seq", 0);
                }
            } else if ("update".equals(event.getUpdateType())) {
                // Checking exists first means an update that leaves auto_mp out never touches
                // auto_ld or assy_seq.
                if (currentRow.exists("auto_mp") && "y".equals(currentRow.getString("auto_mp"))) {
                    currentRow.setObject("auto_ld", "y");
                    currentRow.setObject("assy_seq", 0);
                }

            }

        }

    }
}
