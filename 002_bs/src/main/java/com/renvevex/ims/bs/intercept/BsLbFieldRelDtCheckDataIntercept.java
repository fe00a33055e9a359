/*
 * Serves the bs_lb_field_rel_dt_to_id_qrcode model. Rows are keyed by lb_field_type_code and
 * field_name and read together with the field's localized message text. When bit 512 is set, check
 * derives field_type from the cached column type of field_name and writes it into data_row.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsLbFieldRelDtCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	private CheckHelper checkHelper;
	
	@Autowired
	private ModelCacheHelper modelCacheHelper;
	
	@Override
	public String getModelCode() {
		return "bs_lb_field_rel_dt_to_id_qrcode";
	}

	@Override
	public String[] getKeyColumns(DataRow params) {
		// These two keys match the named parameters in the getSql where clause.
		String[] keyColumns = new String[] {
				"lb_field_type_code","field_name"
		};
		return keyColumns;
	
	}
	@Override
	public String getSql(DataRow params) {
		// The left join keeps a field that has no message in the current locale, and
		// field_msg_value is then null. :current_locale_code must be present in params.
		return "select bs_lb_field_rel_dt.*,\n"
				+ "ims_message.msg_value as field_msg_value\n"
				+ "from bs_lb_field_rel_dt\n"
				+ "left join ims_message on bs_lb_field_rel_dt.field_msg_key = ims_message.msg_key\n"
				+ "and ims_message.locale_code =:current_locale_code\n"
				+ "where bs_lb_field_rel_dt.lb_field_type_code=:lb_field_type_code \n"
				+ "and bs_lb_field_rel_dt.field_name=:field_name \n";
		}

	@Override
	public void check(DataRow params, DataRow data_row) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

		// 按字段的列类型设置字段类型：1 文本，2 数值，3 日期
		if (CoreUtils.bitIsSet(checkType, 512L) ) {
			// Stays null when the column is not cached or its type is none of STRING, MEMO,
			// NUMERIC or DATE. For example, a MEMO column gives 1 and a NUMERIC column gives 2.
			Object fieldType=null;
			// A null row or an empty field_name leaves data_row untouched.
			if(data_row != null && data_row.existsAndNotEmpty("field_name")) {
				ModelColumnDto dto = modelCacheHelper.getColumn(data_row.getString("field_name"));
				if(dto != null) {
					String type = dto.getColumnType().getDesc();
					if(ColumnType.STRING.getDesc().equals(type) || ColumnType.MEMO.getDesc().equals(type)) {
						fieldType=1;
					}
					if(ColumnType.NUMERIC.getDesc().equals(type)) {
						fieldType=2;
					}
					if(ColumnType.DATE.getDesc().equals(type)) {
						fieldType=3;
					}
				}
				// Writes into the row passed in, even when the value is null, so callers reading
				// data_row after check see field_type.
				data_row.setObject("field_type", fieldType);
			}
		}

	}
	

}
