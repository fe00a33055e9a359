/*
 * Declares bs_mo_tf_mtrl, the work order changeover material table. Unlike the other tables here,
 * which key on mo_code and org_code, it keys on the single column bs_mo_tf_mtrl_id, so one work
 * order can have many rows. Each row names a material, its place through wp_code to pos_code,
 * three quantities, and a second set of place columns ending in _t. Non-unique indexes on mo_code,
 * mo_code_t and tf_code let rows be found by any of those values.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsMoTfMtrlTable extends Table {

    public BsMoTfMtrlTable() {
        super("bs_mo_tf_mtrl", "工单转产物料表");
        setSystemCode("bs");

        // bs_mo_tf_mtrl_id is the only primary key column. org_code appears in no index, so rows
        // sharing mo_code across org_code values are told apart only by the id.
        addColumn(new Column("bs_mo_tf_mtrl_id", BsColumnDescDef.BS_MO_TF_MTRL_ID, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("mn_inc", BsColumnDescDef.MN_INC, false));
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
        addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE));
        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE));
        addColumn(new Column("sub_code", BsColumnDescDef.SUB_CODE));
        addColumn(new Column("pos_code", BsColumnDescDef.POS_CODE));
        // pos_type and lpn_mp_stat default to integer 0, while lpn_id passes false with no
        // default.
        addColumn(new Column("pos_type", BsColumnDescDef.POS_TYPE, false)).setDefValue(0);
        addColumn(new Column("lpn_mp_stat", BsColumnDescDef.LPN_MP_STAT, false)).setDefValue(0);
        addColumn(new Column("lpn_id", BsColumnDescDef.LPN_ID, false));
        addColumn(new Column("lpn", BsColumnDescDef.LPN));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("main_code", BsColumnDescDef.MAIN_CODE, false));
        // is_main passes false with no default, unlike is_auto_bind and is_check_qty further down,
        // which default to "n".
        addColumn(new Column("is_main", BsColumnDescDef.IS_MAIN, false));
        addColumn(new Column("tf_code", BsColumnDescDef.TF_CODE));
        // tf_m_stat defaults to 0 even though it uses the two-argument constructor, while tf_code
        // above it gets no default.
        addColumn(new Column("tf_m_stat", BsColumnDescDef.TF_M_STAT)).setDefValue(0);
        // used_qty, loss_qty and remain_qty each pass false and default to BigDecimal.ZERO.
        addColumn(new Column("used_qty", BsColumnDescDef.USED_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("loss_qty", BsColumnDescDef.LOSS_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remain_qty", BsColumnDescDef.REMAIN_QTY, false)).setDefValue(BigDecimal.ZERO);
        // Each column from mo_code_t to main_code_t matches by name a column above: mo_code,
        // wp_code, wu_code, pl_code, dev_code, sub_code, pos_code and main_code. These _t columns
        // use the two-argument constructor even where their partner passes false.
        addColumn(new Column("mo_code_t", BsColumnDescDef.MO_CODE_T));
        addColumn(new Column("wp_code_t", BsColumnDescDef.WP_CODE_T));
        addColumn(new Column("wu_code_t", BsColumnDescDef.WU_CODE_T));
        addColumn(new Column("pl_code_t", BsColumnDescDef.PL_CODE_T));
        addColumn(new Column("dev_code_t", BsColumnDescDef.DEV_CODE_T));
        addColumn(new Column("sub_code_t", BsColumnDescDef.SUB_CODE_T));
        addColumn(new Column("pos_code_t", BsColumnDescDef.POS_CODE_T));
        addColumn(new Column("main_code_t", BsColumnDescDef.MAIN_CODE_T));
        // mp_stat_t has no same-named partner column and is the only _t column that passes false
        // and defaults to 0.
        addColumn(new Column("mp_stat_t", BsColumnDescDef.MP_STAT_T, false)).setDefValue(0);
        addColumn(new Column("is_auto_bind", BsColumnDescDef.IS_AUTO_BIND, false)).setDefValue("n");
        addColumn(new Column("is_check_qty", BsColumnDescDef.IS_CHECK_QTY, false)).setDefValue("n");
        addColumn(new Column("check_cause", BsColumnDescDef.CHECK_CAUSE));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));


        // bs_pos_type_t and to_pos_type_t are the only columns in this table marked
        // setStore(false).
        addColumn(new Column("bs_pos_type_t", BsColumnDescDef.BS_POS_TYPE_T)).setStore(false);
        addColumn(new Column("to_pos_type_t", BsColumnDescDef.TO_POS_TYPE_T)).setStore(false);

        // Because the key is the id alone, inserting the same mo_code, mtrl_code and lpn_id
        // combination twice does not violate any key here.
        addIndex(new Index("pk_bs_mo_tf_mtrl", IndexType.PRIMARY_KEY, "bs_mo_tf_mtrl_id"));
        addIndex(new Index("ix_bs_mo_tf_mtrl_1", IndexType.NON_UNIQUE, "mo_code"));
        // mo_code_t gets its own index alongside mo_code, so rows can be looked up by either
        // column.
        addIndex(new Index("ix_bs_mo_tf_mtrl_2", IndexType.NON_UNIQUE, "mo_code_t"));
        addIndex(new Index("ix_bs_mo_tf_mtrl_3", IndexType.NON_UNIQUE, "tf_code"));
    }
}
