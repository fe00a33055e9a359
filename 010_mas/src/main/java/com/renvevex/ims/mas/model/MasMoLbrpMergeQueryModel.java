/*
 * Serves read-only queries over batch merge records in mas_mo_lbrp_merge. Each master row is one
 * merge, with the names of its order, product, merge work step, org and users, and a detail list
 * of the repair records merged into it. The constructor sets up both selects. beforeSelect runs
 * before a select and turns an rp_code filter into a correlated exists test, because the master
 * select list has no rp_code column; the filter value travels in the fixed parameters.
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
 * 批次合并信息查询
 *
 */
@DataModel("mas/masMoLbrpMergeQuery")
public class MasMoLbrpMergeQueryModel extends QueryDataModel {

    public MasMoLbrpMergeQueryModel() {
        setModelCode("mas_mo_lbrp_merge");
        // The global_id column is generated with dense_rank() over the merge row's own columns, so
        // rows that differ only in rp_code share one id and collapse under distinct; it is not read from any table.
        setBaseSelectSql("select distinct m.org_code,m.mo_code,m.merge_wp_code,m.lb_code,m.lb_qty,mo.p_qty,mo.lb_stdqty,\n" +
                "mo.prod_code,p.mtrl_name prod_name, p.mtrl_desc prod_desc,\n" +
                "m.created_by,m.created_date,m.updated_by,m.updated_date, w.wp_name merge_wp_name\n" +
                ",cast(dense_rank() over(order by m.org_code,m.mo_code,m.merge_wp_code,m.lb_code,m.lb_qty,m.created_by,m.created_date,m.updated_by,m.updated_date) as varchar(128)) global_id\n" +
                ",ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from mas_mo_lbrp_merge m \n" +
                "left join bs_mo mo on mo.mo_code =m.mo_code and mo.org_code =m.org_code \n" +
                "left join bs_mtrl p on p.mtrl_code =mo.prod_code and p.org_code =mo.org_code \n" +
                "left join bs_wp w on m.merge_wp_code =w.wp_code and m.org_code =w.org_code\n" +
                "left join ims_org on ims_org.org_code = m.org_code \n" +
                "left join vi_created_name on m.created_by = vi_created_name.user_code\n" +
                "left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n");
        // Detail rows are the mas_rp_hd records whose rp_code appears in a merge row with the same
        // batch, org, order, merge step and creation time. Each named parameter is a column the
        // master select returns, and matching on created_date keeps apart merges of the same batch
        // made at different times.
        SubDataModel mas_rp_hd = new SubDataModel("mas_rp_hd");
        mas_rp_hd.setBaseSelectSql("select h.rp_code,h.rp_lb_code,h.rp_lb_qty,m.rp_lb_qty merge_qty,h.rp_wp_code ,\n" +
                "w.wp_name rp_wp_name,h.lb_code bf_lb_code,h.lb_rp_qty,h.created_by,h.created_date,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from mas_rp_hd h \n" +
                "join mas_mo_lbrp_merge m on h.rp_code =m.rp_code and m.org_code =h.org_code \n" +
                "left join bs_wp w on h.rp_wp_code =w.wp_code and h.org_code =w.org_code \n" +
                "left join vi_created_name on h.created_by = vi_created_name.user_code\n" +
                "left join vi_updated_name on h.updated_by = vi_updated_name.user_code\n" +
                "where m.lb_code =:lb_code \n" +
                "and m.org_code =:org_code \n" +
                "and m.mo_code =:mo_code \n" +
                "and m.merge_wp_code =:merge_wp_code \n" +
                "and m.created_date =:created_date\n");
        add(mas_rp_hd);
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        Collection<ConditionDto> rpCodeList = selectParams.getConditionDto("rp_code");
        if (CollectionUtils.isNotEmpty(rpCodeList)) {
            // Only the condition returned by CoreUtils.getAnyOne is rewritten; if several rp_code
            // conditions arrive, the others are left as they are.
            ConditionDto conditionDto = CoreUtils.getAnyOne(rpCodeList);
            conditionDto.getCondition().setCustom("n");
            // The condition is switched to operator "sql" so that its value, set below, holds the
            // exists clause itself rather than a value to compare.
            conditionDto.getCondition().setOperator("sql");
            // The entered value is copied into fixedParams before setValue replaces it with SQL
            // text, so the subquery can bind it as :rp_code; in the reverse order the SQL text
            // would be bound instead of the code.
            fixedParams.setObject("rp_code", conditionDto.getCondition().getValue());
            //注意固定参数获取值，这里使用英文冒号
            conditionDto.getCondition().setValue("exists (select 1 from mas_mo_lbrp_merge n\n" +
                    "where n.org_code =xx.org_code and n.mo_code=xx.mo_code and n.merge_wp_code =xx.merge_wp_code \n" +
                    " and n.lb_code =xx.lb_code and n.rp_code =:rp_code )");
        }
    }

}
