/*
 * Runs the step-by-step PDA flow for a miscellaneous bill handled by LPN. saveByLpn reads the
 * current and next step from the request, runs the matching check in WmsMnOtherByLpnService, and
 * fills result with the next screen built by base-class builders. The same params row carries the
 * flags from step to step (is_save, select_lpn_id, split_flag and others), and
 * getPdaHtmlVoByStepScanLpnNext reads them to pick the next prompt. Once is_save is y the bill is
 * saved and the end screen is built. The user then returns to bill selection, or goes back to the
 * scan screen if some rows failed.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnOtherByLpnService;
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

public class WmsPdaMnOtherByLpnVoService extends WmsPdaSwhDevByLpnVoService {

	@Autowired
	private WmsMnOtherByLpnService wmsMnOtherByLpnService;

	public DataRow saveByLpn(final DataRow params, final DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		String nextStep = PdaUtils.getNextStep(params);

		// is_save is dropped before any step runs, so a value left over in params cannot reach the
		// save branch; only a value put back during this call makes getPdaHtmlVoByStepScanLpnNext
		// save.
		params.remove("is_save");
		try {
			// Each case runs its check before building a screen, so a check that throws stops the
			// step before any screen or save; steps not listed fall to saveCommonByLpn.
			switch (currentStep) {
			case "start": {
				// 开始的时候进行初始化
				getPdaHtmlVoByStartStep(params, result);
				break;
			}
			case "select_bill": { // 当选择了仓库并查询时，根据杂项单号进行查询
				// 校验
				wmsMnOtherByLpnService.checkStepSelectPmnCode(params);
				// 查询明细，可能是按照表格方式进行展示
				getPdaHtmlVoByStepSelectMtrlTable(params, result, // 选择了杂项单据，并在查询后的情况
						"wms/wmsBillMpManage/pdaMnOther/getWmsMnOtherMtrlDt");
				break;
			}
			case "select_mtrl_table": {
				// 查看建议上架库位的情况
				if ("show_recommend_table".equals(nextStep)) {
					// 查询建议上架库位，以表格的形式展示出来
					getPdaHtmlVoByStepShowRecommendTable(params, result,
							"wms/wmsBillMpManage/pdaMnOther/getRecommendDt");
					break;
				}

				// 校验
				wmsMnOtherByLpnService.checkStepSelectMtrlTable(params);
				// 扫码页面
				getPdaHtmlVoByStepScanLpn(params, result);
				break;
			}
			case "scan_lpn": { // 第一次扫码
				if ("scan_lpn_blind".equals(nextStep)) {
					// 校验
					wmsMnOtherByLpnService.checkStepScanLpnBlind(params);
					// 校验条码是否与选中一致
					wmsMnOtherByLpnService.checkBlindEqualsSelectRow(params);

					// 条码与选中的行一致时，按扫码步骤重新处理
					if ("y".equals(getStringOrDefaultBlank(params, "blind_sel_row"))) {
						// When the blind scan matches the selected row, next_step is rewritten to
						// scan_lpn and saveByLpn is re-entered with the same current step, so the
						// regular scan_lpn branch handles it; the nested call fills result in
						// place, so its return value is not needed.
						params.setString("next_step", "scan_lpn");
						saveByLpn(params, result);
						break;
					}

					// 选择Lpn
					getPdaHtmlVoByStepScanLpnBlindNext(params, result);
					break;
				} else if ("scan_lpn".equals(nextStep)) {
					// 校验
					wmsMnOtherByLpnService.checkStepScanLpn(params);
					// 根据填写情况跳转下一步骤或保存
					getPdaHtmlVoByStepScanLpnNext(params, result);
					break;
				}
				// 如果不是上面这些步骤，还是执行保存逻辑
				saveCommonByLpn(params, result);
				break;
			}
			case "scan_split_out_qty": { // 扫描拆零行默认出库数量
				// 校验
				wmsMnOtherByLpnService.checkStepScanLpn(params);
				// 根据填写情况跳转下一步骤或保存
				getPdaHtmlVoByStepScanLpnNext(params, result);
				break;
			}
			case "scan_new_lpn": // 扫描新的Lpn码
				// A chosen stock LPN (select_lpn_id) switches validation to the stock-table check;
				// otherwise the new code is checked like a fresh scan, and both paths continue
				// through the same next-step chooser.
				if (params.existsAndNotEmpty("select_lpn_id")) {
					// 校验
					wmsMnOtherByLpnService.checkStepSelectLpnStockTable(params);
					// 根据填写情况跳转下一步骤或保存
					getPdaHtmlVoByStepScanLpnNext(params, result);
				} else {
					// 校验
					wmsMnOtherByLpnService.checkStepScanLpn(params);
					// 根据填写情况跳转下一步骤或保存
					getPdaHtmlVoByStepScanLpnNext(params, result);
				}
				break;
			case "select_lpn_stock_table": // 选择库存中的Lpn
			case "scan_select_out_qty": // 输入出库数量
				// 校验
				wmsMnOtherByLpnService.checkStepSelectLpnStockTable(params);
				// 根据填写情况跳转下一步骤或保存
				getPdaHtmlVoByStepScanLpnNext(params, result);
				break;
			case "select_lpn_mp_out_way": // 选择LPN出库方式
				// 校验
				wmsMnOtherByLpnService.checkStepSelectLpnMpOutWay(params);
				// 根据填写情况跳转下一步骤或保存
				getPdaHtmlVoByStepScanLpnNext(params, result);
				break;
			default: { // 如果不是上面这些步骤，还是执行保存逻辑
				saveCommonByLpn(params, result);
				break;
			}
			}

			return result;
		} catch (ClientConfirmException e) {
			// A ClientConfirmException from any check or save is not rethrown; PdaUtils turns it
			// into a confirmation response built from params and result.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}

	/**
	 * Picks the next screen from what params already holds, in a fixed order: save, stock table,
	 * out quantity, out way, split quantity, new LPN code. The first unmet condition wins and
	 * returns, and if none applies result is left unchanged. Example: scan_lpn_type 2,
	 * is_all_seq_lpn n and select_lpn_id set skips the stock table; with select_out_qty present
	 * but lpn_mp_out_way empty, the out-way prompt is shown.
	 */
	private void getPdaHtmlVoByStepScanLpnNext(DataRow params, DataRow result) {
		// After saveByLpnEnd, the end screen, the print information and the showSwhDevErrorMsg
		// messages are added to the same result in that order.
		if (params.existsAndNotEmpty("is_save") && "y".equals(params.getString("is_save"))) {
			// 保存
			saveByLpnEnd(params);
			// 组装前台需要展示的Html内容
			getPdaHtmlVoByEnd(params, result);

			// 展示打印信息
			getPdaHtmlVoByEndForPrint(params, result);

			// 展示错误信息
			showSwhDevErrorMsg(params, result);

			return;
		}

		// 首先判断是否需要去选择行数
		if (2 == params.getInt("scan_lpn_type") && "n".equals(params.getString("is_all_seq_lpn"))
				&& params.notExistsOrIsEmpty("select_lpn_id")) {
			// 选择Lpn库存，展示Lpn的库存

			// 查询Lpn库存数据展示出来
			getPdaHtmlVoByStepSelectLpnStockTable(params, result,
					"wms/wmsBillMpManage/pdaMnOther/getWmsMnBsLpnStockDt");
			return;
		}

		// 如果有选择行，并且选择行未填写完成
		if (params.existsAndNotEmpty("select_lpn_id")) {
			// 输入匹配数量
			if (params.notExistsOrIsNull("select_out_qty")) {
				// 输入出库数量
				getPdaHtmlVoByStepScanSelectOutQty(params, result);
				return;
			}

			// 选择LPN出库方式
			if (params.notExistsOrIsEmpty("lpn_mp_out_way")) {
				getPdaHtmlVoByStepSelectLpnOutWay(params, result);
				return;
			}
		}

		// Reached only after a selected LPN has both its quantity and its out way, because the
		// branches above return first.
		if (params.existsAndNotEmpty("split_flag") && "y".equals(params.getString("split_flag"))
				&& params.notExistsOrIsNull("split_out_qty")) {
			// 输入单据行默认出库数量
			getPdaHtmlVoByStepScanSplitOutQty(params, result);
			return;
		}

		// 需要输入新的Lpn码时，跳转扫描新Lpn步骤
		if (params.existsAndNotEmpty("is_input_new_lpn_qrcode")
				&& "y".equals(params.getString("is_input_new_lpn_qrcode")) && params.notExistsOrIsNull("new_lpn_qrcode")) {
			getPdaHtmlVoByStepScanNewLpn(params, result);
			return;
		}
	}

	/**
	 * Uses the pack save when isAllSeqLpn holds; otherwise it runs the SeqLpn check, save and
	 * light-off sequence.
	 */
	private void saveByLpnEnd(DataRow params) {
		if (wmsMnOtherByLpnService.isAllSeqLpn(params)) {
			wmsMnOtherByLpnService.saveByLpnForPackLpn(params);
		} else {

			// 如果不是扫码，则执行保存前校验
			if (!"scan_lpn".equals(PdaUtils.getCurrentStep(params))) {
				wmsMnOtherByLpnService.checkBeforeSaveForSeqLpn(params);
			}
			// 保存
			wmsMnOtherByLpnService.saveByLpnForSeqLpn(params);
			// 进行灭灯
			saveByLpnForSwhAndLightOff(params);
		}
	}

	private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
		boolean isMnMpSuccess = false;

		// 未保存成功的行
		DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
		if (notSuccessRow.isEmpty()) { // 如果所有数据都已保存完成，则进入提示消息的方法
			isMnMpSuccess = true;
		}

		// 跳转提示消息或者回到指定步骤
		if (isMnMpSuccess) { // 如果所有待保存的行都已保存成功
			// 当前步骤跳转到提示消息
			getPdaHtmlVoByEndToStepSelectPmnCode(params, result);
		} else { // 如果存在未保存成功的行
			// 还原查询条件
			DataRow queryParams = DataRowImpl.create();
			queryParams.addAll(params);

			// 查询
			queryParams.setString("show_all", "n");
			DataTable unShowAllDataTable = wmsMnOtherByLpnService.getWmsMnOtherMtrlDtTable(queryParams);
			queryParams.setString("show_all", "y");
			DataTable showAllDataTable = wmsMnOtherByLpnService.getWmsMnOtherMtrlDtTable(queryParams);
			// 跳转杂项物料展示步骤
			getPdaHtmlVoByEndToStepScanLpn(params, result, unShowAllDataTable, showAllDataTable);
		}
	}

	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		// Organisation defaults from authorityHelper, store and sub-store are optional, and
		// ob_rute offers mtrl_code or storeloc_code with mtrl_code preselected.
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code"))
						.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("pmn_code"))
						.setName("pmn_code").setSelectorCode("wms_mn_pda_lpn"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("store_code"))
						.setName("store_code").setSelectorCode("bs_mn_store_code").setRequire("n")
						.setDesc(messageHelper.get("wms.msg.0470")))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("storesub_code")).setName("storesub_code")
						.setSelectorCode("bs_storesub").setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
				.addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute"))
						.setName("ob_rute").setDefaultValue("mtrl_code")
						.addParams("mtrl_code", messageHelper.getColumn("mtrl_code"))
						.addParams("storeloc_code", messageHelper.getColumn("storeloc_code")));
		// Added between ob_rute and the scan box, so the split-model fields appear in that
		// position.
		addSeqLpnSplitModelComponent(formComponent);
		// The scan box submits on enter, takes focus, and is registered as a clearable component.
		formComponent
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("wms.msg.0466"))
						.setName("scan_lpn_find_pmn_code").setRequire("n").setTrigger("enter").setFocus("y"))
				.addClearComponent("scan_lpn_find_pmn_code");

		PdaHtmlVo vo = new PdaHtmlVo();
		// 设置表单与步骤关系
		String currentStep = "select_bill";
		String nextStep = "select_mtrl_table";
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);

		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		// scan_lpn and every other step get the same common buttons, because the named case only
		// falls through to default.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "scan_lpn":
		default: {
			setMpCommonButtonComponent(vo, params);
			break;
		}
		}
	}

	public DataRow scanLpnFindMn(DataRow params) {
		return wmsMnOtherByLpnService.scanLpnFindMn(params);
	}

	public DataRow getWmsMnOtherMtrlDt(DataRow params) {
		return wmsMnOtherByLpnService.getWmsMnOtherMtrlDt(params);
	}

	@Override
	protected boolean isAddSeqLpnSplitModel() {
		return true;
	}

}
