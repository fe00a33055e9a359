/*
 * Declares bs_dev_md_smt with one row per dmd_code and organisation, holding flags and type codes.
 * Every column after dmd_code except remark gets a default: the string n for flags and the integer
 * 0 for type codes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsDevMdSmtTable extends Table {

    public BsDevMdSmtTable() {
        super("bs_dev_md_smt", "设备型号贴片/插件设备属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));
        addColumn(new Column("is_need_bind", BsColumnDescDef.IS_NEED_BIND, false))
                .setDefValue("n");
        // fed_bind_type, imp_gerbera and is_chk_prcline use the two-argument constructor yet still
        // receive defaults, so a default here does not depend on the false flag.
        addColumn(new Column("fed_bind_type", BsColumnDescDef.FED_BIND_TYPE))
                .setDefValue(0);
        addColumn(new Column("err_proof_type", BsColumnDescDef.ERR_PROOF_TYPE, false))
                .setDefValue(0);
        addColumn(new Column("joinl_type", BsColumnDescDef.JOINL_TYPE, false))
                .setDefValue(0);
        addColumn(new Column("imp_gerbera", BsColumnDescDef.IMP_GERBERA))
                .setDefValue("n");
        addColumn(new Column("is_chk_prcline", BsColumnDescDef.IS_CHK_PRCLINE))
                .setDefValue("n");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The composite key is dmd_code then org_code, so a second row for the same pair violates
        // it.
        addIndex(new Index(
                "pk_bs_dev_md_smt",
                IndexType.PRIMARY_KEY,
                new String[]{
                        "dmd_code",
                        "org_code"
                }
        ));
    }
}
