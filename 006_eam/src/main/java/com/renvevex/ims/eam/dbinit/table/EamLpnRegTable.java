/*
 * Describes the EAM label registration table, with one row per lpn within an org_code. Each row
 * holds model, purchase, supplier, manufacturer and lot data, plus columns that track printing and
 * usage. A further block of code columns is added with setStore(false), and four indexes are
 * registered after all the columns.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class EamLpnRegTable extends Table {

    public EamLpnRegTable() {
        super("eam_lpn_reg", "EAM标签注册表");

        setSystemCode("eam");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("lpn", BsColumnDescDef.LPN, false));
        this.addColumn(new Column("eam_model_code", EamColumnDescDef.EAM_MODEL_CODE, false));
        this.addColumn(new Column("po_code", BsColumnDescDef.PO_CODE));
        this.addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
        this.addColumn(new Column("mf_code", BsColumnDescDef.MF_CODE));
        this.addColumn(new Column("country_code", BsColumnDescDef.COUNTRY_CODE));
        this.addColumn(new Column("mf_date", BsColumnDescDef.MF_DATE));
        this.addColumn(new Column("lotno", BsColumnDescDef.LOTNO));
        // lpn_qty and print_cn default to BigDecimal.ZERO, while is_print and is_lpn_used start as
        // "n"; their by and date companion columns have no default.
        this.addColumn(new Column("lpn_qty", BsColumnDescDef.LPN_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("mk_sn", EamColumnDescDef.MK_SN));
        this.addColumn(new Column("is_print", BsColumnDescDef.IS_PRINT, false)).setDefValue("n");
        this.addColumn(new Column("print_by", BsColumnDescDef.PRINT_BY));
        this.addColumn(new Column("print_date", BsColumnDescDef.PRINT_DATE));
        this.addColumn(new Column("print_cn", BsColumnDescDef.PRINT_CN, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("is_lpn_used", BsColumnDescDef.IS_LPN_USED, false)).setDefValue("n");
        this.addColumn(new Column("used_by", BsColumnDescDef.USED_BY));
        this.addColumn(new Column("used_date", BsColumnDescDef.USED_DATE));
        this.addColumn(new Column("eam_model_src", EamColumnDescDef.EAM_MODEL_SRC, false));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // These eight columns, dev_code through cont_md_code, are each passed to setStore(false);
        // they come after remark, and none of them is used in any index below.
        this.addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false)).setStore(false);
        this.addColumn(new Column("mtool_code", BsColumnDescDef.MTOOL_CODE, false)).setStore(false);
        this.addColumn(new Column("spare_code", BsColumnDescDef.SPARE_CODE, false)).setStore(false);
        this.addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE)).setStore(false);
        this.addColumn(new Column("mmd_code", BsColumnDescDef.MMD_CODE)).setStore(false);
        this.addColumn(new Column("smd_code", BsColumnDescDef.SMD_CODE)).setStore(false);
        this.addColumn(new Column("cont_code", BsColumnDescDef.CONT_CODE, false)).setStore(false);
        this.addColumn(new Column("cont_md_code", BsColumnDescDef.CONT_MD_CODE, false)).setStore(false);

        // Only lpn and org_code form the key, so a label value is unique within one organisation;
        // sup_code, po_code and eam_model_code each get a non-unique single-column index for
        // lookups.
        this.addIndex(new Index("pk_eam_lpn_reg", IndexType.PRIMARY_KEY, new String[]{"lpn", "org_code"}));
        this.addIndex(new Index("ix_eam_lpn_reg_1", IndexType.NON_UNIQUE, new String[]{"sup_code"}));
        this.addIndex(new Index("ix_eam_lpn_reg_2", IndexType.NON_UNIQUE, new String[]{"po_code"}));
        this.addIndex(new Index("ix_eam_lpn_reg_3", IndexType.NON_UNIQUE, new String[]{"eam_model_code"}));
    }
}
