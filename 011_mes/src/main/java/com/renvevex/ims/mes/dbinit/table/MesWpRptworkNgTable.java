/*
 * Builds the schema metadata for the mes_wp_rptwork_ng table, which shares the wp_rptwork_code
 * column with mes_wp_rptwork; the constructor registers its columns and indexes.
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
 * 生成数据库表sql
 */
@DbMetaData
public class MesWpRptworkNgTable extends Table {
    public MesWpRptworkNgTable() {
        super("mes_wp_rptwork_ng", "无标签工序报工缺陷表");
        setSystemCode("mes");
        // ******************************** 1，字段注册 **********************************
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_rptwork_code", MesColumnDescDef.WP_RPTWORK_CODE, false));
        addColumn(new Column("seq", MesColumnDescDef.SEQ, false));
        addColumn(new Column("ng_item_code", MesColumnDescDef.NG_ITEM_CODE, false));
        // wp_ngqty defaults to zero, so a defect line inserted without a quantity counts as none.
        addColumn(new Column("wp_ngqty", MesColumnDescDef.WP_NGQTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // ********************************* 2，数据库索引注册 ********************************

        addIndex(new Index("pk_mes_wp_rptwork_ng", IndexType.PRIMARY_KEY, new String[]{"wp_rptwork_code", "seq", "org_code"}));
        // The primary key (wp_rptwork_code, seq, org_code) lets one report code hold many defect
        // lines told apart by seq; ng_item_code gets its own lookup index.
        addIndex(new Index("ix_mes_wp_rptwork_ng_1", IndexType.NON_UNIQUE, new String[]{"ng_item_code"}));
    }
}
