/*
 * Declares bs_mo_rma, which links an order to rma codes per organisation and adds a remark column.
 * The composite key mo_code, rma_code, org_code lets one order carry several rma codes, but each
 * code only once per organisation. No defaults, partitioning or secondary indexes are set.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 工单客退编号表
 */
@DbMetaData
public class BsMoRmaTable extends Table {
    public BsMoRmaTable() {
        super("bs_mo_rma", "工单客退编号表");
        setSystemCode("bs");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("rma_code", BsColumnDescDef.RMA_CODE, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_mo_rma", IndexType.PRIMARY_KEY, new String[]{"mo_code", "rma_code", "org_code"}));
    }
}
