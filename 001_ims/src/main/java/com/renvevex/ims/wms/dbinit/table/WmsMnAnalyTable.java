/*
 * Defines the wms_mn_analy table, keyed by mn_code and org_code. Each mn_code therefore has at
 * most one row per organization, carrying a status, an analysis code and a quantity.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class WmsMnAnalyTable extends Table {

    public WmsMnAnalyTable() {
        super("wms_mn_analy", "生产出库单齐套分析属性表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mn_code", WmsColumnDescDef.MN_CODE, false));
        // mtrlfull_stat defaults to 3. mtrlfull_bqty below defaults to new BigDecimal(0), which
        // equals the BigDecimal.ZERO used in other tables.
        this.addColumn(new Column("mtrlfull_stat", WmsColumnDescDef.MTRLFULL_STAT, false)).setDefValue(3);
        this.addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
        this.addColumn(new Column("mtrlfull_bqty", WmsColumnDescDef.MTRLFULL_BQTY, false)).setDefValue(new BigDecimal(0));
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        this.addIndex(new Index("pk_wms_mn_analy", IndexType.PRIMARY_KEY, new String[]{"mn_code", "org_code"}));
    }

}
