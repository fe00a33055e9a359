/*
 * Declares bs_mn_opts, which splits a material-demand line into attribute rows. Each row is keyed
 * by the line's mn_code and seq plus a sub_seq, and it names a lot, SKU, SKU group or supplier
 * together with the quantity bound to it in sku_mn_qty. The constructor adds the columns, sets no
 * partitioning, and declares the primary key followed by three lookup indexes.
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
 * Built wholly in its constructor; bs_mn_opts_bak mirrors its columns.
 */
@DbMetaData
public class BsMnOptsTable extends Table {
    public BsMnOptsTable() {
        // bs_mn_opts is the prefix of every key and index name below.
        super("bs_mn_opts", "物料需求属性表");
        // Tags the table with the same system code bs used across this package.
        this.setSystemCode("bs");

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
        this.addIndex(new Index("pk_bs_mn_opts", IndexType.PRIMARY_KEY, new String[]{"mn_code", "seq", "sub_seq", "org_code"}));
        // The primary key above, (mn_code, seq, sub_seq, org_code), lets line seq 1 of order M1
        // carry sub_seq 1 and 2, for example two lots of one material. This index finds such rows
        // by SKU across orders.
        this.addIndex(new Index("ix_bs_mn_opts_1", IndexType.NON_UNIQUE, new String[]{"sku_code"}));
        // Non-unique, since one material can appear under many lines and sub-rows.
        this.addIndex(new Index("ix_bs_mn_opts_2", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
        // Lets the attribute rows that pin a given lot number be found across all orders.
        this.addIndex(new Index("ix_bs_mn_opts_3", IndexType.NON_UNIQUE, new String[]{"lotno"}));
    }
}
