/*
 * Builds the PDA screens for SMT replenishment issue worked by material, filling in a shared
 * by-material flow through overridden hooks. The hooks supply the issue service, the LPN
 * lock-thread service, the compare types, the table columns and the backend URLs for the tables
 * and the info panel. The screen-building hooks set up the start form, the material selection
 * table, the scan info panel and the dialog shown after each successful scan. addMpInfoBefore ends
 * by calling updateInfoForMpAndSubQty, which asks the SMT count service for order totals and shows
 * issued quantity beside the remaining or excess amount.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSmtDiffByMtrlService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMoCountService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadBySmtMoMpForDiffService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** 贴片生产领料(领补料)按物料的视图包装类
*/
public class WmsPdaMoMpForSmtDiffByMtrlVoService extends BaseWmsPdaMoMpForSmtByMtrlVoService {

	/**
	 * Issue service handed out by getBaseWmsMpService, so the shared flow runs against the
	 * replenishment by-material logic.
	 */
	@Autowired
	private WmsMoMpForSmtDiffByMtrlService wmsMoMpForSmtDiffByMtrlService;
	
	/**
	 * Lock-thread service for replenishment issue, exposed through
	 * getWmsLockLpnRecThreadInterface.
	 */
	@Autowired
	private WmsLockLpnRecThreadBySmtMoMpForDiffService wmsLockLpnRecThreadBySmtMoMpForDiffService;
	
	/**
	 * Used only by updateInfoForMpAndSubQty to compute the order's total required and issued
	 * quantities for the selected row.
	 */
	@Autowired
	private WmsSmtMoCountService wmsSmtMoCountService;
	
	@Override
	protected WmsMoMpForSmtDiffByMtrlService getBaseWmsMpService() {
		return wmsMoMpForSmtDiffByMtrlService;
	}
	
	@Override
    protected List<Integer> getCompareMgType(){
        // Arrays.asList gives a fixed-size list, so callers can read these two types but cannot
        // add or remove entries.
        return Arrays.asList(2,3);
    }
	
	@Override
	protected WmsLockLpnRecThreadBySmtMoMpForDiffService getWmsLockLpnRecThreadInterface() {
		return wmsLockLpnRecThreadBySmtMoMpForDiffService;
	}
	@Override
	protected String[] getRecommendDtTableColumns() {
		// Order of the names sets the order of the recommendation table's columns, starting with
		// mtrl_code and lpn_qty.
		return new String[]{"mtrl_code","lpn_qty","sku_code","sku_name","lotno","store_code","storesub_code","storerack_code","storeloc_code","mtrl_name","mtrl_desc"};
	}
	
	@Override
	protected String getMpMnMtrlDtTableUrl(){
		return "/wms/wmsMoMpManage/pdaMoMpForSmtDiff/getMpMnMtrlDtByMtrl";
	}
	
	@Override
	protected String getMpInfoUrl(){
		return "wms/wmsMoMpManage/pdaMoMpForSmtDiff/getMpInfosByMtrl";
	}
	@Override
	protected String getRecommendDtTableUrl() {
		return "wms/wmsMoMpManage/pdaMoMpForSmtDiff/getRecommendDt";
	}
	
	@Override
	protected String getMpLpnStockDtTableUrl() {
		return "wms/wmsMoMpManage/pdaMoMpForSmtDiff/getMpLpnStockDtByMtrl";
	}
	
	/* **************************** 获取物料相关的pdaHtmlVo ****************************** */
	@Override
	protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent){
		// Start form fields in display order; org_code defaults to the user's default org, and
		// only store_code takes its required setting from a hook rather than a fixed value.
		formComponent
		.addComponent(new SelectorBoxComponentHandler().build()//厂区
				.setLabel(messageHelper.getColumn("org_code"))
				.setName("org_code")
				.setDefaultValue(authorityHelper.getDefOrgCode("select"))
				.setSelectorCode("ims_org")
		)
		.addComponent(new SelectorBoxComponentHandler().build()//生产线
				.setLabel(messageHelper.getColumn("pl_code"))
				.setName("pl_code")
				.setSelectorCode("bs_pl")
				.setRequire("n")
		)
		.addComponent(new CheckBoxComponentHandler().build()//物料是否上料
				.setLabel(messageHelper.getColumn("mtrl_mp_stat"))
				.setName("show_mtrl_mp_stat")
				.setRequire("y")
				.addParams(0, columnMapHelper.getColumnValueName("mtrl_mp_stat", 0), "y")
				.addParams(1, columnMapHelper.getColumnValueName("mtrl_mp_stat", 1), "y")
				.addParams(2, columnMapHelper.getColumnValueName("mtrl_mp_stat", 2))
				.addParams(3, columnMapHelper.getColumnValueName("mtrl_mp_stat", 3), "y")
		)
		.addComponent(new SelectorBoxComponentHandler().build()//生产订单
				.setLabel(messageHelper.getColumn("mo_code"))
				.setName("mo_code")
				.setSelectorCode("vi_bs_mo_smt")
		)
		.addComponent(new SelectorBoxComponentHandler().build()//机台编号
				.setLabel(messageHelper.getColumn("dev_code"))
				.setName("dev_code")
				.setSelectorCode("bs_dev")
				.setRequire("n")
		)
		.addComponent(new ComboxComponentHandler().build()//位置编号
				.setLabel(messageHelper.getColumn("sub_code"))
				.setName("sub_code")
				.setRequire("n")
		)
		.addComponent(new SelectorBoxComponentHandler().build()//仓库编号
				.setLabel(messageHelper.getColumn("store_code"))
				.setName("store_code")
				.setSelectorCode("bs_mn_store_code")
				.setRequire(getPdaHtmlVoByStartStepBeforeForStoreRequire())
				.setDesc(messageHelper.get("wms.msg.0470"))
		)
		.addComponent(new SelectorBoxComponentHandler().build()//子库编号
				.setLabel(messageHelper.getColumn("storesub_code"))
				.setName("storesub_code")
				.setSelectorCode("bs_storesub")
				.setRequire("n")
				.setDesc(messageHelper.get("wms.msg.0471"))
		)
		.addComponent(new ComboxComponentHandler().build()//出库路由
				.setLabel(messageHelper.getColumn("ob_rute"))
				.setName("ob_rute")
				.setRequire("n")
				.addParams("mtrl_code",messageHelper.getColumn("mtrl_code"),"y")
				.addParams("pos_code",messageHelper.getColumn("pos_code"))
				.addParams("storeloc_code",messageHelper.getColumn("storeloc_code"))
		);
	}
	
	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params,TableComponent tableComponent, FormComponent formComponent){
		formComponent
			.addComponent(new CheckBoxComponentHandler().build()//是否上料已完成
					.setLabel("")
					.setName("show_uncomple")
					.setTrigger("click")
					.addParams("y",messageHelper.get("wms.msg.0780"))
			);
		// The merge columns get "n" in the same flag slot where main_code and sku_code get "y"
		// only when a non-empty mo_grp is present; with no mo_grp they get "y" as well.
		String hideMergeFlag=params.existsAndNotEmpty("mo_grp")?"n":"y";
		// The row key is main_code alone, so every row in the loaded table needs a distinct
		// main_code.
		tableComponent
			.addColModel("mo_code","n",null,null)
			.addColModel("dev_code","n",null,null)
			.addColModel("sub_code","n",null,null)
			.addColModel("pos_code","n",null,null)
			.addColModel("mtrl_code","n",null,null)
			.addColModel("main_code","y",null,null)
			.addColModel("dosage","n",null,null)
			.addColModel("needqty","n",null,null,messageHelper.get("wms.msg.0590"))
			.addColModel("mp_qty","n",null,null,messageHelper.get("wms.msg.0776"))
			.addColModel("needqty_s","n",null,null,messageHelper.get("wms.msg.0591"))
			.addColModel("mp_qty_s","n",null,null,messageHelper.get("wms.msg.0777"))
			.addColModel("merge_needqty",hideMergeFlag,null,null,messageHelper.get("wms.msg.0778"))
			.addColModel("merge_mp_qty",hideMergeFlag,null,null,messageHelper.get("wms.msg.0779"))
			.addColModel("storeloc_code","n",null,null)
			.addColModel("mtrl_name","n",null,null)
			.addColModel("mtrl_desc","n",null,null)
			.addColModel("sku_code","y",null,null)
			.setNullTableNotToNext("n")//允许表格没有数据进入下一步
			.addPrimaryKeys("main_code")
			.setUrl(getMpMnMtrlDtTableUrl());
	}
	
	@Override
	protected void getPdaHtmlVoByEnd(DataRow params,DataRow result){
		// After a successful scan, the dialog's button returns to scan_code and clears the scanned
		// value, ready for the next code.
		PdaHtmlVo vo=new PdaHtmlVo();
		String currentStep="scan_code";
		vo.addStep("select_mtrl_table",currentStep,currentStep,"select_mtrl_table");
		DialogComponent diaLogComponent=new DialogComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep)
				.addClearComponent(new String[]{"scan_code"});
		//当前扫描的物料已上料时，弹框后执行确认保持上料
		if("y".equals(params.getString("cur_mtrl_mp_stat"))){
			diaLogComponent.setAfterDialogFn("confirm_keep_mp");
		}
		vo.setDialogComponent(diaLogComponent);
		// Adds the history panel to the same vo before it is converted, so it goes out in the same
		// response.
		setHistoryInfoComponent(params, vo);
		
		// Writes the finished vo into result as the step's output.
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	@Override
	protected void addMpInfoBefore(DataRow params,InfoComponent scanInfoComponent){
		addInfo(scanInfoComponent, params, "org_code");
		// Info rows appear in the order they are added: org, order, machine with position,
		// material, then quantities.
		DataRow selectRow=getSelectTableRow(params);
		scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), selectRow.getString("mo_code"),"mo_code");
		// Machine and position share one row; both label and value are joined with the common
		// "oneandother" format.
		scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",messageHelper.get("machine_type.0"), messageHelper.get("column.pos_code")), messageHelper.getAsFormat("common.ui.pda.oneandother",selectRow.getString("dev_code"),selectRow.getString("pos_code")),"dev_and_pos_code");
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"),"mtrl_code");
		updateInfoForMpAndSubQty(params, scanInfoComponent);
	}
	
	@Override
	protected DataRow updateInfoForMpAndSubQty(DataRow params,InfoComponent scanInfoComponent){
		// Reads the totals for the selected row and adds one quantity info row; it returns the
		// count row so callers can reuse the totals.
		DataRow selectRow=getSelectTableRow(params);
		DataRow checkRow=DataRowImpl.create();
		// The count service gets a fresh row holding the selected row's entries, not the selected
		// row itself.
		checkRow.addAll(selectRow);
		DataRow countRow=wmsSmtMoCountService.calcMoMtrlMaxNeedMpQty(checkRow);
		// Missing totals count as zero, so a row with no counts shows 0 and 0 instead of failing.
		BigDecimal totalMnQty=getNumberOrDefaultZero(countRow, "total_mtrl_mn_qty");
		BigDecimal totalMpQty=getNumberOrDefaultZero(countRow, "total_mtrl_out_qty");
		// Example: required 100 and issued 60 shows 60 and 40 still to issue under label 0476;
		// equal totals also take this branch and show a remainder of 0.
		if(NumberUtils.greaterEqual(totalMnQty, totalMpQty)) {
			scanInfoComponent.addInfo(	
					messageHelper.getAsFormat("common.ui.pda.oneandother",messageHelper.get("wms.msg.0576"),messageHelper.get("wms.msg.0476")), 
					messageHelper.getAsFormat("common.ui.pda.oneandother",totalMpQty,totalMnQty.subtract(totalMpQty)),
					"mp_and_sub_qty");
		}else {
			// Example: required 100 and issued 120 shows 120 and an excess of 20 under label 0477,
			// so the second value is never negative.
			scanInfoComponent.addInfo(	
					messageHelper.getAsFormat("common.ui.pda.oneandother",messageHelper.get("wms.msg.0576"),messageHelper.get("wms.msg.0477")), 
					messageHelper.getAsFormat("common.ui.pda.oneandother",totalMpQty,totalMpQty.subtract(totalMnQty)),
					"mp_and_sub_qty");
		}
		return countRow;
	}
}
