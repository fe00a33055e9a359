/*
 * Configures the master data model for bs_mtool_md rows and enforces rules that span several
 * columns. The constructor sets the joined select, two parallel tables, default values, relation
 * and number verification rules, a sub-model for bs_mtool_md_dmd rows and an ImsAttsDataModel.
 * When a master row is saved, beforeUpdateRow checks that min_sk_qty does not exceed max_sk_qty.
 * It then uses mmd_type to pass the row to bs_mtool_md_nr or bs_mtool_md_stencil, or to clear
 * both. beforeImportRow validates imported master rows, choosing which number columns to check
 * from mmd_type and need_adjust.
 */
package com.renvevex.ims.bs.model;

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
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

/**
 * 资装主数据
 */
@DataModel(value = "bs/bsMtoolMd", supportAtt = true)
public class BsMtoolMdModel extends MasterDataModel {
    public BsMtoolMdModel() {
        this.setModelCode("bs_mtool_md");
        // The select starts from bs_mtool_md and uses only left joins, so a master row is still
        // returned when it has no bs_mtool_md_nr or bs_mtool_md_stencil row. Those two tables
        // supply load_prod_qty and the five stencil columns. Every join except currency and the
        // two user-name views also matches on org_code.
        this.setBaseSelectSql("select bs_mtool_md.*,\n" //
                + "bs_mtool_type.mttype_name,\n" //
                + "vi_bs_munit.munit_name,\n" //
                + "bs_store.store_name def_store_name,\n" //
                + "bs_currency.currency_name,\n" //
                + "bs_mtool_md_nr.load_prod_qty,\n" //
                + "bs_mtool_md_stencil.std_min_tension,\n" //
                + "bs_mtool_md_stencil.std_max_tension,\n" //
                + "bs_mtool_md_stencil.std_angle_max,\n" //
                + "bs_mtool_md_stencil.std_all_diff,\n" //
                + "bs_mtool_md_stencil.mdc_on_time,\n" //
                + "qc_eam_item.eam_item_name, \n" //
                + "ims_org.org_name,\n" //
                + "vi_created_name.created_name,\n" //
                + "vi_updated_name.updated_name\n" + "from\n" //
                + "bs_mtool_md left join ims_org on bs_mtool_md.org_code = ims_org.org_code\n" //
                + "left join bs_mtool_md_nr on bs_mtool_md.mmd_code = bs_mtool_md_nr.mmd_code and bs_mtool_md.org_code = bs_mtool_md_nr.org_code\n" //
                + "left join bs_mtool_md_stencil on bs_mtool_md_stencil.mmd_code=bs_mtool_md.mmd_code and bs_mtool_md_stencil.org_code = bs_mtool_md.org_code\n" //
                + "left join vi_created_name on bs_mtool_md.created_by=vi_created_name.user_code\n" //
                + "left join vi_updated_name on bs_mtool_md.updated_by=vi_updated_name.user_code\n" //
                + "left join bs_mtool_type on bs_mtool_type.mttype_code = bs_mtool_md.mttype_code and bs_mtool_type.org_code = bs_mtool_md.org_code \n" //
                + "left join vi_bs_munit on vi_bs_munit.munit = bs_mtool_md.munit and vi_bs_munit.org_code = bs_mtool_md.org_code \n" //
                + "left join bs_store on bs_store.store_code = bs_mtool_md.def_store_code and bs_store.org_code = bs_mtool_md.org_code \n" //
                + "left join bs_currency on bs_mtool_md.currency_code = bs_currency.currency_code \n" //
                + "left join qc_eam_item on bs_mtool_md.org_code = qc_eam_item.org_code and bs_mtool_md.eam_item_code = qc_eam_item.eam_item_code \n");

        // These are the same two tables that beforeUpdateRow fills or clears according to
        // mmd_type, and whose columns the base select pulls in.
        this.setParallelTables(new String[] { "bs_mtool_md_nr", "bs_mtool_md_stencil" });
        // Of these four columns, beforeUpdateRow compares min_sk_qty with max_sk_qty and uses
        // mmd_type to choose the parallel table.
        this.setUpdateWhereColumns(new String[] { "min_sk_qty", "max_sk_qty", "mmd_type", "def_store_code" });

        // mmd_type defaults to 0, which is neither 1 nor 2, so a row keeping this default gets no
        // nr or stencil row in beforeUpdateRow. need_adjust defaults to "n", the value that makes
        // beforeImportRow check the four adjustment-day columns.
        this.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setString("is_mtool_rcvtn", "n");
            values.setString("is_mtool_chk", "n");
            values.setString("need_adjust", "n");
            values.setInt("mmd_type", 0);
        });

        // Each relation rule pairs a column of this row with the table it must refer to. Most pass
        // CoreUtils.bitOr(9L); only the store and store-location rules pass other values.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_mtool"));
        this.addVerificationRule(new UpdateRelationVerificationRule("mttype_code", "bs_mtool_type",
                CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("munit", "vi_bs_munit",
                CoreUtils.bitOr(9L)));

        // One column map serves both the store and the store-location rule. It maps store_code to
        // def_store_code and storeloc_code to def_storeloc_code, linking the referenced tables'
        // column names to this row's columns.
        DataRow columnMap = new DataRowImpl();
        columnMap.setString("store_code", "def_store_code");
        columnMap.setString("storeloc_code", "def_storeloc_code");
        this.addVerificationRule(new UpdateRelationVerificationRule("def_store_code", "bs_store",
                CoreUtils.bitOr(66569L), columnMap));
        this.addVerificationRule(new UpdateRelationVerificationRule("def_storeloc_code", "bs_storeloc", CoreUtils.bitOr(1033L), columnMap));
        this.addVerificationRule(new UpdateRelationVerificationRule("currency_code", "bs_currency",
                CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("eam_item_code", "qc_eam_item",
                CoreUtils.bitOr(9L)));
        // The eight warn-times and warn-days columns share flag 2048L and the range 0 to
        // DbConstants.INT_MAX_VALUE. The quantity, price and stencil columns below use the same
        // flag with DbConstants.AMOUNT_MAX_VALUE as the upper bound.
        this.addVerificationRule(new UpdateNumberVerificationRule("uk_warn_times", 2048L, new BigDecimal(0), DbConstants.INT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("fw_uk_warn_times", 2048L, new BigDecimal(0), DbConstants.INT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("uk_warn_days", 2048L, new BigDecimal(0), DbConstants.INT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("fw_uk_warn_days", 2048L, new BigDecimal(0), DbConstants.INT_MAX_VALUE));
        this.addVerificationRule(
                new UpdateNumberVerificationRule("fw_scrap_warn_times", 2048L, new BigDecimal(0), DbConstants.INT_MAX_VALUE));
        this.addVerificationRule(
                new UpdateNumberVerificationRule("fw_scrap_warn_days", 2048L, new BigDecimal(0), DbConstants.INT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("scrap_warn_times", 2048L, new BigDecimal(0), DbConstants.INT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("scrap_warn_days", 2048L, new BigDecimal(0), DbConstants.INT_MAX_VALUE));
        // load_prod_qty and the stencil columns live in the parallel tables, yet they are checked
        // on the master model because they arrive on the same row that beforeUpdateRow passes to
        // the parallel table.
        this.addVerificationRule(new UpdateNumberVerificationRule("load_prod_qty", 2048L, new BigDecimal(0), DbConstants.AMOUNT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("price", 2048L, new BigDecimal(0), DbConstants.AMOUNT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("std_min_tension", 2048L, new BigDecimal(0), DbConstants.AMOUNT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("std_max_tension", 2048L, new BigDecimal(0), DbConstants.AMOUNT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("min_sk_qty", 2048L, new BigDecimal(0), DbConstants.AMOUNT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("max_sk_qty", 2048L, new BigDecimal(0), DbConstants.AMOUNT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("std_angle_max", 2048L, new BigDecimal(0), DbConstants.AMOUNT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("std_all_diff", 2048L, new BigDecimal(0), DbConstants.AMOUNT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("mdc_on_time", 2048L, new BigDecimal(0), DbConstants.AMOUNT_MAX_VALUE));

        // The four adjustment-day columns get only a flag and no range; beforeImportRow checks
        // them again when need_adjust is "n".
        this.addVerificationRule(new UpdateNumberVerificationRule("iadj_warn_day", 4097L));
        this.addVerificationRule(new UpdateNumberVerificationRule("iadj_exp_day", 4097L));
        this.addVerificationRule(new UpdateNumberVerificationRule("oadj_warn_day", 4097L));
        this.addVerificationRule(new UpdateNumberVerificationRule("oadj_exp_day", 4097L));

        // 适用设备机型
        SubDataModel bsMtoolMdDmdModel = new SubDataModel("bs_mtool_md_dmd");
        // The named parameters :org_code and :mmd_code limit the device-model rows to one master
        // row. The joins add mmd_name and bs_dev_md.dmd_name to each row.
        bsMtoolMdDmdModel.setBaseSelectSql("select bs_mtool_md_dmd.*, \n" + "ims_org.org_name,\n" //
                + "vi_created_name.created_name,\n" //
                + "vi_updated_name.updated_name,\n" //
                + "bs_mtool_md.mmd_name, \n" //
                + "bs_dev_md.dmd_name \n" + "from bs_mtool_md_dmd\n" //
                + "left join bs_mtool_md on bs_mtool_md_dmd.mmd_code = bs_mtool_md.mmd_code and bs_mtool_md_dmd.org_code = bs_mtool_md.org_code\n" //
                + "left join bs_dev_md on bs_mtool_md_dmd.dmd_code = bs_dev_md.dmd_code and bs_mtool_md_dmd.org_code = bs_dev_md.org_code\n" //
                + "left join ims_org on bs_mtool_md_dmd.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_mtool_md_dmd.created_by=vi_created_name.user_code\n" //
                + "left join vi_updated_name on bs_mtool_md_dmd.updated_by=vi_updated_name.user_code\n" //
                + "where bs_mtool_md_dmd.org_code = :org_code \n" //
                + "and bs_mtool_md_dmd.mmd_code = :mmd_code");
        this.add(bsMtoolMdDmdModel);
        // The extra array passes dmd_name, the same column the select above reads from bs_dev_md.
        bsMtoolMdDmdModel.addVerificationRule(
                new UpdateRelationVerificationRule("dmd_code", "bs_dev_md", CoreUtils.bitOr(9L), new String[] { "dmd_name" }));

        // Added as a second sub-model, next to supportAtt = true in the DataModel annotation.
        this.add(new ImsAttsDataModel());
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // The parent hook runs first, so its checks happen before either parallel table is
        // touched.
        super.beforeUpdateRow(event);
        // This compares model identity, so save events of the bs_mtool_md_dmd sub-model and the
        // other sub-model get only the parent hook.
        if (event.getModel() == this) {
            final DataRow dataRow = event.getCurrentRow();
            if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
                // 检查最小库存和最大库存
                BigDecimal minSkQty = DataRowUtils.getNumericOrOld(dataRow, "min_sk_qty");
                BigDecimal maxSkQty = DataRowUtils.getNumericOrOld(dataRow, "max_sk_qty");

                // Example: min_sk_qty 10 and max_sk_qty 5 make greater true, and the save fails
                // with bs.msg.0769; equal values pass.
                if (NumberUtils.greater(minSkQty, maxSkQty)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0769"));
                }

                // mmd_type 1 sends the row to bs_mtool_md_nr and 2 to bs_mtool_md_stencil; only
                // the matching table is written in these branches.
                final int mmdType = DataRowUtils.getIntOrOld(dataRow, "mmd_type");
                if (mmdType == 1) {
                    insertOrUpdate("bs_mtool_md_nr", dataRow);
                } else if (mmdType == 2) {
                    insertOrUpdate("bs_mtool_md_stencil", dataRow);
                } else {
                    // Any other type, such as the default 0, clears both parallel tables on
                    // update; on insert nothing is done to them.
                    if ("update".equals(event.getUpdateType())) {
                        existsAndDelete("bs_mtool_md_nr", dataRow);
                        existsAndDelete("bs_mtool_md_stencil", dataRow);
                    }
                }
            } else if ("delete".equals(event.getUpdateType())) {
                // Deleting a master row also runs the removal on its nr and stencil rows, whatever
                // its mmd_type.
                existsAndDelete("bs_mtool_md_nr", dataRow);
                existsAndDelete("bs_mtool_md_stencil", dataRow);
            }
        }
    }

    /**
     * Only rows imported into bs_mtool_md itself are checked; rows of the sub-models pass through
     * this method untouched.
     */
    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        // 根据资装类型做导入验证
        if ("bs_mtool_md".equals(model.getModelCode())) {
            // 钢网类型要检查张力值
            if (2 == dataRow.getInt("mmd_type")) {
                // Stencil rows (mmd_type 2) are checked only when both tension values are present
                // and non-empty; if just one is given, no tension check runs. Example:
                // std_min_tension 30 and std_max_tension 20 pass the number checks, then fail with
                // bs.msg.0768.
                boolean exit = dataRow.existsAndNotEmpty("std_min_tension") && dataRow.existsAndNotEmpty("std_max_tension");
                if (exit) {
                    checkHelper.checkNumberDataRow(dataRow, "std_min_tension", 4098L);
                    checkHelper.checkNumberDataRow(dataRow, "std_max_tension", 4098L);
                    // 检查张力值最小和最大
                    if (NumberUtils.greater(dataRow.getNumeric("std_min_tension"), dataRow.getNumeric("std_max_tension"))) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0768"));
                    }
                }
            } else {
                // For every other type, each stencil column is checked with flag 16386L whenever
                // it exists, even if empty. This differs from the stencil branch, which uses 4098L
                // and needs non-empty values.
                if (dataRow.exists("std_min_tension")) {
                    checkHelper.checkNumberDataRow(dataRow, "std_min_tension", 16386L);
                }
                if (dataRow.exists("std_max_tension")) {
                    checkHelper.checkNumberDataRow(dataRow, "std_max_tension", 16386L);
                }
                if (dataRow.exists("std_angle_max")) {
                    checkHelper.checkNumberDataRow(dataRow, "std_angle_max", 16386L);
                }
                if (dataRow.exists("std_all_diff")) {
                    checkHelper.checkNumberDataRow(dataRow, "std_all_diff", 16386L);
                }
            }

            // load_prod_qty is checked only for mmd_type 2 or 3, and only when the value is
            // non-empty.
            if ((2 == dataRow.getInt("mmd_type") || 3 == dataRow.getInt("mmd_type")) && dataRow.existsAndNotEmpty("load_prod_qty")) {
                checkHelper.checkNumberDataRow(dataRow, "load_prod_qty", 16386L);
            }

            // The adjustment-day columns are checked only when need_adjust is exactly "n"; a
            // missing or empty need_adjust, or any other value, skips all four checks.
            if (dataRow.existsAndNotEmpty("need_adjust") && "n".equals(dataRow.getString("need_adjust"))) {
                if (dataRow.exists("iadj_warn_day")) {
                    checkHelper.checkNumberDataRow(dataRow, "iadj_warn_day", 16386L);
                }
                if (dataRow.exists("iadj_exp_day")) {
                    checkHelper.checkNumberDataRow(dataRow, "iadj_exp_day", 16386L);
                }
                if (dataRow.exists("oadj_warn_day")) {
                    checkHelper.checkNumberDataRow(dataRow, "oadj_warn_day", 16386L);
                }
                if (dataRow.exists("oadj_exp_day")) {
                    checkHelper.checkNumberDataRow(dataRow, "oadj_exp_day", 16386L);
                }
            }
        }
    }
}
