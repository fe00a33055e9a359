/*
 * Builds bs_wpcl_api_return, which holds numbered return messages and their handling notes for an
 * API code. It shares the api_code column that keys bs_wpcl_api and has no org_code column.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * Description: API返回信息说明明细表
 *
 * @Table:         bs_wpcl_api_return
 * @Table_Name:    API返回信息说明明细表
 */
@DbMetaData
public class BsWpclApiReturnTable extends Table {

    public BsWpclApiReturnTable() {
        super("bs_wpcl_api_return", "API返回信息说明明细表");
        this.setSystemCode("bs");
        this.addColumn(new Column("api_code", BsColumnDescDef.API_CODE, false));//接口编码
        this.addColumn(new Column("seq",      BsColumnDescDef.SEQ, false));//序号
        this.addColumn(new Column("api_return_msg",   BsColumnDescDef.API_RETURN_MSG, false));//返回信息
        this.addColumn(new Column("api_return_handle", BsColumnDescDef.API_RETURN_HANDLE, false));//返回信息说明
        this.addColumn(new Column("remark",    BsColumnDescDef.REMARK));//备注
        // The key is api_code plus seq, so one API can list many return messages, each under a
        // distinct seq number.
        this.addIndex(new Index("pk_bs_wpcl_api_return", IndexType.PRIMARY_KEY, new String[]{"api_code", "seq"}));
    }
}
