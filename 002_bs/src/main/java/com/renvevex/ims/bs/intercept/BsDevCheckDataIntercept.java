/*
 * Runs a set of device validation rules selected by bit flags, and rejects a device with a
 * BusinessException when a selected rule fails. check reads a BigInteger check_type from params
 * and tests one flag per block. The blocks run in source order, so the first failure stops every
 * later rule in that call. params holds caller inputs such as org_code, mo_code, mo_grp, pl_code
 * and wp_code. dataRow is the device row with the joined columns that getSql selects, and most
 * rules are skipped when it is null. The longer rules sit in private helpers, and most rules are
 * existence queries through masterDaoHelper on work-order material allocation, scan, line, binding
 * and barcode tables.
 */
package com.renvevex.ims.bs.intercept;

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
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.FormatHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BsDevCheckDataIntercept extends AbstractCheckDataIntercept {
	
	/**
	 * Spring-injected collaborators shared by every rule. masterDaoHelper runs all SQL and its
	 * hasData result is used as an existence test. messageHelper turns message keys into text, and
	 * columnMapHelper turns coded column values into display names for those messages.
	 */
	@Autowired
	protected CheckHelper checkHelper;
	@Autowired
	protected MessageHelper messageHelper;
	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	protected FormatHelper formatHelper;
	@Autowired
	protected RequestHelper requestHelper;
	
	@Autowired
	protected BsService bsService;
	/**
	 * 模块代码
	 */
	public String getModelCode() {
		return "bs_dev";
	}

	/**
	 * Selects one bs_dev row for :org_code and :dev_code. Every join is a left join on org_code
	 * plus dmd_code or dev_code, so a device with no model, joint, AGV, work-unit or pls child row
	 * still comes back, with nulls in those columns. The params argument is not read. dmd_type,
	 * is_vm_dev, incl_loc, dev_chk_hour and clamp_force, which check reads from dataRow, come only
	 * from these joins.
	 */
	public String getSql(DataRow params) {
		return "select\n"
				+ "bs_dev.*," 
				+ "\nbs_dev_md.dmd_name,"
				+ "bs_dev_md_pls.pls_md_type,"
				+ "bs_dev_pls.clamp_force,"
				+ "\nbs_dev_md.dmd_type, "
				+ "bs_dev_md.is_vm_dev, "
				+ "bs_dev_md.need_adjust,"
				+ "bs_dev_md.incl_loc,"
				+ "bs_dev_md.dev_chk_hour,"
				+ " \nbs_dev_joint.save_log,"
				+ "bs_dev_joint.reg_count,"
				+ "bs_dev_joint.prc_feed_check,"
				+ "bs_dev_joint.auto_ld_type,"
				+ "\nbs_dev_agv.agv_md_code,"
				+ "bs_wu.wu_name \n"
				+ "from bs_dev\n"
				+ "left join bs_dev_md on bs_dev.org_code = bs_dev_md.org_code " + "\n"
				+ "and bs_dev.dmd_code = bs_dev_md.dmd_code" +"\n"
				+ "left join bs_dev_joint on bs_dev.org_code=bs_dev_joint.org_code and bs_dev.dev_code=bs_dev_joint.dev_code" +"\n"
				+ "left join bs_dev_agv on bs_dev.org_code=bs_dev_agv.org_code and bs_dev.dev_code=bs_dev_agv.dev_code" +"\n"
				+ "left join bs_wu on bs_dev.org_code =bs_wu.org_code and bs_dev.wu_code =bs_wu.wu_code" +"\n"
				+ "left join bs_dev_md_pls on bs_dev.dmd_code=bs_dev_md_pls.dmd_code and bs_dev.org_code=bs_dev_md_pls.org_code" +"\n"
				+ "left join bs_dev_pls on bs_dev.dev_code=bs_dev_pls.dev_code and bs_dev.org_code=bs_dev_pls.org_code" +"\n"
				+ "where bs_dev.org_code=:org_code and bs_dev.dev_code=:dev_code";
	}
	
	
	 /**
     * 检查设备是否在工单用料中，且用料物料属于指定的物料管理类型
     * 
     * @param queryParams
     * @param dataRow
     */
    private void checkDevIsInMoMtrllocExistMgType(DataRow queryParams, DataRow dataRow) {

        // Needs org_code and mo_code in queryParams (checkParams mode 5). The checks run in
        // stages. The device must appear in the order's material allocation, then the order must
        // not be over, cancelled or in mo_stat 4, and only then is the material-management-type
        // test applied. The message therefore shows which stage failed. queryParams must hold a
        // List of integers under mg_type; both calls from check set one.
        checkHelper.checkParams(queryParams, new String[] { "org_code", "mo_code" }, 5L);

        String sql = "select 1 from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and dev_code=:dev_code";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", queryParams.getString("org_code"));
        p.setString("mo_code", queryParams.getString("mo_code"));
        p.setString("dev_code", dataRow.getString("dev_code"));

        if (!masterDaoHelper.hasData(sql, p)) {
            String moCodeName = messageHelper.getColumn("mo_code");
            String msg = messageHelper.getAsFormat("bs.msg.2405", dataRow.getString("dev_code"), moCodeName,
                    queryParams.getString("mo_code"));
            throw new BusinessException(msg);
        }
        // p still carries dev_code besides org_code and mo_code. The order row is read only after
        // the allocation is known to exist, so an unallocated device never reaches the status
        // tests.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 1L);
        if ("y".equals(bsMoRow.getString("is_over"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2151", dataRow.getString("dev_code"),
                    queryParams.getString("mo_code")));
        }
        if ("y".equals(bsMoRow.getString("is_cancel"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2152", dataRow.getString("dev_code"),
                    queryParams.getString("mo_code")));
        }
        // mo_stat 4 is rejected, and the message shows its display name from columnMapHelper
        // rather than the bare number.
        if (4 == bsMoRow.getInt("mo_stat")) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2153", dataRow.getString("dev_code"),
                    queryParams.getString("mo_code"), columnMapHelper.getColumnValueName("mo_stat",
                            bsMoRow.getInt("mo_stat"))));
        }

        // Base query: allocation rows of this order and device whose material has an mg_type in
        // the supplied list. The list is bound into the IN clause, for example [3, 2] from the
        // bit-38 caller in check.
        String querySql = " select 1 from bs_mo_mtrlloc x,bs_mtrl z \n where x.org_code=:org_code \n"
                + " and x.dev_code=:dev_code \n" + " and x.org_code=z.org_code and x.mtrl_code=z.mtrl_code and z.mg_type in (:mg_type) \n"
                + " and x.mo_code=:mo_code \n";

        // Narrower query: the base rows whose material also has a bs_mtrl_user entry for the user.
        // The entry must list the control item in its comma-separated range. Padding both sides
        // with commas makes the match exact per item. A range of 1,13 becomes ,1,13, which does
        // not match %,3,%, while 1,3 becomes ,1,3, and does.
        String queryMtrlRangeSql = querySql + " and exists(select 1 from bs_mtrl_user x1 \n"
                + "    where x1.org_code=x.org_code and x1.mtrl_code=x.mtrl_code \n"
                + "    and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%'\n"
                + ") \n";

        // 是否需要判断用户物料权限
        boolean needCheckMtrlPowerFlg = false;

        // Material-permission control is considered only when the caller sets
        // check_user_mtrl_power_for_mo_mp to y. A missing key defaults to an empty string and
        // skips it. bsService.bsIsMtrlUserPower then decides whether the narrower query replaces
        // the base query.
        if ("y".equals(DataRowUtils.getStringOrDef(queryParams, "check_user_mtrl_power_for_mo_mp", ""))) {
            DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(dataRow, new String[] { "org_code" });
            checkMtrlPowerParams.setInt("auser_ctl_item", 3);
            if (queryParams.existsAndNotEmpty("auser_code")) {
                checkMtrlPowerParams.setString("auser_code", queryParams.getString("auser_code"));
            } else {
                // With no explicit auser_code in queryParams, the logged-in user from
                // requestHelper is the user whose control range is tested.
                checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());
            }
            needCheckMtrlPowerFlg = bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
            // Copied into queryParams so both SQL texts can bind :user_code and :user_ctl_item.
            // The control item set as the int 3 is read back as a string for the LIKE pattern.
            queryParams.setString("user_code", checkMtrlPowerParams.getString("auser_code"));
            queryParams.setString("user_ctl_item", checkMtrlPowerParams.getString("auser_ctl_item"));
        }

        List<Integer> mgTypes = (List<Integer>) queryParams.getObject("mg_type", List.class);
        // An mg_type list containing 1 selects the first message of each pair (0556 or 1426). Any
        // other list, such as [3, 2], selects the second (0539 or 1427).
        boolean isMgTypeLpn = mgTypes.contains(1);
        
        String errorMsg = "";
        // When control applies and the narrower query finds nothing, the base query tells two
        // cases apart. If no allocation of these material types exists, the message is 0556/0539.
        // If allocations exist but the user's range excludes them, the message is 1426/1427 and
        // names the range via rangMsg.
        if (needCheckMtrlPowerFlg) {// 需要校验用户物料管控权限

            if (!masterDaoHelper.hasData(queryMtrlRangeSql, queryParams)) {
                String rangMsg = columnMapHelper.getColumnValueName("user_ctl_range", 3);

                if (!masterDaoHelper.hasData(querySql, queryParams)) { 
                    if (isMgTypeLpn) {
                        errorMsg = messageHelper.getAsFormat("wms.msg.0556", queryParams.getString("mo_code"),
                                messageHelper.getColumn("dev_code"), queryParams.getString("dev_code"));
                    }else {
                        errorMsg = messageHelper.getAsFormat("wms.msg.0539", queryParams.getString("mo_code"),
                                messageHelper.getColumn("dev_code"), queryParams.getString("dev_code"));
                    }
                    
                } else { 
                    if (isMgTypeLpn) {
                    errorMsg = messageHelper.getAsFormat("wms.msg.1426", queryParams.getString("user_code"),
                            queryParams.getString("mo_code"), queryParams.getString("dev_code"), rangMsg);
                    }else {
                      errorMsg = messageHelper.getAsFormat("wms.msg.1427", queryParams.getString("user_code"),
                              queryParams.getString("mo_code"), queryParams.getString("dev_code"), rangMsg);
                    }
                }
            }
        }else {
            if (!masterDaoHelper.hasData(querySql, queryParams)) { 
                if (isMgTypeLpn) {
                    errorMsg = messageHelper.getAsFormat("wms.msg.0556", queryParams.getString("mo_code"),
                            messageHelper.getColumn("dev_code"), queryParams.getString("dev_code"));
                }else {
                    errorMsg = messageHelper.getAsFormat("wms.msg.0539", queryParams.getString("mo_code"),
                            messageHelper.getColumn("dev_code"), queryParams.getString("dev_code"));
                }
            }
        }
        
        // errorMsg stays empty whenever the deciding query found a row, so only a filled message
        // throws.
        if (StringUtils.isNotBlank(errorMsg)) {
            throw new BusinessException(errorMsg);
        }
     
    }

	/**
	 * Each block tests one flag of check_type and is independent of the others. Several flags may
	 * be set at once, and blocks run top to bottom. The blocks for bits 31, 39, 45, 47, 59 and 60
	 * have no dataRow guard and work from params alone, so they run even when the device row is
	 * null.
	 */
	@Override
	public void check(DataRow params, DataRow dataRow) {
		// Flags are single powers of two from bit 9 up to bit 60, so a BigInteger holds them. For
		// example, a check_type of 1536 is 512 + 1024, which runs both the dev_stat 6 rule and the
		// dev_stat 9 rule.
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		
		// Bits 15, 37, 38, 48 and 49 are evaluated only inside this null guard.
		if(dataRow != null){
			/** 检查设备是否在工单中使用 */
			if (CoreUtils.bitIsSet(checkType, 32768L)) {
				checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 5L);

		        String sql = "select 1 from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and dev_code=:dev_code";
		        DataRow p = DataRowImpl.create();
		        p.setString("org_code", params.getString("org_code"));
		        p.setString("mo_code", params.getString("mo_code"));
		        p.setString("dev_code", dataRow.getString("dev_code"));

		        if (!masterDaoHelper.hasData(sql, p)) {
		            String moCodeName = messageHelper.getColumn("mo_code");
		            String msg = messageHelper.getAsFormat("bs.msg.2405", dataRow.getString("dev_code"), moCodeName,
		                    params.getString("mo_code"));
		            throw new BusinessException(msg);
		        }
		    
			}
			
			//检查设备是否在工单用料中（物料管理类型 1）
			if (CoreUtils.bitIsSet(checkType, 137438953472L)) {
				
				// Bit 37: the query row takes org_code and dev_code from the device. mo_code and
				// the permission flag are copied from params only when not blank, so a missing
				// mo_code is rejected by checkParams inside the helper. mg_type is [1].
				DataRow queryPrams = BsUtils.deepCopyColumnValueRow(dataRow, "org_code", "dev_code");

	            BsUtils.copyNotBlankValue(params, queryPrams, new String[] { "mo_code", "check_user_mtrl_power_for_mo_mp"});
	            List<Integer> mgTyps =  new ArrayList<Integer>();
				mgTyps.add(1);
	            queryPrams.setObject("mg_type", mgTyps); 
			
	            checkDevIsInMoMtrllocExistMgType (queryPrams, dataRow);
			}
			//检查设备是否在工单用料中（物料管理类型 3、2）
						if (CoreUtils.bitIsSet(checkType, 274877906944L)) {
							
							// Bit 38 builds the same query row as bit 37, with mg_type [3, 2] in
							// place of [1].
							DataRow queryPrams = BsUtils.deepCopyColumnValueRow(dataRow, "org_code", "dev_code");

				            BsUtils.copyNotBlankValue(params, queryPrams, new String[] { "mo_code", "check_user_mtrl_power_for_mo_mp"});
				            List<Integer> mgTyps =  new ArrayList<Integer>();
							mgTyps.add(3);
							mgTyps.add(2);
				            queryPrams.setObject("mg_type", mgTyps); 
						
				            checkDevIsInMoMtrllocExistMgType (queryPrams, dataRow);
						}
		
			if (CoreUtils.bitIsSet(checkType, 281474976710656L)) {
				String tableCode = "bs_dev_wp";
				
				// Bit 48: params are looked up in bs_dev_wp with checkData mode 1. The returned
				// row is not used, so the outcome rests on checkData alone.
				checkHelper.checkData(tableCode, params, 1L);
				
			}
			if (CoreUtils.bitIsSet(checkType, 562949953421312L)) {
				// Bit 49 takes org_code and dev_code from the device row and the other keys from
				// params.
				checkBsMnLpnLocExistsDev (params, dataRow);
			}
		}
		
		/** 检查设备产线 */
		if (CoreUtils.bitIsSet(checkType, 33554432L)) {
			// Bit 25 compares lines only when params carries a non-empty pl_code. A device whose
			// pl_code is null never equals the requested line, so it is rejected.
			if ((dataRow != null) && (params.existsAndNotEmpty("pl_code"))) {
				if (!(params.getString("pl_code").equals(dataRow.getString("pl_code")))) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2511", dataRow.getString("dev_code"),
							dataRow.getString("pl_code"), params.getString("pl_code")));
				}
			}
		}		
		/** 检查设备是否报废 */
		if (CoreUtils.bitIsSet(checkType, 512L)) {
			// Bit 9 rejects dev_stat 6, and bit 10 below rejects dev_stat 9. A row without the
			// dev_stat column passes both.
			if ((dataRow != null) && dataRow.exists("dev_stat") && (dataRow.getInt("dev_stat") == 6)) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "dev_code", "dev_stat"));
			}
		}
		/** 检查设备是否锁定 */
		if (CoreUtils.bitIsSet(checkType, 1024L)) {
			if ((dataRow != null) && dataRow.exists("dev_stat") && (dataRow.getInt("dev_stat") == 9)) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "dev_code", "dev_stat"));
			}
		}
			
		/** 检查机种是否为AGV */
		if (CoreUtils.bitIsSet(checkType, 2048L)) {
			// Bit 11 accepts only dmd_type 7. A row lacking dmd_type passes.
			if ((dataRow != null) && dataRow.exists("dmd_type") && (dataRow.getInt("dmd_type") != 7)) {
				throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
						messageHelper.get("column.agv_robot_code"), dataRow.getString("dev_code"),
						dataRow.getString("org_code")));
			}
		}
		/** 检查设备状态是否运行中、停机中 */
		if (CoreUtils.bitIsSet(checkType, 4096L)) {
			// Bit 12 allows only dev_stat 1 or 2. For example, a device at dev_stat 8 is rejected
			// here, even though bit 13 would accept it.
			if ((dataRow != null) && dataRow.exists("dev_stat")) {
				int devStat = dataRow.getInt("dev_stat");
				boolean flag = Arrays.stream(new Integer[] { 1, 2 })
						.anyMatch(item -> item == devStat);
				if (!flag) {
					throw new BusinessException(
							checkHelper.getColumnStatNotOptMsg(dataRow, "dev_code", "dev_stat"));
				}
			}

			/** 检查机种是否为模拟设备 */
			if ((dataRow != null) && dataRow.exists("is_vm_dev")) {
				// Also under bit 12: a virtual-device model (is_vm_dev = y) is rejected even when
				// its status is allowed.
				String isVmDev = dataRow.getString("is_vm_dev");
				if ("y".equals(isVmDev)) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0857",
							dataRow.getString("dev_code"), dataRow.getString("dmd_code")));
				}
			}
		}
		/** 检查设备状态必须是 停机、报警 **/
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 8192L)) {
				// Bit 13 allows only dev_stat 2 or 8. For example, 1 fails.
				if (dataRow.getInt("dev_stat")!=2&&dataRow.getInt("dev_stat")!=8) {
					throw new BusinessException(
							checkHelper.getColumnStatNotOptMsg(dataRow, "dev_code", "dev_stat"));
				}
		}
		
		/** 检查机种是否为模拟设备 */
		if (CoreUtils.bitIsSet(checkType, 16384L) && (dataRow != null)) {
			// Bit 14 applies the virtual-device test alone, without the status rule.
			if ("y".equals(dataRow.getString("is_vm_dev"))) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0857",
						dataRow.getString("dev_code"), dataRow.getString("dmd_code")));
			}
		}
			// Bit 40 runs the first two stages of checkDevIsInMoMtrllocExistMgType: the allocation
			// must exist, then the order must not be over, cancelled or in mo_stat 4. It skips the
			// material-type stage.
			if (dataRow != null && CoreUtils.bitIsSet(checkType, 1099511627776L)) {

				checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 5L);

		        String sql = "select 1 from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and dev_code=:dev_code";
		        DataRow p = DataRowImpl.create();
		        p.setString("org_code", params.getString("org_code"));
		        p.setString("mo_code", params.getString("mo_code"));
		        p.setString("dev_code", dataRow.getString("dev_code"));

		        if (!masterDaoHelper.hasData(sql, p)) {
		            String moCodeName = messageHelper.getColumn("mo_code");
		            String msg = messageHelper.getAsFormat("bs.msg.2405", dataRow.getString("dev_code"), moCodeName,
		                    params.getString("mo_code"));
		            throw new BusinessException(msg);
		        }
		        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 1L);
		        if ("y".equals(bsMoRow.getString("is_over"))) {
		            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2151", dataRow.getString("dev_code"),
		                    params.getString("mo_code")));
		        }
		        if ("y".equals(bsMoRow.getString("is_cancel"))) {
		            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2152", dataRow.getString("dev_code"),
		                    params.getString("mo_code")));
		        }
		        if (4 == bsMoRow.getInt("mo_stat")) {
		            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2153", dataRow.getString("dev_code"),
		                    params.getString("mo_code"), columnMapHelper.getColumnValueName("mo_stat",
		                            bsMoRow.getInt("mo_stat"))));
		        }

			}
			
		// MPS-检查计划工单工单所使用的设备(工单组)是否存在于产能组别结存或产能组别要求设定表中
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 16777216L)) {

			// Bit 24 works on a whole order group (mo_grp) rather than one order.
			checkHelper.checkParams(params, new String[] {
					"org_code",
					"mo_grp"
			}, 5L);
			
			// The first query counts only orders in the group that are still open: mo_stat other
			// than 4, not over, not cancelled.
			String sql = "select 1 from bs_mo_mtrlloc \n"
					+ "inner join bs_mo on bs_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo.mo_code=bs_mo_mtrlloc.mo_code \n"
					+ "where bs_mo_mtrlloc.org_code=:org_code and bs_mo.mo_grp=:mo_grp and bs_mo_mtrlloc.dev_code=:dev_code \n"
					+ "and bs_mo.mo_stat<>4 and bs_mo.is_over='n' and bs_mo.is_cancel='n'\n";			
			DataRow p = DataRowImpl.create();
			p.setString("org_code", params.getString("org_code"));
			p.setString("mo_grp", params.getString("mo_grp"));
			p.setString("dev_code", dataRow.getString("dev_code"));
		
			// Both group queries are bound with params, so :dev_code is taken from params here.
			if (!masterDaoHelper.hasData(sql, params)) {
				// Retried without status filters only to choose the message. No allocation
				// anywhere in the group gives 0850. Allocations found only on closed or cancelled
				// orders give 2154.
				sql = "select 1 from bs_mo_mtrlloc \n"
						+ "inner join bs_mo on bs_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo.mo_code=bs_mo_mtrlloc.mo_code \n"
						+ "where bs_mo_mtrlloc.org_code=:org_code and bs_mo.mo_grp=:mo_grp and bs_mo_mtrlloc.dev_code=:dev_code \n";
				if (!masterDaoHelper.hasData(sql, params)) {
					String msg = messageHelper.getAsFormat("bs.msg.0850", dataRow.getString("dev_code"), params.getString("mo_grp"));
					throw new BusinessException(msg);
				}
				String msg = messageHelper.getAsFormat("bs.msg.2154", dataRow.getString("dev_code"), params.getString("mo_grp"));
				throw new BusinessException(msg);
			}
			
			// 是否需要判断工单组下设备所用扫描的用户物料管控权限
			if ("y".equals(DataRowUtils.getStringOrDef(params, "check_user_mtrl_power_for_mo_mp", ""))) {
				checkDevIsInMoGrpMtrllocForWmsMoGrpMp(params, dataRow);
			}
		}
		
		/*检查交付生产设备*/
		if (CoreUtils.bitIsSet(checkType, 131072L)&&(dataRow != null)) {
			// Bit 17: see checkDeliveryDev; params supply org_code, mo_code and dev_code.
			checkDeliveryDev(params, dataRow);
		}
		
		/*检查设备机种是否需要绑定*/
		if (CoreUtils.bitIsSet(checkType, 262144L)&&(dataRow != null)) {
			
			// Bit 18: the SMT model row is looked up by the device's org_code and dmd_code with
			// checkData mode 9. Only an explicit is_need_bind of n is rejected; any other value
			// passes.
			DataRow smtParams = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(smtParams, dataRow, new String[]{"org_code","dmd_code"});
			
			DataRow mdSmtRow = checkHelper.checkData("bs_dev_md_smt",smtParams, 9L);
			
			if ("n".equals(mdSmtRow.getString("is_need_bind"))) {
				final String message = messageHelper.getAsFormat("smt.msg.0153", dataRow.getString("dev_code"),dataRow.getString("dmd_code"));
				throw new BusinessException(message);
			}
		}
		
		/** 检查设备是否已经在其它产线上 */
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 1048576L)) {
			// Bit 20 needs pl_code in params (checkParams mode 3).
			checkHelper.checkParams(params, "pl_code", 3L);

			String querySql = "select bs_pl_dev.org_code,bs_pl_dev.pl_code,bs_pl_dev.dev_code,bs_pl_dev.dev_seq  \n"
					+ "from bs_pl_dev "
					+ "where bs_pl_dev.org_code=:org_code and bs_pl_dev.pl_code<>:pl_code and dev_code=:dev_code";

			// Any bs_pl_dev row for this device on a line other than pl_code is enough to reject.
			// The first row found supplies the line named in the message.
			DataRow bsPlDevRow = masterDaoHelper.selectOne(querySql, params);

			if (bsPlDevRow != null) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0091", bsPlDevRow.getString("dev_code"),bsPlDevRow.getString("pl_code")));
			}
		}
		
		/** 检查机种属性 是否为机器人 */
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 2097152L)){
			
			// Bit 21 accepts dmd_type 8 or 7 only. For example, dmd_type 10 fails, and the message
			// shows its display name.
			int dmdType=dataRow.getInt("dmd_type");
			
			boolean  bool = (8 == dmdType || 7 == dmdType);
			
			if(!bool){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.1170", messageHelper.getColumn("dev_code"), dataRow.getString("dev_code") , messageHelper.getColumn("dmd_code"), dataRow.getString("dmd_code"), messageHelper.getColumn("dmd_type"),columnMapHelper.getColumnValueName("dmd_type", dmdType)));
				}
			}
			
			// Bits 19, 22, 23, 26, 27, 28 and 30 each delegate to one private helper. Those
			// helpers read their keys from params.
			if (CoreUtils.bitIsSet(checkType, 524288L) && dataRow != null) {
				//检查Tray
				checkTrayFeedingDev (params, dataRow);
			}
		
			//检查手放点料
			if (CoreUtils.bitIsSet(checkType, 4194304L) && dataRow != null) {
				checkHandPutFeedingDev (params, dataRow);
			}
			//检查传统NPMO物料上料
			if (CoreUtils.bitIsSet(checkType, 8388608L) && dataRow != null) {
				checkNpmoFeedingDev (params, dataRow);
			}
			//检查IPQC拆包的料是否在工单用料中
			if (CoreUtils.bitIsSet(checkType, 67108864L) && dataRow != null) {
				//检查IPQC拆包的料是否在工单用料中
				checkSmtMtrllocIpqcDev (params, dataRow);
			}
			//检查设备是否存在于产线设备中
			if (CoreUtils.bitIsSet(checkType, 134217728L) && dataRow != null) {
				checkSmtPgmValidateDev (params, dataRow);
			}
			
			//SMT-检查飞达是否已绑定(前提是条码设备)
			if (CoreUtils.bitIsSet(checkType, 268435456L) && dataRow != null) { 
				// SMT-检查飞达是否已绑定(前提是条码设备)
				checkSmtFeederBind (params, dataRow);
			}
			
			//SMT-检查制令组别飞达是否已绑定(前提是条码设备)
			if (CoreUtils.bitIsSet(checkType, 1073741824L) && dataRow != null) { 
				// SMT-检查制令组别飞达是否已绑定(前提是条码设备)
				checkSmtMoGrpFeederBind (params, dataRow);
			}
			
			//SMT-检查机种是否具有位置
			if (CoreUtils.bitIsSet(checkType, 536870912L)) { 
				// Bit 29: when incl_loc is present, anything other than y is rejected, including n
				// or null. A row lacking the column passes.
				if (dataRow != null && dataRow.exists("incl_loc")) {
					String inclPos=dataRow.getString("incl_loc");
					
					if(!"y".equals(inclPos)){
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.2421", dataRow.getString("dev_code"),dataRow.getString("dmd_code")));
					}
				}
			}
		
			//SMT-检查产线中是否存在设备
			if (CoreUtils.bitIsSet(checkType, 2147483648L))
			{
				// Bit 31 uses params alone. It requires org_code, dev_code and pl_code and a
				// matching bs_pl_dev row. checkSmtPgmValidateDev runs the same test with another
				// message key.
				checkHelper.checkParams(params, new String[]{"org_code","dev_code","pl_code"}, 5L);
				
				String sql="select 1 from bs_pl_dev where org_code=:org_code and pl_code=:pl_code and dev_code=:dev_code ";
			
				Boolean hasData = masterDaoHelper.hasData(sql, params);
				
				if(!hasData) 
				{
					String errMsg = messageHelper.getAsFormat("bs.msg.2422",params.getString("dev_code"),params.getString("pl_code"));
					throw new BusinessException(errMsg);
				}
				
			}
			// Bit 34 checks issued barcodes by material type, and bit 35 below checks that the
			// device is in the order's allocation.
			if (CoreUtils.bitIsSet(checkType, 17179869184L) && dataRow != null)
			{
				checkTranMtrlQd (params, dataRow);
			}
			if (CoreUtils.bitIsSet(checkType, 34359738368L) && dataRow != null)
			{
				checkWholeLpnBorrow (params, dataRow);
			}
			
			
			/** 检查首件上料是否未完成 */
			if (CoreUtils.bitIsSet(checkType, 68719476736L) && dataRow != null) {
				// Bit 36 passes only while the device still has an unscanned first-article row.
				checkDevFirstFeedingNotFinish (params, dataRow);
			}
			
			/** 检查设备是否在生产中的设备转线记录中 */
			if (CoreUtils.bitIsSet(checkType, 549755813888L)) {
				// Bit 39 has no dataRow guard; the helper reads only params.
				checkDevExistsSmtDevTfProduce (params, dataRow);
			}
			
			//检查设备是否存在于BS_DEV_MAS表中
			if (CoreUtils.bitIsSet(checkType, 2199023255552L)&&(dataRow != null)) {
				// Bit 41 is skipped entirely when wc_code is absent or empty. Otherwise the device
				// must be registered in bs_dev_mas under that wc_code.
				if(params.existsAndNotEmpty("wc_code")) {
					String sql = "select 1 from bs_dev_mas where org_code =:org_code and dev_code =:dev_code and wc_code =:wc_code";
					if(!masterDaoHelper.hasData(sql, params)) {
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.2734",params.getString("dev_code"),params.getString("wc_code")));
					}
				
				}
			}
			
			//检查设备所属工序编码是否与设备一致
			if (CoreUtils.bitIsSet(checkType, 4398046511104L)&&(dataRow != null)) {
				// Bit 42 applies only when params carries wu_code. It fails when the device has a
				// different wu_code or none at all. For example, params W1 against device W2
				// fails, and against an empty device wu_code it also fails. Params without wu_code
				// always pass.
				if(params.existsAndNotEmpty("wu_code")&&((dataRow.existsAndNotEmpty("wu_code")&&!params.getString("wu_code").equals(dataRow.getString("wu_code")))||dataRow.notExistsOrIsEmpty("wu_code"))) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2735",params.getString("dev_code"),params.getString("wu_code")));
				}
				
			}
			
			// Bits 60 and 47 run the same test against two different per-order tables. Neither
			// reads dataRow, and both skip when mo_code is missing.
			if (CoreUtils.bitIsSet(checkType, 1152921504606846976L)) {
				checkDevProgWp2 (params, dataRow);
				
			}
			if (CoreUtils.bitIsSet(checkType, 140737488355328L)) {
				checkDevProgWp(params, dataRow);
				
			}
		
		//设备机种为物流AGV车
		if(CoreUtils.bitIsSet(checkType, 8796093022208L)&&(dataRow != null)&&dataRow.exists("dmd_type")&&dataRow.getInt("dmd_type") != 10) { 
			
			// Reached only when bit 43 is set and dmd_type is present and not 10. The value is
			// read again only to render its display name.
			int dmdType = dataRow.getInt("dmd_type");
			
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.1170", messageHelper.getColumn("dev_code"), dataRow.getString("dev_code")
										, messageHelper.getColumn("dmd_code"), dataRow.getString("dmd_code")
										, messageHelper.getColumn("dmd_type"), columnMapHelper.getColumnValueName("dmd_type", dmdType)));
		}
		
		//检查设备是否在工单指定工序的用料中
		if (dataRow != null && CoreUtils.bitIsSet(checkType, 17592186044416L)){
			// Bit 44 narrows the allocation test to one process, so wp_code is required along with
			// org_code and mo_code.
			checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code" }, 5L);

	        String sql = "select 1 from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code and dev_code=:dev_code";
	        DataRow p = DataRowImpl.create();
	        p.setString("org_code", params.getString("org_code"));
	        p.setString("mo_code", params.getString("mo_code"));
	        p.setString("wp_code", params.getString("wp_code"));
	        p.setString("dev_code", dataRow.getString("dev_code"));

	        if (!masterDaoHelper.hasData(sql, p)) {
	            messageHelper.getColumn("mo_code");
	            String msg = messageHelper.getAsFormat("mas.msg.0740", dataRow.getString("dev_code"),
	                    params.getString("mo_code"), params.getString("wp_code"));
	            throw new BusinessException(msg);
	        }
		}
		
		//检查设备是否有未检验的上料记录（工单为生产中或试产时需存在生产中的设备转线记录）
		if (CoreUtils.bitIsSet(checkType, 35184372088832L)) {
			// Bit 45 has no dataRow guard and writes mo_stat, pl_code and date into the caller's
			// params. Rules further down the same call, such as bit 56, then see the order's
			// pl_code in place of any value the caller passed.
			checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "dev_code" }, 5L);
			DataRow moDb = checkHelper.checkData("bs_mo", params, 1L);
			params.setInt("mo_stat", moDb.getInt("mo_stat"));
			params.setString("pl_code", moDb.getString("pl_code"));
			StringBuilder sql = new StringBuilder();
			sql.append("select 1 from mes_mo_mtrl_ld x where x.mo_code=:mo_code and x.ld_stat=1 and x.is_ld_qc='y' \n"
					+ "  and exists (select 1 from bs_mtrl bm where x.org_code=bm.org_code and x.mtrl_code=bm.mtrl_code and bm.mg_type=1)\n"
					+ "  and (x.ld_qc_qlty not in (1,2) or x.ld_qc_qlty is null) and x.ld_date >=:date\n"
					+ "  and x.org_code=:org_code and x.dev_code=:dev_code\n");
			// For orders at mo_stat 1 or 5, the load record must also be tied to a device
			// changeover record in state 2 on the order's line that targets this order.
			if (1 == params.getInt("mo_stat") || 5 == params.getInt("mo_stat")) {
				sql.append("and exists(select 1 from smt_dev_tf x where x.org_code=:org_code \n"
						+ "and x.pl_code=:pl_code and x.dev_tf_stat=2 \n"
						+ "and x.mo_code_t=:mo_code and x.dev_code =:dev_code)");
			}
			// Only load records from the last 180 days of server time count.
			params.setObject("date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
			Boolean hasData = masterDaoHelper.hasData(sql.toString(), params);
			// Passes only when at least one qualifying record of unchecked material is found;
			// otherwise mes.msg.0776 is raised.
			BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.0776", params.getString("org_code"),
					params.getString("mo_code"), params.getString("dev_code")));
		}
		
		if (CoreUtils.bitIsSet(checkType , 70368744177664L) && dataRow != null){
			// Bit 46 rejects a model whose dev_chk_hour is 0 or negative. An absent or empty value
			// passes.
			if(dataRow.existsAndNotEmpty("dev_chk_hour") && dataRow.getInt("dev_chk_hour") <= 0){
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2464", dataRow.getString("dev_code"),dataRow.getString("dmd_code")));
			}
		}
		
		//检查设备所属机种是否一致
		if (CoreUtils.bitIsSet(checkType, 1125899906842624L) && dataRow != null)	{
			// Bits 50, 51 and 52 compare dmd_code, store_code and storeloc_code only when params
			// carries a non-empty value. A null value on the device counts as a mismatch.
			if (params.existsAndNotEmpty("dmd_code") && !params.getString("dmd_code").equals(dataRow.getString("dmd_code"))) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2481", dataRow.getString("dev_code"), dataRow.getString("dmd_code")));
			}
		}
		//检查仓库是否匹配
		if (CoreUtils.bitIsSet(checkType, 2251799813685248L) && dataRow != null) {
			if (params.existsAndNotEmpty("store_code") && !params.getString("store_code").equals(dataRow.getString("store_code"))) {
				String mdCodeMsg = checkHelper.getColumnNameAndValue(params, "store_code");
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2478", dataRow.getString("dev_code"), mdCodeMsg));
			}
		}
		//检查仓库库位是否匹配
		if (CoreUtils.bitIsSet(checkType, 4503599627370496L) && dataRow != null) {
			if (params.existsAndNotEmpty("storeloc_code") && !params.getString("storeloc_code").equals(dataRow.getString("storeloc_code"))) {
				String mdCodeMsg = checkHelper.getColumnNameAndValue(params, "storeloc_code");
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2478", dataRow.getString("dev_code"), mdCodeMsg));
			}
		}
		//检查设备是否在设备群组中是否存在(不能重复)
		if (CoreUtils.bitIsSet(checkType, 9007199254740992L) && dataRow != null) {
			// Bit 53 is a uniqueness rule: any existing group membership for this device rejects
			// it, and the message names the group that holds it.
			String sql = "select dev_group_code from pcb_dev_group_dt p where p.org_code=:org_code and p.dev_code = :dev_code ";
			DataRow drDevGroupDt = masterDaoHelper.selectOne(sql, params);
			if (drDevGroupDt != null) {
				DataRow errorDr = new DataRowImpl();
				errorDr.setString("dev_code", params.getString("dev_code"));
		        errorDr.setString("org_code", params.getString("org_code"));
		        errorDr.setString("dev_group_code", drDevGroupDt.getString("dev_group_code"));
		        throw new BusinessException(messageHelper.getAsFormat("common.record.exists.with",
	                    checkHelper.getColumnNameAndValue(errorDr, "dev_code"), checkHelper.getColumnNameAndValue(
	                            errorDr, new String[] { "org_code", "dev_group_code" })));
			}
		}
		
		//检查设备编码维护完整
		if (CoreUtils.bitIsSet(checkType, 18014398509481984L) && dataRow != null && params.existsAndNotEmpty("wp_code")) {
			// Bits 54, 55 and 56 each run only when the matching key (wp_code, dev_group_code,
			// pl_code) is in params. Each then requires a row linking the device to that key.
			String sql = "select 1 from pcb_component_type\n" +
			        "where org_code=:org_code and dev_code=:dev_code and wp_code =:wp_code";
			if (!masterDaoHelper.hasData(sql,params)) {
				String errMsg = messageHelper.getAsFormat("bs.msg.3333", checkHelper.getColumnNameAndValue(params,"dev_code"), 
						checkHelper.getColumnNameAndValue(params,new String[]{"org_code","wp_code"}));
		        throw new BusinessException(errMsg);
			}
			
		}		
		//检查设备编码维护完整
		if (CoreUtils.bitIsSet(checkType, 36028797018963968L) && dataRow != null && params.existsAndNotEmpty("dev_group_code")) {
			String sql = "select 1 from pcb_dev_group_dt\n" +
			        "where org_code = :org_code and dev_code = :dev_code and dev_group_code =:dev_group_code";
			if (!masterDaoHelper.hasData(sql,params)) {
				String errMsg = checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code","dev_group_code","dev_code"});
				throw new BusinessException(errMsg);
			}	
		}	
		
		//检查设备编码维护完整
		if (CoreUtils.bitIsSet(checkType, 72057594037927936L) && dataRow != null && params.existsAndNotEmpty("pl_code")) {
			String sql = "select 1 from bs_pl_dev \n" +
			        "where org_code =:org_code and dev_code =:dev_code and pl_code =:pl_code";
			if (!masterDaoHelper.hasData(sql,params)) {
				String errMsg = checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code","pl_code","dev_code"});
				throw new BusinessException(errMsg);
			}	
		}	
		//检查设备所属机种类型
		if (CoreUtils.bitIsSet(checkType, 144115188075855872L) && dataRow != null && dataRow.exists("dmd_type") && dataRow.getInt("dmd_type") != 11) {
			// Bit 57 rejects any present dmd_type other than 11. A row lacking dmd_type passes.
			int dmdType=dataRow.getInt("dmd_type");
					
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.1170",messageHelper.getColumn("dev_code"),dataRow.getString("dev_code"),messageHelper.getColumn("dmd_code"),dataRow.getString("dmd_code"),messageHelper.getColumn("dmd_type"),columnMapHelper.getColumnValueName("dmd_type", dmdType)));
					
		}
		
		if (CoreUtils.bitIsSet(checkType, 288230376151711744L) && (dataRow != null)) {
			
			// Bit 58 runs only when the device has clamp_force and params hold mtool_code,
			// tonnage_up and tonnage_low. The test uses exists, not non-empty.
			if ((dataRow.exists("clamp_force")) && (params.exists("mtool_code") && params.exists("tonnage_up") && params.exists("tonnage_low"))) {
				
				BigDecimal clampForce = dataRow.getNumeric("clamp_force");
				String mtoolCode = params.getString("mtool_code");
				BigDecimal tonnageUp = params.getNumeric("tonnage_up");
				BigDecimal tonnageLow = params.getNumeric("tonnage_low");
				
				// The range is inclusive at both ends. With tonnage_low 100 and tonnage_up 150,
				// clamp force 100 or 150 passes and 160 fails.
				boolean flag = NumberUtils.greaterEqual(clampForce, tonnageLow) && NumberUtils.lessEqual(clampForce, tonnageUp);
				if (!flag) {
					throw new BusinessException(messageHelper.getAsFormat("pls.msg.0009", dataRow.getString("dev_code"),
							clampForce, mtoolCode, tonnageUp, tonnageLow));
				}
			}
			
		}
		
		if (CoreUtils.bitIsSet(checkType, 576460752303423488L)) {
			// Bit 59 uses params alone and rejects a device that already has any
			// pcb_component_type row. The wp_code of the first row found goes into the message.
			String sql = "select wp_code from pcb_component_type\n" +
					"where org_code=:org_code and dev_code=:dev_code";
			DataRow wpData = masterDaoHelper.selectOne(sql, params);
			if (wpData != null) {
				DataRow errorDr = new DataRowImpl();
				errorDr.setString("dev_code", params.getString("dev_code"));
		        errorDr.setString("wp_code", wpData.getString("wp_code"));
		        throw new BusinessException(messageHelper.getAsFormat("common.record.exists.with",
	                    checkHelper.getColumnNameAndValue(errorDr, "dev_code"), checkHelper.getColumnNameAndValue(
	                            errorDr, "wp_code")));
			}
			
		}		
	}

	/**
	 * Checks that the device serves the order through bs_mo_sched_wp; checkDevProgWp does the same
	 * through bs_mo_prog_wp. Without mo_code it returns at once and nothing is checked. t gets
	 * only the keys each appended clause binds, so optional filters add both SQL text and a bound
	 * value together.
	 */
	private void checkDevProgWp2(DataRow params, DataRow dataRow) {
		if (params.notExistsOrIsEmpty("mo_code"))
			return;
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] {
				"org_code",
				"mo_code",
				"dev_code"
		});
		// Base condition: a valid device (is_valid y) in the org whose model and work unit
		// resolve. Optional wu_code and wc_code filters narrow it.
		String sql = "select 1 from bs_dev dev\n"
				+ "inner join bs_dev_md m on m.dmd_code =dev.dmd_code and dev.org_code=m.org_code \n"
				+ "join bs_wu wu on wu.wu_code=dev.wu_code and wu.org_code =dev.org_code \n"
				+ "join bs_wu_mas wm on wu.wu_code =wm.wu_code and wu.org_code =wm.org_code \n"
				+ "where  dev.org_code =:org_code \n"
				+ " and dev.is_valid ='y' ";
			if (params.existsAndNotEmpty("wu_code")) {
				sql +=" and wu.wu_code =:wu_code  ";
				t.setObject("wu_code", params.getObject("wu_code"));
			}
			if (params.existsAndNotEmpty("wc_code")) {
				sql +=" and wm.wc_code =:wc_code  ";
				t.setObject("wc_code", params.getObject("wc_code"));
			}
			// The per-order test is applied when is_mo_checkbox is absent, empty or n. Any other
			// value, such as y, leaves only the base condition, which then does not filter on
			// dev_code.
			boolean isMoCheckBox = params.notExistsOrIsEmpty("is_mo_checkbox") || "n".equals(params.getString("is_mo_checkbox"));
			if(isMoCheckBox) {
				// A schedule row counts only if it is not cancelled and its process is not wp_kind
				// 2. The exception is a device model of dmd_type 10, where wp_kind 2 also counts.
				sql +="and exists (select 1\n"
				+ "from  bs_mo_sched_wp bm \n"
				+ "join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n"
				+ "join bs_wp_mas wpm on wpm.wp_code =t.wp_code and wpm.org_code =t.org_code \n"
				+ "where   wu.org_code =bm.org_code and wu.wu_code =bm.wu_code and bm.is_cancel ='n' \n"
				+ "and (wpm.wp_kind <>2 or (wpm.wp_kind =2 and m.dmd_type =10 )) \n"
				+ " and bm.mo_code =:mo_code \n";
				if (params.existsAndNotEmpty("wp_code")) {
					sql +=" and t.wp_code =:wp_code ";
					t.setObject("wp_code", params.getObject("wp_code"));
				}
				// Closes the EXISTS and adds the dev_code filter, so both belong to the per-order
				// branch only.
				sql +=" ) and dev.dev_code =:dev_code "; 
			}
			
		Boolean b = masterDaoHelper.hasData(sql, t);
		if (b) {
			return;
		}
		throw new BusinessException(messageHelper.getAsFormat("mas.msg.2127", messageHelper.getColumn("dev_code"), params.getString("dev_code")));
	}
	/**
	 * Same as checkDevProgWp2 but against bs_mo_prog_wp. Keep the two SQL texts in step when
	 * changing either one.
	 */
	private void checkDevProgWp(DataRow params, DataRow dataRow) {
		if (params.notExistsOrIsEmpty("mo_code"))
			return;
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] {
				"org_code",
				"mo_code",
				"dev_code"
		});
		String sql = "select 1 from bs_dev dev\n"
				+ "inner join bs_dev_md m on m.dmd_code =dev.dmd_code and dev.org_code=m.org_code \n"
				+ "join bs_wu wu on wu.wu_code=dev.wu_code and wu.org_code =dev.org_code \n"
				+ "join bs_wu_mas wm on wu.wu_code =wm.wu_code and wu.org_code =wm.org_code \n"
				+ "where  dev.org_code =:org_code \n"
				+ " and dev.is_valid ='y' ";
			if (params.existsAndNotEmpty("wu_code")) {
				sql +=" and wu.wu_code =:wu_code  ";
				t.setObject("wu_code", params.getObject("wu_code"));
			}
			if (params.existsAndNotEmpty("wc_code")) {
				sql +=" and wm.wc_code =:wc_code  ";
				t.setObject("wc_code", params.getObject("wc_code"));
			}
			boolean isMoCheckBox = params.notExistsOrIsEmpty("is_mo_checkbox") || "n".equals(params.getString("is_mo_checkbox"));
			if(isMoCheckBox) {
				sql +="and exists (select 1\n"
				+ "from  bs_mo_prog_wp bm \n"
				+ "join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n"
				+ "join bs_wp_mas wpm on wpm.wp_code =t.wp_code and wpm.org_code =t.org_code \n"
				+ "where   wu.org_code =bm.org_code and wu.wu_code =bm.wu_code and bm.is_cancel ='n' \n"
				+ "and (wpm.wp_kind <>2 or (wpm.wp_kind =2 and m.dmd_type =10 )) \n"
				+ " and bm.mo_code =:mo_code \n";
				if (params.existsAndNotEmpty("wp_code")) {
					sql +=" and t.wp_code =:wp_code ";
					t.setObject("wp_code", params.getObject("wp_code"));
				}
				sql +=" ) and dev.dev_code =:dev_code "; 
			}
			
		Boolean b = masterDaoHelper.hasData(sql, t);
		if (b) {
			return;
		}
		throw new BusinessException(messageHelper.getAsFormat("mas.msg.2127", messageHelper.getColumn("dev_code"), params.getString("dev_code")));
	}
    /**
     * wms-检查设备是否与工单锁定库位中设备一致
     * @param params
     * @param dataRow
     */
    private void checkDevIsInMoGrpMtrllocForWmsMoGrpMp(DataRow params, DataRow dataRow) {

        // Group-level permission check reached from bit 24 after an open allocation was already
        // found. Only allocations of mg_type 1 materials on open orders in the group count. The
        // user is always the logged-in user from requestHelper.
        String querySql = "select 1 from bs_mo_mtrlloc x \n" + "inner join bs_mo y on y.org_code=x.org_code and y.mo_code=x.mo_code \n"
                + "inner join bs_mtrl z on z.org_code=x.org_code and z.mtrl_code=x.mtrl_code and z.mg_type=1 \n"
                + "where x.org_code=:org_code and y.mo_grp=:mo_grp and x.dev_code=:dev_code \n"
                + "and y.mo_stat<>4 and y.is_over='n' and y.is_cancel='n'\n";

        String queryMtrlRangeSql = querySql + " and exists(select 1 from bs_mtrl_user x1 \n"
                + "    where x1.org_code=x.org_code and x1.mtrl_code=x.mtrl_code \n"
                + "    and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%'\n"
                + ") \n";

        // 是否需要判断用户物料权限
        boolean needCheckMtrlPowerFlg = false;

        DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(dataRow, new String[] { "org_code" });
        checkMtrlPowerParams.setInt("auser_ctl_item", 3);
        checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());
        // When bsIsMtrlUserPower returns false, no permission control applies and the method
        // returns without querying.
        needCheckMtrlPowerFlg = bsService.bsIsMtrlUserPower(checkMtrlPowerParams);

        if (!needCheckMtrlPowerFlg) {
            return;
        }

        // The queries bind against a new row that copies params, so the added user_code and
        // user_ctl_item are kept out of the caller's params.
        DataRow queryParams = DataRowImpl.create().addAll(params);
        queryParams.setString("user_code", checkMtrlPowerParams.getString("auser_code"));
        queryParams.setString("user_ctl_item", checkMtrlPowerParams.getString("auser_ctl_item"));

        // If the user's range excludes every allocation, the base query decides the message. No
        // mg_type 1 allocation at all gives 2154; allocations hidden by the range give 1428.
        if (!masterDaoHelper.hasData(queryMtrlRangeSql, queryParams)) {
            if (!masterDaoHelper.hasData(querySql, queryParams)) {
                String msg = messageHelper.getAsFormat("bs.msg.2154", dataRow.getString("dev_code"), params.getString("mo_grp"));
                throw new BusinessException(msg);
            }

            // 工单物料用量资料违反用户物料管控权限！
            String rangMsg = columnMapHelper.getColumnValueName("user_ctl_range", 3);
            String msg = messageHelper.getAsFormat("wms.msg.1428", queryParams.getString("user_code"),
                    queryParams.getString("mo_grp"), queryParams.getString("dev_code"), rangMsg);
            throw new BusinessException(msg);
        }

    }

	/**
	 * 检查设备是否在生产中的设备转线记录中（仅工单状态为1或5时检查）<br>
	 * 
	 * @param {@link
	 *            DataRow}
	 * @param {@link
	 *            DataRow}
	 */
	private void checkDevExistsSmtDevTfProduce(DataRow params, DataRow dataRow) {

		// Needs org_code, mo_code, pl_code and dev_code. Orders at mo_stat 1 or 5 must have a
		// changeover record in state 2 for this device and line that targets this order. Orders in
		// any other status pass without that query.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "pl_code",
				"dev_code" }, 5L);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 5L);
		int moStat = bsMoRow.getInt("mo_stat");
		String sql = "select 1 from smt_dev_tf x where x.org_code=:org_code and x.pl_code=:pl_code and x.dev_tf_stat="
		+ 2 +" and x.mo_code_t =:mo_code and x.dev_code=:dev_code ";
		if (moStat == 1 || moStat == 5) {
			Boolean smtDevTfHasData = masterDaoHelper.hasData(sql, params);
			if (!smtDevTfHasData) {
				String moCode = params.getString("mo_code");
				String devCode = params.getString("dev_code");
				String errMsg = messageHelper.getAsFormat("bs.msg.2427", devCode, moCode);
				throw new BusinessException(errMsg);
			}
		}
	}

	/**
	 * 检查设备首件上料是否未完成<br>
	 * 
	 * @param {@link
	 *            DataRow}
	 * @param {@link
	 *            DataRow}
	 */
	private void checkDevFirstFeedingNotFinish(DataRow params, DataRow dataRow) {

		// Passes only while at least one mes_mo_sub_scan row of this order and device still has
		// is_prod_scan n. When every row is y, or none exist, smt.msg.0192 is raised.
		DataRow selectParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(selectParams, params,
				new String[] { "org_code", "mo_code", "dev_code" });

		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");

		String sql = " select 1 \n" + "from mes_mo_sub_scan a \n" + "where a.org_code=:org_code \n"
				+ "and a.mo_code=:mo_code \n" + "and a.is_prod_scan='n'\n"
				+ "and a.dev_code=:dev_code\n ";

		boolean hasSubScanData = masterDaoHelper.hasData(sql, selectParams);

		if (!hasSubScanData) {

			throw new BusinessException(
					messageHelper.getAsFormat("smt.msg.0192", devCode, moCode));

		}
	}

	/**
	 * 检查传统NPMO物料上料<br>
	 * 
	 * @param {@link
	 *            DataRow}
	 * @param {@link
	 *            DataRow}
	 */
	private void checkNpmoFeedingDev(DataRow params, DataRow dataRow) {

		// Three checks run in order and the first failure stops: an unscanned first-article row,
		// then an allocation with pos_type 1 or 3, then an unscanned row not yet covered by an
		// open prescan.
		DataRow selectParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(selectParams, params,
				new String[] { "org_code", "mo_code", "dev_code" });

		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");

		
		//首件扫描检查
		checkDevFirstFeedingNotFinish (params, dataRow);
		
		//工单用量扫描检查
		String sql = " select 1 \n" + "from bs_mo_mtrlloc a \n" + "where a.org_code=:org_code \n"
				+ "and a.mo_code=:mo_code \n" + "and a.dev_code =:dev_code \n" + "and a.pos_type in (1,3)\n";

		boolean hasMtrlLocData = masterDaoHelper.hasData(sql, selectParams);

		if (!hasMtrlLocData) {

			throw new BusinessException(
					messageHelper.getAsFormat("smt.msg.0411", devCode, moCode));

		}

		//调试资料扫描检查
		sql = " select 1 \n" + "from mes_mo_sub_scan a \n" + "left join smt_mo_prescan_hd b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
				+ "and a.dev_code=b.dev_code and a.sub_code=b.sub_code \n" + "and b.presl_stat=1 and b.pos_type in (1,3)\n"
				+ "where a.org_code=:org_code \n" + "and a.mo_code=:mo_code \n" + "  and b.mo_code is null\n" + "and a.is_prod_scan='n' \n"
				+ "and a.dev_code=:dev_code\n";

		// The left join with b.mo_code is null keeps only unscanned rows that have no prescan
		// header in presl_stat 1 with pos_type 1 or 3. It passes when at least one such row
		// remains.
		boolean hasPreslData = masterDaoHelper.hasData(sql, selectParams);

		if (!hasPreslData) {
			throw new BusinessException(
					messageHelper.getAsFormat("smt.msg.0412", devCode, moCode));
		}
	}
	
	
	/**
	 * Requires an allocation row of pos_type 4 for this order and device; the message shows that
	 * type's display name.
	 */
	private void checkHandPutFeedingDev(DataRow params, DataRow dataRow) {

		DataRow selectParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[] { "org_code", "mo_code", "dev_code"});

		String sql = " select 1 from bs_mo_mtrlloc a where a.org_code=:org_code and a.dev_code=:dev_code and  a.mo_code=:mo_code and a.pos_type=4 ";

		DataRow checkSqlRow = masterDaoHelper.selectOne(sql, selectParams);

		if(checkSqlRow == null){			
			final String message = messageHelper.getAsFormat("bs.msg.1013", columnMapHelper.getColumnValueName("pos_type", 4), selectParams.getString("mo_code"), selectParams.getString("dev_code"));
			throw new BusinessException(message);
		}
	}

	/**
	 * The first query separates a device with no allocation at all (2405) from one that has
	 * allocations but none of pos_type 2 (2406).
	 */
	private void checkTrayFeedingDev(DataRow params, DataRow dataRow) {

		DataRow selectParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[] { "org_code", "mo_code", "dev_code"});

		String sql = " select 1 from bs_mo_mtrlloc a where a.org_code=:org_code and a.dev_code=:dev_code and  a.mo_code=:mo_code ";

		DataRow checkSqlRow = masterDaoHelper.selectOne(sql, selectParams);
		
        if (checkSqlRow == null) {
            String moCodeName = messageHelper.getColumn("mo_code");
            String msg = messageHelper.getAsFormat("bs.msg.2405", dataRow.getString("dev_code"), moCodeName,
                    params.getString("mo_code"));
            throw new BusinessException(msg);
        }

		sql = " select 1 from bs_mo_mtrlloc a where a.org_code=:org_code and a.dev_code=:dev_code and  a.mo_code=:mo_code and a.pos_type=2 ";

		checkSqlRow = masterDaoHelper.selectOne(sql, selectParams);

		if(checkSqlRow == null){

			final String message = messageHelper.getAsFormat("bs.msg.2406", dataRow.getString("dev_code"), params.getString("mo_code")) ;
			throw new BusinessException(message);

		}

	}

	
	/**
	 * Runs in stages: scan state from the aggregate, then a pos_type 1 or 3 allocation, then
	 * rejection when every bound, non-virtual, unscanned position already has a passed
	 * confirmation.
	 */
	private void checkDeliveryDev(DataRow params, DataRow dataRow) {

		DataRow celectParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(celectParams, params, new String[] { "org_code", "mo_code", "dev_code" });

		// With no GROUP BY, min yields y only when every joined scan row is y, because n sorts
		// before y. A single n row gives n, and no rows gives null, which does not equal y.
		String sql = " select  min(e.is_prod_scan) is_prod_scan\n"
				+ " from bs_mo_mtrlloc a \n"
				+ "  inner join mes_mo_sub_scan e on a.org_code=e.org_code and a.mo_code=e.mo_code "
				+ " and a.dev_code=e.dev_code and a.sub_code=e.sub_code\n" + " where a.org_code=:org_code\n"
				+ "  and a.dev_code=:dev_code\n" + "  and a.mo_code=:mo_code\n";

		DataRow mtrllocIsCheckRow = masterDaoHelper.selectOne(sql, celectParams);

		if (mtrllocIsCheckRow == null) {

			throw new BusinessException(messageHelper.getAsFormat("common.ui.no.record"));
		}

		// 是否首件第一次上料
		if ("y".equals(mtrllocIsCheckRow.getString("is_prod_scan"))) {

			final String message = messageHelper.getAsFormat("smt.msg.0192", params.getString("dev_code"),
					params.getString("mo_code"));

			throw new BusinessException(message);
		}

		// 料表检查

		String mtrSql = "select 1 from bs_mo_mtrlloc where org_code=:org_code "
				+ "and mo_code=:mo_code  and  pos_type in (1,3) and dev_code = :dev_code\n";

		DataRow mtrRow = masterDaoHelper.selectOne(mtrSql, celectParams);

		if (mtrRow == null) {
			final String message = messageHelper.getAsFormat("smt.msg.0190", params.getString("dev_code"),
					params.getString("mo_code"));
			throw new BusinessException(message);
		}

		// 需绑定的非模拟设备料站均已扫描确认通过时不允许
		String mtrllocSql = " select a.dev_code,a.sub_code\n" + " from bs_mo_mtrlloc a \n"
				+ "  inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code\n"
				+ "  inner join bs_dev_md_smt c on b.org_code=c.org_code and b.dmd_code=c.dmd_code\n"
				+ "  inner join bs_dev_md d on b.org_code=d.org_code and b.dmd_code=d.dmd_code\n"
				+ "  inner join mes_mo_sub_scan e on a.org_code=e.org_code and a.mo_code=e.mo_code "
				+ " and a.dev_code=e.dev_code and a.sub_code=e.sub_code\n"
				+ " where a.org_code=:org_code\n" + "  and a.mo_code=:mo_code " + " and a.dev_code=:dev_code\n"
				+ "  and d.is_vm_dev='n'\n" + "  and c.is_need_bind='y'\n" + "  and a.pos_type in (1,3)\n"
				+ "  and e.is_prod_scan='n'\n";
		
		// Candidates are allocation rows of pos_type 1 or 3 on non-virtual models that need
		// binding and whose scan row is still unscanned.
		DataTable mtrllocTable = masterDaoHelper.select(mtrllocSql, celectParams);

		if (mtrllocTable.isNotEmpty()) {

			// Counts candidates that already have a mes_mo_confirmpos row with is_scan_pass y.
			// Each candidate costs one query keyed by its own dev_code and sub_code.
			int checkErr = 0;

			for (int i = 0; i < mtrllocTable.getRows().size(); i++) {

				DataRow mtrllocRow = mtrllocTable.get(i);

				String checkOkSql = "select ims_user.user_code,ims_user.user_name,x.created_date from "
						+ "mes_mo_confirmpos x  left join ims_user on ims_user.user_code = x.created_by and ims_user.org_code = x.org_code "
						+ "where x.org_code=:org_code and mo_code=:mo_code "
						+ "and x.is_scan_pass='y' and dev_code=:dev_code and sub_code=:sub_code";

				DataRow celect = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRow(celect, params, new String[] { "org_code", "mo_code" });
				celect.setString("dev_code", mtrllocRow.getString("dev_code"));
				celect.setString("sub_code", mtrllocRow.getString("sub_code"));

				DataRow conRow = masterDaoHelper.selectOne(checkOkSql, celect);

				if (conRow != null) {
					checkErr++;
				}

			}

			// Rejects only when all candidates are confirmed. For example, 3 of 3 confirmed fails
			// and 2 of 3 passes. An empty candidate table skips this part.
			if (checkErr == mtrllocTable.size()) {
				final String message = messageHelper.getAsFormat("smt.msg.0191", params.getString("dev_code"),
						params.getString("mo_code"));
				throw new BusinessException(message);
			}
		}
	}
	
	
	
	/**
	 * 检查IPQC拆包的料是否在工单用料中
	 */
	private void checkSmtMtrllocIpqcDev(DataRow params, DataRow dataRow) {

		// org_code, mo_code, dev_code and patrol_type must be present (checkDataRow mode 3).
		checkHelper.checkDataRow(params,new String[]{"org_code","mo_code","dev_code","patrol_type"}
		, 3L);

		final int patrolType = params.getInt("patrol_type");

		// patrol_type 1 looks for a tray scan of the device. Every other value looks for a
		// sub-scan row already marked is_prod_scan y.
		if(patrolType == 1){

			final String sql = " select 1 from mes_mo_tray_scan x where x.org_code=:org_code and x.mo_code=:mo_code and x.dev_code=:dev_code ";

			final DataRow row = masterDaoHelper.selectOne(sql, params);

			if(row == null){
				final String message = messageHelper.getAsFormat("smt.msg.0465", messageHelper.getColumn("dev_code"), params.getString("dev_code")) ;
				throw new BusinessException(message);
			}

		}else {

			final String sql = " select 1 from mes_mo_sub_scan x where x.org_code=:org_code and x.mo_code=:mo_code and x.dev_code=:dev_code  and x.is_prod_scan='y' ";

			final DataRow row = masterDaoHelper.selectOne(sql, params);

			if(row == null){
				final String message = messageHelper.getAsFormat("smt.msg.0464", messageHelper.getColumn("dev_code"), params.getString("dev_code")) ;
				throw new BusinessException(message);
			}
		}

	}

	/**
	 * 检查设备是否存在于产线设备中<br>
	 * 
	 * @param {@link
	 *            DataRow}
	 * @param {@link
	 *            DataRow}
	 */
	private void checkSmtPgmValidateDev(DataRow params, DataRow dataRow) {
		// Same membership test as the bit-31 block in check, raised with smt.msg.0759 instead.
		checkHelper.checkParams(params, new String[] {
				"org_code",
				"dev_code",
				"pl_code"
		}, 5L);
		
		final String orgCode = params.getString("org_code");
		final String plCode = params.getString("pl_code");
		final String devCode = params.getString("dev_code");
		
		final String sql = "select 1 from bs_pl_dev where org_code=:org_code and pl_code=:pl_code and dev_code=:dev_code ";
		final DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("pl_code", plCode);
		p.setObject("dev_code", devCode);

		final Boolean hasData = masterDaoHelper.hasData(sql, p);
		
		if (!hasData) {
			final String errMsg = messageHelper.getAsFormat("smt.msg.0759", devCode, plCode);
			throw new BusinessException(errMsg);
		}

	}
	
	/**
	 * SMT-检查飞达是否已绑定(前提是条码设备) <br>
	 * 
	 * @param {@link DataRow}
	 * @param {@link DataRow}
	 * */
	private void checkSmtFeederBind(DataRow params, DataRow dataRow) {
		// First requires a pos_type 1 or 3 allocation (smt.msg.0190). Then at least one of those
		// positions must still lack a bound barcode; when all are bound it raises smt.msg.1319.
		checkHelper.checkParams(params, new String[] {
				"org_code",
				"mo_code",
				"dev_code"
		}, 5L);
		
		final String orgCode = params.getString("org_code");
		final String moCode = params.getString("mo_code");
		final String devCode = params.getString("dev_code");
		
		String sql = "select 1 from bs_mo_mtrlloc a where a.org_code=:org_code \n "
				+ "and a.mo_code=:mo_code and a.dev_code=:dev_code and a.pos_type in (1,3) \n";
		final DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);

		Boolean hasData = masterDaoHelper.hasData(sql, p);
		
		if (!hasData) {
			final String errMsg = messageHelper.getAsFormat("smt.msg.0190", devCode, moCode);
			throw new BusinessException(errMsg);
		}
		
		// A position counts as bound when bs_mn_lpn has an is_bind y row for the same order,
		// dev_code, sub_code and pos_code. Its mn_out_date must fall in the window bound below.
		sql = "select 1 from bs_mo_mtrlloc a \n"
				+ " where a.org_code=:org_code and a.mo_code=:mo_code and a.dev_code=:dev_code and a.pos_type in (1,3) \n"
				+ " and not exists (select 1 from bs_mn_lpn x \n"
				+ " where x.org_code =:org_code and x.mn_code=:mo_code and x.is_bind='y' \n"
				+ " and a.dev_code =x.dev_code and a.sub_code =x.sub_code and a.pos_code =x.pos_code \n"
				+ " and x.mn_out_date between :date1 and :date2 \n"
				+ " )\n";
		
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		// The window runs from 180 days before server time to one day after it, with the server
		// time read once for each bound.
		p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

		boolean hasUnBindData = masterDaoHelper.hasData(sql.toString(), p);
		
		if (!hasUnBindData) {
			final String errMsg = messageHelper.getAsFormat("smt.msg.1319", devCode, moCode);
			throw new BusinessException(errMsg);
		}
	}
	
	/**
	 * SMT-检查制令组别飞达是否已绑定(前提是条码设备) <br>
	 * 
	 * @param {@link DataRow}
	 * @param {@link DataRow}
	 * */
	private void checkSmtMoGrpFeederBind(DataRow params, DataRow dataRow) {
		// Group version of checkSmtFeederBind: the allocation and binding tests span every order
		// in mo_grp.
		checkHelper.checkParams(params, new String[] {
				"org_code",
				"mo_grp",
				"dev_code"
		}, 5L);
		
		final String orgCode = params.getString("org_code");
		final String moGrp = params.getString("mo_grp");
		final String devCode = params.getString("dev_code");
		
		String sql = "select 1 from bs_mo_mtrlloc a inner join bs_mo b on b.org_code = a.org_code and a.mo_code = b.mo_code where a.org_code=:org_code \n"
				+ " and b.mo_grp=:mo_grp and a.dev_code=:dev_code and a.pos_type in (1,3) \n";
		final DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_grp", moGrp);
		p.setObject("dev_code", devCode);

		Boolean hasData = masterDaoHelper.hasData(sql, p);
		
		if (!hasData) {
			final String errMsg = messageHelper.getAsFormat("smt.msg.1017", devCode, moGrp);
			throw new BusinessException(errMsg);
		}
		
		// The barcode's mn_code is matched to each allocation's own order b.mo_code, not to one
		// fixed order.
		sql = "select 1 from bs_mo_mtrlloc a inner join bs_mo b on b.org_code = a.org_code and a.mo_code = b.mo_code \n"
				+ " where a.org_code=:org_code and b.mo_grp=:mo_grp and a.dev_code=:dev_code and a.pos_type in (1,3)\n"
				+ " and not exists (select 1 from bs_mn_lpn x \n"
				+ " where x.org_code =:org_code and x.mn_code=b.mo_code and x.is_bind='y' \n"
				+ " and a.dev_code =x.dev_code and a.sub_code =x.sub_code and a.pos_code =x.pos_code \n"
				+ " and x.mn_out_date between :date1 and :date2 \n"
				+ " )\n";
		
		p.setObject("org_code", orgCode);
		p.setObject("mo_grp", moGrp);
		p.setObject("dev_code", devCode);
		p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		
		boolean hasUnBindData = masterDaoHelper.hasData(sql.toString(), p);
		
		if (!hasUnBindData) {
			final String errMsg = messageHelper.getAsFormat("smt.msg.1018", devCode, moGrp);
			throw new BusinessException(errMsg);
		}
	}

	/**
	 * 检查设备是否存在于工单用料中
	 * @param params
	 * @param dataRow
	 */
	private void checkWholeLpnBorrow(DataRow params, DataRow dataRow) {
		// Needs org_code, mo_code and dev_code in params. It raises the same 2405 message as the
		// bit-15 rule when the device has no allocation row.
		checkHelper.checkParams(params, new String[] {
				"org_code",
				"mo_code",
				"dev_code"
		}, 5L);
		
		final String orgCode = params.getString("org_code");
		final String moCode = params.getString("mo_code");
		final String devCode = params.getString("dev_code");
		
		final String sql = "select 1 from bs_mo_mtrlloc \n where org_code=:org_code \n and mo_code=:mo_code \n and dev_code=:dev_code \n";
		final DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		
		Boolean hasData = masterDaoHelper.hasData(sql, p);
		
		if (!hasData) {
			String moCodeName = messageHelper.getColumn("mo_code");
			String errMsg = messageHelper.getAsFormat("bs.msg.2405", devCode, moCodeName, moCode);
			throw new BusinessException(errMsg);
		}
	}

	/**
	 * 检查设备是否存在指定物料管理类型、已出库的工单条码
	 * @param params
	 * @param dataRow
	 */
	private void checkTranMtrlQd(DataRow params, DataRow dataRow) {
		// mg_type_list is required along with org_code, mo_code and dev_code. It is bound as a
		// list into the IN clause.
		checkHelper.checkParams(params, new String[] {
				"org_code",
				"mo_code",
				"dev_code",
				"mg_type_list"
		}, 5L);
		
		final String orgCode = params.getString("org_code");
		final String moCode = params.getString("mo_code");
		final String devCode = params.getString("dev_code");
		final List<Integer> mgTypeList = (List<Integer>) params.getObject("mg_type_list", List.class);
		
		String wpCode = null;
		if (params.existsAndNotEmpty("wp_code")) {
			wpCode = params.getString("wp_code");
		}
		StringBuilder sql = new StringBuilder("select 1 from bs_mn_lpn x \n"
				+ " inner join bs_mtrl y on x.org_code =y.org_code and x.mtrl_code =y.mtrl_code \n"
				+ " where x.org_code =:org_code \n and x.mn_code_t =:mo_code \n");
		// The process filter is appended only when params carry wp_code. Otherwise wp_code is
		// bound as null but no clause names it.
		if (StringUtils.isNotEmpty(wpCode)) {
			sql.append(" and x.wp_code_t =:wp_code \n");
		}
		// A barcode qualifies when lpn_mp_stat is 6, lpn_out_stat is 1 and mn_out_date falls
		// between 180 days before and one day after server time.
		sql.append(" and x.dev_code =:dev_code \n"
				+ " and y.mg_type in (:mg_type_list) \n"
				+ " and x.lpn_mp_stat =6 \n"
				+ " and x.lpn_out_stat =1 \n"
				+ " and x.mn_out_date between :date1 and :date2 \n");
		
		final DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("wp_code", wpCode);
		p.setObject("mg_type_list", mgTypeList);
		p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		
		Boolean hasData = masterDaoHelper.hasData(sql.toString(), p);
		
		if (!hasData) {
			final String errMsg = messageHelper.getAsFormat("smt.msg.1335", devCode);
			throw new BusinessException(errMsg);
		}
	}
    
    
	 /**
     * 检查设备在指定分料设备的线边料位中是否存在工单条码
     * @param params
     * @param resultRow
     */
	private void checkBsMnLpnLocExistsDev(DataRow params, DataRow resultRow) {
		// mo_code and swh_dev_code come from params (checkParams mode 7), while org_code and
		// dev_code come from the device row passed as resultRow.
		checkHelper.checkParams(params, new String[] {
				"mo_code",
				"swh_dev_code"
		}, 7L);
		
		final String moCode = params.getString("mo_code");
		final String swhDevCode = params.getString("swh_dev_code");
		final String orgCode = resultRow.getString("org_code");
		final String devCode = resultRow.getString("dev_code");
		

		// Requires a barcode of this order and device, with lpn_mp_stat 1, 4 or 6, placed in an
		// online location served by swh_dev_code.
		final String sql = "select 1 from bs_mn_lpn x \n"
				+" inner join bs_mn_lpn_loc y on x.mn_inc=y.mn_inc \n"
				+" inner join bs_online_mtrlloc z on y.org_code=z.org_code and y.onlineloc_code=z.onlineloc_code \n"
				+" where x.lpn_mp_stat in (1,4,6) \n"
				+" and x.mn_out_date between :ayear_ago and :tomorrow \n"
				+" and z.swh_dev_code=:swh_dev_code \n"
				+" and x.mn_code=:mo_code \n"
				+" and x.org_code=:org_code and x.dev_code=:dev_code ";
		final DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("swh_dev_code", swhDevCode);
		p.setObject("dev_code", devCode);
		// This window reaches back 360 days, not the 180 days used by the other barcode checks,
		// and forward one day.
		p.setObject("ayear_ago", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 360));
		p.setObject("tomorrow", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		
		Boolean hasData = masterDaoHelper.hasData(sql, p);
		if (!hasData) {
			final String errMsg = messageHelper.getAsFormat("mes.msg.2643", swhDevCode, moCode, devCode);
			throw new BusinessException(errMsg);
		}
		
	}
    
    
}
