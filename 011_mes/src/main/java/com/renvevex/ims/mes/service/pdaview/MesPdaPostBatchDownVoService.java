/*
 * Runs a two-step handheld screen that records post-down scans for a batch of work orders. The
 * "start" step returns a form with a required org selector and optional pt, pl and mo selectors,
 * and it points the device at "select_batch". On "select_batch", MesPostService checks and saves
 * the submitted values into a fresh row. The result view then reads that row's mes_mo_post_ld_hd
 * table and summarises it per mo_code in an auto-closing dialog. The row travels from the
 * dispatcher to the view builder through params under the key "row".
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.postmanage.MesPostService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPdaPostBatchDownVoService extends BaseService {

	@Autowired
	private MesPostService mesPostService;

	/**
	 * Picks the handler from the current step in params and fills the caller's result row, which
	 * is also returned. An unknown step returns result untouched. A ClientConfirmException from
	 * any handler becomes a confirm response through PdaUtils, and other exceptions propagate.
	 */
	public DataRow postBatchDown(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep) {
			case "start":
				getPdaHtmlVoByStartStepBatchDown(params, result);
				break;
			case "select_batch":
				// 1.进行有效性检查
				DataRow row = new DataRowImpl();
				// The view below reads the mes_mo_post_ld_hd table from this row, so the check and
				// save calls, run in this order on the same row, must have put it there.
				mesPostService.checkForEmPostBatchDown(params, row);
				// 2.保存条码扫描数据
				mesPostService.saveForEmPostBatchDown(params, row);
				// 3.前台界面
				params.setObject("row", row);
				getPdaHtmlVoByStepBatchPost(result, params);
				break;
			default:
				break;
			}
			return result;
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}

	private void getPdaHtmlVoByStepBatchPost(DataRow result, DataRow params) {
		DataRow row = (DataRow) params.getObject("row", DataRowImpl.class);
		DataTable mesMoPostLdDataTable = row.getObject("mes_mo_post_ld_hd", DataTable.class);

		// Echoes the org, pt, pl and mo values submitted with this scan as the last-operation
		// info.
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler()//
				.build()//
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))//
				.setName("historyInfo")//
				.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))//
				.addInfo(messageHelper.getColumn("pt_code"), params.getString("pt_code"))//
				.addInfo(messageHelper.getColumn("pl_code"), params.getString("pl_code"))//
				.addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code"));

		PdaHtmlVo vo = new PdaHtmlVo();
		String current_step = "select_batch";
		// The same name fills all four step positions, so every step reference leads back to
		// select_batch for the next batch.
		vo.addStep(current_step, current_step, current_step, current_step);
		vo.addInfoComponent(scanInfoComponent);

		// 显示成功后的消息
		String msg = "";
		// 给出批次信息
		Map<String, List<DataRowImpl>> sinLbGrp = mesMoPostLdDataTable.getRows().stream()//
				.collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_code")));

		// Adds one formatted line per work order, with at most three, and puts a newline only
		// between lines. With five groups, three lines are shown and none ends in a newline. With
		// two groups, the message has two lines joined by one newline. An empty table leaves msg
		// as "".
		int count = 0;
		for (Map.Entry<String, List<DataRowImpl>> moInfo : sinLbGrp.entrySet()) {
			count++;
			msg += messageHelper.getAsFormat("mes.msg.1073", new Object[] { moInfo.getKey(), moInfo.getValue().size() });
			if (count == 3) {
				break;
			} else if (count == sinLbGrp.size()) {
				break;
			}
			msg += "\n";
		}
		// The dialog closes after 2000, returns to select_batch and clears pt, pl and mo. org_code
		// is not cleared, so it carries into the next batch.
		vo.setDialogComponent(new DialogComponentHandler()//
				.build().setMessage(msg)//
				.setAfterToolBtnFn("skipToStep")//
				.setSkipToStep("select_batch")//
				.addClearComponent("pt_code", "pl_code", "mo_code")//
				.setCloseTime(2000));
		PdaUtils.convertToStepVueJsonObj(result, vo, current_step, params);

	}

	/**
	 * org_code is required and preset from authorityHelper, while the other three selectors are
	 * optional. Because the step is select_batch, pressing OK submits straight to the batch step.
	 */
	private void getPdaHtmlVoByStartStepBatchDown(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build()//
				.setLabel("")//
				.setName("selectOrgCodeForm")//
				.addComponent(new SelectorBoxComponentHandler().build()// 大区仓库
						.setLabel(messageHelper.get("column.org_code"))//
						.setName("org_code")//
						.setDefaultValue(authorityHelper.getDefOrgCode("select")) // 默认勾选
						.setSelectorCode("ims_org")//
						.setRequire("y")//
						.setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build()//
						.setLabel(messageHelper.getColumn("pt_code"))//
						.setName("pt_code") //
						.setSelectorCode("bs_pt")//
						.setRequire("n")//
						.setValueType("s"))
				// 线体
				.addComponent(new SelectorBoxComponentHandler().build()//
						.setLabel(messageHelper.getColumn("pl_code"))//
						.setName("pl_code") //
						.setSelectorCode("bs_pl_power-auth")//
						.setRequire("n")//
						.setValueType("s"))
				// 工单
				.addComponent(new SelectorBoxComponentHandler().build()//
						.setLabel(messageHelper.getColumn("mo_code"))//
						.setName("mo_code") //
						.setSelectorCode("bs_mo_pda")//
						.setRequire("n")//
						.setValueType("s"));

		PdaHtmlVo vo = new PdaHtmlVo();
		String current_step = "select_batch";
		vo.addStep(current_step, current_step, current_step, current_step);
		vo.setFormComponent(formComponent);
		vo.addButtonComponent(new ButtonComponentHandler().build()//
				.setLabel(messageHelper.get("common.ui.button.ok"))//
				.setName("nextButton")//
				.setHide("n"));
		PdaUtils.convertToStepVueJsonObj(result, vo, current_step, params);
	}

}
