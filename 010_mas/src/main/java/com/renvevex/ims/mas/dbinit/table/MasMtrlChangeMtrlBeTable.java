/*
 * Declares mas_mtrl_change_mtrl_be, the material rows consumed by a form conversion. It has the
 * same column set as the after-conversion table: material, conversion quantity, dosage, optional
 * lot and heat attributes, and incomplete and complete quantity counters.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

import java.math.BigDecimal;

/**
 * <pre>
 *     形态转换转换前物料明细表
 * </pre>
 */
@DbMetaData
public class MasMtrlChangeMtrlBeTable extends Table {

    /**
     * The key spans mtrl_change_code, group_no, mtrl_code and org_code, so one group may list
     * several input materials, each at most once. For example, order C group 1 can hold materials
     * A and B but not A twice. group_no defaults to BigDecimal 1 and cmp_qty to zero. The group_no
     * and mtrl_code indexes allow lookups that do not start with the order code.
     */
    public MasMtrlChangeMtrlBeTable() {
        super("mas_mtrl_change_mtrl_be","形态转换转换前物料明细表");
        setSystemCode("mas");

        //组织
        addColumn(new Column("org_code",MasColumnDescDef.ORG_CODE , false));
        //形态转换单标识
        addColumn(new Column("mtrl_change_code",MasColumnDescDef.MTRL_CHANGE_CODE, false));
        //组号：被一个成品拆成多个原材料
        addColumn(new Column("group_no",MasColumnDescDef.GROUP_NO, false)).setDefValue(BigDecimal.valueOf(1));
        //物料标识
        addColumn(new Column("mtrl_code",MasColumnDescDef.MTRL_CODE,false));
        //转换数量
        addColumn(new Column("change_qty",MasColumnDescDef.CHANGE_QTY,false));
        //配比
        addColumn(new Column("dosage",MasColumnDescDef.DOSAGE,false));
        //物料批次
        addColumn(new Column("lotno",MasColumnDescDef.LOTNO));
        //规格
        addColumn(new Column("sku_code",MasColumnDescDef.SKU_CODE));
        //炉批
        addColumn(new Column("heat_code",MasColumnDescDef.HEAT_CODE));
        //铸锭号
        addColumn(new Column("cast_no",MasColumnDescDef.CAST_NO));
        //拉丁批次
        addColumn(new Column("frgd_lotno",MasColumnDescDef.FRGD_LOTNO));
        //未齐套的数量
        addColumn(new Column("uncmp_qty",MasColumnDescDef.UNCMP_QTY,false));
        //齐套的数量
        addColumn(new Column("cmp_qty",MasColumnDescDef.CMP_QTY,false)).setDefValue(BigDecimal.valueOf(0));
        //备注
        addColumn(new Column("remark",MasColumnDescDef.REMARK));

        //转换前联合主键索引
        addIndex(new Index("pk_mas_mtrl_change_mtrl_be",IndexType.PRIMARY_KEY,new String[]{"mtrl_change_code","group_no","mtrl_code","org_code"}));
        //组索引
        addIndex(new Index("ix_mas_mtrl_change_mtrl_be_1",IndexType.NON_UNIQUE,new String[]{"group_no"}));
        //物料编码索引
        addIndex(new Index("ix_mas_mtrl_change_mtrl_be_2",IndexType.NON_UNIQUE,new String[]{"mtrl_code"}));
    }
}
