/*
 * Declares wms_ro_type_prm_init, a list of receipt-type parameters keyed by ro_prm_code alone. It
 * holds name and description key columns, a value, a control type, a rule and a validity flag. It
 * shares ro_prm_code and ro_prm_value with wms_ro_type_prm, whose key also includes ro_type_code
 * and org_code.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 收料类型策略初始化表
 *
 */
@DbMetaData
public class WmsRoTypePrmInitTable extends Table {

    /**
     * 构造方法
     */
    public WmsRoTypePrmInitTable() {
        super("wms_ro_type_prm_init", "收料类型策略初始化表");
        this.setSystemCode("wms");
        this.addColumn(new Column("ro_prm_code", WmsColumnDescDef.RO_PRM_CODE, false));
        this.addColumn(new Column("ro_prm_name_key", WmsColumnDescDef.RO_PRM_NAME_KEY, false));
        this.addColumn(new Column("ro_prm_desc_key", WmsColumnDescDef.RO_PRM_DESC_KEY, false));
        this.addColumn(new Column("ro_prm_value", WmsColumnDescDef.RO_PRM_VALUE));
        this.addColumn(new Column("prm_control_type", WmsColumnDescDef.PRM_CONTROL_TYPE, false));
        this.addColumn(new Column("prm_rule", WmsColumnDescDef.PRM_RULE));
        // is_valid defaults to "y" here but is added without the false argument, unlike the
        // is_valid column of wms_ro_type.
        this.addColumn(new Column("is_valid", WmsColumnDescDef.IS_VALID)).setDefValue("y");
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // There is no org_code column, so each parameter code appears once for the whole table.
        this.addIndex(new Index("pk_wms_ro_type_prm_init", IndexType.PRIMARY_KEY, "ro_prm_code"));
    }
}
