/*
 * Declares wms_tran_cls_opts, a table of option values attached to transaction classes within an
 * organization. Its primary key extends the wms_tran_cls key (tran_cls_code, org_code) with
 * cls_opts_type. Each class therefore holds at most one value per option type, and a second row
 * with the same class, type and organization would violate the key.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 交易类别出库物料属性表
 */
@DbMetaData
public class WmsTranClsOptsTable extends Table {
    public WmsTranClsOptsTable() {
        super("wms_tran_cls_opts", "交易类别出库物料属性表");
        // Tags the table with the wms system code, as every table in this package does.
        this.setSystemCode("wms");
        //startTable
        //组织编码
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
        //交易类型
        addColumn(new Column("tran_cls_code", WmsColumnDescDef.TRAN_CLS_CODE,false));
        //类别选项类型
        addColumn(new Column("cls_opts_type", WmsColumnDescDef.CLS_OPTS_TYPE,false));
        //类别选项值
        addColumn(new Column("cls_opts_value", WmsColumnDescDef.CLS_OPTS_VALUE,false));
        //描述
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        //endTable
        //数组主键字段集合
        addIndex(new Index("pk_wms_tran_cls_opts",IndexType.PRIMARY_KEY,new String [] {"tran_cls_code","cls_opts_type","org_code"}));
    }
}
