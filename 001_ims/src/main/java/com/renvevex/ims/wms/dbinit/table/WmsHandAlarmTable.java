/*
 * Declares the schema of the wms_hand_alarm table as a Table subclass; its description string
 * calls it a manual low-level alarm record table. The constructor passes the table name and
 * description, tags the table with system code "wms", adds fifteen columns in order and then a
 * primary key. Column descriptors mostly come from WmsColumnDescDef, but wu_code and pos_type take
 * theirs from BsColumnDescDef.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class WmsHandAlarmTable extends Table {

    public WmsHandAlarmTable() {
        super("wms_hand_alarm", "手动低位预警记录表");
        this.setSystemCode("wms");
        this.addColumn(new Column("hand_alarm_id", WmsColumnDescDef.HAND_ALARM_ID, false));
        this.addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mo_code", WmsColumnDescDef.MO_CODE, false));
        // The location codes pl_code through wu_code default to the placeholder "-". Of these,
        // only wp_code also passes false as the third argument.
        this.addColumn(new Column("pl_code", WmsColumnDescDef.PL_CODE)).setDefValue("-");
        this.addColumn(new Column("wp_code", WmsColumnDescDef.WP_CODE, false)).setDefValue("-");
        this.addColumn(new Column("dev_code", WmsColumnDescDef.DEV_CODE)).setDefValue("-");
        this.addColumn(new Column("sub_code", WmsColumnDescDef.SUB_CODE)).setDefValue("-");
        this.addColumn(new Column("pos_code", WmsColumnDescDef.POS_CODE)).setDefValue("-");
        this.addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE)).setDefValue("-");
        this.addColumn(new Column("pos_type", BsColumnDescDef.POS_TYPE, false)).setDefValue(0);
        // dosage defaults to BigDecimal.ZERO, while pos_type above defaults to the integer 0.
        this.addColumn(new Column("dosage", WmsColumnDescDef.DOSAGE, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("is_main", WmsColumnDescDef.IS_MAIN, false));
        this.addColumn(new Column("main_code", WmsColumnDescDef.MAIN_CODE, false));
        this.addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // The primary key covers hand_alarm_id only, so org_code is not part of row identity here,
        // unlike the tables keyed on a code plus org_code.
        this.addIndex(new Index("pk_wms_hand_alarm", IndexType.PRIMARY_KEY,
                new String[]{"hand_alarm_id"}));
    }

}
