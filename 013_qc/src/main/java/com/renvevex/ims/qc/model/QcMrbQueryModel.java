/*
 * Builds the query model for MRB records: one main select over qc_mrb and several child selects
 * that are loaded against a chosen main row. The constructor sets the model code, the main SQL and
 * an org_code verification rule, then adds the children in order: picked LPN lines, unpicked LPN
 * lines, inspection project lines and attachments. The LPN children filter by :org_code and
 * :mrb_code, and the project child by :org_code and :cl_code; qc_mrb supplies both codes through
 * m.*. beforeSelect only fills in a default sort order when the caller gives none.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import org.apache.commons.lang3.StringUtils;

/**
 * 检验记录MRB查询界面数据模型
 */
@DataModel(value = "qc/qcMrbQuery",supportAtt=true)
public class QcMrbQueryModel extends QueryDataModel {

    /**
     * All SQL and children are set up once here, so every query through this model shares the same
     * main select and child list.
     */
    public QcMrbQueryModel() {
        // 主表
        this.setModelCode("qc_mrb");
        // Rows whose inspection record has lau_type other than 12 always pass. Rows with lau_type
        // 12 pass if the current user is a valid admin, or is listed in qc_user_pw_qctp for that
        // record's qctp_code and org, or no user at all is listed for that qctp_code and org. If
        // no qc_cl row matches, c.lau_type is null and the whole test is unknown, so that MRB row
        // is dropped. The $@…# section holds an exists check on qc_cl_lpn for the same org and
        // cl_code, with an lpn condition.
        this.setBaseSelectSql(" select \n" + 
        		" m.*,\n" + 
        		" c.lau_type,\n" + 
        		" mt.mtrl_code,\n" + 
        		" mt.mtrl_name,\n" + 
        		" mt.mtrl_desc,\n" + 
        		" c.sd_mqty,\n" + 
        		" mt.munit,\n" + 
        		" s.store_name bad_store_name,\n" + 
        		" c.sd_date,\n" + 
        		" sup.sup_code,\n" + 
        		" sup.sup_name,\n" + 
        		" ad.user_name audit_name,\n" + 
        		" r.org_name ,\n"+ 
                " vcn.created_name,\n" +
                " vun.updated_name,bp.phase_type\n"+
        		"from qc_mrb m \n" + 
        		"left join qc_cl c on c.org_code =m.org_code and c.cl_code =m.cl_code \n" +
                "left join bs_mo bm on bm.org_code=c.org_code and bm.mo_code=c.mo_code\n"+
                "left join bs_phase bp on bm.org_code = bp.org_code and bm.phase_code = bp.phase_code \n"+ 
        		"left join bs_mtrl mt on mt.org_code =c.org_code and mt.mtrl_code =c.mtrl_code \n" + 
        		"left join bs_store s on s.org_code =m.org_code and s.store_code =m.bad_store_code \n" + 
        		"left join bs_sup sup on sup.sup_code =c.sup_code \n" + 
        		"left join ims_user ad on m.audit_user =ad.user_code \n" + 
        		"left join ims_org r on r.org_code =m.org_code \n"+
                "left join vi_created_name vcn on vcn.user_code = m.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = m.updated_by \n" +
                "left join qc_cl_mas on c.org_code = qc_cl_mas.org_code \n" +
                "and c.cl_code = qc_cl_mas.cl_code \n" +
                "left join qc_qctp_type on qc_cl_mas.org_code = qc_qctp_type.org_code \n"+
                "and qc_cl_mas.qctp_code  = qc_qctp_type.qctp_code \n"+
        		"where 1=1 \n"
                		+ " and (c.lau_type<>12 or (c.lau_type=12  \n" + 
                        " and ( (exists (select 1 from ims_user u where u.is_admin='y' and u.is_valid='y'  \n" + 
                        " and u.user_code=:current_user_code ) or exists(select 1 from qc_user_pw_qctp qu where qu.qctp_code = qc_qctp_type.qctp_code and c.org_code=qu.org_code and qu.user_code = :current_user_code)) or not exists(select 1 from qc_user_pw_qctp qu where qu.qctp_code = qc_qctp_type.qctp_code and c.org_code=qu.org_code)) ) )\n"
                        + "$@and exists ( select 1 from qc_cl_lpn l where l.org_code = m.org_code and l.cl_code =m.cl_code $[l.lpn =lpn] )#");
        // Ties org_code on this model to ims_org, with flags from CoreUtils.bitOr(9L) passed
        // through unchanged.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // Two child models read the same qc_mrb_lpn table, and the is_pick value splits them: this
        // one holds 'y' rows and the next holds 'n' rows.
        SubDataModel subDataModel = new SubDataModel("qc_mrb_lpn_y");// 子表
        // The child code qc_mrb_lpn_y differs from the table name, so the table is named here.
        subDataModel.setTableName("qc_mrb_lpn");
        // qc_cl is reached through qc_mrb.cl_code only to get mtrl_code, which bs_mtrl_sku_hd
        // needs alongside org_code and sku_code to resolve sku_name.
        subDataModel.setBaseSelectSql(
                "select qc_mrb_lpn.*,\n"
                + "ims_org.org_name,\n"
                + "bs_mtrl_sku_hd.sku_name, \n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_mrb_lpn\n"
                + "left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n"
                + "left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n"
                + "left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n"
                + "left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n"
                + "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n"
                + "where  qc_mrb_lpn.org_code = :org_code and qc_mrb_lpn.mrb_code=:mrb_code and is_pick = 'y' ");
        this.add(subDataModel);

        // Same SQL as the picked child except is_pick = 'n', so a change to one select usually
        // needs the same change in the other.
        subDataModel = new SubDataModel("qc_mrb_lpn_n");// 子表
        subDataModel.setTableName("qc_mrb_lpn");
        subDataModel.setBaseSelectSql(
                "select qc_mrb_lpn.*,\n"
                + "ims_org.org_name,\n"
                + "bs_mtrl_sku_hd.sku_name, \n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from qc_mrb_lpn\n"
                + "left join qc_mrb on qc_mrb_lpn.org_code = qc_mrb.org_code and qc_mrb.mrb_code = qc_mrb_lpn.mrb_code \n"
                + "left join qc_cl on qc_mrb_lpn.org_code = qc_cl.org_code and qc_mrb.cl_code = qc_cl.cl_code \n"
                + "left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n"
                + "left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n"
                + "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_mrb_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_mrb_lpn.sku_code \n"
                + "where  qc_mrb_lpn.org_code = :org_code and qc_mrb_lpn.mrb_code=:mrb_code and is_pick = 'n' ");
        this.add(subDataModel);

        // Unlike the LPN children, this child is keyed by cl_code, so it lists the inspection
        // record's project lines, not rows tied to the MRB code.
        subDataModel = new SubDataModel("qc_cl_prj");// 子表
        subDataModel.setBaseSelectSql("select qc_cl_prj.*,\n" +
        		"bs_spl_prj.spl_prj_name,\n" +
        		"qc_spl_sch.spl_sch_name,\n" +
        		"qc_spl_sch.spl_sch_type,\n" +
        		"vi_bs_spl_tool.spl_tool_name,\n" +
        		"ims_org.org_name,\n" +
        		"vi_created_name.created_name,\n" +
        		"vi_updated_name.updated_name\n" +
        		"from qc_cl_prj\n" +
        		"left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n" +
        		"left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n" +
        		"left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n" +
        		"left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n" +
        		"left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n" +
        		"left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n" +
        		"where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
        // No table name is set here because the code qc_cl_prj is already the table name.
        this.add(subDataModel);

        // 增加附件子表
        this.add(new ImsAttsDataModel());
    }

    /**
     * Runs before each query and only sets the sort order. It leaves every other parameter alone.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // StringUtils.isEmpty is true for both null and "", so either one gets the default order,
        // and any sort order the caller gives is kept as it is.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            // Sorts by org_code ascending, then the most recently updated first, with global_id as
            // the final tie-break so the row order stays stable between pages.
            selectParams.setOrderBy(" org_code asc,updated_date desc,global_id");
        }
    }

}
