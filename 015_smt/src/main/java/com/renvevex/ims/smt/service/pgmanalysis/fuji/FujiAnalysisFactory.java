/*
 * Maps program scheme code PRO0003 to a Fuji parser by comparing the requested model, case
 * ignored, with FujiSmtModelEnum codes. Paired models share a parser: XP-143E and XP-143E-1,
 * XP-143 and XP-142, and the two _NONE variants. Unlike the Faroad factory it never returns null:
 * any model not named, including NXT, NXT_1 and AIM, gets FujiProFujiDataAnalysis. Each call
 * builds a new parser from the inherited appBeanContext.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji;

import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.fujicp842.FujiCp842Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.fujidonexim.FujiDoNeximAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.fujijob.FujiDoNxtJobAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.fujijob3.FujiJob3Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.fujinxtcsv.FujiNxtCsvAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.fujiprofujidata.FujiProFujiDataAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.fujixp143.FujiXp143Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.fujixp143none.FujiXp143NoneAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.fujixpf.FujiDoXpfAnalysis;

/**
 * 富士贴片机程式解析方式
 *
 */
public class FujiAnalysisFactory extends AbstractProSchFactory {

    @Override
    protected String getProSchCode() {
        return "PRO0003";
    }

    @Override
    public AbstractPgmAnalysis getPgmParser(String model) {
        AbstractPgmAnalysis parser = null;
        // Comparisons are whole-string, so XP-143E never matches the XP-143 branch, and the order
        // of the branches does not change the result. model must be non-null.
        if (model.equalsIgnoreCase(FujiSmtModelEnum.FUJI_CP_842ME.getSmtModelPro())) {
            parser = new FujiCp842Analysis(appBeanContext);
        } else if (model.equalsIgnoreCase(FujiSmtModelEnum.FUJI_XP_143E.getSmtModelPro())
                || model.equalsIgnoreCase(FujiSmtModelEnum.FUJI_XP_143E_1.getSmtModelPro())) {
            parser = new FujiDoXpfAnalysis(appBeanContext);
        } else if (model.equalsIgnoreCase(FujiSmtModelEnum.FUJI_XP_143.getSmtModelPro())
                || model.equalsIgnoreCase(FujiSmtModelEnum.FUJI_XP_142.getSmtModelPro())) {
            parser = new FujiXp143Analysis(appBeanContext);
        } else if (model.equalsIgnoreCase(FujiSmtModelEnum.FUJI_XP_143_NONE.getSmtModelPro())
                || model.equalsIgnoreCase(FujiSmtModelEnum.FUJI_XP_142_NONE.getSmtModelPro())) {
            parser = new FujiXp143NoneAnalysis(appBeanContext);
        } else if (model.equalsIgnoreCase(FujiSmtModelEnum.FUJI_NXT_JOB.getSmtModelPro())) {
            parser = new FujiDoNxtJobAnalysis(appBeanContext);
        } else if (model.equalsIgnoreCase(FujiSmtModelEnum.FUJI_NXT_JOB_III.getSmtModelPro())) {
            parser = new FujiJob3Analysis(appBeanContext);
        } else if (model.equalsIgnoreCase(FujiSmtModelEnum.FUJI_NEXIM.getSmtModelPro())) {
            parser = new FujiDoNeximAnalysis(appBeanContext);
        } else if (model.equalsIgnoreCase(FujiSmtModelEnum.FUJI_NXT_CSV.getSmtModelPro())) {
            parser = new FujiNxtCsvAnalysis(appBeanContext);
        } else {
            // Also catches unknown or misspelled model codes, which are handed to
            // FujiProFujiDataAnalysis rather than rejected.
            parser = new FujiProFujiDataAnalysis(appBeanContext);
        }
        return parser;
    }
}
