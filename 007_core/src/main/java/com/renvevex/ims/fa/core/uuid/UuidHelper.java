package com.renvevex.ims.fa.core.uuid;

import com.renvevex.ims.fa.core.uuid.util.UuidDto;
import com.renvevex.ims.fa.core.uuid.util.UuidException;

/**
 * 生成 Unique ID
 */
public interface UuidHelper {
    /**
     * Get next uId
     */
    String next() throws UuidException;

    /**
     * Parse the uId to Uid metadata info.
     */
    UuidDto parse(final String id);
}
