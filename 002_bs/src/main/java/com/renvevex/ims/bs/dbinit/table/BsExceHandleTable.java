/*
 * Declares the bs_exce_handle table of the bs system. It registers the stored columns, three
 * counting columns flagged setStore(false), a primary key on exce_hand_inc alone and two
 * non-unique indexes, all in the inherited Table state. Because doc_code and exce_code are indexed
 * only non-uniquely, many handle rows can share one document code or one exception code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 描述：异常表
 */
@DbMetaData
public class BsExceHandleTable extends Table {
    public BsExceHandleTable(){
        super("bs_exce_handle","异常表");
        //系统编码
        this.setSystemCode("bs");
        //列
        this.addColumn(new Column("exce_hand_inc", BsColumnDescDef.EXCE_HAND_INC,false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
        this.addColumn(new Column("doc_code", BsColumnDescDef.DOC_CODE));
        this.addColumn(new Column("exce_code", BsColumnDescDef.EXCE_CODE,false));
        this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
        this.addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
        this.addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE));
        this.addColumn(new Column("sub_code", BsColumnDescDef.SUB_CODE));
        this.addColumn(new Column("pos_code", BsColumnDescDef.POS_CODE));
        this.addColumn(new Column("exce_hand_value", BsColumnDescDef.EXCE_HAND_VALUE));
        this.addColumn(new Column("exce_hand_stat", BsColumnDescDef.EXCE_HAND_STAT,false));
        this.addColumn(new Column("exce_hand_cause", BsColumnDescDef.EXCE_HAND_CAUSE));
        this.addColumn(new Column("exce_hand_method", BsColumnDescDef.EXCE_HAND_METHOD));
        this.addColumn(new Column("exce_hand_cmp_date", BsColumnDescDef.EXCE_HAND_CMP_DATE));
        this.addColumn(new Column("exce_hand_user", BsColumnDescDef.EXCE_HAND_USER));
        this.addColumn(new Column("exce_info", BsColumnDescDef.EXCE_INFO));
        this.addColumn(new Column("lpn_id", BsColumnDescDef.LPN_ID));
        this.addColumn(new Column("lpn", BsColumnDescDef.LPN));
        this.addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE));
        // is_auto_handle defaults to the string "n" and sits next to auto_handle_date.
        // is_create_queue below follows the same pattern with create_queue_date.
        this.addColumn(new Column("is_auto_handle", BsColumnDescDef.IS_AUTO_HANDLE)).setDefValue("n");
        this.addColumn(new Column("auto_handle_date", BsColumnDescDef.AUTO_HANDLE_DATE));
        // exce_src is passed false and defaults to the integer 0, so rows that leave it out get 0.
        this.addColumn(new Column("exce_src", BsColumnDescDef.EXCE_SRC,false)).setDefValue(0);
        this.addColumn(new Column("stop_ibox_codes", BsColumnDescDef.STOP_IBOX_CODES));
        this.addColumn(new Column("is_create_queue", BsColumnDescDef.IS_CREATE_QUEUE)).setDefValue("n");
        this.addColumn(new Column("create_queue_date", BsColumnDescDef.CREATE_QUEUE_DATE));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));


        // These three counting columns are declared last, after every stored column.
        this.addColumn(new Column("exce_count", BsColumnDescDef.EXCE_COUNT)).setStore(false);//不入库字段
        this.addColumn(new Column("exce_qty", BsColumnDescDef.EXCE_QTY)).setStore(false);//不入库字段
        this.addColumn(new Column("deal_qty", BsColumnDescDef.DEAL_QTY)).setStore(false);//不入库字段

        //索引
        this.addIndex(new Index("pk_bs_exce_handle", IndexType.PRIMARY_KEY,new String[]{"exce_hand_inc"}));
        // Lookups by doc_code and by exce_code each get their own single-column index. doc_code is
        // added without false, while exce_code is passed false.
        this.addIndex(new Index("ix_bs_exce_handle_1", IndexType.NON_UNIQUE,new String[]{"doc_code"}));
        this.addIndex(new Index("ix_bs_exce_handle_2", IndexType.NON_UNIQUE,new String[]{"exce_code"}));

    }
}
