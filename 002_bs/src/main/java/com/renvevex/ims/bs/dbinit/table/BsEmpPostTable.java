/*
 * Declares the bs_emp_post table of the bs system. It registers eleven columns and a primary key
 * on em_code and ps_code, so each employee holds at most one row per post code.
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
 * 描述：员工岗位表
 */
@DbMetaData
public class BsEmpPostTable extends Table {
    public BsEmpPostTable(){
        super("bs_emp_post","员工岗位表");
        //系统编码
        this.setSystemCode("bs");
        //列
        this.addColumn(new Column("em_code", BsColumnDescDef.EM_CODE,false));
        this.addColumn(new Column("ps_code", BsColumnDescDef.PS_CODE,false));
        this.addColumn(new Column("gop_code", BsColumnDescDef.GOP_CODE));
        this.addColumn(new Column("rm_bdate", BsColumnDescDef.RM_BDATE));
        this.addColumn(new Column("rm_edate", BsColumnDescDef.RM_EDATE));
        // Both counters, aup_qty and total_qty, default to BigDecimal.ZERO, so a new row starts
        // each at zero.
        this.addColumn(new Column("aup_qty", BsColumnDescDef.AUP_QTY,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("total_qty", BsColumnDescDef.TOTAL_QTY,false)).setDefValue(BigDecimal.ZERO);
        // Here org_code is added with setStore(false). In the other tables shown, org_code is
        // added with false as the third argument instead. It is also absent from this table's key.
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE)).setStore(false);
        this.addColumn(new Column("all_work_times", BsColumnDescDef.ALL_WORK_TIMES));
        this.addColumn(new Column("last_pstld_date", BsColumnDescDef.LAST_PSTLD_DATE));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        //索引
        this.addIndex(new Index("pk_bs_emp_post", IndexType.PRIMARY_KEY,new String[]{"em_code","ps_code"}));

    }
}
