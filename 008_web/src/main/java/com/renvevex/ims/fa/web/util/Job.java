/*
 * A unit of work whose execute() returns its result as one DataRow.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

public interface Job {
    DataRow execute();
}
