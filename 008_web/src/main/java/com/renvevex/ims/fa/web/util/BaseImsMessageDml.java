/*
 * Queues localized text rows into ims_message with cache mode on, keyed by message key and locale.
 * The two-argument add builds a zh_CN row only for non-empty text, and every row goes through
 * add(ScriptParams), which trims the text.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.impl.ColumnCompareImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

import org.apache.commons.lang3.StringUtils;

/**
 * 局部文言信息对应的数据载入
 * 
 *
 */
public class BaseImsMessageDml extends Dml {
    public BaseImsMessageDml() {
        super("ims_message");
        setCacheMode(true);
        setKeyColumns(new String[] { "msg_key", "locale_code" });
        setCompareColumns(new String[] { "msg_value", "msg_type", "is_modified" });
        // A stored row counts as different only when msg_value, msg_type or is_modified differ and
        // its stored is_modified is "n"; rows stored with any other is_modified value are left
        // unchanged.
        setColumnCompare(new ColumnCompareImpl() {
            @Override
            public boolean unEqual(final Dml dml, final DataRow existsRow, final ScriptParams writeRow) {
                return super.unEqual(dml, existsRow, writeRow) && "n".equals(existsRow.getString("is_modified"));
            }
        });
    }

    @Override
    public ScriptParams add(final ScriptParams scriptParams) {
        // Trimming runs only for non-empty values, and a value made only of spaces becomes empty
        // after it.
        if (scriptParams.existsAndNotEmpty("msg_value")) {
            scriptParams.setString("msg_value", scriptParams.getString("msg_value").trim());
        }
        return super.add(scriptParams);
    }

    /**
     * 新增一条简体中文消息,消息值为空时不新增
     */
    public ScriptParams add(final String msgKey, final String msgValue) {
        // The row is returned even when msgValue is null or empty; it is then an empty row that
        // was never queued, so a caller setting msg_type on it changes nothing that was queued.
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        if (StringUtils.isNotEmpty(msgValue)) {
            dataRow.setString("msg_key", msgKey);
            dataRow.setString("locale_code", "zh_CN");
            dataRow.setString("msg_value", StringUtils.isNotEmpty(msgValue) ? msgValue : ".");
            dataRow.setString("is_valid", "y");
            dataRow.setString("msg_type", "c");
            dataRow.setString("is_modified", "n");
            dataRow.setString("is_preset", "y");
            add(dataRow);
        }
        return dataRow;
    }
}
