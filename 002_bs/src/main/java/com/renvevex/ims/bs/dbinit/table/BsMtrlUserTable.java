/*
 * Describes bs_mtrl_user for system code bs, tying a user_code to a material within an org, with
 * one range setting per pair.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlUserTable extends Table {

    /**
     * user_ctl_range defaults to the string "1,2,3,4,5,6,7,8", eight comma-separated values, and
     * mtrl_power_flag is flagged setStore(false).
     */
    public BsMtrlUserTable()
    {
        super("bs_mtrl_user", "物料管理员表");
        setSystemCode("bs");

        //事业部
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        //物料编码
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        //使用者工号
        addColumn(new Column("user_code", BsColumnDescDef.USER_CODE, false));
        //使用者权限范围
        addColumn(new Column("user_ctl_range", BsColumnDescDef.USER_CTL_RANGE, false)).setDefValue("1,2,3,4,5,6,7,8");
        //备注
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        //物料权限标记(不存储、仅用于展示)
        addColumn(new Column("mtrl_power_flag", BsColumnDescDef.MTRL_POWER_FLAG)).setStore(false);

        // The key starts with user_code, then mtrl_code and org_code, so a user gets one row per
        // material per org.
        addIndex(new Index("pk_bs_mtrl_user", IndexType.PRIMARY_KEY, new String[]{"user_code", "mtrl_code", "org_code"}));
    }
}
