/*
 * Describes the iot_industry table, keyed by industry_code. The constructor sets system code iot,
 * then adds the columns and the one-column primary key.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * IotIndustryTable
 * IoT行业信息表
 */
@DbMetaData
public class IotIndustryTable extends Table {

    /**
     * 构造函数
     */
    public IotIndustryTable() {
        super("iot_industry", "IOT行业信息表");
        this.setSystemCode("iot");

        this.addColumn(new Column("industry_code", IotColumnDescDef.INDUSTRY_CODE, false));
        // Here the message-key column comes before the name column, the reverse of the order in
        // the other name-key tables.
        this.addColumn(new Column("industry_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        // industry_name is flagged setStore(false), while is_preset below has its default n set on
        // the Column before addColumn receives it.
        this.addColumn(new Column("industry_name", IotColumnDescDef.INDUSTRY_NAME, false))
                .setStore(false);
        this.addColumn(new Column("is_preset", IotColumnDescDef.IS_PRESET)
                .setDefValue("n"));
        this.addColumn(new Column("is_valid", IotColumnDescDef.IS_VALID, false))
                .setDefValue("y");
        this.addColumn(new Column("remark", IotColumnDescDef.REMARK));

        this.addIndex(new Index("pk_iot_industry", IndexType.PRIMARY_KEY, new String[]{"industry_code"}));

    }

}
