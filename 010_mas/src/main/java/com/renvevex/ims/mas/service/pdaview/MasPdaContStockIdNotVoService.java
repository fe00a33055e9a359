/*
 * Runs a step-by-step container stock audit screen for a handheld (PDA) client. The public entry
 * reads the current step from the request, lets MasContainerService check, prepare and save data
 * for that step, then calls one private builder for the next screen. Each builder fills a
 * PdaHtmlVo with a form, info panels, a table or buttons and passes it with the request to
 * PdaUtils.convertToStepVueJsonObj, which writes into the result row. Builders share state only
 * through param: they read its "row" entry, which holds the audit header, detail, container model
 * and optional store sub-rows, and remove it before conversion. Only the start screen registers
 * buttons; later screens name which of them to show.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.conttramanage.MasContainerService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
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
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * messageHelper and authorityHelper are not declared here, so they come from BaseService; they
 * supply every label and the default organisation.
 */
public class MasPdaContStockIdNotVoService extends BaseService {
	/**
	 * Turns the numeric cont_md_type of a container model into the display name shown on each info
	 * panel.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Does every check, lookup and save for the steps; the methods in this class only build views
	 * from param.
	 */
	@Autowired
	private MasContainerService masContainerService;
	
	/**
	 * Returns the same resultDataRow it was given, filled by one builder. An unrecognised step
	 * leaves it as passed in, and a null step would make the string switch throw
	 * NullPointerException.
	 */
	public DataRow masPdaContStockIdNot(DataRow param,DataRow resultDataRow){
		String step = PdaUtils.getCurrentStep(param);
		switch (step) {
		case("start"):
			getPdaHtmlVoByStartStep(param, resultDataRow);
			break;
		case("select_org_code"):// 登录回退
			// Passing a null view makes the detail list build a fresh PdaHtmlVo.
			getPdaHtmlVoByStepStoreDts(resultDataRow, param ,null);
			break;
		case("scan_store_dts_skip"):
			// The skip path runs scanStoreDtsSkip where scan_store_dts runs checkCacheStoreDatas;
			// both then run checkContStockAuNot before the location screen.
			masContainerService.scanStoreDtsSkip(param);
			masContainerService.checkContStockAuNot(param);
			getPdaHtmlVoByStepStockloc(resultDataRow, param);
			break;
		case("scan_store_dts"):
			masContainerService.checkCacheStoreDatas(param);
			masContainerService.checkContStockAuNot(param);
			getPdaHtmlVoByStepStockloc(resultDataRow, param);
			break;
		case("scan_storeloc"):
			masContainerService.checkCacheStoreDatas(param);
			masContainerService.checkContStockAuNot(param);
			// A scanned location leads to the quantity entry screen instead of back to location
			// scanning.
			getPdaHtmlVoByStepStockAuditNum(resultDataRow, param);
			break;
		case("scan_audit_num"):
			// 先参数整理
			masContainerService.getStockIdNotNextScanData(param);
			// 再校验
			masContainerService.checkContStockAuNot(param);
			// 次则单据校验
			masContainerService.checkContAuDitNot(param);
			// 最后逻辑
			masContainerService.saveContAuDitNot(param);
			// The builder reads param's row, including scrap_type, so it must run after all four
			// service calls above.
			getPdaHtmlVoByStepStockScan(resultDataRow, param);
			break;
		// Unknown steps build nothing.
		default:
			break;
		}
		return resultDataRow;		
	}

	/**
	 * 盘点明细列表
	 * 参数 org_code ： 机构; audit_code ： 盘点单号
	 * 参数 row 在此进行删除
	 * @param result
	 * @param param
	 * @param vo 为空时新建
	 */
	private void getPdaHtmlVoByStepStoreDts(DataRow result, DataRow param ,PdaHtmlVo vo) {
		// No rows are added here; the table carries only column models, a title and the query URL
		// set below.
		TableComponent lpnStockTableComponent = new TableComponentHandler().build();
		lpnStockTableComponent.setBaseData("table", messageHelper.get("wms.msg.0323"), "dts");
		lpnStockTableComponent.addColModel("cont_md_code", "n", null, null);
		lpnStockTableComponent.addColModel("sin_lb_qty", "n", null, null);
		lpnStockTableComponent.addColModel("cmp_qty", "n", null, null);
		lpnStockTableComponent.addColModel("mas_qty", "n", null, null);
		lpnStockTableComponent.addColModel("store_code", "n", null, null);
		lpnStockTableComponent.addColModel("cont_md_name", "n", null, null);
		// Only this column passes a third argument, the same cont_md_type key that columnMapHelper
		// uses for type names elsewhere.
		lpnStockTableComponent.addColModel("cont_md_type", "n", "cont_md_type", null);
		lpnStockTableComponent.setUrl("/mas/masContManage/queryContStockIdNotDatas");
		
		// The scrap_type 2 branch of the scan result passes in a view that already holds a success
		// dialog and history panel, so they are kept and the list is added to them.
		if(null == vo) vo = new PdaHtmlVo();
		String upStep = "select_org_code";
		String nowStep = "scan_storeloc";
		// The same "scan_storeloc" value is passed to the conversion below as the current step.
		vo.addStep(upStep, nowStep, nowStep, upStep);
		vo.addTableComponent(lpnStockTableComponent);
		// These names must match buttons registered in setScan on the start screen.
		vo.addShowButtonComponent("refreshButton", "scan_store_dts","returnButton");
		// 删除 row 数据
		if(param.exists("row")){
			// Removed so the row sub-data is not handed to convertToStepVueJsonObj with the rest
			// of param.
			param.remove("row");
		}
		PdaUtils.convertToStepVueJsonObj(result, vo, nowStep, param);
	}
	
	/**
	 * 最后的成功扫码，显示
	 * 参数 org_code ： 机构; audit_code ； storeloc_code;
	 * 参数 row[包含 扫码的单据明细信息] 在此进行删除 
	 * @param result
	 * @param param
	 */
	private void getPdaHtmlVoByStepStockScan(DataRow result, DataRow param) {
		// row must already hold mas_cont_au_dt_hd, mas_cont_au_hd and mas_cont_md_hd; no null
		// check is made on them, and only store_hd is optional.
		DataRow row = param.getObject("row", DataRow.class);
		DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
		FormComponent formComponent =
			new FormComponentHandler().build()
			.setName("scanForm")
			.setScanForm("y")
			.addComponent(new TextBoxComponentHandler().build()
							//请扫描库位
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("storeloc_code")))
				.setName("storeloc_code")
				.setRequire("n")
				.setFocus("y")
				.setTrigger(messageHelper.get("common.ui.pda.operatesuccess"))
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep")// 触发后台校验
			);
			PdaHtmlVo vo = new PdaHtmlVo();
			String upStep = "scan_storeloc";
			String nowStep = "scan_storeloc";
			String mainStep = "select_org_code";
			// Here the previous and current step are both "scan_storeloc", so a successful save
			// returns to location scanning.
			vo.addStep(mainStep, upStep, nowStep, mainStep);
			vo.setFormComponent(formComponent);
			InfoComponent scanInfoComponent =
				new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.getColumn("org_code"), param.getString("org_code"));
			DataRow masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);
			DataRow masContMdHd = row.getObject("mas_cont_md_hd", DataRow.class);
			DataRow contStockHd = null;// 可能为空
			if(row.existsAndNotEmpty("store_hd")){
				contStockHd = row.getObject("store_hd", DataRow.class);
			}
			// The history panel is built from the data as it was before the refresh below, so it
			// describes the scan just saved.
			InfoComponent historyInfoComponent =
				new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.getColumn("org_code"), param.getString("org_code"));
			// sin_lb_qty here shows the quantity the user entered in param, while the scan panel
			// shows the detail's own qty.
			historyInfoComponent.addInfo(messageHelper.getColumn("audit_code"), masContAuHd.getString("audit_code"))
			.addInfo(messageHelper.getColumn("cont_md_code"), masContAuDtHd.getString("cont_md_code"))
			.addInfo(messageHelper.getColumn("sin_lb_qty"), param.getString("qty"))
			;
			if(null != contStockHd){
				historyInfoComponent.addInfo(messageHelper.getColumn("store_code"), contStockHd.getString("store_code"))
				.addInfo(messageHelper.getColumn("store_name"), contStockHd.getString("store_name"));
			}
			if(param.existsAndNotEmpty("storeloc_code")){
				historyInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), param.getString("storeloc_code"));
			}
			historyInfoComponent.addInfo(messageHelper.getColumn("cont_md_name"), masContMdHd.getString("cont_md_name"));
			String contMdTypeName = columnMapHelper.getColumnValueName("cont_md_type", masContMdHd.getInt("cont_md_type"));
			historyInfoComponent.addInfo(messageHelper.get("mas.msg.2104"), contMdTypeName);
			
			// 根据 scrap_type 决定后续步骤：1 继续扫描，2 返回明细列表，其他 返回选择单据
			masContainerService.getContStockContMdDataNot(param);
			// scrap_type is read after getContStockContMdDataNot; value 1 keeps scanning on this
			// document, 2 returns to the detail list, any other value sends the user back to
			// choosing a document.
			if(row.getInt("scrap_type") == 1 ){ // 继续扫描
				// Both flags are set before the second checkContStockAuNot call in this branch.
				param.setString("is_storeloc_skip", "y");
				param.setString("is_check", "y");
				masContainerService.checkContStockAuNot(param);
				// 重新获取数据构建视图
				masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);
				masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
				masContMdHd = row.getObject("mas_cont_md_hd", DataRow.class);
				// If store_hd is now absent, contStockHd keeps the value read earlier.
				if(row.existsAndNotEmpty("store_hd")){
					contStockHd = row.getObject("store_hd", DataRow.class);
				}
				
				scanInfoComponent.addInfo(messageHelper.getColumn("audit_code"), masContAuHd.getString("audit_code"))
					.addInfo(messageHelper.getColumn("cont_md_code"), masContAuDtHd.getString("cont_md_code"));
					if(null != contStockHd){
						scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), contStockHd.getString("store_code"));
					}
					// The second entry shows done and remaining, e.g. qty 10 and cmp_qty 4 give
					// "4/6".
					scanInfoComponent.addInfo(messageHelper.getColumn("sin_lb_qty"), masContAuDtHd.getString("qty"))
				.addInfo(messageHelper.get("mas.msg.1113")+"/"+messageHelper.get("eam.msg.0372"), 
						masContAuDtHd.getString("cmp_qty") + "/" + NumberUtils.subtract(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty")))
				.addInfo(messageHelper.getColumn("cont_md_name"), masContMdHd.getString("cont_md_name"));
					contMdTypeName = columnMapHelper.getColumnValueName("cont_md_type", masContMdHd.getInt("cont_md_type"));
					scanInfoComponent.addInfo(messageHelper.get("mas.msg.2104"), contMdTypeName);
				
				vo.addInfoComponent(scanInfoComponent);
				vo.addInfoComponent(historyInfoComponent);
				// The success tip is given a close time of 2000.
				vo.setDialogComponent(new ScanTipComponentHandler().build()
										.setTag("scanTip")
										//操作成功
										.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
										.setCloseTime(2000));
			}else if(row.getInt("scrap_type") == 2 ){
				// 返回明细列表
				vo = new PdaHtmlVo();
				// A new view drops the scan form, scan panel and steps built above; only the
				// dialog and history panel go into the detail list.
				vo.setDialogComponent(new ScanTipComponentHandler().build()
						.setTag("scanTip")
						//操作成功
						.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
						.setCloseTime(2000));
				vo.addInfoComponent(historyInfoComponent);
				// The list builder removes row and converts with its own current step, so this
				// branch converts once and storeloc_code is removed only after that conversion.
				getPdaHtmlVoByStepStoreDts(result, param, vo);
				// 删除 row 数据
				if(param.exists("row")){
					param.remove("row");
				}
				if(param.exists("storeloc_code")){
					param.remove("storeloc_code");
				}
				// Returning here skips the shared tail below, which would otherwise convert a
				// second time.
				return ;
			}else{// 提示后跳回选择单据步骤
				// The message is formatted with the audit_code, and the tip jumps to
				// "select_org_code" and clears the audit_code field.
				vo.setDialogComponent(new ScanTipComponentHandler().build()
						.setTag("scanTip")
						.setMessage(messageHelper.getAsFormat("mas.msg.2114", 
								new Object[]{param.getString("audit_code")}))
						.setAfterToolBtnFn("skipToStep")
						.setSkipToStep(mainStep)
						.addClearComponent(new String[]{"audit_code"})
						.setCloseTime(2000));
				// The scan panel has no document data in this branch, so it is hidden and only the
				// history shows.
				scanInfoComponent.setHide("y");//无需显示信息
				vo.addInfoComponent(scanInfoComponent);
				vo.addInfoComponent(historyInfoComponent);
			}
			
			// Shared tail for scrap_type 1 and the fallback branch.
			vo.addShowButtonComponent("returnButton");
			// 删除 row 数据
			if(param.exists("row")){
				param.remove("row");
			}
			if(param.exists("storeloc_code")){
				// storeloc_code is cleared before conversion so the next location scan starts
				// empty.
				param.remove("storeloc_code");
			}
			PdaUtils.convertToStepVueJsonObj(result, vo, nowStep, param);		
	}

	/**
	 * 输入盘点数量
	 * 参数 row【用于在扫码阶段处理时使用】
	 * @param result
	 * @param param
	 */
	private void getPdaHtmlVoByStepStockAuditNum(DataRow result, DataRow param) {
		// Defaults to zero; with row present it becomes qty minus cmp_qty, e.g. 10 and 4 give a
		// default of 6.
		BigDecimal initQty = BigDecimal.ZERO;
		// row 存在时以剩余数量作为默认值
		if(param.existsAndNotEmpty("row")){
			DataRow row = param.getObject("row", DataRow.class);
			DataRow asn_dt_hd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
			initQty = NumberUtils.subtract(asn_dt_hd.getNumeric("qty"), asn_dt_hd.getNumeric("cmp_qty"));
		}
		
		FormComponent formComponent =
				new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
								//请输入数量
					.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("qty")))
					.setName("qty")
					.setRequire("y")
					.setFocus("y")
					.setTriggerOverride("enter")
					.setValueType("n")
					.setTag("int")
					.setDefaultValue(initQty)
					.setTriggerOverride("enter")
					.setAfterToolBtnFnOverride("submitNextStep")// 触发后台校验
				);
			
			// Unlike the default quantity above, this read has no existence check, so row must be
			// present here.
			DataRow row = param.getObject("row", DataRow.class);
			InfoComponent scanInfoComponent =
				new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.getColumn("org_code"), param.getString("org_code"));
			DataRow masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);
			DataRow masContMdHd = row.getObject("mas_cont_md_hd", DataRow.class);
			DataRow contStockHd = null;// 可能为空
			if(row.existsAndNotEmpty("store_hd")){
				contStockHd = row.getObject("store_hd", DataRow.class);
			}
			DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
			scanInfoComponent.addInfo(messageHelper.getColumn("audit_code"), masContAuHd.getString("audit_code"))
			.addInfo(messageHelper.getColumn("cont_md_code"), masContAuDtHd.getString("cont_md_code"));
			if(null != contStockHd){
				scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), contStockHd.getString("store_code"));
			}
			scanInfoComponent.addInfo(messageHelper.getColumn("sin_lb_qty"), masContAuDtHd.getString("qty"))
			.addInfo(messageHelper.get("mas.msg.1113")+"/"+messageHelper.get("eam.msg.0372"), 
					masContAuDtHd.getString("cmp_qty") + "/" + NumberUtils.subtract(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty")))
			.addInfo(messageHelper.getColumn("cont_md_name"), masContMdHd.getString("cont_md_name"));
			String tmpName = columnMapHelper.getColumnValueName("cont_md_type", masContMdHd.getInt("cont_md_type"));
			scanInfoComponent.addInfo(messageHelper.get("mas.msg.2104"), tmpName);
			// The location appears only when param carries a non-empty storeloc_code.
			if(param.existsAndNotEmpty("storeloc_code")){
				scanInfoComponent.addInfo(messageHelper.getColumn("storeloc_code"), param.getString("storeloc_code"));
			}
				
			PdaHtmlVo vo = new PdaHtmlVo();
			String upStep = "scan_storeloc";
			String nowStep = "scan_audit_num";
			String mainStep = "select_org_code";
			// "scan_storeloc" is passed as the previous step and "scan_audit_num" as both current
			// and next, matching the dispatcher case that saves the quantity.
			vo.addStep(upStep ,nowStep ,nowStep,mainStep);
			vo.setFormComponent(formComponent);
			vo.addInfoComponent(scanInfoComponent);
			// Only the previous-step button is shown on this screen.
			vo.addShowButtonComponent("lastButton");
			// 删除 row 数据
			if(param.exists("row")){
				// Removed after the panel is filled, so the save step must obtain its row data
				// again.
				param.remove("row");
			}
			PdaUtils.convertToStepVueJsonObj(result, vo, nowStep, param);		
	}

	/**
	 * 扫描库位
	 * 参数 org_code ： 机构; audit_code
	 * 参数 row 在此进行删除
	 * @param result
	 * @param param
	 */
	private void getPdaHtmlVoByStepStockloc(DataRow result,DataRow param) {
		// storeloc_code is not required, so the form can be submitted without a location.
		FormComponent formComponent =
				new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
								//请扫描库位
					.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("storeloc_code")))
					.setName("storeloc_code")
					.setRequire("n")
					.setFocus("y")
					.setTriggerOverride("enter")
					.setAfterToolBtnFnOverride("submitNextStep")// 触发后台校验
				);
			
			DataRow row = param.getObject("row", DataRow.class);
			InfoComponent scanInfoComponent =
				new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.getColumn("org_code"), param.getString("org_code"));
			DataRow masContAuHd = row.getObject("mas_cont_au_hd", DataRow.class);
			DataRow masContMdHd = row.getObject("mas_cont_md_hd", DataRow.class);
			DataRow contStockHd = null;// 可能为空
			if(row.existsAndNotEmpty("store_hd")){
				contStockHd = row.getObject("store_hd", DataRow.class);
			}
			DataRow masContAuDtHd = row.getObject("mas_cont_au_dt_hd", DataRow.class);
			scanInfoComponent.addInfo(messageHelper.getColumn("audit_code"), masContAuHd.getString("audit_code"))
			.addInfo(messageHelper.getColumn("cont_md_code"), masContAuDtHd.getString("cont_md_code"));
			if(null != contStockHd){
				scanInfoComponent.addInfo(messageHelper.getColumn("store_code"), contStockHd.getString("store_code"));
			}
			scanInfoComponent.addInfo(messageHelper.getColumn("sin_lb_qty"), masContAuDtHd.getString("qty"))
			.addInfo(messageHelper.get("mas.msg.1113")+"/"+messageHelper.get("eam.msg.0372"), 
					masContAuDtHd.getString("cmp_qty") + "/" + NumberUtils.subtract(masContAuDtHd.getNumeric("qty"), masContAuDtHd.getNumeric("cmp_qty")))
			.addInfo(messageHelper.getColumn("cont_md_name"), masContMdHd.getString("cont_md_name"));
			String tmpName = columnMapHelper.getColumnValueName("cont_md_type", masContMdHd.getInt("cont_md_type"));
			scanInfoComponent.addInfo(messageHelper.get("mas.msg.2104"), tmpName);
				
			PdaHtmlVo vo = new PdaHtmlVo();
			String nowStep = "scan_storeloc";
			String nextStep = "scan_audit";
			String mainStep = "select_org_code";
			// The current step is "scan_storeloc", the dispatcher case that checks and moves on to
			// quantity entry.
			vo.addStep(mainStep ,nowStep ,nextStep,mainStep);
			vo.setFormComponent(formComponent);
			vo.addInfoComponent(scanInfoComponent);
			// Shows the skip button, whose name matches the "scan_store_dts_skip" dispatcher case,
			// and the return button.
			vo.addShowButtonComponent("scan_store_dts_skip","scan_go_dts");
			// 删除 row 数据
			if(param.exists("row")){
				param.remove("row");
			}
			PdaUtils.convertToStepVueJsonObj(result, vo, nowStep, param);		
	}

	/**
	 * 开始加载，选择机构及盘点单号
	 * @param param
	 * @param resultDataRow
	 */
	private void getPdaHtmlVoByStartStep(DataRow param,DataRow resultDataRow) {
		// Both selectors are required; the organisation defaults to the value authorityHelper
		// gives for "select".
		FormComponent formComponent = 
				new FormComponentHandler().build()
				.setLabel("")
				.setName("selectOrgCodeForm")
				.addComponent(new SelectorBoxComponentHandler().build()
						// 机构
					.setLabel(messageHelper.get("column.org_code"))
					.setName("org_code")
					.setDefaultValue(authorityHelper.getDefOrgCode("select"))
					.setSelectorCode("ims_org")
					.setRequire("y")
					.setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build()
					.setLabel(messageHelper.getColumn("audit_code"))// 盘点单号
					.setName("audit_code")
					.setSelectorCode("mas_cont_au_stock")
					.setRequire("y")
					.setValueType("s"));
		PdaHtmlVo vo = new PdaHtmlVo();
		String nowStep = "select_org_code";
		String nextStep = "scan_storeloc";
		// Current step "select_org_code" and next step "scan_storeloc" name the dispatcher cases
		// reached from this form.
		vo.addStep(nowStep, nowStep, nextStep ,nowStep);
		vo.setFormComponent(formComponent);
		// Buttons are registered only on this first screen; later screens refer to them by name.
		setScan(vo);
		PdaUtils.convertToStepVueJsonObj(resultDataRow, vo, nowStep, param);
	}
	
	/*
	 * 设置按钮模组信息
	 */
	private void setScan(PdaHtmlVo vo)
	{
		// All buttons start hidden except nextButton; their names are what addShowButtonComponent
		// uses elsewhere, and scan_store_dts and scan_store_dts_skip match dispatcher step names.
		vo.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.selectbill"))//选择单据
							.setName("returnButton").setHide("y"))
		.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.laststep"))//上一步
								.setName("lastButton").setHide("y"))
		.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.refresh"))//刷新
							.setName("refreshButton").setHide("y"))
		.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("eam.msg.0035"))
				.setName("scan_store_dts")
				.setHide("y"))
		.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.return"))//返回
				.setName("scan_go_dts")
				.setHide("y"))
		.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.skip"))//跳过
				.setName("scan_store_dts_skip")
				.setHide("y"))

		.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.nextstep"))//下一步
				.setName("nextButton")
				.setHide("n"));
	}
	
}
