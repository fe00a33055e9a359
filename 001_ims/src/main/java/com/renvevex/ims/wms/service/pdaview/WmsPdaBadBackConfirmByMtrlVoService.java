/*
 * Drives a multi-step handheld screen flow that confirms bad-material returns against a bill, one
 * material at a time. saveByMtrl reads the current step from params, has
 * wmsBadBackMtrlConfirmByMtrlService check that step's input, and then calls one builder that
 * writes the next screen into result. The input_back_qty and scan_storeloc_code steps save the
 * confirmation. Within this class step data travels in params, which holds the bill, material,
 * lot, quantity and location fields and is read by the builders. After a save, the end builder
 * queries the bill's lines to decide whether to restart at bill selection or return to lot
 * scanning for the next material.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.badbackmanage.WmsBadBackMtrlConfirmByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * messageHelper, authorityHelper and masterDaoHelper are not declared in this class, so they come
 * from BaseService.
 */
public class WmsPdaBadBackConfirmByMtrlVoService extends BaseService {

	/**
	 * Runs the per-step checks and the save; this class orders those calls and builds the screens
	 * around them.
	 */
	@Autowired
    private WmsBadBackMtrlConfirmByMtrlService wmsBadBackMtrlConfirmByMtrlService;

	/**
	 * Table key used three ways: showAuxMtrlDtTable returns rows under it, the show_mtrl_dt screen
	 * registers its table under it, and saveByMtrl reads the chosen row from it.
	 */
	public static final String AUX_MTRL_DT_TABLE = "aux_mtrl_dt_table";

	/**
	 * Table key shared by showMtrlDtTable and the table on the select_back_mtrl_row screen.
	 */
	public static final String PACK_MTRL_DT_TABLE = "pack_mtrl_dt_table";

	/**
	 * Handles one submission: the step name picks the check to run and the screen to build, and
	 * result is returned filled in. A step name with no case leaves result untouched, and a null
	 * step makes the String switch throw NullPointerException. A ClientConfirmException from any
	 * check or save is turned into a confirmation prompt instead of a screen.
	 */
	public DataRow saveByMtrl(final DataRow params, final DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep) {
				// start has nothing to check; it only draws the bill selection form.
				case "start":
					getPdaHtmlVoByStartStep(params, result);
					break;
				case "select_bill":
					// 物料类型限定为2,3
					List<Integer> mgTypes = new ArrayList<>();
					// Limits the bill check to material types 2 and 3, the same set the end-step
					// queries filter on.
					mgTypes.add(2);
					mgTypes.add(3);
					params.setObject("mg_types", mgTypes);
					wmsBadBackMtrlConfirmByMtrlService.checkSelectBill(params);
					getPdaHtmlVoByShowAuxMtrlDtTable(params, result);
					break;
				case "show_mtrl_dt":
					// Only the first row of the submitted selection is used, so at least one row
					// must be chosen; its fields are merged into params so checkSelectMtrl and the
					// scan screen can read mtrl_code, mtrl_name and mtrl_desc.
					DataRow selectRow = params.getObject(AUX_MTRL_DT_TABLE, DataTable.class).get(0);
					params.addAll(selectRow);
					wmsBadBackMtrlConfirmByMtrlService.checkSelectMtrl(params);
					getPdaHtmlVoByStepScanMtrlLotno(params, result);
					break;
				case "scan_mtrl_lotno":
					wmsBadBackMtrlConfirmByMtrlService.checkStepScanMtrlLotnoByMtrl(params);
					// With show_mtrl_data_table set to y the operator first picks a row from the
					// detail table; any other value, or none, goes straight to quantity entry.
					if (params.existsAndNotEmpty("show_mtrl_data_table")
							&& "y".equals(params.getString("show_mtrl_data_table"))) {
						getPdaHtmlVoByShowMtrlDtTable(params, result);
					} else {
						getPdaHtmlVoByStepInputBackQty(params, result);
					}
					break;
				case "select_back_mtrl_row":
					wmsBadBackMtrlConfirmByMtrlService.checkSelectBackMtrlRow(params);
					getPdaHtmlVoByStepInputBackQty(params, result);
					break;
				case "input_back_qty":
					// 是否绑定库位
					wmsBadBackMtrlConfirmByMtrlService.checkInputBackQty(params);
					// is_bind_storeloc is the checkbox on the lot scan screen; when it is y a
					// location scan comes before the save, otherwise the save happens now.
					if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
						getPdaHtmlVoByStepScanStorelocCode(params, result);
					} else {
						saveBadBackConfirm(params);
						getPdaHtmlVoByStepEnd(params, result);
					}
					break;
				case "scan_storeloc_code":
					// 扫描库位
					wmsBadBackMtrlConfirmByMtrlService.checkStorelocCode(params);
					// The save runs only after checkStorelocCode passes, so a rejected location
					// stores nothing.
					saveBadBackConfirm(params);
					getPdaHtmlVoByStepEnd(params, result);
					break;
			}
			return result;
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}

	/**
	 * checkBeforeSave runs first; if it throws, the save is skipped, and a ClientConfirmException
	 * reaches the catch in saveByMtrl.
	 */
	private void saveBadBackConfirm(DataRow params) {
		// 保存前检查
		wmsBadBackMtrlConfirmByMtrlService.checkBeforeSave(params);
		// 保存数据
		wmsBadBackMtrlConfirmByMtrlService.saveBadBackConfirm(params);
	}

	/*****************************************************************
	 *
	 * 界面查询所需service
	 *
	 *****************************************************************/

	/**
	 * 页面查询辅料信息
	 * @param params 请求参数
	 * @return com.renvevex.ims.fa.core.dao.util.DataRow
	 */
	public DataRow showAuxMtrlDtTable(DataRow params) {
		DataRow result = new DataRowImpl();
		DataTable dsAuxMtrlDt = wmsBadBackMtrlConfirmByMtrlService.showAuxMtrlDtTable(params);
		// Stored under AUX_MTRL_DT_TABLE so the data lines up with the table the show_mtrl_dt
		// screen declares.
		result.setObject(AUX_MTRL_DT_TABLE, dsAuxMtrlDt);
		return result;
	}

	public DataRow showMtrlDtTable(DataRow params) {
		DataRow result = new DataRowImpl();
		// Gets the detail rows by rerunning the lot scan check, whose return value is the table,
		// so it needs the same params as the scan_mtrl_lotno step.
		DataTable dataTable = wmsBadBackMtrlConfirmByMtrlService.checkStepScanMtrlLotnoByMtrl(params);
		result.setObject(PACK_MTRL_DT_TABLE, dataTable);
		return result;
	}

	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		// Bill form: organisation is prefilled from authorityHelper, the bill comes from a
		// selector, and the bad store is optional and is posted as bad_to_store_code, the key the
		// later screens read.
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
				// 归属组织
				.addComponent(
						new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code"))
								.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
								.setSelectorCode("ims_org"))
				// 备货单
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("wms_aux_code")).setName("wms_aux_code")
						.setSelectorCode("wms_bad_back_confirm_wms_aux"))
				// 不良仓
				.addComponent(
						new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("bad_store_code"))
								.setName("bad_to_store_code").setSelectorCode("bs_store").setRequire("n"));

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill";
		String nextStep = "show_mtrl_dt";
		// The screen is named select_bill, the step whose case in saveByMtrl checks the chosen
		// bill.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		// setButtonComponent reads the step back from vo's step model, so it is called after
		// addStep; for select_bill it creates the full button set.
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void getPdaHtmlVoByStepScanMtrlLotno(DataRow params, DataRow result) {
		// The lot field submits on Enter, and the checkbox below posts is_bind_storeloc, which
		// decides after quantity entry whether a location scan follows.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				// 批次号
				.addComponent(new TextBoxComponentHandler().build().setLabel(
						messageHelper.getAsFormat(
								"common.ui.pda.pleasescan",messageHelper.get("wms.msg.1022"))
						)
						.setName("mtrl_lotno").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		CheckBoxComponent bindBox = new CheckBoxComponentHandler().build();
		bindBox.setBaseData("checkbox", "", "is_bind_storeloc");
		bindBox.addParams("y",messageHelper.get("wms.msg.0554"), "y");
		formComponent.addComponent(bindBox);

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("").setName("scanInfo");

		scanInfoComponent.addInfo(messageHelper.getColumn("org_code"),params.getString("org_code"), "org_code");
		scanInfoComponent.addInfo(messageHelper.getColumn("wms_aux_code"), params.getString("wms_aux_code"), "wms_aux_code");

		// The bad store is optional on the first screen, so its line is added only when one was
		// chosen.
		if(params.existsAndNotEmpty("bad_to_store_code")){
			scanInfoComponent.addInfo(messageHelper.getColumn("bad_store_code"), params.getString("bad_to_store_code"), "bad_to_store_code");
		}
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_mtrl_lotno";
		String nextStep = "select_back_mtrl_row";
		// This builder is called only from the show_mtrl_dt case, so the first argument is that
		// step name.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "show_mtrl_dt");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void getPdaHtmlVoByStepInputBackQty(DataRow params, DataRow result) {
		//默认退回数量
		BigDecimal backQty = BigDecimal.ZERO;
		// Quantity defaults to online_chk_qty when present, else zero; stripTrailingZeros then
		// toPlainString shows 12.500 as "12.5", 1E+2 as "100" and zero as "0".
		if (params.existsAndNotEmpty("online_chk_qty")) {
			backQty = params.getNumeric("online_chk_qty");
		}
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(
						// 退回数量
						new IntComponentHandler().build().setBaseDataOverride("number",
								messageHelper.getAsFormat("common.ui.pda.pleaseinput",
										messageHelper.getColumn("bs_mn_lpn_back_qty")), "back_qty")
								.setRequire("y").setDefaultValue(backQty.stripTrailingZeros().toPlainString()).setFocus("y").setKeyBoard("y")
								.setTriggerOverride("enter")
								.setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("").setName("scanInfo");

		// Missing values fall back to empty strings, so every info line is still added.
		String lotno = "";
		String mtrlCode = "";
		String mtrlName = "";
		String mtrlDesc = "";
		if(params.existsAndNotEmpty("lotno")){
			lotno = params.getString("lotno");
		}
		if(params.existsAndNotEmpty("mtrl_code")){
			mtrlCode = params.getString("mtrl_code");
		}
		if(params.existsAndNotEmpty("mtrl_name")){
			mtrlName = params.getString("mtrl_name");
		}
		if(params.existsAndNotEmpty("mtrl_desc")){
			mtrlDesc = params.getString("mtrl_desc");
		}

		scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), lotno, "lotno");
		// The SKU line is shown only when sku_code is non-empty and is_use_sku is exactly y.
		if(params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))){
			scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"), "sku_code");
		}
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode, "mtrl_code");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), mtrlName, "mtrl_name");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc, "mtrl_desc");

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "input_back_qty";
		String nextStep = "scan_storeloc_code";
		// scan_mtrl_lotno is passed as the first argument whether this screen was reached from lot
		// scanning or from row selection.
		vo.addStep("scan_mtrl_lotno", currentStep, nextStep, "show_mtrl_dt");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void getPdaHtmlVoByStepScanStorelocCode(DataRow params,DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				// 扫描库位
				.addComponent(new TextBoxComponentHandler().build().setLabel(
							messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.getColumn("storeloc_code"))
						)
						.setName("storeloc_code").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("").setName("scanInfo");
		// back_qty is read with no presence check, so it must already be in params after
		// checkInputBackQty; 5.00 is shown as "5".
		scanInfoComponent.addInfo(messageHelper.getColumn("back_qty"), params.getNumeric("back_qty").stripTrailingZeros().toPlainString(), "back_qty");

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_storeloc_code";
		// The scan_storeloc_code case of saveByMtrl saves and builds the end screen, whose success
		// tip then sets where the flow resumes.
		String nextStep = "scan_mtrl_lotno";
		// The previous step comes from params through PdaUtils.getLastStep instead of being fixed
		// here.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, PdaUtils.getLastStep(params));
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the after-save screen and picks where the flow resumes: bill selection when the bill
	 * is finished, otherwise lot scanning for the next material.
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params,DataRow result) {
		String wmsAuxCode = params.getString("wms_aux_code");
		// Default resume point; it becomes select_bill only when both completion tests below pass.
		String currentStep = "scan_mtrl_lotno";
		List<String> clears = new ArrayList<>();
		String message = messageHelper.get("common.ui.pda.operatesuccess");
		// Both queries bind :org_code and :wms_aux_code from params and keep only material types 2
		// and 3, matching the mg_types set in the select_bill step.
		String queryAllAuxMtrl = "select wms_aux_mtrl.audit_uncmp_qty from wms_aux_mtrl left join bs_mtrl on wms_aux_mtrl.mtrl_code = bs_mtrl.mtrl_code and wms_aux_mtrl.org_code = bs_mtrl.org_code where wms_aux_mtrl.org_code = :org_code and wms_aux_mtrl.wms_aux_code = :wms_aux_code and bs_mtrl.mg_type in (2,3)";
		DataTable dsAuxMtrl = masterDaoHelper.select(queryAllAuxMtrl,params);
		// True when every line's audit_uncmp_qty equals zero; allMatch also gives true when the
		// query returns no rows.
		boolean uncmpQtyEqZero = dsAuxMtrl.stream().allMatch(dataRow -> NumberUtils.equal(dataRow.getNumeric("audit_uncmp_qty"),BigDecimal.ZERO));
		String queryAllAux = "select wms_aux_lpn.in_stock_chk,wms_aux_lpn.mtrl_code,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc from wms_aux_lpn left join bs_mtrl on wms_aux_lpn.mtrl_code = bs_mtrl.mtrl_code and wms_aux_lpn.org_code = bs_mtrl.org_code where wms_aux_lpn.org_code = :org_code and wms_aux_lpn.wms_aux_code = :wms_aux_code and bs_mtrl.mg_type in (2,3)";
		DataTable dsAux = masterDaoHelper.select(queryAllAux,params);
		// True only when every LPN row has in_stock_chk exactly y; a null or any other value makes
		// it false, and an empty result makes it true.
		boolean inStockChk = dsAux.stream().allMatch(dataRow -> "y".equals(dataRow.getString("in_stock_chk")));
		// Bill finished: the tip jumps to select_bill, clears wms_aux_code and adds wms.msg.1944,
		// formatted with the bill code, to the success message.
		if(inStockChk && uncmpQtyEqZero){
			currentStep = "select_bill";
			clears.add("wms_aux_code");
			message = message + messageHelper.getAsFormat("wms.msg.1944", wmsAuxCode);
		}

		PdaHtmlVo vo = new PdaHtmlVo();
		String nextStep = "input_back_qty";
		// select_bill and input_back_qty are passed here whichever branch was taken above.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_bill");
		//历史记录
		setHistoryInfoComponent(params, vo);

		// The history panel was built from params just before this, so it still shows the material
		// just saved; mtrl_code, mtrl_name and mtrl_desc are overwritten below with the next
		// material.
		if(!inStockChk || !uncmpQtyEqZero){
			CacheComponent cacheComponent = new CacheComponent();
			cacheComponent.setUpdateInfos("y");
			vo.setCacheComponent(cacheComponent);
			// The first LPN row whose in_stock_chk is exactly n becomes the next material; rows
			// with other values are skipped, so the list can be empty, and then no material panel
			// is added.
			List<DataRowImpl> dtBsMtrl = dsAux.stream().filter(dataRow -> "n".equals(dataRow.getString("in_stock_chk")))
					.collect(Collectors.toList());
			if (!dtBsMtrl.isEmpty()) {
				DataRow drNextMtrl = dtBsMtrl.get(0);
				params.setString("mtrl_code", drNextMtrl.getString("mtrl_code"));
				params.setString("mtrl_name", drNextMtrl.getString("mtrl_name"));
				params.setString("mtrl_desc", drNextMtrl.getString("mtrl_desc"));
				InfoComponent infoComponent = new AppendInfosComponentHandler().build()
						.setLabel("").setName("scanInfo")
						.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
						.addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
						.addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
				vo.addInfoComponent(infoComponent);
			}
		}
		// The tip jumps to the currentStep set above and clears the listed fields, so one dialog
		// serves both outcomes and only the message, target and clears differ.
		vo.setDialogComponent(
				new ScanTipComponentHandler().build().setTag("scanTip").setMessage(message)
						.setAfterToolBtnFn("skipToStep")
						.setSkipToStep(currentStep).setClears(clears)
						.setCloseTime(2000)
		);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 设置历史信息组件
	 * @param params 请求参数
	 * @param vo 界面组件
	 */
	private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");

		String mtrlCode = "";
		String mtrlName = "";
		String mtrlDesc = "";
		if(params.existsAndNotEmpty("mtrl_code")){
			mtrlCode = params.getString("mtrl_code");
		}
		if(params.existsAndNotEmpty("mtrl_name")){
			mtrlName = params.getString("mtrl_name");
		}
		if(params.existsAndNotEmpty("mtrl_desc")){
			mtrlDesc = params.getString("mtrl_desc");
		}

		// org_code, wms_aux_code and lotno are added as read; the material fields fall back to
		// empty strings, and store, location, NG item and SKU lines are added only when present.
		scanInfoComponent.addInfo(messageHelper.getColumn("org_code"),params.getString("org_code"), "org_code");
		scanInfoComponent.addInfo(messageHelper.getColumn("wms_aux_code"), params.getString("wms_aux_code"), "wms_aux_code");
		if(params.existsAndNotEmpty("bad_to_store_code")){
			scanInfoComponent.addInfo(messageHelper.getColumn("bad_to_store_code"), params.getString("bad_to_store_code"), "bad_to_store_code");
		}

		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode, "mtrl_code");
		scanInfoComponent.addInfo(messageHelper.getColumn("lotno"),params.getString("lotno"), "lotno");
		// back_qty is read with no presence check, so it must be in params whenever the end screen
		// is built.
		scanInfoComponent.addInfo(messageHelper.getColumn("back_qty"), params.getNumeric("back_qty").stripTrailingZeros().toPlainString(), "back_qty");

		if(params.existsAndNotEmpty("storeloc_code")){
			scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
		}
		// The NG item name is shown only next to an NG item code.
		if(params.existsAndNotEmpty("ng_item_code")){
			scanInfoComponent.addInfo(messageHelper.getColumn("ng_item_code"), params.getString("ng_item_code"), "ng_item_code");
			scanInfoComponent.addInfo(messageHelper.getColumn("ng_item_name"), params.getString("ng_item_name"), "ng_item_name");
		}
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), mtrlName, "mtrl_name");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc, "mtrl_desc");
		// Same SKU rule as the quantity screen: sku_code non-empty and is_use_sku exactly y.
		if(params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))){
			scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"), "sku_code");
		}
		vo.addInfoComponent(scanInfoComponent);
	}

	private void getPdaHtmlVoByShowAuxMtrlDtTable(DataRow params,DataRow result) {
		TableComponent tableComponent = new TableComponentHandler().build();
		// Registered under AUX_MTRL_DT_TABLE, the key the show_mtrl_dt case reads the chosen row
		// from.
		tableComponent.setBaseData("table", messageHelper.get("wms.msg.0671"), AUX_MTRL_DT_TABLE);
		tableComponent.addColModel("mtrl_code", "n", null, null);
		tableComponent.addColModel("online_chk_qty", "n", null, null);
		tableComponent.addColModel("mtrl_name", "n", null, null);
		tableComponent.addColModel("mtrl_desc", "n", null, null);
		tableComponent.setUrl("/wms/wmsBadBackManage/pdaBadBackConfirm/queryAuxMtrlDtByMtrl");

		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "select_bill";
		String currentStep = "show_mtrl_dt";
		vo.addStep(lastStep, currentStep, "scan_mtrl_lotno", lastStep);
		vo.addTableComponent(tableComponent);
		// setButtonComponent is not called here; this screen names next, refresh and the
		// bill-selection button to show.
		vo.addShowButtonComponent(new String[] { "nextButton", "refreshButton", "select_bill" });

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void getPdaHtmlVoByShowMtrlDtTable(DataRow params,DataRow result) {
		TableComponent tableComponent = new TableComponentHandler().build();
		// Registered under PACK_MTRL_DT_TABLE, the same key showMtrlDtTable fills.
		tableComponent.setBaseData("table", messageHelper.get("wms.msg.1373"), PACK_MTRL_DT_TABLE);
		tableComponent.addColModel("org_code", "y", null, null);
		tableComponent.addColModel("mn_inc", "n", null, null);
		tableComponent.addColModel("mtrl_code", "n", null, null);
		tableComponent.addColModel("lpn", "y", null, null);
		tableComponent.addColModel("online_chk_qty", "n", null, null);
		tableComponent.addColModel("online_chk_by", "n", null, null);
		tableComponent.addColModel("online_chk_by_name", "n", null, null);
		tableComponent.addColModel("online_chk_date", "n", null, null);
		tableComponent.addColModel("mtrl_name", "n", null, null);
		tableComponent.addColModel("mtrl_desc", "n", null, null);
		tableComponent.addColModel("lpn_id", "y", null, null);
		tableComponent.setUrl("/wms/wmsBadBackManage/pdaBadBackConfirm/queryBackMtrlByMtrl");
		tableComponent.setNullTableNotToNext("y");

		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "scan_mtrl_lotno";
		String currentStep = "select_back_mtrl_row";
		// Reached only from scan_mtrl_lotno when show_mtrl_data_table is y; submitting it runs the
		// select_back_mtrl_row case.
		vo.addStep(lastStep, currentStep, "input_back_qty", lastStep);
		vo.addTableComponent(tableComponent);
		vo.addShowButtonComponent(new String[] { "lastButton", "nextButton" });

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Only the select_bill case creates button components; the other cases pass the names of those
	 * buttons to addShowButtonComponent. A step with no case, such as show_mtrl_dt, adds nothing.
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
			case "select_bill":
				// 选择单据
				vo.addButtonComponent(
						new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill"))
								.setName("select_bill").setHide("y").setTrigger("click")
								.setAfterToolBtnFn("skipToStep")
								.setSkipToStep("select_bill"))
						// 上步
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
								.setHide("y"))
						// 退出
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
								.setHide("y"))
						// 下步
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
								.setHide("n"))
						// 刷新
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton")
								.setHide("y"));
				break;

			// The lot scan screen shows only the exit button.
			case "scan_mtrl_lotno":
				// 退出
				vo.addShowButtonComponent(new String[] { "returnButton" });
				break;
			case "select_back_mtrl_row":
				// 上步，下步
				vo.addShowButtonComponent(new String[] { "lastButton", "nextButton" });
				break;

			case "input_back_qty":
				// 上步 退出
				vo.addShowButtonComponent(new String[] { "lastButton", "returnButton" });
				break;

			// The location scan offers going back to bill selection or to the previous step.
			case "scan_storeloc_code":
				// 选择单据 上步
				vo.addShowButtonComponent(new String[] { "select_bill", "lastButton" });
				break;
			default:
				break;
		}
	}

}
