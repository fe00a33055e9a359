/*
 * Pairs each Samsung machine constant with the exact label string that SamsungAnalysisFactory
 * compares against model input.
 */
package com.renvevex.ims.smt.service.pgmanalysis.samsung;

import com.renvevex.ims.smt.service.pgmanalysis.SmtModelProI;

public enum SamsungSmtModelProEnum implements SmtModelProI {
    SAMSUNG_SM421("SM421"),SAMSUNG_SM321("SM321"),SAMSUNG_SM320("SM320"),
    SAMSUNG_SM411("SM411"),SAMSUNG_SM481("SM481"),SAMSUNG_CP45("CP45"),
    /**
     * Some labels contain spaces, such as "EXCEN PRO", so callers must pass them verbatim.
     */
    SAMSUNG_EXCEN_PRO("EXCEN PRO"),SAMSUNG_SLM120("SLM120"),
    SAMSUNG_DECAN_F2("DECAN F2"),SAMSUNG_DECAN_F2_POINT("DECAN F2 POINT"),
    SAMSUNG_DECAN("DECAN"),SAMSUNG_SM_GE("SM-GE"),SAMSUNG_SM_GE_ONE("SM-GE-ONE"),
    SAMSUNG_SM431("SM431"),SAMSUNG_DECANS2L("DECAN S2L"),SAMSUNG_DECAN_D("DECAN-D");
    /**
     * This field is assigned only in the constructor.
     */
    private String smtModelPro;

    SamsungSmtModelProEnum(String smtModelPro){
        this.smtModelPro = smtModelPro;
    }
    @Override
    public String getSmtModelPro() {
        return smtModelPro;
    }
}
