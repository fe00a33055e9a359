/*
 * Holds the base select over bs_mn_lpn_qc, covering the outgoing, online and incoming QC columns
 * plus the audit fields.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.web.util.BaseService;

public class BsMnLpnQcService extends BaseService{
	
	public static String queryBsMnLpnQcSql(){
		// The trailing where 1=1 lets callers append and-conditions directly.
		String sql = " select w.global_id,w.mn_inc,w.out_qc_code,w.out_qc_stat,w.out_qc_by,w.out_qc_date,w.is_online_chk,w.online_chk_qty,w.online_chk_qlty,w.online_bad_reason,w.online_chk_by," + 
						"w.online_chk_date,w.in_qc_code,w.in_qc_stat,w.in_qc_by,w.in_qc_date,w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date from" + 
						" bs_mn_lpn_qc w  where 1=1 ";
		return sql;
	}

}
