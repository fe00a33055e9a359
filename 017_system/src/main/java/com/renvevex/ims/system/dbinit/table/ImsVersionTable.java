/*
 * Declares the ims_version table under system code "system", with version_type defaulting to "c"
 * and a primary key spanning version_no and locale_code.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 版本升级清单表
@DbMetaData
public class ImsVersionTable extends Table {
    public ImsVersionTable() {
        super("ims_version", "版本升级清单表");
        setSystemCode("system");

        // version_no, locale_code, version_date and version_type pass false; version_list and
        // remark pass no third argument.
        addColumn(new Column("version_no", CoreColumnDescDef.VERSION_NO, false));
        addColumn(new Column("locale_code", CoreColumnDescDef.LOCALE_CODE, false));
        addColumn(new Column("version_date", CoreColumnDescDef.VERSION_DATE, false));
        addColumn(new Column("version_type", CoreColumnDescDef.VERSION_TYPE, false))
                .setDefValue("c");
        addColumn(new Column("version_list", CoreColumnDescDef.VERSION_LIST));
        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // There is one row per version in each locale. For example, version_no 1 with two locale
        // codes gives two rows that share the same version_no.
        addIndex(new Index("pk_ims_version", IndexType.PRIMARY_KEY, new String[] { "version_no", "locale_code" }));
    }
}
