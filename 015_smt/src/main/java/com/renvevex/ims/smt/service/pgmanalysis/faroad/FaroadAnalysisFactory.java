/*
 * Maps program scheme code PRO0106 to a parser. A model equal to CPM-F2 (case ignored) gets a new
 * FaroadCmpF2Analysis built on the inherited appBeanContext, and any other model yields null.
 */
package com.renvevex.ims.smt.service.pgmanalysis.faroad;

import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.faroad.faroadcmpf2.FaroadCmpF2Analysis;

/**
 * Faroad 贴片机程式解析方式
 *
 */
public class FaroadAnalysisFactory extends AbstractProSchFactory {

    @Override
    protected String getProSchCode() {
        return "PRO0106";
    }

    @Override
    public AbstractPgmAnalysis getPgmParser(String model) {
        AbstractPgmAnalysis parser = null;
        // model must be non-null, because equalsIgnoreCase is called on it.
        if (model.equalsIgnoreCase(FaroadSmtModelProEnum.FAROAD_CPM_F2.getSmtModelPro())) {
            parser = new FaroadCmpF2Analysis(appBeanContext);
        }
        return parser;
    }
}
