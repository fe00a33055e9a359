/*
 * Declares the bs_exce_template table for system code "bs" and keys it by template_code together
 * with org_code. Columns are added before the key that names them. Only template_type receives a
 * default value in this declaration.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsExceTemplateTable extends Table {

    public BsExceTemplateTable() {

        super("bs_exce_template", "异常模板表");

        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("template_code", BsColumnDescDef.TEMPLATE_CODE, false));
        addColumn(new Column("template_name", BsColumnDescDef.TEMPLATE_NAME, false));
        // template_type uses the two-argument form yet still gets the numeric default 1.
        addColumn(new Column("template_type", BsColumnDescDef.TEMPLATE_TYPE)).setDefValue(1);
        addColumn(new Column("wechat_template_id", BsColumnDescDef.WECHAT_TEMPLATE_ID));
        addColumn(new Column("template_theme", BsColumnDescDef.TEMPLATE_THEME, false));
        addColumn(new Column("template_context", BsColumnDescDef.TEMPLATE_CONTEXT));
        addColumn(new Column("var_compare", BsColumnDescDef.VAR_COMPARE));
        // Here is_valid passes false but, unlike the other tables in this package that declare
        // is_valid, it gets no "y" default.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));


        // The pair means a template_code is unique only within one org_code.
        addIndex(new Index("pk_bs_exce_template", IndexType.PRIMARY_KEY, new String[]{"template_code", "org_code"}));
    }

}
