/*
 * Holds the model names that KoreaFeatureAnalysisFactory compares, ignoring case, against the
 * requested model to choose its parser.
 */
package com.renvevex.ims.smt.service.pgmanalysis.koreafuture;

import com.renvevex.ims.smt.service.pgmanalysis.SmtModelProI;

/**
 * <p>
 * 描述：韩国FUTURE 机台的枚举
 * </p>
 */
public enum KoreaFeatureSmtModelProEnum implements SmtModelProI {
    KOREA_FETURE_MIRAE_MX110P("Mirae-Mx110P"),
    KOREA_FETURE_MX400("Mx400"),
    KOREA_FETURE_MX200P("Mx200P"),

    KOREA_FETURE_MPS_1025P("MPS-1025P");

    /**
     * Set once by the constructor and returned unchanged by getSmtModelPro.
     */
    private String smtModelPro;

    private KoreaFeatureSmtModelProEnum(final String model) {
        this.smtModelPro = model;

    }

    @Override
    public String getSmtModelPro() {
        return this.smtModelPro;
    }
}
