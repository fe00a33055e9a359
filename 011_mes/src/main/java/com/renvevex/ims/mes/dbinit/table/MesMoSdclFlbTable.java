/*
 * Declares mes_mo_sdcl_flb, described as the post-inspection label detail table. It has eleven
 * columns keyed by sdcl_code, lb_code and org_code together, partitions on created_date by month
 * with cycle value 3, and supports lookups by sdcl_code and by lb_code.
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
public class MesMoSdclFlbTable extends Table {

    public MesMoSdclFlbTable() {
        super("mes_mo_sdcl_flb", "检验后标签明细表");

        setSystemCode("mes");

        addColumn(new Column("sdcl_code", MesColumnDescDef.SDCL_CODE,false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE,false));
        // lbcl_rs and ng_deal_type default to the integer 0, while the three quantity columns that
        // follow default to BigDecimal.ZERO, a decimal value rather than an int.
        addColumn(new Column("lbcl_rs", MesColumnDescDef.LBCL_RS,false)).setDefValue(0);
        addColumn(new Column("ng_deal_type",MesColumnDescDef.NG_DEAL_TYPE,false)).setDefValue(0);
        addColumn(new Column("clscrap_qty",MesColumnDescDef.CLSCRAP_QTY,false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("spin_qty",MesColumnDescDef.SPIN_QTY,false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("lb_qty",MesColumnDescDef.LB_QTY,false)).setDefValue(BigDecimal.ZERO);
        // ext_lb_code and src_lb_code are the only label references in this table built without
        // false.
        addColumn(new Column("ext_lb_code",MesColumnDescDef.EXT_LB_CODE));
        addColumn(new Column("src_lb_code", MesColumnDescDef.SRC_LB_CODE));
        addColumn(new Column("remark",MesColumnDescDef.REMARK));

        // These partition settings match mes_mo_sdcl and mes_mo_sdcl_lb: created_date, MONTH,
        // value 3.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(3);

        // The key order sdcl_code, lb_code, org_code is shared with mes_mo_sdcl_lb and
        // mes_mo_sdcl_flb_mas.
        addIndex(new Index("pk_mes_mo_sdcl_flb", IndexType.PRIMARY_KEY,new String[]{"sdcl_code","lb_code","org_code"}));
        addIndex(new Index("ix_mes_mo_sdcl_flb_1", IndexType.NON_UNIQUE,new String[]{"sdcl_code"}));
        addIndex(new Index("ix_mes_mo_sdcl_flb_2",IndexType.NON_UNIQUE,new String[]{"lb_code"}));
    }

}
