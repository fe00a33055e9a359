/*
 * Guides a handheld scanner through choosing an organisation, scanning a tool code, then checking
 * and saving it through the collect service. Each request names its step, and eamPdaMtoolCollectId
 * dispatches to a builder that fills jsonDataRow with the next screen. The organisation screen is
 * skipped when the user can select only one. The save step ends on a result panel that leads back
 * to scanning. A warning from the check halts the save until the client answers a confirm prompt
 * and resends, and param carries the org code, tool code and warning between stages.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolCollectIdService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaMtoolCollectIdVoService extends BaseService {

	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private EamMtoolCollectIdService eamMtoolCollectIdService;

	/**
	 * Returns jsonDataRow filled for the screen after the current step, or a confirm prompt built
	 * from a caught ClientConfirmException. An unrecognised step matches no case and returns
	 * jsonDataRow as passed in.
	 */
	public DataRow eamPdaMtoolCollectId(DataRow param, DataRow jsonDataRow) {
		String step = PdaUtils.getCurrentStep(param);
		try {
			switch (step) {
			case "start":
				getSelectBillForm(param, jsonDataRow);
				// With one organisation, getSelectBillForm builds no screen and instead rewrites
				// org_code and the step fields on param. This second pass dispatches again on
				// those fields to produce a screen in the same request.
				if (PdaUtils.isSkipSelectOrgStepToNext(param))
					eamPdaMtoolCollectId(param, jsonDataRow);
				break;
			case "select_org_code":
				getScanningMtoolForm(param, jsonDataRow);
				break;
			case "scanner_mtool":
				// The check result carries any warning text and is handed on to insertDb together
				// with param.
				DataRow dsResult = eamMtoolCollectIdService.eamCheckMtoolForLy(param);
				
				// 有警告信息时需客户端确认后才继续
				if (dsResult.existsAndNotEmpty("warnmsg")) {
				    String msg = dsResult.getString("warnmsg");
				    // Storing the warning on param lets getEndForm list it in the result panel
				    // after a confirmed save.
				    param.setObject("warnmsg", msg);
    				// A missing confirm or an explicit "n" stops the step before insertDb. A
    				// resend with confirm "y", or any other value but "n", passes this test and
    				// saves.
    				if (param.notExists("confirm") || "n".equals(param.getString("confirm"))) 
    					throw new ClientConfirmException("confirm", messageHelper.getAsFormat("eam.msg.0315", new Object[] { msg }));
				}
				eamMtoolCollectIdService.insertDb(param, dsResult);
				getEndForm(param, jsonDataRow);
				break;
			}
		} catch (ClientConfirmException e) {
			// Only confirm requests become a prompt response here; any other exception leaves the
			// method.
			return PdaUtils.convertToConfirmVoDefault(e,param, jsonDataRow);
		}
		return jsonDataRow;
	}

	/**
	 * Lists the org code, tool code and the mmd fields on every save, with mmd_type shown by its
	 * mapped display name. audit_code, ref_code and the warning appear only when present and
	 * non-empty. All values are read from dataRow, so they must be on param by the time this runs.
	 */
	private void getEndForm(DataRow dataRow, DataRow jsonDataRow) {
		PdaHtmlVo htmlVo = new PdaHtmlVo();

		InfoComponent historyInfoComp = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
		.addInfo(messageHelper.get("column.org_code"), dataRow.getString("org_code"));
		if (dataRow.existsAndNotEmpty("audit_code")) {
			historyInfoComp.addInfo(messageHelper.get("column.audit_code"), dataRow.getString("audit_code"));
		}
		historyInfoComp.addInfo(messageHelper.get("column.mtool_code"), dataRow.getString("mtool_code"))
		.addInfo(messageHelper.get("column.mmd_code"), dataRow.getString("mmd_code"))
		.addInfo(messageHelper.get("column.mmd_name"), dataRow.getString("mmd_name"))
		.addInfo(messageHelper.get("column.mmd_type"), columnMapHelper.getColumnValueName("mmd_type", dataRow.getString("mmd_type")));
		if (dataRow.existsAndNotEmpty("ref_code")) {
			historyInfoComp.addInfo(messageHelper.get("column.ref_code"), dataRow.getString("ref_code"));
		}
		if (dataRow.existsAndNotEmpty("warnmsg")) {
			historyInfoComp.addInfo(messageHelper.get("eam.msg.0309"), dataRow.getString("warnmsg"));
		}
		htmlVo.addInfoComponent(historyInfoComp);

		// Every step slot and the dialog's skipToStep point at scanner_mtool, so once the success
		// tip closes (close time 2000) the next tool can be scanned straight away.
		String gotoStep = "scanner_mtool";
		// 添加步骤
		htmlVo.addStep(gotoStep, gotoStep, gotoStep, gotoStep);

		// 添加弹窗
		htmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
				.setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep").setSkipToStep(gotoStep).setCloseTime(2000)
			);
		PdaUtils.convertToStepVueJsonObj(jsonDataRow, htmlVo, gotoStep, dataRow);
	}

	/**
	 * Builds the scan screen: one focused text box for mtool_code whose enter key submits to the
	 * next step, plus an info line with the chosen org code.
	 */
	private void getScanningMtoolForm(DataRow dataRow, DataRow jsonDataRow) {

		FormComponent scanFormComp = new FormComponentHandler().build().setLabel("").setName("scanningForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setLabel(
					messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.mtool_code")})
					).setName("mtool_code").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComp = new InfosComponentHandler().build().setLabel("").setName("scanInfo").addInfo(messageHelper.get("column.org_code"), dataRow.getString("org_code"));

		PdaHtmlVo htmlVo = new PdaHtmlVo();
		// 2.1 添加步骤
		String nextStep = "scanner_mtool";
		String thisStep = "select_org_code";
		String returnStep = "select_org_code";
		// The screen is rendered as scanner_mtool, the step given to convertToStepVueJsonObj,
		// while select_org_code fills the first and return slots.
		htmlVo.addStep(thisStep, nextStep, nextStep, returnStep);
		// 2.2 添加表单
		htmlVo.setFormComponent(scanFormComp);
		htmlVo.addInfoComponent(scanInfoComp);

		// 返回按钮
		PdaUtils.addShowReturnButton(htmlVo, dataRow);

		PdaUtils.convertToStepVueJsonObj(jsonDataRow, htmlVo, nextStep, dataRow);
	}

	/**
	 * 获取选择单据的表单
	 * @param dataRow
	 * @param jsonDataRow
	 */
	private void getSelectBillForm(DataRow dataRow, DataRow jsonDataRow) {
		// Exactly one selectable organisation means no screen is built here; zero or several lead
		// to the selector.
		Collection<String> orgList = authorityHelper.getOrgList("select");
		// 只有一个组织时直接选中并跳到下一步
		if (orgList.size() == 1) {
			// This branch writes only the skip flag, the single org code and the step fields onto
			// dataRow and leaves jsonDataRow untouched. The caller's isSkipSelectOrgStepToNext
			// check then re-dispatches.
			dataRow.setString("select_org_skip_to_next", "y");
			dataRow.setString("org_code", CoreUtils.getAnyOne(orgList));
			// The auto-picked org code is checked against ims_org before the flow moves on.
			checkHelper.checkData("ims_org", dataRow, 3L);
			dataRow.setString("current_step", "select_org_code");
			dataRow.setString("next_step", "select_org_code");
			return;
		}
		
		// The user picks from an ims_org selector preset to the default organisation for
		// selection.
		FormComponent selectFormComp = new FormComponentHandler().build().setLabel("").setName("selectBillForm")
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
			);

		PdaHtmlVo htmlVo = new PdaHtmlVo();
		// 2.1 添加步骤
		String thisStep = "select_org_code";
		// All four step slots are select_org_code. The next button is shown and the return button
		// hidden on this first screen.
		htmlVo.addStep(thisStep, thisStep, thisStep, thisStep);
		// 2.2 添加表单
		htmlVo.setFormComponent(selectFormComp);
		// 2.3 添加底部按钮
		htmlVo.addButtonComponent(
				new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n")
			).addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"));

		PdaUtils.convertToStepVueJsonObj(jsonDataRow, htmlVo, thisStep, dataRow);
	}

}
