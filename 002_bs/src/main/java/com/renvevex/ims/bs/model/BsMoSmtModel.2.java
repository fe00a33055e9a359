package com.renvevex.ims.bs.model;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Data model for bs/bsMoSmt. beforeUpdateRow handles inserts and updates of its own rows, and
 * fills order codes into child rows of bs_mn_store, bs_mn_mtrl and bs_mn_opts.
 */
@DataModel(value = "bs/bsMoSmt", supportAtt = true)
public class BsMoSmtModel extends MasterDataModel{

	@Autowired
	private BsService bsService;
	@Autowired
	BsServiceIntercept bsServiceIntercept;

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event){
		//如果是自己的数据。
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			// A code from the BS_MO_CODE rule is generated only when no wplan_code is given. In
			// either case the custom interface below may still replace mo_code.
			if (event.getCurrentRow().notExistsOrIsEmpty("wplan_code")) {
				DataRow params = new DataRowImpl();
				params.setString("org_code", event.getCurrentRow().getString("org_code"));
				params.setString("dn_rule_code", "BS_MO_CODE");
				event.getCurrentRow().setString("mo_code", bsService.createCode(params));
			}

			DataRow inParams = DataRowImpl.create();
			inParams.setString("aorg_code",event.getCurrentRow().getString("org_code"));
			inParams.setString("aphase_code",event.getCurrentRow().getString("phase_code"));
			inParams.setString("amo_code",event.getCurrentRow().getString("mo_code"));
			if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
				inParams.setString("awplan_code", event.getCurrentRow().getString("wplan_code"));
			} else {
				// The key is set to null rather than left out, so the interface always gets all
				// four inputs.
				inParams.setNull("awplan_code");
			}
			DataRow outParams = DataRowImpl.create();
			//代码编码的编码接口。
			checkHelper.checkCustomInterfaceCall(()->bsServiceIntercept.bsGetMoCodeApi(inParams,outParams));

			// A non-empty new_mo_code from the custom interface overrides any mo_code set above.
			if (outParams.existsAndNotEmpty("new_mo_code")) {
				event.getCurrentRow().setString("mo_code",outParams.getString("new_mo_code"));
			}
		}

		if (event.getModel() == this &&"insert".equals(event.getUpdateType())) {
			if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
				DataRow wplanParams = DataRowImpl.create();
				wplanParams.setString("model_code", "bs_wplan");
				wplanParams.setLong("check_type",1L);
				wplanParams.setString("org_code",event.getCurrentRow().getString("org_code"));
				wplanParams.setString("wplan_code",event.getCurrentRow().getString("wplan_code"));
				DataRow dsWplanDt = checkHelper.checkData(wplanParams);
				// An order is complex only when its work plan has is_vm_wplan = y. An order with
				// no work plan is never complex.
				if ("y".equals(dsWplanDt.getString("is_vm_wplan"))) {
					event.getCurrentRow().setString("is_complex_mo","y");
				} else {
					event.getCurrentRow().setString("is_complex_mo","n");
				}
			} else {
				event.getCurrentRow().setString("is_complex_mo","n");
			}
			
			String bsPlSmtSql = "select smt_mtrlloc_src \n";
			bsPlSmtSql += "from bs_pl_smt \n";
			bsPlSmtSql += "where org_code = :org_code \n";
			bsPlSmtSql += "and pl_code = :pl_code ";
			
			DataRow bsPlSmtParam = DataRowImpl.create();
			bsPlSmtParam.setString("org_code", event.getCurrentRow().getString("org_code"));
			bsPlSmtParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
			DataRow bsPlSmtRow = masterDaoHelper.selectOne(bsPlSmtSql, bsPlSmtParam);
			
			String isProchk = "n";
			// With no bs_pl_smt row for this line, isProchk stays n.
			if (bsPlSmtRow != null && 1 == bsPlSmtRow.getInt("smt_mtrlloc_src")) {//来源排产
				isProchk = "y";
        	}

			// include_pos 0 forces is_prochk to y. The line setting alone decides isProchk, and
			// with it whether prochk_by and prochk_date are filled below.
			if (0 == event.getCurrentRow().getInt("include_pos")) {
				event.getCurrentRow().setString("is_prochk", "y");
			} else {
				event.getCurrentRow().setString("is_prochk", isProchk);
        	}
			if ("y".equals(isProchk)) {
				event.getCurrentRow().setString("prochk_by", requestHelper.getUser().getUserCode());
				event.getCurrentRow().setDate("prochk_date", masterDaoHelper.getServerDateTime());
			}
		}

		// Runs for every event, whatever the model or update type.
		checkBomVer(event);

		if (event.getModel() == getModel("bs_mn_store")) {
			DataRow dataRow = event.getParentRow();
			String moCode = null;

			// On insert the child gets the parent's mo_code as mn_code. On update and delete it
			// goes to old_mn_code instead.
			if ("insert".equals(event.getUpdateType())) {
				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("mn_code", moCode);
			}
			if ("update".equals(event.getUpdateType())) {
				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("old_mn_code", moCode);
			}
			if ("delete".equals(event.getUpdateType())) {
				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("old_mn_code", moCode);
			}
		}

		if (event.getModel() == getModel("bs_mn_mtrl")) {
			DataRow dataRow = event.getParentRow();
			String moCode = null;
			String orgCode = null;

			if ("insert".equals(event.getUpdateType())) {
				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
				event.getCurrentRow().setString("mn_code", moCode);
				event.getCurrentRow().setString("org_code", orgCode);
			}
			if ("update".equals(event.getUpdateType())) {
				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
				event.getCurrentRow().setString("old_mn_code", moCode);

				// Changing fl_day on a material row first checks, through the service, whether the
				// parent order allows the change.
				if (event.getCurrentRow().existsAndNotEmpty("fl_day")) {
					DataRow checkParam = DataRowImpl.create();
					checkParam.setString("org_code", orgCode);
					checkParam.setString("mo_code", moCode);
					bsService.checkMoForChangeFlDay(checkParam);
				}
			}
			if ("delete".equals(event.getUpdateType())) {
				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("old_mn_code", moCode);
			}
		}

		if (event.getModel() == getModel("bs_mn_opts")) {
			boolean jude = "insert".equals(event.getUpdateType())
					|| "update".equals(event.getUpdateType())
					|| "delete".equals(event.getUpdateType());
			DataRow dataRow = event.getParentRow();

			// Unlike the store and material rows, option rows get mn_code on insert, update and
			// delete alike.
			if (jude) {
				String moCode = null;

				moCode = DataRowUtils.getStringOrOld(dataRow, "mo_code");
				event.getCurrentRow().setString("mn_code", moCode);
			}
		}

		if (event.getModel() == getModel("bs_mn_mtrl")) {
			if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
				event.getCurrentRow();
			}
		}

		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			// When cal_res_type is 1 and the start is not in the future, the start moves to server
			// time plus 3 minutes. The end is then recomputed from that start, p_qty and std_cy.
			// For example, at 10:00 the start becomes 10:03.
			if (1 == event.getCurrentRow().getInt("cal_res_type")) {
				// 开始时间不晚于当前时间时，直接给默认开始时间
				if (DateTimeUtils.lessEqual(event.getCurrentRow().getDate("init_pbdate"),
						masterDaoHelper.getServerDateTime())) {

					Params getPeDateParam = new Params();
					getPeDateParam.setString("org_code", event.getCurrentRow().getString("org_code"));
		            getPeDateParam.setString("pt_code", event.getCurrentRow().getString("pt_code"));
		            // pl_code is passed only when present, so an order without a line is still
		            // computed.
		            if (event.getCurrentRow().existsAndNotEmpty("pl_code")) {
						getPeDateParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
					}
					// 当前时间加停留时间计算最早的开始时间
		            getPeDateParam.setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
		            getPeDateParam.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
		            getPeDateParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
		            
		            DataRow result = getPeDateForMo(getPeDateParam);
					event.getCurrentRow().setDate("init_pedate", result.getDate("init_pedate"));
					event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
				}
			} else {
				// For other cal_res_type values, a given start is always replaced by server time
				// plus 3 minutes, then checked against server time.
				if (event.getCurrentRow().existsAndNotNull("init_pbdate")) {
					event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
					checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pbdate", 16389L,
                    		masterDaoHelper.getServerDateTime());
				}
			}
			
            // Checked against init_pbdate after any change above, so this must stay after the
            // start adjustments.
            if (event.getCurrentRow().existsAndNotNull("init_pedate")) {
				checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pedate", 4101L,
                		event.getCurrentRow().getDate("init_pbdate"));
			}

			String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code");
			String phaseCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code");

			//阶段类型不为2时，工单首面置为0
			DataRow phasParams = DataRowImpl.create();
			phasParams.setString("model_code","bs_phase");
			phasParams.setLong("check_type",1L);
			phasParams.setString("org_code",orgCode);
			phasParams.setString("phase_code",phaseCode);
			DataRow phaseRow = checkHelper.checkData(phasParams);
			int phaseType = phaseRow.getInt("phase_type");

			// first_bom_side is kept only for phase type 2. Every other phase type resets it to 0.
			if (2 != phaseType) {
				event.getCurrentRow().setInt("first_bom_side",0);
			}

			//成套首件数量/成套首件匹配比率/成套首件轮询次数三选一必填
			if (1 == event.getCurrentRow().getInt("pspl_fst_type")
			|| 2 == event.getCurrentRow().getInt("pspl_fst_type")) {
				// For pspl_fst_type 1 or 2, at least one of pspl_fst_pqty, pspl_fst_rate and
				// pspl_fst_times must be above 0. If none is, the insert fails with bs.msg.3036,
				// naming the type.
				boolean leZeroForPsplFstPqty = NumberUtils
						.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_pqty"), BigDecimal.ZERO);
				boolean leZeroForPsplFstRate = NumberUtils
						.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_rate"), BigDecimal.ZERO);
				boolean leZeroForPsplFstTimes = NumberUtils
						.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_times"), BigDecimal.ZERO);
				if (leZeroForPsplFstPqty && leZeroForPsplFstRate && leZeroForPsplFstTimes) {
					String psplFstTypeName = columnMapHelper.getColumnValueName("pspl_fst_type",
							event.getCurrentRow().getInt("pspl_fst_type"));
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.3036",
							new Object[] { psplFstTypeName }));
				}
			}
		}

		if (event.getModel() == this && "update".equals(event.getUpdateType())) {
            // The type is being changed. Each of the three values is taken from the new value, or
            // the stored one if unchanged.
            if (event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
            	if (1 == event.getCurrentRow().getInt("pspl_fst_type")
            			|| 2 == event.getCurrentRow().getInt("pspl_fst_type")) {
                	boolean leZeroForPsplFstPqty = NumberUtils
            				.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_pqty"), BigDecimal.ZERO);
            		boolean leZeroForPsplFstRate = NumberUtils
            				.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_rate"), BigDecimal.ZERO);
            		boolean leZeroForPsplFstTimes = NumberUtils
            				.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(), "pspl_fst_times"), BigDecimal.ZERO);
            		if (leZeroForPsplFstPqty && leZeroForPsplFstRate && leZeroForPsplFstTimes) {
            			String psplFstTypeName = columnMapHelper.getColumnValueName("pspl_fst_type",
            					event.getCurrentRow().getInt("pspl_fst_type"));
            			throw new BusinessException(messageHelper.getAsFormat("bs.msg.3036",
            					new Object[] { psplFstTypeName }));
					}
				}
			} else {
            	// The type is unchanged but one of the three values is edited. The stored order's
            	// type is read to decide whether the rule applies. For example, with stored type 1
            	// and rate and times at 0, setting pspl_fst_pqty to 0 is rejected.
            	boolean needJudge = event.getCurrentRow().existsAndNotEmpty("pspl_fst_pqty")
						|| event.getCurrentRow().existsAndNotEmpty("pspl_fst_rate")
						|| event.getCurrentRow().existsAndNotEmpty("pspl_fst_times");
            	if (needJudge) {
					DataRow moParam = DataRowImpl.create();
					moParam.setString("model_code", "bs_mo");
					moParam.setLong("check_type", 1L);
					moParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					moParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					DataRow moRow = checkHelper.checkData(moParam);
					int psplFstType = moRow.getInt("pspl_fst_type");
					if (1 == psplFstType
							|| 2 == psplFstType) {
						boolean leZeroForPsplFstPqty = NumberUtils
								.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),
										"pspl_fst_pqty"), BigDecimal.ZERO);
						boolean leZeroForPsplFstRate = NumberUtils
								.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),
										"pspl_fst_rate"), BigDecimal.ZERO);
						boolean leZeroForPsplFstTimes = NumberUtils
								.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),
										"pspl_fst_times"), BigDecimal.ZERO);
						if (leZeroForPsplFstPqty && leZeroForPsplFstRate && leZeroForPsplFstTimes) {
							String psplFstTypeName = columnMapHelper
									.getColumnValueName("pspl_fst_type", psplFstType);
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.3036",
									new Object[] { psplFstTypeName }));
						}
					}
				}
			}
        }
	}
}
