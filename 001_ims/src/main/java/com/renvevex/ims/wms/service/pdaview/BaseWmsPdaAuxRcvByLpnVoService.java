/*
 * Adds receive quantity counting to the aux-by-LPN screens. The material table step shows a fixed
 * set of columns and loads rows from the mp/mn material detail URL. The scan panel lists the
 * header values, then the mtrl_code of the row picked in the material table, then totals from
 * WmsAuxRcvCountService. When blind-scan rows are present in params, the blind-next step returns a
 * skip component that points back to "select_mtrl_table" and matches rows by mtrl_code.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxRcvCountService;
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
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class BaseWmsPdaAuxRcvByLpnVoService extends BaseWmsPdaAuxByLpnVoService{
	
	/**
	 * Spring-injected; supplies the total_mtrl_mn_qty and total_mtrl_out_qty used by
	 * updateInfoForMpAndSubQty.
	 */
	@Autowired
	protected WmsAuxRcvCountService wmsAuxRcvCountService;

	@Override
	protected void getPdaHtmlVoByStepSelectMtrlTableBefore(DataRow params, TableComponent tableComponent, FormComponent formComponent) {
		// Replaces the parent's table setup with audit quantity and location columns.
		// setNullTableNotToNext is given "y".
		tableComponent.addColModelsList(new String[] {"mtrl_code", "audit_qty", "audit_uncmp_qty", "audit_cmp_qty","storeloc_code", "mtrl_name", "mtrl_desc"})
			  .setNullTableNotToNext("y")
			  .setUrl(getMpMnMtrlDtTableUrl());
	}
	
	@Override
	protected void addMpInfoBefore(DataRow params, InfoComponent scanInfoComponent) {
		addInfo(scanInfoComponent,params,"org_code");
		addInfo(scanInfoComponent,params,"wms_aux_code");
		addSeqLpnSplitModelInfo(params, scanInfoComponent);
		addInfo(scanInfoComponent,params,"mo_code");
		// The pl_code row appears only when pl_code is present and not empty.
		if(params.existsAndNotEmpty("pl_code"))
		addInfo(scanInfoComponent,params,"pl_code");
		addInfo(scanInfoComponent,params,"prod_code");
		// mtrl_code is taken from the selected table row, not from params.
		DataRow selectRow = getSelectTableRow(params);
		addInfo(scanInfoComponent,selectRow,"mtrl_code");
		// Quantity rows come last, after all identifying rows.
		updateInfoForMpAndSubQty(params, scanInfoComponent);
	}
	
	@Override
	protected DataRow updateInfoForMpAndSubQty(DataRow params,InfoComponent scanInfoComponent) {
		// Totals are counted per org, aux bill and the selected row's mtrl_code.
		DataRow selectRow = getSelectTableRow(params);
		DataRow countParams = DataRowImpl.create();
		countParams.setString("org_code", params.getString("org_code"));
		countParams.setString("wms_aux_code", params.getString("wms_aux_code"));
		countParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
		DataRow countRow =  wmsAuxRcvCountService.calcMoMtrlMaxNeedMpQty(countParams);
		BigDecimal totalMnQty = getNumberOrDefaultZero(countRow, "total_mtrl_mn_qty");
		BigDecimal totalMpQty = getNumberOrDefaultZero(countRow, "total_mtrl_out_qty");	
		scanInfoComponent.addInfo(messageHelper.get("column.bs_mn_mtrl_mn_qty"),totalMnQty,"total_mn_qty");
		// The second number is always the non-negative gap, and the label says which way the gap
		// goes. For example, mn 10 and out 4 take this branch with the values 4 and 6, while mn 10
		// and out 12 take the else branch with the values 12 and 2.
		if(totalMnQty.compareTo(totalMpQty)>=0) {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother" , new Object[] {messageHelper.get("wms.msg.0474"),messageHelper.get("wms.msg.0476")}),
					messageHelper.getAsFormat("common.ui.pda.oneandother" , new Object[] {totalMpQty ,totalMnQty.subtract(totalMpQty)}),"mp_and_sub_qty");
		}else {
			scanInfoComponent.addInfo(messageHelper.getAsFormat("common.ui.pda.oneandother" , new Object[] {messageHelper.get("wms.msg.0474"),messageHelper.get("wms.msg.0477")}),
					messageHelper.getAsFormat("common.ui.pda.oneandother" , new Object[] {totalMpQty , totalMpQty.subtract(totalMnQty)}),"mp_and_sub_qty");
		}
		// Returns the raw count row so callers can use the totals beyond the two info rows.
		return countRow;
	}
	
	@Override
	protected void getPdaHtmlVoByStepScanAndBlindNext(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = PdaUtils.getCurrentStep(params);
		vo.addStep(PdaUtils.getLastStep(params), currentStep, PdaUtils.getNextStep(params), PdaUtils.getReturnStep(params));
		
		// A skip component is set only when blind_list exists, is not null and is not empty;
		// otherwise the vo carries only the step links.
		if (params.existsAndNotNull("blind_list")) {
			List<DataRow> blindList = (List<DataRow>) params.getObject("blind_list", List.class);
			if (!blindList.isEmpty()) {
				SkipComponent skipComponent = new SkipComponentHandler().build()
						.setTableStepName("select_mtrl_table").setSelectRows(blindList)
						.setBlindErrorMsg(params.exists("blind_error_msg")?params.getString("blind_error_msg"):null);
						// Blind rows are matched back to the material table by mtrl_code alone.
						skipComponent.addPrimaryKeys(new String[]{"mtrl_code"});
				vo.setSkipComponent(skipComponent);
			}
		}
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
}
