package com.renvevex.ims.fa.core.dbinit.util;

import com.renvevex.ims.fa.core.dbinit.Dml;

/**
 * 附加Dml
 */
@FunctionalInterface
public interface AdditionalDml {

    /**
     * 获取附加Dml
     *
     * @return 附加Dml
     */
    Dml[] getArrayDml();
}
