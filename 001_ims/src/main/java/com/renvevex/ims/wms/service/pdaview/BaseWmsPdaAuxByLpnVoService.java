/*
 * Builds the PDA screens for a flow that works on a wms_aux_code bill by overriding hooks of
 * BaseWmsPdaMoMpByLpnVoService. The start step gets a form with these fields: org, a wms_aux_code
 * selector, a mo_code span, store and storesub selectors, and an ob_rute combo; subclasses reuse
 * this form through getPdaHtmlVoByStartStepBeforeBase. After the split and select out-quantity
 * scan steps, the parent builds the view first, and then mtrl_name and mtrl_desc from bs_mtrl are
 * appended to its "scanInfo" component. The history panel is filled from the "final_" values in
 * params plus a bs_mtrl lookup keyed by org_code and final_mtrl_code.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

public class BaseWmsPdaAuxByLpnVoService extends BaseWmsPdaMoMpByLpnVoService{

	@Override
	protected String getOutQtyColumnMsg() {
		return messageHelper.get("wms.msg.0416");
	}

	@Override
	protected String[] getRecommendDtTableColumns() {
		// Column list and order for the recommended detail table; the by-material subclasses
		// return the same list without "lpn".
		return new String[] {"mtrl_code","lpn","lpn_qty","storeloc_code","storerack_code","storesub_code","store_code","lotno","sku_code","sku_name","mtrl_name","mtrl_desc"};
	}

	@Override
	protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
		getPdaHtmlVoByStartStepBeforeBase(formComponent);
	}

	/**
	 * Kept apart from the override so subclasses can build this same start form directly, as both
	 * by-material variants do.
	 */
	protected void getPdaHtmlVoByStartStepBeforeBase(FormComponent formComponent) {
		
		// Focus starts on the wms_aux_code selector. Whether store is required comes from
		// getPdaHtmlVoByStartStepBeforeForStoreRequire, which the by-material subclasses set to
		// "y". The mo_code span and the storesub selector are marked not required. The ob_rute
		// combo offers two options, mtrl_code and storeloc_code.
		formComponent.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
					 .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.wms_aux_code")).setName("wms_aux_code").setSelectorCode("wms_aux_pda").setFocus("y"))
					 .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.getColumn("mo_code")).setName("mo_code").setRequire("n"))
					 .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code")).setName("store_code").setSelectorCode("bs_mn_store_code").setRequire(getPdaHtmlVoByStartStepBeforeForStoreRequire()).setDesc(messageHelper.get("wms.msg.0470")))
					 .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.storesub_code")).setName("storesub_code").setSelectorCode("bs_storesub").setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
					 .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute")).setName("ob_rute").addParams("mtrl_code",messageHelper.getColumn("mtrl_code"),"y").addParams("storeloc_code",messageHelper.getColumn("storeloc_code")));
	}
	
	@Override
	protected String getSelectBillStepLabelName() {
		return messageHelper.get("common.ui.pda.selectbill");
	}

	@Override
	protected void addMainAndMtrlAndSkuAndLotnoInfo(InfoComponent mpInfoComponent, DataRow rec, DataRow params) {
		// Hides the mp info block instead of filling it; rec and params are not read here.
		mpInfoComponent.setName("mpInfo").setHide("y");
	}

	@Override
	protected void getPdaHtmlVoByStepScanSplitOutQtyAfter(DataRow params, PdaHtmlVo vo) {
		// The parent call must run first because it builds the "scanInfo" component that the
		// material details are appended to.
		super.getPdaHtmlVoByStepScanSplitOutQtyAfter(params,vo);
		//将bs_mtrl表里面的mtrl_name及mtrl_desc信息添加到页面，方便操作人员
		appendInfoForMtrlNameAndMtrlDesc(params, vo);
	}

	@Override
	protected void getPdaHtmlVoByStepScanSelectOutQtyAfter(DataRow params, PdaHtmlVo vo) {
		super.getPdaHtmlVoByStepScanSelectOutQtyAfter(params,vo);
		//将bs_mtrl表里面的mtrl_name及mtrl_desc信息添加到页面，方便操作人员
		appendInfoForMtrlNameAndMtrlDesc(params, vo);
		
	}

	/**
	 * Shared by both out-quantity steps. It looks up bs_mtrl with the same params the step
	 * received and adds name and description rows to "scanInfo", keyed "mtrl_name" and
	 * "mtrl_desc".
	 */
	private void appendInfoForMtrlNameAndMtrlDesc(DataRow params, PdaHtmlVo vo) {
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
		// The vo must already hold a component named "scanInfo"; this method does not create one.
		InfoComponent scanInfoComponent = PdaUtils.getInfoComponnetFromVo(vo, "scanInfo");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_name"), mtrlRow.getString("mtrl_name"), "mtrl_name");
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), mtrlRow.getString("mtrl_desc"), "mtrl_desc");
	}
	
	@Override
	protected void setHistoryInfoComponent(DataRow params,PdaHtmlVo vo) {
		//获得物料名称与物料描述
		DataRow checkParams = DataRowImpl.create();
		// The lookup is keyed by final_mtrl_code, the material of the last completed operation,
		// not by any material currently on screen.
		checkParams.setString("org_code", params.getString("org_code"));
		checkParams.setString("mtrl_code", params.getString("final_mtrl_code"));
		DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams,1L);
		
		InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
			 .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
			 .addInfo(messageHelper.get("column.wms_aux_code"), params.getString("wms_aux_code"));
		// Split-model rows are placed between the aux code and mo_code rows, in the same order as
		// the live scan panel.
		addSeqLpnSplitModelInfo(params, historyInfoComponent);
		// setLastInfoHide acts on the row added just before it. The pl_code row is hidden when
		// pl_code is empty, and the lpn row is hidden unless isMgTypeForLpn() is true.
		historyInfoComponent.addInfo(messageHelper.get("column.mo_code"), getStringOrDefaultBlank(params, "mo_code"))
			 .addInfo(messageHelper.get("column.pl_code"), getStringOrDefaultBlank(params, "pl_code"))
			 .setLastInfoHide(params.existsAndNotEmpty("pl_code") ? "n" : "y")
			 .addInfo(messageHelper.get("column.prod_code"), getStringOrDefaultBlank(params, "prod_code"))
			 .addInfo(messageHelper.get("column.lpn"), params.getString("final_scan_lpn"))
			 .setLastInfoHide(isMgTypeForLpn() ? "n" : "y")
			 .addInfo(messageHelper.get("column.mtrl_code"), params.getString("final_mtrl_code"))
			 .addInfo(getOutQtyColumnMsg(), params.getString("final_lpn_qty"))
			 .addInfo(messageHelper.get("column.lotno"), params.getString("final_lotno"));
		// The SKU row is added only when is_use_sku is exactly "y"; any other value, or a missing
		// key, skips it.
		if("y".equals(params.getString("is_use_sku"))) {
			historyInfoComponent.addInfo(messageHelper.get("column.sku_code"), params.getString("final_sku_code"));
		}
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), bsMtrlRow.getString("mtrl_name"))
			 .addInfo(messageHelper.get("column.mtrl_desc"), bsMtrlRow.getString("mtrl_desc"));
		 vo.addInfoComponent(historyInfoComponent);//历史信息
	}
}
