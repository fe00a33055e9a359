/*
 * Warns about production orders whose finished goods have store confirmations not yet done.
 * temp_scfm collects distinct store-confirmation headers with is_scfm 'n' that belong to receipt
 * orders with rosrc_type 4 updated since :six_moth_before_date and that carry a mo_code. The outer
 * query joins the detail rows and groups them per header, store and qc_scfm_stat, so lpn_num
 * counts detail rows and lpn_qty sums their quantities. beforeSelect binds the six-month cutoff.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("wms/wmsProdNotInstoreWarnBoard")
public class WmsProdNotInstoreWarnBoardModel extends QueryDataModel {

	@Autowired
	private MasterDaoHelper masterDaoHelper;

	public WmsProdNotInstoreWarnBoardModel() {
		this.setModelCode("wms_prod_not_instore_warn_board");
		// Grouping includes a.global_id, so one header yields one row per store and QC status.
		// Order, customer, schedule and line data are left-joined, so a missing match yields nulls
		// rather than dropping the row.
		this.setBaseSelectSql(
				"select * from (with temp_scfm as (\n" + 
				"select distinct a.scfm_code,a.org_code,d.mo_code,a.created_date,a.global_id \n" + 
				"from wms_store_cfm_hd a\n" + 
				"inner join wms_ro_hd c on c.org_code =a.org_code and a.ro_code =c.ro_code\n" + 
				"inner join wms_ro_mtrl_dt d on d.org_code =a.org_code and a.mtrl_code=d.mtrl_code and c.ro_code = d.ro_code\n" + 
				"where c.updated_date >= :six_moth_before_date \n" + 
				"and a.is_scfm=N'n' \n" + 
				"and c.rosrc_type = 4\n" + 
				"and d.mo_code is not null\n" + 
				")\n" + 
				"select \n" + 
				"a.global_id,a.org_code ,c.mo_code,e.cust_code ,e.cust_name ,d.mtrl_code prod_code,d.mtrl_name prod_name,\n" + 
				"d.mtrl_desc prod_desc,h.store_code ,h.store_name,b.qc_scfm_stat ,count(1) lpn_num,\n" + 
				"sum(lpn_qty) lpn_qty ,c.p_qty,f.pbdate ,f.pedate,g.pl_code ,g.pl_name ,c.mo_stat,c.mo_type,\n" + 
				"c.mo_mp_stat,a.created_date from temp_scfm a\n" + 
				"inner join wms_store_cfm_dt b on b.org_code =a.org_code and a.scfm_code=b.scfm_code\n" + 
				"left join bs_mo c on c.org_code =a.org_code and a.mo_code=c.mo_code\n" + 
				"left join bs_mtrl d on d.org_code =a.org_code and c.prod_code=d.mtrl_code\n" + 
				"left join bs_cust e on c.cust_code=e.cust_code\n" + 
				"left join bs_mo_sched f on f.org_code =a.org_code and c.mo_code=f.mo_code\n" + 
				"left join bs_pl g on g.org_code =a.org_code and f.pl_code=g.pl_code\n" + 
				"left join bs_store h on h.org_code =a.org_code and b.store_code=h.store_code\n" + 
				"group by a.global_id ,c.mo_code,e.cust_code ,e.cust_name ,d.mtrl_code,d.mtrl_name,d.mtrl_desc,h.store_code ,h.store_name,b.qc_scfm_stat ,c.p_qty,f.pbdate ,f.pedate,g.pl_code ,g.pl_name ,c.mo_stat,c.mo_type,c.mo_mp_stat,a.created_date,a.org_code) wms_prod_not_instore_warn_board\n");

		this.setTableName("wms_store_cfm_hd");
	}

	
	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// Six calendar months before server time. The value is bound to the filter on the receipt
		// order's updated_date.
		Date sixMothBeforeDate = CoreUtils.beforeOfMonth(this.masterDaoHelper.getServerDateTime(), 6);
		fixedParams.setDate("six_moth_before_date", sixMothBeforeDate);
	}
}
