/*
 * Declares bs_mo, the work order table and the widest in this group. Its constructor registers
 * identity, plan date, status, cancellation and other columns, then marks a trailing block with
 * setStore(false). It also sets yearly partitioning on created_date and adds a primary key plus
 * seven secondary indexes. bs_mo_sched and bs_mo_smt key their rows on the same mo_code and
 * org_code pair.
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

@DbMetaData
public class BsMoTable extends Table {

    /**
     * 构造函数
     */
    public BsMoTable() {
        // super receives the physical table name and its description, and setSystemCode("bs") tags
        // the table with the same code as the other bs_ tables here.
        super("bs_mo", "工单表");
        setSystemCode("bs");

        // org_code and mo_code together form the primary key added after all columns. phase_code,
        // prod_code, p_qty and the init_pbdate/init_pedate pair also pass false as the third
        // argument.
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("phase_code", BsColumnDescDef.PHASE_CODE, false));
        addColumn(new Column("wplan_code", BsColumnDescDef.WPLAN_CODE));
        addColumn(new Column("erp_mo", BsColumnDescDef.ERP_MO));
        // Type and status codes take integer defaults: mo_type 0, cal_res_type 1, mo_stat 1 and
        // mo_mp_stat 0. mo_stat is the only *_stat column here that defaults to 1 rather than 0.
        addColumn(new Column("mo_type", BsColumnDescDef.MO_TYPE, false)).setDefValue(0);
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
        addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE));
        // p_qty passes false but sets no default, unlike p_qty in bs_mo_sched_wp, which defaults
        // to BigDecimal.ZERO.
        addColumn(new Column("p_qty", BsColumnDescDef.P_QTY, false));
        addColumn(new Column("init_pbdate", BsColumnDescDef.INIT_PBDATE, false));
        addColumn(new Column("init_pedate", BsColumnDescDef.INIT_PEDATE, false));
        addColumn(new Column("delivery_date", BsColumnDescDef.DELIVERY_DATE));
        // Yes/no flags such as is_outs, is_bonded, is_prochk, is_cancel, is_tf_lock,
        // is_complex_mo, have_paused and is_mtrlover are strings defaulting to "n".
        addColumn(new Column("is_outs", BsColumnDescDef.IS_OUTS, false)).setDefValue("n");
        addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
        addColumn(new Column("bom_ver", BsColumnDescDef.BOM_VER));
        addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE));
        addColumn(new Column("cal_res_type", BsColumnDescDef.CAL_RES_TYPE, false)).setDefValue(1);
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE));
        addColumn(new Column("mo_stat", BsColumnDescDef.MO_STAT, false)).setDefValue(1);
        addColumn(new Column("mo_mp_stat", BsColumnDescDef.MO_MP_STAT, false)).setDefValue(0);
        addColumn(new Column("mo_mp_bdate", BsColumnDescDef.MO_MP_BDATE));
        addColumn(new Column("mo_mp_edate", BsColumnDescDef.MO_MP_EDATE));
        // pm_dpart and mtrl_mp_stat get defaults even though they use the two-argument constructor
        // without the false flag.
        addColumn(new Column("pm_dpart", BsColumnDescDef.PM_DPART)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("mtrl_mp_stat", BsColumnDescDef.MTRL_MP_STAT)).setDefValue(0);
        addColumn(new Column("mo_omtrl_type", BsColumnDescDef.MO_OMTRL_TYPE, false)).setDefValue(0);
        // is_over passes false like the flags above but gets no default; include_pos is set up the
        // same way.
        addColumn(new Column("is_over", BsColumnDescDef.IS_OVER, false));
        addColumn(new Column("mo_grp", BsColumnDescDef.MO_GRP));
        addColumn(new Column("mo_grp_type", BsColumnDescDef.MO_GRP_TYPE, false)).setDefValue(0);
        addColumn(new Column("is_bonded", BsColumnDescDef.IS_BONDED, false)).setDefValue("n");
        addColumn(new Column("is_prochk", BsColumnDescDef.IS_PROCHK, false)).setDefValue("n");
        addColumn(new Column("prochk_by", BsColumnDescDef.PROCHK_BY));
        addColumn(new Column("prochk_date", BsColumnDescDef.PROCHK_DATE));
        addColumn(new Column("prod_sku_code", BsColumnDescDef.PROD_SKU_CODE));
        addColumn(new Column("prod_lotno", BsColumnDescDef.PROD_LOTNO));
        addColumn(new Column("sku_src", BsColumnDescDef.SKU_SRC));
        addColumn(new Column("mtrl_lotno", BsColumnDescDef.MTRL_LOTNO));
        // Of the cancellation group, only is_cancel has a default. cancel_date, cancel_user and
        // cancel_cause use the two-argument constructor with no default.
        addColumn(new Column("is_cancel", BsColumnDescDef.IS_CANCEL, false)).setDefValue("n");
        addColumn(new Column("cancel_date", BsColumnDescDef.CANCEL_DATE));
        addColumn(new Column("cancel_user", BsColumnDescDef.CANCEL_USER));
        addColumn(new Column("cancel_cause", BsColumnDescDef.CANCEL_CAUSE));
        // fl_rule defaults to 1, while rcv_type and rcv_stat default to 0. The rcv_bdate/rcv_edate
        // pair that follows has no default.
        addColumn(new Column("fl_rule", BsColumnDescDef.FL_RULE, false)).setDefValue(1);
        addColumn(new Column("rcv_type", BsColumnDescDef.RCV_TYPE, false)).setDefValue(0);
        addColumn(new Column("rcv_stat", BsColumnDescDef.RCV_STAT, false)).setDefValue(0);
        addColumn(new Column("rcv_bdate", BsColumnDescDef.RCV_BDATE));
        addColumn(new Column("rcv_edate", BsColumnDescDef.RCV_EDATE));
        addColumn(new Column("include_pos", BsColumnDescDef.INCLUDE_POS, false));
        addColumn(new Column("is_tf_lock", BsColumnDescDef.IS_TF_LOCK, false)).setDefValue("n");
        addColumn(new Column("tf_lock_date", BsColumnDescDef.TF_LOCK_DATE));
        // complex_mo_code, paired with the is_complex_mo flag, gets its own non-unique index
        // ix_bs_mo_5.
        addColumn(new Column("is_complex_mo", BsColumnDescDef.IS_COMPLEX_MO, false)).setDefValue("n");
        addColumn(new Column("complex_mo_code", BsColumnDescDef.COMPLEX_MO_CODE));
        addColumn(new Column("vm_store_code", BsColumnDescDef.VM_STORE_CODE));
        addColumn(new Column("have_paused", BsColumnDescDef.HAVE_PAUSED, false)).setDefValue("n");
        addColumn(new Column("is_mtrlover", BsColumnDescDef.IS_MTRLOVER, false)).setDefValue("n");
        addColumn(new Column("mo_code_src", BsColumnDescDef.MO_CODE_SRC));
        // lbcre_type defaults to 10, the largest integer default in this table. lb_stdqty follows
        // with BigDecimal.ZERO.
        addColumn(new Column("lbcre_type", BsColumnDescDef.LBCRE_TYPE, false)).setDefValue(10);
        addColumn(new Column("init_lbtype_code", BsColumnDescDef.INIT_LBTYPE_CODE));
        addColumn(new Column("lb_stdqty", BsColumnDescDef.LB_STDQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("lbrule_code", BsColumnDescDef.LBRULE_CODE));
        addColumn(new Column("olbrule_code", BsColumnDescDef.OLBRULE_CODE));
        addColumn(new Column("pspl_fst_type", BsColumnDescDef.PSPL_FST_TYPE, false)).setDefValue(0);
        addColumn(new Column("label_temp_code", BsColumnDescDef.LABEL_TEMP_CODE));
        // lb_group_num is marked setStore(false) even though it sits between stored columns,
        // before remark.
        addColumn(new Column("lb_group_num", BsColumnDescDef.LB_GROUP_NUM)).setStore(false);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // Every column from new_cre_lb through mo_rule calls setStore(false), so remark is the
        // last column here added without that call.
        addColumn(new Column("new_cre_lb", BsColumnDescDef.NEW_CRE_LB)).setStore(false);
        addColumn(new Column("new_print_lb", BsColumnDescDef.NEW_PRINT_LB)).setStore(false);
        addColumn(new Column("src_print_lb", BsColumnDescDef.SRC_PRINT_LB)).setStore(false);
        addColumn(new Column("mo_qlty_stat", BsColumnDescDef.MO_QLTY_STAT)).setStore(false);
        addColumn(new Column("is_tf_code", BsColumnDescDef.IS_TF_CODE)).setStore(false);
        addColumn(new Column("is_feeder_at_bind", BsColumnDescDef.IS_FEEDER_AT_BIND)).setStore(false);
        addColumn(new Column("is_use_analysis", BsColumnDescDef.IS_USE_ANALYSIS)).setStore(false);
        addColumn(new Column("bs_gantt_bdate", BsColumnDescDef.BS_GANTT_BDATE)).setStore(false);
        addColumn(new Column("bs_gantt_edate", BsColumnDescDef.BS_GANTT_EDATE)).setStore(false);
        addColumn(new Column("exists_pgm", BsColumnDescDef.EXISTS_PGM)).setStore(false);
        addColumn(new Column("bs_bind_rate", BsColumnDescDef.BS_BIND_RATE)).setStore(false);
        addColumn(new Column("bs_all_pos_cn", BsColumnDescDef.BS_ALL_POS_CN)).setStore(false);
        addColumn(new Column("bs_binded_pos_cn", BsColumnDescDef.BS_BINDED_POS_CN)).setStore(false);
        addColumn(new Column("bs_unbind_pos_cn", BsColumnDescDef.BS_UNBIND_POS_CN)).setStore(false);
        addColumn(new Column("bs_all_feeder_cn", BsColumnDescDef.BS_ALL_FEEDER_CN)).setStore(false);
        addColumn(new Column("bs_bind_feeders", BsColumnDescDef.BS_BIND_FEEDERS)).setStore(false);
        addColumn(new Column("bs_unbind_feeders", BsColumnDescDef.BS_UNBIND_FEEDERS)).setStore(false);
        addColumn(new Column("p_p_qty", BsColumnDescDef.P_P_QTY)).setStore(false);
        addColumn(new Column("mo_rule", BsColumnDescDef.MO_RULE)).setStore(false);

        // Partitioning keys on created_date with PartitionCycleType.YEAR and a cycle value of 1.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.YEAR);
        setCycleValue(1);

        // The key order is mo_code then org_code, matching bs_mo_sched and bs_mo_smt.
        addIndex(new Index("pk_bs_mo", IndexType.PRIMARY_KEY, "mo_code", "org_code"));
        // Each secondary index covers one column: erp_mo, prod_code, mo_stat, phase_code,
        // complex_mo_code, wplan_code or mo_grp. All are NON_UNIQUE, so two work orders may share
        // an erp_mo value.
        addIndex(new Index("ix_bs_mo_1", IndexType.NON_UNIQUE, "erp_mo"));
        addIndex(new Index("ix_bs_mo_2", IndexType.NON_UNIQUE, "prod_code"));
        addIndex(new Index("ix_bs_mo_3", IndexType.NON_UNIQUE, "mo_stat"));
        addIndex(new Index("ix_bs_mo_4", IndexType.NON_UNIQUE, "phase_code"));
        addIndex(new Index("ix_bs_mo_5", IndexType.NON_UNIQUE, "complex_mo_code"));
        addIndex(new Index("ix_bs_mo_6", IndexType.NON_UNIQUE, "wplan_code"));
        addIndex(new Index("ix_bs_mo_7", IndexType.NON_UNIQUE, "mo_grp"));
    }
}
