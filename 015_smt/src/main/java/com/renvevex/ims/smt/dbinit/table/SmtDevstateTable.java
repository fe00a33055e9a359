/*
 * Declares smt_devstate for the smt system, a list of state codes for each organization and
 * dmd_code. The dmd_code description comes from BsColumnDescDef, while the other columns use
 * SmtColumnDescDef.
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
 * @Class : SmtDevstateTable.java
 * @Description	:	设备系统状态表
***/
@DbMetaData
public class SmtDevstateTable extends Table {

    public SmtDevstateTable() {
        super("smt_devstate", "设备系统状态表");

        this.setSystemCode("smt");

        this.addColumn(new Column("org_code", SmtColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));
        this.addColumn(new Column("state_code", SmtColumnDescDef.STATE_CODE, false));
        this.addColumn(new Column("state_desc", SmtColumnDescDef.STATE_DESC, false));
        this.addColumn(new Column("state_type", SmtColumnDescDef.STATE_TYPE, false));
        // setDefValue is chained on what addColumn returns, so it gives the is_valid column just
        // added the default value y.
        this.addColumn(new Column("is_valid", SmtColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", SmtColumnDescDef.REMARK));

        // The key array lists dmd_code, state_code and org_code in that order, not in declaration
        // order, so a state code may repeat across dmd codes and organizations but not within one
        // such pair.
        this.addIndex(new Index("pk_smt_devstate", IndexType.PRIMARY_KEY, new String[]{"dmd_code", "state_code", "org_code"}));
    }
}
