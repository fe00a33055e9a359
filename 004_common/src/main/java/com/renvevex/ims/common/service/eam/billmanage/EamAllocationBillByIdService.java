/*
 * Records the transfer of one individually coded item against the pending detail lines of an
 * approved transfer document. getEamMnMdDtList loads the pending lines the user may work on and
 * tags each line with a suggested item from getRecommendInfo. checkEamCode validates a scanned
 * code and, through getEamCodeShowInfo, makes the scanned model's line the first row of the shared
 * mn_md_dt_table. insertDb then posts that first row in one master transaction: it adds a scan
 * row, moves one unit to completed, closes the header once no pending quantity is left, moves the
 * item to the target store, and writes queue and transaction rows. The eam_model_src value picks
 * the table family: "3" uses the bs_spare tables, "2" the bs_mtool tables, and any other value the
 * bs_dev tables.
 */
package com.renvevex.ims.common.service.eam.billmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 调拨 按id调拨
 */
public class EamAllocationBillByIdService extends BaseService {

	/**
	 * Key under which the pending detail table travels in the result and params rows; insertDb and
	 * getEamCodeShowInfo both act on its first row.
	 */
	public static final String MN_MD_DT_TABLE = "mn_md_dt_table";
	/**
	 * Set to "y" by insertDb only when no pending line is left for the user after a posting,
	 * otherwise "n".
	 */
	public static final String IS_WAREHOUSING_DONE = "is_warehousing_done";

	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private BsService bsService;
	@Autowired
	private EamServiceIntercept eamServiceIntercept;

	/**
	 * Needs org_code, eam_mn_code and eam_model_src. Returns a new row holding the document's
	 * lines with audit_uncmp_qty above zero, joined to the model table for name and type and to
	 * bs_store for both store names, ordered by eam_model_code.
	 */
	public DataRow getEamMnMdDtList(DataRow params) {
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		String eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, String.class);

		DataRow result = DataRowImpl.create();

		// Only "3" and "2" are tested here, so "1" or any other value selects the bs_dev join and
		// the dmd_name and dmd_type columns.
		boolean smdBool = Objects.equals(eamModelSrc, String.valueOf(3));
		boolean mmdBool = Objects.equals(eamModelSrc, String.valueOf(2));

		String sqlSub = "";
		String sqlType = "";
		String sqlEamModelName = smdBool ? "smd_name" : (mmdBool ? "mmd_name" : "dmd_name");
		String sqlEamModelType = smdBool ? "smd_type" : (mmdBool ? "mmd_type" : "dmd_type");
		if (smdBool) {
			sqlSub = "inner join bs_spare_md b on a.org_code=b.org_code and a.eam_model_code=b.smd_code";
			// Spare lines are further limited to smd_mg_type 2, the same management type that
			// checkEamCode demands of a scanned spare's model.
			sqlType = "and b.smd_mg_type=2";
		} else if (mmdBool) {
			sqlSub = "inner join bs_mtool_md b on a.org_code=b.org_code and a.eam_model_code=b.mmd_code";
		} else {
			sqlSub = "inner join bs_dev_md b on a.org_code=b.org_code and a.eam_model_code=b.dmd_code";
		}

		// tmp_store_fp holds the stores granted to the user through valid bs_store_power rows of
		// ref_obj_type 1. When the user has no such grant, tmp_valid_store falls back to every
		// store of the org, so such a user sees lines from all source stores. The literal
		// recommend columns are seeded here and changed later by getRecommendInfo.
		String sql = "with tmp_all_store as (\n" +
				"    select org_code,store_code,store_name, ppt_type from bs_store where org_code =:org_code\n" +
				"),\n" +
				"tmp_store_fp as (\n" +
				"select a.store_code,b.store_name\n" +
				"from bs_store_power a\n" +
				"  inner join tmp_all_store b on a.org_code=b.org_code and a.store_code=b.store_code\n" +
				"where a.ref_obj_type =1\n" +
				"and a.ref_obj_code =:ref_obj_code and a.is_valid='y'\n" +
				"  ),\n" +
				"  tmp_valid_store as (\n" +
				"    select store_code,store_name from tmp_store_fp\n" +
				"    union all\n" +
				"    select store_code,store_name\n" +
				"from tmp_all_store\n" +
				"where not exists(select 1 from tmp_store_fp)\n" +
				"  )   select a.org_code,a.seq,a.eam_mn_code,a.eam_model_code,a.src_store_code,a.to_store_code,a.audit_qty,a.audit_cmp_qty,a.audit_uncmp_qty,b."
				+ sqlEamModelName + " eam_model_name,b."+sqlEamModelType+",d.store_name src_store_name,e.store_name to_store_name," +
				"'1' as recommend_info,'2' as recommend_info_bool\n" +
				"  from eam_mn_md_dt a\n" + " " + sqlSub
				+ "     inner join tmp_valid_store c on a.src_store_code=c.store_code\n" +
				"    inner join bs_store d on a.org_code=d.org_code and a.src_store_code=d.store_code\n" +
				"    inner join bs_store e on a.org_code=e.org_code and a.to_store_code=e.store_code\n" +
				"  where a.org_code=:org_code\n" +
				"    and a.eam_mn_code=:eam_mn_code\n" +
				"    and a.audit_uncmp_qty>0\n" + " " + sqlType
				+ " order by a.eam_model_code ";

		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", orgCode);
		dataRow.setString("eam_mn_code", eamMnCode);
		// The current user's code is bound to ref_obj_code, which drives the store grant filter
		// above.
		dataRow.setString("ref_obj_code",requestHelper.getUser().getUserCode());

		DataTable dataTable = masterDaoHelper.select(sql, dataRow);
		result.setObject(MN_MD_DT_TABLE, dataTable);

		// 目前查询推荐信息，没有考虑权限
		for (DataRow row : dataTable.getRows()) {
			// The query result does not carry eam_model_src, and getRecommendInfo reads it from
			// the row it is given, so it is copied in from the request first.
			row.setString("eam_model_src", params.getString("eam_model_src"));
			getRecommendInfo(row);
		}
		return result;
	}

	/**
	 * Looks for one valid item of the row's model in the row's source store that is free to be
	 * moved. It writes the answer into the same row: recommend_info_bool is always set to "y" or
	 * "n". Only on a hit are recommend_info, as "store / storeloc", and recommend_code, the item's
	 * code, also set; on a miss recommend_info keeps its earlier value.
	 */
	public void getRecommendInfo(DataRow params) {
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String srcStoreCode = checkHelper.checkParamsAndGetValue(params, "src_store_code", 3L, String.class);
		String eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, String.class);
		String eamModelCode = checkHelper.checkParamsAndGetValue(params, "eam_model_code", 3L, String.class);
		boolean smdBool = Objects.equals(eamModelSrc, String.valueOf(3));
		boolean mmdBool = Objects.equals(eamModelSrc, String.valueOf(2));
		// Unlike the three-way choices, the extra filters below test dmdBool directly. With "1", a
		// bs_dev item must have dev_stat 2 and a storeloc_code. For the bs_spare and bs_mtool
		// families the item needs status 0, loc_stat 1 and must pass the model's scrap limits.
		boolean dmdBool = Objects.equals(eamModelSrc, String.valueOf(1));
		String table = smdBool ? "bs_spare" : (mmdBool ? "bs_mtool" : "bs_dev");
		String bsCode = smdBool ? "spare_code" : (mmdBool ? "mtool_code" : "dev_code");
		String tableMd = smdBool ? "bs_spare_md" : (mmdBool ? "bs_mtool_md" : "bs_dev_md");
		String tableCode = smdBool ? "smd_code" : (mmdBool ? "mmd_code" : "dmd_code");
		String tableStat = smdBool ? "spare_stat = 0" : (mmdBool ? "mtool_stat = 0" : "dev_stat = 2");
		String tableLocStat = dmdBool ? "" : "and a.loc_stat = 1";
		String tableStoreloc = dmdBool ? "and a.storeloc_code is not null" : "";
		// A zero scrap_warn_times or scrap_warn_days means no limit. Days compare whole dates, so
		// an asset created ten days before today with scrap_warn_days 10 is no longer offered.
		String tableScrapWarn = dmdBool ? "" : "and (b.scrap_warn_times=0 or a.tot_used_times<b.scrap_warn_times) and (b.scrap_warn_days=0 or (to_date(:now ,'yyyy-mm-dd')-to_date(to_char(a.created_date,'yyyy-mm-dd') ,'yyyy-mm-dd'))<b.scrap_warn_days)";

		String sql = "select a.store_code,a.storeloc_code,a." + bsCode + "\n"
				+ "  from " + table + " a\n" + "    inner join " + tableMd
				+ " b on a.org_code=b.org_code and a." + tableCode + "=b." + tableCode + "\n"
				+ "  where b.org_code=:org_code\n" + "    and b." + tableCode + " = :" + tableCode + "\n"
				+ "    and a.store_code=:store_code\n"
				+ "    " + tableLocStat + "\n"
				+ "    and a." + tableStat + "\n"
				+ "    " + tableScrapWarn + "\n"
				+ "    " + tableStoreloc + "\n"
				+ "    and a.is_valid = 'y'\n";

		DataRow sqlParam = DataRowImpl.create();
		sqlParam.setString("org_code", orgCode);
		sqlParam.setString(tableCode, eamModelCode);
		sqlParam.setString("store_code", srcStoreCode);
		// The server date is formatted as yyyy-MM-dd so it matches the to_date(:now,'yyyy-mm-dd')
		// pattern in the scrap-days filter.
		sqlParam.setString("now", new SimpleDateFormat("yyyy-MM-dd").format(masterDaoHelper.getServerDateTime()));

		DataRow dataRow = masterDaoHelper.selectOne(sql, sqlParam);
		// A null row means no item qualified, so the line is marked "n" and no code is
		// recommended.
		if (dataRow == null) {
			params.setString("recommend_info_bool","n");
		} else {
			params.setString("recommend_info_bool","y");
			// For example, store S01 and location L03 give "S01 / L03".
			params.setString("recommend_info",dataRow.getString("store_code") + " / " + dataRow.getString("storeloc_code"));
			params.setString("recommend_code",dataRow.getString(bsCode));
		}
	}

	/**
	 * 资产id验证
	 *
	 * @param params
	 */
	public void checkEamCode(DataRow params) {
		// Validates the scanned item in params for this document and throws a business error at
		// the first failed rule. On success it adds "mdcode" and "mdrow" to params, and for spares
		// "sid". It may also swap the displayed detail line to the one matching the scanned model.
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		String eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, String.class);
		DataRow mnParam = DataRowImpl.create();
		mnParam.setString("org_code", orgCode);
		mnParam.setString("eam_mn_code", eamMnCode);
		mnParam.setString("model_code", "eam_mn_hd");
		mnParam.setLong("check_type", 1L);

		// check_type 1 loads the document header, and the header must be in eam_mn_stat 2;
		// updateEamMnMd later moves it to 3.
		DataRow mnRow = checkHelper.checkData(mnParam);
		checkHelper.checkStat(mnRow, "eam_mn_code", "eam_mn_stat", 2);

		boolean smdBool = Objects.equals(eamModelSrc, String.valueOf(3));
		boolean mmdBool = Objects.equals(eamModelSrc, String.valueOf(2));
		boolean dmdBool = Objects.equals(eamModelSrc, String.valueOf(1));
		String tableEamCode = smdBool ? "spare_code" : (mmdBool ? "mtool_code" : "dev_code");
		String table = smdBool ? "bs_spare" : (mmdBool ? "bs_mtool" : "bs_dev");
		String tableMd = smdBool ? "bs_spare_md" : (mmdBool ? "bs_mtool_md" : "bs_dev_md");
		String tableMdCode = smdBool ? "smd_code" : (mmdBool ? "mmd_code" : "dmd_code");
		String tableStat = smdBool ? "spare_stat" : (mmdBool ? "mtool_stat" : "dev_stat");
		DataRow eamRow = null;
		// Spares are resolved through bsService.bsGetSpareDataRow, taking its dsspare entry. A
		// missing spare or one with is_valid "n" fails. The resolved spare_code is kept as sid,
		// which insertDb uses as the item code for spares.
		if(smdBool) {
			DataRow paramsRow = DataRowImpl.create();
			paramsRow.setString("org_code", orgCode);
			paramsRow.setString("spare_code", params.getString("spare_code"));
			DataRow bsGetSpare = bsService.bsGetSpareDataRow(paramsRow);
			eamRow = bsGetSpare.getObject("dsspare", DataRow.class);
			BusinessAssertion.isFalse(eamRow == null, checkHelper.getColumnUndefinedMsg(params, "spare_code", "org_code"));
			BusinessAssertion.isFalse(eamRow.getString("is_valid").equals("n"), checkHelper.getColumnNotEnableMsg(params, "spare_code", "org_code"));
			params.setString("sid", eamRow.getString("spare_code"));
		}else {
			DataRow eamParams = DataRowImpl.create();
			eamParams.setString("model_code", table);
			eamParams.setString("org_code", orgCode);
			eamParams.setString(tableEamCode, params.getString(tableEamCode));
			eamParams.setLong("check_type", 11L);
			// Tools and devices are loaded by checkHelper.checkData with check_type 11 on their
			// own code column, the same check used for the model row below.
			eamRow = checkHelper.checkData(eamParams);
		}
		String eamCode = eamRow.getString(tableEamCode);
		String mdCode = eamRow.getString(tableMdCode);
		String storeCode = eamRow.getString("store_code");
		// 备件、工具也校验位置状态

		DataRow smdParams = DataRowImpl.create();
		smdParams.setString("model_code", tableMd);
		smdParams.setString("org_code", orgCode);
		smdParams.setString(tableMdCode, mdCode);
		smdParams.setLong("check_type", 11L);

		// The model row gives the scrap limits and the type that insertBsQueue later matches
		// against org parameters.
		DataRow rowMd = checkHelper.checkData(smdParams);

		String userCode = requestHelper.getUser().getUserCode();
		if (smdBool) {
			boolean typeBool = rowMd.getInt("smd_mg_type") == 2;
			BusinessAssertion.isTrue(typeBool, checkHelper.getColumnStatNotOptMsg(rowMd, "smd_code", "smd_mg_type"));
		}
		// For the bs_dev family, the item must have status 2 and a store. For the other two
		// families, the item must have status 0 and loc_stat 1 and must pass the scrap limits. In
		// both branches the user must hold power on the item's current store, with eam.msg.0209 as
		// the error text.
		if (dmdBool) {
			boolean spareStatBool = eamRow.getInt(tableStat) == 2;
			BusinessAssertion.isTrue(spareStatBool, checkHelper.getColumnStatNotOptMsg(eamRow, tableEamCode, tableStat));

			boolean flag = eamRow.existsAndIsEmpty("store_code");
			BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0298", messageHelper.get("column." + tableEamCode), eamCode));

			DataRow paramsPower = DataRowImpl.create();
			paramsPower.setString("org_code", orgCode);
			paramsPower.setString("store_code", storeCode);
			paramsPower.setString("user_code", userCode);
			paramsPower.setString("_error_message_",messageHelper.getAsFormat("eam.msg.0209", userCode, eamMnCode, storeCode));
			bsService.bsCheckUserStorePower(paramsPower);

		} else {
			boolean spareStatBool = eamRow.getInt(tableStat) == 0;
			BusinessAssertion.isTrue(spareStatBool, checkHelper.getColumnStatNotOptMsg(eamRow, tableEamCode, tableStat));
			boolean locStatBool = eamRow.getInt("loc_stat") == 1;
			BusinessAssertion.isTrue(locStatBool, checkHelper.getColumnStatNotOptMsg(eamRow, tableEamCode, "loc_stat"));
			boolean flag = eamRow.existsAndIsEmpty("store_code");
			BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0298", messageHelper.get("column." + tableEamCode), eamCode));

			DataRow paramsPower = DataRowImpl.create();
			paramsPower.setString("org_code", orgCode);
			paramsPower.setString("store_code", storeCode);
			paramsPower.setString("user_code", userCode);
			paramsPower.setString("_error_message_",messageHelper.getAsFormat("eam.msg.0209", userCode, eamMnCode, storeCode));
			bsService.bsCheckUserStorePower(paramsPower);

			long scrapWarnTimes = rowMd.getLong("scrap_warn_times");
			long scrapWarnDays = rowMd.getLong("scrap_warn_days");
			long totUsedTimes = eamRow.getLong("tot_used_times");
			// A zero limit turns the check off. With scrap_warn_times 5, an item used 5 times
			// fails and one used 4 times passes.
			boolean timesBool = totUsedTimes >= scrapWarnTimes && scrapWarnTimes > 0;
			BusinessAssertion.isFalse(timesBool, messageHelper.getAsFormat("eam.msg.0301", messageHelper.get("column." + tableEamCode), eamCode, totUsedTimes, scrapWarnTimes));

			Date createdDate = eamRow.getDate("created_date");
			long countDay = CoreUtils.differenceOfDays(createdDate, masterDaoHelper.getServerDateTime());
			// Same rule for age: a countDay of 10 against scrap_warn_days 10 fails, 9 passes.
			// These checks mirror the scrap filter in getRecommendInfo, so a recommended item
			// clears them.
			boolean dayBool = countDay >= scrapWarnDays && scrapWarnDays > 0;
			BusinessAssertion.isFalse(dayBool, messageHelper.getAsFormat("eam.msg.0302", messageHelper.get("column." + tableEamCode), eamCode, countDay, scrapWarnDays));
		}

		// The item's model and current store must match a detail line of this document. That line
		// must still have an uncompleted quantity above zero, otherwise eam.msg.0205 or
		// eam.msg.0206 is raised.
		DataRow mnDtParam = DataRowImpl.create();
		mnDtParam.setObject("eam_model_code", mdCode);
		mnDtParam.setObject("src_store_code", storeCode);
		mnDtParam.setObject("eam_mn_code", eamMnCode);

		String sqlMnDt = "select audit_uncmp_qty from eam_mn_md_dt where eam_model_code = :eam_model_code and src_store_code = :src_store_code and eam_mn_code = :eam_mn_code";
		DataRow dataRow = masterDaoHelper.selectOne(sqlMnDt, mnDtParam);

		BusinessAssertion.isNotNull(dataRow, messageHelper.getAsFormat("eam.msg.0205", messageHelper.get("column." + tableEamCode), eamCode, mdCode, storeCode, eamMnCode));
		boolean flag = NumberUtils.greater(dataRow.getNumeric("audit_uncmp_qty"), BigDecimal.ZERO);
		BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0206", messageHelper.get("column." + tableEamCode), eamCode, mdCode));

		// 准备参数给经典版api
		params.setObject("mdcode", mdCode);
		params.setObject("mdrow", rowMd);

		// The hook receives a copy of params, and whatever it puts into outParams is merged back
		// into params.
		checkHelper.checkCustomInterfaceCall(() -> {
			DataRow inParams = DataRowImpl.create().addAll(params);
			DataRow outParams = DataRowImpl.create();
			eamServiceIntercept.eamCheckForApplyApi(inParams, outParams, 0);
			params.addAll(outParams);
		});

		// 如果扫码的与显示的不同，需要调用扫码事件
		getEamCodeShowInfo(params);
	}

	/**
	 * 新增调拨事件
	 *
	 * @param params 调拨事件
	 */
	@MasterTransactional
	public void insertDb(DataRow params) {
		// Posts one unit against the first row of mn_md_dt_table inside one master transaction.
		// The order of steps matters: the scan row is numbered first. The quantity update then
		// writes the decremented values back into that in-memory row, and the header close and the
		// final pending check both rely on that new value.
		checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, String.class);
		DataRow extParam = DataRowImpl.create();

		extParam.setObject("orgCode", params.getString("org_code"));
		extParam.setObject("eamMnCode", params.getString("eam_mn_code"));
		extParam.setObject("now", masterDaoHelper.getServerDateTime());
		extParam.setObject("mdCode", params.getString("mdCode"));
		extParam.setObject("userCode", requestHelper.getUser().getUserCode());

		String eamModelSrc = params.getString("eam_model_src");
		boolean smdBool = Objects.equals(eamModelSrc, String.valueOf(3));
		boolean mmdBool = Objects.equals(eamModelSrc, String.valueOf(2));

		String tableEamCode = smdBool ? "spare_code" : (mmdBool ? "mtool_code" : "dev_code");
		String tableMdCode = smdBool ? "smd_code" : (mmdBool ? "mmd_code" : "dmd_code");
		String tableType = smdBool ? "smd_type" : (mmdBool ? "mmd_type" : "dmd_type");
		String tableName = smdBool ? "bs_spare" : (mmdBool ? "bs_mtool" : "bs_dev");
		// For spares the code checked by checkEamCode was stored as sid, so it is used in place of
		// the spare_code sent by the caller.
		if(smdBool) {
			extParam.setObject("eamCode",params.getString("sid"));
		}else {
			extParam.setObject("eamCode",params.getString(tableEamCode));
		}

		DataTable mnMdDtTable = params.getObject(MN_MD_DT_TABLE, DataTable.class);
		// The first row is the line being posted; getEamCodeShowInfo puts the scanned model's line
		// in that position.
		DataRow eamMnMdDtRow = mnMdDtTable.get(0);
		insertEamMnIdDt(eamMnMdDtRow,extParam);
		updateEamMnMdDt(eamMnMdDtRow,extParam);
		// This runs after updateEamMnMdDt, so the just-completed unit already counts when the
		// database is asked whether any pending line remains.
		updateEamMnMd(extParam,params);
		DataRow mdRow = params.getObject("mdRow",DataRow.class);
		// 生成单据号
		DataRow codeParams = DataRowImpl.create();
		codeParams.setString("org_code", params.getString("org_code"));
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		// One transaction code is generated per posting and shared by the queue rows and both
		// transaction rows.
		String aTrxCode = bsService.createCode(codeParams);
		extParam.setObject("smdBool",smdBool);
		extParam.setObject("mmdBool",mmdBool);
		extParam.setObject("tableType",tableType);
		extParam.setObject("aTrxCode",aTrxCode);
		extParam.setObject("tableEamCode",tableEamCode);
		extParam.setObject("tableMdCode",tableMdCode);
		extParam.setObject("tableName",tableName);

		updateBsDevMtoolSpare(extParam,eamMnMdDtRow);
		insertBsQueue(smdBool, mmdBool, eamMnMdDtRow, extParam, mdRow);
		insertEamTrans(smdBool, mmdBool, eamMnMdDtRow, extParam);
		checkHelper.checkCustomInterfaceCall(() -> {
			DataRow inParams = DataRowImpl.create().addAll(params);
			DataRow outParams = DataRowImpl.create();
			eamServiceIntercept.eamSaveForApplyApi(inParams, outParams, 0);
			params.addAll(outParams);
		});

		// history_row gives the caller the posted line with its updated quantities.
		params.setObject("history_row",eamMnMdDtRow);

		// While the posted line still has pending quantity, the caller stays on it. Otherwise the
		// pending lines are reloaded for the user: an empty result means the work is done, and a
		// non-empty one replaces the table with the remaining lines.
		if(NumberUtils.greater(eamMnMdDtRow.getNumeric("audit_uncmp_qty"), BigDecimal.ZERO)) {
			params.setString(IS_WAREHOUSING_DONE,"n");
		}else {
			//查询剩余的流水
			DataRow eamMnMdDtResParams = getEamMnMdDtList(params);
			DataTable mnMdDtResTable = eamMnMdDtResParams.getObject(MN_MD_DT_TABLE, DataTable.class);
			if(mnMdDtResTable.isEmpty()) {
				params.setString(IS_WAREHOUSING_DONE,"y");
			}else {
				params.setObject(MN_MD_DT_TABLE,mnMdDtResTable);
				params.setString(IS_WAREHOUSING_DONE,"n");
			}
		}
	}

	/**
	 * Reads the given code column and type column from the model table of the chosen family for
	 * one model code.
	 */
	public DataRow getMnInfo(boolean smdBool,boolean mmdBool,String eamModelCode,String eamModelType,String tableEamCode) {
		String tableMd = smdBool ? "bs_spare_md" : (mmdBool ? "bs_mtool_md" : "bs_dev_md");
		String tableMdCode = smdBool ? "smd_code" : (mmdBool ? "mmd_code" : "dmd_code");
		DataRow row = DataRowImpl.create();
		row.setObject("md_code",eamModelCode);
		String sql = "select " + tableEamCode + "," + eamModelType + " from " + tableMd + " where " + tableMdCode + " = :md_code";
		return masterDaoHelper.selectOne(sql, row);
	}

	/**
	 * 扫码的型号与当前显示的明细不同时，切换为该型号对应的调拨明细
	 *
	 * @param params
	 */
	public void getEamCodeShowInfo(DataRow params) {
		// Reads the params key "mdcode" as the scanned model. When the first displayed line
		// already has that model, nothing changes. Otherwise the pending lines are reloaded and
		// the first one with that model replaces the current first row, and its position is saved
		// as rownum. For example, with models A, B, C and a scan of B, rownum becomes "1". An
		// empty reload throws; when no line matches, the table is left as it was.
		DataTable mnMdDtTable = params.getObject(MN_MD_DT_TABLE, DataTable.class);
		DataRow selMnDtRow = mnMdDtTable.get(0);
		if(selMnDtRow.getString("eam_model_code").equals(params.getString("mdcode"))) {
			return;
		}
		DataTable dataTable = getEamMnMdDtList(params).getObject(MN_MD_DT_TABLE, DataTable.class);
		if(dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.get("common.not.data.operator"));
		}
		int rownum = 0;
		for (DataRowImpl row : dataTable.getRows()){
			if(row.getString("eam_model_code").equals(params.getString("mdcode"))) {
				mnMdDtTable.remove(0);
				row.setString("rownum",String.valueOf(rownum));
				mnMdDtTable.add(row);
				break;
			}
			rownum++;
		}
	}

	/**
	 * 更新编码表的仓库为目标仓库，并清空仓位编码
	 * @param extParam
	 * @param eamMnMdDtRow
	 */
	private void updateBsDevMtoolSpare(DataRow extParam, DataRow eamMnMdDtRow) {
		// Reloads the item row with check_type 1, then moves the item to the line's target store
		// and clears its storage location. The old_ values carry the item's prior org, code, store
		// and location into updateTable. The change is logged under the item code.
		String tableEamCode = extParam.getString("tableEamCode");
		String tableName = extParam.getString("tableName");
		String eamCodeValue = extParam.getString("eamCode");
		String orgCode = extParam.getString("orgCode");
		DataRow params = DataRowImpl.create();
		params.setString("model_code", tableName);
		params.setString(tableEamCode, eamCodeValue);
		params.setString("org_code", orgCode);
		params.setLong("check_type", 1L);
		// 旧数据
		DataRow oldRow = checkHelper.checkData(params);

		DataRow updateBsParam = DataRowImpl.create();
		updateBsParam.setObject("store_code",eamMnMdDtRow.getString("to_store_code"));
		updateBsParam.setNull("storeloc_code");
		updateBsParam.setObject("old_org_code",oldRow.getString("org_code"));
		updateBsParam.setObject("old_"+tableEamCode,oldRow.getString(tableEamCode));
		updateBsParam.setObject("old_store_code",oldRow.getString("store_code"));
		updateBsParam.setObject("old_storeloc_code",oldRow.getString("storeloc_code"));
		masterDaoHelper.updateTable(tableName,updateBsParam);
		insertLog(oldRow, updateBsParam, tableEamCode);
	}

	private void insertEamTrans(boolean smdBool, boolean mmdBool, DataRow eamMnMdDtRow, DataRow extParam) {
		// Writes a pair of rows with quantity 1 under the shared transaction code and linked to
		// the document by src_trx_code. Seq 1 is the issue from the source store with io_type 2,
		// and seq 2 is the receipt into the target store with io_type 1.
		String tableTrans = smdBool ? "eam_smd_trans" : (mmdBool ? "eam_mmd_trans" : "eam_dmd_trans");

		String trxType = smdBool ? "EAM0016" : mmdBool ? "EAM0014" : "EAM0012";
		DataRow transDataRow = DataRowImpl.create();
		transDataRow.setObject("org_code", extParam.getObject("orgCode"));
		transDataRow.setObject("trx_code", extParam.getObject("aTrxCode"));
		transDataRow.setObject("seq", 1);
		transDataRow.setObject("trx_type", trxType);
		transDataRow.setObject("trx_date", extParam.getObject("now"));
		transDataRow.setObject(extParam.getString("tableMdCode"), extParam.getObject("mdCode"));
		transDataRow.setObject(extParam.getString("tableEamCode"), extParam.getObject("eamCode"));
		transDataRow.setObject("io_type", 2);
		transDataRow.setObject("store_code", eamMnMdDtRow.getString("src_store_code"));
		transDataRow.setObject("qty", BigDecimal.ONE);
		transDataRow.setObject("src_trx_code", extParam.getObject("eamMnCode"));
		masterDaoHelper.insertTable(tableTrans, transDataRow);

		// The same row object is reused, so seq 2 keeps every field not reset here.
		transDataRow.setObject("seq", 2);
		transDataRow.setObject("trx_type", smdBool ? "EAM0017" : mmdBool ? "EAM0015" : "EAM0013");
		transDataRow.setObject("io_type", 1);
		transDataRow.setObject("store_code", eamMnMdDtRow.getString("to_store_code"));
		masterDaoHelper.insertTable(tableTrans, transDataRow);
	}

	private void insertBsQueue(boolean smdBool, boolean mmdBool, DataRow eamMnMdDtRow, DataRow extParam, DataRow mdRow) {
		// Queues the move only when the model's type is listed in the org parameter for its
		// family. The type is read from mdRow through the column named by tableType and compared
		// as text, so a type of 3 matches a list entry "3".
		String orgCode = extParam.getString("orgCode");
		// 判断是否允许出队列
		String bspCode = smdBool ? "bsp104" : (mmdBool ? "bsp051" : "bsp042");
		int optSrcType = smdBool ? 78 : (mmdBool ? 77 : 96);
		// 判断参数中是否包含目标备件或工具或设备的类型
		boolean containsDmdType = bsOrgPrmService.getList(orgCode, bspCode, false).contains(String.valueOf(mdRow.getInt(extParam.getString("tableType"))));
		if (containsDmdType) {
			// 判断组织参数是否为传出状态
			int bsp082 = bsOrgPrmService.getInt(orgCode, "bsp082", true);

			boolean flog = bsp082 == 1;

			// 插入队列表
			String trxType = "";
			if(flog) {
				trxType = smdBool ? "EAM0007" : mmdBool ? "EAM0006" : "EAM0011";
			}else {
				trxType = smdBool ? "EAM0016" : mmdBool ? "EAM0014" : "EAM0012";
			}
			DataRow row = DataRowImpl.create();
			row.setObject("org_code", orgCode);
			row.setObject("trx_code", extParam.getObject("aTrxCode"));
			row.setObject("trx_seq", 1);
			row.setObject("trx_date", extParam.getObject("now"));
			row.setObject("trx_by", extParam.getObject("userCode"));
			row.setObject("trx_type", trxType);
			row.setObject("lpn", extParam.getObject("eamCode"));
			row.setObject("mtrl_code", extParam.getObject("mdCode"));
			row.setObject("store_code", eamMnMdDtRow.getString("src_store_code"));
			row.setObject("quantity", BigDecimal.ONE);
			if(flog) {
				row.setObject("to_org_code", orgCode);
				row.setObject("to_store_code", eamMnMdDtRow.getString("to_store_code"));
			}
			row.setObject("ref_trx_seq", 0);
			row.setObject("ref_trx_code", extParam.getObject("eamMnCode"));
			row.setObject("opt_src_type",optSrcType);
			row.setObject("o_inf_type", 1);
			row.setObject("merge_qty", BigDecimal.ZERO);
			row.setObject("trx_post", "n");
			row.setObject("post_num", BigDecimal.ZERO);
			row.setObject("is_del", "n");
			row.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
			masterDaoHelper.insertTable("bs_queue",row);
			if(!flog) {
				// 插入队列表
				row.setObject("store_code", eamMnMdDtRow.getString("to_store_code"));
				// The row object is reused, so it takes a fresh queue_inc before the second insert
				// instead of repeating the first one.
				row.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
				row.setObject("trx_seq", 2);
				row.setObject("trx_type", smdBool ? "EAM0017" : mmdBool ? "EAM0015" : "EAM0013");
				masterDaoHelper.insertTable("bs_queue",row);
			}
		}
	}

	/**
	 * 明细全部完成时关闭eam_mn_hd
	 * @param extParam
	 * @param params
	 */
	private void updateEamMnMd(DataRow extParam,DataRow params) {
		// Closes the document header once no detail line of the document has audit_uncmp_qty above
		// zero. It moves eam_mn_stat from 2 to 3, sets the closing user and time, and logs the
		// change under the eam_mn_code from params.
		DataRow param = DataRowImpl.create();
		param.setObject("eam_mn_code", extParam.getObject("eamMnCode"));
		param.setObject("org_code", extParam.getObject("orgCode"));
		String sql = "select 1 from eam_mn_md_dt where org_code = :org_code and eam_mn_code = :eam_mn_code and audit_uncmp_qty > 0";
		Boolean flog = masterDaoHelper.hasData(sql, param);
		if(!flog) {
			DataRow dataRow = DataRowImpl.create();
			dataRow.setObject("eam_mn_stat", 3);
			dataRow.setObject("close_user", extParam.getObject("userCode"));
			dataRow.setObject("close_date", extParam.getObject("now"));
			dataRow.setObject("old_eam_mn_stat", 2);
			dataRow.setObject("old_close_user", null);
			dataRow.setObject("old_close_date", null);
			dataRow.setObject("old_org_code", extParam.getObject("orgCode"));
			dataRow.setObject("old_eam_mn_code", extParam.getObject("eamMnCode"));
			masterDaoHelper.updateTable("eam_mn_hd",dataRow);
			insertLog(params,dataRow,"eam_mn_code");
		}
	}

	private void updateEamMnMdDt(DataRow eamMnMdDtRow,DataRow extParam) {
		// Moves one unit from uncompleted to completed. For example, completed 2 and uncompleted 1
		// become 3 and 0. A result below zero fails with eam.msg.0207.
		BigDecimal auditCmpQty = eamMnMdDtRow.getNumeric("audit_cmp_qty");
		BigDecimal auditUncmpQty = eamMnMdDtRow.getNumeric("audit_uncmp_qty");
		BigDecimal newUncmpQty = NumberUtils.subtract(auditUncmpQty, BigDecimal.ONE);
		boolean uncmpQtyBool = NumberUtils.less(newUncmpQty,BigDecimal.ZERO);
		BusinessAssertion.isFalse(uncmpQtyBool,messageHelper.getAsFormat("eam.msg.0207",extParam.getObject("mdCode")));

		DataRow dataRow = DataRowImpl.create();
		dataRow.setObject("audit_cmp_qty",auditCmpQty.add(BigDecimal.ONE));
		dataRow.setObject("audit_uncmp_qty",newUncmpQty);
		dataRow.setObject("old_audit_cmp_qty",auditCmpQty);
		dataRow.setObject("old_audit_uncmp_qty",auditUncmpQty);
		dataRow.setObject("old_org_code",eamMnMdDtRow.getObject("org_code"));
		dataRow.setObject("old_eam_mn_code",eamMnMdDtRow.getObject("eam_mn_code"));
		dataRow.setObject("old_seq",eamMnMdDtRow.getObject("seq"));
		masterDaoHelper.updateTable("eam_mn_md_dt",dataRow);
		// The new quantities are written back into the caller's row, because insertDb decides on
		// them afterwards.
		eamMnMdDtRow.setObject("audit_cmp_qty",dataRow.getObject("audit_cmp_qty"));
		eamMnMdDtRow.setObject("audit_uncmp_qty",dataRow.getObject("audit_uncmp_qty"));
	}

	private void insertEamMnIdDt(DataRow eamMnMdDtRow,DataRow extParam) {
		// 获取sub_seq
		Object autoSubSeq = autoSubSeq(extParam.getString("orgCode"), extParam.getString("eamMnCode"), eamMnMdDtRow.getObject("seq"));

		DataRow idDtParam = DataRowImpl.create();
		idDtParam.setObject("org_code", extParam.getObject("orgCode"));
		idDtParam.setObject("eam_mn_code",extParam.getObject("eamMnCode"));
		idDtParam.setObject("seq",eamMnMdDtRow.getObject("seq"));
		idDtParam.setObject("sub_seq",autoSubSeq);
		idDtParam.setObject("ref_code",extParam.getObject("eamCode"));
		idDtParam.setObject("eam_model_code",extParam.getObject("mdCode"));
		idDtParam.setObject("qty",BigDecimal.ONE);
		idDtParam.setObject("src_store_code",eamMnMdDtRow.getString("src_store_code"));
		idDtParam.setObject("to_store_code",eamMnMdDtRow.getString("to_store_code"));
		idDtParam.setObject("is_scan","y");
		idDtParam.setObject("scan_date",extParam.getObject("now"));
		idDtParam.setObject("devid_rs",1);

		masterDaoHelper.insertTable("eam_mn_id_dt",idDtParam);
	}

	private void insertLog(DataRow dataRow, DataRow updateParams, String codeName) {
		// Writes a log entry of type "m" that carries the update row as log_data and takes
		// doc_code from the named column of dataRow.
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeName));
		masterDaoHelper.insertImsLog(logParams);
	}

	private Object autoSubSeq(String orgCode, String eamMnCode, Object seq) {
		DataRow dtParam = DataRowImpl.create();
		dtParam.setObject("eam_mn_code", eamMnCode);
		dtParam.setObject("org_code", orgCode);
		dtParam.setObject("seq", seq);
		// Numbers scan rows per org, document and detail seq. With sub_seq 1 and 2 present the
		// result is 3, and with no rows yet it is 1.
		String sqlDt = "select \n" +
				"case  \n" +
				"when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 \n" +
				"end sub_seq \n" +
				"from \n" +
				"eam_mn_id_dt \n" +
				"where \n" +
				"org_code = :org_code \n" +
				"and eam_mn_code = :eam_mn_code and seq = :seq";
		DataRow subSeqRow = masterDaoHelper.selectOne(sqlDt, dtParam);
		return subSeqRow.getObject("sub_seq");
	}

}
