/*
 * Runs the same online and offline check-and-save flow for Dummy plates, with template type 7 in
 * place of type 8. The check methods fill params with mtool_code and ds_mtool, plus dev_code and
 * dev_name when going offline. The save methods need that ds_mtool row. The Dummy checks and the
 * online save either delegate to EamMtoolCommonService or, when EAM is disabled, check bs_mtool
 * directly and update it with a log entry. Unlike the activation-plate flow, the non-EAM online
 * check does not look for an eam_mtool_online record.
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
public class PcbDummyPlateOnlineOfflineService extends BaseService {
	
	/**
	 * Used for the times-and-days check in the non-EAM online check and for the log in the non-EAM
	 * online save.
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
	 * Holds the PCB common tool service; only saveDummyPlateOffline calls it.
	 */
	@Autowired
	private PcbMtoolCommonService pcbSaveMtoolOffline;
	

	/**
	 * 脱附单-校验设备-脱附Dummy
	 * 
	 * @param 	params					输入参数集
	 * 		 org_code					[String]（url）公司代码//not null//exist[ims_org.org_code]
	 * 		 dev_code					[String]（json）设备代码//not null//exist[bs_dev.dev_code]
	 */
	public void checkDevCodeForOnline(DataRow params) {
		// The codes are read first so the messages can use them. A device that exists in bs_dev
		// but has no bs_dev_pcb row is rejected by the null test below.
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
		// Only the exact lowercase "y" blocks the device; a null or any other value passes.
		String isHold = bsDevPcb.getString("is_hold");
		if ("y".equals(isHold)) {
			throw new BusinessException(messageHelper
					.getAsFormat("pcb.msg.0502", new Object[] { orgCode, devCode }));
		}
		// 设备名称
		BsUtils.existAndAddNewParams(bsDev, new String[] {"dev_name"}, params);
	}
	
	/**
	 * 脱附单-校验Dummy-脱附Dummy
	 * 
	 * @param 	params					输入参数集
	 * 		 org_code					[String]（url）公司代码//not null//exist[ims_org.org_code]
	 * 		 dummy_plate_code			[String]（json）'Dummy'代码//not null//exist[bs_mtool.mtool_code]
	 */
	public void checkDummyPlateForOnline(DataRow params) {
		// The Dummy code is mirrored under mtool_code because the bs_mtool lookup below receives
		// params as its key source.
		String orgCode = params.getString("org_code");
		String dummyPlateCode = params.getString("dummy_plate_code");
		// 检查必填项
		checkHelper.checkParams(params, new String[] { "org_code", "dummy_plate_code" }, 3L);
		//1.工具模板代码（bs_mtool.mtool_code）<==工装代码（url）
		params.setString("mtool_code", dummyPlateCode);
		//2.获取公司扩展信息授权-启用eam
		boolean enableEam = grantHelper.enableEam();
		if (enableEam) {
			// (2).调用Eam公共服务的方法：校验工装信息(1).info
			DataRow p = DataRowImpl.create();
			p.setString("aorg_code", orgCode);
			p.setString("amtool_code", dummyPlateCode);
			// Going online, the plate is sent with "y" here, and type 7 matches the template type
			// the non-EAM branch enforces.
			p.setString("check_loc_stat", "y");
			p.setInt("ammd_type", 7);
			//（2）执行(2).info
			DataRow resultRow = eamMtoolCommonService.eamCheckMtoolForOnline(p);
			// The EAM result's dsmtool entry becomes ds_mtool, the row that saveDummyPlateOnline
			// later requires.
			params.setObject("ds_mtool", resultRow.getObject("dsmtool"));
		} else { // 未启用eam
			// On the non-EAM path the tool needs loc_stat 1, a type-7 template and a blank
			// dev_code, then must pass the times-and-days check. A tool with loc_stat 2, for
			// example, fails the first assertion, and the message shows the display name for 2.
			DataRow bsMtool = checkHelper.checkData("bs_mtool", params, 521L);
			params.setObject("ds_mtool", bsMtool);
			//1.检查工装信息-在库
			// 位置状态（loc_stat）<>1，提示：{0} [{1}] [{2}] 状态不是允许操作的状态
			// - {0}：xx列名
			// - {1}：xx值
			// - {2}：状态名称转换
			BusinessAssertion.isTrue(1 == bsMtool.getInt("loc_stat"), 
					messageHelper.getAsFormat("common.column.stat.not.opt", 
							new Object[] { messageHelper.getColumn("dummy_plate_code"), dummyPlateCode, 
											messageHelper.getColumn("loc_stat"), 
											columnMapHelper.getColumnValueName("loc_stat", bsMtool.getInt("loc_stat")) }));
			//2.查询工装模板信息（是否存在）是
			DataRow bsMtoolMd = checkHelper.checkData("bs_mtool_md", bsMtool, 1L);
			//3.检查模板类型是否为Dummy(7)
			int mmdType = bsMtoolMd.getInt("mmd_type");
			// A type-8 activation plate scanned here, for example, is rejected with its mmd_code
			// and the name of type 8.
			if (7 != mmdType) {
				throw new BusinessException(messageHelper
						.getAsFormat("pcb.msg.0504", new Object[] { messageHelper.getColumn("dummy_plate_code"), dummyPlateCode,
								bsMtoolMd.getString("mmd_code"), columnMapHelper.getColumnValueName("mmd_type", mmdType) }));
			}
			//4.检查设备为空
			String devCode = bsMtool.getString("dev_code");
			// Only a Dummy that is not yet bound to a device may go online.
			BusinessAssertion.isBlank(devCode, 
					messageHelper.getAsFormat("pcb.msg.0503", new Object[] { messageHelper.getColumn("dummy_plate_code"), dummyPlateCode, devCode }));
			//5.调用公共服务：校验工装时间、工装次数、工装天数
			DataRow onlineCheckParams =DataRowImpl.create();
			// The tool row, its template and type 7 go to the shared check. Its result is
			// discarded, so only an exception from it fails the request.
			onlineCheckParams.setObject("aorg_code", orgCode);
			onlineCheckParams.setObject("dsMtool", bsMtool);
			onlineCheckParams.setObject("dsMmd", bsMtoolMd);
			onlineCheckParams.setObject("ammd_type", 7);
			// 调用服务
			bsService.bsCheckMtoolTimesAndDays(onlineCheckParams);
		}
	}
	
	/**
	 * 脱附单-保存Dummy-脱附Dummy
	 * 
	 * @param 	params					输入参数集
	 * 		 org_code					[String]（url）公司代码
	 * 		 dev_code					[String]（json）设备代码
	 * 		 dummy_plate_code			[String]（json）'Dummy'代码
	 * 		 ds_mtool					[DataRow]（json）工装
	 */
	public void saveDummyPlateOnline(DataRow params) {
		// 检查必填项
		checkHelper.checkParams(params, new String[] { "org_code", "dev_code", "dummy_plate_code", "ds_mtool" }, 
				3L);
		//公司代码
		String orgCode = params.getString("org_code");
		//设备代码
		String devCode = params.getString("dev_code");
		//'Dummy'代码
		String dummyPlateCode = params.getString("dummy_plate_code");
		//工装
		DataRow dsMtool = params.getObject("ds_mtool", DataRow.class);
		//输出：'Dummy'名称<==工装.工装名称
		params.setString("dummy_plate_name", dsMtool.getString("mtool_name"));
		//1.事务开始  
		//2.获取公司扩展信息授权-启用eam
		boolean enableEam = grantHelper.enableEam();
		// The EAM flag is read outside the wrapper, and whichever branch runs executes inside one
		// master transaction, so the bs_mtool update and its log entry are committed together.
		checkHelper.doMasterTransactionWrapper(() -> {
			if (enableEam) {
				// 调用Eam公共服务方法：保存工装
				DataRow p = DataRowImpl.create();
				//（2）执行
				p.setString("aorg_code", orgCode);
				p.setString("amtool_code", dummyPlateCode);
				p.setString("adev_code", devCode);
				p.setObject("dsMtool", dsMtool);
				eamMtoolCommonService.eamSaveMtoolForOnline(p);
			} else {
				//（2）执行 更新工具表
				DataRow updatedRowMtool = new DataRowImpl();
				//1.查询主键
				updatedRowMtool.setObject("old_org_code", orgCode);
				// The old_ keys identify the row and record its prior state: loc_stat 1, with the
				// storage location and device copied from ds_mtool.
				updatedRowMtool.setObject("old_mtool_code", dummyPlateCode);
				//2.查询数据
				updatedRowMtool.setObject("old_loc_stat", 1);
				updatedRowMtool.setObject("old_storeloc_code", dsMtool.getObject("storeloc_code"));
				updatedRowMtool.setObject("old_dev_code", dsMtool.getObject("dev_code"));
				//3.待更新数据
				updatedRowMtool.setObject("loc_stat", 2);
				// The new values set loc_stat to 2, clear the storage location and bind the Dummy
				// to the target device.
				updatedRowMtool.setObject("storeloc_code", null);
				updatedRowMtool.setObject("dev_code", devCode);
				masterDaoHelper.updateTable("bs_mtool", updatedRowMtool);
				//（3）执行 调用公共服务：写日志
				BsLogDto logDto = new BsLogDto();
				DataRow logDtoBody = logDto.getBody();
				logDtoBody.setString("org_code", orgCode);
				// 脱附工装
				logDtoBody.setString("evt_code", "EVT_EAM000043");
				logDtoBody.setString("eam_code", dummyPlateCode);
				logDtoBody.setObject("eam_model_code", dsMtool.getObject("mmd_type"));
				logDtoBody.setInt("eam_model_src", 2);
				//bs_mtool表数据
				DataRow otherRow = logDto.add("bs_mtool");
				otherRow.addAll(updatedRowMtool);
				// The org and tool key fields are removed from the logged bs_mtool section,
				// leaving the prior and new state fields.
				otherRow.remove(new String[] { "old_org_code", "old_mtool_code" });
				bsService.insertBsEamLog(logDto);
			}
		});
	}

	/**
	 * 上料脱附单-校验Dummy（PCB）
	 * 
	 * @param 	params					输入参数集
	 * 		 org_code					[String]（url）公司代码//not null//exist[ims_org.org_code]
	 * 		 dummy_plate_code			[String]（url）'Dummy'代码//not null//exist[bs_mtool.mtool_code]
	 */
	public void checkDummyPlateForOffline(DataRow params) {
		// This is the offline check: the Dummy must currently sit on a device, and that device's
		// code and name are returned in params.
		String orgCode = params.getString("org_code");
		String dummyPlateCode = params.getString("dummy_plate_code");
		// 检查必填项
		checkHelper.checkParams(params, new String[] { "org_code", "dummy_plate_code" }, 3L);
		//1.工具模板代码（bs_mtool.mtool_code）<==工装代码（url）
		params.setString("mtool_code", dummyPlateCode);
		//2.获取公司扩展信息授权-启用eam
		String devCode = null;// 设备代码
		boolean enableEam = grantHelper.enableEam();
		if (enableEam) {
			// （2）执行 调用Eam公共服务的方法：校验工装信息(2).info
			DataRow p = DataRowImpl.create();
			p.setString("aorg_code", orgCode);
			p.setString("amtool_code", dummyPlateCode);
			// Going offline, the plate is sent with "n" here, unlike the online check.
			p.setString("check_loc_stat", "n");
			p.setInt("ammd_type", 7);
			//（2）执行(1).info
			DataRow resultRow = eamMtoolCommonService.eamCheckMtoolForOffline(p);
			// If the EAM result has no dsmtool, ds_mtool is set to null and devCode stays null, so
			// the blank check below fails.
			DataRow dsmtool = resultRow.getObject("dsmtool", DataRow.class);
			params.setObject("ds_mtool", dsmtool);
            if (dsmtool != null) {
                devCode = dsmtool.getString("dev_code");
            }
		} else { // 未启用eam
			// On the non-EAM path loc_stat must be 2 and the template type must be 7. The device
			// code is then taken from bs_mtool.
			DataRow bsMtool = checkHelper.checkData("bs_mtool", params, 521L);
			params.setObject("ds_mtool", bsMtool);
			//1.检查工装信息-在线
			// 位置状态（loc_stat）<>2，提示：{0} [{1}] [{2}] 状态不是允许操作的状态
			// - {0}：xx列名
			// - {1}：xx值
			// - {2}：状态名称转换
			BusinessAssertion.isTrue(2 == bsMtool.getInt("loc_stat"), 
					messageHelper.getAsFormat("common.column.stat.not.opt", 
							new Object[] { messageHelper.getColumn("dummy_plate_code"), dummyPlateCode, 
											messageHelper.getColumn("loc_stat"), 
											columnMapHelper.getColumnValueName("loc_stat", bsMtool.getInt("loc_stat")) }));
			//2.查询工装模板信息
			DataRow bsMtoolMd = checkHelper.checkData("bs_mtool_md", bsMtool, 1L);
			//3.检查模板类型是否为Dummy(7)
			int mmdType = bsMtoolMd.getInt("mmd_type");
			if (7 != mmdType) {
				throw new BusinessException(messageHelper
						.getAsFormat("pcb.msg.0504", new Object[] { messageHelper.getColumn("dummy_plate_code"), dummyPlateCode,
								bsMtoolMd.getString("mmd_code"), columnMapHelper.getColumnValueName("mmd_type", mmdType) }));
			}
			devCode = bsMtool.getString("dev_code");
		}
		//校验Dummy设备代码不为空
		BusinessAssertion.isNotBlank(devCode, 
				messageHelper.getAsFormat("pcb.msg.0505", new Object[] { messageHelper.getColumn("dummy_plate_code"), dummyPlateCode }));
		// Writing dev_code into params lets the bs_dev lookup that follows, which is given params,
		// find the Dummy's device and return its name.
		params.setString("dev_code", devCode);
		// 输出：设备名称
		String devName = checkHelper.checkData("bs_dev", params, 1L).getString("dev_name");
		params.setString("dev_name", devName);
	}
	
	/**
	 * 上料脱附单-保存Dummy（PCB）
	 * 
	 * @param 	params					输入参数集
	 * 		 org_code					[String]（url）公司代码
	 * 		 dev_code					[String]（json）设备代码
	 * 		 dummy_plate_code			[String]（json）'Dummy'代码
	 * 		 ds_mtool					[DataRow]（json）工装
	 */
	public void saveDummyPlateOffline(DataRow params) {
		// 检查必填项
		checkHelper.checkParams(params, new String[] { "org_code", "dev_code", "dummy_plate_code", "ds_mtool" }, 
				3L);
		//公司代码
		String orgCode = params.getString("org_code");
		//设备代码
		String devCode = params.getString("dev_code");
		//'Dummy'代码
		String dummyPlateCode = params.getString("dummy_plate_code");
		//工装
		DataRow dsMtool = params.getObject("ds_mtool", DataRow.class);
		//输出：'Dummy'名称<==工装.工装名称
		params.setString("dummy_plate_name", dsMtool.getString("mtool_name"));
		//（2）执行
		//1.调用公共服务：工装脱附
		DataRow p =DataRowImpl.create();
		// There is neither an EAM branch nor a transaction wrapper here. The PCB common service
		// gets the codes, type 7 and the tool row under the key dsmtool.
		p.setString("aorg_code", orgCode);
		p.setString("amtool_code", dummyPlateCode);
		p.setString("adev_code", devCode);
		p.setInt("ammd_type", 7);
		p.setObject("dsmtool", dsMtool);
		pcbSaveMtoolOffline.pcbSaveMtoolOffline(p);
	}
}
