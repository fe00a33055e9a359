/*
 * Validates a scanned code against the device, tool and spare tables, then records a repair for it
 * in one of two ways chosen by the organisation parameter passed in params as bsOrgPrmValue:
 * values 1 or 2 create an assigned repair request with a schedule row, and other values store a
 * finished repair result directly. All steps share the single params row: checkLpn (via
 * checkBeforeSave) writes tag and the eam_* keys, insertEamRp writes back rp_stat and rp_rs, and
 * the table update and document log then read those keys. The save methods therefore need checkLpn
 * to have run on the same params first, and insertEamRp must precede updateEamCodeTable and
 * insertBsDocLog.
 */
package com.renvevex.ims.common.service.eam.billmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 设备现场维修：扫码报修指派，或直接录入维修结果
 */
public class EamSceneRepairService extends BaseService {

	/**
	 * Used to generate the repair number from a numbering rule and to write the business document
	 * log.
	 */
	@Autowired
	private BsService bsService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Only used to turn a bsp120 parameter value into its display name for the wrong-mode error
     * messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

	/**
	 * Values 1 and 2 select assignment mode; the record status, the schedule row, the target
	 * status and the log event all branch on this test. For example, 3 or 4 returns false.
	 */
	public boolean isContainsAssign(int bsOrgPrmValue) {
        List<Integer> containsAssignList = new ArrayList<>() {{
            add(1);
            add(2);
        }};
		return containsAssignList.contains(bsOrgPrmValue);
	}

	/**
	 * Values 1 and 3 require an evaluation score. It is only called on the direct-result path,
	 * which has already rejected 1, so in practice only 3 makes end_score mandatory.
	 */
	public boolean isContainsScore(int bsOrgPrmValue) {
        List<Integer> containsScoreList = new ArrayList<>() {{
            add(1);
            add(3);
        }};
		return containsScoreList.contains(bsOrgPrmValue);
	}

	/**
	 * Looks the same code up as device, tool and spare in the given org and requires exactly one
	 * kind to exist. Tag records the kind (1 device, 2 tool, 3 spare), and the matching row's
	 * name, type, status and model are copied into generic eam_* keys so that later steps never
	 * need to know which table was hit.
	 */
	public void checkLpn(DataRow params, DataRow result) {
		String org_code = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eam_code = checkHelper.checkParamsAndGetValue(params, "eam_code", 3L, String.class);
		requestHelper.getUser().getUserCode();

		// Zero means no match; it cannot survive past the existence check, because when all three
		// lookups return null an exception is thrown.
		int tag = 0;
		// 检查设备存在性
		DataRow paramDev = DataRowImpl.create();
		paramDev.setString("model_code", "bs_dev");
		paramDev.setString("dev_code", eam_code);
		paramDev.setString("org_code", org_code);
		paramDev.setLong("check_type", 0);
		// A missing code yields null here, which the code treats as "not this kind" rather than as
		// an error.
		DataRow dev = checkHelper.checkData(paramDev);

		// 检查工具存在性
		DataRow paramMtool = DataRowImpl.create();
		paramMtool.setString("model_code", "bs_mtool");
		paramMtool.setString("mtool_code", eam_code);
		paramMtool.setString("org_code", org_code);
		paramMtool.setLong("check_type", 0);
		DataRow mtool = checkHelper.checkData(paramMtool);

		// 检查备件存在性
		DataRow paramSpare = DataRowImpl.create();
		paramSpare.setString("model_code", "bs_spare");
		paramSpare.setString("spare_code", eam_code);
		paramSpare.setString("org_code", org_code);
		paramSpare.setLong("check_type", 0);
		DataRow spare = checkHelper.checkData(paramSpare);

		// 检查存在性
		if (dev == null && mtool == null && spare == null ) {
			throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org", messageHelper.get("eam.msg.0267"), eam_code, org_code));
		}
		// 检查设备状态及有效性
		if (dev != null ) {
			tag=1;
			// The device status must be one of 2 or 8, it must be valid, and it must not be
			// flagged as a virtual device.
			checkHelper.checkStat(dev, "dev_code", "dev_stat", new int[]{2, 8});
			BusinessAssertion.isTrue("y".equals(dev.getString("is_valid")), checkHelper.getColumnNotEnableMsg(dev, "org_code", "dev_code"));
			// 检查是否虚拟机
			BusinessAssertion.isFalse("y".equals(dev.getString("is_vm_dev")), messageHelper.getAsFormat("eam.msg.0270", eam_code));
		}
		if(mtool!=null){
			// The blocks run in order device, tool, spare, and each checks the tag left by the
			// earlier ones. A code found as both device and tool fails here, before tag is
			// overwritten with 2.
			BusinessAssertion.isFalse(tag==1, messageHelper.getAsFormat("eam.msg.0271", eam_code));
			tag=2;
			checkHelper.checkStat(mtool, "mtool_code", "mtool_stat", new int[]{0, 6});
			BusinessAssertion.isTrue("y".equals(mtool.getString("is_valid")), checkHelper.getColumnNotEnableMsg(mtool, "org_code", "mtool_code"));
		}
		if( spare != null) {
			// 同一编号不可同时为设备或工具与备件
			BusinessAssertion.isFalse(tag==1, messageHelper.getAsFormat("eam.msg.0272", eam_code));
			BusinessAssertion.isFalse(tag==2, messageHelper.getAsFormat("eam.msg.0273", eam_code));
			tag=3;
			checkHelper.checkStat(spare, "spare_code", "spare_stat", new int[]{0, 6});
			BusinessAssertion.isTrue("y".equals(spare.getString("is_valid")), checkHelper.getColumnNotEnableMsg(spare, "org_code", "spare_code"));
		}
		
		// Tag is read later as eam_model_src by insertEamRp and selects the table in
		// updateEamCodeTable.
		params.setInt("tag", tag);
		// For a device, for example, eam_model_code comes from dmd_code and eam_code_column is
		// "dev_code". The other branches map mmd_* or smd_* columns the same way.
		if(tag==1) {
			params.setString("eam_name", dev.getString("dev_name"));
			params.setInt("eam_type", dev.getInt("dmd_type"));
			params.setInt("eam_stat", dev.getInt("dev_stat"));
			params.setString("eam_model_code", dev.getString("dmd_code"));
			params.setString("eam_code_column", "dev_code");
			params.setString("eam_name_column", "dev_name");
			params.setString("eam_type_column", "dmd_type");
			params.setString("eam_stat_column", "dev_stat");
		} else if(tag==2) {
			params.setString("eam_name", mtool.getString("mtool_name"));
			params.setInt("eam_type", mtool.getInt("mmd_type"));
			params.setInt("eam_stat", mtool.getInt("mtool_stat"));
			params.setString("eam_model_code", mtool.getString("mmd_code"));
			params.setString("eam_code_column", "mtool_code");
			params.setString("eam_name_column", "mtool_name");
			params.setString("eam_type_column", "mmd_type");
			params.setString("eam_stat_column", "mtool_stat");
		} else {
			params.setString("eam_name", spare.getString("spare_name"));
			params.setInt("eam_type", spare.getInt("smd_type"));
			params.setInt("eam_stat", spare.getInt("spare_stat"));
			params.setString("eam_model_code", spare.getString("smd_code"));
			params.setString("eam_code_column", "spare_code");
			params.setString("eam_name_column", "spare_name");
			params.setString("eam_type_column", "smd_type");
			params.setString("eam_stat_column", "spare_stat");
		}
	}

	/** 保存校验 */
	public void checkBeforeSave(DataRow params, DataRow result) {
		// Besides validating, this fills params with tag and eam_* keys that the save methods
		// depend on.
		this.checkLpn(params, result);
	}

	// 机构参数为1或2（指派）时，新增报修
	@MasterTransactional
	public void generalEamRp4Assign(DataRow params, DataRow result) {
		// 校验必填字段
		checkHelper.checkParams(params, new String[]{"org_code", "fault_type_code", "fault_item_code", "influence_grade", "eam_code", "rp_rev_user", "pir", "rp_pbdate", "rp_pedate"}, 3L);
		// 获取机构参数值
		int bsOrgPrmValue = params.getInt("bsOrgPrmValue");
		// The assignment path accepts only values 1 and 2. A value of 3, for example, throws a
		// message naming the org and that value's display name.
		if (!isContainsAssign(bsOrgPrmValue)) {
			var msg = messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.getColumn("org_code"), params.getString("org_code"), messageHelper.get("org_prm_name_key.bsp120"), columnMapHelper.getColumnValueName("bsp120", bsOrgPrmValue));
			throw new BusinessException(msg);
		}
		// 预报修开始时间检验 -- 与当前时间比较
		checkHelper.checkParams(params, new String[]{"rp_pbdate", "rp_pedate"}, 3L);
		// The planned start is checked against the server's current time, then the planned end
		// against the already checked start.
		checkHelper.checkDateDataRow(params, "rp_pbdate", 16385L, masterDaoHelper.getServerDateTime());
		// 预报修结束时间检验 -- 与预报修开始时间比较
		checkHelper.checkDateDataRow(params, "rp_pedate", 513L, params.getDate("rp_pbdate"));

		// Org code is needed to scope the repair-number rule.
		String org_code = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		// 2.新增 eam_rp
		int pir = params.getInt("pir");
		// 紧急程度不能为0
		if (pir == 0)
			throw new BusinessException(messageHelper.get("eam.msg.0221"));
		// 生成维修编号
		DataRow dnParams = new DataRowImpl();
		// Rule EAM_RP_CODE generates a number per org. It is stored as arp_code and becomes
		// rp_code in both inserted rows and doc_code in the log.
		dnParams.setString("dn_rule_code", "EAM_RP_CODE");
		dnParams.setString("org_code", org_code);
		String rp_code = bsService.createCode(dnParams);
		params.setString("arp_code", rp_code);

		// In assignment mode insertEamRp forces rp_rs to 0 and writes it back into params, so the
		// status update and the log see 0 whatever the caller sent.
		DataRow eamRp = insertEamRp(params, result);
		// 3.新增 eam_rp_sch
		DataRow eamRpSch = insertEamRpSch(params, result);
		// 4.更新设备信息表
		updateEamCodeTable(params, result);
		// 5.新增业务日志
		insertBsDocLog(params, result, eamRp, eamRpSch);
	}

	/**
	 * 机构参数不为1、2（非指派）时，直接新增维修结果
	 */
	@MasterTransactional
	public void generalEamRp4RepairResult(DataRow params, DataRow result) {
		// 校验必填字段
		checkHelper.checkParams(params, new String[]{"org_code", "fault_type_code", "fault_item_code", "influence_grade", "eam_code", "fault_case", "solve_method", "stop_ts", "stop_pts", "wh_cost", "rp_rs"}, 3L);
		// 获取参数
		int bsOrgPrmValue = params.getInt("bsOrgPrmValue");
		// Only 1 and 2 are refused, so any other value, including ones outside 1–4, continues.
		if (isContainsAssign(bsOrgPrmValue)) {
			var msg = messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.getColumn("org_code"), params.getString("org_code"), messageHelper.get("org_prm_name_key.bsp120"), columnMapHelper.getColumnValueName("bsp120", bsOrgPrmValue));
			throw new BusinessException(msg);
		}

		// 检验stop_ts字段 -- 取值大于等于 0
		checkHelper.checkNumberDataRow(params, "stop_ts", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
		// 检验stop_pts字段 -- 取值大于等于 0
		checkHelper.checkNumberDataRow(params, "stop_pts", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
		// 检验wh_cost字段 -- 取值大于等于 0
		checkHelper.checkNumberDataRow(params, "wh_cost", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
		// 机构参数为1或3时，end_score必填且取值范围0-10
		if (isContainsScore(bsOrgPrmValue)) {
			// End_score is mandatory for value 3 and must be 0 to 10 inclusive; 11, for example,
			// fails.
			Integer end_score = checkHelper.checkParamsAndGetValue(params, "end_score", 3L, Integer.class);
			BusinessAssertion.isTrue(0 <= end_score && end_score <= 10, messageHelper.getAsFormat("common.column.value.range.error", messageHelper.getColumn("end_score"), 0, 10));
		}

		// Read after the other checks, it scopes the numbering rule exactly as on the assignment
		// path.
		String org_code = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

		// 生成维修编号
		DataRow dnParams = new DataRowImpl();
		dnParams.setString("dn_rule_code", "EAM_RP_CODE");
		dnParams.setString("org_code", org_code);
		String rp_code = bsService.createCode(dnParams);
		// rp_code存到日志中
		params.setString("arp_code", rp_code);

		// No schedule row is written on this path, so the log receives null for it.
		DataRow eamRp = insertEamRp(params, result);
		// 4.更新设备信息表
		updateEamCodeTable(params, result);
		// 5.新增业务日志
		insertBsDocLog(params, result, eamRp, null);
	}

	// 新增 eam_rp
	private DataRow insertEamRp(DataRow params, DataRow result) {
		// 组织机构参数取值和设备类别标识
		int bsOrgPrmValue = params.getInt("bsOrgPrmValue");
		// Tag is stored as eam_model_src so the repair row records which table the code belongs
		// to.
		int tag = params.getInt("tag");
		// 插入rp信息
		DataRow rpData = DataRowImpl.create();
		// 组织机构代码
		rpData.setObject("org_code", params.getObject("org_code"));
		// 报修编号
		rpData.setObject("rp_code", params.getObject("arp_code"));
		// 设备型号
		rpData.setObject("eam_model_code", params.getObject("eam_model_code"));
		// 设备编号
		rpData.setObject("ref_code", params.getObject("eam_code"));
		// 如果机构参数为1或2（指派），此时有预报修日期
		if (isContainsAssign(bsOrgPrmValue)) {
			// 报修数据
			rpData.setObject("rp_pbdate", params.getObject("rp_pbdate"));
			// Assignment rows carry planned dates and zero placeholders for result, downtime, cost
			// and score, leaving them to be filled when the repair is done.
			rpData.setObject("rp_pedate", params.getObject("rp_pedate"));
			// 插入业务参数值为初始值
			// 报修结果
			rpData.setObject("rp_rs", 0);
			// 紧急程度
			rpData.setObject("pir", params.getObject("pir"));
			// 停机时间 停机产能
			rpData.setObject("stop_ts", 0);
			rpData.setObject("stop_pts", 0);
			// 维修成本
			rpData.setObject("wh_cost", 0);
			// 评价分数
			rpData.setObject("end_score", 0);
		}
		// 否则（维修、评价）
		else {
			// 实际开始日期
			rpData.setObject("rk_pbdate", masterDaoHelper.getServerDateTime());
			// 已有报修结果时记录实际结束日期
			if (params.getInt("rp_rs") != 0) {
				// The actual end date is stamped only once a result exists; for example, rp_rs 0
				// leaves the repair open with only a start date.
				rpData.setObject("rk_pedate", masterDaoHelper.getServerDateTime());
			}
			// 报修人为当前登录人
			rpData.setObject("rp_by", requestHelper.getUser().getUserCode());
			// 报修结果
			rpData.setObject("rp_rs", params.getObject("rp_rs"));
			// 紧急程度
			// 出现维修记录直接赋值为0
			rpData.setObject("pir", 0);
			// 故障现象
			rpData.setObject("fault_case", params.getObject("fault_case"));
			// 维修方案
			rpData.setObject("solve_method", params.getObject("solve_method"));
			// 停机时间 停机产能
			rpData.setObject("stop_ts", params.getObject("stop_ts"));
			rpData.setObject("stop_pts", params.getObject("stop_pts"));
			// 维修成本
			rpData.setObject("wh_cost", params.getObject("wh_cost"));
			// 货币编码
			rpData.setObject("currency_code", params.getObject("currency_code"));
			// The score and comment are copied only when present, so a missing end_score leaves
			// that column unset.
			if (params.existsAndNotEmpty("end_score"))
				// 评价分数
				rpData.setObject("end_score", params.getObject("end_score"));
			if (params.existsAndNotEmpty("end_comment"))
				// 评价备注
				rpData.setObject("end_comment", params.getObject("end_comment"));
		}

		// 取出报修结果
		int rp_rs = rpData.getInt("rp_rs");
		// 1.状态：机构参数为3或4且报修结果为0时 rp_stat=1，否则按机构参数及评价分数确定
		if (bsOrgPrmValue != 3 && bsOrgPrmValue != 4 || rp_rs != 0) {
			// The status follows the mode and score. Value 4 with a result gives 6. Value 3 with a
			// result and an end_score of 0 or none gives 5, while a positive score gives 6. Values
			// 1 or 2 give 2. Value 3 or 4 with rp_rs 0 falls to the else branch.
			if (bsOrgPrmValue == 4) {
				rpData.setObject("rp_stat", 6);
			}
			else if (bsOrgPrmValue == 3 && (params.notExistsOrIsEmpty("end_score") || params.getInt("end_score") == 0)) {
				rpData.setObject("rp_stat", 5);
			}
			else if (isContainsAssign(bsOrgPrmValue)) {
				rpData.setObject("rp_stat", 2);
			}
			else if (bsOrgPrmValue == 3 && params.existsAndNotEmpty("end_score") && params.getInt("end_score") > 0) {
				rpData.setObject("rp_stat", 6);
			}
		}
		else {
			// Status 1 marks a repair recorded in direct mode that has no result yet.
			rpData.setObject("rp_stat", 1);
		}
		// 故障分类
		rpData.setObject("fault_type_code", params.getObject("fault_type_code"));
		// 故障明细
		rpData.setObject("fault_item_code", params.getObject("fault_item_code"));
		// 故障分级
		rpData.setObject("fault_rk", params.getObject("fault_rk"));
		// 影响程度
		rpData.setObject("influence_grade", params.getObject("influence_grade"));
		// 带出设备当前状态
		rpData.setObject("src_ref_stat", params.getObject("eam_stat"));
		// 计划类型
		rpData.setObject("plan_type", 2);
		// 关联模型类型 1-设备；2-工具；3-备件
		rpData.setObject("eam_model_src", tag);
		masterDaoHelper.insertTable("eam_rp", rpData);
		// Writes the stored status and result back into params, where the update-row builders and
		// insertBsDocLog read them instead of the caller's input.
		params.setInt("rp_stat", rpData.getInt("rp_stat"));
		params.setInt("rp_rs", rpData.getInt("rp_rs"));
		return rpData;
	}

	// 新增 eam_rp_sch
	private DataRow insertEamRpSch(DataRow params, DataRow result) {
		// Assignment mode gets one schedule row with seq 1. The current user is the assigner and
		// the requested technician is the assignee, with assign_type and rp_rev_stat both 1.
		DataRow rp_sch = DataRowImpl.create();
		// 组织机构代码
		rp_sch.setObject("org_code", params.getObject("org_code"));
		// 报修编号
		rp_sch.setObject("rp_code", params.getObject("arp_code"));
		// 序号
		rp_sch.setObject("seq", 1);
		// 指派人
		rp_sch.setObject("assign_user", requestHelper.getUser().getUserCode());
		// 指派日期
		rp_sch.setObject("assign_date", masterDaoHelper.getServerDateTime());
		// 指派备注
		rp_sch.setObject("assign_desc", params.getObject("assign_desc"));
		// 维修员
		rp_sch.setObject("rp_rev_user", params.getObject("rp_rev_user"));
		//指派类型
		rp_sch.setObject("assign_type", 1);
		// 报修指派状态
		rp_sch.setObject("rp_rev_stat", 1);
		masterDaoHelper.insertTable("eam_rp_sch", rp_sch);
		return rp_sch;
	}

	// 更新 设备/ 工具 / 备件
	private void updateEamCodeTable(DataRow params, DataRow result) {
		// 设备类别标识
		int tag = params.getInt("tag");
		// Tag chooses the target table and row builder; tag 1 updates bs_dev, for example.
		String table = "";
		String code_column = "";
		DataRow col = DataRowImpl.create();
		if (tag == 1) {
			table = "bs_dev";
			col = getDevUpdateRow(params);
		} else if (tag == 2) {
			table = "bs_mtool";
			col = getMtoolUpdateRow(params);
		} else if (tag == 3) {
			table = "bs_spare";
			col = getSpareUpdateRow(params);
		}
		// The builders return new values alongside old_* keys holding the code, org and current
		// values read just before.
		masterDaoHelper.updateTable(table, col);
		// The same row, including the old_* values, is logged with eam_code as its document code.
		insertLog(params, col, "eam_code");
	}

	/** 更新DEV 设备 */
	private DataRow getDevUpdateRow(DataRow params) {
		// 参数
		int bsOrgPrmValue = params.getInt("bsOrgPrmValue");
		// Rp_rs here is the value insertEamRp wrote back, so this builder must run after that
		// insert.
		int prmData = params.getInt("rp_rs");
		// 查询设备原生数据
		DataRow paramDev = DataRowImpl.create();
		paramDev.setString("model_code", "bs_dev");
		paramDev.setString("dev_code", params.getString("eam_code"));
		paramDev.setString("org_code", params.getString("org_code"));
		paramDev.setLong("check_type", 9);
		// The current device row is read so its code, org, status and is_sick can be carried as
		// old_* values.
		DataRow devRow = checkHelper.checkData(paramDev);
		DataRow colMap = DataRowImpl.create();
		// In modes 3 and 4, result 0 sets status 4, result 1 sets 2 with is_sick n, 2 sets 2 with
		// is_sick y, and 3 sets 6 with is_sick n. Modes 1 and 2 always set 4. Any other mode
		// changes no status and only fills the old_* keys.
		if (bsOrgPrmValue == 3 || bsOrgPrmValue == 4) {
			if (prmData == 0) {
				colMap.setObject("dev_stat", 4);
			} else {
				// 按报修结果更新设备状态及是否带病运行
				if (prmData == 1) {
					colMap.setObject("dev_stat", 2);
					colMap.setObject("is_sick", "n");
				} else if (prmData == 2) {
					colMap.setObject("dev_stat", 2);
					colMap.setObject("is_sick", "y");
				} else if (prmData == 3) {
					colMap.setObject("dev_stat", 6);
					colMap.setObject("is_sick", "n");
				}
				// The previous is_sick is kept only when a result was given, which is when is_sick
				// may be rewritten.
				colMap.setObject("old_is_sick", devRow.getObject("is_sick"));
			}
		} else {
			if (isContainsAssign(bsOrgPrmValue)) {
				colMap.setObject("dev_stat", 4);
			}
		}
		colMap.setObject("old_dev_stat", devRow.getObject("dev_stat"));
		colMap.setObject("old_dev_code", devRow.getObject("dev_code"));
		colMap.setObject("old_org_code", devRow.getObject("org_code"));
		return colMap;
	}

	/** 更新MTOOL 工具 */
	private DataRow getMtoolUpdateRow(DataRow params) {
		// 参数
		int bsOrgPrmValue = params.getInt("bsOrgPrmValue");
		int prmData = params.getInt("rp_rs");
		// 查询工具原生数据
		DataRow paramMtool = DataRowImpl.create();
		paramMtool.setString("model_code", "bs_mtool");
		paramMtool.setString("mtool_code", params.getString("eam_code"));
		paramMtool.setString("org_code", params.getString("org_code"));
		paramMtool.setLong("check_type", 9);
		// The current tool row supplies the old_* values, just as the device row does.
		DataRow mtoolRow = checkHelper.checkData(paramMtool);
		DataRow colMap = DataRowImpl.create();
		// Tool mapping: in modes 3 and 4, result 0 sets 2, result 1 sets 0 with is_sick n, 2 sets
		// 0 with is_sick y, and 3 sets 3 with is_sick n. Modes 1 and 2 set 2.
		if (bsOrgPrmValue == 3 || bsOrgPrmValue == 4) {
			if (prmData == 0) {
				colMap.setObject("mtool_stat", 2);
			} else {
				// 按报修结果更新工具状态及是否带病运行
				if (prmData == 1) {
					colMap.setObject("mtool_stat", 0);
					colMap.setObject("is_sick", "n");
				} else if (prmData == 2) {
					colMap.setObject("mtool_stat", 0);
					colMap.setObject("is_sick", "y");
				} else if (prmData == 3) {
					colMap.setObject("mtool_stat", 3);
					colMap.setObject("is_sick", "n");
				}
				colMap.setObject("old_is_sick", mtoolRow.getObject("is_sick"));
			}
		} else {
			if (isContainsAssign(bsOrgPrmValue)) {
				colMap.setObject("mtool_stat", 2);
			}
		}
		colMap.setObject("old_mtool_stat", mtoolRow.getObject("mtool_stat"));
		colMap.setObject("old_mtool_code", mtoolRow.getObject("mtool_code"));
		colMap.setObject("old_org_code", mtoolRow.getObject("org_code"));
		return colMap;
	}

	/** 更新SPARE 备件 */
	private DataRow getSpareUpdateRow(DataRow params) {
		// 参数
		int bsOrgPrmValue = params.getInt("bsOrgPrmValue");
		int prmData = params.getInt("rp_rs");
		// 查询备件原生数据
		DataRow paramSpare = DataRowImpl.create();
		paramSpare.setString("model_code", "bs_spare");
		paramSpare.setString("spare_code", params.getString("eam_code"));
		paramSpare.setString("org_code", params.getString("org_code"));
		paramSpare.setLong("check_type", 9);
		// The current spare row supplies the old_* values in the same way.
		DataRow spareRow = checkHelper.checkData(paramSpare);
		DataRow colMap = DataRowImpl.create();
		// Spares use the same status numbers as tools: 2 for open, 0 after a result of 1 or 2, and
		// 3 after a result of 3.
		if (bsOrgPrmValue == 3 || bsOrgPrmValue == 4) {
			if (prmData == 0) {
				colMap.setObject("spare_stat", 2);
			} else {
				// 按报修结果更新备件状态及是否带病运行
				if (prmData == 1) {
					colMap.setObject("spare_stat", 0);
					colMap.setObject("is_sick", "n");
				} else if (prmData == 2) {
					colMap.setObject("spare_stat", 0);
					colMap.setObject("is_sick", "y");
				} else if (prmData == 3) {
					colMap.setObject("spare_stat", 3);
					colMap.setObject("is_sick", "n");
				}
				colMap.setObject("old_is_sick", spareRow.getObject("is_sick"));
			}
		} else {
			if (isContainsAssign(bsOrgPrmValue)) {
				colMap.setObject("spare_stat", 2);
			}
		}
		colMap.setObject("old_spare_stat", spareRow.getObject("spare_stat"));
		colMap.setObject("old_spare_code", spareRow.getObject("spare_code"));
		colMap.setObject("old_org_code", spareRow.getObject("org_code"));
		return colMap;
	}

	/**
	 * Picks the event code with the same branch structure insertEamRp uses for rp_stat, so the
	 * events line up with statuses: 6 with EVT_BS00030, 5 with EVT_EAM000028, 2 with
	 * EVT_EAM000024, and 1 with EVT_EAM000027.
	 */
	private void insertBsDocLog(DataRow params, DataRow result, DataRow eamRp, DataRow eamRpSch) {
		var bsOrgPrmValue = params.getInt("bsOrgPrmValue");
		// Rp_rs is the stored value written back by insertEamRp, so assignment mode always sees 0
		// here.
		int prmData = params.getInt("rp_rs");
		BsLogDto logDto = new BsLogDto();
		logDto.getBody().setString("org_code", params.getString("org_code"));
		if (bsOrgPrmValue != 3 && bsOrgPrmValue != 4 || prmData != 0) {
			if (bsOrgPrmValue == 4) {
				logDto.getBody().setString("evt_code", "EVT_BS00030");
			}
			// 评价分数为空或为0
			else if (bsOrgPrmValue == 3 && (params.notExistsOrIsEmpty("end_score") || params.getInt("end_score") == 0)) {
				logDto.getBody().setString("evt_code", "EVT_EAM000028");
			}
			// 指派
			else if (isContainsAssign(bsOrgPrmValue)) {
				logDto.getBody().setString("evt_code", "EVT_EAM000024");
			}
			// 评价分数大于0
			else if (bsOrgPrmValue == 3 && params.existsAndNotEmpty("end_score") && params.getInt("end_score") > 0) {
				logDto.getBody().setObject("evt_code", "EVT_BS00030");
			}
		}
		// 机构参数为3或4且尚无报修结果
		else {
			logDto.getBody().setString("evt_code", "EVT_EAM000027");
		}
		logDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
		logDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
		// The generated repair number ties the log entry to the repair record.
		logDto.getBody().setString("doc_code", params.getString("arp_code"));
		logDto.getBody().setInt("doc_src_type", 5);
		// The full inserted repair row is attached as the eam_rp section.
		logDto.add("eam_rp").addAll(eamRp);
		// Only assignment mode attaches the schedule section. The direct-result path passes null
		// but never reaches here with 1 or 2, because it rejects those values.
		if (isContainsAssign(bsOrgPrmValue)) {
			logDto.add("eam_rp_sch").addAll(eamRpSch);
		}
		bsService.insertBsDocLog(logDto);
		
	}

	/**
	 * 插入日志
	 * 
	 * @param params 取单据编号的数据
	 * @param updateRow 更新的数据
	 * @param columnNames 单据编号字段
	 */
	private void insertLog(DataRow params, DataRow updateRow, String... columnNames) {
		// Writes a log entry of type "m" whose data is the whole update row, old_* values
		// included. Its document code is read from params under the given column names.
		DataRow logRow = new DataRowImpl();
		logRow.setString("log_type", "m");
		logRow.setObject("log_data", updateRow);

		// 单据编号
		logRow.setString("doc_code", CoreUtils.getColumnValue(params, columnNames));
		masterDaoHelper.insertImsLog(logRow);
	}

}
