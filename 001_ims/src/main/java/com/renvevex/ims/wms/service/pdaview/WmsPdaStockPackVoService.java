/*
 * Drives the PDA repacking screen flow. savePack reads the step the device sent and runs the
 * matching checks and save through WmsStockPackService. It then builds the next screen as a
 * PdaHtmlVo and writes it into result. After the start screen the flow splits by pack type: type 1
 * scans an outer LPN and then inner LPNs one at a time, which may ask for a quantity or a print
 * template choice; type 2 scans old pack LPNs and then a new pack LPN. State moves between
 * requests inside params, and numbered step names come from the size of the scanned-LPN tables
 * kept there.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsStockPackService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.RadioComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no request state of its own; each call works only on the params and result rows it is
 * given.
 */
public class WmsPdaStockPackVoService extends BaseService {

	/**
	 * Turns coded column values such as lpn_type and lpn_crs_type into display names for the info
	 * areas.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Does all validation, persistence and print-template lookups; this class only routes steps
	 * and builds screens around those calls.
	 */
	@Autowired
	private WmsStockPackService wmsStockPackService;

	/**
	 * Entry point for every device request. Steps with fixed names are matched by the switch.
	 * Numbered steps such as scan_inner_lpn3, input_inner_lpn_qty2 or scan_old_pack_lpn2 fall into
	 * default and are matched there by prefix. result is filled in place and returned, except when
	 * a check raises ClientConfirmException; then a confirm response is returned in its place.
	 */
	public DataRow savePack(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);

		// 清掉打印标签相关
		params.remove("label_temp_code", "show_label_print_temp_table");

		// Sets this flag to "y" for every request; the default branch sets it again just before
		// checkInnerLpn and checkOldPackLpn, so those checks always see it.
		params.setString("is_check_user_mtrl_power_by_stock_pack", "y");

		// These prefix tests are needed because numbered steps cannot be case labels;
		// "scan_inner_lpn3".startsWith("scan_inner_lpn") is true. The three prefixes exclude one
		// another, so at most one of the default-branch blocks runs.
		boolean isCurStepScanInnerLpn = currentStep.startsWith("scan_inner_lpn");
		boolean isCurStepInputInnerLpnQty = currentStep.startsWith("input_inner_lpn_qty");
		boolean isCurStepScanOldPackLpn = currentStep.startsWith("scan_old_pack_lpn");
		try {
			switch (currentStep) {
				case "start":
					getPdaHtmlVoByStartStep(params, result);
					break;
				case "select_pack_type": {
					// Pack type 1 leads to the outer-LPN scan and 2 to the old-pack-LPN scan. Any
					// other value builds no screen, and result is returned unchanged.
					int packType = params.getInt("pack_type");
					if (packType == 1) {
						getPdaHtmlVoByStepScanExtLpn(params, result);
					} else if (packType == 2) {
						getPdaHtmlVoByStepScanOldPackLpn(params, result);
					}
					break;
				}
				case "scan_ext_lpn": {
					// The outer LPN must pass the service check before the first inner-LPN scan
					// screen is shown.
					wmsStockPackService.checkExtLpn(params);
					getPdaHtmlVoByStepScanInnerLpn(params, result);
					break;
				}
				case "scan_old_pack_lpn": {
					// Handles the bare step name; numbered old-pack steps take the default branch.
					wmsStockPackService.checkOldPackLpn(params);
					getPdaHtmlVoByStepScanOldPackLpn(params, result);
					break;
				}
				case "scan_new_pack_lpn": {
					// Final step for pack type 2, reached from the newPackLpn button. Validation
					// always runs before the save, and both run before the success screen is
					// built.
					wmsStockPackService.checkBeforeSavePack(params);
					wmsStockPackService.savePack(params);
					getPdaHtmlVoByStepEnd(params, result);
					break;
				}
				case "print_label": {
					// Takes row 0 of the table the device sends back as the chosen template, so
					// the table must hold at least one row. The template code set here is what the
					// end screen later uses for printing.
					DataRow selectRow = params.getObject("label_print_temp_table", DataTable.class).get(0);
					params.setString("label_temp_code", selectRow.getString("label_temp_code"));

					wmsStockPackService.checkBeforeSavePack(params);
					wmsStockPackService.savePack(params);
					getPdaHtmlVoByStepEnd(params, result);
					break;
				}
				default: {
					if (isCurStepScanInnerLpn) {
						// "save_pack" is the skip target of the save button, which is shown only
						// once an inner LPN has been scanned. Any other next step means a new
						// inner LPN was just scanned.
						if ("save_pack".equals(PdaUtils.getNextStep(params))) {
							// The same test as isPrint: printing is considered only when the box
							// value is exactly "y" and the service agrees that a print is needed.
							boolean isCheckedPrint = params.existsAndNotEmpty("print_new_label")
									&& "y".equals(params.getString("print_new_label"));
							if (isCheckedPrint) {
								boolean isNeedPrint = wmsStockPackService.isNeedPrint(params);
								if (isNeedPrint) {
									// 是否展示标签打印模板表格
									boolean isShowLabelTable = params.exists("show_label_print_temp_table");
									params.remove("show_label_print_temp_table");
									if (isShowLabelTable) {
										// 获取打印标签模板表格
										DataTable dsLabelPrintTemp = wmsStockPackService.getLabelPrintTempTable(params);
										// The template-choice screen is shown only when the
										// service returns template rows. With no rows, the pack is
										// saved at once with no template chosen.
										if (dsLabelPrintTemp.isNotEmpty()) {
											getPdaHtmlVoByShowPrintLabelTempTable(params, result);
										} else {
											wmsStockPackService.checkBeforeSavePack(params);
											wmsStockPackService.savePack(params);
											getPdaHtmlVoByStepEnd(params, result);
										}
									} else {
										wmsStockPackService.checkBeforeSavePack(params);
										wmsStockPackService.savePack(params);
										getPdaHtmlVoByStepEnd(params, result);
									}
								} else {
									wmsStockPackService.checkBeforeSavePack(params);
									wmsStockPackService.savePack(params);
									getPdaHtmlVoByStepEnd(params, result);
								}
							} else {
								wmsStockPackService.checkBeforeSavePack(params);
								wmsStockPackService.savePack(params);
								getPdaHtmlVoByStepEnd(params, result);
							}
						} else {
							// 校验内部箱
							params.setString("is_check_user_mtrl_power_by_stock_pack", "y");
							// After this check, need_input_lpn_r_qty in params decides whether the
							// operator is asked for a quantity before the next scan.
							wmsStockPackService.checkInnerLpn(params);
							if (params.existsAndNotEmpty("need_input_lpn_r_qty")) {
								getPdaHtmlVoByStepInputInnerLpnQty(params, result);
							} else {
								getPdaHtmlVoByStepScanInnerLpn(params, result);
							}
						}
					}
					if (isCurStepInputInnerLpnQty) {
						// Once the quantity passes its check, the flag is cleared, so the next
						// inner-LPN scan does not ask for a quantity again unless checkInnerLpn
						// sets it anew.
						wmsStockPackService.checkInputLpnRqty(params);
						params.remove("need_input_lpn_r_qty");
						getPdaHtmlVoByStepScanInnerLpn(params, result);
					}
					if (isCurStepScanOldPackLpn) {
						// "scan_new_pack_lpn" as next step comes from the newPackLpn button.
						// Otherwise another old pack LPN was scanned and is checked and listed.
						if ("scan_new_pack_lpn".equals(PdaUtils.getNextStep(params))) {
							getPdaHtmlVoByStepScanNewPackLpn(params, result);
						} else {
							params.setString("is_check_user_mtrl_power_by_stock_pack", "y");
							wmsStockPackService.checkOldPackLpn(params);
							getPdaHtmlVoByStepScanOldPackLpn(params, result);
						}
					}
					break;
				}
			}
		} catch (ClientConfirmException e) {
			// Any check above may throw ClientConfirmException; it is converted into the confirm
			// reply in place of the next screen.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}

		return result;
	}

	/**
	 * True only when print_new_label is "y" and the service reports that printing is needed. The
	 * end screen uses this to decide whether to attach print data.
	 */
	private boolean isPrint(DataRow params) {
		boolean isPrint = false;
		boolean isCheckedPrint = params.existsAndNotEmpty("print_new_label")
				&& "y".equals(params.getString("print_new_label"));
		if (isCheckedPrint) {
			boolean isNeedPrint = wmsStockPackService.isNeedPrint(params);
			if (isNeedPrint) {
				isPrint = true;
			}
		}
		return isPrint;
	}

	/**
	 * Builds the first screen, with an organisation selector preset to the user's organisation and
	 * a pack-type radio whose first option gets "y". It also declares the full button set with
	 * every button hidden except nextButton; later screens only name the buttons to show.
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		// 表单组件
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectTsCodeForm")
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(requestHelper.getUser().getOrgCode())
						.setSelectorCode("ims_org").setRequire("y")
						.setValueType("s"));

		CheckBoxComponent radioComponent = new RadioComponentHandler().build();
		// Value type "n" makes pack_type come back as a number, which savePack reads with getInt
		// and compares against 1 and 2.
		radioComponent.setBaseData("radio", messageHelper.get("wms.msg.0264"), "pack_type").setValueType("n");
		radioComponent.addParams(Integer.valueOf(1), messageHelper.get("wms.msg.0265"), "y");
		radioComponent.addParams(Integer.valueOf(2), messageHelper.get("wms.msg.0266"));
		formComponent.addComponent(radioComponent);

		// 页面
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_pack_type";
		// The start screen is its own previous and last step, so going back stays on the type
		// selection.
		vo.addStep(currentStep, currentStep, "scan_ext_lpn", currentStep);
		vo.setFormComponent(formComponent);
		vo.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y")).addButtonComponent(
				new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.nextstep"))
						.setName("nextButton").setHide("n")).addButtonComponent(
				new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
						.setHide("y")).addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("wms.msg.0268"))
						.setName("newPackLpn").setHide("y").setTrigger("click").setAfterToolBtnFn("submitNextStep")
						.setSkipToStep("scan_new_pack_lpn")).addButtonComponent(
				new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.button.ok"))
						.setName("save").setHide("y").setTrigger("click").setAfterToolBtnFn("submitNextStep")
						.setSkipToStep("save_pack")).addButtonComponent(
				new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("wms.msg.0267"))
						.setName("select_pack_type").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
						.setSkipToStep("select_pack_type"));
		// Copies the built screen and step data into result for the device to render.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Outer-LPN scan screen for pack type 1; pressing enter on the field submits straight to the
	 * scan_ext_lpn case.
	 */
	private void getPdaHtmlVoByStepScanExtLpn(DataRow params, DataRow result) {
		// 扫描组件
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y").addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.getAsFormat("wms.msg.2030", messageHelper.getColumn("ext_lpn"))))
						.setName("ext_lpn_qrcode").setRequire("y").setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		// 扫描信息区
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("").setName("scanInfo")
				.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("wms.msg.0264"), getPackTypeValueName(params.getInt("pack_type")));

		// 页面
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_ext_lpn";
		// Declares scan_inner_lpn as next and select_pack_type as the back target; the only
		// visible button returns to type selection.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_inner_lpn", "select_pack_type");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		vo.addShowButtonComponent("select_pack_type");
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Inner-LPN scan screen, redrawn after every inner scan or quantity entry. It shows outer-LPN
	 * data, the store and material if present, the running pack quantity and the list of scanned
	 * inner LPNs. Its step number follows the size of that list.
	 */
	private void getPdaHtmlVoByStepScanInnerLpn(DataRow params, DataRow result) {
		// 扫描组件
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y").addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.getAsFormat("wms.msg.2030", messageHelper.getColumn("inner_lpn"))))
						.setName("inner_lpn_qrcode").setRequire("y").setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		// 外箱类型为1时，额外提供是否打印新标签
		if (1 == params.getInt("ext_lpn_type")) {
			CheckBoxComponent printNewLbCheckBoxComponent = new CheckBoxComponentHandler().build()
					.setName("print_new_label").setLabel("").setRequire("n")
					.addParams("y", messageHelper.get("wms.msg.0678"), params.exists("print_new_label")
							? params.getString("print_new_label") : "n");
			formComponent.addComponent(printNewLbCheckBoxComponent);
		}

		// 扫描信息区
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.ext_lpn"), params.getString("ext_lpn"), "ext_lpn")
				.addInfo(messageHelper.get("wms.msg.0269"), columnMapHelper.getColumnValueName("lpn_type",
						params.getInt("ext_lpn_type")), "ext_lpn_type");

		// 外箱类型为2时显示CRS类型
		if (params.getInt("ext_lpn_type") == 2) {
			scanInfoComponent.addInfo(messageHelper.get("column.lpn_crs_type"), columnMapHelper.getColumnValueName(
					"lpn_crs_type", params.getInt("lpn_crs_type")), "lpn_crs_type");
		}

		// 扫描信息区
		if (params.existsAndNotEmpty("store_code")) {
			// Looks up the store row through checkHelper from the store_code in params and shows
			// its code and name.
			DataRow drBsStore = checkHelper.checkData("bs_store", params, 1L);
			scanInfoComponent.addInfo(messageHelper.get("column.store_code"), drBsStore.getString("store_code"), "store_code")
					.addInfo(messageHelper.get("column.store_name"), drBsStore.getString("store_name"),
							"store_name");
		}

		// 扫描信息区
		if (params.existsAndNotEmpty("mtrl_code")) {
			// 物料信息
			DataRow drBsMtrl = checkHelper.checkData("bs_mtrl", params, 1L);
			scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), drBsMtrl.getString("mtrl_code"),
					"mtrl_code")
					.addInfo(messageHelper.get("column.mtrl_name"), drBsMtrl.getString("mtrl_name"), "mtrl_name")
					.addInfo(messageHelper.get("column.mtrl_desc"), drBsMtrl.getString("mtrl_desc"), "mtrl_desc");
		}

		// 扫描信息区
		if (params.existsAndNotEmpty("inner_lpn_data_table")) {
			DataTable innerLpnDataTable = params.getObject("inner_lpn_data_table", DataTable.class);

			// Sums lpn_qty only over rows of lpn_type 1 or 2, and other types add nothing.
			// Example: rows (1, 10), (2, 5.50), (3, 7) give 15.50, which stripTrailingZeros shows
			// as "15.5".
			BigDecimal packQty = BigDecimal.ZERO;
			for (int i = 0; i < innerLpnDataTable.size(); i++) {
				DataRow drInnerLpn = innerLpnDataTable.get(i);
				int lpnType = drInnerLpn.getInt("lpn_type");
				if (1 == lpnType) {
					packQty = NumberUtils.add(packQty, drInnerLpn.getNumeric("lpn_qty"));
				}
				if (2 == lpnType) {
					packQty = NumberUtils.add(packQty, drInnerLpn.getNumeric("lpn_qty"));
				}
			}
			scanInfoComponent.addInfo(messageHelper.get("wms.msg.0270"),
					packQty.stripTrailingZeros().toPlainString(), "pack_qty");
		} else {
			// With no scanned inner LPNs the pack quantity is shown as zero.
			scanInfoComponent.addInfo(messageHelper.get("wms.msg.0270"), BigDecimal.ZERO, "pack_qty");
		}

		int index = 1;

		// 信息区2 内部箱明细
		InfoComponent innerLpnInfoComponent = new InfosComponentHandler().build();
		if (params.existsAndNotEmpty("inner_lpn_data_table")) {
			innerLpnInfoComponent.setLabel(messageHelper.get("wms.msg.0609")).setName("inner_lpn_data_table");
			DataTable innerLpnDataTable = params.getObject("inner_lpn_data_table", DataTable.class);
			innerLpnDataTable.forEach(drInnerLpn -> {
				// The row's lpn is passed twice, as the displayed value and as the info key, so
				// each scanned LPN gets its own entry.
				if (1 == drInnerLpn.getInt("lpn_type")) {
					innerLpnInfoComponent.addInfo(messageHelper.get("column.seq_lpn"),
							drInnerLpn.getString("lpn"), drInnerLpn.getString("lpn"));
				}
				if (2 == drInnerLpn.getInt("lpn_type")) {
					innerLpnInfoComponent.addInfo(messageHelper.get("column.pack_lpn"),
							drInnerLpn.getString("lpn"), drInnerLpn.getString("lpn"));
				}
			});
			// Numbers the step after the rows already scanned; for example, 2 rows give index 3.
			index = innerLpnDataTable.size() + 1;
		}

		// 页面
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_inner_lpn" + index;
		// The pre-increment makes the next step one higher; with 2 rows the current step is
		// scan_inner_lpn3 and the next is scan_inner_lpn4.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_inner_lpn" + ++index, "select_pack_type");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// The save button is offered only after at least one inner LPN is in the list.
		if (params.existsAndNotEmpty("inner_lpn_data_table")) {
			vo.addInfoComponent(innerLpnInfoComponent);
			vo.addShowButtonComponent("lastButton", "save", "select_pack_type");
		} else {
			vo.addShowButtonComponent("lastButton", "select_pack_type");
		}
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Quantity entry screen, shown after an inner scan when the service sets need_input_lpn_r_qty.
	 * Its step uses the same numbering as the inner scan, for example input_inner_lpn_qty3 with 2
	 * rows.
	 */
	private void getPdaHtmlVoByStepInputInnerLpnQty(DataRow params, DataRow result) {
		// 扫描组件
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y").addComponent(new NumberComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg.0623")))
						.setName("lpn_r_qty").setRequire("y").setFocus("y").setKeyBoard("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		// 扫描信息区
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("").setName("scanInfo");

		int index = 1;
		// 按已扫内部箱数量确定步骤序号
		if (params.existsAndNotEmpty("inner_lpn_data_table")) {
			DataTable innerLpnDataTable = params.getObject("inner_lpn_data_table", DataTable.class);
			index = innerLpnDataTable.size() + 1;
		}

		// 页面
		PdaHtmlVo vo = new PdaHtmlVo();
		// The next step has no number; savePack matches inner-LPN steps by prefix, so the next
		// scan still routes correctly.
		String nexStep = "scan_inner_lpn";
		String currentStep = "input_inner_lpn_qty" + index;
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nexStep, "select_pack_type");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		vo.addShowButtonComponent("lastButton", "select_pack_type");
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Old-pack-LPN scan screen for pack type 2, redrawn after each accepted scan. It lists every
	 * old LPN so far with its CRS type name.
	 */
	private void getPdaHtmlVoByStepScanOldPackLpn(DataRow params, DataRow result) {
		// 扫描组件
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y").addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("column.old_pack_lpn"))).setName("old_pack_lpn")
						.setRequire("y").setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		// 信息区1
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("").setName("scanInfo");
		scanInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("wms.msg.0264"), getPackTypeValueName(params.getInt("pack_type")));

		int index = 1;
		// 信息区2 箱条码明细
		InfoComponent innerLpnInfoComponent = new InfosComponentHandler().build();
		if (params.existsAndNotEmpty("old_pack_lpn_data_table")) {
			innerLpnInfoComponent.setLabel(messageHelper.get("wms.msg.2031")).setName("old_pack_lpn_data_table");
			DataTable oldPackLpnDataTable = params.getObject("old_pack_lpn_data_table", DataTable.class);
			for (int i = 0; i < oldPackLpnDataTable.size(); i++) {
				DataRow drOldPackLpn = oldPackLpnDataTable.get(i);
				int lpnCrsType = drOldPackLpn.getInt("lpn_crs_type");
				// Rows after the first are separated by a blank row. The CRS entry key joins the
				// lpn with the type code, so it differs from the lpn entry's own key.
				if (i == 0) {
					innerLpnInfoComponent.addInfo(messageHelper.getColumn("old_pack_lpn"),
									drOldPackLpn.getString("lpn"), drOldPackLpn.getString("lpn"))
							.addInfo(messageHelper.getColumn("lpn_crs_type"),
									columnMapHelper.getColumnValueName("lpn_crs_type",
											lpnCrsType), drOldPackLpn.getString("lpn") + lpnCrsType);
				} else {
					innerLpnInfoComponent.addInfoBlankRow().addInfo(
									messageHelper.getColumn("old_pack_lpn"),
									drOldPackLpn.getString("lpn"), drOldPackLpn.getString("lpn"))
							.addInfo(messageHelper.getColumn("lpn_crs_type"),
									columnMapHelper.getColumnValueName("lpn_crs_type",
											lpnCrsType),
									drOldPackLpn.getString("lpn") + lpnCrsType);
				}
			}
			// Same numbering as the inner scan: with 1 old LPN listed, the current step is
			// scan_old_pack_lpn2 and the next is scan_old_pack_lpn3.
			index = oldPackLpnDataTable.size() + 1;
		}

		// 页面
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_old_pack_lpn" + index;
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_old_pack_lpn" + ++index, "select_pack_type");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		if (params.existsAndNotEmpty("old_pack_lpn_data_table")) {
			vo.addInfoComponent(innerLpnInfoComponent);
			// The new-pack button, which jumps to scan_new_pack_lpn, appears only after at least
			// one old pack LPN is listed.
			vo.addShowButtonComponent("select_pack_type", "newPackLpn", "lastButton");
		} else {
			vo.addShowButtonComponent("select_pack_type");
		}
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Final scan screen for pack type 2. Submitting it reaches the scan_new_pack_lpn case, which
	 * validates, saves and shows the end screen.
	 */
	private void getPdaHtmlVoByStepScanNewPackLpn(DataRow params, DataRow result) {
		// 扫描组件
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y").addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("column.new_pack_lpn"))).setName("new_pack_lpn")
						.setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		// 信息区1
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("").setName("scanInfo");

		// 页面
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_new_pack_lpn";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "save_pack_change", "select_pack_type");
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		vo.addShowButtonComponent("select_pack_type", "lastButton");
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Template-choice screen shown before saving when a new label is to be printed. The table has
	 * only column models and a URL; its rows are not added here.
	 */
	private void getPdaHtmlVoByShowPrintLabelTempTable(DataRow params, DataRow result) {
		// 打印模板选择列表
		TableComponent treeTableComponent = new TableComponentHandler().build();
		treeTableComponent.setBaseData("table", messageHelper.get("bs.msg.2056"),
				"label_print_temp_table");
		treeTableComponent.addColModel("label_temp_code", "n", null, null);
		treeTableComponent.addColModel("label_temp_name", "n", null, null);
		treeTableComponent.addColModel("label_temp_type", "n", "label_temp_type", null);
		treeTableComponent.addColModel("prt_tool_type", "n", "prt_tool_type", null);
		treeTableComponent.addColModel("label_class", "n", null, null);
		treeTableComponent.addColModel("is_valid", "n", null, null);
		treeTableComponent.addColModel("remark", "n", null, null);
		treeTableComponent.setUrl("/wms/wmsStockManageAttr/pdaStockPack/showLabelPrintTemp");

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "print_label";
		// The current step is print_label, so submitting this screen runs the print_label case,
		// which reads the selected row.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_ext_lpn", "select_pack_type");
		vo.addTableComponent(treeTableComponent);
		vo.addShowButtonComponent("lastButton", "nextButton");
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Success screen after a save. It lists what was just packed and shows a dialog that closes
	 * after 2000 and jumps to the first scan step of the same pack type, ready for the next pack.
	 * When printing applies, it also attaches print data to the dialog.
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		// 上次操作信息
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("wms.msg.0264"), getPackTypeValueName(params.getInt("pack_type")));

		int packType = params.getInt("pack_type");
		if (packType == 1) {
			historyInfoComponent.addInfo(messageHelper.getColumn("ext_lpn"),
					params.getString("ext_lpn"), "ext_lpn");
			// For pack type 1 the inner-LPN table must be present in params, since forEach is
			// called on it directly.
			DataTable innerLpnDataTable = params.getObject("inner_lpn_data_table", DataTable.class);
			innerLpnDataTable.forEach(drInnerLpn -> historyInfoComponent.addInfo(messageHelper.getColumn("inner_lpn"),
					drInnerLpn.getString("lpn"), drInnerLpn.getString("lpn")));
		}

		if (packType == 2) {
			// For pack type 2 the old-pack table must likewise be present.
			DataTable oldPackLpnDataTable = params.getObject("old_pack_lpn_data_table", DataTable.class);
			oldPackLpnDataTable.forEach(drOldPackLpn -> historyInfoComponent.addInfo(messageHelper.getColumn("old_pack_lpn"),
					drOldPackLpn.getString("lpn"), drOldPackLpn.getString("lpn")));
			historyInfoComponent.addInfo(messageHelper.getColumn("new_pack_lpn"),
					params.getString("new_pack_lpn"), "new_pack_lpn");
		}

		// 页面
		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "select_pack_type";
		String currentStep = "scan_ext_lpn";
		if (packType == 2) {
			// Type 2 restarts at the first numbered old-pack step, while type 1 restarts at the
			// outer-LPN scan.
			currentStep = "scan_old_pack_lpn1";
		}
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_inner_lpn", lastStep);
		if (packType == 2) {
			vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, lastStep);
		}

		vo.addInfoComponent(historyInfoComponent);
		vo.setDialogComponent(new ScanTipComponentHandler().build()
				.setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).addClearComponent(new String[]
				{"ext_lpn_qrcode"}).setCloseTime(2000));

		if (isPrint(params)) {
			// Uses the template chosen in the print_label step if one was set; otherwise it asks
			// the service for the default template code.
			String labelTempCode = DataRowUtils.getStringOrDef(params, "label_temp_code", "");
			if (StringUtils.isEmpty(labelTempCode)) {
				labelTempCode = wmsStockPackService.getDetailLpnPrintTempCode(params);
			}
			Params printData = new Params();
			// Print data carries a fixed check_type, the template code and the outer LPN of the
			// pack just saved.
			printData.setLong("check_type", 8192L);
			printData.setString("label_temp_code", labelTempCode);
			printData.setString("after_pack_ext_lpn", params.getString("ext_lpn"));
			// With print data attached, the dialog's after-close function is set to pda_print.
			vo.getDialogComponent().setPrintData(printData).setAfterDialogFn("pda_print");
		}

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Returns the same template table the service supplies for the save decision, under the key
	 * label_print_temp_table that the table component and the print_label case use.
	 */
	public DataRow showPrintLabelTempTable(DataRow params) {
		DataTable dsLabelTemp = wmsStockPackService.getLabelPrintTempTable(params);
		return DataRowImpl.create().setObject("label_print_temp_table", dsLabelTemp);
	}

	/**
	 * Returns an empty string for any pack type other than 1 or 2, so the info rows show a blank
	 * and do not fail.
	 */
	private String getPackTypeValueName(int packType) {
		String packTypeName = "";
		if (packType == 1) {
			packTypeName = messageHelper.get("wms.msg.0265");
		} else if (packType == 2) {
			packTypeName = messageHelper.get("wms.msg.0266");
		}
		return packTypeName;
	}
}
