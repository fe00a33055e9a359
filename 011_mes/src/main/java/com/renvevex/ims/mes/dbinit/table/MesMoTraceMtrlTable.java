/*
 * Declares the schema for table mes_mo_trace_mtrl under system code "mes". Each row, identified by
 * mtrl_trace_id, links an mo_code and ld_inc to a mtrl_code, an lpn_id and lpn, an lb_code, a side
 * value et_side and an optional point_str. The table is partitioned monthly on created_date with
 * cycle value 1. It carries six non-unique single-column indexes in addition to the key.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesMoTraceMtrlTable extends Table {
    public MesMoTraceMtrlTable() {
        // super(tableName, description);
        super("mes_mo_trace_mtrl", "工单物料追溯表");
        this.setSystemCode("mes");

        //mtrl_trace_id,org_code,ld_inc,mo_code,mtrl_code,
        //lpn_id,lpn,lb_code,et_side,point_str,remark
        this.addColumn(new Column("mtrl_trace_id", MesColumnDescDef.MTRL_TRACE_ID, false));
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("ld_inc", MesColumnDescDef.LD_INC, false));
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("mtrl_code", MesColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("lpn_id", MesColumnDescDef.LPN_ID, false));
        this.addColumn(new Column("lpn", MesColumnDescDef.LPN, false));
        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));
        // et_side defaults to 0; every column except point_str and remark is declared with the
        // false flag.
        this.addColumn(new Column("et_side", MesColumnDescDef.ET_SIDE, false))
                .setDefValue(0);
        this.addColumn(new Column("point_str", MesColumnDescDef.POINT_STR));
        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        // The cycle value is 1 here, the smallest among these tables, which otherwise use 3 or 6.
        this.setCycleValue(1);

        // add index
        this.addIndex(new Index("pk_mes_mo_trace_mtrl", IndexType.PRIMARY_KEY, new String[]{"mtrl_trace_id"}));
        // mo_code, lb_code, ld_inc, lpn_id, lpn and mtrl_code each get a separate non-unique
        // index, so a filter on any one of them alone has an index to use.
        this.addIndex(new Index("ix_mes_mo_trace_mtrl_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        this.addIndex(new Index("ix_mes_mo_trace_mtrl_2", IndexType.NON_UNIQUE, new String[]{"lb_code"}));
        this.addIndex(new Index("ix_mes_mo_trace_mtrl_3", IndexType.NON_UNIQUE, new String[]{"ld_inc"}));
        this.addIndex(new Index("ix_mes_mo_trace_mtrl_4", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
        this.addIndex(new Index("ix_mes_mo_trace_mtrl_6", IndexType.NON_UNIQUE, new String[]{"lpn"}));
        this.addIndex(new Index("ix_mes_mo_trace_mtrl_7", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
    }
}
