/*
 * Runs a conversion order that consumes stock LPNs of source material and creates new LPNs for the
 * converted material. getPdaMtrlBeList lists up to 50 open source lines and suggests one usable
 * LPN for each line. checkLpn resolves a scanned code and checks its stock, lock, MSD, bonded,
 * permission and attribute rules against the first line of the client's table, then stores the
 * checked rows in params under ds_* keys. save reads those keys and does the posting in one
 * transaction: it splits an LPN larger than the open quantity, updates source and converted
 * quantities, stock, transactions, queue rows and logs, and then recalculates the order status.
 * The client must pass params from checkLpn to save unchanged, because the two calls share no
 * other state.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
* 外材和原物料转换作业Service
*/
public class WmsMtrlChangeByLpnService extends BaseService{
	/**原物料资料集合标识**/
	public static final String CHANGE_MTRL_BE_TABLE="change_mtrl_be_table";
	/**转换后外材**/
	public static final String CHANGE_MTRL_AF_ROW="change_mtrl_af_row";
	
	/**
	 * Handles material and store permission checks, document and label code generation, and the
	 * LPN and document log writes.
	 */
	@Autowired
	private BsService bsService;
	
	/**
	 * Organisation parameter lookups: bsp132 and bsp035 turn on the bonded check, bsp014 is the
	 * fallback label template, and bsp181 and bsp182 hold the label rules.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	
	/**
	 * Turns a scanned QR value into an LPN code before any stock lookup.
	 */
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	
	/**
	 * Rejects pack-type LPNs on scan and checks each label code that createLabelCode generates.
	 */
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	
	/**
	 * Used only to get the display name of lpn_type 2 for the pack-LPN error message.
	 */
	@Autowired
	protected ColumnMapHelper columnMapHelper;
	
	/**
	 * Common stock check that returns the bs_lpn_stock row for an LPN; checkLpn calls it with one
	 * check_type and save calls it with another.
	 */
	@Autowired
	private BsLpnStockService bsLpnStockService;
	
	/**
	 * Supplies stock-take lock information (is_lock, ts_code, ts_lock_date) keyed by a-prefixed
	 * org and lpn_id columns.
	 */
	@Autowired
	private WmsTsHdCustomService wmsTsHdCustomService;
	
	/**
	 * Formats the stock-take lock date that appears in the lock error message.
	 */
	@Autowired
	private FormatHelper formatHelper;
	
	/**
	 * save uses its check and save pair to split an LPN whose quantity is larger than the line's
	 * open quantity.
	 */
	@Autowired
	private WmsInStorePartByLpnService wmsInStorePartByLpnService;
	
	/**
	 * Throws when an LPN's MSD is overdue; it also handles the MSD dispose steps for msd_stat 4 in
	 * save.
	 */
	@Autowired
	private WmsMsdManageService wmsMsdManageService;
	
	/***
	 * Description: 外材和原物料转换作业列表
	 * Param: org_code,mtrl_change_code,store_code
	 * Return: change_mtrl_be_table
	 */
	public DataRow getPdaMtrlBeList(DataRow params) {
		// The method requires org_code and mtrl_change_code and returns the lines under
		// CHANGE_MTRL_BE_TABLE. It then fills in each row: mtrl_code_list, store_code and the
		// recommendation columns that getRecommendInfo sets.
		DataRow result=DataRowImpl.create();
		checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		checkHelper.checkParamsAndGetValue(params, "mtrl_change_code", 3L, String.class);
		// The permission service expects a-prefixed keys. auser_ctl_item 2 is the same control
		// item that the EXISTS clause below looks for inside user_ctl_range.
		DataRow p=DataRowImpl.create();
		p.setObject("aorg_code", params.getObject("org_code"));
		p.setObject("auser_code", requestHelper.getUser().getUserCode());
	
		//检查消耗料号是否需要判断用户权限
		p.setObject("auser_ctl_item", 2);
		// sqlPower stays empty when material permissions are not enforced. When they are,
		// user_ctl_range is wrapped in commas so that 2 matches only as a whole list item: '1,2'
		// becomes ',1,2,' and matches '%,2,%', but '12' becomes ',12,' and does not. The caller's
		// params also gains a user_code bind.
		String sqlPower ="";
		if(bsService.bsIsMtrlUserPower(p)){
			//是,需重新过滤物料无权限的数据
			sqlPower = "and exists(select 1 from bs_mtrl_user x where b.org_code=x.org_code and b.mtrl_code=x.mtrl_code and x.user_code=:user_code and ',' || x.user_ctl_range || ',' like '%,2,%')\n";
			params.setString("user_code", requestHelper.getUser().getUserCode());	
		}
		// Narrows the list to one group and material only when both keys are present and is_all is
		// absent. getShowInfo calls this method with params from checkLpn, which hold mtrl_code
		// and group_no, so those calls return just the scanned line.
		String andSql="";
		if(params.existsAndNotEmpty("mtrl_code") && params.existsAndNotEmpty("group_no")
				&& params.notExists("is_all")) {
			andSql = "and m.group_no =:group_no and m.mtrl_code =:mtrl_code\n";
		}
		// Returns only lines that still have uncmp_qty > 0 and whose material has mg_type 1.
		// row_number() adds rw and the outer filter rw <= 50 caps the result at 50 rows.
		String sql="select * from (\n"
				  +"  select m.org_code,m.mtrl_change_code,m.group_no,m.mtrl_code,m.change_qty,m.dosage,m.lotno,\n"
			      +"  m.sku_code,bemas.heat_code,bemas.cast_no,bemas.frgd_lotno,m.uncmp_qty,m.cmp_qty,\n"
				  +"  b.mtrl_name,b.mtrl_desc,h.sku_name,row_number() over(order by 1) rw\n"
				  +"  from wms_mtrl_change_mtrl_be m\n"
				  +"  left join wms_mtrl_change_be_mas bemas on m.org_code = bemas.org_code and m.mtrl_change_code = bemas.mtrl_change_code and m.group_no = bemas.group_no and m.mtrl_code = bemas.mtrl_code\n"
				  +"  inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code\n"
				  +"  left join bs_mtrl_sku_hd h on m.org_code=h.org_code and m.mtrl_code=h.mtrl_code and m.sku_code=h.sku_code \n"
				  +"  where m.org_code=:org_code \n"
				  +"  and m.mtrl_change_code=:mtrl_change_code \n"
				  +"  and b.mg_type=1 \n"
				  +"  and m.uncmp_qty>0\n"+sqlPower+""+andSql
				  +"  order by m.group_no,m.mtrl_code\n"
				  +")x\n"
				  +"where x.rw <=50";
		// The binds come from params, so params must hold org_code and mtrl_change_code. It must
		// also hold user_code, group_no and mtrl_code when the optional clauses were added.
		DataTable dataTable=masterDaoHelper.select(sql, params);
		result.setObject(CHANGE_MTRL_BE_TABLE, dataTable);
		
		// For each returned line, a second query joins all open mg_type-1 material codes of the
		// same group with '、', e.g. 'A、B'. The aggregate function depends on the database: listagg
		// on DM and Oracle, string_agg on PostgreSQL.
		for(DataRow dataRow:dataTable.getRows()) {
			StringBuilder stringBuilder = new StringBuilder("select \n");
			if(configHelper.getDatabaseType()==DatabaseType.DM || configHelper.getDatabaseType()==DatabaseType.ORACLE) {
				stringBuilder.append("listagg(m.mtrl_code,'、') mtrl_code_list \n");
			}else if (configHelper.getDatabaseType()==DatabaseType.POSTGRESQL) {
				stringBuilder.append("string_agg(m.mtrl_code,'、') mtrl_code_list \n");
			}
			stringBuilder.append("from wms_mtrl_change_mtrl_be m \n");
			stringBuilder.append("inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code \n");
			stringBuilder.append("where m.org_code=:org_code and m.mtrl_change_code=:mtrl_change_code and m.group_no=:group_no\n");
			stringBuilder.append("and m.uncmp_qty > 0 and b.mg_type =1\n");
			// The bind values org_code, mtrl_change_code and group_no come from the current result
			// row itself.
			DataRow listRow = masterDaoHelper.selectOne(stringBuilder.toString(), dataRow);
			dataRow.setString("mtrl_code_list", listRow.getString("mtrl_code_list"));
			// store_code is copied from the request so getRecommendInfo can search stock in that
			// store. This adds one stock query per line, so up to 50 per call.
			dataRow.setObject("store_code", params.getString("store_code"));
			getRecommendInfo(dataRow);
		}
		
		return result;
	}
	
	/**
	 * Looks for the first stock LPN that can be suggested for a source line and writes lpn,
	 * lpn_qty, storeloc_code, storesub_code and storerack_code into the row. recommend_info_bool
	 * is "y" once a candidate passes the lock and MSD checks.
	 */
	private void getRecommendInfo(DataRow row) {
		//建议
		DataRow p=DataRowImpl.create();
		p.setObject("org_code", row.getObject("org_code"));
		p.setObject("mtrl_code", row.getObject("mtrl_code"));
		p.setObject("store_code", row.getObject("store_code"));
		p.setObject("mtrl_change_code", row.getObject("mtrl_change_code"));
		//料号
		if(row.existsAndIsNull("sku_code")) {
			p.setObject("sku_code", "-");
		}else {
			p.setObject("sku_code", row.getObject("sku_code"));
		}
		//批号
		if(row.existsAndIsNull("lotno")) {
			p.setObject("lotno", "-");
		}else {
			p.setObject("lotno", row.getObject("lotno"));
		}
		//铸批号
		if(row.existsAndIsNull("cast_no")) {
			p.setObject("cast_no", "-");
		}else {
			p.setObject("cast_no", row.getObject("cast_no"));
		}
		
		//炉批号
		if(row.existsAndIsNull("heat_code")) {
			p.setObject("heat_code", "-");
		}else {
			p.setObject("heat_code", row.getObject("heat_code"));
		}
		
		//产成品批号
		if(row.existsAndIsNull("frgd_lotno")) {
			p.setObject("frgd_lotno", "-");
		}else {
			p.setObject("frgd_lotno", row.getObject("frgd_lotno"));
		}
		// Server time is the expiry cut-off: a candidate needs exp_date later than now or a null
		// exp_date.
		p.setObject("date", masterDaoHelper.getServerDateTime());
		// Candidates need positive quantity, qlty_stat other than 1, loc_stat 1, lpn_lock_type 0,
		// is_rc and is_scrap 'n', and msd_stat other than 2. They must also have no
		// wms_mtrl_change_lpn row for this order, so LPNs already taken by the order are left out.
		// When an LPN has no bs_lpn_stock_mas row, its batch attributes read as '-'. The query has
		// no ORDER BY, so the candidate tried first is whichever the database returns first.
		String sql="select s.org_code,s.lpn_id,s.storeloc_code,s.lpn,s.lpn_qty,s.mtrl_code,s.store_code\n"
				+"from bs_lpn_stock s \n"
				+"left join bs_lpn_stock_mas st on s.lpn_id=st.lpn_id\n"
				+"where s.mtrl_code =:mtrl_code \n"
				+"and s.store_code=:store_code \n"
				+"and s.org_code=:org_code \n"
				+"and (s.exp_date is null or s.exp_date >:date)\n"
				+"and coalesce (nullif(s.sku_code,n''),n'-')=coalesce (nullif(cast(:sku_code as varchar(50)) ,''),'-')\n"
				+"and coalesce (nullif(s.lotno,n''),n'-')=coalesce (nullif(cast(:lotno as varchar(50)) ,''),'-')\n"
				+"and coalesce (nullif(st.cast_no,n''),n'-')=coalesce (nullif(cast(:cast_no as varchar(50)) ,''),'-')\n"
				+"and coalesce (nullif(st.heat_code,n''),n'-')=coalesce (nullif(cast(:heat_code as varchar(50)) ,''),'-')\n"
				+"and coalesce (nullif(st.frgd_lotno,n''),n'-')=coalesce (nullif(cast(:frgd_lotno as varchar(50)) ,''),'-')"
				+"and s.lpn_qty >0 and s.qlty_stat<>1 and s.loc_stat=1\n"
				+"and s.lpn_lock_type=0 and s.is_rc='n' and s.is_scrap='n' and s.msd_stat <>2 \n"
				+"and not exists (select 1 from wms_mtrl_change_lpn x where x.org_code=s.org_code and x.lpn_id=s.lpn_id and x.mtrl_change_code=:mtrl_change_code)";
		DataTable dataTable = masterDaoHelper.select(sql, p);
		// Starts as "n" so the row reports no recommendation when there are no candidates or every
		// candidate is rejected.
		row.setString("recommend_info_bool", "n");
		for(DataRow dataRow:dataTable.getRows()) {
			//跳过被盘点锁定的LPN，再判断MSD未过期的
			DataRow lockInfo = wmsTsHdCustomService.getLpnLockInfo(
					BsUtils.addColumnCodePrefixA(dataRow, new String[] {"org_code", "lpn_id"}));
			if(!"n".equals(lockInfo.getString("is_lock"))) {
				continue;
			} 
				
			// The MSD check reports an overdue LPN by throwing. Any exception in this block moves
			// on to the next candidate, and the break after the block stops at the first one that
			// completes.
			try {
				DataRow due = DataRowImpl.create();
				due.setString("aorg_code", dataRow.getString("org_code"));
				due.setString("alpn_id", dataRow.getString("lpn_id"));
				wmsMsdManageService.wmsCheckLpnIsMsdOverDue(due);
				row.setString("recommend_info_bool", "y");
				// Uses the stock location when the LPN has one. Otherwise it takes the material's
				// default location in that store, which can be null.
				if(dataRow.existsAndNotEmpty("storeloc_code")) {
					row.setObject("storeloc_code", dataRow.getObject("storeloc_code"));
					
				}else {
					String storelocCode=getDefaultOrPointStorelocCodeByMtrlStore(dataRow);
					row.setObject("storeloc_code", storelocCode);
				}
				// Reads the bs_storeloc row using the row's org, store and location keys to get
				// sub and rack codes. With no location, both columns are set to null so they still
				// exist on the row.
				if(row.existsAndNotEmpty("storeloc_code")) {
					DataRow storelocData = checkHelper.checkData("bs_storeloc", row, 9L);
					row.setObject("storesub_code", storelocData.getString("storesub_code"));
					row.setObject("storerack_code", storelocData.getString("storerack_code"));
					
				}else {
					row.setNull("storesub_code");
					row.setNull("storerack_code");
				}
				row.setObject("lpn", dataRow.getObject("lpn"));
				row.setObject("lpn_qty", dataRow.getObject("lpn_qty"));
			}catch (Exception e) {
				continue;
			}
			// Reached only when the try block finishes without an exception, so the row keeps the
			// first acceptable candidate.
			break;
		}
	}
	
	/***
	 * Description: 获取主档转换后外材
	 * Param: org_code,mtrl_change_code,group_no
	 * Return: change_mtrl_af_row
	 */
	public DataRow getMasChangeBeMtrlList(DataRow changeMtrlRow) {
		// Reads the converted-material line (wms_mtrl_change_mtrl_af) of one order group, together
		// with its mas attributes and the material's mg_type, pack_qty and mtrl_ptype. save uses
		// these to choose how output LPNs are labelled and split. All three keys are required.
		DataRow result=DataRowImpl.create();
		checkHelper.checkParamsAndGetValue(changeMtrlRow, "org_code", 3L, String.class);
		checkHelper.checkParamsAndGetValue(changeMtrlRow, "mtrl_change_code", 3L, String.class);
		checkHelper.checkParamsAndGetValue(changeMtrlRow, "group_no", 3L, String.class);
				
		String sql="select a.org_code,a.mtrl_change_code,a.group_no,a.change_qty,a.cmp_qty,a.uncmp_qty,a.lotno,a.sku_code,a.mtrl_code,afmas.heat_code,afmas.cast_no,afmas.frgd_lotno,b.mtrl_name,b.mtrl_desc,b.mg_type,b.pack_qty,b.mtrl_ptype \n"
				  +"from wms_mtrl_change_mtrl_af a\n"
				  +"left join wms_mtrl_change_af_mas afmas on a.org_code = afmas.org_code and a.mtrl_change_code = afmas.mtrl_change_code and a.group_no = afmas.group_no\n"
				  +"inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"
				  +"where a.org_code=:org_code \n"
				  +"and a.mtrl_change_code=:mtrl_change_code \n"
				  +"and a.group_no = :group_no";
		// wms_mtrl_change_af_mas is joined on org, order and group only, so one mas row serves the
		// group's converted material. When no row matches, the method throws instead of returning
		// an empty result.
		DataRow afMtrlRow = masterDaoHelper.selectOne(sql,changeMtrlRow);
		if(afMtrlRow == null) {
			throw new BusinessException(messageHelper.getAsFormat("smt.msg.1307"));
		}
		result.setObject(CHANGE_MTRL_AF_ROW, afMtrlRow);
		
		return result;
	}
		
	/***
	 * Description: 扫描外材或母体LPN信息
	 * Param: org_code,mtrl_change_code,lpn_qrcode,store_code,change_mtrl_be_table
	 * Return: 
	 */
	public void checkLpn(DataRow params) {
		//lpn+store+tra_by检查，验证POWER
		String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3L, String.class);
		// Check order matters: resolve the code, reject pack LPNs, check the stock attributes,
		// reject a repeat scan, check MSD and stock-take lock, check bonded rules, check
		// permissions, match the line, then match store and attributes. The first failure throws
		// and leaves params without the ds_* keys that save needs.
		String mtrlChangeCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code", 3L, String.class);
		String lpnQrcode = checkHelper.checkDataRowAndGetValue(params, "lpn_qrcode", 3L, String.class);
		//解析为条码
		DataRow strategyDataRow = DataRowImpl.create();
		strategyDataRow.setString("org_code", orgCode);
		strategyDataRow.setString("lpn_qrcode", lpnQrcode);
		// The resolved LPN is written back to params, where save and later error messages read it.
		String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
		params.setString("lpn", lpn);
		//判断如果是混合箱号，报错  -- 必须在前面检查
		boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
		if ( packLpn) {
			//物品标签【{0}】的箱号类型是【{1}】，不允许操作
			String messages = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[] {
					messageHelper.get("column.lpn"), lpn, 
					messageHelper.get("column.lpn_type"),columnMapHelper.getColumnValueName("lpn_type",2) });
			throw new BusinessException(messages);
		}
		//使用common里的接口
		DataRow checkLpnParams = DataRowImpl.create();
		checkLpnParams.setString("org_code", orgCode);
		checkLpnParams.setString("lpn", lpn);
		// Passes a fixed check_type value to the common stock check. The returned lpnInfo supplies
		// lpn_id, org_code, store_code, mtrl_code, sku_code and lotno for every later step.
		checkLpnParams.setLong("check_type",289377768449L);
		DataRow lpnInfo = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
		//判断外材或母体LPN是否已在本次转换作业单中扫描过
		String sqlLpn="select 1 from wms_mtrl_change_lpn where org_code =:org_code and lpn_id =:lpn_id and mtrl_change_code =:mtrl_change_code";
		DataRow lpnP=DataRowImpl.create();
		lpnP.setObject("org_code", orgCode);
		lpnP.setObject("lpn_id", lpnInfo.getString("lpn_id"));
		lpnP.setObject("mtrl_change_code", mtrlChangeCode);
		if(masterDaoHelper.hasData(sqlLpn, lpnP)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.2634", new Object[] {lpn,mtrlChangeCode}));
		}
		
		
		//检查msd有效期
		DataRow msdCheckParams = DataRowImpl.create();
		msdCheckParams.setString("aorg_code", lpnInfo.getString("org_code"));
		msdCheckParams.setString("alpn_id", lpnInfo.getString("lpn_id"));
		// Throws when the LPN's MSD is overdue, before the stock-take lock is checked.
		wmsMsdManageService.wmsCheckLpnIsMsdOverDue(msdCheckParams);
		String mtrlCode = lpnInfo.getString("mtrl_code");
		//判断盘点锁定	
		DataRow lockInfo = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(lpnInfo, new String[] {"org_code", "lpn_id"}));
		if("y".equals(lockInfo.getString("is_lock"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0247", 
					new Object[] {params.getString("lpn"),lockInfo.getString("ts_code"),formatHelper.formatDateTime(lockInfo.getDate("ts_lock_date"))}));
		}

		// Both parameters must exist. The bonded rules apply only when bsp132 is 1 and bsp035 is
		// 2. The assertion fails for a material flagged is_bonded 'y', and the store check fails
		// for a bonded store.
		int bsp132 = bsOrgPrmService.getInt(orgCode, "bsp132", true);
		int bsp035=bsOrgPrmService.getInt(orgCode, "bsp035", true);
		//bsp132为1且bsp035为2时，需要检查物品是否保税料号及仓别是否保税仓
		if(1==bsp132 && 2==bsp035) {
			DataRow in=new DataRowImpl();
			in.setObject("org_code", orgCode);
			in.setObject("mtrl_code", mtrlCode);
			String sql="select 1 from wms_bs_mtrl where org_code =:org_code and mtrl_code =:mtrl_code and is_bonded='y'";
			//sql条件：物品主档中的“是否保税原料”为”y“
			Boolean hasData = masterDaoHelper.hasData(sql, in);
			BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("wms.msg.2266", new Object[] { lpn , mtrlCode}));
			DataRow storeParam = DataRowImpl.create();
			storeParam.setString("org_code", orgCode);
			storeParam.setString("store_code", params.getString("store_code"));
			DataRow srcStoreDataRow = checkHelper.checkData("bs_store", storeParam, 9L);
			if("y".equals(srcStoreDataRow.getString("is_bonded"))) {
				String messages = messageHelper.getAsFormat("bs.msg.0827", new Object[] {				
						messageHelper.get("column.store_code"), params.getString("store_code"),
						messageHelper.get("column.mtrl_code"), mtrlCode});
				throw new BusinessException(messages);
			}
		}

		//Step1 取出原物料资料集合
		DataTable mtrlList = params.getObject(CHANGE_MTRL_BE_TABLE, DataTable.class);
		DataRow changeMtrlRow = mtrlList.get(0);
		long groupNo = changeMtrlRow.getLong("group_no");
		//	Step2 检查用户对组织和仓别是否有权限
		DataRow paramsPower=DataRowImpl.create();
		paramsPower.setString("org_code", params.getString("org_code"));
		paramsPower.setString("store_code", params.getString("store_code"));
		paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(paramsPower);
		//	Step3 检查用户对料件是否有权限
		DataRow mtrlPower=DataRowImpl.create();
		mtrlPower.setString("aorg_code", params.getString("org_code"));
		mtrlPower.setString("auser_code", requestHelper.getUser().getUserCode());
		mtrlPower.setObject("amtrl_codes",Collections.singletonList(mtrlCode));
		mtrlPower.setInt("auser_ctl_item",2 );			//消耗料
		bsService.bsCheckMtrlUserPower(mtrlPower);
		//	Step4 对应外材或原物料是否未建立
		//取出与步骤1所获取的料件和组别对应的未建立资料，若不存在就提示：
		String sql="select wm.global_id,wm.org_code,wm.mtrl_change_code,wm.group_no,wm.mtrl_code,wm.change_qty,\n"
				  +"wm.dosage,wm.lotno,wm.sku_code,bemas.heat_code,bemas.cast_no,bemas.frgd_lotno,wm.uncmp_qty,wm.cmp_qty,\n"
				  +"wm.remark,wm.created_by,wm.created_date,wm.updated_by,wm.updated_date,\n"
				  +"w.store_code,mtrl.mtrl_name,mtrl.mtrl_desc\n"
				  +"from wms_mtrl_change_mtrl_be wm \n"
				  +"join wms_mtrl_change w on w.org_code=wm.org_code and w.mtrl_change_code=wm.mtrl_change_code\n"
				  +"left join wms_mtrl_change_be_mas bemas on wm.org_code = bemas.org_code and wm.mtrl_change_code = bemas.mtrl_change_code and wm.group_no = bemas.group_no and wm.mtrl_code = bemas.mtrl_code\n"
				  +"join bs_mtrl mtrl on mtrl.org_code=wm.org_code and mtrl.mtrl_code=wm.mtrl_code \n"
				  +"where  w.mtrl_change_code=:mtrl_change_code  \n"
				  +"and wm.group_no=:group_no\n"
				  +"And wm.org_code=:org_code\n"
				  +"And wm.mtrl_code=:mtrl_code";
		// Finds the source line for the first row's group and the LPN's material. If the LPN's
		// material is not in that group, no row is found and the assertion throws. For example, if
		// group 1 holds A and B, a scanned C is rejected.
		DataRow p=DataRowImpl.create();
		p.setObject("mtrl_change_code", mtrlChangeCode);
		p.setObject("group_no", groupNo);
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code", mtrlCode);
		DataRow groupMtrlInfo = masterDaoHelper.selectOne(sql, p);
		BusinessAssertion.isFalse(groupMtrlInfo == null, messageHelper.getAsFormat("wms.msg.2624"
		, new Object[] {lpn,mtrlCode,mtrlChangeCode,groupNo}));

		//未转换量须大于0
		if(!NumberUtils.greater(groupMtrlInfo.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
			// NumberUtils.greater is false when uncmp_qty is exactly zero, so a fully converted
			// line rejects the scan.
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.2625"
					, new Object[] {lpn,mtrlCode,mtrlChangeCode,groupNo}));
		}
		//	Step6 LPN仓别与转换单仓别一致
		String storeCode = params.getString("store_code");
		// equals is called on the LPN's store, and a missing store_code in params never matches,
		// so the scan is rejected.
		String lpnStoreCode = lpnInfo.getString("store_code");
		if(!lpnStoreCode.equals(storeCode)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.2626"
					, new Object[] {lpn,lpnStoreCode,mtrlChangeCode,storeCode}));
		}
		//	Step7 母体与外材属性一致
		String masSql = "select heat_code,cast_no,frgd_lotno from bs_lpn_stock_mas where lpn_id =:lpn_id";
		// The mas row is looked up by lpn_id, bound from lpnInfo. With no mas row, the LPN's heat,
		// cast and frgd values stay "".
		DataRow lpnStockMasInfo = masterDaoHelper.selectOne(masSql, lpnInfo);
		String heatCodeLpn = "";
		String castNoLpn = "";
		String frgdLotnoLpn = "";
		String skuCodeLpn = lpnInfo.getString("sku_code");
		String lotnoLpn = lpnInfo.getString("lotno");
		if(lpnStockMasInfo!=null) {
			heatCodeLpn = lpnStockMasInfo.getString("heat_code");
			castNoLpn = lpnStockMasInfo.getString("cast_no");
			frgdLotnoLpn = lpnStockMasInfo.getString("frgd_lotno");
		}
		String heatCode = groupMtrlInfo.getString("heat_code");
		String castNo = groupMtrlInfo.getString("cast_no");
		String frgdLotno = groupMtrlInfo.getString("frgd_lotno");
		String skuCode = groupMtrlInfo.getString("sku_code");
		String lotno = groupMtrlInfo.getString("lotno");
		// These checks use StringUtils.equals, which is exact: null matches only null and ""
		// matches only "", with no '-' normalisation as in getRecommendInfo. Attributes are
		// checked in order heat_code, cast_no, frgd_lotno, sku_code, lotno, and the first mismatch
		// is the one reported.
		if(!StringUtils.equals(heatCodeLpn, heatCode)) {			
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.2627"
					, new Object[] {
					lpn,messageHelper.getColumn("heat_code"),heatCodeLpn
					,mtrlChangeCode,groupNo,mtrlCode
					,messageHelper.getColumn("heat_code"), heatCode
					}));
		}
		if(!StringUtils.equals(castNoLpn, castNo)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.2627"
					, new Object[] {
					lpn,messageHelper.getColumn("cast_no"),castNoLpn
					,mtrlChangeCode,groupNo,mtrlCode
					,messageHelper.getColumn("cast_no"), castNo
					}));
		}
		if(!StringUtils.equals(frgdLotnoLpn, frgdLotno)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.2627"
					, new Object[] {
					lpn,messageHelper.getColumn("frgd_lotno"),frgdLotnoLpn
					,mtrlChangeCode,groupNo,mtrlCode
					,messageHelper.getColumn("frgd_lotno"), frgdLotno
					}));
		}
		if(!StringUtils.equals(skuCodeLpn, skuCode)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.2627"
					, new Object[] {
					lpn,messageHelper.getColumn("sku_code"),skuCodeLpn
					,mtrlChangeCode,groupNo,mtrlCode
					,messageHelper.getColumn("sku_code"), skuCode
					}));
		}
		if(!StringUtils.equals(lotnoLpn, lotno)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.2627"
					, new Object[] {
					lpn,messageHelper.getColumn("lotno"),lotnoLpn
					,mtrlChangeCode,groupNo,mtrlCode
					,messageHelper.getColumn("lotno"), lotno
					}));
		}
		// The order is checked with base check type 7681. When cust_code is given, 8192 is ORed in
		// so the customer is checked as well: 7681 | 8192 = 15873.
		DataRow checkP = new DataRowImpl();
		checkP.setString("org_code", orgCode);
		checkP.setString("mtrl_change_code", mtrlChangeCode);
		checkP.setString("store_code", params.getString("store_code"));
		long checkType = 7681L;
		if( params.existsAndNotEmpty("cust_code")) {
			checkP.setString("cust_code", params.getString("cust_code"));
			checkType = checkType | 8192;
		}
		DataRow mtrlChangeRow = checkHelper.checkData("wms_mtrl_change", checkP, checkType);

		// These ds_* rows are the contract with save: the client must send them back unchanged.
		// getShowInfo then moves the scanned line to the front of the client's table.
		params.setObject("ds_lpn_stock", lpnInfo);
		params.setObject("ds_mtrl_change", mtrlChangeRow);
		params.setObject("ds_mtrl_change_mtrl_be", groupMtrlInfo);
		params.setObject("mtrl_code", mtrlCode);
		params.setObject("group_no", groupNo);
		
		getShowInfo(params);		
	}

	/***
	 * Description: 
	 * Param: org_code,mtrl_change_code,lpn,store_code,ds_lpn_stock,ds_mtrl_change,ds_mtrl_change_mtrl_be
	 * Return: 
	 */
	@MasterTransactional
	public void save(DataRow params) {
		//Step1 必要栏位检查
		String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3L, String.class);
		// Transactional posting of one scanned LPN. Order and line values come from the ds_* rows
		// that checkLpn stored. The stock row is read again after any split, and the material
		// master is read again for the MSD check.
		String mtrlChangeCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code", 3L, String.class);

		String lpn= checkHelper.checkDataRowAndGetValue(params, "lpn", 3L, String.class);
		
		DataRow lpnInfo = params.getObject("ds_lpn_stock", DataRow.class);
		DataRow dsMtrlChange = params.getObject("ds_mtrl_change", DataRow.class);
		// The order's cust_code is used for the new LPNs and queue rows. group_no from the line is
		// the bind value for the converted-line lookup and the later group queries.
		params.setObject("cust_code", dsMtrlChange.getObject("cust_code"));
		DataRow dsMtrlChangeMtrlBe = params.getObject("ds_mtrl_change_mtrl_be", DataRow.class);
		params.setObject("group_no", dsMtrlChangeMtrlBe.getObject("group_no"));
		
		//如果"LPN".Lqty> "主档原物料".uncmp_qty		
		DataRow beAndAf = getMasChangeBeMtrlList(params);
		DataRow afRow = beAndAf.getObject(CHANGE_MTRL_AF_ROW, DataRow.class);
		
		// When the LPN holds more than the line still needs, exactly uncmp_qty is split onto a new
		// label, and that new LPN is the one consumed below. For example, an LPN of 100 against an
		// open 30 produces a new LPN of 30.
		boolean greater = NumberUtils.greater(lpnInfo.getNumeric("lpn_qty"), dsMtrlChangeMtrlBe.getNumeric("uncmp_qty"));
		if(greater) {
			
			//触发小标拆分，新的标签后续使用
			DataRow par = DataRowImpl.create();
			par.setObject("org_code", orgCode);
			par.setObject("print_type", "new");
			par.setObject("old_lpn_qrcode", lpn);
			par.setObject("split_qty", dsMtrlChangeMtrlBe.getNumeric("uncmp_qty"));
			wmsInStorePartByLpnService.checkBeforeSave(par);
			wmsInStorePartByLpnService.saveByLpn(par);
		
			params.setObject("new_lpn", par.getString("new_lpn"));
			params.setObject("is_print","y");
		}
		//BsLpn重新获取，避免数据不对  检查母体LPN状态为正常可用：
		String ds = params.existsAndNotEmpty("new_lpn")?params.getString("new_lpn"):lpn;
		DataRow checkLpnParams = DataRowImpl.create();
		checkLpnParams.setString("lpn", ds);
		//常规用料
		checkLpnParams.setLong("check_type",1L);
		lpnInfo = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
		params.setObject("ds_lpn_stock", lpnInfo);
		//取物料主档并检查是否为MSD料号
		DataRow drMtrl = checkHelper.checkData("bs_mtrl", lpnInfo, 1L);
		if("y".equals(drMtrl.getString("is_msd"))) {
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("org_code", params.getString("org_code"));
			checkParams.setString("lpn_id", lpnInfo.getString("lpn_id"));
			if(lpnInfo.getInt("msd_stat")==4) {
				wmsMsdManageService.disposeCheckThcOutLpn(checkParams);
				wmsMsdManageService.disposeSaveLpnThcOut(checkParams);			
			}
		}
		//更新wms_mtrl_change_mtrl_be中的转换量和未转换量
		updateMasMtrlChangeMtrlBe(dsMtrlChangeMtrlBe, lpnInfo);
		//库存转换  1:库存转换 2:流转转换
		if(1==dsMtrlChange.getInt("change_type")) {
			//更新BsLpnStock
			updateBsLpnStock(lpnInfo, params);
			//	Step 6.2 wms_mtrl_change_lpn 增加
			dsMtrlChangeMtrlBe.setObject("mtrl_change_type", 1); //1:转换原物料
			// Stock conversion (change_type 1) consumes this LPN at once. updateBsLpnStock writes
			// a separate row, so lpnInfo still holds the consumed quantity for the change-lpn,
			// transaction and output steps that follow. The change-lpn row is stored with
			// lpn_change_stat 1.
			if(params.existsAndNotEmpty("is_print")) {
				dsMtrlChangeMtrlBe.setObject("is_print", params.getString("is_print"));
			}
			insertMasMtrlChangeLpn(dsMtrlChangeMtrlBe, lpnInfo, 1);
			//bs_mtrl_tran 取得流水号 插入数据
			insertBsMtrlTranBe(lpnInfo, params);
			//有储位时写储位交易
			if(lpnInfo.existsAndNotEmpty("storeloc_code")) {
				insertBsStorelocTran(params, lpnInfo);
			}
			//主档转换后外材取得LPN
			if(1==afRow.getInt("mg_type") && !NumberUtils.lessEqual(afRow.getNumeric("pack_qty"), BigDecimal.ZERO)) {
				//按包装量拆分LPN
				insertBsLpnStockByTow(1, params, afRow, lpnInfo, dsMtrlChangeMtrlBe);
			} else {
				//Step 6.3  主档转换后外材取得LPN
				insertBsLpnStockByOne(1, params, afRow, lpnInfo, dsMtrlChangeMtrlBe);
			}
		} else { //2:流转转换
			//Step 5 检查本组是否仍有未转换量
			String sql = "select 1 from wms_mtrl_change_mtrl_be \n"
					+ "where uncmp_qty>0 and group_no=:group_no and mtrl_change_code = :mtrl_change_code and org_code =:org_code";
			// This query runs after the source line update in the same transaction, so it sees the
			// new uncmp_qty. While any line of the group is still open, the LPN is only reserved.
			// The whole group is posted together on the scan that closes the group.
			Boolean hasData = masterDaoHelper.hasData(sql, params);
			if(hasData) {
				//Step 6.1 母体LPN更新BS_LPN_STOCK 
				DataRow updateLpnStock = DataRowImpl.create();
				// Reserves the LPN with lock type 7 against this order. The old_* keys carry the
				// row key and the previous lock values. The log row has no lpn_qty, so no quantity
				// is logged.
				updateLpnStock.setObject("lpn_lock_type", 7);
				updateLpnStock.setObject("ref_lock_code", params.getObject("mtrl_change_code"));
				updateLpnStock.setObject("old_lpn_lock_type", lpnInfo.getObject("lpn_lock_type"));
				updateLpnStock.setObject("old_ref_lock_code", lpnInfo.getObject("ref_lock_code"));
				updateLpnStock.setObject("old_lpn_id", lpnInfo.getObject("lpn_id"));
				masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
				insertBsLog(updateLpnStock, lpnInfo, params);
				
				//Step 6.2 wms_mtrl_change_lpn 增加
				dsMtrlChangeMtrlBe.setObject("mtrl_change_type", 1); //1:转换原物料
				if(params.existsAndNotEmpty("is_print")) {
					dsMtrlChangeMtrlBe.setObject("is_print", params.getString("is_print"));
				}
				// A reserved LPN is recorded with lpn_change_stat 0, which marks it for posting
				// when the group closes.
				insertMasMtrlChangeLpn(dsMtrlChangeMtrlBe, lpnInfo, 0);
								
			} else {
				//Step 6.1 外材转换作业单LPN更新BS_LPN_STOCK
				dsMtrlChangeMtrlBe.setObject("mtrl_change_type", 1); //1:转换原物料
				if(params.existsAndNotEmpty("is_print")) {
					dsMtrlChangeMtrlBe.setObject("is_print", params.getString("is_print"));
				}
				// This LPN is recorded with lpn_change_stat 1 before the group query below, so the
				// query returns it together with the LPNs reserved on earlier scans.
				insertMasMtrlChangeLpn(dsMtrlChangeMtrlBe, lpnInfo, 1);
				//更新wms_mtrl_change_lpn
				sql = "select b.lpn_lock_type,b.ref_lock_code,b.lpn_qty,b.loc_stat,b.storeloc_code,\n"
					+ "b.ext_lpn,b.lpn_id,a.org_code,b.mtrl_code,b.lpn,b.store_code,b.lotno,b.sku_code,b.cust_code,\n"
					+ "a.mtrl_change_code,a.lpn_change_stat from wms_mtrl_change_lpn a\n"
					+ "left join bs_lpn_stock b on a.lpn_id = b.lpn_id \n"
					+ "where a.org_code =:org_code and a.mtrl_change_code =:mtrl_change_code and a.group_no =:group_no and a.mtrl_change_type = 1";
				// Returns every source LPN of the group (mtrl_change_type 1) with its current
				// stock columns. Each one is emptied, which also clears the reserve lock, gets a
				// location transaction if it has a location, moves from lpn_change_stat 0 to 1,
				// and gets its own outgoing material transaction.
				DataTable dataTable = masterDaoHelper.select(sql, params);
				dataTable.forEach(lpnRow ->{
					updateBsLpnStock(lpnRow, params);
					if(lpnRow.existsAndNotEmpty("storeloc_code")) {
						insertBsStorelocTran(params, lpnRow);
					}
					if(0 == lpnRow.getInt("lpn_change_stat")) {
						updateMasMtrlChangeLpn(lpnRow);
					}
					insertBsMtrlTranBe(lpnRow, params);
				});
				//主档转换后原物料
				//step7.2 按包装量拆分LPN
				if(1==afRow.getInt("mg_type") && !NumberUtils.lessEqual(afRow.getNumeric("pack_qty"), BigDecimal.ZERO)) {
					// In flow conversion the output covers the group's whole change_qty with
					// qlty_stat 2, not a quantity derived from this LPN.
					insertBsLpnStockByTow(2, params, afRow, lpnInfo, dsMtrlChangeMtrlBe);
				}else {
					//Step7.3 主档转换后原物料 
					insertBsLpnStockByOne(2, params, afRow, lpnInfo, dsMtrlChangeMtrlBe);
				}
			}
		}
		//Step10.1 主档转换单状态更新
		updateMasMtrlChange(dsMtrlChange);
		//Step10.2 记录本次转换量
		params.setObject("history_change_qty", lpnInfo.getObject("lpn_qty"));
	}
	
	/**
	 * description:获取打印模板，优先取本机参数，否则取组织参数
	 * @param params{org_code,is_print}
	 */
	public void getPrintTemp(DataRow params) {
		// Returns without setting print_temp_code when is_print is missing or empty.
		if (params.notExistsOrIsEmpty("is_print")) {
			return;
		}
		//取模板主档预设
		String alabelTempCode;
		String orgCode = params.getString("org_code");
		// The per-user local parameter is keyed by menu and org, e.g. menu M01 and org A give
		// "M01-A". Its value is a JSON object that may hold label_temp_code.
		String menuCode = requestHelper.getMenuCode();
		//读取本机参数
		alabelTempCode = null;
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("user_code", requestHelper.getUser().getUserCode());
		dataRow.setString("local_prm_code",menuCode+"-"+orgCode);
		// checkData with 0L can return null here, and the code below handles that.
		DataRow printBsLocalPrmRow = checkHelper.checkData("bs_local_prm",dataRow,0L);
		if(null!=printBsLocalPrmRow && printBsLocalPrmRow.existsAndNotEmpty("local_prm_value")) {

			//打印模板优先取本机参数
			String localPrmValue=printBsLocalPrmRow.getString("local_prm_value");
			@SuppressWarnings("unchecked")
			HashMap<String, String> map = CoreUtils.jsonToObject(localPrmValue, HashMap.class);
			if(map.containsKey("label_temp_code")) {
				alabelTempCode=map.get("label_temp_code");
			}
		}
		//参数取不到就取公版的模板
		if(StringUtils.isEmpty(alabelTempCode)) {
			// Falls back to the org parameter bsp014, read with the required flag off, when the
			// local parameter gives no template.
			alabelTempCode = bsOrgPrmService.getString(orgCode, "bsp014", false);
		}
		
		params.setString("print_temp_code",alabelTempCode);
	}
	
	/**
	 * description:将扫描LPN对应的原物料行设为当前选中行
	 * @param params
	 */
	public void getShowInfo(DataRow params){
		
		// Moves the scanned line to the front of the client's table so its first row names the
		// current line. When the first row already matches mtrl_code and group_no, nothing
		// changes.
		DataTable mtrlDataTable = params.getObject("change_mtrl_be_table",DataTable.class);
		DataRow selectedRow = mtrlDataTable.get(0);

		if (selectedRow.getString("mtrl_code").equals(params.getString("mtrl_code")) &&
				selectedRow.getLong("group_no") == params.getInt("group_no")){
			return;
		}else {
			// Runs the list query again, which also runs the recommendation lookups and adds
			// user_code to params. A result with no rows throws. When no returned row matches, the
			// table is left as it was.
			DataRow mtrlRow = getPdaMtrlBeList(params);
			DataTable dataTable = mtrlRow.getObject("change_mtrl_be_table", DataTable.class);
			if (dataTable.isEmpty()) {
				throw new BusinessException(messageHelper.get("common.not.data.operator"));
			}
			int rownum = 0;
			// rownum records where the match sat in the new list. Because the query is narrowed to
			// one line, this is usually 0. The match replaces the old first row, so the table
			// keeps its size.
			for (DataRowImpl row : dataTable.getRows()) {
				if (row.getString("mtrl_code").equals(params.getString("mtrl_code")) &&
						row.getLong("group_no") == params.getInt("group_no")) {
					mtrlDataTable.remove(0);
					row.setString("rownum", String.valueOf(rownum));
					mtrlDataTable.getRows().add(0, row);
					break;
				}
				rownum++;
			}
		}
	}
	
	/**
	 * description:获取默认或者是指定的储位 
	 * @param params{org_code,store_code,mtrl_code}
	 * @return
	 */
	private String getDefaultOrPointStorelocCodeByMtrlStore(DataRow params) {
		// All three keys are required. Locations are sorted by storeloc_class descending, so the
		// first row is the highest class. Returns null when the material has no location in that
		// store.
		checkHelper.checkParams(params, new String[] {"org_code","store_code","mtrl_code"}, 5L);
		String sql = "select storeloc_code from bs_storeloc_mtrl b"
				+ " where b.mtrl_code=:mtrl_code and b.store_code=:store_code and b.org_code=:org_code"
				+ " order by storeloc_class desc";
		DataRow row = masterDaoHelper.selectOne(sql, params);
		if(row==null) {
			return null;
		}
		return row.getString("storeloc_code");
	}
	
	/**
	 * @description:设置外材转换作业单LPN
	 * @param row
	 */
	private void updateMasMtrlChangeLpn(DataRow row) {
		// Sets lpn_change_stat to 1 for the row found by org, order and lpn_id, using the old_*
		// keys, and writes an "m" IMS log with the LPN as document code.
		DataRow p = DataRowImpl.create();
		p.setObject("lpn_change_stat", 1);
		p.setObject("old_lpn_change_stat", row.getObject("lpn_change_stat"));
		p.setObject("old_org_code", row.getObject("org_code"));
		p.setObject("old_mtrl_change_code", row.getObject("mtrl_change_code"));
		p.setObject("old_lpn_id", row.getObject("lpn_id"));
		masterDaoHelper.updateTable("wms_mtrl_change_lpn", p);
		insertImsLog(p, row, "m", new String[] {"lpn"});
	}
	
	/**
	 * description:记录LPN库存日志
	 * @param logP
	 */
	private void insertBsLog(DataRow updateBsLpnStock, DataRow logP, DataRow params) {
		// Writes an EVT_MAS0001 LPN log. When the updated row has lpn_qty, the log records the new
		// and previous quantities, and the previous quantity is written as zero when the two are
		// equal. Emptying a 30-unit LPN logs 0 with prior 30. A new LPN passed as both arguments
		// logs its quantity with prior 0.
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", logP.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_MAS0001");
		bsLogDto.getBody().setObject("mtrl_code", logP.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", logP.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", logP.getObject("lpn"));
		
		//记录数量
		if(updateBsLpnStock.existsAndNotEmpty("lpn_qty")) {
			BigDecimal lpnQty = updateBsLpnStock.getNumeric("lpn_qty");
			BigDecimal oldQty = logP.getNumeric("lpn_qty");
			bsLogDto.getBody().setObject("lpn_qty", lpnQty);
			bsLogDto.getBody().setObject("lpn_qty_bf", NumberUtils.equal(lpnQty, oldQty)? BigDecimal.ZERO:oldQty);
		}
		
		bsLogDto.getBody().setObject("ref_trx_code", params.getObject("mtrl_change_code"));
		// Empty attributes are removed from the updated row before it is attached under
		// bs_lpn_stock.
		bsLogDto.add("bs_lpn_stock").addAll(BsUtils.exludeEmptyAttr(updateBsLpnStock));
		bsService.insertBsLog(bsLogDto);
	}
	
	/**
	 * description:扣除库位
	 * @param params
	 */
	private void insertBsStorelocTran(DataRow params, DataRow lpnInfo) {
		// Writes an outgoing (io_type 2) location transaction for the LPN's full quantity, taking
		// the store from params and referencing the order code and group number.
		DataRow p = DataRowImpl.create();
		p.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
		p.setObject("org_code", params.getObject("org_code"));
		p.setObject("trx_date", masterDaoHelper.getServerDateTime());
		p.setObject("trx_by", requestHelper.getUser().getUserCode());
		p.setObject("opt_src_type", 501);
		p.setObject("trx_qty", lpnInfo.getObject("lpn_qty"));
		p.setObject("io_type", 2);
		p.setObject("lpn_id", lpnInfo.getObject("lpn_id"));
		p.setObject("lpn", lpnInfo.getObject("lpn"));
		p.setObject("mtrl_code", lpnInfo.getObject("mtrl_code"));
		p.setObject("store_code", params.getObject("store_code"));
		p.setObject("storeloc_code", lpnInfo.getObject("storeloc_code"));
		//原物料主档作业单号
		p.setObject("ref_trx_code", params.getObject("mtrl_change_code"));
		//原物料主档作业单项次
		p.setObject("ref_trx_seq", params.getObject("group_no"));
		masterDaoHelper.insertTable("bs_storeloc_tran", p);
	}
	
	/**
	 * description:主档转换后外材按包装量拆分取得LPN
	 * @param params
	 */
	private void insertBsLpnStockByTow(int changeType,DataRow params,DataRow afRow,DataRow lpnInfo,DataRow dsMtrlChangeMtrlBe) {
		//1:库存转换 2:流转转换
		BigDecimal qty;
		// Stock conversion divides the source LPN quantity by the line dosage, rounded half-up to
		// 6 decimals, and keeps the source quality status. Flow conversion uses the group's
		// change_qty and qlty_stat 2. For example, 120 with dosage 4 gives 30.
		int qltyStat;
		if(1 == changeType) {
			qty = NumberUtils.divide(lpnInfo.getNumeric("lpn_qty"), dsMtrlChangeMtrlBe.getNumeric("dosage"))
					.setScale(6, RoundingMode.HALF_UP);
			qltyStat = lpnInfo.getInt("qlty_stat");
		}else {
			qty = afRow.getNumeric("change_qty");
			qltyStat = 2;
		}
		
		//按包装量拆分，余数另产生一个LPN
		BigDecimal packQty = afRow.getNumeric("pack_qty");
		// The caller only calls this with pack_qty > 0. A quantity of 30 with pack 8 gives 3 full
		// LPNs of 8 plus one LPN of 6.
		BigDecimal[] result = qty.divideAndRemainder(packQty);
		int total = result[0].intValue();
		BigDecimal lastQty = result[1].setScale(6, RoundingMode.HALF_UP);
		
		//BsLpn -循环插入
		DataRow insertBsLpnStock = DataRowImpl.create();
		insertBsLpnStock.setObject("org_code", afRow.getObject("org_code"));
		int lpnType = 1==afRow.getInt("mg_type")?1:0;
		insertBsLpnStock.setObject("lpn_type", lpnType);
		insertBsLpnStock.setObject("qlty_stat", qltyStat);
		insertBsLpnStock.setObject("store_code", params.getObject("store_code"));
		insertBsLpnStock.setObject("cust_code", params.getObject("cust_code"));
		insertBsLpnStock.setObject("lpn_lock_type", 0);
		insertBsLpnStock.setObject("loc_stat", 1);
		insertBsLpnStock.setObject("mtrl_code", afRow.getObject("mtrl_code"));
		insertBsLpnStock.setObject("lotno", afRow.getObject("lotno"));
		insertBsLpnStock.setObject("sku_code", afRow.getObject("sku_code"));
		setMfDateAndExpDate(changeType, lpnInfo, insertBsLpnStock, params, afRow);
		insertBsLpnStock.setObject("is_scrap", "n");
		insertBsLpnStock.setObject("is_return", "n");
		insertBsLpnStock.setObject("is_useup", "n");
		insertBsLpnStock.setObject("msd_stat", 0);
		insertBsLpnStock.setObject("sp_stat", 0);
		insertBsLpnStock.setObject("is_rc", "n");
		// 交易单号
		DataRow codeParams = DataRowImpl.create();
		codeParams.setString("org_code", params.getString("org_code"));
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		String trxCode = bsService.createCode(codeParams);
		// All LPNs from one call share one transaction code, numbered 1, 2, 3 and so on by
		// trx_seq.
		long trxSeq = 0;
		for(int i = 0;i<total;i++) {
			// The caller has already required mg_type 1, so every LPN here gets a generated label.
			String lpnCode = createLabelCode(afRow);
			insertBsLpnStock.setObject("lpn", lpnCode);
			insertBsLpnStock.setObject("lpn_id", uuidHelper.next());
			insertBsLpnStock.setObject("lpn_qty", packQty);
			insertBsLpnStock.setObject("init_lqty", packQty);
			masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);
			
			//Step 7.3.6 BS_LOG
			insertBsLog(insertBsLpnStock, insertBsLpnStock, params);

			//Step 7.3 bs_lpn_stock_mas  批号属性
			insertBsLpnStockMas(insertBsLpnStock,afRow);

			//Step 7.4 wms_mtrl_change_lpn
			afRow.setObject("mtrl_change_type", 2); //2:转换后原物料
			insertMasMtrlChangeLpn(afRow, insertBsLpnStock, 1);
			//queue表插入
			DataRow p = DataRowImpl.create();
			trxSeq += 1;
			p.setObject("trx_code", trxCode);
			p.setObject("trx_seq", trxSeq);
			// insertBsQueue fills p with the LPN, material, store and quantity, so it must run
			// before insertBsMtrlTranAf, which copies those values from p.
			insertBsQueue(params, insertBsLpnStock, p);
			//bs_mtrl_tran
			insertBsMtrlTranAf(p);
		}
		//剩余数量
		if(NumberUtils.greater(lastQty, BigDecimal.ZERO)){
			// The remainder LPN is created only when the remainder is above zero after rounding,
			// and it continues the same trx_seq.
			String lpnCode = createLabelCode(afRow);
			insertBsLpnStock.setObject("lpn_id", uuidHelper.next());
			insertBsLpnStock.setObject("lpn", lpnCode);
			insertBsLpnStock.setObject("lpn_qty",lastQty);
			insertBsLpnStock.setObject("init_lqty", lastQty);
			masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);

			insertBsLog(insertBsLpnStock, insertBsLpnStock, params);

			//Step 7.3 bs_lpn_stock_mas 批号属性
			insertBsLpnStockMas(insertBsLpnStock,afRow);

			//Step 7.4 wms_mtrl_change_lpn
			afRow.setObject("mtrl_change_type", 2); //2:转换后原物料
			insertMasMtrlChangeLpn(afRow, insertBsLpnStock, 1);
			//queue表插入
			DataRow p = DataRowImpl.create();
			trxSeq += 1;
			p.setObject("trx_code", trxCode);
			p.setObject("trx_seq", trxSeq);
			insertBsQueue(params, insertBsLpnStock, p);
			//bs_mtrl_tran
			insertBsMtrlTranAf(p);
		}
		
		// lpn_qty is set back to the total so that the converted line is credited with the whole
		// output quantity, not the last LPN's quantity.
		insertBsLpnStock.setObject("lpn_qty", qty);

		// Step 7.5 更新主档转换作业单-原物料
		updateMasMtrlChangeMtrlAf(changeType, afRow, insertBsLpnStock);
	}

	
	/**
	 * description:bs_mtrl_tran
	 * @param insertBsQueue
	 */
	private void insertBsMtrlTranAf(DataRow insertBsQueue) {
		// Writes an incoming (io_type 1) material transaction that copies its identity, quantity
		// and reference fields from the queue row just built.
		DataRow p = DataRowImpl.create();
		p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
		p.setObject("org_code", insertBsQueue.getObject("org_code"));
		p.setObject("trx_code", insertBsQueue.getObject("trx_code"));
		p.setObject("trx_seq", insertBsQueue.getObject("trx_seq"));
		p.setObject("trx_type", "MAS0001");
		p.setObject("trx_date", masterDaoHelper.getServerDateTime());
		p.setObject("trx_by", requestHelper.getUser().getUserCode());
		p.setObject("opt_src_type", 501);
		p.setObject("lpn_id", insertBsQueue.getObject("lpn_id"));
		p.setObject("lpn", insertBsQueue.getObject("lpn"));
		p.setObject("mtrl_code", insertBsQueue.getObject("mtrl_code"));
		p.setObject("store_code", insertBsQueue.getObject("store_code"));
		p.setObject("erp_lotno", insertBsQueue.getObject("erp_lotno"));
		p.setObject("cust_code", insertBsQueue.getObject("cust_code"));
		p.setObject("sku_code", insertBsQueue.getObject("sku_code"));
		p.setObject("ref_trx_code", insertBsQueue.getObject("ref_trx_code"));
		p.setObject("ref_trx_seq", insertBsQueue.getObject("ref_trx_seq"));
		p.setObject("trx_qty", insertBsQueue.getObject("quantity"));
		p.setObject("io_type", 1);
		p.setObject("is_vmtran", "n");
		masterDaoHelper.insertTable("bs_mtrl_tran",p);
	}

	/**
	 * 主档转化后外材产生lpn
	 * @param changeType:1:库存转换 2:流转转换
	 * @param params
	 * @param afRow 转换后外材row
	 * @param lpnInfo
	 * @param dsMtrlChangeMtrlBe 转换前row
	 */
	private void insertBsLpnStockByOne(int changeType, DataRow params, DataRow afRow, DataRow lpnInfo,
			DataRow dsMtrlChangeMtrlBe) {
		// Creates one LPN for the whole output. When mg_type is not 1, createLabelCode returns
		// null and lpn_type is 0.
		DataRow insertBsLpnStock = DataRowImpl.create();
		
		//Step 7.3 bs_lpn_stock
		String lpnCode = createLabelCode(afRow);
		insertBsLpnStock.setObject("lpn", lpnCode);
		insertBsLpnStock.setObject("org_code", params.getObject("org_code"));
		insertBsLpnStock.setObject("lpn_id", uuidHelper.next());
		int lpnType = 1==afRow.getInt("mg_type")?1:0;
		insertBsLpnStock.setObject("lpn_type", lpnType);
		insertBsLpnStock.setObject("store_code", params.getObject("store_code"));
		insertBsLpnStock.setObject("cust_code", params.getObject("cust_code"));
		insertBsLpnStock.setObject("lpn_lock_type", 0);
		BigDecimal qty;
		int qltyStat;
		//1:库存转换 2:流转转换
		if(1 == changeType) {
			// Unlike the pack split path, no setScale is applied here, so the scale is whatever
			// NumberUtils.divide returns.
			qty = NumberUtils.divide(lpnInfo.getNumeric("lpn_qty"), dsMtrlChangeMtrlBe.getNumeric("dosage"));
			qltyStat = lpnInfo.getInt("qlty_stat");
		}else {
			qty = afRow.getNumeric("change_qty");
			qltyStat = 2;
		}
		insertBsLpnStock.setObject("qlty_stat", qltyStat);
		insertBsLpnStock.setObject("lpn_qty", qty);
		insertBsLpnStock.setObject("init_lqty", qty);
		insertBsLpnStock.setObject("loc_stat", 1);
		insertBsLpnStock.setObject("mtrl_code", afRow.getObject("mtrl_code"));
		insertBsLpnStock.setObject("lotno", afRow.getObject("lotno"));
		insertBsLpnStock.setObject("sku_code", afRow.getObject("sku_code"));
		setMfDateAndExpDate(changeType, lpnInfo, insertBsLpnStock, params, afRow);
		insertBsLpnStock.setObject("is_scrap", "n");
		insertBsLpnStock.setObject("is_return", "n");
		insertBsLpnStock.setObject("is_useup", "n");
		insertBsLpnStock.setObject("msd_stat", 0);
		insertBsLpnStock.setObject("sp_stat", 0);
		insertBsLpnStock.setObject("is_rc", "n");
		masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);
		
		//Step 7.3.6 BS_LOG
		insertBsLog(insertBsLpnStock, insertBsLpnStock, params);

		//Step 7.3 bs_lpn_stock_mas
		insertBsLpnStockMas(insertBsLpnStock,afRow);

		//Step 7.4 wms_mtrl_change_lpn
		afRow.setObject("mtrl_change_type", 2); //2:转换后原物料
		// Here the converted line is updated before the queue and transaction rows are written.
		// The pack split path does it after.
		insertMasMtrlChangeLpn(afRow, insertBsLpnStock, 1);
		
		//Step 7.5 更新主档转换作业单-原物料
		updateMasMtrlChangeMtrlAf(changeType, afRow, insertBsLpnStock);
		
		//主档转化后lpn 1. insertBsQueue 2. insertBsMtrlTranAf
		DataRow p = DataRowImpl.create();
		//生成作业单号
		DataRow codeParams = DataRowImpl.create();
		codeParams.setString("org_code", params.getString("org_code"));
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		p.setObject("trx_code", bsService.createCode(codeParams));
		//第一个序号从1开始
		p.setObject("trx_seq", 1);
		insertBsQueue(params, insertBsLpnStock, p);
		insertBsMtrlTranAf(p);
	}
	
	/**
	 * @description: 设置生产日期及有效期
	 * @param changeType 1:库存转换 2:流转转换
	 * @param lpnInfo
	 * @param insertBsLpnStock
	 * @param params
	 * @param afRow
	 */
	private void setMfDateAndExpDate(int changeType, DataRow lpnInfo, DataRow insertBsLpnStock, DataRow params, DataRow afRow) {
		//库存转换取母体生产日期，无则取系统当前日期；流转转换取本组LPN最大生产日期
		if(1 == changeType) {
			// Stock conversion takes the source LPN's mf_date, or server time if it has none. Flow
			// conversion takes the latest mf_date over all change-lpn rows of the group. The
			// aggregate always returns one row, and a null result falls back to server time.
			insertBsLpnStock.setObject("mf_date",lpnInfo.existsAndNotEmpty("mf_date")?lpnInfo.getObject("mf_date"):masterDaoHelper.getServerDateTime());
		}else {
			String sql = "select max(b.mf_date) mf_date from wms_mtrl_change_lpn a\n"
					+ "left join bs_lpn_stock b on a.lpn_id = b.lpn_id\n"
					+ "where a.org_code =:org_code and a.mtrl_change_code =:mtrl_change_code and a.group_no =:group_no";
			DataRow dataRow = masterDaoHelper.selectOne(sql, params);
			insertBsLpnStock.setObject("mf_date",dataRow.existsAndNotEmpty("mf_date")?dataRow.getObject("mf_date"):masterDaoHelper.getServerDateTime());
		}
		//fifo_date与生产日期相同
		insertBsLpnStock.setObject("fifo_date", insertBsLpnStock.getObject("mf_date"));
		//计算有效期
		String sql = "select max(b.shelf_life) shelf_life from bs_mtrl a\n"
				+ "inner join bs_sl b on a.org_code = b.org_code and a.sl_code = b.sl_code\n"
				+ "where a.org_code =:org_code and a.mtrl_code =:mtrl_code";
		// Binds org_code and mtrl_code from the converted row, so the shelf life is that of the
		// output material. A missing shelf-life row or a value of zero or less leaves exp_date
		// unset. A shelf life of 180 puts exp_date 180 days after fifo_date.
		DataRow dataRow = masterDaoHelper.selectOne(sql, afRow);
		if(dataRow.existsAndNotEmpty("shelf_life")) {
			int shelfLife = dataRow.getInt("shelf_life");
			if(shelfLife>0) {
				Date expDate=DateTimeUtils.addDays(insertBsLpnStock.getDate("fifo_date"), shelfLife);
				insertBsLpnStock.setObject("exp_date", expDate);
			}
		}
	}

	/**
	 * description:bs_mtrl_tran
	 * @param dataRow
	 */
	private void insertBsMtrlTranBe(DataRow dataRow,DataRow params) {
		//生成作业单号
		DataRow codeParams = DataRowImpl.create();
		// Writes one outgoing (io_type 2) material transaction per consumed LPN, each with its own
		// transaction code and sequence 1. The quantity is the LPN quantity read before it was
		// emptied, and erp_lotno comes from lotno.
		codeParams.setString("org_code", dataRow.getString("org_code"));
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		String trxCode = bsService.createCode(codeParams);
		
		DataRow p = DataRowImpl.create();
		p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
		p.setObject("org_code", dataRow.getObject("org_code"));
		p.setObject("trx_code",trxCode);
		p.setObject("trx_seq", 1);
		p.setObject("trx_type", "MAS0001");
		p.setObject("trx_date", masterDaoHelper.getServerDateTime());
		p.setObject("trx_by", requestHelper.getUser().getUserCode());
		p.setObject("opt_src_type", 501);
		p.setObject("lpn_id", dataRow.getObject("lpn_id"));
		p.setObject("lpn", dataRow.getObject("lpn"));
		p.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
		p.setObject("store_code", dataRow.getObject("store_code"));
		p.setObject("erp_lotno", dataRow.getObject("lotno"));
		p.setObject("sku_code", dataRow.getObject("sku_code"));
		p.setObject("cust_code", dataRow.getObject("cust_code"));
		p.setObject("ref_trx_code", params.getObject("mtrl_change_code"));
		p.setObject("trx_qty", dataRow.getObject("lpn_qty"));
		p.setObject("io_type", 2);
		p.setObject("ref_trx_seq",  params.getObject("group_no"));
		p.setObject("is_vmtran", "n");
		masterDaoHelper.insertTable("bs_mtrl_tran", p);
	}

	/**
	 * description:insert bs_lpn_stock_mas
	 * @param insertBsLpnStock
	 * @param afRow
	 */
	private void insertBsLpnStockMas(DataRow insertBsLpnStock,DataRow afRow) {
		// Runs only when grantHelper.enableMas() is true. The output LPN takes heat, cast and frgd
		// batch attributes from the converted row.
		if(grantHelper.enableMas()) {
			//启用主档时保存LPN批号属性
			DataRow insertLpnStockMas = DataRowImpl.create();
			insertLpnStockMas.setObject("org_code", insertBsLpnStock.getObject("org_code"));
			insertLpnStockMas.setObject("lpn_id", insertBsLpnStock.getObject("lpn_id"));
			insertLpnStockMas.setObject("heat_code", afRow.getObject("heat_code"));
			insertLpnStockMas.setObject("cast_no", afRow.getObject("cast_no"));
			insertLpnStockMas.setObject("frgd_lotno", afRow.getObject("frgd_lotno"));
			masterDaoHelper.insertTable("bs_lpn_stock_mas", insertLpnStockMas);
		}
	}

	/**
	 * description:bs_queue
	 * @param params
	 * @param insertBsLpnStock
	 */
	private void insertBsQueue(DataRow params, DataRow insertBsLpnStock, DataRow p) {
		// Fills the caller's row in place. The queue quantity is the new LPN's quantity, the store
		// and customer come from params, and merge and post counts start at zero.
		p.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
		p.setObject("org_code", params.getObject("org_code"));
		p.setObject("trx_date", masterDaoHelper.getServerDateTime());
		p.setObject("trx_by", requestHelper.getUser().getUserCode());
		p.setObject("trx_type", "MAS0001");
		p.setObject("lpn_id", insertBsLpnStock.getObject("lpn_id"));
		p.setObject("lpn", insertBsLpnStock.getObject("lpn"));
		p.setObject("mtrl_code", insertBsLpnStock.getObject("mtrl_code"));
		p.setObject("store_code", params.getObject("store_code"));
		p.setObject("quantity", insertBsLpnStock.getObject("lpn_qty"));
		p.setObject("erp_lotno", insertBsLpnStock.getObject("lotno"));
		p.setObject("sku_code", insertBsLpnStock.getObject("sku_code"));
		p.setObject("cust_code", params.getObject("cust_code"));
		p.setObject("ref_trx_code", params.getObject("mtrl_change_code"));
		p.setObject("ref_trx_seq", params.getObject("group_no"));
		p.setObject("opt_src_type", 501);
		//收料
		p.setObject("o_inf_type", 1);
		p.setObject("merge_qty", BigDecimal.ZERO);
		p.setObject("trx_post", "n");
		p.setObject("post_num", BigDecimal.ZERO);
		p.setObject("is_del", "n");
		masterDaoHelper.insertTable("bs_queue", p);
	}

	/**
	 * description:更新wms_mtrl_change
	 * @param dsMtrlChange
	 */
	private void updateMasMtrlChange(DataRow dsMtrlChange) {
		//Step 10 主档转换单状态更新
		String sql = "select a.org_code ,a.mtrl_change_code ,a.mtrl_change_stat from wms_mtrl_change a\n"
				+ "where exists(select 1 from wms_mtrl_change_mtrl_be where org_code =a.org_code and mtrl_change_code = a.mtrl_change_code and uncmp_qty >0)\n"
				+ "and a.org_code =:org_code and a.mtrl_change_code = :mtrl_change_code";
		// Runs after every quantity update in the transaction. If no source line of the order has
		// uncmp_qty > 0, the order closes with status 3, audit status 3, closer and close time;
		// otherwise it moves to status 2. For example, an order at 2 whose last open line reaches
		// 0 becomes 3.
		DataRow mtrlBeRow = masterDaoHelper.selectOne(sql, dsMtrlChange);
		DataRow updateMasMtrlChange = DataRowImpl.create();
		
		if(mtrlBeRow == null) {
			updateMasMtrlChange.setObject("wms_audit_stat", 3);
			updateMasMtrlChange.setObject("close_by", requestHelper.getUser().getUserCode());
			updateMasMtrlChange.setObject("close_date", masterDaoHelper.getServerDateTime());
			updateMasMtrlChange.setObject("mtrl_change_stat", 3);
		}else {
			updateMasMtrlChange.setObject("mtrl_change_stat", 2);
		}
		// The old_* values come from the order row read in checkLpn and identify the row for the
		// update.
		updateMasMtrlChange.setObject("old_mtrl_change_stat", dsMtrlChange.getObject("mtrl_change_stat"));
		updateMasMtrlChange.setObject("old_org_code", dsMtrlChange.getObject("org_code"));
		updateMasMtrlChange.setObject("old_mtrl_change_code", dsMtrlChange.getObject("mtrl_change_code"));
		updateMasMtrlChange.setObject("old_wms_audit_stat", dsMtrlChange.getObject("wms_audit_stat"));
		updateMasMtrlChange.setObject("old_close_by", dsMtrlChange.getObject("close_by"));
		updateMasMtrlChange.setObject("old_close_date", dsMtrlChange.getObject("close_date"));
		masterDaoHelper.updateTable("wms_mtrl_change", updateMasMtrlChange);
		
		//写IMS日志
		if(updateMasMtrlChange.getInt("mtrl_change_stat") != dsMtrlChange.getInt("mtrl_change_stat")) {
			DataRow logParams = new DataRowImpl();
			logParams.setString("log_type", "m");
			logParams.setObject("log_data", updateMasMtrlChange);
			logParams.setString("doc_code", CoreUtils.getColumnValue(dsMtrlChange, new String[] {"mtrl_change_code"}));
			masterDaoHelper.insertImsLog(logParams);
		}
		// A document log entry EVT_BS00030 is written only when the order is closed.
		if(updateMasMtrlChange.existsAndNotEmpty("wms_audit_stat") && 3 == updateMasMtrlChange.getInt("wms_audit_stat")) {
	         //写单据执行记录
	         BsLogDto bsLogDto = new BsLogDto();
	         bsLogDto.getBody().setString("org_code", dsMtrlChange.getString("org_code"));
	         bsLogDto.getBody().setString("evt_code", "EVT_BS00030");
	         bsLogDto.getBody().setString("doc_code", dsMtrlChange.getString("mtrl_change_code"));
	         bsLogDto.getBody().setInt("doc_src_type", 2);
	         bsLogDto.add("wms_mtrl_change").addAll(updateMasMtrlChange);
	         bsService.insertBsDocLog(bsLogDto);
		}
	}

	/**
	 * description:新增wms_mtrl_change_lpn
	 * mtrl_change_type : 1:转换原物料  2:转换后原物料
	 */
	private void insertMasMtrlChangeLpn(DataRow changeMtrlRow, DataRow bsLpnStock, int changeStat) {
		// qty is the stock row's lpn_qty at the time of the call. Print fields are set only when
		// the source row carries is_print "y", and the converted row never receives is_print, so
		// output records are not marked printed. Every insert writes an "a" IMS log keyed by LPN.
		DataRow insertChangeLpn = DataRowImpl.create();
		insertChangeLpn.setObject("org_code", changeMtrlRow.getObject("org_code"));
		insertChangeLpn.setObject("mtrl_change_code", changeMtrlRow.getObject("mtrl_change_code"));
		insertChangeLpn.setObject("group_no", changeMtrlRow.getObject("group_no"));
		//1:转换原物料  2:转换后原物料
		insertChangeLpn.setObject("mtrl_change_type", changeMtrlRow.getObject("mtrl_change_type"));
		insertChangeLpn.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		insertChangeLpn.setObject("lpn", bsLpnStock.getObject("lpn"));
		insertChangeLpn.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		insertChangeLpn.setObject("qty", bsLpnStock.getObject("lpn_qty"));
		insertChangeLpn.setObject("lpn_change_stat", changeStat);
		if(changeMtrlRow.existsAndNotEmpty("is_print") && "y".equals(changeMtrlRow.getString("is_print"))) {
			insertChangeLpn.setObject("is_print", "y");
			insertChangeLpn.setObject("print_cn", 1);
			insertChangeLpn.setObject("print_by", requestHelper.getUser().getUserCode());
			insertChangeLpn.setObject("print_date", masterDaoHelper.getServerDateTime());
		}
		
		masterDaoHelper.insertTable("wms_mtrl_change_lpn", insertChangeLpn);
		insertImsLog(insertChangeLpn, insertChangeLpn, "a", new String[] {"lpn"});
	}
	
	/**
	 * description:写IMS日志
	 * @param updateDow
	 * @param dsRow
	 * @param logType
	 * @param code
	 */
	private void insertImsLog(DataRow updateDow, DataRow dsRow, String logType, String[] code) {
		// Writes one IMS log row with the given type and data, using the given columns of dsRow as
		// the document code.
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", logType);
		logParams.setObject("log_data", updateDow);
		logParams.setString("doc_code", CoreUtils.getColumnValue(dsRow, code));
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * Description: 更新主档转换作业单-原物料
	 * Param: 1:库存转换 2:流转转换
	 * Return: 
	 */
	private void updateMasMtrlChangeMtrlAf(int changeType, DataRow changeMtrlRowAf, DataRow insertBsLpnStock) {
		// Flow conversion completes the converted line in one step: cmp_qty becomes change_qty and
		// uncmp_qty becomes 0. Stock conversion adds the output quantity and subtracts it from
		// uncmp_qty, with a floor of zero: uncmp 20 with output 30 gives cmp + 30 and uncmp 0.
		DataRow updateAf = DataRowImpl.create();
		if(2 == changeType) { //流转转换
			updateAf.setObject("cmp_qty", changeMtrlRowAf.getObject("change_qty"));
			updateAf.setObject("uncmp_qty", BigDecimal.ZERO);
		}else {
			//cmp_qty=cmp_qty+lpn_qty
			updateAf.setObject("cmp_qty",NumberUtils.add(changeMtrlRowAf.getNumeric("cmp_qty"), insertBsLpnStock.getNumeric("lpn_qty")));
			BigDecimal uncmpQty = NumberUtils.subtract(changeMtrlRowAf.getNumeric("uncmp_qty"),insertBsLpnStock.getNumeric("lpn_qty"));
			//uncmp_qty=uncmp_qty-lpn_qty  如果小于0,就设置为0
			updateAf.setObject("uncmp_qty", NumberUtils.less(uncmpQty, BigDecimal.ZERO)?BigDecimal.ZERO:uncmpQty);
		}
		updateAf.setObject("old_cmp_qty", changeMtrlRowAf.getObject("cmp_qty"));
		updateAf.setObject("old_uncmp_qty", changeMtrlRowAf.getObject("uncmp_qty"));
		updateAf.setObject("old_org_code", changeMtrlRowAf.getObject("org_code"));
		updateAf.setObject("old_mtrl_change_code", changeMtrlRowAf.getObject("mtrl_change_code"));
		updateAf.setObject("old_group_no", changeMtrlRowAf.getObject("group_no"));
		masterDaoHelper.updateTable("wms_mtrl_change_mtrl_af", updateAf);
	}

	/**
	 * Description: 更新wms_mtrl_change_mtrl_be中的转换量和未转换量
	 * Param: 
	 * Return: 
	 */
	private void updateMasMtrlChangeMtrlBe(DataRow changeMtrlRowBe, DataRow bsLpnStock) {
		// Credits the consumed LPN quantity to the source line, e.g. cmp 10 and uncmp 30 with an
		// LPN of 30 become 40 and 0. The values start from the line read in checkLpn, and a
		// negative result is stored as zero.
		DataRow updateMtrlBe = DataRowImpl.create();
		//cmp_qty=cmp_qty+lpn_qty
		updateMtrlBe.setObject("cmp_qty",NumberUtils.add(changeMtrlRowBe.getNumeric("cmp_qty"), bsLpnStock.getNumeric("lpn_qty")));
		BigDecimal uncmpQty = NumberUtils.subtract(changeMtrlRowBe.getNumeric("uncmp_qty"),bsLpnStock.getNumeric("lpn_qty"));
		//uncmp_qty=uncmp_qty-lpn_qty  如果小于0,就设置为0
		updateMtrlBe.setObject("uncmp_qty", NumberUtils.less(uncmpQty, BigDecimal.ZERO)?BigDecimal.ZERO:uncmpQty);
		updateMtrlBe.setObject("old_cmp_qty", changeMtrlRowBe.getObject("cmp_qty"));
		updateMtrlBe.setObject("old_uncmp_qty", changeMtrlRowBe.getObject("uncmp_qty"));
		updateMtrlBe.setObject("old_org_code", changeMtrlRowBe.getObject("org_code"));
		updateMtrlBe.setObject("old_mtrl_change_code", changeMtrlRowBe.getObject("mtrl_change_code"));
		updateMtrlBe.setObject("old_group_no", changeMtrlRowBe.getObject("group_no"));
		updateMtrlBe.setObject("old_mtrl_code", changeMtrlRowBe.getObject("mtrl_code"));
		masterDaoHelper.updateTable("wms_mtrl_change_mtrl_be", updateMtrlBe);
	}
	
	/**
	 * Generates one label code from the bsp181 rule when mtrl_ptype is 2 or 3, otherwise from the
	 * bsp182 rule, and checks it before returning. Returns null for any mg_type other than 1.
	 */
	private String createLabelCode(DataRow afRow) {
		//仅mg_type为1时自动产生LPN，否则为空
		if(1==afRow.getInt("mg_type")) {
			//mtrl_ptype为2或3时取bsp181的标签规则，否则取bsp182
			String prmValue = null;
			if(2==afRow.getInt("mtrl_ptype") || 3 ==afRow.getInt("mtrl_ptype")) {
				prmValue=bsOrgPrmService.getString(afRow.getString("org_code"), "bsp181", true);
			}else {
				prmValue=bsOrgPrmService.getString(afRow.getString("org_code"), "bsp182", true);
			}
			DataRow p = DataRowImpl.create();
			p.setString("label_rule_code", prmValue);
			p.setInt("count", 1);
			p.setString("mtrl_code", afRow.getString("mtrl_code"));
			p.setString("org_code", afRow.getString("org_code"));
			p.setString("sup_code", "");
			String newLpn=bsService.createLabelCode(p).get(0);
			//检查自动产生的LPN
			bsLpnCommonService.checkAutoCreateLpn(afRow, newLpn);
			return newLpn;
		}
		return null;
	}

	/**
	 * Description: 更新母体LPN的BS_LPN_STOCK
	 * Param: 
	 * Return: 
	 */
	private void updateBsLpnStock(DataRow lpnInfo, DataRow params) {
		// Empties the consumed LPN: quantity 0, loc_stat 2, lock type 0, and ref_lock_code,
		// location and ext_lpn cleared, which also releases a flow conversion reserve. The old_*
		// keys carry the key and previous values, and the log records the drop from the previous
		// quantity to 0.
		DataRow updateLpnStock = DataRowImpl.create();
		updateLpnStock.setObject( "lpn_lock_type", 0);
		updateLpnStock.setNull("ref_lock_code");
		updateLpnStock.setObject("lpn_qty", BigDecimal.ZERO);
		updateLpnStock.setObject("loc_stat", 2);
		updateLpnStock.setNull("storeloc_code");
		updateLpnStock.setNull("ext_lpn");
		//旧字段信息
		updateLpnStock.setObject("old_lpn_lock_type", lpnInfo.getObject("lpn_lock_type"));
		updateLpnStock.setObject("old_ref_lock_code", lpnInfo.getObject("ref_lock_code"));
		updateLpnStock.setObject("old_lpn_qty", lpnInfo.getObject("lpn_qty"));
		updateLpnStock.setObject("old_loc_stat", lpnInfo.getObject("loc_stat"));
		updateLpnStock.setObject("old_storeloc_code", lpnInfo.getObject("storeloc_code"));
		updateLpnStock.setObject("old_ext_lpn", lpnInfo.getObject("ext_lpn"));
		//key
		updateLpnStock.setObject("old_lpn_id", lpnInfo.getObject("lpn_id"));
		masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

		insertBsLog(updateLpnStock, lpnInfo, params);}
}
