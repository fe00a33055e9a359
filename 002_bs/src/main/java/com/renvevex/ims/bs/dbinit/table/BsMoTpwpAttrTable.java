/*
 * Declares bs_mo_tpwp_attr, which holds custom process parameters for work order route steps. Each
 * row is one attribute, identified by tp_attr_code, under one mo_tpwp_id. Rows also repeat the
 * org, work order, route and step codes. They carry the attribute's name, type, standard, unit,
 * required flag and default, plus an optional IoT table and column. Four single-column indexes
 * serve lookups by step code, work order, attribute name and route.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 描述： 工单工序工艺自定义参数表
 *
 */
@DbMetaData
public class BsMoTpwpAttrTable extends Table {

    public BsMoTpwpAttrTable() {
        super("bs_mo_tpwp_attr", "工单工序工艺自定义参数表");

        setSystemCode("bs");
        addColumn(new Column("mo_tpwp_id", BsColumnDescDef.MO_TPWP_ID, false));
        addColumn(new Column("tp_attr_code", BsColumnDescDef.TP_ATTR_CODE, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE, false));
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
        addColumn(new Column("tp_attr_name", BsColumnDescDef.TP_ATTR_NAME, false));
        addColumn(new Column("tp_attr_desc", BsColumnDescDef.TP_ATTR_DESC));
        addColumn(new Column("tp_attr_type", BsColumnDescDef.TP_ATTR_TYPE, false));
        addColumn(new Column("tp_attr_std", BsColumnDescDef.TP_ATTR_STD));
        addColumn(new Column("unit", BsColumnDescDef.UNIT));
        // tp_attr_required is flagged false with default "n". By contrast, attr_src and attr_mode
        // below default to 0 but are declared without the false flag.
        addColumn(new Column("tp_attr_required", BsColumnDescDef.TP_ATTR_REQUIRED, false)).setDefValue("n");
        // The column is spelled defaut_value, with the constant DEFAUT_VALUE, and SQL written
        // against this table must use that spelling.
        addColumn(new Column("defaut_value", BsColumnDescDef.DEFAUT_VALUE));
        addColumn(new Column("iotdata_table", BsColumnDescDef.IOTDATA_TABLE));
        addColumn(new Column("iotdata_column", BsColumnDescDef.IOTDATA_COLUMN));
        addColumn(new Column("attr_src", BsColumnDescDef.ATTR_SRC)).setDefValue(0);
        addColumn(new Column("attr_mode", BsColumnDescDef.ATTR_MODE)).setDefValue(0);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Each step can hold a given tp_attr_code once. For example, attribute A1 on step 101 and
        // A1 on step 102 are two rows, but a second A1 on step 101 clashes with this key.
        addIndex(new Index("pk_bs_mo_tpwp_attr", IndexType.PRIMARY_KEY, new String[]{"mo_tpwp_id", "tp_attr_code"}));

        addIndex(new Index("ix_bs_mo_tpwp_attr_1", IndexType.NON_UNIQUE, new String[]{"wp_code"}));
        addIndex(new Index("ix_bs_mo_tpwp_attr_2", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        addIndex(new Index("ix_bs_mo_tpwp_attr_3", IndexType.NON_UNIQUE, new String[]{"tp_attr_name"}));
        addIndex(new Index("ix_bs_mo_tpwp_attr_4", IndexType.NON_UNIQUE, new String[]{"tp_code"}));
    }
}
