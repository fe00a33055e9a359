package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.Objects;

public class QcClService extends BaseService {

	
	/**
	 * Resets expired inspection levels of the item's first matching qc_mtrl_lev row. The lookup
	 * order is customer-specific, then supplier-specific, then the general row with
	 * lev_target_type 0.
	 */
	private void qcMtrlLevReset(DataRow dataRow, Integer lauType) {
		String selSql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,"
		+ "qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid "
		+ "from qc_mtrl_lev where is_valid ='y' and org_code = :org_code and mtrl_code = :mtrl_code and lau_type =:lau_type ";
		DataRow para = DataRowImpl.create();
		para.setString("org_code", DataRowUtils.getStringOrOld(dataRow,"org_code"));
		para.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow,"mtrl_code"));
		para.setInt("lau_type", lauType);
		DataTable mltTabs = new DataTable();
		boolean select = true;
		if ((dataRow.existsAndNotEmpty("cust_code") || dataRow.existsAndNotEmpty("old_cust_code")) && select) {//品目检验水平按客户的优先级高
			selSql = selSql + " and lev_target_type = :lev_target_type and lev_target_value =:lev_target_value ";//根据客户
			para.setInt("lev_target_type", 2);
			para.setString("lev_target_value", DataRowUtils.getStringOrOld(dataRow,"cust_code"));
			mltTabs = masterDaoHelper.select(selSql, para); 
			// Clearing the flag skips the supplier lookup. So an empty customer result goes
			// straight to the general row, never to the supplier row.
			select = false;
		}
		if ((dataRow.existsAndNotEmpty("sup_code") || dataRow.existsAndNotEmpty("old_sup_code")) && select) {
			selSql = selSql + " and lev_target_type = :lev_target_type and lev_target_value =:lev_target_value ";//根据供应商
			para.setInt("lev_target_type", 1);
			para.setString("lev_target_value", DataRowUtils.getStringOrOld(dataRow,"sup_code"));
			mltTabs = masterDaoHelper.select(selSql, para);
		}
		if (mltTabs.isEmpty()) {//品目检验水平不存在
			selSql = "select org_code,mtrl_code,seq,lau_type,lev_target_type,lev_target_value,is_sts_qc,"
			+ "qc_lev105e,qc_lev_date105e,qc_lev1916,qc_lev_date1916,lev_works_days,is_valid "
			+ "from qc_mtrl_lev where is_valid ='y' and org_code = :org_code and mtrl_code = :mtrl_code and lau_type =:lau_type and lev_target_type = 0 ";
			// Parameters are rebuilt and the SQL restated because the earlier branches appended
			// target-type conditions.
			para = DataRowImpl.create();
			para.setString("org_code", DataRowUtils.getStringOrOld(dataRow,"org_code"));
			para.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow,"mtrl_code"));
			para.setInt("lau_type", lauType);
			mltTabs = masterDaoHelper.select(selSql, para);
		}
		if (mltTabs.isEmpty()) {//品目检验水平不存在
			return ;
		}
		// Only the first row is used when several match.
		DataRow mlt = mltTabs.get(0);
		DataRow rs = DataRowImpl.create();
		boolean isQcIf = false;//判断是否更新
		// A null, zero or negative lev_works_days means levels never expire.
		if (mlt.existsAndNotEmpty("lev_works_days") && mlt.getLong("lev_works_days")>0) {//品目检验水平有设置生效天数
			rs.setObject("old_org_code", mlt.getString("org_code"));
			rs.setObject("old_mtrl_code", mlt.getString("mtrl_code"));
			rs.setObject("old_seq", mlt.getLong("seq"));
			int days = 0;
			if (mlt.existsAndNotEmpty("qc_lev_date105e")) {
				days = DateTimeUtils.daysBetween(mlt.getDate("qc_lev_date105e"),
						masterDaoHelper.getServerDateTime());
				// With lev_works_days 30 and a 105e date 30 days back, days is 30, so level 3
				// becomes 1. The date is restamped to now, which restarts the count.
				if (
					days >= mlt.getLong("lev_works_days") 
					&& mlt.getInt("qc_lev105e") == 3) {
					rs.setObject("old_qc_lev105e", 3);
					rs.setObject("qc_lev105e", 1);
					rs.setObject("old_qc_lev_date105e", mlt.getDate("qc_lev_date105e"));
					rs.setObject("qc_lev_date105e", masterDaoHelper.getServerDateTime());
					isQcIf = true;
				}
			}
			if (mlt.existsAndNotEmpty("qc_lev_date1916")) {
				days = DateTimeUtils.daysBetween(mlt.getDate("qc_lev_date1916"),
						masterDaoHelper.getServerDateTime());
				// Any 1916 level above 7 is capped at 7 after expiry.
				if (days >= mlt.getLong("lev_works_days") 
						&& mlt.getInt("qc_lev1916") > 7) {
					rs.setObject("old_qc_lev1916", mlt.getObject("qc_lev1916"));
					rs.setObject("qc_lev1916", 7);
					rs.setObject("old_qc_lev_date1916", mlt.getDate("qc_lev_date1916"));
					rs.setObject("qc_lev_date1916", masterDaoHelper.getServerDateTime());
					isQcIf = true;
				}
			}
			// Nothing is written when neither level expired.
			if (isQcIf) {
				masterDaoHelper.updateTable("qc_mtrl_lev", rs);
			}
		}
	}
	
	
	private void insertLog(DataRow dataRow,  DataRow updateParams, String remark) {
		DataRow rs = new DataRowImpl();
		rs.setString("log_type", "m");
		rs.setObject("log_data", updateParams);
		rs.setString("doc_code", 
				CoreUtils.getColumnValue(dataRow, new String[] { "cl_code" }));
		rs.setString("remark", remark);
		masterDaoHelper.insertImsLog(rs);
	}
	
	private boolean rowIsValid(DataRow dataRow){
		// Only a lowercase "y" counts as valid.
		return dataRow.existsAndNotEmpty("is_valid") 
				&& Objects.equals("y", dataRow.getString("is_valid"));
	}
	
}
