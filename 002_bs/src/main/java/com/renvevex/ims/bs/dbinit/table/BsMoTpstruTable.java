/*
 * Declares bs_mo_tpstru, the routing structure of a work order. Each row places a step (tp_seq,
 * wp_code) within a route and records both its preceding step and its preceding collection step,
 * each with a pass flag. A surrogate id is the primary key, and mo_code and tp_code get separate
 * indexes.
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
 * 描述：工单工艺结构表
 *
 */
@DbMetaData
public class BsMoTpstruTable extends Table {

    public BsMoTpstruTable() {
        super("bs_mo_tpstru", "工单工艺结构表");

        setSystemCode("bs");
        addColumn(new Column("bs_mo_tpstru_id", BsColumnDescDef.BS_MO_TPSTRU_ID, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE, false));
        addColumn(new Column("tp_seq", BsColumnDescDef.TP_SEQ, false));
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
        // pre_tp_seq and pre_tp_clct_seq default to BigDecimal.ZERO, while the matching wp_code
        // columns have no default. A row inserted without a predecessor keeps the zero sequence
        // and a "y" pass flag.
        addColumn(new Column("pre_tp_seq", BsColumnDescDef.PRE_TP_SEQ, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("pre_wp_code", BsColumnDescDef.PRE_WP_CODE));
        addColumn(new Column("is_pre_pass", BsColumnDescDef.IS_PRE_PASS, false)).setDefValue("y");
        addColumn(new Column("pre_tp_clct_seq", BsColumnDescDef.PRE_TP_CLCT_SEQ, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("pre_clct_wp_code", BsColumnDescDef.PRE_CLCT_WP_CODE));
        addColumn(new Column("is_pre_clct_pass", BsColumnDescDef.IS_PRE_CLCT_PASS, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Because the key is the surrogate bs_mo_tpstru_id, nothing in this schema prevents the
        // same mo_code, tp_code and tp_seq from appearing in more than one row.
        addIndex(new Index("pk_bs_mo_tpstru", IndexType.PRIMARY_KEY, new String[]{"bs_mo_tpstru_id"}));
        addIndex(new Index("ix_bs_mo_tpstru_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        addIndex(new Index("ix_bs_mo_tpstru_2", IndexType.NON_UNIQUE, new String[]{"tp_code"}));

    }
}
