/*
 * Checks a production-order record from bs_mo against a set of rules picked by bit flags in the
 * check_type parameter. getSql returns a query for a single order, filtered by the :org_code and
 * :mo_code parameters named in getKeyColumns, with group-wide columns added. check then tests the
 * loaded row, calling the private helpers for some bits. The rules run in a fixed order and share
 * the params row. The first failing rule throws BusinessException with a formatted message key, so
 * later rules are not reached.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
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
 * 物料单据数据检查
 */
public class ViBsMoSmtCheckDataIntercept  extends AbstractCheckDataIntercept {
	
	@Autowired
    private CheckHelper checkHelper;
    
    @Autowired
    private MessageHelper messageHelper;
    
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    
    /**
     * Answers the material-user-power and production-line-power questions for the check rules.
     */
    @Autowired
    private BsService bsService;
	
	/**
	 * Gives the current user's code wherever params does not supply a user.
	 */
	@Autowired
	private RequestHelper requestHelper;
    
    /**
     * Turns value 3 of user_ctl_range into its display name for the material-power error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    
    @Override
    public String getModelCode() {
        return "vi_bs_mo_smt";
    }

    @Override
    public String[] getKeyColumns(DataRow params) {
        return new String[]{"org_code", "mo_code"};
    }

    /**
     * Columns ending in an underscore hold group-wide values, and rw gives the order's place
     * within its group.
     */
    @Override
    public String getSql(final DataRow params) {
        // When mo_grp is set, is_prochk_ and mtrl_mp_stat_ take the group minimum. For example, a
        // group with is_prochk 'y' and 'n' gets is_prochk_ 'n', because 'n' sorts before 'y'. rw
        // is row_number by pbdate within org, group and production line, and an order with no
        // group always gets rw 1. Filtering happens in the outer query, after the window
        // functions, so group values are computed over the whole group.
        return "select * from (select a.*,b.pl_code,case when a.mo_grp is null then is_prochk \n" +
                "else min(a.is_prochk) over(partition by a.org_code,a.mo_grp) end is_prochk_,\n" + 
                "case when a.mo_grp is null then a.mtrl_mp_stat \n" +
                "    else min(a.mtrl_mp_stat) over(partition by a.org_code,a.mo_grp) end mtrl_mp_stat_,\n" + 
                "case when a.mo_grp is null then 1 \n" +
                "    else row_number() over(partition by a.org_code,a.mo_grp,bs_pl.pl_code order by a.org_code,a.mo_grp,b.pbdate) end rw\n" + 
                ",vi_bs_prod.prod_name,vi_bs_prod.prod_desc\n" + 
                ",bs_phase.phase_name,bs_phase.phase_type\n" + 
                ",bs_pl.pl_name\n" + 
                ",ims_org.org_name\n" + 
                "from bs_mo a\n" +
                "  left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "left join ims_org on a.org_code = ims_org.org_code\n" + 
                "left join bs_phase on a.org_code = bs_phase.org_code and a.phase_code = bs_phase.phase_code\n" + 
                "left join bs_pl on bs_pl.org_code = b.org_code and bs_pl.pl_code = b.pl_code\n" + 
                "left join vi_bs_prod on a.prod_code = vi_bs_prod.prod_code and a.org_code = vi_bs_prod.org_code ) ff\n" +
                "where ff.org_code =:org_code and ff.mo_code =:mo_code \n";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // Every rule below tests one bit of this value; for example 8192 is 2^13 and 32768 is
        // 2^15.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        // Each rule also needs a loaded row, so a null dataRow skips every check.
        if (dataRow != null && CoreUtils.bitIsSet(checkType, 8192L)) {
            checkPlCodeIsEq(params, dataRow);
        }
        
        if (dataRow != null && CoreUtils.bitIsSet(checkType, 8388608L)) {
            checkPhaseCodeIsEq(params, dataRow);
        }

        if (dataRow != null && CoreUtils.bitIsSet(checkType, 32768L)) {
            // is_prochk_ is 'n' when this order or any order in its group is still 'n'.
            if ("n".equals(dataRow.getString("is_prochk_"))) {
                // With no group, is_prochk_ equals is_prochk, so this inner test passes whenever
                // the outer one did.
                if (dataRow.notExistsOrIsEmpty("mo_grp")) {
                    if ("n".equals(dataRow.getString("is_prochk"))) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0853", dataRow.getString("mo_code")));
                    }
                } else {
                    // Reloads the group's unprocessed orders so the message can name the order
                    // that blocks this one.
                    String sql = "select mo_code from bs_mo where mo_grp=:mo_grp and org_code=:org_code and is_prochk='n'";
                    DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                    // If no group member is 'n' any longer at query time, the rule passes.
                    if (dataTable.isNotEmpty()) {
                        // Decides which message is used: bs.msg.0853 when this order is itself
                        // unprocessed, otherwise wms.msg.0595, which also names the first
                        // unprocessed order returned.
                        boolean isExistsCurMo = dataTable.stream().anyMatch(row -> row.getString("mo_code").equals(dataRow.getString("mo_code")));
                        if (isExistsCurMo) {
                            ///同组的物料单据是未处理，并且当前单据是未处理,提示错误
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0853", dataRow.getString("mo_code")));
                        } else {
                            //小批的物料单据是未处理，并且当前单据未处理，提示错误
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0595", dataRow.getString("mo_code"), dataTable.get(0).getString("mo_code")));
                        }
                    }
                }
            }
        }

        if (dataRow != null && CoreUtils.bitIsSet(checkType, 4096L)) {
            // Needs a schedule row with a production line; see checkUserPlPower.
            checkUserPlPower(dataRow);
        }
        if(dataRow != null && CoreUtils.bitIsSet(checkType, 512L)){
        	if("y".equals(dataRow.getString("is_cancel"))){
                String message = messageHelper.getAsFormat("bs.msg.0544", dataRow.getObject("mo_code"));
                throw new BusinessException(message);
            }
        }
        if(dataRow != null && CoreUtils.bitIsSet(checkType, 1024L)){
        	if("y".equals(dataRow.getString("is_over"))){
                String message = messageHelper.getAsFormat("bs.msg.0545", dataRow.getObject("mo_code"));
                throw new BusinessException(message);
            }
        }
        
        if(dataRow != null && CoreUtils.bitIsSet(checkType, 2048L)){
            // Rejects an order whose mo_stat is 4, using the standard "state not operable" message
            // built by checkHelper.
            BusinessAssertion.isFalse(dataRow.getInt("mo_stat") == 4, checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat"));
        }
        
        if(dataRow != null && CoreUtils.bitIsSet(checkType, 16384L)){
            // Bits 16384 and 4194304 are opposites: one requires include_pos 1 and the other
            // forbids it.
            checkNeedIncludePos(dataRow, true);
        }
        
        if(dataRow != null && CoreUtils.bitIsSet(checkType, 4194304L)){
            checkNeedIncludePos(dataRow, false);
        }
        
        // Turning off the store power check skips only this block, so later check bits still run.
        storePowerCheck:
        if(dataRow != null && CoreUtils.bitIsSet(checkType, 65536L)){
            // The check runs unless the parameter is present and exactly 'n'.
            if (params.existsAndNotEmpty("is_check_user_store_power") && "n".equals(params.getString("is_check_user_store_power"))) {
                break storePowerCheck;
            }
            
            // These values are written into params so the queries can bind them, and they stay in
            // params for the rest of the call.
            params.setInt("ref_obj_type", 1);
            params.setString("is_valid", "y");
            
            params.setString("user_code", requestHelper.getUser().getUserCode());
            
            //是否配置过仓库
            String queryStorePowerSql = "select 1 from bs_store_power \n" 
                                      + "where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n"
                                      + "and org_code=:org_code \n";
            
            // Users with no valid store power rows in the org are not restricted, so the rule only
            // applies to users who have stores configured.
            if (masterDaoHelper.hasData(queryStorePowerSql, params)) {
                // Passes when at least one store linked to this order through bs_mn_store.mn_code
                // is among the user's valid stores.
                queryStorePowerSql = "select 1 from bs_mn_store \n" 
                                   + "inner join bs_store_power on bs_mn_store.org_code=bs_store_power.org_code and bs_mn_store.store_code=bs_store_power.store_code\n"
                                   + "where bs_store_power.ref_obj_code=:user_code and bs_store_power.ref_obj_type =:ref_obj_type and bs_store_power.is_valid=:is_valid \n"
                                   + "and bs_mn_store.mn_code=:mo_code and bs_mn_store.org_code=:org_code \n";
                if (!masterDaoHelper.hasData(queryStorePowerSql, params)) {
                    String userCode = params.getString("user_code");
                    String moCode = params.getString("mo_code");
                    
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0599",userCode,moCode));
                }
            }
        }

        //仓库物料，没填仓库号的，必须是平库物料
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 131072L)) {
			StringBuilder query = new StringBuilder();
			// include_pos 1 reads the order's material rows from bs_mo_mtrlloc, and any other
			// value reads them from bs_mn_mtrl keyed by mn_code; both queries look for a mg_type 1
			// material.
			if (1 == dataRow.getInt("include_pos")) {
				query.append("select 1 from bs_mo_mtrlloc  \n");
				query.append(
						"inner join bs_mtrl on bs_mo_mtrlloc.mtrl_code =bs_mtrl.mtrl_code and bs_mo_mtrlloc.org_code =bs_mtrl.org_code\n");
				query.append("where bs_mtrl.mg_type =1 \n");// 平库
				query.append("and bs_mo_mtrlloc.org_code =:org_code and bs_mo_mtrlloc.mo_code =:mo_code\n");
			} else {
				query.append("select 1 from bs_mn_mtrl  \n");
				query.append(
						"inner join bs_mtrl on bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code and bs_mn_mtrl.org_code =bs_mtrl.org_code\n");
				query.append("where bs_mtrl.mg_type =1 \n");// 平库
				query.append("and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mo_code\n");
			}
			
			boolean needCheckMtrlPowerFlg = false;
			// A missing flag defaults to "" and skips the per-user material filter.
			if ("y".equals(DataRowUtils.getStringOrDef(params, "check_user_mtrl_power_for_mo_mp", ""))) {
				// The check params carry the org_code copied from dataRow together with the
				// a-prefixed keys auser_code and auser_ctl_item.
				DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(dataRow, new String[] { "org_code" });
				checkMtrlPowerParams.setInt("auser_ctl_item", 3);
				if (params.existsAndNotEmpty("auser_code")) {
					checkMtrlPowerParams.setString("auser_code", params.getString("auser_code"));// 物料权限用户
				} else {
					checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());// 物料权限用户
				}

				// A true result means material power applies to this user, so the existence query
				// is narrowed to materials the user may handle.
				needCheckMtrlPowerFlg = bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
				if (needCheckMtrlPowerFlg) {
					StringBuilder queryCheckMtrlPower = new StringBuilder();
					queryCheckMtrlPower.append(query);
					queryCheckMtrlPower.append(
							" and exists(select 1 from bs_mtrl_user x1 where x1.org_code=bs_mtrl.org_code \n");
					queryCheckMtrlPower
							.append(" and x1.mtrl_code=bs_mtrl.mtrl_code and x1.user_code=:user_code \n");
					// Wrapping both sides in commas makes the match whole-item only. For example,
					// range "1,3,5" becomes ",1,3,5," and matches "%,3,%", while "13" becomes
					// ",13," and does not match.
					queryCheckMtrlPower.append(
							" and ',' || user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')\n");

					// A separate row is used so that user_code and user_ctl_item are never written
					// into dataRow.
					DataRow queryParams = DataRowImpl.create().addAll(dataRow);
					queryParams.setString("user_code", checkMtrlPowerParams.getString("auser_code"));
					queryParams.setObject("user_ctl_item", 3);
					// On failure the unfiltered query picks the message: wms.msg.0598 when the
					// order has no such material at all, and wms.msg.1370 when materials exist but
					// none is within the user's power.
					if (!masterDaoHelper.hasData(queryCheckMtrlPower.toString(), queryParams)) {
						boolean hasMgTypeLpnData = masterDaoHelper.hasData(query.toString(), queryParams);
						if (!hasMgTypeLpnData) {
							throw new BusinessException(
									messageHelper.getAsFormat("wms.msg.0598", queryParams.getString("mo_code")));
						}
						String errorMsg = messageHelper.getAsFormat("wms.msg.1370", queryParams.getString("user_code"),
								queryParams.getString("mo_code"), columnMapHelper.getColumnValueName("user_ctl_range", 3));

						throw new BusinessException(errorMsg);
					}
				}
			}

			// Runs when the flag is off or power does not apply, and requires only that at least
			// one such material exists.
			if (!needCheckMtrlPowerFlg) {
				// 检查是否所有的物料都账外物料
				boolean hasMgTypeLpnData = masterDaoHelper.hasData(query.toString(), dataRow);
				if (!hasMgTypeLpnData) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0598", dataRow.getString("mo_code")));
				}
			}
		}

		// Same structure as the 131072 rule, but for mg_type 2 or 3, with messages wms.msg.0597
		// and wms.msg.1423.
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 262144L)) {
			StringBuilder query = new StringBuilder();
			if (1 == dataRow.getInt("include_pos")) {
				query.append("select 1 from bs_mo_mtrlloc  \n");
				query.append("inner join bs_mtrl on bs_mo_mtrlloc.mtrl_code =bs_mtrl.mtrl_code and bs_mo_mtrlloc.org_code =bs_mtrl.org_code\n");
				query.append("where bs_mtrl.mg_type in (2,3) \n");
				query.append("and bs_mo_mtrlloc.org_code =:org_code and bs_mo_mtrlloc.mo_code =:mo_code\n");
			} else {
				query.append("select 1 from bs_mn_mtrl  \n");
				query.append("inner join bs_mtrl on bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code and bs_mn_mtrl.org_code =bs_mtrl.org_code\n");
				query.append("where bs_mtrl.mg_type in (2,3) \n");
				query.append("and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mo_code\n");
			}

			boolean needCheckMtrlPowerFlg = false;
			if ("y".equals(DataRowUtils.getStringOrDef(params, "check_user_mtrl_power_for_mo_mp", ""))) {
				DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(dataRow, new String[] { "org_code" });
				checkMtrlPowerParams.setInt("auser_ctl_item", 3);
				if (params.existsAndNotEmpty("auser_code")) {
					checkMtrlPowerParams.setString("auser_code", params.getString("auser_code"));// 物料权限用户
				} else {
					checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());// 物料权限用户
				}

				// Same power test as the 131072 rule; when it returns true, the query below gains
				// the bs_mtrl_user filter.
				needCheckMtrlPowerFlg = bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
				if (needCheckMtrlPowerFlg) {
					StringBuilder queryCheckMtrlPower = new StringBuilder();
					queryCheckMtrlPower.append(query);
					queryCheckMtrlPower.append(" and exists(select 1 from bs_mtrl_user x1 where x1.org_code=bs_mtrl.org_code \n");
					queryCheckMtrlPower.append(" and x1.mtrl_code=bs_mtrl.mtrl_code and x1.user_code=:user_code \n");
					queryCheckMtrlPower.append(" and ',' || user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%') \n");

					DataRow queryParams = DataRowImpl.create().addAll(dataRow);
					queryParams.setString("user_code", checkMtrlPowerParams.getString("auser_code"));
					queryParams.setObject("user_ctl_item", 3);
					// With no permitted material, the unfiltered query again decides between the
					// "no such material" message and the "no power" message.
					if (!masterDaoHelper.hasData(queryCheckMtrlPower.toString(), queryParams)) {
						boolean hasMgTypeLpnData = masterDaoHelper.hasData(query.toString(), queryParams);
						if (!hasMgTypeLpnData) {
							throw new BusinessException(messageHelper.getAsFormat("wms.msg.0597", queryParams.getString("mo_code")));
						}

						String errorMsg = messageHelper.getAsFormat("wms.msg.1423", queryParams.getString("user_code"),
								queryParams.getString("mo_code"), columnMapHelper.getColumnValueName("user_ctl_range", 3));
						throw new BusinessException(errorMsg);
					}
				}
			}
			// Used when material power does not apply; it only requires that one mg_type 2 or 3
			// material exists.
			if (!needCheckMtrlPowerFlg) {
				// 检查是否所有的物料都账外物料
				boolean hasMgTypeLpnData = masterDaoHelper.hasData(query.toString(), dataRow);
				if (!hasMgTypeLpnData) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0597", dataRow.getString("mo_code")));
				}
			}
		}

        //订单行号不是1，必需传订单共号
        if(dataRow != null && CoreUtils.bitIsSet(checkType, 524288L)){
            // Only the first order by pbdate in a group may pass. Ungrouped orders always have rw
            // 1, and a grouped order with rw 2 is rejected.
            if (dataRow.getLong("rw") != 1
                    && dataRow.existsAndNotEmpty("mo_grp")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1309", dataRow.getString("mo_code"),
                        dataRow.getString("mo_grp")));
            }
        }


        if(dataRow != null && CoreUtils.bitIsSet(checkType, 1048576L)){
            // Requires that the order belongs to a group.
            if (dataRow.notExistsOrIsEmpty("mo_grp")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1238", dataRow.getString("mo_code")));
            }
        }
        if (dataRow != null && CoreUtils.bitIsSet(checkType, 2097152L)) {
            //订单排程上是否有配置生产线
            if (dataRow.existsAndNotEmpty("pl_code")) {
                String sql = "select 1 from bs_mo_sched where org_code=:org_code and mo_code=:mo_code and pl_code=:pl_code";
                // The values bound here come from params, so the pl_code tested is the caller's,
                // checked against the order's schedule rows.
                if (!masterDaoHelper.hasData(sql, params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1236", params.getString("mo_code")));
                }
            }
        }
    }

    /**
     * Requires pl_code in params through checkHelper, then compares it with the schedule's line.
     */
    private void checkPlCodeIsEq(DataRow params, DataRow dataRow) {
        checkHelper.checkParams(params, new String[]{"pl_code"}, 3L);

        // StringUtils.equals is null-safe, so two null codes count as equal.
        if (!StringUtils.equals(params.getString("pl_code"), dataRow.getString("pl_code"))) {
            // An empty pl_code on the loaded row means the order has no schedule line, which gets
            // its own message.
            if(dataRow.notExistsOrIsEmpty("pl_code")){
                //未转入生产排程
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1236", dataRow.getString("mo_code")));
            }
            String keyColumnName = messageHelper.getColumn("mo_code");
            String plCodeColumnName = messageHelper.getColumn("pl_code");

            // The message names both column labels and the order's current line code.
            String message = messageHelper.getAsFormat(
                    "common.column.stat.not.opt",
                    keyColumnName, dataRow.getString("mo_code"),
                    plCodeColumnName,dataRow.getString("pl_code")
            );
            throw new BusinessException(message);
        }
    }
    
    private void checkPhaseCodeIsEq(DataRow params, DataRow dataRow) {
        // Same pattern as checkPlCodeIsEq, but for phase_code, without a separate missing-value
        // message.
        checkHelper.checkParams(params, new String[]{"phase_code"}, 3L);

        if (!StringUtils.equals(params.getString("phase_code"), dataRow.getString("phase_code"))) {
            String keyColumnName = messageHelper.getColumn("mo_code");
            String phaseCodeColumnName = messageHelper.getColumn("phase_code");

            String message = messageHelper.getAsFormat(
                    "common.column.stat.not.opt",
                    keyColumnName, dataRow.getString("mo_code"),
                    phaseCodeColumnName,dataRow.getString("phase_code")
            );
            throw new BusinessException(message);
        }
    }
    
	/**
	 * Looks up the order's schedule line and passes org, line and current user to
	 * bsService.bsCheckUserPlPower, which is left to reject the user.
	 */
	private void checkUserPlPower(DataRow dataRow) {
		String orgCode = dataRow.getString("org_code");
		String moCode = dataRow.getString("mo_code");
        DataRow in = new DataRowImpl();
        in.setString("org_code", orgCode);
        in.setString("mo_code", moCode);
        String sql = "select global_id,pl_code  from bs_mo_sched where org_code =:org_code and mo_code =:mo_code ";
        DataRow temp = masterDaoHelper.selectOne(sql, in);
		// An order with no schedule row, or a schedule row with an empty pl_code, passes without a
		// power check.
		if (temp == null) {
			return;
		}
		if (temp.exists("pl_code") && temp.existsAndIsEmpty("pl_code")) {
			return;
		}
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setString("org_code", orgCode);
		paramsPower.setString("pl_code", temp.getString("pl_code"));
		paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
		bsService.bsCheckUserPlPower(paramsPower);
	}

    private void checkNeedIncludePos(DataRow dataRow, boolean isNeed) {
    	// include_pos 1 means a finished-goods store is specified; isNeed chooses whether that is
    	// required or forbidden.
    	int includePos = dataRow.getInt("include_pos");
    	if (isNeed) {
    		// 必须有指定完工仓库
    		if (includePos != 1) {
    			String msg = messageHelper.getAsFormat("bs.msg.0812", dataRow.getString("mo_code"));
				throw new BusinessException(msg);
    		}
		}else {
			// 不能有指定完工仓库
			if(includePos == 1){
				String msg = messageHelper.getAsFormat("bs.msg.0899", dataRow.getString("mo_code"));
                throw new BusinessException(msg);
            }
		}
	}

}
