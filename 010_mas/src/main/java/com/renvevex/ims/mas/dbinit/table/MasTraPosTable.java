/*
 * Declares the mas_tra_pos table (转运位置表): each position has a code, a name and a tra_pos_type, and
 * may carry a wait_loc_code and a sup_code, which use the two-argument Column form unlike the
 * columns given a third false argument.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasTraPosTable extends Table {

    public MasTraPosTable() {
        super("mas_tra_pos", "转运位置表");
        this.setSystemCode("mas");

        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("tra_pos_code", MasColumnDescDef.TRA_POS_CODE, false));
        this.addColumn(new Column("tra_pos_name", MasColumnDescDef.TRA_POS_NAME, false));
        this.addColumn(new Column("tra_pos_type", MasColumnDescDef.TRA_POS_TYPE, false));
        this.addColumn(new Column("wait_loc_code", MasColumnDescDef.WAIT_LOC_CODE));
        this.addColumn(new Column("sup_code", MasColumnDescDef.SUP_CODE));
        this.addColumn(new Column("is_valid", MasColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

        // 索引
        this.addIndex(new Index("pk_mas_tra_pos", IndexType.PRIMARY_KEY, "tra_pos_code", "org_code"));
        this.addIndex(new Index("ix_mas_tra_pos_1", IndexType.NON_UNIQUE, "tra_pos_name"));
    }
}
