/*
 * Chooses the parser for program files from the two HM520 machine models in HanHuaSmtModelProEnum.
 * The model name is matched case-insensitively, and any other model gets null.
 */
package com.renvevex.ims.smt.service.pgmanalysis.hanhua;

import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.hanhua.dohm520.Hm520Analysis;

public class HanHuaAnalysisFactory extends AbstractProSchFactory {
    
	@Override
	protected String getProSchCode() {
		return "PRO0104";
	}

	@Override
	public AbstractPgmAnalysis getPgmParser(String model) {
		AbstractPgmAnalysis parser = null;
		// A null model throws NullPointerException here, because equalsIgnoreCase is called on it.
		if (model.equalsIgnoreCase(HanHuaSmtModelProEnum.HANHUA_520HF.getSmtModelPro())
		|| model.equalsIgnoreCase(HanHuaSmtModelProEnum.HANHUA_520MF.getSmtModelPro()) ) {
			parser = new Hm520Analysis(appBeanContext);
		}
		return parser;
	}

}
