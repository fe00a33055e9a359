/*
 * Declares the bs_emp_exam table of the bs system by registering its columns and a composite
 * primary key in the inherited Table state. Most columns are stored. The helper name columns
 * bof_gop_name and eof_gop_name are added last with setStore(false). Several numeric columns get
 * defaults through the value that addColumn returns, which is why setDefValue can be chained
 * directly.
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
 * 描述：员工技能考核申请表
 */
@DbMetaData
public class BsEmpExamTable extends Table {
    public BsEmpExamTable(){
        super("bs_emp_exam","员工技能考核申请表");
        //系统编码
        this.setSystemCode("bs");
        //列
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("emp_exam_code", BsColumnDescDef.EMP_EXAM_CODE,false));
        this.addColumn(new Column("em_code", BsColumnDescDef.EM_CODE,false));
        this.addColumn(new Column("ps_code", BsColumnDescDef.PS_CODE,false));
        this.addColumn(new Column("bof_gop_code", BsColumnDescDef.BOF_GOP_CODE));
        // The quantity column defaults to BigDecimal.ZERO. The result, status and source columns
        // below take int defaults (0, 0 and 1), so the default's Java type depends on the kind of
        // column.
        this.addColumn(new Column("bof_op_qty", BsColumnDescDef.BOF_OP_QTY,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("emp_exam_info", BsColumnDescDef.EMP_EXAM_INFO));
        this.addColumn(new Column("emp_exam_rt", BsColumnDescDef.EMP_EXAM_RT,false)).setDefValue(0);
        this.addColumn(new Column("eof_gop_code", BsColumnDescDef.EOF_GOP_CODE));
        this.addColumn(new Column("emp_exam_date", BsColumnDescDef.EMP_EXAM_DATE));
        // emp_exam_stat starts at 0 when no value is supplied, the same default as emp_exam_rt
        // above.
        this.addColumn(new Column("emp_exam_stat", BsColumnDescDef.EMP_EXAM_STAT,false)).setDefValue(0);
        this.addColumn(new Column("post_by", BsColumnDescDef.POST_BY));
        this.addColumn(new Column("post_date", BsColumnDescDef.POST_DATE));
        this.addColumn(new Column("audit_by", BsColumnDescDef.AUDIT_BY));
        this.addColumn(new Column("audit_date", BsColumnDescDef.AUDIT_DATE));
        // exam_src_type defaults to 1 rather than 0, unlike the other numeric defaults in this
        // table.
        this.addColumn(new Column("exam_src_type", BsColumnDescDef.EXAM_SRC_TYPE,false)).setDefValue(1);
        // The primary key declared after the helper columns is emp_exam_code plus org_code. The
        // same exam code may therefore appear once in each organization.
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));


        this.addColumn(new Column("bof_gop_name", BsColumnDescDef.BOF_GOP_NAME)).setStore(false);//考核前工序
        this.addColumn(new Column("eof_gop_name", BsColumnDescDef.EOF_GOP_NAME)).setStore(false);//考核后工序
        //索引
        this.addIndex(new Index("pk_bs_emp_exam", IndexType.PRIMARY_KEY,new String[]{"emp_exam_code","org_code"}));

    }
}
