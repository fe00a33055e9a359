/*
 * Defines bs_sup_tray_dt, which stores a row count and a column count for each supplier material
 * per organisation. The constructor registers the table with system code bs, adds six columns and
 * registers a three-column primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * <p>供应商TRAY盘物料器件明细表 </p>
 *
 */
@DbMetaData
public class BsSupTrayDtTable extends Table {

    public BsSupTrayDtTable(){
        super("bs_sup_tray_dt","供应商TRAY盘物料器件明细表");
        super.setSystemCode("bs");
        /**
         * 供应商代码
         */
        Column column_sup_code = new Column("sup_code",BsColumnDescDef.SUP_CODE,false);
        super.addColumn(column_sup_code);
        /**
         * 组织编码
         */
        Column column_org_code = new Column("org_code",BsColumnDescDef.ORG_CODE,false);
        super.addColumn(column_org_code);
        /**
         * 物料代码
         */
        Column column_mtrl_code = new Column("mtrl_code",BsColumnDescDef.MTRL_CODE,false);
        super.addColumn(column_mtrl_code);
        /**
         * 行数
         */
        Column column_row_num = new Column("row_num",BsColumnDescDef.ROW_NUM,false);
        // row_num and col_num both carry the false flag and have no default, so an insert has to
        // supply them.
        super.addColumn(column_row_num);
        /**
         * 列数
         */
        Column column_col_num = new Column("col_num",BsColumnDescDef.COL_NUM,false);
        super.addColumn(column_col_num);
        /**
         * 备注
         */
        Column column_remark = new Column("remark",BsColumnDescDef.REMARK);
        super.addColumn(column_remark);

        //主键索引
        Index index_sup_tray_dt = new Index("pk_bs_sup_tray_dt",IndexType.PRIMARY_KEY,new String[]{"sup_code","mtrl_code",
                "org_code"});
        // The key is (sup_code, mtrl_code, org_code), so each supplier material holds one
        // row/column layout per organisation.
        super.addIndex(index_sup_tray_dt);
    }
}
