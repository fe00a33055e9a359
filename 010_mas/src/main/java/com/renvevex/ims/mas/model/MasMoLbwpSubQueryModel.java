/*
 * Provides a master-detail query of batch process steps, skipping steps marked as copies. Each
 * master row joins a mes_mo_lbwp step with its mes_mo_lbwp_mas figures and with the names of its
 * step, line, work unit, device, work centre, team, org and users. Three child selects are keyed
 * by the step's lbwp_id and return its process attributes, its split records, and its
 * quality-check types with split quantities per check class. beforeSelect rewrites an lb_code
 * filter so that a step is found by any batch code it produced or was split into, not only by its
 * own lb_code.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 批次工艺工序主从查询
 */
@DataModel("mas/masMoLbwpSubQuery")
public class MasMoLbwpSubQueryModel extends QueryDataModel {

    public MasMoLbwpSubQueryModel() {
        setModelCode("mes_mo_lbwp");
        // Inner joins drop any step without a mes_mo_lbwp_mas row or without a bs_wp row in the
        // same org. The other joins are left joins, so their name columns come back null when
        // nothing matches. wum is reached through wu, so is_bp is null whenever the work unit is
        // missing.
        setBaseSelectSql("select w.global_id,w.lbwp_id,w.mo_code,w.lb_code,w.lb_qty,w.wp_code,wp.wp_name,\n" +
                "m.lbwp_pass_qty,m.lbwp_iw_qty,m.lbwp_pw_qty,m.lbwp_qc_qty,m.lbwp_bad_qty,w.wp_rs,w.lb_grp,\n" +
                "m.heat_code,m.heat_lotno,\n" +
                "w.pl_code,pl.pl_name,w.wu_code,wu.wu_name,\n" +
                "wum.is_bp,\n" +
                "w.dev_code,dev.dev_name ,w.lbwp_pbdate,w.lbwp_pedate,w.wp_flow_stat,w.is_wp_cmp,\n" +
                "m.mo_job_dt_code,m.wc_code,wc.wc_name ,m.team_code,tm.team_name ,\n" +
                "m.heat_flow_code,m.check_stat,m.qctp_code,m.cl_code,m.lb_work_type,m.rp_code ,m.out_cfm_code,m.lack_qty,\n" +
                "w.org_code ,c.org_name,\n" +
                "w.remark ,\n" +
                "w.created_by ,vcn.created_name,w.created_date ,\n" +
                "w.updated_by ,vun.updated_name,w.updated_date \n" +
                "from mes_mo_lbwp w\n" +
                "inner join mes_mo_lbwp_mas m on w.lbwp_id =m.lbwp_id \n" +
                "inner join bs_wp wp on wp.wp_code =w.wp_code and wp.org_code =w.org_code\n" +
                "left join bs_dev dev on dev.dev_code =w.dev_code and w.org_code=dev.org_code \n" +
                "left join bs_wu wu on wu.wu_code=w.wu_code and wu.org_code=w.org_code\n" +
                "left join bs_wu_mas wum on  wu.wu_code=wum.wu_code and wu.org_code=wum.org_code\n" +
                "left join bs_wc wc on wc.wc_code=m.wc_code and wc.org_code=w.org_code\n" +
                "left join bs_team tm on tm.org_code=w.org_code and tm.team_code=m.team_code\n" +
                "left join bs_pl pl on pl.org_code=w.org_code and pl.pl_code=w.pl_code\n" +
                "left join ims_org c on c.org_code = w.org_code\n" +
                "left join vi_created_name vcn on vcn.user_code = w.created_by\n" +
                "left join vi_updated_name vun on vun.user_code = w.updated_by\n" +
                "where w.is_lbwp_copy='n'\n");

        // Attribute rows are limited to both the step's org_code and its lbwp_id.
        SubDataModel mesMoLbTpAttrSubQuery = new SubDataModel("mes_mo_lb_tp_attr");
        mesMoLbTpAttrSubQuery.setBaseSelectSql("select mes_mo_lb_tp_attr.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from mes_mo_lb_tp_attr\n" +
                "left join bs_mo_tpwp_attr on bs_mo_tpwp_attr.mo_tpwp_id=mes_mo_lb_tp_attr.mo_tpwp_id and bs_mo_tpwp_attr.tp_attr_code=mes_mo_lb_tp_attr.tp_attr_code \n" +
                "left join ims_org on ims_org.org_code = mes_mo_lb_tp_attr.org_code \n" +
                "left join vi_created_name on mes_mo_lb_tp_attr.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mes_mo_lb_tp_attr.updated_by=vi_updated_name.user_code\n" +
                "where mes_mo_lb_tp_attr.org_code = :org_code and mes_mo_lb_tp_attr.lbwp_id = :lbwp_id");
        add(mesMoLbTpAttrSubQuery);

        // Split rows are matched on lbwp_id alone, with no org filter.
        SubDataModel masMoLbwpSplitSubQuery = new SubDataModel("mas_mo_lbwp_split");
        masMoLbwpSplitSubQuery.setBaseSelectSql("select mas_mo_lbwp_split.*,\n" +
                "vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from mas_mo_lbwp_split\n" +
                "left join vi_created_name on mas_mo_lbwp_split.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_mo_lbwp_split.updated_by=vi_updated_name.user_code\n" +
                "where mas_mo_lbwp_split.lbwp_id = :lbwp_id");
        add(masMoLbwpSplitSubQuery);

        SubDataModel masMoLbwpQcSubQuery = new SubDataModel("mas_mo_lbwp_qc");
        masMoLbwpQcSubQuery.setTableName("qc_qctp_type");
        // The inner union collects (lbwp_id, cl_code, qctp_code) triples from step sub-records
        // that carry a cl_code and from mas_mo_lbwp_qc; union removes a triple found in both, so
        // each check class appears once. Each triple is then resolved to its type and class within
        // :org_code. The left join adds split quantities and lot codes only when a split row
        // exists for that class and step; otherwise those columns are null.
        masMoLbwpQcSubQuery.setBaseSelectSql("select t.qctp_code,qt.qctp_name,qt.qcorder ,c.*, \n" +
                "sp.lbwp_pass_qty,sp.lbwp_iw_qty,sp.lbwp_pw_qty,sp.lbwp_qc_qty,sp.lbwp_bad_qty,\n" +
                "sp.iw_lb_code,sp.pw_lb_code,sp.qc_lb_code \n" +
                "from \n" +
                "(select s.lbwp_id,s.cl_code, s.qctp_code \n" +
                "from mes_mo_lbwp_sub s \n" +
                "where s.cl_code is not null \n" +
                "and s.lbwp_id = :lbwp_id\n" +
                "union \n" +
                "select q.lbwp_id,q.cl_code, q.qctp_code \n" +
                "from mas_mo_lbwp_qc q \n" +
                "where q.lbwp_id = :lbwp_id \n" +
                ") t \n" +
                "join qc_qctp_type qt on qt.qctp_code = t.qctp_code\n" +
                "join qc_cl c on c.cl_code = t.cl_code and c.org_code = qt.org_code \n" +
                "left join mas_mo_lbwp_split sp on sp.cl_code = c.cl_code and sp.lbwp_id = t.lbwp_id \n" +
                "where qt.org_code = :org_code\n");
        add(masMoLbwpQcSubQuery);
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        Collection<ConditionDto> lbList = selectParams.getConditionDto("lb_code");
        if (CollectionUtils.isNotEmpty(lbList)) {
            // Only the one condition returned by CoreUtils.getAnyOne is rewritten. Its value moves
            // to fixedParams as :lb_code before setValue replaces it with SQL text, which would
            // otherwise overwrite the entered code.
            ConditionDto conditionDto = CoreUtils.getAnyOne(lbList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            fixedParams.setObject("lb_code", conditionDto.getCondition().getValue());
            // A step matches when the code equals the lb_code, iw_lb_code, pw_lb_code or
            // qc_lb_code of any of its split rows, or the step's own lb_code in mes_mo_lbwp. For
            // example, a filter on batch B2 returns a step whose own lb_code is B1 if one of its
            // split rows lists B2 as pw_lb_code.
            conditionDto.getCondition().setValue(" exists (select 1 from mas_mo_lbwp_split sp \n" +
                    " where sp.lbwp_id=xx.lbwp_id and sp.lb_code=:lb_code) \n" +
                    " or exists (select 1 from mas_mo_lbwp_split sp \n" +
                    "where sp.lbwp_id=xx.lbwp_id and sp.iw_lb_code =:lb_code )  " +
                    "or exists (select 1 from mas_mo_lbwp_split sp \n" +
                    "where sp.lbwp_id=xx.lbwp_id and sp.pw_lb_code =:lb_code )  " +
                    "or exists (select 1 from mas_mo_lbwp_split sp \n" +
                    "where sp.lbwp_id=xx.lbwp_id and sp.qc_lb_code =:lb_code )  " +
                    "or exists (select 1 from mes_mo_lbwp ww \n " +
                    "where ww.org_code =xx.org_code and ww.lbwp_id=xx.lbwp_id and ww.lb_code =:lb_code ) ");
        }
    }
}
