/*
 * Checks a gop against a level limit and against its bs_post_rgop link to a ps_code, selected by
 * check_type bits 512, 1024, 2048 and 4096. Every test needs a non-null data_row. The three link
 * checks read the database through masterDaoHelper. The bs_gop query is built once, and the 4096
 * test extends it.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsGopCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	protected MessageHelper messageHelper;
	@Autowired
	protected CheckHelper checkHelper;
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	
	@Override
	public String getModelCode() {
		return "bs_gop";
	}
	
	@Override
	public void check(DataRow params, DataRow data_row) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		if (CoreUtils.bitIsSet(checkType, 512L) && data_row != null) {
			if (params.existsAndNotEmpty("low_gop_level")) {
				int lowGopLevel = params.getInt("low_gop_level");
				int gopLevel = data_row.getInt("gop_level");
				// The lower level may equal the row's gop_level but not exceed it. For example,
				// low_gop_level 3 against gop_level 2 fails, and both numbers appear in
				// bs.msg.0720.
				if (lowGopLevel > gopLevel) {
					throw new BusinessException(
							messageHelper.getAsFormat("bs.msg.0720", new Object[] { gopLevel, lowGopLevel }));
				}
			}
		}
		// A null data_row skips all link checks below.
		if (data_row != null) {
			if (CoreUtils.bitIsSet(checkType, 1024L)) {
				// Bit 1024 needs only a bs_post_rgop link for org_code, gop_code and ps_code.
				// Unlike bit 2048, it runs even when ps_code is empty.
				String getBsPostRgop = "select 1 from bs_post_rgop x "
						+ "where x.org_code=:org_code and x.gop_code = :gop_code and x.ps_code=:ps_code";
				if (!masterDaoHelper.hasData(getBsPostRgop, params)) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0676", new Object[] {
							params.getString("org_code"), params.getString("ps_code"), params.getString("gop_code") }));
				}
			}

			// Base query: the gop exists in bs_gop and is linked to :ps_code. Bits 2048 and 4096
			// share this text.
			StringBuilder sqlGop = new StringBuilder();
			sqlGop.append("select 1 from bs_gop\n").append("where bs_gop.org_code=:org_code and bs_gop.gop_code=:gop_code\n")
					.append("and exists (select 1 from bs_post_rgop x\n")
					.append(" where bs_gop.org_code=x.org_code and bs_gop.gop_code=x.gop_code and x.ps_code=:ps_code)\n");

			if (CoreUtils.bitIsSet(checkType, 2048L) && params.existsAndNotEmpty("ps_code")) {
				if (!masterDaoHelper.hasData(sqlGop.toString(), params)) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0676", new Object[] {
							params.getString("org_code"), params.getString("ps_code"), params.getString("gop_code") }));
				}
			}

			if (CoreUtils.bitIsSet(checkType, 4096L)) {
				if (params.existsAndNotEmpty("ps_code") && params.existsAndNotEmpty("bof_gop_code")) {
					// The clause is appended after the 2048 test has already used the base query.
					// The 4096 test therefore also requires gop_code to differ from bof_gop_code,
					// so a gop equal to bof_gop_code fails with bs.msg.1261.
					sqlGop.append(" and bs_gop.gop_code <>:bof_gop_code");
					if (!masterDaoHelper.hasData(sqlGop.toString(), params)) {
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.1261",
								new Object[] { messageHelper.getColumn("eof_gop_code"), params.getString("gop_code"),
										messageHelper.getColumn("bof_gop_code"), params.getString("bof_gop_code") }));
					}
				}
			}
		}
	}

}
