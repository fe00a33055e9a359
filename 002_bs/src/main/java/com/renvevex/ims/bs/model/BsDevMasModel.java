/*
 * Registers the device master data model, whose rows come from bs_dev while its model code is
 * bs_dev_mas. Each device row is joined to the bs_dev_mas row with the same org_code and dev_code,
 * which supplies pic_emp_code and wc_code. Name columns then come from bs_dev_md, bs_pt, bs_wc,
 * bs_emp, ims_org and the creator and updater views.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * 设备档案信息
 */
@DataModel("bs/bsDevMas")
public class BsDevMasModel extends MasterDataModel {

	public BsDevMasModel() {
		super();
		setModelCode("bs_dev_mas");
		// The model code and the table name are set separately here, so rows are read from bs_dev
		// and bs_dev_mas is only left-joined.
		setTableName("bs_dev");
		// Every join is a left join, so a device still appears when a referenced row is missing,
		// and that row's name columns are null. bs_wc and bs_emp are reached through bs_dev_mas,
		// not through bs_dev.
		setBaseSelectSql("select bs_dev.*,bs_dev_mas.pic_emp_code,bs_dev_mas.wc_code,bs_dev_md.dmd_name,bs_pt.pt_name "
				+ ",bs_wc.wc_name "
				+ ",bs_emp.em_name as pic_emp_name,\n"
				+ "ims_org.org_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from bs_dev\n"
				+ "left join ims_org on bs_dev.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_dev.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_dev.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_dev_mas on bs_dev.org_code =bs_dev_mas.org_code and bs_dev.dev_code =bs_dev_mas.dev_code\n"
				+ "left join bs_dev_md on bs_dev.org_code =bs_dev_md.org_code and bs_dev.dmd_code =bs_dev_md.dmd_code \n"
				+ "left join bs_wc on bs_dev_mas.org_code =bs_wc.org_code and bs_dev_mas.wc_code =bs_wc.wc_code \n"
				+ "left join bs_pt on bs_dev.pt_code =bs_pt.pt_code and bs_dev.org_code =bs_pt.org_code \n"
				+ "left join bs_emp on bs_emp.org_code =bs_dev_mas.org_code and bs_emp.em_code =bs_dev_mas.pic_emp_code ");
		// On each save, org_code must match a row in ims_org, with the option bits given by
		// CoreUtils.bitOr.
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));
	}
}
