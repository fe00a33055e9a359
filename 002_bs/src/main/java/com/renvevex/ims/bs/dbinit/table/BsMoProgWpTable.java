/*
 * Declares bs_mo_prog_wp, one row per order, sequence and organisation. Each row carries a
 * mo_tpwp_id reference, a wu_code, integer status columns, an "n"-defaulted is_cancel flag,
 * BigDecimal quantity counters defaulting to zero, and user and date columns. Columns are added
 * first, then the primary key and a non-unique index on mo_tpwp_id; no partition settings are
 * made.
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
 * 工单工序进度表
 */
@DbMetaData
public class BsMoProgWpTable extends Table {
    public BsMoProgWpTable() {
        super("bs_mo_prog_wp", "工单工序进度表");
        setSystemCode("bs");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("mo_tpwp_id", BsColumnDescDef.MO_TPWP_ID, false));
        addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE));
        // wp_ld_stat, wp_mtld_stat and wp_pstld_stat default to integer 0, whereas wp_stat below
        // defaults to 1, so a new row gets a different starting value for wp_stat than for these
        // three.
        addColumn(new Column("wp_ld_stat", BsColumnDescDef.WP_LD_STAT, false)).setDefValue(0);
        addColumn(new Column("wp_mtld_stat", BsColumnDescDef.WP_MTLD_STAT, false)).setDefValue(0);
        addColumn(new Column("wp_pstld_stat", BsColumnDescDef.WP_PSTLD_STAT, false)).setDefValue(0);
        addColumn(new Column("wp_stat", BsColumnDescDef.WP_STAT, false)).setDefValue(1);
        addColumn(new Column("is_cancel", BsColumnDescDef.IS_CANCEL, false)).setDefValue("n");
        // std_cy is defined exactly as in bs_mo_prog: a false third argument and a BigDecimal zero
        // default.
        addColumn(new Column("std_cy", BsColumnDescDef.STD_CY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wp_tbdate", BsColumnDescDef.WP_TBDATE));
        addColumn(new Column("wp_tedate", BsColumnDescDef.WP_TEDATE));
        // Every wp_*qty counter, from wp_tqty through wp_clqty, takes false as its third argument
        // and BigDecimal.ZERO as its default.
        addColumn(new Column("wp_tqty", BsColumnDescDef.WP_TQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wp_psqty", BsColumnDescDef.WP_PSQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wp_fpsqty", BsColumnDescDef.WP_FPSQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wp_ngqty", BsColumnDescDef.WP_NGQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wp_ngqty_seq", BsColumnDescDef.WP_NGQTY_SEQ, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wp_scqty", BsColumnDescDef.WP_SCQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wp_rwqty", BsColumnDescDef.WP_RWQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wp_mjqty", BsColumnDescDef.WP_MJQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wp_flqty", BsColumnDescDef.WP_FLQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wp_clqty", BsColumnDescDef.WP_CLQTY, false)).setDefValue(BigDecimal.ZERO);
        // The tb_ and tf_ user and date columns and tf_code reuse the names from bs_mo_prog, but
        // this table has no tse_ pair.
        addColumn(new Column("tb_date", BsColumnDescDef.TB_DATE));
        addColumn(new Column("tb_user", BsColumnDescDef.TB_USER));
        addColumn(new Column("tf_date", BsColumnDescDef.TF_DATE));
        addColumn(new Column("tf_user", BsColumnDescDef.TF_USER));
        addColumn(new Column("tf_code", BsColumnDescDef.TF_CODE));
        addColumn(new Column("pspl_fst_rs", BsColumnDescDef.PSPL_FST_RS)).setDefValue(0);
        // wp_mtldo_stat and wp_pstldo_stat are the only columns here marked with setStore(false).
        // They sit beside wp_mtld_stat and wp_pstld_stat, which are not marked and differ only by
        // the letter o.
        addColumn(new Column("wp_mtldo_stat", BsColumnDescDef.WP_MTLDO_STAT)).setStore(false);
        addColumn(new Column("wp_pstldo_stat", BsColumnDescDef.WP_PSTLDO_STAT)).setStore(false);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_mo_prog_wp", IndexType.PRIMARY_KEY, new String[]{"mo_code", "seq", "org_code"}));
        // mo_tpwp_id is not part of the key, so it gets a separate non-unique index.
        addIndex(new Index("ix_bs_mo_prog_wp_1", IndexType.NON_UNIQUE, new String[]{"mo_tpwp_id"}));
    }
}
