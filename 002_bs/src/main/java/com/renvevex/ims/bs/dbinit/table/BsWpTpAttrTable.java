/*
 * Builds bs_wp_tp_attr, which holds custom process parameters per process and organization. Each
 * row gives a parameter code and name, its type, standard, unit and default, plus a data table and
 * column. The three-part key lets one process carry many parameters but each parameter code only
 * once per process.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * Description: 工序工艺自定义参数表
 *
 * @Table:         bs_wp_tp_attr
 * @Table_Name:    工序工艺自定义参数表
 */
@DbMetaData
public class BsWpTpAttrTable extends Table {

    public BsWpTpAttrTable() {
        super("bs_wp_tp_attr", "工序工艺自定义参数表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code",      BsColumnDescDef.ORG_CODE, false));//组织编码
        this.addColumn(new Column("wp_code",       BsColumnDescDef.WP_CODE, false));//工序编码
        this.addColumn(new Column("tp_attr_code",  BsColumnDescDef.TP_ATTR_CODE, false));//自定义工艺参数编码
        this.addColumn(new Column("tp_attr_name",  BsColumnDescDef.TP_ATTR_NAME, false));//自定义工艺参数名称
        this.addColumn(new Column("tp_attr_desc",  BsColumnDescDef.TP_ATTR_DESC));//自定义工艺参数描述
        this.addColumn(new Column("tp_attr_type",  BsColumnDescDef.TP_ATTR_TYPE, false));//参数类型
        this.addColumn(new Column("tp_attr_std",   BsColumnDescDef.TP_ATTR_STD));//参数标准
        this.addColumn(new Column("tp_attr_required", BsColumnDescDef.TP_ATTR_REQUIRED, false)).setDefValue("n");//是否必填
        this.addColumn(new Column("unit",          BsColumnDescDef.UNIT));//计量单位
        this.addColumn(new Column("defaut_value",  BsColumnDescDef.DEFAUT_VALUE));//默认值
        this.addColumn(new Column("iotdata_table", BsColumnDescDef.IOTDATA_TABLE));//参数所对应的数据表
        this.addColumn(new Column("iotdata_column", BsColumnDescDef.IOTDATA_COLUMN));//参数所对应的数据字段
        // attr_src and attr_mode both default to 0 and use the two-argument Column form.
        // tp_attr_required, by contrast, passes false and defaults to the string "n".
        this.addColumn(new Column("attr_src",      BsColumnDescDef.ATTR_SRC)).setDefValue(0);//参数获取方式
        this.addColumn(new Column("attr_mode",     BsColumnDescDef.ATTR_MODE)).setDefValue(0);//参数设置方式；0立即生效 1下卷生效
        this.addColumn(new Column("remark",        BsColumnDescDef.REMARK));//备注
        this.addIndex(new Index("pk_bs_wp_tp_attr", IndexType.PRIMARY_KEY, new String[]{"wp_code", "tp_attr_code", "org_code"}));
        // wp_code leads the primary key, so tp_attr_code gets its own non-unique index for lookups
        // by parameter code across processes.
        this.addIndex(new Index("ix_bs_wp_tp_attr_1", IndexType.NON_UNIQUE, new String[]{"tp_attr_code"}));
        // tp_attr_name is indexed as non-unique, so two parameters may share a name. Only the code
        // takes part in the key together with process and organization.
        this.addIndex(new Index("ix_bs_wp_tp_attr_2", IndexType.NON_UNIQUE, new String[]{"tp_attr_name"}));
    }
}
