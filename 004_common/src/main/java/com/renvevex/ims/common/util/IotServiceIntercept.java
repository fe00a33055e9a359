/*
 * Offers two default extension points around message handling: one returns the row built by
 * DataRowImpl.create(), and the other does nothing.
 */
package com.renvevex.ims.common.util;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

public interface IotServiceIntercept {

    default DataRow beforeHandleMessage(final DataRow inParams){
        return DataRowImpl.create();
    }

    default void afterHandleMessage(final DataRow outParams){
    }

}
