/*
 * Lists the Universal machine models and the exact model string each one reports.
 */
package com.renvevex.ims.smt.service.pgmanalysis.universal;

import com.renvevex.ims.smt.service.pgmanalysis.SmtModelProI;

public enum UniversalSmtModelProEnum implements SmtModelProI {

    UNIVERSAL_GC_120("GC-120"),
    UNIVERSAL_AC_30D("AC-30D"),
    UNIVERSAL_AC_60D("AC-60D"),
    UNIVERSAL_AC("AC-90"),
    UNIVERSAL_AX_72E("AX-72E"),
    UNIVERSAL_AX_7S("AX-7S"),
    UNIVERSAL_FUZION_120("Fuzion-120"),
    UNIVERSAL_GI_14D("GI-14D"),
    UNIVERSAL_GX_11D("GX-11D"),
    /**
     * These four strings are the only ones the factory matches to a parser of their own. Every
     * other constant here falls through to the default import-01 parser.
     */
    UNIVERSAL_AI_6241("AI_6241"),
    UNIVERSAL_AI_6380("AI_6380"),
    UNIVERSAL_SMT_DEI("SMT_DEI"),
    UNIVERSAL_FUZION_SC2_14("FuzionSC2-14");

    private UniversalSmtModelProEnum(String smtModelPro){
        this.smtModelPro = smtModelPro;
    }

    private String smtModelPro;

    @Override
    public String getSmtModelPro() {
        return smtModelPro;
    }
}
