/*
 * Checks a label rule header's label_type against the value each check_type bit expects, and
 * blocks changes to a rule that org parameters reference. Bits 512 to 65536 and bit 262144 each
 * hand the row to checkHelper.checkStat with one expected label_type. Bit 131072 instead queries
 * bs_org_prm. Every test is skipped when data_row is null.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class BsLabelRuleHdCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	private CheckHelper checkHelper;

	@Autowired
	private MasterDaoHelper masterDaoHelper;
	
	@Override
	public String getModelCode() {
		return "bs_label_rule_hd";
	}
	
	@Override
	public void check(DataRow params, DataRow data_row) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

		// Bit values double from 512 to 65536 and map to label types 1 to 8, so 4096 expects 4. A
		// row without label_type skips all of these tests.
		if (CoreUtils.bitIsSet(checkType, 512L) && data_row != null && data_row.exists("label_type")) {
			checkHelper.checkStat(data_row, "label_rule_code", "label_type", 1);
		}
		if (CoreUtils.bitIsSet(checkType, 1024L) && data_row != null && data_row.exists("label_type")) {
			checkHelper.checkStat(data_row, "label_rule_code", "label_type", 2);
		}
		if (CoreUtils.bitIsSet(checkType, 2048L) && data_row != null && data_row.exists("label_type")) {
			checkHelper.checkStat(data_row, "label_rule_code", "label_type", 3);
		}
		if (CoreUtils.bitIsSet(checkType, 4096L) && data_row != null&& data_row.exists("label_type") ) {
				checkHelper.checkStat(data_row, "label_rule_code", "label_type", 4);
		}
		if (CoreUtils.bitIsSet(checkType, 8192L) && data_row != null && data_row.exists("label_type")) {
			checkHelper.checkStat(data_row, "label_rule_code", "label_type", 5);
		}
		if (CoreUtils.bitIsSet(checkType, 16384L) && data_row != null && data_row.exists("label_type")) {
			checkHelper.checkStat(data_row, "label_rule_code", "label_type", 6);
		}
		if (CoreUtils.bitIsSet(checkType, 32768L) && data_row != null && data_row.exists("label_type")) {
			checkHelper.checkStat(data_row, "label_rule_code", "label_type", 7);
		}
		if (CoreUtils.bitIsSet(checkType, 65536L) && data_row != null && data_row.exists("label_type")) {
			checkHelper.checkStat(data_row, "label_rule_code", "label_type", 8);
		}
		// Bit 262144 expects label type 10. No bit in this method asks for type 9, and 131072 is
		// used for the reference check below.
		if (CoreUtils.bitIsSet(checkType, 262144L) && data_row != null && data_row.exists("label_type") ) {
				checkHelper.checkStat(data_row, "label_rule_code", "label_type", 10);
		}
		/**
		 * 标签规则被组织参数引用时不允许修改
		 */
		if (CoreUtils.bitIsSet(checkType, 131072L) && data_row != null ) {
			// Matches any of the listed org parameter codes whose value equals the rule code. The
			// list is bound to :codes for the in clause.
			String sql = 
					"select org_prm_value from bs_org_prm\n"
					+"where org_prm_code in (:codes) and org_prm_value=:label_rule_code";
			// Six org parameter codes are listed; a reference from any one of them blocks the
			// change.
			List<String> codes = new ArrayList<String>(16);
			codes.add("bsp013");
			codes.add("bsp016");
			codes.add("bsp018");
			codes.add("bsp025");
			codes.add("bsp027");
			codes.add("bsp029");
			// A separate parameter row binds only the rule code taken from data_row and the code
			// list, so nothing else from params reaches this query.
			DataRow inParams = new DataRowImpl();
			inParams.setObject("label_rule_code", data_row.getObject("label_rule_code"));
			inParams.setObject("codes", codes);
			if(masterDaoHelper.hasData(sql, inParams)){
				// A match throws a SystemException whose reference message names bs_org_prm as the
				// referring table.
				throw new SystemException(checkHelper.getUpdateReferenceMsg(data_row, "label_rule_code", "bs_org_prm"));
			}
		}
	}
}
