/*
 * Maps each check_type bit from 512 upward to one expected label_temp_type and passes the row to
 * checkHelper.checkStat. Nothing runs when data_row is null. Unlike the label rule check, there is
 * no test that label_temp_type exists before checkStat is called. Several bits may be set at once,
 * and each set bit makes its own checkStat call in the order written.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigInteger;

import org.springframework.beans.factory.annotation.Autowired;

public class BsLabelTempCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	protected CheckHelper checkHelper;

	@Override
	public String getModelCode() {
		return "bs_label_temp";
	}
	
	@Override
	public void check(DataRow params, DataRow data_row) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// Bits double from 512 to 65536 and map to types 1 to 8. For example, 8192 expects type 5.
		if (data_row != null && CoreUtils.bitIsSet(checkType, 512L)) {
			checkHelper.checkStat(data_row, "label_temp_code", "label_temp_type", 1);
		}
		if (data_row != null && CoreUtils.bitIsSet(checkType, 1024L)) {
			checkHelper.checkStat(data_row, "label_temp_code", "label_temp_type", 2);
		}
		if (data_row != null && CoreUtils.bitIsSet(checkType, 2048L)) {
			checkHelper.checkStat(data_row, "label_temp_code", "label_temp_type", 3);
		}
		if (data_row != null && CoreUtils.bitIsSet(checkType, 4096L)) {
			checkHelper.checkStat(data_row, "label_temp_code", "label_temp_type", 4);
		}
		if (data_row != null && CoreUtils.bitIsSet(checkType, 8192L)) {
			checkHelper.checkStat(data_row, "label_temp_code", "label_temp_type", 5);
		}
		if (data_row != null && CoreUtils.bitIsSet(checkType, 16384L)) {
			checkHelper.checkStat(data_row, "label_temp_code", "label_temp_type", 6);
		}
		if (data_row != null && CoreUtils.bitIsSet(checkType, 32768L)) {
			checkHelper.checkStat(data_row, "label_temp_code", "label_temp_type", 7);
		}
		if (data_row != null && CoreUtils.bitIsSet(checkType, 65536L)) {
			checkHelper.checkStat(data_row, "label_temp_code", "label_temp_type", 8);
		}
		// The two highest bits map as 131072 to type 10 and 262144 to type 9.
		if (data_row != null && CoreUtils.bitIsSet(checkType, 131072L)) {
			checkHelper.checkStat(data_row, "label_temp_code", "label_temp_type", 10);
		}
		if (data_row != null && CoreUtils.bitIsSet(checkType, 262144L)) {
			checkHelper.checkStat(data_row, "label_temp_code", "label_temp_type", 9);
		}
		
	}
}
