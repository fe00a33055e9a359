/*
 * Gathers QC extension points as default void methods with empty bodies, so an implementing class
 * overrides only what it needs and acts only through the rows passed in. Most operations come as a
 * check and save pair.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

public interface QcServiceIntercept {

    default void xxx() {
    }

    default void qcCheckForClAuditApi(final DataRow params) {
    }

    default void qcSaveForClAuditApi(final DataRow params) {
    }

    default void qcCheckForMrbAuditApi(final DataRow params) {
    }

    default void qcSaveForMrbAuditApi(final DataRow params) {
    }

    /**
     * An override fills result in place, and the default leaves it as passed.
     */
    default void qcGetWebPrintDataApi(final DataRow inParams, final DataRow result) {
    }

    default void qcIQCSdclCheckForApi(final DataRow params) {
    }

    default void qcIQCSdclSaveForApi(final DataRow params) {
    }

    default void qcOQCSdclCheckForApi(final DataRow params) {
    }

    default void qcOQCSdclSaveForApi(final DataRow params) {
    }

    default void qcFQCSdclCheckForApi(final DataRow params) {
    }

    default void qcFQCSdclSaveForApi(final DataRow params) {
    }

    /**
     * The three LPN split kinds each get the same check and save pair.
     */
    default void qcNgLpnSplitCheckForApi(final DataRow params) {
    }

    default void qcNgLpnSplitSaveForApi(final DataRow params) {
    }

    default void qcScrapLpnSplitCheckForApi(final DataRow params) {
    }

    default void qcScrapLpnSplitSaveForApi(final DataRow params) {
    }

    default void qcMrbLpnSplitCheckForApi(final DataRow params) {
    }

    default void qcMrbLpnSplitSaveForApi(final DataRow params) {
    }
}
