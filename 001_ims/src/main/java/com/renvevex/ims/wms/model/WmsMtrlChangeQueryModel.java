/*
 * Lists material change detail lines, one row per before or after line rather than one per
 * wms_mtrl_change header. The SQL unions before lines from wms_mtrl_change_mtrl_be
 * (mtrl_change_type 1) with after lines from wms_mtrl_change_mtrl_af (type 2), each with its mas
 * attributes. It then joins them to the header and adds store, customer, department, user,
 * material, SKU and organisation names. beforeSelect only supplies a default order when the
 * request gives none.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;

@DataModel("wms/wmsMtrlChangeQuery")
public class WmsMtrlChangeQueryModel extends QueryDataModel {
    public WmsMtrlChangeQueryModel() {
        setModelCode("wms_mtrl_change_query");
        setTableName("wms_mtrl_change");
        StringBuilder select = new StringBuilder();
        // global_id is made up for each result row: row_number over a constant partition and order
        // numbers the rows in no defined order, so the value only tells rows apart within one
        // result and is cast to text.
        select.append("select cast(row_number()over(partition by 1 order by 1) as varchar(128)) global_id,\n");
        select.append("a.mtrl_change_code,a.store_code,a.change_type,t.group_no,t.mtrl_change_type,\n");
        select.append("t.mtrl_code,m.mtrl_name,m.mtrl_desc,t.change_qty,t.sku_code,t.lotno,t.heat_code");
        select.append("\n,t.cast_no,t.frgd_lotno,t.cmp_qty,t.uncmp_qty,a.wms_audit_stat,a.mtrl_change_stat,\na.cust_code,s.store_name ,ct.cust_name ,a.dept_code ,d.dept_name ,sh.sku_name,\na.audit_by,u.user_name audit_name,a.audit_date,a.close_by,cu.user_name close_name,a.close_date,\na.org_code,r.org_name,a.remark,a.updated_by,vun.updated_name,a.updated_date,\na.created_by,a.created_date,vcn.created_name");
        // The inner join to t drops headers that have no before or after lines; every other join
        // is a left join, so a missing name gives a null column instead of removing the row. After
        // lines carry dosage 0 and match their mas row on organisation, change code and group
        // only, while before lines also match mtrl_code.
        select.append("\nfrom wms_mtrl_change a\n" +
                "inner join (\n" +
                "  select 1 mtrl_change_type,be.global_id,be.org_code,be.mtrl_change_code,be.group_no,be.mtrl_code,be.change_qty,be.lotno,be.sku_code,be.uncmp_qty,be.cmp_qty,be.dosage,be.remark,be.created_by,be.created_date,be.updated_by,be.updated_date,\n" +
                "  bemas.cast_no,bemas.heat_code,bemas.frgd_lotno from wms_mtrl_change_mtrl_be be \n" +
                "  left join wms_mtrl_change_be_mas bemas on be.org_code = bemas.org_code and be.mtrl_change_code = bemas.mtrl_change_code and be.group_no = bemas.group_no and be.mtrl_code = bemas.mtrl_code\n" +
                "  union all \n" +
                "  select 2 mtrl_change_type,af.global_id,af.org_code,af.mtrl_change_code,af.group_no,af.mtrl_code,af.change_qty,af.lotno,af.sku_code,af.uncmp_qty,af.cmp_qty,0 dosage,af.remark,af.created_by,af.created_date,af.updated_by,af.updated_date,\n" +
                "  afmas.cast_no,afmas.heat_code,afmas.frgd_lotno from wms_mtrl_change_mtrl_af af\n" +
                "  left join wms_mtrl_change_af_mas afmas on af.org_code = afmas.org_code and af.mtrl_change_code = afmas.mtrl_change_code and af.group_no = afmas.group_no\n" +
                ") t on a.mtrl_change_code =t.mtrl_change_code and a.org_code =t.org_code \n" +
                "left join bs_store s on s.store_code =a.store_code and s.org_code =a.org_code\n" +
                "left join bs_cust ct on ct.cust_code =a.cust_code \n" +
                "left join ims_dept d on d.dept_code =a.dept_code and d.org_code =a.org_code\n" +
                "left join ims_user u on u.user_code =a.audit_by  and u.org_code =a.org_code\n" +
                "left join bs_mtrl m on m.MTRL_CODE =t.mtrl_code and m.org_code = t.org_code\n" +
                "left join bs_mtrl_sku_hd sh on sh.sku_code = t.sku_code and sh.org_code = t.org_code\n" +
                "left join ims_user cu on cu.user_code =a.close_by\n" +
                "left join ims_org r on r.org_code =a.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = a.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = a.updated_by");
        setBaseSelectSql(select.toString());
    }

    /**
     * The base SQL has no named parameters, so nothing is bound here.
     */
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // The default order keeps the lines of each change and group together, puts before lines
        // (type 1) ahead of after lines (type 2), and then orders by material code.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("mtrl_change_code asc,group_no asc,mtrl_change_type asc,mtrl_code asc");
        }
    }
}
