/*
 * Bundles everything a rule may read about the row being checked, for one call of
 * VerificationRule.verification. Every field is final and set only by the constructor, so the
 * object cannot change after it is built, and rules read it through the getters.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.AppBeanContext;

/**
 * Context handed to a verification rule: the bean context, the data model that runs the update,
 * the model of the row, its parent row, the row itself, the update type and whether the row is
 * already stored. All are fixed at construction.
 */
public class VerificationEventObject {

    private final AppBeanContext appBeanContext;
    private final AbstractDataModel dataModel;
    private final AbstractModel currentModel;
    private final DataRow parentRow;
    private final DataRow currentRow;
    private final String updateType;
    private final boolean persistence;

    /**
     * Keeps the references as passed, with no null checks or copies, so a rule works on the
     * caller's own DataRow objects rather than on snapshots.
     */
    public VerificationEventObject(final AppBeanContext appBeanContext, final AbstractDataModel dataModel, final AbstractModel currentModel, final DataRow parentRow, final DataRow currentRow, final String updateType, final boolean persistence) {
        this.appBeanContext = appBeanContext;
        this.dataModel = dataModel;
        this.currentModel = currentModel;
        this.parentRow = parentRow;
        this.currentRow = currentRow;
        this.updateType = updateType;
        this.persistence = persistence;
    }

    public AppBeanContext getAppBeanContext() {
        return appBeanContext;
    }

    public AbstractModel getCurrentModel() {
        return currentModel;
    }

    public DataRow getParentRow() {
        return parentRow;
    }

    public DataRow getCurrentRow() {
        return currentRow;
    }

    public boolean isPersistence() {
        return persistence;
    }
}
