/*
 * Defines the mes_mo_oven_report table for the mes system with just org_code, mo_code and remark.
 * Its primary key on (mo_code, org_code) allows at most one row per mo_code within each org_code.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * @description: 工单炉温报告表
 */
@DbMetaData
public class MesMoOvenReportTable extends Table {

    public MesMoOvenReportTable(){

        super("mes_mo_oven_report","工单炉温报告表");
        this.setSystemCode("mes");

        Column column;
        
        column = new Column("org_code", MesColumnDescDef.ORG_CODE,false);
        addColumn(column);

        column = new Column("mo_code", MesColumnDescDef.MO_CODE,false);
        addColumn(column);

        column = new Column("remark", MesColumnDescDef.REMARK);
        addColumn(column);

        // The key lists mo_code before org_code, the reverse of the column order above.
        Index index = new Index("pk_mes_mo_oven_report", IndexType.PRIMARY_KEY,new String[]{"mo_code","org_code"});
        addIndex(index);

    }

}
