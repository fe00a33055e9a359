/*
 * Lists the two HM520 model names, "HM520 HF" and "HM520 MF", that HanHuaAnalysisFactory compares
 * with the requested model to pick its parser.
 */
package com.renvevex.ims.smt.service.pgmanalysis.hanhua;

import com.renvevex.ims.smt.service.pgmanalysis.SmtModelProI;

public enum HanHuaSmtModelProEnum implements SmtModelProI {

	HANHUA_520HF("HM520 HF"),
	HANHUA_520MF("HM520 MF");
	
    private String smtModelPro;
    
    HanHuaSmtModelProEnum(String smtModelPro) {
		this.smtModelPro = smtModelPro;
	}

	@Override
	public String getSmtModelPro() {
		return this.smtModelPro;
	}

}
