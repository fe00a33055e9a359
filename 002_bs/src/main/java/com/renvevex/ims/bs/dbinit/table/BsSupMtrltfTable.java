/*
 * Defines bs_sup_mtrltf, which maps a supplier's own material code to the internal material code
 * for each organisation. The constructor registers the table with system code bs. It adds key
 * columns, optional version and barcode-prefix columns, packing quantities with zero defaults, a
 * management value and a remark. It then registers the primary key and a reverse-lookup index on
 * mtrl_code.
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
 * <p>供应商对照码表 </p>
 *
 */
@DbMetaData
public class BsSupMtrltfTable extends Table{

    public BsSupMtrltfTable(){
        super("bs_sup_mtrltf","供应商对照码表");
        super.setSystemCode("bs");
        /**
         * 供应商代码
         */
        Column column_sup_code = new Column("sup_code", BsColumnDescDef.SUP_CODE,false);
        super.addColumn(column_sup_code);
        /**
         * 供应商物料编码
         */
        Column column_sup_mtrl_code = new Column("sup_mtrl_code", BsColumnDescDef.SUP_MTRL_CODE,false);
        // sup_mtrl_code is in the key, so supplier SUP1's code A100 maps to exactly one internal
        // mtrl_code per organisation.
        super.addColumn(column_sup_mtrl_code);
        /**
         * 组织编码
         */
        Column column_org_code = new Column("org_code", BsColumnDescDef.ORG_CODE,false);
        super.addColumn(column_org_code);
        /**
         * 物料代码
         */
        Column column_mtrl_code = new Column("mtrl_code", BsColumnDescDef.MTRL_CODE,false);
        // mtrl_code is not in the key, so several supplier codes, from one or many suppliers, may
        // map to the same internal material.
        super.addColumn(column_mtrl_code);
        /**
         * 供应商物料版本
         */
        Column column_sup_mtrlver = new Column("sup_mtrlver", BsColumnDescDef.SUP_MTRLVER);
        super.addColumn(column_sup_mtrlver);
        /**
         * 供应商条码前缀
         */
        Column column_barcode_prefix = new Column("barcode_prefix", BsColumnDescDef.BARCODE_PREFIX);
        super.addColumn(column_barcode_prefix);
        /**
         * 装箱个数
         */
        Column column_pack_qty = new Column("pack_qty", BsColumnDescDef.PACK_QTY);
        column_pack_qty.setDefValue(BigDecimal.ZERO);
        // pack_qty and box_qty use the two-argument constructor and both get the default
        // BigDecimal.ZERO.
        super.addColumn(column_pack_qty);
        /**
         * 每箱包数
         */
        Column column_box_qty = new Column("box_qty", BsColumnDescDef.BOX_QTY);
        column_box_qty.setDefValue(BigDecimal.ZERO);
        super.addColumn(column_box_qty);
        /**
         * 供应商物料管录
         */
        Column column_supmtrl_manage = new Column("supmtrl_manage", BsColumnDescDef.SUPMTRL_MANAGE);
        column_supmtrl_manage.setDefValue(0);
        // supmtrl_manage gets the integer default 0, unlike the BigDecimal defaults just above.
        super.addColumn(column_supmtrl_manage);
        /**
         * 备注
         */
        Column column_remark = new Column("remark",BsColumnDescDef.REMARK);
        super.addColumn(column_remark);

        //索引
        Index index_bs_sup_mtrltf = new Index("pk_bs_sup_mtrltf", IndexType.PRIMARY_KEY, new String[]{"sup_code","sup_mtrl_code","org_code"});
        // The key order is sup_code, sup_mtrl_code, org_code.
        super.addIndex(index_bs_sup_mtrltf);

        Index index1 = new Index("ix_bs_sup_mtrltf_1",IndexType.NON_UNIQUE,new String[]{"mtrl_code"});
        // mtrl_code is outside the key, so this index serves lookups from an internal material
        // back to its supplier codes.
        super.addIndex(index1);
    }
}
