/*
 * Declares wms_tran_cls, the master list of transaction classes per organization, each mapped to a
 * third-party class code and carrying a validity flag. The composite key (tran_cls_code, org_code)
 * lets the same class code recur across organizations but not within one.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 交易类别主表
 */
@DbMetaData
public class WmsTranClsTable extends Table {
    public WmsTranClsTable() {
        super("wms_tran_cls", "交易类别主表");
        // Every column from here on except remark carries the false flag, as the key columns do;
        // is_valid also defaults to "y".
        this.setSystemCode("wms");
        //startTable
        //组织编码
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
        //交易类别编码
        addColumn(new Column("tran_cls_code", WmsColumnDescDef.TRAN_CLS_CODE,false));
        //交易类别名称
        addColumn(new Column("tran_cls_name", WmsColumnDescDef.TRAN_CLS_NAME,false));
        //第三方交易类别
        addColumn(new Column("third_cls_code", WmsColumnDescDef.THIRD_CLS_CODE,false));
        //是否有效
        addColumn(new Column("is_valid", WmsColumnDescDef.IS_VALID,false)).setDefValue("y");
        //描述
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        //endTable
        //数组主键字段集合
        addIndex(new Index("pk_wms_tran_cls",IndexType.PRIMARY_KEY,new String [] {"tran_cls_code","org_code"}));
    }
}
