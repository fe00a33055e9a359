/*
 * Maintains spare maintenance headers (eam_spare_mt_hd) as a master-detail model whose detail rows
 * are eam_spare_mt_pj, each with attachments. The header select joins organization, user names and
 * spare model data. New headers default to is_valid 'y' and uk_cyc_type 7, and their org_code and
 * smd_code are checked against the referenced tables. Detail rows are selected through :org_code,
 * :smd_code and :uk_cyc_type, parameters named after header columns. When a detail row is inserted
 * or imported, verifyUkStd checks its standard, but only for uk_mtd 2.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value="eam/eamSpareMtHd",supportAtt=true)
public class EamSpareMtHdModel extends MasterDataModel {

    /**
     * Used only by verifyUkStd for the standard range check.
     */
    @Autowired
	private BsService bsService;


	public EamSpareMtHdModel() {
		this.setModelCode("eam_spare_mt_hd");

		this.setBaseSelectSql("select eam_spare_mt_hd.*," +
				" ims_org.org_name," +
				" vi_created_name.created_name," +
				" vi_updated_name.updated_name," +
				" bs_spare_md.smd_name," +
				"bs_spare_md.smd_type," +
				"bs_spare_md.smd_mg_type" +
				" from eam_spare_mt_hd" +
				" left join ims_org on eam_spare_mt_hd.org_code = ims_org.org_code" +
				" left join vi_created_name on eam_spare_mt_hd.created_by=vi_created_name.user_code" +
				" left join vi_updated_name on eam_spare_mt_hd.updated_by=vi_updated_name.user_code" +
				" left join bs_spare_md on bs_spare_md.org_code = eam_spare_mt_hd.org_code and bs_spare_md.smd_code = eam_spare_mt_hd.smd_code\n");

		this.setDefaultValueProvider(values -> {
			values.setString("is_valid","y");
			values.setInt("uk_cyc_type",7);
		});

		this.addVerificationRule(new UpdateRelationVerificationRule("org_code",
				"ims_org",CoreUtils.bitOr(9L)));

		this.addVerificationRule(new UpdateRelationVerificationRule("smd_code",
				"bs_spare_md",CoreUtils.bitOr(9L)));

		// The detail select has no join to the header table; the three named parameters are what
		// tie detail rows to a header.
		SubDataModel eamSpareMtPjModel = new SubDataModel("eam_spare_mt_pj");

		eamSpareMtPjModel.setBaseSelectSql("select eam_spare_mt_pj.*, ims_org.org_name, vi_created_name.created_name, vi_updated_name.updated_name from eam_spare_mt_pj "
				+ "left join ims_org on eam_spare_mt_pj.org_code = ims_org.org_code "
				+ "left join vi_created_name on eam_spare_mt_pj.created_by=vi_created_name.user_code "
				+ "left join vi_updated_name on eam_spare_mt_pj.updated_by=vi_updated_name.user_code "
				+ "where (1=1)"
				+ " and eam_spare_mt_pj.org_code=:org_code"
				+ " and eam_spare_mt_pj.smd_code=:smd_code"
				+ " and eam_spare_mt_pj.uk_cyc_type=:uk_cyc_type ");

		// Detail rows default to uk_mtd 1, so verifyUkStd skips the range check unless a caller
		// sets 2.
		eamSpareMtPjModel.setDefaultValueProvider(values -> {
			values.setInt("sp_pj_type",0);
			values.setInt("uk_mtd",1);
		});

		// sts must lie between zero and DbConstants.QTY_MAX_VALUE; the 2048L flag is passed to the
		// rule as is.
		eamSpareMtPjModel.addVerificationRule(new UpdateNumberVerificationRule("sts",2048L,BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE));
		eamSpareMtPjModel.addVerificationRule(new UpdateRelationVerificationRule("smd_code","bs_spare_md",CoreUtils.bitOr(9L)));
		eamSpareMtPjModel.add(new ImsAttsDataModel());
		this.add(eamSpareMtPjModel);
	}


	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// Only detail-row inserts are checked. Updates and deletes of detail rows, and all header
		// changes, return without a check. The row is first checked against eam_spare_mt_hd with
		// flag 9, then its standard is verified.
		if ("eam_spare_mt_pj".equals(event.getModel().getModelCode())) {
			if (!"insert".equals(event.getUpdateType())) {
				return;
			}

			DataRow dataRow = event.getCurrentRow();
			checkHelper.checkData("eam_spare_mt_hd", dataRow, 9L);
			verifyUkStd(dataRow);
		}
	}

	/**
	 * checkVirtualImportRow runs for every imported row, but only detail rows get the standard
	 * check. Marking the event applied signals that the row was handled here.
	 */
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		this.checkVirtualImportRow(event);
		if ("eam_spare_mt_pj".equals(event.getModel().getModelCode())) {

			DataRow dataRow = event.getCurrentRow();
			verifyUkStd(dataRow);
		}
		event.setApplied(true);
	}

	private void verifyUkStd(DataRow row) {
		// getInt supplies the method, and any value other than 2 skips every check below.
		int ukMtd = row.getInt("uk_mtd");
		String ukStd = row.getString("uk_std");

		// method 2: the value must lie within the standard's range
		if (ukMtd == 2) {
			checkHelper.checkDataRow(row, "uk_std", 3L); //校验标准是否可用

			// The standard code is passed with a comparison value fixed at 0. Any return value
			// from the service is ignored, so a rejection can only surface as an exception from
			// that call.
			DataRowImpl params = new DataRowImpl();
			params.setString("astdvalue", ukStd);
			params.setInt("acompvalue", 0);
			bsService.valueWithInStdRange( params);
		}
	}
}
