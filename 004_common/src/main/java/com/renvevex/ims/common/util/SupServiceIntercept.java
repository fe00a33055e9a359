/*
 * Declares SUP print data extension points and xxx as default void methods with empty bodies.
 * Print data goes into the result row in place.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

public interface SupServiceIntercept {

    default void xxx() {
    }

    default void getPrintDataOfSupLpnReg(final DataRow inParams, final DataRow result) {}
    default void getPrintDataOfSupBoxReg(final DataRow inParams, final DataRow result) {}
    default void getPrintDataOfSupBoxRegAuto(final DataRow inParams, final DataRow result) {}




    default void supGetWebPrintDataApi(final DataRow inParams, final DataRow result){
    }
}
