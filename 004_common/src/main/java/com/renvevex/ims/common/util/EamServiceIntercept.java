/*
 * Declares extension points for EAM operations as default methods with empty bodies, so an
 * implementing class overrides only the ones it needs and inherits no-ops for the rest. Each
 * method returns void, so an override can act only by changing the DataRow objects passed in or
 * through side effects.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

public interface EamServiceIntercept {

    default void xxx() { }

    default void eamGetPdaPrintData(final DataRow params, final DataRow result) {}

    default void getPrintDataOfLpnRegDev(final DataRow inParams, final DataRow result) {}
    default void getPrintDataOfLpnRegMtool(final DataRow inParams, final DataRow result) {}
    default void getPrintDataOfLpnRegSpare(final DataRow inParams, final DataRow result) {}

    /**
     * optionMode is passed through unchanged, and no range is checked here.
     */
    default void eamCheckForMtoolOutApi(final DataRow inParams, final DataRow inData, final int optionMode){}
    default void eamSaveForMtoolOutApi(final DataRow inParams, final DataRow inData, final int optionMode){}

    default void eamCheckForSpareOutApi(final DataRow inParams, final DataRow inData, final int optionMode){}
    default void eamSaveForSpareOutApi(final DataRow inParams, final DataRow inData, final int optionMode){}

    default void eamCheckForApplyApi(final DataRow inParams, final DataRow inData, final int optionMode){}
    default void eamSaveForApplyApi(final DataRow inParams, final DataRow inData, final int optionMode){}

    default void eamGetWebPrintDataApi(final DataRow inParams, final DataRow result){ }
}
