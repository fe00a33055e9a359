/*
 * Splits a parent material LPN (母材) into child-material LPNs according to its composite-material
 * BOM, as a multi-step exchange in which one mutable params DataRow carries state between calls.
 * scanCbMtrlLpnToValidate resolves the scanned parent and checks its lock, store power and BOM. It
 * stores the one-row stock table, BOM header, positive-usage BOM lines, matching field and lot
 * attributes in params. In manual mode, scanSubCbMtrlLpnToValidate binds each scanned child LPN to
 * matching BOM lines; checkBeforeSave and save then read the same keys back. save generates LPNs
 * in auto mode, empties the parent, inserts child stock, copies attributes and MSD records, and
 * writes transactions and logs. Per-user local parameters, stored as JSON under menu-and-org keys,
 * supply the default child-LPN source and label template.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * All database, check, message, request and id helpers used below come from BaseService. The
 * fields here are constants or injected services only, so every piece of per-split state travels
 * in the params DataRow that callers pass from one step to the next.
 */
public class WmsCbMtrlSplitService extends BaseService {

	
	
	//'manual' 手工拆分，'auto' 自动拆分
	public static final String SOURCE_VALUE_MANUAL = "manual";
	/**
	 * In auto mode save generates a fresh LPN for every BOM line. In manual mode the child LPNs
	 * are the ones bound by scanSubCbMtrlLpnToValidate and already registered.
	 */
	public static final String SOURCE_VALUE_AUTO = "auto";
	/**
	 * Params key holding the parent stock. After a normal parent scan it is a one-row DataTable
	 * that later steps read with get(0). Its presence on a repeated parent scan switches that
	 * method from listing candidates to validating the chosen row.
	 */
	public static final String BS_LPN_STOCK_TABLE = "bs_lpn_stock_table";

	/**
	 * Shared key: it names the child-LPN source both inside the JSON kept in
	 * bs_local_prm.local_prm_value and in the rows exchanged with callers.
	 */
	private final String PRM_VALUE_KEY ="source_value";

	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	/**
	 * Supplies sequence-LPN checks, the check on generated LPNs, pack-relation removal and the
	 * SN-tree lookup for the parent.
	 */
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	/**
	 * Reports the TS lock state of the parent before splitting and releases its dynamic TS lock
	 * during save.
	 */
	@Autowired
	private WmsTsHdCustomService wmsTsHdCustomService;
	@Autowired
	private BsService bsService;
	/**
	 * Used in save to unpack or dispose an MSD parent before it is emptied, and to check and copy
	 * MSD records onto each MSD child.
	 */
	@Autowired
	private WmsMsdManageService wmsMsdManageService;
	
	/**
	 * Only used to render the user_ctl_range value name in the no-permission message of the parent
	 * scan.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	/**
	 * 
	 * FUNCTION 得到bs物料档案信息
	 * 
	 * @param orgCode
	 * @param mtrlCodeList
	 * @return
	 */
	public List<DataRow> getBsMtrlInfoBatch(String orgCode,List<String> mtrlCodeList) {
		// Fetches bs_mtrl rows for the given codes in chunks, so no IN list holds more than 500
		// codes. An empty code list runs no query and returns an empty list. Rows of all chunks
		// are appended in query order.
		List<DataRow> resultList = new ArrayList<DataRow>();
		
		String sql = "select org_code ,mtrl_code ,mtrl_name ,mtrl_desc ,pack_qty ,is_msd \n" + 
				" from bs_mtrl \n" + 
				" where org_code=:org_code and mtrl_code in (:mtrl_code_list) \n";
		List<String> tmpList=new ArrayList<String>();
		//in 的参数每500个分批查询
		int segIndex=0;
		for(int i=0;i<mtrlCodeList.size();i++) {
			tmpList.add(mtrlCodeList.get(i));
			segIndex++;
			// Flushes when the chunk reaches 500 codes or at the last element; e.g. 1,203 codes
			// run three queries of 500, 500 and 203 codes.
			if(segIndex>=500 || i>=mtrlCodeList.size()-1) {
				DataRow p=DataRowImpl.create();
				p.setObject("org_code", orgCode);
				p.setObject("mtrl_code_list", tmpList);
				DataTable tmpTable=masterDaoHelper.select(sql, p);
				if(tmpTable.isNotEmpty()) {
					resultList.addAll(tmpTable.getRows());
				}
				//进行分批里面的集合清空
				tmpList.clear();
				// The list and counter are reset only after the chunk's query has run, so the same
				// list object is reused for the next chunk.
				segIndex=0;
			}
		}
		return resultList;
	}
	
	
	/**
	 * 
	 * 得到用户本地参数中的默认标签模板
	 * 
	 * @param params
	 * @return
	 */
	public String getDefaultPrintTemp(DataRow params) {
		// Returns null when the user has no stored local parameter for this menu and org, or when
		// the stored JSON lacks label_temp_code.
		String defaultLabelTempCode = null;
		//校验必填参数
		checkHelper.checkParams(params, new String[]{"org_code"}, 5L);
		String orgCode=params.getString("org_code");
		// The lookup key is menuCode-orgCode under the current user, so the default template is
		// kept per user, per menu and per org.
		String menuCode = this.requestHelper.getMenuCode();
		DataRow bsLocalPrmVal=this.getBsLocalPrmVal(menuCode, orgCode);
		if(null!=bsLocalPrmVal && bsLocalPrmVal.existsAndNotEmpty("label_temp_code")) {
			defaultLabelTempCode=bsLocalPrmVal.getString("label_temp_code");
		}
		return defaultLabelTempCode;
	}
	
	
	/**
	 * 
	 * FUNCTION 得到子料LPN来源组件是否显示及来源值
	 * 
	 * @param params
	 * @return
	 */
	public DataRow  canShowSubMtrlLpnSourceComponent(DataRow params) {
		//校验必填参数
		checkHelper.checkParams(params, new String[]{"org_code"}, 5L);	
		String orgCode =params.getString("org_code");
		String menuCode = this.requestHelper.getMenuCode();
		// bsp007 defaults to 1 when unset (see getBsp007), so an org without that parameter forces
		// manual mode and hides the selector.
		int bsp007Val=this.getBsp007(orgCode);
		String visible=null;
		String sourceValue=null;
		// E.g. bsp007=1 returns source_value 'manual' with visible 'n'. Any other value returns
		// the user's stored source_value, or 'auto' if none is stored, with visible 'y'.
		if( bsp007Val==1) {
			sourceValue = SOURCE_VALUE_MANUAL;
			visible="n";
		}else {
			DataRow bsLocalPrmVal=this.getBsLocalPrmVal(menuCode, orgCode);
			if(null!=bsLocalPrmVal &&bsLocalPrmVal.existsAndNotEmpty(PRM_VALUE_KEY) ) {
				String prmSourceVal=bsLocalPrmVal.getString(PRM_VALUE_KEY);
				sourceValue=prmSourceVal;
			}else {
				sourceValue=SOURCE_VALUE_AUTO;
			}
			visible="y";
		}
		
		DataRow resultRow=DataRowImpl.create();
		resultRow.setObject(PRM_VALUE_KEY, sourceValue);
		resultRow.setObject("visible", visible);
		return resultRow;
	}
	
	
	/**
	 * 
	 * FUNCTION 新增或更新用户本地参数中的子料LPN来源
	 * 
	 * @param params
	 */
	@MasterTransactional
	public void insertOrUpdateBsLocalPrm(DataRow params) {
		//校验必填参数
		checkHelper.checkParams(params, new String[]{"org_code",PRM_VALUE_KEY}, 5L);
		String orgCode =params.getString("org_code");
		String sourceValue=params.getString(PRM_VALUE_KEY);
		String menuCode =this.requestHelper.getMenuCode();
		this.getBsp007(orgCode);
		// Looks up the user's row under menuCode-orgCode. A missing row is inserted with a JSON
		// value holding only source_value. An existing row keeps its other JSON keys, such as
		// label_temp_code, and has only source_value replaced.
		DataRow bsLocalPrmRow=this.getBsLocalPrm(menuCode+"-"+orgCode);
		if(null==bsLocalPrmRow) {
			this.addBsLocalPrm(menuCode+"-"+orgCode, sourceValue);
		}else {
			this.updateBsLocalPrm(bsLocalPrmRow, sourceValue);
		}	
	}
	
	/**
	 * 扫描母材lpn
	 * 
	 * @param params
	 * @return															
	 */
	public DataRow scanCbMtrlLpnToValidate(DataRow params) {
		//校验必填参数
		checkHelper.checkParams(params, new String[]{"org_code","sub_mtrl_lpn_source","cb_mtrl_lpn_qrcode"},5L);
		// external_invok defaults to 'n'. Only with 'n' does the extra bs_lpn_stock control check
		// with auser_ctl_item 2 run further down.
		String externalInvok = params.existsAndNotEmpty("external_invok")?params.getString("external_invok"):"n";
		DataRow r=DataRowImpl.create();

		String orgCode =params.getString("org_code");
		String cbMtrlLpnQrcode=params.getString("cb_mtrl_lpn_qrcode");
		String subMtrlLpnSource=params.getString("sub_mtrl_lpn_source");
		DataRow p=DataRowImpl.create();
		//得到母材lpn
		p.setString("org_code",orgCode);
		p.setString("lpn_qrcode", cbMtrlLpnQrcode);
		// Resolves the scanned QR code to an LPN number. The same p row is reused for the
		// registration lookup, and its org_code is simply set again.
		String lpn=bsIdQrcodeService.getLpn(p);

		//校验lpn登记
		p.setString("org_code",orgCode);
		p.setString("lpn",lpn);
		// Level 0L lets this return null for an unregistered LPN. A null row skips the lpn_type
		// branch and goes straight to the stock lookup, which does its own check.
		DataRow bsLpnRegRow=checkHelper.checkData("bs_lpn_reg", p, 0L);
		String isExt="n";
		// Runs only on the first parent call, when params has no stock table yet. For lpn_type 2
		// this call lists candidate stock under the LPN's tree instead of validating one stock
		// row.
		if(params.notExistsOrIsEmpty(BS_LPN_STOCK_TABLE) && null!=bsLpnRegRow){
			int lpnType=bsLpnRegRow.getInt("lpn_type");
			if(lpnType==2){
				String lpnRegOrgCode=bsLpnRegRow.getString("org_code");
				// The LPN must be registered in the request org; otherwise the message reports the
				// LPN and its registered org.
				if (!StringUtils.equals(lpnRegOrgCode, orgCode)){
					String msg = messageHelper.getAsFormat("bs.msg.0783", new Object[]{lpn,lpnRegOrgCode});
					throw new BusinessException(msg);
				}
				// 查询LPN树绑定记录
				DataRow bsLpnTreeRow=getBsLpnTreeWithLpn(orgCode, lpn);
				if (bsLpnTreeRow==null) {
					String lpnColumnName=this.messageHelper.getColumn("lpn");					
					String errMsg = messageHelper.getAsFormat("wms.msg.0006",new Object[]{ lpnColumnName,lpn});
					throw new BusinessException(errMsg);
				}
				isExt="y";

				// substringBetween with '.' as both delimiters takes the text between the first
				// two dots, i.e. the top level of node_path. E.g. '.A1.B2.C3.' gives 'A1',
				// rewrapped as '.A1.'. getbsLpnStockTable then matches it as the prefix '.A1.%',
				// so stock anywhere under that root is found.
				String apath=bsLpnTreeRow.getString("node_path");
				//取节点路径的第一层

				String firstTmpPath = StringUtils.substringBetween(apath,".");
				firstTmpPath = "."+firstTmpPath+".";
				DataTable dsStockTable=getbsLpnStockTable(orgCode, firstTmpPath);
				if(dsStockTable.isEmpty()){
					String errMsg = this.messageHelper.getAsFormat("wms.msg.0050",new Object[]{});
					throw new BusinessException(errMsg);
				}

				// Removes stock rows whose material the user has no split power for. A table that
				// becomes empty only here is reported as a permission problem, not as missing
				// stock.
				dsStockTable =  this.invokeBsGetMtrlUserPowerAndFilter(orgCode,dsStockTable);

				if(dsStockTable.isEmpty()){
					String userCode = this.requestHelper.getUser().getUserCode();
					String userCtlRangeValueName=this.columnMapHelper.getColumnValueName("user_ctl_range", 2);
					String errMsg = messageHelper.getAsFormat("wms.msg.2244",new Object[]{userCode,lpn,userCtlRangeValueName});
					throw new BusinessException(errMsg);
				}
				if(params.notExistsOrIsEmpty(BS_LPN_STOCK_TABLE)) {
					// is_ext 'y' is written into params so that, when params come back with a
					// chosen row under bs_lpn_stock_table, the sequence-LPN and control checks are
					// skipped. The result then carries only the candidate table.
					params.setObject("is_ext", isExt);
					r.setObject(BS_LPN_STOCK_TABLE, dsStockTable);
					return r;
				}
			}
		}
		DataRow bsLpnStockRow= null;
		// On a repeated call the row chosen earlier is taken from params; otherwise the stock is
		// looked up by org and LPN with level 1029L.
		if(params.existsAndNotEmpty(BS_LPN_STOCK_TABLE)) {
			bsLpnStockRow=getBsLpnStockRowFromParams(params);
		}else {
			p.clear();
			p.setString("org_code",orgCode);
			p.setString("lpn", lpn);
			bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p,1029L);
		}
		
		
		// Stock is read again by org and lpn_id, so the checks and the row stored for save use
		// current database values rather than a row supplied by the caller.
		String lpnId=bsLpnStockRow.getString("lpn_id");
		//按lpn_id重新查询库存
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("lpn_id", lpnId);
		bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 13426114560L);
		String storeCode = bsLpnStockRow.getString("store_code");
		
		//校验TS锁定
		checkLpnLockInfo(orgCode, lpnId,lpn);
		//校验当前用户对库房是否拥有权限
		checkUserStorePermission(orgCode,storeCode,requestHelper.getUser().getUserCode());
		//管控类型校验<br/>
		isExt=params.existsAndNotEmpty("is_ext")?params.getString("is_ext"):"n";
		// Non-external scans must pass the sequence-LPN check. The extra control check with
		// auser_ctl_item 2 is skipped when external_invok is 'y'.
		if("n".equals(isExt)){
			this.bsLpnCommonService.checkSeqLpn(lpn, orgCode);
			if("n".equals(externalInvok)){
				p.clear();
				p.setObject("lpn_id", lpnId);
				p.setObject("org_code",orgCode);
				p.setObject("auser_ctl_item",2);
				checkHelper.checkData("bs_lpn_stock", p, 2251799813685253L);
			}
		}
		DataTable bsLpnStockTable = new DataTable();
		// From here params holds exactly one stock row. scanSubCbMtrlLpnToValidate,
		// checkBeforeSave and save all read it back as get(0).
		bsLpnStockTable.add((DataRowImpl) bsLpnStockRow);
		params.setObject(BS_LPN_STOCK_TABLE,bsLpnStockTable);
		//查询母材的BOM信息
		String mtrlCode=bsLpnStockRow.getString("mtrl_code");

		// A BOM header matches when its complex_prod_code or its complex_mtrl_code equals the
		// parent material. Exactly one header must match; none and several fail with different
		// messages.
		DataTable dsCmpTable =getBsCmplexMtrlHdTable(orgCode, mtrlCode);
		//不存在抛出异常
		if(dsCmpTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("wms.msg.2208",new Object[]{lpn,mtrlCode});
			throw new BusinessException(errMsg);
		}
		//存在两条或两条以上记录<br/>
		if(dsCmpTable.size()>1) {
			String errMsg = messageHelper.getAsFormat("wms.msg.2210",new Object[]{lpn,mtrlCode});
			throw new BusinessException(errMsg);
		}
		DataRow dsCmpRow=dsCmpTable.get(0);
		//只取bom表的第一条
		String complexMtrlCode = dsCmpRow.getString("complex_mtrl_code");
		String complexProdCode = dsCmpRow.getString("complex_prod_code");
		//复合物料的BOM组合
		DataTable dsSubCmpTable=getBsComplexMtrl(orgCode, complexMtrlCode);
		//不存在抛出异常
		if(dsSubCmpTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("wms.msg.2211",new Object[]{lpn,complexMtrlCode});
			throw new BusinessException(errMsg);
		}
		//过滤用量大于零的行
		List<DataRowImpl> gt0DsSubCmpRowList=dsSubCmpTable.stream().filter(x->NumberUtils.greater(x.getNumeric("board_qty"), BigDecimal.ZERO)).collect(Collectors.toList());
		if(gt0DsSubCmpRowList.size()<=0) {
			String errMsg = messageHelper.getAsFormat("wms.msg.2209",new Object[]{lpn,complexMtrlCode});
			throw new BusinessException(errMsg);
		}
		//重新赋值
		dsSubCmpTable.clear();
		// The kept rows replace the table contents in place. Later steps therefore only ever see
		// lines with positive usage, which also keeps child quantities above zero.
		dsSubCmpTable.addRows(gt0DsSubCmpRowList);
		//母材物料与复合物料相同时按物料代码匹配，否则按物化货品代码匹配
		String  filedCls="mtrl_code";
		// E.g. a parent whose material equals complex_mtrl_code uses 'mtrl_code'. A parent matched
		// only through complex_prod_code uses 'prod_code', so children are matched and generated
		// by each line's prod_code.
		if(!mtrlCode.equals(complexMtrlCode)) {
			filedCls="prod_code";
		}
		//得到批属性
		DataTable bsLpnAttrTable = getBsLpnAttr(lpnId);
		
		// Hands the BOM header, the filtered lines, the matching field and the parent's lot
		// attributes to the following steps through params. The returned row stays empty on this
		// path.
		params.setObject("ds_cmp_row", new Params(dsCmpRow));
		params.setObject("ds_sub_cmp_table", dsSubCmpTable);
		params.setObject("filed_cls", filedCls);
		params.setObject("bs_lpn_attr_table", bsLpnAttrTable);
		return r;
	}

	
	
	/**
	 * FUNCTION 扫描子料lpn并校验
	 * 
	 * @param params
	 */
	public void scanSubCbMtrlLpnToValidate(DataRow params) {
		//校验必填参数
		checkHelper.checkParams(params, new String[]{"org_code","sub_mtrl_lpn_source","sub_cb_mtrl_lpn_qrcode","ds_cmp_row","ds_sub_cmp_table","filed_cls",BS_LPN_STOCK_TABLE,"bs_lpn_attr_table"},5L);

		String orgCode =params.getString("org_code");
		String subCbMtrlLpnQrcode=params.getString("sub_cb_mtrl_lpn_qrcode");
		// All of these were stored by scanCbMtrlLpnToValidate. The BOM line table is changed in
		// place, so each accepted child LPN stays recorded for later scans and for save.
		DataRow dsCmpRow = params.getObject("ds_cmp_row",DataRow.class);
		DataTable bsLpnStockTable=params.getObject(BS_LPN_STOCK_TABLE,DataTable.class);
		DataRow bsLpnStockRow=bsLpnStockTable.get(0);
		String bsLpnStockLpnId=bsLpnStockRow.getString("lpn_id");
		// 母材的LPN
		String lpn=bsLpnStockRow.getString("lpn");
		DataTable dsSubCmpTable=params.getObject("ds_sub_cmp_table",DataTable.class);
		String  filedCls=params.getString("filed_cls");
        DataTable dsAttrTable = params.getObject("bs_lpn_attr_table",DataTable.class);
		DataRow p=DataRowImpl.create();

		p.clear();
		//得到子料lpn
		p.setString("org_code",orgCode);
		p.setString("lpn_qrcode", subCbMtrlLpnQrcode);
		String subLpn=bsIdQrcodeService.getLpn(p);
		
		{
			// 查询子料LPN登记信息
			p.clear();
			p.setString("org_code",orgCode);
			p.setString("lpn", subLpn);
			// The child LPN must be registered (level 13L) in the request org and pass the
			// lpn_type status check with value 1. It must not be used yet and must carry a
			// material code.
			DataRow subLpnBsLpnRegRow=checkHelper.checkData("bs_lpn_reg", p,	13L);
			String subLpnOrgCode=subLpnBsLpnRegRow.getString("org_code");
			if (!orgCode.equals(subLpnOrgCode)){
				String lpnColumnName=this.messageHelper.getColumn("lpn");
				String orgCodeColumnName = this.messageHelper.getColumn("org_code");
				String errMsg = messageHelper.getAsFormat("common.column.stat.not.opt",new Object[]{lpnColumnName, subLpn, orgCodeColumnName, subLpnOrgCode});
				throw new BusinessException(errMsg);
			}
			//校验lpn状态
			this.checkHelper.checkStat(subLpnBsLpnRegRow, "lpn", "lpn_type", 1);
			if("y".equals(subLpnBsLpnRegRow.getString("is_lpn_used"))){
				String errMsg = this.messageHelper.getAsFormat("wms.msg.1378", new Object[]{subLpn});
				throw new BusinessException(errMsg);
			}
			//校验物料是否为空
			if(subLpnBsLpnRegRow.notExistsOrIsEmpty("mtrl_code")) {
				String errMsg = messageHelper.getAsFormat("wms.msg.2212",new Object[]{subLpn});
				throw new BusinessException(errMsg);
			}
			//校验所扫描的货品类型一致
			String cmpMtrlCode=dsCmpRow.getString("complex_mtrl_code");
			String subMtrlCode=subLpnBsLpnRegRow.getString("mtrl_code");
			//得到物化货品一样或者物料代码一样列表
			List<DataRowImpl> sameMtrlCodeOrProdCodeSubCmpRowList=dsSubCmpTable.stream().filter(x->subMtrlCode.equals(x.getString(filedCls))).collect(Collectors.toList());
			if(sameMtrlCodeOrProdCodeSubCmpRowList.size()<=0) {
				String errMsg = messageHelper.getAsFormat("wms.msg.2213",new Object[]{subLpn,subMtrlCode,cmpMtrlCode});
				throw new BusinessException(errMsg);
			}
			//校验序列lpn
			bsLpnCommonService.checkSeqLpn(subLpn,orgCode);
			//校验lpn是否在库存中存在
			p.clear();
			p.setString("org_code",orgCode);
			p.setString("lpn", subLpn);
			// A child LPN may not have stock yet; it only gets stock when save inserts it.
			DataRow subLpnBsLpnStockRow=checkHelper.checkData("bs_lpn_stock", p,0L);
			if(null!=subLpnBsLpnStockRow){
				String errMsg = messageHelper.getAsFormat("wms.msg.2214",new Object[]{subLpn});
				throw new BusinessException(errMsg);
			}

			//校验当前拆分lpn是否在table存在
			boolean lpnAnyMatch=dsSubCmpTable.stream().anyMatch(x->subLpn.equals(x.getString("lpn")));
			if(lpnAnyMatch) {
				String errMsg = messageHelper.getAsFormat("wms.msg.2215",new Object[]{subLpn});
				throw new BusinessException(errMsg);
			}
			//校验当前物料是否已经扫描，且使用LPN不一致
            Map<String,List<String>> hasScanMtrlAndLpnMap=dsSubCmpTable.stream().filter(x->x.existsAndNotEmpty("lpn")).collect(Collectors.groupingBy(x->x.getString("mtrl_code"),Collectors.mapping(x->x.getString("lpn"), Collectors.toList())));
			List<String> tmpList=hasScanMtrlAndLpnMap.get(subMtrlCode);
            if(null!=tmpList && !tmpList.contains(subLpn)){
            	String tmpLpn=tmpList.get(0);
				String errMsg = this.messageHelper.getAsFormat("wms.msg.2216",new Object[]{subMtrlCode,tmpLpn});
				throw new BusinessException(errMsg);
            }
            //判断子料Lpn与源头LPN RMA标识一致性
			boolean lpnIsRma = dsAttrTable.stream().anyMatch(filterLpnAttrTypeWith(1));
			String subLpnIsRma = subLpnBsLpnRegRow.getString("is_rma");
			if(lpnIsRma && !"y".equals(subLpnIsRma)) {
				String errMsg = this.messageHelper.getAsFormat("wms.msg.2217",new Object[]{subLpn,lpn});
				throw new BusinessException(errMsg);
			}
			// Lines are bound only after every check has passed, so a rejected scan leaves the BOM
			// lines untouched.
			sameMtrlCodeOrProdCodeSubCmpRowList.forEach(x->x.setObject("lpn", subLpn));
			//记录已扫描的子料lpn登记信息
			DataTable subLpnRegTable =null;
			// Registration rows of accepted children accumulate across scans in sub_lpn_reg_table;
			// current_sub_lpn_reg_row holds only the latest one.
			if(params.existsAndNotEmpty("sub_lpn_reg_table")){
				subLpnRegTable=params.getObject("sub_lpn_reg_table",DataTable.class);
			}else{
				subLpnRegTable= new DataTable();
			}
			subLpnRegTable.add((DataRowImpl)subLpnBsLpnRegRow);

			params.setObject("sub_lpn_reg_table", subLpnRegTable);
			params.setObject("current_sub_lpn_reg_row",new Params(subLpnBsLpnRegRow));
			return ;
		}
	}
		
	/**
	 * 母材拆分保存前检查<br/>
	 *
	 * @param params
	 */
	public void checkBeforeSave(DataRow params){
		//校验必填参数
		checkHelper.checkParams(params, new String[]{"org_code","sub_mtrl_lpn_source","ds_cmp_row","ds_sub_cmp_table","filed_cls",BS_LPN_STOCK_TABLE,"bs_lpn_attr_table"},5L);
		// Repeats, just before saving, the control check with auser_ctl_item 2 on the parent stock
		// that the first scan runs only when neither is_ext nor external_invok is 'y'.
		String orgCode =params.getString("org_code");
		String subMtrlLpnSource=params.getString("sub_mtrl_lpn_source");
		DataTable bsLpnStockTable=params.getObject(BS_LPN_STOCK_TABLE,DataTable.class);		
		DataRow bsLpnStockRow=bsLpnStockTable.get(0);
		// 母材的LPNId
		String lpnId=bsLpnStockRow.getString("lpn_id");
		//校验当前用户对该Lpn的拆分管控权限
		DataRow p=DataRowImpl.create();
		p.setObject("lpn_id", lpnId);
		p.setObject("org_code",orgCode);
		p.setObject("auser_ctl_item",2);
		checkHelper.checkData("bs_lpn_stock", p,2251799813685253L);
		
	}
	
	
	/**
	 * FUNCTION 母材拆分保存
	 * 
	 * @param params
	 */
	@MasterTransactional
	public void save(DataRow params) {
		//校验必填参数
		checkHelper.checkParams(params, new String[]{"org_code","sub_mtrl_lpn_source","ds_cmp_row","ds_sub_cmp_table","filed_cls",BS_LPN_STOCK_TABLE,"bs_lpn_attr_table"},5L);

		String orgCode =params.getString("org_code");
		String subMtrlLpnSource=params.getString("sub_mtrl_lpn_source");
		DataTable bsLpnStockTable=params.getObject(BS_LPN_STOCK_TABLE,DataTable.class);		
		DataRow bsLpnStockRow=bsLpnStockTable.get(0);
		DataRow dsCmpRow = params.getObject("ds_cmp_row",DataRow.class);
		DataTable dsSubCmpTable=params.getObject("ds_sub_cmp_table",DataTable.class);
		String  filedCls=params.getString("filed_cls");
		// 母材的LPNId
		String lpnId=bsLpnStockRow.getString("lpn_id");
		//客户代码
		String custCode=bsLpnStockRow.getString("cust_code");
		//母材物料代码
		String mtrlCode=bsLpnStockRow.getString("mtrl_code");
        DataTable dsAttrTable=params.getObject("bs_lpn_attr_table",DataTable.class);
        DataRow p=DataRowImpl.create();

		p.clear();
		p.setObject("lpn_id", lpnId);
		// Reloads the parent stock by lpn_id alone with level 5L. This row is passed to
		// getRuleAndPrintTemp, while quantities and other fields below still come from the
		// scan-time row in params.
		DataRow dsStockRow = checkHelper.checkData("bs_lpn_stock", p, 5L);
		//先判断是否为COB自动拆分
		Optional<DataRowImpl> lpnattrTypeThreeOptional =dsAttrTable.stream().filter(filterLpnAttrTypeWith(3)).findFirst();
		
			
		// A lot attribute of type 3 holds an order code in lpnattr_value. Its non-complex
		// sub-orders override sku, lot number, customer and mo_code on BOM lines with the same
		// prod_code before any LPN or stock is written.
		if(lpnattrTypeThreeOptional.isPresent()) {
				DataRowImpl tmpAttrRow=lpnattrTypeThreeOptional.get();
				String lpnattrValue=tmpAttrRow.getString("lpnattr_value");
				//查询COB工单信息
				DataTable dsSubMoTable = getBsMoWithComplexMoCode(orgCode,lpnattrValue);
				
				//用COB工单信息更新BOM组合的sku、批号、客户及工单
				iteratordsSubMoToUpdateDsSubCmp(bsLpnStockRow,dsSubMoTable,dsSubCmpTable);
				
		}		
		//得到规则代码和单据模板代码组合DataRow
		DataRow ruleAndPrintTempResult=getRuleAndPrintTemp(orgCode,dsStockRow,dsAttrTable);
		// crt_lpn and prt_temp are org parameter codes: bsp013 and bsp014, or bsp016 and bsp017
		// for an RMA parent. Their values are read from bsOrgPrmService only in auto mode.
		String crtLpn=ruleAndPrintTempResult.getString("crt_lpn");
		String prtTemp=ruleAndPrintTempResult.getString("prt_temp");
		// A template code passed by the caller wins. Otherwise auto mode falls back to the org
		// parameter, and manual mode hands back null in prt_temp_value.
		String prtTempValue=params.existsAndNotEmpty("prt_template_code")?params.getString("prt_template_code"):null;
		//获得物料集合
		Set<String>  dsSubCmpMtrlCodeSet = dsSubCmpTable.stream().map(x->x.getString("mtrl_code")).collect(Collectors.toSet());
		//获得物化集合
		Set<String>  dsSubCmpProdCodeSet = dsSubCmpTable.stream().map(x->x.getString("prod_code")).collect(Collectors.toSet());

		// Material and prod codes go into one lookup list, so cust-material and bs_mtrl rows are
		// present for whichever field filed_cls selects.
		List<String> mtrlCodeList=new ArrayList<String>();
		mtrlCodeList.addAll(dsSubCmpMtrlCodeSet);
		mtrlCodeList.addAll(dsSubCmpProdCodeSet);
		//查询物料客户代码
		List<DataRow> bsCustMtrltfInfoRowList = this.getCustMtrltfInfoBatch(orgCode,custCode, mtrlCodeList);
		//查询物料主档信息
		List<DataRow> bsMtrlInfoRowList = this.getBsMtrlInfoBatch(orgCode,mtrlCodeList);
		//自动拆分时生成子lpn<br/>
		if(SOURCE_VALUE_AUTO.equals(subMtrlLpnSource) ) {
			// Auto mode: every BOM line gets a newly generated LPN, replacing any LPN bound by
			// scanning. All registration rows are inserted in one batch before stock is written.
			String crtLpnValue=null;
			crtLpnValue=bsOrgPrmService.getString(orgCode, crtLpn,true);
			
			if(StringUtils.isEmpty(prtTempValue)) {
				prtTempValue=bsOrgPrmService.getString(orgCode, prtTemp,true);
			}
			//产生lpn<br/>
			List<DataRow> newLpnRegRowList=new ArrayList<DataRow>();
			Optional<DataRowImpl> lpnAttrOneOptinal=dsAttrTable.stream().filter(filterLpnAttrTypeWith(1)).findFirst();
			DataRow tmpBsLpnAttrTypeOneRow=null;
			if(lpnAttrOneOptinal.isPresent()) {
				tmpBsLpnAttrTypeOneRow=lpnAttrOneOptinal.get();
			}
			for(DataRow dsSubCmpRow:dsSubCmpTable.getRows()){
				String amtrlCode = dsSubCmpRow.getString(filedCls);

				String acustMtrlCode = getCustMtrlCode(orgCode, custCode, amtrlCode,bsCustMtrltfInfoRowList);
				// createNewLpn throws when the rule yields no code, so one failed line stops the
				// whole save.
				String anewLpn =  createNewLpn(orgCode,amtrlCode,acustMtrlCode,crtLpnValue,bsLpnStockRow );
				dsSubCmpRow.setObject("lpn", anewLpn);
				DataRow bsLpnRegWithNewLpnRow=createBsLpnRegWithNewLpnRow(orgCode,amtrlCode,acustMtrlCode,bsLpnStockRow,dsSubCmpRow,dsAttrTable,bsMtrlInfoRowList);
				newLpnRegRowList.add(bsLpnRegWithNewLpnRow);
			}
			//插入lpn
			masterDaoHelper.insertTable("bs_lpn_reg", newLpnRegRowList);
		}
		//释放lpn<br/>
		p.clear();
		p.setString("aorg_code",orgCode);
		p.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
		// Releases the parent's dynamic TS lock before the MSD handling and before the parent
		// stock is emptied.
		wmsTsHdCustomService.releaseDynamicTsLpn(p);
	
		//调用MSD拆包及处置lpn
		invokeUnPackAndDisposeLpnThcOut(orgCode,bsLpnStockRow);
		//重新查询源Lpn最新库存
		p.clear();
		p.setObject("lpn_id", bsLpnStockRow.getString("lpn_id"));
		// Read again after the MSD calls, this row supplies only msd_stat to non-MSD children.
		// Quantities and other copied fields still come from the scan-time row.
		DataRow newBsLpnStockRow=this.checkHelper.checkData("bs_lpn_stock", p,5L);
		// Empties the parent before any child stock is inserted. The returned update row is
		// attached to the parent log later in save.
		DataRow updateBsLpnStockParam = this.updateBsLpnStockToUsedUp(orgCode, bsLpnStockRow);
		//循环子基材，将 sub_lpn_stock_row 存放到dsSubCmpRow
		for(DataRow dsSubCmpRow:dsSubCmpTable.getRows()){
			//子基材物料代码
			String amtrlCode = dsSubCmpRow.getString(filedCls);
			//插入子lpn库存
			DataRow subLpnStockRow = insertSubLpnStockRow(orgCode,amtrlCode,bsLpnStockRow,newBsLpnStockRow,dsSubCmpRow,bsCustMtrltfInfoRowList,bsMtrlInfoRowList);
			// The inserted row is kept on the BOM line because insertBsTranIn and
			// insertSubLpnBsLog read it back from there.
			dsSubCmpRow.setObject("sub_lpn_stock_row", subLpnStockRow);
			//拷贝bs_lpn_attr,及msd
			copyBsLpnAttrAndMsdInfo(orgCode, bsLpnStockRow, subLpnStockRow,dsAttrTable,bsMtrlInfoRowList);
			//更新lpn登记信息
			updateSubLpnReg(orgCode,dsSubCmpRow);
		}
		
		//新增事务：BS0037 母材扣减
		insertBsTranOut(orgCode,bsLpnStockRow);
		//新增事务：BS0036 子料产出
		insertBsTranIn(orgCode, bsLpnStockRow.getNumeric("lpn_qty"),dsSubCmpTable);
		//新增LPN续行<br/>
		insertLpnBsLog(orgCode,bsLpnStockRow,updateBsLpnStockParam);
		//子LPN续行<br/>
		insertSubLpnBsLog(orgCode,bsLpnStockRow, dsSubCmpTable);
		//返回模板代码参数<br/>
		params.setObject("prt_temp_value", prtTempValue);
	}


	
	/**
	 * 打印标签，更新子lpn登记为已打印
	 * 
	 * @param params
	 */
	@Deprecated
	public void printLabel(DataRow params) {
		//校验必填参数
		checkHelper.checkParams(params, new String[]{"org_code","sub_mtrl_lpn_source","ds_cmp_row","filed_cls"},5L);

		String orgCode =params.getString("org_code");
		String subMtrlLpnSource=params.getString("sub_mtrl_lpn_source");
		// 自动拆分<br/>
		if(SOURCE_VALUE_AUTO.equals(subMtrlLpnSource)){
			// Auto mode also needs a template code and the stock, BOM and attribute tables. Each
			// BOM line's LPN is then marked printed with its print count raised by one. Manual
			// mode writes nothing.
			checkHelper.checkParams(params, new String[]{"prt_template_code","ds_sub_cmp_table",BS_LPN_STOCK_TABLE,"bs_lpn_attr_table"},5L);
			String prtTemplateCode = params.getString("prt_template_code");
			DataTable dsSubCmpTable=params.getObject("ds_sub_cmp_table",DataTable.class);
			DataTable bsLpnStockTable=params.getObject(BS_LPN_STOCK_TABLE,DataTable.class);
			dsSubCmpTable.forEach(x->{
				String subLpn = x.getString("lpn");
				// Looks the child registration up in the passed table by lpn, falling back to the
				// database.
				DataRow subLpnRegRow = this.filterOrQueryBsLpnRegRow(subLpn,bsLpnStockTable);
				String lpnId = subLpnRegRow.getString("lpn_id");
				DataRow subLpnStockRow = this.filterOrQueryBsLpnStockRow(orgCode,lpnId,bsLpnStockTable);
				//打印<br/>
				updateBsLpnRegToPrinted(orgCode,subLpn,subLpnRegRow);
			});
		}
	}

	
	/**
	 * 查询子lpn登记信息<br/>
	 * 
	 * @param lpn 子lpn号码
	 * @param subLpnRegTable 已有的lpn数据
	 * @return
	 */
	private DataRow filterOrQueryBsLpnRegRow(String lpn,DataTable subLpnRegTable){
		// Returns the first row in the table with a matching lpn. Otherwise bs_lpn_reg is queried
		// by lpn alone with level 5L.
		DataRow subLpnRegRow=null;
		//先从已有数据中按lpn查找
		Optional<DataRowImpl> subLpnFirstOptional=subLpnRegTable.stream().filter(x->lpn.equals(x.getString("lpn"))).findFirst();
		if(subLpnFirstOptional.isPresent()) {
			subLpnRegRow=subLpnFirstOptional.get();	
		}else {
			//不存在则从数据库中查询
			subLpnRegRow = DataRowImpl.create();
			subLpnRegRow.setObject("lpn", lpn);
			subLpnRegRow = this.checkHelper.checkData("bs_lpn_reg", subLpnRegRow, 5L);
		}
		return subLpnRegRow;
	}

	/**
	 * 查询子lpn库存<br/>
	 * 
	 * @param orgCode 组织代码
	 * @param lpnId lpn的ID
	 * @param bsLpnStockTable 已有的库存数据
	 * @return
	 */
	private DataRow filterOrQueryBsLpnStockRow(String orgCode,String lpnId ,DataTable bsLpnStockTable){
		DataRow resultRow=null;
		// Compares rows by org_code and lpn_id concatenated into one string. A miss falls back to
		// bs_lpn_stock by org and lpn_id with level 5L.
		String tmpStr=orgCode+lpnId;
		Optional<DataRowImpl> findFirstOptional=bsLpnStockTable.stream().filter(x->tmpStr.equals(x.getString("org_code")+x.getString("lpn_id"))).findFirst();
		if(findFirstOptional.isPresent()) {
			resultRow=findFirstOptional.get();
		}else {
			resultRow = DataRowImpl.create();
			resultRow.setObject("org_code", orgCode);
			resultRow.setObject("lpn_id", lpnId);
			resultRow = this.checkHelper.checkData("bs_lpn_stock", resultRow, 5L);
		}
		return resultRow;
	}
	
	/**
	 * 根据lpn号去更新子LPN登记信息为打印
	 * 
	 * @param orgCode 组织代码
	 * @param subLpn  子lpn号码
	 * @param subLpnRegRow 子lpn登记信息
	 */
	private void updateBsLpnRegToPrinted(String orgCode,String subLpn,DataRow subLpnRegRow) {
		// The new print_cn is the stored count plus one, e.g. 2 becomes 3. The old_ values pass
		// the row's current lpn and print fields alongside the new ones, the shape every
		// updateTable call in this class uses.
		int printCn=subLpnRegRow.getInt("print_cn");
		DataRow p=DataRowImpl.create();
		p.setObject("is_print", "y");
		p.setObject("print_by", requestHelper.getUser().getUserCode());
		p.setObject("print_date", masterDaoHelper.getServerDateTime() );
		p.setObject("print_cn", printCn+1);
		p.setObject("old_lpn", subLpnRegRow.getObject("lpn"));
		p.setObject("old_is_print", subLpnRegRow.getObject("is_print"));
		p.setObject("old_print_by", subLpnRegRow.getObject("print_by"));
		p.setObject("old_print_date", subLpnRegRow.getObject("print_date"));
		p.setObject("old_print_cn", subLpnRegRow.getObject("print_cn"));
		this.masterDaoHelper.updateTable("bs_lpn_reg", p);
	}
	
	/**
	 * 插入子lpn库存<br/>
	 */
	private DataRow insertSubLpnStockRow(String orgCode,String amtrlCode,DataRow bsLpnStockRow,DataRow newBsLpnStockRow,DataRow dsSubCmpRow ,List<DataRow> bsCustMtrltfRowList,List<DataRow> bsMtrlInfoRowList){

		//取BOM用量
		BigDecimal boardQty = dsSubCmpRow.getNumeric("board_qty");
		//计算新的Lpn数量
		BigDecimal tmpLpnQty = bsLpnStockRow.getNumeric("lpn_qty");
		// E.g. a parent lpn_qty of 12 and board_qty of 3 gives a child quantity of 36, used for
		// both init_lqty and lpn_qty.
		BigDecimal subLpnQty = NumberUtils.multiply(tmpLpnQty, boardQty);
		//客户代码
		String custCode=bsLpnStockRow.getString("cust_code");
		//客户物料代码
		String acustMtrlCode = getCustMtrlCode(orgCode,custCode,amtrlCode, bsCustMtrltfRowList);
		//得到物料主表
		String subMtrlCode=dsSubCmpRow.getString("mtrl_code");
		// is_msd is looked up by the line's mtrl_code; a material missing from the fetched bs_mtrl
		// rows counts as 'n'.
		Optional<DataRow> subMtrlCodeFindFirstOptional=bsMtrlInfoRowList.stream().filter(x->subMtrlCode.equals(x.getString("mtrl_code"))).findFirst();
		String subMtrlCodeIsMsd="n";
		if(subMtrlCodeFindFirstOptional.isPresent()) {
			subMtrlCodeIsMsd=subMtrlCodeFindFirstOptional.get().getString("is_msd");
		}

		// Starts from every parent stock column, then overrides identity, type, material,
		// quantities, storage location, customer material, MSD state, customer, sku and lot.
		// Everything else is inherited from the parent.
		DataRow p=DataRowImpl.create();
		// 复制源头库存
		p.addAll(bsLpnStockRow);
		//子基材Lot_Id
		p.setObject("lpn_id", uuidHelper.next());
		p.setObject("org_code", orgCode);
		// 子基材批号
		p.setObject("lpn", dsSubCmpRow.getObject("lpn"));
		//lpn类型
		p.setObject("lpn_type",1);
		p.setObject("mtrl_code", amtrlCode);
		//批次初始总量
		p.setObject("init_lqty", subLpnQty);
		//子Lot当前数量
		p.setObject("lpn_qty", subLpnQty);
		//储位代码
		p.setObject("storeloc_code", null);
		// 客户物料代码
		p.setObject("cust_mtrl_code", acustMtrlCode);
		//msd物料初始化msd状态，否则沿用源lpn的msd状态
		if(StringUtils.equals("y", subMtrlCodeIsMsd)) {
			// An MSD child starts at msd_stat 1. A non-MSD child takes the parent's msd_stat as
			// read after the MSD unpack or dispose calls.
			p.setObject("msd_stat", 1);
		}else {
			p.setObject("msd_stat", newBsLpnStockRow.getObject("msd_stat"));
		}
		
		// Values written by the sub-order override win; empty ones fall back to the parent's.
		p.setObject("cust_code", dsSubCmpRow.existsAndNotEmpty("cust_code") ? dsSubCmpRow.getString("cust_code") : bsLpnStockRow.getString("cust_code"));
		p.setObject("sku_code", dsSubCmpRow.existsAndNotEmpty("prod_sku_code") ? dsSubCmpRow.getObject("prod_sku_code") : bsLpnStockRow.getObject("sku_code"));
		p.setObject("lotno", dsSubCmpRow.existsAndNotEmpty("prod_lotno") ? dsSubCmpRow.getObject("prod_lotno") : bsLpnStockRow.getObject("lotno"));

		// ext_lpn and the audit and remark columns are nulled explicitly so the child does not
		// inherit them from the parent row.
		p.setNull("ext_lpn","created_by", "created_date" ,"updated_by", "updated_date" , "remark");

		masterDaoHelper.insertTable("bs_lpn_stock", p);
		// Returns the inserted child stock, including its new lpn_id, so attributes, MSD records,
		// transactions and logs can refer to it.
		return p;

	}
	
	/**
	 * 拷贝bs_lpn_attr,及msd
	 * 
	 * @param orgCode 组织代码
	 * @param lpnStockRow 源头lpn
	 * @param subLpnStockRow 子lpn
	 * @param dsAttrTable  属性表
	 * @param bsMtrlInfoRowList 物料主表
	 */
	private void copyBsLpnAttrAndMsdInfo(String orgCode,DataRow lpnStockRow, DataRow subLpnStockRow, DataTable dsAttrTable, List<DataRow> bsMtrlInfoRowList) {
		//拷贝bs_lpn_attr 
		List<DataRow> subLpnAttrRowList=new ArrayList<DataRow>();
		// Every parent lot attribute, including the RMA and order ones, is duplicated under the
		// child's lpn_id.
		dsAttrTable.forEach(x->{
			  DataRow subLpnAttrRow = DataRowImpl.create();
			  subLpnAttrRow.addAll(x);
			  subLpnAttrRow.setObject("lpn_id", subLpnStockRow.getObject("lpn_id"));
			  subLpnAttrRowList.add(subLpnAttrRow);
		});
		masterDaoHelper.insertTable("bs_lpn_attr",subLpnAttrRowList);
		
		String mtrlCode=subLpnStockRow.getString("mtrl_code");
		String tmpStr=orgCode+mtrlCode;
		//从物料列表中筛选单条
		Optional<DataRow> findFirstOptional=bsMtrlInfoRowList.stream().filter(x->tmpStr.equals(x.getString("org_code")+x.getString("mtrl_code"))).findFirst();
		// The child's material must be among the bs_mtrl rows fetched for this save; otherwise the
		// save fails with an undefined-material message for the org.
		if(!findFirstOptional.isPresent()) {
			String mtrlCodeColumnName=this.messageHelper.getColumn("mtrl_code");
			String errMsg=this.messageHelper.getAsFormat("common.undefined.with.org", new Object[] {mtrlCodeColumnName,mtrlCode,orgCode});
			throw new BusinessException(errMsg);
		}
		DataRow bsMtrlRow=findFirstOptional.get();
		String isMsd=bsMtrlRow.getString("is_msd");
		// For an MSD material the parent's MSD record is first checked, then copied to the child
		// using its new lpn_id and lpn.
		if("y".equals(isMsd)) {
			DataRow p=DataRowImpl.create();
			p.setObject("asrc_lpn_id", lpnStockRow.getObject("lpn_id"));
			p.setObject("adest_lpn_id", subLpnStockRow.getObject("lpn_id"));
			p.setObject("adest_lpn", subLpnStockRow.getObject("lpn"));
			p.setObject("amtrl_code", subLpnStockRow.getObject("mtrl_code"));
			//校验并复制MSD记录
			wmsMsdManageService.checkWmsCopMsdRecordForSplit(p);
			wmsMsdManageService.wmsCopMsdRecordForSplit(p);
		}	
	}
	
	/**
	 * 更新子lpn登记为已使用
	 * 
	 * @param orgCode
	 * @param dsSubCmpRow
	 */
	private void updateSubLpnReg(String orgCode,DataRow dsSubCmpRow) {
		DataRow p=DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("lpn", dsSubCmpRow.getObject("lpn"));
		// Level 0L gives null when the child is not registered, and then nothing is updated.
		// Otherwise the child is marked used by the current user at server time, with old_ values
		// holding its previous state.
		DataRow subLpnRegRow=checkHelper.checkData("bs_lpn_reg", p,0L);
		if(null!=subLpnRegRow){
			p.clear();
			p.setObject("is_lpn_used","y");
			p.setObject("used_by", requestHelper.getUser().getUserCode());
			p.setObject("used_date", masterDaoHelper.getServerDateTime() );
			p.setObject("old_lpn", subLpnRegRow.getObject("lpn"));
			p.setObject("old_is_lpn_used", subLpnRegRow.getObject("is_lpn_used"));
			p.setObject("old_used_by", subLpnRegRow.getObject("used_by"));
			p.setObject("old_used_date", subLpnRegRow.getObject("used_date"));
			masterDaoHelper.updateTable("bs_lpn_reg", p);
		}
		
	}
	
	/**
	 * 新增母材扣减事务
	 * 
	 * @param orgCode 组织代码
	 * @param bsLpnStockRow 批次库存
	 */
	private void insertBsTranOut(String orgCode,DataRow bsLpnStockRow){
		DataRow p=DataRowImpl.create();
		p.setString("org_code",orgCode);
		// Each transaction gets a new code from the BS_TRX_CODE document rule.
		p.setString("dn_rule_code","BS_TRX_CODE");
		//产生单据
		String aTrxCode=bsService.createCode(p);
		//插入库存事务
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("trx_code",aTrxCode);
		p.setObject("trx_seq",1);
		// BS0037 with io_type 2 records the whole scan-time parent quantity going out.
		// opt_src_type 117 is the same value the child transactions use.
		p.setObject("trx_type", "BS0037");
		p.setObject("trx_date", masterDaoHelper.getServerDateTime() );
		p.setObject("trx_by", requestHelper.getUser().getUserCode());
		p.setObject("opt_src_type", 117);
		p.setObject("trx_qty", bsLpnStockRow.getObject("lpn_qty"));
		p.setObject("io_type", 2);
		p.addAll(bsLpnStockRow,new String[] {"lpn_id","lpn","mtrl_code","store_code","erp_lotno","sku_code"});
		p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
		p.setObject("is_vmtran", "n");
		masterDaoHelper.insertTable("bs_mtrl_tran", p);
		// A storage-location transaction is added only when the parent had a storeloc_code.
		// Children never get one, since insertSubLpnStockRow nulls their storeloc_code.
		if(bsLpnStockRow.existsAndNotEmpty("storeloc_code")){
			insertBsStorelocTran(bsLpnStockRow,p);
		}	
	}
	
	/**
	 * 新增储位事务
	 * 
	 * @param bsLpnStockRow 批次库存
	 * @param bsMtrlTranRow 批次库存的事务
	 */
	private void insertBsStorelocTran(DataRow bsLpnStockRow,DataRow bsMtrlTranRow) {
		DataRow p=DataRowImpl.create();
		p.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
		// Copies the shared fields from the material transaction just built, so quantity,
		// direction, user and date match it; the location comes from the parent stock.
		p.addAll(bsMtrlTranRow, new String[] {"org_code","trx_date","trx_by","opt_src_type","trx_qty","io_type","lpn_id","lpn","mtrl_code","store_code"});
		p.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
		masterDaoHelper.insertTable("bs_storeloc_tran", p);
	}
	
	/**
	 * 新增子lpn产出事务
	 * 
	 * @param orgCode 组织代码
	 * @param lpnQty  lpn数量
	 * @param dsSubCmpTable bom组合
	 */
	private void insertBsTranIn(String orgCode,BigDecimal lpnQty,DataTable dsSubCmpTable) {
		for(DataRow dsSubCmpRow:dsSubCmpTable.getRows()) {
			BigDecimal boardQty = dsSubCmpRow.getNumeric("board_qty");	 
			// E.g. board_qty 3 on a 10-unit parent gives a BS0036 in-transaction of 30 with
			// io_type 1 and its own document code.
			BigDecimal trxQty =  NumberUtils.multiply(boardQty, lpnQty);

			// Needs save to have stored sub_lpn_stock_row on each line first, because the lpn_id,
			// lpn, material, store, ERP lot and sku come from that child stock row.
			DataRow subLpnStockRow = dsSubCmpRow.getObject("sub_lpn_stock_row",DataRow.class);
			DataRow p=DataRowImpl.create();
			p.setString("org_code",orgCode);
			p.setString("dn_rule_code","BS_TRX_CODE");
			//产生单据
			String aTrxCode=bsService.createCode(p);
			//插入库存事务
			p.clear();
			p.setObject("org_code", orgCode);
			p.setObject("trx_code",aTrxCode);
			p.setObject("trx_seq",1);
			p.setObject("trx_type", "BS0036");
			p.setObject("trx_date", masterDaoHelper.getServerDateTime() );
			p.setObject("trx_by", requestHelper.getUser().getUserCode());
			p.setObject("opt_src_type", 117);
			p.setObject("trx_qty", trxQty);
			p.setObject("io_type", 1);
			p.addAll(subLpnStockRow,new String[] {"lpn_id","lpn","mtrl_code","store_code","erp_lotno","sku_code"});
			p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
			p.setObject("is_vmtran", "n");
			masterDaoHelper.insertTable("bs_mtrl_tran", p);

		}	
	}

	
	/**
	 * 新增Lpn续行<br/>
	 * 
	 * @param orgCode 组织代码
	 * @param bsLpnStockRow 批次库存
	 * @param updateBsLpnStockParam
	 */
	private void insertLpnBsLog(String orgCode,DataRow bsLpnStockRow,DataRow updateBsLpnStockParam){
		BsLogDto bsLog = new BsLogDto();
		DataRow body = bsLog.getBody();
		body.setObject("org_code", orgCode);
		body.setObject("evt_code", "EVT_WMS00062");
		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by",  requestHelper.getUser().getUserCode());
		body.addAll(bsLpnStockRow, new String[] { "lpn_id", "lpn", "mtrl_code"});
		//lpn实际数量
		body.setObject("lpn_qty", BigDecimal.ZERO );
		body.setObject("lpn_qty_bf", bsLpnStockRow.getObject("lpn_qty"));

		bsLog.add("bs_lpn_stock").addAll(updateBsLpnStockParam);
		bsService.insertBsLog(bsLog);
	}
	
	/**
	 * 插入子续行记录
	 * 
	 * @param orgCode 组织代码
	 * @param bsLpnStockRow 源头批次库存
	 * @param dsSubCmpTable bom组合
	 */
	private void insertSubLpnBsLog(String orgCode,DataRow  bsLpnStockRow ,DataTable dsSubCmpTable) {
		for(DataRow dsSubCmpRow:dsSubCmpTable.getRows()){
			DataRow subLpnStockRow = dsSubCmpRow.getObject("sub_lpn_stock_row",DataRow.class);
			BigDecimal lpnQty = bsLpnStockRow.getNumeric("lpn_qty");
			BigDecimal boardQty = dsSubCmpRow.getNumeric("board_qty");
			BsLogDto bsLog = new BsLogDto();
			DataRow body = bsLog.getBody();
			body.setObject("org_code", orgCode);
			body.setObject("evt_code", "EVT_WMS00062");
			body.setObject("evt_date", masterDaoHelper.getServerDateTime());
			body.setObject("evt_by",  requestHelper.getUser().getUserCode());
			body.addAll(subLpnStockRow, new String[] { "lpn_id", "lpn", "mtrl_code"});
			//lpn实际数量
			body.setObject("lpn_qty", NumberUtils.multiply(boardQty, lpnQty));
			body.setObject("lpn_qty_bf",  BigDecimal.ZERO );

			bsLog.add("bs_lpn_stock").addAll(subLpnStockRow);
			bsService.insertBsLog(bsLog);
		}
	}
	
	/**
	 * 生成新Lpn
	 * 
	 * @param orgCode 组织代码
	 * @param aMtrlCode 物料代码
	 * @param acustMtrlCode 客户物料代码
	 * @param crtLpnValue  lpn参数
	 * @param bsLpnStockRow 源头lpn
	 */
	private String createNewLpn(String orgCode,String aMtrlCode,String acustMtrlCode,String crtLpnValue,DataRow bsLpnStockRow ) {
		String result =null;
		DataRow p=DataRowImpl.create();
		// The label rule receives all parent stock columns plus the rule value, the child material
		// and the customer material code. Only the first generated code is used.
		p.addAll(bsLpnStockRow);
		p.setObject("org_code", orgCode);
		p.setObject("label_rule_code", crtLpnValue);
		p.setObject("mtrl_code", aMtrlCode);
		p.setObject("cust_mtrl_code", acustMtrlCode);
		List<String> resultList=bsService.createLabelCode(p);
		if(!resultList.isEmpty()) {
			result=resultList.get(0);
		}
		
		// An empty result list and an empty first code are both rejected, with the rule value
		// named in the message.
		if(StringUtils.isEmpty(result)) {
			String errMsg = messageHelper.getAsFormat("wms.msg.2225",new Object[]{crtLpnValue});
			throw new BusinessException(errMsg);
		}
		
		// The generated code is also passed with the parent stock to checkAutoCreateLpn before it
		// is returned.
		this.bsLpnCommonService.checkAutoCreateLpn(bsLpnStockRow, result);
		return result;
	}
	
	
	@Deprecated
	public String createNewLPN(String orgCode,String aMtrlCode,String acustMtrlCode,String crtLpnValue,DataRow bsLpnStockRow ) {
		// Public deprecated alias that delegates unchanged to createNewLpn.
		return this.createNewLpn(orgCode, aMtrlCode, acustMtrlCode, crtLpnValue, bsLpnStockRow);
	}
	
	/**
	 * 创建 BsLpnReg dataRow通过newlpn
	 * 
	 * @param orgCode 组织代码
	 * @param amtrlCode 子料代码
	 * @param custMtrlCode 客户物料代码
	 * @param bsLpnStockRow 源头的批次库存
	 * @param dsSubCmpRow bom组合关联
	 * @param dsAttrTable 属性
	 * @param bsMtrlRowList 物料列表
	 * @return
	 */
	private DataRow createBsLpnRegWithNewLpnRow(String orgCode,String amtrlCode,String custMtrlCode,DataRow bsLpnStockRow,DataRow dsSubCmpRow,DataTable dsAttrTable,List<DataRow> bsMtrlRowList) {
		DataRow tmpInsert=DataRowImpl.create();
		Optional<DataRow> mtrlCodeOptional=bsMtrlRowList.stream().filter(x->amtrlCode.equals(x.getString("mtrl_code"))).findFirst();
		// pack_qty falls back to zero when the child material is not among the fetched bs_mtrl
		// rows.
		BigDecimal packQty=mtrlCodeOptional.isPresent()?mtrlCodeOptional.get().getNumeric("pack_qty"):BigDecimal.ZERO;
		BigDecimal boardQty=dsSubCmpRow.getNumeric("board_qty");
		BigDecimal lpnQty=bsLpnStockRow.getNumeric("lpn_qty");
		Optional<DataRowImpl> lpnattrTypeOneOptional=dsAttrTable.stream().filter(filterLpnAttrTypeWith(1)).findFirst();
		// is_rma is 'y' exactly when the parent has a type-1 lot attribute.
		String isRma=lpnattrTypeOneOptional.isPresent()?"y":"n";
		tmpInsert.setObject("org_code", orgCode);
		tmpInsert.setObject("lpn" , dsSubCmpRow.getString("lpn"));
		tmpInsert.setObject("lpn_type", 1);
		tmpInsert.setObject("mtrl_code",amtrlCode);
		// Purchase, supplier, manufacturer, country, manufacturing date and dc columns are carried
		// over from the parent stock.
		tmpInsert.addAll(bsLpnStockRow, new String[] {"po_code","sup_code","sup_mtrl_code","mf_code","mf_mtrl_code","country_code","mf_date","dc"});
		tmpInsert.setObject("cust_code",dsSubCmpRow.existsAndNotEmpty("cust_code") ? dsSubCmpRow.getString("cust_code") : bsLpnStockRow.getString("cust_code"));		
		tmpInsert.setObject("cust_mtrl_code",custMtrlCode);
		tmpInsert.setObject("lotno",dsSubCmpRow.existsAndNotEmpty("prod_lotno") ? dsSubCmpRow.getString("prod_lotno") : bsLpnStockRow.getString("lotno"));
		tmpInsert.setObject("sku_code",dsSubCmpRow.existsAndNotEmpty("prod_sku_code") ? dsSubCmpRow.getString("prod_sku_code") : bsLpnStockRow.getString("sku_code"));
		tmpInsert.setObject("pack_qty", packQty );	
		//新lpn数量
		tmpInsert.setObject("lpn_qty", NumberUtils.multiply(boardQty, lpnQty));
		tmpInsert.setObject("is_rma", isRma);
		tmpInsert.setObject("lpn_crs_type",1);
		tmpInsert.setObject("mtrl_qtys", BigDecimal.ZERO);
		tmpInsert.setObject("is_print", "n");
		tmpInsert.setObject("print_cn", BigDecimal.ZERO);
		tmpInsert.setObject("is_lpn_used", "n");
		tmpInsert.setObject("lpn_use_type", 0);
		tmpInsert.setObject("lpn_nest_type", 0);
		tmpInsert.setObject("lpn_loc_stat", 1);
		tmpInsert.setObject("reg_src_type", 1);
		tmpInsert.setObject("lpn_pkg_cap", BigDecimal.ZERO);
		tmpInsert.setObject("lpn_unit_type",0);
		// These assignments replace the 'n' and 0 set above. Each new child LPN is therefore
		// registered as printed once, by the current user at server time.
		tmpInsert.setObject("is_print", "y");
		tmpInsert.setObject("print_cn",BigDecimal.ONE );
		tmpInsert.setObject("print_by",requestHelper.getUser().getUserCode() );
		tmpInsert.setObject("print_date",masterDaoHelper.getServerDateTime() );

		return tmpInsert;
	}
	
	
	/**
	 *调用MSD拆包及处置lpn
	 * 
	 * @param orgCode 组织代码
	 * @param bsLpnStockRow
	 */
	private void invokeUnPackAndDisposeLpnThcOut(String orgCode,DataRow bsLpnStockRow) {
		DataRow p=DataRowImpl.create();
		//判断物料是否为MSD
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
		// Only MSD parent materials are handled. msd_stat 0 or 1 runs the unpack check and then
		// the unpack save; 4 runs the dispose check and then the dispose save; other states do
		// nothing.
		DataRow bsMtrlRow=this.checkHelper.checkData("bs_mtrl", p, 5L);
		String isMsd=bsMtrlRow.getString("is_msd");
		int msdStat=bsLpnStockRow.getInt("msd_stat");
		if(StringUtils.equals(isMsd, "y")) {
			
			if(msdStat==0 
					|| msdStat==1 ) {
				//调用拆包校验
				p.setString("org_code", orgCode);
				//父lpn
				p.setString("lpn_qrcode", bsLpnStockRow.getString("lpn"));
				// p still holds org_code and mtrl_code from the bs_mtrl lookup when it is handed
				// to the MSD service together with the LPN and lpn_id.
				p.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
				this.wmsMsdManageService.disposeCheckUnpackLpn(p);
				
	            //保存拆包
				this.wmsMsdManageService.disposeSaveUnpackLpn(p);
			}
			if(msdStat==4) {
				//调用处置校验
				p.setString("org_code", orgCode);
				p.setString("lpn_qrcode", bsLpnStockRow.getString("lpn"));
				p.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
				this.wmsMsdManageService.disposeCheckThcOutLpn(p);
                //保存处置
				this.wmsMsdManageService.disposeSaveLpnThcOut(p);
			}
		}
	}

	/**
	 * 更新lpn为empty
	 * 
	 * @param orgCode 组织代码
	 * @param bsLpnStockRow 当前的库存信息
	 * @return
	 */
	private DataRow updateBsLpnStockToUsedUp(String orgCode,DataRow bsLpnStockRow) {
		//更新旧lot为EMPTY
		DataRow p=DataRowImpl.create();
		// Sets the parent to quantity zero, used up, with ext_lpn cleared. The old_ values carry
		// its current lpn_id, lpn_qty, is_useup and ext_lpn.
		p.setObject("lpn_qty", BigDecimal.ZERO);
		p.setObject("is_useup", "y");
		p.setNull("ext_lpn");
		p.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id"));
		p.setObject("old_lpn_qty", bsLpnStockRow.getObject("lpn_qty"));
		p.setObject("old_is_useup", bsLpnStockRow.getObject("is_useup"));
		p.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
		this.masterDaoHelper.updateTable("bs_lpn_stock", p);
		
		//解除与外部LPN的绑定
		DataRow p2=DataRowImpl.create();
		// Uses ext_lpn from the scan-time row, since the update above has just cleared it in the
		// table.
		p2.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
		p2.setString("org_code", orgCode);
		this.bsLpnCommonService.deletePackRelationForMp(p2);
		//删除sn树
		p2.clear();
		p2.setString("aorg_code", orgCode);
    	p2.setString("alpn", bsLpnStockRow.getString("lpn"));
    	// SN tree nodes found for the parent LPN are deleted. Each row first gets old_sn_tree_node
    	// set to its current node for the delete.
    	DataTable dsSnTreeTable = this.bsLpnCommonService.bsGetStockSnByLpn(p2);
    	if(null!=dsSnTreeTable && dsSnTreeTable.isNotEmpty()) {
    		dsSnTreeTable.forEach(x->{
        		x.setObject("old_sn_tree_node", x.getObject("sn_tree_node"));
        	});
			this.masterDaoHelper.deleteTable("bs_sn_tree", dsSnTreeTable.getRows());
    	}
    	
    	// Returns the update row so insertLpnBsLog can attach it to the parent log.
    	return p;
	}
	
	/**
	 * 得到客户物料代码，多条时取最小的cust_mtrl_code
	 * 
	 * @param orgCode 组织代码
	 * @param custCode 客户代码
	 * @param mtrlCode 物料代码
	 * @param bsCustMtrltfRowlist 客户物料对照列表
	 * @return
	 */
	private String getCustMtrlCode(String orgCode,String custCode,String mtrlCode,List<DataRow> bsCustMtrltfRowlist) {
		String result=null;
		String tmpStr = orgCode+custCode+mtrlCode;
		// Keeps rows whose org, customer and material concatenate to the same string and takes the
		// lexicographically smallest cust_mtrl_code. E.g. 'C-02' and 'C-10' give 'C-02'. Returns
		// null when nothing matches.
		Optional<String> minCustMtrlCodeOptional = bsCustMtrltfRowlist.stream().filter(x->tmpStr.equals(x.getString("org_code")+x.getString("cust_code")+x.getString("mtrl_code")))
				.map(x->x.getString("cust_mtrl_code")).min(String::compareTo);
		if( minCustMtrlCodeOptional.isPresent()) {
			result=minCustMtrlCodeOptional.get();
		}
		return result;
	}
	
	/**迭代更新dsSubMo为dsSubCmp<br/>
	 * 
	 * @param lpnStockRow 批次库存
	 * @param dsSubMoTable COB工单
	 * @param dsSubCmpTable BOM组合
	 */
	private void iteratordsSubMoToUpdateDsSubCmp(DataRow lpnStockRow,DataTable dsSubMoTable,DataTable dsSubCmpTable) {
		if(dsSubMoTable.isNotEmpty()) {
			String lpnSkuCode=lpnStockRow.getString("sku_code");//lpn的sku_code
			String lpnLotno=lpnStockRow.getString("lotno");
			dsSubMoTable.forEach(x->{
				String aProdSkuCode =x.getString("prod_sku_code");
				String  aProdLotno=x.getString("prod_lotno");
				String  subMoProdCode=x.getString("prod_code");
				// Each sub-order overrides every BOM line with the same prod_code. An empty sku or
				// lot on the order falls back to the parent's; cust_code and mo_code are copied as
				// they are. When several orders share a prod_code, the last one applied wins.
				dsSubCmpTable.stream().filter(subTmp->StringUtils.equals(subMoProdCode, subTmp.getString("prod_code"))).forEach(subTmp->{
					subTmp.setObject("prod_sku_code",StringUtils.isEmpty(aProdSkuCode) ? lpnSkuCode : aProdSkuCode);
					subTmp.setObject("prod_lotno",StringUtils.isEmpty(aProdLotno) ? lpnLotno : aProdLotno);
					subTmp.setObject("cust_code",x.getObject("cust_code"));
					subTmp.setObject("mo_code",x.getObject("mo_code"));
				});
			});
		}
	}
	
	/**
	 * 得到规则代码和单据模板代码组合DataRow
	 * 
	 * @param orgCode 组织代码
	 * @param dsStockRow 批次库存
	 * @param dsAttrTable 属性table
	 * @return
	 */
	private DataRow getRuleAndPrintTemp(String orgCode,DataRow dsStockRow,DataTable dsAttrTable) {
		//普通母材lpn<br/>
		String crtLpn="bsp013";
		String prtTemp="bsp014";
		//RMA Lpn<br/>
		Optional<DataRowImpl>  lpnattrTypeOneOptional=dsAttrTable.stream().filter(filterLpnAttrTypeWith(1)).findFirst();
		// A type-1 lot attribute switches to the RMA pair of parameter codes.
		if(lpnattrTypeOneOptional.isPresent() ) {
			crtLpn="bsp016";
			prtTemp="bsp017";
		}
		DataRow r=DataRowImpl.create();
		r.setObject("crt_lpn", crtLpn);
		r.setObject("prt_temp", prtTemp);
		return r;	
	}
	
	/**
	 * 查询COB工单信息
	 * 
	 * @param orgCode 组织代码
	 * @param lpnattrValue COB工单代码
	 * @return
	 */
	private  DataTable getBsMoWithComplexMoCode(String orgCode,String lpnattrValue){
		// Returns the non-complex orders (is_complex_mo 'n') whose complex_mo_code equals the
		// parent's type-3 attribute value.
		String sql="select * from bs_mo \n" + 
				" where org_code=:org_code \n" + 
				" and complex_mo_code =:lpnattr_value \n" + 
				" and is_complex_mo ='n' \n";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("lpnattr_value", lpnattrValue);
		return masterDaoHelper.select(sql,p);
	}
	
	/**
	 * 根据lpn查询批属性
	 * 
	 * @param lpnId lpn的ID
	 * @return
	 */
	private DataTable getBsLpnAttr(String lpnId){
		// All lot attributes of the parent. They are carried in params to the child scans (RMA
		// check) and to save (rule choice, order link, copying to each child).
		String sql="select * \n" + 
				" from bs_lpn_attr \n" + 
				" where lpn_id =:lpn_id \n";
		DataRow p = DataRowImpl.create();
		p.setObject("lpn_id", lpnId);
		return masterDaoHelper.select(sql,p);
	}
	
	/**
	 * 根据orgCode查询和母材mtrlCode查询母材BOM组装表
	 * 
	 * @param orgCode 组织代码
	 * @param mtrlCode 母材代码
	 * @return
	 */
	private DataTable getBsCmplexMtrlHdTable(String orgCode,String mtrlCode) {
		// Matches on either code column, which is why scanCbMtrlLpnToValidate must reject more
		// than one resulting header.
		String sql="select * from bs_complex_mtrl_hd \n" + 
				" where org_code=:org_code \n" + 
				" and (complex_prod_code=:mtrl_code or complex_mtrl_code=:mtrl_code) \n";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code", mtrlCode);
		return masterDaoHelper.select(sql, p);
	}
	
	/**
	 * 查询复合物料的BOM组合，按物料及物化货品汇总用量
	 * 
	 * @param orgCode 组织代码
	 * @param mtrlCode 复合物料代码
	 * @return
	 */
	private DataTable getBsComplexMtrl(String orgCode,String mtrlCode) {
		// Sums board_qty per mtrl_code and prod_code, so repeated BOM lines collapse into one. The
		// null columns reserve slots that scanning and save fill in later: lpn, prod_sku_code,
		// prod_lotno, mo_code and cust_code.
		String sql="select mtrl_code ,prod_code ,sum(board_qty) board_qty , null lpn ,null prod_sku_code ,null prod_lotno ,null mo_code ,null cust_code \n" + 
				" from bs_complex_mtrl \n" + 
				" where org_code=:org_code and complex_mtrl_code=:mtrl_code \n" + 
				" group by mtrl_code,prod_code \n";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mtrl_code", mtrlCode);
		return masterDaoHelper.select(sql, p);
	}
	
	/**
	 * 校验TS锁定
	 * 
	 * @param orgCode 组织代码
	 * @param lpnId  主键
	 * @param lpn 当前母材lpn
	 */
	private void checkLpnLockInfo(String orgCode,String lpnId,String lpn) {
		DataRow p=DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("alpn_id", lpnId);
		DataRow lpnLockInfoRow=this.wmsTsHdCustomService.getLpnLockInfo(p);
		// Only an explicit is_lock 'y' blocks the scan, and the message names the ts_code that
		// holds the lock. A missing or other value passes.
		if(lpnLockInfoRow.existsAndNotEmpty("is_lock")) {
			String isLock=lpnLockInfoRow.getString("is_lock");
			if("y".equals(isLock)) {
				String tsCode=lpnLockInfoRow.getString("ts_code");
				String lpnColumnName=this.messageHelper.getColumn("lpn");
				String errMsg = this.messageHelper.getAsFormat("wms.msg.0906", new Object[] {lpnColumnName, lpn, tsCode});
				throw new BusinessException(errMsg);
			}
		}
	}
	
	/**
	 * FUNCTION 校验用户的库房库存权限
	 * 
	 * @param orgCode 组织代码
	 * @param storeCode 当前单据关联的库房
	 * @param userCode 当前操作的用户
	 */
	private void checkUserStorePermission(String orgCode,String storeCode,String userCode) {
		DataRow p=DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("store_code", storeCode);
		p.setObject("user_code", userCode);
		// Delegates to bsCheckUserStorePower for the parent's store and the current user.
		this.bsService.bsCheckUserStorePower(p);
	}
	
	
	/**
	 * 从参数中得到母材库存dataRow<br/>
	 * 
	 * @param params 传递的参数
	 * @return
	 */
	private DataRow getBsLpnStockRowFromParams(DataRow params) {
		DataRow bsLpnStockRow=null;
		// Returns null when the key is absent. The only caller checks for the key before calling.
		if(params.existsAndNotEmpty(BS_LPN_STOCK_TABLE)) {
			DataTable bsLpnStockTable=params.getObject(BS_LPN_STOCK_TABLE,DataTable.class);
			bsLpnStockRow=bsLpnStockTable.get(0);
		}
		return bsLpnStockRow;
	}
	/**
	 * 查询lpn树绑定
	 * 
	 * @param orgCode 组织代码
	 * @param lpn lpn号码
	 * @return
	 */
	private DataRow getBsLpnTreeWithLpn(String orgCode,String lpn) {
		String sql="select * from bs_lpn_tree \n" + 
				" where org_code=:org_code and lpn=:lpn \n";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("lpn", lpn);
		// Returns the single tree row for the LPN in the org. A null result makes the parent scan
		// fail with a not-bound message.
		return masterDaoHelper.selectOne(sql, p);
	}
	
	/**
	 * 按lpn树节点路径查询可拆分的母材库存
	 * 
	 * @param orgCode
	 * @param nodePath
	 * @return
	 */
	private DataTable getbsLpnStockTable(String orgCode,String nodePath) {
		// Candidates are stock rows whose ext_lpn sits in the tree under the given path and that
		// meet the split conditions. These are positive quantity, loc_stat 1, lpn_type 2,
		// lpn_lock_type 0, qlty_stat 2 or 3, is_rc and is_scrap 'n', and a BOM header on either
		// code column. Material name and description come from bs_mtrl.
		String sql="select a.* ,b.mtrl_name ,b.mtrl_desc \n" + 
				" from bs_lpn_stock a \n" + 
				" inner join bs_mtrl b on a.org_code =b.org_code  and a.mtrl_code =b.mtrl_code \n" + 
				" where exists( \n" + 
				" select 1 from bs_lpn_tree x where a.org_code =x.org_code and a.ext_lpn =x.lpn \n" + 
				" and x.org_code =:org_code and x.node_path like :node_path) \n" + 
				" and lpn_qty>0 and loc_stat =1 and lpn_type =2 and lpn_lock_type =0 \n" + 
				" and qlty_stat in (2,3) and is_rc='n' and is_scrap ='n' \n" + 
				" and exists( \n" +
				"      select * from bs_complex_mtrl_hd  x where a.org_code =x.org_code \n" +
				"      and (a.mtrl_code=x.complex_prod_code  or a.mtrl_code=x.complex_mtrl_code) \n" +
				" ) \n";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		// The appended % makes node_path a prefix match under LIKE.
		p.setObject("node_path", nodePath+"%");
		return masterDaoHelper.select(sql, p);
	}
	

	/**
	 * 查询物料客户档案
	 * 
	 * @param orgCode 组织代码
	 * @param custCode 客户代码
	 * @param mtrlCodeList 物料代码列表
	 * @return
	 */
	private List<DataRow> getCustMtrltfInfoBatch(String orgCode,String custCode,List<String> mtrlCodeList) {
		List<DataRow> resultList = new ArrayList<DataRow>();
		
		String sql = "select cust_code , cust_mtrl_code ,org_code ,mtrl_code \n" + 
				" from bs_cust_mtrltf \n" + 
				" where org_code=:org_code and cust_code=:cust_code \n" + 
				" and mtrl_code in (:mtrl_code_list) \n";
		List<String> tmpList=new ArrayList<String>();
		
		//in 的参数每500个分批查询
		int segIndex=0;
		for(int i=0;i<mtrlCodeList.size();i++) {
			tmpList.add(mtrlCodeList.get(i));
			segIndex++;
			// Same chunking as getBsMtrlInfoBatch: at most 500 codes per query, and every query is
			// bound to the one customer code.
			if(segIndex>=500 || i>=mtrlCodeList.size()-1) {
				DataRow p=DataRowImpl.create();
				p.setObject("org_code", orgCode);
				p.setObject("cust_code", custCode);
				p.setObject("mtrl_code_list", tmpList);
				DataTable tmpTable=masterDaoHelper.select(sql, p);
				if(tmpTable.isNotEmpty()) {
					resultList.addAll(tmpTable.getRows());
				}
				//进行分批里面的集合清空
				tmpList.clear();
				segIndex=0;
			}
		}
		return resultList;
	}
	
	/**
	 * 新增用户本地参数
	 * 
	 * @param menuCode 菜单代码
	 * @param sourceValue 子料LPN来源
	 */
	private void addBsLocalPrm(String menuCode,String sourceValue) {
		DataRow tmp = DataRowImpl.create();
		// The stored value is JSON holding only source_value. The row is named with the localized
		// name of the current menu, while the passed menuCode is the menuCode-orgCode key.
		tmp.setObject("source_value", sourceValue);
		DataRow p = DataRowImpl.create();
		p.setObject("user_code", requestHelper.getUser().getUserCode());
		p.setObject("local_prm_code", menuCode);
		p.setObject("local_prm_name",  messageHelper.get("menu_name_key." + requestHelper.getMenuCode()));
		p.setObject("local_prm_value", CoreUtils.objectToJson(tmp));
		p.setObject("is_valid", "y");
		masterDaoHelper.insertTable("bs_local_prm", p);
	}
	

	/**
	 * FUNCTION 更新用户本地参数
	 * 
	 * @param bsLocalPrmRow 本地参数
	 * @param sourceValue 子料LPN来源
	 */
	private void updateBsLocalPrm(DataRow bsLocalPrmRow,String sourceValue) {
		DataRow newLocalPrmValueJsonRow = DataRowImpl.create();
		// Existing JSON keys are parsed and kept, and only source_value is replaced. E.g. a value
		// with label_temp_code T1 and source_value auto keeps T1 when switching to manual. An
		// empty stored value becomes JSON holding only source_value.
		if(bsLocalPrmRow.existsAndNotEmpty("local_prm_value")) {
			String localPrmValueStr=bsLocalPrmRow.getString("local_prm_value");
			HashMap<String, Object> hashMap=CoreUtils.jsonToObject(localPrmValueStr,HashMap.class);
			newLocalPrmValueJsonRow.addMap(hashMap);
		}
		newLocalPrmValueJsonRow.setObject("source_value", sourceValue);
		DataRow p = DataRowImpl.create();
		p.setObject("local_prm_value", CoreUtils.objectToJson(newLocalPrmValueJsonRow));
		p.setObject("old_user_code", bsLocalPrmRow.getObject("user_code"));
		p.setObject("old_local_prm_code", bsLocalPrmRow.getObject("local_prm_code"));
		masterDaoHelper.updateTable("bs_local_prm", p);
	}
	
	/**
	 * FUNCTION 快捷得到本地个性化数据
	 * 
	 * @param menuCode 菜单代码
	 * @return
	 */
	private DataRow getBsLocalPrm(String menuCode) {
		DataRow resultRow=null;
		DataRow p = DataRowImpl.create();
		p.setObject("user_code", requestHelper.getUser().getUserCode());
		p.setObject("local_prm_code", menuCode);
		// Looks up the current user's row by the given key with level 0L; the callers treat a null
		// result as no stored row.
		DataRow bsLocalPrmRow = this.checkHelper.checkData("bs_local_prm", p, 0L);
		return	bsLocalPrmRow;
	}
	
	
	/**
	 * FUNCTION 快捷得到本地参数值
	 * 
	 * @param menuCode 菜单代码
	 * @param orgCode 组织代码
	 * @return
	 */
	private DataRow getBsLocalPrmVal(String menuCode,String orgCode){
		DataRow resultRow=null;
		// Returns null when there is no row or its value is empty. Otherwise every key of the
		// stored JSON becomes a column of the result row.
		DataRow bsLocalPrmRow=this.getBsLocalPrm(menuCode+"-"+orgCode);
		if(null!=bsLocalPrmRow && bsLocalPrmRow.existsAndNotEmpty("local_prm_value")) {
			String localPrmValue=bsLocalPrmRow.getString("local_prm_value");
			HashMap<String,String> map =CoreUtils.jsonToObject(localPrmValue,HashMap.class);
			resultRow =DataRowImpl.create();
			resultRow.addMap(map);
		}
		return resultRow;
	}
	
	
	/**
	 * 快捷得到bsp004值
	 * 
	 * @param orgCode
	 * @return
	 */
	private int getBsp004(String orgCode) {
		// Falls back to 0 when the org has no bsp004 value.
		int bsp007Val=this.bsOrgPrmService.getIntDef(orgCode, "bsp004", 0);
		return bsp007Val;
	}
	
	
	/**
	 * FUNCTION 快捷得到bsp007值
	 * 
	 * @param orgCode
	 * @return
	 */
	private int getBsp007(String orgCode){
		// Falls back to 1 when the org has no bsp007 value, which canShowSubMtrlLpnSourceComponent
		// treats as manual-only.
		int bsp007Val=this.bsOrgPrmService.getIntDef(orgCode, "bsp007", 1);
		return bsp007Val;
	}
	
	/**
	 * 函数式接口filter,按lpnattr_type过滤
	 * 
	 * @param lpnattrType
	 * @return
	 */
	private Predicate<DataRow> filterLpnAttrTypeWith(int lpnattrType){
		// Shared by every lookup of lot attributes by type; this class asks for type 1 (RMA) and
		// type 3 (order link).
		Predicate<DataRow> pre= x->x.getInt("lpnattr_type")==lpnattrType ;
		return pre;
	}

	/**
	 * 过滤掉用户无拆分权限的物料库存
	 * 
	 * @param orgCode
	 * @param dsStockTable
	 * @return
	 */
	private DataTable invokeBsGetMtrlUserPowerAndFilter(String orgCode,DataTable dsStockTable) {
		DataRow p = DataRowImpl.create();
		// Asks for the current user's power over the distinct materials with auser_ctl_item 2.
		// Materials answered with power_tag 2 are removed; any material missing from the answer is
		// kept.
		Set<String> mtrlCodeSet = dsStockTable.stream().map(x->x.getString("mtrl_code")).collect(Collectors.toSet());
		p.setObject("aorg_code",orgCode);
		p.setObject("amtrl_codes",new ArrayList<String>(mtrlCodeSet));
		p.setObject("auser_code",this.requestHelper.getUser().getUserCode());
		p.setObject("auser_ctl_item",2);
		DataTable returnTable=this.bsService.bsGetMtrlUserPower(p);
		Set<String> permissionDenialMtrlCodeSet=returnTable.stream().filter(x->x.getInt("power_tag")==2).map(x->x.getString("mtrl_code")).collect(Collectors.toSet());
		//减去拒绝的物料
		mtrlCodeSet.removeAll(permissionDenialMtrlCodeSet);

		DataTable newDsStockTable =  new DataTable();
		// Keeps the remaining rows in their original order in a new table and leaves the passed
		// table unchanged.
		dsStockTable.forEach(x->{
			if(mtrlCodeSet.contains(x.getString("mtrl_code"))){
				newDsStockTable.add(x);
			}
		});
		return  newDsStockTable;
	}

}
