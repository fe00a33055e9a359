/*
 * Builds the bean configuration for the eam system. The constructor passes one EamBasic object and
 * a long series of BeanDto entries, each built from a single controller or model class, to the add
 * method inherited from AbstractBeanConfig. getSystemCode returns the fixed code "eam". All
 * registration happens inside the constructor, so the whole list is in place once an EamRun object
 * exists, and nothing here reads it back. Controllers come first, then models grouped by asset
 * kind and workflow step, with inline labels marking each group.
 */
package com.renvevex.ims.eam.util;

import com.renvevex.ims.eam.controller.EamBillManageController;
import com.renvevex.ims.eam.controller.EamController;
import com.renvevex.ims.eam.controller.EamDevManageController;
import com.renvevex.ims.eam.controller.EamMtoolManagerController;
import com.renvevex.ims.eam.controller.EamSpareManagerController;
import com.renvevex.ims.eam.controller.EamStoreLocManageController;
import com.renvevex.ims.eam.controller.EamTakeStockManageController;
import com.renvevex.ims.eam.controller.EamTestController;
import com.renvevex.ims.eam.model.EamAssetMaintenanceInfoQueryModel;
import com.renvevex.ims.eam.model.EamAuDmdHdModel;
import com.renvevex.ims.eam.model.EamAuMmdModel;
import com.renvevex.ims.eam.model.EamAuSmdModel;
import com.renvevex.ims.eam.model.EamAuSmdOutModel;
import com.renvevex.ims.eam.model.EamDevMaintainModel;
import com.renvevex.ims.eam.model.EamDevMtHdModel;
import com.renvevex.ims.eam.model.EamDevMtHdPcbModel;
import com.renvevex.ims.eam.model.EamDevPoModel;
import com.renvevex.ims.eam.model.EamDevSpotCheckBoardModel;
import com.renvevex.ims.eam.model.EamDevSpotCheckModel;
import com.renvevex.ims.eam.model.EamEquipmentAvgFailureTimeQueryModel;
import com.renvevex.ims.eam.model.EamEquipmentAvgFaultRepairTimeQueryModel;
import com.renvevex.ims.eam.model.EamEquipmentMaintenanceQueryModel;
import com.renvevex.ims.eam.model.EamExternalRepairModel;
import com.renvevex.ims.eam.model.EamFeederCodesModel;
import com.renvevex.ims.eam.model.EamFeederCodesWarningModel;
import com.renvevex.ims.eam.model.EamFeederMaintenanceInfoModel;
import com.renvevex.ims.eam.model.EamFeederMaintenanceModel;
import com.renvevex.ims.eam.model.EamLpnRegDevModel;
import com.renvevex.ims.eam.model.EamLpnRegMtoolModel;
import com.renvevex.ims.eam.model.EamLpnRegSpareModel;
import com.renvevex.ims.eam.model.EamMaintainSpareIdModel;
import com.renvevex.ims.eam.model.EamMnHdExtCalibModel;
import com.renvevex.ims.eam.model.EamMnHdInnerCalibModel;
import com.renvevex.ims.eam.model.EamMnHdModel;
import com.renvevex.ims.eam.model.EamMnHdReturnModel;
import com.renvevex.ims.eam.model.EamMnHdScrapModel;
import com.renvevex.ims.eam.model.EamMtoolIssueReqModel;
import com.renvevex.ims.eam.model.EamMtoolLifeBoardModel;
import com.renvevex.ims.eam.model.EamMtoolMaintainBoardModel;
import com.renvevex.ims.eam.model.EamMtoolMaintainModel;
import com.renvevex.ims.eam.model.EamMtoolMtHdModel;
import com.renvevex.ims.eam.model.EamMtoolPoModel;
import com.renvevex.ims.eam.model.EamMtoolSpotCheckModel;
import com.renvevex.ims.eam.model.EamMtoolStockQueryModel;
import com.renvevex.ims.eam.model.EamMtoolUkDtModel;
import com.renvevex.ims.eam.model.EamMtoolWarningModel;
import com.renvevex.ims.eam.model.EamRpDevModel;
import com.renvevex.ims.eam.model.EamRpMtoolModel;
import com.renvevex.ims.eam.model.EamRpSpareModel;
import com.renvevex.ims.eam.model.EamSpareIdDetailQueryModel;
import com.renvevex.ims.eam.model.EamSpareLifeBoardModel;
import com.renvevex.ims.eam.model.EamSpareMtHdModel;
import com.renvevex.ims.eam.model.EamSparePoModel;
import com.renvevex.ims.eam.model.EamSpareWarningModel;
import com.renvevex.ims.eam.model.EamSteelMeshPositionQueryModel;
import com.renvevex.ims.eam.model.EamTsHdBalanceModel;
import com.renvevex.ims.eam.model.EamTsHdModel;
import com.renvevex.ims.eam.model.EamTsSchModel;
import com.renvevex.ims.eam.model.EamUkDevPlanModel;
import com.renvevex.ims.eam.model.EamUkMtoolPlanModel;
import com.renvevex.ims.eam.model.EamUkSparePlanModel;
import com.renvevex.ims.fa.core.util.BeanDto;
import com.renvevex.ims.fa.web.util.AbstractBeanConfig;

/**
 * Extending AbstractBeanConfig supplies the add method used below and the getSystemCode method
 * overridden here. The class declares no fields of its own, so everything it contributes comes
 * from the add calls in its constructor.
 */
public class EamRun extends AbstractBeanConfig {

	@Override
	public String getSystemCode() {
		// The result is a constant literal, so every call returns the same lowercase code no
		// matter what the constructor registered.
		return "eam";
	}

	/**
	 * Each add call runs in source order during construction, and this class has no other place
	 * that adds entries. A new controller or model is registered by appending another add call
	 * inside this constructor. Deleting a line leaves that class out of what the base class
	 * receives.
	 */
	public EamRun() {
		// EamBasic is passed as a constructed object, not as a BeanDto built from a class literal.
		// That makes it the one entry here that does not follow the pattern of every later line.
		this.add(new EamBasic());
		// From here on, every entry hands BeanDto only a Class literal. Renaming or moving one of
		// these classes breaks compilation here rather than failing later at run time.
		this.add(new BeanDto(EamController.class));
		this.add(new BeanDto(EamTestController.class));

		// 基础设置
		this.add(new BeanDto(EamMtoolManagerController.class)); // 模夹的管理
		this.add(new BeanDto(EamDevManageController.class)); // 钢网的管理
		this.add(new BeanDto(EamSpareManagerController.class)); // 备件的管理
		this.add(new BeanDto(EamBillManageController.class)); // 单据的管理
		// The five basic-setting controllers are consecutive calls, so their relative order is
		// just their order in this block.
		this.add(new BeanDto(EamStoreLocManageController.class)); // 存放位置的管理
		// 库存查询 用的库存盘点
		this.add(new BeanDto(EamTakeStockManageController.class));

		// sfc扫码

		this.add(new BeanDto(EamDevMtHdModel.class)); // 钢网基本信息
		// Model registrations follow the same one-class-per-call pattern as the controllers. The
		// first blocks of three each cover the three asset variants of one step, in the order
		// their labels show.
		this.add(new BeanDto(EamMtoolMtHdModel.class)); // 模夹的基本信息
		this.add(new BeanDto(EamSpareMtHdModel.class)); // 备件基本信息

		this.add(new BeanDto(EamLpnRegMtoolModel.class)); // 模夹接收
		this.add(new BeanDto(EamLpnRegSpareModel.class)); // 备件接收
		this.add(new BeanDto(EamLpnRegDevModel.class)); // 钢网接收

		// The purchase-order models repeat the three-variant grouping of the receiving block
		// above. Their order within the block differs from that block.
		this.add(new BeanDto(EamSparePoModel.class)); // 备件接收PO
		this.add(new BeanDto(EamMtoolPoModel.class)); // 模夹接收PO
		this.add(new BeanDto(EamDevPoModel.class)); // 钢网接收PO

		this.add(new BeanDto(EamAuMmdModel.class)); // 模夹维护
		this.add(new BeanDto(EamAuSmdModel.class)); // 备件维护
		this.add(new BeanDto(EamAuDmdHdModel.class)); // 钢网维护

		this.add(new BeanDto(EamUkDevPlanModel.class)); // 钢网使用计划
		this.add(new BeanDto(EamMtoolSpotCheckModel.class)); // 模夹点检
		this.add(new BeanDto(EamMaintainSpareIdModel.class)); // 备件保养

		this.add(new BeanDto(EamUkMtoolPlanModel.class)); // 模夹使用计划
		this.add(new BeanDto(EamUkSparePlanModel.class)); // 备件使用计划

		this.add(new BeanDto(EamMtoolMaintainModel.class)); // 模夹保养
		this.add(new BeanDto(EamAuSmdOutModel.class)); // 备件维护出库

		this.add(new BeanDto(EamDevSpotCheckModel.class)); // 钢网点检

		// The issue-request model and the issue model are separate classes, each needing its own
		// add call.
		this.add(new BeanDto(EamMtoolIssueReqModel.class)); // 模夹发料申请
		this.add(new BeanDto(EamMnHdModel.class)); // 模夹发料

		this.add(new BeanDto(EamMnHdReturnModel.class)); // 钢网发料

		this.add(new BeanDto(EamDevMaintainModel.class)); // 钢网清洗第一步扫码

		this.add(new BeanDto(EamMnHdScrapModel.class)); // 模夹报废第一步扫码
		this.add(new BeanDto(EamExternalRepairModel.class)); // 钢网外维申请

		this.add(new BeanDto(EamRpSpareModel.class)); // 备件退料
		this.add(new BeanDto(EamMtoolWarningModel.class)); // 模夹寿命预警
		this.add(new BeanDto(EamSpareWarningModel.class)); // 备件寿命预警
		this.add(new BeanDto(EamRpMtoolModel.class)); // 模夹退料
		this.add(new BeanDto(EamMnHdExtCalibModel.class)); // 钢网外校

		this.add(new BeanDto(EamRpDevModel.class)); // 钢网退料

		// The board models are registered together in one block after the return and warning
		// models.
		this.add(new BeanDto(EamSpareLifeBoardModel.class)); // 备件寿命看板
		this.add(new BeanDto(EamDevSpotCheckBoardModel.class)); // 钢网点检看板
		this.add(new BeanDto(EamMtoolMaintainBoardModel.class)); // 模夹保养看板
		this.add(new BeanDto(EamMtoolLifeBoardModel.class)); // 模夹寿命看板

		this.add(new BeanDto(EamFeederMaintenanceModel.class)); // 飞达保养看板
		this.add(new BeanDto(EamFeederCodesModel.class)); // 飞达编号
		this.add(new BeanDto(EamFeederMaintenanceInfoModel.class)); // 飞达保养维护详情

		// The query models in this block are all BeanDto entries built from a class. Each is added
		// exactly once, like every other class in this constructor.
		this.add(new BeanDto(EamMtoolUkDtModel.class)); // 模夹使用履历
		this.add(new BeanDto(EamSteelMeshPositionQueryModel.class)); // 钢网位置查询
		this.add(new BeanDto(EamEquipmentMaintenanceQueryModel.class)); // 设备维护查询
		this.add(new BeanDto(EamAssetMaintenanceInfoQueryModel.class)); // 资产维护信息查询
		this.add(new BeanDto(EamEquipmentAvgFailureTimeQueryModel.class)); // 机器平均故障时间查询
		this.add(new BeanDto(EamEquipmentAvgFaultRepairTimeQueryModel.class)); // 机器平均故障修复时间查询
		this.add(new BeanDto(EamFeederCodesWarningModel.class)); // 飞达备件预警看板
		// 模夹内外校
		this.add(new BeanDto(EamMnHdInnerCalibModel.class));
		// These two query models are added directly after the calibration model, with no label
		// line of their own.
		this.add(new BeanDto(EamSpareIdDetailQueryModel.class));
		this.add(new BeanDto(EamMtoolStockQueryModel.class));

		// 测试设备故障
		this.add(new BeanDto(EamTsSchModel.class));
		this.add(new BeanDto(EamTsHdModel.class));
		// Each model in this final group is added separately, so one can be dropped without
		// touching the others.
		this.add(new BeanDto(EamTsHdBalanceModel.class)); // 送修结存看板
		// This is the last registration. Any call appended after it still runs before the
		// constructor returns, so it is still included in the configuration.
		this.add(new BeanDto(EamDevMtHdPcbModel.class));
	}

}
