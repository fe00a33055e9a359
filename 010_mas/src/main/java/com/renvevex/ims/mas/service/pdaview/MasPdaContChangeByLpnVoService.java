/*
 * Drives a step-by-step PDA (handheld scanner) screen flow for changing containers by scanning LPN
 * codes. contChangeByLpn reads the step name posted in params, runs the matching
 * MasContChangeByLpnService checks or save, then builds a PdaHtmlVo for the next screen (forms,
 * detail table, info panels, buttons, dialogs) and converts it into result. The flow runs from
 * start to select_store_code to select_cont_dt_table to scan_lpn, and scan_lpn repeats for each
 * scanned code. A ClientConfirmException thrown by any check is returned as a confirmation
 * response instead of a screen. getContChangeDtLpn serves the detail table's URL with a 50-row
 * cap.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.contchangemanage.MasContChangeByLpnService;
import com.renvevex.ims.common.service.mas.contchangemanage.MasContChangeService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按托盘号(LPN)扫描的容器变更PDA页面.
 */
public class MasPdaContChangeByLpnVoService extends BaseService {

	/**
	 * Turns the stored cont_change_type code into its display name in both the scan and history
	 * info panels.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Runs the per-step validation and the save for scanned LPNs.
	 */
	@Autowired
	private MasContChangeByLpnService masContChangeByLpnService;
	/**
	 * Backs the detail-table query used by getContChangeDtLpn.
	 */
	@Autowired
	private MasContChangeService masContChangeService;

	/**
	 * The step name in params picks which checks run and which screen is written into result. An
	 * unrecognised step leaves result untouched and returns it as it is.
	 */
	public DataRow contChangeByLpn(DataRow params, DataRow result) {
		// The step comes from the client request and must not be null, because a switch on a null
		// String throws NullPointerException.
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep) {
			case "start":
				// 页面初始化
				getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_store_code":
				// 选择仓库
				masContChangeByLpnService.checkStoreCode(params);
				getPdaHtmlVoToStepContDtTable(params, result);
				break;
			case "select_cont_dt_table":
				// The store code is checked again on this step, before the change header and its
				// detail are validated, and only then is the scan screen built.
				masContChangeByLpnService.checkStoreCode(params);
				// 校验移动类型和物料移动详情
				masContChangeByLpnService.checkContChangeAndDt(params);
				getPdaHtmlVoByScanLpn(params, result);
				break;
			case "scan_lpn":
				// 校验移动类型和物料移动详情
				masContChangeByLpnService.checkContChangeAndDt(params);
				// The order matters: the change and detail are checked first, then the LPN, and
				// saveData runs only if neither check has thrown.
				masContChangeByLpnService.checkLpn(params);
				masContChangeByLpnService.saveData(params);
				// The flag is read after saveData has run. When it is "y", the flow returns to the
				// start screen with a success tip instead of the end screen.
				if (params.existsAndNotEmpty("doc_lpn_is_comp")) {
					// 当前lpn对应的物料明细，有lpn的已经全部移动完毕
					if ("y".equals(params.getString("doc_lpn_is_comp"))) {
						// 返回首页
						getPdaHtmlVoByStartStep(params, result);
						break;
					}
				}
				// If the document is not complete, unCmpQtyIsZero runs before the end screen is
				// built, so any confirmation it raises replaces that screen.
				masContChangeByLpnService.unCmpQtyIsZero(params);
				getPdaHtmlVoByStepEnd(params, result);
				break;
			default:
				break;
			}
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		return result;
	}

	/**
	 * 页面初始化或选择单据完成
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		// The organisation selector defaults to the value from
		// authorityHelper.getDefOrgCode("select"). Store name is a read-only span marked as not
		// required.
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.org_code")).setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.store_code")).setName("store_code")
						.setSelectorCode("bs_store"))
				.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.store_name"))
						.setName("store_name").setRequire("n"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.cont_change_code")).setName("cont_change_code")
						.setSelectorCode("mas_cont_change"));
		PdaHtmlVo vo = new PdaHtmlVo();
		// Although this screen is built for the start step, it is registered under
		// select_store_code, which is the dispatcher case that checks the store and opens the
		// detail table.
		String currentStep = "select_store_code";
		String nextStep = "scan_lpn";
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		setButtonComponent(vo, params);
		// When this method is reached from scan_lpn with doc_lpn_is_comp set to "y", a success tip
		// shows for 2000 ms, jumps to select_store_code and clears cont_change_code. Without the
		// flag, no dialog is added.
		if (params.existsAndNotEmpty("doc_lpn_is_comp")) {
			// 当前lpn对应的物料明细，有lpn的已经全部移动完毕
			if ("y".equals(params.getString("doc_lpn_is_comp"))) {
				vo.setDialogComponent(
						new ScanTipComponentHandler().build().setTag("scanTip")
								.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
								.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
								.addClearComponent("cont_change_code").setCloseTime(2000));
			}
		}

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 设置按钮权限.
	 * 
	 * @param vo
	 * @param params
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		// The buttons depend on the step name already stored on vo, so addStep must be called
		// before this method. Each caller in this class does so.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		// Only this step creates the full set of six named buttons. The later steps just list
		// which of those names to show.
		case "select_store_code":
			// 选择仓库
			vo.addButtonComponent(
					new ButtonComponentHandler().build().setLabel(messageHelper.get("mas.msg.0504"))
							.setName("select_store_code".toString()).setHide("y").setTrigger("click")
							.setAfterToolBtnFn("skipToStep").setSkipToStep("select_store_code"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.skip")).setName("skipButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"));
			break;
		case "select_cont_dt_table":
			// The detail-table screen shows refresh, select_store_code and next.
			vo.addShowButtonComponent("refreshButton", "select_store_code", "nextButton");
			break;
		case "scan_lpn":
			// 扫描托盘号
			vo.addShowButtonComponent("returnButton", "skipButton");
			break;
		}
	}

	/**
	 * 进入物料移动详情选择页面
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoToStepContDtTable(DataRow params, DataRow result) {

		// Rows load from the getContChangeDtLpn URL, with the column list running from org_code to
		// cont_desc. setNullTableNotToNext("y") and the wms.msg.0050 message cover a query that
		// returns no rows.
		TableComponent contChangeDtTable = new TableComponentHandler().build().setName("mas_cont_change_dt_table")
				.setLabel(messageHelper.get("mas.msg.0509"))
				.addColModel("org_code", "y", null, null)
				.addColModel("cont_change_code", "y", null, null)
				.addColModel("seq", "y", null, null)
				.addColModel("cont_code", "n", null, null)
				.addColModel("cont_change_qty", "n", null, null)
				.addColModel("cmp_qty", "n", null, null)
				.addColModel("uncmp_qty", "n", null, null)
				.addColModel("cont_name", "n", null, null)
				.addColModel("cont_desc", "n", null, null)
				.setNullTableNotToNext("y").setNullDataMessage(messageHelper.get("wms.msg.0050"))
				.setUrl("mas/masContChangeManage/getContChangeDtLpn");

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_cont_dt_table";
		// The previous step is taken from the request, scan_lpn follows, and select_store_code is
		// passed as the last step name.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_store_code");
		vo.addTableComponent(contChangeDtTable);

		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描托盘号.
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByScanLpn(DataRow params, DataRow result) {

		// Binding counts as on only when bind_storeloc is present, non-empty and exactly "y".
		boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y"
				.equals(params.getString("bind_storeloc"));

		String def = isForBindStoreloc ? "y" : "n";
		PdaHtmlVo vo = new PdaHtmlVo();

		// 表单
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("common.ui.pda.lpnqrcode")))
						.setName("lpn_qrcode").setRequire("y").setFocus("y").setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep").setBlind("n"));

		// Info扫描
		InfoComponent scanInfoComponent = getInfoComponent(params);
		// The scan panel shows the header, quantity, store and container values taken from params,
		// with blanks wherever a key is missing.
		vo.addInfoComponent(scanInfoComponent);
		String currStep = "scan_lpn";
		// scan_lpn is passed as both the current and the following step, and select_cont_dt_table
		// as the last argument. Pressing enter in lpn_qrcode triggers submitNextStep.
		vo.addStep(PdaUtils.getCurrentStep(params), currStep, currStep, "select_cont_dt_table");
		vo.setFormComponent(formComponent);

		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currStep, params);
	}

	/**
	 * 移动完成，提示是否完成，是否继续..
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		// Builds the screen shown after an LPN is saved while the document still has unmoved
		// lines.
		PdaHtmlVo vo = new PdaHtmlVo();

		String currentStep = "scan_lpn";

		String nextStep = currentStep;
		String firstStep = "select_store_code";
		// With binding on, lastButton is shown alongside select_store_code. Otherwise only
		// select_store_code is shown.
		if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) {
			nextStep = "scan_lpn";
			vo.addShowButtonComponent("select_store_code", "lastButton");
		} else {
			vo.addShowButtonComponent("select_store_code");
		}

		vo.addStep(currentStep, currentStep, nextStep, firstStep);

		// The dialog is pointed at nextStep, which is scan_lpn on both branches. The history panel
		// is added before the scan panel.
		setSuccessDialogComponent(params, nextStep, vo);
		setHistoryInfoComponent(params, vo);

		boolean isBindToStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y"
				.equals(params.getString("bind_storeloc"));

		InfoComponent scanInfoComponent = getInfoComponent(params);
		vo.addInfoComponent(scanInfoComponent);


		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * The currentStep parameter receives the step that the success dialog skips to.
	 */
	private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo) {
		Params tempData = new Params();

		// 绑定库位时需记录目标库位
		boolean isBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y"
				.equals(params.getString("bind_storeloc"));
		// With binding on, the flag and the target to_storeloc_code are attached to the dialog
		// through setTempData.
		if (isBindStoreloc) {
			tempData.setString("bind_storeloc", "y");
			tempData.setString("to_storeloc_code", params.getString("to_storeloc_code"));
		}

		// On success, both the lpn_qrcode and new_pack_lpn_qrcode inputs are cleared.
		vo.setDialogComponent(new ScanTipComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep).addClearComponent("lpn_qrcode", "new_pack_lpn_qrcode")
				.setTempData(tempData));
	}

	/**
	 * 最后操作信息.
	 * 
	 * @param params
	 * @param vo
	 */
	private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		// Requires bs_lpn_stock and mas_cont_change_dt_table objects in params. The container
		// code, LPN and quantity lines come from the stock row's mtrl_code, lpn and lpn_qty
		// fields.
		DataRow lpnStockDataRow = params.getObject("bs_lpn_stock", DataRow.class);
		DataTable selectTable = params.getObject("mas_cont_change_dt_table", DataTable.class);
		selectTable.get(0);
		InfoComponent historyInfoComponent = new InfosComponentHandler()
				.build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.cont_change_code"), params.getString("cont_change_code"),
						"cont_change_code")
				.addInfo(messageHelper.get("column.cont_change_type"),
						columnMapHelper.getColumnValueName("cont_change_type",
								params.getString("cont_change_type")),
						"cont_change_type")
				.addInfo(messageHelper.get("column.cont_code"), lpnStockDataRow.getString("mtrl_code"),
						"cont_code")
				.addInfo(messageHelper.get("column.lpn"), lpnStockDataRow.getString("lpn"), "lpn")
				.addInfo(messageHelper.get("column.lpn_qty"), lpnStockDataRow.getString("lpn_qty"),
						"lpn_qty")
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"),
						"store_code")
				.addInfo(messageHelper.get("column.store_name"), params.getString("store_name"),
						"store_name");

		// The storage location line is added only when storeloc_code is present and non-empty.
		if (params.existsAndNotEmpty("storeloc_code")) {
			historyInfoComponent.addInfo(messageHelper.get("column.storeloc_code"),
					params.getObject("storeloc_code"), "storeloc_code");
		}
		// Looks up the bs_mtrl row using the LPN stock row. Its mtrl_name and mtrl_desc are shown
		// as the container name and description.
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", lpnStockDataRow, 1L);
		historyInfoComponent.addInfo(messageHelper.get("column.cont_name"),
				mtrlRow.getObject("mtrl_name"), "cont_name");
		historyInfoComponent.addInfo(messageHelper.get("column.cont_desc"),
				mtrlRow.getObject("mtrl_desc"), "cont_desc");
		vo.addInfoComponent(historyInfoComponent);
	}

	private InfoComponent getInfoComponent(DataRow params) {
		// org_code is read directly, while every other line uses getStringOrDef with an
		// empty-string default, so a missing key shows a blank value.
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
		scanInfoComponent.addInfo(messageHelper.get("column.cont_change_code"),
				DataRowUtils.getStringOrDef(params, "cont_change_code", ""), "cont_change_code")
				.addInfo(messageHelper.get("column.cont_change_type"), columnMapHelper.getColumnValueName("cont_change_type",
						params.getString("cont_change_type")), "cont_change_type")
		.addInfo(messageHelper.get("column.cont_code"), DataRowUtils.getStringOrDef(params, "cont_code", ""), "cont_code")
				.addInfo(messageHelper.get("mas.msg.0802"), DataRowUtils
								.getStringOrDef(params, "change_and_uncmp_qty", ""), "change_and_uncmp_qty")
				.addInfo(messageHelper.get("column.store_code"), DataRowUtils.getStringOrDef(params, "store_code", ""),
						"store_code")
				.addInfo(messageHelper.get("column.store_name"), DataRowUtils.getStringOrDef(params, "store_name", ""),
						"store_name");
		scanInfoComponent.addInfo(messageHelper.get("column.cont_name"), DataRowUtils.getStringOrDef(params,
				"cont_name", ""), "cont_name")
				.addInfo(messageHelper.get("column.cont_desc"), DataRowUtils.getStringOrDef(params, "cont_desc", ""),
						"cont_desc");
		return scanInfoComponent;
	}


	/**
	 * 获得移动移动详情.
	 * 
	 * @param params
	 * @return
	 */
	public DataRow getContChangeDtLpn(DataRow params) {
		// The 50-row limit is added to params only for this query and removed afterwards, so the
		// caller's params no longer carry max_top once the method returns.
		params.setInt("max_top", 50);
		DataRow result = masContChangeService.getContChangeDtLpn(params);
		params.remove("max_top");
		return result;
	}

}
