/*
 * Drives the same pallet-building PDA flow as the by-LPN screen, but starting from a scanned
 * material code. The steps go select_bill, select_mtrl_table, scan_code, select_lpn_stock_table,
 * then scan_select_out_qty, where the check, save and end screen run together. Each branch
 * validates through the injected WmsMnCustomByMtrlService before rendering the next screen. A
 * ClientConfirmException becomes a confirmation screen.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnCustomByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaMnCustomByMtrlVoService extends WmsPdaSwhDevByMtrlVoService {

	@Autowired
	private WmsMnCustomByMtrlService wmsMnCustomByMtrlService;

	/**
	 * Returns the custom service, so inherited code that calls getBaseService works with the same
	 * instance used here.
	 */
	@Override
	protected WmsMnCustomByMtrlService getBaseService() {
		return wmsMnCustomByMtrlService;
	}

	/**
	 * Entry point for each submit, dispatched on the current step; the returned row is the result
	 * passed in.
	 */
	public DataRow saveByMtrl(final DataRow params, final DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		String nextStep = PdaUtils.getNextStep(params);
		// 保存前预处理
		params.remove("is_save");
		try {
			switch (currentStep) {
				case "start": {
					getPdaHtmlVoByStartStep(params, result);
					break;
				}
				case "select_bill": {
					wmsMnCustomByMtrlService.checkStepSelectPmnCode(params);
					getPdaHtmlVoByStepSelectMtrlTable(params, result,
							"wms/wmsBillMpManage/pdaMnCustom/getWmsMnCustomMtrlDtByMtrl");
					break;
				}
				case "select_mtrl_table": {
					if ("show_recommend_table".equals(nextStep)) {
						getPdaHtmlVoByStepShowRecommendTable(params, result,
								"wms/wmsBillMpManage/pdaMnCustom/getRecommendDt");
					} else {
						wmsMnCustomByMtrlService.checkStepSelectMtrlTable(params);
						getPdaHtmlVoByStepScanCode(params, result);
					}
					break;
				}
				// A scan that leads to the stock table is checked first. Any other next step goes
				// to the inherited common save handling.
				case "scan_code": {
					if ("select_lpn_stock_table".equals(nextStep)) {
						wmsMnCustomByMtrlService.checkStepScanCode(params);
						getPdaHtmlVoByStepSelectLpnStockTable(params, result,
								"wms/wmsBillMpManage/pdaMnCustom/getWmsMnBsLpnStockDtByMtrl");
					} else {
						saveCommonByMtrl(params, result);
					}
					break;
				}
				case "select_lpn_stock_table": {
					wmsMnCustomByMtrlService.checkStepSelectLpnStockTable(params);
					getPdaHtmlVoByStepScanSelectOutQty(params, result);
					break;
				}
				// Final step: the check runs before saveByMtrl, so a failed check or a
				// ClientConfirmException stops the flow before anything is saved.
				case "scan_select_out_qty": {
					wmsMnCustomByMtrlService.checkForBefore(params);
					wmsMnCustomByMtrlService.saveByMtrl(params);
					getPdaHtmlVoByEnd(params, result);
					break;
				}
				default: {
					saveCommonByMtrl(params, result);
					break;
				}
			}
			return result;
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}

	/**
	 * An empty not_success_row sends the user back to bill selection. Otherwise filtered (show_all
	 * "n") and full (show_all "y") material tables are loaded from a copy of params and passed to
	 * getPdaHtmlVoByEndToStep.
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
			DataRow queryParams = DataRowImpl.create();
			queryParams.addAll(params);
			queryParams.setString("show_all", "n");
			DataTable unShowAllDataTable = wmsMnCustomByMtrlService.getWmsMnCustomMtrlDtTable(queryParams);
			queryParams.setString("show_all", "y");
			DataTable showAllDataTable = wmsMnCustomByMtrlService.getWmsMnCustomMtrlDtTable(queryParams);
			getPdaHtmlVoByEndToStep(params, result, unShowAllDataTable, showAllDataTable);
		}
	}

	/**
	 * Unlike the by-LPN start form, store_code is required here, and there is no split mode input
	 * or scan box. The step model still points the next submit at select_bill.
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code"))
						.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("pmn_code"))
						.setName("pmn_code").setSelectorCode("wms_mn_pda_lpn"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("store_code"))
						.setName("store_code").setSelectorCode("bs_mn_store_code").setRequire("y").setDesc(messageHelper.get("wms.msg.0470")))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("storesub_code"))
						.setName("storesub_code").setSelectorCode("bs_storesub").setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
				.addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute"))
						.setName("ob_rute").addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y")
						.addParams("storeloc_code", messageHelper.getColumn("storeloc_code")));
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill";
		String nextStep = "select_mtrl_table";
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Both branches add the same common buttons.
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
	 * Writes mg_type 3 into the caller's params before delegating, so the value stays in params
	 * after the call.
	 */
	public DataRow getWmsMnCustomMtrlDtByMtrl(DataRow params) {
		params.setInt("mg_type", 3);
		return wmsMnCustomByMtrlService.getWmsMnCustomMtrlDt(params);
	}

	public DataRow getWmsMnBsLpnStockDtByMtrl(DataRow params) {
		return wmsMnCustomByMtrlService.getWmsMnBsLpnStockDtByMtrl(params);
	}
}
