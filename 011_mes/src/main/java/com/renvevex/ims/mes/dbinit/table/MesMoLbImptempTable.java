/*
 * Declares mes_mo_lb_imptemp, described as a temporary table for work order label imports, with
 * just two columns under system mes and no partitioning or secondary indexes.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesMoLbImptempTable extends Table {

    public MesMoLbImptempTable() {
        super("mes_mo_lb_imptemp", "工单标签导入临时表");

        //设置所属系统编码
        this.setSystemCode("mes");

        //PK LB_IMPID 导入ID
        this.addColumn(new Column("lb_impid", MesColumnDescDef.LB_IMPID, false));

        //PK LB_CODE 母板号
        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));

        // The key is composite on lb_impid, then lb_code. One import id can therefore hold many
        // label codes, but each code at most once per import.
        this.addIndex(new Index("pk_mes_mo_lb_imptemp", IndexType.PRIMARY_KEY, "lb_impid", "lb_code"));
    }

}
