/*
 * Defines the read model for inspection records in qc_cl. The header query joins in material,
 * supplier, customer, user, workplace, store and confirmation names. Child sub-models cover
 * inspection items, lpn rows, process rows, attachments and an unapply log. Most children are
 * keyed by :org_code and :cl_code; the item attachments add :seq and sit under the item sub-model,
 * and the log is keyed by :global_id. The header query hides lau_type 12 records from users
 * without a matching type grant, and beforeSelect supplies a default sort when the request gives
 * none.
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
 * 物料来料检验主表
 */

@DataModel(value = "qc/qcClQuery", supportAtt = true)
public class QcClQueryModel extends QueryDataModel {


    public QcClQueryModel() {
        setModelCode("qc_cl");

        // cl_cfm_stat reads 0 when no qc_cl_cfm row exists. qc_cl_mas and qc_qctp_type only feed
        // the visibility clause. Records with lau_type other than 12 always pass it. A type-12
        // record passes for a valid admin, for a user that qc_user_pw_qctp grants the record's
        // qctp_code in its organization, or when no grant exists for that code and organization.
        // For example, a type-12 record with no qc_cl_mas match has a null qctp_code, which no
        // grant can equal, so the last not exists holds and everyone sees it.
        this.setBaseSelectSql("select q.*,m.mtrl_name ,m.mtrl_desc ,m.munit ,s.sup_name ,cu.user_name cl_user_name,\n"
                + "sd.user_name sd_user_name,\n"
                + "sdwp.wp_name sd_wp_name,\n"
                + "qcwp.wp_name qc_wp_name,\n"
                 + "qcfm.user_name cl_cfm_name,\n"
                + "qc_tspl_type.tspl_type_name ,\n"
                + "bad_bs_store.store_name bad_store_name,\n"
                + "bs_pl.pl_name,\n"
                + "cust.cust_name,\n"
                + "case when qcf.cl_cfm_stat is null then 0 else qcf.cl_cfm_stat end cl_cfm_stat ,\n"
                + "qcf.cl_cfm_by,\n"
                + "qcf.cl_cfm_date,\n"
                + "qt.spl_type_code,qt.spl_type_name,sku.sku_name,au.user_name audit_user_name,mrb.mrb_rs ,r.org_name ,vcn.created_name,vun.updated_name\n"
                + "from qc_cl q \n"
                + "left join bs_mtrl m on m.org_code =q.org_code and m.mtrl_code =q.mtrl_code \n"
                + "left join qc_mtrl qm on qm.org_code =q.org_code and qm.mtrl_code =q.mtrl_code \n"
                + "left join bs_store  bad_bs_store on bad_bs_store.org_code = q.org_code and bad_bs_store.store_code = q.bad_store_code \n"
                + "left join qc_spl_type qt on qt.org_code =qm.org_code and qt.spl_type_code =qm.spl_type_code \n"
                + "left join bs_mtrl_sku_hd sku on sku.org_code =q.org_code and sku.mtrl_code =q.mtrl_code and sku.sku_code = q.sku_code\n"
                + "left join qc_cl_cfm qcf on q.org_code = qcf.org_code and q.cl_code = qcf.cl_code\n"
                + "left join ims_user qcfm on qcfm.user_code=qcf.cl_cfm_by\n"
                + "left join bs_wp sdwp on sdwp.org_code =q.org_code and sdwp.wp_code = q.sd_wp_code \n"
                + "left join bs_wp qcwp on qcwp.org_code =q.org_code and qcwp.wp_code = q.qc_wp_code \n"
                + "left join bs_pl on bs_pl.org_code = q.org_code and q.pl_code = bs_pl.pl_code \n"
                + "left join qc_tspl_type  on qc_tspl_type.org_code =q.org_code and qc_tspl_type.tspl_type_code = q.tspl_type_code \n"
                + "left join bs_cust cust on cust.cust_code =q.cust_code \n"
                + "left join bs_sup s on s.sup_code =q.sup_code \n"
                + "left join ims_user au on q.audit_user=au.user_code \n"
                + "left join ims_user cu on q.cl_user=cu.user_code \n"
                + "left join ims_user sd on q.sd_user=sd.user_code \n"
                + "left join qc_mrb mrb on mrb.org_code =q.org_code and mrb.cl_code = q.cl_code \n"
                + "left join ims_org r on r.org_code =q.org_code \n"
                + "left join vi_created_name vcn on vcn.user_code = q.created_by \n"
                + "left join vi_updated_name vun on vun.user_code = q.updated_by \n"
                
                +"left join qc_cl_mas on q.org_code = qc_cl_mas.org_code \n"
                + "and q.cl_code = qc_cl_mas.cl_code \n"
                +"left join qc_qctp_type on qc_cl_mas.org_code = qc_qctp_type.org_code \n"
                + "and qc_cl_mas.qctp_code  = qc_qctp_type.qctp_code \n"
                +"where 1=1 \n"
                + " and (q.lau_type<>12 or (q.lau_type=12  \n"
                +" and ( (exists (select 1 from ims_user u where u.is_admin='y' and u.is_valid='y'  \n"
                + " and u.user_code=:current_user_code ) or exists(select 1 from qc_user_pw_qctp qu where qu.qctp_code = qc_qctp_type.qctp_code and q.org_code=qu.org_code and qu.user_code = :current_user_code)) "
                +"or not exists(select 1 from qc_user_pw_qctp qu where qu.qctp_code = qc_qctp_type.qctp_code and q.org_code=qu.org_code)) ) )\n"
                + "$@and exists ( select 1 from qc_cl_lpn l where l.org_code = q.org_code\n"
                + " and l.cl_code =q.cl_code $[l.lpn =lpn] )#");
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));//9:来料工厂

        // region  -----------------------------------------------------------------------------------------------------------------------子表：qc_cl_prj检验项目
        SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");
        // Inspection items of one record, with project, scheme and tool names each looked up
        // within the same organization.
        qcsClPrjModel.setBaseSelectSql("select qc_cl_prj.*,\n" +
                "bs_spl_prj.spl_prj_name,\n" +
                "qc_spl_sch.spl_sch_name,\n" +
                "qc_spl_sch.spl_sch_type,\n" +
                "vi_bs_spl_tool.spl_tool_name,\n"+
                "vi_created_name.created_name,\n"+
                "vi_updated_name.updated_name\n"+
                "from qc_cl_prj\n" +
                "left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n" +
                "left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n" +
                "left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n" +
                "left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n" +
                "where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
        // Child rows come back oldest first by created_date, and so do all children below except
        // the unapply log.
        qcsClPrjModel.setOrderBy("created_date asc");
        this.add(qcsClPrjModel);
        // endregion -----------------------------------------------------------------------------------------------------------------------子表：qc_cl_prj检验项目

        // region  -----------------------------------------------------------------------------------------------------------------------子表：qc_cl_lpn明细

        SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");
        // lpn rows of one record, with creator and updater names.
        qcsClLpnModel.setBaseSelectSql("select q.*,vcn.created_name,vun.updated_name\n"
                + "from qc_cl_lpn q \n"
                + "left join vi_created_name vcn on vcn.user_code = q.created_by \n"
                + "left join vi_updated_name vun on vun.user_code = q.updated_by \n"
                + "where 1=1 and q.org_code =:org_code and q.cl_code =:cl_code\n");
        qcsClLpnModel.setOrderBy("created_date asc");
        this.add(qcsClLpnModel);
        // endregion -----------------------------------------------------------------------------------------------------------------------子表：qc_cl_lpn明细

        // region  -----------------------------------------------------------------------------------------------------------------------子表：qc_cl_proc明细

        SubDataModel qcsClProcModel = new SubDataModel("qc_cl_proc");
        // Material columns come from the parent qc_cl row c. lotno, ext_lpn and lpn come from the
        // qc_cl_lpn row whose seq equals lpn_seq. The SKU name uses that lpn row's sku_code
        // together with the parent's material.
        qcsClProcModel.setBaseSelectSql("select  q.*,m.mtrl_code,m.mtrl_name ,m.mtrl_desc ,m.munit ,h.sku_code,h.sku_name ,p.spl_prj_name ,bs_ng_item.ng_item_name,\n"                
                + "vcn.created_name,vun.updated_name,l.lotno,l.ext_lpn,l.lpn \n"
                + "from qc_cl_proc q \n"
                + "left join qc_cl_lpn l on l.org_code =q.org_code and l.cl_code =q.cl_code and q.lpn_seq =l.seq \n"
                + "left join qc_cl c on c.org_code =q.org_code and c.cl_code =q.cl_code \n"
                + "left join bs_mtrl m on m.org_code =c.org_code and m.mtrl_code =c.mtrl_code \n"
                + "left join bs_mtrl_sku_hd h on h.org_code =l.org_code and h.mtrl_code =c.mtrl_code and h.sku_code =l.sku_code \n"
                + "left join bs_spl_prj p on p.org_code =q.org_code and p.spl_prj_code =q.spl_prj_code \n"
                + "left join bs_ng_item on bs_ng_item.org_code= q.org_code and bs_ng_item.ng_item_code = q.ng_item_code "
				+ "left join vi_created_name vcn on vcn.user_code = q.created_by \n"
                + "left join vi_updated_name vun on vun.user_code = q.updated_by \n"                
                + "where 1=1 and q.org_code =:org_code and q.cl_code =:cl_code\n");
        qcsClProcModel.setOrderBy("created_date asc");
        this.add(qcsClProcModel);
        // endregion -----------------------------------------------------------------------------------------------------------------------子表：qc_cl_proc明细

        // region  -----------------------------------------------------------------------------------------------------------------------子表：ims_mtrl_atts
        SubDataModel imsMtrlAttsModel = new SubDataModel("ims_mtrl_atts");
        // These attachments belong to the material's qc_mtrl record (att_ref_id equals
        // qc_mtrl.global_id), not to the inspection itself. The inner joins return nothing when
        // the material has no qc_mtrl record or no attachments.
        imsMtrlAttsModel.setBaseSelectSql("select a.*, vcn.created_name,\n"
        		+ " vun.updated_name \n"
        		+ " from qc_mtrl m \n"
        		+ "inner join qc_cl c on c.org_code =m.org_code and c.mtrl_code =m.mtrl_code \n"
        		+ "inner join ims_atts a on m.global_id =a.att_ref_id \n" 
        		+ "left join vi_created_name vcn on vcn.user_code = a.created_by \n"
        		+ "left join vi_updated_name vun on vun.user_code = a.updated_by \n"
        		+ "where 1=1 and m.org_code =:org_code and c.cl_code =:cl_code\n");
        // The sub-model name differs from the table, so ims_atts is set explicitly; the item
        // attachments below do the same.
        imsMtrlAttsModel.setTableName("ims_atts");
        imsMtrlAttsModel.setOrderBy("created_date asc");
        this.add(imsMtrlAttsModel);
        
        //检验单附件（主表）
        this.add(new ImsAttsDataModel());
        
        // endregion ------------------------------------------------------------------------------------------------------------------------子表：ims_mtrl_atts
        
        //region  -----------------------------------------------------------------------------------------------------------------------检验项目附件
        
        SubDataModel imsPrjAttsModel = new SubDataModel("ims_prj_atts");
        // Attachments of a single inspection item. Besides org and cl_code this query needs :seq,
        // and the sub-model is added to the item sub-model rather than to the header.
        imsPrjAttsModel.setBaseSelectSql("select a.*, \n"
        		+ " vcn.created_name,\n"
        		+ " vun.updated_name \n"
        		+ " from qc_cl_prj m \n"
        		+ " inner join ims_atts a on m.global_id =a.att_ref_id \n"
        		+ " left join vi_created_name vcn on vcn.user_code = a.created_by \n"
        		+ " left join vi_updated_name vun on vun.user_code = a.updated_by \n"
        		+ " where m.org_code=:org_code and m.cl_code=:cl_code and m.seq = :seq ");
        imsPrjAttsModel.setTableName("ims_atts");
        imsPrjAttsModel.setOrderBy("created_date asc");
        qcsClPrjModel.add(imsPrjAttsModel);
        
        //endregion--------------------------------------------------------------------------------------------------------------------------检验项目附件

      //region  -----------------------------------------------------------------------------------------------------------------------子表：bs_unapply_log日志
        
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Log entries are matched by the record's global_id rather than by org and cl_code, and
        // are listed with the highest unapplylog_inc first.
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*, vcn.created_name,\n"
        		+ " vun.updated_name \n"
        		+ " from bs_unapply_log\n"
        		+ " left join vi_created_name vcn on vcn.user_code = bs_unapply_log.created_by \n"
        		+ " left join vi_updated_name vun on vun.user_code = bs_unapply_log.updated_by \n"
        		+ "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        this.add(unapplyLogModel);
        //endregion--------------------------------------------------------------------------------------------------------------------------子表：bs_unapply_log日志
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // The sort is filled only when the request gives none: organization ascending, is_urgent
        // descending, most recently updated first, then global_id so rows with equal values keep a
        // fixed order.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy(" org_code asc, is_urgent desc,updated_date desc,global_id");
        }
    }

}
