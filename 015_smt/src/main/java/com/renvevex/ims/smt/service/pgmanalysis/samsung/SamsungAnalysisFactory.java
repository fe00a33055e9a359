/*
 * Creates a program-file parser for a Samsung machine model, chosen by comparing the model string
 * with the labels in SamsungSmtModelProEnum. Each parser is built fresh on every call and receives
 * the inherited appBeanContext. getProSchCode hands the base factory the fixed code "PRO0002".
 */
package com.renvevex.ims.smt.service.pgmanalysis.samsung;

import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.samsung.samsungcp.SamsungCpAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.samsung.samsungexcenpro.SamsungExcenProAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.samsung.samsungs2l.SamsungexplainFileSmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.samsung.samsungsm.SamsungSmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.samsung.samsungsmge.SamsungSmGeAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.samsung.samsungsml120.SamsungSml120Analysis;

import java.util.Objects;

public class SamsungAnalysisFactory extends AbstractProSchFactory {
    @Override
    protected String getProSchCode() {
        return "PRO0002";
    }

    @Override
    public AbstractPgmAnalysis getPgmParser(String model) {
        AbstractPgmAnalysis parser = null;
        // Objects.equals keeps a null model from throwing, and the match is exact and
        // case-sensitive. For example, "CP45" or "SM320" gives SamsungCpAnalysis.
        if (Objects.equals(model, SamsungSmtModelProEnum.SAMSUNG_CP45.getSmtModelPro())
                || Objects.equals(model, SamsungSmtModelProEnum.SAMSUNG_SM320.getSmtModelPro())) {
            parser = new SamsungCpAnalysis(appBeanContext);
        } else if(Objects.equals(model, SamsungSmtModelProEnum.SAMSUNG_EXCEN_PRO.getSmtModelPro())){
            parser = new SamsungExcenProAnalysis(appBeanContext);
        } else if(Objects.equals(model,SamsungSmtModelProEnum.SAMSUNG_SLM120.getSmtModelPro())){
            parser = new SamsungSml120Analysis(appBeanContext);
        } else if(Objects.equals(model,SamsungSmtModelProEnum.SAMSUNG_SM_GE.getSmtModelPro()) ||
                Objects.equals(model,SamsungSmtModelProEnum.SAMSUNG_SM_GE_ONE.getSmtModelPro())){
            // Both "SM-GE" and "SM-GE-ONE" share this parser.
            parser = new SamsungSmGeAnalysis(appBeanContext);
        } else if(Objects.equals(model,SamsungSmtModelProEnum.SAMSUNG_DECANS2L.getSmtModelPro())){
            parser = new SamsungexplainFileSmAnalysis(appBeanContext);
        }
        else {
            // This is the fallback for every model not matched above, including null, "cp45" and
            // enum labels such as "SM421", "DECAN" or "DECAN-D".
            parser = new SamsungSmAnalysis(appBeanContext);
        }
        return parser;
    }
}
