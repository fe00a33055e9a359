/*
 * Lists Fuji model codes with their text values. FujiAnalysisFactory compares a requested model
 * with these texts, case ignored, to choose a parser. FUJI_NXT, FUJI_NXT_1 and FUJI_AIM have no
 * branch of their own there and reach the default parser.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji;

import com.renvevex.ims.smt.service.pgmanalysis.SmtModelProI;

/**
 * SME上载设备类型方式
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public enum FujiSmtModelEnum implements SmtModelProI {

    /**
     * "NXT"
     */
    FUJI_NXT("NXT"),

    /**
     * "NXT_1"
     */
    FUJI_NXT_1("NXT_1"),

    /**
     * NXT-JOB
     */
    FUJI_NXT_JOB("NXT-JOB"),
    /**
     * NXT-CSV
     */
    FUJI_NXT_CSV("NXT-CSV"),
    /**
     * NXT-JOB-III
     */
    FUJI_NXT_JOB_III("NXT-JOB-III"),
    /**
     * NEXIM
     */
    FUJI_NEXIM("NEXIM"),
    /**
     * AIM
     */
    FUJI_AIM("AIM"),
    /**
     * Fuji CP_842ME
     */
    FUJI_CP_842ME("CP_842ME"),
    /**
     * Fuji XP-143E
     */
    FUJI_XP_143E("XP-143E"),
    /**
     * Fuji XP-143E-1
     */
    FUJI_XP_143E_1("XP-143E-1"),
    /**
     * Fuji XP-143
     */
    FUJI_XP_143("XP-143"),
    /**
     * Fuji XP-142
     */
    FUJI_XP_142("XP-142"),

    /**
     * Fuji XP-143_NONE
     */
    FUJI_XP_143_NONE("XP-143_NONE"),

    /**
     * Fuji XP-142_NONE
     */
    FUJI_XP_142_NONE("XP-142_NONE");


    /**
     * The code text returned by getSmtModelPro. Its exact spelling, including hyphens versus
     * underscores, must match the model string that callers pass.
     */
    private String smtModelPro;

    FujiSmtModelEnum(String smtModelPro) {
        this.smtModelPro = smtModelPro;
    }

    @Override
    public String getSmtModelPro() {
        return smtModelPro;
    }
}
