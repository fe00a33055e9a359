/*
 * Maintains incoming and rework sampling records (qc_mtrl_sample) keyed by org, material and
 * supplier. The constructor sets up a query that adds material, supplier, org and user names,
 * marks new rows valid, and adds relation rules for the three codes. The import hook strips the
 * time part from qcsample_exp before each imported row is stored.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.text.ParseException;

/**
 * <p>说明：来料/重工抽样</p>
 */
@DataModel("qc/qcMtrlSample")
public class QcMtrlSampleModel extends MasterDataModel {

	public QcMtrlSampleModel() {
		this.setModelCode("qc_mtrl_sample");
		this.setBaseSelectSql("select qc_mtrl_sample.*,\n" +
				"bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,\n" +
				"bs_sup.sup_name,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from\n" +
				"qc_mtrl_sample \n" +
				"left join ims_org on qc_mtrl_sample.org_code = ims_org.org_code\n" +
				"left join vi_created_name on qc_mtrl_sample.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on qc_mtrl_sample.updated_by=vi_updated_name.user_code\n" +
				"left join bs_mtrl on bs_mtrl.org_code = qc_mtrl_sample.org_code and bs_mtrl.mtrl_code = qc_mtrl_sample.mtrl_code\n" +
				"left join bs_sup on bs_sup.sup_code = qc_mtrl_sample.sup_code\n");
		// New sample records start as valid.
		this.setDefaultValueProvider(values -> values.setString("is_valid","y"));

		// Relation rules tie org_code, mtrl_code and sup_code to ims_org, bs_mtrl and bs_sup
		// respectively.
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		this.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(9L)));
		this.addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));
	}


	@Override
	protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
		// Applies only to rows of this model that carry a non-empty qcsample_exp.
		if ("qc_mtrl_sample".equals(model.getModelCode())&&dataRow.existsAndNotEmpty("qcsample_exp")){

			try {
				// Formatting to yyyy-MM-dd and parsing back drops the time, so an expiry carrying
				// 14:30 becomes midnight of the same day.
				dataRow.setDate("qcsample_exp",DateTimeUtils.parseDate(DateTimeUtils.format(dataRow.getDate("qcsample_exp"),"yyyy-MM-dd"),"yyyy-MM-dd"));
			} catch (ParseException e) {
				// A parse failure is logged and rethrown as a BusinessException, which stops the
				// import at this row.
				logger.error(e.getMessage(),e);
				throw new BusinessException(e.getMessage());
			}

		}
	}
}
