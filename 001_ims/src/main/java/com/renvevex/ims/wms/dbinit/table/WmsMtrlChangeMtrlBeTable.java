/*
 * Describes table wms_mtrl_change_mtrl_be under "wms": material rows per change order and group,
 * with change_qty, dosage, uncmp_qty, cmp_qty and optional lot and sku columns. The primary key
 * includes mtrl_code, so one group may list many materials. mtrl_code also has its own non-unique
 * index.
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
 * 形态转换转换前物料明细表
 */

@DbMetaData
public class WmsMtrlChangeMtrlBeTable extends Table {
    /**
     * 构造函数
     */
    public WmsMtrlChangeMtrlBeTable() {
        super("wms_mtrl_change_mtrl_be", "形态转换转换前物料明细表");
        setSystemCode("wms");
        addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_change_code",WmsColumnDescDef.MTRL_CHANGE_CODE,false));
        addColumn(new Column("group_no", WmsColumnDescDef.GROUP_NO, false)).setDefValue(BigDecimal.ONE);
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE,false));
        addColumn(new Column("change_qty", WmsColumnDescDef.CHANGE_QTY,false));
        // dosage is declared with false and no default, as are change_qty and uncmp_qty. In this
        // table only group_no and cmp_qty get defaults.
        addColumn(new Column("dosage", WmsColumnDescDef.DOSAGE, false));
        addColumn(new Column("lotno", WmsColumnDescDef.LOTNO));
        addColumn(new Column("sku_code", WmsColumnDescDef.SKU_CODE));
        addColumn(new Column("uncmp_qty", WmsColumnDescDef.UNCMP_QTY, false));
        addColumn(new Column("cmp_qty", WmsColumnDescDef.CMP_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // With mtrl_code in the key, order C, group 1 may hold both material A and material B. By
        // contrast, the wms_mtrl_change_mtrl_af key allows only one material per group.
        addIndex(new Index("pk_wms_mtrl_change_mtrl_be", IndexType.PRIMARY_KEY, new String[]{"mtrl_change_code", "group_no", "mtrl_code", "org_code"}));
        addIndex(new Index("ix_wms_mtrl_change_mtrl_be_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
    }
}
