/*
 * Declares table bs_lbrule_dt, described as the label coding rule detail table, under system code
 * bs. Each row is one segment (seq) of a rule identified by lbrule_code within org_code, with
 * lbele_type choosing the kind of segment. Most columns describe how a segment is built: a fixed
 * value, a serial number with length, fill, start and interval, date parts with their delete
 * characters, or an element code with cut and conversion settings. Separate non-unique indexes on
 * lbele_code and lbrep_code serve lookups from those element and conversion tables.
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
public class BsLbruleDtTable extends Table {
	public BsLbruleDtTable() {
        super("bs_lbrule_dt", "标签编码规则明细表");
        setSystemCode("bs");
        
        this.addColumn((new Column("org_code", BsColumnDescDef.ORG_CODE, false)));
        this.addColumn((new Column("lbrule_code", BsColumnDescDef.LBRULE_CODE, false)));
        this.addColumn((new Column("seq", BsColumnDescDef.SEQ, false)));
        this.addColumn((new Column("lbele_type", BsColumnDescDef.LBELE_TYPE, false)));
        this.addColumn((new Column("fixele_value", BsColumnDescDef.FIXELE_VALUE)));
        // The sno_ columns hold serial number settings; only sno_interval passes false as the
        // third argument and carries a default.
        this.addColumn((new Column("sno_len", BsColumnDescDef.SNO_LEN)));
        this.addColumn((new Column("sno_stm", BsColumnDescDef.SNO_STM)));
        this.addColumn((new Column("sno_stm_delchar", BsColumnDescDef.SNO_STM_DELCHAR)));
        // sno_fill_char defaults to BigDecimal.ZERO, a numeric default on the fill column.
        this.addColumn((new Column("sno_fill_char", BsColumnDescDef.SNO_FILL_CHAR))).setDefValue(BigDecimal.ZERO);
        this.addColumn((new Column("sno_svalue", BsColumnDescDef.SNO_SVALUE)));
        // sno_interval defaults to BigDecimal.ONE, so an omitted interval yields a step of 1, e.g.
        // start 1 then 2, 3.
        this.addColumn((new Column("sno_interval", BsColumnDescDef.SNO_INTERVAL, false))).setDefValue(BigDecimal.ONE);
        // date_formt is followed by four date part groups, each a value column paired with a
        // _delchar column: year, month, day and week in that order.
        this.addColumn((new Column("date_formt", BsColumnDescDef.DATE_FORMT)));
        this.addColumn((new Column("date_ystm", BsColumnDescDef.DATE_YSTM)));
        this.addColumn((new Column("date_ystm_delchar", BsColumnDescDef.DATE_YSTM_DELCHAR)));
        this.addColumn((new Column("date_mstm", BsColumnDescDef.DATE_MSTM)));
        this.addColumn((new Column("date_mstm_delchar", BsColumnDescDef.DATE_MSTM_DELCHAR)));
        this.addColumn((new Column("date_dstm", BsColumnDescDef.DATE_DSTM)));
        this.addColumn((new Column("date_dstm_delchar", BsColumnDescDef.DATE_DSTM_DELCHAR)));
        this.addColumn((new Column("date_wstm", BsColumnDescDef.DATE_WSTM)));
        this.addColumn((new Column("date_wstm_delchar", BsColumnDescDef.DATE_WSTM_DELCHAR)));
        this.addColumn((new Column("lbele_code", BsColumnDescDef.LBELE_CODE)));
        this.addColumn((new Column("preview_val", BsColumnDescDef.PREVIEW_VAL)));
        // is_sno_sep is the only column in the document built with true as the third argument, and
        // it defaults to y.
        this.addColumn((new Column("is_sno_sep", BsColumnDescDef.IS_SNO_SEP, true))).setDefValue("y");
        // cut_ord defaults to Integer 0, while cut_bpos and cut_rag after it have no default.
        this.addColumn((new Column("cut_ord", BsColumnDescDef.CUT_ORD))).setDefValue(Integer.valueOf(0));
        this.addColumn((new Column("cut_bpos", BsColumnDescDef.CUT_BPOS)));
        this.addColumn((new Column("cut_rag", BsColumnDescDef.CUT_RAG)));
        // lbrep_code has the same name as a key column of bs_lbele_rep and is covered by
        // ix_bs_lbrule_dt_2 below.
        this.addColumn((new Column("lbrep_code", BsColumnDescDef.LBREP_CODE)));

        // pre_split and next_split are added after the conversion code, followed by five _str
        // columns that pair with the serial and date columns.
        this.addColumn((new Column("pre_split", BsColumnDescDef.PRE_SPLIT)));
        this.addColumn((new Column("next_split", BsColumnDescDef.NEXT_SPLIT)));
        this.addColumn((new Column("sno_stm_str", BsColumnDescDef.SNO_STM_STR)));
        this.addColumn((new Column("date_ystm_str", BsColumnDescDef.DATE_YSTM_STR)));
        this.addColumn((new Column("date_mstm_str", BsColumnDescDef.DATE_MSTM_STR)));
        this.addColumn((new Column("date_dstm_str", BsColumnDescDef.DATE_DSTM_STR)));
        this.addColumn((new Column("date_wstm_str", BsColumnDescDef.DATE_WSTM_STR)));
        
        this.addColumn((new Column("remark", BsColumnDescDef.REMARK)));
        // Key order is lbrule_code, seq, org_code; e.g. rule L may have segments 1, 2, 3 in org X
        // and its own segment 1 in org Y.
        this.addIndex((new Index("pk_bs_lbrule_dt", IndexType.PRIMARY_KEY, new String[] { "lbrule_code", "seq", "org_code" })));
        this.addIndex((new Index("ix_bs_lbrule_dt_1", IndexType.NON_UNIQUE, new String[] { "lbele_code" })));
        this.addIndex((new Index("ix_bs_lbrule_dt_2", IndexType.NON_UNIQUE, new String[] { "lbrep_code" })));
    }
}
