/*
 * Drives a step-by-step handheld take-stock-by-ID screen flow and serves the two data requests its
 * screens load. excute reads the current step from the request, runs the matching check or save
 * through the take-stock service, then builds the view for the next screen. Each builder fills a
 * PdaHtmlVo with form, table, info, button or dialog components, registers step transitions, and
 * converts it into the result row. The flow runs start, select_bill, select_bill_detail and
 * scan_code, and after each save it stays on scan_code so more codes can be scanned against one
 * selected detail.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.takestockmanage.EamTakeStockByIdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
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
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaTakeStockByIdVoService extends BaseService {
	    
		/**
		 * Performs the bill check, the pre-save check, the save and the detail queries that the
		 * steps depend on.
		 */
		@Autowired
	    private EamTakeStockByIdService eamTakeStockByIdService;
	    
		/**
		 * Turns coded column values such as eam_model_src into display names.
		 */
		@Autowired
	    private ColumnMapHelper columnMapHelper;
	    
	    
		/**
		 * Returns the same result row it was given, filled by the builder for the next screen. A
		 * step name that matches no case leaves result untouched. When a check or the save throws
		 * ClientConfirmException, a confirmation view is returned instead and no next screen is
		 * built.
		 */
		public DataRow excute(DataRow params,DataRow result) {
			String currentStep = PdaUtils.getCurrentStep(params);
			try{
				switch(currentStep){
				case "start":
					getPdaHtmlVoBySelectBill(params,result);
					break;
				case "select_bill":
					// The check must run first: if it throws, the detail screen is never built.
					eamTakeStockByIdService.checkSelectBill(params);
					getPdaHtmlVoBySelectBillDetail(params, result);
					break;
				case "select_bill_detail":
					getPdaHtmlVoByScanCode(params, result);
					break;
				case "scan_code":
					// Check, save, then the end screen, so the summary is built only after the
					// save has returned.
					eamTakeStockByIdService.checkBeforeSave(params);
					eamTakeStockByIdService.saveTakeStockById(params);
					getPdaHtmlVoByStepEnd(params, result);
					break;
				}
			    return result;
			 }catch(ClientConfirmException e){
				return  PdaUtils.convertToConfirmVoDefault(e, params, result);
			 } 
		   }


		/**
		 * Builds the post-save screen from a summary of the values just submitted, the step
		 * registration that keeps the operator on scan_code, an optional table cache refresh and a
		 * success tip.
		 */
		private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
			
			PdaHtmlVo vo = new PdaHtmlVo();
			//设定上次盘点的信息
			InfoComponent historyInfoComponent = new InfosComponentHandler().build()
					.setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
					.setName("historyInfo")
					.addInfo(this.messageHelper.get("column.org_code"),params.getString("org_code"))
					.addInfo(this.messageHelper.get("column.ts_code"),params.getString("ts_code"))
					.addInfo(this.messageHelper.get("column.eam_model_src"),columnMapHelper.getColumnValueName("eam_model_src", params.getInt("eam_model_src")),"eam_model_src")
					.addInfo(this.messageHelper.get("column.eam_code"),params.getString("eam_code"),"eam_code")
					.addInfo(this.messageHelper.get("column.eam_model_code"),params.getString("eam_model_code"),"eam_model_code");
			vo.addInfoComponent(historyInfoComponent);
			
			// Same transitions as the scan screen, so the operator can keep scanning and going
			// back still returns to the detail list.
			String lastStep = "select_bill_detail";
			String currentStep = "scan_code";
			String returnStep = "select_bill_detail";
			vo.addStep(lastStep, currentStep, currentStep,returnStep);
			
			//设定更新表格缓存组件
			boolean notAllDoneFlag = params.notExistsOrIsEmpty("all_hd_done") || "n".equals(params.getString("all_hd_done"));
			// notAllDoneFlag is true when all_hd_done is missing, empty or exactly "n". Any other
			// value, for example "y", skips the cache refresh.
			if(notAllDoneFlag){
				setUpdateCacheComponent(params, vo);
			}
			
			//提示保存成功
			setSuccessDialogComponent(params, vo);
			
			PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
		}

		
		/**
		 * Pushes the detail row from params into the client-side cached md_details_table, with the
		 * update-table flag set to y.
		 */
		private void setUpdateCacheComponent(DataRow params,  PdaHtmlVo vo) {
			String tableName = "md_details_table";
			DataTable selectTable = params.getObject(tableName, DataTable.class);
			// The first row is the row to update, and dataTable is passed along as the table data.
			DataRow selectRow = selectTable.get(0);
			DataTable dataTable = params.getObject(tableName, DataTable.class);
			if(dataTable.isEmpty()){
				return;
			}
			// Cached rows are matched to the updated row on these three keys.
			String[] compareColumns = {"org_code","ts_code","seq"};
			PdaUtils.setUpdateCacheComponent(params, tableName, true, selectRow,compareColumns, dataTable, vo);
			vo.getCacheComponent().setUpdateTable("y");
			
			params.setObject(tableName, dataTable);  //set DataTable object
		}
		
		
		/**
		 *  提示操作成功
		 */
		private void setSuccessDialogComponent(DataRow params, PdaHtmlVo vo) {
			// The tip's follow-up action is skipToStep with target scan_code, which returns the
			// operator to scanning. It is given a close time of 2000.
			String skipToStep = "scan_code";
			String msg = this.messageHelper.get("common.ui.pda.operatesuccess");  
			DialogComponent  dialog = new ScanTipComponentHandler().build()
											.setTag("scanTip")
											.setMessage(msg)
											.setAfterToolBtnFn("skipToStep")
											.setSkipToStep(skipToStep)
											.setCloseTime(2000);
			vo.setDialogComponent(dialog);
		}

		/**
		 * Builds the scanning screen: a scan-mode form with one eam_code box that takes focus and
		 * submits on Enter, plus an info panel.
		 */
		private void getPdaHtmlVoByScanCode(DataRow params, DataRow result) {
			FormComponent formComponent = new FormComponentHandler().build()
												.setLabel("")
												.setName("scanCodeForm")
												.setScanForm("y")
												.addComponent(new TextBoxComponentHandler().build()
																.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[]{this.messageHelper.get("eam.msg.0267")}))
																.setName("eam_code")
																.setFocus("y")
																.setTriggerOverride("enter")
																.setAfterToolBtnFnOverride("submitNextStep")
												);
			
			//添加已选明细的信息组件
			InfoComponent scanInfoComponent = setInfoComponentAfterSelDetail(params);
			
			PdaHtmlVo vo = new PdaHtmlVo();
			String currentStep = "scan_code"; //当前模块名
			String lastStep2 = "select_bill_detail";  //前一模块
			String returnStep2 = "select_bill_detail";  //后退到前一模名
			// The current step is scan_code, so submissions from this screen reach the save case
			// in excute. Next step is also scan_code, which keeps the operator here between scans.
			vo.addStep(lastStep2, currentStep, currentStep,returnStep2);
			vo.setFormComponent(formComponent);
			vo.addInfoComponent(scanInfoComponent);
			
			//设定按钮组件
			setInitButton(vo, params);
			// Writes this screen's view into result, the row that excute returns.
			PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
		}

		/**
		 * The panel carries no entries of its own; its content is loaded from the URL, which ends
		 * in showSelMdDtInfo.
		 */
		private InfoComponent setInfoComponentAfterSelDetail(DataRow params) {
			InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
			scanInfoComponent.setUrl("eam/eamTakeStockManage/takeStockById/showSelMdDtInfo");
			return scanInfoComponent;
		}
		
		/**
		 * Builds the detail list: a table bound to md_details_table with five columns, whose rows
		 * are loaded from the URL ending in queryTsModelDt.
		 */
		private void getPdaHtmlVoBySelectBillDetail(DataRow params, DataRow result) {
			TableComponent tableComp = new TableComponentHandler().build();
			tableComp.setBaseData("table", null, "md_details_table");
			tableComp.addColModel("eam_model_src", "n", null, null);
			tableComp.addColModel("eam_model_code", "n", null, null);
			tableComp.addColModel("store_code", "n", null, null);
			tableComp.addColModel("eam_model_name", "n", null, null);
			tableComp.addColModel("store_name", "n", null, null);
			tableComp.setUrl("/eam/eamTakeStockManage/takeStockById/queryTsModelDt");
			tableComp.setNullTableNotToNext("y");
			PdaHtmlVo vo = new PdaHtmlVo();
			String currentStep = "select_bill_detail";
			String returnStep = "select_bill";
			// The previous step is whichever step this request arrived from, normally select_bill.
			vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep,returnStep);
			vo.addTableComponent(tableComp);
			setInitButton(vo, params);
			PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
		}
		
		/**
		 * Builds the first screen: an organisation selector preset to the user's default org for
		 * select, a take-stock bill selector, and a span for ts_name.
		 */
		private void getPdaHtmlVoBySelectBill(DataRow params,DataRow result){
			FormComponent formComponent = new FormComponentHandler().build()
												.setLabel("")
												.setName("selectBillForm")
												.addComponent(new SelectorBoxComponentHandler().build()
																.setLabel(this.messageHelper.get("column.org_code"))
																.setName("org_code")
																.setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
																.setSelectorCode("ims_org"))
												.addComponent(new SelectorBoxComponentHandler().build()
																.setLabel(this.messageHelper.get("column.ts_code"))
																.setName("ts_code")
																.setSelectorCode("eam_ts_hd"))
												.addComponent(new SpanComponentHandler().build()
																.setLabel(this.messageHelper.get("column.ts_name"))
																.setName("ts_name")
																.setHide("n")
																.setRequire("n")
												 );
			PdaHtmlVo vo = new PdaHtmlVo();
			String currentStep = "select_bill";
			String nextStep = "select_bill_detail";
			String returnStep = "select_org_code";
			// Next is select_bill_detail, the screen that excute's select_bill case builds once
			// the chosen bill passes its check.
			vo.addStep(currentStep, currentStep, nextStep,returnStep);
			vo.setFormComponent(formComponent);
			setInitButton(vo, params);
			PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
		}

		/**
		 *  设定按钮组件
		 *    
		 */
		private void setInitButton(PdaHtmlVo vo,DataRow params) {
			// Buttons are created only for the select_bill screen. Later screens only name which
			// of those five to show, so the names used below must match the ones declared there.
			String currentStep = vo.getStepModel().getCurrentStep();
			switch(currentStep){
			case "select_bill":
				vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.selectbill")).setName("select_bill_btn").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_bill"))
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
						.addButtonComponent(new ButtonComponent("button").setLabel(this.messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(this.messageHelper.get("common.ui.pda.skip")).setName("skipButton").setHide("y"))
						;
				break;
				//selectBillDetail模块按钮展示
			case "select_bill_detail":
				vo.addShowButtonComponent("nextButton","refreshButton","select_bill_btn");
				break;
				//扫描实物条码模块按钮展示
			case "scan_code":
				vo.addShowButtonComponent("returnButton","skipButton");
				break;
			// Any other step shows the select-bill and return buttons.
			default:
				vo.addShowButtonComponent("select_bill_btn","returnButton");
			}
		}


		/**
		 * Hands the paged detail lookup straight to the service; the detail table's URL ends in
		 * this method's name.
		 */
		public DataRow queryTsModelDt(Params params) {
			return this.eamTakeStockByIdService.queryTsModelDtByPage(params);
		}
		
		
		/**
		 * Builds the info panel that the scan screen loads. After the service call, it reads
		 * md_details_table from params and lists org, bill, model source name, model code, store,
		 * storage locations, counts and model name.
		 */
		public DataRow showSelMdDtInfo(Params params) {
			DataRow result  = DataRowImpl.create();
			PdaHtmlVo vo = new PdaHtmlVo();
			
			
			this.eamTakeStockByIdService.getSelMdDtInfo(params);
			
			DataTable mdDtTable = params.getObject("md_details_table", DataTable.class);
			// Only the first row is shown, so the table must hold at least one row at this point.
			DataRow selMdDtRow = mdDtTable.get(0);
			
			InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
			scanInfoComponent.addInfo(this.messageHelper.get("column.org_code"),params.getString("org_code"),"org_code");
			scanInfoComponent.addInfo(this.messageHelper.get("column.ts_code"),params.getString("ts_code"),"ts_code");
			String eamModelSrcName = columnMapHelper.getColumnValueName("eam_model_src", selMdDtRow.getInt("eam_model_src") );
			scanInfoComponent.addInfo(this.messageHelper.get("column.eam_model_src"),eamModelSrcName,"eam_model_src");
			scanInfoComponent.addInfo(this.messageHelper.get("column.eam_model_code"),selMdDtRow.getString("eam_model_code"),"eam_model_code");
			scanInfoComponent.addInfo(this.messageHelper.get("column.store_code"),selMdDtRow.getString("store_code"),"store_code");
			scanInfoComponent.addInfo(this.messageHelper.get("bs.msg.1086"),selMdDtRow.getString("storeloc_codes"),"storeloc_codes");
			// Shows the counted total against the not-yet-counted total; for example, 3 and 7
			// become "3 / 7". The message key also serves as the entry name.
			scanInfoComponent.addInfo(this.messageHelper.get("wms.msg.0238"),selMdDtRow.getLong("already_ts_total_count") + " / " + selMdDtRow.getLong("not_ts_total_count"),"wms.msg.0238");
			scanInfoComponent.addInfo(this.messageHelper.get("column.eam_model_name"),selMdDtRow.getString("eam_model_name"),"eam_model_name");
			
			vo.addInfoComponent(scanInfoComponent);
			
			// Converts under the step the request reports, not a fixed step name.
			PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);
			return result;
		}
}
