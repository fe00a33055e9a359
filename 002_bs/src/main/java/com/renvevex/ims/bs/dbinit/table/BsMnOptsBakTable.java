/*
 * Declares bs_mn_opts_bak, the backup of material-demand attribute rows. It has the same columns
 * as bs_mn_opts, in the same order, preceded by adj_code, which ties each copy to an adjustment
 * order. The constructor names the table, sets system code bs and adds the columns, then declares
 * a five-column primary key and one mn_code index. No partitioning is set.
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
 * It holds no state beyond what its constructor writes into Table.
 */
@DbMetaData
public class BsMnOptsBakTable extends Table {
    public BsMnOptsBakTable() {
        // bs_mn_opts_bak is repeated as the prefix of the key and index names below.
        super("bs_mn_opts_bak", "物料需求属性备份表");
        // This is the same system code bs that the live bs_mn_opts table sets.
        this.setSystemCode("bs");

        /** 调整单号 */
        this.addColumn(new Column("adj_code", BsColumnDescDef.ADJ_CODE, false));
        /**  组织编码 */
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        /** 出库单号 */
        this.addColumn(new Column("mn_code", BsColumnDescDef.MN_CODE, false));
        /** 序号 */
        this.addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        /** 子序号 */
        this.addColumn(new Column("sub_seq", BsColumnDescDef.SUP_SEQ, false));
        /** 物料编码  */
        this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        /** 批次号 */
        this.addColumn(new Column("lotno", BsColumnDescDef.LOTNO));
        /** NET P/N */
        this.addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE));
        /** SKU组编码 */
        this.addColumn(new Column("sku_grp_code", BsColumnDescDef.SKU_GRP_CODE));
        /** 供应商编码 */
        this.addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
        /** SKU绑定数量 */
        this.addColumn(new Column("sku_mn_qty", BsColumnDescDef.SKU_MN_QTY, false));
        /** 未盘点数量 */
        this.addColumn(new Column("audit_uncmp_qty", BsColumnDescDef.AUDIT_UNCMP_QTY, false)).setDefValue(BigDecimal.ZERO);
        /** 已盘点数量 */
        this.addColumn(new Column("audit_cmp_qty", BsColumnDescDef.AUDIT_CMP_QTY, false)).setDefValue(BigDecimal.ZERO);
        /** 备注 */
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        /** 定义索引 */
        this.addIndex(new Index("pk_bs_mn_opts_bak", IndexType.PRIMARY_KEY, new String[]{"adj_code", "mn_code", "seq", "sub_seq", "org_code"}));
        // With primary key (adj_code, mn_code, seq, sub_seq, org_code), each attribute row of a
        // demand line is saved once per adjustment, so adjustments A1 and A2 can each hold a copy
        // of row M1/1/1. This index finds the copies of one order across all adjustments.
        this.addIndex(new Index("ix_bs_mn_opts_bak_1", IndexType.NON_UNIQUE, new String[]{"mn_code"}));
    }
}
