/*
 * Overrides the by-LPN preparation service for whole-material preparation of machined work orders.
 * The start form adds a required mo_show_model choice and a hidden mo_grp field. A non-empty
 * mo_grp in params then changes the total_loc_out_qty column flag, adds the group to the scan
 * info, and lets the table-clear step offer the group's next MO. The scan info reads the MO,
 * process, work unit and material from the selected table row. Table clear always returns to
 * select_bill, and its ordinary dialog clears wp_code or mo_code.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 机加类工单整料备料
 */
public class BaseMasPdaMoMpForMasWholeVoService extends BaseMasPdaMoMpForMasByLpnVoService {

	/**
	 * Unlike first-material preparation, no show_all checkbox is added, and the form component is
	 * left as passed in.
	 */
	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent,
			FormComponent formComponent) {
		// These quantity columns all use the flag "n". total_loc_out_qty is added after them with
		// a flag chosen below.
		tableComponent.addColModel("mo_code", "n", null, null).addColModel("wp_code", "n", null, null)
				.addColModel("wu_code", "n", null, null).addColModel("dev_code", "n", null, null)
				.addColModel("mtrl_code", "n", null, null).addColModel("main_code", "n", null, null)
				.addColModel("mn_qty", "n", null, null, messageHelper.get("wms.msg.0590"))
				.addColModel("total_mn_qty", "n", null, null,
						messageHelper.get("wms.msg.0591"))
				.addColModel("total_loc_mn_qty", "n", null, null,
						messageHelper.get("wms.msg.1277"));
		boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
		// Both strategy values are read on every call, even when mo_grp is empty and they cannot
		// change the result.
		int wmsp0021 = wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);
		// The flag for total_loc_out_qty is "y" only when a mo_grp is present and either point
		// material is not needed or the whole-mo merge strategy returns 2. Otherwise it is "n",
		// the same as the other quantity columns.
		boolean isCalcByMtrl = (params.existsAndNotEmpty("mo_grp")
				&& (isPointMtrlNeed == false || 2 == wmsp0021));
		// Example: mo_grp G1 with point material needed and wmsp0021 1 gives "n". The same with
		// wmsp0021 2, or with point material not needed, gives "y". An empty mo_grp always gives
		// "n".
		if (isCalcByMtrl) {
			tableComponent.addColModel("total_loc_out_qty", "y", null, null,
					messageHelper.get("wms.msg.1278"));
		} else {
			tableComponent.addColModel("total_loc_out_qty", "n", null, null,
					messageHelper.get("wms.msg.1278"));
		}
		tableComponent.addColModel("storeloc_code", "n", null, null).addColModel("mtrl_name", "n", null, null)
				.addColModel("mtrl_desc", "n", null, null).addColModel("dosage", "n", null, null)
				.addColModel("sku_code", "y", null, null).addColModel("lotno", "y", null, null).setNullTableNotToNext("y")
				.setUrl(getMpMnMtrlDtTableUrl());
	}

	@Override
	protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {
		addInfo(scanInfoComponent, params, "org_code");
		// The mo, wp, wu and material values shown come from the selected table row, not from
		// params.
		DataRow selectRow = getSelectTableRow(params);
		scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), selectRow.getString("mo_code"), "mo_code");
		addSeqLpnSplitModelInfo(params, scanInfoComponent);

		// A cal_res_type of 1 shows only the wp code. Any other value shows wp and wu joined in
		// one entry.
		if (1 == params.getInt("cal_res_type")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("wp_code"), selectRow.getString("wp_code"));
		} else {
			scanInfoComponent.addInfo(
					messageHelper.getAsFormat("common.ui.pda.oneandother",
							messageHelper.get("bs.msg.0831"), messageHelper.get("ot_obj_type.3")),
					messageHelper.getAsFormat("common.ui.pda.oneandother", selectRow.getString("wp_code"),
							selectRow.getString("wu_code")),
					"wp_and_wu_code");
		}
		// The group shown comes from params, not from the selected row, and appears only when it
		// is non-empty.
		if (params.existsAndNotEmpty("mo_grp")) {
			scanInfoComponent.addInfo(messageHelper.get("column.mo_grp"), params.getString("mo_grp"), "mo_grp");
		}
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"), "mtrl_code");
		// The count row returned by updateInfoForMpAndSubQty is not used here.
		updateInfoForMpAndSubQty(params, scanInfoComponent);
		// 添加未拣货数显示
		scanInfoComponent.addInfo(messageHelper.get("wms.msg.1286"), selectRow.getNumeric("total_loc_mn_qty"),
				"pos_mn_and_low_qty");
	}

	@Override
	protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		// nowrp_code holds the step name select_bill, the target of every dialog built here.
		String nowrp_code = "select_bill";

		vo.addStep(nowrp_code, nowrp_code, "select_mtrl_table", nowrp_code);
		boolean isSkipToNextMo = false;
		// Moving on to the next mo in the group is only considered when a mo_grp is set and no
		// wp_code was entered. It is also skipped in LPN mode when a store_code exists, when a
		// storesub_code exists, or when is_rework_mp is anything but "n". A missing is_rework_mp
		// counts as "n".
		if (params.existsAndNotEmpty("mo_grp") && params.notExistsOrIsEmpty("wp_code")) {
			boolean isConfirmNextMpMo = true;
			if (isMgTypeForLpn() && params.existsAndNotEmpty("store_code")) {
				// 如果按照容器拣货，存在容器号，则停留到校验容器号里面
				isConfirmNextMpMo = false;
			}
			if (isConfirmNextMpMo && params.notExistsOrIsEmpty("storesub_code")
					&& "n".equals(DataRowUtils.getStringOrDef(params, "is_rework_mp", "n"))) {
				isSkipToNextMo = true;
			}

		}
		// Only the ordinary path assigns this variable; the next-MO dialogs are built and set on
		// vo directly.
		DialogComponent dialogComponent;
		if (isSkipToNextMo) {
			String confirmCode = "wms.msg.1218";
			// The lookup runs with confirm code wms.msg.1218 as soon as the jump qualifies, before
			// confirm_next_mo is tested. A blank result means no next MO.
			String nextMoCode = getMoGrpNextMo(params, confirmCode);

			// Without confirm_next_mo, this falls through to the ordinary success dialog even when
			// isSkipToNextMo is true.
			if (params.existsAndNotEmpty("confirm_next_mo")) {
				if (StringUtils.isNotBlank(nextMoCode)) {
					String successMsg = messageHelper.getAsFormat("wms.msg.1219", nextMoCode);
					Params tempData = new Params();
					tempData.setString("next_mo_code", nextMoCode);
					// The stop step defaults to scan_lpn for LPN mode and is replaced by scan_code
					// otherwise.
					tempData.setString("stop_step_name", "scan_lpn");
					if (!isMgTypeForLpn()) {
						tempData.setString("stop_step_name", "scan_code");
					}

					vo.setDialogComponent(new DialogComponentHandler().build().setMessage(successMsg)
							.setAfterToolBtnFn("skipToStep").setSkipToStep(nowrp_code)
							.setAfterDialogFn("skip_to_next_mo_mp").setTempData(tempData));
				} else {
					// When the group has no next mo, mo_code is cleared so the operator starts a
					// new bill.
					String successMsg = messageHelper.getAsFormat("wms.msg.1305");
					vo.setDialogComponent(new DialogComponentHandler().build().setMessage(successMsg)
							.setAfterToolBtnFn("skipToStep").setSkipToStep(nowrp_code).addClearComponent("mo_code"));
				}
				PdaUtils.convertToStepVueJsonObj(result, vo, nowrp_code, params);
				// This return keeps the normal success dialog below from replacing the next-mo
				// dialog.
				return;
			}
		}

		// 提示成功并跳转step
		dialogComponent = new DialogComponentHandler().build().setAfterToolBtnFn("skipToStep")
				.setSkipToStep(nowrp_code);

		// The empty default is always replaced, since one of the two branches below sets the
		// message.
		String successMsg = "";
		// With a wp_code, only wp_code is cleared, so the same mo stays selected. Otherwise
		// mo_code is cleared.
		if (params.existsAndNotEmpty("wp_code")) {
			successMsg = messageHelper.getAsFormat("wms.msg.1292", params.getString("mo_code"),
					params.getString("wp_code"));
			dialogComponent.addClearComponent("wp_code");
		} else {
			successMsg = messageHelper.getAsFormat("wms.msg.1299", params.getString("mo_code"));
			dialogComponent.addClearComponent("mo_code");
		}
		dialogComponent.setMessage(successMsg);
		vo.setDialogComponent(dialogComponent);
		PdaUtils.convertToStepVueJsonObj(result, vo, nowrp_code, params);
	}

	/**
	 * mo_show_model is required, with "default" given the extra "y" argument. mo_grp is an
	 * optional hidden span with the same name that the table, info and clear steps test in params.
	 */
	@Override
	protected void getPdaHtmlVoByStartStepBeforeForWhole(FormComponent formComponent) {
		formComponent
				.addComponent(new ComboxComponentHandler().build()
						.setLabel(messageHelper.get("wms.msg.1306")).setName("mo_show_model").setRequire("y")
						.addParams("default", messageHelper.get("column.is_def"), "y")
						.addParams("one", messageHelper.get("wms.msg.1307"))
						.setDesc(messageHelper.get("wms.msg.1308")))
				.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.getColumn("mo_grp"))
						.setName("mo_grp").setRequire("n").setHide("y"));
	}

}
