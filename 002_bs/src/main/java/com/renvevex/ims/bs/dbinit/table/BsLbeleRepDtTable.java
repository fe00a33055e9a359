/*
 * Declares table bs_lbele_rep_dt, the detail lines of a label element conversion scheme, under
 * system code bs. Each row is one numbered step (seq) of the scheme named by lbrep_code within an
 * org_code, and its key extends the (lbrep_code, org_code) key of bs_lbele_rep by seq.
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
public class BsLbeleRepDtTable extends Table {
	public BsLbeleRepDtTable() {
        super("bs_lbele_rep_dt", "标签元素转换方案明细表");
        setSystemCode("bs");
        
    
        this.addColumn((new Column("org_code", BsColumnDescDef.ORG_CODE, false)));
        this.addColumn((new Column("lbrep_code", BsColumnDescDef.LBREP_CODE, false)));
        this.addColumn((new Column("seq", BsColumnDescDef.SEQ, false)));
        // rep_ord defaults to the integer 0, while rep_bpos and rep_rag below default to
        // BigDecimal.ZERO, so all three numeric columns start at zero when an insert omits them.
        this.addColumn((new Column("rep_ord", BsColumnDescDef.REP_ORD, false))).setDefValue(0);
        this.addColumn((new Column("rep_bpos", BsColumnDescDef.REP_BPOS, false))).setDefValue(BigDecimal.ZERO);
        this.addColumn((new Column("rep_rag", BsColumnDescDef.REP_RAG, false))).setDefValue(BigDecimal.ZERO);
        this.addColumn((new Column("ele_char", BsColumnDescDef.ELE_CHAR)));
        this.addColumn((new Column("rep_ele_char", BsColumnDescDef.REP_ELE_CHAR, false)));
        this.addColumn((new Column("remark", BsColumnDescDef.REMARK)));
        // Key order is lbrep_code, seq, org_code, so scheme R may hold steps 1 and 2 in org X and
        // another step 1 in org Y.
        this.addIndex((new Index("pk_bs_lbele_rep_dt", IndexType.PRIMARY_KEY, new String[] { "lbrep_code", "seq", "org_code" })));
    }
}
