/*
 * Describes the mes_pgm_grp_mtrlloc table with system code mes. Its constructor adds twenty-two
 * columns: first org_code and pgm_grp_code, then the same columns mes_pgm_dt declares from pgm_id
 * through fed_desc, in the same order, then the group result and description columns, then remark.
 * Three indexes follow, and the non-unique ones on mtrl_code and dev_code match those of
 * mes_pgm_dt.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

/**
 * 程序组合验证排位表Table对象

 */
@DbMetaData
public class MesPgmGrpMtrllocTable extends Table {
    public MesPgmGrpMtrllocTable() {
        super("mes_pgm_grp_mtrlloc", "程序组合验证排位表");
        setSystemCode("mes");

        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("pgm_grp_code", MesColumnDescDef.PGM_GRP_CODE, false));
        addColumn(new Column("pgm_id", MesColumnDescDef.PGM_ID, false));
        addColumn(new Column("seq", MesColumnDescDef.SEQ, false));
        addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));
        addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE, false)).setDefValue("-");
        addColumn(new Column("sub_code", MesColumnDescDef.SUB_CODE, false)).setDefValue("-");
        addColumn(new Column("pos_code", MesColumnDescDef.POS_CODE, false)).setDefValue("-");
        addColumn(new Column("mtrl_code", MesColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("point_loc", MesColumnDescDef.POINT_LOC));
        addColumn(new Column("dosage", MesColumnDescDef.DOSAGE, false)).setDefValue(BigDecimal.ZERO);
        // Unlike in mes_pgm_dt, pos_type here takes its description from MesColumnDescDef; the
        // default is still the integer 0.
        addColumn(new Column("pos_type", MesColumnDescDef.POS_TYPE, false)).setDefValue(0);
        addColumn(new Column("pole_value", MesColumnDescDef.POLE_VALUE));
        addColumn(new Column("verb_code", MesColumnDescDef.VERB_CODE));
        addColumn(new Column("x_point", MesColumnDescDef.X_POINT, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("y_point", MesColumnDescDef.Y_POINT, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("r_point", MesColumnDescDef.R_POINT, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("is_skip", MesColumnDescDef.IS_SKIP, false)).setDefValue("n");
        addColumn(new Column("fed_desc", MesColumnDescDef.FED_DESC));
        // pgm_grp_result is given the integer default 0, while pgm_grp_desc, added next, is given
        // no default.
        addColumn(new Column("pgm_grp_result", MesColumnDescDef.PGM_GRP_RESULT, false)).setDefValue(0);
        addColumn(new Column("pgm_grp_desc", MesColumnDescDef.PGM_GRP_DESC));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // The key adds pgm_grp_code and org_code to the pgm_id plus seq pair of mes_pgm_dt, so the
        // same program line (P1, 3) can be stored once for each group and organization.
        addIndex(new Index("pk_mes_pgm_grp_mtrlloc", IndexType.PRIMARY_KEY, new String[]{"pgm_grp_code", "pgm_id", "seq", "org_code"}));
        addIndex(new Index("ix_mes_pgm_grp_mtrlloc_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
        addIndex(new Index("ix_mes_pgm_grp_mtrlloc_2", IndexType.NON_UNIQUE, new String[]{"dev_code"}));
    }
}
