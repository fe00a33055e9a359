/*
 * Declares the schema of the bs_pl_dev table, pairing production lines with devices, and builds
 * all of it in the constructor. The super call sets the table name and description, setSystemCode
 * tags it "bs", and then a run of addColumn calls ends with a single addIndex for the key. The
 * first four columns pass false as their isNull argument and three optional columns follow. Every
 * column after those is chained with setStore(false). Each column takes its description text from
 * a BsColumnDescDef constant, so wording changes belong in that class rather than here.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 产线设备表
 */
@DbMetaData
public class BsPlDevTable extends Table {

    /**
     * 默认构造函数
     */
    public BsPlDevTable() {

        // Java requires the super call to come first; it fixes the physical name bs_pl_dev that
        // the index name pk_bs_pl_dev below also follows.
        super("bs_pl_dev", "产线设备表");

        setSystemCode("bs");

        // The first four columns get false as the third Column argument, the one labelled isNull,
        // so none of them may be left empty.
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE /* 组织编码 */, false /* isNull */));

        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE /* 产线编码 */, false /* isNull */));

        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE /* 设备编码 */, false /* isNull */));

        // dev_seq is required but is not part of the primary key, and no index here makes it
        // unique, so two devices on one line may carry the same sequence value as far as this
        // schema is concerned.
        addColumn(new Column("dev_seq", BsColumnDescDef.DEV_SEQ /* 设备次序 */, false /* isNull */));

        // pro_sch_code, pro_prm and remark are the only optional columns added without
        // setStore(false).
        addColumn(new Column("pro_sch_code", BsColumnDescDef.PRO_SCH_CODE /* 程序方案编码 */));

        addColumn(new Column("pro_prm", BsColumnDescDef.PRO_PRM /* 程序参数 */));

        addColumn(new Column("remark", BsColumnDescDef.REMARK /* 备注 */));

        // From here to the end of the column list, every column is chained with setStore(false).
        // The chaining works because addColumn returns the Column it just added.
        addColumn(new Column("fp_pl_code", BsColumnDescDef.FP_PL_CODE /* 印刷机钢网对应产品编码 */)).setStore(false);

        addColumn(new Column("smt_model_pro", BsColumnDescDef.SMT_MODEL_PRO /* SMT型号编排 */)).setStore(false);

        addColumn(new Column("allow_multi_files", BsColumnDescDef.ALLOW_MULTI_FILES /* 是否支持多Feeder配置 */)).setStore(
                false);

        addColumn(new Column("pole_value_strs", BsColumnDescDef.POLE_VALUE_STRS /* 供料器次序 */)).setStore(false);

        addColumn(new Column("skip_pos_not_filter", BsColumnDescDef.SKIP_POS_NOT_FILTER /* 料位未知不过滤 */)).setStore(
                false);

        addColumn(new Column("is_prod_joinqty", BsColumnDescDef.IS_PROD_JOINQTY /* 是否计入生产数量 */)).setStore(false);

        addColumn(new Column("del_loc_suffix", BsColumnDescDef.DEL_LOC_SUFFIX /* Tray盘删除料位后缀 */)).setStore(false);

        addColumn(new Column("is_firstsub_dev", BsColumnDescDef.IS_FIRSTSUB_DEV /* TP是否优先生产 */)).setStore(false);

        addColumn(new Column("sub_map", BsColumnDescDef.SUB_MAP /* 子母板程序方案对应板型编码 */)).setStore(false);

        addColumn(new Column("enable_oneside_imp", BsColumnDescDef.ENABLE_ONESIDE_IMP /* 是否支持单边生产 */)).setStore(
                false);

        addColumn(new Column("top_side_str", BsColumnDescDef.TOP_SIDE_STR /* 单边标识开头字符 */)).setStore(false);

        addColumn(new Column("bot_side_str", BsColumnDescDef.BOT_SIDE_STR /* 下面单边标识开头字符 */)).setStore(false);

        addColumn(new Column("loc_div_num", BsColumnDescDef.LOC_DIV_NUM /* 单轨道最大能放料数量 */)).setStore(false);

        addColumn(new Column("device_map", BsColumnDescDef.DEVICE_MAP /* 设备名称对应次序 */)).setStore(false);

        addColumn(new Column("job_debug", BsColumnDescDef.JOB_DEBUG /* 任务调试记录 */)).setStore(false);

        addColumn(new Column("filter_xyr", BsColumnDescDef.FILTER_XYR /* XYR不导入开关 */)).setStore(false);

        addColumn(new Column("support_locgrp", BsColumnDescDef.SUPPORT_LOCGRP /* 是否支持位置组 */)).setStore(false);

        addColumn(new Column("locgrp_dosage_same", BsColumnDescDef.LOCGRP_DOSAGE_SAME /* 位置组用量是否相同 */)).setStore(
                false);

        addColumn(new Column("modify_record", BsColumnDescDef.MODIFY_RECORD /* 程式调整记录 */)).setStore(false);

        addColumn(new Column("two_side_sl", BsColumnDescDef.TWO_SIDE_SL /* 双边料位区分 */)).setStore(false);

        addColumn(new Column("bom_side_str", BsColumnDescDef.BOM_SIDE_STR /* 文件面别区分 */)).setStore(false);

        addColumn(new Column("is_skip_nullloc", BsColumnDescDef.IS_SKIP_NULLLOC /* 是否跳过空料位的位置 */)).setStore(false);

        // SUB_COUNT is the one column in this block without an inline description comment, so its
        // wording comes only from the constant.
        addColumn(new Column("sub_count", BsColumnDescDef.SUB_COUNT)).setStore(false);

        addColumn(new Column("mtrl_prefix", BsColumnDescDef.MTRL_PREFIX /* 物料编码前缀 */)).setStore(false);

        addColumn(new Column("mtrl_splitter", BsColumnDescDef.MTRL_SPLITTER /* 物料分隔符 */)).setStore(false);

        addColumn(new Column("is_single_pro", BsColumnDescDef.IS_SINGLE_PRO /* 是否仅导入MVI导出的单表文件 */)).setStore(false);

        addColumn(new Column("is_double_pos_1", BsColumnDescDef.IS_DOUBLE_POS_1 /* 是否X/Y都用"."分隔的站位文件 */)).setStore(
                false);

        addColumn(new Column("is_pos_fillzero", BsColumnDescDef.IS_POS_FILLZERO /* 站位编码是否补0 */)).setStore(false);

        addColumn(new Column("is_single_feed", BsColumnDescDef.IS_SINGLE_FEED /* 是否只导入单站方向 */)).setStore(false);

        // start_row and the *_col columns after it form one group of position settings, each also
        // chained with setStore(false) like the rest of this block.
        addColumn(new Column("start_row", BsColumnDescDef.START_ROW /* 起始行数 */)).setStore(false);

        addColumn(new Column("dev_code_col", BsColumnDescDef.DEV_CODE_COL /* 机器编号(列数) */)).setStore(false);

        addColumn(new Column("pos_code_col", BsColumnDescDef.POS_CODE_COL /* 站位编号(列数) */)).setStore(false);

        addColumn(new Column("mtrl_code_col", BsColumnDescDef.MTRL_CODE_COL /* 物料编号(列数) */)).setStore(false);

        addColumn(new Column("dosage_col", BsColumnDescDef.DOSAGE_COL /* 用量（列数） */)).setStore(false);

        addColumn(new Column("loc_col", BsColumnDescDef.LOC_COL /* 料带地址(列数) */)).setStore(false);

        addColumn(new Column("loc_split_col", BsColumnDescDef.LOC_SPLIT_COL /* 站位拆分列 */)).setStore(false);

        addColumn(new Column("loc_range_col", BsColumnDescDef.LOC_RANGE_COL /* 站位范围列 */)).setStore(false);

        addColumn(new Column("fed_desc_col", BsColumnDescDef.FED_DESC_COL /* 供料器描述列 */)).setStore(false);

        addColumn(new Column("pole_value_col", BsColumnDescDef.POLE_VALUE_COL /* 供料器次序列（数列） */)).setStore(false);

        addColumn(new Column("x_col", BsColumnDescDef.X_COL /* X列 */)).setStore(false);

        addColumn(new Column("y_col", BsColumnDescDef.Y_COL /* Y列 */)).setStore(false);

        addColumn(new Column("r_col", BsColumnDescDef.R_COL /* 角度列 */)).setStore(false);

        addColumn(new Column("is_traysub_frm_pro", BsColumnDescDef.IS_TRAYSUB_FRM_PRO /* TRAY是否前端排程 */)).setStore(
                false);

        // The key orders its columns pl_code, dev_code, org_code, so each line, device and
        // organization triple appears at most once. Lookups filtering on pl_code alone can use the
        // leading part of this index, but dev_seq and the optional settings play no part in
        // identity.
        addIndex(new Index("pk_bs_pl_dev", IndexType.PRIMARY_KEY, new String[] { "pl_code", "dev_code", "org_code" }));

    }

}
