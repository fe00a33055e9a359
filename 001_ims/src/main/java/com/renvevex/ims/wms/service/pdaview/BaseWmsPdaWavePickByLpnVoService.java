/*
 * Builds the screen models for the handheld wave-picking-by-LPN flow, reusing the by-LPN picking
 * base screens and routing their service hooks to the wave pick service. Each step builder creates
 * a fresh PdaHtmlVo, registers its step transitions, adds table, info, dialog and skip components,
 * and hands the model to PdaUtils.convertToStepVueJsonObj to be written into the result row. The
 * flow moves from select_bill through the optional show_wave_mn_table and select_mtrl_table to
 * scan_lpn, and getPdaHtmlVoByEnd decides which material row the material table jumps to next. The
 * params row is shared and changed along the way: refreshMpInfos merges query keys back into it,
 * getRecommendDt sets recommend_type, and getPdaHtmlVoByEnd removes lpn_check_result. The URL
 * getters give the relative paths the screen tables load their rows from.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.BaseWmsMoMpByLpnService;
import com.renvevex.ims.common.service.wms.wavemanage.BaseWmsWavePickService;
import com.renvevex.ims.common.service.wms.wavemanage.WmsWavePickByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.SkipComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByWaveService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Overrides the base hooks so the inherited by-LPN picking screens work against wave data, and
 * adds the wave bill table step and the row-loading methods for wave tables.
 */
public class BaseWmsPdaWavePickByLpnVoService extends BaseWmsPdaMoMpByLpnVoService {

	/**
	 * This one instance is returned by both getBaseWmsWavePickService and getBaseWmsMpService, so
	 * inherited picking logic and the wave-specific calls in this class reach the same service.
	 */
	@Autowired
	protected WmsWavePickByLpnService wmsWavePickByLpnService;

	/**
	 * Returned by getWmsLockLpnRecThreadInterface, so the inherited lock handling uses the
	 * wave-based lock service.
	 */
	@Autowired
	protected WmsLockLpnRecThreadByWaveService wmsLockLpnRecThreadByWaveService;

	@Override
	protected WmsLockLpnRecThreadByWaveService getWmsLockLpnRecThreadInterface() {
		return this.wmsLockLpnRecThreadByWaveService;
	}

	/**
	 * Not an override; every wave-specific service call in this class goes through this getter, so
	 * a subclass can swap the wave service in one place.
	 */
	protected BaseWmsWavePickService getBaseWmsWavePickService() {
		return this.wmsWavePickByLpnService;
	}


	@Override
	protected BaseWmsMoMpByLpnService getBaseWmsMpService() {
		return this.wmsWavePickByLpnService;
	}

	@Override
	protected String getSelectBillStepLabelName() {
		return messageHelper.get("common.ui.pda.selectbill");
	}

	/**
	 * Only two steps get extra buttons and there is no default branch, so any other step is left
	 * unchanged.
	 */
	@Override
	protected void setButtonComponentAfterForOther(PdaHtmlVo vo, DataRow params) {
		String currentStep = vo.getStepModel().getCurrentStep();
		switch(currentStep) {
		case "select_bill":
			// The button submits the current step and then jumps to show_wave_mn_table, giving
			// select_bill a way into the wave bill list.
			vo.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("wms.msg.1173")).setName("show_wave_mn_table").
					setTrigger("click").setAfterToolBtnFn("submitNextStep")
					.setSkipToStep("show_wave_mn_table").setHide("n"));
			break;
		case "show_wave_mn_table":
			// On the wave bill list, the select_bill and refresh buttons are made visible so the
			// user can go back or reload.
			vo.addShowButtonComponent(new String[] {"select_bill", "refreshButton"});
			break;
		}
	}

	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent roMtrlDtTable, FormComponent formComponent) {
		// The mtrl_code and quantity columns are flagged "n", unlike main_code below, which is
		// added last with "y" after the shared column list.
		roMtrlDtTable.addColModel("mtrl_code", "n", null, null);
		roMtrlDtTable.addColModel("audit_qty", "n", null, null, messageHelper.get("column.bs_mn_mtrl_mn_qty"));
		roMtrlDtTable.addColModel("audit_uncmp_qty", "n", null, null, messageHelper.get("wms.msg.0476"));
		// The row URL comes from getMpMnMtrlDtTableUrl, so overriding that getter also moves this
		// table's data source.
		roMtrlDtTable.setName("wms_mn_mtrl_dt_table")
			.setLabel(messageHelper.get("wms.msg.0646"))
			.addColModelsList(new String[] {"pmn_code", "wave_ref_type", "storeloc_code", "lotno", "sku_code", "mtrl_name", "mtrl_desc"})
			.setNullTableNotToNext("y").setUrl(getMpMnMtrlDtTableUrl());
		roMtrlDtTable.addColModel("main_code", "y", null, null);
	}

	/**
	 * The table is named wave_mn_ds, the same key getWmsWaveMnDt stores its rows under. The step
	 * takes its previous step from params, uses show_wave_mn_table as both current and next step,
	 * and passes select_bill as the last argument.
	 */
	protected void getPdaHtmlVoByStepShowWaveMnTable(DataRow params, DataRow result, String tableUrl) {
		TableComponent waveMnDtTable = new TableComponentHandler().build().setName("wave_mn_ds")
				.setLabel(messageHelper.get("wms.msg.0645")).addColModelsList(new String[] {
						"pmn_code", "wave_ref_type", "remark"
					}).setNullTableNotToNext("y").setUrl(tableUrl);
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "show_wave_mn_table";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_bill");
		vo.addTableComponent(waveMnDtTable);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}


	@Override
	protected String getMpMnMtrlDtTableUrl() {
		return "wms/wmsWaveManage/pdaWavePickByLpn/getWmsWaveMtrlDt";
	}

	@Override
	protected String getRecommendDtTableUrl() {
		return "wms/wmsWaveManage/pdaWavePickByLpn/getRecommendDt";
	}


	@Override
	public DataRow getRecommendDt(DataRow params) {
		// Overwrites recommend_type to 2 on the caller's params row before the query, so the
		// caller sees the change too.
		params.setInt("recommend_type", 2);
		DataRow recDataRow = getBaseWmsWavePickService().getMtrlRecommendDtByWaveRefType(params);
		DataRow result = DataRowImpl.create();
		// Only the "_result_" entry of the service reply is returned, renamed to
		// recommend_dt_table; other keys in the reply are dropped.
		result.setObject("recommend_dt_table", recDataRow.getObject("_result_"));
		return result;
	}

	@Override
	protected DataRow getRecommendOne(DataRow params) {
		return getBaseWmsWavePickService().getRecommendOne(params);
	}

	@Override
	protected String getMpLpnStockDtTableUrl() {
		return "wms/wmsWaveManage/pdaWavePickByLpn/getWmsWaveLpnStockDt";
	}


	@Override
	protected String getMpInfoUrl() {
		return "wms/wmsWaveManage/pdaWavePickByLpn/getMpInfos";
	}

	@Override
	protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {
		// org_code and wave_code are copied from params into the selected table row, because the
		// row alone lacks them and the row is what the later lookups read.
		DataRow selectRow = this.getSelectTableRow(params);
		selectRow.addAll(params, new String[]{"org_code", "wave_code"});
		this.addInfo(scanInfoComponent, params, "org_code");
		this.addInfo(scanInfoComponent, params, "wave_code");
		// pick_class is read from params while pmn_code, wave_ref_type and mtrl_code are read from
		// the selected row. The code values are shown through columnMapHelper as display names.
		scanInfoComponent.addInfo(
				messageHelper.get("column.pick_class"),
				columnMapHelper.getColumnValueName("pick_class", params.getInt("pick_class")),
				"pick_class");
		scanInfoComponent.addInfo(messageHelper.get("column.pmn_code"), selectRow.getString("pmn_code"), "pmn_code");

		//添加批号分批的信息
		addSeqLpnSplitModelInfo(params, scanInfoComponent);
		scanInfoComponent.addInfo(messageHelper.get("column.wave_ref_type"),
				columnMapHelper.getColumnValueName("wave_ref_type", selectRow.getInt("wave_ref_type")),
				"wave_ref_type");
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"), "mtrl_code");
		// The quantity lines are always added last, after the bill and material lines.
		this.updateInfoForMpAndSubQty(params, scanInfoComponent);
	}

	@Override
	protected DataRow updateInfoForMpAndSubQty(DataRow params, InfoComponent scanInfoComponent) {
		// The same org_code and wave_code enrichment as in addMpInfoBefore is repeated here,
		// because this method is also called on its own.
		DataRow selectRow = this.getSelectTableRow(params);
		selectRow.addAll(params, new String[] {"org_code", "wave_code"});
	    DataRow countRow = getBaseWmsWavePickService().calcMtrlMaxNeedMpQty(selectRow);
		BigDecimal totalMnQty = countRow.getNumeric("total_mtrl_mn_qty");//计算出总的出库单位商品数量
		BigDecimal totalMpQty = countRow.getNumeric("total_mtrl_out_qty");//计算出总的已捡货的数量
		scanInfoComponent.addInfo(
				messageHelper.get("column.tn_qty"), countRow.getString("total_mtrl_mn_qty"), "total_mtrl_mn_qty");
		// The second line always shows a non-negative difference, and its label changes with the
		// sign. For example, a total of 10 with 4 picked shows 4 and 6 under the 0476 label, while
		// a total of 10 with 12 picked shows 12 and 2 under the 0477 label.
		if(NumberUtils.greaterEqual(totalMnQty, totalMpQty)) {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0474"), messageHelper.get("wms.msg.0476")),
					messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, NumberUtils.subtract(totalMnQty, totalMpQty)),
					"mp_and_sub_qty");
		} else {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0474"), messageHelper.get("wms.msg.0477")),
					messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, NumberUtils.subtract(totalMpQty, totalMnQty)),
					"mp_and_sub_qty");
		}
		// countRow is returned so callers can reuse the computed totals without a second service
		// call.
		return countRow;
	}

	@Override
	protected void refreshMpInfos(DataRow params, PdaHtmlVo vo) {
		DataRow selectRow = this.getSelectTableRow(params);
		// Read before any panel is built, because it decides at the end whether the mpInfo panel
		// is filled or hidden.
		int waveRefType = selectRow.getInt("wave_ref_type"); //得到选择的那个单据的 wave_ref_type 值

		DataRow rec = this.getRecommendOne(params); //recommendOne
		//scanInfo
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("").setName("scanInfo");
				// The lock lookup needs ref_code set to the wave code. ref_code is removed before
				// the merge, so only the other keys left in qryParams are copied back into params
				// for addMpInfoBefore to read.
				DataRow qryParams = DataRowImpl.create().addAll(params)
						.setString("ref_code", params.getString("wave_code"));
			    addTowerAndLightLockInfo(scanInfoComponent, qryParams);
				qryParams.remove("ref_code");
				params.addAll(qryParams);
				this.addMpInfoBefore(params, scanInfoComponent); //更新scanInfo
				showOrHideExtLpnInfo(scanInfoComponent, params);
				// The scanned LPN and its old stock quantity are shown only when is_save is
				// missing, empty or "n" and scan_lpn_type is exactly 2.
				if((params.notExistsOrIsEmpty("is_save") || "n".equals(params.getString("is_save")))
						&& params.existsAndNotNull("scan_lpn_type")
						&& 2 == params.getInt("scan_lpn_type")) {
					scanInfoComponent.addInfo(messageHelper.getColumn("lpn"),
							params.getString("scan_lpn"), "lpn");

					scanInfoComponent.addInfo(messageHelper.get("column.stock_qty"), params.getString("old_lpn_qty")
							, "old_lpn_qty");
				}
		//recInfo
		InfoComponent recInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.recommendinfo")).setName("recInfo");
		// With no rec_data, the panel gets a single placeholder line, and its message text depends
		// on isMgTypeForLpn.
		if(rec.notExistsOrIsNull("rec_data")) {
			if(this.isMgTypeForLpn()) {
				recInfoComponent.addInfo("", messageHelper.get("wms.msg.0473"), "rec_lpn");
			} else {
				recInfoComponent.addInfo("", messageHelper.get("wms.msg.1282"), "rec_lpn");
			}
		} else {
			// Paired values are joined with the oneandother format, and missing store or location
			// codes become blanks instead of failing.
			DataRow recData = rec.getObject("rec_data", DataRow.class);
			recInfoComponent.addInfo(
					messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("bsp035.1"), messageHelper.getColumn("storesub_code")),
					messageHelper.getAsFormat("common.ui.pda.oneandother",
							getStringOrDefaultBlank(recData, "store_code"),
							getStringOrDefaultBlank(recData, "storesub_code")),
					"store_and_storesub_code");
			recInfoComponent.addInfo(
					messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("wms.msg.0475"), messageHelper.getColumn("storeloc_code")),
					messageHelper.getAsFormat("common.ui.pda.oneandother", getStringOrDefaultBlank(recData, "storerack_code"), getStringOrDefaultBlank(recData, "storeloc_code")),
					"storerack_and_storeloc_code");
			// Tower, light shelf, induct shelf and smart center store codes are each added only
			// when the recommendation carries a non-empty value.
			if(recData.existsAndNotEmpty("tower_code")){
				this.addInfo(recInfoComponent, recData, "tower_code");
			}
			if(recData.existsAndNotEmpty("light_shelf_code")){
				this.addInfo(recInfoComponent, recData, "light_shelf_code");
			}

			if(recData.existsAndNotEmpty("induct_shelf_code")){
                recInfoComponent.addInfo(messageHelper.get("column.wms_induct_shelf_code"),
                        recData.getString("induct_shelf_code"), "induct_shelf_code");
			}
			
			if(recData.existsAndNotEmpty("smart_center_store_code")){
                recInfoComponent.addInfo(messageHelper.get("column.wms_smart_center_store_code"),
                        recData.getString("smart_center_store_code"), "smart_center_store_code");
			}
			// The recommended LPN line appears only when isMgTypeForLpn is true; the quantity,
			// lot, material code and name lines are always added.
			if(this.isMgTypeForLpn()) {
				this.addInfo(recInfoComponent, recData, "lpn");
			}
			this.addInfo(recInfoComponent, recData, "lpn_qty");
			this.addInfo(recInfoComponent, recData, "lotno");
			// The SKU line needs is_use_sku to be present and exactly "y".
			if(recData.existsAndNotEmpty("is_use_sku")
					&& "y".equals(recData.getString("is_use_sku"))) {

				this.addInfo(recInfoComponent, recData, "sku_code");
			}
			this.addInfo(recInfoComponent, recData, "mtrl_code");
			this.addInfo(recInfoComponent, recData, "mtrl_name");
		}



		//mpInfo
		InfoComponent mpInfoComponent = new InfosComponentHandler().build();
		//wave_ref_type 为 1 或 10 时显示主信息，否则隐藏
		if(1 == waveRefType || 10 == waveRefType) {
			// When a list is given, only its first element's main_infos is used, and it overwrites
			// any main_infos already on rec.
			if(rec.existsAndNotEmpty("main_infos_list")) {
				List<DataRow> mainInfosList = (List<DataRow>) rec.getObject("main_infos_list", List.class);
				rec.setObject("main_infos", mainInfosList.get(0).getObject("main_infos"));
			}
			// In this branch the panel gets no label or name here and stays empty unless
			// main_infos is non-empty.
			if(rec.existsAndNotEmpty("main_infos")){
				this.addMainAndMtrlAndSkuAndLotnoInfo(mpInfoComponent, rec, params);
			}
		} else {
			// For any other wave_ref_type the panel is still added, but labelled, named and
			// hidden.
			mpInfoComponent.setLabel(messageHelper.get("wms.msg.0478")).setName("mpInfo").setHide("y");
		}

		// The panels are added in a fixed order: scan, recommendation, then mp.
		vo.addInfoComponent(scanInfoComponent);
		vo.addInfoComponent(recInfoComponent);
		vo.addInfoComponent(mpInfoComponent);
	}


	@Override
	protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill";

		// Clearing the table returns to select_bill, with select_mtrl_table registered as the next
		// step.
		vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
		DialogComponent dialogComponent = new DialogComponentHandler().build()
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep);

		//提示信息
		String successMsg = "";
		String waveCode = params.getString("wave_code");
		if(isMgTypeForLpn()) {
			// The message takes the wave code and either the display name of mg_type 1 or the
			// bs.msg.1131 text, depending on isMgTypeForLpn.
			successMsg = messageHelper.getAsFormat("wms.msg.2109", waveCode, columnMapHelper.getColumnValueName("mg_type", 1));
		} else {
			successMsg = messageHelper.getAsFormat("wms.msg.2109", waveCode, messageHelper.get("bs.msg.1131"));
		}

		// Closing the dialog clears the wave_code field and skips back to select_bill, so the next
		// wave starts from an empty input.
		dialogComponent.addClearComponent(new String[] {"wave_code"});
		dialogComponent.setMessage(successMsg);
		vo.setDialogComponent(dialogComponent);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTable(DataRow params, DataRow result) {
		// Lets the base class build the material step, then changes the table it placed first in
		// pda_html_vo.
		super.getPdaHtmlVoByStepSelectMtrlTable(params, result);
		//修改选择列表
		PdaHtmlVo pdaHtmlVo = result.getObject("pda_html_vo", PdaHtmlVo.class);
		TableComponent roMtrlDtTable = pdaHtmlVo.getTableComponents().get(0);
		// A composite key is used because the same mtrl_code can appear under several bills,
		// wave_ref_type values or main codes, so mtrl_code alone cannot pick out one row.
		roMtrlDtTable.addPrimaryKeys(new String[] {"pmn_code", "wave_ref_type", "mtrl_code", "main_code"});
	}

	@Override
	protected void getPdaHtmlVoByStepScanAndBlindNext(DataRow params,
			DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = PdaUtils.getCurrentStep(params);
		vo.addStep(PdaUtils.getLastStep(params), currentStep, PdaUtils.getNextStep(params), PdaUtils.getReturnStep(params));
		// A missing or empty blind_list adds no skip component, and the screen keeps its current
		// position.
		if(params.existsAndNotNull("blind_list")) {
			List<DataRow> blindList = (List<DataRow>) params.getObject("blind_list", List.class);
			//判断是否需要跳转下一页
			if(!blindList.isEmpty()) {
				// Rows are located by mtrl_code only, and any blind_error_msg from params is
				// passed along for display.
				SkipComponent skipComponent = new SkipComponentHandler().build()
						.addPrimaryKeys(new String[] {"mtrl_code"}) //定位mtrl_code
						.setTableStepName("select_mtrl_table")
						.setSelectRows(blindList)
						.setBlindErrorMsg(params.exists("blind_error_msg") ? params.getString("blind_error_msg") : null);
				vo.setSkipComponent(skipComponent);
			}
		}
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	@Override
	protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		// After a successful scan the screen stays on scan_lpn; select_mtrl_table is passed as the
		// previous step and as the last argument.
		vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");
		DialogComponent dialogComponent = new DialogComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep).addClearComponent(new String[]{"lpn_qrcode"});

		//定位到当前操作的行
		List<DataRow> blindList = new ArrayList<DataRow>();
		// A single locator row is copied from the just-processed params; by default the table
		// jumps back to it by pmn_code and mtrl_code.
		blindList.add(DataRowImpl.create().addAll(params, new String[] {"pmn_code", "mtrl_code", "main_code", "sku_code", "lotno", "point_tag"}));

		SkipComponent skipComponent = new SkipComponentHandler().build()
				.addPrimaryKeys(new String[] {"pmn_code", "mtrl_code"}) //定位单据与商品代码
				.setTableStepName("select_mtrl_table")
				.setSelectRows(blindList)
				.setBlindErrorMsg(params.exists("blind_error_msg") ? params.getString("blind_error_msg") : null);
		vo.setSkipComponent(skipComponent);

		// point_tag "0" marks a point material; any other value, including null, counts as
		// non-point.
		boolean isPointMtrl = "0".equals(params.getString("point_tag"));

		DataRow countQtyRow = getBaseWmsWavePickService().calcMtrlMaxNeedMpQty(params);
		SkipComponent lastSkipComponent = new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table").addPrimaryKeys(new String[] {"pmn_code", "mtrl_code"}).setSelectRows(blindList);

		//定位下一个商品
		if(NumberUtils.lessEqual(countQtyRow.getNumeric("total_mtrl_uncmp_qty"), BigDecimal.ZERO)) { //总界定商品全部完成了
			if(!isPointMtrl) {
				lastSkipComponent = new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table").addPrimaryKeys(new String[] {"pmn_code", "main_code"});
			}
			DataTable dsWaveMtrl = countQtyRow.getObject("wave_mtrl_ds", DataTable.class);
			// Sums audit_uncmp_qty over every wave material row. For example, rows of 0, 3 and 0
			// give 3, which keeps the per-material keys chosen above.
			BigDecimal totalMtrlUncmpQty = dsWaveMtrl.stream().map(dataRow -> dataRow.getNumeric("audit_uncmp_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);

			if(NumberUtils.lessEqual(totalMtrlUncmpQty, BigDecimal.ZERO)) { //总的已经定位的全部扫描完成；
				lastSkipComponent = new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table").addPrimaryKeys(new String[] {"mtrl_code"});
				if(!isPointMtrl) {
					lastSkipComponent = new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table").addPrimaryKeys(new String[] {"main_code"});
				}
			}
			vo.setSkipComponent(lastSkipComponent);
		}

		vo.setDialogComponent(dialogComponent); //返回成功modal窗口
		this.setHistoryInfoComponent(params, vo);
		// lpn_check_result is removed before params are serialized, so it does not go out with
		// this step's reply.
		params.remove("lpn_check_result"); //  del lpn_check_result
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	@Override
	protected void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		historyInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
			.addInfo(messageHelper.get("column.wave_code"), params.getString("wave_code"), "wave_code");

		//添加批号分批的信息
		addSeqLpnSplitModelInfo(params, historyInfoComponent);

		// The bill code and wave_ref_type lines appear only when pick_class is exactly 1.
		if(1 == params.getInt("pick_class")) {
			historyInfoComponent.addInfo(messageHelper.get("column.pmn_code"), params.getString("pmn_code"), "pmn_code")
			.addInfo(messageHelper.get("column.wave_ref_type"),
					columnMapHelper.getColumnValueName("wave_ref_type", params.getInt("wave_ref_type")),
					"wave_ref_type");
		}

		// The history panel reads the final_ prefixed keys, and a missing final_scan_lpn shows as
		// blank.
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), params.getString("final_mtrl_code"), "final_mtrl_code")
			.addInfo(messageHelper.get("column.lpn"), getStringOrDefaultBlank(params, "final_scan_lpn"), "final_scan_lpn");
		// The hide flag is set right after the LPN line, using "n" when isMgTypeForLpn is true and
		// "y" otherwise.
		if(isMgTypeForLpn()) {
			historyInfoComponent.setLastInfoHide("n");
		} else {
			historyInfoComponent.setLastInfoHide("y");
		}
		historyInfoComponent.addInfo(this.getOutQtyColumnMsg(), params.getString("final_lpn_qty"), "final_lpn_qty")
            .addInfo(messageHelper.get("column.lotno"), params.getString("final_lotno"), "final_lotno");
		// As in the recommendation panel, the SKU line needs is_use_sku to be exactly "y".
		if("y".equals(params.getString("is_use_sku"))) {
			historyInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("final_sku_code"), "final_sku_code");
		}
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), params.getString("final_mtrl_name"), "final_mtrl_name");
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("final_mtrl_desc"), "final_mtrl_desc");
		vo.addInfoComponent(historyInfoComponent);
	}

	@Override
	protected String getOutQtyColumnMsg() {
		// Supplies the quantity label used in the history panel built by setHistoryInfoComponent.
		return messageHelper.get("wms.msg.1168");
	}



	public DataRow getWmsWaveMtrlDt(DataRow params) {
		DataTable dsWaveMtrl = getBaseWmsWavePickService().getMpMnMtrlDtTable(params);
		DataRow result = new DataRowImpl();
		//只返回前50行
		List<DataRowImpl> waveMtrlList = dsWaveMtrl.stream().limit(50).collect(Collectors.toList());
		dsWaveMtrl.clearRows();
		dsWaveMtrl.addRows(waveMtrlList);
		// Stored under wms_mn_mtrl_dt_table, the name given to the material table in
		// getPdaHtmlVoByStepSelectMtrlTableBefore.
		result.setObject("wms_mn_mtrl_dt_table", dsWaveMtrl);
		return result;
	}

	public DataRow getWmsWaveMnDt(DataRow params) {
		// wave_code is checked by checkHelper before the query runs, and the rows are returned
		// under wave_mn_ds to match the table built in getPdaHtmlVoByStepShowWaveMnTable.
		checkHelper.checkDataRow(params, "wave_code", 1L);
		DataTable dsWaveMtrl = getBaseWmsWavePickService().getWmsWaveMnDt(params);
		DataRow result = new DataRowImpl();
		result.setObject("wave_mn_ds", dsWaveMtrl);
		return result;
	}

	@Override
	protected InfoComponent getPdaHtmlVoByStepScanTowerCodeEndHistoryInfoComponent(DataRow params){
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        	// These lines use the two-argument addInfo with no key, unlike the main history panel,
        	// and a missing tower code shows as blank.
        	historyInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
        	.addInfo(messageHelper.get("column.wave_code"), params.getString("wave_code"))
			.addInfo(messageHelper.get("column.tower_code"), PdaUtils.getStringOrBlank(params, "tower_code"));
		return historyInfoComponent;
	}

	@Override
	protected InfoComponent getPdaHtmlVoByStepScanSmartCenterStoreCodeEndHistoryInfoComponent(DataRow params){
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				   .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		   	// Built the same way as the tower version, with the smart center store code in place
		   	// of the tower code.
		   	historyInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
		   	.addInfo(messageHelper.get("column.wave_code"), params.getString("wave_code"))
			.addInfo(messageHelper.get("column.wms_smart_center_store_code"), PdaUtils.getStringOrBlank(params, "smart_center_store_code"));
		return historyInfoComponent;
	}

	@Override
	protected InfoComponent getPdaHtmlVoByStepScanInductShelfCodeEndHistoryInfoComponent(DataRow params){
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		historyInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.wave_code"), params.getString("wave_code"));
		// The induct shelf line is added only when a non-empty code is present, so the panel may
		// hold only the org and wave lines.
		if(params.existsAndNotEmpty("induct_shelf_code")) {
			historyInfoComponent.addInfo(messageHelper.get("column.wms_induct_shelf_code"),
					PdaUtils.getStringOrBlank(params, "induct_shelf_code"));
		}
		return historyInfoComponent;
	}
}
