/*
 * Declares bs_lbtype. Each label type row ties together an optional special type code, two rule
 * codes, a label template code and a standard quantity. All of these are stored as plain code
 * columns, and this constructor declares no index on them. System code is bs, and all columns are
 * added before the indexes, which are keyed on (lbtype_code, org_code).
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsLbtypeTable extends Table {

    public BsLbtypeTable() {
        super("bs_lbtype", "生产标签类型表");
        this.setSystemCode("bs");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        addColumn(new Column("lbtype_code",BsColumnDescDef.LBTYPE_CODE,false));
        addColumn(new Column("lbtype_name",BsColumnDescDef.LBTYPE_NAME,false));
        addColumn(new Column("lbtype_spcl_code",BsColumnDescDef.LBTYPE_SPCL_CODE));
        // lb_crt_type defaults to the integer 1. lb_stdqty further down instead uses
        // BigDecimal.ZERO, a decimal default for a quantity column.
        addColumn(new Column("lb_crt_type",BsColumnDescDef.LB_CRT_TYPE, false)).setDefValue(1);
        addColumn(new Column("lpn_type",BsColumnDescDef.LPN_TYPE, false));
        addColumn(new Column("lbrule_code",BsColumnDescDef.LBRULE_CODE));
        addColumn(new Column("olbrule_code",BsColumnDescDef.OLBRULE_CODE));
        addColumn(new Column("label_temp_code",BsColumnDescDef.LABEL_TEMP_CODE));
        addColumn(new Column("lb_stdqty",BsColumnDescDef.LB_STDQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark",BsColumnDescDef.REMARK));
        addIndex(new Index("pk_bs_lbtype", IndexType.PRIMARY_KEY, "lbtype_code", "org_code"));
        // The updated_date index is built into a local variable first and then registered, which
        // has the same effect as adding it inline.
        Index index = new Index("ix_bs_lbtype_fixed", IndexType.NON_UNIQUE, "updated_date");
        addIndex(index);
    }
}
