/*
 * Picks the program parser for a machine model, and every model in KoreaFeatureSmtModelProEnum
 * shares KoreaFeatureDoMx200Analysis.
 */
package com.renvevex.ims.smt.service.pgmanalysis.koreafuture;

import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.koreafuture.koreafuturemx200.KoreaFeatureDoMx200Analysis;

public class KoreaFeatureAnalysisFactory extends AbstractProSchFactory {

    @Override
    protected String getProSchCode() {
        return "PRO0105";
    }

    /**
     * Names are compared ignoring case, so mx400 matches Mx400. Any other name returns null, and a
     * null model throws NullPointerException at the first comparison.
     */
    @Override
    public AbstractPgmAnalysis getPgmParser(final String model) {
        AbstractPgmAnalysis parser = null;
        if (model.equalsIgnoreCase(KoreaFeatureSmtModelProEnum.KOREA_FETURE_MIRAE_MX110P.getSmtModelPro())
            || model.equalsIgnoreCase(KoreaFeatureSmtModelProEnum.KOREA_FETURE_MX400.getSmtModelPro())
            || model.equalsIgnoreCase(KoreaFeatureSmtModelProEnum.KOREA_FETURE_MX200P.getSmtModelPro())
            || model.equalsIgnoreCase(KoreaFeatureSmtModelProEnum.KOREA_FETURE_MPS_1025P.getSmtModelPro())) {
            parser = new KoreaFeatureDoMx200Analysis(this.appBeanContext);
        }

        return parser;
    }
}
