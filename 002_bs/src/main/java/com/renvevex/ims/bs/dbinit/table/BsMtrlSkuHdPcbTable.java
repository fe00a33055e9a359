/*
 * Defines the bs_mtrl_sku_hd_pcb table, with one row per material, SKU and org code. Each row
 * holds layer data, product thickness, and length, width and area for pnl, set and pcs. It also
 * holds three quantity columns, type and flag codes, and two further pnl quantity columns, and
 * every column passes false.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlSkuHdPcbTable extends Table {

    public BsMtrlSkuHdPcbTable() {
        super("bs_mtrl_sku_hd_pcb", "物料信息SKU PCB属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE, false));
        // The int defaults are layer_type 1, prod_type 0 and prod_ipt_degree 1. Among the string
        // defaults, is_defect_mapping defaults to y and is_hold to n.
        addColumn(new Column("layer_type", BsColumnDescDef.LAYER_TYPE, false)).setDefValue(1);
        addColumn(new Column("layer_count", BsColumnDescDef.LAYER_COUNT, false));
        addColumn(new Column("prod_thick", BsColumnDescDef.PROD_THICK, false));
        addColumn(new Column("pnl_length", BsColumnDescDef.PNL_LENGTH, false));
        addColumn(new Column("pnl_width", BsColumnDescDef.PNL_WIDTH, false));
        // pnl_area_m, set_area_m and pcs_area_m are stored columns beside each length and width
        // pair; the table definition does not compute them.
        addColumn(new Column("pnl_area_m", BsColumnDescDef.PNL_AREA_M, false));
        addColumn(new Column("set_length", BsColumnDescDef.SET_LENGTH, false));
        addColumn(new Column("set_width", BsColumnDescDef.SET_WIDTH, false));
        addColumn(new Column("set_area_m", BsColumnDescDef.SET_AREA_M, false));
        addColumn(new Column("pcs_length", BsColumnDescDef.PCS_LENGTH, false));
        addColumn(new Column("pcs_width", BsColumnDescDef.PCS_WIDTH, false));
        addColumn(new Column("pcs_area_m", BsColumnDescDef.PCS_AREA_M, false));
        // The three quantity columns are independent stored values, and the table sets no defaults
        // on them.
        addColumn(new Column("pnl_pcs_qty", BsColumnDescDef.PNL_PCS_QTY, false));
        addColumn(new Column("set_pcs_qty", BsColumnDescDef.SET_PCS_QTY, false));
        addColumn(new Column("pnl_set_qty", BsColumnDescDef.PNL_SET_QTY, false));
        addColumn(new Column("prod_type", BsColumnDescDef.PROD_TYPE, false)).setDefValue(0);
        addColumn(new Column("prod_ipt_degree", BsColumnDescDef.PROD_IPT_DEGREE, false)).setDefValue(1);
        addColumn(new Column("is_defect_mapping", BsColumnDescDef.IS_DEFECT_MAPPING, false)).setDefValue("y");
        addColumn(new Column("is_hold", BsColumnDescDef.IS_HOLD, false)).setDefValue("n");
        addColumn(new Column("mo_max_pnl_qty", BsColumnDescDef.MO_MAX_PNL_QTY, false));
        addColumn(new Column("merge_pnl_rd_qty", BsColumnDescDef.MERGE_PNL_RD_QTY, false));

        // The key adds sku_code to the usual material and org pair, so each SKU of a material has
        // its own PCB row.
        addIndex(new Index("pk_bs_mtrl_sku_hd_pcb", IndexType.PRIMARY_KEY, "mtrl_code", "sku_code", "org_code"));
    }
}
