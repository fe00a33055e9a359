/*
 * Resets the status of shelf storage locations in bs_storeloc and logs each change, handling one
 * location row per transactional call. clearExceptionSingle always sets swh_loc_stat to 1 and
 * clears swh_errmsg. initStorelocSingle does the same only when the status is 2, then posts the
 * location's LPN through the put-out service.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.putoutmanage.WmsPutOutByLpnService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsInductShelfCommonService extends BaseService {
	@Autowired
	private ColumnMapHelper			columnMapHelper;

	@Autowired
	private WmsSwhDevApiService		wmsSwhDevApiService;

	@Autowired
	private WmsPutOutByLpnService	wmsPutOutByLpnService;

	@MasterTransactional
	public void clearExceptionSingle(DataRow params, DataRow row) {

		// 更新储位状态
		DataRow updateRow = DataRowImpl.create();
		// Key and status columns are copied from row as old values, so the update and its log both
		// carry what the location held before.
		BsUtils.setOldColumnCodeAndValueFromRow(updateRow, row, new String[]{
			"org_code",
			"store_code",
			"storeloc_code",
			"swh_loc_stat",
			"swh_errmsg"
		});
		updateRow.setObject("swh_loc_stat", 1);
		updateRow.setNull("swh_errmsg");
		masterDaoHelper.updateTable("bs_storeloc", updateRow);

		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateRow);
		logParams.setString("doc_code", row.getString("storeloc_code"));
		// The log entry stores the whole update row, with storeloc_code as doc_code.
		masterDaoHelper.insertImsLog(logParams);


	}


	@MasterTransactional
	public void initStorelocSingle(DataRow params, DataRow row) {

		int swhLocStat = row.getInt("swh_loc_stat");
		if (2 == swhLocStat) {
			// 更新储位状态
			DataRow updateRow = DataRowImpl.create();
			BsUtils.setOldColumnCodeAndValueFromRow(updateRow, row, new String[]{
				"org_code",
				"store_code",
				"storeloc_code",
				"swh_loc_stat",
				"swh_errmsg"
			});
			updateRow.setObject("swh_loc_stat", 1);
			updateRow.setNull("swh_errmsg");
			masterDaoHelper.updateTable("bs_storeloc", updateRow);

			DataRow logParams = new DataRowImpl();
			logParams.setString("log_type", "m");
			logParams.setObject("log_data", updateRow);
			logParams.setString("doc_code", row.getString("storeloc_code"));
			masterDaoHelper.insertImsLog(logParams);
		}

		// A location row that carries an LPN also has that LPN put out, inside the same
		// transactional call as the status reset.
		if (row.existsAndNotEmpty("lpn")) {
			// 处理Lpn状态
			DataRow p = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(p, row, new String[]{
				"org_code",
				"lpn_id",
				"lpn"
			});
			// lpn_type must be a numeric string, because Integer.valueOf parses it. Type 2 adds
			// scan_lpn_type 2 to the put-out parameters.
			if (Integer.valueOf(row.getString("lpn_type")) == 2) {
				p.setInt("scan_lpn_type", 2);
			}
			wmsPutOutByLpnService.checkLpnForThird(p);
			wmsPutOutByLpnService.saveByLpnForThird(p);
		}
	}



}
