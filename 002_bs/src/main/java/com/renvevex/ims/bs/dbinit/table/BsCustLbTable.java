/*
 * Describes the bs_cust_lb table, system code bs: fifteen columns, a primary key on cust_code, seq
 * and org_code, and a non-unique index on updated_date.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 客户主标签属性表
 * 
 */
@DbMetaData
public class BsCustLbTable extends Table {

    public BsCustLbTable() {
        super("bs_cust_lb", "客户主标签属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        // lbcre_type and lbtf_type default to the integer 0 and lb_stdqty to BigDecimal.ZERO, so
        // the numeric defaults here mix int and BigDecimal values.
        addColumn(new Column("lbcre_type", BsColumnDescDef.LBCRE_TYPE, false)).setDefValue(0);
        addColumn(new Column("lbtype_code", BsColumnDescDef.LBTYPE_CODE));
        addColumn(new Column("lbrule_code", BsColumnDescDef.LBRULE_CODE));
        addColumn(new Column("olbrule_code", BsColumnDescDef.OLBRULE_CODE));
        addColumn(new Column("lb_stdqty", BsColumnDescDef.LB_STDQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("pre_lbtype_code", BsColumnDescDef.PRE_LBTYPE_CODE));
        addColumn(new Column("lbtf_type", BsColumnDescDef.LBTF_TYPE, false)).setDefValue(0);
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE));
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
        addColumn(new Column("label_temp_code", BsColumnDescDef.LABEL_TEMP_CODE));
        // is_valid defaults to the lowercase string y, as in bs_cust and bs_country.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // The key uses the same columns in the same order as bs_cust_lb_sub's key.
        addIndex(new Index("pk_bs_cust_lb", IndexType.PRIMARY_KEY, new String[] { "cust_code", "seq", "org_code" }));
        // ix_bs_cust_lb_fixed covers updated_date, which is not one of the columns this
        // constructor adds; it is the only index besides the primary key.
        addIndex(new Index("ix_bs_cust_lb_fixed", IndexType.NON_UNIQUE, new String[] { "updated_date" }));
    }
}
