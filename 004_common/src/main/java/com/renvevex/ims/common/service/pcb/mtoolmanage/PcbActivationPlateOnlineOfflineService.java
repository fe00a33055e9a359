/*
 * Validates and records an activation plate going onto a PCB device (online) or coming off one
 * (offline); each direction has a check method and a save method. The check methods write into the
 * caller's params row: mtool_code and ds_mtool, plus dev_code and dev_name when going offline. The
 * save methods require ds_mtool in params, which is the tool row the checks put there. The plate
 * checks and the online save branch on grantHelper.enableEam(). When EAM is enabled they hand off
 * to EamMtoolCommonService with template type 8; otherwise they read and update bs_mtool directly.
 */
package com.renvevex.ims.common.service.pcb.mtoolmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolCommonService;
import com.renvevex.ims.common.service.pcb.PcbMtoolCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 业务服务
 */
public class PcbActivationPlateOnlineOfflineService extends BaseService {
	
	/**
	 * Used by the non-EAM online check for the times-and-days check, and by the non-EAM online
	 * save to write the log.
	 */
	@Autowired
	private BsService bsService;
	
	@Autowired
	private EamMtoolCommonService eamMtoolCommonService;
	
	/**
	 * Turns loc_stat and mmd_type codes into display names for the error messages.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	/**
	 * Holds the PCB common tool service; only saveActivationPlateOffline uses it, through its
	 * pcbSaveMtoolOffline method.
	 */
	@Autowired
	private PcbMtoolCommonService pcbSaveMtoolOffline;
	

	/**
	 * 脱附单-脱附校验设备代码(PCB)
	 * 
	 * @param 	params				输入参数集
	 * 		 org_code				[String]（url）公司代码//not null//exist[ims_org.org_code]
	 * 		 dev_code				[String]（json）设备代码//not null//exist[bs_dev.dev_code]
	 */
	public void checkDevCodeForOnline(DataRow params) {
		// The codes are read before the required-field check because the messages below use them.
		// The device must exist in bs_dev and must also have a bs_dev_pcb row, which is looked up
		// with 0L and tested for null just after.
		String orgCode = params.getString("org_code");
		String devCode = params.getString("dev_code");
		// 检查必填项
		checkHelper.checkParams(params, new String[] { "org_code", "dev_code" }, 3L);
		// 检查公司代码是否存在
		checkHelper.checkData("ims_org", params, 9L);
		// 检查普通设备是否存在
		DataRow bsDev = checkHelper.checkData("bs_dev", params, 9L);
		// PCB设备扩展信息
		DataRow bsDevPcb = checkHelper.checkData("bs_dev_pcb", params, 0L);
		// 1.检查设备挂起（PCB设备扩展信息不存在或PCB设备扩展信息挂起为true时提示：公司代码：{0}下请检查设备代码：{1}）
		if (bsDevPcb == null) {
			throw new BusinessException(messageHelper
					.getAsFormat("pcb.msg.0501", new Object[] { orgCode, devCode }));
		}
		// Only the exact lowercase "y" counts as held, so any other value, including null, lets
		// the device pass.
		String isHold = bsDevPcb.getString("is_hold");
		if ("y".equals(isHold)) {
			throw new BusinessException(messageHelper
					.getAsFormat("pcb.msg.0502", new Object[] { orgCode, devCode }));
		}
		// 设备名称
		BsUtils.existAndAddNewParams(bsDev, new String[] {"dev_name"}, params);
	}
	
	/**
	 * 脱附单-脱附校验激活板(PCB)
	 * 
	 * @param 	params					输入参数集
	 * 		 org_code					[String]（url）公司代码//not null//exist[ims_org.org_code]
	 * 		 activation_plate_code		[String]（json）激活板代码//not null//exist[bs_mtool.mtool_code]
	 */
	public void checkActivationPlateForOnline(DataRow params) {
		// The plate code is copied to mtool_code because the bs_mtool lookup below receives params
		// itself, not a separate key row.
		String orgCode = params.getString("org_code");
		String activationPlateCode = params.getString("activation_plate_code");
		// 检查必填项
		checkHelper.checkParams(params, new String[] { "org_code", "activation_plate_code" }, 3L);
		//1.工具模板代码（bs_mtool.mtool_code）<==工装代码（url）
		params.setString("mtool_code", activationPlateCode);
		//2.获取公司扩展信息授权-启用eam
		boolean enableEam = grantHelper.enableEam();
		if (enableEam) {
			// (2).调用Eam公共服务的方法：校验工装信息(1).info
			DataRow p = DataRowImpl.create();
			p.setString("aorg_code", orgCode);
			p.setString("amtool_code", activationPlateCode);
			// The online check sends "y" here, while the offline check sends "n". Type 8 is the
			// same template type that the non-EAM branch enforces.
			p.setString("check_loc_stat", "y");
			p.setInt("ammd_type", 8);
			//（2）执行(2).info
			DataRow resultRow = eamMtoolCommonService.eamCheckMtoolForOnline(p);
			// Only the dsmtool entry of the EAM result is kept, and it becomes the ds_mtool that
			// the save methods require.
			params.setObject("ds_mtool", resultRow.getObject("dsmtool"));
		} else { // 未启用eam
			// On the non-EAM path the tool must have loc_stat 1, a type-8 template in bs_mtool_md,
			// a blank dev_code and no eam_mtool_online row, and it must then pass the
			// times-and-days check. For example, a plate with loc_stat 2 fails the first
			// assertion; the message shows the plate column, its code, the loc_stat column and the
			// name columnMapHelper gives for 2.
			DataRow bsMtool = checkHelper.checkData("bs_mtool", params, 521L);
			params.setObject("ds_mtool", bsMtool);
			//1.检查工装信息-在库
			// 位置状态（loc_stat）<>1，提示：{0} [{1}] [{2}] 状态不是允许操作的状态
			// - {0}：xx列名
			// - {1}：xx值
			// - {2}：状态名称转换
			BusinessAssertion.isTrue(1 == bsMtool.getInt("loc_stat"), 
					messageHelper.getAsFormat("common.column.stat.not.opt", 
							new Object[] { messageHelper.getColumn("activation_plate_code"), activationPlateCode, 
											messageHelper.getColumn("loc_stat"), 
											columnMapHelper.getColumnValueName("loc_stat", bsMtool.getInt("loc_stat")) }));
			//2.查询工装模板信息（是否存在）是
			DataRow bsMtoolMd = checkHelper.checkData("bs_mtool_md", bsMtool, 1L);
			//3.检查模板类型是否为激活板8
			int mmdType = bsMtoolMd.getInt("mmd_type");
			// A template of type 7, for instance, is rejected here, and the message shows its
			// mmd_code and the display name of type 7.
			if (8 != mmdType) {
				throw new BusinessException(messageHelper
						.getAsFormat("pcb.msg.0504", new Object[] { messageHelper.getColumn("activation_plate_code"), activationPlateCode,
								bsMtoolMd.getString("mmd_code"), columnMapHelper.getColumnValueName("mmd_type", mmdType) }));
			}
			//4.检查设备为空
			String devCode = bsMtool.getString("dev_code");
			BusinessAssertion.isBlank(devCode, 
					messageHelper.getAsFormat("pcb.msg.0503", new Object[] { messageHelper.getColumn("activation_plate_code"), activationPlateCode, devCode }));
			//5.检查在线设备（eam_mtool_online）为空
			DataRow eamMtoolOnline = checkHelper.checkData("eam_mtool_online", bsMtool, 0L);
			// This lookup is keyed by the tool row, so any online record for the tool blocks it;
			// the message names the device the record points to.
			if (eamMtoolOnline != null) {
				throw new BusinessException(messageHelper
						.getAsFormat("pcb.msg.0503", new Object[] { activationPlateCode, eamMtoolOnline.getString("dev_code") }));
			}
			//6.调用公共服务：校验工装时间、工装次数、工装天数
			DataRow onlineCheckParams =DataRowImpl.create();
			// The tool row, its template and type 8 are passed together. The call's return value
			// is not used, so only an exception from it can stop the check.
			onlineCheckParams.setObject("aorg_code", orgCode);
			onlineCheckParams.setObject("dsMtool", bsMtool);
			onlineCheckParams.setObject("dsMmd", bsMtoolMd);
			onlineCheckParams.setObject("ammd_type", 8);
			// 调用服务
			bsService.bsCheckMtoolTimesAndDays(onlineCheckParams);
		}
	}
	
	/**
	 * 脱附单-保存激活板（PCB）
	 * 
	 * @param 	params					输入参数集
	 * 		 org_code					[String]（url）公司代码
	 * 		 dev_code					[String]（json）设备代码
	 * 		 activation_plate_code		[String]（json）激活板代码
	 * 		 ds_mtool					[DataRow]（json）工装
	 */
	public void saveActivationPlateOnline(DataRow params) {
		// 检查必填项
		checkHelper.checkParams(params, new String[] { "org_code", "dev_code", "activation_plate_code", "ds_mtool" }, 
				3L);
		//公司代码
		String orgCode = params.getString("org_code");
		//设备代码
		String devCode = params.getString("dev_code");
		//激活板代码
		String activationPlateCode = params.getString("activation_plate_code");
		//工装
		DataRow dsMtool = params.getObject("ds_mtool", DataRow.class);
		//输出：工装模板名称<==工装.工装名称
		params.setString("activation_plate_name", dsMtool.getString("mtool_name"));
		//1.事务开始  
		//2.获取公司扩展信息授权-启用eam
		boolean enableEam = grantHelper.enableEam();
		// The EAM flag is read before the wrapper. Either the EAM save, or the table update
		// together with its log entry, then runs inside one master transaction.
		checkHelper.doMasterTransactionWrapper(() -> {
			// This call receives the tool row under the key dsMtool, while the offline save uses
			// dsmtool; each spelling must stay as written.
			if (enableEam) {
				// 调用Eam公共服务方法：保存工装
				DataRow p = DataRowImpl.create();
				//（2）执行
				p.setString("aorg_code", orgCode);
				p.setString("amtool_code", activationPlateCode);
				p.setString("adev_code", devCode);
				p.setObject("dsMtool", dsMtool);
				eamMtoolCommonService.eamSaveMtoolForOnline(p);
			} else {
				//（2）执行 更新工具表
				DataRow updatedRowMtool = new DataRowImpl();
				//1.查询主键
				updatedRowMtool.setObject("old_org_code", orgCode);
				// The old_ entries name the row by org code and tool code and carry its prior
				// state: loc_stat 1, plus the storage location and device taken from ds_mtool.
				updatedRowMtool.setObject("old_mtool_code", activationPlateCode);
				//2.查询数据
				updatedRowMtool.setObject("old_loc_stat", 1);
				updatedRowMtool.setObject("old_storeloc_code", dsMtool.getObject("storeloc_code"));
				updatedRowMtool.setObject("old_dev_code", dsMtool.getObject("dev_code"));
				//3.待更新数据
				updatedRowMtool.setObject("loc_stat", 2);
				// New state: loc_stat moves from 1 to 2, the storage location is cleared and the
				// tool is bound to the target device.
				updatedRowMtool.setObject("storeloc_code", null);
				updatedRowMtool.setObject("dev_code", devCode);
				masterDaoHelper.updateTable("bs_mtool", updatedRowMtool);
				//（3）执行 调用公共服务：写日志
				BsLogDto logDto = new BsLogDto();
				DataRow logDtoBody = logDto.getBody();
				logDtoBody.setString("org_code", orgCode);
				// 脱附工装
				logDtoBody.setString("evt_code", "EVT_EAM000043");
				logDtoBody.setString("eam_code", activationPlateCode);
				logDtoBody.setObject("eam_model_code", dsMtool.getObject("mmd_type"));
				logDtoBody.setInt("eam_model_src", 2);
				//bs_mtool表数据
				DataRow otherRow = logDto.add("bs_mtool");
				otherRow.addAll(updatedRowMtool);
				// The log's bs_mtool section keeps the prior and new loc_stat, storage location
				// and device. It drops the org and tool key fields, which org_code and eam_code
				// already give.
				otherRow.remove(new String[] { "old_org_code", "old_mtool_code" });
				bsService.insertBsEamLog(logDto);
			}
		});
	}

	/**
	 * 上料脱附单-校验激活板（PCB）
	 * 
	 * @param 	params					输入参数集
	 * 		 org_code					[String]（url）公司代码//not null//exist[ims_org.org_code]
	 * 		 activation_plate_code		[String]（url）激活板代码//not null//exist[bs_mtool.mtool_code]
	 */
	public void checkActivationPlateForOffline(DataRow params) {
		// This is the offline counterpart of the online check: the plate must be bound to a
		// device, and that device's code and name are returned in params.
		String orgCode = params.getString("org_code");
		String activationPlateCode = params.getString("activation_plate_code");
		// 检查必填项
		checkHelper.checkParams(params, new String[] { "org_code", "activation_plate_code" }, 3L);
		//1.工具模板代码（bs_mtool.mtool_code）<==工装代码（url）
		params.setString("mtool_code", activationPlateCode);
		//2.获取公司扩展信息授权-启用eam
		String devCode = null;
		boolean enableEam = grantHelper.enableEam();
		if (enableEam) {
			// （2）执行 调用Eam公共服务的方法：校验工装信息(2).info
			DataRow p = DataRowImpl.create();
			p.setString("aorg_code", orgCode);
			p.setString("amtool_code", activationPlateCode);
			// Going offline, the plate is sent with "n" here, unlike the online check.
			p.setString("check_loc_stat", "n");
			p.setInt("ammd_type", 8);
			//（2）执行(1).info
			DataRow resultRow = eamMtoolCommonService.eamCheckMtoolForOffline(p);
			// The EAM result may lack dsmtool. In that case devCode stays null and the blank check
			// below rejects the request.
			DataRow dsmtool = resultRow.getObject("dsmtool", DataRow.class);
			params.setObject("ds_mtool", resultRow.getObject("dsmtool"));
            if (dsmtool != null) {
                devCode = dsmtool.getString("dev_code");
            }
		} else { // 未启用eam
			// On the non-EAM path loc_stat must be 2 and the template type must be 8. Unlike the
			// online check, there is no device-blank, online-record or times-and-days check.
			DataRow bsMtool = checkHelper.checkData("bs_mtool", params, 521L);
			params.setObject("ds_mtool", bsMtool);
			//1.检查工装信息-在线
			// 位置状态（loc_stat）<>2，提示：{0} [{1}] [{2}] 状态不是允许操作的状态
			// - {0}：xx列名
			// - {1}：xx值
			// - {2}：状态名称转换
			BusinessAssertion.isTrue(2 == bsMtool.getInt("loc_stat"), 
					messageHelper.getAsFormat("common.column.stat.not.opt", 
							new Object[] { messageHelper.getColumn("activation_plate_code"), activationPlateCode, 
											messageHelper.getColumn("loc_stat"), 
											columnMapHelper.getColumnValueName("loc_stat", bsMtool.getInt("loc_stat")) }));
			//2.查询工装模板信息
			DataRow bsMtoolMd = checkHelper.checkData("bs_mtool_md", bsMtool, 1L);
			//3.检查模板类型是否为激活板8
			int mmdType = bsMtoolMd.getInt("mmd_type");
			if (8 != mmdType) {
				throw new BusinessException(messageHelper
						.getAsFormat("pcb.msg.0504", new Object[] { messageHelper.getColumn("activation_plate_code"), activationPlateCode,
								bsMtoolMd.getString("mmd_code"), columnMapHelper.getColumnValueName("mmd_type", mmdType) }));
			}
			// 设备代码
			devCode = bsMtool.getString("dev_code"); 
		}
		//校验激活板设备代码不为空
		BusinessAssertion.isNotBlank(devCode, 
				messageHelper.getAsFormat("pcb.msg.0505", new Object[] { messageHelper.getColumn("activation_plate_code"), activationPlateCode }));
		// dev_code is written back so that the bs_dev lookup, which receives params, finds the
		// plate's current device; that device's name is returned as dev_name.
		params.setString("dev_code", devCode);
		// 查询设备名称
		String devName = checkHelper.checkData("bs_dev", params, 1L).getString("dev_name"); 
		params.setString("dev_name", devName);
	}
	
	/**
	 * 上料脱附单-保存激活板（PCB）
	 * 
	 * @param 	params					输入参数集
	 * 		 org_code					[String]（url）公司代码
	 * 		 dev_code					[String]（json）设备代码
	 * 		 activation_plate_code		[String]（json）激活板代码
	 * 		 ds_mtool					[DataRow]（json）工装
	 */
	public void saveActivationPlateOffline(DataRow params) {
		// 检查必填项
		checkHelper.checkParams(params, new String[] { "org_code", "dev_code", "activation_plate_code", "ds_mtool" }, 
				3L);
		//公司代码
		String orgCode = params.getString("org_code");
		//设备代码
		String devCode = params.getString("dev_code");
		//激活板代码
		String activationPlateCode = params.getString("activation_plate_code");
		//工装
		DataRow dsMtool = params.getObject("ds_mtool", DataRow.class);
		//输出：工装模板名称<==工装.工装名称
		params.setString("activation_plate_name", dsMtool.getString("mtool_name"));
		//（2）执行
		//1.调用公共服务：工装脱附
		DataRow p =DataRowImpl.create();
		// There is no EAM branch and no transaction wrapper here. The PCB common service receives
		// the org, plate and device codes, type 8, and the tool row under dsmtool.
		p.setString("aorg_code", orgCode);
		p.setString("amtool_code", activationPlateCode);
		p.setString("adev_code", devCode);
		p.setInt("ammd_type", 8);
		p.setObject("dsmtool", dsMtool);
		pcbSaveMtoolOffline.pcbSaveMtoolOffline(p);
	}
	
}
