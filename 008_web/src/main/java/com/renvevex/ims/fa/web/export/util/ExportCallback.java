/*
 * Hook supplying a cell's export value; returning null keeps default handling.
 */
package com.renvevex.ims.fa.web.export.util;

import com.renvevex.ims.fa.web.dao.util.ExportValueEventObject;

/**
 * 导出回调接口
 */
@FunctionalInterface
public interface ExportCallback {
    Object getExportValue(ExportValueEventObject eventObject);
}
