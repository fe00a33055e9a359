/*
 * Builds the schema of the inspection-document header table pcb_qc_hd through the Table builder.
 * The constructor registers every column in order and gives defaults to the status, result and
 * audit-flag columns. It declares org_code plus cl_code as the primary key. pcb_qc_lb, pcb_qc_mo
 * and pcb_qc_prj all start their own keys with this same pair, which ties their rows to one header
 * row here.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbQcHdTable extends Table {

    public PcbQcHdTable() {
        super("pcb_qc_hd", "检验单");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("cl_code", PcbColumnDescDef.CL_CODE, false));
        addColumn(new Column("pcb_check_type", PcbColumnDescDef.PCB_CHECK_TYPE));
        addColumn(new Column("qc_hd_src", PcbColumnDescDef.QC_HD_SRC));
        addColumn(new Column("mo_code", PcbColumnDescDef.MO_CODE));
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE));
        addColumn(new Column("prod_ver", PcbColumnDescDef.PROD_VER));
        addColumn(new Column("prod_layer", PcbColumnDescDef.PROD_LAYER));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE));
        addColumn(new Column("dev_code", PcbColumnDescDef.DEV_CODE));
        addColumn(new Column("component_code", PcbColumnDescDef.COMPONENT_CODE));
        addColumn(new Column("exam_qty", PcbColumnDescDef.EXAM_QTY));
        addColumn(new Column("check_qty", PcbColumnDescDef.CHECK_QTY));
        // cl_stat and cl_rs default to the integer 0, while is_audit below defaults to the string
        // "n", so each default's type follows its column.
        addColumn(new Column("cl_stat", PcbColumnDescDef.CL_STAT)).setDefValue(0);
        addColumn(new Column("cl_rs", PcbColumnDescDef.CL_RS)).setDefValue(0);
        addColumn(new Column("sd_user", PcbColumnDescDef.SD_USER));
        addColumn(new Column("sd_date", PcbColumnDescDef.SD_DATE));
        addColumn(new Column("cl_user", PcbColumnDescDef.CL_USER));
        addColumn(new Column("cl_date", PcbColumnDescDef.CL_DATE));
        addColumn(new Column("is_audit", PcbColumnDescDef.IS_AUDIT)).setDefValue("n");
        addColumn(new Column("audit_user", PcbColumnDescDef.AUDIT_USER));
        addColumn(new Column("audit_date", PcbColumnDescDef.AUDIT_DATE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // Only org_code and cl_code are built with the false flag, and they are exactly the key
        // columns. A cl_code is therefore unique within one organization, not across
        // organizations.
        addIndex(new Index("pk_pcb_qc_hd", IndexType.PRIMARY_KEY, new String[] { "org_code", "cl_code" }));
    }
}
