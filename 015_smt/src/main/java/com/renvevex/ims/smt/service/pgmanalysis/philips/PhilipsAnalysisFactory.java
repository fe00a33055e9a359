/*
 * Picks which Philips program parser handles a machine model. getPgmParser compares the model
 * string with the codes held by PhilipsSmtModelProEnum and builds the 501 or AX301 parser on a
 * match, or the 201 parser otherwise. Each parser receives the inherited appBeanContext.
 * getProSchCode supplies this factory's fixed code to its base class.
 */
package com.renvevex.ims.smt.service.pgmanalysis.philips;

import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.philips.philips201.PhilipsDoVer201Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.philips.philips301.PhilipsDoVer301Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.philips.philips501.PhilipsDoVer501Analysis;

import java.util.Objects;

public class PhilipsAnalysisFactory extends AbstractProSchFactory {

	@Override
	protected String getProSchCode() {
		return "PRO0006";
	}

	@Override
	public AbstractPgmAnalysis getPgmParser(String model) {
		AbstractPgmAnalysis parser = null;
		// Objects.equals accepts a null model, which matches neither code and so reaches the 201
		// parser. A new parser instance is built on every call.
		if (Objects.equals(model, PhilipsSmtModelProEnum.PHILIPS_501.getSmtModelPro())) {
			parser = new PhilipsDoVer501Analysis(this.appBeanContext);
		} else if (Objects.equals(model, PhilipsSmtModelProEnum.PHILIPS_AX301.getSmtModelPro())) {
			parser = new PhilipsDoVer301Analysis(this.appBeanContext);
		} else {
			// any other model falls back to the 201 parser
			parser = new PhilipsDoVer201Analysis(this.appBeanContext);
		}
		return parser;
	}

}
