package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsPlSchedMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mas.mtoolmanage.MasMtoolCommonService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.postmanage.MesPostCommonService;
import com.renvevex.ims.common.service.mes.postmanage.MesPostService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MasSmartTranService extends BaseService {

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private BsService bsService;
	
	@Autowired
	private MasPreTranService mesPreTranService;
	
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
	private MasMtoolCommonService masMtoolCommonService;

	@Autowired
	private MasPreTranCommonService mesPreTranCommonService;

	@Autowired
	private WmsMoCommonService wmsMoCommonService;
	
	@Autowired
	private MasServiceIntercept masServiceIntercept;

	private static final String BS_TRAN_QTY_A = "bs_tran_qty_a";
	private static final String BS_TRAN_QTY_B = "bs_tran_qty_b";
	private static final String BS_TRAN_QTY_C = "bs_tran_qty_c";

	/**
	 * Every step runs in one master transaction, so an exception in any of them, including the
	 * custom interface hook at the end, rolls back the whole save. The hook runs only after all
	 * updates have passed.
	 */
	@MasterTransactional
	public void upSmartTranTfCom(DataRow params) {

		this.upSmartTranTf(params);
		this.checkMaterial(params);

		this.upMaterial(params);
		this.checkPostDownTr(params);
		this.checkPostDownTf(params);
		this.upExceHandle(params);

		this.checkMtoolDownTf(params);

		this.addStTfBsQueue(params);
		
		this.upStTranTfMo(params);

    	checkHelper.checkCustomInterfaceCall(() ->
			masServiceIntercept.masIntelligenceTranSaveForApi(params));
	}
	
	
	public void upStTranTfMo(DataRow params) {

		this.upSmartTranTfMo(params);
		this.upSmartTranTfComAddLog(params);
		
	}
	
	public void lastTranTfMoLog(DataRow params) {

		// Order matters: the unlock replaces bs_mo_log, so the doc log records is_tf_lock "n" and
		// a null lock date. Logging first would record saveMo's lock values instead.
		this.upStTfBsMoLockn(params);
		this.upStTfBsDocLog(params);
		
	}

	@MasterTransactional
	public void saveMo(DataRow params) {

		this.saveMoParams(params);

		DataRow row = params.getObject("row", DataRow.class);

		//填入原始值
		DataRow moHd = row.getObject("mo_hd", DataRow.class);

		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", params.getObject("org_code"));
		up.setObject("old_mo_code", params.getObject("mo_code"));

		up.setObject("is_tf_lock", "y");
		// old_is_tf_lock comes from the mo_hd row held in "row", not from a fresh read.
		up.setObject("old_is_tf_lock", moHd.getObject("is_tf_lock"));
		up.setObject("tf_lock_date", masterDaoHelper.getServerDateTime());

		masterDaoHelper.updateTable("bs_mo", up);

		// This is the lock state later logged by upStTfBsDocLog, unless upStTfBsMoLockn replaces
		// it first.
		row.setObject("bs_mo_log", up);

	}

	public void checkMtoolDownTf(DataRow params) {
		
		this.ckMdTfParams(params);
		DataRow row = params.getObject("row", DataRow.class);
		
		this.ckMdTfDsMtoolLd(params, row);
		if (params.exists("end")) {
			return;
		}
		this.ckMdTfDsMtoolLdIsEm(params, row);
		this.ckMdTfNotDsMtoolMn(params, row);
		this.ckMdTfTmdtOt(params, row);
		
		this.ckMdTfDpl(params, row);
		
		this.ckMdTfPtl(params, row);
	}
	
	public void upExceHandle(DataRow params) {
		
		this.upExceHandleParams(params);
		this.setExceHandleData(params);
		
		this.upExceHandleWpWu(params);
		this.upExceHandleNotWpWu(params);
	}
	
	public void checkSmartTranTf(DataRow params) {
		
		// The before-check hook runs ahead of parameter validation, so it may see incomplete
		// params.
		checkHelper.checkCustomInterfaceCall(() ->
				masServiceIntercept.masIntelligenceTranBeforeCheckForApi(params));

		this.ckStTfParams(params);
		this.checkSmartTranTfCache(params);

		DataRow row = params.getObject("row", DataRow.class);
		
		this.ckStTfMo(params, row);
		this.ckStTfMoCal(params, row);
		this.ckStTfMoIsCalQty(params, row);
		
		this.ckStTfMoNotCalQty(params, row);
		this.ckStTfMoStatIsWork(params, row);
		this.ckStTfMoStatIsWkTfSumQtyUp(params, row);
		
		this.ckStTfMoCalRes(params, row);
		if (params.exists("end")) {
			// The after-check hook must run on both exit paths. The early return on "end" still
			// calls it before leaving.
			checkHelper.checkCustomInterfaceCall(() ->
					masServiceIntercept.masIntelligenceTranCheckForApi(params));
			return;
		}
		this.ckStTfMoCalResNot(params, row);

		checkHelper.checkCustomInterfaceCall(() ->
				masServiceIntercept.masIntelligenceTranCheckForApi(params));
	}
	
	public void checkMaterial(DataRow params) {
		
		this.disMaterialParams(params);
		DataRow row = params.getObject("row", DataRow.class);
		
		this.disMaterialTbMn(params, row);
		this.disMaterialTbLd(params, row);
		this.disMaterialTbResult(params, row);

	}

	public void checkPostDownTf(DataRow params) {
		
		this.ckPostDownTfParams(params);
		DataRow row = params.getObject("row", DataRow.class);
		
		this.checkPdTfDsPostLd(params, row);
		if (params.exists("end")) {
			// Removing "end" here matters: checkMtoolDownTf runs later in the same save and
			// returns early whenever "end" exists, so a leftover flag from the post check would
			// skip the mould checks.
			params.remove("end");
			return;
		}
		this.checkPdTfDsPostLdIsEm(params, row);
		this.checkPdTfNotDsPostMn(params, row);
		this.checkPostDownTfTpdt1(params, row);
		
		this.checkPostDownTfDpl(params, row);
		this.checkPostDownTfPtl(params, row);
	}
	
	public void sdMoTfWuWps(DataRow params) {
		
		this.sdMoTfWuWpsPar(params);
		DataRow row = params.getObject("row", DataRow.class);
		
		DataTable wps = row.getObject("wps", DataTable.class);
		
		for (int i = 0; i < wps.size(); i++) {

			String wpCode = wps.get(i).getString("wp_code");
			
			params.setObject("wp_code", wpCode);
			mesPreTranCommonService.checkUpMoTf(params);
			// params is shared across iterations, so end_tips and other keys set for one work
			// procedure carry into the next. When the check sets end_tips, the loop stops, but
			// procedures already saved in earlier iterations stay saved.
			if (params.notExists("end_tips") || "n".equals(params.getString("end_tips"))) {
				this.checkSmartTranTf(params);
				if (params.exists("end_tips")) {
					return;
				}
			}
			
			params.setObject("fns_mo_flg", "y");
			this.saveMo(params);
			
			this.upSmartTranTfCom(params);
		}
	}
	
	public void cfQty(DataRow params) {
		
		this.cfQtyParams(params);
		
		this.cfQtyDsTqtys(params);
		this.cfQtyDsWpTqtys(params);

	}
	
	public void checkUser(DataRow params) {
		
		this.checkUserParams(params);
		this.checkUserPass(params);
		
	}

	/**
	 * 过站确认的数据检测
	 *
	 * @param params
	 */
	public void ckMoTfCf(DataRow params) {
		this.ckMoTfCfParams(params);

		this.ckMoTfCfData(params);
	}
	
	/**
	 * 检测工单状态是否有效
	 *
	 * @param params 组织代码 org_code、工单代码 mo_code
	 */
	public void checkSmartTranTfMo(DataRow params) {
		
		// 1 创建数据检测模板DataRow
		DataRow in = new DataRowImpl();

		// 2 设置检测模板参数
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		// 数据状态是否满足
		in.setObject("_stat_values_in_mo_stat", Arrays.asList(2));

		in.setLong("check_type", 33);

		checkHelper.checkData(in);
	}

	private void upExceHandleNotWpWu(DataRow params) {
		
		DataRow row = params.getObject("row", DataRow.class);
		
		if (row.existsAndNotEmpty("bs_exce_handle_ex_flag_up")) {
			return;
		}
		
		// Closes every open exception of the order, with no wp_code filter, when the order is
		// marked as finished or stopped.
		if (row.existsAndNotEmpty("stat_to_success_or_stop")
				&& "y".equals(row.getString("stat_to_success_or_stop"))) {
			
			DataRow t = new DataRowImpl();
			t.addAll(params, "org_code", "mo_code");
			
			// Only rows with exce_hand_stat 0 are touched, so exceptions closed earlier keep their
			// close date, user and method.
			String upSql = "  update bs_exce_handle set exce_hand_stat=1, exce_hand_cmp_date=:current_date,\n" + 
					"  exce_hand_user=:current_by, exce_hand_method=:tf_code\n" + 
					"where org_code=:org_code and doc_code=:mo_code and exce_hand_stat=0 ";
			t.setObject("current_date", masterDaoHelper.getServerDateTime());
			t.setObject("current_by", requestHelper.getUser().getUserCode());
			t.setObject("tf_code", messageHelper.getAsFormat("smt.msg.0894", params.getObject("tf_code")));
			masterDaoHelper.update(upSql, t);
		}
	}

	private void setExceHandleData(DataRow params) {
		
		DataRow row = params.getObject("row", DataRow.class);

		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1);
		DataRow dataRow = checkHelper.checkData(in);

		// upExceHandleWpWu reads the order from this key.
		row.setObject("mo_hd_exce_hand", dataRow);
	}
	
	private void upExceHandleWpWu(DataRow params) {
		
		DataRow row = params.getObject("row", DataRow.class);
		
		DataRow moHd = row.getObject("mo_hd_exce_hand", DataRow.class);
		
		// The per-procedure close applies only when cal_res_type is 2 and mo_stat is 2 or 3.
		// wp_code is required only past these checks.
		if (2 != moHd.getInt("cal_res_type")) {
			return;
		}
		
		if (2 != moHd.getInt("mo_stat") && 3 != moHd.getInt("mo_stat")) {
			return;
		}
		
		checkHelper.checkDataRow(params, new String[] {"wp_code"}, 3);
		
		// Takes the newest progress row (highest seq) per work procedure and work unit. If no such
		// row is uncancelled with wp_stat 2 or 3, the open exceptions for this wp_code are closed.
		// Because of the left join, a procedure with no progress rows at all also counts as having
		// none.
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
		DataRow t = new DataRowImpl();
		t.addAll(params, "org_code", "mo_code", "wp_code");
		if (!masterDaoHelper.hasData(sql, t)) {
			String upSql = "  update bs_exce_handle set exce_hand_stat=1, exce_hand_cmp_date=:current_date,\n" + 
					"  exce_hand_user=:current_by, exce_hand_method=:tf_code\n" + 
					"where org_code=:org_code and doc_code=:mo_code and exce_hand_stat=0 \n" + 
					"and wp_code=:wp_code";
			t.setObject("current_date", masterDaoHelper.getServerDateTime());
			t.setObject("current_by", requestHelper.getUser().getUserCode());
			t.setObject("tf_code", messageHelper.getAsFormat("smt.msg.0894", params.getObject("tf_code")));
			masterDaoHelper.update(upSql, t);

			// This flag makes upExceHandleNotWpWu skip its order-wide close, so one save never
			// closes exceptions twice.
			row.setString("bs_exce_handle_ex_flag_up", "y");
		}
	}
	/**
	 * 检测过站数据
	 */
	private void ckMoTfCfData(DataRow params) {

		// Without a tf_code there is no stored transfer to compare, so the check passes.
		if (params.notExistsOrIsEmpty("tf_code")) {
			return;
		}

		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo_tf");
		in.setObject("tf_code", params.getObject("tf_code"));

		// 检测过站的相关数据
		in.setLong("check_type", 1);
		DataRow dataRow =  checkHelper.checkData(in);
		// Each setting of the stored transfer must match what the caller sent. The first mismatch
		// stops the check.
		if (dataRow.getInt("tf_mo_stat") != params.getInt("tf_mo_stat")) {
			String msg = messageHelper.getAsFormat("mes.msg.0555", params.getString("tf_code"),
					messageHelper.getColumn("tf_mo_stat"));

			throw new BusinessException(msg);
		}

		if (dataRow.getInt("mtrl_tf_type") != params.getInt("mtrl_tf_type")) {
			String msg = messageHelper.getAsFormat("mes.msg.0555", params.getString("tf_code"),
					messageHelper.getColumn("mtrl_tf_type"));

			throw new BusinessException(msg);
		}

		if (dataRow.getInt("mtool_tf_type") != params.getInt("mtool_tf_type")) {
			String msg = messageHelper.getAsFormat("mes.msg.0555", params.getString("tf_code"),
					messageHelper.getColumn("mtool_tf_type"));

			throw new BusinessException(msg);
		}

		if (dataRow.getInt("post_tf_type") != params.getInt("post_tf_type")) {
			String msg = messageHelper.getAsFormat("mes.msg.0555", params.getString("tf_code"),
					messageHelper.getColumn("post_tf_type"));

			throw new BusinessException(msg);
		}

		// mo_code_t is compared only when the stored transfer has one. A stored value with no
		// value in params is also a mismatch and throws.
		boolean f2 = dataRow.existsAndNotEmpty("mo_code_t")
				&& !dataRow.getString("mo_code_t").equals(params.getString("mo_code_t"));
		if (f2) {
			String msg = messageHelper.getAsFormat("mes.msg.0555", params.getString("tf_code"),
					messageHelper.getColumn("mo_code_t"));

			throw new BusinessException(msg);
		}

		// The rx bind flags are compared only when the caller sends them. Each mismatch throws
		// mes.msg.0555 with the column's label.
		if (params.existsAndNotEmpty("is_rx_bind_k")
				&& !dataRow.getString("is_rx_bind_k").equals(params.getString("is_rx_bind_k"))) {
			String msg = messageHelper.getAsFormat("mes.msg.0555", params.getString("tf_code"),
					messageHelper.getColumn("is_rx_bind_k"));

			throw new BusinessException(msg);
		}

		if (params.existsAndNotEmpty("is_rx_bind_c")
				&& !dataRow.getString("is_rx_bind_c").equals(params.getString("is_rx_bind_c"))) {
			String msg = messageHelper.getAsFormat("mes.msg.0555", params.getString("tf_code"),
					messageHelper.getColumn("is_rx_bind_c"));

			throw new BusinessException(msg);
		}

	}

	/**
	 * 过站确认的参数检测
	 * @param params
	 */
	private void ckMoTfCfParams(DataRow params) {
		// 1.检测参数必须输入项
		String[] arrs = {"org_code", "mo_code"};
		checkHelper.checkParams(params, arrs, 3);
	}



	private void saveMoParams(DataRow params) {
		
		String[] arrs = { "org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type", "row" };
		
		checkHelper.checkParams(params, arrs, 3);
		
	}

	private void ckPlSched(DataRow params) {
		
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
		
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moSchedHd.getObject("org_code"));
		temp.setObject("pl_code", moSchedHd.getObject("pl_code"));
		temp.setObject("is_update", "y");
		bsPlSchedMoService.refreshPlanDateForPl(params);
	}

	private void upStTfBsDocLog(DataRow params) {
		
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
		
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
		bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
		bsLogDto.getBody().setObject("doc_src_type", 3);
		
		DataRow bsMoLog = row.getObject("bs_mo_log", DataRow.class);
		DataRow otherBsLogRow = bsLogDto.add("bs_mo");
		
		otherBsLogRow.setObject("is_tf_lock", bsMoLog.getObject("is_tf_lock"));
		otherBsLogRow.setObject("tf_lock_date", bsMoLog.getObject("tf_lock_date"));
		if (row.exists("is_mtrlover_temp")) {
			DataRow mtRow = row.getObject("is_mtrlover_temp", DataRow.class);
			otherBsLogRow.setObject("is_mtrlover", mtRow.getObject("is_mtrlover"));
			row.remove("is_mtrlover_temp");
		}
		bsService.insertBsDocLog(bsLogDto);
	}

	private void upStTfBsMoLockn(DataRow params) {
		
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		
		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", params.getObject("org_code"));
		up.setObject("old_mo_code", params.getObject("mo_code"));
		
		up.setObject("old_is_tf_lock", moHd.getObject("is_tf_lock"));
		
		// Releases the transfer lock set by saveMo and clears its date.
		up.setObject("is_tf_lock", "n");
		up.setObject("tf_lock_date", null);
		
		masterDaoHelper.updateTable("bs_mo", up);

		row.setObject("bs_mo_log", up);

	}

	private void upSmartTranTfMo(DataRow params) {

		DataRow row = params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("mo_hd_temp", dataRow);

		// The material-over check runs only when the order is in mo_stat 4. mo_hd_temp is set just
		// before, so the lookup below reuses it.
		if(4 == dataRow.getInt("mo_stat")) {
			this.upStTfMoBsMnLpnStat(params, row);
		}
		
	}

	
	private void upStTfMoBsMnLpnStat(DataRow params, DataRow row) {

		this.upStTfMoBsMnLpn(params, row);

		DataTable bsMnLpns = row.getObject("bs_mn_lpns", DataTable.class);
		
		if (bsMnLpns.isNotEmpty()) {
			// Any LPN in state 1, 4 or 6 keeps is_mtrlover unchanged. With no LPNs at all, the
			// order is still flagged.
			List<DataRowImpl> stats = bsMnLpns.stream()
					.filter(b -> (b.getInt("lpn_mp_stat") == 1 || b.getInt("lpn_mp_stat") == 4 || b.getInt("lpn_mp_stat") == 6))
					.collect(Collectors.toList());
			if (stats.size() > 0) {
				return;
			}
		}

		DataRow dataRow = null;

		if(row.existsAndNotEmpty("mo_hd_temp")) {

			dataRow = row.getObject("mo_hd_temp", DataRow.class);
		}else {
			DataRow in = new DataRowImpl();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1);
			dataRow = checkHelper.checkData(in);

		}

		// Already flagged orders are left alone, so no second update or log value is produced.
		if("y".equals(dataRow.getString("is_mtrlover"))) {
			return;
		}

		row.setObject("mo_hd_lover", dataRow);

		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", dataRow.getObject("org_code"));
		up.setObject("old_mo_code", dataRow.getObject("mo_code"));

		up.setObject("old_is_mtrlover", dataRow.getObject("is_mtrlover"));

		up.setObject("is_mtrlover", "y");

		masterDaoHelper.updateTable("bs_mo", up);

		// upStTfBsDocLog reads this key and removes it, so lastTranTfMoLog must run after
		// upStTranTfMo for the flag to reach the document log.
		row.setObject("is_mtrlover_temp", up);
	}

	private void upStTfMoBsMnLpn(DataRow params, DataRow row) {

		String sql = "select org_code,mn_code,mtrl_code,is_main,main_code,\n" + 
				"lpn_mp_stat,lpn_init_qty,bk_qty,overbk_qty from bs_mn_lpn where org_code =:org_code and mn_src_type = 2 and mn_code =:mn_code ";

		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		// The order's LPNs are keyed by mn_code = mo_code with mn_src_type 2.
		temp.setObject("mn_code", params.getObject("mo_code"));

		DataTable dts = masterDaoHelper.select(sql, temp);
		
		row.setObject("bs_mn_lpns", dts);
	}

	private void upSmartTranTfComAddLog(DataRow params) {
		
		DataRow row = params.getObject("row", DataRow.class);
		Date startTime = row.getDate("s_time");
		
		DataRow logParams = new DataRowImpl();
		logParams.setObject("log_type", "m");
		logParams.setObject("doc_code", params.getObject("mo_code"));
		
		String msgs = "";
		
		if (params.existsAndNotEmpty("wp_code")) {
			msgs += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getObject("wp_code");
		}

		if (params.existsAndNotEmpty("wu_code")) {
			// When both codes are present they are joined with " 、 ".
			if (msgs.length() > 0) {
				msgs += " 、 ";
			}
			msgs += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon")
					+ params.getObject("wu_code");
		}
		
		Date sTime = row.getDate("s_time");
		Date eTime = new Date();
		
		// startTime and sTime are both read from s_time, so tempStartTime is simply now. Example:
		// s_time 10:00:00.000 and now 10:00:02.500 give resultTime 2500 ms, v2 "10:00:02" and an
		// elapsed value of 2500 / 1000. A missing s_time throws here.
		long resultTime = eTime.getTime() - sTime.getTime();
		long tempStartTime = startTime.getTime() + resultTime;
		
		String v1 = DateTimeUtils.format(startTime, "yyyy-MM-dd HH:mm:ss");
		String v2 = DateTimeUtils.format(new Date(tempStartTime), "yyyy-MM-dd HH:mm:ss");
		
		String msg = messageHelper.getAsFormat("mes.msg.0206", v1, v2, NumberUtils.divide(BigDecimal.valueOf(resultTime), 1000));
		
		logParams.setObject("remark", msgs + msg);
		
		masterDaoHelper.insertImsLog(logParams);
	}


}
