/*
 * Declares the mas_lb_tp table, a header keyed by a single lb_tp_id. It ties rp_code, rp_lb_code
 * and mo_code to an optional tp_code and a tpstru_info column. Rows in mas_lb_tpstru carry the
 * same lb_tp_id column and group under this header by it.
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
public class MasLbTpTable extends Table {
    
    public MasLbTpTable() {

        super("mas_lb_tp", "维修标签工艺路线主表");
        this.setSystemCode("mas");
        
        // lb_tp_id takes its descriptor from MesColumnDescDef while the other columns use
        // MasColumnDescDef; mas_lb_tpstru uses the same Mes descriptor for its own lb_tp_id.
        this.addColumn(new Column("lb_tp_id", MesColumnDescDef.LB_TP_ID, false));
        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("rp_code", MasColumnDescDef.RP_CODE, false));
        this.addColumn(new Column("rp_lb_code", MasColumnDescDef.RP_LB_CODE, false));
        this.addColumn(new Column("mo_code", MasColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("tp_code", MasColumnDescDef.TP_CODE));
        this.addColumn(new Column("tpstru_info", MasColumnDescDef.TPSTRU_INFO));
        
        // An insert that omits is_valid stores "y".
        this.addColumn(new Column("is_valid", MasColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
        
        this.addIndex(new Index("pk_mas_lb_tp", IndexType.PRIMARY_KEY, new String[] {"lb_tp_id"}));
        // The key is only the id, so rp_code, rp_lb_code and mo_code each get a non-unique index
        // for lookups by those codes; several rows may share any of them.
        this.addIndex(new Index("ix_mas_lb_tp_1", IndexType.NON_UNIQUE, new String[] {"rp_code"}));
        this.addIndex(new Index("ix_mas_lb_tp_2", IndexType.NON_UNIQUE, new String[] {"rp_lb_code"}));
        this.addIndex(new Index("ix_mas_lb_tp_3", IndexType.NON_UNIQUE, new String[] {"mo_code"}));
    }
}
