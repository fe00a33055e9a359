/*
 * Builds the PDA screens for first-time SMT issue worked by LPN, filling in a shared by-LPN flow
 * through overridden hooks for the service, lock-thread service, URLs, compare keys and data
 * queries. The selection table and info panel show location and first-issue quantities. After each
 * scan the end dialog returns to scan_lpn and may drop finished machine and position rows. The
 * show_all, pos_fbl_cmp and pos_fbl_cmp_old flags in params decide which rows are dropped. When
 * the table is cleared, a second dialog either moves a grouped order set (mo_grp) on to its next
 * order or clears fields so the user can pick again.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSmtFirstByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadBySmtMoMpForFirstService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/** 贴片生产首拌的按LPN视图包装类
*/
public class WmsPdaMoMpForSmtFirstByLpnVoService extends BaseWmsPdaMoMpForSmtByLpnVoService {
	/**
	 * Issue service used by getBaseWmsMpService and, through it, by getMpMnMtrlDtTableForThird.
	 */
	@Autowired
	private WmsMoMpForSmtFirstByLpnService wmsMoMpForSmtFirstByLpnService;
	
	@Autowired
	private WmsLockLpnRecThreadBySmtMoMpForFirstService wmsLockLpnRecThreadBySmtMoMpForFirstService;
	
	@Override
	protected WmsMoMpForSmtFirstByLpnService getBaseWmsMpService() {
		return wmsMoMpForSmtFirstByLpnService;
	}
	
	@Override
	protected WmsLockLpnRecThreadBySmtMoMpForFirstService getWmsLockLpnRecThreadInterface() {
		return wmsLockLpnRecThreadBySmtMoMpForFirstService;
	}
	
	@Override
	protected String getMpMnMtrlDtTableUrl(){
		return "/wms/wmsMoMpManage/pdaMoMpForSmtFirst/getMpMnMtrlDt";
	}
	
	@Override
	protected String getRecommendDtTableUrl() {
		return "/wms/wmsMoMpManage/pdaMoMpForSmtFirst/getRecommendDt";
	}
	
	@Override
	protected String getMpLpnStockDtTableUrl() {
		return "/wms/wmsMoMpManage/pdaMoMpForSmtFirst/getMpLpnStockDt";
	}
	
	@Override
	protected String getMpInfoUrl() {
		return "wms/wmsMoMpManage/pdaMoMpForSmtFirst/getMpInfos";
	}
	
	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params,TableComponent tableComponent, FormComponent formComponent){
		formComponent
		.addComponent(new CheckBoxComponentHandler().build()//显示全部
				.setLabel("")
				.setName("show_all")
				.setTrigger("click")
				.addParams("y",messageHelper.get("wms.msg.0589"))
		);
		// Column order in the material selection table; first_loc_mn_qty, sku_code, lotno and
		// pos_seq get "y" in the flag slot while the rest get "n".
		tableComponent
		.addColModel("dev_code","n",null,null)
		.addColModel("sub_code","n",null,null)
		.addColModel("pos_code","n",null,null)
		.addColModel("mtrl_code","n",null,null)
		.addColModel("main_code","n",null,null)
		.addColModel("mn_qty","n",null,null,messageHelper.get("wms.msg.0590"))
		.addColModel("total_mn_qty","n",null,null,messageHelper.get("wms.msg.0591"))
		.addColModel("total_loc_mn_qty","n",null,null,messageHelper.get("wms.msg.0592"))
		.addColModel("total_loc_out_qty","n",null,null,messageHelper.get("wms.msg.0593"))
		.addColModel("first_loc_mn_qty","y",null,null,messageHelper.get("wms.msg.0577"))
		.addColModel("storeloc_code","n",null,null)
		.addColModel("mtrl_name","n",null,null)
		.addColModel("mtrl_desc","n",null,null)
		.addColModel("dosage","n",null,null)
		.addColModel("sku_code","y",null,null)
		.addColModel("lotno","y",null,null)
		.addColModel("pos_seq","y",null,null)
		.setNullTableNotToNext("y")
		.setUrl(getMpMnMtrlDtTableUrl());
	}
	
	@Override
	protected void addMpInfoBefore(DataRow params,InfoComponent scanInfoComponent){
		addInfo(scanInfoComponent, params, "org_code");
		DataRow selectRow=getSelectTableRow(params);
		scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), selectRow.getString("mo_code"),"mo_code");
		// The split-model info comes right after the order row and before the machine and position
		// row.
		addSeqLpnSplitModelInfo(params,scanInfoComponent);
		scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",messageHelper.get("machine_type.0"), messageHelper.get("column.pos_code")), messageHelper.getAsFormat("common.ui.pda.oneandother",selectRow.getString("dev_code"),selectRow.getString("pos_code")),"dev_and_pos_code");
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), selectRow.getString("mtrl_code"),"mtrl_code");
		updateInfoForMpAndSubQty(params, scanInfoComponent);
		// Placed after updateInfoForMpAndSubQty so the location totals appear last; both values
		// come straight from the selected table row.
		scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",messageHelper.get("wms.msg.1285"),messageHelper.get("wms.msg.0577")),messageHelper.getAsFormat("common.ui.pda.oneandother",selectRow.getNumeric("total_loc_mn_qty"),selectRow.getNumeric("first_loc_mn_qty")), "pos_mn_and_low_qty");
	}
	
	@Override
	protected void getPdaHtmlVoByEnd(DataRow params,DataRow result){
		// With show_all set, the older flag pos_fbl_cmp_old decides the skip; otherwise
		// pos_fbl_cmp does, and only the value "y" enables it.
		boolean isSkip=false;
		if(isShowAllOneMp(params)) {
			isSkip="y".equals(params.getString("pos_fbl_cmp_old"));
		}else {
			isSkip="y".equals(params.getString("pos_fbl_cmp"));
		}
		PdaHtmlVo vo=new PdaHtmlVo();
		String currentStep="scan_lpn";
		vo.addStep("select_mtrl_table",currentStep,currentStep,"select_mtrl_table");
		vo.setDialogComponent(new DialogComponentHandler().build()
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep)
				.addClearComponent(new String[]{"lpn_qrcode"}));
		// When show_all and mo_grp are both set, the grouped-order helper sets the skip instead,
		// and isSkip is cleared so the generic skip below does not replace it.
		if(isSkip&&isShowAllOneMp(params)&&params.existsAndNotEmpty("mo_grp")){
			setSkipComponentForFirstMpByOneMpAndMoGrp(params,vo);
			//显示全部且工单合并时使用上面的跳转设置，不再走下面的跳过逻辑
			isSkip=false;
		}
		//处理全部齐料时，跳过机台位置行
		if(isSkip) {
			DataRow selectRow=getSelectTableRow(params);
			// For pos_type 2 the rows removed match on order, machine and main_code only, so every
			// position of that machine goes; any other type also matches sub_code and pos_code, so
			// only the one position goes.
			if(2==selectRow.getInt("pos_type")) {
				vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table").addPrimaryKeys("mo_code","dev_code","main_code"));
			}else {
				vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table").addPrimaryKeys("mo_code","dev_code","sub_code","pos_code","main_code"));
			}
		}
		setHistoryInfoComponent(params, vo);
		
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	@Override
	protected String[] getFirstMpMoCompareStr() {
		// Keys that identify one order location row, from order through main_code to material.
		return new String[]{"mo_code","dev_code","sub_code","pos_code","main_code","mtrl_code"};
	}
	
	@Override
	protected DataTable getMpMnMtrlDtTableForThird(DataRow params){
		// Forwards straight to the issue service with the same params.
		return getBaseWmsMpService().getMpMnMtrlDtTableForThird(params);
	}
	
	@Override
	protected DataTable getFirstMpMoMtrllocDtTable(DataRow params) {
		// Reads every location row of one order; org_code and mo_code must be present in params as
		// named parameters.
		String sql="select mo_code ,org_code ,wp_code ,dev_code ,sub_code ,pos_code ,main_code ,mtrl_code \n"
				+ "from bs_mo_mtrlloc \n"
				+ "where org_code=:org_code and mo_code=:mo_code ";
		return masterDaoHelper.select(sql, params);
	}
	
	/**
	 * True only when show_all is exactly "y"; a missing value is read as blank and gives false.
	 */
	private boolean isShowAllOneMp(DataRow params) {
		if("y".equals(getStringOrDefaultBlank(params, "show_all"))) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void getPdaHtmlVoByStepTableClear(DataRow params,DataRow result){
		PdaHtmlVo vo=new PdaHtmlVo();
		String currentStep="select_bill";
		// After the table is cleared the flow goes back to select_bill.
		vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
		//工单合并且未录入机台、位置、仓库、子库，且非返工上料时，按下一张工单处理
		boolean isSkipToNextMo=false;
		// A missing is_rework_mp counts as "n", so only an explicit non-"n" value marks rework
		// issue and blocks the move to the next order.
		if(params.existsAndNotEmpty("mo_grp")&&params.notExistsOrIsEmpty("dev_code")&&params.notExistsOrIsEmpty("sub_code")&&params.notExistsOrIsEmpty("store_code")&&params.notExistsOrIsEmpty("storesub_code")&&"n".equals(DataRowUtils.getStringOrDef(params,"is_rework_mp","n"))) {
			isSkipToNextMo=true;
		}
		if(isSkipToNextMo) {
			//如果检查到工单合并且存在没有进料的工单需要提示用户是否继续进料
			String confirmCode="wms.msg.1303";
			// Looks up the next order in the group before confirm_next_mo is checked, passing
			// message code 1303.
			String nextMoCode=getMoGrpNextMo(params, confirmCode);
			// Only when confirm_next_mo is present does this branch answer and return early;
			// otherwise the normal clear dialog below is built.
			if(params.existsAndNotEmpty("confirm_next_mo")) {
				//需要区分取到了和没有取到下一张工单的情况
				if(StringUtils.isNotBlank(nextMoCode)) {
					String successMsg=messageHelper.getAsFormat("wms.msg.1304", nextMoCode);
					//存在下一张工单，弹框确定后跳转到下一张工单上料
					Params tempData=new Params();
					tempData.setString("next_mo_code", nextMoCode);
					tempData.setString("stop_step_name", "scan_lpn");
					vo.setDialogComponent(new DialogComponentHandler().build()
							.setMessage(successMsg)
							.setAfterToolBtnFn("skipToStep")
							.setSkipToStep(currentStep)
							.setAfterDialogFn("skip_to_next_mo_mp")
							.setTempData(tempData)
					);
				}else {
					//后续没有需要上料的工单了，可以点击确定按钮退出上料了
					String successMsg=messageHelper.getAsFormat("wms.msg.1305");
					vo.setDialogComponent(new DialogComponentHandler().build()
							.setMessage(successMsg)
							.setAfterToolBtnFn("skipToStep")
							.setSkipToStep(currentStep)
							.addClearComponent(new String[]{"mo_code"})
					);
				}
				PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
				return;
			}
		}
		DialogComponent dialogComponent=new DialogComponentHandler().build()
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep);
		
		String successMsg="";
		// Choice of message and cleared field: machine and sub code present clears sub_code;
		// machine alone clears dev_code; anything else, including a sub code without a machine,
		// clears mo_code.
		if(params.existsAndNotEmpty("dev_code")&&params.existsAndNotEmpty("sub_code")) {
			successMsg=messageHelper.getAsFormat("wms.msg.1300", params.getString("mo_code"),params.getString("dev_code"),params.getString("sub_code"));
			dialogComponent.addClearComponent(new String[]{"sub_code"});
			// Loads the bs_mo row for the order; when its mo_mp_stat is 2, mo_code is cleared as
			// well.
			DataRow bsMoRow=checkHelper.checkData("bs_mo", params, 1L);
			if(2==bsMoRow.getInt("mo_mp_stat")) {
				dialogComponent.addClearComponent(new String[]{"mo_code"});
			}
		}else if(params.existsAndNotEmpty("dev_code")&&params.notExistsOrIsEmpty("sub_code")) {
			successMsg=messageHelper.getAsFormat("wms.msg.1301", params.getString("mo_code"),params.getString("dev_code"));
			dialogComponent.addClearComponent(new String[]{"dev_code"});
			DataRow bsMoRow=checkHelper.checkData("bs_mo", params, 1L);
			if(2==bsMoRow.getInt("mo_mp_stat")) {
				dialogComponent.addClearComponent(new String[]{"mo_code"});
			}
		}else {
			successMsg=messageHelper.getAsFormat("wms.msg.1302", params.getString("mo_code"));
			dialogComponent.addClearComponent(new String[]{"mo_code"});
		}
		dialogComponent.setMessage(successMsg);
		vo.setDialogComponent(dialogComponent);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	@Override
	protected boolean isAddSeqLpnSplitModel() {
		return true;
	}
}
