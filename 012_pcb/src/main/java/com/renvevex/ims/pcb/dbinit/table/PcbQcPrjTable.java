/*
 * Defines pcb_qc_prj, the inspection items of one inspection document. Each row is keyed by the
 * document's org_code and cl_code plus a seq number. It holds the sampling item, scheme, standard,
 * measured value, result and defect data. Defaults are set so that a newly inserted item starts
 * with is_ncn and is_mo_hold at "n" and spl_item_rs at the integer 0.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbQcPrjTable extends Table {

    public PcbQcPrjTable() {
        super("pcb_qc_prj", "检验单检验项目");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("cl_code", PcbColumnDescDef.CL_CODE, false));
        // seq is in the key, not spl_prj_code, so the same sampling item may appear on one
        // document more than once under different seq values.
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        addColumn(new Column("spl_prj_code", PcbColumnDescDef.SPL_PRJ_CODE));
        addColumn(new Column("spl_sch_code", PcbColumnDescDef.SPL_SCH_CODE));
        addColumn(new Column("val_src_type", PcbColumnDescDef.VAL_SRC_TYPE));
        addColumn(new Column("spl_std", PcbColumnDescDef.SPL_STD));
        addColumn(new Column("unit", PcbColumnDescDef.UNIT));
        addColumn(new Column("check_desc", PcbColumnDescDef.CHECK_DESC));
        addColumn(new Column("is_ncn", PcbColumnDescDef.IS_NCN)).setDefValue("n");
        addColumn(new Column("is_mo_hold", PcbColumnDescDef.IS_MO_HOLD)).setDefValue("n");
        addColumn(new Column("qc_value", PcbColumnDescDef.QC_VALUE));
        addColumn(new Column("spl_item_rs", PcbColumnDescDef.SPL_ITEM_RS)).setDefValue(0);
        addColumn(new Column("ng_item_code", PcbColumnDescDef.NG_ITEM_CODE));
        addColumn(new Column("spl_ngqty", PcbColumnDescDef.SPL_NGQTY));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_qc_prj", IndexType.PRIMARY_KEY, new String[] { "org_code", "cl_code", "seq" }));
    }
}
