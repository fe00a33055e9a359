/*
 * Declares bs_mn_mtrl, the material-demand lines of outbound orders. Each row is one numbered line
 * (seq) of an order (mn_code) within an organization, and its suggested and issued quantities are
 * kept twice: in the plain columns and in the component-unit _s columns. The constructor adds the
 * stored columns first, then three columns marked setStore(false), then sets monthly partitioning
 * and the primary key and indexes. Its stored columns match those of bs_mn_mtrl_bak, so a column
 * added here has no counterpart in that backup table unless it is added there too.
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
 * Built entirely in its constructor, with no fields of its own.
 */
@DbMetaData
public class BsMnMtrlTable extends Table {
    /**
     * The order of steps is fixed: super first, then columns, then partitioning, then indexes.
     */
    public BsMnMtrlTable() {
        // bs_mn_mtrl is the table name that the key and index names below repeat.
        super("bs_mn_mtrl", "物料需求表");
        // The backup table bs_mn_mtrl_bak sets this same system code bs.
        this.setSystemCode("bs");

        /**  组织编码 */
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        /** 出库单号 */
        this.addColumn(new Column("mn_code", BsColumnDescDef.MN_CODE, false));
        /** 序号 */
        this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        /** 出库单来源类型(1 WO, 2 TF) */
        this.addColumn(new Column("mn_src_type", BsColumnDescDef.MN_SRC_TYPE, false));
        /** 物料编码  */
        this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        /** 建议用量  */
        this.addColumn(new Column("dosage", BsColumnDescDef.DOSAGE, false)).setDefValue(BigDecimal.ZERO);
        /** 未处理建议用量  */
        this.addColumn(new Column("nn_qty", BsColumnDescDef.NN_QTY, false)).setDefValue(BigDecimal.ZERO);
        /** 出库数量  */
        this.addColumn(new Column("tn_qty", BsColumnDescDef.TN_QTY, false)).setDefValue(BigDecimal.ZERO);
        /** 未处理建议用量 组件计量 */
        this.addColumn(new Column("nn_qty_s", BsColumnDescDef.NN_QTY_S, false)).setDefValue(BigDecimal.ZERO);
        /** 出库数量 组件计量 */
        this.addColumn(new Column("tn_qty_s", BsColumnDescDef.TN_QTY_S, false)).setDefValue(BigDecimal.ZERO);
        /** 是否主料(y|n) */
        this.addColumn(new Column("is_main", BsColumnDescDef.IS_MAIN, false)).setDefValue("y");
        /**主要编码 */
        this.addColumn(new Column("main_code", BsColumnDescDef.MAIN_CODE, false));
        /** 位号 */
        this.addColumn(new Column("point_str", BsColumnDescDef.POINT_STR));
        /** 最小防潮日 */
        this.addColumn(new Column("fl_day", BsColumnDescDef.FL_DAY, false)).setDefValue(BigDecimal.ZERO);
        /** 客户提供BOM的物料行号 */
        this.addColumn(new Column("third_rwn", BsColumnDescDef.THIRD_RWN));
        /** 是否不合并发料(y需要n不需要)  */
        this.addColumn(new Column("not_merge", BsColumnDescDef.NOT_MERGE, false)).setDefValue("n");
        /** 未盘点数量 */
        this.addColumn(new Column("audit_uncmp_qty", BsColumnDescDef.AUDIT_UNCMP_QTY, false)).setDefValue(BigDecimal.ZERO);
        /** 已盘点数量 */
        this.addColumn(new Column("audit_cmp_qty", BsColumnDescDef.AUDIT_CMP_QTY, false)).setDefValue(BigDecimal.ZERO);
        /** STS交易号 */
        this.addColumn(new Column("sts_trx_data", BsColumnDescDef.STS_TRX_DATA));
        /** 备注 */
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        /** SO编码 */
        this.addColumn(new Column("so_code", BsColumnDescDef.SO_CODE)).setStore(false);
        /** RMA编码 */
        this.addColumn(new Column("rma_code", BsColumnDescDef.RMA_CODE)).setStore(false);
        /** 是否OQC */
        this.addColumn(new Column("enable_oqc",BsColumnDescDef.ENABLE_OQC)).setStore(false);

        // This table partitions on created_date, whereas bs_mn_lpn partitions on its outbound date
        // mn_out_date.
        this.setPartitionColumnCode("created_date");
        // The month unit chosen here is the unit in which the cycle value below is read.
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        // The value 6 counts partition cycles in months, the same setting that bs_mn_lpn uses.
        this.setCycleValue(6);
        /** 定义索引 */
        this.addIndex(new Index("pk_bs_mn_mtrl", IndexType.PRIMARY_KEY, new String[]{"mn_code", "seq", "org_code"}));
        // The primary key just above, (mn_code, seq, org_code), allows one row per line number per
        // order per organization. The same material can therefore sit on several lines, for
        // example seq 1 and seq 2 of order M1, and this index collects all lines of one order.
        this.addIndex(new Index("ix_bs_mn_mtrl_1", IndexType.NON_UNIQUE, new String[]{"mn_code"}));
        // Non-unique because one mtrl_code may appear on many lines and orders.
        this.addIndex(new Index("ix_bs_mn_mtrl_2", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
        // Groups the lines that share a main material code, including lines where is_main is n.
        this.addIndex(new Index("ix_bs_mn_mtrl_3", IndexType.NON_UNIQUE, new String[]{"main_code"}));
    }
}
