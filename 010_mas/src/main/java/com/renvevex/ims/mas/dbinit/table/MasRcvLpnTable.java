/*
 * Defines the mas_rcv_lpn table for the dbinit framework. The constructor names the table and
 * gives its description, assigns system code mas, and adds the columns. It then declares a
 * four-column primary key and five single-column non-unique indexes. The key begins with rcv_code
 * and seq, and the mas_rcv_mtrl key uses the same two columns with org_code. A row here can
 * therefore be matched to a material line by rcv_code, seq and org_code, and lpn_id tells apart
 * several rows under one line.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

import java.math.BigDecimal;

/**
 * 领料单的LPN
 */
@DbMetaData
public class MasRcvLpnTable extends Table {

    public MasRcvLpnTable() {
        super("mas_rcv_lpn", "领料单LPN记录表");
        setSystemCode("mas");

        addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        addColumn(new Column("rcv_code", MasColumnDescDef.RCV_CODE, false));
        addColumn(new Column("seq", MasColumnDescDef.SEQ, false));
        addColumn(new Column("lpn_id", MasColumnDescDef.LPN_ID, false));
        addColumn(new Column("lpn", MasColumnDescDef.LPN, true));
        addColumn(new Column("mo_code", MasColumnDescDef.MO_CODE, false));
        addColumn(new Column("wp_code", MasColumnDescDef.WP_CODE));
        addColumn(new Column("store_code", MasColumnDescDef.STORE_CODE, false));
        addColumn(new Column("mtrl_code", MasColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("is_main", MasColumnDescDef.IS_MAIN, false));
        addColumn(new Column("main_code", MasColumnDescDef.MAIN_CODE, false));
        addColumn(new Column("lotno", MasColumnDescDef.LOTNO, true));
        addColumn(new Column("sku_code", MasColumnDescDef.SKU_CODE, true));
        // addColumn returns the column just added, so setDefValue attaches the default to lpn_qty;
        // it starts at BigDecimal.ZERO.
        addColumn(new Column("lpn_qty", MasColumnDescDef.QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("heat_code", MasColumnDescDef.HEAT_CODE, true));
        addColumn(new Column("heat_lotno", MasColumnDescDef.HEAT_LOTNO, true));
        addColumn(new Column("cast_no", MasColumnDescDef.CAST_NO, true));
        addColumn(new Column("frgd_lotno", MasColumnDescDef.FRGD_LOTNO, true));
        // mn_inc is the only column here whose description comes from BsColumnDescDef rather than
        // MasColumnDescDef.
        addColumn(new Column("mn_inc", BsColumnDescDef.MN_INC, true));
        addColumn(new Column("remark", MasColumnDescDef.REMARK));
        addColumn(new Column("is_rcv_mcfm", MasColumnDescDef.IS_RCV_MCFM, false));
        addColumn(new Column("rcv_mcfm_by", MasColumnDescDef.RCV_MCFM_BY, true));
        addColumn(new Column("rcv_mcfm_date", MasColumnDescDef.RCV_MCFM_DATE, true));
        addColumn(new Column("remark", MasColumnDescDef.REMARK, true));


        // Every primary-key column above is passed false as the third Column argument, and
        // org_code sits last in the key.
        addIndex(new Index("pk_mas_rcv_lpn", IndexType.PRIMARY_KEY, "rcv_code", "seq", "lpn_id", "org_code"));

        addIndex(new Index("ix_mas_rcv_lpn_1", IndexType.NON_UNIQUE, "mtrl_code"));
        // lpn_id is third in the composite key, so a lookup by lpn_id alone needs this separate
        // index.
        addIndex(new Index("ix_mas_rcv_lpn_2", IndexType.NON_UNIQUE, "lpn_id"));
        addIndex(new Index("ix_mas_rcv_lpn_3", IndexType.NON_UNIQUE, "mo_code"));
        addIndex(new Index("ix_mas_rcv_lpn_4", IndexType.NON_UNIQUE, "wp_code"));
        addIndex(new Index("ix_mas_rcv_lpn_5", IndexType.NON_UNIQUE, "main_code"));
    }
}
