/*
 * Declares mas_mtrl_change_lpn, the LPN detail rows of a material form-conversion order, keyed by
 * mtrl_change_code, lpn_id and org_code together. Each row carries the group number, material
 * code, conversion type, LPN status and quantity, plus optional LPN text and storage location. It
 * also has print tracking columns whose descriptions come from BsColumnDescDef.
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
 *     形态转换LPN明细表
 * </pre>
 */
@DbMetaData
public class MasMtrlChangeLpnTable extends Table {

    /**
     * group_no is not part of the key, so for a given order and organisation one LPN id can appear
     * only once, whatever its group. The print defaults differ in type: is_print starts as the
     * string n and print_cn as the integer 0. The separate lpn_id and mtrl_code indexes support
     * lookups that do not start with the order code.
     */
    public MasMtrlChangeLpnTable() {
        super("mas_mtrl_change_lpn", "形态转换LPN明细表");
        setSystemCode("mas");

        //组织
        addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        //形态转换单标识
        addColumn(new Column("mtrl_change_code", MasColumnDescDef.MTRL_CHANGE_CODE, false));
        //LPN标识
        addColumn(new Column("lpn_id",MasColumnDescDef.LPN_ID,false));
        //组号：被一个成品拆成多个原材料
        addColumn(new Column("group_no",MasColumnDescDef.GROUP_NO,false));
        //成品标识
        addColumn(new Column("mtrl_code",MasColumnDescDef.MTRL_CODE,false));
        //形态转换类型
        addColumn(new Column("mtrl_change_type",MasColumnDescDef.MTRL_CHANGE_TYPE,false));
        //LPN转换状态
        addColumn(new Column("lpn_change_stat",MasColumnDescDef.LPN_CHANGE_STAT,false));
        //LPN号
        addColumn(new Column("lpn",MasColumnDescDef.LPN));
        //数量
        addColumn(new Column("qty",MasColumnDescDef.QTY,false));
        //仓位
        addColumn(new Column("storeloc_code",MasColumnDescDef.STORELOC_CODE));
        //是否打印
        addColumn(new Column("is_print", BsColumnDescDef.IS_PRINT))
                .setDefValue("n");
        //打印人
        addColumn(new Column("print_by", BsColumnDescDef.PRINT_BY));
        //打印时间
        addColumn(new Column("print_date", BsColumnDescDef.PRINT_DATE));
        //打印次数
        addColumn(new Column("print_cn",BsColumnDescDef.PRINT_CN))
                .setDefValue(0);
        //备注
        addColumn(new Column("remark",MasColumnDescDef.REMARK));

        //形态转换LPN联合主键
        addIndex(new Index("pk_mas_mtrl_change_lpn", IndexType.PRIMARY_KEY, new String[]{"mtrl_change_code","lpn_id","org_code"}));
        //形态转换LPNIDID索引
        addIndex(new Index("ix_mas_mtrl_change_lpn_1", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
        //原料编码索引
        addIndex(new Index("ix_mas_mtrl_change_lpn_2", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
    }
}
