/*
 * Overrides the by-LPN preparation service's button, form, info, table, end and table-clear hooks
 * for preparation against low-warning stock. setButtonComponentAfterByMtrl adds the buttons of the
 * current step and then calls setButtonComponentAfterForOther, which unnames the automatic
 * outbound button on scan_lpn when no header order number is set. The scan info and end steps
 * share the selected table row and masMoCountService. The info lines compare the row's
 * total_mtrl_mn_qty with counted out quantities, and the end step uses the same counts to decide
 * whether the row leaves the table and which after-dialog function runs. The show_all checkbox of
 * the table step is read back by isShowAllOneMp at the end step.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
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

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * This PDA material preparation service is driven by low-warning stock. It adds the low-warning
 * and shortfall info lines and decides when a prepared row leaves the table.
 */
public class BaseMasPdaMoMpForMasLowWarnVoService extends BaseMasPdaMoMpForMasByLpnVoService{

	/**
	 * Only the scan_lpn step is adjusted; on any other step the buttons stay as built.
	 */
	@Override
	protected void setButtonComponentAfterForOther(PdaHtmlVo vo, DataRow params) {
		String currentStep = vo.getStepModel().getCurrentStep(); // 当前步骤
		switch (currentStep) {
		case "scan_lpn":
			// 如果头表单据号为空, 则不能选择自动出库方式
			if(params.notExistsOrIsEmpty("form_mo_code") ) {
				// Every button named select_mn_out_way is renamed, not just the first. The loop
				// runs over the list built by the per-step hook.
				for (ButtonComponent buttonComponent : vo.getButtonComponents()) {
					if(buttonComponent.getName().equals("select_mn_out_way")) {
						// The button stays in the list but loses its name, so it no longer answers
						// to select_mn_out_way.
						buttonComponent.setName(null);
					}
				}

			}

			break;
		default:
			break;
		}
	}
	/**
	 * Steps not listed add no buttons, but the scan_lpn adjustment called at the end still runs
	 * for every step.
	 */
	@Override
	protected void setButtonComponentAfterByMtrl(PdaHtmlVo vo, DataRow params) {
		String currentStep = vo.getStepModel().getCurrentStep(); // 当前步骤
		switch (currentStep) {
		case "select_bill":
			// On select_bill, a hidden click button named select_bill is added, and its action
			// jumps back to the select_bill step.
			vo.addButtonComponent(
					new ButtonComponentHandler().build()
					.setLabel(getSelectBillStepLabelName())
					.setName("select_bill")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("select_bill")
					);
			break;
		case "select_mn_out_way":
			vo.addShowButtonComponent("scan_code");
			break;
		case "scan_split_out_qty":
			vo.addShowButtonComponent("returnButton" ,"lastButton");
			break;
		case "select_lpn_stock_table":
			vo.addShowButtonComponent("blindButton");
			break;
		case "scan_code":
			// Example: with the CTU shelf strategy on and form_mo_code MO1, scan_code shows
			// returnButton, scan_ext_lpn, skipButton and select_mn_out_way. With form_mo_code
			// empty, the last one is left out, matching the rename on scan_lpn.
			vo.addShowButtonComponent("returnButton","scan_ext_lpn","skipButton");
			// 如果启用CTU货架策略且单据号不为空， 则显示 【自动出库】按钮
			if(wmsStrategyService.isUsedCtuShelfByStrategy(params,null )
					&& params.existsAndNotEmpty("form_mo_code")) {
				vo.addShowButtonComponent("select_mn_out_way");
			}
			break;
		default:
			break;

		}
		// This runs after the per-step buttons are added, so the scan_lpn rename sees the final
		// button list.
		setButtonComponentAfterForOther(vo,params);

	}
	/**
	 * org_code starts at the user's default org for select. store_code is the only filter whose
	 * requiredness comes from a hook; the other selectors are optional. The ob_rute combo offers
	 * mtrl_code, wu_code and storeloc_code, with mtrl_code given the extra "y" argument.
	 */
	@Override
	protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
		formComponent
		// 公司
		.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getColumn("org_code"))
				.setName("org_code")
				.setDefaultValue(authorityHelper.getDefOrgCode("select"))
				.setSelectorCode("ims_org")
				)
		// 生产阶段
		.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getColumn("phase_code"))
				.setName("phase_code")
				.setSelectorCode("bs_phase")
				.setRequire("n")
				)
		// 生产流程
		.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getColumn("pl_code"))
				.setName("pl_code")
				.setSelectorCode("bs_pl")
				.setRequire("n")
				)
		// 生产单
		.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getColumn("mo_code"))
				.setName("mo_code")
				.setSelectorCode("wms_bs_mo")
				.setRequire("n")
				)
		// 货位籍
		.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getColumn("wp_code"))
				.setName("wp_code")
				.setSelectorCode("bs_wp_mo")
				.setRequire("n")
				)
		// 拣货仓库
		.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getColumn("store_code"))
				.setName("store_code")
				.setSelectorCode("bs_store")
				.setRequire(getPdaHtmlVoByStartStepBeforeForStoreRequire())
				.setDesc(messageHelper.get("wms.msg.0470"))
				)
		// 储位分组
		.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.storesub_code"))
				.setName("storesub_code")
				.setSelectorCode("bs_storesub")
				.setRequire("n")
				.setDesc(messageHelper.get("wms.msg.0471"))
				)
					.addComponent(new ComboxComponentHandler().build()
					.setLabel(messageHelper.getColumn("ob_rute"))
					.setName("ob_rute")
					.setRequire("n")
					.addParams("mtrl_code", messageHelper.getColumn("mtrl_code"),"y")
					.addParams("wu_code", messageHelper.getColumn("wu_code"))
					.addParams("storeloc_code", messageHelper.getColumn("storeloc_code"))
					);
	}
	@Override
	protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {

		// 公司
		addInfo(scanInfoComponent, params, "org_code");
		// The same selected row feeds every value below and is read again inside
		// updateInfoForMpAndSubQty.
		DataRow selectRow = getSelectTableRow(params);
		// 单据号
		scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), selectRow.getString("mo_code"), "mo_code");
		// 选择拆分模式
		addSeqLpnSplitModelInfo(params, scanInfoComponent);
		// 1 台面出库
		if(1 == params.getInt("cal_res_type")) {
			// 货位籍
			scanInfoComponent.addInfo(messageHelper.getColumn("wp_code"), selectRow.getString("wp_code"));
		}else {
			// 其他出库
			// 货位籍+货位
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",messageHelper.get("bs.msg.0831"), messageHelper.get("ot_obj_type.3")),
					messageHelper.getAsFormat("common.ui.pda.oneandother",selectRow.getString("wp_code"),selectRow.getString("wu_code")), "wp_and_wu_code");
		}

		//物料编码
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"), "mtrl_code");
		//物料籍可发数量/预计数量
		updateInfoForMpAndSubQty( params, scanInfoComponent);
		
		// The selected row must carry total_mtrl_mn_qty as numeric text. A missing or non-numeric
		// value throws here.
		BigDecimal totalMnQty = new BigDecimal(selectRow.getString("total_mtrl_mn_qty"));
		//最小包装单位低警戒库存
		DataRow queryParams = DataRowImpl.create();
		// The query row is a copy, so replacing total_mtrl_mn_qty in it leaves the selected row's
		// text value as it was.
		queryParams.addAll(selectRow);
		// This replaces the text value with the parsed number before the low-warning calculation.
		queryParams.setObject("total_mtrl_mn_qty", totalMnQty);
		// The low-warning calculation returns a row whose first_loc_mn_qty is shown beside total
		// demand under the key pos_mn_and_low_qty.
		DataRow tnCountRow = masMoCountService.calcMoMtrlLowWarnMinMnQty(queryParams);
		//最小包装单位低警戒库存
		BigDecimal firstLocMnQty = tnCountRow.getNumeric("first_loc_mn_qty");
		scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",messageHelper.get("wms.msg.0587"), messageHelper.get("wms.msg.0577")),
				messageHelper.getAsFormat("common.ui.pda.oneandother",totalMnQty,firstLocMnQty), "pos_mn_and_low_qty");
	}

	/**
	 * The label and difference shown depend on demand versus out quantity. Example: demand 100 and
	 * out 70 give label wms.msg.0476 with 70 and 30. Demand 100 and out 120 give wms.msg.0477 with
	 * 120 and 20. Equal values take the first form with 0. A missing total_mtrl_out_qty counts as
	 * zero.
	 */
	@Override
	protected DataRow updateInfoForMpAndSubQty(DataRow params, InfoComponent scanInfoComponent) {
		DataRow selectRow = getSelectTableRow(params);
		
		DataRow checkRow = DataRowImpl.create();
		checkRow.addAll(selectRow);
		// The flag goes on a separate row, so the selected row is not given bsp0001.
		checkRow.setInt("bsp0001", 1);
		// This count sets bsp0001 but not is_use_main_qty_calc, unlike the first count in
		// getPdaHtmlVoByEnd, so its inputs differ from those that decide row removal.
		DataRow countRow = masMoCountService.calcMoMtrlMaxNeedMpQty(checkRow);
		
		// Demand is parsed again from the selected row's text, while the out quantity comes from
		// the count row.
		BigDecimal totalMnQty = new BigDecimal(selectRow.getString("total_mtrl_mn_qty"));
		//出库数量
		BigDecimal totalMpQty = getNumberOrDefaultZero(countRow, "total_mtrl_out_qty");
		//预计数量
		//差异数量
		if(NumberUtils.greaterEqual(totalMnQty, totalMpQty)) {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0476")),
					messageHelper.getAsFormat("common.ui.pda.oneandother",totalMpQty,totalMnQty.subtract(totalMpQty)), "mp_and_sub_qty");
		}else {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",messageHelper.get("wms.msg.0576"), messageHelper.get("wms.msg.0477")),
					messageHelper.getAsFormat("common.ui.pda.oneandother",totalMpQty,totalMpQty.subtract(totalMnQty)), "mp_and_sub_qty");

		}
		// The count row is returned for callers. addMpInfoBefore ignores it.
		return countRow;
	}
	/**
	 * The show_all checkbox goes on the form before the table columns, and its value travels in
	 * params to the end step.
	 */
	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent,
			FormComponent formComponent) {
		// The ticked value "y" is what isShowAllOneMp checks.
		formComponent.addComponent(new CheckBoxComponentHandler().build()
				.setLabel("")
				.setName("show_all")
				.setTrigger("click")
				.addParams("y",messageHelper.get("wms.msg.0589"))
				);
		// total_mtrl_mn_qty must stay among the columns, because addMpInfoBefore and
		// updateInfoForMpAndSubQty parse it from the selected row.
		tableComponent
		// 生产流程
		.addColModel("pl_code", "n",null,null)
		// 单据号
		.addColModel("mo_code", "n",null,null)
		// 货位籍
		.addColModel("wp_code", "n",null,null)
		// 货位
		.addColModel("wu_code", "n",null,null)
		// 容器
		.addColModel("pos_code", "y",null,null)
		// 设备
		.addColModel("dev_code", "n",null,null)
		// 物料编码
		.addColModel("mtrl_code", "n",null,null)
		//主产品
		.addColModel("prod_code", "n",null,null)
		// 待备料
		.addColModel("need_qty", "n",null,null)
		.addColModel("mp_qty_all", "n",null,null)
		// 默认储位
		.addColModel("storeloc_code", "n",null,null)
		// 物料名称
		.addColModel("mtrl_name", "n",null,null)
		// 物料描述
		.addColModel("mtrl_desc", "n",null,null)
		// 用量
		.addColModel("dosage", "n",null,null)
		// 已备料
		.addColModel("pos_mp_qty", "n",null,null,messageHelper.get("wms.msg.1700"))
		
		// 高级明细-物料
		.addColModel("total_mtrl_mn_qty", "y",null,null)
		// 高级明细-可用量
		.addColModel("first_loc_mn_qty", "y",null,null)
				
		// 高级明细-主产品
		.addColModel("main_code", "y",null,null)
		// 高级明细-货号
		.addColModel("sku_code", "y",null,null)
		// 库位类型
		.addColModel("pos_type", "y",null,null)
		// 不包含子物料
		.addColModel("lower_tag", "y",null,null)
		// 表示当表格为空的时候，步骤不会自动跳转
		.setNullTableNotToNext("y")
		.setUrl(getMpMnMtrlDtTableUrl())
		;	
	}
	/**
	 * Builds the success dialog, then counts need and out quantity for the selected row with
	 * bsp0001 and is_use_main_qty_calc set. The row is removed from select_mtrl_table once out
	 * covers need, for a merged MO or for a material whose gy_tag is not 0. Other rows get a
	 * second count below.
	 */
	@Override
	protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
		//完成
		PdaHtmlVo vo = new PdaHtmlVo();
		// When the material is managed by LPN, the flow returns to LPN scanning. Otherwise it
		// returns to code scanning, and the matching input is cleared.
		String currentStep = "scan_lpn";
		String clearCode = "lpn_qrcode";
		if(!isMgTypeForLpn()) {
			currentStep = "scan_code";
			clearCode = "scan_code";
		}
		vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep)
				.addClearComponent(clearCode)
				;
		DataRow selectRow = getSelectTableRow(params);

		// The MO row is looked up from the selected row's values, and only its mo_grp is used.
		// isGyMtrlFlag below is true only when gy_tag equals 0.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", selectRow, 1L);
		// 生产单是否合并
		boolean isMoGrpFlag = bsMoRow.existsAndNotEmpty("mo_grp");
		// 灌注置物料
		boolean isGyMtrlFlag = BsUtils.checkColumnEquals(selectRow, "gy_tag", new Object[] {0});
		// 【见单据备货】是否显示成一行 【备料表格--供应商收货】
		boolean isMpUpFlag = isShowAllOneMp(params);

		// These five columns identify the table row. The same array goes to the delete component
		// and to the dialog temp data.
		String[] skipKeyArr = new String[] {"mo_code","main_code","dev_code","wp_code","wu_code"};
		// checkRow is a copy of the selected row, so the flags added to it never reach the
		// selected row.
		DataRow checkRow = DataRowImpl.create();
		checkRow.addAll(selectRow);
		checkRow.setInt("bsp0001", 1);
		checkRow.setString("is_use_main_qty_calc", "y");
		//生产单据需求量
		DataRow countRow = masMoCountService.calcMoMtrlMaxNeedMpQty(checkRow);
		// Example: need 50 and out 50 satisfy greaterEqual, so a merged-MO or non-gy_tag-0 row is
		// removed. Need 50 and out 40 keep it.
		BigDecimal mtrlGrpTnQtys = countRow.getNumeric("total_mtrl_mn_qty");
		BigDecimal mtrlGrpMpQtys = countRow.getNumeric("total_mtrl_out_qty");
		//总需求量 跟与动态求情表所用主子材计算
		checkRow.setObject("total_mtrl_mn_qty",mtrlGrpTnQtys);
		// isSkip records that the first count already removed the row, so the second count is not
		// run.
		boolean isSkip = false;
		// 未勾选显示全部时
		if(!isMpUpFlag) {
			// Only when show_all is unticked does the dialog pass the scanned quantity and row
			// keys to the next-row handler.
			successDialog.setAfterDialogFn("skip_or_delete_next_row");
			Params tempData = new Params();
			// exists, not existsAndNotEmpty, decides this, so a present but empty
			// total_final_lpn_qty still wins over final_lpn_qty.
			tempData.setNumeric("out_qty", params.exists("total_final_lpn_qty")?params.getNumeric("total_final_lpn_qty"):params.getNumeric("final_lpn_qty"));
			// The temp data carries the same five-column key array, so the next-row handler
			// matches rows by the same columns as the delete component.
			tempData.setObject("primary_key", skipKeyArr);
			successDialog.setTempData(tempData);
		}
		// 若生产单合并或者物料非灌注置，且已备数量满足需求，则删除当前行
		if(isMoGrpFlag || !isGyMtrlFlag) {
			if (NumberUtils.greaterEqual(mtrlGrpMpQtys, mtrlGrpTnQtys)) {
				vo.setSkipComponent(
						new SkipAfterDeleteComponentHandler().build()
						.setTableStepName("select_mtrl_table")
						.addPrimaryKeys(skipKeyArr)
						);
                isSkip = true;
			}
		}
		// Reached only when the row was not removed above. For an unmerged material whose gy_tag
		// is 0, a second count runs without the flags, and the row is removed only when that out
		// quantity covers this need plus total_mtrl_mn_qty_t. For example, with need 40, _t 10 and
		// out 45, the row stays. For merged rows that fall short, nothing here changes the dialog.
		if(!isSkip) {
            //合并至同一张单据的物料籍标识
            BigDecimal minTnQtyt = getNumberOrDefaultZero(selectRow, "total_mtrl_mn_qty_t");
            //未开启合单， 灌注值物料
            if(!isMoGrpFlag && isGyMtrlFlag) {
                // Both flags must be dropped so this count differs from the first. The
                // total_mtrl_mn_qty written back below stays in the row.
                checkRow.remove("is_use_main_qty_calc");
                checkRow.remove("bsp0001");
                DataRow notGyCountRow = masMoCountService.calcMoMtrlMaxNeedMpQty(checkRow);
                BigDecimal mtrlMpQtys = notGyCountRow.getNumeric("total_mtrl_out_qty");
                BigDecimal twoMoMnQty = NumberUtils.add(mtrlGrpTnQtys, minTnQtyt);
                if (NumberUtils.greaterEqual(mtrlMpQtys, twoMoMnQty)) {
                    vo.setSkipComponent(
                            new SkipAfterDeleteComponentHandler().build()
                                    .setTableStepName("select_mtrl_table")
                                    .addPrimaryKeys(skipKeyArr)
                    );
                }else {
                    // This replaces any after-dialog function and temp data set at the show_all
                    // step, even when show_all is ticked.
                    successDialog.setAfterDialogFn("skip_or_delete_next_row_by_no_grp");
                    Params tempData = new Params();
                    tempData.setNumeric("out_qty", params.exists("total_final_lpn_qty")?params.getNumeric("total_final_lpn_qty"):params.getNumeric("final_lpn_qty"));
                    tempData.setObject("primary_key", skipKeyArr);
                    successDialog.setTempData(tempData);
                }
            }
        }
		// The dialog is attached only after every branch, so the after-dialog function and temp
		// data set last are the ones sent.
		vo.setDialogComponent(successDialog);
		// Scan history is added on every end, whether or not the row was removed.
		setHistoryInfoComponent(params, vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
		
	}
	

	/**
	 * Clearing the table always returns to select_bill. Unlike the first-prep and whole-prep
	 * services, there is no jump to a next MO in the group.
	 */
	@Override
	protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
		//完成
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill";
		// After clearing the table, the flow goes back to order selection.
		vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
		DialogComponent dialogComponent = new DialogComponentHandler().build()
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep)
				;
		String successMsg = "";
		// The message lists mo_code, and wp_code only when present. The mo_code input is cleared
		// only when a header order number was given.
		if(params.existsAndNotEmpty("form_mo_code")) {
			ArrayList<String> msgKeyList = new ArrayList<>();
			msgKeyList.add("mo_code");
			if(params.existsAndNotEmpty("wp_code")) {
				msgKeyList.add("wp_code");
			}
			String columnKeyMsg = checkHelper.getColumnNameAndValue(params, msgKeyList.toArray(new String[0]));
			successMsg = messageHelper.getAsFormat("wms.msg.1774", columnKeyMsg);
			dialogComponent.addClearComponent("mo_code");
		}else {
			// Without form_mo_code, nothing is cleared and the generic wms.msg.1775 message is
			// shown.
			successMsg = messageHelper.get("wms.msg.1775");
		}
		dialogComponent.setMessage(successMsg);
		vo.setDialogComponent(dialogComponent);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 【见单据备货】是否显示成一行 【备料表格--供应商】
	 */
	private  boolean isShowAllOneMp(DataRow params) {
		
		//见单据备货
		if("y".equals(getStringOrDefaultBlank(params, "show_all"))) {
			// Only an exact lowercase "y" counts; a missing show_all reads as blank and gives
			// false.
			return true;
		}
		return false;
		
	}

}
