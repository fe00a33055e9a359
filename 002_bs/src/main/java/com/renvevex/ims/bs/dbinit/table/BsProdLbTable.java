/*
 * Builds the definition of bs_prod_lb under system code "bs": fifteen columns with BsColumnDescDef
 * descriptions and several chained defaults. It uses the same prod_code, seq, org_code primary key
 * shape as bs_prod_lb_sub. Two non-unique indexes are added for lookups outside that key.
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
public class BsProdLbTable extends Table {
    public BsProdLbTable(){
        super("bs_prod_lb","产品主标签属性表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE,false));
        this.addColumn(new Column("seq", BsColumnDescDef.SEQ,false));
        // lbcre_type and, further down, lbtf_type both default to the integer 0.
        this.addColumn(new Column("lbcre_type", BsColumnDescDef.LBCRE_TYPE,false)).setDefValue(0);
        this.addColumn(new Column("lbtype_code", BsColumnDescDef.LBTYPE_CODE));
        this.addColumn(new Column("lbrule_code", BsColumnDescDef.LBRULE_CODE));
        this.addColumn(new Column("olbrule_code", BsColumnDescDef.OLBRULE_CODE));
        // lb_stdqty defaults to BigDecimal.ZERO, so a row inserted without a standard quantity
        // holds zero.
        this.addColumn(new Column("lb_stdqty", BsColumnDescDef.LB_STDQTY,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
        this.addColumn(new Column("pre_lbtype_code", BsColumnDescDef.PRE_LBTYPE_CODE));
        this.addColumn(new Column("lbtf_type", BsColumnDescDef.LBTF_TYPE,false)).setDefValue(0);
        this.addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE));
        this.addColumn(new Column("label_temp_code", BsColumnDescDef.LABEL_TEMP_CODE));
        // is_valid defaults to "y", so new rows start valid unless the insert sets otherwise.
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID,false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        this.addIndex(new Index("pk_bs_prod_lb",IndexType.PRIMARY_KEY,"prod_code","seq","org_code"));
        // The index is non-unique, so many label rows may share one cust_code; lookups by customer
        // code alone cannot use the primary key, which leads with prod_code.
        this.addIndex(new Index("ix_bs_prod_lb_1",IndexType.NON_UNIQUE,"cust_code"));
        // updated_date is not among the columns this constructor adds, so this index depends on
        // that column existing on the table when indexes are created.
        this.addIndex(new Index("ix_bs_prod_lb_fixed",IndexType.NON_UNIQUE,"updated_date"));
    }

}
