/*
 * Describes the bs_cust table, system code bs: eleven columns and a primary key on cust_code
 * alone, with no org_code column, unlike bs_cust_lb, bs_cust_lb_sub and bs_cust_mtrltf.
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
 * 客户信息表
 * 
 */
@DbMetaData
public class BsCustTable extends Table {

    public BsCustTable() {
        super("bs_cust", "客户信息表");
        setSystemCode("bs");

        addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE, false));
        addColumn(new Column("cust_name", BsColumnDescDef.CUST_NAME, false));
        addColumn(new Column("cust_name_alias", BsColumnDescDef.CUST_NAME_ALIAS));
        // erp_cust_code carries the false flag, while cust_name_alias and lpn_barcode_ana_code do
        // not.
        addColumn(new Column("erp_cust_code", BsColumnDescDef.ERP_CUST_CODE, false));
        addColumn(new Column("lpn_barcode_ana_code", BsColumnDescDef.LPN_BARCODE_ANA_CODE));
        // fifo_rule defaults to the integer 0, and fifo_a, fifo_b and fifo_c each default to
        // BigDecimal.ZERO.
        addColumn(new Column("fifo_rule", BsColumnDescDef.FIFO_RULE, false)).setDefValue(0);
        addColumn(new Column("fifo_a", BsColumnDescDef.FIFO_A, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("fifo_b", BsColumnDescDef.FIFO_B, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("fifo_c", BsColumnDescDef.FIFO_C, false)).setDefValue(BigDecimal.ZERO);
        // is_valid defaults to the lowercase string y.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        addIndex(new Index("pk_bs_cust", IndexType.PRIMARY_KEY, new String[] { "cust_code" }));
    }
}
