/*
 * Describes the bs_cust_lb_sub table, system code bs: fifteen columns and a primary key on
 * cust_code, seq and org_code, the same key columns as bs_cust_lb.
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
 * 客户附属标签表
 * 
 */
@DbMetaData
public class BsCustLbSubTable extends Table {

    public BsCustLbSubTable() {
        super("bs_cust_lb_sub", "客户附属标签表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE, false));
        // seq gets no default here, unlike in bs_complex_mtrl; for one cust_code and org_code,
        // rows with seq 1 and seq 2 are distinct keys, while a second seq 1 collides.
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("sub_lbtype_code", BsColumnDescDef.SUB_LBTYPE_CODE, false));
        addColumn(new Column("sub_lbrule_code", BsColumnDescDef.SUB_LBRULE_CODE));
        addColumn(new Column("olbrule_code", BsColumnDescDef.OLBRULE_CODE));
        addColumn(new Column("label_temp_code", BsColumnDescDef.LABEL_TEMP_CODE));
        // lb_cnt defaults to BigDecimal.ONE, and the three is_chk_ootime, is_inside_lb and
        // is_chk_tfcmp flags that follow default to n, y and y as lowercase strings.
        addColumn(new Column("lb_cnt", BsColumnDescDef.LB_CNT, false)).setDefValue(BigDecimal.ONE);
        addColumn(new Column("is_chk_ootime", BsColumnDescDef.IS_CHK_OOTIME, false)).setDefValue("n");
        addColumn(new Column("is_inside_lb", BsColumnDescDef.IS_INSIDE_LB, false)).setDefValue("y");
        addColumn(new Column("is_chk_tfcmp", BsColumnDescDef.IS_CHK_TFCMP, false)).setDefValue("y");
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE));
        // chk_wp_code carries the false flag, while prod_code and mtrl_code on either side of it
        // do not.
        addColumn(new Column("chk_wp_code", BsColumnDescDef.CHK_WP_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        addIndex(new Index("pk_bs_cust_lb_sub", IndexType.PRIMARY_KEY, new String[] { "cust_code", "seq", "org_code" }));
    }
}
