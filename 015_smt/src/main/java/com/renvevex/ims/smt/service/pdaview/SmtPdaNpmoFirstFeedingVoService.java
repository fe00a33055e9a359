/*
 * Drives a step-by-step PDA flow for NPMO first feeding. npmoFirstFeeding reads the current step
 * from the request and runs the matching checks in SmtNpmoFirstFeedingService, then builds the
 * next screen as a PdaHtmlVo and converts it into the result row. The flow goes from order
 * selection to a position table, then to an LPN scan (direct or through a feeder code), quantity
 * entry, feeder bind and check screens, and an end step that saves only when the position is the
 * LPN's last one. State moves between calls in the params row: service results are merged into it,
 * and keys such as pos_dt_table, scan_feeder_checkbox, pole_value_tip_msg and
 * has_shown_pole_value_tip steer later screens. Every screen builder adds its step before calling
 * setButtonComponent, which reads that step back. The remaining public methods pass single
 * requests to the service: position-table queries, current-position infos, order lookup by LPN and
 * online store-out.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtNpmoFirstFeedingService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.SkipComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * NPMO首锡VO服务.
 */
public class SmtPdaNpmoFirstFeedingVoService extends BaseService {

	/**
	 * Performs the checks, lookups, binds and saves that the step handlers call. The handlers read
	 * next_step from its returned rows to choose the next screen.
	 */
	@Autowired
	private SmtNpmoFirstFeedingService smtNpmoFirstFeedingService;

	/**
	 * Turns the integer lpn_mp_stat into its display name for the info panels.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Source of the organization parameter read in getBsp187Val.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * Key of a flag kept in params. Once it holds "y", no screen that tests it builds another
	 * pole-value notify dialog.
	 */
	private static final String HAS_SHOWN_POLE_VALUE_TIP = "has_shown_pole_value_tip";

	/**
	 * Name of the store-out button. It is registered hidden on the select_mo screen and is later
	 * made visible by name only on the scan_lpn screen, when the organization parameter is
	 * non-empty.
	 */
	private static final String BUTTON_ONLINE_OUT = "button_online_out";

	/**
	 * NPMO首锡
	 * 
	 * @param params
	 * @param result
	 */
	public DataRow npmoFirstFeeding(final DataRow params, final DataRow result) {
		// The step name decides which screen to build. Service checks run before the screen is
		// built, so a ClientConfirmException from them becomes a confirm screen through the catch
		// below, and any other exception leaves this method. A null step would make the string
		// switch throw NullPointerException. An unknown step falls to default and returns result
		// as it came in.
		String currentStep = PdaUtils.getCurrentStep(params);
		String nextStep = null;
		try {
			switch (currentStep) {
				case "start": {
					this.getPdaHtmlVoByStartStep(params, result);
					break;
				}
				case "select_mo": {
					// Validates the selected order before the position table is shown. If it
					// throws, no table screen is built.
					smtNpmoFirstFeedingService.checkStepSelectMoCode(params);
					this.getPdaHtmlVoBySelectPosDetail(params, result);
					break;
				}
				case "show_pos_details": {
					// The checkbox is only rendered on the position screen when joinl_type is 2.
					// Without a "y" value the flow always goes to the LPN scan screen.
					if (params.existsAndNotEmpty("scan_feeder_checkbox") && "y".equals(params.getString("scan_feeder_checkbox"))) {
						this.getPdaHtmlVoByStepScanFeederToFindLpn(params, result);
					} else {
						this.getPdaHtmlVoByStepScanLpn(params, result);
					}
					break;
				}
				case "scan_feeder_to_find_lpn": { //扫描feeder_code，查找LPN
					// Merging the returned row into params lets later steps and the end screen
					// read what the lookup returned, such as lpn.
					DataRow returnRow = smtNpmoFirstFeedingService.feederCodeToFindLpn(params);
					params.addAll(returnRow);
					if (returnRow.existsAndNotEmpty("lpn")) {//查找到lpn，直接走 扫描LPN的流程
						// Copying the found lpn into lpn_qrcode makes this request look like a
						// scanned LPN. The step name stays scan_feeder_to_find_lpn, so the end
						// screen and its save run under that step name.
						params.setString("lpn_qrcode", returnRow.getString("lpn"));
						this.dealPdaHtmlVoByScanLpn(params, result);
					} else {
						//未查找到LPN
						this.getPdaHtmlVoByStepScanLpn(params, result);
					}
					break;
				}
				case "scan_lpn": {//扫描LPN
					this.dealPdaHtmlVoByScanLpn(params, result);
					break;
				}
				case "input_qty_to_qd": { //扫描总数，开启自动倾倒功能
					// Both quantity steps run the same pre-check and differ only in which service
					// call computes next_step.
					smtNpmoFirstFeedingService.checkBfInvokeQdOrBorrowInputQty(params);
					DataRow retQdRow = smtNpmoFirstFeedingService.checkAndInvokeTranMtrlQd(params);
					// The service's next_step picks the screen. scan_feeder_to_bind and
					// scan_feeder_to_check get their own screens; any other value, including null,
					// goes to the end step, which saves when the position is the LPN's last.
					nextStep = retQdRow.getString("next_step");
					if (StringUtils.equals(nextStep, "scan_feeder_to_bind")) {
						this.getPdaHtmlVoByStepScanFeederToBind(params, result);
					} else if (StringUtils.equals(nextStep, "scan_feeder_to_check")) {
						this.getPdaHtmlVoByStepScanFeederToCheck(params, result);
					} else {
						this.getPdaHtmlVoByStepScanEnd(params, result, currentStep);
					}
					break;
				}
				case "input_qty_to_whole_borrow": { //扫描总数，调用借料功能
					smtNpmoFirstFeedingService.checkBfInvokeQdOrBorrowInputQty(params);
					// Routing is the same as in the auto-dump case, but the quantity goes to the
					// whole-borrow service call.
					DataRow retBorrowRow = smtNpmoFirstFeedingService.checkAndInvokeWholeBorrow(params);
					nextStep = retBorrowRow.getString("next_step");
					if (StringUtils.equals(nextStep, "scan_feeder_to_bind")) {
						this.getPdaHtmlVoByStepScanFeederToBind(params, result);
					} else if (StringUtils.equals(nextStep, "scan_feeder_to_check")) {
						this.getPdaHtmlVoByStepScanFeederToCheck(params, result);
					} else {
						this.getPdaHtmlVoByStepScanEnd(params, result, currentStep);
					}
					break;
				}
				case "scan_feeder_to_bind": {//扫描feeder盒，和DMD位置绑定
					// The feeder code scanned on the bind screen is bound first, and the follow-up
					// validation then decides whether a check scan is still needed. No branch here
					// returns to the bind screen.
					smtNpmoFirstFeedingService.invokeFeederBind(params, params.getString("feeder_code_to_bind"));
					DataRow retBindRow = smtNpmoFirstFeedingService.validateWithDmdBindFeederErrorProofProcess(params);
					nextStep = retBindRow.getString("next_step");
					if (StringUtils.equals(nextStep, "scan_feeder_to_check")) {
						this.getPdaHtmlVoByStepScanFeederToCheck(params, result);
					} else {
						this.getPdaHtmlVoByStepScanEnd(params, result, currentStep);
					}
					break;
				}
				case "scan_feeder_to_check": { //扫描feeder盒，核对绑定是否正确
					// The end step follows as soon as scanFeederToCheck returns. Only an exception
					// from it prevents the end screen and its possible save.
					smtNpmoFirstFeedingService.scanFeederToCheck(params);
					this.getPdaHtmlVoByStepScanEnd(params, result, currentStep);
					break;
				}
				case "table_clear": {
					// Builds the order-switch dialog without any service call.
					this.getPdaHtmlVoByStepTableClear(params, result);
					break;
				}
				default:
					break;
			}
			return result;
		} catch (ClientConfirmException e) {
			// A ClientConfirmException thrown by any service check in the cases above is written
			// into result as a confirm screen instead of propagating.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}

	/**
	 * 在线库退料
	 * 
	 * @return
	 */
	public DataRow onlineStoreOut(Params params) {
		// Delegates directly. Store-out involves no step routing or screen building here.
		DataRow resultRow = smtNpmoFirstFeedingService.onlineStoreOut(params);
		return resultRow;
	}

	/**
	 * LPN点料后，处理等下一步骤.
	 * 
	 * @param params
	 * @param result
	 */
	private void dealPdaHtmlVoByScanLpn(DataRow params, DataRow result) {
		// The step is read from params rather than passed in. When this is called from the feeder
		// lookup, the end screen therefore receives scan_feeder_to_find_lpn instead of scan_lpn.
		String currentStep = PdaUtils.getCurrentStep(params);
		smtNpmoFirstFeedingService.checkScanLpn(params);
		// Runs after checkScanLpn has passed. The returned next_step picks one of four screens,
		// and any other value, including null, falls through to the end step.
		DataRow resultDataRow = smtNpmoFirstFeedingService.validateWithDiffLpnMpStat(params);
		String nextStep = resultDataRow.getString("next_step");
		if (StringUtils.equals(nextStep, "input_qty_to_qd")) {//输入总数，调用自动倾倒
			this.getPdaHtmlVoByStepInputQtyToQd(params, result);
		} else if (StringUtils.equals(nextStep, "input_qty_to_whole_borrow")) {//输入总数，全部借
			this.getPdaHtmlVoByStepInputQtyToWholeBorrow(params, result);
		} else if (StringUtils.equals(nextStep, "scan_feeder_to_bind")) {//扫描feeder
			this.getPdaHtmlVoByStepScanFeederToBind(params, result);
		} else if (StringUtils.equals(nextStep, "scan_feeder_to_check")) {//扫描feeder
			this.getPdaHtmlVoByStepScanFeederToCheck(params, result);
		} else {
			this.getPdaHtmlVoByStepScanEnd(params, result, currentStep);
		}
	}

	/**
	 * 开始步骤，选择工单.
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
		// The form offers selectors for org, line, order and device, a combo box for sub, and the
		// scan_lpn_find_mo_code text box. That box has focus and triggers on enter. org_code
		// defaults to what authorityHelper returns.
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("pdaform").//
				addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
						.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org")).//
				addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.pl_code"))
						.setName("pl_code").setSelectorCode("bs_pl"))
				.addComponent(
						new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code")).setName("mo_code")
								.setSelectorCode("bs_mo"))//
				.addComponent(
						new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.dev_code")).setName("dev_code")
								.setSelectorCode("bs_dev"))
				.addComponent(
						new ComboxComponentHandler().build().setLabel(messageHelper.get("column.sub_code")).setName("sub_code")
								.setReadonly("n").setValueType("s"))
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("smt.msg.0154"))
						.setName("scan_lpn_find_mo_code").setRequire("n").setTrigger("enter").setFocus("y"));
		// PDA HTML VO
		PdaHtmlVo vo = new PdaHtmlVo();
		// The screen declares select_mo as its step, show_pos_details as next and itself as
		// return, so the next submit arrives in the select_mo case of npmoFirstFeeding.
		String currentStep = "select_mo";
		String nextStep = "show_pos_details";
		String returnStep = currentStep;
		vo.addStep(currentStep, currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		// setButtonComponent reads the step back from vo, so it must run after addStep. On
		// select_mo it registers all six buttons.
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 设置 选中工单后   即展示站位信息 的 PDA HTML VO.
	 *
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoBySelectPosDetail(DataRow params, DataRow result) {
		// 显示站位清单
		TableComponent posDtTableComp = new TableComponentHandler().build();
		// The table is named pos_dt_table, the same key the later steps read from params, where
		// they take row 0 as the current position.
		posDtTableComp.setBaseData("table", null, "pos_dt_table");
		posDtTableComp.addColModel("pl_code", "n", null, null);
		posDtTableComp.addColModel("mo_code", "n", null, null);
		posDtTableComp.addColModel("dev_code", "n", null, null);
		posDtTableComp.addColModel("sub_code", "n", null, null);
		posDtTableComp.addColModel("pos_code", "n", null, null);
		posDtTableComp.addColModel("mtrl_code", "n", null, null);
		posDtTableComp.addColModel("mtrl_name", "n", null, null);
		posDtTableComp.addColModel("mtrl_desc", "n", null, null);
		// 查询点料清单的URL
		posDtTableComp.setUrl("/smt/smtMaterialManage/queryNpmoPosDetail");
		// 查询点料清单为空，不进行下一步
		posDtTableComp.setNullTableNotToNext("y");
		posDtTableComp.setSelectFirstRow("y");
		FormComponent formComponent = null;
		// The feeder checkbox form is added only for joinl_type 2. The existsAndNotEmpty test
		// keeps getInt from reading a missing value. Without it, no form component is set on this
		// screen.
		if (params.existsAndNotEmpty("joinl_type") && params.getInt("joinl_type") == 2) {
			formComponent = new FormComponentHandler().build().setName("tableForm");
			CheckBoxComponent checkBoxComponent = new CheckBoxComponentHandler().build().setName("scan_feeder_checkbox").setLabel("");
			checkBoxComponent.addParams("y", messageHelper.get("smt.msg.0297"), "y");
			formComponent.addComponent(checkBoxComponent);
		}

		// PDA HTML VO
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "show_pos_details";
		String returnStep = "select_mo";
		// The incoming step is always select_mo here, since only the select_mo case calls this.
		// show_pos_details is passed as both current and next step, with select_mo as return.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		if (formComponent != null) {
			vo.setFormComponent(formComponent);
		}
		vo.addTableComponent(posDtTableComp);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描飞达盒号查找LPN.
	 *
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanFeederToFindLpn(DataRow params, DataRow result) {
		// The single scan field, feeder_code_to_find_lpn, has focus and submits on enter. That
		// submit arrives as step scan_feeder_to_find_lpn.
		FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form").setScanForm("y").//
				addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.feeder_code"))).//
						setName("feeder_code_to_find_lpn").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		// 显示工单和站位信息
		InfoComponent scanInfoComponent = this.setInfoComponentAfterShowPosDetail(params);
		// PDA HTML VO
		PdaHtmlVo vo = new PdaHtmlVo();
		// Returning leads back to the position table.
		String currentStep = "scan_feeder_to_find_lpn";
		String returnStep = "show_pos_details";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描LPN的步骤.
	 *
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
		// The organization parameter is read first. A non-empty value makes the store-out button
		// visible; this is the only screen that shows it.
		String bsp187Val = getBsp187Val(params.getString("org_code"));
		FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form").setScanForm("y").//
				addComponent(
						new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode"))).//
								setName("lpn_qrcode").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		// 显示工单和站位信息
		InfoComponent scanInfoComponent = this.setInfoComponentAfterShowPosDetail(params);
		// PDA HTML VO
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		String returnStep = "show_pos_details";
		// A pending pos_code_unbind_tip becomes a notify dialog with close time 2000. The tip is
		// then set to null in params, so later screens built from this row do not show it again.
		if (params.existsAndNotEmpty("pos_code_unbind_tip")) {
			String tip = params.getString("pos_code_unbind_tip");
			DialogComponent tipDialog = new DialogComponentHandler().build();
			tipDialog.setTag("notify");
			tipDialog.setMessage(tip);
			tipDialog.setCloseTime(2000);
			vo.setDialogComponent(tipDialog);
			params.setNull("pos_code_unbind_tip");
		}
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		if (StringUtils.isNotEmpty(bsp187Val)) {
			vo.addShowButtonComponent(BUTTON_ONLINE_OUT);
		}
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 输入第一次NPMO首锡数量，用于自动倾倒.
	 *
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepInputQtyToQd(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form").setScanForm("y").//
				addComponent(new IntComponentHandler().build()//
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("inventory_qty"))).setName("inventory_qty")//
						.setTag("number").setRequire("y")//
						.setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		// 显示扫描信息
		InfoComponent scanInfoComponent = this.buildAndSetInfoComponent(params);
		// PDA HTML VO
		PdaHtmlVo vo = new PdaHtmlVo();
		// The pole tip is shown at most once. The flag is set even when no tip exists, so a
		// pole_value_tip that arrives later is not shown by any screen that tests the flag.
		// Example: with a tip present on the first quantity screen, the dialog is shown, the tip
		// is nulled and the flag becomes "y", so the following bind screen builds no dialog.
		if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
			DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
			if (null != poleValueTipComponent) {
				vo.setDialogComponent(poleValueTipComponent);
			}
			params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
		}
		String currentStep = "input_qty_to_qd";
		String returnStep = "show_pos_details";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 输入数量，用于整盘借料.
	 *
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepInputQtyToWholeBorrow(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form").setScanForm("y").//
				addComponent(new IntComponentHandler().build().//
						setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("inventory_qty"))).setName("inventory_qty").//
						setTag("number").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		// 显示扫描信息
		InfoComponent scanInfoComponent = this.buildAndSetInfoComponent(params);
		// PDA HTML VO
		PdaHtmlVo vo = new PdaHtmlVo();
		// Same once-only pole tip handling as on the auto-dump quantity screen.
		if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
			DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
			if (null != poleValueTipComponent) {
				vo.setDialogComponent(poleValueTipComponent);
			}
			params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
		}
		String currentStep = "input_qty_to_whole_borrow";
		String returnStep = "show_pos_details";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描feeder，和DMD位置绑定.
	 *
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanFeederToBind(DataRow params, DataRow result) {
		// The scanned code is submitted as feeder_code_to_bind, the key the scan_feeder_to_bind
		// case passes to invokeFeederBind.
		FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form").setScanForm("y").//
				addComponent(new TextBoxComponentHandler().build().//
						setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("smt.msg.0418"))).setName("feeder_code_to_bind").//
						setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		// 显示扫描信息
		InfoComponent scanInfoComponent = this.buildAndSetInfoComponent(params);
		// PDA HTML VO
		PdaHtmlVo vo = new PdaHtmlVo();
		// Same once-only pole tip handling as on the quantity screens.
		if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
			DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
			if (null != poleValueTipComponent) {
				vo.setDialogComponent(poleValueTipComponent);
			}
			params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
		}
		String currentStep = "scan_feeder_to_bind";
		String returnStep = "show_pos_details";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描feeder，核对绑定是否正确.
	 *
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanFeederToCheck(DataRow params, DataRow result) {
		// The scanned code is submitted as feeder_code_to_check. The end screen lists it when it
		// is non-empty.
		FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form").setScanForm("y").//
				addComponent(new TextBoxComponentHandler().build().//
						setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("smt.msg.0299"))).setName("feeder_code_to_check").//
						setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		// 显示扫描信息
		InfoComponent scanInfoComponent = this.buildAndSetInfoComponent(params);
		// PDA HTML VO
		PdaHtmlVo vo = new PdaHtmlVo();
		// Same once-only pole tip handling as on the other scan screens.
		if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
			DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
			if (null != poleValueTipComponent) {
				vo.setDialogComponent(poleValueTipComponent);
			}
			params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
		}
		String currentStep = "scan_feeder_to_check";
		String returnStep = "show_pos_details";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描结束步骤，当前站位为LPN最后站位时保存.
	 *
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanEnd(DataRow params, DataRow result, String currentStep) {
		// The current position is row 0 of pos_dt_table in params. It fills the history panel and
		// is the row the skip component selects. A missing table would throw before anything is
		// saved.
		DataTable posDtTable = params.getObject("pos_dt_table", DataTable.class);
		DataRow curPosRow = posDtTable.get(0);
		// Cleared so the service calls below never see an earlier value of this key.
		params.setString("not_check_lpn_repeat", null);// 此处对该字段初始化为null
		String isPosLast = smtNpmoFirstFeedingService.isLpnLastPos(params);
		// checkBeforeSave and save run only when the service returns "y". For any other result,
		// including null, the screen is built without saving.
		if ("y".equals(isPosLast)) {//当前站位是该LPN的最后站位，才进行保存
			smtNpmoFirstFeedingService.checkBeforeSave(params);
			smtNpmoFirstFeedingService.save(params);
		}
		// 显示工单和站位信息
		InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo").//
				addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code").//
				addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"), "pl_code").//
				addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code").//
				addInfo(messageHelper.get("smt.msg.0122"), params.getString("dev_code") + "/" + params.getString("sub_code"), "dev_and_sub");

		historyInfoComponent.addInfo(messageHelper.get("column.pos_code"), curPosRow.getString("pos_code"), "pos_code");
		historyInfoComponent.addInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn");
		historyInfoComponent.addInfo(messageHelper.get("column.lpn_mp_stat"),//
				columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("lpn_mp_stat")), "lpn_mp_stat");
		if (params.existsAndNotEmpty("inventory_qty")) {
			historyInfoComponent.addInfo(messageHelper.get("column.qty"), params.getString("inventory_qty"), "inventory_qty");
		}
		// feeder_code wins over feeder_code_to_find_lpn because it is assigned second. Example:
		// with feeder_code F2 and feeder_code_to_find_lpn F1, the panel shows F2.
		if (params.existsAndNotEmpty("feeder_code") || params.existsAndNotEmpty("feeder_code_to_find_lpn")) {
			String feederCode = null;
			if (params.existsAndNotEmpty("feeder_code_to_find_lpn")) {
				feederCode = params.getString("feeder_code_to_find_lpn");
			}
			if (params.existsAndNotEmpty("feeder_code")) {
				feederCode = params.getString("feeder_code");
			}
			historyInfoComponent.addInfo(messageHelper.get("column.feeder_code"), feederCode, "feeder_code");
		}
		if (params.existsAndNotEmpty("feeder_code_to_check")) {
			historyInfoComponent.addInfo(messageHelper.get("smt.msg.0299"), params.getObject("feeder_code_to_check"), "feeder_code_to_check");
		}
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code")//
				.addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name")//
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc");
		PdaHtmlVo vo = new PdaHtmlVo();
		// While the flag is unset, the tip text is moved into pole_value_tip_msg for the success
		// dialog, and no dialog is set on vo here. The flag is set only on the last position, so
		// on earlier positions a later tip can still be picked up.
		if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
			DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
			if (null != poleValueTipComponent) {
				if ("y".equals(isPosLast)) {
					params.setObject("pole_value_tip_msg", poleValueTipComponent.getMessage());
					params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
				} else {
					params.setObject("pole_value_tip_msg", poleValueTipComponent.getMessage());
				}
			}
		}

		vo.addInfoComponent(historyInfoComponent);

		// PDA HTML VO
		String returnStep = "show_pos_details";
		// The argument order differs from the scan screens: show_pos_details comes third and the
		// current step fourth.
		vo.addStep(currentStep, currentStep, returnStep, currentStep);

		// The success dialog decides where the client jumps next and which fields it clears.
		setSuccessDialogComponent(params, vo, currentStep);

		// The skip component points at the show_pos_details table and selects curPosRow by the
		// four keys mo_code, dev_code, sub_code and pos_code.
		SkipComponent skipAfterDeleteComponent = new SkipAfterDeleteComponentHandler().build().setTableStepName("show_pos_details")
				.setSelectRow(curPosRow).addPrimaryKeys("mo_code", "dev_code", "sub_code", "pos_code");
		vo.setSkipComponent(skipAfterDeleteComponent);

		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	/**
	 * 扫描结束后，返回的成功对话框.
	 *
	 * @param params
	 * @param vo
	 * @param currentStep
	 */
	private void setSuccessDialogComponent(DataRow params, PdaHtmlVo vo, String currentStep) {
		String msg = messageHelper.get("common.ui.pda.operatesuccess");
		// By default the flow returns to the LPN scan and clears the scanned LPN and the feeder
		// lookup field.
		String skipToStep = "scan_lpn";
		String[] clearArr = { "lpn_qrcode", "feeder_code_to_find_lpn" };
		// is_pos_last is read from params, not from the end step's local isLpnLastPos result. If
		// it is "y", the client jumps to select_mo and clears line, order, device and sub. If the
		// feeder checkbox is ticked instead, it jumps to the feeder lookup and keeps the default
		// clear list.
		if (params.existsAndNotEmpty("is_pos_last") && "y".equals(params.getString("is_pos_last"))) {// 最后站位，返回选择工单
			skipToStep = "select_mo";
			clearArr = new String[] { "pl_code", "mo_code", "dev_code", "sub_code" };
		} else if (params.existsAndNotEmpty("scan_feeder_checkbox") && "y".equals(params.getString("scan_feeder_checkbox"))) {// 勾选了扫描飞达盒
			skipToStep = "scan_feeder_to_find_lpn";
		} else {
			skipToStep = "scan_lpn";
		}
		// tempData carries pole_value_tip_msg, when present, and scan_lpn_row_list, which is set
		// even when null, to the client's set_next_temp_data handler.
		Params tempData = new Params();

		if (params.existsAndNotEmpty("pole_value_tip_msg")) {
			tempData.setObject("pole_value_tip_msg", params.getObject("pole_value_tip_msg"));
		}
		DataTable scanLpnRowList = params.getObject("scan_lpn_row_list", DataTable.class);
		tempData.setObject("scan_lpn_row_list", scanLpnRowList);

		vo.setDialogComponent(//
				new DialogComponentHandler().build().setMessage(msg).//
						setAfterToolBtnFn("skipToStep").//
						setSkipToStep(skipToStep). //
						addClearComponent(clearArr).//
						setTempData(tempData).setAfterDialogFn("set_next_temp_data"));
	}

	/**
	 * 切换工单.
	 *
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();

		String returnStep = "show_pos_details";
		// The step from params is used as current step and as the fourth argument, with
		// show_pos_details third, the same order as in the end screen.
		String currentStep = PdaUtils.getCurrentStep(params);
		vo.addStep(currentStep, currentStep, returnStep, currentStep);
		StringBuilder successMsgBuilder = new StringBuilder();
		successMsgBuilder.append(messageHelper.get("smt.msg.1349"));
		// A pending pole tip message is appended on a new line after the switch message, and the
		// flag is set so no screen builds the tip dialog again.
		if (params.existsAndNotEmpty("pole_value_tip_msg")) {
			String poleValueTipMsg = params.getString("pole_value_tip_msg");
			if (successMsgBuilder.length() > 0) {
				successMsgBuilder.append(System.lineSeparator()).append(poleValueTipMsg);
			}
			params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
		}
		String skipToStep = "select_mo";// 返回选择工单步骤
		// Only dev_code and sub_code are cleared, unlike the last-position success dialog, which
		// also clears pl_code and mo_code. restore_defvalue runs after the dialog.
		String[] clearArr = new String[] { "dev_code", "sub_code" };
		vo.setDialogComponent(//
				new DialogComponentHandler().build().setMessage(successMsgBuilder.toString()).//
						setAfterToolBtnFn("skipToStep").//
						setSkipToStep(skipToStep). //
						addClearComponent(clearArr).//
						setAfterDialogFn("restore_defvalue"));

		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 显示站位信息后的参数.
	 *
	 * @param params
	 * @return
	 */
	private InfoComponent setInfoComponentAfterShowPosDetail(DataRow params) {
		// 显示工单和站位信息
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		// The panel has no inline values. Its content comes from this URL, whose last segment
		// matches getNpmoCurPosInfos in this class.
		scanInfoComponent.setUrl("smt/smtMaterialManage/getNpmoCurPosInfos");
		return scanInfoComponent;
	}

	/**
	 * 构建历史信息，并设置首锡数量.
	 *
	 * @param params
	 * @return
	 */
	private InfoComponent buildAndSetInfoComponent(DataRow params) {
		// 显示扫描信息
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.appendScanInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn").//
				appendScanInfo(messageHelper.get("column.lpn_mp_stat"),//
						columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("lpn_mp_stat")), "lpn_mp_stat").//
				appendScanInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code").//
				appendScanInfo(messageHelper.get("column.mes_mo_remain_qty"), params.getString("remain_qty"), "remain_qty");
		// The scanned quantity is appended only when is_qty is "y" and inventory_qty is present.
		if (params.existsAndNotNull("is_qty") && "y".equals(params.getString("is_qty")) && params.existsAndNotNull("inventory_qty")) {
			scanInfoComponent
					.appendScanInfo(messageHelper.get("column.inventory_qty"), params.getObject("inventory_qty"), "inventory_qty");
		}
		scanInfoComponent.appendScanInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name")
				.appendScanInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc");

		// Same precedence as on the end screen: feeder_code overrides feeder_code_to_find_lpn.
		if (params.existsAndNotEmpty("feeder_code") || params.existsAndNotEmpty("feeder_code_to_find_lpn")) {
			String feederCode = null;
			if (params.existsAndNotEmpty("feeder_code_to_find_lpn")) {
				feederCode = params.getString("feeder_code_to_find_lpn");
			}
			if (params.existsAndNotEmpty("feeder_code")) {
				feederCode = params.getString("feeder_code");
			}
			scanInfoComponent.appendScanInfo(messageHelper.get("column.feeder_code"), feederCode, "feeder_code");
		}

		return scanInfoComponent;
	}

	/**
	 * 设定按钮.
	 *
	 * @param vo
	 * @param params
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		// The step is read back from the vo's step model, so addStep must already have run.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
			case "select_mo": {
				// Only select_mo registers buttons, and all of them except nextButton start
				// hidden. The other cases list only the names to make visible.
				vo.addButtonComponent(//
						new ButtonComponentHandler().build().setLabel(messageHelper.get("smt.msg.0119")).setName("select_mo")// "选择工单"
								.setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_mo"))//
						.addButtonComponent(//
								new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh"))//
										.setName("refreshButton").setHide("y"))//
						.addButtonComponent(//
								new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
										.setHide("y"))//
						.addButtonComponent(//
								new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
										.setHide("y"))//
						.addButtonComponent(//
								new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
										.setHide("n"))//
						.addButtonComponent(// 退料按钮
								new ButtonComponentHandler().build().setLabel(messageHelper.get("smt.msg.1393")).setName(BUTTON_ONLINE_OUT)
										.setHide("y"));
				break;
			}
			case "show_pos_details": {
				// The position table shows the next, order-select and refresh buttons.
				vo.addShowButtonComponent("nextButton", "select_mo", "refreshButton");
				break;
			}
			case "scan_feeder_to_find_lpn":
				vo.addShowButtonComponent("returnButton");
				break;
			case "scan_lpn": {
				vo.addShowButtonComponent("returnButton");
				// On the LPN scan the last-step button appears only when the feeder checkbox is
				// ticked, matching the flow where the feeder lookup screen comes before this one.
				if (params.existsAndNotEmpty("scan_feeder_checkbox") && "y".equals(params.getString("scan_feeder_checkbox"))) {
					vo.addShowButtonComponent("lastButton");
				}
				break;
			}
			default:
				// Any step not named above shows both the last-step and return buttons.
				vo.addShowButtonComponent("lastButton", "returnButton");
				break;
		}
	}

	/**
	 * 扫描LPN并在首锡工单上查找对应工单.
	 *
	 * @param params
	 * @return
	 */
	public DataRow scanNpmoFirstFeedingLpnFindMo(Params params) {
		// Copies the start form's scan_lpn_find_mo_code into lpn_qrcode, the key the LPN scan flow
		// also fills, before the service lookup.
		params.setString("lpn_qrcode", params.getString("scan_lpn_find_mo_code"));
		return smtNpmoFirstFeedingService.scanLpnFindMo(params);
	}

	/**
	 * 查找点料清单.
	 *
	 * @param params
	 * @return
	 */
	public DataRow queryNpmoPosDetail(Params params) {
		// The table on the position screen loads from a URL whose last segment matches this
		// method's name.
		return smtNpmoFirstFeedingService.queryPosDetail(params);
	}

	/**
	 * 查询机种、sub.
	 *
	 * @param params
	 * @return
	 */
	public DataTable queryNpmoDevSubCode(Params params) {
		// Delegates directly to the service with the request params.
		return smtNpmoFirstFeedingService.queryNpmoDevSubCode(params);
	}

	/**
	 * 获取当前点料站位信息.
	 *
	 * @param params
	 * @return
	 */
	public DataRow getNpmoCurPosInfos(Params params) {
		// Builds a fresh result row for each call, using the step name from the request params.
		DataRow result = DataRowImpl.create();
		// PDA HTML VO
		PdaHtmlVo vo = new PdaHtmlVo();
		this.refreshPosInfos(params, vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);
		return result;
	}

	private void refreshPosInfos(DataRow params, PdaHtmlVo vo) {
		DataTable posDtTable = params.getObject("pos_dt_table", DataTable.class);
		// Row 0 again serves as the current position. A null pos_dt_table would throw before
		// anything is built.
		DataRow curPosRow = posDtTable.get(0);

		// 显示工单和站位信息
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		scanInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")//
				.addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"), "pl_code")//
				.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code")//
				.addInfo(messageHelper.get("smt.msg.0122"), params.getString("dev_code") + "/" + params.getString("sub_code"), "dev_and_sub")//
				.addInfo(messageHelper.get("column.pos_code"), curPosRow.getString("pos_code"), "pos_code")//
				.addInfo(messageHelper.get("column.mtrl_code"), curPosRow.getString("mtrl_code"), "mtrl_code");

		//显示 x/y
		String seqMsg = messageHelper.getAsFormat("smt.msg.0634", curPosRow.getString("rownum"), params.getString("pos_dt_size"));
		scanInfoComponent.addInfo(messageHelper.get("smt.msg.0198"), seqMsg, "seq_of_total")//
				.addInfo(messageHelper.get("column.mtrl_name"), curPosRow.getString("mtrl_name"), "mtrl_name")//
				.addInfo(messageHelper.get("column.mtrl_desc"), curPosRow.getString("mtrl_desc"), "mtrl_desc");
		// The fixed lines above use addInfo. The optional feeder, lpn, status and quantity lines
		// below use appendScanInfo, and each is added only when its key is non-empty.
		if (params.existsAndNotEmpty("feeder_code") || params.existsAndNotEmpty("feeder_code_to_find_lpn")) {
			String feederCode = null;
			if (params.existsAndNotEmpty("feeder_code_to_find_lpn")) {
				feederCode = params.getString("feeder_code_to_find_lpn");
			}
			if (params.existsAndNotEmpty("feeder_code")) {
				feederCode = params.getString("feeder_code");
			}
			scanInfoComponent.appendScanInfo(messageHelper.get("column.feeder_code"), feederCode, "feeder_code");
		}
		if (params.existsAndNotEmpty("lpn")) {
			scanInfoComponent.appendScanInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn");
		}
		if (params.existsAndNotEmpty("lpn_mp_stat")) {
			scanInfoComponent.appendScanInfo(messageHelper.get("column.lpn_mp_stat"),//
					columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("lpn_mp_stat")), "lpn_mp_stat");
		}
		if (params.existsAndNotEmpty("inventory_qty")) {
			scanInfoComponent.appendScanInfo(messageHelper.get("column.qty"), params.getString("inventory_qty"), "inventory_qty");
		}
		vo.addInfoComponent(scanInfoComponent);
	}

	private String getBsp187Val(String orgCode) {
		// Reads the parameter bsp187 for orgCode. An empty result leaves the store-out button
		// hidden on the LPN scan screen.
		String bsp187Val = bsOrgPrmService.getString(orgCode, "bsp187", false);
		return bsp187Val;
	}

	private DialogComponent createPoleValueTipComponent(DataRow params) {
		DialogComponent tipDialog = null;
		// Returns null when there is no pole_value_tip. Otherwise the tip becomes a notify dialog
		// with close time 2000 and is removed from params, so each tip value is used once.
		if (params.existsAndNotEmpty("pole_value_tip")) {
			String tipMsg = params.getString("pole_value_tip");
			tipDialog = new DialogComponentHandler().build();
			tipDialog.setTag("notify");
			tipDialog.setMessage(tipMsg);
			tipDialog.setCloseTime(2000);
			params.setNull("pole_value_tip");
		}
		return tipDialog;
	}

}
