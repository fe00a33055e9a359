/*
 * Verifies that a fault item belongs to the fault_type_code given in params. Bit 512 compares
 * against data_row, and bit 1024 reads the item's type from bs_fault_item itself. Both report
 * failure through BusinessAssertion.isTrue with a localized message.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsFaultItemCheckDataIntercept extends AbstractCheckDataIntercept {
   
	@Autowired
	protected CheckHelper checkHelper;
	@Autowired
	private MessageHelper messageHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;
	

	@Override
	public String getModelCode() {
		return "bs_fault_item";
	}

	@Override
	public void check(final DataRow params, final DataRow data_row) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// Bit 512 compares against the row already loaded. It is skipped when params or the loaded
		// row has no fault_type_code; a missing row fails it.
		if (CoreUtils.bitIsSet(checkType, 512L) && params.existsAndNotEmpty("fault_type_code")
				&& (data_row == null || data_row.existsAndNotEmpty("fault_type_code"))) {
			// 故障项目的故障类型须与传入的故障类型一致
			boolean isTrue = data_row != null
					&& params.getString("fault_type_code").equals(data_row.getString("fault_type_code"));
			// With no row, the undefined message is built from params, so it names the requested
			// org, type and item codes.
			BusinessAssertion.isTrue(isTrue, checkHelper.getColumnUndefinedMsg(data_row == null ? params : data_row,
					new String[] { "org_code", "fault_type_code", "fault_item_code" }));
		}
		// Bit 1024 does not depend on data_row. It binds org_code and fault_item_code from params
		// to the query.
		if (CoreUtils.bitIsSet(checkType, 1024L)) {
			// 查询故障项目所属的故障类型，须与传入的故障类型一致
			String sql  = "select fault_type_code from bs_fault_item where org_code = :org_code and fault_item_code = :fault_item_code";
			DataRow dRow = masterDaoHelper.selectOne(sql, params);
			// equals is called on the stored type, and the message reports the item code together
			// with that stored type.
			boolean isTrue = dRow.getString("fault_type_code").equals(params.getString("fault_type_code"));
			BusinessAssertion.isTrue(isTrue, messageHelper.getAsFormat("bs.msg.0627",params.getString("fault_item_code") ,dRow.getString("fault_type_code") ));
		}
		

	}
}
