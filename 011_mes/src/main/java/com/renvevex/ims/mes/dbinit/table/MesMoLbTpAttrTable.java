/*
 * Declares mes_mo_lb_tp_attr, which records custom process parameter values captured for a label
 * at a process step, along with the parameter's control standard, unit, judgement result, source
 * and mode. The constructor names the table, assigns the mes system code, registers the columns
 * and then the indexes. Unlike mes_mo_lb, it sets no partitioning. Each row carries its own
 * lb_tp_attr_id and points back to the label through lbwp_id, mo_tpwp_id, mo_code and lb_code.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 标签流转工艺自定义参数记录表
 *
 */
@DbMetaData
public class MesMoLbTpAttrTable extends Table {

    /**
     * The whole definition is built in this one pass, with columns registered in call order before
     * the indexes.
     */
    public MesMoLbTpAttrTable() {
        // The table name is reused as the stem of every index name below.
        super("mes_mo_lb_tp_attr", "标签流转工艺自定义参数记录表");

        // Uses the same mes system code as the other tables in this package.
        setSystemCode("mes");

        //工艺属性ID
        addColumn(new Column("lb_tp_attr_id", MesColumnDescDef.LB_TP_ATTR_ID,false));
        //组织编码
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE,false));
        //标签工艺id
        addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID,false));
        //即时投产工艺ID
        addColumn(new Column("mo_tpwp_id", MesColumnDescDef.MO_TPWP_ID,false));
        //生产计划单号
        addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE,false));
        //标签号
        addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE,false));
        //工序编号
        addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE,false));
        //工艺参数类型
        addColumn(new Column("tp_attr_type", BsColumnDescDef.TP_ATTR_TYPE,false));
        //控制标准（0不检查;1最小最大;2最小;3最大;4等于）
        addColumn(new Column("tp_attr_std", BsColumnDescDef.TP_ATTR_STD));
        //参数编码
        addColumn(new Column("tp_attr_code", MesColumnDescDef.TP_ATTR_CODE,false));
        //参数名称
        addColumn(new Column("tp_attr_name", MesColumnDescDef.TP_ATTR_NAME,false));
        //参数值
        addColumn(new Column("tp_attr_value", MesColumnDescDef.TP_ATTR_VALUE));
        //质量属性类型
        addColumn(new Column("tp_attr_type", MesColumnDescDef.TP_ATTR_TYPE,false));
        //控制标准
        addColumn(new Column("tp_attr_std", MesColumnDescDef.TP_ATTR_STD));
        //单位
        addColumn(new Column("unit", MesColumnDescDef.UNIT));
        //质量判定结果
        addColumn(new Column("tp_attr_rs", MesColumnDescDef.TP_ATTR_RS,false));
        //来源
        addColumn(new Column("attr_src", BsColumnDescDef.ATTR_SRC)).setDefValue(0);
        //属性模式
        addColumn(new Column("attr_mode", BsColumnDescDef.ATTR_MODE)).setDefValue(0);
        //备注
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // The primary key is the surrogate lb_tp_attr_id alone, so any number of parameter rows
        // for the same label and step can coexist, each distinguished only by its id.
        addIndex(new Index("pk_mes_mo_lb_tp_attr", IndexType.PRIMARY_KEY, new String[]{"lb_tp_attr_id"}));
        // Fetches every parameter recorded against one label process record.
        addIndex(new Index("ix_mes_mo_lb_tp_attr_1", IndexType.NON_UNIQUE, new String[]{"lbwp_id"}));
        // The wp_code and tp_attr_name indexes support filtering by step or by parameter name
        // across all labels.
        addIndex(new Index("ix_mes_mo_lb_tp_attr_2", IndexType.NON_UNIQUE, new String[]{"wp_code"}));
        addIndex(new Index("ix_mes_mo_lb_tp_attr_3", IndexType.NON_UNIQUE, new String[]{"tp_attr_name"}));
        // lb_code and mo_code are indexed separately, not as a pair.
        addIndex(new Index("ix_mes_mo_lb_tp_attr_4", IndexType.NON_UNIQUE, new String[]{"lb_code"}));
        addIndex(new Index("ix_mes_mo_lb_tp_attr_5", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        // Matches the mo_tpwp_id index on mes_mo_lb, so both tables can be reached from the same
        // process step id.
        addIndex(new Index("ix_mes_mo_lb_tp_attr_6", IndexType.NON_UNIQUE, new String[]{"mo_tpwp_id"}));
    }
}
