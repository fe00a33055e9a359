/*
 * Declares mas_out_rcv, one receipt row per label for an outsourced process step, keyed by
 * out_rcv_id and tied to a finished-product outsourcing detail id and code. The inbound, scrap,
 * inspection, pass and bad quantities default to BigDecimal zero, and quality status defaults to
 * the integer 1. The is_send and is_rcv_cfm flags default to the string n, so a fresh receipt
 * starts with nothing allocated and not yet confirmed.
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
 *      工序委外收料表
 * </pre>
 */
@DbMetaData
public class MasOutRcvTable extends Table {

    /**
     * ic_qty is declared with false but no default, unlike the five allocation quantities, so its
     * value comes from the caller rather than from a default. heat_name is the only column here
     * marked setStore(false), which flags it apart from the stored columns while keeping it in the
     * column list.
     */
    public MasOutRcvTable() {
        super("mas_out_rcv","工序委外收料表");
        setSystemCode("mas");

        //外协收货标识
        addColumn(new Column("out_rcv_id" , MasColumnDescDef.OUT_RCV_ID , false));
        //成品工序明细标识
        addColumn(new Column("wp_out_dt_id",MasColumnDescDef.WP_OUT_DT_ID , false));
        //成品委外编号
        addColumn(new Column("wp_out_code",MasColumnDescDef.WP_OUT_CODE , false));
        //组织
        addColumn(new Column("org_code",MasColumnDescDef.ORG_CODE, false));
        //标签号
        addColumn(new Column("lb_code",MasColumnDescDef.LB_CODE , false));
        //原因代码
        addColumn(new Column("cl_code",MasColumnDescDef.CL_CODE));
        //质量状况
        addColumn(new Column("qlty_stat",MasColumnDescDef.QLTY_STAT, false))
                .setDefValue(1);
        //炉批
        addColumn(new Column("heat_code", MasColumnDescDef.HEAT_CODE));
        //原料批号
        addColumn(new Column("heat_lotno",MasColumnDescDef.HEAT_LOTNO));
        //生产数量
        addColumn(new Column("ic_qty",MasColumnDescDef.IC_QTY,false));
        //是否下挂
        addColumn(new Column("is_send",MasColumnDescDef.IS_SEND , false))
                .setDefValue("n");
        //入库数量
        addColumn(new Column("iw_qty",MasColumnDescDef.IW_QTY , false))
                .setDefValue(BigDecimal.valueOf(0));
        //报废数量
        addColumn(new Column("pw_qty",MasColumnDescDef.PW_QTY , false))
                .setDefValue(BigDecimal.valueOf(0));
        //检验数量
        addColumn(new Column("qc_qty",MasColumnDescDef.QC_QTY , false))
                .setDefValue(BigDecimal.valueOf(0));
        //中标数量
        addColumn(new Column("pass_qty",MasColumnDescDef.PASS_QTY , false))
                .setDefValue(BigDecimal.valueOf(0));
        //不良数量
        addColumn(new Column("bad_qty",MasColumnDescDef.BAD_QTY , false))
                .setDefValue(BigDecimal.valueOf(0));
        //是否收货确认，默认没有收货
        addColumn(new Column("is_rcv_cfm",MasColumnDescDef.IS_RCV_CFM))
            .setDefValue("n");
        //原始标签号
        addColumn(new Column("src_lb_code",MasColumnDescDef.SRC_LB_CODE));
        //备注
        addColumn(new Column("remark" ,MasColumnDescDef.REMARK));
        //热轧批号 not store
        addColumn(new Column("heat_name" , MasColumnDescDef.HEAT_NAME))
                .setStore(false);

        // Primary key on the receipt id alone, so several rows may share a wp_out_code or an
        // lb_code.
        addIndex(new Index("pk_mas_out_rcv" , IndexType.PRIMARY_KEY ,new String[]{"out_rcv_id"}));
        // Supports fetching every receipt of one outsourcing order.
        addIndex(new Index("ix_mas_out_rcv_1" , IndexType.NON_UNIQUE , new String[]{"wp_out_code"}));
        addIndex(new Index("ix_mas_out_rcv_2" , IndexType.NON_UNIQUE , new String[]{"lb_code"}));
        // Indexes the optional reason code, for finding receipts by cause.
        addIndex(new Index("ix_mas_out_rcv_3" , IndexType.NON_UNIQUE , new String[]{"cl_code"}));
    }
}
