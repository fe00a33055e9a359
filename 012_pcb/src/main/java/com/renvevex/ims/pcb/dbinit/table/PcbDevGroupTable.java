/*
 * Defines pcb_dev_group, the device group header of the pcb system. It is keyed by organisation
 * and group code and has a name, remark and an is_valid flag that defaults to y.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbDevGroupTable extends Table {

    public PcbDevGroupTable() {
        super("pcb_dev_group", "设备组");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dev_group_code", PcbColumnDescDef.DEV_GROUP_CODE, false));
        addColumn(new Column("dev_group_name", PcbColumnDescDef.DEV_GROUP_NAME));
        addColumn(new Column("is_valid", PcbColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // The key matches the leading columns of pcb_dev_group_dt's key, so the members of a group
        // share its org_code and dev_group_code.
        addIndex(new Index("pk_pcb_dev_group", IndexType.PRIMARY_KEY, new String[] { "org_code", "dev_group_code" }));
    }
}
