/*
 * Declares the schema of the mas_mo_lbrp_merge table as a Table subclass. The constructor names
 * the table, tags it with the mas system code, then registers ten columns and five indexes in that
 * order. Organisation, order, label, plan, quantity and remark columns take their descriptions
 * from BsColumnDescDef, while the merge id, merged material code, charge code and merged quantity
 * come from MasColumnDescDef.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * <pre>
 *     标签维修合卡记录表
 * </pre>
 */
@DbMetaData
public class MasMoLbrpMergeTable extends Table {

    /**
     * All definition work happens here, so every new instance carries the full column and index
     * list. The primary key is lbrp_merge_id alone, and mo_code, merge_wp_code, rp_code and
     * lb_code each get their own non-unique index.
     */
    public MasMoLbrpMergeTable() {
        super("mas_mo_lbrp_merge", "标签维修合卡记录表");
        // Groups this table under the mas system code, as each table definition shown here does.
        setSystemCode("mas");

        //标签维修合卡标识，主键
        addColumn(new Column("lbrp_merge_id", MasColumnDescDef.LBRP_MERGE_ID, false));
        //组织
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        //生产单号
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE , false));
        //生产标签
        addColumn(new Column("lb_code" , BsColumnDescDef.LB_CODE , false));
        //生产计划
        addColumn(new Column("mo_tpwp_id", BsColumnDescDef.MO_TPWP_ID, false));
        //合批物料编码
        addColumn(new Column("merge_wp_code", MasColumnDescDef.MERGE_WP_CODE, false));
        //扎包charge numbr code
        addColumn(new Column("rp_code", MasColumnDescDef.RP_CODE, false));
        //生产数量
        addColumn(new Column("lb_qty",BsColumnDescDef.LB_QTY, false));
        //标签维修合卡数量
        addColumn(new Column("rp_lb_qty", MasColumnDescDef.RP_LB_QTY, false));
        //备注
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        //标签维修合卡标识
        addIndex(new Index("pk_mas_mo_lbrp_merge", IndexType.PRIMARY_KEY, new String[]{"lbrp_merge_id"}));
        //生产单
        addIndex(new Index("ix_mas_mo_lbrp_merge_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        //维修包装件索引
        addIndex(new Index("ix_mas_mo_lbrp_merge_2", IndexType.NON_UNIQUE, new String[]{"merge_wp_code"}));
        //charge number 索引
        addIndex(new Index("ix_mas_mo_lbrp_merge_3", IndexType.NON_UNIQUE, new String[]{"rp_code"}));
        //标签号索引
        addIndex(new Index("ix_mas_mo_lbrp_merge_4", IndexType.NON_UNIQUE, new String[]{"lb_code"}));
    }
}
