/*
 * Builds the handheld screens for returning material against a rework work order by scanning LPN
 * codes, by overriding hooks of the inherited LPN screen builder. The start step gets a form for
 * organization, production line, material status, work order, store, sub-store and outbound route,
 * and the material step adds a show-all checkbox and quantity columns. The scan panel and the
 * history panel shown after a scan list order, material, LPN, quantity and lot. The given and
 * over/short quantities come from the rework count service, fed from the selected table row plus
 * org and order codes. Blind-scan results go back to the material table step through a skip
 * component keyed by material code.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsReturnBackMoCountService;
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
 * 
  * @ClassName: BaseWmsPdaMoMpForReturnBackByLpnVoService 
  * @Description: 返工单退料（通过LPN码） 扫描码刷新界面样式
 */
public class BaseWmsPdaMoMpForReturnBackByLpnVoService extends BaseWmsPdaMoMpByLpnVoService {


	/**
	 * Supplies, through calcMoMtrlMaxNeedMpQty, the quantity totals read in
	 * updateInfoForMpAndSubQty.
	 */
	@Autowired
	protected WmsReturnBackMoCountService wmsReturnBackMoCountService;
	


	@Override
	protected String[] getRecommendDtTableColumns() {
		// Columns of the recommendation detail table; the by-material subclass overrides this list
		// and leaves out "lpn".
		return new String[] { "store_code", "mtrl_code","storeloc_code",
				"lpn","lpn_qty",
				"lotno","sku_code", 
				"sku_name","mtrl_name","mtrl_desc"};
	}
	
	@Override
	protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
		// The order of the addComponent calls is the order of the fields on the form. Only status
		// values 0 and 1 get the extra "y" argument. Whether the store is required comes from
		// getPdaHtmlVoByStartStepBeforeForStoreRequire, so a subclass can make it mandatory
		// without rebuilding the form.
		formComponent.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.org_code")).setName("org_code")
				.setDefaultValue(authorityHelper.getDefOrgCode("select"))
				.setSelectorCode("ims_org"))

				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.pl_code"))
						.setName("pl_code").setSelectorCode("bs_pl")
						.setRequire("n"))
				.addComponent(new CheckBoxComponentHandler().build().setLabel(messageHelper.getColumn("mtrl_mp_stat"))
						.setName("show_mtrl_mp_stat").setRequire("y")
						.addParams(0, columnMapHelper.getColumnValueName("mtrl_mp_stat", 0),"y")
						.addParams(1, columnMapHelper.getColumnValueName("mtrl_mp_stat", 1),"y")
						.addParams(2, columnMapHelper.getColumnValueName("mtrl_mp_stat", 2))
						.addParams(3, columnMapHelper.getColumnValueName("mtrl_mp_stat", 3))
				)
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code"))
						.setName("mo_code").setSelectorCode("wms_bs_mo"))
				.addComponent(
						new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code"))
								.setName("store_code").setSelectorCode("bs_mn_store_code")
								.setRequire(getPdaHtmlVoByStartStepBeforeForStoreRequire()).setDesc(messageHelper.get("wms.msg.0470")))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.storesub_code"))
						.setName("storesub_code").setSelectorCode("bs_storesub")
						.setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
				
				// 补料 撤销补料界面 补料作业类型
				.addComponent(new ComboxComponentHandler().build()
						.setLabel(messageHelper.getColumn("ob_rute")).setName("ob_rute").setRequire("n")
						.addParams("mtrl_code", messageHelper.getColumn("mtrl_code"),"y")
						.addParams("storeloc_code", messageHelper.getColumn("storeloc_code"))
				)
				;
	}

	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent,
			FormComponent formComponent) {
		// The show_all checkbox has an empty label and fires on click.
		formComponent.addComponent(new CheckBoxComponentHandler().build().setLabel("").setName("show_all")
				.setTrigger("click").addParams("y", messageHelper.get("wms.msg.1235")));

		// Columns of the material selection table, each added with the "n" flag; out_qty and
		// over_qty take their header text from message keys.
		tableComponent.addColModel("mtrl_code", "n", null, null)
				.addColModel("tn_qty", "n", null, null).addColModel("dosage", "n", null, null)
				.addColModel("out_qty", "n", null, null, messageHelper.get("wms.msg.1227"))
				.addColModel("over_qty", "n", null, null, messageHelper.get("column.bl_oqty"))
				.addColModel("storeloc_code", "n", null, null)
				.addColModel("main_code", "n", null, null).addColModel("mtrl_name", "n", null, null)
				.addColModel("mtrl_desc", "n", null, null);

		// Rows of this table are loaded from the URL returned by getMpMnMtrlDtTableUrl.
		tableComponent.setUrl(getMpMnMtrlDtTableUrl());
	}

	@Override
	protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {
		// The info lines appear in call order: organization, work order, sequence/LPN split info,
		// material code, then the quantity lines appended by updateInfoForMpAndSubQty.
		addInfo(scanInfoComponent, params, "org_code");

		// The material code is read from the selected table row, not from params.
		DataRow selectRow = getSelectTableRow(params);

		scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"),
				"mo_code");

		addSeqLpnSplitModelInfo(params, scanInfoComponent);
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"),
				"mtrl_code");
		// Only the info lines added by this call are used here; its returned count row is ignored.
		updateInfoForMpAndSubQty(params, scanInfoComponent);
	}

	@Override
	protected void getPdaHtmlVoByStepScanAndBlindNext(DataRow params, DataRow result) {

		// A fresh view object is built, so the result holds only the steps and, when there are
		// blind rows, the skip component.
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = PdaUtils.getCurrentStep(params);
		vo.addStep(PdaUtils.getLastStep(params), currentStep, PdaUtils.getNextStep(params), PdaUtils.getReturnStep(params));

		// The skip component is added only when blind_list is present, non-null and non-empty.
		if (params.existsAndNotNull("blind_list")) {
			// Unchecked cast; the list is assumed to hold DataRow elements.
			List<DataRow> blindList = (List<DataRow>) params.getObject("blind_list", List.class);
			if (!blindList.isEmpty()) {
				// blind_error_msg is passed only when the key exists; otherwise null is set.
				SkipComponent skipComponent = new SkipComponentHandler().build().setTableStepName("select_mtrl_table")
						.setSelectRows(blindList).setBlindErrorMsg(
								params.exists("blind_error_msg") ? params.getString("blind_error_msg") : null);

				// Blind rows are matched to table rows by mtrl_code.
				skipComponent.addPrimaryKeys("mtrl_code");
				vo.setSkipComponent(skipComponent);
			}
		}

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	
	@Override
	protected void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		// Looks up the material master by org_code and final_mtrl_code; the row found supplies the
		// name and description lines at the end.
		DataRow checkParams = DataRowImpl.create();
		checkParams.setString("org_code", params.getString("org_code"));
		checkParams.setString("mtrl_code", params.getString("final_mtrl_code"));
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 1L);// 检查物料是否存在
		
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
						.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
						.addInfo(messageHelper.get("column.mo_code"), getStringOrDefaultBlank(params, "mo_code"));
		
		addSeqLpnSplitModelInfo(params, historyInfoComponent);
		// setLastInfoHide applies to the LPN line added just before it, so the LPN is hidden
		// unless isMgTypeForLpn() is true. The quantity and lot lines come after it.
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), params.getString("final_mtrl_code"))
						.addInfo(messageHelper.get("column.lpn"), params.getString("final_scan_lpn"))
						.setLastInfoHide(isMgTypeForLpn() ? "n" : "y")
						.addInfo(getOutQtyColumnMsg(), params.getString("final_lpn_qty"))
						.addInfo(messageHelper.get("column.lotno"), params.getString("final_lotno"));
		// The SKU line appears only when is_use_sku is exactly "y".
		if ("y".equals(params.getString("is_use_sku"))) {
			historyInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("final_sku_code"));
		}
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), bsMtrlRow.getString("mtrl_name"))
						.addInfo(messageHelper.get("column.mtrl_desc"), bsMtrlRow.getString("mtrl_desc"));
		vo.addInfoComponent(historyInfoComponent);
	}

	/***
	 * 
	  * updateInfoForMpAndSubQty(描述)
	  * 更新给料、补损、净量信息栏显示
	  * 
	  * @param params
	  * @param scanInfoComponent
	  * @return DataRow 返回主物料的最大补料量信息
	 */
	@Override
	protected DataRow updateInfoForMpAndSubQty(DataRow params, InfoComponent scanInfoComponent) {
		DataRow selectRow = getSelectTableRow(params);
		// 查询最大给料量、补损、净量信息
		DataRow checkParams = DataRowImpl.create();
		// Only non-blank values are copied: mtrl_code and main_code from the selected row,
		// org_code and mo_code from params.
		BsUtils.copyNotBlankValue(selectRow, checkParams, "mtrl_code", "main_code");
		BsUtils.copyNotBlankValue(params, checkParams, "org_code", "mo_code");
		DataRow countRow = wmsReturnBackMoCountService.calcMoMtrlMaxNeedMpQty(checkParams);
		// A missing or null total becomes zero, so the comparison and subtraction below always
		// have numbers.
		BigDecimal totalMnQty = getNumberOrDefaultZero(countRow, "main_mtrl_mn_qty");
		BigDecimal totalMpQty = getNumberOrDefaultZero(countRow, "main_mtrl_out_qty");
		scanInfoComponent.addInfo(messageHelper.getColumn("tn_qty"), totalMnQty, "total_tn_qty");
        // The second figure is always the non-negative gap, and the label key picks its meaning.
        // Example: need 100 and given 80 uses wms.msg.0476 and shows 80 and 20. Need 100 and given
        // 120 uses wms.msg.0477 and shows 120 and 20.
        if(NumberUtils.greaterEqual(totalMnQty, totalMpQty)){
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0476")),
					messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMnQty.subtract(totalMpQty)), "mp_and_sub_qty");
       }else {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0477")),
					messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMpQty.subtract(totalMnQty)), "mp_and_sub_qty");
       }
		// Returns the raw count row so callers can read other totals from it.
		return countRow;
	}
}
