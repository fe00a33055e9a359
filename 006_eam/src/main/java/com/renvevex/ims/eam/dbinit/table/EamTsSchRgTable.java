/*
 * Declares the metadata for the stock-taking scheme range table eam_ts_sch_rg: the constructor
 * sets its name, description and "eam" system code, then registers eleven columns and seven
 * indexes. Each row is one numbered range line of a scheme. It is keyed by tss_code and seq within
 * an org_code, the same tss_code and org_code pair that keys eam_ts_sch. Because of that key, one
 * scheme can own many range lines, each pointing at a model, an asset or a store location level.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 表: 资产盘点方案范围表
 */
@DbMetaData
public class EamTsSchRgTable extends Table {

    public EamTsSchRgTable() {
        super("eam_ts_sch_rg", "资产盘点方案范围表");
        this.setSystemCode("eam");

        this.addColumn(new Column("org_code", EamColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("tss_code", EamColumnDescDef.TSS_CODE, false));
        // seq is part of the primary key, so two range lines of one scheme and org must differ in
        // seq; repeating the triple (tss_code, seq, org_code) would break the key.
        this.addColumn(new Column("seq", EamColumnDescDef.SEQ, false));
        this.addColumn(new Column("eam_model_src", EamColumnDescDef.EAM_MODEL_SRC, false));
        // From here down the columns use the two-argument constructor, so only org_code, tss_code,
        // seq and eam_model_src are given the explicit false flag.
        this.addColumn(new Column("eam_model_code", EamColumnDescDef.EAM_MODEL_CODE));
        this.addColumn(new Column("eam_code", EamColumnDescDef.EAM_CODE));
        this.addColumn(new Column("store_code", EamColumnDescDef.STORE_CODE));
        this.addColumn(new Column("storesub_code", EamColumnDescDef.STORESUB_CODE));
        this.addColumn(new Column("storerack_code", EamColumnDescDef.STORERACK_CODE));
        this.addColumn(new Column("storeloc_code", EamColumnDescDef.STORELOC_CODE));
        this.addColumn(new Column("remark", EamColumnDescDef.REMARK));

        // The key lists tss_code first, so lookups by scheme code alone can use it, while org_code
        // comes last even though it is the first column added.
        this.addIndex(new Index("pk_eam_ts_sch_rg", IndexType.PRIMARY_KEY,
                new String[]{"tss_code", "seq", "org_code"}));
        // Each of the six single-column indexes is non-unique, so many range lines may name the
        // same model, store, sub-store, rack, location or asset code.
        this.addIndex(new Index("ix_eam_ts_sch_rg_1",
                IndexType.NON_UNIQUE,
                new String[]{"eam_model_code"}));
        this.addIndex(new Index("ix_eam_ts_sch_rg_2",
                IndexType.NON_UNIQUE,
                new String[]{"store_code"}));
        this.addIndex(new Index("ix_eam_ts_sch_rg_3",
                IndexType.NON_UNIQUE,
                new String[]{"storesub_code"}));
        this.addIndex(new Index("ix_eam_ts_sch_rg_4",
                IndexType.NON_UNIQUE,
                new String[]{"storerack_code"}));
        this.addIndex(new Index("ix_eam_ts_sch_rg_5",
                IndexType.NON_UNIQUE,
                new String[]{"storeloc_code"}));
        this.addIndex(new Index("ix_eam_ts_sch_rg_6",
                IndexType.NON_UNIQUE,
                new String[]{"eam_code"}));

    }

}
