/*
 * Collects column settings for a select and serializes the whole collection as one JSON array
 * through CoreUtils. add returns its argument, so a caller can keep setting the real column code
 * on the entry after adding it.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * select设置的配置
 */
public class SelectCfg {
    /**
     * Keeps insertion order and allows duplicates; remove drops the first entry equal to the
     * argument, and because CfgDto does not override equals, that means the same instance.
     */
    private Collection<CfgDto> cfgs = new ArrayList<>();

    public CfgDto add(CfgDto cfgDto) {
        cfgs.add(cfgDto);
        return cfgDto;
    }

    public boolean remove(CfgDto cfgDto) {
        return cfgs.remove(cfgDto);
    }

    public String toJson() {
        return CoreUtils.objectToJson(cfgs);
    }

    public static class CfgDto {
        private String columnCode = "";
        private String realColumnCode = "";

        public CfgDto(final String columnCode) {
            this.columnCode = columnCode;
        }

        public String getColumnCode() {
            return columnCode;
        }

        public void setColumnCode(final String columnCode) {
            this.columnCode = columnCode;
        }

        public String getRealColumnCode() {
            return realColumnCode;
        }

        public void setRealColumnCode(final String realColumnCode) {
            this.realColumnCode = realColumnCode;
        }
    }
}
