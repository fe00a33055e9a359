/*
 * Runs the multi-step PDA flow that binds feeders to the SMT positions of a work-order group. The
 * user selects the group, reviews the positions still to be bound, scans an LPN, and may pick a
 * custom position or skip positions. Then the user scans a feeder and the binding is saved.
 * feederBind is the step dispatcher: it reads the current step from params and calls
 * SmtMoGrpFeederBindService for queries, validation and saving. Each screen is built as a
 * PdaHtmlVo naming its last, current, next and return steps, then converted by
 * PdaUtils.convertToStepVueJsonObj. Data carried between steps (the to-be-bound table, the chosen
 * position table, the scanned LPN row, one-shot tip flags) is read from and written to params.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.equipmanage.SmtMoGrpFeederBindService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.component.SkipComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA view service for feeder binding. Every query, validation and save goes through
 * smtMoGrpFeederBindService; this class only turns results into PDA components and step
 * transitions.
 */
public class SmtPdaMoGrpFeederBindVoService extends BaseService {

	/**
	 * Performs all data work: detail tables, LPN and feeder validation, saving, recommendations
	 * and position lookups.
	 */
	@Autowired
	private SmtMoGrpFeederBindService smtMoGrpFeederBindService;
	/**
	 * Used only to format the material-issue date shown in the recommendation panel.
	 */
	@Autowired
	private FormatHelper formatHelper;

	/**
	 * Params key set to "y" once a screen has tried to show the pole-value dialog, so it is not
	 * shown again in the same request. Both the blind-scan and feeder-scan builders check it.
	 */
	private static final String HAS_SHOWN_POLE_VALUE_TIP = "has_shown_pole_value_tip";

	// 表格名称：待上机列表
	private static final String TABLE_NAME_TO_BE_BIND_DATA_TABLE = "table_name_to_be_bind_data_table";

	// 表格名称：LPN明细列表
	private static final String TABLE_NAME_LPN_DETAILS_DATA_TABLE = "table_name_lpn_details_data_table";

	// 表格名称：选择机位编码
	private static final String TABLE_NAME_DIY_POS_CODE_TABLE = "table_name_diy_pos_code_table";

	/**
	 * Key under which the select_mo step stores the raw detail table in params, next to the
	 * rendered table component.
	 */
	private static final String TABLE_NAME_BIND_DATA_DETAIL_TABLE = "table_name_bind_data_detail_table";

	/**
	 * Button names; each must match a name registered in allButton, because every step picks the
	 * buttons it shows by these strings through addShowButtonComponent.
	 */
	private static final String BUTTON_LAST = "lastButton";
	private static final String BUTTON_NEXT = "nextButton";
	private static final String BUTTON_BACK = "returnButton";
	private static final String BUTTON_REFRESH = "refreshButton";
	private static final String BUTTON_SKIP = "skipButton";
	private static final String BUTTON_SELECT_MO = "BUTTON_SELECT_MO";
	private static final String BUTTON_LPN_DETAIL = "BUTTON_LPN_DETAIL";

	/**
	 * Single entry point for every step of the flow. It fills result with the screen for the step
	 * read from params and returns it. A ClientConfirmException raised by validation or saving is
	 * turned into a confirmation response instead of a step screen.
	 */
	public DataRow feederBind(DataRow params, DataRow result) {

		// The next step is read up front because several cases branch on it rather than on the
		// current step alone.
		String currentStep = PdaUtils.getCurrentStep(params);
		String nextStep = PdaUtils.getNextStep(params);

		try {
			switch (currentStep) {
			case "start":
				// Initial screen: the group selection form with current step select_mo.
				getPdaHtmlByStartStep(params, result);
				break;

			case "select_mo":
				// 生成待上机列表表格
				DataTable detailsTable = smtMoGrpFeederBindService.getDetailsTable(params);
				// The fetched rows are rendered as the to-be-bound table shown on the next screen.
				createDetailsTableAfterSelectMo(detailsTable, params, result);
				// 存dataTable到params
				params.setObject(TABLE_NAME_BIND_DATA_DETAIL_TABLE, detailsTable);
				break;
			case "show_to_be_bind_data_table":
				// 如果需要查看lpn明细
				if (StringUtils.equals(nextStep, "show_lpn_detail_data_table")) {
					params.setString("current_step", nextStep);
					// 跳转step=show_lpn_detail_data_table
					feederBind(params, result);
				} else {
					// Otherwise the user moves forward from the list to the LPN scan screen.
					createScanLpnHtmlAfterShowToBeBindDataTable(params, result);
				}
				break;
			case "show_lpn_detail_data_table":
				// Read-only LPN detail list; its only button leads back to the to-be-bound list.
				DataTable lpnDetailsTable = smtMoGrpFeederBindService.getLpnDetailsTable(params);
				createLpnDetailsTableAfterShowToBeBindDataTable(lpnDetailsTable, params, result);
				break;
			case "scan_lpn":
				DataRow returnParam = null;
				// A next step of scan_lpn_blind leads to the skip screen; any other next step
				// continues to a position choice or the feeder scan.
				if ("scan_lpn_blind".equals(nextStep)) {
					// Validation runs before any view is built, so a ClientConfirmException stops
					// here and is caught below. The returned row is not consulted on this branch.
					returnParam = smtMoGrpFeederBindService.validateLpn(params);
					getPdaHtmlVoByStepScanLpnBlind(params, result);
				} else {
					returnParam = smtMoGrpFeederBindService.validateLpn(params);
					// 如果有多个机位编码需要选择
					if (returnParam.exists(TABLE_NAME_DIY_POS_CODE_TABLE)) {
						// 跳转到step= show_diy_pos_code_data_table
						createSelectDiyPoscodeTableAfterScanLpn(returnParam, params, result);
					} else {
						createScanFeederHtmlAfterScanLpn(params, result);
					}
				}
				break;
			case "show_diy_pos_code_data_table":
				// After a position is chosen, the request is replayed as scan_lpn: validation runs
				// again with the choice now in params. This branch can therefore lead to the
				// feeder screen, or to the position table once more if the table is returned
				// again.
				params.setString("current_step", "scan_lpn");
				// 跳转step=scan_lpn
				feederBind(params, result);
				break;
			case "scan_feeder":
				// The feeder is validated before save; either call can throw
				// ClientConfirmException, in which case nothing after it runs for this request.
				smtMoGrpFeederBindService.validateFeeder(params);
				smtMoGrpFeederBindService.save(params);
				// 保存后 返回到 扫描lpn界面并提示成功信息
				createSaveInfoHtmlAfterSave(params, result);
				break;
			case "table_clear":
				// Clears the narrowest filled selection field and returns to the selection form.
				createTableClearHtml(params, result);
				break;

			default:
				// Unknown steps leave result untouched and it is returned as is.
				break;
			}

		} catch (ClientConfirmException e) {
			// The confirm response replaces result for this request.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}

		return result;
	}

	/**
	 * Delegates straight to the service; the result argument is ignored and the service's row is
	 * returned.
	 */
	public DataRow scanLpnToFindMoGrp(DataRow params, DataRow result) {
		return smtMoGrpFeederBindService.scanLpnToFindMoGrp(params);
	}

	/**
	 * Delegates to the service and returns its table unchanged.
	 */
	public DataTable getDevSubCode(DataRow params) {
		return smtMoGrpFeederBindService.getDevSubCode(params);
	}

	/**
	 * 获取待上机列表Info信息
	 * 
	 * @param params
	 * @return
	 */
	public DataRow getDetailsTable(DataRow params) {
		// Wraps the to-be-bound rows under the same key the table component uses.
		// createSaveInfoHtmlAfterSave calls this after a save to test whether any rows remain.
		DataTable table = smtMoGrpFeederBindService.getDetailsTable(params);
		DataRow r = DataRowImpl.create();
		r.setObject(TABLE_NAME_TO_BE_BIND_DATA_TABLE, table);
		return r;
	}

	/**
	 * 获取Lpn明细列表Info信息
	 * 
	 * @param params
	 * @return
	 */
	public DataRow getLpnDetailsTable(DataRow params) {
		// Same wrapping as getDetailsTable, under the LPN-detail table key.
		DataTable table = smtMoGrpFeederBindService.getLpnDetailsTable(params);
		DataRow r = DataRowImpl.create();
		r.setObject(TABLE_NAME_LPN_DETAILS_DATA_TABLE, table);
		return r;
	}

	/**
	 * 汇总绑定信息
	 * 
	 * @param params
	 * @return
	 */
	public DataRow summaryBindInfo(DataRow params, DataRow result) {
		// Delegates to the service; result is ignored.
		return smtMoGrpFeederBindService.summaryBindInfo(params);
	}

	/**
	 * 获取info
	 * 
	 * @param params
	 * @return
	 */
	public DataRow getRowInfo(DataRow params) {
		// Builds the combined scan-info panel for the current step. It is returned as a step JSON
		// object rather than a bare row.
		DataRow result = DataRowImpl.create();
		DataRow currentLpnBsMnLpnRow = null;
		// 是否已经扫描lpn
		if (params.existsAndNotEmpty("lpn_id")) {
			currentLpnBsMnLpnRow = smtMoGrpFeederBindService.getRowInfo(params);
		}
		InfoComponent scanInfoComponent = createScanInfoComponent(params, currentLpnBsMnLpnRow);
		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addInfoComponent(scanInfoComponent);
		PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);
		return result;
	}

	/**
	 * 获取推荐信息
	 * 
	 * @param params
	 * @return
	 */
	public DataRow getRecommendInfo(DataRow params) {
		DataRow result = DataRowImpl.create();
		// A null recommendation row is allowed; createRecommendInfo shows a "no recommendation"
		// message for it.
		DataRow recommendRow = smtMoGrpFeederBindService.getRecommendInfo(params);
		InfoComponent recommendInfo = createRecommendInfo(recommendRow);

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addInfoComponent(recommendInfo);
		PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);
		return result;
	}

	/**
	 * START
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlByStartStep(DataRow params, DataRow result) {

		// 组织 selectorBox
		SelectorBoxComponent selectorOrgCode = new SelectorBoxComponentHandler().build()
				.setLabel(columnNameWith("org_code")).setName("org_code")
				.setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org").setRequire("y")
				.setValueType("s");

		// 产线 selectorBox
		SelectorBoxComponent selectorPlCode = new SelectorBoxComponentHandler().build()
				.setLabel(columnNameWith("pl_code")).setName("pl_code").setSelectorCode("bs_pl").setRequire("y")
				.setValueType("s");

		// 工单组 selectorBox
		SelectorBoxComponent selectorMoCode = new SelectorBoxComponentHandler().build()
				.setLabel(columnNameWith("mo_grp")).setName("mo_grp").setSelectorCode("bs_mo_grp_smt").setRequire("y")
				.setValueType("s");

		// 设备编码 selectorBox
		SelectorBoxComponent selectorDevCode = new SelectorBoxComponentHandler().build()
				.setLabel(columnNameWith("dev_code")).setName("dev_code").setSelectorCode("bs_dev_smt").setRequire("n")
				.setValueType("s");

		// 代号 combobox
		CheckBoxComponent comBoxSubCode = new ComboxComponentHandler().build().setLabel(columnNameWith("sub_code"))
				.setName("sub_code").setBaseData("combox", messageHelper.get("column.sub_code"), "sub_code")
				.setRequire("n").setValueType("s");

		// The form ends with an optional LPN text box that fires on enter and takes focus. It lets
		// the group be found from an LPN instead of the selectors.
		FormComponent form = new FormComponentHandler().build();

		form.setLabel("").setName("selectMoForm");
		form.addComponent(selectorOrgCode).addComponent(selectorPlCode).addComponent(selectorMoCode)
				.addComponent(selectorDevCode).addComponent(comBoxSubCode)
				.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("smt.msg.1012"))
						.setName("lpn_qrcode_find_mo_grp").setRequire("n").setTrigger("enter").setFocus("y"));

		String currentStep = "select_mo";
		String nextStep = "show_to_be_bind_data_table";
		PdaHtmlVo vo = new PdaHtmlVo();
		// Last, current and return steps are all select_mo, so this screen has no earlier step;
		// only the next step points at the list.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(form);
		// UI: 顶部按钮
		allButton(vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 选择工单组后，进入待上机列表
	 * 
	 * @param detailsTable
	 * @param params
	 * @param result
	 */
	private void createDetailsTableAfterSelectMo(DataTable detailsTable, DataRow params, DataRow result) {

		TableComponent table = new TableComponentHandler().build();

		// The table is named TABLE_NAME_TO_BE_BIND_DATA_TABLE; later steps read the table back
		// from params under this same name and use its first row.
		table.setBaseData("table", messageHelper.get("smt.msg.0292"), TABLE_NAME_TO_BE_BIND_DATA_TABLE);

		table.addColModel("dev_code", "n", null, null);
		table.addColModel("sub_code", "n", null, null);
		table.addColModel("pos_code", "n", null, null);
		table.addColModel("fed_desc", "n", null, null);
		table.addColModel("main_code", "n", null, null);
		table.addColModel("rid_cn", "n", null, null);
		table.addColModel("dosage", "n", null, null);
		// The five-argument form sets a different header: lpn_init_mpqty is shown under the mp_qty
		// column name.
		table.addColModel("lpn_init_mpqty", "n", null, null, columnNameWith("mp_qty"));
		table.addColModel("mn_out_date", "n", null, null);
		table.addColModel("pl_code", "n", null, null);
		table.addColModel("mo_code", "n", null, null);
		// 隐藏字段
		table.addColModel("pos_seq", "y", null, null);
		// new_pos_code and new_pos_seq get the headers of pos_code and pos_seq. new_pos_seq is
		// what the scan and save panels show as the position sequence.
		table.addColModel("new_pos_code", "y", null, null, columnNameWith("pos_code"));
		table.addColModel("new_pos_seq", "n", null, null, columnNameWith("pos_seq"));

		// Path the table component uses to reload its rows.
		table.setUrl("smt/smtEquipManage/moGrpfeederbind/getMoGrpDetailsTable");

		List<DataRowImpl> rows = detailsTable.getRows();
		// The rows are copied into a new list typed as DataRow before being set on the component.
		List<DataRow> collect = rows.stream().collect(Collectors.toList());
		table.setRows(collect);

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addTableComponent(table);
		String lastStep = "select_mo";
		String currentStep = "show_to_be_bind_data_table";
		String nextStep = "scan_lpn";
		String retunStep = "select_mo";
		// Back and return lead to select_mo and next to scan_lpn, matching the
		// show_to_be_bind_data_table case in feederBind.
		vo.addStep(lastStep, currentStep, nextStep, retunStep);
		// LPN_DETAIL lets the user open the detail list from here, SELECT_MO returns to the
		// selection form and NEXT moves on to scanning.
		vo.addShowButtonComponent(new String[] { BUTTON_SELECT_MO, BUTTON_REFRESH, BUTTON_LPN_DETAIL, BUTTON_NEXT });

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * show_lpn_detail_data_table LPN明细列表
	 * 
	 * @param lpnDetailsTable
	 * @param params
	 * @param result
	 */
	private void createLpnDetailsTableAfterShowToBeBindDataTable(DataTable lpnDetailsTable, DataRow params,
			DataRow result) {

		FormComponent form = new FormComponentHandler().build();
		form.addComponent(new SpanComponentHandler().build());

		TableComponent table = new TableComponentHandler().build();

		// Rows come from the lpnDetailsTable passed in by feederBind; the URL is used for
		// reloading.
		table.setBaseData("table", messageHelper.get("smt.msg.0294"), TABLE_NAME_LPN_DETAILS_DATA_TABLE);

		// The column list starts with mn_inc flagged "y", the same flag the to-be-bound table uses
		// for its columns listed as hidden.
		table.addColModel("mn_inc", "y", null, null);
		table.addColModel("mtrl_code", "n", null, null);
		table.addColModel("is_main", "n", null, null);
		table.addColModel("lpn", "n", null, null);
		table.addColModel("dev_code", "n", null, null);
		table.addColModel("sub_code", "n", null, null);
		table.addColModel("pos_code", "n", null, null);
		table.addColModel("mn_out_date", "n", null, null, columnNameWith("mp_date"));
		table.addColModel("mn_out_by", "n", null, null, columnNameWith("mp_by"));
		table.addColModel("lpn_init_qty", "n", null, null, columnNameWith("mp_qty"));
		table.addColModel("mtrl_name", "n", null, null);
		table.addColModel("mtrl_desc", "n", null, null);

		table.setUrl("smt/smtEquipManage/moGrpfeederbind/getMoGrpLpnDetailsTable");

		List<DataRowImpl> rows = lpnDetailsTable.getRows();
		List<DataRow> collect = rows.stream().collect(Collectors.toList());
		table.setRows(collect);

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addTableComponent(table);
		String lastStep = "show_to_be_bind_data_table";
		String currentStep = "show_lpn_detail_data_table";
		String nextStep = "show_to_be_bind_data_table";
		String retunStep = "show_to_be_bind_data_table";
		// Every step but the current one points back to the to-be-bound list, and BACK is the only
		// visible button.
		vo.addStep(lastStep, currentStep, nextStep, retunStep);
		vo.addShowButtonComponent(new String[] { BUTTON_BACK });

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * [扫描Lpn] 显示的界面
	 * 
	 * @param params
	 * @param result
	 */
	private void createScanLpnHtmlAfterShowToBeBindDataTable(DataRow params, DataRow result) {

		// 扫描Lpn的FormComponent 和info
		FormComponent formComponent = new FormComponentHandler().build();
		// A scan form whose LPN box takes focus and submits the next step on enter. It is flagged
		// as blind, which relates to the scan_lpn_blind branch in feederBind.
		formComponent.setLabel("").setName("lpnForm").setScanForm("y")
				.addComponent(
						new TextBoxComponentHandler().build()
								.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
										messageHelper.get("common.ui.pda.lpnqrcode")))
								.setName("lpn_qrcode").setFocus("y").setTriggerOverride("enter")
								.setAfterToolBtnFnOverride("submitNextStep").setBlind("y"));

		// 是否使用客制化机位编码
		CheckBoxComponent isCustPosCode = new CheckBoxComponentHandler().build();
		// Optional checkbox with value y; its label reuses the message key of the position-choice
		// table title.
		isCustPosCode.setBaseData("checkbox", "", "is_cust_pos_code");
		isCustPosCode.addParams("y", messageHelper.getAsFormat("smt.msg.0295"));
		formComponent.addComponent(isCustPosCode);

		// infoName:上机列表
		DataTable table = params.getObject(TABLE_NAME_TO_BE_BIND_DATA_TABLE, DataTable.class);
		// The to-be-bound table must be in params with at least one row; table.get(0) runs here
		// unconditionally.
		DataRow selectedRow = table.get(0);

		// infoName:扫描信息
		InfoComponent infoComponent = createScanfoComponentWithUrl();

		// infoName:推荐信息
		InfoComponent recommendInfo = createRecommendInfoComponentWithUrl();
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.addInfoComponent(recommendInfo);
		String lastStep = "show_to_be_bind_data_table";
		String currentStep = "scan_lpn";
		String nextStep = "scan_feeder";
		String retunStep = "show_to_be_bind_data_table";
		// scan_lpn is passed as both current and next step. The scan is therefore submitted back
		// to the scan_lpn case of feederBind, which then picks the blind, position-choice or
		// feeder screen.
		pdaHtmlVo.addStep(lastStep, currentStep, currentStep, retunStep);
		// BACK returns to the list; SKIP is offered to pass over positions.
		pdaHtmlVo.addShowButtonComponent(new String[] { BUTTON_BACK, BUTTON_SKIP });
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}

	/**
	 * 如果需要在LPN中选择机位编码
	 * 
	 * @param returnParam
	 */
	private void createSelectDiyPoscodeTableAfterScanLpn(DataRow returnParam, DataRow params, DataRow result) {

		// The table comes from the validation result, not from params. It lists the candidate
		// positions the LPN can be bound to.
		DataTable tableNameDiyPosColdeTable = returnParam.getObject(TABLE_NAME_DIY_POS_CODE_TABLE,
				DataTable.class);

		// 生成 table
		TableComponent chooseBsMnlpnTable = new TableComponentHandler().build();
		chooseBsMnlpnTable.setBaseData("table", messageHelper.get("smt.msg.0295"),
				TABLE_NAME_DIY_POS_CODE_TABLE);
		chooseBsMnlpnTable.addColModel("mo_code", "n", null, null);
		chooseBsMnlpnTable.addColModel("dev_code", "n", null, null);
		chooseBsMnlpnTable.addColModel("sub_code", "n", null, null);
		chooseBsMnlpnTable.addColModel("pos_code", "n", null, null);
		chooseBsMnlpnTable.addColModel("lpn_cn", "n", null, null);

		// The rows are copied into a new ArrayList before being set on the table component.
		chooseBsMnlpnTable.setRows(new ArrayList<>(tableNameDiyPosColdeTable.getRows()));
		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addTableComponent(chooseBsMnlpnTable);

		String lastStep = "scan_lpn";
		String currentStep = "show_diy_pos_code_data_table";
		String nextStep = "scan_lpn";
		String retunStep = "select_mo";
		// Next goes to show_diy_pos_code_data_table handling, which replays scan_lpn. The return
		// step leads all the way back to group selection.
		vo.addStep(lastStep, currentStep, nextStep, retunStep);
		// LAST and NEXT are the only buttons on this screen.
		vo.addShowButtonComponent(new String[] { BUTTON_LAST, BUTTON_NEXT });
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	/**
	 * [空扫]
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanLpnBlind(DataRow params, DataRow result) {

		PdaHtmlVo vo = new PdaHtmlVo();
		// The pole-value dialog is attempted at most once per request; the flag is set even when
		// no dialog was built.
		if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {

			DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
			if (null != poleValueTipComponent) {
				vo.setDialogComponent(poleValueTipComponent);
			}

			// 标记本次请求已经提示过极值差异弹窗。
			params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");

		}
		String currentStep = PdaUtils.getCurrentStep(params);
		// Unlike the other screens, the steps are copied unchanged from the incoming params, so
		// the client stays on the step it submitted from.
		vo.addStep(PdaUtils.getLastStep(params), currentStep, PdaUtils.getNextStep(params),
				PdaUtils.getReturnStep(params));

		// The service returns every position holding the same material as the scanned LPN; these
		// rows become the rows the skip component selects.
		DataTable allSameMtrlPosCodeTable = smtMoGrpFeederBindService.getAllSameMtrlPosCode(params);

		// Rows are matched on device, sub code, position and main code (no work-order code)
		// against the table of step show_to_be_bind_data_table. The blind error message is passed
		// only when params carries one.
		vo.setSkipComponent(new SkipComponentHandler().build()
				.addPrimaryKeys(new String[] { "dev_code", "sub_code", "pos_code", "main_code" })
				.setTableStepName("show_to_be_bind_data_table")
				.setSelectRows(new ArrayList<>(allSameMtrlPosCodeTable.getRows()))
				.setBlindErrorMsg(params.exists("blind_error_msg") ? params.getString("blind_error_msg") : null));

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	/**
	 * 扫描LPN成功后 扫描飞达编码
	 * 
	 * @param params
	 * @param result
	 */
	private void createScanFeederHtmlAfterScanLpn(DataRow params, DataRow result) {

		// The position table and the first to-be-bound row fetched below are read, but neither
		// feeds this screen.
		DataTable tableNameDiyPosCodeTable = params.getObject(TABLE_NAME_DIY_POS_CODE_TABLE,
				DataTable.class);

		FormComponent formComponent = new FormComponentHandler().build();
		// The feeder box takes focus and submits on enter. Because current and next step are both
		// scan_feeder, each scan goes to the validate-and-save case.
		formComponent.setLabel("").setName("feederForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.getColumn("feeder_code")))
						.setName("feeder").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		// infoName:上机列表
		DataTable table = params.getObject(TABLE_NAME_TO_BE_BIND_DATA_TABLE, DataTable.class);
		DataRow selectedRow = table.get(0);
		// infoName:扫描信息
		InfoComponent infoComponent = createScanfoComponentWithUrl();
		// infoName: 推荐信息 隐藏状态
		InfoComponent hiddenRecommendInfo = new InfosComponentHandler().build();
		// The recommendation panel uses the same name recInfo as on the LPN screen but is hidden,
		// since a recommendation is no longer needed once an LPN is scanned.
		hiddenRecommendInfo.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo").setHide("y");
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		// 扫描lpn成功后的消息弹窗
		if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
			DialogComponent poleValueTipComponent = this.createPoleValueTipComponent(params);
			if (null != poleValueTipComponent) {
				pdaHtmlVo.setDialogComponent(poleValueTipComponent);
			}

			// 标记本次请求已经提示过极值差异弹窗。
			params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");

		}
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.addInfoComponent(hiddenRecommendInfo);

		String lastStep = "scan_lpn";
		String currentStep = "scan_feeder";

		String retunStep = "show_to_be_bind_data_table";
		// Return goes to the to-be-bound list; BACK and LAST are the visible buttons.
		pdaHtmlVo.addStep(lastStep, currentStep, currentStep, retunStep);
		pdaHtmlVo.addShowButtonComponent(new String[] { BUTTON_BACK, BUTTON_LAST });
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}

	/**
	 * 保存成功
	 * 
	 * @param params
	 * @param result
	 */
	private void createSaveInfoHtmlAfterSave(DataRow params, DataRow result) {

		// 已选中上机列表
		String orgCode = params.getString("org_code");
		// Requires params to carry the to-be-bound table, bs_mn_lpn_row and the position table
		// with at least one row. The first rows of the two tables supply the bound position.
		DataTable tableNameToBeBindDataTable = params.getObject(TABLE_NAME_TO_BE_BIND_DATA_TABLE,
				DataTable.class);
		// tableNameToBeBindDataTable的第一行
		DataRow tableNameToBeBindRow = tableNameToBeBindDataTable.get(0);
		DataRow lastBsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);

		DataTable tableNameDiyPosCodeTable = params.getObject(TABLE_NAME_DIY_POS_CODE_TABLE,
				DataTable.class);
		DataRow diyPoscodeRow = tableNameDiyPosCodeTable.get(0);

		String mtrlCode = lastBsMnLpnRow.getString("mtrl_code");
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code", mtrlCode);
		// The material master row is looked up by org and the LPN's material code; its code, name
		// and description fill the history panel.
		DataRow bsMtrlInfoRow = checkHelper.checkData("bs_mtrl", p, 5L);
		// infoName: 上次操作信息 showInfo
		InfoComponent historyComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		historyComponent.addInfo(columnNameWith("org_code"), params.getString("org_code"), "org_code");
		// 机位编码/位置编码要求显示字段列表中的机位编码和位置编码
		String posCode = columnNameWith("dev_code") + " / " + columnNameWith("pos_code");
		// The device and position shown come from the chosen position row, not the to-be-bound
		// row, so a custom position choice is reflected.
		historyComponent.addInfo(posCode, diyPoscodeRow.getString("dev_code") + " / " + diyPoscodeRow.getString("pos_code"),
				"pos_code");
		historyComponent.addInfo(columnNameWith("pos_seq"), tableNameToBeBindRow.getObject("new_pos_seq"));
		historyComponent.addInfo(columnNameWith("feeder_code"), params.getString("feeder"));
		historyComponent.addInfo(columnNameWith("fed_desc"), tableNameToBeBindRow.getObject("fed_desc"));
		historyComponent.addInfo(columnNameWith("lpn"), lastBsMnLpnRow.getString("lpn"));
		historyComponent.addInfo(columnNameWith("pl_code"), params.getString("pl_code"));
		historyComponent.addInfo(columnNameWith("mo_code"), diyPoscodeRow.getString("mo_code"));
		historyComponent.addInfo(columnNameWith("mtrl_code"), bsMtrlInfoRow.getString("mtrl_code"));
		historyComponent.addInfo(columnNameWith("mtrl_name"), bsMtrlInfoRow.getObject("mtrl_name"));
		historyComponent.addInfo(columnNameWith("mtrl_desc"), bsMtrlInfoRow.getObject("mtrl_desc"));

		diyPoscodeRow.setObject("mo_code", diyPoscodeRow.getString("mo_code"));
		// The bound row is handed over with five key columns, including mo_code. It is matched
		// against the table of step show_to_be_bind_data_table.
		SkipComponent skipComponent = new SkipAfterDeleteComponentHandler().build()
				.setTableStepName("show_to_be_bind_data_table")
				.addPrimaryKeys(new String[] { "mo_code", "dev_code", "sub_code", "pos_code", "main_code" })
				.addSelectRow(diyPoscodeRow);

		// dialog 成功信息提示
		DialogComponent successDialog = new DialogComponentHandler().build().setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
				.setSkipToStep("scan_lpn").setCloseTime(2000);

		String lastStep = "scan_lpn";
		String currentStep = "scan_feeder";
		String nextStep = "scan_lpn";
		// 如果获取不到 待上机明细 说明已完成
		DataRow toBeCheckData = getDetailsTable(params);
		if (toBeCheckData.getObject(TABLE_NAME_TO_BE_BIND_DATA_TABLE, DataTable.class).isEmpty()) {
			// The current step becomes the list step in that case, instead of staying on feeder
			// scanning.
			currentStep = "show_to_be_bind_data_table";
		}
		String returnStep = "show_to_be_bind_data_table";
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		// addStep receives scan_lpn as both the last and the return step; next is scan_lpn so the
		// user continues with another LPN.
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
		pdaHtmlVo.addInfoComponent(historyComponent);
		pdaHtmlVo.setDialogComponent(successDialog);
		pdaHtmlVo.setSkipComponent(skipComponent);
		// 显示选择工单组按钮
		pdaHtmlVo.addShowButtonComponent(new String[] { BUTTON_SELECT_MO });
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}

	/**
	 * 清空表格
	 * 
	 * @param params
	 * @param result
	 */
	private void createTableClearHtml(DataRow params, DataRow result) {

		String currentStep = "select_mo";
		String nextStep = "show_to_be_bind_data_table";
		// 清空 sub_code > dev_code > mo_grp
		String[] clearArr = null;
		// Clears the most specific filled field and everything below it. If sub_code is filled,
		// only sub_code is cleared. If only dev_code is filled, sub_code and dev_code are cleared.
		// With neither filled, mo_grp goes as well.
		if (params.existsAndNotEmpty("sub_code")) {
			clearArr = new String[] { "sub_code" };
		} else if (params.existsAndNotEmpty("dev_code")) {
			clearArr = new String[] { "sub_code", "dev_code" };
		} else {
			clearArr = new String[] { "sub_code", "dev_code", "mo_grp" };
		}

		String msg = messageHelper.get("common.ui.pda.operatesuccess");
		// The dialog's follow-up action returns to select_mo and clears the chosen fields.
		DialogComponent successDialog = new DialogComponentHandler().build().setMessage(msg)
				.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).addClearComponent(clearArr);
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.addStep(currentStep, currentStep, nextStep, currentStep);
		pdaHtmlVo.setDialogComponent(successDialog);
		// Rebuilds the full button set, as on the start screen, since this response replaces that
		// screen.
		allButton(pdaHtmlVo);
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}

	/**
	 * Registers all seven toolbar buttons on vo. Only NEXT starts visible; each step lists the
	 * ones to show via addShowButtonComponent.
	 */
	private void allButton(PdaHtmlVo vo) {

		// icon left:上一步
		ButtonComponent buttonPrevious = new ButtonComponentHandler().build();
		buttonPrevious.setLabel(messageHelper.get("common.ui.pda.laststep")).setName(BUTTON_LAST).setHide("y");

		// icon right:下一步
		ButtonComponent buttonNext = new ButtonComponentHandler().build();
		buttonNext.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName(BUTTON_NEXT).setHide("n");

		ButtonComponent buttonBack = new ButtonComponentHandler().build();
		// BACK always jumps to the to-be-bound list, and SELECT_MO always jumps to select_mo,
		// whatever step is current.
		buttonBack.setLabel(messageHelper.get("common.ui.pda.return")).setName(BUTTON_BACK)
				.setSkipToStep("show_to_be_bind_data_table").setAfterToolBtnFn("skipToStep").setTrigger("click")
				.setHide("y");

		ButtonComponent buttonSelectMo = new ButtonComponentHandler().build();
		buttonSelectMo.setLabel(messageHelper.get("common.ui.pda.selectmo")).setName(BUTTON_SELECT_MO)
				.setSkipToStep("select_mo").setAfterToolBtnFn("skipToStep").setTrigger("click").setHide("y");

		ButtonComponent buttonRefresh = new ButtonComponentHandler().build();
		buttonRefresh.setLabel(messageHelper.get("common.ui.pda.refresh")).setName(BUTTON_REFRESH).setHide("y");

		ButtonComponent buttonLpnDetail = new ButtonComponentHandler().build();
		// LPN detail submits the next step, so feederBind's show_to_be_bind_data_table case
		// receives show_lpn_detail_data_table as next step and redirects to the detail case.
		buttonLpnDetail.setLabel(messageHelper.get("smt.msg.0293")).setName(BUTTON_LPN_DETAIL)
				.setSkipToStep("show_lpn_detail_data_table").setAfterToolBtnFn("submitNextStep").setTrigger("click")
				.setHide("y");

		ButtonComponent buttonSkip = new ButtonComponentHandler().build();
		buttonSkip.setLabel(messageHelper.get("common.ui.pda.skip")).setName(BUTTON_SKIP).setHide("y");

		vo.addButtonComponent(buttonPrevious).addButtonComponent(buttonNext).addButtonComponent(buttonBack)
				.addButtonComponent(buttonSelectMo).addButtonComponent(buttonRefresh).addButtonComponent(buttonLpnDetail)
				.addButtonComponent(buttonSkip);

	}

	/// 几个info拼在一起的大info
	private InfoComponent createScanInfoComponent(DataRow params, DataRow currentLpnBsMnLpnRow) {

		// A missing or empty all_pos_code_table_hidden falls back to an empty table; the lookup
		// below then finds nothing and the first to-be-bound row is kept.
		DataTable allPosCodeTable = params.existsAndNotEmpty("all_pos_code_table_hidden")
				? params.getObject("all_pos_code_table_hidden", DataTable.class)
				: new DataTable();

		// infoName:上机列表
		DataTable table = params.getObject(TABLE_NAME_TO_BE_BIND_DATA_TABLE, DataTable.class);
		// Defaults to the first row of the to-be-bound table, which must be present with at least
		// one row.
		DataRow selectedRow = table.get(0);

		// tableNameDiyPosCodeTable 不为空 再从上机列表中找对应那一行，并且把这一行的目标值改成从找到的上机列表中取值 即可
		if (params.existsAndNotEmpty(TABLE_NAME_DIY_POS_CODE_TABLE)) {
			DataTable diyPosCodeTable = params.getObject(TABLE_NAME_DIY_POS_CODE_TABLE, DataTable.class);
			DataRow diyPosCodeRow = diyPosCodeTable.get(0);
			String devCode = diyPosCodeRow.getString("dev_code");
			String subCode = diyPosCodeRow.getString("sub_code");
			String posCode = diyPosCodeRow.getString("pos_code");
			String mainCode = diyPosCodeRow.getString("main_code");
			String moCode = diyPosCodeRow.getString("mo_code");

			// Builds the key by plain concatenation of the chosen position's five codes. For
			// example, D1, A, 01, M and MO9 give "D1A01MMO9", and rows of the hidden table are
			// matched on the same concatenation.
			String tmp = devCode + subCode + posCode + mainCode + moCode;
			// 按机位组合键查找对应行
			Optional<DataRowImpl> findFirstOptional = allPosCodeTable.stream()
					.filter(x -> StringUtils.equals(x.getString("dev_code") + x.getString("sub_code")
							+ x.getString("pos_code") + x.getString("main_code") + x.getString("mo_code"), tmp))
					.findFirst();

			// When no row matches, selectedRow stays on the first to-be-bound row.
			if (findFirstOptional.isPresent()) {
				selectedRow = findFirstOptional.get();
			}
		}

		// 传过来的selectOrgCode selectPlCode
		String orgCode = params.getString("org_code");
		String plCode = null;
		String moCode = null;
		// 设备，位置，描述，位置序号初始为空
		String devCode = null;
		String posCode = null;
		String fedDesc = null;
		String posSeq = null;
		BigDecimal dosage = null;

		// 0.如果已扫描lpn，默认取lpn中产线和工单
		if (null != currentLpnBsMnLpnRow) {
			// With a scanned LPN, the line comes from the LPN row and the work order from its
			// mn_code column.
			plCode = currentLpnBsMnLpnRow.getString("pl_code");
			moCode = currentLpnBsMnLpnRow.getString("mn_code");

		} else {
			// 如果没扫描lpn，默认取所选产线和上机列表中第一行的工单
			plCode = params.getString("pl_code");
			moCode = selectedRow.getString("mo_code");
		}

		// 1.如果未扫描机位/lpn, 默认上机列表中的第一行数据
		if (selectedRow != null) {
			// When selectedRow is non-null this replaces the work order set just above, so the
			// displayed work order follows the selected position.
			moCode = selectedRow.getString("mo_code");
		}
		// Device, position, feeder description, sequence and dosage always come from the selected
		// row.
		devCode = selectedRow.getString("dev_code");
		posCode = selectedRow.getString("pos_code");
		fedDesc = selectedRow.getString("fed_desc");
		posSeq = selectedRow.getString("new_pos_seq");
		dosage = selectedRow.getNumeric("dosage");

		// AppendInfosComponent
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();

		infoComponent.setLabel("").setName("scanInfo");
		infoComponent.addInfo(columnNameWith("org_code"), orgCode, "org_code");
		infoComponent.addInfo(columnNameWith("pl_code"), plCode, "pl_code");
		infoComponent.addInfo(columnNameWith("mo_code"), moCode, "mo_code");
		String devAndPos = columnNameWith("dev_code") + " / " + columnNameWith("pos_code");
		infoComponent.addInfo(devAndPos, devCode + " / " + posCode, "dev_code");
		infoComponent.addInfo(columnNameWith("fed_desc"), fedDesc, "fed_desc");
		// The sequence line is left out when new_pos_seq is null.
		if (null != posSeq) {
			infoComponent.addInfo(columnNameWith("pos_seq"), posSeq, "pos_seq");
		}
		infoComponent.addInfo(columnNameWith("dosage"), dosage, "dosage");

		// 如果扫描了lpn,显示LPN和剩余量, 追加信息
		if (params.existsAndNotEmpty("bs_mn_lpn_row")) {
			DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
			String lpn = bsMnLpnRow.getString("lpn");
			BigDecimal remainQty = bsMnLpnRow.getNumeric("remain_qty");

			infoComponent.appendScanInfo(columnNameWith("lpn"), lpn, "lpn");
			infoComponent.appendScanInfo(columnNameWith("remain_qty"), remainQty, "remain_qty");
		}
		return infoComponent;
	}

	private InfoComponent createRecommendInfo(DataRow recommendInfoRow) {

		InfoComponent recommendInfo = new InfosComponentHandler().build();
		recommendInfo.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
		// 如果推荐信息是null, 则返回暂无推荐
		if (null == recommendInfoRow) {
			// A null row yields a single line holding the "no recommendation" message with an
			// empty label.
			recommendInfo.addInfo("", messageHelper.get("smt.msg.1328"));
		} else {
			recommendInfo.addInfo(columnNameWith("lpn"), recommendInfoRow.getString("lpn"));
			recommendInfo.addInfo(columnNameWith("mtrl_code"), recommendInfoRow.getString("mtrl_code"));
			recommendInfo.addInfo(columnNameWith("remain_qty"), recommendInfoRow.getNumeric("remain_qty"));
			// The issue date is formatted with formatHelper and shown under the mp_date header.
			String mnOutDateStr = formatHelper.formatDateTime(recommendInfoRow.getDate("mn_out_date"));
			recommendInfo.addInfo(columnNameWith("mp_date"), mnOutDateStr);
		}

		return recommendInfo;
	}

	private InfoComponent createScanfoComponentWithUrl() {
		InfoComponent component = new InfosComponentHandler().build();
		// Named scanInfo like the panel getRowInfo builds; its content is loaded from the given
		// path, which ends in getRowInfo.
		component.setBaseData("", "scanInfo");
		component.setUrl("/smt/smtEquipManage/moGrpfeederbind/getRowInfo");
		return component;
	}

	private InfoComponent createRecommendInfoComponentWithUrl() {
		InfoComponent component = new InfosComponentHandler().build();
		// Named recInfo, the name also used by the hidden panel on the feeder screen; content
		// loads from the getRecommendInfo path.
		component.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
		component.setUrl("smt/smtEquipManage/moGrpfeederbind/getRecommendInfo");
		return component;
	}

	private String columnNameWith(String column) {
		// Column headers come from the message helper's column texts, so every label here follows
		// its localisation.
		return messageHelper.getColumn(column);
	}

	private DialogComponent createPoleValueTipComponent(DataRow params) {

		// 客制化【极值】差异提醒
		DialogComponent tipDialog = null;
		// A dialog is built only when pole_value_tip is filled; otherwise null is returned and
		// callers set no dialog.
		if (params.existsAndNotEmpty("pole_value_tip")) {
			String tipMsg = params.getString("pole_value_tip");

			tipDialog = new DialogComponentHandler().build();
			tipDialog.setTag("notify");
			tipDialog.setMessage(tipMsg);
			// The notify dialog has a close time of 2000, the same value as the success dialog.
			tipDialog.setCloseTime(2000);

			// 本次只显示一次
			params.setNull("pole_value_tip");
		}

		return tipDialog;
	}

}
