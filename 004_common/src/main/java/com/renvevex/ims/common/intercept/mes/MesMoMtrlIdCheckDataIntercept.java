/*
 * Describes the mes_mo_mtrl_ld lookup, keyed by org_code, mo_code and dev_code. When bit 4096 of
 * check_type is set, check runs its own query to confirm that the device has suitable material
 * loaded. That query is bound from params after a date cutoff is added to them. A failed query
 * result raises the assertion message with the three keys.
 */
package com.renvevex.ims.common.intercept.mes;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 检验信息是否符合要求拦截器
 */
public class MesMoMtrlIdCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	private CheckHelper checkHelper;
	
	@Autowired
	private MessageHelper messageHelper;
	
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	
	public String getModelCode() {
		return "mes_mo_mtrl_ld";
	}

	public String[] getKeyColumns(final DataRow params) {
		String[] keyColumnArr=new String[] {
			"org_code",
			"mo_code",
			"dev_code"
		};
		return keyColumnArr;
	}

	public String getSql(final DataRow params) {
		return "select * from mes_mo_mtrl_ld x where \n"
				+ " x.org_code =:org_code\n"
				+ " and x.mo_code =:mo_code\n"
				+ " and x.dev_code = :dev_code";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		BigInteger checkType=CoreUtils.getBigInteger(params,"check_type");
		
		// 设备上须有近180天内在线、已做备料QC且QC结果不为1/2的材料
		if(CoreUtils.bitIsSet(checkType, 4096L)) {
			// The query matches loaded rows (ld_stat 1) of materials whose bs_mtrl mg_type is 1.
			// Each row must be load-QC'd ('y'), have a QC result other than 1 or 2 or none at all,
			// and be no older than :date. The rows are grouped per device.
			String sql="select x.dev_code,y.dev_name \n "
					+ " from mes_mo_mtrl_ld x \n   "
					+ " left join bs_dev y on x.dev_code=y.dev_code and x.org_code=y.org_code \n "
					+ " where x.org_code=:org_code\n " 
					+ " and x.mo_code=:mo_code \n "
					+ " and x.ld_stat=1 \n "
					+ " and exists (select 1 from bs_mtrl bm where x.org_code=bm.org_code and x.mtrl_code=bm.mtrl_code and bm.mg_type=1) \n "
					+ " and x.is_ld_qc='y' and (x.ld_qc_qlty not in (1,2) or x.ld_qc_qlty is null)" 
					+ " and x.ld_date >=:date\n "
					+ " and x.dev_code = :dev_code\n "
					+ " group by x.dev_code,y.dev_name";
			// Sets the cutoff to 180 days before the server's current time. This puts a date key
			// into the caller's params row, which the caller will see afterwards.
			params.setObject("date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
			Boolean hasData=masterDaoHelper.hasData(sql, params);
			// Fails unless the query returns at least one row. The message carries org_code,
			// mo_code and dev_code from params.
			BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.0776",new Object[] {params.getString("org_code"),params.getString("mo_code"),params.getString("dev_code")}));
		}
	}

}
