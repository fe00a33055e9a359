/*
 * Defines the bs_anay_info table: one row per anay_info_type, which is its only primary key
 * column, with a status, an anay_by value and optional bof and eof dates, registered through the
 * Table base class.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * @Desc: 分析消息表
 *
 */
@DbMetaData
public class BsAnayInfoTable extends Table {
    public BsAnayInfoTable() {
        super("bs_anay_info", "分析消息表");
        setSystemCode("bs");

        addColumn(new Column("anay_info_type", BsColumnDescDef.ANAY_INFO_TYPE, false));
        addColumn(new Column("anay_info_stat", BsColumnDescDef.ANAY_INFO_STAT, false));
        addColumn(new Column("anay_by", BsColumnDescDef.ANAY_BY, false));
        addColumn(new Column("anay_bof_date", BsColumnDescDef.ANAY_BOF_DATE));
        addColumn(new Column("anay_eof_date", BsColumnDescDef.ANAY_EOF_DATE));

        // Because anay_info_type alone is the key, inserting a second row with the same type
        // violates the primary key instead of adding a row.
        addIndex(new Index("pk_bs_anay_info", IndexType.PRIMARY_KEY, "anay_info_type"));
    }
}
