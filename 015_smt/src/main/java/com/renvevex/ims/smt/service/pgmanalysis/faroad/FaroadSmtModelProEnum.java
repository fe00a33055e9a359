/*
 * Lists the Faroad model codes. FAROAD_CPM_F2 carries the text CPM-F2, which FaroadAnalysisFactory
 * compares with the requested model, case ignored, to pick its parser.
 */
package com.renvevex.ims.smt.service.pgmanalysis.faroad;

import com.renvevex.ims.smt.service.pgmanalysis.SmtModelProI;

/**
 * SME原件程式解析方式
 *
 */

public enum FaroadSmtModelProEnum implements SmtModelProI {
    /**
     * CPM-F2
     */
    FAROAD_CPM_F2("CPM-F2"),

    ;

    private String smtModelPro;

    FaroadSmtModelProEnum(String smtModelPro) {
        this.smtModelPro = smtModelPro;
    }

    @Override
    public String getSmtModelPro() {
        return smtModelPro;
    }
}
