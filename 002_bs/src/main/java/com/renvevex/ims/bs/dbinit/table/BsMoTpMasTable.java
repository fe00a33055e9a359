/*
 * Declares bs_mo_tp_mas, a machining attribute table with one row per work order, route and
 * organisation. It has a stored auto_in flag, an optional store code and a decimal std_time.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 描述： 工单工艺路线机加属性表
 *
 */
@DbMetaData
public class BsMoTpMasTable extends Table {

    public BsMoTpMasTable() {
        super("bs_mo_tp_mas", "工单工艺路线机加属性表");

        setSystemCode("bs");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE, false));
        addColumn(new Column("auto_in", BsColumnDescDef.AUTO_IN, false)).setDefValue("n");
        addColumn(new Column("autoin_store_code", BsColumnDescDef.AUTOIN_STORE_CODE));
        // std_time defaults to BigDecimal.ZERO rather than an int literal, matching its decimal
        // type.
        addColumn(new Column("std_time", BsColumnDescDef.STD_TIME, false)).setDefValue(BigDecimal.ZERO);

        // The key leads with mo_code, so it serves lookups by work order. ix_bs_mo_tp_mas covers
        // lookups by tp_code alone, which cannot use the key's leading column.
        addIndex(new Index("pk_bs_mo_tp_mas", IndexType.PRIMARY_KEY, new String[]{"mo_code", "tp_code", "org_code"}));
        addIndex(new Index("ix_bs_mo_tp_mas", IndexType.NON_UNIQUE, new String[]{"tp_code"}));
    }
}
