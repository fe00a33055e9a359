/*
 * Drives the handheld wave picking screens as a step machine. saveMpPick dispatches each request
 * on its current step, and often its next step, runs the matching check on the shared
 * wmsWaveMpPickService, and then builds a PdaHtmlVo for the next screen. The flow runs from the
 * bill form through the material table and the scan screen. Side screens cover the LPN stock
 * table, blind scans, and a pick table that appears only when is_show_pick_pmn_mtrl_mn is "y".
 * Buttons are all built on the select_bill screen, and later steps only name the ones to show. The
 * material and pick table URLs end in the names of getWmsWaveMtrlDt and showPickPmnMtrlMn, which
 * trim or echo the rows those tables show.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.BaseWmsMoMpByLpnService;
import com.renvevex.ims.common.service.wms.wavemanage.BaseWmsWavePickService;
import com.renvevex.ims.common.service.wms.wavemanage.WmsWaveMpPickService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaWaveMpPickVoService extends BaseWmsPdaWavePickByLpnVoService {
	/**
	 * This one service object backs both base-class hooks below. The by-LPN checks, the wave
	 * quantity calculations and the direct calls in this class therefore all act through the same
	 * instance.
	 */
	@Autowired
	private WmsWaveMpPickService wmsWaveMpPickService;

	@Override
	protected BaseWmsMoMpByLpnService getBaseWmsMpService() {
		return wmsWaveMpPickService;
	}

	@Override
	protected BaseWmsWavePickService getBaseWmsWavePickService() {
		return wmsWaveMpPickService;
	}

	/**
	 * Entry point for each screen submission. It reads the current and next step, then switches on
	 * the current step; steps not matched here go to saveByLpnDefault. Each branch writes the next
	 * screen into result, which is returned. If any check throws ClientConfirmException, the value
	 * of PdaUtils.convertToConfirmVoDefault is returned instead of result.
	 */
	public DataRow saveMpPick(final DataRow params, final DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		String nextStep = PdaUtils.getNextStep(params);
		// is_save is dropped before any branch runs, and again on each recursive re-entry, so the
		// checks below never see it in params.
		params.remove("is_save");
		try {
			switch (currentStep) {
				case "start":
					getPdaHtmlVoByStartStep(params, result);
					break;
				case "table_clear":
					getPdaHtmlVoByStepTableClear(params, result);
					break;
				case "select_bill":
					// The wave code is validated before the material table screen is built. If
					// checkWaveCode throws, no screen for this step is written.
					wmsWaveMpPickService.checkWaveCode(params);

					getPdaHtmlVoByStepSelectMtrlTable(params, result);
					break;

				case "select_mtrl_table":
					// From the material table the client either asks for the recommendation table
					// or moves on. Only the second path validates the selected row before it shows
					// the scan screen.
					if ("show_recommend_table".equals(nextStep)) {
						getPdaHtmlVoByStepShowRecommendTable(params, result);
					} else {
						getBaseWmsMpService().checkStepSelectMtrlTable(params);

						getPdaHtmlVoByStepScanLpn(params, result);
					}

					break;

				case "select_lpn_stock_table":
					// A blind scan on the LPN stock table is checked twice: once as a scan, and
					// once against the selected row.
					if ("scan_lpn_blind".equals(nextStep)) {

						getBaseWmsMpService().checkStepScanAndBlind(params);
						getBaseWmsMpService().checkBlindEqualsSelectRow(params);

						// When blind_sel_row is "y" after the checks, next_step is rewritten to
						// scan_select_out_qty and saveMpPick runs again. The nested call then
						// takes the non-blind branch of this same case. Otherwise the blind result
						// screen is returned.
						if ("y".equals(getStringOrDefaultBlank(params, "blind_sel_row"))) {
							params.setString("next_step", "scan_select_out_qty");
							saveMpPick(params, result);
						} else {
							getPdaHtmlVoByStepScanAndBlindNext(params, result);
						}
					} else {
						getBaseWmsMpService().checkStepSelectLpnStockTable(params);

						getPdaHtmlVoByStepScanLpnNext(params, result);
					}

					break;

				case "scan_select_out_qty":
					getBaseWmsMpService().checkStepSelectLpnStockTable(params);
					// The flag is read only after checkStepSelectLpnStockTable has run on the same
					// params. When it is "y", the pick table screen replaces the scan-next screen,
					// and the flag is then removed so it serves this one response only.
					boolean isShowPickPmnMtrlMn = params.existsAndNotEmpty("is_show_pick_pmn_mtrl_mn")
							&& "y".equals(params.getString("is_show_pick_pmn_mtrl_mn"));
					if (isShowPickPmnMtrlMn) {

						getPdaHtmlVoByStepShowPickPmnMtrlMnTable(params, result, "wms/wmsWaveManage/pdaWaveMpPick/showPickPmnMtrlMn");

						params.remove("is_show_pick_pmn_mtrl_mn");
					} else {
						getPdaHtmlVoByStepScanLpnNext(params, result);
					}
					break;

				case "select_lpn_mp_out_way":
					getBaseWmsMpService().checkStepSelectLpnMpOutWay(params);

					getPdaHtmlVoByStepScanLpnNext(params, result);
					break;

				case "show_pick_pmn_mtrl_mn_table":
					// Only the first submitted row is used. get(0) needs at least one row, and the
					// table is built with setNullTableNotToNext("y"). Its pmn_code and
					// wave_ref_type are copied into params before checkLpnByWaveRefType validates
					// the LPN against that row.
					DataRow drWaveMtrl = params.getObject("pick_pmn_mtrl_mn_table", DataTable.class).get(0);
					params.addAll(drWaveMtrl, new String[]{"pmn_code", "wave_ref_type"});

					wmsWaveMpPickService.checkLpnByWaveRefType(params, drWaveMtrl);

					getPdaHtmlVoByStepScanLpnNext(params, result);
					break;
				default:
					saveByLpnDefault(params, result);
					break;
			}
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}

		return result;
	}

	@Override
	protected void saveByLpnDefault(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		String nextStep = PdaUtils.getNextStep(params);
		switch (currentStep) {

			case "scan_ext_lpn":
				// After an external LPN scan passes its check, the normal scan screen is shown
				// again.
				getBaseWmsMpService().checkStepScanExtLpn(params);

				getPdaHtmlVoByStepScanLpn(params, result);
				break;
			case "scan_lpn":
				// wave_ref_type is read as a string and stored back as an int, which
				// setHistoryInfoComponent later reads with getInt. A non-numeric value makes
				// Integer.parseInt throw NumberFormatException.
				if (params.existsAndNotEmpty("wave_ref_type")){
					params.setInt("wave_ref_type", Integer.parseInt(params.getString("wave_ref_type")));
				}
				if ("scan_lpn_blind".equals(nextStep)) {
					getBaseWmsMpService().checkStepScanAndBlind(params);
					getBaseWmsMpService().checkBlindEqualsSelectRow(params);
					// This is the same re-entry pattern as in saveMpPick. With blind_sel_row "y",
					// next_step becomes scan_lpn and this method runs again, so the blind scan
					// continues through the checkStepScanLpn branch.
					if ("y".equals(getStringOrDefaultBlank(params, "blind_sel_row"))) {
						params.setString("next_step", "scan_lpn");
						saveByLpnDefault(params, result);
					} else {
						getPdaHtmlVoByStepScanAndBlindNext(params, result);
					}
					break;
				} else if ("scan_lpn".equals(nextStep)) {
					// A normal scan is checked with checkStepScanLpn. The same
					// is_show_pick_pmn_mtrl_mn routing as in the scan_select_out_qty case of
					// saveMpPick then applies.
					getBaseWmsMpService().checkStepScanLpn(params);

					boolean isShowPickPmnMtrlMn = params.existsAndNotEmpty("is_show_pick_pmn_mtrl_mn")
							&& "y".equals(params.getString("is_show_pick_pmn_mtrl_mn"));
					if (isShowPickPmnMtrlMn) {

						getPdaHtmlVoByStepShowPickPmnMtrlMnTable(params, result, "wms/wmsWaveManage/pdaWaveMpPick/showPickPmnMtrlMn");

						params.remove("is_show_pick_pmn_mtrl_mn");
					} else {
						getPdaHtmlVoByStepScanLpnNext(params, result);
					}
					break;
				} else if ("scan_ext_lpn".equals(nextStep)) {
					// Choosing scan_ext_lpn from the scan screen only opens the external LPN
					// screen; nothing is checked on this path.
					getPdaHtmlVoByStepScanExtLpn(params, result);
					break;
				}
				// other next steps are handled like scan_split_out_qty
			case "scan_split_out_qty":
				getBaseWmsMpService().checkStepScanLpn(params);

				getPdaHtmlVoByStepScanLpnNext(params, result);
				break;

			case "scan_new_lpn":
				// A new LPN step counts as a table selection when select_lpn_id is present, and as
				// a scanned LPN otherwise. Both paths lead to the scan-next screen.
				if (params.existsAndNotEmpty("select_lpn_id")) {
					getBaseWmsMpService().checkStepSelectLpnStockTable(params);

					getPdaHtmlVoByStepScanLpnNext(params, result);
				} else {
					getBaseWmsMpService().checkStepScanLpn(params);

					getPdaHtmlVoByStepScanLpnNext(params, result);
				}
				break;
			default:
				throw new BusinessException("功能VoService中，未定义currentStep=" + currentStep + "并且nextStep=" + nextStep + "的情况");
		}
	}

	@Override
	protected void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
			case "select_bill":
				vo.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.laststep"))
						.setName("lastButton").setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.return"))
								.setName("returnButton")
								.setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.nextstep"))
								.setName("nextButton")
								.setHide("n"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.nextstep"))
								.setName("cacheConfirmButton")
								.setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.nextstep"))
								.setName("blindButton")
								.setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.refresh"))
								.setName("refreshButton")
								.setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.skip"))
								.setName("skipButton")
								.setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("column.mn_out_way"))
								.setName("select_mn_out_way")
								.setTrigger("click")
								.setAfterToolBtnFn("submitNextStep")
								.setSkipToStep("select_mn_out_way")
								.setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.newextlpn"))
								.setName("scan_ext_lpn")
								.setTrigger("click")
								.setAfterToolBtnFn("submitNextStep")
								.setSkipToStep("scan_ext_lpn")
								.setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.newlpn"))
								.setName("scan_lpn")
								.setTrigger("click")
								.setAfterToolBtnFn("submitNextStep")
								.setSkipToStep("scan_lpn")
								.setHide("y"));
				break;

			case "select_mtrl_table":
				// This step shows the select_bill button, which is defined in
				// setButtonComponentAfter rather than in the list above.
				vo.addShowButtonComponent(new String[]{"select_bill", "nextButton", "refreshButton"});
				break;

			case "select_lpn_stock_table":
				// For this step, lastButton is shown here and blindButton in
				// setButtonComponentAfter, so both appear.
				vo.addShowButtonComponent(new String[]{"lastButton"});
				break;

			case "select_mn_out_way":
				vo.addShowButtonComponent(new String[]{"returnButton", "nextButton"});
				break;

			case "scan_pickdesk_code":
			case "scan_select_out_qty":
				vo.addShowButtonComponent(new String[]{"returnButton", "lastButton"});
				break;
			case "scan_ext_lpn":
				vo.addShowButtonComponent(new String[]{"returnButton"});
				break;

			default:
				break;
		}
		setButtonComponentAfter(vo, params);
	}

	@Override
	protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
			case "select_bill":
				vo.addButtonComponent(
						new ButtonComponentHandler().build()
								.setLabel(getSelectBillStepLabelName())
								.setName("select_bill")
								.setHide("y")
								.setTrigger("click")
								.setAfterToolBtnFn("skipToStep")
								.setSkipToStep("select_bill")
				);
				break;

			case "scan_lpn":
				// The scan screen offers return, the external LPN button and skip.
				vo.addShowButtonComponent(new String[]{"returnButton", "scan_ext_lpn", "skipButton"});
				break;

			case "scan_split_out_qty":
			case "scan_new_lpn":
				vo.addShowButtonComponent(new String[]{"returnButton", "lastButton"});
				break;

			case "select_lpn_stock_table":
				vo.addShowButtonComponent(new String[]{"blindButton"});
				break;

			case "select_lpn_mp_out_way":
				vo.addShowButtonComponent(new String[]{"returnButton", "lastButton", "nextButton"});
				break;
			case "show_pick_pmn_mtrl_mn_table":
				vo.addShowButtonComponent(new String[]{"lastButton", "nextButton"});
				break;

			default:
				break;
		}
	}

	/**
	 * Builds the first screen. The form holds the org selector, which defaults from
	 * authorityHelper, the wave selector, an optional pmn code and a wave_ref_type span. Then come
	 * the split-model component and a self-clearing text box whose name is the key
	 * scanDocCodeFindWaveCode reads.
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setLabel("")
				.setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.wave_code")).setName("wave_code").setSelectorCode("wms_wave"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.pmn_code")).setName("pmn_code").setSelectorCode("wms_wave_pick_pmn").setRequire("n"))
				.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.wave_ref_type")).setName("wave_ref_type").setHide("n").setRequire("n"));

		addSeqLpnSplitModelComponent(formComponent);

		formComponent.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat(
				"wms.msg.1155",
				new Object[]{messageHelper.get("wms.msg.1188")})).setName("scan_lpn_mtrl_code_find_wave_code")
				.setRequire("n").setTrigger("enter").setFocus("y"))
				.addClearComponent(new String[]{"scan_lpn_mtrl_code_find_wave_code"});

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill";
		String nextStep = "select_mtrl_table";
		// addStep takes the last, current, next and return steps in that order, as
		// getPdaHtmlVoByStepScanAndBlindNext shows. Here select_bill is last, current and return
		// step, and select_mtrl_table is next.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);

		// Buttons are added to vo before PdaUtils.convertToStepVueJsonObj writes it into result.
		// Every builder here that sets buttons keeps this order.
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent, FormComponent formComponent) {
		tableComponent.setName("wms_mn_mtrl_dt_table").setLabel(messageHelper.get("wms.msg.0646"))
				.addColModelsList(new String[]{"wave_code", "mtrl_code", "wms_wave_lpn_qty", "wms_wave_lpn_cn", "mtrl_name", "mtrl_desc"})
				.setNullTableNotToNext("y")
				.setUrl(getMpMnMtrlDtTableUrl());
	}

	@Override
	protected void getPdaHtmlVoByStepSelectLpnStockTable(DataRow params, DataRow result) {
		// The second addColModel argument is "y" where a column is hidden, as the
		// is_hide_remain_qty handling shows. Here lpn_id and lpn get "y".
		TableComponent roMtrlDtTable = new TableComponentHandler().build().setName("bs_lpn_stock_table")
				.addColModel("lpn_id", "y", null, null)
				.addColModel("store_code", "n", null, null)
				.addColModel("mtrl_code", "n", null, null)
				.addColModel("lpn", "y", null, null)
				.addColModel("lpn_qty", "n", null, null)
				.addColModel("lotno", "n", null, null)
				.addColModel("sku_code", "n", null, null)
				.addColModel("sku_name", "n", null, null)
				.addColModel("rma_code", "n", null, null)
				.addColModel("mtrl_name", "n", null, null)
				.addColModel("mtrl_desc", "n", null, null)
				.setNullTableNotToNext("y")
				.setNullDataMessage(messageHelper.get("wms.msg.0050")).setUrl(getMpLpnStockDtTableUrl());

		PdaHtmlVo vo = new PdaHtmlVo();

		String currentStep = "select_lpn_stock_table";

		// The last step is whichever step the request came from, the next step is
		// scan_select_out_qty, and return goes to getPdaScanStepFirstForDefault().
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_select_out_qty", getPdaScanStepFirstForDefault());

		vo.addTableComponent(roMtrlDtTable);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the pick table screen from tableUrl. Both callers pass a URL ending in
	 * showPickPmnMtrlMn, which echoes back the pick_pmn_mtrl_mn_table the client sends.
	 */
	private void getPdaHtmlVoByStepShowPickPmnMtrlMnTable(DataRow params, DataRow result, String tableUrl) {
		// With is_hide_remain_qty "y", audit_qty and audit_uncmp_qty get "y" instead of "n". Any
		// other value, or no value, leaves them at "n".
		boolean isHideRemainQty = params.existsAndNotEmpty("is_hide_remain_qty")
				&& "y".equals(params.getString("is_hide_remain_qty"));

		TableComponent waveMnDtTable = new TableComponentHandler().build().setName("pick_pmn_mtrl_mn_table").setLabel(messageHelper.get("wms.msg.0645"))
				.addColModel("wave_ref_type", "n", "wave_ref_type", null)
				.addColModel("pmn_code", "n", null, null)
				.addColModel("mtrl_code", "n", null, null)
				.addColModel("audit_qty", isHideRemainQty ? "y" : "n", null, null, messageHelper.get("column.bs_mn_mtrl_mn_qty"))
				.addColModel("audit_uncmp_qty", isHideRemainQty ? "y" : "n", null, null, messageHelper.get("wms.msg.0476"))
				.addColModel("sku_code", "n", null, null)
				.addColModel("lotno", "n", null, null)
				.setNullTableNotToNext("y")
				.setUrl(tableUrl);

		PdaHtmlVo vo = new PdaHtmlVo();

		String currentStep = "show_pick_pmn_mtrl_mn_table";

		// The next step is scan_select_out_qty and return goes to select_bill. This screen's
		// current step is handled by the show_pick_pmn_mtrl_mn_table case of saveMpPick.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_select_out_qty", "select_bill");

		vo.addTableComponent(waveMnDtTable);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	/**
	 * When obj_tag is present it decides: any non-zero value gives true and 0 gives false. Without
	 * obj_tag, the result is whether getCompareMgType() contains 1. So obj_tag 0 yields false even
	 * when that list holds 1.
	 */
	protected boolean isMgTypeForLpn(DataRow params) {
		if (params.existsAndNotEmpty("obj_tag")) {
			return params.getInt("obj_tag") != 0;
		} else {
			return getCompareMgType().contains(1);
		}
	}

	@Override
	protected String getMpMnMtrlDtTableUrl() {
		// This URL ends in the name of getWmsWaveMtrlDt, which filters the rows for the material
		// table.
		return "wms/wmsWaveManage/pdaWaveMpPick/getWmsWaveMtrlDt";
	}

	@Override
	protected String getMpLpnStockDtTableUrl() {
		return "wms/wmsWaveManage/pdaWaveMpPick/getWmsWaveLpnStockDt";
	}

	@Override
	protected String getMpInfoUrl() {
		return "wms/wmsWaveManage/pdaWaveMpPick/getMpInfos";
	}

	@Override
	protected void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat(
						"common.ui.pda.pleasescan",
						new Object[]{messageHelper.get("wms.msg.1198")})).setName("lpn_mtrl_code")
						.setRequire("y").setFocus("y").setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep").setBlind("y"));

		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");

		scanInfoComponent.setUrl(getMpInfoUrl());

		vo.addInfoComponent(scanInfoComponent);

		String currentStep = "scan_lpn";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_mtrl_table");
		vo.setFormComponent(formComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	@Override
	protected void getPdaHtmlVoByStepScanAndBlindNext(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = PdaUtils.getCurrentStep(params);
		vo.addStep(PdaUtils.getLastStep(params),
				currentStep,
				PdaUtils.getNextStep(params),
				PdaUtils.getReturnStep(params));
		// A skip component is added only when blind_list exists and is non-empty. It selects those
		// rows in select_mtrl_table by mtrl_code and carries blind_error_msg when that key exists,
		// or null otherwise.
		if (params.existsAndNotNull("blind_list")) {
			List<DataRow> blindList = params.getObject("blind_list", List.class);
			if (!blindList.isEmpty()) {
				vo.setSkipComponent(new SkipComponentHandler().build().addPrimaryKeys(new String[]{"mtrl_code"})
						.setTableStepName("select_mtrl_table").setSelectRows(blindList)
						.setBlindErrorMsg(params.exists("blind_error_msg")
								? params.getString("blind_error_msg")
								: null));
			}
		}
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	@Override
	protected void refreshMpInfos(DataRow params, PdaHtmlVo vo) {
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("")
				.setName("scanInfo");
		addMpInfoBefore(params, scanInfoComponent);
		showOrHideExtLpnInfo(scanInfoComponent, params);
		vo.addInfoComponent(scanInfoComponent);
	}

	@Override
	protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {
		addInfo(scanInfoComponent, params, "org_code");
		DataRow selectRow = getSelectTableRow(params);
		// org_code and wave_code are written onto the selected row before calcMtrlMaxNeedMpQty,
		// because that call takes only this row as input.
		selectRow.setString("org_code", params.getString("org_code"));
		selectRow.setString("wave_code", params.getString("wave_code"));

		scanInfoComponent.addInfo(messageHelper.get("column.wave_code"),
				params.getString("wave_code"), "wave_code"
		);

		addSeqLpnSplitModelInfo(params, scanInfoComponent);

		scanInfoComponent
				.addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"), "mtrl_code")
		;

		DataRow countRow = getBaseWmsWavePickService().calcMtrlMaxNeedMpQty(selectRow);

		scanInfoComponent.addInfo(messageHelper.get("column.wms_wave_lpn_qty"),
				countRow.getString("wms_wave_lpn_qty"), "wms_wave_lpn_qty")
				.addInfo(messageHelper.get("column.wms_wave_lpn_cn"),
						countRow.getString("wms_wave_lpn_cn"), "wms_wave_lpn_cn");

		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), selectRow.getString("mtrl_name"), "mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), selectRow.getString("mtrl_desc"), "mtrl_desc");

	}

	@Override
	protected DataRow updateInfoForMpAndSubQty(DataRow params, InfoComponent scanInfoComponent) {
		DataRow selectRow = getSelectTableRow(params);
		selectRow.setString("org_code", params.getString("org_code"));
		selectRow.setString("wave_code", params.getString("wave_code"));

		DataRow countRow = getBaseWmsWavePickService().calcMtrlMaxNeedMpQty(selectRow);

		scanInfoComponent.addInfo(messageHelper.get("column.wms_wave_lpn_qty"), countRow.getString("wms_wave_lpn_qty"), "wms_wave_lpn_qty");
		scanInfoComponent.addInfo(messageHelper.get("column.wms_wave_lpn_cn"), countRow.getString("wms_wave_lpn_cn"), "wms_wave_lpn_cn");

		return countRow;
	}

	@Override
	protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
		// 跳转到的步骤名
		PdaHtmlVo vo = new PdaHtmlVo();

		String currentStep = "select_bill";
		String nextStep = "select_mtrl_table";

		vo.addStep(currentStep, currentStep, nextStep, currentStep);

		DialogComponent dialogComponent = new DialogComponentHandler().build()
				.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep);

		String successMsg = "";

		int outPickStat = params.getInt("out_pick_stat");
		// An out_pick_stat of 2 formats wms.msg.2073 with wave_code. Otherwise a non-empty
		// select_pmn_code gives wms.msg.2075 with that code, else wms.msg.2074 with wave_code. For
		// example, stat 1 with no select_pmn_code gives wms.msg.2074.
		if (2 == outPickStat) {
			successMsg = messageHelper.getAsFormat("wms.msg.2073",
					new Object[]{params.getString("wave_code")});
		} else {
			boolean isSelectPmnCode = params.existsAndNotEmpty("select_pmn_code");
			if (isSelectPmnCode) {
				successMsg = messageHelper.getAsFormat("wms.msg.2075",
						new Object[]{params.getString("select_pmn_code")});
			} else {
				successMsg = messageHelper.getAsFormat("wms.msg.2074",
						new Object[]{params.getString("wave_code")});
			}
		}

		dialogComponent.addClearComponent(new String[]{"wave_code", "pmn_code", "wave_ref_type"});
		dialogComponent.setMessage(successMsg);
		vo.setDialogComponent(dialogComponent);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 获取执行完毕后的VO对象
	 *
	 * @param params 调用方法的传入参数
	 * @param result 页面返回结果集
	 */
	@Override
	protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
		String pmnCode = params.getString("pmn_code");
		// countParams is a separate row filled from params, so the later removals from it leave
		// params unchanged.
		DataRow countParams = DataRowImpl.create();
		countParams.addAll(params);
		// The remaining count is computed before pmn_code and mtrl_code are removed, so it applies
		// to the material just picked.
		DataRow countResult = getBaseWmsWavePickService().calcMtrlMaxNeedMpQty(countParams);
		// 跳转到的步骤名
		PdaHtmlVo vo = new PdaHtmlVo();

		String currentStep = "scan_lpn";

		vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");

		DialogComponent dialogComponent = new DialogComponentHandler().build()
				.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
				.addClearComponent(new String[]{"lpn_mtrl_code"});
		// Default message: the fixed success text when select_pmn_code was set, otherwise
		// wms.msg.2072 formatted with pmn_code.
		boolean isSelectPmnCode = params.existsAndNotEmpty("select_pmn_code");
		if (isSelectPmnCode) {
			dialogComponent.setMessage(messageHelper.get("common.ui.pda.operatesuccess"));
		} else {
			dialogComponent.setMessage(
					messageHelper.getAsFormat("wms.msg.2072",
							new Object[]{params.getString("pmn_code")})
			);
		}

		// The wave pick table is queried with pmn_code and mtrl_code removed. If none of its rows
		// carries the pmnCode read at the start, the message becomes wms.msg.2070 or wms.msg.2071,
		// chosen by select_pmn_code as above.
		countParams.remove(new String[]{"pmn_code", "mtrl_code"});
		DataTable dsWaveMtrl = wmsWaveMpPickService.getWavePickMtrlTable(countParams);
		boolean isExistPmnMtrl = dsWaveMtrl.stream()
				.anyMatch(dataRow -> pmnCode.equals(dataRow.getString("pmn_code")));
		if (!isExistPmnMtrl) {
			if (isSelectPmnCode) {
				dialogComponent.setMessage(
						messageHelper.getAsFormat("wms.msg.2070",
								new Object[]{pmnCode})
				);
			} else {
				dialogComponent.setMessage(
						messageHelper.getAsFormat("wms.msg.2071",
								new Object[]{pmnCode})
				);
			}
		}

		// When the material's remaining wms_wave_lpn_qty is zero or less, a skip component is
		// added for select_mtrl_table, keyed by mtrl_code. For example, a count of 0 adds it and a
		// count of 3 does not.
		if (NumberUtils.lessEqual(countResult.getNumeric("wms_wave_lpn_qty"), BigDecimal.ZERO)) {
			vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
					.setTableStepName("select_mtrl_table").addPrimaryKeys(new String[]{"mtrl_code"}));
		}

		vo.setDialogComponent(dialogComponent);
		setHistoryInfoComponent(params, vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	@Override
	protected void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		String orgCode = params.getString("org_code");
		int waveRefType = params.getInt("wave_ref_type");
		InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"),
						params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.wave_code"), params.getString("wave_code"), "wave_code")
				.addInfo(messageHelper.get("column.pmn_code"), params.getString("pmn_code"), "pmn_code");

		addSeqLpnSplitModelInfo(params, historyInfoComponent);

		historyInfoComponent.addInfo(messageHelper.get("column.wave_ref_type"), columnMapHelper.getColumnValueName("wave_ref_type", waveRefType), "wave_ref_type");

		DataRow drBsMo = new DataRowImpl();
		drBsMo.setString("org_code", orgCode);

		int phaseType = 0;
		boolean includePos = false;
		// The bs_mo row is loaded only when isMoWaveRefType is true. For other types phaseType
		// stays 0 and includePos stays false, so neither of the position lines below is added.
		if (wmsWaveMpPickService.isMoWaveRefType(waveRefType)) {
			if (params.existsAndNotEmpty("pl_code")) {
				historyInfoComponent.addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"), "pl_code");
			}

			// Type 10 uses pmn_code as the mo_code directly. Other mo types look up the wms_aux
			// row whose wms_aux_code is pmn_code and take its mn_code.
			if (10 == waveRefType) {
				drBsMo.setString("mo_code", params.getString("pmn_code"));
			} else {
				DataRow drWmsAux = DataRowImpl.create()
						.setString("org_code", orgCode)
						.setString("wms_aux_code", params.getString("pmn_code"));
				drWmsAux = checkHelper.checkData("wms_aux", drWmsAux, 1L);

				drBsMo.setString("mo_code", drWmsAux.getString("mn_code"));
			}

			drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
			phaseType = drBsMo.getInt("phase_type");
			includePos = 1 == drBsMo.getInt("include_pos");

		}
		// The device and position line needs includePos and phaseType 2; the line after it needs
		// includePos and a phaseType that is neither 2 nor 3. With includePos set, phase 2 gives
		// the first line, phase 1 the second, and phase 3 neither.
		if (wmsWaveMpPickService.isMoOrProdSupplyType(waveRefType) && includePos && 2 == phaseType) {
			historyInfoComponent.addInfo(messageHelper.getAsFormat(
					"common.ui.pda.oneandother",
					new Object[]{
							messageHelper.get("machine_type.0"),
							messageHelper.get("column.pos_code")
					}),
					messageHelper.getAsFormat(
							"common.ui.pda.oneandother",
							new Object[]{
									DataRowUtils.getStringOrDef(params, "final_dev_code", "-"),
									getStringOrDefaultBlank(params, "final_pos_code")
							}
					),
					"dev_and_pos_code"
			);
		}
		if (wmsWaveMpPickService.isMoOrProdSupplyType(waveRefType)) {

			boolean isAdd = includePos && 2 != phaseType && 3 != phaseType;

			if (isAdd) {
				historyInfoComponent.addInfo(messageHelper.getAsFormat(
						"common.ui.pda.oneandother",
						new Object[]{
								messageHelper.get("bs.msg.0831"),
								messageHelper.get("ot_obj_type.3")
						}),
						messageHelper.getAsFormat(
								"common.ui.pda.oneandother",
								new Object[]{
										getStringOrDefaultBlank(params, "final_wp_code"),
										DataRowUtils.getStringOrDef(params, "final_wu_code", "-")
								}
						),
						"wp_and_wu_code"
				);
			}
		}
		// The material, LPN and out-quantity lines come from final_* keys. setLastInfoHide gets
		// "n" only when the service's isMgTypeForLpn is true for this org and final material, and
		// "y" otherwise.
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), params.getString("final_mtrl_code"), "")
				.addInfo(messageHelper.get("column.lpn"), getStringOrDefaultBlank(params, "final_scan_lpn"), "")
				.setLastInfoHide(wmsWaveMpPickService.isMgTypeForLpn(orgCode, params.getString("final_mtrl_code")) ? "n" : "y")
				.addInfo(getOutQtyColumnMsg(), params.getString("final_lpn_qty"), "")
		;
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), params.getString("final_mtrl_name"), "final_mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("final_mtrl_desc"), "final_mtrl_desc");

		vo.addInfoComponent(historyInfoComponent);
	}

	@Override
	protected String getSelectBillStepLabelName() {
		return messageHelper.get("common.ui.pda.selectbill");
	}

	@Override
	protected String getOutQtyColumnMsg() {
		return messageHelper.get("wms.msg.0416");
	}

	/**
	 * 扫物料批次条码后，通过物料批次条码中获取的波次单号，查询原始单据
	 *
	 * @param params 调用方法的传入参数
	 * @return 调用方法返回的参数
	 */
	public DataRow scanDocCodeFindWaveCode(DataRow params) {
		// Copies the start form's scanned value into lpn_mtrl_code before calling the service. It
		// returns the same params object after the service has run on it.
		params.setString("lpn_mtrl_code", params.getString("scan_lpn_mtrl_code_find_wave_code"));
		wmsWaveMpPickService.scanLpnMtrlCodeFindWaveCode(params);
		return params;
	}

	/**
	 * 获取物料明细表，只保留待拣数量大于0的前50行
	 *
	 * @param params 调用方法的传入参数
	 * @return 调用方法返回的参数
	 */
	@Override
	public DataRow getWmsWaveMtrlDt(DataRow params) {
		// Keeps only rows with wms_wave_lpn_qty above zero, takes the first 50 in the service's
		// order, and returns them under the material table's key. For example, 80 rows with 30 at
		// zero leave 50, and 40 rows with 10 at zero leave 30.
		DataTable dsWaveMtrl = wmsWaveMpPickService.getMpMnMtrlDtTable(params);
		DataRow result = new DataRowImpl();

		List<DataRowImpl> waveMtrlList = dsWaveMtrl.stream()
				.filter(drWaveMtrl -> NumberUtils.greater(drWaveMtrl.getNumeric("wms_wave_lpn_qty"), BigDecimal.ZERO))
				.limit(50L).collect(Collectors.toList());
		// clearRows runs only after the stream has been collected into waveMtrlList, so the kept
		// rows survive the clear and go back into the same DataTable.
		dsWaveMtrl.clearRows();
		dsWaveMtrl.addRows(waveMtrlList);
		result.setObject("wms_mn_mtrl_dt_table", dsWaveMtrl);
		return result;
	}

	/**
	 * 显示发料类型拣货需求明细数据
	 *
	 * @param params 调用方法的传入参数
	 * @return 调用方法返回的参数
	 */
	public DataRow showPickPmnMtrlMn(DataRow params) {
		// Echoes the submitted pick_pmn_mtrl_mn_table back under the same key. When it is missing
		// or empty, an empty DataTable is returned instead, so the response always holds a table.
		DataRow result = new DataRowImpl();
		result.setObject("pick_pmn_mtrl_mn_table", new DataTable());
		if (params.existsAndNotEmpty("pick_pmn_mtrl_mn_table")) {
			result.setObject("pick_pmn_mtrl_mn_table", params.getObject("pick_pmn_mtrl_mn_table", DataTable.class));
		}
		return result;
	}

	@Override
	protected boolean isAddSeqLpnSplitModel() {
		// Fixed to true for this flow, with no dependence on params.
		return true;
	}
}
