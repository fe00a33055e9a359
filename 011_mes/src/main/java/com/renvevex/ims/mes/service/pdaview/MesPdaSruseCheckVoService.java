/*
 * Drives a step-by-step PDA screen flow for confirming returned production material: sruseCheck
 * reads the current step from the request row, runs the MesSruseService checks or saves for that
 * step, then calls one builder that assembles a PdaHtmlVo (forms, info blocks, a table, buttons)
 * and converts it into the result row. The case labels run start, select_org_code, show_lpn_dt,
 * scan_lpn and scan_qty, and scan_lpn branches on a flag the service leaves in param. The param
 * row is shared state: service calls write "result" and "row" into it, builders read them, and
 * removeRow or explicit removals clear them afterwards.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.othermanage.MesSruseService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 生产退料确认PDA版
 */
public class MesPdaSruseCheckVoService extends BaseService {
	
	/**
	 * Every call on this service reads its inputs from param, and several calls write their output
	 * back into param under "result" or "row", which the builders below then read.
	 */
	@Autowired
	private MesSruseService mesSruseService;

	/**
	 * 生产退料确认PDA版
	 * 
	 * @param param
	 * @param result
	 * @return
	 */
	public DataRow sruseCheck(DataRow param, DataRow result) {
		// The step string picks the branch; a step matching no case leaves result as passed in,
		// and a null step makes the String switch throw NullPointerException.
		String currentStep = PdaUtils.getCurrentStep(param);
		
		// Only ClientConfirmException is turned into a reply; any other exception propagates to
		// the caller.
		try {
			
			switch (currentStep) {
			// First screen: no service call, only the organisation, pl_code and MO selection form.
			case "start":
				//显示初始公司编码，工厂编码，MO,dept组合界面
				getPdaHtmlVoByStartStep(param,result);
				
				break;

			// Reached after the selection form is submitted; shows the table of return-material
			// tags.
			case "select_org_code":
				
				//显示退料单界面
				getPdaHtmlVoByShowLpnDt(param,result);
				
				break;
			// Shows the tag scan form together with the material list for the chosen MO.
			case "show_lpn_dt":
				
				//显示TAG，MO界面,需要显示最近一次保存的TAG
				getPdaHtmlVoByStepScanLpn(result,param);
				
				break;
			// The checks run before the branch, so a failed check throws ClientConfirmException
			// and nothing is saved.
			case "scan_lpn":
				
				//检查ＳＲ单据存在性
				mesSruseService.checkMspPhaseSr(param);

				//扫描TAG与保存的数据验证，先在保存表中检查，如果没有，再在仓库表中检查
				mesSruseService.checkSruseLpn(param);
				
				// The flag comes from the "result" row written by the service; true leads to the
				// quantity entry form, false saves the tag immediately. A null flag would throw
				// NullPointerException when unboxed for the comparison.
				if (param.getObject("result",DataRow.class).getObject("flag", Boolean.class) == true)
				{
					//显示sr数量，履历界面
					getPdaHtmlByScanNum(param,result);
				}
				else
				{
					// The tag is saved before the success view is built, so the showLpnDt call
					// inside that builder runs after the save.
					mesSruseService.saveSruseLpn(param);
					getPdaHtmlVoByStepQtyScanLpn(result,param);
					
				}
				
				// Clears "result" and "row" after the view is built so the param handed back no
				// longer carries them.
				removeRow(param);
				
				break;
			// Order matters: existence check, tag check, quantity check, WMS check, then save; any
			// check that throws stops the step before saveSruseLpn.
			case "scan_qty":
				
				//检查ＳＲ单据存在性
				mesSruseService.checkMspPhaseSr(param);
				
				//扫描TAG与保存的数据验证，先在保存表中检查，如果没有，再在仓库表中检查
				mesSruseService.checkSruseLpn(param);
				
				//验证数量
				mesSruseService.checkSruseLpnQty(param);
				//wms接口
				mesSruseService.wmsCheckSrJy(param);
                //校验数量后保存退料tag记录
				mesSruseService.saveSruseLpn(param);
                
				//显示TAG，MO，SR数量界面
                getPdaHtmlVoByStepQtyScanLpnQty(result,param);
                
                // Same cleanup as in scan_lpn, after the success view has been built.
                removeRow(param);

				break;
			}
			// result now holds the step data written by the builder that ran.
			return result;
		} catch (ClientConfirmException e) {
			// Converts the exception into a confirmation reply built from param and result.
			return PdaUtils.convertToConfirmVoDefault(e,param,result);
		}
		
	}
	
	/**
	 * 显示TAG，MO.SR数量界面
	 * 
	 * @param param
	 * @param result
	 */
	private void getPdaHtmlVoByStepQtyScanLpnQty(DataRow result, DataRow param)
	{
		// Fills param "result" with the pl_code and material fields read just below.
		mesSruseService.getScanNumMsg(param);
		// Unlike the no-quantity view, this block also shows org_code and the entered sr_qty.
		DataRow result1 = param.getObject("result",DataRow.class);
		
		//信息区
		
		InfoComponent scanInfoComponent = new InfosComponentHandler()
				.build()
      	      .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
      	      .setName("historyInfo")
      	      .addInfo(messageHelper.getColumn("org_code"), param.getObject("org_code"))
				.addInfo(messageHelper.getColumn("pl_code"), result1.getObject("pl_code"))
				.addInfo(messageHelper.getColumn("mo_code"), param.getObject("mo_code"))
				.addInfo(messageHelper.getColumn("lpn"), param.getObject("lpn"))
				.addInfo(messageHelper.get("mes.msg.0395"), param.getString("sr_qty"))
				.addInfo(messageHelper.getColumn("mtrl_code"), result1.getObject("mtrl_code"))
				.addInfo(messageHelper.getColumn("mtrl_name"), result1.getObject("mtrl_name"))
				.addInfo(messageHelper.getColumn("mtrl_desc"), result1.getObject("mtrl_desc"));
		// Removed once its values are copied into the info component, before showLpnDt and the
		// conversion read param.
		param.remove("result");
		//堆积方式生成步骤内容（HTML）
		PdaHtmlVo vo = new PdaHtmlVo();
		// After a successful save the flow returns to tag scanning; the dialog below jumps to this
		// same step.
		String currentStep = "scan_lpn";
		// Same step arguments as the tag scan view, so the screen behaves like a fresh scan_lpn
		// page.
		vo.addStep("select_org_code",currentStep,"show_lpn_dt","select_org_code");
		
		//显示Ｔａｇ件
		DataRow showLpnData = mesSruseService.showLpnDt(param);
		// Unlike getPdaHtmlVoByStepScanLpn, the table is read without an existsAndNotEmpty guard
		// first.
		DataTable dts = showLpnData.getObject("wms_ds_mtrl", DataTable.class);
		
		// A non-empty table shows its first row as the latest tag; otherwise the recInfo block is
		// still added but hidden.
		if (dts.isNotEmpty())
		{
			InfoComponent scanInfoComponent2 = new InfosComponentHandler()
					.build();
			scanInfoComponent2.setBaseData(messageHelper.get("mes.msg.0393"), "recInfo");
			// Only row 0 is shown, even when the table holds several tags.
			DataRow dataRow = dts.get(0);
			scanInfoComponent2.addInfo(messageHelper.getColumn("lpn"), dataRow.getObject("lpn"))
							  .addInfo(messageHelper.getColumn("mtrl_code"), dataRow.getObject("mtrl_code"))
							  .addInfo(messageHelper.getColumn("mtrl_name"), dataRow.getObject("mtrl_name"))
							  .addInfo(messageHelper.getColumn("mtrl_desc"), dataRow.getObject("mtrl_desc"));
			vo.addInfoComponent(scanInfoComponent2);
		}
		else
		{
			InfoComponent scanInfoComponent2 = new InfosComponentHandler()
					.build();
			scanInfoComponent2.setBaseData(messageHelper.get("mes.msg.0393"), "recInfo");
			scanInfoComponent2.setHide("y");
			vo.addInfoComponent(scanInfoComponent2);
		}
		
		// The history block is added after recInfo, so it appears below it.
		vo.addInfoComponent(scanInfoComponent);
	      // The success dialog closes after 2000 ms, jumps back to scan_lpn and clears the lpn
	      // field ready for the next scan.
	      vo.setDialogComponent(new ScanTipComponentHandler()
	    	        .build()
	    	        .setTag("scanTip")
	    	        .setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess"))
	    	        .setAfterToolBtnFn("skipToStep")
	    	        .setSkipToStep(currentStep)
	    	        .addClearComponent("lpn")
	    	        .setCloseTime(2000));

      //生成接口类数据
      PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,param);
	}

	/**
	 * Checks each key before removing it; removes both "result" and "row" whether or not either is
	 * present.
	 */
	private void removeRow(DataRow param)
	{
		if (param.exists("result")) {
			param.remove("result");
		}
		if (param.exists("row")) {
			param.remove("row");
		}
	}
	
	/**
	 * 显示TAG，MO界面
	 * @param result
	 * @param param
	 */
	private void getPdaHtmlVoByStepQtyScanLpn(DataRow result, DataRow param)
	{
		// Success view for the path where the tag is saved without a quantity, so it omits
		// org_code and sr_qty but otherwise matches the quantity view.
		mesSruseService.getScanNumMsg(param);
		DataRow result1 = param.getObject("result",DataRow.class);
		
		//信息区
		
		InfoComponent scanInfoComponent = new InfosComponentHandler()
				.build()
      	      .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
      	      .setName("historyInfo")
      	      .addInfo(messageHelper.getColumn("pl_code"), result1.getObject("pl_code"))
				.addInfo(messageHelper.getColumn("mo_code"), param.getObject("mo_code"))
				.addInfo(messageHelper.getColumn("lpn"), param.getObject("lpn"))
				.addInfo(messageHelper.getColumn("mtrl_code"), result1.getObject("mtrl_code"))
				.addInfo(messageHelper.getColumn("mtrl_name"), result1.getObject("mtrl_name"))
				.addInfo(messageHelper.getColumn("mtrl_desc"), result1.getObject("mtrl_desc"));
		// Removed before showLpnDt and the conversion read param.
		param.remove("result");
		//堆积方式生成步骤内容（HTML）
		PdaHtmlVo vo = new PdaHtmlVo();
		// Returns to tag scanning after the dialog, as in the quantity success view.
		String currentStep = "scan_lpn";
		vo.addStep("select_org_code",currentStep,"show_lpn_dt","select_org_code");
		
		//显示Ｔａｇ件
		DataRow showLpnData = mesSruseService.showLpnDt(param);
		DataTable dts = showLpnData.getObject("wms_ds_mtrl", DataTable.class);
		// An empty table still adds recInfo, marked hidden.
		if (dts.isNotEmpty())
		{
			InfoComponent scanInfoComponent2 = new InfosComponentHandler()
					.build();
			scanInfoComponent2.setBaseData(messageHelper.get("mes.msg.0393"), "recInfo");
			DataRow dataRow = dts.get(0);
			scanInfoComponent2.addInfo(messageHelper.getColumn("lpn"), dataRow.getObject("lpn"))
							  .addInfo(messageHelper.getColumn("mtrl_code"), dataRow.getObject("mtrl_code"))
							  .addInfo(messageHelper.getColumn("mtrl_name"), dataRow.getObject("mtrl_name"))
							  .addInfo(messageHelper.getColumn("mtrl_desc"), dataRow.getObject("mtrl_desc"));
			vo.addInfoComponent(scanInfoComponent2);
		}
		else
		{
			InfoComponent scanInfoComponent2 = new InfosComponentHandler()
					.build();
			scanInfoComponent2.setBaseData(messageHelper.get("mes.msg.0393"), "recInfo");
			scanInfoComponent2.setHide("y");
			vo.addInfoComponent(scanInfoComponent2);
		}
		
		vo.addInfoComponent(scanInfoComponent);
	      // The dialog closes after 2000 ms, jumps to scan_lpn and clears the lpn field.
	      vo.setDialogComponent(new ScanTipComponentHandler()
	    	        .build()
	    	        .setTag("scanTip")
	    	        .setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess"))
	    	        .setAfterToolBtnFn("skipToStep")
	    	        .setSkipToStep(currentStep)
	    	        .addClearComponent("lpn")
	    	        .setCloseTime(2000));

      //生成接口类数据
      PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,param);
		
	}
	
	/**
	 * 显示SR数量，履历界面
	 * @param param
	 * @param result
	 */
	private void getPdaHtmlByScanNum(DataRow param, DataRow result) 
	{
		// Loads the material details for the scanned tag into param "result".
		mesSruseService.getScanNumMsg(param);
		
		// The single required numeric field is named sr_qty; pressing enter submits it, and the
		// scan_qty step then checks and saves that value.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput",
								messageHelper.get("mes.msg.0395")))
						.setName("sr_qty").setRequire("y").setFocus("y").setTriggerOverride("enter").setValueType("n")
						.setTag("number").setAfterToolBtnFnOverride("submitNextStep"));
		
		//信息区
		DataRow result1 = param.getObject("result", DataRow.class);
		// pl_code comes from param here, while the success views take it from the service's
		// "result" row.
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.getColumn("org_code"), param.getString("org_code"))
				.addInfo(messageHelper.getColumn("pl_code"), param.getString("pl_code"))
				.addInfo(messageHelper.getColumn("mo_code"), param.getString("mo_code"))
				.addInfo(messageHelper.getColumn("lpn"), param.getString("lpn"))
				.addInfo(messageHelper.getColumn("mtrl_code"), result1.getString("mtrl_code"))
				.addInfo(messageHelper.getColumn("mtrl_name"), result1.getObject("mtrl_name"))
				.addInfo(messageHelper.getColumn("mtrl_desc"), result1.getString("mtrl_desc"));
		
		//堆积方式生成步骤内容（HTML）
		PdaHtmlVo vo = new PdaHtmlVo();
		// The next submission is handled by the scan_qty case.
		String currenStep = "scan_qty";
		vo.addStep("scan_lpn",currenStep,"show_lpn_dt","select_org_code");
		
		// recInfo is always hidden on the quantity screen.
		InfoComponent scanInfoComponent2 = new InfosComponentHandler()
				.build();
		scanInfoComponent2.setBaseData(messageHelper.get("mes.msg.0393"), "recInfo");
		scanInfoComponent2.setHide("y");
		vo.addInfoComponent(scanInfoComponent2);
		
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// Reveals the lastButton and lpn_re buttons, which the start screen declares as hidden.
		vo.addShowButtonComponent("lastButton","lpn_re");
		//生成接口类数据
		PdaUtils.convertToStepVueJsonObj(result,vo,currenStep,param);
	}
	
	/**
	 * 显示TAG,MO界面
	 * 
	 * @param result
	 * @param param
	 */
	private void getPdaHtmlVoByStepScanLpn(DataRow result, DataRow param)
	{
		// Drops any leftover "row" before queryBySruseData writes a fresh one.
		if (param.existsAndNotEmpty("row"))
		{
			param.remove("row");
		}
		
		// Writes "row" into param with a "locs" table of materials for the selection.
		mesSruseService.queryBySruseData(param);
		
		FormComponent formComponent = new FormComponentHandler()
				.build()
			    .setName("scanForm")
			    .setScanForm("y")
			    .addComponent(new TextBoxComponentHandler()
			    	  .build()
			          .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.get("common.ui.pda.lpnqrcode")))
			          .setName("lpn")
			          .setRequire("y")
			          .setFocus("y")
			          .setTriggerOverride("enter")
			          .setAfterToolBtnFnOverride("submitNextStep")
			          );
		//信息区
		DataRow row = param.getObject("row",DataRow.class);
		// Each locs row adds one group of code, name and description to the info block.
		DataTable locs = row.getObject("locs",DataTable.class);

		InfoComponent scanInfoComponent = new InfosComponentHandler()
				.build()
      	      .setLabel("")
      	      .setName("scanInfo")
      	      .addInfo(messageHelper.getColumn("org_code"), param.getObject("org_code"))
      	      
				.addInfo(messageHelper.getColumn("pl_code"), param.getObject("pl_code"))
				.addInfo(messageHelper.getColumn("mo_code"), param.getObject("mo_code"));
		if (locs.isNotEmpty()) {
			for (int i = 0; i < locs.getRows().size(); i++) {
				// Every row but the last is followed by a blank-label newline entry; for 3 rows
				// that gives 3 groups and 2 separators.
				if (i == locs.size() - 1) {
					scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), locs.get(i).getObject("mtrl_code"))
							.addInfo(messageHelper.getColumn("mtrl_name"), locs.get(i).getObject("mtrl_name"))
							.addInfo(messageHelper.getColumn("mtrl_desc"), locs.get(i).getObject("mtrl_desc"));
				} else {
					scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), locs.get(i).getObject("mtrl_code"))
							.addInfo(messageHelper.getColumn("mtrl_name"), locs.get(i).getObject("mtrl_name"))
							.addInfo(messageHelper.getColumn("mtrl_desc"), locs.get(i).getObject("mtrl_desc"))
							.addInfo("", "\n");
				}
			}
		}
		
		PdaHtmlVo vo = new PdaHtmlVo();
		// The lpn entered here is submitted to the scan_lpn case.
		String currentStep = "scan_lpn";
		vo.addStep("select_org_code",currentStep,"show_lpn_dt","select_org_code");
		vo.setFormComponent(formComponent);
		// Reveals only lpn_re on this screen.
		vo.addShowButtonComponent("lpn_re");
		vo.addInfoComponent(scanInfoComponent);
		
		//显示Ｔａｇ件
		DataRow showLpnData = mesSruseService.showLpnDt(param);
		// The table is guarded by existsAndNotEmpty here; when it is missing or empty, no recInfo
		// block is added at all.
		if (showLpnData.existsAndNotEmpty("wms_ds_mtrl"))
		{
			DataTable dts = showLpnData.getObject("wms_ds_mtrl", DataTable.class);
			if (dts.isNotEmpty())
			{
				InfoComponent scanInfoComponent2 = new InfosComponentHandler()
						.build();
				scanInfoComponent2.setBaseData(messageHelper.get("mes.msg.0393"), "recInfo");
				// Only the first tag row is shown.
				DataRow dataRow = dts.get(0);
				scanInfoComponent2.addInfo(messageHelper.getColumn("lpn"), dataRow.getObject("lpn"))
								  .addInfo(messageHelper.getColumn("mtrl_code"), dataRow.getObject("mtrl_code"))
								  .addInfo(messageHelper.getColumn("mtrl_name"), dataRow.getObject("mtrl_name"))
								  .addInfo(messageHelper.getColumn("mtrl_desc"), dataRow.getObject("mtrl_desc"));
				vo.addInfoComponent(scanInfoComponent2);
			}
		}
		
		//生成接口类数据
		PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,param);
		
		// "row" is cleared only after the conversion, which still receives param with it present.
		if (param.existsAndNotEmpty("row"))
		{
			param.remove("row");
		}
	}
	
	/**
	 * 显示退料单界面
	 * 
	 * @param param
	 * @param result
	 */
	private void getPdaHtmlVoByShowLpnDt(DataRow param, DataRow result) {
		
		// The empty form named selectMtrlForm goes with the tag table below.
		FormComponent formComponent = new FormComponentHandler()
		.build();
		formComponent.setBaseData("form", "","selectMtrlForm");
		
		//表格区
      	TableComponent tsMtrlTableComponent = new TableComponentHandler()
      			.build();
      	// The table key wms_ds_mtrl is the same key showLpnDt returns its tag rows under.
      	tsMtrlTableComponent.setBaseData("table",messageHelper.get("mes.msg.0388"),"wms_ds_mtrl");
      	
      	tsMtrlTableComponent.addColModel("lpn",	  "n", null, null);
      	tsMtrlTableComponent.addColModel("mtrl_code","n", null,null);
      	tsMtrlTableComponent.addColModel("store_code",  "n", null, null);
      	// sr_date is the only column given an extra label argument.
      	tsMtrlTableComponent.addColModel("sr_date","n", null,null, messageHelper.get("mes.msg.0937"));
      	tsMtrlTableComponent.addColModel("mtrl_name","n", null,null);
      	tsMtrlTableComponent.addColModel("mtrl_desc","n", null,null);
      	// Passing null leaves the table in single-row selection, as the trailing note says.
      	tsMtrlTableComponent.setMultiSelect(null);//表格单选
      	// Table rows are fetched from this URL, not filled in here.
      	tsMtrlTableComponent.setUrl("/mes/mesOtherManage/showLpnDt");
      	
      	PdaHtmlVo vo = new PdaHtmlVo();
      	String currentStep = "show_lpn_dt";
      	// The next step named here is scan_lpn, which the show_lpn_dt case builds.
      	vo.addStep("select_org_code",
      			currentStep,
      			"scan_lpn","select_org_code");
      	vo.setFormComponent(formComponent);
        vo.addTableComponent(tsMtrlTableComponent);
		// Reveals nextButton and refreshButton; PdaUtils may add the return button depending on
		// param.
		vo.addShowButtonComponent("nextButton","refreshButton");
		PdaUtils.addShowReturnButton(vo, param);
		//生成接口类数据
		PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,param);
		
		// Clears "row" after the conversion, as in the scan view.
		if (param.existsAndNotEmpty("row"))
		{
			param.remove("row");
		}
	}
	
	
	/**
	 * 显示初始公司编码，工厂编码，MO,dept组合界面
	 * @param param
	 * @param result
	 */
	private void getPdaHtmlVoByStartStep(DataRow param, DataRow result) 
	{
		// Three required selectors produce org_code, pl_code and mo_code, which later steps read
		// from param; the organisation defaults to the value from authorityHelper.
		FormComponent formComponent = new FormComponentHandler()
	     	      .build()
	     	      .setLabel("")
	     	      .setName("selectOrgCodeForm")
	     	      .addComponent(new SelectorBoxComponentHandler()
	    		   	      .build()
	    		   	      .setLabel(messageHelper.get("column.org_code"))
	    		   	      .setName("org_code")
	    		   	      .setDefaultValue(authorityHelper.getDefOrgCode("select"))
	    		   	      .setSelectorCode("ims_org")
	    		   	      .setRequire("y")
	    		   	      .setValueType("s"))
	     	      
	     		 .addComponent(new SelectorBoxComponentHandler()
	     				 .build()
	 			        .setLabel(messageHelper.getColumn("pl_code"))    		       
	 			        .setName("pl_code")
	 			        .setSelectorCode("bs_pl")
	 			        .setRequire("y")
	 			        .setValueType("s"))
	     		 
	      	.addComponent(new SelectorBoxComponentHandler()
	      			.build()
	  			     .setLabel(messageHelper.getColumn("mo_code"))
	  			     .setName("mo_code")
	  			     .setSelectorCode("bs_mo_t")
	  			     .setRequire("y")
	  			     .setValueType("s"));
	     	
	     	PdaHtmlVo vo = new PdaHtmlVo();
	     	// The step name here matches the case that handles the submitted form.
	     	String currentStep = "select_org_code";
	     	vo.addStep(currentStep,
	     			   currentStep,
	     			   "show_lpn_dt",currentStep);
	     	vo.setFormComponent(formComponent);
	     	// Declares all five named buttons up front with only nextButton visible; later screens
	     	// make the others visible by name through addShowButtonComponent.
	     	vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectmo"))
	                   .setName("returnButton")
	                   .setHide("y"))
	                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh"))
	               .setName("refreshButton")
	               .setHide("y"))
	                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
	             .setName("lastButton")
	             .setHide("y"))
	                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return"))
	           .setName("lpn_re")
	           .setHide("y"))
	                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
	         .setName("nextButton")
	         .setHide("n"));
				 //生成接口类数据
	     	PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,param);
	}
}
