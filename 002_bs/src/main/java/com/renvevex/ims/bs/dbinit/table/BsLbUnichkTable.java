/*
 * Declares table bs_lb_unichk, described as the label uniqueness check table, under system code
 * bs: four columns keyed on lb_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLbUnichkTable extends Table {
	public BsLbUnichkTable() {
        super("bs_lb_unichk", "标签唯一性校验表");
        setSystemCode("bs");
        
        this.addColumn((new Column("lb_code", BsColumnDescDef.LB_CODE, false)));
        this.addColumn((new Column("req_doc_code", BsColumnDescDef.REQ_DOC_CODE)));
        this.addColumn((new Column("req_sys_code", BsColumnDescDef.REQ_SYS_CODE)));
        this.addColumn((new Column("remark", BsColumnDescDef.REMARK)));
        // Since lb_code alone is the key, a label code can be recorded once, whatever req_doc_code
        // or req_sys_code comes with it.
        this.addIndex((new Index("pk_bs_lb_unichk", IndexType.PRIMARY_KEY, new String[] { "lb_code" })));
    }
}
