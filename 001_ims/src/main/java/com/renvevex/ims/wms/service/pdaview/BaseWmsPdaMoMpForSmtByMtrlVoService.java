/*
 * Sets up SMT feeding by material code with the same overrides as the rework by-material screen:
 * required store, management types 2 and 3, no LPN column, and material-based buttons. It extends
 * the plain LPN builder, so the SMT end dialog and SMT quantity lines of its LPN sibling do not
 * apply.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

import java.util.Arrays;
import java.util.List;

/**
 * 
  * @ClassName: BaseWmsPdaMoMpForSmtByMtrlVoService 
  * @Description: SMT工单给料（通过物料码） 扫描码刷新界面样式
 */
public class BaseWmsPdaMoMpForSmtByMtrlVoService extends BaseWmsPdaMoMpByLpnVoService {

	@Override
	protected String getPdaHtmlVoByStartStepBeforeForStoreRequire() {
		return "y";
	}
	
	@Override
	protected List<Integer> getCompareMgType() {
		return Arrays.asList(new Integer[] { 2, 3 });
	}
	
	@Override
	protected String[] getRecommendDtTableColumns() {
		return new String[] { "store_code", "mtrl_code","storeloc_code",
				"lpn_qty","lotno","sku_code", 
				"sku_name","mtrl_name","mtrl_desc"};
	}
	
	@Override
	protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
			setButtonComponentAfterByMtrl(vo, params);
	}
}
