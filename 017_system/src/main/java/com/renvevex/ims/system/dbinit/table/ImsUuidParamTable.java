/*
 * Declares the ims_uuid_param table under system code "system" with ucfg_code, datacenter_id,
 * work_id and remark.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 全局配置表
@DbMetaData
public class ImsUuidParamTable extends Table {
    public ImsUuidParamTable() {
        super("ims_uuid_param", "全局配置表");
        setSystemCode("system");

        addColumn(new Column("ucfg_code", CoreColumnDescDef.UCFG_CODE, false));
        addColumn(new Column("datacenter_id", CoreColumnDescDef.DATACENTER_ID, false));
        addColumn(new Column("work_id", CoreColumnDescDef.WORK_ID, false));
        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // Keyed by ucfg_code only, so each code maps to exactly one pair of datacenter_id and
        // work_id. No index stops two codes from sharing the same pair.
        addIndex(new Index("pk_ims_uuid_param", IndexType.PRIMARY_KEY, new String[] { "ucfg_code" }));
    }
}
