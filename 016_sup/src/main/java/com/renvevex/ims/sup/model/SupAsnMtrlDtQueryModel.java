/*
 * Serves a read-only query of ASN material lines, registered under the path sup/supAsnMtrlDtQuery.
 * Each result row joins the ASN header with its detail line, material, supplier, delivery location
 * and organisation, plus the box count and box quantity for that material. beforeSelect fills
 * fixedParams with the permitted organisations, a default sort and a "__user_name__" marker. The
 * SQL provider then reads that marker when building the statement. If the marker is non-empty, the
 * query is further limited to suppliers linked to the current user in bs_sup_acc.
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

@DataModel(
    value = "sup/supAsnMtrlDtQuery"
)
public class SupAsnMtrlDtQueryModel extends QueryDataModel {
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    /**
     * This key has the same text as the literal that both the provider and beforeSelect use.
     */
    private final String USER_NAME_ = "__user_name__";

    public SupAsnMtrlDtQueryModel() {
        this.setModelCode("sup_asn_mtrl_dt_query");
        this.setTableName("sup_asn_hd");
        // The temp_box CTE counts box registrations and sums their m_qty per organisation, ASN and
        // material. Several $[...] filters are repeated inside it so the totals are restricted the
        // same way as the outer rows. The outer CASE expressions turn a missing temp_box match
        // into 0. For example, an ASN line whose material was never boxed shows box_count 0 and
        // box_m_qty 0 instead of null.
        this.setBaseSelectSql("with temp_box as(\nselect h.org_code ,h.asn_code,r.mtrl_code,count(1) box_count,sum(r.m_qty ) box_m_qty \nfrom sup_asn_hd h\nleft join sup_asn_box b on b.org_code=h.org_code and b.asn_code=h.asn_code \nleft join sup_box_reg r on  r.box_code =b.box_code \nwhere 1=1 \nand h.org_code in(:org_power_list) \n$[h.org_code=org_code]\n$[h.asn_code =asn_code]\n$[h.created_date =created_date]\n$[h.sup_code=sup_code]\n$[h.is_audit=is_audit]\n$[r.mtrl_code=mtrl_code]\ngroup by h.org_code  ,h.asn_code,r.mtrl_code \n)\nselect h.*,d.seq ,d.m_qty ,d.sup_mtrl_code ,d.po_code ,d.po_seq ,m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit ,s.sup_name ,l.dn_loc ,\ncase when bx.box_m_qty is null then 0 else bx.box_m_qty end box_m_qty,\ncase when bx.box_count is null then 0 else bx.box_count end box_count,\nr.org_name ,vcn.created_name,vun.updated_name\nfrom sup_asn_hd h \nleft join sup_asn_mtrl_dt d on h.org_code =d.org_code and h.asn_code =d.asn_code \nleft join bs_mtrl m on m.org_code =d.org_code and m.mtrl_code =d.mtrl_code \nleft join bs_sup s on s.sup_code =h.sup_code \nleft join bs_dn_loc l on l.org_code =h.org_code and l.dn_loc_code =h.dn_loc_code \nleft join temp_box bx on bx.org_code=h.org_code and bx.asn_code=h.asn_code and bx.mtrl_code=d.mtrl_code \nleft join ims_org r on r.org_code =h.org_code \nleft join vi_created_name vcn on vcn.user_code = h.created_by \nleft join vi_updated_name vun on vun.user_code = h.updated_by \nwhere 1=1  \n$[h.org_code=org_code]\n$[h.asn_code =asn_code]\n$[d.seq =seq]\n$[d.po_code =po_code]\n$[h.created_date =created_date]\n$[h.sup_code=sup_code]\n$[h.is_audit=is_audit]\n$[d.mtrl_code=mtrl_code]");
        // The base SQL already ends in "where 1=1" plus filters, so the supplier restriction is
        // appended with "and". If "__user_name__" was never set, the lookup falls back to "", and
        // the unfiltered base SQL is returned.
        this.setBaseSelectSqlProvider((eventObject) -> {
            String userName = eventObject.getFixedParams().exists("__user_name__") ? eventObject.getFixedParams().getString("__user_name__") : "";
            StringBuilder stringBuilder = new StringBuilder(this.getBaseSelectSql());
            if (userName.length() > 0) {
                stringBuilder.append(" and exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= h.sup_code and bs_sup_acc.user_code=:current_user_code)");
                return stringBuilder.toString();
            } else {
                return this.getBaseSelectSql();
            }
        });
    }

    /**
     * This must fill org_power_list, because the CTE binds :org_power_list unconditionally.
     */
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        fixedParams.setObject("org_power_list", this.authorityHelper.getWhereOrgList("select"));
        // The caller's sort is kept whenever one is given. The org/ASN/line order is used only
        // when the orderBy is empty.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("org_code asc,asn_code asc,seq asc");
        }

        // Any bs_sup_acc row for the current user marks them as a supplier account. For example,
        // if user U1 has such a row, the marker becomes U1 and the provider adds the EXISTS
        // filter. A user with no row gets "" and sees every ASN in the permitted organisations.
        String sql = "select 1 from bs_sup_acc where bs_sup_acc.user_code=:user_code ";
        DataRow p = DataRowImpl.create();
        p.setString("user_code", fixedParams.getString("current_user_code"));
        boolean hasData = this.masterDaoHelper.hasData(sql, p);
        if (hasData) {
            fixedParams.setString("__user_name__", fixedParams.getString("current_user_code"));
        } else {
            fixedParams.setString("__user_name__", "");
        }

    }
}
