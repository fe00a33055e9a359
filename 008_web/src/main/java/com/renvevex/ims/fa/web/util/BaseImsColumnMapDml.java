/*
 * Loads code-value display rows into ims_column_map, keyed by column code and value. Each value's
 * name is registered as a zh_CN message through an inner loader that getArrayDml returns.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * 柄值名称对应的数据载入
 * 
 *
 */
public class BaseImsColumnMapDml extends Dml implements AdditionalDml {
    private BaseImsMessageDml messageDml = new BaseImsMessageDml();

    public BaseImsColumnMapDml() {
        super("ims_column_map");
        setKeyColumns(new String[] { "column_code", "column_value" });
    }

    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        // The message key joins code and value with a dot, so code "status" and value "1" give
        // "status.1"; unlike the other loaders here it has no prefix, and its messages get type
        // "v".
        if ( dataRow.existsAndNotEmpty("column_value_name")) {
            dataRow.setString("column_value_key",
                    dataRow.getString("column_code") + "." + dataRow.getString("column_value"));
            ScriptParams row = messageDml.add(dataRow.getString("column_value_key"), dataRow.getString("column_value_name"));
            row.setString("msg_type", "v");
        }

        // Dropped whether or not a message was made, so the name never reaches ims_column_map.
        dataRow.remove("column_value_name");
        return super.add(dataRow);
    }

    public ScriptParams add(final String columnCode, final String columnValue, final String columnValueName) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("column_code", columnCode);
        dataRow.setString("column_value", columnValue);
        dataRow.setString("is_valid", "y");
        dataRow.setString("column_value_name", columnValueName);
        return add(dataRow);
    }

    /**
     * Integer values are stored as decimal text, so 1 and "1" build the same row.
     */
    public ScriptParams add(final String columnCode, final int columnValue, final String columnValueName) {
    	return add(columnCode, Integer.toString(columnValue), columnValueName);
    }
    
    public Dml[] getArrayDml() {
        return new Dml[] { this.messageDml, };
    }
}
