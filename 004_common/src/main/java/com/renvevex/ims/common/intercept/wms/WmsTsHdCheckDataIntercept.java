/*
 * Checks a daily settlement header row (model wms_ts_hd) against a set of validations, each turned
 * on by a flag in the check_type parameter. The framework base class calls getSql to load the row
 * and then passes it to check. check runs the checks in a fixed order: edit lock, material-use
 * queries on pdaTsCodeSql, then the store and material permission checks in the two private
 * helpers. Each failure throws a BusinessException with a localized message, so the first failing
 * check stops all later ones.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 日结单头校验
 */
public class WmsTsHdCheckDataIntercept extends AbstractCheckDataIntercept {
	
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	
	@Autowired
	private MessageHelper messageHelper;
	
	@Autowired
	private CheckHelper checkHelper;
	
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	@Autowired
	private BsService bsService;
	
	@Autowired
	private RequestHelper requestHelper;

	/**
	 * 按物料用途查询日结单，{0} 为附加的明细过滤条件
	 */
	private final String pdaTsCodeSql = ""
		+ "select wms_ts_hd.global_id,wms_ts_hd.ts_code,wms_ts_hd.ts_name \n"
		+ "from \n"
		+ "wms_ts_hd left join wms_ts_sch on wms_ts_hd.tss_code = wms_ts_sch.tss_code and wms_ts_hd.org_code = wms_ts_sch.org_code \n"
		+ "where (1=1) and wms_ts_hd.org_code = :org_code and wms_ts_hd.ts_stat in (:ts_stat) \n"
		+ "and exists ( \n"
		+ " select 1 from wms_ts_mtrl_dt left join bs_mtrl on wms_ts_mtrl_dt.mtrl_code = bs_mtrl.mtrl_code and wms_ts_mtrl_dt.org_code = bs_mtrl.org_code \n"
		+ " where wms_ts_mtrl_dt.ts_code = wms_ts_hd.ts_code and wms_ts_mtrl_dt.org_code = wms_ts_hd.org_code and bs_mtrl.mg_type in (:mg_types)   \n"
		+ " {0} ) ";
 
	/**
	 * 返回模型编码
	 */
	@Override
	public String getModelCode() {
		return "wms_ts_hd";
	}
 
	/**
	 * 返回查询数据实体的SQL
	 */
	@Override
	public String getSql(DataRow params) {
		// Binds :org_code and :ts_code from params. Because of the left join, a header with no
		// matching schedule row is still returned, with the tss_* and lp_type columns null.
		String sql = ""
			+ "select wms_ts_hd.*,\n"
			+ "wms_ts_sch.tss_name, wms_ts_sch.tss_type, wms_ts_sch.tss_lp_opt, wms_ts_sch.lp_type\n"
			+ "from wms_ts_hd\n"
			+ "left join wms_ts_sch on wms_ts_hd.tss_code = wms_ts_sch.tss_code and wms_ts_hd.org_code = wms_ts_sch.org_code\n"
			+ "where wms_ts_hd.org_code=:org_code and wms_ts_hd.ts_code=:ts_code";
		return sql;
	}
 
	/**
	 * 校验具体业务数据实体
	 */
	@Override
	public void check(DataRow params, DataRow dataRow) {
		// check_type holds several independent flags, tested here with bitIsSet. For example, 1024
		// + 8192 = 9216 runs the material-use-1 query and then the store permission check.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		String message = "";
		// 校验单据允许编辑：日结类型为3时阻止编辑
		if(CoreUtils.bitIsSet(checkType, 512L) 
				&& dataRow != null && dataRow.exists("ts_type") 
				&& 3 == dataRow.getInt("ts_type")
		) {
			// Fires before the null-row guard, but its own condition already requires a non-null
			// row that has ts_type.
			message = checkHelper.getColumnStatNotOptMsg(dataRow, "ts_code", "ts_type");
			throw new BusinessException(message);
		}
		if(dataRow != null) {
			String tsCode = dataRow.getString("ts_code");
			// 校验物料用途为1的日结单
			if(CoreUtils.bitIsSet(checkType, 1024L)) {
				// Replacing {0} with an empty string removes the extra detail filter. The
				// :org_code, :ts_stat and :mg_types values must all already be in params; none are
				// set here.
				DataTable tsCodeTable = masterDaoHelper.select(pdaTsCodeSql.replace("{0}", ""), params);
				if(tsCodeTable.isEmpty()){
					message = messageHelper.getAsFormat("wms.msg.1005", new Object[] {
						tsCode, columnMapHelper.getColumnValueName("mg_type", 1)
					});
					throw new BusinessException(message);
				}
				// 查询结果中须包含当前日结单号
				boolean isMatch = tsCodeTable.stream().anyMatch(tsCodeRow -> tsCode.equals(tsCodeRow.getString("ts_code")));
				// A non-empty result is not enough, because the query can return other settlement
				// codes of the same org. The current ts_code must be among the returned rows.
				if(!isMatch) {
					message = messageHelper.getAsFormat("wms.msg.1005", new Object[] {
						tsCode, columnMapHelper.getColumnValueName("mg_type", 1)
					});
					throw new BusinessException(message);
				}
				// 附加 is_bts 过滤再次校验
				if(CoreUtils.bitIsSet(checkType, 4096L)){
					// Runs the same query again with an added is_bts condition, so :is_bts must
					// also be in params. Only an empty result is rejected here, and it gets the
					// separate message wms.msg.1006.
					String sql = pdaTsCodeSql.replace("{0}", " and wms_ts_mtrl_dt.is_bts = :is_bts");
					tsCodeTable = this.masterDaoHelper.select(sql, params);
					if (tsCodeTable.isEmpty()) {
						message = messageHelper.getAsFormat("wms.msg.1006",
								new Object[] { tsCode, columnMapHelper.getColumnValueName("mg_type", 1) });
						throw new BusinessException(message);
					}

				}
            }
			// 校验分别管控
            if(CoreUtils.bitIsSet(checkType, 2048L)) {
            	// Mirrors the material-use-1 branch, but the messages name mg_type values 2 and 3.
            	// The result still depends on the :mg_types value the caller passed in params.
            	DataTable tsCodeTable = masterDaoHelper.select(pdaTsCodeSql.replace("{0}", ""), params);
            	if(tsCodeTable.isEmpty()) {
					String mgTypeMsg = columnMapHelper.getColumnValueName("mg_type", 2) + "、" 
						+ columnMapHelper.getColumnValueName("mg_type", 3);
					message = messageHelper.getAsFormat("wms.msg.1005", new Object[] { tsCode, mgTypeMsg });
					throw new BusinessException(message);
            	}
            	// 查询结果中须包含当前日结单号
            	boolean isMatch = tsCodeTable.stream().anyMatch(tsCodeRow -> tsCode.equals(tsCodeRow.getString("ts_code")));
            	// The label text is built after the empty-result case has already thrown, so that
            	// case builds its own copy.
            	String mgTypeMsg = columnMapHelper.getColumnValueName("mg_type", 2) + "、"
							+ columnMapHelper.getColumnValueName("mg_type", 3);		
				if(!isMatch) {
					message = messageHelper.getAsFormat("wms.msg.1005", new Object[] { tsCode, mgTypeMsg });
					throw new BusinessException(message);
				}
				if(CoreUtils.bitIsSet(checkType, 4096L)){
					String sql = pdaTsCodeSql.replace("{0}", " and wms_ts_mtrl_dt.is_bts = :is_bts");
					tsCodeTable = this.masterDaoHelper.select(sql, params);
					if (tsCodeTable.isEmpty()) {
						message = messageHelper.getAsFormat("wms.msg.1006",
								new Object[] { tsCode, mgTypeMsg });
						throw new BusinessException(message);
					}

				}
            }
			// 是否校验仓库权限
			if(CoreUtils.bitIsSet(checkType, 8192L)) {
            	// Store permissions are checked before material permissions. If both flags are set
            	// and the store check throws, the material check never runs.
            	this.checkUserStorePower(params);
            }
            // 是否校验物料权限
            if(CoreUtils.bitIsSet(checkType, 16384L)) {
            	// checkType is passed along so the material check applies the same mg_type limits
            	// as the branches above.
            	this.checkUserMtrlPower(params, checkType);
            }
		}
	}
 
	/**
	 * 校验该人员的仓库权限
	 * @param params
	 */
	private void checkUserStorePower(DataRow params) {
		// Lists every store and material line of the settlement. Only store_code is used later in
		// this method.
		String sql = "select store_code, mtrl_code from wms_ts_mtrl_dt where wms_ts_mtrl_dt.org_code=:org_code and wms_ts_mtrl_dt.ts_code=:ts_code";
		// 日结物料明细
		DataTable dsTsMtrl = this.masterDaoHelper.select(sql, params);
		String userCode = this.requestHelper.getUser().getUserCode();
		// ref_obj_type 1 with ref_obj_code set to the user code selects the permission rows held
		// by the current user.
		DataRow queryParams = DataRowImpl.create();
		queryParams.setInt("ref_obj_type", 1);
		queryParams.setString("is_valid", "y");
		queryParams.setString("user_code", userCode);
		queryParams.setString("org_code", params.getString("org_code"));
		String queryStorePowerSql = ""
			+ "select store_code from bs_store_power \n"
			+ "where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n"
			+ "and org_code=:org_code \n";
		// 查询操作人对应仓库权限
		DataTable dsStorePower = this.masterDaoHelper.select(queryStorePowerSql, queryParams);
		// If either result is empty, nothing is checked and the method returns normally. For
		// example, a user with no bs_store_power rows passes this check.
		if(dsTsMtrl.isNotEmpty() && dsStorePower.isNotEmpty()) {
			// 日结物料明细的仓库集合
			List<String> storeCodes = dsTsMtrl.stream().map(drTsMtrl -> drTsMtrl.getString("store_code")).distinct()
				.collect(Collectors.toList());
			// 移除无权限的仓库（循环中移除，故使用迭代器）
			Iterator<String> it = storeCodes.iterator();
			// Keeps only the distinct detail stores the user holds. For example, stores [A, B]
			// against a permission list [B] leave [B], which passes; a permission list [C] leaves
			// an empty list.
			while(it.hasNext()) {
				String storeCode = it.next();
				boolean hasPower = dsStorePower.stream().anyMatch(drStorePower -> storeCode.equals(drStorePower.getString("store_code")));
				if(!hasPower) {
					it.remove();
				}
			}
			// 所有都没有权限，则提示
			if(storeCodes.isEmpty()) {
				// Only throws when none of the settlement's stores is permitted. A single
				// permitted store is enough to pass.
				String errorMsg = this.messageHelper.getAsFormat("wms.msg.2123", new Object[] {userCode, params.getString("ts_code")});
				throw new BusinessException(errorMsg);
			}
		}
	}
 
	/**
	 * 用户物料权限校验
	 * @param params 过滤条件
	 * @param checkType 校验类型
	 */
	private void checkUserMtrlPower(DataRow params, BigInteger checkType) {
		String orgCode = params.getString("org_code");
		String userCode = this.requestHelper.getUser().getUserCode();
		// 物料管控校验
		DataRow powerParams = DataRowImpl.create().setString("aorg_code", orgCode).setString("auser_code", userCode)
			.setObject("auser_ctl_item", 6);
		// Control item 6 is sent to the service. If it reports false, the method returns at once
		// and no material rows are read.
		boolean isHasMtrlPower = this.bsService.bsIsMtrlUserPower(powerParams);
		// 未启用物料管控校验，则放行
		if(!isHasMtrlPower) {
			return;
		}
		// Unlike the store query, this one uses an inner join, so detail lines whose material has
		// no bs_material row drop out.
		String sql = "" 
			+ "select a.store_code, a.mtrl_code, b.mg_type \n"
			+ "from wms_ts_mtrl_dt a \n"
			+ "inner join bs_mtrl b on b.mtrl_code = a.mtrl_code and b.org_code = a.org_code \n"
			+ "where a.org_code=:org_code and a.ts_code=:ts_code \n";
		// 按校验类型限定物料用途
		if(CoreUtils.bitIsSet(checkType, 1024L)) {
			// If both 1024 and 2048 are set, both conditions are appended, and no row can match
			// mg_type = 1 and mg_type in (2, 3) at once.
			sql += " and b.mg_type = 1";
		}
		if(CoreUtils.bitIsSet(checkType, 2048L)) {
			sql += " and b.mg_type in (2, 3)";
		}
		// 日结物料明细
		DataTable dsTsMtrl = this.masterDaoHelper.select(sql, params);
		// An empty detail result, or an empty power result below, ends the method without an
		// error.
		if(dsTsMtrl.isNotEmpty()) {
			// 日结物料明细的物料集合
			List<String> mtrlCodes = dsTsMtrl.stream().map(drTsMtrl -> drTsMtrl.getString("mtrl_code")).distinct()
				.collect(Collectors.toList());
			// 查询操作人对应物料权限
			DataRow queryParams = DataRowImpl.create();
			queryParams.setString("aorg_code", params.getString("org_code"));
			// Sends the distinct material codes as a list, so the service is asked only about
			// materials on this settlement.
			queryParams.setObject("amtrl_codes", mtrlCodes).setString("auser_code", userCode)
				.setObject("auser_ctl_item", 6);
			DataTable dsMtrlPower = this.bsService.bsGetMtrlUserPower(queryParams);
			if(dsMtrlPower.isNotEmpty()) {
				// 移除无权限的物料（循环中移除，故使用迭代器）
				Iterator<String> it = mtrlCodes.iterator();
				while(it.hasNext()) {
					String mtrlCode = it.next();
					boolean hasPower = dsMtrlPower.stream().anyMatch(drMtrlPower -> {
						// A matching row with power_tag 2 does not count as permission. For
						// example, materials [M1, M2] with rows M1/power_tag 1 and M2/power_tag 2
						// leave [M1], which passes.
						return mtrlCode.equals(drMtrlPower.getString("mtrl_code")) 
							&& 2 != drMtrlPower.getInt("power_tag");
						}
					);
					if(!hasPower) {
						it.remove();
					}
				}
				// 所有都没有权限，则提示，并给出物料用途
				if(mtrlCodes.isEmpty()) {
					// The message names the material use: the label for mg_type 1 by default, or
					// the text of bs.msg.2057 when the 2048 flag is set.
					String mgTip = this.columnMapHelper.getColumnValueName("mg_type", 1);
					if(CoreUtils.bitIsSet(checkType, 2048L)) {
						mgTip = this.messageHelper.get("bs.msg.2057");
					}
					String errorMsg = this.messageHelper.getAsFormat("wms.msg.2124", new Object[] {userCode, 
						params.getString("ts_code"), mgTip, 
						this.columnMapHelper.getColumnValueName("user_ctl_range", 6)});
					throw new BusinessException(errorMsg);
				}
			}
		}
	}
 
}
