/*
 * Takes a spare offline in two calls. checkSpareCode validates the spare through the common
 * service, rejects smd_type 2 when SMT is enabled, and copies the spare row and its model fields
 * into the params. saveSpareCodeOffline takes that "dsspare" row, adds the wp_code and dev_code
 * from the spare's online record if they are present, and passes everything to
 * eamSaveSpareForOffline within one transaction.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class EamSpareOfflineService extends BaseService {

	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private BsService bsService;
	
	@Autowired
	private EamSpareCommonService eamSpareCommonService;
	
	public void checkSpareCode(DataRow aParams) {
		checkHelper.checkDataRow(aParams, new String[] { "org_code", "spare_code" }, 3);

		String orgCode = aParams.getString("org_code");
		String spareCode = aParams.getString("spare_code");

		DataRow checkParams = DataRowImpl.create();
		checkParams.setObject("aorg_code", orgCode);
		checkParams.setObject("aspare_code", spareCode);
		DataRow checkRet = eamSpareCommonService.eamCheckSpareForOffline(checkParams);
		DataRow dsSpare = checkRet.getObject("dsspare", DataRow.class);
		
		// Type 2 spares with SMT enabled cannot be taken offline here.
		boolean flag = 2 == dsSpare.getInt("smd_type") && grantHelper.enableSmt();
		if (flag) {
			throw new BusinessException(messageHelper.get("eam.msg.0324"));
		}
		aParams.setObject("dsspare", dsSpare);
		aParams.setObject("smd_code", dsSpare.getObject("smd_code"));
		aParams.setObject("smd_name", dsSpare.getObject("smd_name"));
		aParams.setObject("smd_type", dsSpare.getObject("smd_type"));
	}

	@MasterTransactional
	public void saveSpareCodeOffline(DataRow aParams) {
		checkHelper.checkDataRow(aParams, new String[] { "org_code", "spare_code", "dsspare" }, 3);

		String orgCode = aParams.getString("org_code");
		DataRow dsSpare = aParams.getObject("dsspare", DataRow.class);
		String spareCode = dsSpare.getString("spare_code");

		DataRow saveParams = DataRowImpl.create();
		saveParams.setObject("aorg_code", orgCode);
		saveParams.setObject("aspare_code", spareCode);
		saveParams.setObject("dsspare", dsSpare);

		String sql = "select wp_code,dev_code from eam_spare_online where org_code=:org_code and spare_code=:spare_code ";

		// This returns null when the spare has no online record; then only the org, the spare and
		// dsspare are passed on.
		DataRow onlineRow = masterDaoHelper.selectOne(sql, dsSpare);
		if (onlineRow != null) {
			// Each code is passed only when it is present and not empty, so blank values are left
			// out of the save params.
			if (onlineRow.existsAndNotEmpty("wp_code")) {
				saveParams.setObject("awp_code", onlineRow.getString("wp_code"));
			}
			if (onlineRow.existsAndNotEmpty("dev_code")) {
				saveParams.setObject("adev_code", onlineRow.getString("dev_code"));
			}
		}

		eamSpareCommonService.eamSaveSpareForOffline(saveParams);
	}
}
