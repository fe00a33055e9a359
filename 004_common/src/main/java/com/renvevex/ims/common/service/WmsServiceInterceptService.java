/*
 * Implements WmsServiceIntercept with one hook that receives a PDA request's input row and result
 * row. It reads the menu code and the current step. For menu wms1100.009 at step select_org_code,
 * it walks the result's form components looking for the one named store_code.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.pda.util.BaseComponent;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

public class WmsServiceInterceptService implements WmsServiceIntercept {

	@Override
	public void wmsPdaResultSetDefine(DataRow inParams, DataRow result) {
		// com.renvevex.ims.fa.core.pda.util.BaseComponent 类对所有元数进行属性设置

		String menuCode = DataRowUtils.getStringOrDef(inParams, "_menu_code_", "");

		String currentStep = PdaUtils.getCurrentStep(inParams);
		// _menu_code_ is read with an empty-string default, so a request without it just fails
		// this test.
		if ("wms1100.009".equals(menuCode) && "select_org_code".equals(currentStep)) {
			PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(result);

			for (BaseComponent component : vo.getFormComponent().getComponents()) {
				if ("store_code".equals(component.getName())) {
				}
			}
		}
	}
}
