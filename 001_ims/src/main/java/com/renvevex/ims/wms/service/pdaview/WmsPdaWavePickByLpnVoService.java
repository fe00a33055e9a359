/*
 * Drives the wave picking-by-LPN handheld flow by overriding saveByLpn. It handles the start,
 * bill, material, pick-desk and LPN-stock steps itself and hands every other step to
 * saveByLpnDefault. Each branch runs a check from wmsWavePickByLpnService or getBaseWmsMpService,
 * which reads and writes flags in params, then builds the next screen. The is_save and
 * is_run_lock_lpn flags are cleared before the checks run, so only the current request can set
 * them.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

/**
 * 波次领料LPN
 * 
 *
 */
public class WmsPdaWavePickByLpnVoService extends BaseWmsPdaWavePickByLpnVoService {

	@Override
	public DataRow saveByLpn(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		String nextStep = PdaUtils.getNextStep(params);

		// Clears is_save on every request so a value left from an earlier step cannot carry over.
		params.remove("is_save");
        setCheckUserMtrlPowerParamsKey(params);

		try {
			switch (currentStep) {
				case "start":
					getPdaHtmlVoByStartStep(params, result);
					break;
				case "table_clear": // 清空表数据
					getPdaHtmlVoByStepTableClear(params, result);
					break;
				case "select_bill": // 选择来源
					wmsWavePickByLpnService.checkWaveCode(params);

					// 若下一步为显示波次表, 则显示波次明细表
					if ("show_wave_mn_table".equals(PdaUtils.getNextStep(params))) {
						// The endpoint path is passed so the wave detail table screen can load its
						// rows from it.
						getPdaHtmlVoByStepShowWaveMnTable(params, result, "wms/wmsWaveManage/pdaWavePickByLpn/getWmsWaveMnDt");
					} else {
						getPdaHtmlVoByStepSelectMtrlTable(params, result);
					}
					break;
				case "select_mtrl_table": // 选择物料
					if("show_recommend_table".equals(nextStep)) {
						getPdaHtmlVoByStepShowRecommendTable(params, result);
					} else {
						getBaseWmsMpService().checkStepSelectMtrlTable(params);

						getPdaHtmlVoByStepScanLpn(params, result);
					}
					break;
				case "scan_pickdesk_code": // 扫描拣货台

					// Within the pick-desk step, the requested next step decides whether to open
					// the external-LPN scan or validate the pick desk.
					if("scan_ext_lpn".equals(nextStep)) {
						getPdaHtmlVoByStepScanExtLpn(params, result);
					} else {
						// is_run_lock_lpn is cleared first so that only this check can ask for
						// locking. When it is set, LPNs are locked by recommendation and the check
						// runs again against the locked state.
						params.remove("is_run_lock_lpn");
						getBaseWmsMpService().checkStepScanPickdeskCode(params);

						if(params.existsAndNotEmpty("is_run_lock_lpn")) {
							// 按推荐锁定LPN
							getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);

							// 锁定后, 再检查一次
							getBaseWmsMpService().checkStepScanPickdeskCode(params);

						}
						getPdaHtmlVoByStepScanLpn(params, result);
					}
					break;
				case "select_lpn_stock_table": // 选择库存表


					// 扫描LPN盲提
					if ("scan_lpn_blind".equals(nextStep)) {

						getBaseWmsMpService().checkStepScanAndBlind(params);

						// 检查当前盲提的条码和选择行的条码是否一致
						getBaseWmsMpService().checkBlindEqualsSelectRow(params);
						// 若一致, 则按选择行继续处理
						if ("y".equals(getStringOrDefaultBlank(params, "blind_sel_row"))) {

							// A blind scan that matches the selected row is re-dispatched with
							// next_step rewritten, so the blind branch is not taken again. The row
							// is then handled like an ordinary stock-table selection, which writes
							// its screen into the same result.
							params.setString("next_step", "scan_select_out_qty");
							saveByLpn(params, result);
							break;
						}
						// 显示下一步
						getPdaHtmlVoByStepScanAndBlindNext(params, result);
					} else {
						getBaseWmsMpService().checkStepSelectLpnStockTable(params);

						getPdaHtmlVoByStepScanLpnNext(params, result);
					}
					break;
				case "scan_select_out_qty":
					getBaseWmsMpService().checkStepSelectLpnStockTable(params);

					getPdaHtmlVoByStepScanLpnNext(params, result);
					break;
				case "select_lpn_mp_out_way": // 选择出库方式

					getBaseWmsMpService().checkStepSelectLpnMpOutWay(params);
					
					getPdaHtmlVoByStepScanLpnNext(params, result);
					break;
				default:
					// Steps not listed here fall to the inherited default handler.
					saveByLpnDefault(params, result);
					break;
			}
		} catch (final ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}

		return result;
	}

	/**
	 * 开始步骤
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

		// The start form offers org, wave, pick class and an outbound-route combo (material or
		// store location) before the optional split-mode fields.
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName(PdaConstants.PDA_FORM).addComponent(
						new SelectorBoxComponentHandler().build()
								.setLabel(messageHelper.get("column.org_code"))
								.setName("org_code")
								.setDefaultValue(authorityHelper.getDefOrgCode("select"))
								.setSelectorCode("ims_org")
				)
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.wave_code"))
						.setName("wave_code")
						.setSelectorCode("wms_wave_pick")
				)
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.get("column.pick_class"))
						.setName("pick_class")
						.setHide("n")
						.setRequire("n")
				)
				.addComponent(new ComboxComponentHandler().build()
						.setLabel(messageHelper.getColumn("ob_rute"))
						.setName("ob_rute")
						.setRequire("n")
						.addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y")
						.addParams("storeloc_code", messageHelper.getColumn("storeloc_code"))
				)
				;

		// 序列号辅助拆分LPN模式
		addSeqLpnSplitModelComponent(formComponent);

		// The document-code box submits on enter and is in the clear list, letting a wave be found
		// from a scanned document number.
		formComponent
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("wms.msg.1155",  messageHelper.getColumn("doc_code")))
						.setName("scan_doc_code_find_wave_code")
						.setRequire("n")
						.setTrigger("enter")
						.setFocus("y")
				)
				.addClearComponent(new String[]{"scan_doc_code_find_wave_code"});
		;

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill";
		String nextStep = "select_mtrl_table";

		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

    // 通过扫描单号获取波次单号
    public DataRow scanDocCodeFindWaveCode(DataRow params) {
        params.setString("doc_code", params.getString("scan_doc_code_find_wave_code"));

        return wmsWavePickByLpnService.scanDocCodeFindWaveCode(params);
    }

	/**
	 * Reports the sequence-number-assisted LPN split mode as enabled for this screen.
	 */
	@Override
	protected boolean isAddSeqLpnSplitModel() {
		return true;
	}

}
