/*
 * Declares mes_mo_sdcl, described as the main table of online batch inspection submissions, for
 * the mes system. Its primary key pair, sdcl_code with org_code, also appears inside the
 * three-column keys of mes_mo_sdcl_lb, mes_mo_sdcl_flb and mes_mo_sdcl_flb_mas, which add lb_code.
 * Partitioning is by month on created_date with cycle value 3.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesMoSdclTable extends Table {

    public MesMoSdclTable() {
        super("mes_mo_sdcl", "在线批次送检单主表");

        setSystemCode("mes");

        // org_code is registered before the code column here, the reverse of the order used in the
        // detail tables.
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        addColumn(new Column("sdcl_code", MesColumnDescDef.SDCL_CODE,false));
        addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE,false));
        addColumn(new Column("sd_mo_tpwp_id", MesColumnDescDef.SD_MO_TPWP_ID,false));
        addColumn(new Column("sd_cl_user", MesColumnDescDef.SD_CL_USER,false));
        addColumn(new Column("sd_cl_date", MesColumnDescDef.SD_CL_DATE,false));
        addColumn(new Column("lb_qty", MesColumnDescDef.LB_QTY,false));
        // sdcl_stat and cl_lev_type default to 1, while cl_rs and mrb_rs default to 0 even though
        // they use the two-argument constructor.
        addColumn(new Column("sdcl_stat", MesColumnDescDef.SDCL_STAT,false)).setDefValue(1);
        addColumn(new Column("qc_mo_tpwp_id", MesColumnDescDef.QC_MO_TPWP_ID,false));
        addColumn(new Column("cl_lev_type", BsColumnDescDef.CL_LEV_TYPE,false)).setDefValue(1);
        // cl_code, mrb_code and the ck_cl_ user and date columns are built without false, unlike
        // the sd_ submission columns above.
        addColumn(new Column("cl_code", MesColumnDescDef.CL_CODE));
        addColumn(new Column("cl_rs", MesColumnDescDef.CL_RS)).setDefValue(0);
        addColumn(new Column("mrb_code", MesColumnDescDef.MRB_CODE));
        addColumn(new Column("mrb_rs", MesColumnDescDef.MRB_RS)).setDefValue(0);
        addColumn(new Column("ck_cl_user", MesColumnDescDef.CK_CL_USER));
        addColumn(new Column("ck_cl_date", MesColumnDescDef.CK_CL_DATE));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(3);

        // The key lists sdcl_code before org_code; for example, two rows with the same sdcl_code
        // are allowed only under different org_code values.
        addIndex(new Index("pk_mes_mo_sdcl", IndexType.PRIMARY_KEY,new String[]{"sdcl_code","org_code"}));
        addIndex(new Index("ix_mes_mo_sdcl_1", IndexType.NON_UNIQUE,new String[]{"mo_code"}));
        addIndex(new Index("ix_mes_mo_sdcl_2",IndexType.NON_UNIQUE,new String[]{"cl_code"}));
    }

}
