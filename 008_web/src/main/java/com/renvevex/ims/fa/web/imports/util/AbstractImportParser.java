/*
 * Base for import parsers: it holds the request parameters given at construction and an
 * AppBeanContext set afterwards, and declares the format, data-reading and closing contract. The
 * sheet methods default to no sheets, and isNotEmptyDataRow lets subclasses drop blank rows.
 */
package com.renvevex.ims.fa.web.imports.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbstractImportParser implements Closeable {
    private final DataRow params;

    /**
     * The constructor does not set this; callers must call setAppBeanContext before any method
     * that reads messages or parameters through it.
     */
    private AppBeanContext appBeanContext;

    public AbstractImportParser(final DataRow params) {
        this.params = params;
    }

    public abstract String getFormat();

    @Override
    public abstract void close() throws IOException;

    public abstract DataTable getData(final int maxCount);

    public DataRow getParams() {
        return this.params;
    }

    public List<String> getSheetNames() {
        return new ArrayList<String>();
    }

    public String getActiveSheetName() {
        return "";
    }

    public AppBeanContext getAppBeanContext() {
        return appBeanContext;
    }

    public void setAppBeanContext(final AppBeanContext appBeanContext) {
        this.appBeanContext = appBeanContext;
    }

    /**
     * Returns true as soon as any key holds a non-empty value; a row with no keys gives false.
     */
    protected boolean isNotEmptyDataRow(final DataRow dataRow) {
        boolean result = false;
        Set<String> columnCodes = dataRow.keySet();
        for (String columnCode : columnCodes) {
            result = dataRow.existsAndNotEmpty(columnCode);
            if (result) {
                break;
            }
        }

        return result;
    }
}
