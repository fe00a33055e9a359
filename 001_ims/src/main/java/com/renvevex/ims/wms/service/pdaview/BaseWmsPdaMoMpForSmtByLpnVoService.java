/*
 * Builds the SMT work-order feeding screens for LPN scans, replacing the end-of-operation screen
 * and the quantity info lines of the inherited LPN builder. After a successful operation a dialog
 * sends the operator back to scan_lpn with the LPN field cleared. When the current material status
 * is "y", the dialog also triggers confirm_keep_mp. The given and over/short figures come from the
 * SMT count service, which receives every field of the selected material row.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMoCountService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
  * @ClassName: BaseWmsPdaMoMpForSmtByLpnVoService 
  * @Description: SMT工单给料（通过LPN码） 扫描码刷新界面样式
 */
public class BaseWmsPdaMoMpForSmtByLpnVoService extends BaseWmsPdaMoMpByLpnVoService {
	
	@Autowired
	protected WmsSmtMoCountService wmsSmtMoCountService;
	

	/**
	 * Delegates to the base feeding service from getBaseWmsMpService(), passing params and the
	 * confirm code unchanged.
	 */
	protected String getMoGrpNextMo(DataRow params, String confirmCode) {
		return getBaseWmsMpService().getMoGrpNextMo(params, confirmCode);
	}
	
	@Override
	protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		// The current and next steps are both scan_lpn and the previous and return steps are
		// select_mtrl_table, so the flow stays on scanning until the operator goes back.
		vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");

		DialogComponent diaLogComponent = new DialogComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))

				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep).addClearComponent("lpn_qrcode");
		// confirm_keep_mp is attached only when cur_mtrl_mp_stat is exactly "y".
		if ("y".equals(params.getString("cur_mtrl_mp_stat"))) {
			diaLogComponent.setAfterDialogFn("confirm_keep_mp");
		}

		vo.setDialogComponent(diaLogComponent);
		// The history panel is added after the dialog, using the inherited
		// setHistoryInfoComponent.
		setHistoryInfoComponent(params, vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	@Override
	protected DataRow updateInfoForMpAndSubQty(DataRow params, InfoComponent scanInfoComponent) {
		DataRow selectRow = getSelectTableRow(params);
		DataRow checkRow = DataRowImpl.create();
		// The service gets a new row holding all fields of the selected row, not just a few copied
		// keys.
		checkRow.addAll(selectRow);
		DataRow totalMoReengineQtyrow = wmsSmtMoCountService.calcMoMtrlMaxNeedMpQty(checkRow);

		// Missing totals become zero. Unlike the rework screen, no separate tn_qty line is added
		// here.
		BigDecimal totalMnQty = getNumberOrDefaultZero(totalMoReengineQtyrow, "total_mtrl_mn_qty");
		BigDecimal totalMpQty = getNumberOrDefaultZero(totalMoReengineQtyrow, "total_mtrl_out_qty");
		// The same branch as the rework screen: need 50 and given 30 shows 30 and 20 under
		// wms.msg.0476, and need 50 and given 60 shows 60 and 10 under wms.msg.0477.
		if(NumberUtils.greaterEqual(totalMnQty, totalMpQty)){
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0476")),
					messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMnQty.subtract(totalMpQty)), "mp_and_sub_qty");
        }else {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0477")),
					messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMpQty.subtract(totalMnQty)), "mp_and_sub_qty");
        }
		return totalMoReengineQtyrow;
	}

}
