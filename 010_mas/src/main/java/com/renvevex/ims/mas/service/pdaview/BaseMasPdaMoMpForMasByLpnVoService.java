/*
 * Builds the PDA screens for preparing material against work orders by scanned LPN, overriding
 * hooks of BaseMasPdaMoMpByLpnVoService. The start form collects the filters, and the blind scan
 * step turns blind_list into a skip component. The history block shows the last operation from
 * final_* parameters. The quantity line compares the needed and issued totals that
 * MasMoCountService calculates. Each step fills a PdaHtmlVo and passes it, together with result
 * and params, to PdaUtils.convertToStepVueJsonObj.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.mompmanage.MasMoCountService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA机加类工单按码备料视图
 */
public class BaseMasPdaMoMpForMasByLpnVoService extends BaseMasPdaMoMpByLpnVoService {

	/**
	 * 机加类工单需用数与已发数
	 */
	@Autowired
	protected MasMoCountService masMoCountService;

	/**
	 * Delegates to the MAS MP service with the given confirm code.
	 */
	protected String getMoGrpNextMo(DataRow params, String confirmCode) {
		// This returns whatever the WMS MP service gives for the current params, with the confirm
		// code passed through. Subclasses treat a blank result as meaning there is no next MO in
		// the group.
		return getBaseWmsMpService().getMoGrpNextMo(params, confirmCode);
	}

	@Override
	protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
		// cal_res_type is a hidden field; the info lines read it to choose the work-position layout.
		formComponent.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.phase_code")).setName("phase_code").setSelectorCode("bs_phase").setRequire("n"))
				.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.cal_res_type")).setName("cal_res_type").setValueType("n").setRequire("n").setHide("y"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.pl_code")).setName("pl_code").setSelectorCode("bs_pl").setRequire("n"));
		// The components of the whole-form hook land between the product line selector and the
		// status checkbox, so moving this call changes the field order on the page.
		getPdaHtmlVoByStartStepBeforeForWhole(formComponent);
		// Status values 0, 1 and 3 carry a third argument of 'y' and 2 does not. The store field's
		// requirement comes from getPdaHtmlVoByStartStepBeforeForStoreRequire, ob_rute carries 'y'
		// on its mtrl_code option, and is_rework_mp carries 'y' on its 'n' option.
		formComponent.addComponent(new CheckBoxComponentHandler().build().setLabel(messageHelper.getColumn("mtrl_mp_stat")).setName("show_mtrl_mp_stat").setRequire("y")
				.addParams(0, columnMapHelper.getColumnValueName("mtrl_mp_stat", 0), "y")
				.addParams(1, columnMapHelper.getColumnValueName("mtrl_mp_stat", 1), "y")
				.addParams(2, columnMapHelper.getColumnValueName("mtrl_mp_stat", 2))
				.addParams(3, columnMapHelper.getColumnValueName("mtrl_mp_stat", 3), "y"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code")).setName("mo_code").setSelectorCode("wms_bs_mo"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.wp_code")).setName("wp_code").setSelectorCode("bs_wp").setRequire("n"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code")).setName("store_code").setSelectorCode("bs_mn_store_code").setRequire(getPdaHtmlVoByStartStepBeforeForStoreRequire()).setDesc(messageHelper.get("wms.msg.0470")))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.storesub_code")).setName("storesub_code").setSelectorCode("bs_storesub").setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
				.addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute")).setName("ob_rute").setRequire("n")
						.addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y")
						.addParams("wp_code", messageHelper.getColumn("wp_code"))
						.addParams("storeloc_code", messageHelper.getColumn("storeloc_code")))
				.addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.get("wms.msg.0600")).setName("is_rework_mp")
						.addParams("y", messageHelper.get("is_valid.y"))
						.addParams("n", messageHelper.get("is_valid.n"), "y")
						.setDesc(messageHelper.get("wms.msg.1276")));
	}

	@Override
	protected void getPdaHtmlVoByStepScanAndBlindNext(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		// Navigation is taken from the request: the last, current, next and return steps, as
		// PdaUtils reads them from params.
		String currentStep = PdaUtils.getCurrentStep(params);
		vo.addStep(PdaUtils.getLastStep(params), currentStep, PdaUtils.getNextStep(params), PdaUtils.getReturnStep(params));
		// The skip component is added only when blind_list is present, non-null and non-empty;
		// otherwise the response carries only the steps. blind_error_msg is passed on when its key
		// exists, and null is passed otherwise.
		if (params.existsAndNotNull("blind_list")) {
			List<DataRow> blindList = (List<DataRow>) params.getObject("blind_list", List.class);
			if (!blindList.isEmpty()) {
				// 盲扫行按工单、设备、工序、主料、物料匹配
				vo.setSkipComponent(new SkipComponentHandler().build().addPrimaryKeys("mo_code", "dev_code", "wp_code", "main_code", "mtrl_code")
						.setTableStepName("select_mtrl_table")
						.setSelectRows(blindList)
						.setBlindErrorMsg(params.exists("blind_error_msg") ? params.getString("blind_error_msg") : null));
			}
		}
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	@Override
	protected void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", params.getString("org_code"));
		checkParams.setString("mtrl_code", params.getString("final_mtrl_code"));
		// The material row for final_mtrl_code supplies the name and description lines at the end
		// of the block.
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 1L);
		InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		historyInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code")).addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"));
		// Lines appear in the order they are added: org and MO, then whatever
		// addSeqLpnSplitModelInfo adds, then the process line, material, LPN, quantity, lot, the
		// optional SKU, name and description.
		addSeqLpnSplitModelInfo(params, historyInfoComponent);
		// cal_res_type 1 shows only the work position; otherwise work position and unit in one line.
		if (1 == params.getInt("cal_res_type")) {
			historyInfoComponent.addInfo(messageHelper.getColumn("wp_code"), params.getString("final_wp_code"));
		} else {
			historyInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("bs.msg.0831"), messageHelper.get("ot_obj_type.3")),
					messageHelper.getAsFormat("common.ui.pda.oneandother", params.getString("final_wp_code"), params.getString("final_wu_code")), "wp_and_wu_code");
		}
		// setLastInfoHide is called right after the LPN line, with 'n' when isMgTypeForLpn() is
		// true and 'y' otherwise. The quantity label comes from getOutQtyColumnMsg.
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), params.getString("final_mtrl_code"))
				.addInfo(messageHelper.get("column.lpn"), params.getString("final_scan_lpn"))
				.setLastInfoHide(isMgTypeForLpn() ? "n" : "y")
				.addInfo(getOutQtyColumnMsg(), params.getString("final_lpn_qty"))
				.addInfo(messageHelper.get("column.lotno"), params.getString("final_lotno"));
		// The SKU line is added only when is_use_sku is exactly 'y'.
		if ("y".equals(params.getString("is_use_sku"))) {
			historyInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("final_sku_code"));
		}
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), bsMtrlRow.getString("mtrl_name")).addInfo(messageHelper.get("column.mtrl_desc"), bsMtrlRow.getString("mtrl_desc"));
		vo.addInfoComponent(historyInfoComponent);
	}

	@Override
	protected DataRow updateInfoForMpAndSubQty(DataRow params, InfoComponent scanInfoComponent) {
		DataRow selectRow = getSelectTableRow(params);
		// The selected table row is copied into a new DataRow, so the count service gets its own
		// row rather than the selected one.
		DataRow checkRow = DataRowImpl.create();
		checkRow.addAll(selectRow);
		DataRow countRow = masMoCountService.calcMoMtrlMaxNeedMpQty(checkRow);
		BigDecimal totalMnQty = getNumberOrDefaultZero(countRow, "total_mtrl_mn_qty");
		BigDecimal totalMpQty = getNumberOrDefaultZero(countRow, "total_mtrl_out_qty");
		//需用数大于等于已发数
		if (NumberUtils.greaterEqual(totalMnQty, totalMpQty)) {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0476")),
					messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMnQty.subtract(totalMpQty)),
					"mp_and_sub_qty");
		} else {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0477")),
					messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMpQty.subtract(totalMnQty)),
					"mp_and_sub_qty");
		}
		// The count row goes back to the caller; the Diff subclass does not use it.
		return countRow;
	}
}
