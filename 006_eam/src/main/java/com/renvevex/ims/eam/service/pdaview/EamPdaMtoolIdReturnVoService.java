/*
 * Guides a handheld scanner through choosing an organisation, scanning a tool code, then checking
 * and saving it through the return service. eamPdaMtoolIdReturn dispatches on the request's step
 * and fills jsonDataRow with the next screen, skipping organisation choice when only one is
 * selectable. There is no confirm prompt; the check is called and its return value is not used.
 * The result panel reads the tool details from a dsmtool row on param and then leads back to
 * scanning.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolIdReturnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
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

public class EamPdaMtoolIdReturnVoService extends BaseService {

	@Autowired
	private EamMtoolIdReturnService eamMtoolIdReturnService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Nothing is caught here, so an exception from the check, the insert or a builder leaves the
	 * method without a screen. An unrecognised step returns jsonDataRow unchanged.
	 */
	public DataRow eamPdaMtoolIdReturn(DataRow param, DataRow jsonDataRow) {
		String step = PdaUtils.getCurrentStep(param);
		switch (step) {
		case "start":
			getSelectBillForm(param, jsonDataRow);
			if (PdaUtils.isSkipSelectOrgStepToNext(param))
				eamPdaMtoolIdReturn(param, jsonDataRow);
			break;
		case "select_org_code":
			getScanningMtoolForm(param, jsonDataRow);
			break;
		case "scanner_mtool":
			// The check runs before insertDb and its result is discarded. getEndForm later reads
			// dsmtool and success_message from param, so these must be on param by then.
			eamMtoolIdReturnService.eamCheckMtoolForRtn(param);
			eamMtoolIdReturnService.insertDb(param);
			getEndForm(param, jsonDataRow);
			break;
		}

		return jsonDataRow;
	}

	/**
	 * Shows the org code and tool code from dataRow, and the tool name and mmd fields from the
	 * dsmtool row, with mmd_type mapped to its display name.
	 */
	private void getEndForm(DataRow dataRow, DataRow jsonDataRow) {
		PdaHtmlVo htmlVo = new PdaHtmlVo();

		// dsMtool is dereferenced below without a null check, so a dsmtool row must be present on
		// dataRow.
		DataRow dsMtool = dataRow.getObject("dsmtool", DataRow.class);
		InfoComponent historyInfoComp = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
		.addInfo(messageHelper.get("column.org_code"), dataRow.getString("org_code"))
		.addInfo(messageHelper.get("column.mtool_code"), dataRow.getString("mtool_code"))
		.addInfo(messageHelper.get("column.mtool_name"), dsMtool.getString("mtool_name"))
		.addInfo(messageHelper.get("column.mmd_code"), dsMtool.getString("mmd_code"))
		.addInfo(messageHelper.get("column.mmd_name"), dsMtool.getString("mmd_name"))
		.addInfo(messageHelper.get("column.mmd_type"), columnMapHelper.getColumnValueName("mmd_type", dsMtool.getString("mmd_type")));

		htmlVo.addInfoComponent(historyInfoComp);

		// All step slots and the dialog's skipToStep point at scanner_mtool, looping back to
		// scanning. The tip text is the success message followed directly by success_message, with
		// no separator.
		String gotoStep = "scanner_mtool";
		// 添加步骤
		htmlVo.addStep(gotoStep, gotoStep, gotoStep, gotoStep);

		// 添加弹窗
		htmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess") + dataRow.getString("success_message"))
				.setAfterToolBtnFn("skipToStep").setSkipToStep(gotoStep).setCloseTime(2000)
			);

		PdaUtils.convertToStepVueJsonObj(jsonDataRow, htmlVo, gotoStep, dataRow);
	}

	/**
	 * Builds the scan screen: a focused mtool_code text box submitting on enter, plus an info line
	 * with the chosen org code.
	 */
	private void getScanningMtoolForm(DataRow dataRow, DataRow jsonDataRow) {
		FormComponent scanFormComp = new FormComponentHandler().build().setLabel("").setName("scanningForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setLabel(
					messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.mtool_code")})
					).setName("mtool_code").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComp = new InfosComponentHandler().build().setLabel("").setName("scanInfo").addInfo(messageHelper.get("column.org_code"), dataRow.getString("org_code"));


		PdaHtmlVo htmlVo = new PdaHtmlVo();
		// 2.1 添加步骤
		String gotoStep = "scanner_mtool";
		String thisStep = "scanner_mtool";
		String returnStep = "select_org_code";
		// The first slot and the rendered step are both scanner_mtool; select_org_code is the
		// return slot.
		htmlVo.addStep(gotoStep, thisStep, thisStep, returnStep);
		// 2.2 添加表单
		htmlVo.setFormComponent(scanFormComp);
		htmlVo.addInfoComponent(scanInfoComp);
		// 返回按钮
		PdaUtils.addShowReturnButton(htmlVo, dataRow);

		PdaUtils.convertToStepVueJsonObj(jsonDataRow, htmlVo, gotoStep, dataRow);
	}

	/**
	 * 获取选择单据的表单
	 * @param dataRow
	 * @param jsonDataRow
	 */
	private void getSelectBillForm(DataRow dataRow, DataRow jsonDataRow) {
		// Exactly one selectable organisation skips the selector; zero or several build it.
		Collection<String> orgList = authorityHelper.getOrgList("select");
		// 只有一个组织时直接选中并跳到下一步
		if (orgList.size() == 1) {
			// Only the skip flag, org code and step fields are written here, and jsonDataRow stays
			// untouched for the caller to re-dispatch.
			dataRow.setString("select_org_skip_to_next", "y");
			dataRow.setString("org_code", CoreUtils.getAnyOne(orgList));
			// The auto-picked org code is checked against ims_org before continuing.
			checkHelper.checkData("ims_org", dataRow, 3L);
			dataRow.setString("current_step", "select_org_code");
			dataRow.setString("next_step", "select_org_code");
			return;
		}
		
		// The selector is preset to the default organisation for selection.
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
		// Every step slot is select_org_code, with the next button shown and the return button
		// hidden.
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
