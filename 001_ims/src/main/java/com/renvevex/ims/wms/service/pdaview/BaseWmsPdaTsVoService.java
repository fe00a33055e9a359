/*
 * Builds the PDA screens for a multi-step ts flow keyed by ts_code and turns operator input into
 * the next screen. saveBySwhTs is the dispatcher: it reads the current step from params, runs
 * checks through WmsTsInitByLpnService, picks the next step, and calls one of the
 * getPdaHtmlVoBy... builders. Each builder assembles a PdaHtmlVo from a form, an info component
 * and buttons, then writes it into result with PdaUtils.convertToStepVueJsonObj. All state travels
 * in the params DataRow, which both this class and the service read and write, so the order of
 * calls matters. Info panels are filled afterwards by refreshTsInfo through getTsInfoUrl, and
 * getPdaHtmlVoByStepEnd builds the summary and dialog shown after a save.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsInitByLpnService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsReplayByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.BaseComponent;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BaseWmsPdaTsVoService extends BaseWmsPdaVoService {
	/**
	 * Used only by sendLightOffApi, which logs a failed call here instead of letting the exception
	 * reach its caller.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * One string with three roles: the params key holding the chosen material row (written by
	 * getTsInfo, read by clearParamsCacheByStep), a step name handled by saveBySwhTs and
	 * setButtonComponentAfter, and the table step name given to step models and skip components.
	 * Changing it changes all three at once.
	 */
	protected static final String SELECT_TS_MTRL_ROW = "select_ts_mtrl_row";

	@Autowired
	protected ColumnMapHelper columnMapHelper;

	@Autowired
	protected WmsTsInitByLpnService wmsTsInitByLpnService;
	@Autowired
	protected WmsTsReplayByLpnService wmsTsReplayByLpnService;

	/**
	 * Lists the params keys dropped when the operator steps back. It includes "name" and "label",
	 * which saveBySwhTs sets before each device-scan screen, and the computed count fields.
	 * Subclasses can override it to drop more or fewer keys.
	 */
	protected Collection<String> getRemoveColumnsList() {
		return Arrays.asList("qrcode_code", "mtrl_desc", "mtrl_name", "lpn_qty", "_stat_values_in_ts_stat",
				"tss_code", "tss_type", "name", "label", "should_ts_total_count",
				"already_ts_total_count", "not_ts_total_count", "ts_lpn_data_table", "ts_mtrl_lpn_stock_table", "ts_lpn_stock_table");
	}

	/**
	 * 界面上一步操作所需要清空的缓存信息
	 *
	 * @param result 返回结果
	 */
	protected void clearParamsCacheByStep(DataRow result) {
		// Works on the nested pda_data row, not on the top level of result.
		DataRow params = result.getObject("pda_data", DataRow.class);
		// The list is copied into an ArrayList so the list passed to the base class is modifiable,
		// unlike the fixed-size list that Arrays.asList returns.
		List<String> removeColumnsList = new ArrayList<>(getRemoveColumnsList());
		super.clearParamsCacheByRemoveColumns(params, removeColumnsList);

		// Both keys must be non-empty, otherwise the material table is left as it is. When both
		// are set, the table is cut back to the one row chosen earlier. For example, a five-row
		// ts_mtrl_data_table becomes a single row equal to the saved selection.
		if (params.existsAndNotEmpty(SELECT_TS_MTRL_ROW) && params.existsAndNotEmpty("ts_mtrl_data_table")) {
			DataTable dsTsMtrl = params.getObject("ts_mtrl_data_table", DataTable.class);
			dsTsMtrl.clearRows();
			DataRow selectRow = params.getObject(SELECT_TS_MTRL_ROW, DataRow.class);
			// Adds a new row object filled from the saved selection, rather than the object stored
			// under SELECT_TS_MTRL_ROW itself.
			dsTsMtrl.add((DataRowImpl) DataRowImpl.create().addAll(selectRow));
		}
	}

	/**
	 * Fills the first form. The org selector starts at the user's default org from
	 * authorityHelper, the ts_code selector uses the wms_ts_hd_pda list, and both are required.
	 * ts_name is a visible span.
	 */
	protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
		formComponent.setLabel("")
				.setName("selectBillForm")
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
						.setRequire("y")
						.setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.ts_code"))
						.setName("ts_code")
						.setDefaultValue("")
						.setSelectorCode("wms_ts_hd_pda")
						.setRequire("y")
						.setValueType("s"))
				.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.ts_name"))
						.setName("ts_name")
						.setHide("n"));
	}

	@Override
	protected void getPdaHtmlVoByStepScanLpn(PdaStepModel stepModel, DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(getFormComponentByStepScanLpn(params));

		CheckBoxComponent rudeModel = new CheckBoxComponentHandler().build();
		// The checkbox is named rude_model and carries the value "y". saveBySwhTs and
		// getPdaHtmlVoByStepEnd compare params rude_model with "y" to switch between
		// input_lpn_count and input_qty.
		rudeModel.setBaseData("checkbox", "", "rude_model");
		rudeModel.addParams("y", messageHelper.get("wms.msg.0239"), "y");

		int lpType = params.getInt("lp_type");

		// The rude_model checkbox is offered only when lp_type is 2 and ts_way is 1. In every
		// other case the screen has just the scan field.
		if (2 == lpType && 1 == params.getInt("ts_way")) {
			formComponent.addComponent(rudeModel);
		}

		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		getInfoComponentByStepScanLpn(scanInfoComponent, params);

		PdaHtmlVo vo = new PdaHtmlVo();

		// 存在多种盘点方式时，上一步返回到选择盘点方式
		if (params.existsAndNotEmpty("swh_ts_way")) {
			DataTable dsTsWay = wmsTsInitByLpnService.getTsWay(params);
			// With one ts way or none, the last step set by the caller stays in place. For
			// example, saveBySwhTs sets it to the step just submitted.
			if (dsTsWay.size() > 1) {
				stepModel.setLastStep("select_ts_way");
			}
		}
		// The step model must be on vo before setButtonComponent runs, because the button
		// overrides here, such as setButtonComponentAfter, read the current step from vo.
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setOtherVoInfoByStepScanLpn(vo, params);
		setButtonComponent(vo, params);

		// Writes the finished vo into result under the step model's current step, together with
		// params.
		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	/**
	 * Builds the material-selection table bound to ts_mtrl_data_table. Its rows are fetched from
	 * getTsMtrlTableUrl rather than passed in. When that query returns nothing, the message from
	 * getTsMtrlTableNullDataMsg, formatted with ts_code, is configured for display.
	 */
	protected void getPdaHtmlVoByShowTsMtrlTable(PdaStepModel stepModel, DataRow params, DataRow result) {
		TableComponent tableComponent = new TableComponentHandler().build();
		tableComponent.setBaseData("table", messageHelper.get("wms.msg.0240"), "ts_mtrl_data_table");
		tableComponent.addColModel("org_code", "y", null, null);
		tableComponent.addColModel("mtrl_code", "n", null, null);
		tableComponent.addColModel("store_code", "n", null, null);
		tableComponent.addColModel("mtrl_name", "n", null, null);
		tableComponent.addColModel("mtrl_desc", "n", null, null);
		tableComponent.addColModel("store_name", "n", null, null);
		tableComponent.setUrl(getTsMtrlTableUrl());
		tableComponent.setMultiSelect(null);
		tableComponent.setNullTableNotToNext("n");
		tableComponent.setNullDataMessage(getTsMtrlTableNullDataMsg(params));

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(stepModel);
		vo.addTableComponent(tableComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	@Override
	protected void setButtonByStepSelectBill(PdaHtmlVo vo, DataRow params) {
		// The base buttons are kept, and a hidden scan_ctu_back_lpn button is added that submits
		// and jumps to that step. setButtonByStepScanLpn later makes it visible by name through
		// addShowButtonComponent when ctu_out_lpn_point_table is non-empty.
		super.setButtonByStepSelectBill(vo, params);
		// 隐藏按钮，用于跳转到扫描CTU回库LPN步骤
		List<ButtonComponent> buttonComponents = vo.getButtonComponents();
		buttonComponents.add(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("bs.msg.1092"))
				.setName("scan_ctu_back_lpn")
				.setHide("y")
				.setTrigger("click")
				.setAfterToolBtnFn("submitNextStep")
				.setSkipToStep("scan_ctu_back_lpn"));
	}

	@Override
	protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
		super.setButtonComponentAfter(vo, params);
		String currentStep = vo.getStepModel().getCurrentStep();
		// Picks the visible buttons by step after the base class has run. A step not listed keeps
		// only what the base class showed. For example, scan_storeloc_code shows skip and return
		// but no last button.
		switch (currentStep) {
			case "select_ts_mtrl_row":
				vo.addShowButtonComponent("select_bill", "refreshButton", "nextButton");
				break;
			case "input_lpn_count":
			case "scan_light_shelf_code":
			case "scan_smart_tower_code":
			case "scan_pickdesk_code":
			case "input_ctu_lpn_count":
			case "scan_ctu_back_lpn":
				vo.addShowButtonComponent("lastButton", "returnButton");
				break;
			case "scan_storeloc_code":
				vo.addShowButtonComponent("skipButton", "returnButton");
				break;
			case "select_ts_way":
				vo.addShowButtonComponent("nextButton", "skipButton", "returnButton");
				break;
			case "select_color_code":
				vo.addShowButtonComponent("lastButton", "nextButton", "returnButton");
				break;
			default:
				break;
		}
	}

	/**
	 * Endpoint that loads the material table. Subclasses override it to point the same screen at
	 * another query.
	 */
	protected String getTsMtrlTableUrl() {
		return "/wms/wmsTakeStockManage/pdaTsInit/queryTsMtrl";
	}

	/**
	 * Message shown when the material table comes back empty, formatted with the current ts_code.
	 */
	protected String getTsMtrlTableNullDataMsg(DataRow params) {
		return messageHelper.getAsFormat("wms.msg.0244", params.getString("ts_code"));
	}

	@Override
	protected BaseComponent getFormComponentByStepInputQty(DataRow params) {
		// A fresh row is passed to the base builder instead of params, so it sees only label, name
		// and default_value. The field is named ts_qty and starts at the scanned lpn_qty.
		DataRow componentParams = new DataRowImpl();
		componentParams.setString("label", messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg.0241")));
		componentParams.setString("name", "ts_qty");
		componentParams.setString("default_value", params.getString("lpn_qty"));
		return super.getFormComponentByStepInputQty(componentParams);
	}

	@Override
	protected void getInfoComponentByStepScanLpn(InfoComponent infoComponent, DataRow params) {
		// The panel content is not built here. It is fetched from getTsInfoUrl, whose path ends in
		// refreshTsInfo like the method below.
		infoComponent.setUrl(getTsInfoUrl());
	}

	protected String getTsInfoUrl() {
		return "wms/wmsTakeStockManage/pdaTsInit/refreshTsInfo";
	}

	/**
	 * Rebuilds the info panel for the current step. On input_qty and input_lpn_count it recounts
	 * and shows the input panel. On other steps it takes mtrl_code and store_code from the first
	 * material row, recounts, and when nothing is left uncounted it moves on to the first row of a
	 * fresh material query. Example: if not_ts_total_count comes back 0, the next material's codes
	 * replace the current ones and the counts are fetched again, so the panel already shows the
	 * next material.
	 */
	public DataRow refreshTsInfo(DataRow params) {
		DataRow result = DataRowImpl.create();
		PdaHtmlVo vo = new PdaHtmlVo();
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo");

		String currentStep = PdaUtils.getCurrentStep(params);
		if ("input_qty".equals(currentStep) || "input_lpn_count".equals(currentStep)) {
			getTsTotalCountByTsCodeWithStoreMtrl(params);
			getInputQtyInfoComponent(scanInfoComponent, params);
		} else {
			if (params.existsAndNotEmpty("ts_mtrl_data_table")) {
				DataTable selectDsTsMtrl = params.getObject("ts_mtrl_data_table", DataTable.class);
				// Only the first row is read. clearParamsCacheByStep and the selection table leave
				// a single chosen row there.
				DataRow selectDrTsMtrl = selectDsTsMtrl.get(0);

				params.setString("mtrl_code", selectDrTsMtrl.getString("mtrl_code"));
				params.setString("store_code", selectDrTsMtrl.getString("store_code"));

				getTsTotalCountByTsCodeWithStoreMtrl(params);
				// The count is read after getTsTotalCountByTsCodeWithStoreMtrl, because that call
				// writes the totals into params.
				long notTsTotal = params.getLong("not_ts_total_count");
				if (notTsTotal == 0) {
					DataTable dsTsMtrl = getTsMtrlTable(params);
					// If the fresh query is empty, params keep the finished material's codes and
					// counts.
					if (dsTsMtrl.isNotEmpty()) {
						DataRow drNextMtrl = dsTsMtrl.get(0);
						params.setString("mtrl_code", drNextMtrl.getString("mtrl_code"));
						params.setString("store_code", drNextMtrl.getString("store_code"));
						getTsTotalCountByTsCodeWithStoreMtrl(params);
					}
				}
			} else {
				// With no material chosen, these keys are set to null so values left from earlier
				// steps do not show in the panel.
				params.setNull(new String[]{"mtrl_code", "mtrl_name", "mtrl_desc", "store_code", "storeloc_codes", "already_ts_total_count", "not_ts_total_count"});
			}
			getTsDetailInfoComponent(scanInfoComponent, params);

			// The storeloc line is added only on scan_mtrl_code, and only when mg_types does not
			// contain 1.
			if ("scan_mtrl_code".equals(currentStep) && !isMgTypeLpn(params)) {
				scanInfoComponent.appendScanInfo(messageHelper.get("column.storeloc_code"), getStringOrDefaultBlank(params, "storeloc_code"), "storeloc_code");
			}
		}

		vo.addInfoComponent(scanInfoComponent);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
		return result;
	}

	/**
	 * Delegates to the service, which writes the totals, such as already_ts_total_count and
	 * not_ts_total_count, back into params for the callers to read.
	 */
	protected void getTsTotalCountByTsCodeWithStoreMtrl(DataRow params) {
		wmsTsInitByLpnService.getTsTotalCountByTsCodeWithStoreMtrl(params);
	}

	protected DataTable getTsMtrlTable(DataRow params) {
		// The service returns a wrapper row. Only its ts_mtrl_data_table entry is used.
		DataRow result = wmsTsInitByLpnService.queryTsInitMtrlTable(params);
		return result.getObject("ts_mtrl_data_table", DataTable.class);
	}

	@Override
	protected void setButtonByStepScanLpn(PdaHtmlVo vo, DataRow params) {
		// 按塔盘点时
		if (params.existsAndNotEmpty("swh_ts_way")) {
			// The hidden scan_ctu_back_lpn button added in setButtonByStepSelectBill is shown only
			// while ctu_out_lpn_point_table has content. Without swh_ts_way there is no last
			// button on this step.
			if (params.existsAndNotEmpty("ctu_out_lpn_point_table")) {
				vo.addShowButtonComponent("lastButton", "skipButton", "returnButton", "scan_ctu_back_lpn");
			} else {
				vo.addShowButtonComponent("lastButton", "skipButton", "returnButton");
			}
		} else {
			vo.addShowButtonComponent("skipButton", "returnButton");
		}
	}

	@Override
	protected void getInfoComponentByStepInputQty(InfoComponent infoComponent, DataRow params) {
		// The input-quantity panel is loaded from the same refreshTsInfo endpoint, which switches
		// on the current step.
		infoComponent.setUrl(getTsInfoUrl());
	}

	/**
	 * Builds the panel for input_qty and input_lpn_count. The org and ts codes come first; the lpn
	 * line is placed before mtrl_code only when mg_types contains 1. Storeloc and lotno appear
	 * only in the other case, and the swh details are appended last.
	 */
	private void getInputQtyInfoComponent(InfoComponent infoComponent, DataRow params) {
		infoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.ts_code"), params.getString("ts_code"), "ts_code");
		if (isMgTypeLpn(params)) {
			infoComponent.addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"), "lpn")
					.setLastInfoBefore("mtrl_code");
		}
		infoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
				.addInfo(messageHelper.getColumn("store_code"), params.getString("store_code"), "store_code");
		infoComponent.addInfo(messageHelper.get("bs.msg.1086"), params.getString("storeloc_codes"), "storeloc_codes");

		// Because && binds tighter than ||, this is true when ts_way is not 1, or when ts_way is 1
		// and lp_type is present and not 2. Example: ts_way 1 with lp_type 2 hides the counts;
		// ts_way 3 shows them.
		boolean showInfo = 1 == params.getInt("ts_way") && params.exists("lp_type") && 2 != params.getInt("lp_type")
				|| 1 != params.getInt("ts_way");

		if (showInfo) {
			// Shown as already over not yet counted, for example "4 / 6".
			infoComponent.addInfo(messageHelper.get("wms.msg.0238"), params.getLong("already_ts_total_count") + " / " + params.getLong("not_ts_total_count"), "wms.msg.0238");
		}

		if (!isMgTypeLpn(params)) {
			infoComponent.addInfo(messageHelper.get("column.storeloc_code"), getStringOrDefaultBlank(params, "storeloc_code"), "storeloc_code");
			infoComponent.addInfo(messageHelper.get("column.lotno"), getStringOrDefaultBlank(params, "lotno"), "lotno");
		}

		infoComponent.addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
				.addInfo(messageHelper.getColumn("mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
		getSwhTsDetailInfoComponent(infoComponent, params);
	}

	@Override
	protected void setButtonByStepInputQty(PdaHtmlVo vo, DataRow params) {
		// The input step offers only the last and return buttons.
		vo.addShowButtonComponent("lastButton", "returnButton");
	}

	/**
	 * Builds the input_lpn_count screen: a required integer field ts_count that submits on enter.
	 * The info panel URL comes from getInfoComponentByStepInputQty, and
	 * setOtherVoInfoByStepInputQty adds the cache component with updateInfos set to "y".
	 */
	protected void getPdaHtmlVoByStepInputLpnCount(PdaStepModel stepModel, DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(new IntComponentHandler()
						.build()
						.setBaseDataOverride("int", messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("wms.msg.0242")), "ts_count")
						.setRequire("y")
						.setFocus("y")
						.setKeyBoard("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo");

		getInfoComponentByStepInputQty(scanInfoComponent, params);

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setOtherVoInfoByStepInputQty(vo, params);
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	@Override
	protected BaseComponent getFormComponentByStepScanMtrlCode(DataRow params) {
		// Only the field name scan_mtrl_code is passed. Every other setting comes from the base
		// builder.
		DataRow componentParams = new DataRowImpl();
		componentParams.setString("name", "scan_mtrl_code");
		return super.getFormComponentByStepScanMtrlCode(componentParams);
	}

	@Override
	protected void getInfoComponentByStepScanMtrlCode(InfoComponent infoComponent, DataRow params) {
		// Uses the shared refreshTsInfo endpoint. On scan_mtrl_code that method also appends the
		// storeloc line.
		infoComponent.setUrl(getTsInfoUrl());
	}

	@Override
	protected void setButtonByStepScanMtrlCode(PdaHtmlVo vo, DataRow params) {
		vo.addShowButtonComponent("lastButton", "returnButton");
	}

	/**
	 * Builds the scan_storeloc_code screen. The field is not required, so an empty scan can be
	 * submitted. setButtonComponentAfter gives this step the skip and return buttons.
	 */
	protected void getPdaHtmlVoByStepScanStorelocCode(PdaStepModel stepModel, DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler()
						.build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.storeloc_code")))
						.setName("scan_storeloc_code")
						.setRequire("n")
						.setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo");

		getInfoComponentByStepScanStorelocCode(scanInfoComponent, params);

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setOtherVoInfoByStepScanStorelocCode(vo, params);

		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	/**
	 * Points the storeloc panel at the shared info endpoint. Subclasses can override it.
	 */
	protected void getInfoComponentByStepScanStorelocCode(InfoComponent infoComponent, DataRow params) {
		infoComponent.setUrl(getTsInfoUrl());
	}

	/**
	 * Empty hook that subclasses use to add extra components to the storeloc screen before the
	 * buttons are set.
	 */
	protected void setOtherVoInfoByStepScanStorelocCode(PdaHtmlVo vo, DataRow params) {

	}

	/**
	 * Builds the panel used by refreshTsInfo outside the input steps. It carries the same fields
	 * as getInputQtyInfoComponent but without the lpn, storeloc and lotno lines.
	 */
	private void getTsDetailInfoComponent(InfoComponent infoComponent, DataRow params) {
		infoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.ts_code"), params.getString("ts_code"), "ts_code")
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code")
				.addInfo(messageHelper.get("bs.msg.1086"), params.getString("storeloc_codes"), "storeloc_codes");

		// The same test as in getInputQtyInfoComponent with its operands swapped: counts are
		// hidden only when ts_way is 1 and lp_type is either absent or 2.
		boolean showInfo = 1 != params.getInt("ts_way")
				|| 1 == params.getInt("ts_way") && params.exists("lp_type") && 2 != params.getInt("lp_type");

		if (showInfo) {
			infoComponent.addInfo(messageHelper.get("wms.msg.0238"), params.getLong("already_ts_total_count") + " / " + params.getLong("not_ts_total_count"), "wms.msg.0238");
		}

		infoComponent.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"), "mtrl_desc");
		getSwhTsDetailInfoComponent(infoComponent, params);
	}

	/**
	 * Adds lines only when swh_ts_way is set. The label starts as the bsp075 entry for value 2,
	 * and any positive swh_ts_way replaces it with bs.msg.1083 formatted with that value's bsp122
	 * name.
	 */
	private void getSwhTsDetailInfoComponent(InfoComponent infoComponent, DataRow params) {
		if (params.existsAndNotEmpty("swh_ts_way")) {
			int swhTsWay = params.getInt("swh_ts_way");
			String msgText = columnMapHelper.getColumnValueName("bsp075", 2);
			if (swhTsWay > 0) {
				msgText = messageHelper.getAsFormat("bs.msg.1083", columnMapHelper.getColumnValueName("bsp122", swhTsWay));
			}
			infoComponent.addInfo(messageHelper.get("bs.msg.1084"), msgText, "swh_ts_way");

			// Values 2 and 6 share the shelf and colour lines, each shown only when its key is
			// filled. Value 4 lists the ctu details instead.
			if (2 == swhTsWay || 6 == swhTsWay) {
				if (params.existsAndNotEmpty("wms_shelf_code")) {
					infoComponent.addInfo(messageHelper.getColumn("wms_shelf_code"), params.getString("wms_shelf_code"), "wms_shelf_code");
					infoComponent.addInfo(messageHelper.getColumn("swh_dmd_type"), columnMapHelper.getColumnValueName("swh_dmd_type", params.getInt("swh_dmd_type")), "swh_dmd_type");
				}
				if (params.existsAndNotEmpty("swh_colour_code")) {
					infoComponent.addInfo(messageHelper.getColumn("swh_colour_code"), params.getString("swh_colour_code"), "swh_colour_code");
					infoComponent.addInfo(messageHelper.getColumn("swh_colour_name"), params.getString("swh_colour_name"), "swh_colour_name");
				}
			}
			if (4 == swhTsWay) {
				if (params.existsAndNotEmpty("ctu_lpn_count")) {
					infoComponent.addInfo(messageHelper.get("bs.msg.1085"), params.getString("ctu_lpn_count"), "ctu_lpn_count");
				}

				if (params.existsAndNotEmpty("ctu_out_lpn_point_table")) {
					// removeCtuBackLpn runs before ctu_out_lpn_point_table is read, so the listing
					// reflects whatever the service leaves in params after that call.
					wmsTsInitByLpnService.removeCtuBackLpn(params);
					infoComponent.addInfo(messageHelper.getColumn("pickdesk_code"), params.getString("pickdesk_code"), "pickdesk_code");
					infoComponent.addInfo(messageHelper.getColumn("agv_rcs_code"), params.getString("agv_rcs_code"), "agv_rcs_code");
					infoComponent.addInfo(messageHelper.getColumn("work_out_point_code"), params.getString("work_out_point_code"), "work_out_point_code");

					DataTable ctuOutLpnPointTable = params.getObject("ctu_out_lpn_point_table", DataTable.class);
					DataTable dsStorelocMtrl = params.getObject("ctu_out_storeloc_mtrl_table", DataTable.class);

					// Lists each out lpn, then the materials whose store_code and storeloc_code
					// match it. Blank rows separate entries but none follows the last. Example:
					// two lpns with two and one materials give lpn1, m1, blank, m2, blank, lpn2,
					// m3.
					for (int i = 0; i < ctuOutLpnPointTable.size(); i++) {
						DataRow drLpnPoint = ctuOutLpnPointTable.get(i);
						String ctuOutLpn = drLpnPoint.getString("lpn");

						// Keys are prefixed with the lpn, and material keys also carry the
						// mtrl_code, so lines for different lpns and materials get distinct keys.
						infoComponent.addInfo(messageHelper.get("bs.msg.1098"), ctuOutLpn, ctuOutLpn + "ctu_out_lpn");

						List<DataRowImpl> mtrlCodeList = dsStorelocMtrl.stream()
								.filter(dataRow1 -> drLpnPoint.getString("store_code").equals(dataRow1.getString("store_code"))
										&& drLpnPoint.getString("storeloc_code").equals(dataRow1.getString("storeloc_code")))
								.collect(Collectors.toList());

						for (int j = 0; j < mtrlCodeList.size(); j++) {
							DataRow dataRow = mtrlCodeList.get(j);
							String mtrlCode = dataRow.getString("mtrl_code");

							infoComponent.addInfo(spaceTab(2) + messageHelper.getColumn("mtrl_code"), mtrlCode, ctuOutLpn + mtrlCode + "mtrl_code");
							infoComponent.addInfo(spaceTab(2) + messageHelper.getColumn("mtrl_name"), dataRow.getString("mtrl_name"), ctuOutLpn + mtrlCode + "mtrl_name");
							infoComponent.addInfo(spaceTab(2) + messageHelper.getColumn("mtrl_desc"), dataRow.getString("mtrl_desc"), ctuOutLpn + mtrlCode + "mtrl_desc");

							if (j != mtrlCodeList.size() - 1) {
								infoComponent.addInfoBlankRow(ctuOutLpn + mtrlCode + "_blank_row");
							}
						}

						if (i != ctuOutLpnPointTable.size() - 1) {
							infoComponent.addInfoBlankRow(ctuOutLpn +  "_blank_row");
						}
					}
				}
			}
		}
	}

	protected String spaceTab(int tabCount) {
		// Returns a fixed four-space indent that nests material lines under their lpn in the info
		// panels.
		String spaceTab = "    ";
		return spaceTab;
	}

	@Override
	protected void setOtherVoInfoByStepInputQty(PdaHtmlVo vo, DataRow params) {
		// Attached to the input steps with updateInfos set to "y".
		CacheComponent cacheComponent = new CacheComponent();
		cacheComponent.setUpdateInfos("y");
		vo.setCacheComponent(cacheComponent);
	}

	protected boolean isMgTypeLpn(DataRow params) {
		// False when mg_types is missing or null. Otherwise true only when the list contains the
		// Integer 1.
		if (params.notExistsOrIsNull("mg_types")) {
			return false;
		} else {
			List<Integer> mgTypes = params.getObject("mg_types", List.class);
			return mgTypes.contains(1);
		}
	}

	protected String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
		// Uses "" as the default, so a missing value shows as a blank info line.
		return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
	}

	/**
	 * Builds the select_ts_way screen. Each row returned by getTsWay becomes an option from its
	 * value, label and selected fields. valueType "n" makes the choice numeric, matching the
	 * getInt read of swh_ts_way in saveBySwhTs.
	 */
	protected void getPdaHtmlVoByStepSelectTsWay(PdaStepModel stepModel, DataRow params, DataRow result) {
		DataTable swhTsWayList = wmsTsInitByLpnService.getTsWay(params);

		CheckBoxComponent swhTsWayComponent = new ComboxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseselect", messageHelper.get("bs.msg.1084")))
				.setName("swh_ts_way")
				.setValueType("n")
				.setRequire("y");
		swhTsWayList.forEach(dataRow -> swhTsWayComponent
				.addParams(dataRow.getObject("value"), dataRow.getString("label"), dataRow.getString("selected")));

		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("selectTsWayForm")
				.setScanForm("y")
				.addComponent(swhTsWayComponent);

		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo");

		getInfoComponentByStepScanLpn(scanInfoComponent, params);

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	protected void getPdaHtmlVoByStepScanSwhDevCode(PdaStepModel stepModel, DataRow params, DataRow result) {
		// Shared by the tower, shelf and pickdesk scans. saveBySwhTs writes params "name" and
		// "label" just before each call; both keys are among those getRemoveColumnsList clears on
		// a step back.
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(getFormComponentByStepScanLpn(params));

		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo");

		getInfoComponentByStepScanLpn(scanInfoComponent, params);

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	protected void getPdaHtmlVoByStepInputCtuLpnCount(PdaStepModel stepModel, DataRow params, DataRow result) {
		// The count field starts at 3. saveBySwhTs checks ctu_lpn_count against the bounds 1 and
		// 20 before moving on to scan_pickdesk_code.
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(new IntComponentHandler()
						.build()
						.setBaseDataOverride("int", messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("bs.msg.1085")), "ctu_lpn_count")
						.setDefaultValue(3)
						.setRequire("y")
						.setFocus("y")
						.setKeyBoard("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo");

		getInfoComponentByStepScanLpn(scanInfoComponent, params);

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	/**
	 * The required ctu_back_lpn scan field. On submit, saveBySwhTs checks it through
	 * checkCtuBackLpn and then ends through getPdaHtmlVoByStepEnd.
	 */
	protected void getPdaHtmlVoByStepScanCtuBackLpn(PdaStepModel stepModel, DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler()
						.build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("bs.msg.1093")))
						.setName("ctu_back_lpn")
						.setRequire("y")
						.setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo");

		getInfoComponentByStepScanLpn(scanInfoComponent, params);

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	/**
	 * The colour choice comes from the bs_swh_colour selector. On submit, saveBySwhTs rechecks the
	 * shelf and calls checkColourCodeAndSendLightOnApi before returning to scan_lpn.
	 */
	protected void getPdaHtmlVoByStepSelectColorCode(PdaStepModel stepModel, DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseselect", messageHelper.getColumn("swh_colour_code")))
						.setName("swh_colour_code")
						.setSelectorCode("bs_swh_colour")
						.setRequire("y")
						.setValueType("s"));

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo");

		getInfoComponentByStepScanLpn(scanInfoComponent, params);

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(stepModel);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, stepModel.getCurrentStep(), params);
	}

	protected void saveBySwhTs(DataRow params, DataRow result) {
		// Defaults to 0 when swh_ts_way is absent, which on select_ts_way leads straight to
		// scan_lpn.
		int swhTsWay = params.exists("swh_ts_way") ? params.getInt("swh_ts_way") : 0;
		String currentStep = PdaUtils.getCurrentStep(params);

		PdaStepModel stepModel = new PdaStepModel();
		// Every screen built here gets the submitted step as its last step and the material table
		// as its return step, unless a builder overrides them.
		stepModel.setLastStep(currentStep);
		stepModel.setReturnStep(SELECT_TS_MTRL_ROW);
		switch (currentStep) {
			case SELECT_TS_MTRL_ROW:
				params.setString("is_check_user_mtrl_power_by_ts", "y");
				getTsInfo(params);
				DataTable dsTsWay = wmsTsInitByLpnService.getTsWay(params);
				// A single ts way skips the selection screen. The next step is input_lpn_count
				// when rude_model is "y", otherwise input_qty.
				if (dsTsWay.size() == 1) {
					stepModel.setCurrentStep("scan_lpn");
					if (params.exists("rude_model") && "y".equals(params.getString("rude_model"))) {
						stepModel.setNextStep("input_lpn_count");
					} else {
						stepModel.setNextStep("input_qty");
					}
					getPdaHtmlVoByStepScanLpn(stepModel, params, result);
				} else {
					stepModel.setCurrentStep("select_ts_way");
					getPdaHtmlVoByStepSelectTsWay(stepModel, params, result);
				}
				break;
			case "select_ts_way":
				getTsInfo(params);
				// These are separate ifs, but the values are exclusive, so at most one runs. A
				// value other than 0, 1, 2, 4 or 6 builds nothing into result.
				if (swhTsWay == 0) {
					stepModel.setCurrentStep("scan_lpn");
					if (params.exists("rude_model") && "y".equals(params.getString("rude_model"))) {
						stepModel.setNextStep("input_lpn_count");
					} else {
						stepModel.setNextStep("input_qty");
					}
					getPdaHtmlVoByStepScanLpn(stepModel, params, result);
				}
				if (1 == swhTsWay) {
					stepModel.setCurrentStep("scan_smart_tower_code");
					params.setString("name", "tower_code");
					params.setString("label", messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("tower_code")));
					getPdaHtmlVoByStepScanSwhDevCode(stepModel, params, result);
				}
				if (2 == swhTsWay || 6 == swhTsWay) {
					stepModel.setCurrentStep("scan_light_shelf_code");
					params.setString("name", "wms_shelf_code");
					params.setString("label", messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("wms_shelf_code")));
					getPdaHtmlVoByStepScanSwhDevCode(stepModel, params, result);
				}
				if (4 == swhTsWay) {
					stepModel.setCurrentStep("input_ctu_lpn_count");
					getPdaHtmlVoByStepInputCtuLpnCount(stepModel, params, result);
				}
				break;
			case "scan_smart_tower_code":
				// A tower scan ends the round at once, with no lpn step.
				checkStepScanTowerCode(params);
				getPdaHtmlVoByStepEnd(params, result);
				break;
			case "scan_light_shelf_code":
				checkStepScanWmsShelfCode(params);
				getTsInfo(params);
				stepModel.setCurrentStep("select_color_code");
				getPdaHtmlVoByStepSelectColorCode(stepModel, params, result);
				break;
			case "select_color_code":
				// The shelf is checked again on colour submit, before the colour check and the
				// light-on call that use it.
				checkStepScanWmsShelfCode(params);
				wmsTsInitByLpnService.checkColourCodeAndSendLightOnApi(params);
				getTsInfo(params);
				stepModel.setCurrentStep("scan_lpn");
				getPdaHtmlVoByStepScanLpn(stepModel, params, result);
				break;
			case "scan_pickdesk_code":
				checkStepScanPickdeskCode(params);
				getTsInfo(params);
				stepModel.setCurrentStep("scan_lpn");
				getPdaHtmlVoByStepScanLpn(stepModel, params, result);
				break;
			case "input_ctu_lpn_count":
				// ctu_lpn_count must lie between 1 and 20 before the pickdesk scan is shown.
				checkHelper.checkNumberDataRow(params, "ctu_lpn_count", messageHelper.get("bs.msg.1085"), 2048L, BigDecimal.ONE, BigDecimal.valueOf(20L));
				getTsInfo(params);
				stepModel.setCurrentStep("scan_pickdesk_code");
				params.setString("name", "pickdesk_code");
				params.setString("label", messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("pickdesk_code")));
				getPdaHtmlVoByStepScanSwhDevCode(stepModel, params, result);
				break;
			case "scan_ctu_back_lpn":
				wmsTsInitByLpnService.checkCtuBackLpn(params);
				getPdaHtmlVoByStepEnd(params, result);
				break;
			case "scan_lpn":
				String nextStep = PdaUtils.getNextStep(params);
				// The next step is scan_ctu_back_lpn when the hidden button from
				// setButtonByStepSelectBill was used. Otherwise the submit is an lpn scan.
				if ("scan_ctu_back_lpn".equals(nextStep)) {
					getTsInfo(params);
					stepModel.setCurrentStep("scan_ctu_back_lpn");
					getPdaHtmlVoByStepScanCtuBackLpn(stepModel, params, result);
				} else {
					params.setString("is_check_user_mtrl_power_by_ts", "y");
					checkStepScanLpn(params);
					// After the quantity or count is entered, the flow comes back to scan_lpn for
					// the next lpn.
					stepModel.setNextStep("scan_lpn");
					if (params.exists("rude_model") && "y".equals(params.getString("rude_model"))) {
						stepModel.setCurrentStep("input_lpn_count");
						getPdaHtmlVoByStepInputLpnCount(stepModel, params, result);
					} else {
						stepModel.setCurrentStep("input_qty");
						getPdaHtmlVoByStepInputQty(stepModel, params, result);
					}
				}
				break;
			default:
				break;
		}
	}

	protected void checkStepScanTowerCode(DataRow params) {
		// The tower is validated before getNextMtrlByEnd runs, and getPdaHtmlVoByStepEnd then
		// reads what these calls leave in params.
		wmsTsInitByLpnService.checkSmartTowerCode(params);
		wmsTsInitByLpnService.getNextMtrlByEnd(params);
	}

	protected void checkStepScanWmsShelfCode(DataRow params) {
		wmsTsInitByLpnService.checkLightShelfAndInductShelfCode(params);
	}

	protected void checkStepScanPickdeskCode(DataRow params) {
		// These flags are set before checkPickDeskCode so the service sees them in params.
		params.setString("first_ts", "y");
		params.setString("ext_ts", "n");
		wmsTsInitByLpnService.checkPickDeskCode(params);
	}

	protected void checkStepScanLpn(DataRow params) {
		wmsTsInitByLpnService.checkTsInitLpn(params);
	}

	protected void getTsInfo(DataRow params) {
		// ts_code is validated first. The first material row is then stored under
		// SELECT_TS_MTRL_ROW as a Params copy; clearParamsCacheByStep rebuilds the table from it
		// on a step back.
		wmsTsInitByLpnService.checkTsCode(params);

		if (params.existsAndNotEmpty("ts_mtrl_data_table")) {
			DataTable selectDsTsMtrl = params.getObject("ts_mtrl_data_table", DataTable.class);
			Params selectDrTsMtrl = new Params(selectDsTsMtrl.get(0));

			params.setObject(SELECT_TS_MTRL_ROW, selectDrTsMtrl);
			params.setString("mtrl_code", selectDrTsMtrl.getString("mtrl_code"));
			params.setString("store_code", selectDrTsMtrl.getString("store_code"));

			wmsTsInitByLpnService.getTsTotalCountByTsCodeWithStoreMtrl(params);
		} else {
			params.setNull(new String[]{"mtrl_code", "mtrl_name", "mtrl_desc", "store_code", "storeloc_codes", "already_ts_total_count", "not_ts_total_count"});
		}
	}

	/**
	 * Builds the screen shown after a save, in three cases: swh_ts_way 1 returns to the tower
	 * scan; a submitted scan_ctu_back_lpn returns to scan_lpn; any other save shows the last lpn
	 * and its quantity. When ts_code_is_over is "y", the tower case and the last case jump back to
	 * select_bill and clear ts_code, ts_name and store_code.
	 */
	protected void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		boolean isTowerTs = params.exists("swh_ts_way") && 1 == params.getInt("swh_ts_way");
		if (isTowerTs) {
			InfoComponent historyInfoComponent = new InfosComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
					.setName("historyInfo")
					.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
					.addInfo(messageHelper.get("column.ts_code"), params.getString("ts_code"))
					.addInfo(messageHelper.get("column.tower_code"), params.getString("tower_code"))
					.addInfo(messageHelper.get("bs.msg.1094"), params.getInt("ok_num"))
					.addInfo(messageHelper.get("bs.msg.1095"), params.getInt("ng_num"));
			// The first three differing storelocs are listed only when ng_num is above zero.
			if (params.getInt("ng_num") > 0) {
				historyInfoComponent.addInfo(messageHelper.get("bs.msg.1096"), params.getString("first_three_diff_storeloc"));
			}

			PdaHtmlVo vo = new PdaHtmlVo();
			vo.addInfoComponent(historyInfoComponent);

			String currentStep = "scan_smart_tower_code";
			boolean isTsOver = params.existsAndNotEmpty("ts_code_is_over") && "y".equals(params.getString("ts_code_is_over"));
			if (isTsOver) {
				currentStep = "select_bill";
				vo.addStep(currentStep, currentStep, SELECT_TS_MTRL_ROW, currentStep);

				vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
						.setMessage(tsFinishSuccessMsg(params)).setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
						.addClearComponent(new String[]{"ts_code", "ts_name", "store_code"})
						.setCloseTime(2000)
				);
			} else {
				// When the ts is not over, tower_code is cleared so the next tower can be scanned
				// at once.
				vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
						.setMessage(params.getString("tip_msg")).setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
						.addClearComponent(new String[]{"tower_code"})
						.setCloseTime(2000)
				);
			}

			PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
		} else {
			if ("scan_ctu_back_lpn".equals(PdaUtils.getCurrentStep(params))) {
				String ctuBackLpn = params.getString("ctu_back_lpn");
				InfoComponent historyInfoComponent = new InfosComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
						.setName("historyInfo")
						.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
						.addInfo(messageHelper.get("column.ts_code"), params.getString("ts_code"))
						.addInfo(messageHelper.get("bs.msg.1093"), ctuBackLpn);

				DataTable ctuOutLpnPointTable = params.getObject("ctu_out_lpn_point_table", DataTable.class);
				DataTable dsStorelocMtrl = params.getObject("ctu_out_storeloc_mtrl_table", DataTable.class);
				// Takes the first out-lpn row whose lpn equals the scanned back lpn. With no
				// match, the summary has no material lines.
				DataRow drCtuBackLpn = ctuOutLpnPointTable.stream()
						.filter(dataRow -> dataRow.getString("lpn").equals(params.getString("ctu_back_lpn")))
						.findFirst()
						.orElse(null);

				if (drCtuBackLpn != null) {
					List<DataRowImpl> mtrlCodeList = dsStorelocMtrl.stream()
							.filter(drMtrl -> drCtuBackLpn.getString("store_code").equals(drMtrl.getString("store_code"))
									&& drCtuBackLpn.getString("storeloc_code").equals(drMtrl.getString("storeloc_code")))
							.collect(Collectors.toList());
					// A counter held in an AtomicInteger can be changed inside the lambda. A blank
					// row follows every material but the last, so three materials get blanks after
					// the first and the second.
					AtomicInteger index = new AtomicInteger();
					mtrlCodeList.forEach(dataRow -> {
						index.getAndIncrement();
						historyInfoComponent.addInfo(spaceTab(2) + messageHelper.getColumn("mtrl_code"), dataRow.getString("mtrl_code"), "ctu_lpn_mtrl_code");
						historyInfoComponent.addInfo(spaceTab(2) + messageHelper.getColumn("mtrl_name"), dataRow.getString("mtrl_name"), "ctu_lpn_mtrl_name");
						historyInfoComponent.addInfo(spaceTab(2) + messageHelper.getColumn("mtrl_desc"), dataRow.getString("mtrl_desc"), "ctu_lpn_mtrl_desc");
						if (index.get() != mtrlCodeList.size()) {
							historyInfoComponent.addInfoBlankRow();
						}
					});
				}

				PdaHtmlVo vo = new PdaHtmlVo();
				vo.addInfoComponent(historyInfoComponent);

				String currentStep = "scan_lpn";
				vo.setDialogComponent(
						new ScanTipComponentHandler().build().setTag("scanTip")
								.setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).addClearComponent("lpn_qrcode")
								.setCloseTime(2000)
				);

				PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
				updateSelectTsMtrlRow(vo, params);
			} else {
				DataRow drHistoryMtrl = DataRowImpl.create()
						.setString("org_code", params.getString("org_code"))
						.setString("mtrl_code", params.getString("history_mtrl_code"));

				// mtrl_name and mtrl_desc come from the bs_mtrl row looked up by org_code and
				// history_mtrl_code, not from params.
				drHistoryMtrl = checkHelper.checkData("bs_mtrl", drHistoryMtrl, 1L);

				InfoComponent historyInfoComponent = new InfosComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
						.setName("historyInfo")
						.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
						.addInfo(messageHelper.get("column.lpn"), params.getString("lpn"))
						.addInfo(messageHelper.get("column.mtrl_code"), params.getString("history_mtrl_code"));

				boolean isRudeModel = params.exists("rude_model") && "y".equals(params.getString("rude_model"));
				if (isRudeModel) {
					// Rude-model saves show the entered ts_count. Other saves show ts_qty.
					historyInfoComponent.addInfo(messageHelper.get("wms.msg.0243"), params.getString("ts_count"));
				} else {
					historyInfoComponent.addInfo(messageHelper.get("wms.msg.0241"), params.getString("ts_qty"));
				}
				historyInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), drHistoryMtrl.getString("mtrl_name"), "mtrl_name")
						.addInfo(messageHelper.getColumn("mtrl_desc"), drHistoryMtrl.getString("mtrl_desc"), "mtrl_desc");

				PdaHtmlVo vo = new PdaHtmlVo();
				vo.addInfoComponent(historyInfoComponent);

				String currentStep = "scan_lpn";

				boolean isTsOver = params.existsAndNotEmpty("ts_code_is_over") && "y".equals(params.getString("ts_code_is_over"));
				if (isTsOver) {
					currentStep = "select_bill";
					vo.addStep(currentStep, currentStep, SELECT_TS_MTRL_ROW, currentStep);

					vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
							.setMessage(tsFinishSuccessMsg(params)).setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
							.addClearComponent(new String[]{"ts_code", "ts_name", "store_code"})
							.setCloseTime(2000)
					);
				} else {
					String lastStep = "scan_lpn";
					if (params.exists("rude_model") && "y".equals(params.getString("rude_model"))) {
						// Stays on scan_lpn with the same next step that saveBySwhTs picks for
						// rude_model, so the loop goes on without reselecting.
						vo.addStep(lastStep, "input_lpn_count", "scan_lpn", lastStep);
					} else {
						vo.addStep(lastStep, "input_qty", "scan_lpn", lastStep);
					}

					vo.setDialogComponent(
							new ScanTipComponentHandler().build().setTag("scanTip")
									.setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).addClearComponent("lpn_qrcode")
									.setCloseTime(2000)
					);
					// The material table selection is updated only while the ts is still open.
					updateSelectTsMtrlRow(vo, params);
				}

				PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
			}
		}
	}

	/**
	 * Marks the current store_code and mtrl_code row in the SELECT_TS_MTRL_ROW table. When
	 * not_ts_total_count is 0, this is replaced by a SkipAfterDelete component for the same row,
	 * which carries no blind error message. A missing count keeps the plain select component.
	 */
	protected void updateSelectTsMtrlRow(PdaHtmlVo vo, DataRow params) {
		List<DataRow> blindList = new ArrayList<>();
		blindList.add(DataRowImpl.create().addAll(params, "store_code", "mtrl_code"));

		vo.setSkipComponent(new SkipComponentHandler().build()
				.addPrimaryKeys("store_code", "mtrl_code")
				.setTableStepName(SELECT_TS_MTRL_ROW)
				.setSelectRows(blindList)
				.setBlindErrorMsg(params.exists("blind_error_msg") ? params.getString("blind_error_msg") : null));

		boolean isSkipMtrl = params.existsAndNotEmpty("not_ts_total_count") && params.getLong("not_ts_total_count") == 0;
		if (isSkipMtrl) {
			vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build().addPrimaryKeys("store_code", "mtrl_code").setTableStepName(SELECT_TS_MTRL_ROW).setSelectRows(blindList));
		}
	}

	protected String tsFinishSuccessMsg(DataRow params) {
		// Message formatted with ts_code, shown when ts_code_is_over is "y".
		return messageHelper.getAsFormat("wms.msg.0261", params.getString("ts_code"));
	}

	protected void sendLightOffApi(DataRow params) {
		// Only swh_ts_way 2 or 6 triggers the call. Any exception is logged under bs.msg.1097 and
		// not rethrown, so the caller goes on.
		if (params.exists("swh_ts_way")) {
			int swhTsWay = params.getInt("swh_ts_way");
			if (2 == swhTsWay || 6 == swhTsWay) {
				try {
					wmsTsInitByLpnService.sendLightOffApi(params);
				} catch (Exception e) {
					logger.error(messageHelper.get("bs.msg.1097"), e);
				}
			}
		}
	}
}
