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
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "bs/bsMoSmt", supportAtt = true)
public class BsMoSmtModel extends MasterDataModel {

	@Autowired
	private BsService bsService;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * 导入后处理
	 */
	@Override
	protected void afterImport(final DataRow importParams, final DataRow result) {
		if ("import".equals(importParams.getString("step"))) {
			if ("bs_mn_mtrl".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				Map<String, String> map = new HashMap<>(16);
				DataTable dataTable = new DataTable();
				DataTable excelDataTable = result.getObject("result_data",DataTable.class);
				// Each imported Excel row has its FIFO-day flags set up before the merge, so rows
				// already in the grid are not set up again here.
				excelDataTable.forEach(row5 -> {
					bsService.initImportMtrlFlDay(importParams,row5);
				});
				if(importParams.exists("bs_mn_mtrl")){
					DataTable gridDataTable = importParams.getObject("bs_mn_mtrl",DataTable.class);
					if(!gridDataTable.isEmpty()){
						// Rows already in the grid are merged with the imported ones, so the
						// checks below also catch conflicts between new and existing rows.
						dataTable=gridDataTable.mergeDataTable(excelDataTable);
					}else{
						dataTable=excelDataTable;
					}
				}else{
					dataTable=excelDataTable;
				}


				String orgCode = importParams.getString("org_code");
				String phaseCode = importParams.getString("phase_code");
				String prodCode = importParams.getString("prod_code");
				BigDecimal pQty =importParams.getNumeric("p_qty");
				String isBonded = importParams.getString("is_bonded");
				int bomSide = importParams.getInt("bom_side");
				int mesp0077Value = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0077", false);
				BigDecimal fifoA = bsOrgPrmService.getNumeric(orgCode, "bsp032",true);
				BigDecimal fifoB = bsOrgPrmService.getNumeric(orgCode, "bsp033",true);
				BigDecimal fifoC = bsOrgPrmService.getNumeric(orgCode, "bsp034",true);
				DataRow checkParam = new DataRowImpl ();
				checkParam.setInt("fl_rule",importParams.getInt("fl_rule"));
				if(importParams.exists("cust_code")){
					checkParam.setString("cust_code",importParams.getString("cust_code"));
				}
				DataRow ruleMethod = bsService.checkCustFifoRuleBelongMoFifoRuleMethod(checkParam);
				DataRow custInfo = new DataRowImpl ();
				if(importParams.existsAndNotEmpty("cust_code")){
					custInfo = bsService.getCustByCustCode(importParams);
				}
				final DataRow finalCustInfo = custInfo;
				dataTable.forEach(row5 -> {
					row5.setString("org_code", orgCode);
					row5.setString("phase_code", phaseCode);
					row5.setString("prod_code", prodCode);

					DataRow mtrlDt = new DataRowImpl ();
					try {
						DataRow mtrlParam = DataRowImpl.create();
						mtrlParam.setString("mtrl_code", row5.getString("mtrl_code"));
						mtrlParam.setString("org_code", orgCode);
						mtrlDt=getMtrlByMtrlCode(mtrlParam);
					} catch (Exception e){
						row5.setString("_error_message_", e.getMessage());
						// This return only leaves the lambda for this row. The row keeps its
						// error, and every later pass filters it out.
						return;
					}

					// fl_day is filled only for rows marked need_init_fl_day = y. Material level
					// 1, 2 and 3 maps to bsp032, bsp033 and bsp034 (or the customer's fifo_a,
					// fifo_b and fifo_c), and any other level falls back to the third value. If
					// belong_cust is neither y nor n, fl_day is left as it is.
					if(row5.exists("need_init_fl_day") && "y".equals(row5.getString("need_init_fl_day"))){
						int mtrlLev = mtrlDt.getInt("mtrl_lev");
						if(ruleMethod.existsAndNotEmpty("belong_cust")&&"n".equals(ruleMethod.getString("belong_cust"))){
							if(1 == mtrlLev){
								row5.setNumeric("fl_day",fifoA);
							}
							if(2 == mtrlLev){
								row5.setNumeric("fl_day",fifoB);
							}
							if(3 == mtrlLev){
								row5.setNumeric("fl_day",fifoC);
							}
							if(1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev){
								row5.setNumeric("fl_day",fifoC);
							}
						}
						if(ruleMethod.existsAndNotEmpty("belong_cust")&&"y".equals(ruleMethod.getString("belong_cust"))){
							if(1 == mtrlLev){
								row5.setNumeric("fl_day",new BigDecimal(finalCustInfo.getInt("fifo_a")));
							}
							if(2 == mtrlLev){
								row5.setNumeric("fl_day",new BigDecimal(finalCustInfo.getInt("fifo_b")));
							}
							if(3 == mtrlLev){
								row5.setNumeric("fl_day",new BigDecimal(finalCustInfo.getInt("fifo_c")));
							}
							if(1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev){
								row5.setNumeric("fl_day",new BigDecimal(finalCustInfo.getInt("fifo_c")));
							}
						}
					}
				});
				// Rows are deduplicated on mtrl_code plus main_code, for example the key "R1,M1".
				// The first row with a key wins. A later row with the same key is flagged only
				// when is_main = n, so a repeated main row passes here.
				List<DataRowImpl> notErrList = dataTable.stream().filter(o1 -> o1.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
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
						if("n".equals(dt.getString("is_main"))){
							dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
						}
						continue;
					} else {
						map.put(key.toString(), null);
					}
				}

				// The list is filtered again so rows flagged in the pass above are skipped. A
				// substitute row (is_main = n) is rejected when its main_code is the same as its
				// own mtrl_code.
				notErrList = dataTable.stream().filter(o1 -> o1.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
				for (DataRowImpl dt : notErrList) {
					// Only rows that already hold an empty _error_message_ column are checked
					// here. Rows without that column are not.
					if(dt.existsAndIsEmpty("_error_message_") && "n".equals(dt.getString("is_main"))){
						String mainCode = dt.getString("main_code");
						String mtrlCode = dt.getString("mtrl_code");
						if(mainCode.equals(mtrlCode)){
							dt.setString("_error_message_", messageHelper.getAsFormat("bs.msg.0562",mtrlCode));
						}
					}
				}
				// Verifications 02 to 07 run before the main row's values are copied to its
				// substitutes. Verification 08 runs after that copy, so it sees the copied values.
				importVerification02(dataTable, "y");
				importVerification03(dataTable, "y");
				importVerification06(dataTable, "y");
				importVerification04(dataTable, "y");
				importVerification07(dataTable, "y");
				// groupingBy needs a non-null main_code on every error-free row, or it throws a
				// NullPointerException.
				Map<String, List<DataRowImpl>> mainCodeList = dataTable.stream().filter(o1 -> o1.notExistsOrIsEmpty("_error_message_")).collect(Collectors.groupingBy(o1 -> o1.getString("main_code")));
				Set<String> mainCodeKey = mainCodeList.keySet();
				for (String mainCode : mainCodeKey) {
					// Each main_code group must hold at least one is_main = y row, or get(0)
					// throws. If there are several, the first one is used.
					DataRow mainRow = mainCodeList.get(mainCode).stream().filter(o1 -> "y".equals(o1.getString("is_main"))).collect(Collectors.toList()).get(0);
					String mainPointStr = mainRow.getString("point_str");
					BigDecimal mainDosage = mainRow.getNumeric("dosage");
					// The copy goes to every substitute row with this main_code, including rows
					// that already carry an error.
					dataTable.stream().filter(o1 -> mainCode.equals(o1.getString("main_code")) && "n".equals(o1.getString("is_main"))).forEach(row5 -> {
						row5.setString("point_str", mainPointStr);
						row5.setNumeric("dosage", mainDosage);
					});
				}
				importVerification08(dataTable, mesp0077Value, orgCode, prodCode, bomSide);
				importVerification13(dataTable,"y");

				int wmsp0002 = bsPhasePrmService.getInt(orgCode,phaseCode,"wmsp0002",true);
				int bsp035 = bsOrgPrmService.getInt(orgCode,"bsp035",true);
				// The bonded check runs only when the org parameter bsp035 is 2 and the phase
				// parameter wmsp0002 is 1.
				if(2 == bsp035 && 1 == wmsp0002){
					importVerification12(dataTable,isBonded);
				}

				// The shared service check runs after the model's own importVerification13 on the
				// same table.
				bsService.importVerification13(dataTable, "y");

				// The row changes and error messages are written back into the import result.
				importHelper.rebuildResult(importParams, result);


			}
			if ("bs_mn_store".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				DataTable subImportDataTable = result.getObject("result_data",DataTable.class);
				String orgCode = importParams.getString("org_code");
				String moCode = importParams.getString("mo_code");
				String isBonded = importParams.getString("is_bonded");
				String phaseCode = importParams.getString("phase_code");
				DataRow checkParam = DataRowImpl.create();
				checkParam.setString("org_code",orgCode);
				checkParam.setString("mo_code",moCode);
				checkParam.setString("phase_code",phaseCode);
				checkParam.setString("is_bonded",isBonded);
				checkParam.setObject("bs_mn_store",subImportDataTable);
				bsService.checkMoShouldEqMnStoreIsBondedAsImport(checkParam);
				importHelper.rebuildResult(importParams, result);
			}
			if ("bs_mo_rma".equals(importParams.getString("model_code")) && "y".equals(importParams.getString("virtual_import"))) {
				Map<String, String> map = new HashMap<>(16);
				DataTable dataTable = new DataTable();
				DataTable excelDataTable = result.getObject("result_data",DataTable.class);
				if(importParams.exists("bs_mn_mtrl")){
					DataTable gridDataTable = importParams.getObject("bs_mn_mtrl",DataTable.class);
					if(!gridDataTable.isEmpty()){
						dataTable=gridDataTable.mergeDataTable(excelDataTable);
					}else{
						dataTable=excelDataTable;
					}
				}else{
					dataTable=excelDataTable;
				}

				String orgCode = importParams.getString("org_code");
				String moCode = importParams.getString("mo_code");
				String prodCode = importParams.getString("prod_code");
				AtomicInteger ai = new AtomicInteger();
				List<String> columnCodes = new ArrayList<>();
				final DataTable finalDataTable = dataTable;
				// Each RMA code must exist as a type-1 LPN attribute on stock of this product in
				// this org, or the row is flagged.
				for (DataRowImpl dt : dataTable.getRows()) {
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
					if (!masterDaoHelper.hasData(sql, rmaParam)) {
						dt.setString("_error_message_", checkHelper.getColumnUndefinedMsg(rmaParam, new String[]{"org_code", "prod_code", "rma_code"}));
					}
					// Only rows that hold an empty _error_message_ column reach the duplicate
					// check. The first row with a given RMA value is accepted and later ones are
					// flagged.
					if (dt.existsAndIsEmpty("_error_message_")) {
						if (dt.existsAndNotEmpty("rma_code")) {
							columnCodes.add("rma_code");
						}
						String unique = checkHelper.getColumnNameAndValue(dt, columnCodes.toArray(new String[columnCodes.size()]));
						String isUnique = map.get(unique);
						if ("y".equals(isUnique)) {
							dt.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
							continue;
						}
						map.put(unique, "y");
						dt.setString("org_code", orgCode);
					}

				}
				importHelper.rebuildResult(importParams, result);
			}
		}
	}



	/**
	 * 后处理
	 */
	@Override
	protected void afterSelect(SelectParams selectParams, final DataRow fixedParams, DataTable dataTable) {
		// Only the "complete" select mode is enriched with first-article data.
		if (!"complete".equals(selectParams.getSelectModel())) {
            return;
        }

		dataTable.forEach(b ->{
			// A MIN aggregate with no GROUP BY always returns one row. When a mo_code has no
			// bs_mo_fst record, the three fields come back null.
			String moFstSql = "select min(pspl_fst_pqty) pspl_fst_pqty, \n" + "min(pspl_fst_rate) pspl_fst_rate, \n" + "min(pspl_fst_times) pspl_fst_times \n" + "from bs_mo_fst \n" + "where org_code=:org_code \n" + "and mo_code=:mo_code";
			DataRow moFstParam = DataRowImpl.create();
			moFstParam.setString("org_code",b.getString("org_code"));
			moFstParam.setString("mo_code",b.getString("mo_code"));
			DataRow bsMoFstRow = masterDaoHelper.selectOne(moFstSql,moFstParam);
			b.setNumeric("pspl_fst_pqty",bsMoFstRow.getNumeric("pspl_fst_pqty"));
			b.setNumeric("pspl_fst_rate",bsMoFstRow.getNumeric("pspl_fst_rate"));
			b.setNumeric("pspl_fst_times",bsMoFstRow.getNumeric("pspl_fst_times"));
			});

    }

	/**
	 * Only the first row of the bs_mo table is used.
	 */
	private DataRow creatData(final Params params){
		DataTable rows=params.getObject("bs_mo",DataTable.class);
		DataRow row = rows.get(0);
		DataRow result=createData(row);
		return result;
	}

	private DataRow createData(DataRow row) {
		DataTable dsBomDt = new DataTable();
		DataTable moMnMtrl = new DataTable();
		DataRow result = new DataRowImpl();
		// org_code and prod_code are required before any query runs.
		checkHelper.checkParams(row, "org_code", 5L);
		checkHelper.checkParams(row, "prod_code", 5L);

		StringBuilder querSql = new StringBuilder();
		querSql.append(
				"select a.is_valid, \n" +
				"b.*, \n" +
				"c.mtrl_spcl, \n" +
				"0 nn_qty, \n"+
				"0 tn_qty \n"+
				"from bs_bom a \n" +
				"left join bs_bom_mtrl b on a.bom_id=b.bom_id \n" +
				"inner join bs_mtrl c on a.org_code = c.org_code and b.mtrl_code = c.mtrl_code \n" +
				"where a.org_code=:org_code \n" +
				"and a.prod_code=:prod_code \n" +
				"and a.is_valid = :is_valid \n");
		String mtrlCode = row.getString("prod_code");
		String orgCode = row.getString("org_code");
		String phaseCode = row.getString("phase_code");
		String prodCode = row.getString("prod_code");
		String bomVer = row.getString("bom_ver");
		String tpCode = row.getString("tp_code");
		int bomSide = row.getInt("bom_side");
		// The row itself is passed as the query parameters, so this binds :is_valid to "y".
		row.setString("is_valid", "y");

		DataRow mtrlParam = DataRowImpl.create();
		mtrlParam.setString("mtrl_code", mtrlCode);
		mtrlParam.setString("org_code", orgCode);
		DataRow mtrlDt = getMtrlByMtrlCode(mtrlParam);

		// For products under BOM-version control, the exact bom_ver is matched. Otherwise only a
		// BOM with a null or empty version is accepted.
		if ("y".equals(mtrlDt.getString("is_bomver_ctrl"))) {
			querSql.append(" and a.bom_ver=:bom_ver ");
		} else {
			querSql.append(" and (a.bom_ver is null or a.bom_ver='') ");
		}
		dsBomDt = masterDaoHelper.select(querSql.toString(), row);


		// Because of the left join, a BOM with no material lines yields rows with no bom_id. That
		// case is rejected together with the case of no BOM at all.
		List<DataRowImpl> dsBomDtIsNullJude = dsBomDt.stream().filter(o -> o.notExistsOrIsEmpty("bom_id")).collect(Collectors.toList());
		if(!dsBomDt.isEmpty() && dsBomDtIsNullJude.size()<=0){
			DataRow dealBomDtFirstParam = DataRowImpl.create();
			dealBomDtFirstParam.setObject("row",row);
			dealBomDtFirstParam.setObject("ds_bom_dt",dsBomDt);
			dealDsBomDt(dealBomDtFirstParam);
			DataRow dealBomDtParam = DataRowImpl.create();
			dealBomDtParam.setObject("row",row);
			dealBomDtParam.setObject("ds_bom_dt",dsBomDt);
			dealBomDtParam.setObject("mtrl_dt",mtrlDt);
			dealBomDtParam.setString("need_filter_point_str","y");
			dealBomDtParam.setString("is_smt","y");
			dealBomDtParam.setInt("bom_side",bomSide);
			// When not_need_fl_rule is set, fl_rule is forced to 1, mo_code is set to "-", and
			// importVerification04 is skipped below.
			if(row.existsAndNotEmpty("not_need_fl_rule")){
				row.setInt("fl_rule",1);
				row.setString("mo_code","-");
			}
			moMnMtrl = bsService.createDataForDsBomDt(dealBomDtParam);
			moMnMtrl.forEach(o->{
				o.setString("phase_code",row.getString("phase_code"));
				o.setString("prod_code",row.getString("prod_code"));});

			result.setObject("bs_mn_mtrl",moMnMtrl);
			importVerification02(moMnMtrl, "n");
			importVerification03(moMnMtrl, "n");
			importVerification06(moMnMtrl, "n");
			if(row.notExistsOrIsEmpty("not_need_fl_rule")){
				importVerification04(moMnMtrl, "n");
			}
			importVerification05(moMnMtrl);
			importVerification07(moMnMtrl, "n");
			// The planned quantity check (importVerification11) runs only when the data is
			// created, not on import.
			importVerification11(moMnMtrl, row.getNumeric("p_qty"),"n");
			importVerification13(moMnMtrl,"n");

			Params params = new Params();
			params.setString("org_code",orgCode);
			params.setString("prod_code",prodCode);
			params.setString("phase_code",phaseCode);
			params.setObject("ds_mn_mtrl",moMnMtrl);
			params.setString("tp_code",tpCode);
			params.setString("bom_ver",bomVer);
			DataTable tmpOpts = bsService.bsGetMoSkuTnForSmt(params);
			result.setObject("bs_mn_opts",tmpOpts);
			return result;

		}else {
			// The error message depends on BOM-version control: with control it names the product,
			// version and org, without it only the product and org.
			if("y".equals(mtrlDt.getString("is_bomver_ctrl"))){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0707",prodCode,bomVer,orgCode));
			} else {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0708",prodCode,orgCode));
			}
		}
	}


}
