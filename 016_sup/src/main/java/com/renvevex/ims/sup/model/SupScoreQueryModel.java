/*
 * Builds a supplier delivery score report that groups purchase-order lines by material, supplier
 * and organization. For each group it totals ordered quantity, PO count, ASN count, back quantity,
 * and on-time versus late ASN quantities and counts, then derives an on-time rate percentage. The
 * constructor fixes the whole query once. beforeSelect runs before each query and binds the
 * allowed organization list and a default sort, and binds :sup_user_code for users linked to a
 * supplier, which the ${...} supplier condition refers to.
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

@DataModel("sup/supScoreQuery")
public class SupScoreQueryModel extends QueryDataModel
{
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	public SupScoreQueryModel()
	{
		setModelCode("sup_score_query");
		setTableName("sup_po_mtrl_dt");

		// rn numbers the ASN lines of each PO line, so only rn null or 1 adds PO quantity, count
		// and back quantity: a PO line of 100 shipped on two ASNs adds 100, not 200. ASN quantity
		// counts as reached when received by the required date or when no required date is set.
		// sup_reach_rate takes back quantity off the late quantity first: ordered 200, reached
		// 150, late 5, back 20 gives (150+5-20)*100/200 = 67.5. A zero ordered total divides by 1.
		setBaseSelectSql("with temp_sup as("
				+ "\nselect cast(row_number() over(order by 1) as varchar(20))  global_id,"
				+ "\nsum(case when ad.rn is null or ad.rn=1 then pd.m_qty else 0 end) sup_po_m_qty ,"
				+ "\ncount(case when ad.rn is null or ad.rn=1 then p.po_code end) sup_po_count,"
				+ "\ncount(h.asn_code) sup_asn_count,"
				+ "\nsum(case when h.rec_cfm_date is not null and h.rec_cfm_date <=pd.req_date then ad.m_qty when pd.req_date is null then ad.m_qty when ad.m_qty is null then 0 else 0 end) sup_asn_reach_qty,"
				+ "\nsum(case when h.rec_cfm_date is not null and h.rec_cfm_date <=pd.req_date then 0 when pd.req_date is null then 0 when ad.m_qty is null then 0 else ad.m_qty end) sup_asn_noreach_qty, "
				+ "\nsum(case when ad.rn is null or ad.rn=1 then pd.po_back_qty else 0 end) sup_back_qty,"
				+ "\ncount(case when h.rec_cfm_date is not null and h.rec_cfm_date <=pd.req_date then h.asn_code when pd.req_date is null then h.asn_code else null end) "
				+ "\nsup_asn_reach_count,"
				+ "\ncount(case when h.rec_cfm_date is not null and h.rec_cfm_date <=pd.req_date then null when pd.req_date is null then null else h.asn_code end) "
				+ "\nsup_asn_noreach_count,"
				+ "\nm.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit,sup.sup_code ,sup.sup_name ,r.org_code,r.org_name "
				+ "\nfrom sup_po_mtrl_dt pd "
				+ "\ninner join sup_po_hd p on p.org_code =pd.org_code and p.po_code =pd.po_code "
				+ "\nleft join (select a.*, row_number() over(partition by a.org_code, a.po_code, a.po_seq order by a.asn_code) rn from sup_asn_mtrl_dt a) ad on ad.org_code =pd.org_code and ad.po_code =pd.po_code and ad.po_seq =pd.seq "
				+ "\nleft join sup_asn_hd h on h.org_code =ad.org_code and h.asn_code =ad.asn_code "
				+ "\nleft join bs_mtrl m on m.org_code =pd.org_code and m.mtrl_code =pd.mtrl_code"
				+ "\nleft join bs_sup sup on sup.sup_code =p.sup_code "
				+ "\nleft join ims_org r on r.org_code =pd.org_code "
			    + "\nwhere 1=1 and pd.org_code in(:org_power_list) "
				+ "\n$[sup.sup_code =sup_code]"
				+ "\n$[m.mtrl_code =mtrl_code]"
				+ "\n$[m.mtrl_name =mtrl_name]"
				+ "\n$[r.org_code =org_code]"
				+ "\n${and exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= p.sup_code and bs_sup_acc.user_code=:sup_user_code) }"
				+ "\ngroup by m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit,sup.sup_code ,sup.sup_name,r.org_code,r.org_name"
				+ "\n)"
				+ "\nselect  s.*,round((case when s.sup_asn_noreach_qty-sup_back_qty>=0 then s.sup_asn_reach_qty "
                 + "\nelse s.sup_asn_reach_qty+s.sup_asn_noreach_qty-sup_back_qty end)*100/(case when sup_po_m_qty=0 then 1 else sup_po_m_qty end),2) sup_reach_rate "
                 + "\nfrom temp_sup s");


	}

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams)
	{
		// Fills :org_power_list for the pd.org_code in(...) condition, limiting rows to
		// organizations the user may select.
		fixedParams.setObject("org_power_list",this.authorityHelper.getWhereOrgList("select"));
		// The default sort applies only when the caller supplied none.
		if(StringUtils.isEmpty(selectParams.getOrderBy())){
			selectParams.setOrderBy("org_code asc,sup_code asc,mtrl_code asc");
		}
		// Supplier accounts only see their own suppliers' data
		String sql="select 1 from bs_sup_acc where bs_sup_acc.user_code=:user_code ";
		// Any bs_sup_acc row for the current user marks that user as a supplier account.
		DataRow p=DataRowImpl.create();
    	p.setString("user_code", fixedParams.getString("current_user_code"));
    	boolean hasData=masterDaoHelper.hasData(sql, p);
		// For other users the key is removed rather than left as is, so no earlier value stays
		// bound to :sup_user_code.
		if (hasData) {
			fixedParams.setString("sup_user_code", fixedParams.getString("current_user_code"));
		} else {
			fixedParams.remove("sup_user_code");
		}
	}
}
