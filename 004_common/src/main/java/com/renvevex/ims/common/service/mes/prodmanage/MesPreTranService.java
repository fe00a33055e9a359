/*
 * Builds and saves mo transfer sheets (bs_mo_tf), and produces transfer reports that give each lpn
 * loaded on a source mo a tf_m_stat of 1, 2 or 3 and, where one fits, a target position on another
 * mo. Public methods take a params DataRow. Private steps read it and a scratch DataRow named row,
 * and leave results under fixed keys such as tb_result, tb_result_db, alist, tm_mn and fm_ld, so
 * each public method's steps must keep the order shown. Inside per-row loops a helper stops a row
 * early by putting an "end" key on row, and the loop removes it before the next row. Reports take
 * the merge path when the mo has a mo_grp and the no-merge path otherwise, and the statement,
 * analysis and preview methods reuse those two builders.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.concurrent.atomic.AtomicBoolean;
import org.springframework.beans.factory.annotation.Autowired;
import com.renvevex.ims.fa.core.util.NumberUtils;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import org.apache.commons.lang3.StringUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import java.util.Comparator;
import com.renvevex.ims.bs.util.BsLogDto;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;

/**
 * Extends BaseService, whose checkHelper, messageHelper, masterDaoHelper and requestHelper are
 * used throughout. Its fields are injected services and constants only, so every intermediate
 * result lives in the DataRows passed between the methods below, never in the instance.
 */
public class MesPreTranService extends BaseService {

    /**
     * Reads organisation-level parameters. The only one read here is bsp024, which decides whether
     * an is_led candidate must match the supplier of the lpn's stock row.
     */
    @Autowired
	private BsOrgPrmService bsOrgPrmService;
    
    /**
     * Turns stored codes such as phase_type and tf_stat into display names, so error messages show
     * a readable status instead of the raw number.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Supplies document code generation (createCode), document logging (insertBsDocLog) and
     * bsGetDiffSkuValue, whose non-empty result removes a target candidate during SKU matching.
     */
    @Autowired
    private BsService bsService;

    /**
     * Reads phase-level parameters per org and phase code: bsp0001, mesp0033, mesp0035, mesp0121,
     * mesp0129 and wmsp0007 to wmsp0009 all switch rules on or off in the checks below.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Custom hooks, each called through checkHelper.checkCustomInterfaceCall: before and after the
     * transfer check, after the save, and in both report builders once tb_result exists.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

	/**
	 * These four hold the same strings that statementsSepData writes as literal keys result_1 to
	 * result_4. queryEamDatas and queryPostLdDatas add result_5 and result_6 to the same result
	 * row.
	 */
	private static final String RESULT1 = "result_1";

	private static final String RESULT2 = "result_2";
	
	private static final String RESULT3 = "result_3";
	
	private static final String RESULT4 = "result_4";

    /**
     * Validates a transfer-sheet request before saveUpMoTfs. checkUpMoTfsParams creates
     * params.row. Then exactly one of the two tf steps acts: with no tf_code it marks row with
     * bs_mo_tf_is_empty, and with one it stores the existing sheet as bs_mo_tf_hd.
     * checkUpMoTfsBsMo adds mo_hd. saveUpMoTfs reads all of these, so the same params object must
     * go to both calls.
     */
    public void checkUpMoTfs(DataRow params) {
    	//add custom rule before check
        checkHelper.checkCustomInterfaceCall(()->mesServiceIntercept.mesMoPreTranBeforeCheckForApi(params));

    	//check params
		checkUpMoTfsParams(params);
		//tf is empty
		checkUpMoTfsTfIsEmpty(params);
		//tf no empty
		checkUpMoTfsTfIsNotEmpty(params);
		//check bs mo
		checkUpMoTfsBsMo(params);
		//add custom rule after check
        checkHelper.checkCustomInterfaceCall(()->mesServiceIntercept.mesMoPreTranCheckForApi(params));

 
	}

	/**
	 * Writes the sheet prepared by checkUpMoTfs. saveUpMoTfsAdd acts only when row carries
	 * bs_mo_tf_is_empty, and saveUpMoTfsUp only when it does not, so a single call either inserts
	 * or updates bs_mo_tf, never both. The log step then records the new values, adding the old
	 * ones on update.
	 */
	@MasterTransactional
	public void saveUpMoTfs(DataRow params) {
		// Requires tf and row, so a call without the earlier check on the same params fails here
		// before anything is written.
		saveUpMoTfsParams(params);
		saveUpMoTfsAdd(params);
		saveUpMoTfsUp(params);
		saveUpMoTfsLog(params);

		//add custom later rule after save
		checkHelper.checkCustomInterfaceCall(()->mesServiceIntercept.mesMoPreTranSaveForApi(params));
	}

    /**
     * Validation for cancelMotfsUp: tf_code must be present, the mo must pass the status check,
     * and the sheet must exist with a tf_stat other than 2.
     */
    public void checkCancelMotfsUp(DataRow params) {
	   	checkCancelMotfsUpParams(params);
	   	checkCancelMotfsUpData(params);
		
	}

	/**
	 * Deletes the sheet named by tf_code and logs it. It runs no checks itself, so
	 * checkCancelMotfsUp is expected to run first.
	 */
	@MasterTransactional
	public void cancelMotfsUp(DataRow params) {
		cancelMotfsDelMoTf(params);
		cancelMotfsAddLog(params);
		
	}
	
	/**
	 * Rates other mos of the same phase as transfer targets for params.mo_code. The scratch row
	 * collects mo_hd, the candidates (ds_new_mo), the material locations of candidates and of the
	 * current mo, and the distinct material sets with their counts. analystReForDsNewMo then
	 * scores each candidate and leaves ds_tj_mo on params, sorted by mes_tj_rate. The two
	 * old-material steps must follow analystReDsOldMoLoc because they read ds_old_mo_loc.
	 */
	public void analystReMoData(DataRow params) {
		DataRow row = new DataRowImpl();
		analystReMoDataParams(params);
		// mo_hd stored here supplies org, phase and mo_grp to every later step, so this call must
		// come first.
		analystReGetMo(params,row);
		analystReDsNewMo(params,row);
		analystReDsOldMoLoc(params,row);
		analystReDsNewMoLoc(params,row);
		// old_num and old_wp_num set by these two steps are the denominators of both rates
		// computed per candidate.
		analystReDsOldMtrl(row);
		analystReDsOldWpMtrl(row);
		analystReForDsNewMo(params,row);
	}

	/**
	 * Builds the transfer report for a mo without mo_grp. It expects forg, fm and tfy; tm,
	 * wp_code, wu_code, wp_array, wu_array and fns_mo_flg are optional. The output is
	 * params.tb_result, one row per loaded lpn with tf_m_stat and the *_t target fields, plus
	 * params.tb_result_db.
	 */
	public void getTyNoMergeMoTfReport(DataRow params) {
		ngMergeMoTfParams(params);
		DataRow row = new DataRowImpl();
		// row is also put on params because helpers such as preTfGetTmSkuMtrlLoc and
		// tbResultSkuTbTmSub receive only params and fetch row from it.
		params.setObject("row", row);
		ngMergeMoData(params,row);
		// bs_mo_fm_hd and mesp_0121 stored here are read by the later steps, so the mo check must
		// come before any matching.
		ngMergeMoTfCkBsMo(params,row);
		ngMergeMoTfCkCr(params,row);
		// tb_result is loaded before the target data so that ngMergeMoTfCkTbTm can place its rows.
		ngMergeMoTfGetTbResult(params);
		ngMergeMoTfGetTbTm(params,row);
		ngMergeMoTfCkTbTm(params,row);
		// States are assigned only after matching, because a row's tf_m_stat 3 depends on
		// mn_code_t, which the matching writes.
		ngMergeMoTbResults(params,row);
		// The hook gets tb_result, or a new empty table when none was built, so it is never handed
		// null.
		DataTable tbResult = (params.existsAndNotEmpty("tb_result")) ? params.getObject("tb_result", DataTable.class) : new DataTable();
		checkHelper.checkCustomInterfaceCall(()->mesServiceIntercept.mesGetTranDataForApi(params,tbResult));
		// The source quantity checks run after the hook, so flags they set are not yet visible to
		// it.
		ngMergeMoTagSysCle(params,row);
		// Without a target mo, tb_result_db is only made to exist; with one, ngMergeMoTm fills it
		// with the target's unfilled main positions.
		if (params.notExistsOrIsEmpty("tm")) {
			setTbResultDbData(params);
		} else {
			ngMergeMoTm(params,row);
		}	
	}

	/**
	 * Builds the transfer report for a mo that belongs to a mo_grp. It expects forg, fm, ms and
	 * tfy. Candidate targets are the other mos of the group in tb_tms, ordered by pbdate. Each one
	 * in turn tries to place the rows still without mn_code_t, so an earlier-planned mo wins. Rows
	 * still at tf_m_stat 0 after the loop get a default from tfy in mergeMoTfTrTfmStat.
	 */
	public void getTyMergeMoTfReport(DataRow params) {
		mergeMoTfParams(params);
		DataRow row = new DataRowImpl();
		params.setObject("row", row);
		mergeMoData(params,row);
		mergeMoTfCkBsMo(params,row);
		mergeMoTfGetTbResult(params);
		// fm_mn and tb_bk are loaded once for the source and shared by every pass of the target
		// loop.
		mergeMoTfFmMn(params,row);
		mergeMoTfTbBk(params,row);
		mergeMoTfTbTms(params,row);
		// Adds a '-' placeholder when no group mo was found, so the loop below still runs once and
		// mergeMoTfTmsTbResult still sets quantity flags and states.
		mergeMoTfForTbTms(row);
		DataTable tbTms = row.getObject("tb_tms", DataTable.class);
		// mergeMoTfTmsTbResult runs once per target and re-evaluates every row each time; a row
		// placed during any pass is set to tf_m_stat 3 there unless the is_rc rule gives 1.
		tbTms.forEach(ttm -> {
			mergeMoTfTms(params, row, ttm);
			mergeMoTfTmsTbResult(params);
		});
		// Runs after the loop so that only rows left at 0 by every pass take the tfy default.
		mergeMoTfTrTfmStat(params,row);
		// Runs last among the state steps, so its reversion to 2 overrides the states set above.
		mergeMoCrtWpArray(params,row);
		DataTable tbResult = (params.existsAndNotEmpty("tb_result")) ? params.getObject("tb_result", DataTable.class) : new DataTable();
		checkHelper.checkCustomInterfaceCall(()->mesServiceIntercept.mesGetTranDataForApi(params,tbResult));
		mergeMoTagSysCle(params,row);

		if (params.notExistsOrIsEmpty("tm")) {
			setTbResultDbData(params);
		} else {
			mergeMoTm(params,row);
		}	
	}

    /**
     * Works from the target side. Given a mo_code, it finds the active sheets that name it as
     * mo_code_t, rebuilds the report of the first such source, and returns only its rows with
     * tf_m_stat 3. It returns an empty table when no sheet or no report rows exist.
     */
    public DataTable getTyMoFristBlTable(DataRow params) {
		getTyMoFristBtParams(params);
		DataRow row = new DataRowImpl();
		getTyMoFristBtHd(params,row);
		getTyMoFristBtToDb(params,row);
    	DataTable tbResult3 = new DataTable();
		if (params.notExistsOrIsEmpty("tb_result")) {
			return tbResult3;
		}
		DataTable tbResult = params.getObject("tb_result", DataTable.class);
		// Rows with tf_m_stat 1, 2 or any other value are dropped; the returned table holds
		// references to the same row objects as tb_result.
		tbResult.forEach(b -> {
			if (3 == b.getInt("tf_m_stat"))
				tbResult3.add(b);
		});
		return tbResult3;
	}

	/**
	 * Loads the caller's saved setting for the current menu code (plus key_ex when given) into
	 * params.result, which may be null when none is stored.
	 */
	public void queryLocalPrm(DataRow params) {
		queryLocalPrmData(params);
	}

	@MasterTransactional
	public void upLocalPrm(DataRow params) {
		upLocalPrmDel(params);
		upLocalPrmAdd(params);
	}

	/**
	 * Builds the statement view for one mo: runs the merge or no-merge report, splits tb_result by
	 * tf_m_stat into params.result.result_1 to result_3, and adds result_4 to result_6.
	 * statementsSepData creates params.result, so it must run before the eam and post-load steps
	 * that write into it.
	 */
	public void queryStatements(DataRow params) {
		queryStatementsParams(params);
		statementsQueryData(params);
		statementsSepData(params);
		queryEamDatas(params);
		queryPostLdDatas(params);
	}

	/**
	 * Same report as queryStatements, but only tb_result and tb_result_db are returned in a new
	 * DataRow, each defaulting to an empty table.
	 */
	public DataRow queryCommStatements(DataRow params) {
		DataRow result = new DataRowImpl();
		queryStatementsParams(params);
		statementsQueryData(params);
		queryCommStatementsResult(params, result);
		return result;
	}

	/**
	 * Fills params.pt_list and params.pl_list. Missing lists become empty lists, and if both then
	 * hold values nothing else is done. Otherwise an empty pt_list takes the mo's pt_code and an
	 * empty pl_list the schedule's pl_code, unless is_pl_list_null is y. Example: pt_list [P1] and
	 * pl_list absent give pt_list [P1] and pl_list [the bs_mo_sched pl_code].
	 */
	public DataRow setPtOrPlList(DataRow params) {
		setPtOrPlListParams(params);
		ckPtOrPlList(params);
		// The end marker set by ckPtOrPlList is removed before returning, so params goes back to
		// the caller without it.
		if(params.exists("end")) {
			params.remove("end");
			return params;
		}
		// Lookups happen only when at least one list was empty, which saves two queries when the
		// caller supplied both lists.
		setArGetData(params);
		setList(params);
		// temp_row holds the bs_mo and bs_mo_sched lookups for this call only; after removal a
		// later call looks them up again.
		if(params.exists("temp_row")) {
			params.remove("temp_row");
		}
		return params;
	}

	/**
	 * Empty tables are set first so both keys exist even when the report produced neither; addAll
	 * then replaces them with the report's tables when present.
	 */
	private void queryCommStatementsResult(DataRow params, DataRow result) {
		result.setObject("tb_result", new DataTable());
		result.setObject("tb_result_db", new DataTable());
		if (params.existsAndNotEmpty("tb_result_db"))
			result.addAll(params, "tb_result_db");
		if (params.existsAndNotEmpty("tb_result"))
			result.addAll(params, "tb_result");
	}

	/**
	 * mtrl_tf_type 2 or 3 also needs mo_code_t, because those types name a target mo that
	 * statementsQueryData passes on as tm.
	 */
	private void queryStatementsParams(DataRow params) {
		//check column 
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mtrl_tf_type", "tf_mo_stat" },(3));
		if ((2 == params.getInt("mtrl_tf_type") || 3 == params.getInt("mtrl_tf_type"))
				&& params.notExistsOrIsEmpty("mo_code_t")) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
					new Object[] { messageHelper.getColumn("mo_code_t") }));
		}

	}

	/**
	 * Looks up the source mo's bs_mo_sched row through checkHelper.checkData (check_type 1) and
	 * stores it as mo_sched_hd. fns_mo_flg defaults to n only when the key is missing; a present
	 * but empty value is kept, and later steps compare it with "n", so an empty value does not
	 * count as n there.
	 */
	private void mergeMoData(DataRow params, DataRow row) {
		DataRow in=new DataRowImpl();
		in.setObject("model_code", "bs_mo_sched");
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("mo_code", params.getObject("fm"));
		in.setLong("check_type", 1);
		DataRow data1 = checkHelper.checkData(in);
		row.setObject("mo_sched_hd", data1);
		//set default data 
		if(params.notExists("fns_mo_flg"))
			params.setObject("fns_mo_flg", "n");
	}

	/**
	 * Same as mergeMoData for the no-merge path: stores mo_sched_hd and defaults a missing
	 * fns_mo_flg to n.
	 */
	private void ngMergeMoData(DataRow params, DataRow row) {
		DataRow in=new DataRowImpl();
		in.setObject("model_code", "bs_mo_sched");
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("mo_code", params.getObject("fm"));
		in.setLong("check_type", 1);
		DataRow data1 = checkHelper.checkData(in);
		row.setObject("mo_sched_hd", data1);
		//set default data 
		if(params.notExists("fns_mo_flg"))
			params.setObject("fns_mo_flg", "n");
	}

	/**
	 * Takes only the first sheet found by getTyMoFristBtHd and replays its report. The merge
	 * choice uses the mo_grp of the params mo, while fm is the sheet's own mo_code.
	 */
	private void getTyMoFristBtToDb(DataRow params, DataRow row) {
		DataTable bsMoTfHd = row.getObject("bs_mo_tf_hd",DataTable.class);
		// No active sheet names this mo as target, so params is left without tb_result and the
		// caller returns an empty table.
		if (bsMoTfHd.isEmpty()) {
			return;
		}
		DataRow r1 = bsMoTfHd.get(0);
		
		//check bs_mo is exits
		DataRow in=new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1);
		DataRow dataRow = checkHelper.checkData(in);
		// temp maps the sheet columns onto the report's keys: org to forg, sheet mo_code to fm,
		// mtrl_tf_type to tfy, tf_mo_stat to ms, and mo_code_t to tm when present. wp_code and
		// wu_code from the caller narrow the rows.
		DataRow temp = new DataRowImpl();
		temp.setObject("forg", params.getObject("org_code"));
		temp.setObject("fm", r1.getObject("mo_code"));
		temp.setObject("tfy", r1.getObject("mtrl_tf_type"));
		temp.setObject("ms", r1.getObject("tf_mo_stat"));
		if (params.existsAndNotEmpty("wp_code"))
			temp.setObject("wp_code", params.getObject("wp_code"));
		if(params.existsAndNotEmpty("wu_code"))
			temp.setObject("wu_code", params.getObject("wu_code"));
		if (r1.existsAndNotEmpty("mo_code_t"))
			temp.setObject("tm", r1.getObject("mo_code_t"));
		if (dataRow.notExistsOrIsEmpty("mo_grp")) {
			getTyNoMergeMoTfReport(temp);
		} else {
			getTyMergeMoTfReport(temp);
		}
		// Only tb_result is copied back to params, and only when it is not blank.
		String[] fie = { "tb_result" };
		BsUtils.copyNotBlankValue(temp, params, fie);
	}

	/**
	 * Returns every active sheet (tf_stat 1) of mtrl_tf_type 2 or 3 whose mo_code_t is the given
	 * mo, stored on row under bs_mo_tf_hd as a DataTable; it may be empty.
	 */
	private void getTyMoFristBtHd(DataRow params, DataRow row) {
		String sql = "select mo_code,mtrl_tf_type,tf_mo_stat,tf_code,mo_code_t \n"
				+ "from bs_mo_tf \n"
				+ "where mo_code_t=:mo_code and org_code=:org_code  \n"
				+ "and tf_stat=1 and mtrl_tf_type in(2,3)";
		DataRow in =new DataRowImpl();
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		DataTable dts=masterDaoHelper.select(sql, in);
		row.setObject("bs_mo_tf_hd", dts);
		
	}

	private void getTyMoFristBtParams(DataRow params) {
		//check column 
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" },(3));
	}

	/**
	 * Makes sure tb_result_db exists without replacing one already built.
	 */
	private void setTbResultDbData(DataRow params) {
		if (params.exists("tb_result_db"))
			return;
		params.setObject("tb_result_db", new DataTable());
	}

	/**
	 * For a target mo, builds the set of occupied target positions (tm_mp), then lists in
	 * tb_result_db each main position of the target that stays empty. Positions are compared by
	 * concatenating mtrl_code with the wp, wu, dev and pos codes.
	 */
	private void mergeMoTm(DataRow params, DataRow row) {
		mergeMoTmGetTmMp(params,row);
    	DataTable tbResult = params.getObject("tb_result", DataTable.class);
    	DataTable tmMp = row.getObject("tm_mp", DataTable.class);
    	// tempRow starts as a copy of the occupied positions and grows with the positions that
    	// this report's state-3 rows will move into.
    	DataTable tempRow = new DataTable();
    	tempRow.addRows(tmMp.getRows());
    	
    	tbResult.forEach((b) -> {
    		// Only rows already placed on the target (tf_m_stat 3) add positions, using their *_t
    		// fields. Example: an lpn of M1 placed at WP1/-/D1/P2 adds the key M1WP1-D1P2 unless
    		// tm_mp already holds it.
    		if(b.getInt("tf_m_stat")!=3) return;
			String mtrlCode = b.getString("mtrl_code");
			String wpCode = b.getString("wp_code_t");
				String wuCode = b.getString("wu_code_t");
				String devCode = b.getString("dev_code_t");
				String posCode = b.getString("pos_code_t");
				String temp=mtrlCode+wpCode+wuCode+devCode+posCode;
				AtomicBoolean flag=new AtomicBoolean(true);
				// Each new key is compared with the original tm_mp rows, not with the rows already
				// appended to tempRow in this loop.
				tmMp.forEach((j)->{
					String mtrlCodej = j.getString("mtrl_code");
					String wpCodej = j.getString("wp_code");
						String wuCodej = j.getString("wu_code");
						String devCodej = j.getString("dev_code");
						String posCodej = j.getString("pos_code");
						String temp2=mtrlCodej+wpCodej+wuCodej+devCodej+posCodej;
						if(temp.equals(temp2))
							flag.set(false);
				});
				if(flag.get()) {
					DataRowImpl temp1=new DataRowImpl();
					temp1.setObject("mtrl_code", mtrlCode);
					temp1.setObject("wp_code", wpCode);
						temp1.setObject("wu_code", wuCode);
						temp1.setObject("dev_code", devCode);
						temp1.setObject("pos_code", posCode);		
						tempRow.add(temp1);
				}	
    	});
		// tm_mp is replaced by the extended table, so later readers of row see the occupied
		// positions including this report's moves.
		row.remove("tm_mp");
		row.setObject("tm_mp", tempRow);
		
		// Main rows of the target (is_main other than n) whose position key is missing from
		// tempRow are appended to tb_result_db, which is created on first use.
		mergeMoTmGetTbTm(params,row);
		DataTable tbTm = row.getObject("tb_tm", DataTable.class);
		tbTm.forEach((c) -> {
			// Rows with is_main n are never reported as empty positions.
			if("n".equals(c.getString("is_main")))
				return;
			String mtrlCode = c.getString("mtrl_code");
			String wpCode = c.getString("wp_code");
				String wuCode = c.getString("wu_code");
				String devCode = c.getString("dev_code");
				String posCode = c.getString("pos_code");
				String temp=mtrlCode+wpCode+wuCode+devCode+posCode;
				AtomicBoolean flag=new AtomicBoolean(true);
				tempRow.forEach((j)->{
						String mtrlCodej = j.getString("mtrl_code");
						String wpCodej = j.getString("wp_code");
						String wuCodej = j.getString("wu_code");
						String devCodej = j.getString("dev_code");
						String posCodej = j.getString("pos_code");
						String temp2=mtrlCodej+wpCodej+wuCodej+devCodej+posCodej;
						if(temp.equals(temp2))
							flag.set(false);
				});
				if(flag.get()) {
					DataTable tbResultDb = null;
					if (params.exists("tb_result_db")) {
						tbResultDb = params.getObject("tb_result_db", DataTable.class);
					} else {
						tbResultDb = new DataTable();
					}
					params.setObject("tb_result_db", tbResultDb);
					tbResultDb.add(c);	
				}
		});
		
	}

	/**
	 * Loads the target's material locations for mtrl_spcl 1, 4 or 5 into tb_tm. wu_code comes from
	 * the target's scheduled units that still have a progress row with wp_stat other than 4, and
	 * is '-' when none; that matches the '-' used for a missing wu_code in tb_result.
	 */
	private void mergeMoTmGetTbTm(DataRow params, DataRow row) {
		String sql = "select a.pos_type,a.sub_code,b.mtrl_spcl,a.global_id,a.pl_code,a.wp_code, \n"
					+ "case when g.wu_code is null then cast('-' as varchar(256))  else  cast(g.wu_code as varchar(256))\n" 
					+"end wu_code ,a.dev_code,a.pos_code,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku, case when \n" 
					+ "b.is_use_sku='y' then a.sku_code else  null end sku_code ,\n" 
					+ "c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n" 
					+ "from bs_mo_mtrlloc a   \n" 
					+ "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code  \n" 
					+ "inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code  \n" 
					+ "left join bs_wp d on a.org_code=d.org_code and a.wp_code=d.wp_code   \n" 
					+ "left join bs_dev e on a.org_code=e.org_code and a.dev_code=e.dev_code  \n" 
					+ "left join bs_mtrl f on a.org_code=f.org_code and a.main_code=f.mtrl_code \n" 
					+ "left join ( select distinct x1.wp_code,x2.wu_code \n" 
					+ "from bs_mo_tpwp x1 inner join bs_mo_sched_wp x2 on x1.org_code=x2.org_code and x1.mo_code=x2.mo_code \n" 
					+ "where x1.mo_code=:tm and x1.mo_tpwp_id=x2.mo_tpwp_id \n" 
					+ "and exists(select 1 from bs_mo_prog_wp x where x.org_code=x1.org_code and x.mo_code=x1.mo_code \n" 
					+ "and x1.mo_tpwp_id=x.mo_tpwp_id \n" 
					+ "and x2.wu_code=x.wu_code and x.wp_stat<>4)) g on a.wp_code=g.wp_code  \n" 
					+ "where a.org_code=:org_code  and c.mo_code=:tm  and b.mtrl_spcl in (1,4,5)   \n" 
					+ "order by a.wp_code,g.wu_code,a.main_code,a.dev_code,a.pos_code";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("tm", params.getObject("tm"));
		DataTable tbTm = masterDaoHelper.select(sql, in);
		row.setObject("tb_tm", tbTm);
	}

	/**
	 * Distinct positions already occupied on the target: lpns loaded on it (lpn_mp_stat 1 or 2) at
	 * their own position, plus lpns with lpn_mp_stat 6 that name it as mn_code_t, taken at their
	 * *_t position when the target device's model lists that pos_code.
	 */
	private void mergeMoTmGetTmMp(DataRow params, DataRow row) {
		String sql = "select  a.mtrl_code,a.mtrl_spcl,a.wp_code,a.wu_code,a.dev_code,a.pos_code \n" 
				+ "from bs_mn_lpn a\n"
				+ "where a.org_code =:org_code   and a.mn_code=:tm  and  a.lpn_mp_stat in(1,2) \n" 
				+ "group by a.mtrl_code,a.mtrl_spcl,a.wp_code,a.wu_code,a.dev_code,a.pos_code \n"
				+ "union \n"
				+ "select a.mtrl_code,a.mtrl_spcl,a.wp_code_t,a.wu_code_t,a.dev_code_t,a.pos_code_t \n" 
				+ "from bs_mn_lpn a\n"
				+ "inner join bs_dev b on a.dev_code_t=b.dev_code and a.org_code=b.org_code\n"
				+ " inner join bs_dev_md_pos c on b.dmd_code=c.dmd_code and a.pos_code=c.pos_code and b.org_code=c.org_code \n"
				+ "where a.org_code=:org_code and a.mn_code_t=:tm and  a.lpn_mp_stat =6\n" 
				+ "group by a.mtrl_code,a.mtrl_spcl,a.wp_code_t,a.wu_code_t,a.dev_code_t,a.pos_code_t ";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("tm", params.getObject("tm"));
		DataTable dts = masterDaoHelper.select(sql, in);
		row.setObject("tm_mp", dts);
	}

	/**
	 * Runs the source quantity checks only when phase parameter mesp0035 is not 2 and fns_mo_flg
	 * is n. The four loaders fill fm_mn, fm_qty, fm_ld and fm_bup on row, which
	 * ngMergeMoFmTbResult reads, so their order must stay. ngMergeMoFmMn replaces the fm_mn
	 * written earlier by mergeMoTfFmMn.
	 */
	private void mergeMoTagSysCle(DataRow params, DataRow row) {
		DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd",DataRow.class);
		String phaseCode = bsMoFmHd.getString("phase_code");
		String orgCode = bsMoFmHd.getString("org_code");
		String mesp0035="mesp0035";
		int value35 = bsPhasePrmService.getInt(orgCode, phaseCode, mesp0035, true);
		if (value35 != 2 && "n".equals(params.getString("fns_mo_flg"))) {
			ngMergeMoFmMn(params,row);
			ngMergeMoFmQty(params,row);
			ngMergeMoFmLd(params,row);
			ngMergeMoFmBup(params,row);
			ngMergeMoFmTbResult(params,row);
		}
	}

	/**
	 * Runs after mergeMoTfTrTfmStat, so every row already has its state. It can only move states 1
	 * or 3 to 2, and clears is_check_qty and check_cause on those rows so earlier quantity flags
	 * no longer apply.
	 */
	private void mergeMoCrtWpArray(DataRow params, DataRow row) {
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd",DataRow.class);
        //only when cal_res_type is 2 and a wp_array is given
        if(bsMoFmHd.getInt("cal_res_type") != 2 || params.notExists("wp_array") || params.notExistsOrIsEmpty("wp_array"))
    		return;
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        //rows in state 1 or 3 whose material has wp status data are set back to state 2
        tbResult.forEach(b -> {
        	if(b.getInt("tf_m_stat") != 1 && b.getInt("tf_m_stat") != 3)
        		return;
        	// The query runs once per qualifying row, and the row is reverted whenever it returns
        	// any row at all.
        	DataTable  dts = getMergeMoDsMtrlWpStat(params,b);
        	if(dts.isEmpty())
        		return;
        	b.setObject("tf_m_stat", 2);
        	b.setObject("is_check_qty", "n");
        	b.setObject("check_cause", "");
        });
    }

    /**
     * Per material of the mo's locations, takes the latest progress row (highest seq) per process
     * and unit among processes with is_ngdeal_wp n and is_rnd_wp_type 1. It yields 1 when such a
     * process is in wp_stat 1 to 3 and lies outside wp_array, or inside it with a unit not in
     * wp_array. org_code and mo_code are read from the tb_result row b.
     */
    private DataTable getMergeMoDsMtrlWpStat(DataRow params, DataRowImpl b) {
		//per material, the latest wp status of the mo's working procedures
        String sql="select mtrl_code,max(case when b.wp_stat in(1,2,3) and (a.wp_code not in (:wp_array) or a.wp_code in(:wp_array) \n"
        		+ "and b.wu_code not in (:wp_array)) then 1 else 0 end) wp_stat  \n"
        		+ "from (select mtrl_code,wp_code  from bs_mo_mtrlloc \n"
        		+ "where org_code=:org_code and mo_code=:mo_code group by mtrl_code,wp_code) a \n"
        		+ " inner join (\n"
        		+ " select wp_code,wp_stat,wu_code \n"
        		+ " from ( select c.wp_code,b.wu_code,b.wp_stat,row_number() over(\n"
        		+ " partition by b.mo_tpwp_id, b.wu_code order by b.mo_tpwp_id, b.wu_code,b.seq desc) rw\n"
        		+ " from bs_mo a \n"
        		+ " inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
        		+ " inner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \n"
        		+ " where a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and is_rnd_wp_type=1 \n"
        		+ " ) x where rw=1 \n"
        		+ ") b on a.wp_code=b.wp_code group by mtrl_code";
		DataRow in = new DataRowImpl();
		in.setObject("org_code", b.getObject("org_code"));
		in.setObject("mo_code", b.getObject("mo_code"));
		in.setObject("wp_array",params.getObject("wp_array"));
		return masterDaoHelper.select(sql, in);
	}

    /**
     * Gives rows still at tf_m_stat 0 a state from the transfer type: tfy 1 or 2 gives 1, tfy 3 or
     * 4 gives 2, and a material listed in tb_bk forces 1 last. Any other tfy leaves 0 unless tb_bk
     * matches. Rows set to 1 or 3 during the target loop are not touched.
     */
    private void mergeMoTfTrTfmStat(DataRow params, DataRow row) {
        final DataTable tbResult = params.getObject("tb_result", DataTable.class);
        tbResult.forEach(b -> {
            if (b.getInt("tf_m_stat") != 0) return;
            if (1 == params.getInt("tfy") || 2 == params.getInt("tfy"))
                b.setObject("tf_m_stat", 1);
            if (3 == params.getInt("tfy") || 4 == params.getInt("tfy"))
                b.setObject("tf_m_stat", 2);
            // tb_bk is loaded by mergeMoTfTbBk earlier in the same report, so the exists test only
            // guards callers that skip that step.
            if (row.exists("tb_bk")) {
                final DataTable tbBk = row.getObject("tb_bk", DataTable.class);
                if (tbBk.isNotEmpty()) {
                    final String mtrlCode = b.getString("mtrl_code");
                    List<DataRowImpl> mtrlBk = tbBk.stream().filter(k -> mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
                    if (mtrlBk.size() > 0) b.setObject("tf_m_stat", 1);
                }
            }
        });
    }

    /**
     * For each row, a negative remain_qty sets is_check_qty y with mes.msg.0225. The is_rc rule
     * then sets tf_m_stat 1; otherwise a row already placed on a target gets 3. f1 needs is_rc y.
     * mo_type 0 or 3 always qualifies, mo_type 1 when the material is not prod_code, and mo_type 2
     * when it is not prod_code and has no lpnattr_type. Example: mo_type 2, is_rc y, a material
     * other than prod_code and an empty lpnattr_type give 1.
     */
    private void mergeMoTfTmsTbResult(DataRow params) {
        final DataTable tbResult = params.getObject("tb_result", DataTable.class);
        final DataRow row = params.getObject("row", DataRow.class);
        final DataRow bsMoHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        tbResult.forEach(b -> {
            BigDecimal remainQty = b.getNumeric("remain_qty");
            if (NumberUtils.less(remainQty, BigDecimal.ZERO)) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.get("mes.msg.0225"));
            }
            final boolean f1 = "y".equals(b.getString("is_rc"));
            final boolean f2 = 0 == bsMoHd.getInt("mo_type") || 3 == bsMoHd.getInt("mo_type");
            final boolean f3 = 2 == bsMoHd.getInt("mo_type") && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code")) && b.notExistsOrIsEmpty("lpnattr_type");
            final boolean f4 = 1 == bsMoHd.getInt("mo_type") && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code"));
            if (f1 && (f2 || f3 || f4)) b.setObject("tf_m_stat", 1);
            else if (b.existsAndNotEmpty("mn_code_t")) b.setObject("tf_m_stat", 3);
            // Rows with stock left and no load record for their lpn_id under fm go on to the
            // nctl_ld check.
            if (NumberUtils.greater(remainQty, BigDecimal.ZERO) && checkMoLpnLd(params, b)) mergeMoNctlLd(params, b);
        });
    }

    /**
     * Returns true when mes_mo_mtrl_ld has no row for this lpn_id under the source mo (forg, fm),
     * and false as soon as one exists.
     */
    private boolean checkMoLpnLd(DataRow params, DataRowImpl b) {
        String sql = "select 1 from mes_mo_mtrl_ld where \norg_code =:org_code and mo_code =:mo_code and lpn_id =:lpn_id";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));
        temp.setObject("mo_code", params.getObject("fm"));
        temp.setObject("lpn_id", b.getObject("lpn_id"));
        if (masterDaoHelper.hasData(sql, temp)) return false;
        return true;
    }

    /**
     * If the source has a main location with nctl_ld y for the row's main_code (and wp_code when
     * the row has one) but no load record with the row's mn_inc, the row gets is_check_qty y and
     * mes.msg.0299. The message names the lpn when present, else the material. When no such
     * location exists, nothing is flagged.
     */
    private void mergeMoNctlLd(DataRow params, DataRowImpl b) {
        String sql = "select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \nwhere org_code =:org_code and mo_code =:mo_code and is_main ='y' and nctl_ld = 'y' and main_code =:main_code ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("main_code", b.getObject("main_code"));
        // The wp_code filter is appended to the SQL only when the row carries a wp_code, so a row
        // without one matches a location in any process.
        if (b.existsAndNotEmpty("wp_code")) {
            in.setObject("wp_code", b.getObject("wp_code"));
            sql += " and wp_code=:wp_code ";
        }
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) return;
        String val;
        String sql1 = "select 1 from mes_mo_mtrl_ld where org_code =:org_code and mo_code =:mo_code and mn_inc =:mn_inc ";
        // in is reused for the second query, so it is cleared first to drop main_code and wp_code.
        in.clear();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("mn_inc", b.getObject("mn_inc"));
        if (!masterDaoHelper.hasData(sql1, in)) {
            b.setObject("is_check_qty", "y");
            if (b.existsAndNotEmpty("lpn")) {
                val = checkHelper.getColumnNameAndValue(b, "lpn");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0299", new Object[]{val}));
            } else {
                val = checkHelper.getColumnNameAndValue(b, "mtrl_code");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0299", new Object[]{val}));
            }
        }
    }

    // 当 tb_tms 为空时补一行占位数据
    private void mergeMoTfForTbTms(DataRow row) {
        final DataTable tbTms = row.getObject("tb_tms", DataTable.class);
        // A table with one placeholder row replaces the empty result in place, and the target loop
        // in getTyMergeMoTfReport iterates this same table object.
        if (tbTms.isEmpty()) {
            DataRowImpl temp = new DataRowImpl();
            temp.setObject("mo_code", "-");
            tbTms.add(temp);
        }
    }

    /**
     * Target matching is skipped for tfy 1 and 4. For other types the current target's locations,
     * structure and SKU options are loaded into row before the rows are matched against them, so
     * these four calls must keep this order.
     */
    private void mergeMoTfTms(DataRow params, DataRow row, DataRowImpl ttm) {
        if (1 != params.getInt("tfy") && 4 != params.getInt("tfy")) {
            mergeMoTfTmsTbTm(params, row, ttm);
            mergeMoTfTmsTmMn(params, row, ttm);
            mergeMoTfGetTmMnOpts(params, row, ttm);
            mergeMoTfTmsTmTbResult(params, row);
        }
    }

    /**
     * SKU options of the current target with sku_mn_qty above 0 and a sku_code;
     * preTfGetTmSkuMtrlLoc matches candidate SKUs against them.
     */
    private void mergeMoTfGetTmMnOpts(DataRow params, DataRow row, DataRowImpl ttm) {
        String orgCode = params.getString("forg");
        String sql = "select mtrl_code,sku_code,sup_code \nfrom bs_mn_opts \nwhere org_code=:org_code and mn_code=:tm \nand sku_mn_qty>0 and sku_code is not null ";
        DataRow in = new DataRowImpl();
        in.setObject("tm", ttm.getString("mo_code"));
        in.setObject("org_code", orgCode);
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tm_mn_opts", dts);
    }

    /**
     * Matches each unplaced tb_result row to a position on the current target. A helper may set
     * end on row, and the flag is removed before skipping to the next row; left in place, the next
     * row would be skipped as well. alist is reset for each target and collects the target
     * positions already handed out.
     */
    private void mergeMoTfTmsTmTbResult(DataRow params, DataRow row) {
        final DataTable tbResult = params.getObject("tb_result", DataTable.class);
        final DataTable alist = new DataTable();
        row.setObject("alist", alist);
        tbResult.forEach(tbReSultSub -> {
            // Rows placed by an earlier target in tb_tms keep that placement, so targets earlier
            // by pbdate take precedence.
            if (tbReSultSub.existsAndNotEmpty("mn_code_t")) return;

            mergeMoTfTmsTmMnNotTbBk(tbReSultSub, row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            mergeMoTfTmsTactics(tbReSultSub, row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            mergeMoTfTmsSub(tbReSultSub, row);
            mergeMoTfTmsTmSub(tbReSultSub, params);
            // tb_tm_sub is removed so mergeMoTfTmsSub builds a fresh candidate list for the next
            // row.
            row.remove("tb_tm_sub");
        });
    }

    /**
     * Picks the target location for one row from tb_tm_sub and writes it through addAlist. For an
     * SKU material, a single SKU-compatible candidate is taken at once. Otherwise the first pass
     * wants a candidate at the same wp, wu, dev and pos that is not yet in alist, or any such
     * candidate when lpn_mp_stat is 2. The second pass takes the first candidate not yet in alist
     * and falls back to the last one. An empty tb_tm_sub leaves the row unplaced.
     */
    private void mergeMoTfTmsTmSub(DataRowImpl tbReSultSub, DataRow params) {
        final DataRow row = params.getObject("row", DataRow.class);
        String isUseSku = tbReSultSub.getString("is_use_sku");
        if ("y".equals(isUseSku)) {
            preTfGetTmSkuMtrlLoc(tbReSultSub, params);
            DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);
            if (tbTmSub.size() == 1) {
                addAlist(tbReSultSub, tbTmSub.get(0), row);
                return;
            }
        }
        // Read again because preTfGetTmSkuMtrlLoc may have replaced tb_tm_sub with its filtered
        // copy, and the passes below must see that copy.
        DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);
        for (int i = 0; i < tbTmSub.size(); i++) {
            String m1 = tbReSultSub.getString("wp_code");
            String m2 = tbReSultSub.getString("wu_code");
            String m3 = tbReSultSub.getString("dev_code");
            String m4 = tbReSultSub.getString("pos_code");

            String n0 = tbTmSub.get(i).getString("mtrl_code");
            String n1 = tbTmSub.get(i).getString("wp_code");
            String n2 = tbTmSub.get(i).getString("wu_code");
            String n3 = tbTmSub.get(i).getString("dev_code");
            String n4 = tbTmSub.get(i).getString("pos_code");
            String n5 = tbTmSub.get(i).getString("main_code");

            // The position key leaves out material and main code, so any candidate standing at the
            // row's own wp, wu, dev and pos qualifies here.
            String t1 = m1 + m2 + m3 + m4;
            String t2 = n1 + n2 + n3 + n4;
            if (t1.equals(t2)) {
                DataTable alist = row.getObject("alist", DataTable.class);
                AtomicBoolean flagAlist = new AtomicBoolean(true);
                // From here t2 is the six-part key mtrl+wp+wu+dev+pos+main, the same form used for
                // every alist entry.
                t2 = n0 + t2 + n5;
                if (alist.isNotEmpty()) {
                    for (int k = 0; k < alist.getRows().size(); k++) {
                        String k0 = alist.get(k).getString("mtrl_code");
                        String k1 = alist.get(k).getString("wp_code");
                        String k2 = alist.get(k).getString("wu_code");
                        String k3 = alist.get(k).getString("dev_code");
                        String k4 = alist.get(k).getString("pos_code");
                        String k5 = alist.get(k).getString("main_code");
                        String temp2 = k0 + k1 + k2 + k3 + k4 + k5;
                        if (t2.equals(temp2))
                            flagAlist.set(false);
                    }
                }
                final int lpnMpStat = tbReSultSub.getInt("lpn_mp_stat");
                // lpn_mp_stat 2 lets a row share a position already handed out; tb_result orders
                // rows with lpn_mp_stat 2 first within each position.
                if (flagAlist.get() || 2 == lpnMpStat) {
                    addAlist(tbReSultSub, tbTmSub.get(i), row);
                    return;
                }
            }
        }

        for (int i = 0; i < tbTmSub.size(); i++) {
            String m0 = tbTmSub.get(i).getString("mtrl_code");
            String m1 = tbTmSub.get(i).getString("wp_code");
            String m2 = tbTmSub.get(i).getString("wu_code");
            String m3 = tbTmSub.get(i).getString("dev_code");
            String m4 = tbTmSub.get(i).getString("pos_code");
            String m5 = tbTmSub.get(i).getString("main_code");
            AtomicBoolean flagAlist = new AtomicBoolean(true);
            DataTable alist = row.getObject("alist", DataTable.class);
            String tempAlist1 = m0 + m1 + m2 + m3 + m4 + m5;

            alist.forEach(k -> {
                String k01 = k.getString("mtrl_code");
                String k11 = k.getString("wp_code");
                String k21 = k.getString("wu_code");
                String k31 = k.getString("dev_code");
                String k41 = k.getString("pos_code");
                String k51 = k.getString("main_code");
                String temp21 = k01 + k11 + k21 + k31 + k41 + k51;
                if (tempAlist1.equals(temp21)) flagAlist.set(false);
            });
            // Example with candidates A and B where A is already in alist: i=0 fails and i=1 takes
            // B because it is new. If both are already in alist, B is still taken because it is
            // the last.
            if (flagAlist.get() || tbTmSub.size() - 1 == i) {
                addAlist(tbReSultSub, tbTmSub.get(i), row);
                return;
            }
        }
    }

    //获取tm任务单lpn的sku和物料(SKU列为空时，直接携带过来.)
    private DataTable preTfGetTmSkuMtrlLoc(DataRowImpl tbReSultSub, DataRow params) {
        preTfGetTmSkuMtrlLocParams(params);
        final DataRow row = params.getObject("row", DataRow.class);
        final DataTable tmMnOpts = row.getObject("tm_mn_opts", DataTable.class);
        final DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);
        int mesp0121 = row.getInt("mesp_0121");
        DataTable tbTmSubResult = new DataTable();
        tbTmSubResult.addRows(tbTmSub.getRows());
        tbTmSub.forEach(b -> {
            if (b.existsAndNotEmpty("sku_code")) {
                String tempMtrlSku = tbReSultSub.getString("mtrl_code")+ b.getString("sku_code");
                // Keys compare material plus SKU by string concatenation; an option without
                // mtrl_code adds an empty prefix, so its key is its sku_code alone.
                List<DataRowImpl> list = tmMnOpts.stream().filter(k -> tempMtrlSku.equals((k.existsAndNotEmpty("mtrl_code") ? k.getString("mtrl_code") : "") + k.getString("sku_code"))).collect(Collectors.toList());
                if (list.isEmpty()) {
                    tbTmSubResult.remove(b);
                    return;
                }
                DataTable dsTmOpts = new DataTable();
                dsTmOpts.addRows(list);
                DataRow inParams = DataRowImpl.create();
                inParams.setObject("aorg_code", tbReSultSub.getObject("org_code"));
                inParams.setObject("amtrl_code", tbReSultSub.getObject("mtrl_code"));
                inParams.setObject("ato_sku_code", b.getObject("sku_code"));
                // The source row's own sku_code goes in as the from-SKU and the candidate's as the
                // to-SKU, so any returned difference row drops the candidate.
                inParams.setObject("afm_sku_code", tbReSultSub.getObject("sku_code"));
                final DataTable dsDiffSkuValue = bsService.bsGetDiffSkuValue(inParams);
                if (dsDiffSkuValue.isNotEmpty()) {
                    tbTmSubResult.remove(b);
                    return;
                }
                if ("y".equals(b.getString("is_led"))) {
                    final int bsp024Val = bsOrgPrmService.getInt(tbReSultSub.getString("org_code"), "bsp024", true);
                    if (bsp024Val == 1) {
                        String sql = "select sup_code from bs_lpn_stock where lpn_id  =:lpn_id ";
                        DataRow temp1 = new DataRowImpl();
                        temp1.setObject("lpn_id", tbReSultSub.getObject("lpn_id"));
                        DataRow dataRow = masterDaoHelper.selectOne(sql, temp1);
                        // When the lpn has no stock row the candidate is kept; when it has one, a
                        // blank sup_code on either side is compared as an empty string.
                        if (null != dataRow) {
                            String supCode = dataRow.existsAndNotEmpty("sup_code") ? dataRow.getString("sup_code") : "";
                            List<DataRowImpl> list1 = dsTmOpts.stream().filter(k -> (k.existsAndNotEmpty("sup_code") ? k.getString("sup_code") : "").equals(supCode)).collect(Collectors.toList());
                            if (list1.isEmpty()) tbTmSubResult.remove(b);
                        }
                    }
                }
            } else {
                DataTable list = BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true);
                if (list.isNotEmpty()) {
                    tbTmSubResult.remove(b);
                    return;
                }
                // A source row without SKU accepts a SKU-less candidate whatever mesp_0121 says.
                if (tbReSultSub.notExistsOrIsEmpty("sku_code")) return;
                final boolean f1 = 2 == mesp0121;
                if (f1) return;
                tbTmSubResult.remove(b);
            }
        });
        row.setObject("tb_tm_sub", tbTmSubResult);
        return tbTmSubResult;
    }

    /**
     * Requires tm_mn_opts, tb_tm_sub and mesp_0121 on row (mode 5), which the options loader, the
     * candidate builder and the bs_mo check put there earlier in the same report.
     */
    private void preTfGetTmSkuMtrlLocParams(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        checkHelper.checkParams(row, new String[]{"tm_mn_opts", "tb_tm_sub", "mesp_0121"}, 5L);
    }

    /**
     * A second SKU filter for tb_tm_sub, driven by mesp_0121. With mesp_0121 2 the list is left
     * unchanged when neither the candidates nor the material's tm_mn_opts entries carry a
     * sku_code. Otherwise tb_tm_sub is replaced by a new table: with mesp_0121 1 and no source SKU
     * only SKU-less candidates stay, and with a source SKU only SKU candidates are tested. A
     * tested candidate is dropped on a bsGetDiffSkuValue difference or, for is_led with bsp024 1,
     * when the stock row, mn_opts_tm or a matching sku, material and supplier option is missing.
     */
    private void mergeMoTfTmsTmSubDel(DataRowImpl tbReSultSub, DataRow params) {
        final DataRow row = params.getObject("row", DataRow.class);
        final DataTable tmMnOpts = row.getObject("tm_mn_opts", DataTable.class);
        DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);
        int mesp0121 = row.getInt("mesp_0121");
        final boolean f1 = 2 == mesp0121;
        if (f1) {
            // f2 is true when tb_tm_sub is empty or none of its rows has a sku_code; f3 is true
            // when tm_mn_opts is empty, lists nothing for the material, or none of the material's
            // entries has a sku_code.
            final boolean f2 =
                    tbTmSub.isNotEmpty() ?
                            tbTmSub.stream().filter(b -> b.notExistsOrIsEmpty("sku_code")).collect(Collectors.toList())
                                    .size() != tbTmSub.size() ?
                                    false :
                                    true :
                            true;

            final boolean f3 =
                    tmMnOpts.isNotEmpty() ?
                            BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true).isNotEmpty() ?
                                    BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true)
                                            .stream().filter(b -> b.notExistsOrIsEmpty("sku_code")).collect(Collectors.toList())
                                            .size() != BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true).size() ?
                                            false :
                                            true :
                                    true :
                            true;

            if (f1 && f2 && f3) return;
        }
        // Setting the new empty table first means every early return below leaves tb_tm_sub
        // holding only what was added to temp so far.
        final DataTable temp = new DataTable();
        row.setObject("tb_tm_sub", temp);
        final boolean d1 = 1 == mesp0121;
        if (d1) {
            if (tbReSultSub.notExistsOrIsEmpty("sku_code")) {
                tbTmSub.forEach(b -> {
                    if (b.notExistsOrIsEmpty("sku_code")) temp.add(b);
                });
                return;
            }
            // 提取带有sku的值
            final DataTable tbTmsubTemps = new DataTable();
            // Every candidate is added and the SKU-less ones removed again, leaving only
            // candidates that carry a sku_code.
            tbTmSub.forEach(b -> {
                tbTmsubTemps.add(b);
                if (b.notExistsOrIsEmpty("sku_code")) tbTmsubTemps.remove(b);
            });
            // If no candidate has a SKU, tb_tm_sub stays the empty table set above.
            if (tbTmsubTemps.isEmpty()) return;
            tbTmSub = tbTmsubTemps;
        }
        final String skuCode = tbReSultSub.getString("sku_code");
        // Loads mn_opts_tm once for the target before the loop, for the supplier comparison below.
        queryMnOptsTm(params);
        tbTmSub.forEach(b -> {
            DataRow inParams = DataRowImpl.create();
            inParams.setObject("aorg_code", tbReSultSub.getObject("org_code"));
            inParams.setObject("amtrl_code", tbReSultSub.getObject("mtrl_code"));
            inParams.setObject("ato_sku_code", b.getObject("sku_code"));
            inParams.setObject("afm_sku_code", skuCode);
            // Each candidate is added first and removed again by any failing test, so only
            // candidates that pass every test remain.
            temp.add(b);
            DataTable dataTable = bsService.bsGetDiffSkuValue(inParams);
            if (dataTable.isNotEmpty()) {
                temp.remove(b);
                return;
            }
            if ("y".equals(b.getString("is_led"))) {
                int bsp024Val = bsOrgPrmService.getInt(tbReSultSub.getString("org_code"), "bsp024", true);
                if (bsp024Val == 1) {
                    String sql = "select sup_code from bs_lpn_stock where lpn_id  =:lpn_id ";
                    DataRow temp1 = new DataRowImpl();
                    temp1.setObject("lpn_id", tbReSultSub.getObject("lpn_id"));
                    DataRow dataRow = masterDaoHelper.selectOne(sql, temp1);
                    if (null == dataRow) {
                        temp.remove(b);
                        return;
                    }
                    final String supCode = dataRow.getString("sup_code");
                    final String mtrlCode = tbReSultSub.getString("mtrl_code");
                    if (row.notExistsOrIsEmpty("mn_opts_tm")) {
                        temp.remove(b);
                        return;
                    }
                    final DataTable mnOptsTm = row.getObject("mn_opts_tm", DataTable.class);
                    if (mnOptsTm.isEmpty()) {
                        temp.remove(b);
                        return;
                    }
                    final List<DataRowImpl> sups =
                            mnOptsTm.stream().filter(k -> skuCode.equals(k.getString("sku_code")) && mtrlCode.equals(k.getString("mtrl_code")) && supCode.equals(k.getString("sup_code"))).collect(Collectors.toList());
                    if (sups.isEmpty()) temp.remove(b);
                }
            }
        });
    }

    /**
     * Caches all bs_mn_opts rows of params.tm on row as mn_opts_tm. A non-empty cached table is
     * reused; an empty or missing one is queried again.
     */
    private void queryMnOptsTm(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        if (row.existsAndNotEmpty("mn_opts_tm")) {
            return;
        }
        String sql = "select org_code, mn_code, seq, sub_seq, mtrl_code, lotno, sku_code,\n" +
                "  sku_grp_code, sup_code, sku_mn_qty, audit_uncmp_qty, audit_cmp_qty \n  from bs_mn_opts where org_code =:org_code and mn_code =:mn_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));
        temp.setObject("mn_code", params.getObject("tm"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("mn_opts_tm", dts);
    }

    /**
     * 合并时，参数检查
     */
    private void mergeMoTfParams(DataRow params) {
        // Unlike ngMergeMoTfParams, ms is required here as well (check mode 3).
        checkHelper
                .checkParams(params, new String[]{"forg", "fm", "ms", "tfy"}, 3L);
    }

    /**
     * 合并基础检查mo
     */
    private void mergeMoTfCkBsMo(DataRow params, DataRow row) {
        // Looks up the source mo, rejects it when is_prochk is n, then requires its phase to have
        // phase_type 1. It stores bs_mo_fm_hd, bs_phase_fm_hd, bs_mo_tm_hd (only when tm is given)
        // and mesp_0121 on row, and later steps read all of them.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getString("forg"));
        in.setObject("mo_code", params.getString("fm"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        // is_prochk为n时不允许继续
        if ("n".equals(dataRow.getString("is_prochk"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0220",
                    messageHelper.getColumn("mo_code"), params.getString("fm"));
            throw new BusinessException(msg);
        }
        /* 阶段检查 */
        in.clear();
        in.setObject("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("phase_code", dataRow.getObject("phase_code"));
        in.setLong("check_type", 9L);
        DataRow phaseRow = checkHelper.checkData(in);

        //阶段类型不为1时，抛异常
        if (1 != phaseRow.getInt("phase_type")) {
            // The phase_type code is turned into its display name for the message.
            String value = columnMapHelper.getColumnValueName("phase_type", phaseRow.getInt("phase_type"));
            String msg = messageHelper.getAsFormat("mes.msg.0221", params
                    .getString("fm"), dataRow.getString("phase_code"), value);
            throw new BusinessException(msg);
        }

        if (params.existsAndNotEmpty("tm")) {
            in.clear();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("forg"));
            in.setObject("mo_code", params.getObject("tm"));
            in.setLong("check_type", 1L);
            DataRow dataRow2 = checkHelper.checkData(in);
            row.setObject("bs_mo_tm_hd", dataRow2);
        }
        row.setObject("bs_mo_fm_hd", dataRow);
        row.setObject("bs_phase_fm_hd", phaseRow);
        // mesp_0121 is read once here and kept on row for the SKU filters.
        int mesp_0121 = bsPhasePrmService.getInt(params.getString("forg"), dataRow.getString("phase_code"), "mesp0121", true);
        row
                .setObject("mesp_0121", mesp_0121);
    }

    /**
     * 子组件生产工单检查
     */
    private void mergeMoTfTmsTmMnNotTbBk(DataRowImpl tbReSultSub, DataRow row) {
        // Sets end when the row's material is missing from the target structure tm_mn, or is
        // present but listed in tb_bk. Example: material A in tm_mn and not in tb_bk passes; A
        // absent from tm_mn ends the row.
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tmMn = row.getObject("tm_mn", DataTable.class);
        DataTable tbBk = row.getObject("tb_bk", DataTable.class);
        AtomicBoolean t1 = new AtomicBoolean(true);
        AtomicBoolean t2 = new AtomicBoolean(false);
        // 第一种情况，tm_mn中没有该物料，不允许合并
        tmMn.forEach(j -> {
            if (j.get("mtrl_code").equals(mtrlCode)) {
                t1.set(false);
            }
        });
        // 第二种情况，属于不被合并的物料，不允许合并
        if (!t1.get()) {
            tbBk.forEach(j -> {
                if (j.get("mtrl_code").equals(mtrlCode)) {
                    t2.set(true);
                }
            });
        }
        if (t1.get() || t2.get()) {
            row.setObject("end", "y");
        }
    }

    /**
     * 收集与tm_mn中物料和主料相同的子组件
     */
    private void mergeMoTfTmsSub(DataRowImpl tbReSultSub, DataRow row) {
        // Collects target locations of the row's material whose material and main_code pair also
        // appears in tm_mn. Example: the row's material is A, tb_tm has A under main M1 and under
        // M2, and tm_mn lists only (A, M1), so only the M1 location becomes a candidate. Nothing
        // is collected when tm_mn is empty.
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tbTm = row.getObject("tb_tm", DataTable.class);
        DataTable tmMn = row.getObject("tm_mn", DataTable.class);
        DataTable temp = new DataTable();
        if (row.notExists("tb_tm_sub")) {
            row.setObject("tb_tm_sub", temp);
        }
        tbTm.forEach(b -> {
            if (mtrlCode.equals(b.getString("mtrl_code"))) {
                String mainCode1 = b.getString("main_code");
                String temp1 = mtrlCode + mainCode1;
                if (tmMn.isNotEmpty()) {
                    // The single-entry map acts as a plain string comparison of the pair key; the
                    // return after the check only leaves this lambda, so the next tb_tm row is
                    // still examined.
                    Map<String, Boolean> m = new HashMap<>();
                    m.put(temp1, Boolean.TRUE);
                    boolean f = false;
                    for (DataRowImpl k : tmMn.getRows()) {
                        String temp2 = k.getString("mtrl_code") + k.getString("main_code");
                        if (m.containsKey(temp2)) {
                            f = true;
                            break;
                        }
                    }
                    if (f) {
                        row.getObject("tb_tm_sub", DataTable.class).add(b);
                    }
                    return;
                }
            }
        });
    }

    /**
     * 子组件生产工单检查
     */
    private void mergeMoTfTmsTactics(DataRowImpl tbReSultSub, DataRow row) {
        // Blocks merging of the row's material in two cases, checked first against tm_mn and then
        // against fm_mn: phase parameter bsp0001 is 0 and some main_code used by the material has
        // two or more materials in that structure, or any structure row of the material has
        // not_merge y. Example: tm_mn holds (A, M1) and (B, M1); for A, M1 has two materials, so
        // with bsp0001 0 the row ends.
        DataRow bsPhaseFmHd = row.getObject("bs_phase_fm_hd", DataRow.class);
        DataTable tmMn = row.getObject("tm_mn", DataTable.class);
        DataTable fmMn = row.getObject("fm_mn", DataTable.class);
        String orgCode = bsPhaseFmHd.getString("org_code");
        String phaseCode = bsPhaseFmHd.getString("phase_code");
        // bsp0001 is read with the org and phase of bs_phase_fm_hd, stored by mergeMoTfCkBsMo.
        int bsp001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);

        AtomicInteger countTm = new AtomicInteger(0);
        AtomicInteger countFm = new AtomicInteger(0);
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        if (tmMn.isNotEmpty()) {
            List<DataRowImpl> tmMtrls =
                    tmMn.stream().filter(b -> mtrlCode.equals(b.getString("mtrl_code")))
                            .collect(Collectors.toList());
            if (!tmMtrls.isEmpty()) {
                for (DataRowImpl d : tmMtrls) {
                    String mainCode = d.getString("main_code");
                    List<DataRowImpl> tmMains =
                            tmMn.stream().filter(b -> mainCode.equals(b.getString("main_code")))
                                    .collect(Collectors.toList());
                    // 说明至少有2个以上
                    if (tmMains.size() >= 2) {
                        // break stops at the first qualifying main, so countTm is that main's
                        // size; only whether it reaches 2 matters.
                        countTm.set(tmMains.size());
                        break;
                    }
                }
            }
            // bsp0001为0且同一主料下物料数不少于2时，不允许合并
            boolean flags = 0 == bsp001 && countTm.get() >= 2;
            if (flags) {
                row.setObject("end", "y");
                return;
            }
            // 物料标记为not_merge时，不允许合并
            List<DataRowImpl> list1 = tmMn.stream()
                    .filter(b -> (mtrlCode.equals(b.getString("mtrl_code"))
                            && "y".equals(b.getString("not_merge")))).collect(Collectors.toList());
            if (!list1.isEmpty()) {
                row.setObject("end", "y");
                return;
            }
        }
        // The source structure is checked only when the target found no block, since every block
        // returns at once.
        if (fmMn.isNotEmpty()) {
            List<DataRowImpl> fmMtrls =
                    fmMn.stream().filter(b -> mtrlCode.equals(b.getString("mtrl_code")))
                            .collect(Collectors.toList());
            if (!fmMtrls.isEmpty()) {
                for (DataRowImpl d : fmMtrls) {
                    String mainCode = d.getString("main_code");
                    //挑选同主料代码的物料
                    List<DataRowImpl> fmMains =
                            fmMn.stream().filter(b -> mainCode.equals(b.getString("main_code")))
                                    .collect(Collectors.toList());
                    // 说明至少有2个以上
                    if (fmMains.size() >= 2) {
                        countFm.set(fmMains.size());
                        break;
                    }
                }
            }
            //bsp0001为0且同一主料下物料数不少于2时，不允许合并
            boolean flags = 0 == bsp001 && countFm.get() >= 2;
            if (flags) {
                row.setObject("end", "y");
                return;
            }
            //物料标记为not_merge时，不允许合并
            List<DataRowImpl> list2 = fmMn.stream()
                    .filter(b -> (mtrlCode.equals(b.getString("mtrl_code"))
                            && "y".equals(b.getString("not_merge")))).collect(Collectors.toList());
            if (!list2.isEmpty()) {
                row.setObject("end", "y");
                return;
            }
        }
    }

    /**
     * 获取目标工单的结构信息
     */
    private void mergeMoTfTmsTmMn(DataRow params, DataRow row, DataRowImpl ttm) {
        // Loads the target's structure rows into tm_mn, keeping only quantity above zero: tn_qty
        // when bsp0001 is 0, else tn_qty_s. not_merge is the maximum over the main_code partition,
        // so one material marked y marks every material under that main. Example: M1 with A (n)
        // and B (y) gives y for both.
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        int p13 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);

        String sql =
                "select a.mtrl_code,a.main_code,a.not_merge\n"
                        + "from (select  a.mtrl_code,a.main_code,max(a.not_merge)\n"
                        + "over(partition by a.main_code) not_merge,a.tn_qty,a.tn_qty_s\n"
                        + "from bs_mn_mtrl a where a.org_code=:org_code and a.mn_code=:ttm ) a\n"
                        + "where case when :p13=0 then a.tn_qty  else a.tn_qty_s end>0\n"
                        + "group by a.mtrl_code,a.main_code,a.not_merge ";

        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("ttm", ttm.getObject("mo_code"));
        in.setObject("p13", p13);

        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tm_mn", dts);
    }

    /**
     * 获取目标工单的子组件信息
     */
    private void mergeMoTfTmsTbTm(DataRow params, DataRow row,
                                 DataRow ttm) {
        // Same location query as mergeMoTmGetTbTm, bound to the current target from tb_tms instead
        // of params.tm.
        String sql =
                "select a.pos_type,a.sub_code,b.mtrl_spcl,a.global_id,"
                        + "a.pl_code,a.wp_code, \n"
                        + "case when g.wu_code is null then cast('-' as varchar(256))  "
                        + "else  cast(g.wu_code as varchar(256))\n"
                        + "end wu_code ,"
                        + "a.dev_code,a.pos_code,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku, "
                        + "case when \n"
                        + "b.is_use_sku='y' then a.sku_code else  null end sku_code ,\n"
                        + "c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n"
                        + "from bs_mo_mtrlloc a   \n"
                        + "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code  \n"
                        + "inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code  \n"
                        + "left join bs_wp d on a.org_code=d.org_code and a.wp_code=d.wp_code   \n"
                        + "left join bs_dev e on a.org_code=e.org_code and a.dev_code=e.dev_code  \n"
                        + "left join bs_mtrl f on a.org_code=f.org_code and a.main_code=f.mtrl_code \n"
                        + "left join ( select distinct x1.wp_code,x2.wu_code \n"
                        + "from bs_mo_tpwp x1 inner join bs_mo_sched_wp x2 "
                        + "on x1.org_code=x2.org_code and x1.mo_code=x2.mo_code \n"
                        + "where x1.mo_code=:tm and x1.mo_tpwp_id=x2.mo_tpwp_id \n"
                        + "and exists(select 1 from bs_mo_prog_wp x where x.org_code=x1.org_code "
                        + "and x.mo_code=x1.mo_code \n"
                        + "and x1.mo_tpwp_id=x.mo_tpwp_id \n"
                        + "and x2.wu_code=x.wu_code and x.wp_stat<>4)) g on a.wp_code=g.wp_code  \n"
                        + "where a.org_code=:org_code  and c.mo_code=:tm  and b.mtrl_spcl in (1,4,5)   \n"
                        + "order by a.wp_code,g.wu_code,a.main_code,a.dev_code,a.pos_code";

        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("tm", ttm.getObject("mo_code"));

        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tb_tm", dts);
    }

    /**
     * 获取同组的其他工单编码，按计划时间排序
     */
    private void mergeMoTfTbTms(DataRow params, DataRow row) {
        // Other mos of the source's mo_grp with mo_stat 1, 2, 3 or 5, ordered by pbdate, and the
        // source itself excluded.
        String sql = "select a.mo_code  \n" + "from bs_mo a  \n"
                + "inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code  \n"
                + "where \n";

        DataRow in = new DataRowImpl();
        // The condition 1 = 0 makes the query return nothing when no tm was given, so without a
        // target no group mo is tried and only the placeholder pass runs.
        if (params.notExistsOrIsEmpty("tm")) {
            sql += " 1 = 0 ";
        } else {
            sql += " 1 = 1 ";
        }
        sql += " and a.org_code=:org_code and a.mo_stat in (1,2,3,5)  \n"
                + " and a.mo_grp=:mo_grp  and a.mo_code<>:fm  order by b.pbdate";

        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);

        in.setObject("mo_grp", bsMoFmHd.getObject("mo_grp"));
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tb_tms", dts);
    }

    /**
     * 获取不允许合并的物料
     */
    private void mergeMoTfTbBk(DataRow params, DataRow row) {
        // Materials whose nthd_type text contains 3. They are never placed on a target, and among
        // rows with no other state they are set to tf_m_stat 1.
        String sql =
                "select mtrl_code from mes_nthd_mtrl where org_code=:org_code and nthd_type  "
                        + "like '%3%'";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));

        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("tb_bk", dts);
    }

    /**
     * 获取fm工单的结构信息
     */
    private void mergeMoTfFmMn(DataRow params, DataRow row) {
        // Source structure into fm_mn, with the same quantity filter and not_merge spreading as
        // mergeMoTfTmsTmMn; mergeMoTfTmsTactics reads it.
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        int p13 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);

        String sql =
                "select a.mtrl_code,a.main_code,a.not_merge \n"
                        + "from (select  a.mtrl_code,a.main_code,max(a.not_merge) \n"
                        + "over(partition by a.main_code) not_merge,a.tn_qty,a.tn_qty_s \n"
                        + "from bs_mn_mtrl a where a.org_code=:org_code and a.mn_code=:fm ) a \n"
                        + "where case when :p13=0 then a.tn_qty  else a.tn_qty_s end>0 \n"
                        + "group by a.mtrl_code,a.main_code,a.not_merge ";

        DataRow in = new DataRowImpl();
        in.setObject("fm", params.getObject("fm"));
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("p13", p13);

        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("fm_mn", dts);
    }

    /**
     * 合并时获取合并的信息，过滤
     */
    private void mergeMoTfGetTbResult(DataRow params) {
        // Loads the source's lpn rows with lpn_mp_stat 1 or 2 and mtrl_spcl 1, 4 or 5 as
        // tb_result, each starting at tf_m_stat 0. remain_qty comes from the active load record
        // (ld_stat 1) for state-2 rows and from the lpn row otherwise. A null wu_code becomes '-'
        // so it compares equal to the '-' used in target locations.
        String sql = "select a.pl_code,f.feeder_code,c.munit,a.mn_out_way,c.mtrl_name,\n"
                + "c.mtrl_desc,a.global_id,a.org_code,\n"
                + "a.mtrl_code,a.lpn_id,a.lpn,a.lpn_mp_stat,a.wp_code,a.sub_code,\n"
                + "case when a.wu_code is null then cast('-' as varchar(256)) else "
                + "cast(a.wu_code as varchar(256)) end wu_code ,\n"
                + "a.dev_code,a.pos_code,a.is_main,a.main_code,c.is_use_sku, \n"
                + "case when c.is_use_sku='y' then b.sku_code else null end sku_code, \n"
                + " 0 tf_m_stat,"
                + "c.mtrl_lev,"
                + "c.mtrl_spcl,"
                + "a.is_rc,"
                + "a.tf_code,  \n"
                + " case when a.lpn_mp_stat=2 then f.remain_qty else a.remain_qty end remain_qty,\n"
                + " a.mn_inc,f.ld_inc,f.used_qty,f.loss_qty,a.check_cause,att.lpnattr_type ";

        sql += "from bs_mn_lpn a \n"
                + "inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and a.org_code=b.org_code \n"
                + "left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code=c.org_code  \n"
                + "left join mes_mo_mtrl_ld f on a.mn_inc=f.mn_inc and a.org_code=f.org_code and "
                + "f.ld_stat=1\n"
                + " left join bs_lpn_attr att on att.lpn_id = a.lpn_id and "
                + "att.lpnattr_type = 1 \n"
                // lpn_mp_stat = 1或2
                + "where a.mn_code=:fm  and a.lpn_mp_stat in(1,2)"
                + " and a.mtrl_spcl in (1,4,5)"
                + " and a.org_code=:org_code ";

        DataRow in = new DataRowImpl();

        // The wp_array filter is added whenever the key exists; the wu_array, wp_code and wu_code
        // filters only when their values are non-empty.
        if (params.exists("wp_array")) {
            sql += " and a.wp_code in (:wp_array) ";
            in.setObject("wp_array", params.getObject("wp_array"));
        }
        if (params.existsAndNotEmpty("wu_array")) {
            sql += " and a.wu_code in(:wu_array) ";
            in.setObject("wu_array", params.getObject("wu_array"));
        }
        if (params.existsAndNotEmpty("wp_code")) {
            sql += " and a.wp_code = :wp_code ";
            in.setObject("wp_code", params.getObject("wp_code"));
        }
        if (params.existsAndNotEmpty("wu_code")) {
            sql += " and a.wu_code =:wu_code ";
            in.setObject("wu_code", params.getObject("wu_code"));
        }

        // 添加排序规则
        sql += " order by a.wp_code,a.wu_code,a.main_code,a.dev_code,a.pos_code, "
                + "a.lpn_mp_stat desc,f.ld_inc desc";

        in.setObject("fm", params.getObject("fm"));
        in.setObject("org_code", params.getObject("forg"));

        DataTable dts = masterDaoHelper.select(sql, in);
        if (dts.isNotEmpty()) {
            // Target fields start null so later steps can tell placed rows by a non-empty
            // mn_code_t; pos_code_final starts at n and addAlist may set it to y.
            dts.forEach(b -> {
                b.setNull("mn_code_t");
                b.setNull("wp_code_t");
                b.setNull("wu_code_t");
                b.setNull("pl_code_t");
                b.setNull("dev_code_t");
                b.setNull("pos_code_t");
                b.setNull("mp_stat_t");
                b.setNull("main_code_t");
                // fns_mo_flg为空或为n时，不检查数量并清空检查原因
                if (params.notExistsOrIsEmpty("fns_mo_flg") || (params.existsAndNotEmpty("fns_mo_flg") && "n".equals(params.getString("fns_mo_flg")))) {
                    b.setObject("is_check_qty", "n");
                    b.setNull("check_cause");
                }
                // 如果没有是否进行盘点就默认为否
                if (b.notExistsOrIsEmpty("is_check_qty")) {
                    b.setObject("is_check_qty", "n");
                }
                b.setObject("pos_code_final", "n");
            });
        }
        params.setObject("tb_result", dts);
    }

    /**
     * 合并后补充tm_mp，并把tm_mp中未出现的主料子组件放入tb_result_db
     */
    private void ngMergeMoTm(DataRow params, DataRow row) {
        // Same position logic as mergeMoTm, but tb_tm comes from ngMergeMoTfGetTbTm, run earlier
        // in getTyNoMergeMoTfReport, rather than from a fresh query here.
        ngMergeMoTmGetTmMp(params, row);
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        DataTable tmMp = row.getObject("tm_mp", DataTable.class);
        DataTable tempRow = new DataTable();
        tempRow.addRows(tmMp.getRows());
        // tf_m_stat为3且位置不在tm_mp中的记录，追加到tm_mp
        tbResult.forEach(b -> {
            if (b.getInt("tf_m_stat") == 3) {
                String mtrlCode = b.getString("mtrl_code");
                String wpCode = b.getString("wp_code_t");
                String wuCode = b.getString("wu_code_t");
                String devCode = b.getString("dev_code_t");
                String posCode = b.getString("pos_code_t");
                String temp = mtrlCode + wpCode + wuCode + devCode + posCode;
                AtomicBoolean flag = new AtomicBoolean(true);
                // As in mergeMoTm, each key is compared only with the original tm_mp rows.
                tmMp.forEach(j -> {
                    String mtrlCodej = j.getString("mtrl_code");
                    String wpCodej = j.getString("wp_code");
                    String wuCodej = j.getString("wu_code");
                    String devCodej = j.getString("dev_code");
                    String posCodej = j.getString("pos_code");
                    String temp21 = mtrlCodej + wpCodej + wuCodej + devCodej + posCodej;
                    if (temp.equals(temp21)) {
                        flag.set(false);
                    }
                });
                if (flag.get()) {
                    DataRowImpl temp1 = new DataRowImpl();
                    temp1.setObject("mtrl_code", mtrlCode);
                    temp1.setObject("wp_code", wpCode);
                    temp1.setObject("wu_code", wuCode);
                    temp1.setObject("dev_code", devCode);
                    temp1.setObject("pos_code", posCode);
                    tempRow.add(temp1);
                }
            }
        });
        row.remove("tm_mp");
        row.setObject("tm_mp", tempRow);
        DataTable tbTm = row.getObject("tb_tm", DataTable.class);
        tbTm.forEach(c -> {
            if ("n".equals(c.getString("is_main"))) {
                return;
            }
            String mtrlCode = c.getString("mtrl_code");
            String wpCode = c.getString("wp_code");
            String wuCode = c.getString("wu_code");
            String devCode = c.getString("dev_code");
            String posCode = c.getString("pos_code");
            String temp = mtrlCode + wpCode + wuCode + devCode + posCode;
            // A stream match replaces the flag loop used in mergeMoTm; any match skips the main
            // row.
            List<DataRowImpl> rowList = tempRow.stream()
                    .filter(j -> temp.equals(j.getString("mtrl_code") + j.getString("wp_code") + j.getString("wu_code")
                            + j.getString("dev_code") + j.getString("pos_code"))).collect(Collectors.toList());
            if (rowList.size() > 0) {
                return;
            }
            DataTable tbResultDb = null;
            if (params.exists("tb_result_db")) {
                tbResultDb = params.getObject("tb_result_db", DataTable.class);
            } else {
                tbResultDb = new DataTable();
            }
            params.setObject("tb_result_db", tbResultDb);
            tbResultDb.add(c);
        });
    }

    /**
     * 查询目标模号下条码的物料上料位置(tm_mp)
     */
    private void ngMergeMoTmGetTmMp(DataRow params, DataRow row) {
        // Same occupied-position query as mergeMoTmGetTmMp, bound to params.tm.
        String sql = "select  a.mtrl_code,a.mtrl_spcl,a.wp_code,a.wu_code,a.dev_code,a.pos_code         \nfrom bs_mn_lpn  a\nwhere  a.org_code =:org_code   and a.mn_code=:tm  and  a.lpn_mp_stat in(1,2) \ngroup by a.mtrl_code,a.mtrl_spcl,a.wp_code,a.wu_code,a.dev_code,a.pos_code       \nunion  \nselect  a.mtrl_code,a.mtrl_spcl,a.wp_code_t,a.wu_code_t,a.dev_code_t,a.pos_code_t  \nfrom bs_mn_lpn  a\ninner join bs_dev b on a.dev_code_t=b.dev_code and a.org_code=b.org_code\n    inner join bs_dev_md_pos c on b.dmd_code=c.dmd_code and a.pos_code=c.pos_code and b.org_code=c.org_code \nwhere  a.org_code=:org_code   and a.mn_code_t=:tm and  a.lpn_mp_stat =6\ngroup by  a.mtrl_code,a.mtrl_spcl,a.wp_code_t,a.wu_code_t,a.dev_code_t,a.pos_code_t ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("tm", params.getObject("tm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tm_mp", dts);
    }

    /**
     * mesp0035不为2且非完工合并时，汇总源工单数据并校验投料
     */
    private void ngMergeMoTagSysCle(DataRow params, DataRow row) {
        // mesp0035 is read for the org and phase of the source mo. The four loaders must fill row
        // before ngMergeMoFmTbResult reads fm_mn, fm_qty, fm_ld and fm_bup.
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String phaseCode = bsMoFmHd.getString("phase_code");
        String orgCode = bsMoFmHd.getString("org_code");
        String mesp0035 = "mesp0035";
        int value35 = bsPhasePrmService.getInt(orgCode, phaseCode, mesp0035, true);

        if (value35 != 2 && "n".equals(params.getString("fns_mo_flg"))) {
            ngMergeMoFmMn(params, row);
            ngMergeMoFmQty(params, row);
            ngMergeMoFmLd(params, row);
            ngMergeMoFmBup(params, row);

            ngMergeMoFmTbResult(params, row);
        }
    }

    /**
     * NG合并工单源投料判断数量满足
     */
    private void ngMergeMoFmTbResult(DataRow params, DataRow row) {
        // For each row the location check runs first. When it ends the row no quantity check runs,
        // so a row without a matching location or already flagged keeps its earlier flag.
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        tbResult.forEach(b -> {
            this.ngMergeMoFmTrBsMoMtrlloc(params, row, b);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            this.ngMergeMoFmTrThisQty(params, row, b);
        });
    }

    /**
     * 判断1投料规则和数量数据问题
     */
    private void ngMergeMoFmTrThisQty(DataRow params, DataRow row, DataRowImpl b) {
        DataTable fmQty = row.getObject("fm_qty", DataTable.class);
        String wpCode = b.getString("wp_code");
        // fm_qty is matched on wp_code only, and the first match is used.
        List<DataRowImpl> wps = fmQty.stream().filter(k -> k.getString("wp_code").equals(wpCode)).collect(Collectors.toList());
        // ngMergeMoFmQty has to run before this. A process without progress rows in fm_qty reads
        // as zero quantities, so nothing of it is merged.
        if (wps.isEmpty()) wps.add((DataRowImpl) DataRowImpl.create().setNumeric("p_qty", BigDecimal.ZERO)
                .setNumeric("t_qtys", BigDecimal.ZERO).setNumeric("t_qty", BigDecimal.ZERO));
        // thisQty is the source's untransferred progress for this process, or zero when the plan
        // fits inside the part already transferred. Example: p_qty 100, t_qtys 60, t_qty 20: 100
        // <= 40 is false, so thisQty is 20; with p_qty 30 it would be 0.
        BigDecimal pQty = wps.get(0).getNumeric("p_qty");
        BigDecimal tQtys = wps.get(0).getNumeric("t_qtys");
        BigDecimal tQty = wps.get(0).getNumeric("t_qty");
        BigDecimal thisQty = null;
        // p_qty <= t_qtys - t_qty  THEN v_this_qty := 0; ELSE v_this_qty := v_t_qty;
        if (NumberUtils.lessEqual(pQty, NumberUtils.subtract(tQtys, tQty))) {
            thisQty = BigDecimal.ZERO;
        } else {
            thisQty = tQty;
        }
        // The presence check runs before the rule check and can end the row, in which case the
        // rule check is skipped.
        this.ngMergeMoFmTrTqFmMnFmLd(row, b, thisQty);
        if (row.exists("end")) {
            row.remove("end");
            return;
        }
        this.ngMergeMoFmTrTqRule(params, row, b, thisQty);
    }

    /**
     * 判断2投料规则和数量数据问题
     */
    private void ngMergeMoFmTrTqRule(DataRow params, DataRow row, DataRowImpl b, BigDecimal thisQty) {
        // Compares the needed quantity div = dosage * thisQty / dosages for the row's main and
        // process with what was loaded. With mesp0035 0 used_qty must reach div; otherwise ld_qty
        // must reach it, and for state-2 rows used_qty too. Example: dosage 2, dosages 4 and
        // thisQty 20 give div 10, and an ld_qty of 8 flags mes.msg.0998. The first failing check
        // sets is_check_qty y and returns.
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String phaseCode = bsMoFmHd.getString("phase_code");
        String orgCode = params.getString("forg");

        DataTable fmLd = row.getObject("fm_ld", DataTable.class);
        DataTable fmMn = row.getObject("fm_mn", DataTable.class);
        String mainCode = b.getString("main_code");

        int lpnMpStat = b.getInt("lpn_mp_stat");

        String wms035 = "mesp0035";
        int value35 = bsPhasePrmService.getInt(orgCode, phaseCode, wms035, true);
        //ng merge mo check lpn ld / mn ld / p_qty
        BigDecimal usedQty = BigDecimal.ZERO;
        BigDecimal dosage = BigDecimal.ZERO;
        BigDecimal dosages = BigDecimal.ZERO;
        BigDecimal ldQty = BigDecimal.ZERO;
        // Main and process codes are concatenated into one key; the first fm_ld and fm_mn entries
        // with that key supply the quantities, and values not found stay zero.
        String sumCode = b.getString("main_code") + b.getString("wp_code");
        List<DataRowImpl> fmLdSums = fmLd.stream().filter(j -> sumCode.equals(j.getString("main_code") + j.getString("wp_code"))
        ).collect(Collectors.toList());
        List<DataRowImpl> fmMnSums = fmMn.stream().filter(j -> sumCode.equals(j.getString("main_code") + j.getString("wp_code"))
        ).collect(Collectors.toList());
        if (fmLdSums.size() > 0) {
            usedQty = fmLdSums.get(0).getNumeric("used_qty");
            ldQty = fmLdSums.get(0).getNumeric("ld_qty");
        }
        if (fmMnSums.size() > 0) {
            dosage = fmMnSums.get(0).getNumeric("dosage");
            dosages = fmMnSums.get(0).getNumeric("dosages");
        }
        BigDecimal div = NumberUtils.divide(NumberUtils.multiply(dosage, thisQty), dosages);

        if (value35 == 0) {
            if (usedQty.compareTo(div) == -1) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0223",
                        mainCode, usedQty, div, thisQty, NumberUtils.divide(dosage, dosages)));
                return;
            }
        } else {
            if (ldQty.compareTo(div) == -1) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0998",
                        mainCode, ldQty, div, thisQty, NumberUtils.divide(dosage, dosages)));
                return;
            }
            if (usedQty.compareTo(div) == -1 && lpnMpStat == 2) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0223",
                        mainCode, usedQty, div, thisQty, NumberUtils.divide(dosage, dosages)));
                return;
            }
        }

        /* check  bup backup */
        DataTable fmBup = row.getObject("fm_bup", DataTable.class);
        // A state-2 row whose exact position has a backup load record in fm_bup is flagged with
        // mes.msg.0224 naming that lpn. The return only leaves the lambda, so with several matches
        // the last one's lpn is kept.
        if (lpnMpStat == 2) {
            String mtrlCode = b.getString("mtrl_code");
            String wpCode = b.getString("wp_code");
            String wuCode = b.getString("wu_code");
            String devCode = b.getString("dev_code");
            String posCode = b.getString("pos_code");
            String temp1 = mtrlCode + wpCode + wuCode + devCode + posCode;
            fmBup.forEach(k -> {
                String mtrlCodeb = k.getString("mtrl_code");
                String wpCodeb = k.getString("wp_code");
                String wuCodeb = k.getString("wu_code");
                String devCodeb = k.getString("dev_code");
                String posCodeb = k.getString("pos_code");
                String temp2 = mtrlCodeb + wpCodeb + wuCodeb + devCodeb + posCodeb;
                if (temp1.equals(temp2)) {
                    b.setObject("is_check_qty", "y");
                    b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0224", k.getString("lpn")));
                    return;
                }
            });
        }
    }

    /**
     * 判断3投料数量
     */
    private void ngMergeMoFmTrTqFmMnFmLd(DataRow row, DataRowImpl b, BigDecimal thisQty) {
        // Requires the row's main and process to appear in both fm_mn and fm_ld. If either is
        // missing the row ends, and it is flagged with mes.msg.0222 only when thisQty is above
        // zero, so a process with nothing to claim ends without a flag.
        DataTable fmMn = row.getObject("fm_mn", DataTable.class);
        DataTable fmLd = row.getObject("fm_ld", DataTable.class);
        String mainCode = b.getString("main_code");
        String wpCode = b.getString("wp_code");
        String sumB = mainCode + wpCode;

        AtomicBoolean mnFlag = new AtomicBoolean(false);
        fmMn.forEach(k -> {
            String mtrlCodeMn = k.getString("main_code");
            String wpCodeMn = k.getString("wp_code");
            if ((mtrlCodeMn + wpCodeMn).equals(sumB)) {
                mnFlag.set(true);
            }
        });
        AtomicBoolean ldFlag = new AtomicBoolean(false);
        fmLd.forEach(k -> {
            String mtrlCodeLd = k.getString("main_code");
            String wpCodeLd = k.getString("wp_code");
            if ((mtrlCodeLd + wpCodeLd).equals(sumB)) {
                ldFlag.set(true);
            }
        });

        if (mnFlag.get() && ldFlag.get()) {
            return;
        }

        row.setObject("end", "y");
        if (NumberUtils.greater(thisQty, BigDecimal.ZERO)) {
            b.setObject("is_check_qty", "y");
            b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0222", mainCode));
        }
    }

    /**
     * 判断投料规则
     */
    private void ngMergeMoFmTrBsMoMtrlloc(DataRow params, DataRow row, DataRowImpl b) {
        // Ends the row when the source has no location with the same material, is_main, main_code
        // and wp_code, or when the row is already flagged, so an earlier flag such as a negative
        // remain_qty is not overwritten.
        String sql = "select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \nwhere org_code =:org_code and mo_code =:mo_code \nand mtrl_code =:mtrl_code and  is_main =:is_main and main_code =:main_code and wp_code=:wp_code ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("wp_code", b.getObject("wp_code"));
        in.setObject("mtrl_code", b.getObject("mtrl_code"));
        in.setObject("is_main", b.getObject("is_main"));
        in.setObject("main_code", b.getObject("main_code"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        // not found
        if (null == dataRow) {
            row.setObject("end", "y");
            return;
        }
        if ("y".equals(b.getString("is_check_qty"))) {
            row.setObject("end", "y");
            return;
        }
    }

    /**
     * 工单合并BUP
     */
    private void ngMergeMoFmBup(DataRow params, DataRow row) {
        // Load records of the source with chkqty_stat 1 from the last 180 days by server time,
        // grouped per position, keeping the smallest lpn for the message.
        String sql = "select main_code,wp_code,wu_code,dev_code,pos_code,min(lpn) lpn,a.mtrl_code  \nfrom mes_mo_mtrl_ld a \nwhere a.mo_code=:fm  and a.org_code=:org_code  and chkqty_stat=1 and a.ld_date>=:date1   \ngroup by main_code,wp_code,wu_code,dev_code,pos_code, mtrl_code";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        in.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("fm_bup", dts);
    }

    /**
     * 工单合并LD获取本阶段涉及的主料和制程的投料数量
     * 工单合并LD统计工单领料数量,判断领料数量够不够
     */
    private void ngMergeMoFmLd(DataRow params, DataRow row) {
        // Sums per main and process over load records without tf_code from the last 180 days; for
        // ld_stat 3, ld_qty counts used_qty instead.
        String sql = "select main_code,wp_code,sum(case when a.ld_stat =3 then used_qty else ld_qty end) ld_qty, \nsum(used_qty) used_qty \nfrom mes_mo_mtrl_ld a \nwhere  a.mo_code=:fm  and a.org_code=:org_code  and a.tf_code is null \nand a.ld_date>=:date1 group by a.main_code ,a.wp_code  ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        in.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("fm_ld", dts);
    }

    /**
     * 工单合并数量 统计源工单本阶段总流转数量 统计上阶段各制程已流转的累积数量
     */
    private void ngMergeMoFmQty(DataRow params, DataRow row) {
        // Per process of the source: p_qty from bs_mo, t_qtys as all reported wp_tqty, and t_qty
        // as the part without tf_code. The left joins keep the mo as a row with null wp_code when
        // it has no progress rows.
        String sql = "select max(a.p_qty) p_qty,c.wp_code,sum(b.wp_tqty) t_qtys,\nsum(case when b.tf_code is null then b.wp_tqty else 0 end) t_qty \nfrom bs_mo a \nleft join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \nleft join bs_mo_tpwp c on a.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \nwhere a.org_code=:org_code and a.mo_code=:fm group by c.wp_code";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dataRow = masterDaoHelper.select(sql, in);
        row.setObject("fm_qty", dataRow);
    }

    /**
     * 工单合并领料获取来源本阶段的主料和单位用量和制程用量在单位用量的占比
     */
    private void ngMergeMoFmMn(DataRow params, DataRow row) {
        // Per main and process of the source, dosage multiplies the structure dosage by the
        // location dosage and divides by prod_dosage, each zero read as 1; dosages sums the
        // location dosages over the main. Example: structure 2, location 3 and prod_dosage 1 give
        // dosage 6; with location dosages 3 and 1 under the main, dosages is 4.
        String sql = "select a.main_code,b.wp_code, case when a.dosage=0 then 1 else a.dosage end * \ncase when b.dosage=0 then 1 else b.dosage end / case when b.prod_dosage=0 \nthen 1 else b.prod_dosage end dosage,\n  sum(case when b.dosage=0 then 1 else b.dosage end) over(partition by b.main_code) dosages \nfrom (select main_code,max(dosage) dosage from bs_mn_mtrl a where a.is_main='y' \nand a.org_code=:org_code and a.mn_code=:fm group by main_code) a \n  inner join (select main_code,wp_code,max(dosage) dosage,max(prod_dosage) prod_dosage \n  from bs_mo_mtrlloc where org_code=:org_code and mo_code=:fm \n   group by main_code,wp_code) b on a.main_code=b.main_code";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("fm_mn", dts);
    }

    /**
     * 判断数量是否满足,是否需要做转单
     */
    private void ngMergeMoTbResults(DataRow params, DataRow row) {
        // Sets tf_m_stat for every row in one pass: the is_rc rule gives 1, a placed row gives 3,
        // and otherwise tfy 1 or 2 gives 1 and any other tfy 2, with tb_bk materials forced to 1.
        // Quantity flags follow for a negative remain_qty and, for rows with stock and no load
        // record, the nctl_ld check. ngMergeMoCrtWpArray may then move 1 or 3 back to 2.
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        DataRow bsMoHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        tbResult.forEach(b -> {
            BigDecimal remainQty = b.getNumeric("remain_qty");
            if (remainQty.compareTo(BigDecimal.ZERO) == -1) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.get("mes.msg.0225"));
            }
            boolean f1 = "y".equals(b.getString("is_rc"));
            boolean f2 = 0 == bsMoHd.getInt("mo_type") || 3 == bsMoHd.getInt("mo_type");
            boolean f3 = 2 == bsMoHd.getInt("mo_type") && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code"))
                    && b.notExistsOrIsEmpty("lpnattr_type");
            boolean f4 = 1 == bsMoHd.getInt("mo_type") && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code"));
            if (f1 && (f2 || f3 || f4)) {
                b.setObject("tf_m_stat", 1);
            } else if (b.existsAndNotEmpty("mn_code_t")) {
                b.setObject("tf_m_stat", 3);
            } else {
                // Unlike mergeMoTfTrTfmStat, every tfy other than 1 or 2 gives 2 here, so no row
                // stays at 0.
                if (1 == params.getInt("tfy") || 2 == params.getInt("tfy")) {
                    b.setObject("tf_m_stat", 1);
                } else {
                    b.setObject("tf_m_stat", 2);
                }
                if (row.exists("tb_bk")) {
                    DataTable tbBk = row.getObject("tb_bk", DataTable.class);
                    if (tbBk.isNotEmpty()) {
                        String mtrlCode = b.getString("mtrl_code");
                        List<DataRowImpl> mtrlBk = tbBk.stream().filter(k -> mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
                        if (mtrlBk.size() > 0) {
                            b.setObject("tf_m_stat", 1);
                        }
                    }
                }
            }
            // 不足量物料表判断
            if (NumberUtils.greater(remainQty, BigDecimal.ZERO)) {
                if (checkMoLpnLd(params, b) == true) {
                    this.ngMergeMoNctlLd(params, b);  // 判断非本工单余料是否需要转单
                }
            }
            // ng 递投料逻辑
            this.ngMergeMoCrtWpArray(params, row, b);

        });
    }

    /**
     * NG 递投料逻辑
     */
    private void ngMergeMoCrtWpArray(DataRow params, DataRow row, DataRowImpl b) {
        // Runs only for cal_res_type 2 and a non-empty wp_array, and only on rows in state 1 or 3.
        // A non-empty result from getngMergeMoDsMtrlWpStat sets 2 and clears the quantity flag and
        // cause.
        DataRow moHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        if (moHd.getInt("cal_res_type") != 2 || !params.exists("wp_array") || params.existsAndNotEmpty("wp_array") == false) {
            return;
        }
        if (b.getInt("tf_m_stat") != 1 && b.getInt("tf_m_stat") != 3) {
            return;
        }

        DataTable dts = getngMergeMoDsMtrlWpStat(params, b);
        if (dts.isEmpty()) {
            return;
        }
        // 递料正常流转则也把对应的物料按表流转
        b.setObject("tf_m_stat", 2);
        b.setObject("is_check_qty", "n");
        b.setObject("check_cause", "");

    }

    /**
     * 查询工单各物料对应制程的流转状态
     */
    private DataTable getngMergeMoDsMtrlWpStat(DataRow params, DataRowImpl b) {
        // Same query as getMergeMoDsMtrlWpStat except that the unit condition uses wu_array;
        // org_code and mo_code are read from the row b.
        String sql = "select mtrl_code,max(case when b.wp_stat in(1,2,3) and \n(a.wp_code not in (:wp_array) or a.wp_code in(:wp_array) and b.wu_code not in (:wu_array))  then 1 else 0 end) wp_stat  \nfrom (select mtrl_code,wp_code  from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code group by mtrl_code,wp_code) a \n  inner join (\nselect wp_code,wp_stat,wu_code \nfrom (select c.wp_code,b.wu_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id, b.wu_code \norder by b.mo_tpwp_id, b.wu_code,b.seq desc) rw\nfrom bs_mo a \n inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \ninner join bs_mo_tpwp c on a.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \nwhere a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and is_rnd_wp_type=1 \n ) x where rw=1 \n ) b on a.wp_code=b.wp_code   group by mtrl_code";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", b.getObject("org_code"));
        in.setObject("mo_code", b.getObject("mo_code"));
        in.setObject("wp_array", params.getObject("wp_array"));
        in.setObject("wu_array", params.getObject("wu_array"));
        return masterDaoHelper.select(sql, in);
    }

    /**
     * 判断非本工单的余料属于，是否需要转到本工单
     */
    private void ngMergeMoNctlLd(DataRow params, DataRowImpl b) {
        // Same rule as mergeMoNctlLd: flag with mes.msg.0299 when the source has an nctl_ld main
        // location for the main (and process) but no load record for the row's mn_inc.
        String sql = "select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \nwhere org_code =:org_code and mo_code =:mo_code and is_main ='y' and nctl_ld = 'y' and main_code =:main_code ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("main_code", b.getObject("main_code"));
        if (b.existsAndNotEmpty("wp_code")) {
            in.setObject("wp_code", b.getObject("wp_code"));
            sql = sql + " and wp_code=:wp_code ";
        }
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            return;
        }

        sql = "select 1 from mes_mo_mtrl_ld where org_code =:org_code and mo_code =:mo_code and mn_inc =:mn_inc ";
        in.clear();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("mn_inc", b.getObject("mn_inc"));
        if (!masterDaoHelper.hasData(sql, in)) {
            b.setObject("is_check_qty", "y");
            String val;
            if (b.existsAndNotEmpty("lpn")) {
                val = checkHelper.getColumnNameAndValue(b, "lpn");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0299", val));
            } else {
                val = checkHelper.getColumnNameAndValue(b, "mtrl_code");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0299", val));
            }

        }
    }

    /**
     * 执行投料系统选择
     */
    private void ngMergeMoTfCkCr(DataRow params, DataRow row) {
        // Stores the phase parameters wmsp0007, wmsp0008 and wmsp0009 in row.cr; tbResultMtrlLev
        // picks one of them by the material's mtrl_lev.
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String phaseCode = bsMoFmHd.getString("phase_code");
        String orgCode = params.getString("forg");

        String wmsp0007 = "wmsp0007";
        String wmsp0008 = "wmsp0008";
        String wmsp0009 = "wmsp0009";
        String value7 = bsPhasePrmService.getString(orgCode, phaseCode, wmsp0007, false);
        String value8 = bsPhasePrmService.getString(orgCode, phaseCode, wmsp0008, false);
        String value9 = bsPhasePrmService.getString(orgCode, phaseCode, wmsp0009, false);

        DataRow cr = new DataRowImpl();
        cr.setObject(wmsp0007, value7);
        cr.setObject(wmsp0008, value8);
        cr.setObject(wmsp0009, value9);
        row.setObject("cr", cr);
    }

    /**
     * 工单转拨表单物料校验
     *
     * @param params forg(组织)、tm(转拨目的工单编号)、tfy(转拨类型)、tb_result(源工单lpn数据)
     * @param row    中间结果
     */
    private void ngMergeMoTfCkTbTm(DataRow params, DataRow row) {
        // 查询工单转拨回冲单据的物料
        ngMergeMoTfGetTbBk(params, row);
        // 转拨类型1、4不做表单FM物料校验
        if (1 != params.getInt("tfy") && 4 != params.getInt("tfy")) {
            // 获取目的工单Bom信息
            ngMergeMoTfGetTmMn(params, row);
            // 获取目的工单可替代信息
            ngMergeMoTfGetTmMnOpts(params, row);
            //表单物料匹配
            ngMergeMoTfTbTmTbResult(params, row);
        }
    }

    // 获取表单可替代信息
    private void ngMergeMoTfGetTmMnOpts(DataRow params, DataRow row) {
        // SKU options of params.tm with the same filter as mergeMoTfGetTmMnOpts, stored as
        // tm_mn_opts for preTfGetTmSkuMtrlLoc.
        String orgCode = params.getString("forg");
        String sql = "select mtrl_code,sku_code,sup_code \n" +
                "from bs_mn_opts \n" +
                "where org_code=:org_code and mn_code=:tm \n" +
                "and sku_mn_qty>0 and sku_code is not null ";
        DataRow in = new DataRowImpl();
        in.setObject("tm", params.getObject("tm"));
        in.setObject("org_code", orgCode);
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tm_mn_opts", dts);
    }

    //转拨表单物料匹配
    private void ngMergeMoTfTbTmTbResult(DataRow params, DataRow row) {
        // For each row of tb_result: material lookup, level gate, structure gate, tactics gate,
        // candidate list, then placement. Each gate may set end, which is removed before moving on
        // so the next row starts clean. This path has a single target, so it has no skip for rows
        // already placed.
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        DataTable alist = new DataTable();
        row.setObject("alist", alist);
        tbResult.forEach(tbReSultSub -> {
            //FM的物料是否存在物料基本信息中
            tbResultGetMtrl(tbReSultSub, row);
            //FM的物料等级是否满足表单转拨的校验(bs_mtrl_result_hd)
            tbResultMtrlLev(row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }

            //FM的物料是否在TM表单物料BOM
            tbResultIsTmMnNotTbBk(tbReSultSub, row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            //转拨战术校验
            tbResultTactics(tbReSultSub, row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            //FM的物料获取TM同物料的数据(tb_tm->tb_tm_sub)
            tbResultTbTmSub(tbReSultSub, row);

            //目的BOM SKU获取
            tbResultSkuTbTmSub(tbReSultSub, params);
            // tb_tm_sub is dropped so tbResultTbTmSub builds a new candidate list for the next row
            // instead of adding to this one.
            row.remove("tb_tm_sub");
        });
    }

    //目的BOM SKU获取
    private void tbResultSkuTbTmSub(DataRowImpl tbReSultSub, DataRow params) {
        // Same placement rule as mergeMoTfTmsTmSub: a single SKU-compatible candidate is taken at
        // once; else a same-position candidate not in alist, or any same-position one for
        // lpn_mp_stat 2; else the first new candidate or the last one.
        DataRow row = params.getObject("row", DataRow.class);
        String isUseSku = tbReSultSub.getString("is_use_sku");
        if ("y".equals(isUseSku)) {
            preTfGetTmSkuMtrlLoc(tbReSultSub, params);
            DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);
            if (tbTmSub.size() == 1) {
                addAlist(tbReSultSub, tbTmSub.get(0), row);
                return;
            }
        }
        DataTable tbTmSub = row.getObject("tb_tm_sub", DataTable.class);
        for (int i = 0; i < tbTmSub.size(); i++) {
            //fm lpn信息
            String fmTemp0 = tbReSultSub.getString("mtrl_code");
            String fmTemp1 = tbReSultSub.getString("wp_code");
            String fmTemp2 = tbReSultSub.getString("wu_code");
            String fmTemp3 = tbReSultSub.getString("dev_code");
            String fmTemp4 = tbReSultSub.getString("pos_code");

            //tm bom信息
            String tmTemp0 = tbTmSub.get(i).getString("mtrl_code");
            String tmTemp1 = tbTmSub.get(i).getString("wp_code");
            String tmTemp2 = tbTmSub.get(i).getString("wu_code");
            String tmTemp3 = tbTmSub.get(i).getString("dev_code");
            String tmTemp4 = tbTmSub.get(i).getString("pos_code");
            String tmTemp5 = tbTmSub.get(i).getString("main_code");
            // Positions compare wp+wu+dev+pos; material and main code join the key only for the
            // alist check below.
            String tempCompare1 = fmTemp1 + fmTemp2 + fmTemp3 + fmTemp4;
            String tempCompare2 = tmTemp1 + tmTemp2 + tmTemp3 + tmTemp4;
            if (tempCompare1.equals(tempCompare2)) {
                DataTable alist = row.getObject("alist", DataTable.class);
                AtomicBoolean flagAlist = new AtomicBoolean(true);
                tempCompare2 = tmTemp0 + tempCompare2 + tmTemp5;
                if (alist.isNotEmpty()) {
                    for (int k = 0; k < alist.getRows().size(); k++) {
                        String tempAlist0 = alist.get(k).getString("mtrl_code");
                        String tempAlist1 = alist.get(k).getString("wp_code");
                        String tempAlist2 = alist.get(k).getString("wu_code");
                        String tempAlist3 = alist.get(k).getString("dev_code");
                        String tempAlist4 = alist.get(k).getString("pos_code");
                        String tempAlist5 = alist.get(k).getString("main_code");
                        String temp2 = tempAlist0 + tempAlist1 + tempAlist2 + tempAlist3 + tempAlist4 + tempAlist5;
                        if (tempCompare2.equals(temp2)) {
                            flagAlist.set(false);
                        }
                    }
                }
                int lpnMpStat = tbReSultSub.getInt("lpn_mp_stat");
                if (flagAlist.get() || 2 == lpnMpStat) {
                    addAlist(tbReSultSub, tbTmSub.get(i), row);
                    return;
                }
            }
        }
        // Reached only when no same-position candidate was taken; with an empty tb_tm_sub neither
        // loop runs and the row keeps its null *_t fields.
        for (int i = 0; i < tbTmSub.size(); i++) {
            String tmTemp0 = tbTmSub.get(i).getString("mtrl_code");
            String tmTemp1 = tbTmSub.get(i).getString("wp_code");
            String tmTemp2 = tbTmSub.get(i).getString("wu_code");
            String tmTemp3 = tbTmSub.get(i).getString("dev_code");
            String tmTemp4 = tbTmSub.get(i).getString("pos_code");
            String tmTemp5 = tbTmSub.get(i).getString("main_code");
            DataTable alist = row.getObject("alist", DataTable.class);
            AtomicBoolean flagAlist = new AtomicBoolean(true);
            String tempAlist1 = tmTemp0 + tmTemp1 + tmTemp2 + tmTemp3 + tmTemp4 + tmTemp5;
            alist.forEach(k -> {
                String k0 = k.getString("mtrl_code");
                String k1 = k.getString("wp_code");
                String k2 = k.getString("wu_code");
                String k3 = k.getString("dev_code");
                String k4 = k.getString("pos_code");
                String k5 = k.getString("main_code");
                String temp2 = k0 + k1 + k2 + k3 + k4 + k5;
                if (tempAlist1.equals(temp2)) {
                    flagAlist.set(false);
                }
            });
            if (flagAlist.get() || tbTmSub.size() - 1 == i) {
                addAlist(tbReSultSub, tbTmSub.get(i), row);
                return;
            }
        }
    }

    //回写目的位置信息并加入alist
    private void addAlist(DataRow tbReSultSub, DataRow data, DataRow row) {
        //判断关键工序&关键设备&关键位置
        if(StringUtils.equals(data.getString("pos_code"),tbReSultSub.getString("pos_code"))){
            tbReSultSub.setObject("pos_code_final", "y");
        }
        tbReSultSub.setObject("mn_code_t",data.getObject("mo_code"));
        tbReSultSub.setObject("wp_code_t",data.getObject("wp_code"));
        tbReSultSub.setObject("wu_code_t",data.getObject("wu_code"));
        tbReSultSub.setObject("pl_code_t",data.getObject("pl_code"));
        tbReSultSub.setObject("dev_code_t",data.getObject("dev_code"));
        tbReSultSub.setObject("pos_code_t",data.getObject("pos_code"));
        tbReSultSub.setObject("main_code_t",data.getObject("main_code"));
        String[] fleds = new String[]{"wp_code_t","wp_code","wu_code_t","wu_code","dev_code_t","dev_code","pos_code_t","pos_code","pl_code_t","pl_code"};
        // The five-pair check runs only when all ten keys exist, so for a row missing any of them
        // only the pos_code test above applies.
        if (isExistss(tbReSultSub, fleds)) {
            if(StringUtils.equals(tbReSultSub.getString("wp_code_t"), tbReSultSub.getString("wp_code")) &&
                    StringUtils.equals(tbReSultSub.getString("wu_code_t"), tbReSultSub.getString("wu_code")) &&
                    StringUtils.equals(tbReSultSub.getString("dev_code_t"), tbReSultSub.getString("dev_code")) &&
                    StringUtils.equals(tbReSultSub.getString("pos_code_t"), tbReSultSub.getString("pos_code")) &&
                    StringUtils.equals(tbReSultSub.getString("pl_code_t"), tbReSultSub.getString("pl_code"))){
                tbReSultSub.setObject("pos_code_final", "y");
            }
        }
        DataTable alist = null;
        if (row.notExists("alist")) {
            alist = new DataTable();
        } else {
            alist = row.getObject("alist", DataTable.class);
        }
        // The first location is added here and the duplicate check below then finds it, so it is
        // stored once.
        if (alist.isEmpty()) {
            alist.add((DataRowImpl) data);
        }
        AtomicBoolean flag = new AtomicBoolean(true);
        String m0 = data.getString("mtrl_code");
        String m1 = data.getString("wp_code");
        String m2 = data.getString("wu_code");
        String m3 = data.getString("dev_code");
        String m4 = data.getString("pos_code");
        String m5 = data.getString("main_code");
        String temp1 = m0 + m1 + m2 + m3 + m4 + m5;
        // An entry is added only when no alist row has the same six-part key, so alist never holds
        // the same position twice.
        alist.forEach(k -> {
            String k0 = k.getString("mtrl_code");
            String k1 = k.getString("wp_code");
            String k2 = k.getString("wu_code");
            String k3 = k.getString("dev_code");
            String k4 = k.getString("pos_code");
            String k5 = k.getString("main_code");
            String temp2 = k0 + k1 + k2 + k3 + k4 + k5;
            if (temp1.equals(temp2)) {
                flag.set(false);
            }
        });
        if (flag.get()) {
            alist.add((DataRowImpl) data);
        }
    }

    /**
     * True only when every listed key exists on the row; the values may still be null or empty.
     */
    private boolean isExistss(DataRow tbReSultSub, String[] fleds) {
        boolean flag = true;
        for (String fled : fleds) {
            if (tbReSultSub.notExists(fled)) {
                flag = false;
            }
        }
        return flag;
    }

    //FM的物料获取TM同物料的数据(tb_tm->tb_tm_sub)
    private void tbResultTbTmSub(DataRowImpl tbReSultSub, DataRow row) {
        // Collects target locations of the row's material whose material and main_code pair also
        // appears in tm_mn, as mergeMoTfTmsSub does; nothing is collected when tm_mn is empty.
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tbTm = row.getObject("tb_tm", DataTable.class);
        DataTable tmMn = row.getObject("tm_mn", DataTable.class);
        DataTable temp = new DataTable();
        if (row.notExists("tb_tm_sub")) {
            row.setObject("tb_tm_sub", temp);
        }
        tbTm.forEach(b -> {
            if (mtrlCode.equals(b.getString("mtrl_code"))) {
                String mainCode1 = b.getString("main_code");
                String temp1 = mtrlCode + mainCode1;
                if (tmMn.isNotEmpty()) {
                    Map<String, Boolean> m = new HashMap<>();
                    m.put(temp1, Boolean.TRUE);
                    boolean f = false;
                    for (DataRowImpl k : tmMn.getRows()) {
                        String temp2 = k.getString("mtrl_code") + k.getString("main_code");
                        if (m.containsKey(temp2)) {
                            f = true;
                            break;
                        }
                    }
                    if (f) {
                        row.getObject("tb_tm_sub", DataTable.class).add(b);
                    }
                }
            }
        });
    }

    //转拨战术校验
    private void tbResultTactics(DataRowImpl tbReSultSub, DataRow row) {
        // Blocks the row only when bsp0001 is 0, mesp0033 is 1 and some main_code used by the
        // material has two or more materials in tm_mn. With no break, count ends as the size of
        // the last qualifying main, which still meets the test. It returns quietly when tm_mn is
        // empty or lacks the material, and the structure gate has already ended such rows.
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        DataTable tmMn = row.getObject("tm_mn", DataTable.class);
        AtomicInteger count = new AtomicInteger(0);
        //获取阶段参数bsp0001、mesp0033
        String orgCode = tbReSultSub.getString("org_code");
        String phaseCode = bsMoFmHd.getString("phase_code");
        int bsp001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        int bsp033 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0033", true);
        if (tmMn.isNotEmpty()) {
            //1.同物料数量
            List<DataRowImpl> tmMtrls = tmMn.stream().filter(k -> mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
            if (tmMtrls.isEmpty()) {
                return;
            }
            //2.同主件数量
            for (DataRowImpl d : tmMtrls) {
                String mainCode = d.getString("main_code");
                List<DataRowImpl> tmMains = tmMn.stream()
                        .filter(b -> mainCode.equals(b.getString("main_code")))
                        .collect(Collectors.toList());
                if (tmMains.size() >= 2) {
                    count.set(tmMains.size());
                }
            }
            //3.根据参数转拨战术判定是否阻断
            if (0 == bsp001 && bsp033 == 1 && count.get() >= 2) {
                row.setObject("end", "y");
                return;
            }
        }
    }

    //FM的物料是否在TM表单物料BOM
    private void tbResultIsTmMnNotTbBk(DataRowImpl tbReSultSub, DataRow row) {
        // Same gate as mergeMoTfTmsTmMnNotTbBk: end when the material is absent from tm_mn, or
        // present and listed in tb_bk.
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tmMn = row.getObject("tm_mn", DataTable.class);
        DataTable tbBk = row.getObject("tb_bk", DataTable.class);
        AtomicBoolean t1 = new AtomicBoolean(true);
        AtomicBoolean t2 = new AtomicBoolean(false);

        tmMn.forEach(j -> {
            if (j.get("mtrl_code").equals(mtrlCode)) {
                t1.set(false);
            }
        });
        if (!t1.get()) {
            tbBk.forEach(j -> {
                if (j.get("mtrl_code").equals(mtrlCode)) {
                    t2.set(true);
                }
            });
        }
        if (t1.get() || t2.get()) {
            row.setObject("end", "y");
        }
    }

    //FM的物料等级是否满足表单转拨的校验(bs_mtrl_result_hd)
    private void tbResultMtrlLev(DataRow row) {
        // Picks wmsp0007 for mtrl_lev 1, wmsp0008 for 2 and wmsp0009 for any other level from
        // row.cr. It ends the row when that value is blank or BsUtils.includeElement does not find
        // 1 in it. It must follow tbResultGetMtrl, which stores bs_mtrl_result_hd.
        DataRow bsMtrlResultHd = row.getObject("bs_mtrl_result_hd", DataRow.class);
        DataRow cr = row.getObject("cr", DataRow.class);
        int mtrlLev = bsMtrlResultHd.getInt("mtrl_lev");
        String temp = null;
        if (1 == mtrlLev) {
            temp = "wmsp0007";
        } else if (2 == mtrlLev) {
            temp = "wmsp0008";
        } else {
            temp = "wmsp0009";
        }
        if (cr.notExistsOrIsEmpty(temp)) {
            row.setObject("end", "y");
            return;
        }
        String value = cr.getString(temp);
        if (!BsUtils.includeElement(value, 1)) {
            row.setObject("end", "y");
        }
    }

    //FM的物料是否存在物料基本信息中
    private void tbResultGetMtrl(DataRowImpl tbReSultSub, DataRow row) {
        // Looks up the row's material in bs_mtrl (check_type 9) and stores the result as
        // bs_mtrl_result_hd for the level gate.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mtrl");
        in.setObject("org_code", tbReSultSub.getObject("org_code"));
        in.setObject("mtrl_code", tbReSultSub.getObject("mtrl_code"));
        in.setLong("check_type", 9);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("bs_mtrl_result_hd", dataRow);
    }

    /**
     * 查询工单转拨回冲单据的物料数据
     *
     * @param params 入参
     * @param row    返回参数
     */
    private void ngMergeMoTfGetTbBk(DataRow params, DataRow row) {
        // Same lookup as mergeMoTfTbBk: materials whose nthd_type contains 3, stored on row as
        // tb_bk.
        String sql = "select mtrl_code from mes_nthd_mtrl where org_code=:org_code and nthd_type  like '%3%'";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("tb_bk", dts);
    }

    // 查询工单转拨的目标工单BOM
    private void ngMergeMoTfGetTmMn(DataRow params, DataRow row) {
        // Target structure pairs of params.tm with quantity above zero, choosing tn_qty or
        // tn_qty_s by bsp0001 as in mergeMoTfTmsTmMn but without the not_merge column.
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        int p13 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        String sql = "select  a.mtrl_code,a.main_code  \n" +
                "from bs_mn_mtrl a where" +
                "  a.org_code=:org_code and a.mn_code=:tm and \n" +
                "case when :p13='0' then  a.tn_qty " +
                " else a.tn_qty_s end>0 group by a.mtrl_code,a.main_code";
        DataRow in = new DataRowImpl();
        in.setObject("tm", params.getObject("tm"));
        in.setObject("org_code", orgCode);
        in.setObject("p13", p13);
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tm_mn", dts);
    }

    //查询工单转拨的目标工单所有工单,工序信息
    private void ngMergeMoTfGetTbTm(DataRow params, DataRow row) {

        // Without tm nothing is loaded and tb_tm stays absent from row; ngMergeMoTm is only
        // reached when a tm is given.
        if (params.notExistsOrIsEmpty("tm")) {
            return;
        }
        String sql = "select a.pos_type,a.sub_code,b.mtrl_spcl,a.global_id,a.pl_code," +
                "a.wp_code, \n" +
                "case when g.wu_code is null then cast('-' as varchar(256)) " +
                " else  cast(g.wu_code as varchar(256))\n" +
                "end wu_code ," +
                "a.dev_code,a.pos_code,a.mtrl_code," +
                "a.is_main,a.main_code,b.is_use_sku, case when \n" +
                "b.is_use_sku='y' then a.sku_code else  null end sku_code ,\n" +
                "c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n" +
                "from bs_mo_mtrlloc a   \n" +
                "inner join bs_mtrl b on a.org_code=" +
                "b.org_code and a.mtrl_code=b.mtrl_code  \n" +
                "inner join bs_mo c on a.org_code=" +
                "c.org_code and a.mo_code=c.mo_code  \n" +
                "left join bs_wp d on a.org_code=" +
                "d.org_code and a.wp_code=d.wp_code   \n" +
                "left join bs_dev e on a.org_code=" +
                "e.org_code and a.dev_code=e.dev_code  \n" +
                "left join bs_mtrl f on a.org_code=" +
                "f.org_code and a.main_code=f.mtrl_code \n" +
                "left join ( select distinct x1.wp_code," +
                "x2.wu_code \n" +
                "from bs_mo_tpwp x1 " +
                "inner join bs_mo_sched_wp x2 on x1.org_code=" +
                "x2.org_code and x1.mo_code=x2.mo_code \n" +
                "where x1.mo_code=:tm and x1.mo_tpwp_id=" +
                "x2.mo_tpwp_id \n" +
                "and exists(" +
                "select 1 from bs_mo_prog_wp x where x.org_code=" +
                "x1.org_code and x.mo_code=x1.mo_code \n" +
                "and x1.mo_tpwp_id=x.mo_tpwp_id \n" +
                "and x2.wu_code=x.wu_code and x.wp_stat<>4)) g on a.wp_code=" +
                "g.wp_code  \n" +
                "where a.org_code=:org_code  and " +
                "c.mo_code=:tm  and b.mtrl_spcl in (1,4,5)   \n" +
                "order by a.wp_code,g.wu_code,a." +
                "main_code,a.dev_code,a.pos_code";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("tm", params.getObject("tm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tb_tm", dts);
    }

    //查询工单转拨的原工单lpn数据
    private void ngMergeMoTfGetTbResult(DataRow params) {

        // Loads the source lpn rows as in mergeMoTfGetTbResult, also selecting pos_type, sub_code
        // and the stored is_check_qty. With fns_mo_flg absent or n the stored flag is reset to n
        // and check_cause to an empty string. Otherwise both are kept, and a missing flag defaults
        // to n.
        String sql = "select " +
                "a.pl_code,f.feeder_code,a.pos_type,c.munit,a.sub_code,a.mn_out_way,c.mtrl_name,\n" +
                "c.mtrl_desc,a.global_id,a.org_code,a.mtrl_code,\n" +
                "a.lpn_id,a.lpn,a.lpn_mp_stat,a.wp_code,case when a.wu_code is null \n" +
                "then cast('-' as varchar(256))  else cast(a.wu_code as varchar(256)) end wu_code ,\n" +
                "a.dev_code,a.pos_code,a.is_main,a.main_code," +
                "c.is_use_sku, \n" +
                "case when c.is_use_sku='y' then b.sku_code " +
                "else null end sku_code, 0 tf_m_stat,c.mtrl_lev,c.mtrl_spcl,\n" +
                "a.is_rc,a.tf_code," +
                "case when a.lpn_mp_stat=2 then f.remain_qty else a.remain_qty end remain_qty,\n" +
                "a.is_check_qty,a.mn_inc,f.ld_inc,f.used_qty,f.loss_qty,a.check_cause,att.lpnattr_type ";
        sql += " from bs_mn_lpn a inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and a.org_code=b.org_code \n"
                + "left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code=c.org_code " +
                " left join mes_mo_mtrl_ld f on a.mn_inc=f.mn_inc and a.org_code=f.org_code and f.ld_stat=1 "
                + " left join bs_lpn_attr att on att.lpn_id = a.lpn_id and att.lpnattr_type = 1 \n"
                + "where a.mn_code=:mo_code and a.lpn_mp_stat in(1,2) and a.mtrl_spcl in (1,4,5)  and a.org_code=:org_code ";
        DataRow in = new DataRowImpl();
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("org_code", params.getObject("forg"));
        if (params.existsAndNotEmpty("wp_array")) {
            sql += " and a.wp_code in (:wp_array) ";
            in.setObject("wp_array", params.getObject("wp_array"));
        }
        if (params.existsAndNotEmpty("wu_array")) {
            sql += " and a.wu_code in(:wu_array) ";
            in.setObject("wu_array", params.getObject("wu_array"));
        }
        if (params.existsAndNotEmpty("wp_code")) {
            sql += " and a.wp_code = :wp_code ";
            in.setObject("wp_code", params.getObject("wp_code"));
        }
        if (params.existsAndNotEmpty("wu_code")) {
            sql += " and a.wu_code =:wu_code ";
            in.setObject("wu_code", params.getObject("wu_code"));
        }
        // Within each position lpn_mp_stat 2 rows come first, which the placement relies on when
        // it lets them share a handed-out position.
        sql += " order by a.wp_code,a.wu_code,a.main_code,a.dev_code,a.pos_code, a.lpn_mp_stat desc, f.ld_inc  desc";
        DataTable dts = masterDaoHelper.select(sql, in);
        if (dts.isNotEmpty()) {
            dts.forEach(b -> {
                b.setNull("mn_code_t");
                b.setNull("wp_code_t");
                b.setNull("wu_code_t");
                b.setNull("pl_code_t");
                b.setNull("dev_code_t");
                b.setNull("pos_code_t");
                b.setNull("mp_stat_t");
                b.setNull("main_code_t");
                if (params.notExistsOrIsEmpty("fns_mo_flg") ||
                        params.existsAndNotEmpty("fns_mo_flg")
                                && "n".equals(params.getString("fns_mo_flg"))) {
                    b.setObject("is_check_qty", "n");
                    b.setObject("check_cause", "");
                }
                if (b.notExistsOrIsEmpty("is_check_qty")) {
                    b.setObject("is_check_qty", "n");
                }
                b.setObject("pos_code_final", "n");
            });
        }
        params.setObject("tb_result", dts);
    }

	/**
	 * Same mo and phase checks as mergeMoTfCkBsMo. It stores bs_mo_fm_hd, bs_phase_fm_hd,
	 * bs_mo_tm_hd when tm is given, and mesp_0121.
	 */
	private void ngMergeMoTfCkBsMo(DataRow params, DataRow row) {
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("mo_code", params.getObject("fm"));
		in.setLong("check_type", 1l);
		DataRow dataRow = checkHelper.checkData(in);
		if ("n".equals(dataRow.getString("is_prochk"))) {
			String msg = messageHelper.getAsFormat("mes.msg.0220",
					new Object[] { messageHelper.getColumn("mo_code"), params.getString("fm") });
			throw new BusinessException(msg);
		}

		in.clear();
		in.setObject("model_code", "bs_phase");
		in.setObject("org_code", params.getObject("forg"));
		in.setObject("phase_code", dataRow.getObject("phase_code"));
		in.setLong("check_type", 9l);
		DataRow phaseRow = checkHelper.checkData(in);
		if (1 != phaseRow.getInt("phase_type")) {
			String value = columnMapHelper.getColumnValueName("phase_type", phaseRow.getInt("phase_type"));
			String msg = messageHelper.getAsFormat("mes.msg.0221",
					new Object[] { params.getString("fm"), dataRow.getString("phase_code"), value });
			throw new BusinessException(msg);
		}

		row.setObject("bs_mo_fm_hd", dataRow);
		row.setObject("bs_phase_fm_hd", phaseRow);
		if (params.existsAndNotEmpty("tm")) {
			in.clear();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("forg"));
			in.setObject("mo_code", params.getObject("tm"));
			in.setLong("check_type", 1l);
			DataRow dataRow2 = checkHelper.checkData(in);
			row.setObject("bs_mo_tm_hd", dataRow2);
		}

		int mesp0121 = bsPhasePrmService.getInt(params.getString("forg"), dataRow.getString("phase_code"), "mesp0121",
				true);
		row.setObject("mesp_0121", mesp0121);
	}

	private void ngMergeMoTfParams(DataRow params) {
		// ms is not required on this path, unlike mergeMoTfParams.
		checkHelper.checkParams(params, new String[] { "forg", "fm", "tfy" }, 3l);
	}

	/**
	 * For each candidate mo: restrict the new locations to it, build its distinct material and
	 * material-process sets, count how many also occur in the current mo, turn both counts into
	 * percentages, then apply the thresholds for the requested tf_mo_stat. Candidates that fail
	 * set end and are skipped; the rest are added to ds_tj_mo. It throws when none qualifies, and
	 * otherwise puts ds_tj_mo on params ordered by mes_tj_rate, highest first.
	 */
	private void analystReForDsNewMo(DataRow params, DataRow row) {
		DataTable dts = row.getObject("ds_new_mo", DataTable.class);
		dts.forEach(b -> {
			// new_mo_code tells analystReForDsNewOneLoc which candidate's locations to keep in
			// this pass.
			row.setObject("new_mo_code", b.getObject("mo_code"));
			analystReForDsNewOneLoc(row);
			analystReForDsNewMtrl(row);
			analystReForNewNum(row);
			analystReForMtrlRate(row);
			analystReForDsNewWpMtrl(row);
			analystReForNewWpNum(row);
			analystReForMtrlWpRate(row);
			// The threshold settings are loaded again for each candidate; every call reads the
			// same user and menu row.
			getLocalPrmData(row);
			analystReForIsTfMoStat(params, row);
			if (row.exists("end")) {
				row.remove("end");
				return;
			}
			analystReForNotTfMoStat(params, row);
			if (row.exists("end")) {
				row.remove("end");
				return;
			}
			analystReForDsTjMo(row, b);
		});
		// ds_tj_mo exists only after some candidate passed, so its absence means every candidate
		// was filtered out.
		if (row.notExists("ds_tj_mo")) {
			throw new BusinessException(messageHelper.get("common.not.data.operator"));
		}
		DataTable dsTjMo = row.getObject("ds_tj_mo", DataTable.class);
		// 按照mes_tj_rate 降序
		List<DataRowImpl> datas = dsTjMo.stream()
				.sorted(Comparator.comparing(j -> j.getNumeric("mes_tj_rate"), Comparator.reverseOrder()))
				.collect(Collectors.toList());
		DataTable temps = new DataTable();
		temps.addRows(datas);
		params.setObject("ds_tj_mo", temps);
	}

	/**
	 * Reads the user's stored thresholds for the current menu and parses them from JSON into
	 * prm_data. With no stored row it uses the defaults: rate thresholds 60 for materials and 40
	 * for material-process, and weights of 0.5 for both the completed and the stopped case.
	 */
	private void getLocalPrmData(DataRow row) {
		String sql = "select global_id,local_prm_value  from bs_local_prm where user_code =:user_code and local_prm_code =:local_prm_code ";
		DataRow in = new DataRowImpl();
		in.setObject("user_code", requestHelper.getUser().getUserCode());
		in.setObject("local_prm_code", requestHelper.getMenuCode());
		DataRow dataRow = masterDaoHelper.selectOne(sql, in);

		if (null == dataRow) {
			DataRow temp = new DataRowImpl();
			temp.setObject("comp_mtrl_rate", 60);
			temp.setObject("comp_mtrl_seq", 0.5);
			temp.setObject("comp_mtrl_wp_rate", 40);
			temp.setObject("comp_mtrl_wp_seq", 0.5);

			temp.setObject("stop_mtrl_rate", 60);
			temp.setObject("stop_mtrl_seq", 0.5);
			temp.setObject("stop_mtrl_wp_rate", 40);
			temp.setObject("stop_mtrl_wp_seq", 0.5);
			row.setObject("prm_data", temp);
		} else {
			DataRowImpl temp = CoreUtils.jsonToObject(dataRow.getString("local_prm_value"), DataRowImpl.class);
			row.setObject("prm_data", temp);
		}
	}

	/**
	 * Adds the candidate row b itself to ds_tj_mo and copies the computed rates and type onto it;
	 * mtrl_tf_type gets the same value as mes_tj_mtrl_tf_type.
	 */
	private void analystReForDsTjMo(DataRow row, DataRowImpl b) {
		DataTable dsTjMo = null;
		if (row.exists("ds_tj_mo")) {
			dsTjMo = row.getObject("ds_tj_mo", DataTable.class);
		} else {
			dsTjMo = new DataTable();
		}
		row.setObject("ds_tj_mo", dsTjMo);

		dsTjMo.add(b);
		b.setObject("mes_mtrl_rate", row.getObject("mes_mtrl_rate"));
		b.setObject("mes_mtrl_wp_rate", row.getObject("mes_mtrl_wp_rate"));
		b.setObject("mes_tj_rate", row.getObject("mes_tj_rate"));
		b.setObject("mes_tj_mtrl_tf_type", row.getObject("mes_tj_mtrl_tf_type"));
		b.setObject("mtrl_tf_type", row.getObject("mes_tj_mtrl_tf_type"));
	}

	/**
	 * For tf_mo_stat 2 a candidate fails only when both rates are under the stop thresholds.
	 * Otherwise mes_tj_rate = mes_mtrl_rate * stop_mtrl_seq + mes_mtrl_wp_rate * stop_mtrl_wp_seq,
	 * and the type is 3 when that is above 0, else 4. Example with defaults: rates 50 and 45 pass
	 * on the second rate, and 50*0.5 + 45*0.5 = 47.5 gives type 3.
	 */
	private void analystReForNotTfMoStat(DataRow params, DataRow row) {
		// 未开工要满足
		if (params.getInt("tf_mo_stat") == 2) {
			DataRowImpl prmData = row.getObject("prm_data", DataRowImpl.class);
			BigDecimal mtrlSin = prmData.getNumeric("stop_mtrl_rate");
			BigDecimal mtrlWpSin = prmData.getNumeric("stop_mtrl_wp_rate");
			BigDecimal mtrlRate = row.getObject("mes_mtrl_rate", BigDecimal.class);
			BigDecimal mtrlWpRate = row.getObject("mes_mtrl_wp_rate", BigDecimal.class);
			if (!NumberUtils.greaterEqual(mtrlRate, mtrlSin) && !NumberUtils.greaterEqual(mtrlWpRate, mtrlWpSin)) {
				row.setObject("end", "y");
				return;
			}
			BigDecimal stopMtrlSeq = prmData.getNumeric("stop_mtrl_seq");
			BigDecimal stopMtrlPosSeq = prmData.getNumeric("stop_mtrl_wp_seq");
			BigDecimal tjRate = NumberUtils.add(NumberUtils.multiply(mtrlRate, stopMtrlSeq),
					NumberUtils.multiply(mtrlWpRate, stopMtrlPosSeq));
			if (NumberUtils.greater(tjRate, BigDecimal.ZERO)) {
				row.setInt("mes_tj_mtrl_tf_type", 3);
			} else {
				row.setInt("mes_tj_mtrl_tf_type", 4);
			}
			row.setObject("mes_tj_rate", tjRate);
		}
	}

	/**
	 * The same test for tf_mo_stat 1 with the comp_* settings, giving type 2 when the weighted
	 * rate is above 0 and 1 otherwise. Example with defaults: rates 75 and 30 pass because 75
	 * reaches 60, and 75*0.5 + 30*0.5 = 52.5 gives type 2.
	 */
	private void analystReForIsTfMoStat(DataRow params, DataRow row) {
		// 已完工要满足
		if (params.getInt("tf_mo_stat") == 1) {
			DataRowImpl prmData = row.getObject("prm_data", DataRowImpl.class);
			BigDecimal mtrlSin = prmData.getNumeric("comp_mtrl_rate");
			BigDecimal mtrlWpSin = prmData.getNumeric("comp_mtrl_wp_rate");
			BigDecimal mtrlRate = row.getObject("mes_mtrl_rate", BigDecimal.class);
			BigDecimal mtrlWpRate = row.getObject("mes_mtrl_wp_rate", BigDecimal.class);
			if (!NumberUtils.greaterEqual(mtrlRate, mtrlSin) && !NumberUtils.greaterEqual(mtrlWpRate, mtrlWpSin)) {
				row.setObject("end", "y");
			} else {
				BigDecimal compMtrlSeq = prmData.getNumeric("comp_mtrl_seq");
				BigDecimal compMtrlPosSeq = prmData.getNumeric("comp_mtrl_wp_seq");
				BigDecimal tjRate = NumberUtils.add(NumberUtils.multiply(mtrlRate, compMtrlSeq),
						NumberUtils.multiply(mtrlWpRate, compMtrlPosSeq));
				if (NumberUtils.greater(tjRate, BigDecimal.ZERO)) {
					row.setInt("mes_tj_mtrl_tf_type", 2);
				} else {
					row.setInt("mes_tj_mtrl_tf_type", 1);
				}
				row.setObject("mes_tj_rate", tjRate);
			}
		}
	}

	/**
	 * Percentage of the current mo's distinct material-process-SKU keys found in the candidate:
	 * new_wp_num / old_wp_num * 100. Example: 6 of 8 gives 75.
	 */
	private void analystReForMtrlWpRate(DataRow row) {
		long newNum = row.getLong("new_wp_num");
		long oldNum = row.getLong("old_wp_num");
		BigDecimal n1 = BigDecimal.valueOf(newNum);
		BigDecimal n2 = BigDecimal.valueOf(oldNum);
		BigDecimal divide = NumberUtils.multiply(NumberUtils.divide(n1, n2), 100);
		row.setObject("mes_mtrl_wp_rate", divide);
	}

	/**
	 * Overwrites new_wp_num with the number of distinct candidate keys (mtrl_code + wp_code +
	 * sku_code) that also occur in the current mo. A null part joins as the text null, so a null
	 * sku_code still forms a stable key; rows blank in all three parts are ignored.
	 */
	private void analystReForNewWpNum(DataRow row) {
		DataTable dsOldWpMtrl = row.getObject("ds_old_wp_mtrl", DataTable.class);
		DataTable dsNewWpMtrl = row.getObject("ds_new_wp_mtrl", DataTable.class);
		Map<String, Object> countOldMtrl = new HashMap<>(16);
		Map<String, Object> count = new HashMap<>(16);
		dsOldWpMtrl.forEach(j -> {
			String mtrlCode = j.getString("mtrl_code");
			String skuCode = j.getString("sku_code");
			String wpCode = j.getString("wp_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
				return;
			}
			countOldMtrl.put(mtrlCode + wpCode + skuCode, j);
		});

		dsNewWpMtrl.forEach(k -> {
			String mtrlCode = k.getString("mtrl_code");
			String skuCode = k.getString("sku_code");
			String wpCode = k.getString("wp_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
				return;
			}
			String key = mtrlCode + wpCode + skuCode;
			if (countOldMtrl.containsKey(key)) {
				count.put(key, countOldMtrl.get(key));
			}
		});
		row.setInt("new_wp_num", count.size());
	}

	/**
	 * Distinct candidate rows by material, process and SKU. The HashMap keeps the last row for
	 * each key and gives no particular order, which does not matter because only membership and
	 * counts are used.
	 */
	private void analystReForDsNewWpMtrl(DataRow row) {
		DataTable dts = row.getObject("ds_new_one_loc", DataTable.class);
		Map<String, Object> count = new HashMap<>(16);
		DataTable dsNewWpMtrl = new DataTable();
		row.setObject("ds_new_wp_mtrl", dsNewWpMtrl);
		dts.forEach(j -> {
			String mtrlCode = j.getString("mtrl_code");
			String skuCode = j.getString("sku_code");
			String wpCode = j.getString("wp_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
				return;
			}
			count.put(mtrlCode + wpCode + skuCode, j);
		});

		Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
		while (iterator.hasNext()) {
			dsNewWpMtrl.add((DataRowImpl) iterator.next().getValue());
		}
	}

	/**
	 * Material percentage new_num / old_num * 100; for example 3 of 4 distinct material-SKU keys
	 * gives 75.
	 */
	private void analystReForMtrlRate(DataRow row) {
		long newNum = row.getLong("new_num");
		long oldNum = row.getLong("old_num");
		BigDecimal n1 = BigDecimal.valueOf(newNum);
		BigDecimal n2 = BigDecimal.valueOf(oldNum);
		BigDecimal divide = NumberUtils.multiply(NumberUtils.divide(n1, n2), 100);
		row.setObject("mes_mtrl_rate", divide);
	}

	/**
	 * new_num becomes the count of distinct candidate material-SKU keys also present in the
	 * current mo; rows with blank material and blank SKU are ignored.
	 */
	private void analystReForNewNum(DataRow row) {
		DataTable dsOldMtrl = row.getObject("ds_old_mtrl", DataTable.class);
		DataTable dsNewMtrl = row.getObject("ds_new_mtrl", DataTable.class);
		Map<String, Object> countOldMtrl = new HashMap<>(16);
		Map<String, Object> count = new HashMap<>(16);
		dsOldMtrl.forEach(j -> {
			String mtrlCode = j.getString("mtrl_code");
			String skuCode = j.getString("sku_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
				return;
			}
			countOldMtrl.put(mtrlCode + skuCode, j);
		});

		dsNewMtrl.forEach(k -> {
			String mtrlCode = k.getString("mtrl_code");
			String skuCode = k.getString("sku_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
				return;
			}
			String key = mtrlCode + skuCode;
			if (countOldMtrl.containsKey(key)) {
				count.put(key, countOldMtrl.get(key));
			}
		});
		row.setInt("new_num", count.size());
	}

	/**
	 * Distinct candidate rows by material and SKU into ds_new_mtrl, rebuilt for each candidate.
	 */
	private void analystReForDsNewMtrl(DataRow row) {
		DataTable dts = row.getObject("ds_new_one_loc", DataTable.class);
		Map<String, Object> count = new HashMap<>(16);
		DataTable dsNewMtrl = new DataTable();
		row.setObject("ds_new_mtrl", dsNewMtrl);
		dts.forEach(j -> {
			String mtrlCode = j.getString("mtrl_code");
			String skuCode = j.getString("sku_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
				return;
			}
			count.put(mtrlCode + skuCode, j);
		});

		Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
		while (iterator.hasNext()) {
			dsNewMtrl.add((DataRowImpl) iterator.next().getValue());
		}
	}

	/**
	 * Filters ds_new_mo_loc to the locations of new_mo_code, the candidate of the current pass.
	 */
	private void analystReForDsNewOneLoc(DataRow row) {
		DataTable dts = row.getObject("ds_new_mo_loc", DataTable.class);
		String newMoCode = row.getString("new_mo_code");
		DataTable dsNewOneLoc = new DataTable();
		row.setObject("ds_new_one_loc", dsNewOneLoc);
		dts.forEach(j -> {
			String moCode = j.getString("mo_code");
			if (newMoCode.equals(moCode)) {
				dsNewOneLoc.add(j);
			}
		});
	}

	/**
	 * Distinct material-process-SKU rows of the current mo into ds_old_wp_mtrl, with their count
	 * as old_wp_num, the denominator of the material-process rate.
	 */
	private void analystReDsOldWpMtrl(DataRow row) {
		DataTable dts = row.getObject("ds_old_mo_loc", DataTable.class);
		Map<String, Object> count = new HashMap<>(16);
		DataTable dsOldWpMtrl = new DataTable();
		row.setObject("ds_old_wp_mtrl", dsOldWpMtrl);
		dts.forEach(b -> {
			String mtrlCode = b.getString("mtrl_code");
			String skuCode = b.getString("sku_code");
			String wpCode = b.getString("wp_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(wpCode)) {
				return;
			}
			count.put(mtrlCode + wpCode + skuCode, b);
		});

		Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
		while (iterator.hasNext()) {
			dsOldWpMtrl.add((DataRowImpl) iterator.next().getValue());
		}
		row.setInt("old_wp_num", count.size());
	}

	/**
	 * Distinct material-SKU rows of the current mo into ds_old_mtrl, with their count as old_num,
	 * the denominator of the material rate.
	 */
	private void analystReDsOldMtrl(DataRow row) {
		DataTable dts = row.getObject("ds_old_mo_loc", DataTable.class);
		Map<String, Object> count = new HashMap<>(16);
		DataTable dsOldMtrl = new DataTable();
		row.setObject("ds_old_mtrl", dsOldMtrl);
		dts.forEach(b -> {
			String mtrlCode = b.getString("mtrl_code");
			String skuCode = b.getString("sku_code");
			if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
				return;
			}
			count.put(mtrlCode + skuCode, b);
		});

		Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
		while (iterator.hasNext()) {
			dsOldMtrl.add((DataRowImpl) iterator.next().getValue());
		}
		row.setInt("old_num", count.size());
	}

	/**
	 * Loads the material locations of all candidate mos in one query, using inside the tmp_newmo
	 * CTE the same candidate filters as analystReDsNewMo. It keeps only materials listed in the
	 * candidate's bs_mn_mtrl, with tn_qty above 0 when bsp0001 is 0, and throws when nothing is
	 * found.
	 */
	private void analystReDsNewMoLoc(DataRow params, DataRow row) {
		DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
		// 取出父功能参数里面 工序，设备工序
		setPtOrPlList(params);
		List<String> ptList = (List<String>) params.getObject("pt_list", List.class);
		List<String> plList = (List<String>) params.getObject("pl_list", List.class);
		DataRow in = new DataRowImpl();
		in.setObject("org_code", bsMoHd.getObject("org_code"));
		in.setObject("mo_code", bsMoHd.getObject("mo_code"));
		in.setObject("phase_code", bsMoHd.getObject("phase_code"));
		// Only mos created in the last 180 days by server time, with pbdate between init_pbdate
		// and init_pedate.
		in.setObject("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		in.setObject("start", params.getObject("init_pbdate"));
		in.setObject("end", params.getObject("init_pedate"));
		in.setObject("is_prochk", "y");
		in.setObject("is_cancel", "n");

		String sql = "with tmp_newmo as (\n" + "select a.mo_code,a.org_code  \n"
				+ "from bs_mo a\n  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n"
				+ "left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n"
				+ "where a.mo_type in (0,3) \n  and a.mo_stat in (1,2,5)\n  and a.phase_code=:phase_code  \n  and a.is_prochk=:is_prochk  \n"
				+ "  and a.include_pos=1  " + " and a.is_cancel=:is_cancel  \n" + "  and a.mo_code<>:mo_code \n"
				+ "  and a.org_code=:org_code \n" + "  and b.pbdate between :start and :end\n"
				+ "  and a.created_date >:created_date  ";

		if (!ptList.isEmpty()) {
			sql += " and a.pt_code in (:pt_list) ";
			in.setObject("pt_list", ptList);
		}

		// 设备工序
		if (!plList.isEmpty()) {
			sql += " and b.pl_code in (:pl_list) ";
			in.setObject("pl_list", plList);
		}

		// 子件合并
		if (bsMoHd.existsAndNotEmpty("mo_grp")) {
			sql += " and a.mo_grp = :mo_grp";
			in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
		} else {
			sql += " and a.mo_grp is null";
		}

		// 客户合并
		if (params.existsAndNotEmpty("cust_code")) {
			sql += " and a.cust_code = :cust_code";
			in.setObject("cust_code", params.getObject("cust_code"));
		}

		sql += " )" + "select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n"
				+ "   case when b.is_use_sku='y' then a.sku_code else null end sku_code\n"
				+ "from bs_mo_mtrlloc a \n"
				+ "   inner join bs_mtrl b on a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n"
				+ "where a.org_code=:org_code \n"
				+ "and b.mtrl_spcl in (1,4,5) ";

		String temp = " and exists(select 1 from tmp_newmo y where a.org_code=y.org_code and a.mo_code=y.mo_code) and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code";

		// 组装下舍剩数量
		int bsp0001 = bsPhasePrmService.getInt(params.getString("org_code"), bsMoHd.getString("phase_code"), "bsp0001",
				true);
		if (0 == bsp0001) {
			temp += " and x.tn_qty>0 ";
		}

		// The closing parenthesis ends the bs_mn_mtrl exists clause whether or not the tn_qty
		// condition was added.
		temp = temp + " ) ";
		sql += temp;
		DataTable dts = masterDaoHelper.select(sql, in);

		if (dts.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator"));
		}
		row.setObject("ds_new_mo_loc", dts);
	}

	// 查询MO对应的仓位
	private void analystReDsOldMoLoc(DataRow params, DataRow row) {
		// Distinct locations of the current mo for materials in its structure, restricted to
		// tn_qty above 0 when bsp0001 is 0; it throws when none exist.
		DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
		String sql =
			"select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n" + 
			" case when b.is_use_sku='y' then a.sku_code else null end sku_code\n" + 
			"from bs_mo_mtrlloc a \n" + 
			" inner join bs_mtrl b on a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n" + 
			"where a.org_code=:org_code \n" + 
			"and a.mo_code =:mo_code \n" + 
			"and b.mtrl_spcl in (1,4,5)";
		String temp = " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code \n" + 
			"and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code) ";
		
		
		int bsp0001 = bsPhasePrmService.getInt(
				params.getString("org_code"), bsMoHd.getString("phase_code"),
				"bsp0001",
				true);
		
		if(0 == bsp0001) {
			
			// This replaces the condition built above instead of adding to it.
			temp = " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code \n" + 
				"and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code and x.tn_qty>0) ";
		}
		
		DataRow in = new DataRowImpl();
		in.setObject("org_code", bsMoHd.getObject("org_code"));
		in.setObject("mo_code", bsMoHd.getObject("mo_code"));
		
		sql = sql + temp;
		
		DataTable dts = this.masterDaoHelper.select(sql, in);
		
		if(dts.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator"));
			
		}

		row.setObject("ds_old_mo_loc", dts);
	}

	// 分析更新MO参数
	private void analystReMoDataParams(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "mo_code", "init_pbdate", "init_pedate", "tf_mo_stat"}, 3);
		checkHelper.checkParams(params,
				new String[] { "pt_list", "pl_list"}, 1);
		
	}

	// 查询新MO的数据
	private void analystReDsNewMo(DataRow params, DataRow row) {
		// Candidate mos: same phase, mo_type 0 or 3, mo_stat 1, 2 or 5, is_prochk y, not
		// cancelled, include_pos 1, not the current mo, created in the last 180 days and with
		// pbdate inside the init range. They are filtered by pt_list, pl_list and cust_code when
		// given and always by matching mo_grp. Rates start at 0 and mes_tj_mtrl_tf_type at 1,
		// results are ordered by pbdate and stored as ds_new_mo, and an empty result throws.
		DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
		// setPtOrPlList fills empty lists from the current mo, so an empty list from the caller
		// still narrows the candidates unless the mo has no pt_code or pl_code.
		setPtOrPlList(params);
		List<String> ptList = params.getObject("pt_list", List.class);
		List<String> plList = params.getObject("pl_list", List.class);
		String sql =
			"select a.mo_type,cast (0 as numeric(10,2)) mes_tj_rate,\n" + 
			"cast(0 as numeric(10, 2))  mes_mtrl_rate,\n" + 
			"cast(0 as numeric(10, 2))  mes_mtrl_wp_rate,\n" + 
			"cast(1 as numeric(4))  mes_tj_mtrl_tf_type,\n" + 
			"a.mo_code,a.cust_code,b.pl_code,e.mtrl_code prod_code,a.mo_stat,b.pbdate, b.pedate,a.pt_code,a.mo_grp \n" + 
			",e.mtrl_name as prod_name, e.mtrl_desc as prod_desc, a.init_pbdate ,a.init_pedate \n" + 
			"from bs_mo a\n" + 
			"  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n" + 
			"left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n" + 
			"where a.mo_type in (0,3) \n" + 
			"  and a.mo_stat in (1,2,5) \n" + 
			"  and a.phase_code=:phase_code \n" + 
			"  and a.is_prochk=:is_prochk \n" + 
			"  and a.include_pos=1 " + 
			"  and a.is_cancel=:is_cancel\n" + 
			"  and a.mo_code<>:mo_code\n" + 
			"  and a.org_code=:org_code\n" + 
			"  and b.pbdate between :start and :end\n" + 
			"  and a.created_date >:created_date";
		
		DataRow in = new DataRowImpl();
		in.setObject("org_code", bsMoHd.getObject("org_code"));
		in.setObject("mo_code", bsMoHd.getObject("mo_code"));
		in.setObject("phase_code", bsMoHd.getObject("phase_code"));
		in.setObject("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		in.setObject("start", params.getObject("init_pbdate"));
		in.setObject("end", params.getObject("init_pedate"));
		in.setObject("is_prochk", "y");
		in.setObject("is_cancel", "n");
		
		if(!ptList.isEmpty()) {
			sql =  sql + " and a.pt_code in (:pt_list) ";
			in.setObject("pt_list", ptList);
		}
		
		if(!plList.isEmpty()) {
			sql =  sql + " and b.pl_code in (:pl_list) ";
			in.setObject("pl_list", plList);
		}
		
		if(bsMoHd.existsAndNotEmpty("mo_grp")) {
			sql = sql + " and a.mo_grp = :mo_grp";
			in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
		} else {
			sql =  sql + " and a.mo_grp is null";
		}
		
		if(params.existsAndNotEmpty("cust_code")) {
			sql = sql + " and a.cust_code = :cust_code";
			in.setObject("cust_code", params.getObject("cust_code"));
		}
		
		sql = sql + " order by b.pbdate ";
		
		
		DataTable dts = this.masterDaoHelper.select(sql, in);
		
		if(dts.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator"));
			
		}
		
		row.setObject("ds_new_mo", dts);
	}

	// 检查产品线和计划线列表，两者都有值时标记结束
	private void ckPtOrPlList(DataRow params) {
		if (params.notExistsOrIsEmpty("pt_list")) {
			List<String> ptList = new ArrayList<>();
			params.setObject("pt_list", ptList);
		}
		
		if (params.notExistsOrIsEmpty("pl_list")) {
			List<String> plList = new ArrayList<>();
			params.setObject("pl_list", plList);
		}
		List<String> ptList = params.getObject("pt_list", List.class);
		List<String> plList = params.getObject("pl_list", List.class);
		// Example: pt_list [P1] with pl_list [] does not set end, so setList goes on to fill
		// pl_list.
		boolean flag = true;
		if(ptList.isEmpty() || plList.isEmpty()) {
			flag = false;
		}
		if(flag) {
			params.setString("end", "y");
		} 
	}

	// 计算产品分作业线的参数
	private void setPtOrPlListParams(DataRow params) {
		checkHelper.checkParams(params, new String[] {"org_code", "mo_code"}, 3);
	}

	// 列表为空时，用MO的产品线和排程的计划线补充
	private void setList(DataRow params) {
		List<String> ptList = params.getObject("pt_list", List.class);
		List<String> plList = params.getObject("pl_list", List.class);
		DataRow row = params.getObject("temp_row", DataRow.class);
		// The lists are changed in place, so the objects already stored on params gain the values.
		if(ptList.isEmpty()) {
			DataRow moHd = row.getObject("bs_mo_fm_hd", DataRow.class);
			if(moHd.existsAndNotEmpty("pt_code")) {
				ptList.add(moHd.getString("pt_code"));
			}
		}
		
		if(plList.isEmpty()) {
			// is_pl_list_null y keeps pl_list empty, so no pl_code filter is applied later.
			if(params.existsAndNotEmpty("is_pl_list_null") && "y".equals(params.getString("is_pl_list_null"))) {
				return;
			}
			DataRow dataRow = row.getObject("mo_sched_hd", DataRow.class);
			if(dataRow.existsAndNotEmpty("pl_code")) {
				plList.add(dataRow.getString("pl_code"));
			}
		}
	}

	/**
	 * Loads bs_mo_sched and bs_mo of params.mo_code into temp_row, each only when temp_row does
	 * not hold it yet.
	 */
	private void setArGetData(DataRow params) {
		if(params.notExists("temp_row")) {
			params.setObject("temp_row", DataRowImpl.create());
		}
		
		DataRow row = params.getObject("temp_row", DataRow.class);
		// 查询MO排程，用于获取计划线
		if(row.notExists("mo_sched_hd")) {
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mo_sched");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			// 查询明细数据
			in.setLong("check_type", 1);
			DataRow dataRow = checkHelper.checkData(in);
			row.setObject("mo_sched_hd", dataRow);
		}
		 
		// 查询MO主表
		if(row.notExists("bs_mo_fm_hd")) {
			DataRow in = new DataRowImpl();
			in.setString("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("mo_code", params.getObject("mo_code"));
			// 查询明细数据
			in.setLong("check_type", 1);
			DataRow dataRow = checkHelper.checkData(in);
			row.setObject("bs_mo_fm_hd", dataRow);
		}
		 
	}

	// 查询mo主表数据
	private void analystReGetMo(DataRow params, DataRow row) {
		// Looks up the current mo and stores it as mo_hd, which the later analysis steps read for
		// org, phase and mo_grp.
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1L);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("mo_hd", dataRow);
		
	}

	// 记录日志
	private void cancelMotfsAddLog(DataRow params) {
		// Writes a document log with event EVT_MES00019 and doc_src_type 3 for the mo, remarked
		// with mes.msg.0322.
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code",
				params.getObject("org_code"));
		bsLogDto.getBody().setObject(
				"evt_code",
				"EVT_MES00019");
		bsLogDto.getBody().setObject("doc_code", params.getObject("mo_code"));
		bsLogDto.getBody().setObject("doc_src_type", 3);
		bsLogDto.getBody().setObject("remark",
				messageHelper.get("mes.msg.0322"));
		bsService.insertBsDocLog(bsLogDto);
	}

	// 删除转换信息
	private void cancelMotfsDelMoTf(DataRow params)
	{
		// Deletes the bs_mo_tf row by tf_code, passed as old_tf_code like the other deleteTable
		// and updateTable keys in this class, and writes a log entry of type d holding that key.
		DataRow del = new DataRowImpl();
		del.setObject("old_tf_code", params.getObject("tf_code"));
		masterDaoHelper.deleteTable("bs_mo_tf", del);
		
		DataRow logParams = new DataRowImpl();
		logParams.setObject("log_type", "d");
		logParams.setObject("log_data", del);
		logParams.setObject("doc_code", params.getObject("mo_code"));
		logParams.setObject("remark", messageHelper.get("mes.msg.0322"));
		masterDaoHelper.insertImsLog(logParams);
	}

	//新增转换单日志
	private void saveUpMoTfsLog(DataRow params) {
        

        // Reads mo_hd stored by checkUpMoTfsBsMo. The log row carries the requested types with
        // both bind flags n; old_* values are added only when an existing sheet was updated.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow bsMoHd = row.getObject("mo_hd", DataRow.class);
        

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code",
                "EVT_MES00018");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        

        DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
        otherBsLogRow.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        otherBsLogRow.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        otherBsLogRow.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        otherBsLogRow.setObject("post_tf_type", params.getObject("post_tf_type"));
        otherBsLogRow.setObject("is_rx_bind_k", "n");
        otherBsLogRow.setObject("is_rx_bind_c", "n");
        

        // The marker set by checkUpMoTfsTfIsEmpty tells an insert from an update; without it,
        // bs_mo_tf_hd holds the sheet as it was before saveUpMoTfsUp ran.
        if (row.notExists("bs_mo_tf_is_empty")) {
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

	//修改转换单
	private void saveUpMoTfsUp(DataRow params) {

        // Updates the existing sheet. Each field is set as old_* from bs_mo_tf_hd and as the new
        // value; btf_user and btf_date take the current user and server time, and both bind flags
        // reset to n. With mo_code_t the target fields come from mo_hd_new on row; without it they
        // are set null.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);

        // A new sheet is handled by saveUpMoTfsAdd instead, so this step does nothing for it.
        if (row.exists("bs_mo_tf_is_empty")) {
            return;
        }

        DataRow bsMoTfHd = row.getObject("bs_mo_tf_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_tf_code", bsMoTfHd.getObject("tf_code"));
        up.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
        up.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        

        up.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
        up.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        

        up.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
        up.setObject("is_rx_bind_k", "n");
        

        up.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
        up.setObject("is_rx_bind_c", "n");
        

        up.setObject("old_btf_user", bsMoTfHd.getObject("btf_user"));
        up.setObject("btf_user", requestHelper.getUser().getUserCode());
        

        up.setObject("old_btf_date", bsMoTfHd.getObject("btf_date"));
        up.setObject("btf_date", masterDaoHelper.getServerDateTime());
        

        up.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
        up.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        up.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
        up.setObject("post_tf_type", params.getObject("post_tf_type"));
        
        // mo_hd_new must be on row whenever mo_code_t is given, since its mo_code, prod_code and
        // pl_code become the target fields.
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

        // A log entry of type m holds the whole update row, old and new values together.
        masterDaoHelper.updateTable("bs_mo_tf", up);

        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", up);
        logParams.setObject("doc_code", tf.getObject("mo_code"));
        logParams.setObject("remark", messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);

    
}

	//插入转换单
    private void saveUpMoTfsAdd(DataRow params) {

        // Inserts a new sheet only when checkUpMoTfsTfIsEmpty found no active one. tf_code comes
        // from bsService.createCode with rule BS_TF_CODE; org, mo, product and pl codes come from
        // tf, the four types from params, and tf_stat starts at 1.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow tf = params.getObject("tf", DataRow.class);

        if (row.notExists("bs_mo_tf_is_empty")) {
            return;
        }

        DataRow selParams = new DataRowImpl();
        selParams.setObject("org_code", tf.getObject("org_code"));
        selParams.setObject("dn_rule_code", "BS_TF_CODE");
        String tfCode = bsService.createCode(selParams);

        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tfCode);
        in.addAll(tf, new String[] { "org_code", "mo_code", "prod_code", "pl_code" });
        in.addAll(params, new String[] { "mtrl_tf_type", "tf_mo_stat", "mtool_tf_type", "post_tf_type" });
        in.setObject("is_rx_bind_k", "n");
        in.setObject("is_rx_bind_c", "n");
        in.setObject("tf_stat", 1);
        in.setObject("btf_user", requestHelper.getUser().getUserCode());
        in.setObject("btf_date", masterDaoHelper.getServerDateTime());
        if (params.existsAndNotEmpty("mo_code_t")) {
            DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);
            
            in.setObject("mo_code_t", moHdNew.getObject("mo_code"));
            in.setObject("prod_code_t", moHdNew.getObject("prod_code"));
            in.setObject("pl_code_t", moHdNew.getObject("pl_code"));
            
        }
        // The insert is followed by a log entry of type a holding the inserted row.
        masterDaoHelper.insertTable("bs_mo_tf", in);

        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "a");
        logParams.setObject("log_data", in);
        logParams.setObject("doc_code", tf.getObject("mo_code"));
        logParams.setObject("remark", messageHelper.get("mes.msg.0241"));
        masterDaoHelper.insertImsLog(logParams);

    }

    //保存MO转换单参数
    private void saveUpMoTfsParams(DataRow params) {
        // Requires tf and row as well as the four types, so checkUpMoTfs must have run on the same
        // params.
        checkHelper.checkParams(params, new String[] { "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type", "tf", "row" }, 3);
    }

    // 检查bs_mo主表数据
    private void checkUpMoTfsBsMo(DataRow params) {
        // Rejects the mo when mo_stat is 4, when is_tf_lock is y with no tf_lock_date or a lock
        // set within the last 3 minutes, when is_prochk is n, or when is_cancel is y. Example: a
        // lock 150 s old gives 150000 ms <= 180000 ms and is rejected; one 181 s old passes.
        DataRow tf = params.getObject("tf", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", tf.getObject("org_code"));
        in.setObject("mo_code", tf.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = this.checkHelper.checkData(in);
        if ((4) == dataRow.getInt("mo_stat")) {
            throw new BusinessException(
                    checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat"));
        }
        if ("y".equals(dataRow.getString("is_tf_lock"))) {
            Date tfLockDate = dataRow.getDate("tf_lock_date");
            if (null == tfLockDate) {
                String msg = messageHelper
                        .getAsFormat("common.detail.not.empty",
                                messageHelper.getColumn("tf_lock_date"));
                throw new BusinessException(msg);
            }
            Date currTime = masterDaoHelper.getServerDateTime();
            if ((currTime.getTime() - tfLockDate.getTime()) <= 3 * 60 * 1000) {
                String msg = messageHelper.getAsFormat("mes.msg.0319",
                        tf.getObject("mo_code"));
                throw new BusinessException(msg);
            }
        }
        if ("n".equals(dataRow.getString("is_prochk"))) {
            String paramMoCode = messageHelper.getColumn("mo_code");
            String msg = messageHelper.getAsFormat("mes.msg.0220",
                    paramMoCode, dataRow.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        if ("y".equals(dataRow.getString("is_cancel"))) {
            String paramMoCode = messageHelper.getColumn("mo_code");
            String msg = messageHelper.getAsFormat("mes.msg.0321",
                    paramMoCode, dataRow.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        // mo_hd is stored only after every check passed, so a stored mo_hd means the mo was
        // accepted.
        DataRow row4 = params.getObject("row", DataRow.class);
        row4.setObject("mo_hd", dataRow);

    }

    //检查bs_mo_tf数据
    private void checkUpMoTfsTfIsNotEmpty(DataRow params) {
        // For an existing sheet (tf_code given), loads it by tf_code and org. It throws
        // mes.msg.0318 when the sheet is absent and rejects tf_stat 2, then stores the sheet as
        // bs_mo_tf_hd for saveUpMoTfsUp and the log.
        DataRow tf = params.getObject("tf", DataRow.class);

        if (tf.notExistsOrIsEmpty("tf_code")) {
            return;
        }

        String tfCode = tf.getString("tf_code");
        DataRow in = new DataRowImpl();
        in.setObject("tf_code", tfCode);
        in.setObject("org_code", tf.getObject("org_code"));
        String sql = "select tf_code, org_code, mo_code, prod_code, pl_code, mtrl_tf_type, tf_mo_stat, is_rx_bind_k, is_rx_bind_c, mo_code_t, prod_code_t, pl_code_t, tf_stat, btf_user, btf_date, tf_user, tf_date, mtool_tf_type, post_tf_type from bs_mo_tf where tf_code =:tf_code and org_code = :org_code";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);

        if (null == dataRow) {
            String msg = messageHelper.getAsFormat("mes.msg.0318",
                    tf.getObject("mo_code"));
            throw new BusinessException(msg);
        }

        if ((2) == dataRow.getInt("tf_stat")) {
            throw new BusinessException(
                    checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "tf_stat"));
        }


        DataRow row2 = params.getObject("row", DataRow.class);
        row2.setObject("bs_mo_tf_hd", dataRow);

    }

    /**
     * 判断结转单是否为空<br>
     * 传入参数inJsonParam(A) tf<br>
     *
     * @param inParam inParams
     */
    private void checkUpMoTfsTfIsEmpty(DataRow inParam) {
        // For a new sheet (no tf_code), throws mes.msg.0960 when the mo already has an active
        // sheet (tf_stat 1); otherwise it marks row with bs_mo_tf_is_empty, the switch that
        // saveUpMoTfsAdd and saveUpMoTfsUp test.
        DataRow row = inParam.getObject("row", DataRow.class);
        DataRow tf = inParam.getObject("tf", DataRow.class);
        if (tf.existsAndNotEmpty("tf_code"))
            return;
        DataRow temp1 = new DataRowImpl();
        temp1.setObject("org_code", tf.getObject("org_code"));
        temp1.setObject("mo_code", tf.getObject("mo_code"));
        String sql = "select 1 from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat = 1 ";
        if (masterDaoHelper.hasData(sql, temp1)) {
            String msg = messageHelper.getAsFormat("mes.msg.0960", temp1.getObject("mo_code"));
            throw new BusinessException(msg);
        } else {
            row.setObject("bs_mo_tf_is_empty", "bs_mo_tf_is_empty");
        }
    }

    /**
     * 结转规则及基础信息检查<br>
     * 传入参数inJsonParam(A) tf_mo_stat、mtrl_tf_type、mtool_tf_type、post_tf_type、tf<br>
     * outJsonParam(A) row: 返回信息map<br>
     *
     * @param inJsonParam 入参
     */
    private void checkUpMoTfsParams(DataRow inJsonParam) {
        checkHelper.checkParams(inJsonParam, new String[] { "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type",
                "post_tf_type", "tf" }, 3);

        // row is created only when absent or empty; a row supplied by the caller is kept and
        // receives the check results.
        if (inJsonParam.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            inJsonParam.setObject("row", row);
        }

    }

    /**
     * Only valid rows (is_valid y) for the current user and for the menu code plus optional
     * key_ex; params.result may end up null.
     */
    private void queryLocalPrmData(DataRow inParam) {
        String sql = "select global_id,local_prm_value  from bs_local_prm where user_code =:user_code and "
                + "local_prm_code =:local_prm_code and is_valid = 'y' ";

        DataRow temp1 = new DataRowImpl();
        temp1.setObject("user_code", requestHelper.getUser().getUserCode());

        if (inParam.existsAndNotEmpty("key_ex"))
            temp1.setObject("local_prm_code", requestHelper.getMenuCode() + inParam.getString("key_ex"));
        else
            temp1.setObject("local_prm_code", requestHelper.getMenuCode());

        DataRow dataRow = masterDaoHelper.selectOne(sql, temp1);
        inParam.setObject("result", dataRow);

    }

    /**
     * Inserts the new setting as valid. local_prm_name is ims_menu_msg when given, else
     * mes.msg.0229 formatted with the menu's name key.
     */
    private void upLocalPrmAdd(DataRow inParam) {

        DataRow in = new DataRowImpl();
        in.setObject("user_code", requestHelper.getUser().getUserCode());
        if (inParam.existsAndNotEmpty("key_ex"))
            in.setObject("local_prm_code", requestHelper.getMenuCode() + inParam.getString("key_ex"));
        else
            in.setObject("local_prm_code", requestHelper.getMenuCode());

        if (inParam.existsAndNotEmpty("ims_menu_msg"))
            in.setObject("local_prm_name", inParam.getObject("ims_menu_msg"));
        else
            in.setObject("local_prm_name", messageHelper.getAsFormat("mes.msg.0229",
                    messageHelper.get("menu_name_key." + requestHelper.getMenuCode())));
        in.setObject("local_prm_value", inParam.getObject("local_prm_value"));
        in.setObject("is_valid", "y");
        masterDaoHelper.insertTable("bs_local_prm", in);
    }

    /**
     * Deletes the user's valid setting for the same code only when one exists, so a first save
     * inserts without deleting.
     */
    private void upLocalPrmDel(DataRow inParam) {
        String sql = "select global_id,local_prm_value  from bs_local_prm where user_code =:old_user_code and "
                + "local_prm_code =:old_local_prm_code and is_valid = 'y' ";

        DataRow temp1 = new DataRowImpl();
        temp1.setObject("old_user_code", requestHelper.getUser().getUserCode());
        if (inParam.existsAndNotEmpty("key_ex"))
            temp1.setObject("old_local_prm_code", requestHelper.getMenuCode() + inParam.getString("key_ex"));
        else
            temp1.setObject("old_local_prm_code", requestHelper.getMenuCode());
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp1);

        if (null != dataRow) {
            //删除现有的记录

            masterDaoHelper.deleteTable("bs_local_prm", temp1);

        }
    }

    /**
     * Splits tb_result by tf_m_stat 1, 2 and 3 into result_1 to result_3; rows with any other
     * value, such as 0, appear in none. result_4 takes tb_result_db only when its first row has a
     * mo_code, otherwise it stays empty.
     */
    private void statementsSepData(DataRow inParam) {
        DataRow result = new DataRowImpl();
        inParam.setObject("result", result);
        DataTable result1 = new DataTable();
        DataTable result2 = new DataTable();
        DataTable result3 = new DataTable();
        result.setObject("result_1", result1);//加工中
        result.setObject("result_2", result2);//临停
        result.setObject("result_3", result3);//已完工
        result.setObject("result_4", new DataTable());//未生产
        if (inParam.existsAndNotEmpty("tb_result_db")) {
            DataTable tbResultDb = inParam.getObject("tb_result_db", DataTable.class);
            if (tbResultDb.isNotEmpty() && tbResultDb.get(0).existsAndNotEmpty("mo_code"))
                result.setObject("result_4", tbResultDb);//未生产的生产单
        }
        if (inParam.existsAndNotEmpty("tb_result")) {
            DataTable tbResutl = inParam.getObject("tb_result", DataTable.class);
            tbResutl.forEach(b -> {
                if (b.getInt("tf_m_stat") == 1) {
                    result1.add(b);
                } else if (b.getInt("tf_m_stat") == 2) {
                    result2.add(b);
                } else if (b.getInt("tf_m_stat") == 3) {
                    result3.add(b);
                }
            });
        }

    }

    /**
     * Turns statement parameters into report keys: org_code to forg, mo_code to fm, mtrl_tf_type
     * to tfy, mo_code_t to tm and tf_mo_stat to ms. The mo's mo_grp picks the merge or no-merge
     * report, and tb_result and tb_result_db are copied back to params when produced.
     */
    private void statementsQueryData(DataRow inParam) {
        DataRow mo = new DataRowImpl();
        mo.setObject("model_code", "bs_mo");
        mo.setObject("org_code", inParam.getObject("org_code"));
        mo.setObject("mo_code", inParam.getObject("mo_code"));
        mo.setLong("check_type", 1);//字段检查
        DataRow dataRow = checkHelper.checkData(mo);


        DataRow in = new DataRowImpl();
        in.setObject("forg", inParam.getObject("org_code"));
        in.setObject("fm", inParam.getObject("mo_code"));
        in.setObject("tfy", inParam.getObject("mtrl_tf_type"));
        in.setObject("tm", inParam.getObject("mo_code_t"));
        in.setObject("ms", inParam.getObject("tf_mo_stat"));

        if (inParam.existsAndNotEmpty("wp_code"))
            in.setObject("wp_code", inParam.getObject("wp_code"));
        if (inParam.existsAndNotEmpty("wu_code"))
            in.setObject("wu_code", inParam.getObject("wu_code"));

        // fns_mo_flg is passed on even when empty; the report defaults it to n only when the key
        // is missing.
        if (inParam.exists("fns_mo_flg"))
            in.setObject("fns_mo_flg", inParam.getObject("fns_mo_flg"));

        if (dataRow.notExistsOrIsEmpty("mo_grp"))//不合并
            getTyNoMergeMoTfReport(in);
        else
            getTyMergeMoTfReport(in);

        if (in.exists("tb_result"))
            inParam.addAll(in, new String[] { "tb_result" });
        if (in.exists("tb_result_db"))
            inParam.addAll(in, new String[] { "tb_result_db" });

    }

    /**
     * Checks the mo with check_type 65 and _stat_values_not_mo_stat [3, 4], then looks up the
     * sheet with check_type 0. A null result throws mes.msg.0318, and tf_stat 2 throws
     * mes.msg.0323 with the status name.
     */
    private void checkCancelMotfsUpData(DataRow inParam) {
        //检查生产单状态符合
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", inParam.getString("org_code"));
        in.setString("mo_code", inParam.getString("mo_code"));
        in.setObject("_stat_values_not_mo_stat", Arrays.asList(3, 4));
        in.setLong("check_type", 65L);

        checkHelper.checkData(in);
        in.clear();
        //检查结转单
        in.setString("model_code", "bs_mo_tf");
        in.setString("tf_code", inParam.getString("tf_code"));
        in.setLong("check_type", 0L);

        DataRow dataRow = checkHelper.checkData(in);
        if (null == dataRow) {
            String errMsg = messageHelper.getAsFormat("mes.msg.0318", inParam.getString("mo_code"));
            throw new BusinessException(errMsg);
        }

        if (2 == dataRow.getInt("tf_stat")) {
            String msg = messageHelper.getAsFormat("mes.msg.0323", inParam.getString("mo_code"),
                    columnMapHelper.getColumnValueName("tf_stat", dataRow.getInt("tf_stat")));
            throw new BusinessException(msg);
        }

    }

    /**
     * 作废结转单传参检查<br>
     * 传入参数inJsonParam(A) tf_code<br>
     * 
     * @param inParam 入参
     */
    private void checkCancelMotfsUpParams(DataRow inParam) {
        // A missing tf_code is reported with mes.msg.0318 naming the mo, the same message used
        // when the sheet is not found.
        checkHelper.checkParams(inParam, new String[] { "org_code", "mo_code" }, 3);
        if (inParam.notExistsOrIsEmpty("tf_code")) {
            String msg = messageHelper.getAsFormat("mes.msg.0318", inParam.getObject("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * Requires wp_code and wu_code besides the statement keys, so the report and the eam and
     * post-load queries are narrowed to that unit.
     */
    public void queryStatementEts(DataRow inParam) {
        checkHelper.checkDataRow(inParam, new String[] { "org_code", "mo_code", "wu_code", "wp_code", "mtrl_tf_type",
                "tf_mo_stat" }, 3);
        queryStatements(inParam);
        queryEamDatas(inParam);
        queryPostLdDatas(inParam);
    }

    /**
     * Active post loads (pstld_stat 1) of the mo with employee, post and group names, narrowed by
     * wp_code and wu_code when given, into result.result_6; it needs params.result from
     * statementsSepData.
     */
    private void queryPostLdDatas(DataRow inParam) {
        String sql = "select a.global_id,a.pstld_user,i.em_name as pstld_name,a.ps_code,b.ps_name,\n"
                + "a.gop_code,c.gop_name\n" + "from mes_mo_post_ld a\n"
                + "left join bs_emp i on i.org_code = a.org_code and i.em_code = a.pstld_user \n"
                + "left join bs_post b on b.org_code = a.org_code  and a.ps_code = b.ps_code \n"
                + "left join bs_gop c on c.org_code = a.org_code and a.gop_code = c.gop_code \n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code and \n "
                + " a.pstld_stat = 1 ";

        DataRow temp = new DataRowImpl();
        temp.addAll(inParam, new String[] { "org_code", "mo_code" });
        if (inParam.existsAndNotEmpty("wp_code")) {
            sql += " and a.wp_code=:wp_code ";
            temp.setObject("wp_code", inParam.getObject("wp_code"));
        }
        if (inParam.existsAndNotEmpty("wu_code")) {
            sql += " and a.wu_code=:wu_code ";
            temp.setObject("wu_code", inParam.getObject("wu_code"));
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        DataRow result = inParam.getObject("result", DataRow.class);
        result.setObject("result_6", dts);
    }

    /**
     * Tools related to the mo (is_rel_mo y) with their names, narrowed the same way, into
     * result.result_5; it also needs params.result to exist.
     */
    private void queryEamDatas(DataRow inParam) {
        String sql = "select a.global_id,a.eam_code mtool_code,b.mtool_name  from mes_mo_eam a\n"
                + "left join bs_mtool b on a.org_code = b.org_code and a.eam_code = b.mtool_code \n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code and a.is_rel_mo ='y' ";
        DataRow temp = new DataRowImpl();
        temp.addAll(inParam, new String[] { "org_code", "mo_code" });
        if (inParam.existsAndNotEmpty("wp_code")) {
            sql += " and a.wp_code=:wp_code ";
            temp.setObject("wp_code", inParam.getObject("wp_code"));
        }
        if (inParam.existsAndNotEmpty("wu_code")) {
            sql += " and a.wu_code=:wu_code ";
            temp.setObject("wu_code", inParam.getObject("wu_code"));
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        DataRow result = inParam.getObject("result", DataRow.class);
        result.setObject("result_5", dts);
    }

    /**
     * Collects quantity figures for one process of a mo into params.row: ds_wp_wu_tqtys,
     * ds_wp_wu_pqty and ds_wp_tqtys, and with phase parameter mesp0129 equal to 2 also
     * ds_pre_wp_qty and ds_now_wp_qty. cfWpQtyParams must run first because it creates row and
     * mo_hd.
     */
    public void cfWpQty(DataRow inParam) {
        //参数检查
        cfWpQtyParams(inParam);
        cfWpQtyDsWpWuTqtys(inParam);
        cfWpQtyDsWpWuPqty(inParam);
        cfWpQtyDsWpTqtys(inParam);
        cfWpQtyDsPreWpQty(inParam);
        cfWpQtyDsNowWpQty(inParam);
    }

    /**
     * For the given process among collected processes (is_clct_wp y, par_wp_grp_type 0), one row
     * with a unit and the count of distinct non-cancelled units; selectOne keeps a single row.
     */
    private void cfWpQtyDsNowWpQty(DataRow inParam) {
        String sql = "with temp_wu as ( \n"
                + " select a.mo_tpwp_id,count(distinct b.wu_code) wu_cn\n"
                + " from bs_mo_tpwp a \n"
                + " left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n"
                + " where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.par_wp_grp_type=0 \n"
                + " group by a.mo_tpwp_id \n" + ")\n"
                + "select a.mo_tpwp_id,b.wu_code,c.wu_cn from bs_mo_tpwp a \n"
                + "left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n"
                + "left join temp_wu c on a.mo_tpwp_id=c.mo_tpwp_id\n"
                + "where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.wp_code=:wp_code and a.par_wp_grp_type=0 \n";


        DataRow row = inParam.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int mesp0129 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"), "mesp0129",
                true);
        // mesp0129 is read per org and phase of mo_hd; for any value other than 2, ds_now_wp_qty
        // is not set.
        if (2 == mesp0129) {
            DataRow t = new DataRowImpl();
            t.addAll(inParam, new String[] { "org_code", "mo_code", "wp_code" });
            DataRow dsNowWpQty = masterDaoHelper.selectOne(sql, t);
            inParam.getObject("row", DataRow.class).setObject("ds_now_wp_qty", dsNowWpQty);
        }
    }

    /**
     * Same shape for the collected processes named in bs_mo_tpstru as pre_clct_wp_code of the
     * given process, with pre_tqty summing wp_tqty over each such process.
     */
    private void cfWpQtyDsPreWpQty(DataRow inParam) {
        String sql = "with temp_wu as ( \n"
                + " select a.mo_tpwp_id,count(distinct b.wu_code) wu_cn\n"
                + " from bs_mo_tpwp a \n"
                + " left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n"
                + " where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.par_wp_grp_type=0 \n"
                + " and exists (select 1 from bs_mo_tpstru x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.wp_code=x.pre_clct_wp_code and x.wp_code=:wp_code)\n"
                + " group by a.mo_tpwp_id \n" + ")\n"
                + "select a.mo_tpwp_id,b.wu_code,c.wu_cn,\n"
                + "sum(b.wp_tqty) over(partition by a.mo_tpwp_id ) pre_tqty\n"
                + "from bs_mo_tpwp a \n"
                + "left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and b.is_cancel='n'\n"
                + "left join temp_wu c on a.mo_tpwp_id=c.mo_tpwp_id\n"
                + "where a.org_code=:org_code and a.mo_code=:mo_code and a.is_clct_wp='y' and a.par_wp_grp_type=0 \n"
                + "and exists (select 1 from bs_mo_tpstru x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.wp_code=x.pre_clct_wp_code  and x.wp_code=:wp_code)\n";


        DataRow row = inParam.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int mesp0129 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"), "mesp0129",
                true);
        if (2 == mesp0129) {
            DataRow temp1 = new DataRowImpl();
            temp1.addAll(inParam, new String[] { "org_code", "mo_code", "wp_code" });
            DataRow dsPreWpQty = masterDaoHelper.selectOne(sql, temp1);
            inParam.getObject("row", DataRow.class).setObject("ds_pre_wp_qty", dsPreWpQty);
        }
    }

    /**
     * Counts the mo's progress rows with wp_tqty above 0 and no tf_code or tf_code '-'.
     */
    private void cfWpQtyDsWpTqtys(DataRow inParam) {
        String sql = "select count(1) cn from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and (tf_code='-' or tf_code is null) and wp_tqty>0 ";
        DataRow temp = new DataRowImpl();
        temp.addAll(inParam, new String[] { "org_code", "mo_code" });
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        inParam.getObject("row", DataRow.class).setObject("ds_wp_tqtys", dataRow);
    }

    /**
     * p_qty of the process's schedule row, narrowed to wu_code when given.
     */
    private void cfWpQtyDsWpWuPqty(DataRow inParam) {
        String sql = "select a.p_qty from bs_mo_sched_wp a \n"
                + "inner join bs_mo_tpwp b on a.org_code =b.org_code and a.mo_tpwp_id=b.mo_tpwp_id and a.mo_code=b.mo_code \n"
                + "where a.org_code=:org_code and a.mo_code=:mo_code and b.wp_code=:wp_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(inParam, new String[] { "org_code", "mo_code", "wp_code" });
        if (inParam.existsAndNotEmpty("wu_code")) {
            temp.addAll(inParam, new String[] { "wu_code" });
            sql += "  and a.wu_code=:wu_code ";
        }
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        inParam.getObject("row", DataRow.class).setObject("ds_wp_wu_pqty", dataRow);
    }

    /**
     * Sums quantity and scrap per process, split by tf_code: rows with a real tf_code count as
     * t_qty and scrap_qty, rows with none or '-' as this_tqty and this_scrapqty. Example: rows (tf
     * A, 10) and (none, 5) give t_qty 10 and this_tqty 5.
     */
    private void cfWpQtyDsWpWuTqtys(DataRow inParam) {
        String sql = "select a.p_qty,sum(case when b.tf_code<>'-' and b.tf_code is not null then b.wp_tqty else 0 end) t_qty,\n"
                + " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.wp_scqty else 0 end) scrap_qty,\n"
                + " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_tqty else 0 end) this_tqty,\n"
                + " sum(case when b.tf_code='-' or b.tf_code is null then b.wp_scqty else 0 end) this_scrapqty\n"
                + "from bs_mo a inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code ";
        DataRow temp = new DataRowImpl();
        if (inParam.existsAndNotEmpty("wu_code")) {
            // The wu_code filter goes into the join condition, so other units' rows are left out
            // before summing.
            sql += " and b.wu_code=:wu_code ";
            temp.setObject("wu_code", inParam.getObject("wu_code"));
        }
        sql += " inner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id =c.mo_tpwp_id and b.mo_code=c.mo_code and c.wp_code=:wp_code\n"
                + "where a.org_code=:org_code and a.mo_code=:mo_code  group by a.p_qty ";
        temp.addAll(inParam, new String[] { "org_code", "mo_code", "wp_code" });
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        inParam.getObject("row", DataRow.class).setObject("ds_wp_wu_tqtys", dataRow);
    }

    /**
     * 参数检查并准备参数<br>
     * 传入参数inJsonParam:org_code、mo_code、wp_code、[is_wu]、[wu_code]<br>
     * 传出参数 outJsonParam:row:
     *
     * @param inParam 入参
     */
    private void cfWpQtyParams(DataRow inParam) {
        // wu_code is required unless is_wu holds a value other than n. mo_hd is loaded only when
        // row lacks it, so a caller may pass it in.
        checkHelper.checkParams(inParam, new String[] { "org_code", "mo_code", "wp_code" }, 3);
        if (inParam.notExistsOrIsEmpty("is_wu") || "n".equals(inParam.getString("is_wu"))) {
            checkHelper.checkParams(inParam, new String[] { "wu_code" }, 3);
        }
        if (inParam.notExistsOrIsEmpty("row")) {
            inParam.setObject("row", new DataRowImpl());
        }
        DataRow row = inParam.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("mo_hd")) {
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", inParam.getObject("org_code"));
            in.setObject("mo_code", inParam.getObject("mo_code"));
            in.setLong("check_type", 1L);
            DataRow mo = checkHelper.checkData(in);
            row.setObject("mo_hd", mo);
        }
    }
}
