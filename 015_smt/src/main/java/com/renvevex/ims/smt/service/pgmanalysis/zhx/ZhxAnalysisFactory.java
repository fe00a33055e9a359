/*
 * Picks the program-sheet parser for this machine family: getPgmParser builds a fresh
 * ZhxVer2Analysis for the ZHX_HORIZONTAL model value and a ZhxVer1Analysis for anything else, each
 * given the inherited appBeanContext.
 */
package com.renvevex.ims.smt.service.pgmanalysis.zhx;

import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.zhx.ver1.ZhxVer1Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.zhx.ver2.ZhxVer2Analysis;

import java.util.Objects;

public class ZhxAnalysisFactory extends AbstractProSchFactory {

    @Override
    protected String getProSchCode() {
        return "PRO0102";
    }

    @Override
    public AbstractPgmAnalysis getPgmParser(String smtModelPro) {
        AbstractPgmAnalysis parser = null;
        // Any other model value, null included, falls through to the Ver1 parser.
        if (Objects.equals(smtModelPro, ZhxSmtModelProEnum.ZHX_HORIZONTAL.getSmtModelPro())) {
            parser = new ZhxVer2Analysis(appBeanContext);
        } else {
            parser = new ZhxVer1Analysis(appBeanContext);
        }
        return parser;
    }

}
