/*
 * Declares bs_mo_prog, keyed per order, sequence and organisation. Besides the key it has a
 * production line code, two mirrored groups of BigDecimal quantity columns defaulting to zero,
 * paired user and date columns, shift fields, two integer columns defaulting to 0, and p_rate
 * marked setStore(false). Columns come first, then the primary key and an index on pl_code. No
 * partition settings are made, unlike bs_mo_mtrlloc and bs_mo_pcb.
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
 * 工单进度表
 */
@DbMetaData
public class BsMoProgTable extends Table {
    public BsMoProgTable() {
        super("bs_mo_prog", "工单进度表");
        setSystemCode("bs");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
        // The t_qty group (t_qty, top_t_qty, bot_t_qty, one_t_qty, two_t_qty) is mirrored by
        // od_t_qty through od_two_t_qty further down. Both groups use the same suffixes, a false
        // third argument and a BigDecimal.ZERO default.
        addColumn(new Column("t_qty", BsColumnDescDef.T_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("top_t_qty", BsColumnDescDef.TOP_T_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("bot_t_qty", BsColumnDescDef.BOT_T_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("one_t_qty", BsColumnDescDef.ONE_T_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("two_t_qty", BsColumnDescDef.TWO_T_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("scrap_qty", BsColumnDescDef.SCRAP_QTY, false)).setDefValue(BigDecimal.ZERO);
        // The tb_, tse_ and tf_ user and date pairs, plus tf_code, use the two-argument
        // constructor and receive no default.
        addColumn(new Column("tb_date", BsColumnDescDef.TB_DATE));
        addColumn(new Column("tb_user", BsColumnDescDef.TB_USER));
        addColumn(new Column("ld_edate", BsColumnDescDef.LD_EDATE));
        // ld_dpart is the only column between these date pairs that takes a false third argument
        // and a BigDecimal zero default; ld_edate beside it has neither.
        addColumn(new Column("ld_dpart", BsColumnDescDef.LD_DPART, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("tse_date", BsColumnDescDef.TSE_DATE));
        addColumn(new Column("tse_user", BsColumnDescDef.TSE_USER));
        addColumn(new Column("tf_date", BsColumnDescDef.TF_DATE));
        addColumn(new Column("tf_user", BsColumnDescDef.TF_USER));
        addColumn(new Column("tf_code", BsColumnDescDef.TF_CODE));
        // fw_ and lw_ each have a begin date and an end date column, all built with the
        // two-argument constructor and no default.
        addColumn(new Column("fw_bdate", BsColumnDescDef.FW_BDATE));
        addColumn(new Column("fw_edate", BsColumnDescDef.FW_EDATE));
        addColumn(new Column("lw_bdate", BsColumnDescDef.LW_BDATE));
        addColumn(new Column("lw_edate", BsColumnDescDef.LW_EDATE));
        addColumn(new Column("std_cy", BsColumnDescDef.STD_CY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("od_t_qty", BsColumnDescDef.OD_T_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("od_top_t_qty", BsColumnDescDef.OD_TOP_T_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("od_bot_t_qty", BsColumnDescDef.OD_BOT_T_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("od_one_t_qty", BsColumnDescDef.OD_ONE_T_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("od_two_t_qty", BsColumnDescDef.OD_TWO_T_QTY, false)).setDefValue(BigDecimal.ZERO);
        // pspl_fst_rs and moprewk_stat are the only columns in this table that pair the
        // two-argument constructor with a default, an integer 0.
        addColumn(new Column("pspl_fst_rs", BsColumnDescDef.PSPL_FST_RS)).setDefValue(0);
        addColumn(new Column("pspl_shift_code", BsColumnDescDef.PSPL_SHIFT_CODE));
        addColumn(new Column("pspl_shift_time", BsColumnDescDef.PSPL_SHIFT_TIME));
        addColumn(new Column("moprewk_stat", BsColumnDescDef.MOPREWK_STAT)).setDefValue(0);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // p_rate is the only column here marked with setStore(false).
        addColumn(new Column("p_rate", BsColumnDescDef.P_RATE)).setStore(false);

        // The key lists mo_code, seq and org_code in the same order as the keys of bs_mo_prog_wp
        // and bs_mo_prog_wp_pcb, so all three tables share one key shape.
        addIndex(new Index("pk_bs_mo_prog", IndexType.PRIMARY_KEY, new String[]{"mo_code", "seq", "org_code"}));
        addIndex(new Index("ix_bs_mo_prog_1", IndexType.NON_UNIQUE, new String[]{"pl_code"}));
    }
}
