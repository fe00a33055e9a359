/*
 * Declares mes_mo_sdcl_lb, described as the inspection-submission label detail. It has seven
 * columns, the same three-column primary key and two lookup indexes as mes_mo_sdcl_flb, and the
 * same monthly partition settings with cycle value 3.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class MesMoSdclLbTable extends Table {

    public MesMoSdclLbTable() {
        super("mes_mo_sdcl_lb", "送检标签明细");

        setSystemCode("mes");

        addColumn(new Column("sdcl_code", MesColumnDescDef.SDCL_CODE,false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE,false));
        // lb_qty defaults to BigDecimal.ZERO here, whereas mes_mo_sdcl and mes_mo_rndlb declare
        // lb_qty with no default.
        addColumn(new Column("lb_qty", MesColumnDescDef.LB_QTY,false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("ext_lb_code", MesColumnDescDef.EXT_LB_CODE));
        // sku_code takes its description from BsColumnDescDef, as org_code does, while the
        // remaining columns use MesColumnDescDef.
        addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(3);

        addIndex(new Index("pk_mes_mo_sdcl_lb", IndexType.PRIMARY_KEY,new String[]{"sdcl_code","lb_code","org_code"}));
        addIndex(new Index("ix_mes_mo_sdcl_lb_1", IndexType.NON_UNIQUE,new String[]{"sdcl_code"}));
        addIndex(new Index("ix_mes_mo_sdcl_lb_2",IndexType.NON_UNIQUE,new String[]{"lb_code"}));
    }

}
