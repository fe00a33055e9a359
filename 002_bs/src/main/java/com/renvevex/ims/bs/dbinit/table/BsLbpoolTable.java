/*
 * Declares table bs_lbpool, described as the number pool header table, under system code bs. It
 * holds pool name, three count columns, an assignment-complete flag, an optional customer code and
 * a validity flag, keyed on lbpool_code and indexed by customer and updated_date.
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
public class BsLbpoolTable extends Table {
	public BsLbpoolTable() {
        super("bs_lbpool", "号码池主表");
        setSystemCode("bs");
        
        this.addColumn((new Column("lbpool_code", BsColumnDescDef.LBPOOL_CODE, false)));
        this.addColumn((new Column("lbpool_name", BsColumnDescDef.LBPOOL_NAME, false)));
        // lbpool_cnt, assigned_cnt and unassigned_cnt all default to BigDecimal.ZERO, so a newly
        // inserted pool reports 0 of each until they are written.
        this.addColumn((new Column("lbpool_cnt", BsColumnDescDef.LBPOOL_CNT, false))).setDefValue(BigDecimal.ZERO);
        this.addColumn((new Column("assigned_cnt", BsColumnDescDef.ASSIGNED_CNT, false))).setDefValue(BigDecimal.ZERO);
        this.addColumn((new Column("unassigned_cnt", BsColumnDescDef.UNASSIGNED_CNT, false))).setDefValue(BigDecimal.ZERO);
        // is_assigned_cmp defaults to n and is_valid further down to y.
        this.addColumn((new Column("is_assigned_cmp", BsColumnDescDef.IS_ASSIGNED_CMP, false))).setDefValue("n");
        this.addColumn((new Column("cust_code", BsColumnDescDef.CUST_CODE)));
        this.addColumn((new Column("is_valid", BsColumnDescDef.IS_VALID, false))).setDefValue("y");
        this.addColumn((new Column("remark", BsColumnDescDef.REMARK)));
        this.addIndex((new Index("pk_bs_lbpool", IndexType.PRIMARY_KEY, new String[] { "lbpool_code" })));
        // The non-unique cust_code index serves lookups of all pools for one customer code.
        this.addIndex((new Index("ix_bs_lbpool_1", IndexType.NON_UNIQUE, new String[] { "cust_code" })));
        // The updated_date column indexed here is not added by this constructor.
        this.addIndex((new Index("ix_bs_lbpool_fixed", IndexType.NON_UNIQUE, new String[] { "updated_date" })));
    }
}
