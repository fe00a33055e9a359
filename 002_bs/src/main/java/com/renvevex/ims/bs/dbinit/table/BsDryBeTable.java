/*
 * Defines the bs_dry_be table for system code bs, the drying and baking conditions for materials.
 * For each drying level and total exposure duration within an organization, it gives the baking
 * time to apply. Rows carry a dry_be_id primary key. The unique index on dry_lv_code, dry_bx_te
 * and org_code blocks two rows with the same level and exposure in one organization. The
 * dry_lv_code column name is shared with bs_dry_lv.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 物料干燥烘焙条件表.
 */
@DbMetaData
public class BsDryBeTable extends Table {

    /**
     * constructor method.
     */
    public BsDryBeTable() {
        // Example: level L1 with exposures 24 and 48 in organization A gives two valid rows, but a
        // second L1, 24, A row breaks uk_bs_dry_be even though it would get its own dry_be_id.
        super("bs_dry_be", "物料干燥烘焙条件表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // 干燥烘焙ID
        this.addColumn(new Column("dry_be_id", BsColumnDescDef.DRY_BE_ID, false));
        // 组织代码
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        // 干燥级别代码
        this.addColumn(new Column("dry_lv_code", BsColumnDescDef.DRY_LV_CODE, false));
        // 干燥暴露总时长
        this.addColumn(new Column("dry_bx_te", BsColumnDescDef.DRY_BX_TE, false));
        // 干燥烘焙时长
        this.addColumn(new Column("dry_be_tm", BsColumnDescDef.DRY_BE_TM, false));
        // 是否有效：y/n
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        // 备注
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_dry_be", IndexType.PRIMARY_KEY, new String[] {"dry_be_id"}));
        // 索引：uk_bs_dry_be  唯一索引
        this.addIndex(new Index("uk_bs_dry_be", IndexType.UNIQUE, new String[] {"dry_lv_code", "dry_bx_te", "org_code"}));
        // 索引：ix_bs_dry_be_1
        this.addIndex(new Index("ix_bs_dry_be_1", IndexType.NON_UNIQUE, new String[] {"dry_lv_code"}));
        
    }

}
