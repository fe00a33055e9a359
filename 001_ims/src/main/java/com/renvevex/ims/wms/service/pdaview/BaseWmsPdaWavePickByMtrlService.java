/*
 * Turns the LPN-based wave pick service into a by-material form by overriding three hooks:
 * compared types become 2 and 3, recommendation results use a material-centred column set, and
 * button post-processing delegates to setButtonComponentAfterByMtrl.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

import java.util.Arrays;
import java.util.List;

public class BaseWmsPdaWavePickByMtrlService extends BaseWmsPdaWavePickByLpnVoService {
	/**
	 * 参与比对的类型集合
	 */
	@Override
	protected List<Integer> getCompareMgType() {
		return Arrays.asList(2, 3);
	}
	/**
	 * 推荐结果的数据表字段
	 * @return
	 */
	@Override
	protected String[] getRecommendDtTableColumns() {
		return new String [] { "store_code", "mtrl_code", "storeloc_code", 
				"lpn_qty", "lotno", "sku_code", "mtrl_name", "mtrl_desc" };
	}
	/**
	 * 按物料设置按钮的后续处理
	 */
	@Override
	protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
		setButtonComponentAfterByMtrl(vo, params);
	}
}
