/*
 * Declares the mas_mo_lbwp_qc table: one inspection entry per lbwp_qc_id, tied to a label
 * packaging id, a label code, an inspection type and a reason code. Each of these is declared with
 * false as the third Column argument, leaving only remark in the two-argument form.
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
 *     标签流转检验记录表
 * </pre>
 */
@DbMetaData
public class MasMoLbwpQcTable extends Table {

    /**
     * Only the primary key index is added, so lookups by lbwp_id or lb_code are not backed by an
     * index defined here.
     */
    public MasMoLbwpQcTable() {
        super("mas_mo_lbwp_qc", "标签流转检验记录表");
        setSystemCode("mas");

        //标签流转检验标识，主键
        addColumn(new Column("lbwp_qc_id", MasColumnDescDef.LBWP_QC_ID, false));
        //标签包装标识
        addColumn(new Column("lbwp_id", MasColumnDescDef.LBWP_ID, false));
        //标签号
        addColumn(new Column("lb_code", MasColumnDescDef.LB_CODE, false));
        //检验类型
        addColumn(new Column("qctp_code", MasColumnDescDef.QCTP_CODE, false));
        //原因代码
        addColumn(new Column("cl_code", MasColumnDescDef.CL_CODE, false));
        //备注
        addColumn(new Column("remark", MasColumnDescDef.REMARK));

        //标签流转检验标识索引
        addIndex(new Index("pk_mas_mo_lbwp_qc", IndexType.PRIMARY_KEY, new String[]{"lbwp_qc_id"}));
    }
}
