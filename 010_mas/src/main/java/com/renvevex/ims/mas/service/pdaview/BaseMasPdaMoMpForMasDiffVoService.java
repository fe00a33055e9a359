/*
 * Adapts the parent's LPN material preparation screens. Its start form has neither the whole-form
 * hook nor the rework choice. The material table adds merged quantity columns for grouped MOs, and
 * the scan information is built from the selected table row. The end and table-clear steps decide
 * where the client goes next. The clear step can offer the next MO of a group through the parent's
 * getMoGrpNextMo, and otherwise falls back to a plain completion dialog.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 机加类工单差额备料
 */
public class BaseMasPdaMoMpForMasDiffVoService extends BaseMasPdaMoMpForMasByLpnVoService {

	/**
	 * 扫描单据前
	 *
	 * @param formComponent
	 */
	@Override
	protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
		// The organisation defaults to the user's default org, while phase and product line are
		// optional filters.
		formComponent
		.addComponent(new SelectorBoxComponentHandler().build().setLabel(
				messageHelper.get("column.org_code")).setName("org_code")
				.setDefaultValue(authorityHelper.getDefOrgCode("select"))
				.setSelectorCode("ims_org"))
		.addComponent(new SelectorBoxComponentHandler().build().setLabel(
				messageHelper.get("column.phase_code")).setName("phase_code")
				.setSelectorCode("bs_phase").setRequire("n"))
		.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.cal_res_type")).setName("cal_res_type").setValueType("n")
							.setRequire("n").setHide("y"))

		.addComponent(new SelectorBoxComponentHandler().build().setLabel(
				messageHelper.get("column.pl_code")).setName("pl_code")
				.setSelectorCode("bs_pl").setRequire("n"));

		// Status values 0, 1 and 3 carry the "y" flag and 2 does not. Whether the store is
		// required is decided by getPdaHtmlVoByStartStepBeforeForStoreRequire.
		formComponent
		.addComponent(new CheckBoxComponentHandler().build()
				.setLabel(messageHelper.getColumn("mtrl_mp_stat"))
				.setName("show_mtrl_mp_stat").setRequire("y")
				.addParams(0, columnMapHelper.getColumnValueName("mtrl_mp_stat", 0), "y")
				.addParams(1, columnMapHelper.getColumnValueName("mtrl_mp_stat", 1), "y")
				.addParams(2, columnMapHelper.getColumnValueName("mtrl_mp_stat", 2))
				.addParams(3, columnMapHelper.getColumnValueName("mtrl_mp_stat", 3), "y"))
		.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.mo_code"))
				.setName("mo_code").setSelectorCode("wms_bs_mo"))
		.addComponent(new SelectorBoxComponentHandler().build().setLabel(
				messageHelper.get("column.wp_code")).setName("wp_code")
				.setSelectorCode("bs_wp").setRequire("n"))
		.addComponent(new SelectorBoxComponentHandler().build().setLabel(
				messageHelper.get("column.store_code")).setName("store_code").setSelectorCode("bs_mn_store_code")
				.setRequire(getPdaHtmlVoByStartStepBeforeForStoreRequire()).setDesc(messageHelper.get("wms.msg.0470")))
		.addComponent(new SelectorBoxComponentHandler().build().setLabel(
				messageHelper.get("column.storesub_code")).setName("storesub_code").setSelectorCode("bs_storesub")
				.setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
		.addComponent(new ComboxComponentHandler().build().setLabel(
				messageHelper.getColumn("ob_rute")).setName("ob_rute").setRequire("n")
						.addParams("mtrl_code",messageHelper.getColumn("mtrl_code"),"y")
						.addParams("wp_code",messageHelper.getColumn("wp_code"))
						.addParams("storeloc_code",messageHelper.getColumn("storeloc_code")));

	}

	/**
	 * 查询物料表单前
	 *
	 * @param params
	 * @param formComponent
	 */
	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent,
			FormComponent formComponent) {
		// The show_uncomple checkbox fires on click so the material table can be reloaded straight
		// away.
		formComponent.addComponent(new CheckBoxComponentHandler().build()
				.setLabel("").setName("show_uncomple")
				.setTrigger("click")
				.addParams("y", messageHelper.get("wms.msg.0780")));

		// When a MO group is present, hideMerge is "n", the same flag the always-listed columns
		// carry, so the two merged quantity columns appear only for grouped MOs.
		String hideMerge = params.existsAndNotEmpty("mo_grp") ? "n" : "y";

		// Columns are listed in order. The second argument is 'y' for sub_code, pos_code,
		// main_code, sku_code and lotno, and also for the two merge columns when there is no MO
		// group. Rows are loaded from getMpMnMtrlDtTableUrl().
		tableComponent.addColModel("mo_code", "n", null, null)
		.addColModel("wp_code", "n", null, null).addColModel("wu_code", "n", null, null)
		.addColModel("dev_code", "n", null, null).addColModel("sub_code", "y", null, null)
		.addColModel("pos_code", "y", null, null).addColModel("mtrl_code", "n", null, null)
		.addColModel("dosage", "n", null, null)
		.addColModel("main_code", "y", null, null)
		.addColModel("needqty", "n", null, null,messageHelper.get("wms.msg.0590"))
		.addColModel("mp_qty", "n", null, null,messageHelper.get("wms.msg.0776"))
		.addColModel("needqty_s", "n", null, null,messageHelper.get("wms.msg.0591"))
		.addColModel("mp_qty_s", "n", null, null,messageHelper.get("wms.msg.0777"))//已出库数
		.addColModel("merge_needqty", hideMerge, null, null,messageHelper.get("wms.msg.0778"))
		.addColModel("merge_mp_qty", hideMerge, null, null,messageHelper.get("wms.msg.0779"))//已出库数

		.addColModel("storeloc_code", "n", null, null)
		.addColModel("mtrl_name", "n", null, null).addColModel("mtrl_desc", "n", null, null)
		.addColModel("sku_code", "y", null, null).addColModel("lotno", "y", null, null)
		.setNullTableNotToNext("y")
		.setUrl(getMpMnMtrlDtTableUrl());
	}

	/***
	 * 按照lpn或者物料扫描条码前,添加需要用mo_mp_id做区分的列
	 * @param params
	 * @param scanInfoComponent
	 */
	@Override
	protected void addMpInfoBefore(DataRow params,InfoComponent scanInfoComponent) {
		// Info rows appear in the order added. The keys "mo_code", "wp_and_wu_code" and
		// "mtrl_code" let later steps address them.
		addInfo(scanInfoComponent, params, "org_code");
		// The history block reads final_* values from params, but these lines take mo_code,
		// wp_code, wu_code and mtrl_code from the row selected in the material table.
		DataRow selectRow=getSelectTableRow(params);

		scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), selectRow.getString("mo_code"),"mo_code");
		// The parent's split-model lines go between the MO line and the process line.
		addSeqLpnSplitModelInfo(params,scanInfoComponent);
		// cal_res_type comes from the hidden, optional field on the start form. A value of 1 shows
		// only the process, and any other value shows process and work unit together under the key
		// "wp_and_wu_code".
		if(1==params.getInt("cal_res_type")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("wp_code"), selectRow.getString("wp_code"));
		}
		else{
			scanInfoComponent.addInfo(
					messageHelper.getAsFormat("common.ui.pda.oneandother", messageHelper.get("bs.msg.0831"), messageHelper.get("ot_obj_type.3") ),
					messageHelper.getAsFormat("common.ui.pda.oneandother", selectRow.getString("wp_code"),selectRow.getString("wu_code")) ,"wp_and_wu_code");
		}
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"),"mtrl_code");
		// The need and issued line is added last, and the count row it returns is not used here.
		updateInfoForMpAndSubQty(params,scanInfoComponent);

	}

	/**
	 * 结束之前
	 *
	 * @param params
	 * @param result
	 */
	@Override
	protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		// This ending always returns to scan_lpn and clears lpn_qrcode, whatever the management
		// type.
		String currentStep = "scan_lpn";//默认为lpn
		// The steps are: last select_mtrl_table, current and next scan_lpn, and return
		// select_mtrl_table, so the user is kept on the LPN scan after each confirmation.
		vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");

		// The dialog's button runs skipToStep to scan_lpn and empties lpn_qrcode.
		DialogComponent diaLogComponent=new DialogComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
				.addClearComponent(new String[]{"lpn_qrcode"});

		// For a material whose cur_mtrl_mp_stat is "y", the client additionally runs
		// confirm_keep_mp after the dialog.
		if("y".equals(params.getString("cur_mtrl_mp_stat"))){
			// Without that flag the dialog has no after-dialog function.
			diaLogComponent.setAfterDialogFn("confirm_keep_mp");
		}

		vo.setDialogComponent(diaLogComponent);

		//设置扫描历史
		setHistoryInfoComponent(params,vo);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/***
	 * 清空页面返回第一步
	 * @param params
	 * @param result
	 */
	@Override
	protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill";
		// The page returns to select_bill, with select_mtrl_table as the next step.
		vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);

		boolean isSkipToNextMo=false;
		// The offer to jump to the next MO of the group applies only to a pure group run: no
		// process, store or sub-store filter, and not a rework (a missing is_rework_mp counts as
		// "n").
		if(params.existsAndNotEmpty("mo_grp") && params.notExistsOrIsEmpty("wp_code") && params.notExistsOrIsEmpty("store_code")
				&& params.notExistsOrIsEmpty("storesub_code") && "n".equals(DataRowUtils.getStringOrDef(params, "is_rework_mp", "n"))) {
			isSkipToNextMo=true;
		}

		if(isSkipToNextMo) {
			//查询是否有相应的下一个工单
			String confirmCode="wms.msg.1303";
			// The next-MO lookup runs whenever the jump applies. Without confirm_next_mo, the flow
			// still falls through to the ordinary completion dialog below.
			String nextMoCode=this.getMoGrpNextMo(params, confirmCode);

			// confirm_next_mo only needs to be present and non-empty, and its value is never read.
			// When it is missing, nextMoCode goes unused.
			if(params.existsAndNotEmpty("confirm_next_mo")) {//有"confirm_next_mo"参数,代表跳转到下一个工单
				if (StringUtils.isNotBlank(nextMoCode)) {//跳转下一个工单
					String successMsg=messageHelper.getAsFormat("wms.msg.1304");
					// The stop step follows the management type: scan_lpn for LPN-managed
					// materials, scan_code otherwise. It goes to the client with next_mo_code in
					// tempData for skip_to_next_mo_mp.
					currentStep ="scan_lpn";
							// currentStep changes here, so the skip target and the step passed to
							// convertToStepVueJsonObj both become the scan step.
							if(!isMgTypeForLpn()) {
								currentStep = "scan_code";
							}
					Params tempData = new Params();
					tempData.setString("next_mo_code", nextMoCode);
					tempData.setString("stop_step_name", currentStep);//说明走到这一步的时候停止

					// The dialog names skipToStep as its button function and skip_to_next_mo_mp as
					// its after-dialog function, and it clears no fields.
					vo.setDialogComponent(new DialogComponentHandler().build().setMessage(successMsg)
							.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setAfterDialogFn("skip_to_next_mo_mp").setTempData(tempData));
				} else {//没有下一个工单
					// With no further MO in the group, the page stays at select_bill and only
					// mo_code is cleared.
					String successMsg=messageHelper.getAsFormat("wms.msg.1305");
					vo.setDialogComponent(new DialogComponentHandler().build().setMessage(successMsg)
							.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).addClearComponent(new String[]{"mo_code"}));//去除掉相应工单
				}

				// The step passed here is scan_lpn or scan_code when a next MO exists, and
				// select_bill when none does.
				PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

				// Returning here keeps the generic completion dialog below from replacing the
				// next-MO dialog.
				return;
			}
		}

		// From here on currentStep is always select_bill. Grouped runs without confirm_next_mo
		// share this dialog with all other runs.
		DialogComponent dialogComponent=new DialogComponentHandler().build()
				.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep);
		String successMsg="";

		// With a process selected, only wp_code is cleared so another process of the same MO can
		// be picked. mo_code is also cleared once the MO's mo_mp_stat is 2.
		if (params.existsAndNotEmpty("wp_code") ) {//有选择工序,提示选择工序完成
			// wms.msg.1291 is formatted with the MO code and the process code, in that order.
			successMsg = messageHelper.getAsFormat("wms.msg.1291",params.getString("mo_code"),params.getString("wp_code"));
			dialogComponent.addClearComponent(new String[]{"wp_code"});//去除掉相应工序

			//查询MO的状态,mo_mp_stat为2时也需要去除掉相应mo_code
			DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1l);
			if (2 == bsMoRow.getInt("mo_mp_stat")) {
				dialogComponent.addClearComponent(new String[]{"mo_code"});//去除掉相应mo_code
			}
		} else {
			// Without a process filter, the whole MO is finished, so mo_code is cleared.
			successMsg = messageHelper.getAsFormat("wms.msg.1302",params.getString("mo_code"));
			dialogComponent.addClearComponent(new String[]{"mo_code"});//去除掉相应mo_code
		}

		// The message is set after the branch has chosen it, so the dialog always shows one of the
		// two completion texts.
		dialogComponent.setMessage(successMsg);
		vo.setDialogComponent(dialogComponent);

		// The result is written with select_bill as the current step.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

}
