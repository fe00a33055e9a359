/*
 * Declares pcb_prod_mi_param, keyed by prod_mi_id, wp_code and param_code. Each process of a
 * prod_mi_id holds one row per parameter, with a control value, lower and upper values, and a
 * unit.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 产品工程参数表
 */
@DbMetaData
public class PcbProdMiParamTable extends Table {

    public PcbProdMiParamTable() {
        super("pcb_prod_mi_param", "产品工程参数表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("prod_mi_id", PcbColumnDescDef.PROD_MI_ID, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("param_code", PcbColumnDescDef.PARAM_CODE, false));
        // The param_ctl, param_down, param_top and unit columns mirror pcb_prod_param, which keys
        // them by org_code, mtrl_code and sku_code instead. Nothing here checks param_down against
        // param_top.
        addColumn(new Column("param_ctl", PcbColumnDescDef.PARAM_CTL));
        addColumn(new Column("param_down", PcbColumnDescDef.PARAM_DOWN));
        addColumn(new Column("param_top", PcbColumnDescDef.PARAM_TOP));
        addColumn(new Column("unit", PcbColumnDescDef.UNIT));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // The same param_code can appear under different wp_code values of one prod_mi_id, but
        // only once per process.
        addIndex(new Index("pk_pcb_prod_mi_param", IndexType.PRIMARY_KEY, new String[] { "prod_mi_id", "wp_code", "param_code" }));
    }
}
