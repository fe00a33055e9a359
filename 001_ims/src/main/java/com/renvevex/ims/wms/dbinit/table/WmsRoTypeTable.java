/*
 * Declares wms_ro_type, the receipt types per organisation, keyed by ro_type_code and org_code.
 * The same pair is part of wms_ro_type_prm's key and is also carried as columns on wms_ro_hd.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 收料类型表
 *
 */
@DbMetaData
public class WmsRoTypeTable extends Table {

    /**
     * 构造方法
     */
    public WmsRoTypeTable() {
        super("wms_ro_type", "收料类型表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("ro_type_code", WmsColumnDescDef.RO_TYPE_CODE, false));
        this.addColumn(new Column("ro_type_name", WmsColumnDescDef.RO_TYPE_NAME, false));
        // sts_trx_type defaults to the int 0, and is_valid below defaults to the string "y". Only
        // is_valid, ro_type_name and the two key columns pass false as the third argument.
        this.addColumn(new Column("sts_trx_type", WmsColumnDescDef.STS_TRX_TYPE)).setDefValue(0);
        this.addColumn(new Column("is_valid", WmsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // The key order is ro_type_code, then org_code, the same relative order used in
        // wms_ro_type_prm's key.
        this.addIndex(new Index("pk_wms_ro_type", IndexType.PRIMARY_KEY, "ro_type_code", "org_code"));
    }
}
