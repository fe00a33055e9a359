/*
 * Builds bs_wpcl_api, with one row per api_code recording a class name, a method name and an
 * interface name key, plus type, trade, preset and validity settings. The table has no org_code
 * column, so its rows are not split by organization.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * Description: API主表
 *
 * @Table:         bs_wpcl_api
 * @Table_Name:    API主表
 */
@DbMetaData
public class BsWpclApiTable extends Table {

    public BsWpclApiTable() {
        super("bs_wpcl_api", "API主表");
        this.setSystemCode("bs");
        this.addColumn(new Column("api_code",     BsColumnDescDef.API_CODE, false));//接口编码
        this.addColumn(new Column("api_name_key", BsColumnDescDef.API_NAME_KEY, false));//接口名称Key
        this.addColumn(new Column("api_class",    BsColumnDescDef.API_CLASS, false));//类名称
        this.addColumn(new Column("api_method",   BsColumnDescDef.API_METHOD, false));//方法名
        this.addColumn(new Column("trade",        BsColumnDescDef.TRADE, false)).setDefValue(1);//Trade
        this.addColumn(new Column("api_type",     BsColumnDescDef.API_TYPE, false)).setDefValue(1);//接口类型
        // is_preset defaults to "n" while is_valid defaults to "y", so a row inserted without
        // either value gets those two strings.
        this.addColumn(new Column("is_preset",    BsColumnDescDef.IS_PRESET, false)).setDefValue("n");//是否系统级
        this.addColumn(new Column("is_valid",     BsColumnDescDef.IS_VALID, false)).setDefValue("y");//是否有效
        this.addColumn(new Column("remark",       BsColumnDescDef.REMARK));//备注
        // api_name is chained with setStore(false), while api_name_key above is an ordinary column
        // declared with false.
        this.addColumn(new Column("api_name",     BsColumnDescDef.API_NAME)).setStore(false);//接口名称
        this.addIndex(new Index("pk_bs_wpcl_api", IndexType.PRIMARY_KEY, new String[]{"api_code"}));
    }
}
