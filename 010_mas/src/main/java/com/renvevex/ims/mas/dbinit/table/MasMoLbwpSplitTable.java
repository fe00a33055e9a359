/*
 * Declares the mas_mo_lbwp_split table, which records how a label's flow quantity is split among
 * pass, inbound, scrap, re-inspection and repair buckets. Each of the five quantity columns is
 * declared with false and a BigDecimal default of zero, so a new row starts with every bucket at
 * zero. Every bucket except pass has a matching optional label-code column (iw_lb_code,
 * pw_lb_code, qc_lb_code, bad_lb_code). Optional inspection type and reason codes sit alongside
 * them.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

import java.math.BigDecimal;

/**
 * <pre>
 *     标签流转分拆记录表
 * </pre>
 */
@DbMetaData
public class MasMoLbwpSplitTable extends Table {

    /**
     * The primary key is lbwp_split_id alone, so one lbwp_id may own several split rows. The
     * fourth index, on lbwp_id, serves that one-to-many lookup, while the other three cover reason
     * code, inspection type and label code.
     */
    public MasMoLbwpSplitTable() {
        super("mas_mo_lbwp_split", "标签流转分拆记录表");
        // Uses the same mas system code as the sibling table definitions.
        setSystemCode("mas");

        //标签流转分拆标识,主键
        addColumn(new Column("lbwp_split_id", MasColumnDescDef.LBWP_SPLIT_ID, false));
        //中标标识，外键
        addColumn(new Column("lbwp_id", MasColumnDescDef.LBWP_ID, false));
        //标签号
        addColumn(new Column("lb_code", MasColumnDescDef.LB_CODE, false));
        //标签中标数量
        addColumn(new Column("lbwp_pass_qty", MasColumnDescDef.LBWP_PASS_QTY, false)).setDefValue(BigDecimal.valueOf(0));
        //标签入库拆分数量
        addColumn(new Column("lbwp_iw_qty", MasColumnDescDef.LBWP_IW_QTY, false)).setDefValue(BigDecimal.valueOf(0));
        //标签报废拆分数量
        addColumn(new Column("lbwp_pw_qty", MasColumnDescDef.LBWP_PW_QTY, false)).setDefValue(BigDecimal.valueOf(0));
        //标签返检验数量
        addColumn(new Column("lbwp_qc_qty", MasColumnDescDef.LBWP_QC_QTY, false)).setDefValue(BigDecimal.valueOf(0));
        //标签返修数量
        addColumn(new Column("lbwp_bad_qty", MasColumnDescDef.LBWP_BAD_QTY, false)).setDefValue(BigDecimal.valueOf(0));
        //入库分拆标签号，外键
        addColumn(new Column("iw_lb_code", MasColumnDescDef.IW_LB_CODE));
        //报废拆分标签号，外键
        addColumn(new Column("pw_lb_code", MasColumnDescDef.PW_LB_CODE));
        //检验拆分标签号，外键
        addColumn(new Column("qc_lb_code", MasColumnDescDef.QC_LB_CODE));
        //返修拆分标签号 外键
        addColumn(new Column("bad_lb_code", MasColumnDescDef.BAD_LB_CODE));
        //检验类型
        addColumn(new Column("qctp_code", MasColumnDescDef.QCTP_CODE));
        //原因代码
        addColumn(new Column("cl_code", MasColumnDescDef.CL_CODE));
        //备注
        addColumn(new Column("remark", MasColumnDescDef.REMARK));

        //标签流转拆分标识
        addIndex(new Index("pk_mas_mo_lbwp_spit", IndexType.PRIMARY_KEY, new String[]{"lbwp_split_id"}));
        //原因索引
        addIndex(new Index("ix_mas_mo_lbwp_spit_1", IndexType.NON_UNIQUE, new String[]{"cl_code"}));
        //检验类型索引
        addIndex(new Index("ix_mas_mo_lbwp_spit_2", IndexType.NON_UNIQUE, new String[]{"qctp_code"}));
        //标签号索引
        addIndex(new Index("ix_mas_mo_lbwp_spit_3", IndexType.NON_UNIQUE, new String[]{"lb_code"}));
        //标签流转标识索引
        addIndex(new Index("ix_mas_mo_lbwp_spit_4", IndexType.NON_UNIQUE, new String[]{"lbwp_id"}));
    }
}
