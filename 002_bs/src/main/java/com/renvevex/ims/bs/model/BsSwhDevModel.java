/*
 * Maintains devices in bs_swh_dev together with three child tables: their layers
 * (bs_swh_devlayer), storage locations (bs_storeloc) and online material locations
 * (bs_online_mtrlloc). The constructor builds a sub model for each child, loaded per device. Hooks
 * for import parsing, import results and row updates validate the layers' comma-separated link
 * groups against the device's layer groups, cap the locations per layer at the layer's shwloc_num,
 * and keep location codes and positions unique. A device's swhdev_loc_stat (default 0) decides
 * whether bs_storeloc (0) or bs_online_mtrlloc (1) rows may be added, and which table layer counts
 * are read from. One POST endpoint hands location inserts to BsSwhCommonService.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsSwhCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The hooks below tell which child is being saved by comparing event.getModel() with
 * getModel(code) by reference. They therefore depend on the sub models registered in the
 * constructor under the codes bs_swh_devlayer, bs_storeloc and bs_online_mtrlloc.
 */
@DataModel("bs/bsSwhDev")
public class BsSwhDevModel extends MasterDataModel {

    /**
     * Used only by updateAndSetMasterAndSub, which hands both kinds of location insert to this
     * service.
     */
    @Autowired
    BsSwhCommonService bsSwhCommonService;

    /**
     * Sets up the master query, defaults and rules for bs_swh_dev, then adds the three sub models.
     * Each sub model is tied to its device through the :swh_dev_code parameter in its where
     * clause; the two location sub models also bind :org_code.
     */
    public BsSwhDevModel() {
        setModelCode("bs_swh_dev");
        // All joins are left joins, so a device without a matching device model, organisation,
        // user or roadway is still returned, with null name columns. The roadway is matched on
        // org_code and swh_roadway_code together.
        setBaseSelectSql(
            "select bs_swh_dev.*,\n" +
            "ims_org.org_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name,\n" +
            "bs_swh_dmd.swh_dmd_name,\n" +
            "bs_swh_dmd.swh_dmd_type,\n" +
            "bs_swh_dmd.swh_dmd_brand, \n" +
            "bs_swh_roadway.swh_roadway_name\n" +
            "from bs_swh_dev\n" +
            "left join bs_swh_dmd on bs_swh_dev.swh_dmd_code = bs_swh_dmd.swh_dmd_code\n" +
            "left join ims_org on bs_swh_dev.org_code = ims_org.org_code\n" +
            "left join vi_created_name on bs_swh_dev.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on bs_swh_dev.updated_by=vi_updated_name.user_code\n" +
            "left join bs_swh_roadway on bs_swh_dev.org_code = bs_swh_roadway.org_code and bs_swh_dev.swh_roadway_code = bs_swh_roadway.swh_roadway_code"
        );
        // swhdev_loc_stat is listed here with org_code. The same column is read by
        // checkBsSwhDevLocStat and afterUpdateBsSwhDevlayer to decide which location table applies
        // to the device.
        setUpdateWhereColumns("org_code", "swhdev_loc_stat");

        setDefaultValueProvider(values -> {
            // A new device gets swhdev_loc_stat 0, the same value checkBsSwhDevLocStat assumes
            // when the column is null. Until it is changed to 1, only bs_storeloc rows pass the
            // location state check.
            values.setString("is_valid", "y");
            values.setInt("swhdev_loc_stat", 0);
        });

        // Both relation rules take the same flag value, CoreUtils.bitOr(9L). The referenced rows
        // are looked up in ims_org and bs_swh_dmd by the named code column.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("swh_dmd_code", "bs_swh_dmd", CoreUtils.bitOr(9L)));

        // The two delete reference rules name the same location tables that are added below as sub
        // models.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_storeloc"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_online_mtrlloc"));

        // Layer rows are selected by :swh_dev_code alone, without org_code, unlike the two
        // location sub models.
        SubDataModel bsSwhDevlayer = new SubDataModel("bs_swh_devlayer");
        bsSwhDevlayer.setBaseSelectSql(
            "select bs_swh_devlayer.*,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            " from bs_swh_devlayer\n" +
            "left join vi_created_name on bs_swh_devlayer.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on bs_swh_devlayer.updated_by=vi_updated_name.user_code\n" +
            " where bs_swh_devlayer.swh_dev_code=:swh_dev_code"
        );
        // Layer number, layer group and link group are the update where columns for layer rows.
        bsSwhDevlayer.setUpdateWhereColumns("swh_devlayer_no", "swh_devlayer_grp", "swh_devlink_grp");

        // Each layer rule passes ZERO and a DbConstants maximum as bounds. shwloc_size uses
        // QTY_MAX_VALUE, the others INT_MAX_VALUE.
        bsSwhDevlayer.addVerificationRule(new UpdateNumberVerificationRule("swh_devlayer_no", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        bsSwhDevlayer.addVerificationRule(new UpdateNumberVerificationRule("swh_devlayer_grp", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        bsSwhDevlayer.addVerificationRule(new UpdateNumberVerificationRule("shwloc_size", 2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        // shwloc_num is the only layer column with ONE as its lower bound, so a layer configured
        // with zero locations is rejected. The count checks later compare location totals against
        // this value.
        bsSwhDevlayer.addVerificationRule(new UpdateNumberVerificationRule("shwloc_num", 2048L, BigDecimal.ONE, DbConstants.INT_MAX_VALUE));
        bsSwhDevlayer.addVerificationRule(new UpdateNumberVerificationRule("shw_sort", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        // Instead of defaults, the layer number and location count are set to null, so neither
        // gets a default value.
        bsSwhDevlayer.setDefaultValueProvider(values -> {
            values.setNull("swh_devlayer_no");
            values.setNull("shwloc_num");
        });
        add(bsSwhDevlayer);

        // Storage locations are loaded per device and organisation. The joins to bs_store and
        // bs_storesub repeat org_code, so store codes are resolved within the location's own
        // organisation.
        SubDataModel bsStoreloc = new SubDataModel("bs_storeloc");
        bsStoreloc.setBaseSelectSql(
            "select bs_storeloc.*,\n" +
                "ims_org.org_name,\n" +
                "bs_storesub.storesub_name,\n" +
                "bs_store.store_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                " from bs_storeloc\n" +
                "left join bs_store on bs_storeloc.org_code = bs_store.org_code and bs_storeloc.store_code = bs_store.store_code\n" +
                "left join bs_storesub on bs_storeloc.org_code = bs_storesub.org_code and bs_storeloc.store_code = bs_storesub.store_code and bs_storeloc.storesub_code = bs_storesub.storesub_code\n" +
                "left join ims_org on bs_storeloc.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_storeloc.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_storeloc.updated_by=vi_updated_name.user_code\n" +
                " where bs_storeloc.swh_dev_code=:swh_dev_code and bs_storeloc.org_code=:org_code"
        );

        // swh_loc_layer for storage locations uses flag 65536L rather than the 2048L used
        // elsewhere. For imported rows of devices with swh_dmd_type 5, beforeUpdateRow also calls
        // checkNumberDataRow with 1L and 3L.
        bsStoreloc.addVerificationRule(new UpdateNumberVerificationRule("swh_loc_layer", 65536L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        // New storage locations default to swh_loc_stat 1, storeloc_type 1, is_swh_loc y and
        // is_valid y.
        bsStoreloc.setDefaultValueProvider(values -> {
            values.setInt("swh_loc_stat", 1);
            values.setInt("storeloc_type", 1);
            values.setString("is_swh_loc", "y");
            values.setString("is_valid", "y");
        });

        add(bsStoreloc);

        // The braces below only scope the setup of this sub model; it is registered with add like
        // the others.
        SubDataModel bsOnlineMtrllocModel = new SubDataModel("bs_online_mtrlloc");
        {
            bsOnlineMtrllocModel.setBaseSelectSql(
                "select bs_online_mtrlloc.*, \n" +
                "bs_specs_hd.specs_name, \n" +
                "ims_org.org_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                " from bs_online_mtrlloc \n" +
                "left join bs_specs_hd on bs_online_mtrlloc.specs_code =bs_specs_hd.specs_code and bs_online_mtrlloc.org_code =bs_specs_hd.org_code \n" +
                "left join ims_org on bs_online_mtrlloc.org_code = ims_org.org_code \n" +
                "left join vi_created_name on bs_online_mtrlloc.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_online_mtrlloc.updated_by=vi_updated_name.user_code \n" +
                "where bs_online_mtrlloc.swh_dev_code=:swh_dev_code and bs_online_mtrlloc.org_code=:org_code"
            );

            // New online locations default to onlineloc_type 2 and onlineloc_stat 1.
            bsOnlineMtrllocModel.setDefaultValueProvider(values -> {
                values.setInt("onlineloc_type", 2);
                values.setInt("onlineloc_stat", 1);
            });

            // specs_code must resolve to a bs_specs_hd row. The three position numbers get ZERO to
            // INT_MAX_VALUE bounds, like the layer columns.
            bsOnlineMtrllocModel.addVerificationRule(new UpdateRelationVerificationRule("specs_code", "bs_specs_hd", CoreUtils.bitOr(9L)));
            bsOnlineMtrllocModel.addVerificationRule(new UpdateNumberVerificationRule("swh_devlayer_no", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
            bsOnlineMtrllocModel.addVerificationRule(new UpdateNumberVerificationRule("swh_loc_no", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
            bsOnlineMtrllocModel.addVerificationRule(new UpdateNumberVerificationRule("swh_loc_layer", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

            // The update where columns are the device code plus the five position columns that
            // checkUniqueBsOnlineMtrlloc and afterImportCheckBsOnlineMtrlloc treat as a location's
            // position.
            bsOnlineMtrllocModel.setUpdateWhereColumns("swh_dev_code", "swh_area", "swh_devlayer_no", "swh_loc_no", "swh_loc_layer", "swh_dev_side");

            add(bsOnlineMtrllocModel);
        }
    }

    /**
     * Validates the link groups of rows parsed from Excel and writes the error
     * messages back to the matching rows of the checked source table.
     *
     * @param sourceTable      rows built from the parsed Excel data
     * @param checkSourceTable the original parsed table receiving the errors
     */
    private void checkSwhDevlayerGrp(DataTable sourceTable, DataTable checkSourceTable) {
        // newDataTable is the working set of parsed rows still accepted, and rejected rows are
        // removed from it. sourceTable keeps every row, so its positions stay aligned with
        // checkSourceTable.
        DataTable newDataTable = new DataTable();
        newDataTable.mergeDataTable(sourceTable);
        // rows1 maps a working row back to its position. afterDataParser builds sourceTable with
        // one row per parsed row, in the same order, so rows1.indexOf(dataRow) is also that row's
        // index in checkSourceTable. For example, the third Excel row is index 2 in both.
        List<DataRowImpl> rows1 = sourceTable.getRows();
        // repeat until no more rows are rejected, since removing a row may invalidate others
        for (boolean judge = true; judge; ) {
            // Why passes repeat: row A links group 5, and row B is the only row with group 5. If A
            // is checked first in a pass, it finds B and passes; then B is rejected for another
            // reason. The next pass no longer sees B and rejects A. The loop ends after a pass
            // that removes nothing.
            judge = false;
            // Walking from the last index down means removing the row at x never shifts the rows
            // still to be visited in this pass.
            for (int x = newDataTable.size() - 1; x >= 0; x--) {
                final DataRow dataRow = newDataTable.get(x);
                final String query = "select global_id,swh_dev_code,swh_devlayer_no,swh_devlayer_grp,swh_devlink_grp,shwloc_size,shwloc_num,shw_sort,remark\n"
                    +
                    "from bs_swh_devlayer\n" +
                    "where bs_swh_devlayer.swh_dev_code=:swh_dev_code";

                // Each row is compared with the stored layers of its device plus the parsed rows
                // of the same device not yet rejected, minus itself.
                final DataTable dataTable = masterDaoHelper.select(query, dataRow);
                // The stored layers come from a query that uses dataRow itself as parameters, so
                // only its swh_dev_code is bound. Parsed rows of other devices are not added.
                for (DataRowImpl r : newDataTable.getRows()) {
                    if (StringUtils.equals(r.getString("swh_dev_code"), dataRow.getString("swh_dev_code"))) {
                        dataTable.add(r);
                    }
                }
                // Removing the row itself leaves only the other layers in rows. Its own group is
                // counted separately below, through the extra decidenum increment.
                dataTable.remove(dataRow);
                List<DataRowImpl> rows = dataTable.getRows();
                // A row without a link group is accepted without any check, in every pass.
                if (dataRow.notExistsOrIsEmpty("swh_devlink_grp")) {
                    continue;
                }
                final String swhDevlinkGrps = dataRow.getString("swh_devlink_grp");
                // Entries are split on commas without trimming. "1, 2" yields " 2", which equals
                // no group string and is reported as unmatched.
                final String[] split = swhDevlinkGrps.split(",");
                int decidenum = 0;
                String errStr = "";
                // with no other layers, the link group may only reference the row's own group
                if (rows.isEmpty()) {
                    // The whole link string is compared with the row's own group. With group 3,
                    // "3" goes on to the checks below, while "3,4" is rejected here, since no
                    // other layer exists that could provide group 4.
                    if ((dataRow.isNotNull("swh_devlink_grp")) && !dataRow.getString("swh_devlink_grp").equals(dataRow.getString("swh_devlayer_grp"))) {
                        // The message goes into the parsed row at the same index, the row leaves
                        // the working set, and judge forces another pass. Only a row's first
                        // failure is reported, because the row is not checked again.
                        checkSourceTable.get(rows1.indexOf(dataRow)).setObject("_error_message_", messageHelper.getAsFormat("bs.msg.2212", swhDevlinkGrps, dataRow.getString("swh_devlayer_grp")));
                        newDataTable.remove(dataRow);
                        judge = true;
                        continue;
                    }
                }
                // duplicate entries in the link group
                for (int i = 0; i < split.length - 1; i++) {
                    // Each position that has an equal entry later adds that entry once. For
                    // "1,2,1,1": i=0 finds j=2 and adds "1 ", then i=2 finds j=3 and adds another
                    // "1 ", giving "1 1 ".
                    for (int j = i + 1; j < split.length; j++) {
                        if (split[i].equals(split[j])) {
                            errStr = errStr + split[i] + " ";
                            break;
                        }
                    }
                }
                // A row with duplicate entries is rejected with bs.msg.0108 before the group
                // matching below is tried.
                if (errStr.length() > 0) {
                    checkSourceTable.get(rows1.indexOf(dataRow)).setObject("_error_message_", messageHelper.getAsFormat("bs.msg.0108", errStr));
                    newDataTable.remove(dataRow);
                    judge = true;
                    continue;
                }
                errStr = "";
                // linked groups that match no existing layer group
                for (int i = 0; i < split.length; i++) {
                    // decidenum counts the layers whose group differs from the entry, plus one if
                    // the row's own group differs too. Example: other groups 1 and 2, own group 3,
                    // link "2,5". For "2" the count is 2 of a possible 3, so it matches; for "5"
                    // it is 3 of 3, so "5 " is reported.
                    decidenum = 0;
                    if (split[i].isEmpty()) {
                        continue;
                    }
                    for (int j = 0; j < rows.size(); j++) {
                        if (!split[i].equals(String.valueOf(DataRowUtils.getIntOrOld(rows.get(j), "swh_devlayer_grp")))) {
                            decidenum++;
                        }
                    }
                    if (!split[i].equals(String.valueOf(dataRow.getString("swh_devlayer_grp")))) {
                        decidenum++;
                    }
                    // Empty entries, such as the middle one in "1,,2", were skipped above and are
                    // never reported.
                    if (decidenum == (rows.size() + 1)) {
                        errStr = errStr + split[i] + " ";
                    }
                }
                if (errStr.length() > 0) {
                    // This last check has no continue, but it is the row's final step, so the loop
                    // moves on to the next index either way.
                    checkSourceTable.get(rows1.indexOf(dataRow)).setObject("_error_message_", messageHelper.getAsFormat("bs.msg.2212", swhDevlinkGrps, errStr));
                    newDataTable.remove(dataRow);
                    judge = true;
                }

            }

        }
    }

    /**
     * For non-virtual imports of bs_swh_devlayer, checks the link groups of the parsed rows.
     *
     * @param sourceTable parsed Excel rows; error messages are written into them
     */
    public void afterDataParser(DataRow importParams, DataTable sourceTable, Map<String, String> columnMaps) {
        // A missing model_code becomes "", which matches no model, so nothing is checked.
        String modelCode = DataRowUtils.getStringOrDef(importParams, "model_code", "");
        // Only an explicit "n" counts as a non-virtual import. A missing virtual_import flag
        // leaves the parsed rows unchecked here.
        boolean notVirtualImport = ("n").equals(importParams.getString("virtual_import"));
        if (("bs_swh_devlayer").equals(modelCode) && notVirtualImport) {

            // Each getImportColumnKey call gives the key under which the parsed rows hold that
            // column. These keys are then used to read the values of every row.
            String swhDevCode = BsUtils.getImportColumnKey(importParams, "swh_dev_code");
            String swhDevlayerNo = BsUtils.getImportColumnKey(importParams, "swh_devlayer_no");
            String swhDevlayerGrp = BsUtils.getImportColumnKey(importParams, "swh_devlayer_grp");
            String swhDevlinkGrp = BsUtils.getImportColumnKey(importParams, "swh_devlink_grp");
            String shwlocSize = BsUtils.getImportColumnKey(importParams, "shwloc_size");
            String shwlocNum = BsUtils.getImportColumnKey(importParams, "shwloc_num");
            String shwSort = BsUtils.getImportColumnKey(importParams, "shw_sort");
            String remark = BsUtils.getImportColumnKey(importParams, "remark");

            DataTable sourceDataTable = new DataTable();
            // One DataRowImpl is built per parsed row, in the same order. checkSwhDevlayerGrp
            // relies on this to write errors back by index.
            for (int i = 0; i < sourceTable.size(); i++) {
                DataRow row = sourceTable.get(i);
                DataRowImpl dataRow = new DataRowImpl();
                dataRow.setObject("swh_dev_code", row.getObject(swhDevCode));
                // Layer number, layer group and location count are parsed with Long.valueOf
                // unconditionally. Every parsed row must therefore hold a numeric value in these
                // three columns, or NumberFormatException is thrown.
                dataRow.setObject("swh_devlayer_no", Long.valueOf(row.getString(swhDevlayerNo)));
                dataRow.setObject("swh_devlayer_grp", Long.valueOf(row.getString(swhDevlayerGrp)));
                // Optional columns are copied only when their import key is configured and the
                // parsed row holds a non-empty value, so absent columns stay absent rather than
                // empty.
                if (StringUtils.isNotEmpty(swhDevlinkGrp) && row.existsAndNotEmpty(swhDevlinkGrp)) {
                    dataRow.setObject("swh_devlink_grp", row.getObject(swhDevlinkGrp));
                }
                if (StringUtils.isNotEmpty(shwlocSize) && row.existsAndNotEmpty(shwlocSize)) {
                    // shwloc_size is parsed as a BigDecimal, keeping fractional sizes.
                    dataRow.setObject("shwloc_size", new BigDecimal(row.getString(shwlocSize)));
                }
                dataRow.setObject("shwloc_num", Long.valueOf(row.getString(shwlocNum)));
                if (StringUtils.isNotEmpty(shwSort) && row.existsAndNotEmpty(shwSort)) {
                    dataRow.setObject("shw_sort", Long.valueOf(row.getString(shwSort)));
                }
                if (StringUtils.isNotEmpty(remark) && row.existsAndNotEmpty(remark)) {
                    dataRow.setObject("remark", row.getObject(remark));
                }
                sourceDataTable.add(dataRow);
            }
            // Error messages are written into sourceTable, so the parsed rows themselves carry
            // them.
            checkSwhDevlayerGrp(sourceDataTable, sourceTable);
        }

    }


    /**
     * Checks the imported rows of virtual imports after the import step.
     *
     * @param result import result
     */
    protected void afterImport(DataRow importParams, DataRow result) {
        // Only the step named "import" is handled; every other step returns at once.
        if (!"import".equals(importParams.getString("step"))) {
            return;
        }
        String importModel = importParams.getString("model_code");
        boolean isVirtualImport = "y".equals(importParams.getString("virtual_import"));
        // Online location imports are checked by afterImportCheckBsOnlineMtrlloc. The layer branch
        // below is independent and tests its own model code.
        if (isVirtualImport && StringUtils.equals("bs_online_mtrlloc", importModel)) {
            afterImportCheckBsOnlineMtrlloc(importParams, result);
        }
        if (("bs_swh_devlayer").equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
            // result_data holds the imported rows, and the checks below write _error_message_ into
            // them directly.
            DataTable resultData = result.getObject("result_data", DataTable.class);
            List<DataRowImpl> bsSwhDevlayerImport = resultData.getRows();
            DataRow params = DataRowImpl.create();
            // The device code of the first row without an error is used in the database query for
            // all rows. Stored layers of any other device named in the same file are not loaded.
            for (DataRow dataRow : bsSwhDevlayerImport) {
                if (dataRow.existsAndIsEmpty("_error_message_")) {
                    params.setString("swh_dev_code", dataRow.getString("swh_dev_code"));
                    break;
                }
            }
            String query = "select global_id,swh_dev_code,swh_devlayer_no,swh_devlayer_grp,swh_devlink_grp,shwloc_size," +
                    "shwloc_num,shw_sort,remark\n from bs_swh_devlayer\n where bs_swh_devlayer.swh_dev_code=:swh_dev_code";
            DataTable dataTable = new DataTable();
            // When every row already has an error, no query runs, and the empty table leaves only
            // the imported rows to compare with.
            if (params.existsAndNotEmpty("swh_dev_code")) {
                dataTable = masterDaoHelper.select(query, params);
            }
            List<DataRowImpl> rows = dataTable.getRows();
            for (DataRow dataRow : bsSwhDevlayerImport) {
                // Only rows that are still error-free and have a link group are checked.
                if (dataRow.existsAndIsEmpty("_error_message_") && dataRow.existsAndNotEmpty("swh_devlink_grp")) {
                    final String swhDevlinkGrp = dataRow.getString("swh_devlink_grp");
                    final String[] split = swhDevlinkGrp.split(",");
                    int decidenum = 0;
                    String errStr = "";
                    // duplicate entries in the link group
                    for (int i = 0; i < split.length - 1; i++) {
                        for (int j = i + 1; j < split.length; j++) {
                            if (split[i].equals(split[j])) {
                                errStr = errStr + split[i] + " ";
                                break;
                            }
                        }
                    }
                    // A duplicate sets the message but does not stop the row. If an entry is also
                    // unmatched below, that message replaces this one.
                    if (errStr.length() > 0) {
                        String errorMessage = messageHelper.getAsFormat("bs.msg.0108", errStr);
                        dataRow.setString("_error_message_", errorMessage);
                    }
                    // The comparison set holds every imported row, including rows already in error
                    // and the checked row itself, plus the stored layers. Linking to the row's own
                    // group therefore always matches.
                    DataTable dataTable1 = new DataTable();
                    dataTable1.addRows(bsSwhDevlayerImport);
                    dataTable1.addRows(rows);
                    // linked groups that match no imported or existing layer group
                    for (int i = 0; i < split.length; i++) {
                        // errStr is cleared for each entry, so the message names a single entry.
                        // With "7,8" both unmatched, "8 " is written last and is the one kept.
                        errStr = "";
                        if (split[i].isEmpty()) {
                            continue;
                        } else {
                            decidenum = 0;
                            for (DataRow row : dataTable1.getRows()) {
                                // Groups are compared as strings, so an entry must equal a group's
                                // text exactly.
                                if (!split[i].equals(row.getString("swh_devlayer_grp") + "")) {
                                    decidenum++;
                                }
                            }
                            // An entry counts as unmatched only when it differs from all
                            // dataTable1.size() rows.
                            if (decidenum == dataTable1.size()) {
                                errStr = errStr + split[i] + " ";
                            }
                        }
                        if (errStr.length() > 0) {
                            String errorMessage = messageHelper.getAsFormat("bs.msg.2212", dataRow.getString("swh_devlink_grp"), errStr);
                            dataRow.setString("_error_message_", errorMessage);
                        }
                    }
                }
            }

            // rebuildResult is called only after all error messages are set, with the same
            // importParams and result.
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * Checks imported online material locations for duplicates and for the
     * location count allowed per layer.
     */
    private void afterImportCheckBsOnlineMtrlloc(DataRow importParams, DataRow result) {
        // Layer numbers map to their shwloc_num. Collectors.toMap throws IllegalStateException if
        // the layer table holds the same layer number twice.
        DataTable layerNoData = importParams.getObject("bs_swh_devlayer", DataTable.class);
        final Map<Integer, Integer> devNoMap = layerNoData.stream()
                .collect(Collectors.toMap(a -> a.getInt("swh_devlayer_no"), a -> a.getInt("shwloc_num")));

        // gridDataTable holds the locations already in the grid; importExcelData holds the rows
        // being imported.
        DataTable gridDataTable = importParams.getObject("bs_online_mtrlloc", DataTable.class);
        DataTable importExcelData = result.getObject("result_data", DataTable.class);
        // keyArr1 identifies a location by its code and keyArr2 by its position. Both kinds of key
        // go into the same keyRow.
        String[] keyArr1 = {"onlineloc_code"}, keyArr2 = {"swh_area", "swh_devlayer_no", "swh_loc_no", "swh_loc_layer", "swh_dev_side"};
        Map<Integer, Integer> countMap = new HashMap<>();
        // keyRow is used as a set: a key present with value "y" has already been seen, whether
        // from the grid or from an earlier imported row.
        DataRow keyRow = CaseSensitiveDataRowImpl.create();
        // Grid rows seed both key sets and the per-layer counts, so imported rows are counted on
        // top of the existing ones.
        gridDataTable.stream().forEach(a -> {
            keyRow.setString(BsUtils.getKey(a, keyArr1), "y");
            keyRow.setString(BsUtils.getKey(a, keyArr2), "y");
            countMap.compute(a.getInt("swh_devlayer_no"), (k, v) -> v == null ? 1 : v + 1);
        });
        importExcelData.forEach(a -> {
            // Rows already carrying an error are neither recorded nor counted.
            if (a.existsAndNotEmpty("_error_message_")) {
                return;
            }
            String key1 = BsUtils.getKey(a, keyArr1);
            if (keyRow.exists(key1)) {
                a.setString("_error_message_", checkHelper.getColumnExistsMsg(a, keyArr1));
                return;
            }
            // The code is recorded before the position check, so a row rejected for its position
            // still blocks a later row with the same code.
            keyRow.setString(key1, "y");

            String key2 = BsUtils.getKey(a, keyArr2);
            if (keyRow.exists(key2)) {
                a.setString("_error_message_", checkHelper.getColumnExistsMsg(a, keyArr2));
                return;
            }
            keyRow.setString(key2, "y");
            int swhNo = a.getInt("swh_devlayer_no");
            // A layer number missing from the layer data is reported with bs.msg.2249, and the row
            // is not counted.
            if (!devNoMap.containsKey(swhNo)) {
                a.setString("_error_message_", messageHelper.getAsFormat("bs.msg.2249", swhNo));
                return;
            }
            // The count is raised before the comparison, so rejected rows count too. Example:
            // shwloc_num 3 with 2 grid rows on layer 1. The first imported row makes 3 and passes;
            // the second makes 4 and gets bs.msg.2250 with 1, 4 and 3; a third would make 5.
            countMap.compute(swhNo, (k, v) -> v == null ? 1 : v + 1);
            int num = devNoMap.get(swhNo);
            int count = countMap.get(swhNo);
            if (count > num) {
                String msg = messageHelper.getAsFormat("bs.msg.2250", swhNo, count, num);
                a.setString("_error_message_", msg);
            }
        });
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The checks below are separate ifs, not else-ifs, so more than one can apply to one
        // event. For example, an imported bs_storeloc insert gets both the state check and the
        // import checks.
        String updateType = event.getUpdateType();

        // Imported layer rows must belong to an existing device, and authorityHelper.checkUrl is
        // called with "add" and that device's org_code.
        if ((event.getModel() == getModel("bs_swh_devlayer")) && event.getCurrentRow().exists("_import_type_")) {
            final DataRow currentRow = event.getCurrentRow();
            DataRow bsSwhDev = checkHelper.checkData("bs_swh_dev", currentRow, 1L);
            authorityHelper.checkUrl("add", bsSwhDev.getString("org_code"));
        }

        if (event.getModel() == getModel("bs_online_mtrlloc")) {
            DataRow p = event.getParentRow();
            DataRow c = event.getCurrentRow();
            if ("insert".equals(updateType)) {
                // A new location without its own device code takes it from the parent device row.
                if (c.notExistsOrIsEmpty("swh_dev_code")) {
                    c.setString("swh_dev_code", DataRowUtils.getStringOrOld(p, "swh_dev_code"));
                }
                // Online locations may be added only when the parent device's location state
                // passes checkStat against 1.
                checkBsSwhDevLocStat(p, 1);
                // The row itself supplies :onlineloc_code and :org_code, so the code must be new
                // within the organisation.
                String querySql = "select 1 from bs_online_mtrlloc where onlineloc_code =:onlineloc_code and org_code =:org_code";
                boolean existFlag = masterDaoHelper.hasData(querySql, c);
                BusinessAssertion.isFalse(existFlag,
                    checkHelper.getColumnExistsMsg(c, "onlineloc_code", "org_code"));
            }

            if (Arrays.asList("update", "delete").contains(updateType)) {
                // a location still holding an active LPN must not be changed or deleted
                String locCode = DataRowUtils.getStringOld(c, "onlineloc_code");
                Date curDate = masterDaoHelper.getServerDateTime();
                DataRow queryParams = DataRowImpl.create();
                // The LPN search window runs from 360 days before the server date to one day after
                // it, bounding a.created_date.
                queryParams.setObject("start_date", DateTimeUtils.addDays(curDate, -360));
                queryParams.setObject("end_date", DateTimeUtils.addDays(curDate, 1));
                queryParams.setString("org_code", DataRowUtils.getStringOld(c, "org_code"));
                queryParams.setString("onlineloc_code", locCode);
                String sql = "select a.lpn,a.mtrl_code,a.pl_code from bs_mn_lpn a \n" +
                        "inner join bs_mn_lpn_loc b on a.mn_inc=b.mn_inc \n" +
                        "where b.org_code=:org_code and b.onlineloc_code=:onlineloc_code \n" +
                        "and a.lpn_mp_stat in (1,4,6) and a.created_date between :start_date and :end_date";
                // Any row found, meaning an LPN in status 1, 4 or 6 created within that window on
                // this location, blocks the change.
                DataRow res = masterDaoHelper.selectOne(sql, queryParams);
                if (res != null) {
                    // The message depends on pl_code. A blank pl_code gives bs.msg.2247 with the
                    // location and LPN; otherwise bs.msg.2246 also names the pl_code.
                    String plCode = DataRowUtils.getStringOrDef(res, "pl_code", "");
                    String lpn = DataRowUtils.getStringOrDef(res, "lpn", "");
                    if (StringUtils.isBlank(plCode)) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2247", locCode, lpn));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2246", locCode, plCode, lpn));
                    }
                }
            }
        }
        // Storage locations may be inserted only when the parent device's location state passes
        // checkStat against 0, the opposite of online locations.
        if (event.getModel() == getModel("bs_storeloc") && ("insert").equals(updateType)) {
            DataRow p = event.getParentRow();
            checkBsSwhDevLocStat(p, 0);
        }

        // checks for imported storage locations
        if (event.getModel() == getModel("bs_storeloc") && event.getCurrentRow().exists("_import_type_")) {
            // Each imported storage location is checked against its device, checkUrl for the
            // device's org, its store, its optional sub store and its layer, before the count and
            // duplicate checks.
            final DataRow currentRow = event.getCurrentRow();
            DataRow bsSwhDev = checkHelper.checkData("bs_swh_dev", currentRow, 9L);
            authorityHelper.checkUrl("add", bsSwhDev.getString("org_code"));
            // Counts the storage locations already on the layer, aliased shwloc_num so it can be
            // compared with the layer row's column of the same name.
            String getBsStorelocCunt = "select count(1) shwloc_num from bs_storeloc " +
                    "where org_code =:org_code and swh_dev_code=:swh_dev_code and swh_devlayer_no=:swh_devlayer_no";
            checkHelper.checkData("bs_store", currentRow, 327689L);
            if (currentRow.existsAndNotEmpty("storesub_code")) {
                checkHelper.checkData("bs_storesub", currentRow, 9L);
            }
            DataRow row1 = DataRowImpl.create();
            row1.setObject("swh_dev_code", currentRow.getObject("swh_dev_code"));
            row1.setObject("swh_devlayer_no", currentRow.getObject("swh_devlayer_no"));
            // Only the device code and layer number are passed, so the layer is looked up by those
            // two columns.
            DataRow bsSwhDevlayer = checkHelper.checkData("bs_swh_devlayer", row1, 1L);

            DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", currentRow, 9L);


            DataRow params = DataRowImpl.create();
            params.addAll(currentRow);
            // org_code for the count query comes from the parent row, overriding the imported
            // row's own value.
            params.setString("org_code", event.getParentRow().getString("org_code"));
            DataRow bsStorelocCunt = masterDaoHelper.selectOne(getBsStorelocCunt, params);

            // the layer already holds its configured number of locations
            if (bsSwhDevlayer.getLong("shwloc_num") == bsStorelocCunt.getLong("shwloc_num")) {
                // Only equality is tested. With shwloc_num 4 and 4 locations stored, the insert is
                // rejected with bs.msg.2225 naming the device, the layer and 4.
                throw new SystemException(messageHelper.getAsFormat("bs.msg.2225", params.getString("swh_dev_code"), params.getString("swh_devlayer_no"), bsStorelocCunt.getLong("shwloc_num")));
            }
            // storeloc_code must be new within the device and organisation of the imported row.
            String get = "select 1 from bs_storeloc a where a.org_code =:org_code and a.swh_dev_code=:swh_dev_code and storeloc_code=:storeloc_code";
            if (masterDaoHelper.hasData(get, currentRow)) {
                throw new BusinessException(checkHelper.getColumnExistsMsg(currentRow, "swh_dev_code", "storeloc_code"));
            }


            // Devices whose swh_dmd_type is 5 get two extra checks. swh_loc_layer is checked with
            // 1L and 3L, and the combination of area, layer, location number and location layer
            // must be unused.
            if (5 == bsSwhDevRow.getInt("swh_dmd_type")) {
                checkHelper.checkNumberDataRow(currentRow, "swh_loc_layer", 2049L, 1L, 3L);
                String querySql =
                        " select 1 from bs_storeloc where org_code =:org_code \n" +
                                "and swh_dev_code=:swh_dev_code \n" +
                                "and swh_area=:swh_area \n" +
                                "and swh_devlayer_no =:swh_devlayer_no \n" +
                                "and swh_loc_no =:swh_loc_no \n" +
                                "and swh_loc_layer =:swh_loc_layer";
                boolean existFlag = masterDaoHelper.hasData(querySql, currentRow);
                BusinessAssertion.isFalse(existFlag,
                    checkHelper.getColumnExistsMsg(currentRow, "swh_dev_code", "swh_area", "swh_devlayer_no", "swh_loc_no", "swh_loc_layer"));
            }
        }

        // Layer rows saved directly, not through import, take this branch; imported layer rows
        // were handled at the start.
        if ((event.getModel() == getModel("bs_swh_devlayer")) && event.getCurrentRow().notExistsOrIsEmpty("_import_type_")) {
            if ("insert".equals(event.getUpdateType())) {
                // sourceDataTable is the whole submitted layer table, so sibling rows of the same
                // submission also count as providing groups.
                DataTable sourceDataTable = event.getSourceDataTable();
                final String query = "select global_id,swh_dev_code,swh_devlayer_no,swh_devlayer_grp,swh_devlink_grp,shwloc_size,shwloc_num,shw_sort,remark\n"
                    +
                    "from bs_swh_devlayer\n" +
                    "where bs_swh_devlayer.swh_dev_code=:swh_dev_code";
                DataRow dataRow = event.getCurrentRow();

                // The device's stored layers plus all submitted rows form the comparison set.
                DataTable dataTable = masterDaoHelper.select(query, dataRow);
                dataTable.mergeDataTable(sourceDataTable);
                List<DataRowImpl> rows = dataTable.getRows();
                final String swhDevlinkGrp = dataRow.getString("swh_devlink_grp");
                // The same duplicate and unmatched checks as in checkSwhDevlayerGrp follow, but
                // here the first failure throws SystemException.
                final String[] split = swhDevlinkGrp.split(",");
                int decidenum = 0;
                String errStr = "";
                // with no other layers, the link group may only reference the row's own group
                if (rows.isEmpty()) {
                    if ((dataRow.isNotNull("swh_devlink_grp")) && !dataRow.getString("swh_devlink_grp").equals(dataRow.getString("swh_devlayer_grp"))) {
                        // In this message the second argument is the first link entry, split[0],
                        // rather than a list of unmatched entries.
                        throw new SystemException(messageHelper.getAsFormat("bs.msg.2212", dataRow.getString("swh_devlink_grp"), split[0]));
                    }
                }
                // duplicate entries in the link group
                for (int i = 0; i < split.length - 1; i++) {
                    for (int j = i + 1; j < split.length; j++) {
                        if (split[i].equals(split[j])) {
                            errStr = errStr + split[i] + " ";
                            break;
                        }
                    }
                }
                if (errStr.length() > 0) {
                    throw new SystemException(messageHelper.getAsFormat("bs.msg.0108", errStr));
                }
                errStr = "";
                // linked groups that match no existing layer group
                for (int i = 0; i < split.length; i++) {
                    decidenum = 0;
                    if (split[i].isEmpty()) {
                        continue;
                    }
                    for (int j = 0; j < rows.size(); j++) {
                        if (!split[i].equals(String.valueOf(DataRowUtils.getIntOrOld(rows.get(j), "swh_devlayer_grp")))) {
                            decidenum++;
                        }
                    }
                    if (!split[i].equals(String.valueOf(dataRow.getString("swh_devlayer_grp")))) {
                        decidenum++;
                    }
                    if (decidenum == (rows.size() + 1)) {
                        errStr = errStr + split[i] + " ";
                    }
                }
                if (errStr.length() > 0) {
                    throw new SystemException(messageHelper.getAsFormat("bs.msg.2212", swhDevlinkGrp, errStr));
                }

            } else if ("update".equals(event.getUpdateType())) {
                // For an update, the stored query leaves out the edited row by global_id, and its
                // submitted copy is removed by layer number below.
                DataTable sourceDataTable = event.getSourceDataTable();
                final String query = "select global_id,swh_dev_code,swh_devlayer_no,swh_devlayer_grp,swh_devlink_grp,shwloc_size,shwloc_num,shw_sort,remark\n"
                        +
                        "from bs_swh_devlayer\n" +
                        "where bs_swh_devlayer.swh_dev_code=:swh_dev_code and global_id!=:global_id";
                DataRow dataRow = event.getCurrentRow();
                DataRow params = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRowOrOld(params, dataRow, "swh_dev_code", "global_id");
                DataTable dataTable = masterDaoHelper.select(query, params);
                dataTable.mergeDataTable(sourceDataTable);
                // drop the edited row itself from the comparison set
                for (int i = 0; i < dataTable.size(); i++) {
                    DataRow row = dataTable.get(i);
                    // Only the first row whose layer number equals the edited row's is removed;
                    // break stops the scan there.
                    if (DataRowUtils.getIntOrOld(row,"swh_devlayer_no") == DataRowUtils.getIntOrOld(dataRow,"swh_devlayer_no")) {
                        dataTable.remove(row);
                        break;
                    }
                }
                List<DataRowImpl> rows = dataTable.getRows();
                // Without a link group this quick check is skipped, but the full check below still
                // runs.
                if (dataRow.existsAndNotEmpty("swh_devlink_grp")) {
                    final String swhDevlinkGrp = dataRow.getString("swh_devlink_grp");
                    final String[] split = swhDevlinkGrp.split(",");
                    int decidenum = 0;
                    String errStr = "";
                    if (rows.isEmpty()) {
                        // No null test is needed on the link here, because the enclosing if
                        // already ensured it is present.
                        if (!dataRow.getString("swh_devlink_grp").equals(DataRowUtils.getStringOrOld(dataRow, "swh_devlayer_grp"))) {
                            throw new SystemException(messageHelper.getAsFormat("bs.msg.2212", dataRow.getString("swh_devlink_grp"), split[0]));
                        }
                    }
                    // duplicate entries in the link group
                    for (int i = 0; i < split.length - 1; i++) {
                        for (int j = i + 1; j < split.length; j++) {
                            if (split[i].equals(split[j])) {
                                errStr = errStr + split[i] + " ";
                                break;
                            }
                        }
                    }
                    if (errStr.length() > 0) {
                        throw new SystemException(messageHelper.getAsFormat("bs.msg.0108", errStr));
                    }
                    errStr = "";
                    // linked groups that match no existing layer group
                    for (int i = 0; i < split.length; i++) {
                        decidenum = 0;
                        if (split[i].isEmpty()) {
                            continue;
                        }
                        for (int j = 0; j < rows.size(); j++) {
                            if (!split[i].equals(DataRowUtils.getIntOrOld(rows.get(j), "swh_devlayer_grp") + "")) {
                                decidenum++;
                            }
                        }
                        if (!split[i].equals(DataRowUtils.getIntOrOld(dataRow, "swh_devlayer_grp") + "")) {
                            decidenum++;
                        }
                        if (decidenum == (rows.size() + 1)) {
                            errStr = errStr + split[i] + " ";
                        }

                    }
                    if (errStr.length() > 0) {
                        throw new SystemException(messageHelper.getAsFormat("bs.msg.2212", dataRow.getString("swh_devlink_grp"), errStr));
                    }
                }
                // The full check validates every layer of the device again. A stored layer that
                // linked to the edited row's former group is rejected, even though that layer was
                // not edited.
                checkSwhDevlayerGrp(event);
            }
        }

        // Deleting a layer is handled independently of the insert and update branches above.
        if ((event.getModel() == getModel("bs_swh_devlayer")) && "delete".equals(event.getUpdateType())) {
            final String getDataSource = "select global_id,swh_dev_code,swh_devlayer_no,swh_devlayer_grp,swh_devlink_grp," +
                    "shwloc_size,shwloc_num,shw_sort,remark from bs_swh_devlayer where swh_dev_code = :swh_dev_code";
            DataTable sourceDataTable = event.getSourceDataTable();
            DataRow currentRow = event.getCurrentRow();
            // a layer still referenced by storage locations cannot be deleted
            String getStoreloc = "select 1 from bs_storeloc where swh_dev_code=:swh_dev_code and swh_devlayer_no =:swh_devlayer_no";
            DataRow row = new DataRowImpl();
            // row carries swh_dev_code and swh_devlayer_no, first for the reference check and then
            // for loading the device's stored layers.
            BsUtils.setColumnCodeAndValueFromRowOrOld(row, currentRow, "swh_dev_code", "swh_devlayer_no");
            if (masterDaoHelper.hasData(getStoreloc, row)) {
                throw new SystemException(messageHelper.getAsFormat("bs.msg.2221",
                        row.getString("swh_dev_code"),
                        row.getString("swh_devlayer_no"),
                        messageHelper.get("model_name_key.bs_storeloc")));
            }
            // dbSource will end up holding only the stored layers that are not part of this
            // submission. dbSourceCp is iterated instead, so removals from dbSource do not disturb
            // the loop.
            DataTable dbSource = masterDaoHelper.select(getDataSource, row);
            DataTable dbSourceCp = new DataTable();
            dbSourceCp.mergeDataTable(dbSource);
            DataTable sourceDataTableCp = new DataTable();

            DataTable delTable = new DataTable();
            sourceDataTableCp.mergeDataTable(sourceDataTable);

            // collect groups introduced by inserted or updated rows of the same submission
            for (int i = sourceDataTableCp.size() - 1; i >= 0; i--) {
                // Inserted rows add their group to delTable and leave the copy. Updated rows add
                // their group only when one was submitted, and stay in the copy.
                DataRow row1 = sourceDataTableCp.get(i);
                if (sourceDataTableCp.get(i).exists("_update_type_")) {

                    if (row1.getString("_update_type_").equals("insert")) {
                        DataRowImpl r = new DataRowImpl();
                        r.setObject("swh_devlayer_grp", row1.getObject("swh_devlayer_grp"));
                        delTable.add(r);
                        sourceDataTableCp.remove(i);
                    } else if (row1.getString("_update_type_").equals("update") && row1.existsAndNotNull("swh_devlayer_grp")) {
                        DataRowImpl r = new DataRowImpl();
                        r.setObject("swh_devlayer_grp", row1.getObject("swh_devlayer_grp"));
                        delTable.add(r);
                    }
                }
            }
            // Each remaining submitted row removes the stored row with the same global_id from
            // dbSource, including the layer being deleted.
            for (DataRow r : sourceDataTableCp.getRows()) {
                for (int i = dbSourceCp.size() - 1; i >= 0; i--) {
                    DataRow row1 = dbSourceCp.get(i);
                    if (DataRowUtils.getStringOrOld(r, "global_id").equals(row1.getString("global_id"))) {
                        dbSource.remove(row1);
                    }
                }
            }

            boolean judge = false;
            for (DataRow r2 : delTable.getRows()) {
                // Example: deleting the layer with group 4 while another row in the submission is
                // inserted or updated to group 4 sets judge. Links to 4 remain satisfied, so no
                // search follows.
                if (DataRowUtils.getIntOrOld(currentRow, "swh_devlayer_grp") == r2.getInt("swh_devlayer_grp")) {
                    judge = true;
                }
            }
            // the deleted group is not provided by another row: it must not be linked anywhere
            if (!judge) {
                // Only stored layers outside the submission are searched. A link entry equal to
                // the deleted group throws bs.msg.2212 with that layer's link string.
                for (DataRow r : dbSource.getRows()) {
                    final String swhDevlinkGrp = DataRowUtils.getStringOrOld(r, "swh_devlink_grp");
                    final String[] split = swhDevlinkGrp.split(",");
                    for (int i = 0; i < split.length; i++) {
                        if (split[i].isEmpty()) {
                            continue;
                        } else if (DataRowUtils.getStringOrOld(currentRow, "swh_devlayer_grp").equals(split[i])) {
                            throw new SystemException(messageHelper.getAsFormat("bs.msg.2212",
                                    swhDevlinkGrp,
                                    DataRowUtils.getStringOrOld(currentRow, "swh_devlayer_grp")));
                        }
                    }
                }
            }
        }
    }

    /**
     * For each inserted or updated device row that carries a child table, online locations are
     * checked against positions and layers, and layer rows against location counts.
     */
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        dataTable.forEach(hdRow -> {
            if (isInsertOrUpdate(hdRow) && hdRow.exists("bs_online_mtrlloc")) {
                afterUpdateBsOnlineMtrlloc(hdRow);
            }

            if (isInsertOrUpdate(hdRow) && hdRow.exists("bs_swh_devlayer")) {
                afterUpdateBsSwhDevlayer(hdRow);
            }

        });
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        // Only online location rows get a per-row follow-up; layer and storage location rows have
        // none here.
        if (event.getModel() == getModel("bs_online_mtrlloc")) {
            afterUpdateBsOnlineMtrllocRow(event);
        }

    }

    private void afterUpdateBsSwhDevlayer(DataRowImpl hdRow) {
        DataTable subData = hdRow.getObject("bs_swh_devlayer", DataTable.class);
        // A missing swhdev_loc_stat counts as 0, in line with checkBsSwhDevLocStat.
        int locStat = DataRowUtils.getIntOrOldDef(hdRow, "swhdev_loc_stat", 0);
        // State 0 counts bs_storeloc rows and reports bs.msg.2251; any other value counts
        // bs_online_mtrlloc rows and reports bs.msg.2250. The table name comes only from these two
        // literals.
        String tableName = 0 == locStat ? "bs_storeloc" : "bs_online_mtrlloc";
        String msgCode = 0 == locStat? "bs.msg.2251" : "bs.msg.2250";
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", DataRowUtils.getStringOrOld(hdRow, "org_code"));
        queryParams.setString("swh_dev_code", DataRowUtils.getStringOrOld(hdRow, "swh_dev_code"));
        StringBuilder sql = new StringBuilder("select count(*) total_count from ");
        sql.append(tableName).append("\n");
        sql.append("where org_code =:org_code and swh_dev_code =:swh_dev_code and swh_devlayer_no =:swh_devlayer_no");
        // Every submitted layer row is checked, whatever its update type. queryParams is reused,
        // with the layer number replaced each time.
        subData.forEach(a -> {
            int swhNo = DataRowUtils.getIntOrOld(a, "swh_devlayer_no");
            queryParams.setInt("swh_devlayer_no", swhNo);
            DataRow res = masterDaoHelper.selectOne(sql.toString(), queryParams);
            // A layer without shwloc_num has no limit. Example: shwloc_num 4 with 5 counted
            // locations fails with the message for that layer, 5 and 4.
            if (res != null && a.existsAndNotEmpty("shwloc_num")) {
                int count = res.getInt("total_count");
                int num = a.getInt("shwloc_num");
                BusinessAssertion.isFalse(count > num, messageHelper.getAsFormat(msgCode, swhNo, count, num));
            }
        });
    }

    private void afterUpdateBsOnlineMtrlloc(DataRowImpl hdRow) {
        String swhDevCode = DataRowUtils.getStringOrOld(hdRow, "swh_dev_code");
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("swh_dev_code", swhDevCode);
        queryParams.setString("org_code", DataRowUtils.getStringOrOld(hdRow, "org_code"));
        // This query binds only :swh_dev_code; org_code is set for the checks below that reuse
        // queryParams.
        String sql = "select swh_devlayer_no,shwloc_num from bs_swh_devlayer where swh_dev_code =:swh_dev_code";
        DataTable res = masterDaoHelper.select(sql, queryParams);
        // Collectors.toMap throws IllegalStateException if the device has two layers with the same
        // number.
        final Map<Integer, DataRowImpl> devNoMap = res.stream().collect(Collectors.toMap(a -> a.getInt("swh_devlayer_no"), row2 -> row2));
        DataTable subData = hdRow.getObject("bs_online_mtrlloc", DataTable.class);
        subData.forEach(a -> {
            if (isInsertOrUpdate(a)) {
                // The same queryParams object is filled again for each location row, keeping
                // swh_dev_code and org_code from the device row.
                BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, a,
                        "swh_area", "swh_devlayer_no", "swh_loc_no", "swh_loc_layer", "swh_dev_side", "onlineloc_code");
                checkUniqueBsOnlineMtrlloc(queryParams);
                int swhNo = DataRowUtils.getIntOrOld(a, "swh_devlayer_no");
                // A location on a layer number the device lacks fails with bs.msg.2249 before the
                // count check.
                BusinessAssertion.isTrue(devNoMap.containsKey(swhNo), messageHelper.getAsFormat("bs.msg.2249", swhNo));

                DataRow layerRow = devNoMap.get(swhNo);
                checkUniqueBsOnlineMtrllocCount(queryParams, layerRow);

            }
        });

    }

    private void afterUpdateBsOnlineMtrllocRow(UpdateRowEventObject event) {
        DataRow curRow = event.getCurrentRow();
        // Only imported inserts are checked per row; other online location rows are checked in
        // afterUpdateBsOnlineMtrlloc.
        if ("insert".equals(event.getUpdateType()) && curRow.existsAndNotEmpty("_import_type_")) {
            int swhNo = curRow.getInt("swh_devlayer_no");
            // org_code, onlineloc_code and swh_dev_code are copied into a new row, and then the
            // position columns are added.
            DataRow queryParams = BsUtils.deepCopyColumnValueRow(curRow, "org_code", "onlineloc_code", "swh_dev_code");
            BsUtils.setColumnCodeAndValueFromRow(queryParams, curRow,
                    "swh_area", "swh_devlayer_no", "swh_loc_no", "swh_loc_layer", "swh_dev_side", "onlineloc_code");
            // The layer number is stored as the int read above.
            queryParams.setInt("swh_devlayer_no", swhNo);
            checkUniqueBsOnlineMtrlloc(queryParams);
            // The layer row is looked up with flag 0L and then tested for null, so a missing layer
            // gives bs.msg.2249.
            DataRow layerRow = checkHelper.checkData("bs_swh_devlayer", queryParams, 0L);
            BusinessAssertion.isNotNull(layerRow, messageHelper.getAsFormat("bs.msg.2249", swhNo));
            checkUniqueBsOnlineMtrllocCount(queryParams, layerRow);
        }
    }

    /**
     * Ensures the number of online material locations of a layer does not exceed the layer's location count.
     */
    private void checkUniqueBsOnlineMtrllocCount(DataRow queryParams, DataRow layerRow) {
        // The count covers every stored location on the layer for that organisation and device.
        int swhNo = queryParams.getInt("swh_devlayer_no");
        String sql = " select count(*) total_count \n" +
                "from bs_online_mtrlloc \n" +
                "where org_code =:org_code \n" +
                "and swh_dev_code = :swh_dev_code \n" +
                "and swh_devlayer_no =:swh_devlayer_no \n";
        DataRow res = masterDaoHelper.selectOne(sql, queryParams);
        if (res != null && res.existsAndNotEmpty("total_count")) {
            int count = res.getInt("total_count");
            int num = layerRow.getInt("shwloc_num");
            // The count may equal num. Example: shwloc_num 5 allows 5 locations, and a sixth gives
            // bs.msg.2250 with the layer, 6 and 5.
            BusinessAssertion.isTrue(count <= num, messageHelper.getAsFormat("bs.msg.2250", swhNo, count, num));
        }
    }

    private void checkUniqueBsOnlineMtrlloc(DataRow queryParams) {
        StringBuilder sbSql = new StringBuilder(
                "select swh_area,swh_devlayer_no,swh_loc_no,swh_loc_layer,swh_dev_side \n");
        sbSql.append("from bs_online_mtrlloc \n");
        sbSql.append("where org_code =:org_code and swh_dev_code=:swh_dev_code \n");
        // The onlineloc_code <> condition excludes the location being checked, so it never
        // conflicts with itself.
        sbSql.append("and swh_devlayer_no =:swh_devlayer_no and onlineloc_code <>:onlineloc_code \n");
        // Each position column is compared with its value when present, and with is null when
        // empty, because = null matches no row in SQL. Two locations with the same empty side
        // therefore conflict.
        if (queryParams.existsAndNotEmpty("swh_area")) {
            sbSql.append("and swh_area =:swh_area \n");
        } else {
            sbSql.append("and swh_area is null \n");
        }
        if (queryParams.existsAndNotEmpty("swh_loc_no")) {
            sbSql.append("and swh_loc_no =:swh_loc_no \n");
        } else {
            sbSql.append("and swh_loc_no is null \n");
        }
        if (queryParams.existsAndNotEmpty("swh_loc_layer")) {
            sbSql.append("and swh_loc_layer =:swh_loc_layer \n");
        } else {
            sbSql.append("and swh_loc_layer is null \n");
        }
        if (queryParams.existsAndNotEmpty("swh_dev_side")) {
            sbSql.append("and swh_dev_side =:swh_dev_side \n");
        } else {
            sbSql.append("and swh_dev_side is null \n");
        }
        // Any row found is another location at the same position, and its own position values fill
        // the message.
        DataRow errorRow = masterDaoHelper.selectOne(sbSql.toString(), queryParams);
        if (errorRow != null) {
            String msg = checkHelper.getColumnExistsMsg(errorRow, "swh_area", "swh_devlayer_no", "swh_loc_no",
                    "swh_loc_layer", "swh_dev_side");
            throw new BusinessException(msg);
        }
    }

    private void checkBsSwhDevLocStat(DataRow row, int checkStat) {
        DataRow checkParams = DataRowImpl.create();
        // checkParams gets org_code and swh_dev_code from the given row.
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, row, "org_code", "swh_dev_code");
        // The device is looked up with flag 1L.
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", checkParams, 1L);
        if (bsSwhDevRow.notExistsOrIsNull("swhdev_loc_stat")) {
            // a missing location state is treated as 0
            bsSwhDevRow.setInt("swhdev_loc_stat", 0);
        }
        // checkStat compares swhdev_loc_stat with checkStat. beforeUpdateRow passes 1 for online
        // locations and 0 for storage locations.
        checkHelper.checkStat(bsSwhDevRow, "swh_dev_code", "swhdev_loc_stat", checkStat);
    }

    private boolean isInsertOrUpdate(DataRow dataRow) {
        // Any other update type, or a missing one, gives false.
        String updateType = dataRow.getString("_update_type_");
        return "insert".equals(updateType) || "update".equals(updateType);
    }

    /**
     * POST endpoint. A check_flag of 1 inserts online locations, and any other present value
     * throws common.invalid.operator.type. Without check_flag, storage locations are inserted. The
     * service's DataTable becomes the response body.
     */
    @ResponseBody
    @RequestMapping(value = "/updateAndSetMasterAndSub", method = RequestMethod.POST)
    public DataTable updateAndSetMasterAndSub(@RequestBody final Params params){
        if (params.existsAndNotEmpty("check_flag")) {
            int checkFlag = params.getInt("check_flag");
            switch (checkFlag){
                case 1:
                    return bsSwhCommonService.insertBsOnlineMtrlloc(params);
                default:
                    throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", checkFlag));
            }
        }
        return bsSwhCommonService.insetBsStoreloc(params);
    }

    /**
     * On import of bs_swh_dev, swh_dmd_code is required; unless the device model type is 2,
     * swhapi_url is required too.
     */
    @Override
    protected void beforeImportRow(final AbstractModel model, final ModelDto modelDto, final DataRow dataRow) {
        // Only device rows are checked here; other model codes pass untouched.
        if ("bs_swh_dev".equals(model.getModelCode())) {
            if (!dataRow.existsAndNotEmpty("swh_dmd_code")) {
                String errorMessage = messageHelper.getAsFormat("common.detail.not.empty", messageHelper.get("column.swh_dmd_code"));
                throw new BusinessException(errorMessage);
            }

            // The device model is looked up through one params row holding model_code,
            // swh_dmd_code and check_type 9.
            DataRow params = new DataRowImpl();
            params.setString("model_code", "bs_swh_dmd");
            params.setString("swh_dmd_code", dataRow.getString("swh_dmd_code"));
            params.setLong("check_type", 9L);
            DataRow hdRow = checkHelper.checkData(params);

            // The error message names the type column, the display label of this model's type
            // value from columnMapHelper, and the swhapi_url column.
            if (2 != hdRow.getInt("swh_dmd_type")){
                if (dataRow.notExistsOrIsEmpty("swhapi_url")) {
                    String errorMessage = messageHelper.getAsFormat("common.condition.value.not.empty",
                            messageHelper.get("column.swh_dmd_type"),
                            columnMapHelper.getColumnValueName("swh_dmd_type", hdRow.getString("swh_dmd_type")),
                            messageHelper.get("column.swhapi_url"));
                    throw new BusinessException(errorMessage);
                }
            }
        }
    }


    /**
     * Validates the link groups of all layers of the device, combining the stored
     * layers with the inserted and updated rows of the current submission.
     *
     * @param event update event of a bs_swh_devlayer row
     */
    private void checkSwhDevlayerGrp(final UpdateRowEventObject event) {
        // The device code comes from the parent row, so all layers of the device are loaded, not
        // only those in this submission.
        DataRow parentRow = event.getParentRow();
        DataRow params = DataRowImpl.create();
        final String query = "select global_id,swh_dev_code,swh_devlayer_no,swh_devlayer_grp,swh_devlink_grp,shwloc_size,shwloc_num,shw_sort,remark\n"
            +
            "from bs_swh_devlayer\n" +
            "where bs_swh_devlayer.swh_dev_code=:swh_dev_code \n";
        params.setString("swh_dev_code", DataRowUtils.getStringOrOld(parentRow, "swh_dev_code"));

        final DataTable bsSwhDevlayer = masterDaoHelper.select(query, params);
        final DataTable sourceDataTable = event.getSourceDataTable();
        DataTable newDataTable = new DataTable();
        DataTable dataTable1 = new DataTable();
        dataTable1.mergeDataTable(sourceDataTable);
        // Inserted rows move from dataTable1 into newDataTable, walking backwards so removals skip
        // no rows. dataTable1 then holds only the other submitted rows.
        for (int i = dataTable1.size() - 1; i >= 0; i--) {
            if (dataTable1.get(i).getString("_update_type_").equals("insert")) {
                newDataTable.add((DataRowImpl) dataTable1.get(i));
                dataTable1.remove(i);
            }
        }
        boolean judge = false;

        // stored layers, replaced by their submitted version where present
        for (DataRowImpl r1 : bsSwhDevlayer.getRows()) {
            // Each stored layer enters newDataTable once: as its submitted version when a
            // submitted row has the same global_id, otherwise as stored. Example: stored layers A
            // and B, with A resubmitted, give the submitted A and the stored B, plus any inserts.
            judge = true;
            for (DataRowImpl r2 : dataTable1.getRows()) {
                if (r1.getString("global_id").equals(DataRowUtils.getStringOrOld(r2, "global_id"))) {
                    judge = false;
                    newDataTable.add(r2);
                    break;
                }
            }
            if (judge) {
                newDataTable.add(r1);
            }
        }
        for (int x = newDataTable.size() - 1; x >= 0; x--) {
            final DataRow dataRow = newDataTable.get(x);
            // A fresh copy without the row itself is built for each row, so every layer is
            // compared with all the others; nothing is removed from newDataTable.
            final DataTable dataTable = new DataTable();
            dataTable.mergeDataTable(newDataTable);
            dataTable.remove(dataRow);
            List<DataRowImpl> rows = dataTable.getRows();
            final String swhDevlinkGrps = DataRowUtils.getStringOrOld(dataRow, "swh_devlink_grp");
            final String swhDevlayerGrp = DataRowUtils.getStringOrOld(dataRow, "swh_devlayer_grp");
            final String[] split = swhDevlinkGrps.split(",");
            int decidenum = 0;
            String errStr = "";
            // duplicate entries in the link group
            for (int i = 0; i < split.length - 1; i++) {
                for (int j = i + 1; j < split.length; j++) {
                    if (split[i].equals(split[j])) {
                        errStr = errStr + split[i] + " ";
                        break;
                    }
                }
            }
            // The first failing row throws BusinessException, so at most one error is reported per
            // save.
            if (errStr.length() > 0) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0108", errStr));
            }
            errStr = "";
            // linked groups that match no layer group
            for (int i = 0; i < split.length; i++) {
                decidenum = 0;
                if (split[i].isEmpty()) {
                    continue;
                }
                for (int j = 0; j < rows.size(); j++) {
                    if (!split[i].equals(String.valueOf(DataRowUtils.getIntOrOld(rows.get(j), "swh_devlayer_grp")))) {
                        decidenum++;
                    }
                }
                // The row's own group is compared as a string, so a link to the row's own group
                // counts as a match.
                if (!split[i].equals(String.valueOf(swhDevlayerGrp))) {
                    decidenum++;
                }
                if (decidenum == (rows.size() + 1)) {
                    errStr = errStr + split[i] + " ";
                }
            }
            if (errStr.length() > 0) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2212", swhDevlinkGrps, errStr));
            }
        }
    }
}
