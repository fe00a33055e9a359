/*
 * Declares the mas_tra_path table (转运路线表), each row pairing a source position (src_pos_type,
 * src_pos_code) with a destination (to_pos_type, to_pos_code) and a tra_tool. The constructor
 * registers the stored columns first, then a block of display columns flagged setStore(false),
 * then the key and indexes. Every index names only stored columns.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasTraPathTable extends Table {
    public MasTraPathTable() {
        super("mas_tra_path", "转运路线表");
        this.setSystemCode("mas");

        // 主键
        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        // tra_path_code is unique only together with org_code, per the primary key below, so the
        // same code can exist under different org_code values.
        this.addColumn(new Column("tra_path_code", MasColumnDescDef.TRA_PATH_CODE, false));

        this.addColumn(new Column("tra_path_name", MasColumnDescDef.TRA_PATH_NAME, false));
        this.addColumn(new Column("src_pos_type", MasColumnDescDef.SRC_POS_TYPE, false));
        this.addColumn(new Column("src_pos_code", MasColumnDescDef.SRC_POS_CODE, false));
        this.addColumn(new Column("to_pos_type", MasColumnDescDef.TO_POS_TYPE, false));
        this.addColumn(new Column("to_pos_code", MasColumnDescDef.TO_POS_CODE, false));
        this.addColumn(new Column("tra_tool", MasColumnDescDef.TRA_TOOL, false));
        // is_valid defaults to the string "y", as in the other tables of this package, not to a
        // boolean or an integer.
        this.addColumn(new Column("is_valid", MasColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

        // 不存储数据库的字段
        this.addColumn(new Column("src_wait_loc_code", MasColumnDescDef.SRC_WAIT_LOC_CODE)).setStore(false);
        this.addColumn(new Column("src_wait_loc_name", MasColumnDescDef.SRC_WAIT_LOC_NAME)).setStore(false);
        this.addColumn(new Column("src_pt_code", MasColumnDescDef.SRC_PT_CODE)).setStore(false);
        this.addColumn(new Column("src_pt_name", MasColumnDescDef.SRC_PT_NAME)).setStore(false);
        this.addColumn(new Column("src_sup_code", MasColumnDescDef.SRC_SUP_CODE)).setStore(false);
        this.addColumn(new Column("src_sup_name", MasColumnDescDef.SRC_SUP_NAME)).setStore(false);

        this.addColumn(new Column("to_wait_loc_code", MasColumnDescDef.TO_WAIT_LOC_CODE)).setStore(false);
        this.addColumn(new Column("to_wait_loc_name", MasColumnDescDef.TO_WAIT_LOC_NAME)).setStore(false);
        this.addColumn(new Column("to_pt_code", MasColumnDescDef.TO_PT_CODE)).setStore(false);
        this.addColumn(new Column("to_pt_name", MasColumnDescDef.TO_PT_NAME)).setStore(false);
        this.addColumn(new Column("to_sup_code", MasColumnDescDef.TO_SUP_CODE)).setStore(false);
        this.addColumn(new Column("to_sup_name", MasColumnDescDef.TO_SUP_NAME)).setStore(false);

        // src_tra_pos_name and to_tra_pos_name are likewise unstored; mas_tra_pos has a stored
        // tra_pos_name column of the same base name.
        this.addColumn(new Column("src_tra_pos_name", MasColumnDescDef.SRC_TRA_POS_NAME)).setStore(false);
        this.addColumn(new Column("to_tra_pos_name", MasColumnDescDef.TO_TRA_POS_NAME)).setStore(false);

        // 索引
        this.addIndex(new Index("pk_mas_tra_path", IndexType.PRIMARY_KEY, "tra_path_code", "org_code"));
        // There are three single-column non-unique indexes, one on the name and one on each
        // endpoint code, so paths can be found from either end and two paths may share a name.
        this.addIndex(new Index("ix_mas_tra_path_1", IndexType.NON_UNIQUE, "tra_path_name"));
        this.addIndex(new Index("ix_mas_tra_path_2", IndexType.NON_UNIQUE, "src_pos_code"));
        this.addIndex(new Index("ix_mas_tra_path_3", IndexType.NON_UNIQUE, "to_pos_code"));
    }
}
