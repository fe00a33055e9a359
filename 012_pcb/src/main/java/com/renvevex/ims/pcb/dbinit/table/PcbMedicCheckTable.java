/*
 * Defines pcb_medic_check, the chemical check setting header of the pcb system. It is keyed by
 * organisation, process and device, and holds a component_code, remark and an is_valid flag that
 * defaults to y.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbMedicCheckTable extends Table {

    public PcbMedicCheckTable() {
        super("pcb_medic_check", "化学检验设定");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("dev_code", PcbColumnDescDef.DEV_CODE, false));
        addColumn(new Column("component_code", PcbColumnDescDef.COMPONENT_CODE));
        addColumn(new Column("is_valid", PcbColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // One setting per organisation, process and device; the detail lines in pcb_medic_check_dt
        // extend this key with seq.
        addIndex(new Index("pk_pcb_medic_check", IndexType.PRIMARY_KEY, new String[] { "org_code", "wp_code", "dev_code" }));
    }
}
