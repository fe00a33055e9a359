/*
 * Declares smt_devstate_init for the smt system, listing per brand name a state code with its
 * description and type. Every column except remark is passed the false argument.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

/***
 * @Class : SmtDevstateInitTable.java
 * @Description	:	设备系统状态初始表
***/
@DbMetaData
public class SmtDevstateInitTable extends Table {

    public SmtDevstateInitTable() {
        super("smt_devstate_init", "设备系统状态初始表");

        this.setSystemCode("smt");

        this.addColumn(new Column("ds_brand_name", SmtColumnDescDef.DS_BRAND_NAME, false));
        this.addColumn(new Column("state_code", SmtColumnDescDef.STATE_CODE, false));
        this.addColumn(new Column("state_desc", SmtColumnDescDef.STATE_DESC, false));
        this.addColumn(new Column("state_type", SmtColumnDescDef.STATE_TYPE, false));
        this.addColumn(new Column("remark", SmtColumnDescDef.REMARK));

        // The composite key lets one state code appear under several brand names, but only once
        // for each brand name.
        this.addIndex(new Index("pk_smt_devstate_init", IndexType.PRIMARY_KEY, new String[]{"ds_brand_name", "state_code"}));
    }
}
