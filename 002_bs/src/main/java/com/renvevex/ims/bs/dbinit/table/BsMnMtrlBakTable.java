/*
 * Declares bs_mn_mtrl_bak, a backup of material-demand lines. It carries the same columns as
 * bs_mn_mtrl, in the same order and with the same defaults, preceded by adj_code, which ties each
 * saved row to the adjustment order that produced it. The constructor names the table, sets system
 * code bs and adds the columns, then declares a composite primary key and two lookup indexes.
 * Unlike bs_mn_mtrl, it sets no partitioning and leaves out the so_code, rma_code and enable_oqc
 * columns that are marked setStore(false) there.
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
 * Like the other tables here, it is built entirely in its constructor and declares no state of its
 * own.
 */
@DbMetaData
public class BsMnMtrlBakTable extends Table {
    public BsMnMtrlBakTable() {
        // The table name bs_mn_mtrl_bak is repeated as the prefix of the key and index names
        // below.
        super("bs_mn_mtrl_bak", "物料需求备份表");
        // Uses the same system code bs as the live bs_mn_mtrl table it mirrors.
        this.setSystemCode("bs");

        /** 调整单号 */
        this.addColumn(new Column("adj_code", BsColumnDescDef.ADJ_CODE, false));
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
        /** 定义索引 */
        this.addIndex(new Index("pk_bs_mn_mtrl_bak", IndexType.PRIMARY_KEY, new String[]{"adj_code", "mn_code", "seq", "org_code"}));
        // The primary key just above is (adj_code, mn_code, seq, org_code). Backing up line seq 1
        // of order M1 under adjustment A1 and again under A2 gives two distinct rows, while a
        // second copy under A1 would collide with the first. This index finds all lines saved for
        // one adjustment.
        this.addIndex(new Index("ix_bs_mn_mtrl_bak_1", IndexType.NON_UNIQUE, new String[]{"adj_code"}));
        // Finds every backed-up line of an outbound order across all adjustments that saved it.
        this.addIndex(new Index("ix_bs_mn_mtrl_bak_2", IndexType.NON_UNIQUE, new String[]{"mn_code"}));
    }
}
