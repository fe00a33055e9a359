/*
 * Drives a step-by-step PDA screen for working through a container conversion order: pick an
 * organisation and order, view its pending detail lines, optionally bind a target location, then
 * scan container codes one at a time. idContTra reads the current step from the request, runs the
 * matching masIdContTraService checks, and then calls one of the page builders. Each builder fills
 * a PdaHtmlVo with form, button, info and dialog components and a step model, then passes it to
 * PdaUtils.convertToStepVueJsonObj to write the result. The request DataRow params is shared
 * state: builders read values from it and getPdaHtmlVoByScanContCode writes bind_storeloc and
 * have_last back into it. After each save, getPdaHtmlVoByStepEnd re-queries the remaining detail
 * lines to decide whether to restart at store selection or keep scanning.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.conttramanage.MasContTraService;
import com.renvevex.ims.common.service.mas.conttramanage.MasIdContTraService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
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

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stateless apart from the injected services, so every step is rebuilt from the incoming params
 * alone.
 */
public class MasPdaIdContTraVoService extends BaseService {
	
	/**
	 * Supplies the check* validations and saveData that idContTra runs before building each page.
	 */
	@Autowired
	private MasIdContTraService masIdContTraService;
	/**
	 * Queries the order's detail lines after a save, both through getContTraDt and getContTraDtId.
	 */
	@Autowired
	private MasContTraService masContTraService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Returns result filled with the page for the step after currentStep. Checks always run before
	 * any component is built, so a failing check throws ClientConfirmException and no page is
	 * built for that request. An unrecognised step hits default and returns result untouched.
	 */
	public DataRow idContTra(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		try {	
			
			switch(currentStep){
			case "start":
				getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_store_code":
				// Only the store code is validated here, because no order detail has been chosen
				// yet. The detail table page is built next.
				masIdContTraService.checkStoreCode(params);
				getPdaHtmlVoToStepContDtTable(params, result);
				break;
			case "select_cont_dt_table":
				// The store, the order and the order-detail pair are all revalidated in this order
				// before the scan page opens.
				masIdContTraService.checkStoreCode(params);
				masIdContTraService.checkContTra(params);
				masIdContTraService.checkContTraAndDt(params);
				getPdaHtmlVoByScanContCode(params, result);
				break;
			case "to_bind_storeloc":
				// Leaving for the bind page needs only the order-detail pair to be checked again.
				masIdContTraService.checkContTraAndDt(params);
				getPdaHtmlVoByStepBindToStoreloc(params, result);
				break;
			//取消绑定库位到箱子,继续上一箱子的条码
			case "cancle_bind_storeloc":
				masIdContTraService.checkContTraAndDt(params);
				getPdaHtmlVoByScanContCode(params, result);
				break;
			//绑定库位到箱子
			case "bind_to_storeloc":
				// Validates the scanned location before returning to the scan page, which then
				// displays that location.
				masIdContTraService.checkToStoreloc(params);
				getPdaHtmlVoByScanContCode(params, result);
				break;
			case "scan_cont_code":
				// saveData is reached only after all four checks pass, so a rejected scan writes
				// nothing. getPdaHtmlVoByStepEnd then reads the post-save state.
				masIdContTraService.checkStoreCode(params);
				masIdContTraService.checkContTra(params);
				masIdContTraService.checkContTraAndDt(params);
				masIdContTraService.checkContCode(params);
				masIdContTraService.saveData(params);
				getPdaHtmlVoByStepEnd(params, result);
				break;
			default:
				break;
			}
		}catch(ClientConfirmException e) {
			// The confirm view built from the exception replaces the normal result for this
			// request.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		

		return result;
	}

	/**
	 * 
	 * 初始页面，选择组织和转换单
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		// The organisation selector is pre-filled from authorityHelper.getDefOrgCode("select").
		// The two store fields are read-only spans marked required, so they are shown rather than
		// typed in.
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setLabel("")
				.setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.cont_tra_code"))
						.setName("cont_tra_code")
						.setSelectorCode("mas_cont_tra"))
				.addComponent(new SpanComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.src_store_code"))
						.setName("src_store_code")
						.setRequire("y"))
				.addComponent(new SpanComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.to_store_code"))
						.setName("to_store_code")
						.setRequire("y"));
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_store_code";
		String nextStep = "scan_cont_code";
		// The page itself is select_store_code, and scan_cont_code is passed only as the third
		// argument.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);//设置当前步骤，下一个步骤，绑定下一个步骤，上一步
		vo.setFormComponent(formComponent);
		// Must follow addStep, because setButtonComponent reads
		// vo.getStepModel().getCurrentStep().
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * 设置当前按钮组件
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		// The step is taken from the view's step model, not from params, so callers must set the
		// step model before calling this.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch(currentStep){
		// Only on the first page are the six buttons actually created with labels. The hidden
		// select_store_code button uses skipToStep to jump back to this step. Of the six, only
		// nextButton is visible here.
		case "select_store_code":
			vo.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("mas.msg.0504"))
					.setName("select_store_code".toString())
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("select_store_code"))
		 
					// 上一步按钮不显示
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.laststep"))
							.setName("lastButton")
							.setHide("y"))
					// 返回按钮不显示
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.return"))
							.setName("returnButton")
							.setHide("y"))
					// 下一步按钮显示
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.nextstep"))
							.setName("nextButton")
							.setHide("n"))
					// 跳过按钮设置
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.skip"))
							.setName("skipButton")
							.setHide("y"))
					// 刷新按钮设置
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.refresh"))
							.setName("refreshButton")
							.setHide("y"));
			break;
		case "select_cont_dt_table":
			// Later steps only list, by name, the buttons to show. They do not create buttons.
			vo.addShowButtonComponent("refreshButton","select_store_code","nextButton");
			break;
		case "bind_to_storeloc":
			vo.addShowButtonComponent("returnButton");
			break;
		case "scan_cont_code":
			vo.addShowButtonComponent("returnButton","skipButton");
			break;
		default:break;
		}
		
		
	}
	
	/**
	 * 查询该转换单下的明细是否存在
	 */
	private void getPdaHtmlVoToStepContDtTable(DataRow params, DataRow result) {
		// The columns are declared here, but the rows come from the given URL rather than from
		// this method. With setNullTableNotToNext("y"), an empty table shows the wms.msg.0050 text
		// instead of moving on.
		TableComponent contTraDtTable = new TableComponentHandler().build()
					.setName("mas_cont_tra_dt_table")
					.setLabel(messageHelper.get("mas.msg.0509"))
					.addColModel("cont_md_code", "n", null, null)
					.addColModel("cont_tra_qty", "n", null, null)
					.addColModel("cmp_qty", "n", null, null)
					.addColModel("uncmp_qty", "n", null, null)
					.addColModel("cont_md_name", "n", null, null)
					.addColModel("cont_md_type", "n", null, null)
					.setNullTableNotToNext("y")
					.setNullDataMessage(messageHelper.get("wms.msg.0050"))
					.setUrl("mas/masContTraManage/getContTraDtId");
		 
				
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_cont_dt_table";
		// The incoming step is recorded as the first argument. scan_cont_code is next and
		// select_store_code is the previous step.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_cont_code","select_store_code");
		vo.addTableComponent(contTraDtTable);
		
		setButtonComponent(vo, params);
		
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 选择是否绑定库位到箱子
	 * @param params
	 */
	private void getPdaHtmlVoByStepBindToStoreloc(DataRow params, DataRow result) {
		// Shown when the user asks to bind a location before scanning. On enter, the scanned
		// location is submitted through submitNextStep.
		PdaHtmlVo vo = new PdaHtmlVo();
		//库位扫描文本框
		InputComponent inputComponent = new TextBoxComponentHandler().build().setFocus("y")
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");
		inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.wms_to_storeloc_code")))
			.setName("to_storeloc_code");
		inputComponent.setRequire("y");
		//设置当前步骤，和下一步骤(绑定库位暂不考虑)
		vo.addStep(PdaUtils.getCurrentStep(params), "bind_to_storeloc", "scan_cont_code","select_cont_dt_table");
		//FormComponent用来放置页面上的组件，动态创建前端组件
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("storelocBindForm")
				.setScanForm("y")
				.addComponent(inputComponent);
		// The third addParams argument is fixed at "y" on this page. getPdaHtmlVoByScanContCode
		// computes the same argument from params instead.
		formComponent.addComponent(new CheckBoxComponentHandler().build()
				.setName("bind_storeloc")
				.setLabel("")
				.setRequire("n")
				.addParams("y", messageHelper.get("wms.msg.0510"), "y"));
		//扫描信息
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
		scanInfoComponent
				.addInfo(messageHelper.get("column.cont_tra_code"),DataRowUtils.getStringOrDef(params, "cont_tra_code", ""),"cont_tra_code")
				.addInfo(messageHelper.get("column.cont_md_code"),DataRowUtils.getStringOrDef(params, "cont_md_code", ""),"cont_md_code")
				.addInfo(messageHelper.get("column.cont_tra_qty"),DataRowUtils.getStringOrDef(params, "cont_tra_qty", ""),"cont_tra_qty")
				.addInfo(messageHelper.get("mas.msg.0795"),DataRowUtils.getStringOrDef(params, "cmp_and_uncmp_qty", ""),"cmp_and_uncmp_qty")
				.addInfo(messageHelper.get("column.src_store_code"),DataRowUtils.getStringOrDef(params, "src_store_code", ""),"src_store_code")
				.addInfo(messageHelper.get("column.src_store_name"),DataRowUtils.getStringOrDef(params, "src_store_name", ""),"src_store_name")
				.addInfo(messageHelper.get("column.to_store_code"),DataRowUtils.getStringOrDef(params, "to_store_code", ""),"to_store_code")
				.addInfo(messageHelper.get("column.to_store_name"),DataRowUtils.getStringOrDef(params, "to_store_name", ""),"to_store_name")
				.addInfo(messageHelper.get("column.cont_md_name"),DataRowUtils.getStringOrDef(params, "cont_md_name", ""),"cont_md_name")
				.addInfo(messageHelper.get("column.cont_md_type"),
						params.existsAndNotNull("cont_md_type")?columnMapHelper.getColumnValueName("cont_md_type", params.getInt("cont_md_type")):"",
						"cont_md_type");

		vo.setFormComponent(formComponent);

		setButtonComponent(vo, params);

		vo.addInfoComponent(scanInfoComponent);
		
		// Uses the literal bind_to_storeloc, matching the current step given to addStep above.
		PdaUtils.convertToStepVueJsonObj(result, vo, "bind_to_storeloc", params);
	}
	
	/**
	 * 扫描箱子条码
	 */
	private void getPdaHtmlVoByScanContCode(DataRow params, DataRow result) {
		//参数是否为绑定库位(true：当前参数包含返回库位绑定)
		boolean isForBindStoreloc = params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"));
		//是否含有上一步
		String def = isForBindStoreloc ? "y" : "n";
		PdaHtmlVo vo = new PdaHtmlVo();
		
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.cont_code")))
						.setName("cont_qrcode")
						.setRequire("y").setFocus("y").setTrigger("enter").setAfterToolBtnFn("submitNextStep").setBlind("n"));
		formComponent.addComponent(new CheckBoxComponentHandler().build()//是否绑定库位复选框
				.setName("bind_storeloc")
				.setLabel("")
				.setRequire("n")
				.addParams("y", messageHelper.get("wms.msg.0510"), def));
		// The normalised flag is written back into params before params reaches
		// convertToStepVueJsonObj. have_last always mirrors it.
		params.setString("bind_storeloc", def);
		params.setString("have_last", def);
		
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
		scanInfoComponent
				.addInfo(messageHelper.get("column.cont_tra_code"),DataRowUtils.getStringOrDef(params, "cont_tra_code", ""),"cont_tra_code")
				.addInfo(messageHelper.get("column.cont_md_code"),DataRowUtils.getStringOrDef(params, "cont_md_code", ""),"cont_md_code")
				.addInfo(messageHelper.get("column.cont_tra_qty"),DataRowUtils.getStringOrDef(params, "cont_tra_qty", ""),"cont_tra_qty")
				.addInfo(messageHelper.get("mas.msg.0795"),DataRowUtils.getStringOrDef(params, "cmp_and_uncmp_qty", ""),"cmp_and_uncmp_qty")
				.addInfo(messageHelper.get("column.src_store_code"),DataRowUtils.getStringOrDef(params, "src_store_code", ""),"src_store_code")
				.addInfo(messageHelper.get("column.src_store_name"),DataRowUtils.getStringOrDef(params, "src_store_name", ""),"src_store_name")
				.addInfo(messageHelper.get("column.to_store_code"),DataRowUtils.getStringOrDef(params, "to_store_code", ""),"to_store_code")
				.addInfo(messageHelper.get("column.to_store_name"),DataRowUtils.getStringOrDef(params, "to_store_name", ""),"to_store_name")
				.addInfo(messageHelper.get("column.cont_md_name"),DataRowUtils.getStringOrDef(params, "cont_md_name", ""),"cont_md_name")
				.addInfo(messageHelper.get("column.cont_md_type"),
						params.existsAndNotNull("cont_md_type")?columnMapHelper.getColumnValueName("cont_md_type", params.getInt("cont_md_type")):"",
						"cont_md_type");
		// The location line is added only when binding is on and a location code was actually
		// sent.
		if(isForBindStoreloc && params.existsAndNotEmpty("to_storeloc_code")) {
			scanInfoComponent.addInfo(messageHelper.get("column.wms_to_storeloc_code"),params.getString("to_storeloc_code"),"to_storeloc_code");
		}

		vo.addInfoComponent(scanInfoComponent);
		String currStep = "scan_cont_code";
		// scan_cont_code is both the current and the next step, so the same page repeats for each
		// scanned container until getPdaHtmlVoByStepEnd redirects.
		vo.addStep(PdaUtils.getCurrentStep(params), currStep, currStep,"select_cont_dt_table");
		vo.setFormComponent(formComponent);
		
		setButtonComponent(vo, params);
		
		PdaUtils.convertToStepVueJsonObj(result, vo, currStep, params);
	}
	
	/**
	 * 保存后根据剩余明细决定下一步骤、提示信息及是否刷新缓存
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		// This first query decides whether any detail lines remain for the order.
		DataRow res = masContTraService.getContTraDt(params);
		DataTable dtDataTable = res.getObject("mas_cont_tra_dt_table", DataTable.class);
		
		String currentStep = "";
		// No lines remain, so the order is finished. The dialog sends the user back to
		// select_store_code, clears cont_tra_code and closes after 2000.
		if(dtDataTable.isEmpty()) {
			List<String> clearsList = new ArrayList<String>();
			clearsList.add("cont_tra_code");
			currentStep = "select_store_code";
			vo.addStep(currentStep, currentStep, currentStep, currentStep);
			vo.setDialogComponent(new ScanTipComponentHandler().build()
					.setTag("scanTip")
					.setMessage(messageHelper.getAsFormat("mas.msg.0827", params.getString("cont_tra_code")))
					.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setClears(clearsList).setCloseTime(2000));

		}else {
			//判断根据转换单编号查询是否有明细
			DataRow idRes = masContTraService.getContTraDtId(params);
			// The first query found lines, but the getContTraDtId query is empty. This takes the
			// same restart path with message mas.msg.0828 instead of mas.msg.0827.
			DataTable dtIdDataTable = idRes.getObject("mas_cont_tra_dt_table", DataTable.class);
			if(dtIdDataTable.isEmpty()) {
				List<String> clearsList = new ArrayList<String>();
				clearsList.add("cont_tra_code");
				currentStep = "select_store_code";
				vo.addStep(currentStep, currentStep, currentStep, currentStep);
				vo.setDialogComponent(new ScanTipComponentHandler().build()
						.setTag("scanTip")
						.setMessage(messageHelper.getAsFormat("mas.msg.0828", params.getString("cont_tra_code")))
						.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setClears(clearsList).setCloseTime(2000));

			}else {
				//赋值下一步骤当前步骤
				currentStep = "scan_cont_code";
				// Scanning continues, and select_store_code becomes the previous step.
				vo.addStep(currentStep, currentStep, currentStep,"select_store_code");
				
				//返回上一步（扫描转换单绑定库位回退参数(用于回退的时候判断是否绑定库位，绑定库位的话该库位还是上一个库位)）
				Params tempData = new Params();
				// tempData stays empty when binding is off, so no location is carried into the
				// next scan.
				boolean isBindStoreloc = (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc")))?true:false;
				if(isBindStoreloc) {
					tempData.setString("bind_storeloc", "y");
					
					tempData.setString("to_storeloc_code", params.getString("to_storeloc_code"));
				}
				
				String msg = "";
				//提示信息选择
				if(params.existsAndNotEmpty("uncmp_qty_is_zero") && "y".equals(params.getString("uncmp_qty_is_zero"))) {
					msg = messageHelper.getAsFormat("mas.msg.0873", params.getString("cont_md_code"));
				}else {
					msg = messageHelper.get("common.ui.pda.operatesuccess");
				}
			
				// Clears the scanned code and the binding inputs, so the next container starts
				// blank, while tempData restores the binding.
				vo.setDialogComponent(new ScanTipComponentHandler().build()
						.setMessage(msg)
						.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
						.addClearComponent("cont_qrcode","bind_storeloc","to_storeloc_code").setTempData(tempData).setCloseTime(2000));


				// History is added before the cache update. setUpdateCacheComponent may also
				// append a scanInfo built from the cached next row.
				setHistoryInfoComponent(params,vo);
				//判断是否刷新缓存
				setUpdateCacheComponent(params, vo);
			}
			
		}
		
		//当uncmp_qty_is_zero不存在或为n时，刷新界面
		if(!dtDataTable.isEmpty() 
				&& (params.notExistsOrIsNull("uncmp_qty_is_zero") || "n".equals(params.getString("uncmp_qty_is_zero")))) {
			DataRow masContTraDtRow = params.getObject("mas_cont_tra_dt_row", DataRow.class);
			InfoComponent scanInfoComponent = getInfoComponent(params, vo, masContTraDtRow);
			vo.addInfoComponent(scanInfoComponent);
		}
		
		// Every branch above assigns currentStep, so it is never "" at this point.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 判断更新缓存
	 */
	private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
		// Takes the first row of the table already stored in params, not the freshly queried one.
		// That table must therefore hold at least one row.
		DataRow dtRow = params.getObject("mas_cont_tra_dt_table", DataTable.class).get(0);
		DataRow idRes = masContTraService.getContTraDtId(params);
		DataTable dtIdDataTable = idRes.getObject("mas_cont_tra_dt_table", DataTable.class);
		// With no remaining lines there is nothing to cache, so neither a cache component nor a
		// refreshed info block is added.
		if(dtIdDataTable.isEmpty()) {
			return;
		}
		// Rows are matched on organisation, order and container model when
		// PdaUtils.setUpdateCacheComponent builds the cache component.
		String [] compareColumns = new String []{"org_code", "cont_tra_code", "cont_md_code"};
		PdaUtils.setUpdateCacheComponent(params, "mas_cont_tra_dt_table", true, dtRow, compareColumns, dtIdDataTable, vo);
		// The row selected by the cache component becomes the source of the refreshed scan info.
		DataRow nextRow = vo.getCacheComponent().getSelectRow();
		InfoComponent scanInfoComponent = getInfoComponent(params, vo, nextRow);
		vo.addInfoComponent(scanInfoComponent);
	}
	
	/**
	 * 历史信息里面的数据(最后一次操作的信息)
	 */
	private void setHistoryInfoComponent(DataRow params,PdaHtmlVo vo) {
		//获取整个箱子的信息
		DataRow contRow = params.getObject("cont_row", DataRow.class);
		InfoComponent historyInfoComponent = new InfosComponentHandler()
				.build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.cont_tra_code"),params.getString("cont_tra_code"),"cont_tra_code")
				.addInfo(messageHelper.get("column.cont_md_code"),contRow.getString("cont_md_code"),"cont_md_code")
				.addInfo(messageHelper.get("column.cont_code"), contRow.getObject("cont_code"), "cont_code")
				.addInfo(messageHelper.get("column.src_store_code"), params.getString("src_store_code"), "src_store_code")
				.addInfo(messageHelper.get("column.src_store_name"),params.getString("src_store_name"),"src_store_name")
				.addInfo(messageHelper.get("column.to_store_code"), params.getString("to_store_code"), "to_store_code")
				.addInfo(messageHelper.get("column.to_store_name"), params.getString("to_store_name"), "to_store_name")
				.addInfo(messageHelper.get("column.cont_md_name"), contRow.getString("cont_md_name"), "cont_md_name")
				.addInfo(messageHelper.get("column.cont_md_type"), columnMapHelper.getColumnValueName("cont_md_type", contRow.getInt("cont_md_type")), "cont_md_type");
		
		// The bound location is listed only when binding was on for this scan, with a blank shown
		// if no code was sent.
		if(params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc"))) {
			historyInfoComponent.addInfo(messageHelper.get("column.wms_to_storeloc_code"),PdaUtils.getStringOrBlank(params, "to_storeloc_code"),"to_storeloc_code");
		}
		vo.addInfoComponent(historyInfoComponent);
	}

	/**
	 * 扫描数据后刷新数据
	 */
	private InfoComponent getInfoComponent(DataRow params, PdaHtmlVo vo, DataRow nextRow) {
		// Looks up mas_cont_md data for nextRow, and the result supplies the model name and type
		// shown below.
		DataRow masContMd = checkHelper.checkData("mas_cont_md", nextRow,1l);
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
		scanInfoComponent
				.addInfo(messageHelper.get("column.cont_tra_code"),DataRowUtils.getStringOrDef(params, "cont_tra_code", ""),"cont_tra_code")
				.addInfo(messageHelper.get("column.cont_md_code"),DataRowUtils.getStringOrDef(nextRow, "cont_md_code", ""),"cont_md_code")
				.addInfo(messageHelper.get("column.cont_tra_qty"),DataRowUtils.getStringOrDef(nextRow, "cont_tra_qty", ""),"cont_tra_qty")
				.addInfo(messageHelper.get("mas.msg.0795"),DataRowUtils.getStringOrDef(nextRow, "cmp_qty", "")+"/"+DataRowUtils.getStringOrDef(nextRow, "uncmp_qty", ""),"cmp_and_uncmp_qty")
				.addInfo(messageHelper.get("column.src_store_code"),DataRowUtils.getStringOrDef(params, "src_store_code", ""),"src_store_code")
				.addInfo(messageHelper.get("column.src_store_name"),DataRowUtils.getStringOrDef(params, "src_store_name", ""),"src_store_name")
				.addInfo(messageHelper.get("column.to_store_code"),DataRowUtils.getStringOrDef(params, "to_store_code", ""),"to_store_code")
				.addInfo(messageHelper.get("column.to_store_name"),DataRowUtils.getStringOrDef(params, "to_store_name", ""),"to_store_name")
				.addInfo(messageHelper.get("column.cont_md_name"),DataRowUtils.getStringOrDef(masContMd, "cont_md_name", ""),"cont_md_name")
				.addInfo(messageHelper.get("column.cont_md_type"),
						params.existsAndNotNull("cont_md_type")?columnMapHelper.getColumnValueName("cont_md_type", masContMd.getInt("cont_md_type")):"",
						"cont_md_type");
		return scanInfoComponent;
	}
	
	
	/**
	 * 根据转换单查询明细
	 * @param params
	 * @return
	 */
	public DataRow getContTraDtId(DataRow params){
		// Passes the service result through unchanged.
		DataRow result = masContTraService.getContTraDtId(params);
		return result;
		
	}
	
}
