/*
 * Declares the smt_syspl table for the @DbMetaData table classes. The constructor passes the table
 * name and description to Table and sets system code smt. It then registers nine columns in order
 * and ends with a primary key on line_code alone.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

/**
 * 设备系统产线表(smt_syspl)
 */
@DbMetaData
public class SmtSysplTable extends Table {

    public SmtSysplTable() {
        super("smt_syspl", "设备系统产线表");
        setSystemCode("smt");
        addColumn(new Column("line_code", SmtColumnDescDef.LINE_CODE, false));
        addColumn(new Column("org_code", SmtColumnDescDef.ORG_CODE, false));
        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE, false));
        addColumn(new Column("devsys_type", SmtColumnDescDef.DEVSYS_TYPE, false));
        addColumn(new Column("third_iot_code", SmtColumnDescDef.THIRD_IOT_CODE));
        addColumn(new Column("halt_ctl_type", SmtColumnDescDef.HALT_CTL_TYPE));
        // setDefValue is chained on the value addColumn returns, so each default attaches to the
        // column just added: numeric 0 here, and the string n for is_send_clear below.
        addColumn(new Column("dev_sys_ver", SmtColumnDescDef.DEV_SYS_VER)).setDefValue(0);
        addColumn(new Column("remark", SmtColumnDescDef.REMARK));
        addColumn(new Column("is_send_clear", SmtColumnDescDef.IS_SEND_CLEAR)).setDefValue("n");
        // The key holds only line_code, so a line code can appear only once, whatever its
        // org_code.
        addIndex(new Index("pk_smt_syspl", IndexType.PRIMARY_KEY, new String[]{"line_code"}));
    }
}
