/*
 * Defines the bs_ding_token table for system code bs, which stores an access token and its expire
 * date for each application key. With app_key as the sole primary key, each application holds at
 * most one token row. A new token therefore has to replace the existing row rather than be added
 * as another.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 钉钉应用TOKEN表.
 */
@DbMetaData
public class BsDingTokenTable extends Table {

    /**
     * constructor method.
     */
    public BsDingTokenTable() {
        // Here expire_date is added with false as its third argument, unlike the column of the
        // same name in bs_ding.
        super("bs_ding_token", "钉钉应用TOKEN表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // APP KEY
        this.addColumn(new Column("app_key", BsColumnDescDef.APP_KEY, false));
        // ACCESS TOKEN
        this.addColumn(new Column("access_token", BsColumnDescDef.ACCESS_TOKEN, false));
        // 有效期
        this.addColumn(new Column("expire_date", BsColumnDescDef.EXPIRE_DATE, false));
        // 备注
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
       
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_ding_token", IndexType.PRIMARY_KEY, new String[] {"app_key"}));
      
    }

}
