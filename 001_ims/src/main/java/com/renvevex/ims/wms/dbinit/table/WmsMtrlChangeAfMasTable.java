/*
 * Describes table wms_mtrl_change_af_mas for system "wms": six columns and a three-column primary
 * key of mtrl_change_code, group_no and org_code. Under this key a change order can hold one row
 * per group number in each org.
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
 * 形态转换后物料机加属性表
 */

@DbMetaData
public class WmsMtrlChangeAfMasTable extends Table {
    /**
     * 构造函数
     */
    public WmsMtrlChangeAfMasTable() {
        super("wms_mtrl_change_af_mas", "形态转换后物料机加属性表");
        setSystemCode("wms");

        addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_change_code", WmsColumnDescDef.MTRL_CHANGE_CODE,false));
        // group_no defaults to one, so two rows for the same order and org that both leave it
        // unset would share the key (mtrl_change_code, 1, org_code).
        addColumn(new Column("group_no", WmsColumnDescDef.GROUP_NO, false)).setDefValue(BigDecimal.ONE);
        addColumn(new Column("heat_code", WmsColumnDescDef.HEAT_CODE));
        addColumn(new Column("cast_no", WmsColumnDescDef.CAST_NO));
        addColumn(new Column("frgd_lotno", WmsColumnDescDef.FRGD_LOTNO));
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        addIndex(new Index("pk_wms_mtrl_change_af_mas", IndexType.PRIMARY_KEY, new String[]{"mtrl_change_code", "group_no", "org_code"}));
    }
}
