/*
 * Declares bs_mo_tpwp_lbtime, which holds lot time controls between a work order step mo_tpwp_id
 * and a following step after_wp_code. Each row has maximum and minimum dpart values and their ew
 * variants, all decimal.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 描述： 工单工艺工序时间控制表
 *
 */
@DbMetaData
public class BsMoTpwpLbtimeTable extends Table {

    public BsMoTpwpLbtimeTable() {
        super("bs_mo_tpwp_lbtime", "工单工艺工序时间控制表");

        setSystemCode("bs");
        addColumn(new Column("mo_tpwp_id", BsColumnDescDef.MO_TPWP_ID, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("after_wp_code", BsColumnDescDef.AFTER_WP_CODE, false));
        // The four limit columns are declared without the false flag and default to
        // BigDecimal.ZERO.
        addColumn(new Column("lb_max_dpart", BsColumnDescDef.LB_MAX_DPART)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("lb_max_ew_dpart", BsColumnDescDef.LB_MAX_EW_DPART)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("lb_min_dpart", BsColumnDescDef.LB_MIN_DPART)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("lb_min_ew_dpart", BsColumnDescDef.LB_MIN_EW_DPART)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key spans mo_tpwp_id, mo_code, after_wp_code and org_code. One step can therefore
        // hold one row for each distinct after_wp_code within a given work order and organisation.
        addIndex(new Index("pk_bs_mo_tpwp_lbtime", IndexType.PRIMARY_KEY, new String[]{"mo_tpwp_id", "mo_code", "after_wp_code", "org_code"}));

    }
}
