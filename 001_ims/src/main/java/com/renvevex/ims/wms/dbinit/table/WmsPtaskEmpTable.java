/*
 * Describes table wms_ptask_emp under "wms". Each row is keyed by its own ptask_emp_id and ties a
 * required ptask_by to an optional store, storesub, customer and mtype. Non-unique indexes are
 * declared on ptask_by and on store_code.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 拣货人员分配表
 */

@DbMetaData
public class WmsPtaskEmpTable extends Table {
    /**
     * 构造函数
     */
    public WmsPtaskEmpTable() {
        super("wms_ptask_emp", "拣货人员分配表");
        setSystemCode("wms");
        addColumn(new Column("ptask_emp_id", WmsColumnDescDef.PTASK_EMP_ID,false));
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE,false));
        addColumn(new Column("ptask_by", WmsColumnDescDef.PTASK_BY,false));
        addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE));
        addColumn(new Column("storesub_code", WmsColumnDescDef.STORESUB_CODE));
        addColumn(new Column("cust_code", WmsColumnDescDef.CUST_CODE));
        addColumn(new Column("mtype_code", WmsColumnDescDef.MTYPE_CODE));
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        // Because the key is only ptask_emp_id, the same ptask_by may appear on many rows, even
        // rows with identical store and customer values.
        addIndex(new Index("pk_wms_ptask_emp", IndexType.PRIMARY_KEY, new String[]{"ptask_emp_id"}));
        addIndex(new Index("ix_wms_ptask_emp_1", IndexType.NON_UNIQUE, new String[]{"ptask_by"}));
        addIndex(new Index("ix_wms_ptask_emp_2", IndexType.NON_UNIQUE, new String[]{"store_code"}));
    }
}
