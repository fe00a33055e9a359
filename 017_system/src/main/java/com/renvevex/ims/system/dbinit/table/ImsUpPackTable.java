/*
 * Declares the ims_up_pack table under system code "system". Seven columns are added in order,
 * with is_valid defaulting to "y", and then a primary key on up_pack_code.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 升级包主表
@DbMetaData
public class ImsUpPackTable extends Table {
    public ImsUpPackTable() {
        super("ims_up_pack", "升级包主表");
        setSystemCode("system");

        addColumn(new Column("up_pack_code", CoreColumnDescDef.UP_PACK_CODE, false));
        addColumn(new Column("up_pack_name", CoreColumnDescDef.UP_PACK_NAME, false));
        addColumn(new Column("upload_date", CoreColumnDescDef.UPLOAD_DATE, false));
        addColumn(new Column("up_project_type", CoreColumnDescDef.UP_PROJECT_TYPE, false));
        // apk_version and remark are the only columns here built without the false third argument.
        addColumn(new Column("apk_version", CoreColumnDescDef.APK_VERSION));
        // The default is chained on the same line as addColumn; in Java this has the same effect
        // as the multi-line form used in other tables.
        addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        addIndex(new Index("pk_ims_up_pack", IndexType.PRIMARY_KEY, new String[] { "up_pack_code" }));
    }
}
