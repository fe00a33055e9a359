/*
 * Only getKeyColumns must be implemented; by default getSql returns an empty string, check does
 * nothing and isBaseCheck returns true.
 */
package com.renvevex.ims.fa.web.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.DaoIntercept;

public interface CheckDataIntercept extends DaoIntercept {
    default public String getSql(final DataRow params) {
        return "";
    }

    default public void check(final DataRow params, final DataRow dataRow) {
    }

    public String[] getKeyColumns(final DataRow params);

    default public boolean isBaseCheck(final DataRow params) {
        return true;
    }
}
