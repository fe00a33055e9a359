/*
 * Holds the two model property values a ZHX program can carry; the factory compares the incoming
 * model string against ZHX_HORIZONTAL's value to choose a parser.
 */
package com.renvevex.ims.smt.service.pgmanalysis.zhx;

import com.renvevex.ims.smt.service.pgmanalysis.SmtModelProI;

/**
 * SMT机种属性
 */
public enum ZhxSmtModelProEnum implements SmtModelProI {
    ZHEX_VERTICAL("立式"),
    ZHX_HORIZONTAL("卧式");

    private String smtModelPro;

    private ZhxSmtModelProEnum(String smtModelPro) {
        this.smtModelPro = smtModelPro;
    }

    @Override
    public String getSmtModelPro() {
        return smtModelPro;
    }

}
