/*
 * Defines smt_syspl_dev, a four-column table that maps a line_code and machine_code pair to a
 * dev_code under system code smt. It has no secondary index and no partitioning.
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
 * 设备系统产线明细表
 */
@DbMetaData
public class SmtSysplDevTable extends Table {

    public SmtSysplDevTable() {
        super("smt_syspl_dev", "设备系统产线明细表");
        this.setSystemCode("smt");
        // line_code and machine_code are passed false here, but in smt_lpn_stat they are built
        // without it.
        this.addColumn(new Column("line_code", SmtColumnDescDef.LINE_CODE, false));
        this.addColumn(new Column("machine_code", SmtColumnDescDef.MACHINE_CODE, false));
        this.addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
        this.addColumn(new Column("remark", SmtColumnDescDef.REMARK));

        // The pair line_code, machine_code is the key, so each machine on a line has one row and
        // one dev_code. The same dev_code may still appear under several pairs.
        this.addIndex(new Index("pk_smt_syspl_dev", IndexType.PRIMARY_KEY, new String[]{"line_code", "machine_code"}));
    }
}
