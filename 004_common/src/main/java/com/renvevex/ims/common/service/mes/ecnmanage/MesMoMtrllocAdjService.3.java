package com.renvevex.ims.common.service.mes.ecnmanage;
import com.renvevex.ims.common.service.smt.producemanage.SmtMoMtrllocAdjCommonService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MesMoMtrllocAdjService extends BaseService{
	
	@Autowired
	private FormatHelper formatHelper;
	@Autowired
	private WmsAllotCommonService wmsAllotCommonService;
	@Autowired
	private WmsMoCommonService wmsMoCommonService;
	@Autowired
	private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;
	
	
	/**
	 * 
	 * <b>Description:</b><br>
	 * 取得原有的用量 dosage_old <br>
	 * <b>Param:</b>
	 * <ul>
	 * <li>org_code:工厂code</li>  	
	 * <li>mo_code:工单code</li>   
	 * <li>wp_code:工艺code</li>   
	 * <li>mtrl_code:用辅料code</li> 
	 * <li>main_code:主料code</li>
	 * <li>adj_type:调整类型，12:更换</li>
	 * </ul>
	 * <b>Return:</b>
	 * <ul>
	 * <li> dosage_old </li>
	 * <li> 更换时 sku_code,sku_name；否则 dev_code,pos_code</li>
	 *</ul>
	 * @param params
	 * @return
	 */	
	public DataRow getDosageOld(DataRow params) {
		DataRow result = DataRowImpl.create();
		// Only adjustment type 12 (replace) looks up the row by both mtrl_code and main_code and
		// returns the SKU. Every other type matches the main row alone and returns machine and
		// station.
		if( 12 == params.getInt("adj_type") ){
			//更换用料取得 sku_code,sku_name
			String sql = "select a.dosage, a.dev_code, a.pos_code, a.sku_code, b.sku_name\n"
					   + "from bs_mo_mtrlloc a\n"
					   + "left join bs_mtrl_sku_hd b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code and a.sku_code = b.sku_code \n"
					   + "where\n"
					   + "  a.org_code =:org_code\n"
					   + "  and a.mo_code =:mo_code\n"
					   + "  and a.mtrl_code =:mtrl_code\n"
					   + "  and a.wp_code =:wp_code\n"
					   + "  and a.main_code =:main_code";
			DataRow dataRow = masterDaoHelper.selectOne(sql, params);
			// With no matching row, the old dosage is zero and both SKU fields are null.
			result.setObject("dosage_old", dataRow!=null?dataRow.getNumeric("dosage"):BigDecimal.ZERO);
			result.setObject("sku_code", dataRow!=null?dataRow.getString("sku_code"):null);
			result.setObject("sku_name", dataRow!=null?dataRow.getString("sku_name"):null);
		}else {
			//其他调整类型，取得 用量,机台,站位
			String sql = "select a.dosage, a.dev_code, a.pos_code\n"
					   + "from bs_mo_mtrlloc a\n"
					   + "where\n"
					   + "  a.org_code =:org_code\n"
					   + "  and a.mo_code =:mo_code\n"
					   + "  and a.main_code =:mtrl_code\n"
					   + "  and a.wp_code =:wp_code";
			// Here the incoming mtrl_code is bound to main_code, so the main-material row of this
			// process is read.
			DataRow dataRow = masterDaoHelper.selectOne(sql, params);
			result.setObject("dosage_old", dataRow!=null?dataRow.getNumeric("dosage"):BigDecimal.ZERO);
			// With no matching row, machine and station fall back to "-", the placeholder used
			// elsewhere in this class.
			result.setObject("dev_code", dataRow!=null?dataRow.getString("dev_code"):"-");
			result.setObject("pos_code", dataRow!=null?dataRow.getString("pos_code"):"-");
		}
		return result;
	}
	
	/**
	 * 
	 * <b>Description:</b><br>
	 * 取得建议补料数量 <br>
	 * <b>Param:</b>
	 * <ul>
	 * <li>org_code:工厂code</li>  	
	 * <li>mo_code:工单code</li>     
	 * <li>wp_code:工艺code</li>     
	 * <li>dosage_old:原有用量</li>     
	 * <li>dosage_new:新设用量</li>     
	 * </ul>
	 * <b>Return:</b>
	 * <ul>
	 * <li> mtrl_mn_qty:试拼剩余料，建议查数 </li>
	 * <li> mes_recom_nn_qty:建议查数说明(试拼剩余数量、用量差异、所需查数、日期时间)</li>
	 *</ul>
	 * @param params
	 * @return
	 */	
	public DataRow getRecomNnQty(DataRow params) {
		checkHelper.checkDataRow(params, new String[] {"org_code","mo_code","wp_code","dosage_old","dosage_new"}, 3L);
		
		BigDecimal dosageOld = params.getNumeric("dosage_old");//原有的用量
		BigDecimal dosageNew = params.getNumeric("dosage_new");//新设的用量
		
		DataRow result = DataRowImpl.create();
		// 取得剩余投产
		DataRow dataRow = getRemainPtQty(params);
		BigDecimal remainPtQty = dataRow.getNumeric("mes_remain_p_tqty");// 试拼剩余数量
		//mtrl_mn_qty试拼剩余料=试拼剩余数量*|原用量-新用量|
		BigDecimal subtract;
		// This takes the absolute difference, so raising or lowering the dosage gives the same
		// suggestion. For example, old 2, new 3 and 100 remaining gives a difference of 1 and
		// mtrl_mn_qty 100.
		if( NumberUtils.less(dosageOld, dosageNew) ) {
			subtract = NumberUtils.subtract(dosageNew, dosageOld);
		}else {
			subtract = NumberUtils.subtract(dosageOld, dosageNew);
		}
		BigDecimal mtrlMnQty = NumberUtils.multiply(remainPtQty, subtract);
		result.setObject("mtrl_mn_qty", mtrlMnQty);
		
		Date now = masterDaoHelper.getServerDateTime();
		// Message mes.msg.0771 is also used by getMoReQty. The arguments are positional: remaining
		// quantity, dosage figure, result, then server time.
		result.setObject("mes_recom_nn_qty", messageHelper.getAsFormat("mes.msg.0771", new Object[] {
				remainPtQty, subtract, mtrlMnQty ,formatHelper.formatDateTime(now)
		}));
		return result;
	}
	
	/**
	 * 
	 * <b>Description:</b><br>
	 * 计算建议用量 <br>
	 * <b>Param:</b>
	 * <ul>
	 * <li>org_code:工厂code</li>     
	 * <li>mo_code:工单code</li>     
	 * <li>dosage:用量</li>     
	 * </ul>
	 * <b>Return:</b>
	 * <ul>
	 * <li> adj_user_qty:计算结果，推荐用量数 </li>
	 * <li> mes_recom_user_qty:建议用量说明(剩余需产量、用量、所需数量、日期时间)</li>
	 *</ul>
	 * @param params
	 * @return
	 */	
	public DataRow getMoReQty(DataRow params) {
		DataRow result = DataRowImpl.create();
		// 计算建议投产数量，
	    //取得工单投产进度
		String sql = "select w.global_id,w.org_code,w.mo_code,w.seq,w.pl_code,w.t_qty,\n"
				   + "w.top_t_qty,w.bot_t_qty,w.one_t_qty,w.two_t_qty,w.scrap_qty,w.tb_date,w.tb_user\n"
				   + "from bs_mo_prog w\n"
				   + "where w.org_code=:org_code and w.mo_code=:mo_code ";
		
		DataTable moProgTable = masterDaoHelper.select(sql, params);
		//取得剩余需产量 =工单计划数-投入数
		DataRow bsMoDb = getBsMo(params.getString("org_code"), params.getString("mo_code"));
		// This sums t_qty over every progress row of the order. With no rows the sum is zero.
		BigDecimal tQty = moProgTable.stream().map(e->e.getNumeric("t_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
		
		// A negative input total counts as zero, and the result is clamped at zero. For example,
		// p_qty 1000 and t_qty 400 give 600. A t_qty of 1200 gives 0.
		BigDecimal reQty = NumberUtils.subtract(bsMoDb.getNumeric("p_qty"), NumberUtils.less(tQty, BigDecimal.ZERO)? BigDecimal.ZERO : tQty);
		reQty = NumberUtils.less(reQty, BigDecimal.ZERO)?BigDecimal.ZERO:reQty;//不能小于0
		//重新计算用量：用量 * 剩余需产量
		BigDecimal dosage = params.getNumeric("dosage");
		// For example, dosage 2 with 600 still to produce suggests 1200.
		BigDecimal multiply = NumberUtils.multiply(dosage, reQty);
		result.setNumeric("adj_user_qty", multiply);
		Date now = masterDaoHelper.getServerDateTime();
		result.setObject("mes_recom_user_qty", messageHelper.getAsFormat("mes.msg.0771", new Object[] {
				reQty, dosage, multiply, formatHelper.formatDateTime(now)
		}));
		return result;
	}

	public DataRow getBsMnMtrlMain(DataRow params) {
		String sql = "select org_code,mn_code,mn_src_type,dosage,nn_qty_s,tn_qty_s,main_code,point_str,third_rwn,audit_uncmp_qty,\n"
				   + "audit_cmp_qty,sts_trx_data,remark\n"
				   + "from bs_mn_mtrl a\n"
				   + "where a.org_code=:org_code and a.mn_code=:mo_code \n"
				   + "and a.main_code=:main_code and a.is_main='y' " ;
		return masterDaoHelper.selectOne(sql,params);
	}
	
	public boolean nomergeMtrlHasData(DataRow params) {
		String sql = " select 1 from bs_nomerge_mtrl where org_code=:org_code and mtrl_code=:mtrl_code";
		return masterDaoHelper.hasData(sql,params);
	}
	
	/**
	 * 工单设有虚拟仓时，调用用料调整刷新队列。
	 * 
	 * @param params
	 * @param bsMoDb
	 */
	private void invokeBsRefreshQueue(DataRow params,DataRow bsMoDb) {
		// When the order has no virtual store, nothing is queued.
		if(bsMoDb.notExistsOrIsEmpty("vm_store_code")) {
			return;
	}
		List<DataRow> mainUpdateMnMtrlList = (List<DataRow>) params.getObject("main_update_mn_mtrl_list", List.class);
		// This defaults to an empty map, so the refresh call always receives one, even without
		// sub-order data.
		Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
		if(params.existsAndNotEmpty("sub_mo_up_mn_mtrl_map")) {
			subMoUpMnMtrlMap = (Map<String, Object>) params.getObject("sub_mo_up_mn_mtrl_map", Map.class);
		}
		DataRow p = DataRowImpl.create();
		p.setObject("opt_src_type", 40);
		p.setString("aorg_code", params.getString("org_code"));
		p.setString("amo_code", params.getString("mo_code"));
		p.setString("aphase_code", bsMoDb.getString("phase_code"));

		p.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
		p.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
		smtMoMtrllocAdjCommonService.mtrllocAdjRefreashQueue(p);
	}
	
	/**
	 * 以事件 EVT_MES00009 更新工单（不更新收料状态）
	 * @param params
	 */
	private void updataMoMpStat(DataRow params) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", params.getString("org_code"));
		p.setString("mo_code", params.getString("mo_code"));
		p.setString("evt_code", "EVT_MES00009");
		// "n" keeps the receiving status as it is while the order is updated.
		p.setString("is_update_rcv_stat", "n");
		wmsMoCommonService.updateBsMoDtoAndDocLogCommon(p);
	}
	
	/**
	 * 将替代用料新增bs_mn_mtrl的数据复制到子工单上<br />
	 * 
	 * 1. 获取当前子工单上对应主料的用料清单<br />
	 * 1.1 若不存在，则无需往子工单上增加替代用料<br />
	 * 1.2 若存在，则比较下替代用料是否存在<br />
	 * 2. 若存在替代用料时，则不进行插入子工单<br />
	 * 3. 若不存在替代用料时，若主料存在，则插入子工单<br />
	 * 4. 若子工单用料不存在主料信息，则不插入子工单<br />
	 * @param params
	 */
	private void addReplMtrlToBsMnMtrlOfSubMo(DataRow params,DataRow subMo,DataTable bsMnMtrlMainTable) {
		String orgCode = params.getString("org_code");
		String moCode = subMo.getString("mo_code");
		
		// 1.1 判断是否存在
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("main_code", params.getString("main_code"));
		DataTable existsMnMtrlTable = queryBsMnMtrl(p);
		
		// 2. 判断替代用料是否存在
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		p.setString("main_code", params.getString("repl_mtrl_code"));
		DataTable existsReplMnMtrlTable = queryBsMnMtrl(p);
		// 1.1 两者都不存在则无需处理
		if (existsMnMtrlTable.isEmpty() && existsReplMnMtrlTable.isEmpty()) {
			return;
		}
		List<String> complexMoMtrlList = bsMnMtrlMainTable.stream().map(e->e.getString("mtrl_code")).collect(Collectors.toList());
		List<String> subMoMtrlOfMainList = existsMnMtrlTable.stream().map(e->e.getString("mtrl_code")).collect(Collectors.toList());
		List<String> subMoMtrlOfReplList = existsReplMnMtrlTable.stream().map(e->e.getString("mtrl_code")).collect(Collectors.toList());
		// Each list must contain the other, so this is a set comparison that ignores order and
		// duplicates. Copying goes on only if the sub-order's materials under the main code, or
		// under the replacement, equal the complex order's list.
		boolean mtrlAllSameOfMain = complexMoMtrlList.containsAll(subMoMtrlOfMainList)
				&& subMoMtrlOfMainList.containsAll(complexMoMtrlList);
		boolean mtrlAllSameOfRepl = complexMoMtrlList.containsAll(subMoMtrlOfReplList)
				&& subMoMtrlOfReplList.containsAll(complexMoMtrlList);
		// 4. 复工单物料不全，无需插入到子工单上
		if (!mtrlAllSameOfMain && !mtrlAllSameOfRepl) {
			return;
		}
		// 3. 若替代用料不存在，则在子工单上插入替代用料
		Optional<DataRowImpl> replMnMtrlOptical = existsMnMtrlTable.stream().filter(e->params.getString("repl_mtrl_code").equals(e.getString("mtrl_code"))).findFirst();
		if (!replMnMtrlOptical.isPresent()) {
			Optional<DataRowImpl> mainMnMtrlOptical = existsMnMtrlTable.stream().filter(e->params.getString("main_code").equals(e.getString("mtrl_code"))).findFirst();
			// The new row is copied from the sub-order's main-material row. Without that row there
			// is no template, so nothing is inserted.
			if(!mainMnMtrlOptical.isPresent()) {
				return;
			}
			
			p.clear();
			p.setString("org_code", orgCode);
			p.setString("mn_code", moCode);
			long maxSeq = getMaxSeqOfBsMnMtrl(p);
			DataRow mainMnMtrlDb = mainMnMtrlOptical.get();
			
			DataRow insertMnMtrlRow = DataRowImpl.create();
			// All columns of the main row are copied first, then seq, mtrl_code, quantities,
			// is_main, fl_day and not_merge are overwritten. The copy keeps the original
			// main_code.
			insertMnMtrlRow.addAll(mainMnMtrlDb);
			// The value from getMaxSeqOfBsMnMtrl is used exactly as returned.
			insertMnMtrlRow.setObject("seq", maxSeq);
			insertMnMtrlRow.setObject("mtrl_code", params.getObject("repl_mtrl_code"));
			// 未同步前，处理成0
			insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
			insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
			insertMnMtrlRow.setObject("is_main", "n");
			
			p.clear();
			p.setString("org_code", params.getString("org_code"));
			p.setString("mtrl_code", params.getString("repl_mtrl_code"));
			// 更新为替代用料的有效期
			BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
			insertMnMtrlRow.setObject("fl_day", flDay);
			
			DataRow bsNomergeMtrl = checkHelper.checkData("bs_nomerge_mtrl", p, 0L);
			// not_merge is "y" only when the replacement is listed in bs_nomerge_mtrl and the
			// sub-order is a complex order. Otherwise it is "n".
			boolean notMergeFlag = bsNomergeMtrl != null && "y".equals(subMo.getString("is_complex_mo"));
			if(notMergeFlag) {
				// 不合并
				insertMnMtrlRow.setObject("not_merge", "y");
			}else {
				insertMnMtrlRow.setObject("not_merge", "n");
			}
			masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
		}
		
	}
	
	/**
	 * 插入物料点位明细
	 * 
	 * 1. 先插入bs_mo_mtrlloc和bs_mo_mtrlloc_mas<br />
	 * 1.1 先根据params取得是否存在投料点位明细，逐条插入主料+投料点位<br />
	 * 1.2 若数据库不存在，但是存在bom用料，则根据bom用料取得信息，依次插入最顶层主料和bom里面配置的用辅料信息<br />
	 * 1.3 若数据库和bom用料都不存在，那么插入一条主料和最顶层用料信息<br />
	 * 
	 * @param params
	 * @param extParam
	 */
	private void insertBsMoMtrlloc(DataRow params,DataRow extParam) {
		DataTable bomMtrlDataTable = (DataTable) extParam.getObject("bom_mtrl_datatable",DataTable.class);
		String sql = "select global_id,mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,is_main,\n"
				   + "main_code,dosage,point_str,sku_code,pos_type,fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,pole_value,\n"
				   + "track_num,is_mixed,locgrp_flag,prod_dosage,remark,created_by,created_date,updated_by,updated_date\n"
				   + " from bs_mo_mtrlloc\n"
				   + "where\n"
				   + "  org_code =:org_code\n"
				   + "  and mo_code =:mo_code\n"
				   + "  and main_code =:mtrl_code\n"
				   + "  and wp_code =:wp_code";
		// Existing material points take priority. The BOM is used only when none exist, and a
		// single main row only when both are empty.
		DataTable dsMtrlLoc = masterDaoHelper.select(sql, params); // 1.1
		if (dsMtrlLoc.isNotEmpty()) {
			dsMtrlLoc.forEach(row2 ->{
				// cur_mtrl_code is filled so that insertSingleMoMtrloc reads the same keys in all
				// three branches.
				row2.setString("cur_mtrl_code", row2.getString("mtrl_code"));
				row2.setString("main_code", row2.getString("main_code"));
				insertSingleMoMtrloc(params,row2);
			});
		} else if (bomMtrlDataTable.isNotEmpty()) { // 1.2
			// One parameter row is reused. Both keys are overwritten on every pass.
			DataRow singleMtrllocParam = DataRowImpl.create();
			for (DataRow bomMtrl : bomMtrlDataTable.getRows()) {
				singleMtrllocParam.setString("cur_mtrl_code", bomMtrl.getString("mtrl_code"));
				singleMtrllocParam.setString("main_code", bomMtrl.getString("main_code"));
				insertSingleMoMtrloc(params,singleMtrllocParam);
			}
		} else { // 1.3
			DataRow singleMtrllocParam = DataRowImpl.create();
			singleMtrllocParam.setString("cur_mtrl_code", params.getString("mtrl_code"));
			singleMtrllocParam.setString("main_code", params.getString("mtrl_code"));
			insertSingleMoMtrloc(params,singleMtrllocParam);
		}
	}
	
	private void insertSingleMoMtrloc(DataRow params,DataRow singleMtrllocParam) {
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String wpCode = params.getString("wp_code");
		String plCode = params.getString("pl_code");
		// Every inserted row gets the dosage from params, even when it is rebuilt from an existing
		// point.
		BigDecimal dosage = params.getNumeric("dosage");
		String curMtrlCode = singleMtrllocParam.getString("cur_mtrl_code");
		String mainCode = singleMtrllocParam.getString("main_code");
		
		DataRow insertMoMtrllocRow = DataRowImpl.create();
		insertMoMtrllocRow.setObject("mtrlloc_id", uuidHelper.next());
		insertMoMtrllocRow.setObject("org_code", orgCode);
		insertMoMtrllocRow.setObject("mo_code", moCode);
		insertMoMtrllocRow.setObject("wp_code", wpCode);
		// A missing or empty pl_code is stored as "-".
		insertMoMtrllocRow.setObject("pl_code", params.existsAndNotEmpty("pl_code") ? plCode : "-");
		insertMoMtrllocRow.setObject("dosage", dosage);
		insertMoMtrllocRow.setObject("mtrl_code", curMtrlCode);
		// A row is main only when its material is its own main code.
		if (mainCode.equals(curMtrlCode)) {
			insertMoMtrllocRow.setObject("is_main", "y");
		} else {
			insertMoMtrllocRow.setObject("is_main", "n");
		}
		insertMoMtrllocRow.setObject("main_code", mainCode);
		DataRow bsMtrl = getBsMtrl(orgCode, curMtrlCode);
		// 物料特性为2或3时固定为y
		if(2 == bsMtrl.getInt("mtrl_spcl") || 3==bsMtrl.getInt("mtrl_spcl")){
			insertMoMtrllocRow.setObject("nctl_ld", "y");
		} else {
			insertMoMtrllocRow.setObject("nctl_ld", bsMtrl.getObject("nctl_ld"));
		}
		// A new point has no machine, station or sub-location yet, so placeholders are stored.
		// prod_dosage starts at 1.
		insertMoMtrllocRow.setObject("sub_code", "-");
		insertMoMtrllocRow.setObject("pos_code", "-");
		insertMoMtrllocRow.setObject("dev_code", "-");
		insertMoMtrllocRow.setObject("pos_type", 0);
		insertMoMtrllocRow.setObject("track_num", 0);
		insertMoMtrllocRow.setObject("is_mixed", "n");
		insertMoMtrllocRow.setObject("locgrp_flag", "n");
		insertMoMtrllocRow.setObject("fbl_cmp", "n");
		insertMoMtrllocRow.setObject("top_dosage", BigDecimal.ZERO);
		insertMoMtrllocRow.setObject("bot_dosage", BigDecimal.ZERO);
		insertMoMtrllocRow.setObject("prod_dosage", BigDecimal.ONE);
		
		masterDaoHelper.insertTable("bs_mo_mtrlloc", insertMoMtrllocRow);
		
		// Phase type 5 also writes a copy to bs_mo_mtrlloc_mas. auto_mp and auto_ld are set only
		// after the first insert, so the bs_mo_mtrlloc row never carries them.
		if (5 == params.getInt("phase_type")) { // 插入bs_mo_mtrlloc_mas
			insertMoMtrllocRow.setObject("auto_mp", "n");
			insertMoMtrllocRow.setObject("auto_ld", "n");
			masterDaoHelper.insertTable("bs_mo_mtrlloc_mas", insertMoMtrllocRow);
		}
	}
	
	private void dealSubMoBsMnMtrlAndOpts(DataRow params,DataRow bsMoDb,DataRow extParam) {
		// 若不是复工单，则不存在子工单概念，无需处理
		if("n".equals(bsMoDb.getString("is_complex_mo")) || params.notExistsOrIsEmpty("ds_sub_mo")) {
			return;
		}
		DataTable dsSubMo = (DataTable) checkHelper.checkParamsAndGetValue(params, "ds_sub_mo", 3L, DataTable.class);
		//过滤掉用料数目小于等于0的(按照实际应该是不会出现的)
		List<DataRowImpl> subMoList = dsSubMo.stream().filter(e->NumberUtils.greater(e.getNumeric("dosage"), BigDecimal.ZERO)).collect(Collectors.toList());
		for (int i=0;i< subMoList.size();i++) {
			DataRow subMo = subMoList.get(i);
			int seq = i + 1;
			subMo.setLong("seq", seq);
			// This writes into the caller's sub-order rows, which the insert below reads.
			subMo.setString("mtrl_code", params.getString("mtrl_code"));
			//先插入记录到mes_mo_mtrlloc_adj_sub表中，里面存储的有该次修改的用量数
			insertMoMtrllocAdjSubOfSingleSubMo(params,subMo);
			//1. 将用料信息插入到子工单的bs_mn_mtrl上<br />
			//2. 修改子工单的的bs_mn_mtrl
			dealSingleSubMoBsMnMtrlAndOpts(params,subMo,extParam);
		}
	}
	
	private void insertMoMtrllocAdjSubOfSingleSubMo(DataRow params,DataRow subMo) {
		DataRow insertRow = DataRowImpl.create();
		insertRow.setObject("org_code", params.getObject("org_code"));
		insertRow.setObject("adj_code", params.getObject("adj_code"));
		insertRow.setObject("seq", subMo.getObject("seq"));
		insertRow.setObject("mtrl_code", params.getObject("mtrl_code"));
		insertRow.setObject("dosage", subMo.getObject("dosage"));
		// The adjusted quantity recorded per sub-order is the one entered as mes_tn_addqty.
		insertRow.setObject("adj_user_qty", subMo.getObject("mes_tn_addqty"));
		insertRow.setObject("mo_code", subMo.getObject("mo_code"));
		masterDaoHelper.insertTable("mes_mo_mtrlloc_adj_sub", insertRow);
	}
	
	/**
	 * 处理子工单的bs_mn_mtrl和操作记录
	 * @param params
	 * @param subMo
	 * @param extParam
	 */
	private void dealSingleSubMoBsMnMtrlAndOpts(DataRow params,DataRow subMo,DataRow extParam) {
		DataTable bomMtrlDataTable = (DataTable) extParam.getObject("bom_mtrl_datatable",DataTable.class);
		// 取得子工单用料清单
		String sql = "select global_id,org_code,mn_code,seq,mn_src_type,mtrl_code,dosage,nn_qty,tn_qty,nn_qty_s,tn_qty_s,is_main,main_code,\n"
				   + "point_str,fl_day,third_rwn,not_merge,audit_uncmp_qty,audit_cmp_qty,sts_trx_data,remark,created_by,created_date,updated_by,updated_date\n"
				   + "from bs_mn_mtrl a\n"
				   + "where a.org_code=:org_code and a.mn_code=:mo_code and a.main_code =:mtrl_code\n";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", params.getString("org_code"));
		p.setString("mo_code", subMo.getString("mo_code"));
		p.setString("mtrl_code", params.getString("mtrl_code"));
		// The sub-order's material list is read once, before any rows are added in the loop below.
		DataTable bsMnMtrlTable = masterDaoHelper.select(sql, p);
		DataRow singleParam = DataRowImpl.create();
		singleParam.setObject("bs_mn_mtrl_datatable", bsMnMtrlTable);
		// mes_tn_addqty must hold a decimal string. new BigDecimal rejects null or blank input
		// before any sub-order row is added.
		singleParam.setNumeric("qty", new BigDecimal(subMo.getString("mes_tn_addqty")));
		if (bomMtrlDataTable.isNotEmpty()) {
			// singleParam is reused. cur_mtrl_code and main_code are overwritten for each BOM row.
			for (DataRow bomMtrl : bomMtrlDataTable.getRows()) {
				singleParam.setString("cur_mtrl_code", bomMtrl.getString("mtrl_code"));
				singleParam.setString("main_code", bomMtrl.getString("main_code"));
				addBsMnMtrlOfSingleSubMo(params,subMo,singleParam);
			}
		} else {
			singleParam.setString("cur_mtrl_code", params.getString("mtrl_code"));
			singleParam.setString("main_code", params.getString("mtrl_code"));
			addBsMnMtrlOfSingleSubMo(params,subMo,singleParam);
		}
		// 修改bs_mn_mtrl
		updateBsMnMtrlOfSingleSubMo(subMo,singleParam);
	}
}
