/*
 * Validates and records the mounting of a tooling unit onto a manufacturing order's process and
 * optional work unit, and recomputes the tooling and post mounting status of that order's progress
 * rows. Each public entry point works on one mutable params DataRow and keeps its lookups in a
 * nested DataRow under "row", which later steps read back: the tooling header, model header,
 * matched bill row, dosage, progress row and schedule. checkMtoolUp must therefore run on the same
 * params before saveMtoolUp or scanMtoolUp, and mtoolPostUp must run before saveMtoolPostUp.
 * Warnings that need the operator's consent are raised as ClientConfirmException under mtool_up_1,
 * mtool_up_2 or mtool_up_3, and the page resubmits with that key set. The "scan" and
 * "scan_message" outputs tell the scanning page which field to ask for next.
 */
package com.renvevex.ims.common.service.mes.mtoolmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolCommonService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工装上机相关服务
 */
public class MesMtoolUpService extends BaseService {

	@Autowired
	private BsService bsService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private MesServiceIntercept mesServiceIntercept;
	@Autowired
	private EamMtoolCommonService eamMtoolCommonService;
	/**
	 * Used only after the operator confirms mtool_up_2, to unload the tooling from where it is
	 * currently mounted before this mount goes ahead.
	 */
	@Autowired
	private MesMtoolDownService mesMtoolDownService;

	/**
	 * Key inside row under which checkMtoolUpMoGetMoData stores the order header;
	 * checkMtoolUpDsDmd reads cal_res_type from it.
	 */
	private static final String BS_MO_HD = "mo_hd";
	/**
	 * Key inside row holding the lowest-tp_seq mo_tpwp_id of the scanned process. The progress-row
	 * queries bind it as mo_tpwp_id, so checkMtoolUpTpwpList must run before them.
	 */
	private static final String TPWP_LIST_ID = "tpwp_list_id";

	/**
	 * Values written to params "scan" to tell the page the next field to scan: tooling, work unit,
	 * organisation (start over) or process.
	 */
	private static final String SCAN_MTOOL = "scan_mtool";
	private static final String SCAN_WU = "scan_wu";
	private static final String SCANORG = "scan_org";
	private static final String SCAN_WP = "scan_wp";
	/**
	 * Confirmation keys carried by ClientConfirmException. For mtool_up_1 and mtool_up_3, a
	 * resubmitted "n" is dropped and the prompt is raised again. For mtool_up_2, a missing key or
	 * "n" prompts, and only "y" unloads the tooling from its other place.
	 */
	private static final String MTOOL_UP_1 = "mtool_up_1";
	private static final String MTOOL_UP_2 = "mtool_up_2";
	private static final String MTOOL_UP_3 = "mtool_up_3";


	/**
	 * 扫描mo 生产设置工装
	 *
	 * @throws BusinessException 业务逻辑异常
	 * @param params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 * &emsp;&emsp;org_code*String 组织编码<br>
	 * &emsp;&emsp;mo_code*String 工单编号<br>
	 * &emsp;&emsp;pl_code String 生产线编号<br>
	 *
	 */
	public void checkMtoolUpMoData(DataRow params) {
		// Must come first, because it rejects a missing org_code or mo_code and creates
		// params.row, which every later step writes into. The schedule step compares a given
		// pl_code with the scheduled line, and the permission check is skipped when no pl_code is
		// given.
		checkMtoolUpMoParams(params);

		//获取工单
		checkMtoolUpMoGetMoData(params);

		//校验bs_mo_mn_mtool是否有数据
		checkMtoolUpMoBsMoMnMtool(params);
		//获取排程
		checkMtoolUpMoBsMoSched(params);
		//校验权限
		checkMtoolUpMoPlAuth(params);
	}

	/**
	 * 获取扫描值
	 * 
	 * @param params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 * &emsp;&emsp;org_code*String 组织编码<br>
	 * &emsp;&emsp;mo_code*String 工单编号<br>
	 * &emsp;&emsp;mtool_code String 工装编号<br>
	 * &emsp;&emsp;pl_code String 生产线编号<br>
	 * &emsp;&emsp;wp_code String 工序编号<br>
	 * &emsp;&emsp;wu_code String 工作单元编号<br>
	 * &emsp;&emsp;dev_code String 设备编号<br>
	 *
	 * @retval params<br><br>
	 * <strong>返回的数据</strong><br>
	 * &emsp;&emsp;row DataRow<br>
	 * &emsp;&emsp;&emsp;&emsp;org_code String 组织编码<br>
	 * &emsp;&emsp;&emsp;&emsp;mo_code String 工单编号<br>
	 * &emsp;&emsp;&emsp;&emsp;pl_code String 生产线编号<br>
	 * &emsp;&emsp;&emsp;&emsp;pl_name String 生产线名称<br>
	 * &emsp;&emsp;&emsp;&emsp;wp_code String 工序编号<br>
	 * &emsp;&emsp;&emsp;&emsp;wp_name String 工序名称<br>
	 * &emsp;&emsp;&emsp;&emsp;wu_code String 工作单元编号<br>
	 * &emsp;&emsp;&emsp;&emsp;wu_name String 工作单元名称<br>
	 * &emsp;&emsp;&emsp;&emsp;mtool_code String 工装编号<br>
	 * &emsp;&emsp;&emsp;&emsp;mtool_name String 工装名称<br>
	 * &emsp;&emsp;&emsp;&emsp;prod_code String 产品编号<br>
	 * &emsp;&emsp;&emsp;&emsp;prod_name String 产品名称<br>
	 * &emsp;&emsp;&emsp;&emsp;prod_desc String 产品描述<br>
	 * &emsp;&emsp;&emsp;&emsp;dev_code String 设备代码<br>
	 * &emsp;&emsp;&emsp;&emsp;dev_name String 设备名称<br>
	 */
	public void getResultMtoolUp(DataRow params) {
		// Rejects a missing org_code or mo_code. The device, process, work unit and tooling
		// getters each skip or blank their fields when their input is empty; the line and product
		// lookups key on the order.
		checkMtoolUpMoParams(params);

		// A new row always replaces params.row here, so anything earlier checks stored under
		// params.row is no longer reachable from params afterwards; only display fields are
		// collected into it.
		DataRow row = new DataRowImpl();
		params.setObject("row", row);

		// 生产线 在排程中获取
		getPlData(params, row);
		// 产品编码，名称，说明
		getMoProdData(params, row);
		// 获取工序数据，类似于被check的rows
		getMoWpData(params, row);
		// 工作单元数据
		getMoWuData(params, row);
		// 工装数据
		getMoMtoolData(params, row);
		// 设备
		getMoDevData(params, row);
	}

	private void getMoDevData(DataRow params, DataRow row) {
		// The device name is looked up only when a device code was given; otherwise dev_code and
		// dev_name are left out of row.
		if (params.notExistsOrIsEmpty("dev_code")) {
			return;
		}
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_dev");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("dev_code", params.getObject("dev_code"));
		in.setLong("check_type", 9L);
		// The bs_dev record supplies only dev_name; the dev_code echoed into row is the caller's
		// input.
		DataRow dataRow = checkHelper.checkData(in);

		row.setObject("dev_code", params.getObject("dev_code"));
		row.setObject("dev_name", dataRow.getObject("dev_name"));
	}

	/**
	 * 校验工序
	 * 
	 * @param params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 * &emsp;&emsp;org_code*String 组织编码<br>
	 * &emsp;&emsp;mo_code*String 生产工单编号<br>
	 * &emsp;&emsp;wp_code*String 工序代码<br>
	 *
	 * @retval params<br><br>
	 * <strong>返回的数据</strong><br>
	 * &emsp;&emsp;row DataRow<br>
	 * &emsp;&emsp;&emsp;&emsp;tpwp_list_id String 工序ID<br>
	 */
	public void checkMtoolUpWp(DataRow params) {
		// Order matters. checkMtoolUpTpwpList sets TPWP_LIST_ID, which the progress query binds.
		// checkMtoolUpWpProgWp may set or remove params.wu_code and stores the filtered prog_wp
		// table. checkMtoolUpWpSwpListScan then reads that table to choose the next scan step.
		checkMtoolUpWpParams(params);
		// 工序信息
		checkMtoolUpWpData(params);
		// 可能有多个赋值第一个工序id从小到大排序
		checkMtoolUpTpwpList(params);
		// 物料清单 0行提示错误
		checkMtoolUpWpMtoolList(params);
		// 进度工序 0行提示错误
		checkMtoolUpWpProgWp(params);
		// 只有一条进度工序时带出工作单元，并决定下一步扫描项
		checkMtoolUpWpSwpListScan(params);
	}

	/**
	 * 校验工作单元
	 * 
	 * @param params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 * &emsp;&emsp;org_code*String 组织编码<br>
	 * &emsp;&emsp;mo_code*String 生产工单编号<br>
	 * &emsp;&emsp;wp_code*String 工序代码<br>
	 * &emsp;&emsp;wu_code*String 工作单元编码<br>
	 *
	 * @retval params<br><br>
	 * <strong>返回的数据</strong><br>
	 * &emsp;&emsp;row DataRow<br>
	 * &emsp;&emsp;&emsp;&emsp;tpwp_list_id String 工序ID<br>
	 */
	public void checkMtoolUpWu(DataRow params) {
		// Same chain for an explicit work unit. The process id from checkMtoolUpTpwpList is needed
		// by checkMtoolUpWuProgWp, whose prog_wp table is filtered and checked by
		// checkMtoolUpWuProgWpStat before the process tooling bill is loaded into row.mtool_list.
		checkMtoolUpWuParams(params);
		checkMtoolUpWuData(params);
		// 工序信息
		checkMtoolUpTpwpList(params);
		// 进度工序 0行提示错误
		checkMtoolUpWuProgWp(params);
		// 校验进度工序状态
		checkMtoolUpWuProgWpStat(params);
		// 物料清单 0行提示错误
		checkMtoolUpWuMtoolList(params);
	}


	/**
	 * 工装上机校验
	 * 
	 * @param params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 * &emsp;&emsp;org_code*String 组织编码<br>
	 * &emsp;&emsp;mtool_code*String 工装编码<br>
	 * &emsp;&emsp;wp_code*String 工序编码<br>
	 * &emsp;&emsp;mo_code*String 工单编码<br>
	 * &emsp;&emsp;wu_code String 工作单元<br>
	 * &emsp;&emsp;pl_code String 上线线<br>
	 */
	public void checkMtoolUp(DataRow params) {
		// Requires org_code, mo_code, wp_code and mtool_code, and creates row when absent.
		// checkMtoolUpMtoolStat stores bs_mtool_hd and bs_mtool_md_hd, read by the life check, the
		// bill match and the device-model step. checkMtoolUpMoWpWu stores mtool_list and
		// tpwp_list_id. checkMtoolUpMtoolList stores bs_mo_mn_mtool_hd and mn_mtool_dosage, used
		// by both quantity checks. checkMtoolUpMtoolBsMoProgWp leaves the single progress row that
		// saveMtoolUp updates.
		checkMtoolUpMtoolParams(params);
		// 获取工装基础信息
		checkMtoolUpMtoolStat(params);
		// 工装保养信息
		checkMtoolUpMds(params);
		// 上机前工装状态检验扩展方法，检查工装是否可上机，有可能是异常提示，也有可能是异常卸载工装在别的地方
		checkMtoolUpLdPost(params);
		// 工装寿命提示
		checkMtoolUpEamOrQty(params);
		// 校验工序工单
		checkMtoolUpMoWpWu(params);
		// 物料清单
		checkMtoolUpMtoolList(params);
		// 上机时一致性检验：看其他拿了几个
		checkMtoolUpLdQty(params);

		// 接口点
		checkHelper.checkCustomInterfaceCall(() -> {
			// mes.mtool.ld.check.for.api
			mesServiceIntercept.mesMtoolLdCheckForApi(params);
		});
		// 检查子工序是否计数
		checkMtoolUpLdQtys(params);
		// 需要更新mo_prog_Wp
		checkMtoolUpMtoolBsMoProgWp(params);
		// 工装型号关联设备型号时，判断是否需要扫描设备
		checkMtoolUpDsDmd(params);
	}

	/**
	 * 工装型号维护了设备型号时返回设备型号列表，并设置是否需要扫描设备(scan_dev)
	 * 
	 * @param params
	 */
	private void checkMtoolUpDsDmd(DataRow params) {
		// Runs only for page requests. It decides whether the page must also scan a device:
		// scan_dev is set only when the tooling's model has linked device models, and is left
		// untouched otherwise.
		if (params.notExistsOrIsEmpty("page")) {
			return;
		}
		DataRow row = params.getObject("row", DataRow.class);
		DataRow mtoolHd = row.getObject("bs_mtool_hd", DataRow.class);
		String sql = " select dmd_code from bs_mtool_md_dmd where org_code=:org_code and mmd_code=:mmd_code";
		DataRow t = new DataRowImpl();
		// Binds org_code and mmd_code taken from the tooling header that checkMtoolUpMtoolStat
		// stored in row.
		t.addAll(mtoolHd, "org_code", "mmd_code");
		DataTable dts = masterDaoHelper.select(sql, t);
		if (dts.isEmpty()) {
			return;
		}
		params.setObject("scan_dev", "y");
		// The allowed device models are returned in row.ds_dmd; the page passes them back as
		// ds_dmd to checkMtoolUpDev when a device is scanned.
		row.setObject("ds_dmd", dts);
		// Loads the order header on demand if row does not already hold it, because cal_res_type
		// is read from it next.
		if (row.notExistsOrIsEmpty(BS_MO_HD)) {
			checkMtoolUpMoGetMoData(params);
		}
		DataRow moHd = row.getObject(BS_MO_HD, DataRow.class);
		// Only when cal_res_type is 1 are the production line's devices considered; for any other
		// value scan_dev stays "y".
		if (1 == moHd.getInt("cal_res_type")) {
			// 生产线上已有匹配型号的设备时无需扫描设备
			DataTable dsPlDmd = queryDsPlDmd(params);
			if (dsPlDmd.isEmpty()) {
				params.setObject("scan_dev", "y");
			}
			// Example: tooling models {A, B} and line devices with models {B, C} share the key B,
			// so the result is non-empty and scan_dev becomes "n". With line models {C} only,
			// scan_dev stays "y".
			DataTable dataTable = BsUtils.commonKeys(dts, dsPlDmd, "dmd_code", "dmd_code");
			if (dataTable.isNotEmpty()) {
				params.setObject("scan_dev", "n");
			}
		}
	}

	/**
	 * 获取生产线上的设备及其设备型号
	 * 
	 * @param params
	 * @return 生产线设备列表
	 */
	private DataTable queryDsPlDmd(DataRow params) {
		// Resolves the line code from params.pl_code or, when that is empty, from the order
		// schedule, then lists each device on that line together with its model.
		String plCode = "";
		DataRow row = params.getObject("row", DataRow.class);
		if (params.notExistsOrIsEmpty("pl_code")) {
			// The schedule is re-read only when row already holds mo_sched_hd; otherwise plCode
			// stays empty and the query runs with that value. A schedule without pl_code returns
			// an empty table without querying.
			if (row.existsAndNotEmpty("mo_sched_hd")) {
				// Re-reads the schedule and overwrites row.mo_sched_hd; its line comparison is
				// skipped because params.pl_code is empty on this path.
				checkMtoolUpMoBsMoSched(params);
				DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
				if (moSchedHd.notExistsOrIsEmpty("pl_code")) {
					return new DataTable();
				}
				plCode = moSchedHd.getString("pl_code");
			}
		} else {
			plCode = params.getString("pl_code");
		}
		// The left join keeps line devices that have no bs_dev row, with a null dmd_code that
		// cannot match any tooling model.
		String sql = " select a.dev_code,b.dmd_code from bs_pl_dev a \n" +
				"left join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code \n" +
				"where a.org_code=:org_code and a.pl_code=:pl_code ";
		DataRow t = new DataRowImpl();
		t.setObject("org_code", params.getObject("org_code"));
		t.setObject("pl_code", plCode);
		return masterDaoHelper.select(sql, t);
	}

	/**
	 * 校验dev
	 *
	 * @param params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 * &emsp;&emsp;org_code*String 组织代码<br>
	 * &emsp;&emsp;mo_code*String 工单编号<br>
	 * &emsp;&emsp;mtool_code*String 工装编号<br>
	 * &emsp;&emsp;dev_code*String 设备代码<br>
	 * &emsp;&emsp;ds_dmd*DataTable 设备模型<br>
	 */
	public void checkMtoolUpDev(DataRow params) {
		// org_code, mo_code, mtool_code and dev_code go through checkDataRow, and ds_dmd through
		// checkParams. ds_dmd is the table checkMtoolUpDsDmd returned in row.ds_dmd.
		checkHelper.checkDataRow(params, new String[] {"org_code","mo_code","mtool_code","dev_code"}, 3L);
		checkHelper.checkParams(params, new String[] {"ds_dmd"}, 3L);
		// Creates row when the call arrives without one, so the device header has somewhere to go.
		if(params.notExistsOrIsEmpty("row")){
			params.setObject("row", new DataRowImpl());
		}
		DataRow row = params.getObject("row",DataRow.class);

		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_dev");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("dev_code", params.getObject("dev_code"));
		in.setLong("check_type", 9L);
		DataRow devHd = checkHelper.checkData(in);
		row.setObject("dev_hd", devHd);

		DataTable dsDmd = params.getObject("ds_dmd", DataTable.class);
		// Filters ds_dmd to rows whose dmd_code equals the scanned device's model. An empty result
		// means the device's model is not linked to the tooling's model, and the scan is rejected
		// with mes.msg.2224.
		DataTable dataTable = BsUtils.commonKey(dsDmd, "dmd_code", devHd.getString("dmd_code"), "dmd_code", true);
		if(dataTable.isEmpty()){
			String msg = messageHelper.getAsFormat("mes.msg.2224",params.getString("mtool_code"),params.getString("dev_code"));
			throw new BusinessException(msg);
		}
	}

	/**
	 * 扫描工作单元插件
	 * 
	 * @param params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 * &emsp;&emsp;aorg_code*String 组织编码<br>
	 * &emsp;&emsp;amo_code*String 工单编码<br>
	 * &emsp;&emsp;awp_code*String 工序编码<br>
	 * &emsp;&emsp;amtool_code*String 工装编码<br>
	 */
	public void checkMesMtoolOnLine(DataRow params) {
		// Requires the a-prefixed inputs and creates row, then strips the prefix so the shared
		// checkMtoolUp chain can read the plain names.
		checkMesMtoolOnLineParams(params);
		// 处理 params 的有一部分是参数带a的，有一部分是不带的
		checkMesPostOnLineDela(params);
		checkMtoolUp(params);
	}

	/**
	 * 获取工序列表
	 * 
	 * @param params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 * &emsp;&emsp;org_code*String 组织编码<br>
	 * &emsp;&emsp;mo_code*String 工单编码<br>
	 *
	 * @retval params<br><br>
	 * <strong>返回的数据</strong><br>
	 * &emsp;&emsp;dts DataTable<br>
	 * &emsp;&emsp;&emsp;&emsp;mo_tpwp_id String 工序ID（1）<br>
	 * &emsp;&emsp;&emsp;&emsp;wp_code String 工序代码<br>
	 * &emsp;&emsp;&emsp;&emsp;wp_name String 工序名称<br>
	 * &emsp;&emsp;&emsp;&emsp;wp_mtldo_stat String 工装状态操作（n：不操作，y：操作）<br>
	 * &emsp;&emsp;&emsp;&emsp;wp_pstldo_stat String 后工序状态操作（n：不操作，y：操作）<br>
	 * &emsp;&emsp;&emsp;&emsp;has_mn_mtool String 存在工装（n：不存在，y：存在）<br>
	 * &emsp;&emsp;&emsp;&emsp;has_mn_post String 存在后工序（n：不存在，y：存在）<br>
	 */
	public void getMoWpList(DataRow params) {
		// Requires org_code and mo_code; the list is returned under params.dts.
		checkMoWpListParams(params);
		DataTable moWpListDatas = getMoWpListDatas(params);
		params.setObject("dts", moWpListDatas);
	}

	/**
	 * 保存工装上机信息
	 * 
	 * @param params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 * &emsp;&emsp;org_code*String 组织编码<br>
	 * &emsp;&emsp;mo_code*String 工单编码<br>
	 * &emsp;&emsp;wp_code*String 工序代码<br>
	 * &emsp;&emsp;mtool_code*String 工装编码<br>
	 * &emsp;&emsp;row*DataRow 校验存储数据<br>
	 */
	@MasterTransactional
	public void saveMtoolUp(DataRow params) {
		// Requires a row filled by checkMtoolUp on the same params. The tooling update must
		// precede the log step, because the non-EAM update stores the changed tooling fields in
		// row.mtool_log, which the log step attaches.
		saveMtoolUpMtoolParams(params);
		DataRow row = params.getObject("row", DataRow.class);
		// 更新工装
		saveMtoolUpEam(params);
		// 上机记录
		saveMtoolUpAddMmeam(params, row);
		// 添加日志
		saveMtoolUpAddMmeamLog(params, row);
		// 更新进度工序上机状态
		saveMtoolUpMtoolBsMoProgWp(params, row);
		// 接口 mes.mtool.ld.save.for.api
		checkHelper.checkCustomInterfaceCall(() -> {
			// Extension hook, called with the same params after the mount record, log and progress
			// status have been written.
			mesServiceIntercept.mesMtoolLdSaveForApi(params);
		});
	}



	/**
	 * 工装上机扫描信息补充
	 * 
	 * @param params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 * &emsp;&emsp;org_code*String 组织编码<br>
	 * &emsp;&emsp;mo_code*String 工单编码<br>
	 * &emsp;&emsp;mtool_code*String 工装编码<br>
	 * &emsp;&emsp;wp_code*String 工序编码<br>
	 * &emsp;&emsp;wu_code String 工作单元编码<br>
	 * &emsp;&emsp;row*DataRow 校验存储数据<br>
	 * &emsp;&emsp;scan String 页面接受（scan_org 【org】填入，scan_wp【wp】填入，scan_wu【wu】填入，scan_mtool【mtool】填入）<br>
	 *
	 * @retval params<br><br>
	 * <strong>返回的数据</strong><br>
	 * &emsp;&emsp;scan_message String 单据扫描错误提示信息<br>
	 * &emsp;&emsp;scan String 页面接收的指针信息<br>
	 */
	public void scanMtoolUp(DataRow params) {
		// Requires org_code, mo_code, wp_code, mtool_code and row, and clears any scan value left
		// from a previous step so a stale pointer is not returned.
		scanMtoolUpMtoolParams(params);
		DataRow row = params.getObject("row", DataRow.class);
		// 查询子工序是否上机数量
		getDsNotCmpWp(params);
		// wp_mtld_stat is the status checkMtoolUpLdQtys computed for this mount: 1 when this
		// tooling brings the mounted count up to the bill dosage, otherwise 2. checkMtoolUp must
		// therefore have run on this row.
		int wpMtldStat = row.getInt("wp_mtld_stat");
		// 判断当前子工序是否已经上机  将用户输入的wp_code做对比 是否存在上机数据
		if(1!=wpMtldStat){
			setScanNotAlready(params);
			if(params.existsAndNotEmpty("scan_message")){
				return;
			}
		}

		// 子工序已记数
		if(1 == wpMtldStat){
			setScanIsAlready(params);
		}
	}

	/**
	 * 子工序已记数
	 * params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 */
	private void setScanIsAlready(DataRow params) {
		// With a work unit given, first looks for other open places of the same process; without
		// one, decides over the whole order.
		if(params.existsAndNotEmpty("wu_code")){
			// 查找有哪几个未记数
			toDsNotCmpWpIsWp(params);
		}else {
			toDsNotCmpWpIsNull(params);
		}
	}

	/**
	 * ds_not_cmp_wp comes from getDsNotCmpWp, which scanMtoolUp runs before any of the scan
	 * helpers.
	 */
	private void toDsNotCmpWpIsNull(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataTable dsNotCmpWp = row.getObject("ds_not_cmp_wp",DataTable.class);
		// 记数到这条数据时，所有的都记数了
		if(dsNotCmpWp.isEmpty()){
			// An empty list means no open progress place still lacks tooling, so the page returns
			// to the organisation scan with a success prefix. Otherwise it asks for another
			// process.
			String msg= messageHelper.getAsFormat("mes.msg.0056",params.getString("mo_code"));
			params.setString("scan",SCANORG);
			params.setString("scan_message",messageHelper.get("common.ui.pda.operatesuccess")+msg);
		}else {
			String msg= messageHelper.getAsFormat("mes.msg.0057",params.getString("mtool_code"),params.getString("wp_code"));
			params.setString("scan",SCAN_WP);
			params.setString("scan_message",msg);
		}
	}
	/**
	 * Decides within the scanned process. If rows of the same process are still under-equipped,
	 * another work unit of it needs tooling and the page asks for a work unit; otherwise the
	 * order-wide decision applies.
	 */
	private void toDsNotCmpWpIsWp(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		String wpCode = params.getString("wp_code");
		DataTable dsNotCmpWp = row.getObject("ds_not_cmp_wp",DataTable.class);
		// Matches on process code only; rows without a wp_code are ignored.
		List<DataRowImpl> list = dsNotCmpWp.stream().filter(b -> b.existsAndNotEmpty("wp_code") && b.getString("wp_code").equals(wpCode)).collect(Collectors.toList());
		if(!list.isEmpty()){
			String msg= messageHelper.getAsFormat("mes.msg.0058",params.getString("mtool_code"),params.getString("wu_code"));
			params.setString("scan",SCAN_WU);
			params.setString("scan_message",msg);
		}else {
			toDsNotCmpWpIsNull(params);
		}
	}

	/**
	 * 子工序未记数
	 * params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 *
	 */
	private void setScanNotAlready(DataRow params) {
		// Chooses the next scan when the current place is not yet full after this mount.
		DataRow row = params.getObject("row",DataRow.class);
		String wpCode = params.getString("wp_code");
		DataTable dsNotCmpWp = row.getObject("ds_not_cmp_wp",DataTable.class);
		if(params.existsAndNotEmpty("wu_code")){
			String wuCode = params.getString("wu_code");
			// The work unit and the process are matched in separate passes, so they need not be on
			// the same row. When both are found, the page keeps asking for tooling.
			List<DataRowImpl> list1 = dsNotCmpWp.stream().filter(b -> b.existsAndNotEmpty("wu_code") && b.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
			List<DataRowImpl> list2 = dsNotCmpWp.stream().filter(b -> b.existsAndNotEmpty("wp_code") && b.getString("wp_code").equals(wpCode)).collect(Collectors.toList());
			if(!list1.isEmpty()&&!list2.isEmpty()){
				String msg= messageHelper.getAsFormat("mes.msg.0055",params.getString("mtool_code"));
				params.setString("scan",SCAN_MTOOL);
				params.setString("scan_message",msg);
				return;
			}else{
				// Falls back to the process-level decision, which sets scan_message in each of its
				// branches.
				toDsNotCmpWpIsWp(params);
			}
		}
			// 如果不是以上情况
		if(params.notExistsOrIsEmpty("scan_message")){
			List<DataRowImpl> list = dsNotCmpWp.stream().filter(b -> b.existsAndNotEmpty("wp_code") && b.getString("wp_code").equals(wpCode)).collect(Collectors.toList());
			if(!list.isEmpty()){
				String msg= messageHelper.getAsFormat("mes.msg.0055",params.getString("mtool_code"));
				params.setString("scan",SCAN_MTOOL);
				params.setString("scan_message",msg);
			}else {
				toDsNotCmpWpIsNull(params);
			}
		}
	}

	private void getDsNotCmpWp(DataRow params) {
		// Lists the order's open progress places (no tf_date, not cancelled, wp_mtld_stat 0 or 2)
		// whose summed main-model dosage exceeds the count of mmd_type-1 tooling mounted there.
		// Example: dosage 2 with one mounted unit gives a row (2 > 1), and two mounted units drop
		// it. The dosage is summed per process, while the mounted count is per process and work
		// unit.
		String sql = "with tmp_wp_prog as (select t.wp_code,p.wu_code,p.wp_mtld_stat  from bs_mo_prog_wp p \n" +
				" left join bs_mo_tpwp t on p.mo_tpwp_id=t.mo_tpwp_id \n" +
				" where 1=1 and p.org_code=:org_code and p.mo_code =:mo_code  and p.tf_date is null and p.is_cancel='n' and p.wp_mtld_stat in (0,2)),\n" +
				" tmp_cmp as (select m.wp_code,m.wu_code,count(1) cn from mes_mo_eam m \n" +
				"inner join bs_mtool mt on mt.org_code =m.org_code and mt.mtool_code =m.eam_code \n" +
				" inner join bs_mtool_md md on md.org_code =mt.org_code and md.mmd_code =mt.mmd_code \n" +
				" where m.org_code =:org_code and m.mo_code =:mo_code  and m.is_rel_mo ='y' and m.eam_src =2 and md.mmd_type=1\n" +
				" group by m.wp_code,m.wu_code),\n" +
				"tmp_mtool_mn as (select a.wp_code,sum(a.dosage) dosage from bs_mo_mn_mtool a \n" +
				" inner join bs_mtool_md md on a.org_code =md.org_code and a.mmd_code =md.mmd_code \n" +
				" where a.org_code =:org_code and a.mo_code =:mo_code and a.is_main_mmd='y' and md.mmd_type=1 \n" +
				" group by a.wp_code) \n" +
				"select a.wp_code,a.wu_code,b.dosage,case when c.cn is not null then c.cn else 0 end cn \n" +
				"from tmp_wp_prog a \n" +
				"left join tmp_mtool_mn b on a.wp_code=b.wp_code \n" +
				"left join tmp_cmp c on a.wp_code=c.wp_code and a.wu_code=c.wu_code \n" +
				"where b.dosage>case when c.cn is not null then c.cn else 0 end ";
		DataRow t = new DataRowImpl();
		// Binds only org_code and mo_code from params.
		t.addAll(params,"org_code","mo_code");
		DataTable dts = masterDaoHelper.select(sql,t);
		DataRow row = params.getObject("row",DataRow.class);
		// Stored in row for the setScan helpers, which filter it by process and work unit.
		row.setObject("ds_not_cmp_wp",dts);
	}

	/**
	 * 批量计算工序的工装/岗位上机状态
	 * 
	 * @param params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 * &emsp;&emsp;org_code*String 组织编码<br>
	 * &emsp;&emsp;mo_code*String 工单编码<br>
	 * &emsp;&emsp;dts*DataTable 用户输入的信息<br>
	 * &emsp;&emsp;&emsp;&emsp;wp_code String 工序编码（1）<br>
	 */
	public void mtoolPostUp(DataRow params) {
		// 入参检查
		checkSetMoWpListParams(params);
		// 扫描行数据检查,并组装返回结果集
		mtoolPostUpDts(params);
	}


	/**
	 * 保存工装/岗位上机状态
	 * 
	 * @param params<br><br>
	 * <strong>用户输入的数据[必须]</strong><br>
	 * &emsp;&emsp;org_code*String 组织编码<br>
	 * &emsp;&emsp;mo_code*String 工单编码<br>
	 * &emsp;&emsp;row*DataRow 校验存储数据<br>
	 * &emsp;&emsp;dts*DataTable 用户输入扫描工序<br>
	 * &emsp;&emsp;&emsp;&emsp;wp_code String 工序代码<br>
	 */
	@MasterTransactional
	public void saveMtoolPostUp(DataRow params) {


		// Writes the prog_wp_saves batch that mtoolPostUp built in row; row is required here.
		saveMtoolPostUpData(params);

		checkHelper.checkCustomInterfaceCall(() -> {
			// Extension hook, called with the same params after the status rows are written.
			mesServiceIntercept.mesChangeMtoolAndPostStatSaveForApi(params);
		});
	}


	/**
	 * 去掉参数名的a前缀
	 * 
	 * @param params
	 */
	private void checkMesPostOnLineDela(DataRow params) {
		DataRow copy = new DataRowImpl();
		copy.addAll(params);
		Iterator<String> iterator = copy.keySet().iterator();
		while (iterator.hasNext()) {
			String next = iterator.next();
			if (next.length() > 1 && next.startsWith("a")) {
				params.setObject(next.substring(1), params.getObject(next));
				params.remove(next);
			}
		}
	}

	/**
	 * Validates the a-prefixed names, since the prefix is stripped only afterwards.
	 */
	private void checkMesMtoolOnLineParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "aorg_code", "amo_code", "awp_code", "amtool_code" }, 3L);
		if (params.notExistsOrIsEmpty("row")) {
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
		}
	}

	/**
	 * 校验工序工单
	 * 
	 * @param params
	 */
	private void checkMtoolUpMoWpWu(DataRow params) {
		// 工单
		checkMtoolUpMoData(params);
		// A work unit of "-" is treated like none, so only the process is checked. Otherwise the
		// given work unit must have progress rows of its own.
		if (params.notExistsOrIsEmpty("wu_code") || "-".equals(params.getString("wu_code"))) {
			checkMtoolUpWp(params);// check工序
		} else {
			checkMtoolUpWu(params);// check工作单元
		}
	}

	
	/**
	 * 实体编码 (专业扩展)校验工装寿命
	 * 
	 * @param params
	 */
	private void checkMtoolUpEamOrQty(DataRow params) {
		// Checks tooling usage limits. With EAM enabled, the EAM service evaluates the tooling.
		// Otherwise bsCheckMtoolTimesAndDays evaluates the tooling and model headers stored by
		// checkMtoolUpMtoolStat. Either result's warnmsg becomes a confirmable warning, but only
		// for page requests.
		DataRow row = params.getObject("row", DataRow.class);
		if (grantHelper.enableEam()) {
			// 启用EAM
			DataRow tempIn = new DataRowImpl();
			// Inputs use the a-prefixed names this service reads; ammd_type is 1, the same model
			// type checkMtoolUpMds insists on.
			tempIn.setObject("aorg_code", params.getObject("org_code"));
			tempIn.setObject("amtool_code", params.getObject("mtool_code"));
			tempIn.setObject("ammd_type", 1);
			DataRow resultData = eamMtoolCommonService.eamCheckMtoolForOnline(tempIn);

			// A previous "n" answer is discarded, so the warning is raised again.
			if (params.exists(MTOOL_UP_3) && "n".equals(params.getString(MTOOL_UP_3))) {
				params.remove(MTOOL_UP_3);
			}

			if (params.notExistsOrIsEmpty(MTOOL_UP_3)) {
				// Requests without page never get the warning, although the check call above has
				// already been made.
				if (params.notExistsOrIsEmpty("page")) {
					return;
				}
				if (resultData.existsAndNotEmpty("warnmsg")) {
					String warnMsg = resultData.getString("warnmsg");
					params.setObject("warnmsg", warnMsg);
					String msg = messageHelper.getAsFormat("mes.msg.1739", warnMsg);
					// warnmsg is left in params for the page. The page resubmits with mtool_up_3
					// set, and any value other than "n" then skips this block.
					throw new ClientConfirmException(MTOOL_UP_3, msg);
				}
			}// 添加warnmsg字段的话说明需要弹窗，下面可以直接不调用
		} else {
			// 未启用EAM
			// 工装信息
			DataRow dsMtool = row.getObject("bs_mtool_hd", DataRow.class);
			// 子表信息
			DataRow dsMmd = row.getObject("bs_mtool_md_hd", DataRow.class);
			// Both headers must already be in row; checkMtoolUpMtoolStat, which runs earlier in
			// checkMtoolUp, stores them.
			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("aorg_code", params.getString("org_code"));
			dataRow.setObject("dsmtool", dsMtool);
			dataRow.setObject("dsmmd", dsMmd);
			dataRow.setObject("ammd_type", 1);
			DataRow bsCheckMtoolResult = bsService.bsCheckMtoolTimesAndDays(dataRow);

			// Same confirmation handling as the EAM branch, under mtool_up_1.
			if (params.exists(MTOOL_UP_1) && "n".equals(params.getString(MTOOL_UP_1))) {
				params.remove(MTOOL_UP_1);
			}
			if (params.notExistsOrIsEmpty(MTOOL_UP_1)) {
				if (params.notExistsOrIsEmpty("page")) {
					return;
				}
				if (bsCheckMtoolResult.existsAndNotEmpty("warnmsg")) {
					String warnMsg = bsCheckMtoolResult.getString("warnmsg");
					params.setObject("warnmsg", warnMsg);
					String msg = messageHelper.getAsFormat("mes.msg.1739", warnMsg);
					throw new ClientConfirmException(MTOOL_UP_1, msg);
				}
			}
		}
	}

	/**
	 * 上机前工装状态校验
	 * 
	 * @param params
	 */
	private void checkMtoolUpLdPost(DataRow params) {
		// Finds places where this tooling is currently mounted (is_rel_mo "y") and stores them in
		// row.ld_post. An empty list means it is free to mount.
		DataRow row = params.getObject("row", DataRow.class);

		String sql = "select moeam_inc, org_code, mo_code, pl_code,\n" +
				"wp_code, wu_code, rel_dev_code,\n" +
				"eam_is_main, eam_main_code,eam_code from mes_mo_eam \n" +
				"where org_code = :org_code and eam_code =:eam_code\n" +
				" and is_rel_mo =:is_rel_mo  ";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("eam_code", params.getObject("mtool_code"));
		temp.setObject("is_rel_mo", "y");
		// 用这个工装上机的列表
		DataTable ldPost = masterDaoHelper.select(sql, temp);
		row.setObject("ld_post", ldPost);
		if (ldPost.isEmpty()) {
			return;
		}

		// Builds a key from order, process and work unit, leaving out a missing or "-" work unit.
		// Example: order M1, process W2, unit U3 gives "M1W2U3". An existing mount with the same
		// key means the tooling is already mounted here, and the mount is rejected.
		String moWpKey = params.getString("mo_code") + params.getString("wp_code");
		if (params.existsAndNotEmpty("wu_code") && !"-".equals(params.getString("wu_code"))) {
			moWpKey += params.getString("wu_code");
		}
		for(DataRowImpl b:ldPost.getRows()){
			String ldKey = b.getString("mo_code")+b.getString("wp_code");
			if(b.existsAndNotEmpty("wu_code")&&!"-".equals(b.getString("wu_code"))){
				ldKey+= b.getString("wu_code");
			}
			if(moWpKey.equals(ldKey)){
				String msg = messageHelper.getAsFormat("mes.msg.1738",b.getString("eam_code"));
				throw new BusinessException(msg);
			}
		}
		// 确认弹出后处理
		if ((params.notExists(MTOOL_UP_2) || "n".equals(params.getString(MTOOL_UP_2))) && ldPost.isNotEmpty()) {
			// Mounted elsewhere and not yet confirmed. Only the first existing mount is named,
			// with its work unit appended when it has a real one.
			DataRow ldProdHd = ldPost.get(0);
			String names = null;
			// Without page the requested process code is shown; with page, the process of the
			// existing mount.
			if (params.notExistsOrIsEmpty("page")) {
				names = params.getString("wp_code");
			} else {
				names = ldPost.get(0).getString("wp_code");
			}
			if (ldProdHd.existsAndNotEmpty("wu_code") && !"-".equals(ldProdHd.getString("wu_code"))) { // 判断工作单元
				names += messageHelper.get("common.stopsign") + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + ldProdHd.getString("wu_code");
			}
			// Requests without page cannot confirm, so they get a plain error; page requests get a
			// confirmation under mtool_up_2.
			if (params.notExistsOrIsEmpty("page")) {
				String msg = messageHelper.getAsFormat("mes.msg.1741", params.getString("mtool_code"), ldPost.get(0).getString("mo_code"), names);
				throw new BusinessException(msg);
			}
			String msg = messageHelper.getAsFormat("mes.msg.0399", params.getObject("mtool_code"), ldPost.get(0).getObject("mo_code"), names);
			throw new ClientConfirmException(MTOOL_UP_2, msg);
		}

		// 执行上机前操作
		if ((params.existsAndNotEmpty(MTOOL_UP_2) && "y".equals(params.getString(MTOOL_UP_2))) && ldPost.isNotEmpty()) {
			// After a "y" confirmation, the tooling is first unloaded through the down service,
			// reusing temp with the a-prefixed names it reads. Status and maintenance data are
			// then read again, so row.bs_mtool_hd and row.mds reflect any change the unload made.
			temp.clear();
			temp.setObject("aorg_code", params.getObject("org_code"));
			temp.setObject("amtool_code", params.getObject("mtool_code"));
			mesMtoolDownService.checkMtoolDown(temp);
			mesMtoolDownService.saveMtoolDown(temp);
			// 重新check下工装
			checkMtoolUpMtoolStat(params);
			checkMtoolUpMds(params);
		}
	}

	/**
	 * 校验工装保养数据
	 * 
	 * @param params
	 */
	private void checkMtoolUpMds(DataRow params) {
		// Loads usage counters and warning thresholds for the tooling joined with its model.
		// row.mds later supplies tot_used_times and uk_used_times to the mount record.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mtool_code", params.getObject("mtool_code"));
		
		String sql = "select d.mmd_type,m.org_code,m.mtool_code,m.mtool_name,m.created_date,m.tot_used_times,\n" +
				"m.uk_used_times,m.last_uk_date,d.uk_warn_times,\n" +
				"d.uk_warn_days,d.scrap_warn_times,d.scrap_warn_days from bs_mtool m \n" +
				"left join bs_mtool_md d on m.org_code=d.org_code and m.mmd_code =d.mmd_code \n" +
				"where m.org_code=:org_code and m.mtool_code=:mtool_code";
		// 工装保养数据
		DataRow mds = masterDaoHelper.selectOne(sql, in);
		// mtool_code_m is copied in so getColumnNameAndValue renders the tooling column label in
		// the not-found message.
		if (null == mds) {
			params.setString("mtool_code_m", params.getString("mtool_code"));
			// 工装编号:[{0}]在组织:[{1}]下不存在
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0135", checkHelper.getColumnNameAndValue(params, new String[] { "mtool_code_m" }), checkHelper.getColumnNameAndValue(params, new String[] { "org_code" })));
		}

		// 工装型号类型不为1时不允许操作
		if (mds.getInt("mmd_type") != 1) {
			// Only model type 1 may be mounted; the message shows the type's display name from
			// columnMapHelper.
			String columMtoolCode = messageHelper.get("column.mtool_code_m");
			String columnMmdType = messageHelper.get("column.mmd_type");
			int mmdType = mds.getInt("mmd_type");
			String mtoolCode = mds.getString("mtool_code");
			String value = columnMapHelper.getColumnValueName("mmd_type", mmdType);
			// {0}[{1}]的{2}为[{3}]，不允许操作
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", columMtoolCode, mtoolCode, columnMmdType, value);
			throw new BusinessException(message);
		}
		row.setObject("mds", mds);
	}

	/**
	 * 查询工序上机状态
	 * 
	 * @param params
	 */
	private void scanMtoolUpDsLdStat(DataRow params) {
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getString("org_code"));
		temp.setObject("mo_code", params.getString("mo_code"));
		temp.setObject("wp_code", params.getString("wp_code"));
		String sql = "select p.wp_mtld_stat  from bs_mo_prog_wp p \n" +
				"left join bs_mo_tpwp t on p.mo_tpwp_id=t.mo_tpwp_id \n" +
				"where p.org_code = :org_code and p.mo_code =:mo_code and t.wp_code =:wp_code and p.tf_date is null and p.is_cancel='n' ";
		masterDaoHelper.select(sql, temp);
	}

	/**
	 * 保存进度工序上机状态并记录日志
	 * 
	 * @param params
	 */
	private void saveMtoolPostUpData(DataRow params) {
		// row is required; prog_wp_saves holds one pending update per progress row, queued by
		// upBsMoProgWp.
		checkHelper.checkParams(params, new String[] { "row" }, 3L);
		DataRow row = params.getObject("row", DataRow.class);
		DataTable progWpSaves = row.getObject("prog_wp_saves", DataTable.class);
		// Nothing is written or logged when mtoolPostUp queued no progress updates.
		if (progWpSaves.isNotEmpty()) {
			masterDaoHelper.updateTable("bs_mo_prog_wp", progWpSaves.getRows());

			// 添加日志
			DataTable dts = params.getObject("dts", DataTable.class);
			// One log entry with log_type "m" is written per scanned process row, keyed by its
			// wp_code, not per progress row.
			if (dts.isNotEmpty()) {
				dts.forEach(b -> {
					DataRow logParams = new DataRowImpl();
					logParams.setString("log_type", "m");
					logParams.setString("doc_code", b.getString("wp_code"));
					masterDaoHelper.insertImsLog(logParams);
				});
			}

		}
	}

	/**
	 * 校验工单工序上机状态
	 * 
	 * @param params
	 */
	private void checkMtoolUpWuProgWpStat(DataRow params) {
		// Validates the work unit's progress rows. The counters are AtomicInteger because the
		// forEach lambdas can only capture effectively final variables.
		DataRow row = params.getObject("row", DataRow.class);
		DataTable progWp = row.getObject("prog_wp", DataTable.class);
		AtomicInteger finishedCount = new AtomicInteger();
		AtomicInteger fullLoadedCount = new AtomicInteger();
		AtomicInteger noOpCount = new AtomicInteger();
		AtomicInteger fullOrNoOpCount = new AtomicInteger();
		AtomicInteger cancelCount = new AtomicInteger();
		List<String> wus = new ArrayList<>();// 工作单元
		progWp.forEach(b -> {
			// Rows with wp_stat 4 count as finished; if every row is finished, the process needs
			// no action.
			if (4 == b.getInt("wp_stat")) {// 已完成
				finishedCount.addAndGet(1);
			}
		});

		String wpCode = params.getString("wp_code");
		// The message combines process and work unit, e.g. "W2" + stop sign + work-unit label +
		// colon + "U3".
		wpCode += messageHelper.get("common.stopsign") + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code");
		if (progWp.size() == finishedCount.get()) {
			// 工单:[{0}]的工序:[{1}]已经完成无需处理
			String msg = messageHelper.getAsFormat("mes.msg.0043", params.getString("mo_code"), wpCode);
			throw new BusinessException(msg);
		}

		// Only rows without tf_code remain; if none are left, mes.msg.1706 is raised. The filtered
		// table also replaces row.prog_wp for later steps.
		List<DataRowImpl> list = progWp.stream().filter(b -> b.notExistsOrIsEmpty("tf_code")).collect(Collectors.toList());
		if (list.isEmpty()) {
			// 未完成的加工状态被作废，不能上机操作 工单:[{0}]的工序:[{1}]加工状态被作废
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1706", params.getString("mo_code"), wpCode));
		} else {
			DataTable t = new DataTable();
			t.addRows(list);
			row.setObject("prog_wp", t);
			progWp = t;
		}

		progWp.forEach(b -> {
			if (1 == b.getInt("wp_mtld_stat")) {// 已上满
				fullLoadedCount.addAndGet(1);
			}
			if (10 == b.getInt("wp_mtld_stat")) {// 不要操作
				noOpCount.addAndGet(1);
			}
			if (1 == b.getInt("wp_mtld_stat") || 10 == b.getInt("wp_mtld_stat")) {// 已上满 || 不要操作
				fullOrNoOpCount.addAndGet(1);
			}
			if ("y".equals(b.getString("is_cancel"))) {// 作废
				cancelCount.addAndGet(1);
			}
			if (b.existsAndNotEmpty("wu_code") && !"-".equals(b.getString("wu_code")) && !wus.contains(b.getString("wu_code"))) {
				wus.add(b.getString("wu_code"));
			}
		});
		// If every remaining row is full (wp_mtld_stat 1), the mount is rejected.
		if (fullLoadedCount.get() == progWp.size()) {// 全部已上满
			String value = columnMapHelper.getColumnValueName("wp_mtld_stat", 1);
			// 工单:[{0}]的工序:[{1}]加工状态为[{2}]
			String msg = messageHelper.getAsFormat("mes.msg.1737", params.getString("mo_code"), wpCode, value);
			throw new BusinessException(msg);
		}
		// Example: two rows with status 1 and 10 fail the all-full test (1 of 2) but pass the
		// full-or-no-op test (2 of 2), so the error shows the label of status 10.
		if (noOpCount.get() == progWp.size() || fullOrNoOpCount.get() == progWp.size()) { // 全部为已上满或不要操作
			String value = columnMapHelper.getColumnValueName("wp_mtld_stat", 10);
			// 工单:[{0}]的工序:[{1}]加工状态为[{2}]
			String msg = messageHelper.getAsFormat("mes.msg.1737", params.getString("mo_code"), wpCode, value);
			throw new BusinessException(msg);
		}
		// If every row is cancelled, the message lists at most three distinct work units, appended
		// without a separator.
		if (cancelCount.get() == progWp.size()) { // 全是作废的
			wpCode = params.getString("wp_code");
			if (!wus.isEmpty()) {
				wpCode += messageHelper.get("common.stopsign") + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon");
				for (int i = 0; i < wus.size(); i++) {
					if (i == 3) {// 最多显示3条
						break;
					}
					wpCode += wus.get(i);
				}

			}
			// 工单:[{0}]的工序:[{1}]已作废无需处理
			String msg = messageHelper.getAsFormat("mes.msg.1733", params.getString("mo_code"), wpCode);
			throw new BusinessException(msg);
		}
	}

	/**
	 * 获取进度工序
	 * 
	 * @param params
	 */
	private void checkMtoolUpWuProgWp(DataRow params) {
		// Selects progress rows for the process id from checkMtoolUpTpwpList and the exact work
		// unit given; an empty result is rejected with mes.msg.1706.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("wu_code", params.getObject("wu_code"));
		in.setObject("mo_tpwp_id", row.getString(TPWP_LIST_ID));

		String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat,\n" +
				"wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate,\n" +
				"wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq,\n" +
				"wp_scqty, wp_rwqty, wp_mjqty, wp_flqty, wp_clqty, tb_date, tb_user,\n" +
				"tf_date, tf_user, tf_code, pspl_fst_rs \n" +
				"from bs_mo_prog_wp \n" +
				"where org_code =:org_code and mo_code =:mo_code \n" +
				"and mo_tpwp_id =:mo_tpwp_id and wu_code =:wu_code ";
		// 进度工序
		DataTable dts = masterDaoHelper.select(sql, in);
		// Stored before the empty check; checkMtoolUpWuProgWpStat reads and filters it next.
		row.setObject("prog_wp", dts);
		// 异常1706
		if (dts.isEmpty()) {
			String wpCode = params.getString("wp_code");
			wpCode += messageHelper.get("common.stopsign") + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code");
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1706", params.getString("mo_code"), wpCode));
		}
	}

	/**
	 * 记录工装上机日志
	 * 
	 * @param params
	 * @param row
	 */
	private void saveMtoolUpAddMmeamLog(DataRow params, DataRow row) {
		// Writes an EAM log entry under the fixed event code for the tooling, taking mtool_code
		// and mmd_code from the header in row.
		DataRow bsMtoolHd = row.getObject("bs_mtool_hd", DataRow.class);
		BsLogDto logDto = new BsLogDto();
		logDto.getBody().setString("org_code", params.getString("org_code"));
		logDto.getBody().setString("evt_code", "EVT_EAM000029");
		logDto.getBody().setString("eam_code", bsMtoolHd.getString("mtool_code"));
		logDto.getBody().setString("eam_model_code", bsMtoolHd.getString("mmd_code"));
		logDto.getBody().setInt("eam_model_src", 2);
		// 工装变更数据
		if (row.existsAndNotEmpty("mtool_log")) {
			// mtool_log exists only after the non-EAM tooling update; with EAM enabled, the log
			// carries no bs_mtool block.
			DataRow mtoolLog = row.getObject("mtool_log", DataRow.class);
			logDto.add("bs_mtool").addAll(mtoolLog);
		}
		bsService.insertBsEamLog(logDto);
	}

	/**
	 * 只有一条进度工序时带出工作单元并扫描工装，否则扫描工作单元
	 * 
	 * @param params
	 */
	private void checkMtoolUpWpSwpListScan(DataRow params) {
		// A single progress row fills in its work unit (unless it is "-") and asks for tooling
		// next; several rows ask for a work unit instead.
		DataRow row = params.getObject("row", DataRow.class);
		DataTable progWp = row.getObject("prog_wp", DataTable.class);
		if (progWp.size() == 1) {
			DataRow progWpData = progWp.get(0);
			if (progWpData.existsAndNotEmpty("wu_code") && !"-".equals(progWpData.getString("wu_code"))) {
				params.setString("wu_code", progWpData.getString("wu_code"));
			}
			// 下一步扫描工装
			params.setString("scan", SCAN_MTOOL);
		} else {
			// 多条进度工序，需扫描工作单元
			params.setString("scan", SCAN_WU);
		}
	}

	/**
	 * 计算本次上机后的工序上机状态
	 * 
	 * @param params
	 */
	private void checkMtoolUpLdQtys(DataRow params) {

		// Predicts the process status after this mount. It counts tooling of model type 1 or 4
		// already mounted at the process (and at the work unit, if given), then adds one for the
		// current unit.
		DataRow row = params.getObject("row", DataRow.class);

		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("wp_code", params.getObject("wp_code"));
		in.setObject("mo_code", params.getObject("mo_code"));

		String sql = "select count(1) as qty from mes_mo_eam m \n"+
		"inner join bs_mtool mt on mt.org_code =m.org_code and mt.mtool_code =m.eam_code \n"+
		"inner join bs_mtool_md md on md.org_code =mt.org_code and md.mmd_code =mt.mmd_code \n"+
		"where m.org_code =:org_code and m.mo_code =:mo_code and m.wp_code =:wp_code  \n"+
		"and m.is_rel_mo ='y' and m.eam_src =2  and md.mmd_type in (1,4) ";

		// A given work unit narrows the count; a value of "-" is bound as is.
		if (params.existsAndNotEmpty("wu_code")) {
			sql += " and m.wu_code=:wu_code ";
			in.setObject("wu_code", params.getObject("wu_code"));
		}
		DataRow ldQtys = masterDaoHelper.selectOne(sql, in);

		BigDecimal mnMtoolDosage = row.getNumeric("mn_mtool_dosage");
		long qty = ldQtys.getLong("qty");
		int wpMtldStat = 2;
		// Example: a bill dosage of 2 with one unit mounted gives 1 + 1 = 2 ≥ 2, status 1 (full);
		// with none mounted, 1 < 2, status 2 (partly). mn_mtool_dosage comes from
		// checkMtoolUpMtoolList.
		if (NumberUtils.greaterEqual(BigDecimal.valueOf(qty+1), mnMtoolDosage)) {
			wpMtldStat = 1;
		}
		// Read by scanMtoolUp and written to the progress row by saveMtoolUp.
		row.setInt("wp_mtld_stat", wpMtldStat);

	}

	/**
	 * saveMtoolUp 工装上机-保存工装数据
	 * 
	 * @param params
	 */
	private void saveMtoolUpEam(DataRow params) {
		// With EAM enabled, the EAM service saves the tooling's new place; otherwise bs_mtool is
		// updated directly by saveMtoolUpEamMt.
		DataRow row = params.getObject("row", DataRow.class);

		if (grantHelper.enableEam()) {
			// 启用EAM
			DataRow eamSaveMtoolData = new DataRowImpl();
			eamSaveMtoolData.setObject("aorg_code", params.getObject("org_code"));
			eamSaveMtoolData.setObject("amtool_code", params.getObject("mtool_code"));
			// 排程中带出
			if (params.existsAndNotEmpty("pl_code")) {
				eamSaveMtoolData.setObject("apl_code", params.getObject("pl_code"));
			} else {

				// Without a line in params, the line comes from the schedule header that
				// checkMtoolUpMoBsMoSched put into row, so that header must be present.
				DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
				eamSaveMtoolData.setObject("apl_code", moSchedHd.getObject("pl_code"));
			}
			if (params.existsAndNotEmpty("wp_code")) {
				eamSaveMtoolData.setObject("awp_code", params.getObject("wp_code"));
			} else {
				eamSaveMtoolData.setNull("awp_code");
			}

			// 工装数据
			DataRow checkMtoolParams = DataRowImpl.create();
			checkMtoolParams.setObject("org_code", params.getObject("org_code"));
			checkMtoolParams.setObject("mtool_code", params.getObject("mtool_code"));
			// The tooling record is read again at save time rather than taken from
			// row.bs_mtool_hd.
			DataRow dataRow = checkHelper.checkData("bs_mtool", checkMtoolParams, 1L);
			eamSaveMtoolData.setObject("dsmtool", dataRow);
			eamMtoolCommonService.eamSaveMtoolForOnline(eamSaveMtoolData);
		} else {
			// 未启用EAM
			saveMtoolUpEamMt(params, row);
		}
	}

	/**
	 * 获取生产工装数据
	 * 
	 * @param params
	 * @param row
	 */
	private void getMoMtoolData(DataRow params, DataRow row) {
		// Returns without touching row when no tooling code is given.
		if (params.notExistsOrIsEmpty("mtool_code")) {
			return;
		}
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mtool");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mtool_code", params.getObject("mtool_code"));
		in.setLong("check_type", 0L);
		DataRow dataRow = checkHelper.checkData(in);
		// A missing tooling record and a disabled one (is_valid "n") are both rejected, with the
		// organisation in the message.
		if (null == dataRow) {
			// 在组织:[{2}]下不存在
			// {0}:[{1}]在组织:[{2}]下未定义
			String msg = messageHelper.getAsFormat("common.undefined.with.org", messageHelper.getColumn("mtool_code_m"), params.getString("mtool_code"), params.getString("org_code"));
			throw new BusinessException(msg);
		}
		// 已禁用
		if ("n".equals(dataRow.getString("is_valid"))) {
			// {0}:[{1}]在组织:[{2}]下未启用
			String msg = messageHelper.getAsFormat("common.not.enabled.with.org", messageHelper.getColumn("mtool_code_m"), params.getString("mtool_code"), params.getString("org_code"));
			throw new BusinessException(msg);
		}
		row.setObject("mtool_code", params.getObject("mtool_code"));
		row.setObject("mtool_name", dataRow.getObject("mtool_name"));
	}

	/**
	 * 获取用户工作单元
	 * 
	 * @param params
	 * @param row
	 */
	private void getMoWuData(DataRow params, DataRow row) {
		// Without a work unit, or with "-", the fields are set to empty strings so row still
		// carries both keys.
		if (params.notExistsOrIsEmpty("wu_code") || "-".equals(params.getString("wu_code"))) {
			row.setString("wu_code", "");
			row.setString("wu_name", "");
			return;
		}
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_wu");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("wu_code", params.getObject("wu_code"));
		in.setLong("check_type", 9L);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("wu_code", params.getObject("wu_code"));
		row.setObject("wu_name", dataRow.getObject("wu_name"));
	}

	/**
	 * 获取工序数据
	 * 
	 * @param params
	 * @param row
	 */
	private void getMoWpData(DataRow params, DataRow row) {

		// Skipped when no process code is given, leaving wp_code and wp_name out of row.
		if (params.notExistsOrIsEmpty("wp_code")) {
			return;
		}
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_wp");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("wp_code", params.getObject("wp_code"));
		in.setLong("check_type", 9L);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("wp_code", params.getObject("wp_code"));
		row.setObject("wp_name", dataRow.getObject("wp_name"));
	}

	/**
	 * 根据工单进度工序的上机状态决定下一步扫描项
	 * 
	 * @param params
	 * @param row
	 */
	private void scanMtoolUpMtoolDsLdStats(DataRow params, DataRow row) {

		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		String sql = "select p.wp_mtld_stat  from bs_mo_prog_wp p where p.org_code =:org_code and p.mo_code=:mo_code and p.tf_date is null and p.is_cancel='n' ";

		DataTable dts = masterDaoHelper.select(sql, in);
		if (dts.isEmpty()) {
			// 工单下已无可扫描的进度工序
			String msg = messageHelper.getAsFormat("mes.msg.0056", params.getString("mo_code"));
			params.setString("scan", SCANORG);
			params.setString("scan_message", messageHelper.get("common.ui.pda.operatesuccess") + msg);
			return;
		}

		// 存在上机状态为0或2的进度工序
		AtomicBoolean flag = new AtomicBoolean(false);
		dts.forEach(b -> {
			if (b.getInt("wp_mtld_stat") == 0 || b.getInt("wp_mtld_stat") == 2) {
				flag.set(true);
			}
		});
		if (flag.get()) {
			// {0}[mtool_code]的工序[wp_code]还要记数操作
			String msg = messageHelper.getAsFormat("mes.msg.0057", params.getString("mtool_code"), params.getString("wp_code"));
			params.setString("scan", SCAN_WP);
			params.setString("scan_message", msg);
		} else {
			String msg = messageHelper.getAsFormat("mes.msg.0056", params.getString("mo_code"));
			params.setString("scan", SCANORG);
			params.setString("scan_message", messageHelper.get("common.ui.pda.operatesuccess") + msg);
		}
	}

	/**
	 * 根据当前工序进度工序的上机状态决定是否扫描工作单元
	 * 
	 * @param params
	 * @param row
	 */
	private void scanMtoolUpMtoolDsLdStat(DataRow params, DataRow row) {
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("wp_code", params.getObject("wp_code"));
		String sql = " select p.wp_mtld_stat  \n" +
				"from bs_mo_prog_wp p \n" +
				"left join bs_mo_tpwp t on p.mo_tpwp_id=t.mo_tpwp_id \n" +
				"where p.org_code =:org_code and p.mo_code =:mo_code and t.wp_code =:wp_code and p.tf_date is null and p.is_cancel='n' ";
		DataTable dts = masterDaoHelper.select(sql, in);
		if (dts.isEmpty()) {
			return;
		}
		// 存在上机状态为0或2的进度工序
		AtomicBoolean flag = new AtomicBoolean(false);
		dts.forEach(b -> {
			if (b.getInt("wp_mtld_stat") == 0 || b.getInt("wp_mtld_stat") == 2) {
				flag.set(true);
			}
		});
		if (flag.get()) {
			// {0}[mtool_code]的工序[wu_code]还要记数操作
			String msg = messageHelper.getAsFormat("mes.msg.0058", params.getString("mtool_code"), params.getString("wu_code"));
			params.setString("scan", SCAN_WU);
			params.setString("scan_message", msg);
		}
	}

	/**
	 * 检验入参
	 * 
	 * @param params
	 */
	private void scanMtoolUpMtoolParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "mtool_code", "row" }, 3L);
		// 清除上次的扫描指针
		if (params.exists("scan")) {
			params.remove("scan");
		}
	}

	/**
	 * saveMtoolUp 更新进度工序的上机状态
	 * 进度工序为"不要操作"时不更新
	 * @param params
	 * @param row
	 */
	private void saveMtoolUpMtoolBsMoProgWp(DataRow params, DataRow row) {
		// prog_wp here is the single DataRow chosen by checkMtoolUpMtoolBsMoProgWp, and
		// wp_mtld_stat is the value checkMtoolUpLdQtys computed.
		DataRow progWpHd = row.getObject("prog_wp", DataRow.class);
		int wpMtldStat = row.getInt("wp_mtld_stat");
		// A progress row marked 10 is left unchanged.
		if (progWpHd.getInt("wp_mtld_stat") != 10) { // 不要操作
			DataRow up = new DataRowImpl();
			up.setObject("old_org_code", params.getObject("org_code"));
			up.setObject("old_mo_code", params.getObject("mo_code"));
			up.setObject("old_seq", progWpHd.getObject("seq"));
			// The stored status is sent as old_wp_mtld_stat next to the new value, with org, order
			// and seq identifying the row.
			up.setObject("old_wp_mtld_stat", progWpHd.getObject("wp_mtld_stat")); // 原值
			up.setObject("wp_mtld_stat", wpMtldStat);
			masterDaoHelper.updateTable("bs_mo_prog_wp", up);
		}
	}

	/**
	 * 获取待更新的bs_mo_prog_wp数据
	 * 
	 * @param params
	 */
	private void checkMtoolUpMtoolBsMoProgWp(DataRow params) {
		// Finds the progress row the mount will update. It reads all progress rows of the order,
		// narrowed by work unit when one is given, and keeps the first whose tf_code is empty and
		// whose mo_tpwp_id equals TPWP_LIST_ID. Afterwards row.prog_wp holds that single DataRow,
		// or null when nothing matches, instead of the table earlier steps left there.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("mo_tpwp_id", row.getObject(TPWP_LIST_ID));

		String sql = " select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat,\n" +
				"wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate,\n" +
				"wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq,\n" +
				"wp_scqty, wp_rwqty, wp_mjqty, wp_flqty, wp_clqty, tb_date, tb_user,\n" +
				"tf_date, tf_user, tf_code, pspl_fst_rs \n" +
				" from bs_mo_prog_wp \n" +
				"where org_code =:org_code and mo_code =:mo_code ";
		// 区分是wp的 还是wu的
		if (params.existsAndNotEmpty("wu_code")) {
			sql += " and wu_code=:wu_code";
			in.setObject("wu_code", params.getObject("wu_code"));
		}

		DataTable dts = masterDaoHelper.select(sql, in);
		row.setObject("prog_wp", dts);
		if (dts.isEmpty()) {
			row.setNull("prog_wp");
			return;
		}

		List<DataRowImpl> progs = dts.stream().filter(b -> {
			// Compares as strings. Example: a TPWP_LIST_ID of "17" keeps only rows whose
			// mo_tpwp_id reads "17".
			return b.notExistsOrIsEmpty("tf_code") && b.getString("mo_tpwp_id").equals(in.getString("mo_tpwp_id"));
		}).collect(Collectors.toList());
		if(progs.isEmpty()){
			row.setNull("prog_wp");
			return;
		}else{
			row.setObject("prog_wp",progs.get(0));
		}
	}

	/**
	 * saveMtoolUp 保存工装上机数据
	 * mes_mo_eam 插入新数据
	 * @param params
	 * @param row
	 */
	private void saveMtoolUpAddMmeam(DataRow params, DataRow row) {
		// Builds the mes_mo_eam mount record from params and from the headers checkMtoolUp stored
		// in row.
		DataRow bsMoMnMtoolHd = row.getObject("bs_mo_mn_mtool_hd", DataRow.class);
		DataRow mds = row.getObject("mds", DataRow.class);
		// The line code falls back to the schedule and then to "-" when neither has one.
		String plCode = params.existsAndNotEmpty("pl_code") ? params.getString("pl_code") : "";
		if (StringUtils.isEmpty(plCode)) {
			DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
			plCode = moSchedHd.existsAndNotEmpty("pl_code") ? moSchedHd.getString("pl_code") : "";
		}

		// 上机信息表
		DataRow in = new DataRowImpl();
		// The record key comes from the moeam_inc sequence.
		in.setObject("moeam_inc", masterDaoHelper.getSequenceValue("moeam_inc"));
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("wp_code", params.getObject("wp_code"));

		if (StringUtils.isNotEmpty(plCode)) {
			in.setObject("pl_code", plCode);
		} else {
			in.setObject("pl_code", "-");
		}
		// Without a work unit, "-" is stored, unless row holds a non-empty swp_list, in which case
		// its first wu_code is used.
		if (params.existsAndNotEmpty("wu_code")) {
			in.setObject("wu_code", params.getObject("wu_code"));
		} else {

			in.setObject("wu_code", "-");
			DataTable swpList = new DataTable();
			if (row.exists("swp_list")) {
				swpList = row.getObject("swp_list", DataTable.class);
			}
			if (swpList.isNotEmpty()) {
				in.setObject("wu_code", swpList.get(0).getObject("wu_code"));
			}
		}

		in.setObject("eam_code", params.getObject("mtool_code"));

		// mtool
		in.setObject("eam_src", 2);
		in.setObject("is_rel_mo", "y");
		// Records the requesting user and the server time as the mounting user and time.
		in.setObject("rel_by", requestHelper.getUser().getUserCode());
		in.setObject("rel_date", masterDaoHelper.getServerDateTime());
		// The main-model flag and main model come from the bill row matched in
		// checkMtoolUpMtoolList.
		in.setObject("eam_is_main", bsMoMnMtoolHd.getObject("is_main_mmd"));

		in.setObject("eam_main_code", bsMoMnMtoolHd.getObject("main_mmd_code"));
		// Usage for this mount starts at zero; cumulative counters are copied from row.mds.
		in.setObject("this_used_times", 0); // 本次使用次数
		in.setObject("tot_used_times", mds.getObject("tot_used_times")); // 累计开模次数
		in.setObject("uk_used_times", mds.getObject("uk_used_times")); // 距上次保养已使用次数
		in.setObject("is_tail_cmp", "n");

		// A linked device is recorded only when one was scanned.
		if (params.existsAndNotEmpty("dev_code")) {
			in.setObject("rel_dev_code", params.getObject("dev_code"));
		}
		masterDaoHelper.insertTable("mes_mo_eam", in);
	}

	/**
	 * 更新工装
	 * 
	 * @param params
	 * @param row
	 */
	private void saveMtoolUpEamMt(DataRow params, DataRow row) {
		// Non-EAM update of bs_mtool: sets loc_stat to 2 and the new process, and the line when
		// one is known. A pl_code in row overrides the one in params.
		DataRow bsMtoolHd = row.getObject("bs_mtool_hd", DataRow.class);
		String plCode = (params.exists("pl_code") && params.existsAndNotEmpty("pl_code")) ? params.getString("pl_code") : "";
		if(row.existsAndNotEmpty("pl_code")){
			plCode = row.getString("pl_code");
		}

		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", params.getObject("org_code"));
		up.setObject("old_mtool_code", params.getObject("mtool_code"));
		up.setObject("loc_stat", 2);
		// Old values from the header in row are sent beside the new ones. The same map is kept as
		// row.mtool_log for the log step.
		up.setObject("old_loc_stat", bsMtoolHd.getObject("loc_stat"));
		up.setObject("old_wp_code", bsMtoolHd.getObject("wp_code"));
		up.setObject("wp_code", params.getObject("wp_code"));
		// The line is left unchanged when no line code is known.
		if (StringUtils.isNotEmpty(plCode)) {
			up.setObject("old_pl_code", bsMtoolHd.getObject("pl_code"));
			up.setObject("pl_code", plCode);
		}

		row.setObject("mtool_log", up);
		masterDaoHelper.updateTable("bs_mtool", up);
	}

	/**
	 * 校验参数
	 * 
	 * @param params
	 */
	private void saveMtoolUpMtoolParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "mtool_code", "row" }, 3L);
	}

	/**
	 * 上机时一致性检验：看其他拿了几个
	 * 
	 * @param params
	 */
	private void checkMtoolUpLdQty(DataRow params) {
		// Checks against the matched bill row by counting mounts at this process (and work unit)
		// that share its main model.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsMoMnMtoolHd = row.getObject("bs_mo_mn_mtool_hd", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("wp_code", params.getObject("wp_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("eam_main_code", bsMoMnMtoolHd.getObject("main_mmd_code"));
		in.setInt("mtld_stat", 1); // 记数状态

		String sql = "select count(*) qty \n" +
				"from mes_mo_eam where org_code =:org_code and mo_code =:mo_code\n" +
				"and is_rel_mo = 'y' and eam_main_code = :eam_main_code and wp_code =:wp_code ";
		if (params.existsAndNotEmpty("wu_code")) {
			sql += " and wu_code=:wu_code ";
			in.setObject("wu_code", params.getObject("wu_code"));
		}
		DataRow dts = masterDaoHelper.selectOne(sql, in);
		// Example: dosage 2 with two mounted units gives 2 ≥ 2, and the mount is rejected; with
		// one unit it passes, and ld_qty 1 is kept in row.
		long ldQty = dts.getLong("qty");// 上机数量
		BigDecimal dosage = bsMoMnMtoolHd.getNumeric("dosage");
		if (NumberUtils.greaterEqual(BigDecimal.valueOf(ldQty), dosage)) {
			String mainMmdCode = bsMoMnMtoolHd.getString("main_mmd_code");
			String wpCode = params.getString("wp_code");
			if (params.existsAndNotEmpty("wu_code")) {
				wpCode += messageHelper.get("common.stopsign") + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code") + messageHelper.get("common.stopsign");
			} else {
				wpCode += messageHelper.get("common.stopsign");
			}
			// 工单[{0}]的工序[{1}]已经上足{2}[{3}]套！已有{4}套在使用！
			String msg = messageHelper.getAsFormat("mes.msg.0053", params.getString("mo_code"), wpCode, mainMmdCode, dosage, ldQty);
			throw new BusinessException(msg);
		}

		row.setObject("ld_qty", ldQty);// 上机数量
	}

	/**
	 * 检验工装是否属于当前物料工装组中，获取物料工装信息
	 * 
	 * @param params
	 */
	private void checkMtoolUpMtoolList(DataRow params) {
		// Matches the scanned tooling's model against the process bill in row.mtool_list and sums
		// the main-model dosage.
		DataRow row = params.getObject("row", DataRow.class);
		DataTable mtoolList = row.getObject("mtool_list", DataTable.class);

		DataRow bsMtoolHd = row.getObject("bs_mtool_hd", DataRow.class);
		String scanMmdCode = bsMtoolHd.getString("mmd_code"); // 扫描工装型号代码

		AtomicBoolean flag = new AtomicBoolean(true); // 是否不在工序物料工装清单中
		BigDecimal dosage = new BigDecimal(BigInteger.ZERO); // 用量
		/**
		 * 扫描到的当前工序
		 * 1.工序信息：bs_mo_mn_mtool
		 * 2.工装信息：bs_mtool
		 */
		String mnMtoolMmdCode = "";
		// If several bill rows carry the scanned model, the last one becomes bs_mo_mn_mtool_hd.
		// mnMtoolMmdCode keeps the last non-matching model for the error text.
		for (DataRowImpl dtsRow : mtoolList.getRows()) {
			if (dtsRow.getString("mmd_code").equals(scanMmdCode)) { // 扫描工装型号和物料工装型号相同
				flag.set(false);
				row.setObject("bs_mo_mn_mtool_hd", dtsRow); // 匹配的物料工装信息
			} else {
				mnMtoolMmdCode = dtsRow.getString("mmd_code");
			}
			// Summed over all main-model rows, matching or not. Example: A main 2, B main 1 and C
			// non-main 5 give a dosage of 3.
			if ("y".equals(dtsRow.getString("is_main_mmd"))) { // 主类型型号
				dosage = NumberUtils.add(dosage, dtsRow.getNumeric("dosage"));
			}
		}

		if (flag.get()) {
			// 工装[{0}]的型号[{1}]和物料设置型号[{2}]不匹配
			String msg = messageHelper.getAsFormat("mes.msg.0052", params.getString("mtool_code"), scanMmdCode, mnMtoolMmdCode);
			throw new BusinessException(msg);
		}
		row.setObject("mn_mtool_dosage", dosage); // 物料工装用量
	}

	/**
	 * 校验工装基础信息确保属于正确状态
	 * 
	 * @param params
	 */
	private void checkMtoolUpMtoolStat(DataRow params) {
		// Loads the tooling and model headers into row, rejecting tooling that is missing,
		// disabled or in a non-zero status, or whose model is missing.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mtool");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mtool_code", params.getObject("mtool_code"));
		in.setLong("check_type", 0L);
		DataRow mtoolHd = checkHelper.checkData(in);
		if (null == mtoolHd) {
			// 在组织:[{2}]下不存在
			// {0}:[{1}]在组织:[{2}]下未定义
			String msg = messageHelper.getAsFormat("common.undefined.with.org", messageHelper.getColumn("mtool_code_m"), params.getString("mtool_code"), params.getString("org_code"));
			throw new BusinessException(msg);
		}
		// 已禁用
		if ("n".equals(mtoolHd.getString("is_valid"))) {
			// {0}:[{1}]在组织:[{2}]下未启用
			String msg = messageHelper.getAsFormat("common.not.enabled.with.org", messageHelper.getColumn("mtool_code_m"), params.getString("mtool_code"), params.getString("org_code"));
			throw new BusinessException(msg);
		}
		// 工装是否可上机
		if (mtoolHd.getInt("mtool_stat") != 0) {
			// Only mtool_stat 0 may be mounted; mtool_code_m is set so the message uses the
			// tooling column label.
			mtoolHd.setString("mtool_code_m", mtoolHd.getString("mtool_code"));
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(mtoolHd, "mtool_code_m", "mtool_stat"));
		}
		row.setObject("bs_mtool_hd", mtoolHd);
		in.clear();
		in.setString("model_code", "bs_mtool_md");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mmd_code", mtoolHd.getObject("mmd_code"));
		in.setLong("check_type", 0L);
		// The model header is stored as bs_mtool_md_hd for the non-EAM life check.
		DataRow mmdHd = checkHelper.checkData(in);
		if (null == mmdHd) {
			// 工装[{0}]的型号[{1}]在组织[{2}]下不存在
			String msg = messageHelper.getAsFormat("mes.msg.1744", params.getString("mtool_code"), mtoolHd.getObject("mmd_code"), params.getString("org_code"));
			throw new BusinessException(msg);
		}
		row.setObject("bs_mtool_md_hd", mmdHd);

	}

	/**
	 * 检验入参
	 * 
	 * @param params
	 */
	private void checkMtoolUpMtoolParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "mtool_code" }, 3L);
		if (params.notExistsOrIsEmpty("row")) {
			// 定义一个内容在这个数据表里 给其他的项用的
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
		}
	}

	/**
	 * 校验物料清单
	 * 
	 * @param params
	 */
	private void checkMtoolUpWuMtoolList(DataRow params) {
		// Loads the process tooling bill into row.mtool_list before the empty check, so an empty
		// table is stored even when the call fails.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));
		temp.setObject("wp_code", params.getObject("wp_code"));
		String sql = " select org_code, mo_code, seq, wp_code, mmd_code, is_main_mmd,\n" +
				"main_mmd_code, dosage from bs_mo_mn_mtool \n" +
				"where org_code =:org_code and mo_code =:mo_code \n" +
				"and wp_code =:wp_code ";

		DataTable dts = masterDaoHelper.select(sql, temp);
		row.setObject("mtool_list", dts);
		if (dts.isEmpty()) {
			// 组织:[{0}]工单:[{1}]的工序:[{2}]未定义物料清单，不能进行“闲置”状态设置
			String msg = messageHelper.getAsFormat("mes.msg.0041", params.getString("org_code"), params.getString("mo_code"), params.getString("wp_code"));
			throw new BusinessException(msg);
		}
	}

	/**
	 * 校验工作单元数据
	 * 
	 * @param params
	 */
	private void checkMtoolUpWuData(DataRow params) {
		// Only validates the work unit code; nothing is stored.
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_wu");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("wu_code", params.getObject("wu_code"));
		in.setLong("check_type", 9L);
		checkHelper.checkData(in);
	}

	/**
	 * 检验入参
	 * 
	 * @param params
	 */
	private void checkMtoolUpWuParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "wu_code" }, 3L);
		if (params.notExistsOrIsEmpty("row")) {
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
		}
	}

	/**
	 * 校验进度工序
	 * 
	 * @param params
	 */
	private void checkMtoolUpWpProgWp(DataRow params) {
		// Reads progress rows of the process id from checkMtoolUpTpwpList across all work units;
		// an empty result is rejected with mes.msg.1706.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("mo_tpwp_id", row.getObject(TPWP_LIST_ID));

		String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat,\n" +
				"wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate,\n" +
				"wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq,\n" +
				"wp_scqty, wp_rwqty, wp_mjqty, wp_flqty, wp_clqty, tb_date, tb_user,\n" +
				"tf_date, tf_user, tf_code, pspl_fst_rs \n" +
				"from bs_mo_prog_wp \n" +
				"where org_code =:org_code and mo_code =:mo_code \n" +
				"and mo_tpwp_id =:mo_tpwp_id ";

		DataTable progWp = masterDaoHelper.select(sql, in);

		if (progWp.isEmpty()) {
			// 未完成的加工状态被作废，不能上机操作 工单:[{0}]的工序:[{1}]加工状态被作废
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1706", params.getString("mo_code"), params.getString("wp_code")));
		}

		AtomicInteger finishedCount = new AtomicInteger();
		AtomicInteger fullLoadedCount = new AtomicInteger();
		AtomicInteger noOpCount = new AtomicInteger();
		AtomicInteger fullOrNoOpCount = new AtomicInteger();
		AtomicInteger cancelCount = new AtomicInteger();
		List<String> wus = new ArrayList<>();// 工作单元

		progWp.forEach(b -> {
			if (4 == b.getInt("wp_stat")) {// 已完成
				finishedCount.addAndGet(1);
			}
		});

		String wpCode = params.getString("wp_code");
		if (progWp.size() == finishedCount.get()) {
			// 工单:[{0}]的工序:[{1}]已经完成无需处理
			String msg = messageHelper.getAsFormat("mes.msg.0043", params.getString("mo_code"), wpCode);
			throw new BusinessException(msg);
		}

		// Rows with tf_code are dropped; if none remain, mes.msg.1706 is raised.
		List<DataRowImpl> list = progWp.stream().filter(b -> b.notExistsOrIsEmpty("tf_code")).collect(Collectors.toList());
		if (list.isEmpty()) {
			// 未完成的加工状态被作废，不能上机操作 工单:[{0}]的工序:[{1}]加工状态被作废
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1706", params.getString("mo_code"), params.getString("wp_code")));
		} else {
			DataTable t = new DataTable();
			t.addRows(list);
			progWp = t;
		}

		progWp.forEach(b -> {
			if (1 == b.getInt("wp_mtld_stat")) {// 已上满
				fullLoadedCount.addAndGet(1);
			}
			if (10 == b.getInt("wp_mtld_stat")) {// 不要操作
				noOpCount.addAndGet(1);
			}
			if (1 == b.getInt("wp_mtld_stat") || 10 == b.getInt("wp_mtld_stat")) {// 已上满 || 不要操作
				fullOrNoOpCount.addAndGet(1);
			}
			if ("y".equals(b.getString("is_cancel"))) {// 作废
				cancelCount.addAndGet(1);
			}
			if (b.existsAndNotEmpty("wu_code") && !"-".equals(b.getString("wu_code")) && !wus.contains(b.getString("wu_code"))) {
				wus.add(b.getString("wu_code"));
			}
		});
		// Exactly one distinct work unit (ignoring "-") is written into params.wu_code, replacing
		// caller input. Otherwise wu_code is removed, so later steps treat the mount as
		// process-level.
		if (wus.size() == 1) {
			params.setString("wu_code", wus.get(0));
		} else {
			params.remove("wu_code");
		}
		if (fullLoadedCount.get() == progWp.size()) {// 全部已上满
			String value = columnMapHelper.getColumnValueName("wp_mtld_stat", 1);
			// 工单:[{0}]的工序:[{1}]加工状态为[{2}]
			String msg = messageHelper.getAsFormat("mes.msg.1737", params.getString("mo_code"), wpCode, value);
			throw new BusinessException(msg);
		}
		if (noOpCount.get() == progWp.size() || fullOrNoOpCount.get() == progWp.size()) { // 全部为已上满或不要操作
			String value = columnMapHelper.getColumnValueName("wp_mtld_stat", 10);
			// 工单:[{0}]的工序:[{1}]加工状态为[{2}]
			String msg = messageHelper.getAsFormat("mes.msg.1737", params.getString("mo_code"), wpCode, value);
			throw new BusinessException(msg);
		}
		if (cancelCount.get() == progWp.size()) { // 全是作废的
			wpCode = params.getString("wp_code");
			// 工单:[{0}]的工序:[{1}]已作废无需处理
			String msg = messageHelper.getAsFormat("mes.msg.1733", params.getString("mo_code"), wpCode);
			throw new BusinessException(msg);
		}
		// The filtered table is stored only after every check passes.
		row.setObject("prog_wp", progWp);
	}

	/**
	 * 校验工序工装
	 * 
	 * @param params
	 */
	private void checkMtoolUpWpMtoolList(DataRow params) {
		// Rejects a process without a tooling bill; otherwise the bill goes to row.mtool_list for
		// checkMtoolUpMtoolList.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("wp_code", params.getObject("wp_code"));

		String sql = "select org_code, mo_code, seq, wp_code, mmd_code,\n" +
				"is_main_mmd, main_mmd_code, dosage \n" +
				" from bs_mo_mn_mtool \n" +
				"where org_code =:org_code and mo_code =:mo_code \n" +
				"and wp_code =:wp_code ";

		DataTable dts = masterDaoHelper.select(sql, in);
		if (dts.isEmpty()) {
			// 组织:[{0}]工单:[{1}]的工序:[{2}]未定义物料清单，不能进行“闲置”状态设置
			String msg = messageHelper.getAsFormat("mes.msg.0041", params.getString("org_code"), params.getString("mo_code"), params.getString("wp_code"));
			throw new BusinessException(msg);
		} else {
			row.setObject("mtool_list", dts);
		}
	}

	/**
	 * 校验当前工序的子工序
	 * 
	 * @param params
	 */
	private void checkMtoolUpTpwpList(DataRow params) {
		// An empty template process list for the order and process is rejected.
		DataRow row = params.getObject("row", DataRow.class);

		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("wp_code", params.getObject("wp_code"));
		String sql = "select mo_tpwp_id,tp_seq  \n" +
				"from bs_mo_tpwp \n" +
				" where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code order by tp_seq asc";
		DataTable dts = masterDaoHelper.select(sql, in);
		if (dts.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined", checkHelper.getColumnNameAndValue(in, new String[] { "org_code", "mo_code", "wp_code" })));
		}

		// Takes the first row by ascending tp_seq. Example: ids with tp_seq 2 and 1 make the seq-1
		// id TPWP_LIST_ID. The full list stays in row.tpwp_list.
		row.setString(TPWP_LIST_ID, dts.get(0).getString("mo_tpwp_id"));
		row.setObject("tpwp_list", dts);
	}

	/**
	 * 校验工序数据
	 * 
	 * @param params
	 */
	private void checkMtoolUpWpData(DataRow params) {
		// Only validates the process code; nothing is stored.
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_wp");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("wp_code", params.getObject("wp_code"));
		in.setLong("check_type", 9L);
		checkHelper.checkData(in);
	}

	/**
	 * 检验入参
	 * 
	 * @param params
	 */
	private void checkMtoolUpWpParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code" }, 3L);
		// 定义一个内容在这个数据表里 给其他的项用的
		if (params.notExistsOrIsEmpty("row")) {
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
		}
	}

	/**
	 * 实体编码 (专业扩展)获取产品信息
	 * 
	 * @param params
	 * @param row
	 */
	private void getMoProdData(DataRow params, DataRow row) {
		// Product name and description come through a left join, so they are null when the product
		// view has no matching row.
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		String sql = "select mo.org_code,mo.mo_code,mo.prod_code,prod.prod_name,prod.prod_desc \n" +
				"from bs_mo mo \n" +
				"left join vi_bs_prod prod on prod.org_code = mo.org_code \n" +
				" and prod.prod_code = mo.prod_code where mo.org_code = :org_code and mo.mo_code=:mo_code ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, in);
		row.setObject("org_code", params.getObject("org_code"));
		row.setObject("mo_code", params.getObject("mo_code"));
		row.setObject("prod_code", dataRow.getObject("prod_code"));
		row.setObject("prod_name", dataRow.getObject("prod_name"));
		row.setObject("prod_desc", dataRow.getObject("prod_desc"));
	}

	/**
	 * 获取生产线数据
	 * 
	 * @param params
	 */
	private void getPlData(DataRow params, DataRow row) {
		// With an order code, the line comes from its schedule; otherwise it comes from the given
		// pl_code, or is left as empty strings.
		DataRow in = new DataRowImpl();

		if (params.existsAndNotEmpty("mo_code")) {
			// 根据排程获取
			String sql = "select mo_code,bs_mo_sched.pl_code,bs_pl.pl_name \n" +
					"from bs_mo_sched \n" +
					"left join bs_pl on bs_pl.org_code = bs_mo_sched.org_code and bs_mo_sched.pl_code = bs_pl.pl_code \n" +
					"where bs_mo_sched.org_code =:org_code and bs_mo_sched.mo_code =:mo_code ";
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			DataRow dataRow = masterDaoHelper.selectOne(sql, in);
			row.setObject("pl_code", dataRow.getObject("pl_code"));
			row.setObject("pl_name", dataRow.getObject("pl_name"));
		} else {
			if (params.notExistsOrIsEmpty("pl_code")) {
				row.setString("pl_code", "");
				row.setString("pl_name", "");
			} else {
				in.clear();
				in.setString("model_code", "bs_pl");
				in.setObject("org_code", params.getObject("org_code"));
				in.setObject("pl_code", params.getObject("pl_code"));
				in.setLong("check_type", 9L);
				DataRow dataRow = checkHelper.checkData(in);
				row.setObject("pl_code", dataRow.getObject("pl_code"));
				row.setObject("pl_name", dataRow.getObject("pl_name"));
			}
		}
	}

	/**
	 * 校验用户的生产线权限
	 * 
	 * @param params
	 */
	private void checkMtoolUpMoPlAuth(DataRow params) {
		// Skipped when no line code is given.
		if (params.notExistsOrIsEmpty("pl_code")) {
			return;
		}
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setObject("org_code", params.getObject("org_code"));
		paramsPower.setObject("pl_code", params.getObject("pl_code"));
		// Checks the line permission of the current request's user.
		paramsPower.setObject("user_code", requestHelper.getUser().getUserCode());

		bsService.bsCheckUserPlPower(paramsPower);
	}

	/**
	 * 获取排程信息
	 * 
	 * @param params
	 */
	private void checkMtoolUpMoBsMoSched(DataRow params) {
		// Loads the schedule into row.mo_sched_hd, which later serves as the fallback line for
		// saving. A given pl_code must match the scheduled one.
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo_sched");
		in.setString("org_code", params.getString("org_code"));
		in.setString("mo_code", params.getString("mo_code"));
		in.setLong("check_type", 9L);
		DataRow dataRow = checkHelper.checkData(in);
		DataRow row = params.getObject("row", DataRow.class);
		row.setObject("mo_sched_hd", dataRow);

		if (params.notExistsOrIsEmpty("pl_code")) {// 生产线为空不验证
			return;
		}

		if (dataRow.notExistsOrIsEmpty("pl_code")) {// 排程生产线为空不验证
			return;
		}

		// Example: a params pl_code of "L1" against a scheduled "L2" raises mes.msg.0040; a
		// schedule without a line is not compared.
		if (!params.getString("pl_code").equals(dataRow.getString("pl_code"))) {
			String val1 = checkHelper.getColumnNameAndValue(dataRow, new String[] { "mo_code", "pl_code" });
			String msg= messageHelper.getAsFormat("mes.msg.0040",val1);
			throw new BusinessException(msg);
		}
	}

	/**
	 * 校验工单是否有工装清单
	 * 
	 * @param params
	 */
	private void checkMtoolUpMoBsMoMnMtool(DataRow params) {

		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));

		String sql = " select count(*) qty from bs_mo_mn_mtool where org_code=:org_code and mo_code=:mo_code";
		DataRow countData = masterDaoHelper.selectOne(sql, in);
		// An order with no tooling bill rows is rejected.
		if(countData.getLong("qty") == 0){
			//工单{0}[{1}]不允许添加子工序！
			String message = messageHelper.getAsFormat("bs.msg.0801",
					messageHelper.getColumn("mo_code"), params.getString("mo_code"));
			throw new BusinessException(message);
		}
	}

	/**
	 * 获取工单
	 * 
	 * @param params
	 */
	private void checkMtoolUpMoGetMoData(DataRow params) {
		// Loads the order header with extra status options and stores it under BS_MO_HD for
		// checkMtoolUpDsDmd.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
		in.setLong("check_type", 6217L);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject(BS_MO_HD, dataRow);
	}

	/**
	 * 检验入参
	 * 
	 * @param params
	 */
	private void checkMtoolUpMoParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3L);
		if (params.notExistsOrIsEmpty("row")) {
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
		}
	}

	/**
	 * 循环校验使用
	 * 
	 * @param params
	 */
	private void mtoolPostUpDts(DataRow params) {
		// Processes each scanned row in turn. row.ds_prog, row.mn_dosage and the status fields are
		// shared and overwritten per row, so upBsMoProgWp captures each status into prog_wp_saves
		// immediately.
		DataTable dts = params.getObject("dts", DataTable.class);
		dts.forEach(b -> {
			// 判断用户输入信息是否有
			checkMpDtsData(b);
			// 获取工单工序数据,可能是多条
			checkMpDtsBsMoProgWp(params, b);
			// 扫描各子工序状态操作中
			disMtoolPostUpProgWp(params, b);
		});
	}

	/**
	 * 扫描各子工序状态操作中
	 * 
	 * @param params
	 * @param b        页面扫描的工序行
	 */
	private void disMtoolPostUpProgWp(DataRow params, DataRowImpl b) {
		DataRow row = params.getObject("row", DataRow.class);
		DataTable dsProg = row.getObject("ds_prog", DataTable.class);
		// If there are no progress rows for the scanned process, nothing is queued.
		if (dsProg.isEmpty()) {
			return;
		}
		dsProg.forEach(
				/**
				 * 迭代进度工序
				 * 
				 * @param progWp   进度工序
				 */
				progWp -> {
					/*
					 * 用户输入只输入了工序代码，子工序代码没有根据用户输入参数而改变，只是一个查询结果集
					 */
					// 查看子工序中是否有子工序物料子项
					checkMpDtsHasMnMtool(params, b, progWp);
					// 查看子工序中是否有子工序（后工序）子项
					checkMpDtsHasMnPost(params, b, progWp);
					// 更新上线状态数据
					upBsMoProgWp(params, progWp);
				});
	}

	/**
	 * 更新上线状态数据
	 * 
	 * @param params
	 * @param progWp   进度工序
	 */
	private void upBsMoProgWp(DataRow params, DataRowImpl progWp) {
		// Queues one update per progress row with the statuses just computed for it, plus the
		// stored values as old_ fields. prog_wp_saves must already exist in row.
		DataRow row = params.getObject("row", DataRow.class);
		DataTable progWpSaves = row.getObject("prog_wp_saves", DataTable.class);
		DataRowImpl up = new DataRowImpl();
		up.setObject("old_org_code", params.getObject("org_code"));
		up.setObject("old_mo_code", params.getObject("mo_code"));
		up.setObject("old_seq", progWp.getObject("seq"));

		up.setObject("wp_mtld_stat", row.getObject("wp_mtld_stat"));
		up.setObject("old_wp_mtld_stat", progWp.getObject("wp_mtld_stat"));
		up.setObject("wp_pstld_stat", row.getObject("wp_pstld_stat"));
		up.setObject("old_wp_pstld_stat", progWp.getObject("wp_pstld_stat"));
		progWpSaves.add(up);
	}

	/**
	 * 计算岗位上机状态
	 * 
	 * @param params
	 * @param b        页面扫描的工单工序数据
	 * @param progWp   工序进度对应的数据
	 */
	private void checkMpDtsHasMnPost(DataRow params, DataRowImpl b, DataRowImpl progWp) {
		DataRow row = params.getObject("row", DataRow.class);
		String wpPstldoStat = b.getString("wp_pstldo_stat");
		// "n" marks the status as 10 without counting posts.
		if ("n".equals(wpPstldoStat)) { // 不进行操作
			row.setInt("wp_pstld_stat", 10); // 不要操作
			return;
		}
		checkMpDtsBsMoMnPost(params, b, row);
		checkMpDtsMesMoPostLd(params, b, row, progWp);
	}

	/**
	 * 判断 在MES测工单后工序上机表 中存在已上机数据 并且存在的数量>=应该上机数量
	 * 
	 * @param params
	 * @param b        页面扫描的工单工序数据
	 * @param row
	 * @param progWp
	 */
	private void checkMpDtsMesMoPostLd(DataRow params, DataRowImpl b, DataRow row, DataRowImpl progWp) {
		// Counts posts with pstld_stat 1 for the process (and for the progress row's work unit).
		// Example: with a standard of 3, a count of 3 gives 1, 1 gives 2 and 0 gives 0; a standard
		// of 0 overrides to 10.
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("wp_code", b.getObject("wp_code"));
		in.setObject("pstld_stat", 1);

		String sql = "select count(*) qty \n" +
				"from mes_mo_post_ld \n" +
				"where org_code =:org_code and mo_code =:mo_code \n" +
				"and wp_code =:wp_code and pstld_stat =:pstld_stat ";

		// 区分是wp的 还是wu的
		if (progWp.existsAndNotEmpty("wu_code")) {
			in.setObject("wu_code", progWp.getObject("wu_code"));
			sql += " and wu_code = :wu_code";
		}

		DataRow lds = masterDaoHelper.selectOne(sql, in);
		long ldQty = lds.getLong("qty");// 已上岗数量
		// 应该上岗的数量 row 中
		BigDecimal mnStdPnum = row.getNumeric("mn_std_pnum");
		if (NumberUtils.greaterEqual(BigDecimal.valueOf(ldQty), mnStdPnum)) {
			row.setInt("wp_pstld_stat", 1);// 已上满
		} else if (ldQty > 0) {
			row.setInt("wp_pstld_stat", 2);// 部分上岗
		} else {
			row.setInt("wp_pstld_stat", 0);// 未上岗
		}
		// Applied last, so a zero standard wins over any count.
		if (NumberUtils.equal(BigDecimal.ZERO, mnStdPnum)) {
			row.setInt("wp_pstld_stat", 10);// 不要操作
		}
	}

	/**
	 * 获取岗位标准人数
	 * 
	 * @param params
	 * @param b        页面扫描的工单工序数据
	 * @param row
	 */
	private void checkMpDtsBsMoMnPost(DataRow params, DataRowImpl b, DataRow row) {
		// Sums std_pnum over the process post bill into row.mn_std_pnum.
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("wp_code", b.getObject("wp_code"));

		String sql = "select sum(std_pnum) as qty \n" +
				"from bs_mo_mn_post  \n" +
				"where org_code =:org_code and mo_code =:mo_code and wp_code=:wp_code ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, in);
		row.setObject("mn_std_pnum", dataRow.getObject("qty"));
	}

	/**
	 * 判断工序低否存在主工装
	 * 
	 * @param params
	 * @param b        页面扫描的工单工序数据
	 * @param progWp   子工序进度数据
	 */
	private void checkMpDtsHasMnMtool(DataRow params, DataRowImpl b, DataRowImpl progWp) {
		// "n" marks the tooling status as 10 without counting mounts.
		DataRow row = params.getObject("row", DataRow.class);
		String wpMtldoStat = b.getString("wp_mtldo_stat");
		if ("n".equals(wpMtldoStat)) { // 不进行操作
			row.setInt("wp_mtld_stat", 10); // 不要操作
			return;
		}
		checkMpDtsBsMoMnMtool(params, b, row);
		checkMpDtsMesMoMtoolLd(params, b, row, progWp);
	}

	/**
	 * 判断 在MES测工单工装上机表 中存在已上机数据 并且存在的数量>=应该上机数量
	 * 
	 * @param params
	 * @param b        页面扫描的工单工序数据
	 * @param row
	 * @param progWp
	 */
	private void checkMpDtsMesMoMtoolLd(DataRow params, DataRowImpl b, DataRow row, DataRowImpl progWp) {
		// Counts every mounted tooling row at the process (and work unit), of any model type.
		// Example: with a dosage of 2, a count of 2 gives 1, 1 gives 2 and 0 gives 0; a dosage of
		// 0 gives 10.
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("wp_code", b.getObject("wp_code"));
		in.setObject("is_rel_mo", "y"); // 是否已上机

		String sql = "select count(*) qty from mes_mo_eam \n" +
				"where org_code =:org_code and mo_code =:mo_code and \n" +
				"wp_code =:wp_code and is_rel_mo =:is_rel_mo ";

		if (progWp.existsAndNotEmpty("wu_code")) {
			in.setObject("wu_code", progWp.getObject("wu_code"));
			sql += " and wu_code = :wu_code ";
		}

		DataRow lds = masterDaoHelper.selectOne(sql, in);
		long ldQty = lds.getLong("qty");// 上机数量
		BigDecimal mnDosage = row.getNumeric("mn_dosage"); // 主工装用量
		if (NumberUtils.greaterEqual(BigDecimal.valueOf(ldQty), mnDosage)) {
			row.setInt("wp_mtld_stat", 1);// 已上满
		} else if (ldQty > 0) {
			row.setInt("wp_mtld_stat", 2);// 部分上机
		} else {
			row.setInt("wp_mtld_stat", 0);// 未上机
		}
		if (NumberUtils.equal(BigDecimal.ZERO, mnDosage)) {
			row.setInt("wp_mtld_stat", 10);// 不要操作
		}
	}

	/**
	 * 获取主工装用量
	 * 
	 * @param params
	 * @param b        页面扫描的工单工序数据
	 * @param row
	 */
	private void checkMpDtsBsMoMnMtool(DataRow params, DataRowImpl b, DataRow row) {
		// Sums the main-model dosage of the process bill into row.mn_dosage.
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("wp_code", b.getObject("wp_code"));

		String sql = "select sum(dosage) as qty \n" +
				"from bs_mo_mn_mtool \n" +
				"where org_code =:org_code and mo_code =:mo_code \n" +
				"and wp_code=:wp_code and is_main_mmd = 'y' ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, in);
		row.setObject("mn_dosage", dataRow.getObject("qty")); // 主工装用量
	}

	/**
	 * 获取进度工序类
	 * 
	 * @param params
	 * @param b        页面扫描的工单工序数据
	 */
	private void checkMpDtsBsMoProgWp(DataRow params, DataRowImpl b) {
		// Progress rows for the scanned row's mo_tpwp_id replace row.ds_prog.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("mo_tpwp_id", b.getObject("mo_tpwp_id"));
		String sql = "select org_code,mo_code,seq,wu_code,wp_mtld_stat,wp_pstld_stat \n" +
				"from bs_mo_prog_wp \n" +
				"where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id=:mo_tpwp_id ";
		DataTable dts = masterDaoHelper.select(sql, in);
		row.setObject("ds_prog", dts);
	}

	/**
	 * 检验扫描行是否为空
	 * 
	 * @param b        页面扫描的工单工序数据
	 */
	private void checkMpDtsData(DataRowImpl b) {
		checkHelper.checkParams(b, new String[] { "wp_code" }, 3L);
	}

	private void checkSetMoWpListParams(DataRow params) {
		// prog_wp_saves is created only together with a new row. A caller passing its own row must
		// include that table, since upBsMoProgWp adds to it.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "dts" }, 3L);
		// 定义一个内容在这个数据表里 给其他的项用的
		if (params.notExistsOrIsEmpty("row")) {
			DataRow row = new DataRowImpl();
			row.setObject("prog_wp_saves", new DataTable()); // 批量保存对象
			params.setObject("row", row);
		}
	}

	private DataTable getMoWpListDatas(DataRow params) {
		// Groups open, non-cancelled progress rows per template process that has a tooling or post
		// bill. A flag is "n" when the status sum equals ten times the row count; e.g. three rows
		// all at 10 give 30 = 3 × 10.
		String sql = "with mt_temp as (select wp_code from bs_mo_mn_mtool where org_code=:org_code and mo_code=:mo_code group by wp_code),\n" +
				"pt_temp as (select wp_code from bs_mo_mn_post where org_code=:org_code and mo_code=:mo_code group by wp_code),\n" +
				"al_temp as (select wp_code from mt_temp union all select wp_code from pt_temp)\n" +
				" select t.mo_tpwp_id,w.wp_code,w.wp_name, \n" +
				" case when sum(p.wp_mtld_stat) = count(1)*10 then 'n' else 'y' end wp_mtldo_stat,\n" +
				" case when sum(p.wp_pstld_stat) = count(1)*10 then 'n' else 'y' end wp_pstldo_stat,\n" +
				" case when exists (select 1 from mt_temp where w.wp_code =mt_temp.wp_code ) then 'y' else 'n' end has_mn_mtool,\n" +
				" case when exists (select 1 from pt_temp where w.wp_code =pt_temp.wp_code ) then 'y' else 'n' end has_mn_post\n" +
				" from bs_mo_tpwp t \n" +
				" left join vi_updated_name v1 on t.updated_by = v1.user_code\n" +
				" left join bs_wp w on  w.org_code =t.org_code  and w.wp_code = t.wp_code\n" +
				" inner join bs_mo_prog_wp p on p.mo_tpwp_id = t.mo_tpwp_id and p.tf_date is null \n" +
				" where t.org_code=:org_code and t.mo_code=:mo_code and t.is_ngdeal_wp = 'n' \n" +
				"and p.is_cancel = 'n' and exists (select 1 from al_temp where al_temp.wp_code=t.wp_code )\n" +
				"group by t.mo_tpwp_id,w.wp_code ,w.wp_name";
		// Binds org_code and mo_code straight from params.
		return masterDaoHelper.select(sql, params);
	}

	/**
	 * 校验入参
	 * 
	 * @param params
	 */
	private void checkMoWpListParams(DataRow params) {
		// Only org_code and mo_code are required here.
		checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code" }, 3L);
	}
	

}
