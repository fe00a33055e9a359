/*
 * Chooses which parser handles a Universal placement program, based on the model string of the
 * machine that produced it. Nothing is cached, so each call builds a new parser and hands it the
 * inherited appBeanContext.
 */
package com.renvevex.ims.smt.service.pgmanalysis.universal;

import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.universal.doimport01.UniversalDoImport01Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.universal.doimport02.UniversalDoImport02Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.universal.doimportfuzionsc.UniversalDoImportFuzionScAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.universal.doimportsmtdei.UniversalDoImportSmtDeiAnalysis;

import java.util.Objects;

public class UniversalAnalysisFactory extends AbstractProSchFactory {

    @Override
    protected String getProSchCode() {
        return "PRO0008";
    }

    @Override
    public AbstractPgmAnalysis getPgmParser(String smtModelPro) {
        AbstractPgmAnalysis parser = null;

        // Both AI_6241 and AI_6380 programs are read by the same import-02 parser, so the two
        // models must share one file layout.
        if (Objects.equals(smtModelPro, UniversalSmtModelProEnum.UNIVERSAL_AI_6241.getSmtModelPro()) ||
                Objects.equals(smtModelPro,UniversalSmtModelProEnum.UNIVERSAL_AI_6380.getSmtModelPro())){
            parser = new UniversalDoImport02Analysis(appBeanContext);
        } else if (Objects.equals(smtModelPro,UniversalSmtModelProEnum.UNIVERSAL_SMT_DEI.getSmtModelPro())){
            parser = new UniversalDoImportSmtDeiAnalysis(appBeanContext);
        } else if (Objects.equals(smtModelPro,UniversalSmtModelProEnum.UNIVERSAL_FUZION_SC2_14.getSmtModelPro())){
            parser = new UniversalDoImportFuzionScAnalysis(appBeanContext);
        } else {
            parser = new UniversalDoImport01Analysis(appBeanContext);
        }
        return  parser;
    }
}
