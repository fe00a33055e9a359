/*
 * Declares smt_event for the smt system. Each row, keyed by smtevent_id, links to an idata_id and
 * records order and device codes, the state code and type, the event time and the previous state
 * type. Descriptions are drawn from both BsColumnDescDef and SmtColumnDescDef.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

/***
 * @Class : SmtEventTable.java
 * @Description	:	设备系统事件表
***/
@DbMetaData
public class SmtEventTable extends Table {
    public SmtEventTable() {
        super("smt_event", "设备系统事件表");

        this.setSystemCode("smt");

        this.addColumn(new Column("smtevent_id", SmtColumnDescDef.SMTEVENT_ID, false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("idata_id", SmtColumnDescDef.IDATA_ID, false));
        // mo_code and dev_code are both passed false and given the same default value, "-",
        // through setDefValue chained on the added column.
        this.addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false)).setDefValue("-");
        this.addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false)).setDefValue("-");
        this.addColumn(new Column("state_code", SmtColumnDescDef.STATE_CODE, false));
        this.addColumn(new Column("state_type", SmtColumnDescDef.STATE_TYPE, false));
        this.addColumn(new Column("smtevent_time", SmtColumnDescDef.SMTEVENT_TIME));
        this.addColumn(new Column("pre_state_type", SmtColumnDescDef.PRE_STATE_TYPE));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // smtevent_id alone is the key; mo_code and dev_code have separate single-column indexes
        // rather than one combined index.
        this.addIndex(new Index("pk_smt_event", IndexType.PRIMARY_KEY, new String[]{"smtevent_id"}));
        this.addIndex(new Index("ix_smt_event_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        this.addIndex(new Index("ix_smt_event_2", IndexType.NON_UNIQUE, new String[]{"dev_code"}));
    }
}
