/*
 * Drives a step-by-step handheld (PDA) screen flow for returning material by LPN. Each request
 * carries the submitted step in params, and saveByLpn dispatches on it. It calls
 * WmsBackMtrlByLpnService to check or save, then fills result with the next screen, built from
 * form, info, table, dialog and button components. The flow runs through org and store selection,
 * LPN scan (optionally preceded by a new pack LPN), row choice for pack LPNs, back quantity, SN
 * scans, location scan and a success dialog. The methods share their state only through the params
 * row, which the screen builders both read and change. Step names written by the builders must
 * match the strings saveByLpn switches on, including the numbered scan_sn steps.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackMtrlByLpnService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds only the autowired collaborators; every call works on the params and result rows handed to
 * it.
 */
public class WmsPdaBackByLpnVoService extends BaseService {

	/**
	 * Turns stored numeric code values into display names, used here for lpn_mp_stat and
	 * in_qc_stat.
	 */
	@Autowired
	protected ColumnMapHelper columnMapHelper;
	/**
	 * Supplies the org-level strategy values that decide whether store selection is skipped and
	 * whether the reprint checkbox appears.
	 */
	@Autowired
	protected WmsStrategyService wmsStrategyService;

	/**
	 * Performs the step checks, the save and the print-data lookup; this class only routes steps
	 * and builds screens.
	 */
	@Autowired
	private WmsBackMtrlByLpnService wmsBackMtrlByLpnService;

	/**
	 * Entry point for each submitted step: it reads the step name, runs the matching check or save
	 * on params, writes the next screen into result and returns it. A ClientConfirmException from
	 * any check or save becomes a confirmation screen; other exceptions pass to the caller. A step
	 * name that matches no case and does not start with scan_sn leaves result untouched.
	 */
	public DataRow saveByLpn(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);

		// SN steps carry a running number such as scan_sn1 or scan_sn2, so they cannot be switch
		// cases and are matched by prefix in the default branch.
		boolean isCurStepScanSn = currentStep.startsWith("scan_sn");

		try {
			switch (currentStep) {
			case "start":
				getPdaHtmlVoByStartStep(params, result);
				break;

			case "select_store":
				// Store selection submitted: move on to the LPN scan screen.
				getPdaHtmlVoByStepScanLpn(params, result);
				break;

			case "scan_new_pack_lpn":
				// An empty new pack LPN lets the operator leave this screen without one; any
				// ext_lpn value is dropped before the LPN scan screen is shown again.
				if (params.notExistsOrIsEmpty("new_pack_lpn")) {
					if (params.existsAndNotEmpty("ext_lpn")) {
						params.remove("ext_lpn");
					}
					getPdaHtmlVoByStepScanLpn(params, result);
				} else {
					// A non-empty new pack LPN is checked before returning to the LPN scan screen.
					wmsBackMtrlByLpnService.checkScanNewPackLpn(params);
					getPdaHtmlVoByStepScanLpn(params, result);
				}
				break;

			case "scan_lpn":
				// When the next step is scan_new_pack_lpn, the skip target of the new-pack-LPN
				// button, the scanned code is not checked; only the new pack LPN screen is shown.
				if ("scan_new_pack_lpn".equals(PdaUtils.getNextStep(params))) {
					getPdaHtmlVoByStepScanNewPackLpn(params, result);
					break;
				}

				// Set before the check so checkScanLpnQrCode receives this flag; the
				// select_back_mtrl_row path calls the same check without setting it here.
				params.setString("is_check_user_mtrl_power_by_back", "y");
				wmsBackMtrlByLpnService.checkScanLpnQrCode(params);

				// An lpn_type of 2 opens a table to choose one contained row before a quantity is
				// entered; any other or missing type goes straight to the quantity screen.
				if (params.existsAndNotEmpty("lpn_type") && 2 == params.getInt("lpn_type")) {
					getPdaHtmlVoByShowPackMtrlDtTable(params, result);
				} else {
					getPdaHtmlVoByStepInputBackQty(params, result);
				}
				break;

			case "select_back_mtrl_row":
				// The submitted row data goes through the same LPN check before the quantity
				// screen is shown.
				wmsBackMtrlByLpnService.checkScanLpnQrCode(params);
				getPdaHtmlVoByStepInputBackQty(params, result);
				break;

			case "input_back_qty":
				// Validates the quantity before any branch below uses back_qty.
				wmsBackMtrlByLpnService.checkInputBackQty(params);
				if (NumberUtils.equal(BigDecimal.ZERO, params.getNumeric("back_qty"))) {
					// 回退数量为零时直接保存
					wmsBackMtrlByLpnService.saveBack(params);
					getPdaHtmlVoByStepEnd(params, result);
					break;
				}
				// SN-managed material scans its SNs first and reaches the location scan only
				// later, from the SN branches. Without SNs, the location scan follows only when
				// is_bind_storeloc is y; otherwise the back is saved right away.
				if (params.existsAndNotEmpty("have_sn") && "y".equals(params.getString("have_sn"))) {
					getPdaHtmlVoByStepScanSn(params, result);
				} else if (params.existsAndNotEmpty("is_bind_storeloc")
						&& "y".equals(params.getString("is_bind_storeloc"))) {
					getPdaHtmlVoByStepScanStorelocCode(params, result);
				} else {
					wmsBackMtrlByLpnService.saveBack(params);
					getPdaHtmlVoByStepEnd(params, result);
				}
				break;

			case "scan_storeloc_code":
				// Location check, save and success screen all run in one request, so the location
				// is always the last input.
				wmsBackMtrlByLpnService.checkStorelocCode(params);
				wmsBackMtrlByLpnService.saveBack(params);
				getPdaHtmlVoByStepEnd(params, result);
				break;
			default:
				if (isCurStepScanSn) {
					// The finish-collecting button ends SN scanning at whatever count has been
					// reached, without checking an SN, and routes the same way
					// skipToStepScanSnNext does once enough SNs are in.
					if ("button_sn_collect_ok".equals(PdaUtils.getNextStep(params))) {
						if (params.existsAndNotEmpty("is_bind_storeloc")
								&& "y".equals(params.getString("is_bind_storeloc"))) {
							getPdaHtmlVoByStepScanStorelocCode(params, result);
						} else {
							wmsBackMtrlByLpnService.saveBack(params);
							getPdaHtmlVoByStepEnd(params, result);
						}
						break;
					}
					// Each scanned SN is checked before deciding whether another one is needed.
					wmsBackMtrlByLpnService.checkScanSn(params);
					skipToStepScanSnNext(params, result);
				}
			}
		} catch (ClientConfirmException e) {
			// Returns the confirmation screen built from the exception in place of the normal next
			// screen.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		return result;
	}

	/**
	 * Builds the first screen: an org selector preset to the user's default org, plus two optional
	 * store selectors for good and bad material. When the user can select exactly one org and both
	 * back strategies for that org equal 1, this screen is passed over in the same request by
	 * replaying a store submission through saveByLpn.
	 */
	private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setLabel("")
				.setName(PdaConstants.PDA_FORM).addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("org_code")).setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("good_to_store_code"))
						.setName("good_to_store_code").setSelectorCode("bs_store")
						.setRequire("n"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("bad_to_store_code"))
						.setName("bad_to_store_code").setSelectorCode("bs_store")
						.setRequire("n"));
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_store";
		String nextStep = "scan_lpn";
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		setButtonComponent(vo, params);
		// The form goes into result before the skip check, so this is the screen returned whenever
		// no skip happens.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

		Collection<String> orgCodes = authorityHelper.getOrgList("select");
		// Skipping needs a single org, because the org code must be filled in without asking;
		// CoreUtils.getAnyOne then yields that only element.
		if (orgCodes.size() == 1) {
			params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
			int goodResult = wmsStrategyService.getBsPrmGoodBackMtrlTradeModeStrategy(params,
					params.getString("org_code"));
			int badResult = wmsStrategyService.getBsPrmBadBackMtrlTradeModeStrategy(params,
					params.getString("org_code"));
			if (goodResult == 1 && badResult == 1) {
				// 参数1时则不显示选择仓库步骤，直接跳到下一步
				params.setString("select_org_skip_to_next", "y");
				// Checks the org code just set into params before the flow moves on.
				checkHelper.checkData("ims_org", params, 9L);
				// The step keys are set to the values a submitted store form carries, then
				// saveByLpn is re-entered with the same params and result to continue from there.
				params.setString("current_step", "select_store");
				params.setString("next_step", "scan_lpn");
				saveByLpn(params, result);
			}
		}
	}

	/**
	 * Built when the LPN scan screen is submitted with next step scan_new_pack_lpn. The field is
	 * optional: submitting it empty returns to the LPN scan with no new pack, while a value is
	 * checked in saveByLpn's scan_new_pack_lpn case. The org and store choices are repeated as
	 * read-only info.
	 */
	private void getPdaHtmlVoByStepScanNewPackLpn(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(
								messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("new_pack_lpn")))
						.setName("new_pack_lpn").setRequire("n").setFocus("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("")
				.setName("scanInfo").addInfo(messageHelper.getColumn("org_code"),
						params.getString("org_code"), "org_code");
		if (params.existsAndNotEmpty("good_to_store_code")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("good_to_store_code"),
					params.getString("good_to_store_code"), "good_to_store_code");
		}
		if (params.existsAndNotEmpty("bad_to_store_code")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("bad_to_store_code"),
					params.getString("bad_to_store_code"), "bad_to_store_code");
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_new_pack_lpn";
		String nextStep = "scan_lpn";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "scan_lpn");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the LPN scan screen, reached after store selection and after the new pack LPN screen.
	 * Besides the required LPN or pack code field, it may add the bind-location and reprint
	 * checkboxes. It also adds an info block with the org, the stores and any new pack LPN.
	 */
	private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
						.setName("lpn_qrcode").setRequire("y").setFocus("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		CheckBoxComponent bindBox = new CheckBoxComponentHandler().build();
		bindBox.setBaseData("checkbox", "", "is_bind_storeloc");
		// The first time, when the key is absent, the box starts checked; afterwards it keeps the
		// operator's last choice, and an empty value is read as n.
		if (params.exists("is_bind_storeloc")) {
			bindBox.addParams("y", messageHelper.get("wms.msg.0554"),
					DataRowUtils.getStringOrDef(params, "is_bind_storeloc", "n"));
		} else {
			bindBox.addParams("y", messageHelper.get("wms.msg.0554"), "y");
		}
		// With an ext_store_code the checkbox is not offered and is_bind_storeloc is removed from
		// params; the later branches go to the location scan only when that key is y.
		if (params.notExistsOrIsEmpty("ext_store_code")) {
			formComponent.addComponent(bindBox);
		} else {
			params.remove("is_bind_storeloc");
		}

		// 是否自动打印
		addReprintSeqLpnCheckBoxComponent(formComponent, params);

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
				.setName("scanInfo");
		scanInfoComponent.addInfo(messageHelper.getColumn("org_code"),
				params.getString("org_code"), "org_code");
		if (params.existsAndNotEmpty("good_to_store_code")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("good_to_store_code"),
					params.getString("good_to_store_code"), "good_to_store_code");
		}
		if (params.existsAndNotEmpty("bad_to_store_code")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("bad_to_store_code"),
					params.getString("bad_to_store_code"), "bad_to_store_code");
		}
		// Uses exists rather than existsAndNotEmpty, so a new_pack_lpn key that is present but
		// empty still shows as an empty info row.
		if (params.exists("new_pack_lpn")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("new_pack_lpn"),
					params.getString("new_pack_lpn"), "new_pack_lpn");
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		String nextStep = "input_back_qty";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_store");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the quantity screen with a summary of the current LPN. Each missing value is shown as
	 * an empty string, or zero for remain_qty, so the rows keep a fixed order instead of being
	 * dropped. The quantity field is required and submits on enter.
	 */
	private void getPdaHtmlVoByStepInputBackQty(DataRow params, DataRow result) {
		InputComponent backQtyComponent = new NumberComponentHandler().build()
				.setLabel(
						messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("back_qty")))
				.setName("back_qty").setRequire("y").setFocus("y").setKeyBoard("y")
				.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
		// 预设输入数
		if (params.existsAndNotEmpty("def_back_qty")) {
			backQtyComponent.setDefaultValue(params.getNumeric("def_back_qty"));
		}

		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y").addComponent(backQtyComponent);
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
				.setName("scanInfo");
		String lpn = "";
		String lpnMpStat = "";
		String outStoreCode = "";
		String lotno = "";
		String mtrlCode = "";
		String mtrlName = "";
		String mtrlDesc = "";
		BigDecimal remainQty = BigDecimal.ZERO;
		if (params.existsAndNotEmpty("lpn")) {
			lpn = params.getString("lpn");
		}
		if (params.existsAndNotEmpty("lpn_mp_stat")) {
			// The status is held as a number and shown by its mapped name.
			lpnMpStat = columnMapHelper.getColumnValueName("lpn_mp_stat",
					params.getInt("lpn_mp_stat"));
		}
		if (params.existsAndNotEmpty("remain_qty")) {
			remainQty = params.getNumeric("remain_qty");
		}
		if (params.existsAndNotEmpty("out_store_code")) {
			outStoreCode = params.getString("out_store_code");
		}
		if (params.existsAndNotEmpty("lotno")) {
			lotno = params.getString("lotno");
		}
		if (params.existsAndNotEmpty("mtrl_code")) {
			mtrlCode = params.getString("mtrl_code");
		}
		if (params.existsAndNotEmpty("mtrl_name")) {
			mtrlName = params.getString("mtrl_name");
		}
		if (params.existsAndNotEmpty("mtrl_desc")) {
			mtrlDesc = params.getString("mtrl_desc");
		}
		scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), lpn, "lpn");
		scanInfoComponent.addInfo(messageHelper.getColumn("lpn_mp_stat"), lpnMpStat, "lpn_mp_stat");
		// remain_qty is shown without trailing zeros and never in exponent form: 12.500 becomes
		// 12.5, and 100.00 strips to 1E+2 but prints as 100.
		scanInfoComponent.addInfo(messageHelper.getColumn("remain_qty"),
				remainQty.stripTrailingZeros().toPlainString(), "remain_qty");
		// 质量状态不为0时才显示
		if (params.existsAndNotEmpty("in_qc_stat") && 0 != params.getInt("in_qc_stat")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("in_qc_stat"),
					columnMapHelper.getColumnValueName("in_qc_stat", params.getInt("in_qc_stat")),
					"in_qc_stat");
		}
		scanInfoComponent.addInfo(messageHelper.getColumn("out_store_code"), outStoreCode,
				"out_store_code");
		scanInfoComponent.addInfo(messageHelper.getColumn("lotno"), lotno, "lotno");
		// The SKU row appears only when a SKU is present and SKU use is set to y.
		if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku")
				&& "y".equals(params.getString("is_use_sku"))) {
			scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"),
					"sku_code");
		}
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode, "mtrl_code");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), mtrlName, "mtrl_name");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc, "mtrl_desc");

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "input_back_qty";
		// 下一步直接到SN码或完成
		String nextStep = "scan_sn";
		// The earlier step is always recorded as scan_lpn, even when this screen follows the pack
		// row table. nextStep is nominal: saveByLpn's input_back_qty case chooses between SN scan,
		// location scan and save.
		vo.addStep("scan_lpn", currentStep, nextStep, "scan_lpn");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds one SN scan screen per serial number still needed. The step name carries the position
	 * of the next SN: with no sn_list it is scan_sn1, and with two SNs already listed it is
	 * scan_sn3. This gives each screen a distinct name, which saveByLpn matches by prefix.
	 */
	private void getPdaHtmlVoByStepScanSn(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y").addComponent(new TextBoxComponentHandler().build()
						.setLabel(
								messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg.1371")))
						.setName("sn_qrcode").setRequire("y").setFocus("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
				.setName("scanInfo");

		// Shows the quantity entered so the operator knows how many SNs are expected.
		if (params.existsAndNotEmpty("back_qty")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("bs_mn_lpn_back_qty"),
					params.getString("back_qty"), "back_qty");
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		int index = 1;
		if (params.existsAndNotEmpty("sn_list")) {
			// sn_list is read as the list of SN strings already in params; each one is shown in a
			// record block above the form.
			List<String> snList = (List<String>) params.getObject("sn_list", List.class);
			InfoComponent snInfoComponent = new InfosComponentHandler().build()
					.setBaseData(messageHelper.get("mes.msg.0718"), "recInfo").setTag("infos").setName("recInfo");
			snList.forEach(sn -> snInfoComponent.addInfo("SN", sn));
			vo.addInfoComponent(snInfoComponent);
			index = snList.size() + 1;
		}
		String currentStep = "scan_sn" + index;
		String nextStep = "scan_storeloc_code";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "input_back_qty");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Decides after an SN check whether more SNs are needed. With back_qty 3 and two SNs in
	 * sn_list, 2 < 3, so another SN screen follows; with three, the flow moves on. If sn_list is
	 * absent, no count is compared and the flow moves on at once. It goes to the location scan
	 * when is_bind_storeloc is y, and otherwise saves and shows the success screen.
	 */
	private void skipToStepScanSnNext(DataRow params, DataRow result) {
		if (params.exists("sn_list")) {
			List<String> snList = (List<String>) params.getObject("sn_list", List.class);
			// The list size is compared as a BigDecimal, so a fractional back_qty such as 2.5
			// needs three SNs before the loop ends.
			if (NumberUtils.less(BigDecimal.valueOf((long) snList.size()), params.getNumeric("back_qty"))) {
				// 继续扫描SN
				getPdaHtmlVoByStepScanSn(params, result);
				return;
			}
		}
		if (params.existsAndNotEmpty("is_bind_storeloc")
				&& "y".equals(params.getString("is_bind_storeloc"))) {
			getPdaHtmlVoByStepScanStorelocCode(params, result);
		} else {
			wmsBackMtrlByLpnService.saveBack(params);
			getPdaHtmlVoByStepEnd(params, result);
		}
	}

	/**
	 * Builds the last input screen, for the storage location code, reached from the quantity step
	 * or after SN scanning. It shows the back quantity and any scanned SNs, which are saved
	 * together with the location when this screen is submitted.
	 */
	private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y").addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.getColumn("storeloc_code")))
						.setName("storeloc_code").setRequire("y").setFocus("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
				.setName("scanInfo");
		if (params.existsAndNotEmpty("back_qty")) {
			scanInfoComponent.appendScanInfo(messageHelper.getColumn("back_qty"),
					params.getString("back_qty"), "back_qty");
		}
		PdaHtmlVo vo = new PdaHtmlVo();

		// The SN list is repeated here because no SN screen follows to show it.
		if (params.existsAndNotEmpty("sn_list")) {
			List<String> snList = (List<String>) params.getObject("sn_list", List.class);
			InfoComponent scanRecInfoComponent = new InfosComponentHandler().build()
					.setBaseData(messageHelper.get("mes.msg.0718"), "recInfo").setTag("infos").setName("recInfo");
			snList.forEach(sn -> scanRecInfoComponent.addInfo("SN", sn));
			vo.addInfoComponent(scanRecInfoComponent);
		}
		String currentStep = "scan_storeloc_code";
		// Submitting this screen lands in saveByLpn's scan_storeloc_code case, which saves and
		// shows the success dialog.
		String nextStep = "scan_lpn";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "scan_sn");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the success screen after a save. It resets the step model to scan_lpn, attaches a
	 * last-operation summary and shows a dialog that closes itself and returns to the LPN scan. No
	 * form is set, so the dialog and summary are the whole screen.
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		String nextStep = "input_back_qty";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_store");

		setHistoryInfoComponent(params, vo);
		String message = messageHelper.get("common.ui.pda.operatesuccess");

		// An in_qc_stat of 2 adds a second message, naming the LPN, to the success text.
		if (2 == params.getInt("in_qc_stat")) {
			message += messageHelper.getAsFormat("wms.msg.1942", params.getString("lpn"));
		}

		// When a new pack LPN is in use, its check runs again here, after the save has already
		// run.
		if (params.existsAndNotEmpty("new_pack_lpn")) {
			wmsBackMtrlByLpnService.checkScanNewPackLpn(params);
		}
		Params tempData = new Params();
		// Only ext_store_code is passed on as dialog temp data; setReprintData may later replace
		// it with print data.
		if (params.existsAndNotEmpty("ext_store_code")) {
			tempData.setString("ext_store_code", params.getString("ext_store_code"));
		}
		// The dialog closes itself after the set close time and skips to scan_lpn, ready for the
		// next LPN.
		DialogComponent dialogComponent = new ScanTipComponentHandler().build().setTag("scanTip")
				.setMessage(message).setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn").setCloseTime(2000)
				.setTempData(tempData);
		// Called after the dialog is fully set up, so it can see and set the dialog's after-dialog
		// function.
		setReprintData(dialogComponent, params);

		vo.setDialogComponent(dialogComponent);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Fills the last-operation block with org, stores, new pack LPN, LPN, quantity, location,
	 * material, SKU and SNs. Optional values are added only when present, while org_code and
	 * back_qty are read without a check.
	 */
	private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		String lpn = "";
		String mtrlCode = "";
		String mtrlName = "";
		String mtrlDesc = "";
		if (params.existsAndNotEmpty("lpn")) {
			lpn = params.getString("lpn");
		}
		if (params.existsAndNotEmpty("mtrl_code")) {
			mtrlCode = params.getString("mtrl_code");
		}
		if (params.existsAndNotEmpty("mtrl_name")) {
			mtrlName = params.getString("mtrl_name");
		}
		if (params.existsAndNotEmpty("mtrl_desc")) {
			mtrlDesc = params.getString("mtrl_desc");
		}
		scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"),
				"org_code");
		if (params.existsAndNotEmpty("good_to_store_code")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("good_to_store_code"),
					params.getString("good_to_store_code"), "good_to_store_code");
		}
		if (params.existsAndNotEmpty("bad_to_store_code")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("bad_to_store_code"),
					params.getString("bad_to_store_code"), "bad_to_store_code");
		}
		if (params.existsAndNotEmpty("new_pack_lpn")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("new_pack_lpn"),
					params.getString("new_pack_lpn"), "new_pack_lpn");
		}
		scanInfoComponent.addInfo(messageHelper.getColumn("lpn"), lpn, "lpn");
		scanInfoComponent.addInfo(messageHelper.getColumn("back_qty"), params.getString("back_qty"),
				"back_qty");

		if (params.existsAndNotEmpty("storeloc_code")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"),
					params.getString("storeloc_code"), "storeloc_code");
		}
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlCode, "mtrl_code");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), mtrlName, "mtrl_name");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlDesc, "mtrl_desc");
		if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku")
				&& "y".equals(params.getString("is_use_sku"))) {
			scanInfoComponent.addInfo(messageHelper.getColumn("sku_code"), params.getString("sku_code"),
					"sku_code");
		}
		if (params.existsAndNotEmpty("sn_list")) {
			List<String> snList = (List<String>) params.getObject("sn_list", List.class);
			// A header row with an empty value comes before the SN rows.
			scanInfoComponent.addInfo(messageHelper.get("mes.msg.0718"), "");
			snList.forEach(sn -> scanInfoComponent.addInfo("SN", sn));
		}
		vo.addInfoComponent(scanInfoComponent);
	}

	/**
	 * Used when the scanned LPN has lpn_type 2. It shows a table of contained material rows,
	 * taking its data from the set URL, and one row is chosen from it. Submitting goes to
	 * select_back_mtrl_row, which checks the row and asks for its quantity.
	 */
	private void getPdaHtmlVoByShowPackMtrlDtTable(DataRow params, DataRow result) {
		TableComponent tableComponent = new TableComponentHandler().build();
		tableComponent.setBaseData("table", messageHelper.get("wms.msg.1373"), "pack_mtrl_dt_table");

		// 包装组件包含的物料列表
		tableComponent.addColModel("org_code", "y", null, null);
		tableComponent.addColModel("mn_inc", "n", null, null);
		tableComponent.addColModel("mn_code", "n", null, null);
		tableComponent.addColModel("mn_src_type", "n", null, null);
		tableComponent.addColModel("mtrl_code", "n", null, null);
		tableComponent.addColModel("lotno", "n", null, null);
		tableComponent.addColModel("sku_code", "n", null, null);
		tableComponent.addColModel("lpn_init_qty", "n", null, null);
		tableComponent.addColModel("remain_qty", "n", null, null);
		tableComponent.addColModel("lpn_mp_stat", "n", null, null);
		tableComponent.addColModel("wp_code", "n", null, null);
		tableComponent.addColModel("remark", "n", null, null);
		tableComponent.setUrl("/wms/wmsBackManage/pdaBack/queryBackMtrlDsLpn");
		tableComponent.setNullTableNotToNext("y");

		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "scan_lpn";
		String currentStep = "select_back_mtrl_row";
		String nextStep = "input_back_qty";
		vo.addStep(lastStep, currentStep, nextStep, lastStep);
		vo.addTableComponent(tableComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Chooses the toolbar from the screen's current step. The select_store screen declares the
	 * whole button set, with only nextButton visible; most other steps just name which declared
	 * buttons to show. The scan_new_pack_lpn and button_sn_collect_ok buttons submit with skip
	 * targets equal to the strings saveByLpn compares against PdaUtils.getNextStep.
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		// With store selection skipped, no screen offers the select_store button, and the LPN scan
		// screen offers no way back.
		boolean isSkipSelectOrg = PdaUtils.isSkipSelectOrgStepToNext(params);
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "select_back_mtrl_row":
			vo.addShowButtonComponent(new String[] { "lastButton", "nextButton" });
			break;

		case "select_store":
			vo.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.selectstore")).setName("select_store")
					.setHide("y").setTrigger("click")
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("select_store"))
					.addButtonComponent(
							new ButtonComponentHandler().build()
									.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
									.setHide("y"))
					.addButtonComponent(
							new ButtonComponentHandler().build()
									.setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
									.setHide("y"))
					.addButtonComponent(
							new ButtonComponentHandler().build()
									.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
									.setHide("n"))
					.addButtonComponent(
							new ButtonComponentHandler().build()
									.setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton")
									.setHide("y"))
					.addButtonComponent(
							new ButtonComponentHandler().build()
									.setLabel(messageHelper.get("wms.msg.0138"))
									.setName("scan_new_pack_lpn").setHide("y")
									.setTrigger("click")
									.setAfterToolBtnFn("submitNextStep")
									.setSkipToStep("scan_new_pack_lpn"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("wms.msg.2018")).setName("button_sn_collect_ok")
							.setHide("y").setTrigger("click")
							.setAfterToolBtnFn("submitNextStep")
							.setSkipToStep("button_sn_collect_ok"));
			break;
		case "scan_lpn":
			// Declares the full button set again instead of listing shown buttons, leaving only
			// the new pack LPN button visible.
			if (isSkipSelectOrg) {
				// 扫描箱号时，隐藏上一步
				vo.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.selectstore")).setName("select_store")
						.setHide("y").setTrigger("click")
						.setAfterToolBtnFn("skipToStep")
						.setSkipToStep("select_store"))
						.addButtonComponent(
								new ButtonComponentHandler().build()
										.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
										.setHide("y"))
						.addButtonComponent(
								new ButtonComponentHandler().build()
										.setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
										.setHide("y"))
						.addButtonComponent(
								new ButtonComponentHandler().build()
										.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
										.setHide("y"))
						.addButtonComponent(
								new ButtonComponentHandler().build()
										.setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton")
										.setHide("y"))
						.addButtonComponent(
								new ButtonComponentHandler().build()
										.setLabel(messageHelper.get("wms.msg.0138"))
										.setName("scan_new_pack_lpn").setHide("n")
										.setTrigger("click")
										.setAfterToolBtnFn("submitNextStep")
										.setSkipToStep("scan_new_pack_lpn"))
						.addButtonComponent(
								new ButtonComponentHandler().build()
										.setLabel(messageHelper.get("wms.msg.2018"))
										.setName("button_sn_collect_ok").setHide("y")
										.setTrigger("click")
										.setAfterToolBtnFn("submitNextStep")
										.setSkipToStep("button_sn_collect_ok"));
				break;
			}
			// Normal case: the store selection and new pack LPN buttons are shown, with no back
			// button.
			vo.addShowButtonComponent(new String[] { "select_store", "scan_new_pack_lpn" });
			break;

		default:
			// Numbered SN screens also show the finish-collecting button, which saveByLpn handles
			// in its default branch.
			boolean isCurStepScanSn = currentStep.startsWith("scan_sn");

			if (isSkipSelectOrg) {

				if (isCurStepScanSn) {
					vo.addShowButtonComponent(new String[] { "lastButton", "button_sn_collect_ok" });
				} else {
					vo.addShowButtonComponent(new String[] { "lastButton" });
				}
			} else {
				if (isCurStepScanSn) {
					vo.addShowButtonComponent(
							new String[] { "select_store", "lastButton", "button_sn_collect_ok" });
				} else {
					vo.addShowButtonComponent(new String[] { "select_store", "lastButton" });
				}
			}
		}
	}

	/** 增加自动打印的checkbox */
	private void addReprintSeqLpnCheckBoxComponent(FormComponent formComponent, DataRow params) {
		// 连续打印参数
		int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
		// Removing reprint_enabled makes setReprintData return early, and no checkbox is added.
		if (1 == bsp007) {
			// 连续打印参数为启用，不需要在此处单独设置
			params.remove("reprint_enabled");
			return;
		}

		// Otherwise the box's initial state comes from a local parameter kept per user and per
		// menu, holding JSON.
		DataRow queryPrintParams = DataRowImpl.create();
		queryPrintParams.setString("user_code", requestHelper.getUser().getUserCode());
		queryPrintParams.setString("local_prm_code", requestHelper.getMenuCode());

		// The returned row may be null, which the condition below allows for.
		DataRow localPrm = checkHelper.checkData("bs_local_prm", queryPrintParams, 0L);
		String enabledFlg = "n";
		// Only a valid row with a value is parsed; a missing row, an invalid row, a JSON parse
		// failure or a missing key all leave the box unchecked with n.
		if (localPrm != null && localPrm.existsAndNotEmpty("local_prm_value")
				&& "y".equals(localPrm.getString("is_valid"))) {
			try {
				// 获取自动打印参数
				DataRowImpl localValRow = CoreUtils.jsonToObject(localPrm.getString("local_prm_value"), DataRowImpl.class);
				enabledFlg = DataRowUtils.getStringOrDef(localValRow, "reprint_enabled", "n");
			} catch (Exception e) {
				enabledFlg = "n";
			}
		}

		CheckBoxComponent reprintBox = new CheckBoxComponentHandler().build()
				.setBaseData("checkbox", "", "reprint_enabled");
		reprintBox.addParams("y", messageHelper.get("wms.msg.2373"), enabledFlg, messageHelper.get("wms.msg.2374"));
		formComponent.addComponent(reprintBox);
	}

	/**
	 * Adds print data to the success dialog only for a partial back with reprinting switched on.
	 * reprint_enabled must be y, lpn_type must be 1 and back_qty must be above zero. If the LPN
	 * row is found, back_qty must also differ from its lpn_init_qty: with lpn_init_qty 10, a back
	 * of 4 prints and a back of 10 does not.
	 */
	private void setReprintData(DialogComponent dialogComponent, DataRow params) {
		if (!BsUtils.checkColumnEquals(params, "reprint_enabled", "y")) {
			return;
		}
		// 只处理散件
		if (1 != params.getInt("lpn_type")) {
			return;
		}
		// 没有输入数量
		if (NumberUtils.lessEqual(params.getNumeric("back_qty"), BigDecimal.ZERO)) {
			return;
		}

		DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", params, 0L);
		// 整包回退(数量回退一致时)时，不重打印
		if (bsMnLpnRow != null
				&& NumberUtils.equal(params.getNumeric("back_qty"), bsMnLpnRow.getNumeric("lpn_init_qty"))) {
			return;
		}

		dialogComponent.setPrintData(wmsBackMtrlByLpnService.getPrintData(params));
		// An after-dialog function that is already set is kept. Otherwise pda_print runs after the
		// dialog, and the print data replaces the ext_store_code temp data set in
		// getPdaHtmlVoByStepEnd.
		if (dialogComponent.getAfterDialogFn() == null) {
			dialogComponent.setAfterDialogFn("pda_print");
			dialogComponent.setTempData(dialogComponent.getPrintData());
		}
	}

}
