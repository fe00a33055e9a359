/*
 * Factory for program scheme "PRO0103". It returns a YtAnalysis only for the "YT" model program,
 * and null for any other value.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yt;

import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.yt.doyt.YtAnalysis;

import java.util.Objects;

/**
 * 允拓 DOY 核心算法
 */
public class YtAnalysisFactory extends AbstractProSchFactory {

    @Override
    protected String getProSchCode() {
        return "PRO0103";
    }

    @Override
    public AbstractPgmAnalysis getPgmParser(String smtModelPro) {
        AbstractPgmAnalysis parser = null;
        // Objects.equals lets a null model program yield null without an exception.
        if(Objects.equals(smtModelPro, YtSmtModelProEnum.YT_YT.getSmtModelPro())){
            parser = new YtAnalysis(this.appBeanContext);
        }
        return parser;
    }
}
