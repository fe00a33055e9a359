/*
 * Builds pcb_wp_check, the header of a process-inspection setup. wp_check_id alone is the primary
 * key, and pcb_wp_check_prj attaches its items by that id. A second, unique index keeps one setup
 * per organization, process, product, version and layer.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 工序检验主表
 */
@DbMetaData
public class PcbWpCheckTable extends Table {

    public PcbWpCheckTable() {
        super("pcb_wp_check", "工序检验主表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("wp_check_id", PcbColumnDescDef.WP_CHECK_ID, false));
        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE));
        addColumn(new Column("prod_ver", PcbColumnDescDef.PROD_VER));
        addColumn(new Column("prod_layer", PcbColumnDescDef.PROD_LAYER));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("is_valid", PcbColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_wp_check", IndexType.PRIMARY_KEY, new String[] { "wp_check_id" }));
        // The unique index spans five columns, including the three product columns that take no
        // false flag. Two setups for the same process and product are allowed when their layers
        // differ.
        addIndex(new Index("uk_pcb_wp_check", IndexType.UNIQUE, new String[] { "org_code", "wp_code", "prod_code", "prod_ver", "prod_layer" }));
    }
}
