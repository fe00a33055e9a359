/*
 * Runs a three-step handheld screen for post-down scans. "start" returns a form to pick org and
 * post_down_range. "scan_org" validates the org through MesPostService and returns a form to scan
 * em_code, along with a summary of the choices. "scan_em" checks and saves the scan, loads product
 * data into a shared row, and shows the result with a tip that returns to scan_em. The device then
 * keeps scanning employees under the same org and range. Unlike the batch screen, no exception is
 * converted here, so any service failure propagates to the caller.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.postmanage.MesPostService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPdaPostDownVoService extends BaseService {

	@Autowired
	private MesPostService mesPostService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Dispatches on the current step and returns the caller's result row. An unknown step leaves
	 * it unchanged.
	 */
	public DataRow postDown(DataRow params, DataRow result) {

		String currentStep = PdaUtils.getCurrentStep(params);
		switch (currentStep) {
		case "start":
			getPdaHtmlVoByStartStepDown(params, result);
			break;
		case "scan_org":
			// Runs before the view is built, so a failed check produces no scan form.
			mesPostService.checkStepOrgCode(params);
			getPdaHtmlVoByPost(result, params);
			break;
		case "scan_em":
			// 1.进行有效性检查
			DataRow row = new DataRowImpl();
			// Check, save and postDownGetProdData share this row in this order. The view later
			// reads em_code, em_name, and for ranges other than 1 also the mo and product fields,
			// from it.
			mesPostService.checkForEmDown(params, row);
			// 2.保存条码扫描数据
			mesPostService.saveForEmDowm(params, row);
			mesPostService.postDownGetProdData(params, row);
			// 3.前台界面
			params.setObject("row", row);
			getPdaHtmlVoByStepPost(result, params);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * The post_down_range combo offers values 1 and 2, with labels from columnMapHelper and 1
	 * preselected. The pl and mo selectors are hidden and optional.
	 */
	private void getPdaHtmlVoByStartStepDown(DataRow params, DataRow result) {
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
				.addComponent(new ComboxComponentHandler().build()// 下线类型
						.setValueType("n") //
						.setRequire("y")//
						.setLabel(messageHelper.getColumn("post_down_range"))//
						.setName("post_down_range")//
						.addParams(1, columnMapHelper.getColumnValueName("post_down_range", 1), "y")//
						.addParams(2, columnMapHelper.getColumnValueName("post_down_range", 2))//
						.setDefaultValue(1))
				// 线体
				.addComponent(new SelectorBoxComponentHandler().build()//
						.setLabel(messageHelper.getColumn("pl_code"))//
						.setName("pl_code") //
						.setSelectorCode("bs_pl_power-auth")//
						.setRequire("n")//
						.setHide("y")//
						.setValueType("s"))//
				// 工单
				.addComponent(new SelectorBoxComponentHandler().build()//
						.setLabel(messageHelper.getColumn("mo_code"))//
						.setName("mo_code") //
						.setSelectorCode("bs_mo_pda")//
						.setHide("y")//
						.setRequire("n")//
						.setValueType("s"))

		;

		PdaHtmlVo vo = new PdaHtmlVo();
		String current_step = "scan_org";
		String next_step = "scan_em";
		// The current step is scan_org and the next is scan_em, so pressing the next button
		// submits the org choice for validation.
		vo.addStep(current_step, current_step, next_step, current_step);
		vo.setFormComponent(formComponent);
		// Only nextButton is shown at first. returnButton stays hidden until the later views call
		// addShowButtonComponent.
		vo.addButtonComponent(new ButtonComponentHandler().build()//
				.setLabel(messageHelper.get("mes.msg.1158"))//
				.setName("returnButton")//
				.setHide("y"))//
				.addButtonComponent(new ButtonComponentHandler().build()//
						.setLabel(messageHelper.get("common.ui.pda.laststep"))//
						.setName("lastButton")//
						.setHide("y"))//
				.addButtonComponent(new ButtonComponentHandler().build()//
						.setLabel(messageHelper.get("common.ui.pda.nextstep"))//
						.setName("nextButton")//
						.setHide("n"));
		PdaUtils.convertToStepVueJsonObj(result, vo, current_step, params);
	}

	private void getPdaHtmlVoByStepPost(DataRow result, DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler()//
				.build()//
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))//
				.setName("historyInfo")//
				.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))//
				.addInfo(messageHelper.getColumn("down_em_code"), row.getString("em_code"))//
				.addInfo(messageHelper.getColumn("down_em_name"), row.getString("em_name"));//
		// 下线范围不为 1 时，展示更多信息
		if (params.getInt("post_down_range") != 1) {
			// For range 1, only org and employee are shown. For any other range, for example 2,
			// the work order and product fields read from the row are added.
			scanInfoComponent//
					.addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))//
					.addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))//
					.addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))//
					.addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"));//
		}

		PdaHtmlVo vo = new PdaHtmlVo();
		String current_step = "scan_em";
		// The last and return positions point to scan_org, while the current and next positions
		// point to scan_em.
		vo.addStep("scan_org", current_step, "scan_em", "scan_org");
		vo.addInfoComponent(scanInfoComponent);

		// 显示成功后的消息
		vo.setDialogComponent(new ScanTipComponentHandler().build()//
				.setTag("scanTip") //
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))//
				.setAfterToolBtnFn("skipToStep")//
				.setSkipToStep("scan_em")//
				.addClearComponent("em_code")//
				.setCloseTime(2000));
		vo.addShowButtonComponent("returnButton");
		// Drops the row object from params before params are passed to the conversion below.
		params.remove("row");
		PdaUtils.convertToStepVueJsonObj(result, vo, current_step, params);
	}

	/**
	 * Builds a scan form whose required em_code field takes focus and submits to the next step on
	 * enter.
	 */
	private void getPdaHtmlVoByPost(DataRow result, DataRow params) {
		// 1.命令
		FormComponent formComponent = new FormComponentHandler().build()//
				.setName("scanForm")//
				.setScanForm("y")//
				.addComponent(new TextBoxComponentHandler().build()//
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", //
								messageHelper.getColumn("em_code")))//
						.setName("em_code")//
						.setRequire("y")//
						.setFocus("y")//
						.setTriggerOverride("enter")//
						.setAfterToolBtnFnOverride("submitNextStep"));
		// 2.内容
		InfoComponent scanInfoComponent = new InfosComponentHandler()//
				.build()//
				.setLabel("")//
				.setName("scanInfo")//
				.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))//
				.addInfo(messageHelper.getColumn("post_down_range"), //
						columnMapHelper.getColumnValueName("post_down_range", params.getString("post_down_range")));//

		// pl_code and mo_code are listed only when they were submitted non-empty, since both
		// fields are optional and hidden on the start form.
		if (params.existsAndNotEmpty("pl_code")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("pl_code"), //
					params.getString("pl_code"));
		}
		if (params.existsAndNotEmpty("mo_code")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("mo_code"), //
					params.getString("mo_code"));
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		String current_step = "scan_em";
		// Current and next are both scan_em, so a submitted code comes back to this dispatcher as
		// scan_em.
		vo.addStep("scan_org", current_step, current_step, "scan_org");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		vo.addShowButtonComponent("returnButton");

		PdaUtils.convertToStepVueJsonObj(result, vo, current_step, params);
	}

}
