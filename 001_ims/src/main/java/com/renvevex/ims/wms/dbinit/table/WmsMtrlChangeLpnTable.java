/*
 * Describes table wms_mtrl_change_lpn under "wms". Each row is one lpn_id within a change order
 * and org, and carries group, material, change type, status, quantity and print-tracking columns.
 * Most column descriptions come from WmsColumnDescDef; the four print columns use BsColumnDescDef.
 * The primary key is (mtrl_change_code, lpn_id, org_code), and mtrl_code gets a separate
 * non-unique index.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 形态转换LPN明细表
 */

@DbMetaData
public class WmsMtrlChangeLpnTable extends Table {
    /**
     * 构造函数
     */
    public WmsMtrlChangeLpnTable() {
        super("wms_mtrl_change_lpn", "形态转换LPN明细表");
        setSystemCode("wms");

        addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_change_code", WmsColumnDescDef.MTRL_CHANGE_CODE,false));
        addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID,false));
        // Unlike group_no in the other change tables, this one is given no default value.
        addColumn(new Column("group_no", WmsColumnDescDef.GROUP_NO,false));
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE,false));
        addColumn(new Column("mtrl_change_type", WmsColumnDescDef.MTRL_CHANGE_TYPE,false));
        addColumn(new Column("lpn_change_stat", WmsColumnDescDef.LPN_CHANGE_STAT, false));
        addColumn(new Column("lpn", WmsColumnDescDef.LPN));
        addColumn(new Column("qty", WmsColumnDescDef.QTY,false));
        // is_print defaults to the string "n" and print_cn to the integer 0. print_by and
        // print_date get no default.
        addColumn(new Column("is_print", BsColumnDescDef.IS_PRINT)).setDefValue("n");
        addColumn(new Column("print_by", BsColumnDescDef.PRINT_BY));
        addColumn(new Column("print_date", BsColumnDescDef.PRINT_DATE));
        addColumn(new Column("print_cn", BsColumnDescDef.PRINT_CN)).setDefValue(0);
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // group_no is not part of this key, so the same lpn_id cannot appear twice in one order
        // and org, even under different groups.
        addIndex(new Index("pk_wms_mtrl_change_lpn", IndexType.PRIMARY_KEY, new String[]{"mtrl_change_code", "lpn_id", "org_code"}));
        addIndex(new Index("ix_wms_mtrl_change_lpn_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
    }
}
