/*
 * Defines the mas_rp_ng_item table, keyed on the single column mas_rp_ng_id. Because rp_code is
 * not in the key, one rp_code can carry any number of rows. Indexes on rp_code and ng_item_code
 * serve lookups by either column.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MasRpNgItemTable extends Table {

    public MasRpNgItemTable() {
        super("mas_rp_ng_item", "维修单不良项目表");
        setSystemCode("mas");

        addColumn(new Column("mas_rp_ng_id", MasColumnDescDef.MAS_RP_NG_ID, false));
        addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        addColumn(new Column("rp_code", MasColumnDescDef.RP_CODE, false));
        // ng_item_code, ng_item_rs and ng_item_value use the two-argument constructor. The id,
        // org_code and rp_code columns above pass false instead.
        addColumn(new Column("ng_item_code", MasColumnDescDef.NG_ITEM_CODE));
        addColumn(new Column("ng_item_rs", MasColumnDescDef.NG_ITEM_RS));
        addColumn(new Column("ng_item_value", MasColumnDescDef.NG_ITEM_VALUE));
        // ng_cause takes its description from MesColumnDescDef, the only column here not described
        // by MasColumnDescDef.
        addColumn(new Column("ng_cause", MesColumnDescDef.NG_CAUSE));
        addColumn(new Column("remark", MasColumnDescDef.REMARK));

        addIndex(new Index("pk_mas_rp_ng_item", IndexType.PRIMARY_KEY, "mas_rp_ng_id"));

        addIndex(new Index("ix_mas_rp_ng_item_1", IndexType.NON_UNIQUE, "ng_item_code"));
        addIndex(new Index("ix_mas_rp_ng_item_2", IndexType.NON_UNIQUE, "rp_code"));
    }
}
