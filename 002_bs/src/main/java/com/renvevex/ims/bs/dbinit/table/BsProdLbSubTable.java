/*
 * Builds the definition of bs_prod_lb_sub under system code "bs". It adds fifteen columns, each
 * with a BsColumnDescDef description, and chains defaults onto several of them through the object
 * addColumn returns. A three-part primary key closes the definition.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsProdLbSubTable extends Table {
    public BsProdLbSubTable(){
        super("bs_prod_lb_sub","产品附属标签表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE,false));
        this.addColumn(new Column("seq", BsColumnDescDef.SEQ,false));
        this.addColumn(new Column("sub_lbtype_code", BsColumnDescDef.SUB_LBTYPE_CODE,false));
        this.addColumn(new Column("sub_lbrule_code", BsColumnDescDef.SUB_LBRULE_CODE));
        this.addColumn(new Column("olbrule_code", BsColumnDescDef.OLBRULE_CODE));
        // lb_cnt defaults to BigDecimal.ONE, a decimal value, while the flag columns below take
        // string defaults.
        this.addColumn(new Column("lb_cnt", BsColumnDescDef.LB_CNT,false)).setDefValue(BigDecimal.ONE);
        this.addColumn(new Column("label_temp_code", BsColumnDescDef.LABEL_TEMP_CODE));
        this.addColumn(new Column("chk_wp_code", BsColumnDescDef.CHK_WP_CODE,false));
        // The is_ flag columns take "y" or "n" strings: is_chk_ootime defaults to "n", while
        // is_inside_lb and is_chk_tfcmp default to "y".
        this.addColumn(new Column("is_chk_ootime", BsColumnDescDef.IS_CHK_OOTIME,false)).setDefValue("n");
        this.addColumn(new Column("is_inside_lb", BsColumnDescDef.IS_INSIDE_LB,false)).setDefValue("y");
        this.addColumn(new Column("is_chk_tfcmp", BsColumnDescDef.IS_CHK_TFCMP,false)).setDefValue("y");
        this.addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE));
        this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // The key order is prod_code, seq, org_code rather than the column order, so one product
        // can hold many rows told apart by seq within each org_code.
        this.addIndex(new Index("pk_bs_prod_lb_sub",IndexType.PRIMARY_KEY,"prod_code","seq","org_code"));
    }
}
