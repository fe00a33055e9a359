/*
 * Spring data model for AGV points, each with detail rows of production-line, workplace, device or
 * store/location bindings, built on the framework's master/sub model. The constructor sets up the
 * master and detail queries, defaults and reference rules. The update, import and virtual-import
 * hooks then call two shared checks, validateAgvPointRange and validateUnique. agv_point_range
 * decides what a detail row may hold: range 0 allows no detail data, range 1 allows a store and
 * location, range 2 allows a line, workplace or device. validateUnique rejects a binding that
 * another point already uses, and the POST endpoint runs the same check before saving.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dao.util.SqlParamUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under "bs/bsAgvPoint". It serves both the bs_agv_point master table and its
 * bs_agv_point_dt detail model.
 */
@DataModel("bs/bsAgvPoint")
public class BsAgvPointModel extends MasterDataModel {

    /**
     * Turns an agv_point_range number into its display text for error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Key under which a hook puts its event object into a params row. validateUnique reads it back
     * to reach the event's current row, update type and model.
     */
    public static final String UPDATE_ROW_EVENT_OBJECT = "update_row_event_object";

    public BsAgvPointModel() {
        setModelCode("bs_agv_point");
        // Every join is a left join, so a point whose service, map, area, org or user no longer
        // resolves still comes back, with null names. The map and area joins also match on
        // org_code and agv_rcs_code, so the same map or area code under another org or service
        // does not join.
        setBaseSelectSql("select bs_agv_point.*,\n" +
                "bs_agv_rcs.agv_rcs_name, bs_agv_rcs.rcs_type,\n" +
                "bs_agv_map.agv_map_name, bs_agv_map.building, bs_agv_map.floor,\n" +
                "bs_agv_area.agv_area_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_agv_point\n" +
                "left join bs_agv_rcs on bs_agv_rcs.org_code = bs_agv_point.org_code and bs_agv_rcs.agv_rcs_code = bs_agv_point.agv_rcs_code \n" +
                "left join bs_agv_map on bs_agv_map.org_code = bs_agv_point.org_code and bs_agv_map.agv_rcs_code = bs_agv_point.agv_rcs_code \n" +
                "and bs_agv_map.agv_map_code = bs_agv_point.agv_map_code \n" +
                "left join bs_agv_area on bs_agv_area.org_code = bs_agv_point.org_code and bs_agv_area.agv_rcs_code = bs_agv_point.agv_rcs_code \n" +
                "and bs_agv_area.agv_area_code = bs_agv_point.agv_area_code \n" +
                "left join ims_org on bs_agv_point.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_agv_point.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_agv_point.updated_by=vi_updated_name.user_code\n");
        // New points start with range 0, type 1, assignment flag "y" and valid flag "y" unless the
        // caller supplies values.
        setDefaultValueProvider(values -> {
            values.setInt("agv_point_type", 0);
            values.setInt("agv_point_range", 0);
            values.setString("is_assign_agv_type", "y");
            values.setInt("agv_type", 1);
            values.setString("is_valid", "y");
        });
        // The org, service, map and area codes must point at existing rows in their tables. All
        // four rules pass the same flag value.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(1L, 8L)));
        addVerificationRule(new UpdateRelationVerificationRule("agv_rcs_code", "bs_agv_rcs",
                CoreUtils.bitOr(1L, 8L)));
        addVerificationRule(new UpdateRelationVerificationRule("agv_map_code", "bs_agv_map",
                CoreUtils.bitOr(1L, 8L)));
        addVerificationRule(new UpdateRelationVerificationRule("agv_area_code", "bs_agv_area",
                CoreUtils.bitOr(1L, 8L)));
        // bs_agv_pickdesk refers to a point through three different columns. Each DataRow maps
        // agv_point_code to one of those column names, so a delete is checked against all three.
        DataRow waitInMap = new DataRowImpl();
        waitInMap.setString("agv_point_code", "wait_in_point_code");
        addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_pickdesk", waitInMap));
        DataRow workInMap = new DataRowImpl();
        workInMap.setString("agv_point_code", "work_in_point_code");
        addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_pickdesk", workInMap));
        DataRow workOutMap = new DataRowImpl();
        workOutMap.setString("agv_point_code", "work_out_point_code");
        addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_pickdesk", workOutMap));
        // With no column mapping given, the lpn point table is checked through the rule's own
        // default mapping.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_lpn_point"));

        setUpdateWhereColumns(new String[]{"org_code", "agv_rcs_code", "agv_point_range"});

        // Detail model for bs_agv_point_dt, registered with add() at the end of the constructor.
        SubDataModel bsAgvPointDtModel = new SubDataModel("bs_agv_point_dt");
        // The detail table holds no org_code of its own. Each lookup join takes the org from the
        // parent point, and the final where clause limits rows to one point through
        // :agv_point_code.
        bsAgvPointDtModel.setBaseSelectSql("select bs_agv_point_dt.*, \n" +
                "bs_pl.pl_name, \n" +
                "bs_wp.wp_name, \n" +
                "bs_dev.dev_name, \n" +
                "bs_store.store_name, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from bs_agv_point_dt \n" +
                "left join bs_agv_point on bs_agv_point_dt.agv_point_code = bs_agv_point.agv_point_code \n" +
                "left join bs_pl on bs_agv_point_dt.pl_code = bs_pl.pl_code and bs_agv_point.org_code = bs_pl.org_code \n" +
                "left join bs_wp on bs_agv_point_dt.wp_code = bs_wp.wp_code and bs_agv_point.org_code = bs_wp.org_code \n" +
                "left join bs_dev on bs_agv_point_dt.dev_code = bs_dev.dev_code and bs_agv_point.org_code = bs_dev.org_code \n" +
                "left join bs_store on bs_agv_point_dt.store_code = bs_store.store_code and bs_agv_point.org_code = bs_store.org_code \n" +
                "left join bs_storeloc on bs_agv_point_dt.storeloc_code = bs_storeloc.storeloc_code and bs_agv_point.org_code = bs_storeloc.org_code \n" +
                "and bs_store.store_code = bs_storeloc.store_code \n" +
                "left join vi_created_name on bs_agv_point_dt.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_agv_point_dt.updated_by=vi_updated_name.user_code \n" +
                "where bs_agv_point_dt.agv_point_code = :agv_point_code");
        // seq numbers the detail rows, with 1 as its base value.
        bsAgvPointDtModel.setAutoIncColumnCode("seq");
        bsAgvPointDtModel.setAutoIncBaseNum(1);
        bsAgvPointDtModel.setDefaultValueProvider(values -> {
            values.setInt("inout_type", 0);
        });
        // The update where columns are the store, location and direction, unlike the master
        // model's org, service and range.
        bsAgvPointDtModel.setUpdateWhereColumns(new String[]{"store_code", "storeloc_code", "inout_type"});
        // The line, workplace, device and store rules also pass a name column. The location rule
        // passes none.
        bsAgvPointDtModel.addVerificationRule(new UpdateRelationVerificationRule("pl_code", "bs_pl",
                CoreUtils.bitOr(1L, 8L), "pl_name"));
        bsAgvPointDtModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp",
                CoreUtils.bitOr(1L, 8L), "wp_name"));
        bsAgvPointDtModel.addVerificationRule(new UpdateRelationVerificationRule("dev_code", "bs_dev",
                CoreUtils.bitOr(1L, 8L), "dev_name"));
        bsAgvPointDtModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
                CoreUtils.bitOr(1L, 8L), "store_name"));
        bsAgvPointDtModel.addVerificationRule(new UpdateRelationVerificationRule("storeloc_code", "bs_storeloc",
                CoreUtils.bitOr(1L, 8L)));

        // Only after add() can the hooks find this sub model with getModel("bs_agv_point_dt").
        add(bsAgvPointDtModel);
    }

    /**
     * Runs before each imported row is written.
     */
    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        // Only detail rows are touched; master rows pass through unchanged.
        if (getModel("bs_agv_point_dt") == model) {
            DataRow params = DataRowImpl.create();
            params.setString("agv_point_code", dataRow.getString("agv_point_code"));
            // Detail rows in an import file carry only the point code. The parent point is looked
            // up by that code, and its org_code is copied onto the row, because later checks and
            // the detail joins need the org.
            DataRow agvPointRow = checkHelper.checkData("bs_agv_point", params, 1L);
            dataRow.setString("org_code", agvPointRow.getString("org_code"));
        }
    }

    /**
     * Per-row validation before a save, split by model (master or detail) and by update type.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // The parent hook runs first, so its checks come before the AGV-specific ones.
        super.beforeUpdateRow(event);
        if (event.getModel() == this) {
            DataRow currentRow = event.getCurrentRow();
            // On a master insert the map is always checked, while the area is checked only when
            // one is given.
            if ("insert".equals(event.getUpdateType())) {
                // 验证地图
                validateAgvMap(currentRow);
                // 验证分区
                if (currentRow.existsAndNotEmpty("agv_area_code")) {
                    validateAgvArea(currentRow);
                }
            }
            // On update, the map and area are checked only when those columns appear in the
            // current row, which happens when they are part of the change.
            if ("update".equals(event.getUpdateType())) {
                DataRow dataRow = new DataRowImpl();
                // The org always comes from old_org_code. The service code uses the new value when
                // present, otherwise the old one.
                String orgCode = currentRow.getString("old_org_code");
                // getStringOrOld returns the new value if the row has one, else its old_ value.
                String agvRcsCode = DataRowUtils.getStringOrOld(currentRow, "agv_rcs_code");
                dataRow.setString("org_code", orgCode);
                dataRow.setString("agv_rcs_code", agvRcsCode);
                // The map and area checks share one dataRow. If only the area changed, the row has
                // no agv_map_code, and validateAgvMap is skipped.
                if (currentRow.existsAndNotEmpty("agv_map_code")) {
                    dataRow.setString("agv_map_code", currentRow.getString("agv_map_code"));
                    validateAgvMap(dataRow);
                }
                if (currentRow.existsAndNotEmpty("agv_area_code")) {
                    dataRow.setString("agv_area_code", currentRow.getString("agv_area_code"));
                    validateAgvArea(dataRow);
                }
            }
        }
        // Detail rows take one of two paths. A detail insert that came from an import fetches its
        // header from the database, while every other detail change reads the header from the
        // parent row in the event.
        if (event.getModel() == getModel("bs_agv_point_dt")) {
            // _import_type_ marks rows that came through an import, which carry no in-memory
            // parent row.
            if ("insert".equals(event.getUpdateType()) && event.getCurrentRow().exists("_import_type_")) {
                // 导入时验证一次
                DataRow params = new DataRowImpl();
                String agvPointCode = event.getCurrentRow().getString("agv_point_code");
                params.setString("model_code", "bs_agv_point");
                params.setString("agv_point_code", agvPointCode);
                // The parent point is fetched by its code, using check type 9.
                params.setLong("check_type", 9L);
                DataRow hdRow = checkHelper.checkData(params);
                // The parent's org is copied onto the detail row before validation.
                event.getCurrentRow().setString("org_code", hdRow.getString("org_code"));
                validateAgvPointRange(event.getCurrentRow(), hdRow);
                DataRow checkParams = new DataRowImpl();
                checkParams.setObject(UPDATE_ROW_EVENT_OBJECT, event);
                // isVirtualImport is false here, so a second detail row for a range 1 point throws
                // inside validateUnique.
                validateUnique(checkParams, hdRow, false);
            } else {
                // The parent row may hold only old_ values when the point itself is unchanged, so
                // the code and range fall back to those values.
                DataRow parentRowRow = event.getParentRow();
                String agvPointCode = DataRowUtils.getStringOrOld(parentRowRow, "agv_point_code");
                int agvPointRange = DataRowUtils.getIntOrOld(parentRowRow, "agv_point_range");
                DataRow hdRow = new DataRowImpl();
                hdRow.setString("agv_point_code", agvPointCode);
                hdRow.setInt("agv_point_range", agvPointRange);
                if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
                    validateAgvPointRange(event.getCurrentRow(), hdRow);
                    DataRow checkParams = new DataRowImpl();
                    checkParams.setObject(UPDATE_ROW_EVENT_OBJECT, event);
                    validateUnique(checkParams, hdRow, false);
                    // This runs only after both checks have passed.
                    if ("update".equals(event.getUpdateType()) && 1 == agvPointRange) {
                        // 库内点 inout_type 为0
                        event.getCurrentRow().setInt("inout_type", 0);
                    }
                }
            }
        }
    }

    /**
     * Before a batch save, rejects duplicate bindings among the detail rows sent for each point.
     * This catches duplicates in one submission that the database lookup in validateUnique cannot
     * see yet.
     */
    @Override
    protected void beforeUpdate(final DataTable dataTable) {
        super.beforeUpdate(dataTable);
        // Each master row gets its own map, so the same binding under two different points is not
        // caught here.
        dataTable.forEach(dataRow -> {
            // Maps a binding key, the columns' names and values, to "y" once that key has been
            // seen.
            Map<String, String> map = new HashMap<>(16);
            if (dataRow.exists("bs_agv_point_dt")) {
                DataTable dtTable = dataRow.getObject("bs_agv_point_dt", DataTable.class);
                List<DataRowImpl> dataRows = dtTable.getRows();
                for (DataRowImpl row : dataRows) {
                    List<String> columnCodes = new ArrayList<>();
                    if (row.existsAndNotEmpty("pl_code")) {
                        columnCodes.add("pl_code");
                    }
                    if (row.existsAndNotEmpty("wp_code")) {
                        columnCodes.add("wp_code");
                    }
                    if (row.existsAndNotEmpty("dev_code")) {
                        columnCodes.add("dev_code");
                    }
                    if (row.existsAndNotEmpty("store_code")) {
                        columnCodes.add("store_code");
                    }
                    if (row.existsAndNotEmpty("storeloc_code")) {
                        columnCodes.add("storeloc_code");
                    }
                    // The key is built only from the non-empty binding columns. Example: two rows
                    // with only pl_code P1 give the same key, and the second row throws
                    // common.record.multi.column.exists.
                    String unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
                    // A row with none of the five columns set yields an empty key and is skipped.
                    if (StringUtils.isNotEmpty(unique)) {
                        String isUnique = map.get(unique);
                        if ("y".equals(isUnique)) {
                            throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                        } else {
                            map.put(unique, "y");
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks each detail row of a virtual import against its parent row in the event, without
     * writing it.
     */
    @Override
    protected void beforeVirtualImportRow(final ImportRowEventObject event) {
        // The shared virtual-import check runs first. The AGV-specific checks apply only to detail
        // rows.
        checkVirtualImportRow(event);
        // pl_code, wp_code, dev_code, store_code, storeloc_code字段唯一
        if (event.getModel() == getModel("bs_agv_point_dt")) {
            DataRow hdRow = event.getParentRow();
            DataRow currentRow = event.getCurrentRow();
            validateAgvPointRange(currentRow, hdRow);
            DataRow checkParams = new DataRowImpl();
            checkParams.setObject(UPDATE_ROW_EVENT_OBJECT, event);
            // isVirtualImport true keeps validateUnique from throwing on a second row for a range
            // 1 point. afterImport marks such rows with an error message instead.
            validateUnique(checkParams, hdRow, true);
        }
        // Marks the event as applied once the checks pass. A failed check throws before this
        // point.
        event.setApplied(true);
    }

    /**
     * After the import step of a virtual detail import, marks rows that break the rules with an
     * error message instead of throwing, then rebuilds the result.
     */
    protected void afterImport(DataRow importParams, DataRow result) {
        // 导入步骤为import, 并且是子行导入（明细行）并且是虚拟导入
        if ("import".equals(importParams.getString("step"))
                && "bs_agv_point_dt".equals(importParams.getString("model_code"))
                && "y".equals(importParams.getString("virtual_import"))) {
            Map<String, String> map = new HashMap<>(16);
            DataTable dataTable = null;
            DataTable excelDataTable = result.getObject("result_data", DataTable.class);
            DataTable gridDataTable = importParams.getObject("bs_agv_point_dt", DataTable.class);
            // Rows already in the grid are merged with the Excel rows, so duplicates across the
            // two sources are found too. With an empty grid only the Excel rows are checked.
            if (!gridDataTable.isEmpty()) {
                dataTable = gridDataTable.mergeDataTable(excelDataTable);
            } else {
                dataTable = excelDataTable;
            }
            String agvPointCode = importParams.getString("agv_point_code");
            int agvPointRange = importParams.getInt("agv_point_range");
            // The lambda cannot reassign a local int, so the counter for range 1 rows is kept in
            // an AtomicInteger.
            AtomicInteger num = new AtomicInteger();
            // One list is shared by all rows and cleared at the end of each checked row.
            List<String> columnCodes = new ArrayList<>();
            dataTable.forEach(row -> {
                // Rows that already carry an error are skipped. They add nothing to the key map or
                // the range 1 count.
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    if (row.existsAndNotEmpty("pl_code")) {
                        columnCodes.add("pl_code");
                    }
                    if (row.existsAndNotEmpty("wp_code")) {
                        columnCodes.add("wp_code");
                    }
                    if (row.existsAndNotEmpty("dev_code")) {
                        columnCodes.add("dev_code");
                    }
                    if (row.existsAndNotEmpty("store_code")) {
                        columnCodes.add("store_code");
                    }
                    if (row.existsAndNotEmpty("storeloc_code")) {
                        columnCodes.add("storeloc_code");
                    }
                    // Same key as in beforeUpdate. A repeated key gets an error message on the
                    // later row, and the first row stays valid.
                    String unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
                    String isUnique = map.get(unique);
                    if ("y".equals(isUnique)) {
                        row.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                    } else {
                        map.put(unique, "y");
                    }
                    // A range 1 point may have only one valid row. Example: with three error-free
                    // rows, the second and third get bs.msg.0284 and the first stays valid.
                    if (1 == agvPointRange) {
                        num.set(num.get() + 1);
                        if (num.get() > 1) {
                            row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0284", agvPointCode, columnMapHelper.getColumnValueName("agv_point_range", agvPointRange)));
                        }
                    }
                    // Rows that have an updated_date are cleared after they have been counted, so
                    // they still take part in the duplicate and range 1 checks.
                    if (row.existsAndNotEmpty("updated_date")) {
                        row.clear();
                    }
                    // Without this, codes from earlier rows would add to the next row's key.
                    columnCodes.clear();
                }
            });
            // The result is rebuilt from the rows, which now carry their error messages.
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * Lets a client check a detail binding by POST before saving it. The check runs against saved
     * detail rows only.
     */
    @ResponseBody
    @RequestMapping(value = "/checkAgvPointDtUnique", method = RequestMethod.POST)
    public DataRow checkAgvPointDtUnique(@RequestBody Params params) {
        // agv_point_code and agv_point_range must both be present, checked with mode 3.
        checkHelper.checkParams(params, new String[]{"agv_point_code", "agv_point_range"}, 3L);
        int agvPointRange = params.getInt("agv_point_range");
        DataRow hdRow = new DataRowImpl();
        hdRow.setString("agv_point_code", params.getString("agv_point_code"));
        hdRow.setInt("agv_point_range", agvPointRange);
        // A range 2 binding must name at least one line, workplace or device. The message joins
        // their display names with "、".
        if (2 == agvPointRange && params.notExistsOrIsEmpty("pl_code") && params.notExistsOrIsEmpty("wp_code")
                && params.notExistsOrIsEmpty("dev_code")) {
            String message = messageHelper.getAsFormat("common.at.least.value.is.empty", getColumnsMsg(new String[]{"pl_code", "wp_code", "dev_code"}, "、"));
            throw new BusinessException(message);
        }
        // The request params serve as the data row, with no event in them, so validateUnique never
        // throws its range 1 import error here. For range 1 it does add agv_point_code, and may
        // add store_code and storeloc_code, to the params.
        validateUnique(params, hdRow, false);
        return hdRow;
    }

    /**
     * 验证AGV地图编号
     */
    private void validateAgvMap(DataRow dataRow) {
        // The org, service and map codes are each checked with mode 3 before the lookup.
        checkHelper.checkDataRow(dataRow, "org_code", 3L);
        checkHelper.checkDataRow(dataRow, "agv_rcs_code", 3L);
        checkHelper.checkDataRow(dataRow, "agv_map_code", 3L);
        DataRow agvMapParams = new DataRowImpl();
        agvMapParams.setString("model_code", "bs_agv_map");
        agvMapParams.setString("org_code", dataRow.getString("org_code"));
        agvMapParams.setString("agv_rcs_code", dataRow.getString("agv_rcs_code"));
        agvMapParams.setString("agv_map_code", dataRow.getString("agv_map_code"));
        // The map must exist for this org and service, checked with type 521. The area check below
        // uses the same type.
        agvMapParams.setLong("check_type", 521L);
        checkHelper.checkData(agvMapParams);
    }

    /**
     * 验证AGV分区
     */
    private void validateAgvArea(DataRow dataRow) {
        // Same steps as validateAgvMap, applied to bs_agv_area and agv_area_code.
        checkHelper.checkDataRow(dataRow, "org_code", 3L);
        checkHelper.checkDataRow(dataRow, "agv_rcs_code", 3L);
        checkHelper.checkDataRow(dataRow, "agv_area_code", 3L);
        DataRow agvAreaParams = new DataRowImpl();
        agvAreaParams.setString("model_code", "bs_agv_area");
        agvAreaParams.setString("org_code", dataRow.getString("org_code"));
        agvAreaParams.setString("agv_rcs_code", dataRow.getString("agv_rcs_code"));
        agvAreaParams.setString("agv_area_code", dataRow.getString("agv_area_code"));
        agvAreaParams.setLong("check_type", 521L);
        checkHelper.checkData(agvAreaParams);
    }

    /**
     * Checks that a detail row holds only the fields its point's range allows, and throws the
     * matching message. The point's range value is turned into display text for the messages.
     */
    private void validateAgvPointRange(DataRow dataRow, DataRow hdRow) {
        checkHelper.checkDataRow(hdRow, "agv_point_code", 3L);
        checkHelper.checkDataRow(hdRow, "agv_point_range", 3L);
        String agvPointCode = hdRow.getString("agv_point_code");
        int agvPointRange = hdRow.getInt("agv_point_range");
        String agvPointRangeMsg = columnMapHelper.getColumnValueName("agv_point_range", agvPointRange);
        // Range 0 takes no detail content at all. Even a remark or an inout_type fails.
        if (0 == agvPointRange && (dataRow.existsAndNotEmpty("pl_code") || dataRow.existsAndNotEmpty("wp_code")
                || dataRow.existsAndNotEmpty("dev_code") || dataRow.existsAndNotEmpty("store_code")
                || dataRow.existsAndNotEmpty("storeloc_code") || dataRow.existsAndNotEmpty("await_point_code")
                || dataRow.existsAndNotEmpty("inout_type") || dataRow.existsAndNotEmpty("remark"))) {
            String message = messageHelper.getAsFormat("bs.msg.0264", agvPointCode, agvPointRangeMsg);
            throw new BusinessException(message);
        } else if (1 == agvPointRange) {
            // An imported range 1 row must name both a store and a location. Rows edited on screen
            // are not held to this here.
            if (dataRow.exists("_import_type_")) {
                checkHelper.checkDataRow(dataRow, "store_code", 3L);
                checkHelper.checkDataRow(dataRow, "storeloc_code", 3L);
            }
            if (dataRow.existsAndNotEmpty("pl_code") || dataRow.existsAndNotEmpty("wp_code")
                    || dataRow.existsAndNotEmpty("dev_code")) {
                String message = messageHelper.getAsFormat("bs.msg.0262", agvPointCode, agvPointRangeMsg);
                throw new BusinessException(message);
            }
        } else if (2 == agvPointRange) {
            // A range 2 row without old_seq is new and must name a line, workplace or device. Rows
            // that already exist may leave all three empty.
            if (dataRow.notExists("old_seq") && dataRow.notExistsOrIsEmpty("pl_code")
                    && dataRow.notExistsOrIsEmpty("wp_code") && dataRow.notExistsOrIsEmpty("dev_code")) {
                String message = messageHelper.getAsFormat("common.at.least.value.is.empty", getColumnsMsg(new String[]{"pl_code", "wp_code", "dev_code"}, "、"));
                throw new BusinessException(message);
            }
            if (dataRow.existsAndNotEmpty("store_code") || dataRow.existsAndNotEmpty("storeloc_code")) {
                String message = messageHelper.getAsFormat("bs.msg.0263", agvPointCode, agvPointRangeMsg);
                throw new BusinessException(message);
            }
            // For range 2, the waiting point may not be the point itself.
            if (dataRow.existsAndNotEmpty("await_point_code") && agvPointCode.equals(dataRow.getString("await_point_code"))) {
                String message = messageHelper.getAsFormat("bs.msg.0285", agvPointCode);
                throw new BusinessException(message);
            }
        }
    }

    /**
     * Rejects a binding that another point's saved detail rows already use. The query is built
     * only from the binding columns set for this range, and range 0 is never queried. A match on
     * the point's own code does not count.
     */
    private void validateUnique(DataRow params, DataRow hdRow, boolean isVirtualImport) {
        checkHelper.checkDataRow(hdRow, "agv_point_code", 3L);
        checkHelper.checkDataRow(hdRow, "agv_point_range", 3L);
        // The params row serves as the data row unless it holds an event, in which case the
        // event's current row is used. In that case, values set below land on the row that is
        // being saved.
        DataRow dataRow = params;
        if (params.existsAndNotEmpty(UPDATE_ROW_EVENT_OBJECT)) {
            UpdateRowEventObject event = params.getObject(UPDATE_ROW_EVENT_OBJECT, UpdateRowEventObject.class);
            dataRow = event.getCurrentRow();
        }
        String agvPointCode = hdRow.getString("agv_point_code");
        int agvPointRange = hdRow.getInt("agv_point_range");
        String baseSql = "select agv_point_code from bs_agv_point_dt where 1=1 ";
        String columnMsg = "";
        // For range 2 the match is on every non-empty column among line, workplace and device.
        // Example: pl_code P1 with dev_code D1 matches only rows having both.
        if (agvPointRange == 2) {
            if (dataRow.existsAndNotEmpty("pl_code")) {
                baseSql = baseSql + " and pl_code = :pl_code";
                columnMsg = columnMsg + checkHelper.getColumnNameAndValue(dataRow, new String[]{"pl_code"});
            }
            if (dataRow.existsAndNotEmpty("wp_code")) {
                baseSql = baseSql + " and wp_code = :wp_code";
                columnMsg = columnMsg + "、" + checkHelper.getColumnNameAndValue(dataRow, new String[]{"wp_code"});
            }
            if (dataRow.existsAndNotEmpty("dev_code")) {
                baseSql = baseSql + " and dev_code = :dev_code";
                columnMsg = columnMsg + "、" + checkHelper.getColumnNameAndValue(dataRow, new String[]{"dev_code"});
            }
        }
        // The extra agv_point_code clause goes only into sql, which is used for the hasData probe,
        // and not into the duplicate query.
        if (agvPointRange == 1) {
            String sql = baseSql + " and agv_point_code = :agv_point_code";
            dataRow.setString("agv_point_code", agvPointCode);
            // An existing detail row for this point blocks a second one only on a non-virtual
            // import insert. Screen inserts and updates pass this probe.
            if (masterDaoHelper.hasData(sql, dataRow) && params.existsAndNotEmpty(UPDATE_ROW_EVENT_OBJECT)) {
                UpdateRowEventObject event = params.getObject(UPDATE_ROW_EVENT_OBJECT, UpdateRowEventObject.class);
                String updateType = event.getUpdateType();
                if (event.getModel() == getModel("bs_agv_point_dt") && "insert".equals(updateType)
                        && dataRow.exists("_import_type_") && !isVirtualImport) {
                    String message = messageHelper.getAsFormat("bs.msg.0284", agvPointCode, columnMapHelper.getColumnValueName("agv_point_range", agvPointRange));
                    throw new BusinessException(message);
                }
            }
            // On an update where the store or location was left unchanged, the old values fill in
            // the missing columns, so the duplicate query still matches on the full pair.
            if (dataRow.notExistsOrIsEmpty("store_code")) {
                dataRow.setString("store_code", dataRow.getString("old_store_code"));
            }
            if (dataRow.notExistsOrIsEmpty("storeloc_code")) {
                dataRow.setString("storeloc_code", dataRow.getString("old_storeloc_code"));
            }
            if (dataRow.existsAndNotEmpty("store_code")) {
                baseSql = baseSql + " and store_code = :store_code";
                columnMsg = columnMsg + checkHelper.getColumnNameAndValue(dataRow, new String[]{"store_code"});
            }
            if (dataRow.existsAndNotEmpty("storeloc_code")) {
                baseSql = baseSql + " and storeloc_code = :storeloc_code";
                columnMsg = columnMsg + "、" + checkHelper.getColumnNameAndValue(dataRow, new String[]{"storeloc_code"});
            }
        }
        // If no column was added, the SQL has no named parameters. The query is then skipped, so a
        // range 2 row with no bindings is not checked.
        if (agvPointRange != 0) {
            Collection<String> paramsList = SqlParamUtils.geParamList(baseSql);
            if (CollectionUtils.isNotEmpty(paramsList)) {
                DataRow existDataRow = masterDaoHelper.selectOne(baseSql, dataRow);
                // Only a row belonging to another point is a conflict. Example: store S1, location
                // L1 already saved under point A gives an error for point B and passes for point
                // A.
                if (existDataRow != null && !existDataRow.getString("agv_point_code").equals(hdRow.getString("agv_point_code"))) {
                    String message = messageHelper.getAsFormat("bs.msg.0266", columnMsg, existDataRow.getString("agv_point_code"));
                    throw new BusinessException(message);
                }
            }
        }
    }

    /**
     * Returns the display names of the columns, joined by the separator. Example: pl_code, wp_code
     * and dev_code with "、" give their three names joined by "、".
     */
    private String getColumnsMsg(String[] columns, String s) {
        List<String> list = new ArrayList<>();
        for (String key : columns) {
            list.add(messageHelper.getColumn(key));
        }
        return StringUtils.join(list, s);
    }
}
