/*
 * Defines the model code eam_mtool_mt_pj and the query that loads one such row for checking.
 */
package com.renvevex.ims.common.intercept.eam;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class EamMtoolMtPjCheckDataIntercept extends AbstractCheckDataIntercept {

	public String getModelCode() {
		return "eam_mtool_mt_pj";
	}

	/**
	 * Needs org_code, mmd_code, uk_cyc_type and pj_code in params. It adds is_valid from the
	 * eam_mtool_mt_hd row sharing the first three keys, which is null when that header is missing.
	 */
	public String getSql(DataRow params){
		return "select eam_mtool_mt_pj.*, eam_mtool_mt_hd.is_valid from eam_mtool_mt_pj \n" +
				"left join ims_org on eam_mtool_mt_pj.org_code = ims_org.org_code \n" +
				"left join eam_mtool_mt_hd on eam_mtool_mt_hd.org_code = eam_mtool_mt_pj.org_code and eam_mtool_mt_hd.mmd_code = eam_mtool_mt_pj.mmd_code and eam_mtool_mt_hd.uk_cyc_type = eam_mtool_mt_pj.uk_cyc_type \n" +
				"where eam_mtool_mt_pj.org_code = :org_code \n" +
				"and eam_mtool_mt_pj.mmd_code = :mmd_code \n" +
				"and eam_mtool_mt_pj.uk_cyc_type = :uk_cyc_type \n" +
				"and eam_mtool_mt_pj.pj_code = :pj_code \n";
	}

}
