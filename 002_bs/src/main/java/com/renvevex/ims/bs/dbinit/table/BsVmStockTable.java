/*
 * Defines bs_vm_stock, where each row, identified by vm_stock_id, records a vm_qty of one
 * mtrl_code in one vm_store_code for a ref_code, together with vm_type, erp_lotno and sku_code.
 * The table has eleven columns and four indexes. vm_store_name is the only column given
 * setStore(false).
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 虚拟库存表。
 */
@DbMetaData
public class BsVmStockTable extends Table {
    public BsVmStockTable() {
        super("bs_vm_stock", "虚拟库存表");
        setSystemCode("bs");
        //ids:虚拟库存主键。
        addColumn(
            new Column("vm_stock_id", BsColumnDescDef.VM_STOCK_ID, false)
        );
        //ids:组织编码。
        addColumn(
            new Column("org_code", BsColumnDescDef.ORG_CODE, false)
        );
        //ids:参考编码。
        addColumn(
            new Column("ref_code", BsColumnDescDef.REF_CODE, false)
        );
        //ids:虚拟库存仓编码。
        addColumn(
            new Column("vm_store_code", BsColumnDescDef.VM_STORE_CODE, false)
        );
        //ids:物料编码。
        addColumn(
            new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false)
        );
        //ids:ERP批次。
        addColumn(
            new Column("erp_lotno", BsColumnDescDef.ERP_LOTNO)
        );
        //ids:sku编码。
        addColumn(
            new Column("sku_code", BsColumnDescDef.SKU_CODE)
        );
        //ids:虚拟库存数量。
        addColumn(
            new Column("vm_qty", BsColumnDescDef.VM_QTY, false)
        );
        //ids:虚拟库存类型。
        addColumn(
            new Column("vm_type", BsColumnDescDef.VM_TYPE, false)
        );
        //ids:备注。
        addColumn(
            new Column("remark", BsColumnDescDef.REMARK)
        );
        //ids:虚拟库存仓名称。
        addColumn(
            new Column("vm_store_name", BsColumnDescDef.VM_STORE_NAME)
        ).setStore(false);


        // Rows are identified by vm_stock_id alone, so the key does not stop two rows sharing the
        // same store, material and ref_code.
        addIndex(
            new Index("pk_bs_vm_stock" , IndexType.PRIMARY_KEY , new String[]{"vm_stock_id"})
        );

        // This and the next two non-unique indexes each cover a single column (vm_store_code,
        // mtrl_code and ref_code) rather than a combination of them.
        addIndex(
            new Index("ix_bs_vm_stock_1" , IndexType.NON_UNIQUE ,
                new String[]{"vm_store_code"})
        );

        addIndex(
            new Index("ix_bs_vm_stock_2" , IndexType.NON_UNIQUE , new String[]{"mtrl_code"})
        );

        addIndex(
            new Index("ix_bs_vm_stock_3" , IndexType.NON_UNIQUE , new String[]{"ref_code"})
        );


    }
}
