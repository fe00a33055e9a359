/*
 * Declares bs_mo_smt, the work order SMT attribute table, with at most one row per mo_code and
 * org_code pair as its primary key enforces. The constructor registers columns with defaults and
 * one key on the Table base.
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
public class BsMoSmtTable extends Table{

    public BsMoSmtTable() {
        super("bs_mo_smt", "工单SMT属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        // bom_side, t_qty_type and lbstat_type default to integers (0, 0 and 1), while
        // joined_board and joined_mult default to BigDecimal.ZERO. joined_type passes the same
        // false flag but gets no default.
        addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false)).setDefValue(0);
        addColumn(new Column("joined_board", BsColumnDescDef.JOINED_BOARD, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("joined_type", BsColumnDescDef.JOINED_TYPE, false));
        addColumn(new Column("joined_mult", BsColumnDescDef.JOINED_MULT, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("t_qty_type", BsColumnDescDef.T_QTY_TYPE, false)).setDefValue(0);
        addColumn(new Column("twoway_whole_type", BsColumnDescDef.TWOWAY_WHOLE_TYPE));
        addColumn(new Column("lbstat_type", BsColumnDescDef.LBSTAT_TYPE, false)).setDefValue(1);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // trace_one_is_top is the only column in this table that calls setStore(false), and it is
        // added after remark.
        addColumn(new Column("trace_one_is_top", BsColumnDescDef.TRACE_ONE_IS_TOP)).setStore(false);

        addIndex(new Index("pk_bs_mo_smt_1", IndexType.PRIMARY_KEY, "mo_code", "org_code"));
    }
}
