/*
 * Builds a read-only query model for quality-check records in table qc_cl, made of a header query
 * plus several named detail sections. The constructor sets the header SQL, which joins lookup
 * tables to add material, supplier, store, organization and user names. It then builds sub-models
 * for check projects and their attachments, batch lines, exception lines, lot numbers, valid
 * material samples and material attachments, and registers each one on the header model. Each
 * detail query is bound by named parameters such as :org_code and :cl_code. beforeSelect runs
 * before a header select and supplies a default sort order when the caller gives none.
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

/**
 * Registers the model under "qc/qcClIqcQuery" with attachment support switched on.
 */
@DataModel(value = "qc/qcClIqcQuery", supportAtt = true)
public class QcClIqcQueryModel extends QueryDataModel {
    /**
     * Filled in by Spring through field injection, so it is null while the constructor runs.
     */
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    public QcClIqcQueryModel() {
        // The model code matches the header table named in the FROM clause of the base SQL.
        this.setModelCode("qc_cl");

        // Every lookup is a left join, so a header row is still returned when a material, supplier
        // or user is missing; its name columns then come back null. ims_user is joined four times
        // under different aliases to resolve four separate user columns. sd_trx_code is also
        // returned as ro_code. Only rows with lau_type = 1 are selected. The fragment between the
        // $@ and # markers holds an exists subquery on qc_cl_lpn with an lpn placeholder, and the
        // framework expands those markers.
        this.setBaseSelectSql(
            "select q.*,q.sd_trx_code ro_code,m.mtrl_name,m.mtrl_desc,m.munit,s.sup_name,mrb.mrb_rs,r.org_name,bs_mtrl_sku_hd.sku_name,qc_mtrl.spl_type_code,qc_spl_type.spl_type_name,cu.user_name cl_user_name,sdu.user_name sd_user_name,au.user_name audit_user_name,un.user_name unsd_user_name,bs_store.store_name bad_store_name,vcn.created_name,vun.updated_name\n" +
                    "from qc_cl q \n" +
                    "left join bs_mtrl m on m.org_code =q.org_code and m.mtrl_code =q.mtrl_code \n" +
                    "left join bs_sup s on s.sup_code =q.sup_code \n" +
                    "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = q.org_code and bs_mtrl_sku_hd.mtrl_code = q.mtrl_code and bs_mtrl_sku_hd.sku_code = q.sku_code \n" +
                    "left join qc_mtrl on q.org_code = qc_mtrl.org_code and q.mtrl_code = qc_mtrl.mtrl_code\n" +
                    "left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and q.org_code = qc_spl_type.org_code\n" +
                    "left join bs_store on bs_store.org_code = q.org_code and bs_store.store_code = q.bad_store_code \n" +
                    "left join qc_mrb mrb on mrb.org_code =q.org_code and mrb.cl_code = q.cl_code \n" +
                    "left join ims_org r on r.org_code =q.org_code \n" +
                    "left join ims_user sdu on q.sd_user=sdu.user_code \n" +
                    "left join ims_user cu on q.cl_user=cu.user_code \n" +
                    "left join ims_user au on q.audit_user=au.user_code \n" +
                    "left join ims_user un on q.unsd_user=un.user_code \n" +
                    "left join vi_created_name vcn on vcn.user_code = q.created_by \n" +
                    "left join vi_updated_name vun on vun.user_code = q.updated_by \n" +
                    "where q.lau_type = 1" +
                    "$@and exists (select 1 from qc_cl_lpn l where l.org_code = q.org_code\n" +
                    " and l.cl_code =q.cl_code $[l.lpn =lpn] )#");


        //验证项目
        SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");
        // Project lines for one check record, selected by :org_code and :cl_code.
        qcsClPrjModel.setBaseSelectSql("select qc_cl_prj.*,bs_spl_prj.spl_prj_name,qc_spl_sch.spl_sch_name,qc_spl_sch.spl_sch_type,vi_bs_spl_tool.spl_tool_name,ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
            "from qc_cl_prj\n" +
            "left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n" +
            "left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n" +
            "left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n" +
            "left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n" +
            "left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n" +
            "where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
        //附件信息明细
        SubDataModel dtAttsModel = new SubDataModel("dt_atts");
        // The model code is dt_atts, but its rows map to the ims_atts table.
        dtAttsModel.setTableName("ims_atts");
        // The inner join on qc_cl_prj.global_id = att_ref_id keeps only attachments that belong to
        // a project row. Filtering by :seq as well as the check code narrows the result to the
        // attachments of one project line.
        dtAttsModel.setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
            "from ims_atts\n" +
            "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
            " join qc_cl_prj on qc_cl_prj.global_id=ims_atts.att_ref_id where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.seq = :seq ");

        // Attaching this model to the project model rather than to the header nests attachments
        // under project lines.
        qcsClPrjModel.add(dtAttsModel);
        this.add(qcsClPrjModel);

        this.add(qcsClPrjModel);
        //抽样批次明细
        SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");
        // Batch lines of the check record. It reads the same qc_cl_lpn table that the header's
        // exists fragment filters on.
        qcsClLpnModel.setBaseSelectSql(
                "select q.*,vcn.created_name,vun.updated_name\n" +
                        "from qc_cl_lpn q \n" +
                        "left join vi_created_name vcn on vcn.user_code = q.created_by \n" +
                        "left join vi_updated_name vun on vun.user_code = q.updated_by \n" +
                        "where 1=1 and q.org_code =:org_code and q.cl_code =:cl_code\n"
        );


        this.add(qcsClLpnModel);

        //品质异常明细

        SubDataModel qcsClProcModel = new SubDataModel("qc_cl_proc");
        // Exception lines hold no material of their own in this SQL, so the material comes from
        // the header row through alias c. The SKU and lot data come from the batch line whose seq
        // equals lpn_seq. When no batch line matches, sku_code, lpn, lotno, ext_lpn and sku_name
        // are null.
        qcsClProcModel.setBaseSelectSql(
                "select q.*,bs_ng_item.ng_item_name,m.mtrl_code,m.mtrl_name,m.mtrl_desc,m.munit,h.sku_name,p.spl_prj_name,vcn.created_name,vun.updated_name,l.sku_code,l.lpn,l.lotno,l.ext_lpn\n" +
                        "from qc_cl_proc q \n" +
                        "left join qc_cl_lpn l on l.org_code =q.org_code and l.cl_code =q.cl_code and q.lpn_seq =l.seq \n" +
                        "left join qc_cl c on c.org_code =q.org_code and c.cl_code =q.cl_code \n" +
                        "left join bs_mtrl m on m.org_code =c.org_code and m.mtrl_code =c.mtrl_code \n" +
                        "left join bs_mtrl_sku_hd h on h.org_code =l.org_code and h.mtrl_code =c.mtrl_code and h.sku_code =l.sku_code \n" +
                        "left join bs_spl_prj p on p.org_code =q.org_code and p.spl_prj_code =q.spl_prj_code \n" +
                        "left join bs_ng_item on bs_ng_item.org_code= q.org_code and bs_ng_item.ng_item_code = q.ng_item_code left join vi_created_name vcn on vcn.user_code = q.created_by \n" +
                        "left join vi_updated_name vun on vun.user_code = q.updated_by \n" +
                        "where 1=1 and q.org_code =:org_code and q.cl_code =:cl_code\n"
        );
        this.add(qcsClProcModel);

        //物料批号明细

        SubDataModel qcsClLotnoModel = new SubDataModel("qc_cl_lotno");
        // Reads qc_cl_lpn again but keeps only batch lines that carry a lot number. For example,
        // with three batch lines of which one has a null lotno, two rows are returned.
        qcsClLotnoModel.setBaseSelectSql(
                "select q.*,vcn.created_name,vun.updated_name\n" +
                        "from qc_cl_lpn q \n" +
                        "left join vi_created_name vcn on vcn.user_code = q.created_by \n" +
                        "left join vi_updated_name vun on vun.user_code = q.updated_by \n" +
                        "where 1=1 and q.org_code =:org_code and q.cl_code =:cl_code  and q.lotno is not null\n"
        );
        // Points this model at qc_cl_lpn because its model code qc_cl_lotno differs from the real
        // table.
        qcsClLotnoModel.setTableName("qc_cl_lpn");
        this.add(qcsClLotnoModel);
        SubDataModel qcMtrlSampleModel = new SubDataModel("qc_mtrl_sample");
        // Keyed by :org_code and :mtrl_code instead of the check code, so it lists the material's
        // samples, and only rows with is_valid = 'y'.
        qcMtrlSampleModel.setBaseSelectSql("select qc_mtrl_sample.*,\n" +
            "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,\n" +
            "bs_sup.sup_name,\n" +
            "ims_org.org_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from\n" +
            "qc_mtrl_sample \n" +
            "left join ims_org on qc_mtrl_sample.org_code = ims_org.org_code\n" +
            "left join vi_created_name on qc_mtrl_sample.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on qc_mtrl_sample.updated_by=vi_updated_name.user_code\n" +
            "left join bs_mtrl on bs_mtrl.org_code = qc_mtrl_sample.org_code and bs_mtrl.mtrl_code = qc_mtrl_sample.mtrl_code\n" +
            "left join bs_sup on bs_sup.sup_code = qc_mtrl_sample.sup_code\n" +
            "where qc_mtrl_sample.org_code = :org_code and qc_mtrl_sample.mtrl_code=:mtrl_code and qc_mtrl_sample.is_valid='y' ");

        this.add(qcMtrlSampleModel);
        //料号附件
        SubDataModel imsMtrlAttsModel = new SubDataModel("ims_mtrl_atts");
        // Inner joins mean rows appear only when the check's material has a qc_mtrl entry with
        // attachments linked through its global_id.
        imsMtrlAttsModel.setBaseSelectSql(
                 "select a.*, \n" +
                 " vcn.created_name,\n" +
                 " vun.updated_name \n" +
                 "from qc_mtrl m \n" +
                 "inner join qc_cl c on c.org_code =m.org_code and c.mtrl_code =m.mtrl_code \n" +
                 "inner join ims_atts a on m.global_id =a.att_ref_id \n" +
                 "left join vi_created_name vcn on vcn.user_code = a.created_by \n" +
                 "left join vi_updated_name vun on vun.user_code = a.updated_by \n" +
                 "where 1=1 and m.org_code =:org_code and c.cl_code =:cl_code\n");
        // Rows map to ims_atts even though the query starts from qc_mtrl.
        imsMtrlAttsModel.setTableName("ims_atts");
        this.add(imsMtrlAttsModel);


        // Adds the framework's standard attachment section alongside the custom ones.
        this.add(new ImsAttsDataModel());
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // StringUtils.isEmpty treats both null and "" as no order given, and in those cases only
        // the default below is applied. An order the caller supplies is kept unchanged.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            // Sorts by organization, then urgent rows first, then most recently updated. global_id
            // breaks ties so paging stays stable. For example, two rows of the same org with
            // is_urgent 1 and 0 list the 1 first whatever their dates.
            selectParams.setOrderBy(" org_code asc,is_urgent desc ,updated_date desc,global_id");
        }
    }
}
