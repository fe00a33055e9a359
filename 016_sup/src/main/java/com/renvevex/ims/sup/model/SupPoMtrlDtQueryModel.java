/*
 * Read-only query over purchase-order material detail lines from sup_po_mtrl_dt. Each line is
 * joined to its header, supplier, material, org and creator/updater names, and its receipt rate
 * and unreceived quantity are computed. beforeSelect sets a default order and, by looking up
 * bs_sup_acc, decides whether the current user is a supplier account; the select SQL provider then
 * limits such users to lines whose header supplier is linked to them.
 */
package com.renvevex.ims.sup.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("sup/supPoMtrlDtQuery")
public class SupPoMtrlDtQueryModel extends QueryDataModel {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    private final String USER_NAME_ = "__user_name__";

    public SupPoMtrlDtQueryModel(){
        setModelCode("sup_po_mtrl_dt_query");
        setTableName("sup_po_mtrl_dt");
        // sup_ro_rate is ro_qty * 100 / m_qty, rounded to 2 places, with divisor 1 when m_qty is
        // 0. For example, ro_qty 30 and m_qty 40 give 75.00, while ro_qty 5 and m_qty 0 give
        // 500.00. sup_not_ro_qty is m_qty - ro_qty.
        setBaseSelectSql("select d.*,sup.sup_code,sup.sup_name ,h.sup_po_stat ,h.po_re_msg ,h.po_de_stat ,\n" +
                "m.mtrl_name ,m.mtrl_desc ,m.munit,\n" +
                "round(d.ro_qty*100/(case when d.m_qty=0 then 1 else d.m_qty end),2) sup_ro_rate,\n" +
                "(d.m_qty -d.ro_qty) sup_not_ro_qty,\n" +
                "h.created_date sup_po_created_date,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name\n" +
                "from sup_po_mtrl_dt d \n" +
                "left join sup_po_hd h on h.org_code =d.org_code and h.po_code =d.po_code \n" +
                "left join bs_sup sup on sup.sup_code=h.sup_code \n" +
                "left join bs_mtrl m on m.org_code =d.org_code and m.mtrl_code =d.mtrl_code\n" +
                "left join ims_org r on r.org_code =d.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = d.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = d.updated_by\n");
        this.setBaseSelectSqlProvider(eventObject -> {
            String userName;
            if (eventObject.getFixedParams().exists(USER_NAME_)) {
                userName = eventObject.getFixedParams().getString(USER_NAME_);
            } else {
                userName = "";
            }

            StringBuilder stringBuilder = new StringBuilder(this.getBaseSelectSql());
            if (userName.length() > 0) {
                // The filter matches on the header's sup_code (alias h). It uses "where" because
                // the base SQL has no WHERE clause.
                stringBuilder.append(" where exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= h.sup_code and bs_sup_acc.user_code=:current_user_code)");
                return stringBuilder.toString();
            } else {
                return this.getBaseSelectSql();
            }
        });
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));

        // The default sort applies only when the caller gives no order.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("org_code asc,po_code asc,seq asc");
        }
        //判断用户在供应商表里是否存在
        String sql = "select 1 from bs_sup_acc where bs_sup_acc.user_code=:user_code ";
        // The marker gets current_user_code when the user has any bs_sup_acc row; otherwise it is
        // empty and the provider returns the unfiltered SQL.
        DataRow p = DataRowImpl.create();
        p.setString("user_code", fixedParams.getString("current_user_code"));
        boolean hasData = masterDaoHelper.hasData(sql, p);
        if (hasData) {
            fixedParams.setString(USER_NAME_, fixedParams.getString("current_user_code"));
        } else {
            fixedParams.setString(USER_NAME_, "");
        }
    }
}
