/*
 * Builds the PDA screens for issuing trial-production material by scanned LPN by filling the hooks
 * of BaseWmsPdaMoMpByLpnVoService. The start step collects organization, production line, issue
 * status, order, store, sub-store and outbound route. The material step lists rows loaded from
 * getMpMnMtrlDtTableUrl. Once a row is chosen, the scan step shows it with needed and issued
 * totals from WmsTrialProduceMoCountService, and after an issue the history panel echoes the
 * final_* values kept in params. Rows in blind_list are sent back to the material table through a
 * skip component keyed by mtrl_code.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsTrialProduceMoCountService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.SkipComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA试生产物料按码生产出库视图
 */
public class BaseWmsPdaMoMpForTrialProduceByLpnVoService extends BaseWmsPdaMoMpByLpnVoService {

	/**
	 * Supplies the needed and issued totals for an order material that updateInfoForMpAndSubQty
	 * displays.
	 */
	@Autowired
	protected WmsTrialProduceMoCountService wmsTrialProduceMoCountService;

	@Override
	protected String[] getRecommendDtTableColumns() {
		// Columns of the recommended stock table; the by-quantity subclass uses the same list
		// without lpn.
		return new String[] { "store_code", "mtrl_code", "storeloc_code", "lpn", "lpn_qty", "lotno", "sku_code", "sku_name", "mtrl_name", "mtrl_desc" };
	}

	@Override
	protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
		// Components appear in the order they are added. Of the four issue statuses, 0 and 1 are
		// passed an extra "y" argument and 2 and 3 are not. The store field's require flag comes
		// from getPdaHtmlVoByStartStepBeforeForStoreRequire, which the by-quantity subclass sets
		// to "y".
		formComponent.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org")).addComponent(
						new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.pl_code")).setName("pl_code").setSelectorCode("bs_pl").setRequire("n")).addComponent(
						new CheckBoxComponentHandler().build().setLabel(messageHelper.getColumn("mtrl_mp_stat")).setName("show_mtrl_mp_stat").setRequire("y")
										.addParams(0, columnMapHelper.getColumnValueName("mtrl_mp_stat", 0), "y").addParams(1, columnMapHelper.getColumnValueName("mtrl_mp_stat", 1), "y").addParams(2, columnMapHelper.getColumnValueName("mtrl_mp_stat", 2))
										.addParams(3, columnMapHelper.getColumnValueName("mtrl_mp_stat", 3))).addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code")).setName("mo_code").setSelectorCode("wms_bs_mo"))
						.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code")).setName("store_code").setSelectorCode("bs_mn_store_code").setRequire(getPdaHtmlVoByStartStepBeforeForStoreRequire()).setDesc(messageHelper.get("wms.msg.0470")))
						.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.storesub_code")).setName("storesub_code").setSelectorCode("bs_storesub").setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
						.addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute")).setName("ob_rute").setRequire("n").addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y").addParams("storeloc_code", messageHelper.getColumn("storeloc_code")));
	}

	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent, FormComponent formComponent) {
		// Unlabelled click-triggered checkbox whose single option value is "y".
		formComponent.addComponent(new CheckBoxComponentHandler().build().setLabel("").setName("show_all").setTrigger("click").addParams("y", messageHelper.get("wms.msg.1235")));
		// out_qty and over_qty are given explicit header texts, and the table data is fetched from
		// getMpMnMtrlDtTableUrl.
		tableComponent.addColModel("mtrl_code", "n", null, null).addColModel("tn_qty", "n", null, null).addColModel("dosage", "n", null, null).addColModel("out_qty", "n", null, null, messageHelper.get("wms.msg.1227"))
						.addColModel("over_qty", "n", null, null, messageHelper.get("column.bl_oqty")).addColModel("storeloc_code", "n", null, null).addColModel("main_code", "n", null, null).addColModel("mtrl_name", "n", null, null).addColModel("mtrl_desc", "n", null, null);
		tableComponent.setUrl(getMpMnMtrlDtTableUrl());
	}

	@Override
	protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {
		// Builds the scan info block in display order: organization, order, whatever
		// addSeqLpnSplitModelInfo adds, the material of the selected table row, then the needed
		// and issued quantities.
		addInfo(scanInfoComponent, params, "org_code");
		DataRow selectRow = getSelectTableRow(params);
		scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code");
		this.addSeqLpnSplitModelInfo(params, scanInfoComponent);
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"), "mtrl_code");
		updateInfoForMpAndSubQty(params, scanInfoComponent);
	}

	@Override
	protected void getPdaHtmlVoByStepScanAndBlindNext(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = PdaUtils.getCurrentStep(params);
		vo.addStep(PdaUtils.getLastStep(params), currentStep, PdaUtils.getNextStep(params), PdaUtils.getReturnStep(params));
		// A skip component is attached only when blind_list holds at least one row. It sends those
		// rows back to select_mtrl_table matched by mtrl_code, with blind_error_msg if that key
		// exists and null otherwise.
		if (params.existsAndNotNull("blind_list")) {
			List<DataRow> blindList = (List<DataRow>) params.getObject("blind_list", List.class);
			if (blindList.isEmpty() == false) {
				SkipComponent skipComponent = new SkipComponentHandler().build();
				skipComponent.setTableStepName("select_mtrl_table");
				skipComponent.setSelectRows(blindList);
				skipComponent.setBlindErrorMsg(params.exists("blind_error_msg") ? params.getString("blind_error_msg") : null);
				skipComponent.addPrimaryKeys("mtrl_code");
				vo.setSkipComponent(skipComponent);
			}
		}
		// Writes the step navigation and any skip component into result for the current step.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	@Override
	protected void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		// Looks up the bs_mtrl row for the final material code so its name and description can end
		// the panel.
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", params.getString("org_code"));
		checkParams.setString("mtrl_code", params.getString("final_mtrl_code"));
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 1L);
		InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		historyInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code")).addInfo(messageHelper.get("column.mo_code"), getStringOrDefaultBlank(params, "mo_code"));
		this.addSeqLpnSplitModelInfo(params, historyInfoComponent);
		// The hide flag is set right after the LPN entry: "n" when isMgTypeForLpn holds, otherwise
		// "y".
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), params.getString("final_mtrl_code")).addInfo(messageHelper.get("column.lpn"), params.getString("final_scan_lpn")).setLastInfoHide(isMgTypeForLpn() ? "n" : "y").addInfo(getOutQtyColumnMsg(),
						params.getString("final_lpn_qty")).addInfo(messageHelper.get("column.lotno"), params.getString("final_lotno"));
		// The SKU line is added only when is_use_sku is exactly "y".
		if ("y".equals(params.getString("is_use_sku"))) {
			historyInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("final_sku_code"));
		}
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), bsMtrlRow.getString("mtrl_name")).addInfo(messageHelper.get("column.mtrl_desc"), bsMtrlRow.getString("mtrl_desc"));
		vo.addInfoComponent(historyInfoComponent);
	}

	@Override
	protected DataRow updateInfoForMpAndSubQty(DataRow params, InfoComponent scanInfoComponent) {
		// The query gets mtrl_code and main_code from the selected row and org_code and mo_code
		// from params, copied through copyNotBlankValue.
		DataRow selectRow = getSelectTableRow(params);
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(selectRow, checkParams, "mtrl_code", "main_code");
		BsUtils.copyNotBlankValue(params, checkParams, "org_code", "mo_code");
		DataRow countRow = wmsTrialProduceMoCountService.calcMoMtrlMaxNeedMpQty(checkParams);
		// Main-material needed and issued totals are read via getNumberOrDefaultZero before they
		// are compared.
		BigDecimal totalMnQty = getNumberOrDefaultZero(countRow, "main_mtrl_mn_qty");
		BigDecimal totalMpQty = getNumberOrDefaultZero(countRow, "main_mtrl_out_qty");
		scanInfoComponent.addInfo(messageHelper.getColumn("tn_qty"), totalMnQty, "total_tn_qty");
		//需用数大于等于已发数
		if (NumberUtils.greaterEqual(totalMnQty, totalMpQty)) {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0476")),
							messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMnQty.subtract(totalMpQty)), "mp_and_sub_qty");
		} else {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0477")),
							messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMpQty.subtract(totalMnQty)), "mp_and_sub_qty");
		}
		// Returns the raw count row rather than the formatted text.
		return countRow;
	}
}
