/*
 * Declares bs_wpmtrl_dt_mas, which holds extra attributes for material detail lines. Its primary
 * key uses the same two columns as the key of bs_wpmtrl_dt (wp_mrmlps_code and seq), so it allows
 * at most one row per such pair. auto_mp and auto_ld default to "y", and assy_seq defaults to
 * BigDecimal.ZERO.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsWpmtrlDtMasTable extends Table {
    public BsWpmtrlDtMasTable() {
        super("bs_wpmtrl_dt_mas", "产品工序物料明细机加属性表");
        setSystemCode("bs");
        addColumn(new Column("wp_mrmlps_code", BsColumnDescDef.WP_MRMLPS_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("auto_mp", BsColumnDescDef.AUTO_MP, false)).setDefValue("y");
        addColumn(new Column("auto_ld", BsColumnDescDef.AUTO_LD, false)).setDefValue("y");
        addColumn(new Column("assy_seq", BsColumnDescDef.ASSY_SEQ, false)).setDefValue(BigDecimal.ZERO);

        addIndex(new Index("pk_bs_wpmtrl_mas_dt", IndexType.PRIMARY_KEY, "wp_mrmlps_code", "seq"));
    }
}
