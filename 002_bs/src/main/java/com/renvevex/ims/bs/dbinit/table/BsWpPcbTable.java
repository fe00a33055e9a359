/*
 * Builds the bs_wp_pcb table schema in the constructor. The superclass receives the table name and
 * title, the system code is set to "bs", and then each column and the primary key index are
 * registered on the inherited Table. Column descriptions come from BsColumnDescDef constants, and
 * most columns get a default through setDefValue chained onto addColumn. Rows are keyed by wp_code
 * and org_code, the same pair that keys bs_wp, so each process holds at most one PCB attribute row
 * per organization.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 工序PCB属性表
 *
 * @Table:         bs_wp_pcb
 * @Table_Name:    工序PCB属性表
 */
@DbMetaData
public class BsWpPcbTable extends Table {

    /**
     * Every column and index is registered here, so adding a column means adding both a
     * BsColumnDescDef constant and an addColumn call in this constructor.
     */
    public BsWpPcbTable() {
        super("bs_wp_pcb", "工序PCB属性表");
        this.setSystemCode("bs");
        // The third Column argument is false for most columns here and true for file_wp_code,
        // gop_code, pt_code and ol_time. ps_code and file_wp_name use the two-argument form, so
        // keep the matching form when copying a line.
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));//组织编码
        this.addColumn(new Column("wp_code",  BsColumnDescDef.WP_CODE, false));//工序编码
        this.addColumn(new Column("standard_hour",  BsColumnDescDef.STANDARD_HOUR, false));//制程标准时间（H/m2）
        this.addColumn(new Column("rework_qty",   BsColumnDescDef.REWORK_QTY, false));//重工片小于等于
        this.addColumn(new Column("norm_yield",   BsColumnDescDef.NORM_YIELD, false));//标准良率(%)
        this.addColumn(new Column("ps_code",      BsColumnDescDef.PS_CODE));//排版编码
        this.addColumn(new Column("file_wp_code", BsColumnDescDef.FILE_WP_CODE, true));//对应外发工序编码
        // file_wp_name is the only column in this table chained with setStore(false) instead of a
        // default. It sits beside the file_wp_code it is named after, the same way api_name and
        // up_wp_name are marked in the other tables.
        this.addColumn(new Column("file_wp_name", BsColumnDescDef.FILE_WP_NAME)).setStore(false);//对应外发工序名称
        this.addColumn(new Column("gop_code",     BsColumnDescDef.GOP_CODE, true));//所属部门/工段
        this.addColumn(new Column("pt_code",      BsColumnDescDef.PT_CODE, true));//所属工艺类型
        // Defaults follow the column's kind. Flag columns get the lower-case strings "n" or "y",
        // and coded options get integers, such as 1 for wp_property and 0 for stack_type, so match
        // the type of similar columns when adding one.
        this.addColumn(new Column("wp_property",  BsColumnDescDef.WP_PROPERTY, false)).setDefValue(1);//工序属性
        this.addColumn(new Column("stack_type",   BsColumnDescDef.STACK_TYPE, false)).setDefValue(0);//叠层数/工序建置维护类型
        this.addColumn(new Column("cycle_opport",  BsColumnDescDef.CYCLE_OPPORT, false)).setDefValue(0);//同人同机时机
        this.addColumn(new Column("mold_type",     BsColumnDescDef.MOLD_TYPE, false)).setDefValue(0);//开总量MOLD类型
        this.addColumn(new Column("balance_unit",  BsColumnDescDef.BALANCE_UNIT, false)).setDefValue(1);//制程平衡单位
        this.addColumn(new Column("drill_opport",  BsColumnDescDef.DRILL_OPPORT, false)).setDefValue(0);//钻孔同人同机
        this.addColumn(new Column("gk_opport",     BsColumnDescDef.GK_OPPORT, false)).setDefValue(0);//金面同人同机
        this.addColumn(new Column("flat_opport",   BsColumnDescDef.FLAT_OPPORT, false)).setDefValue(0);//整平同人同机
        this.addColumn(new Column("pp_opport",     BsColumnDescDef.PP_OPPORT, false)).setDefValue(0);//叠合压合同人同机
        this.addColumn(new Column("plate_opport",  BsColumnDescDef.PLATE_OPPORT, false)).setDefValue(0);//图电同人同机
        this.addColumn(new Column("mf_date_opport", BsColumnDescDef.MF_DATE_OPPORT, false)).setDefValue(0);//厂内日期同人同机
        this.addColumn(new Column("mixture_pattern", BsColumnDescDef.MIXTURE_PATTERN, false)).setDefValue(1);//混线模式
        // wp_flow_pattern is the only column here whose integer default is 2; every other integer
        // default in this table is 0 or 1.
        this.addColumn(new Column("wp_flow_pattern", BsColumnDescDef.WP_FLOW_PATTERN, false)).setDefValue(2);//是否允许利用率100%计算
        this.addColumn(new Column("capacity_type",   BsColumnDescDef.CAPACITY_TYPE, false)).setDefValue(0);//产能换算模式
        this.addColumn(new Column("pnl_qty",         BsColumnDescDef.PNL_QTY, false));//拚板数
        this.addColumn(new Column("square_m",        BsColumnDescDef.SQUARE_M, false));//折合平方/单面出拚板数（㎡）
        this.addColumn(new Column("notify_opport",   BsColumnDescDef.NOTIFY_OPPORT, false)).setDefValue(0);//避免多次通知
        this.addColumn(new Column("is_sched",        BsColumnDescDef.IS_SCHED, false)).setDefValue("n");//是否排产
        this.addColumn(new Column("first_create_way", BsColumnDescDef.FIRST_CREATE_WAY, false)).setDefValue(0);//首件建立方式
        this.addColumn(new Column("first_type",       BsColumnDescDef.FIRST_TYPE, false)).setDefValue(0);//首件类型
        this.addColumn(new Column("first_lb_count",   BsColumnDescDef.FIRST_LB_COUNT, false));//连续天检查卷数
        this.addColumn(new Column("is_in_wp",         BsColumnDescDef.IS_IN_WP, false)).setDefValue("n");//是否入库工序
        this.addColumn(new Column("is_out_wp",        BsColumnDescDef.IS_OUT_WP, false)).setDefValue("n");//是否出货工序
        this.addColumn(new Column("is_pcb_last",      BsColumnDescDef.IS_PCB_LAST, false)).setDefValue("n");//是否pcb最后工序
        this.addColumn(new Column("is_pcb_fqc",       BsColumnDescDef.IS_PCB_FQC, false)).setDefValue("n");//是否pcb fqc
        this.addColumn(new Column("fqc_create_way",   BsColumnDescDef.FQC_CREATE_WAY, false)).setDefValue(0);//FQC建立方式
        this.addColumn(new Column("is_pcb_ol",        BsColumnDescDef.IS_PCB_OL, false)).setDefValue("n");//是否pcb ol
        this.addColumn(new Column("ol_hz",            BsColumnDescDef.OL_HZ, false)).setDefValue(0);//OL频率
        this.addColumn(new Column("week_day",         BsColumnDescDef.WEEK_DAY, false)).setDefValue(0);//周天数
        this.addColumn(new Column("ol_time",          BsColumnDescDef.OL_TIME, true));//OL时段
        this.addColumn(new Column("yield_dim",        BsColumnDescDef.YIELD_DIM, false)).setDefValue(1);//良率计算维度
        this.addColumn(new Column("is_mtrl_up",       BsColumnDescDef.IS_MTRL_UP, false)).setDefValue("n");//是否Mtrl极限管控
        this.addColumn(new Column("is_mtool_up",      BsColumnDescDef.IS_MTOOL_UP, false)).setDefValue("n");//是否Mtool极限管控
        this.addColumn(new Column("is_in_stock",      BsColumnDescDef.IS_IN_STOCK, false)).setDefValue("n");//是否入库工步
        this.addColumn(new Column("component_type",    BsColumnDescDef.COMPONENT_TYPE, false)).setDefValue(1);//投料维度
        // StringUtils.join places "," between the elements, so {"1","2","3","4"} becomes the
        // single value "1,2,3,4". The column holds its codes as one comma-separated string, and
        // anything reading it has to split on "," to get them back.
        this.addColumn(new Column("allow_exec_action", BsColumnDescDef.ALLOW_EXEC_ACTION, false)).setDefValue(StringUtils.join(new String[]{"1","2","3","4"}, ","));//允许执行的行为
        this.addColumn(new Column("is_laser",          BsColumnDescDef.IS_LASER, false)).setDefValue("n");//是否镭射标记
        this.addColumn(new Column("dev_buffer_hour",   BsColumnDescDef.DEV_BUFFER_HOUR, false));//Developing buffer Hour
        this.addColumn(new Column("prod_buffer_hour",  BsColumnDescDef.PROD_BUFFER_HOUR, false));//Production buffer Hour
        this.addColumn(new Column("emp_log_machine",   BsColumnDescDef.EMP_LOG_MACHINE, false));//登机人数
        this.addColumn(new Column("lbwp_max_dpart",    BsColumnDescDef.LBWP_MAX_DPART, false));//同时镭切机台最大设备数
        this.addColumn(new Column("lbwp_min_dpart",    BsColumnDescDef.LBWP_MIN_DPART, false));//同时镭切机台最小设备数
        this.addColumn(new Column("is_wp_step",        BsColumnDescDef.IS_WP_STEP, false)).setDefValue("n");//是否工步
        // The key lists wp_code before org_code, the reverse of the declaration order, so the
        // composite index leads with wp_code and can serve lookups by process code alone.
        this.addIndex(new Index("pk_bs_wp_pcb", IndexType.PRIMARY_KEY, new String[]{"wp_code", "org_code"}));
    }
}
