/*
 * Defines the bs_ding table for system code bs, with one row per DingTalk application keyed by
 * app_key alone. Each row holds the application's name, app secret and agent id, all added with
 * false as their third argument. is_valid defaults to "y". expire_date is added with
 * setStore(false); bs_ding_token declares a column of the same name as a regular column.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 钉钉应用表.
 */
@DbMetaData
public class BsDingTable extends Table {

    /**
     * constructor method.
     */
    public BsDingTable() {
        // Because app_key is the whole primary key and there is no org_code column, registering
        // the same application key twice is a duplicate key for the entire table.
        super("bs_ding", "钉钉应用表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // APP_ KEY
        this.addColumn(new Column("app_key", BsColumnDescDef.APP_KEY, false));
        // 钉钉名称
        this.addColumn(new Column("ding_name", BsColumnDescDef.DING_NAME, false));
        // APPSECRET
        this.addColumn(new Column("app_secret", BsColumnDescDef.APP_SECRET, false));
        // AGENTID
        this.addColumn(new Column("agent_id", BsColumnDescDef.AGENT_ID, false));
        // 是否有效：y/n
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        // 备注
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // 有效期（非存储字段）
        this.addColumn(new Column("expire_date", BsColumnDescDef.EXPIRE_DATE)).setStore(false);
       
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_ding", IndexType.PRIMARY_KEY, new String[] {"app_key"}));
      
        
    }

}
