/*
 * Model-program codes for this scheme; "YT" is the only value YtAnalysisFactory accepts.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yt;

import com.renvevex.ims.smt.service.pgmanalysis.SmtModelProI;

/**
 * 允拓 机型程序
 */
public enum YtSmtModelProEnum implements SmtModelProI {
    YT_YT("YT");
    private String smtModelPro;

    YtSmtModelProEnum(String smtModelPro){
        this.smtModelPro = smtModelPro;
    }

    @Override
    public String getSmtModelPro() {
        return this.smtModelPro;
    }
}
