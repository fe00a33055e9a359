/*
 * Defines the bs_agv_point_dt table, described as the AGV landmark detail table, as a Table whose
 * constructor adds its columns and then its indexes. Each row is keyed by a point code and a
 * sequence number. The row can carry references to pl, wp, dev, store and storeloc codes, plus an
 * await point and an inout_type that defaults to 0.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvPointDtTable extends Table {

    public BsAgvPointDtTable() {
        super("bs_agv_point_dt", "AGV地标明细表");
        setSystemCode("bs");

        addColumn(new Column("agv_point_code", BsColumnDescDef.AGV_POINT_CODE,
                false));

        addColumn(new Column("seq", BsColumnDescDef.SEQ,
                false));

        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));

        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));

        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE));

        addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE));

        addColumn(new Column("storeloc_code", BsColumnDescDef.STORELOC_CODE));

        addColumn(new Column("await_point_code", BsColumnDescDef.AWAIT_POINT_CODE));

        addColumn(new Column("inout_type", BsColumnDescDef.INOUT_TYPE,
                false)).setDefValue(0);

        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // With agv_point_code and seq together as the key, one point code can own many detail
        // rows, each with a distinct seq, for example seq 1 and 2 under the same point.
        addIndex(new Index("pk_bs_age_point_dt", IndexType.PRIMARY_KEY,
                new String[] {"agv_point_code", "seq"}));

        // The five non-unique indexes each cover one reference code, so detail rows can be looked
        // up by any of them. await_point_code and inout_type get no index.
        addIndex(new Index("ix_bs_agv_point_dt_1", IndexType.NON_UNIQUE,
                new String[] {"pl_code"}));

        addIndex(new Index("ix_bs_agv_point_dt_2", IndexType.NON_UNIQUE,
                new String[] {"wp_code"}));

        addIndex(new Index("ix_bs_agv_point_dt_3", IndexType.NON_UNIQUE,
                new String[] {"dev_code"}));

        addIndex(new Index("ix_bs_agv_point_dt_4", IndexType.NON_UNIQUE,
                new String[] {"store_code"}));

        addIndex(new Index("ix_bs_agv_point_dt_5", IndexType.NON_UNIQUE,
                new String[] {"storeloc_code"}));
    }
}
