/*
 * Declares smt_idata for the smt system. Each row, keyed by idata_id, holds an interface name, its
 * data and an intf_idata_id. It also holds a pass flag, error and result text, and the related
 * order code and LPN. The table is indexed on mo_code, intf_idata_id and lpn, and partitioned on
 * created_date.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

/***
 * @Class : SmtIdataTable.java
 * @Description	:	设备系统对接信息表
***/
@DbMetaData
public class SmtIdataTable extends Table {

    public SmtIdataTable() {
        super("smt_idata", "设备系统对接信息表");

        this.setSystemCode("smt");

        this.addColumn(new Column("idata_id", SmtColumnDescDef.IDATA_ID, false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("intf_idata_id", SmtColumnDescDef.INTF_IDATA_ID));
        this.addColumn(new Column("intf_name", SmtColumnDescDef.INTF_NAME));
        this.addColumn(new Column("intf_data", SmtColumnDescDef.INTF_DATA));
        // is_pass is passed false and defaults to "n", the opposite letter to the "y" default on
        // is_valid in smt_devstate.
        this.addColumn(new Column("is_pass", SmtColumnDescDef.IS_PASS, false)).setDefValue("n");
        this.addColumn(new Column("err_info", SmtColumnDescDef.ERR_INFO));
        this.addColumn(new Column("result_info", SmtColumnDescDef.RESULT_INFO));
        this.addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE));
        this.addColumn(new Column("lpn", BsColumnDescDef.LPN));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The secondary index names here start with ix_idata_id rather than the table name; each
        // covers a single column.
        this.addIndex(new Index("pk_smt_idata", IndexType.PRIMARY_KEY, new String[]{"idata_id"}));
        this.addIndex(new Index("ix_idata_id_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        this.addIndex(new Index("ix_idata_id_2", IndexType.NON_UNIQUE, new String[]{"intf_idata_id"}));
        this.addIndex(new Index("ix_idata_id_3", IndexType.NON_UNIQUE, new String[]{"lpn"}));

        // Partition settings come after the indexes in this constructor and match smt_dev_queue:
        // created_date, cycle type MONTH and cycle value 6.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);
    }
}
