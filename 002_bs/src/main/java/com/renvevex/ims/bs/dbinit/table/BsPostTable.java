/*
 * Defines the bs_post table of job posts. The constructor adds code and name columns, yes/no flags
 * that default to "n", and headcount columns that default to BigDecimal.ONE. It then adds optional
 * department, parent post, validity period, lowest grade and uptimes columns, plus two
 * setStore(false) grade fields. It ends with a two-column primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 岗位表
 */
@DbMetaData
public class BsPostTable extends Table {

    /**
     * 默认构造函数
     */
    public BsPostTable() {

        super("bs_post", "岗位表");

        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE /* 组织编码 */, false /* isNull */));

        addColumn(new Column("ps_code", BsColumnDescDef.PS_CODE /* 岗位编码 */, false /* isNull */));

        addColumn(new Column("ps_name", BsColumnDescDef.PS_NAME /* 岗位名称 */, false /* isNull */));

        // is_pli and is_spe are required string flags that default to "n".
        addColumn(new Column("is_pli", BsColumnDescDef.IS_PLI /* 是否产线岗位 */, false /* isNull */)).setDefValue("n");

        addColumn(new Column("is_spe", BsColumnDescDef.IS_SPE /* 是否特殊岗位 */, false /* isNull */)).setDefValue("n");

        addColumn(new Column("dept_code", BsColumnDescDef.DEPT_CODE /* 所属部门 */));

        // parent_ps_code is nullable, so a post may have no parent, and no index here ties it to
        // an existing ps_code.
        addColumn(new Column("parent_ps_code", BsColumnDescDef.PARENT_PS_CODE /* 直属上级岗位编码 */));

        // vb_time and ve_time are both optional, and nothing in this schema requires one to come
        // before the other.
        addColumn(new Column("vb_time", BsColumnDescDef.VB_TIME /* 生效时间 */));

        addColumn(new Column("ve_time", BsColumnDescDef.VE_TIME /* 终止时间 */));

        // std_pnum and cur_pnum are both required and default to BigDecimal.ONE, so a new post
        // records one planned and one actual person unless values are given.
        addColumn(new Column("std_pnum", BsColumnDescDef.STD_PNUM /* 标准人数 */, false /* isNull */)).setDefValue(
                BigDecimal.ONE);

        addColumn(new Column("is_psover", BsColumnDescDef.IS_PSOVER /* 是否停用周数 */, false /* isNull */)).setDefValue("n");

        addColumn(new Column("cur_pnum", BsColumnDescDef.CUR_PNUM /* 实际人数 */, false /* isNull */)).setDefValue(
                BigDecimal.ONE);

        addColumn(new Column("low_gop_code", BsColumnDescDef.LOW_GOP_CODE /* 最低职等 */));

        // low_gop_code above has no setStore call, while the name and level columns beside it use
        // setStore(false).
        addColumn(new Column("low_gop_name", BsColumnDescDef.LOW_GOP_NAME /* 最低名称 */)).setStore(false);

        addColumn(new Column("low_gop_level", BsColumnDescDef.LOW_GOP_LEVEL /* 最低职等级别 */)).setStore(false);

        // one_work_uptimes and all_work_uptimes are nullable and have no default.
        addColumn(new Column("one_work_uptimes", BsColumnDescDef.ONE_WORK_UPTIMES /* 岗位一天提升次数 */));

        addColumn(new Column("all_work_uptimes", BsColumnDescDef.ALL_WORK_UPTIMES /* 提升次数上限 */));

        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID /* 是否有效 */, false /* isNull */)).setDefValue("y");

        addColumn(new Column("remark", BsColumnDescDef.REMARK /* 备注 */));

        // The key is ps_code plus org_code, the same ps_code that leads the key of bs_post_rgop.
        addIndex(new Index("pk_bs_post", IndexType.PRIMARY_KEY, new String[] { "ps_code", "org_code" }));

    }

}
