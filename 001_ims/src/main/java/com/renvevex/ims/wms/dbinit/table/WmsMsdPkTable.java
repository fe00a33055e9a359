/*
 * Defines the wms_msd_pk table under system code "wms", with one row per lpn_id. Each row records
 * material, btime, operator and a remark, and a secondary index covers mtrl_code.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

@DbMetaData
public class WmsMsdPkTable extends Table {

    public WmsMsdPkTable() {
        super("wms_msd_pk", "湿敏元器件已拆封表");
        this.setSystemCode("wms");
        this.addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("btime", WmsColumnDescDef.BTIME, false));
        this.addColumn(new Column("msd_opt_by", WmsColumnDescDef.MSD_OPT_BY, false));
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // Keying on lpn_id alone means a second row for the same lpn_id is rejected even under
        // another org_code. The existing row has to be updated or removed before inserting again.
        this.addIndex(new Index("pk_wms_msd_pk", IndexType.PRIMARY_KEY, new String[]{"lpn_id"}));
        this.addIndex(new Index("ix_wms_msd_pk_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
    }

}
