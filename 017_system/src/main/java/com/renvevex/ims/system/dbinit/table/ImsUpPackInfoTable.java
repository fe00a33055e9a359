/*
 * Declares the ims_up_pack_info table under system code "system" with up_pack_code, info_data,
 * change_log and remark. It is keyed by up_pack_code alone, so each code has at most one row here.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 升级包信息表
@DbMetaData
public class ImsUpPackInfoTable extends Table {
    public ImsUpPackInfoTable() {
        super("ims_up_pack_info", "升级包信息表");
        setSystemCode("system");

        addColumn(new Column("up_pack_code", CoreColumnDescDef.UP_PACK_CODE, false));
        addColumn(new Column("info_data", CoreColumnDescDef.INFO_DATA));
        addColumn(new Column("change_log", CoreColumnDescDef.CHANGE_LOG));
        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // This table uses the same up_pack_code column description as ims_up_pack and
        // ims_up_pack_dt.
        addIndex(new Index("pk_ims_up_pack_info", IndexType.PRIMARY_KEY, new String[] { "up_pack_code" }));
    }
}
