/*
 * Builds bs_wpcl_behavior_api, which places API codes into the numbered steps of a behavior per
 * organization. A row names the behavior, its step, a sequence number, an API step and the
 * api_code that keys bs_wpcl_api.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * Description: 行为步骤API明细表
 *
 * @Table:         bs_wpcl_behavior_api
 * @Table_Name:    行为步骤API明细表
 */
@DbMetaData
public class BsWpclBehaviorApiTable extends Table {

    public BsWpclBehaviorApiTable() {
        super("bs_wpcl_behavior_api", "行为步骤API明细表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code",    BsColumnDescDef.ORG_CODE, false));//组织编码
        this.addColumn(new Column("behavior_code", BsColumnDescDef.BEHAVIOR_CODE, false));//行为编码
        this.addColumn(new Column("behavior_seq",  BsColumnDescDef.BEHAVIOR_SEQ, false));//行为步骤
        this.addColumn(new Column("seq",         BsColumnDescDef.SEQ, false));//序号
        this.addColumn(new Column("api_seq",     BsColumnDescDef.API_SEQ, false));//API步骤
        this.addColumn(new Column("api_code",    BsColumnDescDef.API_CODE, false));//接口编码
        this.addColumn(new Column("remark",      BsColumnDescDef.REMARK));//备注
        // The key is behavior_code, behavior_seq, seq and org_code, so one behavior step may list
        // several APIs under different seq values. api_seq and api_code are outside the key, so
        // the same API may appear more than once in a step.
        this.addIndex(new Index("pk_bs_wpcl_behavior_api", IndexType.PRIMARY_KEY, new String[]{"behavior_code", "behavior_seq", "seq", "org_code"}));
    }
}
