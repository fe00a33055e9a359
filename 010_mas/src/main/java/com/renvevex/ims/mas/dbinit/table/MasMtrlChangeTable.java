/*
 * Declares mas_mtrl_change, the header of a material form-conversion order, keyed by
 * mtrl_change_code and org_code. The LPN, before and after detail tables carry that same pair in
 * their keys. The header holds the line-side store, optional customer and department, the
 * conversion type, two status columns, and optional audit and close user and date columns.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * <pre>
 *     形态转换单表
 * </pre>
 */
@DbMetaData
public class MasMtrlChangeTable extends Table {

    /**
     * mas_audit_stat and mtrl_change_stat both default to the integer 1, so a header inserted
     * without them starts with both set to 1. Only store_code gets a secondary index, for lookups
     * by store.
     */
    public MasMtrlChangeTable() {
        super("mas_mtrl_change", "形态转换单表");
        setSystemCode("mas");

        //组织代码
        addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        //形态转换单标识
        addColumn(new Column("mtrl_change_code", MasColumnDescDef.MTRL_CHANGE_CODE, false));
        //线边仓代码
        addColumn(new Column("store_code",MasColumnDescDef.STORE_CODE, false));
        //客户代码
        addColumn(new Column("cust_code",MasColumnDescDef.CUST_CODE));
        //部门代码
        addColumn(new Column("dept_code",MasColumnDescDef.DEPT_CODE));
        //转换类型
        addColumn(new Column("change_type",MasColumnDescDef.CHANGE_TYPE, false));
        //审核状态
        addColumn(new Column("mas_audit_stat",MasColumnDescDef.MAS_AUDIT_STAT, false))
                .setDefValue(1);
        //形态转换状态
        addColumn(new Column("mtrl_change_stat" , MasColumnDescDef.MTRL_CHANGE_STAT, false))
                .setDefValue(1);
        //审核人
        addColumn(new Column("audit_by" , MasColumnDescDef.AUDIT_BY));
        //审核日期
        addColumn(new Column("audit_date" , MasColumnDescDef.AUDIT_DATE));
        //关闭人
        addColumn(new Column("close_by" , MasColumnDescDef.CLOSE_BY));
        //关闭日期
        addColumn(new Column("close_date" , MasColumnDescDef.CLOSE_DATE));
        //备注
        addColumn(new Column("remark" , MasColumnDescDef.REMARK));

        //形态转换单联合主键
        addIndex(new Index("pk_mas_mtrl_change", IndexType.PRIMARY_KEY, new String[]{"mtrl_change_code","org_code"}));
        //线边仓代码索引
        addIndex(new Index("ix_mas_mtrl_change_1", IndexType.NON_UNIQUE, new String[]{"store_code"}));
    }
}
