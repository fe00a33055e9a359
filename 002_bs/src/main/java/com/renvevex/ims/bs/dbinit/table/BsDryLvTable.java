/*
 * Defines the bs_dry_lv table for system code bs, the material drying levels per organization.
 * Each level has a name, a maximum exposure time after the package is opened, the unit of that
 * time (default 1), and an allowed return time. is_valid defaults to "y". The key dry_lv_code plus
 * org_code uses the same column names that bs_dry_be rows carry.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 物料干燥级别表.
 */
@DbMetaData
public class BsDryLvTable extends Table {

    /**
     * constructor method.
     */
    public BsDryLvTable() {
        // The unit column sits beside dry_ex_tm, so a stored exposure time is read together with
        // its unit rather than in one fixed unit.
        super("bs_dry_lv", "物料干燥级别表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // 组织代码
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        // 干燥级别代码
        this.addColumn(new Column("dry_lv_code", BsColumnDescDef.DRY_LV_CODE, false));
        // 干燥级别名称
        this.addColumn(new Column("dry_lv_name", BsColumnDescDef.DRY_LV_NAME, false));
        // 开包后最大暴露时间单位
        this.addColumn(new Column("dry_ex_unit", BsColumnDescDef.DRY_EX_UNIT, false)).setDefValue(1);
        // 开包后最大暴露时间
        this.addColumn(new Column("dry_ex_tm", BsColumnDescDef.DRY_EX_TM, false));
        // 允许重回时间
        this.addColumn(new Column("dry_ex_rtm", BsColumnDescDef.DRY_EX_RTM, false));
        // 是否有效：y/n
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        // 备注
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_dry_lv", IndexType.PRIMARY_KEY, new String[] {"dry_lv_code", "org_code"}));
        
    }

}
