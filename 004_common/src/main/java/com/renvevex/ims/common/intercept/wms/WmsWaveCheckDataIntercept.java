/*
 * Validates an open wave document before an operation, driven by bit flags in the check_type
 * parameter. Each set bit runs one database existence check and throws a BusinessException with a
 * formatted message when that check fails. check writes mg_types into params before calling
 * existMtrlByMgType. isUserInWavePickEmp requires mg_types to be in params already, so it relies
 * on the 512 or 1024 bit having run first; when both run, the later write wins. Every query only
 * matches waves with wave_stat 1.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsService;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsWaveCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	protected MasterDaoHelper masterDaoHelper;

	@Autowired
	protected MessageHelper messageHelper;

	@Autowired
	private CheckHelper checkHelper;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private RequestHelper requestHelper;

	@Autowired
	private BsService bsService;

	/**
	 * Model code handed to the base class; the checks below all read the wms_wave table.
	 */
	public String getModelCode() {
		return "wms_wave";
	}

	@Override
	public void check(DataRow params, DataRow newData) {
		// Read as BigInteger so bitIsSet can test each flag independently; the flags are tested in
		// the order 512, 1024, 2048, 4096 and the first failing check ends the call with an
		// exception.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// Nothing is checked when newData is null; every value the checks use comes from params,
		// not from newData.
		if (null != newData) {
			String message = "";
			// 商品编码有成品物料
			if (CoreUtils.bitIsSet(checkType, 512L)) {
				// Overwrites any mg_types the caller passed; a one-element list binds to the IN
				// (:mg_types) clause as a single value.
				params.setObject("mg_types", Collections.singletonList(1));
				if (!this.existMtrlByMgType(params)) {
					message = messageHelper.getAsFormat("wms.msg.2035", checkHelper.getColumnNameAndValue(params, "wave_code"),
							columnMapHelper.getColumnValueName("mg_type", 1));
					throw new BusinessException(message);
				}
			}
			// 波次单商品编码有电子标签或者货架拣货物料
			if (CoreUtils.bitIsSet(checkType, 1024L)) {
				// Replaces the list set under bit 512, so with check_type 512+1024+2048 the user
				// check below sees mg_types [2, 3], not [1].
				params.setObject("mg_types", Arrays.asList(2, 3));
				if (!this.existMtrlByMgType(params)) {
					// Joins both type names with 、 to fill the same message template used for type
					// 1.
					String mgTypeMsg = columnMapHelper.getColumnValueName("mg_type", 2) + "、"
							+ columnMapHelper.getColumnValueName("mg_type", 3);
					message = messageHelper.getAsFormat("wms.msg.2035", checkHelper.getColumnNameAndValue(params, "wave_code"),
							mgTypeMsg);
					throw new BusinessException(message);
				}
			}
			// 当前用户在波次维护信息中
			if (CoreUtils.bitIsSet(checkType, 2048L)) {
				// Throws rather than returning a flag; it also reads check_type again to test bit
				// 8192.
				isUserInWavePickEmp(params);
			}
			// 波次单下有拣货唯一码
			if (CoreUtils.bitIsSet(checkType, 4096L)) {
				if (!this.existToPickWaveLpn(params)){
					message = messageHelper.getAsFormat("wms.msg.2065", checkHelper.getColumnNameAndValue(params, "wave_code"));
					throw new BusinessException(message);
				}
			}

		}

	}



	/**
	 * True when the wave has pick_stat other than 2 and at least one of its material lines joins
	 * to a bs_mtrl row whose mg_type is in mg_types; org_code is matched on every join so codes
	 * from other orgs never match.
	 */
	private boolean existMtrlByMgType(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code", "wave_code","mg_types"},3L);
		String querySql = " select 1 from wms_wave \n" +
				" where org_code = :org_code and wave_code = :wave_code \n" +
				" and wms_wave.wave_stat = 1 and wms_wave.pick_stat <> 2\n" +
				" and exists (\n" +
				"  select 1 from wms_wave_mtrl \n" +
				"  inner join bs_mtrl on wms_wave_mtrl.org_code = bs_mtrl.org_code and wms_wave_mtrl.mtrl_code = bs_mtrl.mtrl_code\n" +
				"  where wms_wave_mtrl.wave_code= wms_wave.wave_code and wms_wave_mtrl.org_code = wms_wave.org_code\n" +
				"  and bs_mtrl.mg_type in (:mg_types)\n" +
				" )";
		return masterDaoHelper.hasData(querySql, params);
	}

	/**
	 *
	 * 判断当前用户在波次单维护的可拣货员工中或者授权中
	 * @param params
	 */
	private void isUserInWavePickEmp(DataRow params) {
		// params' user_code is what the SQL binds as :user_code, while the current request user's
		// code feeds the material-power lookup and the authorization error text.
		checkHelper.checkParams(params, new String[]{"org_code", "wave_code","mg_types","user_code"},3L);
		String message = "";
		long checkType = params.getLong("check_type");
		String orgCode = params.getString("org_code");
		String userCode = requestHelper.getUser().getUserCode();
		// Unchecked cast; the list is only used for the containsAll test that picks the error tip.
		List<Integer> mgTypes = (List<Integer>) params.getObject("mg_types",List.class);
		StringBuilder query = new StringBuilder();
		//1、波次单拣货员
		query.append("with temp_wave as(\n");
		query.append(" select * from wms_wave where org_code = :org_code and wave_code = :wave_code \n");
		query.append(" and wms_wave.wave_stat = 1 and wms_wave.pick_stat <> 2)\n");
		query.append("select a1.* \n");
		query.append("from temp_wave a1\n");
		// The left join with b1.org_code is null keeps the wave only when it has no wms_wave_emp
		// rows at all, so any user passes this branch for an unassigned wave with matching
		// material.
		query.append("left join wms_wave_emp b1 on b1.org_code = a1.org_code and b1.wave_code = a1.wave_code\n");
		query.append("where b1.org_code is null\n");

		query.append(" and exists (\n");
		query.append("  select 1 from wms_wave_mtrl \n");
		query.append("  inner join bs_mtrl on wms_wave_mtrl.org_code = bs_mtrl.org_code and wms_wave_mtrl.mtrl_code = bs_mtrl.mtrl_code\n");
		query.append("   where wms_wave_mtrl.wave_code= a1.wave_code and wms_wave_mtrl.org_code = a1.org_code\n");
		query.append("   and bs_mtrl.mg_type in (:mg_types)\n");
		//获取用户登陆工厂下物料授权，如果有授权才做拣货授权的校验
		DataRow powerParams = DataRowImpl.create().setString("aorg_code",orgCode).setString("auser_code",userCode).setObject("auser_ctl_item",3);
		boolean isHasMtrlPower = bsService.bsIsMtrlUserPower(powerParams);
		// Copied before the exists clause is closed at the ")" append below, so the bs_mtrl_user
		// condition lands inside the same exists subquery of the first branch.
		StringBuilder qryMtrlPower = new StringBuilder(query);
		if(isHasMtrlPower){
			qryMtrlPower.append("and exists(select 1 from bs_mtrl_user x1 where x1.org_code=wms_wave_mtrl.org_code\n");
			qryMtrlPower.append("   and x1.mtrl_code=wms_wave_mtrl.mtrl_code \n");
			// Wrapping user_ctl_range in commas makes the like match whole items: a range '1,3,5'
			// matches item 3 as ',1,3,5,' like '%,3,%', while '13' does not.
			qryMtrlPower.append("   and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%'))\n");
			// Second branch of the authorized query repeats the assigned-picker branch unchanged.
			qryMtrlPower.append("union all \n");
			qryMtrlPower.append("select a2.*\n");
			qryMtrlPower.append("from temp_wave a2\n");
			qryMtrlPower.append("where exists (\n");
			qryMtrlPower.append(" select 1 from wms_wave_emp b2\n");
			qryMtrlPower.append(" where b2.org_code = a2.org_code and b2.wave_code = a2.wave_code\n");
			qryMtrlPower.append(" and b2.ptask_by = :user_code\n");
			qryMtrlPower.append(")");
			qryMtrlPower.append(" and exists (\n");
			qryMtrlPower.append("  select 1 from wms_wave_mtrl \n");
			qryMtrlPower.append("  inner join bs_mtrl on wms_wave_mtrl.org_code = bs_mtrl.org_code and wms_wave_mtrl.mtrl_code = bs_mtrl.mtrl_code\n");
			qryMtrlPower.append("   where wms_wave_mtrl.wave_code= a2.wave_code and wms_wave_mtrl.org_code = a2.org_code\n");
			qryMtrlPower.append("   and bs_mtrl.mg_type in (:mg_types))\n");
		}
		// Closes the exists of the first branch of the plain query.
		query.append(")\n");
		query.append("union all \n");
		//2、库区拣货员
		query.append("select a2.*\n");
		query.append("from temp_wave a2\n");
		query.append("where exists (\n");
		query.append(" select 1 from wms_wave_emp b2\n");
		query.append(" where b2.org_code = a2.org_code and b2.wave_code = a2.wave_code\n");
		query.append(" and b2.ptask_by = :user_code\n");
		query.append(")");

		query.append(" and exists (\n");
		query.append("  select 1 from wms_wave_mtrl \n");
		query.append("  inner join bs_mtrl on wms_wave_mtrl.org_code = bs_mtrl.org_code and wms_wave_mtrl.mtrl_code = bs_mtrl.mtrl_code\n");
		query.append("   where wms_wave_mtrl.wave_code= a2.wave_code and wms_wave_mtrl.org_code = a2.org_code\n");
		query.append("   and bs_mtrl.mg_type in (:mg_types))\n");

		// True when either branch yields a row: the wave has no assigned pickers, or it lists this
		// user.
		boolean isUserInWaveEmp = masterDaoHelper.hasData(query.toString(), params);
		//当前用户不在都不在该波次的拣货员中，提示
		if(!isUserInWaveEmp) {
			// The ims_user row fetched through checkData supplies the code and name shown in the
			// message.
			DataRow drImsUser = checkHelper.checkData("ims_user", params,1L);
			message = messageHelper.getAsFormat("wms.msg.2036",
					drImsUser.getString("user_code"),drImsUser.getString("user_name"),
					params.getString("wave_code"));
			throw new BusinessException(message);
		}
		//有物料权限，并且有授权的，并且不是当前用户授权的，需要校验授权错误
		if(CoreUtils.bitIsSet(Long.valueOf(checkType), 8192L) && isHasMtrlPower && !masterDaoHelper.hasData(qryMtrlPower.toString(), params)){
			String mgTip =  columnMapHelper.getColumnValueName("mg_type", 1);
			// When mg_types holds both 2 and 3, as after bit 1024, the tip becomes message
			// wms.msg.1957 instead of the type 1 name.
			if(mgTypes.containsAll(Arrays.asList(2, 3))){
				mgTip = messageHelper.get("wms.msg.1957");
			}
			String errorMsg = messageHelper.getAsFormat("wms.msg.2126", userCode,checkHelper.getColumnNameAndValue(params, "wave_code"),mgTip,columnMapHelper.getColumnValueName("user_ctl_range", 3));
			throw new BusinessException(errorMsg);
		}

	}

	/**
	 * 波次单下有拣货唯一码
	 * @param params
	 * @return boolean
	 */
	private boolean existToPickWaveLpn(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code", "wave_code"},3L);
		// True when the wave has pick_class 2, pick_stat 1 or 2, out_pick_stat 0 or 1, and at
		// least one wms_wave_lpn row under the same org and wave code.
		String querySql = " select 1 from wms_wave \n" +
				" where org_code = :org_code and wave_code = :wave_code \n" +
				" and wms_wave.wave_stat = 1 and pick_class = 2  \n" +
				" and wms_wave.pick_stat in (1,2) and wms_wave.out_pick_stat in (0,1) \n" +
				" and exists (\n" +
				" select 1 from wms_wave_lpn \n" +
				" where wms_wave_lpn.wave_code = wms_wave.wave_code and wms_wave_lpn.org_code = wms_wave.org_code)";
		return masterDaoHelper.hasData(querySql, params);
	}
}
