/*
 * Declares the schema of table bs_label_temp, described as the label print template table, under
 * system code bs. The constructor passes the name and description to the Table superclass, then
 * adds eight columns in order and a single primary-key index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLabelTempTable extends Table {
	public BsLabelTempTable() {
        super("bs_label_temp", "标签打印模板表");
        setSystemCode("bs");
        

        this.addColumn(new Column("label_temp_code", BsColumnDescDef.LABEL_TEMP_CODE, false));
        this.addColumn(new Column("label_temp_name", BsColumnDescDef.LABEL_TEMP_NAME, false));
        // label_temp_type defaults to the integer 1 and prt_tool_type to 0. Further down,
        // is_preset defaults to the string n and is_valid to y, so an insert that omits these four
        // columns still gets values.
        this.addColumn(new Column("label_temp_type", BsColumnDescDef.LABEL_TEMP_TYPE, false)).setDefValue(1);
        this.addColumn(new Column("prt_tool_type", BsColumnDescDef.PRT_TOOL_TYPE, false)).setDefValue(0);
        this.addColumn(new Column("label_class", BsColumnDescDef.LABEL_CLASS));
        this.addColumn(new Column("is_preset", BsColumnDescDef.IS_PRESET)).setDefValue("n");
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // The key holds only label_temp_code, so each template code can appear in one row at most.
        this.addIndex(new Index("pk_bs_label_temp", IndexType.PRIMARY_KEY, new String[] { "label_temp_code" }));
    }
}
