/*
 * Defines the PCB WP scheduling-factor model: a pcb_wp_factor header with a pcb_wp_factor_dt child
 * list of sched_factor entries, linked by org_code and wp_code and ordered by sched_sort.
 * checkSchedFactor holds the per-row rule and is shared by virtual import and beforeUpdateRow.
 * afterImport drops repeated factors from a paged child import and renumbers the remaining rows
 * after those already in the grid. afterUpdate reads back the saved detail rows of each updated
 * header and rejects any repeated sort number or factor.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * pcb wp 排工要因明细
 */
@DataModel("pcb/pcbWpFactor")
public class PcbWpFactorModel extends MasterDataModel {
    /**
     * 构造函数.
     */
    public PcbWpFactorModel() {
        setModelCode("pcb_wp_factor");
        setBaseSelectSql("select pcb_wp_factor.*,\n"
            + "bs_wp.wp_name,ims_org.org_name,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name\n"
            + "from pcb_wp_factor\n"
            + "left join bs_wp on pcb_wp_factor.org_code=bs_wp.org_code and pcb_wp_factor.wp_code=bs_wp.wp_code\n"
            + "left join ims_org on pcb_wp_factor.org_code = ims_org.org_code\n"
            + "left join vi_created_name on pcb_wp_factor.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on pcb_wp_factor.updated_by=vi_updated_name.user_code\n");

        // New headers default sched_type to 1.
        setDefaultValueProvider(defValue -> defValue.setInt("sched_type", 1));

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // wp_code must exist in vi_pcb_wp, checked with the combined flags shown.
        addVerificationRule(
                new UpdateRelationVerificationRule("wp_code", "vi_pcb_wp", CoreUtils.bitOr(9L, 32768L, 512L)));

        // 子模型
        SubDataModel pcbWpFactorDtModel = new SubDataModel("pcb_wp_factor_dt");
        // Detail rows are selected by the header's org_code and wp_code and listed by ascending
        // sched_sort; seq is numbered from 1.
        pcbWpFactorDtModel.setBaseSelectSql("select pcb_wp_factor_dt.*,\n"
            + "ims_org.org_name,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name\n"
            + "from pcb_wp_factor_dt\n"
            + "left join ims_org on pcb_wp_factor_dt.org_code = ims_org.org_code\n"
            + "left join vi_created_name on pcb_wp_factor_dt.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on pcb_wp_factor_dt.updated_by=vi_updated_name.user_code\n"
            + "where pcb_wp_factor_dt.org_code=:org_code and pcb_wp_factor_dt.wp_code=:wp_code");
        pcbWpFactorDtModel.setAutoIncColumnCode("seq");
        pcbWpFactorDtModel.setAutoIncBaseNum(1);
        pcbWpFactorDtModel.setOrderBy("sched_sort asc");
        // sched_sort is limited to the range from zero to DbConstants.INT_MAX_VALUE.
        pcbWpFactorDtModel.addVerificationRule(
                new UpdateNumberVerificationRule("sched_sort", 32768L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE
                ));
        // 将子模型添加到主模型中
        this.add(pcbWpFactorDtModel);
    }
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        super.beforeVirtualImportRow(event);
        checkVirtualImportRow(event);
        // 当前导入行
        DataRow currentDr = event.getCurrentRow();

        // Each imported row must pass checkSchedFactor before the event is flagged applied.
        checkSchedFactor(currentDr);

        event.setApplied(true);
    }

    @Override
    protected void afterImport(DataRow importParamDr, DataRow result) {
        super.afterImport(importParamDr, result);
        // step是import并且是子表分页导入
        if (!"import".equals(importParamDr.getString("step")) || !"pcb_wp_factor_dt".equals(importParamDr.getString("model_code")) || !"y".equals(importParamDr.getString("virtual_import"))) {
            importHelper.rebuildResult(importParamDr, result);
            return;
        }
        DataTable excelDataTable = result.getObject("result_data", DataTable.class);
        // An empty result_data table has nothing to check.
        if (excelDataTable.isEmpty()) {
            importHelper.rebuildResult(importParamDr, result);
            return;
        }
        Set<String> set = new HashSet<>(16);
        int gridLength = 0;
        // Factors already in the grid sent from the screen seed the set, and gridLength counts
        // those rows so that imported sort numbers start after them.
        if (importParamDr.exists("pcb_wp_factor_dt")) {
            // 界面传来的子表
            DataTable gridDataTable = (DataTable) importParamDr.getObject("pcb_wp_factor_dt");
            if (gridDataTable.isNotEmpty()) {
                gridLength = gridDataTable.size();
                for (DataRowImpl dr : gridDataTable.getRows()) {
                    // 主键
                    String unique = checkHelper.getColumnNameAndValue(dr, "sched_factor");
                    set.add(unique);
                }
            }
        }
        // 标记与界面或导入表格重复的行
        for (DataRowImpl dr : excelDataTable.getRows()) {
            // Rows without sched_factor are neither marked nor added. The first row with a given
            // factor is kept, and later rows with the same key get _error_message_.
            if (dr.existsAndNotEmpty("sched_factor")) {
                // 主键
                String unique = checkHelper.getColumnNameAndValue(dr, "sched_factor");
                // 界面或导入表格相同行
                if (set.contains(unique)) {
                    // 设置失败信息
                    dr.setString("_error_message_", checkHelper.getColumnExistsMsg(dr, new String[] { "sched_factor" }));
                } else {
                    set.add(unique);
                }
            }
        }
        // 成功行
        List<DataRowImpl> sortList =
            excelDataTable.stream().filter(line -> line.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
        // 失败行
        List<DataRowImpl> errorList =
            excelDataTable.stream().filter(line -> line.existsAndNotEmpty("_error_message_")).collect(Collectors.toList());
        // The table is rebuilt with successful rows first and failed rows last, each group in its
        // original order.
        excelDataTable.clearRows();
        excelDataTable.addRows(sortList);
        // 重排顺序
        int seq = 1;
        // Only successful rows that have sched_sort are renumbered. For example, with 3 grid rows
        // and imported sorts 10, 20 and 30, they become 4, 5 and 6; rows without sched_sort do not
        // use up a number.
        for (DataRow dataRow : excelDataTable.getRows()) {
            if (dataRow.existsAndNotEmpty("sched_sort")) {
                dataRow.setInt("sched_sort", gridLength + seq);
                seq++;
            }
        }
        // Failed rows go back at the end with their sched_sort unchanged.
        excelDataTable.addRows(errorList);

        importHelper.rebuildResult(importParamDr, result);

    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        DataRow currentDr = event.getCurrentRow();
        // 新增或者修改
        if ("update".equals(event.getUpdateType()) || "insert".equals(event.getUpdateType())) {
            // 子表
            if (event.getModel() == getModel("pcb_wp_factor_dt") && currentDr.exists("sched_factor")) {
                // Only detail rows that carry sched_factor are checked here.
                checkSchedFactor(currentDr);
            }
        }

    }
    @Override
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        super.afterUpdate(dataTable, result);
        // The key_values entry at the same index supplies org_code and wp_code, and every detail
        // row of that WP is read back, so clashes between existing and new rows are caught after
        // saving.
        for (int i = 0; i < dataTable.size(); i++) {
            // 校验排工要因顺序及排工要因不重复
            DataRow kayDr = result.getObject("key_values", DataTable.class).get(i);
            String sql = "select sched_sort,sched_factor,recipe_type from pcb_wp_factor_dt\n"
                + "where org_code=:org_code and wp_code=:wp_code";
            DataTable wpFactorDt = masterDaoHelper.select(sql, kayDr);

            Set<Integer> schedSortSet = new HashSet<>(16);
            Set<Integer> schedFactorSet = new HashSet<>(16);
            for (DataRow dr : wpFactorDt.getRows()) {
                // The first repeated value throws. For example, sorts 1, 2, 2 fail on the third
                // row, and sched_factor is compared as an int the same way.
                if (schedSortSet.contains(dr.getInt("sched_sort"))) {
                    // 排工要因顺序重复
                    throw new BusinessException(checkHelper.getColumnExistsMsg(dr, new String[] { "sched_sort" }));
                }
                schedSortSet.add(dr.getInt("sched_sort"));
                if (schedFactorSet.contains(dr.getInt("sched_factor"))) {
                    // 排工要因重复
                    throw new BusinessException(checkHelper.getColumnExistsMsg(dr, new String[] { "sched_factor" }));
                }
                schedFactorSet.add(dr.getInt("sched_factor"));
            }
        }
    }
    /**
     * 检查排工要因.
     *
     * @param dr DataRow
     */
    private void checkSchedFactor(DataRow dr) {
        // 排工要因(sched_factor)未设置，不可为空
        if (dr.notExists("sched_factor") || dr.existsAndIsEmpty("sched_factor")) {
            throw new BusinessException(
                messageHelper.getAsFormat("common.detail.not.empty", messageHelper.getColumn("sched_factor")));
        }
        BigDecimal bigDecimal = new BigDecimal(0);
        // 排工要因为0时视为未设置
        if (NumberUtils.equal(bigDecimal, dr.getInt("sched_factor"))) {
            throw new BusinessException(
                messageHelper.getAsFormat("common.detail.not.empty", messageHelper.getColumn("sched_factor")));
        }
        // 当排工要因为7时，recipe_type必须设置且不可为0
        if (dr.getInt("sched_factor") == 7) {
            if (dr.notExists("recipe_type") || dr.getInt("recipe_type") == 0) {
                // The message shows the display names for sched_factor 7 and recipe_type 0 from
                // columnMapHelper.
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0036",
                    columnMapHelper.getColumnValueName("sched_factor", 7),
                    columnMapHelper.getColumnValueName("recipe_type", 0)));
            }
        } else {
            // 其他情况recipe_type设置为0
            dr.setInt("recipe_type", 0);
        }
    }
}
