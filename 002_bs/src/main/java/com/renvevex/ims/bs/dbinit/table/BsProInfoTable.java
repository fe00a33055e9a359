/*
 * Describes the bs_pro_info table to the dbinit framework. The constructor names the table, tags
 * it with system code "bs", and adds each column with its description from BsColumnDescDef. It
 * ends with a primary key over pro_code and org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsProInfoTable extends Table {
    public BsProInfoTable(){
        super("bs_pro_info","项目信息表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("pro_code", BsColumnDescDef.PRO_CODE,false));
        this.addColumn(new Column("pro_name", BsColumnDescDef.PRO_NAME,false));
        this.addColumn(new Column("pro_name_alias", BsColumnDescDef.PRO_NAME_ALIAS));
        // pro_stat gets an integer default of 1, set on the object that addColumn returns, so a
        // row inserted without a status starts at 1.
        this.addColumn(new Column("pro_stat", BsColumnDescDef.PRO_STAT,false)).setDefValue(1);
        this.addColumn(new Column("end_by", BsColumnDescDef.END_BY));
        this.addColumn(new Column("end_date", BsColumnDescDef.END_DATE));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // end_name is the only column here marked setStore(false); every other column keeps its
        // default store setting.
        this.addColumn(new Column("end_name", BsColumnDescDef.END_NAME)).setStore(false);
        // The key is composite, so the same pro_code may repeat under different org_code values
        // but only once within one org_code.
        this.addIndex(new Index("pk_bs_pro_info", IndexType.PRIMARY_KEY, "pro_code", "org_code"));

    }
}
