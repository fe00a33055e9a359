/*
 * Adds supply quantity counting to the aux-by-LPN screens. The material table columns depend on
 * phase_type and include_pos, so rows may carry device, sub, position or wp/wu route codes. The
 * scan panel shows the header values, then a combined route or position row when the selected row
 * has one, then mtrl_code and totals from WmsAuxSupplyCountService. The blind-next step builds
 * skip-component match keys from whichever of those codes the selected row holds, plus sku_code
 * when SKUs are in use.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxSupplyCountService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.SkipComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class BaseWmsPdaAuxSupplyByLpnVoService extends BaseWmsPdaAuxByLpnVoService{
	
	/**
	 * Spring-injected; supplies the totals shown by updateInfoForMpAndSubQty.
	 */
	@Autowired
	protected WmsAuxSupplyCountService wmsAuxSupplyCountService;
	
	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent, FormComponent formComponent) {
		//phase_type为2且包含点位时，显示设备、子件及点位列
		if ((2 == params.getInt("phase_type")) && (1 == params.getInt("include_pos"))) {
			tableComponent.addColModelsList(new String[] { "mtrl_code", "audit_qty", "audit_uncmp_qty", "audit_cmp_qty", "storeloc_code", "dev_code", "sub_code", "pos_code","dosage", "sku_code", "sku_name", "mtrl_name", "mtrl_desc" });
		}
		//phase_type为3或不包含点位时，只显示基础列
		if ((3 == params.getInt("phase_type")) || (0 == params.getInt("include_pos"))) {
			tableComponent.addColModelsList(new String[] { "mtrl_code", "audit_qty", "audit_uncmp_qty", "audit_cmp_qty", "storeloc_code", "mtrl_name", "mtrl_desc" });
		}
	
		//其余包含点位的情况，显示wp_code、wu_code及设备列
		boolean showCommon = (!Arrays.asList(new Integer[] { 2, 3 }).contains(params.getInt("phase_type")) && (1 == params.getInt("include_pos")));
		if (showCommon) {
			tableComponent.addColModelsList(new String[] { "mtrl_code", "audit_qty", "audit_uncmp_qty", "audit_cmp_qty", "storeloc_code", "wp_code", "wu_code", "dev_code",   "dosage", "sku_code", "sku_name", "mtrl_name", "mtrl_desc" });
		}
		tableComponent.setNullTableNotToNext("y")
			  .setUrl(getMpMnMtrlDtTableUrl());
	}
	
	@Override
	protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {
		addInfo(scanInfoComponent,params,"org_code");
		addInfo(scanInfoComponent,params,"wms_aux_code");
		addSeqLpnSplitModelInfo(params, scanInfoComponent);
		addInfo(scanInfoComponent,params,"mo_code");
		if(params.existsAndNotEmpty("pl_code"))
		addInfo(scanInfoComponent,params,"pl_code");
		addInfo(scanInfoComponent,params,"prod_code");
		DataRow selectRow = getSelectTableRow(params);
		// wu_code is checked first, so a row holding both wu_code and pos_code shows only the
		// wp/wu pair.
		if(selectRow.exists("wu_code")) {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",new Object[] {messageHelper.get("bs.msg.0831"),messageHelper.get("ot_obj_type.3")}),
									  messageHelper.getAsFormat("common.ui.pda.oneandother",new Object[] {selectRow.getString("wp_code"),selectRow.getString("wu_code")}),"wp_and_wu_code");
		}else if(selectRow.exists("pos_code")) {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother",new Object[] {messageHelper.get("machine_type.0"),messageHelper.get("column.pos_code")}),
										messageHelper.getAsFormat("common.ui.pda.oneandother",new Object[] {selectRow.getString("dev_code"),selectRow.getString("pos_code")}),"dev_and_pos_code");
		}
		// mtrl_code comes from the selected row, after any route or position row.
		addInfo(scanInfoComponent,selectRow,"mtrl_code");
		updateInfoForMpAndSubQty(params, scanInfoComponent);
	}
	
	@Override
	protected DataRow updateInfoForMpAndSubQty(DataRow params,InfoComponent scanInfoComponent) {
		// Same layout as the receive count, but the totals come from the supply count service,
		// keyed by org, aux bill and the selected mtrl_code.
		DataRow selectRow = getSelectTableRow(params);
		DataRow countParams = DataRowImpl.create();
		countParams.setString("org_code", params.getString("org_code"));
		countParams.setString("wms_aux_code", params.getString("wms_aux_code"));
		countParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
		DataRow countRow = wmsAuxSupplyCountService.calcMoMtrlMaxNeedMpQty(countParams) ;
		BigDecimal totalMnQty = getNumberOrDefaultZero(countRow, "total_mtrl_mn_qty");
		BigDecimal totalMpQty = getNumberOrDefaultZero(countRow, "total_mtrl_out_qty");	
		scanInfoComponent.addInfo(messageHelper.get("column.bs_mn_mtrl_mn_qty"),totalMnQty,"total_mn_qty");
		// A worked example: mn 8 and out 3 show 3 and 5 under the first label; mn 8 and out 9 show
		// 9 and 1 under the other label.
		if(totalMnQty.compareTo(totalMpQty)>=0) {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother" , new Object[] {messageHelper.get("wms.msg.0474"),messageHelper.get("wms.msg.0476")}),
					messageHelper.getAsFormat("common.ui.pda.oneandother" , new Object[] {totalMpQty ,totalMnQty.subtract(totalMpQty)}),"mp_and_sub_qty");
		}else {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother" , new Object[] {messageHelper.get("wms.msg.0474"),messageHelper.get("wms.msg.0477")}),
					messageHelper.getAsFormat("common.ui.pda.oneandother" , new Object[] {totalMpQty , totalMpQty.subtract(totalMnQty)}),"mp_and_sub_qty");
		}
		return countRow;
	}
	
	@Override
	protected void getPdaHtmlVoByStepScanAndBlindNext(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = PdaUtils.getCurrentStep(params);
		vo.addStep(PdaUtils.getLastStep(params), currentStep, PdaUtils.getNextStep(params), PdaUtils.getReturnStep(params));

		if (params.existsAndNotNull("blind_list")) {
			List<DataRow> blindList = (List<DataRow>) params.getObject("blind_list", List.class);
			if (!blindList.isEmpty()) {
				SkipComponent skipComponent = new SkipComponentHandler().build()
						.setTableStepName("select_mtrl_table").setSelectRows(blindList)
						.setBlindErrorMsg(params.exists("blind_error_msg")?params.getString("blind_error_msg"):null);
				List<String> primaryKeys = new ArrayList<>();
				// Which keys are used depends on the columns present in the selected table row,
				// not on the blind rows themselves.
				DataRow selRow = getSelectTableRow(params);
				/**
				 * 判断是否有点位和车间路由
				 */
				if(selRow.exists("pos_code")) {
					primaryKeys.add("mtrl_code");
					primaryKeys.addAll(Arrays.asList(new String[] { "dev_code", "sub_code", "pos_code" }));
				}
				if(selRow.exists("wu_code")) {
					primaryKeys.add("mtrl_code");
					primaryKeys.addAll(Arrays.asList(new String[] { "dev_code", "wp_code", "wu_code" }));
				}
				// Without position or route columns, mtrl_code alone is the key and is_use_sku is
				// ignored.
				if(primaryKeys.isEmpty()) {
					primaryKeys.add("mtrl_code");
					skipComponent.addPrimaryKeys(primaryKeys.toArray(new String[0]));
				}else if ("y".equals(params.getString("is_use_sku"))) {
					primaryKeys.add("sku_code");
					skipComponent.addPrimaryKeys(primaryKeys.toArray(new String[0]));
					skipComponent.addPrimaryKeys(new String[]{"mtrl_code","sku_code"});
				}else {
					// Without SKUs, the detailed key set is added first and a plain mtrl_code set
					// after it.
					skipComponent.addPrimaryKeys(primaryKeys.toArray(new String[0]));
					skipComponent.addPrimaryKeys(new String[]{"mtrl_code"});
				}
				vo.setSkipComponent(skipComponent);
			}
		}
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

}
