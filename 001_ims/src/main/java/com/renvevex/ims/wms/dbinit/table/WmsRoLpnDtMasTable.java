/*
 * Declares wms_ro_lpn_dt_mas. Beside the four key columns it holds heat_code, heat_lotno, cast_no
 * and frgd_lotno. It uses the same key columns in the same order as wms_ro_lpn_dt, so rows of the
 * two tables can be matched on ro_code, seq, sub_seq and org_code.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 机加收料单LPN明细表
 *
 */
@DbMetaData
public class WmsRoLpnDtMasTable extends Table {

    /**
     * 无参构造方法
     */
    public WmsRoLpnDtMasTable() {
        super("wms_ro_lpn_dt_mas", "机加收料单LPN明细表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("ro_code", WmsColumnDescDef.RO_CODE, false));
        this.addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
        this.addColumn(new Column("sub_seq", WmsColumnDescDef.SUB_SEQ, false));
        this.addColumn(new Column("heat_code", WmsColumnDescDef.HEAT_CODE));
        this.addColumn(new Column("heat_lotno", WmsColumnDescDef.HEAT_LOTNO));
        this.addColumn(new Column("cast_no", WmsColumnDescDef.CAST_NO));
        this.addColumn(new Column("frgd_lotno", WmsColumnDescDef.FRGD_LOTNO));

        // Partitioning takes three calls: the column, the cycle type and the cycle value. They
        // repeat wms_ro_lpn_dt's settings exactly, so change both tables together.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);

        // The key order is ro_code, seq, sub_seq, org_code, the same order as wms_ro_lpn_dt's key.
        this.addIndex(new Index("pk_wms_ro_lpn_dt_mas", IndexType.PRIMARY_KEY, "ro_code", "seq", "sub_seq", "org_code"));
    }
}
