/*
 * Validates and answers lookups on a C0 sampling table stored in qc_spl_sch_cz. beforeUpdateRow
 * and afterImport both call checkRow, which requires bat_b < bat_e and passes each filled
 * spl_qty01..16 column to the common checkSpl. getSchResult loads a plan's rows ordered by bat_b,
 * rounds sd_mqty to a whole number following an organisation parameter, finds the row whose
 * bat_b..bat_e range contains that number, and reads the spl_qty column selected by aql. initData
 * builds the fixed table of ranges and column values as ScriptParams rows and returns it without
 * writing it.
 */
package com.renvevex.ims.common.service.qc.splschmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.ImportHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * C0抽样计划
 * 
 */
public class QcSplSchC0Service extends BaseService {
	@Autowired
	private QcSplSchCommonService qcSplSchCommonService;
	@Autowired
	private QcSplSchMilStd1916Service qcSplSchMilStd1916Service;
	@Autowired
	private ImportHelper importHelper;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	public void beforeUpdateRow(UpdateRowEventObject event) {
		this.checkRow(event.getCurrentRow(), event.getModel().getModelCode());
	}

	public void afterImport(DataRow importParams, DataRow result) {
		//操作对象
		DataTable dataTable = result.getObject("result_data", DataTable.class);
		for (DataRow row : dataTable.getRows()) {
			// Only rows that have no import error yet are validated, so an earlier message is not
			// overwritten.
			if (row.notExistsOrIsEmpty("_error_message_")) {
				try {
					// A failing check is turned into that row's _error_message_, and the loop goes
					// on with the remaining rows.
					this.checkRow(row, importParams.getString("model_code"));
				} catch (RuntimeException e) {
					//设置错误信息,返回客户端，不中断执行
					row.setString("_error_message_", e.getMessage());
				}
			}
		}
		//重新生成msg_xml和excel文件
		importHelper.rebuildResult(importParams, result);
	}

	public DataRow getSchResult(DataRow dataRow) {
		//1.读取表格资料
		String sql = "select bat_b,bat_e,seq,spl_qty02,spl_qty03,spl_qty04,spl_qty05,spl_qty06,spl_qty07,spl_qty08,spl_qty09,spl_qty10,spl_qty11,spl_qty12," +
				"spl_qty13,spl_qty14,spl_qty15,org_code,spl_qty16,spl_sch_code,spl_qty01 from qc_spl_sch_cz where spl_sch_code = :spl_sch_code and org_code = :org_code order by bat_b ";
		DataRow params = DataRowImpl.create();
		// getStringOrOld lets this run on an edited row as well as an unchanged one, falling back
		// to the old value when no current value is present.
		params.setString("spl_sch_code", DataRowUtils.getStringOrOld(dataRow, "spl_sch_code"));
		params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
		DataTable dataTable = this.masterDaoHelper.select(sql, params);
		if (dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.get("qc.msg.0072"));
		}
		BigDecimal sdMqty = DataRowUtils.getNumericOrOld(dataRow, "sd_mqty");
		//如果不是整数按参数取整
		if (NumberUtils.notEqual(sdMqty, new BigDecimal(sdMqty.intValue()))) {
			//读取业务组织参数的取整方式
			int coPrm = bsOrgPrmService.getInt(DataRowUtils.getStringOrOld(dataRow, "org_code"), "bsp172", false);
			//1：无条件进位 2：无条件舍去 3：四舍五入
			if (coPrm == 1) {
				sdMqty = sdMqty.setScale(0, RoundingMode.UP);
			} else if (coPrm == 2) {
				sdMqty = sdMqty.setScale(0, RoundingMode.DOWN);
			} else if (coPrm == 3) {
				sdMqty = sdMqty.setScale(0, RoundingMode.HALF_UP);
			}
		}
		DataRow curRow = null;
		int i;
		for (i = 0; i < dataTable.size(); i++) {
			// The first row whose inclusive range contains the quantity wins, so 120 matches the
			// 91..150 row.
			if (BigDecimal.valueOf(dataTable.get(i).getInt("bat_b")).compareTo(sdMqty) <= 0 && BigDecimal.valueOf(dataTable.get(i).getInt("bat_e")).compareTo(sdMqty) >= 0) {
				curRow = dataTable.get(i);
				break;
			}
		}
		if (null == curRow) {
			throw new BusinessException(messageHelper.get("qc.msg.0073"));
		}
		//处理AQL
		String columnName = "spl_qty" + String.format("%02d", DataRowUtils.getIntOrOld(dataRow, "aql"));
		String splQty = curRow.getString(columnName);
		// A "*" entry is replaced by the first non-"*" value found in the same column of later
		// rows; with aql 5 and quantity 120 the search moves on to the 151..280 row and returns
		// "200".
		if (Objects.equals("*", splQty)) {
			// The loop starts at the matched row itself, and if every later row also holds "*" the
			// result stays "*".
			for (int j = i; j < dataTable.size(); j++) {
				splQty = dataTable.get(j).getString(columnName);
				if (Objects.equals("*", splQty)) {
					continue;
				}
				break;
			}
		}
		DataRow result = DataRowImpl.create();
		result.setString("spl_qty", splQty);
		// ac_re is "0 1" for every match, whatever the quantity or aql.
		result.setString("ac_re", "0 1");
		return result;
	}

	@MasterTransactional
	public DataRow initData(DataRow params) {
		DataRow tableParams = DataRowImpl.create();

		DataTable qcSplSchC0Table = new DataTable();
		// Each call supplies bat_b, bat_e and then spl_qty01 to spl_qty16 in column order; the
		// ranges run from 2 up to 999999 without gaps.
		qcSplSchC0Table.add(row(2, 8, "*", "*", "*", "*", "*", "*", "*", "*", "*", "*", "*", "*", "5", "3", "2", "2"));
		qcSplSchC0Table.add(row(9, 15, "*", "*", "*", "*", "*", "*", "*", "*", "*", "*", "13", "8", "5", "3", "2", "2"));
		qcSplSchC0Table.add(row(16, 25, "*", "*", "*", "*", "*", "*", "*", "*", "*", "20", "13", "8", "5", "3", "3", "2"));
		qcSplSchC0Table.add(row(26, 50, "*", "*", "*", "*", "*", "*", "*", "*", "32", "20", "13", "8", "5", "5", "5", "3"));
		qcSplSchC0Table.add(row(51, 90, "*", "*", "*", "*", "*", "*", "80", "50", "32", "20", "13", "8", "7", "6", "5", "4"));
		qcSplSchC0Table.add(row(91, 150, "*", "*", "*", "*", "*", "125", "80", "50", "32", "20", "13", "12", "11", "7", "6", "5"));
		qcSplSchC0Table.add(row(151, 280, "*", "*", "*", "*", "200", "125", "80", "50", "32", "20", "20", "19", "13", "10", "7", "6"));
		qcSplSchC0Table.add(row(281, 500, "*", "*", "*", "315", "200", "125", "80", "50", "48", "47", "29", "21", "16", "11", "9", "7"));
		qcSplSchC0Table.add(row(501, 1200, "*", "800", "500", "315", "200", "125", "80", "75", "73", "47", "34", "27", "19", "15", "11", "8"));
		qcSplSchC0Table.add(row(1201, 3200, "1250", "800", "500", "315", "200", "125", "120", "116", "73", "53", "42", "35", "23", "18", "13", "9"));
		qcSplSchC0Table.add(row(3201, 10000, "1250", "800", "500", "315", "200", "192", "189", "116", "86", "68", "50", "38", "29", "22", "15", "9"));
		qcSplSchC0Table.add(row(10001, 35000, "1250", "800", "500", "315", "300", "294", "189", "135", "108", "77", "60", "46", "35", "29", "15", "9"));
		qcSplSchC0Table.add(row(35001, 150000, "1250", "800", "500", "490", "476", "294", "218", "170", "123", "96", "74", "56", "40", "29", "15", "9"));
		qcSplSchC0Table.add(row(150001, 500000, "1250", "800", "750", "715", "476", "345", "270", "200", "156", "119", "90", "64", "40", "29", "15", "9"));
		qcSplSchC0Table.add(row(500001, 999999, "1250", "1200", "1112", "715", "556", "435", "303", "244", "189", "143", "102", "64", "40", "29", "15", "9"));
		//将C0信息表放到返回值tableParams中
		tableParams.setObject("qcSplSchC0Table", qcSplSchC0Table);
		return tableParams;
	}

	private ScriptParams row(Integer batb, Integer bate, String splQty01, String splQty02, String splQty03, String splQty04, String splQty05, String splQty06, String splQty07,
			String splQty08, String splQty09, String splQty10, String splQty11, String splQty12, String splQty13, String splQty14, String splQty15, String splQty16) {
		// INSERT_OR_UPDATE marks each row so that an existing row is updated and a missing one is
		// inserted.
		ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setInt("bat_b", batb);
		dataRow.setInt("bat_e", bate);
		dataRow.setString("spl_qty01", splQty01);
		dataRow.setString("spl_qty02", splQty02);
		dataRow.setString("spl_qty03", splQty03);
		dataRow.setString("spl_qty04", splQty04);
		dataRow.setString("spl_qty05", splQty05);
		dataRow.setString("spl_qty06", splQty06);
		dataRow.setString("spl_qty07", splQty07);
		dataRow.setString("spl_qty08", splQty08);
		dataRow.setString("spl_qty09", splQty09);
		dataRow.setString("spl_qty10", splQty10);
		dataRow.setString("spl_qty11", splQty11);
		dataRow.setString("spl_qty12", splQty12);
		dataRow.setString("spl_qty13", splQty13);
		dataRow.setString("spl_qty14", splQty14);
		dataRow.setString("spl_qty15", splQty15);
		dataRow.setString("spl_qty16", splQty16);
		return dataRow;
	}

	//修改校验
	private void checkRow(DataRow row, String modelCode) {
		//开始批量必须小于结束批量
		if (row.existsAndNotNull("bat_b") && row.existsAndNotNull("bat_e") && NumberUtils.greaterEqual(row.getNumeric("bat_b"), row.getNumeric("bat_e"))) {
			// Raised when bat_b is equal to or larger than bat_e; the check is skipped if either
			// value is absent or null.
			throw new BusinessException(messageHelper.getAsFormat("qc.msg.0025", new Object[] { NumberUtils.toStr(row.getNumeric("bat_b")),
					NumberUtils.toStr(row.getNumeric("bat_e")) }));
		}
		// Covers the columns spl_qty01 to spl_qty16 that getSchResult may read; empty columns are
		// not checked.
		for (int i = 0; i < 16; i++) {
			String columnName = "spl_qty" + String.format("%02d", i + 1);
			if (row.existsAndNotNull(columnName)) {
				qcSplSchCommonService.checkSpl(row.getString(columnName), columnName, modelCode);
			}
		}
	}
}
