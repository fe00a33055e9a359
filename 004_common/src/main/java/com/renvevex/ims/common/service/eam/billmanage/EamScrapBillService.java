/*
 * Runs the scrap-scan workflow against a document held in eam_mn_hd, whose detail lines
 * (eam_mn_md_dt) hold per-model open quantities; eam_model_src picks the item family: 1 bs_dev, 2
 * bs_mtool, 3 bs_spare. queryMnMdDtScrapById loads the open lines, and the two recommend methods
 * pick a candidate item and location for the first line. checkEamCodeScrapById validates one
 * scanned item and leaves eam_ref_row and eam_model_code in the same params row. saveScrapById
 * then reads those values and row 0 of the detail table. Its steps record the scan, decrement the
 * line, possibly close the header, retire the item and write the queue and transaction rows. All
 * methods share state through the params DataRow, chiefly the table stored under
 * EAM_MN_MD_DT_TABLE, whose row 0 is treated as the current detail line.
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
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 报废单服务接口
 */
public class EamScrapBillService extends BaseService {
	/**
	 * Key for the detail-line DataTable in params and in query results; the recommend, show-info
	 * and save helpers all read it back and work on get(0) as the current line.
	 */
	public static final String EAM_MN_MD_DT_TABLE = "eam_mn_md_dt_table";

	@Autowired
	private BsService bsService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private EamServiceIntercept eamServiceIntercept;

	/**
	 * 根据盘点单code获得盘点单详细信息
	 *
	 * @param dataRow 业务请求数据,其中
	 *                        org_code:组织;int 9 必填
	 *                        eam_mn_code:单据编码;string 400 必填 (盘点单code)
	 *						eam_model_src:目录来源;int 1 必填 (资产 耗材 备件)
	 * @return 返回EamMnMdDt的查询结果信息
	 */
	public DataRow queryMnMdDtScrapById(DataRow dataRow) {
		// 数据检查
		checkHelper.checkDataRow(dataRow, new String[] { "org_code", "eam_mn_code" }, 3L);
		// Only 1, 2 and 3 are handled below; each joins a different catalog table (bs_dev_md,
		// bs_mtool_md, bs_spare_md) but aliases its name column to eam_model_name so callers read
		// one column name.
		int eam_model_src = checkHelper.checkParamsAndGetValue(dataRow, "eam_model_src", 3L, Integer.class);
		String sql = "";
		if (1 == eam_model_src) {
			// The audit_uncmp_qty > 0 filter drops lines that are fully scanned, so a document
			// with no open quantity returns an empty table; saveScrapById relies on that to set
			// all_done.
			sql = " select a.org_code,a.eam_mn_code,a.seq,a.eam_model_code, a.audit_qty, a.audit_cmp_qty,a.audit_uncmp_qty, b.dmd_name eam_model_name,b.dmd_type " +
				" from eam_mn_md_dt a " +
				" inner join bs_dev_md b on a.org_code=b.org_code and a.eam_model_code=b.dmd_code " +
				" where a.org_code=:org_code and a.eam_mn_code =:eam_mn_code and a.audit_uncmp_qty>0 " +
				" order by a.eam_model_code ";
		} else if (2 == eam_model_src) {
			sql = " select a.org_code,a.eam_mn_code,a.seq,a.eam_model_code, a.audit_qty, a.audit_cmp_qty,a.audit_uncmp_qty, b.mmd_name eam_model_name,b.mmd_type " +
				" from eam_mn_md_dt a " +
				" inner join bs_mtool_md b on a.org_code=b.org_code and a.eam_model_code=b.mmd_code " +
				" where a.org_code=:org_code and a.eam_mn_code =:eam_mn_code and a.audit_uncmp_qty>0 " +
				" order by a.eam_model_code ";
		} else if (3 == eam_model_src) {
			// Spare lines also require smd_mg_type = 2, the same condition checkEamCodeScrapById
			// asserts on the scanned spare.
			sql = " select a.org_code,a.eam_mn_code,a.seq,a.eam_model_code, a.audit_qty, a.audit_cmp_qty,a.audit_uncmp_qty, b.smd_name eam_model_name,b.smd_type " +
				" from eam_mn_md_dt a " +
				" inner join bs_spare_md b on a.org_code=b.org_code and a.eam_model_code=b.smd_code and b.smd_mg_type=2 " +
				" where a.org_code=:org_code and a.eam_mn_code =:eam_mn_code and a.audit_uncmp_qty>0 " +
				" order by a.eam_model_code ";
		}
		// Wrapped under EAM_MN_MD_DT_TABLE so getEamCodeShowInfo and saveScrapById can pull the
		// table back out by the same key.
		DataTable dateTable = masterDaoHelper.select(sql, dataRow);
		DataRow result = DataRowImpl.create();
		result.setObject(EAM_MN_MD_DT_TABLE, dateTable);
		return result;
	}

	/**
	 * 报废扫描，获取推荐仓库和库位信息（报废按照型号）
	 *
	 * @param params 业务请求数据,其中
	 * org_code:组织;int 9 必填
	 * sup_code:公司;int 9 可选
	 */
	public void getRecommendInfoScrapById(DataRow params) {
		DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		// An empty detail table fails here with common.not.data.operator instead of failing on
		// get(0).
		BusinessAssertion.isFalse(mnMdDtTable.isEmpty(), messageHelper.get("common.not.data.operator"));
		DataRow row = mnMdDtTable.get(0);
		// getRecommendInfoBySelRow reads its input line from sel_row and writes the recommend_*
		// fields onto that row object; the key is removed afterward so it does not travel on with
		// params.
		params.setObject("sel_row", row);
		getRecommendInfoBySelRow(params);
		params.remove("sel_row");
	}

	/**
	 * 报废扫描，获取推荐仓库和库位信息（报废按照型号）
	 *
	 * @param params 业务请求数据,其中
	 * org_code:组织;int 9 必填
	 * sup_code:公司;int 9 可选
	 * eam_model_src:目录来源;int 1 必填 (资产 耗材 备件)
	 */
	public void getRecommendInfoBySelRow(DataRow params) {
		// Expects the caller to have put the target detail line under sel_row; eam_model_src is
		// read without the checkHelper validation the other methods use.
		DataRow row = params.getObject("sel_row", DataRow.class);
		int eam_model_src = params.getInt("eam_model_src");
		String mdCode = "";
		// CTE chain: tmp_all_store is every store of the org, tmp_store_fp the stores the current
		// user holds a valid grant for (ref_obj_type 1), and tmp_valid_store is those granted
		// stores or, when the user has no grant at all, every org store. Example: grants to S1 and
		// S2 limit candidates to those two stores; no grants means the whole org.
		String sql = "with tmp_all_store as (\n" + "  select org_code,store_code from bs_store where org_code =:org_code \n" + "), \n"
			+ "tmp_store_fp as (\n" + "  select b.* \n" + "  from bs_store_power a \n"
			+ "    inner join tmp_all_store b on a.org_code=b.org_code and a.store_code=b.store_code \n" + "  where a.ref_obj_type =1 \n"
			+ "    and a.ref_obj_code=:user_code \n" + "    and a.is_valid='y' \n" + "),\n" + "tmp_valid_store as (\n" + "  select * from tmp_store_fp\n"
			+ "  union all\n" + "  select * \n" + "  from tmp_all_store \n" + "  where not exists(select 1 from tmp_store_fp)\n" + ") ";
		if (1 == eam_model_src) {
			mdCode = "dmd_code";
			// Candidate devices of the line's model that sit in a permitted store with dev_stat 2
			// or 8, the same states the scan check accepts; the higher status sorts first.
			sql = sql + " select a.store_code,a.storeloc_code,a.dev_code as bs_code\n" + "  from bs_dev a \n"
				+ "    inner join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code\n"
				+ "    inner join tmp_valid_store c on a.org_code=c.org_code and a.store_code=c.store_code\n" + "  where b.org_code=:org_code\n"
				+ "    and b.dmd_code=:dmd_code\n" + "    and a.dev_stat in(2,8)\n";
			// The sup_code filter is added only when params carries one, though sup_code is always
			// bound in sqlParam below.
			if (params.existsAndNotEmpty("sup_code")) {
				sql = sql + "   and a.sup_code=:sup_code \n";
			}
			sql = sql + "  order by a.dev_stat desc";
		} else if (2 == eam_model_src) {
			mdCode = "mmd_code";
			// Tool candidates must also have loc_stat = 1, matching the location check applied
			// when a tool is scanned.
			sql = sql + " select a.store_code,a.storeloc_code,a.mtool_code as bs_code \n" + "  from bs_mtool a \n"
				+ "    inner join bs_mtool_md b on a.org_code=b.org_code and a.mmd_code=b.mmd_code\n"
				+ "inner join tmp_valid_store c on a.org_code=c.org_code and a.store_code=c.store_code\n" + "  where b.org_code=:org_code\n"
				+ "    and b.mmd_code=:mmd_code\n" + "    and a.loc_stat=1\n" + "    and a.mtool_stat in(0,6)\n";
			if (params.existsAndNotEmpty("sup_code")) {
				sql = sql + "   and a.sup_code=:sup_code \n";
			}
			sql = sql + "  order by a.mtool_stat desc ";
		} else if (3 == eam_model_src) {
			mdCode = "smd_code";
			// Spare candidates use the same stat and loc_stat conditions as tools, mirroring the
			// spare branch of the scan check.
			sql = sql + " select a.store_code,a.storeloc_code,a.spare_code as bs_code \n" + "  from bs_spare a \n"
				+ "    inner join bs_spare_md b on a.org_code=b.org_code and a.smd_code=b.smd_code\n"
				+ "inner join tmp_valid_store c on a.org_code=c.org_code and a.store_code=c.store_code\n" + "  where b.org_code=:org_code\n"
				+ "    and b.smd_code=:smd_code\n" + "    and a.loc_stat=1\n" + "    and a.spare_stat in(0,6)\n";
			if (params.existsAndNotEmpty("sup_code")) {
				sql = sql + "   and a.sup_code=:sup_code \n";
			}
			sql = sql + "  order by a.spare_stat desc";
		}
		// The model-code parameter is bound under mdCode so its name matches whichever :dmd_code,
		// :mmd_code or :smd_code placeholder the chosen branch used.
		DataRow sqlParam = DataRowImpl.create();
		sqlParam.setString("org_code", params.getString("org_code"));
		sqlParam.setString(mdCode, row.getString("eam_model_code"));
		sqlParam.setString("sup_code", params.getString("sup_code"));
		sqlParam.setString("user_code", requestHelper.getUser().getUserCode());
		// No candidate sets recommend_info_bool to n; otherwise it is y, recommend_info gets store
		// and location as "S01 / L03", and recommend_code gets the item code from the bs_code
		// alias.
		DataRow dataRow = masterDaoHelper.selectOne(sql, sqlParam);
		if (dataRow == null) {
			row.setString("recommend_info_bool", "n");
		} else {
			row.setString("recommend_info_bool", "y");
			row.setString("recommend_info", dataRow.getString("store_code") + " / " + dataRow.getString("storeloc_code"));
			row.setString("recommend_code", dataRow.getString("bs_code"));
		}
	}

	/**
	 * 核对Code是否可以进行报废
	 * <pre>
	 * 1.根据eam_model_src判断eamCode是资产、耗材还是备件
	 * 2.校验盘点单的状态
	 * 3.检查eamCode的状态是否可进行报废
	 * 4.报废的资产在eam_mn_id_dt存在时,扫描拦截
	 * </pre>
	 *
	 * @param params 业务请求数据,其中
	 *                        org_code:组织;int 9 必填
	 *                        dev_code:静态编号:;string 200 必填
	 *                        eam_mn_code:单据编码;string 400 必填(盘点单code)
	 *						eam_model_src:目录来源;int 1 必填 (资产 耗材 备件)
	 */
	public void checkEamCodeScrapById(DataRow params) {
		// 获取参数信息
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		// Every later query and the duplicate-scan check are scoped to this document code.
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		int eam_model_src = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
		boolean smdBool = 3 == eam_model_src;
		boolean mmdBool = 2 == eam_model_src;
		boolean dmdBool = 1 == eam_model_src;
		// The item-code parameter key depends on the source: 3 reads spare_code, 2 reads
		// mtool_code, and any other value reads dev_code.
		String tableEamCode = smdBool ? "spare_code" : mmdBool ? "mtool_code" : "dev_code";
		String eamCode = checkHelper.checkParamsAndGetValue(params, tableEamCode, 3L, String.class);
		String tableMdCode = smdBool ? "smd_code" : mmdBool ? "mmd_code" : "dmd_code";
		//2.校验盘点单的状态,eam_mn_hd
		DataRow eamMnHdDb = checkHelper.checkData("eam_mn_hd", params, 10753L);
		// 3.校验eamCode对应的资产/耗材/备件
		DataRow eamRefRow = null;
		// Lookup key for bs_dev or bs_mtool: org_code plus the scanned item code under the
		// family's own column name.
		DataRow eamParam = DataRowImpl.create();
		eamParam.setString("org_code", params.getString("org_code"));
		if (dmdBool) {
			eamParam.setString("dev_code", eamCode);
			DataRow devDb = checkHelper.checkData("bs_dev", eamParam, 9L);
			eamRefRow = devDb;
			//2.报废的资产需要是空闲状态(bs_dev.dev_stat in (2,8))
			boolean statBool = 2 == devDb.getInt("dev_stat") || 8 == devDb.getInt("dev_stat");
			// A device in any state other than 2 or 8 fails with a message built from that row's
			// code and status.
			BusinessAssertion.isTrue(statBool, checkHelper.getColumnStatNotOptMsg(devDb, "dev_code", "dev_stat"));
			// The company match is only enforced when the header has a sup_code; the header value
			// is compared with equals, so an item with no sup_code fails when the header has one.
			if (eamMnHdDb.existsAndNotEmpty("sup_code")) {
				//5.业务公司一致
				boolean supCodeBool = eamMnHdDb.getString("sup_code").equals(devDb.getString("sup_code"));
				BusinessAssertion.isTrue(supCodeBool, messageHelper.getAsFormat("eam.msg.0218", new Object[] { messageHelper.get("column.dev_code"),
				    devDb.getString("dev_code"), eamMnHdDb.getString("sup_code"), }));
			}
			//验证仓库是否为空，此处要求有仓库
			if (devDb.notExistsOrIsEmpty("store_code")) {
				// The item must have a store, because the store-permission check and the later
				// transaction and queue rows all use store_code.
				throw new BusinessException(messageHelper.getAsFormat("eam.msg.0298", new Object[] { messageHelper.get("column.dev_code"), devDb.getString("dev_code") }));
			}
			DataRow storePowerParam = DataRowImpl.create();
			storePowerParam.setString("org_code", devDb.getString("org_code"));
			storePowerParam.setString("store_code", devDb.getString("store_code"));
			storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
			// Delegates the current user's permission check for the device's store to BsService.
			bsService.bsCheckUserStorePower(storePowerParam);
			// The scanned item's model is written to params so getEamCodeShowInfo can compare it
			// with row 0 of the detail table.
			params.setString("eam_model_code", devDb.getString("dmd_code"));
		} else if (mmdBool) {
			eamParam.setString("mtool_code", eamCode);
			DataRow mtoolDb = checkHelper.checkData("bs_mtool", eamParam, 9L);
			eamRefRow = mtoolDb;
			//2.报废的资产需要是空闲状态(bs_mtool.mtool_stat in (0,6))
			boolean statBool = 0 == mtoolDb.getInt("mtool_stat") || 6 == mtoolDb.getInt("mtool_stat");
			// Tools must be in state 0 or 6, and the next assertion also requires loc_stat 1.
			BusinessAssertion.isTrue(statBool, checkHelper.getColumnStatNotOptMsg(mtoolDb, "mtool_code", "mtool_stat"));
			//3.位置状态要求为在库
			boolean locStatBool = 1 == mtoolDb.getInt("loc_stat");
			BusinessAssertion.isTrue(locStatBool, checkHelper.getColumnStatNotOptMsg(mtoolDb, "mtool_code", "loc_stat"));
			if (eamMnHdDb.existsAndNotEmpty("sup_code")) {
				//5.业务公司一致
				boolean supCodeBool = eamMnHdDb.getString("sup_code").equals(mtoolDb.getString("sup_code"));
				// Same company rule as for devices, with the tool's column label in the message.
				BusinessAssertion.isTrue(supCodeBool, messageHelper.getAsFormat("eam.msg.0218", new Object[] { messageHelper.get("column.mtool_code"),
				    mtoolDb.getString("mtool_code"), eamMnHdDb.getString("sup_code"), }));
			}
			//验证仓库是否为空，此处要求有仓库
			if (mtoolDb.notExistsOrIsEmpty("store_code")) {
				throw new BusinessException(
					messageHelper.getAsFormat("eam.msg.0298", new Object[] { messageHelper.get("column.mtool_code"), mtoolDb.getString("mtool_code") }));
			}
			// Store permission is checked for the tool's store, which the throw above guarantees
			// is present.
			if (mtoolDb.existsAndNotEmpty("store_code")) {
				//验证仓库授权
				DataRow storePowerParam = DataRowImpl.create();
				storePowerParam.setString("org_code", mtoolDb.getString("org_code"));
				storePowerParam.setString("store_code", mtoolDb.getString("store_code"));
				storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
				bsService.bsCheckUserStorePower(storePowerParam);
			}
			// Tool model from mmd_code, used later to match the detail line.
			params.setString("eam_model_code", mtoolDb.getString("mmd_code"));
		} else if (smdBool) {
			// 5.通过数据交互接口查询备件最新状态
			DataRow paramsRow = DataRowImpl.create();
			paramsRow.setString("org_code", orgCode);
			paramsRow.setString("spare_code", eamCode);
			// Spares are read through BsService rather than checkHelper; the actual row is the
			// dsspare entry, and a missing row or is_valid n fails with the undefined or
			// not-enabled message.
			DataRow bsGetSpare = bsService.bsGetSpareDataRow(paramsRow);
			DataRow spareDb = bsGetSpare.getObject("dsspare", DataRow.class);
			BusinessAssertion.isFalse(spareDb == null, checkHelper.getColumnUndefinedMsg(params, "spare_code", "org_code"));
			BusinessAssertion.isFalse("n".equals(spareDb.getString("is_valid")), checkHelper.getColumnNotEnableMsg(params, "spare_code", "org_code"));
			eamRefRow = spareDb;
			// eamCode is replaced with the stored spare_code so later lookups use the row's own
			// code; saveScrapById repeats this swap from eam_ref_row.
			eamCode = spareDb.getString("spare_code");
			//0.备件的类别为资产备件
			boolean smdMgTypeBool = 2 == spareDb.getInt("smd_mg_type");
			// Only spares with smd_mg_type 2 may be scrapped here, matching the spare query in
			// queryMnMdDtScrapById.
			BusinessAssertion.isTrue(smdMgTypeBool, checkHelper.getColumnStatNotOptMsg(spareDb, "spare_code", "smd_mg_type"));
			//1.备件处于空闲状态
			boolean statBool = 0 == spareDb.getInt("spare_stat") || 6 == spareDb.getInt("spare_stat");
			// Spares must be in state 0 or 6, and the next check requires loc_stat 1.
			BusinessAssertion.isTrue(statBool, checkHelper.getColumnStatNotOptMsg(spareDb, "spare_code", "spare_stat"));
			//3.备件处于在库状态
			boolean locStatBool = 1 == spareDb.getInt("loc_stat");
			BusinessAssertion.isTrue(locStatBool, checkHelper.getColumnStatNotOptMsg(spareDb, "spare_code", "loc_stat"));
			//4.业务公司一致
			if (eamMnHdDb.existsAndNotEmpty("sup_code")) {
				boolean supCodeBool = eamMnHdDb.getString("sup_code").equals(spareDb.getString("sup_code"));
				BusinessAssertion.isTrue(supCodeBool, messageHelper.getAsFormat("eam.msg.0218", new Object[] { messageHelper.get("column.spare_code"),
				    spareDb.getString("spare_code"), eamMnHdDb.getString("sup_code"), }));
			}
			//验证仓库是否为空，此处要求有仓库
			if (spareDb.notExistsOrIsEmpty("store_code")) {
				throw new BusinessException(
					messageHelper.getAsFormat("eam.msg.0298", new Object[] { messageHelper.get("column.spare_code"), spareDb.getString("spare_code") }));
			}
			if (spareDb.existsAndNotEmpty("store_code")) {
				//验证仓库授权
				DataRow storePowerParam = DataRowImpl.create();
				storePowerParam.setString("org_code", spareDb.getString("org_code"));
				storePowerParam.setString("store_code", spareDb.getString("store_code"));
				storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
				// Store permission is checked for the spare's store, as for the other two
				// families.
				bsService.bsCheckUserStorePower(storePowerParam);
			}
			params.setString("eam_model_code", spareDb.getString("smd_code"));
		}
		// Reads the model code from whichever row was validated, using its column name: dmd_code,
		// mmd_code or smd_code.
		String curMdCode = eamRefRow.getString(tableMdCode);
		//7.报废资产型号应当在盘点单内,eam_mn_md_dt, 而且报废批次没有用完
		DataRow mnDtParam = DataRowImpl.create();
		mnDtParam.setObject("org_code", orgCode);
		mnDtParam.setObject("eam_mn_code", eamMnCode);
		mnDtParam.setObject("eam_model_code", curMdCode);
		// The scanned item's model must have a line on this document (else eam.msg.0219), and that
		// line must still have open quantity; for example, audit_uncmp_qty 0 fails with
		// eam.msg.0220.
		String sqlMnDt = "select audit_uncmp_qty from eam_mn_md_dt where eam_model_code = :eam_model_code and org_code = :org_code and eam_mn_code = :eam_mn_code ";
		DataRow mnDtDb = masterDaoHelper.selectOne(sqlMnDt, mnDtParam);
		BusinessAssertion.isNotNull(mnDtDb, messageHelper.getAsFormat("eam.msg.0219",
		    new Object[] { messageHelper.get("column." + tableEamCode), eamCode, curMdCode, eamMnCode }));
		boolean flag = NumberUtils.greater(mnDtDb.getNumeric("audit_uncmp_qty"), 0);
		BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0220", new Object[] { messageHelper.get("column." + tableEamCode), eamCode, curMdCode }));
		//8.eam_mn_id_dt中没有此eamCode
		String mnIdDtSql = "select 1 from eam_mn_id_dt \n" + "where org_code=:org_code and eam_mn_code=:eam_mn_code and ref_code=:ref_code ";
		DataRow mnIdDtParam = DataRowImpl.create();
		mnIdDtParam.setString("org_code", orgCode);
		mnIdDtParam.setString("eam_mn_code", eamMnCode);
		mnIdDtParam.setString("ref_code", eamCode);
		boolean mnIdDtHasData = masterDaoHelper.hasData(mnIdDtSql, mnIdDtParam);
		// The item code is added only after the query, to supply the column for the duplicate-scan
		// message.
		mnIdDtParam.setString(tableEamCode, eamCode);
		BusinessAssertion.isFalse(mnIdDtHasData, checkHelper.getColumnExistsMsg(mnIdDtParam, "eam_mn_code", tableEamCode));
		// 保存关联的资产/耗材/备件数据，供保存时使用
		params.setObject("eam_ref_row", eamRefRow);
		// 通用校验接口调用入口
		checkHelper.checkCustomInterfaceCall(() -> {
			// The hook receives a fresh row holding all params entries; whatever it puts in
			// outParams is merged back into params, overwriting keys of the same name.
			DataRow inParams = DataRowImpl.create().addAll(params);
			DataRow outParams = DataRowImpl.create();
			eamServiceIntercept.eamCheckForApplyApi(inParams, outParams, 2);
			params.addAll(outParams);
		});
		// 获取要显示的相关信息
		getEamCodeShowInfo(params);
	}

	/**
	 * 当前明细行的型号与扫描的型号不一致时，用扫描型号对应的明细行替换当前明细行
	 */
	public void getEamCodeShowInfo(DataRow params) {
		// Row 0 of the table in params is taken as the currently selected detail line.
		DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		DataRow selMnDtRow = mnMdDtTable.get(0);
		// When the scanned model already matches row 0, the table is left as is.
		if (selMnDtRow.getString("eam_model_code").equals(params.getString("eam_model_code"))) {
			return;
		}
		// Re-queries the open lines; an empty result means nothing is left to scrap and raises
		// common.not.data.operator.
		DataTable dataTable = queryMnMdDtScrapById(params).getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		if (dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.get("common.not.data.operator"));
		} else {
			// rownum is the zero-based position of the matching line in the fresh query; a match
			// on the third row stores "2".
			int rownum = 0;
			for (DataRowImpl row : dataTable.getRows()) {
				if (row.getString("eam_model_code").equals(params.getString("eam_model_code"))) {
					// Removes the old row 0 and appends the matching line; when the table held a
					// single row, the appended line becomes the get(0) row the save helpers read.
					// With no match, the table stays unchanged.
					mnMdDtTable.remove(0);
					row.setString("rownum", String.valueOf(rownum));
					mnMdDtTable.add(row);
					break;
				}
				rownum++;
			}
		}
	}

	/**
	 * Save path for one scanned item. It expects params to still carry eam_ref_row and
	 * eam_model_code from checkEamCodeScrapById and the detail table whose row 0 is the matched
	 * line. The helpers run in a fixed order: scan row, line quantities, header close, item
	 * status, then trx_code, queue and transaction rows.
	 */
	@MasterTransactional
	public void saveScrapById(DataRow params) {
		// 获取参数信息
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		int eam_model_src = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
		boolean smdBool = 3 == eam_model_src;
		boolean mmdBool = 2 == eam_model_src;
		String tableEamCode = smdBool ? "spare_code" : mmdBool ? "mtool_code" : "dev_code";
		String table = smdBool ? "bs_spare" : mmdBool ? "bs_mtool" : "bs_dev";
		String tableEamStat = smdBool ? "spare_stat" : mmdBool ? "mtool_stat" : "dev_stat";
		String tableEamModelType = smdBool ? "smd_type" : mmdBool ? "mmd_type" : "dmd_type";
		String tableEamModelCode = smdBool ? "smd_code" : mmdBool ? "mmd_code" : "dmd_code";
		String eamCode = checkHelper.checkParamsAndGetValue(params, tableEamCode, 3L, String.class);
		// For spares the item code comes from eam_ref_row, the same swap the check made, so all
		// rows use the stored spare code.
		if (smdBool) {
			DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);
			eamCode = eamRefRow.getString("spare_code");
		}
		//中间参数
		DataRow extParam = DataRowImpl.create();
		// One server timestamp is shared through extParam, so scan_date, scrap_time, close_date
		// and trx_date all carry the same time.
		Date now = masterDaoHelper.getServerDateTime();
		extParam.setDate("now", now);
		// extParam carries the column names derived from eam_model_src, so the helpers do not
		// rebuild them.
		extParam.setString("table_eam_code", tableEamCode);
		extParam.setString("eam_code", eamCode);
		extParam.setString("table_eam_model_type", tableEamModelType);
		extParam.setString("table_eam_model_code", tableEamModelCode);
		extParam.setString("table_eam_stat", tableEamStat);
		// 0.存入数据eam_mn_id_dt
		insertEamMnIdDt(params, extParam);
		// 1.1更新盘点单的明细单mn_md_dt (实盘数量加1)
		updateEamMnMdDt(params, extParam);
		// 1.2所有明细单实盘数量加起来=所有明细单账面数量--->更新盘点单eam_mn_hd
		updateEamMnHd(params, extParam);
		// 2更新对应资产 或者耗材  备件
		updateEamRef(params, extParam);
		// 3.获取trx_code
		DataRow codeParams = DataRowImpl.create();
		codeParams.setString("org_code", orgCode);
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		// A single trx_code from the BS_TRX_CODE rule links the queue row and the transaction row
		// written below; it is created after the detail updates and before those two inserts,
		// which both read it.
		String aTrxCode = bsService.createCode(codeParams);
		extParam.setString("trx_code", aTrxCode);
		// 4.查询出sup_code
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject(tableEamCode, eamCode);
		// Re-reads the item row to get the sup_code that insertBsQueue writes; the status update
		// above does not set sup_code.
		DataRow dsEamCode = checkHelper.checkData(table, p, 1L);
		extParam.setString("sup_code", dsEamCode.getString("sup_code"));
		// 5.插入bs_queue
		insertBsQueue(params, extParam);
		// 6.依次存入数据  eam_smd_trans / eam_mmd_trans  /eam_dmd_trans
		insertEamTrans(params, extParam);
		// 通用保存接口调用入口
		checkHelper.checkCustomInterfaceCall(() -> {
			// The save hook gets a fresh row holding all params entries, and its outputs are
			// merged back into params.
			DataRow inParams = DataRowImpl.create().addAll(params);
			DataRow outParams = DataRowImpl.create();
			// 既接口传递过来的参数
			eamServiceIntercept.eamSaveForApplyApi(inParams, outParams, 2);
			params.addAll(outParams);
		});
		// Runs after the line was decremented, so an empty result means every line is done; the
		// caller is told through all_done = y.
		DataTable dataTable = queryMnMdDtScrapById(params).getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		if (dataTable.isEmpty()) {
			params.setString("all_done", "y");
		}
	}

	/**
	 * 插入EAM0008 / EAM0009 / EAM0010 事务
	 *
	 * @param [params, extParam]
	 * @return void
	 */
	private void insertEamTrans(DataRow params, DataRow extParam) {
		// 获取参数信息
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		int eam_model_src = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		// Row 0 is the detail line that getEamCodeShowInfo aligned to the scanned model; its seq
		// becomes src_trx_seq.
		DataRow eamMnMdDtRow = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class).get(0);
		DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);
		String eamModelCode = eamMnMdDtRow.getString("eam_model_code");
		//中间参数
		String trxCode = extParam.getString("trx_code");
		Date now = extParam.getDate("now");
		String eamCode = extParam.getString("eam_code");
		String tableEamModelCode = extParam.getString("table_eam_model_code");
		String tableEamCode = extParam.getString("table_eam_code");
		//中间参数2
		boolean smdBool = 3 == eam_model_src;
		boolean mmdBool = 2 == eam_model_src;
		String tableTrans = smdBool ? "eam_smd_trans" : mmdBool ? "eam_mmd_trans" : "eam_dmd_trans";
		// Transaction type by source: 3 gives EAM0009, 2 gives EAM0008, and anything else gives
		// EAM0010; the same mapping is used for the queue row.
		String trxType = smdBool ? "EAM0009" : mmdBool ? "EAM0008" : "EAM0010";
		// 事务信息
		DataRow transDataRow = DataRowImpl.create();
		transDataRow.setObject("org_code", orgCode);
		transDataRow.setObject("trx_code", trxCode);
		// seq is fixed at 1 because each save creates one transaction row per new trx_code.
		transDataRow.setObject("seq", 1);
		transDataRow.setObject("trx_type", trxType);
		transDataRow.setObject("trx_date", now);
		transDataRow.setObject(tableEamModelCode, eamModelCode);
		transDataRow.setObject(tableEamCode, eamCode);
		// io_type 2 with qty 1 records one item leaving stock, taken from the store held on the
		// validated item row.
		transDataRow.setObject("io_type", 2);
		transDataRow.setObject("store_code", eamRefRow.getString("store_code"));
		transDataRow.setObject("qty", BigDecimal.ONE);
		transDataRow.setObject("src_trx_code", eamMnCode);
		transDataRow.setObject("src_trx_seq", eamMnMdDtRow.getLong("seq"));
		masterDaoHelper.insertTable(tableTrans, transDataRow);
	}

	/**
	 * 插入bs_queue
	 *
	 * @param [params, extParam]
	 * @return void
	 */
	private void insertBsQueue(DataRow params, DataRow extParam) {
		// 获取参数信息
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		int eam_model_src = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		DataRow eamMnMdDtRow = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class).get(0);
		DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);
		String eamModelCode = eamMnMdDtRow.getString("eam_model_code");
		// 中间参数
		String trxCode = extParam.getString("trx_code");
		Date now = extParam.getDate("now");
		String userCode = requestHelper.getUser().getUserCode();
		String eamCode = extParam.getString("eam_code");
		String tableEamModelType = extParam.getString("table_eam_model_type");
		// The model type is read from the cached item row under dmd_type, mmd_type or smd_type,
		// depending on source.
		int eamModelType = eamRefRow.getInt(tableEamModelType);
		// 中间参数2
		boolean smdBool = 3 == eam_model_src;
		boolean mmdBool = 2 == eam_model_src;
		// The org parameter key (bsp105, bsp052 or bsp043) and opt_src_type (80, 79 or 81) are
		// chosen by source like the other family mappings.
		String bspCode = smdBool ? "bsp105" : mmdBool ? "bsp052" : "bsp043";
		int optSrcType = smdBool ? 80 : mmdBool ? 79 : 81;
		// A queue row is written only when the org parameter list contains the model type as a
		// string; for example, list ["1","3"] with type 3 inserts and type 2 does not.
		boolean containsDmdType = bsOrgPrmService.getList(orgCode, bspCode, false).contains(String.valueOf(eamModelType));
		// 判断是否存入bs_queue
		if (containsDmdType) {
			String trxType = smdBool ? "EAM0009" : mmdBool ? "EAM0008" : "EAM0010";
			DataRow insertRow = DataRowImpl.create();
			// queue_inc comes from the queue_inc database sequence, so each queue row gets its own
			// number.
			insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
			insertRow.setObject("org_code", orgCode);
			insertRow.setObject("sup_code", extParam.getString("sup_code"));
			insertRow.setObject("trx_code", trxCode);
			insertRow.setObject("trx_seq", 1);
			insertRow.setObject("trx_date", now);
			insertRow.setObject("trx_by", userCode);
			insertRow.setObject("trx_type", trxType);
			// The queue's lpn holds the item code and mtrl_code holds the model code, with a
			// quantity of one.
			insertRow.setObject("lpn", eamCode);
			insertRow.setObject("mtrl_code", eamModelCode);
			insertRow.setObject("store_code", eamRefRow.getString("store_code"));
			insertRow.setObject("quantity", BigDecimal.ONE);
			insertRow.setObject("ref_trx_code", eamMnCode);
			insertRow.setObject("opt_src_type", optSrcType);
			insertRow.setObject("o_inf_type", 1);
			insertRow.setObject("ref_trx_seq", 0);
			insertRow.setObject("merge_qty", BigDecimal.ZERO);
			insertRow.setObject("trx_post", "n");
			insertRow.setObject("post_num", BigDecimal.ZERO);
			insertRow.setObject("is_del", "n");
			masterDaoHelper.insertTable("bs_queue", insertRow);
		}
	}

	/**
	 * 2 -> 更新对应资产
	 *
	 * @param [params, extParam] scrap_time 报废时间
	 * @return void
	 */
	private void updateEamRef(DataRow params, DataRow extParam) {
		// 获取参数信息
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		int eam_model_src = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);
		DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);
		// 中间参数
		Date now = extParam.getDate("now");
		String tableEamCode = extParam.getString("table_eam_code");
		String tableEamStat = extParam.getString("table_eam_stat");
		//中间参数2
		boolean smdBool = 3 == eam_model_src;
		boolean mmdBool = 2 == eam_model_src;
		String eamTable = smdBool ? "bs_spare" : mmdBool ? "bs_mtool" : "bs_dev";
		// New status is 3 for spares and tools and 6 for devices.
		int eamRefStat = smdBool ? 3 : mmdBool ? 3 : 6;
		DataRow updateRow = DataRowImpl.create();
		// Entries prefixed with old_ hold the item key and the status and location read at check
		// time, next to the new values.
		updateRow.setObject("old_org_code", orgCode);
		updateRow.setObject("old_" + tableEamCode, eamRefRow.getObject(tableEamCode));
		updateRow.setObject("old_" + tableEamStat, eamRefRow.getObject(tableEamStat));
		updateRow.setObject("old_storeloc_code", eamRefRow.getObject("storeloc_code"));
		updateRow.setObject(tableEamStat, eamRefStat);
		updateRow.setObject("scrap_time", now);
		// The storage location is cleared while store_code is left unchanged.
		updateRow.setObject("storeloc_code", null);
		masterDaoHelper.updateTable(eamTable, updateRow);
		// Logs the change with doc_code taken from the item code in params.
		insertLog(params, updateRow, new String[] { tableEamCode });
	}

	/**3-更新盘点单eam_mn_hd
	 *
	 * @param params 业务请求数据,其中
	 *                        org_code:组织;int 9 必填
	 *                        eam_mn_code:单据编码;string 400 必填(盘点单code)
	 * <pre>
	 *  check 盘点单的明细单是否都已没有未完成数量
	 *  if boolean:则更新盘点单的eam_mn_stat=3
	 *  </pre>
	 */
	private void updateEamMnHd(DataRow params, DataRow extParam) {
		// 获取参数信息
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		String userCode = requestHelper.getUser().getUserCode();
		Date now = extParam.getDate("now");
		DataRow param = DataRowImpl.create();
		param.setObject("eam_mn_code", eamMnCode);
		param.setObject("org_code", orgCode);
		// Runs after updateEamMnMdDt, so the just-decremented line is already counted; when no
		// line of the document has open quantity, the header is closed.
		String sql = "select 1 from eam_mn_md_dt where org_code = :org_code and eam_mn_code = :eam_mn_code and audit_uncmp_qty > 0";
		Boolean flog = masterDaoHelper.hasData(sql, param);
		if (!flog) {
			DataRow eamMnHdParam = DataRowImpl.create();
			eamMnHdParam.setString("org_code", orgCode);
			eamMnHdParam.setString("eam_mn_code", eamMnCode);
			// Reads the header to record its previous status and close user alongside the new
			// values.
			DataRow eamMnHdDb = checkHelper.checkData("eam_mn_hd", eamMnHdParam, 3L);
			// 更新盘点单
			DataRow dataRow = DataRowImpl.create();
			// The header gets status 3 plus the current user and timestamp as close_user and
			// close_date.
			dataRow.setObject("eam_mn_stat", 3);
			dataRow.setObject("close_user", userCode);
			dataRow.setObject("close_date", now);
			dataRow.setObject("old_eam_mn_stat", eamMnHdDb.getObject("eam_mn_stat"));
			dataRow.setObject("old_close_user", eamMnHdDb.getObject("close_user"));
			dataRow.setObject("old_org_code", orgCode);
			dataRow.setObject("old_eam_mn_code", eamMnCode);
			masterDaoHelper.updateTable("eam_mn_hd", dataRow);
			insertLog(params, dataRow, new String[] { "eam_mn_code" });
		}
	}

	/**
	 * Writes a log of type m whose log_data is the update row, and whose doc_code is taken from
	 * dataRow by the given column names.
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String[] codeNames) {
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeNames));
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * 1.1 盘点单的明细单更新(完成数量加1,未完成数量减1,原表更新)
	 *
	 * @param [params, extParam]
	 */
	private void updateEamMnMdDt(DataRow params, DataRow extParam) {
		// 获取参数信息
		DataRow eamMnMdDtRow = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class).get(0);
		String eamModelCode = eamMnMdDtRow.getString("eam_model_code");
		// Quantities come from the cached row 0 in params, not a fresh read, and serve both as
		// old_ values and as the base for new ones. Example: cmp 4 and uncmp 2 become 5 and 1;
		// uncmp 0 would give -1 and fails with eam.msg.0382.
		BigDecimal auditCmpQty = eamMnMdDtRow.getNumeric("audit_cmp_qty");
		BigDecimal auditUncmpQty = eamMnMdDtRow.getNumeric("audit_uncmp_qty");
		BigDecimal newUncmpQty = auditUncmpQty.subtract(BigDecimal.ONE);
		boolean uncmpQtyBool = newUncmpQty.compareTo(BigDecimal.ZERO) < 0;
		BusinessAssertion.isFalse(uncmpQtyBool, messageHelper.getAsFormat("eam.msg.0382", new Object[] { eamModelCode }));
		DataRow dataRow = DataRowImpl.create();
		dataRow.setObject("audit_cmp_qty", auditCmpQty.add(BigDecimal.ONE));
		dataRow.setObject("audit_uncmp_qty", newUncmpQty);
		dataRow.setObject("old_audit_cmp_qty", auditCmpQty);
		dataRow.setObject("old_audit_uncmp_qty", auditUncmpQty);
		dataRow.setObject("old_org_code", eamMnMdDtRow.getObject("org_code"));
		dataRow.setObject("old_eam_mn_code", eamMnMdDtRow.getObject("eam_mn_code"));
		dataRow.setObject("old_seq", eamMnMdDtRow.getObject("seq"));
		// The line is identified by the old_ org, document and seq values of row 0.
		masterDaoHelper.updateTable("eam_mn_md_dt", dataRow);
	}

	/**
	 * 0 -> 插入中间表eam_mn_id_dt
	 *
	 * @param [params, extParam]
	 * @return void
	 */
	private void insertEamMnIdDt(DataRow params, DataRow extParam) {
		// 获取必要的参数信息
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		DataRow eamMnMdDtRow = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class).get(0);
		String eamModelCode = eamMnMdDtRow.getString("eam_model_code");
		// 中间参数
		String eamCode = extParam.getString("eam_code");
		Date now = extParam.getDate("now");
		// 查询最后的sub_seq
		Object autoSubSeq = autoSubSeq(orgCode, eamMnCode, eamMnMdDtRow.getObject("seq"));
		DataRow idDtParam = DataRowImpl.create();
		idDtParam.setObject("org_code", orgCode);
		idDtParam.setObject("eam_mn_code", eamMnCode);
		idDtParam.setObject("seq", eamMnMdDtRow.getObject("seq"));
		idDtParam.setObject("sub_seq", autoSubSeq);
		idDtParam.setObject("ref_code", eamCode);
		idDtParam.setObject("eam_model_code", eamModelCode);
		idDtParam.setObject("qty", BigDecimal.ONE);
		// Marks the row as a scanned record of one unit, timestamped with the shared save time.
		idDtParam.setObject("is_scan", "y");
		idDtParam.setObject("scan_date", now);
		idDtParam.setObject("devid_rs", 1);
		masterDaoHelper.insertTable("eam_mn_id_dt", idDtParam);
	}

	//	查询最后的sub_seq
	private Object autoSubSeq(String orgCode, String eamMnCode, Object seq) {
		DataRow dtParam = DataRowImpl.create();
		dtParam.setObject("eam_mn_code", eamMnCode);
		dtParam.setObject("org_code", orgCode);
		dtParam.setObject("seq", seq);
		// Next sub_seq is max + 1 within the line, or 1 when the line has no rows yet; existing 1,
		// 2 and 3 give 4.
		String sqlDt = "select \n" + "case  \n" + "when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 \n" + "end sub_seq \n" + "from \n"
			+ "eam_mn_id_dt \n" + "where \n" + "org_code = :org_code \n" + "and eam_mn_code = :eam_mn_code and seq = :seq";
		DataRow subSeqRow = masterDaoHelper.selectOne(sqlDt, dtParam);
		// The aggregate query yields one row even when nothing matches, so subSeqRow holds the
		// computed value.
		return subSeqRow.getObject("sub_seq");
	}

}
