/*
 * Holds the device master data model and its save and import hooks. The constructor sets up the
 * bs_dev_md query, which joins organisation, device type, currency, EAM item, user names and three
 * side tables. It also sets default values and column checks, and adds sub models for
 * bs_dev_md_pos, bs_dev_md_spare and bs_dev_md_gd. On save, beforeUpdateRow checks master rows by
 * dmd_type and then writes the side-table columns to at most one of bs_dev_md_smt, bs_dev_md_hk or
 * bs_dev_md_silk, clearing the others. Later hooks check that position rows are unique and that
 * module_no and slot_no come as a pair, and afterImport runs the same checks on imported position
 * rows.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 设备主档模型
 */
@DataModel(value = "bs/bsDevMd", supportAtt = true)
public class BsDevMdModel extends MasterDataModel {

    public BsDevMdModel() {
        // The model code is bs_dev_md; the DataModel annotation maps the same model to the
        // bs/bsDevMd path.
        this.setModelCode("bs_dev_md");

        StringBuilder sql = new StringBuilder();
        // Every join is a left join, so a device still comes back when it has no bs_dev_md_smt,
        // bs_dev_md_silk or bs_dev_md_hk row; the columns from those tables are then null.
        sql.append("select bs_dev_md.*,\n");
        sql.append("ims_org.org_name,\n");
        sql.append("bs_dev_type.dtype_name,\n");
        sql.append("bs_currency.currency_name,\n");
        sql.append("bs_dev_md_smt.err_proof_type,bs_dev_md_smt.joinl_type,bs_dev_md_smt.fed_bind_type, \n");
        sql.append("bs_dev_md_smt.is_need_bind,bs_dev_md_smt.imp_gerbera,bs_dev_md_smt.is_chk_prcline, \n");
        sql.append("bs_dev_md_silk.scraper_qty,\n");
        sql.append("bs_dev_md_hk.msd_bx_te_l,bs_dev_md_hk.msd_bx_te_h,\n");
        sql.append("qc_eam_item.eam_item_name, \n");
        sql.append("vi_created_name.created_name,\n");
        sql.append("vi_updated_name.updated_name\n");
        // Device type, the side tables and EAM item are joined on org_code plus their code, but
        // currency is joined on currency_code alone.
        sql.append("from bs_dev_md left join ims_org on bs_dev_md.org_code = ims_org.org_code\n");
        sql.append("left join bs_dev_type on bs_dev_md.org_code=bs_dev_type.org_code and bs_dev_md.dtype_code=bs_dev_type.dtype_code\n");
        sql.append("left join bs_dev_md_smt on bs_dev_md.org_code=bs_dev_md_smt.org_code and bs_dev_md.dmd_code=bs_dev_md_smt.dmd_code\n");
        sql.append("left join bs_dev_md_silk on bs_dev_md.org_code=bs_dev_md_silk.org_code and bs_dev_md.dmd_code=bs_dev_md_silk.dmd_code\n");
        sql.append("left join bs_dev_md_hk on bs_dev_md.org_code=bs_dev_md_hk.org_code and bs_dev_md.dmd_code=bs_dev_md_hk.dmd_code\n");
        sql.append("left join bs_currency on bs_dev_md.currency_code=bs_currency.currency_code\n");
        sql.append("left join qc_eam_item on bs_dev_md.org_code = qc_eam_item.org_code and bs_dev_md.eam_item_code = qc_eam_item.eam_item_code\n");
        sql.append("left join vi_created_name on bs_dev_md.created_by=vi_created_name.user_code\n");
        sql.append("left join vi_updated_name on bs_dev_md.updated_by=vi_updated_name.user_code\n");
        // The joined columns from the three side tables let one master row carry the fields that
        // operatorParallelTable later writes back to those tables.
        this.setBaseSelectSql(sql.toString());

        // 关联从档
        this.setParallelTables(new String[]{"bs_dev_md_smt", "bs_dev_md_silk", "bs_dev_md_hk"});

        // Defaults cover side-table columns as well as bs_dev_md ones: is_need_bind,
        // fed_bind_type, err_proof_type, joinl_type, imp_gerbera and is_chk_prcline come from
        // bs_dev_md_smt, and scraper_qty comes from bs_dev_md_silk. With is_need_bind n,
        // fed_bind_type 0, err_proof_type 0 and joinl_type 1, a new row passes checkUpdateByIsSmt
        // unchanged.
        this.setDefaultValueProvider(c -> {
            c.setString("is_valid", "y");
            c.setInt("dmd_type", 1);
            c.setString("is_vm_dev", "n");
            c.setString("incl_loc", "n");
            c.setString("is_dev_chk", "n");
            c.setString("need_adjust", "n");
            c.setString("is_need_bind", "n");
            c.setInt("fed_bind_type", 0);
            c.setInt("err_proof_type", 0);
            c.setInt("joinl_type", 1);
            c.setString("imp_gerbera", "n");
            c.setString("is_chk_prcline", "n");
            c.setInt("scraper_qty", 1);
        });

        // Each numeric rule takes a column, a flag value and a lower and upper bound. For example,
        // dev_chk_hour is kept between 0 and 12, and the day counts run from 0 up to
        // DbConstants.INT_MAX_VALUE.
        this.addVerificationRule(new UpdateNumberVerificationRule("price", 2049L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("iadj_warn_day", 2049L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("iadj_exp_day", 2049L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("oadj_warn_day", 2049L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("oadj_exp_day", 2049L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("dev_chk_hour", 2049L, BigDecimal.ZERO, new BigDecimal(12)));
        this.addVerificationRule(new UpdateNumberVerificationRule("scraper_qty", 2049L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("msd_bx_te_l", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("msd_bx_te_h", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        // Relation rules tie org_code, dtype_code, currency_code and eam_item_code to the table
        // named beside each one.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("dtype_code", "bs_dev_type", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("currency_code", "bs_currency", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("eam_item_code", "qc_eam_item", CoreUtils.bitOr(9L)));
        this.setUpdateWhereColumns(new String[]{"dmd_type", "is_need_bind", "fed_bind_type", "err_proof_type", "joinl_type", "is_vm_dev", "pro_ana_id", "incl_loc","msd_bx_te_h","msd_bx_te_l","iadj_warn_day","iadj_exp_day","oadj_warn_day","oadj_exp_day", "scraper_qty"});
        // This rule checks references from bs_dev when a device master row is deleted.
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_dev"));

        // 关联从档

        this.add(new ImsAttsDataModel());

        // Position rows are loaded per device: the :org_code and :dmd_code parameters restrict the
        // query to the current master row.
        SubDataModel posModel = new SubDataModel("bs_dev_md_pos");
        StringBuilder posSql = new StringBuilder();
        posSql.append("select bs_dev_md_pos.*, \n");
        posSql.append("ims_org.org_name,\n");
        posSql.append("vi_created_name.created_name,\n");
        posSql.append("vi_updated_name.updated_name\n");
        posSql.append("from bs_dev_md_pos left join ims_org on bs_dev_md_pos.org_code = ims_org.org_code \n");
        posSql.append("left join vi_created_name on bs_dev_md_pos.created_by=vi_created_name.user_code \n");
        posSql.append("left join vi_updated_name on bs_dev_md_pos.updated_by=vi_updated_name.user_code \n");
        posSql.append("where bs_dev_md_pos.org_code=:org_code and bs_dev_md_pos.dmd_code=:dmd_code \n");
        posModel.setBaseSelectSql(posSql.toString());
        posModel.addVerificationRule(new UpdateNumberVerificationRule("pos_seq", 2049L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        // pos_seq has a range rule here, and afterUpdateRow adds a uniqueness check on it for each
        // sub_code.
        posModel.setUpdateWhereColumns(new String[]{"pos_seq"});
        posModel.setDefaultValueProvider(c -> {
            c.setInt("pos_type", 0);
            c.setInt("track_num", 1);
            c.setString("is_mixed", "n");
        });
        this.add(posModel);

        // Spare-part rows default qty to 1, and their qty rule takes BigDecimal.ONE as its lower
        // bound, unlike the zero bound used elsewhere.
        SubDataModel sparModel = new SubDataModel("bs_dev_md_spare");
        StringBuilder spareSql = new StringBuilder();
        spareSql.append("select bs_dev_md_spare.*,\n");
        spareSql.append("bs_spare_md.smd_name,\n");
        spareSql.append("vi_created_name.created_name,\n");
        spareSql.append("vi_updated_name.updated_name\n");
        spareSql.append("from bs_dev_md_spare \n");
        spareSql.append("left join bs_spare_md on bs_dev_md_spare.org_code = bs_spare_md.org_code and \n");
        spareSql.append("bs_dev_md_spare.smd_code = bs_spare_md.smd_code \n");
        spareSql.append("left join vi_created_name on bs_dev_md_spare.created_by=vi_created_name.user_code \n");
        spareSql.append("left join vi_updated_name on bs_dev_md_spare.updated_by=vi_updated_name.user_code \n");
        spareSql.append("where bs_dev_md_spare.org_code=:org_code and bs_dev_md_spare.dmd_code=:dmd_code  ");
        sparModel.setBaseSelectSql(spareSql.toString());
        sparModel.setDefaultValueProvider(c -> c.setNumeric("qty",BigDecimal.ONE));
        sparModel.addVerificationRule(new UpdateNumberVerificationRule("qty", 34817L, BigDecimal.ONE, DbConstants.INT_MAX_VALUE));
        // The relation rule also names smd_name, the joined column shown next to smd_code.
        sparModel.addVerificationRule(new UpdateRelationVerificationRule("smd_code", "bs_spare_md", CoreUtils.bitOr(521L), new String[]{"smd_name"}));
        this.add(sparModel);

        SubDataModel gdModel = new SubDataModel("bs_dev_md_gd");
        StringBuilder gdSql = new StringBuilder();
        gdSql.append("select bs_dev_md_gd.*,\n");
        gdSql.append("bs_mtool_md.mmd_name,bs_mtool_md.mmd_type, \n");
        gdSql.append("vi_created_name.created_name,\n");
        gdSql.append("vi_updated_name.updated_name\n");
        gdSql.append("from bs_dev_md_gd \n");
        gdSql.append("left join bs_mtool_md on bs_dev_md_gd.org_code = bs_mtool_md.org_code and \n");
        gdSql.append("bs_dev_md_gd.mmd_code = bs_mtool_md.mmd_code \n");
        gdSql.append("left join vi_created_name on bs_dev_md_gd.created_by=vi_created_name.user_code \n");
        gdSql.append("left join vi_updated_name on bs_dev_md_gd.updated_by=vi_updated_name.user_code \n");
        gdSql.append("where bs_dev_md_gd.org_code=:org_code and bs_dev_md_gd.dmd_code=:dmd_code  ");
        gdModel.setBaseSelectSql(gdSql.toString());
        // The extra DataRow passes _stat_values_in_mmd_type as a one-item list to the relation
        // rule against bs_mtool_md.
        gdModel.addVerificationRule(new UpdateRelationVerificationRule("mmd_code", "bs_mtool_md", CoreUtils.bitOr(41L), DataRowImpl.create().setObject("_stat_values_in_mmd_type", Collections.singletonList(3))));
        this.add(gdModel);
    }

    /**
     * 获取Pos模板数据，数据来源 bs_dev_md_pos_def
     */
    @ResponseBody
    @SuppressWarnings("unchecked")
    @PostMapping("/getPosDefData")
    public DataRow getPosDefData(@RequestBody Params params) {
        // check_flag is required. Values 1 and 2 are handled, and any other value, for example 0,
        // ends in the invalid-operator BusinessException below.
        checkHelper.checkParams(params, "check_flag", 3L);
        int checkFlag = params.getInt("check_flag");
        DataRow resultRow = DataRowImpl.create();
        // Flag 1 builds a map from each pro_sch_code to its list of smt_model_pro values. For
        // example, rows (A,m1), (A,m2), (B,m1) give {A:[m1,m2], B:[m1]}. Lists keep the query's
        // order by pro_sch_code, smt_model_pro.
        if (1 == checkFlag) {
            // The keys of this row are pro_sch_code values taken from the data, not column codes.
            DataRow proCodeRow = CaseSensitiveDataRowImpl.create();
            String querySql = "select distinct pro_sch_code,smt_model_pro from bs_dev_md_pos_def order by pro_sch_code,smt_model_pro \n";
            DataTable proSchData = masterDaoHelper.select(querySql);
            proSchData.forEach(row -> {
                String proSchCode = row.getString("pro_sch_code");
                String smtModelPro = row.getString("smt_model_pro");
                // The first time a code is seen it gets a new list; later rows for the same code
                // add to that list.
                if (proCodeRow.keySet().contains(proSchCode)) {
                    List<String> modelList = proCodeRow.getObject(proSchCode, List.class);
                    modelList.add(smtModelPro);
                    proCodeRow.setObject(proSchCode, modelList);
                } else {
                    List<String> modelList = new ArrayList<>(16);
                    modelList.add(smtModelPro);
                    proCodeRow.setObject(proSchCode, modelList);
                }
            });
            resultRow.setObject("pro_sch_code_data", proCodeRow);
        } else if (2 == checkFlag) {
            checkHelper.checkDataRow(params, new String[]{"pro_sch_code", "smt_model_pro"}, 3L);
            StringBuilder querySql = new StringBuilder();
            querySql.append(" select pro_sch_code,smt_model_pro,sub_code,pos_code,pos_seq,pos_type,track_num,is_mixed,remark \n");
            querySql.append("from bs_dev_md_pos_def \n");
            querySql.append("where pro_sch_code =:pro_sch_code and smt_model_pro =:smt_model_pro \n");
            DataTable defPosData = masterDaoHelper.select(querySql.toString(), params);
            resultRow.setObject("def_pos_data", defPosData);
        } else {
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", checkFlag));
        }
        return resultRow;
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject updateRowEvent) {
        DataRow currentRow = updateRowEvent.getCurrentRow();
        boolean insertFlag = "insert".equals(updateRowEvent.getUpdateType());
        boolean updateFlag = "update".equals(updateRowEvent.getUpdateType());

        // 前处理
        if (updateRowEvent.getModel() == this) {
            // The value checks run only on insert and update. operatorParallelTable below runs for
            // every update type, delete included.
            if (updateFlag || insertFlag) { // 注意新增修改时，此时触发事件
                // dmd_type and is_vm_dev are read through the ...OrOld helpers. Type 2 or 4 counts
                // as SMT/plugin, as the comment below states.
                int dmdType = DataRowUtils.getIntOrOld(currentRow, "dmd_type");
                boolean isVmDev = "y".equals(DataRowUtils.getStringOrOld(currentRow, "is_vm_dev"));
                boolean isSmtPlugin = 2 == dmdType || 4 == dmdType;

                // The four day-count checks run only when need_adjust is n in the current row.
                if (BsUtils.checkColumnEquals(currentRow, "need_adjust", "n")) {
                    checkUpdateByNeddAdJust(currentRow);
                }
                // 虚拟设备时，设备类型只能为SMT或插件
                if (isVmDev && !isSmtPlugin) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.1161", DataRowUtils.getStringOrOld(currentRow, "dmd_code"), columnMapHelper.getColumnValueName("dmd_type", dmdType)));
                }
                // Only a non-virtual device of type 2 or 4 gets the binding and joinl_type checks.
                if (!isVmDev && isSmtPlugin) {
                    checkUpdateByIsSmt(currentRow);
                }
                if (5 == dmdType) {  // 烤箱
                    checkUpdateByIsBakeBox(currentRow);
                }
            }
            // Runs after the checks, so a row that fails a check throws before any side table is
            // touched.
            operatorParallelTable(currentRow, updateRowEvent.getUpdateType());
        }
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject updateRowEvent) {
        DataRow currentRow = updateRowEvent.getCurrentRow();
        boolean insertFlag = "insert".equals(updateRowEvent.getUpdateType());
        boolean updateFlag = "update".equals(updateRowEvent.getUpdateType());

        // POS明细中sub_code、pos_seq唯一，module_no与slot_no需同时输入
        if (updateRowEvent.getModel() == this.getModel("bs_dev_md_pos")) {
            // sub_code and pos_seq uniqueness is checked only when the row carries dmd_code,
            // sub_code or pos_seq. Module/slot pairing is checked only on insert.
            if ((updateFlag || insertFlag) && (currentRow.exists("dmd_code") || currentRow.exists("sub_code") || currentRow.exists("pos_seq"))) {
                // Throws when another position of the same device has the same sub_code and
                // pos_seq.
                checkUniqueDmdPosRow(currentRow);
            }
            if (insertFlag) {
                // Only module_no and slot_no are copied into slotRow, so checkModuleSlotRow sees
                // nothing else. On insert, a row with only one of the two filled is rejected.
                DataRow slotRow = new DataRowImpl();
                BsUtils.setColumnCodeAndValueFromRow(slotRow, currentRow, new String[]{"module_no", "slot_no"});
                String msg = checkModuleSlotRow(slotRow);
                if (StringUtils.isNotBlank(msg)) {
                    throw new BusinessException(msg);
                }
            }
        }
    }

    /**
     * Runs once per saved table. For each row marked insert or update, it checks that module_no
     * and slot_no pairs on that row's device are still unique. Other rows, such as deleted ones,
     * are not checked.
     */
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        for (DataRow dataRow : dataTable.getRows()) {
            String rowUpdateType = dataRow.getString("_update_type_");
            boolean insertOrUpdateFlag = "insert".equals(rowUpdateType) || "update".equals(rowUpdateType);
            if (insertOrUpdateFlag) {
                // 检查设备档module_no和slot_no是否唯一
                checkUniqueModuleSlot(dataRow);
            }
        }
    }

    protected void afterImport(final DataRow importParams, final DataRow result) {
        // Acts only on the import step of bs_dev_md_pos when virtual_import is y; every other
        // import leaves the result as it is.
        if ("import".equals(importParams.getString("step")) && "bs_dev_md_pos".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
            DataTable dataTable = null;
            DataTable excelDataTable = result.getObject("result_data", DataTable.class);
            // If the grid already holds position rows, the Excel rows are merged with them so that
            // duplicates are checked across both sets. An absent or empty grid means only the
            // Excel rows are checked.
            if (importParams.exists("bs_dev_md_pos")) {
                DataTable gridDataTable = importParams.getObject("bs_dev_md_pos", DataTable.class);
                if (!gridDataTable.isEmpty()) {
                    dataTable = gridDataTable.mergeDataTable(excelDataTable);
                } else {
                    dataTable = excelDataTable;
                }
            } else {
                dataTable = excelDataTable;
            }
            // The map records every module_no and slot_no key seen so far in this import. The
            // first row with a key claims it, and each later row with the same key gets
            // bs.msg.2472.
            Map<String, String> map = new HashMap<>(16);
            List<String> columnCodes = new ArrayList<>();
            for (DataRowImpl row : dataTable.getRows()) {
                // Rows that already have an error message skip these checks, so each row keeps at
                // most the first error found.
                if (row.notExistsOrIsEmpty("_error_message_")) {
                    String msg = checkModuleSlotRow(row);
                    if (StringUtils.isNotBlank(msg)) {
                        // The continue skips the updated_date clearing and columnCodes.clear() for
                        // this row. columnCodes is still empty at that point because codes are
                        // only added further down.
                        row.setString("_error_message_", msg);
                        continue;
                    }
                    // Rows with neither value are not entered in the map, so any number of them
                    // can be imported.
                    if (row.existsAndNotEmpty("module_no") && row.existsAndNotEmpty("slot_no")) {
                        columnCodes.add("module_no");
                        columnCodes.add("slot_no");
                        String unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
                        String isUnique = map.get(unique);
                        if ("y".equals(isUnique)) {
                            String repeatMsg = messageHelper.getAsFormat("bs.msg.2472", row.getString("module_no"), row.getString("slot_no"), importParams.getString("dmd_code"));
                            row.setString("_error_message_", repeatMsg);
                        } else {
                            map.put(unique, "y");
                        }
                    }
                }
                // Rows that carry updated_date are emptied here before the result is rebuilt,
                // whether or not they had an error.
                if (row.existsAndNotEmpty("updated_date")) {
                    row.clear();
                }
                // Clearing the list each time means it only ever holds the two codes of the
                // current row.
                columnCodes.clear();
            }
            // Rebuilds the import result after the error messages and cleared rows above.
            importHelper.rebuildResult(importParams, result);
        }
    }

    @Override
    protected void existsAndDelete(String tableName, DataRow dataRow) {
        // A row whose _update_type_ is insert skips side-table deletion. For such a row,
        // operatorParallelTable's delete calls do nothing, and only insertOrUpdate writes a side
        // row.
        if (dataRow.existsAndNotEmpty("_update_type_") && "insert".equals(dataRow.getString("_update_type_"))) {
            return;
        }
        super.existsAndDelete(tableName, dataRow);
    }

    /**
     * 操作可关联表数据
     */
    private void operatorParallelTable(DataRow currentRow, String updateType) {
        // On delete, rows for the device are removed from all three side tables, whatever its
        // type.
        boolean isDelete = "delete".equals(updateType);
        // 删除时删除所有关联表数据
        if (isDelete) {
            deleteAllParallelTable(currentRow);
            return;
        }
        int dmdType = DataRowUtils.getIntOrOld(currentRow, "dmd_type");
        boolean isVmDev = "y".equals(DataRowUtils.getStringOrOld(currentRow, "is_vm_dev"));
        boolean isSmtPlugin = 2 == dmdType || 4 == dmdType;
        boolean isSilk = 3 == dmdType;
        boolean isBakeBox = 5 == dmdType; // 烤箱
        // SMT、插件更新bs_dev_md_smt，烤箱更新bs_dev_md_hk，类型3更新bs_dev_md_silk，其他情况则删除
        if (isVmDev) {
            deleteAllParallelTable(currentRow);
        } else if (isSmtPlugin) {
            existsAndDelete("bs_dev_md_silk", currentRow);
            existsAndDelete("bs_dev_md_hk", currentRow);
            // Only one side table keeps a row for the device. The other two are cleared so that a
            // change of dmd_type does not leave rows behind in the old table.
            insertOrUpdate("bs_dev_md_smt", currentRow);
        } else if (isBakeBox) {
            existsAndDelete("bs_dev_md_silk", currentRow);
            existsAndDelete("bs_dev_md_smt", currentRow);
            insertOrUpdate("bs_dev_md_hk", currentRow);
        } else if (isSilk) {
            existsAndDelete("bs_dev_md_smt",currentRow);
            existsAndDelete("bs_dev_md_hk", currentRow);
            insertOrUpdate("bs_dev_md_silk", currentRow);
        } else {
            deleteAllParallelTable(currentRow);
        }
    }

    /**
     * 删除所有关联的表明细数据
     */
    private void deleteAllParallelTable(DataRow currentRow) {
        // Goes through the tables set by setParallelTables in the constructor, so a new side table
        // added there is cleared here too.
        for (String parallelTableName : this.getParallelTables()) {
            existsAndDelete(parallelTableName, currentRow);
        }
    }

    /**
     * 检查烤箱相关数据
     */
    private void checkUpdateByIsBakeBox(DataRow currentRow) {
        // The check is skipped only when neither temperature is in the current row. If one is
        // sent, the other is taken from the ...OrOld helper so the pair can be compared.
        if ((currentRow.notExists("msd_bx_te_l") && currentRow.notExists("msd_bx_te_h"))) {
            return;
        }
        // 烤箱设备， msd_bx_te_l <= msd_bx_te_h;
        DataRow checkRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, currentRow, new String[]{"msd_bx_te_l", "msd_bx_te_h"});
        BigDecimal minTemp = checkRow.getNumeric("msd_bx_te_l");
        BigDecimal maxTemp = checkRow.getNumeric("msd_bx_te_h");
        // Example: msd_bx_te_l 30 with msd_bx_te_h 20 throws, while equal values pass, because
        // only a strictly greater low value fails.
        if (NumberUtils.greater(minTemp, maxTemp)) {
            String minMsg = checkHelper.getColumnNameAndValue(checkRow, "msd_bx_te_l");
            String maxMsg = checkHelper.getColumnNameAndValue(checkRow, "msd_bx_te_h");
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.less.equal", minMsg, maxMsg));
        }
    }

    /**
     * 检查SMT和插件相关数据
     */
    private void checkUpdateByIsSmt(DataRow currentRow) {
        // Each value is read through the ...OrOld helpers, so a partial update is checked together
        // with the values it leaves in place.
        String isNeedBind = DataRowUtils.getStringOrOld(currentRow, "is_need_bind");
        int fedBindType = DataRowUtils.getIntOrOld(currentRow, "fed_bind_type");
        int errProofType = DataRowUtils.getIntOrOld(currentRow, "err_proof_type");
        int joinlType = DataRowUtils.getIntOrOld(currentRow, "joinl_type");
        DataRow checkRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, currentRow, new String[]{"is_need_bind", "fed_bind_type", "err_proof_type", "joinl_type"});
        // 无需绑定时，绑定类型只能为0，防错类型不能为2或3
        if ("n".equals(isNeedBind)) {
            if (0 != fedBindType) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.condition.stat.not.opt", checkHelper.getColumnNameAndValue(checkRow, "is_need_bind"), checkHelper.getColumnNameAndValue(checkRow, "fed_bind_type")));
            }
            if (2 == errProofType || 3 == errProofType) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.condition.stat.not.opt", checkHelper.getColumnNameAndValue(checkRow, "is_need_bind"), checkHelper.getColumnNameAndValue(checkRow, "err_proof_type")));
            }
        }
        // 飞达绑定类型为1时，joinl_type只能为1或2，否则只能为1
        if (1 == fedBindType) {
            if (1 != joinlType && 2 != joinlType) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.condition.stat.not.opt", checkHelper.getColumnNameAndValue(checkRow, "fed_bind_type"), checkHelper.getColumnNameAndValue(checkRow, "joinl_type")));
            }
        } else {
            if (1 != joinlType) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.condition.stat.not.opt", checkHelper.getColumnNameAndValue(checkRow, "fed_bind_type"), checkHelper.getColumnNameAndValue(checkRow, "joinl_type")));
            }
        }
    }

    /**
     * 检查管理需要调整
     */
    private void checkUpdateByNeddAdJust(DataRow currentRow) {
        // 投入提示天数，脱出提示天数，脱出效期天数，投入效期天数
        if (currentRow.existsAndNotEmpty("iadj_warn_day")) {
            // Each day count is checked only if it is present and not empty in the current row, so
            // untouched columns are not checked again.
            checkHelper.checkNumberDataRow(currentRow, "iadj_warn_day", 16385L);
        }
        if (currentRow.existsAndNotEmpty("iadj_exp_day")) {
            checkHelper.checkNumberDataRow(currentRow, "iadj_exp_day", 16385L);
        }
        if (currentRow.existsAndNotEmpty("oadj_warn_day")) {
            checkHelper.checkNumberDataRow(currentRow, "oadj_warn_day", 16385L);
        }
        if (currentRow.existsAndNotEmpty("oadj_exp_day")) {
            checkHelper.checkNumberDataRow(currentRow, "oadj_exp_day", 16385L);
        }
    }

    /**
     * 检查Sub Code、Pos Seq唯一
     */
    private void checkUniqueDmdPosRow(DataRow dataRow) {
        DataRow queryParams = new DataRowImpl();
        // pos_code is copied too so that the row being checked can leave itself out through
        // pos_code <> :pos_code.
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, dataRow, new String[]{"org_code", "dmd_code", "sub_code", "pos_seq", "pos_code"});
        StringBuilder querySql = new StringBuilder();
        querySql.append("select 1 from bs_dev_md_pos \n");
        querySql.append("where org_code=:org_code and dmd_code=:dmd_code and sub_code=:sub_code and pos_seq=:pos_seq and pos_code <>:pos_code ");
        // Any other row with the same org_code, dmd_code, sub_code and pos_seq raises an error
        // naming sub_code and pos_seq.
        if (masterDaoHelper.hasData(querySql.toString(), queryParams)) {
            throw new BusinessException(checkHelper.getColumnExistsMsg(queryParams, new String[]{"sub_code", "pos_seq"}));
        }
    }

    /**
     * 检查Module No、Slot No须同时输入
     */
    private String checkModuleSlotRow(DataRow dataRow) {
        // Returns null when both values are empty or both are filled, and a message when only one
        // is filled. The message names the filled column first and then the one that is missing.
        String msg = null;
        // 当模组序号和槽位序号一个不为空时，两个都需要输入
        if (dataRow.notExistsOrIsEmpty("module_no") && dataRow.notExistsOrIsEmpty("slot_no")) {
            return msg;
        }
        if (dataRow.existsAndNotEmpty("module_no") && dataRow.notExistsOrIsEmpty("slot_no")) {
            msg = messageHelper.getAsFormat("bs.msg.2231", messageHelper.getColumn("module_no"), messageHelper.getColumn("slot_no"));
        }
        if (dataRow.existsAndNotEmpty("slot_no") && dataRow.notExistsOrIsEmpty("module_no")) {
            msg = messageHelper.getAsFormat("bs.msg.2231", messageHelper.getColumn("slot_no"), messageHelper.getColumn("module_no"));
        }
        return msg;
    }


    /**
     * 检查Module No、Slot No唯一
     */
    private void checkUniqueModuleSlot(DataRow dataRow) {
        DataRow queryParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, dataRow, new String[]{"org_code", "dmd_code"});
        StringBuilder querySql = new StringBuilder();
        // Counts every module_no and slot_no pair on the device, leaving out rows with a null
        // module_no. Any pair used more than once is reported.
        querySql.append("select module_no,slot_no,count(1) from bs_dev_md_pos \n");
        querySql.append(" where org_code=:org_code and dmd_code=:dmd_code \n");
        querySql.append(" and module_no is not null \n");
        querySql.append(" group by module_no,slot_no \n");
        querySql.append(" having count(1)>1 ");
        DataTable dataTable = masterDaoHelper.select(querySql.toString(), queryParams);
        if (dataTable.isNotEmpty()) {
            // Only the first duplicate pair found goes into the message, so the error names one
            // pair even when there are several.
            DataRow firstRow = dataTable.get(0);
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2472", firstRow.getString("module_no"), firstRow.getString("slot_no"), queryParams.getString("dmd_code")));
        }
    }
}
