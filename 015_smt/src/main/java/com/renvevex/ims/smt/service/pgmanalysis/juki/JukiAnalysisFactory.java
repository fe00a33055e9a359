/*
 * Picks the parser for one JUKI machine model's program files. getPgmParser compares the model
 * string, ignoring case, against the strings in JukiSmtModelProEnum and returns a new parser built
 * with the inherited appBeanContext. getProSchCode gives the fixed scheme code for the whole JUKI
 * family. Any model without its own branch, such as JX-300LED or KE-2060, gets the JX-300 family
 * parser.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki;

import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.juki.juki100.JukiDoJuki100Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.juki.juki350.JukiDoJuki350Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.juki.jukidojuki200.JukiDoJuki200Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.juki.jukidojuki200.JukiDoJuki200TxtAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.juki.jukidojuki300.JukiDoJuki300Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.juki.jukilx.JukiLxAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.juki.jukinets.JukiDoJaNetsAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.juki.jukirx7.JukiRx7Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.juki.jukixls.JukiDoJukiIsXlsAnalysis;

/**
 * JUKI机型工厂类
 * 
 */
public class JukiAnalysisFactory extends AbstractProSchFactory {

	@Override
	protected String getProSchCode() {
		// The same code is returned for every JUKI model; it does not depend on the model string.
		return "PRO0007";
	}

	@Override
	public AbstractPgmAnalysis getPgmParser(String model) {
		AbstractPgmAnalysis parser = null;
		if (model.equalsIgnoreCase(JukiSmtModelProEnum.JUKI_JX_350.getSmtModelPro()) || 
				model.equalsIgnoreCase(JukiSmtModelProEnum.JUKI_JUKI_RS1.getSmtModelPro()) || 
				model.equalsIgnoreCase(JukiSmtModelProEnum.JUKI_KE_3010.getSmtModelPro())) {
			parser = new JukiDoJuki350Analysis(appBeanContext);
		} else if (model.equalsIgnoreCase(JukiSmtModelProEnum.JUKI_IS_XLS.getSmtModelPro())) {
			parser = new JukiDoJukiIsXlsAnalysis(appBeanContext);
		} else if (model.equalsIgnoreCase(JukiSmtModelProEnum.JUKI_JUKI_LX.getSmtModelPro()) || 
				model.equalsIgnoreCase(JukiSmtModelProEnum.JUKI_JUKI_LX_2.getSmtModelPro()) || 
				model.equalsIgnoreCase(JukiSmtModelProEnum.JUKI_JUKI_FX.getSmtModelPro())) {
			parser = new JukiLxAnalysis(appBeanContext);
		} else if (model.equalsIgnoreCase(JukiSmtModelProEnum.JUKI_JA_NETS.getSmtModelPro())) {
			parser = new JukiDoJaNetsAnalysis(appBeanContext);
		} else if (model.equalsIgnoreCase(JukiSmtModelProEnum.JUKI_JUKI_RX7.getSmtModelPro())) {
			parser = new JukiRx7Analysis(appBeanContext);
		} else if (model.equalsIgnoreCase(JukiSmtModelProEnum.JUKI_JUKI_JM100.getSmtModelPro())) {
			parser = new JukiDoJuki100Analysis(appBeanContext);
		} else if (model.equalsIgnoreCase(JukiSmtModelProEnum.JUKI_JUKI_JM20.getSmtModelPro())) {
			parser = new JukiDoJuki200Analysis(appBeanContext);
		} else if (model.equalsIgnoreCase(JukiSmtModelProEnum.JUKI_JUKI_JM20_TXT.getSmtModelPro())) {
			parser = new JukiDoJuki200TxtAnalysis(appBeanContext);
		} else {
			parser = new JukiDoJuki300Analysis(appBeanContext);
		}
		return parser;
	}

}
