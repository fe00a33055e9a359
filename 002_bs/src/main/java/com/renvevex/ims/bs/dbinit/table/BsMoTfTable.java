/*
 * Registers the schema of the work order transfer table bs_mo_tf with the dbinit framework. The
 * constructor passes the table name and description to Table, sets the system code, adds columns
 * in order, sets monthly partitioning and then declares indexes. All of this state lives in the
 * Table base and is filled only by calls made here; nothing in this class runs queries. The
 * mo_code, prod_code and pl_code columns have counterparts with a _t suffix.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

/**
 * 描述： 工单转产表
 *
 */
@DbMetaData
public class BsMoTfTable extends Table {

    public BsMoTfTable() {
        super("bs_mo_tf", "工单转产表");

        setSystemCode("bs");
        addColumn(new Column("tf_code", BsColumnDescDef.TF_CODE, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
        // The default value is attached through the object addColumn returns, so each column and
        // its default are registered in one statement. mtrl_tf_type, mtool_tf_type and
        // post_tf_type all default to 2.
        addColumn(new Column("mtrl_tf_type", BsColumnDescDef.MTRL_TF_TYPE, false)).setDefValue(2);
        addColumn(new Column("tf_mo_stat", BsColumnDescDef.TF_MO_STAT, false)).setDefValue(1);
        // Both binding flags store the string "n" as their default, not a boolean.
        addColumn(new Column("is_rx_bind_k", BsColumnDescDef.IS_RX_BIND_K, false)).setDefValue("n");
        addColumn(new Column("is_rx_bind_c", BsColumnDescDef.IS_RX_BIND_C, false)).setDefValue("n");
        // The _t columns mirror mo_code, prod_code and pl_code. Unlike mo_code and prod_code, they
        // are declared without the false flag.
        addColumn(new Column("mo_code_t", BsColumnDescDef.MO_CODE_T));
        addColumn(new Column("prod_code_t", BsColumnDescDef.PROD_CODE_T));
        addColumn(new Column("pl_code_t", BsColumnDescDef.PL_CODE_T));
        addColumn(new Column("tf_stat", BsColumnDescDef.TF_STAT, false)).setDefValue(1);
        addColumn(new Column("btf_user", BsColumnDescDef.BTF_USER));
        addColumn(new Column("btf_date", BsColumnDescDef.BTF_DATE));
        addColumn(new Column("tf_user", BsColumnDescDef.TF_USER));
        addColumn(new Column("tf_date", BsColumnDescDef.TF_DATE));
        addColumn(new Column("mtool_tf_type", BsColumnDescDef.MTOOL_TF_TYPE, false)).setDefValue(2);
        addColumn(new Column("post_tf_type", BsColumnDescDef.POST_TF_TYPE, false)).setDefValue(2);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // Partitioning is keyed on created_date, a column this constructor does not add itself. It
        // uses a monthly cycle and a cycle value of 6, and how that value is applied is decided by
        // Table.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(6);

        // tf_code alone is the primary key. Each of mo_code, mo_code_t, prod_code, pl_code,
        // prod_code_t and pl_code_t gets its own single-column index, so a row can be found from
        // either the plain or the _t side.
        addIndex(new Index("pk_bs_mo_tf", IndexType.PRIMARY_KEY, new String[]{"tf_code"}));
        addIndex(new Index("ix_bs_mo_tf_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        addIndex(new Index("ix_bs_mo_tf_2", IndexType.NON_UNIQUE, new String[]{"mo_code_t"}));
        addIndex(new Index("ix_bs_mo_tf_3", IndexType.NON_UNIQUE, new String[]{"prod_code"}));
        addIndex(new Index("ix_bs_mo_tf_4", IndexType.NON_UNIQUE, new String[]{"pl_code"}));
        addIndex(new Index("ix_bs_mo_tf_5", IndexType.NON_UNIQUE, new String[]{"prod_code_t"}));
        addIndex(new Index("ix_bs_mo_tf_6", IndexType.NON_UNIQUE, new String[]{"pl_code_t"}));

        // This index is named fixed rather than numbered. Like created_date, updated_date is not
        // added in this constructor.
        addIndex(new Index("ix_bs_mo_tf_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
    }
}
