/*
 * Declares smt_feds_preld for the smt system, keyed by smt_preld_inc, the same name as the
 * sequence registered by SmtPreldIncSequence. Rows record where a feeder sits, through order,
 * line, device, sub and position codes, and which LPN and feeder code it carries. Each row also
 * holds an iot_mf_dev_sn and two fields, fed_sl_stat and fed_opt_type, passed with false. The
 * table is partitioned on created_date and indexed on four columns besides its key.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

import java.math.BigDecimal;

/***
 * @Class : SmtFedsPreldTable.java
 * @Description	:	智能供料器插拔表
***/
@DbMetaData
public class SmtFedsPreldTable extends Table {
    public SmtFedsPreldTable() {
        super("smt_feds_preld", "智能供料器插拔表");

        this.setSystemCode("smt");

        this.addColumn(new Column("smt_preld_inc", SmtColumnDescDef.SMT_PRELD_INC, false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        // These location columns use the two-argument Column form, whereas smt_iot_mtrlld passes
        // false for the same codes.
        this.addColumn(new Column("mo_code", SmtColumnDescDef.MO_CODE));
        this.addColumn(new Column("pl_code", SmtColumnDescDef.PL_CODE));
        this.addColumn(new Column("dev_code", SmtColumnDescDef.DEV_CODE));
        this.addColumn(new Column("sub_code", SmtColumnDescDef.SUB_CODE));
        this.addColumn(new Column("pos_code", SmtColumnDescDef.POS_CODE));
        // mn_inc is passed false and defaults to BigDecimal.ZERO, set through setDefValue on the
        // column addColumn returns.
        this.addColumn(new Column("mn_inc", SmtColumnDescDef.MN_INC, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("lpn_id", SmtColumnDescDef.LPN_ID));
        this.addColumn(new Column("lpn", SmtColumnDescDef.LPN));
        this.addColumn(new Column("feeder_code", SmtColumnDescDef.FEEDER_CODE));
        this.addColumn(new Column("iot_mf_dev_sn", SmtColumnDescDef.IOT_MF_DEV_SN));
        this.addColumn(new Column("fed_sl_stat", SmtColumnDescDef.FED_SL_STAT, false));
        this.addColumn(new Column("fed_opt_type", SmtColumnDescDef.FED_OPT_TYPE, false));
        this.addColumn(new Column("remark", SmtColumnDescDef.REMARK));

        // Partitioning uses created_date with a YEAR cycle type and cycle value 1, whereas
        // smt_dev_queue and smt_idata use MONTH with 6.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.YEAR);
        this.setCycleValue(1);

        // Besides the smt_preld_inc key, mo_code, iot_mf_dev_sn, mn_inc and lpn_id each get a
        // single-column non-unique index.
        this.addIndex(new Index("pk_smt_feds_preld", IndexType.PRIMARY_KEY, new String[]{"smt_preld_inc"}));
        this.addIndex(new Index("ix_smt_feds_preld_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        this.addIndex(new Index("ix_smt_feds_preld_2", IndexType.NON_UNIQUE, new String[]{"iot_mf_dev_sn"}));
        this.addIndex(new Index("ix_smt_feds_preld_3", IndexType.NON_UNIQUE, new String[]{"mn_inc"}));
        this.addIndex(new Index("ix_smt_feds_preld_4", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
    }
}
