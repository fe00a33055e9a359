/*
 * Runs a manufacturing-order transfer inside one master transaction, and keeps the results of its
 * checks in the DataRow stored under params.row. The check path, checkSmartTranTf, loads the order
 * into that row and works out its planned quantity p_qty and counted quantity q. It tests them and
 * the stocked main materials against phase parameters, and either throws BusinessException or
 * leaves end, end_tips and material_data for the caller. The save path, upSmartTranTfCom, reuses
 * that row to change order, progress and schedule states, open or reuse a bs_mo_tf record, and
 * stamp its tf_code on LPNs, issue records, posts and tools before queueing finished goods. Each
 * step reads keys that earlier steps wrote, so the call order inside the public methods must be
 * kept. saveMo and lastTranTfMoLog set and clear the order's transfer lock and log it, and
 * sdMoTfWuWps repeats check, lock and transfer for each process listed in row.wps.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsPlSchedMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.mtoolmanage.MesMtoolCommonService;
import com.renvevex.ims.common.service.mes.postmanage.MesPostCommonService;
import com.renvevex.ims.common.service.mes.postmanage.MesPostService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicBoolean;
import com.renvevex.ims.fa.core.util.CoreUtils;
import java.util.HashSet;
import java.util.Set;
import java.util.Comparator;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Service whose helpers masterDaoHelper, checkHelper, messageHelper, requestHelper and uuidHelper
 * are inherited; the injected services below handle LPN offline, post and tool on/off line, code
 * generation, logs and phase parameters for the steps in this class.
 */
public class MesSmartTranService extends BaseService {
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private BsService bsService;
	@Autowired
	private MesPreTranService mesPreTranService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private MesPostService mesPostService;
	@Autowired
	private MesPostCommonService mesPostCommonService;
	@Autowired
	private MesLpnOfflineService mesLpnOfflineService;
	@Autowired
	private BsPlSchedMoService bsPlSchedMoService;
	@Autowired
	private MesMtoolCommonService mesMtoolCommonService;
	@Autowired
	private MesPreTranCommonService mesPreTranCommonService;
	@Autowired
	private WmsMoCommonService wmsMoCommonService;

	@Autowired
	private MesServiceIntercept mesServiceIntercept;
	private static final String BS_TRAN_QTY_A = "bs_tran_qty_a";
	private static final String BS_TRAN_QTY_B = "bs_tran_qty_b";
	private static final String BS_TRAN_QTY_C = "bs_tran_qty_c";
	/**
	 * 事务转移
	 * @param params
	 */
	@MasterTransactional
	public void upSmartTranTfCom(DataRow  params){
		//事务转移
		upSmartTranTf(params);
		//物料转移
		checkMaterial(params);
		// upMaterial depends on what the two calls above leave in row: upSmartTranTf stores
		// tf_code and tb_result, and checkMaterial takes LPNs off line and marks tb_result rows
		// with remain_qty, is_check_qty and tf_m_stat 5. The post and tool steps that follow need
		// tf_code in params, which checkPostDownTr copies there from row, so it has to run before
		// checkPostDownTf and checkMtoolDownTf.
		upMaterial(params);

		//还料入库转移
		checkPostDownTr(params);
		//领料转移
		checkPostDownTf(params);
		//扩充异常处理
		upExceHandle(params);
		//刀具转移
		checkMtoolDownTf(params);

		//添加队列
		addStTfBsQueue(params);

		// Runs after every status change above, so upSmartTranTfMo reads the order's final
		// mo_stat. The elapsed-time log it writes needs row.s_time, which only the check step
		// checkSmartTranTf stamps, so this save path assumes the check ran on the same params
		// first.
		upStTranTfMo(params);
		// 自定义接入方法
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesIntelligenceTranSaveForApi(params));
	}

	/**
	 * 事务转移完成后处理工单并记录日志
	 * @param params
	 */
	public void upStTranTfMo(DataRow params){
		upSmartTranTfMo(params);
		// Writes the elapsed-time line to the system log after the materials-over flag is handled,
		// so that flag's update is already part of the transaction when the log is written.
		upSmartTranTfComAddLog(params);
	}

	/**
	 * 在此处解锁并写日志
	 * @param params
	 */
	public void lastTranTfMoLog(DataRow params){
		//写解锁日志
		upStTfBsMoLockn(params);

		//写正常写日志
		upStTfBsDocLog(params);
	}

	/**
	 * 工单保存（加事务转移锁）
	 * @param params
	 * 		必须数据项：
	 * 			org_code,工厂,
	 *    		mo_code,工单号,
	 *    		tf_mo_stat,
	 *    		mtrl_tf_type,
	 *    		mtool_tf_type,
	 *    		post_tf_type,
	 *    		row,
	 *
	 *          行数据项：
	 *            工单数据：mo_hd {is_tf_lock}；
	 *          写入行数据项：
	 *            工单锁日志：bs_mo_log {}；
	 *
	 */
	@MasterTransactional
	public void saveMo(DataRow params) {
		// Requires org_code, mo_code, the four transfer-type fields and row; row.mo_hd must
		// already hold the order, because saveMo reads it but does not load it.
		saveMoParams(params);
		DataRow row = params.getObject("row",DataRow.class);

		DataRow moHd = row.getObject("mo_hd",DataRow.class);

		// In this file, update rows passed to updateTable give the target row and its previous
		// values in old_ keys, and the new values in unprefixed keys; here the lock is set to y
		// and stamped with the database server time.
		DataRow up = new DataRowImpl();
		up.setObject("old_org_code",params.getObject("org_code"));
		up.setObject("old_mo_code",params.getObject("mo_code"));
		up.setObject("is_tf_lock","y");
		up.setObject("old_is_tf_lock",moHd.getObject("is_tf_lock"));
		up.setObject("tf_lock_date", masterDaoHelper.getServerDateTime());
		masterDaoHelper.updateTable("bs_mo",up);

		// The lock row is kept as row.bs_mo_log; upStTfBsMo later merges its status change into
		// it, and upStTfLog and the mo_mp_stat log helpers copy is_tf_lock and tf_lock_date from
		// it.
		row.setObject("bs_mo_log",up);

	}

	public void checkMtoolDownTf(DataRow params) {
		// Checks org_code, mo_code, mtool_tf_type and tf_code, clears an end left by an earlier
		// step, and creates row with mo_hd only when row is missing.
		ckMdTfParams(params);
		DataRow row = params.getObject("row",DataRow.class);
		// 刀具领用转移-下线

		ckMdTfDsMtoolLd(params, row);
		// "end" is removed here, so a later step that checks it is not stopped early.
		if(params.exists("end")){
			params.remove("end");
			return;
		}

		// 刀具领用清空转移,已被领用刀具转移
		ckMdTfDsMtoolLdIsEm(params, row);

		// 刀具还用转移-下线
		ckMdTfNotDsMtoolMn(params, row);

		// 刀具寿命调再加工下线在用
		ckMdTfTmdtOt(params, row);

		// 刀具拆解转移，在线才可以刀具拆解转移
		ckMdTfDpl(params, row);

		// 刀具拼装转移，在线才是可以拼装转移
		ckMdTfPtl(params, row);


	}

	public void upExceHandle(DataRow params) {
		// tf_code must be in params here; inside upSmartTranTfCom it is present because
		// checkPostDownTr copied it from row earlier.
		upExceHandleParams(params);
		//工单异常处理状态
		setExceHandleData(params);

		// upExceHandleWpWu goes first because, when it closes the exceptions of one process, it
		// sets row.bs_exce_handle_ex_flag_up, which makes upExceHandleNotWpWu skip closing the
		// order-wide set in the same run.
		upExceHandleWpWu(params);
		upExceHandleNotWpWu(params);

	}

	public void checkSmartTranTf(DataRow params){
		// 自定义接入方法
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesIntelligenceTranBeforeCheckForApi(params));

		// All six fields are required before any lookup, so a missing transfer type fails before
		// the order is even read.
		ckStTfParams(params);
		// Creates row when absent and stamps s_time with the local clock; upSmartTranTfComAddLog
		// later measures the elapsed time from this stamp.
		checkSmartTranTfCache(params);
		DataRow row = params.getObject("row",DataRow.class);
		// 工单状态
		ckStTfMo(params, row);
		// 工单计算状态
		ckStTfMoCal(params, row);
		// 工单是否已计算有数量
		ckStTfMoIsCalQty(params, row);
		// 工单否未有计算数量
		ckStTfMoNotCalQty(params, row);
		// 工单是否是生产中
		ckStTfMoStatIsWork(params, row);
		// 工单已经计算数量，通过已经计算的数量+其它的事物转移数量的总数量
		ckStTfMoStatIsWkTfSumQtyUp(params, row);
		// 工单已经计算数量，通过已经计算的数量+其它的事物转移数量，通过自动还计算
		ckStTfMoCalRes(params, row);

		// end is set here only by ckStTfMoCalRes, when mesp0045 is 0 or when a whole-order order's
		// stock covers its need; the final material check is then skipped but the custom hook
		// still runs. end is left in params, unlike in checkMtoolDownTf and checkPostDownTf.
		if(params.exists("end")){
			// 自定义接入方法
			checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesIntelligenceTranCheckForApi(params));
			return;
		}

		// 数量为0或空的报错
		ckStTfMoCalResNot(params, row);
		// 自定义接入方法
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesIntelligenceTranCheckForApi(params));
	}

	public void checkMaterial(DataRow params) {
		// Needs row to exist and hold tb_result, which upSmartTranTfGetTbResult stores during
		// upSmartTranTf, so this check only has data after that step.
		disMaterialParams(params);
		DataRow row = params.getObject("row", DataRow.class);
		// 根据LPN查找信息  和物料编码
		disMaterialTbMn(params, row);


		// 根据LPN查找信息,能否转移
		disMaterialTbLd(params, row);

		// 是否能分配处理
		disMaterialTbResult(params, row);
	}

	/**
	 * 领料转移
	 * @param params
	 */
	public void checkPostDownTf(DataRow params) {
		// Checks org_code, mo_code, post_tf_type and tf_code, clears a stale end, and creates row
		// with mo_hd only when row is missing.
		ckPostDownTfParams(params);
		DataRow row = params.getObject("row",DataRow.class);
		// 领用转移-下线
		checkPdTfDsPostLd(params, row);

		// end is set by checkPdTfDsPostLd when the order has no active post records (pstld_stat
		// 1); removing it keeps later steps in upSmartTranTfCom from stopping early.
		if(params.exists("end")){
			params.remove("end");
			return;
		}

		// 清空领用转移，将已经被领用的进行清空转移
		checkPdTfDsPostLdIsEm(params, row);

		// 领料过账
		checkPdTfNotDsPostMn(params, row);

		// 投料单件领用在线转移
		checkPostDownTfTpdt1(params, row);

		// Takes every active post record in ds_post_ld off line with its post_deal_type (1 when
		// empty) before checkPostDownTfPtl puts the ones marked 2 on line for the target order.
		checkPostDownTfDpl(params, row);

		// 领料投料转移前校验
		checkPostDownTfPtl(params, row);
	}

	public void sdMoTfWuWps(DataRow params){
		// Besides the required fields, copies pl_code into new_pl_code when new_pl_code is missing
		// or empty.
		sdMoTfWuWpsPar(params);
		DataRow row = params.getObject("row", DataRow.class);
		// row.wps must be a DataTable of rows carrying wp_code; an empty table leaves the method
		// without any transfer.
		DataTable wps = row.getObject("wps",DataTable.class);

		// 逐个工序处理事务转移
		for (int i = 0; i < wps.size(); i++) {
			String wpCode = wps.get(i).getString("wp_code");
			// params and its row are shared by every pass, so wp_code is overwritten while other
			// keys that one pass leaves, such as tf_code in row, end or end_tips, are still there
			// for the next process.
			params.setObject("wp_code",wpCode);

			//检查事务转移
			mesPreTranCommonService.checkUpMoTf(params);
			// The full check runs only when checkUpMoTf left no end_tips or left it as n. If
			// checkSmartTranTf then leaves end_tips set (a material shortage when mesp0045 is 1 or
			// 2), the method returns and the remaining processes are not transferred.
			if(params.notExists("end_tips") || "n".equals(params.getString("end_tips"))){
				//试算事务转移
				checkSmartTranTf(params);
				if(params.exists("end_tips")){
					return;
				}
			}

			//加锁解锁记录日志
			params.setObject("fns_mo_flg","y");
			// fns_mo_flg is forwarded to queryCommStatements by upSmartTranTfGetTbResult; saveMo
			// locks the order before each automatic transfer, and nothing in this loop unlocks it.
			saveMo(params);

			//自动转移
			upSmartTranTfCom(params);
		}

	}

	public void cfQty(DataRow params){
		cfQtyParams(params);
		// Both results are written straight into params: ds_tqtys splits bs_mo_prog good and scrap
		// into the part linked to a transfer and the unlinked part, and ds_wp_tqtys counts the
		// unlinked progress rows that have quantity.
		cfQtyDsTqtys(params);
		cfQtyDsWpTqtys(params);
	}

	public void checkUser(DataRow params){
		checkUserParams(params);
		checkUserPass(params);
	}

	/**
	 * 校验事务转移设置与当前参数是否一致
	 * @param params
	 */
	public void ckMoTfCf(DataRow params){
		ckMoTfCfParams(params);
		// Does nothing when tf_code is empty; otherwise it compares the stored bs_mo_tf settings
		// with the passed ones field by field.
		ckMoTfCfData(params);
	}


	public void checkSmartTranTfMo(DataRow params){
		DataRow in = new DataRowImpl();
		in.setObject("model_code","bs_mo");
		in.setObject("org_code",params.getObject("org_code"));
		in.setObject("mo_code",params.getObject("mo_code"));
		// The one-element list [2] is passed under _stat_values_in_mo_stat together with check
		// type 33, and checkHelper.checkData evaluates the order against it.
		in.setObject("_stat_values_in_mo_stat", Arrays.asList(new Integer[]{2}));
		in.setLong("check_type",33L);
		checkHelper.checkData(in);
	}

	//=====================================================方法分割线========================================================

	/**
	 * 工单状态为成功或停止时，关闭工单下未处理的异常
	 */
	private void upExceHandleNotWpWu(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		// The flag is set by upExceHandleWpWu in the same run after it closes the exceptions of
		// one process; the order-wide close is then skipped.
		if(row.existsAndNotEmpty("bs_exce_handle_ex_flag_up")){
			return;
		}
		// stat_to_success_or_stop is y only when upStTfBsMo moved the order from mo_stat 2 to 4 or
		// 5; then every open exception of the order (exce_hand_stat 0) is closed, whatever its
		// process.
		if(row.existsAndNotEmpty("stat_to_success_or_stop") && "y".equals(row.getString("stat_to_success_or_stop"))){
			DataRow t = new DataRowImpl();
			t.addAll(params, new String[]{"org_code", "mo_code"});
			String upSql = "  update bs_exce_handle set exce_hand_stat=1, exce_hand_cmp_date=:current_date,\n" +
					"  exce_hand_user=:current_by, exce_hand_method=:tf_code\n" +
					"where org_code=:org_code and doc_code=:mo_code and exce_hand_stat=0 ";
			t.setObject("current_date", masterDaoHelper.getServerDateTime());
			t.setObject("current_by", requestHelper.getUser().getUserCode());
			// exce_hand_method stores the text of smt.msg.0894 filled with the transfer code, so
			// each closed exception points back to this transfer; the user and the completion date
			// come from the request and the database server.
			t.setObject("tf_code", messageHelper.getAsFormat("smt.msg.0894", new Object[]{params.getObject("tf_code")}));
			masterDaoHelper.update(upSql, t);
		}
	}

	private void setExceHandleData(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);

		DataRow in = new DataRowImpl();
		in.setString("model_code","bs_mo");
		in.setObject("org_code",params.getObject("org_code"));
		in.setObject("mo_code",params.getObject("mo_code"));
		in.setLong("check_type",1L);
		// Reads the order again rather than reusing row.mo_hd, so mo_stat reflects what upStTfBsMo
		// and upStTfBsMoStatNtx wrote earlier in the same transaction.
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("mo_hd_exce_hand",dataRow);
	}

	/**
	 * 工序下已无进行中的作业单元时，关闭该工序未处理的异常
	 */
	private void upExceHandleWpWu(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataRow moHd = row.getObject("mo_hd_exce_hand",DataRow.class);
		// Only orders counted per process (cal_res_type 2) close per-process exceptions, and only
		// while their fresh mo_stat is 2 or 3.
		if(2 != moHd.getInt("cal_res_type")){
			return;
		}
		if(2 != moHd.getInt("mo_stat") && 3 != moHd.getInt("mo_stat")){
			return;
		}
		// From here on wp_code is mandatory, because the query and the update are both limited to
		// one process.
		checkHelper.checkDataRow(params, new String[]{"wp_code"}, 3L);

		// 每个作业单元取最新一笔进度，判断是否仍有进行中的记录
		String sql = "select 1 from (\n" +
				"select b.*,row_number() over(partition by a.mo_tpwp_id,b.wu_code order by b.mo_tpwp_id,b.wu_code,b.seq desc)  rw\n" +
				"from bs_mo_tpwp a \n" +
				"  left join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id and a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
				"where a.org_code=:org_code\n" +
				"  and a.mo_code=:mo_code\n" +
				"  and a.wp_code=:wp_code\n" +
				") x where rw=1\n" +
				"  and is_cancel='n'\n" +
				"  and wp_stat in (2,3)";
		// The subquery numbers each process-unit's progress rows by seq descending and keeps rw=1,
		// the newest; hasData is true while any newest row is uncancelled with wp_stat 2 or 3.
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
		// Only when no unit of the process is still at wp_stat 2 or 3 are its open exceptions
		// closed; the flag set afterwards stops upExceHandleNotWpWu from also closing the
		// order-wide set.
		if(!masterDaoHelper.hasData(sql, t)){
			String upSql = "  update bs_exce_handle set exce_hand_stat=1, exce_hand_cmp_date=:current_date,\n" +
					"  exce_hand_user=:current_by, exce_hand_method=:tf_code\n" +
					"where org_code=:org_code and doc_code=:mo_code and exce_hand_stat=0 \n" +
					"and wp_code=:wp_code";
			t.setObject("current_date", masterDaoHelper.getServerDateTime());
			t.setObject("current_by", requestHelper.getUser().getUserCode());
			t.setObject("tf_code", messageHelper.getAsFormat("smt.msg.0894", new Object[]{params.getObject("tf_code")}));
			masterDaoHelper.update(upSql, t);
			row.setString("bs_exce_handle_ex_flag_up", "y");
		}
	}

	/**
	 * 事务转移单的设置与传入参数不一致时报错
	 */
	private void ckMoTfCfData(DataRow params) {
		// Without tf_code there is no stored record to compare, so the check passes.
		if(params.notExistsOrIsEmpty("tf_code")){
			return;
		}
		// Loads the stored transfer record; each setting below must equal the passed one,
		// otherwise mes.msg.0555 names the tf_code and the first column that differs.
		DataRow in = new DataRowImpl();
		in.setObject("model_code","bs_mo_tf");
		in.setObject("tf_code",params.getObject("tf_code"));
		in.setLong("check_type",1L);
		DataRow dataRow = checkHelper.checkData(in);

		// The four type fields are compared as ints, in the fixed order tf_mo_stat, mtrl_tf_type,
		// mtool_tf_type, post_tf_type, so the error always names the first one that differs.
		if(dataRow.getInt("tf_mo_stat") != params.getInt("tf_mo_stat")){
			String msg = messageHelper.getAsFormat("mes.msg.0555",
					new Object[]{params.getString("tf_code"), messageHelper.getColumn("tf_mo_stat")});
			throw new BusinessException(msg);
		}
		if(dataRow.getInt("mtrl_tf_type") != params.getInt("mtrl_tf_type")){
			String msg = messageHelper.getAsFormat("mes.msg.0555",
					new Object[]{params.getString("tf_code"), messageHelper.getColumn("mtrl_tf_type")});
			throw new BusinessException(msg);
		}
		if(dataRow.getInt("mtool_tf_type") != params.getInt("mtool_tf_type")){
			String msg = messageHelper.getAsFormat("mes.msg.0555",
					new Object[]{params.getString("tf_code"), messageHelper.getColumn("mtool_tf_type")});
			throw new BusinessException(msg);
		}
		if(dataRow.getInt("post_tf_type") != params.getInt("post_tf_type")){
			String msg = messageHelper.getAsFormat("mes.msg.0555",
					new Object[]{params.getString("tf_code"), messageHelper.getColumn("post_tf_type")});
			throw new BusinessException(msg);
		}
		// mo_code_t is compared only when the stored record has one, so a record without a target
		// order accepts whatever target is passed.
		boolean f2 = dataRow.existsAndNotEmpty("mo_code_t")
				&& !dataRow.getString("mo_code_t").equals(params.getString("mo_code_t"));
		if(f2){
			String msg = messageHelper.getAsFormat("mes.msg.0555",
					new Object[]{params.getString("tf_code"), messageHelper.getColumn("mo_code_t")});
			throw new BusinessException(msg);
		}
		// The two bind flags are compared only when the caller passes them; when they are missing,
		// any stored value is accepted.
		if(params.existsAndNotEmpty("is_rx_bind_k")
				&& !dataRow.getString("is_rx_bind_k").equals(params.getString("is_rx_bind_k"))){
			String msg = messageHelper.getAsFormat("mes.msg.0555",
					new Object[]{params.getString("tf_code"), messageHelper.getColumn("is_rx_bind_k")});
			throw new BusinessException(msg);
		}
		if(params.existsAndNotEmpty("is_rx_bind_c")
				&& !dataRow.getString("is_rx_bind_c").equals(params.getString("is_rx_bind_c"))){
			String msg = messageHelper.getAsFormat("mes.msg.0555",
					new Object[]{params.getString("tf_code"), messageHelper.getColumn("is_rx_bind_c")});
			throw new BusinessException(msg);
		}
	}

	private void ckMoTfCfParams(DataRow params) {
		checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
	}


	/**
	 * 重新读取工单，工单状态为4时处理资材结束标记
	 * @param params
	 */
	private void upSmartTranTfMo(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);

		DataRow in = new DataRowImpl();
		in.setString("model_code","bs_mo");
		in.setObject("org_code",params.getObject("org_code"));
		in.setObject("mo_code",params.getObject("mo_code"));
		in.setLong("check_type",1L);
		// Read again instead of using row.mo_hd, because upStTfBsMo and upStTfBsMoStatNtx may have
		// set mo_stat to 4 after mo_hd was loaded.
		DataRow dataRow = checkHelper.checkData(in);
		// Kept as mo_hd_temp so upStTfMoBsMnLpnStat can reuse this fresh read instead of querying
		// the order a third time.
		row.setObject("mo_hd_temp",dataRow);

		if(4 == dataRow.getInt("mo_stat")){
			upStTfMoBsMnLpnStat(params, row);
		}
	}

	/**
	 * 工单下没有状态为1、4、6的LPN时，标记工单资材结束
	 */
	private void upStTfMoBsMnLpnStat(DataRow params, DataRow row) {
		// 查询工单下所有LPN的信息
		upStTfMoBsMnLpn(params, row);

		// 只要有一个LPN状态为1、4、6，就不向下做
		DataTable bsMnLpns = row.getObject("bs_mn_lpns",DataTable.class);
		// Any loaded LPN with lpn_mp_stat 1, 4 or 6 stops the flag; for example stats 3, 3 and 6
		// give one match and nothing changes. An order with no LPN rows at all is flagged.
		if(bsMnLpns.isNotEmpty()){
			List<DataRowImpl> stats = bsMnLpns.stream().filter(b -> b.getInt("lpn_mp_stat") == 1
					|| b.getInt("lpn_mp_stat") == 4
					|| b.getInt("lpn_mp_stat") == 6).collect(Collectors.toList());
			if(stats.size() > 0) return;
		}

		// 工单
		DataRow dataRow = null;
		// mo_hd_temp is normally present when this runs from upSmartTranTfMo; the direct read
		// covers a row without it.
		if(row.existsAndNotEmpty("mo_hd_temp")){
			dataRow = row.getObject("mo_hd_temp",DataRow.class);
		}else{
			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1L);
			dataRow = checkHelper.checkData(in);
		}

		// 已标记资材结束的不再处理
		if("y".equals(dataRow.getString("is_mtrlover"))) return;
		// mo_hd_lover keeps the order as it was before the flag was set.
		row.setObject("mo_hd_lover", dataRow);

		// 标记工单资材结束
		DataRow up = new DataRowImpl();
		up.setObject("old_org_code",dataRow.getObject("org_code"));
		up.setObject("old_mo_code",dataRow.getObject("mo_code"));
		up.setObject("old_is_mtrlover",dataRow.getObject("is_mtrlover"));
		up.setObject("is_mtrlover","y");
		masterDaoHelper.updateTable("bs_mo",up);

		// is_mtrlover_temp lets upStTfBsDocLog add is_mtrlover to the order log; that method
		// removes the key afterwards, so the flag is logged once.
		row.setObject("is_mtrlover_temp",up);
	}

	private void upStTfMoBsMnLpn(DataRow params, DataRow row) {
		// Loads LPN rows of source type 2 whose mn_code equals the order code, with the quantity
		// columns used in stock sums elsewhere.
		String sql = "select org_code,mn_code,mtrl_code,is_main,main_code,\n" +
				"lpn_mp_stat,lpn_init_qty,bk_qty,overbk_qty from bs_mn_lpn where org_code =:org_code and mn_src_type = 2 and mn_code =:mn_code ";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code",params.getObject("org_code"));
		temp.setObject("mn_code",params.getObject("mo_code"));
		DataTable dts = masterDaoHelper.select(sql,temp);
		// Replaces any bs_mn_lpns already in row; ckStTfMoCalResNotWpMainBml stores the same
		// query's result under this key during the check.
		row.setObject("bs_mn_lpns",dts);
	}

	private void saveMoParams(DataRow params) {
		// row is required because saveMo reads mo_hd from it and stores the lock row back into it.
		checkHelper.checkParams(params, new String[]{"org_code", "mo_code","tf_mo_stat","mtrl_tf_type","mtool_tf_type","post_tf_type","row"}, 3L);
	}


	/**
	 * 刷新工单计划时间
	 * @param params
	 */
	private void ckPlSched(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow moSchedHd = row.getObject("mo_sched_hd",DataRow.class);

		DataRow temp = new DataRowImpl();
		temp.setObject("org_code",moSchedHd.getObject("org_code"));
		temp.setObject("pl_code",moSchedHd.getObject("pl_code"));
		temp.setObject("is_update","y");
		bsPlSchedMoService.refreshPlanDateForPl(params);
	}

	private void upStTfBsDocLog(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		// row.mo_hd must exist, and row.bs_mo_log must hold the unlock row that upStTfBsMoLockn
		// wrote just before.
		DataRow bsMoHd = row.getObject("mo_hd",DataRow.class);

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
		bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
		// Every order log in this file uses event EVT_MES00014 with doc_src_type 3 and the order
		// code as doc_code.
		bsLogDto.getBody().setObject("doc_src_type", 3);

		DataRow bsMoLog = row.getObject("bs_mo_log",DataRow.class);
		DataRow otherBsLogRow = bsLogDto.add("bs_mo");
		otherBsLogRow.setObject("is_tf_lock", bsMoLog.getObject("is_tf_lock"));
		otherBsLogRow.setObject("tf_lock_date", bsMoLog.getObject("tf_lock_date"));
		// 资材结束标记的日志
		if(row.exists("is_mtrlover_temp")){
            DataRow mtRow = row.getObject("is_mtrlover_temp",DataRow.class);
			otherBsLogRow.setObject("is_mtrlover", mtRow.getObject("is_mtrlover"));
		    row.remove("is_mtrlover_temp");
        }
		// The log carries the lock state after unlocking and, when the materials-over flag was set
		// in this run, that flag too.
		bsService.insertBsDocLog(bsLogDto);
	}

	private void upStTfBsMoLockn(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataRow moHd = row.getObject("mo_hd",DataRow.class);

		DataRow up = new DataRowImpl();
		up.setObject("old_org_code",params.getObject("org_code"));
		up.setObject("old_mo_code",params.getObject("mo_code"));
		// old_is_tf_lock is taken from row.mo_hd as it was loaded, not read again.
		up.setObject("old_is_tf_lock",moHd.getObject("is_tf_lock"));
		up.setObject("is_tf_lock","n");
		// Unlocking sets is_tf_lock to n and clears the lock date.
		up.setObject("tf_lock_date",null);
		masterDaoHelper.updateTable("bs_mo",up);

		// Replaces row.bs_mo_log so upStTfBsDocLog logs the unlocked values, not the lock set by
		// saveMo.
		row.setObject("bs_mo_log",up);
	}


    /**
     * 写入委外单日志到系统日志中
     * @param params
     */
    private void upSmartTranTfComAddLog(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // s_time is the stamp from checkSmartTranTfCache; it must be present, because the time
        // arithmetic below calls getTime on it.
        Date startTime = row.getDate("s_time");
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");//生产日志
        logParams.setObject("doc_code", params.getObject("mo_code"));
        String msgs = "";
        // The remark starts with the process and unit when given, as "<process
        // label><colon><wp_code> 、 <unit label><colon><wu_code>"; with neither present the prefix
        // is empty.
        if (params.existsAndNotEmpty("wp_code")) {
            msgs += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getObject("wp_code");
        }
        if (params.existsAndNotEmpty("wu_code")) {
            if (msgs.length() > 0) {
                msgs += " 、 ";
            }
            msgs += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getObject("wu_code");
        }
        Date sTime = row.getDate("s_time");
        Date eTime = new Date();
        // resultTime is the elapsed milliseconds since the check. v2 is the start plus that span,
        // which is the current moment, and the third argument is seconds; for example 2500 ms
        // gives 2500 / 1000 = 2.5.
        long resultTime = eTime.getTime() - sTime.getTime();
        long tempStartTime = startTime.getTime() + resultTime;
        String v1 = DateTimeUtils.format(startTime, "yyyy-MM-dd HH:mm:ss");
        String v2 = DateTimeUtils.format(new Date(tempStartTime), "yyyy-MM-dd HH:mm:ss");
        String msg = messageHelper.getAsFormat("mes.msg.0206"
                , new Object[]{v1, v2, NumberUtils.divide(BigDecimal.valueOf(resultTime), 1000)});
        logParams.setObject("remark", msgs + msg);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 往平台单据中的卖料数据插入到待发货中
     *
     * @param params
     */
    private void addStTfBsQueue(DataRow params) {
        // Only tf_mo_stat 1 (success in this file's own comments) queues finished goods; stop
        // transfers return at once.
        if (params.getInt("tf_mo_stat") != 1) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        Date startTime = masterDaoHelper.getServerDateTime();
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // The phase parameter mesp0044 must be 0 for anything to be queued; any other value skips
        // the whole method.
        int mesp0044 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0044", true);
        if (0 == mesp0044) {
            DataRow codeParams = DataRowImpl.create(); // 需要获取单号
            codeParams.setObject("org_code", moHd.getObject("org_code")); // 组织编码
            codeParams.setObject("dn_rule_code", "BS_TRX_CODE"); // 单据名称
            // A transaction code from rule BS_TRX_CODE is drawn on every call that passes the test
            // above, even when no row is inserted later.
            String aTrxCode = bsService.createCode(codeParams);
            DataRow add = new DataRowImpl();
            // queue_inc comes from a database sequence, so each queue row has its own key.
            add.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            add.setObject("org_code", moHd.getObject("org_code"));
            add.setObject("trx_code", aTrxCode);
            add.setObject("trx_seq", 1);
            add.setObject("trx_date", startTime);
            add.setObject("ref_trx_seq", 0);
            add.setObject("merge_qty", 0);
            add.setObject("trx_by", requestHelper.getUser().getUserCode());
            add.setObject("trx_type", "MES0001");
            add.setObject("o_inf_type", 1);
            // quantity starts as row.q, but both branches below replace it with a sum read from
            // the database or throw.
            add.setObject("quantity", row.getObject("q"));
            add.setObject("opt_src_type", 49);
            add.setObject("erp_mo", moHd.getObject("mo_code"));//生产单号
            // Orders counted per process (cal_res_type 2) also name the process and unit on the
            // queue row, mirroring the filter used for the sum.
            if (moHd.getInt("cal_res_type") == 2) {
                if (params.existsAndNotEmpty("wp_code")) {
                    add.setObject("wp_code", params.getObject("wp_code"));
                }
                if (params.existsAndNotEmpty("wu_code")) {
                    add.setObject("wu_code", params.getObject("wu_code"));
                }
            }
            add.setObject("mo_code", params.getObject("mo_code")); //生产单号
            add.setObject("mtrl_code", moHd.getObject("prod_code"));
            add.setObject("trx_post", "n");
            add.setObject("is_del", "n");
            add.setObject("post_num", BigDecimal.ZERO);

            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", moHd.getObject("org_code"));
            temp.setObject("mo_code", moHd.getObject("mo_code"));
            if (moHd.getInt("cal_res_type") == 2) {
                // Sums wp_tqty over the order's progress rows, narrowed to the current process and
                // unit when given; the case expression turns a null sum into 0.
                String sql = "select case when sum(a.wp_tqty) is null then 0 else sum(a.wp_tqty) end t_qtys \n" +
                        "from bs_mo_prog_wp a\n" +
                        "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                        "and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                        "where a.org_code=:org_code and a.mo_code=:mo_code\n";
                if (params.existsAndNotEmpty("wp_code")) {
                    sql += " and b.wp_code =:wp_code ";
                    temp.setObject("wp_code", params.getObject("wp_code"));
                }
                if (params.existsAndNotEmpty("wu_code")) {
                    sql += " and a.wu_code =:wu_code ";
                    temp.setObject("wu_code", params.getObject("wu_code"));
                }
                DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
                // No result row raises mes.msg.0284 with params.mo_code_c.
                if (null == dataRow) {
                    String msg = messageHelper.getAsFormat("mes.msg.0284",
                            new Object[]{params.getObject("mo_code_c")});
                    throw new BusinessException(msg);
                }
                add.setObject("quantity", dataRow.getObject("t_qtys"));
            } else {
                // Whole-order case: sum of t_qty over bs_mo_prog, with no null guard in the query.
                String sql = "select sum(t_qty) t_qty from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
                DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
                if (dataRow == null) {
                    String msg = messageHelper.getAsFormat("mes.msg.0284",
                            new Object[]{moHd.getString("mo_code")});
                    throw new BusinessException(msg);
                }
                add.setObject("quantity", dataRow.getObject("t_qty"));
            }
            // mtrl_code, mo_code and erp_mo are set again from the header; erp_mo now takes the
            // header's erp_mo instead of the mo_code stored above.
            add.setObject("mtrl_code", moHd.getObject("prod_code"));
            add.setObject("mo_code", moHd.getObject("mo_code"));
            add.setObject("erp_mo", moHd.getObject("erp_mo"));
            // Composite orders (is_complex_mo y) split the quantity over their child orders; other
            // orders insert one row, and only when quantity is present and above zero.
            if (("y").equals(moHd.getString("is_complex_mo"))) {//复材处理后,入库数量处理
                addStTfBsQueueIcmY(params, add);
            } else {
                if (add.existsAndNotEmpty("quantity") && NumberUtils.greater(add.getNumeric("quantity"),
                        BigDecimal.ZERO)) {
                    masterDaoHelper.insertTable("bs_queue", add);
                }
            }
        }
    }

    /**
     * 往平台单据中的卖料数据插入到待发货中(新增复材释放处理)
     *
     * @param params
     */
    private void addStTfBsQueueIcmY(DataRow params, DataRow add) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // ref_trx_code keeps the composite order code on every split row, because mo_code is
        // overwritten per child order.
        add.setObject("ref_trx_code", moHd.getObject("mo_code"));
        //获取数据
        DataRow tempParams = new DataRowImpl();
        // The _c keys are what addStTfBqIcmYsParams requires. tempParams has no row, so a fresh
        // row is created for it, and every lookup below works on that row, not on the caller's.
        tempParams.setObject("org_code_c", moHd.getObject("org_code"));
        tempParams.setObject("mo_code_c", moHd.getObject("mo_code"));
        tempParams.setObject("prod_code_c", moHd.getObject("prod_code"));//复材成品
        tempParams.setObject("p_qty_c", moHd.getObject("p_qty"));
        addStTfBqIcmYs(tempParams, add);
    }

    /**
     * 往平台单据中的卖料数据插入到待发货中(新增复材释放处理)逻辑过程处理
     *
     * @param params
     */
    private void addStTfBqIcmYs(DataRow params, DataRow add) {
        //1.参数合法性验证
        addStTfBqIcmYsParams(params);
        //2.获取数据
        addStTfBqIcmYsGetDatas(params);
        //3.遍历写入
        addStTfBqIcmYsFor(params, add);
    }

    /**
     * 往平台单据中的卖料数据插入到待发货中(新增复材释放处理)遍历写入
     *
     * @param params
     */
    private void addStTfBqIcmYsFor(DataRow params, DataRow add) {
        // Works on the row built for tempParams: ds_mo_s_prod_qtys (planned totals of child orders
        // per product), ds_mo_s (the child orders), ds_prod_c (board quantity per product in the
        // composite BOM) and q (finished quantity of the composite).
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMoSprodQtys = row.getObject("ds_mo_s_prod_qtys", DataTable.class);
        // One pass per child product: first the product's share dtQtys, then the split of that
        // share over the product's child orders in proportion to their p_qty.
        dsMoSprodQtys.forEach(b -> {
            DataTable dsMoS = row.getObject("ds_mo_s", DataTable.class);
            List<DataRowImpl> dsMosDt = dsMoS.stream().filter(f -> f.getString("prod_code").equals(b.getString("prod_code")))
                    .collect(Collectors.toList());
            DataTable dsProdC = row.getObject("ds_prod_c", DataTable.class);
            List<DataRowImpl> es = dsProdC.stream().filter(f -> f.getString("prod_code").equals(b.getString("prod_code"))).collect(Collectors.toList());
            String isComplex = null;
            BigDecimal dtQtys = null;
            BigDecimal q = row.getNumeric("q");//完工数量计算
            // A product found in the composite BOM gets board_qty × q; any other product gets q ×
            // p_qtys / p_qty_c. Example without BOM: q 50, product total 30, composite quantity 60
            // → 25.
            if (es.size() > 0) {//复材处理
                BigDecimal boardQty = es.get(0).getNumeric("board_qty");
                dtQtys = NumberUtils.multiply(boardQty, q);
                isComplex = "y";
            } else {
                BigDecimal pQtys = b.getNumeric("p_qtys");
                BigDecimal pQtyC = params.getNumeric("p_qty_c");
                dtQtys = NumberUtils.multiply(q, NumberUtils.divide(pQtys, pQtyC));
                isComplex = "n";
            }
            // Rows for one product are built in adds and inserted together at the end of that
            // product's pass.
            DataTable adds = new DataTable();
            for (int i = 0; i < dsMosDt.size(); i++) { //生产单遍历
                DataRowImpl k = dsMosDt.get(i);
                DataRowImpl tempAdd = new DataRowImpl();
                adds.add(tempAdd);
                // Each split row starts as a copy of the unsplit row and then takes its own
                // sequence key, product, order code and erp_mo.
                tempAdd.addAll(add);
                tempAdd.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                tempAdd.setObject("mtrl_code", k.getObject("prod_code"));
                tempAdd.setObject("mo_code", k.getObject("mo_code"));
                tempAdd.setObject("erp_mo", k.getObject("erp_mo"));
                // trx_seq restarts at 1 for each product.
                tempAdd.setObject("trx_seq", (i + 1));
                if (("y").equals(isComplex)) {//复材
                    // The last child order takes whatever remains of dtQtys, so the rounded
                    // proportional parts still add up to the share. Example: board_qty 2, q 10,
                    // dtQtys 20, children p_qty 1 and 2 of p_qtys 3 → first ≈6.67, last 20 − 6.67
                    // ≈ 13.33.
                    if (i == dsMosDt.size() - 1) {//最后一条处理直接相分
                        tempAdd.setObject("quantity", dtQtys);
                    } else {
                        BigDecimal boardQty = es.get(0).getNumeric("board_qty");
                        BigDecimal quantity =
                                NumberUtils.multiply(NumberUtils.multiply(q, boardQty), NumberUtils.divide(k.getNumeric("p_qty"), b.getNumeric("p_qtys")));
                        tempAdd.setObject("quantity", quantity);
                        dtQtys = NumberUtils.subtract(dtQtys, quantity);//减掉使用的数量
                    }
                } else {
                    if (i == dsMosDt.size() - 1) {//最后一条处理直接相分
                        tempAdd.setObject("quantity", dtQtys);
                    } else {
                        // Non-BOM part: q × (p_qtys / p_qty_c) × (p_qty / p_qtys); for example q
                        // 50, p_qtys 30, p_qty_c 60, child p_qty 10 → 50 × 0.5 × (10/30) ≈ 8.33.
                        BigDecimal quantity = NumberUtils.multiply(NumberUtils.multiply(q,
                                NumberUtils.divide(b.getNumeric("p_qtys"), params.getNumeric("p_qty_c"))), NumberUtils.divide(k.getNumeric("p_qty"), b.getNumeric("p_qtys")));
                        tempAdd.setObject("quantity", quantity);
                        dtQtys = NumberUtils.subtract(dtQtys, quantity);//减掉使用的数量
                    }
                }
            }
            //写入数据
            if (adds.isNotEmpty()) {
                // Only split rows with a positive quantity are inserted; zero or negative parts
                // are dropped.
                DataTable ts = new DataTable();
                adds.forEach(k -> {
                    if (k.existsAndNotEmpty("quantity") && NumberUtils.greater(k.getNumeric("quantity"),
                            BigDecimal.ZERO)) {
                        ts.add(k);
                    }
                });
                if (ts.isNotEmpty()) {
                    masterDaoHelper.insertTable("bs_queue", ts);
                }
            }
        });
        // When the composite has no child orders, the unsplit row built in addStTfBsQueue is
        // inserted instead, again only if its quantity is above zero.
        if (dsMoSprodQtys.isEmpty() && add.existsAndNotEmpty("quantity") && NumberUtils.greater(add.getNumeric("quantity"),
                BigDecimal.ZERO)) {
            masterDaoHelper.insertTable("bs_queue", add);
        }
    }

    /**
     * 往平台单据中的卖料数据插入到待发货中(新增复材释放处理)数据获取
     *
     * @param params
     */
    private void addStTfBqIcmYsGetDatas(DataRow params) {
        // These lookups only fill the temporary row; addStTfBqIcmYsQ goes last and loads mo_hd
        // into that row itself when it is missing.
        addStTfBqIcmYsDsProdC(params);
        addStTfBqIcmYsDsMoS(params);//生产单数据
        addStTfBqIcmYsDmsq(params);
        addStTfBqIcmYsQ(params);
    }

    private void addStTfBqIcmYsQ(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // On the path from addStTfBsQueueIcmY the row is newly created, so the composite order is
        // read here.
        if (row.notExistsOrIsEmpty("mo_hd")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code_c"));
            in.setObject("mo_code", params.getObject("mo_code_c"));
            in.setLong("check_type", 1L);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd", dataRow);
        }
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("mo_code_c", params.getObject("mo_code_c"));
        String sql = "";
        // Per-process orders sum wp_tqty, filtered by params.wp_code and wu_code; tempParams from
        // addStTfBsQueueIcmY carries neither, so that path sums the whole order.
        if (moHd.getInt("cal_res_type") == 2) {
            sql = "select case when sum(a.wp_tqty) is null then 0 else sum(a.wp_tqty) end t_qtys \n" +
                    "from bs_mo_prog_wp a\n" +
                    "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                    "and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                    "where a.org_code=:org_code_c and a.mo_code=:mo_code_c\n";
            if (params.existsAndNotEmpty("wp_code")) {
                sql += " and b.wp_code =:wp_code ";
                temp.setObject("wp_code", params.getObject("wp_code"));
            }
            if (params.existsAndNotEmpty("wu_code")) {
                sql += " and a.wu_code =:wu_code ";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }
        } else {
            // Whole-order orders sum t_qty with null turned into 0, so an order without progress
            // gives q 0.
            sql = "select case when sum(t_qty) is null then 0 else sum(t_qty) end t_qtys from bs_mo_prog where org_code=:org_code_c and mo_code=:mo_code_c";
        }
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        if (null == dataRow) {
            String msg = messageHelper.getAsFormat("mes.msg.0284",
                    new Object[]{params.getObject("mo_code_c")});
            throw new BusinessException(msg);
        }
        // q set here is the finished quantity that addStTfBqIcmYsFor splits.
        row.setObject("q", dataRow.getObject("t_qtys"));
    }

    private void addStTfBqIcmYsDmsq(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("mo_code_c", params.getObject("mo_code_c"));
        // Child orders are bs_mo rows whose complex_mo_code is the composite and which are not
        // composite themselves; p_qtys totals their planned quantity per product.
        String sql = "select prod_code,sum(p_qty) p_qtys from bs_mo where org_code=:org_code_c and complex_mo_code=:mo_code_c  and is_complex_mo<>'y' group by prod_code ";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mo_s_prod_qtys", dts);
    }

    private void addStTfBqIcmYsDsMoS(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("mo_code_c", params.getObject("mo_code_c"));
        // The same child orders, one row each, giving each order's p_qty for the proportional
        // split.
        String sql = "select mo_code,erp_mo,prod_code,p_qty from bs_mo \n" +
                "where org_code=:org_code_c and complex_mo_code=:mo_code_c and is_complex_mo<>'y'";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mo_s", dts);
    }

    /**
     * 往平台单据中的卖料数据插入到待发货中(新增复材释放处理)数据获取-数据主要来源于MES自身的BOM关系
     *
     * @param params
     */
    private void addStTfBqIcmYsDsProdC(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("prod_code_c", params.getObject("prod_code_c"));
        // board_qty is summed per component product over the composite BOM lines of the composite
        // product.
        String sql = "select b.prod_code,sum(b.board_qty) board_qty from bs_complex_mtrl_hd a \n" +
                "left join bs_complex_mtrl b on a.org_code=b.org_code and a.complex_mtrl_code=b.complex_mtrl_code \n" +
                "where a.org_code=:org_code_c and a.complex_prod_code=:prod_code_c group by b.prod_code";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_prod_c", dts);
    }

    private void addStTfBqIcmYsParams(DataRow params) {
        // All four _c fields are required, including the composite planned quantity used as a
        // divisor.
        checkHelper.checkParams(params, new String[]{
                "org_code_c" //组织
                , "mo_code_c"//通知单号
                , "prod_code_c"//成品物料
                , "p_qty_c" //成品总量
        }, 3L);
        // row is created only when missing; tempParams from addStTfBsQueueIcmY never carries one.
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * 新增机台的上线操作处理
     *
     * @param params
     * @param row
     */
    private void ckMdTfPtl(DataRow params, DataRow row) {
        // mtool_tf_list holds the tool links that ckMdTfTmdtOt gave mtool_deal_type 2.
        DataTable dsPostLd = row.getObject("mtool_tf_list", DataTable.class);
        // Each eam_code is put on line once, for the first list row that names it, on the target
        // order mo_code_t with that row's process and unit.
        List<String> mtList = new ArrayList<>();//过滤重复数据
        dsPostLd.forEach(b -> {
            if (mtList.contains(b.getString("eam_code"))) {
                return;
            }
            mtList.add(b.getString("eam_code"));
            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code", params.getObject("org_code"));
            temp.setObject("amo_code", params.getObject("mo_code_t"));
            temp.setObject("awp_code", b.getObject("wp_code"));
            temp.setObject("awu_code", b.getObject("wu_code"));
            temp.setObject("amtool_code", b.getObject("eam_code"));
            if (params.existsAndNotEmpty("tf_code")) {
                temp.setObject("atf_code", params.getObject("tf_code"));
            }
            // The transfer code is passed only when params has one, so the on-line record can be
            // tied to this transfer.
            mesMtoolCommonService.mesMtoolOnLine(temp);
        });
    }

    /**
     * 新增机台的下线操作
     *
     * @param params
     * @param row
     */
    private void ckMdTfDpl(DataRow params, DataRow row) {
        // mtool_off_line_list holds every link whose deal type is not 3, so the tools that
        // ckMdTfPtl puts on line for the target order are first taken off the current one here.
        DataTable mtoolOffLineList = row.getObject("mtool_off_line_list", DataTable.class);
        // Each eam_code goes off line once, even when several links name it.
        List<String> mtList = new ArrayList<>();//过滤重复数据
        mtoolOffLineList.forEach(b -> {
            if (mtList.contains(b.getString("eam_code"))) {
                return;
            }
            mtList.add(b.getString("eam_code"));
            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code", params.getObject("org_code"));
            temp.setObject("amo_code", params.getObject("mo_code"));
            temp.setObject("amtool_code", b.getObject("eam_code"));
            if (params.existsAndNotEmpty("tf_code")) {
                temp.setObject("atf_code", params.getObject("tf_code"));
            }
            mesMtoolCommonService.mesMtoolOffLineById(temp);
        });
    }

    /**
     * 机台上下线的处理
     *
     * @param params 参数
     * @param row    中间变量
     */
    private void ckMdTfTmdtOt(DataRow params, DataRow row) {
        DataTable dsMtoolLd = row.getObject("ds_mtool_ld", DataTable.class);
        // t_mtool_deal_type comes from ckMdTfDsMtoolLdIsEm or ckMdTfNotDsMtoolMn: 1 or 3 applies
        // one type to every link, while 0 keeps the per-link types chosen by
        // ckMdTfNotDpmDmswmNotIsTf.
        int tMtoolDealType = row.getInt("t_mtool_deal_type");
        if (1 == tMtoolDealType || 3 == tMtoolDealType) {
            dsMtoolLd.forEach(b -> {
                b.setObject("mtool_deal_type", tMtoolDealType);
                b.setObject("tf_code", params.getObject("tf_code"));
            });
        }

        DataTable mtoolOffLineList = new DataTable();
        DataTable mtoolTfList = new DataTable();
        // Both lists are placed in row before filling, so ckMdTfDpl and ckMdTfPtl read the filled
        // tables.
        row.setObject("mtool_tf_list", mtoolTfList);
        row.setObject("mtool_off_line_list", mtoolOffLineList);
        DataTable upMtools = new DataTable();

        // Type 3 links stay on line and only move their tf_code to this transfer; old_tf_code
        // comes from a fresh read of the mes_mo_eam row. Every other type goes off line, and type
        // 2 also goes on line for the target order.
        dsMtoolLd.forEach(b -> {
            if (b.getInt("mtool_deal_type") == 3) {//新增上下线的同时处理
                DataRowImpl up = new DataRowImpl();
                upMtools.add(up);
                DataRow in = new DataRowImpl();
                in.setObject("model_code", "mes_mo_eam");
                in.setObject("moeam_inc", b.getObject("moeam_inc"));
                in.setLong("check_type", 1L);
                DataRow dataRow = checkHelper.checkData(in);
                up.setObject("old_moeam_inc", b.getObject("moeam_inc"));
                up.setObject("old_tf_code", dataRow.getObject("tf_code"));
                up.setObject("tf_code", b.getObject("tf_code"));
            } else {
                mtoolOffLineList.add(b);
                if (2 == b.getInt("mtool_deal_type")) {
                    mtoolTfList.add(b);
                }
            }
        });
        if (upMtools.isNotEmpty()) {
            // All tf_code moves are written in one batch update.
            masterDaoHelper.updateTable("mes_mo_eam", upMtools.getRows());
        }
    }

    /**
     * 检查 工装调拨是否需要生成不带单号的数据
     * @param params
     * @param row
     */
    private void ckMdTfNotDsMtoolMn(DataRow params, DataRow row) {
        // Nothing to match when ckMdTfDsMtoolLdIsEm already chose one of the blanket types 1 or 3.
        if(row.exists("t_mtool_deal_type") && row.getInt("t_mtool_deal_type")==1) return;//校验已经不需要做这一步处理了
        if(row.exists("t_mtool_deal_type") && row.getInt("t_mtool_deal_type")==3) return;//校验已经不需要做这一步处理了
        DataTable dsMtoolMn = row.getObject("ds_mtool_mn", DataTable.class);
        // No tool requirement is left on the target order for these processes, so a blanket type
        // is chosen: 1 for mtool_tf_type 1 or 2 and 3 for 3 or 4.
        if(dsMtoolMn.isEmpty()) {
            //判断是需要转调出还是转调入
            if(params.getInt("mtool_tf_type") == 1 || params.getInt("mtool_tf_type") == 2) row.setInt("t_mtool_deal_type", 1);//转换调出
            if(params.getInt("mtool_tf_type") == 4 || params.getInt("mtool_tf_type") == 3) row.setInt("t_mtool_deal_type", 3);//转换调入
        } else {
            DataTable dsMtoolLd = row.getObject("ds_mtool_ld", DataTable.class);
            //按主工装+工序+单元缓存在线数
            Map<String, Long> aList = new HashMap(dsMtoolLd.size());
            row.setObject("a_list", aList);
            dsMtoolLd.forEach((ld)->{
                // is_tf and both match tables are reset for every link before matching.
                boolean isTf = false;//不需要调出
                row.setObject("is_tf", isTf);
                DataTable dsMtoolMnMatch = new DataTable();//工装台账
                DataTable dsMoSchedWpMatch = new DataTable();//工单排程的工序
                row.setObject("ds_mtool_mn_match", dsMtoolMnMatch);
                row.setObject("ds_mo_sched_wp_match", dsMoSchedWpMatch);

                //取得于此相关的工装管理记录
                this.ckMdTfNotDsMtoolMnFor(params, row, ld);

                //根据当前工序的在线数判断是否需要调入
                this.ckMdTfNotDpmDmswmNot(params, row, ld);
            });
        }
    }

    /**
     * 判断当前的排程是否运行需要调出生成一条临时数据
     * @param params
     * @param row
     * @param ld
     */
    private void ckMdTfNotDpmDmswmNot(DataRow params, DataRow row, DataRowImpl ld) {
        Map<String, Long> aList = row.getObject("a_list", Map.class);
        DataTable dsMoSchedWpMatch =  row.getObject("ds_mo_sched_wp_match", DataTable.class);
        // No schedule row of the target order matched the link's process and unit, so the link
        // gets the fallback type without counting.
        if(dsMoSchedWpMatch.isEmpty()) {
            this.ckMdTfNotDpmDmswmNotIsTf(params, row, ld);
            return;
        }
        //ld 的工序工装 与 mn
        DataTable dsMtoolMnMatch = row.getObject("ds_mtool_mn_match", DataTable.class);
        // The main model comes from the first matched requirement row, and the capacity compared
        // below is the dosage of the last matched row.
        String mainMmdCode = dsMtoolMnMatch.get(0).getString("main_mmd_code");
        row.setString("main_mmd_code", mainMmdCode);
        String wpCode = ld.getString("wp_code");
        String wuCode = ld.getString("wu_code");
        //获取当前工序在线数
        String sql;
        // The cache key joins the three codes without a separator, for example M1 + WP10 + U1 →
        // "M1WP10U1".
        String pww = mainMmdCode + wpCode + wuCode;
        boolean key = aList.containsKey(pww);
        long onlineqty = 0;
        if(!key) {
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mo_code_t", params.getObject("mo_code_t"));
            temp.setObject("wp_code", ld.getObject("wp_code"));
            temp.setObject("main_mmd_code", mainMmdCode);
            temp.setObject("is_rel_mo", "y");
            // Counts the target order's linked tools (is_rel_mo y) of that main model on the
            // process.
            sql = "select count(1) onlineqty from mes_mo_eam where org_code=:org_code \n" +
                    "and mo_code=:mo_code_t and wp_code=:wp_code \n" +
                    "and eam_main_code =:main_mmd_code and is_rel_mo =:is_rel_mo";
            // The unit filter uses params.wu_code, the transfer's own unit, not the link's.
            if(params.existsAndNotEmpty("wu_code")){
                sql = sql + " and wu_code=:wu_code ";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }
            DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
            aList.put(pww, dataRow.getLong("onlineqty"));
            onlineqty = dataRow.getLong("onlineqty");
        } else {
            //当前工序存在已经记录则需要直接从缓存获取数据
            onlineqty = aList.get(pww);
        }
        DataRow dsPostMnMatch = dsMtoolMnMatch.get(dsMtoolMnMatch.size() -1);//获取工序的最后数据
        BigDecimal stdPunm = dsPostMnMatch.getNumeric("dosage");//标准可用量
        // When fewer tools are on line than dosage, one slot is taken and the link is marked to
        // move. Example: dosage 2, count 1 → count 2 and is_tf true; the next link for the same
        // key sees 2 ≥ 2 and stays.
        if(!NumberUtils.greaterEqual(BigDecimal.valueOf(onlineqty), stdPunm)) {
            //当前工序在线数自增
            onlineqty += 1;
            aList.put(pww, onlineqty);
            row.setObject("is_tf", true);//调入生成
        }
        this.ckMdTfNotDpmDmswmNotIsTf(params, row, ld);
    }

    /**
     * 工装是否需要转调返回 不需要给不满足的工装调入需要根据工序的数量生成
     * @param params
     * @param row
     * @param ld
     */
    private void ckMdTfNotDpmDmswmNotIsTf(DataRow params, DataRow row, DataRowImpl ld) {
        Boolean isTf = row.getObject("is_tf", Boolean.class);
        // is_tf true gives deal type 2 (off here, on at the target). Otherwise mtool_tf_type 2
        // gives 1 and 3 gives 3, and other values keep the type the link already has (0 from the
        // query).
        if(isTf) {
            ld.setInt("mtool_deal_type", 2);//返回转换调入
        } else {
            if(2 == params.getInt("mtool_tf_type")) ld.setInt("mtool_deal_type", 1);//返回转换调出
            if(3 == params.getInt("mtool_tf_type")) ld.setInt("mtool_deal_type", 3);//返回转换调入
        }
        // Every link handled here takes this transfer's code.
        ld.setObject("tf_code", params.getObject("tf_code"));
    }

    /**
     * 匹配 工装物流 与 工序工装台账，并获取匹配工序的排程
     * @param params
     * @param row
     * @param ld
     */
    private void ckMdTfNotDsMtoolMnFor(DataRow params, DataRow row, DataRowImpl ld) {
        DataTable dsMtoolMn = row.getObject("ds_mtool_mn", DataTable.class);
        String mmdCode = ld.getString("mmd_code");
        String wpCode = ld.getString("wp_code");
        dsMtoolMn.forEach((mn)->{
            //检查工序是否匹配
            String mmdCodek = mn.getString("mmd_code");
            String wpCodek = mn.getString("wp_code");
            // Requirement rows match on model code plus process code; each match is added to
            // ds_mtool_mn_match and reloads the target order's schedule for that process before
            // units are matched.
            if(!(mmdCode+wpCode).equals((mmdCodek+wpCodek))) return;
            DataTable dsMtoolMnMatch = row.getObject("ds_mtool_mn_match", DataTable.class);
            dsMtoolMnMatch.add(mn);
            this.ckMdTfNotDsMtoolMnDmsw(params, row, mn);
            this.ckMdTfNotDsMtoolMnDmswFor(params, row, ld, mn);
        });
    }

    /**
     * 匹配 排程 与 物流
     * @param params
     * @param row
     * @param ld
     * @param mn
     */
    private void ckMdTfNotDsMtoolMnDmswFor(DataRow params, DataRow row, DataRowImpl ld, DataRowImpl mn) {
        DataTable dsMoSchedWp = row.getObject("ds_mo_sched_wp", DataTable.class);
        DataTable dsMoSchedWpMatch = row.getObject("ds_mo_sched_wp_match", DataTable.class);
        for(int i=0; i<dsMoSchedWp.size(); i++) {
            DataRow dataRow = dsMoSchedWp.get(i);
            //匹配是否匹配出单元
            DataRowImpl temp = new DataRowImpl();
            // A copy of the schedule row is stored, so later changes to the match table do not
            // touch ds_mo_sched_wp.
            temp.addAll(dataRow);
            // Only the first fitting schedule row is taken: both without unit, or both with the
            // same unit. A link without unit never matches a schedule row that has one.
            if(ld.notExistsOrIsEmpty("wu_code") && dataRow.notExistsOrIsEmpty("wu_code")) {
                dsMoSchedWpMatch.add(temp);
                break;
            } else if(dataRow.existsAndNotEmpty("wu_code") && ld.existsAndNotEmpty("wu_code")
                    && StringUtils.equals(dataRow.getString("wu_code"), ld.getString("wu_code"))) {
                dsMoSchedWpMatch.add(temp);
                break;
            }

        }

    }

    /**
     * 检查 工序 获取排程
     * @param params
     * @param row
     * @param mn
     */
    private void ckMdTfNotDsMtoolMnDmsw(DataRow params, DataRow row, DataRowImpl mn) {
        String sql;
        sql = "select a.global_id, a.org_code, a.mo_code, a.seq, a.mo_tpwp_id,\n" +
                "a.wu_code, a.p_qty, a.wp_pbdate, a.wp_pedate, a.std_cy, a.person_num,\n" +
                "a.is_cancel, a.remark, a.created_by, a.created_date, a.updated_by,\n" +
                "a.updated_date from bs_mo_sched_wp a \n" +
                "left join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id  \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "and b.wp_code=:wp_code and a.is_cancel ='n'  ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code_t"));
        temp.setObject("wp_code", mn.getObject("wp_code"));
        // ds_mo_sched_wp is replaced for each matching requirement row, and
        // ckMdTfNotDsMtoolMnDmswFor reads it straight after.
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mo_sched_wp", dts);
    }

    /**
     * 检查 工装调拨 如果是工序待投产，工序的开始结束时间都相等则默认没有工装使用到这个工序则自动转调出工装
     * @param params
     * @param row
     */
    private void ckMdTfDsMtoolLdIsEm(DataRow params, DataRow row){
        // Reset on each call: 0 means each link gets its own type later, while 1 and 3 are applied
        // to all links by ckMdTfTmdtOt.
        row.setInt("t_mtool_deal_type", 0);
        //下面是根据临时的处理方式
        if(params.getInt("mtool_tf_type") == 1 || params.getInt("mtool_tf_type") == 4) {
            //判断是需要转调出还是转调入
            if(params.getInt("mtool_tf_type") == 1) row.setInt("t_mtool_deal_type", 1);//转换调出
            if(params.getInt("mtool_tf_type") == 4) row.setInt("t_mtool_deal_type", 3);//转换调入
        } else if(params.getInt("mtool_tf_type") == 2 || params.getInt("mtool_tf_type") == 3){
            //正式的处理方式，包含台账和工序
            boolean f1 = params.notExistsOrIsEmpty("mo_code_t");//没有重新定位到其他mo
            // checkMoProgWpStat is true when the target order, counted per process, already has a
            // wp_stat 4 progress row for the passed process and unit.
            boolean f2 = this.checkMoProgWpStat(params, row);//没有匹配的工序
            // Without a target order, or with that progress present, a blanket type is used: 1 for
            // mtool_tf_type 2 and 3 for 3.
            if(f1 || f2) {
                //判断是需要转调出还是转调入
                if(params.getInt("mtool_tf_type") == 2) row.setInt("t_mtool_deal_type", 1);//转换调出
                if(params.getInt("mtool_tf_type") == 3) row.setInt("t_mtool_deal_type", 3);//转换调入
                return;//不需要做其他事情
            }
            //以下情况都需要转调出 要再次转调入
            //从数据库查询满足条件的mo工序
            this.ckMdTfDsMtoolLdIsEmWpList(row);
            //从数据库查询
            this.ckMdTfDsMtoolLdIsEmDsMtoolMn(params, row);
            //工装调入
            this.ckMdTfDsMtoolLdIsEmDs(row);
        }
    }

    /**
     * 初始化 DS_MTOOL_MN_MATCH 和 DS_MO_SCHED_WP_MATCH
     * @param row
     */
    private void ckMdTfDsMtoolLdIsEmDs(DataRow row) {
        DataTable dsMtoolMnMatch = new DataTable();//工装台账
        DataTable dsMoSchedWpMatch = new DataTable();//工单排程的工序
        // ckMdTfNotDsMtoolMn creates these tables again for each link, so here they only ensure
        // the keys exist.
        row.setObject("ds_mtool_mn_match", dsMtoolMnMatch);
        row.setObject("ds_mo_sched_wp_match", dsMoSchedWpMatch);
    }

    /**
     * 从数据库查询满足条件的mo工序
     * @param params
     * @param row
     */
    private void ckMdTfDsMtoolLdIsEmDsMtoolMn(DataRow params, DataRow row) {
        List<String> wpList = row.getObject("wp_list", List.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code_t", params.getObject("mo_code_t"));
        temp.setObject("wp_list", wpList);
        // Reads the target order's tool requirements for the processes in wp_list, leaving out a
        // process once an uncancelled, untransferred progress row of it has wp_mtld_stat 10.
        String sql = "select a.org_code, a.mo_code, a.seq,a.wp_code,\n" +
                "a.mmd_code, a.is_main_mmd, a.main_mmd_code,a.dosage from bs_mo_mn_mtool a " +
                "where a.org_code=:org_code and a.mo_code=:mo_code_t  and a.wp_code in (:wp_list)\n" +
                "and not exists  (select 1 from bs_mo_prog_wp x \n" +
                "  inner join bs_mo_tpwp y on x.org_code=y.org_code and x.mo_code=y.mo_code and x.mo_tpwp_id=y.mo_tpwp_id \n" +
                "  where x.org_code=a.org_code and x.mo_code=a.mo_code and y.wp_code=a.wp_code and x.wp_mtld_stat=10 \n" +
                "  and x.org_code=:org_code and x.mo_code=:mo_code_t and x.is_cancel='n' and x.tf_code is null)";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mtool_mn", dts);
    }

    /**
     * 工装物流中的工序列表
     * @param row
     */
    private void ckMdTfDsMtoolLdIsEmWpList(DataRow row) {
        DataTable dsPostLd = row.getObject("ds_mtool_ld", DataTable.class);
        // The map keeps one entry per distinct wp_code, so wp_list holds each process once, in
        // HashMap order.
        Map<String, Object> wpMap = new HashMap<>(dsPostLd.size());
        dsPostLd.forEach((ld)->{
            wpMap.put(ld.getString("wp_code"), ld);
        });
        List<String> wpList = new ArrayList<>(dsPostLd.size());
        row.setObject("wp_list", wpList);
        Iterator<String> iterator = wpMap.keySet().iterator();
        while(iterator.hasNext()) {
            wpList.add(iterator.next());
        }
    }

    /**
     * 检查 工装调拨 获取 工装物流
     */
    private void ckMdTfDsMtoolLd(DataRow params,  DataRow row){
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        // Reads the current order's linked tools (eam_src 2, is_rel_mo y) with each tool's model
        // code; mtool_deal_type starts at 0 on every row.
        String sql = "select a.moeam_inc, a.org_code, a.mo_code, a.pl_code, a.eam_code,\n" +
                "a.eam_src, a.is_tail_cmp, a.last_msg_date, a.tf_code, a.is_rel_mo,\n" +
                "a.rel_by, a.rel_date, a.un_rel_by, a.un_rel_date, a.this_used_times,\n" +
                "a.tot_used_times, a.uk_used_times, a.first_panel_qty, a.last_panel_qty,\n" +
                "a.wp_code, a.wu_code, a.rel_dev_code, a.eam_is_main, a.eam_main_code,\n" +
                "a.is_set_zero, a.set_zero_rqdate, a.iot_flag_stat, a.mes_usemo_date,\n" +
                "0 as mtool_deal_type,bs_mtool_md.mmd_code  from mes_mo_eam a\n" +
                "left join bs_mtool on  bs_mtool.org_code = a.org_code \n" +
                "and bs_mtool.mtool_code = a.eam_code \n" +
                "left join bs_mtool_md on bs_mtool_md.org_code = bs_mtool.org_code \n" +
                "and bs_mtool_md.mmd_code = bs_mtool.mmd_code \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "and a.eam_src=:eam_src and a.is_rel_mo=:is_rel_mo ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("is_rel_mo", "y");
        temp.setObject("eam_src", 2);
        // Orders counted per process narrow the list to the passed process and unit; whole-order
        // orders take every linked tool.
        if(2 == calResType) {
            if (params.existsAndNotEmpty("wp_code")) {
                sql = sql + " and a.wp_code=:wp_code ";
                temp.setObject("wp_code", params.getObject("wp_code"));
            }
            if (params.existsAndNotEmpty("wu_code")) {
                sql = sql + " and a.wu_code=:wu_code ";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        if(dts.isEmpty()) {
            //没有数据直接结束
            params.setObject("end", "y");
            return;
        }
        row.setObject("ds_mtool_ld", dts);
    }

    /**
     * 检查 工装调拨 通用参数
     */
    private void ckMdTfParams(DataRow params) {
        String[] fields = {"org_code", "mo_code", "mtool_tf_type", "tf_code"};
        checkHelper.checkParams(params, fields, 3L);
        // A stale end from an earlier step would otherwise stop this tool step at once.
        if(params.exists("end")) params.remove("end");
        //校验结束 初始化在调拨过程中使用到的变量
        if(params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
            //获取工单
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd", dataRow);//设置工单
        }
    }

    /**
     * 工装调拨 初始化row并记录开始时间
     * @param params
     */
    private void checkSmartTranTfCache(DataRow params) {
        if(params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        DataRow row = params.getObject("row", DataRow.class);
        // s_time is overwritten on every check, so the time logged later counts from the latest
        // check.
        row.setDate("s_time", new Date());
    }

    /**
     * 检查 工装调拨 判断工单是不需要智能机制的
     */
    private void ckStTfMoCalResNot(DataRow params,  DataRow row) {
        //判断工单的自算工时属性来判断是不是自算工时工单，是的则不处理
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // Whole-order orders were handled by ckStTfMoCalRes; only per-process orders continue.
        if(1 == moHd.getInt("cal_res_type")) {
            return;
        }
        //判断阶段参数是否启用工装智能调拨
        String orgCode = params.getString("org_code");
        String phaseCode=moHd.getString("phase_code");
        int mesp0045= bsPhasePrmService.getInt(orgCode,phaseCode,"mesp0045",true);
        // mesp0045 0 turns the material check off and sets end.
        if(mesp0045 == 0){
            params.setObject("end","y");
            return;
        }
        //如果变更方式是全企业备件退回，则不处理
        if(2 == params.getInt("tf_mo_stat")) {
            return;
        }
        //按单元
        if(params.existsAndNotEmpty("wu_code")) {
            //当前工序启动后，工序关联的工装是否有被其他工序使用
            this.ckStTfMoCalResNotProgWp(params, row);
            //判断数据处理不需要向下继续执行
            if(params.exists("end")) return;
        }
        //当工单有送了“需要转结构的主备件”到当前工单的某个工序，其他的工序和工单是否已经投入生产
        //查询
        String sql;
        // wp_main: main-material allocations of the current process (is_main y) whose main
        // material has mtrl_spcl 1, 4 or 5.
        sql = "select a.global_id,a.main_code,a.mtrl_code  from bs_mo_mtrlloc a\n" +
                "left join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.main_code \n" +
                "where b.mtrl_spcl in (1,4,5) and a.is_main = 'y' and a.org_code = :org_code \n" +
                "and a.mo_code =:mo_code and a.wp_code =:wp_code ";
        DataRow temp;
        temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        DataTable wpMain = masterDaoHelper.select(sql, temp);//当前工特征1,4,5的主料
        row.setObject("wp_main", wpMain);

        String sql1;
        sql1 = "select a.main_code  from bs_mo_mtrlloc a\n" +
                "left join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.main_code  \n" +
                "left join bs_mo_tpwp c on c.org_code = a.org_code and c.mo_code = a.mo_code and c.wp_code = a.wp_code \n" +
                "left join bs_mo_prog_wp d on d.org_code = a.org_code and d.mo_code = a.mo_code and d.mo_tpwp_id = c.mo_tpwp_id \n" +
                "where b.mtrl_spcl in (1,4,5) and a.is_main = 'y' and d.wp_stat != 4 and a.org_code = :org_code \n" +
                "and a.mo_code =:mo_code and a.wp_code !=:wp_code and d.tf_code is null ";
        // Main materials of the same kinds allocated to other processes whose progress is not at
        // wp_stat 4 and not yet transferred.
        DataTable tempWpMain = masterDaoHelper.select(sql1, temp);//其他工序是否有使用此工序的主料并且未领用完成
        if(tempWpMain.isNotEmpty()) {
            //获取不满足条件的工装
            tempWpMain.forEach((tempRow)->{
                String mainCode = tempRow.getString("main_code");//取备件编号
                //查询组装工序中是否有此工装
                List<DataRowImpl> msins = wpMain.stream().filter((mainRow)-> {
                    return mainRow.getString("main_code").equals(mainCode);
                }).collect(Collectors.toList());
                if(msins.size()>0)  wpMain.remove(msins);
            });
        }
        // No main material left to check: end is set, and no shortage is reported.
        if(wpMain.isEmpty()) {
            params.setObject("end", "y");//当前其他工序已投产，且没有添加主备件
            return;
        }
        //当前工序启动后，工序调入的主料是否被其他 激活或者完成 的工序用到
        this.ckStTfMoCalResNotWpMain(params, row);

    }

    /**
     * 计算各主料的耗料数，并校验备料剩余数量
     */
    private void ckStTfMoCalResNotWpMain(DataRow params, DataRow row) {
        // Loads the order's LPN rows into bs_mn_lpns for the stock sums made by
        // ckStTfMoCalResNotWpMainySumQty.
        ckStTfMoCalResNotWpMainBml(params, row);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // dts gives, per process and main material, the good quantity t_qtys (capped at the
        // order's p_qty), scrap, dosage and the dosage total over the main's processes. It keeps
        // only mains whose other processes all have progress rows, where the query gives 4 to any
        // process with progress and also to the current one.
        DataTable dts = ckStTfMoCalResNotWpMainQ(params);
        DataTable temps = new DataTable();
        DataTable wpMain = row.getObject("wp_main", DataTable.class);
        Map<String, Object> maps = new HashMap<>();
        // maps keeps each main_code of wp_main once, holding its first row.
        wpMain.forEach(b -> {
            if (!maps.containsKey(b.getString("main_code"))) {
                maps.put(b.getString("main_code"), b);
            }
        });
        // temps keeps the dts rows whose main is in wp_main.
        if (dts.isNotEmpty()) {
            dts.forEach(b -> {
                if (maps.containsKey(b.getString("main_code"))) {
                    temps.add(b);
                }
            });
        }
        // wps collects the distinct processes in temps; more than one selects the weighted sum
        // below.
        List<String> wps = new ArrayList<>();
        if (temps.isNotEmpty()) {
            temps.forEach(b -> {
                if (b.existsAndNotEmpty("wp_code")) {
                    if (wps.isEmpty()) {
                        wps.add(b.getString("wp_code"));
                        return;
                    }
                    if (wps.contains(b.getString("wp_code"))) {
                        return;
                    }
                    wps.add(b.getString("wp_code"));
                }
            });
        }
        Map<String, Object> mapq = new HashMap<>();
        // map_deci stays true only while every dosages value has no decimal places; the comparison
        // methods then round a fractional need up.
        AtomicBoolean mapDeci = new AtomicBoolean(true);
        row.setObject("map_q", mapq);
        row.setObject("map_deci", mapDeci);
        int mesp0114 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"), "mesp0114", true);
        DataRow dsWpWuQty = row.getObject("ds_wp_wu_qty", DataRow.class);
        for (String mainMtrl : maps.keySet()) {
            BigDecimal q = BigDecimal.ZERO;
            // With more than one route the weighted sum applies. Otherwise the main code's own row
            // is used, adjusted by this report's quantities; a main code with no row keeps zero.
            List<DataRowImpl> list = temps.stream().filter(b -> b.getString("main_code").equals(mainMtrl)).collect(Collectors.toList());
            if (wps.size() > 1) {
                // Weighted case: for example t_qtys 100 and 80, dosage 1 and 2, dosages 3 → q =
                // 100×1/3 + 80×2/3 ≈ 86.67, with scrap taken off each row first when mesp0114 is
                // 2.
                for (int i = 0; i < list.size(); i++) {
                    BigDecimal tQtys = list.get(i).getNumeric("t_qtys");
                    if (2 == mesp0114) {
                        tQtys = NumberUtils.subtract(tQtys, list.get(i).getNumeric("scqty_qtys"));
                    }
                    BigDecimal dosage = list.get(i).getNumeric("dosage");
                    BigDecimal dosages = list.get(i).getNumeric("dosages");
                    if (new BigDecimal(list.get(i).getString("dosages")).scale() > 0) {
                        mapDeci.set(false);
                    }
                    q = NumberUtils.add(q, NumberUtils.divide(NumberUtils.multiply(tQtys, dosage), dosages));
                }
            } else if (!list.isEmpty()) {
                // Single route: q starts at t_qtys, and the unlinked quantities in ds_wp_wu_qty
                // are then replaced by this report's, as in ckStTfMoNotCalQty.
                BigDecimal tQtys = list.get(0).getNumeric("t_qtys");
                if (new BigDecimal(list.get(0).getString("dosages")).scale() > 0) {
                    mapDeci.set(false);
                }
                q = tQtys;
                if (2 == mesp0114) {
                    // mesp0114 2 example: t_qtys 100, scrap 5, unlinked good 20 and scrap 2,
                    // passed 25 and 3 → 100 − 5 − 18 + 25 − 3 = 99.
                    q = NumberUtils.subtract(q, list.get(0).getNumeric("scqty_qtys"));
                    q = NumberUtils.subtract(q, NumberUtils.subtract(dsWpWuQty.getNumeric("this_tqty"), dsWpWuQty.getNumeric("this_scrapqty")));
                    if (params.existsAndNotEmpty("this_tqty")) {
                        q = NumberUtils.add(q, params.getNumeric("this_tqty"));
                    }
                    if (params.existsAndNotEmpty("this_scrapqty")) {
                        q = NumberUtils.subtract(q, params.getNumeric("this_scrapqty"));
                    }
                } else {
                    // Any other mesp0114: q − unlinked good + passed good, with scrap left out.
                    q = NumberUtils.subtract(q, dsWpWuQty.getNumeric("this_tqty"));
                    if (params.existsAndNotEmpty("this_tqty")) {
                        q = NumberUtils.add(q, params.getNumeric("this_tqty"));
                    }
                }
            }
            mapq.put(mainMtrl, q);
        }
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // mn_mtrls, the order's requirement lines, is loaded for both comparison variants.
        queryStTfMoCalWpMnMtrls(params);
        // bsp0001 0 compares by material code (nn_qty of the material's lines); any other value
        // compares by main code (nn_qty_s of the main lines).
        int bs0001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        if (0 == bs0001) {
            ckStTfMoCalResNotWpMainy(params, row);
        } else {
            ckStTfMoCalResNotWpMainn(params, row);
        }
        // flag true means nothing is short; end is then set and no tips are raised.
        Boolean flag = row.getObject("flag", Boolean.class);
        if(flag){
            params.setObject("end","y");
            return;
        }
        // mesp0045 was stored in row by ckStTfMoCalRes: 1 sets continue_to_next y and 2 sets n,
        // both with end_tips y and the shortage list.
        int mesp0045 = row.getInt("mesp0045");
        if (1 == mesp0045) {
            params.setObject("material_data", row.getObject("material_data"));
            params.setObject("end_tips", "y");
            params.setObject("continue_to_next", "y");
        }
        if (2 == mesp0045) {
            params.setObject("material_data", row.getObject("material_data"));
            params.setObject("end_tips", "y");
            params.setObject("continue_to_next", "n");
        }
    }

    private void queryStTfMoCalWpMnMtrls(DataRow params) {
        // Reads every requirement line of the order (mn_code equals the order code), without a
        // source-type filter.
        String sql = "select seq, mn_src_type, mtrl_code, dosage,\n" +
                "nn_qty, tn_qty, nn_qty_s, tn_qty_s, is_main, main_code\n" +
                "from bs_mn_mtrl where org_code =:org_code and mn_code =:mn_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        params.getObject("row", DataRow.class).setObject("mn_mtrls",dts);
    }

    private void ckStTfMoCalResNotWpMainBml(DataRow params, DataRow row) {
        // Same LPN query as upStTfMoBsMnLpn, stored under the same key.
        String sql = "select org_code,mn_code,mtrl_code,is_main,main_code,\n" +
                "lpn_mp_stat,lpn_init_qty,bk_qty,overbk_qty from bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and mn_src_type = 2";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("bs_mn_lpns",dts);
    }

    private DataTable ckStTfMoCalResNotWpMainQ(DataRow params) {
        String sql = "with temp_mtrlloc as (\n" +
                "  select x1.wp_code,x1.main_code,case when x1.dosage=0 then 1 else x1.dosage end dosage, \n" +
                "  case when x2.t_qtys is null then 0 when x2.t_qtys>x3.p_qty then x3.p_qty else x2.t_qtys end t_qtys,\n" +
                "  case when x2.scqty_qtys is null then 0 else x2.scqty_qtys end scqty_qtys,\n" +
                "    case when x2.wp_code is null then 1 else 4 end wp_stat,x3.p_qty \n" +
                "  from ( select a.wp_code,a.main_code,max(a.dosage) dosage \n" +
                "      from bs_mo_mtrlloc a where a.org_code=:org_code and a.mo_code=:mo_code and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.main_code=x.mtrl_code and x.mtrl_spcl in (1,4,5))  group by wp_code,main_code ) x1\n" +
                "    left join (  select c.wp_code,max(case when b.wp_stat=4 then 4 else 1 end ) wp_stat, sum(case when b.wp_tqty is null then 0 else b.wp_tqty end) t_qtys,\n" +
                "    sum(case when b.wp_scqty is null then 0 else b.wp_scqty end) scqty_qtys \n" +
                "      from bs_mo_prog_wp b  inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id  where b.org_code=:org_code and b.mo_code=:mo_code group by c.wp_code ) x2 on x1.wp_code=x2.wp_code\n" +
                "    inner join bs_mo x3 on 1=1 and x3.org_code=:org_code and x3.mo_code=:mo_code)\n" +
                "select a.* from (select p_qty,wp_code,t_qtys,scqty_qtys,main_code,dosage,sum(dosage) over(partition by main_code) dosages,count(1) over(partition by main_code) main_cn, \n" +
                "    min(case when wp_code=:wp_code then 4 else wp_stat end) over(partition by main_code) other_wpstat \n" +
                "    from temp_mtrlloc) a where a.other_wpstat=4";
        // x1 takes each process's largest dosage per main (0 read as 1); x2 sums good and scrap
        // per process; the window functions add dosages and main_cn per main, and other_wpstat
        // treats the current process as 4.
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        return masterDaoHelper.select(sql, temp);
    }

    /**
     * 按主料编码汇总备料剩余数量并与耗料数比较
     */
    private void ckStTfMoCalResNotWpMainn(DataRow params, DataRow row) {
        Map<String, Object> mapQ = row.getObject("map_q", Map.class);
        AtomicBoolean flag = new AtomicBoolean(true);
        DataTable wpMain = row.getObject("wp_main", DataTable.class);
        DataTable materialData = new DataTable();
        DataTable mnMtrls = row.getObject("mn_mtrls", DataTable.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        BigDecimal pQty = moHd.getNumeric("p_qty");
        // Main-code variant: one need per wp_main row, compared with stock summed by LPN
        // main_code.
        for (int i = 0; i < wpMain.size(); i++) {
            BigDecimal nnQty = BigDecimal.ZERO;
            DataRowImpl material = new DataRowImpl();
            DataRow mainTemp = wpMain.get(i);
            String mtrlCode = mainTemp.getString("main_code");
            // Every main in wp_main must have a requirement line whose mtrl_code equals it,
            // otherwise wms.msg.0412 names it and the order.
            if (mnMtrls.isEmpty()) {
                String errorMessage = messageHelper.getAsFormat("wms.msg.0412", new Object[]{mtrlCode, params.getString("mo_code")});
                throw new BusinessException(errorMessage);
            }
            List<DataRowImpl> mtrls = mnMtrls.stream().filter(b -> mtrlCode.equals(b.getString("mtrl_code"))).collect(Collectors.toList());
            if (mtrls.isEmpty()) {
                String errorMessage = messageHelper.getAsFormat("wms.msg.0412", new Object[]{mtrlCode, params.getString("mo_code")});
                throw new BusinessException(errorMessage);
            }
            // nnQty sums nn_qty_s over the matching lines that are main lines (is_main y).
            for (DataRowImpl mtrl : mtrls) {
                if (mtrl.existsAndNotEmpty("is_main") && "y".equals(mtrl.getString("is_main"))) {
                    nnQty = NumberUtils.add(nnQty, mtrl.getNumeric("nn_qty_s"));
                }
            }
            BigDecimal q = BigDecimal.ZERO;
            if (mapQ.containsKey(mtrlCode)) {
                q = (BigDecimal) mapQ.get(mtrlCode);
            }
            // Need nq = nnQty × q / p_qty, the requirement scaled by the consumed share; for
            // example nn_qty_s 200, q 50, p_qty 100 → 100.
            BigDecimal nq = NumberUtils.divide(NumberUtils.multiply(nnQty, q), pQty);
            if (!NumberUtils.equal(nq, BigDecimal.ZERO)) {
                AtomicBoolean mapDeci = row.getObject("map_deci", AtomicBoolean.class);
                // When all dosages are whole and p_qty, nnQty and nq each have a scale above 0,
                // the need is rounded up; for example 2.3 → 3.
                if (mapDeci.get() && pQty.scale() > 0 && nnQty.scale() > 0 && nq.scale() > 0) {
                    nq = nq.setScale(0, RoundingMode.UP);
                }
                DataRow dataRow = ckStTfMoCalResNotWpMainySumQty(params, mtrlCode, "y");
                BigDecimal mq = BigDecimal.ZERO;
                // No LPN stock at all: the whole need is short and available is 0.
                if (null == dataRow) {
                    flag.set(false);
                    material.setObject("main_code", mtrlCode);
                    material.setObject("bs_tran_qty_a", nq);
                    material.setObject("bs_tran_qty_b", 0);
                    material.setObject("bs_tran_qty_c", nq);
                    material.setObject("global_id", uuidHelper.next());
                    materialData.add(material);
                    row.setObject("flag", flag.get());
                    row.setObject("material_data", materialData);
                } else {
                    mq = dataRow.getNumeric("qty");
                    // Short when stock is below need: bs_tran_qty_a is the need, b the stock, c
                    // the gap; for example 100, 70, 30.
                    if (NumberUtils.less(mq, nq)) {
                        flag.set(false);
                        material.setObject("main_code", mtrlCode);
                        material.setObject("bs_tran_qty_a", nq);
                        material.setObject("bs_tran_qty_b", mq);
                        material.setObject("bs_tran_qty_c", NumberUtils.subtract(nq, mq));
                        material.setObject("global_id", uuidHelper.next());
                        materialData.add(material);
                    }
                }
            }
        }
        // Written once more after the loop, so flag and material_data are set even when no main
        // had a need.
        row.setObject("flag", flag.get());
        row.setObject("material_data", materialData);
    }

    /**
     * 按物料编码汇总备料剩余数量并与耗料数比较
     */
    private void ckStTfMoCalResNotWpMainy(DataRow params, DataRow row) {
        Map<String, Object> mapQ = row.getObject("map_q", Map.class);
        AtomicBoolean flag = new AtomicBoolean(true);
        DataTable wpMain = row.getObject("wp_main", DataTable.class);
        DataTable materialData = new DataTable();
        DataTable mnMtrls = row.getObject("mn_mtrls", DataTable.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        BigDecimal pQty = moHd.getNumeric("p_qty");
        for (int i = 0; i < wpMain.size(); i++) {
            BigDecimal nnQty = BigDecimal.ZERO;
            DataRowImpl material = new DataRowImpl();
            DataRow mainTemp = wpMain.get(i);
            // Material-code variant: wp_main's mtrl_code is matched against the requirement lines'
            // mtrl_code.
            String mtrlCode = mainTemp.getString("mtrl_code");
            if (mnMtrls.isEmpty()) {
                String errorMessage = messageHelper.getAsFormat("wms.msg.0412", new Object[]{mtrlCode, params.getString("mo_code")});
                throw new BusinessException(errorMessage);
            }
            List<DataRowImpl> mtrls = mnMtrls.stream().filter(b -> mtrlCode.equals(b.getString("mtrl_code"))).collect(Collectors.toList());
            if (mtrls.isEmpty()) {
                String errorMessage = messageHelper.getAsFormat("wms.msg.0412", new Object[]{mtrlCode, params.getString("mo_code")});
                throw new BusinessException(errorMessage);
            }
            // mainCode joins the main codes of all matching lines with commas; that joined text is
            // the key looked up in map_q and is reported as main_code.
            String mainCode = "";
            for (DataRowImpl mtrl : mtrls) {
                mainCode += mtrl.getString("main_code") + ",";
                // nn_qty is summed over every matching line, main or not.
                nnQty = NumberUtils.add(nnQty, mtrl.getNumeric("nn_qty"));
            }
            mainCode = mainCode.substring(0, mainCode.length() - 1);
            BigDecimal q = BigDecimal.ZERO;
            if (mapQ.containsKey(mainCode)) {
                q = (BigDecimal) mapQ.get(mainCode);
            }
            BigDecimal nq = NumberUtils.divide(NumberUtils.multiply(nnQty, q), pQty);
            if (!NumberUtils.equal(nq, BigDecimal.ZERO)) {
                AtomicBoolean mapDeci = row.getObject("map_deci", AtomicBoolean.class);
                if (mapDeci.get() && pQty.scale() > 0 && nnQty.scale() > 0 && nq.scale() > 0) {
                    nq = nq.setScale(0, RoundingMode.UP);
                }
                // Stock here is summed over LPNs with this mtrl_code (isMain n).
                DataRow dataRow = ckStTfMoCalResNotWpMainySumQty(params, mtrlCode, "n");
                BigDecimal mq = BigDecimal.ZERO;
                if (null == dataRow) {
                    flag.set(false);
                    material.setObject("mtrl_code", mtrlCode);
                    material.setObject("main_code", mainCode);
                    material.setObject("bs_tran_qty_a", nq);
                    material.setObject("bs_tran_qty_b", 0);
                    material.setObject("bs_tran_qty_c", nq);
                    material.setObject("global_id", uuidHelper.next());
                    materialData.add(material);
                    row.setObject("flag", flag.get());
                    row.setObject("material_data", materialData);
                } else {
                    mq = dataRow.getNumeric("qty");
                    if (NumberUtils.less(mq, nq)) {
                        flag.set(false);
                        material.setObject("mtrl_code", mtrlCode);
                        material.setObject("main_code", mainCode);
                        material.setObject("bs_tran_qty_a", nq);
                        material.setObject("bs_tran_qty_b", mq);
                        material.setObject("bs_tran_qty_c", NumberUtils.subtract(nq, mq));
                        material.setObject("global_id", uuidHelper.next());
                        materialData.add(material);
                    }
                }
            }
        }
        row.setObject("flag", flag.get());
        row.setObject("material_data", materialData);
    }

    private DataRow ckStTfMoCalResNotWpMainySumQty(DataRow params, String mtrlCode, String isMain) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable bsMnLpns = row.getObject("bs_mn_lpns", DataTable.class);
        // null is returned both when the order has no LPNs and when none matches; callers treat it
        // as available 0.
        if (bsMnLpns.isEmpty()) {
            return null;
        }
        List<DataRowImpl> mtrls = null;
        if ("y".equals(isMain)) {
            mtrls = bsMnLpns.stream().filter(b -> mtrlCode.equals(b.getString("main_code"))).collect(Collectors.toList());
        } else {
            mtrls = bsMnLpns.stream().filter(b -> mtrlCode.equals(b.getString("mtrl_code"))).collect(Collectors.toList());
        }
        if (mtrls.isEmpty()) {
            return null;
        }
        BigDecimal qty = BigDecimal.ZERO;
        DataRow temp = new DataRowImpl();
        temp.setString("mtrl_code", mtrlCode);
        for (int i = 0; i < mtrls.size(); i++) {
            DataRowImpl dataRow = mtrls.get(i);
            // Each LPN adds lpn_init_qty − (bk_qty + overbk_qty); for example 100 − (20 + 5) = 75,
            // summed over all matching LPNs.
            BigDecimal subtract = NumberUtils.subtract(dataRow.getNumeric("lpn_init_qty"), NumberUtils.add(dataRow.getNumeric("bk_qty"), dataRow.getNumeric("overbk_qty")));
            qty = NumberUtils.add(qty, subtract);
        }
        temp.setObject("qty", qty);
        return temp;
    }

    /**
     * 同工序在其他工作单元存在未完工的生产进度时校验耗料
     */
    private void ckStTfMoCalResNotProgWp(DataRow params, DataRow row) {
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        // Progress rows of the same process on other units that are not yet transferred.
        String sql = "select a.global_id,a.wp_stat,a.seq\n" +
                "from bs_mo_prog_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
                "where a.org_code = :org_code  and a.mo_code =:mo_code and a.wu_code <> :wu_code and b.wp_code = :wp_code and a.tf_code is null ";
        DataTable dts = masterDaoHelper.select(sql, temp);
        // The unit-level check runs only while one of those rows is not at wp_stat 4; otherwise
        // the order-level check in the caller continues.
        List<DataRowImpl> wps = dts.stream().filter(b -> b.getInt("wp_stat") != 4).collect(Collectors.toList());
        if (wps.size() == 0) {
            return;
        }
        ckStTfMoCalResNotProgWpn(params, row);
        // mq_flag true means no shortage or nothing to check: end stops the caller.
        Boolean mqFlag = row.getObject("mq_flag", Boolean.class);
        if(mqFlag){
            params.setObject("end","y");
            return;
        }
        int mesp0045 = row.getInt("mesp0045");
        if (1 == mesp0045) {
            params.setObject("material_data", row.getObject("material_data"));
            params.setObject("end_tips", "y");
            params.setObject("continue_to_next", "y");
        }
        if (2 == mesp0045) {
            params.setObject("material_data", row.getObject("material_data"));
            params.setObject("end_tips", "y");
            params.setObject("continue_to_next", "n");
        }
        // end is set in every case past the early return, so the caller stops after this
        // unit-level check whether or not tips were raised.
        params.setObject("end","y");
    }

    /**
     * 未生产工序转阶时，按主物料计算需转移物料的缺料信息
     * @param params
     * @param row
     */
    private void ckStTfMoCalResNotProgWpn(DataRow params, DataRow row) {
        // nqs: main-material allocations (mtrl_spcl 1, 4, 5, is_main y) of this process with their
        // dosage, limited through the progress join to the passed unit.
        String sql = "select a.main_code ,dosage from bs_mo_mtrlloc a\n" +
            "left join bs_mtrl d on a.org_code = d.org_code and a.mtrl_code = d.mtrl_code \n" +
            "left join bs_mo_tpwp b on b.org_code = a.org_code and a.mo_code = b.mo_code and a.wp_code = b.wp_code \n" +
            "left join bs_mo_prog_wp c on a.org_code = c.org_code and a.mo_code = c.mo_code \n" +
            "and b.mo_tpwp_id = c.mo_tpwp_id \n" +
            "where d.mtrl_spcl in (1,4,5) and a.org_code = :org_code  and a.is_main ='y'\n" +
            "and a.mo_code = :mo_code and a.wp_code = :wp_code and c.wu_code =:wu_code";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));
        temp.setObject("wp_code",params.getObject("wp_code"));
        temp.setObject("wu_code",params.getObject("wu_code"));
        DataTable nqs = masterDaoHelper.select(sql, temp);

        //去掉没有生产过的工序需要转换的主物料
        String sql2 =  "select a.main_code  from bs_mo_mtrlloc a\n" +
            "left join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.main_code  \n" +
            "left join bs_mo_tpwp c on c.org_code = a.org_code and c.mo_code = a.mo_code and c.wp_code = a.wp_code \n" +
            "left join bs_mo_prog_wp d on d.org_code = a.org_code and d.mo_code = a.mo_code and d.mo_tpwp_id = c.mo_tpwp_id \n" +
            "where b.mtrl_spcl in (1,4,5) and a.is_main = 'y' and d.wp_stat != 4 and a.org_code = :org_code \n" +
            "and a.mo_code =:mo_code and a.wp_code !=:wp_code and d.tf_code is null ";
        // Main materials of other processes not yet at wp_stat 4 and not yet transferred.
        DataTable tempWpMain = masterDaoHelper.select(sql2,temp);
        if(tempWpMain.isNotEmpty()){
            tempWpMain.forEach(b->{
                String mainCode = b.getString("main_code");
                List<DataRowImpl> msins = nqs.stream().filter(k->k.getString("main_code").equals(mainCode)).collect(Collectors.toList());
                if(msins.size() > 0)
                    nqs.remove(msins);
            });
        }

        // Nothing left to check: mq_flag true.
        if(nqs.isEmpty()){
            row.setObject("mq_flag",true);
            return;
        }
        // Stock per main code for this unit: lpn_init_qty − bk_qty − overbk_qty summed over the
        // order's LPNs of kinds 1, 4, 5.
        String sql1 = "select bs_mn_lpn.main_code ,sum(lpn_init_qty-bk_qty-overbk_qty) qty  from bs_mn_lpn \n" +
            "left join bs_mtrl on bs_mn_lpn.org_code = bs_mtrl.org_code \n" +
            "and bs_mn_lpn.mtrl_code = bs_mtrl.mtrl_code \n" +
            "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5) and bs_mn_lpn.org_code =:org_code and mn_code =:mn_code and bs_mn_lpn.wu_code =:wu_code  \n" +
            "group by bs_mn_lpn.main_code";
        temp.clear();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mn_code",params.getObject("mo_code"));
        temp.setObject("wu_code",params.getObject("wu_code"));
        DataTable mqs = masterDaoHelper.select(sql1, temp);
        AtomicBoolean flag = new AtomicBoolean(true);
        DataTable materialData = new DataTable();
        if(nqs.isNotEmpty()){
             List<DataRowImpl> list = nqs.stream().distinct().collect(Collectors.toList());
             list.forEach(b->{
                 DataRowImpl material = new DataRowImpl();
                 String mtrlCode = b.getString("main_code");
                 BigDecimal dosage = b.getNumeric("dosage");
                 // Need = q × dosage; for example q 40, dosage 2 → 80. A zero need is skipped.
                 BigDecimal nq = NumberUtils.multiply(row.getNumeric("q"),dosage);
                 if(NumberUtils.equal(nq,BigDecimal.ZERO)){
                     return;
                 }
                 List<DataRowImpl> temps = mqs.stream().filter(k->mtrlCode.equals(k.getString("main_code"))).collect(Collectors.toList());
                 // No stock row for the main: short by the full need.
                 if(temps.size() == 0){
                     flag.set(false);
                     material.setObject("main_code", mtrlCode);
                     material.setObject("bs_tran_qty_a", nq);   //需求数量
                     material.setObject("bs_tran_qty_b", 0);    //可用数量
                     material.setObject("bs_tran_qty_c", nq);
                     material.setObject("global_id", uuidHelper.next());
                     materialData.add(material);
                     return;
                 }
                 BigDecimal mq = temps.get(0).getNumeric("qty");
                 if(NumberUtils.less(mq,nq)){
                     flag.set(false);
                     material.setObject("main_code", mtrlCode);
                     material.setObject("bs_tran_qty_a", nq);
                     material.setObject("bs_tran_qty_b", mq);
                     material.setObject("bs_tran_qty_c", NumberUtils.subtract(nq,mq));
                     material.setObject("global_id", uuidHelper.next());
                     materialData.add(material);
                 }
             });
        }
        row.setObject("mq_flag",flag.get());
        row.setObject("material_data",materialData);
    }

    /**
     * 未生产工序转阶时，按物料编码计算需转移物料的缺料信息
     * @param params
     * @param row
     */
    private void ckStTfMoCalResNotProgWpy(DataRow params, DataRow row) {
        String sql = "select a.mtrl_code,dosage from bs_mo_mtrlloc a\n" +
            "left join bs_mtrl d on a.org_code = d.org_code and a.mtrl_code = d.mtrl_code \n" +
            "left join bs_mo_tpwp b on b.org_code = a.org_code and a.mo_code = b.mo_code and a.wp_code = b.wp_code \n" +
            "left join bs_mo_prog_wp c on a.org_code = c.org_code and a.mo_code = c.mo_code \n" +
            "and b.mo_tpwp_id = c.mo_tpwp_id \n" +
            "where d.mtrl_spcl in (1,4,5) and a.org_code = :org_code \n" +
            "and a.mo_code = :mo_code and a.wp_code = :wp_code and c.wu_code =:wu_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));
        temp.setObject("wp_code",params.getObject("wp_code"));
        temp.setObject("wu_code",params.getObject("wu_code"));
        DataTable nqs = masterDaoHelper.select(sql, temp);
        String sql1 = "select bs_mn_lpn.mtrl_code ,sum(lpn_init_qty-bk_qty-overbk_qty) qty  from bs_mn_lpn \n" +
            "left join bs_mtrl on bs_mn_lpn.org_code = bs_mtrl.org_code \n" +
            "and bs_mn_lpn.mtrl_code = bs_mtrl.mtrl_code \n" +
            "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5)\n" +
            "and bs_mn_lpn.org_code =:org_code and mn_code =:mn_code and bs_mn_lpn.wu_code =:wu_code \n" +
            "group by bs_mn_lpn.mtrl_code ";
        temp.clear();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mn_code",params.getObject("mo_code"));
        temp.setObject("wu_code",params.getObject("wu_code"));
        DataTable mqs = masterDaoHelper.select(sql1, temp);
        AtomicBoolean flag = new AtomicBoolean(true);
        DataTable materialData = new DataTable();
        if(nqs.isNotEmpty()){
            List<DataRowImpl> list = nqs.stream().distinct().collect(Collectors.toList());
            list.forEach(b->{
                DataRowImpl material = new DataRowImpl();
                String mtrlCode = b.getString("mtrl_code");
                BigDecimal dosage = b.getNumeric("dosage");
                BigDecimal nq = NumberUtils.multiply(row.getNumeric("q"),dosage);
                if(NumberUtils.equal(nq,BigDecimal.ZERO)){
                    return;
                }
                List<DataRowImpl> temps = mqs.stream().filter(k->mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
                if(temps.size() == 0){
                    flag.set(false);
                    material.setObject("main_code", mtrlCode);
                    material.setObject("bs_tran_qty_a", nq);   //需求数量
                    material.setObject("bs_tran_qty_b", 0);    //可用数量
                    material.setObject("bs_tran_qty_c", nq);
                    material.setObject("global_id", uuidHelper.next());
                    materialData.add(material);
                    return;
                }
                BigDecimal mq = temps.get(0).getNumeric("qty");
                if(NumberUtils.less(mq,nq)){
                    flag.set(false);
                    material.setObject("main_code", mtrlCode);
                    material.setObject("bs_tran_qty_a", nq);
                    material.setObject("bs_tran_qty_b", mq);
                    material.setObject("bs_tran_qty_c", NumberUtils.subtract(nq,mq));
                    material.setObject("global_id", uuidHelper.next());
                    materialData.add(material);
                }
            });
        }
        row.setObject("mq_flag",flag.get());
        row.setObject("material_data",materialData);
    }

    /**
     * 工序转移-> 工序转阶判断物料是否需要转移
     * @param params
     * @param row
     */
    private void ckStTfMoCalRes(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // mesp0045 0 turns the check off and sets end, which in checkSmartTranTf also skips
        // ckStTfMoCalResNot.
        int mesp0045 =  bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0045", true);
        if(0 == mesp0045){
            //不做处理
            params.setObject("end","y");
            return;
        }
        // tf_mo_stat 2 returns without setting end; ckStTfMoCalResNot then runs and returns on the
        // same test.
        if(2 == params.getInt("tf_mo_stat")){
            return;
        }
        // Kept in row for ckStTfMoCalResThr and the per-process checks, which decide
        // continue_to_next from it.
        row.setInt("mesp0045", mesp0045);
        //计算工单用料量及转移批量，剩余用料量与批量比较
        if(1 == moHd.getInt("cal_res_type")){
            //判断批量和用料数量 如果满足生成直接放过 不满足进入判断
            ckStTfMoCalResCr(params, row);
            // Whole-order orders: flag_mpqtys_tns true means stock covers the need, and end skips
            // the rest. A shortage falls through to ckStTfMoCalResThr to raise tips. Per-process
            // orders are left to ckStTfMoCalResNot.
            Boolean flag = row.getObject("flag_mpqtys_tns",Boolean.class);
            if(flag){
                params.setObject("end","y");
                return;
            }
            ckStTfMoCalResThr(params, row);
        }
    }

    /**
     * 判断要转阶的工单是否满足转阶条件逻辑3
     * @param params
     * @param row
     */
    private void ckStTfMoCalResThr(DataRow params, DataRow row) {
        // An end_tips already in params, such as the n that sdMoTfWuWps allows through, is removed
        // and no tips are raised this time.
        if(params.exists("end_tips")){
            params.remove("end_tips");
            return;
        }
        // mesp0045 1 sets continue_to_next y and 2 sets n; both pass the shortage list as
        // material_data.
        int mesp0045 = row.getInt("mesp0045");
        if(1 == mesp0045){
            params.setObject("material_data", row.getObject("material_data"));
            params.setObject("end_tips", "y");
            params.setObject("continue_to_next", "y");
        }
        if(2 == mesp0045){
            params.setObject("material_data", row.getObject("material_data"));
            params.setObject("end_tips", "y");
            params.setObject("continue_to_next", "n");
        }
    }

    /**
     * 判断要转阶的工单是否满足转阶条件逻辑2
     * step1. 获取累计完工数
     * step2. 计算齐套比例  cr= 累计完工数 / 批量
     * step3. cr >= 1 时 cr 取 1，按参数 bsp0001 走接拍串阶或拍串阶的判断
     * step4. cr < 1 时走拍串阶的判断
     * @param params
     * @param row         工序转移的参数
     */
    private void ckStTfMoCalResCr(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // q and p_qty come from ckStTfMoIsCalQty; cr = q / p_qty, for example 120 / 100 = 1.2,
        // capped to 1 below.
        BigDecimal q = row.getNumeric("q");//累计完工
        BigDecimal pQty = row.getNumeric("p_qty");//工单批量
        BigDecimal cr = NumberUtils.divide(q, pQty); //齐套比列
        if (NumberUtils.greaterEqual(cr, BigDecimal.ONE)) {
            cr = BigDecimal.ONE;
            row.setNumeric("cr", cr);
            // bsp0001 0 with cr at 1 uses the batch check ckStTfMoCalResCrY; every other case uses
            // the proportional check ckStTfMoCalResCrN, and cr is stored only on the capped path.
            int bs0001 =   bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);//0是接拍串阶
            if(0 == bs0001){
                ckStTfMoCalResCrY(params, row);
            }else{
                ckStTfMoCalResCrN(params, row);
            }
        } else {
            ckStTfMoCalResCrN(params, row);
        }
    }

    /**
     * 接拍串阶
     * @param params
     * @param row
     */
    private void ckStTfMoCalResCrY(DataRow params, DataRow row){
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        // Stock per material of kinds 1, 4, 5 on the order's LPNs issued from 180 days ago to
        // tomorrow: lpn_init_qty − bk_qty, with overbk_qty not subtracted.
        String sql = "select bs_mn_lpn.mtrl_code ,sum(lpn_init_qty-bk_qty) qty  from bs_mn_lpn \n" +
                "left join bs_mtrl on bs_mn_lpn.org_code = bs_mtrl.org_code \n" +
                "and bs_mn_lpn.mtrl_code = bs_mtrl.mtrl_code \n" +
                "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5)\n" +
                "and bs_mn_lpn.org_code =:org_code and mn_code =:mn_code\n" +
                " and bs_mn_lpn.mn_out_date between :mn_out_date1 and :mn_out_date2  group by bs_mn_lpn.mtrl_code ";
        temp.setObject("mn_code",params.getObject("mo_code"));
        temp.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
        temp.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        DataTable dts = masterDaoHelper.select(sql,temp);
        // Requirement per material and main code: nn_qty summed, with no date limit.
        String sql1 = "select bs_mn_mtrl.main_code,bs_mn_mtrl.mtrl_code ,sum(nn_qty) qty  from bs_mn_mtrl \n" +
            "left join bs_mtrl on bs_mn_mtrl.org_code = bs_mtrl.org_code \n" +
            "and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
            "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5)\n" +
            "and bs_mn_mtrl.org_code =:org_code and mn_code =:mn_code group by bs_mn_mtrl.mtrl_code,bs_mn_mtrl.main_code";
        DataTable mtrlDts = masterDaoHelper.select(sql1,temp);
        // Starts true and turns false on the first shortage.
        row.setObject("flag_mpqtys_tns",true);//齐套比列>1 能/不能转本阶
        DataTable materialData = new DataTable();
        List<String> listMtrlCamp=new ArrayList<String>();

        mtrlDts.forEach(b->{
            DataRowImpl material = new DataRowImpl();
            String mtrlCode = b.getString("mtrl_code");
            String mainCode = b.getString("main_code");
            BigDecimal tns = b.getNumeric("qty");//单机台用量
            // A zero requirement is skipped.
            if(NumberUtils.equal(tns,BigDecimal.ZERO))
                return;
            List<DataRowImpl> temps = dts.stream().filter(k->mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());

            // No stock for the material: short by the full requirement.
            if(temps.size() == 0){
                row.setObject("flag_mpqtys_tns",false);
                material.setObject("mtrl_code", mtrlCode);
                material.setObject("main_code", mainCode);
                material.setObject("bs_tran_qty_a", tns);   //需求数量
                material.setObject("bs_tran_qty_b", 0);      //可用数量
                material.setObject("bs_tran_qty_c", tns);
                material.setObject("global_id", uuidHelper.next());
                materialData.add(material);
                return;
            }
            // A material's stock counts only against its first requirement row; later rows of the
            // same material under another main compare against 0. Example: stock 100, rows of 60
            // and 50 → the first passes, the second is short by 50.
            BigDecimal mpQtys = BigDecimal.ZERO;
            if(!listMtrlCamp.contains(b.getString("mtrl_code")))
            {
                listMtrlCamp.add(b.getString("mtrl_code"));
                mpQtys = temps.get(0).getNumeric("qty");//批号总量
            }
            if(NumberUtils.less(mpQtys,tns)){
                row.setObject("flag_mpqtys_tns",false);
                material.setObject("mtrl_code", mtrlCode);
                material.setObject("main_code", mainCode);
                material.setObject("bs_tran_qty_a", tns);
                material.setObject("bs_tran_qty_b", mpQtys);
                material.setObject("bs_tran_qty_c", NumberUtils.subtract(tns,mpQtys));
                material.setObject("global_id", uuidHelper.next());
                materialData.add(material);
            }
        });
        row.setObject("material_data",materialData);

        // 按物料编码合并缺料信息
        if(materialData.isNotEmpty()){
            // Merges shortages by material: the first row of each mtrl_code gets its main codes
            // joined and the a, b and c amounts summed; later rows of the same material are
            // skipped through temps.
            List<String> temps = new ArrayList<>();
            DataTable materialDatas = new DataTable();
            materialData.forEach(b->{
               String mtrlCode = b.getString("mtrl_code");
               List<DataRowImpl> list = materialData.stream().filter(k->k.getString("mtrl_code").equals(mtrlCode)).collect(Collectors.toList());
                DataRowImpl tempM = new DataRowImpl();
                tempM.setObject("mtrl_code",mtrlCode);
                String mains = "";
                BigDecimal qtyA = BigDecimal.ZERO;
                BigDecimal qtyB = BigDecimal.ZERO;
                BigDecimal qtyC = BigDecimal.ZERO;
               for (DataRowImpl dataRow : list) {
                   String mainCode = dataRow.getString("main_code");
                  mains+=mainCode+",";
                  qtyA = NumberUtils.add(qtyA,dataRow.getNumeric("bs_tran_qty_a"));
                  qtyB = NumberUtils.add(qtyB,dataRow.getNumeric("bs_tran_qty_b"));
                  qtyC = NumberUtils.add(qtyC,dataRow.getNumeric("bs_tran_qty_c"));
               }
               mains = mains.substring(0,mains.length()-1);
               tempM.setObject("main_code",mains);
                tempM.setObject("bs_tran_qty_a",qtyA);
                tempM.setObject("bs_tran_qty_b",qtyB);
                tempM.setObject("bs_tran_qty_c",qtyC);
                tempM.setObject("global_id", uuidHelper.next());
                if(!temps.contains(mtrlCode)){
                    temps.add(mtrlCode);
                    materialDatas.add(tempM);
                }
            });
            row.setObject("material_data",materialDatas);
        }


    }

    /**
     * 拍串阶
     * step1. 查询工单用料情况，循环检查每一项物料是否有对应的批号物料
     * step2. 查询每项物料是否满足批量需求,生成物料信息
     * @param params
     * @param row         工序转移的参数
     */
    private void ckStTfMoCalResCrN(DataRow params, DataRow row) {
        /** 可领用量 */
        DataTable mpqtyTable = this.getMtrlMpQty(params.getString("org_code"), params.getString("mo_code"));
        /** 物料需求量 */
        DataTable bsMnMtrlNnQtyTable = this.getBsMnMtrlNnQty(params.getString("org_code"), params.getString("mo_code"));
        // mergerMainCode groups requirement lines into sets of main codes that share materials,
        // giving summed nn_qtys and joined main_codes per set.
        DataTable mainCodesNnQtysTable = this.mergerMainCode(new ArrayList(bsMnMtrlNnQtyTable.getRows()));
        row.setObject("flag_mpqtys_tns", true);
        DataTable materialData = new DataTable();
        List<DataRow> rows = (List<DataRow>) (List) mainCodesNnQtysTable.getRows();
        for (DataRow row1:rows){
            List<BigDecimal> mpqtysList = new ArrayList<>();
            DataRowImpl material = new DataRowImpl();
            BigDecimal nnQtys = row1.getNumeric("nn_qtys");
            String mainCodes = row1.getString("main_codes");
            String mtrlCodes = row1.getString("mtrl_codes");
            String[] mainCodeArr = StringUtils.split(mainCodes,",");
            StringUtils.split(mtrlCodes,",");
            // One stock figure is added per entry of mainCodeArr: the summed mpqty of LPNs with
            // that main_code, or 0 when there are none.
            for (String mainCode: mainCodeArr){
                //如果可领用量为空时，设置可领用量为0
                if(mpqtyTable.isEmpty()){
                    mpqtysList.add(BigDecimal.ZERO);
                }else{
                    List<DataRowImpl> list = mpqtyTable.stream().filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
                            .collect(Collectors.toList());
                    //如果可领用量中不存在需求单所需的主物料时
                    if(list.isEmpty()){
                        mpqtysList.add(BigDecimal.ZERO);
                    }else{
                        //筛选出当前主物料的可领用量
                        BigDecimal currentMainCodeMpQty = mpqtyTable.stream().filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
                                .map(x -> null==x.getNumeric("mpqty")?BigDecimal.ZERO:x.getNumeric("mpqty"))
                                .reduce((x,y) -> NumberUtils.add(x,y))
                                .get();
                        mpqtysList.add(currentMainCodeMpQty);
                    }
                }
            }
            BigDecimal mpQtys = mpqtysList.stream().reduce(BigDecimal.ZERO, (x,y) -> NumberUtils.add(x,y));
            BigDecimal tns = null;
            // With cr at 1 the full requirement is needed; otherwise need = nn_qtys × q / p_qty,
            // for example 300 × 40 / 100 = 120.
            if(row.existsAndNotEmpty("cr") && NumberUtils.equal(row.getNumeric("cr"), BigDecimal.ONE)){
                tns = nnQtys;
            }else{
                tns = NumberUtils.divide(NumberUtils.multiply(nnQtys, row.getNumeric("q")),row.getNumeric("p_qty"));
            }
            // Duplicate main codes are dropped before the array goes into material_data; their
            // order after the HashSet is not fixed.
            if (mainCodeArr.length>0){
                Set<String> set = new HashSet<>(Arrays.asList(mainCodeArr));
                mainCodeArr =set.toArray(new String[0]);
            }
            if(NumberUtils.less(mpQtys,tns)){
                row.setObject("flag_mpqtys_tns",false);
                material.setObject("main_code", mainCodeArr);
                material.setObject("bs_tran_qty_a", tns);
                material.setObject("bs_tran_qty_b", mpQtys);
                material.setObject("bs_tran_qty_c", NumberUtils.subtract(tns,mpQtys));
                material.setObject("global_id", uuidHelper.next());
                materialData.add(material);
            }
        }
        row.setObject("material_data",materialData);
    }

    //获取工序的可领用量
    private DataTable getMtrlMpQty(String orgCode, String moCode){
        // mpqty per LPN is lpn_init_qty − bk_qty, limited to kinds 1, 4, 5 and to LPNs issued from
        // 180 days ago to tomorrow.
        String sql = "select a.mtrl_code , \n" +
                " a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl, \n" +
                " (a.lpn_init_qty -a.bk_qty) mpqty \n" +
                " from bs_mn_lpn a \n" +
                " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
                " where a.org_code =:org_code \n" +
                " and a.mn_code =:mo_code \n" +
                " and b.mtrl_spcl in (1,4,5) \n" +
                " and a.mn_out_date between :mn_out_date1 and :mn_out_date2";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
        p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        return masterDaoHelper.select(sql, p);
    }

    private DataTable mergerMainCode(List<DataRow> bsMnMtrlRowList) {
        // 先按主件物料分组，再把含有相同 mtrl_code 的分组合并到一起
        Map<String, List<DataRow>> mainCodeGroup = bsMnMtrlRowList.stream()
                .collect(Collectors.groupingBy(x -> x.getString("main_code")));
        List<List<DataRow>> mergerList = new ArrayList<>();
        Iterator<Map.Entry<String, List<DataRow>>> iterator = mainCodeGroup.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DataRow>> entry = iterator.next();
            List<DataRow> mtrlCodeRowList = entry.getValue();
            Set<String> currentMainCodeMtrlCodeSet = mtrlCodeRowList.stream()
                    .map(x -> x.getString("mtrl_code"))
                    .collect(Collectors.toSet());
            // Each main-code group joins the first existing set that shares at least one
            // mtrl_code, otherwise it starts a new set. Example: M1{A,B}, M2{B,C}, M3{D} → {M1,M2}
            // and {M3}. Sets are not merged again later, and the group order follows HashMap
            // iteration.
            int matchIndex = -1;
            for (int i = 0; i < mergerList.size(); i++) {
                List<DataRow> tmpList = mergerList.get(i);
                Set<String> currentMergerMtrlCodeSet = tmpList.stream()
                        .map(x -> x.getString("mtrl_code"))
                        .collect(Collectors.toSet());
                currentMergerMtrlCodeSet.retainAll(currentMainCodeMtrlCodeSet);
                if (currentMergerMtrlCodeSet.size() > 0) {
                    matchIndex = i;
                    break;
                }
            }
            if (matchIndex > -1) {
                mergerList.get(matchIndex).addAll(mtrlCodeRowList);
            } else {
                mergerList.add(mtrlCodeRowList);
            }
        }
        DataTable table = new DataTable();
        for (List<DataRow> tmpList : mergerList) {
            // main_codes lists the main_code of each is_main y row, one entry per row.
            String mainCodes = tmpList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("is_main"), "y"))
                    .map(x -> x.getString("main_code"))
                    .collect(Collectors.joining(","));
            // nn_qtys sums nn_qty over every row in the set.
            BigDecimal nnQtys = tmpList.stream().map(x -> x.getNumeric("nn_qty")).reduce((x, y) -> NumberUtils.add(x, y)).get();
            String mtrlCodes = tmpList.stream().filter(x -> x.existsAndNotEmpty("mtrl_code"))
                    .map(x -> x.getString("mtrl_code"))
                    .collect(Collectors.joining(","));
            // mtrl_spcl is taken from the first row of the set.
            int mtrlSpcl = tmpList.get(0).getInt("mtrl_spcl");
            DataRow p = DataRowImpl.create();
            p.setString("mtrl_codes", mtrlCodes);
            p.setString("main_codes", mainCodes);
            p.setInt("mtrl_spcl", mtrlSpcl);
            p.setNumeric("nn_qtys", nnQtys);
            table.add((DataRowImpl) p);
        }
        return table;
    }

    /**
     * 获取工单近 180 天内的用料及用量信息
     */
    private DataTable getBsMnMtrlNnQty(String orgCode, String moCode) {
        // Requirement lines of source type 2 and kinds 1, 4, 5 created from 180 days ago to
        // tomorrow.
        String sql = "select a.mtrl_code,a.main_code ,a.is_main,b.mtrl_spcl, a.nn_qty \n" +
                " from bs_mn_mtrl a \n" +
                " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
                " where a.org_code =:org_code \n" +
                " and a.mn_code =:mo_code \n" +
                " and a.mn_src_type =2 \n"
                + " and b.mtrl_spcl in (1,4,5) \n and a.created_date between :created_date1 and :created_date2 ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    // 计算工单剩余数量，并按参数校验转移工单状态与转移总量
    private void ckStTfMoStatIsWork(DataRow params, DataRow row) {
        // mo_remain_qty = p_qty − q, for example 100 − 60 = 40; saveMaterialMoSwPlShced uses it to
        // reschedule.
        if (row.exists("p_qty") && row.exists("q")) {
            BigDecimal moRemainQty = NumberUtils.subtract(row.getNumeric("p_qty"), row.getNumeric("q"));
            row.setNumeric("mo_remain_qty", moRemainQty);
        }
        if (2 == params.getInt("tf_mo_stat")) { //跳过对转移工单状态的校验
            return;
        }
        //对转移工单状态进行验证
        ckStTfMoStatIsWkConTrol(params, row);
        //对转移策略中工单的转移总量状态进行校验
        ckStTfMoStatIsWkTfSumQty(params, row);
    }

    //根据阶段参数 mesp0097 校验转移数量的上限
    private void ckStTfMoStatIsWkTfSumQtyUp(DataRow params, DataRow row) {
        // Upper limit on q set by mesp0097; it runs for both success and stop transfers.
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // 0 不控制
        int mesp0097 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0097", true);
        // mesp0097 0 means no upper limit.
        if (mesp0097 == 0) {
            return;
        }
        // msg1 labels the error with the process and unit when given.
        BigDecimal pQty = row.getNumeric("p_qty");
        BigDecimal q = row.getNumeric("q");
        String msg1 = "";
        if (params.existsAndNotEmpty("wp_code")) {
            msg1 += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getString("wp_code");
        }
        if (params.existsAndNotEmpty("wu_code")) {
            if (StringUtils.isNotEmpty(msg1)) {
                msg1 += ("," + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code"));
            } else {
                msg1 += (messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code"));
            }
        }
        if (StringUtils.isNotEmpty(msg1)) {
            msg1 += messageHelper.get("mas.msg.1524");
        }
        boolean f1 = mesp0097 == 1;
        // Mode 1 rejects q above p_qty in both branches; tf_mo_stat only selects the message key.
        if (f1) {
            // 转移数量不能大于未转移数量
            if (2 == params.getInt("tf_mo_stat")) {
                if (NumberUtils.greater(q, pQty)) {
                    String msg = messageHelper.getAsFormat("mes.msg.0999",
                            new Object[]{msg1, q, pQty});
                    throw new BusinessException(msg);
                }
            } else {
                if (NumberUtils.less(pQty, q)) {
                    String msg = messageHelper.getAsFormat("mes.msg.0272",
                            new Object[]{msg1, q, pQty});
                    throw new BusinessException(msg);
                }
            }

        } else if (mesp0097 == 2) {

            // Mode 2: limit = p_qty + mesp0098; for example 100 + 5 = 105, so q 106 fails.
            BigDecimal mesp0098 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true); //正负值
            //转移数量不能大于(正负值+未转移数量)
            if (NumberUtils.greater(q, NumberUtils.add(pQty, mesp0098))) {
                String msg = messageHelper.getAsFormat("mes.msg.0274",
                        new Object[]{msg1, q, NumberUtils.add(pQty, mesp0098)});
                throw new BusinessException(msg);
            }

        } else if (mesp0097 == 3) {

            // Mode 3: limit = p_qty × (1 + mesp0099/100); for example 100 × 1.1 = 110.
            BigDecimal mesp0099 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true); //百分比增减
            //转移数量不能大于未转移数量*(1+百分比)
            if (NumberUtils.greater(q, NumberUtils.multiply(pQty, NumberUtils.add(BigDecimal.ONE, NumberUtils.divide(mesp0099, 100))))) {
                String msg = messageHelper.getAsFormat("mes.msg.0274",
                        new Object[]{msg1, q, NumberUtils.multiply(pQty, NumberUtils.add(BigDecimal.ONE, NumberUtils.divide(mesp0099, 100)))});
                throw new BusinessException(msg);
            }

        } else if (mesp0097 == 4) {

            BigDecimal mesp0098 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true);
            BigDecimal mesp0099 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true);
            // Mode 4 uses the larger of the two limits: p_qty 100 with 5 and 10% → max(105, 110) =
            // 110.
            BigDecimal v1 = NumberUtils.add(pQty, mesp0098);
            BigDecimal v2 = NumberUtils.multiply(pQty, NumberUtils.add(BigDecimal.ONE, NumberUtils.divide(mesp0099, 100)));
            BigDecimal s = null;
            if (NumberUtils.greater(v1, v2)) {
                s = v1;
            } else {
                s = v2;
            }
            //转移数量不能大于 未转移数量+正负值 和 未转移数量*(1+百分比) 中的最大者
            if (NumberUtils.greater(q, s)) {
                String msg = messageHelper.getAsFormat("mes.msg.0274",
                        new Object[]{msg1, q, s});
                throw new BusinessException(msg);
            }
        }
    }

    //根据阶段参数 mesp0094 校验转移数量的下限
    private void ckStTfMoStatIsWkTfSumQty(DataRow params, DataRow row) {
        // Lower limit on q set by mesp0094; ckStTfMoStatIsWork skips it for tf_mo_stat 2.
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // 0 不控制
        int mesp0094 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0094", true);
        if (mesp0094 == 0) {
            return;
        }
        BigDecimal pQty = row.getNumeric("p_qty");
        BigDecimal q = row.getNumeric("q");
        String msg1 = "";
        if (params.existsAndNotEmpty("wp_code")) {
            msg1 += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getString("wp_code");
        }
        if (params.existsAndNotEmpty("wu_code")) {
            if (StringUtils.isNotEmpty(msg1)) {
                msg1 += ("," + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code"));
            } else {
                msg1 += (messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code"));
            }
        }
        if (StringUtils.isNotEmpty(msg1)) {
            msg1 += messageHelper.get("mas.msg.1524");
        }
        boolean f1 = mesp0094 == 1;
        // Mode 1: q must reach p_qty.
        if (f1) {
            // 转移数量不能小于计划数量
            if (NumberUtils.greater(pQty, q)) {
                String msg = messageHelper.getAsFormat("mes.msg.0272",
                        new Object[]{msg1, q, pQty});
                throw new BusinessException(msg);
            }
        } else if (mesp0094 == 2) {
            // Mode 2: q must be at least p_qty − mesp0095; for example 100 − 5 = 95.
            BigDecimal mesp0095 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0095", true); //正负值
            //转移数量不能小于(计划数量-正负值)
            if (NumberUtils.less(q, NumberUtils.subtract(pQty, mesp0095))) {
                String msg = messageHelper.getAsFormat("mes.msg.0273",
                        new Object[]{msg1, q, NumberUtils.subtract(pQty, mesp0095)});
                throw new BusinessException(msg);
            }
        } else if (mesp0094 == 3) {
            // Mode 3: q must be at least p_qty × (1 − mesp0096/100); for example 100 × 0.9 = 90.
            BigDecimal mesp0096 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0096", true); //百分比增减
            //转移数量不能小于计划数量*(1-百分比)
            if (NumberUtils.less(q, NumberUtils.multiply(pQty, NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(mesp0096, 100))))) {
                String msg = messageHelper.getAsFormat("mes.msg.0273",
                        new Object[]{msg1, q, NumberUtils.multiply(pQty, NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(mesp0096, 100)))});
                throw new BusinessException(msg);
            }
        } else if (mesp0094 == 4) {

            BigDecimal mesp0095 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0095", true);
            BigDecimal mesp0096 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0096", true);
            // Mode 4 uses the smaller bound, so the looser limit applies: min(95, 90) = 90.
            BigDecimal v1 = NumberUtils.subtract(pQty, mesp0095);
            BigDecimal v2 = NumberUtils.multiply(pQty, NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(mesp0096, 100)));
            BigDecimal s = null;
            if (NumberUtils.less(v1, v2)) {
                s = v1;
            } else {
                s = v2;
            }

            //转移数量不能小于 (计划数量-正负值) 和 计划数量*(1-百分比) 中的最小者
            if (NumberUtils.less(q, s)) {
                String msg = messageHelper.getAsFormat("mes.msg.0273",
                        new Object[]{msg1, q, s});
                throw new BusinessException(msg);
            }
        }
    }

    //根据阶段参数 mesp0089，存在未出库的 LPN 时禁止转移
    private void ckStTfMoStatIsWkConTrol(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // 1 管控未出库的 LPN
        int mesp0089 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0089", true);
        // mesp0089 1 blocks the transfer while the order has LPNs with is_rcv n and lpn_out_stat
        // 1; orders with rcv_type 0 are exempt.
        if (mesp0089 == 1) {
            if (0 == moHd.getInt("rcv_type")) {
                return;
            }
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mn_code", params.getObject("mo_code"));
            String sql = "select global_id,is_rcv,lpn_out_stat\n" +
                    "from bs_mn_lpn where org_code = :org_code and mn_code =:mn_code \n" +
                    "and mn_src_type = 2 and is_rcv = 'n' and lpn_out_stat =:lpn_out_stat ";
            temp.setObject("lpn_out_stat", 1);
            // Per-process orders check only the passed process, and the unit when given.
            if (2 == moHd.getInt("cal_res_type")) {//统计方式：1工单；2工序
                sql += " and wp_code = :wp_code ";
                temp.setObject("wp_code", params.getObject("wp_code"));
                if (params.existsAndNotEmpty("wu_code")) {
                    sql += " and wu_code = :wu_code";
                    temp.setObject("wu_code", params.getObject("wu_code"));
                }
            }
            DataTable dts = masterDaoHelper.select(sql, temp);
            if (dts.isEmpty()) {
                return;
            }
            // The message names the order and, for per-process orders, the process and unit.
            String msg1 = messageHelper.getColumn("mo_code") + messageHelper.get("common.colon") + params.getString("mo_code");
            if (2 == moHd.getInt("cal_res_type")) {
                msg1 += messageHelper.get("common.stopsign") + messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getString("wp_code");
                if (params.existsAndNotEmpty("wu_code")) {
                    msg1 += messageHelper.get("common.stopsign") + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code") + " ";
                }
            }
            String msg = messageHelper.getAsFormat("mes.msg.0271", new Object[]{msg1});
            throw new BusinessException(msg);
        }
    }

    // 按工序统计时，计算工单在该工序的计划数量与累计转移数量
    private void ckStTfMoNotCalQty(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        if (2 != calResType) { //统计方式：1工单；2工序
            return;
        }
        // For the passed process, and the unit when given: t_qtys = good + rework, scrap_qtys, and
        // the good and scrap not yet linked to a transfer (tf_code null or '-') as this_tqty and
        // this_scrapqty.
        String sql = "select a.p_qty,sum(case when b.wp_tqty is null then 0 else b.wp_tqty end)+sum(case when b.wp_rwqty is null then 0 else b.wp_rwqty end) t_qtys,sum(case when b.wp_scqty is null then 0 else b.wp_scqty end) scrap_qtys, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_tqty else 0 end) this_tqty,\n " +
                "sum(case when b.tf_code='-' or b.tf_code is null then b.wp_scqty else 0 end) this_scrapqty\n" +
                "from bs_mo a inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        if (params.existsAndNotEmpty("wu_code")) {
            sql += " and b.wu_code=:wu_code ";
            temp.setObject("wu_code", params.getObject("wu_code"));
        }
        sql += "inner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id =c.mo_tpwp_id and b.mo_code=c.mo_code " +
                "and c.wp_code=:wp_code where a.org_code=:org_code and a.mo_code=:mo_code group by a.p_qty ";
        // No row means the order has no progress for that process, which is reported as an
        // undefined order.
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        if (null == dataRow) {// 某一字段=${Value}未定义
            throw new BusinessException(
                    messageHelper.getAsFormat("common.multi.column.undefined", new Object[]{checkHelper.getColumnNameAndValue(temp, new String[]{"org_code", "mo_code"})}));
        }
        // ds_wp_wu_qty is read again by ckStTfMoCalResNotWpMain and upStTfBmpwUp.
        row.setObject("ds_wp_wu_qty", dataRow);
        row.setObject("p_qty", dataRow.getObject("p_qty"));
        int mesp0114 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"), "mesp0114", true);//是否计算报废
        BigDecimal q = dataRow.getNumeric("t_qtys");
        // mesp0114 2 takes scrap off q.
        if (2 == mesp0114) {//标准加工数量是否计算报废
            q = NumberUtils.subtract(dataRow.getNumeric("t_qtys"), dataRow.getNumeric("scrap_qtys"));
        }
        // The unlinked amounts are swapped for the passed ones. With mesp0114 2: t_qtys 100, scrap
        // 5, unlinked 20 and 2, passed 25 and 3 → 95 − 18 + 25 − 3 = 99. mesp0114 1 swaps only
        // good quantities.
        if (params.existsAndNotEmpty("this_tqty") || params.existsAndNotEmpty("this_scrapqty")) {
            // 以本次传入的数量替换未关联转移单的数量
            if (1 == mesp0114) {
                q = NumberUtils.subtract(q, dataRow.getNumeric("this_tqty"));
                if (params.existsAndNotEmpty("this_tqty")) {
                    q = NumberUtils.add(q, params.getNumeric("this_tqty"));
                }
            } else {
                q = NumberUtils.subtract(q, NumberUtils.subtract(dataRow.getNumeric("this_tqty"), dataRow.getNumeric("this_scrapqty")));
                if (params.existsAndNotEmpty("this_tqty")) {
                    q = NumberUtils.add(q, params.getNumeric("this_tqty"));
                }
                if (params.existsAndNotEmpty("this_scrapqty")) {
                    q = NumberUtils.subtract(q, params.getNumeric("this_scrapqty"));
                }
            }
        }
        row.setObject("q", q);
        // With a unit, the unit's schedule p_qty replaces the order p_qty, but only when a
        // non-cancelled schedule row exists and its p_qty is above zero.
        if (params.existsAndNotEmpty("wu_code")) {//存在工作单元则以排程数量替换上面获取的计划数量
            String tempSql = "select a.p_qty from bs_mo_sched_wp a \n" +
                    "inner join bs_mo_tpwp b on a.org_code =b.org_code \n" +
                    "and a.mo_tpwp_id=b.mo_tpwp_id and a.mo_code=b.mo_code \n" +
                    "where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                    "and b.wp_code=:wp_code and a.wu_code=:wu_code \n" +
                    "and a.is_cancel ='n' ";// n未取消
            temp.clear();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mo_code", params.getObject("mo_code"));
            temp.setObject("wu_code", params.getObject("wu_code"));
            temp.setObject("wp_code", params.getObject("wp_code"));
            DataRow dataRow1 = masterDaoHelper.selectOne(tempSql, temp);
            if (dataRow1 == null) {//没有排程则退出
                return;
            }
            BigDecimal pQty = dataRow1.getNumeric("p_qty");
            if (NumberUtils.greater(pQty, BigDecimal.ZERO)) {
                row.setObject("p_qty", dataRow1.getObject("p_qty"));
            }
        }
    }

    // 按工单统计时，计算工单的计划数量与累计转移数量
    private void ckStTfMoIsCalQty(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        if (1 != calResType) { //统计方式：1工单；2工序
            return;
        }
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        // Whole order over bs_mo_prog; the left join keeps the order even without progress rows,
        // so t_qtys is 0 rather than no row.
        String sql = " select a.p_qty,sum(case when b.t_qty is null then 0 else b.t_qty end) t_qtys, sum(case when b.scrap_qty is null then 0 else b.scrap_qty end) scrap_qtys,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.t_qty else 0 end) this_tqty,sum(case when b.tf_code='-' or b.tf_code is null then b.scrap_qty else 0 end) this_scrapqty\n" +
                " from bs_mo a left join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code where a.org_code=:org_code and a.mo_code=:mo_code group by a.p_qty ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        // ds_wp_qty is a single row here; upStTfDsWpQty later replaces it with a per-process
        // table.
        row.setObject("ds_wp_qty", dataRow);

        if (null == dataRow) {// 某一字段=${Value}未定义
            throw new BusinessException(
                    messageHelper.getAsFormat("common.multi.column.undefined", new Object[]{checkHelper.getColumnNameAndValue(temp, new String[]{"org_code", "mo_code"})}));
        }
        row.setObject("p_qty", dataRow.getObject("p_qty"));
        int mesp0114 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"), "mesp0114", true);//是否计算报废
        BigDecimal q = dataRow.getNumeric("t_qtys");
        // mesp0114 1 adds scrap to q.
        if (1 == mesp0114) {//标准加工数量是否计算报废
            q = NumberUtils.add(dataRow.getNumeric("t_qtys"), dataRow.getNumeric("scrap_qtys"));
        }
        // The unlinked good amount is replaced, and the unlinked scrap only when q counts scrap
        // (mesp0114 = 1). Example with mesp0114 = 1: 100 + 10 = 110, minus 20 + 2 gives 88, plus
        // passed 25 and 3 gives 116.
        if (params.existsAndNotEmpty("this_tqty") || params.existsAndNotEmpty("this_scrapqty")) {
            q = NumberUtils.subtract(q, NumberUtils.add(dataRow.getNumeric("this_tqty"), 1 == mesp0114 ? dataRow.getNumeric("this_scrapqty") : BigDecimal.ZERO));
            if (params.existsAndNotEmpty("this_tqty")) {
                q = NumberUtils.add(q, params.getNumeric("this_tqty"));
            }
            if (1 == mesp0114 && params.existsAndNotEmpty("this_scrapqty")) {
                q = NumberUtils.add(q, params.getNumeric("this_scrapqty"));
            }
        }
        row.setObject("q", q);
    }

	/**
	 * 检查 工单工序 限定字段
	 *
	 * @param params 参数
	 *               <pre>
	 *               wp_code 工序(按工位计算时必填)
	 *                 </pre>
	 * @param row    含 mo_hd 工单信息
	 */
	private void ckStTfMoCal(DataRow params, final DataRow row) {
		final DataRow moHd = row.getObject("mo_hd", DataRow.class);
		final int calResType = moHd.getInt("cal_res_type");
		// Orders counted per process (cal_res_type 2) must pass wp_code.
		if (2 == calResType) { // 按工位计算
			// 工序
			checkHelper.checkParams(params, new String[] { "wp_code" }, 3L);
		}

	}

	/**
	 * 检查 工单工序手持端
	 *
	 * @param params 参数
	 *               <pre>
	 *               org_code 组织 mo_code 工单代码 mo_code_t 目标工单
	 *               </pre>
	 *               <p>
	 *               row返回参数
	 *               <pre>
	 *               mo_hd:工单信息
	 *               mo_sched_hd:工单排期信息
	 *               mo_hd_new:目标工单信息
	 *               bs_mo_progs:bs_mo工序
	 *               bs_mo_prog_wps:工单工位工序
	 *               mo_sched_wp_hds:工单工序工位计划排期
	 *               </pre>
	 */
	private void ckStTfMo(DataRow params, final DataRow row) {
		DataRow in = new DataRowImpl();

		//得到工单信息
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		// mo_hd is the order as read at check time; upSmartTranTf reads it again before saving.
		DataRow mo = checkHelper.checkData(in);
		row.setObject("mo_hd", mo);
		
		in.clear();
		in.setObject("model_code", "bs_mo_sched");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		// The schedule header is required as well; upStTfBsMoTf takes pl_code from it.
		DataRow sched =  checkHelper.checkData(in);
		row.setObject("mo_sched_hd", sched);

		if (params.existsAndNotEmpty("mo_code_t")) {
			in.clear();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code_t"));
			in.setLong("check_type", 9L);
			DataRow dataRow = checkHelper.checkData(in);
			// mo_hd_new, the target order, is used by upStTfBsMoTf and saveMaterialTbResultbmtm.
			row.setObject("mo_hd_new", dataRow);
		}

		in.clear();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		//得到工单工序信息-bs_mo_prog
		String sql = "select seq,tb_user,tf_code,tb_date,pl_code,tf_date,tf_user from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
		// bs_mo_progs is used by upStTfBsMoProg to find the newest whole-order progress row.
		DataTable progs = masterDaoHelper.select(sql, in);
		row.setObject("bs_mo_progs", progs);

		//得到工单工位工序信息bs_mo_prog_wp
		String sql1 = "select a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.wp_ld_stat,\n" +
				"a.wp_mtld_stat,a.wp_pstld_stat,a.wp_stat,a.is_cancel,a.std_cy,a.tb_date,\n" +
				"a.tb_user,a.tf_date,a.tf_user,a.tf_code,b.wp_code\n" +
				"from bs_mo_prog_wp a \n" +
				"left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
				"and a.mo_tpwp_id = b.mo_tpwp_id \n" +
				"where a.org_code =:org_code and a.mo_code =:mo_code  ";
		DataTable progwps = masterDaoHelper.select(sql1, in);
		// bs_mo_prog_wps is the cache that getBsMoProgWps reuses instead of querying again.
		row.setObject("bs_mo_prog_wps", progwps);

		// 得到工单 工序 工位 计划排期 bs_mo_sched_wp
		String sql2 = "select p_qty,seq, mo_tpwp_id, wu_code, wp_pbdate, wp_pedate, std_cy, person_num, is_cancel from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and is_cancel = 'n' ";
		
		
		DataTable scheds = masterDaoHelper.select(sql2, in);
		// mo_sched_wp_hds is used by saveMaterialMoSwWuShced to reschedule each process and unit.
		row.setObject("mo_sched_wp_hds", scheds);
		
	}

	/**
	 * 检查 工单工序手持端 参数
	 *
	 * @param params 参数
	 *               org_code 组织
	 */
	private void ckStTfParams(DataRow params) {
		// The same six fields are required by saveMoParams and sdMoTfWuWpsPar, which also require
		// row.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type",
				"mtool_tf_type", "post_tf_type" }, 3L);

	}

	/**
	 * 开工、完工、生产报工、在制转移
	 *
	 * @param params
	 */
	private void upSmartTranTf(DataRow params) {
		ckStTfParams(params);// 验证参数
		// row must already exist with mo_sched_hd, the quantity rows and, when mo_code_t is set,
		// mo_hd_new; only the check step fills these.
		final DataRow row = params.getObject("row", DataRow.class); // 得到返回对象
		// Reads mo_hd again, so every save step sees the order as it stands at the start of
		// saving.
		upStTfMo(params); // 得到工单信息
		upStTfBsMo(params, row); // 工单工序最新待生产信息
		// upStTfBmpw needs ds_wp_qty or ds_wp_wu_qty as left by the check, so it runs before
		// upStTfDsWpQty replaces ds_wp_qty with a table.
		upStTfBmpw(params, row); // 更改工位工序数量
		upStTfBmp(params, row); // 更改统计信息
		// Sets row.tf_code, either the open bs_mo_tf record's code or a new one; every later step
		// that stamps a transfer code reads it from row.
		upStTfBsMoTf(params, row); // 执行开工
		upSmartTranTfGetTbResult(params, row); // 物料前端处理
		upStTfDsWpQty(params, row); // 更新工序工位首道在制信息
		// Closes the untransferred progress rows with wp_stat 4 or 5 and this tf_code, and keeps a
		// copy of them for the stop path.
		upStTfBsMoProgWp(params, row);
		upStTfBsMoProgWpNtx(params, row); // 同工单 同工序 其他工位 转在制
		upStTfBsMoStatNtx(params, row); // 最后一道工序转在制将工单置为执行
		upStTfBsMoProg(params, row); // 更改统计对应字段
		upStTfLog(params, row); // 记录日志
	}

	/**
	 * 最后一道序转在制将工单置为执行
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBsMoStatNtx(DataRow params, final DataRow row) {
		// For each process and unit of collection processes (is_ngdeal_wp n, is_rnd_wp_type 1,
		// is_clct_wp y), the newest uncancelled progress row is ranked first; the result 0 means
		// every such row is at 4.
		String sql = "select max(case when wp_stat=4 then 0 else 1 end) wp_stat from \n" +
				"(select c.wp_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id ,b.wu_code order by b.mo_tpwp_id,b.wu_code,b.seq desc) rw\n"+
				"from bs_mo a \n" +
				"inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
				"inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id \n" +
				"where a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and c.is_rnd_wp_type=1 and c.is_clct_wp='y' and b.is_cancel='n') x where rw=1 \n";
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[] { "org_code", "mo_code" });
		// No row at all, or every newest row at 4, moves the order to mo_stat 4 unless it is 4
		// already.
		DataRow dataRow = masterDaoHelper.selectOne(sql, t);
		// 已转在制
		if (null == dataRow || dataRow.getInt("wp_stat") == 0) {
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1L);
			DataRow moHd = checkHelper.checkData(in);
			int moStat = moHd.getInt("mo_stat");
			// 状态已为4时不转换
			if (4 != moStat) {
				in.clear();
				in.setObject("old_org_code", params.getObject("org_code"));
				in.setObject("old_mo_code", params.getObject("mo_code"));
				in.setObject("old_mo_stat", moHd.getObject("mo_stat"));
				in.setObject("mo_stat", 4);
				masterDaoHelper.updateTable("bs_mo", in);

				// mo_stat_change drives upStTfBsMoProg and saveMaterialMoTf; stat_to_success_work
				// drives saveMaterialMoSched.
				row.setObject("mo_stat_change", "y");

				row.setObject("stat_to_success_work", "y");

			}

		}

	}

	/**
	 * 同工单 同工序 其他工位 未转在制的记录 转在制
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBsMoProgWpNtx(DataRow params, final DataRow row) {
		final DataRow moHd = row.getObject("mo_hd", DataRow.class);
		// 工单计划计算方式
		final int calResType = moHd.getInt("cal_res_type");
		// 工单工序状态
		final boolean isMoStatTf = params.getInt("tf_mo_stat") == 1;
		// 产线/工位
		final boolean isCalResWu = 2 == calResType;
		final boolean hasWpAndWu = params.existsAndNotEmpty("wp_code") && params.existsAndNotEmpty("wu_code"); // 工序 工位
		// 已执行过工序 自动转在制
		final int mesp0128 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"),
				"mesp0128", true);
		final boolean isMesp0128Two = 2 == mesp0128;
		// Only success transfers on per-process orders, with both process and unit given and
		// mesp0128 2.
		if (isMoStatTf && isCalResWu && hasWpAndWu && isMesp0128Two) {
			// Other units of the same process whose progress is untransferred, uncancelled and has
			// all three load states at 0 or 10.
			String sql = "select a.mo_code,a.seq,a.org_code,a.wp_stat,a.tf_code,a.tf_user,a.tf_date\n" +
					"from bs_mo_prog_wp a \n" +
					"left join bs_mo_tpwp b on a.org_code = b.org_code \n" +
					"and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
					"where a.org_code=:org_code and a.mo_code=:mo_code \n" +
					"and b.wp_code =:wp_code and a.wu_code<>:wu_code \n" +
					"and a.tf_code is null and a.wp_ld_stat in (0,10) \n" +
					"and a.wp_mtld_stat in (0,10) and a.wp_pstld_stat in (0,10) and a.is_cancel = 'n'";
			DataRow t = new DataRowImpl();
			t.addAll(params, new String[] { "org_code", "mo_code", "wp_code",
					"wu_code" });
			DataTable dts = masterDaoHelper.select(sql, t);
			if (dts.isNotEmpty()) {
				DataTable ups = new DataTable();
				for (DataRowImpl dataRow : dts.getRows()) {
					DataRowImpl up = new DataRowImpl();
					ups.add(up);
					up.setObject("old_org_code", dataRow.getObject("org_code"));
					up.setObject("old_mo_code", dataRow.getObject("mo_code"));
					up.setObject("old_seq", dataRow.getObject("seq"));
					up.setObject("old_wp_stat", dataRow.getObject("wp_stat"));
					int stat = 4;
					up.setObject("wp_stat", stat);
					up.setObject("old_tf_code", dataRow.getObject("tf_code"));
					// Closed with wp_stat 4 and the tf_code that upStTfBsMoTf put in row.
					up.setObject("tf_code", row.getObject("tf_code"));
					up.setObject("old_tf_user", dataRow.getObject("tf_user"));
					up.setObject("tf_user", requestHelper.getUser().getUserCode());
					up.setObject("tf_date", masterDaoHelper.getServerDateTime());

				}
				if (ups.isNotEmpty()) {
					masterDaoHelper.updateTable("bs_mo_prog_wp", ups.getRows());
				}

			}
		}
	}

	/**
	 * 工单信息
	 *
	 * @param params
	 */
	private void upStTfMo(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// 得到工单信息
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		// Overwrites row.mo_hd with a fresh read at the start of the save.
		DataRow mo = checkHelper.checkData(in);
		row.setObject("mo_hd", mo);

	}

	/**
	 * 更改bs_mo_prog
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBmp(DataRow params, DataRow row) {
		final DataRow moHd = row.getObject("mo_hd", DataRow.class);
		// 是否工序计划 工单计划计算方式：1-按工序计算，2-按产线/工位计算
		if (moHd.getInt("cal_res_type") == 1) { // 按工序计算
			upStTfBmpDts(params, row);
		}

	}

	/**
	 * 更改bs_mo_prog 工单工序计划 bs_mo_prog
	 *
	 * @param params
	 * @param row    含 mo_hd 工单信息
	 */
	private void upStTfBmpDts(DataRow params, DataRow row) {
		final DataRow moHd = row.getObject("mo_hd", DataRow.class);
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moHd.getObject("org_code"));
		temp.setObject("mo_code", moHd.getObject("mo_code"));
		String sql = " select tf_code,org_code,mo_code,seq,t_qty,scrap_qty from bs_mo_prog\n"
				+ " where org_code =:org_code and mo_code =:mo_code ";
		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isEmpty()) { // 工单对应工序不存在
			String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[] { moHd.getString("mo_code") });
			throw new BusinessException(msg);
		}
		// Untransferred rows are the ones whose tf_code key is present but empty.
		List<DataRowImpl> tfs = dts.stream().filter(d -> d.existsAndIsEmpty("tf_code"))
				.collect(Collectors.toList());
		// Every progress row already transferred raises mes.msg.0285.
		if (tfs.isEmpty()) { // 工单对应工序全部在制，无法更新
			String msg = messageHelper.getAsFormat("mes.msg.0285", new Object[] { moHd.getString("mo_code") });
			throw new BusinessException(msg);
		}
		// Nothing is written unless this_tqty or this_scrapqty was passed; the checks above still
		// run.
		boolean f = params.notExistsOrIsEmpty("this_tqty") && params.notExistsOrIsEmpty("this_scrapqty");
		if (f) {
			return;
		}
		DataTable ups = new DataTable();
		for (int i = 0; i < tfs.size(); i++) {
			final DataRowImpl b = tfs.get(i);
			DataRowImpl up = new DataRowImpl();
			ups.add(up);
			up.setObject("old_org_code", b.getObject("org_code"));
			up.setObject("old_mo_code", b.getObject("mo_code"));
			up.setObject("old_seq", b.getObject("seq"));
			// Every untransferred progress row is set to the passed quantity itself; for example
			// two open rows and this_tqty 30 → both get t_qty 30.
			if (params.existsAndNotEmpty("this_tqty")) {
				up.setObject("old_t_qty", b.getObject("t_qty"));
				up.setObject("t_qty", params.getNumeric("this_tqty"));
			}
			if (params.existsAndNotEmpty("this_scrapqty")) {
				up.setObject("old_scrap_qty", b.getObject("scrap_qty"));
				up.setObject("scrap_qty", params.getNumeric("this_scrapqty"));
			}

		}

		if (ups.isNotEmpty()) {
			masterDaoHelper.updateTable("bs_mo_prog", ups.getRows());
		}
	}

	/**
	 * 更新bs_mo_prog_wp
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBmpw(DataRow params, DataRow row) {
		// 页面更新数量
		if (params.existsAndNotEmpty("this_tqty")) {
			// 是否工序计划 工单计划计算方式：1-按工序计算，2-按产线/工位计算
			DataRow moHd = row.getObject("mo_hd", DataRow.class);
			if (moHd.getInt("cal_res_type") == 1) { // 按工序计算
				// Whole-order orders adjust progress only on success transfers; per-process orders
				// adjust on both.
				if (params.getInt("tf_mo_stat") != 1) {
					return;
				}
				upStTfBmpwPl(params, row);

			}
			if (moHd.getInt("cal_res_type") == 2) { // 按工位计算
				upStTfBmpwWu(params, row);
			}
		}

	}

	/**
	 * 取bs_mo_prog_wp bs_mo_tpwp 按工位取每个工位工序信息 bs_mo_prog_wp
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBmpwWu(DataRow params, DataRow row) {
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		// 待转的信息
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moHd.getObject("org_code"));
		temp.setObject("mo_code", moHd.getObject("mo_code"));
		temp.setObject("wp_code", params.getObject("wp_code"));

		// Untransferred progress rows of the passed process, and of the unit when given.
		String sql = " select a.org_code,a.mo_code,a.seq,a.wp_tqty,a.wp_psqty,a.wp_fpsqty,a.wp_scqty \n"
				+ " from bs_mo_prog_wp a\n"
				+ " left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n"
				+ " where a.org_code = :org_code and a.mo_code =:mo_code and a.tf_code is null \n"
				+ " and a.mo_tpwp_id in \n"
				+ " (select mo_tpwp_id from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code)";
		if (params.existsAndNotEmpty("wu_code")) {
			sql += " and a.wu_code =:wu_code ";
			temp.setObject("wu_code", params.getObject("wu_code"));
		}
		DataTable dts = masterDaoHelper.select(sql, temp);
		upStTfBmpwUp(params, dts, row);

	}

	/**
	 * 更新未开工工序 bs_mo_prog_wp
	 *
	 * @param params
	 * @param dts    数据
	 * @param row    含 mo_hd 工单信息
	 */
	private void upStTfBmpwUp(DataRow params, DataTable dts, DataRow row) {

		final DataRow moHd = row.getObject("mo_hd", DataRow.class);
		// No untransferred row raises mes.msg.0283.
		if (dts.isEmpty()) {
			// 工单下无未执行过的工序，无法更新
			String msg = messageHelper.getAsFormat("mes.msg.0283", new Object[] { moHd.getString("mo_code") });
			throw new BusinessException(msg);
		}
		// The reference row comes from the quantity check: ds_wp_qty for whole-order orders,
		// ds_wp_wu_qty for per-process ones.
		DataRow dsWpQty = null;
		if (moHd.getInt("cal_res_type") == 1) {
			dsWpQty = row.getObject("ds_wp_qty", DataRow.class);
		}
		else {
			dsWpQty = row.getObject("ds_wp_wu_qty", DataRow.class);
		}
		// Each row moves by the difference between the passed and the unlinked amount; for example
		// passed 25, unlinked 20, wp_tqty 50 → 55, with the same +5 on wp_psqty and wp_fpsqty.
		// Scrap moves by its own difference.
		final BigDecimal thisTqtyWeb = dsWpQty.getNumeric("this_tqty");
		final BigDecimal thisScrapqtyWeb = dsWpQty.getNumeric("this_scrapqty");
		final BigDecimal thisTqty = params.getNumeric("this_tqty");
		final BigDecimal thisScrapqty = params.getNumeric("this_scrapqty");
		DataTable ups = new DataTable();
		dts.forEach(b -> {
			DataRowImpl up = new DataRowImpl();
			ups.add(up);
			up.setObject("old_org_code", b.getObject("org_code"));
			up.setObject("old_mo_code", b.getObject("mo_code"));
			up.setObject("old_seq", b.getObject("seq"));
			up.setObject("old_wp_tqty", b.getObject("wp_tqty"));

			BigDecimal wpTqty = NumberUtils.add(b.getNumeric("wp_tqty"),
					NumberUtils.subtract(thisTqty, thisTqtyWeb));
			up.setObject("wp_tqty", wpTqty);

			up.setObject("old_wp_psqty", b.getObject("wp_psqty"));
			BigDecimal wpPsqty = NumberUtils.add(b.getNumeric("wp_psqty"),
					NumberUtils.subtract(thisTqty, thisTqtyWeb));
			up.setObject("wp_psqty", wpPsqty);

			up.setObject("old_wp_fpsqty", b.getObject("wp_fpsqty"));
			BigDecimal wpFpsqty = NumberUtils.add(b.getNumeric("wp_fpsqty"),
					NumberUtils.subtract(thisTqty, thisTqtyWeb));
			up.setObject("wp_fpsqty", wpFpsqty);

			up.setObject("old_wp_scqty", b.getObject("wp_scqty"));
			BigDecimal wpScqty = NumberUtils.add(b.getNumeric("wp_scqty"),
					NumberUtils.subtract(thisScrapqty, thisScrapqtyWeb));
			up.setObject("wp_scqty", wpScqty);
		});
		if (ups.isNotEmpty()) {
			masterDaoHelper.updateTable("bs_mo_prog_wp", ups.getRows());
		}
	}

	/**
	 * 每个工单未在制工序信息_按计划计算 bs_mo_prog_wp
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBmpwPl(DataRow params, DataRow row) {

		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moHd.getObject("org_code"));
		temp.setObject("mo_code", moHd.getObject("mo_code"));
		temp.setObject("is_ngdeal_wp", "n"); // 非返工工位
		// Whole-order case: every untransferred progress row of a non-NG process (is_ngdeal_wp n).
		String sql = " select a.org_code,a.mo_code,a.seq,a.wp_tqty,a.wp_psqty,a.wp_fpsqty,a.wp_scqty from bs_mo_prog_wp a\n"
				+ " left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n"
				+ " where a.org_code = :org_code and a.mo_code =:mo_code \n"
				+ " and b.is_ngdeal_wp =:is_ngdeal_wp and a.tf_code is null ";

		DataTable dts = masterDaoHelper.select(sql, temp);
		upStTfBmpwUp(params, dts, row);

	}

	/**
	 * 物料前端相关处理
	 *
	 * @param params
	 * @param row
	 */
	private void upSmartTranTfGetTbResult(DataRow params, DataRow row) {
		// Passes the transfer context to mesPreTranService.queryCommStatements; its tb_result
		// material rows and tb_result_db rows feed checkMaterial and upMaterial.
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));
		temp.setObject("mo_code_t", params.getObject("mo_code_t"));
		temp.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
		temp.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
		if (params.existsAndNotEmpty("wu_array")) {
			temp.setObject("wu_array", params.getObject("wu_array"));
		}
		if (params.existsAndNotEmpty("wu_code")) {
			temp.setObject("wu_code", params.getObject("wu_code"));
		}
		if (params.existsAndNotEmpty("wp_array")) {
			temp.setObject("wp_array", params.getObject("wp_array"));
		}
		if (params.existsAndNotEmpty("wp_code")) {
			temp.setObject("wp_code", params.getObject("wp_code"));
		}
		// fns_mo_flg is forwarded only when present, as it is from sdMoTfWuWps.
		if (params.exists("fns_mo_flg")) {
			temp.addAll(params, new String[] { "fns_mo_flg" });
		}

		DataRow dataRow = mesPreTranService.queryCommStatements(temp);
		row.setObject("tb_result", dataRow.getObject("tb_result"));
		row.setObject("tb_result_db", dataRow.getObject("tb_result_db"));
	}

	/**
	 * 更改统计对应字段 bs_mo_prog
	 *
	 * @param params
	 * @param row
	 */
	private void upStTfBsMoProg(DataRow params, DataRow row) {
		// Only when the order status changed in this transfer.
		if (row.notExists("mo_stat_change")) {
			return;
		}
		final DataRow moHd = row.getObject("mo_hd", DataRow.class);
		final Date startTime = masterDaoHelper.getServerDateTime();
		DataTable bsMoProgs = row.getObject("bs_mo_progs", DataTable.class);
		if (bsMoProgs.isEmpty()) {
			// 工单对应工序不存在
			String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[] { moHd.getString("mo_code") });
			throw new BusinessException(msg);
		}
		// Sorted by seq descending to get the newest whole-order progress row from ckStTfMo's
		// snapshot.
		List<DataRowImpl> datas = bsMoProgs.stream()
				.sorted(Comparator.comparing(r -> ((DataRow) r).getLong("seq"), Comparator.reverseOrder()))
				.collect(Collectors.toList());
		DataRowImpl dataRow = datas.get(0);
		// A newest row already transferred raises mes.msg.0285.
		if (dataRow.existsAndNotEmpty("tf_code")) {
			// 工单对应工序全部在制，无法更新
			String msg = messageHelper.getAsFormat("mes.msg.0285", new Object[] { moHd.getString("mo_code") });
			throw new BusinessException(msg);
		}

		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", params.getObject("org_code"));
		up.setObject("old_mo_code", params.getObject("mo_code"));
		up.setObject("old_seq", dataRow.getObject("seq"));
		// A missing start date is filled with 30 minutes before now; for example now 10:00 →
		// 09:30.
		if (dataRow.existsAndIsEmpty("tb_date")) {
			final Date date1 = DateTimeUtils.addMinutes(startTime, -30);
			up.setObject("tb_date", date1);
		}
		if (dataRow.existsAndIsEmpty("tb_user")) {
			up.setObject("old_tb_user", dataRow.getObject("tb_user"));
			up.setObject("tb_user", requestHelper.getUser().getUserCode());
		}

		up.setObject("old_tf_user", dataRow.getObject("tf_user"));
		up.setObject("tf_user", requestHelper.getUser().getUserCode());
		up.setObject("tf_date", startTime);

		// row.tf_code is set by upStTfBsMoTf earlier in upSmartTranTf, so on that path the code is
		// always stamped.
		if (row.exists("tf_code")) {
			up.setObject("old_tf_code", dataRow.getObject("tf_code"));
			up.setObject("tf_code", row.getObject("tf_code"));
		}

		masterDaoHelper.updateTable("bs_mo_prog", up);
		// bs_mo_prog_log lets upStTfLog add the progress change to the order log.
		row.setObject("bs_mo_prog_log", up);

	}

    /**
     * 记录转序日志
     */
    private void upStTfLog(DataRow params, DataRow row) {

        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);

        if (row.exists("bs_mo_log")) {
            DataRow bsMoLog = row.getObject("bs_mo_log", DataRow.class);
            DataRow otherBsLogRow = bsLogDto.add("bs_mo");

            String[] fie = {"is_tf_lock", "tf_lock_date", "have_paused"};
            // The order log row takes the lock fields and have_paused from the merged lock/status
            // row.
            BsUtils.copyNotBlankValue(bsMoLog, otherBsLogRow, fie);

            if (bsMoLog.existsAndNotEmpty("mo_stat")) {
                otherBsLogRow.setObject("mo_stat", bsMoLog.getObject("mo_stat"));
            }
        }

        if (row.exists("bs_mo_prog_log")) {
            DataRow bsMoLog = row.getObject("bs_mo_prog_log", DataRow.class);
            DataRow otherBsLogRow = bsLogDto.add("bs_mo_prog");

            String[] fie = {"tf_date", "tf_user", "tf_code"};
            BsUtils.copyNotBlankValue(bsMoLog, otherBsLogRow, fie);
        }

        final int calResType = bsMoHd.getInt("cal_res_type");

        String msg = "";
        // Per-process orders start the remark with the process and, when given, the unit.
        if (2 == calResType) {
            msg += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getString("wp_code") + "、";
            if (params.existsAndNotEmpty("wu_code")) {
                msg += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code") + "、";
            }
        }

        // 拼接描述信息

        /*
         * 本工序原材料传递类型：mtrl_tf_type
         * 本工序工装传递类型：mtool_tf_type
         * 本工序标准工时传递类型：post_tf_type
         * 用户输入的理由
         */
        if (params.existsAndNotEmpty("reson")) {
            String userCode = "";
            // The reason text is attributed to the passed user_code, falling back to the request
            // user.
            if (params.existsAndNotEmpty("user_code")) {
                userCode = params.getString("user_code");
            } else {

                userCode = requestHelper.getUser().getUserCode();
            }
            // mes.msg.0276 carries the display names of the three transfer types, the user and the
            // reason; mes.msg.0277 carries only the three names.
            msg += messageHelper.getAsFormat("mes.msg.0276", new Object[]{
                    columnMapHelper.getColumnValueName("mtrl_tf_type", params.getInt("mtrl_tf_type")),
                    columnMapHelper.getColumnValueName("mtool_tf_type", params.getInt("mtool_tf_type")),
                    columnMapHelper.getColumnValueName("post_tf_type", params.getInt("post_tf_type")),
                    userCode,
                    params.getString("reson")
            });
        } else {
            msg += messageHelper.getAsFormat("mes.msg.0277", new Object[]{
                    columnMapHelper.getColumnValueName("mtrl_tf_type", params.getInt("mtrl_tf_type")),
                    columnMapHelper.getColumnValueName("mtool_tf_type", params.getInt("mtool_tf_type")),
                    columnMapHelper.getColumnValueName("post_tf_type", params.getInt("post_tf_type"))
                    });
        }

        // A remark longer than the REMARK column size rejects the whole transfer with
        // common.column.value.out.range.
        if (ColumnDescDef.REMARK.getSize() < msg.length()) {
            String msg1 = messageHelper.getAsFormat("common.column.value.out.range", new Object[]{messageHelper.get("mes.msg.0297"), ColumnDescDef.REMARK.getSize()});
            throw new BusinessException(msg1);
        }

        bsLogDto.getBody().setObject("remark", msg);
        bsService.insertBsDocLog(bsLogDto);
    }

    private void upStTfBsMoProgWp(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        final int calResType = moHd.getInt("cal_res_type");
        // Every untransferred progress row of the order, with the columns needed to copy it later.
        final String sql = "select org_code,mo_code,seq, mo_tpwp_id, wu_code, wp_ld_stat, wp_mtld_stat,\n" +
                "wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate, wp_tedate,\n" +
                "tb_date, tb_user, tf_date, tf_user, tf_code \n" +
                "from bs_mo_prog_wp \n" +
                "where tf_code is null and org_code =:org_code and mo_code =:mo_code  ";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));

        DataTable progs = this.masterDaoHelper.select(sql, temp);

        // bs_mo_prog_wp_row keeps these rows as read before they are closed;
        // saveMaterialMoSwPlProgWp and saveMaterialMoSwPlProgWpWu copy them into new progress rows
        // on a stop transfer.
        row.setObject("bs_mo_prog_wp_row", progs);

        // 计算资源类型为 1 时更新工单下全部未转序的工序
        if (1 == calResType) {
            // Whole-order orders close every untransferred progress row with the target wp_stat.
            DataTable ts = new DataTable();
            progs.forEach(
                    b -> {
                        DataRowImpl t = new DataRowImpl();
                        ts.add(t);
                        t.setObject("old_org_code", b.getObject("org_code"));
                        t.setObject("old_mo_code", b.getObject("mo_code"));
                        t.setObject("old_seq", b.getObject("seq"));
                        t.setObject("old_wp_stat", b.getObject("wp_stat"));
                        // tf_mo_stat	转移后MO状态	1-成功  2-停止
                        int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
                        t.setObject("wp_stat", stat);
                        t.setObject("old_tf_code", b.getObject("tf_code"));
                        t.setObject("tf_code", row.getObject("tf_code"));
                        t.setObject("old_tf_user", b.getObject("tf_user"));
                        t.setObject("tf_user", requestHelper.getUser().getUserCode());
                        t.setObject("tf_date", masterDaoHelper.getServerDateTime());
                    }
            );
            if (ts.isNotEmpty()) {
                masterDaoHelper.updateTable("bs_mo_prog_wp", ts.getRows());
            }
            return;
        }

        if (calResType == 2) {
            // Per-process orders close only the untransferred rows of the passed process, and of
            // the unit when given.
            String sql1 = "select seq,mo_code,org_code,global_id,wp_stat,tf_code,tf_user,tf_date \n" +
                    "from bs_mo_prog_wp \n" +
                    "where tf_code is null and org_code =:org_code and mo_code =:mo_code \n" +
                    "and mo_tpwp_id=\n" +
                    "(select mo_tpwp_id from bs_mo_tpwp \n" +
                    "where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code)";
            temp.clear();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mo_code", params.getObject("mo_code"));
            temp.setObject("wp_code", params.getObject("wp_code"));
            if (params.existsAndNotEmpty("wu_code")) {
                sql1 += " and wu_code =:wu_code ";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }

            DataTable dts = masterDaoHelper.select(sql1, temp);
            if (dts.isNotEmpty()) {
                DataTable ups = new DataTable();
                for (DataRowImpl dataRow : dts.getRows()) {
                    DataRowImpl up = new DataRowImpl();
                    ups.add(up);
                    up.setObject("old_org_code", dataRow.getObject("org_code"));
                    up.setObject("old_mo_code", dataRow.getObject("mo_code"));
                    up.setObject("old_seq", dataRow.getObject("seq"));
                    up.setObject("old_wp_stat", dataRow.getObject("wp_stat"));
                    int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
                    up.setObject("wp_stat", stat);
                    up.setObject("old_tf_code", dataRow.getObject("tf_code"));
                    up.setObject("tf_code", row.getObject("tf_code"));
                    up.setObject("old_tf_user", dataRow.getObject("tf_user"));
                    up.setObject("tf_user", requestHelper.getUser().getUserCode());
                    up.setObject("tf_date", masterDaoHelper.getServerDateTime());
                }

                if (ups.isNotEmpty()) { masterDaoHelper.updateTable("bs_mo_prog_wp", ups.getRows()); }
            }
        }
    }

    /**
     * 查询各工序的数量汇总，存入 ds_wp_qty
     */
    private void upStTfDsWpQty(DataRow params, DataRow row) {

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));

        // Per process: p_qty, total wp_tqty, and the good and scrap not yet transferred (tf_code
        // null or empty); disMaterialTbResult looks rows up by wp_code.
        String sql = "select max(a.p_qty) p_qty,c.wp_code,sum(b.wp_tqty) t_qtys,sum(case when b.tf_code is null or b.tf_code='' then b.wp_tqty else 0 end) t_qty, sum(case when b.tf_code is null or b.tf_code='' then b.wp_scqty else 0 end) wp_scqty\n" +
                "from bs_mo a\n" +
                "  left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                " left join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code ";
        // The unit filter sits in the where clause, so the left joins then drop processes without
        // rows for that unit.
        if (params.existsAndNotEmpty("wu_code")) {
            sql += " and b.wu_code=:wu_code ";
            temp.setObject("wu_code", params.getObject("wu_code"));
        }
        sql += " group by c.wp_code";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_wp_qty", dts);
    }

    private void upStTfBsMoTf(DataRow params, DataRow row) {
        Date startTime = masterDaoHelper.getServerDateTime();
        // Open transfer records of the order (tf_stat 1).
        String sql = "select global_id,tf_stat,tf_code from bs_mo_tf where org_code = :org_code and mo_code =:mo_code and tf_stat = 1 ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));

        DataTable dts = masterDaoHelper.select(sql, in);


        // 已存在待完成的转序单时沿用第一条的转序单号
        if (dts.isNotEmpty()) {
            row.setObject("tf_code", dts.get(0).getObject("tf_code"));
            return;
        }

        // 生成 转序单号 tf_code
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);

        in.clear();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("dn_rule_code", "BS_TF_CODE");

        // A new code from rule BS_TF_CODE becomes row.tf_code.
        final String tfCode = bsService.createCode(in);
        row.setObject("tf_code", tfCode);

        in.clear();
        in.setObject("tf_code", tfCode);
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("prod_code", moHd.getObject("prod_code"));
        in.setObject("pl_code", moSchedHd.getObject("pl_code"));
        in.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));

        in.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));

        in.setObject("is_rx_bind_k", "n");
        in.setObject("is_rx_bind_c", "n");
        // The record starts at tf_stat 1 with both bind flags n; saveMaterialMoTf later sets it to
        // 2.
        in.setObject("tf_stat", 1);
        in.setObject("btf_user", requestHelper.getUser().getUserCode());
        in.setObject("btf_date", startTime);

        in.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        in.setObject("post_tf_type", params.getObject("post_tf_type"));


        // 取得拆分后工单
        if (params.existsAndNotEmpty("mo_code_t")) {
            // Target order, product and line come from mo_hd_new, which ckStTfMo loaded.
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            in.setObject("mo_code_t", moHdNew.getObject("mo_code"));
            in.setObject("prod_code_t", moHdNew.getObject("prod_code"));
            in.setObject("pl_code_t", moHdNew.getObject("pl_code"));
        }


        this.masterDaoHelper.insertTable("bs_mo_tf", in);


    }

    /**
     * 更新工单
     */
    private void upStTfBsMo(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        final int moStat = moHd.getInt("mo_stat");

        final int calResType = moHd.getInt("cal_res_type");

        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mo_code", params.getObject("mo_code"));

        // Whole-order orders go straight to 4 on success and 5 on stop.
        if (1 == calResType) {

            up.setObject("old_mo_stat", moHd.getInt("mo_stat"));

            // tf_mo_stat	转移后MO状态  1-成功  2-停止
            int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
            up.setObject("mo_stat", stat);
        }

        // Per-process orders change status only when the helpers find that no other work is left.
        if (2 == calResType) {

            // 存在 wu_code 时按工序及工作单元计算，否则按工序计算
            if (params.existsAndNotEmpty("wu_code")) {
                upStTfBsMoNotWu(params, row, up);

            } else {
                upStTfBsMoIsWu(params, row, up);
            }

        }

        if (up.existsAndNotEmpty("mo_stat")) {

            // 设置挂起状态
            if (5 == up.getInt("mo_stat")) {
                // A stop also marks the order as paused.
                up.setObject("old_have_paused", moHd.getObject("have_paused"));
                up.setObject("have_paused", "y");
            }

            final int moStatUp = up.getInt("mo_stat");

            // y only for a move from mo_stat 2 to 4 or 5; for example 2 → 5 gives y, 3 → 4 gives
            // n.
            final String flagStat = 2 == moStat && (moStatUp == 4 || moStatUp == 5) ? "y" : "n";
            row.setString("stat_to_success_or_stop", flagStat);

            // mo_stat_change is set only when the value really differs.
            if (up.getInt("old_mo_stat") != up.getInt("mo_stat")) {
                row.setObject("mo_stat_change", "y");
            }

            if (up.getInt("mo_stat") == 5) {
                row.setObject("stat_to_stop", "y");
            }

            if (up.getInt("mo_stat") == 4) {
                row.setObject("stat_to_success_work", "y");
            }

        }

        masterDaoHelper.updateTable("bs_mo", up);

        // Merged into the lock row saveMo stored, so the order log carries the lock and the status
        // together.
        if (row.exists("bs_mo_log")) {
            DataRow bsMoLog = row.getObject("bs_mo_log", DataRow.class);
            bsMoLog.addAll(up);
        } else {
            row.setObject("bs_mo_log", up);
        }
    }

    /**
     * 不存在 wu_code 时，按照 wp_code、tf_mo_stat 计算工单状态
     */
    private void upStTfBsMoIsWu(DataRow params, DataRow row, DataRow up) {
        final DataRow moHd = row.getObject("mo_hd", DataRow.class);

        // tf_m_stat is the target wp_stat (4 or 5); the result is 0 when every newest collection
        // row either has that status or belongs to the passed process.
        String sql = "select max(case when wp_stat=:tf_m_stat or wp_code=:wp_code then 0 else 1 end) wp_stat from \n" +
                "(select c.wp_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id,b.wu_code order by b.mo_tpwp_id,b.wu_code ,b.seq desc) rw\n" +
                "from bs_mo a \n" +
                "  inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                "  inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and c.is_rnd_wp_type=1 and c.is_clct_wp = 'y' and b.is_cancel ='n'  ) x where rw=1";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        // tf_mo_stat	转移后MO状态  1-成功  2-停止
        int stat1 = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
        temp.setObject("tf_m_stat", stat1);
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        // No collection progress at all: the order takes the target status.
        if (null == dataRow) {
            up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
            int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
            up.setObject("mo_stat", stat);
        } else {
            // 各末道工序均已达到转移后状态或为当前工序时，更新工单状态
            if (dataRow.getInt("wp_stat") == 0) {
                up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
                int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
                up.setObject("mo_stat", stat);
            }
        }
    }

    /**
     * 存在 wu_code 时，按照 wp_code、wu_code、tf_mo_stat 计算工单状态
     */
    private void upStTfBsMoNotWu(DataRow params, DataRow row, DataRow up) {
        final DataRow moHd = row.getObject("mo_hd", DataRow.class);

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));
        // All uncancelled collection progress rows of the order (is_ngdeal_wp n, is_clct_wp y);
        // the unit bound in temp is not used by this query.
        String sql = "select a.mo_tpwp_id,a.wu_code,a.wp_stat,a.seq from bs_mo_prog_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and b.is_ngdeal_wp = 'n' and b.is_clct_wp = 'y' and a.is_cancel = 'n'";
        DataTable dts = this.masterDaoHelper.select(sql, temp);

        // 勾选转序后计算转移后的工单状态。
        getBsMoProgWps(params, temp);
        if (row.existsAndNotEmpty("bs_mo_prog_wps")) {
            DataTable bsMoProgWps = row.getObject("bs_mo_prog_wps", DataTable.class);
            String wp = "";
            String wu = "";
            if (params.existsAndNotEmpty("wp_code")) {
                wp = params.getString("wp_code");
            }
            if (params.existsAndNotEmpty("wu_code")) {
                wu = params.getString("wu_code");
            }
            // The key joins process and unit, for example WP10 + U1 → "WP10U1".
            String tempWw = wp + wu;
            if (StringUtils.isNotBlank(tempWw)) {
                String finalTempWw = tempWw;
                List<DataRowImpl> list = bsMoProgWps.stream().filter(b -> {
                    String temps = (b.existsAndNotEmpty("wp_code") ? b.getString("wp_code") : "")
                            + (b.existsAndNotEmpty("wu_code") ? b.getString("wu_code") : "");
                    return finalTempWw.equals(temps);
                }).collect(Collectors.toList());
                // 排除当前工序、工作单元对应的进度记录
                if (!list.isEmpty()) {
                    DataTable t2 = new DataTable();
                    String wuCode  = params.getString("wu_code");
                    // Drops rows of the same mo_tpwp_id and unit, matched by the key wu_code +
                    // mo_tpwp_id.
                    String moTpwpId = list.get(0).getString("mo_tpwp_id");
                    String tempWm = wuCode + moTpwpId;
                    List<DataRowImpl> tList2 = dts.stream().filter(b -> {
                        String temps = b.getString("wu_code") + b.getString("mo_tpwp_id");
                        return !tempWm.equals(temps);
                    }).collect(Collectors.toList());
                    if (!tList2.isEmpty()) {
                        t2.addRows(tList2);
                    }
                    dts = t2;
                }

            }

        } else {
            // 排除当前工作单元的进度记录
            DataTable t1 = new DataTable();
            // Without the cached table, rows are dropped by unit alone.
            List<DataRowImpl> tList1 = dts.stream().filter(b -> {
                return !params.getString("wu_code").equals(b.getString("wu_code"));
            }).collect(Collectors.toList());
            if (!tList1.isEmpty()) {
                t1.addRows(tList1);
            }
            dts = t1;
        }

        // No other rows: the order takes the target status at once.
        if (dts.isEmpty()) {
            // 没有其他工序时更新工单状态
            up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
            // tf_mo_stat	转移后MO状态   1-成功  2-停止
            int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
            up.setObject("mo_stat", stat);
        }
        // 每个工序、工作单元只保留 seq 最大的记录
        DataTable tempDts = new DataTable();
        // Keeps only the highest seq per mo_tpwp_id + unit.
        dts.forEach(
                b->{
                    if (tempDts.isEmpty()){
                        tempDts.add(b);
                    }else {
                        String s1 = b.getString("mo_tpwp_id")+b.getString("wu_code");

                        List<DataRowImpl> list1 = tempDts.stream().filter(k -> {
                            String s2 = k.getString("mo_tpwp_id") + k.getString("wu_code");
                            return s1.equals(s2);
                        }).collect(Collectors.toList());

                        if (list1.isEmpty()){
                            tempDts.add(b);
                        }else {
                            DataRowImpl tempL = list1.get(0);
                            BigDecimal seqB = b.getNumeric("seq");
                            BigDecimal seqL = tempL.getNumeric("seq");
                            if (NumberUtils.greater(seqB, seqL)){
                                tempDts.remove(tempL);
                                tempDts.add(b);
                            }

                        }
                    }
                }
        );
        // The order takes the target status when every newest remaining row already has it; an
        // empty set also passes.
        AtomicBoolean flag = new AtomicBoolean(true);
        tempDts.forEach(
                b->{
                    int stat1 = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
                    if (stat1 != b.getInt("wp_stat")){
                        flag.set(false);
                    }
                }
        );
        if (flag.get()){
            up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
            // tf_mo_stat	转移后MO状态   1-成功  2-停止
            int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
            up.setObject("mo_stat", stat);

        }

    }

    /**
     * 查询工单的工序进度，缓存到 params 中 row 的 bs_mo_prog_wps
     */
    private void getBsMoProgWps(DataRow params, DataRow temp) {
        DataRow row = params.getObject("row", DataRow.class);
        // Queries only when row holds no cached table; temp must carry org_code and mo_code.
        if(row.notExistsOrIsEmpty("bs_mo_prog_wps")){

            String sql1 = "select a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.wp_ld_stat,\n" +
                    "a.wp_mtld_stat,a.wp_pstld_stat,a.wp_stat,a.is_cancel,a.std_cy,a.tb_date,\n" +
                    "a.tb_user,a.tf_date,a.tf_user,a.tf_code,b.wp_code\n" +
                    "from bs_mo_prog_wp a \n" +
                    "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                    "and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                    "where a.org_code =:org_code and a.mo_code =:mo_code  ";
            DataTable progwps = this.masterDaoHelper.select(sql1, temp);
            row.setObject("bs_mo_prog_wps", progwps);
        }
    }

/**
 * @desc   物料下线剩余数量控制
 *
 * @param params
 * @param row
 */
private void disMaterialTbResult(
	DataRow params,
    DataRow row)
{
	// tb_result comes from upSmartTranTfGetTbResult; its rows are changed in place here and
	// written by upMaterial.
	DataTable tbResult =
		row.getObject("tb_result", DataTable.class);

	// aJson collects the rows already checked and within limit; mainMap keeps the first negative
	// remainder per main + process.
	DataTable aJson = new DataTable();
	final Map<String, Object> mainMap =
		new HashMap<>(tbResult.size());
	tbResult.forEach(b ->
	{

		// 2 tb中为已下线的
		if (2 != b.getInt("lpn_mp_stat")) {
			// Only rows with lpn_mp_stat 2 are handled in this pass.
			return;
		}

		// 物料从Lpn表下线
		DataRow lpnRow = new DataRowImpl();
		// Each such LPN is taken off line through the offline service, check then save, with
		// lpn_offline_all n.
		lpnRow.setObject("aorg_code", b.getObject("org_code"));
		lpnRow.setObject("alpn_id", b.getObject("lpn_id"));
		lpnRow.setObject("lpn_offline_all", "n");
		DataRow dataRow = DataRowImpl.create();
		// Lpn明细校验
		mesLpnOfflineService.checkLpnOffline(lpnRow, dataRow);
		mesLpnOfflineService.saveLpnOffline(lpnRow, dataRow);

		// remain_qty is read after the offline save, so it reflects that save.
		disMaterialTbResultLpn(b);

		// Only tf_m_stat 1 or 3 rows are checked against the issue limit.
		if (1 != b.getInt("tf_m_stat") && 3 != b.getInt("tf_m_stat")) {
			return;
		}

		String wpCode = b.getString("wp_code");
		String mainCode = b.getString("main_code");

		// A pair already in aJson skips the calculation, and the row is flagged only when mainMap
		// holds that pair.
		if (aJson.size() > 0) {
			final List<DataRowImpl> rows = aJson.stream().filter(k -> (
				k.getString("wp_code") + k.getString("main_code"))
				.equals(wpCode + mainCode)).collect(Collectors.toList());
			if (rows.size() > 0) {
				if (mainMap.containsKey(mainCode + wpCode)) {
					b.setObject("is_check_qty", "y");
					b.setObject("check_cause", messageHelper.getAsFormat(
						"mes.msg.0278", mainMap.get(mainCode + wpCode)));
				}
				return;
			}
		}

		// 限制发料总数量功能
		DataTable tbMn = row.getObject("tb_mn", DataTable.class);
		// The pair must have a dosage row in tb_mn, otherwise the row is not limited.
		List<DataRowImpl> tbMnTemp = tbMn.stream().filter(k -> (
			k.getString("main_code") +
			k.getString("wp_code"))
			.equals(mainCode + wpCode)).collect(Collectors.toList());
		if (tbMnTemp.isEmpty()) {
			return;
		}

		// The pair must have issued quantity in tb_ld, otherwise the row is not limited.
		DataTable tbLd = row.getObject("tb_ld", DataTable.class);
		List<DataRowImpl> tbLdTemp = tbLd.stream().filter(
            k -> (k.getString("main_code") +
                k.getString("wp_code")).equals(mainCode + wpCode)).collect(Collectors.toList());
		if (tbLdTemp.isEmpty()) {
			return;
		}
		// 送线方式物料，不考虑超量限制。
		if ("y".equals(tbLdTemp.get(0).getString("is_online_check"))) {
			return;
		}

		// Without ds_wp_qty there is no processed quantity to compare, so the row passes.
		if (row.notExistsOrIsEmpty("ds_wp_qty")) {
			return;
		}

		// ds_wp_qty here is the per-process table from upStTfDsWpQty.
		DataTable dsWpQty = row.getObject("ds_wp_qty", DataTable.class);
		List<DataRowImpl> dsWpQtyTemp = dsWpQty.stream().filter(
            k -> k.getString("wp_code").equals(wpCode)).collect(Collectors.toList());
		if (dsWpQtyTemp.isEmpty()) {
			return;
		}

		if (row.notExistsOrIsEmpty("mo_hd")) {
			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1L);
			final DataRow mo = checkHelper.checkData(in);
			row.setObject("mo_hd", mo);
		}
		DataRow moHd = row.getObject("mo_hd", DataRow.class);

		final int mesp0114 = bsPhasePrmService.getInt(moHd.getString("org_code"),
            moHd.getString("phase_code"), "mesp0114",
            true);

		// t_qty is the process's good quantity not yet transferred.
		BigDecimal tbQty = dsWpQtyTemp.get(0).getNumeric("t_qty");

		// 物料结余控制时减去边角料数量
		if (2 == mesp0114) {
			tbQty = NumberUtils.subtract(tbQty, dsWpQtyTemp.get(0).getNumeric("wp_scqty"));
		}

		// Standard use = t_qty × dosage / dosages and remainder = ld_qty − use; for example t_qty
		// 40, dosage 2, dosages 4, ld_qty 15 → use 20, remainder −5, flagged with mes.msg.0278
		// showing −5.
		BigDecimal aStdUsedQty = NumberUtils.divide(NumberUtils.multiply(tbQty,
            tbMnTemp.get(0).getNumeric("dosage")), tbMnTemp.get(0).getNumeric("dosages"));
		BigDecimal stdRemainQty = NumberUtils.subtract(tbLdTemp.get(0).getNumeric("ld_qty"),
            aStdUsedQty);
		// A remainder of zero or more passes the pair.
		if (!NumberUtils.less(stdRemainQty, BigDecimal.ZERO)) {
			aJson.add(b);
			return;
		}
		b.setObject("is_check_qty", "y");
		b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0278", stdRemainQty));
		// Only the first negative remainder per pair is kept for the message.
		if (mainMap.containsKey(mainCode + wpCode)) {
			return;
		}
		mainMap.put(mainCode + wpCode, stdRemainQty);

	});

	// 同一个 main_code + wp_code 的行统一标记超限

	tbResult.forEach((b) -> {

        // Second pass over all rows, including those the first pass skipped.
        String mainCode = b.getString("main_code");
        String wpCode = b.getString("wp_code");

        final int tfmStat = b.getInt("tf_m_stat");

        // Rows with tf_m_stat 1 or 3 not yet flagged take the pair's over-limit flag.
        if ((1 == tfmStat || 3 == tfmStat) && "n".equals(
                b.getString("is_check_qty")) &&
                mainMap.containsKey(mainCode + wpCode)) {
            b.setObject("is_check_qty", "y");
            b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0278",
                    mainMap.get(mainCode + wpCode)));
        }

        final BigDecimal remainQty = b.getNumeric("remain_qty");
        final String isCheckQty = b.getString("is_check_qty");

        // Rows with nothing left (remain_qty 0) and not flagged become tf_m_stat 5; the upMaterial
        // steps then set lpn_mp_stat 3 and mark the stock used up.
        if (NumberUtils.equal(BigDecimal.ZERO, remainQty) &&
                "n".equals(isCheckQty)) {
            b.setInt("tf_m_stat", 5);
        }


    });

}

private void disMaterialTbResultLpn(final DataRowImpl b)
{
	// 核对来源批次物料剩余数量
	DataRow in = new DataRowImpl();
	// remain_qty is read from bs_mn_lpn by mn_inc.
	in.setObject("model_code", "bs_mn_lpn");
	in.setObject("mn_inc", b.getObject("mn_inc"));
	in.setLong("check_type", 1L);
	final DataRow dataRow = checkHelper.checkData(in);
	b.setObject("remain_qty", dataRow.getObject("remain_qty"));
}

/**
 * @desc 汇总近180天工单领料数量
 * @param params
 * @param row
 */
private void disMaterialTbLd(
	DataRow params,
    DataRow row)
{

	Date startTime = masterDaoHelper.getServerDateTime();
	// Per main and process: issued quantity from mes_mo_mtrl_ld (used_qty when ld_stat is 3,
	// ld_qty otherwise), untransferred and issued within 180 days, with is_online_check taken from
	// the order's LPNs.
	String sql = "select a.main_code,a.wp_code,sum(case when a.ld_stat = 3 then a.used_qty else a.ld_qty end) ld_qty,b.is_online_check\n"
               + "from mes_mo_mtrl_ld a "
               + " left join (select main_code,max(is_online_check) as is_online_check "
               + " from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code"
               + " and mn_out_date>=:date1  group by main_code) b on a.main_code=b.main_code \n"
               + "where a.org_code=:org_code and a.mo_code=:mo_code and a.tf_code is null "
               + "and a.ld_date>=:date1  ";

	DataRow temp = new DataRowImpl();
	temp.setObject("org_code", params.getObject("org_code"));
	temp.setObject("mo_code", params.getObject("mo_code"));

	if (params.existsAndNotEmpty("wu_code")) {
		// The unit filter applies to the issue records only.
		sql += " and a.wu_code=:wu_code ";
		temp.setObject("wu_code", params.getObject("wu_code"));
	}

	sql += "group by a.main_code,a.wp_code,b.is_online_check";

	// The window starts 180 days before the server time.
	Date date1 = DateTimeUtils.addDays(startTime, -180);
	temp.setObject("date1", date1);
	DataTable dts = masterDaoHelper.select(sql, temp);

	row.setObject("tb_ld", dts);

}

/**
 * @desc 查询主料在各工序的单位用量
 * @param params
 * @param row
 */
private void disMaterialTbMn(
	DataRow params,
    DataRow row)
{

	// dosage per main and process = header dosage × allocation dosage / prod_dosage, with 0 read
	// as 1, and dosages sums the allocation dosage per main. Example: 2 × 3 / 1 = 6; allocations 3
	// and 1 → dosages 4.
	String sql = "select a.main_code,b.wp_code, case when a.dosage=0 \n" +
                 "then 1 else a.dosage end * case when b.dosage=0 then 1 else\n" +
                 "b.dosage end / case when b.prod_dosage=0 then 1 else b.prod_dosage end dosage,\n"
               + "  sum(case when b.dosage=0 then 1 else b.dosage end)\n"
               + "  over(partition by b.main_code) dosages \n"
               + "from (select main_code,max(dosage) dosage\n"
               + "from bs_mn_mtrl a where a.is_main='y' and a.org_code=:org_code "
               + "and a.mn_code=:mo_code \n"
               + "group by main_code) a \n"
               + "  inner join (select main_code,wp_code,max(dosage) dosage,\n"
               + "  max(prod_dosage) prod_dosage  from bs_mo_mtrlloc \n"
               + "  where org_code=:org_code and mo_code=:mo_code \n"
               + "   group by main_code,wp_code) b on a.main_code=b.main_code";

	DataRow temp = new DataRowImpl();
	temp.setObject("org_code", params.getObject("org_code"));
	temp.setObject("mo_code", params.getObject("mo_code"));
	DataTable dts = masterDaoHelper.select(sql, temp);

	row.setObject("tb_mn", dts);

}

/**
 * @desc 校验必填参数
 * @param params
 * org_code 组织机构
 * mo_code 工单
 * tf_mo_stat 工单转储类型
 * row 数据
 */
private void disMaterialParams(DataRow params)
{
	checkHelper.checkParams(params, new String[]
	{
		"org_code",
        "mo_code",
        "tf_mo_stat",
        "row"
	}, 3L);
}

/**
 * @desc   保存发料转储
 * @param params
 * org_code:组织机构Code
 * mo_code:工单Code
 * tf_mo_stat:工单转储类型
 * row:数据
 */
private void upMaterial(DataRow params)
{
	// 1' 参数检查
	disMaterialParams(params);
	// Order of writes: the LPN, issue and tb_result updates need row.tf_code, the stop path uses
	// stat_to_stop and bs_mo_prog_wp_row from upSmartTranTf, and the transfer record is closed
	// last.
	DataRow row = params.getObject("row", DataRow.class);

	// 2'下线|LPN详细数据
	saveMaterialMmml(params, row);

	// 2'生成转储单单身
	saveMaterialTbResult(params, row);

	// tb_result_db rows become placeholder transfer-material rows for the target order.
	saveMaterialTbResultbmtm(params, row);

	//3 记录物料当前发料批次。
	saveMaterialBsMnLpn(params, row);

	// 3'排程工单状态调整
	saveMaterialMoSw(params, row);

	// 4'排程结束日期
	saveMaterialMoSched(params, row);

	// 4'更新转储单
	saveMaterialMoTf(params, row);

}

private void saveMaterialMoSw(
	DataRow params,
    DataRow row)
{

	// Only stop transfers; each helper checks cal_res_type itself, so only one of the two acts for
	// a given order.
	if (params.getInt("tf_mo_stat") == 2) {
		// 工单状态为待料转储
		saveMaterialMoSwPl(params, row);
		saveMaterialMoSwWu(params, row);
	}
}

private void saveMaterialMoTf(
	DataRow params,
    DataRow row)
{

	// 资源计算方式为2且工单状态未变化时不更新转储单
	DataRow moHd = row.getObject("mo_hd", DataRow.class);
	int calResType = moHd.getInt("cal_res_type");
	// Per-process orders close the transfer record only when the order status changed; whole-order
	// orders always close it.
	if (2 == calResType && row.notExistsOrIsEmpty("mo_stat_change")) {
		return;
	}

	DataRow t = new DataRowImpl();
	t.setObject("model_code", "bs_mo_tf");
	t.setObject("org_code", params.getObject("org_code"));
	t.setObject("mo_code", params.getObject("mo_code"));
	t.setObject("tf_code", row.getObject("tf_code"));
	t.setLong("check_type", 1L);
	DataRow dataRow = checkHelper.checkData(t);

	t.clear();
	t.setObject("old_org_code", dataRow.getObject("org_code"));
	t.setObject("old_mo_code", dataRow.getObject("mo_code"));
	t.setObject("old_tf_code", dataRow.getObject("tf_code"));
	t.setObject("old_tf_stat", dataRow.getObject("tf_stat"));
	// Closing sets tf_stat 2 and stores the final tool and post transfer types.
	t.setObject("tf_stat", 2);

	t.setObject("old_tf_user", dataRow.getObject("tf_user"));
	t.setObject("tf_user", requestHelper.getUser().getUserCode());

	t.setObject("tf_date", masterDaoHelper.getServerDateTime());
	t.setObject("old_mtool_tf_type", dataRow.getObject("mtool_tf_type"));
	t.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
	t.setObject("old_post_tf_type", dataRow.getObject("post_tf_type"));
	t.setObject("post_tf_type", params.getObject("post_tf_type"));
	masterDaoHelper.updateTable("bs_mo_tf", t);

}

/**
 * @desc 状态转为完工时，把排程结束日期更新为当前时间
 *
 * @param params
 * @param row
 */
private void saveMaterialMoSched(
	DataRow params,
    DataRow row)
{

	// When the order reached mo_stat 4, the schedule end date becomes the server time.
	if (row.existsAndNotEmpty("stat_to_success_work") &&
        "y".equals(row.getString("stat_to_success_work"))) {

		DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);

		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", moSchedHd.getObject("org_code"));
		up.setObject("old_mo_code", moSchedHd.getObject("mo_code"));
		up.setObject("old_pedate", moSchedHd.getObject("pedate"));
		up.setObject("pedate", masterDaoHelper.getServerDateTime());

		masterDaoHelper.updateTable("bs_mo_sched", up);

	}
}

private void saveMaterialMoSwWu(
	DataRow params,
    DataRow row)
{

	// 资源计算方式为1时不处理
	DataRow moHd = row.getObject("mo_hd", DataRow.class);
	if (1 == moHd.getInt("cal_res_type")) {
		return;
	}

	// 设置工单Wu(备料)完成日期
	saveMaterialMoSwWuMo(params, row);
	// 新增工单进度记录
	saveMaterialMoSwWuProg(params, row);
	// 更新工单工序调整wp_pbdate、wp_pedate
	saveMaterialMoSwWuShced(params, row);
	// 设置排程工单平衡的状态，把状态更新为未平衡
	saveMaterialMoSwPlProgWpWu(params, row);

}

/**
 * @desc	重排工单工序的开工、完工日期
 * @param params
 * @param row
 */
private void saveMaterialMoSwWuShced(
	DataRow params,
    DataRow row)
{

	// Only on stop transfers.
	if (row.existsAndNotEmpty("stat_to_stop") &&
        "y".equals(row.getString("stat_to_stop"))) {

		// The latest planned end over all uncancelled process schedules of the order.
		String sql = "select max(wp_pedate) max_wp_pedate from bs_mo_sched_wp a \n"
                   + " left join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n"
                   + " where a.is_cancel ='n' and a.org_code=:org_code \n"
                   + " and a.mo_code=:mo_code ";

		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));

		DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
		// A missing latest end raises mes.msg.2219 for the order and the wp_pedate column.
		if (null == dataRow || dataRow.notExistsOrIsEmpty("max_wp_pedate")) {
			String msg = messageHelper.getAsFormat("mes.msg.2219", params.getString("mo_code"),
					messageHelper.getColumn("wp_pedate"));
			throw new BusinessException(msg);
		}

		Date maxWpPedate = dataRow.getDate("max_wp_pedate");

		// 工单工序
		final DataTable moSchedWpHds =
			row.getObject("mo_sched_wp_hds", DataTable.class);

		// Uses ckStTfMo's snapshot of the process schedules.
		if (moSchedWpHds.isEmpty()) {
			return;
		}

		// Finished wp_tqty per process and unit.
		String sql1 = "select b.mo_tpwp_id,b.wu_code,sum(b.wp_tqty) t_qtys\n" +
                      "from bs_mo_prog_wp b where b.org_code=:org_code and b.mo_code=:mo_code\n"
					  + "group by b.mo_tpwp_id,b.wu_code";

		DataTable dsWpWuQtys = masterDaoHelper.select(sql1, temp);
		if (dsWpWuQtys.isEmpty()) {
			String msg = messageHelper.getAsFormat("mes.msg.2219", params.getString("mo_code"),
					messageHelper.get("model_name_key.bs_mo_prog_wp"));
			throw new BusinessException(msg);
		}

		DataTable ups = new DataTable();
		moSchedWpHds.forEach(b -> {

			DataRowImpl up = new DataRowImpl();
			ups.add(up);

			up.setObject("old_org_code", params.getObject("org_code"));
			up.setObject("old_mo_code", params.getObject("mo_code"));
			up.setObject("old_seq", b.getObject("seq"));

			up.setObject("old_wp_pbdate", b.getObject("wp_pbdate"));
			// Every process schedule restarts at that latest end.
			up.setObject("wp_pbdate", maxWpPedate);

			BigDecimal pQty = b.getNumeric("p_qty");

			// The match key is mo_tpwp_id plus unit, or mo_tpwp_id alone when there is no unit.
			String tempV = b.getString("mo_tpwp_id") +
                           (b.existsAndNotEmpty("wu_code") ? b.getString("wu_code") : "");

			List<DataRowImpl> list =
				dsWpWuQtys.stream().filter(k -> tempV.equals(
					k.getString("mo_tpwp_id") + (k.existsAndNotEmpty(
                        "wu_code") ? k.getString("wu_code") : ""))).collect(
					Collectors.toList());

			BigDecimal tempB = BigDecimal.ZERO;
			if (!list.isEmpty()) {
				tempB = list.get(0).getNumeric("t_qtys");
			}

			BigDecimal stdCy = b.getNumeric("std_cy");
			// A zero standard rate makes end equal start.
			if (NumberUtils.equal(stdCy, BigDecimal.ZERO)) {

				up.setObject("wp_pedate", maxWpPedate);

			} else {

				// 剩余数量按标准产能折算成小时，加到开工日期上
				BigDecimal wpPedateTemp =
						NumberUtils.add(
								NumberUtils.multiply(
										NumberUtils.divide(NumberUtils.subtract(pQty,
                                                tempB), stdCy), 3600000),
								maxWpPedate.getTime());

				// Remaining quantity / std_cy gives hours added to the start; for example (100 −
				// 40) / 30 = 2 h → start + 7,200,000 ms.
				Date wpPedate = new Date(wpPedateTemp.longValue());

				up.setObject("wp_pedate", wpPedate);
			}
			up.setObject("old_wp_pedate", b.getObject("wp_pedate"));
		});

		if (ups.isNotEmpty()) {
			masterDaoHelper.updateTable("bs_mo_sched_wp", ups.getRows());
		}

	}

}

/**
 * @desc 工单待料调整
 *
 * @param params
 * @param row
 */
private void saveMaterialMoSwWuProg(
	DataRow params,
    DataRow row)
{

	if (row.existsAndNotEmpty("stat_to_stop") &&
        "y".equals(row.getString("stat_to_stop"))) {

		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		String sql =
			"select seq,tb_user,tf_code,tb_date,pl_code,tf_date,tf_user from bs_mo_prog "
          + "where org_code =:org_code and mo_code =:mo_code ";
		DataTable bsMoProgs = masterDaoHelper.select(sql, in);
		DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);

		// seq = highest existing seq + 1, or 0 when there is none; for example 0, 1, 2 → 3.
		long seq = 0;
		if (bsMoProgs.isNotEmpty()) {
				final List<DataRowImpl> datas =
                    bsMoProgs.stream()
                             .sorted(Comparator.comparing(j -> j.getLong("seq"),
                                 Comparator.reverseOrder()))
                             .collect(Collectors.toList());
			// 最大行号加一
				seq = datas.get(0).getLong("seq") + 1;
		}

		DataRow t = new DataRowImpl();
		t.setObject("aorg_code", params.getObject("org_code"));
		t.setObject("amo_code", params.getObject("mo_code"));
		t.setObject("aseq", seq);

		DataRow add = new DataRowImpl();
		add.setObject("org_code", params.getObject("org_code"));
		add.setObject("mo_code", params.getObject("mo_code"));

		add.setObject("seq", seq);

		add.setObject("pl_code", moSchedHd.getObject("pl_code"));
		add.setObject("std_cy", moSchedHd.getObject("std_cy"));

		add.setObject("t_qty", BigDecimal.ZERO);
		add.setObject("top_t_qty", BigDecimal.ZERO);
		add.setObject("bot_t_qty", BigDecimal.ZERO);

		add.setObject("one_t_qty", BigDecimal.ZERO);
		add.setObject("two_t_qty", BigDecimal.ZERO);
		add.setObject("scrap_qty", BigDecimal.ZERO);

		add.setObject("ld_dpart", BigDecimal.ZERO);
		add.setObject("od_t_qty", BigDecimal.ZERO);
		add.setObject("od_top_t_qty", BigDecimal.ZERO);

		add.setObject("od_bot_t_qty", BigDecimal.ZERO);
		add.setObject("od_one_t_qty", BigDecimal.ZERO);
		add.setObject("od_two_t_qty", BigDecimal.ZERO);

		// A new zeroed whole-order progress row is added for the stopped order.
		masterDaoHelper.insertTable("bs_mo_prog", add);

		// bsCrtMoPrewk receives the new seq under aseq.
		bsService.bsCrtMoPrewk(t);
	}

}

    /**
     * 生成工单状态变化信息
     *
     * @param params
     */
    private void saveMaterialMoSwWuMo(DataRow params, DataRow row) {

        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", bsMoHd.getString("org_code"));
        p.setString("amo_code", bsMoHd.getString("mo_code"));
        // The stocking status is worked out again by the WMS service; only a change is written and
        // logged.
        DataRow r = wmsMoCommonService.wmsGetMoMpStatForMes(p);

        int newMoMpStat = r.getInt("mo_mp_stat");
        if (bsMoHd.getInt("mo_mp_stat") != newMoMpStat) {// 原备料状态和现在得不一样就更新change
            DataRow upMo = new DataRowImpl();
            upMo.setObject("old_org_code", bsMoHd.getObject("org_code"));
            upMo.setObject("old_mo_code", bsMoHd.getObject("mo_code"));
            upMo.setObject("old_mo_mp_stat", bsMoHd.getObject("mo_mp_stat"));
            upMo.setObject("mo_mp_stat", newMoMpStat);
            // Any status other than 2 clears mo_mp_edate and pm_dpart.
            if (newMoMpStat != 2) {
                upMo.setNull("mo_mp_edate");
                upMo.setObject("old_pm_dpart", bsMoHd.getObject("pm_dpart"));
                upMo.setNull("pm_dpart");
            }
            masterDaoHelper.updateTable("bs_mo", upMo);
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
            bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
            bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
            bsLogDto.getBody().setObject("doc_src_type", 3);//工单
            // The log row goes under bs_mo_tf and carries the lock and status from row.bs_mo_log.
            if (row.exists("bs_mo_log")) {// 传过来的日志
                DataRow bsMoLog = row.getObject("bs_mo_log", DataRow.class);
                DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
                if (bsMoLog.existsAndNotEmpty("mo_stat")) {
                    otherBsLogRow.setObject("mo_stat", bsMoLog.getObject("mo_stat"));
                }
                otherBsLogRow.setObject("is_tf_lock", bsMoLog.getObject("is_tf_lock"));
                otherBsLogRow.setObject("tf_lock_date", bsMoLog.getObject("tf_lock_date"));
                if (bsMoLog.existsAndNotEmpty("have_paused")) {
                    otherBsLogRow.setObject("have_paused", bsMoLog.getObject("have_paused"));
                }

            }
            bsService.insertBsDocLog(bsLogDto);
        }


    }

    /**
     * 更新工单计划信息
     *
     * @param params
     */
    private void saveMaterialMoSwPl(DataRow params, DataRow row) {
        //按订单生产 不生成
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        if (2 == moHd.getInt("cal_res_type")) {
            return;
        }

        saveMaterialMoSwPlMo(params, row);//更新主表
        saveMaterialMoSwPlProg(params, row);// 创建报工记录
        saveMaterialMoSwPlShced(params, row);//重新设置工单排程
        saveMaterialMoSwPlProgWp(params, row);//增加工序
    }

    /**
     * 添加工序到bs_mo_prog_wp表中
     *
     * @param params
     * @param row
     */
    private void saveMaterialMoSwPlProgWp(DataRow params, DataRow row) {
        // Needs the snapshot stored by upStTfBsMoProgWp.
        if (row.notExistsOrIsEmpty("bs_mo_prog_wp_row")) {
            return;
        }
        DataTable bsMoProgWpRow = row.getObject("bs_mo_prog_wp_row", DataTable.class);
        if (bsMoProgWpRow.isEmpty()) {
            return;
        }

        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});

        String sql1 = "select seq from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code ";
        DataTable bsMoProgWps = masterDaoHelper.select(sql1, temp);

        // seq continues after the highest existing one, and each copied row takes the next; for
        // example max 7 and three rows → 8, 9, 10.
        AtomicLong seq = new AtomicLong(0);
        if (bsMoProgWps.isNotEmpty()) {
            List<DataRowImpl> datas = bsMoProgWps.stream().sorted(Comparator.comparing(j -> j.getNumeric("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
            seq.addAndGet(datas.get(0).getLong("seq") + 1);
        }

        DataTable adds = new DataTable();
        bsMoProgWpRow.forEach(b -> {
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            add.setObject("org_code", params.getObject("org_code"));
            add.setObject("mo_code", params.getObject("mo_code"));
            add.setObject("seq", seq.get());
            add.setObject("mo_tpwp_id", b.getObject("mo_tpwp_id"));
            // The passed unit replaces the unit of the copied row when given.
            if (params.notExistsOrIsEmpty("wu_code")) {
                add.setObject("wu_code", b.getObject("wu_code"));
            } else {
                add.setObject("wu_code", params.getObject("wu_code"));
            }
            add.setObject("wp_ld_stat", 0);
            // wp_ld_stat is kept only when it is 10, otherwise it restarts at 0.
            if (10 == b.getInt("wp_ld_stat")) {
                add.setObject("wp_ld_stat", b.getInt("wp_ld_stat"));
            }
            add.setObject("wp_mtld_stat", b.getInt("wp_mtld_stat"));
            add.setObject("wp_pstld_stat", b.getInt("wp_pstld_stat"));
            add.setObject("wp_stat", 5);// 待开工
            add.setObject("std_cy", b.getObject("std_cy"));
            add.setObject("wp_tqty", BigDecimal.ZERO);
            add.setObject("wp_psqty", BigDecimal.ZERO);
            add.setObject("wp_fpsqty", BigDecimal.ZERO);
            add.setObject("wp_ngqty", BigDecimal.ZERO);
            add.setObject("wp_scqty", BigDecimal.ZERO);
            add.setObject("wp_rwqty", BigDecimal.ZERO);
            add.setObject("wp_mjqty", BigDecimal.ZERO);
            add.setObject("wp_flqty", BigDecimal.ZERO);
            add.setObject("is_cancel", "n");
            seq.addAndGet(1);// seq加1
        });
        if (adds.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mo_prog_wp", adds.getRows());
        }


    }

    /**
     * 按指定工序添加记录到bs_mo_prog_wp表中
     *
     * @param params
     * @param row
     */
    private void saveMaterialMoSwPlProgWpWu(DataRow params, DataRow row) {
        if (row.notExistsOrIsEmpty("bs_mo_prog_wp_row")) {
            return;
        }
        DataTable bsMoProgWpRow = row.getObject("bs_mo_prog_wp_row", DataTable.class);
        if (bsMoProgWpRow.isEmpty()) {
            return;
        }
        // The passed process's mo_tpwp_id; only the first row is used.
        String sql = "select mo_tpwp_id from bs_mo_tpwp \n" +
                "where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        DataTable wps = masterDaoHelper.select(sql, temp);
        if (wps.isEmpty()) {
            return;
        }
        String moTpwpId = wps.get(0).getString("mo_tpwp_id");

        List<DataRowImpl> w1 = null;
        if (params.existsAndNotEmpty("wu_code")) {
            // With a unit: snapshot rows of that process and unit; without: rows of that process
            // that have a unit.
            w1 = bsMoProgWpRow.stream().filter(b -> moTpwpId.equals(b.getString("mo_tpwp_id")) && b.existsAndNotEmpty("wu_code") && b.getString("wu_code").equals(params.getString("wu_code"))).collect(Collectors.toList());
        } else {
            w1 = bsMoProgWpRow.stream().filter(b -> moTpwpId.equals(b.getString("mo_tpwp_id")) && b.existsAndNotEmpty("wu_code")).collect(Collectors.toList());
        }

        if (w1.isEmpty()) {
            return;
        }

        temp.clear();
        temp.addAll(params, new String[]{"org_code", "mo_code"});

        String sql1 = "select seq from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code ";
        DataTable bsMoProgWps = masterDaoHelper.select(sql1, temp);

        // seq continues after the highest existing progress row, as in saveMaterialMoSwPlProgWp.
        AtomicLong seq = new AtomicLong(0);
        if (bsMoProgWps.isNotEmpty()) {
            List<DataRowImpl> datas = bsMoProgWps.stream().sorted(Comparator.comparing(j -> j.getNumeric("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
            seq.addAndGet(datas.get(0).getLong("seq") + 1);
        }

        DataTable adds = new DataTable();
        w1.forEach(b -> {
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            add.setObject("org_code", params.getObject("org_code"));
            add.setObject("mo_code", params.getObject("mo_code"));
            add.setObject("seq", seq.get());
            add.setObject("mo_tpwp_id", b.getObject("mo_tpwp_id"));
            if (params.notExistsOrIsEmpty("wu_code")) {
                add.setObject("wu_code", b.getObject("wu_code"));
            } else {
                add.setObject("wu_code", params.getObject("wu_code"));
            }
            add.setObject("wp_ld_stat", 0);
            if (10 == b.getInt("wp_ld_stat")) {
                add.setObject("wp_ld_stat", b.getInt("wp_ld_stat"));
            }
            add.setObject("wp_mtld_stat", b.getInt("wp_mtld_stat"));
            add.setObject("wp_pstld_stat", b.getInt("wp_pstld_stat"));
            add.setObject("wp_stat", 5);// 待开工
            add.setObject("std_cy", b.getObject("std_cy"));
            add.setObject("wp_tqty", BigDecimal.ZERO);
            add.setObject("wp_psqty", BigDecimal.ZERO);
            add.setObject("wp_fpsqty", BigDecimal.ZERO);
            add.setObject("wp_ngqty", BigDecimal.ZERO);
            add.setObject("wp_scqty", BigDecimal.ZERO);
            add.setObject("wp_rwqty", BigDecimal.ZERO);
            add.setObject("wp_mjqty", BigDecimal.ZERO);
            add.setObject("wp_flqty", BigDecimal.ZERO);
            add.setObject("is_cancel", "n");
            seq.addAndGet(1);// seq加1
        });
        if (adds.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mo_prog_wp", adds.getRows());
        }
    }

    /**
     * 更新工单排程信息
     *
     * @param params
     */
    private void saveMaterialMoSwPlShced(DataRow params, DataRow row) {
        DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        //获取上一个排程信息
        // 获取指定产线上的结束时间为最大的工单
        String sql = "select max(b.pedate) max_pedate from bs_mo a inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "where a.org_code=b.org_code and a.mo_code <>:mo_code and b.pl_code=:pl_code and a.org_code =:org_code and a.mo_stat in (1,5)";
        // Latest planned end of other orders on the same line with mo_stat 1 or 5; without one,
        // nothing is rescheduled.
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("pl_code", moSchedHd.getObject("pl_code"));

        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        if (null == dataRow || dataRow.existsAndIsEmpty("max_pedate")) {
            return;
        }


        // 取标准产能 更新标准关联的标准产能资源（人）
        temp.clear();
        temp.setObject("aorg_code", moHd.getObject("org_code"));
        temp.setObject("aprod_code", moHd.getObject("prod_code"));
        temp.setObject("apl_code", moSchedHd.getObject("pl_code"));
        temp.setObject("aphase_code", moHd.getObject("phase_code"));
        temp.setInt("abom_side", 0);
        temp.setObject("acy_num", moSchedHd.getObject("person_num"));
        // Standard rate for product, line, phase, BOM side 0 and the schedule's person count; when
        // found it replaces std_cy.
        DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(temp);

        Date maxPedate = dataRow.getDate("max_pedate");
        BigDecimal moRemainQty = row.getNumeric("mo_remain_qty");

        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mo_code", params.getObject("mo_code"));
        up.setObject("old_pl_code", params.getObject("pl_code"));
        BigDecimal stdCy = null;
        if (stdCyDataTable.isNotEmpty()) {
            up.setObject("old_std_cy", moSchedHd.getObject("std_cy"));
            up.setObject("std_cy", stdCyDataTable.get(0).getObject("std_cy"));
            stdCy = stdCyDataTable.get(0).getNumeric("std_cy");
        } else {
            stdCy = moSchedHd.getNumeric("std_cy");
        }
        //开始时间为上一单结束时间的gap分钟
        Date date1 = DateTimeUtils.addMinutes(maxPedate, 10);
        up.setObject("old_pbdate", moSchedHd.getObject("pbdate"));
        up.setObject("pbdate", date1);

        up.setObject("old_pedate", moSchedHd.getObject("pedate"));
        // 计算结束时间 用数量除以产能*60 加上  分钟=毫秒
        BigDecimal stdCyLong = NumberUtils.multiply(NumberUtils.add(NumberUtils.divide(NumberUtils.multiply(moRemainQty, 60), stdCy), 10), 60000);


        // End = latest end + (remaining × 60 / std_cy + 10) minutes; for example remaining 40,
        // std_cy 120 → 20 + 10 = 30 minutes after the latest end.
        long time = maxPedate.getTime();
        time += stdCyLong.longValue();
        Date date = new Date(time);
        up.setObject("pedate", date);

        masterDaoHelper.updateTable("bs_mo_sched", up);

        // 写日志记录
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);//工单
        DataRow otherBsLogRow = bsLogDto.add("bs_mo_sched");
        otherBsLogRow.setObject("old_pbdate", up.getObject("old_pbdate"));
        otherBsLogRow.setObject("pbdate", up.getObject("pbdate"));
        otherBsLogRow.setObject("old_pedate", up.getObject("old_pedate"));
        otherBsLogRow.setObject("pedate", up.getObject("pedate"));
        // The rate is logged only when a new one was found and differs.
        if (stdCyDataTable.isNotEmpty() && NumberUtils.notEqual(up.getNumeric("old_std_cy"), up.getNumeric("std_cy"))) {// 标准产能更新了，才更新标准产能
            otherBsLogRow.setObject("old_std_cy", up.getObject("old_std_cy"));
            otherBsLogRow.setObject("std_cy", up.getObject("std_cy"));
        }
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * 创建报工记录
     *
     * @param params
     */
    private void saveMaterialMoSwPlProg(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        String sql = "select seq,tb_user,tf_code,tb_date,pl_code,tf_date,tf_user from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
        DataTable bsMoProgs = masterDaoHelper.select(sql, in);
        DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // seq = highest existing seq + 1, or 0 when there is none.
        long seq = 0;
        if (bsMoProgs.isNotEmpty()) {
            List<DataRowImpl> datas = bsMoProgs.stream().sorted(Comparator.comparing(j -> j.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
            seq = datas.get(0).getLong("seq") + 1;
        }

        DataRow t = new DataRowImpl();
        t.setObject("aorg_code", moHd.getObject("org_code"));
        t.setObject("amo_code", moHd.getObject("mo_code"));
        t.setObject("aseq", seq);

        DataRow temp = new DataRowImpl();
        temp.setObject("aorg_code", moHd.getObject("org_code"));
        temp.setObject("aprod_code", moHd.getObject("prod_code"));
        temp.setObject("apl_code", moSchedHd.getObject("pl_code"));
        temp.setObject("aphase_code", moHd.getObject("phase_code"));
        temp.setInt("abom_side", 0);
        temp.setObject("acy_num", moSchedHd.getObject("person_num"));
        DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(temp);


        DataRow add = new DataRowImpl();
        add.setObject("org_code", params.getObject("org_code"));
        add.setObject("mo_code", params.getObject("mo_code"));
        add.setObject("seq", seq);
        add.setObject("pl_code", moSchedHd.getObject("pl_code"));

        // Without a standard rate record, the schedule's std_cy is used.
        if (stdCyDataTable.isEmpty()) {
            add.setObject("std_cy", moSchedHd.getObject("std_cy"));
        } else {
            add.setObject("std_cy", stdCyDataTable.get(0).getObject("std_cy"));
        }

        add.setObject("t_qty", BigDecimal.ZERO);
        add.setObject("top_t_qty", BigDecimal.ZERO);
        add.setObject("bot_t_qty", BigDecimal.ZERO);
        add.setObject("one_t_qty", BigDecimal.ZERO);
        add.setObject("two_t_qty", BigDecimal.ZERO);
        add.setObject("scrap_qty", BigDecimal.ZERO);
        add.setObject("ld_dpart", BigDecimal.ZERO);
        add.setObject("od_t_qty", BigDecimal.ZERO);
        add.setObject("od_top_t_qty", BigDecimal.ZERO);
        add.setObject("od_bot_t_qty", BigDecimal.ZERO);
        add.setObject("od_one_t_qty", BigDecimal.ZERO);
        add.setObject("od_two_t_qty", BigDecimal.ZERO);
        masterDaoHelper.insertTable("bs_mo_prog", add);

        // bsCrtMoPrewk receives the new seq under aseq.
        bsService.bsCrtMoPrewk(t);
    }

    /**
     * 工单主表更新
     *
     * @param params
     * @param row
     */
    private void saveMaterialMoSwPlMo(DataRow params, DataRow row) {
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", bsMoHd.getString("org_code"));
        p.setString("amo_code", bsMoHd.getString("mo_code"));
        // Same stocking-status refresh as saveMaterialMoSwWuMo, for whole-order orders.
        DataRow r = wmsMoCommonService.wmsGetMoMpStatForMes(p);

        int newMoMpStat = r.getInt("mo_mp_stat");
        if (bsMoHd.getInt("mo_mp_stat") != newMoMpStat) {// 原备料状态和现在得不一样就更新change
            DataRow upMo = new DataRowImpl();
            upMo.setObject("old_org_code", bsMoHd.getObject("org_code"));
            upMo.setObject("old_mo_code", bsMoHd.getObject("mo_code"));
            upMo.setObject("old_mo_mp_stat", bsMoHd.getObject("mo_mp_stat"));
            upMo.setObject("mo_mp_stat", newMoMpStat);
            if (newMoMpStat != 2) {
                upMo.setNull("mo_mp_edate");
                upMo.setObject("old_pm_dpart", bsMoHd.getObject("pm_dpart"));
                upMo.setNull("pm_dpart");
            }
            masterDaoHelper.updateTable("bs_mo", upMo);
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
            bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
            bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
            bsLogDto.getBody().setObject("doc_src_type", 3);//工单
            if (row.exists("bs_mo_log")) {// 传过来的日志
                DataRow bsMoLog = row.getObject("bs_mo_log", DataRow.class);
                DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
                String[] fl = new String[]{"is_tf_lock", "tf_lock_date", "have_paused"};
                // The log row takes the lock fields and have_paused from row.bs_mo_log.
                BsUtils.copyNotBlankValue(bsMoLog, otherBsLogRow, fl);
                if (bsMoLog.existsAndNotEmpty("mo_stat")) {
                    otherBsLogRow.setObject("mo_stat", bsMoLog.getObject("mo_stat"));
                }

            }
            bsService.insertBsDocLog(bsLogDto);
        }
    }

    /**保存物料装载表-批次记录-生成调拨单*/
    private void saveMaterialBsMnLpn(DataRow params, DataRow row) {
        
        Date startTime = masterDaoHelper.getServerDateTime();
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        //更新装载表，准备数据
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        temp.setObject("tf_code", row.getObject("tf_code"));
        temp.setObject("updated_by", requestHelper.getUser().getUserCode());
        temp.setObject("updated_date", startTime);
        // Stamps tf_code on the order's untransferred LPN rows.
        String sql = "update bs_mn_lpn set tf_code=:tf_code,updated_by=:updated_by,updated_date =:updated_date \n" +
            "where org_code =:org_code and mn_code =:mn_code and tf_code is null ";

        String s = "select lpn_id from bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and tf_code is null ";
        // Per-process orders narrow both the count and the update to the passed process and unit.
        if(2 == calResType) {
            if(params.existsAndNotEmpty("wp_code")) {
                sql += "and wp_code=:wp_code";
                s += "and wp_code=:wp_code";
                temp.setObject("wp_code", params.getObject("wp_code"));
            }
            if(params.existsAndNotEmpty("wu_code")) {
                sql += " and wu_code=:wu_code";
                s += " and wu_code=:wu_code";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }
        }
        // Counted first; with none, nothing is updated.
        DataTable dts = masterDaoHelper.select(s, temp);
        if(dts.isEmpty()) {
            return;
        }
        int update = masterDaoHelper.update(sql, temp);
        // The updated count must equal the selected count, otherwise common.zero.row.affected is
        // raised.
        if(update != dts.size()) {
            String msg = messageHelper.getAsFormat("common.zero.row.affected", "bs_mn_lpn");
            throw new BusinessException(msg);
        }
    }

    /**保存物料调拨记录-生成调拨单*/
    private void saveMaterialTbResult(DataRow params, DataRow row) {
        // For each tb_result row the LPN is updated, then a transfer-material record is inserted.
        DataTable tbResult = row.getObject("tb_result", DataTable.class);
        tbResult.forEach(b ->{
            //物料装载表
            saveMaterialTbResultBml(params, row, b);

            //工单调拨物料表
            saveMaterialTbResultBmtm(params, row, b);
        });
    }

    private void saveMaterialTbResultbmtm(DataRow params, DataRow row) {
        // Skipped when tb_result_db is missing, empty, or a single row without mo_code.
        if(row.notExists("tb_result_db")) return;

        DataTable tbResultDb = row.getObject("tb_result_db", DataTable.class);
        if(tbResultDb.isEmpty()) return;

        if(tbResultDb.size() == 1 && tbResultDb.get(0).existsAndIsEmpty("mo_code")) return;

        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // mo_hd_new must exist; prod_code is the target order's.
        DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);

        DataTable adds = new DataTable();
        tbResultDb.forEach(b ->{
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            add.setObject("bs_mo_tf_mtrl_id", uuidHelper.next());
            add.setObject("org_code", moHd.getObject("org_code"));
            add.setObject("mo_code", b.getObject("mo_code"));
            // Placeholder values: mn_inc 0, lpn_id '-', lpn_mp_stat 0 and tf_m_stat 4.
            add.setObject("mn_inc", 0);
            add.setObject("prod_code", moHdNew.getObject("prod_code"));
            add.setObject("lpn_id","-");
            add.setObject("wp_code", b.getObject("wp_code"));
            add.setObject("wu_code", b.getObject("wu_code"));
            add.setObject("pl_code", b.getObject("pl_code"));
            add.setObject("dev_code", b.getObject("dev_code"));
            add.setObject("sub_code", b.getObject("sub_code"));
            add.setObject("pos_code", b.getObject("pos_code"));
            add.setObject("pos_type", b.getObject("pos_type"));
            add.setObject("lpn_mp_stat", 0);
            add.setObject("mtrl_code", b.getObject("mtrl_code"));
            add.setObject("is_main", b.getObject("is_main"));
            add.setObject("main_code", b.getObject("main_code"));
            add.setObject("tf_code", row.getObject("tf_code"));
            add.setObject("tf_m_stat", 4);
            add.setObject("is_auto_bind", "n");
            add.setObject("is_check_qty", "n");
        });
        masterDaoHelper.insertTable("bs_mo_tf_mtrl", adds.getRows());
    }

    private void saveMaterialTbResultBmtm(DataRow params,DataRow row,DataRowImpl b) {
        //生成调拨后的物料
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow add = new DataRowImpl();
        add.setObject("bs_mo_tf_mtrl_id", uuidHelper.next());
        add.setObject("org_code", params.getObject("org_code"));
        add.setObject("mo_code", params.getObject("mo_code"));
        add.setObject("prod_code", moHd.getObject("prod_code"));
        add.setObject("is_auto_bind", "n");

        // tf_m_stat maps to lpn_mp_stat as 1→4, 2→1, 3→6 and 5→3; other values set none.
        if (1 == b.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 4);
        } else if (2 == b.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 1);
        } else if (3 == b.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 6);
        } else if (5 == b.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 3);
        }

        String[] filed={"mn_inc","wp_code","wu_code","pl_code","dev_code","sub_code",
            "pos_code","pos_type","check_cause","is_check_qty","mp_stat_t",
            "pos_code_t","sub_code_t","mo_code_t","dev_code_t","pl_code_t",
            "wu_code_t","wp_code_t","remain_qty","loss_qty","used_qty",
            "tf_m_stat","tf_code","lpn_id","lpn","mtrl_code","is_main","main_code","main_code_t"};
        // Copies the listed fields from the tb_result row.
        BsUtils.copyNotBlankValue(b,add,filed);
        // row.tf_code takes precedence over a copied tf_code.
        if(row.existsAndNotEmpty("tf_code")) {
            add.setObject("tf_code", row.getObject("tf_code"));
        }
        // mn_code_t is stored as mo_code_t.
        if(b.existsAndNotEmpty("mn_code_t")){
            add.setObject("mo_code_t", b.getObject("mn_code_t"));
        }

        masterDaoHelper.insertTable("bs_mo_tf_mtrl", add);
    }

    private void saveMaterialTbResultLog(DataRow params, DataRow row,DataRow stockUp,DataRow dataRow) {
        // Stock log for the used-up mark, event EVT_MES00006.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00006");
        bsLogDto.getBody().setObject("mtrl_code", dataRow.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", params.getObject("mo_code"));
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
        otherBsLogRow.setObject("old_lpn", dataRow.getObject("lpn"));
        otherBsLogRow.setObject("old_lpn_id", dataRow.getObject("lpn_id"));
        otherBsLogRow.setObject("old_is_useup", stockUp.getObject("old_is_useup"));
        otherBsLogRow.setObject("is_useup", stockUp.getObject("is_useup"));
        bsService.insertBsLog(bsLogDto);
    }

    private void saveMaterialTbResultBml(DataRow params, DataRow row,DataRowImpl b) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        // Reads the order's LPN rows with this mn_inc.
        String sql = "select main_code_t,mn_inc,org_code,mn_code,lpn_id, lpn, out_store_code, out_storeloc_code, mtrl_code,\n" +
            "main_code, is_main, mtrl_spcl, lotno, sku_code, is_cmp_sku,\n" +
            "lpn_init_qty, lpn_out_stat, lpn_mp_stat, is_rcv, rcv_by, rcv_date,\n" +
            "is_wrqueue, bk_qty, bk_by, bk_date, lbk_qty, bk_type, is_rc,\n" +
            "in_store_code, remain_qty, mn_out_way, is_out_qc, userrt_initqty,\n" +
            "overbk_qty, wp_code, pl_code, dev_code, wu_code, sub_code, pos_code,\n" +
            "pos_type, dosage, is_bind, feeder_code, bind_by, bind_date, unbind_by,\n" +
            "unbind_date, ld_by, ld_date, lld_qty, ud_by, ud_date, lud_qty, mn_code_t,\n" +
            "wp_code_t, pl_code_t, dev_code_t, wu_code_t, sub_code_t, pos_code_t,\n" +
            "mp_stat_t, is_auto_bind, is_check_qty, check_cause, is_online_check, \n" +
            "online_check_by, online_check_date, tf_code, tf_m_stat from bs_mn_lpn \n" +
            "where mn_src_type =2 and org_code =:org_code and mn_code =:mn_code and mn_inc =:mn_inc ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        temp.setObject("mn_inc", b.getObject("mn_inc"));

        DataTable dts = masterDaoHelper.select(sql, temp);
        DataTable ups = new DataTable();
        dts.forEach(k -> {
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mn_src_type", 2);
            up.setObject("old_mn_code", params.getObject("mo_code"));
            up.setObject("old_tf_code", k.getObject("tf_code"));
            up.setObject("old_mn_inc", k.getObject("mn_inc"));
            up.setObject("tf_code", row.getObject("tf_code"));

            up.setObject("old_mp_stat_t", k.getObject("mp_stat_t"));
            up.setObject("mp_stat_t", b.getObject("mp_stat_t"));

            up.setObject("old_tf_m_stat", k.getObject("tf_m_stat"));
            up.setObject("tf_m_stat", b.getObject("tf_m_stat"));
            // Same tf_m_stat to lpn_mp_stat mapping as saveMaterialTbResultBmtm.
            if(b.getInt("tf_m_stat") == 1){
                up.setObject("lpn_mp_stat", 4);
            }else if(b.getInt("tf_m_stat") == 2){
                up.setObject("lpn_mp_stat", 1);
            }else if(b.getInt("tf_m_stat") == 3){
                up.setObject("lpn_mp_stat", 6);
            }else if(b.getInt("tf_m_stat") == 5){
                up.setObject("lpn_mp_stat", 3);
            }
            // old_lpn_mp_stat is set only when a new value is.
            if(up.exists("lpn_mp_stat")){
                up.setObject("old_lpn_mp_stat", k.getObject("lpn_mp_stat"));
            }

            up.setObject("old_mn_code_t", k.getObject("mn_code_t"));
            up.setObject("mn_code_t", b.getObject("mn_code_t"));

            up.setObject("old_wp_code_t", k.getObject("wp_code_t"));
            up.setObject("wp_code_t", b.getObject("wp_code_t"));

            up.setObject("old_wu_code_t", k.getObject("wu_code_t"));
            up.setObject("wu_code_t", b.getObject("wu_code_t"));

            up.setObject("old_pl_code_t", k.getObject("pl_code_t"));
            up.setObject("pl_code_t", b.getObject("pl_code_t"));

            up.setObject("old_dev_code_t", k.getObject("dev_code_t"));
            up.setObject("dev_code_t", b.getObject("dev_code_t"));

            up.setObject("old_sub_code_t", k.getObject("sub_code_t"));
            // sub_code_t takes the passed value, else '-' when a target device is given, else it
            // is left unset.
            if (b.existsAndNotEmpty("sub_code_t")) {
                up.setObject("sub_code_t", b.getObject("sub_code_t"));
            } else if (b.existsAndNotEmpty("dev_code_t")) {
                up.setObject("sub_code_t", "-");
            }

            up.setObject("old_pos_code_t", k.getObject("pos_code_t"));
            up.setObject("pos_code_t", b.getObject("pos_code_t"));

            up.setObject("old_main_code_t", k.getObject("main_code_t"));
            up.setObject("main_code_t", b.getObject("main_code_t"));

            up.setObject("old_is_check_qty", k.getObject("is_check_qty"));
            up.setObject("is_check_qty", b.getObject("is_check_qty"));

            up.setObject("old_check_cause", k.getObject("check_cause"));
            up.setObject("check_cause", b.getObject("check_cause"));

            //按工序重新分配工作单元
            if(calResType == 2){
                // Per-process orders may move the LPN to another unit.
                saveMaterialTbResultBmlWu(params,b,k,up);
            }
        });
        if(ups.isNotEmpty()) {
            masterDaoHelper.updateTable("bs_mn_lpn", ups.getRows());
        }

        // tf_m_stat 5 marks the stock used up (is_useup y) when it is still n, and logs that
        // change.
        if(b.getInt("tf_m_stat") == 5) {
            DataRow stockUp = new DataRowImpl();
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_lpn_stock");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("lpn_id", b.getObject("lpn_id"));
            in.setLong("check_type", 1L);
            DataRow dataRow = checkHelper.checkData(in);
            if ("n".equals(dataRow.getString("is_useup"))) {
                stockUp.setObject("old_lpn_id", dataRow.getObject("lpn_id"));
                stockUp.setObject("old_is_useup", dataRow.getObject("is_useup"));
                stockUp.setObject("is_useup", "y");
                masterDaoHelper.updateTable("bs_lpn_stock", stockUp);
                saveMaterialTbResultLog(params, row, stockUp, dataRow);
            }
        }
    }

    private void saveMaterialTbResultBmlWu(DataRow params, DataRowImpl b,DataRowImpl k,DataRow up) {
        // Only LPNs with tf_m_stat 2 are moved.
        if (2 == b.getInt("tf_m_stat")) {
            // Material allocations joined to the newest progress row per process and unit of
            // non-NG, rnd type 1 processes, keeping those not at wp_stat 4.
            String sql1 = "select mtrl_code,a.wp_code,b.wu_code,b.wp_stat\n" +
                    "from (\n" +
                    "  select mtrl_code,wp_code  \n" +
                    "  from bs_mo_mtrlloc " +
                    "where org_code=:org_code and mo_code=:mo_code group by mtrl_code,wp_code) a \n" +
                    "  inner join (\n" +
                    "   select wp_code,wp_stat,wu_code\n" +
                    "   from ( \n" +
                    "      select c.wp_code,b.wu_code,b.wp_stat,row_number() " +
                    "over(partition by b.mo_tpwp_id,b.wu_code order by b.mo_tpwp_id, " +
                    "b.wu_code,b.seq desc) rw\n" +
                    "    from bs_mo a \n" +
                    "      inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                    "      inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id \n" +
                    "    where a.org_code=:org_code  and a.mo_code=:mo_code and c.is_ngdeal_wp='n'" +
                    " and c.is_rnd_wp_type=1 and b.is_cancel = 'n' \n" +
                    "   ) x where rw=1 \n" +
                    "  ) b on a.wp_code=b.wp_code\n" +
                    "where b.wp_stat <>4\n";
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mo_code", params.getObject("mo_code"));
            DataTable dsWu = masterDaoHelper.select(sql1, temp);

            // Success transfers only.
            if (params.getInt("tf_mo_stat") == 1) {

                List<DataRowImpl> wus = dsWu.stream().filter(
                        j -> j.getString("mtrl_code").equals(k.getString("mtrl_code")))
                        .collect(Collectors.toList());
                if (!wus.isEmpty()) {
                    // Prefers another unit of the passed process; otherwise takes the first other
                    // unit, for this material, whose newest progress is not at 4.
                    List<DataRowImpl> wus1 = wus.stream().filter(o ->
                            o.getString("wp_code").equals(params.getString("wp_code")
                                    ) && !o.getString("wu_code").equals(k.getString("wu_code"))
                    ).collect(Collectors.toList());
                    if (!wus1.isEmpty()) {
                        up.setObject("old_wp_code", k.getObject("wp_code"));
                        up.setObject("wp_code", params.getObject("wp_code"));
                        up.setObject("old_wu_code", k.getObject("wu_code"));
                        up.setObject("wu_code", wus1.get(0).getObject("wu_code"));
                    } else {
                        List<DataRowImpl> wus2 = wus.stream().filter(o -> o.getString("mtrl_code").equals(
                                k.getString("mtrl_code")) && !o.getString("wu_code"
                        ).equals(k.getString("wu_code"))).collect(Collectors.toList());
                        if (!wus2.isEmpty()) {
                            up.setObject("old_wp_code", k.getObject("wp_code"));
                            up.setObject("wp_code", wus2.get(0).getObject("wp_code"));
                            up.setObject("old_wu_code", k.getObject("wu_code"));
                            up.setObject("wu_code", wus2.get(0).getObject("wu_code"));
                        }
                    }
                }
            }
        }
    }

    /**发料表-生成调拨单*/
    private void saveMaterialMmml(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        // The order's untransferred issue records.
        String sql="select global_id,tf_code from mes_mo_mtrl_ld\n" +
            "where org_code=:org_code and mo_code=:mo_code and tf_code is null ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        if(params.existsAndNotEmpty("wp_code")) {
            temp.setObject("wp_code", params.getObject("wp_code"));
            sql += " and wp_code=:wp_code ";
        }
        // The process filter applies to all orders, the unit filter only to per-process ones.
        if(params.existsAndNotEmpty("wu_code") && 2 == calResType) {
            temp.setObject("wu_code", params.getObject("wu_code"));
            sql += " and wu_code=:wu_code ";
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        if(dts.isEmpty()) {
            return;
        }
        String upSql = "update mes_mo_mtrl_ld set tf_code=:tf_code,updated_by =:updated_by,updated_date=:updated_date \n" +
            " where org_code=:org_code and mo_code=:mo_code and tf_code is null ";

        DataRow up = new DataRowImpl();
        up.setObject("org_code", params.getObject("org_code"));
        up.setObject("mo_code", params.getObject("mo_code"));
        up.setObject("tf_code", row.getObject("tf_code"));
        up.setObject("updated_by", requestHelper.getUser().getUserCode());
        up.setObject("updated_date", masterDaoHelper.getServerDateTime());

        if(params.existsAndNotEmpty("wp_code")) {
            up.setObject("wp_code", params.getObject("wp_code"));
            upSql += " and wp_code=:wp_code ";
        }
        if(params.existsAndNotEmpty("wu_code") && 2 == calResType) {
            up.setObject("wu_code", params.getObject("wu_code"));
            upSql += " and wu_code=:wu_code ";
        }
        // Zero updated rows raise common.zero.row.affected.
        int update = masterDaoHelper.update(upSql, up);
        if(update == 0) {
            String msg = messageHelper.getAsFormat("common.zero.row.affected", "mes_mo_mtrl_ld");
            throw new BusinessException(msg);
        }
    }

    /**保存上线任务单收集员工*/
    private void checkPostDownTfPtl(DataRow params, DataRow row) {
        // post_tf_list holds the post records marked 2.
        DataTable dsPostLd = row.getObject("post_tf_list", DataTable.class);
        List<String> puList = new ArrayList<>();
        dsPostLd.forEach(b ->{
            // One on-line entry per employee.
            if(puList.contains(b.getString("pstld_user"))) {
                return;
            }
            puList.add(b.getString("pstld_user"));
            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code", params.getObject("org_code"));
            // Puts the employee on line for the target order with employee checks skipped
            // (ais_em_skip y).
            temp.setObject("amo_code", params.getObject("mo_code_t"));
            temp.setObject("awp_code", b.getObject("wp_code"));
            temp.setObject("awu_code", b.getObject("wu_code"));
            temp.setObject("aps_code", b.getObject("ps_code"));
            temp.setObject("aem_code", b.getObject("pstld_user"));
            temp.setObject("ais_em_skip", "y");
            if(params.existsAndNotEmpty("tf_code")) {
                temp.setObject("atf_code", params.getObject("tf_code"));
            }
            // Check, then save.
            mesPostService.checkMesPostOnLine(temp);
            mesPostService.saveMesPostOnLine(temp);
        });
    }

    /**下线任务单-收集员工*/
    private void checkPostDownTfDpl(DataRow params, DataRow row) {
        // Every active post record in ds_post_ld goes off line.
        DataTable dsPostLd = row.getObject("ds_post_ld", DataTable.class);
        dsPostLd.forEach(b ->{
            DataRow t = new DataRowImpl();
            t.setObject("aorg_code", params.getObject("org_code"));
            t.setObject("amo_code", params.getObject("mo_code"));
            t.setObject("aem_code", b.getObject("pstld_user"));
            if(b.existsAndNotEmpty("wp_code")) {
                t.setObject("awp_code", b.getObject("wp_code"));
            }
            if(b.existsAndNotEmpty("wu_code")) {
                t.setObject("awu_code", b.getObject("wu_code"));
            }
            if(params.existsAndNotEmpty("tf_code")) {
                t.setObject("atf_code", params.getObject("tf_code"));
            }
            if(b.existsAndNotEmpty("post_deal_type")) {
                t.setObject("apost_deal_type", b.getObject("post_deal_type"));
            }else {
                // post_deal_type defaults to 1.
                t.setObject("apost_deal_type", 1);
            }
            mesPostCommonService.mesPostOffLineByScope(t);
        });
    }

    private void checkPdTfNotDsPostMn(DataRow olds, DataRow result)
    {
    	// Skipped when a blanket type 1 has been chosen.
    	if (result.exists("t_post_deal_type") && result.getInt("t_post_deal_type") == 1) {
    		return;
    	}
    	
    	DataTable dsPostMn = result.getObject("ds_post_mn",DataTable.class);
    	//当前作业计划无生产准备
    	if(dsPostMn.isEmpty()) {
    		// No post requirement left: blanket type 1.
    		result.setInt("t_post_deal_type", 1);
    		return;
    	}

    	//把匹配到的工号对应的实际数和所需数记录下来
    	DataTable dsPostLd = result.getObject("ds_post_ld",DataTable.class);
    	// a_list caches the on-line count per post + process + unit.
    	Map<String,Long> aList = new HashMap<>(dsPostLd.size());
    	result.setObject("a_list", aList);
    	
    	dsPostLd.forEach(b -> {
    		//查询工号是否有配置跟当前工序
    		checkPdTfNotDsPostMnDsCk(olds, result, b);
    		DataTable dsCheckPost = result.getObject("ds_check_post",DataTable.class);
    		//工号无岗位或岗位没有配置组织工群
    		if (dsCheckPost.isEmpty()) {
    			// One employee without a matching post sets the blanket type 1 for the order,
    			// while the loop goes on with the other records.
    			result.setInt("t_post_deal_type", 1);
    			return;
    		}
    		
    		//查询组织工群和层级
    		checkPdTfNotDsPostMnMgl(olds, result);
    		
    		//默认不需要调度
    		boolean isTf=false;
    		// is_tf is reset for each record.
    		result.setObject("is_tf", isTf);
    		
    		//如果工号有生产准备
    		checkPdTfDsPostLdIsEmDs(olds, result);
    		// The match tables are reset just above, so each record is matched on its own.
    		checkPdTfNotDsPostMnFor(olds, result, b);
    		checkPdTfNotDpmDmswmNot(olds, result, b);
    		
    	});
    	
    }

    private void checkPdTfNotDpmDmswmNot(DataRow olds, DataRow result, DataRowImpl b){
    	Map<String,Long> aList = result.getObject("a_list",Map.class);
    	DataTable dsMoSchedWpMatch = result.getObject("ds_mo_sched_wp_match",DataTable.class);
    	// No schedule match: the record gets type 1 without counting.
    	if(dsMoSchedWpMatch.isEmpty()){
    		ckPdTfNotDpmDmswmNotIsTf(olds, result, b);
    		return;
    	}
    	
    	String psCode = b.getString("ps_code");
		String wpCode = b.getString("wp_code");
		String wuCode = b.getString("wu_code");
		// The key joins post, process and unit without a separator.
		String pww=psCode+wpCode+wuCode;
    	boolean key=aList.containsKey(pww);
    	long onlineqty=0;//正在生产数量
    	
    	if(!key) {
    		DataRow temp = new DataRowImpl();
    		temp.setObject("org_code", olds.getObject("org_code"));
    		temp.setObject("mo_code_t", olds.getObject("mo_code_t"));
    		temp.setObject("wp_code", wpCode);
    		temp.setObject("ps_code", psCode);
    		// Counts active post records (pstld_stat 1) of the target order for the post and
    		// process; the unit comes from olds.
    		String sql="select count(1) onlineqty  \n"+
    				"from mes_mo_post_ld \n"+
    				"where org_code=:org_code \n"+
    				"and mo_code=:mo_code_t  and wp_code=:wp_code \n"+
    				"and ps_code=:ps_code and pstld_stat=1";
        	if(olds.existsAndNotEmpty("wu_code")){
        		sql+=" and wu_code=:wu_code ";
        		temp.setObject("wu_code",olds.getObject("wu_code"));
        }
    	DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
    	aList.put(pww, dataRow.getLong("onlineqty"));
    	onlineqty=dataRow.getLong("onlineqty");
    	}else {
    		onlineqty=aList.get(pww);
    	}
    	
    	DataTable dsPostMnMatchs = result.getObject("ds_post_mn_match",DataTable.class);
    	//匹配生产控制项最大的配置
    	DataRow dsPostMnMatch = dsPostMnMatchs.get(dsPostMnMatchs.size()-1);
		long stdPunm = dsPostMnMatch.getLong("std_pnum");
		// With std_pnum 2 and 1 on line, the count becomes 2 and the record is marked to move; the
		// next one with the same key stays.
		if (onlineqty < stdPunm) {
			onlineqty+=1;
			aList.put(pww, onlineqty);
			result.setObject("is_tf", true);
		}
		
		ckPdTfNotDpmDmswmNotIsTf(olds, result, b);
    }

    private void ckPdTfNotDpmDmswmNotIsTf(DataRow olds, DataRow result, DataRowImpl b){
    	Boolean isTf = result.getObject("is_tf",Boolean.class);
    	// is_tf true gives 2; false gives 1.
    	if (isTf) {
		    //需要调度，等待调度
    		b.setInt("post_deal_type", 2);
        }else {
		    //不需要调度
    		b.setInt("post_deal_type", 1);
        }
    	b.setObject("tf_code", olds.getObject("tf_code"));
    }

    private void checkPdTfNotDsPostMnFor(DataRow olds, DataRow result, DataRowImpl b){
    	DataTable dsPostMn = result.getObject("ds_post_mn",DataTable.class);
    	String psCode = b.getString("ps_code");
    	String wpCode = b.getString("wp_code");

    	dsPostMn.forEach(k -> {
    		String psCodek=k.getString("ps_code");
    		String wpCodek=k.getString("wp_code");
    		// Matches on post + process.
    		if (!(psCode + wpCode).equals(psCodek + wpCodek)) {
    			return;
    		}
    		
    		//如果生产准备有配组织工群
    		if(k.existsAndNotEmpty("gop_code")) {
    			checkPdTfNotDsPostMnMglm(olds, result, k);
    			// A requirement whose group level is above the employee's is skipped; for example
    			// 3 > 2.
    			DataRow moGopLevelMn = result.getObject("mo_gop_level_mn",DataRow.class);
        		DataRow moGopLevel = result.getObject("mo_gop_level",DataRow.class);
        		
        		//如果生产准备维护的层阶大于操作工号的层级
        		if(moGopLevelMn.getInt("gop_level")>moGopLevel.getInt("gop_level")) {
        			return;
        		}
        	}
    		
    	    // The matched requirement is added, then the target's schedule for its process is
    	    // loaded and matched.
    	    DataTable dsPostMnMatch = result.getObject("ds_post_mn_match",DataTable.class);
    	    dsPostMnMatch.add(k);
    		
    		// 查询当前工单的加工计划
    		checkPdTfNotDsPostMnDmsw(olds, result, k);
    	    // 保存满足条件的作业计划
    		checkPdTfNotDsPostMnDmswFor(olds, result, b, k);
    	});
    	
    }

    private void checkPdTfNotDsPostMnDmswFor(DataRow olds, DataRow result, DataRowImpl b,DataRowImpl k){
    	DataTable dsMoSchedWp = result.getObject("ds_mo_sched_wp",DataTable.class);
        DataTable dsMoSchedWpMatch = result.getObject("ds_mo_sched_wp_match",DataTable.class);
        
        for (int i=0; i < dsMoSchedWp.size(); i++){
           DataRow dataRow=dsMoSchedWp.get(i);
           DataRowImpl temp=new DataRowImpl();
           temp.addAll(dataRow);
           
           //本工单本工序数据和作业计划数据都没有工作单元的话，则保存作业计划
           if((b.notExistsOrIsEmpty("wu_code")) 
          		 && (dataRow.notExistsOrIsEmpty("wu_code"))){
             // Same unit rule as the tool matching: both without unit, or both with the same unit,
             // and only the first fit is kept.
             dsMoSchedWpMatch.add(temp);
             break;
           }else if(dataRow.existsAndNotEmpty("wu_code")
          		 && b.existsAndNotEmpty("wu_code")){
              if (StringUtils.equals(dataRow.getString("wu_code"),b.getString("wu_code"))) {
                  dsMoSchedWpMatch.add(temp);
                  break;
                  }
             } else{
          	  continue;
           }
       }
    }

    private void checkPdTfNotDsPostMnDmsw(DataRow olds, DataRow result, DataRowImpl k){
    	String sql="select a.global_id, a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.p_qty, a.wp_pbdate, a.wp_pedate, a.std_cy, a.person_num, a.is_cancel from bs_mo_sched_wp a \n"+
    	            "left join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id  \n"+
    			    "where a.org_code=:org_code and a.mo_code=:mo_code \n"+
    	            "and b.wp_code=:wp_code and a.is_cancel ='n' ";
    	DataRow temp=new DataRowImpl();
    	temp.setObject("org_code", olds.getObject("org_code"));
    	temp.setObject("mo_code",olds.getObject("mo_code_t"));
    	temp.setObject("wp_code",k.getObject("wp_code"));
    	
    	DataTable dts = masterDaoHelper.select(sql, temp);
    	// Replaced for each matching requirement row.
    	result.setObject("ds_mo_sched_wp", dts);
    }

    private void checkPdTfNotDsPostMnMglm(DataRow olds, DataRow result, DataRowImpl k){
    	DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_gop");
        in.setObject("org_code", olds.getObject("org_code"));
        in.setObject("gop_code", k.getObject("gop_code"));
        in.setLong("check_type", 1);
        // Group record of the requirement.
        DataRow dataRow =  checkHelper.checkData(in);
        
    	result.setObject("mo_gop_level_mn", dataRow);
    }

    private void checkPdTfNotDsPostMnMgl(DataRow olds, DataRow result){
    	DataTable dsCheckPost=result.getObject("ds_check_post",DataTable.class);
    	// Uses the employee's first post row.
    	DataRow tempData=dsCheckPost.get(0);
    	//如果操作工号的工序下的岗位没有配置组织工群的话，层级取0
    	if(tempData.notExistsOrIsEmpty("gop_code")){
    	  // No group on the post gives level 0, so any requirement with a group level above 0 is
    	  // skipped.
    	  DataRow temp = new DataRowImpl();
    	  temp.setInt("gop_level", 0);
    	  result.setObject("mo_gop_level", temp);
    	  return;
    	}
    	DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_gop");
        in.setObject("org_code", olds.getObject("org_code"));
        in.setObject("gop_code",dsCheckPost.get(0).getObject("gop_code"));
        in.setLong("check_type", 1);
        DataRow dataRow =  checkHelper.checkData(in);
    	result.setObject("mo_gop_level", dataRow);
    }

    private void checkPdTfNotDsPostMnDsCk(DataRow olds, DataRow result,DataRowImpl b) {
    	DataRow temp = new DataRowImpl();
    	temp.setObject("pstld_user",b.getObject("pstld_user"));
    	temp.setObject("ps_code",b.getObject("ps_code"));
    	// The employee's post assignments for the post code, with their group.
    	String sql = "select gop_code from bs_emp_post where em_code =:pstld_user and ps_code =:ps_code ";
    	DataTable dts = masterDaoHelper.select(sql, temp);
    	result.setObject("ds_check_post", dts);
    }

    private void checkPostDownTfTpdt1(DataRow olds, DataRow result) {
    	DataTable dsPostLd = result.getObject("ds_post_ld",DataTable.class);
    	// A blanket type 1 is written to every record.
    	int tPostDealType = result.getInt("t_post_deal_type");
    	if(1 == tPostDealType) {
    		dsPostLd.forEach(b -> {
    			b.setObject("post_deal_type", tPostDealType);
    			b.setObject("tf_code", olds.getObject("tf_code"));
    		});
    	}
    	
    	DataTable postTfList = new DataTable();
    	result.setObject("post_tf_list", postTfList);
    	// The records marked 2 go on line later.
    	dsPostLd.forEach(b -> {
    		if(b.getInt("post_deal_type") == 2) {
    			postTfList.add(b);
    		}
    	});
    }

    /**
     * 判断生产准备有配组织工群的是否需要调度
     */
    private void checkPdTfDsPostLdIsEm(DataRow olds, DataRow result)
    {
    	// Reset on each call.
    	result.setInt("t_post_deal_type", 0);
    	
    	// post_tf_type 1 gives blanket type 1.
    	if(olds.getInt("post_tf_type")==1) {
    		result.setInt("t_post_deal_type", 1);//只处理调度前操作
    		return;
    	}
    	if(olds.getInt("post_tf_type")==2) {//下达后调度处理操作
    		// Without a target order, blanket type 1.
    		if(olds.notExistsOrIsEmpty("mo_code_t")) {
    			result.setInt("t_post_deal_type", 1);
    			return;
    		}
    		//是否分工序领料的工单
    		if(checkMoProgWpStat(olds,result)) {
    			// The target already has wp_stat 4 progress for the process and unit: blanket type
    			// 1.
    			result.setInt("t_post_deal_type", 1);
    			return;
    		}
    		
    		checkPdTfDsPostLdIsEmWpList(olds,result);
        	//查询生产准备
        	checkPdTfDsPostLdIsEmDsPostMn(olds,result);
        	//初始化数据集
        	checkPdTfDsPostLdIsEmDs(olds,result);
    	}
    	
    	
    }

    /**
     * 判断目标工单当前工序和工作单元是否有状态为4的加工进度
     * @param olds
     * @param result
     * @return  true：存在此类加工进度
     */
    private boolean checkMoProgWpStat(DataRow olds, DataRow result) {
    	// false without a target order.
    	if(olds.notExistsOrIsEmpty("mo_code_t")) return false;
    	//是否分工序领料的工单
    	DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", olds.getObject("org_code"));
        in.setObject("mo_code", olds.getObject("mo_code_t"));
        in.setLong("check_type", 1);

        DataRow motHd=checkHelper.checkData(in);
        // Only per-process targets, and only with both process and unit, are checked.
        if (2==motHd.getInt("cal_res_type")) {
        	if(olds.notExistsOrIsEmpty("wp_code") || olds.notExistsOrIsEmpty("wu_code")) return false;
        	//取消或报废的加工单不再提示
        	String sql = "select 1  from bs_mo_prog_wp a\n"+
					"left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n"+
					"where a.org_code = :org_code and a.mo_code =:mo_code and a.is_cancel ='n' \n"+
					"and b.wp_code =:wp_code and a.wu_code = :wu_code and a.wp_stat = 4 ";
        	DataRow t = new DataRowImpl();
        	t.addAll(olds, new String[] {"org_code", "wp_code","wu_code"});
        	t.setObject("mo_code", olds.getObject("mo_code_t"));
        	// true when an uncancelled wp_stat 4 progress row exists.
        	if(masterDaoHelper.hasData(sql, t)) {
        		return true;
        	}
        	
        }
        return false;
    }

    private void checkPdTfDsPostLdIsEmDs(DataRow olds, DataRow result) {
    	//初始化匹配到的生产准备控制项
    	DataTable dsPostMnMatch =new DataTable();
    	DataTable dsMoSchedWpMatch =new DataTable();
        result.setObject("ds_post_mn_match", dsPostMnMatch);
        //保存匹配到的作业计划
        result.setObject("ds_mo_sched_wp_match", dsMoSchedWpMatch);
        
    }

    /**
     * 工单的生产准备
     * @param olds
     * @param result
     */
    private void checkPdTfDsPostLdIsEmDsPostMn(DataRow olds, DataRow result) {
    	List wpList = result.getObject("wp_list",List.class);
    	DataRow temp = new DataRowImpl();
    	temp.setObject("org_code", olds.getObject("org_code"));
    	temp.setObject("mo_code_t", olds.getObject("mo_code_t"));
    	temp.setObject("wp_list",wpList);
    	// Reads the target's post requirements for the processes in wp_list, leaving out a process
    	// once an uncancelled, untransferred progress row of it has wp_pstld_stat 10.
    	String sql = "select a.global_id, a.org_code, a.mo_code, a.seq, a.wp_code, a.ps_code, a.gop_code, a.std_pnum from bs_mo_mn_post a where a.org_code=:org_code and a.mo_code=:mo_code_t and a.wp_code in (:wp_list)\n"+
    			     "and not exists " + 
    			     " (select 1 from bs_mo_prog_wp x \n" + 
    			     "   inner join bs_mo_tpwp y on x.org_code=y.org_code and x.mo_code=y.mo_code and x.mo_tpwp_id=y.mo_tpwp_id \n" + 
    			     "   where x.org_code=a.org_code and x.mo_code=a.mo_code and y.wp_code=a.wp_code and x.wp_pstld_stat=10 \n" + 
    			     "   and x.org_code=:org_code and x.mo_code=:mo_code_t and x.is_cancel='n' and x.tf_code is null)";

    	
    	DataTable dts = masterDaoHelper.select(sql, temp);
    	result.setObject("ds_post_mn", dts);
    }

    private void checkPdTfDsPostLdIsEmWpList(DataRow olds, DataRow result) {
    	DataTable dsPostLd = result.getObject("ds_post_ld",DataTable.class);
    	// One entry per distinct wp_code.
    	Map<String,Object> wpMap = new HashMap<>(dsPostLd.size());
    	dsPostLd.forEach(b -> {
    		wpMap.put(b.getString("wp_code"), b);
    	});
    	
    	List<String> wpList = new ArrayList<>(dsPostLd.size());
    	result.setObject("wp_list", wpList);
    	for (Iterator iterator = wpMap.keySet().iterator(); iterator.hasNext();) {
    		wpList.add((String)iterator.next());
		}
    	
    }

    /**
     * 查询工单的在岗记录
     */
    private void checkPdTfDsPostLd(DataRow olds, DataRow result) {
    	// Active post records (pstld_stat 1) of the current order.
    	DataRow moHd = result.getObject("mo_hd",DataRow.class);
    	int calResType=moHd.getInt("cal_res_type");
    	//查询在岗记录
    	String sql = "select post_ld_id, org_code, mo_code, wp_code, pl_code,\n"+
            "dev_code, wu_code, pstld_stat, pstld_date, pstld_user,\n"+
            "ps_code, gop_code, this_op_times, tot_op_times, aup_op_times,\n"+
            "skd_pstld_user, ptud_date, tf_code, post_deal_type\n"+
            "from mes_mo_post_ld where org_code=:org_code and mo_code=:mo_code \n"+
            "and pstld_stat=1 ";
    	DataRow temp = new DataRowImpl();
    	temp.setObject("org_code", olds.getObject("org_code"));
    	temp.setObject("mo_code", olds.getObject("mo_code"));
    	// Per-process orders narrow the records to the passed process and unit.
    	if(2==calResType){//具体工序
    	   if(olds.existsAndNotEmpty("wp_code")){
    		 sql+=" and wp_code=:wp_code ";
    		 temp.setObject("wp_code", olds.getObject("wp_code"));
    	   }
    	      if(olds.existsAndNotEmpty("wu_code")){
    		     sql+=" and wu_code=:wu_code ";
    		     temp.setObject("wu_code", olds.getObject("wu_code"));
    	    }
    	}
      
    	DataTable dts = masterDaoHelper.select(sql, temp);
    	//如果无需调度
    	if(dts.isEmpty()) {
    		// No active post: end is set so checkPostDownTf stops.
    		olds.setObject("end", "y");
    		return;
    	}
    	result.setObject("ds_post_ld", dts);
    }

    private void ckPostDownTfParams(DataRow olds){
    	// Also clears an end left by an earlier step.
    	checkHelper.checkParams(olds, new String[]{"org_code","mo_code","post_tf_type","tf_code"}, 3);
    	//清除上次的结束标记
    	if(olds.exists("end")) {
    		olds.remove("end");
    	}
    	
    	// row with mo_hd is created only when missing.
    	if(olds.notExists("row")) {
    		DataRow row = new DataRowImpl();
    		olds.setObject("row",row);
    		//工单基础数据
    		DataRow in = new DataRowImpl();
    	    in.setString("model_code", "bs_mo");
    	    in.setObject("org_code", olds.getObject("org_code"));
    	    in.setObject("mo_code", olds.getObject("mo_code"));
    	    in.setLong("check_type", 1);
    	    DataRow dataRow = checkHelper.checkData(in);
    		row.setObject("mo_hd", dataRow);
    	}
    }

    private void checkPostDownTr(DataRow olds) {
    	ckPostDownTrParams(olds);
    	DataRow row = olds.getObject("row",DataRow.class);
    	// Copies row.tf_code into params for the later steps, which require it there.
    	olds.setObject("tf_code",row.getObject("tf_code"));
    	//查询调度单
    	DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo_tf");
        in.setObject("org_code", olds.getObject("org_code"));
        in.setObject("tf_code", olds.getObject("tf_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        // mo_code_t is taken from the record only when it has one; otherwise the passed value
        // stays.
        if (dataRow.existsAndNotEmpty("mo_code_t")) {
        	olds.setObject("mo_code_t",dataRow.getObject("mo_code_t"));
        }
    }

    private void ckPostDownTrParams(DataRow olds){
    	checkHelper.checkParams(olds, new String[]{"org_code","mo_code","post_tf_type","row"}, 3);
    }

    private void upExceData(DataRow olds, DataRow result) {
    	Date startTime = masterDaoHelper.getServerDateTime();
		DataTable bsExceHandles = result.getObject("bs_exce_handles",DataTable.class);
		if (bsExceHandles.isEmpty()) return;
		
		//集合参数
		DataTable ups = new DataTable();
		bsExceHandles.forEach(b -> {
		DataRowImpl up = new DataRowImpl();
		ups.add(up);	
		up.setObject("old_org_code", olds.getObject("org_code"));
		up.setObject("old_mo_code", olds.getObject("mo_code"));
		up.setObject("old_exce_hand_inc", b.getObject("exce_hand_inc"));
		up.setObject("old_exce_hand_stat", b.getObject("exce_hand_stat"));
		up.setObject("exce_hand_stat", 1);//状态强制为已处理
		up.setObject("exce_hand_cmp_date", startTime);
		up.setObject("old_exce_hand_user", b.getObject("exce_hand_user"));
		up.setObject("exce_hand_user", requestHelper.getUser().getUserCode());
		up.setObject("old_exce_hand_method", b.getObject("exce_hand_method"));
		up.setObject("exce_hand_method", messageHelper.getAsFormat("smt.msg.0894", new Object[] {olds.getObject("tf_code")}));
		});
		
		if (ups.isNotEmpty()) masterDaoHelper.updateTable("bs_exce_handle", ups.getRows());
    }

   private void upExceHandleGetData(DataRow olds, DataRow result) {
   	String sql = "select exce_hand_inc,exce_hand_stat,exce_hand_user,exce_hand_method\n"+
   	                "from bs_exce_handle\n"+
   	                "where org_code=:org_code and doc_code=:mo_code and exce_hand_stat = 0";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", olds.getObject("org_code"));
		temp.setObject("mo_code", olds.getObject("mo_code"));
		DataTable dts = masterDaoHelper.select(sql,temp);
		result.setObject("bs_exce_handles", dts);
   }

    private void upExceHandleParams(DataRow olds) {
    	checkHelper.checkParams(olds, new String[] {"org_code", "mo_code", "tf_code", "row"}, 3);
    }

    private void sdMoTfWuWpsPar(DataRow olds) {
		checkHelper.checkParams(olds, new String[] { "org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type", "row" }, 3);
		// new_pl_code defaults to pl_code.
		if(olds.notExistsOrIsEmpty("new_pl_code")) {
			olds.setObject("new_pl_code", olds.getObject("pl_code"));
		}
	}

    private void cfQtyDsWpTqtys(DataRow olds) {
    	// Counts unlinked progress rows that have quantity.
    	String sql = "select count(1) cn \n"+
    	                 "from bs_mo_prog_wp\n"+
    	                 "where org_code=:org_code and mo_code=:mo_code and (tf_code='-' or tf_code is null) and wp_tqty>0";
    	DataRow temp = new DataRowImpl();
		temp.setObject("org_code", olds.getObject("org_code"));
		temp.setObject("mo_code", olds.getObject("mo_code"));
		DataRow data = masterDaoHelper.selectOne(sql, temp);
		olds.setObject("ds_wp_tqtys", data);
    }

    private void cfQtyDsTqtys(DataRow olds) {
    	// Linked (tf_code not null) and unlinked good and scrap totals.
    	String sql = "select a.p_qty,sum(case when b.tf_code is not null then b.t_qty else 0 end) t_qty,\n "+
    	                 "sum(case when b.tf_code is not null then b.scrap_qty else 0 end) scrap_qty,\n "+
    	                 "sum(case when b.tf_code is null then b.t_qty else 0 end) this_tqty,\n "+
    	                 "sum(case when b.tf_code is null then b.scrap_qty else 0 end) this_scrapqty\n "+
    	                 "from bs_mo a left join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code \n "+
    	                 "where a.org_code=:org_code and a.mo_code=:mo_code\n "+
    	                 "group by a.p_qty ";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", olds.getObject("org_code"));
		temp.setObject("mo_code", olds.getObject("mo_code"));
		DataRow data = masterDaoHelper.selectOne(sql, temp);
		olds.setObject("ds_tqtys", data);
	}

    private void cfQtyParams(DataRow olds)
	{
	    checkHelper.checkParams(olds, new String[] { "org_code", "mo_code" }, 3);
	}

    private void checkUserPass(DataRow olds)
	{
	}

    private void checkUserParams(DataRow olds)
	{
	    checkHelper.checkParams(olds, new String[] { "user_code", "pass" }, 3);
	}
}
