/*
 * Declares the ims_user table under system code "system". The constructor adds twenty-four columns
 * in order, then a primary key on user_code and a non-unique index on locale_code. Defaults are
 * chained onto user_type, is_admin, is_sup_user, is_preset and is_valid.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 用户表
@DbMetaData
public class ImsUserTable extends Table {
    public ImsUserTable() {
        super("ims_user", "用户表");
        setSystemCode("system");

        // Only user_code, user_name, user_type, org_code and is_valid pass false as the third
        // argument; every other column passes none.
        addColumn(new Column("user_code", CoreColumnDescDef.USER_CODE, false));
        addColumn(new Column("user_name", CoreColumnDescDef.USER_NAME, false));
        addColumn(new Column("user_type", CoreColumnDescDef.USER_TYPE, false))
                .setDefValue("a");
        addColumn(new Column("address", CoreColumnDescDef.ADDRESS));
        addColumn(new Column("pass", CoreColumnDescDef.PASS));
        addColumn(new Column("pass_updated_date", CoreColumnDescDef.PASS_UPDATED_DATE));
        addColumn(new Column("dept_code", CoreColumnDescDef.DEPT_CODE));
        addColumn(new Column("locale_code", CoreColumnDescDef.LOCALE_CODE));
        addColumn(new Column("phone", CoreColumnDescDef.PHONE));
        addColumn(new Column("mobile", CoreColumnDescDef.MOBILE));
        addColumn(new Column("weixin", CoreColumnDescDef.WEIXIN));
        addColumn(new Column("qq", CoreColumnDescDef.QQ));
        addColumn(new Column("email", CoreColumnDescDef.EMAIL));
        addColumn(new Column("user_expire_date", CoreColumnDescDef.USER_EXPIRE_DATE));
        addColumn(new Column("pass_expire_date", CoreColumnDescDef.PASS_EXPIRE_DATE));
        addColumn(new Column("org_code", CoreColumnDescDef.ORG_CODE, false));
        // is_admin, is_sup_user and is_preset get the default "n" without a third argument, unlike
        // is_preset in ims_ui_meta, which passes true.
        addColumn(new Column("is_admin", CoreColumnDescDef.IS_ADMIN))
                .setDefValue("n");
        addColumn(new Column("is_sup_user", CoreColumnDescDef.IS_SUP_USER))
                .setDefValue("n");
        addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET))
                .setDefValue("n");
        addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false))
                .setDefValue("y");
        addColumn(new Column("login_fail_count", CoreColumnDescDef.LOGIN_FAIL_COUNT));
        addColumn(new Column("login_lock_time", CoreColumnDescDef.LOGIN_LOCK_TIME));
        // Here setStore(false) is called on the Column itself before it is added, so addColumn
        // receives whatever setStore returns. time_zone is the only column in this table with that
        // flag.
        addColumn(new Column("time_zone", CoreColumnDescDef.TIME_ZONE)
                .setStore(false));
        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        addIndex(new Index("pk_ims_user", IndexType.PRIMARY_KEY, new String[] { "user_code" }));
        // This index is non-unique because many users can share a locale_code, and the key on
        // user_code does not serve lookups by locale.
        addIndex(new Index("ix_ims_user_locale_code", IndexType.NON_UNIQUE, new String[] { "locale_code" }));
    }
}
