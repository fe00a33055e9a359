/*
 * Drives the PDA screens of a first stock count taken by package LPN. tsInitByPack reads the
 * submitted step, runs that step's checks and saves through the pack and LPN take-stock services,
 * and picks the next screen. Steps it does not handle go to saveBySwhTs, which covers choosing the
 * count way, the pallet-recovery path (LPN count, pick-desk code, returned pallet) and the package
 * scan that lists stock records. Screens share state through the params row and a PdaStepModel
 * holding the last, current, next and return steps. After a normal return, per-step columns are
 * cleared from the cached pda_data.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsInitByPackService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.util.BaseComponent;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaTsInitByPackVoService extends BaseWmsPdaTsVoService {

	/**
	 * Pack-specific record checks, quantity check and save. The bill, totals and next-material
	 * calls go through wmsTsInitByLpnService instead.
	 */
	@Autowired
	private WmsTsInitByPackService wmsTsInitByPackService;

	/**
	 * 按包装盘盘操作
	 */
	public DataRow tsInitByPack(DataRow params,DataRow result) {
		// Set before any step so that every service called below treats the request as a first
		// count.
		params.setString("first_ts","y");
		String currentStep = PdaUtils.getCurrentStep(params);
		PdaStepModel pdaStepModel = new PdaStepModel();
		// These are the defaults: back goes to the step just submitted, and return goes to the
		// material-row list. Cases below override them as needed.
		pdaStepModel.setLastStep(currentStep);
		pdaStepModel.setReturnStep("select_ts_mtrl_row");
		try{
			switch (currentStep){
				case "start":
					pdaStepModel.setCurrentStep("select_bill");
					pdaStepModel.setNextStep("select_ts_mtrl_row");
					pdaStepModel.setReturnStep("select_bill");
					getPdaHtmlVoByStartStep(pdaStepModel,params,result);
					break;
				case "select_bill":
					//选择盘点单
					params.setInt("ts_way",3);
					wmsTsInitByLpnService.checkTsCode(params);
					pdaStepModel.setCurrentStep("select_ts_mtrl_row");
					pdaStepModel.setNextStep("scan_lpn");
					pdaStepModel.setReturnStep("select_bill");
					getPdaHtmlVoByShowTsMtrlTable(pdaStepModel,params,result);
					break;
				case "choose_ts_record":
					//确认选中的包装库存记录
					DataTable tsMtrlStockTable = params.getObject("ts_lpn_stock_table",DataTable.class);
					params.setString("lpn_id",tsMtrlStockTable.get(0).getString("lpn_id"));
					params.setString("lpn",tsMtrlStockTable.get(0).getString("lpn"));
					wmsTsInitByPackService.checkChooseTsMtrlLpnStockRecord(params);
					// mg_types is set to the one-element list [1] before the totals query.
					// input_qty sets it again before loading the next material.
					params.setObject("mg_types", Collections.singletonList(1));
					wmsTsInitByLpnService.getTsTotalCountByTsCodeWithStoreMtrl(params);
					//输入数量界面
					pdaStepModel.setCurrentStep("input_qty");
					pdaStepModel.setNextStep("scan_lpn");
					pdaStepModel.setLastStep("scan_lpn");
					getPdaHtmlVoByStepInputQty(pdaStepModel,params,result);
					break;
				case "input_qty"://输入数量并保存
					pdaStepModel.setLastStep("scan_lpn");
					// input_qty is a separate request, so the chosen record is checked again
					// before the quantity check and the save.
					wmsTsInitByPackService.checkChooseTsMtrlLpnStockRecord(params);
					wmsTsInitByPackService.checkTsQty(params);
					wmsTsInitByPackService.saveTsInitByPack(params);
					params.setObject("mg_types", Collections.singletonList(1));
					//获取下一个物料行 数据
					wmsTsInitByLpnService.getNextMtrlByEnd(params);
					getPdaHtmlVoByStepEnd(params,result);
					break;
				// Any other step (count-way choice, pallet recovery, package scan) re-checks the
				// bill and is then routed by saveBySwhTs.
				default:
					wmsTsInitByLpnService.checkTsCode(params);
					saveBySwhTs(params,result);
			}
		}catch (ClientConfirmException e){
			//确认返回
			return PdaUtils.convertToConfirmVoDefault(e,params,result);
		}
		clearParamsCacheByStep(result);
		return result;
	}

	@Override
	protected void saveBySwhTs(DataRow params, DataRow result) {
		// swh_ts_way defaults to 0, the package-shelf way, when the client does not send it.
		int swhTsWay = params.exists("swh_ts_way")?params.getInt("swh_ts_way"):0;
		String currentStep = PdaUtils.getCurrentStep(params);

		PdaStepModel pdaStepModel = new PdaStepModel();
		pdaStepModel.setLastStep(currentStep);
		pdaStepModel.setReturnStep("select_ts_mtrl_row");

		switch (currentStep){
			case "select_ts_mtrl_row":
				//配置盘的情况下第一步：选择盘点方式
				params.setString("is_check_user_mtrl_power_by_ts","y");
				getTsInfo(params);
				// If the bill allows exactly one way, the way screen is skipped and the package
				// scan is shown. With zero or several ways, the operator chooses one.
				DataTable dsTsWay = wmsTsInitByLpnService.getTsWay(params);
				if (dsTsWay.size() ==1){
					//如果只有一种架盘模式
					pdaStepModel.setCurrentStep("scan_lpn");
					pdaStepModel.setNextStep("choose_ts_record");
					getPdaHtmlVoByStepScanLpn(pdaStepModel,params,result);
					break;
				}
				pdaStepModel.setCurrentStep("select_ts_way");
				getPdaHtmlVoByStepSelectTsWay(pdaStepModel,params,result);
				break;
			case "select_ts_way":{
				getTsInfo(params);
				// Only way 0 and way 4 lead to a screen in this case.
				if (swhTsWay == 0) {//包装架盘法
					pdaStepModel.setCurrentStep("scan_lpn");
					pdaStepModel.setNextStep("choose_ts_record");
					getPdaHtmlVoByStepScanLpn(pdaStepModel,params,result);
				}
				if (4 == swhTsWay) {//托盘回收架盘法
					pdaStepModel.setCurrentStep("input_ctu_lpn_count");
					getPdaHtmlVoByStepInputCtuLpnCount(pdaStepModel,params,result);
				}
			}
			break;
			case "input_ctu_lpn_count":{
				//校验参数
				checkHelper.checkNumberDataRow(params,"ctu_lpn_count",messageHelper.get("bs.msg.1085"), 2048L,
						BigDecimal.ONE,BigDecimal.valueOf(20));
				getTsInfo(params);
				pdaStepModel.setCurrentStep("scan_pickdesk_code");
				// getFormComponentByStepScanLpn relabels the scan field to pickdesk_code whenever
				// the submitted step is input_ctu_lpn_count.
				getPdaHtmlVoByStepScanSwhDevCode(pdaStepModel,params,result);
			}
			break;
			case "scan_pickdesk_code":{
				// The pick-desk check runs with first_ts and ext_ts both set to y (see
				// checkStepScanPickdeskCode) before the count info is reloaded.
				checkStepScanPickdeskCode(params);
				getTsInfo(params);
				pdaStepModel.setCurrentStep("scan_lpn");
				getPdaHtmlVoByStepScanLpn(pdaStepModel,params,result);
			}
			break;
			case "scan_ctu_back_lpn":{
				wmsTsInitByLpnService.checkCtuBackLpn(params);
				// The submitted step is still scan_ctu_back_lpn, so getPdaHtmlVoByStepEnd takes
				// its returned-pallet branch.
				getPdaHtmlVoByStepEnd(params,result);
			}
			break;
			case "scan_lpn":{
				// In the pallet-recovery path the client marks the next step as scan_ctu_back_lpn.
				// The returned-pallet scan is then shown instead of checking a package LPN.
				if("scan_ctu_back_lpn".equals(PdaUtils.getNextStep(params))){
					getTsInfo(params);
					pdaStepModel.setCurrentStep("scan_ctu_back_lpn");
					getPdaHtmlVoByStepScanCtuBackLpn(pdaStepModel,params,result);
					break;
				}
				// For a package scan, the user's material rights are checked against the count.
				// The matching stock records are then listed for choose_ts_record.
				params.setString("is_check_user_mtrl_power_by_ts","y");
				wmsTsInitByPackService.checkScanPackLpn(params);
				getPdaHtmlVoByShowTsMtrlTableByPack(params,result);
			}
		}
	}

	@Override
	protected Collection<String> getRemoveColumnsList() {
		// These columns are dropped from the cached pda_data after each step. They include
		// ts_code_is_over and the ts_lpn_stock_table selection, so they do not carry into the next
		// request.
		return Arrays.asList("qrcode_code","lpn_qty","_stat_values_in_ts_stat","tss_code","tss_type","ts_code_is_over","ts_lpn_data_table","ts_mtrl_lpn_stock_table","ts_lpn_stock_table");
	}

	@Override
	protected void clearParamsCacheByStep(DataRow result) {
		DataRow params = result.getObject("pda_data",DataRow.class);
		List<String> removeColumnsList = new ArrayList<>(getRemoveColumnsList());
		super.clearParamsCacheByRemoveColumns(params,removeColumnsList);
	}

	@Override
	protected BaseComponent getFormComponentByStepScanLpn(DataRow params) {
		// Label and name go in a separate row handed to the base method. The field is pack_lpn by
		// default and becomes pickdesk_code when the submitted step is input_ctu_lpn_count.
		DataRow componentParams = new DataRowImpl();
		componentParams.setString("label",messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.getColumn("pack_lpn")));
		componentParams.setString("name","pack_lpn");
		String currentStep = PdaUtils.getCurrentStep(params);
		if("input_ctu_lpn_count".equals(currentStep)){
			componentParams.setString("name","pickdesk_code");
			componentParams.setString("label",messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.getColumn("pickdesk_code")));
		}
		return super.getFormComponentByStepScanLpn(componentParams);
	}

	/**
	 * Lists the scanned package's stock records as a selectable grid named ts_lpn_stock_table,
	 * which choose_ts_record reads. The rows are loaded from the queryTsMtrlByPack URL.
	 */
	private void getPdaHtmlVoByShowTsMtrlTableByPack(DataRow params,DataRow result) {
		//根据包装盘点单获取对应的物料数量
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setBaseData("form","","selectMtrlForm");

		TableComponent tsMtrlTableComponent = new TableComponentHandler().build();
		tsMtrlTableComponent.setBaseData("table", messageHelper.get("wms.msg.0258"), "ts_lpn_stock_table");
		tsMtrlTableComponent.addColModel("org_code", "y", null, null);
		// lpn_id must be a grid column so that choose_ts_record can copy it from the selected row.
		tsMtrlTableComponent.addColModel("lpn_id", "y", null, null);
		tsMtrlTableComponent.addColModel("ts_lpn_stat", "n", "ts_lpn_stat", null);
		tsMtrlTableComponent.addColModel("lpn", "n", null, null);
		tsMtrlTableComponent.addColModel("lpn_qty", "n", null, null);
		tsMtrlTableComponent.addColModel("lpn_type", "n", "lpn_type", null);
		tsMtrlTableComponent.addColModel("mtrl_code", "n", null, null);
		tsMtrlTableComponent.addColModel("store_code", "n", null, null);
		tsMtrlTableComponent.addColModel("storeloc_code", "n", null, null);
		tsMtrlTableComponent.addColModel("mtrl_lev", "n", "mtrl_lev", null);
		tsMtrlTableComponent.addColModel("cust_code", "n", null, null);
		tsMtrlTableComponent.addColModel("mtype_code", "n", null, null);
		tsMtrlTableComponent.addColModel("ext_lpn", "n", null, null);
		tsMtrlTableComponent.setUrl("/wms/wmsTakeStockManage/pdaTsInit/queryTsMtrlByPack");

		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep ="scan_lpn";
		String currentStep = "choose_ts_record";
		// The steps are fixed: back to scan_lpn, current choose_ts_record, next input_qty, and
		// return to the material-row list.
		vo.addStep(lastStep,currentStep,"input_qty","select_ts_mtrl_row");
		vo.setFormComponent(formComponent);
		vo.addTableComponent(tsMtrlTableComponent);
		vo.addShowButtonComponent(new String[]{"lastButton","cacheConfirmButton"});
		PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
	}

	@Override
	protected void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		// When the submitted step is scan_ctu_back_lpn, the returned-pallet summary is built.
		// Otherwise the result of the package count is shown.
		if("scan_ctu_back_lpn".equals(PdaUtils.getCurrentStep(params))){
			//托盘回收架盘 扫描托盘，设置静默弹窗，并根据托盘信息展示信息
			String ctuBackLpn = params.getString("ctu_back_lpn");
			InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"),params.getString("org_code"))
				.addInfo(messageHelper.get("column.ts_code"),params.getString("ts_code"))
				.addInfo(messageHelper.get("bs.msg.1093"),ctuBackLpn);
			//表格数据
			DataTable ctuOutLpnPointTable = params.getObject("ctu_out_lpn_point_table", DataTable.class);
			DataTable dsStorelocMtrl = params.getObject("ctu_out_storeloc_mtrl_table", DataTable.class);
			//框定当前托盘
			DataRow drCtuBackLpn = ctuOutLpnPointTable.stream().filter(dataRow -> dataRow.getString("lpn").equals(params.getString("ctu_back_lpn"))).findFirst().orElse(null);
			if (drCtuBackLpn != null) {
				//框定托盘对应的物料列表信息
				List<DataRowImpl> mtrlCodeList = dsStorelocMtrl.stream().filter(drMtrl -> drCtuBackLpn.getString("store_code").equals(drMtrl.getString("store_code")) && drCtuBackLpn.getString("storeloc_code").equals(drMtrl.getString("storeloc_code"))).collect(Collectors.toList());
				// index counts the materials already added, so a blank row follows every material
				// except the last. With three materials, blank rows come after the first and the
				// second.
				AtomicInteger index = new AtomicInteger();
				mtrlCodeList.forEach(dataRow->{
					index.getAndIncrement();
					historyInfoComponent.addInfo(spaceTab(2) + messageHelper.getColumn("mtrl_code"),dataRow.getString("mtrl_code"),"ctu_lpn_mtrl_code");
					historyInfoComponent.addInfo(spaceTab(2) + messageHelper.getColumn("mtrl_name"),dataRow.getString("mtrl_name"),"ctu_lpn_mtrl_name");
					historyInfoComponent.addInfo(spaceTab(2) + messageHelper.getColumn("mtrl_desc"),dataRow.getString("mtrl_desc"),"ctu_lpn_mtrl_desc");
					if(index.get()!=mtrlCodeList.size()){
						historyInfoComponent.addInfoBlankRow();
					}
				});
			}

			PdaHtmlVo vo = new PdaHtmlVo();
			vo.addInfoComponent(historyInfoComponent); //历史操作
			String currentStep = "scan_lpn";//当前点击步骤
			// After the success tip closes, the client jumps to scan_lpn and clears lpn_qrcode.
			vo.setDialogComponent(new ScanTipComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep)
				.addClearComponent(new String[]{"lpn_qrcode"})
				.setCloseTime(2000));

			PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
			updateSelectTsMtrlRow(vo, params);
			return;
		}
		//end 展示最后一次盘点信息，然后清空条码，停留在扫描包装码步骤
		DataRow drHistoryMtrl = DataRowImpl.create()
			.setString("org_code",params.getString("org_code"))
			.setString("mtrl_code",params.getString("history_mtrl_code"));
		drHistoryMtrl = checkHelper.checkData("bs_mtrl",drHistoryMtrl,1L);

		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"),"org_code")
				.addInfo(messageHelper.get("column.lpn"), params.getString("lpn"),"lpn")
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("history_mtrl_code"),"mtrl_code")
				.addInfo(messageHelper.get("wms.msg.0241"), params.getString("ts_qty"),"ts_qty")
				.addInfo(messageHelper.getColumn("mtrl_name"), drHistoryMtrl.getString("mtrl_name"),"mtrl_name")
				.addInfo(messageHelper.getColumn("mtrl_desc"), drHistoryMtrl.getString("mtrl_desc"),"mtrl_desc");

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addInfoComponent(historyInfoComponent); //历史操作

		//判断是否整单盘点结束
		String currentStep = "scan_lpn";//当前点击步骤

		// The bill counts as finished only when ts_code_is_over is present and exactly "y".
		boolean isTsOver =  params.existsAndNotEmpty("ts_code_is_over") && "y".equals(params.getString("ts_code_is_over"));
		if(isTsOver){
			// A finished bill sends the client back to choosing a bill and clears ts_code, ts_name
			// and store_code. The material-row list is the next step.
			currentStep = "select_bill";
			vo.addStep(currentStep,currentStep,"select_ts_mtrl_row",currentStep);
			vo.setDialogComponent(new ScanTipComponentHandler().build()
					.setTag("scanTip")
					.setMessage(messageHelper.getAsFormat("wms.msg.0261",params.getString("ts_code")))
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep(currentStep)
					.addClearComponent(new String[]{"ts_code","ts_name","store_code"})
					.setCloseTime(2000));
		}else{
			// Otherwise the operator stays on scan_lpn, with pack_lpn cleared for the next
			// package.
			vo.addStep("scan_lpn","input_qty",currentStep,"select_ts_mtrl_row");
			vo.setDialogComponent(new ScanTipComponentHandler().build()
					.setTag("scanTip")
					.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep(currentStep)
					.addClearComponent(new String[]{"pack_lpn"})
					.setCloseTime(2000));
			updateSelectTsMtrlRow(vo, params);
		}
		PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,params);
	}

	/**
	 * 查询盘点物料表
	 *
	 * @param params
	 */
	public DataRow queryTsInitMtrlByPack(DataRow params) {
		// Serves the grid's data request and returns the service result unchanged.
		return wmsTsInitByPackService.queryTsMtrlTableByPack(params);
	}

	@Override
	protected void checkStepScanPickdeskCode(DataRow params) {
		// 工位码校验
		//配置盘校验时区分配置盘还是初盘
		params.setString("first_ts","y");
		// ext_ts is y here and n in the second-count service. Together with first_ts, it tells the
		// shared pick-desk check which kind of count is running.
		params.setString("ext_ts","y");
		wmsTsInitByLpnService.checkPickDeskCode(params);
	}

}
