/*
 * Validates one transfer document in wms_allot with checks switched on by bits of the check_type
 * parameter. getSql finds the document by org_code and allot_code, matching org_code against the
 * receiving org when bit 2097152 is set and against the issuing org otherwise. check then tests
 * the row it is given together with params, and a null row means no document was found. Each check
 * either returns or throws BusinessException, and the checks run in a fixed order, so the first
 * failing one decides the message. The helper methods run extra queries on wms_allot_mtrl joined
 * to bs_mtrl for material-type and open-quantity rules.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsAllotCheckDataIntercept extends AbstractCheckDataIntercept{

	@Autowired
	protected MasterDaoHelper masterDaoHelper;
	@Autowired
	protected MessageHelper messageHelper;
	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	protected RequestHelper requestHelper;
	@Autowired
	private BsService bsService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Override
	public boolean isBaseCheck(DataRow params) {
		return false;
	}

	@Override
	public String getModelCode() {
		return "wms_allot";
	}

	@Override
	public String[] getKeyColumns(final DataRow params) {
		// These two keys are the named parameters that both SQL branches of getSql bind, so both
		// must be present in params.
		return new String[]{"org_code","allot_code"};
	}
	
	
	@Override
	public String getSql(DataRow params) {
		// check_type is read as a BigInteger bit mask, and each set bit turns on one condition.
		// The same mask is read again in check.
		final BigInteger checkTy = CoreUtils.getBigInteger(params, "check_type");
		final StringBuilder query = new StringBuilder();
		query.append("select wms_allot.* from wms_allot where\n");
		//按接收组织查询
		if(CoreUtils.bitIsSet(checkTy,2097152L)) {
			query.append(" wms_allot.to_org_code =:org_code and wms_allot.allot_code =:allot_code\n");
		}else {//按拨出组织查询
			query.append(" wms_allot.org_code =:org_code and wms_allot.allot_code =:allot_code\n");
		}
		
		return query.toString();
	}
	
	@Override
	public void check(final DataRow params,final DataRow dataRow) {
		// Most checks need a non-null row and are skipped when none was found. Only the 524288
		// block and the bit-1 block act on a missing row.
		final BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
		// 需要已审核的拨单
		if(dataRow!=null && CoreUtils.bitIsSet(checkType,512L) && 2!=dataRow.getInt("allot_audit_stat")) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "allot_code","allot_audit_stat"));
		}
		// lpn拨单，检查物料管理方式
		if(dataRow!=null && CoreUtils.bitIsSet(checkType,1024L)) {
			chckMgTypeIsLpn(params,dataRow);
		}
		
		// 用户只能对有权限的仓库拨出、拨入
		if(dataRow!=null && CoreUtils.bitIsSet(checkType,2048L)) {
			// 拨出
			final DataRow paramsPower = DataRowImpl.create();
			paramsPower.setString("org_code", dataRow.getString("org_code"));
			paramsPower.setString("store_code", dataRow.getString("src_store_code"));
			paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
			final String msg = messageHelper.getAsFormat("wms.msg.0561", requestHelper.getUser().getUserCode(), dataRow.getString("allot_code"), dataRow.getString("src_store_code"));
			paramsPower.setString("_error_message_", msg);
			bsService.bsCheckUserStorePower(paramsPower);
			// 拨入
			if( 0 == dataRow.getInt("rcv_type") ) {
				// The same parameter row is reused for the second call, so clear() removes the
				// first call's values and error message before the receiving-side values are set.
				paramsPower.clear();
				paramsPower.setString("org_code", dataRow.getString("to_org_code"));
				paramsPower.setString("store_code", dataRow.getString("to_store_code"));
				paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
				final String msgInfo = messageHelper.getAsFormat("wms.msg.0563", requestHelper.getUser().getUserCode(), dataRow.getString("allot_code"), dataRow.getString("to_store_code"));
				paramsPower.setString("_error_message_", msgInfo);
				bsService.bsCheckUserStorePower(paramsPower);
			}
		}
		// 散件，批货拨单，检查物料管理方式
		if(dataRow!=null && CoreUtils.bitIsSet(checkType,4096L)) {
			chckMgTypePartNoOrLotno(params,dataRow);
		}
		
		
		// 拨单状态须为2或3
		if(dataRow!=null && CoreUtils.bitIsSet(checkType,32768L) && 2!=dataRow.getInt("allot_stat") && 3 != dataRow.getInt("allot_stat")) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "allot_code","allot_stat"));
		}
		// is_of_allot为n时，拨单状态须为1或2
		if(dataRow!=null && CoreUtils.bitIsSet(checkType,8192L) 
				&& "n".equals(dataRow.getString("is_of_allot"))	
				&& 1 != dataRow.getInt("allot_stat")	
				&& 2 != dataRow.getInt("allot_stat")		
		) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "allot_code","allot_stat"));
		}
		// 只能收录自动配货、手工配货的单据
		if(dataRow!=null && CoreUtils.bitIsSet(checkType,65536L) && 1 != dataRow.getInt("rcv_type")&& 2 != dataRow.getInt("rcv_type")) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "allot_code","rcv_type"));
		}
		// 只能收录未收货、收货中的调出单据明细
		if(dataRow!=null && CoreUtils.bitIsSet(checkType,131072L) && 0 != dataRow.getInt("rcv_stat")&& 1 != dataRow.getInt("rcv_stat")) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "allot_code","rcv_stat"));
		}
		//判断单据是否存在
		if(CoreUtils.bitIsSet(checkType,524288L) && dataRow==null && CoreUtils.bitIsSet(checkType,2097152L)) {
			final String sql = "select allot_code,to_org_code from wms_allot where org_code=:org_code and allot_code=:allot_code";
			final DataRow allotDataRow = masterDaoHelper.selectOne(sql,params);
			if(allotDataRow==null ) {
				final String[] keyColumnCodes = {"org_code","allot_code"};
				final String message = checkHelper.getColumnUndefinedMsg(params,keyColumnCodes);
				throw new BusinessException(message);
			}
			if(!allotDataRow.getString("to_org_code").equals(params.getString("org_code"))) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0574",allotDataRow.getString("allot_code")
						,allotDataRow.getString("to_org_code")
						,params.getString("org_code")));
			}
		}
		//不存在
		if(dataRow==null && CoreUtils.bitIsSet(checkType,1L)) {
			throw new BusinessException(checkHelper.getColumnUndefinedMsg(params,new String[]{"org_code","allot_code"}));
		}
		// 仓库权限判断
		if(dataRow!=null && CoreUtils.bitIsSet(checkType,16384L)) {
			final DataRow paramsPower = DataRowImpl.create();
			paramsPower.setString("org_code", dataRow.getString("to_org_code"));
			paramsPower.setString("store_code", dataRow.getString("to_store_code"));
			paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
			final String msg = messageHelper.getAsFormat("wms.msg.0563", requestHelper.getUser().getUserCode(), dataRow.getString("allot_code"), dataRow.getString("to_store_code"));
			paramsPower.setString("_error_message_", msg);
			bsService.bsCheckUserStorePower(paramsPower);
		}
		// Lpn下一个拨单是否存在
		if(dataRow!=null && CoreUtils.bitIsSet(checkType,1048576L)) {
			allotByLpnNextSuc(params,dataRow);
		}
		
		// Bit 4194304 checks material rights. It loads the document's material lines, narrowed by
		// params mg_type when present (1 keeps mg_type 1, any other value keeps 2 or 3). It then
		// asks bsGetMtrlUserPower with control item 5 and fails only when no line is left.
		if(dataRow!=null && CoreUtils.bitIsSet(checkType,4194304L) ) {
			//判断物料权限
			DataRow selectParams = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(selectParams, dataRow, "org_code", "allot_code");
			String sql = "select bs_mtrl.mtrl_code \n"
					+ " from wms_allot_mtrl left join bs_mtrl on wms_allot_mtrl.org_code = bs_mtrl.org_code \n"
					+ " and wms_allot_mtrl.mtrl_code = bs_mtrl.mtrl_code \n"
					+ " where wms_allot_mtrl.org_code=:org_code and wms_allot_mtrl.allot_code=:allot_code \n";
			if(params.existsAndNotEmpty("mg_type")) { //物料管理方式
				String where = 1 == params.getInt("mg_type") ? " and bs_mtrl.mg_type = 1":" and bs_mtrl.mg_type in(2,3)\n";
				sql += where;
			}
			DataTable dsAllotMtrl = masterDaoHelper.select(sql, selectParams);
			
			String userCode = requestHelper.getUser().getUserCode();
			
			// distinct() sends each material code to the power query once, even if it appears on
			// several lines.
			List<String> mtrlCodes = dsAllotMtrl.stream().map(allotMtrl -> allotMtrl.getString("mtrl_code")).distinct().collect(Collectors.toList());
			
			DataRow queryParams = DataRowImpl.create()
					.setString("aorg_code", params.getString("org_code"))
					.setObject("amtrl_codes", mtrlCodes)
					.setString("auser_code", userCode)
					.setObject("auser_ctl_item", 5);
			final DataTable authMtrlTable = bsService.bsGetMtrlUserPower(queryParams);
			
			// Rows with power_tag 2 form the exclusion set. Rows with any other tag do not block a
			// material.
			List<DataRow> notAuthMtrlList = authMtrlTable.stream().filter(authMtrlRow -> 2 == authMtrlRow.getInt("power_tag")).collect(Collectors.toList());
			
			// A line survives when its mtrl_code matches no excluded row. If the query returned no
			// lines at all, the list is also empty and the check fails.
			List<DataRowImpl> okMtrlList = dsAllotMtrl.stream().parallel().filter(lpnStockRow -> { 
			    return notAuthMtrlList.stream().noneMatch(notAuthMtrlRow -> Objects.equals(notAuthMtrlRow.getObject("mtrl_code"), lpnStockRow.getObject("mtrl_code"))); 
			}).collect(Collectors.toList());

			// Example: lines M1 and M2 both have power_tag 2, so the list is empty and the check
			// throws. If only M1 is tagged 2, M2 survives and the check passes.
			if(okMtrlList.isEmpty()) {
				// With mg_type given, wms.msg.1874 names the management type: the label for
				// mg_type 1, or the bs.msg.2057 text for other values. Without mg_type,
				// wms.msg.1876 names the document code.
				if(params.existsAndNotEmpty("mg_type")) {
					String mgTip = messageHelper.get("bs.msg.2057");
					if(params.existsAndNotEmpty("mg_type") && 1 == params.getInt("mg_type")) {
						mgTip = columnMapHelper.getColumnValueName("mg_type", params.getInt("mg_type"));
					}
					String userCtlRangeValueName = columnMapHelper.getColumnValueName("user_ctl_range", 5);
					String errMsg = messageHelper.getAsFormat("wms.msg.1874", userCode, params.getString("allot_code"), mgTip, userCtlRangeValueName);
					throw new BusinessException(errMsg);
				}else {
					String userCtlRangeValueName = columnMapHelper.getColumnValueName("user_ctl_range", 5);
					String columnValueMsg = checkHelper.getColumnNameAndValue(dataRow, "allot_code");
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1876", userCode, columnValueMsg, userCtlRangeValueName));
				}
			}
		}
	}
	
	/**
	 * 整件拨单只允许录入管理方式为1的物料
	 * */
	public void chckMgTypeIsLpn(final DataRow params,final DataRow dataRow){
		// Binds org_code and allot_code from dataRow, not params. The check passes once at least
		// one line's material has mg_type 1, and a document with no such line throws wms.msg.0560.
		String sql = "select 1 from wms_allot_mtrl inner join bs_mtrl on wms_allot_mtrl.mtrl_code =bs_mtrl.mtrl_code and wms_allot_mtrl.org_code =bs_mtrl.org_code\n "
				+ " where bs_mtrl.mg_type in (1)\n "
				+ " and wms_allot_mtrl.org_code =:org_code and wms_allot_mtrl.allot_code =:allot_code"; 
		if(!masterDaoHelper.hasData(sql, dataRow)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0560",dataRow.getString("allot_code")));
		}
	}
	
	/**
	 *  散件、批货拨单只允许录入管理方式为2、3的物料，若不符合或未录入物料则报错
	 * */
	public void chckMgTypePartNoOrLotno(final DataRow params,final DataRow dataRow){
		// Passes when at least one line's material has mg_type 2 or 3. A document with no lines,
		// or only mg_type 1 lines, throws wms.msg.0562.
		String sql = "select 1 from wms_allot_mtrl \n "
				+ " inner join bs_mtrl on wms_allot_mtrl.mtrl_code =bs_mtrl.mtrl_code "
				+ "  and wms_allot_mtrl.org_code =bs_mtrl.org_code\n "
				+ " where bs_mtrl.mg_type in (2,3)\n "
				+ " and wms_allot_mtrl.org_code =:org_code and wms_allot_mtrl.allot_code =:allot_code"; 
		if( !masterDaoHelper.hasData(sql, dataRow)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0562",dataRow.getString("allot_code")));
		}
	}
	
	/** 检查是否存在下一单 */
	private void allotByLpnNextSuc(final DataRow params,final DataRow allotRow) {
		String isShowAllMtrl="n";
		final StringBuilder sql = new StringBuilder();
		// The CTE keeps only mg_type 1 lines that still have an open quantity (uncmp_qty>0).
		sql.append("with tmp_allot as (\n"
				+ " select a.mtrl_code,a.org_code,a.allot_qty,a.cmp_qty,a.uncmp_qty,a.sku_code,a.lotno,b.mtrl_name,b.mtrl_desc\n"
				+ " from wms_allot_mtrl a inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"
				+ " where a.org_code = :org_code and a.allot_code = :allot_code and b.mg_type = 1  ");
		
		sql.append(" and a.uncmp_qty>0 )");
		
		// The left join adds sku_name where one exists and drops no line, so it does not change
		// whether the result is empty.
		sql.append(" select a.*,c.sku_name  \n"
				+ " from tmp_allot a \n"
				+ "  left join bs_mtrl_sku_hd c on c.org_code = :org_code and a.mtrl_code=c.mtrl_code and a.sku_code=c.sku_code\n");
		
		final DataRow selectParam = DataRowImpl.create();
		selectParam.setString("org_code", allotRow.getString("org_code"));
		selectParam.setString("allot_code", allotRow.getString("allot_code"));
		selectParam.setString("store_code", allotRow.getString("src_store_code"));
		// Only whether the result is empty matters, so at most 50 rows are fetched.
		final DataTable mtrlDataTable = masterDaoHelper.selectTop(sql.toString(), selectParam,50);
		// The check fails only when no open line is left and is_of_allot is "n".
		if(mtrlDataTable.isEmpty()&&"n".equals(allotRow.getString("is_of_allot"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1822", allotRow.getString("allot_code")));
		}
	}

}
