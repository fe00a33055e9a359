/*
 * Describes table wms_ro_comp_dt under "wms". Its rows sit under an ro_code and org, are split by
 * seq and sub_seq, and each pairs a complex_mtrl_code with a mtrl_code and several quantity
 * columns. The key is (ro_code, seq, sub_seq, org_code), and mtrl_code is indexed separately.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
 * 收料单组合物料明细表
 */

@DbMetaData
public class WmsRoCompDtTable extends Table {
    /**
     * 构造函数
     */
    public WmsRoCompDtTable() {
        super("wms_ro_comp_dt", "收料单组合物料明细表");
        setSystemCode("wms");

        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
        addColumn(new Column("ro_code", WmsColumnDescDef.RO_CODE,false));
        addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
        addColumn(new Column("sub_seq", WmsColumnDescDef.SUB_SEQ, false));
        addColumn(new Column("complex_mtrl_code", WmsColumnDescDef.COMPLEX_MTRL_CODE,false));
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE,false));
        // m_qty, smqc_qty and scfm_qty default to zero. g_qty is declared with false and gets no
        // default.
        addColumn(new Column("m_qty", WmsColumnDescDef.M_QTY,false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("third_rwn", WmsColumnDescDef.THIRD_RWN));
        addColumn(new Column("g_qty", WmsColumnDescDef.G_QTY,false));
        addColumn(new Column("smqc_qty", WmsColumnDescDef.SMQC_QTY,false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("scfm_qty", WmsColumnDescDef.SCFM_QTY,false)).setDefValue(BigDecimal.ZERO);
        // g_scfm_qty is the only quantity added without the third argument false, yet it still
        // defaults to zero. Unlike the other tables here, this one has no remark column.
        addColumn(new Column("g_scfm_qty", WmsColumnDescDef.G_SCFM_QTY)).setDefValue(BigDecimal.ZERO);

        // sub_seq lets one seq hold several rows. For example, seq 1 may carry sub_seq 1 and
        // sub_seq 2 for the same ro_code and org.
        addIndex(new Index("pk_wms_ro_comp_dt", IndexType.PRIMARY_KEY, new String[]{"ro_code", "seq","sub_seq", "org_code"}));
        addIndex(new Index("ix_wms_ro_comp_dt_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
    }
}
