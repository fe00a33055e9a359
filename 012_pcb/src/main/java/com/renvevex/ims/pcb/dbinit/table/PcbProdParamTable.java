/*
 * Declares pcb_prod_param, which holds one row per parameter of a material SKU, keyed by org_code,
 * mtrl_code, sku_code and param_code.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 产品参数表
 */
@DbMetaData
public class PcbProdParamTable extends Table {

    public PcbProdParamTable() {
        super("pcb_prod_param", "产品参数表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", PcbColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("sku_code", PcbColumnDescDef.SKU_CODE, false));
        addColumn(new Column("param_code", PcbColumnDescDef.PARAM_CODE, false));
        // The same control, lower, upper and unit columns appear in pcb_prod_mi_param. Here they
        // are stored as given, with no check tying param_down to param_top.
        addColumn(new Column("param_ctl", PcbColumnDescDef.PARAM_CTL));
        addColumn(new Column("param_down", PcbColumnDescDef.PARAM_DOWN));
        addColumn(new Column("param_top", PcbColumnDescDef.PARAM_TOP));
        addColumn(new Column("unit", PcbColumnDescDef.UNIT));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // A param_code can appear once per SKU, so adding the same code twice for one org,
        // material and SKU collides on this key. Other SKUs of the same material are unaffected.
        addIndex(new Index("pk_pcb_prod_param", IndexType.PRIMARY_KEY, new String[] { "org_code", "mtrl_code", "sku_code", "param_code" }));
    }
}
