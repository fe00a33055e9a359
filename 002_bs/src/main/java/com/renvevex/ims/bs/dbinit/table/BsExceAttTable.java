/*
 * Declares the bs_exce_att table of the bs system with four columns. Its three-part primary key is
 * exce_doc_code, exce_att_type and org_code, so one document in one organization holds at most one
 * row for each attachment type.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 描述：异常单附件表
 */
@DbMetaData
public class BsExceAttTable extends Table {
    public BsExceAttTable(){
        super("bs_exce_att","异常单附件表");
        //系统编码
        this.setSystemCode("bs");
        //列
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("exce_doc_code", BsColumnDescDef.EXCE_DOC_CODE,false));
        // exce_att_type is part of the key, so a second attachment of the same type on the same
        // document in the same organization would collide with the first.
        this.addColumn(new Column("exce_att_type", BsColumnDescDef.EXCE_ATT_TYPE,false));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        //索引
        this.addIndex(new Index("pk_bs_exce_att", IndexType.PRIMARY_KEY,new String[]{"exce_doc_code","exce_att_type","org_code"}));
    }
}
