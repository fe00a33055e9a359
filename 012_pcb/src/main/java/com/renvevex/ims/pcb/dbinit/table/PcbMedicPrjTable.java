/*
 * Declares pcb_medic_prj, the project lines under a medic_hd_code, keyed by org_code,
 * medic_hd_code and seq. That is the same key prefix pcb_medic_mo uses. The constructor adds the
 * key columns, then the standard and formula settings, three flag columns, a first-test value pair
 * with its result, a retest pair with its result, and finally the primary key.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbMedicPrjTable extends Table {

    public PcbMedicPrjTable() {
        super("pcb_medic_prj", "化学检验单项目");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("medic_hd_code", PcbColumnDescDef.MEDIC_HD_CODE, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        addColumn(new Column("spl_prj_code", PcbColumnDescDef.SPL_PRJ_CODE));
        addColumn(new Column("vat_code", PcbColumnDescDef.VAT_CODE));
        addColumn(new Column("ctl_std", PcbColumnDescDef.CTL_STD));
        addColumn(new Column("warn_std", PcbColumnDescDef.WARN_STD));
        addColumn(new Column("calc_math", PcbColumnDescDef.CALC_MATH));
        addColumn(new Column("check_hour", PcbColumnDescDef.CHECK_HOUR));
        // The three is_* flags default to the string "n", while the two result columns below
        // default to the integer 0, so the defaults here mix string and number types.
        addColumn(new Column("is_ncn", PcbColumnDescDef.IS_NCN)).setDefValue("n");
        addColumn(new Column("is_mo_hold", PcbColumnDescDef.IS_MO_HOLD)).setDefValue("n");
        addColumn(new Column("is_dev_hold", PcbColumnDescDef.IS_DEV_HOLD)).setDefValue("n");
        addColumn(new Column("man_test_value", PcbColumnDescDef.MAN_TEST_VALUE));
        addColumn(new Column("test_fact_value", PcbColumnDescDef.TEST_FACT_VALUE));
        // spl_item_rs goes with man_test_value and test_fact_value, and re_item_rs goes with the
        // re_test_value and re_fact_value pair. Both start at 0 when an insert leaves them out.
        addColumn(new Column("spl_item_rs", PcbColumnDescDef.SPL_ITEM_RS)).setDefValue(0);
        addColumn(new Column("re_test_value", PcbColumnDescDef.RE_TEST_VALUE));
        addColumn(new Column("re_fact_value", PcbColumnDescDef.RE_FACT_VALUE));
        addColumn(new Column("re_item_rs", PcbColumnDescDef.RE_ITEM_RS)).setDefValue(0);
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // Rows are told apart by seq, not by spl_prj_code, and this table adds no second index. So
        // one header may hold the same spl_prj_code on seq 1 and seq 2.
        addIndex(new Index("pk_pcb_medic_prj", IndexType.PRIMARY_KEY, new String[] { "org_code", "medic_hd_code", "seq" }));
    }
}
