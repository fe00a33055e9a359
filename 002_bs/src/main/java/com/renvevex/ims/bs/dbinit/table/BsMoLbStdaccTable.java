/*
 * Declares bs_mo_lb_stdacc for the "bs" system, with rows identified by a single
 * bs_mo_lb_stdacc_id rather than by codes, so one mo_code and mo_tpwp_id pair can have several
 * rows. The constructor adds fifteen columns, sets defaults on four of them, and builds one
 * primary key and two lookup indexes.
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
public class BsMoLbStdaccTable extends Table {
  public BsMoLbStdaccTable()
  {
    super("bs_mo_lb_stdacc","工单附属标签规则表");
    setSystemCode("bs");
    addColumn(new Column("bs_mo_lb_stdacc_id", BsColumnDescDef.BS_MO_LB_STDACC_ID, false));
    addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
    addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
    addColumn(new Column("mo_tpwp_id", BsColumnDescDef.MO_TPWP_ID, false));
    addColumn(new Column("sub_lbtype_code", BsColumnDescDef.SUB_LBTYPE_CODE, false));
    addColumn(new Column("sub_lbrule_code", BsColumnDescDef.SUB_LBRULE_CODE));
    addColumn(new Column("olbrule_code", BsColumnDescDef.OLBRULE_CODE));
    // lb_cnt defaults to BigDecimal.ONE, so a row inserted without a count stores 1; the three
    // flags below use lowercase "y"/"n" strings, and only is_chk_ootime defaults to "n".
    addColumn(new Column("lb_cnt", BsColumnDescDef.LB_CNT, false)).setDefValue(BigDecimal.ONE);
    addColumn(new Column("label_temp_code", BsColumnDescDef.LABEL_TEMP_CODE));
    addColumn(new Column("is_chk_ootime", BsColumnDescDef.IS_CHK_OOTIME, false)).setDefValue("n");
    addColumn(new Column("is_inside_lb", BsColumnDescDef.IS_INSIDE_LB, false)).setDefValue("y");
    addColumn(new Column("is_chk_tfcmp", BsColumnDescDef.IS_CHK_TFCMP, false)).setDefValue("y");
    addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE));
    addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE));
    addColumn(new Column("remark", BsColumnDescDef.REMARK));
    addIndex(new Index("pk_bs_mo_lb_stdacc",IndexType.PRIMARY_KEY,new String[]{"bs_mo_lb_stdacc_id"}));
    // Because the key is the surrogate id, lookups by mo_code or mo_tpwp_id go through these two
    // non-unique indexes.
    addIndex(new Index("ix_bs_mo_lb_stdacc_1",IndexType.NON_UNIQUE,new String[]{"mo_code"}));
    addIndex(new Index("ix_bs_mo_lb_stdacc_2",IndexType.NON_UNIQUE,new String[]{"mo_tpwp_id"}));
  }
}
