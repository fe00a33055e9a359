/*
 * Runs the step-by-step handheld (PDA) screen for returning bad material by LPN without a source
 * bill. saveByLpn is the single entry point: it reads the current step from params, runs the
 * matching check or save in WmsBadBackMtrlNoBillByLpnService, then calls one page builder, which
 * writes the next page into result through PdaUtils.convertToStepVueJsonObj. params carries all
 * state between steps, such as org_code, lpn_qrcode, lpn_type, back_qty, sn_list, ng_item_code and
 * is_bind_storeloc. The flow goes from the org page to LPN scanning (with an optional new pack
 * LPN), an optional pack-material row, the quantity, repeated SN scans, the bad item, an optional
 * storage location, and then a save and an end dialog that leads back to LPN scanning.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.badbackmanage.WmsBadBackMtrlNoBillByLpnService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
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
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring service built on BaseService, whose inherited messageHelper, authorityHelper, checkHelper
 * and requestHelper supply labels, org rights, row lookups and the current user and menu used
 * throughout.
 */
public class WmsPdaBadBackNoBillByLpnVoService extends BaseService {

	/**
	 * Turns coded column values such as lpn_mp_stat and in_qc_stat into display names for the info
	 * rows.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Supplies the strategy values that decide whether the org page is skipped and whether the
	 * split-print checkbox appears.
	 */
	@Autowired
	private WmsStrategyService wmsStrategyService;
	/**
	 * Performs every validation and the final save; the page builders then read fields such as
	 * lpn_type, have_sn and sn_list from params after these calls.
	 */
	@Autowired
	private WmsBadBackMtrlNoBillByLpnService wmsBadBackMtrlNoBillByLpnService;

	
	/**
	 * 保存
	 *
	 * @param params 前台参数
	 * @param result 返回结果
	 * @return DataRow 返回结果
	 */
	public DataRow saveByLpn(final DataRow params, final DataRow result) {
		// SN pages are named scan_sn1, scan_sn2 and so on (see getPdaHtmlVoByStepScanSn), so they
		// match no case label and reach the default branch, where isCurStepScanSn picks them up.
		String currentStep = PdaUtils.getCurrentStep(params);
		boolean isCurStepScanSn = currentStep.startsWith("scan_sn");
		// A ClientConfirmException from any check or save is turned into a confirmation reply for
		// the device instead of a page; other exceptions pass through.
		try {
			switch (currentStep) {
			case "start":
				// 页面初始化
				getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_org_code":
				// 跳转到扫描LPN
				getPdaHtmlVoByStepScanLpn(params, result);
				break;
			// Both branches end on the LPN scan page: an empty new pack LPN cancels the new pack
			// mode, while a non-empty one is validated first and then shown in the info area of
			// that page.
			case "scan_new_pack_lpn":
				// new_pack_lpn is optional on its form, so an empty submit reaches this branch;
				// ext_lpn is dropped so it is not carried into the next LPN scan.
				if (params.notExistsOrIsEmpty("new_pack_lpn")) {
					if (params.existsAndNotEmpty("ext_lpn")) {
						params.remove("ext_lpn");
					}
					getPdaHtmlVoByStepScanLpn(params, result);
					break;
				} else {
					// If this check throws, the page is not rebuilt and the catch below returns a
					// confirmation instead.
					wmsBadBackMtrlNoBillByLpnService.checkScanNewPackLpn(params);
					getPdaHtmlVoByStepScanLpn(params, result);
					break;
				}
				
			// The scan LPN step is reused when the user presses the new-pack-LPN button, whose
			// skip target is scan_new_pack_lpn; in that case only the new pack page is built and
			// no LPN check runs.
			case "scan_lpn":
				if ("scan_new_pack_lpn".equals(PdaUtils.getNextStep(params))) {
					getPdaHtmlVoByStepScanNewPackLpn(params, result);
				} else {
					// The flag is placed in params before the call so it is present when
					// checkScanLpnQrCode runs.
					params.setString("is_check_user_mtrl_power_by_back", "y");
					wmsBadBackMtrlNoBillByLpnService.checkScanLpnQrCode(params);
					// Only lpn_type 2 leads to the pack-material table; a missing lpn_type or any
					// other value goes straight to the quantity page, and the existence test keeps
					// getInt away from an absent value.
					if (params.existsAndNotEmpty("lpn_type") && 2 == params.getInt("lpn_type")) {
						// 包材lpn需选择包材
						getPdaHtmlVoByShowPackMtrlDtTable(params, result);
					} else {
						getPdaHtmlVoByStepInputBackQty(params, result);
					}
				}
				
				break;
			case "select_back_mtrl_row":
				// The row picked in the table arrives in params, so the LPN check is run again on
				// it before the quantity is asked for.
				wmsBadBackMtrlNoBillByLpnService.checkScanLpnQrCode(params);
				getPdaHtmlVoByStepInputBackQty(params, result);
				break;
			case "input_back_qty":
				wmsBadBackMtrlNoBillByLpnService.checkInputBackQty(params);
				// Only have_sn equal to y starts SN scanning; otherwise the SN steps are skipped
				// and the bad item is asked for next.
				if (params.existsAndNotEmpty("have_sn") && "y".equals(params.getString("have_sn"))) {
					getPdaHtmlVoByStepScanSn(params, result);
				} else {
					getPdaHtmlVoByStepInputNgItemCode(params, result);
				}
				break;
			// The number of SNs collected is compared with back_qty: with back_qty 3 and two SNs
			// in sn_list, 2 < 3 gives another SN page (scan_sn3); at three SNs, or with no sn_list
			// at all, the bad item page follows.
			case "scan_sn":
				wmsBadBackMtrlNoBillByLpnService.checkScanSn(params);
				if (params.existsAndNotEmpty("sn_list")) {
					List<String> snList = (List<String>)params.getObject("sn_list", List.class);
					if (NumberUtils.less(new BigDecimal(snList.size()), params.getNumeric("back_qty"))) {
						getPdaHtmlVoByStepScanSn(params, result);
						break;
					}
				}
				getPdaHtmlVoByStepInputNgItemCode(params, result);
				break;
			// With is_bind_storeloc equal to y the save waits for the location scan; otherwise the
			// record is saved here and the end page is shown.
			case "input_ng_item_code":
				wmsBadBackMtrlNoBillByLpnService.checkInputNgItemCode(params);
				if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
					getPdaHtmlVoByStepScanStorelocCode(params, result);
				} else {
					wmsBadBackMtrlNoBillByLpnService.saveBadBackNoBill(params);
					getPdaHtmlVoByStepEnd(params, result);
				}
				break;
			case "scan_storeloc_code":
				// The location must pass its check before the save, so a failed check leaves
				// nothing saved.
				wmsBadBackMtrlNoBillByLpnService.checkStorelocCode(params);
				wmsBadBackMtrlNoBillByLpnService.saveBadBackNoBill(params);
				getPdaHtmlVoByStepEnd(params, result);
				break;
			default:
				// Steps that are neither named above nor prefixed with scan_sn build no page, and
				// result is returned as it came in.
				if (isCurStepScanSn) {
					// The finish button submits with next step button_sn_collect_ok; this path
					// makes no comparison between the SN count and back_qty, so collection ends
					// with however many SNs were scanned.
					if ("button_sn_collect_ok".equals(PdaUtils.getNextStep(params))) {
						// 完成按钮
						if (params.notExistsOrIsEmpty("ng_item_code")){
							// 不良项目
							getPdaHtmlVoByStepInputNgItemCode(params, result);
						} else if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
							getPdaHtmlVoByStepScanStorelocCode(params, result);
						} else {
							wmsBadBackMtrlNoBillByLpnService.saveBadBackNoBill(params);
							getPdaHtmlVoByStepEnd(params, result);
						}
					} else {
						// Each single SN scan is validated before skipToStepScanSnNext decides
						// whether more SNs are needed.
						wmsBadBackMtrlNoBillByLpnService.checkScanSn(params);
						skipToStepScanSnNext(params, result);
					}
				}
			}
			// result is the same object that was passed in, now filled by whichever page builder
			// ran.
			return result;
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}
	
	/**
	 * 页面初始化
	 */
	private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
		// The org selector defaults to the user's default org, and the bad store selector is
		// optional (require n).
		FormComponent formComponent = new FormComponentHandler().build().setLabel("")
				.setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(this.messageHelper.getColumn("org_code"))
						.setName("org_code").setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(this.messageHelper.getColumn("bad_store_code"))
						.setName("bad_to_store_code")
						.setSelectorCode("bs_store")
						.setRequire("n"));
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_org_code";
		String nextStep = "scan_lpn";
		// The org page is its own previous and back step, and its next step is scan_lpn.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
		
		// The org page is skipped automatically only when the user may select exactly one org and
		// both trade-mode strategies return 1. The org is then validated and saveByLpn is
		// re-entered as if select_org_code had been submitted, which writes the LPN scan page into
		// the same result. With two orgs, or with either strategy not equal to 1, the org page
		// built above is what the device receives.
		Collection<String> orgCodes = this.authorityHelper.getOrgList("select");
		if (orgCodes.size() == 1) {
			params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
			int goodResult = this.wmsStrategyService.getBsPrmGoodBackMtrlTradeModeStrategy(params, params.getString("org_code"));
			int badResult = this.wmsStrategyService.getBsPrmBadBackMtrlTradeModeStrategy(params, params.getString("org_code"));
			if (goodResult == 1 && badResult == 1) {
				// Records in params that the org page was passed without user input.
				params.setString("select_org_skip_to_next", "y");
				// 检查组织
				params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
				this.checkHelper.checkData("ims_org", params, 9L);
				// 检查通过, 则跳到下一步
				params.setString("current_step", "select_org_code");
				params.setString("next_step", "scan_lpn");
				this.saveByLpn(params, result);
			}
		}
	}

	/**
	 * 扫描新包装LPN页面信息
	 */
	private void getPdaHtmlVoByStepScanNewPackLpn(DataRow params, DataRow result) {
		// Builds the new pack LPN scan page; the field is not required, so an empty submit is
		// allowed and is treated as a cancel by saveByLpn.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("column.new_pack_lpn")))
						.setName("new_pack_lpn")
						.setRequire("n").setFocus("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
		if (params.existsAndNotEmpty("bad_to_store_code")) {
			scanInfoComponent.addInfo(this.messageHelper.getColumn("bad_store_code"), params.getString("bad_to_store_code"), "bad_to_store_code");
		}

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_new_pack_lpn";
		String nextStep = "scan_lpn";
		// The previous step comes from the request, while back always goes to select_org_code.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * Builds the LPN scan page, the hub of the flow, which is reached after org selection, after
	 * cancelling or scanning a new pack LPN, and again after each save. Besides the scan field it
	 * may add the bind-location checkbox and the split-print checkbox.
	 */
	private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
						.setName("lpn_qrcode")
						.setRequire("y").setFocus("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		CheckBoxComponent bindBox = new CheckBoxComponentHandler().build();
		
		// Once is_bind_storeloc has been in params the checkbox keeps the user's last choice (n
		// when that choice is empty), so an unchecked box stays unchecked on the next LPN; on
		// first visit it starts checked.
		bindBox.setBaseData("checkbox", "", "is_bind_storeloc");
		if (params.exists("is_bind_storeloc")) {
			bindBox.addParams("y", this.messageHelper.get("wms.msg.0554"), DataRowUtils.getStringOrDef(params, "is_bind_storeloc", "n"));
		} else {
			bindBox.addParams("y", this.messageHelper.get("wms.msg.0554"), "y");
		}
		
		// 存在扩展库房时不显示绑定库位选项
		if (params.notExistsOrIsEmpty("ext_store_code")) {
			formComponent.addComponent(bindBox);
		} else {
			// Removing the flag means the existence test in saveByLpn fails later, so the record
			// is saved at the bad item step and no location is asked for.
			params.remove("is_bind_storeloc");
		}
		
		// Adds the split-print checkbox, or removes reprint_enabled from params when the strategy
		// rules it out.
		this.addReprintSeqLpnCheckBoxComponent(formComponent, params);

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
		scanInfoComponent.addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
		if (params.existsAndNotEmpty("bad_to_store_code")) {
			scanInfoComponent.addInfo(this.messageHelper.getColumn("bad_store_code"), params.getString("bad_to_store_code"), "bad_to_store_code");
		}
		// This uses exists rather than existsAndNotEmpty, so after an empty new pack scan the row
		// is still shown, with an empty value.
		if (params.exists("new_pack_lpn")) {
			scanInfoComponent.addInfo(this.messageHelper.get("column.new_pack_lpn"), params.getString("new_pack_lpn"), "new_pack_lpn");
		}
		
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		String nextStep = "input_back_qty";
		// Next step is input_back_qty, but saveByLpn's scan_lpn case decides whether the table or
		// the quantity page actually follows.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 输入退回数量页面信息
	 */
	private void getPdaHtmlVoByStepInputBackQty(DataRow params, DataRow result) {
		// Builds the quantity page with a numeric back_qty field and an on-screen keyboard,
		// followed by the LPN's details.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y")
				.addComponent(new IntComponentHandler().build()
						.setBaseDataOverride("number", this.messageHelper.getAsFormat("common.ui.pda.pleaseinput", this.messageHelper.get("column.bs_mn_lpn_back_qty")), "back_qty")
						.setRequire("y").setFocus("y")
						.setKeyBoard("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
		// Defaults of empty strings and zero make every info row appear even when the LPN check
		// left a field absent.
		String lpn = "", lpnMpStat = "", outStoreCode = "", lotno = "";
		String mtrlCode = "", mtrlName = "", mtrlDesc = "";
		BigDecimal remainQty = BigDecimal.ZERO;
		if (params.existsAndNotEmpty("lpn_qrcode")) {
			lpn = params.getString("lpn_qrcode");
		}
		if (params.existsAndNotEmpty("lpn_mp_stat")) {
			// lpn_mp_stat holds a code, which is shown through its column value name rather than
			// as the raw number.
			lpnMpStat = this.columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("lpn_mp_stat"));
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
		scanInfoComponent.addInfo("LPN", lpn, "lpn_qrcode");
		scanInfoComponent.addInfo(this.messageHelper.get("column.lpn_mp_stat"), lpnMpStat, "lpn_mp_stat");
		scanInfoComponent.addInfo(this.messageHelper.get("column.remain_qty"), remainQty, "remain_qty");
		if (params.existsAndNotEmpty("in_qc_stat") && 0 != params.getInt("in_qc_stat")) {
			// 检验状态非0时显示
			scanInfoComponent.addInfo(this.messageHelper.get("column.in_qc_stat"), this.columnMapHelper.getColumnValueName("in_qc_stat", params.getInt("in_qc_stat")), "in_qc_stat");
		}
		
		scanInfoComponent.addInfo(this.messageHelper.get("column.out_store_code"), outStoreCode, "out_store_code");
		scanInfoComponent.addInfo(this.messageHelper.get("column.lotno"), lotno, "lotno");
		// SKU is shown only when sku_code is present and is_use_sku is y.
		if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))) {
			scanInfoComponent.addInfo(this.messageHelper.get("column.sku_code"), params.getString("sku_code"), "sku_code");
		}
		scanInfoComponent.addInfo(this.messageHelper.get("column.mtrl_code"), mtrlCode, "mtrl_code");
		scanInfoComponent.addInfo(this.messageHelper.get("column.mtrl_name"), mtrlName, "mtrl_name");
		scanInfoComponent.addInfo(this.messageHelper.get("column.mtrl_desc"), mtrlDesc, "mtrl_desc");
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "scan_lpn";
		String currentStep = "input_back_qty";
		String nextStep = "scan_sn";
		// Both previous and back return to scan_lpn; next is scan_sn, although saveByLpn skips SN
		// scanning when have_sn is not y.
		vo.addStep(lastStep, currentStep, nextStep, lastStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	
	/**
	 * 组装扫描sn页面信息
	 */
	private void getPdaHtmlVoByStepScanSn(DataRow params, DataRow result) {
		// Builds one SN scan page, listing the SNs scanned so far above the field.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("wms.msg.1371")))
						.setName("sn_qrcode")
						.setRequire("y").setFocus("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
		if (params.existsAndNotEmpty("back_qty")) {
			scanInfoComponent.addInfo(this.messageHelper.get("column.bs_mn_lpn_back_qty"), params.getString("back_qty"), "back_qty");
		}
		
		PdaHtmlVo vo = new PdaHtmlVo();
		// The step name carries the count of the next scan: no sn_list gives scan_sn1, and a list
		// of two SNs gives scan_sn3, so every scan in the series has a distinct step name.
		int index = 1;
		if (params.existsAndNotEmpty("sn_list")) {
			List<String> snList = (List<String>)params.getObject("sn_list", List.class);
			InfoComponent scanRecInfoComponent = new InfosComponentHandler().build()
					.setBaseData(this.messageHelper.get("mes.msg.0718"), "recInfo")
					.setTag("infos").setName("recInfo");
			snList.forEach(sn -> {
				scanRecInfoComponent.addInfo("SN", sn);
			});
			vo.addInfoComponent(scanRecInfoComponent);
			index = snList.size() + 1;
		}
		String currentStep = "scan_sn" + index;
		String nextStep = "scan_storeloc_code";
		

		// Back from any SN page goes to input_back_qty, where the quantity can be changed.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "input_back_qty");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	/**
	 * 跳转到扫描sn下一步
	 */
	private void skipToStepScanSnNext(DataRow params, DataRow result) {
		// Applies the same count rule as saveByLpn's scan_sn case (another SN page while fewer SNs
		// than back_qty are held), then the same three-way routing as the finish button: bad item
		// page, location page, or save and end.
		if (params.exists("sn_list")) {
			List<String> snList = (List<String>)params.getObject("sn_list", List.class);
			if (NumberUtils.less(new BigDecimal(snList.size()), params.getNumeric("back_qty"))) {
				getPdaHtmlVoByStepScanSn(params, result);
				return;
			}
		}

		if (params.notExistsOrIsEmpty("ng_item_code")){
			getPdaHtmlVoByStepInputNgItemCode(params, result);
		} else if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
			getPdaHtmlVoByStepScanStorelocCode(params, result);
		} else {
			wmsBadBackMtrlNoBillByLpnService.saveBadBackNoBill(params);
			getPdaHtmlVoByStepEnd(params, result);
		}
	}
	/**
	 * 输入不良项目页面信息
	 */
	private void getPdaHtmlVoByStepInputNgItemCode(DataRow params, DataRow result) {
		// The bad item is picked from the bs_ng_item selector; it is required and starts empty.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y")
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleaseinput", this.messageHelper.get("column.ng_item_code")))
						.setName("ng_item_code")
						.setSelectorCode("bs_ng_item").setRequire("y").setDefaultValue("")
						.setValueType("s"));
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(this.messageHelper.get("column.bs_mn_lpn_back_qty"), params.getNumeric("back_qty"), "back_qty");
		PdaHtmlVo vo = new PdaHtmlVo();
		// Repeats the list of scanned SNs so the user can still see them while choosing the bad
		// item.
		if (params.existsAndNotEmpty("sn_list")) {
			List<String> snList = (List<String>)params.getObject("sn_list", List.class);
			InfoComponent scanRecInfoComponent = new InfosComponentHandler().build()
					.setBaseData(this.messageHelper.get("mes.msg.0718"), "recInfo")
					.setTag("infos").setName("recInfo");
			snList.forEach(sn -> {
				scanRecInfoComponent.addInfo("SN", sn);
			});
			vo.addInfoComponent(scanRecInfoComponent);
		}
		
		String currentStep = "input_ng_item_code";
		String nextStep = "scan_lpn";
		// The step model names scan_lpn as next, but saveByLpn's input_ng_item_code case routes to
		// the location page or to the save and end page.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 扫描库位页面信息
	 */
	private void getPdaHtmlVoByStepScanStorelocCode(DataRow params, DataRow result) {
		// Builds the location scan page, reached only when is_bind_storeloc is y.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("column.storeloc_code")))
						.setName("storeloc_code")
						.setRequire("y").setFocus("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
		// ng_item_name is read without an existence test whenever ng_item_code is present.
		if (params.existsAndNotEmpty("ng_item_code")) {
			scanInfoComponent.addInfo(this.messageHelper.getColumn("ng_item_code"), params.getString("ng_item_code"), "ng_item_code");
			scanInfoComponent.addInfo(this.messageHelper.getColumn("ng_item_name"), params.getString("ng_item_name"), "ng_item_name");
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_storeloc_code";
		String nextStep = "scan_lpn";
		// Back uses the plain name scan_sn, not a numbered SN step name.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "scan_sn");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}


	/**
	 * 操作结束
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		// Builds the success page shown after a save. Its step model has scan_lpn as the current
		// step, so the next submission is handled as a new LPN scan.
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		String nextStep = "input_back_qty";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_org_code");

		// The summary is built from the values still in params after the save, so it reflects the
		// record just saved.
		this.setHistoryInfoComponent(params, vo);

		// The success tip returns to scan_lpn through skipToStep once its close time of 2000
		// passes.
		DialogComponent dialogComponent = new ScanTipComponentHandler().build()
				.setTag("scanTip").setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn").setCloseTime(2000);
		// Print data is attached only when setReprintData's conditions all hold.
		this.setReprintData(dialogComponent, params);
		vo.setDialogComponent(dialogComponent);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 显示上一次的操作信息
	 */
	private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		// Lists the finished operation under a last-operation heading: org, stores, new pack LPN,
		// LPN, quantity, bad item, location, material, SKU and SNs, each only when present where a
		// test is made.
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		String lpn = "", mtrlCode = "", mtrlName = "", mtrlDesc = "";
		if (params.existsAndNotEmpty("lpn_qrcode")) {
			lpn = params.getString("lpn_qrcode");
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
		scanInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
		if (params.existsAndNotEmpty("good_to_store_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.good_to_store_code"), params.getString("good_to_store_code"), "good_to_store_code");
		}
		if (params.existsAndNotEmpty("bad_to_store_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.bad_to_store_code"), params.getString("bad_to_store_code"), "bad_to_store_code");
		}
		if (params.existsAndNotEmpty("new_pack_lpn")) {
			scanInfoComponent.addInfo(messageHelper.get("column.new_pack_lpn"), params.getString("new_pack_lpn"), "new_pack_lpn");
		}

		scanInfoComponent.addInfo(this.messageHelper.getColumn("lpn"), lpn, "lpn_qrcode");
		scanInfoComponent.addInfo(this.messageHelper.get("column.bs_mn_lpn_back_qty"), params.getNumeric("back_qty"), "back_qty");
		if (params.existsAndNotEmpty("ng_item_code")) {
			scanInfoComponent.addInfo(this.messageHelper.getColumn("ng_item_code"), params.getString("ng_item_code"), "ng_item_code");
			scanInfoComponent.addInfo(this.messageHelper.getColumn("ng_item_name"), params.getString("ng_item_name"), "ng_item_name");
		}
		if (params.existsAndNotEmpty("storeloc_code")) {
			scanInfoComponent.addInfo(this.messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
		}
		scanInfoComponent.addInfo(this.messageHelper.get("column.mtrl_code"), mtrlCode, "mtrl_code");
		scanInfoComponent.addInfo(this.messageHelper.get("column.mtrl_name"), mtrlName, "mtrl_name");
		scanInfoComponent.addInfo(this.messageHelper.get("column.mtrl_desc"), mtrlDesc, "mtrl_desc");
		if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("is_use_sku") && "y".equals(params.getString("is_use_sku"))) {
			scanInfoComponent.addInfo(this.messageHelper.get("column.sku_code"), params.getString("sku_code"), "sku_code");
		}
		if (params.existsAndNotEmpty("sn_list")) {
			List<String> snList = (List<String>)params.getObject("sn_list", List.class);
			// A heading row with an empty value is added before the SN rows.
			scanInfoComponent.addInfo(messageHelper.get("mes.msg.0718"), "");
			snList.forEach(sn -> {
				scanInfoComponent.addInfo("SN", sn);
			});
		}

		vo.addInfoComponent(scanInfoComponent);
	}
	
	/**
	 * 显示包材明细表格
	 */
	private void getPdaHtmlVoByShowPackMtrlDtTable(DataRow params, DataRow result) {
		// Builds the pack-material table for a pack LPN (lpn_type 2); its rows are loaded from the
		// given URL rather than from params.
		TableComponent tableComponent = new TableComponentHandler().build();
		tableComponent.setBaseData("table", this.messageHelper.get("wms.msg.1373"), "pack_mtrl_dt_table");
		// Only org_code is given the y flag among the column models.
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
		tableComponent.setUrl("/wms/wmsBadBackManage/pdaBadBackNoBill/queryBackMtrlDsLpn");
		tableComponent.setNullTableNotToNext("y");
		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "scan_lpn";
		String currentStep = "select_back_mtrl_row";
		String nextStep = "input_back_qty";
		// The table page is step select_back_mtrl_row, which saveByLpn handles by re-checking the
		// chosen row and then asking for the quantity.
		vo.addStep(lastStep, currentStep, nextStep, lastStep);
		vo.addTableComponent(tableComponent);
		this.setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 设置按钮项目至前端VO信息
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		// The org page declares the full button set, mostly hidden, and later pages only reveal
		// buttons by name through addShowButtonComponent. When the org page was skipped, the LPN
		// scan page declares the full set itself, with select_org_code hidden and the new-pack-LPN
		// button shown. The end page never calls this method.
		boolean isSkipSelectOrg = PdaUtils.isSkipSelectOrgStepToNext(params);
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "select_org_code":
			vo.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(this.messageHelper.get("common.ui.pda.selectorg")).setName("select_org_code").setHide("y")
					.setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(this.messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(this.messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(this.messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(this.messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(this.messageHelper.get("wms.msg.0138")).setName("scan_new_pack_lpn").setHide("y")
							.setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_new_pack_lpn"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(this.messageHelper.get("wms.msg.2018")).setName("button_sn_collect_ok").setHide("y")
							.setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("button_sn_collect_ok"));
			break;
		// When the org page was not skipped, the LPN page reveals the org button and the
		// new-pack-LPN button.
		case "scan_lpn":
			if (isSkipSelectOrg) {
				vo.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(this.messageHelper.get("common.ui.pda.selectstore")).setName("select_org_code").setHide("y")
						.setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(this.messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(this.messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(this.messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(this.messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(this.messageHelper.get("wms.msg.0138")).setName("scan_new_pack_lpn").setHide("n")
								.setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_new_pack_lpn"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(this.messageHelper.get("wms.msg.2018")).setName("button_sn_collect_ok").setHide("y")
								.setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("button_sn_collect_ok"));
			} else {
				vo.addShowButtonComponent("select_org_code", "scan_new_pack_lpn");
			}
			break;
		case "select_back_mtrl_row":
			vo.addShowButtonComponent("lastButton", "nextButton");
			break;
		// The org button is offered only when the org page was not skipped automatically.
		case "input_ng_item_code":
			if (isSkipSelectOrg) {
				vo.addShowButtonComponent("lastButton", "nextButton");
			} else {
				vo.addShowButtonComponent("select_org_code", "lastButton", "nextButton");
			}
			break;
		// Covers input_back_qty, scan_new_pack_lpn, scan_storeloc_code and every numbered SN step:
		// lastButton is always revealed, plus select_org_code unless the org page was skipped,
		// plus the finish button on SN pages.
		default:
			boolean isCurStepScanSn = currentStep.startsWith("scan_sn");
			if (isSkipSelectOrg) {
				vo.addShowButtonComponent("lastButton");
			} else {
				vo.addShowButtonComponent("select_org_code", "lastButton");
			}
			if (isCurStepScanSn) {
				vo.addShowButtonComponent("button_sn_collect_ok");
			}
		}
	}
	
	/**
	 * 添加分拆打印复选框
	 */
	private void addReprintSeqLpnCheckBoxComponent(final FormComponent formComponent, final DataRow params) {
		// The strategy is read with a null org; a value of 1 hides the split-print option, and
		// reprint_enabled is removed so setReprintData finds nothing to print.
		int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
		if (1 == bsp007) {
			// 非PDA分拆打印时不显示
			params.remove("reprint_enabled");
			return;
		}
		
		// The initial checkbox state comes from the user's local parameter for the current menu,
		// looked up by user_code and local_prm_code.
		DataRow queryPrintParams = DataRowImpl.create();
		queryPrintParams.setString("user_code", this.requestHelper.getUser().getUserCode());
		queryPrintParams.setString("local_prm_code", this.requestHelper.getMenuCode());
		DataRow localPrm = this.checkHelper.checkData("bs_local_prm", queryPrintParams, 0L);
		String enabledFlg = "n";
		// Only a valid row (is_valid y) with a non-empty value is used; for example the value
		// {"reprint_enabled":"y"} starts the box checked. A missing row, an invalid row or a value
		// that fails to parse leaves it unchecked.
		if (localPrm != null && localPrm.existsAndNotEmpty("local_prm_value") && "y".equals(localPrm.getString("is_valid"))) {
			try {
				DataRowImpl localValRow = CoreUtils.jsonToObject(localPrm.getString("local_prm_value"), DataRowImpl.class);
				enabledFlg = DataRowUtils.getStringOrDef(localValRow, "reprint_enabled", "n");
			} catch (Exception e) {
				enabledFlg = "n";
			}
		}
		CheckBoxComponent reprintBox = new CheckBoxComponentHandler().build()
				.setBaseData("checkbox", "", "reprint_enabled");
		reprintBox.addParams("y", this.messageHelper.get("wms.msg.2373"), enabledFlg, this.messageHelper.get("wms.msg.2374"));
		formComponent.addComponent(reprintBox);
	}
	
	/**
	 * 设置分拆打印数据
	 */
	private void setReprintData(final DialogComponent dialogComponent, final DataRow params) {
		// Print data is attached only when every guard below passes: the user chose to print, the
		// LPN is type 1, back_qty is above zero, and back_qty differs from the LPN's initial
		// quantity.
		if (!BsUtils.checkColumnEquals(params, "reprint_enabled", "y")) {
			return;
		}
		if (1 != params.getInt("lpn_type")) {
			//非正常包
			return;
		}
		// A zero or negative quantity is never printed.
		if (NumberUtils.lessEqual(params.getNumeric("back_qty"), BigDecimal.ZERO)) {
			return;
		}
		
		// The LPN row is looked up with the current params; if none is found, the split comparison
		// is skipped and printing goes ahead. With lpn_init_qty 10, back_qty 4 prints and back_qty
		// 10 does not.
		DataRow bsMnLpnRow = this.checkHelper.checkData("bs_mn_lpn", params, 0L);
		if (bsMnLpnRow != null && NumberUtils.equal(params.getNumeric("back_qty"), bsMnLpnRow.getNumeric("lpn_init_qty"))) {
			// 只处理拆包数量
			return;
		}
		
		// 设置打印数据
		dialogComponent.setPrintData(this.wmsBadBackMtrlNoBillByLpnService.getPrintData(params));
		// An after-dialog function already set on the dialog is kept; only when none is set are
		// pda_print and the print data added as temp data.
		if (dialogComponent.getAfterDialogFn() == null) {
			dialogComponent.setAfterDialogFn("pda_print");
			dialogComponent.setTempData(dialogComponent.getPrintData());
		}
	}
}
