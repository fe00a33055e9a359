/*
 * Drives a step-by-step PDA screen flow for building pallets by LPN. saveByLpn reads the current
 * and next step from params, runs the matching check on the injected WmsMnCustomByLpnService, and
 * writes the next screen into result. Most later steps go through getPdaHtmlVoByStepScanLpnNext.
 * That method either saves and renders the end screen, or asks for the first input still missing
 * (LPN stock row, out quantity, out way, split quantity, new LPN code). A ClientConfirmException
 * thrown by any step becomes a confirmation screen instead of leaving the method.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnCustomByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按LPN拉动, 组盘定制. 常规组盘作业
 *
 */

public class WmsPdaMnCustomByLpnVoService extends WmsPdaSwhDevByLpnVoService {
	@Autowired
	private WmsMnCustomByLpnService wmsMnCustomByLpnService;

	/**
	 * Entry point for each PDA submit, dispatched on the current step; the returned row is the
	 * same result object passed in, filled with the next screen.
	 */
	public DataRow saveByLpn(final DataRow params, final DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		String nextStep = PdaUtils.getNextStep(params);
		// 保存前预处理
		params.remove("is_save");
		try {
			switch (currentStep) {
				// The first call builds the bill selection form; its step model points the next
				// submit at the select_bill case.
				case "start": {
					getPdaHtmlVoByStartStep(params, result);
					break;
				}
				case "select_bill": {
					wmsMnCustomByLpnService.checkStepSelectPmnCode(params);
					getPdaHtmlVoByStepSelectMtrlTable(params, result,
							"wms/wmsBillMpManage/pdaMnCustom/getWmsMnCustomMtrlDt");
					break;
				}
				case "select_mtrl_table": {
					// From the material table the client either opens the recommendation table or,
					// after the selection passes its check, moves on to LPN scanning.
					if ("show_recommend_table".equals(nextStep)) {
						getPdaHtmlVoByStepShowRecommendTable(params, result,
								"wms/wmsBillMpManage/pdaMnCustom/getRecommendDt");
					} else {
						wmsMnCustomByLpnService.checkStepSelectMtrlTable(params);
						getPdaHtmlVoByStepScanLpn(params, result);
					}
					break;
				}
				case "scan_lpn": {
					if ("scan_lpn_blind".equals(nextStep)) {
						wmsMnCustomByLpnService.checkStepScanLpnBlind(params);
						wmsMnCustomByLpnService.checkBlindEqualsSelectRow(params);
						// When the blind scan matches a selected row, next_step is set to scan_lpn
						// and saveByLpn is called again with the same params and result, so the
						// request is handled again by the scan_lpn step.
						if ("y".equals(getStringOrDefaultBlank(params, "blind_sel_row"))) {
							params.setString("next_step", "scan_lpn");
							saveByLpn(params, result);
						} else {
							getPdaHtmlVoByStepScanLpnBlindNext(params, result);
						}
					} else if ("scan_lpn".equals(nextStep)) {
						wmsMnCustomByLpnService.checkStepScanLpn(params);
						getPdaHtmlVoByStepScanLpnNext(params, result);
					} else {
						// Any other next step falls back to the inherited common save handling.
						saveCommonByLpn(params, result);
					}
					break;
				}
				case "scan_split_out_qty": {
					wmsMnCustomByLpnService.checkStepScanLpn(params);
					getPdaHtmlVoByStepScanLpnNext(params, result);
					break;
				}
				case "scan_new_lpn": {
					// A chosen LPN stock row (select_lpn_id) decides which check runs; both paths
					// then go to the same next-step resolution.
					if (params.existsAndNotEmpty("select_lpn_id")) {
						wmsMnCustomByLpnService.checkStepSelectLpnStockTable(params);
						getPdaHtmlVoByStepScanLpnNext(params, result);
					} else {
						wmsMnCustomByLpnService.checkStepScanLpn(params);
						getPdaHtmlVoByStepScanLpnNext(params, result);
					}
					break;
				}
				case "select_lpn_stock_table":
				case "scan_select_out_qty": {
					wmsMnCustomByLpnService.checkStepSelectLpnStockTable(params);
					getPdaHtmlVoByStepScanLpnNext(params, result);
					break;
				}
				case "select_lpn_mp_out_way": {
					// 出库方式选择后检查
					wmsMnCustomByLpnService.checkStepSelectLpnMpOutWay(params);
					getPdaHtmlVoByStepScanLpnNext(params, result);
					break;
				}
				// Unknown steps are passed to the inherited common handling rather than rejected.
				default: {
					saveCommonByLpn(params, result);
					break;
				}
			}
			return result;
		} catch (ClientConfirmException e) {
			// The confirmation screen is built from the exception and the current params, so the
			// client can confirm and resubmit the same data.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}

	/**
	 * Checks the conditions in a fixed order and stops at the first match, so each submit asks for
	 * one missing value. For example, with scan_lpn_type 2, is_all_seq_lpn "n" and no
	 * select_lpn_id, the LPN stock table is shown. Once a row is picked, the out quantity is asked
	 * for, then the out way. If no condition matches, result is left unchanged.
	 */
	private void getPdaHtmlVoByStepScanLpnNext(DataRow params, DataRow result) {
		if (params.existsAndNotEmpty("is_save") && "y".equals(params.getString("is_save"))) {
			// Saving comes before building the end screen because getPdaHtmlVoByEnd reads
			// not_success_row from params.
			saveByLpnEnd(params);
			//计算是否完成, 输出剩余未组盘的物料信息
			getPdaHtmlVoByEnd(params, result);
			getPdaHtmlVoByEndForPrint(params, result);
			showSwhDevErrorMsg(params, result);
			return;
		}
		// Only scan type 2 with is_all_seq_lpn "n" needs a row picked from the LPN stock table
		// before quantities can be entered.
		if (2 == params.getInt("scan_lpn_type") && "n".equals(params.getString("is_all_seq_lpn"))
				&& params.notExistsOrIsEmpty("select_lpn_id")) {
			getPdaHtmlVoByStepSelectLpnStockTable(params, result,
					"wms/wmsBillMpManage/pdaMnCustom/getWmsMnBsLpnStockDt");
			return;
		}
		if (params.existsAndNotEmpty("select_lpn_id")) {
			//输入出库数
			if (params.notExistsOrIsNull("select_out_qty")) {
				getPdaHtmlVoByStepScanSelectOutQty(params, result);
				return;
			}
			//选择LPN出库方式
			if (params.notExistsOrIsEmpty("lpn_mp_out_way")) {
				getPdaHtmlVoByStepSelectLpnOutWay(params, result);
				return;
			}
		}
		//分拆标志为y, 跳转到输入分拆数
		if (params.existsAndNotEmpty("split_flag") && "y".equals(params.getString("split_flag"))
				&& params.notExistsOrIsNull("split_out_qty")) {
			getPdaHtmlVoByStepScanSplitOutQty(params, result);
			return;
		}
		// Last check: a new LPN QR code is asked for only when is_input_new_lpn_qrcode is "y" and
		// no code has been given yet.
		if (params.existsAndNotEmpty("is_input_new_lpn_qrcode") && "y".equals(params.getString("is_input_new_lpn_qrcode"))
				&& params.notExistsOrIsNull("new_lpn_qrcode")) {
			getPdaHtmlVoByStepScanNewLpn(params, result);
			return;
		}
	}

	/**
	 * Chooses the save path: the pack-LPN save when isAllSeqLpn holds, otherwise the
	 * sequence-number save followed by saveByLpnForSwhAndLightOff. On the sequence path the
	 * pre-save check is skipped when the current step is scan_lpn.
	 */
	private void saveByLpnEnd(DataRow params) {
		if (wmsMnCustomByLpnService.isAllSeqLpn(params)) {
			wmsMnCustomByLpnService.saveByLpnForPackLpn(params);
		} else  {
			//序列号组盘.
			if (!"scan_lpn".equals(PdaUtils.getCurrentStep(params))) {
				wmsMnCustomByLpnService.checkBeforeSaveForSeqLpn(params);
			}
			wmsMnCustomByLpnService.saveByLpnForSeqLpn(params);
			saveByLpnForSwhAndLightOff(params);
		}
	}

	/**
	 * An empty not_success_row sends the user back to bill selection. Otherwise the remaining
	 * material table is loaded twice, filtered (show_all "n") and full (show_all "y"), and both
	 * are passed to the scan-LPN end screen.
	 */
	private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
		boolean isMnMpSuccess = false;
		//组盘是否全部成功
		DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
		if (notSuccessRow.isEmpty()) {
			isMnMpSuccess = true;
		}
		if (isMnMpSuccess) {
			getPdaHtmlVoByEndToStepSelectPmnCode(params, result);
		} else {
			// Queries use a copy of params, so show_all is never written into the params the
			// caller keeps using.
			DataRow queryParams = DataRowImpl.create();
			queryParams.addAll(params);
			queryParams.setString("show_all", "n");
			DataTable unShowAllDataTable = wmsMnCustomByLpnService.getWmsMnCustomMtrlDtTable(queryParams);
			queryParams.setString("show_all", "y");
			DataTable showAllDataTable = wmsMnCustomByLpnService.getWmsMnCustomMtrlDtTable(queryParams);
			getPdaHtmlVoByEndToStepScanLpn(params, result, unShowAllDataTable, showAllDataTable);
		}
	}

	/**
	 * Builds the first form. The org is preset from the user's default, store and substore are
	 * optional, and an enter-triggered scan box gets focus and is cleared after use. The step
	 * model is set to select_bill with next step select_mtrl_table.
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
						.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.pmn_code"))
						.setName("pmn_code").setSelectorCode("wms_mn_pda_lpn"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code"))
						.setName("store_code").setSelectorCode("bs_mn_store_code").setRequire("n").setDesc(messageHelper.get("wms.msg.0470")))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.storesub_code"))
						.setName("storesub_code").setSelectorCode("bs_storesub").setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
				.addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute"))
						.setName("ob_rute").addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y")
						.addParams("storeloc_code", messageHelper.getColumn("storeloc_code")));
		//增加流水号拆分模式
		addSeqLpnSplitModelComponent(formComponent);
		formComponent.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("wms.msg.0466"))
						.setName("scan_lpn_find_pmn_code").setRequire("n").setTrigger("enter").setFocus("y"))
				.addClearComponent("scan_lpn_find_pmn_code");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill";
		String nextStep = "select_mtrl_table";
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Overrides the inherited switch to return true for this flow.
	 */
	@Override
	protected boolean isAddSeqLpnSplitModel() {
		return true;
	}

	/**
	 * Both branches add the same common buttons, so the step value does not change the result yet.
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
			case "scan_lpn": {
				setMpCommonButtonComponent(vo, params);
				break;
			}
			default: {
				setMpCommonButtonComponent(vo, params);
				break;
			}
		}
	}

	/**
	 * Thin delegates to the business service, used by the client's data requests.
	 */
	public DataRow scanLpnFindMn(DataRow params) {
		return wmsMnCustomByLpnService.scanLpnFindMn(params);
	}

	public DataRow getWmsMnCustomMtrlDt(DataRow params) {
		return wmsMnCustomByLpnService.getWmsMnCustomMtrlDt(params);
	}

	@Override
	public DataRow getWmsMnBsLpnStockDt(DataRow params) {
		return wmsMnCustomByLpnService.getWmsMnBsLpnStockDt(params);
	}
}
