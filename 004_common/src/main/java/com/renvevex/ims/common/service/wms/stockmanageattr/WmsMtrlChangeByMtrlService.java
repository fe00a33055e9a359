/*
 * Runs a material substitution order one group at a time: open rows of the materials to be
 * consumed (wms_mtrl_change_mtrl_be) are exchanged for new stock of the group's replacement
 * material (wms_mtrl_change_mtrl_af). The check methods validate scanned input one step at a time
 * and store the next step in is_step (scan_mtrl, scan_lotno or input_qty); checkQty then spreads
 * the entered quantity over stock LPNs and stores the result in ds_lpn_stock_table. Every call
 * shares one params row. That row carries the be table under CHANGE_MTRL_BE_TABLE, whose row 0
 * fixes the current group and material, along with group_no, mtrl_code and the allocation. save
 * must therefore follow checkQty on the same params: it writes off or locks the allocated LPNs,
 * creates the replacement LPNs, and updates quantities, transactions, logs and the order status.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/*** 
 * @description 替代物料 
 */
public class WmsMtrlChangeByMtrlService extends BaseService {

    
    /**
     * Key for the be-row table, used both in the result of getPdaMtrlBeByMtrlList and in the
     * shared params; checkStoreloc, checkMtrl, getShowInfo and save all treat its row 0 as the row
     * being worked on.
     */
    public static final String CHANGE_MTRL_BE_TABLE="change_mtrl_be_table";
    
    /**
     * Key under which getMasChangeBeMtrlList returns the group's single af row; save reads the row
     * back from it.
     */
    public static final String CHANGE_MTRL_AF_ROW="change_mtrl_af_row";
    
    @Autowired
    private BsService bsService;
    
    /**
     * Source of the org parameters bsp132 and bsp035, which switch the bonded checks on, and of
     * the label rule codes bsp181 and bsp182.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    
    /**
     * Asked in checkQty, one LPN at a time, whether a stock-take lock holds that LPN.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;
    
    /**
     * Used only by save, to split off the part of an LPN in which the allocation ends.
     */
    @Autowired
    private WmsInStorePartByLpnService wmsInStorePartByLpnService;
    
    /*** 
     * @description 获取替代物料需求物料
     * <br> @param params 关联字段
     * <br> @return 
     */
    public DataRow getPdaMtrlBeByMtrlList(DataRow params) {
    	// The returned row carries only the be table, so callers read it back through
    	// CHANGE_MTRL_BE_TABLE.
    	DataRow result=DataRowImpl.create();
    	checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
    	checkHelper.checkParamsAndGetValue(params, "mtrl_change_code", 3L, String.class);
    	
    	// A separate row feeds the permission probe, so its a-prefixed keys never reach params,
    	// which is the bind row of the SQL.
    	DataRow p= DataRowImpl.create();
    	p.setObject("aorg_code", params.getObject("org_code"));
    	p.setObject("auser_code", requestHelper.getUser().getUserCode());
    	//查询替代物料明细数据是否控制物料权限
    	p.setObject("auser_ctl_item", 2);
    	String sqlPower="";
    	//控制了至少一种权限而且没有当前操作员权限 执行查询时 则不显示
    	String andSql = "";
    	// When material permissions apply, only materials with a bs_mtrl_user row for this user
    	// whose comma list user_ctl_range holds item 2 are kept. Padding the list with commas
    	// makes the match exact: "1,2" becomes ",1,2," and matches, while "12" does not.
    	if (bsService.bsIsMtrlUserPower(p)) {
    		sqlPower="and exists(select 1 from bs_mtrl_user x where b.org_code=x.org_code and b.mtrl_code=x.mtrl_code and x.user_code=:user_code and ',' || x.user_ctl_range || ',' like '%,2,%')\n";
    		// params is the bind source of the main query, so user_code is put there; it also
    		// stays in the caller's row afterwards.
    		params.setString("user_code", requestHelper.getUser().getUserCode());
    	}
    	// The list narrows to one group and material only when both codes are given and is_all is
    	// absent; getShowInfo reaches this point with both codes already set by checkMtrl.
    	if(params.existsAndNotEmpty("mtrl_code") && params.existsAndNotEmpty("group_no") && params.notExists("is_all")) {
    		andSql = "and m.group_no =:group_no and m.mtrl_code =:mtrl_code\n";
    	}

    	// Lists open rows only: uncmp_qty above zero, material not of mg_type 1, and a bs_mtrl row
    	// present for the inner join. The outer filter on rw keeps at most 50 rows.
    	String sql="select * from (\n"
    			+ "  select m.global_id,m.org_code,m.mtrl_change_code,m.group_no,m.mtrl_code,m.change_qty,m.dosage,m.lotno,m.sku_code,\n"
    			+ "bemas.heat_code,bemas.cast_no,bemas.frgd_lotno,m.uncmp_qty,m.cmp_qty,m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date,\n"
    			+ "b.mtrl_name,b.mtrl_desc,h.sku_name,row_number() over(order by 1) rw\n"    			
    			+ "  from wms_mtrl_change_mtrl_be m\n"
    			+ "  left join wms_mtrl_change_be_mas bemas on m.org_code = bemas.org_code and m.mtrl_change_code = bemas.mtrl_change_code and m.group_no = bemas.group_no and m.mtrl_code = bemas.mtrl_code\n"
    			+ "  inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code\n"
    			+ "  left join bs_mtrl_sku_hd h on m.org_code=h.org_code and m.mtrl_code=h.mtrl_code and m.sku_code=h.sku_code \n"
    			+ "  where m.org_code=:org_code \n"    			
    			+ "  and m.mtrl_change_code=:mtrl_change_code \n"    			
    			+ "  and b.mg_type<>1 \n"
    			+ "  and m.uncmp_qty>0  \n"

    			+ sqlPower
    			+""+andSql
    			+"  order by m.group_no,m.mtrl_code\n"
    			+")x\n"
    			+"where x.rw <=50";
    	// Binds org_code and mtrl_change_code from params, plus user_code, group_no and mtrl_code
    	// when the branches above have added them to the SQL.
    	DataTable dataTable=masterDaoHelper.select(sql, params);
    	// For each listed row, a second query joins the codes of every open material in the same
    	// group into mtrl_code_list, separated by '、'. A group holding open rows for A and B gives
    	// "A、B" on both rows.
    	for(DataRow dataRow : dataTable.getRows()) {
    		StringBuilder stringBuilder=new StringBuilder("select \n");
    		// The aggregate function differs by database: listagg on DM and Oracle, string_agg on
    		// PostgreSQL.
    		if(configHelper.getDatabaseType() == DatabaseType.DM || configHelper.getDatabaseType() == DatabaseType.ORACLE) {
    			stringBuilder.append("listagg(m.mtrl_code,'、') mtrl_code_list \n");
    		}else if(configHelper.getDatabaseType() == DatabaseType.POSTGRESQL) {
    			stringBuilder.append("string_agg(m.mtrl_code,'、') mtrl_code_list \n");
    		}
    		stringBuilder.append("from wms_mtrl_change_mtrl_be m \n")
    		.append("inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code \n")
    		.append("where m.org_code=:org_code and m.mtrl_change_code=:mtrl_change_code and m.group_no=:group_no\n")
    		.append("and m.uncmp_qty > 0 and b.mg_type <> 1\n");
    		// The listed row itself supplies org_code, mtrl_change_code and group_no as binds, so
    		// each group is aggregated from its own values.
    		DataRow listRow=masterDaoHelper.selectOne(stringBuilder.toString(), dataRow);
    		dataRow.setString("mtrl_code_list", listRow.getString("mtrl_code_list"));
    	}
    	result.setObject(CHANGE_MTRL_BE_TABLE, dataTable);
    	return result;
    }
    
    /*** 
     * @description 获取替代物料欲替代物料 和实际替代物料
     * <br> @param changeMtrlRow 替代物料单主键
     * <br> @return
     */    
    public DataRow getMasChangeBeMtrlList(DataRow changeMtrlRow) {
    	DataRow result=DataRowImpl.create();
    	checkHelper.checkParamsAndGetValue(changeMtrlRow, "org_code", 3L, String.class);
    	checkHelper.checkParamsAndGetValue(changeMtrlRow, "mtrl_change_code", 3L, String.class);
    	// group_no is required because the af row is chosen per group.
    	checkHelper.checkParamsAndGetValue(changeMtrlRow, "group_no", 3L, String.class);
    	
    	// Fetches the group's af row with its mas attributes, plus the material fields mg_type,
    	// pack_qty and mtrl_ptype that save, createLabelCode and the LPN builders read later.
    	String sql="select a.org_code,a.mtrl_change_code,a.change_qty,a.group_no,a.cmp_qty,a.uncmp_qty,a.lotno,"
    			+ "a.sku_code,a.mtrl_code,afmas.heat_code,afmas.cast_no,afmas.frgd_lotno,b.mtrl_name,b.mtrl_desc,b.mg_type,b.pack_qty,b.mtrl_ptype \n"
    			+ "from wms_mtrl_change_mtrl_af a\n"
    			+ "left join wms_mtrl_change_af_mas afmas on a.org_code = afmas.org_code and a.mtrl_change_code = afmas.mtrl_change_code and a.group_no = afmas.group_no\n"	
    			+ "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"
    			+ "where a.org_code=:org_code \n"
    			+ "and a.mtrl_change_code=:mtrl_change_code \n"
    			+ "and a.group_no = :group_no";
    	DataRow afMtrlRow=masterDaoHelper.selectOne(sql, changeMtrlRow);
    	//替代物料 实际替代物料必须存在 否则报错：
    	if(afMtrlRow==null) {
    		throw new BusinessException(messageHelper.getAsFormat("smt.msg.1307"));
    	}
    	result.setObject(CHANGE_MTRL_AF_ROW, afMtrlRow);
    	return result;
    }
    
    /**
     * Handles a scanned location. It validates the location, requires it to belong to the order's
     * store and to hold usable stock of the current group, then sets is_step. Several candidate
     * materials lead to scan_mtrl. A single candidate is checked for bonding and permission and
     * written to params as mtrl_code; it then leads to scan_lotno for mg_type 3, or input_qty
     * otherwise.
     */
    public void checkStoreloc(DataRow params) {
    	String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3L,String.class);    	
    	String mtrlChangeCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code", 3L,String.class);
    	    	
    	//库位代码
    	String storelocCode = checkHelper.checkDataRowAndGetValue(params, "storeloc_code", 3L,String.class);
    	    	
    	//库房代码
    	String storeCode = checkHelper.checkDataRowAndGetValue(params, "store_code", 3L,String.class);
    	
    	//获取库位信息
    	DataRow dsStoreloc=checkHelper.checkData("bs_storeloc", params,0L);    	 
    	// The location must exist and its is_valid must not be "n"; both messages name org_code,
    	// store_code and storeloc_code.
    	BusinessAssertion.isFalse(dsStoreloc==null, checkHelper.getColumnUndefinedMsg(params, "org_code", "store_code", "storeloc_code"));
    	BusinessAssertion.isFalse("n".equals(dsStoreloc.getString("is_valid")),checkHelper.getColumnNotEnableMsg(params, "org_code", "store_code", "storeloc_code"));
    
    	//从mas表获取替代物料单信息
    	long checkType=3585L;
    	if(params.existsAndNotEmpty("cust_code")) {
    		checkType|=0x2000L;
    	}
    	DataRow dsMasMtrlChange =checkHelper.checkData("wms_mtrl_change", params,checkType);
    	
    	//替代单的库位必须属于该单据上的库房
    	boolean storelocBool=StringUtils.equals(dsStoreloc.getString("store_code"), dsMasMtrlChange.getString("store_code"));
    	BusinessAssertion.isTrue(storelocBool, messageHelper.getAsFormat("wms.msg.2270",storelocCode,dsStoreloc.getString("store_code"),mtrlChangeCode,dsMasMtrlChange.getString("store_code")));
    	
    	//该库位是否空库位
    	String sql = "select s.mtrl_code \n"
    			+ "from bs_lpn_stock s\n"
    			+ "where s.storeloc_code =:storeloc_code \n"
    			+ "and s.lpn_qty >0 and s.qlty_stat <> 1 and s.is_scrap ='n'\n"
    			+ " and s.loc_stat=1 and s.lpn_lock_type=0 and s.is_rc='n'\n"
    			+ "Group by s.mtrl_code";
    	DataTable mtrlList = masterDaoHelper.select(sql, params);
    	BusinessAssertion.isTrue(mtrlList.isNotEmpty(), messageHelper.getAsFormat("wms.msg.2271",storelocCode));
    	
    	//查询库存物料在物料替代单欲替代物料表存在的物料信息
    	DataTable mtrlBeList=params.getObject(CHANGE_MTRL_BE_TABLE,DataTable.class);
    	// Row 0 of the be table fixes the group; group_no is stored in params because the next
    	// query and the later steps bind :group_no.
    	DataRow changeMtrlBeRow=mtrlBeList.get(0);
    	params.setObject("group_no", changeMtrlBeRow.getObject("group_no"));
    	
    	//根据获取当前组可用在库物料
    	sql = " select wm.uncmp_qty,m.mtrl_code,m.mg_type,sum(s.lpn_qty) lpn_qty\n"
    			+ "from wms_mtrl_change_mtrl_be wm \n"
    			+ "left join wms_mtrl_change_be_mas n on wm.org_code=n.org_code and wm.mtrl_change_code=n.mtrl_change_code and wm.group_no=n.group_no and wm.mtrl_code=n.mtrl_code\n"
    			+ "inner join bs_lpn_stock s on s.mtrl_code =wm.mtrl_code and s.org_code =wm.org_code\n"
    			+ "left join bs_lpn_stock_mas  st on st.lpn_id =s.lpn_id \n"
    			+ "join bs_mtrl m on m.mtrl_code =wm.mtrl_code and m.org_code =wm.org_code\n"
    			+ " where  wm.mtrl_change_code=:mtrl_change_code  \n"
    			+ "and wm.uncmp_qty>0 \n"
    			+ "and wm.org_code=:org_code\n"
    			+ "and wm.group_no=:group_no\n"
    			+ "and m.mg_type !=1\n"
    			+ "and s.storeloc_code =:storeloc_code  \n"
    			+ "and s.lpn_qty >0 and s.qlty_stat!=1 and s.is_scrap ='n'\n"
    			+ "and s.loc_stat=1 and s.lpn_lock_type=0 and s.is_rc='n'\n"
    			+" and (s.exp_date is null or s.exp_date >:date)\n"
				+"and coalesce (nullif(s.sku_code,n''),n'-')=coalesce (nullif(wm.sku_code ,n''),n'-')\n"
				+"and coalesce (nullif(s.lotno,n''),n'-')=coalesce (nullif(wm.lotno ,n''),n'-')\n"
				+"and coalesce (nullif(st.cast_no,n''),n'-')=coalesce (nullif(n.cast_no ,n''),n'-')\n"
				+"and coalesce (nullif(st.heat_code,n''),n'-')=coalesce (nullif(n.heat_code ,n''),n'-')\n"
				+"and coalesce (nullif(st.frgd_lotno,n''),n'-')=coalesce (nullif(n.frgd_lotno ,n''),n'-')\n"
				+"and not exists (select 1 from wms_mtrl_change_lpn x where x.org_code=s.org_code and x.lpn_id=s.lpn_id and x.mtrl_change_code=:mtrl_change_code)\n"
    			+" group by wm.uncmp_qty,m.mtrl_code,m.mg_type";
    	// Expiry is compared with the database server time, not the application clock.
    	params.setObject("date", masterDaoHelper.getServerDateTime());
    	DataTable mtrlchangeList = masterDaoHelper.select(sql, params);
    	// At least one material must qualify; the wms.msg.2272 message names the location, the
    	// order and the group.
    	BusinessAssertion.isTrue(mtrlchangeList.isNotEmpty(), messageHelper.getAsFormat("wms.msg.2272",storelocCode,mtrlChangeCode,params.getString("group_no")));
    	// More than one candidate means the user must choose the material, which checkMtrl then
    	// handles.
    	if(mtrlchangeList.size() >1) {
    		params.setObject("is_step", "scan_mtrl");
    	}else {
    		String mtrlCode=mtrlchangeList.get(0).getString("mtrl_code");
            int bsp132 = bsOrgPrmService.getInt(orgCode, "bsp132", true);
            int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);
			// The bonded check runs only when bsp132 is 1 and bsp035 is 2, the same gate checkMtrl
			// uses.
			if(1==bsp132 && 2==bsp035) {
				ckStoreBondedEqMtrlF(orgCode, mtrlCode, dsStoreloc.getString("store_code"));
			}
            //判断操作员操作此物料有无权限：
        	DataRow mtrlPower= DataRowImpl.create();
        	mtrlPower.setString("aorg_code", params.getString("org_code"));
        	mtrlPower.setString("auser_code", requestHelper.getUser().getUserCode());
        	//物料代码 必须
        	mtrlPower.setObject("amtrl_codes", Collections.singletonList(mtrlCode));
        	//物料控制权限项 必须
        	mtrlPower.setInt("auser_ctl_item", 2);
    		// Permission is checked for the single material before it becomes mtrl_code in params.
    		bsService.bsCheckMtrlUserPower(mtrlPower);
    		// Setting mtrl_code here also makes checkBeforeSave run checkMtrl in the same call.
    		params.setObject("mtrl_code", mtrlCode);
    		// mg_type 3 routes to a lot scan, where checkLotno works out the default quantity;
    		// other types go straight to quantity input.
    		if(mtrlchangeList.get(0).getInt("mg_type") == 3) {
    			params.setObject("is_step", "scan_lotno");
    		}else {
    			params.setObject("is_step", "input_qty");
    		}
    	}
    }
    
    /**
     * Rejects a material flagged is_bonded "y" in wms_bs_mtrl with wms.msg.2273; a missing row
     * counts as not bonded. Only then is the store read from bs_store, and a bonded store is
     * rejected with bs.msg.0827. The pair passes only when neither is flagged.
     */
    private void ckStoreBondedEqMtrlF(String orgCode, String mtrlCode,String storeCode) {
    	DataRow in = new DataRowImpl();
    	in.setObject("org_code", orgCode);
    	in.setObject("mtrl_code", mtrlCode);
    	String sql="select org_code,mtrl_code,is_bonded from wms_bs_mtrl where org_code =:org_code and mtrl_code =:mtrl_code"; 	
    	DataRow mtrlRow = masterDaoHelper.selectOne(sql, in);
    	if(null !=mtrlRow && "y".equals(mtrlRow.getString("is_bonded"))) {
    		throw new BusinessException(messageHelper.getAsFormat("wms.msg.2273", mtrlCode));
    	}else {
    		DataRow storeParam = DataRowImpl.create();
    		storeParam.setString("org_code", orgCode);
    		storeParam.setString("store_code", storeCode);
    		DataRow srcStoreDataRow = checkHelper.checkData("bs_store", storeParam, 9L);
    		if("y".equals(srcStoreDataRow.getString("is_bonded"))) {
    			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0827", messageHelper.get("column.store_code"),storeCode,messageHelper.get("column.mtrl_code"),mtrlCode));
    		}
    	}
	}

	/**
	 * Handles a chosen material. It copies the material's name and description into params for
	 * display, runs the bonded and permission checks, requires an open be row for it in the
	 * current group, and sets is_step. For materials not tracked by lot, it also offers the summed
	 * usable stock as default_qty. Last, it moves the chosen row to the head of the be table
	 * through getShowInfo.
	 */
	public void checkMtrl(DataRow params) {
    	String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3L,String.class);    	
    	String mtrlChangeCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code", 3L,String.class);
    	    	
    	//物料代码
    	String mtrlCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_code", 3L,String.class);
    	
    	String storeCode = checkHelper.checkDataRowAndGetValue(params, "store_code", 3L,String.class);
    	
    	// The material must exist in bs_mtrl; its name and description go back to the caller
    	// through params.
    	DataRow dataRow=checkHelper.checkData("bs_mtrl", params, 9L);
    	params.setString("mtrl_name", dataRow.getString("mtrl_name"));
    	params.setString("mtrl_desc", dataRow.getString("mtrl_desc"));
    	
        int bsp132 = bsOrgPrmService.getInt(orgCode, "bsp132", true);
        int bsp035 = bsOrgPrmService.getInt(orgCode, "bsp035", true);
		if(1==bsp132 && 2==bsp035) {
			ckStoreBondedEqMtrlF(orgCode, mtrlCode, storeCode);
		} 
        //判断操作员操作此物料有无权限：
    	DataRow mtrlPower= DataRowImpl.create();
    	mtrlPower.setString("aorg_code", params.getString("org_code"));
    	mtrlPower.setString("auser_code", requestHelper.getUser().getUserCode());
    	//物料代码 必须
    	mtrlPower.setObject("amtrl_codes", Collections.singletonList(mtrlCode));
    	//物料控制权限项 必须
    	mtrlPower.setInt("auser_ctl_item", 2);
		bsService.bsCheckMtrlUserPower(mtrlPower);
    	
    	//查询出明细表数据：
		DataTable mtrlBeList=params.getObject(CHANGE_MTRL_BE_TABLE,DataTable.class);
    	// As in checkStoreloc, row 0 of the be table gives the group to search.
    	DataRow changeMtrlBeRow=mtrlBeList.get(0);
    	params.setObject("group_no", changeMtrlBeRow.getObject("group_no"));
    	
    	//根据 订单、分组、物料获取替代单对应在库物料行
    	DataRow changeMtrlInfo=getChangeMtrlInfo(params);
    	// The wms.msg.2274 assertion covers a material with no open row in that group, or one of
    	// mg_type 1, since getChangeMtrlInfo filters both out.
    	BusinessAssertion.isFalse(changeMtrlInfo==null, messageHelper.getAsFormat("wms.msg.2274",mtrlCode,mtrlChangeCode,changeMtrlBeRow.getObject("group_no")));
    	
    	if(3==changeMtrlInfo.getInt("mg_type")) {
    		//批号物料
    		//扫批号
    		params.setObject("is_step", "scan_lotno");
    	}else {
    		//汇总可用在库数量作为默认数量
        	DataTable lpnList=getLpnList(changeMtrlInfo, params, 2);
        	BusinessAssertion.isTrue(lpnList.isNotEmpty(), messageHelper.getAsFormat("wms.msg.2275",mtrlCode));
        	// The default is the plain sum, so LPNs of 5 and 3 give default_qty 8; checkQty caps
        	// the entered quantity separately later.
        	BigDecimal lpnQty=lpnList.stream().map(lpnRow->lpnRow.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO,BigDecimal::add);            
        	params.setObject("default_qty", lpnQty);
        	
        	params.setObject("is_step","input_qty");
        	
    	}
    	//第一个值替换的逻辑
    	getShowInfo(params);
    	
    }
    
    public void getShowInfo(DataRow params) {
    	//查询出明细表数据：
		DataTable mnMdDtTable=params.getObject(CHANGE_MTRL_BE_TABLE,DataTable.class);
		// Row 0 of the params table is the row save will consume.
		DataRow selMnDtRow=mnMdDtTable.get(0);
		//如果选择的物料是第一个那么就不替换
		if(selMnDtRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
			// When the chosen material already heads the table, nothing changes.
			return;
		}
    	
		//获取明细列表数据
    	DataTable dataTable=getPdaMtrlBeByMtrlList(params).getObject(CHANGE_MTRL_BE_TABLE,DataTable.class);
    	// The reload uses params itself, so unless is_all is set it is narrowed to the chosen
    	// group_no and mtrl_code. An empty reload raises common.not.data.operator.
    	if(dataTable.isEmpty()) {
    		throw new BusinessException(messageHelper.get("common.not.data.operator"));
    	}
    	// rownum counts the rows before the first match: with a reload of A, B, C and C chosen, it
    	// becomes "2".
    	int rownum=0;
    	for (DataRowImpl row:dataTable.getRows()) {
    		if(row.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
    			// The head row is replaced by the matching row, with rownum set to its
    			// index in the reloaded list.
    			mnMdDtTable.remove(0);
        		row.setString("rownum", String.valueOf(rownum));
        		// If no reloaded row matches, the loop ends without touching the table.
        		mnMdDtTable.getRows().add(0, row);
        		break;
    		}
    		rownum++;
    	}
    }
    
    /**
     * Handles a scanned lot for a lot-tracked material. The lot must equal the be row's lotno
     * exactly, and the summed matching stock becomes default_qty. group_no and mtrl_code must
     * already be in params from the earlier steps, because getChangeMtrlInfo binds them.
     */
    public void checkLotno(DataRow params) {
    	checkHelper.checkDataRowAndGetValue(params, "org_code", 3L,String.class);
    	String mtrlChangeCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code", 3L,String.class);
    	    	
    	//批号
    	String lotno = checkHelper.checkDataRowAndGetValue(params, "lotno", 3L,String.class);
    	
    	//根据订单、分组、物料获取替代单对应在库物料行
    	DataRow changeMtrlInfo=getChangeMtrlInfo(params);
    	// wms.msg.2276 covers a material with no open row in the current group.
    	BusinessAssertion.isFalse(changeMtrlInfo==null, messageHelper.getAsFormat("wms.msg.2276"));
    	
    	//批号与替代单上的批号不一致则报错：
    	boolean lotnoBool=StringUtils.equals(changeMtrlInfo.getString("lotno"), lotno);
    	// The message shows both the scanned lot and the lot on the order row.
    	BusinessAssertion.isTrue(lotnoBool, messageHelper.getAsFormat("wms.msg.2277",lotno,mtrlChangeCode,params.getObject("group_no"),changeMtrlInfo.getObject("mtrl_code"),changeMtrlInfo.getObject("lotno")));
    	
    	//查询符合条件的在库信息，汇总默认数量：
    	DataTable lpnList=getLpnList(changeMtrlInfo, params, 3);
    	// Example: matching LPNs of 2 and 6 give default_qty 8.
    	BusinessAssertion.isTrue(lpnList.isNotEmpty(), messageHelper.getAsFormat("wms.msg.2278",lotno));
    	BigDecimal lpnQty=lpnList.stream().map(lpnRow->lpnRow.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO,BigDecimal::add);
    	params.setObject("default_qty", lpnQty);
    }
    
    /**
     * Validates an entered quantity and allocates it over usable LPNs, storing the result as
     * ds_lpn_stock_table for save. The quantity must be above zero and fit the QTY column scale.
     * It must also stay within both the open quantity of the be row and the stock not held by a
     * stock-take lock.
     */
    public void checkQty(DataRow params) {
    	checkHelper.checkDataRowAndGetValue(params, "org_code", 3L,String.class);
    	String mtrlChangeCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code", 3L,String.class);   
    	
    	//物料代码
    	String mtrlCode = checkHelper.checkDataRowAndGetValue(params, "mtrl_code", 3L,String.class);
    	  	
    	//数量
    	BigDecimal qty=checkHelper.checkDataRowAndGetValue(params, "qty", 3L,BigDecimal.class);
    	
        // Zero and negative values are rejected here, before the range check further down.
        if (NumberUtils.lessEqual(qty, BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero", messageHelper.get("column.qty") + messageHelper.get("common.colon") + NumberUtils.toStr(qty)));
        }
		// scale counts the digits after the point, so 1.25 has scale 2; a value with more decimals
		// than ColumnDescDef.QTY allows raises a SystemException.
		if (qty.scale() > ColumnDescDef.QTY.getPrecision()) {
			throw new SystemException(messageHelper.getAsFormat("common.column.value.decimal.overflow",messageHelper.getColumn("qty")+messageHelper.get("common.colon") + NumberUtils.toStr(qty), ColumnDescDef.QTY.getPrecision()));
		}
    	// Unlike getChangeMtrlInfo, this lookup does not exclude mg_type 1, and it returns
    	// uncmp_qty, which caps the quantity below.
    	String sql = "select wm.sku_code,wm.lotno,bemas.cast_no,bemas.heat_code,bemas.frgd_lotno,wm.uncmp_qty,w.store_code\n"
    			+ "from wms_mtrl_change_mtrl_be wm \n"
    			+ "left join wms_mtrl_change_be_mas bemas on wm.org_code = bemas.org_code and wm.mtrl_change_code = bemas.mtrl_change_code and wm.group_no = bemas.group_no and wm.mtrl_code = bemas.mtrl_code\n"
    			+ "join wms_mtrl_change w on w.org_code=wm.org_code and w.mtrl_change_code=wm.mtrl_change_code \n"
    			+ "join bs_mtrl m on m.mtrl_code =wm.mtrl_code and m.org_code =wm.org_code\n"
    			+ "where wm.mtrl_change_code=:mtrl_change_code  \n"
    			+ "and wm.uncmp_qty > 0 \n"
    			+ "and wm.mtrl_code =:mtrl_code  \n"
    			+ "and wm.group_no =:group_no\n"
    			+ "and wm.org_code =:org_code";
    	DataRow changeMtrlInfo=masterDaoHelper.selectOne(sql, params);

    	BusinessAssertion.isFalse(changeMtrlInfo==null, messageHelper.getAsFormat("wms.msg.2276"));
    	
        //判断操作员操作此库房有无权限：
    	DataRow paramsPower=DataRowImpl.create();
    	// The user needs rights on the store as well as on the material.
    	paramsPower.setString("org_code", params.getString("org_code"));
    	paramsPower.setString("store_code", params.getString("store_code"));
    	paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
    	bsService.bsCheckUserStorePower(paramsPower);
    	
    	//判断操作员操作此物料有无权限：
    	DataRow mtrlPower= DataRowImpl.create();
    	mtrlPower.setString("aorg_code", params.getString("org_code"));
    	mtrlPower.setString("auser_code", requestHelper.getUser().getUserCode());
    	//物料代码 必须
    	mtrlPower.setObject("amtrl_codes", Collections.singletonList(mtrlCode));
    	//物料控制权限项 必须
    	mtrlPower.setInt("auser_ctl_item", 2);
		bsService.bsCheckMtrlUserPower(mtrlPower);
    	
		//获取当前可用在库物料：
    	DataTable lpnList=getLpnList(changeMtrlInfo, params, 3);
    	
    	//判断物料在库LPN信息判断是否存在：
    	BusinessAssertion.isTrue(lpnList.isNotEmpty(), messageHelper.getAsFormat("wms.msg.2279",mtrlCode));
    	
    	//过滤掉被盘点锁定的lpn，全部锁定时报错
        DataTable lpnStockTable  = new DataTable();
        //锁定tsCode
        String tsCode = "";
    	// Each LPN is asked whether a stock-take lock holds it. Locked LPNs are skipped, and
    	// tsCode keeps the ts_code of the last locked one for the message used when nothing is
    	// left.
    	for (DataRowImpl lpnRow:lpnList.getRows()) {
        	DataRow isLockParams = new DataRowImpl();
        	isLockParams.setString("aorg_code", params.getString("org_code"));
        	isLockParams.setString("alpn_id", lpnRow.getString("lpn_id"));
        	isLockParams.setString("astore_code", params.getString("store_code"));
        	DataRow checkResult = wmsTsHdCustomService.getLpnLockInfo(isLockParams);
        	if(checkResult.existsAndNotEmpty("is_lock") && "y".equals(checkResult.getString("is_lock"))) {
        		tsCode = checkResult.getString("ts_code");
        	} else {
        		lpnStockTable.add(lpnRow);
        	}
    	}
    	// wms.msg.2633 is raised only when every candidate LPN is locked.
    	if(lpnStockTable.isEmpty()) {
    		throw new BusinessException(messageHelper.getAsFormat("wms.msg.2633", mtrlCode,tsCode));
    	}

    	//当前可以用的数量 uncmp_qty>lpn_qty 取lpn_qty
    	BigDecimal uncmpQty=changeMtrlInfo.getNumeric("uncmp_qty");
    	BigDecimal lpnQty=lpnStockTable.stream().map(lpnRow->lpnRow.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO,BigDecimal::add);
    	// maxQty is the smaller of the open quantity and the unlocked stock: uncmp_qty 10 with
    	// LPNs of 4 and 3 gives 7, so an entry of 8 is rejected with the range 0 to 7.
    	BigDecimal maxQty = NumberUtils.min(uncmpQty,lpnQty);
    	//判断当前数量是否被允许：
    	boolean flag= NumberUtils.greater(qty, BigDecimal.ZERO) && NumberUtils.lessEqual(qty, maxQty);
    	if (!flag) {
    		String mess=messageHelper.get("column.qty") + messageHelper.get("common.colon") + NumberUtils.toStr(qty);
    		throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.2", mess, BigDecimal.ZERO,maxQty));
    	}
    	
    	//按数量依次分配lpn，最后一个超出时记录拆分数量
    	DataTable dsLpnStockTable=new DataTable();
    	// Allocation walks the LPNs in query order. An LPN no larger than the remaining quantity
    	// is taken whole and deducted; the first larger one gets split_qty equal to what remains,
    	// and the loop ends. For 7 over LPNs of 4 and 5, the 4 is taken whole, leaving 3, and the
    	// 5 gets split_qty 3.
    	for(DataRowImpl lpnRow:lpnStockTable.getRows()) {
    		boolean greaterQty = NumberUtils.greater(lpnRow.getNumeric("lpn_qty"), qty);
    		if(greaterQty) {
    			lpnRow.setObject("split_qty", qty);
    			dsLpnStockTable.add(lpnRow);
    			break;
    		}else {
    			// qty is reused as the remainder, while params keeps the entered value.
    			qty=NumberUtils.subtract(qty, lpnRow.getNumeric("lpn_qty"));
    			dsLpnStockTable.add(lpnRow);
    			// An exact fit ends the loop with no split_qty on any row, so save then splits
    			// nothing.
    			if(NumberUtils.equal(qty, BigDecimal.ZERO)) {
    				break;
    			}
    		}
    	}
		// save reads this table back; it is set only after every check above has passed.
		params.setObject("ds_lpn_stock_table", dsLpnStockTable);
    	 
    }
    
    /**
     * Runs only the checks whose input is present, in step order. The order matters: when
     * checkStoreloc finds a single material it writes mtrl_code, so checkMtrl then runs in the
     * same call. checkQty is not part of this sequence.
     */
    public void checkBeforeSave(DataRow params) {
    	if(params.existsAndNotEmpty("storeloc_code")) {
    		checkStoreloc(params);
    	}
    	if(params.existsAndNotEmpty("mtrl_code")) {
    		checkMtrl(params);
    	}
    	if(params.existsAndNotEmpty("lotno")) {
    		checkLotno(params);
    	}
    }
    
    private DataTable getLpnList(DataRow changeMtrlInfo,DataRow params,int mgType) {
    	// Builds a separate bind row, so the store, material and be attributes are bound without
    	// touching params.
    	DataRow p=DataRowImpl.create();
    	p.setObject("store_code", params.getObject("store_code"));
    	p.setObject("mtrl_code", params.getObject("mtrl_code"));
    	p.setObject("mtrl_change_code", params.getObject("mtrl_change_code"));
    	// A be attribute that is present but null binds as "-". The SQL's own coalesce maps null
    	// and empty to the same value, so the row matches stock whose attribute is null or empty.
    	if(changeMtrlInfo.existsAndIsNull("sku_code")) {
    		p.setObject("sku_code", "-");
    	}else {
    		p.setObject("sku_code", changeMtrlInfo.getObject("sku_code"));
    	}
    	if(changeMtrlInfo.existsAndIsNull("lotno")) {
    		p.setObject("lotno", "-");
    	}else {
    		p.setObject("lotno", changeMtrlInfo.getObject("lotno"));
    	}
    	if(changeMtrlInfo.existsAndIsNull("cast_no")) {
    		p.setObject("cast_no", "-");
    	}else {
    		p.setObject("cast_no", changeMtrlInfo.getObject("cast_no"));
    	}
    	if(changeMtrlInfo.existsAndIsNull("heat_code")) {
    		p.setObject("heat_code", "-");
    	}else {
    		p.setObject("heat_code", changeMtrlInfo.getObject("heat_code"));
    	}
    	if(changeMtrlInfo.existsAndIsNull("frgd_lotno")) {
    		p.setObject("frgd_lotno", "-");
    	}else {
    		p.setObject("frgd_lotno", changeMtrlInfo.getObject("frgd_lotno"));
    	}
    	String storelocSql="";
    	// Only a given location narrows the search; otherwise the whole store is searched.
    	if(params.existsAndNotEmpty("storeloc_code")) {
    		storelocSql="and s.storeloc_code =:storeloc_code";
    		p.setObject("storeloc_code", params.getObject("storeloc_code"));
    	}
    	// Expiry is judged against the database server time.
    	p.setObject("date", masterDaoHelper.getServerDateTime());
    	// Usable stock here means: positive, qlty_stat not 1, not scrapped, loc_stat 1, lock type
    	// 0, is_rc "n", unexpired, matching sku, lot, cast_no, heat_code and frgd_lotno, and not
    	// yet recorded for this order in wms_mtrl_change_lpn. The mas attributes come from
    	// bs_lpn_stock_mas, and the casts give the bound values a type for nullif.
    	String sql = "select s.global_id,s.lpn_id,s.org_code,s.lpn,s.lpn_type,s.mtrl_code,s.init_lqty,s.lpn_qty,s.loc_stat,\n"
    			+ "s.qlty_stat,s.store_code,s.po_code,s.asn,s.storeloc_code,s.sup_code,s.sup_mtrl_code,s.lotno,s.erp_lotno,s.dc,\n"
    			+ "s.mf_date,s.mf_code,s.mf_mtrl_code,s.fifo_date,s.exp_date,s.ro_date,s.cust_code,s.cust_mtrl_code,s.is_scrap,\n"
    			+ "s.is_return,s.is_useup,s.msd_stat,s.sp_stat,s.scfm_code,s.ext_lpn,s.review_times,s.is_rc,s.lpn_lock_type,mtrl.mg_type,\n"
    			+ "s.ref_lock_code,s.sku_code,s.country_code,s.last_rt_date,s.remark,s.created_by,s.created_date,s.updated_by,s.updated_date\n"
    			+ "from bs_lpn_stock s \n"
    			+ "left join bs_lpn_stock_mas st on st.lpn_id =s.lpn_id \n"
    			+ "left join bs_mtrl mtrl on mtrl.org_code =s.org_code and mtrl.mtrl_code =s.mtrl_code \n"
    			+ " where s.store_code=:store_code\n"
    			+ "  and s.mtrl_code =:mtrl_code \n"
    			+ storelocSql + "\n"
    			+ " and (s.exp_date is null or s.exp_date >:date)\n"
    			+ "and s.lpn_qty >0 and s.qlty_stat<>1 and s.is_scrap ='n'\n"
    			+ " and s.loc_stat=1 and s.lpn_lock_type=0 and s.is_rc='n'\n"
    			+ "and coalesce (nullif(s.sku_code,n''),n'-')=coalesce (nullif(cast(:sku_code as varchar(50)) ,''),'-')\n"
    			+ "and coalesce (nullif(s.lotno,n''),n'-')=coalesce (nullif(cast(:lotno as varchar(50)) ,''),'-')\n"
    			+ "and coalesce (nullif(st.cast_no,n''),n'-')=coalesce (nullif(cast(:cast_no as varchar(50)) ,''),'-')\n"
    			+ "and coalesce (nullif(st.heat_code,n''),n'-')=coalesce (nullif(cast(:heat_code as varchar(50)) ,''),'-')\n"
    			+ "and coalesce (nullif(st.frgd_lotno,n''),n'-')=coalesce (nullif(cast(:frgd_lotno as varchar(50)) ,''),'-')\n"
    			+ "and not exists (select 1 from wms_mtrl_change_lpn x where x.org_code=s.org_code and x.lpn_id=s.lpn_id and x.mtrl_change_code=:mtrl_change_code)";
    	return masterDaoHelper.select(sql, p);
    }
    
    /**
     * Returns the open be row of one material in the current group, with its mas attributes, the
     * order's store_code and the material's mg_type. It returns null when the material has no open
     * row there or is of mg_type 1.
     */
    private DataRow getChangeMtrlInfo(DataRow params) {
    	String sql = "select wm.mtrl_code,wm.sku_code,wm.lotno,bemas.cast_no,bemas.heat_code,bemas.frgd_lotno,w.store_code,m.mg_type \n"
    			+ "from wms_mtrl_change_mtrl_be wm \n"
    			+ "left join wms_mtrl_change_be_mas bemas on wm.org_code = bemas.org_code and wm.mtrl_change_code = bemas.mtrl_change_code and wm.group_no = bemas.group_no and wm.mtrl_code = bemas.mtrl_code\n"
    			+ "join wms_mtrl_change w on w.org_code=wm.org_code and w.mtrl_change_code=wm.mtrl_change_code \n"    			
    			+ "join bs_mtrl m on m.mtrl_code =wm.mtrl_code and m.org_code =wm.org_code\n"
    			+ "where wm.mtrl_change_code=:mtrl_change_code  \n"
    			+ "and wm.uncmp_qty > 0 \n"
    			+ "and m.mg_type <> 1\n"
    			+ "and wm.mtrl_code =:mtrl_code  \n"
    			+ "and wm.group_no =:group_no\n"
    			+ "and wm.org_code =:org_code";
    	return masterDaoHelper.selectOne(sql, params);
    }

    /*** 
     * @description 保存替代
     * <br> @param params org_code mtrl_change_code store_code
     */
    @MasterTransactional
    public void save(DataRow params) {
    	checkHelper.checkDataRowAndGetValue(params, "org_code", 3L,String.class);
    	checkHelper.checkDataRowAndGetValue(params, "mtrl_change_code", 3L,String.class);
    	checkHelper.checkDataRowAndGetValue(params, "store_code", 3L,String.class);
    	
    	// The order must exist; its cust_code is copied into params so the new LPNs and queue rows
    	// carry the order's customer.
    	DataRow dsMtrlChange=checkHelper.checkData("wms_mtrl_change", params, 1L);
    	params.setObject("cust_code", dsMtrlChange.getObject("cust_code"));
    	DataTable mtrlList=params.getObject(CHANGE_MTRL_BE_TABLE,DataTable.class);
    	// The head row of the be table is the one substituted; getShowInfo has already moved the
    	// chosen material there.
    	DataRow dsMtrlChangeMtrlBe=mtrlList.get(0);
    	params.setObject("group_no", dsMtrlChangeMtrlBe.getObject("group_no"));
    	
    	// This also checks that the group has an af row; afRow then drives the new LPNs.
    	DataRow beAndAf=getMasChangeBeMtrlList(params);
    	DataRow afRow=beAndAf.getObject(CHANGE_MTRL_AF_ROW,DataRow.class);
    	
    	DataTable lpnInfoTable=params.getObject("ds_lpn_stock_table",DataTable.class);
    	// Rows without split_qty are consumed whole. At most one row, the first that carries
    	// split_qty, is split.
    	List<DataRowImpl> changeLpnTable=lpnInfoTable.stream().filter(lpnRow->lpnRow.notExists("split_qty")).collect(Collectors.toList());
    	DataRowImpl splitLpn=lpnInfoTable.stream().filter(lpnRow->lpnRow.existsAndNotEmpty("split_qty")).findFirst().orElse(null);
    	if(splitLpn!=null) {
    		DataRow splitParams=DataRowImpl.create();
    		splitParams.setString("aorg_code", splitLpn.getString("org_code"));
    		splitParams.setString("alpn_id", splitLpn.getString("lpn_id"));
    		splitParams.setNumeric("aold_lpn_qty", splitLpn.getNumeric("lpn_qty"));
    		splitParams.setNumeric("asplit_qty", splitLpn.getNumeric("split_qty"));
    		splitParams.setInt("aopt_src_type", 501);
    		splitParams.setInt("amg_type", splitLpn.getInt("mg_type"));
    		//调用拆分执行 返回新的lpn_id
    		String newLpnId=wmsInStorePartByLpnService.saveByMtrlThird(splitParams);
    		DataRow lpnParam=new DataRowImpl();
    		lpnParam.setString("lpn_id", newLpnId);
    		DataRow lpnInfo=checkHelper.checkData("bs_lpn_stock", lpnParam, 1L);
    		changeLpnTable.add((DataRowImpl) lpnInfo);
    	}
    	// Total consumed quantity, taken after the split: a whole LPN of 4 plus a split of 3 gives
    	// 7. It updates the be row and sizes the af stock.
    	BigDecimal lpnQty=changeLpnTable.stream().map(lpnRow->lpnRow.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO,BigDecimal::add);
    	for(int i=0;i<changeLpnTable.size();i++) {    
    		DataRow lpnInfo=changeLpnTable.get(i);
        	// Each row is reloaded from bs_lpn_stock, so the updates below carry its current lock,
        	// quantity and location as the old_ values.
        	lpnInfo=checkHelper.checkData("bs_lpn_stock", lpnInfo, 1L);
        	
        	// The be row's cmp and uncmp quantities move by the whole total once, on the first
        	// LPN; the hasData check below already sees this reduction.
        	if(i==0) {
        		//更新替代单欲替代
        		updateMasMtrlChangeMtrlBe(dsMtrlChangeMtrlBe, lpnQty);
        	}
        	
        	// change_type 1 writes each LPN off at once and creates the af stock on the first LPN;
        	// any other value locks the LPNs until the group's last save.
        	if(1==dsMtrlChange.getInt("change_type")) {
        		//整单全替
        		
    			//更新库存表:
    			updateBsLpnStock(lpnInfo,params);
    			
        		//1欲替代物料 2实际替代物料
        		dsMtrlChangeMtrlBe.setObject("mtrl_change_type", 1);
        		//插入mas替代物料单lpn表:
        		insertMasMtrlChangeLpn(dsMtrlChangeMtrlBe,lpnInfo,1);
        		
        		//插入单tran表:
        		insertBsMtrlTranBe(lpnInfo,params);

        		//插入库位事务表
        		if(lpnInfo.existsAndNotEmpty("storeloc_code")) {
        			// A storeloc transaction is written only for LPNs that still hold a location.
        			insertBsStorelocTran(params,lpnInfo);
        		}
				// The af LPNs are created once per save, from the total and from the first LPN's
				// quality and dates.
				if (i == 0) {
					//按包装数量拆分生成lpn，否则只生成一个lpn
					if (1 == afRow.getInt("mg_type") && !NumberUtils.lessEqual(afRow.getNumeric("pack_qty"), BigDecimal.ZERO)) {
						// Pack splitting applies only to an af material of mg_type 1 with pack_qty
						// above zero; changeType 1 sizes the new stock from the consumed total.
						insertBsLpnStockByTow(1, lpnInfo, params, afRow, lpnQty, dsMtrlChangeMtrlBe);
					} else {
						insertBsLpnStockByOne(1, lpnInfo, params, afRow, lpnQty, dsMtrlChangeMtrlBe);
					}
				}
        	}else {
        		//部分替代
        		//判断是否为最后一次替代
        		String sql="select 1 from wms_mtrl_change_mtrl_be \n"
        				+ "where uncmp_qty>0 and group_no=:group_no and mtrl_change_code = :mtrl_change_code and org_code =:org_code";
        		// True while any be row of the group still has uncmp_qty above zero; this decides
        		// whether this save completes the group.
        		Boolean hasData = masterDaoHelper.hasData(sql, params);
        		// Not the last save: the LPN stays in stock, locked with lock type 7 that
        		// references the order, and is recorded with lpn_change_stat 0 so the last save
        		// can find it.
        		if(hasData) {
        			//仍有未完成数量：只锁定lpn
        			DataRow updateLpnStock = DataRowImpl.create();
        			//修改 lpn状态 为  锁定：
        			updateLpnStock.setObject("lpn_lock_type", 7);
        			updateLpnStock.setObject("ref_lock_code", params.getObject("mtrl_change_code"));
        			//old
        			updateLpnStock.setObject("old_lpn_lock_type",lpnInfo.getObject("lpn_lock_type"));
        			updateLpnStock.setObject("old_ref_lock_code",lpnInfo.getObject("ref_lock_code"));
        			updateLpnStock.setObject("old_lpn_id",lpnInfo.getObject("lpn_id"));
        			masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
        			insertBsLog(updateLpnStock,lpnInfo,params);
        			
        			//插入：mas替代物料单lpn表:
        			dsMtrlChangeMtrlBe.setObject("mtrl_change_type", 1);
        			insertMasMtrlChangeLpn(dsMtrlChangeMtrlBe,lpnInfo,0);
        			//插入库位事务表
        			if(lpnInfo.existsAndNotEmpty("storeloc_code")) {
        				insertBsStorelocTran(params,lpnInfo);
        			}
        		}else {	
        			//最后一次替代：锁定lpn后统一出库并生成实际替代lpn
        			DataRow updateLpnStock = DataRowImpl.create();
        			//修改 lpn状态 为  锁定：
        			updateLpnStock.setObject("lpn_lock_type", 7);
        			// On the last save, the current LPN is first locked and recorded like the
        			// earlier ones, so the group-wide query below picks it up along with them.
        			updateLpnStock.setObject("ref_lock_code", params.getObject("mtrl_change_code"));
        			//old
        			updateLpnStock.setObject("old_lpn_lock_type",lpnInfo.getObject("lpn_lock_type"));
        			updateLpnStock.setObject("old_ref_lock_code",lpnInfo.getObject("ref_lock_code"));
        			updateLpnStock.setObject("old_lpn_id",lpnInfo.getObject("lpn_id"));
        			masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
        			insertBsLog(updateLpnStock,lpnInfo,params);
        			
        			//插入：mas替代物料单lpn表:
        			dsMtrlChangeMtrlBe.setObject("mtrl_change_type", 1);
        			insertMasMtrlChangeLpn(dsMtrlChangeMtrlBe,lpnInfo,0);
        			//查询本组已锁定未转换的lpn进行出库
        			sql="select b.lpn_lock_type,b.ref_lock_code,b.lpn_qty,b.loc_stat,b.storeloc_code,b.ext_lpn,\n"
        					+"b.lpn_id,b.org_code,b.mtrl_code,b.lpn,b.store_code,b.lotno,b.sku_code,b.cust_code,\n"
        					+"a.mtrl_change_code,a.lpn_change_stat from wms_mtrl_change_lpn a\n"
        					+"left join bs_lpn_stock b on a.lpn_id = b.lpn_id \n"
        					+"where a.org_code =:org_code and a.mtrl_change_code =:mtrl_change_code and a.group_no =:group_no and a.mtrl_change_type = 1 and a.lpn_change_stat = 0";
        			// Every type-1 LPN of the group still at lpn_change_stat 0, from this save and
        			// earlier ones, is written off, marked 1 and given a be transaction. On later
        			// iterations, only the newly recorded LPNs are still at 0.
        			DataTable dataTable=masterDaoHelper.select(sql, params);
        			dataTable.forEach(lpnRow->{
        				//更新库存, 修改mas_lpn状态为已更改
        				updateBsLpnStock(lpnRow,params);
        				updateMasMtrlChangeLpn(lpnRow);
        				//插入mtrl_tran_be
        				insertBsMtrlTranBe(lpnRow,params);
        			});
        			
        			//插入库位事务表
        			if(lpnInfo.existsAndNotEmpty("storeloc_code")) {
        				insertBsStorelocTran(params,lpnInfo);
        			}

					// changeType 2 sizes the af stock from the af row's change_qty, not from the
					// consumed total, and gives it qlty_stat 2.
					if (i == 0) {
						if (1 == afRow.getInt("mg_type") && !NumberUtils.lessEqual(afRow.getNumeric("pack_qty"), BigDecimal.ZERO)) {
							insertBsLpnStockByTow(2, lpnInfo, params, afRow, lpnQty, dsMtrlChangeMtrlBe);
						} else {
							insertBsLpnStockByOne(2, lpnInfo, params, afRow, lpnQty, dsMtrlChangeMtrlBe);
						}
					}
    			}
        	}
    	}    	
    	
    	// After all LPNs are handled, the order status is recalculated from all of its be rows.
    	updateMasMtrlChange(dsMtrlChange);
		// The consumed total and the be row go back to the caller through params.
		params.setObject("history_change_qty", lpnQty);
		params.setObject("ds_mtrl_change_mtrl_be", dsMtrlChangeMtrlBe);
    	
    }
    
    /**
     * Marks one change-LPN record as done (lpn_change_stat 1), matched on org, order and lpn_id,
     * then writes an ims log keyed by the material's doc code.
     */
    private void updateMasMtrlChangeLpn(DataRowImpl row) {
		DataRow p = DataRowImpl.create();
		p.setObject("lpn_change_stat", 1);
		p.setObject("old_lpn_change_stat", row.getObject("lpn_change_stat"));
		p.setObject("old_org_code", row.getObject("org_code"));
		p.setObject("old_mtrl_change_code", row.getObject("mtrl_change_code"));
		p.setObject("old_lpn_id", row.getObject("lpn_id"));
		
		masterDaoHelper.updateTable("wms_mtrl_change_lpn", p);

		// Log key: mtrl_code for mg_type 2; otherwise the lot when present, else mtrl_code.
		DataRow dataRow=checkHelper.checkData("bs_mtrl", row, 9L);	
		String code="";
		if(dataRow.getInt("mg_type") == 2) {
			code = "mtrl_code";
		}else {
			code = row.existsAndNotEmpty("lotno")?"lotno":"mtrl_code";
		}
		insertImsLog(p, row, "m", new String[] {code});
	}

	/**
	 * Writes an EVT_MAS0001 bs log for one LPN change, with the order as reference. Quantity
	 * fields are logged only when the update sets lpn_qty, so lock-only updates log no quantities.
	 * lpn_qty_bf comes from logP, which callers fill before calling.
	 */
	private void insertBsLog(DataRow updateBsLpnStock,DataRow logP,DataRow params) {
    	BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", logP.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_MAS0001");
		bsLogDto.getBody().setObject("mtrl_code", logP.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", logP.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", logP.getObject("lpn"));
		if (updateBsLpnStock.existsAndNotEmpty("lpn_qty")) {
			bsLogDto.getBody().setObject("lpn_qty", updateBsLpnStock.getObject("lpn_qty"));
			bsLogDto.getBody().setObject("lpn_qty_bf", logP.getObject("lpn_qty_bf"));
		}

		bsLogDto.getBody().setObject("ref_trx_code", params.getObject("mtrl_change_code"));
		// Only the non-empty attributes of the update row are attached under bs_lpn_stock.
		bsLogDto.add("bs_lpn_stock").addAll(BsUtils.exludeEmptyAttr(updateBsLpnStock));
		bsService.insertBsLog(bsLogDto);
    }
    
    /**
     * Records the LPN leaving its location: io_type 2 with the LPN's full quantity, referenced by
     * order code and group number.
     */
    private void insertBsStorelocTran(DataRow params,DataRow lpnInfo) {
    	DataRow p = DataRowImpl.create();
    	// loctran_inc comes from a sequence, one value per row.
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
		p.setObject("ref_trx_code", params.getObject("mtrl_change_code"));
		p.setObject("ref_trx_seq", params.getObject("group_no"));
		masterDaoHelper.insertTable("bs_storeloc_tran", p);
    }
    
    /*** 
     * @description 
     * 按包装数量拆分生成实际替代物料的lpn, 余数另生成一个lpn
     * <br> @param params
     */
    private void insertBsLpnStockByTow(int changeType,DataRow lpnInfo,DataRow params,DataRow afRow,BigDecimal lpnQty,DataRow dsMtrlChangeMtrlBe) {
		// changeType 1 sizes the stock as the total consumed divided by dosage, rounded half-up to
		// 6 places, and keeps the source LPN's qlty_stat. changeType 2 uses the af row's
		// change_qty with qlty_stat 2.
		BigDecimal qty;
		int qltyStat;
		if (1 == changeType) {
			qty = NumberUtils.divide(lpnQty, dsMtrlChangeMtrlBe.getNumeric("dosage")).setScale(6, RoundingMode.HALF_UP);
			qltyStat = lpnInfo.getInt("qlty_stat");
		}else {
			qty = afRow.getNumeric("change_qty");
			qltyStat = 2;
		}
		BigDecimal packQty = afRow.getNumeric("pack_qty");
		// divideAndRemainder gives full packs and a remainder. A consumed 12 at dosage 2 gives qty
		// 6; with pack_qty 4 that yields one LPN of 4 and one of 2. A qty of 8 gives two LPNs of 4
		// and no remainder LPN.
		BigDecimal[] result = qty.divideAndRemainder(packQty);
		int total = result[0].intValue();
		BigDecimal lastQty = result[1].setScale(6, RoundingMode.HALF_UP);
		// One row object is reused for every insert; each pass replaces only lpn, lpn_id and the
		// quantities.
		DataRow insertBsLpnStock = DataRowImpl.create();
		insertBsLpnStock.setObject("org_code", afRow.getObject("org_code"));
		int lpnType = (1 == afRow.getInt("mg_type")) ? 1 : 0;
		insertBsLpnStock.setObject("lpn_type", lpnType);
		insertBsLpnStock.setObject("qlty_stat", qltyStat);
		insertBsLpnStock.setObject("store_code", params.getObject("store_code"));
		insertBsLpnStock.setObject("cust_code", params.getObject("cust_code"));
		insertBsLpnStock.setObject("fifo_date", masterDaoHelper.getServerDateTime());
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
		// 整包部分
		for (int i = 0; i < total; i++) {
			String lpnCode = createLabelCode(afRow);
			insertBsLpnStock.setObject("lpn", lpnCode);
			insertBsLpnStock.setObject("lpn_id", uuidHelper.next());
			insertBsLpnStock.setObject("lpn_qty", packQty);
			insertBsLpnStock.setObject("init_lqty", packQty);
			masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);
			// lpn_qty_bf 0 is set after the insert, so the log shows the LPN growing from zero.
			insertBsLpnStock.setObject("lpn_qty_bf", BigDecimal.ZERO);
			insertBsLog(insertBsLpnStock, insertBsLpnStock, params);
			insertBsLpnStockMas(insertBsLpnStock, afRow);
			// mtrl_change_type 2 makes insertMasMtrlChangeLpn record the LPN on the af side,
			// already at stat 1.
			afRow.setObject("mtrl_change_type", 2);
			insertMasMtrlChangeLpn(afRow, insertBsLpnStock, 1);
			// 此处要在变更lpn_qty前
			DataRow p = DataRowImpl.create();
			insertBsQueue(params, insertBsLpnStock, p);
			insertBsMtrlTranAf(p);
		}
		// The remainder LPN is created only when something is left over.
		if (NumberUtils.greater(lastQty, BigDecimal.ZERO)) {
			String lpnCode = createLabelCode(afRow);
			// 不足部分重新插入一行
			insertBsLpnStock.setObject("lpn_id", uuidHelper.next());
			insertBsLpnStock.setObject("lpn", lpnCode);
			insertBsLpnStock.setObject("lpn_qty", lastQty);
			insertBsLpnStock.setObject("init_lqty", lastQty);
			masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);
			insertBsLpnStock.setObject("lpn_qty_bf", BigDecimal.ZERO);
			insertBsLog(insertBsLpnStock, insertBsLpnStock, params);
			insertBsLpnStockMas(insertBsLpnStock, afRow);
			afRow.setObject("mtrl_change_type", 2);
			insertMasMtrlChangeLpn(afRow, insertBsLpnStock, 1);
			// 此处要在变更lpn_qty前
			DataRow p = DataRowImpl.create();
			insertBsQueue(params, insertBsLpnStock, p);
			insertBsMtrlTranAf(p);
		}
		// 按总数量更新实际替代物料
		insertBsLpnStock.setObject("lpn_qty", qty);
		updateMasMtrlChangeMtrlAf(afRow, insertBsLpnStock);
	}

	/**
	 * Writes the af-side stock transaction from a queue row just built by insertBsQueue, so both
	 * share trx_code and trx_seq. It uses io_type 1, against 2 for the be side, and trx_qty is the
	 * queue quantity.
	 */
	private void insertBsMtrlTranAf(DataRow insertBsQueue) {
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
		p.setObject("sku_code", insertBsQueue.getObject("sku_code"));
		p.setObject("cust_code", insertBsQueue.getObject("cust_code"));
		p.setObject("ref_trx_code", insertBsQueue.getObject("ref_trx_code"));
		p.setObject("ref_trx_seq", insertBsQueue.getObject("ref_trx_seq"));
		p.setObject("trx_qty", insertBsQueue.getObject("quantity"));
		p.setObject("io_type", 1);
		p.setObject("is_vmtran", "n");
		masterDaoHelper.insertTable("bs_mtrl_tran", p);
	}
    
    /*** 
     * @description 
     * 生成一个实际替代物料的lpn
     * <br> @param params
     */
    private void insertBsLpnStockByOne(int changeType,DataRow lpnInfo,DataRow params,DataRow afRow,BigDecimal lpnQty,DataRow dsMtrlChangeMtrlBe) {
    	// For changeType 1 the quantity is the consumed total divided by dosage, so 12 at dosage 2
    	// gives 6. The lpn code is null when the af material's mg_type is not 1, because
    	// createLabelCode returns a code only for that type.
    	DataRow insertBsLpnStock = DataRowImpl.create();
    	String lpnCode = createLabelCode(afRow);
    	insertBsLpnStock.setObject("lpn", lpnCode);
    	insertBsLpnStock.setObject("org_code", params.getObject("org_code"));
    	insertBsLpnStock.setObject("lpn_id", uuidHelper.next());
    	int lpnType=(1==afRow.getInt("mg_type"))?1:0;
    	insertBsLpnStock.setObject("lpn_type", lpnType);
    	BigDecimal qty;
    	int qltyStat;
    	if (1 == changeType) {
    		qty = NumberUtils.divide(lpnQty, dsMtrlChangeMtrlBe.getNumeric("dosage"));
    		qltyStat = lpnInfo.getInt("qlty_stat");
		}else {
			qty = afRow.getNumeric("change_qty");
			qltyStat = 2;
		}
    	insertBsLpnStock.setObject("qlty_stat", qltyStat);
    	insertBsLpnStock.setObject("store_code", params.getObject("store_code"));
    	insertBsLpnStock.setObject("cust_code", params.getObject("cust_code"));
    	insertBsLpnStock.setObject("fifo_date", masterDaoHelper.getServerDateTime());
    	insertBsLpnStock.setObject("lpn_lock_type", 0);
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
	    insertBsLpnStock.setObject("lpn_qty_bf", BigDecimal.ZERO);
		insertBsLog(insertBsLpnStock,insertBsLpnStock,params);
		insertBsLpnStockMas(insertBsLpnStock, afRow);
	    afRow.setObject("mtrl_change_type", 2);
	    insertMasMtrlChangeLpn(afRow,insertBsLpnStock,1);
	    // The af row is updated before the queue and transaction rows are written.
	    updateMasMtrlChangeMtrlAf(afRow, insertBsLpnStock);
	    DataRow p = DataRowImpl.create();
	    insertBsQueue(params, insertBsLpnStock, p);
	    insertBsMtrlTranAf(p);
    }
    
    /***
     * @description 设置生产日期和有效期日期
     * <br> @param insertBsLpnStock
     * <br> @param params
     * <br> @param afRow
     */
    private void setMfDateAndExpDate(int changeType,DataRow lpnInfo,DataRow insertBsLpnStock,DataRow params,DataRow afRow) {
    	// changeType 1 takes mf_date from the source LPN, falling back to the server time when the
    	// LPN has none.
    	if(1 == changeType) {
    		//1直接用来源lpn的日期
    		insertBsLpnStock.setObject("mf_date",lpnInfo.existsAndNotEmpty("mf_date")?lpnInfo.getObject("mf_date"):masterDaoHelper.getServerDateTime());
    	}else {
    		//2 用欲替代物料lpn的最大日期
    		String sql="select max(b.mf_date) mf_date from wms_mtrl_change_lpn a\n"
    				+ "left join bs_lpn_stock b on a.lpn_id = b.lpn_id\n"
    				+ "where a.org_code =:org_code and a.mtrl_change_code =:mtrl_change_code and a.group_no =:group_no";
    		// Other change types take the latest mf_date over all LPNs recorded for the group. max
    		// without grouping always yields one row, so only its value can be empty.
    		DataRow dataRow=masterDaoHelper.selectOne(sql, params);
    		insertBsLpnStock.setObject("mf_date", dataRow.existsAndNotEmpty("mf_date")?dataRow.getObject("mf_date"):masterDaoHelper.getServerDateTime());
    	}
    	// fifo_date is overwritten with mf_date, replacing the server time the callers set.
    	insertBsLpnStock.setObject("fifo_date", insertBsLpnStock.getObject("mf_date"));
    	// The longest shelf life among the material's sl codes sets the expiry.
    	String sql="select max(b.shelf_life) shelf_life from bs_mtrl a\n"
    			+ "inner join bs_sl b on a.org_code = b.org_code and a.sl_code = b.sl_code\n"
    			+ "where a.org_code =:org_code and a.mtrl_code =:mtrl_code";
    	DataRow dataRow=masterDaoHelper.selectOne(sql, afRow);
    	// exp_date is set only for a positive shelf life, e.g. 30 days after fifo_date for a shelf
    	// life of 30; otherwise the LPN gets no exp_date.
    	if(dataRow.existsAndNotEmpty("shelf_life")) {
    		int shelfLife=dataRow.getInt("shelf_life");
    		//有效期不为空、且大于0时才设置
    		if(shelfLife > 0) {
    			Date expDate=DateTimeUtils.addDays(insertBsLpnStock.getDate("fifo_date"), shelfLife);
    			insertBsLpnStock.setObject("exp_date", expDate);
    		}
    	}
    }
    
    /**
     * Writes a be-side stock transaction (io_type 2) for one LPN, with its own new trx_code. The
     * row's lpn_qty is still the quantity before write-off, because updateBsLpnStock does not
     * change the row it is given.
     */
    private void insertBsMtrlTranBe(DataRow dataRow,DataRow params) {
    	DataRow codeParams=DataRowImpl.create();
    	codeParams.setString("org_code",dataRow.getString("org_code"));
    	codeParams.setString("dn_rule_code", "BS_TRX_CODE");
    	String trxCode=bsService.createCode(codeParams);
    	
    	DataRow p = DataRowImpl.create();
    	p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
		p.setObject("org_code", dataRow.getObject("org_code"));
		p.setObject("trx_code", trxCode);
		p.setObject("trx_seq", 1);
		p.setObject("trx_type", "MAS0001");
		p.setObject("trx_date", masterDaoHelper.getServerDateTime());
		p.setObject("trx_by", requestHelper.getUser().getUserCode());
		p.setObject("opt_src_type", 501);
		p.setObject("lpn_id", dataRow.getObject("lpn_id"));
		p.setObject("lpn", dataRow.getObject("lpn"));
		p.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
		p.setObject("store_code", dataRow.getObject("store_code"));
		// The lot is stored as erp_lotno.
		p.setObject("erp_lotno", dataRow.getObject("lotno"));
		p.setObject("sku_code", dataRow.getObject("sku_code"));
		p.setObject("cust_code", dataRow.getObject("cust_code"));
		p.setObject("ref_trx_code", params.getObject("mtrl_change_code"));
		p.setObject("trx_qty", dataRow.getObject("lpn_qty"));
		p.setObject("io_type", 2);
		p.setObject("ref_trx_seq", params.getObject("group_no"));
		p.setObject("is_vmtran", "n");
		masterDaoHelper.insertTable("bs_mtrl_tran", p);
    }
    
    /**
     * Rows in bs_lpn_stock_mas are written only when grantHelper.enableMas() is true. They carry
     * the af row's heat_code, cast_no and frgd_lotno, the attributes getLpnList matches against.
     */
    private void insertBsLpnStockMas(DataRow insertBsLpnStock,DataRow afRow){
    	if(grantHelper.enableMas()) {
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
     * Fills the caller's row p rather than a new one, so the caller can pass the same values on to
     * insertBsMtrlTranAf. quantity is the LPN's lpn_qty at this moment.
     */
    private void insertBsQueue(DataRow params,DataRow insertBsLpnStock,DataRow p) {
    	p.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
	    p.setObject("org_code", params.getObject("org_code"));
	    DataRow codeParams=DataRowImpl.create();
	    codeParams.setString("org_code",params.getString("org_code"));
	    codeParams.setString("dn_rule_code", "BS_TRX_CODE");
	    // Each queue row gets a fresh code from the BS_TRX_CODE rule.
	    p.setObject("trx_code", bsService.createCode(codeParams));
	    p.setObject("trx_seq", 1);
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
	    p.setObject("ref_trx_code", params.getObject("mtrl_change_code"));
	    p.setObject("ref_trx_seq", params.getObject("group_no"));
	    p.setObject("opt_src_type", 501);
	    p.setObject("cust_code", params.getObject("cust_code"));
	    p.setObject("o_inf_type", 1);
	    p.setObject("merge_qty", BigDecimal.ZERO);
	    p.setObject("trx_post", "n");	    
	    p.setObject("post_num", BigDecimal.ZERO);
	    p.setObject("is_del", "n");
	    p.setObject("po_seq", 0);
	    masterDaoHelper.insertTable("bs_queue", p);
    }
    
    /**
     * Sets the order status from all groups. When no be row of the order has uncmp_qty above zero,
     * the query finds nothing and the order becomes complete: mtrl_change_stat 3, wms_audit_stat
     * 3, closer and close date. Otherwise mtrl_change_stat becomes 2.
     */
    private void updateMasMtrlChange(DataRow dsMtrlChange){
    	String sql="select a.org_code ,a.mtrl_change_code ,a.mtrl_change_stat from wms_mtrl_change a\n"
    			+"where exists(select 1 from wms_mtrl_change_mtrl_be where org_code =a.org_code and mtrl_change_code = a.mtrl_change_code and uncmp_qty >0)\n"
    			+"and a.org_code =:org_code and a.mtrl_change_code = :mtrl_change_code";
    	DataRow dataRow=masterDaoHelper.selectOne(sql, dsMtrlChange);
    	DataRow updateMasMtrlChange = DataRowImpl.create();
    	if(dataRow==null) {
    		//改为完成
    		updateMasMtrlChange.setObject("wms_audit_stat", 3);
    		updateMasMtrlChange.setObject("close_by", requestHelper.getUser().getUserCode());
    		updateMasMtrlChange.setObject("close_date", masterDaoHelper.getServerDateTime());
    		updateMasMtrlChange.setObject("mtrl_change_stat", 3);
    	}else {
    		updateMasMtrlChange.setObject("mtrl_change_stat", 2);
    	}
    	updateMasMtrlChange.setObject("old_mtrl_change_stat", dsMtrlChange.getObject("mtrl_change_stat"));
		updateMasMtrlChange.setObject("old_org_code", dsMtrlChange.getObject("org_code"));
		updateMasMtrlChange.setObject("old_mtrl_change_code", dsMtrlChange.getObject("mtrl_change_code"));
		updateMasMtrlChange.setObject("old_wms_audit_stat", dsMtrlChange.getObject("wms_audit_stat"));
		updateMasMtrlChange.setObject("old_close_by", dsMtrlChange.getObject("close_by"));
		updateMasMtrlChange.setObject("old_close_date", dsMtrlChange.getObject("close_date"));
		masterDaoHelper.updateTable("wms_mtrl_change", updateMasMtrlChange);
    	// The ims log is written only when mtrl_change_stat actually changes, e.g. from 2 to 3,
    	// not on every save.
    	if(dsMtrlChange.getInt("mtrl_change_stat") != updateMasMtrlChange.getInt("mtrl_change_stat")) {
			insertImsLog(updateMasMtrlChange, dsMtrlChange, "m", new String[] {"mtrl_change_code"});
		}

		// Closing the order also writes an EVT_BS00030 document log with doc_src_type 2.
		if (updateMasMtrlChange.existsAndNotEmpty("wms_audit_stat") && 3 == updateMasMtrlChange.getInt("wms_audit_stat")) {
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
     * doc_code is read from dsRow using the column names in code.
     */
    private void insertImsLog(DataRow updateDow,DataRow dsRow,String logType,String[] code) {
    	DataRow logParams = new DataRowImpl();
    	logParams.setString("log_type", logType);
    	logParams.setObject("log_data", updateDow);
    	logParams.setString("doc_code", CoreUtils.getColumnValue(dsRow, code));
    	masterDaoHelper.insertImsLog(logParams);
    }
    
    /**
     * Records one LPN against the order and group. The caller sets mtrl_change_type on
     * changeMtrlRow beforehand: 1 for consumed stock, 2 for created stock. qty is the LPN's
     * current lpn_qty, and changeStat 0 leaves the record for the group's last save.
     */
    private void insertMasMtrlChangeLpn(DataRow changeMtrlRow,DataRow bsLpnStock,int changeStat) {
    	DataRow insertChangeLpn = DataRowImpl.create();
		insertChangeLpn.setObject("org_code", changeMtrlRow.getObject("org_code"));
		insertChangeLpn.setObject("mtrl_change_code", changeMtrlRow.getObject("mtrl_change_code"));
		insertChangeLpn.setObject("group_no", changeMtrlRow.getObject("group_no"));
		insertChangeLpn.setObject("mtrl_change_type", changeMtrlRow.getObject("mtrl_change_type"));
		insertChangeLpn.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		insertChangeLpn.setObject("lpn", bsLpnStock.getObject("lpn"));
		insertChangeLpn.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		insertChangeLpn.setObject("qty", bsLpnStock.getObject("lpn_qty"));
		//mas lpn转换状态，1表示完成：
		insertChangeLpn.setObject("lpn_change_stat", changeStat);
		masterDaoHelper.insertTable("wms_mtrl_change_lpn", insertChangeLpn);
		
		// The log key follows the same rule as in updateMasMtrlChangeLpn.
		DataRow dataRow=checkHelper.checkData("bs_mtrl", bsLpnStock, 9L);	
		String code="";
		if(dataRow.getInt("mg_type") == 2) {
			code = "mtrl_code";
		}else {
			//有批号就取批号 批号为空就取物料代码
			code = bsLpnStock.existsAndNotEmpty("lotno")?"lotno":"mtrl_code";
		}
		insertImsLog(insertChangeLpn, bsLpnStock, "a", new String[] {code});
    }
    
    /**
     * Adds the new LPN quantity to cmp_qty and subtracts it from uncmp_qty, clamped at zero:
     * uncmp_qty 6 with 7 created gives cmp_qty plus 7 and uncmp_qty 0.
     */
    private void updateMasMtrlChangeMtrlAf(DataRow changeMtrlRowAf,DataRow insertBsLpnStock) {
		DataRow updateAf = DataRowImpl.create();
		//cmp_qty=原有+实际替代 ，uncmp_qty=原来-实际替代 小于0 则为0
		updateAf.setObject("cmp_qty",NumberUtils.add(changeMtrlRowAf.getNumeric("cmp_qty"), insertBsLpnStock.getNumeric("lpn_qty")));
		BigDecimal uncmpQty = NumberUtils.subtract(changeMtrlRowAf.getNumeric("uncmp_qty"),insertBsLpnStock.getNumeric("lpn_qty"));
		updateAf.setObject("uncmp_qty", NumberUtils.less(uncmpQty,BigDecimal.ZERO)?BigDecimal.ZERO:uncmpQty);
		updateAf.setObject("old_cmp_qty", changeMtrlRowAf.getObject("cmp_qty"));
		updateAf.setObject("old_uncmp_qty", changeMtrlRowAf.getObject("uncmp_qty"));
		updateAf.setObject("old_org_code", changeMtrlRowAf.getObject("org_code"));
		updateAf.setObject("old_mtrl_change_code", changeMtrlRowAf.getObject("mtrl_change_code"));
		updateAf.setObject("old_group_no", changeMtrlRowAf.getObject("group_no"));
		masterDaoHelper.updateTable("wms_mtrl_change_mtrl_af", updateAf);
    }
    
    /**
     * Same arithmetic on the be row with the consumed total: cmp_qty 0 and uncmp_qty 10 with 7
     * consumed give 7 and 3; with 12 consumed, uncmp_qty becomes 0.
     */
    private void updateMasMtrlChangeMtrlBe(DataRow changeMtrlRowBe,BigDecimal lpnQty) {
    	DataRow updateMtrlBe = DataRowImpl.create();
		//cmp_qty=原有+实际替代 ，uncmp_qty=原来-实际替代 小于0 则为0
		updateMtrlBe.setObject("cmp_qty", NumberUtils.add(changeMtrlRowBe.getNumeric("cmp_qty"),lpnQty));
		BigDecimal uncmpQty = NumberUtils.subtract(changeMtrlRowBe.getNumeric("uncmp_qty"),lpnQty);
		updateMtrlBe.setObject("uncmp_qty", NumberUtils.less(uncmpQty,BigDecimal.ZERO)?BigDecimal.ZERO:uncmpQty);
		//old
		updateMtrlBe.setObject("old_cmp_qty", changeMtrlRowBe.getObject("cmp_qty"));
		updateMtrlBe.setObject("old_uncmp_qty", changeMtrlRowBe.getObject("uncmp_qty"));
		updateMtrlBe.setObject("old_org_code", changeMtrlRowBe.getObject("org_code"));
		updateMtrlBe.setObject("old_mtrl_change_code", changeMtrlRowBe.getObject("mtrl_change_code"));
		updateMtrlBe.setObject("old_group_no", changeMtrlRowBe.getObject("group_no"));
		updateMtrlBe.setObject("old_mtrl_code", changeMtrlRowBe.getObject("mtrl_code"));
		masterDaoHelper.updateTable("wms_mtrl_change_mtrl_be", updateMtrlBe);
    }
    
    /**
     * Only af materials of mg_type 1 get a label code: rule bsp181 for mtrl_ptype 2 or 3, bsp182
     * otherwise. One code is requested and returned; other types get null.
     */
    private String createLabelCode(DataRow afRow) {
        if (1 == afRow.getInt("mg_type")) {
            String prmValue = null;
            // 按物料类型取标签规则参数
            if (2 == afRow.getInt("mtrl_ptype") || 3 == afRow.getInt("mtrl_ptype")) {
                prmValue = bsOrgPrmService.getString(afRow.getString("org_code"), "bsp181", true);
            } else {
                prmValue = bsOrgPrmService.getString(afRow.getString("org_code"), "bsp182", true);
            }
            DataRow p = DataRowImpl.create();
            p.setString("label_rule_code", prmValue);
            p.setInt("count", 1);
            p.setString("mtrl_code", afRow.getString("mtrl_code"));
            p.setString("org_code", afRow.getString("org_code"));
            p.setString("sup_code", "");
            return bsService.createLabelCode(p).get(0);
        }
        return null;
    }

    /**
     * Writes an LPN off: quantity 0 and loc_stat 2, with lock, lock reference, location and
     * ext_lpn cleared.
     */
    private void updateBsLpnStock(DataRow lpnInfo,DataRow params) {
    	//更新库存表:
		DataRow updateLpnStock = DataRowImpl.create();
		//修改 状态 lpn_lock_type= 解锁：
		updateLpnStock.setObject("lpn_lock_type", 0);
		//清空 锁定单号  ref_lock_code为空：
		updateLpnStock.setNull("ref_lock_code");
		updateLpnStock.setObject("lpn_qty", BigDecimal.ZERO);
		updateLpnStock.setObject("loc_stat", 2);
		updateLpnStock.setNull("storeloc_code");
		updateLpnStock.setNull("ext_lpn");
		updateLpnStock.setObject("old_lpn_lock_type",lpnInfo.getObject("lpn_lock_type"));
		updateLpnStock.setObject("old_ref_lock_code", lpnInfo.getObject("ref_lock_code"));
		updateLpnStock.setObject("old_lpn_qty", lpnInfo.getObject("lpn_qty"));
		updateLpnStock.setObject("old_loc_stat", lpnInfo.getObject("loc_stat"));
		updateLpnStock.setObject("old_storeloc_code", lpnInfo.getObject("storeloc_code"));
		updateLpnStock.setObject("old_ext_lpn", lpnInfo.getObject("ext_lpn"));
		updateLpnStock.setObject("old_lpn_id", lpnInfo.getObject("lpn_id"));
	    masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
	    // lpn_qty_bf keeps the quantity before write-off for the log. lpnInfo's own lpn_qty stays
	    // unchanged, so the be transaction written after this call still records the consumed
	    // quantity.
	    lpnInfo.setObject("lpn_qty_bf", lpnInfo.getObject("lpn_qty"));
	    insertBsLog(updateLpnStock,lpnInfo,params);
    }
}
