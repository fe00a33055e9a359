/*
 * Defines the bs_dn_loc table for system code bs, the master list of delivery appointment
 * locations per organization. Each location has a code, a name and location text, all added with
 * false as their third argument, plus is_valid defaulting to "y" and a remark. The key dn_loc_code
 * plus org_code lets each organization assign location codes independently.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 送货预约地点主表.
 */
@DbMetaData
public class BsDnLocTable extends Table {

    /**
     * constructor method.
     */
    public BsDnLocTable() {
        // Only the primary key is indexed, so searches by location name have no supporting index
        // on this table.
        super("bs_dn_loc", "送货预约地点主表");     
        // 所属系统标识
        this.setSystemCode("bs");
        
        // 组织代码
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        // 送货地点代码
        this.addColumn(new Column("dn_loc_code", BsColumnDescDef.DN_LOC_CODE, false));
        // 送货地点名称
        this.addColumn(new Column("dn_loc_name", BsColumnDescDef.DN_LOC_NAME, false));
        // 送货地点
        this.addColumn(new Column("dn_loc", BsColumnDescDef.DN_LOC, false));
        // 是否有效
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        // 备注
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        
        // 索引：pk_...  主键索引
        this.addIndex(new Index("pk_bs_dn_loc", IndexType.PRIMARY_KEY, new String[] {"dn_loc_code", "org_code"}));
        
    }

}
