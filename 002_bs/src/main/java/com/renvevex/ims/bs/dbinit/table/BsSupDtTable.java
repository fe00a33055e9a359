/*
 * Defines bs_sup_dt, which holds contact details for suppliers. The constructor registers the
 * table with system code bs and adds the supplier code, a sequence number, five optional contact
 * columns, a validity flag and a remark. The key on supplier code plus sequence lets each supplier
 * hold several contact rows.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * <p>供应商联系明细表 </p>
 *
 */
@DbMetaData
public class BsSupDtTable extends Table {

    public BsSupDtTable(){
        super("bs_sup_dt","供应商联系明细表");
        super.setSystemCode("bs");

        /**
         * 供应商
         */
        Column column_sup_code = new Column("sup_code", BsColumnDescDef.SUP_CODE,false);
        // The table has no org_code column, so contact rows belong to the supplier alone.
        super.addColumn(column_sup_code);
        /**
         * 序列号
         */
        Column column_seq = new Column("seq", BsColumnDescDef.SEQ,false);
        // seq numbers contacts within one supplier. SUP1 may have seq 1 and 2, and SUP2 may also
        // have seq 1.
        super.addColumn(column_seq);
        /**
         * 联系人
         */
        Column column_contacts_user = new Column("contacts_user", BsColumnDescDef.CONTACTS_USER);
        // The five contact columns all use the two-argument constructor and have no default.
        super.addColumn(column_contacts_user);
        /**
         * 联系人电话
         */
        Column column_contacts_phone = new Column("contacts_phone", BsColumnDescDef.CONTACTS_PHONE);
        super.addColumn(column_contacts_phone);
        /**
         * 联系传真
         */
        Column column_contacts_fax = new Column("contacts_fax", BsColumnDescDef.CONTACTS_FAX);
        super.addColumn(column_contacts_fax);
        /**
         * 联系人邮箱
         */
        Column column_contacts_email = new Column("contacts_email", BsColumnDescDef.CONTACTS_EMAIL);
        super.addColumn(column_contacts_email);
        /**
         * 联系人地址
         */
        Column column_contacts_addr = new Column("contacts_addr", BsColumnDescDef.CONTACTS_ADDR);
        super.addColumn(column_contacts_addr);
        /**
         * 是否有效
         */
        Column column_is_valid = new Column("is_valid", BsColumnDescDef.IS_VALID,false);
        column_is_valid.setDefValue("y");
        // is_valid defaults to "y".
        super.addColumn(column_is_valid);
        /**
         * 备注
         */
        Column column_remark = new Column("remark", BsColumnDescDef.REMARK);
        super.addColumn(column_remark);

        //索引
        Index index_bs_sup_dt = new Index("pk_bs_sup_dt", IndexType.PRIMARY_KEY, new String[]{"sup_code","seq"});
        // The key is (sup_code, seq), so a repeated seq for the same supplier is rejected.
        super.addIndex(index_bs_sup_dt);
    }

}
