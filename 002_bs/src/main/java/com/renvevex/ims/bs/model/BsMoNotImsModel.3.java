package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "bs/bsMoNotIms", supportAtt = true)
public class BsMoNotImsModel extends MasterDataModel {

	@Autowired
	private BsService bsService;

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Override
	protected void afterImport(final DataRow importParams, final DataRow result) {
		// Nothing is done except on the "import" step, and each branch also requires
		// virtual_import to be "y".
		if ("import".equals(importParams.getString("step"))) {
			if ("bs_mn_mtrl".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				Map<String, String> map = new HashMap<>(16);
				DataTable excelDataTable = (DataTable) result.getObject("result_data", DataTable.class);
				// The fl_day initialisation runs on the Excel rows only, before they are merged
				// with the grid rows.
				excelDataTable.forEach(row -> bsService.initImportMtrlFlDay(importParams, row));
				DataTable dataTable = null;
				if (importParams.exists("bs_mn_mtrl")) {
					DataTable gridDataTable = (DataTable) importParams.getObject("bs_mn_mtrl", DataTable.class);
					if (!gridDataTable.isEmpty()) {
						// Grid rows are merged with the Excel rows so the duplicate and
						// self-reference checks below cover both sets together.
						dataTable = gridDataTable.mergeDataTable(excelDataTable);
					} else {
						dataTable = excelDataTable;
					}
				} else {
					dataTable = excelDataTable;
				}

				String orgCode = importParams.getString("org_code");
				String prodCode = importParams.getString("prod_code");
				String phaseCode = importParams.getString("phase_code");
				BigDecimal pQty = importParams.getNumeric("p_qty");
				String isBonded = importParams.getString("is_bonded");
				// 查询fifoA、fifoB、fifoC的默认值
				// FIFO时间(A 类原材料)
				BigDecimal fifoA = bsOrgPrmService.getNumeric(orgCode, "bsp032", true);
				// FIFO时间(B 类原材料)
				BigDecimal fifoB = bsOrgPrmService.getNumeric(orgCode, "bsp033", true);
				// FIFO时间(C 类原材料)
				BigDecimal fifoC = bsOrgPrmService.getNumeric(orgCode, "bsp034", true);


				//检查当前工单所使用的fifo规则是否属于客户指定fifo
				DataRow checkParam = new DataRowImpl();
				checkParam.setInt("fl_rule", importParams.getInt("fl_rule"));
				if (importParams.exists("cust_code")) {
					checkParam.setString("cust_code", importParams.getString("cust_code"));
				}
				DataRow ruleMethod = bsService.checkCustFifoRuleBelongMoFifoRuleMethod(checkParam);

				DataRow custInfo = new DataRowImpl();
				if (importParams.existsAndNotEmpty("cust_code")) {
					custInfo = bsService.getCustByCustCode(importParams);
				}

				// The lambda needs an effectively final reference, because custInfo is reassigned
				// above.
				DataRow finalCustInfo = custInfo;
				dataTable.forEach(row -> {
							row.setString("org_code", orgCode);
							row.setString("phase_code", phaseCode);
							row.setString("prod_code", prodCode);

							// If the material lookup throws, the row gets the exception message as
							// its error and is skipped for fl_day, but later checks still see it.
							DataRow mtrlDt = new DataRowImpl();
							try {
								DataRow mtrlParam = DataRowImpl.create();
								mtrlParam.setString("mtrl_code", row.getString("mtrl_code"));
								mtrlParam.setString("org_code", orgCode);
								mtrlDt = getMtrlByMtrlCode(mtrlParam);
							} catch (Exception e) {
								row.setString("_error_message_", e.getMessage());
								return;
							}

							if (row.exists("need_init_fl_day") && "y".equals(row.getString("need_init_fl_day"))) {
								int mtrlLev = mtrlDt.getInt("mtrl_lev");

								//按物料等级设置fl_day：不属于客户指定时取组织参数，属于客户指定时取客户设置

							if (ruleMethod.existsAndNotEmpty("belong_cust") && "n".equals(ruleMethod.getString("belong_cust"))){
								if (1 == mtrlLev) {
									row.setNumeric("fl_day", fifoA);
								}
								if (2 == mtrlLev) {
									row.setNumeric("fl_day", fifoB);
								}
								if (3 == mtrlLev) {
									row.setNumeric("fl_day", fifoC);
								}
								// A material level outside 1 to 3 uses the C-class value.
								if (1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev) {
									row.setNumeric("fl_day", fifoC);
								}
							}

							if(ruleMethod.existsAndNotEmpty("belong_cust") && "y".equals(ruleMethod.getString("belong_cust"))){

									if (1 == mtrlLev) {
										// When cust_code is empty, finalCustInfo is a new empty
										// row, so these fifo values come from an empty row.
										row.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_a")));
									}
									if (2 == mtrlLev) {
										row.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_b")));
									}
									if (3 == mtrlLev) {
										row.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_c")));
									}
									if (1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev) {
										row.setNumeric("fl_day", new BigDecimal(finalCustInfo.getInt("fifo_c")));
									}
								}
							}
						}
				);


				importVerification06(dataTable, "y");
				importVerification07(dataTable, "y");


				// 料号+主料组合不能重复
				List<DataRowImpl> notErrList = dataTable.stream().filter(dataRow -> dataRow.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
				for (DataRowImpl dt : notErrList) {
					List<String> columnCodes = new ArrayList<>();
					if (dt.existsAndNotEmpty("mtrl_code")) {
						columnCodes.add("mtrl_code");
					}
					if (dt.existsAndNotEmpty("main_code")) {
						columnCodes.add("main_code");
					}
					StringBuilder key = new StringBuilder();
					key.append(dt.getString("mtrl_code")).append(",").append(dt.getString("main_code"));
					String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));
					if (map.containsKey(key.toString())) {
						dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{unique}));
					} else {
						map.put(key.toString(), null);
					}
				}
				//非主料的主料号不能与自身料号相同
				notErrList = dataTable.stream().filter(dataRow -> dataRow.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
				for (DataRowImpl dt : notErrList) {
					// Only rows marked as non-main (is_main "n") must have a main_code that
					// differs from their own mtrl_code.
					if (dt.existsAndIsEmpty("_error_message_") && "n".equals(dt.getString("is_main"))) {
						String mainCode = dt.getString("main_code");
						String mtrlCode = dt.getString("mtrl_code");
						if (mainCode.equals(mtrlCode)) {
							dt.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0562", new Object[]{mtrlCode}));
						}
					}
				}

				importVerification02(dataTable, "y");

				importVerification03(dataTable, "y");

				importVerification04(dataTable, "y");

				int wmsp0002 = bsPhasePrmService.getInt(orgCode, phaseCode, "wmsp0002", true);
				int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);

				//参数bsp035为2 同时 wmsp0002为1时, 检查 dt中的 is_bonded与参数isBonded
				if (2 == bsp035 && 1 == wmsp0002) {
					importVerification12(dataTable, isBonded);
				}
				bsService.importVerification13(dataTable, "y");
				// rebuildResult runs after every check, so the error messages set above are
				// included in the returned result.
				importHelper.rebuildResult(importParams, result);
			}

			if ("bs_mn_store".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				DataTable subImportDataTable = (DataTable) result.getObject("result_data", DataTable.class);
				//工单仓校验
				String orgCode = importParams.getString("org_code");
				String moCode = importParams.getString("mo_code");
				String isBonded = importParams.getString("is_bonded");
				String phaseCode = importParams.getString("phase_code");

				DataRow checkParam = DataRowImpl.create();
				checkParam.setString("org_code", orgCode);
				checkParam.setString("mo_code", moCode);
				checkParam.setString("phase_code", phaseCode);
				checkParam.setString("is_bonded", isBonded);
				checkParam.setObject("bs_mn_store", subImportDataTable);
				// The store rows are passed with the order's org, phase and is_bonded values so
				// the service can compare each store's bonded flag against the order.
				bsService.checkMoShouldEqMnStoreIsBondedAsImport(checkParam);

				importHelper.rebuildResult(importParams, result);
			}
			if ("bs_mo_rma".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				Map<String, String> map = new HashMap<>(16);
				DataTable excelDataTable = (DataTable) result.getObject("result_data", DataTable.class);
				DataTable dataTable = new DataTable();
				if (importParams.exists("bs_mn_mtrl")) {
					DataTable gridDataTable = (DataTable) importParams.getObject("bs_mn_mtrl", DataTable.class);
					if (!gridDataTable.isEmpty()) {
						dataTable = gridDataTable.mergeDataTable(excelDataTable);
					} else {
						dataTable = excelDataTable;
					}
				} else {
					dataTable = excelDataTable;
				}

				String orgCode = importParams.getString("org_code");
				String moCode = importParams.getString("mo_code");
				String prodCode = importParams.getString("prod_code");
				AtomicInteger row = new AtomicInteger();

				List<String> columnCodes = new ArrayList<>();
				DataTable finalDataTable = dataTable;
				for (DataRowImpl dt : dataTable.getRows()) {
					//检查RMA
					String sql = "select lpnattr_value rma_code  \n" +
							"from bs_lpn_attr a \n" +
							"where exists(select 1 from bs_lpn_stock x \n" +
							"where a.lpn_id=x.lpn_id \n" +
							"and x.org_code=:org_code \n" +
							"and mtrl_code=:prod_code \n" +
							"and lpnattr_value=:rma_code)\n" +
							"and a.lpnattr_type=1 \n";
					DataRow rmaParam = DataRowImpl.create();
					rmaParam.setString("org_code", orgCode);
					rmaParam.setString("prod_code", prodCode);
					rmaParam.setString("rma_code", dt.getString("rma_code"));
					// An RMA code is accepted only if it exists as an lpn attribute of type 1 on
					// stock of prod_code in this org. Otherwise the row gets an undefined-value
					// error.
					if (!masterDaoHelper.hasData(sql, rmaParam)) {
						dt.setString("_error_message_", checkHelper.getColumnUndefinedMsg(rmaParam, new String[]{"org_code", "prod_code", "rma_code"}));
					}


					// Duplicate checking covers only rows that passed the RMA check. The first
					// occurrence of a code is kept and given org_code, and later ones are flagged.
					if (dt.existsAndIsEmpty("_error_message_")) {
						columnCodes.clear();
						if (dt.existsAndNotEmpty("rma_code")) {
							columnCodes.add("rma_code");
						}
						String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));
						String isUnique = map.get(unique);
						if ("y".equals(isUnique)) {
							dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", new Object[]{unique}));
						} else {
							map.put(unique, "y");
							dt.setString("org_code", orgCode);
						}
					}

				}
				importHelper.rebuildResult(importParams, result);


			}


		}
	}


	/**
	 * 初始化计划开始时间：产线上未结工单的最大计划结束时间加2分钟，
	 * 该时间为空或早于服务器时间时取当前时间加2分钟
	 */
	private DataRow initPbDate(Params param) {
		DataRow result = new DataRowImpl();
		DataRow rowParam = DataRowImpl.create();
		rowParam.setString("org_code", param.getString("org_code"));
		rowParam.setString("pl_code", param.getString("pl_code"));
		String sql = "select max(a.init_pedate) init_pedate\n" +
				"from bs_mo a \n" +
				"inner join bs_mo_sched b on a.org_Code=b.org_code and a.mo_code=b.mo_code\n" +
				"where a.org_code=:org_code and b.pl_code=:pl_code and a.mo_stat in(1,2,3,5) and a.is_cancel= 'n' and a.is_over= 'n'";

		DataRow dataRow = masterDaoHelper.selectOne(sql, rowParam);
		// A null maximum (no open order on the line) or one earlier than the server time both fall
		// back to now plus 2 minutes.
		boolean judgeDate = dataRow.existsAndIsNull("init_pedate") ||
				DateTimeUtils.less(dataRow.getDate("init_pedate"), masterDaoHelper.getServerDateTime());
		if (judgeDate) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, 2);
			Date date = calendar.getTime();
			result.setDate("init_pbdate", date);
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dataRow.getDate("init_pedate"));
			calendar.add(Calendar.MINUTE, 2);
			Date date = calendar.getTime();
			result.setDate("init_pbdate", date);
		}
		return result;
	}


	private DataRow initPeDate(Params param) {

		BigDecimal t = BigDecimal.ZERO;
		DataRow result = new DataRowImpl();
		DataRow rowParam = DataRowImpl.create();
		rowParam.setString("aorg_code", param.getString("org_code"));
		rowParam.setString("apl_code", param.getString("pl_code"));
		rowParam.setString("aprod_code", param.getString("prod_code"));
		rowParam.setString("aphase_code", param.getString("phase_code"));
		rowParam.setInt("abom_side", 0);
		DataTable stdCyDataTable = new DataTable();
		// If the lookup throws, the table stays empty, so the duration falls back to 1800 seconds
		// (30 minutes), the same as when no standard cycle row exists.
		try {
			stdCyDataTable = bsService.bsGetStdCyDataSet(rowParam);
		} catch (Exception e) {
			t = new BigDecimal(1800);
		}

		if (stdCyDataTable.isEmpty()) {
			t = new BigDecimal(1800);
		}
		if (stdCyDataTable.isNotEmpty()) {
			BigDecimal stdCy = stdCyDataTable.get(0).getNumeric("std_cy");
			// The duration in seconds is p_qty divided by std_cy, times 3600, cut down to QTY
			// precision and then rounded up to INT precision. For example, p_qty 1000 and std_cy
			// 400 give 9000 seconds, while p_qty 100 and std_cy 400 give 900 seconds, which is
			// raised to the 1800 floor.
			BigDecimal pQty = NumberUtils.multiply(NumberUtils.divide(param.getNumeric("p_qty"), stdCy), new BigDecimal(3600)).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
			t = pQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
			if (NumberUtils.less(t, new BigDecimal(1800))) {
				t = new BigDecimal(1800);
			}
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(param.getDate("init_pbdate"));
		// t is in seconds and is added to init_pbdate, so init_pedate is at least 30 minutes after
		// init_pbdate.
		calendar.add(Calendar.SECOND, t.intValue());
		Date date = calendar.getTime();
		result.setDate("init_pedate", date);
		return result;
	}

	private DataRow checkMoIsReport(Params param) {
		DataRow result = new DataRowImpl();
		String sql = "SELECT max(bs_mo_prog.t_qty) t_qty FROM bs_mo_prog WHERE bs_mo_prog.org_code = :org_code and bs_mo_prog.mo_code = :mo_code ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, param);
		// is_report is "y" only when the largest t_qty is present and greater than zero. A null or
		// zero value gives "n".
		boolean jude = dataRow.existsAndNotEmpty("t_qty") && NumberUtils.greater(dataRow.getNumeric("t_qty"), BigDecimal.ZERO);
		if (jude) {
			result.setString("is_report", "y");
		} else {
			result.setString("is_report", "n");
		}
		return result;
	}

	private DataRow checkMnLpn(Params param) {
		DataRow result = new DataRowImpl();
		DataRow rowParam = DataRowImpl.create();
		rowParam.setString("org_code", param.getString("org_code"));
		rowParam.setString("mo_code", param.getString("mo_code"));
		String sql = "select 1 from bs_mn_lpn where mn_code=:mo_code and org_code=:org_code ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, rowParam);
		// Any bs_mn_lpn row whose mn_code equals the order code makes allowed "n".
		if (dataRow != null) {
			result.setString("allowed", "n");
		} else {
			result.setString("allowed", "y");
		}
		return result;
	}


	private DataRow getPtDt(Params param) {
		DataRow result = new DataRowImpl();
		DataRow rowParam = DataRowImpl.create();
		rowParam.setString("org_code", param.getString("org_code"));
		rowParam.setString("pt_code", param.getString("pt_code"));

		String sql = "select org_code,pt_code,store_code,remark \n" +
				"from bs_pt_store \n" +
				"where org_code=:org_code and pt_code=:pt_code ";
		DataTable ptDtTable = masterDaoHelper.select(sql, rowParam);
		result.setObject("bs_pt_store", ptDtTable);

		return result;
	}


	@ResponseBody
	@RequestMapping(value = "/reportMo", method = RequestMethod.POST)
	@MasterTransactional
	public DataRow reportMo(@RequestBody final Params param) {
		// Both org_code and mo_code are checked before reporting starts.
		checkHelper.checkParams(param, "org_code", 5L);
		checkHelper.checkParams(param, "mo_code", 5L);
		return bsReportMo(param);
	}


	@ResponseBody
	@RequestMapping(value = "/completeMo", method = RequestMethod.POST)
	@MasterTransactional
	public DataRow completeMo(@RequestBody final Params param) {
		checkHelper.checkParams(param, "org_code", 5L);
		checkHelper.checkParams(param, "mo_code", 5L);
		return bsCompleteMo(param);
	}

	private DataRow reportSumTqty(Params param) {
		DataRow result = new DataRowImpl();
		String tQtySql = "select sum(t_qty) t_qty_s\n" +
				"from bs_mo_prog \n" +
				"where org_code=:org_code and mo_code=:mo_code";
		DataRow tQtysRow = masterDaoHelper.selectOne(tQtySql, param);
		// When no row comes back, count is zero.
		if (tQtysRow != null) {
			result.setObject("count", tQtysRow.getNumeric("t_qty_s"));
			return result;
		} else {
			//不存在此工单上报信息
			result.setObject("count", BigDecimal.ZERO);
			return result;
		}
	}

	//判断客户指定FIFO规则是否属于工单指定的FIFO规则
	private DataRow checkCustFifoRuleBelongMoFifoRule(Params params) {

		return bsService.checkCustFifoRuleBelongMoFifoRuleMethod(params);
	}
}
