/*
 * Defines bs_store_power, the store permission table. Each row links a ref_obj_code of a given
 * ref_obj_type to a store_code in an organization, with an is_valid flag and a remark.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 功能说明：仓库权限表
 */
@DbMetaData
public class BsStorePowerTable extends Table {

    public BsStorePowerTable() {
        super("bs_store_power", "仓库权限表");
        this.setSystemCode("bs");
        this.addColumn(new Column("ref_obj_code", BsColumnDescDef.REF_OBJ_CODE, false));
        // ref_obj_type defaults to the integer 1 and is_valid to "y"; store_power_flag below is
        // the only column given setStore(false).
        this.addColumn(new Column("ref_obj_type", BsColumnDescDef.REF_OBJ_TYPE, false)).setDefValue(1);
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE, false));
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        this.addColumn(new Column("store_power_flag", BsColumnDescDef.STORE_POWER_FLAG)).setStore(false);

        // The four-part key lets one ref_obj_code hold rows for many stores, and the same code
        // under two ref_obj_type values counts as two entries, for example (U1, 1, S1, A) and (U1,
        // 2, S1, A).
        this.addIndex(new Index("pk_bs_store_power", IndexType.PRIMARY_KEY, new String[]{"ref_obj_code", "ref_obj_type", "store_code", "org_code"}));
        // store_code is third in the key, so this separate index on store_code alone serves
        // lookups by store.
        this.addIndex(new Index("ix_bs_store_power_1", IndexType.NON_UNIQUE, new String[]{"store_code"}));
    }

}
