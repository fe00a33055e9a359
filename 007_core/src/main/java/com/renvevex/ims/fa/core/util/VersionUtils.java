/*
 * Packs a three-part dotted version into one long so that versions compare as numbers.
 */
package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.exception.SystemException;

public class VersionUtils {
    public static long toLong(final String version) {
        String[] segArray = version.split("\\.");
        // Trailing empty parts are dropped by split, so "1.2." also fails here.
        if (segArray.length != 3) {
            throw new SystemException(String.format("Version number: %s is invalid.", version));
        }

        try {
            long major = Integer.parseInt(segArray[0].trim());
            long sub = Integer.parseInt(segArray[1].trim());
            long revision = Integer.parseInt(segArray[2].trim());

            // Example: "1.2.3" gives (1<<32)|(2<<16)|3 = 4295098371.
            return (major << 32) | (sub << 16) | revision;
        } catch (final Exception ex) {
            throw new SystemException(String.format("Version number: %s is invalid.", version), ex);
        }
    }
}
