/*
 * Validates a device model record against two optional rules selected by bits of check_type.
 * getSql supplies the model query, joined to its type, its currency and the smt, silk and hk
 * sub-tables, and filtered by org_code and dmd_code. check throws a BusinessException with a
 * formatted message when a selected rule fails, and does nothing when dataRow is null.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
* 机型
*/
public class BsDevMdCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	protected MessageHelper messageHelper;
	
	@Autowired
	protected CheckHelper checkHelper;
	
	@Override
	public String getModelCode() {
		return "bs_dev_md";
	}

	@Override
	public String getSql(DataRow params) {
		return "select bs_dev_md.*,\n"
			   + "bs_dev_type.dtype_name,\n"
			   + "bs_currency.currency_name,\n"
			   + "bs_dev_md_smt.err_proof_type,bs_dev_md_smt.joinl_type,bs_dev_md_smt.fed_bind_type,bs_dev_md_smt.is_need_bind,\n"
			   + "bs_dev_md_silk.scraper_qty,\n"
			   + "bs_dev_md_hk.msd_bx_te_l,bs_dev_md_hk.msd_bx_te_h\n"
			   + "from bs_dev_md \n"
			   + "left join bs_dev_type on bs_dev_md.org_code=bs_dev_type.org_code and bs_dev_md.dtype_code=bs_dev_type.dtype_code\n"
			   + "left join bs_dev_md_smt on bs_dev_md.org_code=bs_dev_md_smt.org_code and bs_dev_md.dmd_code=bs_dev_md_smt.dmd_code\n"
			   + "left join bs_dev_md_silk on bs_dev_md.org_code=bs_dev_md_silk.org_code and bs_dev_md.dmd_code=bs_dev_md_silk.dmd_code\n"
			   + "left join bs_dev_md_hk on bs_dev_md.org_code=bs_dev_md_hk.org_code and bs_dev_md.dmd_code=bs_dev_md_hk.dmd_code\n"
			   + "left join bs_currency on bs_dev_md.currency_code=bs_currency.currency_code\n"
			   + "where bs_dev_md.org_code=:org_code and bs_dev_md.dmd_code=:dmd_code";
	}
	
	@Override
	public void check(DataRow params, DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// Bit 512 rejects a model whose is_vm_dev is exactly y; because the literal comes first in
		// the comparison, a null flag simply passes.
		if(CoreUtils.bitIsSet(checkType, 512) && dataRow != null && "y".equals(dataRow.getString("is_vm_dev"))) {
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0856", new Object[] { dataRow.getString("dmd_code")}));
		}
			
		// Bit 1024 rejects only an exact n in need_adjust, so null or any other value passes; the
		// message pairs the localized label of the dmd_code column with the code itself.
		if(CoreUtils.bitIsSet(checkType, 1024) && dataRow != null && "n".equals(dataRow.getString("need_adjust"))) {
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2436", new Object[] {this.messageHelper.getColumn("dmd_code"),dataRow.getString("dmd_code")}));
		}
		
	}

}
