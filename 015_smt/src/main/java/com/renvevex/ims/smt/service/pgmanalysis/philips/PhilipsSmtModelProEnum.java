/*
 * Maps each Philips model constant to the model string the factory compares against when it picks
 * a parser.
 */
package com.renvevex.ims.smt.service.pgmanalysis.philips;

import com.renvevex.ims.smt.service.pgmanalysis.SmtModelProI;

public enum PhilipsSmtModelProEnum implements SmtModelProI {

	PHILIPS_201("201.0"),PHILIPS_501("501.0"),
	PHILIPS_AX301("AX301");

	private String smtModelPro;
	private PhilipsSmtModelProEnum(String model) {
		this.smtModelPro = model;
	}

	@Override
	public String getSmtModelPro() {
		return this.smtModelPro;
	}

}
