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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.lang3.StringUtils;
import java.math.RoundingMode;
import com.renvevex.ims.fa.core.util.CoreUtils;
import java.util.HashSet;
import java.util.Set;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds no per-call fields beyond injected services and string constants. Each method works only
 * on the params DataRow it is given and the nested row it carries.
 */
public class MasSmartTranService extends BaseService {

	/**
	 * Reads phase parameters per organisation and phase code: mesp0044, mesp0045, mesp0089,
	 * mesp0094 to mesp0099, mesp0114, mesp0128 and bsp0001. The integer or number it returns
	 * selects a branch in the checks and updates below.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	/**
	 * Creates document codes from the numbering rules BS_TF_CODE and BS_TRX_CODE, and writes
	 * document and business logs. It also supplies standard-cycle data (bsGetStdCyDataSet) and
	 * bsCrtMoPrewk, which is called after a new bs_mo_prog row is inserted.
	 */
	@Autowired
	private BsService bsService;
	
	/**
	 * Typed as MasPreTranService. Its queryCommStatements supplies the tb_result and tb_result_db
	 * tables that upSmartTranTfGetTbResult stores in row.
	 */
	@Autowired
	private MasPreTranService mesPreTranService;
	
	/**
	 * Turns the mtrl_tf_type, mtool_tf_type and post_tf_type codes into display names for the log
	 * remark built in upStTfLog.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	/**
	 * Used by checkPostDownTfPtl to check and then save an employee's post on the target order
	 * mo_code_t.
	 */
	@Autowired
	private MesPostService mesPostService;
	
	/**
	 * Used by checkPostDownTfDpl to take each online post record of the source order offline by
	 * scope.
	 */
	@Autowired
	private MesPostCommonService mesPostCommonService;
	
	/**
	 * Used by disMaterialTbResult to check and then save taking a single lot offline for every
	 * tb_result row in lpn_mp_stat 2.
	 */
	@Autowired
	private MesLpnOfflineService mesLpnOfflineService;

	@Autowired
	private BsPlSchedMoService bsPlSchedMoService;

	/**
	 * Brings mtools online on the target order (ckMdTfPtl) and takes them offline on the source
	 * order (ckMdTfDpl).
	 */
	@Autowired
	private MasMtoolCommonService masMtoolCommonService;

	/**
	 * Its checkUpMoTf runs once per process in sdMoTfWuWps before the material check, and may
	 * leave end_tips in params.
	 */
	@Autowired
	private MasPreTranCommonService mesPreTranCommonService;

	/**
	 * Returns the current mo_mp_stat for an order; saveMaterialMoSwPlMo and saveMaterialMoSwWuMo
	 * compare it with the cached value.
	 */
	@Autowired
	private WmsMoCommonService wmsMoCommonService;
	
	/**
	 * Holds the custom API hooks called before the check, after the check and after the save,
	 * through checkHelper.checkCustomInterfaceCall.
	 */
	@Autowired
	private MasServiceIntercept masServiceIntercept;

	private static final String BS_TRAN_QTY_A = "bs_tran_qty_a";
	private static final String BS_TRAN_QTY_B = "bs_tran_qty_b";
	private static final String BS_TRAN_QTY_C = "bs_tran_qty_c";

	/**
	 * Runs the save steps in a fixed order on the params and row left by the check pass.
	 * upSmartTranTf comes first because it reloads mo_hd, creates or reuses tf_code in row and
	 * fills tb_result, and every later step reads these. The check pass must already have put q,
	 * p_qty, mo_sched_hd, bs_mo_progs and ds_wp_qty or ds_wp_wu_qty into the same row.
	 */
	@MasterTransactional
	public void upSmartTranTfCom(DataRow params) {

		this.upSmartTranTf(params);
		// checkMaterial sets is_check_qty, check_cause and sometimes tf_m_stat 5 on tb_result
		// rows. It therefore has to run before upMaterial copies those rows into bs_mn_lpn and
		// bs_mo_tf_mtrl.
		this.checkMaterial(params);

		this.upMaterial(params);
		// checkPostDownTr copies tf_code from row into params and may take mo_code_t from the
		// stored transfer record. checkPostDownTf, upExceHandle and checkMtoolDownTf all list
		// tf_code among their required keys, so they have to follow it.
		this.checkPostDownTr(params);
		this.checkPostDownTf(params);
		// Runs after upSmartTranTf so that its reload of bs_mo sees the new mo_stat, and so that
		// the stat_to_success_or_stop flag set by upStTfBsMo is already in row.
		this.upExceHandle(params);

		this.checkMtoolDownTf(params);

		// Acts only for tf_mo_stat 1, and only when mesp0044 is 0. It reads mo_hd and q from row.
		this.addStTfBsQueue(params);
		
		// Last local step. It may mark the order as fully issued once it has reached mo_stat 4,
		// and it logs how long the whole transfer took, measured from row.s_time.
		this.upStTranTfMo(params);

    	// The after-save hook receives params only after every local write above has been made.
    	checkHelper.checkCustomInterfaceCall(() ->
			masServiceIntercept.masIntelligenceTranSaveForApi(params));
	}
	
	
	/**
	 * Needs row.s_time from checkSmartTranTfCache, because upSmartTranTfComAddLog subtracts it
	 * from the current time. Calling this without a prior check pass on the same row leaves s_time
	 * missing.
	 */
	public void upStTranTfMo(DataRow params) {

		this.upSmartTranTfMo(params);
		this.upSmartTranTfComAddLog(params);
		
	}
	
	/**
	 * Releases the transfer lock set by saveMo and logs it. upStTfBsMoLockn must come first
	 * because upStTfBsDocLog reads the bs_mo_log row that it stores.
	 */
	public void lastTranTfMoLog(DataRow params) {

		this.upStTfBsMoLockn(params);
		this.upStTfBsDocLog(params);
		
	}

	/**
	 * Locks the order before saving by setting is_tf_lock to y with the server time. The update
	 * row carries the key columns as old_org_code and old_mo_code, and passes the cached flag as
	 * old_is_tf_lock.
	 */
	@MasterTransactional
	public void saveMo(DataRow params) {

		this.saveMoParams(params);

		// row must already hold mo_hd from the check pass. saveMoParams only checks that a row key
		// is present, not what it contains.
		DataRow row = params.getObject("row", DataRow.class);

		//填入原始值
		DataRow moHd = row.getObject("mo_hd", DataRow.class);

		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", params.getObject("org_code"));
		up.setObject("old_mo_code", params.getObject("mo_code"));

		up.setObject("is_tf_lock", "y");
		up.setObject("old_is_tf_lock", moHd.getObject("is_tf_lock"));
		up.setObject("tf_lock_date", masterDaoHelper.getServerDateTime());

		masterDaoHelper.updateTable("bs_mo", up);

		// Kept as bs_mo_log so that upStTfBsMo can add its status change to the same row.
		// upStTfLog and the mo_mp_stat logs then read is_tf_lock and tf_lock_date from it.
		row.setObject("bs_mo_log", up);

	}

	/**
	 * Moves the mtool bindings of the source order. ckMdTfParams clears a stale end flag and, when
	 * no row exists, creates one holding mo_hd; ckMdTfDsMtoolLd then loads the bound mes_mo_eam
	 * records into ds_mtool_ld.
	 */
	public void checkMtoolDownTf(DataRow params) {
		
		this.ckMdTfParams(params);
		DataRow row = params.getObject("row", DataRow.class);
		
		this.ckMdTfDsMtoolLd(params, row);
		// Here end means the order has no bound mtool records in scope. It is removed so that
		// later steps which test end are not stopped by it.
		if (params.exists("end")) {
			params.remove("end");
			return;
		}
		// The deal type is decided first for the whole set (t_mtool_deal_type), then record by
		// record. ckMdTfTmdtOt then sorts the records into the lists that ckMdTfDpl takes offline
		// and ckMdTfPtl brings online on mo_code_t.
		this.ckMdTfDsMtoolLdIsEm(params, row);
		this.ckMdTfNotDsMtoolMn(params, row);
		this.ckMdTfTmdtOt(params, row);
		
		this.ckMdTfDpl(params, row);
		
		this.ckMdTfPtl(params, row);
	}
	
	/**
	 * Closes open exception records (exce_hand_stat 0) of the order once the transfer has finished
	 * a process or the whole order. The process-level close runs first and, when it acts, sets a
	 * flag that stops the order-level close.
	 */
	public void upExceHandle(DataRow params) {
		
		this.upExceHandleParams(params);
		// setExceHandleData reloads bs_mo. Both closes therefore see the mo_stat written by
		// upSmartTranTf, not the mo_hd cached by the check pass.
		this.setExceHandleData(params);
		
		this.upExceHandleWpWu(params);
		this.upExceHandleNotWpWu(params);
	}
	
	/**
	 * Check pass. It runs the before-check hook, required keys and the s_time cache, then loads
	 * the order, schedule and progress. After that it derives q and p_qty, checks the upper limit,
	 * the receipt control and the lower limit, and finally the material reservation.
	 */
	public void checkSmartTranTf(DataRow params) {
		
		checkHelper.checkCustomInterfaceCall(() ->
				masServiceIntercept.masIntelligenceTranBeforeCheckForApi(params));

		this.ckStTfParams(params);
		this.checkSmartTranTfCache(params);

		DataRow row = params.getObject("row", DataRow.class);
		
		// ckStTfMo stores mo_hd, mo_sched_hd and, when mo_code_t is given, mo_hd_new. It also
		// stores bs_mo_progs, bs_mo_prog_wps and mo_sched_wp_hds, all of which later save steps
		// read from the same row.
		this.ckStTfMo(params, row);
		this.ckStTfMoCal(params, row);
		// Only one of ckStTfMoIsCalQty (cal_res_type 1) and ckStTfMoNotCalQty (cal_res_type 2)
		// sets q and p_qty; each returns at once for the other type. ckStTfMoCal before them
		// requires wp_code when cal_res_type is 2.
		this.ckStTfMoIsCalQty(params, row);
		
		this.ckStTfMoNotCalQty(params, row);
		// ckStTfMoStatIsWork stores mo_remain_qty and, unless tf_mo_stat is 2, runs the receipt
		// control and the lower limit. The upper limit on the next line runs for every tf_mo_stat.
		this.ckStTfMoStatIsWork(params, row);
		this.ckStTfMoStatIsWkTfSumQtyUp(params, row);
		
		// ckStTfMoCalRes sets end when no prompt is needed: mesp0045 is 0, or cal_res_type is 1
		// and every material is covered. end is left in params, and the after-check hook still
		// runs before returning.
		this.ckStTfMoCalRes(params, row);
		if (params.exists("end")) {
			checkHelper.checkCustomInterfaceCall(() ->
					masServiceIntercept.masIntelligenceTranCheckForApi(params));
			return;
		}
		// For cal_res_type 2 the reservation is checked per main material. This step reads
		// row.mesp0045, which ckStTfMoCalRes stored.
		this.ckStTfMoCalResNot(params, row);

		checkHelper.checkCustomInterfaceCall(() ->
				masServiceIntercept.masIntelligenceTranCheckForApi(params));
	}
	
	/**
	 * Reads row.tb_result, so it needs upSmartTranTf to have run first. tb_mn (material demand per
	 * process) and tb_ld (loaded quantities) are loaded before disMaterialTbResult compares them.
	 */
	public void checkMaterial(DataRow params) {
		
		this.disMaterialParams(params);
		DataRow row = params.getObject("row", DataRow.class);
		
		this.disMaterialTbMn(params, row);
		this.disMaterialTbLd(params, row);
		this.disMaterialTbResult(params, row);

	}

	/**
	 * Moves post assignments (mes_mo_post_ld) the same way checkMtoolDownTf moves mtools. It loads
	 * the online records of the source order and decides a set-wide or per-record post_deal_type.
	 * It then takes every record offline and brings records of type 2 online on mo_code_t.
	 */
	public void checkPostDownTf(DataRow params) {
		
		this.ckPostDownTfParams(params);
		DataRow row = params.getObject("row", DataRow.class);
		
		this.checkPdTfDsPostLd(params, row);
		// end means no post record of the source order is online in scope. It is removed so that
		// the steps run after this one are not stopped.
		if (params.exists("end")) {
			params.remove("end");
			return;
		}
		this.checkPdTfDsPostLdIsEm(params, row);
		this.checkPdTfNotDsPostMn(params, row);
		this.checkPostDownTfTpdt1(params, row);
		
		this.checkPostDownTfDpl(params, row);
		this.checkPostDownTfPtl(params, row);
	}
	
	/**
	 * Transfers an order process by process, for each wp_code in row.wps. The per-process check of
	 * MasPreTranCommonService runs first and may leave end_tips in params.
	 */
	public void sdMoTfWuWps(DataRow params) {
		
		this.sdMoTfWuWpsPar(params);
		DataRow row = params.getObject("row", DataRow.class);
		
		DataTable wps = row.getObject("wps", DataTable.class);
		
		for (int i = 0; i < wps.size(); i++) {

			String wpCode = wps.get(i).getString("wp_code");
			
			params.setObject("wp_code", wpCode);
			mesPreTranCommonService.checkUpMoTf(params);
			// The material check runs only when that check left no end_tips, or left n. An
			// end_tips from checkSmartTranTf returns from the whole loop with material_data and
			// continue_to_next in params, and processes after that one are not saved. With
			// end_tips y from checkUpMoTf the material check is skipped and the process is saved
			// directly.
			if (params.notExists("end_tips") || "n".equals(params.getString("end_tips"))) {
				this.checkSmartTranTf(params);
				if (params.exists("end_tips")) {
					return;
				}
			}
			
			// upSmartTranTfGetTbResult forwards fns_mo_flg to queryCommStatements. saveMo locks
			// the order before the save steps of this process run.
			params.setObject("fns_mo_flg", "y");
			this.saveMo(params);
			
			this.upSmartTranTfCom(params);
		}
	}
	
	/**
	 * Fills params.ds_tqtys with totals from bs_mo_prog and params.ds_wp_tqtys with a count of
	 * pending process rows, both for the order.
	 */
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
		// Compares a submitted transfer confirmation with the stored bs_mo_tf record. org_code and
		// mo_code are checked first; ckMoTfCfData then throws mes.msg.0555 naming the first field
		// that differs.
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
		// Template check of bs_mo, the order given by org_code and mo_code.
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		// 数据状态是否满足
		in.setObject("_stat_values_in_mo_stat", Arrays.asList(2));

		// Under check_type 33 the list in _stat_values_in_mo_stat holds the accepted mo_stat
		// values, here the single value 2.
		in.setLong("check_type", 33);

		checkHelper.checkData(in);
	}

	/**
	 * Order-level close of open exception records, done after the process-level one has had its
	 * chance.
	 */
	private void upExceHandleNotWpWu(DataRow params) {
		
		DataRow row = params.getObject("row", DataRow.class);
		
		// This flag is set by upExceHandleWpWu when it has already closed the records of the
		// current process.
		if (row.existsAndNotEmpty("bs_exce_handle_ex_flag_up")) {
			return;
		}
		
		// stat_to_success_or_stop is y only when upStTfBsMo moved mo_stat from 2 to 4 or 5 in this
		// transfer.
		if (row.existsAndNotEmpty("stat_to_success_or_stop")
				&& "y".equals(row.getString("stat_to_success_or_stop"))) {
			
			DataRow t = new DataRowImpl();
			t.addAll(params, "org_code", "mo_code");
			
			// Closes every still-open record of the order, with no process filter. The server time
			// and session user are recorded, and the method text is built from smt.msg.0894 with
			// the tf_code.
			String upSql = "  update bs_exce_handle set exce_hand_stat=1, exce_hand_cmp_date=:current_date,\n" + 
					"  exce_hand_user=:current_by, exce_hand_method=:tf_code\n" + 
					"where org_code=:org_code and doc_code=:mo_code and exce_hand_stat=0 ";
			t.setObject("current_date", masterDaoHelper.getServerDateTime());
			t.setObject("current_by", requestHelper.getUser().getUserCode());
			t.setObject("tf_code", messageHelper.getAsFormat("smt.msg.0894", params.getObject("tf_code")));
			masterDaoHelper.update(upSql, t);
		}
	}

	/**
	 * Reloads the order through checkHelper.checkData (check_type 1) into row.mo_hd_exce_hand.
	 * This way the status written by upSmartTranTf is seen, and not the mo_hd cached before it.
	 */
	private void setExceHandleData(DataRow params) {
		
		DataRow row = params.getObject("row", DataRow.class);

		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1);
		DataRow dataRow = checkHelper.checkData(in);

		row.setObject("mo_hd_exce_hand", dataRow);
	}
	
	/**
	 * Process-level close. It acts only for cal_res_type 2 and only while the reloaded mo_stat is
	 * 2 or 3. It closes the open records of the current wp_code when none of that process's work
	 * units still has its latest progress row in wp_stat 2 or 3.
	 */
	private void upExceHandleWpWu(DataRow params) {
		
		DataRow row = params.getObject("row", DataRow.class);
		
		DataRow moHd = row.getObject("mo_hd_exce_hand", DataRow.class);
		
		if (2 != moHd.getInt("cal_res_type")) {
			return;
		}
		
		if (2 != moHd.getInt("mo_stat") && 3 != moHd.getInt("mo_stat")) {
			return;
		}
		
		checkHelper.checkDataRow(params, new String[] {"wp_code"}, 3);
		
		// row_number over (mo_tpwp_id, wu_code), ordered by seq descending, keeps only the latest
		// progress row of each work unit of the process. The query finds any latest, uncancelled
		// row still in wp_stat 2 or 3. Example: unit U1 latest in 4 and U2 latest in 3 returns a
		// row, so nothing is closed.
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
		// With no such row, only the records also matching wp_code are closed. The flag then stops
		// upExceHandleNotWpWu from closing the order-level records as well.
		if (!masterDaoHelper.hasData(sql, t)) {
			String upSql = "  update bs_exce_handle set exce_hand_stat=1, exce_hand_cmp_date=:current_date,\n" + 
					"  exce_hand_user=:current_by, exce_hand_method=:tf_code\n" + 
					"where org_code=:org_code and doc_code=:mo_code and exce_hand_stat=0 \n" + 
					"and wp_code=:wp_code";
			t.setObject("current_date", masterDaoHelper.getServerDateTime());
			t.setObject("current_by", requestHelper.getUser().getUserCode());
			t.setObject("tf_code", messageHelper.getAsFormat("smt.msg.0894", params.getObject("tf_code")));
			masterDaoHelper.update(upSql, t);

			row.setString("bs_exce_handle_ex_flag_up", "y");
		}
	}
	/**
	 * 检测过站数据
	 */
	private void ckMoTfCfData(DataRow params) {

		// Without a tf_code there is no stored transfer to compare with, so the confirmation
		// passes unchecked.
		if (params.notExistsOrIsEmpty("tf_code")) {
			return;
		}

		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo_tf");
		in.setObject("tf_code", params.getObject("tf_code"));

		// 检测过站的相关数据
		in.setLong("check_type", 1);
		DataRow dataRow =  checkHelper.checkData(in);
		// The four type codes must equal the stored values exactly. Each mismatch throws at once,
		// with the tf_code and the column's display name in the message.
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

		// mo_code_t is compared only when the stored record has one. The caller's value must then
		// equal it, and a missing caller value counts as different.
		boolean f2 = dataRow.existsAndNotEmpty("mo_code_t")
				&& !dataRow.getString("mo_code_t").equals(params.getString("mo_code_t"));
		if (f2) {
			String msg = messageHelper.getAsFormat("mes.msg.0555", params.getString("tf_code"),
					messageHelper.getColumn("mo_code_t"));

			throw new BusinessException(msg);
		}

		// The two binding flags are compared only when the caller supplies them. A stored value is
		// then required for the equals call.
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
		// Only org_code and mo_code are listed; ckMoTfCfData itself returns quietly when tf_code
		// is missing.
		checkHelper.checkParams(params, arrs, 3);
	}



	private void saveMoParams(DataRow params) {
		
		// Lists the keys saveMo and the later save steps read from params, including the row left
		// by the check pass.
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

	/**
	 * Writes the EVT_MES00014 document log for the order with doc_src_type 3. The bs_mo detail
	 * comes from row.bs_mo_log, which by now is the unlock row stored by upStTfBsMoLockn.
	 */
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
		// is_mtrlover_temp is set by upStTfMoBsMnLpnStat only when it switched is_mtrlover to y.
		// Removing it after copying means the value is logged once.
		if (row.exists("is_mtrlover_temp")) {
			DataRow mtRow = row.getObject("is_mtrlover_temp", DataRow.class);
			otherBsLogRow.setObject("is_mtrlover", mtRow.getObject("is_mtrlover"));
			row.remove("is_mtrlover_temp");
		}
		bsService.insertBsDocLog(bsLogDto);
	}

	/**
	 * Clears the lock set by saveMo: is_tf_lock becomes n and tf_lock_date becomes null. The value
	 * in row.mo_hd is passed as old_is_tf_lock, and the update row replaces row.bs_mo_log for the
	 * log step.
	 */
	private void upStTfBsMoLockn(DataRow params) {
		
		DataRow row = params.getObject("row", DataRow.class);
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		
		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", params.getObject("org_code"));
		up.setObject("old_mo_code", params.getObject("mo_code"));
		
		up.setObject("old_is_tf_lock", moHd.getObject("is_tf_lock"));
		
		up.setObject("is_tf_lock", "n");
		up.setObject("tf_lock_date", null);
		
		masterDaoHelper.updateTable("bs_mo", up);

		row.setObject("bs_mo_log", up);

	}

	/**
	 * Reloads bs_mo after upSmartTranTf may have changed mo_stat, and keeps it as mo_hd_temp for
	 * upStTfMoBsMnLpnStat.
	 */
	private void upSmartTranTfMo(DataRow params) {

		DataRow row = params.getObject("row", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("mo_hd_temp", dataRow);

		// Only an order that has reached mo_stat 4 is considered for the fully-issued flag
		// is_mtrlover.
		if(4 == dataRow.getInt("mo_stat")) {
			this.upStTfMoBsMnLpnStat(params, row);
		}
		
	}

	
	/**
	 * Sets is_mtrlover to y on a finished order when no lot of it is still in lpn_mp_stat 1, 4 or
	 * 6. The lots come from upStTfMoBsMnLpn.
	 */
	private void upStTfMoBsMnLpnStat(DataRow params, DataRow row) {

		this.upStTfMoBsMnLpn(params, row);

		DataTable bsMnLpns = row.getObject("bs_mn_lpns", DataTable.class);
		
		if (bsMnLpns.isNotEmpty()) {
			// One lot in lpn_mp_stat 1, 4 or 6 is enough to leave is_mtrlover unchanged. An order
			// without any lots goes on to the update.
			List<DataRowImpl> stats = bsMnLpns.stream()
					.filter(b -> (b.getInt("lpn_mp_stat") == 1 || b.getInt("lpn_mp_stat") == 4 || b.getInt("lpn_mp_stat") == 6))
					.collect(Collectors.toList());
			if (stats.size() > 0) {
				return;
			}
		}

		DataRow dataRow = null;

		// mo_hd_temp is the row just reloaded by upSmartTranTfMo. The else branch reloads bs_mo
		// when that key is absent.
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

		// When is_mtrlover is already y there is neither an update nor a log entry.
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

		// Kept so that upStTfBsDocLog can log the new is_mtrlover once.
		row.setObject("is_mtrlover_temp", up);
	}

	private void upStTfMoBsMnLpn(DataRow params, DataRow row) {

		// Lots issued to this order: mn_src_type 2 and mn_code equal to mo_code, with the
		// quantities the reservation checks use.
		String sql = "select org_code,mn_code,mtrl_code,is_main,main_code,\n" + 
				"lpn_mp_stat,lpn_init_qty,bk_qty,overbk_qty from bs_mn_lpn where org_code =:org_code and mn_src_type = 2 and mn_code =:mn_code ";

		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mn_code", params.getObject("mo_code"));

		DataTable dts = masterDaoHelper.select(sql, temp);
		
		row.setObject("bs_mn_lpns", dts);
	}

	/**
	 * Writes an ims log of type m for the order. The remark names the process and unit when given,
	 * followed by mes.msg.0206 with the start time, end time and elapsed seconds of the transfer.
	 */
	private void upSmartTranTfComAddLog(DataRow params) {
		
		DataRow row = params.getObject("row", DataRow.class);
		Date startTime = row.getDate("s_time");
		
		DataRow logParams = new DataRowImpl();
		logParams.setObject("log_type", "m");
		logParams.setObject("doc_code", params.getObject("mo_code"));
		
		String msgs = "";
		
		// The prefix reads "wp_code: X 、 wu_code: Y", with each part added only when that
		// parameter is present.
		if (params.existsAndNotEmpty("wp_code")) {
			msgs += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getObject("wp_code");
		}

		if (params.existsAndNotEmpty("wu_code")) {
			if (msgs.length() > 0) {
				msgs += " 、 ";
			}
			msgs += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon")
					+ params.getObject("wu_code");
		}
		
		Date sTime = row.getDate("s_time");
		Date eTime = new Date();
		
		// startTime and sTime are both row.s_time, so tempStartTime equals eTime. v1 is therefore
		// the check start and v2 the current time. Example: s_time 08:00:00 and now 08:00:03.250
		// give resultTime 3250, and 3250 divided by 1000 seconds is passed to the message.
		long resultTime = eTime.getTime() - sTime.getTime();
		long tempStartTime = startTime.getTime() + resultTime;
		
		String v1 = DateTimeUtils.format(startTime, "yyyy-MM-dd HH:mm:ss");
		String v2 = DateTimeUtils.format(new Date(tempStartTime), "yyyy-MM-dd HH:mm:ss");
		
		String msg = messageHelper.getAsFormat("mes.msg.0206", v1, v2, NumberUtils.divide(BigDecimal.valueOf(resultTime), 1000));
		
		logParams.setObject("remark", msgs + msg);
		
		masterDaoHelper.insertImsLog(logParams);
	}



    private void addStTfBsQueue(DataRow params) {
        // Queues the finished quantity of a transferred order in bs_queue, only for tf_mo_stat 1.
        if(params.getInt("tf_mo_stat")!=1) return;
        DataRow row = params.getObject("row", DataRow.class);
        Date startTime = masterDaoHelper.getServerDateTime();
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        int mesp0044 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0044", true);

        // The queue row is written only when phase parameter mesp0044 is 0. Each call creates a
        // new BS_TRX_CODE transaction code and takes a queue_inc sequence value.
        if (0 == mesp0044) {
            DataRow codeParams = DataRowImpl.create();
            codeParams.setObject("org_code", moHd.getObject("org_code"));
            codeParams.setObject("dn_rule_code", "BS_TRX_CODE");
            String aTrxCode = bsService.createCode(codeParams);

            DataRow add = new DataRowImpl();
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
            // This quantity from row.q is overwritten below by the summed progress, in both
            // branches.
            add.setObject("quantity", row.getObject("q"));
            add.setObject("opt_src_type", 49);
            add.setObject("erp_mo", moHd.getObject("mo_code"));
            // wp_code and wu_code are put on the queue row only for cal_res_type 2.
            if (moHd.getInt("cal_res_type") == 2) {
                if (params.existsAndNotEmpty("wp_code")) {
                    add.setObject("wp_code", params.getObject("wp_code"));
                }
                if (params.existsAndNotEmpty("wu_code")) {
                    add.setObject("wu_code", params.getObject("wu_code"));
                }
            }
            add.setObject("mo_code", params.getObject("mo_code"));
            add.setObject("mtrl_code", moHd.getObject("prod_code"));
            add.setObject("trx_post", "n");
            add.setObject("is_del", "n");
            add.setObject("post_num", BigDecimal.ZERO);
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", moHd.getObject("org_code"));
            temp.setObject("mo_code", moHd.getObject("mo_code"));
            // cal_res_type 2 sums wp_tqty from bs_mo_prog_wp, narrowed to the given process and
            // work unit; other types sum t_qty from bs_mo_prog for the whole order. Example: two
            // matching rows with wp_tqty 30 and 20 give quantity 50.
            if (moHd.getInt("cal_res_type") == 2) {
                String sql = """
                        select case when sum(a.wp_tqty) is null then 0 else sum(a.wp_tqty) end t_qtys 
                        from bs_mo_prog_wp a
                        left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code 
                        and a.mo_tpwp_id = b.mo_tpwp_id 
                        where a.org_code=:org_code and a.mo_code=:mo_code
                        """;
                if (params.existsAndNotEmpty("wp_code")) {
                    sql += " and b.wp_code =:wp_code ";
                    temp.setObject("wp_code", params.getObject("wp_code"));
                }
                if (params.existsAndNotEmpty("wu_code")) {
                    sql += " and a.wu_code =:wu_code ";
                    temp.setObject("wu_code", params.getObject("wu_code"));
                }
                DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
                // A missing result row throws mes.msg.0284 before any insert.
                if(null == dataRow){
                    String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[] {params.getObject("mo_code_c")});
                    throw new BusinessException(msg);
                }
                add.setObject("quantity", dataRow.getObject("t_qtys"));
            } else {
                String sql = "select sum(t_qty) t_qty from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
                DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
                if(dataRow==null){
                    String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[] {moHd.getString("mo_code")});
                    throw new BusinessException(msg);
                }
                add.setObject("quantity", dataRow.getObject("t_qty"));
            }
            // mtrl_code and mo_code are set again from mo_hd. erp_mo now takes mo_hd.erp_mo in
            // place of the mo_code set earlier.
            add.setObject("mtrl_code", moHd.getObject("prod_code"));
            add.setObject("mo_code", moHd.getObject("mo_code"));
            add.setObject("erp_mo", moHd.getObject("erp_mo"));
            // A complex order (is_complex_mo y) is split into rows for its child orders. A plain
            // order gets one row, inserted only when the quantity is above zero.
            if ("y".equals(moHd.getString("is_complex_mo"))) {//复合订单成品
                addStTfBsQueueIcmY(params, add);
            } else {//普通订单
                if (add.existsAndNotEmpty("quantity") && NumberUtils.greater(add.getNumeric("quantity"), BigDecimal.ZERO)) {
                    masterDaoHelper.insertTable("bs_queue", add);
                }
            }   
        }
    }

    /**
     * Links the split rows to the complex order through ref_trx_code. It then builds a new
     * parameter row with _c keys and no row key, so addStTfBqIcmYsParams starts an empty row and
     * every figure, q included, is loaded again for the complex order.
     */
    private void addStTfBsQueueIcmY(DataRow params, DataRow add) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        add.setObject("ref_trx_code", moHd.getObject("mo_code"));
        //取实投子订单
        DataRow tempParams = new DataRowImpl();
        tempParams.setObject("org_code_c", moHd.getObject("org_code"));
        tempParams.setObject("mo_code_c", moHd.getObject("mo_code"));
        tempParams.setObject("prod_code_c", moHd.getObject("prod_code"));
        tempParams.setObject("p_qty_c", moHd.getObject("p_qty"));

        addStTfBqIcmYs(tempParams, add);
    }

    /**
     * Checks the _c keys, loads products, child orders and q, then writes the split rows. The
     * loading must finish before the split because addStTfBqIcmYsFor reads every table from the
     * new row.
     */
    private void addStTfBqIcmYs(DataRow params, DataRow add) {
        addStTfBqIcmYsParams(params);
        addStTfBqIcmYsGetDatas(params);
        addStTfBqIcmYsFor(params, add);
    }

    /**
     * Splits the base queue row over the child orders, one product at a time. The product total
     * dtQtys depends on whether the product is a board component (listed in ds_prod_c); it is then
     * shared among that product's child orders in proportion to their p_qty.
     */
    private void addStTfBqIcmYsFor(DataRow params, DataRow add) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMoSprodQtys = row.getObject("ds_mo_s_prod_qtys", DataTable.class);
        // Each entry of ds_mo_s_prod_qtys is one child product, with the summed p_qty of its child
        // orders as p_qtys.
        dsMoSprodQtys.forEach(b -> {
            DataTable dsMoS = row.getObject("ds_mo_s", DataTable.class);
            List<DataRowImpl> dsMosDt = dsMoS.stream().filter(f -> f.getString("prod_code").equals(b.getString("prod_code"))).collect(Collectors.toList());
            DataTable dsProdC = row.getObject("ds_prod_c", DataTable.class);
            List<DataRowImpl> es = dsProdC.stream().filter(f -> f.getString("prod_code").equals(b.getString("prod_code"))).collect(Collectors.toList());
            String isComplex = null;
            BigDecimal dtQtys = null;
            BigDecimal q = row.getNumeric("q");
            // Board component: dtQtys = board_qty × q, for example 2 × 100 = 200. Otherwise:
            // dtQtys = q × p_qtys / p_qty_c, for example 100 × 100 / 50 = 200.
            if (es.size() > 0) {//配板
                BigDecimal boardQty = es.get(0).getNumeric("board_qty");
                dtQtys = NumberUtils.multiply(boardQty, q);
                isComplex = "y";
            } else {//非配板
                BigDecimal pQtys = b.getNumeric("p_qtys");
                BigDecimal pQtyC = params.getNumeric("p_qty_c");
                dtQtys = NumberUtils.multiply(q, NumberUtils.divide(pQtys, pQtyC));
                isComplex = "n";
            }
            DataTable adds = new DataTable();
            // Every row copies the base add row, then gets its own queue_inc, the child's product,
            // order and erp_mo, and a trx_seq that counts 1, 2, … within this product.
            for (int i = 0; i < dsMosDt.size(); i++) {
                DataRowImpl k = dsMosDt.get(i);
                DataRowImpl tempAdd = new DataRowImpl();
                adds.add(tempAdd);
                tempAdd.addAll(add);

                tempAdd.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                tempAdd.setObject("mtrl_code", k.getObject("prod_code"));
                tempAdd.setObject("mo_code", k.getObject("mo_code"));
                tempAdd.setObject("erp_mo", k.getObject("erp_mo"));
                tempAdd.setObject("trx_seq", i+1);
                // Every child except the last gets its share, which is subtracted from dtQtys. The
                // last child gets what remains, so the rows add up exactly to the product total
                // even when divide rounds.
                if ("y".equals(isComplex)) {//配板
                    if (i == dsMosDt.size() - 1) {
                        tempAdd.setObject("quantity", dtQtys);
                    } else {
                        BigDecimal boardQty = es.get(0).getNumeric("board_qty");
                        // Board share = q × board_qty × p_qty / p_qtys. Example: q 100, board_qty
                        // 2, children of 60 and 40 give 120 for the first child and the remainder
                        // 80 for the last.
                        BigDecimal quantity = NumberUtils.multiply(NumberUtils.multiply(q, boardQty), NumberUtils.divide(k.getNumeric("p_qty"), b.getNumeric("p_qtys")));
                        tempAdd.setObject("quantity", quantity);
                        dtQtys = NumberUtils.subtract(dtQtys, quantity);
                    }
                } else {//非配板
                    if (i == dsMosDt.size() - 1) {
                        tempAdd.setObject("quantity", dtQtys);
                    } else {
                        // Non-board share = q × (p_qtys / p_qty_c) × (p_qty / p_qtys). Example: q
                        // 100, p_qty_c 50, p_qtys 100 and a first child of 60 give 100 × 2 × 0.6 =
                        // 120, leaving 80 for the last child.
                        BigDecimal quantity = NumberUtils.multiply(NumberUtils.multiply(q, NumberUtils.divide(b.getNumeric("p_qtys"), params.getNumeric("p_qty_c"))), NumberUtils.divide(k.getNumeric("p_qty"), b.getNumeric("p_qtys")));
                        tempAdd.setObject("quantity", quantity);
                        dtQtys = NumberUtils.subtract(dtQtys, quantity);
                    }
                }
            }
            // Only rows with a quantity above zero are inserted, together in one insertTable call
            // per product.
            if (adds.isNotEmpty()) {
                DataTable ts = new DataTable();
                adds.forEach(k -> {
                    if (k.existsAndNotEmpty("quantity") && NumberUtils.greater(k.getNumeric("quantity"), BigDecimal.ZERO)) {
                        ts.add(k);
                    }
                });
                if (ts.isNotEmpty()) {
                    masterDaoHelper.insertTable("bs_queue", ts);
                }
            }
        });

        // A complex order with no child orders gets the base row alone, inserted only when its
        // quantity is above zero.
        if (dsMoSprodQtys.isEmpty()) {
            if (add.existsAndNotEmpty("quantity") && NumberUtils.greater(add.getNumeric("quantity"), BigDecimal.ZERO)) {
                masterDaoHelper.insertTable("bs_queue", add);
            }
        }
    }

    private void addStTfBqIcmYsGetDatas(DataRow params) {
        addStTfBqIcmYsDsProdC(params);
        addStTfBqIcmYsDsMoS(params);
        addStTfBqIcmYsDmsq(params);
        addStTfBqIcmYsQ(params);
    }

    private void addStTfBqIcmYsQ(DataRow params) {
        // Sets row.q to the summed progress of the complex order, reloading its bs_mo first
        // because the new row has no mo_hd.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("mo_hd")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code_c"));
            in.setObject("mo_code", params.getObject("mo_code_c"));
            in.setLong("check_type", 1);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd", dataRow);
        }
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("mo_code_c", params.getObject("mo_code_c"));
        String sql = "";
        // The params built by addStTfBsQueueIcmY carry no wp_code or wu_code. The cal_res_type 2
        // sum therefore covers every process of the complex order.
        if (moHd.getInt("cal_res_type") == 2) {
            sql = """
                    select case when sum(a.wp_tqty) is null then 0 else sum(a.wp_tqty) end t_qtys 
                    from bs_mo_prog_wp a
                    left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code 
                    and a.mo_tpwp_id = b.mo_tpwp_id 
                    where a.org_code=:org_code_c and a.mo_code=:mo_code_c
                    """;
            if (params.existsAndNotEmpty("wp_code")) {
                sql += " and b.wp_code =:wp_code ";
                temp.setObject("wp_code", params.getObject("wp_code"));
            }
            if (params.existsAndNotEmpty("wu_code")) {
                sql += " and a.wu_code =:wu_code ";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }
        } else {
            sql = "select case when sum(t_qty) is null then 0 else sum(t_qty) end t_qtys from bs_mo_prog where org_code=:org_code_c and mo_code=:mo_code_c";
        }
        // Both queries turn an empty sum into 0. The null check only covers a missing result row,
        // which throws mes.msg.0284.
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        if(null == dataRow){
            String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[] {params.getObject("mo_code_c")});
            throw new BusinessException(msg);
        }

        row.setObject("q", dataRow.getObject("t_qtys"));
    }

    private void addStTfBqIcmYsDmsq(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("mo_code_c", params.getObject("mo_code_c"));
        // Child orders are those whose complex_mo_code is the complex order and that are not
        // complex themselves. They are grouped by product, with p_qtys the sum of their plan
        // quantities.
        String sql = "select prod_code,sum(p_qty) p_qtys from bs_mo where org_code=:org_code_c and complex_mo_code=:mo_code_c  and is_complex_mo<>'y' group by prod_code ";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mo_s_prod_qtys", dts);
    }

    private void addStTfBqIcmYsDsMoS(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("mo_code_c", params.getObject("mo_code_c"));
        // Lists each child order with its erp_mo, product and plan quantity; addStTfBqIcmYsFor
        // filters this list by product.
        String sql = """
                select mo_code,erp_mo,prod_code,p_qty from bs_mo 
                where org_code=:org_code_c and complex_mo_code=:mo_code_c and is_complex_mo<>'y'""";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mo_s", dts);
    }

    private void addStTfBqIcmYsDsProdC(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code_c", params.getObject("org_code_c"));
        temp.setObject("prod_code_c", params.getObject("prod_code_c"));
        // Board quantity per component product of the complex product definition. It is summed
        // over the definitions matching complex_prod_code and used to tell board components from
        // the rest.
        String sql = """
                select b.prod_code,sum(b.board_qty) board_qty from bs_complex_mtrl_hd a 
                left join bs_complex_mtrl b on a.org_code=b.org_code and a.complex_mtrl_code=b.complex_mtrl_code 
                where a.org_code=:org_code_c and a.complex_prod_code=:prod_code_c group by b.prod_code""";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_prod_c", dts);
    }

    private void addStTfBqIcmYsParams(DataRow params) {
        // Requires the four _c keys and creates an empty row when none exists, so that the loaders
        // can store their tables.
        checkHelper.checkParams(params, new String[]{"org_code_c","mo_code_c", "prod_code_c", "p_qty_c"}, 3);
        if(params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    private void ckMdTfPtl(DataRow params, DataRow row) {
        // Brings onto the target order mo_code_t every mtool whose record was given deal type 2.
        // The mtool's mmd_type is looked up through its bs_mtool and bs_mtool_md entries.
        DataTable dsPostLd = row.getObject("mtool_tf_list", DataTable.class);
        List<String> mtList = new ArrayList<>();
        dsPostLd.forEach(b -> {
            // Only the first record of each eam_code is handled. An mtool bound under several
            // processes is therefore brought online once, with the wp_code and wu_code of that
            // first record.
            if(mtList.contains(b.getString("eam_code"))) return;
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
            DataRow in = new DataRowImpl();
            in.setObject("mtool_code", temp.getObject("amtool_code"));
            in.setObject("org_code", params.getObject("org_code"));
            // First bs_mtool gives mmd_code for the mtool code; then bs_mtool_md gives its
            // mmd_type, which the online call expects as ammd_type.
            DataRow dataRow = checkHelper.checkData("bs_mtool", in,1);
            in.setObject("mmd_code", dataRow.getObject("mmd_code"));
            in.setObject("org_code", params.getObject("org_code"));
            DataRow dataRow2 = checkHelper.checkData("bs_mtool_md", in,1);
            temp.setObject("ammd_type", dataRow2.getObject("mmd_type"));
            masMtoolCommonService.masMtoolOnLine(temp);
        });
    }

    private void ckMdTfDpl(DataRow params, DataRow row) {
        // Takes offline on the source order every mtool in mtool_off_line_list, once per eam_code,
        // with the same mmd_type lookup as ckMdTfPtl.
        DataTable mtoolOffLineList = row.getObject("mtool_off_line_list", DataTable.class);
        List<String> mtList = new ArrayList<>();
        mtoolOffLineList.forEach(b -> {
            if(mtList.contains(b.getString("eam_code"))) return;
            mtList.add(b.getString("eam_code"));

            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code", params.getObject("org_code"));
            temp.setObject("amo_code", params.getObject("mo_code"));
            temp.setObject("amtool_code", b.getObject("eam_code"));
            if (params.existsAndNotEmpty("tf_code")) {
                temp.setObject("atf_code", params.getObject("tf_code"));
            }
            DataRow in = new DataRowImpl();
            in.setObject("mtool_code", temp.getObject("amtool_code"));
            in.setObject("org_code", params.getObject("org_code"));
            DataRow dataRow = checkHelper.checkData("bs_mtool", in,1);
            in.setObject("mmd_code", dataRow  .getObject("mmd_code"));
            in.setObject("org_code", params.getObject("org_code"));
            DataRow dataRow2 = checkHelper.checkData("bs_mtool_md", in,1);

            temp.setObject("ammd_type", dataRow2.getObject("mmd_type"));
            masMtoolCommonService.masMtoolOffLineById(temp);
        });
    }

    private void ckMdTfTmdtOt(DataRow params, DataRow row) {
        DataTable dsMtoolLd = row.getObject("ds_mtool_ld", DataTable.class);
        // A set-wide decision of 1 or 3 is stamped on every record together with tf_code. With 0,
        // the per-record values chosen in ckMdTfNotDsMtoolMn stay as they are.
        int tMtoolDealType = row.getInt("t_mtool_deal_type");
        if (1 == tMtoolDealType || 3 == tMtoolDealType) {
            dsMtoolLd.forEach(b -> {
                b.setObject("mtool_deal_type", tMtoolDealType);
                b.setObject("tf_code", params.getObject("tf_code"));
            });
        }
        //数据分组
        DataTable mtoolOffLineList = new DataTable();
        DataTable mtoolTfList = new DataTable();
        row.setObject("mtool_tf_list", mtoolTfList);
        row.setObject("mtool_off_line_list", mtoolOffLineList);
        DataTable upMtools = new DataTable();
        // Deal type 3 keeps the binding and only rewrites tf_code on its mes_mo_eam row, after
        // reloading the row for the old value. Every other type, including 0, is taken offline,
        // and type 2 is also queued for the target order.
        dsMtoolLd.forEach(b -> {
            if (b.getInt("mtool_deal_type") == 3) {//更新台帐表
                DataRowImpl up = new DataRowImpl();
                upMtools.add(up);

                DataRow in = new DataRowImpl();
                in.setObject("model_code", "mes_mo_eam");
                in.setObject("moeam_inc", b.getObject("moeam_inc"));
                in.setLong("check_type", 1);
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
        // All tf_code rewrites of type 3 go to mes_mo_eam in a single updateTable call.
        if (upMtools.isNotEmpty()) {
            masterDaoHelper.updateTable("mes_mo_eam", upMtools.getRows());
        }
    }

    private void ckMdTfNotDsMtoolMn(DataRow params, DataRow row) {
        // A set-wide type of 1 or 3 already decides every record, so no per-record matching is
        // needed.
        if(row.exists("t_mtool_deal_type") && row.getInt("t_mtool_deal_type")==1) return;
        if(row.exists("t_mtool_deal_type") && row.getInt("t_mtool_deal_type")==3) return;

        DataTable dsMtoolMn = row.getObject("ds_mtool_mn", DataTable.class);

        // When the target has no mtool requirement left, the set-wide type follows mtool_tf_type:
        // 1 or 2 give 1, and 3 or 4 give 3.
        if(dsMtoolMn.isEmpty()){//无对应部件绑定记录
            if(params.getInt("mtool_tf_type")==1 || params.getInt("mtool_tf_type")==2) row.setInt("t_mtool_deal_type", 1);//投入上线 单立体
            if(params.getInt("mtool_tf_type")==4 || params.getInt("mtool_tf_type")==3) row.setInt("t_mtool_deal_type", 3);//转工序上线
            return;
        }

        DataTable dsMtoolLd = row.getObject("ds_mtool_ld", DataTable.class);
        // a_list caches, per main_mmd_code + wp_code + wu_code, how many mtools are or will be
        // online on the target. Successive records of the same key thus count against one running
        // total.
        Map<String, Long> aList = new HashMap<>(dsMtoolLd.size());
        row.setObject("a_list", aList);
        // For each bound record the is_tf flag and both match tables are reset, then requirements
        // and schedule lines are matched and the record's deal type is set.
        dsMtoolLd.forEach(b -> {
            row.setObject("is_tf", false);
            DataTable dsMtoolMnMatch = new DataTable();
            DataTable dsMoSchedWpMatch = new DataTable();
            row.setObject("ds_mtool_mn_match", dsMtoolMnMatch);
            row.setObject("ds_mo_sched_wp_match", dsMoSchedWpMatch);
            ckMdTfNotDsMtoolMnFor(params, row, b);
            ckMdTfNotDpmDmswmNot(params, row, b);

        });
    }

	private void ckMdTfNotDpmDmswmNot(DataRow params,DataRow row,DataRowImpl wpRow){
		// Decides one record from the matched schedule line and the running online count. Without
		// a matched schedule line the record is decided with is_tf still false.
		Map<String, Long> aList = (Map<String, Long>) row.getObject("a_list", Map.class);
		DataTable dsMoSchedWpMatch=row.getObject("ds_mo_sched_wp_match",DataTable.class);
		if(dsMoSchedWpMatch.isEmpty()){
			ckMdTfNotDpmDmswmNotIsTf(params,row,wpRow);
			return;
		}
		DataTable dsMtoolMnMatch=row.getObject("ds_mtool_mn_match",DataTable.class);
		String mainMmdCode=dsMtoolMnMatch.get(0).getString("main_mmd_code");
		row.setString("main_mmd_code", mainMmdCode);
		String wpCode=wpRow.getString("wp_code");
		String wuCode=wpRow.getString("wu_code");
		// The cache key joins the main mmd code of the first matched requirement with the record's
		// wp_code and wu_code.
		String pww = mainMmdCode + wpCode + wuCode;
		boolean key = aList.containsKey(pww);
		long onlineqty = 0;
		// On the first use of a key the count comes from mes_mo_eam: rows on mo_code_t bound for
		// the same wp and main code. The wu filter uses params.wu_code, not the record's own
		// wu_code.
		if (!key) {
			DataRow temp = new DataRowImpl();
			temp.setObject("org_code", params.getObject("org_code"));
			temp.setObject("mo_code_t", params.getObject("mo_code_t"));
			temp.setObject("wp_code", wpRow.getObject("wp_code"));
			temp.setObject("main_mmd_code", mainMmdCode);
			temp.setObject("is_rel_mo", "y");
			String sql = "select count(1) onlineqty from mes_mo_eam where org_code=:org_code \n"
					+ "and mo_code=:mo_code_t and wp_code=:wp_code \n"
					+ "and eam_main_code =:main_mmd_code and is_rel_mo =:is_rel_mo";
			if (params.existsAndNotEmpty("wu_code")) {
				sql += " and wu_code=:wu_code ";
				temp.setObject("wu_code", params.getObject("wu_code"));
			}
			DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
			aList.put(pww, dataRow.getLong("onlineqty"));
			onlineqty = dataRow.getLong("onlineqty");
		} else {
			onlineqty = aList.get(pww);
		}
		// 计算
		DataRow dsPostMnMatchp=dsMtoolMnMatch.get(dsMtoolMnMatch.size()-1);
		BigDecimal stdPunm = dsPostMnMatchp.getNumeric("dosage");
		// The dosage of the last matched requirement is the number of places. Example: dosage 2
		// with 1 online means the first record raises the count to 2 and transfers, while a second
		// record of that key is not transferred.
		if(!NumberUtils.greaterEqual(BigDecimal.valueOf(onlineqty), stdPunm)){
			onlineqty+=1;
			aList.put(pww, onlineqty);
			row.setObject("is_tf", true);
		}
		ckMdTfNotDpmDmswmNotIsTf(params, row, wpRow);
	}

	private void ckMdTfNotDpmDmswmNotIsTf(DataRow params,DataRow row,DataRowImpl wpRow){
		// is_tf true gives deal type 2. Otherwise mtool_tf_type 2 gives 1 and 3 gives 3; any other
		// value keeps the record's existing mtool_deal_type, which the load query sets to 0.
		Boolean isTf=row.getObject("is_tf",Boolean.class);
		if(isTf){
			wpRow.setInt("mtool_deal_type", 2);
		}else{
			if(2==params.getInt("mtool_tf_type")){
				wpRow.setInt("mtool_deal_type", 1);
			}
			if(3==params.getInt("mtool_tf_type")){
				wpRow.setInt("mtool_deal_type", 3);
			}
		}
		wpRow.setObject("tf_code",params.getObject("tf_code"));
	}

	private void ckMdTfNotDsMtoolMnFor(DataRow params,DataRow row,DataRowImpl wpRow){
		// Collects the target's mtool requirements with the same mmd_code and wp_code as the bound
		// record. For each match it loads that process's schedule lines and looks for the line of
		// the record's work unit.
		DataTable dsMtoolMn=row.getObject("ds_mtool_mn",DataTable.class);
		String mmdCode = wpRow.getString("mmd_code");
		String wpCode = wpRow.getString("wp_code");
		dsMtoolMn.forEach(mtoolMn -> {
			String mmdCodek = mtoolMn.getString("mmd_code");
			String wpCodek = mtoolMn.getString("wp_code");
			// The match compares mmd_code + wp_code of both rows as one joined string.
			if (!(mmdCode + wpCode).equals(mmdCodek + wpCodek)) {
				return;
			}
			DataTable dsMtoolMnMatch=row.getObject("ds_mtool_mn_match",DataTable.class);
			dsMtoolMnMatch.add(mtoolMn);
			ckMdTfNotDsMtoolMnDmsw(params,row,mtoolMn);
			ckMdTfNotDsMtoolMnDmswFor(params,row,wpRow,mtoolMn);
		});
	}

	private void ckMdTfNotDsMtoolMnDmswFor(DataRow params,DataRow row,DataRowImpl wpRow,DataRowImpl mtoolMn){
		// Adds at most one schedule line per requirement: the first one with no work unit when the
		// record has none, or the first with an equal wu_code.
		DataTable dsMoSchedWp = row.getObject("ds_mo_sched_wp", DataTable.class);
		DataTable dsMoSchedWpMatch = row.getObject("ds_mo_sched_wp_match", DataTable.class);
		for (int i = 0; i < dsMoSchedWp.size(); i++) {
			DataRow dataRow = dsMoSchedWp.get(i);
			DataRowImpl temp = new DataRowImpl();
			temp.addAll(dataRow);
			if (wpRow.notExistsOrIsEmpty("wu_code") && dataRow.notExistsOrIsEmpty("wu_code")) {
				dsMoSchedWpMatch.add(temp);
				break;
			}
			if (dataRow.existsAndNotEmpty("wu_code") && wpRow.existsAndNotEmpty("wu_code")
					&& StringUtils.equals(dataRow.getString("wu_code"), wpRow.getString("wu_code"))) {
				dsMoSchedWpMatch.add(temp);
				break;
			}
		}
	}

	private void ckMdTfNotDsMtoolMnDmsw(DataRow params,DataRow row,DataRowImpl mtoolMn){
		// Uncancelled schedule lines of the target order mo_code_t for the requirement's process,
		// stored for the next matching step.
		String sql = "select a.global_id, a.org_code, a.mo_code, a.seq, a.mo_tpwp_id,\n"
				+ "a.wu_code, a.p_qty, a.wp_pbdate, a.wp_pedate, a.std_cy, a.person_num,\n"
				+ "a.is_cancel, a.remark, a.created_by, a.created_date, a.updated_by,\n"
				+ "a.updated_date from bs_mo_sched_wp a \n" + "left join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id  \n"
				+ "where a.org_code=:org_code and a.mo_code=:mo_code \n" + "and b.wp_code=:wp_code and a.is_cancel ='n'  ";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code_t"));
		temp.setObject("wp_code", mtoolMn.getObject("wp_code"));
		DataTable dts = masterDaoHelper.select(sql, temp);
		row.setObject("ds_mo_sched_wp", dts);
	}

	private void ckMdTfDsMtoolLdIsEm(DataRow params,DataRow row){
		// Sets the set-wide mtool decision, starting from 0, which means undecided. mtool_tf_type
		// 1 gives 1 and 4 gives 3, with no further matching.
		row.setInt("t_mtool_deal_type", 0);
		if (params.getInt("mtool_tf_type") == 1 || params.getInt("mtool_tf_type") == 4) {
			if (params.getInt("mtool_tf_type") == 1) {
				row.setInt("t_mtool_deal_type", 1);
			}
			if (params.getInt("mtool_tf_type") == 4) {
				row.setInt("t_mtool_deal_type", 3);
			}
			return;
		} else if (params.getInt("mtool_tf_type") == 2 || params.getInt("mtool_tf_type") == 3) {
			// For types 2 and 3, per-record matching is prepared only when a target order is named
			// and its process and unit are not already at wp_stat 4. Otherwise type 2 gives 1 and
			// type 3 gives 3.
			boolean f1 = params.notExistsOrIsEmpty("mo_code_t");
			boolean f2 = checkMoProgWpStat(params, row);
			if (f1 || f2) {
				if (params.getInt("mtool_tf_type") == 2) {
					row.setInt("t_mtool_deal_type", 1);
				}
				if (params.getInt("mtool_tf_type") == 3) {
					row.setInt("t_mtool_deal_type", 3);

				}
				return;
			}else{
				ckMdTfDsMtoolLdIsEmWpList(row);
				ckMdTfDsMtoolLdIsEmDsMtoolMn(params, row);
				ckMdTfDsMtoolLdIsEmDs(row);
			}
		}else{
			return;
		}
	}

	private void ckMdTfDsMtoolLdIsEmDs(DataRow row){
		// Starts empty match tables that ckMdTfNotDsMtoolMn resets per record anyway.
		DataTable dsMtoolMnMatch = new DataTable();
		DataTable dsMoSchedWpMatch = new DataTable();
		row.setObject("ds_mtool_mn_match", dsMtoolMnMatch);
		row.setObject("ds_mo_sched_wp_match", dsMoSchedWpMatch);
	}

	private void ckMdTfDsMtoolLdIsEmDsMtoolMn(DataRow params,DataRow row){
		// Loads the target's mtool requirements for the bound processes. It leaves out any process
		// whose current uncancelled, untransferred progress already has wp_mtld_stat 10.
		List wpList = row.getObject("wp_list",List.class);
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code_t", params.getObject("mo_code_t"));
		temp.setObject("wp_list", wpList);
		String sql="select a.org_code, a.mo_code, a.seq,a.wp_code,\n" + 
				"a.mmd_code, a.is_main_mmd, a.main_mmd_code,a.dosage from bs_mo_mn_mtool a where a.org_code=:org_code and a.mo_code=:mo_code_t  and a.wp_code in (:wp_list)\n"
				+"and not exists  (select 1 from bs_mo_prog_wp x \n" + 
				"  inner join bs_mo_tpwp y on x.org_code=y.org_code and x.mo_code=y.mo_code and x.mo_tpwp_id=y.mo_tpwp_id \n" + 
				"  where x.org_code=a.org_code and x.mo_code=a.mo_code and y.wp_code=a.wp_code and x.wp_mtld_stat=10 \n" + 
				"  and x.org_code=:org_code and x.mo_code=:mo_code_t and x.is_cancel='n' and x.tf_code is null)";
		DataTable dts = masterDaoHelper.select(sql, temp);
		row.setObject("ds_mtool_mn", dts);
	}

	private void ckMdTfDsMtoolLdIsEmWpList(DataRow row){
		// Builds the distinct wp_code list of the bound records through HashMap keys. The list's
		// order is not fixed, which does not matter for the IN filter it feeds.
		DataTable dsPostLd=row.getObject("ds_mtool_ld",DataTable.class);
		Map wpMap=new HashMap<String,Object>(dsPostLd.size());
		dsPostLd.forEach(ld -> {
			wpMap.put(ld.getString("wp_code"),ld);
		});
		List<String> wpList=new ArrayList<String>(dsPostLd.size());
		row.setObject("wp_list",wpList);
		Iterator<String> iterator=wpMap.keySet().iterator();
		while(iterator.hasNext()){
			wpList.add(iterator.next());
		}
	}

	private void ckMdTfDsMtoolLd(DataRow params,DataRow row){
		// Loads the bound mtools of the source order: eam_src 2 and is_rel_mo y. Each row gets
		// mtool_deal_type 0 and the mmd_code of its bs_mtool entry.
		DataRow moHd=row.getObject("mo_hd",DataRow.class);
		int calResType=moHd.getInt("cal_res_type");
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
				"where a.org_code=:org_code and a.mo_code=:mo_code \n" + "and a.eam_src=:eam_src and a.is_rel_mo=:is_rel_mo ";
		DataRow temp =new DataRowImpl();
		temp.setObject("org_code",params.getObject("org_code"));
		temp.setObject("mo_code",params.getObject("mo_code"));
		temp.setObject("is_rel_mo", "y");
		temp.setObject("eam_src", 2);
		// Only cal_res_type 2 narrows the records to the given process and work unit; other types
		// take every bound mtool of the order.
		if (2 == calResType) {
			if (params.existsAndNotEmpty("wp_code")) {
				sql += " and a.wp_code=:wp_code ";
				temp.setObject("wp_code", params.getObject("wp_code"));
			}
			if (params.existsAndNotEmpty("wu_code")) {
				sql += " and a.wu_code=:wu_code ";
				temp.setObject("wu_code", params.getObject("wu_code"));
			}
		}
		DataTable dts = masterDaoHelper.select(sql, temp);
		// end y tells checkMtoolDownTf that nothing is bound, and ds_mtool_ld is not stored in
		// that case.
		if(dts.isEmpty()){
			params.setObject("end","y");
			return;
		}
		row.setObject("ds_mtool_ld", dts);
	}

	private void ckMdTfParams(DataRow params){
		// Requires org_code, mo_code, mtool_tf_type and tf_code. A leftover end flag from an
		// earlier step is removed so that only ckMdTfDsMtoolLd can set it here.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mtool_tf_type", "tf_code" }, 3L);
		if (params.exists("end"))
			params.remove("end");
		// When the method is called alone, a new row is created and filled with mo_hd from bs_mo.
		if (params.notExists("row")) {
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1);
			DataRow dataRow = checkHelper.checkData(in);
			row.setObject("mo_hd", dataRow);
		}
	}

	private void checkSmartTranTfCache(DataRow params){
		// The check start time s_time is stored here and later turned into the elapsed time by
		// upSmartTranTfComAddLog.
		if (params.notExists("row")) {
			DataRow row = new DataRowImpl();
			params.setObject("row", row);
		}
		DataRow row=params.getObject("row", DataRow.class);
		row.setDate("s_time", new Date());
	}

	private void ckStTfMoCalResNot(DataRow params,DataRow row){
		// Material check for cal_res_type 2, reading row.mesp0045 from ckStTfMoCalRes. Types 1
		// return here; mesp0045 0 sets end; tf_mo_stat 2 returns without a check.
		DataRow moHd=row.getObject("mo_hd",DataRow.class);
		if(1==moHd.getInt("cal_res_type"))
			return;
		String orgCode = params.getString("org_code");
		String phaseCode = moHd.getString("phase_code");
		int mesp0045 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0045", true);
		if(0==mesp0045){
			params.setObject("end", "y");
			return;
		}
		if(2==params.getInt("tf_mo_stat")){
			return;
		}
		// With a work unit, a different check runs first when sibling units of the process are
		// unfinished. That path always sets end, so the per-process check below is skipped.
		if (params.existsAndNotEmpty("wu_code")) {
			ckStTfMoCalResNotProgWp(params, row);
			if (params.exists("end"))
				return;
		}
		// wp_main lists the main materials of the current process whose material has mtrl_spcl 1,
		// 4 or 5 (rows with is_main y).
		String sql = "select a.global_id,a.main_code,a.mtrl_code  from bs_mo_mtrlloc a\n" +
                "left join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.main_code \n" +
                "where b.mtrl_spcl in (1,4,5) and a.is_main = 'y' and a.org_code = :org_code \n" +
                "and a.mo_code =:mo_code and a.wp_code =:wp_code ";
		DataRow temp=new DataRowImpl();
		temp.setObject("org_code",params.getObject("org_code"));
		temp.setObject("mo_code",params.getObject("mo_code"));
		temp.setObject("wp_code",params.getObject("wp_code"));
		DataTable wpMain=masterDaoHelper.select(sql, temp);	
		row.setObject("wp_main", wpMain);
		// sql1 finds main materials also used by other processes whose progress is not yet at
		// wp_stat 4 and not transferred; rows of wp_main with those main codes are handed to
		// remove.
		String sql1 = "select a.main_code  from bs_mo_mtrlloc a\n" +
			                  "left join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.main_code  \n" +
			                  "left join bs_mo_tpwp c on c.org_code = a.org_code and c.mo_code = a.mo_code and c.wp_code = a.wp_code \n" +
			                  "left join bs_mo_prog_wp d on d.org_code = a.org_code and d.mo_code = a.mo_code and d.mo_tpwp_id = c.mo_tpwp_id \n" +
			                  "where b.mtrl_spcl in (1,4,5) and a.is_main = 'y' and d.wp_stat != 4 and a.org_code = :org_code \n" +
			                  "and a.mo_code =:mo_code and a.wp_code !=:wp_code and d.tf_code is null ";
		DataTable tempWpMain=masterDaoHelper.select(sql1,temp);
		if(tempWpMain.isNotEmpty()){
			tempWpMain.forEach(tempRow->{
				String mainCode=tempRow.getString("main_code");
				List<DataRowImpl> msins=wpMain.stream().filter(wpMainRow-> wpMainRow.getString("main_code").equals(mainCode)).collect(Collectors.toList());
				if(msins.size()>0){
					wpMain.remove(msins);
				}
			});
		}
		// When no main material is left to check, end is set and no prompt is raised.
		if(wpMain.isEmpty()){
			params.setObject("end","y");
			return;
		}
		ckStTfMoCalResNotWpMain(params,row);
	}

	private void ckStTfMoCalResNotWpMain(DataRow params,DataRow row){
		// Loads lots and the per-process quantity rows, keeps only rows whose main code is in
		// wp_main, derives the finished quantity q per main material into map_q, then checks
		// reservations by main code or by material code depending on bsp0001.
		ckStTfMoCalResNotWpMainBml(params,row);
		DataRow moHd=row.getObject("mo_hd",DataRow.class);
		// Each row of dts is one (process, main material) pair whose other processes all have
		// progress; it carries t_qtys capped at p_qty, scrap, dosage and the summed dosages of
		// that main.
		DataTable dts=ckStTfMoCalResNotWpMainQ(params);
		DataTable temps = new DataTable();
		DataTable wpMain = row.getObject("wp_main", DataTable.class);
		Map<String, Object> maps = new HashMap<>();
		wpMain.forEach(mainRow ->{
			if(!maps.containsKey(mainRow.getString("main_code"))){
				maps.put(mainRow.getString("main_code"), mainRow);
			}
		});
		if(dts.isNotEmpty()){
			dts.forEach(dtsRow -> {
				if (maps.containsKey(dtsRow.getString("main_code"))) {
					temps.add(dtsRow);
				}
			});
		}
		// wps collects the distinct processes in temps; its size chooses between the weighted
		// formula and the single-process formula.
		List<String> wps = new ArrayList<>();
		if(temps.isNotEmpty()){
			temps.forEach(tempRow -> {
				if (tempRow.existsAndNotEmpty("wp_code")) {
					if(wps.isEmpty() ) {
						wps.add(tempRow.getString("wp_code"));
						return;
					}
					if(wps.contains(tempRow.getString("wp_code"))){
						return;
					}else{
						wps.add(tempRow.getString("wp_code"));
					}
				}
			});
		}
		Map<String, Object> mapq = new HashMap<>();
		AtomicBoolean mapDeci = new AtomicBoolean(true);
		row.setObject("map_q", mapq);
		row.setObject("map_deci", mapDeci);
		int mesp0114 = bsPhasePrmService.getInt(moHd.getString("org_code"),moHd.getString("phase_code") ,
                "mesp0114", true);
		DataRow dsWpWuQty=row.getObject("ds_wp_wu_qty",DataRow.class);
		for(String mainMtrl: maps.keySet()) {
			BigDecimal q = BigDecimal.ZERO;
			// Across several processes, q = Σ t_qtys × dosage / dosages, with scrap first taken
			// off t_qtys when mesp0114 is 2. Example: process A with t_qtys 100 and dosage 1, and
			// B with 80 and dosage 3, dosages 4: q = 25 + 60 = 85.
			if(wps.size() > 1) {
				List<DataRowImpl> list = temps.stream().filter(tempRow-> tempRow.getString("main_code").equals(mainMtrl)).collect(Collectors.toList());
				for(int i =0; i< list.size() ; i++){
					BigDecimal tQtys = list.get(i).getNumeric("t_qtys");
					if (2 == mesp0114)
						tQtys=NumberUtils.subtract(tQtys,list.get(i).getNumeric("scqty_qtys"));
					BigDecimal dosage = list.get(i).getNumeric("dosage");
					BigDecimal dosages = list.get(i).getNumeric("dosages");
					// Any fractional dosages turns map_deci off, which later stops the rounding up
					// of need quantities.
					if(new BigDecimal(list.get(i).getString("dosages")).scale() >0){
						mapDeci.set( false);
					}
					q=NumberUtils.add(q, NumberUtils.divide(NumberUtils.multiply(tQtys, dosage), dosages));
				}
			}else if(temps.isNotEmpty()){
				BigDecimal tQtys=temps.get(0).getNumeric("t_qtys");
				if(new BigDecimal(temps.get(0).getString("dosages")).scale() >0){
					mapDeci.set( false);
				}
				q = tQtys;
				// With mesp0114 2, scrap is also removed, and the stored pending net (this_tqty −
				// this_scrapqty) is replaced by the caller's net.
				if(2==mesp0114) {
					q=NumberUtils.subtract(q,temps.get(0).getNumeric("scqty_qtys"));
					q=NumberUtils.subtract(q,NumberUtils.subtract(dsWpWuQty.getNumeric("this_tqty"),
					dsWpWuQty.getNumeric("this_scrapqty")));
					if(params.existsAndNotEmpty("this_tqty")){
						q=NumberUtils.add(q,params.getNumeric("this_tqty"));
					}
					if(params.existsAndNotEmpty("this_scrapqty")){
						q=NumberUtils.subtract(q,params.getNumeric("this_scrapqty"));
					}
				}else{
					q=NumberUtils.subtract(q,dsWpWuQty.getNumeric("this_tqty"));
					if(params.existsAndNotEmpty("this_tqty")){
						q=NumberUtils.add(q,params.getNumeric("this_tqty"));
					}
				}
			}
			mapq.put(mainMtrl, q);
		}
		String orgCode = params.getString("org_code");
		String phaseCode = moHd.getString("phase_code");
		queryStTfMoCalWpMnMtrls(params);
		// bsp0001 0 checks by material code (ckStTfMoCalResNotWpMainy); any other value checks by
		// main code (ckStTfMoCalResNotWpMainn).
		int bs0001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
		if(0==bs0001){
			ckStTfMoCalResNotWpMainy(params,row);
		}else{
			ckStTfMoCalResNotWpMainn(params,row);
		}
		// flag is true when every material is covered, which ends the check with no prompt.
		Boolean flag = row.getObject("flag", Boolean.class);
		if(flag){
			params.setObject("end","y");
			return;
		}
		// On a shortage, mesp0045 1 prompts with continue_to_next y and 2 prompts with
		// continue_to_next n. material_data holds the shortage rows in both cases.
		int mesp0045 = row.getInt("mesp0045");
		if(1 == mesp0045){
			params.setObject("material_data",row.getObject("material_data"));
			params.setObject("end_tips", "y");
			params.setObject("continue_to_next", "y");
		}
		if(2 == mesp0045){
			params.setObject("material_data",row.getObject("material_data"));
			params.setObject("end_tips", "y");
			params.setObject("continue_to_next", "n");
		}
	}

    /**
     * 计算预留(不带主料) - 查询工序物料
     */
    private void queryStTfMoCalWpMnMtrls(DataRow params) {
        // bs_mn_mtrl rows of the order (mn_code = mo_code) with both nn_qty and nn_qty_s, stored
        // as row.mn_mtrls.
        String sql = "select seq, mn_src_type, mtrl_code, dosage,\n" +
                "nn_qty, tn_qty, nn_qty_s, tn_qty_s, is_main, main_code\n" +
                "from bs_mn_mtrl where org_code =:org_code and mn_code =:mn_code ";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));

        DataTable dts = this.masterDaoHelper.select(sql, temp);

        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mn_mtrls", dts);
    }

    /**
     * 计算预留(不带主料) - 查询预留
     */
    private void ckStTfMoCalResNotWpMainBml(DataRow params, DataRow row) {
        String sql = "select org_code,mn_code,mtrl_code,is_main,main_code,\n" +
                "lpn_mp_stat,lpn_init_qty,bk_qty,overbk_qty from bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and mn_src_type = 2";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));

        DataTable dts = this.masterDaoHelper.select(sql, temp);

        row.setObject("bs_mn_lpns", dts);
    }

    /**
     * 计算预留(不带主料) - 查询派工量
     */
    private DataTable ckStTfMoCalResNotWpMainQ(DataRow params) {
        // temp_mtrlloc gives, per process and main material of mtrl_spcl 1, 4 or 5: dosage (0 read
        // as 1), t_qtys capped at p_qty, scrap, and wp_stat 4 when the process has any progress
        // row (else 1). The outer query adds dosages and other_wpstat, the lowest status over that
        // main's processes with the current one counted as 4. Rows are kept only when other_wpstat
        // is 4.
        String sql = "with temp_mtrlloc as (\n" +
                "  select x1.wp_code,x1.main_code,case when x1.dosage=0 then 1 else x1.dosage end dosage, \n" +
                "  case when x2.t_qtys is null then 0 when x2.t_qtys>x3.p_qty then x3.p_qty else x2.t_qtys end t_qtys,\n" +
                "  case when x2.scqty_qtys is null then 0 else x2.scqty_qtys end scqty_qtys,\n" +
                "    case when x2.wp_code is null then 1 else 4 end wp_stat,x3.p_qty\t\n" +
                "  from ( select a.wp_code,a.main_code,max(a.dosage) dosage \n" +
                "      from bs_mo_mtrlloc a where a.org_code=:org_code and a.mo_code=:mo_code and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.main_code=x.mtrl_code and x.mtrl_spcl in (1,4,5))  group by wp_code,main_code ) x1\n" +
                "    left join (  select c.wp_code,max(case when b.wp_stat=4 then 4 else 1 end ) wp_stat, sum(case when b.wp_tqty is null then 0 else b.wp_tqty end) t_qtys,\n" +
                "    sum(case when b.wp_scqty is null then 0 else b.wp_scqty end) scqty_qtys \n" +
                "      from bs_mo_prog_wp b  inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id  where b.org_code=:org_code and b.mo_code=:mo_code group by c.wp_code ) x2 on x1.wp_code=x2.wp_code\n" +
                "    inner join bs_mo x3 on 1=1 and x3.org_code=:org_code and x3.mo_code=:mo_code)\n" +
                "select a.* from (select p_qty,wp_code,t_qtys,scqty_qtys,main_code,dosage,sum(dosage) over(partition by main_code) dosages,count(1) over(partition by main_code) main_cn, \n" +
                "    min(case when wp_code=:wp_code then 4 else wp_stat end) over(partition by main_code) other_wpstat\t\n" +
                "    from temp_mtrlloc) a where a.other_wpstat=4";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));

        return this.masterDaoHelper.select(sql, temp);
    }

    /**
     * 计算预留(不带主料) - 按主料编码检查
     */
    private void ckStTfMoCalResNotWpMainn(DataRow params, DataRow row) {
        // Checks reservations by main code. For each main material in wp_main, need = Σ nn_qty_s
        // of the order's is_main rows for it, scaled by q / p_qty, and it is compared with the net
        // reserved lot quantity of that main.
        Map<String, Object> mapQ = (Map<String, Object>) row.getObject("map_q", Map.class);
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
            String mtrlCode = mainTemp.getString("main_code");

            // A main material with no bs_mn_mtrl row of the same code throws wms.msg.0412 with the
            // material and the order.
            if (mnMtrls.isEmpty()) {
                String errorMessage = messageHelper.getAsFormat("wms.msg.0412", new Object[]{mtrlCode, params.getString("mo_code")});
                throw new BusinessException(errorMessage);
            }
            List<DataRowImpl> mtrls = mnMtrls.stream().filter(b -> mtrlCode.equals(b.getString("mtrl_code"))).collect(Collectors.toList());
            if (mtrls.isEmpty()) {
                String errorMessage = messageHelper.getAsFormat("wms.msg.0412", new Object[]{mtrlCode, params.getString("mo_code")});
                throw new BusinessException(errorMessage);
            }

            for (DataRowImpl mtrl : mtrls) {
                if (mtrl.existsAndNotEmpty("is_main") && "y".equals(mtrl.getString("is_main"))) {
                    nnQty = NumberUtils.add(nnQty, mtrl.getNumeric("nn_qty_s"));
                }
            }

            BigDecimal q = BigDecimal.ZERO;
            if (mapQ.containsKey(mtrlCode)) {
                q = (BigDecimal) mapQ.get(mtrlCode);
            }

            // nq = nnQty × q / p_qty. Example: nn_qty_s 200, q 50 and p_qty 100 give nq 100. A
            // zero need is neither checked nor reported.
            BigDecimal nq = NumberUtils.divide(NumberUtils.multiply(nnQty, q), pQty);
            if (!NumberUtils.equal(nq, BigDecimal.ZERO)) { //检查齐套
                //小数点位数控制
                AtomicBoolean mapDeci = row.getObject("map_deci", AtomicBoolean.class);
                // Rounding up to a whole number happens only when map_deci is still true and
                // p_qty, nnQty and nq all have a fractional scale.
                if (mapDeci.get() && pQty.scale() > 0 && nnQty.scale() > 0 && nq.scale() > 0) {
                    nq = nq.setScale(0, RoundingMode.UP);
                }
                DataRow dataRow = ckStTfMoCalResNotWpMainySumQty(params, mtrlCode, "y");
                //预留数量
                BigDecimal mq = BigDecimal.ZERO;
                // With no reserved lot, the whole need is short: a = need, b = 0, c = need.
                // Otherwise a shortage row is added only when reserved < need. Example: need 100
                // and reserved 80 give a 100, b 80, c 20.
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

        row.setObject("flag", flag.get());
        row.setObject("material_data", materialData);
    }

    /**
     * 计算预留(不带主料) - 按物料编码检查
     */
    private void ckStTfMoCalResNotWpMainy(DataRow params, DataRow row) {
        // Checks reservations by material code. For the mtrl_code of each wp_main row, need = Σ
        // nn_qty over its bs_mn_mtrl rows, scaled by q / p_qty, and it is compared with the net
        // reserved lots of that material.
        Map<String, Object> mapQ = (Map<String, Object>) row.getObject("map_q", Map.class);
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
            // mainCode joins the main codes of the material's rows with commas. q is taken from
            // map_q only when that joined string is itself a key of map_q, and stays 0 otherwise.
            String mainCode = "";
            for (DataRowImpl mtrl : mtrls) {
                mainCode = mainCode + mtrl.getString("main_code") + ",";
                nnQty = NumberUtils.add(nnQty, mtrl.getNumeric("nn_qty"));
            }
            mainCode = mainCode.substring(0, mainCode.length() - 1);
            //主料需求
            BigDecimal q = BigDecimal.ZERO;
            if (mapQ.containsKey(mainCode)) {
                q = (BigDecimal) mapQ.get(mainCode);
            }
            //需求量
            BigDecimal nq = NumberUtils.divide(NumberUtils.multiply(nnQty, q), pQty);
            if (!NumberUtils.equal(nq, BigDecimal.ZERO)) {//检查齐套
                //小数点位数控制
                AtomicBoolean mapDeci = row.getObject("map_deci", AtomicBoolean.class);
                if (mapDeci.get() && pQty.scale() > 0 && nnQty.scale() > 0 && nq.scale() > 0) {
                    nq = nq.setScale(0, RoundingMode.UP);
                }

                //查询预留
                DataRow dataRow = ckStTfMoCalResNotWpMainySumQty(params, mtrlCode, "n");
                //预留数量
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

    /**
     * 计算预留(不带主料) - 预留求和
     */
    private DataRow ckStTfMoCalResNotWpMainySumQty(DataRow params, String mtrlCode, String isMain) {
        // Returns null when there are no lots or none match. Otherwise it returns a row with the
        // given material code and qty = Σ (lpn_init_qty − (bk_qty + overbk_qty)) over the matching
        // lots.
        DataRow row = params.getObject("row", DataRow.class);

        DataTable bsMnLpns = row.getObject("bs_mn_lpns", DataTable.class);

        if (bsMnLpns.isEmpty()) {
            return null;
        }

        List<DataRowImpl> mtrls = null;
        // isMain y matches lots on main_code; any other value matches on mtrl_code.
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
            // Example: lpn_init_qty 100, bk_qty 10 and overbk_qty 5 add 85 to qty.
            BigDecimal subtract = NumberUtils.subtract(dataRow.getNumeric("lpn_init_qty"), NumberUtils.add(dataRow.getNumeric("bk_qty"), dataRow.getNumeric("overbk_qty")));
            qty = NumberUtils.add(qty, subtract);
        }

        temp.setObject("qty", qty);

        return temp;
    }

    /**
     * 查询同工序其他作业单元有无未完成的进度,<br/>
     * 有则检查本作业单元主料预留是否满足需求
     */
    private void ckStTfMoCalResNotProgWp(DataRow params, DataRow row) {
        // Runs when wu_code is given. It looks for other work units of the same process that are
        // not transferred and not at wp_stat 4; if there are any, this unit's own main-material
        // reservation is checked instead of the per-process check.
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));

        String sql = "select a.global_id,a.wp_stat,a.seq\n" +
                "from bs_mo_prog_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
                "where a.org_code = :org_code  and a.mo_code =:mo_code and a.wu_code != :wu_code and b.wp_code = :wp_code and a.tf_code is null ";

        DataTable dts = this.masterDaoHelper.select(sql, temp);

        List<DataRowImpl> wps = dts.stream().filter(b -> b.getInt("wp_stat") != 4).collect(Collectors.toList());

        // When every sibling unit is finished or transferred, nothing is set and ckStTfMoCalResNot
        // goes on to the per-process check.
        if (wps.size() == 0) {
            return;
        }

        ckStTfMoCalResNotProgWpn(params, row);
        Boolean mqFlag = row.getObject("mq_flag", Boolean.class);
        // mq_flag true ends the check with no prompt. A shortage raises the prompt chosen by
        // mesp0045; end is set in both cases.
        if (mqFlag) {
            params.setObject("end", "y");
            return;
        } else {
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
            params.setObject("end", "y");
        }
    }

    /**
     * 检查本作业单元主料预留是否满足需求,不足的记入缺料数据
     */
    private void ckStTfMoCalResNotProgWpn(DataRow params, DataRow row) {
        // The unit's need per main material is row.q × dosage, and it is compared with the net lot
        // quantity issued to this work unit. Main materials also used by other unfinished
        // processes are left out.
        String sql = "select a.main_code ,dosage from bs_mo_mtrlloc a\n" +
                "left join bs_mtrl d on a.org_code = d.org_code and a.mtrl_code = d.mtrl_code \n" +
                "left join bs_mo_tpwp b on b.org_code = a.org_code and a.mo_code = b.mo_code and a.wp_code = b.wp_code \n" +
                "left join bs_mo_prog_wp c on a.org_code = c.org_code and a.mo_code = c.mo_code \n" +
                "and b.mo_tpwp_id = c.mo_tpwp_id \n" +
                "where d.mtrl_spcl in (1,4,5) and a.org_code = :org_code and a.is_main ='y'\n" +
                "and a.mo_code = :mo_code and a.wp_code = :wp_code and c.wu_code =:wu_code";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));

        DataTable nqs = this.masterDaoHelper.select(sql, temp);

        String sql2 = "select a.main_code  from bs_mo_mtrlloc a\n" +
                "left join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.main_code  \n" +
                "left join bs_mo_tpwp c on c.org_code = a.org_code and c.mo_code = a.mo_code and c.wp_code = a.wp_code \n" +
                "left join bs_mo_prog_wp d on d.org_code = a.org_code and d.mo_code = a.mo_code and d.mo_tpwp_id = c.mo_tpwp_id \n" +
                "where b.mtrl_spcl in (1,4,5) and a.is_main = 'y' and d.wp_stat != 4 and a.org_code = :org_code \n" +
                "and a.mo_code =:mo_code and a.wp_code !=:wp_code and d.tf_code is null ";

        // Main codes from sql2 are used by other processes not at wp_stat 4 and not transferred;
        // rows of nqs with those codes are handed to remove.
        DataTable tempWpMain = this.masterDaoHelper.select(sql2, temp);

        if (tempWpMain.isNotEmpty()) {
            tempWpMain.forEach(b -> {
                String mainCode = b.getString("main_code");
                List<DataRowImpl> msins = nqs.stream().filter(k -> k.getString("main_code").equals(mainCode)).collect(Collectors.toList());

                if (msins.size() > 0) {
                    nqs.remove(msins);
                }
            });
        }

        // No main material left to check means mq_flag true, with no shortage data.
        if (nqs.isEmpty()) {
            row.setObject("mq_flag", true);
            return;
        }

        // Available quantity per main material = Σ (lpn_init_qty − bk_qty − overbk_qty) over the
        // lots of this work unit with mtrl_spcl 1, 4 or 5.
        String sql1 = "select bs_mn_lpn.main_code ,sum(lpn_init_qty-bk_qty-overbk_qty) qty  from bs_mn_lpn \n" +
                "left join bs_mtrl on bs_mn_lpn.org_code = bs_mtrl.org_code \n" +
                "and bs_mn_lpn.mtrl_code = bs_mtrl.mtrl_code \n" +
                "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5) and bs_mn_lpn.org_code =:org_code and mn_code =:mn_code and bs_mn_lpn.wu_code =:wu_code  \n" +
                "group by bs_mn_lpn.main_code";
        temp.clear();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));

        DataTable mqs = this.masterDaoHelper.select(sql1, temp);

        AtomicBoolean flag = new AtomicBoolean(true);

        DataTable materialData = new DataTable();

        if (nqs.isNotEmpty()) {
            //去重,否则会产生多条记录
            List<DataRowImpl> list = nqs.stream().distinct().collect(Collectors.toList());

            list.forEach(b -> {
                DataRowImpl material = new DataRowImpl();
                String mtrlCode = b.getString("main_code");
                BigDecimal dosage = b.getNumeric("dosage");
                // Example: q 40 and dosage 2 give a need of 80. Against an available 60 the
                // shortage row holds a 80, b 60, c 20; with no lot of that main the row holds a
                // 80, b 0, c 80.
                BigDecimal nq = NumberUtils.multiply(row.getNumeric("q"), dosage);

                if (NumberUtils.equal(nq, BigDecimal.ZERO)) {
                    //等于零不需要提示
                    return;
                }

                List<DataRowImpl> temps = mqs.stream().filter(k -> mtrlCode.equals(k.getString("main_code"))).collect(Collectors.toList());

                if (temps.size() == 0) {
                    flag.set(false);
                    material.setObject("main_code", mtrlCode);
                    material.setObject("bs_tran_qty_a", nq);
                    material.setObject("bs_tran_qty_b", 0);
                    material.setObject("bs_tran_qty_c", nq);
                    material.setObject("global_id", uuidHelper.next());

                    materialData.add(material);
                    return;
                }
                BigDecimal mq = temps.get(0).getNumeric("qty");
                if (NumberUtils.less(mq, nq)) {
                    flag.set(false);
                    material.setObject("main_code", mtrlCode);
                    material.setObject("bs_tran_qty_a", nq);
                    material.setObject("bs_tran_qty_b", mq);
                    material.setObject("bs_tran_qty_c", NumberUtils.subtract(nq, mq));
                    material.setObject("global_id", uuidHelper.next());
                    materialData.add(material);
                }
            });
        }
        row.setObject("mq_flag", flag.get());
        row.setObject("material_data", materialData);
    }

    /**
     * 校验当前工序所需物料（用量乘以作业量）与该作业单元的发料结存是否足够；
     * 不足的物料记入material_data，是否全部足够写入mq_flag
     */
    private void ckStTfMoCalResNotProgWpy(DataRow params, DataRow row) {
        // 取当前工序、作业单元下的物料用量
        String sql = "select a.mtrl_code,dosage from bs_mo_mtrlloc a\n" +
            "left join bs_mtrl d on a.org_code = d.org_code and a.mtrl_code = d.mtrl_code \n" +
            "left join bs_mo_tpwp b on b.org_code = a.org_code and a.mo_code = b.mo_code and a.wp_code = b.wp_code \n" +
            "left join bs_mo_prog_wp c on a.org_code = c.org_code and a.mo_code = c.mo_code \n" +
            "and b.mo_tpwp_id = c.mo_tpwp_id \n" +
            "where d.mtrl_spcl in (1,4,5) and a.org_code = :org_code \n" +
            "and a.mo_code = :mo_code and a.wp_code = :wp_code and c.wu_code =:wu_code";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));

        DataTable nqs = masterDaoHelper.select(sql, temp);

        String sql1 = "select bs_mn_lpn.mtrl_code ,sum(lpn_init_qty-bk_qty-overbk_qty) qty  from bs_mn_lpn \n" +
            "left join bs_mtrl on bs_mn_lpn.org_code = bs_mtrl.org_code \n" +
            "and bs_mn_lpn.mtrl_code = bs_mtrl.mtrl_code \n" +
            "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5)\n" +
            "and bs_mn_lpn.org_code =:org_code and mn_code =:mn_code and bs_mn_lpn.wu_code =:wu_code \n" +
            "group by bs_mn_lpn.mtrl_code ";
        temp.clear();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));

        DataTable mqs = masterDaoHelper.select(sql1, temp);

        // 物料是否全部足够
        AtomicBoolean flag = new AtomicBoolean(true);
        // 不足物料明细
        DataTable materialData = new DataTable();
        if (nqs.isNotEmpty()) {
            List<DataRowImpl> list = nqs.stream().distinct().collect(Collectors.toList());
            list.forEach(b -> {
                DataRowImpl material = new DataRowImpl();
                String mtrlCode = b.getString("mtrl_code");
                BigDecimal dosage = b.getNumeric("dosage");
                BigDecimal nq = NumberUtils.multiply(row.getNumeric("q"), dosage);
                if (NumberUtils.equal(nq, BigDecimal.ZERO)) return;
                List<DataRowImpl> temps = mqs.stream()
                    .filter(k -> mtrlCode.equals(k.getString("mtrl_code")))
                    .collect(Collectors.toList());
                // 无发料结存，则所需量全部记为不足
                if (temps.size() == 0) {
                    flag.set(false);
                    material.setObject("main_code", mtrlCode);
                    material.setObject("bs_tran_qty_a", nq);
                    material.setObject("bs_tran_qty_b", 0);
                    material.setObject("bs_tran_qty_c", nq);
                    material.setObject("global_id", uuidHelper.next());
                    materialData.add(material);
                    return;
                }
                BigDecimal mq = temps.get(0).getNumeric("qty");
                if (NumberUtils.less(mq, nq)) {
                    flag.set(false);
                    material.setObject("main_code", mtrlCode);
                    material.setObject("bs_tran_qty_a", nq);
                    material.setObject("bs_tran_qty_b", mq);
                    material.setObject("bs_tran_qty_c", NumberUtils.subtract(nq, mq));
                    material.setObject("global_id", uuidHelper.next());
                    materialData.add(material);
                }
            });
        }
        row.setObject("mq_flag", flag.get());
        row.setObject("material_data", materialData);
    }

    private void ckStTfMoCalRes(DataRow params, DataRow row) {
        // Entry of the material check. mesp0045 0 turns it off and sets end. The value is stored
        // in row.mesp0045 for the prompt choice made later.
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        int mesp0045 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0045", true);
        if (0 == mesp0045) {
            params.setObject("end", "y");
            return;
        }
        // 如果不需要进行弹窗提示流转，不进行后续校验
        if (2 == params.getInt("tf_mo_stat")) return;
        // tf_mo_stat 2 returns before this line without end, so ckStTfMoCalResNot still runs and
        // leaves again on its own tf_mo_stat test.
        row.setInt("mesp0045", mesp0045);
        // cal_res_type为1时校验物料
        if (1 == moHd.getInt("cal_res_type")) {
            // ckStTfMoCalResCr sets flag_mpqtys_tns and material_data. Full cover ends the check;
            // a shortage goes to ckStTfMoCalResThr for the prompt.
            ckStTfMoCalResCr(params, row);

            Boolean flag = row.getObject("flag_mpqtys_tns", Boolean.class);
            if (flag) {
                params.setObject("end", "y");
                return;
            }
            ckStTfMoCalResThr(params, row);
        }
    }

    private void ckStTfMoCalResThr(DataRow params, DataRow row) {
        // An end_tips already in params is removed instead of a new prompt being raised. The check
        // then returns without end and moves on to ckStTfMoCalResNot.
        if (params.exists("end_tips")) {
            params.remove("end_tips");
            return;
        }
        int mesp0045 = row.getInt("mesp0045");

        // mesp0045 1 prompts with continue_to_next y and 2 with n; other values raise no prompt.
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

    private void ckStTfMoCalResCr(DataRow params, DataRow row) {
        // cr = q / p_qty, the share of the plan already produced. From 1 upward it is capped at 1
        // and stored as row.cr, and bsp0001 chooses the check. Below 1, row.cr is not set and the
        // scaled check runs.
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        BigDecimal q = row.getNumeric("q");
        BigDecimal pQty = row.getNumeric("p_qty");
        // Example: q 120 and p_qty 100 give cr 1.2, capped to 1. q 50 and p_qty 100 give 0.5, so
        // ckStTfMoCalResCrN scales the need by 50/100.
        BigDecimal cr = NumberUtils.divide(q, pQty);
        // 如果返修量比例大于等于1
        if (NumberUtils.greaterEqual(cr, BigDecimal.ONE)) {
            cr = BigDecimal.ONE;
            row.setNumeric("cr", cr);
            int bs0001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
            // 如果返工，则按1回冲
            if (0 == bs0001) {
                ckStTfMoCalResCrY(params, row);
                // 不返工，按原领数回冲
            } else {
                ckStTfMoCalResCrN(params, row);
            }
            // 比例小于1
        } else {
            ckStTfMoCalResCrN(params, row);
        }
    }

    private void ckStTfMoCalResCrY(DataRow params, DataRow row) {
        // Full-quantity check per (material, main code). Available = Σ (lpn_init_qty − bk_qty) of
        // lots issued to the order between 180 days before and 1 day after the server time. Need =
        // Σ nn_qty from bs_mn_mtrl.
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));

        String sql = "select bs_mn_lpn.mtrl_code ,sum(lpn_init_qty-bk_qty) qty  from bs_mn_lpn \n" +
            "left join bs_mtrl on bs_mn_lpn.org_code = bs_mtrl.org_code \n" +
            "and bs_mn_lpn.mtrl_code = bs_mtrl.mtrl_code \n" +
            "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5)\n" +
            "and bs_mn_lpn.org_code =:org_code and mn_code =:mn_code\n"
            + " and bs_mn_lpn.mn_out_date between :mn_out_date1 and :mn_out_date2 "
            + " group by bs_mn_lpn.mtrl_code ";
        temp.setObject("mn_code", params.getObject("mo_code"));
        temp.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        temp.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dts = masterDaoHelper.select(sql, temp);

        String sql1 = "select bs_mn_mtrl.main_code,bs_mn_mtrl.mtrl_code ,sum(nn_qty) qty  from bs_mn_mtrl \n" +
            "left join bs_mtrl on bs_mn_mtrl.org_code = bs_mtrl.org_code \n" +
            "and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
            "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5)\n" +
            "and bs_mn_mtrl.org_code =:org_code and mn_code =:mn_code"
            + " group by bs_mn_mtrl.mtrl_code,bs_mn_mtrl.main_code";

        DataTable mtrlDts = masterDaoHelper.select(sql1, temp);
        // Starts as fully covered; any shortage found below turns it false.
        row.setObject("flag_mpqtys_tns", true);
        DataTable materialData = new DataTable();
        List<String> listMtrlCamp = new ArrayList<>();
        mtrlDts.forEach(b -> {
            DataRowImpl material = new DataRowImpl();
            String mtrlCode = b.getString("mtrl_code");
            String mainCode = b.getString("main_code");
            BigDecimal tns = b.getNumeric("qty");
            // A need of zero is skipped.
            if (NumberUtils.equal(tns, BigDecimal.ZERO)) return;
            List<DataRowImpl> temps1 = dts.stream()
                .filter(k -> mtrlCode.equals(k.getString("mtrl_code")))
                .collect(Collectors.toList());
            // 无发料结存，则所需量全部记为不足
            if (temps1.size() == 0) {
                row.setObject("flag_mpqtys_tns", false);
                material.setObject("mtrl_code", mtrlCode);
                material.setObject("main_code", mainCode);
                material.setObject("bs_tran_qty_a", tns);
                material.setObject("bs_tran_qty_b", 0);
                material.setObject("bs_tran_qty_c", tns);
                material.setObject("global_id", uuidHelper.next());
                materialData.add(material);
                return;
            }
            // A material's available quantity is counted only against its first (material, main)
            // row; later rows of the same material compare with 0. Example: need 30 under M1 and
            // 20 under M2 with 40 available: M1 passes, M2 is short by 20.
            BigDecimal mpQtys = BigDecimal.ZERO;
            if (!listMtrlCamp.contains(b.getString("mtrl_code"))) {
                listMtrlCamp.add(b.getString("mtrl_code"));
                mpQtys = temps1.get(0).getNumeric("qty");
            }

            if (NumberUtils.less(mpQtys, tns)) {
                row.setObject("flag_mpqtys_tns", false);
                material.setObject("mtrl_code", mtrlCode);
                material.setObject("main_code", mainCode);
                material.setObject("bs_tran_qty_a", tns);
                material.setObject("bs_tran_qty_b", mpQtys);
                material.setObject("bs_tran_qty_c", NumberUtils.subtract(tns, mpQtys));
                material.setObject("global_id", uuidHelper.next());
                materialData.add(material);
            }
        });
        row.setObject("material_data", materialData);
        // 合并同物料多个主码
        if (materialData.isNotEmpty()) {
            List<String> temps = new ArrayList<>();
            DataTable materialDatas = new DataTable();
            materialData.forEach(b -> {
                String mtrlCode = b.getString("mtrl_code");
                List<DataRowImpl> list = materialData.stream()
                    .filter(k -> k.getString("mtrl_code").equals(mtrlCode))
                    .collect(Collectors.toList());
                DataRowImpl tempM = new DataRowImpl();
                tempM.setObject("mtrl_code", mtrlCode);
                String mains = "";
                BigDecimal qtyA = BigDecimal.ZERO;
                BigDecimal qtyB = BigDecimal.ZERO;
                BigDecimal qtyC = BigDecimal.ZERO;
                for (DataRowImpl dataRow : list) {
                    String mainCode = dataRow.getString("main_code");
                    mains = mains + mainCode + ",";
                    qtyA = NumberUtils.add(qtyA, dataRow.getNumeric("bs_tran_qty_a"));
                    qtyB = NumberUtils.add(qtyB, dataRow.getNumeric("bs_tran_qty_b"));
                    qtyC = NumberUtils.add(qtyC, dataRow.getNumeric("bs_tran_qty_c"));
                }
                mains = mains.substring(0, mains.length() - 1);
                tempM.setObject("main_code", mains);
                tempM.setObject("bs_tran_qty_a", qtyA);
                tempM.setObject("bs_tran_qty_b", qtyB);
                tempM.setObject("bs_tran_qty_c", qtyC);
                tempM.setObject("global_id", uuidHelper.next());
                if (!temps.contains(mtrlCode)) {
                    temps.add(mtrlCode);
                    materialDatas.add(tempM);
                }
            });
            row.setObject("material_data", materialDatas);
        }
    }

    private void ckStTfMoCalResCrN(DataRow params, DataRow row) {
        // 按合并后的主码组比较可用量与所需量，不足的记入material_data
        DataTable mpqtyTable = this.getMtrlMpQty(params.getString("org_code"), params.getString("mo_code"));
        DataTable bsMnMtrlNnQtyTable = this.getBsMnMtrlNnQty(params.getString("org_code"), params.getString("mo_code"));
        DataTable mainCodesNnQtysTable = this.mergerMainCode(new ArrayList<>(bsMnMtrlNnQtyTable.getRows()));
        row.setObject("flag_mpqtys_tns", true);
        DataTable materialData = new DataTable();
        for (DataRow row1 : mainCodesNnQtysTable.getRows()) {
            List<BigDecimal> mpqtysList = new ArrayList<>();
            DataRowImpl material = new DataRowImpl();
            BigDecimal nnQtys = row1.getNumeric("nn_qtys");
            String mainCodes = row1.getString("main_codes");
            String mtrlCodes = row1.getString("mtrl_codes");


            // Each entry of main_codes, repeats included, adds the total mpqty of every lot with
            // that main_code. A main code without lots adds 0.
            String[] mainCodeArr = StringUtils.split(mainCodes, ",");
            String[] mtrlCodeArr = StringUtils.split(mtrlCodes, ",");
            for (String mainCode : mainCodeArr) {
                if (mpqtyTable.isEmpty()) {
                    mpqtysList.add(BigDecimal.ZERO);
                } else {
                    //如果同MainCode有多个，则SUM所有MpQty
                    List<DataRowImpl> list = mpqtyTable.stream()
                        .filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
                        .collect(Collectors.toList());
                    if (list.isEmpty()) {
                        mpqtysList.add(BigDecimal.ZERO);
                    } else {
                        BigDecimal currentMainCodeMpQty = mpqtyTable.stream()
                            .filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
                            .map(x -> (null == x.getNumeric("mpqty")) ? BigDecimal.ZERO : x.getNumeric("mpqty"))
                            .reduce((x, y) -> NumberUtils.add(x, y)).get();
                        mpqtysList.add(currentMainCodeMpQty);
                    }
                }
            }
            BigDecimal mpQtys = mpqtysList.stream().reduce(BigDecimal.ZERO, (x, y) -> (NumberUtils.add(x, y)));
            BigDecimal tns = null;
            // When row.cr is exactly 1 the need is nn_qtys. Otherwise it is nn_qtys × q / p_qty.
            // Example: nn_qtys 200, q 30 and p_qty 60 give a need of 100.
            if (row.existsAndNotEmpty("cr") && NumberUtils.equal(row.getNumeric("cr"), BigDecimal.ONE)) {
                tns = nnQtys;
            } else {
                tns = NumberUtils.divide(NumberUtils.multiply(nnQtys, row.getNumeric("q")), row.getNumeric("p_qty"));
            }
            //去重，同一Main Code不需要重复记录
            if (mainCodeArr.length > 0) {
                Set<String> set = new HashSet<>(Arrays.asList(mainCodeArr));
                mainCodeArr = set.toArray(new String[0]);
            }
            //比较Mp和Tns时，Mp必须是可用量
            if (NumberUtils.less(mpQtys, tns)) {
                row.setObject("flag_mpqtys_tns", false);
                // main_code on a shortage row is a String array of the distinct codes taken from a
                // HashSet, so their order is not fixed.
                material.setObject("main_code", mainCodeArr);
                material.setObject("bs_tran_qty_a", tns);
                material.setObject("bs_tran_qty_b", mpQtys);
                material.setObject("bs_tran_qty_c", NumberUtils.subtract(tns, mpQtys));
                material.setObject("global_id", uuidHelper.next());
                materialData.add(material);
            }
        }
        row.setObject("material_data", materialData);
    }

    /**
     * 根据组织编号和工单号获取MPQTY
     */
    private DataTable getMtrlMpQty(String orgCode, String moCode) {
        // mpqty per lot is lpn_init_qty − bk_qty, without overbk_qty. The lots are limited to
        // mtrl_spcl 1, 4 or 5 and to issues between 180 days before and 1 day after the server
        // time.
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
        p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    private DataTable mergerMainCode(List<DataRow> bsMnMtrlRowList) {
        // Groups the rows by main_code, then folds each group into the first earlier merged group
        // sharing a mtrl_code. Example: M1{A,B}, M2{B,C} and M3{D} become two groups, M1+M2 and
        // M3.
        Map<String, List<DataRow>> mainCodeGroup = bsMnMtrlRowList.stream().collect(
            Collectors.groupingBy(x -> x.getString("main_code")));
        List<List<DataRow>> mergerList = new ArrayList<>();
        Iterator<Map.Entry<String, List<DataRow>>> iterator = mainCodeGroup.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DataRow>> entry = iterator.next();
            List<DataRow> mtrlCodeRowList = entry.getValue();
            Set<String> currentMainCodeMtrlCodeSet = mtrlCodeRowList.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
            // Only the first overlapping group is used, in one pass. Which group comes first
            // follows HashMap iteration order.
            int matchIndex = -1;
            for (int i = 0; i < mergerList.size(); i++) {
                List<DataRow> tmpList = mergerList.get(i);
                Set<String> currentMergerMtrlCodeSet = tmpList.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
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
        // Per merged group: main_codes joins the main codes of is_main y rows, nn_qtys sums
        // nn_qty, and mtrl_codes joins the main codes of rows that have a mtrl_code. mtrl_spcl is
        // taken from the first row.
        for (List<DataRow> tmpList : mergerList) {
            String mainCodes = tmpList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("is_main"), "y")).map(x -> x.getString("main_code")).collect(Collectors.joining(","));
            BigDecimal nnQtys = tmpList.stream().map(x -> x.getNumeric("nn_qty")).reduce((x, y) -> NumberUtils.add(x, y)).get();
            String mtrlCodes = tmpList.stream().filter(x -> x.existsAndNotEmpty("mtrl_code")).map(x -> x.getString("main_code")).collect(Collectors.joining(","));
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
     * 根据组织编号和工单号获取BsMnMtrl中的nn_qty数据
     */
    private DataTable getBsMnMtrlNnQty(String orgCode, String moCode) {
        // Need rows with mn_src_type 2 and mtrl_spcl 1, 4 or 5, restricted to rows created between
        // 180 days before and 1 day after the server time.
        String sql = "select a.mtrl_code,a.main_code ,a.is_main,b.mtrl_spcl, a.nn_qty \n" +
            " from bs_mn_mtrl a \n" +
            " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
            " where a.org_code =:org_code \n" +
            " and a.mn_code =:mo_code \n" +
            " and a.mn_src_type =2 \n" +
            " and b.mtrl_spcl in (1,4,5) \n" +
            " and a.created_date between :created_date1 and :created_date2 ";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 计算工单剩余量，并校验流转管控及流转数量
     */
    private void ckStTfMoStatIsWork(DataRow params, DataRow row) {
        // mo_remain_qty = p_qty − q; saveMaterialMoSwPlShced later reads it. Example: p_qty 100
        // and q 60 give 40.
        if (row.exists("p_qty") && row.exists("q")) {
            BigDecimal moRemainQty = NumberUtils.subtract(row.getNumeric("p_qty"), row.getNumeric("q"));
            row.setNumeric("mo_remain_qty", moRemainQty);
        }
        // 如果不需要进行弹窗提示流转，不进行后续校验
        if (2 == params.getInt("tf_mo_stat")) return;
        ckStTfMoStatIsWkConTrol(params, row);
        ckStTfMoStatIsWkTfSumQty(params, row);
    }

    /**
     * 按MES参数MESP0097校验转移数量q的上限：
     * 1 不超过p_qty；2 不超过p_qty加MESP0098；3 不超过p_qty上浮MESP0099%；4 取2、3中较大者
     */
    private void ckStTfMoStatIsWkTfSumQtyUp(DataRow prm,DataRow cql){
        // Example mode 3: p_qty 100 and mesp0099 5 give a limit of 105, so q 106 throws. Mode 4
        // with mesp0098 3 takes the larger of 103 and 105.
        DataRow hd = cql.getObject("mo_hd",DataRow.class);
        String orgCode = prm.getString("org_code");
        String phaseCode = hd.getString("phase_code");
        int mesp0097 = bsPhasePrmService.getInt(orgCode,phaseCode,"mesp0097",true);
        if(0 == mesp0097) return;
        BigDecimal pQty = cql.getNumeric("p_qty");
        BigDecimal q = cql.getNumeric("q");
        String msg1 = "";
        // msg1 names the process and work unit when given, followed by the text of mas.msg.1524,
        // and opens every error message.
        if(prm.existsAndNotEmpty("wp_code")) msg1 += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + prm.getString("wp_code");
        if(prm.existsAndNotEmpty("wu_code")) {
            if(StringUtils.isNotEmpty(msg1)) {
                msg1 += "," + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + prm.getString("wu_code");
            }else {
                msg1 += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + prm.getString("wu_code");
            }
        }
        if(StringUtils.isNotEmpty(msg1)) msg1 += messageHelper.get("mas.msg.1524");
        boolean isMode1 = (1 == mesp0097);
        // Mode 1 uses mes.msg.0999 for tf_mo_stat 2 and mes.msg.0272 otherwise. Both fire only
        // when q is larger than p_qty.
        if(isMode1){
            if(2 == prm.getInt("tf_mo_stat")){
                if(NumberUtils.greater(q,pQty)){
                    String msg =  messageHelper.getAsFormat("mes.msg.0999",new Object[]{msg1,q,pQty});
                    throw new BusinessException(msg);
                }
            }else{
                if(NumberUtils.less(pQty,q)){
                    String msg =  messageHelper.getAsFormat("mes.msg.0272",new Object[]{msg1,q,pQty});
                    throw new BusinessException(msg);
                }
            }
        }else if(2 == mesp0097){   // + i
            BigDecimal mesp0098 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0098",true);
            if(NumberUtils.greater(q,NumberUtils.add(pQty,mesp0098))){
                String msg =  messageHelper.getAsFormat("mes.msg.0274",new Object[]{msg1,q,NumberUtils.add(pQty,mesp0098)});
                throw new BusinessException(msg);
            }
        }else if(3 == mesp0097){  // +k%
            BigDecimal mesp0099 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0099",true);
            if(NumberUtils.greater(q,NumberUtils.multiply(pQty,NumberUtils.add(BigDecimal.ONE,NumberUtils.divide(mesp0099,100))))){
                String msg =  messageHelper.getAsFormat("mes.msg.0274",new Object[]{msg1,q,NumberUtils.multiply(pQty,NumberUtils.add(BigDecimal.ONE,NumberUtils.divide(mesp0099,100)))});
                throw new BusinessException(msg);
            }
        }else if(4 == mesp0097) { // max(+i,+k%)
            BigDecimal mesp0098 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0098",true);
            BigDecimal mesp0099 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0099",true);
            BigDecimal v1 = NumberUtils.add(pQty,mesp0098);
            BigDecimal v2 = NumberUtils.multiply(pQty,NumberUtils.add(BigDecimal.ONE,NumberUtils.divide(mesp0099,100)));
            BigDecimal s = null;
            if(NumberUtils.greater(v1,v2)){
                s = v1;
            }else{
                s = v2;
            }
            if(NumberUtils.greater(q,s)) {
                String msg =  messageHelper.getAsFormat("mes.msg.0274",new Object[]{msg1,q,s});
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * 按MES参数MESP0094校验转移数量q的下限：
     * 1 不低于p_qty；2 不低于p_qty减MESP0095；3 不低于p_qty下浮MESP0096%；4 取2、3中较小者
     */
    private void ckStTfMoStatIsWkTfSumQty(DataRow prm, DataRow cql){
        // Runs only when tf_mo_stat is not 2. Example mode 2: p_qty 100 and mesp0095 5 give a
        // floor of 95, so q 94 throws mes.msg.0273.
        DataRow hd = cql.getObject("mo_hd",DataRow.class);
        String orgCode = prm.getString("org_code");
        String phaseCode = hd.getString("phase_code");
        int mesp0094 = bsPhasePrmService.getInt(orgCode,phaseCode,"mesp0094",true);
        if(0 == mesp0094) return;
        BigDecimal pQty = cql.getNumeric("p_qty");
        BigDecimal q = cql.getNumeric("q");
        String msg1 = "";
        if(prm.existsAndNotEmpty("wp_code")) msg1 += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + prm.getString("wp_code");
        if(prm.existsAndNotEmpty("wu_code")) {
            if(StringUtils.isNotEmpty(msg1)) {
                msg1 += "," + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + prm.getString("wu_code");
            }else {
                msg1 += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + prm.getString("wu_code");
            }
        }
        if(StringUtils.isNotEmpty(msg1)) msg1 += messageHelper.get("mas.msg.1524");
        boolean isMode1 = (1 == mesp0094);
        if(isMode1){
            // 应转入数量不能超过拟转出数量，否则不能转移
            if(NumberUtils.greater(pQty,q)){
                String msg =  messageHelper.getAsFormat("mes.msg.0272",new Object[]{msg1,q,pQty});
                throw new BusinessException(msg);
            }
        }else if(mesp0094 == 2){
            BigDecimal mesp0095 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0095",true);
            if(NumberUtils.less(q,NumberUtils.subtract(pQty,mesp0095))){
                String msg =  messageHelper.getAsFormat("mes.msg.0273",new Object[]{msg1,q,NumberUtils.subtract(pQty,mesp0095)});
                throw new BusinessException(msg);
            }
        }else if(mesp0094 == 3){
            BigDecimal mesp0096 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0096",true);
            if(NumberUtils.less(q,NumberUtils.multiply(pQty,NumberUtils.subtract(BigDecimal.ONE,NumberUtils.divide(mesp0096,100))))){
                String msg =  messageHelper.getAsFormat("mes.msg.0273",new Object[]{msg1,q,NumberUtils.multiply(pQty,NumberUtils.subtract(BigDecimal.ONE,NumberUtils.divide(mesp0096,100)))});
                throw new BusinessException(msg);
            }
        }else if(mesp0094 == 4){
            BigDecimal mesp0095 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0095",true);
            BigDecimal mesp0096 = bsPhasePrmService.getNumeric(orgCode,phaseCode,"mesp0096",true);
            BigDecimal v1 = NumberUtils.subtract(pQty,mesp0095);
            BigDecimal v2 = NumberUtils.multiply(pQty,NumberUtils.subtract(BigDecimal.ONE,NumberUtils.divide(mesp0096,100)));
            BigDecimal s = null;
            if(NumberUtils.less(v1,v2)) {
                s = v1;
            }else{
                s = v2;
            }
            if(NumberUtils.less(q,s)) {
                String msg =  messageHelper.getAsFormat("mes.msg.0273",new Object[]{msg1,q,s});
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * MESP0089=1时，检查工单是否存在已发出但未接收的LPN，存在则不能转移。
     */
    private void ckStTfMoStatIsWkConTrol(DataRow prm,DataRow cql){
        // Active only when mesp0089 is 1. An order with rcv_type 0 is skipped.
        DataRow hd = cql.getObject("mo_hd",DataRow.class);
        String orgCode = prm.getString("org_code");
        String phaseCode = hd.getString("phase_code");
        int mesp0089 = bsPhasePrmService.getInt(orgCode,phaseCode,"mesp0089",true);
        if(mesp0089 == 1){

            if(0 == hd.getInt("rcv_type")) return;
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code",prm.getObject("org_code"));
            temp.setObject("mn_code",prm.getObject("mo_code"));
            // Looks for lots issued to the order that are not received (is_rcv n) and have
            // lpn_out_stat 1. For cal_res_type 2 the search is narrowed to the process and, when
            // given, the work unit.
            String sql = "select global_id,is_rcv,lpn_out_stat\n" +
                "from bs_mn_lpn where org_code = :org_code and mn_code =:mn_code \n" +
                "and mn_src_type = 2 and is_rcv = 'n' and lpn_out_stat =:lpn_out_stat ";
            temp.setObject("lpn_out_stat", 1);
            if(2 == hd.getInt("cal_res_type")){
                sql += " and wp_code = :wp_code ";
                temp.setObject("wp_code",prm.getObject("wp_code"));
                if(prm.existsAndNotEmpty("wu_code")){
                    sql += " and wu_code = :wu_code";
                    temp.setObject("wu_code",prm.getObject("wu_code"));
                }
            }

            DataTable dts = masterDaoHelper.select(sql,temp);
            // One such lot is enough to throw mes.msg.0271, naming the order and, for cal_res_type
            // 2, the process and unit.
            if(dts.isEmpty()) return;
            String msg1 = messageHelper.getColumn("mo_code") + messageHelper.get("common.colon")+ prm.getString("mo_code");
            if(2 == hd.getInt("cal_res_type")){
                msg1 += messageHelper.get("common.stopsign") + messageHelper.getColumn("wp_code")
                    + messageHelper.get("common.colon")+ prm.getString("wp_code");
                if(prm.existsAndNotEmpty("wu_code")){
                    msg1+= messageHelper.get("common.stopsign") +  messageHelper.getColumn("wu_code")
                        + messageHelper.get("common.colon")+ prm.getString("wu_code") + " ";
                }
            }
            String msg =  messageHelper.getAsFormat("mes.msg.0271",new Object[]{msg1});
            throw new BusinessException(msg);
        }
    }

    private void ckStTfMoNotCalQty(DataRow prm, DataRow cql)
    {
        // Derives q and p_qty for cal_res_type 2 from the progress rows of one process, and stores
        // the raw totals as ds_wp_wu_qty for upStTfBmpwUp and ckStTfMoCalResNotWpMain.
        DataRow hd = cql.getObject("mo_hd", DataRow.class);
        int calResType = hd.getInt("cal_res_type");
        if(2 != calResType)
            return;
        // t_qtys = Σ wp_tqty + Σ wp_rwqty, and scrap_qtys = Σ wp_scqty. this_tqty and
        // this_scrapqty sum only pending rows, where tf_code is '-' or null.
        String sql = "select a.p_qty,sum(case when b.wp_tqty is null then 0 else b.wp_tqty end)+sum(case when b.wp_rwqty is null then 0 else b.wp_rwqty end) t_qtys," +
                "sum(case when b.wp_scqty is null then 0 else b.wp_scqty end) scrap_qtys, \n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_tqty else 0 end) this_tqty,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_scqty else 0 end) this_scrapqty\n" +
                "from bs_mo a inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", prm.getObject("org_code"));
        temp.setObject("mo_code", prm.getObject("mo_code"));
        temp.setObject("wp_code", prm.getObject("wp_code"));
        if(prm.existsAndNotEmpty("wu_code")){
            sql += " and b.wu_code=:wu_code ";
            temp.setObject("wu_code", prm.getObject("wu_code"));
        }
        // The wu_code filter joins the bs_mo_prog_wp condition before this join. The process
        // filter sits in the join on bs_mo_tpwp.
        sql += "inner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id =c.mo_tpwp_id and b.mo_code=c.mo_code and c.wp_code=:wp_code " +
                "where a.org_code=:org_code and a.mo_code=:mo_code group by a.p_qty ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        if(null == dataRow)
        {
            throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined", new Object[] {
                    checkHelper.getColumnNameAndValue(temp, new String[] {
                            "org_code", "mo_code"
                    })
            }));
        } else
        {
            cql.setObject("ds_wp_wu_qty", dataRow);
            cql.setObject("p_qty", dataRow.getObject("p_qty"));
            int mesp0114 = bsPhasePrmService.getInt(hd.getString("org_code"), hd.getString("phase_code"), "mesp0114", true);
            // With mesp0114 2, scrap is taken off q. When the caller sends pending values, the
            // stored pending ones are replaced. Example: t_qtys 100, scrap 10, stored pending 20/2
            // and caller 25/3 give 90 − 18 + 25 − 3 = 94.
            BigDecimal q = dataRow.getNumeric("t_qtys");
            if(2 == mesp0114)
                q = NumberUtils.subtract(dataRow.getNumeric("t_qtys"), dataRow.getNumeric("scrap_qtys"));
            if(prm.existsAndNotEmpty("this_tqty") || prm.existsAndNotEmpty("this_scrapqty")) {
                if(1 != mesp0114) {
                    q = NumberUtils.subtract(q, NumberUtils.subtract(dataRow.getNumeric("this_tqty"), dataRow.getNumeric("this_scrapqty")));
                    if(prm.existsAndNotEmpty("this_tqty"))
                        q = NumberUtils.add(q, prm.getNumeric("this_tqty"));
                    if(prm.existsAndNotEmpty("this_scrapqty"))
                        q = NumberUtils.subtract(q, prm.getNumeric("this_scrapqty"));
                } else {
                    // With mesp0114 1, only the good quantity is swapped: q − stored this_tqty +
                    // caller's this_tqty.
                    q = NumberUtils.subtract(q, dataRow.getNumeric("this_tqty"));
                    if(prm.existsAndNotEmpty("this_tqty")) {
                        q = NumberUtils.add(q, prm.getNumeric("this_tqty"));
                    }
                }
            }
            cql.setObject("q", q);
            // With a work unit, p_qty becomes the unit's scheduled p_qty from bs_mo_sched_wp, but
            // only when that value is above zero. A missing schedule line keeps the order's p_qty.
            if(prm.existsAndNotEmpty("wu_code"))
            {
                String tempSql = "select a.p_qty from bs_mo_sched_wp a \ninner join bs_mo_tpwp b on a.org_code =b.org_code \nand a.mo_tpwp_id=b.mo_tpwp_id and a.mo_code=b.mo_code \nwhere a.org_code=:org_code and a.mo_code=:mo_code \nand b.wp_code=:wp_code and a.wu_code=:wu_code \nand a.is_cancel ='n' ";
                temp.clear();
                temp.setObject("org_code", prm.getObject("org_code"));
                temp.setObject("mo_code", prm.getObject("mo_code"));
                temp.setObject("wu_code", prm.getObject("wu_code"));
                temp.setObject("wp_code", prm.getObject("wp_code"));
                DataRow dataRow1 = masterDaoHelper.selectOne(tempSql, temp);
                if(dataRow1 == null)
                    return;
                BigDecimal pQty = dataRow1.getNumeric("p_qty");
                if(NumberUtils.greater(pQty, BigDecimal.ZERO))
                    cql.setObject("p_qty", dataRow1.getObject("p_qty"));
            }
        }
    }

    private void ckStTfMoIsCalQty(DataRow prm, DataRow cql) {
        // Derives q and p_qty for cal_res_type 1 from bs_mo_prog, storing the raw totals as
        // ds_wp_qty for upStTfBmpwUp.
        DataRow hd = cql.getObject("mo_hd",DataRow.class);
        int calResType = hd.getInt("cal_res_type");
        if (1!=calResType)return;

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",prm.getObject("org_code"));
        temp.setObject("mo_code",prm.getObject("mo_code"));


        // Null quantities count as 0. this_tqty and this_scrapqty sum only the pending rows, whose
        // tf_code is '-' or null.
        String sql = " select a.p_qty,sum(case when b.t_qty is null then 0 else b.t_qty end) t_qtys, sum(case when b.scrap_qty is null then 0 else b.scrap_qty end) scrap_qtys,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.t_qty else 0 end) this_tqty,sum(case when b.tf_code='-' or b.tf_code is null then b.scrap_qty else 0 end) this_scrapqty\n" +
                " from bs_mo a left join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code where a.org_code=:org_code and a.mo_code=:mo_code group by a.p_qty ";
        DataRow dataRow = masterDaoHelper.selectOne(sql,temp);
        // ds_wp_qty is stored before the null check; the check then throws
        // common.multi.column.undefined with the org and order codes.
        cql.setObject("ds_wp_qty",dataRow);
        if(null == dataRow)
            throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",new Object[]{checkHelper.getColumnNameAndValue(temp,new String[]{"org_code","mo_code"})
            }));
        cql.setObject("p_qty",dataRow.getObject("p_qty"));
        int mesp0114 = bsPhasePrmService.getInt(hd.getString("org_code"),hd.getString("phase_code"),"mesp0114",true);
        //MESP0114=1时转移数量包含报废数量
        BigDecimal q = dataRow.getNumeric("t_qtys");
        if(1 == mesp0114) q = NumberUtils.add(dataRow.getNumeric("t_qtys"),dataRow.getNumeric("scrap_qtys"));
        if(prm.existsAndNotEmpty("this_tqty") || prm.existsAndNotEmpty("this_scrapqty")){
            // The stored pending good and scrap quantities are replaced by the caller's values,
            // scrap only when q counts it. Example with mesp0114 = 1: t_qtys 50 plus scrap_qtys 5
            // give 55; stored pending 10 and 2 with passed 12 and 3 give 55 - 12 + 12 + 3 = 58.
            q = NumberUtils.subtract(q,NumberUtils.add(dataRow.getNumeric("this_tqty"),1 == mesp0114 ? dataRow.getNumeric("this_scrapqty") : BigDecimal.ZERO));
            if(prm.existsAndNotEmpty("this_tqty")){
                q = NumberUtils.add(q,prm.getNumeric("this_tqty"));
            }
            if(1 == mesp0114 && prm.existsAndNotEmpty("this_scrapqty")){
                q = NumberUtils.add(q,prm.getNumeric("this_scrapqty"));
            }
        }
        cql.setObject("q",q);
    }

    /**
     * cal_res_type=2时校验必须输入wp_code
     */
    private void ckStTfMoCal(DataRow prm,DataRow cql){
        DataRow hd = cql.getObject("mo_hd",DataRow.class);
        int calResType = hd.getInt("cal_res_type");
        if(2 == calResType){
            checkHelper.checkParams(prm,new String[]{"wp_code"},3L);
        }
    }

    /**
     * 校验工单及排程并加载工单过程、加工工位过程和排程工位数据
     */
    private void ckStTfMo(DataRow prm,DataRow cql){
        // Loads the order and its schedule header through checkHelper.checkData (check_type 1).
        // The target order, when given, is loaded with check_type 9.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", prm.getObject("org_code"));
        in.setObject("mo_code", prm.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow mo = checkHelper.checkData(in);
        cql.setObject("mo_hd",mo);
        in.clear();
        in.setObject("model_code", "bs_mo_sched");
        in.setObject("org_code", prm.getObject("org_code"));
        in.setObject("mo_code", prm.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow sched = checkHelper.checkData(in);
        cql.setObject("mo_sched_hd",sched);

        if(prm.existsAndNotEmpty("mo_code_t")) {
            in.clear();
        	in.setObject("model_code", "bs_mo");
        	in.setObject("org_code", prm.getObject("org_code"));
        	in.setObject("mo_code", prm.getObject("mo_code_t"));
        	in.setLong("check_type", 9L);
        	DataRow dataRow = checkHelper.checkData(in);
        	// mo_hd_new supplies the target product and line to upStTfBsMoTf and
        	// saveMaterialTbResultbmtm.
        	cql.setObject("mo_hd_new",dataRow);
        }
        in.clear();
        in.setObject("org_code",prm.getObject("org_code"));
        in.setObject("mo_code",prm.getObject("mo_code"));
        String sql = "select seq,tb_user,tf_code,tb_date,pl_code,tf_date,tf_user from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
        DataTable progs = masterDaoHelper.select(sql,in);
        // bs_mo_progs is read by upStTfBsMoProg, bs_mo_prog_wps by upStTfBsMoNotWu and
        // mo_sched_wp_hds by saveMaterialMoSwWuShced, all from this cache.
        cql.setObject("bs_mo_progs",progs);
        String sql1 = "select a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.wp_ld_stat,\n" +
            "a.wp_mtld_stat,a.wp_pstld_stat,a.wp_stat,a.is_cancel,a.std_cy,a.tb_date,\n" +
            "a.tb_user,a.tf_date,a.tf_user,a.tf_code,b.wp_code\n" +
            "from bs_mo_prog_wp a \n" +
            "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
            "and a.mo_tpwp_id = b.mo_tpwp_id \n" +
            "where a.org_code =:org_code and a.mo_code =:mo_code  ";
        DataTable progwps = masterDaoHelper.select(sql1,in);
        cql.setObject("bs_mo_prog_wps",progwps);

        String sql2 = "select p_qty,seq, mo_tpwp_id, wu_code, wp_pbdate, wp_pedate, std_cy, person_num, is_cancel" +
                " from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and is_cancel = 'n' ";
        DataTable scheds = masterDaoHelper.select(sql2,in);
        cql.setObject("mo_sched_wp_hds",scheds);
    }

    /**
     * 校验必填参数
     */
    private void ckStTfParams(DataRow prm){
        checkHelper.checkParams(prm,new String[]{
            "org_code",
            "mo_code",
            "tf_mo_stat",
            "mtrl_tf_type",
            "mtool_tf_type",
            "post_tf_type"},3L);

    }

    private void upSmartTranTf(DataRow prm)
    {
        //***入参必填校验
        ckStTfParams(prm);
        DataRow cql = prm.getObject("row",DataRow.class);
        upStTfMo(prm);
        upStTfBsMo(prm, cql);
        upStTfBmpw(prm, cql);
        upStTfBmp(prm, cql);
        upStTfBsMoTf(prm, cql);
        upSmartTranTfGetTbResult(prm, cql);
        // Runs while this transfer's progress rows still have no tf_code, so their quantities
        // count as pending in the table disMaterialTbResult reads.
        upStTfDsWpQty(prm, cql);
        upStTfBsMoProgWp(prm, cql);
        upStTfBsMoProgWpNtx(prm, cql);
        // Runs after the progress rows were stamped, so its check of the latest wp_stat sees this
        // transfer's status 4 or 5.
        upStTfBsMoStatNtx(prm, cql);
        upStTfBsMoProg(prm, cql);
        upStTfLog(prm, cql);

    }

	/**
	 * 判断是否要更新工序转移的制单状态. 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBsMoStatNtx(DataRow params, DataRow row) {
		//查询各工序工步最新进度是否均为状态4(完工)
		String sql = "select max(case when wp_stat=4 then 0 else 1 end) wp_stat from \n" +
				"(select c.wp_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id ,b.wu_code order by b.mo_tpwp_id,b.wu_code,b.seq desc) rw\n" +
				"from bs_mo a \n" +
				"inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
				"inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id \n" +
				"where a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and c.is_rnd_wp_type=1 and c.is_clct_wp='y' and b.is_cancel='n') x where rw=1 \n";

		// The query yields 0 when the latest uncancelled progress row of every collected, non-NG
		// process with is_rnd_wp_type 1 is at wp_stat 4, and 1 when any is not.
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[]{ "org_code", "mo_code" });
		DataRow dataRow = masterDaoHelper.selectOne(sql, t);
		
		// All finished, or no result row: the order is reloaded and set to mo_stat 4 unless it is
		// already 4. mo_stat_change then makes upStTfBsMoProg close the latest bs_mo_prog row.
		if(null == dataRow || dataRow.getInt("wp_stat") == 0){
			
			// 检查制单状态
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			in.setLong("check_type", 1L);
			DataRow moHd = checkHelper.checkData(in);
			int moStat = moHd.getInt("mo_stat");

			// 若原制单状态非“完工”
			if(4 != moStat){

				in.clear();
				in.setObject("old_org_code", params.getObject("org_code"));
				in.setObject("old_mo_code", params.getObject("mo_code"));
				in.setObject("old_mo_stat", moHd.getObject("mo_stat"));
				in.setObject("mo_stat", 4);
				masterDaoHelper.updateTable("bs_mo", in);

				//制单状态变化标识
				row.setObject("mo_stat_change", "y");
				//制单更新为完工状态
				row.setObject("stat_to_success_work", "y");
			}
		}
	}

	/**
	 * 判断是否要更新占用某道工序工步的工序转移. 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBsMoProgWpNtx(DataRow params, DataRow row) {
		// 查询mo_hd中cal_res_type值
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		// Finishes the sibling work units of the same process together with the current one. This
		// needs a transfer (tf_mo_stat 1), cal_res_type 2, both wp_code and wu_code, and mesp0128
		// 2.
		int calResType = moHd.getInt("cal_res_type");
		//工序工步转移标识, 1:转移
		boolean b1 = params.getInt("tf_mo_stat") == 1;
		//计件
		boolean b2 = 2 == calResType;
		//选工序工步
		boolean b3 = params.existsAndNotEmpty("wp_code") && params.existsAndNotEmpty("wu_code");
		// 参数 mesp0128
		int mesp0128 = bsPhasePrmService.getInt(moHd.getString("org_code"),moHd.getString("phase_code"), "mesp0128", true);
		boolean b4 = 2 == mesp0128;

		// Siblings qualify when untransferred and uncancelled, with wp_ld_stat, wp_mtld_stat and
		// wp_pstld_stat each 0 or 10. They get wp_stat 4, the row's tf_code, the session user and
		// the server time.
		if(b1 && b2 && b3 && b4){
			// 查询同一工序下其他工步未转移的工序工步进度记录
			String sql = "select a.mo_code,a.seq,a.org_code,a.wp_stat,a.tf_code,a.tf_user,a.tf_date\n" +
					"from bs_mo_prog_wp a \n" +
					"left join bs_mo_tpwp b on a.org_code = b.org_code \n" +
					"and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
					"where a.org_code=:org_code and a.mo_code=:mo_code \n" +
					"and b.wp_code =:wp_code and a.wu_code<>:wu_code \n" +
					"and a.tf_code is null and a.wp_ld_stat in (0,10) \n" +
					"and a.wp_mtld_stat in (0,10) and a.wp_pstld_stat in (0,10) and a.is_cancel = 'n'";

			DataRow t = new DataRowImpl();
			t.addAll(params, new String[]{ "org_code", "mo_code", "wp_code", "wu_code" });
			DataTable dts = masterDaoHelper.select(sql, t);

			if(dts.isNotEmpty()){
				// 更新进度
				DataTable ups = new DataTable();
				for(DataRowImpl dataRow : dts.getRows()){
					DataRowImpl up = new DataRowImpl();
					ups.add(up);
					// 源制单工序进度组织
					up.setObject("old_org_code", dataRow.getObject("org_code"));
					// 源制单工序进度制单编码
					up.setObject("old_mo_code", dataRow.getObject("mo_code"));
					// 源制单工序进度顺序号
					up.setObject("old_seq", dataRow.getObject("seq"));
					// 源工序工步进度状态(bs_mo_prog_wp.wp_stat)
					up.setObject("old_wp_stat", dataRow.getObject("wp_stat"));
					// 工序工步进度状态(bs_mo_prog_wp.wp_stat): 4
					up.setObject("wp_stat", 4);
					// 源工序工步进度转移单号(bs_mo_prog_wp.tf_code)
					up.setObject("old_tf_code", dataRow.getObject("tf_code"));
					// 工序工步进度转移单号(bs_mo_prog_wp.tf_code)
					up.setObject("tf_code", row.getObject("tf_code"));
					// 源工序工步进度转移人员(bs_mo_prog_wp.tf_user)
					up.setObject("old_tf_user", dataRow.getObject("tf_user"));
					// 工序工步进度转移人员(bs_mo_prog_wp.tf_user)
					up.setObject("tf_user", requestHelper.getUser().getUserCode());
					// 工序工步进度转移日期(bs_mo_prog_wp.tf_date)
					up.setObject("tf_date", masterDaoHelper.getServerDateTime());
				}
				//更新数据库
				if(ups.isNotEmpty()){
					masterDaoHelper.updateTable("bs_mo_prog_wp", ups.getRows());
				}
			}
		}
	}

	/**
	 * 处理制单转移. 
	 * @param params 输入参数.
	 */
	private void upStTfMo(DataRow params) {
		// 数据结果集
		DataRow row = params.getObject("row", DataRow.class);

		// 检查制单
		DataRow in = new DataRowImpl();
		// Reloads the order at the start of the save pass. Later steps then work on the status as
		// it stands after saveMo rather than on the check pass's copy.
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		// 制单
		DataRow mo = checkHelper.checkData(in);
		// 设置mo_hd
		row.setObject("mo_hd", mo);
	}

	/**
	 * 更新bs_mo_prog(制程进度). 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBmp(DataRow params, DataRow row) {
		// Only cal_res_type 1 keeps quantities in bs_mo_prog; cal_res_type 2 leaves it unchanged
		// here.
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		// 制程
		if(moHd.getInt("cal_res_type") == 1){
			//更新bs_mo_prog(制程进度)
			upStTfBmpDts(params, row);
		}
	}

	/**
	 * 更新bs_mo_prog(制程进度). 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBmpDts(DataRow params, DataRow row) {
		
		// Writes the caller's pending quantities into bs_mo_prog. The order must have progress
		// rows (mes.msg.0284) and at least one with an empty tf_code (mes.msg.0285).
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		
		// 获取制单进度
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moHd.getObject("org_code"));
		temp.setObject("mo_code", moHd.getObject("mo_code"));
		String sql = " select tf_code,org_code,mo_code,seq,t_qty,scrap_qty from bs_mo_prog\n" +
				" where org_code =:org_code and mo_code =:mo_code ";
		
		DataTable dts = masterDaoHelper.select(sql, temp);
		
		if(dts.isEmpty()){
			// 错误消息: 无进度
			String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[]{moHd.getString("mo_code")});
			throw new BusinessException(msg);
		}
		
		// 未转移(tf_code为空)
		List<DataRowImpl> tfs = dts.stream().filter(b -> b.existsAndIsEmpty("tf_code")).collect(Collectors.toList());

		if(tfs.isEmpty()){
			// 错误消息: 无未转移的进度
			String msg = messageHelper.getAsFormat("mes.msg.0285", new Object[]{moHd.getString("mo_code")});
			throw new BusinessException(msg);
		}

		// 本次良品数与报废数均为空
		boolean f = params.notExistsOrIsEmpty("this_tqty") &&
				params.notExistsOrIsEmpty("this_scrapqty");
		// Without either pending value the rows stay as they are, although the two checks above
		// have already been applied.
		if(f){
			return;
		}
		
		DataTable ups = new DataTable();
		// The caller's values replace t_qty and scrap_qty on every untransferred row; they are not
		// added to them. Each old value is passed next to the new one.
		for(int i=0;i<tfs.size();i++){
			
			DataRowImpl b = tfs.get(i);
			
			DataRowImpl up = new DataRowImpl();
			ups.add(up);
			
			// 源组织
			up.setObject("old_org_code", b.getObject("org_code"));
			// 源制单编码
			up.setObject("old_mo_code", b.getObject("mo_code"));
			// 源顺序号
			up.setObject("old_seq", b.getObject("seq"));
			
			// 本次良品数
			if(params.existsAndNotEmpty("this_tqty")){
				up.setObject("old_t_qty", b.getObject("t_qty"));
				up.setObject("t_qty", params.getNumeric("this_tqty"));
			}
			
			// 本次废品数
			if(params.existsAndNotEmpty("this_scrapqty")){
				up.setObject("old_scrap_qty", b.getObject("scrap_qty"));
				up.setObject("scrap_qty", params.getNumeric("this_scrapqty"));
			}
		}
		
		if(ups.isNotEmpty()){
			masterDaoHelper.updateTable("bs_mo_prog", ups.getRows());
		}
	}

	/**
	 * 更新bs_mo_prog_wp(工序工步进度). 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBmpw(DataRow params, DataRow row) {
		// 若本次良品数存在且不为空
		if(params.existsAndNotEmpty("this_tqty")){
			
			// 查询mo_hd中cal_res_type值
			DataRow moHd = row.getObject("mo_hd", DataRow.class);
			
			// 制程
			if(moHd.getInt("cal_res_type") == 1){
				
				//状态(tf_mo_stat)非1:转移时不处理
				if(params.getInt("tf_mo_stat") != 1){
					// For cal_res_type 1, process quantities are changed only by a transfer
					// (tf_mo_stat 1). cal_res_type 2 updates them for every tf_mo_stat, and
					// nothing changes when this_tqty is missing.
					return;
				}
				
				// 更新bs_mo_prog_wp(工序工步进度)(制程详情)
				upStTfBmpwPl(params, row);
			}
			
			// 计件
			if(moHd.getInt("cal_res_type") == 2){
				// 更新bs_mo_prog_wp(工序工步进度)(计件详情)
				upStTfBmpwWu(params, row);
			}
		}
	}

	/**
	 * 更新bs_mo_prog_wp(工序工步进度)(制程详情). 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBmpwPl(DataRow params, DataRow row) {
		
		// Selects every untransferred progress row of the order's non-NG processes (is_ngdeal_wp
		// n).
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		
		// 获取制单工序工步进度
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moHd.getObject("org_code"));
		temp.setObject("mo_code", moHd.getObject("mo_code"));
		temp.setObject("is_ngdeal_wp", "n");
		
		String sql = " select a.org_code,a.mo_code,a.seq,a.wp_tqty,a.wp_psqty,a.wp_fpsqty,a.wp_scqty from bs_mo_prog_wp a\n" +
				" left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
				" where a.org_code = :org_code and a.mo_code =:mo_code \n" +
				" and b.is_ngdeal_wp =:is_ngdeal_wp and a.tf_code is null ";
		
		DataTable dts = masterDaoHelper.select(sql, temp);

		//更新制单工序工步进度
		upStTfBmpwUp(params, dts,row);
	}

	/**
	 * 更新bs_mo_prog_wp(工序工步进度)(计件详情).
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBmpwWu(DataRow params, DataRow row) {
		
		// Selects the untransferred progress rows of the given process, further narrowed to the
		// given work unit when present.
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		// 获取制单工序工步进度
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", moHd.getObject("org_code"));
		temp.setObject("mo_code", moHd.getObject("mo_code"));
		temp.setObject("wp_code", params.getObject("wp_code"));
		
		String sql = " select a.org_code,a.mo_code,a.seq,a.wp_tqty,a.wp_psqty,a.wp_fpsqty,a.wp_scqty \n" +
				" from bs_mo_prog_wp a\n" +
				" left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
				" where a.org_code = :org_code and a.mo_code =:mo_code and a.tf_code is null \n" +
				" and a.mo_tpwp_id in \n" +
				" (select mo_tpwp_id from bs_mo_tpwp where org_code=:org_code " +
				"and mo_code=:mo_code and wp_code=:wp_code)";
		
		//包含工步
		if(params.existsAndNotEmpty("wu_code")){
			sql += " and a.wu_code =:wu_code ";
			temp.setObject("wu_code", params.getObject("wu_code"));
		}
		DataTable dts = masterDaoHelper.select(sql, temp);

		//更新制单工序工步进度
		upStTfBmpwUp(params, dts, row);
	}

	/**
	 * 更新制单工序工步进度.
	 * @param params 输入参数.
	 * @param dts 数据表对象.
	 * @param row 行数据对象.
	 */
	private void upStTfBmpwUp(DataRow params, DataTable dts, DataRow row) {
		
		// Adds the caller's change in pending quantities to every selected row. An empty selection
		// throws mes.msg.0283.
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
				
		if(dts.isEmpty()){
			// 错误消息：无未转移的工序工步进度
			String msg = messageHelper.getAsFormat("mes.msg.0283", new Object[]{moHd.getString("mo_code")});
			throw new BusinessException(msg);
		}

		// Web本次良品数与报废数
		DataRow dsWpQty = null;
		// 制程
		if(moHd.getInt("cal_res_type") == 1){
			// The stored pending figures come from the check pass: ds_wp_qty for cal_res_type 1
			// and ds_wp_wu_qty for the other types.
			dsWpQty = row.getObject("ds_wp_qty", DataRow.class);
		}else{
			dsWpQty = row.getObject("ds_wp_wu_qty", DataRow.class);
		}
		BigDecimal thisTqtyWeb = dsWpQty.getNumeric("this_tqty");
		BigDecimal thisScrapqtyWeb = dsWpQty.getNumeric("this_scrapqty");
				
		//本次良品数
		BigDecimal thisTqty = params.getNumeric("this_tqty");
		//本次废品数
		BigDecimal thisScrapqty = params.getNumeric("this_scrapqty");
		
		DataTable ups = new DataTable();
		// Good delta = caller's this_tqty − stored this_tqty, added to wp_tqty, wp_psqty and
		// wp_fpsqty; scrap delta goes to wp_scqty. Example: wp_tqty 50, stored 10 and caller 14
		// give 54.
		dts.forEach(b->{
			DataRowImpl up = new DataRowImpl();
			ups.add(up);
			
			// 源制单工序进度组织
			up.setObject("old_org_code", b.getObject("org_code"));
			// 源制单工序进度制单编码
			up.setObject("old_mo_code", b.getObject("mo_code"));
			// 源制单工序进度顺序号
			up.setObject("old_seq", b.getObject("seq"));
			
			// 源制单工序工步进度良品数
			up.setObject("old_wp_tqty", b.getObject("wp_tqty"));
			// 制单工序工步进度良品数
			BigDecimal wpTqty = NumberUtils.add(b.getNumeric("wp_tqty"),
					NumberUtils.subtract(thisTqty, thisTqtyWeb));
			up.setObject("wp_tqty", wpTqty);
			
			// 源制单工序工步进度wp_psqty
			up.setObject("old_wp_psqty", b.getObject("wp_psqty"));
			// 制单工序工步进度wp_psqty
			BigDecimal wpPsqty = NumberUtils.add(b.getNumeric("wp_psqty"),
					NumberUtils.subtract(thisTqty, thisTqtyWeb));
			up.setObject("wp_psqty", wpPsqty);
			
			
			// 源制单工序工步进度wp_fpsqty
			up.setObject("old_wp_fpsqty", b.getObject("wp_fpsqty"));
			// 制单工序工步进度wp_fpsqty
			BigDecimal wpFpsqty = NumberUtils.add(b.getNumeric("wp_fpsqty"),
					NumberUtils.subtract(thisTqty, thisTqtyWeb));
			up.setObject("wp_fpsqty", wpFpsqty);
			
			// 源制单工序工步进度废品数
			up.setObject("old_wp_scqty", b.getObject("wp_scqty"));
			// 制单工序工步进度废品数
			BigDecimal wpScqty = NumberUtils.add(b.getNumeric("wp_scqty"),
					NumberUtils.subtract(thisScrapqty, thisScrapqtyWeb));
			up.setObject("wp_scqty", wpScqty);
		});
		
		if(ups.isNotEmpty()){
			masterDaoHelper.updateTable("bs_mo_prog_wp", ups.getRows());
		}
	}

	/**
	 * 获取存储过程转移页面显示信息
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upSmartTranTfGetTbResult(DataRow params, DataRow row){
		
		// 查询参数
		DataRow temp = new DataRowImpl();
		
		// Passes the order, target, material type, transfer status and any process and work-unit
		// scope to queryCommStatements.
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));
		temp.setObject("mo_code_t", params.getObject("mo_code_t"));
		temp.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
		temp.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
		
		if (params.existsAndNotEmpty("wu_array")) {
			// 工步编码列表
			temp.setObject("wu_array", params.getObject("wu_array"));
		}
		if (params.existsAndNotEmpty("wu_code")) {
			// 工步编码
			temp.setObject("wu_code", params.getObject("wu_code"));
		}
		if (params.existsAndNotEmpty("wp_array")) {
			// 工序编码列表
			temp.setObject("wp_array", params.getObject("wp_array"));
		}
		if (params.existsAndNotEmpty("wp_code")) {
				// 工序编码
			temp.setObject("wp_code", params.getObject("wp_code"));
		}
		// fns_mo_flg 完结制单标识
		if(params.exists("fns_mo_flg")){
			temp.addAll(params, new String[]{"fns_mo_flg"});
		}
		// tb_result holds one row per lot with its transfer state (tf_m_stat, target fields and
		// others). tb_result_db holds rows for the target order that saveMaterialTbResultbmtm
		// inserts.
		DataRow dataRow = mesPreTranService.queryCommStatements(temp);
		
		// 存储过程转移页面显示信息
		row.setObject("tb_result", dataRow.getObject("tb_result"));
		// 制单数据库临时表: 存储过程转移页面显示信息
		row.setObject("tb_result_db", dataRow.getObject("tb_result_db"));
	}

	/**
	 * 更新bs_mo_prog(工序进度). 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfBsMoProg(DataRow params, DataRow row) {
		
		// 若制单状态未变化
		if(row.notExists("mo_stat_change")){
			// Closes the latest bs_mo_prog row only when this transfer changed mo_stat, as flagged
			// by upStTfBsMo or upStTfBsMoStatNtx.
			return;
		}
		
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		// 服务器日期时间
		Date startTime = masterDaoHelper.getServerDateTime();

		// 制单进度
		DataTable bsMoProgs = row.getObject("bs_mo_progs", DataTable.class);
		if(bsMoProgs.isEmpty()){
			// 错误消息: 无进度
			String msg = messageHelper.getAsFormat("mes.msg.0284", new Object[]{moHd.getString("mo_code")});
			throw new BusinessException(msg);
		}
		
		// Uses the cached bs_mo_progs, sorted by seq descending. The row with the highest seq must
		// still have no tf_code, otherwise mes.msg.0285 is thrown.
		List<DataRowImpl> datas = bsMoProgs.stream()
				.sorted(Comparator.comparing(j->j.getLong("seq"), Comparator.reverseOrder()))
				.collect(Collectors.toList());
		
		DataRowImpl dataRow = datas.get(0);
		// 若最新进度已转移
		if(dataRow.existsAndNotEmpty("tf_code")){
			// 错误消息: 无未转移的进度
			String msg = messageHelper.getAsFormat("mes.msg.0285", new Object[]{moHd.getString("mo_code")});
			throw new BusinessException(msg);
		}

		// 数据
		DataRow up = new DataRowImpl();

		// 组织
		up.setObject("old_org_code", params.getObject("org_code"));
		// 制单编码
		up.setObject("old_mo_code", params.getObject("mo_code"));
		// 顺序号
		up.setObject("old_seq", dataRow.getObject("seq"));

		// 若tb_date为空
		if(dataRow.existsAndIsEmpty("tb_date")){
			// 设为服务器时间前30分钟
			Date date1 = DateTimeUtils.addMinutes(startTime, -30);
			// Example: server time 10:00 with an empty tb_date gives tb_date 09:30.
			up.setObject("tb_date", date1);
		}

		// 若tb_user为空
		if(dataRow.existsAndIsEmpty("tb_user")){
			up.setObject("old_tb_user", dataRow.getObject("tb_user"));
			// 默认为当前会话用户
			up.setObject("tb_user", requestHelper.getUser().getUserCode());
		}

		// 源转移人员
		up.setObject("old_tf_user", dataRow.getObject("tf_user"));
		// 转移人员: 默认为当前会话用户
		up.setObject("tf_user", requestHelper.getUser().getUserCode());
		// 转移日期
		up.setObject("tf_date", startTime);

		// 若存在转移单号
		if(row.exists("tf_code")){
			// 源转移单号
			up.setObject("old_tf_code", dataRow.getObject("tf_code"));
			// 转移单号
			up.setObject("tf_code", row.getObject("tf_code"));
		}

		masterDaoHelper.updateTable("bs_mo_prog", up);
		//bs_mo_prog进度变更日志
		row.setObject("bs_mo_prog_log", up);
	}

	/**
	 * 处理单据日志. 
	 * @param params 输入参数.
	 * @param row 行数据对象.
	 */
	private void upStTfLog(DataRow params, DataRow row){
		// Writes the EVT_MES00014 log with bs_mo detail (lock, pause, status) and bs_mo_prog
		// detail (transfer date, user, code) when those rows exist.
		DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);

		// 业务表单实体
		BsLogDto bsLogDto = new BsLogDto();
		// 组织
		bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
		// 事件
		bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
		// 单据编码
		bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
		// 单据来源类型: 3
		bsLogDto.getBody().setObject("doc_src_type", 3);

		// 制单日志
		if(row.exists("bs_mo_log")){

			// 日志明细表数据
			DataRow bsMoLog = row.getObject("bs_mo_log", DataRow.class);

			// 业务表单实体
			DataRow otherBsLogRow = bsLogDto.add("bs_mo");
			// 是否转移锁定
			String[] fie = {"is_tf_lock", "tf_lock_date", "have_paused"};
			BsUtils.copyNotBlankValue(bsMoLog, otherBsLogRow, fie);

			// 制单状态
			if(bsMoLog.existsAndNotEmpty("mo_stat")){
				otherBsLogRow.setObject("mo_stat", bsMoLog.getObject("mo_stat"));
			}
		}

		if(row.exists("bs_mo_prog_log")){
			// 日志明细表数据
			DataRow bsMoLog = row.getObject("bs_mo_prog_log", DataRow.class);

			// 业务表单实体
			DataRow otherBsLogRow = bsLogDto.add("bs_mo_prog");
			String[] fie = {"tf_date", "tf_user", "tf_code"};
			BsUtils.copyNotBlankValue(bsMoLog, otherBsLogRow, fie);
		}

		// 日志备注
		String msg1 = "";

		int calResType = bsMoHd.getInt("cal_res_type");
		// 计件
		if(2 == calResType){
			// 转移范围: wp_code + wu_code
			msg1 += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") +  params.getString("wp_code") + "、";
			if(params.existsAndNotEmpty("wu_code")){
				msg1 += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") +  params.getString("wu_code") + "、";
			}
		}

		// 若存在转移原因
		if(params.existsAndNotEmpty("reson")){
			String userCode = "";
			if(params.existsAndNotEmpty("user_code")){
				userCode = params.getString("user_code");
			}else{
				userCode = requestHelper.getUser().getUserCode();
			}
			// 日志备注: 转移类型、操作人员与原因
			msg1 += messageHelper.getAsFormat("mes.msg.0276",
					new Object[] { columnMapHelper.getColumnValueName("mtrl_tf_type", params.getInt("mtrl_tf_type")),
							columnMapHelper.getColumnValueName("mtool_tf_type", params.getInt("mtool_tf_type")),
							columnMapHelper.getColumnValueName("post_tf_type", params.getInt("post_tf_type")),
							userCode, params.getString("reson") });
		}else{
			// 日志备注: 转移类型
			msg1 += messageHelper.getAsFormat("mes.msg.0277", new Object[] {
					columnMapHelper.getColumnValueName("mtrl_tf_type", params.getInt("mtrl_tf_type")),
					columnMapHelper.getColumnValueName("mtool_tf_type", params.getInt("mtool_tf_type")),
					columnMapHelper.getColumnValueName("post_tf_type", params.getInt("post_tf_type")) });
		}

		// A remark longer than the REMARK column size throws common.column.value.out.range instead
		// of being cut.
		if(ColumnDescDef.REMARK.getSize() < msg1.length()){
			String msg = messageHelper.getAsFormat("common.column.value.out.range", new Object[] {  messageHelper.get("mes.msg.0297"),ColumnDescDef.REMARK.getSize() });
			throw new BusinessException(msg);
		}
		bsLogDto.getBody().setObject("remark", msg1);

		// 保存日志
		bsService.insertBsDocLog(bsLogDto);
	}

	private void upStTfBsMoProgWp(DataRow params, DataRow row){
		// 1：cal_res_type=1 时更新工单所有工序 bs_mo_prog_wp
		// 2：cal_res_type=2 时按工序（及工作单元）更新 bs_mo_prog_wp
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		int calResType = moHd.getInt("cal_res_type");

		String sql = "select org_code,mo_code,seq, mo_tpwp_id, wu_code, wp_ld_stat, wp_mtld_stat,\n" +
				"wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate, wp_tedate,\n" +
				"tb_date, tb_user, tf_date, tf_user, tf_code \n" +
				"from bs_mo_prog_wp \n" +
				"where tf_code is null and org_code =:org_code and mo_code =:mo_code  ";
		DataRow temp = new DataRowImpl();
		//获取输入参数
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));

		DataTable progs = masterDaoHelper.select(sql, temp);
		row.setObject("bs_mo_prog_wp_row", progs);

		// cal_res_type 1 stamps every untransferred row with wp_stat 4 for tf_mo_stat 1 (otherwise
		// 5), the tf_code, the session user and the server time.
		if(calResType ==1){
			// 更新工单全部未转单的工序
			DataTable ts = new DataTable();
			progs.forEach( b ->{
				DataRowImpl t = new DataRowImpl();
				ts.add(t);
				t.setObject("old_org_code", b.getObject("org_code"));
				t.setObject("old_mo_code", b.getObject("mo_code"));
				t.setObject("old_seq", b.getObject("seq"));
				t.setObject("old_wp_stat", b.getObject("wp_stat"));
				// 4 转订单成功 5 转工单停工
				int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
				t.setObject("wp_stat", stat);
				t.setObject("old_tf_code", b.getObject("tf_code"));
				t.setObject("tf_code", row.getObject("tf_code"));
				t.setObject("old_tf_user", b.getObject("tf_user"));
				t.setObject("tf_user", requestHelper.getUser().getUserCode());
				t.setObject("tf_date", masterDaoHelper.getServerDateTime());

			});
			if(ts.isNotEmpty()){
				masterDaoHelper.updateTable("bs_mo_prog_wp", ts.getRows());
			}
		}else if(calResType == 2){
			// 根据工序更新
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

			if(params.existsAndNotEmpty("wu_code")){
				sql1 += " and wu_code =:wu_code ";
				temp.setObject("wu_code", params.getObject("wu_code"));
			}

			DataTable dts = masterDaoHelper.select(sql1, temp);
			if(dts.isNotEmpty()){
				DataTable ups = new DataTable();
				for(DataRowImpl dataRow:dts.getRows()){
					DataRowImpl up = new DataRowImpl();
					ups.add(up);
					up.setObject("old_org_code", dataRow.getObject("org_code"));
					up.setObject("old_mo_code", dataRow.getObject("mo_code"));
					up.setObject("old_seq", dataRow.getObject("seq"));
					up.setObject("old_wp_stat", dataRow.getObject("wp_stat"));
					int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
					up.setObject("wp_stat", stat);
					up.setObject("old_tf_code", dataRow.getObject("tf_code"));
					up.setObject("tf_code", row.getObject("tf_code"));
					up.setObject("old_tf_user", dataRow.getObject("tf_user"));
					up.setObject("tf_user", requestHelper.getUser().getUserCode());
					up.setObject("tf_date", masterDaoHelper.getServerDateTime());
				}

				if(ups.isNotEmpty()){
					masterDaoHelper.updateTable("bs_mo_prog_wp", ups.getRows());
				}
			}
		}
	}

	private void upStTfDsWpQty(DataRow params, DataRow row){
			// Per process: the order's p_qty, total wp_tqty (t_qtys) and pending wp_tqty and
			// wp_scqty, pending meaning tf_code null or ''. An optional wu filter applies; the
			// table replaces ds_wp_qty for disMaterialTbResult.
			DataRow temp = new DataRowImpl();
			temp.setObject("org_code", params.getObject("org_code"));
			temp.setObject("mo_code", params.getObject("mo_code"));
			String sql = "select max(a.p_qty) p_qty,c.wp_code,sum(b.wp_tqty) t_qtys,sum(case when b.tf_code is null or b.tf_code='' then b.wp_tqty else 0 end) t_qty, sum(case when b.tf_code is null or b.tf_code='' then b.wp_scqty else 0 end) wp_scqty\n" +
					"from bs_mo a\n" +
					"  left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
					"\tleft join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id\n" +
					"where a.org_code=:org_code and a.mo_code=:mo_code ";
			if(params.existsAndNotEmpty("wu_code")){
				sql += " and b.wu_code=:wu_code ";
				temp.setObject("wu_code", params.getObject("wu_code"));
			}
			sql += " group by c.wp_code";

			DataTable dts = masterDaoHelper.select(sql, temp);
			// 工序数量
			row.setObject("ds_wp_qty", dts);
	}

	private void upStTfBsMoTf(DataRow params, DataRow row){

		// 生成表 bs_mo_tf 记录及 tf_code
		Date startTime = masterDaoHelper.getServerDateTime();
		String sql = "select global_id,tf_stat,tf_code from bs_mo_tf where org_code = :org_code and mo_code =:mo_code and tf_stat = 1 ";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		DataTable dts = masterDaoHelper.select(sql, in);
		if(dts.isNotEmpty()){
			//该工单已有 tf_stat=1 的转单记录，沿用其 tf_code
			row.setObject("tf_code", dts.get(0).getObject("tf_code"));
		}else{
			//获取转订单中间表主键 tfCode
			DataRow moHd = row.getObject("mo_hd", DataRow.class);
			DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);

			in.clear();
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("dn_rule_code", "BS_TF_CODE");
			String tfCode = bsService.createCode(in);
			row.setObject("tf_code", tfCode);

			// 创建中间表记录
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
			in.setObject("tf_stat", 1);
			in.setObject("btf_user",requestHelper.getUser().getUserCode());
			in.setObject("btf_date", startTime);
			in.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
			in.setObject("post_tf_type", params.getObject("post_tf_type"));
			// Target order, product and line are filled from mo_hd_new, which ckStTfMo loaded when
			// mo_code_t was given.
			if(params.existsAndNotEmpty("mo_code_t")){
				DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
				in.setObject("mo_code_t", moHdNew.getObject("mo_code"));
				in.setObject("prod_code_t", moHdNew.getObject("prod_code"));
				in.setObject("pl_code_t", moHdNew.getObject("pl_code"));
			}

			masterDaoHelper.insertTable("bs_mo_tf", in);
		}
	}

	private void upStTfBsMo(DataRow params, DataRow row){
		//更新旧工单状态
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		int moStat = moHd.getInt("mo_stat");
		int calResType = moHd.getInt("cal_res_type");

		DataRow up = new DataRowImpl();
		up.setObject("old_org_code", params.getObject("org_code"));
		up.setObject("old_mo_code", params.getObject("mo_code"));
		if(1 == calResType){
			up.setObject("old_mo_stat", moHd.getInt("mo_stat"));
			// 4 转订单成功 5 转工单停工
			int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
			up.setObject("mo_stat", stat);
		}
		if(2 == calResType){
			// With a work unit, upStTfBsMoNotWu decides from sibling units. Without one,
			// upStTfBsMoIsWu decides from the latest row of each process.
			if(params.existsAndNotEmpty("wu_code")){
				upStTfBsMoNotWu(params,row,up);
			}else{
				upStTfBsMoIsWu(params,row,up);
			}
		}

		// Status 5 also sets have_paused to y. Example: mo_stat 2 going to 4 sets
		// stat_to_success_or_stop y, mo_stat_change y and stat_to_success_work y.
		if(up.existsAndNotEmpty("mo_stat")){
			if(5 == up.getInt("mo_stat")){
				up.setObject("old_have_paused", moHd.getObject("have_paused"));
				up.setObject("have_paused", "y");
			}
			// 更新前状态等于2 且 更新后状态等于4或5
			int moStatUp = up.getInt("mo_stat");
			// 2 打印过 4转工单成功 5转工单停工
			String flagStat = 2 == moStat && ( (moStatUp == 4 || moStatUp == 5 ) )? "y":"n";
			row.setString("stat_to_success_or_stop", flagStat);
			if(up.getInt("old_mo_stat") != up.getInt("mo_stat")){
				row.setObject("mo_stat_change", "y");
			}
			if(up.getInt("mo_stat") == 5){
				row.setObject("stat_to_stop", "y");
			}
			if(up.getInt("mo_stat") == 4){
				row.setObject("stat_to_success_work", "y");
			}
		}
		// The update runs even when no status was chosen, and then carries only the key columns.
		masterDaoHelper.updateTable("bs_mo", up);

		// When saveMo stored a lock row as bs_mo_log, the status change is added to it so that one
		// log row holds both.
		if(row.exists("bs_mo_log") ){
			DataRow bsMoLog = row.getObject("bs_mo_log", DataRow.class);
			bsMoLog.addAll(up);
		}else{
			row.setObject("bs_mo_log", up);
		}
	}

	private void upStTfBsMoIsWu(DataRow params, DataRow row, DataRow up){
		// 是否完工：是否还有未达到目标状态的 工序
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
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
		int stat1 = params.getInt("tf_mo_stat") == 1? 4: 5;
		temp.setObject("tf_m_stat", stat1);
		DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
		// No result row, or all done: mo_stat becomes 4 for tf_mo_stat 1 and 5 otherwise.
		if(null == dataRow){
			up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
			int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
			up.setObject("mo_stat", stat);
			return;
		}
		if(dataRow.getInt("wp_stat") == 0){
			up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
			// 4 转订单成功 5 转工单停工
			int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
			up.setObject("mo_stat", stat);
		}
	}

	private void upStTfBsMoNotWu(DataRow params, DataRow row, DataRow up){
		// Decides with a work unit: the order takes the target status when every other unit's
		// latest progress row already has it. The current unit is left out because
		// upStTfBsMoProgWp stamps it only later.
		DataRow moHd = row.getObject("mo_hd", DataRow.class);
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code", params.getObject("org_code"));
		temp.setObject("mo_code", params.getObject("mo_code"));
		//获取该工单下需采集且未取消的工序记录
		temp.setObject("wu_code", params.getObject("wu_code"));
		// Collected, non-NG, uncancelled progress rows of the order. The wu_code placed in temp is
		// not used by this query.
		String sql = "select a.mo_tpwp_id,a.wu_code,a.wp_stat,a.seq from bs_mo_prog_wp a\n" +
				"left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
				"where a.org_code =:org_code and a.mo_code =:mo_code and b.is_ngdeal_wp = 'n' and b.is_clct_wp = 'y' and a.is_cancel = 'n'";
		DataTable dts = masterDaoHelper.select(sql, temp);

		getBsMoProgWps(params,temp);
		if(row.existsAndNotEmpty("bs_mo_prog_wps")){
			DataTable bsMoProgWps = row.getObject("bs_mo_prog_wps", DataTable.class);

			String wp = "";
			String wu = "";
			if(params.existsAndNotEmpty("wp_code")){
				wp = params.getString("wp_code");
			}
			if(params.existsAndNotEmpty("wu_code")){
				wu = params.getString("wu_code");
			}
			// The progress row whose wp_code + wu_code equals the given pair supplies mo_tpwp_id.
			// Every row of that unit and process is then removed from dts.
			String tempWw = wp+wu;
			if(StringUtils.isNotBlank(tempWw)){
				List<DataRowImpl> list = bsMoProgWps.stream()
						.filter(b ->
								tempWw.equals((b.existsAndNotEmpty("wp_code") ? b.getString("wp_code") : "")
										+ (b.existsAndNotEmpty("wu_code") ? b.getString("wu_code") : "")
								)).collect(Collectors.toList());
				if (!list.isEmpty()) {
					DataTable t2 = new DataTable();
					String wuCode = params.getString("wu_code");
					String moTpwpId = list.get(0).getString("mo_tpwp_id");
					String tempWm = wuCode + moTpwpId;
					List<DataRowImpl> tList2 = dts.stream().filter(b ->
									!tempWm.equals(b.getString("wu_code") + b.getString("mo_tpwp_id"))
					).collect(Collectors.toList());
					if (!tList2.isEmpty()) {
						t2.addRows(tList2);
					}
					dts = t2;
				}
			}
		}else{
			// Without cached bs_mo_prog_wps, rows are removed by wu_code alone.
			DataTable t1 = new DataTable();
			List<DataRowImpl> tList1 = dts.stream().filter(b ->
					!params.getString("wu_code").equals(b.getString("wu_code"))
			).collect(Collectors.toList());
			if(!tList1.isEmpty()){
				t1.addRows(tList1);
			}
			dts = t1;
		}
		// Nothing left besides the current unit means the order takes the target status at once.
		if(dts.isEmpty()){
			up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
			int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
			up.setObject("mo_stat", stat);
		}
		// 每个工序+工作单元只保留 seq 最大的记录
		DataTable tempDts = new DataTable();
		dts.forEach(b ->{
			if(tempDts.isEmpty()){
				tempDts.add(b);
				return;
			}
			String s1 = b.getString("mo_tpwp_id") + b.getString("wu_code");
			List<DataRowImpl> list1 = tempDts.stream().filter(k ->
					s1.equals(k.getString("mo_tpwp_id") + k.getString("wu_code"))
			).collect(Collectors.toList());

			if(list1.isEmpty()){
				tempDts.add(b);
				return;
			}
			DataRowImpl tempL = list1.get(0);
			BigDecimal seqB = b.getNumeric("seq");
			BigDecimal seqL = tempL.getNumeric("seq");
			if(NumberUtils.greater(seqB,seqL)){
				tempDts.remove(tempL);
				tempDts.add(b);
			}
		});
		// Only the highest-seq row per unit is compared. Example: target 4 with U2 latest 4 and U3
		// latest 2 leaves mo_stat unchanged; with U3 also 4 the order becomes 4.
		AtomicBoolean flag = new AtomicBoolean(true);
		tempDts.forEach(b ->{
			int stat1 = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
			if (stat1 != b.getInt("wp_stat")) {
				flag.set(false);
			}
		});
		if(flag.get()){
			up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
			int stat = params.getInt("tf_mo_stat") == 1? 4: 5;
			up.setObject("mo_stat", stat);
		}
	}

	private void getBsMoProgWps(DataRow params, DataRow temp){
		// Loads bs_mo_prog_wps only when ckStTfMo has not already cached it.
		DataRow row = params.getObject("row", DataRow.class);
		if(row.notExistsOrIsEmpty("bs_mo_prog_wps")){
			String sql1 = "select a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.wp_ld_stat,\n" +
					"a.wp_mtld_stat,a.wp_pstld_stat,a.wp_stat,a.is_cancel,a.std_cy,a.tb_date,\n" +
					"a.tb_user,a.tf_date,a.tf_user,a.tf_code,b.wp_code\n" +
					"from bs_mo_prog_wp a \n" +
					"left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
					"and a.mo_tpwp_id = b.mo_tpwp_id \n" +
					"where a.org_code =:org_code and a.mo_code =:mo_code  ";
			DataTable progwps = masterDaoHelper.select(sql1, temp);
			row.setObject("bs_mo_prog_wps",progwps);
		}

	}

    /**
     * 处理发料结果
     */
    private void disMaterialTbResult(DataRow params, DataRow row) {
        // Walks tb_result and takes offline each lot in lpn_mp_stat 2, refreshing its remain_qty.
        // For lots with tf_m_stat 1 or 3 it then compares standard usage with the loaded quantity
        // per (main, process).
        DataTable tbResult = row.getObject("tb_result", DataTable.class);
        DataTable aJson = new DataTable();
        Map<String, Object> mainMap = new HashMap<>(tbResult.size());
        tbResult.forEach(b -> {
            if (2 != b.getInt("lpn_mp_stat")) {
                return;
            }
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setObject("aorg_code", b.getObject("org_code"));
            lpnRow.setObject("alpn_id", b.getObject("lpn_id"));
            lpnRow.setObject("lpn_offline_all", "n");
            DataRow dataRow = DataRowImpl.create();
            mesLpnOfflineService.checkLpnOffline(lpnRow, dataRow);
            mesLpnOfflineService.saveLpnOffline(lpnRow, dataRow);
            // 更新lpn最新的待消耗数
            disMaterialTbResultLpn(b);
            // Only tf_m_stat 1 or 3 goes on to the usage check; other rows stop after going
            // offline.
            if (1 != b.getInt("tf_m_stat") && 3 != b.getInt("tf_m_stat")) {
                return;
            }
            String wpCode = b.getString("wp_code");
            String mainCode = b.getString("main_code");
            // A (process, main) key that has already passed the check is not computed again. A key
            // recorded in mainMap would mark the row with its stored remainder.
            if (aJson.size() > 0) {
                List<DataRowImpl> rows = aJson.stream()
                        .filter(k -> (k.getString("wp_code") + k.getString("main_code"))
                                .equals(wpCode + mainCode)).collect(Collectors.toList());
                if (rows.size() > 0) {
                    if (mainMap.containsKey(mainCode + wpCode)) {
                        b.setObject("is_check_qty", "y");
                        b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0278", mainMap.get(mainCode + wpCode)));
                    }
                    return;
                }
            }
            DataTable tbMn = row.getObject("tb_mn", DataTable.class);
            List<DataRowImpl> tbMnTemp = tbMn.stream()
                    .filter(k -> (k.getString("main_code") + k.getString("wp_code"))
                            .equals(mainCode + wpCode)).collect(Collectors.toList());
            // The usage check is skipped when the key has no demand row, no load row, a lot
            // flagged is_online_check y, no process quantities, or no quantity row for the
            // process.
            if (tbMnTemp.isEmpty()) {
                return;
            }
            // 取备料数据
            DataTable tbLd = row.getObject("tb_ld", DataTable.class);
            List<DataRowImpl> tbLdTemp = tbLd.stream()
                    .filter(k -> (k.getString("main_code") + k.getString("wp_code"))
                            .equals(mainCode + wpCode)).collect(Collectors.toList());
            if (tbLdTemp.isEmpty()) {
                return;
            }
            if("y".equals(tbLdTemp.get(0).getString("is_online_check"))) {
                return;
            }
            if (row.notExistsOrIsEmpty("ds_wp_qty")) {
                return;
            }
            DataTable dsWpQty = row.getObject("ds_wp_qty", DataTable.class);
            List<DataRowImpl> dsWpQtyTemp = dsWpQty.stream().filter(k -> k.getString("wp_code").equals(wpCode))
                    .collect(Collectors.toList());
            if (dsWpQtyTemp.isEmpty()) {
                return;
            }
            if (row.notExistsOrIsEmpty("mo_hd")) {
                DataRow in = new DataRowImpl();
                in.setObject("model_code", "bs_mo");
                in.setObject("org_code", params.getObject("org_code"));
                in.setObject("mo_code", params.getObject("mo_code"));
                in.setLong("check_type", 1L);
                DataRow mo = checkHelper.checkData(in);
                row.setObject("mo_hd", mo);
            }
            DataRow moHd = row.getObject("mo_hd", DataRow.class);
            int mesp0114 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"),
                    "mesp0114", true);
            // With mesp0114 2, the pending scrap is taken off the pending good quantity before the
            // usage is computed.
            BigDecimal tbQty = dsWpQtyTemp.get(0).getNumeric("t_qty");
            if (2 == mesp0114) {
                tbQty = NumberUtils.subtract(tbQty, dsWpQtyTemp.get(0).getNumeric("wp_scqty"));
            }
            // stdUsed = quantity × dosage / dosages, and remain = ld_qty − stdUsed. Example: 100 ×
            // 2 / 4 = 50 against ld_qty 40 leaves −10, which is shown in check_cause.
            BigDecimal aStdUsedQty = NumberUtils.divide(
                    NumberUtils.multiply(tbQty, tbMnTemp.get(0).getNumeric("dosage")),
                    tbMnTemp.get(0).getNumeric("dosages"));
            BigDecimal stdRemainQty = NumberUtils.subtract(tbLdTemp.get(0).getNumeric("ld_qty"), aStdUsedQty);

            // A remainder of zero or more passes and records the key in aJson. A negative one
            // marks the row and, once per key, stores the remainder in mainMap.
            if (!NumberUtils.less(stdRemainQty, BigDecimal.ZERO)) {
                aJson.add(b);
                return;
            }
            b.setObject("is_check_qty", "y");
            b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0278", stdRemainQty));
            if (mainMap.containsKey(mainCode + wpCode)) {
                return;
            }
            mainMap.put(mainCode + wpCode, stdRemainQty);
        });
        // 重新复制超领的
        tbResult.forEach(b -> {
            String mainCode = b.getString("main_code");
            String wpCode = b.getString("wp_code");
            int tfmStat = b.getInt("tf_m_stat");
            // The second loop marks every other row of a failed key that is still unmarked.
            if ((1 == tfmStat || 3 == tfmStat) && "n".equals(b.getString("is_check_qty"))
                    && mainMap.containsKey(mainCode + wpCode)) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0278", mainMap.get(mainCode + wpCode)));
            }
            // 如果待消耗数为 0 需要更新如下以发料成功
            BigDecimal remainQty = b.getNumeric("remain_qty");
            String isCheckQty = b.getString("is_check_qty");
            // A row with remain_qty 0 and is_check_qty n becomes tf_m_stat 5. That later maps to
            // lpn_mp_stat 3 and marks the lot's stock as used up.
            if (NumberUtils.equal(BigDecimal.ZERO, remainQty) && "n".equals(isCheckQty)) {
                b.setInt("tf_m_stat", 5);
            }
        });
    }

    /**
     * 发料结果的LPN处理信息
     */
    private void disMaterialTbResultLpn(DataRowImpl b) {
        // Reads the lot's current remain_qty from bs_mn_lpn by mn_inc, after the offline call may
        // have changed it.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mn_lpn");
        in.setObject("mn_inc", b.getObject("mn_inc"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        b.setObject("remain_qty", dataRow.getObject("remain_qty"));
    }

    /**
     * 处理备料
     */
    private void disMaterialTbLd(DataRow params, DataRow row) {
        // Loaded quantity per (main, process) from untransferred mes_mo_mtrl_ld rows of the last
        // 180 days. Rows in ld_stat 3 count used_qty, all others ld_qty.
        Date startTime = masterDaoHelper.getServerDateTime();
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        // The left join adds, per main code, the highest is_online_check among lots issued to the
        // order in the same 180 days.
        String sql = "select a.main_code,a.wp_code,"
                + "sum(case when a.ld_stat = 3 then a.used_qty else a.ld_qty end) ld_qty,b.is_online_check\n"
                + "from mes_mo_mtrl_ld a "
                + " left join (select main_code,max(is_online_check) as is_online_check "
                + " from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code and mn_out_date>=:date1 "
                + " group by main_code) b on a.main_code=b.main_code \n"
                + "where a.org_code=:org_code and a.mo_code=:mo_code and a.tf_code is null and a.ld_date>=:date1  ";

        if (params.existsAndNotEmpty("wu_code")) {
            sql = sql + " and a.wu_code=:wu_code ";
            temp.setObject("wu_code", params.getObject("wu_code"));
        }

        sql = sql + "group by a.main_code,a.wp_code,b.is_online_check";
        // 只取最近180天的数据
        Date date1 = DateTimeUtils.addDays(startTime, -180);
        temp.setObject("date1", date1);
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("tb_ld", dts);
    }

    /**
     * 查找物料BOM
     */
    private void disMaterialTbMn(DataRow params, DataRow row) {
        // dosage = material dosage × process dosage / prod_dosage, each 0 read as 1; dosages sums
        // the process dosages of one main. Example: 2 × 3 / 1 = 6 for process A, with dosages 4
        // when B adds 1.
        String sql = "select a.main_code,b.wp_code, case when a.dosage=0 \n"
                + "then 1 else a.dosage end * case when b.dosage=0 then 1 else\n"
                + "b.dosage end / case when b.prod_dosage=0 then 1 else b.prod_dosage end dosage,\n "
                + " sum(case when b.dosage=0 then 1 else b.dosage end)\n "
                + " over(partition by b.main_code) dosages \n"
                + "from (select main_code,max(dosage) dosage\n"
                + "from bs_mn_mtrl a where a.is_main='y' and a.org_code=:org_code and a.mn_code=:mo_code \n"
                + "group by main_code" + ") a \n "
                + " inner join (select main_code,wp_code,max(dosage) dosage,\n "
                + " max(prod_dosage) prod_dosage " + " from bs_mo_mtrlloc \n "
                + " where org_code=:org_code and mo_code=:mo_code \n "
                + "  group by main_code,wp_code) b on a.main_code=b.main_code";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("tb_mn", dts);
    }

    /**
     * 参数校验
     *
     * @param params 入参
     */
    private void disMaterialParams(DataRow params) {
        // Requires org_code, mo_code, tf_mo_stat and the row from the check pass.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "tf_mo_stat", "row"}, 3L);
    }

    /**
     * 通过发料单保存物料信息
     */
    private void upMaterial(DataRow params) {
        // 参数校验
        disMaterialParams(params);
        // Writes the material side of the transfer. saveMaterialTbResult stamps tf_code on the
        // lots listed in tb_result, so saveMaterialBsMnLpn then stamps only the remaining ones and
        // compares row counts.
        DataRow row = params.getObject("row", DataRow.class);
        saveMaterialMmml(params, row);
        saveMaterialTbResult(params, row);
        saveMaterialTbResultbmtm(params, row);
        // 更新批次收发记录表
        saveMaterialBsMnLpn(params, row);
        saveMaterialMoSw(params, row);
        saveMaterialMoSched(params, row);
        saveMaterialMoTf(params, row);
    }

    /**
     * tf_mo_stat 为 2 时保存换线信息
     */
    private void saveMaterialMoSw(DataRow params, DataRow row) {
        // Runs only for tf_mo_stat 2. saveMaterialMoSwPl acts unless cal_res_type is 2, and
        // saveMaterialMoSwWu acts unless it is 1.
        if (params.getInt("tf_mo_stat") == 2) {
            saveMaterialMoSwPl(params, row);
            saveMaterialMoSwWu(params, row);
        }
    }

    /**
     * 更新工单中间表
     */
    private void saveMaterialMoTf(DataRow params, DataRow row) {
        // Closes the transfer record (tf_stat 2). For cal_res_type 2 without a status change it
        // stays open, so the next process transfer reuses its tf_code through upStTfBsMoTf.
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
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
     * 更新工单排期
     */
    private void saveMaterialMoSched(DataRow params, DataRow row) {
        // When the order was finished in this transfer, the schedule end pedate is set to the
        // server time.
        if (row.existsAndNotEmpty("stat_to_success_work")
                && "y".equals(row.getString("stat_to_success_work"))) {
            DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
            DataRow up = new DataRowImpl();
            up.setObject("old_org_code", moSchedHd.getObject("org_code"));
            up.setObject("old_mo_code", moSchedHd.getObject("mo_code"));
            up.setObject("old_pedate", moSchedHd.getObject("pedate"));
            up.setObject("pedate", masterDaoHelper.getServerDateTime());
            masterDaoHelper.updateTable("bs_mo_sched", up);
        }
    }

    /**
     * cal_res_type 不为 1 时更新生产单元的进度信息
     */
    private void saveMaterialMoSwWu(DataRow params, DataRow row) {
        // For cal_res_type other than 1 this refreshes mo_mp_stat and, on a stop, adds a new
        // bs_mo_prog row, re-plans the schedule lines and copies the process rows.
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        if (1 == moHd.getInt("cal_res_type")) {
            return;
        }
        saveMaterialMoSwWuMo(params, row);
        saveMaterialMoSwWuProg(params, row);
        saveMaterialMoSwWuShced(params, row);
        saveMaterialMoSwPlProgWpWu(params, row);
    }

    /**
     * 停线时，重新排期中间表后续
     */
    private void saveMaterialMoSwWuShced(DataRow params, DataRow row) {

        // On a stop, every schedule line starts at the latest wp_pedate of the order and ends
        // after its remaining quantity at std_cy per hour. A missing latest date throws
        // mes.msg.2219.
        if (row.existsAndNotEmpty("stat_to_stop") && "y".equals(row.getString("stat_to_stop"))) {

            String sql = "select max(wp_pedate) max_wp_pedate from bs_mo_sched_wp a \n" +
                    " left join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
                    " where a.is_cancel ='n' and a.org_code=:org_code \n" +
                    " and a.mo_code=:mo_code ";

            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mo_code", params.getObject("mo_code"));

            DataRow dataRow = masterDaoHelper.selectOne(sql, temp);

            if (null == dataRow || dataRow.notExistsOrIsEmpty("max_wp_pedate")) {
                String msg = messageHelper.getAsFormat("mes.msg.2219", params.getString("mo_code"),
                        messageHelper.getColumn("wp_pedate"));
                throw new BusinessException(msg);
            }
            Date maxWpPedate = dataRow.getDate("max_wp_pedate");
            DataTable moSchedWpHds = row.getObject("mo_sched_wp_hds", DataTable.class);

            if (moSchedWpHds.isEmpty()){
                return;
            }

            // Produced quantity per process and work unit, matched to each schedule line by
            // mo_tpwp_id + wu_code. No progress at all throws mes.msg.2219.
            String sql1 = "select b.mo_tpwp_id,b.wu_code,sum(b.wp_tqty) t_qtys\n" +
                    "from bs_mo_prog_wp b where b.org_code=:org_code and b.mo_code=:mo_code\n" +
                    "group by b.mo_tpwp_id,b.wu_code";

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
                up.setObject("wp_pbdate", maxWpPedate);
                BigDecimal pQty = b.getNumeric("p_qty");
                String tempV = b.getString("mo_tpwp_id") + (b.existsAndNotEmpty("wu_code") ? b.getString("wu_code") : "");
                List<DataRowImpl> maxWpPedateDatas = dsWpWuQtys.stream().filter(k -> tempV.equals(
                        k.getString("mo_tpwp_id") + (k.existsAndNotEmpty("wu_code") ? k.getString("wu_code") : "")))
                        .collect(Collectors.toList());
                BigDecimal tempB = BigDecimal.ZERO;
                if (!maxWpPedateDatas.isEmpty()) {
                    tempB = maxWpPedateDatas.get(0).getNumeric("t_qtys");
                }
                BigDecimal stdCy = b.getNumeric("std_cy");
                // End = start + (p_qty − produced) / std_cy × 3,600,000 ms. Example: p_qty 100,
                // produced 40 and std_cy 30 end 2 hours after start; a std_cy of 0 makes end equal
                // start.
                if (NumberUtils.equal(stdCy, BigDecimal.ZERO)) {
                    up.setObject("wp_pedate", maxWpPedate);
                } else {
                    BigDecimal wpPedateTemp = NumberUtils
                            .add(NumberUtils.multiply(
                                    NumberUtils.divide(NumberUtils.subtract(pQty, tempB), stdCy), 3600000),
                                    maxWpPedate.getTime());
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
     * 工序进度信息插入
     */
    private void saveMaterialMoSwWuProg(DataRow params, DataRow row) {
        // On a stop, inserts a new bs_mo_prog row with seq one above the current highest (0 when
        // none) and zero quantities. bsCrtMoPrewk then runs for that seq.
        if (row.existsAndNotEmpty("stat_to_stop") && "y".equals(row.getString("stat_to_stop"))) {
            DataRow in = new DataRowImpl();
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            String sql = "select seq,tb_user,tf_code,tb_date,pl_code,tf_date,tf_user"
                    + " from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
            DataTable bsMoProgs = masterDaoHelper.select(sql, in);
            DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
            long seq = 0L;
            if (bsMoProgs.isNotEmpty()) {
                List<DataRowImpl> datas = bsMoProgs.stream()
                        .sorted(Comparator.comparing(j -> j.getLong("seq"), Comparator.reverseOrder()))
                        .collect(Collectors.toList());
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
            masterDaoHelper.insertTable("bs_mo_prog", add);
            bsService.bsCrtMoPrewk(t);
        }
    }

    private void saveMaterialMoSwWuMo(DataRow params, DataRow row) {
        // Refreshes mo_mp_stat. On a change, the order is updated and a log is written whose
        // bs_mo_tf detail carries status, lock and pause values from bs_mo_log.
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", bsMoHd.getString("org_code"));
        p.setString("amo_code", bsMoHd.getString("mo_code"));
        DataRow r = wmsMoCommonService.wmsGetMoMpStatForMes(p);
        int newMoMpStat = r.getInt("mo_mp_stat");
        if (bsMoHd.getInt("mo_mp_stat") != newMoMpStat) {
            DataRow upMo = new DataRowImpl();
            upMo.setObject("old_org_code", bsMoHd.getObject("org_code"));
            upMo.setObject("old_mo_code", bsMoHd.getObject("mo_code"));
            upMo.setObject("old_mo_mp_stat", bsMoHd.getObject("mo_mp_stat"));
            upMo.setObject("mo_mp_stat", newMoMpStat);
            // Any status other than 2 clears mo_mp_edate and pm_dpart.
            if ( newMoMpStat != 2) {
                upMo.setNull("mo_mp_edate");
                upMo.setObject("old_pm_dpart", bsMoHd.getObject("pm_dpart"));
                upMo.setNull("pm_dpart");
            }
            masterDaoHelper.updateTable("bs_mo", upMo);
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
            bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
            bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
            bsLogDto.getBody().setObject("doc_src_type", 3);

            if (row.exists("bs_mo_log")) {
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

    private void saveMaterialMoSwPl(DataRow params, DataRow row) {
        // Stop handling for cal_res_type 1: mo_mp_stat refresh, a new bs_mo_prog row, a re-planned
        // schedule, then fresh process rows.
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        if (2 == moHd.getInt("cal_res_type")) {
            return;
        }
        //修改工单信息
        saveMaterialMoSwPlMo(params, row);
        //修改工单排程信息
        saveMaterialMoSwPlProg(params, row);
        saveMaterialMoSwPlShced(params, row);
        //新增工单工序排程信息
        saveMaterialMoSwPlProgWp(params, row);
    }

    private void saveMaterialMoSwPlProgWp(DataRow params, DataRow row) {
        // Copies every progress row that was untransferred before this transfer into a new row
        // with wp_stat 5 and zero quantities. The source is bs_mo_prog_wp_row from
        // upStTfBsMoProgWp.
        if (row.notExistsOrIsEmpty("bs_mo_prog_wp_row")) {
            return ;
        }
        DataTable bsMoProgWpRow = row.getObject("bs_mo_prog_wp_row", DataTable.class);
        if (bsMoProgWpRow.isEmpty()) {
            return;
        }
        String sql1="select seq from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code ";
        DataRow temp =new DataRowImpl();
        temp.addAll(params,new String[]{"org_code","mo_code"});
        DataTable bsMoProgWps =masterDaoHelper.select(sql1,temp);
        //新序号从现有最大序号+1开始
        AtomicLong seq=new AtomicLong(0L);
        if (bsMoProgWps.isNotEmpty()) {
            List<DataRowImpl> datas = bsMoProgWps.stream().sorted(Comparator.comparing((DataRow j) -> j.getNumeric("seq"),
                            Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            seq.addAndGet(datas.get(0).getLong("seq") + 1);
        }
        DataTable adds = new DataTable();
        // seq starts above the highest existing one and rises by one per row. Example: highest 7
        // with three rows gives 8, 9 and 10.
        bsMoProgWpRow.forEach(b -> {
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            add.setObject("org_code", params.getObject("org_code"));
            add.setObject("mo_code", params.getObject("mo_code"));
            add.setObject("seq", seq.get());
            add.setObject("mo_tpwp_id", b.getObject("mo_tpwp_id"));
            if (params.notExistsOrIsEmpty("wu_code")) {
                add.setObject("wu_code", b.getObject("wu_code"));
            }else{
                add.setObject("wu_code", params.getObject("wu_code"));
            }
            add.setObject("wp_ld_stat", 0); //工作流水号状态
            // wp_ld_stat is kept only when it is 10, otherwise it is 0. wp_mtld_stat,
            // wp_pstld_stat and std_cy are copied, and a given wu_code replaces the row's own.
            if (10 == b.getInt("wp_ld_stat")) {
                add.setObject("wp_ld_stat", b.getInt("wp_ld_stat"));   //工作流水号状态   请领完毕 原值
            }
            add.setObject("wp_mtld_stat", b.getInt("wp_mtld_stat")); //物料请领状态   原值
            add.setObject("wp_pstld_stat", b.getInt("wp_pstld_stat")); //请领完毕注记    原值
            add.setObject("wp_stat", 5); //工序状态   新建5
            add.setObject("std_cy", b.getObject("std_cy"));  //标准周期   原值
            add.setObject("wp_tqty", BigDecimal.ZERO); //生产数量
            add.setObject("wp_psqty", BigDecimal.ZERO); //良品转出数
            add.setObject("wp_fpsqty", BigDecimal.ZERO);
            add.setObject("wp_ngqty", BigDecimal.ZERO);  //不良数量转出
            add.setObject("wp_scqty", BigDecimal.ZERO);
            add.setObject("wp_rwqty", BigDecimal.ZERO); //返工品转出
            add.setObject("wp_mjqty", BigDecimal.ZERO);
            add.setObject("wp_flqty", BigDecimal.ZERO);
            add.setObject("is_cancel", "n");
            seq.addAndGet(1L);
        });
        if (adds.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mo_prog_wp", adds.getRows());
        }
    }

    private void saveMaterialMoSwPlProgWpWu(DataRow params, DataRow row) {
        // Like saveMaterialMoSwPlProgWp, but limited to rows of the given process that carry a
        // wu_code, and of the given work unit when one is passed.
        if (row.notExistsOrIsEmpty("bs_mo_prog_wp_row")) {
            return ;
        }
        DataTable bsMoProgWpRow = row.getObject("bs_mo_prog_wp_row", DataTable.class);
        if (bsMoProgWpRow.isEmpty()) {
            return;
        }
        String sql="select mo_tpwp_id from bs_mo_tpwp \n" +
                "where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code ";
        DataRow temp=new DataRowImpl();
        temp.addAll(params,new String[]{"org_code","mo_code","wp_code"});
        DataTable wps=masterDaoHelper.select(sql,temp);
        if(wps.isEmpty()){
            return;
        }
        // The first mo_tpwp_id found for the wp_code identifies the process; no match means no new
        // rows.
        String mo_tpwp_id=wps.get(0).getString("mo_tpwp_id");
        List<DataRowImpl> w1=null;
        if(params.existsAndNotEmpty("wu_code")) {
            w1 = bsMoProgWpRow.stream().filter(b -> mo_tpwp_id.equals(b.getString("mo_tpwp_id")) && b.existsAndNotEmpty("wu_code")
                    && b.getString("wu_code").equals(params.getString("wu_code")))
                    .collect(Collectors.toList());
        }else{
            w1 = bsMoProgWpRow.stream().filter(b -> mo_tpwp_id.equals(b.getString("mo_tpwp_id")) && b.existsAndNotEmpty("wu_code"))
                    .collect(Collectors.toList());
        }
        if(w1.isEmpty()){
            return;
        }
        temp.clear();
        temp.addAll(params,new String[]{"org_code","mo_code"});
        String sql1="select seq from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code ";
        DataTable bsMoProgWps =masterDaoHelper.select(sql1,temp);
        //新序号从现有最大序号+1开始
        AtomicLong seq=new AtomicLong(0L);
        if (bsMoProgWps.isNotEmpty()) {
            List<DataRowImpl> datas = bsMoProgWps.stream().sorted(Comparator.comparing((DataRow j) -> j.getNumeric("seq"),
                            Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            seq.addAndGet(datas.get(0).getLong("seq") + 1);
        }
        DataTable adds = new DataTable();
        w1.forEach(b -> {
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            add.setObject("org_code", params.getObject("org_code"));
            add.setObject("mo_code", params.getObject("mo_code"));
            add.setObject("seq",seq.get());
            add.setObject("mo_tpwp_id", b.getObject("mo_tpwp_id"));
            if (params.notExistsOrIsEmpty("wu_code")) {
                add.setObject("wu_code", b.getObject("wu_code"));
            }else{
                add.setObject("wu_code", params.getObject("wu_code"));
            }
            add.setObject("wp_ld_stat", 0); //工作流水号状态
            if (10 == b.getInt("wp_ld_stat")) {
                add.setObject("wp_ld_stat", b.getInt("wp_ld_stat"));   //工作流水号状态   请领完毕 原值
            }
            add.setObject("wp_mtld_stat", b.getInt("wp_mtld_stat")); //物料请领状态   原值
            add.setObject("wp_pstld_stat", b.getInt("wp_pstld_stat")); //请领完毕注记    原值
            add.setObject("wp_stat", 5); //工序状态   新建5
            add.setObject("std_cy", b.getObject("std_cy"));  //标准周期   原值
            add.setObject("wp_tqty", BigDecimal.ZERO); //生产数量
            add.setObject("wp_psqty", BigDecimal.ZERO); //良品转出数
            add.setObject("wp_fpsqty", BigDecimal.ZERO);
            add.setObject("wp_ngqty", BigDecimal.ZERO);  //不良数量转出
            add.setObject("wp_scqty", BigDecimal.ZERO);
            add.setObject("wp_rwqty", BigDecimal.ZERO); //返工品转出
            add.setObject("wp_mjqty", BigDecimal.ZERO);
            add.setObject("wp_flqty", BigDecimal.ZERO);
            add.setObject("is_cancel", "n");
            seq.addAndGet(1L);
        });
        if (adds.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mo_prog_wp", adds.getRows());
        }
    }

    private void saveMaterialMoSwPlShced(DataRow params, DataRow row) {
        // Re-plans the stopped order on its line after the latest end date of the other orders on
        // that line with mo_stat 1 or 5. Without such a date the schedule stays as it is.
        DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String sql="select max(b.pedate) max_pedate from bs_mo a inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "where a.org_code=b.org_code and a.mo_code <>:mo_code and b.pl_code=:pl_code and a.org_code =:org_code and a.mo_stat in (1,5)";
        DataRow temp=new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));
        temp.setObject("pl_code",moSchedHd.getObject("pl_code"));
        DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
        if(null == dataRow || dataRow.existsAndIsEmpty("max_pedate")){
            return;
        }

        temp.clear();
        temp.setObject("aorg_code",moHd.getObject("org_code"));
        temp.setObject("aprod_code",moHd.getObject("prod_code"));
        temp.setObject("apl_code",moSchedHd.getObject("pl_code"));
        temp.setObject("aphase_code",moHd.getObject("phase_code"));
        temp.setInt("abom_side",0);
        temp.setObject("acy_num",moSchedHd.getObject("person_num"));
        // The standard cycle comes from bsGetStdCyDataSet for the product, line and phase when it
        // returns rows; otherwise the schedule's own std_cy is kept.
        DataTable stdCyDataTable=bsService.bsGetStdCyDataSet(temp);
        Date maxPedate=dataRow.getDate("max_pedate");
        BigDecimal moRemainQty=row.getNumeric("mo_remain_qty");
        DataRow up=new DataRowImpl();
        up.setObject("old_org_code",params.getObject("org_code"));
        up.setObject("old_mo_code",params.getObject("mo_code"));
        up.setObject("old_pl_code",params.getObject("pl_code"));
        BigDecimal stdCy=null;
        if (stdCyDataTable.isNotEmpty()) {
            up.setObject("old_std_cy", moSchedHd.getObject("std_cy"));
            up.setObject("std_cy", stdCyDataTable.get(0).getObject("std_cy"));
            stdCy=stdCyDataTable.get(0).getNumeric("std_cy");
        } else {
            stdCy=moSchedHd.getNumeric("std_cy");
        }

        //最大 完成+10分钟
        Date date1 = DateTimeUtils.addMinutes(maxPedate,10);
        up.setObject("old_pbdate", moSchedHd.getObject("pbdate"));
        up.setObject("pbdate", date1);
        up.setObject("old_pedate", moSchedHd.getObject("pedate"));
        //(剩余数量*60/标准周期+10) 分钟, 换算为毫秒
        BigDecimal stdCyLong=NumberUtils.multiply(NumberUtils.add(NumberUtils.divide(NumberUtils.multiply(moRemainQty,60),stdCy),10),60000);
        long time=maxPedate.getTime();
        time+=stdCyLong.longValue();
        Date Date=new Date(time);
        up.setObject("pedate",Date);
        masterDaoHelper.updateTable("bs_mo_sched",up);

        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        DataRow otherBsLogRow = bsLogDto.add("bs_mo_sched");
        otherBsLogRow.setObject("old_pbdate", up.getObject("old_pbdate"));
        otherBsLogRow.setObject("pbdate", up.getObject("pbdate"));
        otherBsLogRow.setObject("old_pedate", up.getObject("old_pedate"));
        otherBsLogRow.setObject("pedate", up.getObject("pedate"));
        // The log shows the old and new begin and end dates. The cycle change appears only when a
        // cycle was looked up and differs from the old one.
        if (stdCyDataTable.isNotEmpty()) {
            if (NumberUtils.notEqual(up.getNumeric("old_std_cy"), up.getNumeric("std_cy"))) {
                otherBsLogRow.setObject("old_std_cy", up.getObject("old_std_cy"));
                otherBsLogRow.setObject("std_cy", up.getObject("std_cy"));
            }
        }
        bsService.insertBsDocLog(bsLogDto);
    }

    private void saveMaterialMoSwPlProg(DataRow params, DataRow row) {
        // Inserts a new bs_mo_prog row with seq one above the highest and zero quantities; std_cy
        // comes from the lookup or the schedule. bsCrtMoPrewk then runs with the a-prefixed keys.
        DataRow in=new DataRowImpl();
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("mo_code",params.getObject("mo_code"));
        String sql="select seq,tb_user,tf_code,tb_date,pl_code,tf_date,tf_user from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
        DataTable bsMoProgs=masterDaoHelper.select(sql,in);
        DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        long seq=0L;
        if(bsMoProgs.isNotEmpty()) {
            List<DataRowImpl> datas = bsMoProgs.stream().sorted(Comparator.comparing((DataRow j) -> j.getLong("seq"),
                            Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            seq = datas.get(0).getLong("seq") + 1;
        }
        DataRow t=new DataRowImpl();
        t.setObject("aorg_code", moHd.getObject("org_code"));
        t.setObject("amo_code", moHd.getObject("mo_code"));
        t.setObject("aseq", seq);
        DataRow temp=new DataRowImpl();
        temp.setObject("aorg_code",moHd.getObject("org_code"));
        temp.setObject("aprod_code",moHd.getObject("prod_code"));
        temp.setObject("apl_code",moSchedHd.getObject("pl_code"));
        temp.setObject("aphase_code",moHd.getObject("phase_code"));
        temp.setInt("abom_side",0);
        temp.setObject("acy_num",moSchedHd.getObject("person_num"));
        DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(temp);
        DataRow add=new DataRowImpl();
        add.setObject("org_code",params.getObject("org_code"));
        add.setObject("mo_code",params.getObject("mo_code"));
        add.setObject("seq",seq);
        add.setObject("pl_code",moSchedHd.getObject("pl_code"));
        if(stdCyDataTable.isEmpty()) {
            add.setObject("std_cy", moSchedHd.getObject("std_cy"));
        }else{
            add.setObject("std_cy", stdCyDataTable.get(0).getObject("std_cy"));
        }
        add.setObject("t_qty", BigDecimal.ZERO); //生产数量
        add.setObject("top_t_qty",BigDecimal.ZERO); //TOP生产数量
        add.setObject("bot_t_qty", BigDecimal.ZERO); //BOT生产数量
        add.setObject("one_t_qty", BigDecimal.ZERO); //OP1生产数量
        add.setObject("two_t_qty", BigDecimal.ZERO); //OP2生产数量
        add.setObject("scrap_qty", BigDecimal.ZERO); //报废数量
        add.setObject("ld_dpart", BigDecimal.ZERO);
        add.setObject("od_t_qty", BigDecimal.ZERO);
        add.setObject("od_top_t_qty", BigDecimal.ZERO);
        add.setObject("od_bot_t_qty", BigDecimal.ZERO);
        add.setObject("od_one_t_qty", BigDecimal.ZERO);
        add.setObject("od_two_t_qty", BigDecimal.ZERO);
        masterDaoHelper.insertTable("bs_mo_prog",add);
        bsService.bsCrtMoPrewk(t);
    }

    private void saveMaterialMoSwPlMo(DataRow params, DataRow row) {
        // Same mo_mp_stat refresh as saveMaterialMoSwWuMo, except that lock and pause values are
        // copied through BsUtils.copyNotBlankValue.
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", bsMoHd.getString("org_code"));
        p.setString("amo_code", bsMoHd.getString("mo_code"));
        DataRow r = wmsMoCommonService.wmsGetMoMpStatForMes(p);
        int newMoMpStat = r.getInt("mo_mp_stat");
        if (bsMoHd.getInt("mo_mp_stat") != newMoMpStat) {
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
            bsLogDto.getBody().setObject("doc_src_type", 3);

            if (row.exists("bs_mo_log")) {
                DataRow bsMoLog = row.getObject("bs_mo_log", DataRow.class);
                DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
                String[] fl = new String[]{"is_tf_lock", "tf_lock_date", "have_paused"};
                BsUtils.copyNotBlankValue(bsMoLog, otherBsLogRow, fl);
                if (bsMoLog.existsAndNotEmpty("mo_stat")) {
                    otherBsLogRow.setObject("mo_stat", bsMoLog.getObject("mo_stat"));
                }
            }
            bsService.insertBsDocLog(bsLogDto);
        }
    }

    /**
     *转移生产计划时更新领料记录的转移单号
     * @param params
     * @param row
     */
    private void saveMaterialBsMnLpn(DataRow params, DataRow row){
        // Stamps tf_code on lots of the order that still have none, narrowed to the process and
        // unit for cal_res_type 2.
        Date startTime = masterDaoHelper.getServerDateTime();
        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        int calResType = moHd.getInt("cal_res_type");

        final DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mn_code",params.getObject("mo_code"));
        temp.setObject("tf_code",row.getObject("tf_code"));
        temp.setObject("updated_by",requestHelper.getUser().getUserCode());
        temp.setObject("updated_date",startTime);

        String sql = "update bs_mn_lpn set tf_code=:tf_code,updated_by=:updated_by,updated_date =:updated_date \n" +
                "where org_code =:org_code and mn_code =:mn_code and tf_code is null ";
        String s = "select lpn_id from bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and tf_code is null ";
        if(2 == calResType){
            if(params.existsAndNotEmpty("wp_code")){
                sql += "and wp_code=:wp_code";
                s += "and wp_code=:wp_code";
                temp.setObject("wp_code",params.getObject("wp_code"));
            }
            if(params.existsAndNotEmpty("wu_code")){
                sql += " and wu_code=:wu_code";
                s += " and wu_code=:wu_code";
                temp.setObject("wu_code",params.getObject("wu_code"));
            }
        }

        // The matching lots are counted first. None means no update; a different updated count
        // throws common.zero.row.affected.
        DataTable dts = masterDaoHelper.select(s,temp);
        if(dts.isEmpty()){
            return;
        }

        int update = masterDaoHelper.update(sql,temp);
        if(update != dts.size()){
            String msg = messageHelper.getAsFormat("common.zero.row.affected",new Object[]{"bs_mn_lpn"});
            throw new BusinessException(msg);
        }
    }

    /**
     * 生产转移生产计划生成mo_tf_mtrl
     * @param params
     * @param row
     */
    private void saveMaterialTbResult(DataRow params, DataRow row){
        // For each tb_result row, the matching lot is updated and then a bs_mo_tf_mtrl history row
        // is inserted.
        DataTable tbResult = row.getObject("tb_result", DataTable.class);

        tbResult.forEach(b -> {
            saveMaterialTbResultBml(params,row,b);
            saveMaterialTbResultBmtm(params,row,b);
        });
    }

    /**
     * 保存生产计划需要新增的领料记录
     * @param params
     * @param row
     */
    private void saveMaterialTbResultbmtm(DataRow params,DataRow row){
        // Inserts bs_mo_tf_mtrl rows for the target order from tb_result_db, with tf_m_stat 4,
        // lpn_mp_stat 0, mn_inc 0 and lpn_id "-".
        if(row.notExists("tb_result_db")){
            return ;
        }

        DataTable tbResultDb = row.getObject("tb_result_db", DataTable.class);

        if(tbResultDb.isEmpty()){
            return ;
        }

        // Skipped when the table is missing or empty, or when it holds one row with an empty
        // mo_code.
        if(tbResultDb.size() == 1){
            if(tbResultDb.get(0).existsAndIsEmpty("mo_code")){
                return;
            }
        }

        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        DataRow moHdNew = row.getObject("mo_hd_new",DataRow.class);
        DataTable adds = new DataTable();
        tbResultDb.forEach(b->{
            DataRowImpl add = new DataRowImpl();
            adds.add(add);

            add.setObject("bs_mo_tf_mtrl_id",uuidHelper.next());
            add.setObject("org_code",moHd.getObject("org_code"));
            add.setObject("mo_code",b.getObject("mo_code"));
            add.setObject("mn_inc",0);
            // prod_code comes from mo_hd_new, which ckStTfMo loads only when mo_code_t is given.
            add.setObject("prod_code",moHdNew.getObject("prod_code"));
            add.setObject("lpn_id","-");
            add.setObject("wp_code",b.getObject("wp_code"));
            add.setObject("wu_code",b.getObject("wu_code"));
            add.setObject("pl_code",b.getObject("pl_code"));
            add.setObject("dev_code",b.getObject("dev_code"));
            add.setObject("sub_code",b.getObject("sub_code"));
            add.setObject("pos_code",b.getObject("pos_code"));
            add.setObject("pos_type",b.getObject("pos_type"));
            add.setObject("lpn_mp_stat",0);
            add.setObject("mtrl_code",b.getObject("mtrl_code"));
            add.setObject("is_main",b.getObject("is_main"));
            add.setObject("main_code",b.getObject("main_code"));
            add.setObject("tf_code",row.getObject("tf_code"));
            add.setObject("tf_m_stat",4);
            add.setObject("is_auto_bind","n");
            add.setObject("is_check_qty","n");

        });

        masterDaoHelper.insertTable("bs_mo_tf_mtrl",adds.getRows());
    }

    private void saveMaterialTbResultBmtm(DataRow params, DataRow row, DataRowImpl b) {
        // Writes one bs_mo_tf_mtrl history row per tb_result row for the source order and product.
        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        DataRow add = new DataRowImpl();

        add.setObject("bs_mo_tf_mtrl_id",uuidHelper.next());
        add.setObject("org_code",params.getObject("org_code"));
        add.setObject("mo_code",params.getObject("mo_code"));
        add.setObject("prod_code",moHd.getObject("prod_code"));
        add.setObject("is_auto_bind","n");

        // tf_m_stat 1 maps to lpn_mp_stat 4, 2 to 1, 3 to 6 and 5 to 3; other values set none.
        // saveMaterialTbResultBml uses the same mapping.
        if(1 == b.getInt("tf_m_stat")){
            add.setObject("lpn_mp_stat",4);
        }else if(2 == b.getInt("tf_m_stat")){
            add.setObject("lpn_mp_stat",1);
        }else if(3 == b.getInt("tf_m_stat")){
            add.setObject("lpn_mp_stat",6);
        }else if(5 == b.getInt("tf_m_stat")){
            add.setObject("lpn_mp_stat",3);
        }

        String[] filed = new String[]{"mn_inc", "wp_code", "wu_code", "pl_code", "dev_code", "sub_code", "pos_code",
                "pos_type", "check_cause", "is_check_qty", "mp_stat_t", "pos_code_t", "sub_code_t",
                "mo_code_t", "dev_code_t", "pl_code_t", "wu_code_t", "wp_code_t", "remain_qty",
                "loss_qty", "used_qty", "tf_m_stat", "tf_code", "lpn_id", "lpn", "mtrl_code", "is_main", "main_code"
                ,"main_code_t"};

        BsUtils.copyNotBlankValue(b,add,filed);


        // After the listed fields are copied, row.tf_code takes the place of the row's own, and
        // mn_code_t becomes mo_code_t.
        if(row.existsAndNotEmpty("tf_code")){
            add.setObject("tf_code",row.getObject("tf_code"));
        }

        if(b.existsAndNotEmpty("mn_code_t")){
            add.setObject("mo_code_t",b.getObject("mn_code_t"));
        }

        masterDaoHelper.insertTable("bs_mo_tf_mtrl",add);
    }

    private void saveMaterialTbResultLog(DataRow params, DataRow row, DataRow stockUp,DataRow dataRow){
        // Logs EVT_MES00006 for the lot's stock when saveMaterialTbResultBml switched is_useup to
        // y.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code",params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code","EVT_MES00006");
        bsLogDto.getBody().setObject("mtrl_code",dataRow.getObject("mtrl_code"));

        bsLogDto.getBody().setObject("mo_code",params.getObject("mo_code"));
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
        otherBsLogRow.setObject("old_lpn",dataRow.getObject("lpn"));
        otherBsLogRow.setObject("old_lpn_id",dataRow.getObject("lpn_id"));

        otherBsLogRow.setObject("old_is_useup",stockUp.getObject("old_is_useup"));
        otherBsLogRow.setObject("is_useup",stockUp.getObject("is_useup"));
        bsService.insertBsLog(bsLogDto);
    }

    private void saveMaterialTbResultBml(DataRow params, DataRow row, DataRowImpl b) {
        // Updates the issued lot with the same mn_inc from its tb_result row: tf_code, tf_m_stat,
        // derived lpn_mp_stat, target fields and check flags, each with its old value.
        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        String sql = "select main_code_t,mn_inc,org_code,mn_code,lpn_id, lpn, out_store_code, out_storeloc_code, mtrl_code,\n" +
                "main_code, is_main, mtrl_spcl, lotno, sku_code, is_cmp_sku,\n" +
                "lpn_init_qty, lpn_out_stat, lpn_mp_stat, is_rcv, rcv_by, rcv_date,\n" +
                "is_wrqueue, bk_qty, bk_by, bk_date, lbk_qty, bk_type, is_rc,\n" +
                "in_store_code, remain_qty, mn_out_way, is_out_qc, userrt_initqty,\n" +
                "overbk_qty, wp_code, pl_code, dev_code, wu_code, sub_code, pos_code,\n" +
                "pos_type, dosage, is_bind, feeder_code, bind_by, bind_date, unbind_by,\n" +
                "unbind_date, ld_by, ld_date, lld_qty, ud_by, ud_date, lud_qty, mn_code_t,\n" +
                "wp_code_t, pl_code_t, dev_code_t, wu_code_t, sub_code_t, pos_code_t,\n" +
                "mp_stat_t, is_auto_bind, is_check_qty, check_cause, is_online_check, \n"+
                "online_check_by, online_check_date, tf_code, tf_m_stat from bs_mn_lpn \n" +
                "where mn_src_type =2 and org_code =:org_code and mn_code =:mn_code and mn_inc =:mn_inc ";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mn_code",params.getObject("mo_code"));
        temp.setObject("mn_inc",b.getObject("mn_inc"));
        DataTable dts = masterDaoHelper.select(sql,temp);

        DataTable ups = new DataTable();
        dts.forEach(k -> {

            DataRowImpl up = new DataRowImpl();
            ups.add(up);

            up.setObject("old_org_code",params.getObject("org_code"));
            up.setObject("old_mn_src_type",2);
            up.setObject("old_mn_code",params.getObject("mo_code"));
            up.setObject("old_tf_code",k.getObject("tf_code"));
            up.setObject("old_mn_inc",k.getObject("mn_inc"));
            up.setObject("tf_code",row.getObject("tf_code"));

            up.setObject("old_mp_stat_t",k.getObject("mp_stat_t"));
            up.setObject("mp_stat_t",b.getObject("mp_stat_t"));

            up.setObject("old_tf_m_stat",k.getObject("tf_m_stat"));
            up.setObject("tf_m_stat",b.getObject("tf_m_stat"));

            if(b.getInt("tf_m_stat") == 1){
                up.setObject("lpn_mp_stat",4);
            }else if(b.getInt("tf_m_stat") == 2){
                up.setObject("lpn_mp_stat",1);
            }else if(b.getInt("tf_m_stat") == 3){
                up.setObject("lpn_mp_stat",6);
            }else if(b.getInt("tf_m_stat") == 5){
                up.setObject("lpn_mp_stat",3);
            }

            if(up.exists("lpn_mp_stat")){
                up.setObject("old_lpn_mp_stat",k.getObject("lpn_mp_stat"));
            }

            up.setObject("old_mn_code_t",k.getObject("mn_code_t"));
            up.setObject("mn_code_t",b.getObject("mn_code_t"));

            up.setObject("old_wp_code_t",k.getObject("wp_code_t"));
            up.setObject("wp_code_t",b.getObject("wp_code_t"));

            up.setObject("old_wu_code_t",k.getObject("wu_code_t"));
            up.setObject("wu_code_t",b.getObject("wu_code_t"));

            up.setObject("old_pl_code_t",k.getObject("pl_code_t"));
            up.setObject("pl_code_t",b.getObject("pl_code_t"));

            up.setObject("old_dev_code_t",k.getObject("dev_code_t"));
            up.setObject("dev_code_t",b.getObject("dev_code_t"));

            up.setObject("old_sub_code_t",k.getObject("sub_code_t"));
            // sub_code_t takes the given value. When only dev_code_t is given it becomes "-", and
            // otherwise it is not set.
            if(b.existsAndNotEmpty("sub_code_t")){
                up.setObject("sub_code_t",b.getObject("sub_code_t"));
            }else if(b.existsAndNotEmpty("dev_code_t")){
                up.setObject("sub_code_t","-");
            }

            up.setObject("old_pos_code_t",k.getObject("pos_code_t"));
            up.setObject("pos_code_t",b.getObject("pos_code_t"));

            up.setObject("old_main_code_t",k.getObject("main_code_t"));
            up.setObject("main_code_t",b.getObject("main_code_t"));

            up.setObject("old_is_check_qty",k.getObject("is_check_qty"));
            up.setObject("is_check_qty",b.getObject("is_check_qty"));

            up.setObject("old_check_cause",k.getObject("check_cause"));
            up.setObject("check_cause",b.getObject("check_cause"));

            // For cal_res_type 2 the lot may also be moved to another work unit that still needs
            // the material.
            if(calResType == 2){
                saveMaterialTbResultBmlWu(params, b, k, up);
            }


        });

        if(ups.isNotEmpty()){
            masterDaoHelper.updateTable("bs_mn_lpn",ups.getRows());
        }

        //判断是否用完
        if(b.getInt("tf_m_stat") == 5){
            DataRow stockUp = new DataRowImpl();
            DataRow dataRow = new DataRowImpl();
            dataRow.setObject("model_code", "bs_lpn_stock");
            dataRow.setObject("org_code", params.getObject("org_code"));
            dataRow.setObject("lpn_id",b.getObject("lpn_id"));
            dataRow.setLong("check_type",1L);
            dataRow = checkHelper.checkData(dataRow);
            if("n".equals(dataRow.getString("is_useup"))){
                stockUp.setObject("old_lpn_id",dataRow.getObject("lpn_id"));
                stockUp.setObject("old_is_useup", dataRow.getObject("is_useup"));
                stockUp.setObject("is_useup", "y");
                masterDaoHelper.updateTable("bs_lpn_stock",stockUp);
                saveMaterialTbResultLog(params,row,stockUp,dataRow);
            }
        }

    }

    /**
     * 工序物料转移时不同工单工序相同物料处理
     * @param params
     * @param b
     * @param k
     * @param up
     */
    private void saveMaterialTbResultBmlWu(DataRow params, DataRowImpl b, DataRowImpl k, DataRow up) {
        // For tf_m_stat 2 during a transfer, finds units whose latest progress is not at wp_stat 4
        // and whose process uses the lot's material. The lot then moves to one of them.
        if(2 == b.getInt("tf_m_stat")){
            String sql1 = "select mtrl_code,a.wp_code,b.wu_code,b.wp_stat\n" +
                    "from (\n" +
                    "  select mtrl_code,wp_code  \n" +
                    "  from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code group by mtrl_code,wp_code) a \n" +
                    "  inner join (\n" +
                    "   select wp_code,wp_stat,wu_code\n" +
                    "   from ( \n" +
                    "      select c.wp_code,b.wu_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id,b.wu_code order by b.mo_tpwp_id, b.wu_code,b.seq desc) rw\n" +
                    "    from bs_mo a \n" +
                    "      inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                    "      inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id \n" +
                    "    where a.org_code=:org_code  and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and c.is_rnd_wp_type=1 and b.is_cancel = 'n' \n" +
                    "   ) x where rw=1 \n" +
                    "  ) b on a.wp_code=b.wp_code\n" +
                    "where b.wp_stat <>4\n";
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code",params.getObject("org_code"));
            temp.setObject("mo_code",params.getObject("mo_code"));
            DataTable dsWu = masterDaoHelper.select(sql1,temp);
            // A unit of the same process with a different wu_code is chosen first. Otherwise any
            // unit needing the material with a different wu_code is taken, and the first row found
            // is used.
            if(params.getInt("tf_mo_stat") == 1){
                List<DataRowImpl> wus = dsWu.stream().filter(j -> j.getString("mtrl_code").equals(k.getString("mtrl_code"))).collect(Collectors.toList());
                if(!wus.isEmpty()){
                    List<DataRowImpl> wus1 = wus.stream().filter(o -> o.getString("wp_code").equals(params.getString("wp_code"))
                            && !o.getString("wu_code").equals(k.getString("wu_code"))).collect(Collectors.toList());
                    if(!wus1.isEmpty()){
                        up.setObject("old_wp_code",k.getObject("wp_code"));
                        up.setObject("wp_code",params.getObject("wp_code"));
                        up.setObject("old_wu_code",k.getObject("wu_code"));
                        up.setObject("wu_code",wus1.get(0).getObject("wu_code"));
                    }else{
                        List<DataRowImpl> wus2 = wus.stream().filter(o -> o.getString("mtrl_code").equals(k.getString("mtrl_code"))
                                && !o.getString("wu_code").equals(k.getString("wu_code"))).collect(Collectors.toList());
                        if(!wus2.isEmpty()){
                            up.setObject("old_wp_code",k.getObject("wp_code"));
                            up.setObject("wp_code",wus2.get(0).getObject("wp_code"));
                            up.setObject("old_wu_code",k.getObject("wu_code"));
                            up.setObject("wu_code",wus2.get(0).getObject("wu_code"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 更新领料单
     * @param params
     * @param row
     */
    private void saveMaterialMmml(DataRow params, DataRow row){
        // Stamps tf_code on untransferred load rows of the order, narrowed to wp_code when given
        // and to wu_code for cal_res_type 2.
        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        int calResType = moHd.getInt("cal_res_type");

        String sql = "select global_id,tf_code from mes_mo_mtrl_ld\n" +
                "where org_code=:org_code and mo_code=:mo_code and tf_code is null ";

        final DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));

        if(params.existsAndNotEmpty("wp_code")){
            temp.setObject("wp_code",params.getObject("wp_code"));
            sql += " and wp_code=:wp_code ";
        }

        if(params.existsAndNotEmpty("wu_code") && 2 == calResType){
            temp.setObject("wu_code",params.getObject("wu_code"));
            sql += " and wu_code=:wu_code ";
        }

        // When no rows match, there is no update. Rows that exist but are not updated throw
        // common.zero.row.affected.
        DataTable dts = masterDaoHelper.select(sql,temp);
        if(dts.isEmpty()){
            return;
        }

        String upSql = "update mes_mo_mtrl_ld set tf_code=:tf_code,updated_by =:updated_by,updated_date=:updated_date \n" +
                " where org_code=:org_code and mo_code=:mo_code and tf_code is null ";
        final DataRow up = new DataRowImpl();
        up.setObject("org_code",params.getObject("org_code"));
        up.setObject("mo_code",params.getObject("mo_code"));
        up.setObject("tf_code",row.getObject("tf_code"));
        up.setObject("updated_by",requestHelper.getUser().getUserCode());
        up.setObject("updated_date",masterDaoHelper.getServerDateTime());

        if(params.existsAndNotEmpty("wp_code")){
            up.setObject("wp_code",params.getObject("wp_code"));
            upSql += " and wp_code=:wp_code ";
        }

        if(params.existsAndNotEmpty("wu_code") && 2 == calResType){
            up.setObject("wu_code",params.getObject("wu_code"));
            upSql += " and wu_code=:wu_code ";
        }

        int update = masterDaoHelper.update(upSql,up);
        if(update == 0){
            String msg = messageHelper.getAsFormat("common.zero.row.affected",new Object[]{"mes_mo_mtrl_ld"});
            throw new BusinessException(msg);
        }
    }

    //========转移后目标岗位上岗===================
    private void checkPostDownTfPtl(DataRow params,DataRow row){

        // Puts each employee with a type-2 record online on the target order, once per pstld_user,
        // using the wp, wu and post of that first record with ais_em_skip y.
        DataTable dsPostLd = row.getObject("post_tf_list",DataTable.class);

        List<String> puList = new ArrayList<>();
        dsPostLd.forEach(b -> {
            if(puList.contains(b.getString("pstld_user")))
                return;

            puList.add(b.getString("pstld_user"));
            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code",params.getObject("org_code"));
            temp.setObject("amo_code",params.getObject("mo_code_t"));
            temp.setObject("awp_code",b.getObject("wp_code"));
            temp.setObject("awu_code",b.getObject("wu_code"));
            temp.setObject("aps_code",b.getObject("ps_code"));
            temp.setObject("aem_code",b.getObject("pstld_user"));
            temp.setObject("ais_em_skip","y");

            if(params.existsAndNotEmpty("tf_code")){
                temp.setObject("atf_code",params.getObject("tf_code"));
            }

            mesPostService.checkMesPostOnLine(temp);
            mesPostService.saveMesPostOnLine(temp);
        });
    }

    //=====================转移后始发岗位下班================
    private void checkPostDownTfDpl(DataRow params, DataRow row) {
        // Takes every online post record of the source order offline. Its own post_deal_type is
        // used, or 1 when empty, and process, unit and tf_code are passed when present.
        DataTable dsPostLd = row.getObject("ds_post_ld", DataTable.class);
        dsPostLd.forEach(b -> {
            DataRow t = new DataRowImpl();
            t.setObject("aorg_code", params.getObject("org_code"));
            t.setObject("amo_code", params.getObject("mo_code"));
            t.setObject("aem_code", b.getObject("pstld_user"));
            if (b.existsAndNotEmpty("wp_code")) {
                t.setObject("awp_code", b.getObject("wp_code"));
            }
            if (b.existsAndNotEmpty("wu_code")) {
                t.setObject("awu_code", b.getObject("wu_code"));
            }
            if(params.existsAndNotEmpty("tf_code")){
                t.setObject("atf_code",params.getObject("tf_code"));
            }
            if (b.existsAndNotEmpty("post_deal_type")) {
                t.setObject("apost_deal_type", b.getObject("post_deal_type"));
            } else {
                t.setObject("apost_deal_type", 1);
            }
            mesPostCommonService.mesPostOffLineByScope(t);
        });
    }

    /**
     * 逐条上岗记录判定处理方式（1 不转移，2 转移）
     *
     * @param params
     * @param row
     */
    private void checkPdTfNotDsPostMn(DataRow params, DataRow row) {
        // Decides post_deal_type per online record. A set-wide 1 skips this; without target
        // requirements the set-wide value becomes 1.
        if (row.exists("t_post_deal_type") && row.getInt("t_post_deal_type") == 1) {
            return;
        }
        DataTable dsPostMn = row.getObject("ds_post_mn", DataTable.class);
        if (dsPostMn.isEmpty()) {
            row.setInt("t_post_deal_type", 1);
            return;
        }
        DataTable dsPostLd = row.getObject("ds_post_ld", DataTable.class);
        //按 岗位+工序+工作单元 缓存已上岗人数
        Map<String, Long> aList = new HashMap<>(dsPostLd.size());
        row.setObject("a_list", aList);
        dsPostLd.forEach(postLd -> {
            checkPdTfNotDsPostMnDsCk(params, row, postLd);
            // A record whose employee has no bs_emp_post row sets the set-wide value to 1.
            // checkPostDownTfTpdt1 then stamps 1 on every record.
            DataTable dsCheckPost = row.getObject("ds_check_post", DataTable.class);
            if (dsCheckPost.isEmpty()) {
                row.setInt("t_post_deal_type", 1);
                return;
            }
            checkPdTfNotDsPostMnMgl(params, row);
            // is_tf and the two match tables are reset for each record before matching.
            boolean isTf = false;
            row.setObject("is_tf", isTf);
            checkPdTfDsPostLdIsEmDs(params, row);
            checkPdTfNotDsPostMnFor(params, row, postLd);
            checkPdTfNotDpmDmswmNot(params, row, postLd);
        });
    }

    /**
     * 目标工单岗位在岗人数未满标准人数时可转移
     *
     * @param params
     * @param row
     * @param postLd
     */
    private void checkPdTfNotDpmDmswmNot(DataRow params, DataRow row, DataRowImpl postLd) {
        // Counts online posts (pstld_stat 1) on the target per post + process + unit, and caches
        // the count in a_list so that successive records add to it.
        Map<String, Long> aList = row.getObject("a_list", Map.class);
        DataTable dsMoSchedWpMatch = row.getObject("ds_mo_sched_wp_match", DataTable.class);
        if (dsMoSchedWpMatch.isEmpty()) {
            ckPdTfNotDpmDmswmNotIsTf(params, row, postLd);
            return;
        }
        String psCode = postLd.getString("ps_code");
        String wpCode = postLd.getString("wp_code");
        String wuCode = postLd.getString("wu_code");
        String pww = psCode + wpCode + wuCode;
        boolean key = aList.containsKey(pww);
        long onlineqty = 0L;
        if (!key) {
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mo_code_t", params.getObject("mo_code_t"));
            temp.setObject("wp_code", wpCode);
            temp.setObject("ps_code", psCode);
            String sql = "select count(1) onlineqty  \nfrom mes_mo_post_ld \nwhere org_code=:org_code \nand mo_code=:mo_code_t  and wp_code=:wp_code \nand ps_code=:ps_code and pstld_stat=1";
            if (params.existsAndNotEmpty("wu_code")) {
                sql = sql + " and wu_code=:wu_code ";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }
            DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
            aList.put(pww, dataRow.getLong("onlineqty"));
            onlineqty = dataRow.getLong("onlineqty");
        } else {
            onlineqty = aList.get(pww).longValue();
        }
        DataTable dsPostMnMatchs = row.getObject("ds_post_mn_match", DataTable.class);
        DataRow dsPostMnMatch = dsPostMnMatchs.get(dsPostMnMatchs.size() - 1);
        long stdPunm = dsPostMnMatch.getLong("std_pnum");
        // The std_pnum of the last matched requirement is the number of seats. Example: std_pnum 3
        // with 2 online lets the first record transfer (count 3) but not the next one.
        if (onlineqty < stdPunm) {
            onlineqty += 1L;
            aList.put(pww, onlineqty);
            row.setObject("is_tf", true);
        }
        ckPdTfNotDpmDmswmNotIsTf(params, row, postLd);
    }

    private void ckPdTfNotDpmDmswmNotIsTf(DataRow params, DataRow row, DataRowImpl postLd) {
        // is_tf true gives post_deal_type 2, false gives 1; tf_code is stamped in both cases.
        Boolean isTf = row.getObject("is_tf", Boolean.class);
        if (isTf) {
            postLd.setInt("post_deal_type", 2);
        } else {
            postLd.setInt("post_deal_type", 1);
        }
        postLd.setObject("tf_code", params.getObject("tf_code"));
    }

    /**
     * 匹配目标工单同岗位同工序的岗位定员（等级不低于上岗人员所需等级）
     *
     * @param params
     * @param row
     * @param postLd
     */
    private void checkPdTfNotDsPostMnFor(DataRow params, DataRow row, DataRowImpl postLd) {
        // Matches target requirements on the same post and process. A requirement with gop_code is
        // skipped when its grade level is higher than the employee's, for example requirement 3
        // against employee 2.
        DataTable dsPostMn = row.getObject("ds_post_mn", DataTable.class);
        String psCode = postLd.getString("ps_code");
        String wpCode = postLd.getString("wp_code");
        dsPostMn.forEach(postMn -> {
            String psCodek = postMn.getString("ps_code");
            String wpCodek = postMn.getString("wp_code");
            if (!(psCode + wpCode).equals(psCodek + wpCodek)) {
                return;
            }
            if (postMn.existsAndNotEmpty("gop_code")) {
                checkPdTfNotDsPostMnMglm(params, row, postMn);
                DataRow moGopLevelMn = row.getObject("mo_gop_level_mn", DataRow.class);
                DataRow moGopLevel = row.getObject("mo_gop_level", DataRow.class);
                if (moGopLevelMn.getInt("gop_level") > moGopLevel.getInt("gop_level")) {
                    return;
                }
            }
            DataTable dsPostMnMatch = row.getObject("ds_post_mn_match", DataTable.class);
            dsPostMnMatch.add(postMn);
            checkPdTfNotDsPostMnDmsw(params, row, postMn);
            checkPdTfNotDsPostMnDmswFor(params, row, postLd, postMn);
        });
    }

    private void checkPdTfNotDsPostMnDmswFor(DataRow params, DataRow row, DataRowImpl postLd, DataRowImpl postMn) {
        // Adds at most one schedule line per requirement: the first one without a unit when the
        // record has none, or the first with an equal wu_code.
        DataTable dsMoSchedWp = row.getObject("ds_mo_sched_wp", DataTable.class);
        DataTable dsMoSchedWpMatch = row.getObject("ds_mo_sched_wp_match", DataTable.class);
        for (int i = 0; i < dsMoSchedWp.size(); i++) {
            DataRow dataRow = dsMoSchedWp.get(i);
            DataRowImpl temp = new DataRowImpl();
            temp.addAll(dataRow);
            if (postLd.notExistsOrIsEmpty("wu_code") && dataRow.notExistsOrIsEmpty("wu_code")) {
                dsMoSchedWpMatch.add(temp);
                break;
            }
            if (dataRow.existsAndNotEmpty("wu_code") && postLd.existsAndNotEmpty("wu_code")
                    && StringUtils.equals(dataRow.getString("wu_code"), postLd.getString("wu_code"))) {
                dsMoSchedWpMatch.add(temp);
                break;
            }
        }
    }

    private void checkPdTfNotDsPostMnDmsw(DataRow params, DataRow row, DataRowImpl postMn) {
        // Uncancelled schedule lines of the target order for the requirement's process.
        String sql = "select a.global_id, a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.p_qty, a.wp_pbdate, a.wp_pedate, a.std_cy, a.person_num, a.is_cancel from bs_mo_sched_wp a \nleft join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id  \nwhere a.org_code=:org_code and a.mo_code=:mo_code \nand b.wp_code=:wp_code and a.is_cancel ='n' ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code_t"));
        temp.setObject("wp_code", postMn.getObject("wp_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_mo_sched_wp", dts);
    }

    private void checkPdTfNotDsPostMnMglm(DataRow params, DataRow row, DataRowImpl postMn) {
        // Grade of the requirement's gop_code, stored as mo_gop_level_mn for the comparison.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_gop");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("gop_code", postMn.getObject("gop_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_gop_level_mn", dataRow);
    }

    private void checkPdTfNotDsPostMnMgl(DataRow params, DataRow row) {
        // The employee's grade comes from the first bs_emp_post row. Without a gop_code it is
        // level 0, so any requirement with a graded level above 0 is skipped.
        DataTable dsCheckPost = row.getObject("ds_check_post", DataTable.class);
        DataRow tempData = dsCheckPost.get(0);
        if (tempData.notExistsOrIsEmpty("gop_code")) {
            DataRow temp = new DataRowImpl();
            temp.setInt("gop_level", 0);
            row.setObject("mo_gop_level", temp);
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_gop");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("gop_code", dsCheckPost.get(0).getObject("gop_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("mo_gop_level", dataRow);
    }

    private void checkPdTfNotDsPostMnDsCk(DataRow params, DataRow row, DataRowImpl postLd) {
        // The employee's post rows for the record's post code, with their gop_code.
        DataRow temp = new DataRowImpl();
        temp.setObject("pstld_user", postLd.getObject("pstld_user"));
        temp.setObject("ps_code", postLd.getObject("ps_code"));
        String sql = "select gop_code from bs_emp_post where em_code =:pstld_user and ps_code =:ps_code ";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_check_post", dts);
    }

    private void checkPostDownTfTpdt1(DataRow params, DataRow row) {
        // A set-wide 1 stamps type 1 and tf_code on every record. post_tf_list then takes the
        // records of type 2, which ckPostDownTfPtl... checkPostDownTfPtl brings online.
        DataTable dsPostLd = row.getObject("ds_post_ld", DataTable.class);
        int tPostDealType = row.getInt("t_post_deal_type");
        if (1 == tPostDealType) {
            dsPostLd.forEach(postLd -> {
                postLd.setObject("post_deal_type", tPostDealType);
                postLd.setObject("tf_code", params.getObject("tf_code"));
            });
        }
        DataTable postTfList = new DataTable();
        row.setObject("post_tf_list", postTfList);
        dsPostLd.forEach(postLd -> {
            if (postLd.getInt("post_deal_type") == 2) {
                postTfList.add(postLd);
            }
        });
    }

    private void checkPdTfDsPostLdIsEm(DataRow params, DataRow row) {
        // Set-wide post decision: post_tf_type 1 gives 1. Type 2 gives 1 without a target order or
        // when the target unit is finished; otherwise the requirements are loaded for per-record
        // matching.
        row.setInt("t_post_deal_type", 0);
        if (params.getInt("post_tf_type") == 1) {
            row.setInt("t_post_deal_type", 1);
            return;
        }
        if (params.getInt("post_tf_type") == 2) {
            if (params.notExistsOrIsEmpty("mo_code_t")) {
                row.setInt("t_post_deal_type", 1);
                return;
            }
            if (checkMoProgWpStat(params, row)) {
                row.setInt("t_post_deal_type", 1);
                return;
            }
            checkPdTfDsPostLdIsEmWpList(params, row);
            checkPdTfDsPostLdIsEmDsPostMn(params, row);
            checkPdTfDsPostLdIsEmDs(params, row);
        }
    }

    /**
     * 目标工单按工作单元计算资源时，工序+工作单元进度状态是否为 4
     *
     * @param params
     * @param row
     */
    private boolean checkMoProgWpStat(DataRow params, DataRow row) {
        // True only when the target order has cal_res_type 2, wp_code and wu_code are given, and
        // an uncancelled progress row of that process and unit on the target is at wp_stat 4.
        if (params.notExistsOrIsEmpty("mo_code_t")) {
            return false;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code_t"));
        in.setLong("check_type", 1L);
        DataRow motHd = checkHelper.checkData(in);
        if (2 == motHd.getInt("cal_res_type")) {
            if (params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("wu_code")) {
                return false;
            }
            String sql = "select 1  from bs_mo_prog_wp a\nleft join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \nwhere a.org_code = :org_code and a.mo_code =:mo_code and a.is_cancel ='n' \nand b.wp_code =:wp_code and a.wu_code = :wu_code and a.wp_stat = 4 ";
            DataRow queryParams = new DataRowImpl();
            queryParams.addAll(params, new String[]{"org_code", "wp_code", "wu_code"});
            queryParams.setObject("mo_code", params.getObject("mo_code_t"));
            if (masterDaoHelper.hasData(sql, queryParams)) {
                return true;
            }
        }
        return false;
    }

    private void checkPdTfDsPostLdIsEmDs(DataRow params, DataRow row) {
        DataTable dsPostMnMatch = new DataTable();
        DataTable dsMoSchedWpMatch = new DataTable();
        row.setObject("ds_post_mn_match", dsPostMnMatch);
        row.setObject("ds_mo_sched_wp_match", dsMoSchedWpMatch);
    }

    /**
     * Target post requirements for the online processes, leaving out processes whose current
     * uncancelled, untransferred progress has wp_pstld_stat 10.
     */
    private void checkPdTfDsPostLdIsEmDsPostMn(DataRow params, DataRow row) {
        List wpList = row.getObject("wp_list", List.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code_t", params.getObject("mo_code_t"));
        temp.setObject("wp_list", wpList);
        String sql = "select a.global_id, a.org_code, a.mo_code, a.seq, a.wp_code, a.ps_code, a.gop_code, a.std_pnum from bs_mo_mn_post a where a.org_code=:org_code and a.mo_code=:mo_code_t and a.wp_code in (:wp_list)\nand not exists  (select 1 from bs_mo_prog_wp x \n  inner join bs_mo_tpwp y on x.org_code=y.org_code and x.mo_code=y.mo_code and x.mo_tpwp_id=y.mo_tpwp_id \n  where x.org_code=a.org_code and x.mo_code=a.mo_code and y.wp_code=a.wp_code and x.wp_pstld_stat=10 \n  and x.org_code=:org_code and x.mo_code=:mo_code_t and x.is_cancel='n' and x.tf_code is null)";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_post_mn", dts);
    }

    private void checkPdTfDsPostLdIsEmWpList(DataRow params, DataRow row) {
        // Distinct wp_code values of the online records, gathered through HashMap keys for the IN
        // filter.
        DataTable dsPostLd = row.getObject("ds_post_ld", DataTable.class);
        Map<String, Object> wpMap = new HashMap<>(dsPostLd.size());
        dsPostLd.forEach(postLd -> wpMap.put(postLd.getString("wp_code"), postLd));
        List<String> wpList = new ArrayList<>(dsPostLd.size());
        row.setObject("wp_list", wpList);
        Iterator<String> iterator = wpMap.keySet().iterator();
        while (iterator.hasNext()) {
            wpList.add(iterator.next());
        }
    }

    private void checkPdTfDsPostLd(DataRow params, DataRow row) {
        // Online post records (pstld_stat 1) of the source order, narrowed to process and unit for
        // cal_res_type 2. None sets end.
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        String sql = "select post_ld_id, org_code, mo_code, wp_code, pl_code,\ndev_code, wu_code, pstld_stat, pstld_date, pstld_user,\nps_code, gop_code, this_op_times, tot_op_times, aup_op_times,\nskd_pstld_user, ptud_date, tf_code, post_deal_type\nfrom mes_mo_post_ld where org_code=:org_code and mo_code=:mo_code \nand pstld_stat=1 ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        if (2 == calResType) {
            if (params.existsAndNotEmpty("wp_code")) {
                sql = sql + " and wp_code=:wp_code ";
                temp.setObject("wp_code", params.getObject("wp_code"));
            }
            if (params.existsAndNotEmpty("wu_code")) {
                sql = sql + " and wu_code=:wu_code ";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            params.setObject("end", "y");
            return;
        }
        row.setObject("ds_post_ld", dts);
    }

    private void ckPostDownTfParams(DataRow params) {
        // Requires org_code, mo_code, post_tf_type and tf_code. It removes a stale end flag and
        // builds a row with mo_hd when none was passed.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "post_tf_type", "tf_code"}, 3L);
        if (params.exists("end")) {
            params.remove("end");
        }
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1L);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("mo_hd", dataRow);
        }
    }

    private void checkPostDownTr(DataRow params) {
        // Copies row.tf_code into params for the later steps. When the stored transfer record has
        // a mo_code_t, that value replaces the caller's.
        ckPostDownTrParams(params);
        DataRow row = params.getObject("row", DataRow.class);
        params.setObject("tf_code", row.getObject("tf_code"));
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo_tf");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("tf_code", params.getObject("tf_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        if (dataRow.existsAndNotEmpty("mo_code_t")) {
            params.setObject("mo_code_t", dataRow.getObject("mo_code_t"));
        }
    }

    private void ckPostDownTrParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "post_tf_type", "row"}, 3L);
    }

    /**
     * 将工单未处理的异常记录置为已处理
     *
     * @param params
     * @param row
     */
    private void upExceData(DataRow params, DataRow row) {
        Date startTime = masterDaoHelper.getServerDateTime();
        DataTable bsExceHandles = row.getObject("bs_exce_handles", DataTable.class);
        if (bsExceHandles.isEmpty()) {
            return;
        }
        DataTable ups = new DataTable();
        bsExceHandles.forEach(exceHandle -> {
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            up.setObject("old_exce_hand_inc", exceHandle.getObject("exce_hand_inc"));
            up.setObject("old_exce_hand_stat", exceHandle.getObject("exce_hand_stat"));
            up.setObject("exce_hand_stat", 1);
            up.setObject("exce_hand_cmp_date", startTime);
            up.setObject("old_exce_hand_user", exceHandle.getObject("exce_hand_user"));
            up.setObject("exce_hand_user", requestHelper.getUser().getUserCode());
            up.setObject("old_exce_hand_method", exceHandle.getObject("exce_hand_method"));
            up.setObject("exce_hand_method",
                    messageHelper.getAsFormat("smt.msg.0894", new Object[]{params.getObject("tf_code")}));
        });
        if (ups.isNotEmpty()) {
            masterDaoHelper.updateTable("bs_exce_handle", ups.getRows());
        }
    }

    private void upExceHandleGetData(DataRow params, DataRow row) {
        String sql = "select exce_hand_inc,exce_hand_stat,exce_hand_user,exce_hand_method\nfrom bs_exce_handle\nwhere org_code=:org_code and doc_code=:mo_code and exce_hand_stat = 0";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("bs_exce_handles", dts);
    }

    private void upExceHandleParams(DataRow params) {
        // Requires org_code, mo_code, tf_code and row; tf_code is put into params by
        // checkPostDownTr before this runs.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "tf_code", "row"}, 3L);
    }

    private void sdMoTfWuWpsPar(DataRow params) {
        // Requires the full transfer parameters and row. A missing new_pl_code defaults to
        // pl_code.
        checkHelper.checkParams(params,
                new String[]{"org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type",
                "row"}, 3L);
        if (params.notExistsOrIsEmpty("new_pl_code")) {
            params.setObject("new_pl_code", params.getObject("pl_code"));
        }
    }

    private void cfQtyDsWpTqtys(DataRow params) {
        // Counts pending process rows with wp_tqty above zero, pending meaning tf_code '-' or
        // null.
        String sql = "select count(1) cn \nfrom bs_mo_prog_wp\nwhere org_code=:org_code and mo_code=:mo_code and (tf_code='-' or tf_code is null) and wp_tqty>0";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        params.setObject("ds_wp_tqtys", dataRow);
    }

    private void cfQtyDsTqtys(DataRow params) {
        // Transferred totals sum rows with any tf_code, '-' included; pending totals sum rows
        // whose tf_code is null.
        String sql = "select a.p_qty,sum(case when b.tf_code is not null then b.t_qty else 0 end) t_qty,\n sum(case when b.tf_code is not null then b.scrap_qty else 0 end) scrap_qty,\n sum(case when b.tf_code is null then b.t_qty else 0 end) this_tqty,\n sum(case when b.tf_code is null then b.scrap_qty else 0 end) this_scrapqty\n from bs_mo a left join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code \n where a.org_code=:org_code and a.mo_code=:mo_code\n group by a.p_qty ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        params.setObject("ds_tqtys", dataRow);
    }

    private void cfQtyParams(DataRow params) {
        // Only org_code and mo_code are required for the quantity figures.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
    }

    private void checkUserPass(DataRow dataRow) {
    }

    /**
     * 校验用户名密码参数
     */
    private void checkUserParams(DataRow dataRow) {
        // Requires user_code and pass.
        checkHelper.checkParams(dataRow, new String[]{"user_code", "pass"}, 3L);
    }
}
