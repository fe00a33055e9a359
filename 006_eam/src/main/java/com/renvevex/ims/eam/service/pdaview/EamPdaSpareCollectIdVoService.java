/*
 * Drives a PDA screen flow that records the collection of single spare parts by scanning their
 * codes. The public dispatcher reads the current step from pdaParam and builds one of three
 * screens: the organisation picker, the scan form, or, after a scan, the result screen. Before the
 * result screen, the scanned spare is checked and then saved through EamSpareCollectIdService.
 * Each builder fills dataRow through PdaUtils.convertToStepVueJsonObj, while pdaParam carries the
 * chosen org and the scanned values between requests. A warning from the check becomes a client
 * confirmation, and the save happens only on a later request that does not answer "n".
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareCollectIdService;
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

public class EamPdaSpareCollectIdVoService extends BaseService {
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private EamSpareCollectIdService eamSpareCollectIdService;
	
	/**
	 * Returns the same dataRow it was given, filled by one step builder. If a
	 * ClientConfirmException is raised anywhere in the switch, it instead returns the confirm view
	 * that PdaUtils builds from that exception.
	 */
	public DataRow getPdaHtmlVoByStepSpareCollectId(DataRow pdaParam,DataRow dataRow) {
		String currentStep = PdaUtils.getCurrentStep(pdaParam);
		try {
			switch (currentStep) {
			case "start":// 开始
				getPdaHtmlVoByStartStep(pdaParam, dataRow);
				// When the start step has auto-selected the only org, the method calls itself so
				// that the same request goes straight on to the scan form. The step fields that
				// getPdaHtmlVoByStartStep wrote into pdaParam choose the case on that second pass.
				if (PdaUtils.isSkipSelectOrgStepToNext(pdaParam)) {
					this.getPdaHtmlVoByStepSpareCollectId(pdaParam, dataRow);
				}
				break;
			case "select_org_code":// 选择机构
				getPdaHtmlVoByStepScanSpare(pdaParam,dataRow);
				break;
			case "scanning_spare":
				DataRow result = eamSpareCollectIdService.eamCheckSpareForLy(pdaParam);
				// warnmsg is copied into pdaParam so that the end screen can still show the
				// warning after the save has gone through.
				if (result.existsAndNotEmpty("warnmsg")) {
					String warnmsg = result.getString("warnmsg");
					pdaParam.setObject("warnmsg", warnmsg);
					// Only a missing confirm or an explicit "n" stops here and sends the question
					// back to the client. Any other confirm value, such as "y" on the resubmitted
					// request, falls through to the save.
					if (pdaParam.notExists("confirm") || "n".equals(pdaParam.getString("confirm"))) {
						throw new ClientConfirmException("confirm", messageHelper.getAsFormat("eam.msg.0315", warnmsg));
					}
				}
				eamSpareCollectIdService.insertDb(pdaParam, result);
				getPdaHtmlVoByStepEnd(pdaParam,dataRow);
				break;
			default:
				break;
			}
			return dataRow;
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e,pdaParam,dataRow);
		}
	}
	
	private void getPdaHtmlVoByStartStep(DataRow pdaParam, DataRow dataRow) {

		// With exactly one org, the picker is skipped: the org is written into pdaParam, validated
		// through checkHelper, and both step fields point at select_org_code, which the dispatcher
		// then handles in the same request. Otherwise a selector form is returned that defaults to
		// the user's default org.
		Collection<String> orgCodes = authorityHelper.getOrgList("select");
		if (orgCodes.size() == 1) {
			pdaParam.setString("select_org_skip_to_next", "y");
			pdaParam.setString("org_code", CoreUtils.getAnyOne(orgCodes));
			// 检查业务机构
			checkHelper.checkData("ims_org", pdaParam, 3L);
			pdaParam.setString("current_step", "select_org_code");
			pdaParam.setString("next_step", "select_org_code");
			return;
		}

		FormComponent form = new FormComponentHandler().build().setLabel("").setName("selectBillForm");
		form.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.org_code")).setName("org_code")
				.setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"));

		PdaHtmlVo vo = new PdaHtmlVo();

		String scanSpare = "select_org_code";

		// All four step slots (last, current, next and return) are select_org_code, so this screen
		// only leads forward through the next button.
		vo.addStep(scanSpare, scanSpare, scanSpare, scanSpare);
		vo.setFormComponent(form);
		vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
				.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"));

		PdaUtils.convertToStepVueJsonObj(dataRow, vo, scanSpare,pdaParam);
	}

	/**
	 * Builds the scan screen: a scan form whose spare_code box submits on enter, plus an info line
	 * showing the org chosen earlier from pdaParam.
	 */
	private void getPdaHtmlVoByStepScanSpare(DataRow pdaParam, DataRow dataRow) {
		FormComponent form = new FormComponentHandler().build().setLabel("").setName("scanningForm").setScanForm("y");
		form.addComponent(new TextBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.spare_code")))
				.setName("spare_code").setFocus("y").setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent infoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo").addInfo(
				messageHelper.get("column.org_code"), pdaParam.getString("org_code"));

		PdaHtmlVo vo = new PdaHtmlVo();

		String current = "scanning_spare";

		// The return step is select_org_code, so going back from the scan screen reopens the
		// organisation picker.
		vo.addStep(current, current, current, "select_org_code");
		vo.setFormComponent(form);
		vo.addInfoComponent(infoComponent);

		PdaUtils.addShowReturnButton(vo, pdaParam);

		PdaUtils.convertToStepVueJsonObj(dataRow, vo, current,pdaParam);
	}
	
	/**
	 * Summarises the record just saved, using the values left in pdaParam. The audit, reference
	 * and warning lines appear only when those fields are non-empty, and smd_type is shown through
	 * its mapped display name rather than its raw code.
	 */
	private void getPdaHtmlVoByStepEnd(DataRow pdaParam, DataRow dataRow) {
		PdaHtmlVo vo = new PdaHtmlVo();

		InfoComponent infoC = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");

		infoC.addInfo(messageHelper.get("column.org_code"), pdaParam.getString("org_code"));
		if (pdaParam.existsAndNotEmpty("audit_code")) {
			infoC.addInfo(messageHelper.get("column.audit_code"), pdaParam.getString("audit_code"));
		}

		infoC.addInfo(messageHelper.get("column.spare_code"), pdaParam.getString("spare_code"));
		infoC.addInfo(messageHelper.get("column.smd_code"), pdaParam.getString("smd_code"));
		infoC.addInfo(messageHelper.get("column.smd_name"), pdaParam.getString("smd_name"));
		infoC.addInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type", pdaParam.getString("smd_type")));
		if (pdaParam.existsAndNotEmpty("ref_code")) {
			infoC.addInfo(messageHelper.get("column.ref_code"), pdaParam.getString("ref_code"));
		}
		if (pdaParam.existsAndNotEmpty("warnmsg")) {
			infoC.addInfo(messageHelper.get("eam.msg.0309"), pdaParam.getString("warnmsg"));
		}

		vo.addInfoComponent(infoC);

		String current = "scanning_spare";

		vo.addStep(current, current, current, current);

		// The success tip closes itself after a close time of 2000 and skips back to
		// scanning_spare, so the operator can scan the next spare without picking the org again.
		vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(current).setCloseTime(2000));

		PdaUtils.convertToStepVueJsonObj(dataRow, vo, current,pdaParam);
	}
}
