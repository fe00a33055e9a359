/*
 * Defines bs_tpwp, which attaches per-sequence process settings to a route: each row names a
 * tp_code, tp_seq and wp_code and then carries many flag and type columns. The columns is_clct_wp
 * and is_ngdeal_wp default to "y", and six more is_ columns default to "n". Mode columns take
 * integer def values of 0 or 1, and is_rnd_wp_type takes the integer 1 rather than a y/n string.
 * The quantity columns rnd_wp_nu, rnd_wp_de, rp_scrap_times, lbwp_max_dpart and lbwp_min_dpart
 * take BigDecimal.ZERO. The columns seq, rnd_wp_type, is_auto_rp, wrule_code, rework_tp_code and
 * par_wp_grp get no def value.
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
 * 工艺工序参数表。
 */
@DbMetaData
public class BsTpwpTable extends Table {
    /**
     * Every column and index is registered inside this constructor, and each setDefValue is
     * chained onto the addColumn call for the column it follows.
     */
    public BsTpwpTable() {
        // Passes the physical table name and its description text to Table; the index names
        // declared below reuse this name after their pk_ and ix_ prefixes.
        super("bs_tpwp", "工艺工序参数表");
        // Tags the table with system code "bs", as each table defined alongside it does.
        setSystemCode("bs");
        //ids:组织编码。
        addColumn(
            new Column("org_code", BsColumnDescDef.ORG_CODE, false)
        );
        //ids:工艺路线编码。
        addColumn(
            new Column("tp_code", BsColumnDescDef.TP_CODE, false)
        );
        //ids:工艺序编码。
        addColumn(
            new Column("tp_seq", BsColumnDescDef.TP_SEQ, false)
        );
        //ids:工序编码。
        addColumn(
            new Column("wp_code", BsColumnDescDef.WP_CODE, false)
        );
        //ids:工序路线；工序状态控制。
        addColumn(
            new Column("seq", BsColumnDescDef.SEQ, false)
        );
        //ids:是否采集工序。
        addColumn(
            new Column("is_clct_wp", BsColumnDescDef.IS_CLCT_WP, false)
        ).setDefValue("y");
        //ids:是否不良处理工序。
        addColumn(
            new Column("is_ngdeal_wp", BsColumnDescDef.IS_NGDEAL_WP, false)
        ).setDefValue("y");
        //ids:是否自动批量执行。
        addColumn(
            new Column("is_bat_exec", BsColumnDescDef.IS_BAT_EXEC, false)
        ).setDefValue("n");
        //ids:是否可以再投入批次。
        addColumn(
            new Column("is_rex_bat", BsColumnDescDef.IS_REX_BAT, false)
        ).setDefValue("n");
        //ids:是否流程提示工序。
        addColumn(
            new Column("is_tf_lb", BsColumnDescDef.IS_TF_LB, false)
        ).setDefValue("n");
        //ids:批次QC工序。
        addColumn(
            new Column("is_bat_qc", BsColumnDescDef.IS_BAT_QC)
        ).setDefValue("n");
        //ids:批次抽取层级。
        addColumn(
            new Column("cl_lev_type", BsColumnDescDef.CL_LEV_TYPE, false)
        ).setDefValue(0);
        //ids:放置取工单部件分割类型。
        addColumn(
            new Column("lbwp_dpart_type", BsColumnDescDef.LBWP_DPART_TYPE, false)
        ).setDefValue(0);
        //ids:是否拦截重测工序。
        addColumn(
            new Column("is_retest", BsColumnDescDef.IS_RETEST, false)
        ).setDefValue("n");
        //ids:抽取类型
        addColumn(
            new Column("is_rnd_wp_type", BsColumnDescDef.IS_RND_WP_TYPE, false)
        ).setDefValue(1);
        //ids:随机工序类型。
        addColumn(
            new Column("rnd_wp_type", BsColumnDescDef.RND_WP_TYPE, false)
        );
        //ids:随机工序分子
        addColumn(
            new Column("rnd_wp_nu", BsColumnDescDef.RND_WP_NU, false)
        ).setDefValue(BigDecimal.ZERO);
        //ids:随机工序分母。
        addColumn(
            new Column("rnd_wp_de", BsColumnDescDef.RND_WP_DE, false)
        ).setDefValue(BigDecimal.ZERO);
        //ids:补强百分比数量取值。
        addColumn(
            new Column("rnd_ctl_type", BsColumnDescDef.RND_CTL_TYPE, false)
        ).setDefValue( 0);
        //ids:是否自动创建补片工单。
        addColumn(
            new Column("is_auto_rp", BsColumnDescDef.IS_AUTO_RP, false)
        );
        //ids:是否不良自动报废。
        addColumn(
            new Column("is_auto_scrap", BsColumnDescDef.IS_AUTO_SCRAP)
        ).setDefValue("n");
        //ids:不良自动报废次数。
        addColumn(
            new Column("rp_scrap_times", BsColumnDescDef.RP_SCRAP_TIMES)
        ).setDefValue(BigDecimal.ZERO);
        //ids:批量质量抽取方式。
        addColumn(
            new Column("bat_qc_rnd_type", BsColumnDescDef.BAT_QC_RND_TYPE, false)

        ).setDefValue(1);
        //ids:工序路由编码。
        addColumn(
            new Column("wrule_code", BsColumnDescDef.WRULE_CODE)
        );
        //ids:返工工艺编码。
        addColumn(
            new Column("rework_tp_code", BsColumnDescDef.REWORK_TP_CODE)
        );


        //ids:并行联合组。
        addColumn(
            new Column("par_wp_grp", BsColumnDescDef.PAR_WP_GRP)

        );
        //ids:并行联合组类型
        addColumn(
            new Column("par_wp_grp_type", BsColumnDescDef.PAR_WP_GRP_TYPE, false)

        ).setDefValue(0);

        //ids:工艺设备联合类型
        addColumn(
            new Column("wp_work_type", BsColumnDescDef.WP_WORK_TYPE)
        ).setDefValue(1);

        //ids:工位数据滞留类型。
        addColumn(
            new Column("data_trans_type", BsColumnDescDef.DATA_TRANS_TYPE)

        ).setDefValue(1);

        //ids:SMT线上子数量类型。
        addColumn(
            new Column("smt_subqty_type", BsColumnDescDef.SMT_SUBQTY_TYPE)

        ).setDefValue(0);


        //ids:最大放置数量
        addColumn(
            new Column("lbwp_max_dpart", BsColumnDescDef.LBWP_MAX_DPART)

        ).setDefValue(BigDecimal.ZERO);

        //ids:最小放置数量
        addColumn(
            new Column("lbwp_min_dpart", BsColumnDescDef.LBWP_MIN_DPART)

        ).setDefValue(BigDecimal.ZERO);



        // The primary key is tp_code, tp_seq and org_code without wp_code, so each sequence of a
        // route has exactly one settings row per organisation: a row (R1, 30, ORG1) with WP_A
        // rules out a second row (R1, 30, ORG1) with WP_B.
        addIndex(
            new Index("pk_bs_tpwp" , IndexType.PRIMARY_KEY ,
                new String[]{"tp_code" , "tp_seq" , "org_code"})
        );
        // wp_code has its own non-unique index, so the same process can appear in many routes and
        // sequences.
        addIndex(
            new Index("ix_bs_tpwp_1" , IndexType.NON_UNIQUE , new String[]{"wp_code"})
        );


    }
}
