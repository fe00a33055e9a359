/*
 * Serves the handheld (PDA) screens for preparing SMT work-order material by scanning LPNs, by
 * filling in the hooks of its base class. The overrides supply the backing services and endpoint
 * URLs, build the start form and the material table columns, and add the info lines that compare
 * needed and prepared quantities. After each save, the end step decides whether the finished row
 * is dropped from the material table or handed to the client to skip or delete. The selected table
 * row, read through getSelectTableRow, is the shared state most methods work from.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSmtLowWarnByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadBySmtMoMpForLowWarnService;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaMoMpForSmtLowWarnByLpnVoService extends BaseWmsPdaMoMpForSmtByLpnVoService {

	/**
	 * Backs getBaseWmsMpService, and addMpInfoBefore also calls it directly to get
	 * first_loc_mn_qty for the selected row.
	 */
	@Autowired
	private WmsMoMpForSmtLowWarnByLpnService wmsMoMpForSmtLowWarnByLpnService;
	/**
	 * Handed to the base class through getWmsLockLpnRecThreadInterface.
	 */
	@Autowired
	private WmsLockLpnRecThreadBySmtMoMpForLowWarnService wmsLockLpnRecThreadBySmtMoMpForLowWarnService;
	@Override
	protected  WmsMoMpForSmtLowWarnByLpnService getBaseWmsMpService() {
		return wmsMoMpForSmtLowWarnByLpnService;
	}

	/**
	 * Adds no behaviour of its own: the whole save goes through the base implementation.
	 */
	@Override
	public DataRow saveByLpn(DataRow params,DataRow result) {
		return super.saveByLpn(params, result);
	}

	/**
	 * At scan_lpn with no work order typed in the form, any button named select_mn_out_way gets a
	 * null name, so nothing can find it by that name afterwards.
	 */
	@Override
	protected void setButtonComponentAfterForOther(PdaHtmlVo vo, DataRow params) {
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "scan_lpn":
			if(params.notExistsOrIsEmpty("form_mo_code")) {
				for(ButtonComponent buttonComponent:vo.getButtonComponents()) {
					if(buttonComponent.getName().equals("select_mn_out_way")) {
						buttonComponent.setName(null);
					};
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void setButtonComponentAfterByMtrl(PdaHtmlVo vo, DataRow params) {
		// Sets which buttons each step shows and then runs setButtonComponentAfterForOther, so the
		// scan_lpn adjustment always comes after the step-specific buttons.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "select_bill":
			// A hidden button whose click jumps back to the select_bill step.
			ButtonComponent buttonComponent = new ButtonComponentHandler().build()
					.setLabel(getSelectBillStepLabelName())
					.setName("select_bill")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("select_bill");
			vo.addButtonComponent(buttonComponent);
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
			// The out-way button is shown only when the strategy reports a CTU shelf in use and a
			// work order was entered in the form; both must hold.
			if (wmsStrategyService.isUsedCtuShelfByStrategy(params, null)
					&& params.existsAndNotEmpty("form_mo_code")) {
				vo.addShowButtonComponent("select_mn_out_way");
			}
			break;
		default:
			break;
		}
		setButtonComponentAfterForOther(vo, params);
	}

	@Override
	protected WmsLockLpnRecThreadBySmtMoMpForLowWarnService getWmsLockLpnRecThreadInterface() {
		return wmsLockLpnRecThreadBySmtMoMpForLowWarnService;
	}

	@Override
	protected String getMpMnMtrlDtTableUrl() {
		return  "/wms/wmsMoMpManage/pdaMoMpForSmtLowWarn/getMpMnMtrlDt";
	}
	@Override
	protected String getRecommendDtTableUrl() {
		return "/wms/wmsMoMpManage/pdaMoMpForSmtLowWarn/getRecommendDt";
	}
	@Override
	protected String getMpLpnStockDtTableUrl() {
		return "/wms/wmsMoMpManage/pdaMoMpForSmtLowWarn/getMpLpnStockDt";
	}
	@Override
	protected String getMpInfoUrl() {
		return "wms/wmsMoMpManage/pdaMoMpForSmtLowWarn/getMpInfos";
	}
	
	/**
	 * When a material-table selection is passed, the mo_code of its first row is copied into
	 * params before the base query runs. The table is expected to hold at least one row here.
	 */
	@Override
	public DataRow getRecommendDt(DataRow params) {
		if( params.existsAndNotEmpty("wms_mn_mtrl_dt_table")) {
			DataTable dt = params.getObject("wms_mn_mtrl_dt_table",DataTable.class);
			DataRow selRow = dt.get(0);
			params.setString("mo_code", selRow.getString("mo_code"));
		}
		return super.getRecommendDt(params);
	}

	/**
	 * Builds the start form: org_code, which defaults to the user's default org, then pl_code,
	 * then the whole-mode hook, then mo, device, sub, store, storesub and ob_rute fields. Every
	 * field added here except org_code is optional, apart from store_code, whose requirement comes
	 * from a hook.
	 */
	@Override
	protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
		formComponent
				.addComponent(new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.getColumn("org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("pl_code"))
						.setName("pl_code")
						.setSelectorCode("bs_pl")
						.setRequire("n"));
		// The hook's fields are placed between pl_code and mo_code, which fixes their order on
		// screen.
		getPdaHtmlVoByStartStepBeforeForWhole(formComponent);
		formComponent
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("mo_code"))
						.setName("mo_code")
						.setSelectorCode("vi_bs_mo_smt")
						.setRequire("n"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.dev_code"))
						.setName("dev_code")
						.setSelectorCode("bs_dev")
						.setRequire("n"))
				.addComponent(new ComboxComponentHandler().build()
						.setLabel(messageHelper.get("column.sub_code"))
						.setName("sub_code")
						.setRequire("n"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.store_code"))
						.setName("store_code")
						.setSelectorCode("bs_mn_store_code")
						.setRequire(getPdaHtmlVoByStartStepBeforeForStoreRequire())
						.setDesc(messageHelper.get("wms.msg.0470")))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.storesub_code"))
						.setName("storesub_code")
						.setSelectorCode("bs_storesub")
						.setRequire("n")
						.setDesc(messageHelper.get("wms.msg.0786")))
				.addComponent(new ComboxComponentHandler().build()
						.setLabel(messageHelper.getColumn("ob_rute"))
						.setName("ob_rute")
						.setRequire("n")
						.addParams("mtrl_code", messageHelper.getColumn("mtrl_code"),"y")
						.addParams("pos_code", messageHelper.getColumn("pos_code"))
						.addParams("storeloc_code", messageHelper.getColumn("storeloc_code")));
	}

	/**
	 * Adds the show_all checkbox, whose "y" value isShowAllOneMp later reads, and the table
	 * columns. The trailing columns total_mtrl_mn_qty, main_code and pos_type are read back from
	 * the selected row during info and end-step handling.
	 */
	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent, FormComponent formComponent) {
		formComponent.addComponent(new CheckBoxComponentHandler().build()
				.setLabel("")
				.setName("show_all")
				.setTrigger("click")
				.addParams("y", messageHelper.get("wms.msg.0589")));
		tableComponent
				.addColModel("pl_code","n",null,null)
				.addColModel("mo_code","n",null,null)
				.addColModel("dev_code","n",null,null)
				.addColModel("sub_code","n",null,null)
				.addColModel("pos_code","n",null,null)
				.addColModel("mtrl_code","n",null,null)
				.addColModel("prod_code","n",null,null)
				.addColModel("need_qty", "n", null, null)
				.addColModel("mp_qty_all","n",null,null)
				.addColModel("storeloc_code","n",null,null)
				.addColModel("mtrl_name","n",null,null)
				.addColModel("mtrl_desc","n",null,null)
				.addColModel("dosage","n",null,null)
				.addColModel("pos_mp_qty","n",null,null,messageHelper.get("wms.msg.1700"))
				.addColModel("total_mtrl_mn_qty","y",null,null)
				.addColModel("first_loc_mn_qty","y",null,null)
				.addColModel("main_code","y",null,null)
				.addColModel("sku_code","y",null,null)
				.addColModel("pos_type","y",null,null)
				.addColModel("lower_tag","y",null,null)
				.setNullTableNotToNext("y")
				.setUrl(getMpMnMtrlDtTableUrl());
	}


	/**
	 * The info panel order is org, work order, the split-model info, device/position, material,
	 * the prepared/difference line, and finally the need/low quantity pair.
	 */
	@Override
	protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {
		// 添加组织信息
		addInfo(scanInfoComponent, params, "org_code");

		DataRow selectRow = getSelectTableRow(params);
		scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), selectRow.getString("mo_code"),"mo_code");

		addSeqLpnSplitModelInfo(params, scanInfoComponent);
		//设备+库位
		scanInfoComponent.addInfo(
				messageHelper.getAsFormat("common.ui.pda.oneandother",
						messageHelper.get("machine_type.0"), messageHelper.get("column.pos_code")),
				messageHelper.getAsFormat("common.ui.pda.oneandother",
						selectRow.getString("dev_code"), selectRow.getString("pos_code")),"dev_and_pos_code");
		//物料
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"),"mtrl_code");

		updateInfoForMpAndSubQty(params, scanInfoComponent);
		
		// total_mtrl_mn_qty arrives as a string and must be numeric; new BigDecimal throws on null
		// or non-numeric text.
		BigDecimal totalMnQty = new BigDecimal(selectRow.getString("total_mtrl_mn_qty"));
		DataRow queryParams = DataRowImpl.create();
		queryParams.addAll(selectRow);
		// A copy is sent with the total as a BigDecimal, so the selected row itself keeps its
		// original values.
		queryParams.setObject("total_mtrl_mn_qty",totalMnQty);
		DataRow tnCountRow = wmsMoMpForSmtLowWarnByLpnService.getMinMnQtyBySelectRow(queryParams);
		BigDecimal firstLocMnQty = tnCountRow.getNumeric("first_loc_mn_qty");
		scanInfoComponent.addInfo(
				messageHelper.getAsFormat( "common.ui.pda.oneandother",
						messageHelper.get("wms.msg.0587"), messageHelper.get("wms.msg.0577")),
				messageHelper.getAsFormat( "common.ui.pda.oneandother",
						totalMnQty,firstLocMnQty),"pos_mn_and_low_qty");
	}

	/**
	 * Compares need (total_mtrl_mn_qty) with prepared (total_mtrl_out_qty from
	 * calcMoMtrlMaxNeedMpQty). For example, need 100 and prepared 60 use the 0476 label and show
	 * 60 and 40; prepared 130 uses 0477 and shows 130 and 30. Returns the count row to the caller.
	 */
	@Override
	protected DataRow updateInfoForMpAndSubQty(DataRow params, InfoComponent scanInfoComponent) {
		DataRow selectRow = getSelectTableRow(params);
		DataRow checkRow = DataRowImpl.create();
		checkRow.addAll(selectRow);
		// The flag goes on a copy, so the selected row passed on to other steps is unchanged.
		checkRow.setInt("bsp0001", 1);
		DataRow countRow = wmsSmtMoCountService.calcMoMtrlMaxNeedMpQty(checkRow);

		BigDecimal totalMnQty = new BigDecimal(selectRow.getString("total_mtrl_mn_qty"));
		// A missing prepared quantity counts as zero, so nothing prepared shows the full need as
		// the difference.
		BigDecimal totalMpQty = getNumberOrDefaultZero(countRow, "total_mtrl_out_qty");
		//备料数量/差异数量
		if (NumberUtils.greaterEqual(totalMnQty, totalMpQty)) {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",
					messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0476")),
					messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMnQty.subtract(totalMpQty)),
					"mp_and_sub_qty");
		} else {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",
					messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0477")),
					messageHelper.getAsFormat("common.ui.pda.oneandother", totalMpQty, totalMpQty.subtract(totalMnQty)),
					"mp_and_sub_qty");
		}
		return countRow;
	}

	/**
	 * Builds the screen after a successful save: it returns to scan_lpn and clears lpn_qrcode.
	 * Then it chooses between a skip component that deletes matching table rows and a dialog
	 * callback that lets the client skip or delete the next row.
	 */
	@Override
	protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");

		DialogComponent successDialog = new DialogComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep)
				.addClearComponent("lpn_qrcode");

		DataRow selectRow = getSelectTableRow(params);
		
		boolean isMoGrpFlag = selectRow.existsAndNotEmpty("mo_grp");
		boolean isGyMtrlFlag = BsUtils.checkColumnEquals(selectRow,"gy_tag",0);
		boolean isMpUpFlag = isShowAllOneMp(params);
		// Default keys match a row by work order, device, sub, position and main code; for
		// pos_type 2 the sub and position keys are dropped.
		String[] skipKeyArr = new String[] {"mo_code", "dev_code", "sub_code", "pos_code", "main_code"};
		if (2 == selectRow.getInt("pos_type")) {
			skipKeyArr = new String[] {"mo_code", "dev_code", "main_code"};
		}
		DataRow checkRow = DataRowImpl.create();
		checkRow.addAll(selectRow);
		checkRow.setInt("bsp0001", 1);
		DataRow countRow = wmsSmtMoCountService.calcMoMtrlMaxNeedMpQty(checkRow);

		BigDecimal mtrlGrpTnQtys = selectRow.getNumeric("total_mtrl_mn_qty");
		BigDecimal mtrlGrpMpQtys = countRow.getNumeric("total_mtrl_out_qty");
		boolean isSkip = false;
		// Rows in a work-order group, or with gy_tag other than 0, are done once prepared reaches
		// need. For example, need 100 and prepared 100 delete every row sharing mo_code and
		// main_code.
		if ((isMoGrpFlag||!isGyMtrlFlag) && NumberUtils.greaterEqual(mtrlGrpMpQtys, mtrlGrpTnQtys)){
			skipKeyArr = new String[] {"mo_code", "main_code"};
			vo.setSkipComponent(
					new SkipAfterDeleteComponentHandler()
						.build()
						.setTableStepName("select_mtrl_table")
						.addPrimaryKeys(skipKeyArr));
			isSkip = true;
		}
		
		//非工单组且gy_tag=0时，按需备数加上total_mtrl_mn_qty_t判断是否已备齐
		if(!isSkip) {
			BigDecimal minTnQtyt = getNumberOrDefaultZero(selectRow, "total_mtrl_mn_qty_t");
			if(!isMoGrpFlag && isGyMtrlFlag) {
				isSkip = true;
				BigDecimal twoMoMnQty = NumberUtils.add(mtrlGrpTnQtys, minTnQtyt);
				if (NumberUtils.greaterEqual(mtrlGrpMpQtys, twoMoMnQty)){
					skipKeyArr = new String[] {"mo_code", "main_code"};
					vo.setSkipComponent(
							new SkipAfterDeleteComponentHandler()
								.build()
								.setTableStepName("select_mtrl_table")
								.addPrimaryKeys(skipKeyArr));
				} else {
					successDialog.setAfterDialogFn("skip_or_delete_next_row");
					Params tempData = new Params();
					// Prefers total_final_lpn_qty whenever that key exists, even if its value is
					// empty, and falls back to final_lpn_qty.
					tempData.setNumeric("out_qty", params.exists("total_final_lpn_qty")?params.getNumeric("total_final_lpn_qty"):params.getNumeric("final_lpn_qty"));
					tempData.setObject("primary_key", skipKeyArr);
					successDialog.setTempData(tempData);
				}
			}
		}
		
		// This covers a grouped or non-zero gy_tag row that is not yet complete. With show_all
		// checked, no callback is attached and the dialog only returns to scan_lpn with the row
		// kept.
		if (!isMpUpFlag && !isSkip) {
			successDialog.setAfterDialogFn("skip_or_delete_next_row");
			Params tempData = new Params();
			tempData.setNumeric("out_qty", params.exists("total_final_lpn_qty")?params.getNumeric("total_final_lpn_qty"):params.getNumeric("final_lpn_qty"));
			tempData.setObject("primary_key", skipKeyArr);
			successDialog.setTempData(tempData);
		}
		
		vo.setDialogComponent(successDialog);

		setHistoryInfoComponent(params, vo);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Shown when the material table comes back empty; the screen returns to select_bill.
	 */
	@Override
	protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill";
		vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
		DialogComponent dialogComponent = new DialogComponentHandler().build().setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep);
		String successMsg = "";
		if(params.existsAndNotEmpty("form_mo_code")) {
			ArrayList<String> msgKeyList = new ArrayList<>();
			msgKeyList.add("mo_code");
			// dev_code is listed only when present; sub_code is listed only together with
			// dev_code, and a sub_code without a device is left out of the message.
			if (params.existsAndNotEmpty("dev_code") && params.existsAndNotEmpty("sub_code")) {
				msgKeyList.add("dev_code");
				msgKeyList.add("sub_code");
			} else if (params.existsAndNotEmpty("dev_code") && params.notExistsOrIsEmpty("sub_code")) {
				msgKeyList.add("dev_code");
			}
			String columnKeyMsg = checkHelper.getColumnNameAndValue(params, msgKeyList.toArray(new String[] {}));
			successMsg = messageHelper.getAsFormat( "wms.msg.1774", columnKeyMsg);
			// Clears the mo_code field so the next search does not reuse the finished work order.
			dialogComponent.addClearComponent("mo_code");
		} else {
			successMsg = messageHelper.get("wms.msg.1775");
		}
		dialogComponent.setMessage(successMsg);
		vo.setDialogComponent(dialogComponent);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * Answers true only for an exact "y"; a missing show_all is read as blank and gives false.
	 */
	private boolean isShowAllOneMp(DataRow params) {
		if ("y".equals(getStringOrDefaultBlank(params, "show_all"))) {
			return true;
		}
		return false;
	}
	
	@Override
	protected boolean isAddSeqLpnSplitModel() {
		return true;
	}

}
