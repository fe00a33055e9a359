/*
 * Builds pcb_wp_mtool_md, which links a process to tool models with a dosage for each link. The
 * key (org_code, wp_code, mmd_code) allows many models per process, but each model only once.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 工序工装型号表
 */
@DbMetaData
public class PcbWpMtoolMdTable extends Table {

    public PcbWpMtoolMdTable() {
        super("pcb_wp_mtool_md", "工序工装型号表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("mmd_code", PcbColumnDescDef.MMD_CODE, false));
        addColumn(new Column("dosage", PcbColumnDescDef.DOSAGE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // Because mmd_code is in the key, changing the amount for a model means updating dosage in
        // place rather than inserting a second row.
        addIndex(new Index("pk_pcb_wp_mtool_md", IndexType.PRIMARY_KEY, new String[] { "org_code", "wp_code", "mmd_code" }));
    }
}
