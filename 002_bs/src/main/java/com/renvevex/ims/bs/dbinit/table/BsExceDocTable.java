/*
 * Declares the bs_exce_doc table of the bs system. The constructor registers thirty-three columns
 * and a primary key of exce_doc_code plus org_code in the inherited Table state. Most of the later
 * columns come in user-and-date pairs for the si, ug, pre and cmp steps, and each of these is
 * added without the false argument. Only the code, type, quantity, status, level and notice-count
 * columns are passed false.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 描述：异常单主表
 */
@DbMetaData
public class BsExceDocTable extends Table {
    public BsExceDocTable(){
        super("bs_exce_doc","异常单主表");
        //系统编码
        this.setSystemCode("bs");
        //列
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("exce_doc_code", BsColumnDescDef.EXCE_DOC_CODE,false));
        this.addColumn(new Column("exce_code", BsColumnDescDef.EXCE_CODE,false));
        this.addColumn(new Column("exce_doc_type", BsColumnDescDef.EXCE_DOC_TYPE,false));
        this.addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE));
        this.addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE));
        this.addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE));
        this.addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
        this.addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE));
        this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE));
        // m_qty is passed false but, unlike exce_doc_stat and exce_lv below, is given no default
        // value.
        this.addColumn(new Column("m_qty", BsColumnDescDef.M_QTY,false));
        this.addColumn(new Column("exce_info", BsColumnDescDef.EXCE_INFO));
        // Both exce_doc_stat and exce_lv default to the integer 1 when a row is written without
        // them.
        this.addColumn(new Column("exce_doc_stat", BsColumnDescDef.EXCE_DOC_STAT,false)).setDefValue(1);
        this.addColumn(new Column("exce_lv", BsColumnDescDef.EXCE_LV,false)).setDefValue(1);
        this.addColumn(new Column("exce_src_code", BsColumnDescDef.EXCE_SRC_CODE));
        this.addColumn(new Column("exce_doc_user", BsColumnDescDef.EXCE_DOC_USER));
        this.addColumn(new Column("exce_doc_date", BsColumnDescDef.EXCE_DOC_DATE));
        this.addColumn(new Column("si_user", BsColumnDescDef.SI_USER));
        this.addColumn(new Column("si_date", BsColumnDescDef.SI_DATE));
        this.addColumn(new Column("ug_user", BsColumnDescDef.UG_USER));
        this.addColumn(new Column("ug_date", BsColumnDescDef.UG_DATE));
        this.addColumn(new Column("pre_user", BsColumnDescDef.PRE_USER));
        this.addColumn(new Column("pre_date", BsColumnDescDef.PRE_DATE));
        // return_cause and return_date have no user column of their own, unlike the si, ug, pre
        // and cmp groups.
        this.addColumn(new Column("return_cause", BsColumnDescDef.RETURN_CAUSE));
        this.addColumn(new Column("return_date", BsColumnDescDef.RETURN_DATE));
        this.addColumn(new Column("cmp_user", BsColumnDescDef.CMP_USER));
        this.addColumn(new Column("cmp_date", BsColumnDescDef.CMP_DATE));
        this.addColumn(new Column("cmp_cause", BsColumnDescDef.CMP_CAUSE));
        this.addColumn(new Column("cmp_method", BsColumnDescDef.CMP_METHOD));
        this.addColumn(new Column("cmp_result", BsColumnDescDef.CMP_RESULT));
        // notice_times is passed false with no default, the same as m_qty, while next_notice_date
        // beside it is added without false.
        this.addColumn(new Column("next_notice_date", BsColumnDescDef.NEXT_NOTICE_DATE));
        this.addColumn(new Column("notice_times", BsColumnDescDef.NOTICE_TIMES,false));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        //索引
        this.addIndex(new Index("pk_bs_exce_doc", IndexType.PRIMARY_KEY,new String[]{"exce_doc_code","org_code"}));
    }
}
