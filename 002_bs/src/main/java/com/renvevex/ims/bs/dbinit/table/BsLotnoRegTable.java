/*
 * Declares bs_lotno_reg, which registers production lot numbers against materials. Each row also
 * carries supplier, customer and manufacturer codes, plus print and usage tracking. Rows are
 * identified by the surrogate lotno_reg_id. A unique index on (mtrl_code, lotno, org_code) stops
 * the same lot from being registered twice for one material in one org_code. The columns from
 * mtrl_code through dc appear in the same order as in bs_lpn_reg.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsLotnoRegTable extends Table {

    public BsLotnoRegTable() {
        super("bs_lotno_reg", "物料生产批次注册表");
        this.setSystemCode("bs");
        addColumn(new Column("lotno_reg_id",BsColumnDescDef.LOTNO_REG_ID, false));
        addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("lotno",BsColumnDescDef.LOTNO, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE));
        addColumn(new Column("po_code",BsColumnDescDef.PO_CODE));
        addColumn(new Column("sup_code",BsColumnDescDef.SUP_CODE));
        addColumn(new Column("sup_mtrl_code",BsColumnDescDef.SUP_MTRL_CODE));
        addColumn(new Column("cust_code",BsColumnDescDef.CUST_CODE));
        addColumn(new Column("cust_mtrl_code",BsColumnDescDef.CUST_MTRL_CODE));
        addColumn(new Column("mf_code",BsColumnDescDef.MF_CODE));
        addColumn(new Column("mf_mtrl_code",BsColumnDescDef.MF_MTRL_CODE));
        addColumn(new Column("country_code",BsColumnDescDef.COUNTRY_CODE));
        addColumn(new Column("mf_date",BsColumnDescDef.MF_DATE));
        addColumn(new Column("dc",BsColumnDescDef.DC));
        addColumn(new Column("lotno_qty",BsColumnDescDef.LOTNO_QTY, false));
        addColumn(new Column("sku_code",BsColumnDescDef.SKU_CODE));
        // Print state starts with is_print at "n" and print_cn at BigDecimal.ZERO, while print_by
        // and print_date get no default.
        addColumn(new Column("is_print",BsColumnDescDef.IS_PRINT, false)).setDefValue("n");
        addColumn(new Column("print_by",BsColumnDescDef.PRINT_BY));
        addColumn(new Column("print_date",BsColumnDescDef.PRINT_DATE));
        addColumn(new Column("print_cn",BsColumnDescDef.PRINT_CN, false)).setDefValue(BigDecimal.ZERO);
        // is_lpn_used likewise defaults to "n", with used_by and used_date left without defaults.
        addColumn(new Column("is_lpn_used",BsColumnDescDef.IS_LPN_USED, false)).setDefValue("n");
        addColumn(new Column("used_by",BsColumnDescDef.USED_BY));
        addColumn(new Column("used_date",BsColumnDescDef.USED_DATE));
        addColumn(new Column("reg_src_type",BsColumnDescDef.REG_SRC_TYPE, false));
        addColumn(new Column("remark",BsColumnDescDef.REMARK));

        // lpn_qty is added after remark and flagged with setStore(false). It is the only column in
        // this table given that flag.
        addColumn(new Column("lpn_qty",BsColumnDescDef.LPN_QTY)).setStore(false);

        addIndex(new Index("pk_bs_lotno_reg",IndexType.PRIMARY_KEY, "lotno_reg_id"));
        addIndex(new Index("uk_bs_lotno_reg",IndexType.UNIQUE, "mtrl_code", "lotno", "org_code"));
        // Separate single-column indexes on lotno and mtrl_code sit beside the unique key. The
        // unique key already leads with mtrl_code, while lotno is only its second column.
        addIndex(new Index("ix_bs_lotno_reg_1", IndexType.NON_UNIQUE, "lotno"));
        addIndex(new Index("ix_bs_lotno_reg_2", IndexType.NON_UNIQUE, "mtrl_code"));
    }
}
