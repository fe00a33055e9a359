/*
 * Material-based variant of the aux supply screens. Store is required on the start form, mg types
 * 2 and 3 are used for comparison, the recommended columns leave out "lpn", and buttons come from
 * setButtonComponentAfterByMtrl; the start form is the shared base form.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

import java.util.Arrays;
import java.util.List;

public class BaseWmsPdaAuxSupplyByMtrlVoService extends BaseWmsPdaAuxSupplyByLpnVoService{


	@Override
	protected String getPdaHtmlVoByStartStepBeforeForStoreRequire() {
		return "y";
	}

	@Override
	protected List<Integer> getCompareMgType() {
		return Arrays.asList(new Integer[] {2, 3});
	}

	@Override
	protected void getPdaHtmlVoByStartStepBefore(FormComponent formComponent) {
		getPdaHtmlVoByStartStepBeforeBase(formComponent);
	}
	
	@Override
	protected String[] getRecommendDtTableColumns() {
		return new String[] {"mtrl_code","lpn_qty","storeloc_code","storerack_code","storesub_code","store_code","lotno","sku_code","sku_name","mtrl_name","mtrl_desc"};
	}

	@Override
	protected void setButtonComponentAfter(PdaHtmlVo vo,DataRow params) {		
		setButtonComponentAfterByMtrl(vo, params);		
	}
}
