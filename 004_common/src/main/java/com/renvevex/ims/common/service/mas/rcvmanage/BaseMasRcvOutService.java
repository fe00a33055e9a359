/*
 * Validates and records the picking of materials against a pick list (mas_rcv) for one work order.
 * checkStepSelectMoCode checks the scanned pick list, work order, process, store and picker, and
 * fills params with work order fields that later steps and SQL read by key name, so it must run
 * first. Scan checks compare a scanned location, material, LPN or quantity with what is still
 * open, using the quantity already issued from bs_mn_lpn. After an LPN is saved,
 * saveByLpnForSeqLpnAfterUpdate updates the pick line, inserts a mas_rcv_lpn row and then
 * recomputes the header status. Many queries split on isMgTypeForLpn(): when it is true they keep
 * materials with mg_type = 1, otherwise the rest.
 */
package com.renvevex.ims.common.service.mas.rcvmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpSaveService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Overrides hooks of BaseMasRcvOutForMasByLpnService and shares one mutable params DataRow across
 * the steps of a scan session, so keys written in one step (phase_code, mn_code, rcv_name,
 * over_msg, bs_mo_row and others) are read by later steps.
 */
public class BaseMasRcvOutService extends BaseMasRcvOutForMasByLpnService{

	@Autowired
	private MasMoMpSaveService masMoMpSaveService;
	
    /**
     * Used only to read the organisation parameter bsp179 as an int, with false as the third
     * argument; in several checks the value 1 turns on the limit against the uncompleted pick
     * quantity.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    
	/**
	 * 领料单号选择参数校验
	 * <pre>
	 * 1、参数设置默认值
	 * 2、校验阶段并获得阶段中资源类型
	 * 3、校验工单、工序、仓库、子仓
	 * 4、根据工单设置参数并校验领料单
	 * </pre>
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void checkStepSelectMoCode(DataRow params) {
		// org_code is the only key required up front; every query below filters by it.
		checkHelper.checkParams(params, new String[] { "org_code"}, 3L);
		
        // Default of "0,1,3" built by joining the Integer array with commas; later list queries
        // read it by key name.
        if (params.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
            params.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[] { 0,1,3 }, ","));
        }
        if (params.notExistsOrIsEmpty("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }
        if (params.notExistsOrIsEmpty("is_rework_mp")) {
            params.setString("is_rework_mp", "n");
        }
		
	    // A phase given by the caller is validated first, but its cal_res_type is provisional: it
	    // is overwritten below by the phase of the work order.
	    if (params.existsAndNotEmpty("phase_code")) {
			//校验阶段
			DataRow bsPhaseRow = checkHelper.checkData("bs_phase", params, 16393L);
			params.setInt("cal_res_type", bsPhaseRow.getInt("cal_res_type"));	
		}
		
		// Only called when a pl_code was scanned; checkStepSelectMoCodeForMo also adds a check
		// flag for that case.
		if(params.existsAndNotEmpty("pl_code")){
			checkStepSelectMoCodeForPl(params);
		}
		
		// The returned work order row is the source of phase_code, mn_code, ref_code and the other
		// fields copied into params at the end of this method.
		DataRow bsMoRow = checkStepSelectMoCodeForMo(params);
		
        if (params.existsAndNotEmpty("phase_code")) {
            params.setString("phase_code", bsMoRow.getString("phase_code"));
        }
        // The phase is checked again using the work order row, so cal_res_type always ends up
        // taken from the work order's own phase, whatever phase the caller supplied.
        DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 16393L);
        params.setInt("cal_res_type", bsPhaseRow.getInt("cal_res_type"));

        // The check flags depend on the resource type: bit 25 is added when isCalResTypeWu is
        // true. When showAllMoDateTableInfo is true, the whole base value is replaced and bit 28
        // is added instead of bit 25.
        if (params.existsAndNotEmpty("wp_code")) {
            long checkTypeLong = 16777225L;
            if (isCalResTypeWu(params)) {
                checkTypeLong |= (1l << 25);
            }
            if (showAllMoDateTableInfo(params)) {
                checkTypeLong = 134217737L;
                if (isCalResTypeWu(params)) {
                    checkTypeLong |= (1l << 28);
                }
            }
            checkHelper.checkData("bs_wp", params, checkTypeLong);
        }
        if (params.existsAndNotEmpty("store_code")) {
            // mn_code is set to the scanned mo_code before the store check, because that check is
            // given params and this key is filled here ahead of it; the work order's own mo_code
            // replaces it a few lines later.
            params.setString("mn_code", params.getString("mo_code"));
            checkHelper.checkData("bs_store",params,2425353L);
        }
        if(params.existsAndNotEmpty("storesub_code")){
            checkHelper.checkData("bs_storesub", params, 9L);
        }
        // phase_code is reassigned without any condition, so the earlier conditional assignment
        // changes nothing in the final result; mn_code and ref_code both take the work order code.
        params.setString("phase_code", bsMoRow.getString("phase_code"));
        params.setString("mn_code", bsMoRow.getString("mo_code"));
        params.setString("ref_code", bsMoRow.getString("mo_code"));
        params.setString("mo_grp", bsMoRow.getString("mo_grp"));
        params.setString("is_complex_mo", bsMoRow.getString("is_complex_mo"));
        // cust_code, prod_code and sup_code are read through getStringOrDefaultBlank; the other
        // fields are copied straight from the row.
        params.setString("cust_code", getStringOrDefaultBlank(bsMoRow, "cust_code"));
        params.setString("prod_code", getStringOrDefaultBlank(bsMoRow, "prod_code"));
        params.setString("sup_code", getStringOrDefaultBlank(bsMoRow, "sup_code"));
        params.setInt("mo_omtrl_type", bsMoRow.getInt("mo_omtrl_type"));
        params.setInt("mo_type", bsMoRow.getInt("mo_type"));
        params.setInt("fl_rule", bsMoRow.getInt("fl_rule"));
        params.setInt("rcv_type", bsMoRow.getInt("rcv_type"));
        // Runs only after all work order fields are in params, because the pick list and picker
        // checks filter on them.
        checkStepSelectMoCodeAfter(params);
	}

    @Override
    protected DataRow checkStepSelectMoCodeForMo(DataRow params) {
        DataRow checkParams  = DataRowImpl.create();
        checkParams.addAll(params);
        checkParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        long checkTypeLong = 87649L;
        if (params.existsAndNotEmpty("phase_code")) {
        	checkTypeLong |= 0x800000L;
        }
        if (params.existsAndNotEmpty("pl_code")) {
        	checkTypeLong |= 0x2000L;
        }
        if(this.isMgTypeForLpn()){
        	checkTypeLong |= 0x20000L;
        }else{
        	checkTypeLong |= 0x40000L;
        }
        return checkHelper.checkData("vi_bs_mo_smt", checkParams, checkTypeLong);
    }
	
    /**
     * 单据及单据业务相关校验
     * 
     * @param params
     */
    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        // rcv_code and mo_code are always required; store_code is required only when
        // isMgTypeForLpn() is false.
        checkHelper.checkDataRow(params, new String[] { "rcv_code", "mo_code" }, 3L);
        
        if (!this.isMgTypeForLpn()) {
            checkHelper.checkDataRow(params, new String[] { "store_code" }, 3L);
        }
        // The header is checked before the picker, then opt_src_type (25) and evt_code get
        // defaults only when missing or null, so an empty string given by the caller is kept.
        checkMasRcvData(params);
        checkMasRcvByData(params);
        if (params.notExistsOrIsNull("opt_src_type")) {
        	params.setInt("opt_src_type",25);
        }
        if (params.notExistsOrIsNull("evt_code")) {
        	params.setString("evt_code", "EVT_WMS00030");
        }
    }

    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
		DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
	    
	    params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
	    params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
	    
	    StringBuilder query = new StringBuilder();
	    // tmp_wu collects the distinct work units of each work order process from schedule rows
	    // that are not cancelled. A process with several work units gives several result rows per
	    // location row.
	    query.append("with tmp_wu as ("+"\n");
		query.append("    select distinct b.mo_code,b.wp_code,a.wu_code"+"\n");
		query.append("    from bs_mo_sched_wp a "+"\n");
		query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id "+"\n");
		query.append("      inner join bs_mo on bs_mo.org_code=b.org_code and b.mo_code =bs_mo.mo_code"+"\n");
		query.append("    where a.is_cancel='n' "+"\n");
		query.append(") "+"\n");
		
		query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code "+"\n");
		query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code "+"\n");
		query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  "+"\n");
		query.append(",bs_mo_mtrlloc.sku_code  "+"\n");
		query.append(",tmp_wu.wu_code"+"\n");
		query.append("from bs_mo_mtrlloc"+"\n");
		// This is a left join, so location rows whose process has no schedule are still returned,
		// with a null wu_code.
		query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code"+"\n");
		query.append("where bs_mo_mtrlloc.mo_code=:mo_code and bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code"+"\n");
		DataTable dataTable = masterDaoHelper.select(query.toString(), params);
		if(dataTable.isEmpty()){
			if(this.isMgTypeForLpn()) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1220", new Object[]{lpnStockRow.getString("lpn"),lpnStockRow.getString("mtrl_code"),params.getString("mo_code")}));
			}else {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", new Object[]{lpnStockRow.getString("mtrl_code"),params.getString("mo_code")}));
			}
		}
		return dataTable;
    }

    @Override
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);

        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);

        if (lpnLockQueue == null || !lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))) {
            
        	DataRow selMpMtrlTableRow = this.getSelectTableRow(params);
        	
        	// getKey joins the three columns of the selected row; the same key is built for each
        	// blind row, and StringUtils.equals treats two null keys as equal.
        	String selectKey = this.getKey(selMpMtrlTableRow,new String[] {"dev_code","main_code","mtrl_code"});
        	
        	DataRow oneRow = blindList.stream().filter(row->{
        		String thisKey = this.getKey(row, new String[] {"dev_code","main_code","mtrl_code"});
        		return StringUtils.equals(selectKey, thisKey);
        	}).findAny().orElse(null);
        	
        	if(oneRow != null){
        		blindList.add(0,oneRow);
        	}
        	// Returns early so that the locked-location row below is never added in this case.
        	return;
        }
    	DataRow lockRow = DataRowImpl.create();
        lockRow.setString("mo_code", params.getString("mo_code"));
        lockRow.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        lockRow.setString("main_code", lpnLockQueue.getString("main_code"));
        lockRow.setString("dev_code", lpnLockQueue.getString("dev_code"));
        lockRow.setString("sub_code", lpnLockQueue.getString("sub_code"));
        lockRow.setString("pos_code", lpnLockQueue.getString("pos_code"));
        blindList.add(lockRow);
    }
	
    /***
     * 校验领料人
     * 
     * @param params
     */
    protected void checkMasRcvByData(DataRow params) {
        if (params.existsAndNotEmpty("rcv_by")) {
            long checkType = 1545L;
            if (this.isMgTypeForLpn()) {
            	params.setInt("mg_type_lpn", 1);
            }else {
            	params.setInt("mg_type_not_lpn", 1);
            }
            DataRow masRcvBaseRow = checkHelper.checkData("mas_rcv_base", params, checkType);
            params.setObject("rcv_name", masRcvBaseRow.getString("rcv_name"));
        }
    }

    /**
     * The pick list must satisfy pmn_audit_stat = 2 and rcv_stat 0 or 1. This is called at
     * selection time and again at save time, so a list closed in the meantime is caught before any
     * update.
     */
    protected DataRow checkMasRcvData(DataRow params) {
        DataRow masRcvRow = checkHelper.checkData("mas_rcv", params, 1L);
        checkHelper.checkStat(masRcvRow, "rcv_code", "pmn_audit_stat", 2);
        checkHelper.checkStat(masRcvRow, "rcv_code", "rcv_stat", new int[] { 0, 1 });
        return masRcvRow;
    }
    
    /**
     * 仓管领料入口，获得扫码（领料单，仓库，人员）对应的未领完的领料信息
     * 
     * <pre>
     * 1、组装查询sql
     * 2、返回查询结果
     * </pre>
     * 
     * @param params
     * @return
     */
	@Override
	protected DataTable getMpMnMtrlDtTable(DataRow params) {
		
		DataRow tableParams = DataRowImpl.create();
		tableParams.addAll(params);
		
		return getRcvOutMtrlDtTable(tableParams);
	}
	
	/**
	 * <pre>
	 * LPN领料后更新领料单
	 * 1、查询领料明细并校验领料单状态
	 * 2、更新领料明细、新增领料LPN、更新领料单状态
	 * </pre>
	 */
	@Override
	protected void saveByLpnForSeqLpnAfterUpdate(DataRow saveParams, DataRow bsLpnStockRow) {
		
		// Finds the pick line that the saved LPN belongs to, matched by org, pick list, work
		// order, process and material.
		String querySql = " select seq,uncmp_qty,cmp_qty,org_code,rcv_code,mo_code,wp_code \n" + 
		                  "from mas_rcv_mtrl where org_code =:org_code \n" + 
				          "and rcv_code =:rcv_code and mo_code =:mo_code \n" + 
		                  "and wp_code =:wp_code and mtrl_code =:mtrl_code";
		DataRow queryParams = BsUtils.deepCopyColumnValueRow(saveParams, new String[] {"org_code","rcv_code","mo_code","wp_code","mtrl_code"});
		
		// Pick lines are keyed by the main material (the list query joins a.main_code =
		// rm.mtrl_code), so for a substitute or sub material the main_code replaces mtrl_code in
		// the lookup.
		if(saveParams.existsAndNotEmpty("main_code")){
			queryParams.setString("mtrl_code", saveParams.getString("main_code"));
		}
		DataRow masRcvMtrlRow = masterDaoHelper.selectOne(querySql, queryParams);
		//校验领料单状态
		DataRow masRcvRow = this.checkMasRcvData(queryParams);
		
		// Check type 0L can give null. When a row is found, its columns are merged into the LPN
		// stock row so that insertMasRcvLpn can copy them.
		DataRow bsLpnStockMasRow = checkHelper.checkData("bs_lpn_stock_mas", bsLpnStockRow,0L);
		if(bsLpnStockMasRow != null){
			bsLpnStockRow.addAll(bsLpnStockMasRow);
		}
		// The work order row is loaded once and cached in saveParams as bs_mo_row; its rcv_type is
		// copied for later hooks.
		if (saveParams.notExistsOrIsEmpty("bs_mo_row")) {
		    DataRow bsMoRow = checkHelper.checkData("bs_mo", saveParams, 1L);
		    saveParams.setObject("bs_mo_row", bsMoRow);
		}
        DataRow bsMoRow = saveParams.getObject("bs_mo_row", DataRow.class);
        saveParams.setInt("rcv_type", bsMoRow.getInt("rcv_type"));
        //修改单据信息
        updateMasRcvMtrl(saveParams, masRcvMtrlRow);
        insertMasRcvLpn(saveParams, masRcvMtrlRow, bsLpnStockRow);
        updateMasRcv(saveParams, masRcvRow);
        updateByBsMoRcvType(saveParams, bsLpnStockRow);
	}

	/**
	 * Empty hook called last in the save sequence; subclasses can act on rcv_type here.
	 */
	protected void updateByBsMoRcvType(DataRow saveParams, DataRow bsLpnStockRow) {

	}

	/**
	 * 获得领料明细表的提示信息
	 * 
	 * <pre>
	 * 1、查询领料明细
	 * 2、明细为空时根据是否存在未领完领料给出提示
	 * </pre>
	 */
	public String getTableClaerMsg(DataRow params) {

		DataTable rcvOutMpMtrlDt = getRcvOutMtrlDtTable(params);
		
		if(rcvOutMpMtrlDt.isEmpty()){
			//校验是否存在未领完领料
			String keyColumnsMsg = checkHelper.getColumnNameAndValue(params, new String[] {"rcv_code","mo_code"});
			String rcvBy = DataRowUtils.getStringOrDef(params, "rcv_by", "");
			String querySql =" select uncmp_qty \n" +
							 " from mas_rcv_mtrl rm \n" +
							 " inner join bs_mtrl mt on mt.mtrl_code=rm.mtrl_code and rm.org_code=mt.org_code \n" +
							 " where rm.uncmp_qty > 0 \n" +
							 " and rm.org_code =:org_code \n" +
							 " and rm.rcv_code =:rcv_code \n";
			// Uses the same mg_type split as the main list query, so the hint matches what the
			// list would show.
			if(this.isMgTypeForLpn()) {
				querySql += " and mt.mg_type = 1 \n";
			}else {
				querySql += " and mt.mg_type <> 1 \n";
			}
			if(params.existsAndNotEmpty("rcv_by")){
				querySql += "and rm.rcv_by=:rcv_by \n";
			}
			
		    // The compound assignment also appends the work order filter to querySql itself; both
		    // strings end up the same and only queryMoSql is used.
		    String queryMoSql = querySql += " and rm.mo_code =:mo_code \n";
		    if(masterDaoHelper.hasData(queryMoSql, params)){
		    	if(params.existsAndNotEmpty("rcv_by")){
					return messageHelper.getAsFormat("mas.msg.1163", new Object[]{rcvBy,keyColumnsMsg});
				}
		    	return messageHelper.getAsFormat("mas.msg.1161", new Object[]{keyColumnsMsg});
		    }
		    if(params.existsAndNotEmpty("rcv_by")){
				return messageHelper.getAsFormat("mas.msg.1162", new Object[]{rcvBy,keyColumnsMsg});
			}
			return messageHelper.getAsFormat("mas.msg.1160", new Object[]{keyColumnsMsg});
		}
		ArrayList<String> msgKeyList = new ArrayList<String>();
		msgKeyList.add("rcv_code");
		msgKeyList.add("mo_code");
		if(params.existsAndNotEmpty("rcv_by")){
			msgKeyList.add("rcv_by");
		}
		String columnKeyMsg = checkHelper.getColumnNameAndValue(params, msgKeyList.toArray(new String[]{}));
		
		return messageHelper.getAsFormat("mas.msg.1126", new Object[]{columnKeyMsg});
	}

	
	/**获得领料单未领完的领料明细
	 * <pre>
	 * 1、构造查询sql
	 * </pre>
	 * @param queryParams
	 * @return
	 */
	@SuppressWarnings("unused")
	protected DataTable getRcvOutMtrlDtTable(DataRow queryParams) {
		// The result decides both how issued quantity is grouped and which required quantity it is
		// compared against, see the closing filter.
		boolean isPointMtrlNeedFlg = wmsStrategyService.isPointMtrlNeed(queryParams);
		
		StringBuilder querySql = new StringBuilder();
		// Lists pick lines with uncmp_qty > 0, expanded to every work order material line whose
		// main_code is the line's material, with names, store, location dosage, sku and device.
		// mp_qty is the quantity already issued for that main material (and for the exact material
		// when the point flag is set).
		querySql.append(" select rm.org_code,rm.rcv_code ,rm.mo_code ,rm.rcv_mtrl_qty ,rm.uncmp_qty ,rm.cmp_qty \n");
		querySql.append(" ,rm.wp_code ,rm.store_code,st.store_name \n");
		querySql.append(" ,a.mtrl_code,a.is_main,a.main_code,a.tn_qty,a.tn_qty_s \n");
		querySql.append(" ,wp.wp_name \n");
		// Missing work unit and device are shown as '-' rather than null.
		querySql.append(" ,mt.mtrl_name,mt.mtrl_desc,coalesce (bw.wu_code,n'-') wu_code \n");
		querySql.append(" ,ma.mtrl_name main_name ,ma.mtrl_desc main_desc \n");
		querySql.append(" ,case when t.mp_qty is null then 0 else t.mp_qty end mp_qty \n");
		querySql.append(" ,bm.dosage,bm.sku_code \n");
		querySql.append(" ,case when bm.dev_code is null then n'-' else bm.dev_code end dev_code \n");
		querySql.append(" from mas_rcv_mtrl rm \n");
		querySql.append(" inner join bs_wp wp on wp.wp_code=rm.wp_code and wp.org_code=rm.org_code \n");
		querySql.append(" inner join bs_mn_mtrl a on a.org_code=rm.org_code and a.mn_code=rm.mo_code and a.main_code=rm.mtrl_code \n");
		querySql.append(" inner join bs_mtrl mt on mt.mtrl_code=a.mtrl_code and a.org_code=mt.org_code \n");
		querySql.append(" inner join bs_mtrl ma on ma.mtrl_code=a.main_code and a.org_code=ma.org_code \n");
		querySql.append(" left join bs_store st on st.store_code=rm.store_code and rm.org_code=st.org_code \n");
		querySql.append(" left join bs_mo_mtrlloc bm on bm.org_code =a.org_code and bm.mo_code =a.mn_code \n");
		querySql.append(" and bm.main_code =a.main_code and bm.mtrl_code =a.mtrl_code and bm.wp_code = rm.wp_code \n");
		querySql.append(" left join ( select  b.main_code \n");
		if(isPointMtrlNeedFlg) {
			querySql.append(" ,b.mtrl_code \n");
		}
		// Per issue record: rows moved to this work order (mn_code_t matches and lpn_mp_stat = 6)
		// count remain_qty, others count lpn_init_qty - bk_qty. Example: one LPN issued 100 with
		// 20 returned counts 80, plus a moved LPN with remain_qty 30, gives mp_qty 110.
		querySql.append(" ,sum(case when b.mn_code_t=:mo_code and b.lpn_mp_stat = 6 then b.remain_qty else b.lpn_init_qty-b.bk_qty  end) mp_qty \n");
		querySql.append(" from bs_mn_lpn b \n");
		// AND binds tighter than OR, so this reads (moved to this order with stat 6) OR (issued
		// against this order).
		querySql.append(" where (b.mn_code_t=:mo_code and b.lpn_mp_stat=6 or b.mn_code=:mo_code) \n");
		querySql.append(" group by b.main_code \n");
		if(isPointMtrlNeedFlg) {
			querySql.append(" ,b.mtrl_code \n");
		}
		querySql.append(" ) t on a.main_code = t.main_code \n");
		if(isPointMtrlNeedFlg) {
			querySql.append(" and a.mtrl_code =t.mtrl_code \n");
		}
		querySql.append("left join bs_mo_tpwp bt on bt.org_code =bm.org_code and bt.mo_code =bm.mo_code and bm.wp_code =bt.wp_code \n");
		querySql.append("left join bs_mo_sched_wp bw on bw.mo_tpwp_id =bt.mo_tpwp_id \n");
		querySql.append(" where rm.uncmp_qty > 0 \n");
		if(this.isMgTypeForLpn()) {
			querySql.append(" and mt.mg_type = 1 \n");
		}else {
			querySql.append(" and mt.mg_type <> 1 \n");
		}

		querySql.append(" and rm.org_code =:org_code \n");
		querySql.append(" and rm.rcv_code =:rcv_code \n");
		querySql.append(" and rm.mo_code =:mo_code \n");
		
		
		// A line with no store set also matches any scanned store.
		if(queryParams.existsAndNotEmpty("store_code")){
			querySql.append(" and ( rm.store_code =:store_code or rm.store_code is null) \n");
		}
		
		if(queryParams.existsAndNotEmpty("wp_code")){
			querySql.append(" and rm.wp_code=:wp_code \n");
		}
		
		if(queryParams.existsAndNotEmpty("rcv_by")){
			querySql.append(" and rm.rcv_by=:rcv_by \n");
		}
		
		// A line stays while nothing has been issued or the requirement exceeds mp_qty. Example:
		// tn_qty 50 with mp_qty 30 stays, and with mp_qty 50 it drops. The point mode also drops
		// lines whose tn_qty is not positive and compares tn_qty, while the other mode compares
		// tn_qty_s.
		if(isPointMtrlNeedFlg) {
			querySql.append(" and a.tn_qty > 0 and (t.mp_qty is null or a.tn_qty>t.mp_qty) \n");
		}else {
			querySql.append("and (t.mp_qty is null or a.tn_qty_s > t.mp_qty) \n");
		}

		return masterDaoHelper.select(querySql.toString(), queryParams);
	}

    @Override
    protected DataRow getMoMtrllocData(DataRow params) {
        // The location row is cached in params under bs_mo_mtrlloc_row, and the cached row is
        // returned even if mtrl_code or main_code in params changed since it was stored.
        if (params.existsAndNotNull("bs_mo_mtrlloc_row")) {
            return params.getObject("bs_mo_mtrlloc_row", DataRow.class);
        }
        StringBuilder query = new StringBuilder();
        query.append("select mtrlloc_id,org_code,mo_code,mtrl_code,main_code,is_main,dosage,sku_code \n");
        query.append(",wp_code,dev_code,sub_code,pos_code,pos_type,fbl_cmp \n");
        query.append("from bs_mo_mtrlloc \n");
        // ref_code holds the work order code here; checkStepSelectMoCode sets it from the work
        // order row.
        query.append("where org_code=:org_code and mo_code =:ref_code and main_code=:main_code and mtrl_code=:mtrl_code \n");
        if (params.existsAndNotEmpty("sel_wp_code")) {
            query.append("and wp_code=:sel_wp_code \n");
        }
        DataRow oneRow = masterDaoHelper.selectOne(query.toString(), params);
        // Only the first match is used. When none is found, the message lists org, work order,
        // selected process and material.
        if(oneRow == null) {
        	DataRow columnParams = DataRowImpl.create();
        	columnParams.setString("org_code", params.getString("org_code"));
        	columnParams.setString("mo_code", params.getString("ref_code"));
        	columnParams.setString("wp_code", params.getString("sel_wp_code"));
        	columnParams.setString("mtrl_code", params.getString("mtrl_code"));
        	throw new BusinessException(messageHelper.getAsFormat("mas.msg.1105", new Object[] 
        			{
        					checkHelper.getColumnNameAndValue(columnParams, new String[] {"org_code","mo_code","wp_code","mtrl_code"})
        			}));
        }
        params.setObject("bs_mo_mtrlloc_row", oneRow);
        return oneRow;
    }

    @Override
    protected void throwMoMpMnMtrlDtTableNullException(DataRow params) {
        String rcvCode = this.getStringOrDefaultBlank(params, "rcv_code");
        List<String> msgCodeList = new ArrayList<String>(8);
        msgCodeList.add("mo_code");
        msgCodeList.add("store_code");
        if (params.existsAndNotEmpty("rcv_by")) {
            msgCodeList.add("rcv_by");
        }
        if (params.existsAndNotEmpty("wp_code")) {
            msgCodeList.add("wp_code");
        }
        if (params.existsAndNotEmpty("dev_code")) {
            msgCodeList.add("dev_code");
        }
        String errorMsg = messageHelper.getAsFormat("mas.msg.1118", new Object[] { checkHelper.getColumnNameAndValue(params, msgCodeList.toArray(new String[0])),
                rcvCode });
        throw new BusinessException(errorMsg);
    }
    
    @Override
    protected void checkStepScanCodeForStorelocCode(DataRow params) {
        // The base check runs first. The scanned code is then treated as a storage location in a
        // copy, so params keeps scan_code unchanged.
        super.checkStepScanCodeForStorelocCode(params);
        DataRow queryParams = DataRowImpl.create().addAll(params);
        queryParams.setString("storeloc_code", params.getString("scan_code"));
        // The location must hold live stock (loc_stat 1, positive quantity, not used up); only the
        // first material group is fetched, and no row is an error.
        String querySql = " select s.mtrl_code, m.mg_type from bs_lpn_stock s \n" +
                          " join bs_mtrl m on m.mtrl_code = s.mtrl_code and m.org_code = s.org_code \n" +
                          " where s.storeloc_code =:storeloc_code and s.store_code =:store_code \n" +
                          " and s.org_code =:org_code and s.loc_stat = 1 \n" +
                          " and s.lpn_qty > 0 and is_useup ='n' group by s.mtrl_code, m.mg_type \n";
        
        DataRow mtrlTable = masterDaoHelper.selectOne(querySql, queryParams);
        if(mtrlTable == null) {
        	throw new BusinessException(messageHelper.getAsFormat("mas.msg.1009", new Object[]{queryParams.getString("storeloc_code")}));
        }
        
        // When bsp179 is 1, only pick lines that are still uncompleted are considered.
        int bsp179PrmVal = this.bsOrgPrmService.getInt(queryParams.getString("org_code"), "bsp179", false);
        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
        
        StringBuilder query = new StringBuilder();
	    // Joins pick lines to the work order's material lines and to stock in the scanned
	    // location. It keeps only materials with mg_type <> 1 and stock that has quality status 2,
	    // is not scrapped, is located, has lpn_lock_type 0 and is_rc 'n'.
	    query.append("select s.* ,a.main_code,a.tn_qty,a.tn_qty_s,m.mtrl_lev,rm.mo_code from mas_rcv_mtrl rm \n");
	    query.append("inner join bs_mn_mtrl a on rm.mo_code = a.mn_code \n");
	    query.append("and rm.mtrl_code = a.main_code and rm.org_code = a.org_code \n");
		query.append("inner join bs_mtrl m on m.mtrl_code =a.mtrl_code and m.org_code =a.org_code \n");
	    query.append("inner join bs_lpn_stock s on s.mtrl_code =a.mtrl_code and s.org_code =a.org_code \n");
	    query.append("where  rm.org_code=:org_code \n");
		if(1 == bsp179PrmVal){
			query.append("and rm.uncmp_qty > 0 \n");
		}
		query.append("and rm.rcv_code =:rcv_code\n");
		query.append("and rm.mo_code=:mo_code\n");
		query.append("and (rm.store_code=:store_code or rm.store_code is null)\n");
		if(queryParams.existsAndNotEmpty("wp_code")){
			query.append("and rm.wp_code=:wp_code\n");
		}
		
		if(queryParams.existsAndNotEmpty("rcv_by")){
			query.append("and rm.rcv_by=:rcv_by\n");
		}
		query.append("and m.mg_type <> 1 \n");
		query.append("and s.storeloc_code =:storeloc_code\n");
		query.append("and s.lpn_qty >0 and s.qlty_stat=2 and s.is_scrap ='n'\n");
		query.append("and s.loc_stat=1 and s.lpn_lock_type=0 and s.is_rc='n'\n");
		
		DataTable rcvMtrlList = masterDaoHelper.select(query.toString(), queryParams);
		if(rcvMtrlList.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.1165", new Object[]{queryParams.getString("storeloc_code")}));
		}
		
		StringBuilder queryMpSql = new StringBuilder();
		// Same issued-quantity formula as the list query, run once per candidate row using that
		// row's own mo_code, org_code, main_code and mtrl_code values.
		queryMpSql.append("select sum(case when b.mn_code_t=:mo_code and b.lpn_mp_stat=6 then \n");
	    queryMpSql.append("b.remain_qty else b.lpn_init_qty-b.bk_qty end) mp_qty from bs_mn_lpn b\n");
	    queryMpSql.append("where (b.mn_code_t=:mo_code and b.lpn_mp_stat=6 or b.mn_code=:mo_code)\n");
	    queryMpSql.append("and b.org_code =:org_code\n");
	    queryMpSql.append("and b.main_code=:main_code\n");
	    if(isPointTag) {
	    	queryMpSql.append("and b.mtrl_code =:mtrl_code \n");
	    }
	    
		// A row is kept if over-picking is allowed for its material level, or if the requirement
		// minus issued is positive. Example: tn_qty_s 40 with 40 issued gives 0, so the row is
		// dropped unless over-picking is allowed; a null sum counts as zero.
		Collection<DataRowImpl> rightList = rcvMtrlList.subRows(mtrlRow -> {
			boolean isMtrlOver = isAllowMtrlOver(queryParams, mtrlRow.getInt("mtrl_lev"));
			DataRow mpRow = masterDaoHelper.selectOne(queryMpSql.toString(), mtrlRow);
			BigDecimal mpQty = (mpRow != null && !mpRow.existsAndIsNull("mp_qty")) ? mpRow.getNumeric("mp_qty") : BigDecimal.ZERO;

			String columnCode = isPointTag ? "tn_qty" : "tn_qty_s";
			BigDecimal needQty = NumberUtils.subtract(mtrlRow.getNumeric(columnCode), mpQty);
			return isMtrlOver || NumberUtils.greater(needQty, BigDecimal.ZERO);
		});
		
		// Every candidate is already fully issued, so the scan is rejected naming the location and
		// work order.
		if(CollectionUtils.isEmpty(rightList)) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.1164", 
					new Object[]{checkHelper.getColumnNameAndValue(queryParams, "storeloc_code"),
							queryParams.getString("mo_code")
			}));
		}
    }
    
    @Override
    protected void checkStepScanCodeForMtrlCode(DataRow params) {
        // Same shape as the location check, but the scanned code is a material and must be one of
        // the work order's material lines under an open pick line.
        super.checkStepScanCodeForMtrlCode(params);
        DataRow queryParams = DataRowImpl.create().addAll(params);
        queryParams.setString("mtrl_code", params.getString("scan_code"));
        
        int bsp179PrmVal = this.bsOrgPrmService.getInt(queryParams.getString("org_code"), "bsp179", false);
        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(queryParams);
        
        StringBuilder query = new StringBuilder();
	    query.append("select rm.* ,a.main_code,a.tn_qty,a.tn_qty_s from mas_rcv_mtrl rm\n");
	    query.append("inner join bs_mn_mtrl a on rm.mo_code = a.mn_code and rm.mtrl_code = a.main_code and rm.org_code = a.org_code\n");
		query.append("where rm.org_code=:org_code\n");
		if(1 == bsp179PrmVal){
			query.append("and rm.uncmp_qty >0 \n");
		}
		query.append("and rm.rcv_code =:rcv_code\n");
		query.append("and rm.mo_code=:mo_code\n");
		query.append("and (rm.store_code=:store_code or rm.store_code is null)\n");
		if(queryParams.existsAndNotEmpty("wp_code")){
			query.append("and rm.wp_code=:wp_code \n");
		}
		if(queryParams.existsAndNotEmpty("rcv_by")){
			query.append("and rm.rcv_by=:rcv_by \n");
		}
		query.append("and a.mtrl_code =:mtrl_code\n");
		
		DataTable rcvMtrlList = masterDaoHelper.select(query.toString(), queryParams);
		
		if(rcvMtrlList.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.1132", 
					new Object[]{queryParams.getString("mtrl_code")}));
		}
		
		StringBuilder queryMpSql = new StringBuilder();
		queryMpSql.append("select sum(case when b.mn_code_t=:mo_code and b.lpn_mp_stat=6 then \n");
	    queryMpSql.append("b.remain_qty else b.lpn_init_qty-b.bk_qty end) mp_qty from bs_mn_lpn b\n");
	    queryMpSql.append("where (b.mn_code_t=:mo_code and b.lpn_mp_stat=6 or b.mn_code=:mo_code)\n");
	    queryMpSql.append("and b.org_code =:org_code\n");
	    queryMpSql.append("and b.main_code=:main_code\n");
	    if(isPointTag) {
	    	queryMpSql.append("and b.mtrl_code =:mtrl_code \n");
	    }
		
	    // Over-picking is decided once here, since every candidate row has the same scanned
	    // material and so the same mtrl_level.
	    DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", queryParams, 1L);
	    boolean isMtrlOver = isAllowMtrlOver(queryParams, bsMtrlRow.getInt("mtrl_lev"));
	    Collection<DataRowImpl> rightList = rcvMtrlList.subRows(mtrlRow -> {
			// rm.* carries the pick line's mtrl_code, which is the main material. The scanned code
			// is put back before the issued-quantity query, which filters b.mtrl_code in point
			// mode.
			DataRow mpParams = DataRowImpl.create().addAll(mtrlRow);
			mpParams.setString("mtrl_code", queryParams.getString("mtrl_code"));
			DataRow mpRow = masterDaoHelper.selectOne(queryMpSql.toString(), mpParams);
			BigDecimal mpQty = (mpRow != null && !mpRow.existsAndIsNull("mp_qty")) ? mpRow.getNumeric("mp_qty") : BigDecimal.ZERO;

			String columnCode = isPointTag ? "tn_qty" : "tn_qty_s";
			BigDecimal needQty = NumberUtils.subtract(mtrlRow.getNumeric(columnCode), mpQty);
			return isMtrlOver || NumberUtils.greater(needQty, BigDecimal.ZERO);
		});
		
		if(CollectionUtils.isEmpty(rightList)) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.1164", 
					new Object[]{checkHelper.getColumnNameAndValue(bsMtrlRow, "mtrl_code"),
							queryParams.getString("mo_code")
			}));
		}
		// After the quantity check, the scanned material must also have usable stock in the chosen
		// store under the same stock filters as the location scan.
		String stockSql = " select s.* from bs_lpn_stock s \n"
		 		+ "where  s.store_code =:store_code \n"
		 		+ "and s.org_code =:org_code\n"
		 		+ "and s.mtrl_code =:mtrl_code\n"
		 		+ "and s.lpn_qty >0 and s.qlty_stat=2 and s.is_scrap ='n'\n"
		 		+ "and s.loc_stat=1 and s.lpn_lock_type=0 and s.is_rc='n' ";
		boolean existData = masterDaoHelper.hasData(stockSql, queryParams);
		if(!existData) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.1131", new Object[]{queryParams.getString("mtrl_code")}));
		}
    }
		
	/***
	 * 领料单状态更新
	 * 
	 * <pre>
	 * 1、查询是否存在未领完数据
	 * 2、如果存在未领完的数据状态置为进行中
	 * 3、如果不存在未领完的数据状态置为已完成
	 * 4、单据关闭时增加日志
	 * </pre>
	 * 
	 * @param saveParams
	 * @param masRcvRow
	 */
	protected void updateMasRcv(DataRow saveParams, DataRow masRcvRow) {

		String querySql = " select 1 from mas_rcv_mtrl \n" +
		                  " where org_code =:org_code \n" +
				          " and rcv_code =:rcv_code \n" +
		                  " and uncmp_qty <> 0 ";
		boolean existUnCmpDataFlg = masterDaoHelper.hasData(querySql, masRcvRow);
		int rcvStat = existUnCmpDataFlg ? 1 : 2;
		DataRow updateMasRcvRow = DataRowImpl.create();
		// The header's current org_code, rcv_code and rcv_stat are passed through
		// setOldColumnCodeAndValueFromRow before the new rcv_stat is set.
		BsUtils.setOldColumnCodeAndValueFromRow(updateMasRcvRow, masRcvRow, new String[] { "org_code", "rcv_code","rcv_stat" });
		updateMasRcvRow.setInt("rcv_stat",rcvStat);
		
		if (2 == rcvStat) {
			// Looks for LPN rows of this pick list that are not yet confirmed (is_rcv_mcfm 'n'),
			// whose issue record has lpn_mp_stat 1 and is_rcv 'n', for work orders with rcv_type 1
			// or 2, with matching mn_inc when one is set. Any such row keeps the pick list open.
			querySql = " select 1 \n" +
					   "from mas_rcv_lpn a \n" +
					   "inner join mas_rcv_mtrl b on b.org_code =a.org_code and b.rcv_code =a.rcv_code \n" +
					   "left join bs_mo mo on mo.mo_code =b.mo_code and mo.org_code =b.org_code \n" +
					   "inner join bs_mn_lpn l on l.lpn_id = a.lpn_id and mo.mo_code = l.mn_code \n" +
					   "where a.rcv_code =:rcv_code \n" +
					   "and a.org_code=:org_code\n" +
					   // 工序为空时按序号匹配
					   "and ((b.wp_code is null and b.seq=a.seq) or \n" +
					   // 否则按工单、料号、工序匹配
					   "(b.mo_code=a.mo_code and b.mtrl_code=a.mtrl_code and b.wp_code=a.wp_code)) \n" +
					   "and l.lpn_mp_stat = 1 and l.is_rcv ='n' \n" +
					   "and a.is_rcv_mcfm = 'n' \n" +
					   "and mo.rcv_type in (1,2) \n" +
					   " and (a.mn_inc is null or a.mn_inc=l.mn_inc) \n";
			if (!masterDaoHelper.hasData(querySql, masRcvRow)) {
				BsUtils.setOldColumnCodeAndValueFromRow(updateMasRcvRow, masRcvRow, new String[] { "pmn_audit_stat", "close_by" });
				updateMasRcvRow.setInt("pmn_audit_stat", 3);
				updateMasRcvRow.setDate("close_date", masterDaoHelper.getServerDateTime());
				updateMasRcvRow.setString("close_by", requestHelper.getUser().getUserCode());
			}
		}
		masterDaoHelper.updateTable("mas_rcv", updateMasRcvRow);
		
		// Logs only when this call set pmn_audit_stat to 3, so a plain status change to 1 writes
		// no log.
		if (BsUtils.checkColumnEquals(updateMasRcvRow, "pmn_audit_stat", new Object[] { 3 })) {
			// 新增交易日志，正常关闭情况下写入
			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setString("org_code", masRcvRow.getString("org_code"));
			bsLogDto.getBody().setString("evt_code", "EVT_BS00030");
			bsLogDto.getBody().setString("doc_code", masRcvRow.getString("rcv_code"));
			DataRow otherRow = bsLogDto.add("mas_rcv");
			otherRow.addAll(updateMasRcvRow);// 其他需要记录修改前后值的数据表
			bsService.insertBsDocLog(bsLogDto);
		}
	}
	
	/**
	 * 更新领料明细信息(mas_rcv_mtrl)
	 * 
	 * <pre>
	 * 1、设置修改参数
	 * 2、修改领料明细
	 * </pre>
	 * 
	 * @param saveParams
	 * @param masRcvMtrlRow
	 */
	protected void updateMasRcvMtrl(DataRow saveParams, DataRow masRcvMtrlRow) {

		// Example: uncmp_qty 30, cmp_qty 70, LPN 50 gives uncmp_qty max(-20, 0) = 0 and cmp_qty
		// 120. The uncompleted quantity is floored at zero, while the completed quantity keeps the
		// full amount picked.
		BigDecimal lpnQty = saveParams.getNumeric("lpn_qty");
		DataRow updateRcvMtrlParams = DataRowImpl.create();
		// seq and the other keys come from the line found at save time; this method does not
		// handle a missing line.
		BsUtils.setOldColumnCodeAndValueFromRow(updateRcvMtrlParams, masRcvMtrlRow, new String[] { "org_code", "rcv_code", "seq","uncmp_qty", "cmp_qty", "mo_code" });
		
		BigDecimal oldUnCmpQty = masRcvMtrlRow.getNumeric("uncmp_qty");
		BigDecimal oldCmpQty = masRcvMtrlRow.getNumeric("cmp_qty");
		BigDecimal unCmpQty = NumberUtils.subtract(oldUnCmpQty, lpnQty).max(BigDecimal.ZERO);
		BigDecimal cmpQty = NumberUtils.add(oldCmpQty, lpnQty);
		updateRcvMtrlParams.setNumeric("uncmp_qty", unCmpQty);
		updateRcvMtrlParams.setNumeric("cmp_qty", cmpQty);
		masterDaoHelper.updateTable("mas_rcv_mtrl", updateRcvMtrlParams);
	}
	
	/***
	 * 新增领料单LpnData
	 * 
	 * <pre>
	 * 1、组装参数
	 * 2、通过领料单获得下一个序号
	 * 3、根据LPN最近的发料信息设置是否领料确认
	 * 4、新增领料LpnData
	 * </pre>
	 * 
	 * @param saveParams
	 * @param masRcvMtrlRow
	 * @param bsLpnStockRow
	 */
	protected void insertMasRcvLpn(DataRow saveParams, DataRow masRcvMtrlRow, DataRow bsLpnStockRow) {

		// Each LPN row gets the next seq in the pick list, taken as max + 1 and starting at 1 when
		// the list has none. Stock fields are copied from the LPN row after it was merged with
		// bs_lpn_stock_mas.
		DataRow insertRow = BsUtils.deepCopyColumnValueRow(saveParams, new String[] { "org_code", "mo_code","rcv_code", "wp_code" });
		
		String sql = "select coalesce (max(seq),0) + 1 seq from mas_rcv_lpn where rcv_code =:rcv_code and org_code =:org_code";
		long maxSeq = masterDaoHelper.selectOne(sql, masRcvMtrlRow).getLong("seq");
		// LpnData序号
		insertRow.setObject("seq", maxSeq);
		BsUtils.setColumnCodeAndValueFromRow(insertRow, bsLpnStockRow, new String[] { "lpn_id", "lpn", "mtrl_code","lotno", "sku_code", "lpn_qty", 
				"heat_code", "heat_lotno", "cast_no","frgd_lotno", "store_code" });
		// 是否是主料
		String isMain = StringUtils.equals(saveParams.getString("mtrl_code"), saveParams.getString("main_code")) ? "y" : "n";
		insertRow.setObject("is_main", isMain);
		insertRow.setObject("main_code", saveParams.getObject("main_code"));
		
        // 根据LPN最近的发料信息设置是否领料确认
        DataRow lastMnInfo = bsService.bsGetLpnLastMnInfo(BsUtils.addColumnCodePrefixA(insertRow, new String[] { "lpn_id" }));
        // With no earlier issue record the row starts unconfirmed. Otherwise it copies that
        // record's is_rcv, and a 'y' also stamps the current user and server time as confirmer.
        if (lastMnInfo == null) {
            insertRow.setObject("is_rcv_mcfm", "n");
        } else {
            insertRow.setObject("is_rcv_mcfm", lastMnInfo.getString("is_rcv"));
        }
    	if(BsUtils.checkColumnEquals(insertRow, "is_rcv_mcfm", new Object[] { "y" })) {
    		insertRow.setObject("rcv_mcfm_by", requestHelper.getUser().getUserCode());
    		insertRow.setObject("rcv_mcfm_date", masterDaoHelper.getServerDateTime());
    	}
		insertRow.setObject("mn_inc", saveParams.getObject("mn_inc"));
		masterDaoHelper.insertTable("mas_rcv_lpn", insertRow);
	}

    @Override
    protected void checkLpnSkuAndLotno(DataRow params, DataRow lpnStockRow) {
    	// Clears any over-pick message left from an earlier scan, since later checks treat a
    	// present over_msg as accepted over-picking.
    	params.remove("over_msg");
        String lpn = lpnStockRow.getString("lpn");
        String rcvCode = params.getString("rcv_code");
        
        // 批号控制模式
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params,null);
        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
        
        // selDataRow is the table row the user selected; the quantity and message logic reads its
        // sku_code and lotno through the copy row.
        DataRow selDataRow = getSelectTableRow(params);
        this.checkLpnSkuAndLotnoForSelectMtrlDtRow(params, lpnStockRow);
        boolean isSkipOver = isSkipOverCheck(params);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        this.checkMtrlOptsAndMnMtrlQty(selDataRow, params);
        DataRow row = DataRowImpl.create();
        row.addAll(selDataRow);
        // For LED materials with a required supplier list, when bsp024 is 1 the LPN's supplier
        // must be in led_sup_code.
        if (row.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("led_sup_code") && "y".equals(bsMtrlRow.getString("is_led"))) {
            int bsp024 = wmsStrategyService.getBsPrmLedSupControlModelStrategy(params,null);
            if (1 == bsp024 && !BsUtils.includeElement(params.getString("led_sup_code"), new Object[] { lpnStockRow.getString("sup_code") })) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0874", new Object[] { this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
						this.getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sup_code"),
						lpnStockRow.getString("sku_code"), params.getString("mn_code") }));
   
            }
        }
        
        BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
        // max_need_qty is the requirement for this selection and max_total_need_qty is the
        // requirement of the whole material; both are read from params.
        BigDecimal subMnQty = params.getNumeric("max_need_qty");
        int bsp179PrmVal = this.bsOrgPrmService.getInt(params.getString("org_code"), "bsp179",false);
        boolean masNotOver = 1 == bsp179PrmVal;
        boolean isMtrlOver = "y".equals(params.getString("is_mtrl_over"));
        // The material-only branch is used when over-picking is flagged, or when the selection has
        // neither sku nor lot. With over-picking, a selection carrying a sku (or a lot under
        // bsp131 = 1) whose total need is at least the selection need goes to the sku/lot branches
        // instead.
        boolean isTipNotSkuAndLotno = isMtrlOver || (row.notExistsOrIsEmpty("sku_code") && params.notExistsOrIsEmpty("sel_lotno"));
        if(isTipNotSkuAndLotno && isMtrlOver) {
        	boolean hasMtrlSkuOrLotno = row.existsAndNotEmpty("sku_code") || (1 == bsp131 && row.existsAndNotEmpty("lotno"));
        	if(hasMtrlSkuOrLotno) {
        		BigDecimal maxMtrlMnQty = params.getNumeric("max_total_need_qty");
                if(NumberUtils.greaterEqual(maxMtrlMnQty, subMnQty)) {
                	isTipNotSkuAndLotno = false;
                }
        	}
        }
        // 取当前需求数量与料号总需求数量中的较小值
        BigDecimal maxMtrlMnQty = params.getNumeric("max_total_need_qty");
        // Example: need 80, total need 60 gives 60, and an uncompleted quantity of 50 later caps
        // it at 50.
        subMnQty = subMnQty.min(maxMtrlMnQty);
        
        DataRow selRow = getSelectTableRow(params);
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("wp_code", selRow.getString("wp_code"));
        BsUtils.copyNotBlankValue(params, queryParams, new String[] { "org_code", "mo_code","store_code","rcv_code","rcv_by"});
        BsUtils.copyNotBlankValue(lpnStockRow, queryParams, new String[] {"mtrl_code","sku_code"});
        if(isMgTypeForLpn()) {
            queryParams.setString("mg_type_lpn", "y");
        }
        // Asks for the open pick quantity matching work order, store, pick list, picker, process,
        // material and sku. No row means the LPN's material is not on this pick list.
        DataRow  qtyResult  = masMoCountService.getMasRcvUncmpQtyAndMoNeedQty(queryParams);
		if(qtyResult == null) {
			String columnMsg = checkHelper.getColumnNameAndValue(lpnStockRow, this.isMgTypeForLpn() ? "lpn": "mtrl_code");
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.1159", new Object[]{columnMsg, rcvCode}));
		}
		BigDecimal uncmpQty = qtyResult.getNumeric("uncmp_qty");
		
        // 领料数量应小于等于领料可领数量，“是否允许超领项”管控
        if(masNotOver && NumberUtils.greater(lpnQty, uncmpQty)) {
        	String errorMsg = messageHelper.getAsFormat("mas.msg.1136", 
				new Object[] {lpnStockRow.getString("mtrl_code"), lpnQty, uncmpQty});
        	DataRow checkSplitParams = DataRowImpl.create().addAll(params);
        	checkSplitParams.setNull("mo_code");
        	checkSplitLpn(lpnQty, uncmpQty, checkSplitParams, errorMsg);
        }
        
		subMnQty = subMnQty.min(uncmpQty);

        // Material-only branch. Above the capped need and without skip: if over-picking is not
        // allowed, a split is required (message 0883 instead of 0881 for mg_type not 1). Otherwise
        // over_msg is set (LPN wording for mg_type 1), the needed LPN quantity is recorded and the
        // LPN count limit is checked. Shown quantities are floored at zero.
        if (isTipNotSkuAndLotno) {
            if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
				if (!isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {
					String errorMsg = messageHelper.getAsFormat("wms.msg.0881",
							new Object[] { lpnStockRow.getString("mtrl_code"), lpnQty, subMnQty.max(BigDecimal.ZERO) });

					if (1 != bsMtrlRow.getInt("mg_type")) {
						errorMsg = messageHelper.getAsFormat("wms.msg.0883", new Object[] { lpnStockRow.getString("mtrl_code"), lpnQty, subMnQty.max(BigDecimal.ZERO) });
					}
					checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
				} else {
					params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0882",
							new Object[] { messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("mtrl_code"),
									subMnQty.max(BigDecimal.ZERO) }));

					if (1 == bsMtrlRow.getInt("mg_type")) {
						params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0882",
								new Object[] { messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("mtrl_code"), subMnQty.max(BigDecimal.ZERO) }));
					}
					// 设置mas_mate_param_rcv_lpn_num中需求领料批号数
					setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
					// 校验领料条码数量是否超过最大值
					checkOverLpnNum(params, row, isPointTag);
				}
			}

			// Both exits run the main/sub over-pick attribute check and drop main_other_list, so
			// that list never outlives this call.
			checkMainAndMtrlAllowOverAttr(params, row, isPointTag, lpnQty);
            params.remove("main_other_list");
            return;
        }

        // Sku branch, same pattern, with lot-specific messages (0876 and 0878) when the selection
        // also has a lot. Here setNeedLpnQtyBySelectOneLpnStock receives uncmpQty rather than the
        // capped subMnQty.
        if (row.existsAndNotEmpty("sku_code")) {
            if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
				if (!isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {
					String errorMsg = messageHelper.getAsFormat("wms.msg.0875", new Object[] { messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"),
							lpnQty, row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO) });

					if (1 == bsMtrlRow.getInt("mg_type")) {
						errorMsg = messageHelper.getAsFormat("wms.msg.0875",
								new Object[] { messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO) });
					}
					if (row.existsAndNotEmpty("lotno")) {
						errorMsg = messageHelper.getAsFormat("wms.msg.0876",
								new Object[] { messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("sku_code"),
										row.getString("lotno"), subMnQty.max(BigDecimal.ZERO) });
						if (1 == bsMtrlRow.getInt("mg_type")) {
							errorMsg = messageHelper.getAsFormat("wms.msg.0876", new Object[] { messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("sku_code"),
									row.getString("lotno"), subMnQty.max(BigDecimal.ZERO) });
						}
					}
					checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
				} else {
					params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0877", new Object[] { messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"),
							lpnQty, row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO) }));
					if (1 == bsMtrlRow.getInt("mg_type")) {
						params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0877",
								new Object[] { messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO) }));
					}
					if (row.existsAndNotEmpty("lotno")) {
						params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0878",
								new Object[] { messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("sku_code"),
										row.getString("lotno"), subMnQty.max(BigDecimal.ZERO) }));
						if (1 == bsMtrlRow.getInt("mg_type")) {
							params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0878",
									new Object[] { messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("sku_code"), row.getString("lotno"),subMnQty.max(BigDecimal.ZERO) }));
						}
					}
					// 设置mas_mate_param_rcv_lpn_num中需求领料批号数
					setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, uncmpQty);
					// 校验领料条码数量是否超过最大值
					checkOverLpnNum(params, row, isPointTag);
				}
			}

		} else if (1 == bsp131 || 2 == bsp131) {
			if (row.existsAndNotEmpty("lotno")) {
				if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
					if (!isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {
						String errorMsg = messageHelper.getAsFormat("wms.msg.0879",
								new Object[] { messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("lotno"),
										subMnQty.max(BigDecimal.ZERO) });

						if (1 == bsMtrlRow.getInt("mg_type")) {
							errorMsg = messageHelper.getAsFormat("wms.msg.0879",
									new Object[] { messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("lotno"), subMnQty.max(BigDecimal.ZERO) });
						}
						checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
					} else {
						params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0880",
								new Object[] { messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("lotno"),subMnQty.max(BigDecimal.ZERO) }));
						if (1 == bsMtrlRow.getInt("mg_type")) {
							params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0880",
									new Object[] { messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("lotno"), subMnQty.max(BigDecimal.ZERO) }));
						}
						// 设置mas_mate_param_rcv_lpn_num中需求领料批号数
						setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
						// 校验领料条码数量是否超过最大值
						checkOverLpnNum(params, row, isPointTag);
					}
				}
			}
		}
		checkMainAndMtrlAllowOverAttr(params, row, isPointTag, lpnQty);
		params.remove("main_other_list");
	}

    @Override
    protected void checkStepScanNewLpn(DataRow params, DataRow lpnStockRow) {
    	// The check is skipped only when is_skip_check_new_lpn is exactly 'y'.
    	boolean isSkipCheckNewLpn = params.existsAndNotEmpty("is_skip_check_new_lpn") && "y".equals(params.getString("is_skip_check_new_lpn"));
    	if(isSkipCheckNewLpn) {
    		return;
    	}
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_qrcode", params.getString("new_lpn_qrcode"));
        checkParams.setString("org_code", params.getString("org_code"));
        // Parses the new QR code in a separate row and copies the resulting lpn and scan type into
        // params. Scan type 2 is rejected before any split check.
        this.analysisLpnQrcode(checkParams);
        params.setString("new_lpn", checkParams.getString("lpn"));
        params.setInt("new_lpn_type", checkParams.getInt("scan_lpn_type"));
        if (2 == checkParams.getInt("scan_lpn_type")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.1115", new Object[] { params.getString("new_lpn") }));
        }
        // The split check compares the new LPN with the old LPN's sku, lot, supplier and customer,
        // taken from the stock row rather than params.
        DataRow splitCheckParams = DataRowImpl.create();
        splitCheckParams.setString("old_lpn", params.getString("lpn"));
        splitCheckParams.setString("new_lpn_qrcode", params.getString("new_lpn_qrcode"));
        splitCheckParams.setString("org_code", params.getString("org_code"));
        splitCheckParams.setString("mtrl_code", params.getString("mtrl_code"));
        splitCheckParams.setString("old_lpn_sku_code", lpnStockRow.getString("sku_code"));
        splitCheckParams.setString("old_lpn_lotno", lpnStockRow.getString("lotno"));
        splitCheckParams.setString("old_lpn_sup_code", lpnStockRow.getString("sup_code"));
        splitCheckParams.setString("old_lpn_cust_code", lpnStockRow.getString("cust_code"));
        wmsInStorePartByLpnService.checkStepScanNewLpn(splitCheckParams);
    }
    
    @Override
    public void checkStepScanSelectOutQty(DataRow params) {
        // The chosen quantity must be positive, no more than the LPN stock, and, when bsp179 is 1,
        // no more than the open pick quantity. Example: stock 40 and open 25 reject 30 only when
        // bsp179 is 1.
        BigDecimal selectOutQty = params.getNumeric("select_out_qty");
        if(selectOutQty.compareTo(BigDecimal.ZERO) <= 0) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1229", new Object[] { selectOutQty }));
        }
        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setString("lpn_id", params.getString("select_lpn_id"));
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1L);
        // 库存量
        BigDecimal maxOutQty = lpnStockRow.getNumeric("lpn_qty");
        if(selectOutQty.compareTo(maxOutQty) > 0) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.1166", new Object[] {selectOutQty, maxOutQty}));
        }
        
        DataRow selRow = getSelectTableRow(params);
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("wp_code", selRow.getString("wp_code"));
        BsUtils.copyNotBlankValue(params, queryParams, new String[] { "org_code", "mo_code","store_code","rcv_code","rcv_by"});
        BsUtils.copyNotBlankValue(lpnStockRow, queryParams, new String[] {"mtrl_code","sku_code"});
        int bsp179PrmVal = this.bsOrgPrmService.getInt(params.getString("org_code"), "bsp179",false);
        if(isMgTypeForLpn()) {
            queryParams.setInt("mg_type_lpn", 1);
        }
        DataRow  qtyResult  = masMoCountService.getMasRcvUncmpQtyAndMoNeedQty(queryParams);
		if(qtyResult == null) {
			String columnMsg = checkHelper.getColumnNameAndValue(lpnStockRow, isMgTypeForLpn() ? "lpn" : "mtrl_code");
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.1159", new Object[]{columnMsg, params.getString("rcv_code")}));
		}
		
		BigDecimal unCmpQty = qtyResult.getNumeric("uncmp_qty");
		// 领料数量应小于等于领料可领数量，“是否允许超领项”管控
        if(NumberUtils.greater(selectOutQty, unCmpQty) && 1 == bsp179PrmVal) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.1116", new Object[] {selectOutQty, params.getString("rcv_code"), unCmpQty}));
        }
        
        boolean isSkipOver = isSkipOverCheck(params);
        // The need limit applies only when need_Lpn_qty is present, skip is off, and no over-pick
        // message was accepted earlier; the message depends on whether a sku or lot was selected.
        if (params.exists("need_Lpn_qty") && !isSkipOver) {
            // 需求领料数量
            maxOutQty = params.getNumeric("need_Lpn_qty");
            if(selectOutQty.compareTo(maxOutQty) > 0 && params.notExistsOrIsEmpty("over_msg")) {
                if (!params.existsAndNotEmpty("sel_sku_code") && !params.existsAndNotEmpty("sel_lotno")) {

            		throw new BusinessException(messageHelper.getAsFormat("wms.msg.0883", new Object[] {lpnStockRow.getString("mtrl_code"), selectOutQty, maxOutQty}));
                } else {

                	throw new BusinessException(messageHelper.getAsFormat("wms.msg.1228", new Object[] {lpnStockRow.getString("mtrl_code"),
    						selectOutQty, getColumnDescForSkuAndLotno(params), maxOutQty }));
                }
            }
        }
        // The next step depends on mg_type in params: 1 continues with the stock row, any other
        // value goes to the over-pick follow-up.
        if(1 == params.getInt("mg_type")) {
        	checkStepScanSelectOutQtyAfter(params, lpnStockRow);
        }else {
        	checkStepScanSelectOutQtyAfterOver(params);
        }
    }
    
    @Override
    protected void checkStepScanSplitOutQty(DataRow params) {
        BigDecimal splitOutQty = params.getNumeric("split_out_qty");
        if (splitOutQty.compareTo(BigDecimal.ZERO) <= 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1229", new Object[] { splitOutQty }));
        }
        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setString("lpn_id", params.getString("lpn_id"));
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1L);
        
        DataRow selRow = getSelectTableRow(params);
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("wp_code", selRow.getString("wp_code"));
        BsUtils.copyNotBlankValue(params, queryParams,
                new String[] { "org_code", "mo_code", "store_code", "rcv_code", "rcv_by" });
        BsUtils.copyNotBlankValue(lpnStockRow, queryParams, new String[] { "mtrl_code", "sku_code" });
        int bsp179PrmVal = this.bsOrgPrmService.getInt(params.getString("org_code"), "bsp179", false);
        if (isMgTypeForLpn()) {
            queryParams.setInt("mg_type_lpn", 1);
        }
        DataRow qtyResult = masMoCountService.getMasRcvUncmpQtyAndMoNeedQty(queryParams);
        if (qtyResult == null) {
            String columnMsg = checkHelper.getColumnNameAndValue(lpnStockRow, isMgTypeForLpn() ? "lpn" : "mtrl_code");
            throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.1159", new Object[] { columnMsg, params.getString("rcv_code") }));
        }
        // 库存量
        BigDecimal maxOutQty = lpnStockRow.getNumeric("lpn_qty");
        if (splitOutQty.compareTo(maxOutQty) > 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1255", new Object[] { splitOutQty, maxOutQty }));
        }
        BigDecimal unCmpQty = qtyResult.getNumeric("uncmp_qty");
        // 领料数量应小于等于领料可领数量，“是否允许超领项”管控
        if (NumberUtils.greater(splitOutQty, unCmpQty) && 1 == bsp179PrmVal) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.1116", new Object[] { splitOutQty, params.getString("rcv_code"), unCmpQty }));
        }
        
        maxOutQty = params.getNumeric("need_Lpn_qty");
        if (splitOutQty.compareTo(maxOutQty) > 0) {
            if (!params.existsAndNotEmpty("sel_sku_code") && !params.existsAndNotEmpty("sel_lotno")) {

                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0883",
                        new Object[] { lpnStockRow.getString("mtrl_code"), splitOutQty, maxOutQty }));
            } else {

                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1228",
                        new Object[] { lpnStockRow.getString("mtrl_code"), splitOutQty, getColumnDescForSkuAndLotno(params), maxOutQty }));
            }
        }
        
        // By default the split goes out as auto_print. Under split print strategy 1 it needs a new
        // LPN: without a QR code yet, the method asks for input and returns without is_save, so
        // the step must be called again with the code.
        int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        // 设置拆分出库方式默认值
        params.setString("is_input_new_lpn_qrcode", "n");
        params.setString("lpn_mp_out_way", "auto_print");
        if (1 == bsp007) {
            params.setString("lpn_mp_out_way", "new_lpn");
            if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
                params.setString("is_input_new_lpn_qrcode", "y");
                return;
            }
            checkStepScanNewLpn(params, lpnStockRow);
        }
        // is_save is set only after every check above has passed.
        params.setString("is_save", "y");
    }

	@Override
	public String getCheckUserMtrlPowerParamsKey() {
		// Key that names the user-material permission check used for this picking flow.
		return "check_user_mtrl_power_for_mas_rcv_mo_mp";
	}
	
    @Override
	protected String checkStepScanCodeNotExistErrorMsg(DataRow params) {
		return messageHelper.getAsFormat("mas.msg.1129",new Object[] {params.getString("scan_code"),params.getString("org_code")});
	}
}
