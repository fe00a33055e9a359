/*
 * Declares bs_mo_tpwp_alter, the change record table for work order route steps. It is keyed by
 * its own id, so each change to a step is a separate row. Each row carries alter_type, the step's
 * identity (mo_tpwp_id, mo_code, tp_code, tp_seq, org_code) and a full copy of the step settings.
 * Those settings cover collection, NG handling, batching, sampling, lot generation, lot numbering
 * and labelling. A composite non-unique index groups all changes recorded for one step.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 描述： 工单工艺工序变更记录表
 *
 */
@DbMetaData
public class BsMoTpwpAlterTable extends Table {

    public BsMoTpwpAlterTable() {
        super("bs_mo_tpwp_alter", "工单工艺工序变更记录表");

        setSystemCode("bs");
        // mo_tpwp_alter_id identifies the change row itself. mo_tpwp_id is a separate column that
        // repeats on every change to the same step.
        addColumn(new Column("mo_tpwp_alter_id", BsColumnDescDef.MO_TPWP_ALTER_ID, false));
        addColumn(new Column("alter_type", BsColumnDescDef.ALTER_TYPE, false));
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE, false));//工艺编码
        addColumn(new Column("tp_seq", BsColumnDescDef.TP_SEQ, false));//工序顺序
        addColumn(new Column("mo_tpwp_id", BsColumnDescDef.MO_TPWP_ID, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));//所属组织
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));//工序编码
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));//顺序
        // Flag columns use "y"/"n" string defaults rather than booleans. The collection and
        // NG-handling flags start at "y", and every other flag that has a default starts at "n".
        addColumn(new Column("is_clct_wp", BsColumnDescDef.IS_CLCT_WP, false)).setDefValue("y");//是否采集工序
        addColumn(new Column("is_ngdeal_wp", BsColumnDescDef.IS_NGDEAL_WP, false)).setDefValue("y");//是否NG处理工序
        addColumn(new Column("is_bat_exec", BsColumnDescDef.IS_BAT_EXEC, false)).setDefValue("n");//批量提交
        addColumn(new Column("is_rex_bat", BsColumnDescDef.IS_REX_BAT, false)).setDefValue("n");//重流批
        addColumn(new Column("is_tf_lb", BsColumnDescDef.IS_TF_LB, false)).setDefValue("n");//是否转产换批
        // is_bat_qc is the only flag in this table declared without the false flag.
        addColumn(new Column("is_bat_qc", BsColumnDescDef.IS_BAT_QC)).setDefValue("n");//批检验
        addColumn(new Column("cl_lev_type", BsColumnDescDef.CL_LEV_TYPE, false)).setDefValue(0);//清指定的层次类型，1:提交;2:入库
        addColumn(new Column("lbwp_dpart_type", BsColumnDescDef.LBWP_DPART_TYPE, false)).setDefValue(0);//分批工序类型，0:普通批,1:生成子批,2:拆批
        addColumn(new Column("is_retest", BsColumnDescDef.IS_RETEST, false)).setDefValue("n");//是否补测工序
        // is_rnd_wp_type is flagged false but, unlike the neighbouring flags, gets no default
        // value.
        addColumn(new Column("is_rnd_wp_type", BsColumnDescDef.IS_RND_WP_TYPE, false));//是否启用抽检规则
        addColumn(new Column("rnd_wp_type", BsColumnDescDef.RND_WP_TYPE, false)).setDefValue(100);//抽检规则:100:正常;101:放宽;102:加严
        // The sampling ratio is stored as a BigDecimal numerator and denominator. For example,
        // checking 1 piece in 20 is stored as rnd_wp_nu 1 and rnd_wp_de 20. Both start at zero.
        addColumn(new Column("rnd_wp_nu", BsColumnDescDef.RND_WP_NU, false)).setDefValue(BigDecimal.ZERO);//抽检分子
        addColumn(new Column("rnd_wp_de", BsColumnDescDef.RND_WP_DE, false)).setDefValue(BigDecimal.ZERO);//抽检分母
        addColumn(new Column("rnd_ctl_type", BsColumnDescDef.RND_CTL_TYPE, false)).setDefValue(0);//抽检控制类型:0:不控制;1:强卡控
        addColumn(new Column("is_auto_rp", BsColumnDescDef.IS_AUTO_RP, false)).setDefValue("n");//是否触发自动补料
        addColumn(new Column("bat_qc_rnd_type", BsColumnDescDef.BAT_QC_RND_TYPE, false)).setDefValue(1);//抽检工序类型
        addColumn(new Column("wrule_code", BsColumnDescDef.WRULE_CODE));//质量卡控规则编码
        addColumn(new Column("rework_tp_code", BsColumnDescDef.REWORK_TP_CODE));//转入返工路线
        addColumn(new Column("par_wp_grp", BsColumnDescDef.PAR_WP_GRP));//并级区域编码
        addColumn(new Column("par_wp_grp_type", BsColumnDescDef.PAR_WP_GRP_TYPE, false)).setDefValue(0);//并级区域类型
        addColumn(new Column("lbcre_type", BsColumnDescDef.LBCRE_TYPE, false)).setDefValue(10);//生成类型
        addColumn(new Column("new_lbtype_code", BsColumnDescDef.NEW_LBTYPE_CODE));//目标批类型
        // lb_stdqty defaults to BigDecimal.ZERO, so rows inserted without a standard lot quantity
        // hold zero.
        addColumn(new Column("lb_stdqty", BsColumnDescDef.LB_STDQTY, false)).setDefValue(BigDecimal.ZERO);//标准批量
        addColumn(new Column("lbrule_code", BsColumnDescDef.LBRULE_CODE));//系统批号规则编码
        addColumn(new Column("olbrule_code", BsColumnDescDef.OLBRULE_CODE));//外部批号规则编码
        addColumn(new Column("label_temp_code", BsColumnDescDef.LABEL_TEMP_CODE));//标签模板
        addColumn(new Column("is_pspl_fst", BsColumnDescDef.IS_PSPL_FST, false)).setDefValue("n");//授权优先
        addColumn(new Column("remark", BsColumnDescDef.REMARK));//备注

        addIndex(new Index("pk_bs_mo_tpwp_alter", IndexType.PRIMARY_KEY, new String[]{"mo_tpwp_alter_id"}));
        // The index is NON_UNIQUE, so several change rows for the same mo_code, tp_code, tp_seq
        // and org_code can coexist. Reading the history of one step matches on all four columns.
        addIndex(new Index("uk_bs_mo_tpwp_alter", IndexType.NON_UNIQUE, new String[]{"mo_code", "tp_code", "tp_seq", "org_code"}));
    }
}
