/*
 * Manages a work order's route, which arrives as a diagram in tpstru_info. The code turns the
 * diagram into step rows (bs_mo_tpwp) and connector rows (bs_mo_tpstru). beforeUpdateRow parses
 * the diagram. check() then compares the new steps with the stored ones by mo_tpwp_id and refuses
 * any change that existing labels, cleaning batches, reports or tools still depend on. save()
 * rewrites both tables and brings progress, schedule, sampling and label rows and the order total
 * in line with the new route. The stages hand their working lists to each other through request
 * attributes, and a few POST endpoints serve route lookups.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import java.util.Iterator;
import java.util.Set;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.NumberUtils;
import java.math.RoundingMode;
import java.util.Date;
import org.apache.commons.compress.utils.Lists;

/**
 * Master model for a work order's bs_mo_tp record, keyed by mo_code, tp_code and org_code. It
 * registers four sub models: connectors, steps, label times and step attributes.
 */
@DataModel("mes/mesMoTp")
public class MesMoTpModel extends MasterDataModel {
	
	/**
	 * Checks the user's production-line permission through bsCheckUserPlPower, both in the
	 * checkPlPower endpoint and in check() when the order has a pl_code.
	 */
	@Autowired
	private BsService bsService;
	
	/**
	 * Reads phase parameters. mesp0010 names the procedure that the two SMT checks look for.
	 * mespp0018 decides in reFreshMoTpForMesMethod whether customer or product label settings are
	 * tried first.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	
	/**
	 * Supplies standard cycle rows through bsGetStdCyDataSet. The call takes the a-prefixed keys
	 * (aorg_code, aprod_code, abom_side, aphase_code, plus awp_code or apl_code) and fills std_cy,
	 * person_num and wu_code on progress, schedule and order-schedule rows.
	 */
	@Autowired
	private BsInternalService bsInternalService;
	
	/**
	 * 工序业务
	 */
	@Autowired
	private MesLbScanCheckService mesLbScanCheckService;

	/**
	 * 小批业务处理
	 */
	@Autowired
	private MasMoJobCommonService masMoJobCommonService;
	/**
	 * 公共处理业务接口
	 */
	@Autowired
	private MasReportWorkPublicFunService masReportWorkPublicFunService;
	/**
	 * Wires the model. The master table is read through a query rooted in bs_mo, and four sub
	 * models are registered with their own queries, defaults and rules. Every sub query filters
	 * only on org_code and mo_code, so all of an order's sub rows load together whatever their
	 * tp_code.
	 */
	public MesMoTpModel() {
		setModelCode("bs_mo_tp");
		setDocColumnCode("mo_code");
		// The CTE keeps only uncancelled orders and holds the ${...} and $[...] filter markers, so
		// org, order, product and route filters narrow bs_mo before the outer joins run. bs_mo_fst
		// is joined on ref_code equal to mo_code, which gives the order-level first-sample
		// figures; save() stores step-level first-sample rows with a mo_tpwp_id as ref_code
		// instead. The outer select adds display names and the bs_mo_tp_mas fields auto_in,
		// autoin_store_code and std_time.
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
        // The same org_code relation rule, with the same flag value, is attached to the master and
        // to the connector and step sub models.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // A master row is addressed by mo_code, tp_code and org_code together. These are the same
        // three keys masterDisposeMasUpBsMoTpMas uses for bs_mo_tp_mas.
        setUpdateWhereColumns("mo_code", "tp_code", "org_code") ;

        // Connector rows. Each links a step (tp_seq, wp_code) to its plain predecessor
        // (pre_tp_seq, pre_wp_code) and to its collect predecessor (pre_tp_clct_seq,
        // pre_clct_wp_code). save() deletes and reinserts every connector of the order whenever
        // the route is saved.
        SubDataModel bsMoTpstru = new SubDataModel("bs_mo_tpstru");
		bsMoTpstru.setBaseSelectSql("select bs_mo_tpstru.* from bs_mo_tpstru\n" + 
				"where org_code=:org_code and mo_code=:mo_code");
		// New connectors default both pass flags to 'y'. postTpstruData writes the same values for
		// a connector that has no predecessor.
		bsMoTpstru.setDefaultValueProvider(values -> {
			values.setString("is_pre_pass", "y");
			values.setString("is_pre_clct_pass", "y");
		});
		bsMoTpstru.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",CoreUtils.bitOr(9L)));
		// Both predecessor sequences must lie between 0 and DbConstants.INT_MAX_VALUE. 0 must be
		// allowed because postTpstruData stores it for a start connector.
		bsMoTpstru.addVerificationRule(new UpdateNumberVerificationRule("pre_tp_seq",2048L,new BigDecimal(BigInteger.ZERO),DbConstants.INT_MAX_VALUE));
		bsMoTpstru.addVerificationRule(new UpdateNumberVerificationRule("pre_tp_clct_seq",2048L,new BigDecimal(BigInteger.ZERO),DbConstants.INT_MAX_VALUE));
		add(bsMoTpstru);
		
		// Step rows, one per diagram node. The query adds the rework route name, wp_kind, and the
		// work center and team held in bs_mo_tpwp_mas; masterDisMasUpBsMoTpwpMasAdd fills those
		// two for newly added steps.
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
		// The sampling numerator and denominator must be 0 or more. save() later compares
		// rnd_wp_de with summed label quantities when it builds sampling groups.
		bsMoTpwpModel.addVerificationRule(new UpdateNumberVerificationRule("rnd_wp_nu",2048L,new BigDecimal(0),DbConstants.INT_MAX_VALUE));
		bsMoTpwpModel.addVerificationRule(new UpdateNumberVerificationRule("rnd_wp_de",2048L,new BigDecimal(0),DbConstants.INT_MAX_VALUE));
		add(bsMoTpwpModel) ;
		
		// Label-time rows of the order. The query adds the name of the procedure in after_wp_code
		// and the creator and updater names. The rows themselves are written by
		// insertBsMoTpwpLbtimeData after beforeUpdate has cleared them.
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
		
		// Step attribute rows, handled like label-time rows: cleared in beforeUpdate, marked
		// applied in beforeUpdateRow and reinserted in afterUpdate.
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
    
	/**
	 * Clears the label-time and attribute rows of every order in the batch before any row is
	 * processed, because afterUpdate rebuilds them from the request. The keys come through
	 * DataRowUtils.getStringOrOld, the same reader check() uses. A row that carries no
	 * bs_mo_tpwp_lbtime or bs_mo_tpwp_attr table leaves its order with none, since afterUpdate
	 * inserts only what the row brings.
	 */
	protected void beforeUpdate(DataTable dataTable) {
		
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
    
	/**
	 * Runs for the master row and for every sub row. For the master row it rebuilds and saves the
	 * route. For label-time and attribute sub rows it only marks the event applied; their rows are
	 * written in afterUpdate, once the steps they point to exist.
	 */
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// The order of these three calls matters. beforeMasterDisposeMas sets is_mas_check_ng,
		// which check() and save() read inside masterDispose. laterMasterDisposeMas then works
		// from the request attributes that save() filled.
		if (this == event.getModel()) {
			beforeMasterDisposeMas(event);
			masterDispose(event);
			laterMasterDisposeMas(event);
			// is_mas_check_ng (set in beforeMasterDisposeMas) and before_date/after_date (set on
			// this row in save) are working keys added by this class. They are taken off the row
			// once the route has been handled.
			DataRow currentRow = event.getCurrentRow();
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
		if (event.getModel() == getModel("bs_mo_tpwp_lbtime")) {

			event.setApplied(true);
		}
		
		if (event.getModel() == getModel("bs_mo_tpwp_attr")) {

			event.setApplied(true);
		}
	}
	
	/**
	 * Runs after the batch is saved because each label-time and attribute row needs the mo_tpwp_id
	 * of a bs_mo_tpwp row that save() has just written.
	 */
	protected void afterUpdate(DataTable dataTable, DataRow result) {
		insertBsMoTpwpLbtimeData(dataTable);
		insertBsMoTpwpAttrData(dataTable);
	}
	
	/**
	 * For each inserted or updated master row that carries a bs_mo_tpwp_lbtime table, it maps each
	 * request row's tp_seq to the saved step's mo_tpwp_id and inserts the row under that id.
	 */
	private void insertBsMoTpwpLbtimeData(DataTable dataTable) {
		dataTable.forEach(hdRow->{
			DataTable bsMoTpWpData = new DataTable() ;
			DataTable lbTimeData = new DataTable() ;
			String updateType = hdRow.getString("_update_type_") ;
			if(("insert".equals(updateType) || "update".equals(updateType)) && hdRow.existsAndNotEmpty("bs_mo_tpwp_lbtime")) {
				lbTimeData.mergeDataTable(hdRow.getObject("bs_mo_tpwp_lbtime",DataTable.class));
				// Reads the saved steps of this route (org, order and tp_code) to build the tp_seq
				// lookup. The keys come from the row or from its old_ values.
				String sql = "select mo_tpwp_id,tp_seq,wp_code from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and tp_code =:tp_code " ; 
				DataRow queryParams = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, hdRow, "org_code","mo_code","tp_code") ;
				bsMoTpWpData.mergeDataTable(masterDaoHelper.select(sql, queryParams));
			} 
			
			if(bsMoTpWpData.isNotEmpty()) {
				DataTable insertData = new DataTable() ;
				// The map is keyed by the tp_seq text. Example: saved steps {10 → a1, 20 → b2}; a
				// request row with tp_seq 20 is inserted with mo_tpwp_id b2.
				DataRow caseRow = CaseSensitiveDataRowImpl.create();
				bsMoTpWpData.forEach(a-> caseRow.setString(a.getString("tp_seq"), a.getString("mo_tpwp_id")));
				lbTimeData.forEach(b->{
					// Request rows with no tp_seq, or whose tp_seq matches no saved step, are
					// dropped instead of being inserted.
					if(b.existsAndNotEmpty("tp_seq") && caseRow.existsAndNotEmpty(b.getString("tp_seq"))) {
						DataRowImpl insertRow = new DataRowImpl() ; 
						// Each accepted row is copied into a new DataRowImpl, and mo_tpwp_id is
						// set on the copy rather than on the request's own row.
						insertRow.addAll(b) ;
						insertRow.setString("mo_tpwp_id", caseRow.getString(b.getString("tp_seq"))) ;
						insertData.add(insertRow); 
					} 
				});
				masterDaoHelper.insertTable("bs_mo_tpwp_lbtime", insertData);	
			}
			
		});
	}
	
	/**
	 * Same flow as insertBsMoTpwpLbtimeData, applied to the bs_mo_tpwp_attr table carried on the
	 * master row and inserted into bs_mo_tpwp_attr.
	 */
	private void insertBsMoTpwpAttrData(DataTable dataTable) {
		dataTable.forEach(hdRow->{
			DataTable bsMoTpWpData = new DataTable() ;
			DataTable bsMoTpwpAttrData = new DataTable() ;
			String updateType = hdRow.getString("_update_type_") ;
			if(("insert".equals(updateType) || "update".equals(updateType)) && hdRow.existsAndNotEmpty("bs_mo_tpwp_attr")) {
				bsMoTpwpAttrData.mergeDataTable(hdRow.getObject("bs_mo_tpwp_attr",DataTable.class));
				String sql = "select mo_tpwp_id, tp_seq, wp_code from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and tp_code =:tp_code " ; 
				DataRow queryParams = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, hdRow, "org_code","mo_code","tp_code") ;
				bsMoTpWpData.mergeDataTable(masterDaoHelper.select(sql, queryParams));
			} 
			if(bsMoTpWpData.isNotEmpty()) {
				DataTable insertData = new DataTable() ;
				DataRow caseRow = CaseSensitiveDataRowImpl.create();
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
	 * Runs the follow-up work only when masterDisposeMasPhase set is_mas_check_ng to 'y', which
	 * happens for orders whose phase has phase_type 5. With 'n' nothing is done apart from
	 * removing the key.
	 */
	private void laterMasterDisposeMas(UpdateRowEventObject event) {
		DataRow currentRow = event.getCurrentRow();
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
	
	
	
	/**
	 * Post-save check. afMasterDispose ignores sub-row events, so only the master row is checked.
	 */
	protected void afterUpdateRow(UpdateRowEventObject event) {
		afMasterDispose(event);
	}
	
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
		// Runs after the route rows have been written, so the query below sees the saved
		// bs_mo_tpwp rows. Only insert and update events are checked.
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
			// On update the old_ values are used and written back into the parent row's plain
			// keys. The bs_mo lookup below therefore reads the order under those values.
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
		// mesp0010 is the procedure code this check looks for. It is read before the phase type
		// test and is ignored for other phases.
		String mesp0010 = bsPhasePrmService.getString(orgCode,phaseCode,"mesp0010",false);
		DataRow dataRow = checkHelper.checkData("bs_mo", parentRow, 1L);
		// Only orders whose bs_mo lookup gives phase_type 2 go on; every other order returns here.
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
	
	/**
	 * Builds and saves the route first, then runs the pre-save SMT parameter check. checkPhaseSmt
	 * therefore runs after save() has rewritten the rows.
	 */
	private void masterDispose(UpdateRowEventObject event) {
		masterDisposeBsMoTpstru(event);
		checkPhaseSmt(event);
	}
	
	
	/**
	 * Resets the flag to 'n' on every master event before masterDisposeMasPhase may raise it, so
	 * any value the client sent is overwritten.
	 */
	private void beforeMasterDisposeMas(UpdateRowEventObject event){
		//清空是否需要提升工序标识
		event.getCurrentRow().setString("is_mas_check_ng", "n");
		masterDisposeMasPhase(event);
	}
	

	/****************
	 * 删除工序列表处理
	 *
	 * @param currentRow
	 ****************/
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void masterDisposeMasDelWp(DataRow currentRow) {
		// 获取删除的工序列表
		Object deleteBsMoTpwpListTemp = requestHelper.getAttribute("delete_bs_mo_tpwp_list");
		// Called from save() only when is_mas_check_ng is 'y', right after check(). The list at
		// this point holds every stored step whose mo_tpwp_id left the route, including steps
		// recreated under the same wp_code; null or empty means nothing was removed. Each step
		// runs through the blocking checks below in turn, and the first conflict throws.
		if (null == deleteBsMoTpwpListTemp) {
			return;
		}

		List<DataRow> deleteBsMoTpwpList = (List) deleteBsMoTpwpListTemp;
		if (deleteBsMoTpwpList.isEmpty()) {
			return;
		}

		// 小批ID列表
		List<String> moIds = new ArrayList<>();

		for (DataRow dataRow : deleteBsMoTpwpList) {
			// moIds holds each removed mo_tpwp_id once; setMasDelLbList uses it after the loop.
			if (!moIds.contains(dataRow.getString("mo_tpwp_id"))) {
				moIds.add(dataRow.getString("mo_tpwp_id"));
			}
			// 判断是否发出
			masterDisposeMasWpOut(dataRow);

			// 判断小批次是否有未完成的小批次
			masterDisposeMasJob(currentRow, dataRow);

			// 判断工序中链表中是否有包含选电字
			masterDisposeMasDelWpSub(dataRow);

			// 删除关联附属信息
			masterDisposeMasDelData(dataRow);

			// 判断是否下游工序已经报工的SIN
			masterDisposeMasDelLb(dataRow);

			// 判断工序是否关联了工序RP单
			masterDisposeMasRp(dataRow);

			// 判断是否关联传递任务
			masterDisTraTask(dataRow);
		}

		// Reached only when every removed step passed its checks, because any failing check throws
		// first.
		setMasDelLbList(deleteBsMoTpwpList, moIds);
	}

	/**
	 * Blocks removal while the order has a transfer task on this procedure whose tra_task_status
	 * and mas_audit_stat are both 1 or 2. The match is by wp_code, not by step id. The message
	 * shows the task code and the status's display name from columnMapHelper.
	 */
	private void masterDisTraTask(DataRow dataRow) {
		String sql = "select t.tra_task_code,t.tra_task_status " + " from mas_tra_task t "
				+ "where t.org_code =:org_code and t.mo_code =:mo_code "
				+ "and t.wp_code =:wp_code and t.tra_task_status in (1,2) and t.mas_audit_stat in (1,2)";
		DataRow t = new DataRowImpl();
		t.setString("org_code", dataRow.getString("org_code"));
		t.setString("mo_code", dataRow.getString("mo_code"));
		t.setString("wp_code", dataRow.getString("wp_code"));

		// A null result means no task matched; otherwise the first task found is reported.
		DataRow traTask = masterDaoHelper.selectOne(sql, t);
		if (null != traTask) {
			String v = columnMapHelper.getColumnValueName("tra_task_status", traTask.getInt("tra_task_status"));
			String msg = messageHelper.getAsFormat("mas.msg.2166", new Object[] { dataRow.getString("wp_code"),
					traTask.getString("tra_task_code"), v });
			throw new BusinessException(msg);
		}
	}

	/**
	 * Finds labels that sit on the removed steps and already have an rp_code in mes_mo_lb_mas, and
	 * stores them as request attribute del_lb_list for masterDisposeMasUpLb. org_code and mo_code
	 * come from the first removed row, since all rows belong to one order. Example: L1 is on
	 * removed step a and L2 on removed step b, while L2 and L9 have an rp_code; the stored table
	 * holds L2 only.
	 */
	private void setMasDelLbList(List<DataRow> deleteBsMoTpwpList, List<String> moIds) {
		DataRow temp = new DataRowImpl();
		DataRow dataRow = deleteBsMoTpwpList.get(0);
		temp.setObject("org_code", dataRow.getObject("org_code"));
		temp.setObject("mo_code", dataRow.getObject("mo_code"));
		temp.setObject("ids", moIds);

		String sql = "select org_code, mo_code, lb_code, mo_tpwp_id \n"
				+ "from mes_mo_lb where org_code =:org_code and mo_code =:mo_code \n" + "and mo_tpwp_id in (:ids)";

		DataTable lbs = masterDaoHelper.select(sql, temp);
		if (lbs.isEmpty()) {
			return;
		}

		String sql2 = "select lb_code  from mes_mo_lb_mas\n" + "where org_code =:org_code and mo_code =:mo_code "
				+ "and rp_code is not null";

		DataTable lbMas = masterDaoHelper.select(sql2, temp);
		if (lbMas.isEmpty()) {
			return;
		}

		// map serves only as a set of lb_code keys for the intersection; its values are never
		// read.
		Map<String, Object> map = new HashMap<>();
		DataTable temps = new DataTable();
		lbMas.forEach(b -> map.put(b.getString("lb_code"), b));
		lbs.forEach(b -> {
			if (map.containsKey(b.getString("lb_code"))) {
				temps.add(b);
			}
		});

		// The attribute stays unset when either query is empty, and masterDisposeMasUpLb then
		// returns on null.
		requestHelper.setAttribute("del_lb_list", temps);

	}

	/************************************
	 * 判断工序是否发出
	 *
	 * @param dataRow
	 ************************************/
	private void masterDisposeMasWpOut(DataRow dataRow) {
		// Skipped when the row lacks org_code, mo_code or mo_tpwp_id. Otherwise any mas_wp_out
		// record for this step whose wp_out_stat is not 2 blocks removal with mas.msg.2021, naming
		// the first record's wp_out_code.
		if (dataRow.notExistsOrIsEmpty("org_code") || dataRow.notExistsOrIsEmpty("mo_code")
				|| dataRow.notExistsOrIsEmpty("mo_tpwp_id")) {
			return;
		}

		String sql = "select wp_out_code from mas_wp_out \n"
				+ " where org_code =:org_code and mo_code =:mo_code  and mo_tpwp_id =:mo_tpwp_id and wp_out_stat != 2";

		DataRow temp = new DataRowImpl();
		temp.addAll(dataRow, new String[] { "org_code", "mo_code", "mo_tpwp_id" });

		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isNotEmpty()) {
			DataRow lbMasRow = dts.get(0);
			String msg = messageHelper.getAsFormat("mas.msg.2021",
					new Object[] { dataRow.getString("wp_code"), lbMasRow.getString("wp_out_code") });
			throw new BusinessException(msg);
		}

	}

	/****************
	 * 判断是否转涉及小批次
	 *
	 * @param currentRow
	 * @param dataRow
	 ****************/
	private void masterDisposeMasJob(DataRow currentRow, DataRow dataRow) {
		// Two-pass confirmation. The first request fails with error code 4997 when the service
		// returns unfinished jobs for this procedure. When the request is sent again with
		// add_confirm_4997, that value is passed to the service as close_job and no error is
		// raised.
		DataRow temp = new DataRowImpl();
		temp.addAll(dataRow, new String[] { "org_code", "mo_code", "wp_code" });
		temp.setObject("close_job", "n");

		if (currentRow.existsAndNotEmpty("add_confirm_4997")) {
			temp.setObject("close_job", currentRow.getString("add_confirm_4997"));
		}

		// The service is called in both passes with close_job set. Only the exception depends on
		// the confirmation.
		DataTable cmpJobByMoWp = masMoJobCommonService.getUnCmpJobByMoWp(temp);

		// 已经有二次确认了,不提示按钮
		if (currentRow.existsAndNotEmpty("add_confirm_4997")) {
			return;
		}

		if (cmpJobByMoWp.isNotEmpty()) {
			String msg = messageHelper.getAsFormat("bs.msg.3101", new Object[] { dataRow.getString("wp_code") });
			throw new BusinessException(4997, msg);
		}

	}

	/*****
	 * 判断工序是否关联了RP单
	 *
	 * @param dataRow
	 *****/
	private void masterDisposeMasRp(DataRow dataRow) {
		// Asks the report-work service for RP merge records on this order and procedure. Any
		// result blocks removal with bs.msg.2600, which shows the first rp_code and the procedure.
		DataRow rpGet = new DataRowImpl();
		rpGet.setString("org_code", dataRow.getString("org_code"));
		rpGet.setString("mo_code", dataRow.getString("mo_code"));
		rpGet.setString("wp_code", dataRow.getString("wp_code"));

		DataTable rpMergeInfo = masReportWorkPublicFunService.getRpMergeInfo(rpGet);
		if (rpMergeInfo.isNotEmpty()) {
			DataRow info = rpMergeInfo.get(0);
			String msg = messageHelper.getAsFormat("bs.msg.2600",
					new Object[] { info.getString("rp_code"), dataRow.getString("wp_code") });
			throw new BusinessException(msg);
		}
	}

	/*************
	 * 判断是否存在已报工在制
	 *
	 * @param dataRow
	 *************/
	private void masterDisposeMasDelLb(DataRow dataRow) {
		// Any label of this step whose mes_mo_lb_mas row has wp_flow_stat 0 blocks removal with
		// bs.msg.2599, naming the first label. Rows without the three keys are skipped, so the
		// query never runs with a missing id.
		if (dataRow.notExistsOrIsEmpty("org_code") || dataRow.notExistsOrIsEmpty("mo_code")
				|| dataRow.notExistsOrIsEmpty("mo_tpwp_id")) {
			return;
		}

		String sql = "select a.lb_code from mes_mo_lb_mas a \n" + "left join mes_mo_lb b on a.org_code = b.org_code "
				+ "and a.mo_code = b.mo_code \n" + "and a.lb_code = b.lb_code \n"
				+ "where a.org_code=:org_code and a.mo_code =:mo_code \n"
				+ "and a.wp_flow_stat =0 and b.mo_tpwp_id =:mo_tpwp_id";

		DataRow temp = new DataRowImpl();
		temp.addAll(dataRow, new String[] { "org_code", "mo_code", "mo_tpwp_id" });

		DataTable dts = masterDaoHelper.select(sql, temp);
		if (dts.isNotEmpty()) {
			DataRow lbMasRow = dts.get(0);
			String msg = messageHelper.getAsFormat("bs.msg.2599",
					new Object[] { lbMasRow.getString("lb_code"), dataRow.getString("wp_code") });
			throw new BusinessException(msg);
		}

	}

	/*******************
	 * 删除关联附属信息
	 *
	 * @param dataRow
	 *******************/
	private void masterDisposeMasDelData(DataRow dataRow) {
		// Deletes the step's attribute rows (bs_mo_tpwp_attr) and qctp rows (bs_mo_tpwp_qctp) by
		// mo_tpwp_id within the order. It runs inside the check loop, before the label, RP and
		// transfer-task checks of the same step.
		DataRow temp = new DataRowImpl();
		temp.addAll(dataRow, new String[] { "org_code", "mo_code", "mo_tpwp_id" });

		// 删除附属信息
		String delQql = " delete from bs_mo_tpwp_attr where mo_tpwp_id =:mo_tpwp_id and org_code=:org_code and mo_code =:mo_code";
		masterDaoHelper.update(delQql, temp);

		// 删除电字信息
		delQql = " delete from bs_mo_tpwp_qctp where mo_tpwp_id =:mo_tpwp_id and org_code=:org_code and mo_code =:mo_code";
		masterDaoHelper.update(delQql, temp);

	}

	/***************
	 * 判断工序中链表中是否包含选电字的
	 *
	 * @param dataRow
	 ***************/
	private void masterDisposeMasDelWpSub(DataRow dataRow) {
		// Looks for mes_mo_lbwp_sub rows with check_stat 2 on this procedure and order. If any
		// exist, removal stops with bs.msg.2598 showing the first qctp_code. The match is by
		// wp_code, so every step of the order using that procedure counts.
		DataRow temps = new DataRowImpl();
		temps.setObject("org_code", dataRow.getObject("org_code"));
		temps.setObject("wp_code", dataRow.getObject("wp_code"));
		temps.setObject("mo_code", dataRow.getObject("mo_code"));

		String sql = "select qctp_code from mes_mo_lbwp_sub \n" + " where org_code=:org_code \n"
				+ " and wp_code =:wp_code and mo_code =:mo_code \n " + "and check_stat = 2 ";

		DataTable dtsQctpCodes = masterDaoHelper.select(sql, temps);
		if (dtsQctpCodes.isNotEmpty()) {
			String qctpTemps = dtsQctpCodes.get(0).getString("qctp_code");
			String msg = messageHelper.getAsFormat("bs.msg.2598",
					new Object[] { temps.getString("wp_code"), qctpTemps });
			throw new BusinessException(msg);
		}
	}

	/**********
	 * 下游批次是否存在接收
	 *
	 * @param event
	 **********/
	private void masterDisposeMasNgLb(UpdateRowEventObject event) {
		DataRow currentRow = event.getCurrentRow();

		if (currentRow.notExistsOrIsEmpty("old_org_code") || currentRow.notExistsOrIsEmpty("old_mo_code")
				|| currentRow.notExistsOrIsEmpty("old_tp_code")) {
			return;
		}

		DataRow temp = new DataRowImpl();
		temp.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
		temp.setString("mo_code", DataRowUtils.getStringOrOld(currentRow, "mo_code"));

		String sql = "select 1 from mes_mo_lb \n" + "where org_code =:org_code and mo_code =:mo_code \n"
				+ "and mo_tpwp_id =:mo_tpwp_id and wp_rs = 0 ";

	}

	/*******************
	 * 工序更新
	 * 
	 * @param event
	 *******************/
	private void masterDisposeMasUp(UpdateRowEventObject event) {
		// 判断是否在制单据
		masterDisMasUpBsMoTpwpMasAdd(event);

		// 自动入库时按工序变更处理完工入库
		masterDisposeMasUpSin(event);

		// 删除工序数据
		masterDisposeMasUpDelTpwp();

		// 更新在制批次的工序ID
		masterDisposeMasUpLb();

		// 预选工序设置为空
		masterDisposeMasUpBsMoTpMas(event);

		// 校验RND 类型属性是否勾选
		checkRndWpKindType(event);

	}

	/*******************
	 * 校验研发的工序的基本属性
	 *
	 * @param event
	 *******************/
	@SuppressWarnings("unchecked")
	private void checkRndWpKindType(UpdateRowEventObject event) {
		// 工序列表
		Object upTpstrus = requestHelper.getAttribute("all_tpstrus");
		// Validates the new step list that save() stored under all_tpstrus (steps, not
		// connectors). Steps with wp_work_type 2 may not have is_rnd_wp_type 2, an active parallel
		// group, is_tf_lb 'y' or is_retest 'y'. Steps with wp_kind 2 may not have is_retest 'y',
		// is_rnd_wp_type 2 or is_tf_lb 'y'. Each failure throws mas.msg.2132 naming the step, the
		// deciding column and its value, and the clashing column.
		if (null == upTpstrus) {
			return;
		}

		List<DataRowImpl> upTpstrus1 = (List<DataRowImpl>) upTpstrus;
		if (upTpstrus1.isEmpty()) {
			return;
		}

		// Rows are checked in list order and the first violation ends the save. A rule whose key
		// is absent or empty on the row never fires.
		for (DataRowImpl wpRow : upTpstrus1) {
			// 研发任务属性内容校验
			if (wpRow.existsAndNotEmpty("wp_work_type") && 2 == wpRow.getInt("wp_work_type")) {
				// 研发类型不能为 制程类型的电子
				if (wpRow.existsAndNotEmpty("is_rnd_wp_type") && 2 == wpRow.getInt("is_rnd_wp_type")) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_work_type"),
									columnMapHelper.getColumnValueName("wp_work_type", wpRow.getInt("wp_work_type")),
									messageHelper.getColumn("is_rnd_wp_type") });
					throw new BusinessException(msg);
				}

				// 存在绑定组类型-
				boolean f1 = wpRow.existsAndNotEmpty("par_wp_grp_type") && wpRow.existsAndNotEmpty("par_wp_grp")
						&& 0 != wpRow.getInt("par_wp_grp_type");
				// The group rule needs par_wp_grp set and a non-zero par_wp_grp_type. postTpwpData
				// writes 0 when a node has no type, and 0 passes.
				if (f1) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_work_type"),
									columnMapHelper.getColumnValueName("wp_work_type", wpRow.getInt("wp_work_type")),
									messageHelper.get("bs.msg.0418") });
					throw new BusinessException(msg);
				}

				// 不能为客供和转接
				if ("y".equals(wpRow.getString("is_tf_lb"))) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_work_type"),
									columnMapHelper.getColumnValueName("wp_work_type", wpRow.getInt("wp_work_type")),
									messageHelper.getColumn("is_tf_lb") });
					throw new BusinessException(msg);
				}

				// 不能为可复测
				if ("y".equals(wpRow.getString("is_retest"))) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_work_type"),
									columnMapHelper.getColumnValueName("wp_work_type", wpRow.getInt("wp_work_type")),
									messageHelper.getColumn("is_retest") });
					throw new BusinessException(msg);
				}
			}

			// 工序种类属性内容校验
			if (wpRow.existsAndNotEmpty("wp_kind") && 2 == wpRow.getInt("wp_kind")) {
				// 可复测
				if ("y".equals(wpRow.getString("is_retest"))) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_kind"),
									columnMapHelper.getColumnValueName("wp_kind", wpRow.getInt("wp_kind")),
									messageHelper.getColumn("is_retest") });
					throw new BusinessException(msg);
				}

				// 研发类型不能为 制程类型的电子
				if (wpRow.existsAndNotEmpty("is_rnd_wp_type") && 2 == wpRow.getInt("is_rnd_wp_type")) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_kind"),
									columnMapHelper.getColumnValueName("wp_kind", wpRow.getInt("wp_kind")),
									messageHelper.getColumn("is_rnd_wp_type") });
					throw new BusinessException(msg);
				}

				// 不能为客供和转接
				if ("y".equals(wpRow.getString("is_tf_lb"))) {
					String msg = messageHelper.getAsFormat("mas.msg.2132",
							new Object[] { wpRow.getString("wp_code"), messageHelper.getColumn("wp_kind"),
									columnMapHelper.getColumnValueName("wp_kind", wpRow.getInt("wp_kind")),
									messageHelper.getColumn("is_tf_lb") });
					throw new BusinessException(msg);
				}
			}
		}

	}

	/*****************************
	 * 判断关联电字的工序的下游工序是否为批量检验
	 *
	 * @param event
	 *****************************/
	@SuppressWarnings("unchecked")
	private void masterDisMasUpQctp(UpdateRowEventObject event) {
		// 获取更新的工序列表
		Object upBsMoTpwpList = requestHelper.getAttribute("up_bs_mo_tpwp_list");
		if (null == upBsMoTpwpList) {
			return;
		}

		List<DataRow> upBsMoTpwpList1 = (List<DataRow>) upBsMoTpwpList;
		if (upBsMoTpwpList1.isEmpty()) {
			return;
		}

		// 获取工序列表
		Object upTpstrus = requestHelper.getAttribute("up_tpstrus");
		if (null == upTpstrus) {
			return;
		}

		List<DataRowImpl> upTpstrus1 = (List<DataRowImpl>) upTpstrus;
		if (upTpstrus1.isEmpty()) {
			return;
		}

		String sql = "select 1 from bs_mo_tpwp_qctp\n"
				+ "where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id ";

		upBsMoTpwpList1.forEach(b -> {
			DataRow temp = new DataRowImpl();
			temp.addAll(b, new String[] { "org_code", "mo_code", "mo_tpwp_id" });
			if (masterDaoHelper.hasData(sql, temp)) {
				if (b.notExistsOrIsEmpty("wp_code")) {
					return;
				}

				List<DataRowImpl> ws = mesLbScanCheckService.getNextWps(b.getString("wp_code"), "y", upTpstrus1);
				if (ws.isEmpty()) {
					return;
				}

				ws.forEach(k -> {
					if (k.notExistsOrIsEmpty("is_bat_qc")) {
						return;
					}
					if ("y".equals(k.getString("is_bat_qc"))) {
						String msg = messageHelper.getAsFormat("mes.msg.1796",
								new Object[] { b.getString("wp_code"), k.getString("wp_code") });
						throw new BusinessException(msg);
					}
				});

			}
		});
	}

	/************************
	 * 在制处理
	 ************************/
	private void masterDisposeMasUpLb() {
		// Builds one mes_mo_lb update per label collected by setMasDelLbList. It matches on the
		// label's old org, order and lb_code, gives old_mo_tpwp_id as an empty string, and takes
		// mo_tpwp_id from the label row.
		Object lbList = requestHelper.getAttribute("del_lb_list");
		if (null == lbList) {
			return;
		}

		DataTable upLbList = (DataTable) lbList;

		if (upLbList.isEmpty()) {
			return;
		}

		// 在制更新判断
		DataTable ups = new DataTable();

		for (DataRow dataRow : upLbList.getRows()) {
			DataRowImpl up = new DataRowImpl();
			ups.add(up);

			up.setObject("old_org_code", dataRow.getObject("org_code"));
			up.setObject("old_mo_code", dataRow.getObject("mo_code"));
			up.setObject("old_lb_code", dataRow.getObject("lb_code"));
			up.setObject("old_mo_tpwp_id", "");
			up.setObject("mo_tpwp_id", dataRow.getObject("mo_tpwp_id"));
		}

		if (ups.isNotEmpty()) {
			masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
		}
	}

	/*******************
	 * 处理删除工序数据
	 *******************/
	private void masterDisposeMasUpDelTpwp() {

		// 获取删除的工序列表
		Object deleteBsMoTpwpListTemp = requestHelper.getAttribute("delete_bs_mo_tpwp_list");
		// Deletes the bs_mo_tpwp_mas rows (work center and team) of removed steps. By now save()
		// has taken every step it re-linked to a new row out of this shared list, so only steps
		// that truly left the route are cleared.
		if (null == deleteBsMoTpwpListTemp) {
			return;
		}

		@SuppressWarnings("unchecked")
		List<DataRow> deleteBsMoTpwpList = (List<DataRow>) deleteBsMoTpwpListTemp;
		if (deleteBsMoTpwpList.isEmpty()) {
			return;
		}

		String delSql = "delete from bs_mo_tpwp_mas where mo_tpwp_id in(:ids) and org_code =:org_code ";
		List<String> ids = new ArrayList<>();
		for (DataRow dataRow : deleteBsMoTpwpList) {
			ids.add(dataRow.getString("mo_tpwp_id"));
		}

		if (!ids.isEmpty()) {
			DataRow temp = new DataRowImpl();
			// org_code comes from the first removed row; every row in the list belongs to the same
			// order.
			temp.setObject("org_code", deleteBsMoTpwpList.get(0).getObject("org_code"));
			temp.setObject("ids", ids);
			masterDaoHelper.update(delSql, temp);
		}
	}

	/******************************
	 * 自动入库取消工序更新处理
	 *
	 * @param event
	 ******************************/
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void masterDisposeMasUpSin(UpdateRowEventObject event) {
		// 获取当前表单主信息
		DataRow currentRow = event.getCurrentRow();

		// 获取删除的工序列表
		Object deleteBsMoTpwpListTemp = requestHelper.getAttribute("delete_bs_mo_tpwp_list");
		// When the route lost steps and auto stock-in is on, it hands the order's org and mo codes
		// to moInStoreByWpChange.
		if (null == deleteBsMoTpwpListTemp) {
			return;
		}

		List<DataRow> deleteBsMoTpwpList = (List) deleteBsMoTpwpListTemp;
		if (deleteBsMoTpwpList.isEmpty()) {
			return;
		}

		// auto_in counts as on when the request sets it to 'y' (f1), or omits it while old_auto_in
		// is 'y' (f2). Example: auto_in 'n' with old_auto_in 'y' meets neither test, so an order
		// switching auto stock-in off is skipped.
		boolean f1 = currentRow.existsAndNotEmpty("auto_in") && "y".equals(currentRow.getString("auto_in"));
		boolean f2 = currentRow.notExists("auto_in") && currentRow.existsAndNotEmpty("old_auto_in")
				&& "y".equals(currentRow.getString("old_auto_in"));

		if (f1 || f2) {
			// 判断是否完工入库
			DataRow temp = new DataRowImpl();
			temp.addAll(deleteBsMoTpwpList.get(0), new String[] { "org_code", "mo_code" });
			masMoJobCommonService.moInStoreByWpChange(temp);
		}
	}

    /**
     * 主数据-dis工单工艺表-MasUpBsMoTpwpMas新增
     *
     * @param event
     */
    private void masterDisMasUpBsMoTpwpMasAdd(UpdateRowEventObject event) {
        // Creates bs_mo_tpwp_mas rows for the steps still in the add list, which save() has
        // already trimmed of re-linked steps. Each row gets the order's org_code, the single work
        // center from getMoWcCode when there is one, and the team_code of the order's bs_mo_mas
        // row when that is set.
        Object addBsMoTpwpList = requestHelper.getAttribute("add_bs_mo_tpwp_list");
        if (null == addBsMoTpwpList) {
            return;
        }
        List<DataRow> addBsMoTpwpList1 = (List<DataRow>) addBsMoTpwpList;
        if (addBsMoTpwpList1.isEmpty()) {
            return;
        }
        DataRow currentRow = event.getCurrentRow();
        DataTable addDatas = new DataTable();
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        temp.setObject("mo_code", DataRowUtils.getStringOrOld(currentRow, "mo_code"));
        String sql = "select team_code from bs_mo_mas where org_code =:org_code and mo_code =:mo_code ";
        // Read once for all added steps. A missing bs_mo_mas row or a blank team leaves team_code
        // off every row.
        DataRow dataTpRow = masterDaoHelper.selectOne(sql, temp);
        addBsMoTpwpList1.forEach(b -> {
            DataRowImpl add = new DataRowImpl();
            addDatas.add(add);
            String moTpwpId = b.getString("mo_tpwp_id");
            String wcCode = this.getMoWcCode(temp, b);
            add.setString("mo_tpwp_id", moTpwpId);
            add.setString("org_code", temp.getString("org_code"));
            if (StringUtils.isNotBlank(wcCode)) {
                add.setString("wc_code", wcCode);
            }
            if (null != dataTpRow && StringUtils.isNotBlank(dataTpRow.getString("team_code"))) {
                add.setString("team_code", dataTpRow.getString("team_code"));
            }
        });
        if (addDatas.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mo_tpwp_mas", addDatas.getRows());
        }
    }

    /**
     * Returns a step's work center only when that step's progress rows use work units from exactly
     * one distinct wc_code; otherwise it returns an empty string. Example: step a uses units in W1
     * only, giving 'W1'; step b uses units in W1 and W2, so countnum is 2 and it gives ''. The
     * query covers the whole order, runs once per added step and is then filtered in Java by
     * mo_tpwp_id.
     */
    private String getMoWcCode(DataRow temp, DataRow b) {
        String moTpwpId = b.getString("mo_tpwp_id");
        String sql = "select x.mo_tpwp_id,x.wc_code from (select n.mo_tpwp_id,n.wc_code,count(n.mo_tpwp_id)\n" +
                "over (partition by n.mo_tpwp_id) countnum from \n" +
                "    (select distinct t.mo_tpwp_id ,bw.wc_code  from bs_mo_prog_wp bm \n" +
                "    join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n" +
                "    join bs_wu_mas bw on bm.wu_code=bw.wu_code and bm.org_code =bw.org_code \n" +
                "    where bm.org_code =:org_code and bm.mo_code =:mo_code \n" +
                "    and bw.wc_code is not null) n )x \n" +
                "    where x.countnum=1";
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isNotEmpty()) {
            List<DataRowImpl> list = dts.stream().filter(k -> k.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
            if (!list.isEmpty()) {
                return list.get(0).getString("wc_code");
            }
        }
        return "";
    }

    /**
     * 主数据-dis工单工艺表-MasUpBsMoTpwpMas删除
     *
     * @param event
     */
    private void masterDisMasUpBsMoTpwpMasDel(UpdateRowEventObject event) {
        Object deleteBsMoTpwpListTemp = requestHelper.getAttribute("delete_bs_mo_tpwp_list");
        if (null == deleteBsMoTpwpListTemp) {
            return;
        }
        List<DataRow> deleteBsMoTpwpList = (List<DataRow>) deleteBsMoTpwpListTemp;
        if (deleteBsMoTpwpList.isEmpty()) {
            return;
        }
        String delSql = "delete from bs_mo_tpwp_mas\n" +
                "where mo_tpwp_id in (:ids) and org_code =:org_code ";
        List<String> ids = new ArrayList<>();
        deleteBsMoTpwpList.forEach(b -> {
            ids.add(b.getString("mo_tpwp_id"));
        });
        if (!ids.isEmpty()) {
            DataRow currentRow = event.getCurrentRow();
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            temp.setObject("ids", ids);
            masterDaoHelper.update(delSql, temp);
        }
    }

    /**
     * 主数据-dis工单工艺表-MasUpBsMoTpMas
     *
     * @param event
     */
    private void masterDisposeMasUpBsMoTpMas(UpdateRowEventObject event) {
        // Copies auto_in, autoin_store_code and std_time changes to bs_mo_tp_mas, then checks
        // auto_in against the route's final step. The old_ keys address the row by org, order and
        // route. Each field is added with its old_ value only when the request carries it, and
        // updateTable runs only if at least one field was added.
        DataRow currentRow = event.getCurrentRow();
        boolean flag = false;
        DataRow temp = new DataRowImpl();
        temp.setString("old_org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        temp.setString("old_mo_code", DataRowUtils.getStringOrOld(currentRow, "mo_code"));
        temp.setString("old_tp_code", DataRowUtils.getStringOrOld(currentRow, "tp_code"));
        if (currentRow.existsAndNotEmpty("auto_in")) {
            flag = true;
            temp.setObject("old_auto_in", currentRow.getObject("old_auto_in"));
            temp.setObject("auto_in", currentRow.getObject("auto_in"));
        }
        // existsAndIsNull lets an explicit null through, so clearing the stock-in store is
        // written; an absent key leaves the store unchanged.
        if (currentRow.existsAndNotEmpty("autoin_store_code") || currentRow.existsAndIsNull("autoin_store_code")) {
            flag = true;
            temp.setObject("old_autoin_store_code", currentRow.getObject("old_autoin_store_code"));
            temp.setObject("autoin_store_code", currentRow.getObject("autoin_store_code"));
        }
        if (currentRow.existsAndNotEmpty("std_time")) {
            flag = true;
            temp.setObject("old_std_time", currentRow.getObject("old_std_time"));
            temp.setObject("std_time", currentRow.getObject("std_time"));
        }
        if (flag) {
            masterDaoHelper.updateTable("bs_mo_tp_mas", temp);
        }
        // all_tpstrus is the new step list stored by save(). Without it the final-step check below
        // is skipped.
        Object upTpstrus = requestHelper.getAttribute("all_tpstrus");
        if (null == upTpstrus) {
            return;
        }
        List<DataRowImpl> upTpstrus1 = (List<DataRowImpl>) upTpstrus;
        if (upTpstrus1.isEmpty()) {
            return;
        }
        // Sorting by tp_seq descending makes datas.get(0) the step with the highest sequence; for
        // tp_seq 10, 20 and 30 it is step 30. Turning auto_in on is refused with mas.msg.2131 when
        // that step has is_rnd_wp_type 2. Only a request that sends auto_in is tested, because
        // temp holds auto_in only then.
        List<DataRow> datas = upTpstrus1.stream().sorted(Comparator.comparing(j -> j.getLong("tp_seq"), Comparator.reverseOrder())).collect(Collectors.toList());
        DataRow dataRow = datas.get(0);
        //选中“是否自动进站”时，最终工序工作内容为随机取用件（原物料）时系统内容检查
        if (temp.existsAndNotEmpty("auto_in") && "y".equals(temp.getString("auto_in")) &&
                //验证原材料取用批次
                dataRow.existsAndNotEmpty("is_rnd_wp_type") && 2 == dataRow.getInt("is_rnd_wp_type")) {
            //不可以勾选是否自动进站
            String msg = messageHelper.getAsFormat("mas.msg.2131", new Object[]{dataRow.getString("wp_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * 主数据-dis工单工艺表-MasPhase
     *
     * @param event
     */
    private void masterDisposeMasPhase(UpdateRowEventObject event) {
        // Raises is_mas_check_ng to 'y' when the order's phase has phase_type 5; the phase is
        // found through the stored bs_mo row, then bs_phase. A row that carries no old_org_code or
        // old_mo_code keeps 'n'.
        DataRow currentRow = event.getCurrentRow();
        if (currentRow.notExistsOrIsEmpty("old_org_code")
                || currentRow.notExistsOrIsEmpty("old_mo_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        //查询工单、检查工单是否存在
        in.setString("model_code", "bs_mo");
        in.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setString("mo_code", DataRowUtils.getStringOrOld(currentRow, "mo_code"));
        in.setLong("check_type", 1L);
        // The phase code comes from the stored order, not from the request row.
        DataRow mo = checkHelper.checkData(in);
        //查询工序、检查工序是否存在
        in = DataRowImpl.create();
        in.setString("model_code", "bs_phase");
        in.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
        in.setString("phase_code", mo.getString("phase_code"));
        in.setLong("check_type", 1L);
        DataRow phase = checkHelper.checkData(in);
        if (5 == phase.getInt("phase_type")) {
            currentRow.setString("is_mas_check_ng", "y");
        }

    }

    /**
     * 检查SMT工序的工序参数 mesp0010
     *
     * @param event 更新行事件参数
     */
    private void checkPhaseSmt(UpdateRowEventObject event) {
        // For insert and update only. On update the old_ org and phase codes are copied into the
        // parent row, so both lookups below use them.
        if (!"insert".equals(event.getUpdateType()) && !"update".equals(event.getUpdateType())) {
            return;
        }
        DataRow parentRow = event.getParentRow();
        String phaseCode = "";
        String orgCode = "";
        if ("update".equals(event.getUpdateType())) {
            phaseCode = parentRow.getString("old_phase_code");
            orgCode = parentRow.getString("old_org_code");
            parentRow.setString("org_code", orgCode);
            parentRow.setString("phase_code", phaseCode);
        } else {
            phaseCode = parentRow.getString("phase_code");
            orgCode = parentRow.getString("org_code");
        }
        DataRow dataRow = this.checkHelper.checkData("bs_phase", parentRow, 1L);
        // Only phase_type 2 phases continue. mesp0010 must then be set (bs.msg.0436) and must name
        // a bs_wp of this same phase. A procedure from another phase is refused with
        // common.column.stat.not.opt, which shows both phase codes.
        if (2 != dataRow.getInt("phase_type")) {
            return;
        }
        //查询工序参数 mesp0010
        String mesp0010 = this.bsPhasePrmService.getString(orgCode, phaseCode, "mesp0010", false);
        if (StringUtils.isBlank(mesp0010)) {
            throw new BusinessException(
                    messageHelper.getAsFormat("bs.msg.0436",
                            new Object[]{messageHelper.get("phase_prm_name_key.mesp0010"), phaseCode}
                    )
            );
        }
        //参数配置的工作内容须属于当前工序
        DataRow wpRow = new DataRowImpl();
        wpRow.setString("org_code", parentRow.getString("org_code"));
        wpRow.setString("wp_code", mesp0010);
        DataRow wpData = this.checkHelper.checkData("bs_wp", wpRow, 9L);
        if (!phaseCode.equals(wpData.getString("phase_code"))) {
            String columnPhaseCode = this.messageHelper.get("column.phase_code");
            String mesage10 = this.messageHelper.get("phase_prm_name_key.mesp0010");
            String message = this.messageHelper.getAsFormat("common.column.stat.not.opt",
                    new Object[]{mesage10, mesp0010, columnPhaseCode, wpData.getString("phase_code")}
            );
            throw new BusinessException(message);
        }

    }

    /**
     * 新增或修改时处理工艺流程
     *
     * @param event    更新行事件参数
     */
    private void masterDisposeBsMoTpstru(UpdateRowEventObject event) {
        // Only insert and update events rebuild the route; other events leave bs_mo_tpwp and
        // bs_mo_tpstru untouched here.
        if (!"insert".equals(event.getUpdateType()) && !"update".equals(event.getUpdateType())) {
            return;
        }
        this.masterModifyBsMoTpStruOrBsMoTpwp(event);
    }

    /**
     * 设置更新数据
     *
     * @param event    更新行事件参数
     */
    private void masterModifyBsMoTpStruOrBsMoTpwp(UpdateRowEventObject event) {
        // Turns the diagram JSON in tpstru_info into step rows (from shapes) and connector rows
        // (from connectors), validates them, and adds connectors for parallel groups next to
        // NG-handling steps. It then gives connectors new ids, gives steps ids where missing, and
        // hands both lists to save().
        DataRow currentRow = event.getCurrentRow();
        String tpstruInfo = currentRow.getString("tpstru_info");
        Map map = CoreUtils.jsonToObject(tpstruInfo, Map.class);

        List<DataRowImpl> newMoTpstruList = new ArrayList<>();
        List<DataRowImpl> newMoTpwpList = new ArrayList<>();
        //处理节点
        for (Object shapes : (ArrayList) map.get("shapes")) {
            DataRowImpl rowTpwp = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) (((LinkedHashMap) shapes).get("customData"));
            // A shape becomes a step when its customData has wp_code and its type is neither
            // groupNoOrder nor groupAnyone. Group frames and shapes without wp_code are skipped.
            if (customData.containsKey("wp_code") && !"groupNoOrder".equals(String.valueOf(((LinkedHashMap) shapes).get("type"))) && !"groupAnyone".equals(String.valueOf(((LinkedHashMap) shapes).get("type")))) {
                newMoTpwpList.add(rowTpwp);
                this.postTpwpData(event, customData, rowTpwp);
            }
        }

        // 处理节点集合里，是否存在“是否采集维修记录”等于是的节点
        List<DataRowImpl> clctWpList = newMoTpwpList.stream().filter(bsMoTpwp -> {
            return "y".equals(bsMoTpwp.getString("is_clct_wp"));
        }).collect(Collectors.toList());
        // The route needs at least one step with is_clct_wp 'y'; otherwise mes.msg.1182.
        if (clctWpList.size() == 0) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1182", new Object[]{}));
        }
        // smt_subqty_type 为 1 或 2 的节点最多只能有一个
        List<DataRow> temp = newMoTpwpList.stream().filter(bsMoTpwp -> {
            return bsMoTpwp.getInt("smt_subqty_type") == 1 || bsMoTpwp.getInt("smt_subqty_type") == 2;
        }).collect(Collectors.toList());
        // At most one step may have smt_subqty_type 1 or 2 (bs.msg.3109). postTpwpData defaults
        // the field to 0, so nodes that omit it never count. Example: values 0, 1, 0 pass; 1
        // together with 2 fails.
        if (temp.size() > 1) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3109", new Object[]{}));
        }
        // Groups the steps that have a non-empty par_wp_grp by that code; both fan-out passes
        // below look groups up here.
        Map<String, List<DataRow>> wpByGrp = newMoTpwpList.stream().filter(bsMoTpwp -> {
            return bsMoTpwp.existsAndNotEmpty("par_wp_grp");
        }).collect(Collectors.groupingBy(bsMoTpwp -> {
            return bsMoTpwp.getString("par_wp_grp");
        }));
        // Every connector's tp_seq must match a step here, or get(0) below fails; a connector whose
        // pre_tp_seq matches no step is skipped. When two steps share a tp_seq, only the first is used.
        Map<Long, List<DataRow>> wpByTpseq = newMoTpwpList.stream().collect(Collectors.groupingBy(bsMoTpwp -> {
            return bsMoTpwp.getLong("tp_seq");
        }));

        //处理流程
        for (Object shapes : (ArrayList) map.get("connectors")) {
            // Every connector becomes a row; postTpstruData copies the predecessor fields or
            // defaults them.
            DataRowImpl rowTpstru = new DataRowImpl();
            LinkedHashMap customData = (LinkedHashMap) (((LinkedHashMap) shapes).get("customData"));
            newMoTpstruList.add(rowTpstru);

            this.postTpstruData(event, customData, rowTpstru);
        }
        //处理流程 bs_mo_tpstru   bs_mo_tpwp

        setReWpData(newMoTpwpList, newMoTpstruList);


        //为同一分组内的其他节点补充流程
        List<DataRowImpl> otherAddList = new ArrayList<>();
        // First pass: a connector from an NG-handling step (is_ngdeal_wp 'y') into a member of a
        // parallel group is copied once for every other member, so the NG step feeds the whole
        // group. Example: N(50) → A(60), where A and B(70) share group G, adds N → B with tp_seq
        // 70 and wp_code B.
        for (DataRowImpl newMoTpstru : newMoTpstruList) {
            //获取当前节点
            DataRow curWpInfo = wpByTpseq.get(newMoTpstru.getLong("tp_seq")).get(0);
            //获取上一个节点
            List<DataRow> preWpList = wpByTpseq.get(newMoTpstru.getLong("pre_tp_seq"));
            // A connector whose pre_tp_seq matches no step is skipped. This covers the 0 that
            // postTpstruData writes for a start connector, unless some step uses tp_seq 0.
            if (null == preWpList) {
                continue;
            }
            DataRow preWpInfo = preWpList.get(0);
            //判断：当前节点属于分组，且上一个节点的 is_ngdeal_wp 为是
            if (curWpInfo.existsAndNotEmpty("par_wp_grp") && "y".equals(preWpInfo.getString("is_ngdeal_wp"))) {
                String parWpGrp = curWpInfo.getString("par_wp_grp");
                if (wpByGrp.containsKey(parWpGrp)) {
                    List<DataRow> wpList = wpByGrp.get(parWpGrp);
                    for (DataRow bsMoTpwp : wpList) {
                        if (bsMoTpwp.getString("wp_code").equals(curWpInfo.getString("wp_code"))) {
                            continue;
                        }
                        DataRowImpl add = new DataRowImpl();
                        add.addAll(newMoTpstru);
                        add.setLong("tp_seq", bsMoTpwp.getLong("tp_seq"));
                        add.setString("wp_code", bsMoTpwp.getString("wp_code"));
                        otherAddList.add(add);
                    }
                }
            }
        }

        // Second pass, the mirror case: a connector from a group member into an NG-handling step
        // is copied for every other member, with both the plain and the collect predecessor set to
        // that member. Example: A(60, group G) → N adds B(70) → N. It scans newMoTpstruList, which
        // does not yet hold the first pass's copies, so those copies are not expanded again.
        for (DataRowImpl newMoTpstru : newMoTpstruList) {
            //获取当前节点
            DataRow curWpInfo = wpByTpseq.get(newMoTpstru.getLong("tp_seq")).get(0);
            //获取上一个节点
            List<DataRow> preWpList = wpByTpseq.get(newMoTpstru.getLong("pre_tp_seq"));
            if (null == preWpList) {
                continue;
            }
            DataRow preWpInfo = preWpList.get(0);
            //判断：当前节点的 is_ngdeal_wp 为是，且上一个节点属于分组
            if ("y".equals(curWpInfo.getString("is_ngdeal_wp")) && preWpInfo.existsAndNotEmpty("par_wp_grp")) {
                String parWpGrp = preWpInfo.getString("par_wp_grp");
                if (wpByGrp.containsKey(parWpGrp)) {
                    List<DataRow> wpList = wpByGrp.get(parWpGrp);
                    for (DataRow bsMoTpwp : wpList) {
                        if (bsMoTpwp.getString("wp_code").equals(preWpInfo.getString("wp_code"))) {
                            continue;
                        }
                        DataRowImpl add = new DataRowImpl();
                        add.addAll(newMoTpstru);
                        add.setLong("pre_tp_seq", bsMoTpwp.getLong("tp_seq"));
                        add.setString("pre_wp_code", bsMoTpwp.getString("wp_code"));
                        add.setLong("pre_tp_clct_seq", bsMoTpwp.getLong("tp_seq"));
                        add.setString("pre_clct_wp_code", bsMoTpwp.getString("wp_code"));
                        otherAddList.add(add);
                    }
                }
            }
        }
        // Copies join the connector list only after both passes have finished.
        if (otherAddList.size() > 0) {
            newMoTpstruList.addAll(otherAddList);
        }
        // Connector ids are always new, because save() deletes and reinserts every connector of
        // the order.
        for (DataRow bsMoTpstru : newMoTpstruList) {
            //生成主键
            bsMoTpstru.setString("bs_mo_tpstru_id", this.uuidHelper.next());
        }
        // A step keeps the mo_tpwp_id its node carried; only nodes without one get a new id.
        // check() depends on this to separate kept steps (same id) from added and removed ones.
        for (DataRow bsMoTpwp : newMoTpwpList) {
            //没有主键时生成主键
            if (bsMoTpwp.notExistsOrIsEmpty("mo_tpwp_id")) {
                bsMoTpwp.setString("mo_tpwp_id", this.uuidHelper.next());
            }
        }
        // currentRow goes in as the order row. check() and save() read is_mas_check_ng and the
        // confirmation keys from it, and save() stamps before_date/after_date on it.
        this.save(currentRow, newMoTpstruList, newMoTpwpList);
    }

	/**
	 * Description：作业工序数据
	 */
	private void postTpwpData(UpdateRowEventObject event,LinkedHashMap customData, DataRow row){
		// Builds one step row from a node's customData. On update, org_code and tp_code come from
		// the old_ values, so the steps stay under the stored key. par_wp_grp_type is defaulted to
		// 0 before the required-key check, so that key can never fail it. mo_tpwp_id is copied
		// only when present; nodes without one get an id in masterModifyBsMoTpStruOrBsMoTpwp.
		DataRow currentRow = event.getCurrentRow();
		if("update".equals(event.getUpdateType())){
			row.setString("org_code", currentRow.getString("old_org_code"));
			row.setString("tp_code", currentRow.getString("old_tp_code"));
		}else{
			row.setString("org_code", currentRow.getString("org_code"));
			row.setString("tp_code", currentRow.getString("tp_code"));
		}
		if (!customData.containsKey("par_wp_grp_type") || null == customData.get("par_wp_grp_type")){
			customData.put("par_wp_grp_type",0);
		}
		checkCustomData(customData, new String[] {"tp_seq", "wp_code", "is_clct_wp", "is_ngdeal_wp", "is_bat_exec", "is_rex_bat", "is_tf_lb", "rnd_wp_nu", "rnd_wp_de", "rnd_ctl_type", "is_auto_rp", "bat_qc_rnd_type", "rnd_wp_type", "par_wp_grp_type", "cl_lev_type", "lbwp_dpart_type", "is_retest", "is_rnd_wp_type", "seq"} );
		if( customData.containsKey("mo_tpwp_id") ){
			row.setObject("mo_tpwp_id", customData.get("mo_tpwp_id") );
		}
		row.setObject("wp_code", customData.get("wp_code") );
		row.setObject("tp_seq", customData.get("tp_seq") );
		row.setObject("seq", customData.get("seq") );
		row.setObject("is_clct_wp", customData.get("is_clct_wp"));
		row.setObject("is_ngdeal_wp", customData.get("is_ngdeal_wp"));
		row.setObject("is_bat_exec", customData.get("is_bat_exec"));
		row.setObject("is_rex_bat", customData.get("is_rex_bat"));
		row.setObject("is_tf_lb", customData.get("is_tf_lb"));
		row.setObject("is_bat_qc", customData.get("is_bat_qc"));
		row.setObject("cl_lev_type", customData.get("cl_lev_type"));
		row.setObject("lbwp_dpart_type", customData.get("lbwp_dpart_type"));
		row.setObject("is_retest", customData.get("is_retest"));
		row.setObject("rnd_wp_type", customData.get("rnd_wp_type"));
		row.setObject("is_rnd_wp_type", customData.get("is_rnd_wp_type"));
		row.setObject("rnd_wp_nu", customData.get("rnd_wp_nu"));
		row.setObject("rnd_wp_de", customData.get("rnd_wp_de"));
		row.setObject("rnd_ctl_type", customData.get("rnd_ctl_type"));
		row.setObject("is_auto_rp", customData.get("is_auto_rp"));
		row.setObject("bat_qc_rnd_type", customData.get("bat_qc_rnd_type"));
		row.setObject("wrule_code", customData.get("wrule_code"));
		row.setObject("par_wp_grp_type", customData.get("par_wp_grp_type"));
		row.setObject("par_wp_grp", customData.get("par_wp_grp"));
		row.setObject("is_auto_scrap",customData.get("is_auto_scrap"));
		row.setObject("rp_scrap_times",customData.get("rp_scrap_times"));
		// data_trans_type and smt_subqty_type start at 1 and 0 and are replaced below only when
		// the node carries them.
		row.setObject("data_trans_type",1);
		row.setObject("smt_subqty_type",0);

		if (customData.containsKey("rework_tp_code")) {
			row.setObject("rework_tp_code", customData.get("rework_tp_code"));
		}

		// The three first-sample figures are read only when is_pspl_fst is present. save() uses
		// them for the step's bs_mo_fst row.
		if (customData.containsKey("is_pspl_fst")) {
			row.setObject("is_pspl_fst", customData.get("is_pspl_fst"));


			if (customData.containsKey("pspl_fst_pqty")) {
				row.setObject("pspl_fst_pqty", customData.get("pspl_fst_pqty"));
			}

			if (customData.containsKey("pspl_fst_rate")) {
				row.setObject("pspl_fst_rate", customData.get("pspl_fst_rate"));
			}

			if (customData.containsKey("pspl_fst_times")) {
				row.setObject("pspl_fst_times", customData.get("pspl_fst_times"));
			}

		}

		if (customData.containsKey("wp_work_type")) {
			row.setObject("wp_work_type", customData.get("wp_work_type"));
		}

		if (customData.containsKey("data_trans_type")) {
			row.setObject("data_trans_type", customData.get("data_trans_type"));
		}

		if (customData.containsKey("smt_subqty_type")) {
			row.setObject("smt_subqty_type", customData.get("smt_subqty_type"));
		}

		if (customData.containsKey("lbwp_dpart_dtsrc")) {
			row.setObject("lbwp_dpart_dtsrc", customData.get("lbwp_dpart_dtsrc"));
		}

		if (customData.containsKey("lbwp_max_dpart")) {
			row.setObject("lbwp_max_dpart", customData.get("lbwp_max_dpart"));
		}

		if (customData.containsKey("lbwp_min_dpart")) {
			row.setObject("lbwp_min_dpart", customData.get("lbwp_min_dpart"));
		}

	}

	/**
	 * Description：作业工序数据
	 */
	private void postTpwpData(LinkedHashMap customData,DataRow row){

		if (!customData.containsKey("par_wp_grp_type") || null == customData.get("par_wp_grp_type")){
			customData.put("par_wp_grp_type",0);
		}

		checkCustomData(customData, new String[] {"tp_seq", "wp_code", "is_clct_wp", "is_ngdeal_wp", "is_bat_exec", "is_rex_bat", "is_tf_lb", "rnd_wp_nu", "rnd_wp_de", "rnd_ctl_type", "is_auto_rp", "bat_qc_rnd_type", "rnd_wp_type", "par_wp_grp_type", "cl_lev_type", "lbwp_dpart_type", "is_retest", "is_rnd_wp_type", "seq"} );


		row.setObject("wp_code", customData.get("wp_code") );
		row.setObject("tp_seq", customData.get("tp_seq") );
		row.setObject("seq", customData.get("seq") );
		row.setObject("is_clct_wp", customData.get("is_clct_wp"));
		row.setObject("is_ngdeal_wp", customData.get("is_ngdeal_wp"));
		row.setObject("is_bat_exec", customData.get("is_bat_exec"));
		row.setObject("is_rex_bat", customData.get("is_rex_bat"));
		row.setObject("is_tf_lb", customData.get("is_tf_lb"));
		row.setObject("is_bat_qc", customData.get("is_bat_qc"));
		row.setObject("cl_lev_type", customData.get("cl_lev_type"));
		row.setObject("lbwp_dpart_type", customData.get("lbwp_dpart_type"));
		row.setObject("is_retest", customData.get("is_retest"));
		row.setObject("rnd_wp_type", customData.get("rnd_wp_type"));
		row.setObject("is_rnd_wp_type", customData.get("is_rnd_wp_type"));
		row.setObject("rnd_wp_nu", customData.get("rnd_wp_nu"));
		row.setObject("rnd_wp_de", customData.get("rnd_wp_de"));
		row.setObject("rnd_ctl_type", customData.get("rnd_ctl_type"));
		row.setObject("is_auto_rp", customData.get("is_auto_rp"));
		row.setObject("bat_qc_rnd_type", customData.get("bat_qc_rnd_type"));
		row.setObject("wrule_code", customData.get("wrule_code"));
		row.setObject("par_wp_grp_type", customData.get("par_wp_grp_type"));
		if (customData.containsKey("par_wp_grp") && null != customData.get("par_wp_grp")){
			// par_wp_grp is stored as its string form and is set only when the key holds a value.
			row.setObject("par_wp_grp", customData.get("par_wp_grp") + "");
		}

	}

	/**
	 * Description：调整补报工序
	 *
	 * @param newBsMoTpwps
	 * @param newBsMoTpstrus
	 * @return void
	 */
	private void setReWpData(List<DataRowImpl> newBsMoTpwps, List<DataRowImpl> newBsMoTpstrus){
		// Fills the procedure-code fields of each connector from the lists; nothing happens if
		// either list is empty.
		if(newBsMoTpwps.size() == 0 || newBsMoTpstrus.size() == 0)
			return;
		//补报工序调整
		for(DataRow bsMoTpstru : newBsMoTpstrus){
			if(bsMoTpstru.existsAndNotEmpty("pre_tp_clct_seq")){
				long preTpClctSeq = bsMoTpstru.getLong("pre_tp_clct_seq");
				List<DataRow> bsMoTpwpList = newBsMoTpstrus.stream().filter(b -> preTpClctSeq == b.getLong("tp_seq")).collect(Collectors.toList());
				if(bsMoTpwpList.isEmpty())
					continue;
				bsMoTpstru.setObject("pre_clct_wp_code",bsMoTpwpList.get(0).getObject("wp_code"));
			}
			// pre_wp_code is taken from the step whose tp_seq equals pre_tp_seq, replacing what
			// the node sent. Example: pre_tp_seq 20 with step 20 on W2 gives pre_wp_code W2. With
			// no matching step the value is left as it was.
			if(bsMoTpstru.existsAndNotEmpty("pre_tp_seq")){
				long preTpSeq = bsMoTpstru.getLong("pre_tp_seq");
				List<DataRow> bsMoTpwpList = newBsMoTpwps.stream().filter(b -> preTpSeq == b.getLong("tp_seq")).collect(Collectors.toList());
				if(bsMoTpwpList.isEmpty())
					continue;
				bsMoTpstru.setObject("pre_wp_code",bsMoTpwpList.get(0).getObject("wp_code"));
			}
		}
	}

	// Throws if any of the given keys is missing or blank in the custom data
	private void checkCustomData(LinkedHashMap customData, String[] datas){
		// A null map or an empty key list passes. For each key, absence, a blank text form or a
		// null value throws common.detail.not.empty with the column label. null + "" gives the
		// text "null", which is not blank, so the final null test is what rejects a key mapped to
		// null.
		if (null==customData || datas.length==0){
			return;
		}
		for (String key:datas) {
			if (!customData.containsKey(key) || StringUtils.isBlank(customData.get(key)+"") || null == customData.get(key)) {
				throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty",
						new Object[]{messageHelper.getColumn(key)}));
			}
		}
	}

	/**
	 * Description：作业工序流数据
	 */
	private void postTpstruData(UpdateRowEventObject event, LinkedHashMap customData, DataRow row){
		// On update, org_code and tp_code come from the old_ values, as in postTpwpData.
		DataRow currentRow = event.getCurrentRow();
		if("update".equals(event.getUpdateType())){
			row.setString("org_code", currentRow.getString("old_org_code"));
			row.setString("tp_code", currentRow.getString("old_tp_code"));
		}else{
			row.setString("org_code", currentRow.getString("org_code"));
			row.setString("tp_code", currentRow.getString("tp_code"));
		}

		row.setObject("tp_seq", customData.get("tp_seq"));
		row.setObject("wp_code", customData.get("wp_code") );

		// A connector without pre_tp_seq is a start connector and gets pre_tp_seq 0 and
		// is_pre_pass 'y'; the collect predecessor below follows the same rule. When the key is
		// present, pre_wp_code and is_pre_pass are copied as they are, and a missing value comes
		// through as null.
		if(customData.containsKey("pre_tp_seq")){
			row.setObject("pre_tp_seq", customData.get("pre_tp_seq"));
			row.setObject("pre_wp_code", customData.get("pre_wp_code"));
			row.setObject("is_pre_pass", customData.get("is_pre_pass"));
		}else{
			row.setObject("pre_tp_seq", 0);
			row.setObject("is_pre_pass", "y");
		}
		if(customData.containsKey("pre_tp_clct_seq")){
			row.setObject("pre_tp_clct_seq", customData.get("pre_tp_clct_seq"));
			row.setObject("pre_clct_wp_code", customData.get("pre_clct_wp_code"));
			row.setObject("is_pre_clct_pass", customData.get("is_pre_clct_pass"));
		}else{
			row.setObject("pre_tp_clct_seq", 0);
			row.setObject("is_pre_clct_pass", "y");
		}
	}

	/**
	 * Description：获取阶段工艺
	 *
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="/getWpPhases",method = RequestMethod.POST)
	public DataTable getWpPhases(@RequestBody final Params params){
		// Requires phase_code, org_code and prod_code. Returns the phase's procedures, with
		// wp_kind and wp_dt_type from bs_wp_mas, ordered by wp_code.
		checkHelper.checkParams(params, new String[] { "phase_code", "org_code", "prod_code" }, 5L );
		String sql = "select bw.global_id, bw.org_code, bw.wp_code, bw.wp_name, bw.phase_code, bw.is_ngdeal_wp, bw.is_clct_wp, bw.lbtype_code, bw.is_tf_lb, bw.new_lbtype_code, bw.lbtf_type, bw.is_bat_qc, bw.cl_lev_type, bw.lbwp_dpart_type, bw.is_pspl_fst, bw.is_valid, bw.remark, bw.wp_work_type, bw.ctn_ng_qty, bw.data_trans_type, bwm.wp_kind, bwm.wp_dt_type\n" +
				"from bs_wp bw\n" +
				"left join bs_wp_mas bwm on bw.org_code = bwm.org_code and bw.wp_code = bwm.wp_code \n" +
				"where bw.org_code =:org_code and bw.phase_code =:phase_code order by bw.wp_code";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		//是否首抽
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", params.getString("org_code"));
		dataRow.setString("mtrl_code", params.getString("prod_code"));
		// prod_code is looked up as mtrl_code in qc_mtrl. A null result is handled; when a row is
		// found, its three first-sample figures are copied onto every procedure row.
		dataRow = checkHelper.checkData("qc_mtrl", dataRow, 0L);
		if (null != dataRow && dataTable.isNotEmpty()){
			for(DataRow bsWp : dataTable.getRows()){
				bsWp.setNumeric("pspl_fst_pqty", dataRow.getNumeric("pspl_fst_pqty"));
				bsWp.setNumeric("pspl_fst_rate", dataRow.getNumeric("pspl_fst_rate"));
				bsWp.setNumeric("pspl_fst_times", dataRow.getNumeric("pspl_fst_times"));
			}
		}
		return dataTable;
	}

	/**
	 * Description：作业流程编码校验
	 *
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="/checkTpCode",method = RequestMethod.POST)
	public DataRow checkTpCode(@RequestBody final Params params){
		// Validates the two keys and looks the route up in bs_tp. On success it returns an empty
		// row, so the caller learns only that the call did not throw.
		checkHelper.checkParams(params, new String[] { "tp_code", "org_code" }, 5L );
		checkHelper.checkData("bs_tp", params, 1L );


		return DataRowImpl.create();
	}

	/**
	 * Description：获取标准配置
	 *
	 * @param params
	 * @return
	 */
	@IgnoreAuthorityCheck
	@ResponseBody
	@RequestMapping(value="/getStdTime",method = RequestMethod.POST)
	public DataRow getStdTime(@RequestBody final Params params){
		// Returns the request row itself, with std_time added by checkStdTime.
		checkHelper.checkParams(params, new String[] { "mo_code", "org_code" }, 5L );
		checkStdTime(params);
		return params;
	}

	private void checkStdTime(DataRow params){
		// Uses the order's prod_code as prod_fixtp_code in bs_fixtp_mas. When that lookup returns
		// null, std_time is set to 0.
		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo");
		in.setString("org_code", params.getString("org_code"));
		in.setString("mo_code", params.getString("mo_code"));
		in.setLong("check_type", 1L);
		DataRow mo = checkHelper.checkData(in);
		in = DataRowImpl.create();
		in.setString("model_code", "bs_fixtp_mas");
		in.setString("prod_fixtp_code", mo.getString("prod_code"));
		in.setLong("check_type", 0L);
		DataRow fixtpRow = checkHelper.checkData(in);
		if(null == fixtpRow){
			params.setObject("std_time", 0);
		}else {
			params.setObject("std_time", fixtpRow.getObject("std_time"));
		}
	}

	/**
	 * Description：获取工单作业工序
	 *
	 * @param params
	 * @return
	 */
	@IgnoreAuthorityCheck
	@ResponseBody
	@RequestMapping(value="/queryBsMoTp",method = RequestMethod.POST)
	public DataTable queryBsMoTp(@RequestBody final Params params){
		// Wraps mesLbScanCheckService.getWpList(org, order) in a DataTable for the response.
		checkHelper.checkParams(params, new String[]{"org_code","mo_code"},5L);
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		List<DataRowImpl> list = mesLbScanCheckService.getWpList(orgCode,moCode);

		DataTable dataTable = new DataTable();
		dataTable.addRows(list);
		return dataTable;

	}

	/**
	 * Description： 获取工单下该阶段数据
	 *
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value="/queryMoLbMas",method = RequestMethod.POST)
	public DataTable queryMoLbMas(@RequestBody final Params params){
		// Lists an order's labels whose mes_mo_lb_mas row has wp_flow_stat 0 and whose current
		// step uses the given procedure. The c.wp_code filter drops rows with no step match, so
		// the left join to bs_mo_tpwp behaves like an inner join.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code" }, 5L );
		String sql = "select m.org_code, m.mo_code, m.lb_code, heat_code, heat_lotno, wp_flow_qty, wp_pass_qty, lb_is_out, scrap_type, isrp_tpwp, rp_code, m.wp_flow_stat, lb_stat, c.wp_code, m.created_by, m.created_date, m.updated_by, m.updated_date from mes_mo_lb_mas m \n" +
				" join mes_mo_lb lb on lb.lb_code =m.lb_code and lb.mo_code =m.mo_code \n" +
				" and lb.org_code =m.org_code \n" +
				" left join bs_mo_tpwp c on lb.org_code = c.org_code and lb.mo_code = c.mo_code and \n" +
				" c.mo_tpwp_id = lb.mo_tpwp_id \n" +
				" where m.org_code =:org_code and m.mo_code =:mo_code and \n" +
				" c.wp_code =:wp_code and m.wp_flow_stat = 0 ";
		DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code", "wp_code" });
		DataTable dts = masterDaoHelper.select(sql, temp);
		return dts;
	}

	/**
	 * Description：校验产线权限
	 *
	 * @param params
	 */
	@ResponseBody
	@RequestMapping(value="/checkPlPower",method = RequestMethod.POST)
	public void checkPlPower(@RequestBody final Params params){

		// Looks up the order. When the order has a pl_code, bsService checks the current user
		// against that line. Nothing is returned.
		checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);

		DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_mo");
		in.setString("org_code", params.getString("org_code"));
		in.setString("mo_code", params.getString("mo_code"));
		in.setLong("check_type", 14345L);
		DataRow bsMoDataRow = checkHelper.checkData(in);
		if (bsMoDataRow.existsAndNotEmpty("pl_code")) {
			DataRow paramsPower = DataRowImpl.create();
			paramsPower.setString("org_code", params.getString("org_code"));
			paramsPower.setString("pl_code", bsMoDataRow.getString("pl_code"));
			paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
			bsService.bsCheckUserPlPower(paramsPower);
		}
	}

	/**
	 * Walks forward from curWpCode to the first non-NG successor that is not newly added; check()
	 * uses it to find the stored step after a new is_tf_lb step. It follows connectors whose
	 * pre_wp_code is the current code and takes the first non-NG step among their targets,
	 * continuing from that step if it is new. Example: new A → new B → stored C returns C; a route
	 * ending at A returns null.
	 */
	private String getAfterOldWp(String curWpCode, List<DataRowImpl> newBsMoTpstrus, List<DataRowImpl> newBsMoTpwps, List<String> addWpCodes){
		List<DataRow> bsMoTpstruList = newBsMoTpstrus.stream()
				.filter(newBsMoTpstru -> newBsMoTpstru.getString("pre_wp_code").equals(curWpCode))
				.collect(Collectors.toList());
		if(bsMoTpstruList.size() > 0){
			List<String> wpCodes = bsMoTpstruList.stream()
					.map(bsMoTpstru -> bsMoTpstru.getString("wp_code"))
					.collect(Collectors.toList());
			List<DataRow> bsMoTpwps = newBsMoTpwps.stream()
					.filter(bsMoTpwp -> "n".equals(bsMoTpwp.getString("is_ngdeal_wp"))
							&& wpCodes.contains(bsMoTpwp.getString("wp_code")))
					.collect(Collectors.toList());
			if(bsMoTpwps.size() > 0){
				String afterWpCode = bsMoTpwps.get(0).getString("wp_code");
				if(!addWpCodes.contains(afterWpCode)){
					return afterWpCode;
				}else{
					return getAfterOldWp(afterWpCode,newBsMoTpstrus,newBsMoTpwps,addWpCodes);
				}
			}
		}
		return null;
	}

	/**
	 * Description： 关联获取bsMoTpwp
	 *
	 * @param bsMoTpstruDataTable
	 * @param bsMoTpwpDataTable
	 * @return void
	 */
	private void loadBsMoTpwp(DataTable bsMoTpstruDataTable,DataTable bsMoTpwpDataTable){
		// Attaches to each connector its step as bs_mo_tpwp (matched on wp_code and tp_seq) and,
		// when pre_wp_code is set, its predecessor as prev_bs_mo_tpwp (matched on pre_wp_code and
		// pre_tp_seq). The first match wins. check() prepares both the stored and the new lists
		// this way before getLastClctWp.
		for (DataRow bsMoTpstruDataRow:bsMoTpstruDataTable.getRows()) {

			List<DataRow> curBsMoTpwpForms = bsMoTpwpDataTable.stream().filter(b -> b.getString("wp_code").equals(bsMoTpstruDataRow.getString("wp_code"))
					&&b.getLong("tp_seq") == bsMoTpstruDataRow.getLong("tp_seq")).collect(Collectors.toList());
			if (curBsMoTpwpForms.size() > 0){
				bsMoTpstruDataRow.setObject("bs_mo_tpwp",curBsMoTpwpForms.get(0));
			}
			if ( bsMoTpstruDataRow.existsAndNotEmpty("pre_wp_code") ){
				List<DataRow> prevBsMoTpwpForms = (List) bsMoTpwpDataTable
						.stream().filter(b -> b.getString("wp_code").equals(bsMoTpstruDataRow.getString("pre_wp_code"))
								&&b.getLong("tp_seq") == bsMoTpstruDataRow.getLong("pre_tp_seq")).collect(Collectors.toList());
				if (prevBsMoTpwpForms.size() > 0){
					bsMoTpstruDataRow.setObject("prev_bs_mo_tpwp",prevBsMoTpwpForms.get(0));
				}
			}
		}
	}

    /**
     * 校验工单工艺工序的修改，并整理出新增、删除、修改的工序
     *
     * @param inRow 工单信息
     * @return 校验时使用的参数，包含修改前后的最后收集工序
     */
    private DataRow check(final DataRow inRow, List<DataRowImpl> newBsMoTpstrus, List<DataRowImpl> newBsMoTpwps,
                          List<DataRow> addBsMoTpwpList, List<DataRow> deleteBsMoTpwpList, List<DataRow> updateBsMoTpwpList) {
        // Fills the three caller lists, which save() reads afterwards. It throws on the first
        // conflict; prompts that can be confirmed use codes 4999 and 4998. The returned params
        // holds the keys, the created-date range, and the old and new last collect steps under
        // old_last_clctwp, old_last_wps, now_last_clctwp and now_last_wps.
        String orgCode = DataRowUtils.getStringOrOld(inRow, "org_code");
        String moCode = DataRowUtils.getStringOrOld(inRow, "mo_code");
        String phaseCode = DataRowUtils.getStringOrOld(inRow, "phase_code");
        String tpCode = DataRowUtils.getStringOrOld(inRow, "tp_code");
        //工单是否存在
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", orgCode);
        in.setString("mo_code", moCode);
        in.setLong("check_type", 6153L);
        // The order lookup supplies pl_code for the line-permission check and created_date for the
        // date range.
        DataRow bsMoDataRow = this.checkHelper.checkData(in);
        //生产线是有管控
        if (bsMoDataRow.existsAndNotEmpty("pl_code")) {
            DataRow paramsPower = DataRowImpl.create();
            paramsPower.setString("org_code", orgCode);
            paramsPower.setString("pl_code", bsMoDataRow.getString("pl_code"));
            paramsPower.setString("user_code", this.requestHelper.getUser().getUserCode());
            this.bsService.bsCheckUserPlPower(paramsPower);
        }
        // Stamps the order keys on every new connector and step. The diagram does not carry them,
        // and later inserts and keyed queries need them.
        for (DataRow bsMoTpstru : newBsMoTpstrus) {
            bsMoTpstru.setString("mo_code", moCode);
            bsMoTpstru.setString("org_code", orgCode);
        }
        for (DataRow bsMoTpwp : newBsMoTpwps) {
            bsMoTpwp.setString("mo_code", moCode);
            bsMoTpwp.setString("org_code", orgCode);
        }
        String sql;
        //当前工单下工艺对应的工序流程
        DataRow params = DataRowImpl.create();
        params.setString("org_code", orgCode);
        params.setString("mo_code", moCode);
        params.setString("phase_code", phaseCode);
        params.setString("tp_code", tpCode);
        sql = "select  bs_mo_tpstru_id, org_code, mo_code, tp_code, tp_seq, wp_code, pre_tp_seq, pre_wp_code, "
                + "is_pre_pass, pre_tp_clct_seq, pre_clct_wp_code, is_pre_clct_pass\n"
                + " from bs_mo_tpstru where org_code =:org_code and mo_code =:mo_code";
        // The stored connectors and steps are the baseline for the diff and for the last-collect
        // comparison.
        DataTable bsMoTpstruDataTable = this.masterDaoHelper.select(sql, params);
        sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, "
                + "seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type,"
                + " wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n"
                + " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code";
        DataTable bsMoTpwpDataTable = this.masterDaoHelper.select(sql, params);
        List<String> oldMoTpwpIdList = bsMoTpwpDataTable.stream().map(oldBsMoTpwp -> oldBsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
        List<String> newMoTpwpIdList = newBsMoTpwps.stream().map(newBsMoTpwp -> newBsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
        // Diff by mo_tpwp_id. Example: stored ids {a, b, c} and new ids {a, c, d} give removed
        // [b], added [d] and kept [a, c]. deleteBsMoTpwp is a local working list; the caller's
        // deleteBsMoTpwpList gets a separate list of the same row objects. Removals from the local
        // list leave the caller's list whole, while field changes show in both.
        List<DataRow> deleteBsMoTpwp = bsMoTpwpDataTable.stream().filter(oldBsMoTpwp -> !newMoTpwpIdList.contains(oldBsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
        //增量配置
        List<DataRow> deleteTemp = bsMoTpwpDataTable.stream().filter(oldBsMoTpwp -> !newMoTpwpIdList.contains(oldBsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
        deleteBsMoTpwpList.addAll(deleteTemp);
        List<DataRow> addTemp = newBsMoTpwps.stream().filter(newBsMoTpwp -> !oldMoTpwpIdList.contains(newBsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
        addBsMoTpwpList.addAll(addTemp);
        List<DataRow> updateTemp = newBsMoTpwps.stream().filter(newBsMoTpwp -> oldMoTpwpIdList.contains(newBsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
        updateBsMoTpwpList.addAll(updateTemp);
        // Distinct procedure codes of the new route. If any of them is disabled in bs_wp (is_valid
        // 'n'), the save stops.
        List<String> newWpCodeList = newBsMoTpwps.stream().map(bsMoTpwpDataRpw -> bsMoTpwpDataRpw.getString("wp_code")).distinct().collect(Collectors.toList());
        DataRow wpParam = DataRowImpl.create();
        wpParam.setString("org_code", orgCode);
        wpParam.setObject("wp_code", newWpCodeList);
        //工单配置时对应的工艺工序被禁用
        sql = "select org_code, wp_code from bs_wp where org_code =:org_code and is_valid = 'n' and wp_code in (:wp_code)";
        DataTable wpDataTable = this.masterDaoHelper.select(sql, wpParam);
        if (wpDataTable.isNotEmpty()) {
            throw new BusinessException(this.checkHelper.getColumnNotEnableMsg(wpDataTable.get(0), new String[]{"org_code", "wp_code"}));
        }
        List<String> oldWpCodeList = bsMoTpwpDataTable.stream().map(bsMoTpwpDataRpw -> bsMoTpwpDataRpw.getString("wp_code")).distinct().collect(Collectors.toList());
        if (deleteBsMoTpwp.size() > 0) {
            // Rows whose wp_code is still used by some new step are dropped from the local list,
            // so the checks below cover only procedures that leave the route entirely. Example:
            // stored step b on W2, replaced by a new W2 step with another id, is not checked here
            // but stays in the caller's list.
            Iterator<DataRow> iterator = deleteBsMoTpwp.iterator();
            while (iterator.hasNext()) {
                DataRow delDataRow = iterator.next();
                if (newWpCodeList.contains(delDataRow.getString("wp_code"))) {
                    iterator.remove();
                }
            }
        }
        Set<String> delWpCodeSet = deleteBsMoTpwp.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toSet());
        List<String> delWpCodeList = new ArrayList<>(delWpCodeSet);
        // The keys are stamped so each removed row can be passed as query parameters to the checks
        // below.
        for (DataRow delDataRow : deleteBsMoTpwp) {
            delDataRow.setString("org_code", orgCode);
            delDataRow.setString("mo_code", moCode);
            if ("n".equals(delDataRow.getString("is_ngdeal_wp"))) {
                List<DataRow> temp = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> delDataRow.getString("wp_code").equals(bsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
                if (temp.size() == 1) {
                    delDataRow.setString("mo_tpwp_id", temp.get(0).getString("mo_tpwp_id"));
                }
            }

        }
        // After the loop above, no remaining row's wp_code appears among the new steps. Each
        // NG-handling row (is_ngdeal_wp 'y') is therefore taken out of the local list and out of
        // delWpCodeList, and the removal checks below cover non-NG procedures only.
        if (deleteBsMoTpwp.size() > 0) {
            List<DataRow> temp = deleteBsMoTpwp.stream().filter(delDataRow -> "y".equals(delDataRow.getString("is_ngdeal_wp"))).collect(Collectors.toList());
            if (temp.size() > 0) {
                for (DataRow ngBsMoTpwp : temp) {
                    List<DataRow> list = newBsMoTpwps.stream().filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(ngBsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
                    if (list.size() == 0) {
                        deleteBsMoTpwp.remove(ngBsMoTpwp);
                        delWpCodeList.remove(ngBsMoTpwp.getString("wp_code"));
                    }
                }
            }
        }
        // before_date and after_date feed every created_date range filter in this method; save()
        // and getPassLb build the same range themselves.
        params.setDate("before_date", bsMoDataRow.getDate("created_date"));
        params.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
        //工艺工序被删除:是否存在工单相同工序的标准消耗信息
        if (delWpCodeList.size() > 0) {
            // Each block below refuses removal of a procedure that still has data. The first looks
            // for standard consumption rows (bs_mo_mtrlloc, mes.msg.0500). The others follow in
            // order: cleaning batches of removed is_bat_qc steps, pending post-load records, tools
            // tied to the order, and batches that use a removed step as their source.
            params.setObject("wp_code", delWpCodeList);
            sql = "select wp_code from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code" +
                    " and wp_code in (:wp_code) and created_date between :before_date and :after_date";
            DataTable bsMoMtrlLocDataTable = this.masterDaoHelper.select(sql, params);
            if (bsMoMtrlLocDataTable.isNotEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0500", (Object) bsMoMtrlLocDataTable.get(0).getString("wp_code")));
            }

            // 被删除的批量清洗工序是否存在未完成的清洗批
            List<DataRow> delBatQcDataRow = deleteBsMoTpwp.stream().filter(delDataRow -> "y".equals(delDataRow.getString("is_bat_qc"))).collect(Collectors.toList());
            // For removed is_bat_qc steps, open cleaning batches (sdcl_stat 1 or 2) with the step
            // as cleaning step give mes.msg.0501. Finished batches (sdcl_stat 3) lead to their
            // source steps, and a label with wp_rs 0 on one of those gives mes.msg.1074.
            if (delBatQcDataRow.size() > 0) {
                List<Integer> sdclStat = new ArrayList<>();
                sdclStat.add(1);
                sdclStat.add(2);
                params.setObject("qc_mo_tpwp_id", delBatQcDataRow.stream().map(batQcTpwp -> batQcTpwp.getString("mo_tpwp_id")).collect(Collectors.toList()));
                params.setObject("sdcl_stat", sdclStat);
                sql = "select bmt.wp_code from mes_mo_sdcl mms left join bs_mo_tpwp bmt on mms.org_code = bmt.org_code and mms.qc_mo_tpwp_id = bmt.mo_tpwp_id\n"
                        + " where mms.org_code =:org_code and mms.mo_code =:mo_code and mms.qc_mo_tpwp_id in (:qc_mo_tpwp_id) and mms.sdcl_stat in (:sdcl_stat) and mms.created_date between :before_date and :after_date";
                DataTable mesMoSdclDatatable = this.masterDaoHelper.select(sql, params);
                if (mesMoSdclDatatable.isNotEmpty()) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0501", (Object) mesMoSdclDatatable.get(0).getString("wp_code")));
                }

                //已完成清洗批的源工序
                sql = "select sd_mo_tpwp_id from mes_mo_sdcl\n"
                        + " where org_code =:org_code and mo_code =:mo_code and qc_mo_tpwp_id in (:qc_mo_tpwp_id) and sdcl_stat = 3"
                        + " and  created_date between :before_date and :after_date";
                mesMoSdclDatatable = this.masterDaoHelper.select(sql, params);
                if (mesMoSdclDatatable.isNotEmpty()) {
                    List<String> sdMoTpwpIdList = mesMoSdclDatatable.stream().map(mesMoSdcl -> mesMoSdcl.getString("sd_mo_tpwp_id")).collect(Collectors.toList());
                    params.setObject("sd_mo_tpwp_id", sdMoTpwpIdList);
                    //源工序上是否存在 wp_rs = 0 的载具
                    sql = "select bmt.wp_code from mes_mo_lb mml left join bs_mo_tpwp bmt on mml.org_code = bmt.org_code and mml.mo_tpwp_id = bmt.mo_tpwp_id\n"
                            + " where mml.org_code =:org_code and mml.mo_code =:mo_code and mml.mo_tpwp_id in (:sd_mo_tpwp_id) and mml.wp_rs = 0"
                            + " and mml.created_date between :before_date and :after_date";
                    DataTable mesMoLbDataTable = this.masterDaoHelper.select(sql, params);
                    if (mesMoLbDataTable.isNotEmpty()) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1074", (Object) mesMoLbDataTable.get(0).getString("wp_code")));
                    }
                }
            }

            // 是否存在待过账的上料记录
            params.setObject("wp_code", delWpCodeList);
            // Post-load records with pstld_stat 1 on a removed procedure refuse the save
            // (mes.msg.0502).
            params.setInt("pstld_stat", 1);
            sql = "select wp_code from mes_mo_post_ld\n"
                    + " where org_code =:org_code and mo_code =:mo_code and wp_code in (:wp_code) and pstld_stat =:pstld_stat"
                    + " and created_date between :before_date and :after_date";
            DataTable mesMoPostLdDataTable = this.masterDaoHelper.select(sql, params);
            if (mesMoPostLdDataTable.isNotEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0502", (Object) mesMoPostLdDataTable.get(0).getString("wp_code")));
            }
            // 是否存在关联工单的工装
            params.setObject("wp_code", delWpCodeList);
            // Tool records with is_rel_mo 'y' and eam_src 2 on a removed procedure refuse the save
            // (mes.msg.0503).
            sql = "select wp_code from mes_mo_eam\n"
                    + " where org_code =:org_code and mo_code =:mo_code and wp_code in (:wp_code) and is_rel_mo = 'y' and eam_src = 2"
                    + " and created_date between :before_date and :after_date";
            DataTable mesMoMtoolLdDataTable = this.masterDaoHelper.select(sql, params);
            if (mesMoMtoolLdDataTable.isNotEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0503", (Object) mesMoMtoolLdDataTable.get(0).getString("wp_code")));
            }

            // 被删除工序作为源工序是否存在未完成的清洗批
            List<Integer> sdclStat = new ArrayList<>();
            sdclStat.add(1);
            sdclStat.add(2);
            // Open batches (sdcl_stat 1 or 2) whose source is a removed step refuse with
            // mes.msg.1749. The message names the removed step matched to the first batch and that
            // batch's cl_code.
            params.setObject("sd_mo_tpwp_id", deleteBsMoTpwp.stream().map(batQcTpwp -> batQcTpwp.getString("mo_tpwp_id")).collect(Collectors.toList()));
            params.setObject("sdcl_stat", sdclStat);
            sql = "select org_code, sdcl_code, mo_code, sd_mo_tpwp_id, sdcl_stat, qc_mo_tpwp_id, cl_lev_type, cl_code, cl_rs from mes_mo_sdcl\n"
                    + " where org_code =:org_code and mo_code =:mo_code and sd_mo_tpwp_id in (:sd_mo_tpwp_id) and sdcl_stat in (:sdcl_stat)"
                    + " and created_date between :before_date and :after_date";
            DataTable mesMoSdclDatatable = this.masterDaoHelper.select(sql, params);
            if (mesMoSdclDatatable.isNotEmpty()) {
                List<DataRow> list = deleteBsMoTpwp.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(mesMoSdclDatatable.get(0).getString("sd_mo_tpwp_id"))).collect(Collectors.toList());
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1749", list.get(0).getString("wp_code"), mesMoSdclDatatable.get(0).getString("cl_code")));
            }
        }

        // This loop uses the caller's full list, so it covers steps recreated under the same
        // wp_code with a new id. temp.get(0) is the first new step on that procedure. Flags of the
        // old and new rows are compared, and some switches require the old step to have no
        // mes_mo_lbwp record in the range (mes.msg.1180).
        if (deleteBsMoTpwpList.size() > 0) {
            for (DataRow delBsMoTpwp : deleteBsMoTpwpList) {
                delBsMoTpwp.setDate("before_date", bsMoDataRow.getDate("created_date"));
                delBsMoTpwp.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                List<DataRow> temp = newBsMoTpwps.stream().filter(bsMoTpwpDataRpw -> bsMoTpwpDataRpw.getString("wp_code").equals(delBsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
                if (temp.size() > 0) {
                    // For a non-NG old collect step (is_clct_wp 'y') there are three cases:
                    // is_tf_lb turning 'y' to 'n'; is_bat_qc turning 'y' to 'n', which also checks
                    // open batches (mes.msg.0501); or either flag turning 'n' to 'y'. Example: old
                    // is_tf_lb 'y', new 'n', and one lbwp record on the old step give
                    // mes.msg.1180.
                    if ("n".equals(delBsMoTpwp.getString("is_ngdeal_wp"))) {
                        //原收集工序转移载具，新配置不转移：检查原工序是否已有载具工序记录
                        if ("y".equals(delBsMoTpwp.getString("is_clct_wp")) && "y".equals(delBsMoTpwp.getString("is_tf_lb")) && "n".equals(temp.get(0).getString("is_tf_lb"))) {
                            sql = "select 1 from mes_mo_lbwp\n"
                                    + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                                    + " and created_date between :before_date and :after_date";
                            if (this.masterDaoHelper.hasData(sql, delBsMoTpwp)) {
                                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1180", delBsMoTpwp.getString("wp_code")));
                            }
                        }
                        //原收集工序批量清洗，新配置不清洗：检查未完成的清洗批及载具工序记录
                        if ("y".equals(delBsMoTpwp.getString("is_clct_wp")) && "y".equals(delBsMoTpwp.getString("is_bat_qc")) && "n".equals(temp.get(0).getString("is_bat_qc"))) {
                            List<Integer> sdclStat = new ArrayList<>();
                            sdclStat.add(1);
                            sdclStat.add(2);
                            List<String> batQcIdList = new ArrayList<>();
                            batQcIdList.add(delBsMoTpwp.getString("mo_tpwp_id"));
                            params.setObject("qc_mo_tpwp_id", batQcIdList);
                            params.setObject("sdcl_stat", sdclStat);
                            params.setDate("before_date", bsMoDataRow.getDate("created_date"));
                            params.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                            sql = "select bmt.wp_code from mes_mo_sdcl mms left join bs_mo_tpwp bmt on mms.org_code = bmt.org_code and mms.qc_mo_tpwp_id = bmt.mo_tpwp_id\n"
                                    + " where mms.org_code =:org_code and mms.mo_code =:mo_code and mms.qc_mo_tpwp_id in (:qc_mo_tpwp_id) and mms.sdcl_stat in (:sdcl_stat) and mms.created_date between :before_date and :after_date";
                            DataTable mesMoSdclDatatable = this.masterDaoHelper.select(sql, params);
                            if (mesMoSdclDatatable.isNotEmpty()) {
                                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0501", (Object) mesMoSdclDatatable.get(0).getString("wp_code")));
                            }
                            sql = "select 1 from mes_mo_lbwp\n"
                                    + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                                    + " and created_date between :before_date and :after_date";
                            if (this.masterDaoHelper.hasData(sql, delBsMoTpwp)) {
                                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1180", delBsMoTpwp.getString("wp_code")));
                            }
                        }
                        //原收集工序不转移载具而新配置转移，或原工序不清洗而新配置清洗：检查原工序是否已有载具工序记录
                        if (("y".equals(delBsMoTpwp.getString("is_clct_wp")) && "n".equals(delBsMoTpwp.getString("is_tf_lb")) && "y".equals(temp.get(0).getString("is_tf_lb")))
                                || ("y".equals(delBsMoTpwp.getString("is_clct_wp")) && "n".equals(delBsMoTpwp.getString("is_bat_qc")) && "y".equals(temp.get(0).getString("is_bat_qc")))) {
                            sql = "select 1 from mes_mo_lbwp\n"
                                    + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                                    + " and created_date between :before_date and :after_date";
                            if (this.masterDaoHelper.hasData(sql, delBsMoTpwp)) {
                                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1180", delBsMoTpwp.getString("wp_code")));
                            }
                        }
                    } else if ("n".equals(temp.get(0).getString("is_ngdeal_wp"))) {
                        // An old NG-handling step recreated as a non-NG step needs the same empty
                        // lbwp history.
                        sql = "select 1 from mes_mo_lbwp\n"
                                + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                                + " and created_date between :before_date and :after_date";
                        if (this.masterDaoHelper.hasData(sql, delBsMoTpwp)) {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1180", delBsMoTpwp.getString("wp_code")));
                        }
                    }
                }
            }
        }
        // 被删除的工序是否存在报工记录
        if (deleteBsMoTpwp.size() > 0) {
            for (DataRow delDataRow : deleteBsMoTpwp) {
                // A removed procedure whose step has any mes_wp_rptwork record is refused
                // (mes.msg.1221).
                sql = "select 1 from mes_wp_rptwork where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
                if (this.masterDaoHelper.hasData(sql, delDataRow)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1221", delDataRow.getString("wp_code")));
                }
            }
        }
        // 存在 wp_rs = 0 的载具时，其所在工序不能被删除
        if ((inRow.notExistsOrIsEmpty("is_mas_check_ng") || "n".equals(inRow.getString("is_mas_check_ng")))) {
            // Skipped when is_mas_check_ng is 'y'. Labels with wp_rs 0 and lb_qty above 0 on a
            // removed procedure refuse the save (mes.msg.0504).
            sql = "select l.org_code, l.mo_code, l.lb_code, t.wp_code from mes_mo_lb l\n"
                    + " left join bs_mo_tpwp t on l.mo_tpwp_id = t.mo_tpwp_id\n"
                    + " where 1=1 and l.org_code =:org_code and l.mo_code =:mo_code and l.wp_rs = 0 and l.lb_qty > 0"
                    + " and l.created_date between :before_date and :after_date";
            DataTable dsNgLbTpwp = this.masterDaoHelper.select(sql, params);
            if (dsNgLbTpwp.isNotEmpty()) {
                dsNgLbTpwp.forEach((ngLb) -> {
                    String wpCode = ngLb.getString("wp_code");
                    if (delWpCodeList.contains(wpCode)) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0504", wpCode, ngLb.getString("lb_code")));
                    }
                });
            }

            // 这些载具所在的非返工工序，新配置中须有以其为前工序且 is_pre_pass = 'n' 的流程
            sql = "select t.wp_code, t.is_ngdeal_wp from mes_mo_lb l\n"
                    + " left join bs_mo_tpwp t on l.mo_tpwp_id = t.mo_tpwp_id\n"
                    + " where 1=1 and l.org_code =:org_code and l.mo_code =:mo_code and l.wp_rs = 0 and l.lb_qty > 0"
                    + " and l.created_date between :before_date and :after_date group by t.wp_code, t.is_ngdeal_wp";
            // Every non-NG procedure that still holds such labels needs a connector in the new
            // route leaving it with is_pre_pass 'n'; otherwise mes.msg.0505. The return only ends
            // the lambda for that row.
            DataTable dsNgTpwp = this.masterDaoHelper.select(sql, params);
            if (dsNgTpwp.isNotEmpty()) {
                dsNgTpwp.forEach((ngLb) -> {
                    if ("n".equals(ngLb.getString("is_ngdeal_wp"))) {
                        boolean find = false;
                        for (DataRow tpstru : newBsMoTpstrus) {
                            if (ngLb.getString("wp_code").equals(tpstru.getString("pre_wp_code")) && "n".equals(tpstru.getString("is_pre_pass"))) {
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0505", ngLb.getString("wp_code")));
                        }
                        return;
                    }
                });
            }

        }
        // 删除或者修改的工序是转移载具是否在MesMoLbWp存在数据
        List<DataRow> tfLbDataRowList = deleteBsMoTpwp.stream().filter(bsMoTpwpDataRow -> "y".equals(bsMoTpwpDataRow.getString("is_tf_lb"))).collect(Collectors.toList());
        // Removed is_tf_lb steps must have no mes_mo_lbwp record in the range (mes.msg.0506).
        if (tfLbDataRowList.size() > 0) {
            for (DataRow tfLbDataRow : tfLbDataRowList) {
                tfLbDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                tfLbDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                sql = "select 1 from mes_mo_lbwp\n"
                        + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                        + " and created_date between :before_date and :after_date";
                if (this.masterDaoHelper.hasData(sql, tfLbDataRow)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0506", tfLbDataRow.getString("wp_code")));
                }
            }
        }

        // 删除的工序在载具累计设置中存在时，是否已有载具工序记录
        sql = "select mo_tpwp_id from bs_mo_lb_stdacc where org_code =:org_code and mo_code =:mo_code";
        // Removed steps listed in bs_mo_lb_stdacc must also have no lbwp record in the range
        // (mes.msg.0507).
        DataTable bsMoLbStdaccDataTable = this.masterDaoHelper.select(sql, params);
        if (bsMoLbStdaccDataTable.isNotEmpty()) {
            List<String> ids = new ArrayList<>();
            for (DataRow bsMoLbStdaccDataRow : bsMoLbStdaccDataTable.getRows()) {
                ids.add(bsMoLbStdaccDataRow.getString("mo_tpwp_id"));
            }
            List<DataRow> accLbDataRowList = deleteBsMoTpwp.stream().filter(bsMoTpwpDataRow -> ids.contains(bsMoTpwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (accLbDataRowList.size() > 0) {
                for (DataRow accLbDataRow : accLbDataRowList) {
                    accLbDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                    accLbDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                    sql = "select 1 from mes_mo_lbwp\n"
                            + " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id"
                            + " and created_date between :before_date and :after_date";
                    if (this.masterDaoHelper.hasData(sql, accLbDataRow)) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0507", accLbDataRow.getString("wp_code")));
                    }
                }
            }
        }

        // 原批量清洗工序存在未完成的清洗批时，其源工序须仍在新配置的前工序中
        List<DataRow> batQcDataRowList = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_bat_qc"))).collect(Collectors.toList());
        // For each stored is_bat_qc step with open batches, every source procedure of those
        // batches must be in a set built from the new route. The set holds the step's first non-NG
        // predecessor plus the other members of that predecessor's parallel group; otherwise
        // mes.msg.1083. Example: batch source W1, with new predecessor W3 in group G alongside W1,
        // gives [W3, W1], which passes.
        if (batQcDataRowList.size() > 0) {
            for (DataRow batQcDataRow : batQcDataRowList) {
                batQcDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                batQcDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                sql = "select org_code, sdcl_code, mo_code, sd_mo_tpwp_id, sdcl_stat, qc_mo_tpwp_id, cl_lev_type, cl_code, cl_rs from mes_mo_sdcl where org_code =:org_code and mo_code =:mo_code and qc_mo_tpwp_id =:mo_tpwp_id and sdcl_stat in (1, 2) and created_date between :before_date and :after_date";
                DataTable mesMoSdclDataTable = this.masterDaoHelper.select(sql, batQcDataRow);
                if (mesMoSdclDataTable.size() > 0) {
                    // 清洗批的源工序
                    List<String> sdMoTpwpIdList = mesMoSdclDataTable.stream().map(mesMoSdcl -> mesMoSdcl.getString("sd_mo_tpwp_id")).collect(Collectors.toList());
                    List<String> sdWpCodeList = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> sdMoTpwpIdList.contains(bsMoTpwp.getString("mo_tpwp_id"))).map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                    // 新配置中该清洗工序的流程
                    List<DataRow> bsMoTpstruList = newBsMoTpstrus.stream().filter(bsMoTpStru -> bsMoTpStru.getString("wp_code").equals(batQcDataRow.getString("wp_code"))).collect(Collectors.toList());
                    if (bsMoTpstruList.size() > 0) {
                        List<String> preWpCodeList = bsMoTpstruList.stream().map(bsMoTpStru -> bsMoTpStru.getString("pre_wp_code")).collect(Collectors.toList());
                        // 前工序中的非返工工序，同一父组下的其他工序也算在内
                        List<DataRow> list = newBsMoTpwps.stream().filter(bsMoTpwp -> "n".equals(bsMoTpwp.getString("is_ngdeal_wp")) && preWpCodeList.contains(bsMoTpwp.getString("wp_code"))).collect(Collectors.toList());
                        List<String> curSdQcWpCodeList = new ArrayList<>();
                        DataRow curSdQcDataRow = list.get(0);
                        curSdQcWpCodeList.add(curSdQcDataRow.getString("wp_code"));
                        if (curSdQcDataRow.existsAndNotEmpty("par_wp_grp")) {
                            List<String> wpCodeList = newBsMoTpwps.stream().filter(newBsMoTpwp -> newBsMoTpwp.getString("par_wp_grp").equals(curSdQcDataRow.getString("par_wp_grp")) && !newBsMoTpwp.getString("wp_code").equals(curSdQcDataRow.getString("wp_code"))).map(newBsMoTpwp -> newBsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                            curSdQcWpCodeList.addAll(wpCodeList);
                        }
                        if (!curSdQcWpCodeList.containsAll(sdWpCodeList)) {
                            DataRow mesMoSdclDataRow = mesMoSdclDataTable.get(0);
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1083", sdWpCodeList.get(0), batQcDataRow.getString("wp_code"), mesMoSdclDataRow.getString("cl_code")));
                        }
                    }
                }
            }
        }

        //新增转移载具工序时，其后的原工序是否已有载具工序记录
        if (addBsMoTpwpList.size() > 0) {
            // A newly added is_tf_lb 'y' procedure must not be followed, as found by
            // getAfterOldWp, by a stored step that already has lbwp records (mes.msg.1084).
            // addWpCodes lets getAfterOldWp step over other new procedures.
            List<String> addWpCodes = addBsMoTpwpList.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
            for (DataRow addDataRow : addBsMoTpwpList) {
                //是否存在转移载具
                if (!oldWpCodeList.contains(addDataRow.getString("wp_code")) && "y".equals(addDataRow.getString("is_tf_lb"))) {
                    String afterWpCode = this.getAfterOldWp(addDataRow.getString("wp_code"), newBsMoTpstrus, newBsMoTpwps, addWpCodes);
                    if (null != afterWpCode && oldWpCodeList.contains(afterWpCode)) {
                        List<DataRowImpl> list = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(afterWpCode)).collect(Collectors.toList());
                        if (list.size() > 0) {
                            DataRow afterDataRow = list.get(0);
                            afterDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                            afterDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                            sql = "select 1 from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id" +
                                    " and created_date between :before_date and :after_date";
                            if (this.masterDaoHelper.hasData(sql, afterDataRow)) {
                                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1084", addDataRow.getString("wp_code")));
                            }
                        }
                    }
                }
            }
        }
        //修改前
        this.loadBsMoTpwp(bsMoTpstruDataTable, bsMoTpwpDataTable);
        // The last collect steps before the change (oldLastWpList) and after it (newLastWpList),
        // each computed from connectors prepared by loadBsMoTpwp.
        List<DataRow> oldLastWpList = this.mesLbScanCheckService.getLastClctWp(bsMoTpstruDataTable.getRows(), bsMoTpwpDataTable.getRows());
        //修改后
        DataTable newBsMoTpstruDataTable = new DataTable();
        newBsMoTpstruDataTable.addRows(newBsMoTpstrus);
        DataTable newBsMoTpwpDataTable = new DataTable();
        newBsMoTpwpDataTable.addRows(newBsMoTpwps);
        this.loadBsMoTpwp(newBsMoTpstruDataTable, newBsMoTpwpDataTable);
        List<DataRow> newLastWpList = this.mesLbScanCheckService.getLastClctWp(newBsMoTpstruDataTable.getRows(), newBsMoTpwpDataTable.getRows());


        //判断最后收集工序是否变化
        //修改前的最后收集工序
        DataRow oldLastClcWp = null;
        // Choosing the old last collect step: among collect rows, the first is kept when its
        // is_rnd_wp_type is 2. If instead it sits in a parallel group, the list is narrowed to
        // that group and the member with the smallest seq is taken. Otherwise the first row is
        // taken. Example: group G rows with seq 3 and 1 give the seq 1 row. The new list follows
        // the same rule.
        oldLastWpList = oldLastWpList.stream().filter((bsMoTpwp) -> "y".equals(bsMoTpwp.getString("is_clct_wp"))).collect(Collectors.toList());
        if (oldLastWpList.get(0).getInt("is_rnd_wp_type") == 2) {
            oldLastClcWp = oldLastWpList.get(0);
        } else if (oldLastWpList.get(0).existsAndNotEmpty("par_wp_grp")) {
            String parWpGrp = oldLastWpList.get(0).getString("par_wp_grp");
            //最后工序为父组下子组，取顺序最小的
            oldLastWpList = oldLastWpList.stream().filter((bsMoTpwp) -> parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))).sorted(Comparator.comparing((bsMoTpwp) -> bsMoTpwp.getLong("seq"))).collect(Collectors.toList());
            oldLastClcWp = oldLastWpList.get(0);
        } else {
            oldLastClcWp = oldLastWpList.get(0);
        }
        // Stored on params for save(), which compares the two steps to decide how finished labels
        // and the order total are rebuilt.
        params.setObject("old_last_clctwp", oldLastClcWp);
        params.setObject("old_last_wps", oldLastWpList);
        //修改后的最后收集工序
        DataRow nowLastClcWp = null;
        newLastWpList = newLastWpList.stream().filter((bsMoTpwp) -> "y".equals(bsMoTpwp.getString("is_clct_wp"))).collect(Collectors.toList());
        if (newLastWpList.size() > 0) {
            if (newLastWpList.get(0).getInt("is_rnd_wp_type") == 2) {
                nowLastClcWp = newLastWpList.get(0);
            } else if (newLastWpList.get(0).existsAndNotEmpty("par_wp_grp")) {
                String parWpGrp = newLastWpList.get(0).getString("par_wp_grp");
                //最后工序为父组下子组，取顺序最小的
                newLastWpList = newLastWpList.stream().filter((bsMoTpwp) -> parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))).sorted(Comparator.comparing((bsMoTpwp) -> bsMoTpwp.getLong("seq"))).collect(Collectors.toList());
                nowLastClcWp = newLastWpList.get(0);
            } else {
                nowLastClcWp = newLastWpList.get(0);
            }
        }
        params.setObject("now_last_clctwp", nowLastClcWp);
        params.setObject("now_last_wps", newLastWpList);

        // Group changes at the end of the route. If the new last step is grouped and the old one
        // was too, open labels (is_wp_cmp 'n', is_chg_lb 'n') on old group members that leave the
        // group refuse the save (mes.msg.1098). If the old one was not grouped, open labels on the
        // new group's members refuse it (mes.msg.1099).
        if (nowLastClcWp.existsAndNotEmpty("par_wp_grp")) {
            DataRow finalNowLastClcWp = nowLastClcWp;
            List<String> newParWpGrpList = newBsMoTpwpDataTable.stream().filter((bsMoTpwp) -> bsMoTpwp.getString("par_wp_grp").equals(finalNowLastClcWp.getString("par_wp_grp"))).map((bsMoTpwp) -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
            if (oldLastClcWp.existsAndNotEmpty("par_wp_grp")) {
                DataRow finalOldLastClcWp = oldLastClcWp;
                List<String> oldParWpGrpList = bsMoTpwpDataTable.stream().filter((bsMoTpwp) -> bsMoTpwp.getString("par_wp_grp").equals(finalOldLastClcWp.getString("par_wp_grp"))).map((bsMoTpwp) -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                // oldParWpGrpList now holds old group members missing from the new group; old {W1,
                // W2, W3} and new {W1, W2} leave [W3].
                oldParWpGrpList.removeAll(newParWpGrpList);
                if (oldParWpGrpList.size() > 0) {
                    DataRow temp = DataRowImpl.create();
                    temp.setString("org_code", params.getString("org_code"));
                    temp.setString("mo_code", params.getString("mo_code"));
                    temp.setObject("wp_code", oldParWpGrpList);
                    temp.setDate("before_date", bsMoDataRow.getDate("created_date"));
                    temp.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                    sql = "select 1 from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and wp_code in (:wp_code)";
                    //是否存在
                    if (this.masterDaoHelper.hasData(sql, temp)) {
                        temp.setObject("par_wp_grp", oldLastClcWp.getString("par_wp_grp"));
                        sql = "select lb.lb_code from mes_mo_lb lb \n" +
                                "left join bs_mo_tpwp tp on tp.mo_tpwp_id = lb.mo_tpwp_id \n" +
                                " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.is_wp_cmp ='n' and lb.is_chg_lb ='n' and tp.par_wp_grp =:par_wp_grp and lb.created_date between :before_date and :after_date\n";
                        DataTable dataTable = this.masterDaoHelper.select(sql, temp);
                        if (dataTable.isNotEmpty()) {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1098", dataTable.get(0).getString("lb_code")));
                        }
                    }
                }
            } else {
                DataRow temp = DataRowImpl.create();
                temp.setString("org_code", params.getString("org_code"));
                temp.setString("mo_code", params.getString("mo_code"));
                temp.setObject("wp_code", newParWpGrpList);
                temp.setDate("before_date", bsMoDataRow.getDate("created_date"));
                temp.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                sql = "select lb.lb_code, tp.wp_code from mes_mo_lb lb \n" +
                        " left join bs_mo_tpwp tp on tp.mo_tpwp_id = lb.mo_tpwp_id \n" +
                        " where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.is_wp_cmp ='n' and lb.is_chg_lb = 'n' \n" +
                        " and tp.wp_code in (:wp_code) and lb.created_date between :before_date and :after_date \n";
                DataTable dataTable = this.masterDaoHelper.select(sql, temp);
                if (dataTable.isNotEmpty()) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1099", dataTable.get(0).getString("wp_code"), dataTable.get(0).getString("lb_code")));
                }
            }
        } else if (oldLastClcWp.existsAndNotEmpty("par_wp_grp")) {
            DataRow finalOldLastClcWp = oldLastClcWp;
            List<String> oldParWpGrpList = bsMoTpwpDataTable.stream().filter((bsMoTpwp) -> bsMoTpwp.getString("par_wp_grp").equals(finalOldLastClcWp.getString("par_wp_grp"))).map((bsMoTpwp) -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
            // The old last step was grouped and the new one is not, but the new one belonged to
            // that old group. Finished labels (is_wp_cmp 'y') on the other old members then refuse
            // the save (mes.msg.1100).
            if (oldParWpGrpList.contains(nowLastClcWp.getString("wp_code"))) {
                oldParWpGrpList.remove(nowLastClcWp.getString("wp_code"));
                DataRow temp = DataRowImpl.create();
                temp.setString("org_code", params.getString("org_code"));
                temp.setString("mo_code", params.getString("mo_code"));
                temp.setObject("wp_code", oldParWpGrpList);
                temp.setDate("before_date", bsMoDataRow.getDate("created_date"));
                temp.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                sql = "select lb.lb_code, tp.wp_code from mes_mo_lb lb" +
                        "\nleft join bs_mo_tpwp tp on tp.mo_tpwp_id = lb.mo_tpwp_id" +
                        "\nwhere lb.org_code =:org_code and lb.mo_code =:mo_code and lb.is_wp_cmp = 'y' and lb.is_chg_lb = 'n' and tp.wp_code in (:wp_code) and " +
                        "lb.created_date between :before_date and :after_date ";
                DataTable dataTable = this.masterDaoHelper.select(sql, temp);
                if (dataTable.isNotEmpty()) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1100", dataTable.get(0).getString("wp_code")));
                }
            }
        }

        //后段收集工序不同
        if (!oldLastClcWp.getString("wp_code").equals(nowLastClcWp.getString("wp_code"))) {
            //原最后收集工序在父组中，修改后不在父组或父组已变化
            if ((oldLastClcWp.existsAndNotEmpty("par_wp_grp") && nowLastClcWp.existsAndIsEmpty("par_wp_grp")) ||
                    (oldLastClcWp.existsAndNotEmpty("par_wp_grp") && nowLastClcWp.existsAndNotEmpty("par_wp_grp")
                            && !oldLastClcWp.getString("par_wp_grp").equals(nowLastClcWp.getString("par_wp_grp")))
            ) {
                // The last collect procedure changed, the old one was grouped, and the new one has
                // an empty or a different par_wp_grp. The old group's finished labels that are not
                // yet in mes_mo_sin_lb decide the prompt. If the old procedure stays in the route
                // and such labels exist, code 4999 asks for add_confirm; if it leaves the route,
                // code 4998 asks for delete_confirm.
                String parWpGrp = oldLastClcWp.getString("par_wp_grp");
                List<String> endMoTpwpIdList = oldLastWpList.stream().filter((bsMoTpwp) -> parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))).map((bsMoTpwp) -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                params.setObject("mo_tpwp_id", endMoTpwpIdList);
                //原最后收集工序上已完工且未关联 mes_mo_sin_lb 的载具
                sql = "select l.global_id from mes_mo_lb l" +
                        "\nleft join mes_mo_sin_lb sl on l.org_code = sl.org_code and l.mo_code = sl.mo_code and l.lb_code = sl.lb_code " +
                        "\nwhere l.is_wp_cmp ='y' and l.is_tf_lb = 'n' and l.wp_rs = 1 and sl.sin_code is null and l.org_code =:org_code and l.mo_code =:mo_code " +
                        "and l.mo_tpwp_id in (:mo_tpwp_id) and l.created_date between :before_date and :after_date\n";
                DataTable dsOldLastClcwpLb = this.masterDaoHelper.select(sql, params);
                //原最后收集工序仍在新配置中：提醒；不在新配置中：需确认删除
                if (newWpCodeList.contains(oldLastClcWp.getString("wp_code"))) {
                    //存在载具且未确认
                    if (dsOldLastClcwpLb.isNotEmpty() && inRow.notExistsOrIsEmpty("add_confirm")) {
                        String addMsg = this.messageHelper.getAsFormat("mes.msg.0508", nowLastClcWp.getString("wp_code"));
                        throw new BusinessException(4999, addMsg);
                    }
                } else {
                    if (inRow.notExistsOrIsEmpty("delete_confirm")) {
                        String deleteMsg = this.messageHelper.getAsFormat("mes.msg.0509", oldLastClcWp.getString("wp_code"));
                        throw new BusinessException(4998, deleteMsg);
                    }
                }
                //原最后收集工序不在父组中
            } else if (oldLastClcWp.existsAndIsEmpty("par_wp_grp")) {
                // Same check for an ungrouped old last step, using its single mo_tpwp_id.
                sql = "select l.global_id from mes_mo_lb l" +
                        "\nleft join mes_mo_sin_lb sl on l.org_code = sl.org_code and l.mo_code = sl.mo_code and l.lb_code = sl.lb_code " +
                        "\nwhere l.is_wp_cmp ='y' and l.is_tf_lb = 'n' and l.wp_rs = 1 and sl.sin_code is null and l.org_code =:org_code and l.mo_code =:mo_code " +
                        "and l.mo_tpwp_id =:mo_tpwp_id and l.created_date between :before_date and :after_date\n";
                params.setString("mo_tpwp_id", oldLastClcWp.getString("mo_tpwp_id"));
                DataTable dsOldLastClcwpLb = this.masterDaoHelper.select(sql, params);
                //原最后收集工序仍在新配置中：提醒；不在新配置中：需确认删除
                if (newWpCodeList.contains(oldLastClcWp.getString("wp_code"))) {
                    // With one new last procedure, getNextNotClctWps lists the non-collect steps
                    // after it. If labels exist and the old procedure is not among those steps,
                    // 4999 asks for add_confirm. If it is among them, 4998 is raised unless either
                    // confirmation is present. With several last procedures, 4999 applies when
                    // labels exist and the old one is not among them.
                    List<String> newLastWpCodeList = newLastWpList.stream().map((newLastWp) -> newLastWp.getString("wp_code")).collect(Collectors.toList());
                    if (newLastWpCodeList.size() == 1) {
                        List<DataRowImpl> noClctWpList = this.mesLbScanCheckService.getNextNotClctWps(0, moCode, nowLastClcWp.getString("wp_code"),
                                "y", newBsMoTpstrus);
                        List<String> noClctWpCodeList = new ArrayList<>();
                        if (noClctWpList.size() > 0) {
                            noClctWpCodeList = noClctWpList.stream().map(rndWp -> rndWp.getString("wp_code")).collect(Collectors.toList());
                        }
                        //原收集工序不在新最后收集工序之后的非收集工序中，且存在载具、未确认
                        if (dsOldLastClcwpLb.isNotEmpty() && !noClctWpCodeList.contains(oldLastClcWp.getString("wp_code")) &&
                                inRow.notExistsOrIsEmpty("add_confirm")) {
                            String addMsg = this.messageHelper.getAsFormat("mes.msg.0508", nowLastClcWp.getString("wp_code"));
                            throw new BusinessException(4999, addMsg);
                        } else if (noClctWpCodeList.contains(oldLastClcWp.getString("wp_code"))) {
                            if (inRow.notExistsOrIsEmpty("add_confirm") && inRow.notExistsOrIsEmpty("delete_confirm")) {
                                String deleteMsg = this.messageHelper.getAsFormat("mes.msg.0509", nowLastClcWp.getString("wp_code"));
                                throw new BusinessException(4998, deleteMsg);
                            }
                        }
                    } else if (newLastWpCodeList.size() > 1 && !newLastWpCodeList.contains(oldLastClcWp.getString("wp_code"))) {
                        if (dsOldLastClcwpLb.isNotEmpty() && inRow.notExistsOrIsEmpty("add_confirm")) {
                            String addMsg = this.messageHelper.getAsFormat("mes.msg.0508", nowLastClcWp.getString("wp_code"));
                            throw new BusinessException(4999, addMsg);
                        }
                    }
                } else {
                    // The old last procedure left the route: 4998 is raised unless delete_confirm
                    // is present.
                    if (inRow.notExistsOrIsEmpty("delete_confirm")) {
                        String deleteMsg = this.messageHelper.getAsFormat("mes.msg.0509", nowLastClcWp.getString("wp_code"));
                        throw new BusinessException(4998, deleteMsg);
                    }
                }
            }
        }
        return params;
    }

    /**
     * Applies a checked route. The lists go into request attributes and check() validates.
     * Recreated steps get their old ids back, and every step and connector of the order is deleted
     * and reinserted. First-sample, tool, post, progress and schedule rows then follow the
     * changes, and labels on vanished steps are moved back. A change of last collect step also
     * rebuilds sampling groups and the order total, and change logs are written at the end.
     */
    private DataRow save(final DataRow dataRow, List<DataRowImpl> newBsMoTpstrus, List<DataRowImpl> newBsMoTpwps) {
        List<DataRow> addBsMoTpwpList = new ArrayList<>();
        List<DataRow> deleteBsMoTpwpList = new ArrayList<>();
        List<DataRow> updateBsMoTpwpList = new ArrayList<>();

        // The same list objects are stored before check() fills them. masterDisposeMasDelWp and
        // the masterDisposeMasUp helpers therefore see both check()'s results and the edits made
        // below. up_tpstrus holds the connectors and all_tpstrus the steps.
        requestHelper.setAttribute("add_bs_mo_tpwp_list", addBsMoTpwpList);
        requestHelper.setAttribute("delete_bs_mo_tpwp_list", deleteBsMoTpwpList);
        requestHelper.setAttribute("up_bs_mo_tpwp_list", updateBsMoTpwpList);
        requestHelper.setAttribute("up_tpstrus", newBsMoTpstrus);
        requestHelper.setAttribute("all_tpstrus", newBsMoTpwps);

        // check() runs before any write in this method, so each refusal it raises comes before the
        // deletes and inserts below.
        DataRow params = check(dataRow, newBsMoTpstrus, newBsMoTpwps, addBsMoTpwpList, deleteBsMoTpwpList, updateBsMoTpwpList);
        // The extra removal checks and side deletes run only for orders flagged by
        // masterDisposeMasPhase.
        if ("y".equals(dataRow.getString("is_mas_check_ng")))
        {
            masterDisposeMasDelWp(dataRow);
        }

        // Reloads the order, which supplies prod_code, cust_code, created_date, cal_res_type,
        // phase_type and mo_stat. It also loads the product row, whose is_bomver_ctrl decides the
        // bom_ver filter on the tool and post templates.
        DataRow bsMoDataRow = new DataRowImpl();
        bsMoDataRow.setString("model_code", "bs_mo");
        bsMoDataRow.setString("org_code", params.getString("org_code"));
        bsMoDataRow.setString("mo_code", params.getString("mo_code"));
        bsMoDataRow.setLong("check_type", 6145);
        bsMoDataRow = checkHelper.checkData(bsMoDataRow);
        params.setString("bom_ver", bsMoDataRow.getString("bom_ver"));
        //系列品目
        DataRow bsProdDataRow = new DataRowImpl();
        bsProdDataRow.setString("model_code", "vi_bs_prod");
        bsProdDataRow.setString("org_code", params.getString("org_code"));
        bsProdDataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
        bsProdDataRow.setLong("check_type", 9);
        bsProdDataRow = checkHelper.checkData(bsProdDataRow);
        //工单扫描工序工站表
        String sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n" +
                " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code";
        // Stored steps and connectors are read again before they are deleted below. They serve as
        // the before-state for logs, label settings and collect-flag changes.
        DataTable bsMoTpwpDataTable = masterDaoHelper.select(sql, params);
        //工单工序工站构成表
        sql = "select  bs_mo_tpstru_id, org_code, mo_code, tp_code, tp_seq, wp_code, pre_tp_seq, pre_wp_code, is_pre_pass, pre_tp_clct_seq, pre_clct_wp_code, is_pre_clct_pass\n" +
                " from bs_mo_tpstru where org_code =:org_code and mo_code =:mo_code";
        DataTable bsMoTpstruDataTable = masterDaoHelper.select(sql, params);

        DataRow updateDataRow;
        DataRow addDataRow;

        List<String> wpCodeList = newBsMoTpwps.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
        // 需修改工序工站
        if (updateBsMoTpwpList.size() > 0) {
            // Each kept step is logged in bs_mo_tpwp_alter as a modify (type 3), using its stored
            // row.
            for (DataRow update : updateBsMoTpwpList) {
                List<DataRow> temp = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(update.getString("mo_tpwp_id"))).collect(Collectors.toList());
                if (temp.size() == 1) {
                    temp.get(0).setString("op_type", "modify");
                    update.setString("mo_tpwp_id", temp.get(0).getString("mo_tpwp_id"));
                    this.add(temp.get(0), 3);
                }
            }
        }
        // 需删除
        if (deleteBsMoTpwpList.size() > 0) {
            // Removed steps are matched to their stored row by wp_code, tp_seq and seq. When an
            // added step uses the same procedure, the removal can become a re-link: the new row
            // takes the old mo_tpwp_id and leaves both lists, so existing progress rows and labels
            // keep pointing at it. Otherwise the removal is logged as delete (type 2).
            for (Iterator<DataRow> iterator = deleteBsMoTpwpList.iterator(); iterator.hasNext(); ) {
                DataRow delete = iterator.next();
                List<DataRow> temp = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(delete.getString("wp_code")) && bsMoTpwp.getLong("tp_seq") == delete.getLong("tp_seq") && bsMoTpwp.getLong("seq") == delete.getLong("seq"))
                        .collect(Collectors.toList());
                if (temp.size() == 1) {
                    delete.setString("mo_tpwp_id", temp.get(0).getString("mo_tpwp_id"));
                    List<String> list = addBsMoTpwpList.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                    if (list.contains(delete.getString("wp_code"))) {
                        // 1. 判断原不良跳转有没有生效
                        // 判断需删除的工序工站是不是不良处理工序工站
                        if ("y".equals(delete.getString("is_ngdeal_wp"))) {
                            //  2. 获取原不良跳转工序构成前工序是原工序集合
                            List<DataRow> prevBsMoTpStruList = bsMoTpstruDataTable.stream().filter(bsMoTpStru -> bsMoTpStru.getString("wp_code").equals(delete.getString("wp_code")) && bsMoTpStru.getLong("tp_seq") == (delete.getLong("tp_seq")))
                                    .collect(Collectors.toList());
                            // For an NG-handling step, find becomes true, and the step is logged
                            // as modify, in one case. An old connector into it must keep its
                            // predecessor in the new route, and a new connector with the same
                            // tp_code, pre_wp_code and wp_code must lead to a new NG step on this
                            // procedure. The id is carried over only when that NG step is also
                            // among the added rows. Otherwise the step is logged as delete.
                            if (bsMoTpstruDataTable.size() > 0) {
                                boolean find = false;
                                for (DataRow oldMoTpstru : prevBsMoTpStruList) {
                                    if (wpCodeList.contains(oldMoTpstru.getString("pre_wp_code"))) {  //存在
                                        //  3. 根据 (工程分类,前工站 ,工站)能在现行工序构成集合 找不到原不良跳转工序信息 现在的不良跳转就生效了
                                        List<DataRow> newBsMoTpStruList = newBsMoTpstrus.stream().filter(newBsMoTpStru -> newBsMoTpStru.getString("tp_code").equals(oldMoTpstru.getString("tp_code"))
                                                        && newBsMoTpStru.getString("pre_wp_code").equals(oldMoTpstru.getString("pre_wp_code")) && newBsMoTpStru.getString("wp_code").equals(oldMoTpstru.getString("wp_code")))
                                                .collect(Collectors.toList());
                                        if (newBsMoTpStruList.size() > 0) {
                                            for (DataRow newBsMoTpstru : newBsMoTpStruList) {
                                                List<DataRowImpl> ngWps = newBsMoTpwps.stream().filter(newBsMoTpwp -> newBsMoTpwp.getString("wp_code").equals(newBsMoTpstru.getString("wp_code")) && newBsMoTpwp.getLong("tp_seq") == newBsMoTpstru.getLong("tp_seq") && "y".equals(newBsMoTpwp.getString("is_ngdeal_wp")))
                                                        .collect(Collectors.toList());
                                                if (ngWps.size() > 0) {
                                                    DataRow newNgWp = ngWps.get(0);
                                                    if (newNgWp.getString("wp_code").equals(delete.getString("wp_code"))) {
                                                        List<DataRow> addList = addBsMoTpwpList.stream()
                                                                .filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(newNgWp.getString("wp_code")) && bsMoTpwp.getLong("tp_seq") == newNgWp.getLong("tp_seq") && bsMoTpwp.getLong("seq") == newNgWp.getLong("seq"))
                                                                .collect(Collectors.toList());
                                                        if (addList.size() > 0) {
                                                            addList.get(0).setString("mo_tpwp_id", delete.getString("mo_tpwp_id"));
                                                            addBsMoTpwpList.remove(addList.get(0));
                                                            iterator.remove();
                                                        }
                                                        temp.get(0).setString("op_type", "modify");
                                                        this.add(temp.get(0), 3);
                                                        find = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (find) {
                                                break;
                                            }
                                        }
                                    }
                                }
                                // 4. 不良跳转能在现行工序构成集合 找到原不良跳转工序信息 并且原跳转点无变更，现在的不良跳转就不生效了，所以原不良跳转工序就不再扫描，直接删除就可以了
                                if (!find) {
                                    temp.get(0).setString("op_type", "delete");
                                    this.add(temp.get(0), 2);
                                }
                            }
                        } else {
                            // 根据 原工站列表中找到 重开始工站列表中找到相同工序工站
                            List<DataRow> addList = addBsMoTpwpList.stream()
                                    .filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(delete.getString("wp_code"))).collect(Collectors.toList());
                            // Non-NG case: the first added row on the same procedure takes the
                            // stored id. Example: stored W2 step b1 and new W2 step n7 end with
                            // the new row inserted as b1.
                            addList.get(0).setString("mo_tpwp_id", delete.getString("mo_tpwp_id"));
                            addBsMoTpwpList.remove(addList.get(0));
                            iterator.remove();
                            temp.get(0).setString("op_type", "modify");
                            this.add(temp.get(0), 3);
                        }
                    } else {
                        temp.get(0).setString("op_type", "delete");
                        this.add(temp.get(0), 2);
                    }
                }
            }
        }
        List<String> addWpCodeList = new ArrayList<>();
        List<DataRow> addTpwpList = new ArrayList<>();
        // 需新增
        if (addBsMoTpwpList.size() > 0) {
            // Each remaining addition is matched to its new step by wp_code, tp_seq and seq,
            // recorded in addTpwpList and addWpCodeList, and logged as add (type 1).
            for (DataRow add : addBsMoTpwpList) {
                List<DataRow> temp = newBsMoTpwps.stream()
                        .filter(bsMoTpwp -> bsMoTpwp.getString("wp_code").equals(add.getString("wp_code")) && bsMoTpwp.getLong("tp_seq") == add.getLong("tp_seq") && bsMoTpwp.getLong("seq") == add.getLong("seq"))
                        .collect(Collectors.toList());
                if (temp.size() == 1) {
                    // 4.1 处理需新增工序工站
                    addTpwpList.add(temp.get(0));
                    addWpCodeList.add(temp.get(0).getString("wp_code"));
                    if ("n".equals(add.getString("is_ngdeal_wp"))) {
                        // A non-NG procedure that this order used before takes back the mo_tpwp_id
                        // of its latest bs_mo_tpwp_alter record. Since add is the same object as
                        // the new step row, it is inserted and logged under that id.
                        sql = "select mo_tpwp_id from bs_mo_tpwp_alter where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code order by created_date desc";
                        DataTable dataTable = masterDaoHelper.select(sql, add);
                        if (dataTable.isNotEmpty()) {
                            add.setString("mo_tpwp_id", dataTable.get(0).getString("mo_tpwp_id"));
                            dataTable.get(0).setString("mo_tpwp_id", dataTable.get(0).getString("mo_tpwp_id"));// 不能删除
                        }
                    }
                    add(temp.get(0), 1);
                }
            }
        }

        // Every step and connector of the order is deleted here and reinserted below from the new
        // lists; ids survive only through the mo_tpwp_id values on the rows.
        DataRow delDataRow = DataRowImpl.create();
        delDataRow.setObject("old_org_code", params.getObject("org_code"));
        delDataRow.setObject("old_mo_code", params.getObject("mo_code"));

        // 5.删除工单工序工站表相关数据
        masterDaoHelper.update("delete from bs_mo_tpwp where org_code=:old_org_code and mo_code=:old_mo_code", delDataRow);
        // 6.删除工单工序工站构成表相关数据
        masterDaoHelper.update("delete from bs_mo_tpstru where org_code=:old_org_code and mo_code=:old_mo_code", delDataRow);
        List<DataRow> toClcTpwpDataRowList = new ArrayList<>();
        List<DataRow> toNotClcTpwpDataRowList = new ArrayList<>();
        // Finds procedures present before and after whose is_clct_wp changed: 'n' to 'y' goes to
        // toClcTpwpDataRowList and 'y' to 'n' to toNotClcTpwpDataRowList. Matching is by wp_code
        // only, so a procedure used by two steps is compared pair by pair.
        for (DataRow tpwpDataRow : newBsMoTpwps) {
            for (DataRow oldTpwpDataRow : bsMoTpwpDataTable.getRows()) {
                if (tpwpDataRow.getString("wp_code").equals(oldTpwpDataRow.getString("wp_code"))) {
                    if (!tpwpDataRow.getString("is_clct_wp").equals(oldTpwpDataRow.getString("is_clct_wp"))) {
                        if ("n".equals(oldTpwpDataRow.getString("is_clct_wp"))) {
                            //非消退改变成消退
                            toClcTpwpDataRowList.add(tpwpDataRow);
                        } else {
                            //消退改变成非消退
                            toNotClcTpwpDataRowList.add(tpwpDataRow);
                        }
                    }
                }
            }
        }
        params.setString("cust_code", bsMoDataRow.getString("cust_code"));//客户区分
        params.setString("prod_code", bsMoDataRow.getString("prod_code"));
        // Same created-date range as in check(), set on the order row; beforeUpdateRow removes
        // these keys afterwards.
        dataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));//条码创建日期
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        //7.对应工序工站表数据
        for (DataRow bsMoTpwp : newBsMoTpwps) {
            // Label settings for non-NG steps: a step whose stored row has the same id and the
            // same is_clct_wp, is_ngdeal_wp and is_tf_lb keeps that row's label fields. Every
            // other step starts with lbcre_type 10, or 1 when is_tf_lb is 'y'.
            if ("n".equals(bsMoTpwp.getString("is_ngdeal_wp"))) {
                List<DataRow> temp = bsMoTpwpDataTable.stream().filter(oldBsMoTpwp -> oldBsMoTpwp.getString("mo_tpwp_id").equals(bsMoTpwp.getString("mo_tpwp_id")) &&
                                oldBsMoTpwp.getString("is_clct_wp").equals(bsMoTpwp.getString("is_clct_wp")) &&
                                oldBsMoTpwp.getString("is_ngdeal_wp").equals(bsMoTpwp.getString("is_ngdeal_wp")) &&
                                oldBsMoTpwp.getString("is_tf_lb").equals(bsMoTpwp.getString("is_tf_lb")))
                        .collect(Collectors.toList());
                if (temp.size() > 0) {
                    bsMoTpwp.setInt("lbcre_type", temp.get(0).getInt("lbcre_type"));
                    bsMoTpwp.setString("new_lbtype_code", temp.get(0).getString("new_lbtype_code"));
                    bsMoTpwp.setNumeric("lb_stdqty", temp.get(0).getNumeric("lb_stdqty"));
                    bsMoTpwp.setString("lbrule_code", temp.get(0).getString("lbrule_code"));
                    bsMoTpwp.setString("olbrule_code", temp.get(0).getString("olbrule_code"));
                    bsMoTpwp.setString("label_temp_code", temp.get(0).getString("label_temp_code"));
                } else {
                    bsMoTpwp.setInt("lbcre_type", 10);  //10-创建新条码
                    if ("y".equals(bsMoTpwp.getString("is_tf_lb"))) { // 结转批不允许新建外形
                        bsMoTpwp.setInt("lbcre_type", 1); //1-原条码形态（前工序条码）
                    }
                }
            }
        }
        //8.刷新工单构成
        if (addBsMoTpwpList.size() > 0 || toClcTpwpDataRowList.size() > 0) {
            // Runs after the defaults above and before the insert, on the same row objects. The
            // label settings and wu_code it finds for added and newly collect steps are what gets
            // stored.
            this.reFreshMoTpForMesMethod(params, addBsMoTpwpList, toClcTpwpDataRowList);
        }
        // 保存数据BS_MO_TPWP
        if (newBsMoTpwps.size() > 0) {
            // 保存前验证结转批类型
            List<DataRowImpl> tfMoTpwpList = newBsMoTpwps.stream()
                    .filter(newBsMoTpwp -> "y".equals(newBsMoTpwp.getString("is_tf_lb")) && newBsMoTpwp.existsAndNotEmpty("new_lbtype_code"))
                    .collect(Collectors.toList());
            // Two different procedures that both carry labels over (is_tf_lb 'y') may not share a
            // new_lbtype_code (mes.msg.1108). Example: W1 and W4 both on type T1 fail, while the
            // same procedure on two steps passes.
            if (tfMoTpwpList.size() > 0) {
                for (DataRowImpl tfMoTpwp : tfMoTpwpList) {
                    for (DataRowImpl target : tfMoTpwpList) {
                        if (!tfMoTpwp.getString("wp_code").equals(target.getString("wp_code"))
                                && tfMoTpwp.getString("new_lbtype_code").equals(target.getString("new_lbtype_code"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1108", new Object[]{tfMoTpwp.getString("wp_code"), target.getString("wp_code")}));
                        }
                    }
                }
            }
            masterDaoHelper.insertTable("bs_mo_tpwp", newBsMoTpwps);
        }
        if (newBsMoTpstrus.size() > 0) {
            masterDaoHelper.insertTable("bs_mo_tpstru", newBsMoTpstrus);
        }
        // 保存
        if (updateBsMoTpwpList.size() > 0) {
            // Kept steps keep their bs_mo_fst row (ref_code = mo_tpwp_id) in line with
            // is_pspl_fst. If the row exists and is_pspl_fst is 'y', the three figures are
            // updated, each 0 when missing. If it exists and is_pspl_fst is not 'y', it is
            // deleted. If it is missing and is_pspl_fst is 'y', it is inserted.
            for (DataRow updateRow : updateBsMoTpwpList) {
                sql = "select org_code, mo_code, ref_code, pspl_fst_pqty, pspl_fst_rate, pspl_fst_times from bs_mo_fst where org_code =:org_code and mo_code =:mo_code and ref_code =:mo_tpwp_id";
                DataRow bsMoFstDataRow = masterDaoHelper.selectOne(sql, updateRow);
                if (null != bsMoFstDataRow) {
                    if ("y".equals(updateRow.getString("is_pspl_fst"))) {
                        updateDataRow = DataRowImpl.create();
                        updateDataRow.setObject("old_org_code", bsMoFstDataRow.getObject("org_code"));
                        updateDataRow.setObject("old_mo_code", bsMoFstDataRow.getObject("mo_code"));
                        updateDataRow.setObject("old_ref_code", bsMoFstDataRow.getObject("ref_code"));
                        updateDataRow.setObject("old_pspl_fst_pqty", bsMoFstDataRow.getObject("pspl_fst_pqty"));
                        updateDataRow.setObject("old_pspl_fst_rate", bsMoFstDataRow.getObject("pspl_fst_rate"));
                        updateDataRow.setObject("old_pspl_fst_times", bsMoFstDataRow.getObject("pspl_fst_times"));

                        BigDecimal psplFstPqty = BigDecimal.ZERO;
                        if (updateRow.existsAndNotEmpty("pspl_fst_pqty")) {
                            psplFstPqty = updateRow.getNumeric("pspl_fst_pqty");
                        }
                        updateDataRow.setNumeric("pspl_fst_pqty", psplFstPqty);

                        BigDecimal psplFstRate = BigDecimal.ZERO;
                        if (updateRow.existsAndNotEmpty("pspl_fst_rate")) {
                            psplFstRate = updateRow.getNumeric("pspl_fst_rate");
                        }
                        updateDataRow.setNumeric("pspl_fst_rate", psplFstRate);

                        BigDecimal psplFstTimes = BigDecimal.ZERO;
                        if (updateRow.existsAndNotEmpty("pspl_fst_times")) {
                            psplFstTimes = updateRow.getNumeric("pspl_fst_times");
                        }
                        updateDataRow.setNumeric("pspl_fst_times", psplFstTimes);

                        masterDaoHelper.updateTable("bs_mo_fst", updateDataRow);
                    } else {
                        delDataRow = DataRowImpl.create();
                        delDataRow.setObject("old_org_code", updateRow.getObject("org_code"));
                        delDataRow.setObject("old_mo_code", updateRow.getObject("mo_code"));
                        delDataRow.setObject("old_mo_tpwp_id", updateRow.getObject("mo_tpwp_id"));
                        masterDaoHelper.update("delete from bs_mo_fst where org_code=:old_org_code and mo_code=:old_mo_code and ref_code=:old_mo_tpwp_id", delDataRow);
                    }
                } else {
                    if ("y".equals(updateRow.getString("is_pspl_fst"))) {
                        addDataRow = DataRowImpl.create();
                        addDataRow.setString("org_code", updateRow.getString("org_code"));
                        addDataRow.setString("mo_code", updateRow.getString("mo_code"));
                        addDataRow.setString("ref_code", updateRow.getString("mo_tpwp_id"));

                        BigDecimal psplFstPqty = BigDecimal.ZERO;
                        if (updateRow.existsAndNotEmpty("pspl_fst_pqty")) {
                            psplFstPqty = updateRow.getNumeric("pspl_fst_pqty");
                        }
                        addDataRow.setNumeric("pspl_fst_pqty", psplFstPqty);

                        BigDecimal psplFstRate = BigDecimal.ZERO;
                        if (updateRow.existsAndNotEmpty("pspl_fst_rate")) {
                            psplFstRate = updateRow.getNumeric("pspl_fst_rate");
                        }
                        addDataRow.setNumeric("pspl_fst_rate", psplFstRate);

                        BigDecimal psplFstTimes = BigDecimal.ZERO;
                        if (updateRow.existsAndNotEmpty("pspl_fst_times")) {
                            psplFstTimes = updateRow.getNumeric("pspl_fst_times");
                        }
                        addDataRow.setNumeric("pspl_fst_times", psplFstTimes);

                        masterDaoHelper.insertTable("bs_mo_fst", addDataRow);
                    }
                }
            }
        }

        // 删除下列工单工序工站相关数据
        if (deleteBsMoTpwpList.size() > 0) {
            // The list now holds only steps that left the route. Their tool and post rows are
            // deleted by wp_code; their first-sample, standard-accumulation, sampling and
            // mes_mo_lbwp_uno rows by mo_tpwp_id.
            for (DataRow bsMoTpwp : deleteBsMoTpwpList) {
                bsMoTpwp.setString("org_code", params.getString("org_code"));
                bsMoTpwp.setString("mo_code", params.getString("mo_code"));
                masterDaoHelper.update("delete from bs_mo_mn_mtool where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code", bsMoTpwp);
                masterDaoHelper.update("delete from bs_mo_mn_post where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code", bsMoTpwp);
                masterDaoHelper.update("delete from bs_mo_fst where org_code=:org_code and mo_code=:mo_code and ref_code=:mo_tpwp_id", bsMoTpwp);
                masterDaoHelper.update("delete from bs_mo_lb_stdacc where org_code=:org_code and mo_code=:mo_code and mo_tpwp_id=:mo_tpwp_id", bsMoTpwp);
                masterDaoHelper.update("delete from mes_mo_rndlb where org_code=:org_code and mo_code=:mo_code and mo_tpwp_id=:mo_tpwp_id", bsMoTpwp);
                masterDaoHelper.update("delete from mes_mo_lbwp_uno where org_code=:org_code and mo_code=:mo_code and mo_tpwp_id=:mo_tpwp_id", bsMoTpwp);
            }
        }
        // 9.新增工序工站的首品表登录
        if (addTpwpList.size() > 0) {
            List<DataRow> bsMoFstList = new ArrayList<>();
            // First-sample rows are inserted for added steps with is_pspl_fst 'y'.
            for (DataRow add : addTpwpList) {
                if ("y".equals(add.getString("is_pspl_fst"))) {
                    addDataRow = DataRowImpl.create();
                    addDataRow.setString("org_code", add.getString("org_code"));
                    addDataRow.setString("mo_code", add.getString("mo_code"));
                    addDataRow.setString("ref_code", add.getString("mo_tpwp_id"));
                    addDataRow.setNumeric("pspl_fst_pqty", add.getNumeric("pspl_fst_pqty"));
                    addDataRow.setString("pspl_fst_rate", add.getString("pspl_fst_rate"));
                    addDataRow.setString("pspl_fst_times", add.getString("pspl_fst_times"));
                    bsMoFstList.add(addDataRow);
                }
            }
            if (bsMoFstList.size() > 0) {
                masterDaoHelper.insertTable("bs_mo_fst", bsMoFstList);
            }
        }
        //10.刷新工单段取
        sql = "select wp_mrmlps_code from (\n" +
                "select wp_mrmlps_code, row_number() over(order by case when tp_code =:tp_code then 0 else 1 end) rw\n" +
                "from bs_wpmtool  where org_code=:org_code and prod_code=:prod_code\n" +
                "  and (tp_code=:tp_code or tp_code is null)\n" +
                ("y".equals(bsProdDataRow.getString("is_bomver_ctrl")) ? " and bom_ver=:bom_ver" : " and bom_ver is null ") + ") x where rw = 1";
        // Chooses the tool template from bs_wpmtool rows for the product whose tp_code is this
        // route's or null; row_number ranks an exact tp_code first. bom_ver must equal the order's
        // when the product has is_bomver_ctrl 'y', and must be null otherwise. Example: rows for
        // route T1 and for null give the T1 row.
        DataRow tempDataRow = masterDaoHelper.selectOne(sql, params);
        String wpMtoolCode = null;
        if (null != tempDataRow && tempDataRow.existsAndNotEmpty("wp_mrmlps_code")) {
            wpMtoolCode = tempDataRow.getString("wp_mrmlps_code");
        }
        //11.刷新过账点
        sql = "select wp_mrmlps_code from (\n" +
                "select wp_mrmlps_code,row_number() over(order by case when tp_code =:tp_code then 0 else 1 end) rw\n" +
                "from bs_wppost  where org_code =:org_code and prod_code =:prod_code\n" +
                "  and (tp_code=:tp_code or tp_code is null)\n" +
                ("y".equals(bsProdDataRow.getString("is_bomver_ctrl")) ? " and bom_ver=:bom_ver" : " and bom_ver is null") + ") x where rw = 1";
        // Same selection for the post template from bs_wppost.
        tempDataRow = masterDaoHelper.selectOne(sql, params);
        String wpPostCode = null;
        if (null != tempDataRow && tempDataRow.existsAndNotEmpty("wp_mrmlps_code")) {
            wpPostCode = tempDataRow.getString("wp_mrmlps_code");
        }
        // 新增工单工序工站 || 非消退改变为消退
        if (addTpwpList.size() > 0 || toClcTpwpDataRowList.size() > 0) {
            // 需段取新增工序 or 非消退改变为消退 并且原段取不在
            List<String> mtoolWpCodeList = new ArrayList<>();
            List<String> postWpCodeList = new ArrayList<>();
            // Procedures that became collect steps get template tool and post rows only when the
            // order has none for them yet. Added procedures always get them.
            if (toClcTpwpDataRowList.size() > 0) {
                List<String> list = toClcTpwpDataRowList.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                params.setObject("wp_code", list);
                sql = "select wp_code from bs_mo_mn_mtool where org_code =:org_code and mo_code=:mo_code and wp_code in (:wp_code) group by wp_code";
                DataTable dataTable = masterDaoHelper.select(sql, params);
                if (dataTable.isNotEmpty()) {
                    List<String> existsWpCodeList = dataTable.stream()
                            .map(bsMoMnMtool -> bsMoMnMtool.getString("wp_code")).collect(Collectors.toList());
                    list.removeAll(existsWpCodeList);
                }
                mtoolWpCodeList.addAll(list);
                list = toClcTpwpDataRowList.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
                params.setObject("wp_code", list);
                sql = "select wp_code from bs_mo_mn_post where org_code =:org_code and mo_code=:mo_code and wp_code in (:wp_code) group by wp_code";
                dataTable = masterDaoHelper.select(sql, params);
                if (dataTable.isNotEmpty()) {
                    List<String> existsWpCodeList = dataTable.stream()
                            .map(bsMoMnMtool -> bsMoMnMtool.getString("wp_code")).collect(Collectors.toList());
                    list.removeAll(existsWpCodeList);
                }
                postWpCodeList.addAll(list);
            }
            mtoolWpCodeList.addAll(addWpCodeList);
            postWpCodeList.addAll(addWpCodeList);
            // 12.自动段取信息生成(工单工序工站段取表)
            if (mtoolWpCodeList.size() > 0) {
                // Copies the chosen tool template's detail rows for those procedures into
                // bs_mo_mn_mtool, numbered after the order's current max seq.
                params.setString("wp_mrmlps_code", wpMtoolCode);
                params.setObject("wp_code", mtoolWpCodeList);
                sql = "select wp_mrmlps_code, seq, wp_code, mmd_code, is_main_mmd, main_mmd_code, dosage from bs_wpmtool_dt where wp_mrmlps_code=:wp_mrmlps_code and wp_code in (:wp_code)";
                DataTable bsWpMtoolDtDataTable = masterDaoHelper.select(sql, params);
                if (bsWpMtoolDtDataTable.isNotEmpty()) {
                    sql = "select max(seq) seq from bs_mo_mn_mtool where org_code =:org_code and mo_code =:mo_code";
                    final DataRow maxSeqDataRow = masterDaoHelper.selectOne(sql, params);
                    long seq = maxSeqDataRow.getLong("seq");
                    for (DataRowImpl bsWpMtoolDtDataRow : bsWpMtoolDtDataTable.getRows()) {
                        seq++;
                        bsWpMtoolDtDataRow.setString("org_code", params.getString("org_code"));
                        bsWpMtoolDtDataRow.setString("mo_code", params.getString("mo_code"));
                        bsWpMtoolDtDataRow.setLong("seq", seq + 1);
                    }
                    masterDaoHelper.insertTable("bs_mo_mn_mtool", bsWpMtoolDtDataTable);
                }
            }
            // 13.自动过账信息生成(工单工序工站过账表)
            if (postWpCodeList.size() > 0) {
                // Same for post details into bs_mo_mn_post.
                params.setString("wp_mrmlps_code", wpPostCode);
                params.setObject("wp_code", postWpCodeList);
                sql = "select wp_mrmlps_code, seq, wp_code, ps_code, gop_code, std_pnum from bs_wppost_dt where wp_mrmlps_code=:wp_mrmlps_code and wp_code in (:wp_code)";
                DataTable bsWpPostDtDataTable = masterDaoHelper.select(sql, params);
                if (bsWpPostDtDataTable.isNotEmpty()) {
                    sql = "select max(seq) seq from bs_mo_mn_post where org_code =:org_code and mo_code =:mo_code";
                    final DataRow maxSeqDataRow = masterDaoHelper.selectOne(sql, params);
                    long seq = maxSeqDataRow.getLong("seq");
                    for (DataRowImpl bsWpPostDtDataRow : bsWpPostDtDataTable.getRows()) {
                        seq++;
                        bsWpPostDtDataRow.setString("org_code", params.getString("org_code"));
                        bsWpPostDtDataRow.setString("mo_code", params.getString("mo_code"));
                        bsWpPostDtDataRow.setLong("seq", seq + 1);
                    }
                    masterDaoHelper.insertTable("bs_mo_mn_post", bsWpPostDtDataTable);
                }
            }
        }
        final DataRow bsMoProgDataRow;
        sql = "select org_code, mo_code, seq, pl_code, t_qty, top_t_qty, bot_t_qty, one_t_qty, two_t_qty, scrap_qty, tb_date, tb_user, ld_edate, ld_dpart, tse_date, tse_user, tf_date, tf_user, tf_code, fw_bdate, fw_edate, lw_bdate, lw_edate, std_cy, od_t_qty, od_top_t_qty, od_bot_t_qty, od_one_t_qty, od_two_t_qty, pspl_fst_rs\n" +
                " from bs_mo_prog where org_code =:org_code and mo_code =:mo_code order by seq desc";
        DataTable bsMoProgDataTable = masterDaoHelper.select(sql, bsMoDataRow);
        // The latest progress row (highest seq). It supplies tb_date and tb_user for new step
        // progress and the t_qty compared at the end.
        if (bsMoProgDataTable.isNotEmpty()) {
            bsMoProgDataRow = bsMoProgDataTable.get(0);
        } else {
            bsMoProgDataRow = null;
        }
        DataRow bsMoSchedDataRow;
        // 14.对应工单日程构成工单工序工站表
        sql = "select org_code, mo_code, pl_code, pbdate, pedate, std_cy, person_num, is_slock, slock_user, slock_date\n" +
                " from bs_mo_sched where org_code =:org_code and mo_code =:mo_code";
        bsMoSchedDataRow = masterDaoHelper.selectOne(sql, bsMoDataRow);
        sql = "select max(seq) seq from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code";
        // Each added step either revives its bs_mo_prog_wp rows, which can exist when it took back
        // an earlier id, or gets a new row numbered after the current max seq.
        DataRow maxSeqDataRow = masterDaoHelper.selectOne(sql, params);
        long seq = maxSeqDataRow.getLong("seq");
        for (DataRow addTpwp : addTpwpList) {
            // 14.2 对应工单工序工站表
            sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat, wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate, wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq, wp_scqty, wp_rwqty, wp_mjqty, wp_flqty, wp_clqty, tb_date, tb_user, tf_date, tf_user, tf_code, pspl_fst_rs\n" +
                    " from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
            DataTable dataTable = masterDaoHelper.select(sql, addTpwp);
            if (dataTable.isNotEmpty()) {
                final List<DataRow> updateList = new ArrayList<>();
                for (DataRowImpl bsMoProgWp : dataTable.getRows()) {
                    // Cancelled rows are reactivated. With cal_res_type 2 their std_cy is
                    // refreshed from the standard row for the same wu_code.
                    if ("y".equals(bsMoProgWp.getString("is_cancel"))) {
                        updateDataRow = DataRowImpl.create();
                        updateDataRow.setObject("old_org_code", bsMoProgWp.getObject("org_code"));
                        updateDataRow.setObject("old_mo_code", bsMoProgWp.getObject("mo_code"));
                        updateDataRow.setObject("old_seq", bsMoProgWp.getObject("seq"));
                        updateDataRow.setObject("old_is_cancel", bsMoProgWp.getObject("is_cancel"));
                        updateDataRow.setString("is_cancel", "n");
                        if (bsMoDataRow.getInt("cal_res_type") == 2) {
                            DataRow in = DataRowImpl.create();
                            in.setString("aorg_code", bsMoDataRow.getString("org_code"));
                            in.setString("aprod_code", bsMoDataRow.getString("prod_code"));
                            in.setInt("abom_side", bsMoDataRow.getInt("bom_side"));
                            in.setString("aphase_code", bsMoDataRow.getString("phase_code"));
                            in.setString("awp_code", addTpwp.getString("wp_code"));
                            DataTable wuStdDataTable = bsInternalService.bsGetStdCyDataSet(in);
                            if (wuStdDataTable.isNotEmpty()) {
                                List<DataRowImpl> list = wuStdDataTable.stream().filter(wuStd -> bsMoProgWp.getString("wu_code").equals(wuStd.getString("wu_code"))).collect(Collectors.toList());
                                if (list.size() > 0) {
                                    updateDataRow.setObject("old_std_cy", bsMoProgWp.getObject("std_cy"));
                                    updateDataRow.setNumeric("std_cy", list.get(0).getNumeric("std_cy"));
                                }
                            }
                        }
                        updateList.add(updateDataRow);
                    }
                }
                this.masterDaoHelper.updateTable("bs_mo_prog_wp", updateList);
            } else {
                // New progress row. With cal_res_type 1, wp_stat follows mo_stat (the start date
                // and user are copied unless mo_stat is 1), wu_code is '-' and std_cy comes from
                // the schedule row. Otherwise wp_stat is 1 and wu_code and std_cy come from
                // getWuCodeStdCy.
                seq++;
                DataRow bsMoProgWpDataRow = DataRowImpl.create();
                bsMoProgWpDataRow.setString("org_code", params.getString("org_code"));
                bsMoProgWpDataRow.setString("mo_code", params.getString("mo_code"));
                bsMoProgWpDataRow.setLong("seq", seq);
                bsMoProgWpDataRow.setString("mo_tpwp_id", addTpwp.getString("mo_tpwp_id"));
                if (bsMoDataRow.getInt("cal_res_type") == 1) {  //计划安排结果来源类型
                    // 新建工序取当前MO状态
                    bsMoProgWpDataRow.setInt("wp_stat", bsMoDataRow.getInt("mo_stat"));
                    if (bsMoDataRow.getInt("mo_stat") != 1) {
                        bsMoProgWpDataRow.setDate("tb_date", bsMoProgDataRow.getDate("tb_date"));
                        bsMoProgWpDataRow.setString("tb_user", bsMoProgDataRow.getString("tb_user"));
                    }
                } else {
                    bsMoProgWpDataRow.setInt("wp_stat", 1);
                }
                if (bsMoDataRow.getInt("cal_res_type") == 1) {  //计划安排结果来源类型
                    bsMoProgWpDataRow.setString("wu_code", "-");  //值固定为：-号
                    bsMoProgWpDataRow.setNumeric("std_cy", bsMoSchedDataRow.getNumeric("std_cy"));
                } else {
                    DataRow wuCodeAndStdCy = this.getWuCodeStdCy(bsMoDataRow, addTpwp);
                    bsMoProgWpDataRow.setString("wu_code", wuCodeAndStdCy.getString("wu_code"));
                    bsMoProgWpDataRow.setNumeric("std_cy", wuCodeAndStdCy.getNumeric("std_cy"));
                }
                // wp_ld_stat starts at 10. wp_mtld_stat and wp_pstld_stat are 0 when the chosen
                // tool or post template has a detail for this procedure, and 10 when it has none.
                bsMoProgWpDataRow.setInt("wp_ld_stat", 10);
                // 确认工序工站段取状态
                params.setString("wp_code", addTpwp.getString("wp_code"));
                params.setString("wp_mrmlps_code", wpMtoolCode);
                sql = "select 1 from bs_wpmtool_dt a where wp_mrmlps_code=:wp_mrmlps_code  and wp_code =:wp_code";
                if (this.masterDaoHelper.hasData(sql, params)) {
                    bsMoProgWpDataRow.setInt("wp_mtld_stat", 0); // 生产物段取状态
                } else {
                    bsMoProgWpDataRow.setInt("wp_mtld_stat", 10); // 生产物段取状态
                }
                // 确认工序工站过账状态
                params.setString("wp_mrmlps_code", wpPostCode);
                sql = "select 1 from bs_wppost_dt a where wp_mrmlps_code=:wp_mrmlps_code  and wp_code =:wp_code";
                if (this.masterDaoHelper.hasData(sql, params)) {
                    bsMoProgWpDataRow.setInt("wp_pstld_stat", 0);
                } else {
                    bsMoProgWpDataRow.setInt("wp_pstld_stat", 10);
                }
                bsMoProgWpDataRow.setString("is_cancel", "n");
                this.masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProgWpDataRow);
            }
        }

        List<DataRow> list = new ArrayList<>();
        list.addAll(addTpwpList);
        list.addAll(toClcTpwpDataRowList);

        sql = "select max(seq) seq from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code";
        maxSeqDataRow = masterDaoHelper.selectOne(sql, params);
        seq = maxSeqDataRow.getLong("seq");
        // Schedule rows for added and newly collect steps; NG-handling steps are never scheduled.
        for (DataRow rsTpwp : list) {// 不良跳转工序不进行安排
            if ("y".equals(rsTpwp.getString("is_ngdeal_wp"))) {
                continue;
            }
            //日程工序工站进度实绩构成表
            sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, p_qty, wp_pbdate, wp_pedate, std_cy, person_num, is_cancel from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
            final DataTable dataTable = masterDaoHelper.select(sql, rsTpwp);
            // Existing rows are reactivated if cancelled. std_cy and person_num are refreshed for
            // the same wu_code, and the end date is recomputed from p_qty and std_cy.
            if (dataTable.isNotEmpty()) {
                final List<DataRow> updateList = new ArrayList<>();
                for (DataRowImpl bsMoSchedWp : dataTable.getRows()) {
                    if ("y".equals(bsMoSchedWp.getString("is_cancel"))) {
                        updateDataRow = DataRowImpl.create();
                        updateDataRow.setObject("old_org_code", bsMoSchedWp.getObject("org_code"));
                        updateDataRow.setObject("old_mo_code", bsMoSchedWp.getObject("mo_code"));
                        updateDataRow.setObject("old_seq", bsMoSchedWp.getObject("seq"));
                        updateDataRow.setObject("old_is_cancel", bsMoSchedWp.getObject("is_cancel"));
                        updateDataRow.setString("is_cancel", "n");
                        final DataRow in = DataRowImpl.create();
                        in.setString("aorg_code", bsMoDataRow.getString("org_code"));
                        in.setString("aprod_code", bsMoDataRow.getString("prod_code"));
                        in.setInt("abom_side", bsMoDataRow.getInt("bom_side"));
                        in.setString("aphase_code", bsMoDataRow.getString("phase_code"));
                        in.setString("awp_code", rsTpwp.getString("wp_code"));
                        final DataTable wuStdDataTable = bsInternalService.bsGetStdCyDataSet(in);
                        if (wuStdDataTable.isNotEmpty()) {
                            final List<DataRowImpl> wuStdList = wuStdDataTable.stream().filter(wuStd -> bsMoSchedWp.getString("wu_code").equals(wuStd.getString("wu_code"))).collect(Collectors.toList());
                            if (wuStdList.size() > 0) {
                                updateDataRow.setObject("old_std_cy", bsMoSchedWp.getObject("std_cy"));
                                updateDataRow.setObject("old_person_num", bsMoSchedWp.getObject("person_num"));
                                updateDataRow.setNumeric("std_cy", wuStdList.get(0).getNumeric("std_cy"));
                                updateDataRow.setNumeric("person_num", wuStdList.get(0).getNumeric("cy_pnum"));
                            }
                        }
                        // Duration in minutes is p_qty / std_cy * 60, rounded up at
                        // ColumnDescDef.INT's precision and then taken as an int. Example: p_qty
                        // 120 and std_cy 40 give 3, then 180 minutes after wp_pbdate. With std_cy
                        // 0 or missing, no end date is set here.
                        BigDecimal pdtTimes = BigDecimal.ZERO;
                        if (updateDataRow.existsAndNotEmpty("std_cy") && NumberUtils.greater(updateDataRow.getNumeric("std_cy"), BigDecimal.ZERO)) {//大于0才计算时间
                            BigDecimal pQty = bsMoSchedWp.getNumeric("p_qty");
                            BigDecimal stdCy = updateDataRow.getNumeric("std_cy");
                            BigDecimal mid = NumberUtils.divide(pQty, stdCy);
                            pdtTimes = NumberUtils.multiply(mid, new BigDecimal(60)).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);//转为分钟需乘60
                            Date wpPedate = DateTimeUtils.addMinutes(bsMoSchedWp.getDate("wp_pbdate"), pdtTimes.intValue());
                            updateDataRow.setDate("wp_pedate", wpPedate);
                        }
                        updateList.add(updateDataRow);
                    }
                }
                this.masterDaoHelper.updateTable("bs_mo_sched_wp", updateList);
            } else {
                seq++;
                final DataRow add = DataRowImpl.create();
                add.setString("org_code", bsMoDataRow.getString("org_code"));
                add.setString("mo_code", bsMoDataRow.getString("mo_code"));
                add.setNumeric("p_qty", bsMoDataRow.getNumeric("p_qty"));
                add.setLong("seq", seq);
                add.setString("mo_tpwp_id", rsTpwp.getString("mo_tpwp_id"));
                // New schedule row. cal_res_type 2 takes wu_code, std_cy and person_num from
                // getWuCodeStdCy; otherwise wu_code is '-' and the values come from the first
                // standard row, or are zeros.
                if (bsMoDataRow.getInt("cal_res_type") == 2) {//安排
                    final DataRow wuCodeAndStdCy = this.getWuCodeStdCy(bsMoDataRow, rsTpwp);
                    add.setString("wu_code", wuCodeAndStdCy.getString("wu_code"));
                    add.setNumeric("std_cy", wuCodeAndStdCy.getNumeric("std_cy"));
                    add.setNumeric("person_num", wuCodeAndStdCy.getNumeric("cy_pnum"));
                } else {
                    add.setString("wu_code", "-");
                    final DataRow in = DataRowImpl.create();
                    in.setString("aorg_code", bsMoDataRow.getString("org_code"));
                    in.setString("aprod_code", bsMoDataRow.getString("prod_code"));
                    in.setInt("abom_side", bsMoDataRow.getInt("bom_side"));
                    in.setString("aphase_code", bsMoDataRow.getString("phase_code"));
                    in.setString("awp_code", rsTpwp.getString("wp_code"));
                    final DataTable stdDataTable = bsInternalService.bsGetStdCyDataSet(in);
                    if (stdDataTable.isNotEmpty()) {
                        final DataRow stdDataRow = stdDataTable.get(0);
                        add.setNumeric("std_cy", stdDataRow.getNumeric("std_cy"));
                        add.setNumeric("person_num", stdDataRow.getNumeric("cy_pnum"));
                    } else {
                        add.setNumeric("std_cy", BigDecimal.ZERO);
                        add.setNumeric("person_num", BigDecimal.ZERO);
                    }
                }
                params.setString("wp_code", rsTpwp.getString("wp_code"));
                sql = "select max(s.wp_pedate) wp_pedate from bs_mo_sched_wp s\n" +
                        " left join bs_mo_tpwp t on t.mo_tpwp_id = s.mo_tpwp_id\n" +
                        " left join bs_mo_tpstru r on r.org_code = t.org_code and r.mo_code = t.mo_code and r.pre_clct_wp_code = t.wp_code where s.org_code =:org_code and s.mo_code =:mo_code and r.wp_code =:wp_code";
                // The start date is the latest end date among schedule rows of steps that are the
                // collect predecessor (pre_clct_wp_code) of a connector into this procedure. With
                // none, the order's init_pbdate is used.
                DataRow wpPbdateDataRow = masterDaoHelper.selectOne(sql, params);
                if (wpPbdateDataRow.existsAndNotEmpty("wp_pedate")) {
                    add.setDate("wp_pbdate", wpPbdateDataRow.getDate("wp_pedate"));
                } else {
                    //  对于前工站为空的情况，直接用工单表中初始计划开始日
                    add.setDate("wp_pbdate", bsMoDataRow.getDate("init_pbdate"));
                }
                // With std_cy 0 the duration stays 0, so wp_pedate equals wp_pbdate.
                BigDecimal pdtTimes = BigDecimal.ZERO;
                if (NumberUtils.greater(add.getNumeric("std_cy"), BigDecimal.ZERO)) {
                    BigDecimal pQty = bsMoDataRow.getNumeric("p_qty");
                    BigDecimal stdCy = add.getNumeric("std_cy");
                    BigDecimal mid = NumberUtils.divide(pQty, stdCy);
                    pdtTimes = NumberUtils.multiply(mid, new BigDecimal(60)).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);//转为分钟需乘60
                }
                Date wpPedate = DateTimeUtils.addMinutes(add.getDate("wp_pbdate"), pdtTimes.intValue());
                add.setDate("wp_pedate", wpPedate);  //预计完成日期
                add.setString("is_cancel", "n");
                this.masterDaoHelper.insertTable("bs_mo_sched_wp", add);
            }
        }
        List<DataRow> imsLogList = new ArrayList<>();

        // 15.修改工单日程信息
        if (bsMoDataRow.getInt("cal_res_type") == 2) {  //计划安排结果来源类型
            BigDecimal stdCy = BigDecimal.ZERO;
            // 15.1 重新计算工单标准CT值
            DataRow in = DataRowImpl.create();
            in.setString("aorg_code", bsMoDataRow.getString("org_code"));
            in.setString("aprod_code", bsMoDataRow.getString("prod_code"));
            in.setInt("abom_side", bsMoDataRow.getInt("bom_side"));
            in.setString("aphase_code", bsMoDataRow.getString("phase_code"));
            in.setString("apl_code", bsMoDataRow.getString("pl_code"));
            // With cal_res_type 2, the order's std_cy is recomputed for its production line,
            // written to bs_mo_sched and logged.
            DataTable dataTable = bsInternalService.bsGetStdCyDataSet(in);
            if (dataTable.isNotEmpty()) {
                stdCy = dataTable.get(0).getNumeric("std_cy");
            }
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("old_org_code", params.getObject("org_code"));
            updateRow.setObject("old_mo_code", params.getObject("mo_code"));
            updateRow.setObject("old_std_cy", bsMoSchedDataRow.getObject("std_cy"));
            updateRow.setNumeric("std_cy", stdCy);
            this.masterDaoHelper.updateTable("bs_mo_sched", updateRow);
            DataRow imsLogDataRow = DataRowImpl.create();
            imsLogDataRow.setString("log_type", "m");
            imsLogDataRow.setObject("log_data", updateRow);
            imsLogDataRow.setString("doc_code", bsMoDataRow.getString("mo_code"));
            imsLogList.add(imsLogDataRow);
        }


        // Steps removed for good have their progress and schedule rows cancelled (is_cancel 'y'),
        // logged with the procedure code of the stored step row.
        List<String> delMoTpwpIdList = new ArrayList<>();
        List<String> delList1 = deleteBsMoTpwpList.stream().map(delMoTpwpDataRow -> delMoTpwpDataRow.getString("mo_tpwp_id")).collect(Collectors.toList());
        delMoTpwpIdList.addAll(delList1);
        // 22.1 BS_MO_PROG_WP-工序工站表
        if (delMoTpwpIdList.size() > 0) {
            params.setObject("mo_tpwp_id", delMoTpwpIdList);
            sql = "select org_code, mo_code, seq, mo_tpwp_id, is_cancel  from bs_mo_prog_wp where mo_tpwp_id in (:mo_tpwp_id)";
            DataTable dataTable = masterDaoHelper.select(sql, params);
            if (dataTable.isNotEmpty()) {
                final List<DataRow> updateList = new ArrayList<>(dataTable.size());
                dataTable.forEach(bsMoProgWp -> {
                    final DataRow updateRow = DataRowImpl.create();
                    updateRow.setObject("old_org_code", bsMoProgWp.getObject("org_code"));
                    updateRow.setObject("old_mo_code", bsMoProgWp.getObject("mo_code"));
                    updateRow.setObject("old_seq", bsMoProgWp.getObject("seq"));
                    updateRow.setObject("old_is_cancel", bsMoProgWp.getObject("is_cancel"));
                    updateRow.setString("is_cancel", "y");
                    updateList.add(updateRow);
                    final List<DataRow> bsMoTpwpList = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(bsMoProgWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                    DataRow imsLogDataRow = DataRowImpl.create();
                    imsLogDataRow.setString("log_type", "d");
                    imsLogDataRow.setObject("log_data", updateRow);
                    imsLogDataRow.setString("doc_code", bsMoTpwpList.get(0).getString("wp_code"));
                    imsLogList.add(imsLogDataRow);
                });
                this.masterDaoHelper.updateTable("bs_mo_prog_wp", updateList);
            }
        }
        // 22.2 BS_MO_SCHED_WP-工序工站日程表
        if (delList1.size() > 0) {
            params.setObject("mo_tpwp_id", delList1);
            sql = "select org_code, mo_code, seq, mo_tpwp_id, is_cancel  from bs_mo_sched_wp where mo_tpwp_id in (:mo_tpwp_id)";
            DataTable dataTable = masterDaoHelper.select(sql, params);
            if (dataTable.isNotEmpty()) {
                final List<DataRow> updateList = new ArrayList<>(dataTable.size());
                dataTable.forEach(bsMoSchedWp -> {
                    final DataRow updateRow = DataRowImpl.create();
                    updateRow.setObject("old_org_code", bsMoSchedWp.getObject("org_code"));
                    updateRow.setObject("old_mo_code", bsMoSchedWp.getObject("mo_code"));
                    updateRow.setObject("old_seq", bsMoSchedWp.getObject("seq"));
                    updateRow.setObject("old_is_cancel", bsMoSchedWp.getObject("is_cancel"));
                    updateRow.setString("is_cancel", "y");
                    updateList.add(updateRow);
                    final List<DataRow> bsMoTpwpList = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(bsMoSchedWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                    DataRow imsLogDataRow = DataRowImpl.create();
                    imsLogDataRow.setString("log_type", "d");
                    imsLogDataRow.setObject("log_data", updateRow);
                    imsLogDataRow.setString("doc_code", bsMoTpwpList.get(0).getString("wp_code"));
                    imsLogList.add(imsLogDataRow);
                });
                this.masterDaoHelper.updateTable("bs_mo_sched_wp", updateList);
            }
        }
        // 22.消退改变为非消退
        List<String> delList2 = toNotClcTpwpDataRowList.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
        //-->删除[消退改变工序]工序工站日程表
        delMoTpwpIdList.addAll(delList2);
        // Procedures that stopped being collect steps lose their schedule rows outright through
        // deleteTable. Their ids join delMoTpwpIdList for the label repair below.
        if (delList2.size() > 0) {
            params.setObject("mo_tpwp_id", delList2);
            sql = "select org_code, mo_code, seq, mo_tpwp_id  from bs_mo_sched_wp where mo_tpwp_id in (:mo_tpwp_id)";
            DataTable dataTable = masterDaoHelper.select(sql, params);
            if (dataTable.isNotEmpty()) {
                dataTable.forEach(bsMoSchedWp -> {
                    final DataRow deleteRow = DataRowImpl.create();
                    deleteRow.setObject("old_org_code", bsMoSchedWp.getObject("org_code"));
                    deleteRow.setObject("old_mo_code", bsMoSchedWp.getObject("mo_code"));
                    deleteRow.setObject("old_seq", bsMoSchedWp.getObject("seq"));
                    this.masterDaoHelper.deleteTable("bs_mo_sched_wp", deleteRow);
                    final List<DataRow> bsMoTpwpList = bsMoTpwpDataTable.stream().filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id").equals(bsMoSchedWp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                    DataRow imsLogDataRow = DataRowImpl.create();
                    imsLogDataRow.setString("log_type", "d");
                    imsLogDataRow.setObject("log_data", deleteRow);
                    imsLogDataRow.setString("doc_code", bsMoTpwpList.get(0).getString("wp_code"));
                    imsLogList.add(imsLogDataRow);
                });
            }
        }
        if (delMoTpwpIdList.size() > 0) {
            // 23.对所有需要删除的工序 逻辑删除处理（批、条码）
            params.setObject("mo_tpwp_id", delMoTpwpIdList);
            // Labels whose next_mo_tpwp_id is a removed or no-longer-collect step id that is
            // missing from the rewritten bs_mo_tpwp (t.mo_tpwp_id is null).
            sql = "select l.org_code, l.mo_code, l.lb_code, l.mo_tpwp_id, l.wp_rs, l.wu_code, l.dev_code, l.ng_judge_type, l.lbwp_id, l.bat_lbwp_id, l.next_mo_tpwp_id from mes_mo_lb l\n" +
                    " left join bs_mo_tpwp t on l.next_mo_tpwp_id = t.mo_tpwp_id" +
                    "  where t.mo_tpwp_id is null and l.org_code =:org_code and l.mo_code =:mo_code and l.next_mo_tpwp_id in (:mo_tpwp_id) and l.created_date between :before_date and :after_date";
            final DataTable dsDelOrToNotClcNextWpLb = masterDaoHelper.select(sql, params);
            if (dsDelOrToNotClcNextWpLb.isNotEmpty()) {
                List<String> lbCodeList = dsDelOrToNotClcNextWpLb.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
                // Finds each label's latest lbwp record (highest lbwp_id) on a step that still
                // exists and is not NG-handling. Label codes are queried in groups from
                // BsUtils.splitList with size 500.
                String sqlStr = "select * from (select l.org_code, l.mo_code, l.lb_code, l.mo_tpwp_id, l.wp_rs, l.dev_code, l.wu_code, l.lbwp_pbdate, l.lbwp_pedate, l.ng_judge_type, l.lbwp_id, l.bat_lbwp_id, row_number() over(partition by l.lb_code order by l.lbwp_id desc ) rw \n" +
                        "from mes_mo_lbwp l left join bs_mo_tpwp t on l.org_code = t.org_code and l.mo_code = t.mo_code and l.mo_tpwp_id = t.mo_tpwp_id \n" +
                        "where l.org_code =:org_code and l.mo_code =:mo_code and l.lb_code in (:lb_code) and t.mo_tpwp_id is not null and t.is_ngdeal_wp = 'n' and l.created_date between :before_date and :after_date ) a where rw = 1\n";
                DataTable mesMoLbwpdataTable = new DataTable();
                List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
                for (List<String> grp : grpList) {
                    DataRow tempParams = DataRowImpl.create();
                    tempParams.setString("org_code", params.getString("org_code"));
                    tempParams.setString("mo_code", params.getString("mo_code"));
                    tempParams.setObject("lb_code", grp);
                    tempParams.setDate("before_date", bsMoDataRow.getDate("created_date"));
                    tempParams.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                    DataTable temp = masterDaoHelper.select(sqlStr, tempParams);
                    mesMoLbwpdataTable.addRows(temp.getRows());
                }
                final List<DataRow> updateList = new ArrayList<>(dsDelOrToNotClcNextWpLb.size());
                dsDelOrToNotClcNextWpLb.forEach(lb -> {
                    final List<DataRowImpl> rsMoLbwpList = mesMoLbwpdataTable.stream().filter(mesMoLbwp -> mesMoLbwp.getString("lb_code").equals(lb.getString("lb_code"))).collect(Collectors.toList());
                    final DataRow updateRow = DataRowImpl.create();
                    updateRow.setObject("old_org_code", lb.getObject("org_code"));
                    updateRow.setObject("old_mo_code", lb.getObject("mo_code"));
                    updateRow.setObject("old_lb_code", lb.getObject("lb_code"));
                    updateRow.setObject("old_mo_tpwp_id", lb.getObject("mo_tpwp_id"));
                    updateRow.setObject("old_wp_rs", lb.getObject("wp_rs"));
                    updateRow.setObject("old_dev_code", lb.getObject("dev_code"));
                    updateRow.setObject("old_wu_code", lb.getObject("wu_code"));
                    updateRow.setObject("old_ng_judge_type", lb.getObject("ng_judge_type"));
                    updateRow.setObject("old_lbwp_id", lb.getObject("lbwp_id"));
                    updateRow.setObject("old_bat_lbwp_id", lb.getObject("bat_lbwp_id"));
                    updateRow.setObject("old_next_mo_tpwp_id", lb.getObject("next_mo_tpwp_id"));
                    // With no such record, the label is reset to wp_rs 99 with step, device, unit,
                    // dates and ids cleared. Otherwise it is moved back to that record's step and
                    // state. next_mo_tpwp_id is cleared in both cases, and every change is logged.
                    if (rsMoLbwpList.size() == 0) {
                        updateRow.setString("mo_tpwp_id", null);
                        updateRow.setString("dev_code", null);
                        updateRow.setString("wu_code", null);
                        updateRow.setInt("wp_rs", 99);
                        updateRow.setDate("lbwp_pbdate", null);
                        updateRow.setDate("lbwp_pedate", null);
                        updateRow.setInt("ng_judge_type", 0);
                        updateRow.setString("lbwp_id", null);
                        updateRow.setString("bat_lbwp_id", null);
                        updateRow.setString("next_mo_tpwp_id", null);
                    } else {
                        DataRow rsMoLbwp = rsMoLbwpList.get(0);
                        updateRow.setObject("wp_rs", rsMoLbwp.getInt("wp_rs"));
                        updateRow.setString("mo_tpwp_id", rsMoLbwp.getString("mo_tpwp_id"));
                        updateRow.setString("dev_code", rsMoLbwp.getString("dev_code"));
                        updateRow.setString("wu_code", rsMoLbwp.getString("wu_code"));
                        updateRow.setDate("lbwp_pbdate", rsMoLbwp.getDate("lbwp_pbdate"));
                        updateRow.setDate("lbwp_pedate", rsMoLbwp.getDate("lbwp_pedate"));
                        updateRow.setInt("ng_judge_type", rsMoLbwp.getInt("ng_judge_type"));
                        updateRow.setString("lbwp_id", rsMoLbwp.getString("lbwp_id"));
                        updateRow.setString("bat_lbwp_id", rsMoLbwp.getString("bat_lbwp_id"));
                        updateRow.setString("next_mo_tpwp_id", null);
                    }
                    updateList.add(updateRow);

                    DataRow imsLogDataRow = DataRowImpl.create();
                    imsLogDataRow.setString("log_type", "m");
                    imsLogDataRow.setObject("log_data", updateRow);
                    imsLogDataRow.setString("doc_code", lb.getString("lb_code"));
                    imsLogList.add(imsLogDataRow);
                });
                this.masterDaoHelper.updateTable("mes_mo_lb", updateList);
            }
        }

        // Second repair: labels whose own mo_tpwp_id no longer exists in bs_mo_tpwp are rolled
        // back the same way.
        sql = "select l.org_code, l.mo_code, l.lb_code, l.mo_tpwp_id, l.wp_rs, l.wu_code, l.dev_code, l.ng_judge_type, l.lbwp_id, l.bat_lbwp_id, l.next_mo_tpwp_id from mes_mo_lb l\n" +
                " left join bs_mo_tpwp t on l.mo_tpwp_id = t.mo_tpwp_id" +
                "  where t.mo_tpwp_id is null " +
                " and l.org_code =:org_code and l.mo_code =:mo_code and l.mo_tpwp_id is not null and l.created_date between :before_date and :after_date";
        final DataTable dsDelWpLb = masterDaoHelper.select(sql, params);
        if (dsDelWpLb.isNotEmpty()) {
            List<String> lbCodeList = dsDelWpLb.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
            String sqlStr = "select * from (select l.org_code, l.mo_code, l.lb_code, l.mo_tpwp_id, l.wp_rs, l.dev_code, l.wu_code, l.lbwp_pbdate, l.lbwp_pedate, l.ng_judge_type, l.lbwp_id, l.bat_lbwp_id, row_number() over(partition by l.lb_code order by l.lbwp_id desc ) rw \n" +
                    "from mes_mo_lbwp l left join bs_mo_tpwp t on l.org_code = t.org_code and l.mo_code = t.mo_code and l.mo_tpwp_id = t.mo_tpwp_id \n" +
                    "where l.org_code =:org_code and l.mo_code =:mo_code and l.lb_code in (:lb_code) and t.mo_tpwp_id is not null and t.is_ngdeal_wp = 'n' and l.created_date between :before_date and :after_date) a where rw = 1\n";
            DataTable dataTable = new DataTable();
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            for (List<String> grp : grpList) {
                DataRow tempParams = DataRowImpl.create();
                tempParams.setString("org_code", params.getString("org_code"));
                tempParams.setString("mo_code", params.getString("mo_code"));
                tempParams.setObject("lb_code", grp);
                tempParams.setDate("before_date", bsMoDataRow.getDate("created_date"));
                tempParams.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                DataTable temp = masterDaoHelper.select(sqlStr, tempParams);
                dataTable.addRows(temp.getRows());
            }

            final List<DataRow> updateList = new ArrayList<>(dsDelWpLb.size());
            dsDelWpLb.forEach(rsDelWpLb -> {
                final List<DataRowImpl> rsMoLbwpList = dataTable.stream().filter(mesMoLbwp -> mesMoLbwp.getString("lb_code").equals(rsDelWpLb.getString("lb_code"))).collect(Collectors.toList());
                final DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("old_org_code", rsDelWpLb.getObject("org_code"));
                updateRow.setObject("old_mo_code", rsDelWpLb.getObject("mo_code"));
                updateRow.setObject("old_lb_code", rsDelWpLb.getObject("lb_code"));
                updateRow.setObject("old_mo_tpwp_id", rsDelWpLb.getObject("mo_tpwp_id"));
                updateRow.setObject("old_wp_rs", rsDelWpLb.getObject("wp_rs"));
                updateRow.setObject("old_dev_code", rsDelWpLb.getObject("dev_code"));
                updateRow.setObject("old_wu_code", rsDelWpLb.getObject("wu_code"));
                updateRow.setObject("old_ng_judge_type", rsDelWpLb.getObject("ng_judge_type"));
                updateRow.setObject("old_lbwp_id", rsDelWpLb.getObject("lbwp_id"));
                updateRow.setObject("old_bat_lbwp_id", rsDelWpLb.getObject("bat_lbwp_id"));
                if (rsMoLbwpList.size() == 0) {
                    updateRow.setString("mo_tpwp_id", null);
                    updateRow.setString("dev_code", null);
                    updateRow.setString("wu_code", null);
                    updateRow.setInt("wp_rs", 99);
                    updateRow.setDate("lbwp_pbdate", null);
                    updateRow.setDate("lbwp_pedate", null);
                    updateRow.setInt("ng_judge_type", 0);
                    updateRow.setString("lbwp_id", null);
                    updateRow.setString("bat_lbwp_id", null);
                } else {
                    DataRow rsMoLbwp = rsMoLbwpList.get(0);
                    updateRow.setObject("wp_rs", rsMoLbwp.getInt("wp_rs"));
                    updateRow.setString("mo_tpwp_id", rsMoLbwp.getString("mo_tpwp_id"));
                    updateRow.setString("dev_code", rsMoLbwp.getString("dev_code"));
                    updateRow.setString("wu_code", rsMoLbwp.getString("wu_code"));
                    updateRow.setDate("lbwp_pbdate", rsMoLbwp.getDate("lbwp_pbdate"));
                    updateRow.setDate("lbwp_pedate", rsMoLbwp.getDate("lbwp_pedate"));
                    updateRow.setInt("ng_judge_type", rsMoLbwp.getInt("ng_judge_type"));
                    updateRow.setString("lbwp_id", rsMoLbwp.getString("lbwp_id"));
                    updateRow.setString("bat_lbwp_id", rsMoLbwp.getString("bat_lbwp_id"));
                }
                updateList.add(updateRow);

                DataRow imsLogDataRow = DataRowImpl.create();
                imsLogDataRow.setString("log_type", "m");
                imsLogDataRow.setObject("log_data", updateRow);
                imsLogDataRow.setString("doc_code", rsDelWpLb.getString("lb_code"));
                imsLogList.add(imsLogDataRow);
            });
            this.masterDaoHelper.updateTable("mes_mo_lb", updateList);
        }

        // 最后消退工序处理
        List<String> endMoTpwpIdList = new ArrayList<>();
        // The old and new last collect steps chosen by check().
        final DataRow nowLastClctWp = params.getObject("now_last_clctwp", DataRow.class);
        List<DataRow> nowLastClctWps = (List<DataRow>) params.getObject("now_last_wps", List.class);
        final DataRow oldLastClctWp = params.getObject("old_last_clctwp", DataRow.class);

        List<String> oldWpCodeList = bsMoTpwpDataTable.stream().map(bsMoTpwp -> bsMoTpwp.getString("wp_code")).collect(Collectors.toList());
        DataTable dataTable;
        // 当前最后消退工序和变更前最后消退工序不一致即可统计
        if (!nowLastClctWp.getString("wp_code").equals(oldLastClctWp.getString("wp_code"))) {
            // This block runs only when the last collect procedure changed. It rebuilds which
            // labels count as finished and the finished total tQty.
            dataTable = new DataTable();
            BigDecimal tQty = BigDecimal.ZERO;
            // If the new last step has is_rnd_wp_type 2, the last steps are sorted by seq
            // descending and finished labels come from getPassLb. When the procedure is new to the
            // route, sampling groups are first built from the labels of the preceding steps.
            if (nowLastClctWp.getInt("is_rnd_wp_type") == 2) {// 末消轮次工序抽检方式为批 按分组里随机品目条码批统计
                nowLastClctWps = nowLastClctWps.stream().sorted(Comparator.comparing(bsMoTpwp -> bsMoTpwp.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());

                if (oldWpCodeList.contains(nowLastClctWp.getString("wp_code"))) {
                    final List<DataRowImpl> passLbList = this.getPassLb(params, nowLastClctWps);
                    dataTable.addRows(passLbList);
                } else {
                    // 新工序有抽检工序时登录抽检分组
                    for (DataRow bsMoTpwp : nowLastClctWps) {
                        if (bsMoTpwp.getInt("is_rnd_wp_type") == 2 && !oldWpCodeList.contains(nowLastClctWp.getString("wp_code"))) {
                            // 取得前序最近的消退工序
                            List<DataRowImpl> prevWpList = mesLbScanCheckService.getPrevClctWps(0, bsMoTpwp.getString("mo_code"), bsMoTpwp.getString("wp_code"), "y", newBsMoTpstrus);
                            // If the nearest non-NG preceding collect step is itself newly added,
                            // this step gets no groups.
                            prevWpList = prevWpList.stream().filter(prevClctWp -> "n".equals(prevClctWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
                            if (prevWpList.size() > 0) {
                                DataRow prevWp = prevWpList.get(0);
                                if (addWpCodeList.contains(prevWp.getString("wp_code"))) {
                                    continue;// 新增工序 也为新增前工序不处理
                                }
                            }
                            if (bsMoTpwp.getInt("rnd_wp_type") == 1 || bsMoTpwp.getInt("rnd_wp_type") == 2) {
                                DataRow prevDataRow = DataRowImpl.create();
                                prevDataRow.setString("org_code", params.getString("org_code"));
                                prevDataRow.setString("mo_code", params.getString("mo_code"));
                                List<DataRow> prevWps = new ArrayList<>();
                                // Gathers preceding steps through getPrevClctWpsNoAdd, adds the
                                // other members of the first grouped one's parallel group, then
                                // reads all their labels in the range.
                                this.getPrevClctWpsNoAdd(bsMoTpwp, newBsMoTpstrus, addWpCodeList, prevWps);
                                List<DataRow> parWpGrpList = prevWps.stream().filter(prevWp -> prevWp.existsAndNotEmpty("par_wp_grp")).collect(Collectors.toList());
                                if (parWpGrpList.size() > 0) {
                                    // 该条码所在工序是平行工序
                                    String parWpGrp = parWpGrpList.get(0).getString("par_wp_grp");
                                    String wpCode = parWpGrpList.get(0).getString("wp_code");
                                    parWpGrpList = newBsMoTpwps.stream().filter(newBsMoTpwp -> newBsMoTpwp.getString("par_wp_grp").equals(parWpGrp) && !newBsMoTpwp.getString("wp_code").equals(wpCode)).collect(Collectors.toList());
                                    prevWps.addAll(parWpGrpList);
                                }
                                prevDataRow.setObject("mo_tpwp_id", prevWps.stream().map(prevWp -> prevWp.getString("mo_tpwp_id")).collect(Collectors.toList()));
                                prevDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));
                                prevDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                                // 取得前工序的条码
                                sql = "select lb_code, lb_qty from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in (:mo_tpwp_id) and created_date between :before_date and :after_date";
                                List<DataRowImpl> rndLbList = masterDaoHelper.select(sql, prevDataRow).getRows();
                                List<DataRowImpl> mesMoRndlbDtoList = new ArrayList<>();
                                BigDecimal rndGrpQtys = BigDecimal.ZERO;
                                for (DataRow mesMoLb : rndLbList) {
                                    DataRow rndDataRow = DataRowImpl.create();
                                    rndDataRow.setString("org_code", params.getString("org_code"));
                                    rndDataRow.setString("mo_code", params.getString("mo_code"));
                                    rndDataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                                    rndDataRow.setString("rnd_grp", "%" + bsMoTpwp.getString("wp_code") + "%");
                                    rndDataRow.setDate("before_date", bsMoDataRow.getDate("created_date"));//条码创建日期
                                    rndDataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
                                    // 该条码是否已有抽检分组
                                    sql = "select rndlb_id, org_code, mo_code, lb_code, lb_qty, mo_tpwp_id, is_rnd_cmp, rnd_grp, is_skip_rnd, is_rndgrp_cmp\n" +
                                            " from mes_mo_rndlb\n" +
                                            " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and created_date between :before_date and :after_date and rnd_grp like :rnd_grp";
                                    dataTable = masterDaoHelper.select(sql, rndDataRow);
                                    // A label already in a group whose rnd_grp contains this
                                    // procedure code is reset to not sampled, not skipped and
                                    // group not complete. Every row of that group for this step
                                    // also gets is_rndgrp_cmp 'n'.
                                    if (dataTable.isNotEmpty()) {
                                        // 已有分组 修改抽检标识为未抽检
                                        List<DataRowImpl> rndlbList = dataTable.getRows();
                                        DataRow mesMoRndlbDto = rndlbList.get(0);
                                        DataRow updateDto = DataRowImpl.create();
                                        updateDto.setObject("old_rndlb_id", mesMoRndlbDto.getObject("rndlb_id"));
                                        updateDto.setObject("old_is_rnd_cmp", mesMoRndlbDto.getObject("is_rnd_cmp"));
                                        updateDto.setObject("old_is_skip_rnd", mesMoRndlbDto.getObject("is_skip_rnd"));
                                        updateDto.setObject("old_is_rndgrp_cmp", mesMoRndlbDto.getObject("is_rndgrp_cmp"));
                                        updateDto.setString("is_rnd_cmp", "n");
                                        updateDto.setString("is_skip_rnd", "n");
                                        updateDto.setString("is_rndgrp_cmp", "n");
                                        this.masterDaoHelper.updateTable("mes_mo_rndlb", updateDto);
                                        //  原分组标识为未定
                                        // Every row of the group is reset, so a plain update is used:
                                        // updateTable requires exactly one affected row.
                                        DataRow updateAllByGrp = DataRowImpl.create();
                                        updateAllByGrp.setObject("org_code", bsMoTpwp.getObject("org_code"));
                                        updateAllByGrp.setObject("mo_code", bsMoTpwp.getObject("mo_code"));
                                        updateAllByGrp.setObject("mo_tpwp_id", bsMoTpwp.getObject("mo_tpwp_id"));
                                        updateAllByGrp.setObject("rnd_grp", mesMoRndlbDto.getObject("rnd_grp"));
                                        this.masterDaoHelper.update("update mes_mo_rndlb set is_rndgrp_cmp = 'n' where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and rnd_grp =:rnd_grp", updateAllByGrp);
                                    } else {
                                        // Naming a new group: label, procedure and current time,
                                        // or the name of the first label still pending in this
                                        // run. rnd_wp_type 2 uses one group per order and
                                        // procedure. Otherwise the smallest stored group of this
                                        // step whose total is below rnd_wp_de is joined when one
                                        // exists.
                                        String rndGrp = mesMoLb.getString("lb_code") + "%" + bsMoTpwp.getString("wp_code") + "%" + System.currentTimeMillis();

                                        if (mesMoRndlbDtoList.size() > 0) {
                                            rndGrp = mesMoRndlbDtoList.get(0).getString("rnd_grp");
                                        }
                                        BigDecimal lastRndGrpQty = BigDecimal.ZERO;
                                        String lastIsRndGrpCmp = "n";
                                        if (bsMoTpwp.getInt("rnd_wp_type") == 2) {
                                            // 1工单一组
                                            rndGrp = bsMoTpwp.getString("mo_code") + "%" + bsMoTpwp.getString("wp_code");
                                        } else {
                                            params.setString("mo_tpwp_id", bsMoTpwp.getString("mo_tpwp_id"));
                                            // 查询该工站数量最小的分组
                                            sql = "select m.rnd_grp, sum(m.lb_qty) rnd_grp_count, max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                                                    " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.created_date between :before_date and :after_date group by m.rnd_grp order by rnd_grp_count asc";
                                            dataTable = masterDaoHelper.select(sql, params);
                                            BigDecimal rndWpDe = bsMoTpwp.getNumeric("rnd_wp_de");// 抽检分母
                                            if (dataTable.isNotEmpty() && NumberUtils.less(dataTable.get(0).getNumeric("rnd_grp_count"), rndWpDe)) {// 分组数量未超过分母
                                                rndGrp = dataTable.get(0).getString("rnd_grp");
                                                lastRndGrpQty = dataTable.get(0).getNumeric("rnd_grp_count");
                                                lastIsRndGrpCmp = dataTable.get(0).getString("is_rndgrp_cmp");
                                            }
                                        }
                                        // 本次条码新建抽检分组
                                        DataRowImpl mesMoRndlb = new DataRowImpl();
                                        mesMoRndlb.setString("rndlb_id", uuidHelper.next());
                                        mesMoRndlb.setString("org_code", bsMoTpwp.getString("org_code"));
                                        mesMoRndlb.setString("mo_code", bsMoTpwp.getString("mo_code"));
                                        mesMoRndlb.setString("mo_tpwp_id", bsMoTpwp.getString("mo_tpwp_id"));
                                        mesMoRndlb.setString("rnd_grp", rndGrp);
                                        mesMoRndlb.setString("lb_code", mesMoLb.getString("lb_code"));
                                        mesMoRndlb.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));
                                        mesMoRndlb.setString("is_rnd_cmp", "n");
                                        mesMoRndlb.setString("is_skip_rnd", "n");
                                        mesMoRndlb.setString("is_rndgrp_cmp", lastIsRndGrpCmp);
                                        rndGrpQtys = NumberUtils.add(rndGrpQtys, mesMoLb.getNumeric("lb_qty"));
                                        mesMoRndlbDtoList.add(mesMoRndlb);
                                        // 抽检类型为批且该分组数量>=分母 保存信息并分组归零
                                        if (bsMoTpwp.getInt("rnd_wp_type") == 1 && NumberUtils.greaterEqual(NumberUtils.add(rndGrpQtys, lastRndGrpQty), bsMoTpwp.getNumeric("rnd_wp_de"))) {
                                            // With rnd_wp_type 1, pending labels are written once
                                            // their total plus the joined group's stored total
                                            // reaches rnd_wp_de. Example: rnd_wp_de 100, labels of
                                            // 40 each and no stored groups. L1 and L2 wait under
                                            // L1's group name (80); L3 brings the total to 120,
                                            // all three are inserted and the count restarts. L4
                                            // then opens a new group, since the stored 120 is not
                                            // below 100.
                                            rndGrpQtys = BigDecimal.ZERO;// 重新计数
                                            this.masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                                            mesMoRndlbDtoList = Lists.newArrayList();
                                        }
                                    }
                                }
                                // 保存剩余抽检分组信息条码
                                if (mesMoRndlbDtoList.size() > 0) {
                                    // Labels still pending after the loop are inserted as a
                                    // smaller final group.
                                    this.masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                                    mesMoRndlbDtoList.clear();
                                }
                            }
                        }
                    }

                    final List<DataRowImpl> passLbList = this.getPassLb(params, nowLastClctWps);
                    dataTable.addRows(passLbList);
                }
            } else if (nowLastClctWp.existsAndNotEmpty("par_wp_grp")) {// 有平行工序
                // Parallel last steps: finished labels are the completed ones (is_wp_cmp 'y',
                // is_tf_lb 'n', wp_rs 1) on every member of the group.
                String parWpGrp = nowLastClctWp.getString("par_wp_grp");
                endMoTpwpIdList = nowLastClctWps.stream().filter(bsMoTpwp -> parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))).map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                params.setObject("mo_tpwp_id", endMoTpwpIdList);
                //** 取得平行多工站出口合计(批)数
                sql = "select org_code, mo_code, lb_code, lb_qty, is_wp_cmp from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in (:mo_tpwp_id) and is_tf_lb = 'n' and is_wp_cmp = 'y' and wp_rs = 1" +
                        " and created_date between :before_date and :after_date";
                dataTable.addRows(masterDaoHelper.select(sql, params).getRows());
            } else {
                //** 取得最后消退工序(无平行时)出口(批)数
                endMoTpwpIdList.add(nowLastClctWp.getString("mo_tpwp_id"));
                // Single last step: all of its labels with is_tf_lb 'n' and wp_rs 1 count,
                // whatever their is_wp_cmp.
                params.setObject("mo_tpwp_id", endMoTpwpIdList);
                String sql2 = "select org_code, mo_code, lb_code, lb_qty, is_wp_cmp from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in (:mo_tpwp_id) and is_tf_lb = 'n' and wp_rs = 1" +
                        " and created_date between :before_date and :after_date";
                dataTable.addRows(masterDaoHelper.select(sql2, params).getRows());
            }
            if (dataTable.isNotEmpty()) {
                // Counted labels that still have is_wp_cmp 'n' are set to 'y' and logged.
                final List<DataRowImpl> mesMoLbList = dataTable.stream().filter(mesMoLb -> "n".equals(mesMoLb.getString("is_wp_cmp"))).collect(Collectors.toList());
                if (mesMoLbList.size() > 0) {
                    final List<DataRow> updateList = new ArrayList<>(mesMoLbList.size());
                    for (DataRow mesMoLb : mesMoLbList) {
                        //a.修改条码消退完成附属信息
                        final DataRow updateRow = DataRowImpl.create();
                        updateRow.setObject("old_org_code", mesMoLb.getObject("org_code"));
                        updateRow.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                        updateRow.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                        updateRow.setObject("old_is_wp_cmp", mesMoLb.getObject("is_wp_cmp"));
                        updateRow.setString("is_wp_cmp", "y");
                        updateList.add(updateRow);

                        DataRow imsLogDataRow = DataRowImpl.create();
                        imsLogDataRow.setString("log_type", "m");
                        imsLogDataRow.setObject("log_data", updateRow);
                        imsLogDataRow.setString("doc_code", mesMoLb.getString("lb_code"));
                        imsLogList.add(imsLogDataRow);
                    }
                    this.masterDaoHelper.updateTable("mes_mo_lb", updateList);
                }

                // tQty starts as the sum of lb_qty over the counted labels.
                for (DataRow mesMoLb : dataTable.getRows()) {
                    tQty = NumberUtils.add(tQty, mesMoLb.getNumeric("lb_qty"));
                }
            }

            // Completed labels on other steps. With add_confirm 'y', those not yet stocked in (no
            // mes_mo_sin_lb row) go back to is_wp_cmp 'n', and only the stocked ones' quantity is
            // added. With add_confirm 'n' or delete_confirm 'y', all of their quantity is added.
            sql = "select l.org_code, l.mo_code, l.lb_code, l.lb_qty from mes_mo_lb l" +
                    " where l.org_code =:org_code and l.mo_code =:mo_code and l.mo_tpwp_id not in (:mo_tpwp_id) and l.is_wp_cmp = 'y' and l.is_tf_lb = 'n' and l.wp_rs = 1" +
                    " and l.created_date between :before_date and :after_date";
            dataTable = masterDaoHelper.select(sql, params);
            // 反消退及消退修正，条码信息及状态恢复
            if (dataTable.isNotEmpty() && dataRow.existsAndNotEmpty("add_confirm") && "y".equals(dataRow.getString("add_confirm"))) {
                sql = "select l.org_code, l.mo_code, l.lb_code, l.lb_qty, l.is_wp_cmp from mes_mo_lb l" +
                        " left join mes_mo_sin_lb sl on l.org_code = sl.org_code and l.mo_code = sl.mo_code and l.lb_code = sl.lb_code" +
                        " where l.org_code =:org_code and l.mo_code =:mo_code and l.mo_tpwp_id not in (:mo_tpwp_id) and l.is_wp_cmp = 'y' and l.is_tf_lb = 'n' and l.wp_rs = 1 and sl.sin_code is null" +
                        " and l.created_date between :before_date and :after_date";
                dataTable = masterDaoHelper.select(sql, params);
                if (dataTable.isNotEmpty()) {
                    final List<DataRow> updateList = new ArrayList<>(dataTable.size());
                    for (DataRow mesMoLb : dataTable.getRows()) {
                        //a.修改条码消退完成附属信息
                        final DataRow updateRow = DataRowImpl.create();
                        updateRow.setObject("old_org_code", mesMoLb.getObject("org_code"));
                        updateRow.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                        updateRow.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                        updateRow.setObject("old_is_wp_cmp", mesMoLb.getObject("is_wp_cmp"));
                        updateRow.setString("is_wp_cmp", "n");
                        updateList.add(updateRow);

                        DataRow imsLogDataRow = DataRowImpl.create();
                        imsLogDataRow.setString("log_type", "m");
                        imsLogDataRow.setObject("log_data", updateRow);
                        imsLogDataRow.setString("doc_code", mesMoLb.getString("lb_code"));
                        imsLogList.add(imsLogDataRow);
                    }
                    this.masterDaoHelper.updateTable("mes_mo_lb", updateList);
                }
                sql = "select sum(l.lb_qty) lb_qty from mes_mo_lb l" +
                        " left join mes_mo_sin_lb sl on l.org_code = sl.org_code and l.mo_code = sl.mo_code and l.lb_code = sl.lb_code" +
                        " where l.org_code =:org_code and l.mo_code =:mo_code and l.mo_tpwp_id not in (:mo_tpwp_id) and l.is_wp_cmp = 'y' and l.is_tf_lb = 'n' and l.wp_rs = 1 and sl.sin_code is not null" +
                        " and l.created_date between :before_date and :after_date";
                DataRow temp = masterDaoHelper.selectOne(sql, params);
                tQty = NumberUtils.add(tQty, temp.getNumeric("lb_qty"));
            } else if (dataTable.isNotEmpty() && dataRow.existsAndNotEmpty("add_confirm") && "n".equals(dataRow.getString("add_confirm"))) {
                for (DataRow mesMoLb : dataTable.getRows()) {
                    tQty = NumberUtils.add(tQty, mesMoLb.getNumeric("lb_qty"));
                }
            } else if (dataTable.isNotEmpty() && dataRow.existsAndNotEmpty("delete_confirm") && "y".equals(dataRow.getString("delete_confirm"))) {
                for (DataRow mesMoLb : dataTable.getRows()) {
                    tQty = NumberUtils.add(tQty, mesMoLb.getNumeric("lb_qty"));
                }
            }
            List<Integer> moStats = new ArrayList<>(2);
            moStats.add(4);
            moStats.add(5);

            // By operator precedence the test reads: phase_type not 2, or (no bound b-joint device
            // or include_pos 0) and mo_stat not 4 or 5; and t_qty different from tQty. Example:
            // phase_type 2, no b-joint device, mo_stat 3, t_qty 500 and tQty 480 set t_qty to 480;
            // the same with mo_stat 4 updates nothing.
            if ((bsMoDataRow.getInt("phase_type") != 2 || (this.checkSmtDevBjoint(bsMoDataRow)
                    || bsMoDataRow.getInt("include_pos") == 0) && !moStats.contains(bsMoDataRow.getInt("mo_stat")))
                    && NumberUtils.notEqual(bsMoProgDataRow.getNumeric("t_qty"), tQty)) {
                DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("old_org_code", bsMoProgDataRow.getObject("org_code"));
                updateRow.setObject("old_mo_code", bsMoProgDataRow.getObject("mo_code"));
                updateRow.setObject("old_seq", bsMoProgDataRow.getObject("seq"));
                updateRow.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
                updateRow.setNumeric("t_qty", tQty);
                this.masterDaoHelper.updateTable("bs_mo_prog", updateRow);

                DataRow imsLogDataRow = DataRowImpl.create();
                imsLogDataRow.setString("log_type", "m");
                imsLogDataRow.setObject("log_data", updateRow);
                imsLogDataRow.setString("doc_code", bsMoProgDataRow.getString("mo_code"));
                imsLogList.add(imsLogDataRow);
            }
        } else if (oldLastClctWp.getInt("is_rnd_wp_type") == 1 && nowLastClctWp.getInt("is_rnd_wp_type") == 2
                || oldLastClctWp.getInt("is_rnd_wp_type") != 2 || nowLastClctWp.getInt("is_rnd_wp_type") == 1) {
        }

        // All change logs gathered during the save are written in one call at the end.
        if (imsLogList.size() > 0) {
            masterDaoHelper.insertImsLog(imsLogList);
        }
        return DataRowImpl.create();
    }

    /**
     * 非SMT阶段直接通过;
     * SMT阶段下已绑定的设备中没有b-joint设备时通过
     *
     * @param moInfo
     */
    private boolean checkSmtDevBjoint(DataRow moInfo) {
        // Returns true for any phase other than 2. For phase 2 it returns true when the order's
        // scheduled line has no device with is_bjoint 'y' whose device model has dmd_type 2.
        if (moInfo.getInt("phase_type") != 2) {
            return true;
        }
        //查询已绑定的b-joint设备
        String sql = "select b.global_id from bs_mo_sched s\n" +
                "left join bs_pl_dev a on s.org_code = a.org_code and s.pl_code = a.pl_code\n" +
                "left join bs_dev b on a.org_code = b.org_code and a.dev_code = b.dev_code\n" +
                "left join bs_dev_md c on b.org_code = c.org_code and b.dmd_code = c.dmd_code\n" +
                "WHERE s.org_code =:org_code and s.mo_code =:mo_code and c.dmd_type = 2 and b.is_bjoint = 'y'";
        DataTable dataTable = masterDaoHelper.select(sql, moInfo);
        return dataTable.isEmpty();
    }

    /**
     * 获取该回重收的标签
     *
     * @param params
     * @param nowLastClctWps
     * @return
     */
    private List<DataRowImpl> getPassLb(DataRow params, List<DataRow> nowLastClctWps) {

        // Returns the labels of the given last steps that count as finished, after loading their
        // labels (is_tf_lb 'n', wp_rs 1) in the range. Steps are taken in the caller's order. For
        // rnd_wp_type 1 or 2, labels pass per sampling group: with bat_qc_rnd_type 2 a whole group
        // passes when its first row has is_rndgrp_cmp 'y'; otherwise each label needs is_rnd_cmp
        // 'y'. excludeLbCodeList keeps a label from counting twice.
        params.setObject("mo_tpwp_id", nowLastClctWps.stream().map(bsMoTpwp1 -> bsMoTpwp1.getString("mo_tpwp_id")).collect(Collectors.toList()));
        String sql = "select org_code, mo_code, lb_code, lb_qty, mo_tpwp_id, is_wp_cmp from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in (:mo_tpwp_id) and is_tf_lb = 'n' and wp_rs = 1 and created_date between :before_date and :after_date";
        DataTable mesMoLbDataTable = masterDaoHelper.select(sql, params);
        List<DataRowImpl> passLbList = new ArrayList<>();
        List<String> excludeLbCodeList = new ArrayList<>();
        for (DataRow bsMoTpwp : nowLastClctWps) {
            if (bsMoTpwp.getInt("rnd_wp_type") == 1 || bsMoTpwp.getInt("rnd_wp_type") == 2) {
                // The window runs from the order's creation to one day past server time, so labels
                // created up to now are included. This writes into the caller's task row.
                bsMoTpwp.setDate("before_date", params.getDate("before_date"));
                bsMoTpwp.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                sql = "select rndlb_id, org_code, mo_code, lb_code, lb_qty, mo_tpwp_id, is_rnd_cmp, rnd_grp, is_skip_rnd, is_rndgrp_cmp\n" +
                        " from mes_mo_rndlb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
                DataTable mesMoRndLbDataTable = masterDaoHelper.select(sql, bsMoTpwp);
                if (mesMoRndLbDataTable.isNotEmpty()) {
                    Map<String, List<DataRowImpl>> rndGrpLbGrp = mesMoRndLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> {
                        return mesMoSinLb.getString("rnd_grp");
                    }));
                    for (Map.Entry<String, List<DataRowImpl>> entry : rndGrpLbGrp.entrySet()) {
                        List<DataRowImpl> rndGrpLbList = entry.getValue();
                        if (rndGrpLbList.size() > 0) {
                            if (bsMoTpwp.getInt("bat_qc_rnd_type") == 2) {
                                DataRowImpl dataRowImpl = rndGrpLbList.get(0);
                                if ("y".equals(dataRowImpl.getString("is_rndgrp_cmp"))) {
                                    List<String> lbCodeList = rndGrpLbList.stream().filter(rndGrpLb -> !excludeLbCodeList.contains(rndGrpLb.getString("lb_code"))).map(rndGrpLb -> {
                                        return rndGrpLb.getString("lb_code");
                                    }).collect(Collectors.toList());
                                    if (lbCodeList.size() > 0) {
                                        List<DataRowImpl> curPassLbList = mesMoLbDataTable.stream().filter(mesMoLb -> lbCodeList.contains(mesMoLb.getString("lb_code"))).collect(Collectors.toList());
                                        passLbList.addAll(curPassLbList);
                                        excludeLbCodeList.addAll(curPassLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList()));
                                    }
                                } else {
                                    // With bat_qc_rnd_type 2, an incomplete group's labels are
                                    // barred from every later step in the walk.
                                    excludeLbCodeList.addAll(rndGrpLbList.stream().map(rndGrpLb -> rndGrpLb.getString("lb_code")).collect(Collectors.toList()));
                                }
                            } else {
                                List<String> lbCodeList = rndGrpLbList.stream().filter(rndGrpLb -> "y".equals(rndGrpLb.getString("is_rnd_cmp"))).filter(rndGrpLb -> !excludeLbCodeList.contains(rndGrpLb.getString("lb_code"))).map(rndGrpLb -> {
                                    return rndGrpLb.getString("lb_code");
                                }).collect(Collectors.toList());
                                if (lbCodeList.size() > 0) {
                                    List<DataRowImpl> curPassLbList = mesMoLbDataTable.stream().filter(mesMoLb -> lbCodeList.contains(mesMoLb.getString("lb_code"))).collect(Collectors.toList());
                                    passLbList.addAll(curPassLbList);
                                    excludeLbCodeList.addAll(curPassLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList()));
                                }
                            }
                        }
                    }
                }
            } else if (bsMoTpwp.getInt("rnd_wp_type") == 0 || bsMoTpwp.getInt("is_rnd_wp_type") != 2) {
                String moTpwpId = bsMoTpwp.getString("mo_tpwp_id");
                // Steps with rnd_wp_type 0, or with is_rnd_wp_type other than 2, pass every label
                // on that step not already taken or barred.
                List<DataRowImpl> curPassLbList = mesMoLbDataTable.stream().filter(mesMoLb -> {
                    return !excludeLbCodeList.contains(mesMoLb.getString("lb_code")) && moTpwpId.equals(mesMoLb.getString("mo_tpwp_id"));
                }).collect(Collectors.toList());
                passLbList.addAll(curPassLbList);
                excludeLbCodeList.addAll(curPassLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList()));
            }
        }
        return passLbList;
    }

    /**
     * 获取上几站任务
     *
     * @param bsMoTpwp          任务
     * @param newBsMoTpstrus
     * @param addWpCodeList     遍历中的工序编码列表
     * @param prevWps
     */
    private void getPrevClctWpsNoAdd(DataRow bsMoTpwp, List<DataRowImpl> newBsMoTpstrus, List<String> addWpCodeList, List<DataRow> prevWps) {
        // Collects the nearest stored, non-NG preceding collect steps of bsMoTpwp. A newly added
        // predecessor is looked through. A stored predecessor with is_rnd_wp_type 2 also pulls in
        // what precedes it. Example: P1 (stored) → P2 (stored, is_rnd_wp_type 2) → X (added) → S;
        // starting at S gives [P1, P2]. Only the first predecessor from getPrevClctWps is followed
        // each time.
        List<DataRowImpl> prevClctWps = mesLbScanCheckService.getPrevClctWps(0, bsMoTpwp.getString("mo_code"), bsMoTpwp.getString("wp_code"), "y", newBsMoTpstrus);
        prevClctWps = prevClctWps.stream().filter(prevClctWp -> "n".equals(prevClctWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
        if (prevClctWps.size() > 0) {
            DataRowImpl prevClctWp = prevClctWps.get(0);
            if (addWpCodeList.contains(prevClctWp.getString("wp_code"))) {
                getPrevClctWpsNoAdd(prevClctWp, newBsMoTpstrus, addWpCodeList, prevWps);
            } else {
                if (prevClctWp.getInt("is_rnd_wp_type") == 2) {
                    getPrevClctWpsNoAdd(prevClctWp, newBsMoTpstrus, addWpCodeList, prevWps);
                }
                prevWps.add(prevClctWp);
            }
        }
    }

    /**
     * 刷新任务阶段下非派工任务信息(配方执行)
     *
     * @param addBsMoTpwpList
     * @param toClctBsMoTpwpList
     * @param params
     */
    private void reFreshMoTpForMesMethod(DataRow params, List<DataRow> addBsMoTpwpList, List<DataRow> toClctBsMoTpwpList) {
        // Fills label settings, standard-accumulation rows and wu_code for added steps and for
        // steps that became collect steps. These are the same row objects save() inserts into
        // bs_mo_tpwp afterwards, so what is set here is stored.
        List<DataRow> dsTpWp = new ArrayList<>();
        dsTpWp.addAll(addBsMoTpwpList);
        dsTpWp.addAll(toClctBsMoTpwpList);

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String phaseCode = params.getString("phase_code");
        String tpCode = params.getString("tp_code");
        //检查参数
        DataRow phaseParams = DataRowImpl.create();
        phaseParams.setString("model_code", "bs_phase");
        phaseParams.setLong("check_type", 1);
        phaseParams.setString("org_code", orgCode);
        phaseParams.setString("phase_code", phaseCode);
        DataRow phaseInfo = checkHelper.checkData(phaseParams);

        List<String> wpCodeList = dsTpWp.stream().map(o -> o.getString("wp_code")).collect(Collectors.toList());
        params.setObject("wp_code", wpCodeList);

        //获取工序标签信息
        DataRow bsWpDataRow = DataRowImpl.create();
        bsWpDataRow.setString("org_code", params.getString("org_code"));
        // Each procedure's own label data. The bs_lbtype join applies only when is_tf_lb is 'y',
        // and lbcre_type is fixed at 1 for this fallback.
        String wpSql = "select a.wp_code, \n" +
                "a.is_pspl_fst, \n" +
                "a.lbtype_code, \n" +
                "a.new_lbtype_code, \n" +
                "b.lbrule_code, \n" +
                "b.olbrule_code, \n" +
                "1 lbcre_type, \n" +
                "b.label_temp_code, \n" +
                "b.lb_stdqty, \n" +
                "a.lbtf_type \n" +
                "from bs_wp a \n" +
                "left join bs_lbtype b on a.org_code=b.org_code and a.new_lbtype_code=b.lbtype_code and a.is_tf_lb='y' \n" +
                "where a.org_code =:org_code and a.wp_code in (:wp_code)";

        DataTable dsWp = masterDaoHelper.select(wpSql, params);
        //获取参数
        int mespp0018 = bsPhasePrmService.getInt(params.getString("org_code"), phaseCode, "mespp0018", true);
        // Customer label settings: valid rows with lbcre_type 1 or 2 and a wp_code, for this
        // product or for any product. row_number keeps one row per wp_code and prefers the exact
        // product.
        String custLbSql = "with tmp_lb as (" +
                "select org_code, cust_code, seq, lbcre_type, lbtype_code, lbrule_code, olbrule_code, lb_stdqty, pre_lbtype_code, lbtf_type, prod_code, wp_code, label_temp_code, is_valid\n" +
                " from bs_cust_lb where org_code=:org_code and cust_code=:cust_code and lbcre_type in (1,2) and is_valid='y' and wp_code is not null and (prod_code=:prod_code or prod_code is null or prod_code='') ) \n" +
                "select * from (select a.*, row_number() over(partition by wp_code order by case when prod_code=:prod_code then 0 else 1 end) rw from tmp_lb a) x where x.rw = 1";

        DataTable dsCustLb = masterDaoHelper.select(custLbSql, params);
        // Product label settings, the mirror case, preferring the exact customer.
        String prodLbSql = "with tmp_lb as (" +
                "select org_code, prod_code, seq, lbcre_type, lbtype_code, lbrule_code, olbrule_code, lb_stdqty, wp_code, pre_lbtype_code, lbtf_type, cust_code, label_temp_code, is_valid\n" +
                " from bs_prod_lb where org_code=:org_code and prod_code=:prod_code and lbcre_type in (1,2) and is_valid='y' and wp_code is not null and (cust_code=:cust_code or cust_code is null or cust_code=''))\n" +
                "select * from (select a.*, row_number() over(partition by wp_code order by case when cust_code=:cust_code then 0 else 1 end) rw \n" +
                "from tmp_lb a) x where x.rw = 1";
        DataTable dsProdLb = masterDaoHelper.select(prodLbSql, params);
        // Sub-label settings from the customer and product tables, matched to procedures through
        // chk_wp_code.
        String custAccLbSql = "select a.org_code, a.cust_code, a.seq, a.sub_lbtype_code, a.sub_lbrule_code, a.olbrule_code, a.label_temp_code, a.lb_cnt, a.is_chk_ootime, a.is_inside_lb, a.is_chk_tfcmp, a.prod_code, a.chk_wp_code, a.mtrl_code\n" +
                " from bs_cust_lb_sub a where org_code=:org_code and cust_code=:cust_code and a.chk_wp_code in(:wp_code) and (prod_code=:prod_code or prod_code is null or prod_code='')";
        DataTable dsCustAccLb = masterDaoHelper.select(custAccLbSql, params);
        String prodAccLbSql = "select a.org_code, a.prod_code, a.seq, a.sub_lbtype_code, a.sub_lbrule_code, a.olbrule_code, a.lb_cnt, a.label_temp_code, a.chk_wp_code, a.is_chk_ootime, a.is_inside_lb, a.is_chk_tfcmp, a.cust_code, a.mtrl_code\n" +
                " from bs_prod_lb_sub a where org_code=:org_code and prod_code=:prod_code and a.chk_wp_code in (:wp_code) and (cust_code=:cust_code or cust_code is null or cust_code='')";
        DataTable dsProdAccLb = masterDaoHelper.select(prodAccLbSql, params);
        DataTable ard = new DataTable();
        for (int i = 0; i < dsTpWp.size(); i++) {
            DataRow dsTpWpRow = dsTpWp.get(i);
            ard.clear();
            //判断工序标签信息是否存在
            String aWpCode = dsTpWpRow.getString("wp_code");
            List<DataRowImpl> dsSubWpList = dsWp.stream().filter(o -> aWpCode.equals(o.getString("wp_code"))).collect(Collectors.toList());
            DataTable dsSubWp = new DataTable();
            dsSubWp.addRows(dsSubWpList);
            // Every procedure must exist in bs_wp for this org; otherwise the undefined-column
            // message is raised.
            if (dsSubWp.isEmpty()) {
                DataRow errParam = DataRowImpl.create();
                errParam.setString("org_code", orgCode);
                errParam.setString("wp_code", aWpCode);
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(errParam, new String[]{"wp_code", "org_code"}));
            }

            // mespp0018 0 tries customer settings before product settings; any other value
            // reverses the order. Example: when W1 has both, 0 uses the bs_cust_lb row.
            if (mespp0018 == 0) {
                //先客户批次---添加ard
                //1.先检查bs_cust_lb, 再检查bs_prod_lb
                List<DataRowImpl> filtCustLbList = dsCustLb.stream().filter(o -> aWpCode.equals(o.getString("wp_code"))).collect(Collectors.toList());
                if (filtCustLbList.size() > 0) {
                    ard.addRows(filtCustLbList);
                } else {
                    List<DataRowImpl> filtProdLbList = dsProdLb.stream().filter(o -> aWpCode.equals(o.getString("wp_code"))).collect(Collectors.toList());
                    if (filtProdLbList.size() > 0) {
                        ard.addRows(filtProdLbList);
                    }
                }
            } else {
                //先批次客户--添加ard
                //1.先检查bs_prod_lb, 再检查bs_cust_lb
                List<DataRowImpl> filtProdLbList = dsProdLb.stream().filter(o -> aWpCode.equals(o.getString("wp_code"))).collect(Collectors.toList());
                if (filtProdLbList.size() > 0) {
                    ard.addRows(filtProdLbList);
                } else {
                    List<DataRowImpl> filtCustLbList = dsCustLb.stream().filter(o -> aWpCode.equals(o.getString("wp_code"))).collect(Collectors.toList());
                    if (filtCustLbList.size() > 0) {
                        ard.addRows(filtCustLbList);
                    }
                }
            }
            //判断是否转换标签
            if (ard.isEmpty() && "y".equals(dsTpWpRow.getString("is_tf_lb"))) {
                // With no setting and is_tf_lb 'y', the procedure's own label type is used, and it
                // must have an lbrule_code (bs.msg.0674).
                if (dsSubWp.get(0).notExistsOrIsEmpty("lbrule_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0674", tpCode, aWpCode));
                }
                ard.add(dsSubWp.get(0));
            }
            //获取子标签信息
            DataTable dsSubLb = new DataTable();
            if (mespp0018 == 0) {
                //先客户批次---添加dsSubLb
                //1.先检查bs_cust_lb_sub, 再检查bs_prod_lb_sub
                List<DataRowImpl> dsSubLbList = dsCustAccLb.stream().filter(o -> {
                    return aWpCode.equals(o.getString("chk_wp_code"));
                }).collect(Collectors.toList());
                dsSubLb.addRows(dsSubLbList);
                if (dsSubLb.isEmpty()) {
                    List<DataRowImpl> prodAccLbList = dsProdAccLb.stream().filter(o -> {
                        return aWpCode.equals(o.getString("chk_wp_code"));
                    }).collect(Collectors.toList());
                    dsSubLb.addRows(prodAccLbList);
                }
            } else {
                //先批次客户--添加dsSubLb
                //1.先检查bs_prod_lb_sub, 再检查bs_cust_lb_sub
                List<DataRowImpl> prodAccLbList = dsProdAccLb.stream().filter(o -> {
                    return aWpCode.equals(o.getString("chk_wp_code"));
                }).collect(Collectors.toList());
                dsSubLb.addRows(prodAccLbList);
                if (dsSubLb.isEmpty()) {
                    List<DataRowImpl> dsSubLbList = dsCustAccLb.stream().filter(o -> {
                        return aWpCode.equals(o.getString("chk_wp_code"));
                    }).collect(Collectors.toList());
                    dsSubLb.addRows(dsSubLbList);
                }
            }
            //设置任务工序标签信息
            dsTpWpRow.setString("org_code", orgCode);
            dsTpWpRow.setString("mo_code", moCode);
            dsTpWpRow.setString("tp_code", tpCode);
            // new_lbtype_code falls back to lbtype_code when the setting has none. With no setting
            // at all, lbcre_type is 10 and lb_stdqty 0.
            if (ard.isNotEmpty()) {
                dsTpWpRow.setInt("lbcre_type", ard.get(0).getInt("lbcre_type"));
                if (ard.get(0).existsAndNotEmpty("new_lbtype_code")) {
                    dsTpWpRow.setString("new_lbtype_code", ard.get(0).getString("new_lbtype_code"));
                } else {
                    dsTpWpRow.setString("new_lbtype_code", ard.get(0).getString("lbtype_code"));
                }
                dsTpWpRow.setNumeric("lb_stdqty", ard.get(0).getNumeric("lb_stdqty"));
                dsTpWpRow.setString("lbrule_code", ard.get(0).getString("lbrule_code"));
                dsTpWpRow.setString("olbrule_code", ard.get(0).getString("olbrule_code"));
                dsTpWpRow.setString("label_temp_code", ard.get(0).getString("label_temp_code"));
            } else {
                dsTpWpRow.setInt("lbcre_type", 10);
                dsTpWpRow.setNumeric("lb_stdqty", BigDecimal.ZERO);
            }
            //插入bs_mo_lb_stdacc
            if (dsSubLb.isNotEmpty()) {
                for (int j = 0; j < dsSubLb.size(); j++) {
                    DataRow dsSubLbRow = dsSubLb.get(j);
                    dsSubLbRow.setString("bs_mo_lb_stdacc_id", uuidHelper.next());
                    dsSubLbRow.setString("org_code", orgCode);
                    dsSubLbRow.setString("mo_code", moCode);
                    dsSubLbRow.setString("mo_tpwp_id", dsTpWpRow.getString("mo_tpwp_id"));
                }
            }
            // Accumulation rows get new ids and the step's mo_tpwp_id; insertTable is called even
            // when the table is empty.
            masterDaoHelper.insertTable("bs_mo_lb_stdacc", dsSubLb);
        }

        //设置任务工序的工位
        StringBuilder dsWuSql = new StringBuilder();
        DataRow dsWuParam = DataRowImpl.create();
        // With cal_res_type 2 on the phase, each procedure's valid work units are read; otherwise
        // each procedure gets a single '-' unit.
        if (2 == phaseInfo.getInt("cal_res_type")) {
            //按工位计算产能：有资源使用
            dsWuSql.append("select a.wp_code,a.wu_code,count(1) over(partition by a.wp_code) cn \n" +
                    "from bs_wp_wu a \n" +
                    "inner join bs_wu b on a.org_code=b.org_code and a.wu_code=b.wu_code \n" +
                    "where a.org_code=:org_code and b.is_valid='y' ");
        } else {
            //按工序计算产能：不更新工位
            dsWuSql.append("select distinct a.wp_code,N'-' wu_code,1 cn \n" +
                    "from bs_wp_wu a \n" +
                    "inner join bs_wu b on a.org_code = b.org_code and a.wu_code = b.wu_code \n" +
                    "where a.org_code=:org_code and b.is_valid = 'y'");
        }
        dsWuParam.setString("org_code", orgCode);
        if (!wpCodeList.isEmpty()) {
            dsWuSql.append(" and a.wp_code in (:wp_code_list) ");
            dsWuParam.setObject("wp_code_list", wpCodeList);
        }
        DataTable dsWu = masterDaoHelper.select(dsWuSql.toString(), dsWuParam);
        // For each unit row, the first step with that procedure gets its wu_code. A later unit row
        // for the same procedure overwrites it, so the last one in the result is kept.
        for (DataRowImpl bsWpWu : dsWu.getRows()) {
            for (DataRow bsMoTpwp : dsTpWp) {
                if (bsWpWu.getString("wp_code").equals(bsMoTpwp.getString("wp_code"))) {
                    bsMoTpwp.setString("wu_code", bsWpWu.getString("wu_code"));
                    break;
                }
            }
        }
    }

    /**
     * 写入任务工序变更记录
     *
     * @param dataRow 任务工序
     * @param type    变更类型
     */
    private void add(DataRow dataRow, int type) {
        // Writes a change log row into bs_mo_tpwp_alter: type 1 for added, 2 for deleted and 3 for
        // modified steps, as save() calls it. is_pspl_fst defaults to 'n'. The passed row itself
        // gains alter_type and a new mo_tpwp_alter_id.
        if (dataRow.notExistsOrIsEmpty("is_pspl_fst")) {
            dataRow.setString("is_pspl_fst", "n");
        }
        dataRow.setInt("alter_type", type);
        dataRow.setString("mo_tpwp_alter_id", uuidHelper.next());
        masterDaoHelper.insertTable("bs_mo_tpwp_alter", dataRow);
    }

	/**
	 * 获取工序的标准时间
	 *
	 * @param moInfo    工单信息
	 * @param bsMoTpwp  工单工序
	 * @return 设备编号及标准时间
	 */
	private DataRow getWuCodeStdCy(DataRow moInfo, DataRow bsMoTpwp) {
		// Picks the work unit and standard time for a step from bsGetStdCyDataSet. Rows that have
		// a wu_code are ranked by std_cy, largest first. A step with a wu_code takes the matching
		// row, and reFreshMoTpForMesMethod sets one on added steps. Non-NG collect steps without
		// usable rows either throw or fall back as below.
		DataRow in = DataRowImpl.create();
		in.setString("aorg_code", moInfo.getString("org_code"));
		in.setString("aprod_code", moInfo.getString("prod_code"));
		in.setInt("abom_side", moInfo.getInt("bom_side"));
		in.setString("aphase_code", moInfo.getString("phase_code"));
		in.setString("awp_code", bsMoTpwp.getString("wp_code"));

		DataTable dataTable = bsInternalService.bsGetStdCyDataSet(in);
		// 存在标准时间
		if (dataTable.isNotEmpty()) {
			// 过滤掉没有设备编号的数据，按标准时间从大到小排序
			List<DataRowImpl> list = dataTable.stream().filter(wuStd -> wuStd.existsAndNotEmpty("wu_code")).sorted(Comparator.comparing(wuStd -> wuStd.getNumeric("std_cy"), Comparator.reverseOrder())).collect(Collectors.toList());

			// 过滤后集合为空，且为非不良处理的采集工序
			if (list.size() == 0 && "n".equals(bsMoTpwp.getString("is_ngdeal_wp")) && "y".equals(bsMoTpwp.getString("is_clct_wp"))) {
				// 工序未维护设备编号
				if (bsMoTpwp.notExistsOrIsEmpty("wu_code")) {
					// This test holds for phase_type 5 when wp_work_type is missing or not 1; the
					// step then gets '-' with zero time. Every other case raises mes.msg.1094.
					if (moInfo.getInt("phase_type") == 5 && (moInfo.getInt("phase_type") != 5 || !bsMoTpwp.existsAndNotEmpty("wp_work_type") || bsMoTpwp.getInt("wp_work_type") != 1)) {
						DataRow defaultDataRow = DataRowImpl.create();
						defaultDataRow.setString("wu_code", "-");
						defaultDataRow.setNumeric("std_cy", BigDecimal.ZERO);
						defaultDataRow.setNumeric("cy_pnum", BigDecimal.ZERO);
						return defaultDataRow;
					} else {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1094", new Object[] { bsMoTpwp.getString("org_code"), bsMoTpwp.getString("wp_code") }));
					}
				} else {
					// 选择设备编号为空的数据
					list = dataTable.stream().filter(wuStd -> wuStd.existsAndIsEmpty("wu_code")).sorted(Comparator.comparing(wuStd -> wuStd.getNumeric("std_cy"), Comparator.reverseOrder())).collect(Collectors.toList());

					// 选取标准时间最大的一条
					DataRow dataRow = list.get(0);

					// 设置成工序中的值
					dataRow.setString("wu_code", bsMoTpwp.getString("wu_code"));

					return dataRow;
				}
			} else if (bsMoTpwp.existsAndNotEmpty("wu_code")) {
				List<DataRowImpl> wuStdList = list.stream().filter(wuStd -> bsMoTpwp.getString("wu_code").equals(wuStd.getString("wu_code"))).collect(Collectors.toList());
				if (wuStdList.size() > 0) {
					return wuStdList.get(0);
				}
			}
			// A step with no wu_code, or with none that matches, gets the row with the largest
			// std_cy.
			if (list.size() > 0) {
				return list.get(0);
			}
		}
		// With no usable rows, a non-NG collect step outside phase_type 5 fails with mes.msg.1115.
		// Every other step gets its own wu_code or '-' with zero time.
		if ("n".equals(bsMoTpwp.getString("is_ngdeal_wp")) && "y".equals(bsMoTpwp.getString("is_clct_wp")) && moInfo.getInt("phase_type") != 5) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1115", new Object[] { bsMoTpwp.getString("wp_code") }));
		}
		// 未找到标准时间时返回默认值
		String wuCode = "-";
		if (bsMoTpwp.existsAndNotEmpty("wu_code")) {
			wuCode = bsMoTpwp.getString("wu_code");
		}
		DataRow defaultDataRow = DataRowImpl.create();
		defaultDataRow.setString("wu_code", wuCode);
		defaultDataRow.setNumeric("std_cy", BigDecimal.ZERO);
		defaultDataRow.setNumeric("cy_pnum", BigDecimal.ZERO);
		return defaultDataRow;
	}

	/**
	 * 从dataTable中获取标准工时最小的值
	 *
	 * @param dsSubStdCy
	 * @return 最小的标准工时
	 */
	private BigDecimal getMinStdCyFromDataTable(DataTable dsSubStdCy) {
		BigDecimal min = dsSubStdCy.getRows().get(0).getNumeric("std_cy");
		for (int i = 0; i < dsSubStdCy.getRows().size(); i++) {
			BigDecimal stdCy = dsSubStdCy.getRows().get(i).getNumeric("std_cy");
			if (NumberUtils.less(stdCy, min)) {
				min = stdCy;
			}
		}
		return min;
	}

	// 质检点查询
	@IgnoreAuthorityCheck
	@ResponseBody
	@RequestMapping(value = "/queryMesQctps", method = RequestMethod.POST)
	public DataTable queryMesQctps(@RequestBody final Params params) {
		// Returns the order's qctp rows (global_id and wp_code) from bs_mo_tpwp_qctp.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 5L);

		String sql = " select q.global_id,q.wp_code\n" + " from bs_mo_tpwp_qctp q \n" + " where q.org_code=:org_code and q.mo_code =:mo_code  ";
		final DataRow temp = new DataRowImpl();
		temp.addAll(params, new String[] { "org_code", "mo_code" });
		DataTable dts = masterDaoHelper.select(sql, temp);
		return dts;
	}
}
