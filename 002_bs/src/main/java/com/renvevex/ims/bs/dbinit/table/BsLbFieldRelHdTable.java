/*
 * Declares table bs_lb_field_rel_hd, the header for the label field mapping codes, under system
 * code bs, with four columns keyed on lb_field_type_code alone.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLbFieldRelHdTable extends Table {
	public BsLbFieldRelHdTable() {
        super("bs_lb_field_rel_hd", "标签字段对照码主表");
        setSystemCode("bs");
        
       
        this.addColumn(new Column("lb_field_type_code", BsColumnDescDef.LB_FIELD_TYPE_CODE, false));
        // The name key column takes the shared MESSAGE_KEY description rather than a
        // table-specific one.
        this.addColumn(new Column("lb_field_type_name_key", BsColumnDescDef.MESSAGE_KEY, false));
        // lb_field_type_name is marked setStore(false), unlike the name key column beside it.
        this.addColumn(new Column("lb_field_type_name", BsColumnDescDef.LB_FIELD_TYPE_NAME)).setStore(false);
        this.addColumn(new Column("lb_field_cls", BsColumnDescDef.LB_FIELD_CLS, false));
        this.addIndex(new Index("pk_bs_lb_field_rel_hd", IndexType.PRIMARY_KEY, new String[] { "lb_field_type_code" }));
    }
}
