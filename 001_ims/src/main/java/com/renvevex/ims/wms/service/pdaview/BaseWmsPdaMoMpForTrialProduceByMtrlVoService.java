/*
 * Reuses the trial-production LPN view for issuing by quantity. The store becomes required,
 * getCompareMgType yields 2 and 3, the recommended columns omit lpn, and buttons come from
 * setButtonComponentAfterByMtrl.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

import java.util.Arrays;
import java.util.List;

/**
 * PDA试生产物料按量生产出库视图
 */
public class BaseWmsPdaMoMpForTrialProduceByMtrlVoService extends BaseWmsPdaMoMpForTrialProduceByLpnVoService {

	@Override
	protected String getPdaHtmlVoByStartStepBeforeForStoreRequire(){
		return "y";
	}

	@Override
	protected List<Integer> getCompareMgType() {
		// Arrays.asList gives a fixed-size list.
		return Arrays.asList(2, 3);
	}

	@Override
	protected String[] getRecommendDtTableColumns() {
		return new String[] { "store_code", "mtrl_code", "storeloc_code", "lpn_qty", "lotno", "sku_code", "sku_name", "mtrl_name", "mtrl_desc" };
	}

	@Override
	protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
		setButtonComponentAfterByMtrl(vo, params);
	}
}
