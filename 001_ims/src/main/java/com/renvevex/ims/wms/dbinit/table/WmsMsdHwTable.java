/*
 * Defines the wms_msd_hw table under system code "wms", with one row per lpn_id. Each row holds a
 * material, a btime, an operator and an msd_dp_code, and all six columns pass false as the third
 * argument.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

@DbMetaData
public class WmsMsdHwTable extends Table {

    public WmsMsdHwTable() {
        super("wms_msd_hw", "湿敏元器件放入恒湿箱表");
        this.setSystemCode("wms");
        this.addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("btime", WmsColumnDescDef.BTIME, false));
        this.addColumn(new Column("msd_opt_by", WmsColumnDescDef.MSD_OPT_BY, false));
        this.addColumn(new Column("msd_dp_code", WmsColumnDescDef.MSD_DP_CODE, false));
        // The key is lpn_id alone, and ix_wms_msd_hw_1 supports lookups by mtrl_code. Unlike its
        // sibling tables, this one has no remark column.
        this.addIndex(new Index("pk_wms_msd_hw", IndexType.PRIMARY_KEY, new String[]{"lpn_id"}));
        this.addIndex(new Index("ix_wms_msd_hw_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
    }

}
