/*
 * Defines pcb_dev_group_dt, the device members of a device group in the pcb system. The primary
 * key is organisation, group and device, plus a shw_sort column.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbDevGroupDtTable extends Table {

    public PcbDevGroupDtTable() {
        super("pcb_dev_group_dt", "设备组明细");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dev_group_code", PcbColumnDescDef.DEV_GROUP_CODE, false));
        addColumn(new Column("dev_code", PcbColumnDescDef.DEV_CODE, false));
        addColumn(new Column("shw_sort", PcbColumnDescDef.SHW_SORT));

        addIndex(new Index("pk_pcb_dev_group_dt", IndexType.PRIMARY_KEY, new String[] { "org_code", "dev_group_code", "dev_code" }));
        // The unique index on org_code and dev_code means a device can belong to only one group
        // per organisation, a stricter rule than the primary key alone.
        addIndex(new Index("uk_pcb_dev_group_dt", IndexType.UNIQUE, new String[] { "org_code", "dev_code" }));
    }
}
