/*
 * Builds the schema description of table wms_msd_rd under system code "wms". The constructor names
 * the table, adds its columns in order, then declares a primary key on lpn_id and a non-unique
 * index on mtrl_code. Each index refers to columns by the same strings passed to addColumn, so
 * renaming a column means changing both places.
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
 * 湿敏元器件暴露时间表
 */

@DbMetaData
public class WmsMsdRdTable extends Table {
    /**
     * 构造函数
     */
    public WmsMsdRdTable() {
        super("wms_msd_rd","湿敏元器件暴露时间表");
        setSystemCode("wms");
        addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID,false));
        addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE,false));
        addColumn(new Column("mtrl_code",WmsColumnDescDef.MTRL_CODE,false));
        // btm, htm and ktm each get BigDecimal.ZERO as their default, so a row inserted without
        // them starts at zero in all three.
        addColumn(new Column("btm",WmsColumnDescDef.BTM,false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("htm",WmsColumnDescDef.HTM,false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("ktm",WmsColumnDescDef.KTM,false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark",WmsColumnDescDef.REMARK));

        addIndex(new Index("pk_wms_msd_rd", IndexType.PRIMARY_KEY, new String[]{"lpn_id"}));
        addIndex(new Index("ix_wms_msd_rd_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
    }
}
