/*
 * Defines the bs_aps_pl_sched table, which holds one scheduled mo entry per aps_pl_code, seq and
 * org. Each entry carries product, quantity and remaining-time columns, planned, default and aps
 * dates, and status flags. The constructor adds the columns first, then the composite primary key
 * and five lookup indexes. It then sets yearly partitioning on created_date.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

import java.math.BigDecimal;

/**
 * @Desc: 产线计划排程表
 *
 */
@DbMetaData
public class BsApsPlSchedTable extends Table {
    public BsApsPlSchedTable() {
        super("bs_aps_pl_sched", "产线计划排程表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("aps_pl_code", BsColumnDescDef.APS_PL_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        // Defaults are set on the column that addColumn returns: mo_stat starts at 1, mo_type,
        // mo_mp_stat and bom_side start at 0, and the is_ flags start at "n".
        addColumn(new Column("mo_stat", BsColumnDescDef.MO_STAT, false)).setDefValue(1);
        addColumn(new Column("is_thisnew", BsColumnDescDef.IS_THISNEW, false)).setDefValue("n");
        addColumn(new Column("phase_code", BsColumnDescDef.PHASE_CODE, false));
        addColumn(new Column("wplan_code", BsColumnDescDef.WPLAN_CODE));
        addColumn(new Column("wplan_code_par", BsColumnDescDef.WPLAN_CODE_PAR));
        addColumn(new Column("erp_mo", BsColumnDescDef.ERP_MO));
        addColumn(new Column("mo_type", BsColumnDescDef.MO_TYPE, false)).setDefValue(0);
        addColumn(new Column("mo_mp_stat", BsColumnDescDef.MO_MP_STAT, false)).setDefValue(0);
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
        addColumn(new Column("bom_ver", BsColumnDescDef.BOM_VER));
        addColumn(new Column("cust_code", BsColumnDescDef.CUST_CODE));
        addColumn(new Column("p_qty", BsColumnDescDef.P_QTY, false));
        addColumn(new Column("remain_qty", BsColumnDescDef.REMAIN_QTY, false));
        addColumn(new Column("rem_minutes", BsColumnDescDef.REM_MINUTES, false));
        addColumn(new Column("pbdate", BsColumnDescDef.PBDATE, false));
        addColumn(new Column("pedate", BsColumnDescDef.PEDATE, false));
        addColumn(new Column("delivery_date", BsColumnDescDef.DELIVERY_DATE));
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE));
        addColumn(new Column("pt_code", BsColumnDescDef.PT_CODE));
        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE, false));
        addColumn(new Column("od_pl_code", BsColumnDescDef.OD_PL_CODE));
        addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false)).setDefValue(0);
        // std_cy and person_num default to BigDecimal.ZERO, not the int 0 used for the status-like
        // columns above.
        addColumn(new Column("std_cy", BsColumnDescDef.STD_CY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("person_num", BsColumnDescDef.PERSON_NUM, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("vm_store_code", BsColumnDescDef.VM_STORE_CODE));
        addColumn(new Column("is_prochk", BsColumnDescDef.IS_PROCHK, false)).setDefValue("n");
        // def_pbdate, aps_pbdate and aps_pedate take the false flag, as pbdate and pedate do, and
        // none of these five date columns has a default.
        addColumn(new Column("def_pbdate", BsColumnDescDef.DEF_PBDATE, false));
        addColumn(new Column("aps_pbdate", BsColumnDescDef.APS_PBDATE, false));
        addColumn(new Column("aps_pedate", BsColumnDescDef.APS_PEDATE, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // 索引 Start
        addIndex(new Index("pk_bs_aps_pl_sched", IndexType.PRIMARY_KEY, "aps_pl_code", "seq", "org_code"));

        // The primary key orders its columns aps_pl_code, seq, org_code, so A/10/01 and A/10/02
        // are distinct keys. These five non-unique indexes serve lookups by erp_mo, product,
        // status, phase and mo code, which many schedule rows can share.
        addIndex(new Index("ix_bs_aps_pl_sched_1", IndexType.NON_UNIQUE, "erp_mo"));
        addIndex(new Index("ix_bs_aps_pl_sched_2", IndexType.NON_UNIQUE, "prod_code"));
        addIndex(new Index("ix_bs_aps_pl_sched_3", IndexType.NON_UNIQUE, "mo_stat"));
        addIndex(new Index("ix_bs_aps_pl_sched_4", IndexType.NON_UNIQUE, "phase_code"));
        addIndex(new Index("ix_bs_aps_pl_sched_5", IndexType.NON_UNIQUE, "mo_code"));
        // 索引 End

        // 设置分区
        setPartitionColumnCode("created_date");
        // Partitioning uses created_date, which is not among the columns added here, and pairs
        // cycle type YEAR with a cycle value of 1.
        setPartitionCycleType(PartitionCycleType.YEAR);
        setCycleValue(1);
    }
}
