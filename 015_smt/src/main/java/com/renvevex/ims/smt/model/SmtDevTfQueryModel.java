/*
 * Lists smt_dev_tf records with product, pl, dev, organization and user names joined in, passes
 * the caller's allowed organizations into each query, and shows the most recent updates first by
 * default. cancelTf takes the selected rows and hands each one to
 * SmtReportCommonService.doSingleCancelTf in turn. It returns the success and failure counts along
 * with up to three error messages, and a failure in one row does not stop the others.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.common.service.smt.reportmanage.SmtReportCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("smt/smtDevTfQuery")
public class SmtDevTfQueryModel extends MasterDataModel {

	@Autowired
	private SmtReportCommonService smtReportCommonService;

	public SmtDevTfQueryModel() {
		this.setModelCode("smt_dev_tf_query");
		this.setTableName("smt_dev_tf");
		// There are two product joins: c describes the row's own prod_code, and d describes the
		// product of the bs_mo row reached through mo_code_t, returned as prod_code_t,
		// bs_prod_name_t and bs_prod_desc_t.
		this.setBaseSelectSql(
				"select a.*,c.prod_name,c.prod_desc,b.prod_code prod_code_t,d.prod_name bs_prod_name_t,d.prod_desc bs_prod_desc_t,\n" +
						"e.pl_name,f.dev_name,\n" +
						"r.org_name,tbu.user_name tb_user_name,tfu.user_name tf_user_name,vcn.created_name,vun.updated_name \n" +
						"from smt_dev_tf a \n" +
						"left join bs_mo b on a.org_code=b.org_code and a.mo_code_t=b.mo_code \n" +
						"left join vi_bs_prod c on a.org_code=c.org_code and a.prod_code=c.prod_code  \n" +
						"left join vi_bs_prod d on b.org_code=d.org_code and b.prod_code=d.prod_code\n" +
						"left join bs_pl e on a.org_code=e.org_code and a.pl_code=e.pl_code\n" +
						"left join bs_dev f on a.org_code=f.org_code and a.dev_code=f.dev_code \n" +
						"left join ims_org r on r.org_code =a.org_code \n" +
						"left join ims_user tbu on tbu.user_code =a.tb_user \n" +
						"left join ims_user tfu on tfu.user_code =a.tf_user \n" +
						"left join vi_created_name vcn on vcn.user_code = a.created_by \n" +
						"left join vi_updated_name vun on vun.user_code = a.updated_by");
	}


	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		// On every query, the organization list allowed for select access is added to fixedParams
		// as org_power_list.
		fixedParams.setObject("org_power_list", this.authorityHelper.getWhereOrgList("select"));
		if (StringUtils.isEmpty(selectParams.getOrderBy())) {
			// When the caller gives no sort, the most recently updated records come first.
			selectParams.setOrderBy("updated_date desc");
		}
	}

	@Override
	protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
		if ("mainlist".equals(selectParams.getSelectModel())
				|| "complete".equals(selectParams.getSelectModel())) {
		}
	}

	@ResponseBody
	@RequestMapping(value = "/cancelTf", method = RequestMethod.POST)
	public DataRow cancelTf(@RequestBody final Params params) {
		checkHelper.checkParams(params, new String[]{"select_data"}, 3L);

		DataRowImpl result = new DataRowImpl();
		DataTable selectDataTable = params.getObject("select_data", DataTable.class);

		int totalCount = selectDataTable.size();
		int okNum = 0;
		int ngNum = 0;
		StringBuilder errMsg = new StringBuilder();

		// Each row is cancelled on its own and exactly one counter moves per row, so totalCount
		// equals okNum plus ngNum: 10 rows with 2 failures give 8 and 2.
		for (DataRow dataRow : selectDataTable.getRows()) {
			//每条成功、失败进行统计
			try {
				smtReportCommonService.doSingleCancelTf(dataRow);
				okNum++;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				// Every failure is counted, but only the first three messages are joined with
				// newlines for the reply.
				if (++ngNum <= 3) {
					if (errMsg.length() > 0) {
						errMsg.append("\n");
					}
					errMsg.append(ex.getMessage());
				}
			}
		}

		String message = "";
		// The message key depends on whether any row failed; both forms receive the total, success
		// and failure counts in that order.
		if (ngNum == 0) {
			message = messageHelper.getAsFormat(
					"common.ui.batch.operator.msg",
					new Object[]{totalCount, okNum, ngNum});
		} else {
			message = messageHelper.getAsFormat(
					"common.ui.batch.operator.error.msg",
					new Object[]{totalCount, okNum, ngNum})
					+ "\n" + errMsg;
		}
		result.setString("result_message", message);
		result.setInt("total_count", totalCount);
		result.setInt("total_success_count", okNum);
		result.setInt("total_error_count", ngNum);
		return result;
	}

}
