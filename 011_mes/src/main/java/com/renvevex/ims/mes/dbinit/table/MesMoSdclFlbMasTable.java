/*
 * Declares mes_mo_sdcl_flb_mas, described as a machining-attribute table for post-inspection label
 * details. It has four columns, partitions on created_date by month with cycle value 3, and uses a
 * primary key built from the same three columns, in the same order, as mes_mo_sdcl_flb.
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

@DbMetaData
public class MesMoSdclFlbMasTable extends Table {

    public MesMoSdclFlbMasTable() {
        super("mes_mo_sdcl_flb_mas", "检验后标签明细机加属性表");

        setSystemCode("mes");

        addColumn(new Column("sdcl_code", MesColumnDescDef.SDCL_CODE,false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE,false));
        // scrap_type's default is set explicitly to null.
        addColumn(new Column("scrap_type", MesColumnDescDef.SCRAP_TYPE)).setDefValue(null);

        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(3);

        // Rows are unique only per combination of sdcl_code, lb_code and org_code; for example,
        // the same lb_code may appear under two different sdcl_code values.
        addIndex(new Index("pk_mes_mo_sdcl_flb_mas", IndexType.PRIMARY_KEY,
                new String[]{"sdcl_code","lb_code","org_code"}));

        addIndex(new Index("ix_mes_mo_sdcl_flb_mas_1", IndexType.NON_UNIQUE,
                new String[]{"sdcl_code"}));

        addIndex(new Index("ix_mes_mo_sdcl_flb_mas_2",IndexType.NON_UNIQUE,
                new String[]{"lb_code"}));
    }

}
