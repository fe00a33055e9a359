/*
 * Lists JUKI SMT machine models, each with the model string that getSmtModelPro returns.
 * JukiAnalysisFactory matches incoming model names against these strings, ignoring case.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki;

import com.renvevex.ims.smt.service.pgmanalysis.SmtModelProI;

/**
 * JUKI的SMT设备型号枚举型
 * 
 */
public enum JukiSmtModelProEnum implements SmtModelProI {

	JUKI_JX_300LED("JX-300LED"),
	JUKI_JX_300LED_FD("JX-300LED-FD"),
	JUKI_KE_2060("KE-2060"),
	JUKI_KE_2050("KE-2050"),
	JUKI_IS_XLS("IS-XLS"),
	
	JUKI_JX_350("JX-350"),
	JUKI_JUKI_LX("JUKI-LX"),
	JUKI_JUKI_LX_2("JUKI-LX-2"),
	JUKI_JUKI_FX("JUKI_FX"),
	JUKI_JA_NETS("JA_NETS"),

	JUKI_JUKI_RS1("JUKI_RS1"),
	JUKI_JUKI_JM10("JUKI_JM10"),
	JUKI_JUKI_JM20("JUKI_JM20"),
    JUKI_JUKI_JM20_TXT("JUKI_JM20-TXT"),
	JUKI_KE_3010("KE-3010"),
	JUKI_JUKI_RX7("JUKI_RX7"),
    JUKI_JUKI_JM100("JUKI_JM-100");

	/**
	 * Separators must match input exactly apart from case. For example, "JUKI_FX" uses an
	 * underscore while "JUKI-LX" uses a dash, so "JUKI-FX" matches neither.
	 */
	private String smtModelPro;

	private JukiSmtModelProEnum(String aSmtModelPro) {
		this.smtModelPro = aSmtModelPro;
	}

	@Override
	public String getSmtModelPro() {
		return smtModelPro;
	}

}
