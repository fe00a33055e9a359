/*
 * Declares the bs_emp employee table of the bs system. The constructor registers the stored
 * columns first, then three helper columns flagged setStore(false), and finally three indexes, all
 * kept in the inherited Table state. The primary key is em_code alone, so an employee code is
 * unique across every org_code, not just within one organization. Department lookups get their own
 * non-unique index, so many employees can share a dept_code.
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
 * 描述：员工信息表
 */
@DbMetaData
public class BsEmpTable extends Table {
    public BsEmpTable(){
        super("bs_emp","员工信息表");
        //系统编码
        this.setSystemCode("bs");
        //列
        this.addColumn(new Column("em_code", BsColumnDescDef.EM_CODE,false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("em_name", BsColumnDescDef.EM_NAME,false));
        this.addColumn(new Column("em_ename", BsColumnDescDef.EM_ENAME));
        this.addColumn(new Column("dept_code", BsColumnDescDef.DEPT_CODE));
        this.addColumn(new Column("birthday", BsColumnDescDef.BIRTHDAY));
        this.addColumn(new Column("age", BsColumnDescDef.AGE));
        this.addColumn(new Column("xb", BsColumnDescDef.XB,false));
        this.addColumn(new Column("mar", BsColumnDescDef.MAR,false));
        // stat defaults to the integer 1. The flag columns isnew and is_valid below default to the
        // string "y", so statuses and flags use different value types.
        this.addColumn(new Column("stat", BsColumnDescDef.STAT,false)).setDefValue(1);
        this.addColumn(new Column("indate", BsColumnDescDef.INDATE,false));
        // trdays defaults to BigDecimal.ZERO, a decimal, rather than an int like stat.
        this.addColumn(new Column("trdays", BsColumnDescDef.TRDAYS,false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("cfdate", BsColumnDescDef.CFDATE,false));
        // isnew defaults to "y", so a row inserted without it is marked as new.
        this.addColumn(new Column("isnew", BsColumnDescDef.ISNEW,false)).setDefValue("y");
        this.addColumn(new Column("xl", BsColumnDescDef.XL,false));
        this.addColumn(new Column("haddress", BsColumnDescDef.HADDRESS));
        this.addColumn(new Column("htel_no", BsColumnDescDef.HTEL_NO));
        this.addColumn(new Column("xaddress", BsColumnDescDef.XADDRESS));
        this.addColumn(new Column("mobile", BsColumnDescDef.MOBILE));
        this.addColumn(new Column("email", BsColumnDescDef.EMAIL));
        this.addColumn(new Column("qq", BsColumnDescDef.QQ));
        this.addColumn(new Column("wechat", BsColumnDescDef.WECHAT));
        this.addColumn(new Column("nation", BsColumnDescDef.NATION));
        this.addColumn(new Column("carid", BsColumnDescDef.CARID));
        this.addColumn(new Column("jg", BsColumnDescDef.JG));
        this.addColumn(new Column("login_user_code", BsColumnDescDef.LOGIN_USER_CODE));
        this.addColumn(new Column("inter_id", BsColumnDescDef.INTER_ID));
        this.addColumn(new Column("inter_time", BsColumnDescDef.INTER_TIME));
        this.addColumn(new Column("inter_desc", BsColumnDescDef.INTER_DESC));
        this.addColumn(new Column("jk", BsColumnDescDef.JK));
        // out_rqdate, out_date and out_desc are added without the false argument, unlike indate
        // and cfdate above.
        this.addColumn(new Column("out_rqdate", BsColumnDescDef.OUT_RQDATE));
        this.addColumn(new Column("out_date", BsColumnDescDef.OUT_DATE));
        this.addColumn(new Column("out_desc", BsColumnDescDef.OUT_DESC));
        // is_valid also defaults to "y", matching isnew.
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID,false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The helper columns are grouped after remark, which keeps every stored column ahead of
        // them in registration order.
        this.addColumn(new Column("em_name_mes", BsColumnDescDef.EM_NAME_MES)).setStore(false);//不入库的员工名称
        this.addColumn(new Column("old_em_code", BsColumnDescDef.OLD_EMP_CODE)).setStore(false);//不入库字段
        this.addColumn(new Column("old_em_name", BsColumnDescDef.OLD_EMP_NAME)).setStore(false);//不入库字段

        //索引
        this.addIndex(new Index("pk_bs_emp", IndexType.PRIMARY_KEY,new String[]{"em_code"}));
        // ix_bs_emp_1 allows many employees per dept_code. The next index covers updated_date on
        // its own.
        this.addIndex(new Index("ix_bs_emp_1", IndexType.NON_UNIQUE,new String[]{"dept_code"}));
        this.addIndex(new Index("ix_bs_emp_fixed", IndexType.NON_UNIQUE,new String[]{"updated_date"}));
    }
}
