/*
 * Declares bs_mo_tpwp_mas, the machining attributes of a work order route step. It holds wc_code
 * and team_code, both declared without the false flag.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 描述： 工单工艺工序参数机加属性表
 *
 */
@DbMetaData
public class BsMoTpwpMasTable extends Table {

    public BsMoTpwpMasTable() {
        super("bs_mo_tpwp_mas", "工单工艺工序参数机加属性表");

        setSystemCode("bs");
        addColumn(new Column("mo_tpwp_id", BsColumnDescDef.MO_TPWP_ID, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wc_code", BsColumnDescDef.WC_CODE));
        addColumn(new Column("team_code", BsColumnDescDef.TEAM_CODE));

        // mo_tpwp_id alone is the key, so a step has at most one row here. org_code is stored but
        // is not part of the key.
        addIndex(new Index("pk_bs_mo_tpwp_mas", IndexType.PRIMARY_KEY, new String[]{"mo_tpwp_id"}));
    }
}
