/*
 * Describes the bs_code_hd table, system code bs: the constructor adds ten columns and then a
 * primary key on dn_rule_code alone.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 编码规则主表
 * 
 */
@DbMetaData
public class BsCodeHdTable extends Table {

    public BsCodeHdTable() {
        super("bs_code_hd", "编码规则主表");
        setSystemCode("bs");

        addColumn(new Column("dn_rule_code", BsColumnDescDef.DN_RULE_CODE, false));
        addColumn(new Column("dn_rule_name", BsColumnDescDef.DN_RULE_NAME, false));
        addColumn(new Column("prefix", BsColumnDescDef.PREFIX));
        addColumn(new Column("sn_bit", BsColumnDescDef.SN_BIT, false));
        // addColumn returns the Column it added, which lets setDefValue be chained; sn_bit_type
        // and date_bit_type both default to the integer 1.
        addColumn(new Column("sn_bit_type", BsColumnDescDef.SN_BIT_TYPE, false)).setDefValue(1);
        addColumn(new Column("date_bit_type", BsColumnDescDef.DATE_BIT_TYPE, false)).setDefValue(1);
        addColumn(new Column("rule_data", BsColumnDescDef.RULE_DATA));
        // is_preset defaults to the lowercase string n and is_valid to y.
        addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET)).setDefValue("n");
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // Since dn_rule_code is the only key column, each rule code appears once here, while
        // bs_code_dt's key also includes comb_md5.
        addIndex(new Index("pk_bs_code_hd", IndexType.PRIMARY_KEY, new String[] { "dn_rule_code" }));
    }
}
