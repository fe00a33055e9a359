/*
 * Runs a multi-step PDA screen that puts a scraper online. The public entry reads the current step
 * from params, runs that step's checks, and for scraper scans also the save, through
 * SmtScraperOnlineService, then builds the next screen as a PdaHtmlVo written into result. The
 * flow goes from start (org, line and MO selectors) to select_mo_code. From there it goes either
 * to the silk code scan, when show_new_silk_button is "y", or straight to the scraper scan, and a
 * passed silk scan also leads to the scraper scan. A scraper scan saves and shows the last
 * operation with a dialog. Every builder shares params, and setButtonComponent reads the step
 * already added to the vo, so addStep must run before it.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.equipmanage.SmtScraperOnlineService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtPdaScraperOnlineVoService extends BaseService {

	/**
	 * Service whose check methods run before each screen is built; its save runs only in the
	 * scan_scraper_code branch.
	 */
	@Autowired
	private SmtScraperOnlineService smtScraperOnlineService;

	/**
	 * Returns the same result object it was given, filled by one builder; an unknown step falls to
	 * default and returns result unchanged. A ClientConfirmException from any check is turned into
	 * a confirm view rather than thrown on.
	 */
	public DataRow scraperOnline(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		// Read only in the scan_scraper_code branch, where it tells a press of the new_silk button
		// from a real scraper scan.
		String nextStep = PdaUtils.getNextStep(params);
		try {

			switch (currentStep) {
			case "start":
				this.getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_mo_code":

				this.smtScraperOnlineService.checkStepSelectMoCode(params);

				// The show_new_silk_button value in params decides whether a silk code must be
				// scanned before any scraper code.
				if (BsUtils.checkColumnEquals(params, "show_new_silk_button", "y")) {
					this.getPdaHtmlVoByScanSilkCode(params, result);
				} else {
					this.getPdaHtmlVoByStepScanScraperCode(params, result);
				}

				break;
			case "scan_scraper_code":

				// The new_silk button submits with skip step scan_silk_code, so this branch only
				// rebuilds the silk scan screen and saves nothing.
				if ("scan_silk_code".equals(nextStep)) {
					this.getPdaHtmlVoByScanSilkCode(params, result);
				} else {
					// The check runs before the save, so a scan that throws here never reaches
					// saveSraperOnlineData.
					this.smtScraperOnlineService.checkStepScansSraperCode(params);
					this.smtScraperOnlineService.saveSraperOnlineData(params);
					this.getPdaHtmlVoByEndStep(params, result);
				}

				break;
			case "scan_silk_code":
				this.smtScraperOnlineService.checkStepScanSilkCode(params);
				// Once the silk code passes its check the flow moves on to the scraper scan, whose
				// screen then also shows dev_code and dev_name if present.
				this.getPdaHtmlVoByStepScanScraperCode(params, result);
				break;
			default:
				break;
			}
			return result;
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}

	/**
	 * Builds the first screen with org, line and MO selectors; the org selector defaults to the
	 * user's default org for "select".
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build()
				.setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(this.messageHelper.getColumn("org_code"))
						.setName("org_code")
						.setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(this.messageHelper.getColumn("pl_code"))
						.setName("pl_code")
						.setSelectorCode("bs_pl"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(this.messageHelper.getColumn("mo_code"))
						.setName("mo_code")
						.setSelectorCode("bs_mo_smt"));

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_mo_code";
		String nextStep = "scan_lpn";
		// Added before setButtonComponent, which reads this current step (select_mo_code) and so
		// creates all three buttons.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		this.setButtonComponent(vo, params);
		params.setString("need_confirm", "y");
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the scraper scan form with a header of the selected values; device details and the
	 * ds_sub_gd_data list are added only when dev_code is set.
	 */
	private void getPdaHtmlVoByStepScanScraperCode(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "select_mo_code";
		String currentStep = "scan_scraper_code";

		vo.setFormComponent(this.buildScanScraperCodeComponent());

		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setName("scanInfo");
		this.scanComponentAddInfo(scanInfoComponent, params,
				new String[] { "org_code", "pl_code", "mo_code", "prod_code", "prod_name" });

		if (params.existsAndNotEmpty("dev_code")) {
			this.scanComponentAddInfo(scanInfoComponent, params, new String[] { "dev_code", "dev_name" });
		}
		vo.addInfoComponent(scanInfoComponent);

		// With dev_code set but no ds_sub_gd_data, the block still appears, holding one message
		// row instead of the list.
		if (params.existsAndNotEmpty("dev_code")) {
			InfoComponent gdInfoComponent = new AppendInfosComponentHandler().build().setName("defineInfo")
					.setLabel(this.messageHelper.get("smt.msg.0010"))
					.setHide("n");

			if (params.existsAndNotEmpty("ds_sub_gd_data")) {
				@SuppressWarnings("unchecked")
				List<DataRow> dsSubGdData = (List<DataRow>) params.getObject("ds_sub_gd_data", List.class);
				for (int i = 0; i < dsSubGdData.size(); i++) {
					String mmdCode = dsSubGdData.get(i).getString("mmd_code");
					String mmdName = dsSubGdData.get(i).getString("mmd_name");
					// Each key gets the loop index appended so repeated values stay distinct: code
					// "M1" at i=0 gets key "M10", and at i=1 "M11".
					gdInfoComponent.addInfo(this.messageHelper.get("smt.msg.0011"), mmdCode, mmdCode + i);
					gdInfoComponent.addInfo(this.messageHelper.get("smt.msg.0012"), mmdName, mmdName + i);

					// A blank row goes only between entries, so two entries get one separator and
					// a single entry gets none.
					if (i != dsSubGdData.size() - 1) {
						gdInfoComponent.addInfoBlankRow();
					}
				}
			} else {
				gdInfoComponent.addInfo(null, this.messageHelper.get("bs.msg.3334"));
			}

			vo.addInfoComponent(gdInfoComponent);
		}

		// Back and last step both point to select_mo_code, while current and next are
		// scan_scraper_code, so every scan submits to the same branch again.
		vo.addStep(lastStep, currentStep, currentStep, lastStep);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the silk scan screen: a dev_code box that submits on enter, the same header, and an
	 * empty, hidden defineInfo block, with scan_scraper_code as next step.
	 */
	private void getPdaHtmlVoByScanSilkCode(DataRow params, DataRow result) {
		String currentStep = "scan_silk_code";
		PdaHtmlVo vo = new PdaHtmlVo();

		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setName(PdaConstants.PDA_FORM)
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setName("dev_code")
						.setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep")
						.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
								new Object[] { this.messageHelper.get("smt.msg.0009") })));
		vo.setFormComponent(formComponent);

		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setName("scanInfo");
		this.scanComponentAddInfo(scanInfoComponent, params,
				new String[] { "org_code", "pl_code", "mo_code", "prod_code", "prod_name" });
		vo.addInfoComponent(scanInfoComponent);

		InfoComponent snInfoComponent = new AppendInfosComponentHandler().build()
				.setName("defineInfo")
				.setLabel(this.messageHelper.get("smt.msg.0010"))
				.setHide("y");
		vo.addInfoComponent(snInfoComponent);

		String returnStep = "select_mo_code";

		vo.addStep(returnStep, currentStep, "scan_scraper_code", returnStep);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Shown after a save: it keeps the scraper scan step and lists the values just used, while the
	 * dialog decides whether to stay or go back.
	 */
	private void getPdaHtmlVoByEndStep(DataRow params, DataRow result) {
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo");
		this.scanComponentAddInfo(historyInfoComponent, params,
				new String[] { "org_code", "pl_code", "mo_code", "prod_code" });

		if (params.existsAndNotEmpty("dev_code")) {
			historyInfoComponent.addInfo(this.messageHelper.get("smt.msg.0009"), params.getObject("dev_code"));
		}
		// Added after dev_code, so scraper_code and prod_name appear below the device row.
		this.scanComponentAddInfo(historyInfoComponent, params, new String[] { "scraper_code", "prod_name" });

		PdaHtmlVo vo = new PdaHtmlVo();

		String lastStep = "select_mo_code";
		String currentStep = "scan_scraper_code";

		vo.addStep(lastStep, currentStep, currentStep, lastStep);
		vo.addInfoComponent(historyInfoComponent);
		this.setDialogComponent(params, vo);
		this.setButtonComponent(vo, params);
		PdaUtils.addShowReturnButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Only select_mo_code creates buttons; every other step just names which buttons to show,
	 * choosing them by the step already set on the vo.
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {

		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "select_mo_code":

			vo
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
							.setName("nextButton")
							.setHide("n"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(this.messageHelper.get("common.ui.pda.selectmo"))
							.setName("returnButton")
							.setHide("y")
							.setTrigger("click")
							.setAfterToolBtnFn("skipToStep")
							.setSkipToStep("select_mo_code"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(this.messageHelper.get("smt.msg.0008"))
							.setName("new_silk")
							.setHide("y")
							.setTrigger("click")
							.setAfterToolBtnFn("submitNextStep")
							.setSkipToStep("scan_silk_code"));
			break;
		case "scan_scraper_code":

			if (BsUtils.checkColumnEquals(params, "show_new_silk_button", "y")) {
				vo.addShowButtonComponent(new String[] { "returnButton", "new_silk" });
			} else {
				vo.addShowButtonComponent(new String[] { "returnButton" });
			}
			break;
		default:
			vo.addShowButtonComponent(new String[] { "returnButton" });
			break;
		}
	}

	/**
	 * Adds one row per column code in array order, labelled from the column message and holding
	 * the raw value from params.
	 */
	private void scanComponentAddInfo(InfoComponent infoComponent, DataRow params, String[] columnCodes) {
		for (String columnCode : columnCodes) {
			infoComponent
					.addInfo(this.messageHelper.getColumn(columnCode), params.getObject(columnCode));
		}
	}

	private FormComponent buildScanScraperCodeComponent() {
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setScanForm("y");

		InputComponent scanScraperCodeComponent = new TextBoxComponentHandler().build();
		scanScraperCodeComponent.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
				new Object[] { this.messageHelper.getColumn("scraper_code") }));
		scanScraperCodeComponent.setName("scraper_code");
		scanScraperCodeComponent.setRequire("y");
		scanScraperCodeComponent.setFocus("y");
		scanScraperCodeComponent.setTriggerOverride("enter");
		scanScraperCodeComponent.setAfterToolBtnFnOverride("submitNextStep");
		formComponent.addComponent(scanScraperCodeComponent);

		return formComponent;
	}

	/**
	 * Chooses the message and next step from the counters cn and cq, both 0 when absent.
	 */
	private void setDialogComponent(DataRow params, PdaHtmlVo vo) {
		String skipStep = "scan_scraper_code";
		String msg = this.messageHelper.get("common.ui.pda.operatesuccess");
		int cn = DataRowUtils.getIntOrDef(params, "cn", 0);
		int cq = DataRowUtils.getIntOrDef(params, "cq", 0);

		DialogComponent dialogComponent = new ScanTipComponentHandler().build().setTag("scanTip");

		// With cn=2, cq=3, 3>=3, so the formatted message shows, the flow goes back to
		// select_mo_code and pl_code and mo_code are cleared. With cn=0, cq=3, 1<3, so only
		// scraper_code is cleared and the scan step stays. With both missing, 1>=0 also takes the
		// first path.
		if (cn + 1 >= cq) {
			msg = this.messageHelper.getAsFormat("smt.msg.0007", new Object[] { params.getString("pl_code"), cq });
			skipStep = "select_mo_code";
			dialogComponent.addClearComponent(new String[] { "pl_code", "mo_code" });
		} else {
			dialogComponent.addClearComponent(new String[] { "scraper_code" });

		}
		dialogComponent
				.setMessage(msg)
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(skipStep);

		vo.setDialogComponent(dialogComponent);
	}
}
