/*
 * Lists SMT extension points as default void methods with empty bodies, so an implementing class
 * overrides only those it needs. Any effect comes from changing the passed objects or through side
 * effects. Most take one or two DataRow values. A few take an int mode or type plus processor or
 * provider parameter objects, and the ASM hooks also take an AsmBaseResponseMap. The names group
 * operations into before-check, check and save steps, or before, after and end steps, but the
 * interface enforces no order.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmProcessorParam;
import com.renvevex.ims.common.service.smt.asmmanage.form.AsmBaseResponseMap;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockSendProviderParam;
import com.renvevex.ims.fa.core.dao.util.DataRow;

public interface SmtServiceIntercept {

    /**
     * This hook takes only outParams, so an override works on the output row alone.
     */
    default void smtPrdProcessApi(DataRow outParams) {}

    /**
     * Check gets both rows, while save gets only inParams.
     */
    default void smtProCheckApi(final DataRow inParams, final DataRow outParams) {}

    default void smtProSaveApi(final DataRow inParams) {}

    /**
     * The position and feeder code prefix and suffix hooks each take an input and an output row,
     * and the defaults leave outParams as passed.
     */
    default void getPosCodePrefixApi(final DataRow inParams, final DataRow outParams) {}

    default void getPosCodeSuffixApi(final DataRow inParams, final DataRow outParams) {}

    default void getFeederCodePrefixApi(final DataRow inParams, final DataRow outParams) {}

    default void getFeederCodeSuffixApi(final DataRow inParams, final DataRow outParams) {}

    default void feederCodeFormatCorrectApi(final DataRow inParams, final DataRow outParams) {}

    default void feederSfxByPosCodeApi(final DataRow inParams, final DataRow outParams) {}

    default void afterPgmAnalysis(final DataRow inParams, final DataRow outParams) {}

    default void smtMoPutBeforeCheckForApi(final DataRow inParams) {}

    default void smtMoPutCheckForApi(final DataRow inParams) {}

    default void smtMoPutSaveForApi(final DataRow inParams) {}

    default void smtDevPutBeforeCheckForApi(final DataRow inParams) {}

    default void smtDevPutCheckForApi(final DataRow inParams) {}

    default void smtDevPutSaveForApi(final DataRow inParams) {}

    default void smtIntelligenceTranBeforeCheckForApi(final DataRow inParams) {}

    default void smtIntelligenceTranCheckForApi(final DataRow inParams) {}

    default void smtIntelligenceTranSaveForApi(final DataRow inParams) {}

    default void smtDevIntelligenceTranBeforeCheckForApi(final DataRow inParams) {}

    default void smtDevIntelligenceTranCheckForApi(final DataRow inParams) {}

    default void smtDevIntelligenceTranSaveForApi(final DataRow inParams) {}

    default void smtCombProCheckApi(final DataRow inParams, final DataRow outParams) {}

    default void smtCombProSaveApi(final DataRow inParams) {}

    default void smtGetPdaPrintData(final DataRow params, final DataRow result) {}

    /**
     * The load material trio puts optionMode first, unlike the EAM hooks, which put it last. The
     * value is passed through untouched and no range is checked.
     */
    default void smtBeforeCheckLpnForLoadMtrlApi(final int optionMode, final DataRow inParams, final DataRow outParams) {}
    default void smtCheckLpnForLoadMtrlApi(final int optionMode, final DataRow inParams, final DataRow outParams) {}
    default void smtSaveDataForLoadMtrlApi(final int optionMode, final DataRow inParams, final DataRow outParams) {}

    default void smtNoLocMoPutCheckForApi(final DataRow params) {}

    default void smtNoLocMoPutSaveForApi(final DataRow params) {}

    default void smtFnsMoMtrlTranCheckForApi(final DataRow params) {}

    default void smtFnsMoMtrlTranSaveForApi(final DataRow params) {}

    default void smtMoChangeLineCheckForApi(final DataRow params) {}

    default void smtMoChangeLineSaveForApi(final DataRow params) {}

    default void smtMoPreTranCheckForApi(final DataRow params) {}

    default void smtMoPreTranSaveForApi(final DataRow params) {}

    /**
     * These BeforeCheck hooks are declared after their Check and Save partners, and the order of
     * declaration has no effect on calls.
     */
    default void smtNoLocMoPutBeforeCheckForApi(final DataRow params) {}

    default void smtMoPreTranBeforeCheckForApi(final DataRow params) {}

    default void smtFnsMoMtrlTranBeforeCheckForApi(final DataRow params) {}

    default void smtMoChangeLineBeforeCheckForApi(final DataRow params) {}

    /**
     * The four feeder binding groups below each split into before-check, check and save hooks that
     * take only inParams.
     */
    default void smtBeforeCheckForLpnFeederUnBindApi(final DataRow inParams) {}

    default void smtCheckForLpnFeederUnBindApi(final DataRow inParams) {}

    default void smtSaveForLpnFeederUnBindApi(final DataRow inParams) {}

    default void smtBeforeCheckForFeederUnBindApi(final DataRow inParams) {}

    default void smtCheckForFeederUnBindApi(final DataRow inParams) {}

    default void smtSaveForFeederUnBindApi(final DataRow inParams) {}

    default void smtBeforeCheckLpnForFeederBindApi(final DataRow inParams) {}

    default void smtCheckLpnForFeederBindApi(final DataRow inParams) {}

    default void smtSaveForFeederBindApi(final DataRow inParams) {}

    default void smtBeforeCheckLpnForGrpFeederBindApi(final DataRow inParams) {}

    default void smtCheckLpnForGrpFeederBindApi(final DataRow inParams) {}

    default void smtSaveForGrpFeederBindApi(final DataRow inParams) {}

    default void smtCheckMoMtrllocBeforeCheckForApi(final DataRow inParams) {}

    /**
     * The after-check and after-save hooks take outParams too, so an override sees both rows.
     */
    default void smtCheckMoMtrllocAfterCheckForApi(final DataRow inParams, final DataRow outParams) {}

    default void smtSaveMoMtrllocBeforeSaveForApi(final DataRow inParams) {}

    default void smtSaveMoMtrllocAfterSaveForApi(final DataRow inParams, final DataRow outParams) {}

    default void smtGetWebPrintDataApi(final DataRow inParams, final DataRow result) {}

    /**
     * The scraper and stencil hooks take params and lResult without final. An override may
     * reassign them locally, which does not change the caller's references.
     */
    default void smtScraperOnLineCheckForApi(DataRow params, DataRow lResult) {}

    default void smtScraperOnLineSaveForApi(DataRow params, DataRow lResult) {}

    default void smtScraperOffLineCheckForApi(DataRow params, DataRow lResult) {}

    default void smtScraperOffLineSaveForApi(DataRow params, DataRow lResult) {}

    default void smtStencilOnLineCheckForApi(DataRow params, DataRow lResult) {}

    default void smtStencilOnlineSaveForApi(DataRow params, DataRow lResult) {}

    default void smtStencilOffLineCheckForApi(DataRow params, DataRow lResult) {}

    default void smtStencilOffLineSaveForApi(DataRow params, DataRow lResult) {}

    /**
     * dockType is an int passed through unchanged. The before hook gets only the processor
     * parameter, the after hook adds outParams, and the end hook adds inDateRow.
     */
    default void smtDevDepthDockBeforeForApi(int dockType, DevDepthDockProcessorParam param) {}

    default void smtDevDepthDockAfterForApi(int dockType, DevDepthDockProcessorParam param, DataRow outParams) {}

    default void smtDevDepthDockEndForApi(int dockType, DevDepthDockProcessorParam param, DataRow inDateRow) {}

    /**
     * The ASM hooks mirror the depth dock trio without a type argument, and the after and end
     * hooks also receive the AsmBaseResponseMap.
     */
    default void smtAsmDockBeforeForApi(SmtAsmProcessorParam param) {}

    default void smtAsmDockAfterForApi(SmtAsmProcessorParam param,AsmBaseResponseMap inMap) {}

    default void smtAsmDockEndForApi(SmtAsmProcessorParam param,AsmBaseResponseMap inMap) {}

    /**
     * Send start and end both receive the provider parameter, and only end gets a result row.
     */
    default void smtDevDepthDockSendStartForApi(int dockType, DevDepthDockSendProviderParam param) {}

    default void smtDevDepthDockSendEndForApi(int dockType, DevDepthDockSendProviderParam param, DataRow result) {}

    /**
     * This hook receives pcbPartRow and moRow and returns nothing, so an override must write any
     * count into one of them or elsewhere.
     */
    default void smtAsmDockCalcPcbCountForApi(DataRow pcbPartRow,DataRow moRow) {}
}
