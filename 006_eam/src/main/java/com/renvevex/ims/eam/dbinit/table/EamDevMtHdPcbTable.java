/*
 * Describes a PCB attribute table keyed exactly like EamDevMtHdTable on dmd_code, uk_cyc_type and
 * org_code, holding one maintain_depart value per key.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class EamDevMtHdPcbTable extends Table {

    public EamDevMtHdPcbTable() {
        super("eam_dev_mt_hd_pcb", "设备保养配置PCB属性表");

        setSystemCode("eam");

        this.addColumn(new Column("org_code", EamColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("dmd_code", EamColumnDescDef.DMD_CODE, false));
        this.addColumn(new Column("uk_cyc_type", EamColumnDescDef.UK_CYC_TYPE, false));
        // maintain_depart defaults to 0; uk_cyc_type here gets no default, while EamDevMtHdTable
        // defaults it to 1.
        this.addColumn(new Column("maintain_depart", EamColumnDescDef.MAINTAIN_DEPART, false)).setDefValue(0);

        this.addIndex(new Index("pk_eam_dev_mt_hd_pcb", IndexType.PRIMARY_KEY, new String[]{"dmd_code", "uk_cyc_type", "org_code"}));
    }
}
