/*
 * Defines the wms_msd_pd table, keyed by its own msd_pd_id rather than lpn_id, so one lpn_id can
 * own many rows. Each row has an operation type and a btime, both passing false, plus a utime and
 * codes that do not. Secondary indexes cover lpn_id, mtrl_code and updated_date.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

@DbMetaData
public class WmsMsdPdTable extends Table {

    public WmsMsdPdTable() {
        super("wms_msd_pd", "湿敏元器件使用过程表");
        this.setSystemCode("wms");
        this.addColumn(new Column("msd_pd_id", WmsColumnDescDef.MSD_PD_ID, false));
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("btime", WmsColumnDescDef.BTIME, false));
        // msd_opt_type passes false. The columns from utime through remark pass no third argument
        // and have no defaults.
        this.addColumn(new Column("msd_opt_type", WmsColumnDescDef.MSD_OPT_TYPE, false));
        this.addColumn(new Column("utime", WmsColumnDescDef.UTIME));
        this.addColumn(new Column("msd_bx_code", WmsColumnDescDef.MSD_BX_CODE));
        this.addColumn(new Column("msd_dp_code", WmsColumnDescDef.MSD_DP_CODE));
        this.addColumn(new Column("msd_opt_by", WmsColumnDescDef.MSD_OPT_BY));
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        this.addIndex(new Index("pk_wms_msd_pd", IndexType.PRIMARY_KEY, new String[]{"msd_pd_id"}));
        // ix_wms_msd_pd_1 is non-unique because the key is msd_pd_id, so all rows for one lpn_id,
        // one per recorded operation, are found through this index.
        this.addIndex(new Index("ix_wms_msd_pd_1", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
        this.addIndex(new Index("ix_wms_msd_pd_2", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
        // ix_wms_msd_pd_fixed indexes updated_date alone, with the same _fixed suffix used for the
        // updated_date index in wms_mn.
        this.addIndex(new Index("ix_wms_msd_pd_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
    }

}
