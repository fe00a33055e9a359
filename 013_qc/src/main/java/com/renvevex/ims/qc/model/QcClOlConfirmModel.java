/*
 * Serves a web data model for confirming inspection records, which are qc_cl rows with lau_type 6,
 * and their qc_cl_cfm confirmation rows. For list queries, beforeSelect stores the request's menu
 * code in the fixed params, and the select provider built in the constructor reads it back to
 * decide whether to add a stricter filter. getQcOlCfmInfo returns one record with its confirmation
 * and project rows. batchQcCfm validates a record and writes the confirmation result; a result of
 * 2 may also open an exception-handling entry for the record's production order. It then logs the
 * change.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.Collections;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *  报检确认
 */
@DataModel(value = "qc/qcClOlConfirm", supportAtt = true)
public class QcClOlConfirmModel extends QueryDataModel {

	/**
	 * Creates the audit log for the record's lpn rows after confirmation and builds the project
	 * data returned by getPrjData.
	 */
	@Autowired
	private QcClService qcClService;
	@Autowired
	private MasterDaoHelper masterDaoHelper;

	/**
	 * Registers the master query on qc_cl, a project sub model and an lpn sub model; the project
	 * sub model also carries attachments.
	 */
	public QcClOlConfirmModel() {
		setModelCode("qc_cl");
		// Runs for each query and reads the menu_code that beforeSelect copies into the fixed
		// params; the extra filter is appended only when that value equals the one menu code
		// tested below.
		setBaseSelectSqlProvider(eventObject -> {
					// qc_cl_cfm is left-joined, so records with no confirmation row still appear;
					// the case expression reports their cl_cfm_stat as 0, with null cl_cfm_by and
					// cl_cfm_date. Most joins match on org_code plus a code, but bs_cust and
					// bs_sup match on the code alone.
					StringBuilder bsSql = new StringBuilder("select \n" +
							"qc_cl.*,bp.phase_type,\n" +
							"cl_user.user_name cl_user_name,\n" +
							"unsd_user.user_name unsd_user_name,\n" +
							"bs_mtrl.munit,bs_mtrl.is_use_sku,sup.sup_name,\n" +
							"case when qc_cl_cfm.cl_cfm_stat is null then 0 else qc_cl_cfm.cl_cfm_stat end cl_cfm_stat ,\n" +
							"qc_cl_cfm.cl_cfm_by,\n" +
							"qc_cl_cfm.cl_cfm_date,\n" +
							"bs_mtrl.mtrl_name,\n" +
							"bs_pl.pl_name,\n" +
							"bs_cust.cust_name,\n" +
							"sku.sku_name,\n" +
							"bs_mtrl.mtrl_desc,\n" +
							"ims_org.org_name,\n" +
							"vi_created_name.created_name,\n" +
							"vi_updated_name.updated_name,\n" +
							"sd.user_name as sd_user_name,\n" +
							"aud.user_name as audit_user_name,\n" +
							"cfm.user_name as cl_cfm_name\n" +
							"from qc_cl \n" +
							"left join qc_cl_cfm on qc_cl.org_code = qc_cl_cfm.org_code and qc_cl.cl_code = qc_cl_cfm.cl_code\n" +
							"left join bs_mo bm on bm.org_code=qc_cl.org_code and bm.mo_code=qc_cl.mo_code\n" +
							"left join bs_phase bp on bm.org_code = bp.org_code and bm.phase_code = bp.phase_code \n" +
							"left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
							"left join bs_mtrl_sku_hd sku on sku.org_code = qc_cl.org_code and sku.mtrl_code = qc_cl.mtrl_code and sku.sku_code = qc_cl.sku_code\n" +
							"left join bs_pl on qc_cl.org_code = bs_pl.org_code and qc_cl.pl_code = bs_pl.pl_code\n" +
							"left join ims_org on qc_cl.org_code = ims_org.org_code\n" +
							"left join bs_cust on qc_cl.cust_code = bs_cust.cust_code\n" +
							"left join vi_created_name on qc_cl.created_by=vi_created_name.user_code\n" +
							"left join vi_updated_name on qc_cl.updated_by=vi_updated_name.user_code\n" +
							"left join ims_user sd on sd.user_code=qc_cl.sd_user\n" +
							"left join ims_user cl_user on qc_cl.cl_user = cl_user.user_code\n" +
							"left join ims_user unsd_user on qc_cl.unsd_user = unsd_user.user_code\n" +
							"left join bs_sup sup on sup.sup_code=qc_cl.sup_code \n" +
							"left join ims_user aud on aud.user_code=qc_cl.audit_user\n" +
							"left join ims_user cfm on cfm.user_code=qc_cl_cfm.cl_cfm_by\n" +
							"where qc_cl.lau_type = 6 \n");
					String menuCode = eventObject.getFixedParams().getString("menu_code");
					// For this menu only, rows must have cl_stat 3, is_audit 'y' and an existing
					// qc_cl_cfm row, so records without a confirmation row drop out of the list.
					if("qc1400.004".equals(menuCode)) {
						bsSql.append(" and qc_cl.cl_stat = 3 and qc_cl.is_audit = 'y' and exists ( select 1 from qc_cl_cfm cf where cf.org_code = qc_cl.org_code and cf.cl_code = qc_cl.cl_code)");
					}
					return bsSql.toString();
				}
		);
		// Project rows are selected by the named parameters org_code and cl_code, and joined to
		// sample project, scheme, tool and sub-material names.
		SubDataModel subClPrjModel = new SubDataModel("qc_cl_prj");
		subClPrjModel.setBaseSelectSql(" select qc_cl_prj.*,\n" +
				" bs_spl_prj.spl_prj_name,\n" +
				" qc_spl_sch.spl_sch_name,\n" +
				" ims_org.org_name,\n" +
				" vi_bs_spl_tool.spl_tool_name,\n" +
				" bs_mtrl.mtrl_name sub_mtrl_name,\n" +
				" vi_created_name.created_name,\n" +
				" vi_updated_name.updated_name\n" +
				" from qc_cl_prj\n" +
				" left join bs_spl_prj on qc_cl_prj.org_code = bs_spl_prj.org_code\n" +
				" and qc_cl_prj.spl_prj_code = bs_spl_prj.spl_prj_code \n" +
				" left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n" +
				" left join vi_bs_spl_tool on qc_cl_prj.org_code = vi_bs_spl_tool.org_code\n" +
				" and qc_cl_prj.spl_tool_code = vi_bs_spl_tool.spl_tool_code \n" +
				" left join bs_mtrl on qc_cl_prj.org_code = bs_mtrl.org_code \n" +
				" and qc_cl_prj.sub_mtrl_code = bs_mtrl.mtrl_code \n" +
				" left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n" +
				" left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n" +
				" left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n" +
				" where qc_cl_prj.org_code=:org_code\n" +
				" and qc_cl_prj.cl_code=:cl_code\n");
		add(subClPrjModel);
		SubDataModel subClLpnModel = new SubDataModel("qc_cl_lpn");
		subClLpnModel.setBaseSelectSql(" select qc_cl_lpn.*, vi_created_name.created_name, vi_updated_name.updated_name\n" +
				" from qc_cl_lpn \n" +
				" left join vi_created_name on qc_cl_lpn.created_by=vi_created_name.user_code\n" +
				" left join vi_updated_name on qc_cl_lpn.updated_by=vi_updated_name.user_code\n" +
				" where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code");
		add(subClLpnModel);
		// The attachment model is added under the project sub model, not under the master model.
		subClPrjModel.add(new ImsAttsDataModel());
	}

	@Override
	protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
		fixedParams.setString("menu_code", selectParams.getMenuCode());
		// The default order applies only when the caller gives none: urgent rows first, then the
		// oldest update, with global_id breaking ties.
		if (StringUtils.isEmpty(selectParams.getOrderBy())) {
			selectParams.setOrderBy("is_urgent desc ,updated_date asc,global_id");
		}

	}

	/**
	 * 获取报检确认信息
	 */
	@ResponseBody
	@RequestMapping(value = "/getQcOlCfmInfo", method = RequestMethod.POST)
	public DataRow getQcOlCfmInfo(@RequestBody final Params params) {
		// Requires org_code and cl_code in the request before any lookup.
		checkHelper.checkParams(params, new String[]{"org_code", "cl_code"}, 3);

		DataRow clParams = DataRowImpl.create();
		// Copies only the two key columns, so no other request field becomes a lookup filter.
		BsUtils.setColumnCodeAndValueFromRow(clParams, params, new String[]{"org_code", "cl_code"});
		DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1);
		// Looked up with a different mode than qc_cl; as the null test in batchQcCfm shows, this
		// lookup can return null, so cfm_row may be empty in the result.
		DataRow cfmRow = checkHelper.checkData("qc_cl_cfm", clParams, 0);
		// Only the project id, code, item result and project name are fetched, not the full sub
		// model row.
		String sql = " select qc_cl_prj.global_id,qc_cl_prj.spl_prj_code,qc_cl_prj.spl_item_rs,bs_spl_prj.spl_prj_name from qc_cl_prj left join bs_spl_prj on qc_cl_prj.org_code = bs_spl_prj.org_code and qc_cl_prj.spl_prj_code = bs_spl_prj.spl_prj_code where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code";
		DataTable clPrjTable = masterDaoHelper.select(sql, clParams);
		// The response holds three entries: cl_row, cfm_row and cl_prj_rows.
		DataRow result = new DataRowImpl();
		result.setObject("cl_row", clRow);
		result.setObject("cfm_row", cfmRow);
		result.setObject("cl_prj_rows", clPrjTable);
		return result;
	}

	/**
	 * 批量审核
	 */
	@ResponseBody
	@RequestMapping(value = "/batchQcOlCfm", method = RequestMethod.POST)
	@MasterTransactional
	public void batchQcCfm(@RequestBody final Params params) {
		// cl_cfm_stat is required as well as the record keys.
		checkHelper.checkParams(params, new String[]{"org_code", "cl_code", "cl_cfm_stat"}, 3);

		DataRow clParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(clParams, params, new String[]{"org_code", "cl_code"});
		// Adds a list holding 3 under the _stat_values_in_cl_stat key, and checkData is called
		// with mode 33 instead of 1.
		clParams.setObject("_stat_values_in_cl_stat", Collections.singletonList(3));
		DataRow clRow = checkHelper.checkData("qc_cl", clParams, 33);

		// A fresh key row is built so the cl_stat list set above is not applied to the qc_cl_cfm
		// lookup.
		DataRow checkParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[]{"org_code", "cl_code"});
		DataRow cfmRow = checkHelper.checkData("qc_cl_cfm", checkParams, 0);

		// When the record has no confirmation row, nothing is written and the method returns
		// silently.
		if (cfmRow != null) {
			// Only a confirmation still at 0 may be changed; any other value throws qc.msg.0234
			// with the cl_code before anything is written.
			if (0 != cfmRow.getInt("cl_cfm_stat")) {
				throw new BusinessException(messageHelper.getAsFormat("qc.msg.0234", new Object[]{clRow.getString("cl_code")}));
			}
			if (2 == params.getInt("cl_cfm_stat")) {
				// - 审核未通过生成异常处理。进行检查防错并自动生成
				// 生产订单
				DataRow moParams = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRow(moParams, params, new String[]{"org_code"});
				moParams.setObject("mo_code", clRow.getObject("mo_code"));
				// The production order is found from the org_code and the record's mo_code.
				DataRow moRow = checkHelper.checkData("bs_mo", moParams, 1);
				// 异常
				DataRow exceHandCheckParams = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRow(exceHandCheckParams, moRow, new String[]{"org_code", "mo_code"});
				exceHandCheckParams.setObject("exce_hand_stat", 0);
				StringBuilder exceHandSql = new StringBuilder("select * from bs_exce_handle where org_code = :org_code and doc_code = :mo_code and exce_hand_stat =:exce_hand_stat" +
						"   and exce_code = :exce_code");
				// The work-process filter is added only when the record has qc_wp_code; without
				// it, an open exce_075 entry for any work process on the order counts.
				if (clRow.existsAndNotEmpty("qc_wp_code")) {
					exceHandSql.append(" and wp_code = :wp_code\n");
					exceHandCheckParams.setObject("wp_code", clRow.getString("qc_wp_code"));
				}
				exceHandCheckParams.setObject("exce_code", "exce_075");
				// Prevents a second open exce_075 entry for the same order and, where given, the
				// same work process.
				if (!masterDaoHelper.hasData(exceHandSql.toString(), exceHandCheckParams)) {
					DataRow exceParams = DataRowImpl.create();
					exceParams.setObject("org_code", params.getObject("org_code"));
					exceParams.setObject("exce_code", "exce_075");
					DataRow excRow = checkHelper.checkData("bs_exce", exceParams, 0);
					// 异常无效时不生成，也不报错
					if (null != excRow && Objects.equals("y", excRow.getString("is_valid"))) {
						DataRow addExceRow = DataRowImpl.create();
						addExceRow.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
						addExceRow.setObject("org_code", moRow.getString("org_code"));
						addExceRow.setObject("doc_code", moRow.getString("mo_code"));
						addExceRow.setObject("exce_code", "exce_075");
						// Example: with no qc_wp_code, wpInfo stays empty and the message carries
						// only the cl_code; with one, the stop-sign text and the wp_code column
						// name and value are appended.
						String wpInfo = "";
						if (clRow.existsAndNotEmpty("qc_wp_code")) {
							DataRow lsRow = DataRowImpl.create();
							lsRow.setObject("wp_code", clRow.getString("qc_wp_code"));
							wpInfo = messageHelper.get("common.stopsign") + checkHelper.getColumnNameAndValue(lsRow, "wp_code");
							addExceRow.setObject("wp_code", clRow.getString("qc_wp_code"));
						}
						addExceRow.setObject("pl_code", clRow.getString("pl_code"));
						addExceRow.setObject("mtrl_code", clRow.getString("mtrl_code"));
						addExceRow.setObject("exce_hand_stat", 0);
						addExceRow.setObject("exce_src", 0);
						// The remark stores the cl_code, which ties the exception entry back to
						// this record.
						addExceRow.setObject("remark", clRow.getString("cl_code"));
						addExceRow.setObject("exce_info", messageHelper.getAsFormat("qc.msg.0451", new Object[]{clRow.getString("cl_code") + wpInfo}));
						masterDaoHelper.insertTable("bs_exce_handle", addExceRow);
					}
				}
			}
			// 更新检验单修改人和修改时间
			DataRow updatQcClRow = DataRowImpl.create();
			// Every confirmation result, not just 2, stamps qc_cl with the server time and the
			// current user, or null when no user is present.
			updatQcClRow.setObject("updated_date", masterDaoHelper.getServerDateTime());
			updatQcClRow.setObject("updated_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
			// Copies the listed columns from clRow as old values into the row passed to
			// updateTable.
			BsUtils.setOldColumnCodeAndValueFromRow(updatQcClRow, clRow, new String[]{"updated_by", "org_code", "cl_code"});
			masterDaoHelper.updateTable("qc_cl", updatQcClRow);
			// 修改审核记录
			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("cl_cfm_stat", params.getObject("cl_cfm_stat"));
			updateRow.setObject("cl_cfm_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
			updateRow.setObject("cl_cfm_date", masterDaoHelper.getServerDateTime());
			updateRow.setObject("remark", params.getObject("remark"));
			// Old values come from the loaded confirmation row, in the same way as for qc_cl
			// above.
			BsUtils.setOldColumnCodeAndValueFromRow(updateRow, cfmRow, new String[]{"cl_cfm_stat", "cl_cfm_by", "remark", "org_code", "cl_code"});
			masterDaoHelper.updateTable("qc_cl_cfm", updateRow);
			// clRow is updated in memory before the service call, so the lpn audit log sees the
			// new confirmation result.
			clRow.setInt("cl_cfm_stat", params.getInt("cl_cfm_stat"));
			qcClService.qcsClLpnCreatedBsLogByAudit(clRow, clRow.getInt("lau_type"));

			// The log stores the confirmation update row as its data, keyed by cl_code, with the
			// qc.msg.0236 text.
			DataRow logParams = new DataRowImpl();
			logParams.setObject("log_type", "m");
			logParams.setObject("log_data", updateRow);
			logParams.setObject("doc_code", clRow.getObject("cl_code"));
			logParams.setObject("remark", messageHelper.get("qc.msg.0236"));
			masterDaoHelper.insertImsLog(logParams);
		}
	}

	@ResponseBody
	@RequestMapping(value = "/getPrjData", method = RequestMethod.POST)
	public DataRow getPrjData(@RequestBody Params params) {
		checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code"}, 3);
		// Passes 6, the same value the master query filters lau_type on, after checking org_code
		// and mtrl_code.
		return qcClService.getPrjDataAndComplexMtrl(params, 6);

	}

	/**
	 * 插入日志
	 *
	 * @param updateParams 修改的内容
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
		// Builds the same log shape as batchQcCfm, but reads doc_code from dataRow through
		// CoreUtils and takes the remark from the caller.
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"cl_code"}));
		logParams.setString("remark", remark);
		masterDaoHelper.insertImsLog(logParams);
	}
}
