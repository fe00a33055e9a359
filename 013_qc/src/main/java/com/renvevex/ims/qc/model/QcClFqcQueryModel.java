/*
 * Builds the query model for qc_cl records whose lau_type is 7. The master select adds product,
 * SKU, customer, phase, process, work-place, user, MRB and organization names to each record. Five
 * child selects defined here take the named parameters :org_code and :cl_code, so their rows
 * belong to one record. All SQL is assembled once in the constructor. beforeSelect only fills in
 * an ordering when the caller gives none.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "qc/qcClFqcQuery", supportAtt = true)
public class QcClFqcQueryModel extends QueryDataModel {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    /**
     * Registers the master SQL and then each child model with add, so the model carries its whole
     * parent-child structure.
     */
    public QcClFqcQueryModel() {
        // Every lookup is a left join, so a qc_cl row is still returned when a lookup misses and
        // the joined columns are null. The user table is joined three times (sdu, cu, au) and the
        // work-place table twice (sd, qc), so that each user or work-place code gets its own
        // aliased name column. Phase and tp are reached through bs_mo rather than q, so both are
        // null when the mo row is missing. The segment from $@ to # holds an exists test on
        // qc_cl_lpn that uses the $[l.lpn =lpn] placeholder.
        this.setModelCode("qc_cl");
        //涉及父子表
        this.setBaseSelectSql(new StringBuilder()
                .append("select q.*,")
                .append("m.prod_code,m.prod_name,m.prod_desc,m.munit,")
                .append("c.cust_name,")
                .append("p.phase_code,p.phase_name,tp.tp_code,tp.tp_name,")
                .append("sd.wp_name sd_wp_name,qc.wp_name qc_wp_name,")
                .append("cu.user_name cl_user_name,sdu.user_name sd_user_name,au.user_name audit_user_name,")
                .append("bs_mtrl_sku_hd.sku_name,")
                .append("qc_mtrl.spl_type_code,qc_spl_type.spl_type_name,")
                .append("mrb.mrb_rs,r.org_name,")
                .append("vcn.created_name,")
                .append("vun.updated_name\n")
                .append("from qc_cl q \n")
                .append("left join vi_bs_prod m on m.org_code =q.org_code and m.prod_code =q.mtrl_code \n")
                .append("left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = q.org_code and bs_mtrl_sku_hd.mtrl_code = q.mtrl_code and bs_mtrl_sku_hd.sku_code = q.sku_code \n")
                .append("left join bs_cust c on c.cust_code =q.cust_code \n")
                .append("left join bs_mo mo on mo.org_code =q.org_code and mo.mo_code =q.mo_code \n")
                .append("left join bs_phase p on p.org_code =mo.org_code and p.phase_code =mo.phase_code \n")
                .append("left join bs_tp tp on tp.org_code =mo.org_code and tp.tp_code =mo.tp_code \n")
                .append("left join bs_wp sd on sd.org_code =q.org_code and sd.wp_code =q.sd_wp_code \n")
                .append("left join bs_wp qc on qc.org_code =q.org_code and qc.wp_code =q.qc_wp_code \n")
                .append("left join qc_mtrl on q.org_code = qc_mtrl.org_code and q.mtrl_code = qc_mtrl.mtrl_code\n")
                .append("left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and q.org_code = qc_spl_type.org_code\n")
                .append("left join ims_user sdu on q.sd_user=sdu.user_code \n")
                .append("left join ims_user cu on q.cl_user=cu.user_code \n")
                .append("left join ims_user au on q.audit_user=au.user_code \n")
                .append("left join qc_mrb mrb on mrb.org_code =q.org_code and mrb.cl_code = q.cl_code \n")
                .append("left join ims_org r on r.org_code =q.org_code \n")
                .append("left join vi_created_name vcn on vcn.user_code = q.created_by \n")
                .append("left join vi_updated_name vun on vun.user_code = q.updated_by \n")
                .append("where 1 = 1  and q.lau_type = 7")
                .append("$@")
                .append("and exists (select 1 from qc_cl_lpn l where l.org_code = q.org_code\n")
                .append(" and l.cl_code =q.cl_code $[l.lpn =lpn] )#")
                .toString());

        // Inspection-project child rows, named from the project, scheme and tool tables, all
        // matched on the same org_code as the row.
        SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");
        qcsClPrjModel.setBaseSelectSql(new StringBuilder()
                .append("select qc_cl_prj.*,bs_spl_prj.spl_prj_name,qc_spl_sch.spl_sch_name,qc_spl_sch.spl_sch_type,vi_bs_spl_tool.spl_tool_name,ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n")
                .append("from qc_cl_prj\n")
                .append("left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n")
                .append("left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n")
                .append("left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n")
                .append("left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n")
                .append("left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n")
                .append("left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n")
                .append("where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code")
                .toString());
        this.add(qcsClPrjModel);
        // Every LPN row of the record, with creator and updater names.
        SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");
        qcsClLpnModel.setBaseSelectSql(new StringBuilder()
                .append("select q.*,")
                .append("vcn.created_name,")
                .append("vun.updated_name\n")
                .append("from qc_cl_lpn q \n")
                .append("left join vi_created_name vcn on vcn.user_code = q.created_by \n")
                .append("left join vi_updated_name vun on vun.user_code = q.updated_by \n")
                .append("where 1=1 and q.org_code =:org_code and q.cl_code =:cl_code\n").toString());
        this.add(qcsClLpnModel);

        // Each process row finds its LPN by lpn_seq = seq within the same cl_code. For example,
        // lpn_seq 3 takes the sku_code, lpn and lotno of the qc_cl_lpn row with seq 3. The
        // material comes from the parent qc_cl row, and the SKU name needs both that material and
        // the LPN's sku_code.
        SubDataModel qcsClProcModel = new SubDataModel("qc_cl_proc");
        qcsClProcModel.setBaseSelectSql(new StringBuilder()
                .append("select q.*,bs_ng_item.ng_item_name,m.mtrl_code,m.mtrl_name,m.mtrl_desc,m.munit,h.sku_name,p.spl_prj_name,")
                .append("vcn.created_name,")
                .append("vun.updated_name,")
                .append("l.sku_code,l.lpn,l.lotno,l.ext_lpn\n")
                .append("from qc_cl_proc q \n")
                .append("left join qc_cl_lpn l on l.org_code =q.org_code and l.cl_code =q.cl_code and q.lpn_seq =l.seq \n")
                .append("left join qc_cl c on c.org_code =q.org_code and c.cl_code =q.cl_code \n")
                .append("left join bs_mtrl m on m.org_code =c.org_code and m.mtrl_code =c.mtrl_code \n")
                .append("left join bs_mtrl_sku_hd h on h.org_code =l.org_code and h.mtrl_code =c.mtrl_code and h.sku_code =l.sku_code \n")
                .append("left join bs_spl_prj p on p.org_code =q.org_code and p.spl_prj_code =q.spl_prj_code \n")
                .append("left join bs_ng_item on bs_ng_item.org_code= q.org_code and bs_ng_item.ng_item_code = q.ng_item_code ")
                .append("left join vi_created_name vcn on vcn.user_code = q.created_by \n")
                .append("left join vi_updated_name vun on vun.user_code = q.updated_by \n")
                .append("where 1=1 and q.org_code =:org_code and q.cl_code =:cl_code\n")
                .toString());
        this.add(qcsClProcModel);

        // 带批号的 LPN 子表
        SubDataModel qcsClLotnoModel = new SubDataModel("qc_cl_lotno");
        // Uses the same table and columns as the qc_cl_lpn child, but keeps only rows whose lotno
        // is not null.
        qcsClLotnoModel.setBaseSelectSql(new StringBuilder()
                .append("select q.*,")
                .append("vcn.created_name,")
                .append("vun.updated_name\n")
                .append("from qc_cl_lpn q \n")
                .append("left join vi_created_name vcn on vcn.user_code = q.created_by \n")
                .append("left join vi_updated_name vun on vun.user_code = q.updated_by \n")
                .append("where 1=1 and q.org_code =:org_code and q.cl_code =:cl_code ")
                .append(" and q.lotno is not null\n").toString());
        // The model name is qc_cl_lotno, so the real table is set explicitly to qc_cl_lpn.
        qcsClLotnoModel.setTableName("qc_cl_lpn");
        this.add(qcsClLotnoModel);

        // 物料附件子表
        SubDataModel imsMtrlAttsModel = new SubDataModel("ims_mtrl_atts");
        // Attachments are linked by the material's global_id to att_ref_id. Because both joins are
        // inner joins, a record whose material has no qc_mtrl row or no attachments yields no rows
        // here.
        imsMtrlAttsModel.setBaseSelectSql(new StringBuilder()
                .append("select a.*, \n")
                .append(" vcn.created_name,\n")
                .append(" vun.updated_name \n")
                .append("from qc_mtrl m \n")
                .append("inner join qc_cl c on c.org_code =m.org_code and c.mtrl_code =m.mtrl_code \n")
                .append("inner join ims_atts a on m.global_id =a.att_ref_id \n")
                .append("left join vi_created_name vcn on vcn.user_code = a.created_by \n")
                .append("left join vi_updated_name vun on vun.user_code = a.updated_by \n")
                .append("where 1=1 and m.org_code =:org_code and c.cl_code =:cl_code\n")
                .toString());
        // The model name differs from the table, so ims_atts is set as the table explicitly.
        imsMtrlAttsModel.setTableName("ims_atts");
        this.add(imsMtrlAttsModel);

        this.add(new ImsAttsDataModel());
    }

    /**
     * Runs before the master select and only changes the ordering.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // isEmpty is true for both null and "", so either one falls back to the default ordering.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            //默认排序
            selectParams.setOrderBy(" org_code asc,is_urgent desc ,updated_date desc,global_id");
        }
    }
}
