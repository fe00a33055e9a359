/*
 * Picks the program parser for one Siemens machine model string by comparing it with the model
 * strings in SiemensSmtModelProEnum. It also reports a fixed scheme code for this family. Each
 * call builds a new parser from the inherited appBeanContext. Any model that matches no branch,
 * including null, "10.0" and "SIPLACE-E", gets the 10.0 parser.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens;

import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.siemens10.Siemens10Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.siemens80.Siemens80Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.siemens8l4.Siemens8l4Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.siemensdof5.SiemensDoF5Analysis;

import java.util.Objects;

/**
 * <pre>
 * <b>描述：</b>西门子工厂类
 * <b>用法：</b>西门子工厂类
 * <b>注意：</b>西门子工厂类
 * </pre>
 */
public class SiemensAnalysisFactory extends AbstractProSchFactory {


    @Override
    protected String getProSchCode() {
        // The code is a constant, so every instance of this factory reports the same value.
        return "PRO0004";
    }

    @Override
    public AbstractPgmAnalysis getPgmParser(String model) {
        AbstractPgmAnalysis parser = null;
        // Objects.equals is exact and case-sensitive, and null-safe. "8.0-l4" or "8.0 " would not
        // match and would fall through to the 10.0 parser.
        if (Objects.equals(model, SiemensSmtModelProEnum.SIEMENS_8_0_L4.getSmtModelPro())) {
            parser = new Siemens8l4Analysis(appBeanContext);
        } else if(Objects.equals(model, SiemensSmtModelProEnum.SIEMENS_F5.getSmtModelPro())) {
            parser = new SiemensDoF5Analysis(appBeanContext);
        } else if(Objects.equals(model, SiemensSmtModelProEnum.SIEMENS_8_0.getSmtModelPro())) {
            parser = new Siemens80Analysis(appBeanContext);
        } else{
            // This is the catch-all branch, so adding a new model needs its own else-if above it.
            parser = new Siemens10Analysis(appBeanContext);
        }
        return parser;
    }

}
