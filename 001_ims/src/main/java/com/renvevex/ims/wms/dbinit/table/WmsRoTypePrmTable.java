/*
 * Declares wms_ro_type_prm, which stores a value per parameter code for each receipt type in each
 * organisation. ro_type_code and org_code are the same pair that keys wms_ro_type, and ro_prm_code
 * is the key column of wms_ro_type_prm_init.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 收料类型策略表
 *
 */
@DbMetaData
public class WmsRoTypePrmTable extends Table {

    /**
     * 构造方法
     */
    public WmsRoTypePrmTable() {
        super("wms_ro_type_prm", "收料类型策略表");
        this.setSystemCode("wms");
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("ro_type_code", WmsColumnDescDef.RO_TYPE_CODE, false));
        this.addColumn(new Column("ro_prm_code", WmsColumnDescDef.RO_PRM_CODE, false));
        // ro_prm_value has neither the false argument nor a default.
        this.addColumn(new Column("ro_prm_value", WmsColumnDescDef.RO_PRM_VALUE));
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // Three-part key, so each ro_prm_code can appear once per ro_type_code and org_code.
        this.addIndex(new Index("pk_wms_ro_type_prm", IndexType.PRIMARY_KEY, "ro_type_code", "ro_prm_code", "org_code"));
    }
}
