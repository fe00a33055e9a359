/*
 * Describes bs_mtrl_smt, a per-material SMT attribute table for system code bs, built entirely by
 * the constructor from seven columns and one primary key.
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
public class BsMtrlSmtTable extends Table
{

    /**
     * first_bom_side defaults to the int 0, and the three rate and count columns default to
     * BigDecimal.ZERO; mes_loss_rate gets setStore(false) and no default.
     */
    public BsMtrlSmtTable()
    {
        super("bs_mtrl_smt", "物料信息SMT属性表");
        setSystemCode("bs");

        //事业部
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        //物料编码
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        //上料方式
        addColumn(new Column("first_bom_side", BsColumnDescDef.FIRST_BOM_SIDE, false)).setDefValue(0);
        //标准损耗率
        addColumn(new Column("std_loss_rate", BsColumnDescDef.STD_LOSS_RATE, false)).setDefValue(BigDecimal.ZERO);
        //标准抛料率
        addColumn(new Column("std_png_rate", BsColumnDescDef.STD_PNG_RATE)).setDefValue(BigDecimal.ZERO);
        //连板数
        addColumn(new Column("joined_board", BsColumnDescDef.JOINED_BOARD)).setDefValue(BigDecimal.ZERO);
        //MES损耗率
        addColumn(new Column("mes_loss_rate", BsColumnDescDef.MES_LOSS_RATE)).setStore(false);

        // One row per material per org, using the same mtrl_code then org_code key as bs_mtrl.
        addIndex(new Index("pk_bs_mtrl_smt", IndexType.PRIMARY_KEY, new String[]{"mtrl_code", "org_code"}));
    }
}
