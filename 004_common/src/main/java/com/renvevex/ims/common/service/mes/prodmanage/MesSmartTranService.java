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
		// The material check runs first and fills row with the LPN data that upMaterial works on.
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

		// The order is processed after every transfer step, so its re-read status includes their
		// effects; the custom hook runs last.
		upStTranTfMo(params);
		// 自定义接入方法
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesIntelligenceTranSaveForApi(params));
	}

	/**
	 * 事务转移完成后处理工单并记录日志
	 * @param params
	 */
	public void upStTranTfMo(DataRow params){
		// The order must be re-read and the material-end flag set before the log entry is added.
		upSmartTranTfMo(params);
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
		// The old_is_tf_lock value is taken from the mo_hd row the caller read, alongside the old_
		// org and order keys; the update sets the lock flag to y and stamps the server time.
		saveMoParams(params);
		DataRow row = params.getObject("row",DataRow.class);

		DataRow moHd = row.getObject("mo_hd",DataRow.class);

		DataRow up = new DataRowImpl();
		up.setObject("old_org_code",params.getObject("org_code"));
		up.setObject("old_mo_code",params.getObject("mo_code"));
		up.setObject("is_tf_lock","y");
		up.setObject("old_is_tf_lock",moHd.getObject("is_tf_lock"));
		up.setObject("tf_lock_date", masterDaoHelper.getServerDateTime());
		masterDaoHelper.updateTable("bs_mo",up);

		// The update row is kept under bs_mo_log so that upStTfBsDocLog can write the lock flag
		// and lock date into the order log.
		row.setObject("bs_mo_log",up);

	}

	public void checkMtoolDownTf(DataRow params) {
		ckMdTfParams(params);
		DataRow row = params.getObject("row",DataRow.class);
		// 刀具领用转移-下线

		ckMdTfDsMtoolLd(params, row);
		// "end" is left in params here, so any later step that checks it also sees it.
		if(params.exists("end")){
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
		upExceHandleParams(params);
		//工单异常处理状态
		setExceHandleData(params);

		// The per-process close must run before the order-wide close, because it sets
		// bs_exce_handle_ex_flag_up, which makes the order-wide close return without doing
		// anything.
		upExceHandleWpWu(params);
		upExceHandleNotWpWu(params);

	}

	public void checkSmartTranTf(DataRow params){
		// 自定义接入方法
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesIntelligenceTranBeforeCheckForApi(params));

		ckStTfParams(params);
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

		// Both the early-exit path and the normal path call the after-check interface; only the
		// zero or empty quantity check is skipped on early exit.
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
		ckPostDownTfParams(params);
		DataRow row = params.getObject("row",DataRow.class);
		// 领用转移-下线
		checkPdTfDsPostLd(params, row);

		if(params.exists("end")){
			// "end" is removed because the same params later reach checkMtoolDownTf, which would
			// otherwise stop its own steps early.
			params.remove("end");
			return;
		}

		// 清空领用转移，将已经被领用的进行清空转移
		checkPdTfDsPostLdIsEm(params, row);

		// 领料过账
		checkPdTfNotDsPostMn(params, row);

		// 投料单件领用在线转移
		checkPostDownTfTpdt1(params, row);

		checkPostDownTfDpl(params, row);

		// 领料投料转移前校验
		checkPostDownTfPtl(params, row);
	}

	public void sdMoTfWuWps(DataRow params){
		sdMoTfWuWpsPar(params);
		DataRow row = params.getObject("row", DataRow.class);
		DataTable wps = row.getObject("wps",DataTable.class);

		// 逐个工序处理事务转移
		for (int i = 0; i < wps.size(); i++) {
			String wpCode = wps.get(i).getString("wp_code");
			// params is reused for every process, so wp_code and any flags set by an earlier
			// iteration carry into the next one.
			params.setObject("wp_code",wpCode);

			//检查事务转移
			mesPreTranCommonService.checkUpMoTf(params);
			// The trial transfer runs only when end_tips is absent or "n"; if the trial then sets
			// end_tips, the whole loop stops and the remaining processes are not transferred.
			if(params.notExists("end_tips") || "n".equals(params.getString("end_tips"))){
				//试算事务转移
				checkSmartTranTf(params);
				if(params.exists("end_tips")){
					return;
				}
			}

			//加锁解锁记录日志
			params.setObject("fns_mo_flg","y");
			saveMo(params);

			//自动转移
			upSmartTranTfCom(params);
		}

	}

	public void cfQty(DataRow params){
		cfQtyParams(params);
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
		ckMoTfCfData(params);
	}


	public void checkSmartTranTfMo(DataRow params){
		DataRow in = new DataRowImpl();
		in.setObject("model_code","bs_mo");
		in.setObject("org_code",params.getObject("org_code"));
		in.setObject("mo_code",params.getObject("mo_code"));
		// The check requires mo_stat to be 2.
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
		// If the per-process close already ran, the order-wide close is skipped.
		if(row.existsAndNotEmpty("bs_exce_handle_ex_flag_up")){
			return;
		}
		if(row.existsAndNotEmpty("stat_to_success_or_stop") && "y".equals(row.getString("stat_to_success_or_stop"))){
			DataRow t = new DataRowImpl();
			t.addAll(params, new String[]{"org_code", "mo_code"});
			String upSql = "  update bs_exce_handle set exce_hand_stat=1, exce_hand_cmp_date=:current_date,\n" +
					"  exce_hand_user=:current_by, exce_hand_method=:tf_code\n" +
					"where org_code=:org_code and doc_code=:mo_code and exce_hand_stat=0 ";
			t.setObject("current_date", masterDaoHelper.getServerDateTime());
			t.setObject("current_by", requestHelper.getUser().getUserCode());
			// The handling method is stored as the formatted message smt.msg.0894 with the
			// transfer code filled in.
			t.setObject("tf_code", messageHelper.getAsFormat("smt.msg.0894", new Object[]{params.getObject("tf_code")}));
			masterDaoHelper.update(upSql, t);
		}
	}

	/**
	 * The order is re-read after the transfer steps, so the status checks in upExceHandleWpWu use
	 * the updated cal_res_type and mo_stat.
	 */
	private void setExceHandleData(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);

		DataRow in = new DataRowImpl();
		in.setString("model_code","bs_mo");
		in.setObject("org_code",params.getObject("org_code"));
		in.setObject("mo_code",params.getObject("mo_code"));
		in.setLong("check_type",1L);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("mo_hd_exce_hand",dataRow);
	}

	/**
	 * 工序下已无进行中的作业单元时，关闭该工序未处理的异常
	 */
	private void upExceHandleWpWu(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataRow moHd = row.getObject("mo_hd_exce_hand",DataRow.class);
		// Only orders with cal_res_type 2 and mo_stat 2 or 3 have their process exceptions closed
		// here.
		if(2 != moHd.getInt("cal_res_type")){
			return;
		}
		if(2 != moHd.getInt("mo_stat") && 3 != moHd.getInt("mo_stat")){
			return;
		}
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
		DataRow t = new DataRowImpl();
		t.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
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
		// Without a transfer code there are no stored settings to compare against, so the check
		// passes.
		if(params.notExistsOrIsEmpty("tf_code")){
			return;
		}
		DataRow in = new DataRowImpl();
		in.setObject("model_code","bs_mo_tf");
		in.setObject("tf_code",params.getObject("tf_code"));
		in.setLong("check_type",1L);
		DataRow dataRow = checkHelper.checkData(in);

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
		// mo_code_t is compared only when the stored transfer has one. A missing value in params
		// then counts as a mismatch.
		boolean f2 = dataRow.existsAndNotEmpty("mo_code_t")
				&& !dataRow.getString("mo_code_t").equals(params.getString("mo_code_t"));
		if(f2){
			String msg = messageHelper.getAsFormat("mes.msg.0555",
					new Object[]{params.getString("tf_code"), messageHelper.getColumn("mo_code_t")});
			throw new BusinessException(msg);
		}
		// The binding flags are compared only when the caller supplies them. An absent flag in
		// params is accepted whatever is stored.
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
		// The order is read again after all transfer steps, so mo_stat reflects the result of this
		// transfer.
		DataRow row = params.getObject("row",DataRow.class);

		DataRow in = new DataRowImpl();
		in.setString("model_code","bs_mo");
		in.setObject("org_code",params.getObject("org_code"));
		in.setObject("mo_code",params.getObject("mo_code"));
		in.setLong("check_type",1L);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("mo_hd_temp",dataRow);

		// Only an order whose mo_stat is 4 after the transfer is checked for material end.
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
		// An order with no LPNs at all goes straight on to be marked as material ended.
		if(bsMnLpns.isNotEmpty()){
			// One LPN with lpn_mp_stat 1, 4 or 6 is enough to leave the order unmarked.
			List<DataRowImpl> stats = bsMnLpns.stream().filter(b -> b.getInt("lpn_mp_stat") == 1
					|| b.getInt("lpn_mp_stat") == 4
					|| b.getInt("lpn_mp_stat") == 6).collect(Collectors.toList());
			if(stats.size() > 0) return;
		}

		// 工单
		DataRow dataRow = null;
		// The row read in upSmartTranTfMo is reused when present; otherwise the order is fetched
		// again.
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
		row.setObject("mo_hd_lover", dataRow);

		// 标记工单资材结束
		DataRow up = new DataRowImpl();
		up.setObject("old_org_code",dataRow.getObject("org_code"));
		up.setObject("old_mo_code",dataRow.getObject("mo_code"));
		up.setObject("old_is_mtrlover",dataRow.getObject("is_mtrlover"));
		up.setObject("is_mtrlover","y");
		masterDaoHelper.updateTable("bs_mo",up);

		// The update row is held until upStTfBsDocLog writes is_mtrlover into the log and removes
		// it.
		row.setObject("is_mtrlover_temp",up);
	}

	private void upStTfMoBsMnLpn(DataRow params, DataRow row) {
		String sql = "select org_code,mn_code,mtrl_code,is_main,main_code,\n" +
				"lpn_mp_stat,lpn_init_qty,bk_qty,overbk_qty from bs_mn_lpn where org_code =:org_code and mn_src_type = 2 and mn_code =:mn_code ";
		DataRow temp = new DataRowImpl();
		temp.setObject("org_code",params.getObject("org_code"));
		// The LPN's mn_code holds the order code, and only LPNs with mn_src_type 2 are read.
		temp.setObject("mn_code",params.getObject("mo_code"));
		DataTable dts = masterDaoHelper.select(sql,temp);
		row.setObject("bs_mn_lpns",dts);
	}

	private void saveMoParams(DataRow params) {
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
		DataRow bsMoHd = row.getObject("mo_hd",DataRow.class);

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
		bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
		bsLogDto.getBody().setObject("doc_src_type", 3);

		// Depending on which method ran last, bs_mo_log holds either the lock row from saveMo or
		// the unlock row from upStTfBsMoLockn.
		DataRow bsMoLog = row.getObject("bs_mo_log",DataRow.class);
		DataRow otherBsLogRow = bsLogDto.add("bs_mo");
		otherBsLogRow.setObject("is_tf_lock", bsMoLog.getObject("is_tf_lock"));
		otherBsLogRow.setObject("tf_lock_date", bsMoLog.getObject("tf_lock_date"));
		// 资材结束标记的日志
		if(row.exists("is_mtrlover_temp")){
            DataRow mtRow = row.getObject("is_mtrlover_temp",DataRow.class);
			otherBsLogRow.setObject("is_mtrlover", mtRow.getObject("is_mtrlover"));
		    // Removing the key means that a later log write on the same row does not record the
		    // material-end flag a second time.
		    row.remove("is_mtrlover_temp");
        }
		bsService.insertBsDocLog(bsLogDto);
	}

	private void upStTfBsMoLockn(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataRow moHd = row.getObject("mo_hd",DataRow.class);

		DataRow up = new DataRowImpl();
		up.setObject("old_org_code",params.getObject("org_code"));
		up.setObject("old_mo_code",params.getObject("mo_code"));
		up.setObject("old_is_tf_lock",moHd.getObject("is_tf_lock"));
		up.setObject("is_tf_lock","n");
		up.setObject("tf_lock_date",null);
		masterDaoHelper.updateTable("bs_mo",up);

		// This replaces the bs_mo_log row left by saveMo, so a later upStTfBsDocLog logs the
		// unlock (n, null date) instead of the lock.
		row.setObject("bs_mo_log",up);
	}

}
