/*
 * Lists the Yamaha model strings, each exposed exactly through getSmtModelPro from SmtModelProI.
 * YamahaAnalysisFactory compares its input against all fourteen constants.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yamaha;

import com.renvevex.ims.smt.service.pgmanalysis.SmtModelProI;

public enum YamahaSmtModelProEnum implements SmtModelProI{

    YAMAHA_122("122"),

    YAMAHA_121("121"),

    YAMAHA_YS12("YS12"),

    YAMAHA_YS12F("YS12F"),

    YAMAHA_YS12P("YS12P"),

    YAMAHA_YS24("YS24"),

    YAMAHA_YG12("YG12"),

    YAMAHA_YG12F("YG12F"),

    YAMAHA_RL("RL"),

    YAMAHA_S20("S20"),


    YAMAHA_F8S("F8S"),

    YAMAHA_F8S_DOUBLEFEEDER("F8S_DOUBLEFEEDER"),

    YAMAHA_G5S("G5S"),

    YAMAHA_G5S_DBOUBLEFEEDER("G5S_DBOUBLEFEEDER"),
    ;

    /**
     * The exact text the factory compares case-sensitively, so editing a value changes which input
     * strings select each parser.
     */
    private String   smtModelPro;

    YamahaSmtModelProEnum(String smtModelPro) {
        this.smtModelPro = smtModelPro;
    }

    @Override
    public String getSmtModelPro() {
        return smtModelPro;
    }


}
