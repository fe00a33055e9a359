/*
 * Describes the device maintenance configuration header table, with one row per dmd_code,
 * uk_cyc_type and org_code, plus a validity flag and a remark. Its key is repeated by the PCB
 * attribute table and, with pj_code added, by both item tables.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class EamDevMtHdTable extends Table {

    public EamDevMtHdTable() {
        super("eam_dev_mt_hd", "设备保养配置主表");

        setSystemCode("eam");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));
        // uk_cyc_type defaults to the number 1 and is_valid to the string "y", so a new
        // configuration row starts out valid.
        this.addColumn(new Column("uk_cyc_type", EamColumnDescDef.UK_CYC_TYPE, false)).setDefValue(1);
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        this.addIndex(new Index("pk_eam_dev_mt_hd", IndexType.PRIMARY_KEY, new String[]{"dmd_code", "uk_cyc_type", "org_code"}));
    }
}
