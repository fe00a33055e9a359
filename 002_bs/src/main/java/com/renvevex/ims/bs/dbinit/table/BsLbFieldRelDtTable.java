/*
 * Declares table bs_lb_field_rel_dt, described as the label field mapping code table, under system
 * code bs, with seven columns and a two-column primary key. Its lb_field_type_code column is the
 * same column that alone keys bs_lb_field_rel_hd.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLbFieldRelDtTable extends Table {
	public BsLbFieldRelDtTable() {
        super("bs_lb_field_rel_dt", "标签字段对照码表");
        setSystemCode("bs");
        
        this.addColumn((new Column("lb_field_type_code", BsColumnDescDef.LB_FIELD_TYPE_CODE, false)));
        this.addColumn((new Column("lb_field_rel_key", BsColumnDescDef.LB_FIELD_REL_KEY, false)));
        this.addColumn((new Column("field_name", BsColumnDescDef.FIELD_NAME, false)));
        this.addColumn((new Column("field_msg_key", BsColumnDescDef.FIELD_MSG_KEY)));
        this.addColumn((new Column("is_fix", BsColumnDescDef.IS_FIX, false)));
        this.addColumn((new Column("remark", BsColumnDescDef.REMARK)));
        // field_msg_value is the only column in this table given setStore(false), and it is added
        // after remark.
        this.addColumn((new Column("field_msg_value", BsColumnDescDef.FIELD_MSG_VALUE))).setStore(false);
        // Because the key pairs type code with rel key, type A may hold rows (A, k1) and (A, k2)
        // but never (A, k1) twice.
        this.addIndex((new Index("pk_bs_lb_field_rel_dt", IndexType.PRIMARY_KEY, new String[] { "lb_field_type_code", "lb_field_rel_key" })));
    }
}
