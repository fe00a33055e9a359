/*
 * Declares mes_mo_sin_lb_mas, described as a machining-attribute table for work-order production
 * inbound LPNs. All six of its columns pass false, and it has a four-column primary key and an
 * index on mo_code.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class MesMoSinLbMasTable extends Table {

    public MesMoSinLbMasTable() {
        super("mes_mo_sin_lb_mas", "工单生产入库LPN机加属性表");

        setSystemCode("mes");

        addColumn(new Column("org_code",MesColumnDescDef.ORG_CODE,false));
        addColumn(new Column("sin_code",MesColumnDescDef.SIN_CODE,false));
        addColumn(new Column("lb_code",MesColumnDescDef.LB_CODE,false));
        addColumn(new Column("mo_code",MesColumnDescDef.MO_CODE,false));
        addColumn(new Column("src_lb_qty",MesColumnDescDef.SRC_LB_QTY,false));
        // lack_qty defaults to BigDecimal.ZERO, while src_lb_qty has no default.
        addColumn(new Column("lack_qty",MesColumnDescDef.LACK_QTY,false)).setDefValue(BigDecimal.ZERO);

        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        // The cycle value is 6 here, against 3 for every other partitioned table in this set.
        setCycleValue(6);

        // A row is unique only across all four of sin_code, lb_code, mo_code and org_code, so the
        // same lb_code under one sin_code can recur with a different mo_code.
        addIndex(new Index("pk_mes_mo_sin_lb_mas",IndexType.PRIMARY_KEY,
                new String[]{"sin_code","lb_code","mo_code","org_code"}));
        addIndex(new Index("ix_mes_mo_sin_lb_mas_1",IndexType.NON_UNIQUE,
                new String[]{"mo_code"}));
    }

}
