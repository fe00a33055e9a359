/*
 * Declares the schema for table mes_mo_sin under system code "mes". Each row is identified by a
 * sin_code within an org_code and carries the mo_code, user, date, store, status and a decimal
 * quantity sin_lb_qty. The table is partitioned by month on created_date and has an extra index on
 * mo_code.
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
public class MesMoSinTable extends Table {
    public MesMoSinTable() {
        // super(tableName, description);
        super("mes_mo_sin", "工单生产入库申请单主表");
        this.setSystemCode("mes");

        //sin_code,org_code,mo_code,sin_user,sin_date,
        //sin_lb_qty,store_code,sin_scfm_code,sin_stat,ro_type_code,
        //prod_sku_code,prod_lotno,remark
        this.addColumn(new Column("sin_code", MesColumnDescDef.SIN_CODE, false));
        // Unlike MesMoSinLbTable, org_code here takes its description from MesColumnDescDef rather
        // than BsColumnDescDef.
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("sin_user", MesColumnDescDef.SIN_USER, false));
        this.addColumn(new Column("sin_date", MesColumnDescDef.SIN_DATE, false));
        // sin_lb_qty defaults to BigDecimal.ZERO, a decimal zero, whereas the status column below
        // takes the integer 1.
        this.addColumn(new Column("sin_lb_qty", MesColumnDescDef.SIN_LB_QTY, false))
                .setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("store_code", MesColumnDescDef.STORE_CODE, false));
        this.addColumn(new Column("sin_scfm_code",MesColumnDescDef.SIN_SCFM_CODE));
        // sin_stat is declared with the false flag and defaults to 1.
        this.addColumn(new Column("sin_stat",MesColumnDescDef.SIN_STAT,false))
                .setDefValue(1);

        this.addColumn(new Column("ro_type_code", MesColumnDescDef.RO_TYPE_CODE));
        this.addColumn(new Column("prod_sku_code", MesColumnDescDef.PROD_SKU_CODE));
        this.addColumn(new Column("prod_lotno", MesColumnDescDef.PROD_LOTNO));

        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);

        // add index
        this.addIndex(new Index("pk_mes_mo_sin", IndexType.PRIMARY_KEY, new String[]{"sin_code", "org_code"}));
        this.addIndex(new Index("ix_mes_mo_sin_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
    }
}
