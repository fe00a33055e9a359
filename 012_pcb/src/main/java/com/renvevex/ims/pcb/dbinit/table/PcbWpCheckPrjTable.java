/*
 * Defines pcb_wp_check_prj, the inspection items of one process-inspection setup in pcb_wp_check.
 * Rows are keyed by that table's wp_check_id plus seq, not by org_code, so each item gets its
 * organization, process and product only through the header row. Each item names a sampling item
 * and scheme, a standard, a unit and a description. It also carries several pcb_us_ and us_
 * columns and the is_ncn and is_mo_hold flags.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 工序检验项目表
 */
@DbMetaData
public class PcbWpCheckPrjTable extends Table {

    public PcbWpCheckPrjTable() {
        super("pcb_wp_check_prj", "工序检验项目表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("wp_check_id", PcbColumnDescDef.WP_CHECK_ID, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        addColumn(new Column("spl_prj_code", PcbColumnDescDef.SPL_PRJ_CODE, false));
        addColumn(new Column("spl_sch_code", PcbColumnDescDef.SPL_SCH_CODE));
        addColumn(new Column("val_src_type", PcbColumnDescDef.VAL_SRC_TYPE));
        addColumn(new Column("spl_std", PcbColumnDescDef.SPL_STD));
        addColumn(new Column("unit", PcbColumnDescDef.UNIT));
        addColumn(new Column("check_desc", PcbColumnDescDef.CHECK_DESC));
        addColumn(new Column("pcb_us_fq", PcbColumnDescDef.PCB_US_FQ));
        addColumn(new Column("pcb_us_lq", PcbColumnDescDef.PCB_US_LQ));
        addColumn(new Column("pcb_us_ol", PcbColumnDescDef.PCB_US_OL));
        addColumn(new Column("pcb_us_fqc", PcbColumnDescDef.PCB_US_FQC));
        addColumn(new Column("us_fqc", PcbColumnDescDef.US_FQC));
        addColumn(new Column("us_in", PcbColumnDescDef.US_IN));
        addColumn(new Column("us_uq", PcbColumnDescDef.US_UQ));
        // Here is_ncn and is_mo_hold get no default, unlike the same columns in pcb_qc_prj, which
        // default to "n". Code copying items into an inspection document cannot count on a value
        // from this table.
        addColumn(new Column("is_ncn", PcbColumnDescDef.IS_NCN));
        addColumn(new Column("is_mo_hold", PcbColumnDescDef.IS_MO_HOLD));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_wp_check_prj", IndexType.PRIMARY_KEY, new String[] { "wp_check_id", "seq" }));
    }
}
