/*
 * Reads the maintenance items defined for a device model and cycle type, and attaches each item's
 * image rows from ims_atts. queryDevSpotCheckMtPj builds on the shared base query, then runs the
 * attachment query once for each item. getEamDevMjAtts runs the same attachment query for a single
 * item.
 */
package com.renvevex.ims.common.service.eam.devmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

public class EamDevMtService extends BaseService {
	/**
	 * The base query ends in "where 1=1 " so that callers can append conditions starting with
	 * "and". The inner join keeps only items whose eam_dev_mt_hd header row exists.
	 */
	private String queryEamDevMtPjSql() {
		String strSql = ""
				+ "select w.*  ,md.dmd_name, md.dmd_type  FROM eam_dev_mt_pj w "
				+ " inner join eam_dev_mt_hd h on w.org_code = h.org_code and w.dmd_code=h.dmd_code and w.uk_cyc_type=h.uk_cyc_type "
				+ " left join bs_dev_md md on w.org_code=md.org_code and w.dmd_code=md.dmd_code "
				+ " where 1=1 ";
		return strSql;
	}

	/**
	 * 查询点检保养项目清单，每个项次附带其图片
	 * 
	 * @param dataRow
	 * @return
	 */
	public DataTable queryDevSpotCheckMtPj(DataRow dataRow) {
		checkHelper.checkParams(dataRow, new String[] { "dmd_code", "org_code", "uk_cyc_type" }, 3L);
		String strSql = queryEamDevMtPjSql();
		strSql += "and w.org_code=:org_code and w.dmd_code=:dmd_code and w.uk_cyc_type=:uk_cyc_type";
		DataTable dtPj = masterDaoHelper.select(strSql, dataRow);
		// Declares dt_atts as a table-typed column, so each item row can hold its own nested
		// attachment table.
		ColumnAttribute caAtt = new ColumnAttribute("dt_atts", "dataTable");
		dtPj.setColumnAttribute(caAtt);
		if (dtPj.isNotEmpty()) {
			strSql = "select ims_atts.*  from ims_atts\n"
					+ " join eam_dev_mt_pj on eam_dev_mt_pj.global_id=ims_atts.att_ref_id "
					+ "where eam_dev_mt_pj.org_code=:org_code and eam_dev_mt_pj.dmd_code=:dmd_code "
					+ " and eam_dev_mt_pj.uk_cyc_type=:uk_cyc_type and eam_dev_mt_pj.pj_code=:pj_code ";

			for (DataRow dsPjRow : dtPj.getRows()) {
				// The item row itself supplies the bound values, because w.* carries org_code,
				// dmd_code, uk_cyc_type and pj_code. N items cost N extra queries.
				DataTable attsDt = masterDaoHelper.select(strSql,dsPjRow);
				if (attsDt.isNotEmpty()) {
					dsPjRow.setObject("dt_atts", attsDt);
				} else {
					// An empty table is stored instead, so every item row ends up with a dt_atts
					// table.
					dsPjRow.setObject("dt_atts", new DataTable());
				}
			}

		}
		return dtPj;
	}
	
	/**
	 * 通过项次查询图片
	 * @param params
	 * @return
	 */
	public DataTable getEamDevMjAtts(DataRow params) {
		checkHelper.checkParams(params, new String[] { "dmd_code", "org_code", "uk_cyc_type","pj_code" }, 3L);
		String strSql = "select ims_atts.*  from ims_atts\n"
				+ " join eam_dev_mt_pj on eam_dev_mt_pj.global_id=ims_atts.att_ref_id "
				+ "where eam_dev_mt_pj.org_code=:org_code and eam_dev_mt_pj.dmd_code=:dmd_code "
				+ " and eam_dev_mt_pj.uk_cyc_type=:uk_cyc_type and eam_dev_mt_pj.pj_code=:pj_code ";		
		DataTable dtAtts = masterDaoHelper.select(strSql,params);
		return dtAtts;
	}
	
}
