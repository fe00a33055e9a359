/*
 * Validates a bs_store row against request params, with one rule for each bit of
 * params.check_type. check tests the bits in a fixed order and stops at the first failed rule,
 * throwing BusinessException directly or through BusinessAssertion and checkHelper. Many rules
 * read the row's flags: is_virtual, is_bonded, ppt_type, store_type and is_consign. Others query
 * tables through masterDaoHelper, such as receipt lines, LPN stock, material bonded flags, demand
 * to store links and wave demands. Private helpers hold the bonded comparisons, the transfer-in
 * store rule, the LPN stock query and the wave query.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description 仓库拦截器
 */
public class BsStoreCheckDataIntercept extends AbstractCheckDataIntercept {
	@Autowired
	protected CheckHelper checkHelper;

	@Autowired
	protected RequestHelper requestHelper;
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private BsService bsService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	public String getModelCode() {
		return "bs_store";
	}

	@Override
	public void check(DataRow params, DataRow dataRow) {
		// check_type is read as a BigInteger so that masks above the int range, such as 1L << 34
		// or 34359738368L, can still be tested.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// 非虚拟仓库且收料单中存在该仓库未完成的料品
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 2147483648L)) {
			// Bit 2147483648 first requires a non-virtual store (bs.msg.0855 otherwise) and passes
			// checkStat on ppt_type with 1, before the receipt query runs.
			String storeCodeS = dataRow.getString("store_code");
			boolean isNotVirtual = "n".equals(dataRow.getString("is_virtual")) ? true : false;
			BusinessAssertion.isTrue(isNotVirtual, messageHelper.getAsFormat("bs.msg.0855", storeCodeS));
			checkHelper.checkStat(dataRow, "store_code", "ppt_type", 1);

			// Fails unless at least one receipt line on rcv_code is found with this store or no
			// store, a matching material type, a live order and uncmp_qty > 0. The WHERE filters
			// on c and d drop lines with no joined material or order row, so such lines never
			// count.
			StringBuilder querySql = new StringBuilder();
			querySql.append(" select 1 from mas_rcv_mtrl b  ").append("\n");
			querySql.append(" left join bs_mtrl c on b.mtrl_code = c.mtrl_code and b.org_code = c.org_code ")
					.append("\n");
			querySql.append(" left join bs_mo d on b.mo_code = d.mo_code and b.org_code = d.org_code ").append("\n");
			querySql.append(" where b.rcv_code =:rcv_code and b.org_code =:org_code ").append("\n");
			querySql.append(" and (b.store_code =:store_code or b.store_code is null) ").append("\n");
			// Only the key's presence is tested, so an empty mg_type_lpn still selects mg_type =
			// 1; without the key, every other mg_type is used.
			if (params.exists("mg_type_lpn")) {// 料品管理类型
				querySql.append("  and c.mg_type = 1 ").append("\n");
			} else {
				querySql.append("  and c.mg_type <> 1 ").append("\n");
			}
			querySql.append(" and d.mo_stat <>4 ").append("\n");
			querySql.append(" and d.is_cancel  ='n'  and d.is_over = 'n' ").append("\n");// 未取消、未完成
			querySql.append(" and b.uncmp_qty > 0 ").append("\n");
			// The rcv_by filter is added only for a non-empty value, the same test used later to
			// build the message.
			if (params.existsAndNotEmpty("rcv_by")) {
				querySql.append(" and b.rcv_by =:rcv_by ").append("\n");
			}

			// org_code and store_code are bound from the stored row, not from params, so the store
			// being checked is the one queried.
			DataRow queryParams=DataRowImpl.create();
			BsUtils.copyNotBlankValue(params, queryParams, new String[] { "rcv_code", "rcv_by" });
			BsUtils.copyNotBlankValue(dataRow, queryParams, new String[] { "org_code", "store_code"});

			DataTable result = masterDaoHelper.select(querySql.toString(), queryParams);

			String columnMsg="";

			// The message names the same columns that filtered the query: store_code, plus rcv_by
			// when it was used.
			if(params.existsAndNotEmpty("rcv_by")) {
				columnMsg=checkHelper.getColumnNameAndValue(queryParams, new String[] { "store_code","rcv_by"});
			}else{
				columnMsg=checkHelper.getColumnNameAndValue(queryParams, "store_code");
			}

			String rcvCode=queryParams.getString("rcv_code");

			String errorMsg = messageHelper.getAsFormat("mas.msg.1118",columnMsg,rcvCode);

			BusinessAssertion.isTrue(result.isNotEmpty(), errorMsg);
		}
		// Bits 67108864 and 134217728 hand dataRow to the bonded helpers without a null test, so
		// callers setting them must pass a row.
		if (CoreUtils.bitIsSet(checkType, 67108864L)) {
			// 料品与仓库保税不一致
			ckStoreBondedEqMtrlF(params, dataRow);
		}
		if (CoreUtils.bitIsSet(checkType, 134217728L)) {
			// 料品与仓库保税不一致
			ckMtrlBondedEqStoreF(params, dataRow);
		}

		// Bit 1L << 34 uses the row itself as query parameters, so it needs a row with org_code
		// and store_code.
		if (CoreUtils.bitIsSet(checkType, 1L << 34)) {
			checkStoreExistSgMtrlStock(dataRow);
		}
		// 非虚拟仓库
		if (CoreUtils.bitIsSet(checkType, 2048L)) {
			// Bit 2048 throws bs.msg.0777 when is_virtual is "n"; a null row, or one without the
			// column, passes.
			if (dataRow != null && dataRow.exists("is_virtual")) {
				if ("n".equals(dataRow.getString("is_virtual"))) {
					throw new BusinessException(
							messageHelper.getAsFormat("bs.msg.0777", dataRow.getString("store_code")));
				}
			}
		}

		// 虚拟仓库
		if (CoreUtils.bitIsSet(checkType, 65536L)) {
			// Bit 65536 throws bs.msg.0855 when is_virtual is "y".
			if (dataRow != null && dataRow.exists("is_virtual")) {
				if ("y".equals(dataRow.getString("is_virtual"))) {
					throw new BusinessException(
							messageHelper.getAsFormat("bs.msg.0855", dataRow.getString("store_code")));
				}
			}
		}
		// 仓库ppt_type 有效状态
		if (CoreUtils.bitIsSet(checkType, 512L)) {
			// Bit 512 requires ppt_type 1 and is skipped when the column is absent.
			if (dataRow != null && dataRow.exists("ppt_type")) {
				boolean isC = dataRow.getInt("ppt_type") == 1 ? true : false;
				BusinessAssertion.isTrue(isC, checkHelper.getColumnStatNotOptMsg(dataRow, "store_code", "ppt_type"));
			}
		}

		// 非保税仓库
		if (CoreUtils.bitIsSet(checkType, 1048576L)) {
			// Bit 1048576 throws bs.msg.0778 for is_bonded "n", while bit 524288 below throws
			// bs.msg.0779 for "y".
			if (dataRow != null && dataRow.exists("is_bonded")) {
				if ("n".equals(dataRow.getString("is_bonded"))) {
					throw new BusinessException(
							messageHelper.getAsFormat("bs.msg.0778", dataRow.getString("store_code")));
				}
			}
		}
		// 保税仓库
		if (CoreUtils.bitIsSet(checkType, 524288L)) {
			if (dataRow != null && dataRow.exists("is_bonded")) {
				if ("y".equals(dataRow.getString("is_bonded"))) {
					throw new BusinessException(
							messageHelper.getAsFormat("bs.msg.0779", dataRow.getString("store_code")));
				}
			}
		}
		// 已结转仓库
		if (CoreUtils.bitIsSet(checkType, 1024L)) {
			// Bit 1024 requires ppt_type 2; any other value, such as 1, fails.
			if (dataRow != null && dataRow.exists("ppt_type")) {
				if (dataRow.getInt("ppt_type") != 2) {// 不等已结转
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "store_code", "ppt_type"));
				}
			}
		}
		// 物仓
		if (CoreUtils.bitIsSet(checkType, 4096L)) {
			// Bits 4096 and 8192 require store_type 1 and 2 respectively.
			if (dataRow != null && dataRow.exists("store_type")) {
				if (dataRow.getInt("store_type") != 1) {// 不等物仓
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "store_code", "store_type"));
				}
			}
		}
		// 维修要料仓
		if (CoreUtils.bitIsSet(checkType, 8192L)) {
			if (dataRow != null && dataRow.exists("store_type")) {
				if (dataRow.getInt("store_type") != 2) {// 不等维修要料仓
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "store_code", "store_type"));
				}
			}
		}

		// 校验料品、仓库保税一致
		if (CoreUtils.bitIsSet(checkType, 4194304L)) {
			// Bit 4194304 compares only when params carry a non-empty wms_bs_mtrl_is_bonded.
			// StringUtils.equals makes a row with no is_bonded count as unequal.
			if (dataRow != null && params.existsAndNotEmpty("wms_bs_mtrl_is_bonded")) {// 存在时校验
				if (!StringUtils.equals(params.getString("wms_bs_mtrl_is_bonded"), dataRow.getString("is_bonded"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0005",
							dataRow.getString("store_code"), params.getString("mtrl_code")));
				}
			}
		}
		if (dataRow != null) {
			// 不能转入原仓库
			if (CoreUtils.bitIsSet(checkType, 33554432L)) {// 不能转入原仓库
				// A missing inc_store_code is null, so with a non-null store code it never matches
				// and nothing is thrown.
				if (StringUtils.equals(params.getString("inc_store_code"), dataRow.getString("store_code"))) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0919", dataRow.getString("store_code")));
				}
			}
			// [校验]仓库类型
			if (CoreUtils.bitIsSet(checkType, 16384L)) {
				checkHelper.checkStat(dataRow, "store_code", "store_type", 3);
			}
		}
		// Bit 2097152 reads only params: org_code, store_code and mn_code must be bound for the
		// bs_mn_store lookup, and mn_code is checked first.
		if (CoreUtils.bitIsSet(checkType, 2097152L)) {
			checkHelper.checkParams(params, "mn_code", 3L);
			String sql = "select 1 from bs_mn_store where mn_code=:mn_code and org_code=:org_code and store_code=:store_code";
			if (!masterDaoHelper.hasData(sql, params)) {
				//如果[需求单据]存在 则获取为需求单据 否则提示 [要料单据]
				String columnName="";
				// The lookup here chooses only the wording. If mn_code exists as a bs_mo mo_code,
				// the message labels it mo_code, otherwise pmn_code; a null checkData result is
				// taken as not found.
				DataRow checkMoParams=DataRowImpl.create();
				checkMoParams.setString("mo_code",params.getString("mn_code"));
				checkMoParams.setString("org_code",params.getString("org_code"));
				DataRow checkMoDataRow =checkHelper.checkData("bs_mo",checkMoParams,0L);
				if(checkMoDataRow!=null){
					columnName=messageHelper.getColumn("mo_code");
				}else{
					columnName=messageHelper.getColumn("pmn_code");
				}

				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0623", params.getString("store_code"),columnName,params.getString("mn_code")));
			}
		}
		// Bit 262144 passes the row's org and store with the current request user's code to
		// bsService, which decides whether access is allowed.
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 262144L)) {
			// 校验用户是否有指定仓库权限
			String orgCode = dataRow.getString("org_code");
			String storeCode = dataRow.getString("store_code");
			DataRow paramsPower = DataRowImpl.create();
			paramsPower.setString("org_code", orgCode);
			paramsPower.setString("store_code", storeCode);
			paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
			bsService.bsCheckUserStorePower(paramsPower);
		}
		// 拨入仓库校验
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 8388608L)) {
			// 拨入仓库校验
			this.allotToStoreCheck(params, dataRow);
		}
		// [校验]仓库存在于ts_code的料品明细中
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 16777216L)) {
			// Bit 16777216 lists the org's stores that appear on wms_ts_mtrl_dt lines for ts_code,
			// for materials whose mg_type is in mg_types. The row's store must be in that list. An
			// empty list and a list without the store throw the same wms.msg.1007.
			checkHelper.checkParams(params, new String[] { "org_code", "mg_types", "ts_code" },
					3L);
			String message = "";
			String storeCode = dataRow.getString("store_code");
			String tsCode = params.getString("ts_code");
			StringBuilder sql = new StringBuilder();
			sql.append("select bs_store.store_code,bs_store.store_name ").append("\n");
			sql.append("from bs_store ").append("\n");
			sql.append("where bs_store.org_code = :org_code  ").append("\n");
			sql.append("and exists(").append("\n");
			sql.append(" select 1 from wms_ts_mtrl_dt x, bs_mtrl y where x.org_code = y.org_code and x.mtrl_code = y.mtrl_code  ").append("\n");
			sql.append(" and y.mg_type in (:mg_types) ").append("\n");
			sql.append(" and bs_store.org_code = x.org_code and bs_store.store_code = x.store_code and x.ts_code = :ts_code)");
			DataTable storeCodeTable = masterDaoHelper.select(sql.toString(), params);
			if (storeCodeTable.isEmpty()) {
				message = messageHelper.getAsFormat("wms.msg.1007", tsCode,
									messageHelper.getColumn("store_code") , storeCode );
				throw new BusinessException(message);
			}
			// 存在匹配的仓库
			boolean isMatch= storeCodeTable.stream()
					.anyMatch(storeCodeRow->storeCode.equals(storeCodeRow.getString("store_code")));
			if(!isMatch){
				message = messageHelper.getAsFormat("wms.msg.1007", tsCode,
						messageHelper.getColumn("store_code") , storeCode );
				throw new BusinessException(message);
			}
		}
		// 校验仓是否存在当前波次车间
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 4294967296L)) {
			// Bit 4294967296 uses params only, so the store tested is params.store_code, not the
			// row's.
			checkStoreCodeInWaveMnStore(params);
		}
		//【数据校验】仓库校验通用校验检查；
		if (CoreUtils.bitIsSet(checkType, 268435456L)) {
			// Bit 268435456 reads org_code and store_code from params, so store_code must be
			// present; the row is not used. A comma list such as "A,B" is split, and each code
			// gets its own checkData call with mask 66057L.
			String orgCode = params.getString("org_code");
			String storeCode = params.getString("store_code");
			boolean containsSeparator = storeCode.contains(",");
			if (containsSeparator) {
				String[] storeArr=storeCode.split(",");
				for(String store:storeArr){
					Params storeParam=new Params();
					storeParam.setString("org_code",orgCode);
					storeParam.setString("store_code",store);
					checkHelper.checkData("bs_store", storeParam, 66057L);
				}
			}else{
				Params storeParam=new Params();
				storeParam.setString("org_code",orgCode);
				storeParam.setString("store_code",storeCode);
				checkHelper.checkData("bs_store", storeParam, 66057L);
			}
		}
		// 出库仓库不能与入库仓库相同
		if (CoreUtils.bitIsSet(checkType, 536870912L)) {
			// Bit 536870912 compares two params only; both must be non-empty, and identical codes
			// throw bs.msg.2733.
			if (params.existsAndNotEmpty("src_store_code")
					&& params.existsAndNotEmpty("to_store_code")
					&& params.getString("src_store_code").equals(params.getString("to_store_code"))) {
				String message = messageHelper.getAsFormat("bs.msg.2733", params.getString("src_store_code"), params.getString("to_store_code"));
				throw new BusinessException(message);
			}
		}
		//非寄售库
		if (CoreUtils.bitIsSet(checkType, 1073741824L)) {
			// Bit 1073741824 throws bs.msg.2633 when is_consign is "y".
			if (dataRow != null && dataRow.exists("is_consign")) {
				if ("y".equals(dataRow.getString("is_consign"))) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2633", dataRow.getString("store_code")));
				}
			}
		}
		if (CoreUtils.bitIsSet(checkType, 8589934592L)) {// 非车机仓
			// Bit 8589934592 rejects only store_type 4; other types and rows without the column
			// pass.
			if (dataRow != null && dataRow.exists("store_type")) {
				if (dataRow.getInt("store_type") == 4) {//车机仓
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "store_code", "store_type"));
				}
			}
		}

		if (CoreUtils.bitIsSet(checkType, 34359738368L)) {// 校验仓库的保税是否一致
			// Bit 34359738368 loads the source store through checkData with mask 9L and compares
			// its is_bonded with this row. For example, a source "y" and a target "n" throw
			// bs.msg.2757.
			if (dataRow != null && params.existsAndNotEmpty("src_store_code")) {
				DataRow p = new DataRowImpl();
				p.setString("org_code", params.getString("org_code"));
				p.setString("store_code", params.getString("src_store_code"));
				DataRow row2=checkHelper.checkData("bs_store",p,9L);
				if (!row2.getString("is_bonded").equals(dataRow.getString("is_bonded"))) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2757",
							dataRow.getString("store_code"),params.getString("src_store_code")));
				}
			}
		}
		//【数据校验】仓库校验通用性检查；
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 1L << 36)) {
			// Bit 1L << 36 follows the bit 16777216 rule, but the allowed stores come from
			// eam_ts_model_dt lines on ts_code whose spare model has smd_mg_type 1. Only org_code
			// and ts_code are required.
			checkHelper.checkParams(params, new String[] { "org_code", "ts_code" },
					3L);
			String message = "";
			String storeCode = dataRow.getString("store_code");
			String tsCode = params.getString("ts_code");
			StringBuilder sql = new StringBuilder();
			sql.append("select bs_store.store_code,bs_store.store_name ").append("\n");
			sql.append("from bs_store ").append("\n");
			sql.append("where bs_store.org_code = :org_code  ").append("\n");
			sql.append("and exists(select 1 from eam_ts_model_dt x ,bs_spare_md y where x.org_code=y.org_code and x.eam_model_code=y.smd_code and y.smd_mg_type=1 and bs_store.org_code=x.org_code and bs_store.store_code=x.store_code and x.ts_code=:ts_code)");
			DataTable storeCodeTable = masterDaoHelper.select(sql.toString(), params);
			if (storeCodeTable.isEmpty()) {
				message = messageHelper.getAsFormat("wms.msg.1007", tsCode,
						messageHelper.getColumn("store_code") , storeCode );
				throw new BusinessException(message);
			}
			// 存在匹配的仓库
			boolean isMatch= storeCodeTable.stream()
					.anyMatch(storeCodeRow->storeCode.equals(storeCodeRow.getString("store_code")));
			if(!isMatch){
				message = messageHelper.getAsFormat("wms.msg.1007", tsCode,
						messageHelper.getColumn("store_code") , storeCode );
				throw new BusinessException(message);
			}
		}
	}

	/**
	 * Passes when the store holds at least one bs_lpn_stock row with lpn_qty > 0 for a material
	 * whose mtrl_spcl is 2 or 3; otherwise it throws bs.msg.2438.
	 */
	private void checkStoreExistSgMtrlStock(DataRow dataRow) {
		String querySql = " select 1 from bs_lpn_stock x,bs_mtrl y "+"\n"+
				"where x.org_code=y.org_code "+"\n"+
				"and  x.mtrl_code=y.mtrl_code "+"\n"+
				"and y.mtrl_spcl in (2,3) "+"\n"+
				"and x.lpn_qty > 0 "+"\n"+
				"and x.org_code=:org_code "+"\n"+
				"and x.store_code=:store_code "+"\n";
		if(!masterDaoHelper.hasData(querySql,dataRow)) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2438", dataRow.getString("store_code")));
		}
	}



	/**
	 * 物料的保税与仓库的保税一致
	 * @param params
	 * @param dataRow
	 */
	private void ckMtrlBondedEqStoreF(DataRow params, DataRow dataRow) {
		// Throws bs.msg.0827 when the material is not bonded, or has no wms_bs_mtrl row, while the
		// store's is_bonded is "y".
		boolean flag = checkCfmIsBondedWmsBsMtrl(params, dataRow);
		if (!flag) {
			if ("y".equals(dataRow.getString("is_bonded"))) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0827", messageHelper.get("column.store_code"), dataRow.getObject("store_code"), messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code")));
			}
		}
	}

	private void ckStoreBondedEqMtrlF(DataRow params, DataRow dataRow) {
		// The reverse of ckMtrlBondedEqStoreF: a bonded material in a store whose is_bonded is "n"
		// throws the same bs.msg.0827.
		boolean flag = checkCfmIsBondedWmsBsMtrl(params, dataRow);
		if (flag) {
			if ("n".equals(dataRow.getString("is_bonded"))) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0827", messageHelper.get("column.store_code"), dataRow.getObject("store_code"), messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code")));
			}
		}
	}

	/**
	 * 校验物料是否保税
	 * @param hd
	 * @param dataRow
	 */
	private boolean checkCfmIsBondedWmsBsMtrl(DataRow hd, DataRow dataRow) {
		// The material is looked up with the store row's org_code and the params' mtrl_code. A
		// missing wms_bs_mtrl row or any is_bonded other than "y" returns false.
		DataRow in = new DataRowImpl();
		in.setObject("org_code", dataRow.getObject("org_code"));
		in.setObject("mtrl_code", hd.getObject("mtrl_code"));
		DataRow mtrlRow = masterDaoHelper.selectOne("select org_code,mtrl_code,is_bonded from wms_bs_mtrl where org_code =:org_code and mtrl_code =:mtrl_code", in);
		if(null==mtrlRow){
			return false;
		}
		if ("y".equals(mtrlRow.getString("is_bonded"))) {
			return true;
		}
		return false;
	}
	/**
	 * 拨入仓库校验
	 * @param params
	 * @param dataRow
	 */
	private void allotToStoreCheck(DataRow params, DataRow dataRow) {
		// src_store_code must be non-empty. The target store (the row) is rechecked with mask
		// 66059L, and the same org and store on both sides is rejected with wms.msg.0400.
		if(params.notExistsOrIsEmpty("src_store_code")){//源仓库不为空
			throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty",messageHelper.get("column.src_store_code")));
		}
		String srcOrgCode = checkHelper.checkParamsAndGetValue(params,"src_org_code",3L,String.class);
		String srcStoreCode = checkHelper.checkParamsAndGetValue(params,"src_store_code",3L,String.class);
		String toOrgCode = dataRow.getString("org_code");
		String toStoreCode = dataRow.getString("store_code");
		Params comParams = new Params(); //参数体
		comParams.setString("org_code",toOrgCode);
		comParams.setString("store_code",toStoreCode);
		checkHelper.checkData("bs_store",comParams,66059L);

		if(srcOrgCode.equals(toOrgCode) && srcStoreCode.equals(toStoreCode)){// 出入库仓库不能相同
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0400",srcStoreCode,toStoreCode));
		}

		// comParams is cleared and reused so the second checkData call loads the source store with
		// mask 11L.
		comParams.clear();
		comParams.setString("org_code",srcOrgCode);
		comParams.setString("store_code",srcStoreCode);

		DataRow srcStoreDataRow = checkHelper.checkData("bs_store",comParams,11L);
		//参数bsp079  仓库的保税属性匹配校验 1:出入库保税不能相同 3:非保税匹配保税
		if(!srcStoreDataRow.getString("is_bonded").equals(dataRow.getString("is_bonded"))){// 仓库的保税属性不一致
			// bsp079 is read for params.org_code, not for the source or target org. With 1 any
			// bonded mismatch fails, with 3 only a non-bonded source into a bonded target fails,
			// and other values allow it. For example, source "n" and target "y" under 3 throw
			// wms.msg.0401, while source "y" and target "n" under 3 pass.
			int bsp079Strategy = bsOrgPrmService.getInt(params.getString("org_code"),
					"bsp079",
					true);
			boolean isCkError = false;
			if(bsp079Strategy==1){
				isCkError  = true;
			}
			if(bsp079Strategy==3){
				if("n".equals(srcStoreDataRow.getString("is_bonded")) &&
                "y".equals(dataRow.getString("is_bonded"))){
				    isCkError  = true;
                }
			}

			if(isCkError){
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0401",srcStoreCode,toStoreCode));
			}




		}

	}

	private void checkStoreCodeInWaveMnStore(DataRow params) {
		// org_code, wave_code and store_code are checked first. The store must be valid,
		// non-virtual and ppt_type 1, and linked through bs_mn_store to a demand of the wave. The
		// demand comes from ref_code for wave_ref_type 1, 2, 6, 10 or 11, and from the wms_aux
		// row's mn_code for types 7 and 9.
		checkHelper.checkParams(params, new String[] { "org_code", "wave_code", "store_code" },
				3L);

		// 1:wms_wave_mn会有mn_code 2:wms_aux会有mn_code 两种兼容
		String queryWaveMnStore = "select store_code from bs_store \n"
				+ "where bs_store.org_code = :org_code and bs_store.store_code = :store_code \n"
				+ "and bs_store.is_valid = 'y' and bs_store.is_virtual = 'n'\n"
				+ "and bs_store.ppt_type = 1\n"
				+ "and exists \n"
				+ "(select 1 from \n"
				+ " wms_wave_mn mn\n"
				+ " left join bs_mn_store bms on bms.org_code = mn.org_code and bms.mn_code = mn.ref_code \n"
				+ " where bs_store.org_code = mn.org_code and bs_store.store_code = bms.store_code \n"
				+ " and mn.org_code = :org_code and mn.wave_code = :wave_code\n"
				+ " and mn.wave_ref_type in (1,2,6,10,11)\n"
				+ " union \n"
				+ " select 1 from \n"
				+ " wms_wave_mn mn\n"
				+ " left join wms_aux aux on aux.org_code = mn.org_code and aux.wms_aux_code = mn.ref_code \n"
				+ " left join bs_mn_store bms on bms.org_code = aux.org_code and bms.mn_code = aux.mn_code\n"
				+ " where bs_store.org_code = mn.org_code and bs_store.store_code = bms.store_code \n"
				+ " and mn.org_code = :org_code and mn.wave_code = :wave_code\n"
				+ " and mn.wave_ref_type in (7,9))";

		DataTable dsMnStore = masterDaoHelper.select(queryWaveMnStore, params);
		// No row means the store is not tied to any demand of the wave, so bs.msg.0623 names the
		// store and wave_code.
		if (dsMnStore.isEmpty()) {
			throw new BusinessException(
					messageHelper.getAsFormat("bs.msg.0623", params.getString("store_code"), messageHelper.getColumn("wave_code") ,params.getString("wave_code")));
		}

    }



}
