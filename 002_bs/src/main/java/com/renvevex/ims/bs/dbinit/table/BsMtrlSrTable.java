/*
 * Describes bs_mtrl_sr, a per-material solder paste and glue attribute table for system code bs,
 * keyed by mtrl_code and org_code. The constructor adds fourteen columns. Each column after the
 * two key columns is built with false as its third argument and is given a default, so a new row
 * never lacks a value for them.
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
public class BsMtrlSrTable extends Table
{

    /**
     * Type-code columns default to ints (sr_type 1, temp_over_dpart_type 0, src_model 0), and
     * every time, count and viscosity column defaults to BigDecimal.ZERO. A fresh row therefore
     * has vi_l_lim equal to vi_h_lim at zero until real limits are written.
     */
    public BsMtrlSrTable()
    {
        super("bs_mtrl_sr", "物料信息锡膏胶水属性表");
        setSystemCode("bs");

        //事业部
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        //物料编码
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        //物料类型 1：锡膏  2：助焊剂
        addColumn(new Column("sr_type", BsColumnDescDef.SR_TYPE, false)).setDefValue(1);
        //常温回温时间
        addColumn(new Column("temp_dpart", BsColumnDescDef.TEMP_DPART, false)).setDefValue(BigDecimal.ZERO);
        //回温最高次数
        addColumn(new Column("temp_times", BsColumnDescDef.TEMP_TIMES, false)).setDefValue(BigDecimal.ZERO);
        //开封有效期
        addColumn(new Column("temp_over_dpart", BsColumnDescDef.TEMP_OVER_DPART, false)).setDefValue(BigDecimal.ZERO);
        //开封有效期类型 0：小时 1：天 2： 月 3:年
        addColumn(new Column("temp_over_dpart_type", BsColumnDescDef.TEMP_OVER_DPART_TYPE, false)).setDefValue(0);
        //搅拌时间（分钟）
        addColumn(new Column("stir_dpart", BsColumnDescDef.STIR_DPART, false)).setDefValue(BigDecimal.ZERO);
        //粘度下限
        addColumn(new Column("vi_l_lim", BsColumnDescDef.VI_L_LIM, false)).setDefValue(BigDecimal.ZERO);
        //粘度上限
        addColumn(new Column("vi_h_lim", BsColumnDescDef.VI_H_LIM, false)).setDefValue(BigDecimal.ZERO);
        //开封回温时间（分钟）
        addColumn(new Column("open_dpart", BsColumnDescDef.OPEN_DPART, false)).setDefValue(BigDecimal.ZERO);
        //启用后冷藏时间（天）
        addColumn(new Column("cool_dpart", BsColumnDescDef.COOL_DPART, false)).setDefValue(BigDecimal.ZERO);
        //类别 0：无铅锡膏 1：无铅助焊剂 2：有铅锡膏 3：有铅助焊剂 4：含卤助焊剂 5：免清洗锡膏 6：免清洗助焊剂
        addColumn(new Column("src_model", BsColumnDescDef.SRC_MODEL, false)).setDefValue(0);
        //强制搅拌时间（分钟）
        addColumn(new Column("must_stir_dpart", BsColumnDescDef.MUST_STIR_DPART, false)).setDefValue(BigDecimal.ZERO);

        // Same two-column key as bs_mtrl_smt, so each material has at most one row per org_code.
        addIndex(new Index("pk_bs_mtrl_sr", IndexType.PRIMARY_KEY, new String[]{"mtrl_code", "org_code"}));
    }
}
