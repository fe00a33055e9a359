/*
 * Lists records from the qc_cl table for a query page, adding descriptive columns pulled in by
 * left joins to material, phase, supplier, organization and user tables. The constructor fixes the
 * model code, the base SQL and an org_code verification rule. Before each select, beforeSelect
 * supplies a default sort order when the caller gives none.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 品质管理_不合格处理通知查询页面的实体类
 **/
@DataModel(value = "qc/qcClBeCheckQuery", supportAtt = true)
public class QcClBeCheckQueryModel extends QueryDataModel {
    public QcClBeCheckQueryModel() {
        this.setModelCode("qc_cl");
        // Only rows with cl_stat 0, 1 or 2 are returned. Rows with lau_type 12 are kept only when
        // the current user is a valid admin, or is listed in qc_user_pw_qctp for the row's
        // qctp_code and org, or when nobody is listed for that qctp_code and org. The block
        // between $@ and # adds an exists check against qc_cl_lpn, with the l.lpn comparison
        // written in the $[ ] form.
        this.setBaseSelectSql("select c.*, mt.mtrl_name ,mt.mtrl_desc,bp.phase_type,\n" +
                "cu.user_name cl_user_name,sdu.user_name sd_user_name,au.user_name audit_user_name,un.user_name unsd_user_name,mt.munit ,sup.sup_name ,r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from qc_cl c \n" +
                "left join bs_mo bm on bm.org_code=c.org_code and bm.mo_code=c.mo_code\n" +
                "left join bs_phase bp on bm.org_code = bp.org_code and bm.phase_code = bp.phase_code \n" +
                "left join bs_mtrl mt on mt.org_code =c.org_code and mt.mtrl_code =c.mtrl_code \n" +
                "left join bs_sup sup on sup.sup_code=c.sup_code \n" +
                "left join ims_org r on r.org_code =c.org_code \n" +
                "left join ims_user sdu on c.sd_user=sdu.user_code \n" +
                "left join ims_user cu on c.cl_user=cu.user_code \n" +
                "left join ims_user au on c.audit_user=au.user_code \n" +
                "left join ims_user un on c.unsd_user=un.user_code \n" +
                "left join vi_created_name vcn on vcn.user_code = c.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = c.updated_by \n" +
                "left join qc_cl_mas on c.org_code = qc_cl_mas.org_code \n" +
                "and c.cl_code = qc_cl_mas.cl_code \n" +
                "left join qc_qctp_type on qc_cl_mas.org_code = qc_qctp_type.org_code \n" +
                "and qc_cl_mas.qctp_code  = qc_qctp_type.qctp_code \n" +
                "where 1=1  and c.cl_stat in (0,1,2)\n" +
                " and (c.lau_type<>12 or (c.lau_type=12  \n" +
                " and ( (exists (select 1 from ims_user u where u.is_admin='y' and u.is_valid='y'  \n" +
                " and u.user_code=:current_user_code ) or exists(select 1 from qc_user_pw_qctp qu where qu.qctp_code = qc_qctp_type.qctp_code and c.org_code=qu.org_code and qu.user_code = :current_user_code)) or not exists(select 1 from qc_user_pw_qctp qu where qu.qctp_code = qc_qctp_type.qctp_code and c.org_code=qu.org_code)) ) )\n" +
                "$@and exists ( select 1 from qc_cl_lpn l where l.org_code = c.org_code\n" +
                " and l.cl_code = c.cl_code $[l.lpn =lpn] )#"
        );

        // Links org_code to ims_org. The flag argument is built with CoreUtils.bitOr from a single
        // value.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
    }




    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // StringUtils.isEmpty is true for both null and "", so either one gets the default order.
        // Any order the caller sets is left unchanged.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            // Sorts by org_code and then created_date. global_id comes last to break ties between
            // rows created at the same time.
            selectParams.setOrderBy(" org_code asc,created_date asc,global_id");
        }
    }
}
