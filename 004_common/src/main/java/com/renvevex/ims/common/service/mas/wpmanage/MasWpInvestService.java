/*
 * Validates and applies two operations on a manufacturing order's procedure: a check run before
 * the procedure is issued to a work unit, and the report that puts the procedure, and if needed
 * the order, into state 2. Each public method takes one DataRow, params. Its a-prefixed keys
 * (aorg_code, amo_code, awp_code, awu_code, amo_tpwp_id) name the order, procedure and work unit.
 * Its nested row DataRow is the scratch area where each step stores what it loaded or staged for
 * later steps. mesCheckBtWpInvest returns warnings as tips_msg, and the tips_msg_6 and tips_msg_7
 * flags let a repeated call skip a warning the user already accepted. mesWpProductionCheck loads
 * data, rejects invalid states and stages updates inside row; mesWpProduction then writes them, so
 * it must receive the same params after the check has run.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * masterDaoHelper, messageHelper, checkHelper and requestHelper are not declared in this class, so
 * they come from BaseService or its ancestors. All data between steps travels in the params
 * DataRow, so the class keeps no per-call fields.
 */
public class MasWpInvestService extends BaseService {

	/**
	 * Turns coded column values, such as wp_stat, moprewk_stat or cal_res_type numbers, into
	 * display names for error messages.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Source of the phase-level parameter mesp0103, which decides how orders queued earlier on the
	 * same work unit are handled.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	/**
	 * Supplies the object calendar rows for ckInvestMoTactics and writes the document log in
	 * mesWpProductionSetMo.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Source of the organization parameter bsp152 read by ckInvestMoTactics.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	/**
	 * 功能：检查工单下发
	 *
	 * @param params
	 * @exception BusinessException
	 **/
	public void mesCheckBtWpInvest(DataRow params) {
		// Each step reads what earlier ones stored. The parameter step fills the a-prefixed keys
		// and row, the order step stores mo_hd, the procedure step stores mo_prog_wps and
		// mo_tpwp_id, and the sequence and calendar steps read both. A BusinessException passes
		// straight out. A ClientConfirmException stops the remaining steps, so a warning from the
		// sequence step means ckInvestMoTactics has not run yet.
		try {
			mesCheckBtWpInvestParams(params);

			mesCheckBtWpInvestMo(params);//检查 bs_mo是否存在
			mesCheckBtWpInvestWp(params);//检查bs_mo_prog_wp ，mo_prog_wp中是否能唯一定位到工序
			mesCheckBtWpInvestPreWp(params);//检查 wp_code依赖物料件的前一道工序是否已经生产或者领料，如果存在多个依赖件，他的最后一道工序已经生产或者领料，也可以通过
			mesCheckBtWpInvestSeq(params);//该工步/工序下发，前面不能还有未锁定、已锁定、生产中的mo\工步组合。
			ckInvestMoTactics(params);
		}catch(ClientConfirmException e){
			// The caller sees a normal return with tips_msg set. The matching tips_msg_6 or
			// tips_msg_7 flag was already set to y, so sending the same params again skips that
			// warning and goes on to the later steps.
			params.setObject("tips_msg",e.getMessage());
		}
	}

	/**
	 * 功能：生产报工
	 *
	 * @param params
	 * @exception BusinessException
	 **/
	public void mesWpProductionCheck(DataRow params) {
		// Order matters: the parameter step defaults awu_code to - and creates row, the data step
		// loads mo_hd, wp_hd, mo_tpwps and wu_hd, and the later checks read those entries. Any
		// failed check throws BusinessException and leaves row partly filled.
		mesWpPtCheckParams(params);
		mesWpPtCheckSetData(params);
		mesWpPtCheckCalResType(params);
		ckMoprewkStat(params);
		mesWpPtCheckMoProgWp(params);
		mesWpPtCheckDsMoTpWp(params);
		mesWpPtCheckTpWpIsNgdealWpY(params);
		// mesWpPtCheckTpWpIsNgdealWpY sets end only after staging bs_mo_prog_wp_ups for a
		// procedure whose is_ngdeal_wp is not n. The flag is removed so reused params do not stop
		// early. No mo_hd_up or doc_log_up is built on this path, so mesWpProduction then updates
		// only the procedure rows.
		if (params.exists("end")){
			params.remove("end");
			return;
		}
		// From here only the is_ngdeal_wp = n path runs. ds_mo_prog_wp is loaded and
		// state-checked, the work-unit schedule is loaded and one row chosen, that row is compared
		// with the requested order and procedure, and finally the updates are staged.
		mesWpPtCheckTpWpIsNgdealWpN(params);
		mesWpPtCheckWpStat(params);
		mesWpPtCheckDsWuSched(params);
		mesWpPtCheckDsSchedRow(params);
		mesWpPtCheckDisDsSchedRow(params);
		mesWpPtCheckSetRow(params);
	}

	/**
	 * 功能：生产报工
	 *
	 * @param params
	 * @exception BusinessException
	 **/
	@MasterTransactional
	public void mesWpProduction(DataRow params) {
		// Expects params as left by mesWpProductionCheck. row must hold bs_mo_prog_wp_ups and,
		// when the order was not yet in production, mo_hd_up, mo_hd and doc_log_up. Procedure rows
		// are written before the order header.
		mesWpProductionParams(params);
		mesWpProductionSetDsMoProgWp(params);
		mesWpProductionSetMo(params);
	}
	/**
	 * Stages, without writing, an update that sets wp_stat 2 on each ds_mo_prog_wp row. Unless the
	 * order header already has mo_stat 2, it also stages the header change to mo_stat 2 and a
	 * matching document log entry.
	 */
	private void mesWpPtCheckSetRow(DataRow params) {
		DataRow row= params.getObject("row" ,DataRow.class);
		DataTable dsMoProgWp = row.getObject("ds_mo_prog_wp",DataTable.class);
		DataTable ups = new DataTable();
		row.setObject("bs_mo_prog_wp_ups",ups);
		dsMoProgWp.forEach(b->{
			// Each update pairs old_ values (the key plus the current wp_stat and tb_user) with
			// the new wp_stat, tb_user and tb_date, in the shape later passed to
			// masterDaoHelper.updateTable.
			DataRowImpl up1 = new DataRowImpl();
			ups.add(up1);
			up1.setObject("old_org_code",params.getObject("aorg_code"));
			up1.setObject("old_mo_code",params.getObject("amo_code"));
			up1.setObject("old_seq",b.getObject("seq"));
			up1.setObject("old_wp_stat",b.getObject("wp_stat"));
			up1.setObject("wp_stat",2);
			up1.setObject("old_tb_user",b.getObject("tb_user"));
			up1.setObject("tb_user",requestHelper.getUser().getUserCode());
			up1.setObject("tb_date",masterDaoHelper.getServerDateTime());
		});
		DataRow moHd = row.getObject("mo_hd",DataRow.class);
		// An order already at mo_stat 2 needs no header change. mo_hd_up and doc_log_up stay
		// absent, and mesWpProductionSetMo then returns without touching bs_mo.
		if (2==moHd.getInt("mo_stat")){//生产中
			return;
		}
		DataRow up =new DataRowImpl();
		up.setObject("old_org_code",params.getObject("aorg_code"));
		up.setObject("old_mo_code",params.getObject("amo_code"));
		up.setObject("old_mo_stat",moHd.getObject("mo_stat"));
		up.setObject("mo_stat",2);
		row.setObject("mo_hd_up",up);
		BsLogDto bsLogDto =new BsLogDto();
		bsLogDto.getBody().setObject("org_code",params.getObject("aorg_code"));
		bsLogDto.getBody().setObject("evt_code","EVT_MES00013");
		bsLogDto.getBody().setObject("doc_code",moHd.getObject("mo_code"));
		bsLogDto.getBody().setInt("doc_src_type",3);
		// The remark names the procedure and adds the work unit only when a real one was given.
		// For example, awp_code W10 and awu_code U1 give the wp_code label, colon, W10, then the
		// wu_code label, colon, U1, formatted into mes.msg.0972. With awu_code - only the
		// procedure part remains.
		String tempWpMsg=messageHelper.getColumn("wp_code")+messageHelper.get("common.colon")+params.getString("awp_code");
		if (params.existsAndNotEmpty("awu_code")&&!"-".equals(params.getString("awu_code"))) {
			tempWpMsg+=messageHelper.getColumn("wu_code")+messageHelper.get("common.colon")+params.getString("awu_code");
		}
		String remark=messageHelper.getAsFormat("mes.msg.0972",tempWpMsg);
		bsLogDto.getBody().setString("remark",remark);
		// The bs_mo entry of the log carries the same old and new header values as mo_hd_up.
		DataRow otherRow = bsLogDto.add("bs_mo");
		otherRow.addAll(up);
		row.setObject("doc_log_up",bsLogDto);
	}

	/**
	 * Checks the product calendar for the order's pt_code at the current server time, governed by
	 * organization parameter bsp152. A value of 1 disables the check. A value of 3 rejects, and 2
	 * asks for confirmation, when the earliest calendar row in the window has time_type 0 or any
	 * time_type other than 1 and 3. Any other bsp152 value passes after the lookup.
	 */
	private void ckInvestMoTactics(DataRow params){

		// A repeated call after the user accepted this warning carries tips_msg_7 = y, so the old
		// tips_msg is cleared and the check is skipped.
		if (params.existsAndNotEmpty("tips_msg_7") && "y".equals(params.getString("tips_msg_7"))){
			params.remove("tips_msg");
			return;
		}
		String orgCode = params.getString("aorg_code");
		params.getString("awu_code");
		int bsp152 = bsOrgPrmService.getInt(orgCode,"bsp152",true);
		if (bsp152==1){
			return;
		}
		DataRow row = params.getObject("row",DataRow.class);
		DataRow moHd = row.getObject("mo_hd",DataRow.class);
		DataRow calDataParam = DataRowImpl.create();
		calDataParam.setInt("obj_type",1);
		calDataParam.setString("org_code",orgCode);
		calDataParam.setString("obj_code",moHd.getString("pt_code"));
		// The query window spans three minutes from the server time; bsGetObjCalDataSet decides
		// which calendar rows fall inside it, and an empty result passes.
		calDataParam.setDate("b_ofdate",masterDaoHelper.getServerDateTime());
		calDataParam.setDate("e_ofdate",DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(),3));
		DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
		if (calDetailDataSet.isEmpty()){
			return;
		}
		// Only the row with the earliest b_ofdate decides the outcome. For example, rows starting
		// at 08:00 with time_type 1 and at 08:02 with time_type 0 select the 08:00 row, so the
		// call passes.
		List<DataRowImpl> list = calDetailDataSet.stream().sorted(Comparator.comparing(dataRow -> dataRow.getDate("b_ofdate"))).collect(Collectors.toList());
		DataRowImpl dataRow = list.get(0);
		if (bsp152==3){//工单被限制生产
			String msg ="";
			if (0 ==dataRow.getInt("time_type")){
				msg = messageHelper.get("bs.msg.3103");
				throw new BusinessException(msg);
			}else if (1!=dataRow.getInt("time_type") &&
					3!=dataRow.getInt("time_type")){
				msg = messageHelper.get("bs.msg.2506");
				throw new BusinessException(msg);
			}

		}
		if (bsp152==2){//工单进行生产提示
			String msg ="";
			if (0 ==dataRow.getInt("time_type")){
				msg = messageHelper.get("bs.msg.3104");
				// The flag is set before throwing so the resubmitted params bypass this warning at
				// the top of the method.
				params.setObject("tips_msg_7","y");
				throw new ClientConfirmException("tips_msg",msg);
			}else if (1!=dataRow.getInt("time_type") &&
					3!=dataRow.getInt("time_type")){
				msg = messageHelper.get("bs.msg.3105");
				params.setObject("tips_msg_7","y");
				throw new ClientConfirmException("tips_msg",msg);
			}
		}
	}



	/**
	 * Rejects reporting when the order's bs_mo_prog row with the highest seq has moprewk_stat 1 or
	 * 2. Earlier rows are ignored, and an order with no bs_mo_prog rows passes.
	 */
	private void ckMoprewkStat(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow moHd = row.getObject("mo_hd",DataRow.class);
		String sql = "select moprewk_stat from bs_mo_prog where org_code =:org_code and \n" +
				"mo_code =:mo_code order by seq desc ";
		DataRow temp =new DataRowImpl();
		temp.setObject("org_code",moHd.getObject("org_code"));
		temp.setObject("mo_code",moHd.getObject("mo_code"));
		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isNotEmpty()){
			DataRow dataRow = dts.get(0);
			if (1==dataRow.getInt("moprewk_stat")||2==dataRow.getInt("moprewk_stat")){
				String value = columnMapHelper.getColumnValueName("moprewk_stat",dataRow.getInt("moprewk_stat"));
				String msg = messageHelper.getAsFormat("bs.msg.3106",moHd.getString("mo_code"),value);
				throw new BusinessException(msg);
			}
		}
	}


	/**
	 * Writes the staged header update, sets tb_date and tb_user on the bs_mo_prog rows whose
	 * tf_code is null, then records the document log. Nothing happens when mo_hd_up was not
	 * staged.
	 */
	private void mesWpProductionSetMo(DataRow params){
		DataRow row= params.getObject("row" ,DataRow.class);
		if(row.notExistsOrIsEmpty("mo_hd_up")){
			return;
		}
		DataRow moHdUp = row.getObject("mo_hd_up",DataRow.class);
		masterDaoHelper.updateTable("bs_mo",moHdUp);
		String sql="update bs_mo_prog set tb_date=:tb_date,tb_user =:tb_user\n" +
				"where org_code =:org_code and mo_code =:mo_code and tf_code is null";
		DataRow temp =new DataRowImpl();
		DataRow moHd = row.getObject("mo_hd",DataRow.class);
		// Only org_code and mo_code are copied from mo_hd, to key the bs_mo_prog update.
		temp.addAll(moHd,new String[]{"org_code","mo_code"});
		temp.setObject("tb_date",masterDaoHelper.getServerDateTime());
		temp.setObject("tb_user",requestHelper.getUser().getUserCode());
		masterDaoHelper.update(sql,temp);

		BsLogDto docLogUp = row.getObject("doc_log_up",BsLogDto.class);
		bsService.insertBsDocLog(docLogUp);
	}



	/**
	 * Writes every staged procedure-state change in one updateTable call; an empty list is
	 * skipped.
	 */
	private void mesWpProductionSetDsMoProgWp(DataRow params){
		DataRow row= params.getObject("row" ,DataRow.class);
		DataTable ups = row.getObject("bs_mo_prog_wp_ups",DataTable.class);
		if (ups.isNotEmpty()){
			masterDaoHelper.updateTable("bs_mo_prog_wp",ups.getRows());
		}
	}

	/**
	 * 检查参数
	 * @param params
	 */
	private void mesWpProductionParams(DataRow params){
		// Unlike the check step, awu_code and row are required here; mesWpProductionCheck supplies
		// both, using - for a missing work unit.
		checkHelper.checkDataRow(params,new String[]{"aorg_code","amo_code","awp_code","amo_tpwp_id","row","awu_code"}, 5L);
	}


	/**
	 * Runs after ds_wu_sched_row is chosen: the order must match first, then the procedure.
	 */
	private void mesWpPtCheckDisDsSchedRow(DataRow params) {
		mesWpPtCheckEqMo(params);
		mesWpPtCheckMoTpWpWu(params);
	}

	/**
	 * 检查参数
	 *
	 * @param params
	 */
	private void mesCheckBtWpInvestParams(DataRow params) {

		// Each a-prefixed key may be left blank when its plain counterpart is given; the plain
		// value is then validated and copied, so later steps read only a-prefixed keys. Unlike
		// mesWpPtCheckParams, a missing work unit is not replaced by -.
		if (params.notExistsOrIsEmpty("aorg_code")) {
			checkHelper.checkDataRow(params, new String[]{"org_code"}, 5L);
			params.setObject("aorg_code",params.getObject("org_code"));
		}
		if (params.notExistsOrIsEmpty("amo_code")) {
			checkHelper.checkDataRow(params, new String[]{"mo_code"}, 5L);
			params.setObject("amo_code",params.getObject("mo_code"));
		}
		if (params.notExistsOrIsEmpty("awp_code")) {
			checkHelper.checkDataRow(params, new String[]{"wp_code"}, 5L);
			params.setObject("awp_code",params.getObject("wp_code"));
		}
		if (params.notExistsOrIsEmpty("awu_code")) {
			checkHelper.checkDataRow(params, new String[]{"wu_code"}, 5L);
			params.setObject("awu_code",params.getObject("wu_code"));
		}
		if (params.notExistsOrIsEmpty("row")) {
			params.setObject("row",new DataRowImpl());
		}
	}

	/**
	 * Picks the schedule row for the requested procedure. Rows are ordered by wp_pbdate, and the
	 * first with mo_tpwp_id equal to amo_tpwp_id wins; if none matches, the earliest row is taken,
	 * which then fails a later match check. For example, rows (M1, T5, 09:00) and (M2, T7, 10:00)
	 * with amo_code M2 and amo_tpwp_id T7 pick the 10:00 row. With T9 instead, the 09:00 row of M1
	 * is picked and rejected by mesWpPtCheckEqMo.
	 */
	private void mesWpPtCheckDsSchedRow(DataRow params) {

		DataRow row = params.getObject("row",DataRow.class);
		DataTable dsWuSched = row.getObject("ds_wu_sched",DataTable.class);
		List<DataRowImpl> pbdates = dsWuSched.stream().sorted(
				Comparator.comparing( j -> j.getDate("wp_pbdate"), Comparator.naturalOrder())
		).collect(Collectors.toList());
		List<DataRowImpl> list = pbdates.stream().filter(b -> params.getString("amo_tpwp_id").equals(b.getString("mo_tpwp_id"))).collect(Collectors.toList());
		DataRowImpl dataRow = null ;
		if (list.isEmpty()){
			dataRow=pbdates.get(0);
		}else {
			dataRow=list.get(0);
		}
		row.setObject("ds_wu_sched_row",dataRow);
	}

	/**
	 * Loads the scheduled procedures on the work unit, across all orders, whose wp_stat is 1 or 5
	 * and whose tf_code is null or -, ordered by planned date then creation date. With awu_code -
	 * the rows are limited to the requested order. An empty result is rejected, so the next step
	 * can rely on a first row.
	 */
	private void mesWpPtCheckDsWuSched(DataRow params) {
		DataRow temp =new DataRowImpl();
		DataRow row = params.getObject("row",DataRow.class);
		String sql="select a.mo_code,a.mo_tpwp_id,a.wu_code,a.wp_stat,b.wp_pbdate,b.created_date,d.wp_code \n" +
				"from bs_mo_prog_wp a \n" +
				"left join bs_mo_tpwp d on a.org_code = d.org_code and a.mo_code = d.mo_code and a.mo_tpwp_id = d.mo_tpwp_id \n" +
				"inner join bs_mo_sched_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
				"and a.mo_tpwp_id=b.mo_tpwp_id and a.wu_code=b.wu_code\n" +
				"inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code \n" +
				"where a.org_code=:org_code and a.wu_code=:wu_code and \n" +
				"a.wp_stat in (1,5) and (a.tf_code is null or a.tf_code='-')";
		if ("-".equals(params.getString("awu_code"))){
			temp.setObject("mo_code",params.getObject("amo_code"));
			sql+=" and a.mo_code=:mo_code ";
		}
		sql+="order by b.wp_pbdate,b.created_date ";
		temp.setObject("org_code",params.getObject("aorg_code"));
		temp.setObject("wu_code",params.getObject("awu_code"));
		DataTable dsWuSched = masterDaoHelper.select(sql, temp);
		row.setObject("ds_wu_sched",dsWuSched);
		if (dsWuSched.isEmpty()){
			String msg=messageHelper.getAsFormat("mes.msg.0968",messageHelper.getColumn("wu_code"),params.getObject("awu_code"));
			throw new BusinessException(msg);
		}
	}

	/**
	 * Only the first ds_mo_prog_wp row is inspected; a procedure already at wp_stat 2 cannot be
	 * reported again.
	 */
	private void mesWpPtCheckWpStat(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataTable dsMoProgWp = row.getObject("ds_mo_prog_wp",DataTable.class);

		DataRow dataRow = dsMoProgWp.get(0);
		if (2==dataRow.getInt("wp_stat")){
			String msgTemp=messageHelper.getColumn("wp_code")+messageHelper.get("common.colon")+params.getString("awp_code");
			if (params.existsAndNotEmpty("awu_code")&&!"-".equals(params.getString("awu_code"))) {
				msgTemp+=messageHelper.getColumn("wu_code")+messageHelper.get("common.colon")+params.getString("awu_code");
			}
			String valueName = columnMapHelper.getColumnValueName("wp_stat",dataRow.getInt("wp_stat"));
			String msg = messageHelper.getAsFormat("mes.msg.0967",
					messageHelper.getColumn("mo_code"),params.getString("amo_code"),msgTemp,valueName);
			throw new BusinessException(msg);
		}
	}

	/**
	 * Loads the order's progress rows for amo_tpwp_id that have no tf_code, narrowed to the work
	 * unit when one is given. They are stored as ds_mo_prog_wp for the state check and for
	 * mesWpPtCheckSetRow; no rows is an error.
	 */
	private void mesWpPtCheckTpWpIsNgdealWpN(DataRow params) {
		DataRow temp =new DataRowImpl();
		DataRow row = params.getObject("row",DataRow.class);
		temp.setObject("org_code",params.getObject("aorg_code"));
		temp.setObject("mo_code",params.getObject("amo_code"));
		temp.setObject("mo_tpwp_id",params.getObject("amo_tpwp_id"));
		String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat,\n" +
				"wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate,\n" +
				"wp_tedate, tb_date, tb_user,tf_date, tf_user, tf_code from bs_mo_prog_wp \n" +
				"where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and \n" +
				" tf_code is null ";
		if (params.existsAndNotEmpty("awu_code")&&!"-".equals(params.getString("awu_code"))){
			temp.setObject("wu_code",params.getObject("awu_code"));
			sql+=" and wu_code=:wu_code ";
		}
		DataTable dts = masterDaoHelper.select(sql, temp);
		row.setObject("ds_mo_prog_wp",dts);
		if (dts.isEmpty()){
			String msgTemp = messageHelper.getColumn("wp_code")+messageHelper.get("common.colon")+params.getString("awp_code");
			if (params.existsAndNotEmpty("awu_code")&&!"-".equals(params.getString("awu_code"))) {
				msgTemp+=messageHelper.getColumn("wu_code")+messageHelper.get("common.colon")+params.getString("awu_code");
			}
			String msg = messageHelper.getAsFormat("mes.msg.0966",
					messageHelper.getColumn("mo_code"),params.getString("amo_code"),msgTemp);
			throw new BusinessException(msg);
		}
	}

    /**
     * For a procedure whose is_ngdeal_wp is anything but n, loads the same progress rows as
     * mesWpPtCheckTpWpIsNgdealWpN and stages them all for wp_stat 2. It then sets end, so
     * mesWpProductionCheck stops before the schedule checks and never stages an order header
     * change.
     */
    private void mesWpPtCheckTpWpIsNgdealWpY(DataRow params) {
        DataRow row = params.getObject("row",DataRow.class);
        DataRow dsMoTpWpRow = row.getObject("ds_mo_tp_wp_row",DataRow.class);
        if ("n".equals(dsMoTpWpRow.getString("is_ngdeal_wp"))){
            return;
        }
        DataRow temp =new DataRowImpl();
        temp.setObject("org_code",params.getObject("aorg_code"));
        temp.setObject("mo_code",params.getObject("amo_code"));
        temp.setObject("mo_tpwp_id",params.getObject("amo_tpwp_id"));
        String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat,\n" +
                "wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate,\n" +
                "wp_tedate, tb_date, tb_user,tf_date, tf_user, tf_code from bs_mo_prog_wp \n" +
                "where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and \n" +
                " tf_code is null ";
        if (params.existsAndNotEmpty("awu_code")&&!"-".equals(params.getString("awu_code"))){
            temp.setObject("wu_code",params.getObject("awu_code"));
            sql+=" and wu_code=:wu_code ";
        }
        DataTable dsMoProgWp = masterDaoHelper.select(sql, temp);
        if (dsMoProgWp.isEmpty()){
            String msgTemp = messageHelper.getColumn("wp_code")+messageHelper.get("common.colon")+params.getString("awp_code");
            if (params.existsAndNotEmpty("awu_code")&&!"-".equals(params.getString("awu_code"))) {
                msgTemp+=messageHelper.getColumn("wu_code")+messageHelper.get("common.colon")+params.getString("awu_code");
            }
            String msg = messageHelper.getAsFormat("mes.msg.0966",
                    messageHelper.getColumn("mo_code"),params.getString("amo_code"),msgTemp);
            throw new BusinessException(msg);
        }
        // end is read and removed by mesWpProductionCheck right after this step returns.
        params.setString("end","y");
        DataTable ups = new DataTable();
        row.setObject("bs_mo_prog_wp_ups",ups);
        dsMoProgWp.forEach(b->{
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code",params.getObject("aorg_code"));
            up.setObject("old_mo_code",params.getObject("amo_code"));
            up.setObject("old_seq",b.getObject("seq"));
            up.setObject("old_wp_stat",b.getObject("wp_stat"));
            up.setObject("wp_stat",2);
            up.setObject("old_tb_user",b.getObject("tb_user"));
            up.setObject("tb_user",requestHelper.getUser().getUserCode());
            up.setObject("tb_date",masterDaoHelper.getServerDateTime());
        });
    }
	/**
	 * Requires the order to have a bs_mo_tpwp row whose mo_tpwp_id equals amo_tpwp_id. An order
	 * with no procedures and one without that id both give mes.msg.0965.
	 */
	private void mesWpPtCheckDsMoTpWp(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataTable moTpwps = row.getObject("mo_tpwps",DataTable.class);

		if (moTpwps.isEmpty()){
			String msg = messageHelper.getAsFormat("mes.msg.0965",messageHelper.getColumn("mo_code"),params.getString("amo_code"),
					messageHelper.getColumn("wp_code"),params.getString("awp_code"));
			throw new BusinessException(msg);
		}
		String amoTpwpId=params.getString("amo_tpwp_id");
		List<DataRowImpl> list = moTpwps.stream().filter(b -> b.existsAndNotEmpty("mo_tpwp_id") && amoTpwpId.equals(b.getString("mo_tpwp_id"))).collect(Collectors.toList());
		if (list.isEmpty()){
			String msg = messageHelper.getAsFormat("mes.msg.0965",messageHelper.getColumn("mo_code"),params.getString("amo_code"),
					messageHelper.getColumn("wp_code"),params.getString("awp_code"));
			throw new BusinessException(msg);
		}

		row.setObject("ds_Mo_Tp_Wp",list);
		row.setObject("ds_Mo_Tp_Wp_Row",list.get(0));
	}

	/**
	 * Applies only when a real work unit is given: the order's bs_mo_prog_wp rows must include one
	 * with that wu_code, whichever procedure it belongs to. An order with no progress rows at all
	 * passes.
	 */
	private void mesWpPtCheckMoProgWp(DataRow params) {
		if (params.notExistsOrIsEmpty("awu_code")||"-".equals(params.getString("awu_code"))){
			return;
		}
		String sql ="select wu_code from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code";
		DataRow temp =new DataRowImpl();
		temp.setObject("org_code",params.getObject("aorg_code"));
		temp.setObject("mo_code",params.getObject("amo_code"));
		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isEmpty()){
			return;
		}
		String awuCode = params.getString("awu_code");
		List<DataRowImpl> lists = dts.stream().filter(b -> b.existsAndNotEmpty("wu_code") && awuCode.equals(b.getString("wu_code"))).collect(Collectors.toList());
		if (lists.isEmpty()){
			// wp_code and wu_code are added to the query row only so the message can list all four
			// column names and values.
			temp.setString("wp_code",params.getString("awp_code"));
			temp.setString("wu_code",params.getString("awu_code"));
			String msg = messageHelper.getAsFormat("bs.msg.2546",
					checkHelper.getColumnNameAndValue(temp,new String[]{"org_code","mo_code","wp_code","wu_code"}));
			throw new BusinessException(msg);
		}
	}

	/**
	 * Reporting is allowed only for orders whose cal_res_type is 2; any other value is named in
	 * the message.
	 */
	private void mesWpPtCheckCalResType(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataRow moHd = row.getObject("mo_hd",DataRow.class);
		if (2!=moHd.getInt("cal_res_type")){
			String moCodeMsg=messageHelper.get("column.mo_code");
			String resType = messageHelper.get("column.cal_res_type");
			String calResTypeMessag = columnMapHelper.getColumnValueName("cal_res_type",moHd.getInt("cal_res_type"));
			String message=messageHelper.getAsFormat("common.column.stat.not.opt",moCodeMsg,moHd.getString("mo_code"),resType,calResTypeMessag);
			throw new BusinessException(message);
		}
	}

	private void mesWpPtCheckSetData(DataRow params) {
		// Loads the headers that later steps read, each through checkHelper.checkData with
		// check_type 1; the work-unit lookup is skipped when awu_code is - or blank.
		mesWpPtCheckSetDataMo(params);
		mesWpPtCheckSetDataWp(params);
		mesWpPtCheckSetDataTpWp(params);
		mesWpPtCheckSetDataWu(params);
	}

	/**
	 * 检查 bs_mo是否存在
	 * @param params
	 */
	private void mesCheckBtWpInvestMo(DataRow params){
		// Same header lookup as mesWpPtCheckSetDataMo, but this path also requires cal_res_type 2
		// and reports mes.msg.0974 otherwise.
		DataRow in =new DataRowImpl();
		in.setString("model_code","bs_mo");
		in.setString("org_code",params.getString("aorg_code"));
		in.setString("mo_code",params.getString("amo_code"));
		in.setLong("check_type",1L);
		DataRow moHd = checkHelper.checkData(in);
		params.getObject("row",DataRow.class).setObject("mo_hd",moHd);
		if (2!=moHd.getInt("cal_res_type")){
			String name=columnMapHelper.getColumnValueName("cal_res_type",moHd.getInt("cal_res_type"));
			String msg = messageHelper.getAsFormat("mes.msg.0974",moHd.getString("mo_code"),name);
			throw new BusinessException(msg);
		}
	}

	/**
	 * 检查 bs_mo_prog_wp是否存在 是否能唯一定位到工序
	 * @param params
	 */
	private void mesCheckBtWpInvestWp(DataRow params){
		// getBtWpInvestData must run first: it stores mo_prog_wps and fails if the order has no
		// progress row for the procedure.
		getBtWpInvestData(params);
		DataRow row = params.getObject("row",DataRow.class);
		DataTable moProgWps = row.getObject("mo_prog_wps",DataTable.class);
		// With no work unit the procedure is accepted in any state. With one, only its rows on
		// that unit are checked, and a unit with no rows for this procedure passes.
		if (params.notExistsOrIsEmpty("awu_code")){
			return;
		}
		String wuCode=params.getString("awu_code");
		List<DataRowImpl> list = moProgWps.stream().filter(b -> wuCode.equals(b.getString("wu_code"))).collect(Collectors.toList());
		if (list.isEmpty()){
			return;
		}
		list.forEach(b->{
			// Every row on the unit must be in wp_stat 1 or 5 and not cancelled; the first failing
			// row throws.
			if (b.getInt("wp_stat")!=1&&b.getInt("wp_stat")!=5){
				String name = columnMapHelper.getColumnValueName("wp_stat",b.getInt("wp_stat"));
				String msg = messageHelper.getAsFormat("mes.msg.1792",params.getString("amo_code"),params.getString("awp_code"),wuCode,name);
				throw new BusinessException(msg);
			}
			if ("y".equals(b.getString("is_cancel"))){//取消
				String msg = messageHelper.getAsFormat("mes.msg.0975",params.getString("awp_code"),wuCode);
				throw new BusinessException(msg);
			}
		});
	}

	/**
	 * 该工步/工序下发，前面不能还有未锁定、已锁定、生产中的mo\工步组合。
	 * @param params
	 */
	private void mesCheckBtWpInvestSeq(DataRow params){
		// A resubmission after the user confirmed this warning carries tips_msg_6 = y and skips
		// the check.
		if (params.existsAndNotEmpty("tips_msg_6")&&"y".equals(params.getString("tips_msg_6"))){
			params.remove("tips_msg");
			return;
		}
		DataRow row = params.getObject("row",DataRow.class);
		DataRow moHd = row.getObject("mo_hd",DataRow.class);
		String orgCode =moHd.getString("org_code");
		String phaseCode =moHd.getString("phase_code");
		// mesp0103 is read per organization and phase and defaults to 1, which turns the check
		// off; 2 rejects and 3 asks for confirmation.
		int mesp0103=bsPhasePrmService.getIntDef(orgCode,phaseCode,"mesp0103",1);
		if(mesp0103==1){
			return;
		}
		DataTable progWps = row.getObject("mo_prog_wps",DataTable.class);
		// The current procedure is identified by the mo_tpwp_id of the first mo_prog_wps row
		// loaded by getBtWpInvestData.
		DataRow dataRow = progWps.get(0);
		String moTpwpId = dataRow.getString("mo_tpwp_id");
		// Returns every progress row on the work unit in the organization, from any order, with
		// its planned date when a schedule row exists.
		String sql="select b.wp_pbdate,a.mo_tpwp_id,a.mo_code,a.wp_stat from bs_mo_prog_wp a\n" +
				"left join bs_mo_sched_wp b on a.org_code = b.org_code \n" +
				"and a.mo_tpwp_id = b.mo_tpwp_id and a.wu_code = b.wu_code and a.mo_code = b.mo_code  \n" +
				"where a.org_code =:org_code and a.wu_code =:wu_code ";
		DataRow temp =new DataRowImpl();
		temp.setObject("org_code",params.getObject("aorg_code"));
		temp.setObject("wu_code",params.getObject("awu_code"));
		temp.setObject("mo_code",params.getObject("amo_code"));
		DataTable dtsDate = masterDaoHelper.select(sql, temp);
		if (dtsDate.isEmpty()){
			return;
		}
		// Ends quietly when the current procedure is not on this unit or has no planned date.
		List<DataRowImpl> currWps = dtsDate.stream().filter(b->b.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
		if (currWps.isEmpty()){
			return;
		}
		DataRowImpl currWp = currWps.get(0);
		if (currWp.notExistsOrIsEmpty("wp_pbdate")){
			return;
		}
		Date wpPbdate = currWp.getDate("wp_pbdate");
		// Keeps rows planned strictly earlier than the current one, then drops rows of the same
		// order, so only other orders queued ahead count.
		List<DataRowImpl> dts = dtsDate.stream().filter(b->b.existsAndNotEmpty("wp_pbdate") && DateTimeUtils.less(b.getDate("wp_pbdate"),wpPbdate)).collect(Collectors.toList());
		if (dts.isEmpty()){
			return;
		}
		List<DataRowImpl> mos = dts.stream().filter(b -> !b.getString("mo_code").equals(params.getString("amo_code"))).collect(Collectors.toList());
		if(mos.isEmpty()){
			return ;
		}
		AtomicBoolean flag =new AtomicBoolean(false);
		// A blocking row is one in wp_stat 1 or 5; when several exist, old_mo_code holds the last
		// in query order. For example, current order M2 planned at 10:00 and M1 on the same unit
		// at 09:00 with wp_stat 1 make M1 the named order.
		mos.forEach(b->{
			if (1==b.getInt("wp_stat")||5==b.getInt("wp_stat")){
				flag.set(true);
				row.setString("old_mo_code",b.getString("mo_code"));
			}
		});
		if (flag.get()){
			String oldMoCode = row.getString("old_mo_code");
			if (mesp0103==2){//不允许生产
				String name= messageHelper.get("phase_prm_name_key.mesp0103");
				String msg=messageHelper.getAsFormat("mes.msg.0977",params.getString("awu_code"),oldMoCode,name);
				throw new BusinessException(msg);
			}else if (mesp0103==3){//生产报警
				String msg=messageHelper.getAsFormat("mes.msg.0978",params.getString("awu_code"),oldMoCode,params.getString("amo_code"));
				params.setObject("tips_msg_6","y");
				throw new ClientConfirmException("tips_msg",msg);
			}
		}
	}

	/**
	 * 检查 wp_code依赖物料件的前一道工序是否已经生产或者领料，如果存在多个依赖件，他的最后一道工序已经生产或者领料，也可以通过
	 * @param params
	 */
	private void mesCheckBtWpInvestPreWp(DataRow params){
		// Finds the procedure that governs the predecessor lookup: the requested one, or, when it
		// belongs to a par_wp_grp group, the group's first member by seq. Its predecessors come
		// from disForPreWp and are checked in mesCheckBtWpInvestPreWpOne.
		String orgCode = params.getString("aorg_code");
		String moCode = params.getString("amo_code");
		String wpCode = params.getString("awp_code");
		DataRow bsMoTpwpDataRow = new DataRowImpl();
		bsMoTpwpDataRow.setString("model_code","bs_mo_tpwp_mes");
		bsMoTpwpDataRow.setString("org_code",orgCode);
		bsMoTpwpDataRow.setString("mo_code",moCode);
		bsMoTpwpDataRow.setString("wp_code",wpCode);
		bsMoTpwpDataRow.setLong("check_type",4609L);
		// checkData with this check_type returns the bs_mo_tpwp_mes record for the order and
		// procedure. The replacement row also holds org_code, mo_code and wp_code, the keys
		// disForPreWp binds.
		bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);
		if(bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")){
			DataRow dataRow =new DataRowImpl();
			dataRow.setString("org_code",orgCode);
			dataRow.setString("mo_code",moCode);
			dataRow.setString("par_wp_grp",bsMoTpwpDataRow.getString("par_wp_grp"));
			String sql ="select org_code,mo_code,wp_code,is_rnd_wp_type  from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and par_wp_grp =:par_wp_grp order by seq";
			DataTable dataTable = masterDaoHelper.select(sql, dataRow);
			if (dataTable.isNotEmpty()){
				bsMoTpwpDataRow = dataTable.get(0);
			}
		}

		DataTable dataTable = disForPreWp(bsMoTpwpDataRow);
		if (dataTable.isEmpty()){
			return;
		}

		mesCheckBtWpInvestPreWpOne(params,dataTable.getRows());
	}

	/**
	 * Follows bs_mo_tpstru to the predecessors of wp_code that have is_clct_wp y and is_ngdeal_wp
	 * n. The wp_code of the passed row is overwritten at each recursive step.
	 */
	private DataTable disForPreWp(DataRow bsMoTpwpDataRow){
		String sql="select pretp.wp_code,pretp.is_rnd_wp_type from bs_mo_tpstru t\n" +
				" left join bs_mo_tpwp tp on tp.org_code = t.org_code and tp.mo_code = t.mo_code and tp.wp_code = t.wp_code\n" +
				" left join bs_mo_tpwp pretp on pretp.org_code = t.org_code and pretp.mo_code = t.mo_code and pretp.wp_code = t.pre_wp_code\n" +
				" where t.org_code =:org_code and t.mo_code =:mo_code and t.wp_code =:wp_code and pretp.is_clct_wp = 'y' and pretp.is_ngdeal_wp = 'n' ";
		DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
		if (dataTable.isEmpty()){
			return new DataTable();
		}

		DataRow dataRow = dataTable.get(0);
		// When the first predecessor has is_rnd_wp_type 2 the lookup repeats from it, skipping
		// such procedures. For example, A preceded by B (type 2), itself preceded by C (type 1),
		// returns C's row.
		if (2==dataRow.getInt("is_rnd_wp_type")){
			String wpCode = dataRow.getString("wp_code");
			bsMoTpwpDataRow.setString("wp_code",wpCode);
			return disForPreWp(bsMoTpwpDataRow);
		}

		return dataTable;

	}

	/**
	 * Decides whether the first predecessor has been produced. All progress rows of the order are
	 * loaded and the predecessor's own rows are filtered in Java; missing rows raise mes.msg.0042.
	 */
	private void mesCheckBtWpInvestPreWpOne(DataRow params,List<DataRowImpl> list){
		if (list.isEmpty()){
			return;
		}
		DataRow dataRow = list.get(0);
		DataRow temp=new DataRowImpl();
		temp.setObject("org_code",params.getObject("aorg_code"));
		temp.setObject("mo_code",params.getObject("amo_code"));
		temp.setObject("wp_code",dataRow.getObject("wp_code"));
		String sql="select a.wp_stat,b.par_wp_grp,b.par_wp_grp_type,b.wp_code \n" +
				" from bs_mo_prog_wp a\n" +
				"left join bs_mo_tpwp b on a.org_code = b.org_code\n" +
				"and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
				"left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" +
				"where a.org_code =:org_code and a.mo_code =:mo_code ";
		DataTable progWps = masterDaoHelper.select(sql, temp);

		if (progWps.isEmpty()){
			String msg= messageHelper.getAsFormat("mes.msg.0042",params.getString("aorg_code"),params.getString("amo_code"));
			throw new BusinessException(msg);
		}
		List<DataRowImpl> progWp= progWps.stream().filter(b -> temp.getString("wp_code").equals(b.getString("wp_code")) ).collect(Collectors.toList());

		if (progWp.isEmpty()){
			String msg= messageHelper.getAsFormat("mes.msg.0042",params.getString("aorg_code"),params.getString("amo_code"));
			throw new BusinessException(msg);
		}

		// A predecessor outside any group fails only when every one of its rows is still in
		// wp_stat 1 or 5; one row in another state is enough to pass.
		if (progWp.get(0).notExistsOrIsEmpty("par_wp_grp")){
			AtomicInteger count =new AtomicInteger();
			progWp.forEach(b->{
				if (1==b.getInt("wp_stat")||5==b.getInt("wp_stat")){
					count.addAndGet(1);
				}
			});
			if (progWp.size()==count.get()){
				String msg= messageHelper.getAsFormat("mes.msg.0976",params.getString("awp_code"),dataRow.getObject("wp_code"));
				throw new BusinessException(msg);
			}
			return;
		}

		StringBuilder wps = new StringBuilder();
		List<DataRowImpl> wpList =new ArrayList<>();
		// For a grouped predecessor, all rows of the same par_wp_grp count. listCountWp collects
		// each distinct wp_code in the group, and listCount those with at least one row outside
		// wp_stat 1 and 5.
		List<DataRowImpl> preWpGrp = progWps.stream().filter(b -> progWp.get(0).getString("par_wp_grp").equals(b.getString("par_wp_grp"))).collect(Collectors.toList());

		AtomicBoolean flag =new AtomicBoolean(false);
		List<String> listCount =new ArrayList<>();
		List<String> listCountWp =new ArrayList<>();
		// Group type 1 sets flag when any row of the group is still in wp_stat 1 or 5.
		if (1==progWp.get(0).getInt("par_wp_grp_type")){
			preWpGrp.forEach(b->{
				if (!listCountWp.contains(b.getString("wp_code"))) {
					listCountWp.add(b.getString("wp_code"));
				}
				if (5==b.getInt("wp_stat")||1==b.getInt("wp_stat")){
					flag.set(true);
					wpList.add(b);//这里肯定会有，这里就随便放一个点。后续根据flag 来判断报错还是通过。
				}else {
					if (!listCount.contains(b.getString("wp_code"))){
						listCount.add(b.getString("wp_code"));
					}
				}
			});
		}
		// Group type 2 keeps flag only while no row is outside wp_stat 1 and 5; a single such row
		// clears it for good.
		if (2==progWp.get(0).getInt("par_wp_grp_type")){
			flag.set(true);
			preWpGrp.forEach(b->{
				if (!listCountWp.contains(b.getString("wp_code"))) {
					listCountWp.add(b.getString("wp_code"));
				}
				if (5==b.getInt("wp_stat")||1==b.getInt("wp_stat")){
					wpList.add(b);
				}else {
					flag.set(false);
					if (!listCount.contains(b.getString("wp_code"))){
						listCount.add(b.getString("wp_code"));
					}
				}
			});
		}

		// When every procedure of the group has a row outside wp_stat 1 and 5, the check passes; a
		// group type other than 1 or 2 leaves both lists empty and also passes. For example,
		// members A (wp_stat 2) and B (wp_stat 1) give lists [A,B] and [A]: type 1 throws naming
		// B, and type 2 passes.
		if(listCount.size()==listCountWp.size()){
			return;
		}
		List<String> wpWeight =new ArrayList<>();
		if (flag.get()){
			// Lists at most three distinct procedures whose rows are all in wp_stat 1 or 5, each
			// followed by the comma text. The last character is then cut off before the codes go
			// into mes.msg.0976.
			for (int i=0;i<wpList.size();i++){
				if(wpWeight.size()==3){
					break;
				}
				if (!(listCount.isEmpty()||!listCount.contains(wpList.get(i).getString("wp_code")))){
					continue;
				}
				if (!wpWeight.contains(wpList.get(i).getString("wp_code"))){
					wpWeight.add(wpList.get(i).getString("wp_code"));
					wps.append(wpList.get(i).getString("wp_code")+messageHelper.get("common.comma"));
				}
			}
			String msgs = wps.substring(0,wps.length()-1);
			String msg= messageHelper.getAsFormat("mes.msg.0976",params.getString("awp_code"),msgs);
			throw new BusinessException(msg);
		}
	}
	/**
	 * Loads the procedure header as wp_hd, and the order's progress rows for awp_code joined with
	 * their bs_mo_tpwp data as mo_prog_wps; no rows raises mes.msg.0042. The first row's
	 * mo_tpwp_id is copied into params.
	 */
	private void getBtWpInvestData(DataRow params){
		DataRow in =new DataRowImpl();
		in.setString("model_code","bs_wp");
		in.setString("org_code",params.getString("aorg_code"));
		in.setString("wp_code",params.getString("awp_code"));
		in.setLong("check_type",1L);
		DataRow wpHd = checkHelper.checkData(in);
		params.getObject("row",DataRow.class).setObject("wp_hd",wpHd);
		DataRow temp =new DataRowImpl();
		temp.setObject("org_code",params.getObject("aorg_code"));
		temp.setObject("mo_code",params.getObject("amo_code"));
		temp.setObject("wp_code",params.getObject("awp_code"));
		String sql="select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, \n" +
				"a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel,\n" +
				"a.std_cy, a.wp_tbdate, a.wp_tedate,a.tb_date, a.tb_user,\n" +
				"a.tf_date, a.tf_user, a.tf_code,a.pspl_fst_rs,b.is_ngdeal_wp,b.wp_code\n" +
				"from bs_mo_prog_wp a\n" +
				"left join bs_mo_tpwp b on a.org_code = b.org_code\n" +
				"and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
				"left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" +
				"where a.org_code =:org_code and a.mo_code =:mo_code and b.wp_code =:wp_code";
		DataTable progWps = masterDaoHelper.select(sql, temp);

		if (progWps.isEmpty()){
			String msg= messageHelper.getAsFormat("mes.msg.0042",params.getString("aorg_code"),params.getString("amo_code"));
			throw new BusinessException(msg);
		}
		params.getObject("row",DataRow.class).setObject("mo_prog_wps",progWps);
		List<DataRowImpl> wps= progWps.stream().filter(b -> params.getString("awp_code").equals(b.getString("wp_code")) ).collect(Collectors.toList());
		params.setObject("mo_tpwp_id",wps.get(0).getObject("mo_tpwp_id"));
	}

	/**
	 * Requires the chosen schedule row to be for amo_tpwp_id; with awu_code - this comparison is
	 * skipped and only the order match applies.
	 */
	private void mesWpPtCheckMoTpWpWu(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataRowImpl dsWuSchedRow = row.getObject("ds_wu_sched_row",DataRowImpl.class);
		String amoTpwpId = params.getString("amo_tpwp_id");
		String awuCode = params.getString("awu_code");

		if ("-".equals(awuCode)){
			return;
		}
		if (!(dsWuSchedRow.getString("mo_tpwp_id").equals(amoTpwpId))){
			String msg = messageHelper.getAsFormat("mes.msg.0970",params.getString("amo_code"),
					params.getString("awp_code"),dsWuSchedRow.getString("wp_code"));
			throw new BusinessException(msg);
		}
	}

	/**
	 * The chosen schedule row must belong to the requested order; if an earlier row of another
	 * order was picked, reporting is refused and both orders are named.
	 */
	private void mesWpPtCheckEqMo(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataRowImpl dsWuSchedRow = row.getObject("ds_wu_sched_row",DataRowImpl.class);
		if (!dsWuSchedRow.getString("mo_code").equals(params.getString("amo_code"))){
			String msg =messageHelper.getAsFormat("mes.msg.0969",params.getString("amo_code"),dsWuSchedRow.getString("mo_code"));
			throw new BusinessException(msg);
		}
	}

	private void mesWpPtCheckSetDataWu(DataRow params) {
		if (params.notExistsOrIsEmpty("awu_code") || "-".equals(params.getString("awu_code"))){
			return;
		}
		DataRow in = new DataRowImpl();
		in.setString("model_code","bs_wu");
		in.setString("org_code",params.getString("aorg_code"));
		in.setString("wu_code",params.getString("awu_code"));
		in.setLong("check_type",1L);
		DataRow dataRow = checkHelper.checkData(in);

		params.getObject("row",DataRow.class).setObject("wu_hd",dataRow);
	}

	/**
	 * All procedures of the order are stored as mo_tpwps without filtering; mesWpPtCheckDsMoTpWp
	 * does the matching.
	 */
	private void mesWpPtCheckSetDataTpWp(DataRow params) {
		String sql = "select mo_tpwp_id,is_ngdeal_wp,seq,org_code,mo_code from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code ";
		DataRow temp =new DataRowImpl();
		temp.setObject("org_code",params.getObject("aorg_code"));
		temp.setObject("mo_code",params.getObject("amo_code"));
		DataTable dts = masterDaoHelper.select(sql, temp);
		params.getObject("row",DataRow.class).setObject("mo_tpwps",dts);
	}


	private void mesWpPtCheckSetDataWp(DataRow params) {
		DataRow in =new DataRowImpl();
		in.setString("model_code","bs_wp");
		in.setString("org_code",params.getString("aorg_code"));
		in.setString("wp_code",params.getString("awp_code"));
		in.setLong("check_type",1L);
		DataRow dataRow = checkHelper.checkData(in);
		params.getObject("row",DataRow.class).setObject("wp_hd",dataRow);
	}

	/**
	 * Stores the order header as mo_hd; mesWpPtCheckCalResType, ckMoprewkStat and
	 * mesWpPtCheckSetRow read it.
	 */
	private void mesWpPtCheckSetDataMo(DataRow params) {
		DataRow in =new DataRowImpl();
		in.setString("model_code","bs_mo");
		in.setString("org_code",params.getString("aorg_code"));
		in.setString("mo_code",params.getString("amo_code"));
		in.setLong("check_type",1L);
		DataRow dataRow = checkHelper.checkData(in);
		params.getObject("row",DataRow.class).setObject("mo_hd",dataRow);
	}

	/**
	 * 检查参数
	 * @param params
	 */

	private void mesWpPtCheckParams(DataRow params){
		// Work unit is optional here. A blank value becomes -, which later steps read as no work
		// unit, so their work-unit filters and checks are skipped.
		checkHelper.checkDataRow(params,new String[]{"aorg_code","amo_code","awp_code","amo_tpwp_id"}, 5L);
		if (params.notExistsOrIsEmpty("awu_code")){
			params.setObject("awu_code","-");
		}
		if (params.notExistsOrIsEmpty("row")){
			params.setObject("row",new DataRowImpl());
		}
	}

}
