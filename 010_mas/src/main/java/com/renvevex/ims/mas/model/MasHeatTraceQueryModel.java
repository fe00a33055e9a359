/*
 * Defines the read-only query model "mas/masHeatTraceQuery" over mes_mo_lbwp work records, joined
 * with their mas detail row, work procedure, order, device, unit, centre, team, line, org and user
 * names. The base select keeps only records whose bs_wp_mas row has wp_kind = 2 and that have
 * is_lbwp_copy = 'n'. Four sub-models load per-record details through named parameters (:org_code,
 * :lbwp_id, :heat_flow_code, :lb_code), each of which is a column the parent select returns.
 * Before each select, an lb_code filter is widened so that codes held in split rows also find the
 * record.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

@DataModel("mas/masHeatTraceQuery")
public class MasHeatTraceQueryModel extends QueryDataModel {
    public MasHeatTraceQueryModel(){
        this.setModelCode("mes_mo_lbwp");
        // The inner joins drop any work record that lacks a mes_mo_lbwp_mas row, a bs_wp plus
        // bs_wp_mas pair, or a bs_mo order in the same org. The left joins only add display names
        // and leave those columns null when nothing matches.
        this.setBaseSelectSql("select w.*, m.mo_job_dt_code, m.wc_code, m.team_code, m.lbwp_pass_qty, m.lbwp_iw_qty, m.lbwp_pw_qty, m.lbwp_qc_qty, m.lbwp_bad_qty, \n" +
                "m.lb_work_type, m.heat_flow_code, m.check_stat, m.qctp_code, m.cl_code, m.rp_code," +
                "m.heat_code,m.heat_lotno,m.out_cfm_code,m.lack_qty,\n" +
                "wp.wp_name,dev.dev_name heat_name,wu.wu_name ,wc.wc_name ,tm.team_name,pl.pl_name, \n" +
                "mo.mo_stat,\n" +
                "c.org_name,vcn.created_name,vun.updated_name \n" +
                "from mes_mo_lbwp w \n" +
                "inner join mes_mo_lbwp_mas m on w.lbwp_id =m.lbwp_id \n" +
                "inner join bs_wp wp on wp.wp_code =w.wp_code and wp.org_code =w.org_code \n" +
                "inner join bs_wp_mas wm on wp.wp_code =wm.wp_code and wp.org_code =wm.org_code \n" +
                "inner join bs_mo mo on w.mo_code =mo.mo_code and w.org_code =mo.org_code \n" +
                "left join bs_dev dev on dev.dev_code =w.dev_code and w.org_code=dev.org_code \n" +
                "left join bs_wu wu on wu.wu_code=w.wu_code and wu.org_code=w.org_code \n" +
                "left join bs_wc wc on wc.wc_code=m.wc_code and wc.org_code=w.org_code \n" +
                "left join bs_team tm on tm.org_code=w.org_code and tm.team_code=m.team_code \n" +
                "left join bs_pl pl on pl.org_code=w.org_code and pl.pl_code=w.pl_code \n" +
                "left join ims_org c on c.org_code = w.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = w.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = w.updated_by \n" +
                "where wm.wp_kind = 2 and w.is_lbwp_copy='n'\n");
        // Selects mas_heat_lb rows for one org, heat flow and lb_code, and adds the order's
        // product code, name and description through mes_mo_lb, which is matched on lb_code, org
        // and mo_tpwp_id.
        SubDataModel masHeatLbSubModel = new SubDataModel("mas_heat_lb");
        masHeatLbSubModel.setBaseSelectSql("select mas_heat_lb.*,\n" +
                "bs_mo.mo_code,bs_mo.prod_code,bs_mtrl.mtrl_name prod_name,bs_mtrl.mtrl_desc prod_desc, \n" +
                "vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from mas_heat_lb\n" +
                "left join mes_mo_lb on mas_heat_lb.lb_code=mes_mo_lb.lb_code and mas_heat_lb.org_code=mes_mo_lb.org_code and mas_heat_lb.mo_tpwp_id=mes_mo_lb.mo_tpwp_id \n" +
                "left join bs_mo on bs_mo.org_code=mes_mo_lb.org_code and bs_mo.mo_code=mes_mo_lb.mo_code \n" +
                "left join bs_mtrl on bs_mtrl.org_code=bs_mo.org_code and bs_mtrl.mtrl_code=bs_mo.prod_code\n" +
                "left join vi_created_name on mas_heat_lb.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_heat_lb.updated_by=vi_updated_name.user_code\n" +
                "where mas_heat_lb.org_code = :org_code and mas_heat_lb.heat_flow_code = :heat_flow_code and mas_heat_lb.lb_code = :lb_code " );
        this.add(masHeatLbSubModel);
        // Selects attribute rows by org_code and lbwp_id; the bs_mo_tpwp_attr join contributes no
        // selected columns.
        SubDataModel masMoLbTpAttrSubModel = new SubDataModel("mes_mo_lb_tp_attr");
        masMoLbTpAttrSubModel.setBaseSelectSql("select mes_mo_lb_tp_attr.*, \n" +
                "ims_org.org_name, \n" +
                "vi_created_name.created_name,vi_updated_name.updated_name \n" +
                "from mes_mo_lb_tp_attr\n" +
                "left join bs_mo_tpwp_attr on bs_mo_tpwp_attr.mo_tpwp_id=mes_mo_lb_tp_attr.mo_tpwp_id and bs_mo_tpwp_attr.tp_attr_code=mes_mo_lb_tp_attr.tp_attr_code \n" +
                "left join ims_org on ims_org.org_code = mes_mo_lb_tp_attr.org_code \n" +
                "left join vi_created_name on mes_mo_lb_tp_attr.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on mes_mo_lb_tp_attr.updated_by=vi_updated_name.user_code \n" +
                "where mes_mo_lb_tp_attr.org_code = :org_code and mes_mo_lb_tp_attr.lbwp_id = :lbwp_id");
        this.add(masMoLbTpAttrSubModel);
        // Selects split rows by lbwp_id alone, with no org filter.
        SubDataModel masMoLbwpSplitSubModel = new SubDataModel("mas_mo_lbwp_split");
        masMoLbwpSplitSubModel.setBaseSelectSql("select mas_mo_lbwp_split.*,\n" +
                "vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from mas_mo_lbwp_split\n" +
                "left join vi_created_name on mas_mo_lbwp_split.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_mo_lbwp_split.updated_by=vi_updated_name.user_code\n" +
                "where mas_mo_lbwp_split.lbwp_id = :lbwp_id");
        this.add(masMoLbwpSplitSubModel);
        SubDataModel masMoLbwpQcSubModel = new SubDataModel("mas_mo_lbwp_qc");
        // The table name is qc_qctp_type, not the sub-model code mas_mo_lbwp_qc, because every row
        // this select returns is anchored on a quality-check type.
        masMoLbwpQcSubModel.setTableName("qc_qctp_type");
        // Collects (lbwp_id, cl_code, qctp_code) from both mes_mo_lbwp_sub, where cl_code is
        // non-null, and mas_mo_lbwp_qc. UNION removes duplicates, so a triple stored in both
        // tables yields one row. Each triple is joined to its type and checklist in the requested
        // org, and the left join attaches split quantities and lb codes when a split row exists
        // for that checklist.
        masMoLbwpQcSubModel.setBaseSelectSql("select t.qctp_code,qt.qctp_name,qt.qcorder,c.*, \n" +
                "sp.lbwp_pass_qty,sp.lbwp_iw_qty,sp.lbwp_pw_qty,sp.lbwp_qc_qty,sp.lbwp_bad_qty,\n" +
                "sp.iw_lb_code,sp.pw_lb_code,sp.qc_lb_code \n" +
                "from \n" +
                "(select s.lbwp_id,s.cl_code, s.qctp_code \n" +
                "from mes_mo_lbwp_sub s \n" +
                "where s.cl_code is not null \n" +
                "and s.lbwp_id =:lbwp_id \n" +
                "union \n" +
                "select q.lbwp_id,q.cl_code, q.qctp_code \n" +
                "from mas_mo_lbwp_qc q \n" +
                "where q.lbwp_id =:lbwp_id \n" +
                ") t \n" +
                "join qc_qctp_type qt on qt.qctp_code = t.qctp_code \n" +
                "join qc_cl c on c.cl_code = t.cl_code and c.org_code = qt.org_code \n" +
                "left join mas_mo_lbwp_split sp on sp.cl_code=c.cl_code and sp.lbwp_id = t.lbwp_id \n" +
                "where qt.org_code =:org_code \n");
        this.add(masMoLbwpQcSubModel);
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Only a condition on lb_code triggers the extra filter; with no such condition the select
        // is left unchanged.
        Collection<ConditionDto> lbList= selectParams.getConditionDto("lb_code");
        if(CollectionUtils.isNotEmpty(lbList)){
            // Also match the lb_code against split, iw/pw/qc split codes and the lbwp itself
            ConditionDto conditionDto = CoreUtils.getAnyOne(lbList);
            ColumnCondition condition = new ColumnCondition();
            ConditionGroup group = new ConditionGroup();
            condition .setCustom("n");
            condition .setColumnCode ("lb_code_other");
            // The value is stored in fixedParams under lb_code_other so that the named parameter
            // in the SQL fragment below is bound.
            fixedParams.setObject("lb_code_other",conditionDto.getCondition().getValue());
            condition .setOperator ("sql");
            // For example, with lb_code LB01 a record qualifies when any of its split rows has
            // lb_code, iw_lb_code, pw_lb_code or qc_lb_code equal to LB01, or its own mes_mo_lbwp
            // row in the same org has lb_code LB01. The fragment correlates on xx.lbwp_id and
            // xx.org_code, so it needs the enclosing query to expose the rows under alias xx.
            condition .setValue (" exists (select 1 from mas_mo_lbwp_split sp \n" +
                    " where sp.lbwp_id=xx.lbwp_id and sp.lb_code=:lb_code_other) \n" +
                    " or exists (select 1 from mas_mo_lbwp_split sp \n" +
                    "where sp.lbwp_id=xx.lbwp_id and sp.iw_lb_code =:lb_code_other ) " +
                    " or exists (select 1 from mas_mo_lbwp_split sp \n" +
                    "where sp.lbwp_id=xx.lbwp_id and sp.pw_lb_code =:lb_code_other ) " +
                    " or exists (select 1 from mas_mo_lbwp_split sp \n" +
                    "where sp.lbwp_id=xx.lbwp_id and sp.qc_lb_code =:lb_code_other ) " +
                    " or exists (select 1 from mes_mo_lbwp ww \n " +
                    "where ww.org_code =xx.org_code and ww.lbwp_id=xx.lbwp_id " +
                    "and ww.lb_code =:lb_code_other ) ");
            group.add(condition);
            // The new group is added next to the existing lb_code condition rather than replacing
            // it.
            selectParams.add(group);
        }
    }
}
