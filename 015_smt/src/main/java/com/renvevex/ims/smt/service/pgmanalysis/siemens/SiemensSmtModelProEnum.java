/*
 * Lists the Siemens machine models, each carrying the exact model string that
 * SiemensAnalysisFactory compares incoming model text against.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens;

import com.renvevex.ims.smt.service.pgmanalysis.SmtModelProI;

/**
 * <pre>
 * <b>描述：</b>西门子设备型号定义
 * <b>用法：</b>西门子设备型号定义
 * <b>注意：</b>西门子设备型号定义
 * </pre>
 */
public enum SiemensSmtModelProEnum implements SmtModelProI {

    SIEMENS_10_0("10.0"),
    SIEMENS_8_0("8.0"),
    SIEMENS_8_0_L4("8.0-L4"),
    SIEMENS_F5("F5"),
    /**
     * SIPLACE-E has no branch of its own in the factory, so it is parsed by the 10.0 parser.
     */
    SIEMENS_SIPLACE_E("SIPLACE-E");

    SiemensSmtModelProEnum(String smtModelPro) {
        this.smtModelPro = smtModelPro;
    }

    private String smtModelPro;

    @Override
    public String getSmtModelPro() {
        return this.smtModelPro;
    }
}
