/*
 * Declares table bs_lbele_rep, the header of a label element conversion scheme, under system code
 * bs, with six columns keyed on scheme code plus organisation.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLbeleRepTable extends Table {
	public BsLbeleRepTable() {
        super("bs_lbele_rep", "标签元素转换方案主表");
        setSystemCode("bs");
        
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("lbrep_code", BsColumnDescDef.LBREP_CODE, false));
        this.addColumn(new Column("lbrep_name", BsColumnDescDef.LBREP_NAME, false));
        // lbele_code is a column of the same name as one key column of bs_lbele, and it is left in
        // the two-argument form.
        this.addColumn(new Column("lbele_code", BsColumnDescDef.LBELE_CODE));
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // Scheme code R may exist once per org_code, so (R, X) and (R, Y) are both allowed.
        this.addIndex(new Index("pk_bs_lbrep", IndexType.PRIMARY_KEY, new String[] { "lbrep_code", "org_code" }));
    }
	
	
}
