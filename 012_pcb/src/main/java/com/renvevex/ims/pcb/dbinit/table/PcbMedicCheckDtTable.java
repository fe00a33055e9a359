/*
 * Defines pcb_medic_check_dt, the numbered items of a chemical check setting in the pcb system.
 * The table is keyed by org_code, wp_code, dev_code and seq, where the first three match the
 * pcb_medic_check key. Each item holds spl_prj_code and vat_code, plus control and warning
 * standards, calc_math, and a schedule of check_hour, check_hz, week_day and check_time. It also
 * has three flags, is_ncn, is_mo_hold and is_dev_hold.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbMedicCheckDtTable extends Table {

    public PcbMedicCheckDtTable() {
        super("pcb_medic_check_dt", "化学检验设定项目");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("dev_code", PcbColumnDescDef.DEV_CODE, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        addColumn(new Column("spl_prj_code", PcbColumnDescDef.SPL_PRJ_CODE));
        addColumn(new Column("vat_code", PcbColumnDescDef.VAT_CODE));
        addColumn(new Column("ctl_std", PcbColumnDescDef.CTL_STD));
        addColumn(new Column("warn_std", PcbColumnDescDef.WARN_STD));
        addColumn(new Column("calc_math", PcbColumnDescDef.CALC_MATH));
        addColumn(new Column("check_hour", PcbColumnDescDef.CHECK_HOUR));
        addColumn(new Column("check_hz", PcbColumnDescDef.CHECK_HZ));
        addColumn(new Column("week_day", PcbColumnDescDef.WEEK_DAY));
        addColumn(new Column("check_time", PcbColumnDescDef.CHECK_TIME));
        // All three flags default to n, so a new item sets none of them unless given.
        addColumn(new Column("is_ncn", PcbColumnDescDef.IS_NCN)).setDefValue("n");
        addColumn(new Column("is_mo_hold", PcbColumnDescDef.IS_MO_HOLD)).setDefValue("n");
        addColumn(new Column("is_dev_hold", PcbColumnDescDef.IS_DEV_HOLD)).setDefValue("n");
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_medic_check_dt", IndexType.PRIMARY_KEY, new String[] { "org_code", "wp_code", "dev_code", "seq" }));
        // Within one setting, each spl_prj_code may appear only once, while seq alone would allow
        // repeats.
        addIndex(new Index("uk_pcb_medic_check_dt", IndexType.UNIQUE, new String[] { "org_code", "wp_code", "dev_code", "spl_prj_code" }));
    }
}
