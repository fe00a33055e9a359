/*
 * Both hooks do nothing by default: one takes the params before, the other params and result
 * after.
 */
package com.renvevex.ims.fa.web.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;

public interface AuthenticationIntercept {
    default public void before(final DataRow params) {
    }

    default public void after(final DataRow params, final DataRow result) {
    }
}
