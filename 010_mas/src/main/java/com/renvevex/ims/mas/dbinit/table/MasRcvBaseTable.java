/*
 * Declares mas_rcv_base, which pairs a department code with a material receiver in each
 * organisation, keyed by pt_code, rcv_by and org_code together.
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
 *     领料基础维护
 * </pre>
 */
@DbMetaData
public class MasRcvBaseTable extends Table {

    /**
     * Because the key combines all three columns, one receiver can be registered for several
     * departments and one department for several receivers. is_valid defaults to the string y, so
     * new rows start with that value unless it is set otherwise.
     */
    public MasRcvBaseTable() {
        super("mas_rcv_base" , "领料基础维护");
        setSystemCode("mas");

        //组织代码 主键
        addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        //部门代码 主键
        addColumn(new Column("pt_code",MasColumnDescDef.PT_CODE, false));
        //领料人 主键
        addColumn(new Column("rcv_by",MasColumnDescDef.RCV_BY , false));
        //是否生效
        addColumn(new Column("is_valid",MasColumnDescDef.IS_VALID , false))
                .setDefValue("y");
        //备注
        addColumn(new Column("remark",MasColumnDescDef.REMARK));

        //领料基础维护联合主键
        addIndex(new Index("pk_mas_rcv_base",IndexType.PRIMARY_KEY,new String[]{"pt_code","rcv_by","org_code"}));
    }
}
