/*
 * Keeps sampling-scheme rows valid and turns an inspection lot into a sample size and an
 * acceptance/rejection pair. The save and import hooks set spl_type from the model code's last
 * character and check each row's code letter, sample quantity and its twenty-six aql columns.
 * During import, a check failure is written into the row as its error message instead of being
 * thrown. getSchResult maps the lot quantity to a code letter through qc_spl_sch_co, reads that
 * letter's qc_spl_sch105e row, and follows ↓ and ↑ cells to neighbouring letters. initData returns
 * built-in default tables as INSERT_OR_UPDATE script rows, picked by spl_sch_type; the spl_type
 * the hooks store is the value getSchResult later filters on through qc_lev.
 */
package com.renvevex.ims.common.service.qc.splschmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.ImportHelper;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * masterDaoHelper, messageHelper and checkHelper are used below without being declared here, so
 * they come through BaseService; every query and message in this class goes through them.
 */
public class QcSplSchMilStd105eService extends BaseService {

	/**
	 * Supplies checkAcre, the per-column check that checkRow runs on each filled aql cell.
	 */
	@Autowired
	private QcSplSchCommonService qcSplSchCommonService;
	/**
	 * Used only at the end of afterImport, after error messages have been written into the import
	 * rows.
	 */
	@Autowired
	private ImportHelper importHelper;

	/**
	 * Read only in getSchResult, to fetch the organisation parameter "bsp172" that picks the
	 * rounding mode for a lot quantity with a fraction.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * Save hook: stamps spl_type from the model code and then validates the row, so a bad row
	 * throws before it is stored. endsWith with a single character looks only at the last
	 * character, so a model code ending in "3" gets spl_type 3 whatever comes before it. A code
	 * ending in any other character leaves spl_type as it was sent, but checkRow still runs.
	 */
	public void beforeUpdateRow(UpdateRowEventObject event) {
		if (event.getModel().getModelCode().endsWith("1")) {
			DataRow dataRow = event.getCurrentRow();
			dataRow.setInt("spl_type", 1);
		} else if (event.getModel().getModelCode().endsWith("2")) {
			DataRow dataRow = event.getCurrentRow();
			dataRow.setInt("spl_type", 2);
		} else if (event.getModel().getModelCode().endsWith("3")) {
			DataRow dataRow = event.getCurrentRow();
			dataRow.setInt("spl_type", 3);
		}
		// Runs after spl_type is set; the full model code goes through to checkAcre for every
		// filled aql column.
		checkRow(event.getCurrentRow(), event.getModel().getModelCode());

	}

	/**
	 * Import hook: re-runs checkRow on every imported row that has no error yet, so a row that
	 * already failed keeps its first message. A failing row does not stop the loop; the remaining
	 * rows are still checked.
	 */
	public void afterImport(DataRow importParams, DataRow result) {
		// The import result must carry its rows as a DataTable under "result_data"; the hook reads
		// and changes those rows in place.
		DataTable dataTable = result.getObject("result_data", DataTable.class);
		for (DataRow row : dataTable.getRows()) {
			if (row.notExistsOrIsEmpty("_error_message_")) {
				try {
					// The model code comes from the import parameters rather than from an event,
					// because this hook gets no model object.
					checkRow(row, importParams.getString("model_code"));
				} catch (RuntimeException e) {
					// The exception text becomes the row's "_error_message_", which also makes the
					// row skip any later check in this loop.
					row.setString("_error_message_", e.getMessage());

				}
			}
		}
		// Must come after the loop, so the rebuilt result includes the messages just written.
		importHelper.rebuildResult(importParams, result);

	}

	/**
	 * Per-row import hook: sets spl_type the same way as beforeUpdateRow, but only when the parent
	 * row's spl_sch_type, read through getIntOrOld, is 1, 2 or 3. It does no validation;
	 * afterImport checks every row that has no error.
	 */
	public void beforeVirtualImportRow(ImportRowEventObject event) {
		if (Arrays.asList(1, 2, 3).contains(DataRowUtils.getIntOrOld(event.getParentRow(), "spl_sch_type"))) {
			if (event.getModel().getModelCode().endsWith("1")) {
				DataRow dataRow = event.getCurrentRow();
				dataRow.setInt("spl_type", 1);
			} else if (event.getModel().getModelCode().endsWith("2")) {
				DataRow dataRow = event.getCurrentRow();
				dataRow.setInt("spl_type", 2);
			} else if (event.getModel().getModelCode().endsWith("3")) {
				DataRow dataRow = event.getCurrentRow();
				dataRow.setInt("spl_type", 3);
			}
		}
	}

	/**
	 * Resolves a sampling result from the fields sd_mqty, org_code, spl_lev, qc_lev, spl_sch_code
	 * and aql of dataRow. It returns a new row holding "spl_qty" as text and "ac_re" as the cell
	 * text. It throws BusinessException qc.msg.0069 when no quantity band matches, qc.msg.0070
	 * when the scheme has no rows for that organisation, type and code, and qc.msg.0071 with the
	 * letter when the letter is not among them.
	 */
	public DataRow getSchResult(DataRow dataRow) {
		// 找出对应抽样水准和样本范围
		String sql = "select spl_sch_co_code,bat_b,bat_e,genl1,genl2,genl3,spcl1,spcl2,spcl3,spcl4 from qc_spl_sch_co "
				+ "where bat_b <= :sd_mqty and bat_e >= :sd_mqty";
		DataRow params = DataRowImpl.create();
		// The lot quantity is read through getNumericOrOld and may hold a fraction, which the next
		// block reduces to a whole number.
		BigDecimal sdMqty = DataRowUtils.getNumericOrOld(dataRow, "sd_mqty");
		//如果有小数点,根据参数进位规则转换
		if (NumberUtils.notEqual(sdMqty, new BigDecimal(sdMqty.intValue()))) {
			// The org parameter picks the rounding: 1 rounds up, 2 rounds down, 3 rounds half up.
			// For 12.5 these give 13, 12 and 13, and for 12.4 under 3 it gives 12. Any other value
			// leaves the fraction in place, and the band query then compares the fractional
			// amount.
			int coPrm = bsOrgPrmService.getInt(DataRowUtils.getStringOrOld(dataRow, "org_code"),
					"bsp172", false);
			if (coPrm == 1) {
				sdMqty = sdMqty.setScale(0, RoundingMode.UP);
			} else if (coPrm == 2) {
				sdMqty = sdMqty.setScale(0, RoundingMode.DOWN);
			} else if (coPrm == 3) {
				sdMqty = sdMqty.setScale(0, RoundingMode.HALF_UP);
			}
		}

		// One value fills both :sd_mqty placeholders, so the band test is bat_b <= quantity <=
		// bat_e with both ends inclusive.
		params.setNumeric("sd_mqty", sdMqty);
		// selectOne returns a single band row; its genl and spcl columns hold the code letter for
		// each sampling level.
		DataRow drow = masterDaoHelper.selectOne(sql, params);
		if (null == drow) {
			// No band covers the quantity, so nothing further can be looked up.
			throw new BusinessException(messageHelper.get("qc.msg.0069"));
		}

		// 找对应抽样字码
		String charCode = null;
		// Levels 11 to 14 read spcl1 to spcl4 and levels 21 to 23 read genl1 to genl3; for example
		// spl_lev 22 takes genl2. Any other level leaves charCode null.
		int splLev = DataRowUtils.getIntOrOld(dataRow, "spl_lev");
		if (splLev == 11) {
			charCode = drow.getString("spcl1");
		} else if (splLev == 12) {
			charCode = drow.getString("spcl2");
		} else if (splLev == 13) {
			charCode = drow.getString("spcl3");
		} else if (splLev == 14) {
			charCode = drow.getString("spcl4");
		} else if (splLev == 21) {
			charCode = drow.getString("genl1");
		} else if (splLev == 22) {
			charCode = drow.getString("genl2");
		} else if (splLev == 23) {
			charCode = drow.getString("genl3");
		}

		// 找对应的抽样方案
		int qcLev = DataRowUtils.getIntOrOld(dataRow, "qc_lev");
		// qc_lev is matched against spl_type, which is the value the save and import hooks derive
		// from the model code. Ordering by spl_code ascending puts neighbouring letters at
		// neighbouring indexes, and the ↓ and ↑ walks below depend on that order.
		sql = "select org_code,spl_sch_code,seq,spl_type,spl_code,spl_qty,"
				+ "aql01,aql02,aql03,aql04,aql05,aql06,aql07,aql08,aql09,aql10,aql11,aql12,"
				+ "aql13,aql14,aql15,aql16,aql17,aql18,aql19,aql20,aql21,aql22,aql23,aql24,aql25,aql26 "
				+ "from qc_spl_sch105e where org_code = :org_code and spl_type = :qc_lev and spl_sch_code = :spl_sch_code order by spl_code asc";
		params = DataRowImpl.create();
		params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
		params.setInt("qc_lev", qcLev);
		params.setString("spl_sch_code", DataRowUtils.getStringOrOld(dataRow, "spl_sch_code"));
		// Fetches every letter row of the chosen scheme and type, not just the wanted one, so the
		// arrow walks can move to other letters.
		DataTable dataTable = masterDaoHelper.select(sql, params);
		if (dataTable.isEmpty()) {
			// The scheme has no rows for this organisation, type and code.
			throw new BusinessException(messageHelper.get("qc.msg.0070"));
		}

		DataRow curRow = null;
		// 查出对应字码的抽样方案，查不到则报错
		int i = 0;
		// i is declared outside the loop so that after break it still holds the matched index,
		// where both arrow walks start.
		for (; i < dataTable.size(); i++) {
			if (Objects.equals(dataTable.get(i).getString("spl_code"), charCode)) {
				curRow = dataTable.get(i);
				break;
			}
		}
		// 再根据aql去对应的生产方按里面查
		if (null == curRow) {
			// The message carries the letter that was looked for; a level outside the mapping
			// gives a null letter here.
			throw new BusinessException(messageHelper.getAsFormat("qc.msg.0071", charCode));
		}

		// The aql number is zero-padded to two digits to name the column, so 7 gives "aql07" and
		// 16 gives "aql16"; these match the aql01 to aql26 columns in the query above.
		String columnName = "aql" + String.format("%02d", DataRowUtils.getIntOrOld(dataRow, "aql"));
		String acre = curRow.getString(columnName);
		// The sample size starts as the matched row's own and is replaced whenever an arrow walk
		// moves to another row.
		int splQty = curRow.getInt("spl_qty");
		if (Objects.equals("↓", acre)) {
			// 该查询对应字码+1
			for (int j = i; j < dataTable.size(); j++) {
				// ↓ walk, toward later letters: the first pass re-reads the matched row, and each
				// later row's cell and sample size overwrite the previous ones until a cell is not
				// ↓. With rows like initData's first type-1 table, letter A and aql 16 passes B
				// (still ↓) and stops at C, giving ac_re "1 2" and spl_qty 5.
				acre = dataTable.get(j).getString(columnName);
				splQty = dataTable.get(j).getInt("spl_qty");
				// A ↓ cell moves on to the next row; any other cell ends the walk with that row's
				// values.
				if (Objects.equals("↓", acre)) {
					continue;
				}
				break;
			}
		} else if (Objects.equals("↑", acre)) {
			// 该查询对应字码-1
			for (int k = i; k >= 0; k--) {
				// ↑ walk, toward earlier letters, built the same way as the ↓ walk. With rows like
				// initData's first type-1 table, letter B and aql 15 holds ↑ and moves to A,
				// giving ac_re "0 1" and spl_qty 2.
				acre = dataTable.get(k).getString(columnName);
				splQty = dataTable.get(k).getInt("spl_qty");
				if (Objects.equals("↑", acre)) {
					continue;
				}
				break;
			}

		}
		// A new row is returned; dataRow is read here but never written.
		DataRow result = DataRowImpl.create();
		// The sample size is stored as text, taken from whichever row the arrow walk ended on.
		result.setString("spl_qty", splQty + "");
		// ac_re is the cell text as stored, for example "1 2".
		result.setString("ac_re", acre);
		return result;

	}

	/**
	 * Builds default scheme tables in memory and returns them keyed by table name. spl_sch_type 1,
	 * 2 and 3 each give three tables; any other value returns an empty DataRow. Each row is made
	 * by row() and lists a letter, a sample size and twenty-six aql cells in column order, holding
	 * either a pair or ↓ or ↑ for getSchResult to follow.
	 */
	@MasterTransactional
	public DataRow initData(DataRow params) {
		DataRow tableParams = DataRowImpl.create();
		// Type 1 fills the keys qcSplSch105e1Table, qcSplSch105e2Table and qcSplSch105e3Table.
		if (params.getInt("spl_sch_type") == 1) {
			DataTable qcSplSch105e1Table = new DataTable();
			qcSplSch105e1Table.add(row("A", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "30 31"));
			qcSplSch105e1Table.add(row("B", 3, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3",
					"3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "30 31", "44 45"));
			qcSplSch105e1Table.add(row("C", 5, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4",
					"5 6", "7 8", "10 11", "14 15", "21 22", "30 31", "44 45", "↑"));
			qcSplSch105e1Table.add(row("D", 8, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6",
					"7 8", "10 11", "14 15", "21 22", "30 31", "44 45", "↑", "↑"));
			qcSplSch105e1Table.add(row("E", 13, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11",
					"14 15", "21 22", "30 31", "44 45", "↑", "↑", "↑"));
			qcSplSch105e1Table.add(row("F", 20, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15",
					"21 22", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e1Table.add(row("G", 32, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e1Table.add(row("H", 50, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e1Table.add(row("J", 80, "↓", "↓", "↓", "↓", "↓", "↓", "0 1",
					"↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e1Table.add(row("K", 125, "↓", "↓", "↓", "↓", "↓", "0 1", "↑",
					"↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e1Table.add(row("L", 200, "↓", "↓", "↓", "↓", "0 1", "↑", "↓",
					"1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e1Table.add(row("M", 315, "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3",
					"3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e1Table.add(row("N", 500, "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4",
					"5 6", "7 8", "10 11", "14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e1Table.add(row("P", 800, "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8",
					"10 11", "14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e1Table.add(row("Q", 1250, "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11",
					"14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e1Table.add(row("R", 2000, "↑", "↑", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11",
					"14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			tableParams.setObject("qcSplSch105e1Table", qcSplSch105e1Table);

			// The second type-1 table has one more letter, S with sample size 3150, after R.
			DataTable qcSplSch105e2Table = new DataTable();
			// Here the lowest letter's first pair, "0 1", sits one column further right than in
			// the first table.
			qcSplSch105e2Table.add(row("A", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↓",
					"↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "27 28"));
			qcSplSch105e2Table.add(row("B", 3, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "27 28", "41 42"));
			qcSplSch105e2Table.add(row("C", 5, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3",
					"3 4", "5 6", "8  9", "12 13", "18 19", "27 28", "41 42", "↑"));
			qcSplSch105e2Table.add(row("D", 8, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4",
					"5 6", "8  9", "12 13", "18 19", "27 28", "41 42", "↑", "↑"));
			qcSplSch105e2Table.add(row("E", 13, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6",
					"8  9", "12 13", "18 19", "27 28", "41 42", "↑", "↑", "↑"));
			qcSplSch105e2Table.add(row("F", 20, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "8  9",
					"12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e2Table.add(row("G", 32, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e2Table.add(row("H", 50, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e2Table.add(row("J", 80, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e2Table.add(row("K", 125, "↓", "↓", "↓", "↓", "↓", "↓", "0 1",
					"↑", "↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e2Table.add(row("L", 200, "↓", "↓", "↓", "↓", "↓", "0 1", "↑",
					"↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e2Table.add(row("M", 315, "↓", "↓", "↓", "↓", "0 1", "↑", "↓",
					"1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e2Table.add(row("N", 500, "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3",
					"3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e2Table.add(row("P", 800, "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4",
					"5 6", "8  9", "12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e2Table.add(row("Q", 1250, "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6",
					"8  9", "12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e2Table.add(row("R", 2000, "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "8  9",
					"12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e2Table.add(row("S", 3150, "↑", "↑", "1 2", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			tableParams.setObject("qcSplSch105e2Table", qcSplSch105e2Table);

			// In the third type-1 table the letters A, B and C all have sample size 2.
			DataTable qcSplSch105e3Table = new DataTable();
			// The last row, R, has sample size 2000, the same as the first table's R.
			qcSplSch105e3Table.add(row("A", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "30 31"));
			qcSplSch105e3Table.add(row("B", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑"));
			qcSplSch105e3Table.add(row("C", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3",
					"3 4", "5 6", "6 7", "8  9", "10 11", "14 15", "21 22", "↑"));
			qcSplSch105e3Table.add(row("D", 3, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4",
					"5 6", "6 7", "8  9", "10 11", "14 15", "21 22", "↑", "↑"));
			qcSplSch105e3Table.add(row("E", 5, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4", "5 6",
					"6 7", "8  9", "10 11", "14 15", "21 22", "↑", "↑", "↑"));
			qcSplSch105e3Table.add(row("F", 8, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4", "5 6", "6 7", "8  9",
					"10 11", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e3Table.add(row("G", 13, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4", "5 6", "6 7", "8  9", "10 11",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e3Table.add(row("H", 20, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4", "5 6", "6 7", "8  9", "10 11", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e3Table.add(row("J", 32, "↓", "↓", "↓", "↓", "↓", "↓", "0 1",
					"↑", "↓", "↓", "1 2", "2 3", "3 4", "5 6", "6 7", "8  9", "10 11", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e3Table.add(row("K", 50, "↓", "↓", "↓", "↓", "↓", "0 1", "↑",
					"↓", "↓", "1 2", "2 3", "3 4", "5 6", "6 7", "8  9", "10 11", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e3Table.add(row("L", 80, "↓", "↓", "↓", "↓", "0 1", "↑", "↓",
					"↓", "1 2", "2 3", "3 4", "5 6", "6 7", "8  9", "10 11", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e3Table.add(row("M", 125, "↓", "↓", "↓", "0 1", "↑", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "6 7", "8  9", "10 11", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e3Table.add(row("N", 200, "↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3",
					"3 4", "5 6", "6 7", "8  9", "10 11", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e3Table.add(row("P", 315, "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4",
					"5 6", "6 7", "8  9", "10 11", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e3Table.add(row("Q", 500, "0 1", "↑", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "6 7",
					"8  9", "10 11", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch105e3Table.add(row("R", 2000, "↑", "↑", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11",
					"14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));

			tableParams.setObject("qcSplSch105e3Table", qcSplSch105e3Table);
		} else if (params.getInt("spl_sch_type") == 2) {
			// Type 2 fills the keys qcSplSch28281Table, qcSplSch28282Table and qcSplSch28283Table,
			// built in the same shape as the type-1 tables.
			DataTable qcSplSch28281Table = new DataTable();
			// Letters A to R, sample sizes 2 to 2000.
			qcSplSch28281Table.add(row("A", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "30 31"));
			qcSplSch28281Table.add(row("B", 3, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3",
					"3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "30 31", "44 45"));
			qcSplSch28281Table.add(row("C", 5, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4",
					"5 6", "7 8", "10 11", "14 15", "21 22", "30 31", "44 45", "↑"));
			qcSplSch28281Table.add(row("D", 8, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6",
					"7 8", "10 11", "14 15", "21 22", "30 31", "44 45", "↑", "↑"));
			qcSplSch28281Table.add(row("E", 13, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11",
					"14 15", "21 22", "30 31", "44 45", "↑", "↑", "↑"));
			qcSplSch28281Table.add(row("F", 20, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15",
					"21 22", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28281Table.add(row("G", 32, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28281Table.add(row("H", 50, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28281Table.add(row("J", 80, "↓", "↓", "↓", "↓", "↓", "↓", "0 1",
					"↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28281Table.add(row("K", 125, "↓", "↓", "↓", "↓", "↓", "0 1", "↑",
					"↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28281Table.add(row("L", 200, "↓", "↓", "↓", "↓", "0 1", "↑", "↓",
					"1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28281Table.add(row("M", 315, "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3",
					"3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28281Table.add(row("N", 500, "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4",
					"5 6", "7 8", "10 11", "14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28281Table.add(row("P", 800, "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8",
					"10 11", "14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28281Table.add(row("Q", 1250, "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11",
					"14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28281Table.add(row("R", 2000, "↑", "↑", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11",
					"14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			tableParams.setObject("qcSplSch28281Table", qcSplSch28281Table);

			// The middle type-2 table also ends with letter S and sample size 3150.
			DataTable qcSplSch28282Table = new DataTable();
			qcSplSch28282Table.add(row("A", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↓",
					"↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "27 28"));
			qcSplSch28282Table.add(row("B", 3, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "27 28", "41 42"));
			qcSplSch28282Table.add(row("C", 5, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3",
					"3 4", "5 6", "8  9", "12 13", "18 19", "27 28", "41 42", "↑"));
			qcSplSch28282Table.add(row("D", 8, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4",
					"5 6", "8  9", "12 13", "18 19", "27 28", "41 42", "↑", "↑"));
			qcSplSch28282Table.add(row("E", 13, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6",
					"8  9", "12 13", "18 19", "27 28", "41 42", "↑", "↑", "↑"));
			qcSplSch28282Table.add(row("F", 20, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "8  9",
					"12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28282Table.add(row("G", 32, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28282Table.add(row("H", 50, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28282Table.add(row("J", 80, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28282Table.add(row("K", 125, "↓", "↓", "↓", "↓", "↓", "↓", "0 1",
					"↑", "↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28282Table.add(row("L", 200, "↓", "↓", "↓", "↓", "↓", "0 1", "↑",
					"↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28282Table.add(row("M", 315, "↓", "↓", "↓", "↓", "0 1", "↑", "↓",
					"1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28282Table.add(row("N", 500, "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3",
					"3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28282Table.add(row("P", 800, "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4",
					"5 6", "8  9", "12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28282Table.add(row("Q", 1250, "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6",
					"8  9", "12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28282Table.add(row("R", 2000, "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "8  9",
					"12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28282Table.add(row("S", 3150, "↑", "↑", "1 2", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));

			tableParams.setObject("qcSplSch28282Table", qcSplSch28282Table);

			// As in the third type-1 table, letters A, B and C here have sample size 2.
			DataTable qcSplSch28283Table = new DataTable();
			qcSplSch28283Table.add(row("A", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "30 31"));
			qcSplSch28283Table.add(row("B", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑"));
			qcSplSch28283Table.add(row("C", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3",
					"3 4", "5 6", "6 7", "8  9", "10 11", "14 15", "21 22", "↑"));
			qcSplSch28283Table.add(row("D", 3, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4",
					"5 6", "6 7", "8  9", "10 11", "14 15", "21 22", "↑", "↑"));
			qcSplSch28283Table.add(row("E", 5, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4", "5 6",
					"6 7", "8  9", "10 11", "14 15", "21 22", "↑", "↑", "↑"));
			qcSplSch28283Table.add(row("F", 8, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4", "5 6", "6 7", "8  9",
					"10 11", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28283Table.add(row("G", 13, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4", "5 6", "6 7", "8  9", "10 11",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28283Table.add(row("H", 20, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4", "5 6", "6 7", "8  9", "10 11", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28283Table.add(row("J", 32, "↓", "↓", "↓", "↓", "↓", "↓", "0 1",
					"↑", "↓", "↓", "1 2", "2 3", "3 4", "5 6", "6 7", "8  9", "10 11", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28283Table.add(row("K", 50, "↓", "↓", "↓", "↓", "↓", "0 1", "↑",
					"↓", "↓", "1 2", "2 3", "3 4", "5 6", "6 7", "8  9", "10 11", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28283Table.add(row("L", 80, "↓", "↓", "↓", "↓", "0 1", "↑", "↓",
					"↓", "1 2", "2 3", "3 4", "5 6", "6 7", "8  9", "10 11", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28283Table.add(row("M", 125, "↓", "↓", "↓", "0 1", "↑", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "6 7", "8  9", "10 11", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28283Table.add(row("N", 200, "↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3",
					"3 4", "5 6", "6 7", "8  9", "10 11", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28283Table.add(row("P", 315, "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4",
					"5 6", "6 7", "8  9", "10 11", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28283Table.add(row("Q", 500, "0 1", "↑", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "6 7",
					"8  9", "10 11", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch28283Table.add(row("R", 2000, "↑", "↑", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11",
					"14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));

			tableParams.setObject("qcSplSch28283Table", qcSplSch28283Table);

		} else if (params.getInt("spl_sch_type") == 3) {
			// Type 3 fills the keys qcSplSch90151Table, qcSplSch90152Table and qcSplSch90153Table.
			DataTable qcSplSch90151Table = new DataTable();
			// Letters A to R, sample sizes 2 to 2000.
			qcSplSch90151Table.add(row("A", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "7  8", "10 11", "14 15", "21 22", "30 31"));
			qcSplSch90151Table.add(row("B", 3, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3",
					"3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "30 31", "44 45"));
			qcSplSch90151Table.add(row("C", 5, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4",
					"5 6", "7 8", "10 11", "14 15", "21 22", "30 31", "44 45", "↑"));
			qcSplSch90151Table.add(row("D", 8, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6",
					"7 8", "10 11", "14 15", "21 22", "30 31", "44 45", "↑", "↑"));
			qcSplSch90151Table.add(row("E", 13, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11",
					"14 15", "21 22", "30 31", "44 45", "↑", "↑", "↑"));
			qcSplSch90151Table.add(row("F", 20, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15",
					"21 22", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90151Table.add(row("G", 32, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90151Table.add(row("H", 50, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90151Table.add(row("J", 80, "↓", "↓", "↓", "↓", "↓", "↓", "0 1",
					"↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90151Table.add(row("K", 125, "↓", "↓", "↓", "↓", "↓", "0 1", "↑",
					"↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90151Table.add(row("L", 200, "↓", "↓", "↓", "↓", "0 1", "↑", "↓",
					"1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90151Table.add(row("M", 315, "↓", "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3",
					"3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90151Table.add(row("N", 500, "↓", "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4",
					"5 6", "7 8", "10 11", "14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90151Table.add(row("P", 800, "↓", "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8",
					"10 11", "14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90151Table.add(row("Q", 1250, "0 1", "↑", "↓", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11",
					"14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90151Table.add(row("R", 2000, "↑", "↑", "1 2", "2 3", "3 4", "5 6", "7 8", "10 11",
					"14 15", "21 22", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			tableParams.setObject("qcSplSch90151Table", qcSplSch90151Table);

			// In this table the column just after a letter's "0 1" holds ↓ instead of ↑, so a walk
			// from there moves to later letters.
			DataTable qcSplSch90152Table = new DataTable();
			qcSplSch90152Table.add(row("A", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↓",
					"↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "27 28"));
			qcSplSch90152Table.add(row("B", 3, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "27 28", "41 42"));
			qcSplSch90152Table.add(row("C", 5, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↓", "↓", "1 2", "2 3",
					"3 4", "5 6", "8  9", "12 13", "18 19", "27 28", "41 42", "↑"));
			qcSplSch90152Table.add(row("D", 8, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "0 1", "↓", "↓", "1 2", "2 3", "3 4",
					"5 6", "8  9", "12 13", "18 19", "27 28", "41 42", "↑", "↑"));
			qcSplSch90152Table.add(row("E", 13, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "0 1", "↓", "↓", "1 2", "2 3", "3 4", "5 6",
					"8  9", "12 13", "18 19", "27 28", "41 42", "↑", "↑", "↑"));
			qcSplSch90152Table.add(row("F", 20, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "0 1", "↓", "↓", "1 2", "2 3", "3 4", "5 6", "8  9",
					"12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90152Table.add(row("G", 32, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "0 1", "↓", "↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90152Table.add(row("H", 50, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "0 1", "↓", "↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90152Table.add(row("J", 80, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"0 1", "↓", "↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90152Table.add(row("K", 125, "↓", "↓", "↓", "↓", "↓", "↓", "0 1",
					"↓", "↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90152Table.add(row("L", 200, "↓", "↓", "↓", "↓", "↓", "0 1", "↓",
					"↓", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90152Table.add(row("M", 315, "↓", "↓", "↓", "↓", "0 1", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90152Table.add(row("N", 500, "↓", "↓", "↓", "0 1", "↓", "↓", "1 2", "2 3",
					"3 4", "5 6", "8  9", "12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90152Table.add(row("P", 800, "↓", "↓", "0 1", "↓", "↓", "1 2", "2 3", "3 4",
					"5 6", "8  9", "12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90152Table.add(row("Q", 1250, "↓", "0 1", "↓", "↓", "1 2", "2 3", "3 4", "5 6",
					"8  9", "12 13", "18 19", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90152Table.add(row("R", 2000, "0 1", "↑", "1 2", "1 2", "2 3", "3 4", "5 6", "8  9", "12 13",
					"18 19", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			tableParams.setObject("qcSplSch90152Table", qcSplSch90152Table);

			// The last type-3 table ends at R with sample size 800.
			DataTable qcSplSch90153Table = new DataTable();
			qcSplSch90153Table.add(row("A", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "7  8", "10 11", "14 15", "21 22", "30 31"));
			qcSplSch90153Table.add(row("B", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "↓",
					"1 2", "2 3", "3 4", "5 6", "7 8", "10 11", "14 15", "21 22", "30 31"));
			qcSplSch90153Table.add(row("C", 2, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3",
					"3 4", "4 5", "6 7", "8 9", "10 11", "14 15", "21 22", "↑"));
			qcSplSch90153Table.add(row("D", 3, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4",
					"4 5", "6 7", "8 9", "10 11", "14 15", "21 22", "↑", "↑"));
			qcSplSch90153Table.add(row("E", 5, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4", "4 5",
					"6 7", "8 9", "10 11", "14 15", "21 22", "↑", "↑", "↑"));
			qcSplSch90153Table.add(row("F", 8, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4", "4 5", "6 7", "8 9",
					"10 11", "14 15", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90153Table.add(row("G", 13, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4", "4 5", "6 7", "8 9", "10 11",
					"14 15", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90153Table.add(row("H", 20, "↓", "↓", "↓", "↓", "↓", "↓", "↓",
					"0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4", "4 5", "6 7", "8 9", "10 11", "14 15",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90153Table.add(row("J", 32, "↓", "↓", "↓", "↓", "↓", "↓", "0 1",
					"↑", "↓", "↓", "1 2", "2 3", "3 4", "4 5", "6 7", "8 9", "10 11", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90153Table.add(row("K", 50, "↓", "↓", "↓", "↓", "↓", "0 1", "↑",
					"↓", "↓", "1 2", "2 3", "3 4", "4 5", "6 7", "8 9", "10 11", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90153Table.add(row("L", 80, "↓", "↓", "↓", "↓", "0 1", "↑", "↓",
					"↓", "1 2", "2 3", "3 4", "4 5", "6 7", "8 9", "10 11", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90153Table.add(row("M", 125, "↓", "↓", "↓", "0 1", "↑", "↓", "↓",
					"1 2", "2 3", "3 4", "4 5", "6 7", "8 9", "10 11", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90153Table.add(row("N", 200, "↓", "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3",
					"3 4", "4 5", "6 7", "8 9", "10 11", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90153Table.add(row("P", 315, "↓", "0 1", "↑", "↓", "↓", "1 2", "2 3", "3 4",
					"4 5", "6 7", "8 9", "10 11", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90153Table.add(row("Q", 500, "0 1", "↑", "↑", "↓", "1 2", "2 3", "3 4", "4 5", "6 7",
					"8 9", "10 11", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			qcSplSch90153Table.add(row("R", 800, "↑", "↑", "↑", "1 2", "2 3", "3 4", "4 5", "6 7", "8 9",
					"10 11", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑", "↑",
					"↑", "↑", "↑", "↑", "↑", "↑", "↑"));
			tableParams.setObject("qcSplSch90153Table", qcSplSch90153Table);
		}
		// Only the keys of the chosen type are set; the caller looks them up by name.
		return tableParams;

	}

	/**
	 * Turns one positional list into a script row: the first string after splQty goes to aql01 and
	 * the last to aql26, so moving an argument moves the value to another column. The keys match
	 * the columns getSchResult reads and the columns checkRow validates.
	 */
	private ScriptParams row(String splCode, Integer splQty, String aql01, String aql02, String aql03, String aql04,
			String aql05, String aql06, String aql07, String aql08, String aql09, String aql10, String aql11,
			String aql12, String aql13, String aql14, String aql15, String aql16, String aql17, String aql18,
			String aql19, String aql20, String aql21, String aql22, String aql23, String aql24, String aql25,
			String aql26) {
		// INSERT_OR_UPDATE marks the row for insert or update by whatever runs these script rows;
		// only the letter, sample size and aql cells are set here.
		ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("spl_code", splCode);
		dataRow.setInt("spl_qty", splQty);
		dataRow.setString("aql01", aql01);
		dataRow.setString("aql02", aql02);
		dataRow.setString("aql03", aql03);
		dataRow.setString("aql04", aql04);
		dataRow.setString("aql05", aql05);
		dataRow.setString("aql06", aql06);
		dataRow.setString("aql07", aql07);
		dataRow.setString("aql08", aql08);
		dataRow.setString("aql09", aql09);
		dataRow.setString("aql10", aql10);
		dataRow.setString("aql11", aql11);
		dataRow.setString("aql12", aql12);
		dataRow.setString("aql13", aql13);
		dataRow.setString("aql14", aql14);
		dataRow.setString("aql15", aql15);
		dataRow.setString("aql16", aql16);
		dataRow.setString("aql17", aql17);
		dataRow.setString("aql18", aql18);
		dataRow.setString("aql19", aql19);
		dataRow.setString("aql20", aql20);
		dataRow.setString("aql21", aql21);
		dataRow.setString("aql22", aql22);
		dataRow.setString("aql23", aql23);
		dataRow.setString("aql24", aql24);
		dataRow.setString("aql25", aql25);
		dataRow.setString("aql26", aql26);
		return dataRow;
	}

	/**
	 * Validates one scheme row and throws a BusinessException on the first problem. Fields that
	 * are missing or null are skipped, so a partial row passes the checks it has data for. Both
	 * the save hook and the import hook call it, and the import hook turns its exception text into
	 * the row's error message.
	 */
	private void checkRow(DataRow row, String modelCode) {
		// Exactly one uppercase Latin letter: "A" passes, while "a", "AB" and "A1" fail. The
		// anchors make find() match the whole value.
		String reg = "^[A-Z]{1}$";
		if (row.existsAndNotNull("spl_code")) {
			// 字码
			if (!Pattern.compile(reg).matcher(row.getString("spl_code")).find()) {
				// Takes the text of qc.msg.0021 and inserts the formatted qc.msg.0086, which
				// carries the bad letter, right after the "QC0021" prefix and its colon.
				throw new BusinessException(messageHelper.get("qc.msg.0021").replace(
						"QC0021" + messageHelper.get("common.colon"), "QC0021" + messageHelper.get("common.colon")
								+ messageHelper.getAsFormat("qc.msg.0086", row.getString("spl_code"))));
			}
		}
		// 抽样数量
		if (row.existsAndNotNull("spl_qty")) {
			// The sample quantity check is delegated to checkHelper, with zero and
			// DbConstants.INT_MAX_VALUE passed along with the field name.
			checkHelper.checkNumberDataRow(row, "spl_qty", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
		}
		// 校验各aql列的接收/拒收值
		for (int i = 0; i < 26; i++) {
			// Builds aql01 to aql26, the same zero-padded names row() and getSchResult use.
			String columnName = "aql" + String.format("%02d", i + 1);
			if (row.existsAndNotNull(columnName)) {
				// Each filled aql cell is checked on its own, with its column name and the model
				// code passed along.
				qcSplSchCommonService.checkAcre(row.getString(columnName), columnName, modelCode);
			}
		}
	}

}
