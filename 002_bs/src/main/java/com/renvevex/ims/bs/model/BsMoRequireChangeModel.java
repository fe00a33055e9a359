/*
 * Handles a change to a manufacturing order's material requirements. It lists open, scheduled
 * orders from bs_mo and carries their usage rows (bs_mn_mtrl) and substitute rows (bs_mn_opts) as
 * sub-models. On save, beforeUpdateRow rejects closed, finished, cancelled or locked orders, backs
 * up the stored child rows under one adjustment code, and may queue quantity differences.
 * afterUpdateRow then validates the saved rows, copies complex-order changes to the child orders,
 * writes queue and log rows, and ends in the link interface. afterImport validates uploaded rows,
 * and the POST endpoints answer front-end checks made before a change.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsQueueCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * bs_mo的DataModel
 *
 */
@DataModel("bs/bsMoRequireChange") 
public class BsMoRequireChangeModel extends MasterDataModel {

	/**
	 * Supplies code generation through createCode, the numbered usage verifications, the document
	 * log and the usage-versus-substitute checks that the save and import paths hand off to.
	 */
	@Autowired
	private BsService bsService;
	
	/**
	 * Phase parameters read by org and phase code. bsp0001 decides whether queue differences are
	 * built before or after the save. mespp0016 adds MES0003 queue rows. mesp0077 turns on the
	 * dosage-versus-point-count check. wmsp0032 picks nn_qty or tn_qty in judgeCanChange.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	
	/**
	 * Organisation parameters, read only in afterImport for the three default fl_day values
	 * bsp032, bsp033 and bsp034.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	
	/**
	 * Receives, through bsRefreshQueue, the per-material change lists (ds_change) built in both
	 * update hooks.
	 */
	@Autowired
	private BsQueueCommonService bsQueueCommonService;
	
	/**
	 * Supplies the SELECT prefixes for the usage, substitute, material location, SMT and CAD point
	 * queries. Each caller appends its own where clause to the prefix, so a prefix must end where
	 * a where clause can follow.
	 */
	@Autowired
	private BsMoService bsMoService;
	
	/**
	 * Called once, as the last step of afterUpdateRow, to update the order and its document log
	 * for event EVT_MES00010.
	 */
	@Autowired
	private BsLinkCommonInterface bsLinkCommonInterface;
	
	/**
	 * Sets up the master query, defaults, update condition and verification rules for bs_mo. It
	 * then registers the usage and substitute sub-models, whose queries bind :org_code and
	 * :mo_code from the master row.
	 */
	public BsMoRequireChangeModel() {
			setModelCode("bs_mo");
			// The inner select adds each order's phase name and type. It takes pbdate and pedate
			// from bs_mo_sched and falls back to init_pbdate and init_pedate when the schedule has
			// none. The later inner join on bs_mo_sched drops orders without a schedule row. The
			// where clause keeps only orders with mo_stat 1, 2, 3 or 5 that are neither finished
			// nor cancelled. The three pspl_fst columns come back as the constant 0.
			setBaseSelectSql(   "SELECT bs_mo.*,vi_bs_prod.prod_name,vi_bs_prod.mg_type,vi_bs_prod.prod_desc,vi_bs_prod.prod_model," + 
					"bs_mo_smt.bom_side, \n" +
					"bs_cust.cust_name,bs_sup.sup_name,bs_pt.pt_name,bs_pl.pl_name,bs_tp.tp_name," + 
					"bs_lbtype.lbtype_name init_lbtype_name,bs_lbrule.lbrule_name,bs_pl.pl_type," + 
					"bs_store.store_name as vm_store_name,bs_mtrl_sku_hd.sku_name as prod_sku_name," + 
					"bs_olbrule.olbrule_name,bs_label_temp.label_temp_name,ims_org.org_name,\n" + 
					"0 pspl_fst_pqty, \n" +
					"0 pspl_fst_rate, \n" +
					"0 pspl_fst_times, \n" +
					"bs_wplan_analy.mtrlfull_stat, \n" +
					"bs_wplan_analy.analy_code , \n" +
					"bs_wplan_analy.mtrlfull_bqty, \n" +
					"bs_wplan_analy.is_lockstock, \n" +
					"bs_wplan_analy.lockstock_user, \n" +
					"ims_user.user_name lockstock_name, \n" +
					"bs_wplan_analy.lockstock_date, \n" +
					"bs_wplan_analy.alloc_code, \n" +
					"vi_created_name.created_name,\n"+
					"vi_updated_name.updated_name\n"+
					"from (with tmp_mo as (\n" + 
					"  select a.*,b.phase_name,b.phase_type \n" + 
					"from bs_mo a\n" + 
					"    inner join bs_phase b on a.org_code=b.org_code and a.phase_code=b.phase_code\n" + 
					")\n" + 
					"select a.*,c.pl_code,c.person_num,c.std_cy,\n" + 
					"case when c.pbdate is null then a.init_pbdate else c.pbdate end pbdate, \n" + 
					"case when c.pedate is null then a.init_pedate else c.pedate end pedate\n" +  
					"from tmp_mo a\n" + 
					"left join bs_mo_sched c on a.org_code=c.org_code and a.mo_code=c.mo_code \n" + 
					") bs_mo \n" + 
					"left join ims_org on bs_mo.org_code = ims_org.org_code\n"+
					"left join vi_created_name on bs_mo.created_by=vi_created_name.user_code\n"+
					"left join vi_updated_name on bs_mo.updated_by=vi_updated_name.user_code\n"+
					"left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code \n" + 
					"left join bs_cust on  bs_cust.cust_code = bs_mo.cust_code \n" + 
					"left join bs_sup on  bs_sup.sup_code = bs_mo.sup_code \n" + 
					"left join bs_pt on  bs_pt.org_code = bs_mo.org_code and bs_pt.pt_code = bs_mo.pt_code \n" + 
					"left join bs_pl on  bs_pl.org_code = bs_mo.org_code and bs_pl.pl_code = bs_mo.pl_code \n" + 
					"left join bs_store on  bs_store.org_code = bs_mo.org_code and bs_store.store_code = bs_mo.vm_store_code \n" + 
					"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_mo.org_code and bs_mtrl_sku_hd.mtrl_code=bs_mo.prod_code and bs_mtrl_sku_hd.sku_code = bs_mo.prod_sku_code \n"+
					"inner join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code \n" + 
					"left join bs_tp on bs_tp.org_code = bs_mo.org_code and bs_tp.tp_code = bs_mo.tp_code \n" + 
					"left join bs_lbtype on bs_lbtype.org_code = bs_mo.org_code and bs_lbtype.lbtype_code = bs_mo.init_lbtype_code \n" + 
					"left join bs_lbrule on bs_lbrule.org_code = bs_mo.org_code and bs_lbrule.lbrule_code = bs_mo.lbrule_code \n" + 
					"left join bs_olbrule on bs_olbrule.org_code = bs_mo.org_code and bs_olbrule.olbrule_code = bs_mo.olbrule_code \n" + 
					"left join bs_label_temp on bs_label_temp.label_temp_code = bs_mo.label_temp_code \n" + 
					"left join bs_wplan_analy on bs_mo.org_code=bs_wplan_analy.org_code and bs_mo.wplan_code=bs_wplan_analy.wplan_code \n"+
					" left join ims_user on ims_user.user_code = bs_wplan_analy.lockstock_user \n" + 
					"left join bs_mo_smt on bs_mo_smt.org_code = bs_mo.org_code and bs_mo_smt.mo_code = bs_mo.mo_code \n"+
					"where bs_mo.mo_stat in (1, 2, 3, 5) and bs_mo.is_over = N'n' and bs_mo.is_cancel = N'n' ");

		// Values for new master rows: order type 0, status 1, fl_rule 1, lbcre_type 10, std_cy
		// zero, and n for every y/n flag set here.
		setDefaultValueProvider(values -> {
				values.setInt("mo_type", 0);
				values.setInt("include_pos", 0);
				values.setString("is_outs", "n");
				values.setInt("mo_stat", 1);
				values.setInt("mo_mp_stat", 0);
				values.setInt("mtrl_mp_stat", 0);
				values.setInt("mo_omtrl_type", 0);
				values.setString("is_over", "n");
				values.setString("is_bonded", "n");
				values.setString("is_prochk", "n");
				values.setString("is_cancel", "n");
				values.setInt("fl_rule", 1);
				values.setInt("rcv_type", 0);
				values.setInt("rcv_stat", 0);
				values.setString("is_tf_lock", "n");
				values.setString("is_complex_mo", "n");
				values.setString("have_paused", "n");
				values.setString("is_mtrlover", "n");
				values.setInt("lbcre_type", 10);
				values.setInt("pspl_fst_type", 0);
				values.setString("is_complex_mo", "n");
				values.setNumeric("std_cy", BigDecimal.ZERO);
		});

		// Columns the framework uses in the update's where condition. beforeUpdateRow copies the
		// old mo_stat, is_over, is_cancel and is_tf_lock back into the row, so those four keep
		// their stored values when the row is saved.
		setUpdateWhereColumns(new String[] {"mo_code", "mo_stat", "is_over", "is_cancel", "is_tf_lock", "mo_type", "prod_code", "p_qty", "phase_code"});

		// Relation and number checks run on the master row at save time. The long arguments are
		// option masks passed unchanged to the framework rules.
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		
		
		addVerificationRule(new UpdateRelationVerificationRule("wplan_code", "bs_wplan", CoreUtils.bitOr(6153L)));
		
		addVerificationRule(new UpdateRelationVerificationRule("phase_code", "bs_phase", CoreUtils.bitOr(521L)));
		
		addVerificationRule(new UpdateNumberVerificationRule("p_qty", 512L));

		// Usage rows of the order. The query selects them by org_code and mn_code, with mn_code
		// bound to the master's mo_code.
		SubDataModel bsMnMtrlModel = new SubDataModel("bs_mn_mtrl");

		bsMnMtrlModel.setBaseSelectSql(   "select bs_mn_mtrl.* ,\n"+
				"bs_mtrl.mtrl_name, \n"+
				"bs_mtrl.mtrl_desc, \n"+
				"bs_mtrl.mtrl_spcl, \n"+
				"bs_mtrl.mtrl_lev, \n"+
				"bs_mtrl.munit, \n"+
				"bs_mtrl.is_use_sku, \n"+
				"bs_mtrl.is_bomver_ctrl, \n"+
				"bs_mtrl.mg_type, \n"+
				"ims_org.org_name,  \n"+
				"vi_created_name.created_name, \n"+
				"vi_updated_name.updated_name, \n"+
				"bs_mtrl.is_led \n"+
				"from bs_mn_mtrl \n"+
				"left join ims_org on bs_mn_mtrl.org_code = ims_org.org_code\n"+
				"left join vi_created_name on bs_mn_mtrl.created_by=vi_created_name.user_code\n"+
				"left join vi_updated_name on bs_mn_mtrl.updated_by=vi_updated_name.user_code\n"+
				"left join bs_mtrl on bs_mtrl.org_code = bs_mn_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n"+
				"where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code = :mo_code\n");
		

		// New usage rows get their seq from an auto-increment that starts at 1.
		bsMnMtrlModel.setAutoIncColumnCode("seq");
		bsMnMtrlModel.setAutoIncBaseNum(1);

		// Defaults for new usage rows: not merged, source type 2, material level 3 and fl_day 1.
		bsMnMtrlModel.setDefaultValueProvider(values ->{
				values.setString("not_merge", "n");
				values.setInt("mn_src_type", 2);
				values.setInt("mtrl_lev", 3);
				values.setNumeric("fl_day", BigDecimal.ONE);
		});
		
		
		
		// Checks mtrl_code against bs_mtrl and fills the listed display columns of the row from
		// the matching material.
		bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(9L),
						new String[] {"mtrl_name", "mtrl_desc", "is_led", "is_use_sku", "mtrl_spcl", "mtrl_lev", "mg_type", "is_bomver_ctrl"}));
		
		// fl_day must lie between zero and DbConstants.INT_MAX_VALUE under the given rule mask.
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("fl_day",
							34816L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
		bsMnMtrlModel.setUpdateWhereColumns(new String[] { "main_code", "mtrl_code" });
		add(bsMnMtrlModel);
		
		// Substitute rows of the order. The join back to bs_mn_mtrl on org, material, order and
		// seq shows the is_main, main_code and tn_qty of the usage row each substitute belongs to.
		SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");

		bsMnOptsModel.setBaseSelectSql(   "select bs_mn_opts.* ,\n" +
				"bs_mn_mtrl.is_main, \n" +
				"bs_mn_mtrl.main_code, \n" +
				"bs_mn_mtrl.tn_qty, \n" +
				"bs_mtrl.mtrl_desc, \n" +
				"bs_mtrl.mtrl_name, \n" +
				"bs_sup.sup_name, \n" +
				"bs_mtrl.is_use_sku, \n" +
				"bs_mtrl.is_bomver_ctrl, \n" +
				"bs_mtrl.mg_type, \n" +
				"bs_mtrl.mtrl_lev, \n" +
				"bs_mtrl_sku_hd.sku_name, \n" +
				"ims_org.org_name,  \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name, \n" +
				"bs_mtrl.is_led \n" +
				"from bs_mn_opts \n" +
				"left join ims_org on bs_mn_opts.org_code = ims_org.org_code\n" +
				"left join bs_sup on  bs_sup.sup_code = bs_mn_opts.sup_code \n" +
				"left join vi_created_name on bs_mn_opts.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mn_opts.updated_by=vi_updated_name.user_code\n" +
				"left join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_opts.mtrl_code and bs_mtrl.org_code = bs_mn_opts.org_code \n" +
				"left join bs_mn_mtrl on bs_mn_mtrl.org_code = bs_mn_opts.org_code \n" +
				"and bs_mn_opts.mtrl_code = bs_mn_mtrl.mtrl_code \n" +
				"and bs_mn_opts.mn_code = bs_mn_mtrl.mn_code \n" +
				" and bs_mn_mtrl.seq = bs_mn_opts.seq \n " +
				"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_mn_opts.org_code \n" +
				"and bs_mtrl_sku_hd.mtrl_code = bs_mn_opts.mtrl_code \n" +
				"and bs_mtrl_sku_hd.sku_code = bs_mn_opts.sku_code \n" +
				"where bs_mn_opts.org_code=:org_code and bs_mn_opts.mn_code=:mo_code\n" );
		// Substitute rows number themselves in sub_seq, starting at 1.
		bsMnOptsModel.setAutoIncColumnCode("sub_seq");
		bsMnOptsModel.setAutoIncBaseNum(1);
		add(bsMnOptsModel);
	}

	//点击保存触发
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// Runs only for this master model and only on an update, so sub-model events and inserts
		// pass through untouched.
		if (event.getModel() == this && "update".equals(event.getUpdateType())) {
			//根据组织 工单号 判断基础表该工单是否允许缺料描述调整
			DataRow moParams = DataRowImpl.create();
			// The order is reloaded through checkData (check_type 1) using the old org and MO
			// codes, so the checks below see the stored state, not the values the client
			// submitted.
			moParams.setString("model_code", "bs_mo");
			moParams.setLong("check_type", 1);
			moParams.setString("org_code", event.getCurrentRow().getString("old_org_code"));
			moParams.setString("mo_code", event.getCurrentRow().getString("old_mo_code"));
			DataRow dsMoInfo = this.checkHelper.checkData(moParams);
			// The submitted status flags are replaced with their old values, so this screen cannot
			// change mo_stat, is_over, is_cancel or is_tf_lock.
			event.getCurrentRow().setInt("mo_stat",
					event.getCurrentRow().getInt("old_mo_stat"));
			event.getCurrentRow().setString("is_over",
					event.getCurrentRow().getString("old_is_over"));
			event.getCurrentRow().setString("is_cancel",
					event.getCurrentRow().getString("old_is_cancel"));
			event.getCurrentRow().setString("is_tf_lock",
					event.getCurrentRow().getString("old_is_tf_lock"));
			// 检测工单状态 不等于4已关闭
			try {
				// Each check throws on failure, and the catch replaces the framework error with a
				// message that names the order. A status of 4 blocks the save, and its message
				// shows the display name of the stored mo_stat from the column map.
				this.checkHelper.checkStatNot(dsMoInfo, "mo_code", "mo_stat", 4);
			} catch (Exception e) {
				int moStat = dsMoInfo.getInt("mo_stat");
				String moStatName = this.columnMapHelper.getColumnValueName("mo_stat",moStat);
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2364",
						new Object[] { dsMoInfo.getString("mo_code"), moStatName }));
			}
			// 检查工单完工标识
			try {
				// Finished, cancelled and locked orders are rejected in that order, each with its
				// own message carrying the MO code. The first check that fails ends the save
				// before any backup or queue work is done.
				this.checkHelper.checkStat(dsMoInfo, "mo_code", "is_over", "n");
			} catch (Exception e) {
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0723",
						new Object[] { dsMoInfo.getString("mo_code") }));
			}
			// 检查工单取消标识
			try {
				this.checkHelper.checkStat(dsMoInfo, "mo_code", "is_cancel", "n");
			} catch (Exception e) {
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0722",
						new Object[] { dsMoInfo.getString("mo_code") }));
			}
			// 检测锁定
			try {
				this.checkHelper.checkStat(dsMoInfo, "mo_code", "is_tf_lock", "n");
			} catch (Exception e) {
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0553",
						new Object[] { dsMoInfo.getString("mo_code") }));
			}

			
			// 调整单
			DataRow adjCodeParams = new DataRowImpl();
			adjCodeParams.setString("dn_rule_code", "MES_ADJ_CODE");
			// One adjustment code is drawn per save from rule MES_ADJ_CODE. It is stamped on every
			// backup row of both tables, so the usage and substitute snapshots of one change share
			// the same code.
			String bsAdjCode = this.bsService.createCode(adjCodeParams);
			
			//基本用料
			if (event.getCurrentRow().existsAndNotEmpty("bs_mn_mtrl")) {
				// 这里是变更前备份数据
				String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
				String mnCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code");

				String mnMtrlSql = bsMoService.getMnMtrlSql() +
						"where org_code = :org_code \n" + "and mn_code = :mn_code";
				DataRow mnMtrlParam = DataRowImpl.create();
				mnMtrlParam.setString("org_code", orgCode);
				mnMtrlParam.setString("mn_code", mnCode);
				// Reads the stored usage rows before the framework writes the new ones. They are
				// copied to bs_mn_mtrl_bak only when there are any, so an order without usage
				// writes no backup.
				DataTable mnMtrlTable = this.masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
				if (mnMtrlTable.isNotEmpty()) {
					mnMtrlTable.forEach(row ->{
						row.setString("adj_code", bsAdjCode);
					});
					this.masterDaoHelper.insertTable("bs_mn_mtrl_bak", mnMtrlTable);
				}
				// Every submitted usage row gets mn_code set to this order's code, including rows
				// that arrived without one, so inserted rows land under this order.
				DataTable mnMtrlTable1 = event.getCurrentRow().getObject("bs_mn_mtrl", DataTable.class);
				//保存数据赋值mn_code
				mnMtrlTable1.forEach(row ->{
					row.setString("mn_code", mnCode);
				});
			}
			
			//基本替代料
			if (event.getCurrentRow().existsAndNotEmpty("bs_mn_opts")) {
				String orgCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code");
				String mnCode = DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code");

				String mnOptsSql = bsMoService.getMnOptsSql() +
						"where org_code = :org_code \n" + "and mn_code = :mn_code";
				DataRow mnOptsParam = DataRowImpl.create();
				mnOptsParam.setString("org_code", orgCode);
				mnOptsParam.setString("mn_code", mnCode);
				// Same snapshot for substitutes: stored rows go to bs_mn_opts_bak with the shared
				// adjustment code, and the submitted rows get this order's mn_code.
				DataTable mnOptsTable = this.masterDaoHelper.select(mnOptsSql, mnOptsParam);
				if (mnOptsTable.isNotEmpty()) {
					mnOptsTable.forEach(row ->{
						row.setString("adj_code", bsAdjCode);
					});
					this.masterDaoHelper.insertTable("bs_mn_opts_bak", mnOptsTable);
				}
				DataTable mnOptsTable1 = event.getCurrentRow().getObject("bs_mn_opts", DataTable.class);
				//保存数据赋值mn_code
				mnOptsTable1.forEach(row ->{
					row.setString("mn_code", mnCode);
				});
			}
			
			// 变更基本用料 呼叫queue
			DataTable dsSubMo = event.getSourceDataTable().getExt().getObject("sub_mo", DataTable.class);
			
			// Only rows whose _update_type_ is update feed the queue here; inserts and deletes are
			// left out. dsSubMo is the child-order row list the client sends in the source table's
			// ext under sub_mo.
			if (event.getCurrentRow().existsAndNotEmpty("bs_mn_mtrl")) {
				List<DataRowImpl> bsMnMtrlList = event.getCurrentRow().getObject("bs_mn_mtrl", DataTable.class)
						.stream().filter(o -> "update".equals(o.getString("_update_type_"))).collect(Collectors.toList());
				DataTable dsChangeMnMtrl = new DataTable();
				dsChangeMnMtrl.addRows(bsMnMtrlList);
				if (dsChangeMnMtrl.isNotEmpty()) {
					// 获取阶段参数 BSP0001
					int bsp0001 =this.bsPhasePrmService.getInt(dsMoInfo.getString("org_code"),
							dsMoInfo.getString("phase_code"), "bsp0001", true);
					// When phase parameter bsp0001 is 0, the differences are built here, before
					// the save, against values still in the database. The matching branch in
					// afterUpdateRow handles bsp0001 = 1 after the save.
					if (0 == bsp0001) {
						if ("n".equals(dsMoInfo.getString("is_complex_mo"))) {
							// For a plain order, changed rows are grouped by material code, and
							// each material gets one bsRefreshQueue call with amtrl_code set to
							// that material.
							Map<String, List<DataRowImpl>> mtrlCodeMap = dsChangeMnMtrl.stream().collect(Collectors
									.groupingBy(o -> DataRowUtils.getStringOrOld(o, "mtrl_code")));
							Set<String> mtrlCodeKeys = mtrlCodeMap.keySet();
							for (String mtrlCodeKey : mtrlCodeKeys) {
								DataRow queueParam = DataRowImpl.create();
								queueParam.setString("aorg_code", dsMoInfo.getString("org_code"));
								queueParam.setString("amo_code", dsMoInfo.getString("mo_code"));
								queueParam.setString("amtrl_code", mtrlCodeKey);
								List<DataRowImpl> dsChangeParam = new ArrayList<>(16);
								List<DataRowImpl> dsChangeList = mtrlCodeMap.get(mtrlCodeKey);
								dsChangeList.forEach(mnRow ->
								{
									DataRowImpl dsChangeParamRow = new DataRowImpl();
									dsChangeParamRow.setString("mo_code", dsMoInfo.getString("mo_code"));
									dsChangeParamRow.setString("main_code",
											DataRowUtils.getStringOrOld(mnRow, "main_code"));
									dsChangeParamRow.setString("mtrl_code",
											DataRowUtils.getStringOrOld(mnRow, "mtrl_code"));
									// A quantity missing from the submitted row was not edited, so
									// it goes out as 0 with a difference of 0. Otherwise the
									// difference is the new value minus the old one: nn_qty 120
									// with old_nn_qty 100 gives nn_qty_diff 20.
									if (mnRow.notExists("nn_qty")) {
										dsChangeParamRow.setNumeric("nn_qty", BigDecimal.ZERO);
										dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
									} else {
										dsChangeParamRow.setNumeric("nn_qty", mnRow.getNumeric("nn_qty"));
										dsChangeParamRow.setNumeric("nn_qty_diff", NumberUtils.subtract(
												mnRow.getNumeric("nn_qty"), mnRow.getNumeric("old_nn_qty")));
									}
									if (mnRow.notExists("tn_qty")) {
										dsChangeParamRow.setNumeric("tn_qty", BigDecimal.ZERO);
										dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
									} else {
										dsChangeParamRow.setNumeric("tn_qty", mnRow.getNumeric("tn_qty"));
										dsChangeParamRow.setNumeric("tn_qty_diff", NumberUtils.subtract(
												mnRow.getNumeric("tn_qty"), mnRow.getNumeric("old_tn_qty")));
									}
									dsChangeParam.add(dsChangeParamRow);
								});
								if (!dsChangeParam.isEmpty()) {
									queueParam.setObject("ds_change", dsChangeParam);
									this.bsQueueCommonService.bsRefreshQueue(queueParam);
								}
								
							}

						} else {
							// For a complex order, child rows that are not part of a complex
							// material are grouped by mtrl_code, with one queue call per material.
							Map<String, List<DataRowImpl>> mtrlCodeMap = dsSubMo.stream()
									.filter(o -> o.notExistsOrIsEmpty("complex_mtrl_code"))
									.collect(Collectors.groupingBy(o -> o.getString("mtrl_code")));

							// mo_code mtrl_code nn_qty tn_qty
							// 不含复合料的子工单用料：取变更子工单用料信息至BS_QUEUE
							Set<String> mtrlCodeKeys = mtrlCodeMap.keySet();
							for (String mtrlCodeKey : mtrlCodeKeys) {
								DataRow queueParam = DataRowImpl.create();
								queueParam.setString("aorg_code", dsMoInfo.getString("org_code"));
								queueParam.setString("amo_code", dsMoInfo.getString("mo_code"));
								queueParam.setString("amtrl_code", mtrlCodeKey);
								List<DataRowImpl> dsChangeList = mtrlCodeMap.get(mtrlCodeKey);
								List<DataRowImpl> dsChangeParam = new ArrayList<>(16);
								dsChangeList.forEach(mnRow ->
								{
									DataRowImpl dsChangeParamRow = new DataRowImpl();
									dsChangeParamRow.setString("mo_code", mnRow.getString("mo_code"));
									dsChangeParamRow.setString("main_code", mnRow.getString("main_code"));
									dsChangeParamRow.setString("mtrl_code", mnRow.getString("mtrl_code"));
									dsChangeParamRow.setNumeric("nn_qty", mnRow.getNumeric("nn_qty"));
									dsChangeParamRow.setNumeric("tn_qty", mnRow.getNumeric("tn_qty"));
									// 查询子工单原用料
									String mnSql = bsMoService.getMnMtrlSql()
											+ " where org_code = :org_code and mn_code = :mo_code ";
									// For each submitted child row, the child order's stored usage
									// is read again to find the row with the same mtrl_code,
									// is_main and main_code. A submitted row with no stored match
									// adds no change entry.
									DataRow moParam = DataRowImpl.create();
									moParam.setString("org_code", mnRow.getString("org_code"));
									moParam.setString("mo_code", mnRow.getString("mo_code"));
									DataTable dsMn = this.masterDaoHelper.select(mnSql, moParam);
									boolean judgeExist = dsMn.stream()
											.noneMatch(o -> mnRow.getString("mtrl_code").equals(o.getString("mtrl_code"))
													&& mnRow.getString("is_main").equals(o.getString("is_main"))
													&& mnRow.getString("main_code")
															.equals(o.getString("main_code")));
									if (judgeExist) {
										return;
									}
									// 原用料存在
									DataRow beforeUpdateMnMtrlRow = dsMn.stream()
											.filter(o -> mnRow.getString("mtrl_code").equals(o.getString("mtrl_code"))
													&& mnRow.getString("is_main").equals(o.getString("is_main"))
													&& mnRow.getString("main_code").equals(o.getString("main_code")))
											.collect(Collectors.toList()).get(0);
									// The difference against the stored quantity is taken only
									// when the new quantity is nonzero. A new nn_qty of 0 gives a
									// difference of 0 even when 50 was stored, while stored 50 and
									// new 70 give 20.
									if (NumberUtils.notEqual(mnRow.getNumeric("nn_qty"), BigDecimal.ZERO)) {
										dsChangeParamRow.setNumeric("nn_qty_diff", NumberUtils.subtract(
												mnRow.getNumeric("nn_qty"), beforeUpdateMnMtrlRow.getNumeric("nn_qty")));
									} else {
										dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
									}
									if (NumberUtils.notEqual(mnRow.getNumeric("tn_qty"), BigDecimal.ZERO)) {
										dsChangeParamRow.setNumeric("tn_qty_diff", NumberUtils.subtract(
												mnRow.getNumeric("tn_qty"), beforeUpdateMnMtrlRow.getNumeric("tn_qty")));
									} else {
										dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
									}
									dsChangeParam.add(dsChangeParamRow);
								});
								if (!dsChangeParam.isEmpty()) {
									queueParam.setObject("ds_change", dsChangeParam);
									this.bsQueueCommonService.bsRefreshQueue(queueParam);
								}
								
							}
							
							// Child rows under a complex material are grouped by complex_mtrl_code
							// instead. amtrl_code is then the complex material, and one call
							// covers all its parts across the child orders.
							Map<String, List<DataRowImpl>> complexMtrlCodeMap = dsSubMo.stream()
									.filter(o -> o.existsAndNotEmpty("complex_mtrl_code"))
									.collect(Collectors.groupingBy(o -> o.getString("complex_mtrl_code")));
							Set<String> complexMtrlCodeKeys = complexMtrlCodeMap.keySet();
							// 存在复合料的 根据复合料取子工单用料信息至BS_QUEUE
							for (String complexMtrlCodeKey : complexMtrlCodeKeys) {
								DataRow queueParam = DataRowImpl.create();
								queueParam.setString("aorg_code", dsMoInfo.getString("org_code"));
								queueParam.setString("amo_code", dsMoInfo.getString("mo_code"));
								queueParam.setString("amtrl_code", complexMtrlCodeKey);
								List<DataRowImpl> dsChangeList = complexMtrlCodeMap.get(complexMtrlCodeKey);
								List<DataRowImpl> dsChangeParam = new ArrayList<>(16);
								dsChangeList.forEach(mnRow ->
								{
									DataRowImpl dsChangeParamRow = new DataRowImpl();
									dsChangeParamRow.setString("mo_code", mnRow.getString("mo_code"));
									dsChangeParamRow.setString("main_code", mnRow.getString("main_code"));
									dsChangeParamRow.setString("mtrl_code", mnRow.getString("mtrl_code"));
									dsChangeParamRow.setNumeric("nn_qty", mnRow.getNumeric("nn_qty"));
									dsChangeParamRow.setNumeric("tn_qty", mnRow.getNumeric("tn_qty"));

									String moCode = mnRow.getString("mo_code");
									String orgCode1 = event.getCurrentRow().getString("old_org_code");
									String mtrlCode = mnRow.getString("mtrl_code");
									String mainCode = mnRow.getString("main_code");
									String isMain = mnRow.getString("is_main");

									String mnSql = "select \n" + "nn_qty, \n" + "tn_qty \n" + "from bs_mn_mtrl \n"
											+ "where org_code = :org_code \n" + "and mn_code = :mn_code \n"
											+ "and mtrl_code = :mtrl_code \n" + "and main_code = :main_code \n"
											+ "and is_main = :is_main";
									DataRow mnParam = DataRowImpl.create();
									mnParam.setString("org_code", orgCode1);
									mnParam.setString("mn_code", moCode);
									mnParam.setString("mtrl_code", mtrlCode);
									mnParam.setString("main_code", mainCode);
									mnParam.setString("is_main", isMain);
									// Looks up the one stored usage row of the child by order,
									// material, main code and is_main, using the parent's old org
									// code.
									DataRow complexMnInfo = this.masterDaoHelper.selectOne(mnSql, mnParam);

									// nn_qty_diff is the submitted value minus the stored one when
									// the stored nn_qty is nonzero; otherwise it is 0.
									if (NumberUtils.notEqual(complexMnInfo.getNumeric("nn_qty"), BigDecimal.ZERO)) {
										dsChangeParamRow.setNumeric("nn_qty_diff", NumberUtils.subtract(
												mnRow.getNumeric("nn_qty"), complexMnInfo.getNumeric("nn_qty")));
									} else {
										dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
									}

									// tn_qty_diff is the submitted value minus the stored one when
									// the submitted tn_qty is nonzero; otherwise it is 0.
									if (NumberUtils.notEqual(mnRow.getNumeric("tn_qty"), BigDecimal.ZERO)) {
										dsChangeParamRow.setNumeric("tn_qty_diff", NumberUtils.subtract(
												mnRow.getNumeric("tn_qty"), complexMnInfo.getNumeric("tn_qty")));
									} else {
										dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
									}

									dsChangeParam.add(dsChangeParamRow);
								});
								if (!dsChangeParam.isEmpty()) {
									queueParam.setObject("ds_change", dsChangeParam);
									this.bsQueueCommonService.bsRefreshQueue(queueParam);
								}
							}
						}
					}
				}
			}
		}
		
	}

	@Override
	protected  void afterUpdateRow(UpdateRowEventObject event) {
		
		// Runs after the framework has written the order and its sub-rows, so the queries below
		// return the saved state. The org, MO and phase codes come from the parent row, taking the
		// new value before the old one.
		if (event.getModel() == this && "update".equals(event.getUpdateType())) {
			
			
			String orgCode = DataRowUtils.getStringOrOld(event.getParentRow(), "org_code");
			String moCode = DataRowUtils.getStringOrOld(event.getParentRow(), "mo_code");
			String phaseCode = DataRowUtils.getStringOrOld(event.getParentRow(), "phase_code");
			DataTable dsSubMo = event.getSourceDataTable().getExt().getObject("sub_mo", DataTable.class);
			DataRow moParams = DataRowImpl.create();
			moParams.setString("model_code", "bs_mo");
			moParams.setLong("check_type", 1);
			moParams.setString("org_code", orgCode);
			moParams.setString("mo_code", moCode);
			// The order is reloaded for is_complex_mo, erp_mo and the phase data that the
			// following steps use.
			DataRow dsMoInfo = this.checkHelper.checkData(moParams);
			
			String mnSql = "select bs_mn_mtrl.*, " + 
					" \n" + "bs_mtrl.mtrl_name, \n" + "bs_mtrl.mtrl_desc, \n" + "bs_mtrl.mtrl_spcl, \n"
					+ "bs_mtrl.mtrl_lev, \n" + "bs_mtrl.munit, \n" + "bs_mtrl.is_use_sku, \n" + "bs_mtrl.is_bomver_ctrl, \n"
					+ "bs_mtrl.mg_type, \n" + "bs_mtrl.is_led \n" + "from bs_mn_mtrl  \n"
					+ "left join bs_mtrl on  bs_mn_mtrl.org_code = bs_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n"
					+ "where bs_mn_mtrl.org_code = :org_code  \n" + "and bs_mn_mtrl.mn_code = :mn_code  ";
			
			String mnOptsSql = this.bsMoService.getMnOptsSql() + " where org_code = :org_code and mn_code = :mn_code";
			DataRow mnParam = DataRowImpl.create();
			mnParam.setString("org_code", orgCode);
			mnParam.setString("mn_code", moCode);
			// dsMnMtrl holds every saved usage row with its material details. It is reused later
			// for the bsp0001 queue lookups by order, seq, material and main code, and dsMnOpts
			// for the usage-versus-substitute check.
			DataTable dsMnMtrl = this.masterDaoHelper.select(mnSql, mnParam);
			DataTable dsMnOpts = this.masterDaoHelper.select(mnOptsSql, mnParam);
			
			if(dsMnMtrl.isNotEmpty()) {
				// Verification 13 runs over all saved usage with isImport n, even when only
				// substitutes were changed.
				this.bsService.importVerification13(dsMnMtrl, "n");
			}
			
			DataRow mtrllocParam = DataRowImpl.create();
			mtrllocParam.setString("org_code", orgCode);
			mtrllocParam.setString("mo_code", moCode);
			String mtrllocSql = this.bsMoService.getMoMtrlloc() + " where org_code = :org_code and mo_code = :mo_code";
			// Material location rows of the order. A main item whose main code has one must also
			// pass the tn_qty_s range check below.
			DataTable dsMtrlloc = this.masterDaoHelper.select(mtrllocSql, mtrllocParam);

			if (event.getCurrentRow().existsAndNotEmpty("bs_mn_mtrl")) {
				// Runs only when usage was submitted, but over every saved row. Each row gets the
				// phase and product codes that later verifications read, and its dosage must lie
				// between 0 and QTY_MAX_VALUE.
				dsMnMtrl.forEach(row -> {
					// 赋值 阶段代码 产品代码
					row.setString("phase_code", phaseCode);
					row.setString("prod_code",DataRowUtils.getStringOrOld(event.getParentRow(), "prod_code"));
					//dosage不能小于0校验
					this.checkHelper.checkNumberDataRow(row,"dosage",65536L,BigDecimal.ZERO,DbConstants.QTY_MAX_VALUE);
					if ("y".equals(row.getString("is_main"))) {
						boolean judgeExist = dsMtrlloc.stream()
								.anyMatch(o -> row.getString("main_code").equals(o.getString("main_code"))
										&& "y".equals(o.getString("is_main")));
						if (judgeExist) {
							// A tn_qty_s range failure is reported with message bs.msg.2972
							// instead of the framework's own error.
							try {
								this.checkHelper.checkNumberDataRow(row,"tn_qty_s",65536L,BigDecimal.ZERO,
										DbConstants.QTY_MAX_VALUE);
							} catch (Exception e) {
								throw new BusinessException(this.messageHelper.get("bs.msg.2972"));
							}
						}
					}
				});
				// 验证 bs_mn_mtrl
				this.importVerification04(dsMnMtrl, "n");
				// Order types 1 and 2 get an extra usage check in judeMoTyeToBsMnMtrl, keyed by
				// the old product code and order type.
				int moType = event.getParentRow().getInt("old_mo_type");
				String prodCode = event.getParentRow().getString("old_prod_code");
				if (1 == moType || 2 == moType) {
					// bs_mn_mtrl  mo_type prod_code
					DataRow params = DataRowImpl.create();
					params.setString("prod_code", prodCode);
					params.setObject("bs_mn_mtrl", dsMnMtrl);
					params.setInt("mo_type", moType);
					this.bsService.judeMoTyeToBsMnMtrl(params);
				}
				
			}
			
			// Usage and substitute rows are cross-checked only when both exist after the save.
			if(dsMnMtrl.isNotEmpty() && dsMnOpts.isNotEmpty()) {
				DataRow judgeParam = new DataRowImpl();
				judgeParam.setObject("bs_mn_mtrl", dsMnMtrl);
				judgeParam.setObject("bs_mn_opts", dsMnOpts);
				// 验证 替代料和用料
				this.bsService.judgeMnMtrlWithMnOpts(judgeParam);
			}
			
			if(event.getCurrentRow().existsAndNotEmpty("bs_mn_mtrl") || event.getCurrentRow().existsAndNotEmpty("bs_mn_opts")) {
				
				// 阶段参数 MESPP0016 为1时 新增MES0003的bs_queue
				int mespp0016 = this.bsPhasePrmService.getInt(orgCode, phaseCode,"mespp0016", false);
				// When phase parameter mespp0016 is 1, a bs_queue row of type MES0003 with source
				// type 41 is written. A plain order gets one row; a complex order gets one row per
				// child order instead. Each row has its own queue_inc sequence value and
				// BS_TRX_CODE transaction code, trx_seq 1, and post and delete flags set to n.
				if (1 == mespp0016) {
					if("n".equals(dsMoInfo.getString("is_complex_mo"))) {
							DataRow bsQueueParam = DataRowImpl.create();
							bsQueueParam.setLong("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
							bsQueueParam.setString("org_code", orgCode);

							DataRow codeParams = DataRowImpl.create();
							codeParams.setString("org_code", orgCode);
							codeParams.setString("dn_rule_code", "BS_TRX_CODE");
							String aTrxCode = this.bsService.createCode(codeParams);

							bsQueueParam.setString("trx_code", aTrxCode);
							bsQueueParam.setInt("trx_seq", 1);
							bsQueueParam.setDate("trx_date", this.masterDaoHelper.getServerDateTime());
							bsQueueParam.setString("trx_by", this.requestHelper.getUser().getUserCode());
							bsQueueParam.setString("trx_type", "MES0003");
							// 来源类型 opt_src_type 41
							bsQueueParam.setInt("opt_src_type", 41);
							bsQueueParam.setString("erp_mo", dsMoInfo.getString("erp_mo"));
							bsQueueParam.setString("mo_code", moCode);
							bsQueueParam.setNumeric("post_num", BigDecimal.ZERO);
							bsQueueParam.setString("trx_post", "n");
							bsQueueParam.setString("is_del", "n");
							this.masterDaoHelper.insertTable("bs_queue", bsQueueParam);
					}else {
						// 工单为复合单,为各子工单生成queue
						String complexMoCode = dsMoInfo.getString("mo_code");// 复合工单

                        // 取子工单 mo_code erp_mo prod_code
						String dsCmpSql = "select mo_code, erp_mo, prod_code \n" + "from bs_mo \n"
								+ "where org_code = :org_code \n" + "and complex_mo_code = :complex_mo_code";
						DataRow cmpParam = DataRowImpl.create();
						cmpParam.setString("org_code", orgCode);
						cmpParam.setString("complex_mo_code", complexMoCode);
						// The child orders are the bs_mo rows whose complex_mo_code is this order.
						// Each child's erp_mo and mo_code go into its own queue row.
						DataTable dsCmp = this.masterDaoHelper.select(dsCmpSql, cmpParam);

						dsCmp.forEach(row -> {
								DataRow bsQueueParam1 = DataRowImpl.create();
								bsQueueParam1.setLong("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
								bsQueueParam1.setString("org_code", orgCode);

								DataRow codeParams1 = DataRowImpl.create();
								codeParams1.setString("org_code", orgCode);
								codeParams1.setString("dn_rule_code", "BS_TRX_CODE");
								String aTrxCode1 = this.bsService.createCode(codeParams1);

								bsQueueParam1.setString("trx_code", aTrxCode1);
								bsQueueParam1.setInt("trx_seq", 1);
								bsQueueParam1.setDate("trx_date", this.masterDaoHelper.getServerDateTime());
								bsQueueParam1.setString("trx_by", this.requestHelper.getUser().getUserCode());
								bsQueueParam1.setString("trx_type", "MES0003");
								// 来源类型 opt_src_type 41
								bsQueueParam1.setInt("opt_src_type", 41);
								bsQueueParam1.setString("erp_mo", row.getString("erp_mo"));
								bsQueueParam1.setString("mo_code", row.getString("mo_code"));
								bsQueueParam1.setNumeric("post_num", BigDecimal.ZERO);
								bsQueueParam1.setString("trx_post", "n");
								bsQueueParam1.setString("is_del", "n");
								this.masterDaoHelper.insertTable("bs_queue", bsQueueParam1);
						});

					}
					
				}
				
				
				
			}

			// 复合工单下子工单变更前的用料
			String dsComplexMnMtrlBeforeUpdateSql = bsMoService.getMnMtrlSql()+
					" where mn_code in "+
					"(select mo_code from bs_mo where org_code = :org_code and complex_mo_code = :mo_code  and is_complex_mo = :is_complex_mo)";
			// The child usage is read here, before the complex-order sync below rewrites it. The
			// bsp0001 queue branch later diffs the synced child rows against this snapshot, so
			// this read must stay ahead of the sync.
			DataRow complexMnMtrlBeforeUpdateParam = DataRowImpl.create();
			complexMnMtrlBeforeUpdateParam.setString("org_code", dsMoInfo.getString("org_code"));
			complexMnMtrlBeforeUpdateParam.setString("mo_code", dsMoInfo.getString("mo_code"));
			complexMnMtrlBeforeUpdateParam.setString("is_complex_mo","n");
			DataTable dsComplexMnMtrlBeforeUpate = this.masterDaoHelper.select(dsComplexMnMtrlBeforeUpdateSql,complexMnMtrlBeforeUpdateParam);


			// 复合工单用料变更同步至子工单用料
			if("y".equals(dsMoInfo.getString("is_complex_mo")) && event.getCurrentRow().existsAndNotEmpty("bs_mn_mtrl")) {
				// Only a complex order with submitted usage copies its changes to the child
				// orders. Each sub_mo row names its child order in mo_code and its operation in
				// _update_type_.
				String complexMoCode = dsMoInfo.getString("mo_code");
				String dsCmpSql = "select org_code, mo_code, erp_mo, prod_code \n"
						+ "from bs_mo \n"
						+ "where org_code = :org_code \n"
						+ "and complex_mo_code = :complex_mo_code";
				DataRow cmpParam = DataRowImpl.create();
				cmpParam.setString("org_code", orgCode);
				cmpParam.setString("complex_mo_code", complexMoCode);
				DataTable dsCmpMo = this.masterDaoHelper.select(dsCmpSql, cmpParam);
				DataTable dsMnMtrlFromComplexMo = event.getCurrentRow().getObject("bs_mn_mtrl", DataTable.class);

				// Rows are split by operation. Inserts and deletes are taken whatever _is_complex
				// holds. Updates are taken only when _is_complex is absent or n, because
				// complex-material updates go through the ratio block below.
				List<DataRowImpl> dsInsertMn = dsSubMo.stream().filter(o -> "insert".equals(o.getString("_update_type_"))).collect(Collectors.toList());
				List<DataRowImpl> dsDelMn = dsSubMo.stream().filter(o -> "delete".equals(o.getString("_update_type_"))).collect(Collectors.toList());
				List<DataRowImpl> dsUpdate = dsSubMo.stream().filter(o -> "update".equals(o.getString("_update_type_")) && (o.notExists("_is_complex") || "n".equals(o.getString("_is_complex")))).collect(Collectors.toList());
			
				if (!dsSubMo.isEmpty()) {
					// Complex-material updates are the rows flagged _is_complex y, grouped by
					// complex_mtrl_code.
					List<DataRowImpl> cmpMtrlList = dsSubMo.stream().filter(o -> (o.exists("_is_complex") && "update".equals(o.getString("_update_type_")) && "y".equals(o.getString("_is_complex")))).collect(Collectors.toList());
					Map<String, List<DataRowImpl>> complexMtrlCodeMap = cmpMtrlList.stream().collect(Collectors
							.groupingBy(o -> o.getString("complex_mtrl_code")));
					Set<String> complexMtrlCodeKeys = complexMtrlCodeMap.keySet();
					// 修改复合工单 变更复合料数量 同步更新子工单用料
					for (String complexMtrlCodeKey : complexMtrlCodeKeys) {
						List<DataRowImpl> mtrlList = complexMtrlCodeMap.get(complexMtrlCodeKey);
						List<DataRowImpl> someMtrlList = new ArrayList<>(16);
                        // 去重 求对应数量
						mtrlList.forEach( row ->{
							if(someMtrlList.stream().anyMatch(o -> row.getString("mtrl_code").equals(o.getString("mtrl_code")))) {
								someMtrlList.stream().filter(o -> row.getString("mtrl_code").equals(o.getString("mtrl_code"))).
										forEach(mtrlRow -> {
											mtrlRow.setNumeric("nn_qty", NumberUtils.add(row.getNumeric("nn_qty"), mtrlRow.getNumeric("nn_qty")));
											mtrlRow.setNumeric("tn_qty", NumberUtils.add(row.getNumeric("tn_qty"), mtrlRow.getNumeric("tn_qty")));
										});
							}else {
								DataRowImpl mtrlInfo = new DataRowImpl();
								mtrlInfo.setString("mtrl_code",row.getString("mtrl_code"));
								mtrlInfo.setNumeric("nn_qty",row.getNumeric("nn_qty"));
								mtrlInfo.setNumeric("tn_qty",row.getNumeric("tn_qty"));
								mtrlInfo.setNumeric("board_qty",row.getNumeric("board_qty"));
								someMtrlList.add(mtrlInfo);
							}
						});
						// 取第一个数据计算出比例 只校验数量对应比率是否一致
						BigDecimal boardTempToNnQty = NumberUtils.divide(someMtrlList.get(0).getNumeric("nn_qty"),someMtrlList.get(0).getNumeric("board_qty"));
						BigDecimal boardTempToTnQty = NumberUtils.divide(someMtrlList.get(0).getNumeric("tn_qty"),someMtrlList.get(0).getNumeric("board_qty"));
						// 取得去重后该复合料下的所有用料
						StringBuilder mtrlCodeListForErr = new StringBuilder();
						StringBuilder boardQtyListForErr = new StringBuilder();
						// Builds two lists for the error message. Material codes, each prefixed
						// with bs.msg.3014, are joined by the stop sign, and board quantities are
						// joined by the colon. deleteCharAt then removes the last character of
						// each list.
						someMtrlList.stream().map(o -> o.getString("mtrl_code")).distinct().forEach(mtrlCode -> {
							DataRowImpl mtrlRow  = someMtrlList.stream().filter(o -> mtrlCode.equals(o.getString("mtrl_code"))).collect(Collectors.toList()).get(0);
							String errMtrlString = this.messageHelper.get("bs.msg.3014")+mtrlRow.getString("mtrl_code");
							mtrlCodeListForErr.append(errMtrlString).append(this.messageHelper.get("common.stopsign"));
							boardQtyListForErr.append(NumberUtils.toStr(mtrlRow.getNumeric("board_qty"))).append(this.messageHelper.get("common.colon"));
						});
						if (mtrlCodeListForErr.length() > 0) {
							mtrlCodeListForErr.deleteCharAt(mtrlCodeListForErr.length() - 1);
						}
						if (boardQtyListForErr.length() > 0) {
							boardQtyListForErr.deleteCharAt(boardQtyListForErr.length() - 1);
						}
						// 比率不一致则不允许保存
						someMtrlList.forEach(row ->{
							BigDecimal ratioForNnQty = NumberUtils.divide(row.getNumeric("nn_qty"),row.getNumeric("board_qty"));
							BigDecimal ratioForTnQty = NumberUtils.divide(row.getNumeric("tn_qty"),row.getNumeric("board_qty"));
							if(NumberUtils.notEqual(ratioForNnQty,boardTempToNnQty) || NumberUtils.notEqual(ratioForTnQty,boardTempToTnQty)){
								throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.3013",new Object[] {mtrlCodeListForErr.toString(),boardQtyListForErr.toString()}));
							}
						});
                        // 更新子工单 该复合料下所有用料数据
						String updateCmpMnSql = "update bs_mn_mtrl set \n" +
								"nn_qty= :nn_qty, \n"+
								"tn_qty = :tn_qty, \n"+
								"nn_qty_s = :nn_qty, \n"+
								"tn_qty_s = :tn_qty \n"+
								"where org_code=:org_code and mn_code=:mo_code and main_code=:main_code and mtrl_code = :mtrl_code ";
						// The update runs on the unmerged rows of the group. nn_qty_s and tn_qty_s
						// are then set to the totals of each touched usage group.
						this.masterDaoHelper.batchUpdate(updateCmpMnSql,mtrlList);
						// Each distinct group of org, child order and main code is read again, and
						// its nn_qty_s and tn_qty_s are set to the sums of its nn_qty and tn_qty.
						// A group holding rows of 40 and 60 gets nn_qty_s 100 on both rows.
						mtrlList.stream().map(o -> Arrays.asList(o.getString("org_code"), o.getString("mo_code"), o.getString("main_code"))).distinct().forEach(key -> {
							DataRow groupParam = DataRowImpl.create();
							groupParam.setString("org_code", key.get(0));
							groupParam.setString("mn_code", key.get(1));
							groupParam.setString("main_code", key.get(2));
							DataTable dsGroupMn = this.masterDaoHelper.select(bsMoService.getMnMtrlSql()
									+ " where org_code = :org_code and mn_code = :mn_code and main_code = :main_code ", groupParam);
							groupParam.setNumeric("nn_qty_s", dsGroupMn.stream().map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add));
							groupParam.setNumeric("tn_qty_s", dsGroupMn.stream().map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add));
							this.masterDaoHelper.update("update bs_mn_mtrl set nn_qty_s = :nn_qty_s, tn_qty_s = :tn_qty_s \n"
									+ "where org_code = :org_code and mn_code = :mn_code and main_code = :main_code ", groupParam);
						});

					}
				}
				
			    // 批量更新子工单
				dsCmpMo.forEach(row -> {
					
					// Each child order receives the inserts, deletes and updates that name its
					// mo_code. Rows for other children are filtered out inside each step.
					String cmpOrgCode = row.getString("org_code");
					String cmpMoCode = row.getString("mo_code");
					// 新增 
					if(!dsInsertMn.isEmpty()) {
						String mnMtrlSql = bsMoService.getMnMtrlSql() +
								"where org_code = :org_code \n" + "and mn_code = :mo_code ";
						DataRow mnMtrlParam = DataRowImpl.create();
						mnMtrlParam.setString("org_code", row.getString("org_code"));
						mnMtrlParam.setString("mo_code", row.getString("mo_code"));
						// The child's stored usage gives the highest current seq and shows which
						// main-code groups already exist.
						DataTable dsCmpMnMtrl = this.masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
						// A child MO without usage rows counts as a maximum of 0. New rows
						// take seq values above the current maximum; with a maximum of 5, the
						// first inserted row gets 6, the next 7, and so on.
						AtomicLong cmpMaxSeq = new AtomicLong(dsCmpMnMtrl.stream().mapToLong(o -> o.getLong("seq")).max().orElse(0L));
						// 从当前最大序号的下一个开始
						cmpMaxSeq.getAndIncrement();

                        DataTable subMoMn = new DataTable();
						subMoMn.addRows(dsInsertMn.stream().filter(subMoRow ->row.getString("mo_code").equals(subMoRow.getString("mo_code"))).collect(Collectors.toList()));
						// 按复合子工单信息增加用料信息
						if(subMoMn.isNotEmpty()) {
							// Inserted rows are grouped by main_code, and the make-up of each
							// group decides how its rows are written.
							Map<String,List<DataRowImpl>> mainCodeMap = subMoMn.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
							Set<String> mainCodeKeys = mainCodeMap.keySet();
							for (String mainCodeKey : mainCodeKeys) {
								List<DataRowImpl> mainList = mainCodeMap.get(mainCodeKey);
								boolean allIsMain = mainList.stream().allMatch(o -> "y".equals(o.getString("is_main")));
								// A group made only of main items inserts just its first row, as a
								// new main item whose nn_qty_s and tn_qty_s equal its own nn_qty
								// and tn_qty.
								if(allIsMain) {
									// 主项增加
									DataRow sonMnParam = DataRowImpl.create();
									sonMnParam.addAll(mainList.get(0));
									sonMnParam.setString("org_code", row.getString("org_code"));
									sonMnParam.setString("mn_code", cmpMoCode);
									sonMnParam.setLong("seq", cmpMaxSeq.getAndIncrement());
									sonMnParam.setInt("mn_src_type", 2);
									sonMnParam.setString("mot_merge", "n");
									sonMnParam.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
									sonMnParam.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
									sonMnParam.setNumeric("nn_qty_s", mainList.get(0).getNumeric("nn_qty"));
									sonMnParam.setNumeric("tn_qty_s", mainList.get(0).getNumeric("tn_qty"));
									this.masterDaoHelper.insertTable("bs_mn_mtrl",sonMnParam);
								}else {
									boolean allNoIsMain = mainList.stream().allMatch(o -> "n".equals(o.getString("is_main")));
									// Non-main rows are added only to a group the child already
									// has. The group totals become the existing sum plus the
									// inserted sum. Existing rows of 100 and 50 plus an inserted
									// 30 give 180, written to the existing rows through
									// updateTable (keyed by old org, mn_code and seq) and to the
									// new rows before they are inserted.
									if(allNoIsMain) {
                                        // 子工单存在该主项时才新增
                                           if(dsCmpMnMtrl.stream().anyMatch(o -> mainCodeKey.equals(o.getString("main_code")))) {
                                               // 取主项下所有用料
                                               List<DataRowImpl> cmpMnMtrlList = dsCmpMnMtrl.stream().filter(o -> mainCodeKey.equals(o.getString("main_code"))).collect(Collectors.toList());
                                               List<DataRowImpl> insertMnMainList = mainList.stream().filter(o -> mainCodeKey.equals(o.getString("main_code"))).collect(Collectors.toList());
                                               // 求出子工单该用料组下总数量 更新nn_qty_s tn_qty_s
											   BigDecimal cmpNnQtys = cmpMnMtrlList.stream().map(o-> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
											   BigDecimal cmpTnQtys = cmpMnMtrlList.stream().map(o-> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
											   BigDecimal insertNnQtys = insertMnMainList.stream().map(o-> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
											   BigDecimal insertTnQtys = insertMnMainList.stream().map(o-> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
											   BigDecimal finalNnQtys = NumberUtils.add(cmpNnQtys,insertNnQtys);
											   BigDecimal finalTnQtys = NumberUtils.add(cmpTnQtys,insertTnQtys);
											   insertMnMainList.forEach(o -> {
													o.setNumeric("nn_qty_s",finalNnQtys);
													o.setNumeric("tn_qty_s",finalTnQtys);
												});
											   cmpMnMtrlList.forEach(o -> {
                                                   DataRow cmpUpdateMnParam = DataRowImpl.create();
												   cmpUpdateMnParam.setObject("old_org_code",o.getString("org_code"));
												   cmpUpdateMnParam.setObject("old_mn_code",o.getString("mn_code"));
												   cmpUpdateMnParam.setObject("old_seq",o.getLong("seq"));
												   cmpUpdateMnParam.setObject("old_nn_qty_s",o.getNumeric("nn_qty_s"));
												   cmpUpdateMnParam.setObject("old_tn_qty_s",o.getNumeric("tn_qty_s"));

												   cmpUpdateMnParam.setObject("nn_qty_s",finalNnQtys);
												   cmpUpdateMnParam.setObject("tn_qty_s",finalTnQtys);
												   this.masterDaoHelper.updateTable("bs_mn_mtrl",cmpUpdateMnParam);
											   });
											   insertMnMainList.forEach(o ->{
                                                   DataRow insertMnParam = DataRowImpl.create();
                                                   insertMnParam.addAll(o);
                                                   insertMnParam.setString("org_code", cmpOrgCode);
                                                   insertMnParam.setString("mn_code", cmpMoCode);
                                                   insertMnParam.setLong("seq", cmpMaxSeq.getAndIncrement());
                                                   insertMnParam.setInt("mn_src_type", 2);
                                                   insertMnParam.setString("mot_merge", "n");
                                                   insertMnParam.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
                                                   insertMnParam.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
												   this.masterDaoHelper.insertTable("bs_mn_mtrl",insertMnParam);
												});
										   }
									}else {
										// A group mixing main and non-main items inserts every
										// row, each with the next seq and with nn_qty_s and
										// tn_qty_s set to the group's submitted sum.
										BigDecimal nnQtys = mainList.stream().map(o-> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
										BigDecimal tnQtys = mainList.stream().map(o-> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
										mainList.forEach(o -> {
											o.setNumeric("nn_qty_s",nnQtys);
											o.setNumeric("tn_qty_s",tnQtys);
										});
										mainList.forEach(o -> {
											DataRow insertParam = new DataRowImpl();
											insertParam.addAll(o);
											insertParam.setString("org_code", cmpOrgCode);
											insertParam.setString("mn_code",cmpMoCode);
											insertParam.setLong("seq", cmpMaxSeq.getAndIncrement());
											insertParam.setInt("mn_src_type", 2);
											insertParam.setString("not_merge","n");
											insertParam.setNumeric("audit_uncmp_qty", BigDecimal.ZERO);
											insertParam.setNumeric("audit_cmp_qty", BigDecimal.ZERO);
											this.masterDaoHelper.insertTable("bs_mn_mtrl",insertParam);
										});
									}

								}

							}
						}

					}
					// 删除
					if(!dsDelMn.isEmpty()) {
						// 原子工单的所有用料信息
						String mnMtrlSql = bsMoService.getMnMtrlSql() +
								"where org_code = :org_code \n" + "and mn_code = :mo_code ";
						DataRow mnMtrlParam = DataRowImpl.create();
						mnMtrlParam.setString("org_code", row.getString("org_code"));
						mnMtrlParam.setString("mo_code", row.getString("mo_code"));
						// The child's stored usage is needed to find the main row of a group whose
						// non-main items are being deleted.
						DataTable dsCmpMnMtrl = this.masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
                        // 删除替代料
						String delOptsSql = "delete from bs_mn_opts \n"+
								"where org_code = :org_code \n"+
								"and mn_code = :mn_code \n" +
								"and seq = :seq ";
						// 按主项分组
						List<DataRowImpl> delCmpMn = dsDelMn.stream().filter(o ->row.getString("mo_code").equals(o.getString("mo_code"))).collect(Collectors.toList());
						// Deleted rows for this child, grouped by main code.
						Map<String,List<DataRowImpl>> mainCodeMap = delCmpMn.stream().collect(Collectors.groupingBy(o -> o.getString("main_code")));
						Set<String> mainCodeKeys = mainCodeMap.keySet();
						for (String mainCodeKey : mainCodeKeys) {
							List<DataRowImpl> mainList = mainCodeMap.get(mainCodeKey);
							boolean existIsMain = mainList.stream().anyMatch(o -> "y".equals(o.getString("is_main")));
							// When the group includes a main item, the substitutes of each listed
							// seq are deleted first, and then every usage row under that main code
							// is deleted, not only the listed ones.
							if(existIsMain) {
								//先删除对应替代料 再删除主项下所有用料
								mainList.forEach(o -> {
									DataRow optsParam = DataRowImpl.create();
									optsParam.setString("org_code",row.getString("org_code"));
									optsParam.setString("mn_code",row.getString("mo_code"));
									optsParam.setLong("seq",o.getLong("seq"));
									this.masterDaoHelper.update(delOptsSql, optsParam);
								});
								String delSql = "delete from bs_mn_mtrl \n"+
										"where org_code = :org_code \n"+
										"and mn_code = :mn_code \n"+
										"and main_code = :main_code";
								DataRow delParam = DataRowImpl.create();
								delParam.setString("org_code",row.getString("org_code"));
								delParam.setString("mn_code",row.getString("mo_code"));
								delParam.setString("main_code",mainCodeKey);
								this.masterDaoHelper.update(delSql, delParam);
							}
							boolean allNotIsMain = mainList.stream().allMatch(o -> "n".equals(o.getString("is_main")));
							// When the group holds only non-main items, their substitutes are
							// deleted by seq. The main row's totals are reduced by the deleted sum
							// and written to the whole group, then each listed material is
							// deleted. A main nn_qty_s of 180 with 30 deleted leaves 150.
							if(allNotIsMain) {
								BigDecimal nnQtys = mainList.stream().map(o-> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
								BigDecimal tnQtys = mainList.stream().map(o-> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
								mainList.forEach(o->{
									DataRow optsParam = DataRowImpl.create();
									optsParam.setString("org_code",row.getString("org_code"));
									optsParam.setString("mn_code",row.getString("mo_code"));
									optsParam.setLong("seq",o.getLong("seq"));
									this.masterDaoHelper.update(delOptsSql, optsParam);
								});
								DataRowImpl mainRow = dsCmpMnMtrl.stream().filter(o -> "y".equals(o.getString("is_main")) && mainCodeKey.equals(o.getString("main_code"))).collect(Collectors.toList()).get(0);
								BigDecimal needUpdateNnQtys = NumberUtils.subtract(mainRow.getNumeric("nn_qty_s"),nnQtys);
								BigDecimal needUpdateTnQtys = NumberUtils.subtract(mainRow.getNumeric("tn_qty_s"),tnQtys);
								String updateSql = "update bs_mn_mtrl set \n" +
										"nn_qty_s= :nn_qty_s, \n"+
										"tn_qty_s = :tn_qty_s \n"+
										"where org_code=:org_code and mn_code=:mn_code and main_code=:main_code ";
								DataRow updateParam = DataRowImpl.create();
								updateParam.setString("org_code",row.getString("org_code"));
								updateParam.setString("mn_code",row.getString("mo_code"));
								updateParam.setString("main_code",mainCodeKey);
								updateParam.setNumeric("nn_qty_s",needUpdateNnQtys);
								updateParam.setNumeric("tn_qty_s",needUpdateTnQtys);
								this.masterDaoHelper.update(updateSql,updateParam);
								String delSql = "delete from bs_mn_mtrl \n"+
										"where org_code = :org_code \n"+
										"and mn_code = :mn_code \n"+
										"and mtrl_code = :mtrl_code \n"+
										"and main_code = :main_code";
								//逐个删除非主项用料
								mainList.forEach(o -> {
									DataRow delParam1 = DataRowImpl.create();
									delParam1.setString("org_code",row.getString("org_code"));
									delParam1.setString("mn_code",row.getString("mo_code"));
									delParam1.setString("main_code",mainCodeKey);
									delParam1.setString("mtrl_code",o.getString("mtrl_code"));
									this.masterDaoHelper.update(delSql, delParam1);
								});
							}
						}
					}
					// 更新
					if(!dsUpdate.isEmpty()) {
						// Non-complex updates for this child, grouped by main code. Groups the
						// child does not have are skipped.
						Map<String, List<DataRowImpl>> mainCodeList = dsUpdate.stream().filter(o -> row.getString("mo_code").equals(o.getString("mo_code"))).collect(Collectors
								.groupingBy(o -> o.getString("main_code")));
						// 原子工单的所有用料信息
						String sonMnSql = bsMoService.getMnMtrlSql()
								+ " where org_code = :org_code and mn_code = :mn_code ";
						DataRow sonMnParam = DataRowImpl.create();
						sonMnParam.setString("org_code", row.getString("org_code"));
						sonMnParam.setString("mn_code", row.getString("mo_code"));
						DataTable dsSonMn = this.masterDaoHelper.select(sonMnSql, sonMnParam);
						Set<String> mainCodekey = mainCodeList.keySet();
						for (String mainCode : mainCodekey) {
							//取要修改的料 子工单对应用料组中未修改的用料数量一并叠加
							List<String> mtrlCodeList = mainCodeList.get(mainCode).stream().map(o -> o.getString("mtrl_code")).collect(Collectors.toList());
							// 存在主项判断
							if(dsSonMn.stream().anyMatch(o -> o.getString("main_code").equals(mainCode))) {
								DataTable updateTable = new DataTable();
								updateTable.addRows(dsSonMn.stream().filter(o -> o.getString("main_code").equals(mainCode)).collect(Collectors.toList()));
								// 子工单该主项下未修改的用料
								List<DataRowImpl> listFromCmpMn = dsSonMn.stream().filter(o -> mainCode.equals(o.getString("main_code")) && !mtrlCodeList.contains(o.getString("mtrl_code"))).collect(Collectors.toList());
								// The new group total is the stored quantities of untouched
								// materials plus the submitted quantities. A group with A at 50
								// unchanged and B changed from 30 to 40 gets nn_qty_s 90.
								BigDecimal nnQtysFromCmpMn = listFromCmpMn.stream().map(o-> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
								BigDecimal tnQtysFromCmpMn = listFromCmpMn.stream().map(o-> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
								// 修改的用料

								BigDecimal nnQtys = mainCodeList.get(mainCode).stream().map(o-> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
								BigDecimal tnQtys = mainCodeList.get(mainCode).stream().map(o-> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
								BigDecimal finalNnQtys = NumberUtils.add(nnQtysFromCmpMn,nnQtys);
								BigDecimal finalTnQtys = NumberUtils.add(tnQtysFromCmpMn,tnQtys);
								// 更新所有nn_qty_s tn_qty_s
								String updateSql = "update bs_mn_mtrl set \n" +
										"nn_qty_s= :nn_qty_s, \n"+
										"tn_qty_s = :tn_qty_s \n"+
										"where org_code=:org_code and mn_code=:mn_code and main_code=:main_code ";
								DataRow updateParam = DataRowImpl.create();
								updateParam.setString("org_code",row.getString("org_code"));
								updateParam.setString("mn_code",row.getString("mo_code"));
								updateParam.setString("main_code",mainCode);
								updateParam.setNumeric("nn_qty_s",finalNnQtys);
								updateParam.setNumeric("tn_qty_s",finalTnQtys);
								this.masterDaoHelper.update(updateSql,updateParam);
								String updateCmpMnSql1 = "update bs_mn_mtrl set \n" +
										"nn_qty= :nn_qty, \n"+
										"tn_qty = :tn_qty \n"+
										"where org_code=:org_code and mn_code=:mo_code and main_code=:main_code and mtrl_code = :mtrl_code ";
								// Each submitted row's nn_qty and tn_qty are then written, with
								// its own mo_code naming the child order.
								masterDaoHelper.batchUpdate(updateCmpMnSql1,mainCodeList.get(mainCode));

							}
						}
					}
					
					
					
				});
				
			}


			
			// One log entry is made per submitted usage and substitute row, all with event
			// EVT_MES00010 and doc_src_type 3. The _update_type_ marker is removed from the logged
			// copy. All entries are written in one insertBsDocLog call.
			List<BsLogDto> bsLogDtoList = new ArrayList<>();
			DataRow dataRowTemp = DataRowImpl.create();
			//此处bs_mn_mtrl
			if(event.getParentRow().exists("bs_mn_mtrl")) {
				DataTable bsMnMtrl = event.getParentRow().getObject("bs_mn_mtrl", DataTable.class);
				bsMnMtrl.forEach(row -> {
						BsLogDto bsLogDto = new BsLogDto();
						bsLogDto.getBody().setString("org_code", orgCode);
						bsLogDto.getBody().setString("evt_code", "EVT_MES00010");
						bsLogDto.getBody().setString("doc_code", moCode);
						bsLogDto.getBody().setInt("doc_src_type", 3);
						DataRow logRow = new DataRowImpl();
						logRow.addAll(row);
						logRow.remove("_update_type_");
						bsLogDto.add("bs_mn_mtrl").addAll(logRow);
						bsLogDtoList.add(bsLogDto);
				});
			}
			
			if(event.getParentRow().exists("bs_mn_opts")) {
				DataTable bsMnOpts = event.getParentRow().getObject("bs_mn_opts", DataTable.class);
				bsMnOpts.forEach(row -> {
						BsLogDto bsLogDto = new BsLogDto();
						bsLogDto.getBody().setString("org_code", orgCode);
						bsLogDto.getBody().setString("evt_code", "EVT_MES00010");
						bsLogDto.getBody().setString("doc_code", moCode);
						bsLogDto.getBody().setInt("doc_src_type", 3);
						DataRow logRow = new DataRowImpl();
						logRow.addAll(row);
						logRow.remove("_update_type_");
						bsLogDto.add("bs_mn_opts").addAll(logRow);
						bsLogDtoList.add(bsLogDto);
				});
			}
			this.bsService.insertBsDocLog(bsLogDtoList);

			// 变更基本用料 呼叫queue
			if(event.getCurrentRow().exists("bs_mn_mtrl")) {
				List<DataRowImpl> bsMnMtrlList = event.getCurrentRow().getObject("bs_mn_mtrl", DataTable.class)
						.stream().filter(o -> "update".equals(o.getString("_update_type_"))).collect(Collectors.toList());
				DataTable dsChangeMnMtrl = new DataTable();
				dsChangeMnMtrl.addRows(bsMnMtrlList);
				if(dsChangeMnMtrl.isNotEmpty()) {
					// When bsp0001 is 1, the differences are built here, after the save and after
					// the child sync, instead of in beforeUpdateRow.
					int bsp0001 =this.bsPhasePrmService.getInt(dsMoInfo.getString("org_code"),
							dsMoInfo.getString("phase_code"), "bsp0001", true);
					if(1 == bsp0001) {
						// 如果阶段参数启用 记录Trx至Queue
						// main 分组
						DataRow mainRow = this.bsService.dealDsMnMtrl(dsMnMtrl);
						if("n".equals(dsMoInfo.getString("is_complex_mo"))) {
							// For a plain order, changed rows are grouped by their old main code.
							// Each main code gets one queue call whose entries are built from
							// every main code in its list.
							List<String> dsMnMainCodeList = dsChangeMnMtrl.stream().map(o ->o.getString("old_main_code")).distinct().collect(Collectors.toList());
							for (String mainCode : dsMnMainCodeList) {
								if(mainRow.exists(mainCode)) {
									List<String> mainCodeList = (List<String>) mainRow.getObject(mainCode, List.class);
									List<DataRowImpl> dsChangeList = new ArrayList<>(16);
									List<DataRowImpl> dsChangeParam = new ArrayList<>(16);
									for(String main: mainCodeList) {
										// Rows are collected only if they carry nn_qty or tn_qty.
										// The list grows with each main code in the loop, and the
										// filters below pick the rows of the current main code.
										dsChangeList
												.addAll(dsChangeMnMtrl.stream()
														.filter(o -> main.equals(o.getString("old_main_code"))
																&& (o.exists("nn_qty") || o.exists("tn_qty")))
														.collect(Collectors.toList()));
										// 与主项不相同
										if(!main.equals(mainCode)) {
											dsChangeList.stream().filter(o -> main.equals(DataRowUtils.getStringOrOld(o, "main_code")))
													.forEach( row ->{
														// The saved row is found in dsMnMtrl by old mn_code,
														// seq, material and main code, and supplies
														// quantities the client did not send.
														DataRow mnRow = dsMnMtrl.stream()
																.filter(o -> o.getString("mn_code").equals(row.getString("old_mn_code"))
																		&& o.getLong("seq") == row.getLong("old_seq")
																		&& o.getString("mtrl_code").equals(row.getString("old_mtrl_code"))
																		&& o.getString("main_code").equals(row.getString("old_main_code")))
																.collect(Collectors.toList()).get(0);
														DataRowImpl dsChangeParamRow = new DataRowImpl();
														dsChangeParamRow.setString("mo_code", row.getString("old_mn_code"));
														dsChangeParamRow.setString("main_code", row.getString("old_main_code"));
														dsChangeParamRow.setString("mtrl_code", row.getString("old_mtrl_code"));
														// For a main code other than the key, the main item
														// itself is sent with its submitted quantities and a
														// difference of 0. Other items are sent with their
														// saved quantities, plus new minus old when the
														// submitted value is nonzero.
														if(row.getString("old_mtrl_code").equals(row.getString("old_main_code"))) {
															dsChangeParamRow.setNumeric("nn_qty", row.getNumeric("nn_qty"));
															dsChangeParamRow.setNumeric("tn_qty", row.getNumeric("tn_qty"));
															dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
															dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
														}else {
															dsChangeParamRow.setNumeric("nn_qty", mnRow.getNumeric("nn_qty"));
															dsChangeParamRow.setNumeric("tn_qty", mnRow.getNumeric("tn_qty"));
															if (NumberUtils.notEqual(row.getNumeric("nn_qty"), BigDecimal.ZERO)) {
																dsChangeParamRow.setNumeric("nn_qty_diff", NumberUtils
																		.subtract(row.getNumeric("nn_qty"), row.getNumeric("old_nn_qty")));
															} else {
																dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
															}

															if (NumberUtils.notEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
																dsChangeParamRow.setNumeric("tn_qty_diff", NumberUtils
																		.subtract(row.getNumeric("tn_qty"), row.getNumeric("old_tn_qty")));
															} else {
																dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
															}
														}
														
														dsChangeParam.add(dsChangeParamRow);
													});
											continue;
										}
										// 修改主项情况
										dsChangeList.stream().filter(o -> main.equals(o.getString("old_main_code"))).forEach(row ->
										{
											DataRow mnRow = dsMnMtrl.stream().filter(o -> o.getString("mn_code").equals(row.getString("old_mn_code"))
													&& o.getLong("seq") == row.getLong("old_seq")
													&& o.getString("mtrl_code").equals(row.getString("old_mtrl_code"))
													&& o.getString("main_code").equals(row.getString("old_main_code"))).collect(Collectors.toList()).get(0);
											DataRowImpl dsChangeParamRow = new DataRowImpl();
											dsChangeParamRow.setString("mo_code", row.getString("old_mn_code"));
											dsChangeParamRow.setString("main_code", row.getString("old_main_code"));
											dsChangeParamRow.setString("mtrl_code", row.getString("old_mtrl_code"));
											// For the key main code, the main item sends its
											// submitted quantity, or the saved one when none was
											// sent. Its difference is new minus old only when a
											// value was submitted and is nonzero: nn_qty 150 from
											// old 120 gives 30. Non-main items send their saved
											// quantities with a difference of 0.
											if (row.getString("old_mtrl_code").equals(row.getString("old_main_code"))) {
												if (row.notExists("nn_qty")) {
													dsChangeParamRow.setNumeric("nn_qty", mnRow.getNumeric("nn_qty"));
												} else {
													dsChangeParamRow.setNumeric("nn_qty", row.getNumeric("nn_qty"));
												}
												if (row.notExists("tn_qty")) {
													dsChangeParamRow.setNumeric("tn_qty", mnRow.getNumeric("tn_qty"));
												} else {
													dsChangeParamRow.setNumeric("tn_qty", row.getNumeric("tn_qty"));
												}
												if (row.exists("nn_qty") && NumberUtils.notEqual(row.getNumeric("nn_qty"), BigDecimal.ZERO)) {
													dsChangeParamRow.setNumeric("nn_qty_diff", NumberUtils
															.subtract(row.getNumeric("nn_qty"), row.getNumeric("old_nn_qty")));
												} else {
													dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
												}
												if (row.exists("tn_qty") && NumberUtils.notEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
													dsChangeParamRow.setNumeric("tn_qty_diff", NumberUtils
															.subtract(row.getNumeric("tn_qty"), row.getNumeric("old_tn_qty")));
												} else {
													dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
												}
											} else {
												dsChangeParamRow.setNumeric("nn_qty", mnRow.getNumeric("nn_qty"));
												dsChangeParamRow.setNumeric("tn_qty", mnRow.getNumeric("tn_qty"));
												dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
												dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
											}
											dsChangeParam.add(dsChangeParamRow);
										});
										
										
									}
									if(!dsChangeParam.isEmpty()) {
										DataRow queueParam = DataRowImpl.create();
										// The queue call uses the old org and MO codes, with
										// amtrl_code set to the main code being processed.
										queueParam.setString("aorg_code",event.getCurrentRow().getString("old_org_code"));
										queueParam.setString("amo_code",
												event.getCurrentRow().getString("old_mo_code"));
										queueParam.setString("amtrl_code",
												mainCode);
										queueParam.setObject("ds_change",
												dsChangeParam);
										this.bsQueueCommonService.bsRefreshQueue(queueParam);
									}
								}
								
							}
						}else {
							// 子工单用料信息 select * from bs_mn_mtrl where mn_code in 
							// (select mo_code from bs_mo where complex_mo_code = 复合工单 and is_complex_mo = n)
							String dsComplexMnMtrlSql = bsMoService.getMnMtrlSql()+
									" where mn_code in "+
									"(select mo_code from bs_mo where org_code = :org_code and complex_mo_code = :mo_code  and is_complex_mo = :is_complex_mo)";
							DataRow complexMnMtrlParam = DataRowImpl.create();
							complexMnMtrlParam.setString("org_code", dsMoInfo.getString("org_code"));
							complexMnMtrlParam.setString("mo_code", dsMoInfo.getString("mo_code"));
							complexMnMtrlParam.setString("is_complex_mo","n");
							DataTable dsComplexMnMtrl = this.masterDaoHelper.select(dsComplexMnMtrlSql, complexMnMtrlParam);
							// For a complex order, the child usage read here already includes the
							// sync done above, grouped by main_code.
							Map<String, List<DataRowImpl>> complexMainCodeMap = dsComplexMnMtrl.stream()
									.collect(Collectors.groupingBy(o -> o.getString("main_code")));
							
							
							// Child rows outside complex materials are grouped by main_code here,
							// while the before-save path groups them by mtrl_code.
							Map<String, List<DataRowImpl>> mtrlCodeMap = dsSubMo.stream()
									.filter(o -> o.notExistsOrIsEmpty("complex_mtrl_code"))
									.collect(Collectors.groupingBy(o -> o.getString("main_code")));
							// mo_code mtrl_code nn_qty tn_qty
							// 适用于复合工单：取变更子工单用料信息至BS_QUEUE
							Set<String> mtrlCodeKeys = mtrlCodeMap.keySet();
							for (String mtrlCodeKey : mtrlCodeKeys) {
							    DataRow queueParam = DataRowImpl.create();
								queueParam.setString("aorg_code", dsMoInfo.getString("org_code"));
								queueParam.setString("amo_code", dsMoInfo.getString("mo_code"));
								queueParam.setString("amtrl_code", mtrlCodeKey);
								// Only child orders named in the submitted rows of this main code
								// contribute. Each synced row is diffed against its pre-sync
								// snapshot row, and rows without one are skipped.
								List<String> haveChageMoCodeList = mtrlCodeMap.get(mtrlCodeKey).stream().map(o -> o.getString("mo_code")).collect(Collectors.toList());
								List<DataRowImpl> dsChangeList =  complexMainCodeMap.get(mtrlCodeKey);
								List<DataRowImpl> dsChangeParam = new ArrayList<>(16);
								if(dsChangeList != null &&  !dsChangeList.isEmpty()) {
								dsChangeList.forEach(
										row -> {
											if(!haveChageMoCodeList.contains(row.getString("mn_code"))) {
												return;
											}
											DataRowImpl dsChangeParamRow = new DataRowImpl();
											dsChangeParamRow.setString("mo_code", row.getString("mn_code"));
											dsChangeParamRow.setString("main_code", row.getString("main_code"));
											dsChangeParamRow.setString("mtrl_code",row.getString("mtrl_code"));
											dsChangeParamRow.setNumeric("nn_qty",row.getNumeric("nn_qty"));
											dsChangeParamRow.setNumeric("tn_qty",row.getNumeric("tn_qty"));
											
											// 取子工单用料变更前的数量
											
											boolean judgeExist = dsComplexMnMtrlBeforeUpate.stream().noneMatch(
													o -> row.getString("mn_code").equals(o.getString("mn_code"))
															&& row.getString("mtrl_code").equals(o.getString("mtrl_code"))
															&& row.getString("is_main").equals(o.getString("is_main"))
															&& row.getString("main_code").equals(o.getString("main_code")));
											if(judgeExist) {
												return;
											}
											 // 原用料存在
											DataRow beforeUpdateMnMtrlRow = dsComplexMnMtrlBeforeUpate.stream().filter(
													o -> row.getString("mn_code").equals(o.getString("mn_code"))
															&& row.getString("mtrl_code").equals(o.getString("mtrl_code"))
															&& row.getString("is_main").equals(o.getString("is_main"))
															&& row.getString("main_code").equals(o.getString("main_code"))).collect(Collectors.toList()).get(0);
											// As elsewhere, a nonzero new quantity gives new minus
											// snapshot, so synced nn_qty 80 over a snapshot of 60
											// gives 20, and a new 0 gives 0.
											if (NumberUtils.notEqual(row.getNumeric("nn_qty"), BigDecimal.ZERO)) {
												dsChangeParamRow.setNumeric("nn_qty_diff", NumberUtils
														.subtract(row.getNumeric("nn_qty"), beforeUpdateMnMtrlRow.getNumeric("nn_qty")));
											} else {
												dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
											}
											if (NumberUtils.notEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
												dsChangeParamRow.setNumeric("tn_qty_diff", NumberUtils
														.subtract(row.getNumeric("tn_qty"), beforeUpdateMnMtrlRow.getNumeric("tn_qty")));
											} else {
												dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
											}
											dsChangeParam.add(dsChangeParamRow);
										}
									);
									
									if (!dsChangeParam.isEmpty()) {
										queueParam.setObject("ds_change", dsChangeParam);
										this.bsQueueCommonService.bsRefreshQueue(queueParam);
									}
								}
							}
							// Rows under complex materials are diffed using their submitted
							// quantities against the pre-sync snapshot, with one queue call per
							// complex material.
							Map<String, List<DataRowImpl>> complexMtrlCodeMap = dsSubMo.stream()
									.filter(o -> o.existsAndNotEmpty("complex_mtrl_code"))
									.collect(Collectors.groupingBy(o -> o.getString("complex_mtrl_code")));
							// 适用于复合工单 此情况存在复合料 将复合料对应的子料更新
							Set<String> complexMtrlCodeKeys = complexMtrlCodeMap.keySet();
							for (String complexMtrlCodeKey : complexMtrlCodeKeys) {
								DataRow queueParam = DataRowImpl.create();
								queueParam.setString("aorg_code", dsMoInfo.getString("org_code"));
								queueParam.setString("amo_code", dsMoInfo.getString("mo_code"));
								queueParam.setString("amtrl_code", complexMtrlCodeKey);

								List<DataRowImpl> dsChangeList =  complexMtrlCodeMap.get(complexMtrlCodeKey);
								List<DataRowImpl> dsChangeParam = new ArrayList<>(16);
								dsChangeList.forEach(
										row -> {
											DataRowImpl dsChangeParamRow = new DataRowImpl();
											dsChangeParamRow.setString("mo_code", row.getString("mo_code"));
											dsChangeParamRow.setString("main_code", row.getString("main_code"));
											dsChangeParamRow.setString("mtrl_code", row.getString("mtrl_code"));
											dsChangeParamRow.setNumeric("nn_qty", row.getNumeric("nn_qty"));
											dsChangeParamRow.setNumeric("tn_qty", row.getNumeric("tn_qty"));

											// 取子工单用料变更前的数量
											String moCodeOther = row.getString("mo_code");
											String mtrlCode = row.getString("mtrl_code");
											String mainCode = row.getString("main_code");
											String isMain = row.getString("is_main");

											boolean judgeExist = dsComplexMnMtrlBeforeUpate
													.stream().noneMatch(o -> moCodeOther.equals(o.getString("mn_code"))
															&& mtrlCode.equals(o.getString("mtrl_code"))
															&& isMain.equals(o.getString("is_main"))
															&& mainCode.equals(o.getString("main_code")));
											if (judgeExist) {
												return;
											}

											DataRow beforeUpdateMnMtrlRow = dsComplexMnMtrlBeforeUpate.stream()
													.filter(o -> moCodeOther.equals(o.getString("mn_code"))
															&& mtrlCode.equals(o.getString("mtrl_code"))
															&& isMain.equals(o.getString("is_main"))
															&& mainCode.equals(o.getString("main_code")))
													.collect(Collectors.toList()).get(0);

											if (NumberUtils.notEqual(row.getNumeric("nn_qty"), BigDecimal.ZERO)) {
												dsChangeParamRow.setNumeric("nn_qty_diff", NumberUtils
														.subtract(row.getNumeric("nn_qty"), beforeUpdateMnMtrlRow.getNumeric("nn_qty")));
											} else {
												dsChangeParamRow.setNumeric("nn_qty_diff", BigDecimal.ZERO);
											}

											if (NumberUtils.notEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
												dsChangeParamRow.setNumeric("tn_qty_diff", NumberUtils
														.subtract(row.getNumeric("tn_qty"), beforeUpdateMnMtrlRow.getNumeric("tn_qty")));
											} else {
												dsChangeParamRow.setNumeric("tn_qty_diff", BigDecimal.ZERO);
											}

											dsChangeParam.add(dsChangeParamRow);
										}
								);
								if (!dsChangeParam.isEmpty()) {
									queueParam.setObject("ds_change", dsChangeParam);
									this.bsQueueCommonService.bsRefreshQueue(queueParam);
								}
							}
						}
                      
					}
					
				}
			}
			// 呼叫 BS_LINK_COMMON_INTERFACE.moRequireChangeUpdateBsMoDtoAndDocLogCommon
			// 按EVT_CODE 更新doc_log 不更新rcv_stat mo_mp_stat
            DataRow p = DataRowImpl.create();
			// The last step of every update passes the order to the link interface for event
			// EVT_MES00010, with the rcv_stat and mo_mp_stat update flags set to n.
			p.setString("org_code", orgCode);
			p.setString("mo_code", moCode);
			p.setString("evt_code", "EVT_MES00010");
			p.setString("is_update_rcv_stat", "n");
			p.setString("is_update_mo_mp_stat", "n");
			this.bsLinkCommonInterface.moRequireChangeUpdateBsMoDtoAndDocLogCommon(p);
		}
	}

	/**
	 * Handles only the import step of a virtual import (virtual_import y) for one of three
	 * sub-models: usage, store or return code. Each branch ends by rebuilding the import result
	 * from the checked rows.
	 */
	protected void afterImport(DataRow importParams, DataRow result) {
		if ("import".equals(importParams.getString("step"))) {
			if("bs_mn_mtrl".equals(importParams.getString("model_code"))
					&& "y".equals(importParams.getString("virtual_import"))) {
					Map<String, String> map = new HashMap<>(16);
					DataTable dataTable = new DataTable();
					//excel中数据转为Model
					DataTable excelDataTable = result.getObject("result_data", DataTable.class);
					// initImportMtrlFlDay runs on each excel row before the merge, so grid rows do
					// not pass through it.
					excelDataTable.forEach(row ->{
							this.bsService.initImportMtrlFlDay(importParams,row);
					});
					// grid中取得数据转为Model
					if (importParams.exists("bs_mn_mtrl")) {
						DataTable gridDataTable = importParams.getObject("bs_mn_mtrl", DataTable.class);
						// Grid rows are merged with the excel rows so the duplicate and point
						// checks see the whole list. An empty or absent grid leaves only the excel
						// rows.
						if (!gridDataTable.isEmpty()) {
							// grid与excel数据合并
							dataTable = gridDataTable.mergeDataTable(excelDataTable);
						}else {
							dataTable = excelDataTable;
						}
					}else {
						dataTable = excelDataTable;
					}
					// 取对应主单据的组织 主单据号 阶段代码
					String orgCode = importParams.getString("org_code");
					String moCode = importParams.getString("mo_code");
					// 阶段代码
					String phaseCode = importParams.getString("phase_code");
					// 取对应头单 prod_code 
					String prodCode = importParams.getString("prod_code");
					BigDecimal pQty = importParams.getNumeric("p_qty");
					// bomSide stays 0 when the order has no SMT row. A value of 0 turns off the
					// side check in judgePointMethod, and without an SMT row the point checks are
					// skipped entirely.
					int bomSide = 0;
					// 阶段参数MESP0077 为1时校验用量与点位数一致
					int mesp0077Value = this.bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0077", false);
					// 关联bs_mo_smt取值 工单smt 里面存有bomSide信息
					String  smtSql = this.bsMoService.getMoSmt() +
							" where org_code =:org_code and mo_code = :mo_code";
					DataRow smtParam = DataRowImpl.create();
					smtParam.setString("org_code",orgCode);
					smtParam.setString("mo_code",moCode);
					DataRow moSmtRow = this.masterDaoHelper.selectOne(smtSql,smtParam);
					if(moSmtRow != null) {
						bomSide = moSmtRow.getInt("bom_side");
					}
					// 取规则 BSP032 BSP033 BSP034
					BigDecimal fifoA =  this.bsOrgPrmService.getNumeric(orgCode,"bsp032",true);
					BigDecimal fifoB =  this.bsOrgPrmService.getNumeric(orgCode,"bsp033",true);
					// Default fl_day values by material level, used when the FIFO rule does not
					// belong to the customer.
					BigDecimal fifoC =  this.bsOrgPrmService.getNumeric(orgCode,"bsp034",true);
					// 取得当单据的的先进先出对应的规则信息
					DataRow checkParam = new DataRowImpl();
					checkParam.setInt("fl_rule",importParams.getInt("fl_rule"));
					if(importParams.exists("cust_code")){
						checkParam.setString("cust_code",importParams.getString("cust_code"));
					}
					// The result's belong_cust chooses where default fl_day values come from.
					DataRow ruleMethod = this.bsService.checkCustFifoRuleBelongMoFifoRuleMethod(checkParam);
					// belong_cust 为 n 时取组织参数 BSP032 BSP033 BSP034 赋值到 fl_day
					// belong_cust 为 y 时取客户的 FIFO_A FIFO_B FIFO_C 赋值到 fl_day
					DataRow custInfo = new DataRowImpl();
					if(importParams.existsAndNotEmpty("cust_code")){
						// Customer data is loaded only when a cust_code is given; otherwise
						// finalCustInfo stays an empty row.
						custInfo = this.bsService.getCustByCustCode(importParams);
					}
					DataRow finalCustInfo = custInfo;
					//dataTable中的每一行进行检查
					dataTable.forEach(row -> {
						row.setString("org_code", orgCode);
						row.setString("phase_code", phaseCode);
						row.setString("prod_code",prodCode);
						// 先拿到物料的基本信息
						DataRow mtrlDt = new DataRowImpl();
						// A material that fails to load puts the exception message on the row and
						// skips the rest of that row's processing.
						try {
							DataRow mtrlParam = DataRowImpl.create();
							mtrlParam.setString("mtrl_code", row.getString("mtrl_code"));
							mtrlParam.setString("org_code", orgCode);
							mtrlDt = getMtrlByMtrlCode(mtrlParam);
						}catch (Exception e) {
							//获取失败，记录错误信息
							row.setString("_error_message_",e.getMessage());
							return;
						}
						// 按单据的先进先出规则对每行的FL_DAY赋值
						if(row.exists("need_init_fl_day") && "y".equals(row.getString("need_init_fl_day"))) {
							// 物料等级
							int mtrlLev = mtrlDt.getInt("mtrl_lev");
							// Only rows marked need_init_fl_day y get a default. With belong_cust
							// n, level 1 takes bsp032, level 2 takes bsp033, and level 3 or any
							// other level takes bsp034. With y, the customer's fifo_a, fifo_b or
							// fifo_c is read as an int and used the same way. With belong_cust
							// missing or empty, fl_day is left as it is.
							if(ruleMethod.existsAndNotEmpty("belong_cust") && "n".equals(ruleMethod.getString("belong_cust"))) {
								if (1 == mtrlLev) {

									row.setNumeric("fl_day",fifoA);
								}
								if (2 == mtrlLev) {

									row.setNumeric("fl_day",fifoB);
								}
								if (3 == mtrlLev) {

									row.setNumeric("fl_day",fifoC);
								}
								if (1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev) {

									row.setNumeric("fl_day",fifoC);
								}
							}
							if(ruleMethod.existsAndNotEmpty("belong_cust") && "y".equals(ruleMethod.getString("belong_cust"))) {
								if (1 == mtrlLev) {

									row.setNumeric("fl_day",new BigDecimal(finalCustInfo.getInt("fifo_a")));
								}
								if (2 == mtrlLev) {

									row.setNumeric("fl_day",new BigDecimal(finalCustInfo.getInt("fifo_b")));
								}
								if (3 == mtrlLev) {

									row.setNumeric("fl_day",new BigDecimal(finalCustInfo.getInt("fifo_c")));
								}
								if (1 != mtrlLev && 2 != mtrlLev && 3 != mtrlLev) {

									row.setNumeric("fl_day",new BigDecimal(finalCustInfo.getInt("fifo_c")));
								}
							}
						}
					});

					// The duplicate check covers rows without errors, keyed by mtrl_code and
					// main_code joined by a comma, such as "A,M". A repeated key flags the row
					// only when it is a non-main item, so a second main row with the same key
					// passes here.
					List<DataRowImpl> notErrList = dataTable.stream().filter(o1 -> o1.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
					// mtrl_code '+' main_code 不可重复
					for (DataRowImpl dt : notErrList) {
						List<String> columnCodes = new ArrayList<>();;
						if (dt.existsAndNotEmpty("mtrl_code")) {
							columnCodes.add("mtrl_code");
						}
						if (dt.existsAndNotEmpty("main_code")) {
							columnCodes.add("main_code");
						}
						StringBuilder key = new StringBuilder();
						key.append(dt.getString("mtrl_code"))
								.append(",")
								.append(dt.getString("main_code"));
						String unique = this.checkHelper.getColumnNameAndValue(dt,
								columnCodes.toArray(new String[columnCodes.size()]));
						if (map.containsKey(key.toString())){
							if("n".equals(dt.getString("is_main"))){
								dt.setString("_error_message_",this.messageHelper.getAsFormat("common.record.multi.column.exists",
										new Object[]{unique}));
							}
						}else {
							map.put(key.toString(), null);
						}
					}
					// A non-main item whose main_code equals its own mtrl_code is rejected. Only
					// rows whose _error_message_ column exists and is empty are checked.
					notErrList = dataTable.stream().filter(o1 -> o1.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
					for (DataRowImpl dt : notErrList) {
						if(dt.existsAndIsEmpty("_error_message_")){
							if("n".equals(dt.getString("is_main"))){
								String mainCode = dt.getString("main_code");
								String mtrlCode = dt.getString("mtrl_code");
								if(mainCode.equals(mtrlCode)){
									dt.setString("_error_message_",this.messageHelper.getAsFormat("bs.msg.0562",
											new Object[]{mtrlCode}));
								}
							}
						}
					}
					// The service verifications run in this fixed order. Each wrapper hides rows
					// that already have an error, so a row stops at its first failing check and
					// keeps that message.
					this.importVerification02(dataTable,"y");
					this.importVerification03(dataTable,"y");
					this.importVerification06(dataTable,"y");
					this.importVerification04(dataTable,"y");
					this.importVerification07(dataTable,"y");
					if(moSmtRow != null) {
						// 非主项沿用同组主项的点位与用量
						Map<String, List<DataRowImpl>> mainCodeList = dataTable.stream()
								.filter(o1 -> o1.notExistsOrIsEmpty("_error_message_")).collect(Collectors.groupingBy(o1 -> o1.getString("main_code")));
						// For SMT orders, non-main items take point_str and dosage from the main
						// item of the same main code before the point checks run.
						Set<String> mainCodeKey = mainCodeList.keySet();
						for (String mainCode : mainCodeKey) {
							DataRow mainRow = mainCodeList.get(mainCode).stream().filter(o1 -> "y".equals(o1.getString("is_main"))).collect(Collectors.toList()).get(0);
							String mainPointStr = mainRow.getString("point_str");
							BigDecimal mainDosage = mainRow.getNumeric("dosage");
							dataTable.stream().filter(o1 -> mainCode.equals(o1.getString("main_code")) && "n".equals(o1.getString("is_main"))).forEach(row -> {
								row.setString("point_str", mainPointStr);
								row.setNumeric("dosage", mainDosage);
							});
						}
						this.importVerification08(dataTable,mesp0077Value,orgCode,prodCode,bomSide);
					}
					// Verification 13 runs on the full table, including rows that already carry an
					// error.
					this.bsService.importVerification13(dataTable,"y");
					this.importHelper.rebuildResult(importParams, result);
			}
			// For a store import, every row is sent with the order's org, MO code, phase and
			// bonded flag to the service, which checks the rows against the order's is_bonded.
			if("bs_mn_store".equals(importParams.getString("model_code"))
					&& "y".equals(importParams.getString("virtual_import"))) {
				DataTable subImportDataTable = result.getObject("result_data", DataTable.class);
				String orgCode = importParams.getString("org_code");
				String moCode = importParams.getString("mo_code");
				String isBonded = importParams.getString("is_bonded");
				String phaseCode = importParams.getString("phase_code");
				DataRow checkParam = DataRowImpl.create();
				checkParam.setString("org_code",orgCode);
				checkParam.setString("mo_code",moCode);
				checkParam.setString("phase_code",phaseCode);
				checkParam.setString("is_bonded",isBonded);
				checkParam.setObject("bs_mn_store",subImportDataTable);
				this.bsService.checkMoShouldEqMnStoreIsBondedAsImport(checkParam);
				this.importHelper.rebuildResult(importParams, result);
			}

			if("bs_mo_rma".equals(importParams.getString("model_code"))
					&& "y".equals(importParams.getString("virtual_import"))) {
				Map<String, String> map = new HashMap<>(16);
				DataTable dataTable = new DataTable();
				//excel中数据转为Model
				DataTable excelDataTable = result.getObject("result_data", DataTable.class);
				//grid中取得数据转为Model
				if (importParams.exists("bs_mo_rma")) {
					DataTable gridDataTable = importParams.getObject("bs_mo_rma", DataTable.class);
					if (!gridDataTable.isEmpty()) {
						// grid与excel数据合并
						dataTable = gridDataTable.mergeDataTable(excelDataTable);
					}else {
						dataTable = excelDataTable;
					}
				}else {
					dataTable = excelDataTable;
				}
				// 取对应主单据的组织 产品代码
				String orgCode = importParams.getString("org_code");
				String prodCode = importParams.getString("prod_code");
				// Each return code must be a type-1 attribute value on an LPN stocked in this org
				// under the order's product. Otherwise the row gets an undefined-value message
				// built from org, product and return code.
				for (DataRowImpl dt : dataTable.getRows()) {
					List<String> columnCodes = new ArrayList<>();
					String sql = "select lpnattr_value rma_code  \n" +
							"from bs_lpn_attr a \n"+
							"where exists(select 1 from bs_lpn_stock x \n"+
							"where a.lpn_id=x.lpn_id \n"+
							"and x.org_code=:org_code \n"+
							"and mtrl_code=:prod_code \n"+
							"and lpnattr_value=:rma_code)\n"+
							"and a.lpnattr_type=1 \n";
					DataRow rmaParam = DataRowImpl.create();
					rmaParam.setString("org_code",orgCode);
					rmaParam.setString("prod_code",prodCode);
					rmaParam.setString("rma_code",dt.getString("rma_code"));
					if (!this.masterDaoHelper.hasData(sql,rmaParam)){
						dt.setString("_error_message_",
								this.checkHelper.getColumnUndefinedMsg(rmaParam,
										new String[] {"org_code", "prod_code", "rma_code"}));
					}
					if(dt.existsAndIsEmpty("_error_message_")){
						if (dt.existsAndNotEmpty("rma_code")) {
							columnCodes.add("rma_code");
						}
						// Uniqueness is tracked by the column name/value string. The first
						// occurrence is kept and stamped with org_code, and later ones are flagged
						// as duplicates.
						String unique = this.checkHelper.getColumnNameAndValue(dt,
								columnCodes.toArray(new String[columnCodes.size()]));
						String isUnique = map.get(unique);
						if ("y".equals(isUnique)) {
							dt.setString("_error_message_",this.messageHelper.getAsFormat("common.record.multi.column.exists",
									new Object[]{unique}));
						}else {
							map.put(unique, "y");
							dt.setString("org_code", orgCode);
						}
					}
				}
				importHelper.rebuildResult(importParams, result);
			}
		}
	}
	@ResponseBody
	@RequestMapping(value = "/mnMtrlDelCheck", method = RequestMethod.POST)
	public void mnMtrlDelCheck(@RequestBody Params params) {
		// Any material to be deleted that has scanned LPN rows in bs_mn_lpn for this order blocks
		// the deletion. All such codes go into one bs.msg.1012 error, and the method returns
		// normally when none are found.
		DataTable dsMnMtrl = params.getObject("bs_mn_mtrl", DataTable.class);
		StringBuilder mtrlCodes = new StringBuilder();
		String orgCode = params.getString("org_code");
		String mnCode = params.getString("mo_code");
		for (int  i = 0; i < dsMnMtrl.size(); i++) {
			DataRow row = dsMnMtrl.get(i);
			String mtrlCode = row.getString("mtrl_code");
			String mnLpnSql = "select 1 \n" +
							  "from bs_mn_lpn \n" +
							  "where org_code = :org_code \n" +
				              "and mn_code = :mn_code \n" +
							  "and mtrl_code = :mtrl_code";
			DataRow mnLpnParam = DataRowImpl.create();
			mnLpnParam.setString("org_code",orgCode);
			mnLpnParam.setString("mn_code",mnCode);
			mnLpnParam.setString("mtrl_code",mtrlCode);
			if(this.masterDaoHelper.hasData(mnLpnSql,mnLpnParam)) {
				mtrlCodes.append(mtrlCode).append(this.messageHelper.get("common.stopsign"));
			}
			
		}
		if(mtrlCodes.length() > 0) {
			// deleteCharAt removes the last character appended after the final code before the
			// list is placed in the message.
			mtrlCodes.deleteCharAt(mtrlCodes.length() - 1).toString();
			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.1012",
					new Object[] {mtrlCodes.toString()}));
		}
	}
	
	@ResponseBody
	@RequestMapping(value = "/checkMtrlLpnMpStat",method = RequestMethod.POST)
	public DataRow checkMtrlLpnMpStat(@RequestBody Params params){
		// Returns is_mp_or_rack y when the material has an LPN row for the order with lpn_mp_stat
		// 1 or 2, and n otherwise. It never throws on a match.
		DataRow result = new DataRowImpl();
		String mnLpnSql = "select 1 \n" +
				"from bs_mn_lpn \n" +
				"where org_code = :org_code \n" +
				"and mn_code = :mn_code \n" +
				"and mtrl_code = :mtrl_code \n" +
				"and lpn_mp_stat in (1,2)";
		DataRow mnLpnParam = DataRowImpl.create();
		mnLpnParam.setString("org_code",params.getString("org_code"));
		mnLpnParam.setString("mn_code",params.getString("mo_code"));
		mnLpnParam.setString("mtrl_code",params.getString("mtrl_code"));
		if(this.masterDaoHelper.hasData(mnLpnSql,mnLpnParam)) {
			result.setString("is_mp_or_rack","y");
			return result;
		}
		result.setString("is_mp_or_rack","n");
		return  result;
	}
	//验证mtrl_code
	private void importVerification01(DataTable dt) {
		dt.forEach(row ->{
			if (row.notExistsOrIsEmpty("_error_message_")) {
				DataRow mtrlParams = DataRowImpl.create();
				mtrlParams.setString("model_code", "bs_mtrl");
				mtrlParams.setLong("check_type", 9);
				mtrlParams.setString("org_code", row.getString("org_code"));
				mtrlParams.setString("mtrl_code", row.getString("mtrl_code"));
				try{
					this.checkHelper.checkData(mtrlParams);
				}catch (Exception e) {
					row.setString("_error_message_",e.getMessage());
				}
			}
		});
	}       

	private void importVerification02(DataTable dataTable, String isImport) {
		// Takes rows that already carry an error out of the table, runs the service check on the
		// rest, then appends them back. Error rows are therefore not checked again but end up
		// after the checked rows. The other verification wrappers follow the same pattern.
		DataTable errExcelTabel = new DataTable();
		errExcelTabel.addRows(dataTable
				.stream()
				.filter(o -> o.existsAndNotEmpty("_error_message_"))
				.collect(Collectors.toList()));
		errExcelTabel.forEach(row ->dataTable.remove(row));
		this.bsService.importVerification02(dataTable, isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	private void importVerification03(DataTable dataTable, String isImport) {
		DataTable errExcelTabel = new DataTable();
		errExcelTabel.addRows(dataTable
				.stream()
				.filter(o -> o.existsAndNotEmpty("_error_message_"))
				.collect(Collectors.toList()));
		errExcelTabel.forEach(row ->dataTable.remove(row));
		this.bsService.importVerification03(dataTable, isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	private void importVerification04(DataTable dataTable, String isImport) {
		DataTable errExcelTabel = new DataTable();
		errExcelTabel.addRows(dataTable
				.stream()
				.filter(o -> o.existsAndNotEmpty("_error_message_"))
				.collect(Collectors.toList()));
		errExcelTabel.forEach(row ->dataTable.remove(row));
		// Same wrapper pattern, passing y as the extra third argument of service verification 04.
		this.bsService.importVerification04(dataTable, isImport,"y");
		dataTable.addRows(errExcelTabel.getRows());
	}
	private void importVerification06(DataTable dataTable, String isImport) {
		DataTable errExcelTabel = new DataTable();
		errExcelTabel.addRows(dataTable
				.stream()
				.filter(o -> o.existsAndNotEmpty("_error_message_"))
				.collect(Collectors.toList()));
		errExcelTabel.forEach(row ->dataTable.remove(row));
		this.bsService.importVerification06(dataTable, isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	private void importVerification07(DataTable dataTable, String isImport) {
		DataTable errExcelTabel = new DataTable();
		errExcelTabel.addRows(dataTable
				.stream()
				.filter(o -> o.existsAndNotEmpty("_error_message_"))
				.collect(Collectors.toList()));
		errExcelTabel.forEach(row ->dataTable.remove(row));
		this.bsService.importVerification07(dataTable, isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}

	private void importVerification11(DataTable dataTable,BigDecimal pQty, String isImport) {
		DataTable errExcelTabel = new DataTable();
		errExcelTabel.addRows(dataTable
				.stream()
				.filter(o -> o.existsAndNotEmpty("_error_message_"))
				.collect(Collectors.toList()));
		errExcelTabel.forEach(row ->dataTable.remove(row));
		this.bsService.importVerification11(dataTable,pQty, isImport);
		dataTable.addRows(errExcelTabel.getRows());
	}
	/**
	 * Same wrapper pattern around judgePointMethod, so point checks run only on rows that have no
	 * error yet.
	 */
	private void importVerification08(DataTable dataTable,int mesp0077Value,String orgCode,String prodCode,int bomSide) {
		DataTable errExcelTabel = new DataTable();
		errExcelTabel.addRows(dataTable
				.stream()
				.filter(o -> o.existsAndNotEmpty("_error_message_"))
				.collect(Collectors.toList()));
		errExcelTabel.forEach(row ->dataTable.remove(row));
		this.judgePointMethod(dataTable,mesp0077Value,orgCode,prodCode,bomSide);
		dataTable.addRows(errExcelTabel.getRows());
	}
	/**
	 * Checks the point strings of main items that have one. The rules are: no repeated point;
	 * every point known among the product's CAD points; when bomSide is nonzero, side flags that
	 * match it; no point shared with another main item; and, when mesp0077 is 1, a dosage equal to
	 * the point count. The first rule that fails writes the row's message, and later rules are
	 * skipped.
	 */
	private void judgePointMethod(DataTable dataTable,int mesp0077Value,String orgCode,String prodCode,int bomSide){
		// 先取得含点位的主项
		List<DataRowImpl> isMainList = dataTable.stream()
				.filter(o -> "y".equals(o.getString("is_main")) && o.existsAndNotEmpty("point_str"))
				.collect(Collectors.toList());
		// 先取cad料号下所有点位与点位面别
		String cadPointSql = bsMoService.getCadPointSql() +
				"where org_code = :org_code \n" +
				"and prod_code = :prod_code";
		DataRow cadParam = DataRowImpl.create();
		cadParam.setString("org_code",orgCode);
		cadParam.setString("prod_code",prodCode);
		DataTable cadPointTable =  this.masterDaoHelper.select(cadPointSql,cadParam);
		// CAD point locations of the product. Points are compared as exact strings.
		List<String> cadPointList = cadPointTable.stream().map(o -> o.getString("point_loc")).collect(Collectors.toList());
		isMainList.forEach(mainRow ->{
			// 点位中有重复的点不允许通过
			String samePoint = this.getSamePoints(mainRow.getString("point_str"));

			if(StringUtils.isNotBlank(samePoint)){
				String err_message = this.messageHelper.getAsFormat("bs.msg.0033",
						new Object[]{samePoint});
				mainRow.setString("_error_message_",err_message);
			}else {
				// cad中不含有的点位
				String pointStr = mainRow.getString("point_str");
				// split(",") does not trim, so "R1, R2" gives " R2", which matches only a CAD
				// point stored with the leading space.
				String[] pointStrArr = pointStr.split(",");
				List<String> pointStrList = Arrays.asList(pointStrArr);
				StringBuilder notExistPoint = new StringBuilder();
				pointStrList.forEach(o -> {
					if(!cadPointList.contains(o)){
						notExistPoint.append(o).append(this.messageHelper.get("common.stopsign"));
					}
				});
				if(notExistPoint.length()>0){
					notExistPoint.deleteCharAt(notExistPoint.length() - 1);
					String errMsg = this.messageHelper.getAsFormat("bs.msg.2371",
							new Object[] {
									mainRow.getString("main_code"),
									notExistPoint.toString()});
					mainRow.setString("_error_message_",errMsg);
				}else {
					// 点位面别与BOM面别不一样
					if (0 != bomSide){
						StringBuilder notEqBomSidePoint = new StringBuilder();
						AtomicInteger cadSideFlag = new AtomicInteger();
						pointStrList.forEach(o -> {
							DataRow cadPointRow = cadPointTable.stream().filter(cadRow -> o.equals(cadRow.getString("point_loc")))
									.collect(Collectors.toList()).get(0);
							if(cadPointRow!= null && bomSide != cadPointRow.getInt("side_flag")){
								cadSideFlag.set(cadPointRow.getInt("side_flag"));
								notEqBomSidePoint.append(o).append(",");
							}
						});
						if(notEqBomSidePoint.length() > 0){
							notEqBomSidePoint.deleteCharAt(notEqBomSidePoint.length() - 1);
							// The message shows the display name of the side flag of the last
							// mismatching point, while listing every mismatching point.
							String sidFlagName = this.columnMapHelper.getColumnValueName("side_flag", cadSideFlag.intValue());
							String errMsg = this.messageHelper.getAsFormat("bs.msg.2387",
									new Object[] {
											mainRow.getString("main_code"),
											notEqBomSidePoint.toString(),
											sidFlagName });
							mainRow.setString("_error_message_",errMsg);
						}else {
							// 不同主项之间不能有重复的点位
							List<DataRowImpl> otherIsMain = isMainList.stream().filter(o -> !mainRow.getString("main_code").equals(o.getString("main_code"))).collect(Collectors.toList());
							// The first other main item that shares a point stops the checks for
							// this row. The return leaves only the lambda for this main item, and
							// the loop moves on to the next one.
							for(DataRow otherMainRow : otherIsMain){
								String otherMainRowPt = otherMainRow.getString("point_str");
								String samePtStr = this.getSamePoints(mainRow.getString("point_str"),otherMainRowPt);
								if(StringUtils.isNotBlank(samePtStr)){
									String errMsg = this.messageHelper.getAsFormat("bs.msg.0034",
											new Object[] {
													samePtStr,
													otherMainRow.getString("mtrl_code")});
									mainRow.setString("_error_message_",errMsg);
									return;
								}
							}
							if(1 == mesp0077Value){
								// With point_str "R1,R2,R3" the dosage must be 3; a dosage of 2
								// gives bs.msg.2388.
								if(NumberUtils.notEqual(mainRow.getNumeric("dosage"),pointStrList.size())){
									String errMsg = this.messageHelper.getAsFormat("bs.msg.2388",
											new Object[] {
													mainRow.getString("main_code"),
													mainRow.getString("dosage"),
													pointStrList.size()});
									mainRow.setString("_error_message_",errMsg);
								}
							}
						}
					}else {
						// 不同主项之间不能有重复的点位
						List<DataRowImpl> otherIsMain = isMainList.stream().filter(o -> !mainRow.getString("main_code").equals(o.getString("main_code"))).collect(Collectors.toList());
						for(DataRow otherMainRow : otherIsMain){
							String otherMainRowPt = otherMainRow.getString("point_str");
							String samePtStr = this.getSamePoints(mainRow.getString("point_str"),otherMainRowPt);
							if(StringUtils.isNotBlank(samePtStr)){
								String errMsg = this.messageHelper.getAsFormat("bs.msg.0034",
										new Object[] {
												samePtStr,
												otherMainRow.getString("mtrl_code")});
								mainRow.setString("_error_message_",errMsg);
								return;
							}
						}
						if(1 == mesp0077Value){
							if(NumberUtils.notEqual(mainRow.getNumeric("dosage"),pointStrList.size())){
								String errMsg = this.messageHelper.getAsFormat("bs.msg.2388",
										new Object[] {
												mainRow.getString("main_code"),
												mainRow.getString("dosage"),
												pointStrList.size()});
								mainRow.setString("_error_message_",errMsg);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Returns the points of curLocStr that already appear in otherLocStr, joined by commas, or an
	 * empty string. The set starts with the other points, and add fails on a repeat: cur "R1,R2"
	 * and other "R2,R3" give "R2". A point repeated within curLocStr is reported as well.
	 */
	private String getSamePoints(String curLocStr,String otherLocStr)
	{
		String samePtStr="";
		String[] curPtArr = curLocStr.split(",");
		String[] otherPtArr = otherLocStr.split(",");
		Set<String> samePtSet = new HashSet<>(Arrays.asList(otherPtArr));
		List<String> samePtList = Arrays.stream(curPtArr).filter(i -> !samePtSet.add(i)).collect(Collectors.toList());
		if( 0 < samePtList.size() )
		{
			samePtStr = StringUtils.join(samePtList, ",");
		}
		return samePtStr;
	}

	/**
	 * Returns each point that occurs more than once, listed once each and joined by commas. A
	 * point is appended at the position where exactly one later copy remains: in "A,B,A,A" the
	 * first A sees two later copies and the second sees one, so the result is "A".
	 */
	private String getSamePoints(String locStr)
	{
		int count=0;
		String[] pointArr = locStr.split(",");
		StringBuilder sb = new StringBuilder();
		for(int j=0; j<pointArr.length; j++)
		{
			for(int k=j+1; k<pointArr.length; k++)
			{
				if(pointArr[j].equals(pointArr[k]))
				{
					count++;
				}
			}

			if(count==1)
			{
				sb.append(pointArr[j]).append(",");
			}
			count=0;
		}
		// Drops the trailing comma left by the loop. An input without duplicates returns an empty
		// string.
		sb = String.valueOf(sb).endsWith(",")?new StringBuilder(sb.substring(0,sb.length()-1)):sb;
		return sb.toString();
	}
	@ResponseBody
	@RequestMapping(value = "/getMoRequireChangeData", method = RequestMethod.POST)
	public DataRow getMoRequireChangeData(@RequestBody Params params) {
		// Dispatches front-end checks by check_type. 1 returns child usage for a complex material,
		// 2 the customer FIFO rule, 3 material validity and LPN checks, 4 the quantity floor, 5
		// service verification 11, 6 all child usage, and 7 the complex-material breakdown. Any
		// other value raises an invalid-operation error.
		this.checkHelper.checkParams(params, "check_type", 3L);
		int checkType = params.getInt("check_type");
		if(checkType == 1) {
			return getComplexMoMnMtrl(params);
		}else if(checkType == 2) {
			return this.bsService.checkCustFifoRuleBelongMoFifoRuleMethod(params);
		}else if(checkType == 3) {
			DataRow result = new DataRowImpl();
			String orgCode = params.getString("org_code");
			String mtrlCodes = params.getString("mtrl_codes");
			// mtrl_codes is a comma list. Each code must be a valid bs_mtrl under the given check
			// mask and must have no bs_mn_lpn row for the order. The first failure throws, so
			// can_pass y is returned only when every code passes.
			String[] mtrlCodesArr = mtrlCodes.split(",");
			List<String> mtrlCodesList = Arrays.asList(mtrlCodesArr);
			for(int i = 0;i  < mtrlCodesList.size(); i++) {
				DataRow mtrlParam= DataRowImpl.create();
				mtrlParam.setString("org_code",orgCode);
				mtrlParam.setString("mtrl_code",mtrlCodesList.get(i));
				//验证mtrl_code在基础信息料号信息档是否为有效
				this.checkHelper.checkData("bs_mtrl",mtrlParam,8796093022217L);
				// 该料存在拆盘扫描记录(bs_mn_lpn)时不允许变更
				String mnLpnSql = "select 1 \n" +
						"from bs_mn_lpn \n" +
						"where org_code = :org_code \n" +
						"and mn_code = :mn_code \n" +
						"and mtrl_code = :mtrl_code";
				DataRow mnLpnParam = DataRowImpl.create();
				mnLpnParam.setString("org_code",orgCode);
				mnLpnParam.setString("mn_code",params.getString("mo_code"));
				mnLpnParam.setString("mtrl_code",mtrlCodesList.get(i));
				if(this.masterDaoHelper.hasData(mnLpnSql,mnLpnParam)) {
					throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.1012",
							new Object[] {mtrlCodesList.get(i)}));
				}
			}
			result.setString("can_pass","y");
			return result;
		}else if(checkType == 4) {
			return judgeCanChange(params);
		}else if(checkType == 5) {
			return this.bsService.beforSaveImportVerification11(params);
		}else if(checkType == 6) {
			return getMoMnCmpMn(params);
		}else if(checkType == 7) {
			return getCmpMtrlList(params);
		}else {
			throw new BusinessException(this.messageHelper.getAsFormat("common.invalid.operator.type",
					new Object[] { params.getInt("check_type") }));
		}

	}
	// 复合工单时返回子工单中该料的用料信息，非复合工单返回空
	private DataRow getComplexMoMnMtrl(Params params) {
		// Requires org, MO and material codes. A plain order returns complex_mn_mtrl as null. A
		// complex order returns the rows of each child order whose usage includes that material,
		// with customer, product and material details.
		this.checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "mtrl_code" }, 3L);
		DataRow result = new DataRowImpl();
		DataRow moParams = DataRowImpl.create();
		moParams.setString("model_code", "bs_mo");
		moParams.setLong("check_type", 1);
		moParams.setString("org_code", params.getString("org_code"));
		moParams.setString("mo_code", params.getString("mo_code"));
		DataRow dsMoInfo = this.checkHelper.checkData(moParams);
		if("n".equals(dsMoInfo.getString("is_complex_mo"))) {
			// 非复合工单情况下 直接给空
			result.setNull("complex_mn_mtrl");
			return result;
		}
		String complexMoCode = params.getString("mo_code");
		String orgCode = params.getString("org_code");
		String complexMtrlCode = params.getString("mtrl_code");
		String dsCmpSql = "select bs_mo.global_id, bs_mo.mo_code, bs_mo.org_code, \n" + 
				"bs_mo.cust_code, \n" + 
				"bs_mo.p_qty, \n" + 
				"bs_cust.cust_name, \n" + 
				"bs_mo.erp_mo, \n" + 
				"bs_mo.prod_code, \n" +
				"vi_bs_prod.prod_name, \n" + 
				"vi_bs_prod.prod_desc, \n" + 
				"bs_mn_mtrl.mtrl_code, \n" + 
				"bs_mtrl.mtrl_name, \n" + 
				"bs_mtrl.mtrl_desc, \n" + 
				"bs_mtrl.mtrl_spcl, \n" + 
				"bs_mn_mtrl.dosage, \n" + 
				"bs_mn_mtrl.nn_qty, \n" + 
				"bs_mn_mtrl.tn_qty \n" + 
				"from bs_mo \n" + 
				"left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code \n" + 
				"left join bs_mn_mtrl on bs_mo.org_code = bs_mn_mtrl.org_code and bs_mo.mo_code = bs_mn_mtrl.mn_code \n" + 
				"left join bs_cust on  bs_cust.cust_code = bs_mo.cust_code \n" + 
				"left join bs_mtrl on bs_mtrl.org_code = bs_mn_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" + 
				"where bs_mo.org_code = :org_code \n" +
				"and bs_mo.complex_mo_code = :complex_mo_code \n"+
				"and bs_mn_mtrl.mtrl_code = :complex_mtrl_code";
		DataRow cmpParam = DataRowImpl.create();
		cmpParam.setString("org_code", orgCode);
		cmpParam.setString("complex_mo_code",complexMoCode);
		cmpParam.setString("complex_mtrl_code",complexMtrlCode);
		DataTable dsCmp = this.masterDaoHelper.select(dsCmpSql,cmpParam);
		result.setObject("complex_mn_mtrl",dsCmp);
		return result;
	}
    private DataRow getMoMnCmpMn(DataRow params) {
    	// Lists every child order of the complex order with all its usage rows. Because of the
    	// left join, a child without usage still appears once, with empty usage columns.
    	DataRow result = new DataRowImpl();
    	 String dsCmpSql ="select bs_mo.mo_code, \n" + 
					"bs_mo.cust_code, \n" + 
					"bs_mo.p_qty, \n" + 
					"bs_cust.cust_name, \n" + 
					"bs_mo.erp_mo, \n" + 
					"bs_mo.prod_code, \n" +
					"vi_bs_prod.prod_name, \n" + 
					"vi_bs_prod.prod_desc, \n" + 
					"bs_mn_mtrl.*, \n" + 
					"vi_created_name.created_name, \n" +
					"vi_updated_name.updated_name, \n" +
					"bs_mtrl.mtrl_name, \n" + 
					"bs_mtrl.mtrl_desc, \n" + 
					"bs_mtrl.mtrl_spcl \n" +
					"from bs_mo \n" + 
					"left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code \n" + 
					"left join bs_mn_mtrl on bs_mo.org_code = bs_mn_mtrl.org_code and bs_mo.mo_code = bs_mn_mtrl.mn_code \n" + 
					"left join vi_created_name on bs_mn_mtrl.created_by=vi_created_name.user_code\n"+
					"left join vi_updated_name on bs_mn_mtrl.updated_by=vi_updated_name.user_code\n"+
					"left join bs_cust on  bs_cust.cust_code = bs_mo.cust_code \n" + 
					"left join bs_mtrl on bs_mtrl.org_code = bs_mn_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" + 
					"where bs_mo.org_code = :org_code \n" +
					"and bs_mo.complex_mo_code = :complex_mo_code ";
		
		DataRow cmpParam = DataRowImpl.create();
		cmpParam.setString("org_code", params.getString("org_code"));
		cmpParam.setString("complex_mo_code",params.getString("mo_code"));
		DataTable dsCmpMn = this.masterDaoHelper.select(dsCmpSql,cmpParam);
		result.setObject("ds_cmp_mn_mtrl",dsCmpMn);
		return result;
	}
	private DataRow judgeCanChange(Params params) {
		// Rejects a new quantity below what the order already holds in LPNs: the sum of
		// lpn_init_qty, minus the sum of bk_qty, minus the sum of vm_qty. With 500, 100 and 50 the
		// floor is 350, so 300 throws bs.msg.2975 and 350 passes. A material with no LPN rows for
		// the order passes unchecked.
		DataRow result = new DataRowImpl();
		// 若变更后的数量小于工单内lot总数量，则提示不可变更
		String mtrlCode = params.getString("mtrl_code");
		String phaseCode = params.getString("phase_code");
		DataRow queryParam = DataRowImpl.create();
		queryParam.setString("org_code",params.getString("org_code"));
		queryParam.setString("mn_code",params.getString("mo_code"));
        queryParam.setString("ref_code",params.getString("mo_code"));
		queryParam.setString("mtrl_code",mtrlCode);
		String mnLpnSql = "select lpn_init_qty, bk_qty from bs_mn_lpn where org_code = :org_code and mn_code = :mn_code and mtrl_code = :mtrl_code";
		String vmStockSql = "select vm_qty from bs_vm_stock where org_code = :org_code and ref_code = :ref_code and mtrl_code = :mtrl_code";
		DataTable dsMnLpn = this.masterDaoHelper.select(mnLpnSql,queryParam);
		DataTable dsVmStock = this.masterDaoHelper.select(vmStockSql,queryParam);
		if(dsMnLpn.isNotEmpty()) {
			BigDecimal sumLpnInitQty = dsMnLpn.stream().map(o-> o.getNumeric("lpn_init_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
			BigDecimal sumBkQty = dsMnLpn.stream().map(o-> o.getNumeric("bk_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
			BigDecimal vmQty = BigDecimal.ZERO;
			if(dsVmStock.isNotEmpty()) {
				vmQty = dsVmStock.stream().map(o-> o.getNumeric("vm_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
			}
			BigDecimal count =  NumberUtils.subtract(NumberUtils.subtract(sumLpnInitQty,sumBkQty),vmQty);
			// 根据阶段参数wmsp0032 判断是NN还是TN
			String  wmsp0032Value =this.bsPhasePrmService.getString(params.getString("org_code"), phaseCode,"wmsp0032", false);
			// An empty wmsp0032, or one without the character 1, compares the floor with tn_qty.
			// Any value containing 1 anywhere compares it with nn_qty.
			boolean notCloudMo = wmsp0032Value.isEmpty() || !wmsp0032Value.contains("1");
			if(notCloudMo) {
				if (NumberUtils.greater(count,params.getNumeric("tn_qty"))){
					throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2975",
							new Object[] {mtrlCode,count,params.getNumeric("tn_qty")}));
				}
			}else {
				if (NumberUtils.greater(count,params.getNumeric("nn_qty"))){
					throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2975",
							new Object[] {mtrlCode,count,params.getNumeric("nn_qty")}));
				}
			}
		}
		result.setString("can_pass","y");
		return result;
	}

	private DataRow getCmpMtrlList(Params params) {
		// For each usage material of the order that is also a complex-material header, returns a
		// ds_info row with the complex code and its parts from bs_complex_mtrl, including seq,
		// product and board_qty. With no usage or no complex materials, the result has no ds_info.
		DataRow result = new DataRowImpl();
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
		// 取工单用料
		String mnSql = this.bsMoService.getMnMtrlSql() +
				" where org_code = :org_code and mn_code = :mo_code ";
		DataRow moParam = DataRowImpl.create();
		moParam.setString("org_code", orgCode);
		moParam.setString("mo_code", moCode);
		DataTable dsMn = this.masterDaoHelper.select(mnSql, moParam);
		List<String> mtrlList = dsMn.stream().map(o -> o.getString("mtrl_code")).collect(Collectors.toList());
		if(!mtrlList.isEmpty()) {
			// The IN list is bound from mtrlList, which the enclosing check guarantees is not
			// empty.
			String complexMtrlHdSql = "select complex_mtrl_code from bs_complex_mtrl_hd where org_code = :org_code and complex_mtrl_code in (:mtrl_list) ";
			DataRow complexMtrlParam = DataRowImpl.create();
			complexMtrlParam.setString("org_code", orgCode);
			complexMtrlParam.setObject("mtrl_list",mtrlList);
			DataTable dsComplexMtrlHd =  this.masterDaoHelper.select(complexMtrlHdSql,complexMtrlParam);
			if(dsComplexMtrlHd.isNotEmpty()) {
				String complexMtrlSql = "select org_code, \n" +
										"complex_mtrl_code, \n" +
										"mtrl_code, \n" +
									    "seq, \n" +
										"prod_code, \n" +
									    "board_qty \n" +
				                        "from bs_complex_mtrl where org_code = :org_code and complex_mtrl_code in (:complex_mtrl_code_list) ";
				List<String> complexMtrlList = dsComplexMtrlHd.stream().map(o -> o.getString("complex_mtrl_code")).collect(Collectors.toList());
				DataRow mtrlParam = DataRowImpl.create();
				mtrlParam.setString("org_code",orgCode);
				mtrlParam.setObject("complex_mtrl_code_list",complexMtrlList);
				DataTable dsComplexMtrl = this.masterDaoHelper.select(complexMtrlSql,mtrlParam);
				DataTable dsInfo = new DataTable();
				dsComplexMtrlHd.forEach(hdRow ->{
					DataRowImpl mtrlInfoRow = new DataRowImpl();
					mtrlInfoRow.setString("complex_mtrl_code",hdRow.getString("complex_mtrl_code"));
					DataTable dsMtrl = new DataTable();
					// 复合料下的所有子料
					dsMtrl.addRows(dsComplexMtrl.stream()
							.filter(o -> hdRow.getString("complex_mtrl_code").equals(o.getString("complex_mtrl_code"))).collect(Collectors.toList()));
					mtrlInfoRow.setObject("ds_cmp_mtrl",dsMtrl);
					dsInfo.add(mtrlInfoRow);
				});
				result.setObject("ds_info",dsInfo);
			}

		}
		return result;
	}

	private long getMaxSql(String tableName, String[] refCodes, DataRow param) {
		StringBuilder sql = new StringBuilder();
		sql.append("select max(seq) seq from ").append(tableName).append(" where ");
		for(String refCode:refCodes) {
			sql.append(refCode).append("= :")
				.append(refCode).append(" and ");
		}
		sql.delete(sql.length() - 4,sql.length());
		DataTable result = this.masterDaoHelper.select(sql.toString(),param);
		if(0 == result.get(0).getLong("seq")) {
			return 1;
		}else {
			return result.get(0).getLong("seq") + 1;
		}

	}
	
	/**
	 * Loads the material with check_type 1. A missing or invalid material surfaces as an
	 * exception, which afterImport turns into the row's error message.
	 */
	private DataRow getMtrlByMtrlCode(DataRow params) {
		DataRow mtrlParams = DataRowImpl.create();
		mtrlParams.setString("model_code", "bs_mtrl");
		mtrlParams.setLong("check_type", 1);
		mtrlParams.setString("org_code", params.getString("org_code"));
		mtrlParams.setString("mtrl_code", params.getString("mtrl_code"));
		DataRow result = this.checkHelper.checkData(mtrlParams);
		return result;
	}

}
