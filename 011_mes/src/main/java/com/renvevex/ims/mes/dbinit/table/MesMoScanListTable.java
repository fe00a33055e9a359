/*
 * Declares mes_mo_scan_list, described as a work-order scan inspection record table. It has ten
 * columns keyed by moscan_id and three single-column lookup indexes, and it sets no partitioning.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesMoScanListTable extends Table {

    public MesMoScanListTable() {
        super("mes_mo_scan_list","工单扫描巡检记录表");

        setSystemCode("mes");

        addColumn(new Column("moscan_id",MesColumnDescDef.MOSCAN_ID,false));
        addColumn(new Column("org_code",MesColumnDescDef.ORG_CODE,false));
        addColumn(new Column("mo_code",MesColumnDescDef.MO_CODE,false));
        addColumn(new Column("wp_code",MesColumnDescDef.WP_CODE));
        addColumn(new Column("dev_code",MesColumnDescDef.DEV_CODE));
        addColumn(new Column("sub_code",MesColumnDescDef.SUB_CODE));
        // After mo_code, is_scan_pass is the only column passed false; wp_code, dev_code, sub_code
        // and the err_ columns use the two-argument form.
        addColumn(new Column("is_scan_pass",MesColumnDescDef.IS_SCAN_PASS,false));
        addColumn(new Column("err_pos_code",MesColumnDescDef.ERR_POS_CODE));
        addColumn(new Column("err_lpn_id",MesColumnDescDef.ERR_LPN_ID));
        addColumn(new Column("remark",MesColumnDescDef.REMARK));

        addIndex(new Index("pk_mes_mo_scan_list",IndexType.PRIMARY_KEY,
                new String[]{"moscan_id"}));
        // The trailing comma inside the array initializer is legal Java and still yields a
        // one-element array, so this index covers mo_code only.
        addIndex(new Index("ix_mes_mo_scan_list_1",IndexType.NON_UNIQUE,
                new String[]{"mo_code",}));
        addIndex(new Index("ix_mes_mo_scan_list_2",IndexType.NON_UNIQUE,
                new String[]{"dev_code"}));
        // err_lpn_id gets its own index even though it is built without the false flag.
        addIndex(new Index("ix_mes_mo_scan_list_3",IndexType.NON_UNIQUE,
                new String[]{"err_lpn_id"}));

    }

}
