/*
 * Stores oven report rows in mes_mo_oven_report and lists each one with its manufacturing order's
 * status, type, quantity, phase, schedule, product, customer and audit names. Before this model's
 * own rows are updated or deleted, beforeUpdateRow builds org_code and mo_code from the row's old
 * values and runs check. check is also exposed as a POST endpoint. It refuses the change with a
 * business message when mes_mo_lb holds rows for that order with mo_tpwp_id set. Attachments come
 * from an ImsAttsDataModel child.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@SuppressWarnings("serial")
@DataModel(value = "mes/mesMoOvenReport", supportAtt = true)
public class MesMoOvenReportModel extends MasterDataModel {

	public MesMoOvenReportModel() {
		setModelCode("mes_mo_oven_report");
		// The inner joins to bs_mo and bs_phase drop any report row whose order or phase has no
		// match. "where 1=1" lets conditions be appended with "and".
		setBaseSelectSql("select report.*,a.mo_stat,a.mo_type,a.p_qty,a.phase_code,bs_phase.phase_name,a.pt_code,e.pt_name,\n"
				+
				"b.pbdate,b.pedate,b.pl_code,d.pl_name,a.prod_code,c.prod_name,c.prod_desc,a.cust_code,f.cust_name,\n" +
				"ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
				"from mes_mo_oven_report report \n" +
				"inner join bs_mo a on a.org_code = report.org_code and a.mo_code = report.mo_code \n" +
				"inner join bs_phase on bs_phase.org_code = a.org_code and bs_phase.phase_code = a.phase_code \n" +
				"left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
				"left join vi_bs_prod c on a.org_code=c.org_code and a.prod_code=c.prod_code\n" +
				"left join bs_pl d on b.org_code=d.org_code and b.pl_code=d.pl_code\n" +
				"left join bs_pt e on a.org_code=e.org_code and a.pt_code=e.pt_code \n" +
				"left join bs_cust f on a.cust_code=f.cust_code \n" +
				"left join ims_org on report.org_code = ims_org.org_code\n" +
				"left join vi_created_name on report.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on report.updated_by=vi_updated_name.user_code\n" + "where 1=1");

		// The provider's body is empty, so new rows get no defaults set here.
		setDefaultValueProvider((DataRow entityRow) -> {
		});

		addVerificationRule(
				new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		this.add(new ImsAttsDataModel());
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		DataRow row = event.getCurrentRow();
		boolean isUpdate = "update".equals(event.getUpdateType());
		boolean isDelete = "delete".equals(event.getUpdateType());
		// Events raised for the attachment child carry a different model, so only report rows
		// reach check.
		boolean isParent = event.getModel() == this;
		// 父表的更新、删除
		if (isParent && (isUpdate || isDelete)) {
			DataRow p = DataRowImpl.create();
			// The old_ keys are used so the check targets the order the row pointed to before
			// editing, not the edited values.
			p.setString("org_code", row.getString("old_org_code"));
			p.setString("mo_code", row.getString("old_mo_code"));
			check(new Params(p));
		}
	}

	@ResponseBody
	@RequestMapping(value = "/check", method = RequestMethod.POST)
	public DataRow check(@RequestBody Params params) {
		DataRow result = DataRowImpl.create();
		// org_code and mo_code must both be present before the query runs.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3L);
		String sql = "select 1 from mes_mo_lb where org_code=:org_code and mo_code=:mo_code and mo_tpwp_id is not null";
		// A single matching mes_mo_lb row is enough. The exception carries mes.msg.1885 formatted
		// with mo_code and stops the update or delete.
		Boolean hasData = masterDaoHelper.hasData(sql, params);
		if (hasData) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1885", params.getString("mo_code")));
		}
		// On success the result is an empty row.
		return result;
	}

}
