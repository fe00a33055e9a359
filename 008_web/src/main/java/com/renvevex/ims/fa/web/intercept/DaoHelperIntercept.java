/*
 * Only beforeInsertTable must be implemented; the update and delete hooks do nothing by default,
 * and getSequenceColumns returns null.
 */
package com.renvevex.ims.fa.web.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.DaoIntercept;

public interface DaoHelperIntercept extends DaoIntercept {
    default public String[] getSequenceColumns() {
        return null;
    }

    public void beforeInsertTable(final DataRow params);

    default public void beforeUpdateTable(final DataRow params) {
    }

    default public void beforeDeleteTable(final DataRow params) {
    }
}
