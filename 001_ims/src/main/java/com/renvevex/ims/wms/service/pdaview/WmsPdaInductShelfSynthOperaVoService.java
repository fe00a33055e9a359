/*
 * Runs a step-by-step PDA screen flow. Each call to execute reads the current step from params,
 * runs checks, queries or commands through WmsInductShelfSynthOperaService, and writes the next
 * screen (form, info, table, dialog, buttons and step links) into result through
 * PdaUtils.convertToStepVueJsonObj. The opera_type picked on the select_opera_type screen (1 to 6)
 * decides the route: 1 and 2 scan a storeloc_code and finish, while 3 to 6 scan a swh_dev_code and
 * then open an exception table, a compare table, a test-connect command or a shelf warning table.
 * Screens share state only through params. The full button set is declared once on the first
 * screen built, and later screens only name which of those buttons to show. The three public query
 * methods hand their Params straight to the same service.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.wcs.inductshelf.service.InductShelfPostImplService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsInductShelfSynthOperaService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA提升机综合操作页面服务
 */
public class WmsPdaInductShelfSynthOperaVoService extends BaseService {

	/**
	 * Main service for this flow: it does the scan checks, sends the commands, runs the compare
	 * and save, clears exceptions and runs the table queries.
	 */
	@Autowired
	private WmsInductShelfSynthOperaService wmsInductShelfSynthOperaService;
	
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Used only to fill the shelf warning table screen for opera_type 6.
	 */
	@Autowired
	private InductShelfPostImplService inductShelfPostImplService;
	
    /**
     * Button name declared hidden in setInitButton and shown only on the select_storeloc_exception
     * screen.
     */
    private static final String CLEAR_EXCE_BTN = "clear_exce_btn";  //清除异常
    /** 全部清除标识 */
    private static final String ALL_EXCEPTION_COMPLETE_FLG = "all_exception_complete_flg";
	
	/**
	 * Dispatches on the step named in params and returns result once a screen has been written
	 * into it. A step name with no matching case leaves result untouched.
	 */
	public DataRow execute(DataRow params, DataRow result) {
		// The value comes from params, so the start branch can change it before the recursive call
		// below.
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep) {
			// 1.初始化确定organization
			case "start":
				// With a single org, getPdaHtmlVoByStartStep builds no screen; instead it rewrites
				// current_step to select_org_code and sets select_org_skip_to_next.
				this.getPdaHtmlVoByStartStep(params, result);
				if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
					// Re-entering execute after that rewrite runs the select_org_code case, so the
					// operation-type screen is returned in this same request.
					return this.execute(params, result);
				}
				break;
			// 2.确定organization
			case "select_org_code":
				// Checks the submitted org_code against the ims_org selector before any operation
				// screen is built.
				checkHelper.checkData("ims_org", params, 9L);
				this.getPdaHtmlVoByStepSelectOperaType(params, result);
				break;
			case "select_opera_type":// 3选择操作类型
				this.dealPdaHtmlVoBySelectOperaType(params, result);
				break;
			case "scan_storeloc":// 4扫描库位
				// Checks the scanned storeloc before any command is sent, so a failed check stops
				// the flow before sendCommandAfterScanStoreloc runs. This path serves opera_type 1
				// and 2.
				wmsInductShelfSynthOperaService.checkScanStoreloc(params);
				wmsInductShelfSynthOperaService.sendCommandAfterScanStoreloc(params);
                // The end screen reads the storeloc_code that is still in params and shows it in
                // the history block.
                this.getPdaHtmlVoByStepEnd(params, result);
				break;
			case "scan_induct_shelf":// 4'扫描提升机
				// The swh_dev_code is checked once here for every opera_type; the follow-up screen
				// is then chosen by dealPdaHtmlVoByScanInductShelf.
				wmsInductShelfSynthOperaService.checkScanInductShelf(params);
				this.dealPdaHtmlVoByScanInductShelf(params, result);
				break;
			case "select_storeloc_exception":
				// When the all-exceptions flag holds any non-empty value, nothing is cleared in
				// this step and the end screen is shown directly.
				if (params.existsAndNotEmpty(ALL_EXCEPTION_COMPLETE_FLG)) { //清除异常和发送指令的时候选择全部库位异常为是的情况
					getPdaHtmlVoByStepEnd(params, result);
					break;
				}
				// Clears the rows selected in the exception table. The returned DataRow is not
				// used here; the end screen takes its text from a "message" entry in params when
				// one is present.
				wmsInductShelfSynthOperaService.clearExceptionWithResultMsg(params);
				this.getPdaHtmlVoByStepEnd(params, result);
				break;
			case "select_storeloc_compare":
				// The compare result carries ds_new_loc_list, which becomes the rows of the
				// init_storeloc table.
				DataRow compRet = wmsInductShelfSynthOperaService.excuteCompareStoreloc(params);
				this.getPdaHtmlByInitStoreloc(params,result,compRet);
				break;
			case "init_storeloc":
				// The check runs before the save so that a failed check or confirm prompt happens
				// before compareStorelocSave writes anything.
				wmsInductShelfSynthOperaService.checkBeforeCompareStorelocSave(params);
				DataRow compSaveRet = wmsInductShelfSynthOperaService.compareStorelocSave(params);
				// Only an explicit "n" in is_compare_done shows the table again, built from the
				// save result. A missing, empty or any other value goes to the end screen.
				if(params.existsAndNotEmpty("is_compare_done") && "n".equals(params.getString("is_compare_done"))) {
					this.getPdaHtmlByInitStoreloc(params,result,compSaveRet);
				}else {
					//库位信息比对保存完成，直接跳到步骤结束
					this.getPdaHtmlVoByStepEnd(params, result);
				}
				break;
			}
		} catch (ClientConfirmException e) {
			// A confirm exception thrown by any step above is turned into a confirmation screen,
			// and that value is returned in place of result.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		return result;
	}
	

	/**
	 * Builds the finish screen: a history block with org, operation name and the scanned code,
	 * plus a tip dialog that closes by itself (close time 2000) and then jumps to a repeat step.
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		int operaType = params.getInt("opera_type");
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

		String operaTypeName = this.getNameByOperaType(operaType);
		historyInfoComponent.addInfo(messageHelper.get("column.swh_op_type"), operaTypeName, "opera_type");
		// opera_type 1 and 2 scanned a storeloc_code; every other type scanned a swh_dev_code, so
		// that code is shown instead.
		if(operaType == 1 || operaType == 2) {
			historyInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"), "storeloc_code");
		}else {
			historyInfoComponent.addInfo(messageHelper.get("column.wms_induct_shelf_code"),  params.getString("swh_dev_code"), "swh_dev_code");
		}
		//测通需要显示测通结果
		if(operaType == 5) {
			// test_result is read from params as it stands; it is shown only for opera_type 5, the
			// test-connect path.
			historyInfoComponent.addInfo(messageHelper.get("column.test_result"), params.getString("test_result"), "test_result");
		}
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep="end";
		String returnStep="select_org_code";//再来一次返回的步骤
		// The end step points its repeat link back to select_org_code.
		vo.addStep(PdaUtils.getCurrentStep(params),currentStep,currentStep,returnStep);
		vo.addInfoComponent(historyInfoComponent);
		
		// This starting value is replaced in every branch below.
		String skipStep = "scan_storeloc";
		
		// For opera_type 3 the jump depends on the flag. With "y" it returns to scan_induct_shelf;
		// with any other value or no value it returns to select_storeloc_exception, so more rows
		// can be cleared on the same swh_dev_code.
		if (operaType == 3) {
			boolean allCompleteFlg = params.existsAndNotEmpty(ALL_EXCEPTION_COMPLETE_FLG) && "y".equals(params.getString(ALL_EXCEPTION_COMPLETE_FLG));
			if (allCompleteFlg) {
				skipStep = "scan_induct_shelf";
			} else {
				skipStep = "select_storeloc_exception";
			}
		}else if(operaType == 1 || operaType == 2)
			skipStep = "scan_storeloc";
		else
			skipStep = "scan_induct_shelf";
		
		// A "message" in params overrides the default success text, so a service call can supply
		// its own result text.
		String msg = messageHelper.get("common.ui.pda.operatesuccess");
		if (params.existsAndNotEmpty("message")) {
			msg = params.getString("message");
		}
		vo.setDialogComponent(new ScanTipComponentHandler().build()
				.setTag("scanTip")
				.setMessage(msg)
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(skipStep)
				.setCloseTime(2000));
		
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Picks the screen shown after a swh_dev_code scan. 3 gives the exception table, 4 the compare
	 * table, 5 sends the test command and finishes, and 6 gives the warning table. Any other value
	 * writes nothing to result.
	 */
	private void dealPdaHtmlVoByScanInductShelf(DataRow params, DataRow result) {
		int operaType = params.getInt("opera_type");
		if (operaType == 3) {
			this.getPdaHtmlBySelectStorelocException(params,result);
		}else if (operaType == 4) {
			this.getPdaHtmlBySelectStorelocCompare(params, result);
		}else if (operaType == 5) {//测通
			wmsInductShelfSynthOperaService.sendCommandOfTestConnect(params);
			this.getPdaHtmlVoByStepEnd(params, result);
		}else if (operaType == 6) {//清除提升机异常
			this.getPdaHtmlByShowShelfWarningInfoTable(params, result);
		}
	}

	/**
	 * The post service fills vo, and may set the step model itself.
	 */
	private void getPdaHtmlByShowShelfWarningInfoTable(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		inductShelfPostImplService.showShelfWarningInfoTableAction(params, vo);
		String currentStep="shelf_warning_info_table";
		//如果没设置，手动设置
		if (vo.getStepModel() == null || vo.getStepModel().getCurrentStep() == null) {
			String returnStep="scan_induct_shelf";//再来一次返回的步骤
			vo.addStep(PdaUtils.getCurrentStep(params),currentStep,"end",returnStep);
			this.setInitButton(vo,params);
		}
		// Uses shelf_warning_info_table as the step name even when the service set a different
		// step in vo.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * Shows the compare result as a multi-select table. Setting null-table-not-to-next keeps the
	 * flow from moving on from an empty table. Its next step is end, and its init_storeloc button
	 * submits the selection.
	 */
	private void getPdaHtmlByInitStoreloc(DataRow params, DataRow result, DataRow compRet) {
		TableComponent tableComp = new TableComponentHandler().build();
		tableComp.setBaseData("table",messageHelper.get("selector_name_key.bs_storeloc"),"init_storeloc_table");
		tableComp.addColModel("swh_devlayer_no","n",null,null);
		tableComp.addColModel("swh_loc_no","n",null,null);
		tableComp.addColModel("storeloc_code","n",null,null);
		tableComp.addColModel("swh_info","n",null,null);
		tableComp.addColModel("swh_loc_stat","n",null,null);
		tableComp.addColModel("swh_errmsg","n",null,null);
		tableComp.addColModel("store_code","n",null,null);
		tableComp.addColModel("store_name","n",null,null);
		tableComp.addColModel("lpn","n",null,null);
		tableComp.addColModel("lpn_qty","n",null,null);
		tableComp.addColModel("mtrl_code","n",null,null);
		tableComp.addColModel("mtrl_name","n",null,null);
		tableComp.addColModel("mtrl_desc","n",null,null);
		tableComp.addColModel("swh_dev_code","n",null,null);
		tableComp.setNullTableNotToNext("y");
		tableComp.setMultiSelect("y");
		// Reads the rows as a raw List from the DataRow handed in, either the compare result or
		// the save result.
		List<DataRow> rows = compRet.getObject("ds_new_loc_list", List.class);
		tableComp.setRows(rows);
		tableComp.setIsCache("y");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep="init_storeloc";
		String returnStep="select_org_code";//再来一次返回的步骤
		vo.addStep(PdaUtils.getCurrentStep(params),currentStep,"end",returnStep);
		vo.addTableComponent(tableComp);
		this.setInitButton(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	/**
	 * Unlike the other tables, this one is given no rows here; it is given a URL to load its rows
	 * from instead. Its next step is init_storeloc, which execute handles with the save.
	 */
	private void getPdaHtmlBySelectStorelocCompare(DataRow params, DataRow result) {
		TableComponent tableComp = new TableComponentHandler().build();
		tableComp.setBaseData("table",messageHelper.get("selector_name_key.bs_storeloc"),"comp_storeloc_table");
		tableComp.addColModel("swh_devlayer_no","n",null,null);
		tableComp.addColModel("swh_loc_no","n",null,null);
		tableComp.addColModel("storeloc_code","n",null,null);
		tableComp.addColModel("swh_info","n",null,null);
		tableComp.addColModel("swh_loc_stat","n",null,null);
		tableComp.addColModel("swh_errmsg","n",null,null);
		tableComp.addColModel("store_code","n",null,null);
		tableComp.addColModel("store_name","n",null,null);
		tableComp.addColModel("lpn","n",null,null);
		tableComp.addColModel("lpn_qty","n",null,null);
		tableComp.addColModel("mtrl_code","n",null,null);
		tableComp.addColModel("mtrl_name","n",null,null);
		tableComp.addColModel("mtrl_desc","n",null,null);
		tableComp.addColModel("swh_dev_code","n",null,null);
		tableComp.setUrl("/wms/wmsSmartstoreManage/pdaInductShelfSynthOpera/queryCompareStoreloc");
		tableComp.setNullTableNotToNext("y");
		tableComp.setMultiSelect("y");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep="select_storeloc_compare";
		String returnStep="select_org_code";//再来一次返回的步骤
		vo.addStep(PdaUtils.getCurrentStep(params),currentStep,"init_storeloc",returnStep);
		vo.addTableComponent(tableComp);
		this.setInitButton(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Loads the exception storeloc rows now and shows them for multi-selection. The clear button
	 * on this screen submits the selection to the select_storeloc_exception step.
	 */
	private void getPdaHtmlBySelectStorelocException(DataRow params, DataRow result) {
		TableComponent tableComp = new TableComponentHandler().build();
		tableComp.setBaseData("table",messageHelper.get("selector_name_key.bs_storeloc"),"expt_storeloc_table");

		tableComp.addColModel("swh_devlayer_no","n",null,null);
		tableComp.addColModel("swh_loc_no","n",null,null);
		tableComp.addColModel("storeloc_code","n",null,null);
		tableComp.addColModel("swh_errmsg","n",null,null);
		tableComp.addColModel("store_code","n",null,null);
		tableComp.addColModel("store_name","n",null,null);
		tableComp.addColModel("lpn","n",null,null);
		tableComp.addColModel("lpn_qty","n",null,null);
		tableComp.addColModel("mtrl_code","n",null,null);
		tableComp.addColModel("mtrl_name","n",null,null);
		tableComp.addColModel("mtrl_desc","n",null,null);
		tableComp.addColModel("swh_dev_code","n",null,null);
		tableComp.setNullTableNotToNext("y");
		tableComp.setMultiSelect("y");
		// Selected rows are identified by org_code, store_code and storeloc_code together.
		tableComp.setKeyColumns(new String[] {"org_code","store_code","storeloc_code"});
		tableComp.setIsCache("y");
		
		DataTable errTable = wmsInductShelfSynthOperaService.queryExceptionStorelocDatatable(params);
		// The rows are copied into a new list before they are handed to the table.
		List<DataRow> tableRows = new ArrayList<DataRow>(errTable.getRows());
		
		tableComp.setRows(tableRows);
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep="select_storeloc_exception";
		String returnStep="select_org_code";//再来一次返回的步骤
		vo.addStep(PdaUtils.getCurrentStep(params),currentStep,"end",returnStep);
		vo.addTableComponent(tableComp);
		this.setInitButton(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	/**
	 * opera_type 1 and 2 share the storeloc scan screen, and 3 to 6 share the swh_dev_code scan
	 * screen. Any other value writes nothing to result.
	 */
	private void dealPdaHtmlVoBySelectOperaType(DataRow params, DataRow result) {
		
		int operaType = params.getInt("opera_type");
		if (operaType == 1) {
			this.getPdaHtmlVoByStepScanStoreloc(params, result);
		}else if (operaType == 2) {
			this.getPdaHtmlVoByStepScanStoreloc(params, result);
		}else if (operaType == 3) {
			this.getPdaHtmlVoByStepScanInductShelf(params, result);
		}else if (operaType == 4) {
			this.getPdaHtmlVoByStepScanInductShelf(params, result);
		}else if (operaType == 5) {
			this.getPdaHtmlVoByStepScanInductShelf(params, result);
		}else if (operaType == 6) {
			this.getPdaHtmlVoByStepScanInductShelf(params, result);
		}
		

	}
	/**
	 * Builds the scan form for swh_dev_code, which submits on enter, plus an info line naming the
	 * chosen operation.
	 */
	private void getPdaHtmlVoByStepScanInductShelf(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[] {messageHelper.get("column.wms_induct_shelf_code")}))
						.setName("swh_dev_code")
						.setRequire("y")
						.setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		//设置信息展示
		InfoComponent scanInfoComponent = this.setInfoComponentAfterSelectOperaType(params);
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep="scan_induct_shelf";
		String returnStep="select_org_code";//再来一次返回的步骤
		
		// opera_type 3 and 5 keep this default next step, 4 switches to the compare table and 6 to
		// the warning table. execute still routes by the scan_induct_shelf step itself.
		String nextStep = "select_storeloc_exception";//下一步
		if(params.getInt("opera_type") == 4) {
			nextStep = "select_storeloc_compare";
		}
		if(params.getInt("opera_type") == 6) {
			nextStep = "shelf_warning_info_table";
		}
		vo.addStep(PdaUtils.getCurrentStep(params),currentStep,nextStep,returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setInitButton(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	/**
	 * Builds the storeloc_code scan form; the step runs straight to end, because execute sends the
	 * command and shows the finish screen on submit.
	 */
	private void getPdaHtmlVoByStepScanStoreloc(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[] {messageHelper.get("column.storeloc_code")}))
						.setName("storeloc_code")
						.setRequire("y")
						.setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		//设置信息展示
		InfoComponent scanInfoComponent = this.setInfoComponentAfterSelectOperaType(params);
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep="scan_storeloc";
		String returnStep="select_org_code";//再来一次返回的步骤
		vo.addStep(PdaUtils.getCurrentStep(params),currentStep,"end",returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setInitButton(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * Appends the name of the chosen operation to the scan screen, keyed by opera_type.
	 */
	private InfoComponent setInfoComponentAfterSelectOperaType(DataRow params) {
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo");

		int operaType = params.getInt("opera_type");
		String operaTypeName = this.getNameByOperaType(operaType);
		scanInfoComponent.appendScanInfo(messageHelper.get("column.swh_op_type"),operaTypeName,"opera_type");
		return scanInfoComponent;
	}

	/**
	 * Maps opera_type 1 to 6 to display text using the same message keys as the combo options in
	 * getPdaHtmlVoByStepSelectOperaType; any other value returns null. The two lists must change
	 * together.
	 */
	private String getNameByOperaType(int operaType) {
		String operaTypeName = null;
		if (operaType == 1)
			operaTypeName = messageHelper.get("bs.msg.2067");
		else if(operaType == 2)
			operaTypeName = messageHelper.get("wms.msg.2319");
		else if(operaType == 3)
			operaTypeName = messageHelper.get("wms.msg.1917");
		else if(operaType == 4)
			operaTypeName = messageHelper.get("wms.msg.1915");
		else if(operaType == 5)//测通
			operaTypeName = messageHelper.get("common.button.test.connect");
		else if(operaType == 6)//清除提升机异常
			operaTypeName = messageHelper.get("wms.msg.1573");
		return operaTypeName;
	}


	/**
	 * Offers the six opera_type values as a numeric combo. Option 1 is the only one added with the
	 * extra "y" argument.
	 */
	private void getPdaHtmlVoByStepSelectOperaType(DataRow params, DataRow result) {
		CheckBoxComponent operaTypeComponent = new ComboxComponentHandler().build()
				.setValueType("n")
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseselect",new Object[] {messageHelper.get("column.swh_op_type")}))
				.setName("opera_type");
		operaTypeComponent.addParams(1, messageHelper.get("bs.msg.2067"),"y");
		operaTypeComponent.addParams(2, messageHelper.get("wms.msg.2319"));
		operaTypeComponent.addParams(3, messageHelper.get("wms.msg.1917"));
		operaTypeComponent.addParams(4, messageHelper.get("wms.msg.1915"));
		operaTypeComponent.addParams(5, messageHelper.get("common.button.test.connect"));
		operaTypeComponent.addParams(6, messageHelper.get("wms.msg.1573"));
		FormComponent formComponent = new FormComponentHandler().build()
				.setScanForm("y")
				.addComponent(operaTypeComponent);
		
		//设置信息展示
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"),params.getString("org_code"),"org_code");

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep="select_opera_type";
		String returnStep="select_org_code";//再来一次返回的步骤
		// Declares scan_storeloc as the next step for every type; the real split by opera_type
		// happens in dealPdaHtmlVoBySelectOperaType.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep,"scan_storeloc",returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setInitButton(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	/**
	 * Builds the org selector, or skips it when the user has exactly one org with "select"
	 * authority.
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		
		Collection<String> orgCodes = this.authorityHelper.getOrgList("select");
		//如果只有一个组织权限，则直接跳到下一步
		if (orgCodes.size() == 1) {
			params.setString("select_org_skip_to_next", "y");
			params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
			// The single org is checked here as well, because the recursive call runs the same
			// check again in the select_org_code case.
			this.checkHelper.checkData("ims_org", params, 9L);
			params.setString("current_step", "select_org_code");
			params.setString("next_step", "select_opera_type");
			return;
		}

		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("selectOrgCodeForm")
				.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.org_code"))
				.setName("org_code")
				.setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
				.setSelectorCode("ims_org")
				.setRequire("y")
				.setValueType("s"));
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep="select_org_code";
		String nextStep="select_opera_type";
		// The start screen is its own previous and return step, so repeating the flow lands back
		// on org selection.
		vo.addStep(currentStep,currentStep,nextStep,currentStep);
		vo.setFormComponent(formComponent);
		
		this.setInitButton(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	/**
	 * Whichever screen is built first declares all seven buttons, with only nextButton visible.
	 * That is select_org_code, or select_opera_type when the org step was skipped. Later screens
	 * only list button names to show, so a new button must be added to both declaration blocks.
	 * Every caller runs addStep first, because the step model is read here.
	 */
	private void setInitButton(PdaHtmlVo vo, DataRow params) {
		String currentStep = vo.getStepModel().getCurrentStep();
		switch(currentStep) {
			case "select_org_code":
				vo
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.selectorg"))
						.setName("selectOrgButton")
						.setHide("y")
						.setTrigger("click")
						.setAfterToolBtnFn("skipToStep")
						.setSkipToStep("select_org_code")
				)
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.laststep"))
						.setName("lastButton")
						.setHide("y")
				)
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.nextstep"))
						.setName("nextButton")
						.setHide("n")
				)
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.return"))
						.setName("returnButton")
						.setHide("y")
				)
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.button.ok"))
						.setName("okButton")
						.setHide("y")
						.setTrigger("click")
						.setAfterToolBtnFn("submitNextStep")
				)
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.button.ok"))
						.setName(WmsPdaInductShelfSynthOperaVoService.CLEAR_EXCE_BTN)
						.setHide("y")
				)
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("wms.msg.2321"))
						.setName("init_storeloc")
						.setHide("y")
						.setTrigger("click")
						.setAfterToolBtnFn("submitNextStep"));
				break;
			case "select_opera_type":
				if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
					vo
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.selectorg"))
							.setName("selectOrgButton")
							.setHide("y")
							.setTrigger("click")
							.setAfterToolBtnFn("skipToStep")
							.setSkipToStep("select_org_code")
					)
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.laststep"))
							.setName("lastButton")
							.setHide("y")
					)
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.nextstep"))
							.setName("nextButton")
							.setHide("n")
					)
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.return"))
							.setName("returnButton")
							.setHide("y")
					)
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.button.ok"))
							.setName("okButton")
							.setHide("y")
							.setTrigger("click")
							.setAfterToolBtnFn("submitNextStep")
					)
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.button.ok"))
							.setName(WmsPdaInductShelfSynthOperaVoService.CLEAR_EXCE_BTN)
							.setHide("y")
					)
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("wms.msg.2321"))
							.setName("init_storeloc")
							.setHide("y")
							.setTrigger("click")
							.setAfterToolBtnFn("submitNextStep"));
				} else {
					// The org was chosen on an earlier screen, so the buttons already exist and
					// only their visibility is set.
					vo.addShowButtonComponent(new String[] {"nextButton"});
					this.showSelectOrgBtn(vo,params);
				}
				break;
			case "select_storeloc_exception":
				vo.addShowButtonComponent(new String[] {"lastButton", WmsPdaInductShelfSynthOperaVoService.CLEAR_EXCE_BTN});
				this.showSelectOrgBtn(vo,params);
			break;
			case "select_storeloc_compare":
				vo.addShowButtonComponent(new String[] {"lastButton", "nextButton"});
				this.showSelectOrgBtn(vo,params);
			break;
			case "init_storeloc":
				vo.addShowButtonComponent(new String[] {"lastButton", "init_storeloc"});
				this.showSelectOrgBtn(vo,params);
			break;
			case "shelf_warning_info_table":
				// The warning table shows only the return button and never the select-org button.
				vo.addShowButtonComponent(new String[] {"returnButton"});
				break;
			default:
				// Covers the scan_storeloc and scan_induct_shelf screens, which offer only a back
				// button.
				vo.addShowButtonComponent(new String[] {"lastButton"});
				this.showSelectOrgBtn(vo,params);
				break;
		}
	}
	/**
	 * The select-org button is shown only when the org step was not skipped automatically, that is
	 * when select_org_skip_to_next is missing, empty or "n".
	 */
	private void showSelectOrgBtn(PdaHtmlVo vo, DataRow params) {
		if (params.notExistsOrIsEmpty("select_org_skip_to_next") || "n".equals(params.getString("select_org_skip_to_next"))) {
			vo.addShowButtonComponent(new String[] {"selectOrgButton"});
		}
	}
	
	/**
	 * 查询异常库位
	 */
	public DataRow queryExceptionStoreloc(Params params) {
		// Passes the Params to the service unchanged and returns its result.
		DataRow queryRet = wmsInductShelfSynthOperaService.queryExceptionStoreloc(params);
		return queryRet;
	}
	
	/**
	 * 查询比对库位补充信息
	 */
	public DataRow queryCompareStoreloc(Params params) {
		// Passes the Params to the service unchanged and returns its result.
		DataRow queryRet = wmsInductShelfSynthOperaService.queryCompareStoreloc(params);
		return queryRet;
	}
	
	/**
	 * 执行清除异常
	 */
	public DataRow clearExceDtList(Params params) {
		// Calls the same clear method as the select_storeloc_exception step, but returns its
		// result DataRow to the caller.
		DataRow clearRet = wmsInductShelfSynthOperaService.clearExceptionWithResultMsg(params);
		return clearRet;
	}
}
