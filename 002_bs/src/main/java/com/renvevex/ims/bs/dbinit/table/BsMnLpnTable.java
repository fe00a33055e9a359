/*
 * Declares the schema of the bs_mn_lpn table, which records each barcode (LPN) issued against an
 * outbound order, all within one constructor. The constructor registers the table name and
 * description and tags the table with system code bs. It then adds the columns in a fixed order,
 * sets month-based partitioning on mn_out_date, and finally declares a primary key on mn_inc and
 * lookup indexes. Column descriptions come from BsColumnDescDef constants. Defaults and the store
 * flag are set by chaining onto whatever addColumn returns, so each setter applies only to the
 * column added on that same line.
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
 * The class keeps no fields or methods of its own, so every instance builds the same schema into
 * the state inherited from Table.
 */
@DbMetaData
public class BsMnLpnTable extends Table {
    /**
     * Java runs the super call first, so the table name and description are fixed before any
     * column, partition setting or index is added.
     */
    public BsMnLpnTable() {
        // The first argument is the table name that every index name below repeats as a prefix;
        // the second is the human-readable table description.
        super("bs_mn_lpn", "出库LPN表");
        // Every table class in this package sets this same system code bs.
        this.setSystemCode("bs");

        /** 系统字段 */
        this.addColumn(new Column("mn_inc", BsColumnDescDef.MN_INC, false));
        /** 组织编码 */
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        /** 出库单号 */
        this.addColumn(new Column("mn_code", BsColumnDescDef.MN_CODE, false));

        /** 出库单来源类型(1 WO, 2 TF) */
        this.addColumn(new Column("mn_src_type", BsColumnDescDef.MN_SRC_TYPE, false)).setDefValue(1);
        /** 出库人  */
        this.addColumn(new Column("mn_out_by", BsColumnDescDef.MN_OUT_BY, false));
        /** 出库日期(分区字段)  */
        this.addColumn(new Column("mn_out_date", BsColumnDescDef.MN_OUT_DATE, false));
        /** 条码ID */
        this.addColumn(new Column("lpn_id", BsColumnDescDef.LPN_ID, false));
        /** lpn(卷盘二维码) */
        this.addColumn(new Column("lpn", BsColumnDescDef.LPN));
        /** 出库仓库 */
        this.addColumn(new Column("out_store_code", BsColumnDescDef.OUT_STORE_CODE));
        /** 出库仓库名称 */
        this.addColumn(new Column("out_store_name", BsColumnDescDef.OUT_STORE_NAME)).setStore(false);
        /** 出库库位 */
        this.addColumn(new Column("out_storeloc_code", BsColumnDescDef.OUT_STORELOC_CODE));
        /** 物料编码  */
        this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        /** 主料编码 */
        this.addColumn(new Column("main_code", BsColumnDescDef.MAIN_CODE, false));
        /** 是否主料(y是n否) */
        this.addColumn(new Column("is_main", BsColumnDescDef.IS_MAIN, false)).setDefValue("y");
        /** 物料特性 */
        this.addColumn(new Column("mtrl_spcl", BsColumnDescDef.MTRL_SPCL, false));
        /** 批次号 */
        this.addColumn(new Column("lotno", BsColumnDescDef.LOTNO));
        /** NET P/N */
        this.addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE));
        /** 是否SKU固定数量(y是n否) */
        this.addColumn(new Column("is_cmp_sku", BsColumnDescDef.IS_CMP_SKU, false)).setDefValue("n");
        /** lpn初始数量  */
        this.addColumn(new Column("lpn_init_qty", BsColumnDescDef.LPN_INIT_QTY, false)).setDefValue(BigDecimal.ZERO);
        /** lpn出库状态 */
        this.addColumn(new Column("lpn_out_stat", BsColumnDescDef.LPN_OUT_STAT, false));
        /** 挂载状态（0 未挂载 1 已挂载 2 已上料） */
        this.addColumn(new Column("lpn_mp_stat", BsColumnDescDef.LPN_MP_STAT, false)).setDefValue(0);
        /** 是否接收(y是n否)  */
        this.addColumn(new Column("is_rcv", BsColumnDescDef.IS_RCV, false)).setDefValue("n");
        /** 接收人 */
        this.addColumn(new Column("rcv_by", BsColumnDescDef.RCV_BY));
        /** 接收日期 */
        this.addColumn(new Column("rcv_date", BsColumnDescDef.RCV_DATE));
        /** 是否进队列(y是n否)  */
        this.addColumn(new Column("is_wrqueue", BsColumnDescDef.IS_WRQUEUE, false)).setDefValue("n");
        /** 实际退料数量 */
        this.addColumn(new Column("bk_qty", BsColumnDescDef.BK_QTY, false)).setDefValue(BigDecimal.ZERO);
        /** 实际退料人 */
        this.addColumn(new Column("bk_by", BsColumnDescDef.BK_BY));
        /** 实际退料日期 */
        this.addColumn(new Column("bk_date", BsColumnDescDef.BK_DATE));
        /** 建议退料数量 */
        this.addColumn(new Column("lbk_qty", BsColumnDescDef.LBK_QTY, false)).setDefValue(BigDecimal.ZERO);
        /** 退料类型 */
        this.addColumn(new Column("bk_type", BsColumnDescDef.BK_TYPE, false));
        /** 是否免费品(y是n否) */
        this.addColumn(new Column("is_rc", BsColumnDescDef.IS_RC, false)).setDefValue("n");
        /** 退回仓库编码 */
        this.addColumn(new Column("in_store_code", BsColumnDescDef.IN_STORE_CODE));
        /** 退回仓库名称 */
        this.addColumn(new Column("in_store_name", BsColumnDescDef.IN_STORE_NAME)).setStore(false);
        /** 余料 */
        this.addColumn(new Column("remain_qty", BsColumnDescDef.REMAIN_QTY, false)).setDefValue(BigDecimal.ZERO);
        /** 出库途径 */
        this.addColumn(new Column("mn_out_way", BsColumnDescDef.MN_OUT_WAY, false)).setDefValue(1);
        /** 是否走OQC出库拦截(y是n否) */
        this.addColumn(new Column("is_out_qc", BsColumnDescDef.IS_OUT_QC, false)).setDefValue("n");
        /** 用户退回原物料数量 */
        this.addColumn(new Column("userrt_initqty", BsColumnDescDef.USERRT_INITQTY, false)).setDefValue(BigDecimal.ZERO);
        /** OQC超交批退货数量 */
        this.addColumn(new Column("overbk_qty", BsColumnDescDef.OVERBK_QTY, false)).setDefValue(BigDecimal.ZERO);

        // ============================= WMS库位信息 =============================
        /** 仓库编码 */
        this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE)).setDefValue("-");
        /** 仓位编码 */
        this.addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE)).setDefValue("-");
        /** 功能区编码 */
        this.addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE)).setDefValue("-");
        /** 巷道编码 */
        this.addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE)).setDefValue("-");
        /** 物理层编码 */
        this.addColumn(new Column("sub_code", BsColumnDescDef.SUB_CODE)).setDefValue("-");
        /** 虚拟位置编码 */
        this.addColumn(new Column("pos_code", BsColumnDescDef.POS_CODE)).setDefValue("-");
        /** 虚拟位置类型 */
        this.addColumn(new Column("pos_type", BsColumnDescDef.POS_TYPE, false)).setDefValue(0);
        /** 建议用量 */
        this.addColumn(new Column("dosage", BsColumnDescDef.DOSAGE, false)).setDefValue(BigDecimal.ZERO);
        /** 是否绑定(y是n否) */
        this.addColumn(new Column("is_bind", BsColumnDescDef.IS_BIND, false)).setDefValue("n");
        /** 料枪编号 */
        this.addColumn(new Column("feeder_code", BsColumnDescDef.FEEDER_CODE));
        /** 绑定人 */
        this.addColumn(new Column("bind_by", BsColumnDescDef.BIND_BY));
        /** 绑定日期 */
        this.addColumn(new Column("bind_date", BsColumnDescDef.BIND_DATE));
        /** 解绑人 */
        this.addColumn(new Column("unbind_by", BsColumnDescDef.UNBIND_BY));
        /** 解绑日期 */
        this.addColumn(new Column("unbind_date", BsColumnDescDef.UNBIND_DATE));
        /** 上料人 */
        this.addColumn(new Column("ld_by", BsColumnDescDef.LD_BY));
        /** 上料日期 */
        this.addColumn(new Column("ld_date", BsColumnDescDef.LD_DATE));
        /** 累积上料数量 */
        this.addColumn(new Column("lld_qty", BsColumnDescDef.LLD_QTY, false)).setDefValue(BigDecimal.ZERO);
        /** 下料人 */
        this.addColumn(new Column("ud_by", BsColumnDescDef.UD_BY));
        /** 下料日期 */
        this.addColumn(new Column("ud_date", BsColumnDescDef.UD_DATE));
        /** 累积下料数量 */
        this.addColumn(new Column("lud_qty", BsColumnDescDef.LUD_QTY, false)).setDefValue(BigDecimal.ZERO);
        /** 调整前出库单号 */
        this.addColumn(new Column("mn_code_t", BsColumnDescDef.MN_CODE_T));
        /** 调整前仓库编码 */
        this.addColumn(new Column("wp_code_t", BsColumnDescDef.WP_CODE_T));
        /** 调整前仓位编码 */
        this.addColumn(new Column("pl_code_t", BsColumnDescDef.PL_CODE_T));
        /** 调整前功能区编码 */
        this.addColumn(new Column("dev_code_t", BsColumnDescDef.DEV_CODE_T));
        /** 调整前巷道编码 */
        this.addColumn(new Column("wu_code_t", BsColumnDescDef.WU_CODE_T));
        /** 调整前物理层编码 */
        this.addColumn(new Column("sub_code_t", BsColumnDescDef.SUB_CODE_T));
        /** 调整前虚拟位置编码 */
        this.addColumn(new Column("pos_code_t", BsColumnDescDef.POS_CODE_T));
        /** 调整前主料编码 */
        this.addColumn(new Column("main_code_t", BsColumnDescDef.MAIN_CODE_T));
        /** 调整前挂载状态（0 未挂载 1 已挂载 2 已上料） */
        this.addColumn(new Column("mp_stat_t", BsColumnDescDef.MP_STAT_T)).setDefValue(0);
        /** 物料是否自动生成装扫 (y是n否) 默认 n */
        this.addColumn(new Column("is_auto_bind", BsColumnDescDef.IS_AUTO_BIND, false)).setDefValue("n");
        /** 是否盘点差异量(y是n否) */
        this.addColumn(new Column("is_check_qty", BsColumnDescDef.IS_CHECK_QTY, false)).setDefValue("n");
        /** 盘点差异原因 */
        this.addColumn(new Column("check_cause", BsColumnDescDef.CHECK_CAUSE));

        /** 是否在线盘点(y是n否) */
        this.addColumn(new Column("is_online_check", BsColumnDescDef.IS_ONLINE_CHECK, false)).setDefValue("n");
        /** 盘点人 */
        this.addColumn(new Column("online_check_by", BsColumnDescDef.ONLINE_CHECK_BY));
        /** 盘点日期 */
        this.addColumn(new Column("online_check_date", BsColumnDescDef.ONLINE_CHECK_DATE));
        /** 盘点单号 */
        this.addColumn(new Column("tf_code", BsColumnDescDef.TF_CODE));
        /** 调整单据状态 */
        this.addColumn(new Column("tf_m_stat", BsColumnDescDef.TF_M_STAT, false)).setDefValue(0);

        /** 最终推荐站位 */
        this.addColumn(new Column("pos_code_final", BsColumnDescDef.POS_CODE_FINAL)).setStore(false);
        /** 退料数量 */
        this.addColumn(new Column("back_qty", BsColumnDescDef.BACK_QTY)).setStore(false);
        /** 备注 */
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        /** WMS扣减数量 */
        this.addColumn(new Column("wms_useup_qty", BsColumnDescDef.WMS_USEUP_QTY)).setStore(false);

        /**FEEDER SMD编码*/
        this.addColumn(new Column("bs_feeder_smd_code", BsColumnDescDef.BS_FEEDER_SMD_CODE)).setStore(false);

        // This string is linked to the mn_out_date column added above only by its text, so
        // renaming that column means changing this call too.
        this.setPartitionColumnCode("mn_out_date");
        // Partitions are cut by month here, whereas the cycle value set next is a count read in
        // whatever unit this call selects.
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        // The value 6 is read in the month unit set just above, so changing the cycle type would
        // also change what 6 stands for.
        this.setCycleValue(6);
        /** 定义索引 */
        this.addIndex(new Index("pk_bs_mn_lpn", IndexType.PRIMARY_KEY, new String[]{"mn_inc"}));
        // The primary key declared just above is mn_inc alone, so row uniqueness rests on that one
        // system column. Every index from here down is NON_UNIQUE, so the schema allows several
        // rows with the same mn_code, lpn, lpn_id or feeder_code. This index lets all LPNs of one
        // outbound order be fetched by its number.
        this.addIndex(new Index("ix_bs_mn_lpn_1", IndexType.NON_UNIQUE, new String[]{"mn_code"}));
        // lpn is declared without the false argument that most business columns here carry; this
        // index serves lookups by the scanned reel code.
        this.addIndex(new Index("ix_bs_mn_lpn_2", IndexType.NON_UNIQUE, new String[]{"lpn"}));
        // lpn_id, the barcode ID, gets its own index separate from lpn, so a lookup by either
        // value can use an index.
        this.addIndex(new Index("ix_bs_mn_lpn_3", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
        // Indexes material code so that LPNs of one material can be found across orders.
        this.addIndex(new Index("ix_bs_mn_lpn_4", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
        // Indexes the NET P/N held in sku_code, which is declared without the false argument.
        this.addIndex(new Index("ix_bs_mn_lpn_5", IndexType.NON_UNIQUE, new String[]{"sku_code"}));
        // Indexes the lot number so that reels of one lot can be traced across outbound orders.
        this.addIndex(new Index("ix_bs_mn_lpn_6", IndexType.NON_UNIQUE, new String[]{"lotno"}));
        // mn_code_t holds the outbound order number from before an adjustment; this index lets
        // LPNs be looked up by their old order number.
        this.addIndex(new Index("ix_bs_mn_lpn_8", IndexType.NON_UNIQUE, new String[]{"mn_code_t"}));
        // Indexes the feeder code that an LPN is bound to, so that the reel on a given feeder can
        // be found.
        this.addIndex(new Index("ix_bs_mn_lpn_9", IndexType.NON_UNIQUE, new String[]{"feeder_code"}));
    }
}
