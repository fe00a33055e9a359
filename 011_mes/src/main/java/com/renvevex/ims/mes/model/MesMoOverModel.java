/*
 * Lists manufacturing orders from bs_mo that are neither over nor cancelled, with product,
 * customer, supplier, schedule, phase and summed progress quantities. It also closes chosen orders
 * in a batch. beforeSelect turns an is_mtrlover filter into the :is_mtrlover parameter used by the
 * ${...} clause of the base SQL. overAndUpdateDb takes each submitted row in turn: it checks
 * modify authority, reloads and validates the order through MesMoOverService and an intercept
 * hook, and passes orders to insertDb. An order that is not phase type 3 and has a wplan_code is
 * handled through the SMT orders the service finds for it, at most once per org and plan in a
 * request. A row that throws is logged and counted without stopping the rest, and the reply
 * reports totals and up to three error messages.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.common.service.mes.prodmanage.MesMoOverService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mes/mesMoOver")
public class MesMoOverModel extends MasterDataModel {
	@Autowired
	private MesMoOverService mesMoOverService;
	@Autowired
	private MesServiceIntercept mesServiceIntercept;

	public MesMoOverModel() {
		setModelCode("bs_mo");
		// bom_side is 0 when the order has no bs_mo_smt row, and mes_tb_qty_sum is the sum of
		// t_qty over the order's bs_mo_prog rows. The ${...} clause keeps phase type 3 orders
		// always; other orders need is_mtrlover in :is_mtrlover and mo_stat 4.
		setBaseSelectSql("select a.*,f.mtrl_name prod_name,f.mtrl_desc prod_desc,g.cust_name,d.mes_tb_qty_sum,e.phase_name,e.phase_type,\n"
				+ " case when c.bom_side is null then 0 else c.bom_side end bom_side,\n" +
				"b.pbdate,b.pedate,i.pl_name,k.pt_name,h.sup_name,b.pl_code,\n" +
				"ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
				"from bs_mo a\n" +
				"left join ims_org on a.org_code = ims_org.org_code \n" +
				"  left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
				"left join bs_mo_smt c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" +
				"  left join (select org_code, mo_code,sum(t_qty) mes_tb_qty_sum,sum(top_t_qty) top_t_qty,sum(bot_t_qty) bot_t_qty,sum(scrap_qty) scrap_qty \n"
				+ "  from bs_mo_prog group by org_code,mo_code) d  on a.mo_code=d.mo_code and a.org_code=d.org_code\n"
				+ "left join bs_phase e on a.org_code=e.org_code and a.phase_code=e.phase_code\n" +
				"left join bs_mtrl f on a.org_code=f.org_code and a.prod_code=f.mtrl_code\n" +
				"left join bs_cust g on a.cust_code=g.cust_code\n" +
				"left join bs_sup h on a.sup_code=h.sup_code\n" +
				"left join bs_pl i on b.org_code=i.org_code and b.pl_code=i.pl_code\n" +
				"left join bs_pt k on a.org_code=k.org_code and a.pt_code=k.pt_code\n" +
				"left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
				"where a.is_over='n' \n" +
				"  and a.is_cancel='n'\n" +
				"  ${and 1=case when e.phase_type=3 then 1 when a.is_mtrlover in(:is_mtrlover) and a.mo_stat=4 then 1 else 0 end}\n"
				+ "order by a.wplan_code\n");
	}

	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		super.beforeSelect(selectParams, fixedParams);
		// If several is_mtrlover conditions arrive, getAnyOne picks one. Its group is then removed
		// so the value reaches the query only through the :is_mtrlover placeholder.
		Collection<ConditionDto> aList = selectParams.getConditionDto("is_mtrlover");
		if (!aList.isEmpty()) {
			ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
			Object value = conditionDto.getCondition().getValue();
			// A null value leaves the condition in selectParams and sets no parameter.
			if (value != null) {
				fixedParams.setObject("is_mtrlover", value);
				selectParams.remove(conditionDto.getGroup());
			}
		}
	}

	@ResponseBody
	@RequestMapping(value = "/overAndUpdateDb", method = RequestMethod.POST)
	public DataRow overAndUpdateDb(@RequestBody final Params params) {
		Params result = new Params();
		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		DataTable dataTable = params.getObject("datatable", DataTable.class);
		// Holds the org_code and wplan_code pairs already handled in this request. A later row on
		// the same plan is skipped, because that plan's SMT orders were already passed to
		// insertDb.
		List<DataRow> dsWplanList = new ArrayList<>();

		for (int i = 0; i < dataTable.size(); i++) {
			DataRow dataRow = dataTable.get(i);
			try {
				// Authority is checked per row against the row's org, so a refusal fails only that
				// row.
				authorityHelper.checkUrl("modify", dataRow.getString("org_code"));

				// checkMo's result, not the submitted row, drives every decision below.
				DataRow dsMoDb = mesMoOverService.checkMo(dataRow);
				// Any exception from the intercept hook fails this row like any other check.
				checkHelper.checkCustomInterfaceCall(() -> {
					mesServiceIntercept.mesMoCloseBeforeCheckForApi(dsMoDb);
				});
				// 关闭母工单的标准：phase_type!=3，且wplan_code有值
				boolean flag = dsMoDb.getInt("phase_type") != 3 && dsMoDb.existsAndNotEmpty("wplan_code");

				// phase_type!=3 且 wplan_code 不为空
				if (dsMoDb.getInt("phase_type") != 3 && !dsMoDb.existsAndIsEmpty("wplan_code")) {
					// flag needs phase_type other than 3 and a non-empty wplan_code.
					if (flag) {
						// Plans are matched on both org_code and wplan_code, so equal plan codes
						// in different orgs are handled separately.
						boolean matchBool = dsWplanList.stream()
								.anyMatch(e -> e.getString("org_code").equals(dsMoDb.getString("org_code"))
										&& e.getString("wplan_code").equals(dsMoDb.getString("wplan_code")));
						if (!matchBool) {
							boolean isCancel = "y".equals(dsMoDb.getString("is_over"));
							// An order already over (is_over 'y') fails with bs.msg.0723, and
							// checkStat then tests mo_stat against 4.
							BusinessAssertion.isFalse(isCancel, messageHelper.getAsFormat("bs.msg.0723",
									dsMoDb.getString("mo_code")));
							checkHelper.checkStat(dsMoDb, "mo_code", "mo_stat", 4);
							DataRow p = DataRowImpl.create();
							p.setObject("org_code", dsMoDb.getString("org_code"));
							p.setObject("wplan_code", dsMoDb.getString("wplan_code"));
							// The pair is recorded before the SMT orders are processed. If one of
							// them throws, later rows on the same plan are still skipped.
							dsWplanList.add(p);

							// Every order the service returns is reloaded through checkMo and
							// passed to insertDb. In this branch, the current order is passed only
							// if it is in that table.
							DataTable smtDsMoTable = mesMoOverService.checkPhaseTypeIsSmt(dsMoDb);
							smtDsMoTable.forEach(row -> {
								DataRow smtDsMoDb = mesMoOverService.checkMo(row);
								mesMoOverService.insertDb(smtDsMoDb);
							});
						}
					}
				} else {
					// This branch covers phase type 3 orders and orders whose wplan_code is empty.
					// Each goes through the same over and status checks, then goes alone to
					// insertDb.
					boolean isCancel = "y".equals(dsMoDb.getString("is_over"));
					BusinessAssertion.isFalse(isCancel,
							messageHelper.getAsFormat("bs.msg.0723", dsMoDb.getString("mo_code")));
					checkHelper.checkStat(dsMoDb, "mo_code", "mo_stat", 4);

					// phase_type=3 或 wplan_code 为空
					mesMoOverService.checkPhaseTypeNoIms(dsMoDb);
					mesMoOverService.insertDb(dsMoDb);

				}
			} catch (Exception ex) {
				// Every row error is counted, but only the first three messages are kept, one per
				// line.
				logger.error(ex.getMessage(), ex);
				errorCount++;
				if (errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}
		}
		// With 10 rows and 2 failures, the error template gets 10, 8 and 2, followed by both
		// messages.
		int totalCount = dataTable.size();
		String message = "";
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount,
					totalCount - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount,
					totalCount - errorCount, errorCount) + "\n" + sBuilder.toString();
		}
		result.setString("result_message", message);
		result.setInt("total_count", totalCount);
		result.setInt("total_success_count", totalCount - errorCount);
		result.setInt("total_error_count", errorCount);

		return result;
	}
}
