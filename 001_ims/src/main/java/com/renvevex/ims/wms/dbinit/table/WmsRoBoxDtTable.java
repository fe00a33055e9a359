/*
 * Describes table wms_ro_box_dt under "wms". It has one row per lpn inside an ro_code and org,
 * with quantity, count, gross and net weight, a box_src_type and an optional du_code. The key is
 * (ro_code, lpn, org_code).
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
 * 收料单外层明细表
 */

@DbMetaData
public class WmsRoBoxDtTable extends Table {
    /**
     * 构造函数
     */
    public WmsRoBoxDtTable() {
        super("wms_ro_box_dt", "收料单外层明细表");
        setSystemCode("wms");

        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
        addColumn(new Column("ro_code", WmsColumnDescDef.RO_CODE,false));
        addColumn(new Column("lpn", WmsColumnDescDef.LPN, false));
        // All four numeric columns (lpn_qtys, lpn_cn, gross_weight, net_weight) default to zero.
        // box_src_type is declared with false but gets no default, so it has to be supplied.
        addColumn(new Column("lpn_qtys", WmsColumnDescDef.LPN_QTYS,false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("lpn_cn", WmsColumnDescDef.LPN_CN,false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("gross_weight", WmsColumnDescDef.GROSS_WEIGHT,false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("net_weight", WmsColumnDescDef.NET_WEIGHT,false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("box_src_type", WmsColumnDescDef.BOX_SRC_TYPE,false));
        addColumn(new Column("du_code", WmsColumnDescDef.DU_CODE));
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        addIndex(new Index("pk_wms_ro_box_dt", IndexType.PRIMARY_KEY, new String[]{"ro_code", "lpn", "org_code"}));
        // lpn is only the second column of the primary key, so this separate index is the one that
        // starts with lpn.
        addIndex(new Index("ix_wms_ro_box_dt_1", IndexType.NON_UNIQUE, new String[]{"lpn"}));
    }
}
