/*
 * Validates and saves material transfers (rows of bs_mo_tf) that move material from a source order
 * to an optional target order. The check entry points copy the input into "tf" and fill a shared
 * "row" cache with the source and target order headers, any stored transfer header and the
 * bs_mo_tf_is_empty flag. saveUpMoTf needs params that have already been through such a check,
 * because it reads that cache to choose between insert and update and to write the logs. The
 * stock-preparation check on the target order may put "tips_msg" into params instead of failing,
 * and this ends checkUpMoTf early. Sending the same params back with tips_msg present removes the
 * prompt and runs the full checks.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalFirstByLpnService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesPreTranCommonService extends BaseService {

	/**
	 * Supplies new transfer numbers from a numbering rule and writes the document log.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Reads parameters per org and phase; this class uses mesp0036, the limit on transfer chains,
	 * and mesp0037, where 0 turns off the stock-preparation check.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	/**
	 * Returns the WMS third-party material list that moTacticsThird tests for emptiness.
	 */
	@Autowired
	private WmsMoMpForUniversalFirstByLpnService wmsMoMpForUniversalFirstByLpnService;
	/**
	 * Turns a code value such as mtrl_tf_type or mo_type into its display name for error messages.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private MesServiceIntercept mesServiceIntercept;

	// 判断是否可以进行物料转移
	public void checkUpMoTf(DataRow params) {
		// 调用定制的物料转移前校验方法, 异常代表校验不通过
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoPreTranBeforeCheckForApi(params));
		// Runs on the raw input before any caching, and for type 2 or 3 it also requires a target
		// order mo_code_t.
		this.checkUpMoTfParams(params);

		// Must come before every step that reads "tf" or "row"; "row" is created only when absent,
		// so a cache from an earlier call on the same params is reused.
		this.checkUpMoTfCache(params);

		DataRow row = params.getObject("row",DataRow.class);
		// Caches the source header as mo_hd and, when a target is given, the target header as
		// mo_hd_new; the checks that follow read both from row.
		this.getUpMoTfData(params,row);
		this.checkUpMoTfMtrlType(params,row);
		this.checkUpMoTfGrpIsEmp(params);
		this.checkUpMoTfGrpNotEmp(params,row);
		// May add tips_msg when the target's stock preparation calls for a prompt, or may remove a
		// tips_msg sent back by the caller and skip that check.
		this.checkUpMoTfMoGrpT(params,row);
		//检验手工为更改转移目标订单时
		this.checkUpMoTfMoOrMoT(params);
		// Outside smart mode, checkUpMoTfMoGrpT has already removed any tips_msg passed in, so one
		// found here was set in this call. The lock read and the bs_mo_tf_is_empty flag are then
		// skipped, and params come back carrying the prompt.
		if (params.exists("tips_msg")) {
			// 存在提示信息时跳过后续校验
			// 调用定制的物料转移前校验方法, 异常代表校验不通过
			checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoPreTranCheckForApi(params));
			return;
		}
		//检验转移目标订单未被其他有效的物料转移占用
		this.ckUpMoTfMoIn(params);
		//检验订单类型及是否含站位是否允许转型转移
		this.checkUpMoTfExMoType(params);
		//检验其他物料转移中存在修改中的操作
		this.checkUpMoTfsTfIsEmpty(params);
		//检验物料转移是否可操作
		this.checkUpMoTfsTfIsNotEmpty(params);
		//表bs_mo读取(订单锁定)
		this.checkUpMoTfsBsMo(params);
		// 调用定制的物料转移前校验方法, 异常代表校验不通过
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoPreTranCheckForApi(params));
	}

	// 修改并保存物料转移
	@MasterTransactional
	public void saveUpMoTf(DataRow params) {
		// Re-checks only the required fields; "row" and "tf" come from the earlier check run and
		// are not rebuilt here.
		this.checkUpMoTfParams(params);

		// Exactly one of the next two steps writes: saveUpMoTfsAdd inserts when row holds
		// bs_mo_tf_is_empty, and saveUpMoTfsUp updates when it does not.
		this.saveUpMoTfsAdd(params);
		this.saveUpMoTfsUp(params);
		// Runs after the write; on the update path it also logs the previous values taken from
		// bs_mo_tf_hd.
		this.saveUpMoTfsLog(params);
		// 调用定制的物料转移保存后操作, 异常抛出回滚
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoPreTranSaveForApi(params));
	}

	/**
	 * 物料转移校验(不含订单锁定及定制接口校验)
	 */
	public void checkUpMoTfEx(DataRow params) {
		// Unlike checkUpMoTf, it calls no custom hooks, skips the reverse-transfer check and the
		// bs_mo lock read, cannot end early with a prompt, and turns off the open-transfer check
		// with is_skip instead of smart_skip.
		this.checkUpMoTfParams(params);

		this.checkUpMoTfCache(params);
		DataRow row = params.getObject("row", DataRow.class);
		this.getUpMoTfData(params, row);
		this.checkUpMoTfMtrlType(params, row);
		this.checkUpMoTfGrpIsEmp(params);
		this.checkUpMoTfGrpNotEmp(params, row);
		// A tips_msg that ckMoTactics produces here stays on its temporary row and is dropped, so
		// only its exceptions reach the caller.
		this.checkUpMoTfExMoGrpT(params, row);
		//检验转移目标订单未被其他有效的物料转移占用
		this.ckUpMoTfMoIn(params);
		//检验订单类型及是否含站位是否允许转型转移
		this.checkUpMoTfExMoType(params);
		// Sets bs_mo_tf_is_empty for a new transfer, as checkUpMoTfsTfIsEmpty does in checkUpMoTf.
		this.checkUpMoTfTfIsEmpty(params);
		//检验物料转移是否可操作
		this.checkUpMoTfsTfIsNotEmpty(params);
	}

	/**
	 * smart模式校验: 跳过备料策略提示及已有转移单的检查
	 */
	public void checkUpMoTfSmart(DataRow params) {
		// The flag stays in params after the call. It makes checkUpMoTfMoGrpT skip the
		// stock-preparation check and checkUpMoTfsTfIsEmpty skip the open-transfer lookup, so
		// bs_mo_tf_is_empty is not set in this mode.
		params.setString("smart_skip", "y");
		this.checkUpMoTf(params);
	}
	/**
	 * Rejects a type 2 or 3 transfer when the source mo_type is neither 0 nor 3, or when its
	 * include_pos is 0, and reports the mo_type failure first. Example: mo_type 1 with transfer
	 * type 2 gives bs.msg.2562 naming both types; mo_type 0 with include_pos 0 and type 3 gives
	 * bs.msg.3113.
	 */
	private void checkUpMoTfExMoType(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);

		boolean f1 = 0 != moHd.getInt("mo_type") && 3 != moHd.getInt("mo_type");
		boolean f2 = 0 == moHd.getInt("include_pos");

		if ((f1 || f2) && (2 == params.getInt("mtrl_tf_type") || 3 == params.getInt("mtrl_tf_type"))) {
			// The messages carry display names, not raw codes.
			String m2 = columnMapHelper.getColumnValueName("mtrl_tf_type", params.getInt("mtrl_tf_type"));
			if (f1) {
				String m1 = columnMapHelper.getColumnValueName("mo_type", moHd.getInt("mo_type"));
				String msg = messageHelper.getAsFormat("bs.msg.2562", new Object[] { moHd.getObject("mo_code"), m1, m2 });
				throw new BusinessException(msg);
			} else if (f2) {
				String msg = messageHelper.getAsFormat("bs.msg.3113", new Object[] { moHd.getObject("mo_code"), m2 });
				throw new BusinessException(msg);
			}
		}

	}

	/**
	 * Used by checkUpMoTfEx. For a new transfer (no tf_code) it refuses when the source order
	 * already has an open transfer (tf_stat 1); otherwise it flags row so that the save inserts.
	 * is_skip turns the whole check off.
	 */
	private void checkUpMoTfTfIsEmpty(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow tf = params.getObject("tf", DataRow.class);

		if (!tf.existsAndNotEmpty("tf_code") && !params.exists("is_skip")) {
			// 判断其他物料转移中存在修改中的操作
			DataRow in = new DataRowImpl();
			in.setObject("org_code", tf.getObject("org_code"));
			in.setObject("mo_code", tf.getObject("mo_code"));

			String sql = "select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat = 1 ";

			if (masterDaoHelper.hasData(sql, in)) {
				String msg = messageHelper.getAsFormat("mes.msg.0317", new Object[] { in.getObject("mo_code") });
				throw new BusinessException(msg);
			}
			// The save and log steps test only whether this key is present, not its value.
			row.setObject("bs_mo_tf_is_empty", "bs_mo_tf_is_empty");
		}

	}

	/**
	 * Re-reads the source order with check_type 1 and refuses it when mo_stat is 4, when a
	 * transfer lock is under three minutes old, when is_prochk is "n" or when is_cancel is "y".
	 * The first failing test is the one thrown.
	 */
	private void checkUpMoTfsBsMo(DataRow params) {
		DataRow tf = params.getObject("tf", DataRow.class);
		// 表bs_mo读取(订单锁定)
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", tf.getObject("org_code"));
		in.setObject("mo_code", tf.getObject("mo_code"));
		in.setLong("check_type", 1L);

		DataRow dataRow = checkHelper.checkData(in);
		if (4 == dataRow.getInt("mo_stat")) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"mo_code", "mo_stat"));
		}

		if ("y".equals(dataRow.getString("is_tf_lock"))) {
			Date tfLockDate = dataRow.getDate("tf_lock_date");
			// A lock flag set without a date is reported as a missing tf_lock_date.
			if (null == tfLockDate) {
				String msg = messageHelper.getAsFormat("common.detail.not.empty",new Object[] { messageHelper.getColumn("tf_lock_date") });
				throw new BusinessException(msg);
			}
			Date currTime = masterDaoHelper.getServerDateTime();
			// Age is server time minus lock time in milliseconds. A lock set 150 seconds ago gives
			// 150000, which is not above 180000, so the order is refused; at 181 seconds it
			// passes. A future lock date gives a negative age and is also refused.
			if (currTime.getTime() - tfLockDate.getTime() <= DateUtils.MILLIS_PER_MINUTE * 3L) {
				String msg = messageHelper.getAsFormat("mes.msg.0319", new Object[] { tf.getObject("mo_code") });
				throw new BusinessException(msg);
			}
		}

		if ("n".equals(dataRow.getString("is_prochk"))) {
			String paramMoCode = messageHelper.getColumn("mo_code");
			String msg = messageHelper.getAsFormat("mes.msg.0220", new Object[] { paramMoCode, dataRow.getObject("mo_code") });
			throw new BusinessException(msg);
		}
		if("y".equals(dataRow.getString("is_cancel"))){
			String paramMoCode = messageHelper.getColumn("mo_code");
			String msg = messageHelper.getAsFormat("mes.msg.0321", new Object[] { paramMoCode, dataRow.getObject("mo_code") });
			throw new BusinessException(msg);
		}
		DataRow row  = params.getObject("row", DataRow.class);
		// Replaces the check_type 9 header that getUpMoTfData stored, so saveUpMoTfsLog uses this
		// read.
		row.setObject("mo_hd", dataRow);
	}

	/**
	 * Stock-preparation gate for checkUpMoTfEx, with no smart_skip or tips_msg handling. It runs
	 * ckMoTactics on the target only when a target exists, its mo_grp is empty and mesp0037 for
	 * the target's org and phase is non-zero.
	 */
	private void checkUpMoTfExMoGrpT(DataRow params, DataRow row) {
		// 处理计划工单
		if (params.notExistsOrIsEmpty("mo_code_t")) {
			return;
		}
		DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
		if (moHdNew.existsAndNotEmpty("mo_grp")) {
			// 批次号非空时跳过
			return;
		}
		String phaseCode = moHdNew.getString("phase_code");
		String orgCode = moHdNew.getString("org_code");
		String mes037 = "mesp0037";
		int mes037Val = bsPhasePrmService.getInt(orgCode, phaseCode, mes037, true);
		if (0 == mes037Val) {
			// 关闭时
			return;
		}
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code" });
		temp.setObject("mo_code", params.getObject("mo_code_t"));
		this.ckMoTactics(temp);
	}

	/**
	 * Stores under "tf" a new row filled with every entry params holds at this moment, and creates
	 * the shared "row" cache with a start time s_time only when params has none.
	 */
	private void checkUpMoTfCache(DataRow params) {
		// 克隆传参的处理
		DataRow tf = new DataRowImpl();
		tf.addAll(params);
		params.setObject("tf", tf);

		// 缓存容器初始化
		if (params.notExists("row")) {
			DataRow row2 = new DataRowImpl();
			params.setObject("row", row2);
			row2.setDate("s_time", new Date());
		}
	}

	/**
	 * Writes one document log entry for the source order with event EVT_MES00018 and a bs_mo_tf
	 * detail of the new settings. The rx-bind flags are logged as "n", which matches what both the
	 * insert and the update write.
	 */
	private void saveUpMoTfsLog(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// This is the header from checkUpMoTfsBsMo when checkUpMoTf ran to the end, otherwise the
		// one from getUpMoTfData.
		DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);

		// 保存单据日志
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_MES00018");
		bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
		bsLogDto.getBody().setObject("doc_src_type", 3);

		DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
		otherBsLogRow.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
		otherBsLogRow.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
		otherBsLogRow.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
		otherBsLogRow.setObject("post_tf_type", params.getObject("post_tf_type"));
		otherBsLogRow.setObject("is_rx_bind_k", "n");
		otherBsLogRow.setObject("is_rx_bind_c", "n");

		// On the update path, bs_mo_tf_hd, loaded by checkUpMoTfsTfIsNotEmpty, supplies the
		// previous values for the log.
		if (row.notExists("bs_mo_tf_is_empty")) {
			// 只有update
			DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);
			otherBsLogRow.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
			otherBsLogRow.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
			otherBsLogRow.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
			otherBsLogRow.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
			otherBsLogRow.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
			otherBsLogRow.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
		}
		bsLogDto.getBody().setObject("remark", messageHelper.get("mes.msg.0241"));
		bsService.insertBsDocLog(bsLogDto);
	}

	/**
	 * Update path. It builds one row that pairs each changed column with an old_ value from the
	 * stored header bs_mo_tf_hd, stamps the current user and server time as btf_user and btf_date,
	 * resets both rx-bind flags to "n", writes the row with updateTable and then adds an ims log
	 * of type "m".
	 */
	private void saveUpMoTfsUp(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow tf = params.getObject("tf", DataRow.class);

		if (row.exists("bs_mo_tf_is_empty")) {
			return;
		}
		DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);

		DataRow up = new DataRowImpl();

		// old_tf_code is the only tf_code entry; no new tf_code is set.
		up.setObject("old_tf_code", bsMoTfHd.getObject("tf_code"));
		up.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
		up.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));

		up.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
		up.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));

		up.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
		up.setObject("is_rx_bind_k","n");

		up.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
		up.setObject("is_rx_bind_c","n");

		up.setObject("old_btf_user", bsMoTfHd.getObject("btf_user"));
		up.setObject("btf_user", requestHelper.getUser().getUserCode());

		up.setObject("old_btf_date", bsMoTfHd.getObject("btf_date"));
		up.setObject("btf_date", masterDaoHelper.getServerDateTime());

		up.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
		up.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));

		up.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
		up.setObject("post_tf_type", params.getObject("post_tf_type"));

		// With a target, the three target columns come from mo_hd_new; without one they are set to
		// null, so removing the target clears all three.
		if (params.existsAndNotEmpty("mo_code_t")) {
			DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
			up.setObject("mo_code_t", moHdNew.getObject("mo_code"));
			up.setObject("old_mo_code_t", bsMoTfHd.getObject("mo_code_t"));

			up.setObject("prod_code_t", moHdNew.getObject("prod_code"));
			up.setObject("old_prod_code_t", bsMoTfHd.getObject("prod_code_t"));

			up.setObject("pl_code_t", moHdNew.getObject("pl_code"));
			up.setObject("old_pl_code_t", bsMoTfHd.getObject("pl_code_t"));
		} else {
			up.setNull("mo_code_t");
			up.setObject("old_mo_code_t", bsMoTfHd.getObject("mo_code_t"));

			up.setNull("prod_code_t");
			up.setObject("old_prod_code_t", bsMoTfHd.getObject("prod_code_t"));

			up.setNull("pl_code_t");
			up.setObject("old_pl_code_t", bsMoTfHd.getObject("pl_code_t"));
		}
		masterDaoHelper.updateTable("bs_mo_tf", up);

		DataRow logParams = new DataRowImpl();
		logParams.setObject("log_type", "m");
		logParams.setObject("log_data", up);
		logParams.setObject("doc_code", tf.getObject("mo_code"));
		logParams.setObject("remark", messageHelper.get("mes.msg.0241"));
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * Insert path. It takes a new tf_code from the BS_TF_CODE numbering rule for the org, opens
	 * the transfer with tf_stat 1 stamped with the current user and server time, and logs the
	 * insert with type "a".
	 */
	private void saveUpMoTfsAdd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow tf = params.getObject("tf", DataRow.class);

		if (row.notExists("bs_mo_tf_is_empty")) {
			return;
		}
		// 获取编号
		DataRow selParams = new DataRowImpl();
		selParams.setObject("org_code", tf.getObject("org_code"));
		selParams.setObject("dn_rule_code", "BS_TF_CODE");
		String tfCode = bsService.createCode(selParams);

		DataRow in = new DataRowImpl();
		in.setObject("tf_code", tfCode);

		// Order and product fields come from the "tf" snapshot, and the transfer settings come
		// from the live params.
		in.addAll(tf, new String[] { "org_code", "mo_code", "prod_code", "pl_code" });
		in.addAll(params, new String[] { "mtrl_tf_type", "tf_mo_stat", "mtool_tf_type", "post_tf_type" });
		in.setObject("is_rx_bind_k","n");
		in.setObject("is_rx_bind_c","n");
		in.setObject("tf_stat", 1);

		in.setObject("btf_user", requestHelper.getUser().getUserCode());
		in.setObject("btf_date", masterDaoHelper.getServerDateTime());

		// Target columns are written only when a target was given; otherwise they are left out of
		// the insert.
		if (params.existsAndNotEmpty("mo_code_t")) {
			DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
			in.setObject("mo_code_t", moHdNew.getObject("mo_code"));
			in.setObject("prod_code_t", moHdNew.getObject("prod_code"));
			in.setObject("pl_code_t", moHdNew.getObject("pl_code"));
		}
        masterDaoHelper.insertTable("bs_mo_tf", in);

		DataRow logParams = new DataRowImpl();
		logParams.setObject("log_type", "a");
		logParams.setObject("log_data", in);
		logParams.setObject("doc_code", tf.getObject("mo_code"));
		logParams.setObject("remark", messageHelper.get("mes.msg.0241"));
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * For an edit (tf_code given and no is_skip), loads the stored transfer by tf_code and org. A
	 * missing row gives mes.msg.0318 and tf_stat 2 is refused; otherwise the header is cached as
	 * bs_mo_tf_hd for the update and log steps.
	 */
	private void checkUpMoTfsTfIsNotEmpty(DataRow params) {
		DataRow tf = params.getObject("tf", DataRow.class);

		if (!tf.notExistsOrIsEmpty("tf_code") && !params.exists("is_skip")) {

			String tfCode = tf.getString("tf_code");

			DataRow in = new DataRowImpl();
			in.setObject("tf_code", tfCode);
			in.setObject("org_code", tf.getObject("org_code"));
			String sql = "select tf_code, org_code, mo_code, prod_code, pl_code, mtrl_tf_type, tf_mo_stat, is_rx_bind_k, is_rx_bind_c, mo_code_t, prod_code_t, pl_code_t, tf_stat, btf_user, btf_date, tf_user, tf_date, mtool_tf_type, post_tf_type  from bs_mo_tf where tf_code =:tf_code and org_code = :org_code";
			DataRow dataRow = masterDaoHelper.selectOne(sql, in);

			if (null == dataRow) {
				String msg = messageHelper.getAsFormat("mes.msg.0318", new Object[] { tf.getObject("mo_code") });
				throw new BusinessException(msg);
			}

			if (2 == dataRow.getInt("tf_stat")) {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"mo_code", "tf_stat"));
			}
			DataRow row = params.getObject("row", DataRow.class);
			row.setObject("bs_mo_tf_hd", dataRow);
		}

	}

	/**
	 * Same lookup as checkUpMoTfTfIsEmpty, but turned off by smart_skip rather than is_skip; this
	 * is the step that sets bs_mo_tf_is_empty in checkUpMoTf.
	 */
	private void checkUpMoTfsTfIsEmpty(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow tf = params.getObject("tf", DataRow.class);
		if (!tf.existsAndNotEmpty("tf_code") && !params.exists("smart_skip")) {
			//判断其他物料转移中存在修改中的操作
			DataRow in = new DataRowImpl();
			in.setObject("org_code", tf.getObject("org_code"));
			in.setObject("mo_code", tf.getObject("mo_code"));

			String sql = "select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat = 1 ";

			if (masterDaoHelper.hasData(sql, in)) {
				String msg = messageHelper.getAsFormat("mes.msg.0317", new Object[] { in.getObject("mo_code") });
				throw new BusinessException(msg);
			}
			row.setObject("bs_mo_tf_is_empty", "bs_mo_tf_is_empty");
		}

	}

	/**
	 * Refuses a target order that another open transfer from a different source already names as
	 * mo_code_t. The source's own transfer is excluded by mo_code<>:mo_code, so saving it again
	 * passes. Example: with A→T open, saving B→T fails with mes.msg.0240 naming T and A, while A→T
	 * passes.
	 */
	private void ckUpMoTfMoIn(DataRow params) {
		// 处理计划工单
		if (params.notExistsOrIsEmpty("mo_code_t")) {
			return;
		}

		String sql = "select mo_code,global_id,tf_stat,is_rx_bind_k,is_rx_bind_c,mtrl_tf_type,btf_user,btf_date,tf_mo_stat,post_tf_type,mtool_tf_type,tf_code from bs_mo_tf \n" + "where mo_code_t=:mo_code_t and org_code=:org_code and tf_stat=1 and mo_code<>:mo_code ";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setObject("mo_code_t", params.getObject("mo_code_t"));

		DataRow dataRow = masterDaoHelper.selectOne(sql, in);

		if (null != dataRow) {
			String moCode = dataRow.getString("mo_code");
			String msg = messageHelper.getAsFormat("mes.msg.0240", new Object[] { params.getObject("mo_code_t"), moCode });
			throw new BusinessException(msg);
		}
	}

	/**
	 * Stock-preparation gate for checkUpMoTf. A tips_msg already in params is taken as the caller
	 * coming back after the prompt: it is removed and the check is not repeated. Otherwise it
	 * checks a target with an empty mo_grp when mesp0037 is non-zero, and copies any resulting
	 * tips_msg back into params.
	 */
	private void checkUpMoTfMoGrpT(DataRow params, DataRow row) {
		if (params.exists("smart_skip")) {
			// smart模式下不做备料策略校验
			return;
		}
		if (params.exists("tips_msg")) {
			params.remove("tips_msg");
			return;
		}
		// 处理计划工单
		if (params.notExistsOrIsEmpty("mo_code_t")) {
			return;
		}
		DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
		if (moHdNew.existsAndNotEmpty("mo_grp")) {
			// 批次号非空时跳过
			return;
		}
		String phaseCode = moHdNew.getString("phase_code");
		String orgCode = moHdNew.getString("org_code");
		String mes037 = "mesp0037";
		int mes037Val = bsPhasePrmService.getInt(orgCode, phaseCode, mes037, true);
		if (0 == mes037Val) {
			// 关闭时
			return;
		}
		// ckMoTactics works on a new row that holds only org_code and the target as mo_code, so
		// its "row" cache is separate from the one in params.
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code" });
		temp.setObject("mo_code", params.getObject("mo_code_t"));
		this.ckMoTactics(temp);
		if (temp.exists("tips_msg")) {
			// 这里存在弹框提示的操作,单据修改保存的时候需要额外判断
			params.addAll(temp, new String[] { "tips_msg" });
		}
	}

	/**
	 * Requires org_code and mo_code and loads mo_hd_new and sched_hd_new into the temporary row's
	 * own cache. It returns when mo_mp_stat is 2; otherwise it checks stock preparation through
	 * WMS or through mounted LPNs.
	 */
	private void ckMoTactics(DataRow params) {
		//其他单据满足转移条件时
		this.ckMoTacticsParams(params);

		// 读取目标订单及排程数据
		this.moTacticsSetData(params);

		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);

		if (2 == moHdNew.getInt("mo_mp_stat")) {
			// 已备料完成的订单不进行检查
			// 直接return 不需要校验
			return;
		}

		// The branch follows whether grantHelper reports WMS as enabled, and both branches end in
		// the same mesp0037 rule.
		if (grantHelper.enableWms()) {
			this.moTacticsThird(params);
		} else {
			this.moTacticsNotWms(params);
		}
	}

	private void moTacticsNotWms(DataRow params) {
		// 未启用WMS时按库位挂载LPN检查
		this.moTacticsRs(params);
	}

	/**
	 * Counts the order's material locations in bs_mo_mtrlloc that have at least one mounted LPN
	 * with the same wp_code, main_code, dev_code and pos_code. It acts only when every location is
	 * covered. Example: 3 locations with LPNs on all 3 gives a count of 3 and triggers the rule;
	 * LPNs on 2 of them passes silently.
	 */
	private void moTacticsRs(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		// 获取库位
		String sql = " select mtrlloc_id, org_code, mo_code, wp_code, pl_code, dev_code, sub_code, pos_code, mtrl_code, is_main, main_code, dosage, point_str, sku_code,"
				+ " pos_type, fed_desc, top_dosage, bot_dosage, fbl_cmp, nctl_ld, verb_code, pole_value, track_num, is_mixed, locgrp_flag, prod_dosage from bs_mo_mtrlloc"
				+ " where org_code =:org_code and mo_code =:mo_code ";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isEmpty()) {
			//当前无库位无需判断
			return;
		}
		// 获取挂载LPN
		DataTable mnLpnDtsTemp = this.getMoTacticsRsMnLpns(params);
		AtomicInteger count = new AtomicInteger(0);
		if (mnLpnDtsTemp.isNotEmpty()) {
			dts.forEach(k -> {
				// Both keys are built by plain string joining with the same org_code and mo_code
				// prefix, so only the four location fields decide a match.
				String eqSrc = params.getString("org_code") + params.getString("mo_code") + k.getString("wp_code") + k.getString("main_code") + k.getString("dev_code") + k.getString("pos_code");
				List<DataRowImpl> lps = mnLpnDtsTemp.stream().filter(j -> eqSrc.equals(params.getString("org_code") + params.getString("mo_code") + j.getString("wp_code") + j.getString("main_code") + j.getString("dev_code") + j.getString("pos_code"))).collect(Collectors.toList());
				if (!lps.isEmpty()) {
					count.addAndGet(1);
				}
			});
		}
		// dts is non-empty here, so the size test always holds and the count alone decides.
		if (dts.size() > 0 && count.get() == dts.size()) {
			DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
			String phaseCode = moHdNew.getString("phase_code");
			String orgCode = moHdNew.getString("org_code");
			String mes037 = "mesp0037";
			// Both callers of ckMoTactics return when mesp0037 is 0, so here a value of 1 turns
			// the refusal into a prompt and any other value refuses.
			int mes037Val = bsPhasePrmService.getInt(orgCode, phaseCode, mes037, true);
			if (1 != mes037Val) {
				String msg = messageHelper.getAsFormat("smt.msg.0904", new Object[] { moHdNew.getObject("mo_code") });
				throw new BusinessException(msg);
			}
			params.setObject("tips_msg", messageHelper.getAsFormat("smt.msg.0905", new Object[] { moHdNew.getObject("mo_code") }));
		}

	}

	/**
	 * 检验转移目标单为转移源单的操作, 防止形成闭环
	 * @exception BusinessException
	 */
	private void checkUpMoTfMoOrMoT(DataRow params) {
		if (params.notExistsOrIsEmpty("mo_code_t")) {
			return;
		}
		// Example: with an open transfer T→A on file, saving A→T fails with mes.msg.1734.
		String sql = "select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code_t and mo_code_t =:mo_code and tf_stat = 1";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code_t", params.getObject("mo_code_t"));
		temp.setObject("mo_code", params.getObject("mo_code"));
		if (masterDaoHelper.hasData(sql, temp)) {
			String msg = messageHelper.getAsFormat("mes.msg.1734", new Object[] { params.getString("mo_code_t"), params.getString("mo_code") });
			throw new BusinessException(msg);
		}
	}

	// 获取LPN
	private DataTable getMoTacticsRsMnLpns(DataRow params) {
		// Mounted LPNs for the order are bs_mn_lpn rows whose mn_code is the order code, with
		// mn_src_type 2 and lpn_mp_stat 1 or 2. Only the four location columns that moTacticsRs
		// matches on are read.
		String lpnSql = "select wp_code,main_code,dev_code,pos_code from bs_mn_lpn where org_code =:org_code \n" + "and mn_code =:mn_code and mn_src_type = 2 and \n" + " lpn_mp_stat in (1,2)";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mn_code", params.getObject("mo_code"));
		return masterDaoHelper.select(lpnSql, in);
	}

	/**
	 * 启用WMS时的工单备料检查提示
	 * 读取不到三方备料清单时, mesp0037不为1则报错, 否则给出提示
	 *
	 * @param params
	 * @exception BusinessException 当前不允许此单据保存
	 */
	private void moTacticsThird(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow schedHdNew = row.getObject("sched_hd_new", DataRow.class);
		DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
		DataRow temp = new DataRowImpl();
		temp.addAll(schedHdNew, new String[] { "org_code", "mo_code", "pl_code" });
		temp.setObject("phase_code", moHdNew.getObject("phase_code"));
		// The list is requested with the org, order and line from the schedule header and the
		// phase from the order header. Only an empty result triggers the mesp0037 rule; any rows
		// let the transfer pass.
		DataTable third = wmsMoMpForUniversalFirstByLpnService.getMpMnMtrlDtTableForThird(temp);
		if (third.isEmpty()) {
			String phaseCode = moHdNew.getString("phase_code");
			String orgCode = moHdNew.getString("org_code");
			String mes037 = "mesp0037";
			int mes037Val = bsPhasePrmService.getInt(orgCode, phaseCode, mes037, true);
			if (1 != mes037Val) {
				String msg = messageHelper.getAsFormat("smt.msg.0904", new Object[] { moHdNew.getObject("mo_code") });
				throw new BusinessException(msg);
			}
			params.setObject("tips_msg", messageHelper.getAsFormat("smt.msg.0905", new Object[] { moHdNew.getObject("mo_code") }));
		}
	}

	/**
	 * Creates the "row" cache when absent, then reads bs_mo and bs_mo_sched for the order in
	 * params with check_type 1 and stores them as mo_hd_new and sched_hd_new. "in" is cleared
	 * between the reads so the second request carries only its own keys.
	 */
	private void moTacticsSetData(DataRow params) {
		DataRow row = null;
		if (params.notExists("row")) {
			row = new DataRowImpl();
			params.setObject("row", row);
		} else {
			row = params.getObject("row", DataRow.class);
		}
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo");
		in.setString("org_code", params.getString("org_code"));
		in.setString("mo_code", params.getString("mo_code"));
		in.setLong("check_type", 1L);
		DataRow dataRow = checkHelper.checkData(in);

		row.setObject("mo_hd_new", dataRow);
		in.clear();

		in.setString("model_code", "bs_mo_sched");
		in.setString("org_code", params.getString("org_code"));
		in.setString("mo_code", params.getString("mo_code"));
		in.setLong("check_type", 1L);

		DataRow dataRow1 = checkHelper.checkData(in);

		row.setObject("sched_hd_new", dataRow1);
	}

	private void ckMoTacticsParams(DataRow params) {
		// Requires org_code and mo_code on the temporary row before anything is read.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3L);
	}
	/**
	 * 存在转移目标工单时校验转移前后工单批次号一致
	 * @param params
	 * @param row
	 */
	private void checkUpMoTfGrpNotEmp(DataRow params,DataRow row) {
		DataRow moHd = row.getObject("mo_hd",DataRow.class);
		if (params.notExistsOrIsEmpty("mo_code_t")) {
			return;
		}
		DataRow moHdNew = row.getObject("mo_hd_new",DataRow.class);
		// StringUtils.equals treats two null mo_grp values as equal, so two orders without a batch
		// number pass, while one null and one set value fail.
		if(!StringUtils.equals(moHd.getString("mo_grp"),moHdNew.getString("mo_grp"))){
			String msg = messageHelper.getAsFormat("mes.msg.0237", new Object[] { moHdNew.getString("mo_code") });
			throw new BusinessException(msg);
		}
	}
	/**
	 * 当工单未赋予批次号时校验转型转移次数
	 * 参数:mesp0036:转型转移循环阈值
	 * 递归计算转型转移次数, 达到mesp0036设定值时不可转移
	 * @param params
	 */
	private void checkUpMoTfGrpIsEmp(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd",DataRow.class);
		if (moHd.existsAndNotEmpty("mo_grp")) {
			return;
		}
		String phaseCode = moHd.getString("phase_code");
		String orgCode = moHd.getString("org_code");
		String mes036 = "mesp0036";
		// A value of 0 or less turns the limit off. Example: with mesp0036 = 2 and open type 2/3
		// transfers A→B and B→C, a transfer out of C counts 2 and is refused; with only B→C it
		// counts 1 and passes.
		long ic = bsPhasePrmService.getLong(orgCode, phaseCode, mes036, true);
		if (ic > 0) {
			AtomicInteger count = new AtomicInteger(0);
			getIcReCurSion(moHd.getString("mo_code"), moHd.getString("org_code"), count);
			if (count.get() >= ic) {
				String msg = messageHelper.getAsFormat("mes.msg.0236", new Object[] { count.get(),ic });
				throw new BusinessException(msg);
			}
		}
	}

	/**
	 * Walks backwards: it finds an open type 2 or 3 transfer targeting mo, counts it, then
	 * continues from its source until no predecessor is found or an order repeats. Only one
	 * predecessor per step is followed.
	 */
	private void getIcReCurSion(String mo, String orgCode, AtomicInteger count) {
		this.getIcReCurSion(mo, orgCode, count, new HashSet<>());
	}

	private void getIcReCurSion(String mo, String orgCode, AtomicInteger count, Set<String> seen) {
		if (!seen.add(mo)) {
			return;
		}
		String sql = "select mo_code from bs_mo_tf \n" + "where mo_code_t=:mo_code and org_code=:org_code and tf_stat=1 and mtrl_tf_type in (2,3)";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", orgCode);
		in.setObject("mo_code", mo);
		DataRow dataRow = masterDaoHelper.selectOne(sql, in);
		if (dataRow == null) {
			return;
		}
		// The count rises once per predecessor found, before the recursion, so the total is the
		// length of the chain behind the starting order.
		count.addAndGet(1);
		this.getIcReCurSion(dataRow.getString("mo_code"), orgCode, count, seen);
	}

	/**
	 * Reads the source and target headers through checkHelper.checkData with check_type 9 and
	 * caches them as mo_hd and mo_hd_new. Each is read only when its code is non-empty, so
	 * mo_hd_new is absent when there is no target.
	 */
	private void getUpMoTfData(DataRow params, DataRow row) {
		if(params.existsAndNotEmpty("mo_code")) {
			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 9L);
			DataRow dataRow = checkHelper.checkData(in);
			row.setObject("mo_hd",dataRow);
		}
		if (params.existsAndNotEmpty("mo_code_t")) {
			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code_t"));
			in.setLong("check_type", 9L);
			DataRow dataRow = checkHelper.checkData(in);
			row.setObject("mo_hd_new", dataRow);
		}
	}

	/**
	 * Besides the three required fields, types 2 and 3 need a target order; other types may leave
	 * out mo_code_t.
	 */
	private void checkUpMoTfParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "mtrl_tf_type", "mo_code", "org_code" }, 3L);
		if ((2 == params.getInt("mtrl_tf_type") || 3 == params.getInt("mtrl_tf_type")) && params.notExistsOrIsEmpty("mo_code_t")) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[] { messageHelper.getColumn("mo_code_t") }));
		}
	}

	/**
	 * For type 2 or 3 with a target, refuses a target that equals the source (mes.msg.0234), has
	 * mo_stat 4, is cancelled, has is_prochk "n", or has a phase_code different from the source.
	 * The checks run in that order and the first failure is thrown.
	 */
	private void checkUpMoTfMtrlType(DataRow params, DataRow row) {
		// 物料转型转移
		int mtrlTfType = params.getInt("mtrl_tf_type");
		if (2 != mtrlTfType && 3 != mtrlTfType) {
			return;
		}
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		String moCode = params.getString("mo_code");

		if (params.existsAndNotEmpty("mo_code_t")) {

			DataRow moNewHd = row.getObject("mo_hd_new", DataRow.class);
			String moCodeNew = params.getString("mo_code_t");

			if (StringUtils.equals(moCode, moCodeNew)) {
				// 比较转移前后工单相同时，不可转移
				String msg = messageHelper.getAsFormat("mes.msg.0234", new Object[] { moCodeNew, moCode });
				throw new BusinessException(msg);
			}
			int moStat = moNewHd.getInt("mo_stat");
			if (moStat == 4) {
				// The message is built from a small row keyed mo_code_t, so the error names the
				// target field, not the source.
				DataRow temp = new DataRowImpl();
				temp.setObject("mo_code_t", moNewHd.getObject("mo_code"));
				temp.setObject("mo_stat", moNewHd.getObject("mo_stat"));
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(temp,"mo_code_t", "mo_stat"));
			}

			if("y".equals(moNewHd.getString("is_cancel"))){
				String paramMoCode = messageHelper.getColumn("mo_code_t");
				String msg = messageHelper.getAsFormat("mes.msg.0321", new Object[] { paramMoCode, moCodeNew});
				throw new BusinessException(msg);
			}

			if ("n".equals(moNewHd.getString("is_prochk"))) {
				String paramMoCode = messageHelper.getColumn("mo_code_t");
				String msg = messageHelper.getAsFormat("mes.msg.0220", new Object[] { paramMoCode, moCodeNew });
				throw new BusinessException(msg);
			}
			// 做相同阶段验证
			String phaseCode = moHd.getString("phase_code");
			String phaseCode1 = moNewHd.getString("phase_code");
			if (!StringUtils.equals(phaseCode1, phaseCode)) {
				String moCodeT = messageHelper.getColumn("mo_code_t");
				String msgCode = messageHelper.getColumn("phase_code");
				String msg = messageHelper.getAsFormat("mes.msg.0235", new Object[] { moCodeT, moCodeNew, msgCode, phaseCode1 });
				throw new BusinessException(msg);
			}
		}
	}
}
