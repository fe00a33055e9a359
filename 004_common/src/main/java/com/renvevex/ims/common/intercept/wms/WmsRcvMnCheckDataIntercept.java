/*
 * Checks receiving documents for the wms_rcv_mn model. The class supplies key columns and a query
 * that unions wms_mn documents with bs_mo orders under one doc_code. Its check runs the parent's
 * checks first and then adds two flag checks, each switched on by a bit of the check_type mask.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsRcvMnCheckDataIntercept extends AbstractCheckDataIntercept{

	@Autowired
	private CheckHelper checkHelper;

	@Autowired
	private MessageHelper messageHelper;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	@Autowired
	private MasterDaoHelper masterDaoHelper;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private BsLpnStockService bsLpnStockService;


	@Override
	public String getModelCode() {
		return "wms_rcv_mn";
	}

	@Override
	public String[] getKeyColumns(DataRow params) {
		// These two columns match the :org_code and :doc_code parameters the query below binds.
		return new String[]{"org_code","doc_code"};
	}

	@Override
	public String getSql(DataRow params) {
		// Only bs_mo rows supply real is_over and is_cancel values; wms_mn rows get null there.
		// bs_mo rows also get wave_ref_type 10 and pmn_audit_stat 2 as constants.
		return "with tmp_pmn as (\n"
				+ "  select org_code,pmn_type wave_ref_type,pmn_code doc_code,prod_code,cust_code,\n"
				+ "    ref_pmn_code,rcv_type,rcv_stat,null is_over,null is_cancel,pmn_audit_stat\n"
				+ "  from wms_mn \n"
				+ "  where org_code=:org_code \n"
				+ "  union all \n"
				+ "  select a.org_code,10 wave_ref_type,a.mo_code doc_code,a.prod_code,a.cust_code,\n"
				+ "    a.erp_mo ref_pmn_code,a.rcv_type,a.rcv_stat,a.is_over,a.is_cancel,2 pmn_audit_stat\n"
				+ "  from bs_mo a \n"
				+ "  where a.org_code=:org_code\n"
				+ ")\n"
				+ "select * \n"
				+ "from tmp_pmn where org_code=:org_code and doc_code=:doc_code\n";

	}

	@Override
	public void check(DataRow params, DataRow dataRow) {
		// The parent's checks run first, so their failures are raised before the cancel and
		// complete flags are examined.
		super.check(params, dataRow);
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

		// With no record, only the parent's checks apply.
		if( null != dataRow) {
			// 已取消
			if(CoreUtils.bitIsSet(checkType, 512) && "y".equals(dataRow.getString("is_cancel"))) {
				// The flag must equal lowercase "y" exactly; "Y" or null passes.
				String message = this.messageHelper.getAsFormat("wms.msg.1320", new Object[]{dataRow.getObject("doc_code")});
				throw new BusinessException(message);
			}

			//已经收完
			if(CoreUtils.bitIsSet(checkType, 1024) && "y".equals(dataRow.getString("is_over"))) {

				// Bit 1024 rejects a document whose is_over is "y" and reports its doc_code in
				// wms.msg.1321.
				String message = this.messageHelper.getAsFormat("wms.msg.1321", new Object[]{dataRow.getObject("doc_code")});
				throw new BusinessException(message);
			}
		}
	}

}
