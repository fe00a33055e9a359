/*
 * Validates a link between a model and a spare part. check first runs the shared spare model check
 * through checkHelper, then fails if dataRow is null. getSql supplies the link query, joined to
 * the spare model's name, type and is_valid flag, and keyed by org_code, dmd_code and smd_code.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 机型备件
 */
public class BsDevMdSpareCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	
	@Autowired
	protected CheckHelper checkHelper;
	
	@Autowired
	protected MessageHelper messageHelper;
	
	@Override
	public String getModelCode() {
		return "bs_dev_md_spare";
	}
	
	@Override
	public String getSql(DataRow params) {
		return "select bs_dev_md_spare.*,\n"
				+ " bs_spare_md.smd_name,bs_spare_md.smd_type ,bs_spare_md.is_valid \n"
				+ " from bs_dev_md_spare\n"
				+ "left join bs_spare_md on bs_dev_md_spare.smd_code=bs_spare_md.smd_code and bs_dev_md_spare.org_code = bs_spare_md.org_code"
				+ " where bs_dev_md_spare.org_code=:org_code and bs_dev_md_spare.dmd_code=:dmd_code and bs_dev_md_spare.smd_code=:smd_code ";
	}
	
	@Override
	public void check(DataRow params, DataRow dataRow) {
		// A fresh row holding only org_code and smd_code is passed, so the spare model check sees
		// neither dmd_code nor check_type from params.
		DataRow p = DataRowImpl.create();
		p.setString("org_code", params.getString("org_code"));
		p.setString("smd_code", params.getString("smd_code"));
		
		this.checkHelper.checkData("bs_spare_md", p, 9L);

		// Runs after the spare model check, so a failure there takes precedence; unlike the other
		// rules in this package, a null row is an error here, and the message lists dmd_code then
		// smd_code.
		if(dataRow==null){
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0861", new Object[] { params.getString("dmd_code"),params.getString("smd_code") }));
		}
	}
}
