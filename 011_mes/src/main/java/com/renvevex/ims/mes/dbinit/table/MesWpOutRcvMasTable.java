/*
 * Describes mes_wp_out_rcv_mas, keyed by out_rcv_id alone, which is also the primary key of
 * mes_wp_out_rcv, so each receipt row has at most one row here with heat_code, heat_lotno and
 * quantity columns.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

/**
 * 工序委外收料机加属性表
 */
@DbMetaData
public class MesWpOutRcvMasTable extends Table {
    public MesWpOutRcvMasTable() {
        super("mes_wp_out_rcv_mas", "工序委外收料机加属性表");
        setSystemCode("mes");
        addColumn(new Column("out_rcv_id", MesColumnDescDef.OUT_RCV_ID, false));
        addColumn(new Column("heat_code", MesColumnDescDef.HEAT_CODE));
        addColumn(new Column("heat_lotno", MesColumnDescDef.HEAT_LOTNO));
        // iw_qty, pw_qty and qc_qty are built with the false flag and default to BigDecimal.ZERO;
        // out_lack_qty uses the two-argument constructor yet still gets the same zero default.
        Column column = addColumn(new Column("iw_qty", MesColumnDescDef.IW_QTY, false));
        column.setDefValue(BigDecimal.ZERO);
        column = addColumn(new Column("pw_qty", MesColumnDescDef.PW_QTY, false));
        column.setDefValue(BigDecimal.ZERO);
        column = addColumn(new Column("qc_qty", MesColumnDescDef.QC_QTY, false));
        column.setDefValue(BigDecimal.ZERO);
        column = addColumn(new Column("out_lack_qty", MesColumnDescDef.OUT_LACK_QTY));
        column.setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", MesColumnDescDef.REMARK));
        addIndex(new Index("pk_mes_wp_out_rcv_mas", IndexType.PRIMARY_KEY, "out_rcv_id"));
    }
}
