/*
 * Declares the bs_emp_shift table of the bs system with four columns. The primary key is em_code
 * alone, so each employee code can have only one row and therefore one shift_code, whatever its
 * org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 描述：员工班次表
 */
@DbMetaData
public class BsEmpShiftTable extends Table {
    public BsEmpShiftTable(){
        super("bs_emp_shift","员工班次表");
        //系统编码
        this.setSystemCode("bs");
        //列
        this.addColumn(new Column("em_code", BsColumnDescDef.EM_CODE,false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        // shift_code is the only value besides the employee and organization codes that the row
        // carries.
        this.addColumn(new Column("shift_code", BsColumnDescDef.SHIFT_CODE,false));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        //索引
        this.addIndex(new Index("pk_bs_emp_shift", IndexType.PRIMARY_KEY,new String[]{"em_code"}));

    }
}
