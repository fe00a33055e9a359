/*
 * Declares bs_lpn_reg, the LPN registration table. Each lpn row carries its type, source material
 * and partner codes, lot data, three quantity columns, print and usage tracking, and several
 * status codes with numeric defaults. The primary key is lpn by itself, unlike bs_lpn_reg_mtrl,
 * which adds org_code, so an lpn value is unique across all org_code values. The constructor adds
 * the columns, then one setStore(false) column, then monthly partition settings on created_date,
 * then the indexes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

import java.math.BigDecimal;

@DbMetaData
public class BsLpnRegTable extends Table {

    public BsLpnRegTable() {
        super("bs_lpn_reg", "LPN注册表");
        this.setSystemCode("bs");

        addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("lpn",BsColumnDescDef.LPN, false));
        addColumn(new Column("lpn_type",BsColumnDescDef.LPN_TYPE, false));
        // lpn_crs_type defaults to the integer 1, as do lpn_loc_stat and reg_src_type further
        // down. lpn_use_type, lpn_nest_type and lpn_unit_type default to 0.
        addColumn(new Column("lpn_crs_type",BsColumnDescDef.LPN_CRS_TYPE, false)).setDefValue(1);
        addColumn(new Column("mtrl_code",BsColumnDescDef.MTRL_CODE));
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
        addColumn(new Column("lotno",BsColumnDescDef.LOTNO));
        // mtrl_qtys, pack_qty and lpn_qty all default to BigDecimal.ZERO, so a new row starts with
        // zero quantities when none are supplied.
        addColumn(new Column("mtrl_qtys",BsColumnDescDef.MTRL_QTYS, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("pack_qty",BsColumnDescDef.PACK_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("lpn_qty",BsColumnDescDef.LPN_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("sku_code",BsColumnDescDef.SKU_CODE));
        addColumn(new Column("is_print",BsColumnDescDef.IS_PRINT, false)).setDefValue("n");
        addColumn(new Column("print_by",BsColumnDescDef.PRINT_BY));
        addColumn(new Column("print_date",BsColumnDescDef.PRINT_DATE));
        addColumn(new Column("print_cn",BsColumnDescDef.PRINT_CN, false));
        addColumn(new Column("is_lpn_used",BsColumnDescDef.IS_LPN_USED, false)).setDefValue("n");
        addColumn(new Column("used_by",BsColumnDescDef.USED_BY));
        addColumn(new Column("used_date",BsColumnDescDef.USED_DATE));
        // is_rma is added with the three-argument form but, unlike is_print and is_lpn_used, is
        // given no default.
        addColumn(new Column("is_rma",BsColumnDescDef.IS_RMA, false));
        addColumn(new Column("lpn_use_type",BsColumnDescDef.LPN_USE_TYPE, false)).setDefValue(0);
        addColumn(new Column("lpn_nest_type",BsColumnDescDef.LPN_NEST_TYPE, false)).setDefValue(0);
        addColumn(new Column("lpn_loc_stat",BsColumnDescDef.LPN_LOC_STAT, false)).setDefValue(1);
        addColumn(new Column("lpn_md_code",BsColumnDescDef.LPN_MD_CODE));
        addColumn(new Column("reg_src_type",BsColumnDescDef.REG_SRC_TYPE, false)).setDefValue(1);
        // lpn_pkg_cap defaults to BigDecimal.ZERO, like the three quantity columns above.
        addColumn(new Column("lpn_pkg_cap",BsColumnDescDef.LPN_PKG_CAP, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("lpn_unit_type",BsColumnDescDef.LPN_UNIT_TYPE, false)).setDefValue(0);
        addColumn(new Column("ro_code",BsColumnDescDef.RO_CODE));
        addColumn(new Column("remark",BsColumnDescDef.REMARK));

        // bs_pack_reg_num is flagged with setStore(false), the same treatment that lpn_qty gets in
        // bs_lotno_reg.
        addColumn(new Column("bs_pack_reg_num",BsColumnDescDef.BS_PACK_REG_NUM)).setStore(false);

        // Partitioning keys on created_date, using the same monthly cycle type and cycle value of
        // 6 that bs_log uses on evt_date.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);

        this.setCycleValue(6);
        // Only lpn forms the primary key, so ix_bs_lpn_reg_1 is the index that serves lookups by
        // mtrl_code.
        addIndex(new Index("pk_bs_lpn_reg",IndexType.PRIMARY_KEY, "lpn"));
        addIndex(new Index("ix_bs_lpn_reg_1",IndexType.NON_UNIQUE, "mtrl_code"));
        addIndex(new Index("ix_bs_lpn_reg_fixed",IndexType.NON_UNIQUE, "updated_date"));
    }
}
