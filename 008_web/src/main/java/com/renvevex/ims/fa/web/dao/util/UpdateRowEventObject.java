/*
 * Carries one row change: the model, the source table, the parent row, the current row and the
 * update type string. All of these are fixed at construction and exposed through getters, although
 * the rows and table they point to can still be edited. Only the applied flag can change
 * afterwards, through setApplied.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;

public class UpdateRowEventObject {

    private final AbstractModel model;
    private final DataTable sourceDataTable;
    private final DataRow parentRow;
    private final DataRow currentRow;
    private final String updateType;
    /**
     * The only mutable field. It starts false and stays false until some holder of this event
     * calls setApplied.
     */
    private boolean applied = false;

    public UpdateRowEventObject(final AbstractModel model, final DataTable sourceDataTable, final DataRow parentRow, final DataRow currentRow, final String updateType) {
        this.model = model;
        this.sourceDataTable = sourceDataTable;
        this.parentRow = parentRow;
        this.currentRow = currentRow;
        this.updateType = updateType;
    }

    public boolean isApplied() {
        return applied;
    }

    public void setApplied(final boolean applied) {
        this.applied = applied;
    }

    public AbstractModel getModel() {
        return model;
    }

    public DataRow getParentRow() {
        return parentRow;
    }

    public DataRow getCurrentRow() {
        return currentRow;
    }

    public String getUpdateType() {
        return updateType;
    }

    public DataTable getSourceDataTable() {
        return sourceDataTable;
    }
}
