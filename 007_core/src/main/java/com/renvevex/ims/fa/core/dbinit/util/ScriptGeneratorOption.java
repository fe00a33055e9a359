/*
 * Options for a ScriptGenerator, holding the scan package list. The list starts as an empty array
 * and is stored without copying.
 */
package com.renvevex.ims.fa.core.dbinit.util;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ScriptGeneratorOption {

    private String[] scanPackages = new String[0];

    public String[] getScanPackages() {
        return scanPackages;
    }

    public void setScanPackages(final String[] scanPackages) {
        this.scanPackages = scanPackages;
    }

    @Override
    public String toString() {
        // Builds a JSON-style string of all fields by reflection.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
    }
}
