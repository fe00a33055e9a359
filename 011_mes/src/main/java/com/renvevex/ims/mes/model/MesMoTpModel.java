package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsInternalService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Order routing data model on bs_mo_tp, with sub-models for routing structure, work processes,
 * label times and process attributes.
 */
@DataModel("mes/mesMoTp")
public class MesMoTpModel extends MasterDataModel {
	
	@Autowired
	private BsService bsService;
	
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	
	@Autowired
	private BsInternalService bsInternalService;
	
	@Autowired
	private MesLbScanCheckService mesLbScanCheckService;

	@Autowired
	private MasMoJobCommonService masMoJobCommonService;
	@Autowired
	private MasReportWorkPublicFunService masReportWorkPublicFunService;
	public MesMoTpModel() {
		setModelCode("bs_mo_tp");
		setDocColumnCode("mo_code");
		// Lists only orders that are not cancelled (is_cancel = 'n'). The routing columns come
		// from the order's own tp_code.
		setBaseSelectSql("with temp_mo as (\n" + 
				"select b.*, vi_bs_prod.prod_name, vi_bs_prod.prod_desc, sched.pl_code, bs_tp.tp_name, bs_mo_tp.tpstru_info, bs_mo_fst.pspl_fst_pqty, bs_mo_fst.pspl_fst_rate, bs_mo_fst.pspl_fst_times \n" + 
				"from bs_mo b \n" + 
				"left join bs_mo_sched sched on sched.org_code = b.org_code and sched.mo_code = b.mo_code \n" + 
				"left join vi_bs_prod on vi_bs_prod.org_code = b.org_code and vi_bs_prod.prod_code = b.prod_code \n" + 
				"left join bs_tp on bs_tp.org_code = b.org_code and bs_tp.tp_code = b.tp_code\n" + 
				"left join bs_mo_tp on bs_mo_tp.org_code = b.org_code and bs_mo_tp.mo_code = b.mo_code and bs_mo_tp.tp_code = b.tp_code\n" + 
				"left join bs_mo_fst on b.org_code = bs_mo_fst.org_code and b.mo_code = bs_mo_fst.mo_code and b.mo_code = bs_mo_fst.ref_code\n" + 
				"where b.is_cancel = 'n' \n" + 
				" ${and b.org_code in (:org_power_list)}\n" + 
				"$[b.mo_code =mo_code] $[b.prod_code =prod_code] $[vi_bs_prod.prod_name =prod_name] \n" + 
				"$[b.tp_code =tp_code] $[bs_tp.tp_name =tp_name] \n" + 
				" )\n" + 
				"select mo.*, bs_phase.phase_type, bs_cust.cust_name, bs_pt.pt_name, bs_pl.pl_name,  \n" + 
				"ims_org.org_name, vi_created_name.created_name, vi_updated_name.updated_name,\n" + 
				"bs_mo_tp_mas.auto_in,bs_mo_tp_mas.autoin_store_code,bs_mo_tp_mas.std_time,\n" + 
				"bs_store.store_name autoin_store_name\n" + 
				"from temp_mo mo\n" + 
				"left join bs_cust on bs_cust.cust_code = mo.cust_code\n" + 
				"left join bs_phase on bs_phase.org_code = mo.org_code and bs_phase.phase_code = mo.phase_code\n" + 
				"left join bs_pt on bs_pt.org_code = mo.org_code and bs_pt.pt_code = mo.pt_code\n" + 
				"left join bs_pl on bs_pl.org_code = mo.org_code and bs_pl.pl_code = mo.pl_code\n" +
				"left join bs_mo_tp_mas on mo.org_code = bs_mo_tp_mas.org_code\n" +
				"and mo.mo_code = bs_mo_tp_mas.mo_code and mo.tp_code = bs_mo_tp_mas.tp_code \n" +
				"left join bs_store on bs_store.org_code = bs_mo_tp_mas.org_code \n" +
				"and bs_store.store_code = bs_mo_tp_mas.autoin_store_code \n" +
				"left join ims_org on mo.org_code = ims_org.org_code\n" + 
				"left join vi_created_name on mo.created_by = vi_created_name.user_code\n" + 
				"left join vi_updated_name on mo.updated_by = vi_updated_name.user_code\n" + 
				"where 1=1\n");
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // A row is matched on update by mo_code, tp_code and org_code together.
        setUpdateWhereColumns("mo_code", "tp_code", "org_code") ;

        SubDataModel bsMoTpstru = new SubDataModel("bs_mo_tpstru");
		// Sub-model rows are loaded by org_code and mo_code, not by tp_code.
		bsMoTpstru.setBaseSelectSql("select bs_mo_tpstru.* from bs_mo_tpstru\n" + 
				"where org_code=:org_code and mo_code=:mo_code");
		bsMoTpstru.setDefaultValueProvider(values -> {
			values.setString("is_pre_pass", "y");
			values.setString("is_pre_clct_pass", "y");
		});
		bsMoTpstru.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",CoreUtils.bitOr(9L)));
		// pre_tp_seq and pre_tp_clct_seq must lie between 0 and DbConstants.INT_MAX_VALUE.
		bsMoTpstru.addVerificationRule(new UpdateNumberVerificationRule("pre_tp_seq",2048L,new BigDecimal(BigInteger.ZERO),DbConstants.INT_MAX_VALUE));
		bsMoTpstru.addVerificationRule(new UpdateNumberVerificationRule("pre_tp_clct_seq",2048L,new BigDecimal(BigInteger.ZERO),DbConstants.INT_MAX_VALUE));
		add(bsMoTpstru);
		
		SubDataModel bsMoTpwpModel = new SubDataModel("bs_mo_tpwp");
		bsMoTpwpModel.setBaseSelectSql("select bs_mo_tpwp.*, bs_wrule.wrule_name, bs_wrule.max_game_cnt, \n" + 
				"bs_tp.tp_name rework_tp_name, bs_wp_mas.wp_kind, bs_mo_tpwp_mas.wc_code,bs_mo_tpwp_mas.team_code,\n"
				+ "bs_wc.wc_name ,bs_team.team_name \n" + 
				"from bs_mo_tpwp\n" + 
				" left join bs_wrule on bs_mo_tpwp.org_code = bs_wrule.org_code \n" + 
				" and bs_mo_tpwp.wrule_code = bs_wrule.wrule_code\n" + 
				" left join bs_tp on bs_mo_tpwp.org_code = bs_tp.org_code \n" + 
				" and bs_mo_tpwp.rework_tp_code = bs_tp.tp_code\n" + 
				" left join bs_mo_tpwp_mas on bs_mo_tpwp_mas.mo_tpwp_id = bs_mo_tpwp.mo_tpwp_id \n" + 
				" left join bs_wp_mas on bs_wp_mas.org_code = bs_mo_tpwp.org_code\n" + 
				" and bs_wp_mas.wp_code = bs_mo_tpwp.wp_code \n" +
				" left join bs_wc on bs_wc.org_code = bs_mo_tpwp_mas.org_code\n" + 
				" and bs_wc.wc_code = bs_mo_tpwp_mas.wc_code \n" + 
				" left join bs_team on bs_team.org_code = bs_mo_tpwp_mas.org_code\n" + 
				" and bs_team.team_code  = bs_mo_tpwp_mas.team_code \n" +
				"where bs_mo_tpwp.org_code=:org_code and bs_mo_tpwp.mo_code=:mo_code");
		bsMoTpwpModel.setDefaultValueProvider(values -> {
			values.setString("is_bat_exec", "n");
			values.setString("is_rex_bat", "n");
			values.setString("is_retest", "n");
			values.setInt("is_rnd_wp_type", 1);
			values.setInt("rnd_wp_type", 100);
			values.setInt("rnd_ctl_type", 0);
			values.setInt("bat_qc_rnd_type", 1);
			values.setString("is_auto_rp","n");
			values.setString("is_pspl_fst","n");
		});
		
		bsMoTpwpModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",CoreUtils.bitOr(9L)));
		// rnd_wp_nu and rnd_wp_de must lie between 0 and DbConstants.INT_MAX_VALUE.
		bsMoTpwpModel.addVerificationRule(new UpdateNumberVerificationRule("rnd_wp_nu",2048L,new BigDecimal(0),DbConstants.INT_MAX_VALUE));
		bsMoTpwpModel.addVerificationRule(new UpdateNumberVerificationRule("rnd_wp_de",2048L,new BigDecimal(0),DbConstants.INT_MAX_VALUE));
		add(bsMoTpwpModel) ;
		
		SubDataModel bsMoTpwpLbtimeModel = new SubDataModel("bs_mo_tpwp_lbtime");
		bsMoTpwpLbtimeModel.setBaseSelectSql("select bs_mo_tpwp_lbtime.*, \n" + 
				" bs_wp.wp_name after_wp_name, \n" + 
				" vi_created_name.created_name, \n" + 
				" vi_updated_name.updated_name \n" + 
				" from bs_mo_tpwp_lbtime \n" + 
				" left join bs_wp on bs_wp.org_code =bs_mo_tpwp_lbtime.org_code and bs_wp.wp_code = bs_mo_tpwp_lbtime.after_wp_code \n" + 
				" left join vi_created_name on vi_created_name.user_code = bs_mo_tpwp_lbtime.created_by \n" + 
				" left join vi_updated_name on vi_updated_name.user_code = bs_mo_tpwp_lbtime.updated_by \n" + 
				" where bs_mo_tpwp_lbtime.org_code=:org_code and bs_mo_tpwp_lbtime.mo_code = :mo_code \n") ;
		add(bsMoTpwpLbtimeModel) ;
		
		SubDataModel bsMoTpwpAttrModel = new SubDataModel("bs_mo_tpwp_attr");
		bsMoTpwpAttrModel.setBaseSelectSql("select bs_mo_tpwp_attr.*, \n" + 
				" bs_wp.wp_name, bs_wp_mas.wp_kind,\n" + 
				" vi_created_name.created_name, \n" + 
				" vi_updated_name.updated_name \n" + 
				" from bs_mo_tpwp_attr \n" + 
				" left join bs_wp on bs_wp.org_code = bs_mo_tpwp_attr.org_code and bs_wp.wp_code = bs_mo_tpwp_attr.wp_code \n" + 
				" left join bs_wp_mas on bs_wp.org_code = bs_wp_mas.org_code and bs_wp.wp_code = bs_wp_mas.wp_code \n" + 
				" left join vi_created_name on vi_created_name.user_code = bs_mo_tpwp_attr.created_by \n" + 
				" left join vi_updated_name on vi_updated_name.user_code = bs_mo_tpwp_attr.updated_by \n" + 
				" where bs_mo_tpwp_attr.org_code=:org_code and bs_mo_tpwp_attr.mo_code = :mo_code \n") ;
		add(bsMoTpwpAttrModel) ;
		
	}
    
	protected void beforeUpdate(DataTable dataTable) {
		
		// Existing label-time and attribute rows are deleted by org_code and mo_code only, so
		// every routing of the order loses them; afterUpdate rebuilds them from the submitted
		// rows. The old key values are used, so a changed key still removes the stored rows.
		dataTable.forEach(a->{
			DataRow delParams = DataRowImpl.create() ;
			delParams.setString("org_code", DataRowUtils.getStringOrOld(a, "org_code")) ;
			delParams.setString("mo_code", DataRowUtils.getStringOrOld(a, "mo_code")) ;
			String updateSql = "delete from bs_mo_tpwp_lbtime where org_code =:org_code and mo_code =:mo_code " ; 
			masterDaoHelper.update(updateSql, delParams);
		});
		
		dataTable.forEach(a->{
			DataRow delParams = DataRowImpl.create() ;
			delParams.setString("org_code", DataRowUtils.getStringOrOld(a, "org_code")) ;
			delParams.setString("mo_code", DataRowUtils.getStringOrOld(a, "mo_code")) ;
			String updateSql = "delete from bs_mo_tpwp_attr where org_code =:org_code and mo_code =:mo_code " ; 
			masterDaoHelper.update(updateSql, delParams);
		});
	}
    
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		if (this == event.getModel()) {
			// Order matters: the flag is reset to "n", masterDispose may set it to "y", and only
			// then does laterMasterDisposeMas act on it.
			beforeMasterDisposeMas(event);
			masterDispose(event);
			laterMasterDisposeMas(event);
			DataRow currentRow = event.getCurrentRow();
			// These helper columns are removed from the row before it is saved.
			if (currentRow.exists("is_mas_check_ng")) {
				currentRow.remove("is_mas_check_ng");
			}
            if (currentRow.exists("before_date")) {
                currentRow.remove("before_date");
            }
            if (currentRow.exists("after_date")) {
                currentRow.remove("after_date");
            }
		}
		// Label-time rows are marked applied so the framework does not write them itself;
		// insertBsMoTpwpLbtimeData inserts them after bs_mo_tpwp is saved, when mo_tpwp_id can be
		// looked up.
		if (event.getModel() == getModel("bs_mo_tpwp_lbtime")) {

			event.setApplied(true);
		}
		
		// Same as label time: attribute rows are written only by insertBsMoTpwpAttrData after the
		// update.
		if (event.getModel() == getModel("bs_mo_tpwp_attr")) {

			event.setApplied(true);
		}
	}
	
	protected void afterUpdate(DataTable dataTable, DataRow result) {
		// This runs after the update so bs_mo_tpwp already holds the saved process rows whose ids
		// are copied into the child rows.
		insertBsMoTpwpLbtimeData(dataTable);
		insertBsMoTpwpAttrData(dataTable);
	}
	
	private void insertBsMoTpwpLbtimeData(DataTable dataTable) {
		dataTable.forEach(hdRow->{
			DataTable bsMoTpWpData = new DataTable() ;
			DataTable lbTimeData = new DataTable() ;
			String updateType = hdRow.getString("_update_type_") ;
			// Only inserted or updated headers with label-time rows are rebuilt; for a deleted
			// header the rows removed in beforeUpdate stay removed.
			if(("insert".equals(updateType) || "update".equals(updateType)) && hdRow.existsAndNotEmpty("bs_mo_tpwp_lbtime")) {
				lbTimeData.mergeDataTable((DataTable)hdRow.getObject("bs_mo_tpwp_lbtime",DataTable.class));
				String sql = "select mo_tpwp_id,tp_seq,wp_code from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and tp_code =:tp_code " ; 
				DataRow queryParams = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, hdRow, "org_code","mo_code","tp_code") ;
				bsMoTpWpData.mergeDataTable(masterDaoHelper.select(sql, queryParams));
			} 
			
			if(bsMoTpWpData.isNotEmpty()) {
				DataTable insertData = new DataTable() ;
				DataRow caseRow = CaseSensitiveDataRowImpl.create();
				// Maps tp_seq to mo_tpwp_id with case-sensitive keys; if tp_seq repeats, the last
				// row read wins. For example, tp_seq "10" with id "A1" gives an inserted row with
				// tp_seq "10" and mo_tpwp_id "A1".
				bsMoTpWpData.forEach(a-> caseRow.setString(a.getString("tp_seq"), a.getString("mo_tpwp_id")));
				lbTimeData.forEach(b->{
					// Rows with no tp_seq, or a tp_seq not in the saved routing, are dropped
					// without an error.
					if(b.existsAndNotEmpty("tp_seq") && caseRow.existsAndNotEmpty(b.getString("tp_seq"))) {
						DataRowImpl insertRow = new DataRowImpl() ; 
						insertRow.addAll(b) ;
						insertRow.setString("mo_tpwp_id", caseRow.getString(b.getString("tp_seq"))) ;
						insertData.add(insertRow); 
					} 
				});
				masterDaoHelper.insertTable("bs_mo_tpwp_lbtime", insertData);	
			}
			
		});
	}
	
	private void insertBsMoTpwpAttrData(DataTable dataTable) {
		dataTable.forEach(hdRow->{
			DataTable bsMoTpWpData = new DataTable() ;
			DataTable bsMoTpwpAttrData = new DataTable() ;
			String updateType = hdRow.getString("_update_type_") ;
			if(("insert".equals(updateType) || "update".equals(updateType)) && hdRow.existsAndNotEmpty("bs_mo_tpwp_attr")) {
				bsMoTpwpAttrData.mergeDataTable((DataTable)hdRow.getObject("bs_mo_tpwp_attr",DataTable.class));
				String sql = "select mo_tpwp_id, tp_seq, wp_code from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and tp_code =:tp_code " ; 
				DataRow queryParams = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, hdRow, "org_code","mo_code","tp_code") ;
				bsMoTpWpData.mergeDataTable(masterDaoHelper.select(sql, queryParams));
			} 
			if(bsMoTpWpData.isNotEmpty()) {
				DataTable insertData = new DataTable() ;
				DataRow caseRow = CaseSensitiveDataRowImpl.create();
				// Same tp_seq to mo_tpwp_id mapping as for label time; unmatched attribute rows
				// are dropped.
				bsMoTpWpData.forEach(a-> caseRow.setString(a.getString("tp_seq"), a.getString("mo_tpwp_id")));
				bsMoTpwpAttrData.forEach(b->{
					if(b.existsAndNotEmpty("tp_seq") && caseRow.existsAndNotEmpty(b.getString("tp_seq"))) {
						DataRowImpl insertRow = new DataRowImpl() ; 
						insertRow.addAll(b) ;
						insertRow.setString("mo_tpwp_id", caseRow.getString(b.getString("tp_seq"))) ;
						insertData.add(insertRow); 
					} 
				});
				masterDaoHelper.insertTable("bs_mo_tpwp_attr", insertData);	
			}
		});
	}
	
	/**
	 * Runs masterDisposeMasUp only when the earlier steps set is_mas_check_ng to "y", then removes
	 * the flag.
	 */
	private void laterMasterDisposeMas(UpdateRowEventObject event) {
		DataRow currentRow = event.getCurrentRow();
		// The flag is absent when this row did not go through beforeMasterDisposeMas.
		if (currentRow.notExistsOrIsEmpty("is_mas_check_ng")) {
			return;
		}
		//没有找到需要提升的工序则不执行
		if ("y".equals(currentRow.getString("is_mas_check_ng"))) {
			//提升工序
			masterDisposeMasUp(event);
		}
		if(currentRow.existsAndNotEmpty("is_mas_check_ng")) {
			currentRow.remove("is_mas_check_ng");
		}
	}
	
	
	
	protected void afterUpdateRow(UpdateRowEventObject event) {
		afMasterDispose(event);
	}
	
	/**
	 * Only rows of the master model are checked; sub-model rows return at once.
	 */
	private void afMasterDispose(UpdateRowEventObject event) {
		if (this != event.getModel()) {
			return;
		}
		//检查工艺路线的新增或者修改
		checkAfPhaseSmt(event);
	}
	/**
	 * 保存后校验阶段参数mesp0010指定的工站是否在工艺路线中
	 *@param event
	 */
	private void checkAfPhaseSmt(UpdateRowEventObject event) {
		// Deletes are not checked.
		if(!"insert".equals(event.getUpdateType()) && !"update".equals(event.getUpdateType())){
			return;
		}
		
		DataRow parentRow = event.getParentRow();

		String phaseCode = null;
		String orgCode = null;
		String tpCode = null;
		String moCode = null;
		//如果是更新
		if ("update".equals(event.getUpdateType())) {
			phaseCode = parentRow.getString("old_phase_code");
			orgCode = parentRow.getString("old_org_code");
			tpCode = parentRow.getString("old_tp_code");
			moCode = parentRow.getString("old_mo_code");
			parentRow.setString("org_code", orgCode);
			parentRow.setString("tp_code", tpCode);
			parentRow.setString("phase_code", phaseCode);
			parentRow.setString("mo_code", moCode);
		} else {
			phaseCode = parentRow.getString("phase_code");
			orgCode = parentRow.getString("org_code");
			moCode = parentRow.getString("mo_code");
			tpCode = parentRow.getString("tp_code");
		}
		// If mesp0010 has no value, the wp_code = :wp_code filter matches no row and bs.msg.0437
		// is raised.
		String mesp0010 = bsPhasePrmService.getString(orgCode,phaseCode,"mesp0010",false);
		DataRow dataRow = checkHelper.checkData("bs_mo", parentRow, 1L);
		// The work-station check applies only to orders whose phase_type is 2.
		if (2 != dataRow.getInt("phase_type")) {
			return;
		}
		//查询工艺路线中该工站的记录
		String isClctWpSql = "select org_code ,tp_code ,tp_seq ,wp_code  from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and tp_code =:tp_code and is_clct_wp ='n' and wp_code=:wp_code ";
		DataRow inRow = new DataRowImpl();
		inRow.setString("org_code", orgCode);
		inRow.setString("tp_code", tpCode);
		inRow.setString("mo_code", moCode);
		inRow.setString("wp_code", mesp0010);
		DataTable datas =  masterDaoHelper.select(isClctWpSql, inRow);
		if(datas.isEmpty()){
			//工艺路线没有设置该工站
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0437",new Object[] {mesp0010}));
		}else if(datas.size() > 1) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0438",new Object[] {mesp0010,orgCode}));
		} else if(!mesp0010.equals(datas.get(0).getString("wp_code"))) {
			String columnWpCode = messageHelper.get("column.wp_code");
			String mesage10 = messageHelper.get("phase_prm_name_key.mesp0010");
			String message = messageHelper.getAsFormat("common.column.stat.not.opt",new Object[] {mesage10,mesp0010,columnWpCode,datas.get(0).getString("wp_code")});
			throw new BusinessException(message);
		}
	}
	
	private void masterDispose(UpdateRowEventObject event) {
		masterDisposeBsMoTpstru(event);
		checkPhaseSmt(event);
	}
	
	
	/**
	 * The flag starts as "n" for every master row, so a value left from an earlier save cannot
	 * trigger the step-up.
	 */
	private void beforeMasterDisposeMas(UpdateRowEventObject event){
		//清空是否需要提升工序标识
		event.getCurrentRow().setString("is_mas_check_ng", "n");
		masterDisposeMasPhase(event);
	}
	
}
