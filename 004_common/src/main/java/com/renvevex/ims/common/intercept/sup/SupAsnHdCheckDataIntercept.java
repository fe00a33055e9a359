/*
 * Validates a sup_asn_hd record found by org_code and asn_code, joined to bs_dn_loc for its
 * location fields. check acts only when a dataRow is given. It tests check_type bits 512, 1024,
 * 2048, 4096 and 8192 in that order. The first failing test throws a BusinessException, so later
 * tests are not reached. Bit 4096 runs its own query against sup_res_hd.
 */
package com.renvevex.ims.common.intercept.sup;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * SupAsnHd自动检查
 */
public class SupAsnHdCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	protected MasterDaoHelper masterDaoHelper;


	@Override
	public String getModelCode() {
		return "sup_asn_hd";
	}

	@Override
	public String getSql(final DataRow params) {

		// Left join, so the header is returned even when dn_loc_code has no bs_dn_loc match; the
		// location columns are then null.
		return "select sup_asn_hd.*, \n"
				+"bs_dn_loc.dn_loc_name,\n"
				+"bs_dn_loc.dn_loc\n"
				+"from sup_asn_hd\n"
				+"left join bs_dn_loc on sup_asn_hd.org_code = bs_dn_loc.org_code and sup_asn_hd.dn_loc_code = bs_dn_loc.dn_loc_code\n"
				+"where sup_asn_hd.org_code =:org_code and sup_asn_hd.asn_code =:asn_code";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		if(dataRow!=null){
			BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
			// Bit 512 rejects a header whose is_res is 'y'.
			if (CoreUtils.bitIsSet(checkType, 512L)
					&& "y".equals(dataRow.getString("is_res"))) {
				throw new BusinessException(messageHelper.getAsFormat("sup.msg.0057", new Object[] {dataRow.getString("asn_code")}));
			}
			// Bit 1024 rejects only an is_audit of exactly 'n'; a null or any other value passes.
			if (CoreUtils.bitIsSet(checkType, 1024L)
					&& "n".equals(dataRow.getString("is_audit"))) {
				throw new BusinessException(messageHelper.getAsFormat("sup.msg.0046",
						new Object[] {dataRow.getString("asn_code")}));
			}
			// Bit 2048 rejects a header whose is_rec_cfm is already 'y'.
			if (CoreUtils.bitIsSet(checkType, 2048L)
					&& "y".equals(dataRow.getString("is_rec_cfm"))) {
				throw new BusinessException(messageHelper.getAsFormat("sup.msg.0047",
						new Object[] {dataRow.getString("asn_code")}));
			}
			// 判断该送货单是否已有 sup_res_hd 单据
			if (CoreUtils.bitIsSet(checkType, 4096L)) {

				// Matches on asn_code alone, so any sup_res_hd row with that asn_code counts.
				String getSupResHd="select res_code from sup_res_hd where asn_code=:asn_code";
				DataRow row= masterDaoHelper.selectOne(getSupResHd,params);
				if (row!=null){
					// The message names the asn_code from params and the res_code that was found.
					throw new BusinessException(messageHelper.getAsFormat("sup.msg.0045",
							new Object[] {params.getString("asn_code"),row.getString("res_code")}));
				}
			}
			// 判断供应商
			if (CoreUtils.bitIsSet(checkType, 8192L)
					&& !params.getString("sup_code").equals(dataRow.getString("sup_code"))) {
				// Bit 8192: when the params sup_code differs from the stored one, the message
				// shows column labels with the row's asn_code and sup_code.
				throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt",
						new Object[] {
								messageHelper.getColumn("asn_code"), dataRow.getString("asn_code"),
								messageHelper.getColumn("sup_code"), dataRow.getString("sup_code")
						}));
			}
		}
	}

}
