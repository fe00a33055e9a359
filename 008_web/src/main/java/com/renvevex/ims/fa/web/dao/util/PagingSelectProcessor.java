/*
 * Callback that receives a DataTable; as a functional interface it accepts a lambda.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.DataTable;

@FunctionalInterface
public interface PagingSelectProcessor {

    void handler(final DataTable dataTable);
}
