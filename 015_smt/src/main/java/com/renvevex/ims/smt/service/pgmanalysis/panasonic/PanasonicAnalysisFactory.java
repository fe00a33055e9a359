/*
 * Picks the program parser for a machine model code under the scheme code PRO0001. getPgmParser
 * compares the code case-insensitively with the model codes in PanasonicSmtModelProEnum. Six NPM
 * codes map to PanasonicDoNpmAnalysis, NPM_NEW to PanasonicDoNpm2Analysis, BM to
 * PanasonicDoBmAnalysis, five AI codes to PanasonicDoAiAnalysis and CM602_2 to
 * PanasonicDoCm2Analysis. Every call builds a new parser with the factory's appBeanContext.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic;

import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdoai.PanasonicDoAiAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdobm.PanasonicDoBmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdocm.PanasonicDoCmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdocm2.PanasonicDoCm2Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdonpm.PanasonicDoNpmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdonpm2.PanasonicDoNpm2Analysis;

public class PanasonicAnalysisFactory extends AbstractProSchFactory {

	@Override
	protected String getProSchCode() {
		return "PRO0001";
	}

	/**
	 * A null smtModelPro throws NullPointerException at the first comparison, because
	 * equalsIgnoreCase is called on it.
	 */
	@Override
	public AbstractPgmAnalysis getPgmParser(String smtModelPro) {
		AbstractPgmAnalysis parser = null;
		
		if(smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_NPM_D.getSmtModelPro())
				|| smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_NPM_W.getSmtModelPro())
				|| smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_NPM_D_JZ.getSmtModelPro())
				|| smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_NPM_M.getSmtModelPro())
				|| smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_NPM_DX_DW.getSmtModelPro())
				|| smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_NPM_DX_DW_JZ.getSmtModelPro())) {
			parser = new PanasonicDoNpmAnalysis(this.appBeanContext);
		}else if(smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_NPM_NEW.getSmtModelPro())) {
			parser = new PanasonicDoNpm2Analysis(this.appBeanContext);
		}else if(smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_BM.getSmtModelPro())) {
			parser = new PanasonicDoBmAnalysis(this.appBeanContext);
		}else if(smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_AI_RHS2B.getSmtModelPro())
				|| smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_AI_RHSG.getSmtModelPro())
				|| smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_AI_AVK3.getSmtModelPro())
				|| smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_AI_RG131.getSmtModelPro())
				|| smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_AI_RG131_NEW.getSmtModelPro())) {
			parser = new PanasonicDoAiAnalysis(this.appBeanContext);
		}else{
			if(smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_CM602_2.getSmtModelPro())) {
				parser = new PanasonicDoCm2Analysis(this.appBeanContext);
			} else {
				// The catch-all, so this method never returns null for a non-null code.
				parser = new PanasonicDoCmAnalysis(this.appBeanContext);
			}
		}

		return parser;
	}
}
