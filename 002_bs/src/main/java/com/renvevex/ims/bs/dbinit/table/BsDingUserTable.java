/*
 * Defines the bs_ding_user table for system code bs, which binds a DingTalk user id to a local
 * user code under one application key. The primary key on app_key and ding_user_id, together with
 * the unique index on app_key and user_code, makes the binding one to one within an application. A
 * DingTalk user maps to exactly one local user, and a local user to exactly one DingTalk user.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 钉钉用户绑定表.
 */
@DbMetaData
public class BsDingUserTable extends Table {

    /**
     * constructor method.
     */
    public BsDingUserTable() {
        // Example: rows (k1, d1, u1) and (k1, d2, u1) break the unique index, while (k2, d2, u1)
        // is allowed because it is under another key.
        super("bs_ding_user", "钉钉用户绑定表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // APP_ KEY
        this.addColumn(new Column("app_key", BsColumnDescDef.APP_KEY, false));
        // 钉钉ID
        this.addColumn(new Column("ding_user_id", BsColumnDescDef.DING_USER_ID, false));
        // 用户代码
        this.addColumn(new Column("user_code", BsColumnDescDef.USER_CODE, false));
        // 备注
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
       
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_ding_user", IndexType.PRIMARY_KEY, new String[] {"app_key", "ding_user_id"}));
        // 索引1：uk_...
        this.addIndex(new Index("uk_bs_ding_user", IndexType.UNIQUE, new String[] {"app_key", "user_code"}));
        
    }

}
