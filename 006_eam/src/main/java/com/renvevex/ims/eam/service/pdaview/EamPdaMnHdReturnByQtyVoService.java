/*
 * Drives a step-by-step handheld-terminal screen flow for returning items by quantity against a
 * bill. returnByQty reads the current step from param and may call EamMnHdReturnByQtyService to
 * validate, load or save data. A builder method then assembles a PdaHtmlVo of form, table, info,
 * dialog and cache components, names the step transitions, sets the buttons and writes it into
 * results. The dispatcher's case labels match the currentStep of the screen the client last
 * received. Data is carried between steps in param, chiefly the detail table eam_mn_md_dt_table,
 * the stock table ds_nid_stock, storeloc_code, qty and the all_done flag.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.billmanage.EamMnHdReturnByQtyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 移动终端-按数量退回
 */
public class EamPdaMnHdReturnByQtyVoService extends BaseService {

	/**
	 * Turns a stored smd_type code into its display name for every info box that shows the type.
	 */
	@Autowired private ColumnMapHelper columnMapHelper;
	/**
	 * Does the data work of each step (recommendations, checks, stock lookup, save and detail
	 * query); this class only builds screens around it.
	 */
	@Autowired private EamMnHdReturnByQtyService eamMnHdReturnByQtyService;

	// 主函数
	public DataRow returnByQty(DataRow param, DataRow results) {
		// Each case below is named after the screen the client just submitted and builds the
		// screen that follows it, e.g. submitting select_org_code yields the select_return_detail
		// table.
		String currentStep = PdaUtils.getCurrentStep(param);

		// Any step's service call may raise ClientConfirmException, which is turned into a confirm
		// response instead of the normal screen.
		try {
			switch (currentStep) {
			// 第一步，选择单据
			case "start":
				getPdaHtmlVoBySelectBill(param, results);
				break;
			// 第二步，选择明细
			case "select_org_code":
				getPdaHtmlVoBySelectScrapDetail(param, results);
				break;
			// 第三步，扫描仓位条码
			case "select_return_detail":
				// Recommendation data is fetched before the storeloc screen is built, because that
				// screen reads recommend_info_bool and recommend_info from the first detail row.
				eamMnHdReturnByQtyService.getRecommendInfoScrapByQty(param);
				getPdaHtmlVoByStepScanStorelocCode(param, results);
				break;
			// 第四步，无仓位时扫描备件条码，否则选择备件
			case "scan_storeloc_code":
				// The storeloc box is optional; an empty submission means no location, so the user
				// scans a spare barcode instead, while a given location is checked against
				// bs_storeloc before stock is listed.
				if (param.notExistsOrIsEmpty("storeloc_code")) {
					getPdaHtmlVoByStepScanSmdCode(param, results);
				} else {
					checkHelper.checkData("bs_storeloc", param, 9l);
					getPdaHtmlVoByStepSelectSnidStock(param, results);
				}
				break;
			// 第五步，选择备件
			case "scan_smd_code":
				// The scanned spare code is checked before the stock table is shown, so both
				// routes into select_spare_nid_stock arrive with a checked location or code.
				eamMnHdReturnByQtyService.checkSmdCodeScrapByQty(param);
				getPdaHtmlVoByStepSelectSnidStock(param, results);
				break;
			// 第六步，录入数量
			case "select_spare_nid_stock":
				// The selection table is reset before the chosen stock row is fetched, then the
				// quantity screen reads eam_mn_md_dt_table and ds_nid_stock from param.
				eamMnHdReturnByQtyService.resetSelMnDtTableScrapByQty(param);
				eamMnHdReturnByQtyService.getSelSpareNidStock(param);
				getPdaHtmlVoByStepInputQty(param, results);
				break;
			// 第七步，保存并结束
			case "input_quantity":
				// The entered quantity is checked before the save, and the end screen reads
				// all_done from param afterwards.
				eamMnHdReturnByQtyService.checkInputQtyScrapByQty(param);
				eamMnHdReturnByQtyService.saveScrapByQty(param);
				getPdaHtmlVoByStepEnd(param, results);
				break;
			// An unknown step adds nothing, so results is returned as it came in.
			default:
				break;
			}
		} catch (ClientConfirmException cce) {
			// The confirm conversion's result replaces results entirely for this request.
			return PdaUtils.convertToConfirmVoDefault(cce, param, results);
		}
		return results;
	}

	// 第七步，结束
	private void getPdaHtmlVoByStepEnd(DataRow param, DataRow results) {
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		// currentStep may be switched to select_org_code below when the bill is finished, and that
		// final value decides which step the JSON is built for.
		String currentStep = "input_quantity";
		// After a save that leaves work on the bill, the flow loops back to scanning a location
		// rather than starting over.
		String returnStep = "select_org_code";
		// 创建步骤
		pdaHtmlVo.addStep(PdaUtils.getCurrentStep(param), currentStep, currentStep, returnStep);

		// 构造成功提示框
		setSuccessDialogComponent(param, "scan_storeloc_code", pdaHtmlVo);
		// 判断是否完成
		if (param.existsAndNotEmpty("all_done") && "y".equals(param.getString("all_done"))) {
			// When all_done is y the bill has nothing left, so a second step entry sends the
			// client to bill selection and no cache refresh is built.
			currentStep = "select_org_code";
			pdaHtmlVo.addStep(currentStep, currentStep, "select_return_detail", currentStep);
		} else {
			// Otherwise the info boxes and cached detail row are refreshed so the next location
			// scan starts from up-to-date quantities.
			setUpdateCacheComponent(param, pdaHtmlVo);
		}
		PdaUtils.convertToStepVueJsonObj(results, pdaHtmlVo, currentStep, param);
	}

	// 设置信息框和缓存组件
	private void setUpdateCacheComponent(DataRow param, PdaHtmlVo pdaHtmlVo) {

		// 取之前返回的数据来设置历史操作信息
		DataTable mnMdDtTable = param.getObject("eam_mn_md_dt_table", DataTable.class);
		// Reads the first row of the detail table from the previous request; this method expects
		// at least one row there and uses it for purchase order, model and type details.
		DataRow dtTable = mnMdDtTable.get(0);
		// 历史操作信息
		InfoComponent historyInfoComponent = new InfosComponentHandler().build();
		historyInfoComponent
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), param.getString("org_code"))
				.addInfo(messageHelper.get("column.eam_mn_code"), param.getString("eam_mn_code"))
				.addInfo(messageHelper.get("column.store_code"), param.getString("store_code"));

		// The supplier line appears only when sup_code was filled, the same rule the other info
		// boxes follow.
		if (param.existsAndNotEmpty("sup_code"))
			historyInfoComponent.addInfo(messageHelper.get("column.sup_code"), param.getString("sup_code"));

		historyInfoComponent
				.addInfo(messageHelper.get("column.po_code"), dtTable.getString("po_code"))
				.addInfo(messageHelper.get("column.po_seq"), dtTable.getString("po_seq"))
				.addInfo(messageHelper.get("column.storeloc_code"), param.getString("storeloc_code"))
				.addInfo(messageHelper.get("column.eam_model_code"), dtTable.getString("eam_model_code"))
				.addInfo(messageHelper.get("column.eam_return_qty"), param.getString("qty"))
				.addInfo(messageHelper.get("column.eam_model_name"), dtTable.getString("eam_model_name"))
				.addInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type", dtTable.getString("smd_type")), "smd_type");

		// The history box shows what was just saved: bill and store from param, order and model
		// from the old detail row, location and returned qty from this submission.
		pdaHtmlVo.addInfoComponent(historyInfoComponent);

		// 扫描信息
		DataRow eamMnMdDtList = eamMnHdReturnByQtyService.queryMnMdDtReturnByQty(param);
		// The details are queried again because the save just changed the audited completed and
		// open quantities.
		DataTable dataTable = eamMnMdDtList.getObject("eam_mn_md_dt_table", DataTable.class);
		// With no rows left only the history box and success dialog go out; no scan info,
		// recommendation or cache update is added.
		if (dataTable.isEmpty()) {
			return;
		}
		DataRow dtRow = dataTable.get(0);

		// The completed and open quantities are joined as plain text, e.g. 3 and 2 show as "3 /
		// 2".
		InfoComponent scanInfoComponent = new InfosComponentHandler().build();
		scanInfoComponent.setLabel("").setName("scanInfo")
				.appendScanInfo(messageHelper.get("column.eam_model_code"), dtRow.getString("eam_model_code"), "eam_model_code")
				.appendScanInfo(messageHelper.get("column.audit_qty"), dtRow.getString("audit_qty"), "audit_qty")
				.appendScanInfo(messageHelper.get("eam.msg.0063"), dtRow.getString("audit_cmp_qty") + " / " + dtRow.getString("audit_uncmp_qty"), "cmpqty_and_uncmpqty")
				.appendScanInfo(messageHelper.get("column.eam_model_name"), dtRow.getString("eam_model_name"), "eam_model_name")
				.appendScanInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type", dtRow.getString("smd_type")), "smd_type");
		// The fresh table replaces the old one in param so the recommendation call below works on
		// current rows.
		pdaHtmlVo.addInfoComponent(scanInfoComponent);

		// 重新设置当前的明细数据
		param.setObject("eam_mn_md_dt_table", dataTable);
		// 获取推荐信息
		eamMnHdReturnByQtyService.getRecommendInfoScrapByQty(param);
		// 推荐明细或是建议信息
		InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
		// A flag of n shows only the wms.msg.0462 text with an empty label; any other value shows
		// recommend_info under eam.msg.0154.
		scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
		if ("n".equals(dtRow.getString("recommend_info_bool"))) {
			scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommend_info");
		} else {
			scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtRow.getString("recommend_info"), "recommend_info");
		}
		pdaHtmlVo.addInfoComponent(scanRecInfoComponent);

		// 更新缓存
		CacheComponent cacheComponent = new CacheComponent();
		// Both flags are y and the first fresh row is set as the selected row, so the client's
		// cached table and infos follow the new data.
		cacheComponent.setUpdateInfos("y");
		cacheComponent.setUpdateTable("y");
		// 设置选中行
		cacheComponent.setSelectRow(dtRow);
		pdaHtmlVo.setCacheComponent(cacheComponent);
	}

	// 设置提示框
	private void setSuccessDialogComponent(DataRow param, String skipToStep, PdaHtmlVo pdaHtmlVo) {
		// The plain success text is used unless all_done is y, when a formatted message naming the
		// bill replaces it and the skip target becomes select_org_code.
		String msg = messageHelper.get("common.ui.pda.operatesuccess");
		// 判断标记
		if (param.existsAndNotEmpty("all_done") && "y".equals(param.getString("all_done"))) {
			msg = messageHelper.getAsFormat("eam.msg.0248",
					new Object[] { param.getString("eam_mn_code"), messageHelper.get("eam.msg.0415") });
			skipToStep = "select_org_code";
		}
		// 弹框设置
		DialogComponent dialog = new ScanTipComponentHandler().build();
		// After the dialog the client runs skipToStep to the chosen step, scan_storeloc_code by
		// default.
		dialog.setTag("scanTip")
				.setMessage(msg)
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(skipToStep)
				.setCloseTime(2000);
		// The bill code is named for clearing only when the bill is finished, the case that also
		// sends the user back to the selector holding eam_mn_code.
		if (param.existsAndNotEmpty("all_done") && "y".equals(param.getString("all_done"))) {
			dialog.addClearComponent("eam_mn_code");
		}
		pdaHtmlVo.setDialogComponent(dialog);
	}

	// 第六步，录入数量
	private void getPdaHtmlVoByStepInputQty(DataRow param, DataRow results) {
		// A scan form with one required integer box for the return quantity, submitted with enter.
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setBaseData("form", "", "scanForm");
		formComponent.setScanForm("y");

		InputComponent scanInput = new IntComponentHandler().build();
		// The box is prefilled from param qty, so a value from an earlier request reappears.
		scanInput.setBaseDataOverride("int", 
                                    messageHelper.getAsFormat("common.ui.pda.pleaseinput", new Object[] {messageHelper.get("column.eam_return_qty") }), 
                                    "qty")
				.setDefaultValue(param.getObject("qty"))
				.setRequire("y")
				.setFocus("y")
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");
		scanInput.setKeyBoard("y");
		formComponent.addComponent(scanInput);
		// 取获取到的备件库存数据
		DataTable spareNidStockTable = param.getObject("ds_nid_stock", DataTable.class);
		DataRow spareNidStockRow = spareNidStockTable.get(0);
		// 备件条码
		spareNidStockRow.getString("smd_code");

		// 信息框
		DataTable mnMdDtTable = param.getObject("eam_mn_md_dt_table", DataTable.class);
		DataRow dtRow = mnMdDtTable.get(0);
		// 信息框中参数
		BigDecimal auditQty = dtRow.getNumeric("audit_qty");
		BigDecimal auditCmpQty = dtRow.getNumeric("audit_cmp_qty");
		BigDecimal auditUncmpQty = dtRow.getNumeric("audit_uncmp_qty");
		// AppendInfosComponentHandler builds this box, unlike the InfosComponentHandler boxes on
		// the other steps.
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build();
		scanInfoComponent.setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.eam_model_code"), dtRow.getString("eam_model_code"), "eam_model_code")
				.addInfo(messageHelper.get("column.store_code"), param.getString("store_code"), "store_code");
		if (param.existsAndNotEmpty("sup_code"))
			scanInfoComponent.addInfo(messageHelper.get("column.sup_code"), param.getString("sup_code"), "sup_code");
		scanInfoComponent.addInfo(messageHelper.get("column.po_code"), dtRow.getString("po_code"), "po_code")
				.addInfo(messageHelper.get("column.po_seq"), dtRow.getString("po_seq"), "po_seq")
				.addInfo(messageHelper.get("column.audit_qty"), auditQty, "audit_qty")
				.addInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[] { auditCmpQty, auditUncmpQty }),
						"cmpqty_and_uncmpqty")
				.addInfo(messageHelper.get("column.eam_model_name"), dtRow.getString("eam_model_name"), "eam_model_name")
				.addInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type", dtRow.getString("smd_type")), "smd_type")
				.addInfo(messageHelper.get("column.storeloc_code"), param.getString("storeloc_code"), "storeloc_code")
				.addInfo(messageHelper.get("eam.msg.0170"), param.getString("qty"), "spare_qty");

		// 推荐明细或是建议信息
		InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
		scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
		// The recommendation box is added but hidden on this step, since the location and stock
		// are already chosen.
		scanRecInfoComponent.setHide("y");

		// 创建实例
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String lastStep = "";
		// The previous step follows the dispatcher's branch: with a location the stock list came
		// from scan_storeloc_code, without one from scan_smd_code.
		if (param.existsAndNotEmpty("storeloc_code")) {
			lastStep = "scan_storeloc_code";
		} else {
			lastStep = "scan_smd_code";
		}
		String currentStep = "input_quantity";
		String returnStep = "select_spare_nid_stock";
		// 创建步骤
		pdaHtmlVo.addStep(lastStep, currentStep, currentStep, returnStep);

		// 将扫描组件加入到vo对象中
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(scanInfoComponent);
		pdaHtmlVo.addInfoComponent(scanRecInfoComponent);
		setInitButton(pdaHtmlVo, param);

		// Buttons fall to the default case of setInitButton here, showing lastButton and
		// returnButton.
		PdaUtils.convertToStepVueJsonObj(results, pdaHtmlVo, currentStep, param);
	}

	// 第五步，选择备件
	private void getPdaHtmlVoByStepSelectSnidStock(DataRow param, DataRow results) {
		TableComponent smdRecTableComponent = new TableComponentHandler().build();
		// The table name ds_nid_stock is the param key the quantity step later reads the chosen
		// stock from.
		smdRecTableComponent.setBaseData("table", null, "ds_nid_stock");
		// 添加多个列
		smdRecTableComponent.addColModel("smd_code", "n", null, null);
		smdRecTableComponent.addColModel("smd_name", "n", null, null);
		smdRecTableComponent.addColModel("store_code", "n", null, null);
		smdRecTableComponent.addColModel("store_name", "n", null, null);
		smdRecTableComponent.addColModel("storeloc_code", "n", null, null);
		smdRecTableComponent.addColModel("spare_qty", "n", null, null);
		// 请求数据的url
		smdRecTableComponent.setUrl("/eam/eamBillManage/querySpareNidStockReturnByQty");
		// Set the same way as the detail table, so both list steps treat an empty result alike.
		smdRecTableComponent.setNullTableNotToNext("y");

		// 创建实例
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String currentStep = "select_spare_nid_stock";
		String returnStep = "select_org_code";
		// 创建步骤
		pdaHtmlVo.addStep(PdaUtils.getCurrentStep(param), currentStep, currentStep, returnStep);

		// 将扫描组件加入到vo对象中
		pdaHtmlVo.addTableComponent(smdRecTableComponent);
		// Buttons for select_spare_nid_stock are lastButton and nextButton.
		setInitButton(pdaHtmlVo, param);

		PdaUtils.convertToStepVueJsonObj(results, pdaHtmlVo, currentStep, param);
	}

	// 第四步，扫描备件条码
	private void getPdaHtmlVoByStepScanSmdCode(DataRow param, DataRow results) {
		// A required spare barcode box submitted with enter; the dispatcher checks the code at the
		// scan_smd_code case.
		FormComponent formComponent = new FormComponentHandler().build()
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[] { messageHelper.get("column.smd_code") }))
						.setName("smd_code").setRequire("y").setFocus("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		// 信息框
		InfoComponent scanInfoComponent = new InfosComponentHandler().build();
		// Only the location is shown, which on this route is empty because the user skipped it.
		scanInfoComponent.setLabel("").setName("scanInfo")
				.appendScanInfo(messageHelper.get("column.storeloc_code"), param.getString("storeloc_code"), "storeloc_code");

		// 创建实例
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String currentStep = "scan_smd_code";
		String returnStep = "select_org_code";
		// 创建步骤
		pdaHtmlVo.addStep(PdaUtils.getCurrentStep(param), currentStep, currentStep, returnStep);

		// 将扫描组件加入到vo对象中
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(scanInfoComponent);
		setInitButton(pdaHtmlVo, param);

		PdaUtils.convertToStepVueJsonObj(results, pdaHtmlVo, currentStep, param);
	}

	// 第三步，扫描仓位条码
	private void getPdaHtmlVoByStepScanStorelocCode(DataRow param, DataRow results) {
		// Require is n on purpose: leaving the location blank is how the user picks the
		// spare-barcode route.
		FormComponent formComponent = new FormComponentHandler().build()
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[] { messageHelper.get("column.storeloc_code") }))
						.setName("storeloc_code").setRequire("n").setFocus("y")
						.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		// 信息框
		DataTable mnMdDtTable = param.getObject("eam_mn_md_dt_table", DataTable.class);
		// The first detail row of eam_mn_md_dt_table supplies order, model, quantities and the
		// recommendation fields.
		DataRow dtTable = mnMdDtTable.get(0);
		BigDecimal auditQty = dtTable.getNumeric("audit_qty");
		BigDecimal auditCmpQty = dtTable.getNumeric("audit_cmp_qty");
		BigDecimal auditUncmpQty = dtTable.getNumeric("audit_uncmp_qty");
		InfoComponent scanInfoComponent = new InfosComponentHandler().build();
		scanInfoComponent.setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), param.getString("org_code"))
				.addInfo(messageHelper.get("column.eam_mn_code"), param.getString("eam_mn_code"))
				.addInfo(messageHelper.get("column.store_code"), param.getString("store_code"), "store_code");

		if (param.existsAndNotEmpty("sup_code"))
			scanInfoComponent.addInfo(messageHelper.get("column.sup_code"), param.getString("sup_code"), "sup_code");

		scanInfoComponent.addInfo(messageHelper.get("column.po_code"), dtTable.getString("po_code"), "po_code")
				.addInfo(messageHelper.get("column.po_seq"), dtTable.getString("po_seq"), "po_seq")
				.addInfo(messageHelper.get("column.eam_model_code"), dtTable.getString("eam_model_code"), "eam_model_code")
				.addInfo(messageHelper.get("column.audit_qty"), auditQty, "audit_qty")
				.addInfo(messageHelper.get("eam.msg.0063"), messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[] { auditCmpQty, auditUncmpQty }),
						"cmpqty_and_uncmpqty")
				.addInfo(messageHelper.get("column.eam_model_name"), dtTable.getString("eam_model_name"), "eam_model_name")
				.addInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type", dtTable.getString("smd_type")), "smd_type");

		// 推荐明细或是建议信息
		InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
		scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
		// Same rule as the cache refresh: n shows the wms.msg.0462 text, else recommend_info.
		if (dtTable.getString("recommend_info_bool").equals("n")) {
			scanRecInfoComponent.addInfo("", messageHelper.get("wms.msg.0462"), "recommend_info");
		} else {
			scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"), "recommend_info");
		}

		// 创建实例
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String currentStep = "scan_storeloc_code";
		// 创建步骤
		pdaHtmlVo.addStep(PdaUtils.getCurrentStep(param), currentStep, "scan_smd_code", "select_org_code");

		// 将扫描组件加入到vo对象中
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(scanInfoComponent);
		pdaHtmlVo.addInfoComponent(scanRecInfoComponent);
		// Buttons for this step are returnButton and skipButton.
		setInitButton(pdaHtmlVo, param);

		PdaUtils.convertToStepVueJsonObj(results, pdaHtmlVo, currentStep, param);
	}


	// 第二步，选择明细
	private void getPdaHtmlVoBySelectScrapDetail(DataRow param, DataRow results) {
		TableComponent mdDtTableComp = new TableComponentHandler().build();
		// The table name eam_mn_md_dt_table is the param key later steps read the chosen detail
		// row from.
		mdDtTableComp.setBaseData("table", null, "eam_mn_md_dt_table");
		
		// 添加列
		mdDtTableComp.addColModel("org_code", "y", null, null);

		mdDtTableComp.addColModel("eam_model_code", "n", null, null);
		mdDtTableComp.addColModel("eam_model_name", "n", null, null);
		mdDtTableComp.addColModel("po_code", "n", null, null);
		mdDtTableComp.addColModel("po_seq", "n", null, null);

		mdDtTableComp.addColModel("audit_qty", "n", null, null);
		mdDtTableComp.addColModel("audit_cmp_qty", "n", null, null);
		mdDtTableComp.addColModel("audit_uncmp_qty", "n", null, null);

		// Rows come from this URL; the listed columns give the model, order line and audited,
		// completed and open quantities.
		mdDtTableComp.setUrl("/eam/eamBillManage/queryMnMdDtReturnByQty");
		mdDtTableComp.setNullTableNotToNext("y");

		// 查询表格为空的提示信息
		String msg = messageHelper.getAsFormat("eam.msg.0238", new Object[] { param.getString("eam_mn_code"), messageHelper.get("eam.msg.0415") });
		// Shown when the query returns nothing, formatted with the selected bill code.
		mdDtTableComp.setNullDataMessage(msg);

		// 创建实例
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String currentStep = "select_return_detail";
		String returnStep = "select_org_code";

		// 创建步骤
		pdaHtmlVo.addStep(PdaUtils.getCurrentStep(param), currentStep, currentStep, returnStep);

		pdaHtmlVo.addTableComponent(mdDtTableComp);

		// 创建按钮
		setInitButton(pdaHtmlVo, param);

		PdaUtils.convertToStepVueJsonObj(results, pdaHtmlVo, currentStep, param);
	}

	// 第一步，选择单据
	private void getPdaHtmlVoBySelectBill(DataRow param, DataRow results) {
		// The form collects org (defaulted from authorityHelper), store and return bill, plus
		// hidden store_name and sup_code; sup_code is what later info boxes test before showing a
		// supplier line.
		FormComponent formComponent = new FormComponentHandler()
				.build().addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.org_code")).setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
						.setRequire("y")
						.setValueType("s")).addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.store_code")).setName("store_code")
						.setSelectorCode("bs_store")
						.setRequire("y")
						.setValueType("s")).addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.get("column.store_name")).setName("store_name")
						.setHide("y")
						.setRequire("n")).addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.eam_mn_code")).setName("eam_mn_code")
						.setSelectorCode("eam_mn_hd_return_by_qty")).addComponent(new TextBoxComponentHandler()
						.build().setLabel(messageHelper.get("column.sup_code")).setName("sup_code")
						.setHide("y"));

		// 创建实例
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		// This screen is used for the start request and as the return target of every later step.
		String currentStep = "select_org_code";
		String nextStep = "select_return_detail";
		// 创建步骤
		pdaHtmlVo.addStep(currentStep, currentStep, nextStep, currentStep);

		// 将扫描组件加入到vo对象中
		pdaHtmlVo.setFormComponent(formComponent);
		setInitButton(pdaHtmlVo, param);

		PdaUtils.convertToStepVueJsonObj(results, pdaHtmlVo, currentStep, param);
	}

	// 设置隐藏或显示的按钮
	private void setInitButton(PdaHtmlVo pdaHtmlVo, DataRow param) {
		// The step is read from pdaHtmlVo, so every caller must run addStep first.
		String currentStep = pdaHtmlVo.getStepModel().getCurrentStep();
		// 按当前步骤设置按钮
		switch(currentStep) {
			// All six buttons are created only on the bill step with just nextButton visible;
			// later steps toggle them by name, so those names must match the ones created here.
			case "select_org_code":
				pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
						 .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("select_scrap_bill_btn")
									        .setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
						 .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
						 .addButtonComponent(new ButtonComponent("button").setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y").setTrigger("click")
									        .setAfterToolBtnFn("skipToStep").setSkipToStep("select_return_detail"))
				         .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip")).setName("skipButton").setHide("y"))
						 .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"));
				break;
			// Its position before other cases does not affect matching; it covers scan_smd_code
			// and input_quantity, and break stops fall-through.
			default:
				pdaHtmlVo.addShowButtonComponent("lastButton", "returnButton");
				break;
			case "select_return_detail":
				pdaHtmlVo.addShowButtonComponent("nextButton", "refreshButton", "select_scrap_bill_btn");
				break;
			case "scan_storeloc_code":
				pdaHtmlVo.addShowButtonComponent("returnButton", "skipButton");
				break;
			case "select_spare_nid_stock":
				pdaHtmlVo.addShowButtonComponent("lastButton", "nextButton");
				break;
		}
	}

}
