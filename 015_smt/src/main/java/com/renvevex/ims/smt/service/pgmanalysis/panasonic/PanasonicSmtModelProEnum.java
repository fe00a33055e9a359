/*
 * Holds the model codes as string values exposed through SmtModelProI. PanasonicAnalysisFactory
 * compares incoming codes against these strings without regard to case, so the string values
 * matter, not the constant names.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic;

import com.renvevex.ims.smt.service.pgmanalysis.SmtModelProI;

public enum PanasonicSmtModelProEnum implements SmtModelProI {

	PANASONIC_CM602("CM602"),
	 PANASONIC_CM602_2("CM602_2"),
	PANASONIC_CM402("CM402"),
	PANASONIC_CM101("CM101"),
	PANASONIC_NPM_D("NPM-D"),
	PANASONIC_NPM_W("NPM-W"),
	PANASONIC_NPM_D_JZ("NPM-D-JZ"),
	PANASONIC_NPM_M("NPM-M"),
	PANASONIC_NPM_DX_DW("NPM-(DX+D/W)"),
	PANASONIC_NPM_DX_DW_JZ("NPM-(DX+D/W)-JZ"),
	PANASONIC_NPM_NEW("NPM_NEW"),
	PANASONIC_BM("BM"),

	PANASONIC_AI_RHS2B("AI_RHS2B"), 
	PANASONIC_AI_RHSG("AI_RHSG"), 
	PANASONIC_AI_AVK3("AI_AVK3"), 
	PANASONIC_AI_RG131("AI_RG131"),
	PANASONIC_AI_RG131_NEW("AI_RG131_NEW");
	
	/**
	 * Set once by the constructor and returned unchanged by getSmtModelPro.
	 */
	private String smtModelPro;

	PanasonicSmtModelProEnum(String smtModelPro) {
		this.smtModelPro = smtModelPro;
	}

	@Override
	public String getSmtModelPro() {
		return this.smtModelPro;
	}

}
