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

public class MesPreTranService extends BaseService {

    @Autowired
	private BsOrgPrmService bsOrgPrmService;
    
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private MesServiceIntercept mesServiceIntercept;

	private static final String RESULT1 = "result_1";

	private static final String RESULT2 = "result_2";
	
	private static final String RESULT3 = "result_3";
	
	private static final String RESULT4 = "result_4";

    /**
     * Both custom hooks wrap the built-in checks, and the order of those checks is kept.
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

	@MasterTransactional
	public void saveUpMoTfs(DataRow params) {
		// The params are checked first. Then transfers are added, existing ones updated and the
		// log written, followed by the custom hook.
		saveUpMoTfsParams(params);
		saveUpMoTfsAdd(params);
		saveUpMoTfsUp(params);
		saveUpMoTfsLog(params);

		//add custom later rule after save
		checkHelper.checkCustomInterfaceCall(()->mesServiceIntercept.mesMoPreTranSaveForApi(params));
	}

    public void checkCancelMotfsUp(DataRow params) {
	   	checkCancelMotfsUpParams(params);
	   	checkCancelMotfsUpData(params);
		
	}

	@MasterTransactional
	public void cancelMotfsUp(DataRow params) {
		// The transfer is deleted before the cancel log is written, in one transaction.
		cancelMotfsDelMoTf(params);
		cancelMotfsAddLog(params);
		
	}
	
	public void analystReMoData(DataRow params) {
		// row is scratch data shared by the steps below, so each step depends on what the earlier
		// ones stored in it.
		DataRow row = new DataRowImpl();
		analystReMoDataParams(params);
		analystReGetMo(params,row);
		analystReDsNewMo(params,row);
		analystReDsOldMoLoc(params,row);
		analystReDsNewMoLoc(params,row);
		analystReDsOldMtrl(row);
		analystReDsOldWpMtrl(row);
		analystReForDsNewMo(params,row);
	}

	public void getTyNoMergeMoTfReport(DataRow params) {
		ngMergeMoTfParams(params);
		DataRow row = new DataRowImpl();
		// The working row is also stored in params, so later steps and the hook can reach it
		// through params.
		params.setObject("row", row);
		ngMergeMoData(params,row);
		ngMergeMoTfCkBsMo(params,row);
		ngMergeMoTfCkCr(params,row);
		ngMergeMoTfGetTbResult(params);
		ngMergeMoTfGetTbTm(params,row);
		ngMergeMoTfCkTbTm(params,row);
		ngMergeMoTbResults(params,row);
		// When tb_result is absent, the hook receives a new empty table that is not stored in
		// params, so rows the hook adds to it are not kept.
		DataTable tbResult = (params.existsAndNotEmpty("tb_result")) ? params.getObject("tb_result", DataTable.class) : new DataTable();
		checkHelper.checkCustomInterfaceCall(()->mesServiceIntercept.mesGetTranDataForApi(params,tbResult));
		ngMergeMoTagSysCle(params,row);
		// Without a target mo, tb_result_db only has to exist. With one, mergeMoTm fills it.
		if (params.notExistsOrIsEmpty("tm")) {
			setTbResultDbData(params);
		} else {
			ngMergeMoTm(params,row);
		}	
	}

	public void getTyMergeMoTfReport(DataRow params) {
		mergeMoTfParams(params);
		DataRow row = new DataRowImpl();
		// The working row is also stored in params, so later steps and the hook can reach it
		// through params.
		params.setObject("row", row);
		mergeMoData(params,row);
		mergeMoTfCkBsMo(params,row);
		mergeMoTfGetTbResult(params);
		mergeMoTfFmMn(params,row);
		mergeMoTfTbBk(params,row);
		mergeMoTfTbTms(params,row);
		mergeMoTfForTbTms(row);
		DataTable tbTms = row.getObject("tb_tms", DataTable.class);
		// Each tm row is processed and then merged into tb_result before the next one, so later
		// rows see earlier results.
		tbTms.forEach(ttm -> {
			mergeMoTfTms(params, row, ttm);
			mergeMoTfTmsTbResult(params);
		});
		mergeMoTfTrTfmStat(params,row);
		mergeMoCrtWpArray(params,row);
		// When tb_result is absent, the hook receives a new empty table that is not stored in
		// params, so rows the hook adds to it are not kept.
		DataTable tbResult = (params.existsAndNotEmpty("tb_result")) ? params.getObject("tb_result", DataTable.class) : new DataTable();
		checkHelper.checkCustomInterfaceCall(()->mesServiceIntercept.mesGetTranDataForApi(params,tbResult));
		mergeMoTagSysCle(params,row);

		// Without a target mo, tb_result_db only has to exist. With one, mergeMoTm fills it.
		if (params.notExistsOrIsEmpty("tm")) {
			setTbResultDbData(params);
		} else {
			mergeMoTm(params,row);
		}	
	}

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
		// Only rows in state 3 are returned. The result is empty when there is no matching
		// transfer or no tb_result.
		tbResult.forEach(b -> {
			if (3 == b.getInt("tf_m_stat"))
				tbResult3.add(b);
		});
		return tbResult3;
	}

	public void queryLocalPrm(DataRow params) {
		queryLocalPrmData(params);
	}

	@MasterTransactional
	public void upLocalPrm(DataRow params) {
		// The old parameters are deleted before the new ones are added, in one transaction.
		upLocalPrmDel(params);
		upLocalPrmAdd(params);
	}

	public void queryStatements(DataRow params) {
		queryStatementsParams(params);
		statementsQueryData(params);
		statementsSepData(params);
		queryEamDatas(params);
		queryPostLdDatas(params);
	}

	public DataRow queryCommStatements(DataRow params) {
		DataRow result = new DataRowImpl();
		queryStatementsParams(params);
		statementsQueryData(params);
		queryCommStatementsResult(params, result);
		return result;
	}

	public DataRow setPtOrPlList(DataRow params) {
		setPtOrPlListParams(params);
		ckPtOrPlList(params);
		// "end" marks an early stop after the check. It is removed, so the caller never sees it.
		if(params.exists("end")) {
			params.remove("end");
			return params;
		}
		setArGetData(params);
		setList(params);
		// temp_row is scratch data for the steps above and is not returned.
		if(params.exists("temp_row")) {
			params.remove("temp_row");
		}
		return params;
	}

	private void queryCommStatementsResult(DataRow params, DataRow result) {
		// Both keys are always present in the result, as empty tables when params lacks them.
		result.setObject("tb_result", new DataTable());
		result.setObject("tb_result_db", new DataTable());
		if (params.existsAndNotEmpty("tb_result_db"))
			result.addAll(params, "tb_result_db");
		if (params.existsAndNotEmpty("tb_result"))
			result.addAll(params, "tb_result");
	}

	private void queryStatementsParams(DataRow params) {
		//check column 
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mtrl_tf_type", "tf_mo_stat" },(3));
		// Transfer types 2 and 3 need a target mo in mo_code_t.
		if ((2 == params.getInt("mtrl_tf_type") || 3 == params.getInt("mtrl_tf_type"))
				&& params.notExistsOrIsEmpty("mo_code_t")) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
					new Object[] { messageHelper.getColumn("mo_code_t") }));
		}

	}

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

	private void getTyMoFristBtToDb(DataRow params, DataRow row) {
		DataTable bsMoTfHd = row.getObject("bs_mo_tf_hd",DataTable.class);
		if (bsMoTfHd.isEmpty()) {
			return;
		}
		// Only the first transfer row is used, even if the query returned several.
		DataRow r1 = bsMoTfHd.get(0);
		
		//check bs_mo is exits
		DataRow in=new DataRowImpl();
		in.setObject("model_code", "bs_mo");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mo_code", params.getObject("mo_code"));
		in.setLong("check_type", 1);
		DataRow dataRow = checkHelper.checkData(in);
		DataRow temp = new DataRowImpl();
		// The report methods read their input under the short keys forg, fm, tfy, ms and tm, so
		// the transfer row is remapped into a fresh DataRow.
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
		// The bs_mo found for the caller's org_code and mo_code decides the branch: with no mo_grp
		// the non-merged report runs, otherwise the merged one.
		if (dataRow.notExistsOrIsEmpty("mo_grp")) {
			getTyNoMergeMoTfReport(temp);
		} else {
			getTyMergeMoTfReport(temp);
		}
		String[] fie = { "tb_result" };
		// Only tb_result is copied back from temp into params. The other keys the report wrote
		// stay in temp.
		BsUtils.copyNotBlankValue(temp, params, fie);
	}

	private void getTyMoFristBtHd(DataRow params, DataRow row) {
		// Selects active transfers of types 2 and 3 that target this mo.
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

	private void setTbResultDbData(DataRow params) {
		// An existing tb_result_db is kept as it is.
		if (params.exists("tb_result_db"))
			return;
		params.setObject("tb_result_db", new DataTable());
	}

	private void mergeMoTm(DataRow params, DataRow row) {
		mergeMoTmGetTmMp(params,row);
    	DataTable tbResult = params.getObject("tb_result", DataTable.class);
    	DataTable tmMp = row.getObject("tm_mp", DataTable.class);
    	DataTable tempRow = new DataTable();
    	tempRow.addRows(tmMp.getRows());
    	
    	// Only rows in state 3 are added, and only when their target location is not already in
    	// tm_mp. The match key is the five codes concatenated.
    	tbResult.forEach((b) -> {
    		if(b.getInt("tf_m_stat")!=3) return;
			String mtrlCode = b.getString("mtrl_code");
			String wpCode = b.getString("wp_code_t");
				String wuCode = b.getString("wu_code_t");
				String devCode = b.getString("dev_code_t");
				String posCode = b.getString("pos_code_t");
				String temp=mtrlCode+wpCode+wuCode+devCode+posCode;
				AtomicBoolean flag=new AtomicBoolean(true);
				// The flag is an AtomicBoolean because the lambda cannot assign a local variable;
				// any match clears it.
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
		// tm_mp is replaced by the merged table, so it now holds both the rows queried for tm and
		// the rows added from tb_result.
		row.remove("tm_mp");
		row.setObject("tm_mp", tempRow);
		
		mergeMoTmGetTbTm(params,row);
		DataTable tbTm = row.getObject("tb_tm", DataTable.class);
		// Rows with is_main "n" are skipped. Every other tm row whose location is absent from the
		// merged tm_mp is added to tb_result_db, which is created here if missing.
		tbTm.forEach((c) -> {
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

	private void mergeMoTmGetTbTm(DataRow params, DataRow row) {
		// wu_code becomes '-' when the working procedure has no matching unit on tm whose wp_stat
		// is other than 4. Rows are ordered by location.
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

	private void mergeMoTmGetTmMp(DataRow params, DataRow row) {
		// The first branch takes lpns currently on tm in states 1 or 2. The second takes lpns
		// moved to tm in state 6 and uses their target location columns. The union removes
		// duplicate locations.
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

	private void mergeMoTagSysCle(DataRow params, DataRow row) {
		DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd",DataRow.class);
		String phaseCode = bsMoFmHd.getString("phase_code");
		String orgCode = bsMoFmHd.getString("org_code");
		String mesp0035="mesp0035";
		int value35 = bsPhasePrmService.getInt(orgCode, phaseCode, mesp0035, true);
		// Cleanup runs unless phase parameter mesp0035 is 2. It also needs fns_mo_flg to be "n",
		// which mergeMoData sets as the default. bs_mo_fm_hd must already be on row, or this
		// throws.
		if (value35 != 2 && "n".equals(params.getString("fns_mo_flg"))) {
			ngMergeMoFmMn(params,row);
			ngMergeMoFmQty(params,row);
			ngMergeMoFmLd(params,row);
			ngMergeMoFmBup(params,row);
			ngMergeMoFmTbResult(params,row);
		}
	}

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
        	// The query is keyed only by the row's org_code and mo_code. A non-empty result
        	// therefore resets the row, whatever the returned wp_stat values are.
        	DataTable  dts = getMergeMoDsMtrlWpStat(params,b);
        	if(dts.isEmpty())
        		return;
        	b.setObject("tf_m_stat", 2);
        	b.setObject("is_check_qty", "n");
        	b.setObject("check_cause", "");
        });
    }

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
}
