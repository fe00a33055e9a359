/*
 * Supports inspection of material returned against a material note or manufacturing order.
 * queryBackInspect works out a check mode (flg) from phase or organisation parameters and lists
 * the LPN lines still awaiting inspection. inspectReturnMtrlOfSingleMtrl turns rows shaped like
 * those from queryBsMnLpnByMnIncList into a quality-ledger request for the QC common service.
 * saveByQcClAfterInspect and doSingleInspect then write the ledger code into bs_mn_lpn_qc, update
 * the LPN stock quality status to pass or NG, and log the change. A push of the QC result is made
 * only when the ledger row is flagged as both statistical and audited.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
* @Title: WmsBackInspectService.java 
* @Description: 退料检查serivce类
 */
public class WmsBackInspectService extends BaseService{
	private final static Logger logger = LoggerFactory.getLogger(WmsBackInspectService.class);
	
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	
	@Autowired
	private BsService bsService;
	
	@Autowired
	private QcClCommonService qcClCommonService;
	
	/**
	 * Hook whose before-API method runs ahead of QC validation and saving in
	 * inspectReturnMtrlOfSingleMtrl.
	 */
	@Autowired
    private WmsServiceIntercept wmsServiceIntercept;
	/**
	* @Description: IQC查询（退货检查页面查询事件）
	* @Method: queryBackInspect
	* @param params
	* @return
	 */
	public DataRow queryBackInspect(final DataRow params) {
		// The returned row carries only the "datatable" entry holding the query result.
		DataRow result = new DataRowImpl();
		//参数合法 性校验
		final String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		final String mnCode = checkHelper.checkParamsAndGetValue(params, "mn_code", 3L, String.class);
		final String lpnMgStats = checkHelper.checkParamsAndGetValue(params, "lpn_mp_stats", 3L, String.class);
		final Integer billType = checkHelper.checkParamsAndGetValue(params, "bill_type", 3L, Integer.class);
		//查询lpn主档获得备料单单据类型
		DataRow wmsMnDb = null;
		// For any bill type other than 10, mn_code is looked up as a material note (pmn_code); the
		// result is null-checked below, so a note without a phase falls to the other branches.
		if (10 != billType) {
			params.setString("pmn_code", params.getString("mn_code"));
			wmsMnDb = checkHelper.checkData("wms_mn", params, 0L);
		}
		// The mode is 2 unless changed: it becomes 0 when returns or return checking are not
		// enabled, and 1 when both are enabled and confirmation is also on. For example,
		// allow=true, check=true, confirm=false leaves flg at 2.
		int flg = 2;// 不检验
		if (wmsMnDb != null && wmsMnDb.existsAndNotEmpty("phase_code")) {
			// 检查成品返物料
			boolean allowBack = bsPhasePrmService.contain(orgCode, wmsMnDb.getString("phase_code"), "wmsp0037", new Object[] { 2 });
			boolean backCheckMo = bsPhasePrmService.contain(orgCode, wmsMnDb.getString("phase_code"), "wmsp0031", new Object[] { 2 });
			boolean backCfmMo = bsPhasePrmService.contain(orgCode, wmsMnDb.getString("phase_code"), "wmsp0030", new Object[] { 2 });
			if (allowBack && backCheckMo) {
				if(backCfmMo){
					flg = 1;
				}
			} else {
				flg = 0;
			}
		} else {
			// Bill type 10 means mn_code is a manufacturing order, which must exist; its phase
			// parameters are tested for value 1 instead of 2.
			if(10==billType){
				params.setString("mo_code", params.getString("mn_code"));
				DataRow moDb =
						checkHelper.checkData("bs_mo", params, 1L);
				// 检查成品返物料
				boolean allowBack = bsPhasePrmService.contain(orgCode, moDb.getString("phase_code"), "wmsp0037", new Object[] { 1 });
				boolean backCheckMo = bsPhasePrmService.contain(orgCode, moDb.getString("phase_code"), "wmsp0031", new Object[] { 1 });
				boolean backCfmMo = bsPhasePrmService.contain(orgCode, moDb.getString("phase_code"), "wmsp0030", new Object[] { 1 });
				if (allowBack && backCheckMo) {
					if(backCfmMo){
						flg = 1;
					}
				} else {
					flg = 0;
				}
			}else{
				// 常规
				boolean allowBack = bsOrgPrmService.contain(orgCode, "bsp145", new Object[] { billType });
				boolean backCheckMn = bsOrgPrmService.contain(orgCode, "bsp147", new Object[] { billType });
				boolean backCfmMn = bsOrgPrmService.contain(orgCode, "bsp146", new Object[] { billType });
				if (allowBack && backCheckMn) {
					if(backCfmMn){
						flg = 1;
					}
				} else {
					flg = 0;
				}
			}
		}
		// Bound into the SQL: flg 0 makes tmp_lpn empty, so nothing is returned.
		params.setObject("flg", flg);
		
		// tmp_inc keeps the highest mn_inc per LPN across all bs_mn_lpn lines of those LPNs. An
		// LPN whose newest line belongs to another note therefore drops out of the inner join
		// below.
		String tmpIncSql="tmp_inc as (\n"
				+ "  select max(a.mn_inc) max_mn_inc\n"
				+ "  from bs_mn_lpn a \n"
				+ "    inner join tmp_lpn b on a.lpn_id=b.lpn_id\n"
				+ "  group by a.lpn_id\n"
				+ ")\n";
		if(billType.intValue()==10){
			DataRow moParam=DataRowImpl.create();
			moParam.setString("org_code", orgCode);
			moParam.setString("mo_code", mnCode);
			DataRow moDb=checkHelper.checkData("bs_mo", moParam, 1L);
			// For a grouped order (phase_type 3 with a mo_grp), the latest line is taken only
			// among this order's own lines. An LPN therefore stays listed even if a later line
			// exists elsewhere.
			boolean flag= moDb.getInt("phase_type")==3&&moDb.existsAndNotEmpty("mo_grp");
			if(flag){
				 tmpIncSql="tmp_inc as (\n"
						+ "  select max(a.mn_inc) max_mn_inc\n"
						+ "  from  tmp_lpn a\n"
						+ "  group by a.lpn_id\n"
						+ ")\n";
			}
		}
		String[] lpnMgStatsArr = lpnMgStats.split(",");
		// Integer.valueOf throws NumberFormatException on any non-numeric piece; for example,
		// "0,1" becomes [0, 1], but "0, 1" fails on the space.
		List<Integer> lpnMgStatList = Arrays.stream(lpnMgStatsArr).map(e -> Integer.valueOf(e)).collect(Collectors.toList());
		params.setObject("lpn_mp_stat_list", lpnMgStatList);
		//1.获取需要在线检验的lpn(未检验和已检验未入库的检验IQC)
		String sql ="with tmp_lpn as (\n"
				+ "\tselect *\n"
				+ "\tfrom bs_mn_lpn  \n"
				+ "\twhere org_code=:org_code\n"
				+ "    and mn_code=:mn_code\n"
				+ "    and :flg in (1,2)\n"
				+ "),\n"
				+ tmpIncSql
				+ "select a.global_id,"
				+ "a.org_code,"
				+ "a.mn_code,"
				+ "a.mn_inc,"
				+ "a.lpn,"
				+ "a.mtrl_code,"
				+ "a.mn_out_by,"
				+ "a.mn_out_date,"
				+ "a.lpn_init_qty,"
				+ "a.remain_qty, "
				+ "a.lpn_mp_stat,"
				+ "a.is_check_qty,"
				+ "a.check_cause,"
				+ "a.is_online_check,"
				+ "a.online_check_by,"
				+ "a.online_check_date ,"
				//检查单的
				+ "b.out_qc_code,"
				+ "b.out_qc_stat,"
				+ "b.out_qc_by,"
				+ "b.out_qc_date,"
				+ "b.is_online_chk,"
				+ "b.online_chk_qty,"
				+ "b.online_chk_qlty,"
				+ "b.online_bad_reason,"
				+ "b.online_chk_by,"
				+ "b.online_chk_date,"
				+ "b.in_qc_code,"
				+ "b.in_qc_stat,"
				+ "b.in_qc_by,"
				+ "b.in_qc_date,"
				+ "b.remark,"
				+ "m.mtrl_name,"
				+ "m.mtrl_desc,"
				+ "u1.user_name online_check_name,"
				+ "u2.user_name mn_out_name,"
				+ "u3.user_name online_chk_name,"
				+ "u4.user_name in_qc_name,"
				+ "ims_org.org_name,\n"
				+ "case when b.online_chk_date is not null then b.online_chk_qty \n"
				+ "       when a. lpn_mp_stat =0 then a.lpn_init_qty\n"
				+ "       when a.remain_qty<0 then 0 \n"
				+ "  else a.remain_qty end online_chk_qty_\n"
				+ "from tmp_lpn a \n"
				+ "  left join bs_mn_lpn_qc b on a.mn_inc=b.mn_inc\n"
				+ "  inner join tmp_inc c on a.mn_inc=c.max_mn_inc\n"
				+ "  left join bs_mtrl m on a.org_code=m.org_code and a.mtrl_code=m.mtrl_code "
				+ "  left join ims_user u1 on u1.org_code = a.org_code and u1.user_code = a.online_check_by "
				+ "  left join ims_user u2 on u2.org_code = a.org_code and u2.user_code = a.mn_out_by "
				+ "  left join ims_user u3 on u3.org_code = a.org_code and u3.user_code = b.online_chk_by "
				+ "  left join ims_user u4 on u4.org_code = a.org_code and u4.user_code = b.in_qc_by"
				+ "  left join ims_org on a.org_code = ims_org.org_code\n"
				+ "where a.lpn_mp_stat in (:lpn_mp_stat_list)\n"
				+ "  and a.lpn_out_stat=1\n"
				+ "  and 1=case when 1=:flg and b.online_chk_qlty in (1,2) and b.in_qc_stat=0 and b.in_qc_code is null then 1 \n"
				+ "       when 2=:flg and (b.mn_inc is null or b.in_qc_stat=0 and b.in_qc_code is null) then 1 \n"
				+ "  else 0 end ";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		result.setObject("datatable", dataTable);
		return result;
	}

	/**
	 * 
	 * @title        检查投料是否已经执行
	 * @description 这个函数的功能是校验LPN是否已经执行了在线检查，
	 * 如果已经执行了在线检查则抛出异常，如果没有执行则正常返回。
	 * @param[in]   params    : 查询参数
	 * @param[in]   mtrlCode : 物料编号
	 * @param[in]   lpnList   : 查询结果
	 * @return      void
	*/	
	@MasterTransactional
    public void checkBeforeInspect(DataRow params,String mtrlCode, List<DataRow> lpnList) {
		// Each LPN row is used directly as the lookup key for its QC record. The first LPN that
		// already carries an inbound QC code aborts with a message naming that LPN.
		for(DataRow lpnRow : lpnList) {
			DataRow mnLpnQcDb = checkHelper. checkData("bs_mn_lpn_qc", lpnRow, 0L);
			boolean hasInspect = mnLpnQcDb != null && mnLpnQcDb.existsAndNotEmpty("in_qc_code");
			if(hasInspect) {
				String errMsg = messageHelper.getAsFormat("wms.msg.1413", lpnRow.getString("lpn"));
				throw new BusinessException(errMsg);
			}
		}
	}
	/**
	 * 
	 * @title                                                                      退料检验（仅单物料）
	 * @description     退料检验
	 * @param[in]         params                                             : 查询参数
	 * @param[in]         mtrlCode                                      : 物料编号
	 * @param[in]        lpnList                                                : 查询结果
	 * @return          DataTable
	*/
	@MasterTransactional
	public DataTable inspectReturnMtrlOfSingleMtrl(DataRow params, String mtrlCode, List<DataRow> lpnList) {
		// 参数校验
		checkHelper.checkDataRow(params, new String[] { "org_code" }, 3L);
		
		// 检测物料是否存在
		String sql = "select mtrl_code,mtrl_name,mg_type from bs_mtrl where org_code=:org_code and mtrl_code=:mtrl_code";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", params.getString("org_code"));
		p.setString("mtrl_code", mtrlCode);
		// mg_type chooses the wording of the quantity error below: 1 reports by LPN, 3 by lot
		// number, and any other value by material.
		DataRow mtrlRow = masterDaoHelper.selectOne(sql, p);
		int mgType = mtrlRow.getInt("mg_type");
		
		// 后台一起数据进行退料检验
		// 调用对应的qcapi
		DataRow qcParams = DataRowImpl.create();
		qcParams.setObject("org_code", params.getObject("org_code"));
		qcParams.setObject("mtrl_code", mtrlCode);
		// The source transaction code comes from the first row, so an empty lpnList throws
		// IndexOutOfBoundsException here.
		qcParams.setObject("sd_trx_code", lpnList.get(0).getString("mn_code"));
		DataTable lpns = new DataTable();
		for(DataRow mnLpnRow : lpnList) {
			// chk_qty_ is the derived check quantity from queryBsMnLpnByMnIncList. A zero or
			// negative value, such as "0", aborts the whole call before any QC call is made.
			BigDecimal chkQty = new BigDecimal(mnLpnRow.getString("chk_qty_"));
			if (NumberUtils.lessEqual(chkQty, BigDecimal.ZERO)) {
				String errMsg = null;
				if (mgType == 1) {
					errMsg = messageHelper.getAsFormat("wms.msg.1415", mnLpnRow.getObject("lpn"), chkQty);
				} else if (mgType == 3) {
					errMsg = messageHelper.getAsFormat("wms.msg.2329", mtrlCode, mnLpnRow.getObject("lotno"), chkQty);
				} else {
					errMsg = messageHelper.getAsFormat("wms.msg.2328", mtrlCode, chkQty);
				}
				throw new BusinessException(errMsg);
			}
			DataRowImpl lpnRow = new DataRowImpl();
			lpnRow.setObject("lpn_qty", mnLpnRow.getObject("chk_qty_"));
			// ext_seq carries the note line key (mn_inc); doSingleInspect later requires it and
			// copies it back to mn_inc.
			lpnRow.setObject("ext_seq", mnLpnRow.getObject("mn_inc"));
			lpnRow.setObject("lpn_id", mnLpnRow.getObject("lpn_id"));
			lpnRow.setObject("lpn", mnLpnRow.getObject("lpn"));
			lpnRow.setObject("sku_code", mnLpnRow.getObject("sku_code"));
			lpnRow.setObject("lotno", mnLpnRow.getObject("lotno"));
			lpnRow.setObject("ext_lpn", mnLpnRow.getObject("ext_lpn"));
			
			lpns.add(lpnRow);
		}
		
		qcParams.setObject("lpns", lpns);
		
		// 退料检查前调用                                                                                      
		checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsBackMtrlInspectForPullQcsBeforeApi(qcParams));

		// 校验
		qcClCommonService.checkInspectByReturnMtrlQc(qcParams);
		
		// 保存
		DataTable oqcRet = qcClCommonService.saveInspectByReturnMtrlQc(qcParams);
		return oqcRet;
	}
	
	/**
	 * 
	 * @title       退料检验完成之后重新推送单据
	 * @description 
	 * @param[in]     qcRetRow                        : 质检返回结果
	 * @return      void
	*/
	@MasterTransactional
	public void invokePushQcResultAfterInspect(DataRow qcRetRow) {
		String isStsQc = qcRetRow.getString("is_sts_qc");
		String isAudit = qcRetRow.getString("is_audit");
		// Both flags must be exactly lowercase "y"; any other value, including null, skips the
		// push.
		if("y".equals(isStsQc) && "y".equals(isAudit)) {
			// 推送数据
			qcClCommonService.pushQcResult(qcRetRow, 10, false);
		}
	}
	
	/**
	 * 
	 * @title       质量台账保存成功后写入wms业务库记录
	 * @description 
	 * @param[in]     qcRetRow                    : 质检返回结果
	 * @param[in]     params                          : 查询参数
	 * @return      void
	*/
	@MasterTransactional
	public void saveByQcClAfterInspect(DataRow qcRetRow, DataRow params) {
		
		DataTable lpns = qcRetRow.getObject("lpns", DataTable.class);
		String clCode = qcRetRow.getString("cl_code");
		// Every LPN returned with the ledger gets the ledger code and in_qc_stat 0. With status 0,
		// doSingleInspect records the code but changes neither to pass nor NG stock.
		for(DataRow dataRow : lpns.getRows()) {
			dataRow.setString("in_qc_code", clCode);
			dataRow.setInt("in_qc_stat", 0);
			this.doSingleInspect(dataRow, params);	
		}
	}
	/**
	 * 
	 * @title                                     单行检验（IQC）
	 * @description     单行检验
	 * @param[in]         dataRow                     : 当前行数据
	 * @param[in]         params                            : 其他查询参数
	 * @return           DataRow
	*/
	@MasterTransactional
	public DataRow doSingleInspect(DataRow dataRow, DataRow params) {
		DataRow result = new DataRowImpl();
		// 参数合法性校验
		final String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		// ext_seq is mandatory and is copied to mn_inc, because the QC and note-line lookups below
		// are keyed by mn_inc.
		final long mnInc = checkHelper.checkDataRowAndGetValue(dataRow, "ext_seq", 3L, Long.class);
		dataRow.setObject("mn_inc", mnInc);
		// 查询IQC表记录是否存在
		DataRow mnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", dataRow, 0L);
		// 保存检验结果（有则修改，没有则插入）
		Integer inQcStat = dataRow.getInt("in_qc_stat");
		
		DataRow saveRow = DataRowImpl.create();
		saveRow.setObject("in_qc_stat", inQcStat);
		saveRow.setObject("in_qc_code", dataRow.getObject("in_qc_code"));
		// 没有则插入
		if(mnLpnQcDb == null) {
			saveRow.setObject("mn_inc", mnInc);
			saveRow.setObject("out_qc_stat", 0);
			saveRow.setObject("is_online_chk", "n");
			saveRow.setObject("online_chk_qty", BigDecimal.ZERO);
			saveRow.setObject("online_chk_qlty", 0);
			masterDaoHelper.insertTable("bs_mn_lpn_qc", saveRow);
		}else {
			// The row's current code and status, plus mn_inc, are passed as old_ values alongside
			// the new ones for updateTable.
			saveRow.setObject("old_in_qc_code",mnLpnQcDb.getObject("in_qc_code"));
			saveRow.setObject("old_in_qc_stat",mnLpnQcDb.getObject("in_qc_stat"));
			saveRow.setObject("old_mn_inc", mnInc);
			masterDaoHelper.updateTable("bs_mn_lpn_qc", saveRow);
		}
       // 查询lpn表记录是否存在
		DataRow bsMnLpnDb=checkHelper.checkData("bs_mn_lpn", dataRow, 3L);
       // 查询lpn库存
		DataRow lpnStockParam = DataRowImpl.create();
		lpnStockParam.setString("lpn_id", bsMnLpnDb.getString("lpn_id"));
		DataRow lpnDb=checkHelper.checkData("bs_lpn_stock", lpnStockParam, 3L);
		dataRow.setString("org_code",orgCode);
		// ng时，判断lpn是否已经是ng，若非ng则改为ng
		if(inQcStat == 2 && lpnDb.getInt("qlty_stat") != 3) {
			this.updateBsLpnStockOfNg(dataRow, lpnDb, bsMnLpnDb);
		// pass时判断lpn是否已经是pass，若非pass则改为pass
		}else if(inQcStat == 1 && lpnDb.getInt("qlty_stat") != 2) {
			this.updateBsLpnStockOfPass(dataRow, lpnDb, bsMnLpnDb);
		}
		
		// Always returns an empty row; the work is done by the writes above.
		return result;
	}
	/**
	 * Sets the stock row to qlty_stat 2, passing its current lpn_id and status as old_ values, and
	 * then logs the transition.
	 */
	private void updateBsLpnStockOfPass(DataRow dataRow, DataRow lpnDb, DataRow bsMnLpnDb) {
		DataRow updateRow = DataRowImpl.create();
		updateRow.setObject("qlty_stat", 2);
		updateRow.setObject("old_qlty_stat", lpnDb.getObject("qlty_stat"));
		updateRow.setObject("old_lpn_id", lpnDb.getObject("lpn_id"));
		masterDaoHelper.updateTable("bs_lpn_stock", updateRow);
		this.insertBsLog(dataRow, lpnDb, updateRow, bsMnLpnDb);
	}
	/**
	 * Same as the pass case but with qlty_stat 3.
	 */
	private void updateBsLpnStockOfNg(DataRow dataRow, DataRow lpnDb, DataRow bsMnLpnDb) {
		DataRow updateRow = DataRowImpl.create();
		updateRow.setObject("qlty_stat", 3);
		updateRow.setObject("old_qlty_stat", lpnDb.getObject("qlty_stat"));
		updateRow.setObject("old_lpn_id", lpnDb.getObject("lpn_id"));
		masterDaoHelper.updateTable("bs_lpn_stock", updateRow);
		this.insertBsLog(dataRow, lpnDb, updateRow, bsMnLpnDb);
	}

	/**
	 * org_code must already be on dataRow; doSingleInspect sets it just before calling the update
	 * helpers.
	 */
	private void insertBsLog(DataRow dataRow, DataRow lpnDb, DataRow updateRow, DataRow bsMnLpnDb) {
		final String orgCode = checkHelper.checkDataRowAndGetValue(dataRow, "org_code", 3L, String.class);
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", orgCode);
		bsLogDto.getBody().setObject("evt_code", "EVT_WMS00056");
		bsLogDto.getBody().setObject("mtrl_code", lpnDb.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", lpnDb.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", lpnDb.getObject("lpn"));
		int mnSrcType = bsMnLpnDb.getInt("mn_src_type");
		// Source type 2 records the note code as a manufacturing order code, and anything else
		// records it as a reference transaction code.
		if (mnSrcType == 2) {
			bsLogDto.getBody().setObject("mo_code", bsMnLpnDb.getObject("mn_code"));
		} else {
			bsLogDto.getBody().setObject("ref_trx_code", bsMnLpnDb.getObject("mn_code"));
		}
		// The detail row records the bs_lpn_stock status change from the old value to the new one.
		DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
		otherBsLogRow.setObject("qlty_stat", updateRow.getObject("qlty_stat"));
		otherBsLogRow.setObject("old_qlty_stat", lpnDb.getObject("qlty_stat"));
		bsService.insertBsLog(bsLogDto);
	}
	
	/**
	 * Loads note lines with their extended LPN and a derived chk_qty_, using the same precedence
	 * as queryBackInspect's online_chk_qty_, for the mn_inc values of the given table.
	 */
	public DataTable queryBsMnLpnByMnIncList(DataTable dsMnLpn) {
		String sql ="select w.global_id,"
				+ "w.mn_inc,"
				+ "w.org_code,"
				+ "w.mn_code,"
				+ "w.mn_src_type,"
				+ "w.lpn_id,"
				+ "w.lpn,"
				+ "w.out_store_code,"
				+ "w.mtrl_code,"
				+ "w.main_code,"
				+ "w.is_main,"
				+ "w.mtrl_spcl,"
				+ "w.lotno,"
				+ "w.sku_code,"
				+ "w.is_cmp_sku,"
				+ "w.lpn_init_qty,"
				+ "w.lpn_out_stat,"
				+ "w.lpn_mp_stat,"
				+ "w.is_rcv,"
				+ "w.in_store_code,"
				+ "w.remain_qty,"
				+ "w.is_out_qc,w.out_storeloc_code \n"
				//增加获取拓展lpn
				+ ",l.ext_lpn \n"
				//检验数量：已在线检验取在线检验数量，否则取初始数量或剩余数量
				+ ",case when b.online_chk_date is not null then b.online_chk_qty \n"
				+ "       when w.lpn_mp_stat=0 then w.lpn_init_qty \n"
				+ "       when w.remain_qty<0 then 0 \n"
				+ "  else w.remain_qty end chk_qty_ \n"
				+ " from bs_mn_lpn w\n"
				//检查表
				+ " left join bs_lpn_stock l on w.lpn_id=l.lpn_id \n"
				+ " left join bs_mn_lpn_qc b on w.mn_inc=b.mn_inc \n"
				+ " where w.mn_inc in (:mn_inc_list)";
		DataRow inParams = DataRowImpl.create();
		DataTable mnLpnDataTable = new DataTable();
		// The IN list is capped at 500 keys per query.
		int segmentGroupLen = 500;
		List<Long> mnIncList = new ArrayList<Long>(16);
		DataTable tmpTable = null;
		int segIndex = 0;
		// 按每段segmentGroupLen个分批查询
		for(int index = 0, len = dsMnLpn.size(); index < len; index++) {
			mnIncList.add(dsMnLpn.get(index).getLong("mn_inc"));
			// A batch is flushed when it reaches 500 keys or at the last input row. For example,
			// 1200 rows give queries of 500, 500 and 200, while an empty table runs no query and
			// returns an empty result.
			if(++segIndex >= segmentGroupLen || index >= dsMnLpn.size() - 1) {
				inParams.setObject("mn_inc_list", mnIncList);
				tmpTable = masterDaoHelper.select(sql, inParams);
				mnLpnDataTable.mergeDataTable(tmpTable);
				mnLpnDataTable.assignedColumnAttribute(tmpTable);
				// The same list object is reused for the next batch, so it is cleared only after
				// the batch's select has run.
				mnIncList.clear();
				segIndex = 0;
			}
		} 
		return mnLpnDataTable;
	}
}
