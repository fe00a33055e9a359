/*
 * Chooses the Yamaha program parser for a machine model string and reports the scheme code this
 * factory is registered under. getPgmParser compares the string with the values of
 * YamahaSmtModelProEnum and builds a new parser on each call, passing the inherited
 * appBeanContext. One of four parser classes is returned, or null when the model is unmatched.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yamaha;

import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractProSchFactory;
import com.renvevex.ims.smt.service.pgmanalysis.yamaha.yamaha122.Yamaha122Analysis;
import com.renvevex.ims.smt.service.pgmanalysis.yamaha.yamahafsgs.YamahaFsgsAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.yamaha.yamaharl.YamahaRlAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.yamaha.yamahas20.YamahaS20Analysis;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class YamahaAnalysisFactory extends AbstractProSchFactory {

    /**
     * A fixed scheme code, returned unchanged on every call and not derived from any input.
     */
    @Override
    protected String getProSchCode() {
        return "PRO0005";
    }

    @Override
    public AbstractPgmAnalysis  getPgmParser(String smtModelPro) {
        // Objects.equals is null-safe, so a null model reaches the final StringUtils.isEmpty test.
        // That test is true for both null and "", which makes Yamaha122Analysis the default.
        // Matching is exact and case-sensitive, so "ys12" matches nothing and ends in the null
        // branch.
        AbstractPgmAnalysis parser = null;

        // smtModelPro in ('122','121','YS12','YS12F','YS12P','YS24','YG12','YG12F') or empty
        if (Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_122.getSmtModelPro())
                || Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_121.getSmtModelPro())
                || Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_YS12.getSmtModelPro())
                || Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_YS12F.getSmtModelPro())
                || Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_YS12P.getSmtModelPro())
                || Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_YS24.getSmtModelPro())
                || Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_YG12.getSmtModelPro())
                || Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_YG12F.getSmtModelPro())
                || StringUtils.isEmpty(smtModelPro)) {
            parser = new Yamaha122Analysis(appBeanContext);
        }  else if (Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_RL.getSmtModelPro())) {
            // 雅馬哈RL类型
            parser = new YamahaRlAnalysis(appBeanContext);
        } else if (Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_S20.getSmtModelPro())) {
            // 雅馬哈 S20类型
            parser = new YamahaS20Analysis(appBeanContext);
        } else if (Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_F8S.getSmtModelPro())
                || Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_G5S.getSmtModelPro())
                || Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_F8S_DOUBLEFEEDER.getSmtModelPro())
                || Objects.equals(smtModelPro, YamahaSmtModelProEnum.YAMAHA_G5S_DBOUBLEFEEDER.getSmtModelPro())) {
            // 雅馬哈F8S 和 G5S类型
            parser = new YamahaFsgsAnalysis(appBeanContext);
        }
        else {
            // Any other model, such as "S21", leaves parser null. The null is returned as is, so
            // callers get null rather than an exception.
            parser = null;
        }

        return parser;
    }

}
