/*
 * Declares bs_mo_tp, the work order routing master table, to the dbinit framework with six columns
 * and one composite primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 描述：工单工艺主表
 *
 */
@DbMetaData
public class BsMoTpTable extends Table {

    public BsMoTpTable() {
        super("bs_mo_tp", "工单工艺主表");

        setSystemCode("bs");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE, false));
        addColumn(new Column("tp_name", BsColumnDescDef.TP_NAME, false));
        addColumn(new Column("tpstru_info", BsColumnDescDef.TPSTRU_INFO));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // There is one row per work order, route and organisation. For example, order MO1 with
        // routes TP1 and TP2 in the same org gives two rows, and a second TP1 row for MO1 in that
        // org would clash on this key.
        addIndex(new Index("pk_bs_mo_tp", IndexType.PRIMARY_KEY, new String[]{"mo_code", "tp_code", "org_code"}));

    }
}
