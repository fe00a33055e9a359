/*
 * Defines a master data model over ims_user rows whose user_type is 'a', with five permission
 * tables attached as sub models keyed by the user's code. The master query adds a y/n flag for
 * each permission table, and the work-center and device flags appear only when
 * grantHelper.enablePcb() is true. Before each select, the caller's allowed org list is put into
 * org_power_list for the sub queries' org filters. Sub-row writes pass through authorityHandler,
 * and store, pl, wp and dev rows get ref_obj_code pinned to the parent's old_user_code. Import and
 * export convert user_ctl_range between comma-separated codes and display names.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@DataModel("bs/bsUserManageRange")
public class BsUserManageRangeModel extends MasterDataModel {

    /**
     * Sub models are added with add() and later found again by table code through getModel(...) in
     * beforeUpdateRow and internalExport, so the codes given to each SubDataModel must match those
     * lookups exactly.
     */
    public BsUserManageRangeModel(){
        setModelCode("ims_user");

        // The SQL is built on each call instead of being fixed, because enablePcb() is read at
        // query time; the extra flag columns and their joins must be switched on and off together
        // or the query will reference aliases e and f that are not joined.
        setBaseSelectSqlProvider(eventObject -> {

            StringBuilder sql = new StringBuilder();

            // A flag is 'y' when the user has at least one row in the matching subquery. Each
            // subquery groups by user code, so a user with many permission rows still gives
            // exactly one master row instead of being multiplied by the joins.
            sql.append("select " +
                    " ims_user.*, \n" +
                    "ims_org.org_name,\n" +
                    "vi_created_name.created_name,\n" +
                    "vi_updated_name.updated_name ,\n" +
                    "case when b.user_code is not null then 'y' else 'n' end store_power_flag,\n" +
                    "case when c.user_code is not null then 'y' else 'n' end pl_power_flag, \n" +
                    "case when d.user_code is not null then 'y' else 'n' end mtrl_power_flag");

            // Read once into a local so the column block here and the join block below use the
            // same value within one build.
            boolean enablePcb = grantHelper.enablePcb();

            if (enablePcb) {
                sql.append(", \n" +
                        "case when e.user_code is not null then 'y' else 'n' end wp_power_flag, \n" +
                        "case when f.user_code is not null then 'y' else 'n' end dev_power_flag ");
            }

            // Subqueries b and c count only rows with ref_obj_type = 1, the value the sub models
            // write by default; d reads bs_mtrl_user by user_code and has no type filter.
            sql.append("\n" +
                    "from ims_user \n" +
                    "left join vi_created_name on ims_user.created_by=vi_created_name.user_code\n" +
                    "left join vi_updated_name on ims_user.updated_by=vi_updated_name.user_code\n" +
                    "left join (select ref_obj_code user_code  from bs_store_power where ref_obj_type= 1 \n" + //查询仓库权限表
                    "group by ref_obj_code) b on ims_user.user_code=b.user_code\n" +
                    "left join (select ref_obj_code user_code  from bs_pl_power where ref_obj_type= 1 \n" + //查询bs_pl_power权限表
                    "group by ref_obj_code) c on ims_user.user_code=c.user_code \n" +
                    "left join (select user_code from bs_mtrl_user group by user_code) d on ims_user.user_code=d.user_code \n");

            if (enablePcb) {
                sql.append("left join (select ref_obj_code user_code  from bs_wp_power where ref_obj_type= 1 \n" + //查询工作中心权限表
                        "group by ref_obj_code) e on ims_user.user_code=e.user_code\n" +
                        "left join (select ref_obj_code user_code  from bs_dev_power where ref_obj_type= 1 \n" + //查询设备权限表
                        "group by ref_obj_code) f on ims_user.user_code=f.user_code\n");
            }

            // org_name is null when the user's org_code has no match in ims_org, because the join
            // is a left join.
            sql.append("left join ims_org on ims_user.org_code = ims_org.org_code\n" +
                    "where ims_user.user_type= 'a' ");

            return sql.toString();
        });

        //更新检查
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        // The master row's org_code is checked against ims_org and its user_code against ims_user,
        // with the same flag value as most rules in this file.
        addVerificationRule(new UpdateRelationVerificationRule("user_code", "ims_user",
                CoreUtils.bitOr(9L)));

        /**
         * bs_pl_power 权限子表
         */
        SubDataModel bsPlPowerModel = new SubDataModel("bs_pl_power");

        // :user_code binds the parent user's code. The ${...} part holds the org filter on
        // org_power_list, which beforeSelect supplies. bs_pl is matched on both org_code and
        // pl_code, so a line code is looked up within its own org.
        bsPlPowerModel.setBaseSelectSql(" select bs_pl_power.*,\n" +
                " bs_pl.pl_name,bs_pl.pt_code,bs_pl.phase_code,bs_pl.pl_type,\n" +
                " vi_created_name.created_name,\n" +
                " ims_org.org_name, \n" +
                " vi_updated_name.updated_name \n" +
                " from  bs_pl_power \n" +
                " left join  bs_pl on bs_pl_power.org_code = bs_pl.org_code \n" +
                " and bs_pl_power.pl_code = bs_pl.pl_code\n" +
                " left join vi_created_name on bs_pl_power.created_by=vi_created_name.user_code\n" +
                " left join vi_updated_name on bs_pl_power.updated_by=vi_updated_name.user_code\n" +
                " left join ims_org on bs_pl_power.org_code = ims_org.org_code \n" +
                " where bs_pl_power.ref_obj_type = 1 \n" +
                " and bs_pl_power.ref_obj_code=:user_code \n" +
                " ${and bs_pl_power.org_code in (:org_power_list)}\n" +
                "");

        // New rows default to ref_obj_type 1, the same value the select filters on; a row saved
        // with another type would not be listed under the user. is_valid defaults to 'y'.
        bsPlPowerModel.setDefaultValueProvider(values -> {
            values.setInt("ref_obj_type", 1);
            values.setString("is_valid", "y");
        });

        bsPlPowerModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L), new String[]{"org_name"}));

        // The rule names the bs_pl columns that this sub model's select also shows next to
        // pl_code.
        bsPlPowerModel.addVerificationRule(new UpdateRelationVerificationRule("pl_code", "bs_pl",
                CoreUtils.bitOr(9L), new String[]{"pl_name", "pt_code", "phase_code", "pl_type"}));

        // The map pairs ims_user's user_code with this table's ref_obj_code for the user check.
        // The same instance is reused by the store, wp and dev rules below, so any change to it
        // affects all four.
        DataRow columnMap = new DataRowImpl();
        columnMap.setString("user_code", "ref_obj_code");

        bsPlPowerModel.addVerificationRule(new UpdateRelationVerificationRule("ref_obj_code", "ims_user",
                CoreUtils.bitOr(9L), columnMap));

        add(bsPlPowerModel);

        /**
         * 仓库权限 子表
         */
        SubDataModel bsStorePowerModel = new SubDataModel("bs_store_power");

        // Same shape as the pl query: store details are matched on org_code plus store_code, and
        // the rows are limited to ref_obj_type 1 for the bound user.
        bsStorePowerModel.setBaseSelectSql(" select bs_store_power.*,\n" +
                " bs_store.store_name,bs_store.erp_store_code,bs_store.ppt_type,bs_store.is_bonded,\n" +
                " vi_created_name.created_name,\n" +
                " ims_org.org_name, \n" +
                " vi_updated_name.updated_name \n" +
                " from  bs_store_power \n" +
                " left join  bs_store on bs_store_power.org_code = bs_store.org_code \n" +
                " and  bs_store_power.store_code = bs_store.store_code  \n" +
                " left join ims_org on bs_store_power.org_code = ims_org.org_code \n" +
                " left join vi_created_name on bs_store_power.created_by=vi_created_name.user_code\n" +
                " left join vi_updated_name on bs_store_power.updated_by=vi_updated_name.user_code\n" +
                " where bs_store_power.ref_obj_type = 1\n" +
                " and bs_store_power.ref_obj_code=:user_code \n" +
                " ${and bs_store_power.org_code in (:org_power_list)}\n" +
                "");

        bsStorePowerModel.setDefaultValueProvider(values -> {
            values.setInt("ref_obj_type", 1);
            values.setString("is_valid", "y");
        });

        bsStorePowerModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L), new String[]{"org_name"}));

        // This store_code check uses a different flag value (65545L) from the 9L used by the other
        // rules.
        bsStorePowerModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
                CoreUtils.bitOr(65545L),
                new String[]{"store_name", "erp_store_code", "ppt_type", "is_bonded"}));

        bsStorePowerModel.addVerificationRule(new UpdateRelationVerificationRule("ref_obj_code", "ims_user",
                CoreUtils.bitOr(9L), columnMap));

        add(bsStorePowerModel);

        //物料用户权限
        SubDataModel bsMtrlPowerModel = new SubDataModel("bs_mtrl_user");
        // bs_mtrl_user is keyed by user_code directly rather than by ref_obj_type and
        // ref_obj_code. For that reason it gets no type default and no columnMap user rule, and
        // the ref_obj_code rewrite in beforeUpdateRow skips it.
        bsMtrlPowerModel.setBaseSelectSql(" select bs_mtrl_user.*, \n" +
                " m.mtrl_name, m.mtrl_desc, m.mg_type, m.mtrl_spcl, m.mtrl_lev, \n" +
                " vi_created_name.created_name, \n" +
                " vi_updated_name.updated_name, \n" +
                " ims_org.org_name \n" +
                " from bs_mtrl_user \n" +
                " left join bs_mtrl m on bs_mtrl_user.mtrl_code = m.mtrl_code and bs_mtrl_user.org_code = m.org_code \n" +
                " left join vi_created_name on vi_created_name.user_code = bs_mtrl_user.created_by \n" +
                " left join vi_updated_name on vi_updated_name.user_code = bs_mtrl_user.updated_by \n" +
                " left join ims_org on bs_mtrl_user.org_code = ims_org.org_code \n" +
                " where bs_mtrl_user.user_code =:user_code \n" +
                " ${and bs_mtrl_user.org_code in (:org_power_list)} \n" +
                "");

        // New material rows get user_ctl_range built by CoreUtils.getCommaStr from the codes 1
        // through 8. This uses the same comma-joined form that the import converter builds and the
        // export callback splits.
        bsMtrlPowerModel.setDefaultValueProvider(values -> {
            String moduleCodes = CoreUtils.getCommaStr(1, 2, 3, 4, 5, 6, 7, 8);
            values.setObject("user_ctl_range", moduleCodes);
        });

        bsMtrlPowerModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L), new String[]{"org_name"}));

        bsMtrlPowerModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
                CoreUtils.bitOr(9L), new String[]{"mtrl_name", "mtrl_desc",
                        "mg_type", "mtrl_spcl", "mtrl_lev"}));

        add(bsMtrlPowerModel);

        /**
         * 工作中心权限 子表
         */
        SubDataModel bsWpPowerModel = new SubDataModel("bs_wp_power");

        // With PCB disabled, this provider returns an empty string rather than a query, yet the wp
        // sub model is still registered below.
        bsWpPowerModel.setBaseSelectSqlProvider(eventObject -> {

            StringBuilder sql = new StringBuilder();
            boolean enablePcb = grantHelper.enablePcb();

            if (enablePcb) {
                sql.append("select bs_wp_power.*,\n" +
                        " vi_pcb_wp.wp_name,vi_pcb_wp.wp_property,\n" +
                        " vi_created_name.created_name,\n" +
                        " ims_org.org_name, \n" +
                        " vi_updated_name.updated_name \n" +
                        " from  bs_wp_power \n" +
                        " left join  vi_pcb_wp on bs_wp_power.org_code = vi_pcb_wp.org_code \n" +
                        " and  bs_wp_power.wp_code = vi_pcb_wp.wp_code  \n" +
                        " left join ims_org on bs_wp_power.org_code = ims_org.org_code \n" +
                        " left join vi_created_name on bs_wp_power.created_by=vi_created_name.user_code\n" +
                        " left join vi_updated_name on bs_wp_power.updated_by=vi_updated_name.user_code\n" +
                        " where bs_wp_power.ref_obj_type = 1\n" +
                        " and bs_wp_power.ref_obj_code=:user_code \n" +
                        " ${and bs_wp_power.org_code in (:org_power_list)}\n" +
                        "");
            }

            return sql.toString();
        });

        bsWpPowerModel.setDefaultValueProvider(values -> {
            values.setInt("ref_obj_type", 1);
            values.setString("is_valid", "y");
        });

        bsWpPowerModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L), new String[]{"org_name"}));

        // wp_code is checked against the vi_pcb_wp view, with BsCheckType.BsWp.PHASE_TYPE_IS_PCB
        // OR'd into the usual flags.
        bsWpPowerModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "vi_pcb_wp",
                CoreUtils.bitOr(9L, BsCheckType.BsWp.PHASE_TYPE_IS_PCB),
                new String[]{"wp_name", "wp_property"}));

        bsWpPowerModel.addVerificationRule(new UpdateRelationVerificationRule("ref_obj_code", "ims_user",
                CoreUtils.bitOr(9L), columnMap));

        add(bsWpPowerModel);

        /**
         * 设备权限 子表
         */
        SubDataModel bsDevPowerModel = new SubDataModel("bs_dev_power");

        // As with work centers, the query is empty when PCB is off. Device model names come
        // through bs_dev's dmd_code, so the model shown always follows the device row.
        bsDevPowerModel.setBaseSelectSqlProvider(eventObject -> {

            StringBuilder sql = new StringBuilder();

            boolean enablePcb = grantHelper.enablePcb();

            if (enablePcb) {
                sql.append(" select bs_dev_power.*,\n" +
                        " bs_dev.dev_name,bs_dev.dmd_code,bs_dev_md.dmd_name,\n" +
                        " vi_created_name.created_name,\n" +
                        " ims_org.org_name, \n" +
                        " vi_updated_name.updated_name \n" +
                        " from  bs_dev_power \n" +
                        " left join  bs_dev on bs_dev_power.org_code = bs_dev.org_code \n" +
                        " and  bs_dev_power.dev_code = bs_dev.dev_code  \n" +
                        " left join  bs_dev_md on bs_dev.org_code = bs_dev_md.org_code \n" +
                        " and  bs_dev.dmd_code = bs_dev_md.dmd_code  \n" +
                        " left join ims_org on bs_dev_power.org_code = ims_org.org_code \n" +
                        " left join vi_created_name on bs_dev_power.created_by=vi_created_name.user_code\n" +
                        " left join vi_updated_name on bs_dev_power.updated_by=vi_updated_name.user_code\n" +
                        " where bs_dev_power.ref_obj_type = 1\n" +
                        " and bs_dev_power.ref_obj_code=:user_code \n" +
                        " ${and bs_dev_power.org_code in (:org_power_list)}\n" +
                        "");
            }
            return sql.toString();
        });

        bsDevPowerModel.setDefaultValueProvider(values -> {
            values.setInt("ref_obj_type", 1);
            values.setString("is_valid", "y");
        });

        bsDevPowerModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L), new String[]{"org_name"}));

        bsDevPowerModel.addVerificationRule(new UpdateRelationVerificationRule("dev_code", "bs_dev",
                CoreUtils.bitOr(9L), new String[]{"dev_name"}));

        bsDevPowerModel.addVerificationRule(new UpdateRelationVerificationRule("dmd_code", "bs_dev_md",
                CoreUtils.bitOr(9L), new String[]{"dmd_name"}));

        bsDevPowerModel.addVerificationRule(new UpdateRelationVerificationRule("ref_obj_code", "ims_user",
                CoreUtils.bitOr(9L), columnMap));

        add(bsDevPowerModel);
    }

    /**
     * The base import runs first. The "import" authority check is then applied only to sub-model
     * rows, so rows of the ims_user master are not checked here.
     */
    @Override
    public void virtualImportRow(final ImportRowEventObject eventObject) {

        super.virtualImportRow(eventObject);

        if (eventObject.getModel() != this) {

            authorityHandler("import", eventObject.getCurrentRow());
        }
    }

    /**
     * Only user_ctl_range is converted, and any other column returns an empty string. The cell is
     * split on commas, and each part is mapped to a code with getColumnValue and validated with
     * checkColumnValue before being rejoined. For example, two names that map to x and y give
     * "x,y"; an empty or null cell gives "".
     */
    public String importColumnCustomConverter(final String columnCode, final String excelValue) {

        String importValue = "";

        if ("user_ctl_range".equals(columnCode)) {

            StringBuilder sBuilder = new StringBuilder();

            if (StringUtils.isNotEmpty(excelValue)) {

                String[] exceValueArr = excelValue.split(",");

                for (String aExceValueArr : exceValueArr) {
                    String v = columnMapHelper.getColumnValue(columnCode, aExceValueArr);
                    columnMapHelper.checkColumnValue(columnCode, v);

                    //对值进行处理并保存
                    if (sBuilder.length() > 0) {
                        sBuilder.append(",");

                    }
                    sBuilder.append(v);
                }
            }

            importValue = sBuilder.toString();
        }

        return importValue;
    }

    /**
     * The org list allowed for "select" is stored as org_power_list, which every sub query
     * references inside its ${...} org filter.
     */
    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
    }

    /**
     * exportHelper.export runs between beforeExport and afterExport. The callback rewrites only
     * column-mapped user_ctl_range cells of bs_mtrl_user and returns null for every other cell.
     */
    protected void internalExport(Params exportParams, HttpServletResponse response) {

        beforeExport(exportParams, response);

        exportHelper.export(this, exportParams, response, (eventObject -> {

            if (eventObject.getModel() == this.getModel("bs_mtrl_user")) {

                if (eventObject.isColumnMap() && "user_ctl_range".equals(eventObject.getColumnCode())) {

                    StringBuilder sBuilder = new StringBuilder();

                    String val = eventObject.getDataRow().getString("user_ctl_range");

                    String[] values = val.split(",");

                    for (String s : values) {

                        if (sBuilder.length() > 0) {
                            sBuilder.append(",");
                        }
                        // Each stored code is turned back into its display name with
                        // getColumnValueName, the reverse of the mapping used on import.
                        sBuilder.append(this.columnMapHelper.getColumnValueName("user_ctl_range", s));
                    }

                    return sBuilder.toString();
                }
            }

            return null;
        }));
        afterExport(exportParams);
    }

    /**
     * Authority checks are chosen by update type: insert uses "add", update uses "modify", and any
     * other type uses "delete".
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {

        DataRow parentDataRow = event.getParentRow();

        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isBsStorePower = event.getModel() == this.getModel("bs_store_power"); //判断是否是bs_store_power表
        boolean isBsPlPower = event.getModel() == this.getModel("bs_pl_power"); //判断是否是bs_pl_power表
        boolean isBsWpPower = event.getModel() == this.getModel("bs_wp_power");
        boolean isBsDevPower = event.getModel() == this.getModel("bs_dev_power");

        // The ims_user row itself only gets setApplied(true) and no authority check.
        if (event.getModel() == this) {
            event.setApplied(true);
        } else if ("insert".equals(event.getUpdateType())) {
            authorityHandler("add", event.getCurrentRow());
        } else if ("update".equals(event.getUpdateType())) {
            authorityHandler("modify", event.getCurrentRow());
        } else {
            authorityHandler("delete", event.getCurrentRow());
        }

        // For store, pl, wp and dev rows being inserted or updated, ref_obj_code is forced to the
        // parent's old_user_code. For example, with old_user_code 'U1' and a row holding 'U2', the
        // row is rewritten to 'U1'. Deletes and bs_mtrl_user rows are left untouched.
        if ((isBsStorePower || isBsPlPower || isBsWpPower || isBsDevPower)
                && (isInsert || isUpdate)) {

            String userCode = parentDataRow.getString("old_user_code");

            String refObjCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "ref_obj_code");

            if (!userCode.equals(refObjCode)) {
                event.getCurrentRow().setString("ref_obj_code", userCode);
            }
        }
    }
}
