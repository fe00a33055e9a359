/*
 * Describes a PCB attribute table for maintenance configuration items, keyed like EamDevMtPjTable
 * on dmd_code, uk_cyc_type, pj_code and org_code, with one is_file_control flag per item.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class EamDevMtPjPcbTable extends Table {

    public EamDevMtPjPcbTable() {
        super("eam_dev_mt_pj_pcb", "设备保养配置明细PCB属性表");

        setSystemCode("eam");

        this.addColumn(new Column("org_code", EamColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("dmd_code", EamColumnDescDef.DMD_CODE, false));
        this.addColumn(new Column("uk_cyc_type", EamColumnDescDef.UK_CYC_TYPE, false));
        this.addColumn(new Column("pj_code", EamColumnDescDef.PJ_CODE, false));
        // is_file_control defaults to "y", unlike the "n" defaults used for flags in the approval
        // detail table, so a new item row starts with the flag set.
        this.addColumn(new Column("is_file_control", EamColumnDescDef.IS_FILE_CONTROL, false)).setDefValue("y");

        this.addIndex(new Index("pk_eam_dev_mt_pj_pcb", IndexType.PRIMARY_KEY, new String[]{"dmd_code", "uk_cyc_type", "pj_code", "org_code"}));
    }
}
