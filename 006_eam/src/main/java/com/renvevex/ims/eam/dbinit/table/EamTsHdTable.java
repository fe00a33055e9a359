/*
 * Declares eam_ts_hd for system code "eam", with one row per ts_code within an org_code. Each row
 * holds ts_name, tss_code, ts_stat, un_eamts_type and a by/date pair for each of bof, eof and
 * balanced. Its ts_code and org_code pair also leads the key of eam_ts_model_dt.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 资产盘点主表
 */
@DbMetaData
public class EamTsHdTable extends Table {

    public EamTsHdTable() {
        super("eam_ts_hd", "资产盘点主表");
        setSystemCode("eam");
        // Unlike most tables here, org_code and remark use EamColumnDescDef descriptors, and this
        // file imports no BsColumnDescDef.
        addColumn(new Column("org_code", EamColumnDescDef.ORG_CODE, false));
        addColumn(new Column("ts_code", EamColumnDescDef.TS_CODE, false));
        addColumn(new Column("ts_name", EamColumnDescDef.TS_NAME, false));
        addColumn(new Column("tss_code", EamColumnDescDef.TSS_CODE));
        // ts_stat and un_eamts_type both default to 1.
        addColumn(new Column("ts_stat", EamColumnDescDef.TS_STAT, false))
            .setDefValue(1);
        addColumn(new Column("bof_by", EamColumnDescDef.BOF_BY));
        addColumn(new Column("bof_tdate", EamColumnDescDef.BOF_TDATE));
        addColumn(new Column("eof_by", EamColumnDescDef.EOF_BY));
        addColumn(new Column("eof_tdate", EamColumnDescDef.EOF_TDATE));
        addColumn(new Column("balanced_by", EamColumnDescDef.BALANCED_BY));
        addColumn(new Column("balanced_date", EamColumnDescDef.BALANCED_DATE));
        addColumn(new Column("un_eamts_type", EamColumnDescDef.UN_EAMTS_TYPE, false))
            .setDefValue(1);
        addColumn(new Column("remark", EamColumnDescDef.REMARK));
        // The three name columns match bof_by, eof_by and balanced_by by name. Each is marked
        // setStore(false).
        addColumn(new Column("bof_by_name", EamColumnDescDef.BOF_BY_NAME))
            .setStore(false);
        addColumn(new Column("eof_by_name", EamColumnDescDef.EOF_BY_NAME))
            .setStore(false);
        addColumn(new Column("balanced_by_name", EamColumnDescDef.BALANCED_BY_NAME))
            .setStore(false);
        addIndex(new Index("pk_eam_ts_hd", IndexType.PRIMARY_KEY, new String[]{"ts_code", "org_code"}));
        // ix_eam_ts_hd_1 indexes updated_date, which is not among the columns added above.
        addIndex(new Index("ix_eam_ts_hd_1", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
    }

}
