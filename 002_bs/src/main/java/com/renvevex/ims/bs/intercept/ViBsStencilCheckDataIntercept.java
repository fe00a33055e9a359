/*
 * Reads one vi_bs_stencil row by org_code and stencil_code. When check_type carries bit 512, it
 * requires the stencil to be linked to a material through bs_mtrl_stencil.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class ViBsStencilCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	@Autowired
	protected MessageHelper messageHelper;

	@Override
	public String getModelCode() {
		return "vi_bs_stencil";
	}

	@Override
	public String[] getKeyColumns(DataRow params) {

		return new String[] { "org_code", "stencil_code" };
	}

	@Override
	public String getSql(DataRow params) {
		StringBuilder sql = new StringBuilder();

		sql.append("select vi_bs_stencil.*  from vi_bs_stencil\n");
		sql.append("where vi_bs_stencil.org_code=:org_code and vi_bs_stencil.stencil_code=:stencil_code");

		return sql.toString();
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		// Bits other than 512 are ignored by this class.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// 被关联
		if (CoreUtils.bitIsSet(checkType, 512L)) {
			String sql = "select vi_bs_stencil.*  from vi_bs_stencil\n" + 
					"where vi_bs_stencil.org_code=:org_code and vi_bs_stencil.stencil_code=:stencil_code\n" + 
					"and exists(select 1 from bs_mtrl_stencil x where vi_bs_stencil.org_code=x.org_code and vi_bs_stencil.stencil_code=x.stencil_code)\n";

			// The query repeats getSql's keys and adds an EXISTS on bs_mtrl_stencil, so it finds
			// data only when the stencil exists and at least one link row matches both codes.
			// Otherwise bs.msg.1225 is raised with the stencil code. Only params are bound, so
			// this runs even when dataRow is null.
			if (!masterDaoHelper.hasData(sql, params)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.1225", params.getString("stencil_code")));
			}
		}

	}

}
