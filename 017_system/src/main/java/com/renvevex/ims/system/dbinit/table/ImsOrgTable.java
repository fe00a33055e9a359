/*
 * Describes the ims_org organisation table for the "system" module, one row per org_code. A row
 * holds the name, type, contact details, three per-platform app identifiers, a parent organisation
 * code and a validity flag.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 组织表。
 * <p>
 * 该表存储系统的组织机构信息。
 */
@DbMetaData
public class ImsOrgTable extends Table {
    public ImsOrgTable() {
        super("ims_org", "组织表");
        this.setSystemCode("system");

        this.addColumn(new Column("org_code", CoreColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("org_name", CoreColumnDescDef.ORG_NAME, false));
        // org_type defaults to "p" when a row gives no type.
        this.addColumn(new Column("org_type", CoreColumnDescDef.ORG_TYPE, false)).setDefValue("p");
        this.addColumn(new Column("phone", CoreColumnDescDef.PHONE));
        this.addColumn(new Column("fax", CoreColumnDescDef.FAX));
        this.addColumn(new Column("email", CoreColumnDescDef.EMAIL));
        this.addColumn(new Column("wechat_app_id", CoreColumnDescDef.WECHAT_APP_ID));
        this.addColumn(new Column("ding_app_key", CoreColumnDescDef.DING_APP_KEY));
        this.addColumn(new Column("wecom_app_key", CoreColumnDescDef.WECOM_APP_KEY));
        // parent_org_code names another organisation by value. No index or key is declared on it
        // here. The parent's name is added after it with setStore(false).
        this.addColumn(new Column("parent_org_code", CoreColumnDescDef.PARENT_ORG_CODE));
        this.addColumn(new Column("parent_org_name", CoreColumnDescDef.PARENT_ORG_NAME)).setStore(false);
        // is_valid defaults to "y", so new organisations start valid.
        this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        this.addIndex(new Index("pk_ims_org", IndexType.PRIMARY_KEY, new String[]{"org_code"}));
    }
}
