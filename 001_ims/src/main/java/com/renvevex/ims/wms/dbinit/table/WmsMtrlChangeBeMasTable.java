/*
 * Describes table wms_mtrl_change_be_mas for "wms" with the same columns as wms_mtrl_change_af_mas
 * plus a required mtrl_code. That extra column is also part of the four-column primary key, so one
 * group of one change order can list several materials.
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
 * 形态转换前物料机加属性表
 */

@DbMetaData
public class WmsMtrlChangeBeMasTable extends Table {
    /**
     * 构造函数
     */
    public WmsMtrlChangeBeMasTable() {
        super("wms_mtrl_change_be_mas", "形态转换前物料机加属性表");
        setSystemCode("wms");

        addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_change_code", WmsColumnDescDef.MTRL_CHANGE_CODE,false));
        addColumn(new Column("group_no", WmsColumnDescDef.GROUP_NO, false)).setDefValue(BigDecimal.ONE);
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE,false));
        addColumn(new Column("heat_code", WmsColumnDescDef.HEAT_CODE));
        addColumn(new Column("cast_no", WmsColumnDescDef.CAST_NO));
        addColumn(new Column("frgd_lotno", WmsColumnDescDef.FRGD_LOTNO));
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // The key order is mtrl_change_code, group_no, mtrl_code, org_code. For example, order C,
        // group 1 can hold material A and material B, but not material A twice.
        addIndex(new Index("pk_wms_mtrl_change_be_mas", IndexType.PRIMARY_KEY, new String[]{"mtrl_change_code", "group_no", "mtrl_code", "org_code"}));
    }
}
