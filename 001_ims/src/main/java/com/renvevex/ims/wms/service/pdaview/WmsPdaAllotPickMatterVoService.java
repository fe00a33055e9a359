/*
 * Drives a step-by-step PDA picking flow for transfer (allot) orders and builds the screen for
 * each step. saveAllotPickMatter reads the current step from the request params and runs the
 * matching service check or save. It then builds a PdaHtmlVo holding forms, tables, info panels,
 * buttons and dialogs, and writes it into result through PdaUtils.convertToStepVueJsonObj. The
 * usual path is start, select_allot_code, select_mtrl_table, then either LPN scanning (scan_lpn)
 * or material scanning (in_mtrl plus a stock table), with an optional bind_to_storeloc detour.
 * Steps share state only through flags carried in params: is_scan_lpn, bind_storeloc, is_pack_lpn,
 * hd_allot_success and to_storeloc_code.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotCommonService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotPickMatterService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ConfirmComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 类描述：拣货-移库
 */
public class WmsPdaAllotPickMatterVoService extends BaseService{

	/**
	 * Pick-side service that runs every step check (allot, material, LPN, storeloc), the saves,
	 * and the detail queries behind the tables and info panels.
	 */
	@Autowired
	private WmsAllotPickMatterService wmsAllotPickMatterService;
	/**
	 * Resolves UI label and message keys into display text for every component built here.
	 */
	@Autowired
	private MessageHelper messageHelper;
	/**
	 * Used only to turn the packed child LPN list into the text shown in the history panel.
	 */
	@Autowired
	private WmsAllotCommonService wmsAllotCommonService;

	/**
	 * Step dispatcher for the pick screen. Each branch first validates through the service,
	 * because the check methods are expected to throw before anything is saved or rendered. It
	 * then renders the next screen into result. A ClientConfirmException from any branch becomes a
	 * yes/no confirm dialog. A step not listed leaves result as the caller passed it.
	 */
	public DataRow saveAllotPickMatter(final DataRow params,final DataRow result){
		String currentStep = PdaUtils.getCurrentStep(params);
		// Set before any service call so every check in this request enforces the user's material
		// permission. addScanInfo lifts the flag briefly and puts it back.
		params.setString("is_check_user_mtrl_power_allot", "y");//验证物料商品的权限
		try {
			switch (currentStep) {
	        case "start":
                getPdaHtmlVoByStartStep(params, result);
	            break;
	        case "select_allot_code"://选中的调拨单
	        	// The chosen allot is validated before the material table is shown; a failed check
	        	// stops the request here.
	        	wmsAllotPickMatterService.checkStepSelectAllotCode(params);
	        	getPdaHtmlVoByStepSelectMtrlTable(params, result);
	        	break;
	        case "select_mtrl_table"://选中的物料
	        	wmsAllotPickMatterService.checkStepSelectMtrlTable(params);
	        	// Scan-existing-LPN mode is the default when the client did not send the checkbox
	        	// value, so an absent flag behaves as "y".
	        	if(params.notExists("is_scan_lpn")){
	        		params.setString("is_scan_lpn", "y");//默认扫描已有lpn
	        	}
	        	if("y".equals(params.getString("is_scan_lpn"))){
	        		// false keeps the last-step button hidden, because no storeloc has been bound
	        		// yet on this path.
	        		this.getPdaHtmlVoByStepScanLpn(params, result,false);
	        	}else{
	        		this.getPdaHtmlVoByStepScanMtrl(params, result,false);
	        	}
	        	break;
	        case "to_bind_storeloc": //附加功能（绑定到货货位）
	        	// Shows the storeloc scan form without any check; the scanned value is validated
	        	// only when the form comes back as bind_to_storeloc.
	        	getPdaHtmlVoByStepBindStorelc(params,result);
             	break;
	        case "bind_to_storeloc":
        		// After the storeloc passes the check, the user returns to the scan screen with
        		// showLastBt true. The last button then appears when bind_storeloc is "y".
        		wmsAllotPickMatterService.checkToStoreloc(params);
	        	if("y".equals(params.getString("is_scan_lpn"))){//是否扫描已有lpn
	        		this.getPdaHtmlVoByStepScanLpn(params, result,true);
	        	}else{
	        		this.getPdaHtmlVoByStepScanMtrl(params, result,true);
	        	}
	        	break;
	        //扫描已有lpn
        	case "scan_lpn":
        	// The _last variant is the same scan done in bind-storeloc mode, so both share one
        	// check-and-save path.
        	case "scan_lpn_last":
        		wmsAllotPickMatterService.checkLpn(params);
	        	// The pack flag must be present and equal "y" to choose savePack; a missing or
	        	// other value saves a plain LPN pick.
	        	boolean isPacke= params.existsAndNotEmpty("is_pack_lpn")&&"y".equals(params.getString("is_pack_lpn"));
				if (isPacke) {//包装
					wmsAllotPickMatterService.savePack(params);
				}else{
					wmsAllotPickMatterService.save(params);
				}
	        	//添加清空功能保存
		  	    this.getPdaHtmlVoByStepScanLpnEnd(params, result);
	        	break;
	        case "in_mtrl":
	        case "in_mtrl_last"://放到暂存区时，扫描物料
	        	// Material mode does not save on scan. It validates the scanned code and then
	        	// shows the stock table, where the user picks the stock row to move.
	        	wmsAllotPickMatterService.checkMtrl(params);
	        	this.getPdaHtmlVoToStepStockMtrlTable(params, result);
	        	break;
	        case "select_stock_mtrl_table":
	        	// The stock row chosen in the table is checked and then saved through the same
	        	// save call used for plain LPN picks.
	        	wmsAllotPickMatterService.checkSelectMtrl(params);
	        	wmsAllotPickMatterService.save(params);
	        	this.getPdaHtmlVoByStepScanLpnEnd(params, result);
	        	break;
	        default:
	            break;
	        }
		} catch (ClientConfirmException e) {
			// Returns the confirm dialog instead of the partly built result. The step model is
			// copied from the request, so answering yes or no resubmits the same step with params
			// as pda_data.
			return convertToConfirmDefaultVueJsonObj(result, params, e.getName(), e.getMessage(), null);
		}
        return result;
	}
	
	/**
	 * 扫描lpn查找调拨单
	 */
	public DataRow scanLpnFindAllotByPick(DataRow params){
		// The service looks up LPNs under lpn_qrcode, so the value typed in the start form's
		// lookup box is copied to that key first.
		params.setString("lpn_qrcode",params.getString("scan_lpn_find_allot_code"));
		return wmsAllotPickMatterService.scanLpnFindAllot(params);
	}
	
	/**
	 * 查询调拨物料明细
	 */
	public DataRow getWmsAllotMtrlDtByPick(DataRow params){
		// max_top is set only for this table query and removed afterwards, because params is
		// shared. Other queries on the same row, such as the one in setUpdateCacheComponent, run
		// without it.
		params.setInt("max_top", 50);
		DataRow result=wmsAllotPickMatterService.getWmsAllotMtrlDt(params);
		params.remove("max_top");
		return result;
	}
	
	/**
	 * 查询调拨物料批号数量
	 */
	public DataRow getWmsAllotMtrlDsByPick(DataRow params){
		return wmsAllotPickMatterService.getWmsAllotMtrlDs(params);
	}

	/**
	 * Backs the whole_neck button, which setButtonComponent shows only when the user may access
	 * the confirm URL for the org.
	 */
	public DataRow wholeNeck(DataRow params){
		return wmsAllotPickMatterService.saveWholeNeck(params);
	}

    /**
     * Builds a confirm dialog with optional extra tips and fixed yes and no buttons (pack_bt_yes
     * and pack_bt_no). It keeps the request's last, current and next steps, so the screen stays
     * where it was.
     */
    public DataRow convertToConfirmDefaultVueJsonObj(final DataRow result, final DataRow pdaData, String name,String message, String[] tips) {
        DialogComponent dialog =new ConfirmComponentHandler().build().setName(name).setMessage(message);
        if (null != tips && tips.length > 0) {
            for (String tip : tips) {
                dialog.addTip(tip);
            }
        }
        dialog.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.yes")).setName("pack_bt_yes").setTrigger("click"));
        dialog.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.no")).setName("pack_bt_no").setTrigger("click"));
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setDialogComponent(dialog);
        // The fourth step argument is "none" here, while every other screen in this class passes a
        // step name.
        vo.addStep(PdaUtils.getLastStep(pdaData), PdaUtils.getCurrentStep(pdaData), PdaUtils.getNextStep(pdaData), "none");
        result.setObject("pda_html_vo", vo);
        result.setObject("pda_data", pdaData);
        return result;
    }
    
    /**
     * Builds the screen shown after a save. The base step is scan_lpn or in_mtrl. While the allot
     * is unfinished, bind mode switches to the _last variant and shows the last button. With
     * is_up_mtrl it goes back to bind_to_storeloc instead. Example: is_scan_lpn "y", bind_storeloc
     * "y", no is_up_mtrl and no hd_allot_success gives step scan_lpn_last, last and return
     * buttons, and a success dialog that clears lpn_qrcode.
     */
    private void getPdaHtmlVoByStepScanLpnEnd(DataRow params,DataRow result){
    	PdaHtmlVo vo = new PdaHtmlVo();
		boolean isForBindStoreloc=params.existsAndNotEmpty("bind_storeloc")&&"y".equals(params.getString("bind_storeloc"));
		boolean isScanLpn="y".equals(params.getString("is_scan_lpn"));
		String currentStep=isScanLpn?"scan_lpn":"in_mtrl";
		// An empty hd_allot_success means the allot still has open lines, so the user stays on the
		// scan screen rather than returning to order selection.
		if (params.notExistsOrIsEmpty("hd_allot_success")) {//全调不一定所有数据都拣货完成
			if(isForBindStoreloc){
				currentStep=isScanLpn?"scan_lpn_last":"in_mtrl_last";
				String nextStep = isScanLpn?"scan_lpn_last":"in_mtrl_last";
				boolean isUpMtrl=params.existsAndNotEmpty("is_up_mtrl")&&"y".equals(params.getString("is_up_mtrl"));
				// is_up_mtrl "y" sends the user back to the storeloc scan with only the return
				// button. Its next step is still the _last scan step.
				if(isUpMtrl){//上一步物料为空
					currentStep="bind_to_storeloc";
					vo.addStep("select_mtrl_table", currentStep, nextStep,"select_mtrl_table");
					vo.addShowButtonComponent(new String[] {"returnButton"});
				}else{
					vo.addStep("select_mtrl_table", currentStep, currentStep,"select_mtrl_table");
					vo.addShowButtonComponent(new String[] {"lastButton","returnButton"});
				}
			}else{
				vo.addStep("select_mtrl_table", currentStep, currentStep,"select_mtrl_table");
				vo.addShowButtonComponent(new String[] {"returnButton"});
			}
		}
		//成功弹出框
		this.setSuccessDialogComponent(params,currentStep,vo);
		//选择调拨单数据
		if (params.existsAndNotEmpty("hd_allot_success")) {
			// setSuccessDialogComponent already received the scan step, but in this case it
			// installed the completion dialog that skips to select_allot_code. This line aligns
			// the rendered step with that dialog.
			currentStep="select_allot_code";
			// The cache refresh is skipped here on purpose, since the material table is left
			// behind when the order completes.
			vo.addStep(currentStep, currentStep, "select_mtrl_table",currentStep);
		}else{
			//保存完后刷新上一个选中的物料
			this.setUpdateCacheComponent(params,"wms_allot_mtrl_dt_table",true, vo);
		}
		// The history panel is added in every outcome, both finished and unfinished.
		this.setHistoryInfoComponent(params, vo);
		//Dialog，在此执行回调函数，替换查询条件
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
    }

	/**
	 * 操作历史
	 * 
	 * @param params
	 * @param vo
	 */
	private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		// Builds the last-operation panel from params and fresh lookups. It shows org, allot,
		// destination store and storeloc, then either the pack summary or the picked material with
		// its quantity.
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("web_org_code"), "org_code")
                .addInfo(messageHelper.get("column.allot_code"), params.getString("allot_code"), "allot_code");
		//到货仓库
		DataRow storeParams=DataRowImpl.create();
		storeParams.setString("org_code", params.getString("web_org_code"));
		storeParams.setString("store_code", params.getString("to_store_code"));
		// Reads the destination store row by org and to_store_code so the panel shows both store
		// code and store name.
		DataRow toStoreData=checkHelper.checkData("bs_store", storeParams, 3L);
		historyInfoComponent.addInfo(messageHelper.get("column.store_code"),toStoreData.getString("store_code"),"to_store_code");
		historyInfoComponent.addInfo(messageHelper.get("column.store_name"),toStoreData.getString("store_name"),"to_store_name");
		//到货货位
		String  toStorelocCode="";
		// A destination storeloc is shown only in bind mode. In all other modes the field is added
		// with a blank value, so the panel layout stays the same.
		if(params.existsAndNotEmpty("bind_storeloc")&&"y".equals(params.getString("bind_storeloc"))){
			toStorelocCode=PdaUtils.getStringOrBlank(params, "to_storeloc_code");
		}
		historyInfoComponent.addInfo(messageHelper.get("column.storeloc_code"),toStorelocCode,"to_storeloc_code");
		// In pack mode the panel shows the pack LPN and a text summary of pack_chil_lpn_list in
		// place of one material line.
		boolean isPackLpn=params.existsAndNotEmpty("is_pack_lpn")&&"y".equals(params.getObject("is_pack_lpn"));
		if (isPackLpn) {//历史消息
			historyInfoComponent.addInfo(messageHelper.get("column.pack_lpn"), PdaUtils.getStringOrBlank(params, "lpn"));
			List<DataRowImpl> chilList=(List<DataRowImpl>)params.getObject("pack_chil_lpn_list",List.class);
			final String packInfo =wmsAllotCommonService.getPackChlistStr(chilList);
			historyInfoComponent.addInfo(messageHelper.get("wms.msg.0528"),"","pack_bef");//拣货
			historyInfoComponent.addInfo("",packInfo,"pack_info");//拣货
		}else{
			// Expects the service to have left the picked stock row in params under bs_lpn_stock.
			// Its mtrl_code and org_code select the material row read below.
			DataRow lpnStockDr=params.getObject("bs_lpn_stock",DataRow.class);
			DataRow mtrlParams=DataRowImpl.create();
			mtrlParams.setString("mtrl_code", lpnStockDr.getString("mtrl_code"));
			mtrlParams.setString("org_code", lpnStockDr.getString("org_code"));
			DataRow mtrlRow=checkHelper.checkData("bs_mtrl", mtrlParams, 0L);
			//提示信息拣货
			if(1==mtrlRow.getInt("mg_type")){//lpn 管理
				 historyInfoComponent.addInfo(messageHelper.get("column.lpn"), PdaUtils.getStringOrBlank(params, "lpn"), "lpn");
			}
			 // stripTrailingZeros plus toPlainString gives compact text without exponent notation:
			 // 5.000 becomes "5" and 12.00 becomes "12", not "1.2E+1".
			 historyInfoComponent.addInfo(messageHelper.get("wms.msg.1842"), lpnStockDr.getNumeric("lpn_qty").stripTrailingZeros().toPlainString());//拣货数量
			 historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"),mtrlRow.getString("mtrl_code"),"mtrl_code");//物料编码
		     historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), mtrlRow.getString("mtrl_name"),"mtrl_name");
		     historyInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), PdaUtils.getStringOrBlank(mtrlRow, "mtrl_desc"),"mtrl_desc");
		}
	     vo.addInfoComponent(historyInfoComponent);
	}

    /**
     * Refreshes the material table row the user last chose and rebuilds the scan info from it. The
     * selected row is the first row of the table the client sent in params under tableName. If the
     * re-queried detail table is empty, it returns without adding a cache or scan info.
     */
    private void setUpdateCacheComponent(DataRow params,String tableName,boolean isUpdateInfos,PdaHtmlVo vo){
		DataTable selectTable=params.getObject(tableName, DataTable.class);
		// Assumes the client sent the selected table with at least one row.
		DataRow selectRow =selectTable.get(0);
		
		DataRow mtrlDt=wmsAllotPickMatterService.getWmsAllotMtrlDt(params);
		DataTable dataTable=mtrlDt.getObject("wms_allot_mtrl_dt_table", DataTable.class);
		if(dataTable.isEmpty()){
			return;
		}
		// Rows of the selection and the re-query are matched on these three columns together. A
		// material listed under several lot numbers or SKUs is therefore told apart.
		final String[] compareColumns=new String[]{"mtrl_code","lotno","sku_code"};
		PdaUtils.setUpdateCacheComponent(params, tableName, isUpdateInfos, selectRow, compareColumns, dataTable, vo);
		// Reads the refreshed row back from the cache component that PdaUtils just attached to vo,
		// so the panel shows post-save quantities.
		DataRow selectMtrlDtRow = vo.getCacheComponent().getSelectRow();
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.mtrl_code"), selectMtrlDtRow.getString("mtrl_code"),"mtrl_code");
		scanInfoComponent.addInfo(messageHelper.get("column.allot_lpn_qtys"), selectMtrlDtRow.getString("allot_lpn_qtys"),"allot_lpn_qtys"); //应调拨数量
		// Shown as reserved/unreserved; for example ly_qtys 3 and un_ly_qtys 7 display as "3/7".
		scanInfoComponent.addInfo(messageHelper.get("wms.msg.0544"), selectMtrlDtRow.getString("ly_qtys") + "/" + selectMtrlDtRow.getString("un_ly_qtys"), "lyqtys");//已预占数量（已出区的不含直接出区）
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), selectMtrlDtRow.getString("mtrl_name"),"mtrl_name");
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"),  selectMtrlDtRow.getString("mtrl_desc") ,"mtrl_desc");
		vo.addInfoComponent(scanInfoComponent);
    }
    
    /**
     * 成功提示框
     * @param params
     * @param currentStep
     * @param vo
     */
    private void setSuccessDialogComponent(DataRow params,String currentStep,PdaHtmlVo vo){
    	 // Picks which input the success dialog clears, based on the step it skips back to. For
    	 // example, scan_lpn_last clears lpn_qrcode and in_mtrl clears mtrl_code. Any other step
    	 // gets a blank name.
    	 String defaultClearInputName = "";
         switch (currentStep) {
             case "scan_lpn":
             case "scan_lpn_last":
            	 defaultClearInputName = "lpn_qrcode";
                 break;
             case "in_mtrl":
             case "in_mtrl_last":
            	 defaultClearInputName = "mtrl_code";
            	 break;
             case "bind_to_storeloc":
            	 defaultClearInputName = "to_storeloc_code";
                 break;
             default:
                 break;
         }
        // tempData carries the allot context and mode flags into the next screen. to_storeloc_code
        // is included only when bind_storeloc is "y", so a stale storeloc is not carried into
        // non-bind mode.
        Params tempData =new Params() ;
        tempData.setString("allot_code", params.getString("allot_code"));
        tempData.setString("org_code", params.getString("org_code"));
        tempData.setString("is_scan_lpn", params.getString("is_scan_lpn"));
        tempData.setString("bind_storeloc", params.getString("bind_storeloc"));
        if("y".equals(params.getString("bind_storeloc"))){
        	tempData.setString("to_storeloc_code",params.getString("to_storeloc_code"));
         }
        // Quick success tip that jumps back to currentStep and empties the scan input, ready for
        // the next scan.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setMessage(
                messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                .addClearComponent(new String[]{defaultClearInputName}).setTempData(tempData));
        // When the whole allot is done, a dialog with the formatted completion message is set
        // again. It skips to select_allot_code, clears the allot header fields and runs clear_temp
        // after closing.
        if (params.existsAndNotEmpty("hd_allot_success")) {//提示信息
        	vo.setDialogComponent(new DialogComponentHandler().build().setMessage(
                    messageHelper.getAsFormat("wms.msg.1500", new Object[]{params.getString("allot_code")})).setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("select_allot_code").addClearComponent(new String[]{"allot_code","src_store_code","to_store_code","allot_type"})
                    .setTempData(tempData).setAfterDialogFn("clear_temp"));		
	    }
    }
 
    /**
     * 选择物料
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepSelectMtrlTable(DataRow params, DataRow result) {
        // The rows come from getWmsAllotMtrlDtByPick, which sets max_top to 50 for the query.
        // Every column is registered with "n" except global_id, which is "y".
        TableComponent roMtrlDtTable = new TableComponentHandler().build()
                .setName("wms_allot_mtrl_dt_table")
                .setLabel(messageHelper.get("wms.msg.0506"))
                .addColModel("mtrl_code", "n", null, null)  // 物料编码
                .addColModel("allot_lpn_qtys", "n", null, null)  // 调拨包装数量
                .addColModel("ly_qtys", "n", null, null)
                .addColModel("un_ly_qtys", "n", null, null)
                .addColModel("un_ly_nums", "n", null, null)
                .addColModel("sku_code", "n", null, null)
                .addColModel("sku_name", "n", null, null)
                .addColModel("lotno", "n", null, null)
                .addColModel("mtrl_name", "n", null, null)
                .addColModel("mtrl_desc", "n", null, null)
                .addColModel("global_id", "y", null, null)
				.setUrl("wms/wmsAllotManage/pdaAllot/getWmsAllotMtrlDtByPick");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_mtrl_table";
        // The last step comes from the request, and scan_lpn is the preset next step. The fourth
        // argument is select_allot_code, matching the step this table is reached from.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_allot_code");
        //table
        vo.addTableComponent(roMtrlDtTable);
        // Must come after addStep, because setButtonComponent picks the buttons from the step
        // model's current step.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
    }
 
    /**
     * 绑定到货货位
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStepBindStorelc(DataRow params, DataRow result) {
        // Storeloc scan screen. It has a required to_storeloc_code box, whose enter key submits
        // the next step, and a bind checkbox preset to "y". Its next step depends on the scan
        // mode, so the validated storeloc returns the user to the matching _last scan screen.
        PdaHtmlVo vo = new PdaHtmlVo();
        InputComponent inputComponent  = new TextBoxComponentHandler().build()
                .setFocus("y")
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");
		inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.storeloc_code")}))
		        .setName("to_storeloc_code");
		inputComponent.setRequire("y");
		boolean isScanLpn=params.existsAndNotEmpty("is_scan_lpn")&&"y".equals(params.getString("is_scan_lpn"));//是否扫描LPN绑定货位
		String nextStep=isScanLpn?"scan_lpn_last":"in_mtrl_last";
	    vo.addStep(PdaUtils.getCurrentStep(params), "bind_to_storeloc", nextStep,"select_mtrl_table");
		FormComponent formComponent = new FormComponentHandler().build().setName("storelocBindForm").setScanForm("y")
				.addComponent(inputComponent);
		formComponent.addComponent(new CheckBoxComponentHandler().build().setName("bind_storeloc").setLabel("").setRequire("n")
				.addParams("y", messageHelper.get("wms.msg.0554"), "y"));//附加功能：绑定到货货位
		InfoComponent scanInfoComponent = new InfosComponentHandler().build();
		this.addScanInfo(params, scanInfoComponent);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, "bind_to_storeloc",params);
    }
    
    /**
     * LPN scan screen. It normalizes bind_storeloc in params and drops a stale to_storeloc_code
     * when not binding. It uses scan_lpn, or scan_lpn_last in bind mode, as both current and next
     * step, so each scan resubmits the same step. Unlike the table screens, it sets its visible
     * buttons directly instead of through setButtonComponent.
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result,boolean showLastBt) {
        PdaHtmlVo vo = new PdaHtmlVo();
        InputComponent inputComponent  = new TextBoxComponentHandler().build()
                .setFocus("y")
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");
        inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnqrcode")}))
                .setName("lpn_qrcode");
        inputComponent.setRequire("y");
		boolean isForBindStoreloc=params.existsAndNotEmpty("bind_storeloc")&&"y".equals(params.getString("bind_storeloc"));//附加功能：绑定到货货位
		String  def = isForBindStoreloc?"y":"n";
		// Writes an explicit "y" or "n" back into params, so later steps and the success dialog's
		// tempData never see this flag missing.
		params.setString("bind_storeloc", def);
		if(!isForBindStoreloc&&params.exists("to_storeloc_code")){
			params.remove("to_storeloc_code");//删除到货货位，只是为了前端信息显示
		}
		String nextSetp=isForBindStoreloc?"scan_lpn_last":"scan_lpn";
		vo.addStep(PdaUtils.getCurrentStep(params),nextSetp , nextSetp,"select_mtrl_table");
		FormComponent formComponent = new FormComponentHandler().build().setName("scanLpnForm").setScanForm("y")
				.addComponent(inputComponent);
		formComponent.addComponent(new CheckBoxComponentHandler().build().setName("bind_storeloc").setLabel("").setRequire("n")
				.addParams("y", messageHelper.get("wms.msg.0554"), def));//附加功能：绑定到货货位
		formComponent.addComponent(new CheckBoxComponentHandler().build().setName("is_scan_lpn").setLabel("").setRequire("n")
				.addParams("y", messageHelper.get("wms.msg.0547"),"y").setDefaultValue("y"));//扫描已有LPN
		InfoComponent scanInfoComponent = new InfosComponentHandler().build();
		this.addScanInfo(params, scanInfoComponent);
		if (isForBindStoreloc) {
			//到货货位
			scanInfoComponent.addInfo(messageHelper.get("column.storeloc_code"),params.getString("to_storeloc_code"),"to_storeloc_code");
		}
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// The last button appears only when the caller asks for it and bind mode is on. Example:
		// arriving from bind_to_storeloc with bind_storeloc "y" shows return and last.
		if (showLastBt&&isForBindStoreloc) {
			vo.addShowButtonComponent(new String[] {"returnButton","lastButton"});
		} else {
			vo.addShowButtonComponent(new String[] {"returnButton"});
		}
        PdaUtils.convertToStepVueJsonObj(result, vo, nextSetp, params);
    }
    
    /**
     * Fills the shared scan panel from the allot row stored in params under wms_allot and from a
     * fresh read of the selected material line. wms_allot must already be in params.
     */
    private void addScanInfo(DataRow params, InfoComponent scanInfoComponent) {
    	// The material permission flag is lifted only for this lookup and then set back to "y".
    	// The flag stays in place for the rest of the request.
    	params.remove("is_check_user_mtrl_power_allot");//验证物料商品的权限
		DataRow selectMtrlDtRow = wmsAllotPickMatterService.getNewSelectAllotMtrl(params);
		params.setString("is_check_user_mtrl_power_allot", "y");//验证物料商品的权限
		
		DataRow allotRowDto = params.getObject("wms_allot",DataRow.class);
        scanInfoComponent.setLabel("").setName("scanInfo")
        .addInfo(messageHelper.get("column.org_code"), allotRowDto.getString("to_org_code"))//物流公司
        .addInfo(messageHelper.get("column.allot_code"), allotRowDto.getString("allot_code"))//调拨单号
        .addInfo(messageHelper.get("column.src_store_code"), allotRowDto.getString("src_store_code"))//发货仓库
        .addInfo(messageHelper.get("column.src_store_name"), allotRowDto.getString("src_store_name"))
        .addInfo(messageHelper.get("column.to_store_code"), allotRowDto.getString("to_store_code"))//到货仓库
        .addInfo(messageHelper.get("column.to_store_name"), allotRowDto.getString("to_store_name"));
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectMtrlDtRow.getString("mtrl_code"),"mtrl_code");//物料
		scanInfoComponent.addInfo(messageHelper.get("column.allot_lpn_qtys"), selectMtrlDtRow.getString("allot_lpn_qtys"),"allot_lpn_qtys");//调拨数量
		scanInfoComponent.addInfo(messageHelper.get("wms.msg.0544"), selectMtrlDtRow.getString("ly_qtys") + "/" + selectMtrlDtRow.getString("un_ly_qtys"), "lyqtys");//已预占数量（已出区的不含直接出区）
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), selectMtrlDtRow.getString("mtrl_name"),"mtrl_name");
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"),  selectMtrlDtRow.getString("mtrl_desc") ,"mtrl_desc");
    }
    
    /**
     * Material scan screen, mirroring the LPN scan screen. It uses the mtrl_code input, the
     * in_mtrl and in_mtrl_last steps, and an is_scan_lpn box preset to "n". It normalizes
     * bind_storeloc and to_storeloc_code in the same way.
     */
    private void getPdaHtmlVoByStepScanMtrl(DataRow params, DataRow result,Boolean showLastBt) {
        PdaHtmlVo vo = new PdaHtmlVo();
        InputComponent inputComponent  = new TextBoxComponentHandler().build()
                .setFocus("y")
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");
        inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.mtrl_code")}))
                .setName("mtrl_code");
        inputComponent.setRequire("y");
	    boolean isForBindStoreloc=params.existsAndNotEmpty("bind_storeloc")&&"y".equals(params.getString("bind_storeloc"));//附加功能：绑定到货货位
		String  def = isForBindStoreloc?"y":"n";
		params.setString("bind_storeloc" ,def);
		if(!isForBindStoreloc&&params.exists("to_storeloc_code")){
			params.remove("to_storeloc_code");//删除到货货位，只是为了前端信息显示
		}
		// Bind mode uses in_mtrl_last, so a later save keeps the user in bind mode through
		// getPdaHtmlVoByStepScanLpnEnd.
		String currteStep=isForBindStoreloc?"in_mtrl_last":"in_mtrl";
	    vo.addStep(PdaUtils.getCurrentStep(params),currteStep , currteStep,"select_mtrl_table");
		FormComponent formComponent = new FormComponentHandler().build().setName("scanMtrlForm").setScanForm("y")
				.addComponent(inputComponent);
		formComponent.addComponent(new CheckBoxComponentHandler().build().setName("bind_storeloc").setLabel("").setRequire("n")
				.addParams("y", messageHelper.get("wms.msg.0554"), def).setDefaultValue(def));//附加功能：绑定到货货位
		formComponent.addComponent(new CheckBoxComponentHandler().build().setName("is_scan_lpn").setLabel("").setRequire("n")
				.addParams("y", messageHelper.get("wms.msg.0547"),"n"));//扫描已有LPN
		InfoComponent scanInfoComponent = new InfosComponentHandler().build();
		this.addScanInfo(params, scanInfoComponent);
		if (isForBindStoreloc) {
			//到货货位
            scanInfoComponent.addInfo(messageHelper.get("column.storeloc_code"), params.getString("to_storeloc_code"), "to_storeloc_code");
		}
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		if (showLastBt&&isForBindStoreloc) {
			vo.addShowButtonComponent(new String[] {"returnButton","lastButton"});
		} else {
			vo.addShowButtonComponent(new String[] {"returnButton"});
		}
        PdaUtils.convertToStepVueJsonObj(result, vo, currteStep, params);
    }
    
    /**
     * 开始
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // First screen of the flow. It has an org selector defaulted from the user's authority, an
        // allot selector, a read-only allot type combobox with values 1 and 2, and source and
        // destination store spans. A text box lets the user find an allot by scanning an LPN. The
        // clear component empties that box after use.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("pdaform").setScanForm("n")
			        .addComponent(new SelectorBoxComponentHandler().build()
			                .setLabel(messageHelper.get("column.org_code"))
			                .setName("org_code")
			                .setDefaultValue( authorityHelper.getDefOrgCode("select"))
			                .setSelectorCode("ims_org"))
			        .addComponent(new SelectorBoxComponentHandler().build()
			                .setLabel(messageHelper.get("column.allot_code"))
			                .setName("allot_code")
			                .setSelectorCode("wms_allot_pda_pick_matter"))
			        .addComponent(new ComboxComponentHandler().build().setBaseData("combox", messageHelper.get("column.allot_type"), "allot_type")
		    				.addParams(1, messageHelper.get("allot_type.1")).addParams(2, messageHelper.get("allot_type.2")).setValueType("n").setReadonly("y").setRequire("y"))
			        .addComponent(new SpanComponentHandler().build().setBaseData("span", messageHelper.get("column.src_store_code"), "src_store_code").setRequire("y"))//发货仓库
			        .addComponent(new SpanComponentHandler().build().setBaseData("span", messageHelper.get("column.to_store_code"), "to_store_code").setRequire("y"))//到货仓库
		    		//扫描lpn查找调拨单
			        .addComponent(new TextBoxComponentHandler().build()
		    				 .setLabel(messageHelper.get("wms.msg.0505"))
		 		    		 .setName("scan_lpn_find_allot_code")
		 		    		 .setRequire("n")
		 		    		 .setTrigger("enter")
		 		    		 .setFocus("y"))
			        .addClearComponent(new String[]{"scan_lpn_find_allot_code"});
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_allot_code";
        String nextStep = "select_mtrl_table";
        // select_allot_code serves as last, current and fourth step, and select_mtrl_table is the
        // next step.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
    }

    /**
     * Chooses the visible buttons from the step model's current step. The select_allot_code case
     * registers the full button set, mostly hidden, with only nextButton visible. The other cases
     * only name which of those buttons to show.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_allot_code":
				vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("select_allot_code").setHide("y")
						 .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_allot_code"))
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))//上一步  
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))//返回  
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton") .setHide("n"))//下一步
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip")).setName("skipButton").setHide("y"))//跳过
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0553")).setHide("y").setName("whole_neck").setTrigger("click"))
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.1843")).setHide("y").setName("start_pick_bt").setTrigger("click")
								.setAfterToolBtnFn("submitNextStep"))//开始拣货
						.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.ok")).setName("okButton").setHide("y")
								.setTrigger("click").setAfterToolBtnFn("submitNextStep"));//确定
                break;
            case "select_mtrl_table":
            	// whole_neck is offered only when the user may access the confirm URL for the
            	// chosen org.
            	boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));//含确认按钮是否有权限
            	if (authorBool) {
            		vo.addShowButtonComponent(new String[] {"select_allot_code","refreshButton","whole_neck","nextButton"});
            	} else {
            		vo.addShowButtonComponent(new String[] {"select_allot_code","refreshButton","nextButton"});
            	}
                break;
            case "bind_to_storeloc":
            case "scan_lpn":
            case "in_mtrl":
                vo.addShowButtonComponent(new String[]{"returnButton"});
	             break;
	        // The stock table screen shows last and ok. ok submits the chosen row as
	        // select_stock_mtrl_table, which saves it.
	        case "select_stock_mtrl_table"://选择放入暂存区
	        	 vo.addShowButtonComponent(new String[]{"lastButton","okButton"});
	        	 break;
            default:
                break;
        }

    }
    
    /**
     * 放入暂存区table
     * @param params
     * @param result
     */
    private void getPdaHtmlVoToStepStockMtrlTable(DataRow params, DataRow result) {
        // Lists the stock rows for the scanned material from getWmsAllotMtrlDsByPick. lpn_id is
        // registered with "y" and every other column with "n". Submitting a row runs the check and
        // save in the select_stock_mtrl_table branch, with in_mtrl as the next step.
        TableComponent stockMtrlDtTable = new TableComponentHandler().build()
                .setName("wms_stock_mtrl_ds_table")
                .setLabel(messageHelper.get("wms.msg.0551"))
                .addColModel("mtrl_code", "n", null, null)  // 物料编码
                .addColModel("un_ly_qtys", "n", null, null)
                .addColModel("allot_time", "n", null, null)
                .addColModel("lpn_id", "y", null, null)
				.setUrl("wms/wmsAllotManage/pdaAllot/getWmsAllotMtrlDsByPick");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep ="select_stock_mtrl_table";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "in_mtrl","select_mtrl_table");
        //table
        vo.addTableComponent(stockMtrlDtTable);
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
    }


}
