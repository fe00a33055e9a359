/*
 * Declares bs_spare_md, the spare model table under system code "bs", with one row per smd_code
 * and org_code. Besides name and category code it stores type codes, a default store and location,
 * warning thresholds in times and days, price and stock limits. Every column given false here,
 * apart from org_code, smd_code and smd_name, also gets a default value.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 备件型号表
 */
@DbMetaData
public class BsSpareMdTable extends Table {
    public BsSpareMdTable() {
        super("bs_spare_md", "备件型号表");

        this.setSystemCode("bs");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("smd_code", BsColumnDescDef.SMD_CODE, false));
        this.addColumn(new Column("smd_name", BsColumnDescDef.SMD_NAME, false));
        // smtype_code is optional here and matches the key column of bs_spare_type, where
        // categories are keyed by smtype_code and org_code.
        this.addColumn(new Column("smtype_code", BsColumnDescDef.SMTYPE_CODE));
        // smd_type, smd_mg_type and smd_rp_type all default to the integer 1.
        this.addColumn(new Column("smd_type", BsColumnDescDef.SMD_TYPE, false)).setDefValue(1);
        this.addColumn(new Column("smd_mg_type", BsColumnDescDef.SMD_MG_TYPE, false)).setDefValue(1);
        this.addColumn(new Column("munit", BsColumnDescDef.MUNIT));
        this.addColumn(new Column("def_store_code", BsColumnDescDef.DEF_STORE_CODE));
        this.addColumn(new Column("def_storeloc_code", BsColumnDescDef.DEF_STORELOC_CODE));
        this.addColumn(new Column("smd_rp_type", BsColumnDescDef.SMD_RP_TYPE, false)).setDefValue(1);
        // The eight warning thresholds come in times and days pairs, with fw_ prefixed twins of
        // the uk_ and scrap_ limits. All of them default to BigDecimal.ZERO.
        this.addColumn(new Column("uk_warn_times", BsColumnDescDef.UK_WARN_TIMES, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("fw_uk_warn_times", BsColumnDescDef.FW_UK_WARN_TIMES, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("uk_warn_days", BsColumnDescDef.UK_WARN_DAYS, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("fw_uk_warn_days", BsColumnDescDef.FW_UK_WARN_DAYS, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("fw_scrap_warn_times", BsColumnDescDef.FW_SCRAP_WARN_TIMES, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("fw_scrap_warn_days", BsColumnDescDef.FW_SCRAP_WARN_DAYS, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("scrap_warn_times", BsColumnDescDef.SCRAP_WARN_TIMES, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("scrap_warn_days", BsColumnDescDef.SCRAP_WARN_DAYS, false)).setDefValue(BigDecimal.ZERO);
        // is_spare_rcvtn takes the same "y" default as is_valid.
        this.addColumn(new Column("is_spare_rcvtn", BsColumnDescDef.IS_SPARE_RCVTN, false)).setDefValue("y");
        this.addColumn(new Column("eam_item_code", BsColumnDescDef.EAM_ITEM_CODE));
        this.addColumn(new Column("purchase_url", BsColumnDescDef.PURCHASE_URL));
        this.addColumn(new Column("currency_code", BsColumnDescDef.CURRENCY_CODE));
        this.addColumn(new Column("price", BsColumnDescDef.PRICE, false)).setDefValue(BigDecimal.ZERO);
        // min_sk_qty and max_sk_qty both default to zero, so a new model starts with both stock
        // limits equal at zero.
        this.addColumn(new Column("min_sk_qty", BsColumnDescDef.MIN_SK_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("max_sk_qty", BsColumnDescDef.MAX_SK_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        this.addIndex(new Index("pk_bs_spare_md", IndexType.PRIMARY_KEY, new String[]{"smd_code", "org_code"}));
    }
}
