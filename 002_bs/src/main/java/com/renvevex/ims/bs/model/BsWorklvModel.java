/*
 * Manages bs_worklv records, each with bs_worklv_dt HH:mm time ranges and a bs_unapply_log
 * history, and moves them through lv_audit_stat 0 (the default for new rows), 1 (after submitRow)
 * and 2 (after confirmRow), with unSubmitRow stepping back one level. Row hooks give inserts a
 * generated worklv_code and midnight-truncated dates, allow update or delete only at status 0, and
 * check that lv_obj_code exists in the table chosen by lv_obj_type. Import hooks check imported
 * detail rows for valid, non-overlapping ranges and mark failures in _error_message_ instead of
 * throwing. Confirming expands detail ranges over every day of the record through getTimeMinute.
 * It then rejects clashes with other confirmed records of the same object, and compareWorkDay
 * requires each range to lie inside merged shift time taken from bs_cal or from a fixed shift.
 * Every status change writes an ims log row through insertLog.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered under bs/bsWorklv and implements the submit, unsubmit and confirm operations, whose
 * row-level work is submitRow, unSubmitRow and confirmRow. Submit needs status 0, confirm needs 1,
 * and unsubmit needs 1 or 2.
 */
@DataModel("bs/bsWorklv")
public class BsWorklvModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

	/**
	 * Used only in beforeUpdateRow, to draw a new worklv_code from the BS_WORKLV_CODE rule for the
	 * row's org_code.
	 */
	@Autowired
	private BsService bsService;

	@Autowired
	private FormatHelper formatHelper;

	public BsWorklvModel() {
		
		this.setModelCode("bs_worklv");
		// Each of bs_pt, bs_pl, bs_wu and bs_store is joined on org_code plus lv_obj_code, so a
		// row gets the code and name columns of whichever of those tables holds that code and
		// nulls from the rest. ims_user is joined twice under two aliases, giving post_name from
		// post_by and audit_name from audit_by.
		this.setBaseSelectSql("select bs_worklv.*, \nims_user.user_name post_name, \nims_user2.user_name audit_name, \nbs_pt.pt_code, \nbs_pt.pt_name, \nbs_pl.pl_code, \nbs_pl.pl_name, \nbs_wu.wu_code, \nbs_wu.wu_name, \nbs_store.store_code, \nbs_store.store_name, \nims_org.org_name, \nvi_created_name.created_name, \nvi_updated_name.updated_name \nfrom bs_worklv \nleft join ims_org on bs_worklv.org_code = ims_org.org_code \nleft join vi_created_name on bs_worklv.created_by=vi_created_name.user_code \nleft join vi_updated_name on bs_worklv.updated_by=vi_updated_name.user_code \nleft join bs_pt on bs_worklv.org_code = bs_pt.org_code and bs_worklv.lv_obj_code = bs_pt.pt_code \nleft join bs_pl on bs_worklv.org_code = bs_pl.org_code and bs_worklv.lv_obj_code = bs_pl.pl_code \nleft join bs_wu on bs_worklv.org_code = bs_wu.org_code and bs_worklv.lv_obj_code = bs_wu.wu_code \nleft join bs_store on bs_worklv.org_code = bs_store.org_code and bs_worklv.lv_obj_code = bs_store.store_code \nleft join ims_user on ims_user.user_code = bs_worklv.post_by \nleft join ims_user ims_user2 on ims_user2.user_code = bs_worklv.audit_by \n");
		// New rows start at lv_audit_stat 0, the only status submitRow accepts and the only one at
		// which beforeUpdateRow allows update or delete. lv_obj_type 1 sends the object check to
		// bs_pt.
		this.setDefaultValueProvider(values -> {
			values.setInt("lv_obj_type", 1);
			values.setInt("worklv_type", 0);
			values.setInt("lv_audit_stat", 0);
			values.setInt("lv_src_type", 1);
		});
		// org_code must pass the relation rule against ims_org with check flags 9.
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org",CoreUtils.bitOr(9L)));
		// On insert, beforeUpdateRow also overwrites worklv_code with a code from
		// bsService.createCode.
		this.setAutoCodeColumns("worklv_code");
		this.setUpdateWhereColumns("lv_audit_stat");

		// Detail rows are read for the current master's worklv_code and org_code. Their lv_btime
		// and lv_etime are the HH:mm ranges that afterUpdateRow, confirmRow and compareWorkDay
		// check.
		SubDataModel bsWorklvDtModel = new SubDataModel("bs_worklv_dt");
		bsWorklvDtModel.setBaseSelectSql("select bs_worklv_dt.* , \nvi_created_name.created_name, \nvi_updated_name.updated_name \nfrom bs_worklv_dt \nleft join ims_org on bs_worklv_dt.org_code = ims_org.org_code \nleft join vi_created_name on bs_worklv_dt.created_by=vi_created_name.user_code \nleft join vi_updated_name on bs_worklv_dt.updated_by=vi_updated_name.user_code \nwhere bs_worklv_dt.worklv_code = :worklv_code and bs_worklv_dt.org_code = :org_code");
		// seq is filled by auto-increment starting from 1 within the detail rows.
		bsWorklvDtModel.setAutoIncColumnCode("seq");
		bsWorklvDtModel.setAutoIncBaseNum(1);
		this.add(bsWorklvDtModel);

		// Rows are matched on the master's global_id and written by unSubmitRow. unapplylog_inc is
		// drawn from a sequence and orders them newest first.
		SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
		unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\nleft join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\nwhere bs_unapply_log.unapply_global_id = :global_id");
		unapplyLogModel.setOrderBy("unapplylog_inc desc");
		this.add(unapplyLogModel);
	}

	/**
	 * 更新行前处理
	 * @param event     数据更新事件对象
	 *
	 */

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		// Runs on inserts of the master row only, not of detail rows. A fresh worklv_code is
		// generated, then the dates are truncated and checked before anything else in this method.
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			DataRow params = new DataRowImpl();

			params.setString("org_code", event.getCurrentRow().getString("org_code"));
			params.setString("dn_rule_code", "BS_WORKLV_CODE");
			event.getCurrentRow().setString("worklv_code", bsService.createCode(params));

			// lv_date is required on insert, since Calendar.setTime needs a non-null Date.
			// Clearing the time fields makes a value entered as, say, 14:30 on some day compare as
			// that day's midnight, so later date comparisons see whole days.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(event.getCurrentRow().getDate("lv_date"));
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			event.getCurrentRow().setDate("lv_date", calendar.getTime());

			// lv_edate is optional. When empty it stays empty here, and confirmRow later
			// substitutes lv_date for it.
			if (event.getCurrentRow().existsAndNotEmpty("lv_edate")) {
				Calendar calendar1 = Calendar.getInstance();
				calendar1.setTime(event.getCurrentRow().getDate("lv_edate"));
				calendar1.set(Calendar.HOUR_OF_DAY, 0);
				calendar1.set(Calendar.MINUTE, 0);
				calendar1.set(Calendar.SECOND, 0);
				calendar1.set(Calendar.MILLISECOND, 0);

				event.getCurrentRow().setDate("lv_edate", calendar1.getTime());
			}
			// Both dates go through the flag-3 check after truncation, so the check sees the
			// midnight values.
			checkHelper.checkDateDataRow(event.getCurrentRow(), "lv_date", 3L);
			checkHelper.checkDateDataRow(event.getCurrentRow(), "lv_edate", 3L);

			// The formatter serves only the error message below.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// Any exception from the flag-4096 check, which compares lv_edate with lv_date, is
				// replaced by bs.msg.2987 showing both dates as yyyy-MM-dd.
				checkHelper.checkDateDataRow(event.getCurrentRow(), "lv_edate", 4096L,
						event.getCurrentRow().getDate("lv_date"));
			} catch (Exception e) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2987", format.format(event.getCurrentRow().getDate("lv_edate")), format.format(event.getCurrentRow().getDate("lv_date"))));
			}

		}

		// Update and delete both reread the stored record by org_code and worklv_code (taken
		// through DataRowUtils.getStringOrOld) with checkData flag 1. checkStat then requires
		// lv_audit_stat 0, so a submitted or confirmed record must first go back through
		// unSubmitRow.
		if (event.getModel() == this) {
			boolean updateType = "update".equals(event.getUpdateType());
			boolean deleteType = "delete".equals(event.getUpdateType());

			if (updateType || deleteType) {

				DataRow worklvParam = DataRowImpl.create();
				worklvParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
				worklvParam.setString("worklv_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "worklv_code"));

				DataRow worklv = checkHelper.checkData("bs_worklv", worklvParam, 1L);

				checkHelper.checkStat(worklv, "worklv_code", "lv_audit_stat", 0);

			}
		}

		// True for master inserts and updates; deletes skip the object check.
		boolean jude = (event.getModel() == this
				&& ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())));

		// Chooses the table that must hold lv_obj_code: 4 is bs_store (flags 65545), 1 is bs_pt
		// and 2 is bs_pl (flags 9), and every other value, including 3, is bs_wu (flags 9).
		// lv_obj_code is read from the current row as is, while org_code goes through
		// getStringOrOld. Rows without lv_obj_type are not checked.
		if (jude && event.getCurrentRow().existsAndNotEmpty("lv_obj_type")) {
			if (4 == event.getCurrentRow().getInt("lv_obj_type")) {
				String storeCode = event.getCurrentRow().getString("lv_obj_code");
				String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
				DataRow storeParam = DataRowImpl.create();
				storeParam.setString("org_code", orgCode);
				storeParam.setString("store_code", storeCode);
				checkHelper.checkData("bs_store", storeParam, 65545L);
			} else {
				if (1 == event.getCurrentRow().getInt("lv_obj_type")) {
					String ptCode = event.getCurrentRow().getString("lv_obj_code");
					String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
					DataRow ptParam = DataRowImpl.create();
					ptParam.setString("org_code", orgCode);
					ptParam.setString("pt_code", ptCode);
					checkHelper.checkData("bs_pt", ptParam, 9L);
				} else if (2 == event.getCurrentRow().getInt("lv_obj_type")) {
					String plCode = event.getCurrentRow().getString("lv_obj_code");
					String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
					DataRow plParam = DataRowImpl.create();
					plParam.setString("org_code", orgCode);
					plParam.setString("pl_code", plCode);
					checkHelper.checkData("bs_pl", plParam, 9L);
				} else {
					String wuCode = event.getCurrentRow().getString("lv_obj_code");
					String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
					DataRow wuParam = DataRowImpl.create();
					wuParam.setString("org_code", orgCode);
					wuParam.setString("wu_code", wuCode);
					checkHelper.checkData("bs_wu", wuParam, 9L);
				}

			}
		}
	}

	/**
	 * 更新行之后的处理
	 *
	 * @param event     数据更新对象
	 */
	@Override
	protected void afterUpdateRow(final UpdateRowEventObject event) {

		// After the master row is updated, its detail rows are checked pairwise in the order the
		// select returns them. A clash written by judeTwoRowTime into the fetched rows is thrown.
		if (event.getModel() == this && "update".equals(event.getUpdateType())) {

			String mnStoreSql = "select  \norg_code, \nworklv_code, \nseq, \nlv_btime, \nlv_etime \nfrom bs_worklv_dt \nwhere org_code = :org_code \nand worklv_code = :worklv_code";

			DataRow worklvDtParam = DataRowImpl.create();

			worklvDtParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
			worklvDtParam.setString("worklv_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "worklv_code"));
			DataTable workDtTable = masterDaoHelper.select(mnStoreSql, worklvDtParam);
			if (workDtTable.isNotEmpty()) {
				// n detail rows give n−1 neighbour comparisons, and a single row gives none. Only
				// the earlier row of a pair can be marked.
				for (int i = 0; i <= workDtTable.size() - 2; i++) {
					DataRow row = workDtTable.get(i);
					DataRow nextRow = workDtTable.get(i + 1);
					judeTwoRowTime(row, nextRow);
					// A time that does not parse as HH:mm is reported the same way, carrying the
					// parser's message.
					if (row.existsAndNotEmpty("_error_message_")) {
						throw new BusinessException(row.getString("_error_message_"));
					}
				}
			}
		}

	}

	/**
	 * 导入之后处理
	 *
	 * @param importParams 导入参数
	 * @param result 导入结果
	 */
	protected void afterImport(final DataRow importParams, final DataRow result) {
		// Acts only on the import step of detail rows into the grid with virtual_import y. Other
		// imports pass through untouched.
		if ("import".equals(importParams.getString("step"))
				&& "bs_worklv_dt".equals(importParams.getString("model_code"))
				&& "y".equals(importParams.getString("virtual_import"))) {
			// result_data holds the rows read from the file. bs_worklv_dt in importParams holds
			// the rows already in the grid, which compareTimeDataTable sorts and extends with
			// accepted file rows.
			DataTable excelDataTable = result.getObject("result_data",DataTable.class);
			DataTable gridDataTable = importParams.getObject("bs_worklv_dt",DataTable.class);
			// Rows that already carry an error are skipped, so an earlier error is not
			// overwritten.
			excelDataTable.forEach(row -> {
				if (row.notExistsOrIsEmpty("_error_message_")) {
					checkImportJude(row);
				}
			});
			// Rebuilt after each pass, once the rows carry that pass's _error_message_ values. The
			// overlap pass runs only after the format pass has marked bad rows.
			importHelper.rebuildResult(importParams, result);

			compareTimeDataTable(excelDataTable, gridDataTable);
			importHelper.rebuildResult(importParams, result);
		}

	}

	/**
	 * Marks a file row whose lv_btime or lv_etime does not parse as HH:mm, or whose begin is not
	 * before its end. A parse failure gives bs.msg.0713 with that column's label; begin is checked
	 * first and the check stops there. It writes _error_message_ instead of throwing, so the
	 * import goes on with the other rows.
	 */
	private void checkImportJude(DataRow row) {
		SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
		String lvBtimeColumn = messageHelper.get("column.lv_btime");
		String lvEtimeColumn = messageHelper.get("column.lv_etime");
		Date lvBtimeDate = null;
		Date lvEtimeDate = null;
		try {
			lvBtimeDate = sp.parse(row.getString("lv_btime"));
		} catch (Exception e) {
			row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0713", lvBtimeColumn));
			return;
		}
		try {
			lvEtimeDate = sp.parse(row.getString("lv_etime"));
		} catch (Exception e) {
			row.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0713", lvEtimeColumn));
			return;
		}

		// Both times parse onto the same default day, so only clock times decide. Example:
		// 08:00–17:00 passes, while 17:00–08:00, 22:00–02:00 or 08:00–08:00 get
		// common.column.name.greater, so a detail range may not cross midnight.
		if (lvBtimeDate.getTime() >= lvEtimeDate.getTime()) {
			row.setString("_error_message_",
					messageHelper.getAsFormat("common.column.name.greater", lvEtimeColumn, lvBtimeColumn));
		}

	}

	/**
	 * Checks each imported master row before it is stored. lv_obj_code is required and is copied
	 * into the key column of the table chosen by lv_obj_type, so checkData can look it up with the
	 * row itself as parameters. Types 1, 2 and 3 go to bs_pt, bs_pl and bs_wu with flags 9. Any
	 * other value goes to bs_store with flags 65545, whereas beforeUpdateRow sends leftover types
	 * to bs_wu.
	 */
	@Override
	protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
		if ("bs_worklv".equals(model.getModelCode())) {
			if (dataRow.notExistsOrIsEmpty("lv_obj_code")) {
				throw new BusinessException(
						messageHelper.getAsFormat("common.column.value.is.null", messageHelper.get("column.lv_obj_code")));
			}
			if (1 == dataRow.getInt("lv_obj_type")) {
				dataRow.setString("pt_code", dataRow.getString("lv_obj_code"));
				checkHelper.checkData("bs_pt", dataRow, 9L);
			} else if (2 == dataRow.getInt("lv_obj_type")) {
				dataRow.setString("pl_code", dataRow.getString("lv_obj_code"));
				checkHelper.checkData("bs_pl", dataRow, 9L);
			} else if (3 == dataRow.getInt("lv_obj_type")) {
				dataRow.setString("wu_code", dataRow.getString("lv_obj_code"));
				checkHelper.checkData("bs_wu", dataRow, 9L);
			} else {
				dataRow.setString("store_code", dataRow.getString("lv_obj_code"));
				checkHelper.checkData("bs_store", dataRow, 65545L);
			}
		}

	}

	/**
	 * Checks file rows against the grid rows and against each other for overlapping ranges. Rows
	 * already in error are set aside and appended back at the end, so the file table ends as its
	 * good rows sorted by lv_btime followed by the error rows. Accepted file rows are added to the
	 * grid table, which therefore changes for the caller.
	 */
	private void compareTimeDataTable(DataTable excelTabel, DataTable dataTable) {
		DataTable errExcelTabel = new DataTable();
		errExcelTabel.addRows(excelTabel.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(o -> {
			excelTabel.remove(o);
		});

		// Sorting compares lv_btime as text, which matches clock order for zero-padded HH:mm such
		// as 08:00 before 10:00, but places 9:00 after 10:00.
		List<DataRowImpl> sortTable = excelTabel.stream().sorted(Comparator.comparing(o -> o.getString("lv_btime"))).collect(Collectors.toList());
		excelTabel.clearRows();
		excelTabel.addRows(sortTable);

		List<DataRowImpl> sortDataTable = dataTable.stream().sorted(Comparator.comparing(o -> o.getString("lv_btime"))).collect(Collectors.toList());
		dataTable.clearRows();
		dataTable.addRows(sortDataTable);

		// With grid rows present, every file row is compared with every grid row, including file
		// rows accepted earlier in this loop. Only a row that stays error-free is added. Several
		// clashes leave the message of the last one on the row.
		if (dataTable.isNotEmpty()) {
			for (int i = 0; i < excelTabel.size(); i++) {
				DataRowImpl row = (DataRowImpl) excelTabel.get(i);
				for (int j = 0; j < dataTable.size(); j++) {
					DataRow dataTableRow = dataTable.get(j);
					judeTwoRowTime(row, dataTableRow);
				}
				if (row.notExistsOrIsEmpty("_error_message_")) {
					dataTable.add(row);
				}
			}
		} else {
			// With an empty grid, only neighbouring rows in lv_btime order are compared, and the
			// earlier row of a clashing pair gets the error.
			for (int i = 0; i <= excelTabel.size() - 2; i++) {
				DataRow row = excelTabel.get(i);
				DataRow row2 = excelTabel.get(i + 1);
				judeTwoRowTime(row, row2);
			}
		}
		excelTabel.addRows(errExcelTabel.getRows());
	}

	/**
	 * Marks row with _error_message_ when its range overlaps nextRow's; nextRow is never changed.
	 * Any exception, whether the clash's own BusinessException or a parse failure, is caught and
	 * its message stored, so clashes and bad times never escape as exceptions.
	 */
	private void judeTwoRowTime(DataRow row, DataRow nextRow) {
		SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
		try {
			Date lvBtimeDate = sp.parse(row.getString("lv_btime"));
			Date lvEtimeDate = sp.parse(row.getString("lv_etime"));
			Date lvBtimeDateNext = sp.parse(nextRow.getString("lv_btime"));
			Date lvEtimeDateNext = sp.parse(nextRow.getString("lv_etime"));

			// Ranges are disjoint when one ends at or before the other begins, so touching ranges
			// pass. Example: against 10:00–12:00, the range 08:00–10:00 passes because 10:00 <=
			// 10:00 holds. Against 09:30–11:00, both 08:00 >= 11:00 and 10:00 <= 09:30 are false,
			// so the ranges clash.
			boolean jude = lvBtimeDate.getTime() >= lvEtimeDateNext.getTime()
					|| lvEtimeDate.getTime() <= lvBtimeDateNext.getTime();
			if (!jude) {
				StringBuilder rowColumValue = new StringBuilder();
				StringBuilder rowColumValueNext = new StringBuilder();
				rowColumValue.append(row.getString("lv_btime")).append("~").append(row.getString("lv_etime"));
				rowColumValueNext.append(nextRow.getString("lv_btime")).append("~")
						.append(nextRow.getString("lv_etime"));
				// bs.msg.0712 receives both ranges written as begin~end.
				throw new BusinessException(
						messageHelper.getAsFormat("bs.msg.0712", rowColumValue.toString(), rowColumValueNext.toString()));
			}
		} catch (Exception e) {
			row.setString("_error_message_", e.getMessage());
			return;
		}
	}

	/**
	 * Submitting needs the stored record at status 0 and at least one detail row, with bs.msg.2343
	 * otherwise. It sets lv_audit_stat 1 and records the current user and server time in post_by
	 * and post_date. The old_ entries carry the org_code, worklv_code, lv_audit_stat and post_by
	 * read from dataRow.
	 */
	protected void submitRow(DataRow params, DataRow dataRow) {
		DataRow m_worklv = checkHelper.checkData("bs_worklv", dataRow, 1L);
		checkHelper.checkStat(m_worklv, "worklv_code", "lv_audit_stat", 0);

		String sql = "select 1 from bs_worklv_dt where org_code=:org_code and worklv_code=:worklv_code";
		Boolean flag = masterDaoHelper.hasData(sql, dataRow);

		BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("bs.msg.2343", dataRow.getString("worklv_code")));

		DataRow updateParams = new DataRowImpl();
		updateParams.setObject("lv_audit_stat", 1);
		updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
		updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
		updateParams.setObject("old_lv_audit_stat", dataRow.getObject("lv_audit_stat"));
		updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
		updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
		updateParams.setObject("old_worklv_code", dataRow.getObject("worklv_code"));

		// The update and the log written next use the same updateParams, so the log holds both the
		// new and old values.
		masterDaoHelper.updateTable("bs_worklv", updateParams);

		// 记状态日志
		insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
	}

	/**
	 * Confirming needs status 1. It first rejects clock-time clashes with other confirmed records
	 * of the same object whose date spans meet this one's. It then requires compareWorkDay to find
	 * every range inside working time, and only after that sets status 2 with audit_by and
	 * audit_date. Any failing check throws before the update.
	 */
	protected void confirmRow(DataRow params, DataRow dataRow) {

		DataRow m_worklv = checkHelper.checkData("bs_worklv", dataRow, 1L);

		checkHelper.checkStat(m_worklv, "worklv_code", "lv_audit_stat", 1);

		int lvObjType = dataRow.getInt("lv_obj_type");
		String lvObjCode = dataRow.getString("lv_obj_code");
		DataRow judgeHasParam = DataRowImpl.create();
		judgeHasParam.setString("org_code", dataRow.getString("org_code"));
		judgeHasParam.setString("worklv_code", dataRow.getString("worklv_code"));
		judgeHasParam.setInt("lv_obj_type", lvObjType);
		judgeHasParam.setString("lv_obj_code", lvObjCode);

		// Other records at lv_audit_stat 2 with the same lv_obj_type and lv_obj_code whose date
		// span meets this one's; see judgeWorklvTimeOverLap.
		DataTable hasOverlapTable = judgeWorklvTimeOverLap(judgeHasParam);
		if (hasOverlapTable.isNotEmpty()) {
			// An open-ended record counts as a single day, from lv_date to lv_date.
			if (dataRow.notExistsOrIsEmpty("lv_edate")) {
				dataRow.setDate("lv_edate", dataRow.getDate("lv_date"));
			}

			// BsUtils.getDayHourMinSecCompare leaves its result in the row under day_row, which is
			// read straight after. day + 1 is the number of dates getTimeMinute generates: day 2
			// gives three dates starting at lv_date, each with every detail range.
			BsUtils.getDayHourMinSecCompare(dataRow, dataRow.getDate("lv_date"), dataRow.getDate("lv_edate"));
			DataRow dayRow = dataRow.getObject("day_row",DataRow.class);
			long day = dayRow.getLong("day");
			DataRow timeParam = DataRowImpl.create();
			timeParam.setString("org_code", dataRow.getString("org_code"));
			timeParam.setString("worklv_code", dataRow.getString("worklv_code"));
			timeParam.setDate("lv_date", dataRow.getDate("lv_date"));
			timeParam.setLong("day", day + 1);
			DataTable worklvTimes = getTimeMinute(timeParam);

			// Each clashing record gets the same expansion, then every range of this record is
			// compared with every range of the other. Only the HH:mm values take part, so a range
			// on one date clashes with an overlapping clock range on any date of the other record.
			// The first clash throws bs.msg.0729 naming both codes.
			hasOverlapTable.forEach(otherWorklvOverlap -> {
				if (otherWorklvOverlap.notExistsOrIsEmpty("lv_edate")) {
					otherWorklvOverlap.setDate("lv_edate", otherWorklvOverlap.getDate("lv_date"));
				}

				BsUtils.getDayHourMinSecCompare(otherWorklvOverlap, otherWorklvOverlap.getDate("lv_date"),
						otherWorklvOverlap.getDate("lv_edate"));

				DataRow otherDayRow = otherWorklvOverlap.getObject("day_row",DataRow.class);
				long overlapDay = otherDayRow.getLong("day");
				DataRow overlapTimeParam = DataRowImpl.create();
				overlapTimeParam.setString("org_code", otherWorklvOverlap.getString("org_code"));
				overlapTimeParam.setString("worklv_code", otherWorklvOverlap.getString("worklv_code"));
				overlapTimeParam.setDate("lv_date", otherWorklvOverlap.getDate("lv_date"));
				overlapTimeParam.setLong("day", overlapDay + 1);
				DataTable overlapWorklvTimes = getTimeMinute(overlapTimeParam);

				// Sorting is redone for each overlapping record. Since all pairs are compared, it
				// affects only which clash is reported first.
				List<DataRowImpl> sortTable = worklvTimes.stream()
						.sorted(Comparator.comparing(o -> o.getString("lv_btime"))).collect(Collectors.toList());
				worklvTimes.clearRows();
				worklvTimes.addRows(sortTable);

				List<DataRowImpl> sortDataTable = overlapWorklvTimes.stream()
						.sorted(Comparator.comparing(o -> o.getString("lv_btime"))).collect(Collectors.toList());
				overlapWorklvTimes.clearRows();
				overlapWorklvTimes.addRows(sortDataTable);

				for (int i = 0; i < worklvTimes.size(); i++) {
					for (int j = 0; j < overlapWorklvTimes.size(); j++) {
						judeTwoRowTimeOtherErrmsg(worklvTimes.get(i), overlapWorklvTimes.get(j));
					}
				}

			});

		}

		// Repeated here because the earlier fill runs only when overlaps were found, and
		// compareWorkDay needs lv_edate set.
		if (dataRow.notExistsOrIsEmpty("lv_edate")) {
			dataRow.setDate("lv_edate", dataRow.getDate("lv_date"));
		}
		compareWorkDay(dataRow);
		
		// The old_ entries carry the status, audit_by, audit_date and keys read from dataRow.
		DataRow updateParams = new DataRowImpl();
		updateParams.setObject("lv_audit_stat", 2);
		updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
		updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
		updateParams.setObject("old_lv_audit_stat", dataRow.getObject("lv_audit_stat"));
		updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
		updateParams.setObject("old_audit_date", dataRow.getObject("audit_date"));
		updateParams.setObject("old_worklv_code", dataRow.getObject("worklv_code"));
		updateParams.setObject("old_org_code", dataRow.getObject("org_code"));

		masterDaoHelper.updateTable("bs_worklv", updateParams);

		insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));

	}

	/**
	 * Steps the record back one level with the reason from params. Status 1 becomes 0 with post_by
	 * and post_date cleared, and status 2 becomes 1 with audit_by and audit_date cleared. A
	 * confirmed record therefore needs two calls to reach 0. Each call also adds a bs_unapply_log
	 * row.
	 */
	protected void unSubmitRow(DataRow params, DataRow dataRow) {

		DataRow m_worklv = checkHelper.checkData("bs_worklv", dataRow, 1L);
		checkHelper.checkStat(m_worklv, "worklv_code", "lv_audit_stat", new int[] { 1, 2 });

		String reason = params.getString("reason");
		DataRow updateParams = null;
		// dataRow is not changed by the first branch, so the second test still sees the original
		// status and at most one branch runs.
		if (dataRow.getInt("lv_audit_stat") == 1) {

			updateParams = new DataRowImpl();
			updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
			updateParams.setObject("old_worklv_code", dataRow.getObject("worklv_code"));
			updateParams.setObject("old_lv_audit_stat", 1);
			updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
			updateParams.setObject("old_post_date", dataRow.getObject("post_date"));

			updateParams.setString("post_by", null);
			updateParams.setDate("post_date", null);
			updateParams.setInt("lv_audit_stat", 0);
			masterDaoHelper.updateTable("bs_worklv", updateParams);

		}

		if (dataRow.getInt("lv_audit_stat") == 2) {

			updateParams = new DataRowImpl();
			updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
			updateParams.setObject("old_worklv_code", dataRow.getObject("worklv_code"));
			updateParams.setObject("old_lv_audit_stat", 2);
			updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
			updateParams.setObject("old_audit_date", dataRow.getObject("audit_date"));

			updateParams.setString("audit_by", null);
			updateParams.setDate("audit_date", null);
			updateParams.setInt("lv_audit_stat", 1);
			masterDaoHelper.updateTable("bs_worklv", updateParams);
		}

		// updateParams is the one built by whichever branch ran; checkStat has already ensured
		// that one did.
		insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));

		// The log row is tied to the record's global_id, the key the bs_unapply_log sub-model
		// selects on, and is numbered from the unapplylog_inc sequence.
		DataRow insertUnapplyLog = DataRowImpl.create();
		insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
		insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
		insertUnapplyLog.setObject("unapply_info", reason);
		masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
	}

	/**
	 * Returns the other records, with a different worklv_code in the same org_code, that share
	 * this record's lv_obj_type and lv_obj_code, are at lv_audit_stat 2, and have dates that meet
	 * this record's dates.
	 */
	private DataTable judgeWorklvTimeOverLap(DataRow params) {
		// The unqualified lv_obj_type, lv_obj_code and lv_audit_stat resolve to table a, since
		// tmp_std has only its two date columns. The four between tests cover either span starting
		// or ending inside the other, and an empty lv_edate counts as lv_date. Example: this
		// record covers days 1–3 and another covers days 3–5. Its day 3 lies between day 1 and day
		// 3, so it is returned; a record covering days 4–5 would not be.
		String compareSql = "with tmp_std as (\nselect lv_date, case when lv_edate is null then lv_date else lv_edate end lv_edate \nfrom bs_worklv \nwhere org_code = :org_code \nand worklv_code = :worklv_code \n) \nselect * \nfrom bs_worklv a \nwhere exists (\nselect 1 from tmp_std x where lv_obj_type = :lv_obj_type and lv_obj_code = :lv_obj_code and lv_audit_stat = 2 \nand (\na.lv_date between x.lv_date and x.lv_edate or \na.lv_edate between x.lv_date and x.lv_edate or \nx.lv_date between a.lv_date and case when a.lv_edate is null then a.lv_date else a.lv_edate end or \nx.lv_edate between a.lv_date and case when a.lv_edate is null then a.lv_date else a.lv_edate end \n) \n) and worklv_code <> :worklv_code and org_code = :org_code";
		return masterDaoHelper.select(compareSql, params);
	}

	/**
	 * Repeats every detail row of params' worklv_code once per day. Day numbers 1..:day are
	 * cross-joined with bs_worklv_dt, and each row's lv_date becomes lv_date + lv − 1. Example:
	 * day 2 with three detail rows yields six rows, dated lv_date and the next date, ordered by
	 * date then lv_btime.
	 */
	private DataTable getTimeMinute(DataRow params) {
		String timeSql = "";
		if (configHelper.getDatabaseType() == DatabaseType.ORACLE
				|| configHelper.getDatabaseType() == DatabaseType.DM) {
			// Oracle and DM generate the day numbers with connect by level over dual.
			timeSql = "select y.org_code,y.worklv_code,:lv_date +cast(lv as int)-1 lv_date, lv_btime, lv_etime\nfrom (select level lv from dual connect by level <=:day) x, bs_worklv_dt y \nwhere 1=1\nand y.worklv_code = :worklv_code \nand y.org_code = :org_code \norder by lv_date, lv_btime";
		} else if (configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
			// PostgreSQL gets the start date as a yyyy-MM-dd string that to_date converts back
			// before days are added. lv_date_s is put into the caller's params.
			String lvDateToString = CoreUtils.formatDate(params.getDate("lv_date"), "yyyy-MM-dd");
			params.setString("lv_date_s", lvDateToString);
			timeSql = "select y.org_code,y.worklv_code,to_date(:lv_date_s, 'yyyy-MM-dd') + cast(lv as int)-1 lv_date, lv_btime, lv_etime \nfrom (select generate_series(1, :day) lv ) x, bs_worklv_dt y \nwhere 1=1\nand y.worklv_code = :worklv_code \nand y.org_code = :org_code \norder by lv_date, lv_btime";
		} else {
			// Only Oracle, DM and PostgreSQL are handled; any other database type throws.
			throw new UnsupportedDbException(configHelper.getDatabaseType());
		}
		return masterDaoHelper.select(timeSql, params);
	}

	/**
	 * Applies the same disjointness test as judeTwoRowTime, but is used at confirmation and
	 * throws. An unparsable time becomes SystemException, and an overlap becomes bs.msg.0729 with
	 * each row's worklv_code and its begin - end range. Touching ranges such as 08:00–10:00 and
	 * 10:00–12:00 pass.
	 */
	private void judeTwoRowTimeOtherErrmsg(DataRow row, DataRow nextRow) {
		SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
		Date lvBtimeDate = null;
		Date lvEtimeDate = null;
		Date lvBtimeDateNext = null;
		Date lvEtimeDateNext = null;
		try {
			lvBtimeDate = sp.parse(row.getString("lv_btime"));
			lvEtimeDate = sp.parse(row.getString("lv_etime"));
			lvBtimeDateNext = sp.parse(nextRow.getString("lv_btime"));
			lvEtimeDateNext = sp.parse(nextRow.getString("lv_etime"));
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);
		}

		boolean jude = lvBtimeDate.getTime() >= lvEtimeDateNext.getTime()
				|| lvEtimeDate.getTime() <= lvBtimeDateNext.getTime();
		if (!jude) {
			StringBuilder rowColumValue = new StringBuilder();
			StringBuilder rowColumValueNext = new StringBuilder();
			rowColumValue.append(row.getString("lv_btime")).append(" - ").append(row.getString("lv_etime"));
			rowColumValueNext.append(nextRow.getString("lv_btime")).append(" - ")
					.append(nextRow.getString("lv_etime"));
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0729",
					row.getString("worklv_code"), rowColumValue.toString(), nextRow.getString("worklv_code"),
					rowColumValueNext.toString()));
		}

	}

	private DataTable getWorklv(DataRow params) {
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", params.getString("org_code"));
		dataRow.setString("worklv_code", params.getString("worklv_code"));

		String selectSql = "select bs_worklv_dt.org_code, \nbs_worklv_dt.worklv_code, \nbs_worklv.lv_date, \nbs_worklv.lv_edate, \nbs_worklv_dt.lv_btime, \nbs_worklv_dt.lv_etime\nfrom bs_worklv_dt \nleft join bs_worklv on bs_worklv.org_code = bs_worklv_dt.org_code and bs_worklv.worklv_code = bs_worklv_dt.worklv_code \nwhere bs_worklv_dt.org_code = :org_code \nand bs_worklv_dt.worklv_code = :worklv_code \norder by bs_worklv_dt.lv_btime asc";
		DataTable result = masterDaoHelper.select(selectSql, dataRow);
		return result;
	}

	private DataTable getByObjAndStat(DataRow params) {
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", params.getString("org_code"));
		dataRow.setString("worklv_code", params.getString("worklv_code"));
		dataRow.setInt("lv_obj_type", params.getInt("lv_obj_type"));
		dataRow.setString("lv_obj_code", params.getString("lv_obj_code"));
		dataRow.setInt("lv_audit_stat", 2);
		dataRow.setDate("lv_date", params.getDate("lv_date"));

		String selectSql = "select bs_worklv.org_code,bs_worklv.worklv_code, \nbs_worklv.lv_obj_type, \nbs_worklv.lv_obj_code, \nbs_worklv.lv_date, \nbs_worklv.lv_edate, \nbs_worklv.lv_case, \nbs_worklv.lv_audit_stat, \nbs_worklv.lv_src_type, \nbs_worklv.post_by, \nbs_worklv.post_date, \nbs_worklv_dt.lv_btime, \nbs_worklv_dt.lv_etime \nfrom bs_worklv \nleft join bs_worklv_dt on bs_worklv_dt.org_code = bs_worklv_dt.org_code and bs_worklv_dt.worklv_code = bs_worklv.worklv_code \nwhere bs_worklv.org_code = :org_code \nand bs_worklv.lv_obj_type = :lv_obj_type \nand bs_worklv.lv_obj_code = :lv_obj_code \nand bs_worklv.worklv_code <> :worklv_code \nand bs_worklv.lv_date = :lv_date \nand bs_worklv.lv_audit_stat = :lv_audit_stat \norder by bs_worklv.lv_date,bs_worklv_dt.lv_btime asc";
		DataTable result = masterDaoHelper.select(selectSql, dataRow);
		return result;
	}

	private boolean comperDate(Date firstDate, Date nextDate) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
		return sf.format(firstDate).equals(sf.format(nextDate));
	}

	/**
	 * Requires each detail range, on every date from lv_date to lv_edate, to lie inside working
	 * time for that date. Working time comes from bs_cal rows of cal_dtype 1 through getCalTimeDt,
	 * or, for lv_obj_type 2 with a fixed shift, from that shift directly. Adjacent pieces are
	 * merged by mergeTime, and a range must fit inside a single merged piece. lv_obj_type values
	 * other than 1 to 4 skip all checks, and lv_edate must already be set.
	 */
	private void compareWorkDay(DataRow dataRow) {

		int lvObjType = dataRow.getInt("lv_obj_type");
		Date lvDate = dataRow.getDate("lv_date");
		String lvObjCode = dataRow.getString("lv_obj_code");
		String orgCode = dataRow.getString("org_code");
		// A formatter per call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		// day_row from BsUtils gives the day count; as in confirmRow, day + 1 dates are expanded.
		BsUtils.getDayHourMinSecCompare(dataRow, dataRow.getDate("lv_date"), dataRow.getDate("lv_edate"));
		DataRow dayRow = dataRow.getObject("day_row",DataRow.class);
		long day = dayRow.getLong("day");
		DataRow timeParam = DataRowImpl.create();
		timeParam.setString("org_code", dataRow.getString("org_code"));
		timeParam.setString("worklv_code", dataRow.getString("worklv_code"));
		timeParam.setDate("lv_date", dataRow.getDate("lv_date"));
		timeParam.setLong("day", day + 1);
		DataTable worklvDt = getTimeMinute(timeParam);
		DataTable tmpCalLv = new DataTable();

		// Each expanded range becomes yyyy-MM-dd HH:mm:ss text on its own date, so 09:00–11:00
		// becomes that date at 09:00:00 to that date at 11:00:00. This is the same form
		// getCalTimeDt produces, so compareDate can parse both with one pattern.
		worklvDt.stream().forEach(worklvRow -> {
			DataRowImpl tmpCalLvRow = new DataRowImpl();
			String shiftbTime = format.format(worklvRow.getDate("lv_date")) + " "
					+ worklvRow.getString("lv_btime") + ":00";
			String shifteTime = format.format(worklvRow.getDate("lv_date")) + " "
					+ worklvRow.getString("lv_etime") + ":00";
			tmpCalLvRow.setString("shift_btime", shiftbTime);
			tmpCalLvRow.setString("shift_etime", shifteTime);
			tmpCalLvRow.setString("lv_btime", worklvRow.getString("lv_btime"));
			tmpCalLvRow.setString("lv_etime", worklvRow.getString("lv_etime"));
			tmpCalLvRow.setDate("date", worklvRow.getDate("lv_date"));

			tmpCalLv.add(tmpCalLvRow);
		});

		DataRow calRow = DataRowImpl.create();
		Calendar calendar = Calendar.getInstance();
		// The calendar window starts one day before lv_date because getCalTimeDt splits a shift
		// crossing midnight into a second piece dated the following day. That way the previous
		// day's night shift can cover the early hours of lv_date.
		Date beforOneOtDate = DateTimeUtils.addDays(lvDate, -1);
		calendar.setTime(beforOneOtDate);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		Calendar calendarOther = Calendar.getInstance();
		calendarOther.setTime(dataRow.getDate("lv_edate"));
		calendarOther.set(Calendar.HOUR_OF_DAY, 0);
		calendarOther.set(Calendar.MINUTE, 0);
		calendarOther.set(Calendar.SECOND, 0);
		calendarOther.set(Calendar.MILLISECOND, 0);

		calRow.setString("org_code", orgCode);
		calRow.setDate("cal_date_before", calendar.getTime());
		calRow.setDate("cal_date", calendarOther.getTime());

		// Only rows of cal_dtype 1 between those two midnights, both included, are loaded.
		DataTable calList = getCalList(calRow);

		// For type 1, calendar rows whose pt_code equals lv_obj_code take precedence, and rows
		// without pt_code are used only when there are none. The chosen source decides the
		// message: bs.msg.0197 or bs.msg.0730.
		if (lvObjType == 1) {

			DataTable tmpCal = new DataTable();
			// 判断是否安排了单独日历
			boolean ptCalIsExist = calList.stream()
					.anyMatch(o -> o.existsAndNotEmpty("pt_code") && lvObjCode.equals(o.getString("pt_code")));
			DataTable compareTmpCal = new DataTable();
			boolean isPtError;
			if (ptCalIsExist) {
				isPtError = true;
				DataTable ptCal = new DataTable();
				List<DataRowImpl> ptCalList = calList.stream()
						.filter(o -> o.existsAndNotEmpty("pt_code") && lvObjCode.equals(o.getString("pt_code")))
						.collect(Collectors.toList());
				ptCal.addRows(ptCalList);

				getCalTimeDt(tmpCal, ptCal);

				// Calendar pieces on dates with no leave range are dropped. If nothing remains,
				// the error names the first expanded range.
				tmpCal.stream().forEach(tmpRow -> {
					boolean exist = tmpCalLv.stream().anyMatch(
							o -> DateTimeUtils.equal(o.getDate("date"), tmpRow.getDate("date")));
					if (exist) {
						compareTmpCal.add(tmpRow);
					}
				});

				if (compareTmpCal.isEmpty()) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0197",
							dataRow.getString("worklv_code"),
							worklvDt.get(0).getString("lv_btime") + "-" + worklvDt.get(0).getString("lv_etime")));
				}

			} else {
				isPtError = false;
				DataTable notPtCal = new DataTable();
				List<DataRowImpl> notPtCalList = calList.stream().filter(o -> o.notExistsOrIsEmpty("pt_code"))
						.collect(Collectors.toList());
				notPtCal.addRows(notPtCalList);

				getCalTimeDt(tmpCal, notPtCal);

				tmpCal.stream().forEach(tmpRow -> {
					boolean exist = tmpCalLv.stream().anyMatch(
							o -> DateTimeUtils.equal(o.getDate("date"), tmpRow.getDate("date")));
					if (exist) {
						compareTmpCal.add(tmpRow);
					}
				});
				if (compareTmpCal.isEmpty()) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0730",
							dataRow.getString("worklv_code"),
							worklvDt.get(0).getString("lv_btime") + "-" + worklvDt.get(0).getString("lv_etime")));
				}
			}

			// 合并相连时间
			mergeTime(compareTmpCal);

			// Each expanded range is compared only with merged pieces on its own date, and
			// compareDate returns 1 when the range lies inside the piece with begin before end.
			// Example: 09:00–11:00 inside 08:00–12:00 passes, while 07:30–09:00 fails because it
			// starts before 08:00.
			tmpCalLv.forEach(tmpRow -> {
				AtomicInteger comparePass = new AtomicInteger();
				compareTmpCal
						.stream().filter(o -> DateTimeUtils.equal(tmpRow.getDate("date"), o.getDate("date")))
						.forEach(o -> {
							int compare = compareDate(tmpRow.getString("shift_btime"),
									tmpRow.getString("shift_etime"), o.getString("shift_btime"),
									o.getString("shift_etime"), "yyyy-MM-dd HH:mm:ss");
							if (compare > 0) {
								comparePass.getAndIncrement();
							}
						});
				// No containing piece means the range lies wholly or partly outside working time,
				// or spans two pieces that were not merged.
				if (comparePass.get() == 0) {
					if (isPtError) { // 个人日历
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.0197", dataRow.getString("worklv_code"),
								tmpRow.getString("lv_btime") + "-" + tmpRow.getString("lv_etime")));
					} else { // 小组日历
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.0730", dataRow.getString("worklv_code"),
								worklvDt.get(0).getString("lv_btime") + "-" + worklvDt.get(0).getString("lv_etime")));
					}
				}
			});
		}

		// For type 2, the bs_pl row for lv_obj_code is read first. A fix_shift_code makes the
		// shift itself the working time, without bs_cal. Otherwise the pt_code stored on bs_pl, if
		// any, selects calendar rows as in type 1, and without one only rows with no pt_code are
		// used.
		if (lvObjType == 2) {
			DataTable tmpCal = new DataTable();
			DataTable compareTmpCal = new DataTable();
			DataRow rowParam = DataRowImpl.create();
			rowParam.setString("org_code", orgCode);
			rowParam.setString("lv_obj_code", lvObjCode);
			DataRow plCodeInfo = getPtCodeByplCode(rowParam);

			// A missing bs_pl row throws the undefined-column message for pl_code and org_code.
			if (plCodeInfo == null) {
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(rowParam, "pl_code", "org_code"));
			}

			if (plCodeInfo.existsAndNotEmpty("fix_shift_code")) {

				DataRow shiftParams = DataRowImpl.create();
				shiftParams.setString("model_code","bs_shift");
				shiftParams.setLong("check_type", 9L);
				shiftParams.setString("org_code", orgCode);
				shiftParams.setString("shift_code",plCodeInfo.getString("fix_shift_code"));
				// The fixed shift must pass checkData for bs_shift with flags 9 and must have
				// detail rows; otherwise bs.msg.2979 names the record, the object and the shift.
				checkHelper.checkData(shiftParams);


				DataTable shiftDt = getShiftDtByShiftCode(orgCode, plCodeInfo.getString("fix_shift_code"));
				if (shiftDt.isEmpty()) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2979",
							dataRow.getString("worklv_code"), lvObjCode,
							plCodeInfo.getString("fix_shift_code")));
				}
				// With shift_type 2, only the shift rows whose wday equals BsUtils.dateToWeek of
				// the leave date are used, and a range crossing midnight is cut at 23:59:59 of that
				// day. Any other type uses every shift row on every leave date.
				if (2 == shiftDt.get(0).getInt("shift_type")) {

					tmpCalLv.forEach(tmpRow -> {
						Date lvDateRow = tmpRow.getDate("date");
						int week = BsUtils.dateToWeek(lvDateRow);
						DataTable weekShiftDt = new DataTable();
						weekShiftDt.addRows(shiftDt.stream().filter(o -> week == o.getInt("wday"))
								.collect(Collectors.toList()));
						weekShiftDt.stream().forEach(shiftRow -> {
							DataRowImpl tmpCalRow = new DataRowImpl();
							String shiftbTime = format.format(lvDateRow) + " " + shiftRow.getString("shift_b") + ":00";
							String shifteTime = compareTimeDayUtil(shiftRow.getString("shift_b"), shiftRow.getString("shift_e"))
									? format.format(lvDateRow) + " 23:59:59"
									: format.format(lvDateRow) + " " + shiftRow.getString("shift_e") + ":00";
							tmpCalRow.setString("shift_btime", shiftbTime);
							tmpCalRow.setString("shift_etime", shifteTime);
							tmpCalRow.setDate("date", lvDateRow);
							tmpCal.add(tmpCalRow);
						});
					});
				} else {
					// Here a range whose end is not after its begin becomes two pieces: shift_b to
					// 23:59:59, and 00:00:00 to shift_e, the second with a date field of the
					// following day.
					tmpCalLv.stream().forEach(tmpRow -> {
						Date calDate = tmpRow.getDate("date");
						shiftDt.stream().forEach(shiftRow -> {
							DataRowImpl tmpCalRow = new DataRowImpl();
							if (compareTimeDayUtil(shiftRow.getString("shift_b"),
									shiftRow.getString("shift_e"))) {
								String shiftbTimeFirst = format.format(calDate) + " " + shiftRow.getString("shift_b") + ":00";
								String shifteTimeFirst = format.format(calDate) + " 23:59:59";
								tmpCalRow.setString("shift_btime", shiftbTimeFirst);
								tmpCalRow.setString("shift_etime", shifteTimeFirst);
								tmpCalRow.setDate("date", calDate);
								tmpCal.add(tmpCalRow);
								DataRowImpl tmpCalSecondRow = new DataRowImpl();
								String shiftbTimeSecond = format.format(calDate) + " 00:00:00";
								String shifteTimeSecond = format.format(calDate) + " "+ shiftRow.getString("shift_e") + ":00";
								tmpCalSecondRow.setString("shift_btime", shiftbTimeSecond);
								tmpCalSecondRow.setString("shift_etime", shifteTimeSecond);
								tmpCalSecondRow.setDate("date", DateTimeUtils.addDays(calDate,1));
								tmpCal.add(tmpCalSecondRow);
							} else {
								String shiftbTime = format.format(calDate) + " " + shiftRow.getString("shift_b") + ":00";
								String shifteTime = format.format(calDate) + " " + shiftRow.getString("shift_e") + ":00";
								tmpCalRow.setString("shift_btime", shiftbTime);
								tmpCalRow.setString("shift_etime", shifteTime);
								tmpCalRow.setDate("date", calDate);
								tmpCal.add(tmpCalRow);
							}
						});
					});
				}
				// distinct relies on DataRowImpl's equality to drop repeated pieces before
				// merging.
				List<DataRowImpl> tmpCalDis = tmpCal.stream().distinct().collect(Collectors.toList());
				tmpCal.clear();
				tmpCal.addRows(tmpCalDis);
				// 合并相连时间
				mergeTime(tmpCal);

				// Unlike the calendar branches, each range is compared with every merged piece
				// regardless of date field; the yyyy-MM-dd part of the strings keeps pieces of
				// other dates from containing it. A range that fits no piece throws bs.msg.2981.
				tmpCalLv.forEach(tmpRow -> {
					AtomicInteger comparePass = new AtomicInteger();
					tmpCal.stream().forEach(o -> {
						int compare = compareDate(tmpRow.getString("shift_btime"),
								tmpRow.getString("shift_etime"), o.getString("shift_btime"),
								o.getString("shift_etime"), "yyyy-MM-dd HH:mm:ss");
						if (compare > 0) {
							comparePass.getAndIncrement();
						}
					});
					if (comparePass.get() == 0) {
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.2981",
								dataRow.getString("worklv_code"),
								tmpRow.getString("lv_btime") + "-" + tmpRow.getString("lv_etime")));
					}
				});
			} else {
				// The pt_code stored on bs_pl plays the part that lv_obj_code plays for type 1.
				if (plCodeInfo.existsAndNotEmpty("pt_code")) {
					String ptCdoe =plCodeInfo.getString("pt_code");
					boolean ptCalIsExist = calList.stream()
							.anyMatch(o -> o.existsAndNotEmpty("pt_code") && ptCdoe.equals(o.getString("pt_code")));
					boolean isPtError;
					if (ptCalIsExist) {
						isPtError = true;
						DataTable ptCal = new DataTable();
						List<DataRowImpl> ptCalList = calList.stream()
								.filter(o -> o.existsAndNotEmpty("pt_code") && ptCdoe.equals(o.getString("pt_code")))
								.collect(Collectors.toList());
						ptCal.addRows(ptCalList);

						getCalTimeDt(tmpCal, ptCal);

						tmpCal.stream().forEach(tmpRow -> {
							boolean exist = tmpCalLv.stream().anyMatch(
									o -> DateTimeUtils.equal(o.getDate("date"), tmpRow.getDate("date")));
							if (exist) {
								compareTmpCal.add(tmpRow);
							}
						});
						if (compareTmpCal.isEmpty()) {
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.0197", dataRow.getString("worklv_code"),
									worklvDt.get(0).getString("lv_btime") + "-" + worklvDt.get(0).getString("lv_etime")));
						}
					} else {
						isPtError = false;
						DataTable notPtCal = new DataTable();
						List<DataRowImpl> notPtCalList = calList.stream().filter(o -> o.notExistsOrIsEmpty("pt_code"))
								.collect(Collectors.toList());
						notPtCal.addRows(notPtCalList);

						getCalTimeDt(tmpCal, notPtCal);

						tmpCal.stream().forEach(tmpRow -> {
							boolean exist = tmpCalLv.stream().anyMatch(
									o -> DateTimeUtils.equal(o.getDate("date"), tmpRow.getDate("date")));
							if (exist) {
								compareTmpCal.add(tmpRow);
							}
						});
						if (compareTmpCal.isEmpty()) {
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.0730", dataRow.getString("worklv_code"),
									worklvDt.get(0).getString("lv_btime") + "-" + worklvDt.get(0).getString("lv_etime")));
						}
					}
					// 合并相连时间
					mergeTime(compareTmpCal);
					tmpCalLv.forEach(tmpRow -> {
						AtomicInteger comparePass = new AtomicInteger();
						compareTmpCal
								.stream().filter(o -> DateTimeUtils.equal(tmpRow.getDate("date"), o.getDate("date")))
								.forEach(o -> {
									int compare = compareDate(tmpRow.getString("shift_btime"),
											tmpRow.getString("shift_etime"), o.getString("shift_btime"),
											o.getString("shift_etime"), "yyyy-MM-dd HH:mm:ss");
									if (compare > 0) {
										comparePass.getAndIncrement();
									}
								});
						if (comparePass.get() == 0) {
							if (isPtError) { // 个人日历
								throw new BusinessException(messageHelper.getAsFormat("bs.msg.0197", dataRow.getString("worklv_code"),
										tmpRow.getString("lv_btime") + "-" + tmpRow.getString("lv_etime")));
							} else { // 小组日历
								throw new BusinessException(messageHelper.getAsFormat("bs.msg.0730", dataRow.getString("worklv_code"),
										worklvDt.get(0).getString("lv_btime") + "-" + worklvDt.get(0).getString("lv_etime")));
							}
						}
					});
				} else { // 取公共区域
					// With no pt_code on bs_pl, only calendar rows without pt_code are used, and
					// every failure reports bs.msg.0730.
					DataTable notPtCal = new DataTable();
					List<DataRowImpl> notPtCalList = calList.stream().filter(o -> o.notExistsOrIsEmpty("pt_code"))
							.collect(Collectors.toList());
					notPtCal.addRows(notPtCalList);
					getCalTimeDt(tmpCal, notPtCal);

					tmpCal.stream().forEach(tmpRow -> {
						boolean exist = tmpCalLv.stream().anyMatch(
								o -> DateTimeUtils.equal(o.getDate("date"), tmpRow.getDate("date")));
						if (exist) {
							compareTmpCal.add(tmpRow);
						}
					});
					if (compareTmpCal.isEmpty()) {
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.0730", dataRow.getString("worklv_code"),
								worklvDt.get(0).getString("lv_btime") + "-" + worklvDt.get(0).getString("lv_etime")));
					}
					// 合并相连时间
					mergeTime(compareTmpCal);

					tmpCalLv.forEach(tmpRow -> {
						AtomicInteger comparePass = new AtomicInteger();
						compareTmpCal
								.stream().filter(o -> DateTimeUtils.equal(tmpRow.getDate("date"), o.getDate("date")))
								.forEach(o -> {
									int compare = compareDate(tmpRow.getString("shift_btime"),
											tmpRow.getString("shift_etime"), o.getString("shift_btime"),
											o.getString("shift_etime"), "yyyy-MM-dd HH:mm:ss");
									if (compare > 0) {
										comparePass.getAndIncrement();
									}
								});
						if (comparePass.get() == 0) {
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.0730", dataRow.getString("worklv_code"),
									worklvDt.get(0).getString("lv_btime") + "-" + worklvDt.get(0).getString("lv_etime")));
						}
					});
				}
			}
		}

		// Types 3 and 4 always use calendar rows without pt_code and report bs.msg.0730.
		boolean typeFlag = lvObjType == 3 || lvObjType == 4;
		if (typeFlag) {
			DataTable tmpCal = new DataTable();
			DataTable compareTmpCal = new DataTable();
			DataTable notPtCal = new DataTable();
			List<DataRowImpl> notPtCalList = calList.stream().filter(o -> o.notExistsOrIsEmpty("pt_code"))
					.collect(Collectors.toList());
			notPtCal.addRows(notPtCalList);
			getCalTimeDt(tmpCal, notPtCal);

			tmpCal.stream().forEach(tmpRow -> {
				boolean exist = tmpCalLv.stream()
						.anyMatch(o -> DateTimeUtils.equal(o.getDate("date"), tmpRow.getDate("date")));
				if (exist) {
					compareTmpCal.add(tmpRow);
				}
			});

			if (compareTmpCal.isEmpty()) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0730",
						dataRow.getString("worklv_code"), worklvDt.get(0).getString("lv_btime") + "-"
								+ worklvDt.get(0).getString("lv_etime")));
			}
			// 合并相连时间
			mergeTime(compareTmpCal);

			tmpCalLv.forEach(tmpRow -> {
				AtomicInteger comparePass = new AtomicInteger();
				compareTmpCal
						.stream().filter(o -> DateTimeUtils.equal(tmpRow.getDate("date"), o.getDate("date")))
						.forEach(o -> {
							int compare = compareDate(tmpRow.getString("shift_btime"),
									tmpRow.getString("shift_etime"), o.getString("shift_btime"),
									o.getString("shift_etime"), "yyyy-MM-dd HH:mm:ss");
							if (compare > 0) {
								comparePass.getAndIncrement();
							}
						});
				if (comparePass.get() == 0) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0730", dataRow.getString("worklv_code"),
							worklvDt.get(0).getString("lv_btime") + "-" + worklvDt.get(0).getString("lv_etime")));
				}
			});
		}

	}

	/**
	 * Turns each calendar row into time pieces of its shift, appended to tmpCal with a date field
	 * and yyyy-MM-dd HH:mm:ss strings. Every calendar row's shift must have detail rows, since the
	 * shift type is read from the first one.
	 */
	private void getCalTimeDt(DataTable tmpCal, DataTable cal) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		cal.forEach(row -> {
			Date calDate = row.getDate("cal_date");
			String shiftCode = row.getString("shift_code");
			String orgCode = row.getString("org_code");
			DataTable shiftDt = getShiftDtByShiftCode(orgCode, shiftCode);
			// shift_type 2 keeps only detail rows whose wday equals BsUtils.dateToWeek of
			// cal_date, and uses shift_b and shift_e as they are, without a midnight split.
			if (2 == shiftDt.get(0).getInt("shift_type")) {
				int week = BsUtils.dateToWeek(calDate);
				DataTable weekShiftDt = new DataTable();
				weekShiftDt.addRows(shiftDt.stream().filter(o -> week == o.getInt("wday"))
						.collect(Collectors.toList()));
				weekShiftDt.stream().forEach(shiftRow -> {
					DataRowImpl tmpCalRow = new DataRowImpl();
					String shiftbTime = format.format(calDate) + " " + shiftRow.getString("shift_b") + ":00";
					String shifteTime = format.format(calDate) + " " + shiftRow.getString("shift_e") + ":00";
					tmpCalRow.setString("shift_btime", shiftbTime);
					tmpCalRow.setString("shift_etime", shifteTime);
					tmpCalRow.setDate("date", calDate);
					tmpCal.add(tmpCalRow);
				});

			} else {
				shiftDt.stream().forEach(shiftRow -> {
					DataRowImpl tmpCalRow = new DataRowImpl();
					// compareTimeDayUtil returns true when shift_e is not after shift_b, so the
					// shift runs past midnight. Example: 22:00–06:00 on date D gives D 22:00:00–D
					// 23:59:59 dated D, and D+1 00:00:00–D+1 06:00:00 dated D+1.
					if (compareTimeDayUtil(shiftRow.getString("shift_b"), shiftRow.getString("shift_e"))) {
						String shiftbTimeFirst = format.format(calDate) + " " + shiftRow.getString("shift_b") + ":00";
						String shifteTimeFirst = format.format(calDate) + " 23:59:59";
						tmpCalRow.setString("shift_btime", shiftbTimeFirst);
						tmpCalRow.setString("shift_etime", shifteTimeFirst);
						tmpCalRow.setDate("date", calDate);
						tmpCal.add(tmpCalRow);
						DataRowImpl tmpCalSecondRow = new DataRowImpl();
						String shiftbTimeSecond = format.format(DateTimeUtils.addDays(calDate, 1)) + " 00:00:00";
						String shifteTimeSecond = format.format(DateTimeUtils.addDays(calDate, 1)) + " " + shiftRow.getString("shift_e") + ":00";
						tmpCalSecondRow.setString("shift_btime", shiftbTimeSecond);
						tmpCalSecondRow.setString("shift_etime", shifteTimeSecond);
						tmpCalSecondRow.setDate("date", DateTimeUtils.addDays(calDate, 1));
						tmpCal.add(tmpCalSecondRow);
					} else {
						String shiftbTime = format.format(calDate) + " " + shiftRow.getString("shift_b") + ":00";
						String shifteTime = format.format(calDate) + " " + shiftRow.getString("shift_e") + ":00";
						tmpCalRow.setString("shift_btime", shiftbTime);
						tmpCalRow.setString("shift_etime", shifteTime);
						tmpCalRow.setDate("date", calDate);
						tmpCal.add(tmpCalRow);
					}
				});
			}
		});
	}

	/**
	 * Sorts pieces by date then shift_btime and, within each date, joins a piece to the next when
	 * its end text equals the next one's begin text; the table is then replaced by the merged
	 * pieces. Example: 08:00–12:00 and 12:00–17:00 become 08:00–17:00, while 08:00–12:00 and
	 * 13:00–17:00 stay apart. Overlapping pieces such as 08:00–12:00 and 11:00–14:00 are not
	 * joined, since only exact equality counts.
	 */
	private void mergeTime(DataTable cal) {
		DataTable result = new DataTable();
		List<DataRowImpl> calList = new ArrayList<>();
		cal.forEach(calList::add);
		Comparator<DataRow> byDate = Comparator.comparing(dataRow -> dataRow.getDate("date"));
		Comparator<DataRow> byShiftbTime = Comparator.comparing(dataRow -> dataRow.getString("shift_btime"));
		calList.sort(byDate.thenComparing(byShiftbTime));

		cal.clear();
		cal.addRows(calList);
		// groupingBy yields a HashMap, so dates are visited in its key order, and the rebuilt
		// table keeps the sort only within each date.
		Map<Date, List<DataRowImpl>> dayGroup = cal.stream().collect(Collectors.groupingBy(o -> o.getDate("date")));
		Set<Date> dayKey = dayGroup.keySet();
		for (Date day : dayKey) {

			List<DataRowImpl> oneDay = cal.stream().filter(o -> DateTimeUtils.equal(day, o.getDate("date")))
					.collect(Collectors.toList());
			DataRowImpl firstTime = oneDay.get(0);
			for (int i = 1; i < oneDay.size(); i++) {
				DataRowImpl nextTime = oneDay.get(i);
				String firstTimeEtime = firstTime.getString("shift_etime");
				String nextTimeBtime = oneDay.get(i).getString("shift_btime");
				String nextTimeEtime = oneDay.get(i).getString("shift_etime");
				// Merging extends the first row's shift_etime in place, so row objects from the
				// input are changed and reused in the result.
				if (firstTimeEtime.equals(nextTimeBtime)) {
					firstTime.setString("shift_etime", nextTimeEtime);
				} else {
					result.add(firstTime);
					firstTime = nextTime;
				}
			}

			result.add(firstTime);

		}
		cal.clear();
		cal.addRows(result.getRows());
	}

	/**
	 * Every detail row carries bs_shift.shift_type from the join, and callers read it from row 0.
	 */
	private DataTable getShiftDtByShiftCode(String orgCode, String shiftCode) {
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", orgCode);
		dataRow.setString("shift_code", shiftCode);

		String sql = "select bs_shift_dt.org_code, \nbs_shift_dt.shift_code, \nbs_shift.shift_type, \nbs_shift_dt.shift_b, \nbs_shift_dt.shift_e, \nbs_shift_dt.wday \nfrom bs_shift_dt \nleft join bs_shift on bs_shift_dt.org_code = bs_shift.org_code and bs_shift_dt.shift_code = bs_shift.shift_code \nwhere bs_shift_dt.org_code = :org_code \nand bs_shift_dt.shift_code = :shift_code";
		return masterDaoHelper.select(sql, dataRow);
	}

	private DataTable getCalList(DataRow dataRow) {
		String sql = "select bs_cal.org_code, \nbs_cal.seq, \nbs_cal.cal_date, \nbs_cal.cal_dtype, \nbs_cal.shift_code, \nbs_cal.pt_code \nfrom bs_cal \nwhere bs_cal.org_code = :org_code \nand cal_dtype = 1 \nand bs_cal.cal_date between :cal_date_before and :cal_date";
		return masterDaoHelper.select(sql, dataRow);
	}

	/**
	 * Returns null when no bs_pl row matches, which compareWorkDay reports as an undefined
	 * pl_code. The lv_obj_code parameter carries the pl code.
	 */
	private DataRow getPtCodeByplCode(DataRow dataRow) {
		String sql = "select \norg_code, \npl_code, \npt_code, \nphase_code, \npl_type, \nis_pschk, \nmax_put_count, \nvm_store_code, \nfix_shift_code, \nis_valid \n from bs_pl \nwhere bs_pl.org_code = :org_code and bs_pl.pl_code = :lv_obj_code";
		DataRow dataRowResult = masterDaoHelper.selectOne(sql, dataRow);
		return dataRowResult;
	}

	private void compareWorkTimeAndShiftTime(DataTable worklv, DataTable shiftDt, int lvObjType) {
		List<String> listWorklv = new ArrayList<>();
		List<String> listshiftdt = new ArrayList<>();
		List<String> worklvCodeList = new ArrayList<>();
		List<Date> dateList = new ArrayList<>();
		for (int i = 0; i < worklv.size(); i++) {
			String worklvBtime = worklv.get(i).getString("lv_btime");
			String worklvEtime = worklv.get(i).getString("lv_etime");
			listWorklv.add(worklvBtime + "-" + worklvEtime);
		}
		for (int j = 0; j < shiftDt.size(); j++) {
			String shiftb = shiftDt.get(j).getString("shift_b");
			String shifte = shiftDt.get(j).getString("shift_e");
			listshiftdt.add(shiftb + "-" + shifte);
		}
		worklv.forEach(row -> {
			worklvCodeList.add(row.getString("worklv_code"));
		});
		dateList.add(worklv.get(0).getDate("lv_date"));
		dateList.add(shiftDt.get(0).getDate("date"));
		checkOverLap(listWorklv, listshiftdt, lvObjType, worklvCodeList, dateList);

	}

	private void compareWorkTimeAndShiftTimeWeek(DataTable worklv, DataTable shiftDt, int lvWeek, int lvObjType) {
		List<String> listWorklv = new ArrayList<>();
		List<String> listshiftdt = new ArrayList<>();
		for (int i = 0; i < worklv.size(); i++) {
			String worklvBtime = worklv.get(i).getString("lv_btime");
			String worklvEtime = worklv.get(i).getString("lv_etime");
			listWorklv.add(worklvBtime + "-" + worklvEtime);
		}
		for (int j = 0; j < shiftDt.size(); j++) {
			if (lvWeek == shiftDt.get(j).getInt("wday")) {
				String shiftb = shiftDt.get(j).getString("shift_b");
				String shifte = shiftDt.get(j).getString("shift_e");
				listshiftdt.add(shiftb + "-" + shifte);
			}
		}

	}

	private void checkOverLap(List<String> listWorklv, List<String> listshiftdt, int lvObjType,
			List<String> workotCodeList, List<Date> dateList) {
		Collections.sort(listWorklv);
		Collections.sort(listshiftdt);
		Date worklvDate = dateList.get(0);
		Date shifteDate = dateList.get(1);
		Date afterOneDate = DateTimeUtils.addDays(shifteDate, 1);
		int notInCount = 0;
		for (int i = 0; i < listWorklv.size(); i++) {
			String itime[] = listWorklv.get(i).split("-");
			for (int j = 0; j < listshiftdt.size(); j++) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String jtime[] = listshiftdt.get(j).split("-");
				if (compareTimeDayUtil(jtime[0], jtime[1])) {
					int compare = compareDate(df.format(worklvDate) + " " + itime[0] + ":00",
							df.format(worklvDate) + " " + itime[1] + ":00",
							df.format(afterOneDate) + " " + "00:00:00",
							df.format(afterOneDate) + " " + jtime[1] + ":00", "yyyy-MM-dd HH:mm:ss");
					if (compare < 0) {
						if (lvObjType == 1 || lvObjType == 2) {
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.0197",
									itime[0] + "-" + itime[1], jtime[0] + "-" + jtime[1]));

						} else {
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.0730",
									itime[0] + "-" + itime[1], jtime[0] + "-" + jtime[1]));
						}
					}
				} else {
					if (!DateTimeUtils.notEqual(worklvDate, shifteDate)) {
						int compare = compareDate(df.format(worklvDate) + " " + itime[0] + ":00",
								df.format(worklvDate) + " " + itime[1] + ":00",
								df.format(shifteDate) + " " + jtime[0] + ":00",
								df.format(shifteDate) + " " + jtime[1] + ":00", "yyyy-MM-dd HH:mm:ss");
						if (compare < 0) {
							if (lvObjType == 1 || lvObjType == 2) {
								throw new BusinessException(messageHelper.getAsFormat("bs.msg.0197",
										itime[0] + "-" + itime[1], jtime[0] + "-" + jtime[1]));

							} else {
								throw new BusinessException(messageHelper.getAsFormat("bs.msg.0730",
										itime[0] + "-" + itime[1], jtime[0] + "-" + jtime[1]));
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Returns 1 when the range date1–date2 is non-empty and lies within date3–date4, ends
	 * included, and −1 otherwise. All four strings are parsed with dateFormt, and a parse failure
	 * becomes SystemException. Example: 09:00–11:00 within 08:00–12:00 gives 1, 11:00–12:30 gives
	 * −1 because it ends after 12:00, and 10:00–10:00 gives −1 because it is empty.
	 */
	private int compareDate(String date1, String date2, String date3, String date4, String dateFormt) {
		DateFormat df = new SimpleDateFormat(dateFormt);
		try {
			Date dt1 = df.parse(date1);
			Date dt2 = df.parse(date2);
			Date dt3 = df.parse(date3);
			Date dt4 = df.parse(date4);
			if (dt1.getTime() < dt3.getTime() || dt2.getTime() > dt4.getTime() || dt1.getTime() >= dt2.getTime()) {
				return -1;
			} else {
				return 1;
			}
		} catch (Exception e) {
			throw new SystemException(e.getMessage(), e);

		}
	}

	/**
	 * Returns true when endTime is not after beginTime as HH:mm, which callers treat as a range
	 * running past midnight. 22:00 to 06:00 gives true, 08:00 to 17:00 gives false, and equal
	 * times give true. Parse failures become BusinessException.
	 */
	private boolean compareTimeDayUtil(String beginTime, String endTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		try {
			if (sdf.parse(endTime).getTime() > sdf.parse(beginTime).getTime()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
	}

	/**
	 * Writes one ims log row of type m that holds the update parameters, is keyed by the record's
	 * worklv_code, and carries the action label as remark.
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "worklv_code"));
		logParams.setString("remark", remark);
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * These public entry points delegate to the inherited internal operations. The per-row work
	 * this class supplies for them is confirmRow, submitRow and unSubmitRow.
	 */
	public DataRow confirm(Params params) {
		return internalConfirm(params);
	}

	public DataRow submit(Params params) {
		return internalSubmit(params);
	}

	public DataRow unSubmit(Params params) {
		return internalUnSubmit(params);
	}

}
