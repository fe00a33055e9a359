/*
 * Defines bs_prod_tpwp_attr under system code "bs". Each row holds one attribute for a
 * prod_fixtp_code and tp_seq: its name, description, type, standard, unit, required flag and
 * default, plus the iotdata_table and iotdata_column columns. Rows are keyed by four columns, and
 * four single-column non-unique indexes follow.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsProdTpwpAttrTable extends Table {
    public BsProdTpwpAttrTable(){
        super("bs_prod_tpwp_attr","产品工序工艺自定义参数表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("prod_fixtp_code", BsColumnDescDef.PROD_FIXTP_CODE,false));
        this.addColumn(new Column("tp_seq", BsColumnDescDef.TP_SEQ,false));
        this.addColumn(new Column("tp_attr_code", BsColumnDescDef.TP_ATTR_CODE,false));
        this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE,false));
        this.addColumn(new Column("tp_attr_name", BsColumnDescDef.TP_ATTR_NAME,false));
        this.addColumn(new Column("tp_attr_desc", BsColumnDescDef.TP_ATTR_DESC));
        this.addColumn(new Column("tp_attr_type", BsColumnDescDef.TP_ATTR_TYPE,false));
        this.addColumn(new Column("tp_attr_std", BsColumnDescDef.TP_ATTR_STD));
        this.addColumn(new Column("unit", BsColumnDescDef.UNIT));
        // tp_attr_required defaults to "n", so attributes are optional unless a row says
        // otherwise.
        this.addColumn(new Column("tp_attr_required", BsColumnDescDef.TP_ATTR_REQUIRED,false)).setDefValue("n");
        this.addColumn(new Column("defaut_value", BsColumnDescDef.DEFAUT_VALUE));
        this.addColumn(new Column("iotdata_table", BsColumnDescDef.IOTDATA_TABLE));
        this.addColumn(new Column("iotdata_column", BsColumnDescDef.IOTDATA_COLUMN));
        // attr_src and attr_mode both default to the integer 0 but use the two-argument Column
        // form, so unlike the other defaulted columns here they carry no false flag.
        this.addColumn(new Column("attr_src", BsColumnDescDef.ATTR_SRC)).setDefValue(0);
        this.addColumn(new Column("attr_mode", BsColumnDescDef.ATTR_MODE)).setDefValue(0);
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // The four-part key lets one prod_fixtp_code and tp_seq hold many attributes, each
        // tp_attr_code appearing once per org_code.
        this.addIndex(new Index("pk_bs_prod_tpwp_attr",IndexType.PRIMARY_KEY,"prod_fixtp_code","tp_seq","tp_attr_code","org_code"));
        this.addIndex(new Index("ix_bs_prod_tpwp_attr_1",IndexType.NON_UNIQUE," wp_code"));
        // tp_attr_code and tp_seq sit after prod_fixtp_code in the primary key, so queries
        // filtering on either alone need these separate indexes.
        this.addIndex(new Index("ix_bs_prod_tpwp_attr_2",IndexType.NON_UNIQUE,"tp_attr_code"));
        this.addIndex(new Index("ix_bs_prod_tpwp_attr_3",IndexType.NON_UNIQUE,"tp_attr_name"));
        this.addIndex(new Index("ix_bs_prod_tpwp_attr_4",IndexType.NON_UNIQUE,"tp_seq"));
    }
}
