/*
 * Declares the bs_id_qrcode table for system code bs. Its first eight columns describe a rule:
 * code, name, type, class, data, preset flag, validity flag and remark. The nine bs_id_qrcode_*
 * columns that follow are all chained with setStore(false). Only qrcode_code forms the primary
 * key, and there are no other indexes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 标签二维码规则表
 */
@DbMetaData
public class BsIdQrcodeTable extends Table {

	public BsIdQrcodeTable() {
		super("bs_id_qrcode", "标签二维码规则表");
		super.setSystemCode("bs");
		
		addColumn(new Column("qrcode_code", BsColumnDescDef.QRCODE_CODE, false));
		addColumn(new Column("qrcode_name", BsColumnDescDef.QRCODE_NAME, false));
		// qrcode_type and qrcode_class below both default to the integer 1.
		addColumn(new Column("qrcode_type", BsColumnDescDef.QRCODE_TYPE, false)).setDefValue(1);
		addColumn(new Column("qrcode_class", BsColumnDescDef.QRCODE_CLASS, false)).setDefValue(1);
		addColumn(new Column("qrcode_data", BsColumnDescDef.QRCODE_DATA, false));
		addColumn(new Column("is_preset", BsColumnDescDef.IS_PRESET)).setDefValue("n");
		// is_valid takes the false third argument but gets no "y" default, unlike every other
		// is_valid in this package.
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// From here to the last column, each of the nine is flagged with setStore(false) instead
		// of a default, and none of them appears in any index.
		addColumn(new Column("bs_id_qrcode_field_name", BsColumnDescDef.BS_ID_QRCODE_FIELD_NAME)).setStore(false);
		addColumn(new Column("bs_id_qrcode_field_msg_value", BsColumnDescDef.BS_ID_QRCODE_FIELD_MSG_VALUE)).setStore(false);
		addColumn(new Column("bs_id_qrcode_sort_str", BsColumnDescDef.BS_ID_QRCODE_SORT_STR)).setStore(false);
		addColumn(new Column("bs_id_qrcode_field_rel", BsColumnDescDef.BS_ID_QRCODE_FIELD_REL)).setStore(false);
		addColumn(new Column("bs_id_qrcode_dtype_rel", BsColumnDescDef.BS_ID_QRCODE_DTYPE_REL)).setStore(false);
		addColumn(new Column("bs_id_qrcode_split_rel", BsColumnDescDef.BS_ID_QRCODE_SPLIT_REL)).setStore(false);
		addColumn(new Column("bs_id_qrcode_date_rel", BsColumnDescDef.BS_ID_QRCODE_DATE_REL)).setStore(false);
		addColumn(new Column("bs_id_qrcode_is_crt_lpn", BsColumnDescDef.BS_ID_QRCODE_IS_CRT_LPN)).setStore(false);
		addColumn(new Column("bs_id_qrcode_rel_key", BsColumnDescDef.BS_ID_QRCODE_REL_KEY)).setStore(false);

		addIndex(new Index("pk_bs_id_qrcode", IndexType.PRIMARY_KEY, new String[]{"qrcode_code"}));
	}
}
