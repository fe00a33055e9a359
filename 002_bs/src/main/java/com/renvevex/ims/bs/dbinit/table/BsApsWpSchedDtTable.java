/*
 * Defines the bs_aps_wp_sched_dt table. Each row ties an aps_wp_code, seq and sub_seq within an
 * org to a tp_code and tp_seq, a wp_code and a wu_code, with quantity, date and group fields. The
 * constructor adds the columns, the four-part primary key and four indexes, then sets yearly
 * partitioning on created_date.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

import java.math.BigDecimal;

/**
 * @Desc: 工序计划排程明细表
 *
 */
@DbMetaData
public class BsApsWpSchedDtTable extends Table {
    public BsApsWpSchedDtTable() {
        super("bs_aps_wp_sched_dt", "工序计划排程明细表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("aps_wp_code", BsColumnDescDef.APS_WP_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        // sub_seq extends the key beyond the code-plus-seq pattern of bs_aps_pl_sched, so one seq
        // can hold several rows, for example seq 1 with sub_seq 1 and 2.
        addColumn(new Column("sub_seq", BsColumnDescDef.SUB_SEQ, false));
        addColumn(new Column("is_thisnew", BsColumnDescDef.IS_THISNEW, false)).setDefValue("n");
        addColumn(new Column("mo_tpwp_id", BsColumnDescDef.MO_TPWP_ID));
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE, false));
        addColumn(new Column("tp_seq", BsColumnDescDef.TP_SEQ, false));
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
        addColumn(new Column("wp_work_type", BsColumnDescDef.WP_WORK_TYPE));
        addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE, false));
        addColumn(new Column("p_qty", BsColumnDescDef.P_QTY, false));
        addColumn(new Column("remain_qty", BsColumnDescDef.REMAIN_QTY, false));
        addColumn(new Column("rem_minutes", BsColumnDescDef.REM_MINUTES, false));
        addColumn(new Column("wp_pbdate", BsColumnDescDef.WP_PBDATE, false));
        addColumn(new Column("wp_pedate", BsColumnDescDef.WP_PEDATE, false));
        addColumn(new Column("std_cy", BsColumnDescDef.STD_CY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("person_num", BsColumnDescDef.PERSON_NUM, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("par_wp_grp", BsColumnDescDef.PAR_WP_GRP));
        // par_wp_grp has no default and uses the two-argument constructor, while par_wp_grp_type
        // takes the false flag and defaults to 0.
        addColumn(new Column("par_wp_grp_type", BsColumnDescDef.PAR_WP_GRP_TYPE, false)).setDefValue(0);
        addColumn(new Column("def_pbdate", BsColumnDescDef.DEF_PBDATE, false));
        addColumn(new Column("aps_pbdate", BsColumnDescDef.APS_PBDATE, false));
        addColumn(new Column("aps_pedate", BsColumnDescDef.APS_PEDATE, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // 索引 Start
        addIndex(new Index("pk_bs_aps_wp_sched_dt", IndexType.PRIMARY_KEY, "aps_wp_code", "seq", "sub_seq", "org_code"));

        addIndex(new Index("ix_bs_aps_wp_sched_dt_1", IndexType.NON_UNIQUE, "mo_tpwp_id"));
        // tp_code and tp_seq are indexed together in that order, so this one index serves lookups
        // by tp_code alone or by the pair.
        addIndex(new Index("ix_bs_aps_wp_sched_dt_2", IndexType.NON_UNIQUE, "tp_code", "tp_seq"));
        addIndex(new Index("ix_bs_aps_wp_sched_dt_3", IndexType.NON_UNIQUE, "wp_code"));
        addIndex(new Index("ix_bs_aps_wp_sched_dt_4", IndexType.NON_UNIQUE, "wu_code"));
        // 索引 End

        // 设置分区
        setPartitionColumnCode("created_date");
        // As in bs_aps_pl_sched, partitioning follows created_date with cycle type YEAR and a
        // cycle value of 1, and created_date is not added by this constructor.
        setPartitionCycleType(PartitionCycleType.YEAR);
        setCycleValue(1);
    }
}
