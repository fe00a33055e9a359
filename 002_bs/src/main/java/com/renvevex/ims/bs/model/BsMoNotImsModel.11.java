package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

	/**
	 * 车间库存信息查询
	 */
	@ResponseBody
	@RequestMapping(value = "/querBsPtStore", method = RequestMethod.POST)
	public DataRow querBsPtStore(@RequestBody Params params){
		return bsService.querBsPtStore(params);
	}


	private void delMosData(DataRow dsDelRow) {
		//删除相关
		DataRow delparam = DataRowImpl.create();
		delparam.setString("org_code",dsDelRow.getString("org_code"));
		delparam.setString("mo_code",dsDelRow.getString("mo_code"));
		DataRow deleteAboutMoParam = DataRowImpl.create();
		deleteAboutMoParam.setObject("old_org_code", dsDelRow.getObject("org_code"));
		deleteAboutMoParam.setObject("old_mo_code", dsDelRow.getObject("mo_code"));

		// The bs_mo and bs_mo_sched rows are removed through the old_ key names, while the tables
		// below match by raw SQL.
		masterDaoHelper.deleteTable("bs_mo", deleteAboutMoParam);

		masterDaoHelper.deleteTable("bs_mo_sched", deleteAboutMoParam);

		existsAndDelete("bs_mo_analy", deleteAboutMoParam);

		String delMoProgSql = " delete from bs_mo_prog where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoProgSql, delparam);

		String delMoRmaSql = " delete from bs_mo_rma where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoRmaSql, delparam);

		// Material, operation, backup and store rows key the order code as mn_code.
		String delMnMtrlSql = " delete from bs_mn_mtrl where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnMtrlSql, delparam);

		String delMoOptsSql = " delete from bs_mn_opts where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMoOptsSql, delparam);

		String delMnMtrlBakSql = " delete from bs_mn_mtrl_bak where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnMtrlBakSql, delparam);

		String delMnOptsBakSql = " delete from bs_mn_opts_bak where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnOptsBakSql, delparam);

		String delMnStoreSql = " delete from bs_mn_store where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnStoreSql, delparam);
	}

	/**
	 * Removes only the order and its material and operation rows. Progress, schedule and backup
	 * rows stay.
	 */
	private void delMoAndMnData(DataRow dsCmpMoRow) {
		//删除相关
		DataRow delparam = DataRowImpl.create();
		delparam.setString("org_code",dsCmpMoRow.getString("org_code"));
		delparam.setString("mo_code",dsCmpMoRow.getString("mo_code"));

		String delMoSql = " delete from bs_mo where org_code=:org_code and mo_code=:mo_code";
		masterDaoHelper.update(delMoSql, delparam);

		String delMnMtrlSql = " delete from bs_mn_mtrl where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMnMtrlSql, delparam);

		String delMoOptsSql = " delete from bs_mn_opts where org_code=:org_code and mn_code=:mo_code";
		masterDaoHelper.update(delMoOptsSql, delparam);
	}

	private DataRow getSimilarity(Params params){
		DataTable dsMoGrpDt = (DataTable) params.getObject("ds_mo_grp_dt",DataTable.class);
		List<String> moCodeList = new ArrayList<>();
		int count = 0;
		if(dsMoGrpDt.isEmpty()){
			moCodeList.add("''");
		}else{
			moCodeList = dsMoGrpDt.stream().map(o->o.getString("mo_code")).collect(Collectors.toList());
			count = moCodeList.size();
		}
		StringBuilder sqlBuilder = new StringBuilder();
		// An empty selection still binds one placeholder element so the IN list is never empty,
		// while count stays 0 and the query returns no orders to compare.
		sqlBuilder.append("with tmp_mtrl as \n" +
				"(select a.mo_code, b.mtrl_code \n" +
				"from bs_mo a \n" +
				"inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code \n" +
				"left join bs_phase_prm c on a.org_code=c.org_code and a.phase_code=c.phase_code and c.phase_prm_code='bsp0001' \n" +
				"where 1=1 \n" +
				"and a.org_code=:org_code \n" +
				"and a.mo_code in (:mo_code_list) ");
		// Phase parameter bsp0001 picks the quantity column: a value of '0' or a missing parameter
		// uses tn_qty, any other value uses tn_qty_s. Only materials with that quantity above zero
		// take part.
		sqlBuilder.append(" and case when c.phase_prm_value='0' or c.phase_prm_code is null or c.phase_prm_code='' then b.tn_qty " +
				"else b.tn_qty_s end >0 \n" +
				"group by a.mo_code,b.mtrl_code), \n" +
				"tmp_same as \n" +
				"( select mtrl_code \n" +
				"from tmp_mtrl \n" +
				"group by mtrl_code \n" +
				"having count(1)=:count ), \n" +
				"tmp_all as ( select mtrl_code from tmp_mtrl group by mtrl_code ) \n" +
				"select round(case when a.all_cn is null or a.all_cn = 0 or b.same_cn is null then 0 else b.same_cn*100/a.all_cn end,2) save_raet \n" +
				"from " +
				"(select count(1) all_cn from tmp_all) a \n" +
				"left join (select count(1) same_cn from tmp_same) b on 1=1 ");

		DataRow queryParam = DataRowImpl.create();
		queryParam.setString("org_code",params.getString("org_code"));
		queryParam.setObject("mo_code_list",moCodeList);
		queryParam.setInt("count",count);

		DataRow groupDt = masterDaoHelper.selectOne(sqlBuilder.toString(), queryParam);
		return groupDt;
	}

	private DataRow getMtrlByMtrlCode(DataRow params){
		DataRow mtrlParams = DataRowImpl.create();
		mtrlParams.setString("model_code", "bs_mtrl");
		mtrlParams.setLong("check_type", 1L);
		mtrlParams.setString("org_code", params.getString("org_code"));
		mtrlParams.setString("mtrl_code", params.getString("mtrl_code"));
		DataRow result = checkHelper.checkData(mtrlParams);
		return result;
	}

	private void checkMoGrp(String moGrp, String orgCode) {
		// The "add_group" value skips the lookup, so no existing-group check applies to it.
		if(!"add_group".equals(moGrp)){
			DataRow param = DataRowImpl.create();
			param.setString("mo_grp", moGrp);
			param.setString("org_code", orgCode);

			String sql = "select distinct mo_stat,mo_mp_stat from bs_mo where mo_grp=:mo_grp and org_code=:org_code";
			DataTable dsGrp = masterDaoHelper.select(sql, param);
			// A group code with no orders is reported as undefined.
			if(dsGrp.isEmpty()){
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(param, new String[] { "mo_grp" }));
			}else{
				for(int i=0; i<dsGrp.size(); i++){
					DataRow grpRow = dsGrp.get(i);
					// A single order in the group with mo_stat 4 or mo_mp_stat 1 or 2 rejects the
					// whole group.
					boolean flag = (4 == grpRow.getInt("mo_stat") || 1 == grpRow.getInt("mo_mp_stat") || 2 == grpRow.getInt("mo_mp_stat"));
					if(flag){
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.0554", new Object[]{moGrp}));
					}
				}
			}
		}
	}

	private void checkBomVer(UpdateRowEventObject event) {

		// Only row events raised by this model are checked.
		if (event.getModel() == this) {
			DataRow currentRow = event.getCurrentRow();
			DataRow params = DataRowImpl.create();
			if ("insert".equals(event.getUpdateType())) {
				params.setLong("check_type", 9L);
				params.setString("model_code", "vi_bs_prod");
				params.setString("org_code", currentRow.getString("org_code"));
				params.setString("prod_code", currentRow.getString("prod_code"));
				DataRow prodRow = checkHelper.checkData(params);
				// With BOM version control "y" a version is required and must exist for the
				// product. With "n" a version must be empty. Any other flag value gets no check.
				if ("y".equals(prodRow.getString("is_bomver_ctrl"))) {
					if (currentRow.isNull("bom_ver")) {
						throw new BusinessException(
								messageHelper.getAsFormat("bs.msg.0140", new Object[] {currentRow.getString("prod_code") }));
					} else {
						// The product lookup keys are cleared before the params row is reused for
						// the version lookup.
						params.clear();
						params.setLong("check_type", 9L);
						params.setString("model_code", "vi_bs_mtrl_bomver");
						params.setString("org_code", currentRow.getString("org_code"));
						params.setString("prod_code", currentRow.getString("prod_code"));
						params.setString("bom_ver", currentRow.getString("bom_ver"));
						checkHelper.checkData(params);
					}
				} else if ("n".equals(prodRow.getString("is_bomver_ctrl"))) {
					if (currentRow.isNotNull("bom_ver")) {
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", new Object[] {currentRow.getString("prod_code") }));
					}
				}
			} else if ("update".equals(event.getUpdateType())) {
				// An update is checked only when bom_ver is among the submitted columns. Key
				// columns that were not changed fall back to their old values.
				if (currentRow.exists("bom_ver")) {
					params.setLong("check_type", 9L);
					params.setString("model_code", "vi_bs_prod");
					params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
					params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
					DataRow prodRow = checkHelper.checkData(params);
					if ("y".equals(prodRow.getString("is_bomver_ctrl"))) {
						if (currentRow.isNull("bom_ver")) {
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140",
									new Object[] {currentRow.getString("prod_code") }));
						} else {
							params.setLong("check_type", 9L);
							params.setString("model_code", "vi_bs_mtrl_bomver");
							params.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
							params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow, "prod_code"));
							params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow, "bom_ver"));
							checkHelper.checkData(params);
						}
					} else if ("n".equals(prodRow.getString("is_bomver_ctrl"))) {
						if (currentRow.isNotNull("bom_ver")) {
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", new Object[] {currentRow.getString("prod_code") }));
						}
					}

				}

			}
		}
	}

	private void importVerification02(DataTable dataTable, String isImport){
		DataTable errExcelTabel = new DataTable();
		// Rows that already carry an import error are taken out so the service sees only clean
		// rows. They are added back at the end, so on return they follow the checked rows rather
		// than keeping their first position.
		errExcelTabel
				.addRows(dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dataTable.remove(v));
		bsService.importVerification02(dataTable, isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	private void importVerification03(DataTable dataTable, String isImport){
		DataTable errExcelTabel = new DataTable();
		errExcelTabel
				.addRows(dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dataTable.remove(v));
		bsService.importVerification03(dataTable, isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	private void importVerification04(DataTable dataTable, String isImport){
		DataTable errExcelTabel = new DataTable();
		errExcelTabel
				.addRows(dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dataTable.remove(v));
		bsService.importVerification04(dataTable, isImport, "n");
		dataTable.addRows(errExcelTabel.getRows());
	}

	private void importVerification05(DataTable dataTable){
		// Keys join mtrl_code and main_code with "-", so codes that themselves contain "-" can map
		// to the same key.
		Map<String, Integer> mtrlCodeAndMainCodeMap = new HashMap<>(16);
        for (int i = 0; i < dataTable.size(); i++){
            DataRow row = dataTable.get(i);
            String key = row.getString("mtrl_code") + "-" + row.getString("main_code");
            // Every key is seeded with 0 first, so the lookup in the next loop always finds it.
            mtrlCodeAndMainCodeMap.put(key, 0);
        }

        for (int i = 0; i < dataTable.size(); i++){
            DataRow mnRow = dataTable.get(i);
            String key = mnRow.getString("mtrl_code") + "-" + mnRow.getString("main_code");
            if(mtrlCodeAndMainCodeMap.containsKey(key)){
                Integer someCoutn = mtrlCodeAndMainCodeMap.get(key);
                mtrlCodeAndMainCodeMap.put(key, someCoutn+1);
            }
            // A pair's second occurrence reaches 2 and throws on that row. For example, two rows
            // with material A and main code 1 fail on the second.
            if(mtrlCodeAndMainCodeMap.get(key) > 1){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0447", new Object[] {mnRow.getString("mtrl_code"), mnRow.getString("main_code")}));
            }
        }
	}

	private void importVerification06(DataTable dataTable, String isImport){
		DataTable errExcelTabel = new DataTable();
		errExcelTabel
				.addRows(dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dataTable.remove(v));
		bsService.importVerification06(dataTable, isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	private void importVerification07(DataTable dataTable, String isImport){
		DataTable errExcelTabel = new DataTable();
		errExcelTabel
				.addRows(dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dataTable.remove(v));
		bsService.importVerification07(dataTable,isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	private void importVerification11(DataTable dataTable, BigDecimal pQty, String isImport){
		DataTable errExcelTabel = new DataTable();
		errExcelTabel.addRows(dataTable.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dataTable.remove(v));
		bsService.importVerification11(dataTable, pQty, isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	private void importVerification12(DataTable dt, String isBonded){
		DataTable errExcelTabel = new DataTable();
		errExcelTabel.addRows(dt.stream().filter(o -> o.existsAndNotEmpty("_error_message_")).collect(Collectors.toList()));
		errExcelTabel.forEach(v -> dt.remove(v));
		bsService.importVerification12(dt, isBonded);
		dt.addRows(errExcelTabel.getRows());
	}

	private void importVerification01(DataTable dt){
		// A failed material lookup is written into the row's error message instead of thrown, so
		// one bad row does not stop the rest. Rows that already have an error are not checked
		// again.
		dt.forEach(row -> {
			if(row.notExistsOrIsEmpty("_error_message_")){
				//判断物料编码是否存在
				DataRow mtrlParams = DataRowImpl.create();
				mtrlParams.setString("model_code", "bs_mtrl");
				mtrlParams.setLong("check_type", 9L);
				mtrlParams.setString("org_code", row.getString("org_code"));
				mtrlParams.setString("mtrl_code", row.getString("mtrl_code"));
				try {
					checkHelper.checkData(mtrlParams);
				} catch (Exception e) {
					row.setString("_error_message_", e.getMessage());
				}
			}
		});
	}

	private void importVerification02(DataRow row){
		// The range checks run only when dosage, nn_qty and tn_qty are all present. Values below
		// zero are rejected, and nn_qty may equal but not exceed tn_qty.
		if(row.existsAndNotEmpty("dosage") && row.existsAndNotEmpty("nn_qty") && row.existsAndNotEmpty("tn_qty")){
			if(NumberUtils.less(row.getNumeric("dosage"), BigDecimal.ZERO)){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0530", new Object[]{row.getString("mtrl_code")}));
			}
			if(NumberUtils.less(row.getNumeric("nn_qty"), BigDecimal.ZERO)){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0531", new Object[]{row.getString("mtrl_code")}));
			}
			if(NumberUtils.less(row.getNumeric("tn_qty"), BigDecimal.ZERO)){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0532", new Object[]{row.getString("mtrl_code")}));
			}
			if(NumberUtils.greater(row.getNumeric("nn_qty"), row.getNumeric("tn_qty"))){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0428", new Object[]{row.getString("mtrl_code")}));
			}
		}
	}

	private void importVerification03(DataRow row){
		// A main material row must use its own code as main_code and must not have a negative
		// dosage.
		if("y".equals(row.getString("is_main"))){
			if(!row.getString("mtrl_code").equals(row.getString("main_code"))){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0429", new Object[]{row.getString("mtrl_code"), row.getString("main_code")}));
			}
			if(NumberUtils.less(row.getNumeric("dosage"), BigDecimal.ZERO)){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0430", new Object[]{row.getString("mtrl_code")}));
			}
		}
	}

	private DataRow bsShowAnalyDataForm(Params params) {
		DataRow result = new DataRowImpl();
		String sql = "select wms_analy_log.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name \n" +
				"from wms_analy_log \n" +
				" inner join bs_mtrl on wms_analy_log.org_code=bs_mtrl.org_code and wms_analy_log.mtrl_code=bs_mtrl.mtrl_code \n" +
				"left join vi_created_name on wms_analy_log.created_by=vi_created_name.user_code \n" +
				"left join vi_updated_name on wms_analy_log.updated_by=vi_updated_name.user_code \n" +
				"where wms_analy_log.org_code = :org_code \n" +
				"  and wms_analy_log.analy_code = :analy_code \n" +
				"  and wms_analy_log.analy_ref_code = :analy_ref_code \n" +
				"  and wms_analy_log.analy_ref_type = :analy_ref_type \n" +
				"order by wms_analy_log.mtrlfull_stat desc";
		DataTable wmsAnalyLogTable = masterDaoHelper.select(sql,params);
		result.setObject("wms_analy_log", wmsAnalyLogTable);
		return result;
	}

	private DataRow checkMoGrpDtHaveChange(Params params){
		// The group detail is recomputed on the server and overwrites any group_dt sent by the
		// client before comparison.
		DataTable groupDt = (DataTable) getMoGroupDt(params).getObject("group_dt",DataTable.class);
		params.setObject("group_dt",groupDt);
		return bsService.checkMoGrpDtHaveChange(params);
	}

	/**
	 * 按 check_type 分发到对应的处理方法
	 */
	@ResponseBody
	@RequestMapping(value = "/getMoNotImsData", method = RequestMethod.POST)
	public DataRow moInterface(@RequestBody Params params) {
		checkHelper.checkParams(params, "check_type", 3L);
		int checkType = params.getInt("check_type");
		if (1 == checkType) {
			return initPbDate(params);
		} else if (2 == checkType) {
			return initPeDate(params);
		} else if (3 == checkType) {
			return reportSumTqty(params);
		} else if (4 == checkType) {
			return bsService.checkSkuData(params);
		} else if (5 == checkType) {
			return getMoGroup(params);
		} else if (6 == checkType) {
			return getMoGroupDt(params);
		} else if (7 == checkType) {
			return calculateSimilarity(params);
		} else if (8 == checkType) {
			return creatData(params);
		} else if (9 == checkType) {
			return querBsPtStore(params);
		} else if (10 == checkType) {
			return splitDt(params);
		} else if (11 == checkType) {
			return queryMoGrpList(params);
		} else if (12 == checkType) {
			return addToMoGrps(params);
		} else if (13 == checkType) {
			return remFromMoGrps(params);
		} else if (14 == checkType) {
			return checkMoIsReport(params);
		} else if (15 == checkType) {
			return bsShowAnalyDataForm(params);
		} else if (16 == checkType) {
			return checkCustFifoRuleBelongMoFifoRule(params);
		} else if (17 == checkType) {
			return judgeMtrlMgType(params);
		} else if (checkType == 18) {
			return checkMoGrpDtHaveChange(params);
		} else if(checkType == 19){
			return bsService.beforSaveImportVerification11(params);
		}else {
			throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", new Object[]{checkType}));
		}
	}
}
