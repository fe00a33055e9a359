/*
 * Read-only query model over transfer orders (wms_allot) that flattens each order into one row per
 * material line, with store, material, user and organization names. An optional lpn filter keeps
 * only orders that have a matching wms_allot_lpn row. A sub-model lists the LPN rows of one line.
 * Results default to descending allot_code when the caller gives no order.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 调拨单查询model
 */
@DataModel("wms/wmsAllotQuery")
public class WmsAllotQueryModel  extends QueryDataModel {

	public WmsAllotQueryModel() {

		this.setModelCode("wms_allot_query");
		this.setTableName("wms_allot");
		// The left join to wms_allot_mtrl yields one row per material line, and an order with no
		// lines still appears once with null line columns. The $@ … # segment holds the exists
		// filter on wms_allot_lpn, bound to the lpn parameter through $[lpn=lpn].
		this.setBaseSelectSql("select w.org_code,w.allot_code,w.src_store_code,w.to_org_code,w.to_store_code,\n"
				+ "w.allot_type,w.fl_rule,w.allot_stat,w.is_of_allot,w.allot_of_key,w.allot_of_value,\n"
				+ "w.unlpn_mtrl_tran,w.rcv_type,w.rcv_stat,w.rcv_bdate,w.rcv_edate,w.allot_sdate,w.allot_edate,\n"
				+ "w.allot_audit_stat,w.audit_by,w.audit_date,w.unaudit_by,w.unaudit_date,w.close_by,w.close_date,\n"
				+ "w.allot_src_type,w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date,wm.global_id,\n"
				+ "ss.store_name wms_src_store_name,ts.store_name wms_to_store_name,m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit ,m.mtrl_lev,\n"
				+ "wm.allot_qty ,wm.seq,wm.cmp_qty ,wm.uncmp_qty ,au.user_name audit_name,cu.user_name close_by_name,r.org_name ,vcn.created_name,vun.updated_name\n"
				+ "from wms_allot w\n"
				+ "left join bs_store ss on ss.org_code =w.org_code and ss.store_code =w.src_store_code \n"
				+ "left join bs_store ts on ts.org_code =w.to_org_code and ts.store_code =w.to_store_code \n"
				+ "left join wms_allot_mtrl wm on wm.org_code =w.org_code and wm.allot_code =w.allot_code \n"
				+ "left join bs_mtrl m on m.org_code =wm.org_code and m.mtrl_code =wm.mtrl_code \n"
				+ "left join ims_user au on au.user_code =w.audit_by \n"
				+ "left join ims_user cu on cu.user_code =w.close_by\n"
				+ "left join ims_org r on r.org_code =w.org_code \n"
				+ "left join vi_created_name vcn on vcn.user_code = w.created_by \n"
				+ "left join vi_updated_name vun on vun.user_code = w.updated_by \n"
				+ "where 1=1 \n"
				+ "$@and exists (select 1 from wms_allot_lpn where org_code =w.org_code and allot_code =w.allot_code $[lpn=lpn])# \n"
				);
		//辅助查询
		SubDataModel wmsAllotLpn=new SubDataModel("wms_allot_lpn");
		// Selects the LPN rows of one material line, keyed by org_code, allot_code and seq.
		wmsAllotLpn.setBaseSelectSql("select w.*,m.mtrl_lev,m.mtrl_name ,m.mtrl_desc ,m.munit ,r.org_name ,vcn.created_name,vun.updated_name\n"
				+ "from wms_allot_lpn w\n"
				+ "left join bs_mtrl m on m.org_code =w.org_code and m.mtrl_code =w.mtrl_code\n"
				+ "left join ims_org r on r.org_code =w.org_code \n"
				+ "left join vi_created_name vcn on vcn.user_code = w.created_by \n"
				+ "left join vi_updated_name vun on vun.user_code = w.updated_by  \n"
				+ "where 1=1 and w.org_code =:org_code and w.allot_code =:allot_code and w.seq =:seq\n");
		wmsAllotLpn.setOrderBy("global_id asc");
		this.add(wmsAllotLpn);
	}
	
	

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// The default sort applies only when the caller's order-by is null or empty, so an
		// explicit sort always wins.
		if(StringUtils.isEmpty(selectParams.getOrderBy())) {
			selectParams.setOrderBy("allot_code desc");
	    }
	}
}
