/*
 * Declares mas_prod_wight, which stores one unit weight per product and organisation through a
 * composite key of prod_code and org_code.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**<pre>
 *     产品重量表
 * </pre>
 */
@DbMetaData
public class MasProdWightTable extends Table {

    /**
     * The key lists prod_code before org_code, even though org_code is declared first. remark is
     * the only column built without the third argument.
     */
    public MasProdWightTable() {
        super("mas_prod_wight","产品重量表");
        setSystemCode("mas");

        //组织代码。主键
        addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE , false));//false为必填
        //产品编码。主键
        addColumn(new Column("prod_code",MasColumnDescDef.PROD_CODE , false));
        //标签重量
        addColumn(new Column("unit_wqty",MasColumnDescDef.UNIT_WQTY , false));
        //备注
        addColumn(new Column("remark", MasColumnDescDef.REMARK));

        //产品重量联合主键索引
        addIndex(new Index("pk_mas_prod_wight", IndexType.PRIMARY_KEY,new String[]{"prod_code","org_code"}));


    }
}
