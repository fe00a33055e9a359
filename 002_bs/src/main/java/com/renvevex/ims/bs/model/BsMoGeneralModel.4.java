package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Master-data model for bs/bsMoGeneral. It post-processes sub-table imports, fills first-article
 * figures on complete selects, and builds the material and option tables from the valid BOM.
 */
@DataModel(value = "bs/bsMoGeneral", supportAtt = true)
public class BsMoGeneralModel extends MasterDataModel {

	@Autowired
	private BsService bsService;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	@Override
	protected void afterImport(final DataRow importParams, final DataRow result) {
		// Only the import step is handled. Each sub-table branch also requires virtual_import to
		// be y.
		if ("import".equals(importParams.getString("step"))) {

			// 导入子表总物料
			if ("bs_mn_mtrl".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {

				Map<String, String> map = new HashMap<String, String>(16);
				DataTable dataTable = new DataTable();
				DataTable excelDataTable = (DataTable) result.getObject("result_data", DataTable.class);

				// Only the freshly imported Excel rows are initialised, before the merge, so rows
				// already in the grid keep their values.
				excelDataTable.forEach(row -> {
					bsService.initImportMtrlFlDay(importParams, row);
				});

				// Existing grid rows are merged with the Excel rows so the duplicate checks below
				// also catch clashes with what is already in the grid. A missing or empty grid
				// means the Excel rows are used alone.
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
				String prodCode = importParams.getString("prod_code");
				String phaseCode = importParams.getString("phase_code");
				// The result is discarded.
				importParams.getNumeric("p_qty");
				String isBonded = importParams.getString("is_bonded");
				BigDecimal fifoA = bsOrgPrmService.getNumeric(orgCode, "bsp032", true);
				BigDecimal fifoB = bsOrgPrmService.getNumeric(orgCode, "bsp033", true);
				BigDecimal fifoC = bsOrgPrmService.getNumeric(orgCode, "bsp034", true);
				DataRow checkParam = new DataRowImpl();
				checkParam.setInt("fl_rule", importParams.getInt("fl_rule"));
				if (importParams.exists("cust_code")) {
					checkParam.setString("cust_code", importParams.getString("cust_code"));
				}
				DataRow ruleMethod = bsService.checkCustFifoRuleBelongMoFifoRuleMethod(checkParam);
				DataRow custInfo = new DataRowImpl();
				// 客户信息
				if (importParams.existsAndNotEmpty("cust_code")) {
					custInfo = bsService.getCustByCustCode(importParams);
				}
				// Effectively-final copy so the lambda below can read the customer row.
				DataRow finalCustInfo = custInfo;
				dataTable.forEach(row -> {

					row.setString("org_code", orgCode);
					row.setString("phase_code", phaseCode);
					row.setString("prod_code", prodCode);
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

					// 按物料等级设置流转天数
					if (row.exists("need_init_fl_day") && "y".equals(row.getString("need_init_fl_day"))) {
						int mtrlLev = mtrlDt.getInt("mtrl_lev");
						// Organisation parameters apply: level 1 takes bsp032, level 2 takes
						// bsp033, and level 3 or any other level takes bsp034.
						if (ruleMethod.existsAndNotEmpty("belong_cust") && "n".equals(ruleMethod.getString("belong_cust"))) {
							if (1 == mtrlLev) {
								row.setNumeric("fl_day", fifoA);
							}
							if (2 == mtrlLev) {
								row.setNumeric("fl_day", fifoB);
							}
							if (3 == mtrlLev) {
								row.setNumeric("fl_day", fifoC);
							}
							if (1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev) {
								row.setNumeric("fl_day", fifoC);
							}
						}
						// Customer values apply: level 1 takes fifo_a, level 2 takes fifo_b, and
						// level 3 or any other level takes fifo_c.
						if (ruleMethod.existsAndNotEmpty("belong_cust") && "y".equals(ruleMethod.getString("belong_cust"))) {
							if (1 == mtrlLev) {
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
				});

				// 联合主键判重
				List<DataRowImpl> notErrList = dataTable.stream().filter(o -> {
					return o.notExistsOrIsEmpty("_error_message_");
				}).collect(Collectors.toList());

				for (DataRowImpl dt : notErrList) {
					List<String> columnCodes = new ArrayList<>();
					if (dt.existsAndNotEmpty("mtrl_code")) {
						columnCodes.add("mtrl_code");
					}
					if (dt.existsAndNotEmpty("main_code")) {
						columnCodes.add("main_code");
					}
					// Only the key string matters; the map values stay null. For example,
					// mtrl_code A and main_code B give "A,B".
					StringBuilder key = new StringBuilder();
					key.append(dt.getString("mtrl_code")).append(",").append(dt.getString("main_code"));
					String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));

					// The first row with a key is kept. A later row with the same key is rejected
					// only when its is_main is n; rows with any other is_main pass.
					if (map.containsKey(key.toString())) {
						if ("n".equals(dt.getString("is_main"))) {
							dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
						}
					} else {
						map.put(key.toString(), null);
					}
				}

				// is_main为n的物料,其主料编码不能与物料编码相同
				notErrList = dataTable.stream().filter(o -> {
					return o.notExistsOrIsEmpty("_error_message_");
				}).collect(Collectors.toList());

				for (DataRowImpl dt : notErrList) {
					if (dt.existsAndIsEmpty("_error_message_") && "n".equals(dt.getString("is_main"))) {
						String mainCode = dt.getString("main_code");
						String mtrlCode = dt.getString("mtrl_code");
						if (mainCode.equals(mtrlCode)) {
							dt.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0562", mtrlCode));
						}
					}
				}

				// The same check sequence as in creatData, with "y" passed for the import path.
				importVerification02(dataTable, "y");
				importVerification03(dataTable, "y");
				importVerification06(dataTable, "y");
				importVerification04(dataTable, "y");
				importVerification07(dataTable, "y");

				int wmsp0002 = bsPhasePrmService.getInt(orgCode, phaseCode, "wmsp0002", true);
				int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);
				// The bonded-attribute check runs only when bsp035 is 2 and wmsp0002 for the phase
				// is 1.
				if (2 == bsp035 && 1 == wmsp0002) {
					importVerification12(dataTable, isBonded);
				}

				bsService.importVerification13(dataTable, "y");
				// Called after all messages are set, so the errors are carried into the returned
				// result.
				importHelper.rebuildResult(importParams, result);
			}

			// 仓库导入校验保税属性
			if ("bs_mn_store".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				DataTable subImportDataTable = (DataTable) result.getObject("result_data", DataTable.class);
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
				// Checks the stores' bonded flag against the order's is_bonded.
				bsService.checkMoShouldEqMnStoreIsBondedAsImport(checkParam);
				importHelper.rebuildResult(importParams, result);
			}

			// bs_mo_rma 导入
			if ("bs_mo_rma".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {

				Map<String, String> map = new HashMap<String, String>(16);
				DataTable dataTable = new DataTable();
				DataTable excelDataTable = (DataTable) result.getObject("result_data", DataTable.class);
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
				importParams.getString("mo_code");
				String prodCode = importParams.getString("prod_code");

				new AtomicInteger();
				DataTable finalDataTable = dataTable;
				// Each rma_code must exist as a type-1 batch attribute on stock of prod_code in
				// the organisation. Otherwise the row gets an undefined-value error.
				for (DataRowImpl dt : dataTable.getRows()) {
					List<String> columnCodes = new ArrayList<>();

					//判断rma_code必须存在宿主批次属性中
					String sql = "select lpnattr_value rma_code  \n" + "from bs_lpn_attr a \n" + "where exists(select 1 from bs_lpn_stock x \n" + "where a.lpn_id=x.lpn_id \n" + "and x.org_code=:org_code \n" + "and mtrl_code=:prod_code \n" + "and lpnattr_value=:rma_code)\n" + "and a.lpnattr_type=1 \n";

					DataRow rmaParam = DataRowImpl.create();
					rmaParam.setString("org_code", orgCode);
					rmaParam.setString("prod_code", prodCode);
					rmaParam.setString("rma_code", dt.getString("rma_code"));

					if (!masterDaoHelper.hasData(sql, rmaParam)) {
						dt.setString("_error_message_", checkHelper.getColumnUndefinedMsg(rmaParam, new String[] { "org_code", "prod_code", "rma_code" }));
					}

					// Only rows that passed the RMA check are tested for duplicates. The first
					// occurrence is kept and stamped with org_code; later ones are rejected.
					if (dt.existsAndIsEmpty("_error_message_")) {
						if (dt.existsAndNotEmpty("rma_code")) {
							columnCodes.add("rma_code");
						}
						String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));

						String isUnique = map.get(unique);
						if ("y".equals(isUnique)) {
							dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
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

	@Override
	protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
		// Only the complete select model is enriched; other models return the rows as they are.
		if (!"complete".equals(selectParams.getSelectModel())) {
			return;
		}

		dataTable.forEach(b->{
			// The min() aggregate without GROUP BY always returns one row. An order with no
			// bs_mo_fst rows therefore gets nulls rather than a missing row. This runs one query
			// per row.
			String moFstSql = "select min(pspl_fst_pqty) pspl_fst_pqty, min(pspl_fst_rate) pspl_fst_rate, min(pspl_fst_times) pspl_fst_times \n" + "from bs_mo_fst where org_code=:org_code and mo_code=:mo_code";

			DataRow moFstParam = DataRowImpl.create();
			moFstParam.setString("org_code", b.getString("org_code"));
			moFstParam.setString("mo_code", b.getString("mo_code"));
			DataRow bsMoFstRow = masterDaoHelper.selectOne(moFstSql, moFstParam);

			b.setNumeric("pspl_fst_pqty", bsMoFstRow.getNumeric("pspl_fst_pqty"));
			b.setNumeric("pspl_fst_rate", bsMoFstRow.getNumeric("pspl_fst_rate"));
			b.setNumeric("pspl_fst_times", bsMoFstRow.getNumeric("pspl_fst_times"));
		});
	}

	/**
	 * Only the first bs_mo row is used. It builds the BOM materials, then runs the same check
	 * sequence as the import with "n".
	 */
	private DataRow creatData(Params params) {
		DataTable rows = (DataTable) params.getObject("bs_mo", DataTable.class);

		DataRow row = rows.get(0);
		DataRow result = createData(row);

		DataTable mnMtrlTable = (DataTable) result.getObject("bs_mn_mtrl", DataTable.class);
		
		// Verifications read phase_code and prod_code from each material row, so these must be set
		// first.
		mnMtrlTable.forEach(o -> {
			o.setString("phase_code", row.getString("phase_code"));
			o.setString("prod_code", row.getString("prod_code"));
		});
		
		importVerification02(mnMtrlTable, "n");
		importVerification03(mnMtrlTable, "n");
		importVerification06(mnMtrlTable, "n");
		importVerification04(mnMtrlTable, "n");
		importVerification05(mnMtrlTable);
		importVerification07(mnMtrlTable, "n");
		importVerification11(mnMtrlTable, row.getNumeric("p_qty"), "n");
		return result;
	}

	private DataRow createData(DataRow row) {
		DataTable dsBomDt = new DataTable();
		DataTable moMnMtrl = new DataTable();
		DataRow result = new DataRowImpl();
		// org_code and prod_code are required before any query.
		checkHelper.checkParams(row, "org_code", 5L);
		checkHelper.checkParams(row, "prod_code", 5L);
		
		StringBuilder querSql = new StringBuilder();
		// nn_qty and tn_qty start at 0 for every BOM material.
		querSql.append("select a.is_valid, \n" + "b.*, \n" + "0 nn_qty, \n" + "0 tn_qty \n" + "from bs_bom a \n" + "left join bs_bom_mtrl b on a.bom_id=b.bom_id \n" + "where a.org_code=:org_code \n" + "and a.prod_code=:prod_code \n" + "and a.is_valid = :is_valid \n");
		String mtrlCode = row.getString("prod_code");
		String orgCode = row.getString("org_code");
		String phaseCode = row.getString("phase_code");
		String prodCode = row.getString("prod_code");
		String bomVer = row.getString("bom_ver");
		String tpCode = row.getString("tp_code");

		// 只查询已生效的BOM
		row.setString("is_valid", "y");
		// 查询物料信息
		DataRow mtrlParam = DataRowImpl.create();
		mtrlParam.setString("mtrl_code", mtrlCode);
		mtrlParam.setString("org_code", orgCode);
		DataRow mtrlDt = getMtrlByMtrlCode(mtrlParam);
		// 物料是否启用版本管理
		if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
			querSql.append(" and a.bom_ver=:bom_ver ");
		} else {
			// 没启用版本管理的时候,版本号等于空、''
			querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
		}
		dsBomDt = this.masterDaoHelper.select(querSql.toString(), row);
		System.out.println("dsBomDt查询出来的数据: " + dsBomDt.getRows());
		List<DataRowImpl> dsBomDtIsNullJude = dsBomDt.stream().filter(o -> {
			return o.notExistsOrIsEmpty("bom_id");
		}).collect(Collectors.toList());

		// The BOM must return rows and every row must have a bom_id. Because of the left join, a
		// BOM with no materials yields a null bom_id and fails here.
		if (!dsBomDt.isEmpty() && dsBomDtIsNullJude.size() <= 0) {

			DataRow dealBomDtParam = DataRowImpl.create();
			dealBomDtParam.setObject("row", row);
			dealBomDtParam.setObject("ds_bom_dt", dsBomDt);
			dealBomDtParam.setObject("mtrl_dt", mtrlDt);
			moMnMtrl = bsService.createDataForDsBomDt(dealBomDtParam);
			System.out.println("dsBomDt处理后的数据: " + moMnMtrl.getRows());
			result.setObject("bs_mn_mtrl", moMnMtrl);

			Params params = new Params();
			params.setString("org_code", orgCode);
			params.setString("prod_code", prodCode);
			params.setString("phase_code", phaseCode);
			params.setObject("ds_mn_mtrl", moMnMtrl);
			params.setString("tp_code", tpCode);
			params.setString("bom_ver", bomVer);
			DataTable tmpOpts = bsService.bsGetMoSkuTn(params);
			result.setObject("bs_mn_opts", tmpOpts);

			return result;
		} else if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0707", prodCode, bomVer, orgCode));
		} else {
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0708", prodCode, orgCode));
		}
	}

}
