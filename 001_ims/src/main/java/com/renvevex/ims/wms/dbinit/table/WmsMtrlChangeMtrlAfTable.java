/*
 * Describes table wms_mtrl_change_mtrl_af under "wms". For each change order, group number and org
 * it records one material with change_qty, uncmp_qty and cmp_qty, plus optional lotno and
 * sku_code. The key is (mtrl_change_code, group_no, org_code), and mtrl_code has its own index.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
 * 形态转换转换后物料明细表
 */

@DbMetaData
public class WmsMtrlChangeMtrlAfTable extends Table {
    /**
     * 构造函数
     */
    public WmsMtrlChangeMtrlAfTable() {
        super("wms_mtrl_change_mtrl_af", "形态转换转换后物料明细表");
        setSystemCode("wms");

        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
        addColumn(new Column("mtrl_change_code", WmsColumnDescDef.MTRL_CHANGE_CODE,false));
        addColumn(new Column("group_no", WmsColumnDescDef.GROUP_NO, false)).setDefValue(BigDecimal.ONE);
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE,false));
        addColumn(new Column("change_qty", WmsColumnDescDef.CHANGE_QTY,false));
        addColumn(new Column("lotno", WmsColumnDescDef.LOTNO));
        addColumn(new Column("sku_code", WmsColumnDescDef.SKU_CODE));
        addColumn(new Column("uncmp_qty", WmsColumnDescDef.UNCMP_QTY,false));
        // Only cmp_qty defaults to zero. change_qty and uncmp_qty get no default, so an insert has
        // to supply those two values itself.
        addColumn(new Column("cmp_qty", WmsColumnDescDef.CMP_QTY,false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // mtrl_code is left out of this key, so each group holds at most one material row. For
        // example, order C, group 2 cannot list two different materials.
        addIndex(new Index("pk_wms_mtrl_change_mtrl_af", IndexType.PRIMARY_KEY, new String[]{"mtrl_change_code", "group_no", "org_code"}));
        addIndex(new Index("ix_wms_mtrl_change_mtrl_af_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
    }
}
