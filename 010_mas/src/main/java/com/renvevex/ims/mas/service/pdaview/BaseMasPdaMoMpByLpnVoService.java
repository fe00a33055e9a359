/*
 * Runs the batch-based (LPN) material feeding flow on a PDA one screen step at a time.
 * saveByLpnDefault reads the current and next step from params, runs the matching check, lock or
 * save call on getBaseWmsMpService(), and fills result with the next screen through the
 * getPdaHtmlVoBy... builders. The params DataRow is carried between steps and holds flags such as
 * is_run_lock_lpn and swh_error_msg. getPdaHtmlVoByStepScanLpnNextSave performs the final save,
 * builds the completion and print dialogs, and appends any storage-device error to the dialog
 * message. The button methods choose which toolbar buttons each step shows, then call a subclass
 * hook.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSwhDevCommonService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 基于批次维度的送料
 */
public class BaseMasPdaMoMpByLpnVoService extends BaseMasPdaMoMpVoService {
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Used only to turn off the storage-location light after a save in
	 * getPdaHtmlVoByStepScanLpnNextSave.
	 */
	@Autowired
	private WmsMoMpForSwhDevCommonService wmsMoMpForSwhDevCommonService;
	
	public BaseMasPdaMoMpByLpnVoService() {
	}

	/**
	 * 功能VoService的保存操作。
	 * @param params 参数项
	 * @param result 返回项
	 */
	@Override
	protected void saveByLpnDefault(DataRow params, DataRow result) {
		// Both steps come from params. A null currentStep makes the string switch throw
		// NullPointerException, and an unlisted one reaches the default BusinessException.
		String currentStep = PdaUtils.getCurrentStep(params);
		String nextStep = PdaUtils.getNextStep(params);
		
		switch (currentStep) {
		case "select_mn_out_way":
			if ("scan_lpn".equals(nextStep)){ //下一步为扫描批次
				// Clears the previously chosen feeding way before returning to batch scanning, so
				// the old choice is not reused.
				params.remove("mn_out_way");
				getPdaHtmlVoByStepScanLpn(params, result);
			} else {
				// Any other next step validates the chosen way before showing the screen that
				// follows it.
				getBaseWmsMpService().checkStepSelectMnOutWay(params);
				getPdaHtmlVoByStepSelectMnOutWayNext(params, result);
			}
			break;
		case "scan_ext_lpn":
			// The external LPN is checked before either branch, so even the skip path fails on
			// invalid input.
			getBaseWmsMpService().checkStepScanExtLpn(params);
			if ("scan_tower_code".equals(nextStep)) { //扫码下占位码
				getBaseWmsMpService().updateTowerQueueByExtLpn(params);
				getPdaHtmlVoByStepScanTowerCode(params, result);
			} else { //跳过
				getPdaHtmlVoByStepScanLpn(params, result);
			}
			break;
		case "scan_lpn":
			if ("scan_lpn_blind".equals(nextStep)) {//扫描批次(盲盒)
				getBaseWmsMpService().checkStepScanAndBlind(params);
				getBaseWmsMpService().checkBlindEqualsSelectRow(params);
				
				// When the blind scan matches a selected row, next_step is rewritten to scan_lpn
				// and the method re-enters itself. It then lands in the scan_lpn branch below,
				// which does not recurse again.
				if ("y".equals(getStringOrDefaultBlank(params, "blind_sel_row"))) {
					params.setString("next_step", "scan_lpn");//修改下一步
					saveByLpnDefault(params, result);//继续执行批次的下一步操作
				} else {
					getPdaHtmlVoByStepScanAndBlindNext(params, result);
				}
				break;
			} else	if ("scan_lpn".equals(nextStep)){ //扫描批次(下一步)
				getBaseWmsMpService().checkStepScanLpn(params);
				getPdaHtmlVoByStepScanLpnNext(params, result);
				break;
			} else if ("select_mn_out_way".equals(nextStep)){// 选择送料方式
				getPdaHtmlVoByStepSelectMnOutWay(params, result);
				break;
			} else if ("scan_ext_lpn".equals(nextStep)) {//跳过下占位码(下一步)
				getPdaHtmlVoByStepScanExtLpn(params, result);
				break;
			}
			// 其他下一步按扫描下占位码处理

		case "scan_tower_code":
			// Also reached by fall-through from scan_lpn when its next step matches none of the
			// four tested values. scan_ext_lpn is already handled there, so such calls always take
			// the save branch here.
			if ("scan_ext_lpn".equals(nextStep)) {//上一步
				getPdaHtmlVoByStepScanExtLpn(params, result);
			} else {
				getBaseWmsMpService().checkStepSelectMoCode(params);
				
				// The flag is removed first so that only this check can set it. When it comes back
				// set, the recommended barcodes are locked and the same check runs again with
				// those locks in place.
				params.remove("is_run_lock_lpn");
				getBaseWmsMpService().checkStepScanTowerCode(params);//检查扫描下占位码
				
				if (params.existsAndNotEmpty("is_run_lock_lpn")) {
					// 通过锁锁住当前占位码已推荐的条码
					// 是否锁loc类型的条码，true：锁loc类型条码，false:锁条码自己的类型
					if (isMgTypeForLpn()) {
						params.setString("is_lock_mg_type_lpn", "y"); //锁LOC类型条码
					} else {
						params.setString("is_lock_mg_type_lpn", "n"); //锁条码自己的类型
					}
					//锁条码
					getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);
					
					//重新检查扫描下占位码
					getBaseWmsMpService().checkStepScanTowerCode(params);
				}
				
				// The tower code save and the tower queue update both happen before the completion
				// screen is built.
				getBaseWmsMpService().saveByTower(params);//保存下占位码
				getBaseWmsMpService().updateTowerQueueByExtLpn(params);
	
				getPdaHtmlVoByStepScanTowerCodeEnd(params, result);//返回完成提示
			}
			break;
		case "scan_light_shelf_code":
			if ("scan_ext_lpn".equals(nextStep)) { // 跳回加料
				getPdaHtmlVoByStepScanExtLpn(params, result);
			} else {

				getBaseWmsMpService().checkStepSelectMoCode(params);

				// Same lock-then-recheck sequence as the tower code step, driven by the light
				// shelf check.
				params.remove("is_run_lock_lpn");
				getBaseWmsMpService().checkStepScanLightShelfCode(params);

				if (params.existsAndNotEmpty("is_run_lock_lpn")) {
					// 通过锁锁住当前料架已推荐的条码
					// 是否锁loc类型的条码，true：锁loc类型条码，false:锁条码自己的类型
					if (isMgTypeForLpn()) {
						params.setString("is_lock_mg_type_lpn", "y"); // 锁LOC类型条码
					} else {
						params.setString("is_lock_mg_type_lpn", "n"); // 锁条码自己的类型
					}
					// 根据推荐结果锁条码
					getWmsLockLpnRecThreadInterface().lockLpnByRecommend(params);

					// 重新检查扫描料架码
					getBaseWmsMpService().checkStepScanLightShelfCode(params);
				}

				// An existing colour-use record is passed on with an empty colour list. Only when
				// there is no record are the usable shelf colours queried, so the dialog receives
				// either the record or the choices.
				DataRow colourUseRow = getBaseWmsMpService().getLightColourUseRecordByRefCode(params);

				List<DataRow> colours = new ArrayList<>();
				if (colourUseRow == null) { // 无灯光使用记录时，查询可用灯光
					colours = getBaseWmsMpService().getLightShelvesColourCanUse(params);
				}
				// 弹窗提示,选择灯光
				getPdaHtmlVoByStepSelectLightColour(params, result, colourUseRow, colours);
			}
			break;
		case "select_light_colour":
			// 检查参数
			getBaseWmsMpService().checkStepSelectLightColour(params);
			// 点亮工位
			getBaseWmsMpService().lightOnShelfStoerloc(params);
			// 数据更新
			getBaseWmsMpService().saveBySelectLightColour(params);

			// After the colour is checked, the shelf location lit and the choice saved, the flow
			// returns to batch scanning.
			getPdaHtmlVoByStepScanLpn(params, result);
			break;
		case "scan_split_out_qty": //输入分离的数量

			// Entering a split quantity reuses the batch-scan check and the same next screen.
			getBaseWmsMpService().checkStepScanLpn(params);
			getPdaHtmlVoByStepScanLpnNext(params, result);
			break;
		case "scan_new_lpn": //扫描新条码（拆卸之后）
			// A selected stock-table row is validated as such; otherwise the new barcode is
			// checked as a scanned batch. Both paths show the same next screen.
			if (params.existsAndNotEmpty("select_lpn_id")){ // 已选择批次时，检查所选批次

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
	
	/**
	 * 扫描条码:保存方法（下一步）  扩展
	 * @param params 参数项
	 * @param result 返回项
	 */
	@Override
	protected void getPdaHtmlVoByStepScanLpnNextSave(DataRow params, DataRow result) {
		// Does nothing unless is_save is "y", leaving result unchanged.
		if (params.existsAndNotEmpty("is_save") && "y".equals(params.getString("is_save"))) {//是否已进行保存操作
			//分批次保存
			getBaseWmsMpService().checkStepScanExtLpn(params);
			// When isAllSeqLpn holds, only saveByExtLpn runs. The other path runs the extra
			// pre-save check outside the scan_lpn step, then the core save, then the
			// storage-device updates.
			if (getBaseWmsMpService().isAllSeqLpn(params)) {
				getBaseWmsMpService().saveByExtLpn(params);
			} else {
				// 当前若不为“扫描LPN”这一步，保存前补充检查
				if (!"scan_lpn".equals(PdaUtils.getCurrentStep(params))) {
					getBaseWmsMpService().checkBeforeSaveForSeqLpn(params);
				}

				// 根据当前参数，保存核心数据
				getBaseWmsMpService().saveByLpnForSeqLpn(params);

				// Exceptions from the queue save or the light-off are logged and kept in
				// swh_error_msg instead of propagating, so the end and print dialogs are still
				// built.
				try {
					// 保存仓储设备队列数据
					getBaseWmsMpService().saveByLpnForSwhQueue(params);
					// 熄灭库位灯光
					wmsMoMpForSwhDevCommonService.saveByLightOffOneStoreloc(params);
				} catch (Exception e) {
					logger.error("处理仓储设备队列数据失败，异常如下：");
					logger.error(e.getMessage(), e);
					// 此处若存在仓储设备的异常，为避免此处异常导致主流程无法执行，此处捕获
					// 异常信息在完成弹窗中提示
					params.setString("swh_error_msg", e.getMessage());
				}
			}

			getPdaHtmlVoByEnd(params, result);//返回前端页面处理结果(完成)
			getPdaHtmlVoByEndForPrint(params, result); //条码打印

			// Without a device error the dialogs are returned as built.
			if (params.notExists("swh_error_msg")) {
				return;
			}

			// 此处判断仓储设备信息后，处理消息提示
			PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(result);
			// With no dialog there is nowhere to show the device error, so it is dropped.
			if (vo.getDialogComponent() == null) {
				return;
			}

			DialogComponent dialogComponent = vo.getDialogComponent();
			// The formatted device error is appended to the existing dialog message rather than
			// replacing it.
			dialogComponent.setMessage(dialogComponent.getMessage() + messageHelper.getAsFormat("wms.msg.1339", params.getString("swh_error_msg")));
		}
	}
	
	/**
	 * 可跳过界面步骤 结束步骤的扩展，同时处理扩展功能
	 * @param vo 界面对象
	 * @param params 参数项
	 */
	@Override
	protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params){
		// Step-specific buttons are added first, and the subclass hook runs last for every step,
		// including unlisted ones.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "select_bill":
			// A hidden select_bill button, labelled by getSelectBillStepLabelName, lets the client
			// jump back to the select_bill step.
			vo.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(getSelectBillStepLabelName()).setName("select_bill")
					.setHide("y").setTrigger("click")
					.setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill"));
			break;
		case "select_mn_out_way":
			vo.addShowButtonComponent("scan_lpn");
			break;
		case "scan_lpn":
			vo.addShowButtonComponent("returnButton","scan_ext_lpn","skipButton");
			break;
		case "scan_tower_code":
			vo.addShowButtonComponent("returnButton","lastButton","scan_ext_lpn");
			break;
		case "scan_light_shelf_code":
            vo.addShowButtonComponent("returnButton","lastButton");
            break;
		case "scan_split_out_qty":
			vo.addShowButtonComponent("returnButton","lastButton");
			break;
		case "scan_new_lpn":
			vo.addShowButtonComponent("returnButton","lastButton");
			break;

		case "select_lpn_stock_table":
			vo.addShowButtonComponent("blindButton");
			break;
		// These two steps share the return, last and next buttons.
		case "select_lpn_mp_out_way":
		case "select_light_colour":
			vo.addShowButtonComponent("returnButton","lastButton","nextButton");
		break;	
		default:
			break;
		}
		setButtonComponentAfterForOther(vo, params);
	}

	/**
	 * 按物料维度设置可跳过界面步骤的按钮
	 */
	protected void setButtonComponentAfterByMtrl(PdaHtmlVo vo, DataRow params){
		// Where setButtonComponentAfter uses scan_lpn, this method uses scan_code, and it has no
		// tower, light shelf or new-barcode cases. scan_code runs on into default, which only
		// breaks.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "select_bill":
			vo.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(getSelectBillStepLabelName()).setName("select_bill")
					.setHide("y").setTrigger("click")
					.setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill"));
			break;
		case "select_mn_out_way":
			vo.addShowButtonComponent("scan_code");
			break;

		case "scan_split_out_qty":
			vo.addShowButtonComponent("returnButton","lastButton");
			break;

		case "select_lpn_stock_table":
			vo.addShowButtonComponent("blindButton");
			break;
		case "scan_code":
			vo.addShowButtonComponent("returnButton","scan_ext_lpn","skipButton");
		default:
			break;
		}
		setButtonComponentAfterForOther(vo, params);
	}

	/**
	 * Subclasses can override this to relabel the hidden select_bill button.
	 */
	protected String getSelectBillStepLabelName() {
		return messageHelper.get("common.ui.pda.selectmo");
	}

	/**
	 * Empty hook called after the step buttons in both button methods, so subclasses can add more.
	 */
	protected void setButtonComponentAfterForOther(PdaHtmlVo vo, DataRow params) {		
	}

	protected void getPdaHtmlVoByEndForPrint(DataRow params, DataRow result) {
		// Print data is attached only when a dialog exists and at least one of print_lpn_id or
		// print_old_lpn_id is set.
		PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(result);
		if (vo.getDialogComponent() == null) {
			return;
		}

		if (params.existsAndNotEmpty("print_lpn_id")||params.existsAndNotEmpty("print_old_lpn_id")) {
			DialogComponent dialogComponent = vo.getDialogComponent();
			Params printData = new Params();
			
			// Only non-blank id and quantity values are copied. check_type 512 and the configured
			// template code fields are then added to the same print data.
			BsUtils.copyNotBlankValue(params, printData, "print_lpn_id","print_old_lpn_id","print_lpn_qty");
			printData.setLong("check_type", 512L);
			
			// 获取配置的模板主键，见getPdaPrintLabelTempCode
			printData.addAll(getBaseWmsMpService().getPdaPrintLabelTempCode(params));
		
			dialogComponent.setPrintData(printData);//打印数据

			// 若配置了“打印”的回调函数，则不在这里重新设置
			if (dialogComponent.getAfterDialogFn() == null) {
				dialogComponent.setAfterDialogFn("pda_print");//提示是否打印
			}
		}
	}
	
	/**
	 * 设置历史信息参数
	 */
	protected void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo){
		// 查询物料信息
		DataRow checkParams = DataRowImpl.create();
		// Material name and description come from the bs_mtrl row looked up by org_code and
		// final_mtrl_code. The other entries read the final_* values kept in params.
		checkParams.setString("org_code", params.getString("org_code"));
		checkParams.setString("mtrl_code", params.getString("final_mtrl_code"));
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 1L);
		
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"));

		this.addSeqLpnSplitModelInfo(params, historyInfoComponent);
		// The machine-type and position labels are joined by one format, as are the device and
		// position values, so both appear in a single entry.
		historyInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("machine_type.0"), messageHelper.get("column.pos_code")),
				messageHelper.getAsFormat("common.ui.pda.oneandother", params.getString("final_dev_code"), params.getString("final_pos_code")))
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("final_mtrl_code"))
				.addInfo(messageHelper.get("column.lpn"), params.getString("final_scan_lpn"))
				.setLastInfoHide(isMgTypeForLpn() ? "n" : "y") // 非汇总条码类型时不展示条码
				.addInfo(getOutQtyColumnMsg(), params.getString("final_lpn_qty"))
				.addInfo(messageHelper.get("column.lotno"), params.getString("final_lotno"));

		// The SKU entry is added only when is_use_sku is "y", before the material name and
		// description.
		if ("y".equals(params.getString("is_use_sku"))) {
			historyInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("final_sku_code"));
		}

		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), bsMtrlRow.getString("mtrl_name"))
				.addInfo(messageHelper.get("column.mtrl_desc"), bsMtrlRow.getString("mtrl_desc"));
		vo.addInfoComponent(historyInfoComponent);
	}
}
