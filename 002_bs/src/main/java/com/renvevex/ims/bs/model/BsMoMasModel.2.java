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
 * Data model for manufacturing order master rows. Handles the
 * before-update checks and default values, including code generation,
 * complex-MO flags, and phase and split-first quantity validation.
 */
@DataModel(value = "bs/bsMoMas", supportAtt = true)
public class BsMoMasModel extends MasterDataModel {
	@Autowired
	private BsService bsService;
	@Autowired
	BsServiceIntercept bsServiceIntercept;
	private DataRow result;
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			// A code from the BS_MO_CODE rule is generated only when the row has no work plan.
			// Otherwise the incoming mo_code is kept.
			if (event.getCurrentRow().notExistsOrIsEmpty("wplan_code")) {
				DataRow params = new DataRowImpl();
				params.setString("org_code", event.getCurrentRow().getString("org_code"));
				params.setString("dn_rule_code", "BS_MO_CODE");
				event.getCurrentRow().setString("mo_code", bsService.createCode(params));
			}
			// 流程 [接口-生产订单编号接口]
			DataRow inParams = DataRowImpl.create();
			inParams.setString("aorg_code", event.getCurrentRow().getString("org_code"));
			inParams.setString("aphase_code", event.getCurrentRow().getString("phase_code"));
			inParams.setString("amo_code", event.getCurrentRow().getString("mo_code"));
			// An empty work plan is sent as an explicit null rather than left out of the
			// parameters.
			if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
				inParams.setString("awplan_code", event.getCurrentRow().getString("wplan_code"));
			} else {
				inParams.setNull("awplan_code");
			}
			DataRow outParams = DataRowImpl.create();
			// 返参 new_mo_code 非空时替换生产订单编号
			checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetMoCodeApi(inParams, outParams));
			if (outParams.existsAndNotEmpty("new_mo_code")) {
				event.getCurrentRow().setString("mo_code", outParams.getString("new_mo_code"));
			}
		}
		
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			// Every inserted order starts with is_prochk set to "y".
			event.getCurrentRow().setString("is_prochk", "y");
			// 获取工单是否为整备工单
			if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
				DataRow wplanParams = DataRowImpl.create();
				wplanParams.setString("model_code", "bs_wplan");
				wplanParams.setLong("check_type", 1);
				wplanParams.setString("org_code", event.getCurrentRow().getString("org_code"));
				wplanParams.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
				DataRow dsWplanDt = checkHelper.checkData(wplanParams);
				if ("y".equals(dsWplanDt.getString("is_vm_wplan"))) {
					event.getCurrentRow().setString("is_complex_mo", "y");
				} else {
					event.getCurrentRow().setString("is_complex_mo", "n");
				}
			} else {
				event.getCurrentRow().setString("is_complex_mo", "n");
			}
		}
		// Called for every event, whatever the model or update type.
		checkBomVer(event);
		// 生产订单库存信息
		if (event.getModel() == getModel("bs_mn_store")) {
			DataRow dataRow = event.getParentRow();
			if("insert".equals(event.getUpdateType())) {
				// Child rows take mo_code from the parent, new value or else old. Insert fills
				// mn_code, while update and delete record it as old_mn_code.
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				event.getCurrentRow().setString("mn_code",moCode);
			}
			if("update".equals(event.getUpdateType())) {
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				event.getCurrentRow().setString("old_mn_code",moCode);
			}
			if ("delete".equals(event.getUpdateType())) {
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				event.getCurrentRow().setString("old_mn_code",moCode);
			}
		}
		// 生产订单物料
		if (event.getModel() == getModel("bs_mn_mtrl")) {
			DataRow dataRow = event.getParentRow();
			if("insert".equals(event.getUpdateType())) {
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				event.getCurrentRow().setString("mn_code",moCode);
			}
			if("update".equals(event.getUpdateType())) {
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				String orgCode = DataRowUtils.getStringOrOld(dataRow,"org_code");
				event.getCurrentRow().setString("old_mn_code",moCode);
				// 修改了留位日时，检查生产订单是否允许修改
				if (event.getCurrentRow().existsAndNotEmpty("fl_day")) {
					DataRow checkParam = DataRowImpl.create();
					checkParam.setString("org_code",orgCode);
					checkParam.setString("mo_code",moCode);
					bsService.checkMoForChangeFlDay(checkParam);
				}
			}
			if ("delete".equals(event.getUpdateType())) {
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				event.getCurrentRow().setString("old_mn_code",moCode);
			}
		}
		// 生产订单工序
		if (event.getModel() == getModel("bs_mn_opts")) {
			// Unlike stores and materials, operation rows set mn_code on insert, update and delete
			// alike. Other update types leave it untouched.
			boolean jude = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())
					|| "delete".equals(event.getUpdateType());
			DataRow dataRow = event.getParentRow();
			if(jude) {
				String moCode = DataRowUtils.getStringOrOld(dataRow,"mo_code");
				event.getCurrentRow().setString("mn_code",moCode);
			}
		}
		
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			// 若生产工单是资源类型，后端自动塞入期望开工日/完工日
			if (1 == event.getCurrentRow().getInt("cal_res_type")) {
				// 开工时间为空/开工日期如果小于当前日期
				if (DateTimeUtils.lessEqual(event.getCurrentRow().getDate("init_pbdate"), masterDaoHelper.getServerDateTime())) {
					// 计算期望完工日
					Params getPeDateParam = new Params();
					getPeDateParam.setString("org_code", event.getCurrentRow().getString("org_code"));
					getPeDateParam.setString("pt_code", event.getCurrentRow().getString("pt_code"));
					if (event.getCurrentRow().existsAndNotEmpty("pl_code")) {
						getPeDateParam.setString("pl_code", event.getCurrentRow().getString("pl_code"));
					}
					getPeDateParam.setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
					getPeDateParam.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
					getPeDateParam.setNumeric("std_cy", event.getCurrentRow().getNumeric("std_cy"));
					DataRow result = getPeDateForMo(getPeDateParam);
					event.getCurrentRow().setDate("init_pedate", result.getDate("init_pedate"));
					event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
				}
			} else {
				// 比较开工日期是不是小于当前日期
				if (event.getCurrentRow().existsAndNotNull("init_pbdate")) {
					// 手输日期，此处将期望生产开工日期置为当前日期后3分钟
					event.getCurrentRow().setDate("init_pbdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
					checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pbdate", 16389L, masterDaoHelper.getServerDateTime());
				}
			}
			if (event.getCurrentRow().existsAndNotNull("init_pedate")) {
				// This runs after init_pbdate may have been rewritten above, so the end date is
				// checked against the final start date.
				checkHelper.checkDateDataRow(event.getCurrentRow(), "init_pedate", 4101L, event.getCurrentRow().getDate("init_pbdate"));
			}

			// 查出复合工序标识和其对应第一BOM侧
			String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code");
			// Current value or, failing that, old value, so the lookup still has keys when a
			// column was not sent.
			String phaseCode = DataRowUtils.getStringOrOld(event.getCurrentRow(),"phase_code");
			DataRow phasParams = DataRowImpl.create();
			phasParams.setString("model_code", "bs_phase");
			phasParams.setLong("check_type", 1);
			phasParams.setString("org_code", orgCode);
			phasParams.setString("phase_code", phaseCode);
			DataRow phaseRow = checkHelper.checkData(phasParams);
			// Only phase_type 2 counts as a composite phase. It gets the p_qty check, and every
			// other type has first_bom_side forced to 0.
			int phaseType = phaseRow.getInt("phase_type");

			// 判断是否为复合工序
			if (2 == phaseType) {
				checkHelper.checkNumberDataRow(event.getCurrentRow(), "p_qty", 33280L);
			}

			// 如果是单侧工序,第一bom侧必须为无侧别
			if (2 != phaseType) {
				event.getCurrentRow().setInt("first_bom_side", 0);
			}
			// 这三个值至少有一个不为零
			// 如果是数量限制类型，生产订单的标准数量为必填
			if (1 == event.getCurrentRow().getInt("pspl_fst_type") || 2 == event.getCurrentRow().getInt("pspl_fst_type")) {
				// Split types 1 and 2 need at least one of quantity, rate or times above zero. All
				// three at zero or below rejects the row with bs.msg.3036, naming the type.
				boolean leZeroForPsplFstPqty = NumberUtils.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_pqty"),BigDecimal.ZERO);
				boolean leZeroForPsplFstRate = NumberUtils.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_rate"),BigDecimal.ZERO);
				boolean leZeroForPsplFstTimes = NumberUtils.lessEqual(event.getCurrentRow().getNumeric("pspl_fst_times"),BigDecimal.ZERO);
				if (leZeroForPsplFstPqty&&leZeroForPsplFstRate&&leZeroForPsplFstTimes) {
					String psplFstTypeName = columnMapHelper.getColumnValueName("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.3036", new Object[] {psplFstTypeName}));
				}
			}
		}

		if (event.getModel() == this && "update".equals(event.getUpdateType())) {
			// 如果修改了分批并且是数量限制类型，增加修改后生产订单的标准数量为必填的判断
			if (event.getCurrentRow().existsAndNotEmpty("pspl_fst_type")) {
				if (1 == event.getCurrentRow().getInt("pspl_fst_type") || 2 == event.getCurrentRow().getInt("pspl_fst_type")) {
					boolean leZeroForPsplFstPqty = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"pspl_fst_pqty"),BigDecimal.ZERO);
					boolean leZeroForPsplFstRate = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"pspl_fst_rate"),BigDecimal.ZERO);
					boolean leZeroForPsplFstTimes = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"pspl_fst_times"),BigDecimal.ZERO);
					if (leZeroForPsplFstPqty&&leZeroForPsplFstRate&&leZeroForPsplFstTimes) {
						String psplFstTypeName = columnMapHelper.getColumnValueName("pspl_fst_type", event.getCurrentRow().getInt("pspl_fst_type"));
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.3036", new Object[] {psplFstTypeName}));
					}
				}
			} else{
				// 如果没修改分批但是其标准数量被修改
				boolean needJudge = event.getCurrentRow().existsAndNotEmpty("pspl_fst_pqty") || event.getCurrentRow().existsAndNotEmpty("pspl_fst_rate") || event.getCurrentRow().existsAndNotEmpty("pspl_fst_times");
				if (needJudge) {
					DataRow moParam = DataRowImpl.create();
					moParam.setString("model_code", "bs_mo");
					moParam.setLong("check_type", 1);
					moParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"org_code"));
					moParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(),"mo_code"));
					// The stored order row supplies pspl_fst_type because the update row does not
					// carry an unchanged type.
					DataRow moRow = checkHelper.checkData(moParam);
					int psplFstType = moRow.getInt("pspl_fst_type");
					if (1 == psplFstType || 2 == psplFstType) {
						boolean leZeroForPsplFstPqty = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"pspl_fst_pqty"),BigDecimal.ZERO);
						boolean leZeroForPsplFstRate = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"pspl_fst_rate"),BigDecimal.ZERO);
						boolean leZeroForPsplFstTimes = NumberUtils.lessEqual(DataRowUtils.getNumericOrOld(event.getCurrentRow(),"pspl_fst_times"),BigDecimal.ZERO);
						if (leZeroForPsplFstPqty&&leZeroForPsplFstRate&&leZeroForPsplFstTimes) {
							String psplFstTypeName = columnMapHelper.getColumnValueName("pspl_fst_type", psplFstType);
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.3036", new Object[] {psplFstTypeName}));
						}
					}
				}
			}
		}
	}

}
