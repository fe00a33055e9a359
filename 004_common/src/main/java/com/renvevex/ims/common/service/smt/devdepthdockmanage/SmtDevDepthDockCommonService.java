/*
 * Reads and writes SMT shop-floor tables through the inherited masterDaoHelper: lookups of device
 * idata, line and device mappings, LPN stock and active material-loading rows, and inserts or
 * updates of LPN status, events, queues, device send queues and per-position suck/loss records.
 * Shared state is limited to the helpers from BaseService (masterDaoHelper, checkHelper,
 * messageHelper, uuidHelper) and the lazily injected refill service. The refill check has a
 * required order: smtMtrlFillUpValidateNewLpn builds the parameters, hands them to
 * SmtMtrlFillUpService.validateNewLpn, and then derives a next_step code from the LPN's feed
 * status. Two helpers move stack-trace frames into error text and strip them out again.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMtrlFillUpService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * 
 * <p>
 * Description: SMT公共在线仓展会接口服务
 * </p>
 *
 */
public class SmtDevDepthDockCommonService extends BaseService {

	@SuppressWarnings("unused")
	private Logger logger = LoggerFactory
			.getLogger(SmtDevDepthDockCommonService.class);


	@Lazy
	@Autowired
	private SmtMtrlFillUpService smtMtrlFillUpService;

	
	/**
	 * 根据智能设备中的tableId取得smt_idata中唯一的一行，
	 * 用于add方法时检测是否存在这个idata
	 * 
	 * @param intfIdataId
	 * @return
	 */
	public DataRow getSmtIdataByIntfIdataId(String intfIdataId) {
		DataRow p = DataRowImpl.create();
		p.setString("intf_idata_id", intfIdataId);
		String sql = "select idata_id,result_info from smt_idata where intf_idata_id=:intf_idata_id ";
		// Only idata_id and result_info are fetched, enough for the caller to see whether the
		// device record is already stored and what result was recorded for it.
		DataRow result = this.masterDaoHelper.selectOne(sql, p);
		return result;
	}
	/**
	 * 根据智能设备中的tableId取得smt_idata中最近3天的行，
	 * 用于add方法时检测是否存在这个idata
	 * 
	 * @param intfIdataId
	 * @return
	 */
	public DataRow getSmtIdataNearDay(String intfIdataId) {
		DataRow p = DataRowImpl.create();
		p.setString("intf_idata_id", intfIdataId);
		String sql = "select idata_id,result_info from smt_idata where intf_idata_id=:intf_idata_id and created_date between :date1 and :date2";
		// Both bounds come from the database server clock, not the application host: three days
		// back and one day ahead, as computed by CoreUtils, so older rows with the same
		// intf_idata_id are ignored.
		p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 3));
		p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		DataRow result = this.masterDaoHelper.selectOne(sql, p);
		return result;
	}

	/**
	 * 根据智能设备idata_id取得smt_idata的唯一行
	 * 
	 * @param idataId
	 * @return
	 */
	public DataRow getSmtIdataByIdataId(String idataId) {
		DataRow p = DataRowImpl.create();
		p.setString("idata_id", idataId);
		String sql = "select * from smt_idata where idata_id=:idata_id ";
		DataRow result = this.masterDaoHelper.selectOne(sql, p);
		return result;
	}

	/**
	 * 根据线体code找到产线
	 * 
	 * @param lineCode
	 * @return
	 */
	public DataRow getPlByLineCode(String lineCode) {
		String sql = "select a.org_code ,a.pl_code from smt_syspl a  where a.line_code =:line_code ";
		DataRow p = DataRowImpl.create();
		p.setString("line_code", lineCode);
		DataRow result = this.masterDaoHelper.selectOne(sql, p);
		return result;
	}

	/**
	 * 根据线体code,机台code找到设备Code
	 * 
	 * @param lineCode
	 * @param machineCode
	 * @return
	 */
	public DataRow getDevByLineAndMachine(String lineCode, String machineCode) {
		String sql = "select a.dev_code from smt_syspl_dev a  where a.line_code=:line_code and a.machine_code =:machine_code";
		DataRow p = DataRowImpl.create();
		p.setString("line_code", lineCode);
		p.setString("machine_code", machineCode);
		DataRow result = this.masterDaoHelper.selectOne(sql, p);
		return result;
	}

	/**
	 * 根据lpn取得bs_lpn_stock
	 * 
	 * @param lpn
	 * @return
	 */
	public DataRow getLpnStockByLpn(String lpn) {
		// Not filtered by org_code, so the same LPN in two organisations counts as a duplicate.
		String sql = " select a.lpn_id, a.lpn,a.org_code, a.lpn_type, a.loc_stat,a.lpn_qty,a.sup_code,a.lotno from bs_lpn_stock a where lpn=:lpn ";
		DataRow p = DataRowImpl.create();
		p.setString("lpn", lpn);
		DataTable lpnStockTable = this.masterDaoHelper.select(sql, p);
		// The result has three outcomes: more than one row throws BusinessException smt.msg.1455
		// with the LPN, no row returns null, and exactly one row is returned.
		if (lpnStockTable.size() > 1) {
			throw new BusinessException(
					this.messageHelper.getAsFormat("smt.msg.1455", lpn));
		} else if (lpnStockTable.isEmpty()) {
			return null;
		} else {
			return lpnStockTable.get(0);
		}
	}
	/**
	 * lpnParam must carry lpn and org_code. The left join still returns the stock row when bs_mtrl
	 * has no match, with mtrl_name and mtrl_spcl then null.
	 */
	public DataRow getLpnStockByOrgLpn(DataRow lpnParam) {
		String sql = " select a.lpn_id, a.lpn,a.org_code, a.lpn_type, a.loc_stat,a.lpn_qty,a.mtrl_code, b.mtrl_name,b.mtrl_spcl,a.sup_code,a.lotno \n"
				+ " from bs_lpn_stock a \n"
				+ " left join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"
				+ " where a.lpn=:lpn and a.org_code=:org_code";

		DataRow lpnStockRow = masterDaoHelper.selectOne(sql, lpnParam);
		return lpnStockRow;
	}

	/**
	 * 找到指定产生状态的工单，同一条线同一时间只能有1个工单在生产中
	 * 
	 * @param params
	 * @return
	 */
	public String getInProduceMoCode(DataRow params) {
		// params must hold org_code and pl_code. Because the mo_stat = 2 test on bs_mo sits in the
		// WHERE clause, schedule rows without a matching bs_mo row are dropped, so the left join
		// acts as an inner join.
		String sql = "select bs_mo_sched.mo_code from bs_mo_sched  left join bs_mo on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code  where  bs_mo_sched.org_code =:org_code and bs_mo_sched.pl_code =:pl_code and bs_mo.mo_stat = 2";

		DataTable dataTable = masterDaoHelper.select(sql, params);
		// Exactly one order is accepted. Zero rows raise smt.msg.0170 with the line code, and, for
		// example, two rows raise smt.msg.0454 with the line code and the count 2.
		if (dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("smt.msg.0170", params.getString("pl_code")));
		} else if (dataTable.size() > 1) {
			throw new BusinessException(messageHelper.getAsFormat("smt.msg.0454", params.getString("pl_code"),
					dataTable.size()));
		}
		return dataTable.get(0).getString("mo_code");
	}

	/**
	 * 根据位置查询物料预备
	 * 
	 * @param params
	 * @return
	 */
	public DataTable queryRackLdInfoByPos(DataRow params) {
		// Needs org_code, mo_code, dev_code, sub_code and pos_code in params. Only active loads
		// (ld_stat = 1) are returned, and a single position may yield several rows.
		String sql = "select a.ld_inc,a.org_code,a.mo_code,a.mn_inc,a.lpn,a.lpn_id,a.pos_type,a.mtrl_code,a.main_code,a.ld_qty,a.ld_stat \n"
				+ " from mes_mo_mtrl_ld a \n"
				+ " where a.org_code =:org_code \n"
				+ " and a.mo_code =:mo_code \n"
				+ " and a.dev_code =:dev_code \n"
				+ " and a.sub_code =:sub_code \n"
				+ " and a.pos_code =:pos_code \n"
				+ " and a.ld_stat = 1 ";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		return dataTable;
	}

	/**
	 * 根据工单机器料的Lpn_id查询
	 * 
	 * @param params
	 * @return
	 */
	public DataRow getRackMoMtrlLdRow(DataRow params) {
		// The three keys are checked before querying. The result is the full active loading record
		// of one LPN within one order.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code",
				"lpn_id" }, 3L);

		String sql = " select a.global_id,a.ld_inc,a.org_code,a.mn_inc,a.mo_code,a.prod_code,a.wp_code,a.pl_code,a.dev_code,a.wu_code,a.sub_code,a.pos_code,a.pos_type,a.mtrl_code,a.mtrl_spcl,a.dosage,a.is_main,a.main_code,a.lpn_id,a.lpn,a.ld_stat,a.feeder_code,a.ld_qty,a.ld_by,a.ld_date,a.used_qty,a.loss_qty,a.remain_qty,a.suck_qty,a.ud_by,a.ud_date,a.is_ld_qc,a.ld_qc_code,a.ld_qc_qlty,a.sku_code\n from mes_mo_mtrl_ld a \n"
				+ " where a.org_code =:org_code and a.mo_code =:mo_code\n"
				+ " " + " and a.lpn_id=:lpn_id \n"
				+ " and a.ld_stat=1 ";

		DataRow moMtrlLdRow = masterDaoHelper.selectOne(sql, params);
		return moMtrlLdRow;
	}
	
	/**
	 * Same column list as getRackMoMtrlLdRow, but returns every active (ld_stat = 1) loading row
	 * of the order instead of one LPN.
	 */
	public DataTable queryMoMtrlLdTable(String orgCode, String moCode) {
		String sql = " select a.global_id,a.ld_inc,a.org_code,a.mn_inc,a.mo_code,a.prod_code,a.wp_code,a.pl_code,a.dev_code,a.wu_code,a.sub_code,a.pos_code,a.pos_type,a.mtrl_code,a.mtrl_spcl,a.dosage,a.is_main,a.main_code,a.lpn_id,a.lpn,a.ld_stat,a.feeder_code,a.ld_qty,a.ld_by,a.ld_date,a.used_qty,a.loss_qty,a.remain_qty,a.suck_qty,a.ud_by,a.ud_date,a.is_ld_qc,a.ld_qc_code,a.ld_qc_qlty,a.sku_code\n"
				+ " from mes_mo_mtrl_ld a where a.org_code =:org_code and a.mo_code =:mo_code and a.ld_stat =1 ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		DataTable dsMtrlLd = masterDaoHelper.select(sql, p);
		return dsMtrlLd;
	}

	/**
	 * 新增或更新表数据smt_lpn_stat
	 * 
	 * @param params
	 */
	@MasterTransactional
	public void addOrEditSmtLpnStat(DataRow params) {
		DataRow p = DataRowImpl.create();
		p.setString("lpn_id", params.getString("lpn_id"));
		// The row is looked up by lpn_id alone. The null test below relies on this call returning
		// null when no smt_lpn_stat row exists.
		DataRow lpnStatRow = checkHelper.checkData("smt_lpn_stat", p, 0L);
		// 根据smt_lpn_stat判断需要添加还是编辑
		if (lpnStatRow == null) {
			// Insert branch: the six listed columns are copied from params, and remark and
			// pos_code are added only when supplied and non-empty.
			DataRow insertRow = DataRowImpl.create();
			// 字段赋值
			BsUtils.setColumnCodeAndValueFromRow(
					insertRow,
					params,
					new String[] { "lpn_id", "lpn", "line_code",
							"machine_code", "sub_code", "lpn_mp_stat" });
			if (params.existsAndNotEmpty("remark")) {
				insertRow.setObject("remark", params.getObject("remark"));
			}
			if (params.existsAndNotEmpty("pos_code")) {
				insertRow.setObject("pos_code", params.getObject("pos_code"));
			}
			masterDaoHelper.insertTable("smt_lpn_stat", insertRow);
		} else {
			// Update branch: the new values come from params, while the old_ values for the six
			// key columns are taken from the stored row.
			DataRow updateRow = DataRowImpl.create();

			// 更新值
			BsUtils.setColumnCodeAndValueFromRow(
					updateRow,
					params,
					new String[] { "lpn_id", "lpn", "line_code",
							"machine_code", "sub_code", "pos_code",
							"lpn_mp_stat" });
			// remark and pos_code get an old_ counterpart only when a new value is supplied, so an
			// empty remark in params leaves the stored remark out of the update.
			if (params.existsAndNotEmpty("remark")) {
				updateRow.setObject("remark", params.getObject("remark"));
				updateRow.setObject("old_remark", lpnStatRow.getObject("remark"));
			}
			if (params.existsAndNotEmpty("pos_code")) {
				updateRow.setObject("pos_code", params.getObject("pos_code"));
				updateRow.setObject("old_pos_code", lpnStatRow.getObject("pos_code"));
			}
			// 准备旧值
			BsUtils.setOldColumnCodeAndValueFromRow(
					updateRow,
					lpnStatRow,
					new String[] { "lpn_id", "lpn", "line_code",
							"machine_code", "sub_code", "lpn_mp_stat" });
			masterDaoHelper.updateTable("smt_lpn_stat", updateRow);
		}

	}

	/**
	 * 写smt_event
	 * 
	 * @param insertSmtEventRow
	 */
	@MasterTransactional
	public void insertSmtEvent(DataRow insertSmtEventRow) {
		// A fresh UUID is always set, replacing any smtevent_id the caller put in the row.
		insertSmtEventRow.setString("smtevent_id", uuidHelper.next());
		masterDaoHelper.insertTable("smt_event", insertSmtEventRow);
	}

	/**
	 * 写队列表
	 * 
	 * @param insertSmtQueueRow
	 */
	public void insertSmtQueue(DataRow insertSmtQueueRow) {
		// Overwrites any caller-supplied smtqueue_inc, is_post and post_num, so each queued row
		// starts with a new sequence number, is_post 'n' and post_num 0.
		insertSmtQueueRow.setLong("smtqueue_inc", masterDaoHelper.getSequenceValue("smtqueue_inc"));
		insertSmtQueueRow.setString("is_post", "n");
		insertSmtQueueRow.setInt("post_num", 0);
		masterDaoHelper.insertTable("smt_queue", insertSmtQueueRow);
	}

	/**
	 * 寻找绑定料号
	 * 
	 * @param params
	 * @return
	 */
	public DataRow getBindingFeederByDevPos(DataRow params) {
		// The caller's mo_code is matched against bs_mn_lpn.mn_code, and only rows with is_bind =
		// 'y' count.
		String sql = "select lpn,feeder_code \n"
				+ " from bs_mn_lpn a \n"
				+ " where \n"
				+ " a.is_bind ='y' \n"
				+ " and a.org_code =:org_code \n"
				+ " and a.mn_code=:mo_code \n"
				+ " and a.dev_code =:dev_code \n"
				+ " and a.sub_code =:sub_code \n"
				+ " and a.pos_code =:pos_code \n";

		// Writes mn_out_date into the caller's params, so that row carries the key after the call.
		// Only LPNs whose mn_out_date falls within 180 days of the server time match.
		params.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		sql += " and a.mn_out_date>=:mn_out_date";

		DataRow tmpRow = masterDaoHelper.selectOne(sql, params);

		return tmpRow;
	}

	/**
	 * 根据设备查询设备组件位置信息
	 * 
	 * @param params
	 * @return
	 */
	public DataTable queryBsDevMdPosByDev(DataRow params) {

		// The dev_code test on the joined bs_dev in the WHERE clause makes the left join behave as
		// an inner join. params need org_code and dev_code.
		String sql = "select a.org_code,a.dmd_code,a.sub_code,a.pos_code,a.pos_type,\n"
				+ " a.pos_seq,a.track_num,a.is_mixed,a.module_no,a.slot_no\n"
				+ " from bs_dev_md_pos a \n"
				+ " left join bs_dev d on a.org_code=d.org_code and a.dmd_code=d.dmd_code \n"
				+ " where a.org_code =:org_code \n"
				+ " and d.dev_code =:dev_code \n";
		// sub_code and pos_code narrow the result only when present. Without them, every position
		// of the device's module definition is returned.
		if (params.existsAndNotEmpty("sub_code")) {
			sql += " and a.sub_code=:sub_code \n";
		}

		if (params.existsAndNotEmpty("pos_code")) {
			sql += " and a.pos_code=:pos_code \n";
		}

		DataTable dataTable = masterDaoHelper.select(sql, params);
		return dataTable;
	}
	

	/**
	 * 追加异常堆栈中第一条.ims.common.的行，若错误信息中尚无.processor.，再追加第一条.processor.的行
	 * 
	 * @param ex
	 * @param errMsg
	 */
	public void appendExceptionImportLine(Exception ex, StringBuilder errMsg) {
		// exception中有问题，先排查包含.ims.common.的
		for (int i = 0; i < ex.getStackTrace().length; i++) {
			// Appends only the first frame whose text contains .ims.common., wrapped as [frame],
			// and then stops scanning.
			String stackTraceStr = ex.getStackTrace()[i].toString();
			if (StringUtils.isNotBlank(stackTraceStr) && stackTraceStr.contains(".ims.common.")) {
				errMsg.append("[").append(stackTraceStr).append("]");
				break;
			}
		}

		// The test covers all of errMsg, including text already there before the call. If the
		// frame just appended or the earlier text already contains .processor., no second frame is
		// added.
		if (!errMsg.toString().contains(".processor.")) {
			for (int i = 0; i < ex.getStackTrace().length; i++) {
				String stackTraceStr = ex.getStackTrace()[i].toString();
				if (StringUtils.isNotBlank(stackTraceStr) && stackTraceStr.contains(".processor.")) {
					errMsg.append("[").append(stackTraceStr).append("]");
					break;
				}
			}
		}
	}
	
	/**
	 * 追加异常堆栈中第一条.ims.common.的行,只取一条
	 * 
	 * @param ex
	 * @param errMsg
	 */
	public void appendExceptionImportLineOnlyOne(Exception ex, StringBuilder errMsg) {
		// exception中有问题，先排查包含.ims.common.的
		for (int i = 0; i < ex.getStackTrace().length; i++) {
			// Same first loop as appendExceptionImportLine, without the .processor. fallback, so
			// at most one frame is appended.
			String stackTraceStr = ex.getStackTrace()[i].toString();
			if (StringUtils.isNotBlank(stackTraceStr) && stackTraceStr.contains(".ims.common.")) {
				errMsg.append("[").append(stackTraceStr).append("]");
				break;
			}
		}
	}

	/**
	 * Removes bracketed frames of the form [pkg.Class.method(File.java:N)], as appended by the two
	 * methods above. Frames whose method or file text holds characters outside letters, digits and
	 * dots (for example $ or <init>) do not match and stay. Empty input is returned unchanged, and
	 * null input throws NullPointerException at length().
	 */
	public String removeErrorLineInfo(String str) {
		// 除去其中的[xxx(Xxxx.java:108)]
		String pattern = "\\[([a-zA-Z0-9\\.]+)\\(([a-zA-Z0-9\\.]+):(\\d+)\\)\\]";
		if (str.length() > 0) {
			str = str.replaceAll(pattern, "");
		}
		return str;
	}

	/**
	 * 根据Org_code 和 智能设备Code 信息找到 bs_dev的信息
	 * 
	 * @param params
	 * @return
	 */
	public DataRow getBsDevByOrgIotDev(DataRow params) {
		// params must hold iot_dev_code and org_code. This maps a smart-device code to its bs_dev
		// row within one organisation.
		String bsDevSql = " select org_code,dmd_code,dev_code,dev_name,pt_code,pl_code,wu_code,dev_stat,\n"
				+ " iot_dev_code,ibox_code,is_bjoint,store_code,storeloc_code,is_valid \n"
				+ " from bs_dev \n"
				+ " where iot_dev_code =:iot_dev_code and org_code = :org_code";

		DataRow bsDevDataRow = masterDaoHelper.selectOne(bsDevSql, params);
		return bsDevDataRow;
	}


	/**
	 * 验证新的LPN
	 * 
	 * @param params
	 *            必传参数：org_code,pl_code,mo_code,dev_code,sub_code,pos_code,new_lpn,old_lpn_mn_inc
	 *            可传参数：sku_code
	 * @excption 若验证失败，会抛出异常
	 * @return r变量返回变量：next_step(下一步的操作)
	 * 
	 */
	public DataRow smtMtrlFillUpValidateNewLpn(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "pl_code",
				"mo_code", "dev_code", "sub_code",
				"pos_code", "new_lpn", "old_lpn_mn_inc" }, 5L);
		String orgCode = params.getString("org_code");
		// getLong is reached only after checkParams has checked old_lpn_mn_inc.
		long oldLpnMnInc = params.getLong("old_lpn_mn_inc");
		String newLpn = params.getString("new_lpn");

		// 根据投料表获取旧LPN
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mn_inc", oldLpnMnInc);
		// Loads the currently fed LPN's bs_mn_lpn row by org_code and mn_inc. Its lpn becomes
		// old_lpn for the validation.
		DataRow oldLpnBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);
		String oldLpn = oldLpnBsMnLpnRow.getString("lpn");

		// 在调用validateNewLpn前准备参数
		DataRow invokeParams = DataRowImpl.create();
		// Holds the selected feed position. sku_code is set explicitly to null when absent, so the
		// key always exists in the row.
		DataRow slPosCodeRow = DataRowImpl.create();
		slPosCodeRow.addAll(params, new String[] { "pl_code", "mo_code",
				"dev_code", "sub_code", "pos_code" });
		if (params.existsAndNotEmpty("sku_code")) {
			slPosCodeRow.setObject("sku_code", params.getObject("sku_code"));
		} else {
			slPosCodeRow.setNull("sku_code");
		}
		// All caller params are copied first, then org_code, old_lpn, the scanned new_lpn (as
		// new_lpn_qrcode) and the two rows are set on top.
		invokeParams.addAll(params);
		invokeParams.setObject("org_code", orgCode);
		invokeParams.setObject("old_lpn", oldLpn);
		invokeParams.setObject("new_lpn_qrcode", newLpn);
		invokeParams.setObject("old_lpn_bs_mn_lpn_row", oldLpnBsMnLpnRow);
		invokeParams.setObject("selected_sl_pos_code_row", slPosCodeRow);

		// Must run before validateWithDiffLpnMpStat. That method requires new_lpn_bs_mn_lpn_row,
		// is_share and unused_flag, which this method does not set, so they must be in
		// invokeParams by the time validateNewLpn returns.
		smtMtrlFillUpService.validateNewLpn(invokeParams);

		DataRow r = validateWithDiffLpnMpStat(invokeParams);
		return r;
	}

	/**
	 * 根据不同的lpn投料状态，初步计算下一步的操作
	 * 
	 * @param params
	 *            必传参数：org_code,old_lpn,new_lpn,old_lpn_bs_mn_lpn_row,
	 *            new_lpn_bs_mn_lpn_row,selected_sl_pos_code_row,is_share,unused_flag
	 * @excption 若参数校验失败，会抛出异常
	 * @return r变量返回变量：next_step(下一步的操作)
	 */
	private DataRow validateWithDiffLpnMpStat(DataRow params) {
		DataRow r = DataRowImpl.create();
		String nextStep = null;
		// The check fails with an exception if any listed key is missing, so the rows read below
		// are present.
		checkHelper.checkParams(params, new String[] { "org_code",
				"old_lpn", "new_lpn", "old_lpn_bs_mn_lpn_row",
				"new_lpn_bs_mn_lpn_row", "selected_sl_pos_code_row",
				"is_share", "unused_flag" }, 5L);

		DataRow oldLpnBsMnLpnRow = params.getObject("old_lpn_bs_mn_lpn_row", DataRow.class);
		DataRow newLpnBsMnLpnRow = params.getObject("new_lpn_bs_mn_lpn_row", DataRow.class);
		DataRow selectedSlPosCodeRow = params.getObject("selected_sl_pos_code_row", DataRow.class);
		String orgCode = params.getString("org_code");
		String newLpnMnCode = newLpnBsMnLpnRow.getString("mn_code");
		int newLpnMpStat = newLpnBsMnLpnRow.getInt("lpn_mp_stat");
		String newLpnIsBind = newLpnBsMnLpnRow.getString("is_bind");
		String selectedMoCode = selectedSlPosCodeRow.getString("mo_code");
		String selectedDevCode = selectedSlPosCodeRow.getString("dev_code");
		String unusedFlag = params.existsAndNotEmpty("unused_flag") ? params
				.getString("unused_flag") : "n";

		// 后续下一步的调整
		if (newLpnMpStat == 6) {
			// 投料完成，看是否需要修改数量
			nextStep = "input_qty_to_qd";
		} else if (newLpnMpStat == 1 && StringUtils.equals(selectedMoCode, newLpnMnCode)) {
			// 找到BS_DEV_MD_SMT
			DataRow devMdSmtRow = getDevMdSmtByDevCode(orgCode, selectedDevCode);
			if (devMdSmtRow != null) {
				// 可绑定机器，只要新LPN未绑定，则去扫描料号
				String isNeedBind = devMdSmtRow.getString("is_need_bind");
				if (StringUtils.equals(isNeedBind, "y")
						&& StringUtils.equals(newLpnIsBind, "n")) {
					nextStep = "scan_feeder_code";
				}
			}
		} else if (!StringUtils.equals(selectedMoCode, newLpnMnCode)) {
			// 非当前工单的LPN，则去填写借用数量（整盘借和随机借）
			// 返回为LPN整盘借用的标识，根据标识调整功能
			nextStep = "input_qty_to_whole_borrow";
		}

		r.setString("next_step", nextStep);
		return r;
	}

	/**
	 * Inner join through bs_dev. Returns null when the device's module has no bs_dev_md_smt row,
	 * and the callers then leave next_step null.
	 */
	private DataRow getDevMdSmtByDevCode(String orgCode, String devCode) {
		String sql = "select a.* from \n"
				+ " bs_dev_md_smt a \n"
				+ " inner join bs_dev b \n"
				+ " on a.org_code =b.org_code and a.dmd_code =b.dmd_code \n"
				+ " where a.org_code =:org_code and b.dev_code =:dev_code ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("dev_code", devCode);
		DataRow row2 = masterDaoHelper.selectOne(sql, p);
		return row2;
	}

	/**
	 * 根据BsMnLpn的row记录判断下一步的对象内容
	 * 
	 * @param params
	 * @return
	 */
	public DataRow validateLpnToNestStep(DataRow params) {
		// Same decision table as validateWithDiffLpnMpStat, but fed from mo_code, dev_code and
		// bs_mn_lpn_row in params. No key check is made here, so the caller must supply
		// bs_mn_lpn_row.
		String orgCode = params.getString("org_code");
		String curMoCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
		int lpnMpStat = bsMnLpnRow.getInt("lpn_mp_stat");
		String lpnMoCode = bsMnLpnRow.getString("mn_code");
		String unusedFlag = params.existsAndNotEmpty("unused_flag") ? params
				.getString("unused_flag") : "n";

		// 后续下一步的调整
		DataRow r = DataRowImpl.create();
		String nextStep = null;
		if (lpnMpStat == 6) {
			// 投料完成，看是否需要修改数量
			nextStep = "input_qty_to_qd";
		} else if (lpnMpStat == 1 && StringUtils.equals(curMoCode, lpnMoCode)) {
			// 找到BS_DEV_MD_SMT
			DataRow devMdSmtRow = getDevMdSmtByDevCode(orgCode, devCode);
			if (devMdSmtRow != null) {
				// 可绑定机器，只要LPN未绑定，则去扫描料号
				String isNeedBind = devMdSmtRow.getString("is_need_bind");
				if (StringUtils.equals(isNeedBind, "y")
						&& StringUtils.equals(bsMnLpnRow.getString("is_bind"), "n")) {
					nextStep = "scan_feeder_code";
				}
			}
		} else if (!StringUtils.equals(curMoCode, lpnMoCode)) {
			// 非当前工单的LPN，则去填写借用数量（整盘借和随机借）
			// 返回为LPN整盘借用的标识，根据标识调整功能
			nextStep = "input_qty_to_whole_borrow";
		}

		r.setString("next_step", nextStep);
		return r;
	}

	public DataRow getSysPlByOrgPl(String orgCode, String plCode) {
		String sql = "select a.* from smt_syspl a \n"
				+ " where a.org_code =:org_code and a.pl_code =:pl_code ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("pl_code", plCode);

		DataRow result = this.masterDaoHelper.selectOne(sql, p);
		return result;
	}

	public DataRow getSysplDevByOrgPlDev(DataRow parmas) {
		// The org_code and pl_code tests on smt_syspl in the WHERE clause make the left join act
		// as an inner join. The device is found by line membership, not by bs_dev.
		String sql = "select a.line_code,a.machine_code,a.dev_code,a.remark \n"
				+ " from smt_syspl_dev a \n"
				+ " left join smt_syspl b on a.line_code=b.line_code \n"
				+ " where b.org_code=:org_code \n"
				+ " and b.pl_code =:pl_code \n"
				+ " and a.dev_code =:dev_code \n";
		DataRow result = this.masterDaoHelper.selectOne(sql, parmas);
		return result;
	}

	@MasterTransactional
	public void insertSmtDevQueue(DataRow insertDevQueueRow) {
		// dev_queue_inc is taken from the sequence only when missing, so a caller can pre-assign
		// it and reference the queue row elsewhere.
		if (insertDevQueueRow.notExistsOrIsEmpty("dev_queue_inc")) {
			insertDevQueueRow.setLong("dev_queue_inc", masterDaoHelper.getSequenceValue("dev_queue_inc"));
		}
		// 截取前2000位
		if (insertDevQueueRow.existsAndNotEmpty("send_data")) {
			String sendData = insertDevQueueRow.getString("send_data");
			// Keeps the first 2000 characters: a 2500-character payload is cut to 2000, and a
			// payload of exactly 2000 passes through unchanged.
			if (sendData.length() >= 2000) {
				sendData = sendData.substring(0, 2000);
				insertDevQueueRow.setObject("send_data", sendData);
			}
		}
		// All four status fields, ims_time and is_del are always reset here, replacing any values
		// the caller set.
		insertDevQueueRow.setObject("send_status", 0);
		insertDevQueueRow.setObject("dev_exec_status", 0);
		insertDevQueueRow.setObject("ims_status", 0);
		insertDevQueueRow.setObject("queue_status", 0);
		insertDevQueueRow.setObject("ims_time", BigDecimal.ZERO);
		insertDevQueueRow.setObject("is_del", "n");
		masterDaoHelper.insertTable("smt_dev_queue", insertDevQueueRow);
	}

	@MasterTransactional
	public void updateSmtDevQueue(DataRow updateDevQueueRow) {
		// 截取前2000位
		if (updateDevQueueRow.existsAndNotEmpty("send_data")) {
			// Only the two payload fields are trimmed, to 2000 characters each. Status fields and
			// key columns pass to updateTable as the caller set them.
			String sendData = updateDevQueueRow.getString("send_data");
			if (sendData.length() >= 2000) {
				sendData = sendData.substring(0, 2000);
				updateDevQueueRow.setObject("send_data", sendData);
			}
		}
		// 截取前2000位
		if (updateDevQueueRow.existsAndNotEmpty("send_re_data")) {
			String sendReData = updateDevQueueRow.getString("send_re_data");
			if (sendReData.length() >= 2000) {
				sendReData = sendReData.substring(0, 2000);
				updateDevQueueRow.setObject("send_re_data", sendReData);
			}
		}
		masterDaoHelper.updateTable("smt_dev_queue", updateDevQueueRow);
	}

	@MasterTransactional
	public void updateSmtDevQueueForOut(DataRow params) {
		checkHelper.checkDataRow(params, new String[] { "dev_queue_inc" }, 3L);
		// 获取发送队列信息
		DataRow oldRowParam = DataRowImpl.create();
		oldRowParam.setObject("dev_queue_inc", params.getObject("dev_queue_inc"));
		// The existing queue row supplies both the old_ values and created_date. If it is missing,
		// the method returns without updating.
		DataRow oldSmtDevQueueRow = checkHelper.checkData("smt_dev_queue", oldRowParam, 0L);
		// 若找不到发送队列，则直接退出,不更新数据
		if (oldSmtDevQueueRow == null) {
			return;
		}

		DataRow updateDevQueueRow = DataRowImpl.create();
		updateDevQueueRow.setObject("old_dev_queue_inc", params.getObject("dev_queue_inc"));
		// Each of the four fields is written, with its stored old_ value, only when supplied, so
		// omitted fields are left out of the update.
		if (params.existsAndNotEmpty("send_status")) {
			updateDevQueueRow.setObject("send_status", params.getObject("send_status"));
			updateDevQueueRow.setObject("old_send_status", oldSmtDevQueueRow.getObject("send_status"));
		}

		if (params.existsAndNotEmpty("dev_exec_status")) {
			updateDevQueueRow.setObject("dev_exec_status", params.getObject("dev_exec_status"));
			updateDevQueueRow
					.setObject("old_dev_exec_status", oldSmtDevQueueRow.getObject("dev_exec_status"));
		}

		if (params.existsAndNotEmpty("send_re_data")) {
			updateDevQueueRow.setObject("send_re_data", params.getObject("send_re_data"));
			// send_re_data is trimmed to 2000 characters after copying, as in updateSmtDevQueue.
			String sendReData = updateDevQueueRow.getString("send_re_data");
			if (sendReData.length() >= 2000) {
				sendReData = sendReData.substring(0, 2000);
				updateDevQueueRow.setObject("send_re_data", sendReData);
			}
			updateDevQueueRow.setObject("old_send_re_data", oldSmtDevQueueRow.getObject("send_re_data"));
		}
		if (params.existsAndNotEmpty("queue_status")) {
			updateDevQueueRow.setObject("queue_status", params.getObject("queue_status"));
			updateDevQueueRow.setObject("old_queue_status", oldSmtDevQueueRow.getObject("queue_status"));
		}

		// Elapsed seconds from the queue row's creation to the current server time. For example, a
		// row created 90 seconds earlier gets 90. The value is recomputed on every call.
		long devSendReTime = DateTimeUtils.betweenSecond(oldSmtDevQueueRow.getDate("created_date"),
				masterDaoHelper.getServerDateTime());
		updateDevQueueRow.setObject("dev_send_re_time", devSendReTime);
		updateDevQueueRow.setObject("old_dev_send_re_time", oldSmtDevQueueRow.getObject("dev_send_re_time"));

		masterDaoHelper.updateTable("smt_dev_queue", updateDevQueueRow);
	}
	
	/**
	 * 确认吸取后 Suck_Qty,loss_qty,
	 * 
	 * @param params
	 *            主要参数：suck_qty,loss_qty
	 */
	public void insertSmtMoMuinfo(DataRow params, DataRow moMtrlLdRow) {
		// The device-reported time wins. The server time is used only when dev_time is missing or
		// empty.
		Date devTime = null;
		if (params.existsAndNotEmpty("dev_time")) {
			devTime = params.getDate("dev_time");
		} else {
			devTime = masterDaoHelper.getServerDateTime();
		}
		//上料Seq
		int trackNum = 0;
		// track_num defaults to 0 when not supplied.
		if (params.existsAndNotEmpty("track_num")) {
			trackNum = params.getInt("track_num");
		} 

		DataRow addSmtMoMuinfoRow = DataRowImpl.create();
		addSmtMoMuinfoRow.setObject("muinfo_id", uuidHelper.next());
		// Location and order columns come from the active loading row, and suck_qty and loss_qty
		// come from params as given.
		BsUtils.setColumnCodeAndValueFromRow(addSmtMoMuinfoRow, moMtrlLdRow, new String[] {
				"org_code", "mo_code", "wp_code",
				"pl_code", "dev_code",
				"sub_code", "pos_code"});
		addSmtMoMuinfoRow.setObject("dev_time", devTime);
		addSmtMoMuinfoRow.setObject("track_num",trackNum);
		addSmtMoMuinfoRow.setObject("suck_qty", params.getObject("suck_qty"));
		addSmtMoMuinfoRow.setObject("loss_qty", params.getObject("loss_qty"));
		// The accumulated columns start at zero for each new record.
		addSmtMoMuinfoRow.setObject("suck_qtys", BigDecimal.ZERO);
		addSmtMoMuinfoRow.setObject("loss_qtys", BigDecimal.ZERO);

		masterDaoHelper.insertTable("smt_mo_muinfo", addSmtMoMuinfoRow);

	}

}
