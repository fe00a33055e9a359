package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsRoByLpnService extends BaseService {
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

	
	/**
	 * @param params
	 * org_code
	 * lpn_qrcode
	 * @return DataRow ro_code
	 */
	public DataRow scanLpnFindRo(DataRow params) {
		String orgCode = (String) checkHelper.checkParamsAndGetValue(params, "org_code",
				3L, String.class);
		String lpnQrcode = (String) checkHelper.checkParamsAndGetValue(params, "lpn_qrcode",
				3L, String.class);
		List<Object> decodeMtrlCodes = new ArrayList<>();
		findMtrlByBsCodeMap(params, decodeMtrlCodes);  //先从物料条码找到所有可能的物料，如果存在则后面要加上物料条件 mtrl_code
		String roCode = "";
		String lpn = "";
		// Only the lowercase value "y" selects the box lookup.
		if(params.existsAndNotEmpty("src_by_box") && "y".equals(params.getString("src_by_box"))){
			//根据箱码找到收货单号
			lpn = bsIdQrcodeService.getLpn(lpnQrcode, orgCode);
			DataRow selParams = DataRowImpl.create();
			selParams.setString("org_code", orgCode);
			selParams.setString("du_code", lpnQrcode);
			selParams.setString("lpn", lpn);
			roCode = getRoCodeByBoxLpn(selParams);
		}else{
			//根据LPN条码找到收货单号,如果不存在，从lpn中找到收货单号
			roCode = getRoAndMtrlByAnalyLpnQrcode(params, decodeMtrlCodes);  //分析lpn码，拿到物料
			if(params.existsAndNotEmpty("lpn")) {
				lpn = params.getString("lpn");
			}
		}
		StringBuilder query = new StringBuilder();
		//查找状态有效、未作废且审核通过、含管控物料的收货单
		query.append("select wms_ro_hd.ro_code,wms_ro_hd.org_code \n");
		query.append("from wms_ro_hd\n");
		query.append("left join wms_ro_type_prm on wms_ro_hd.ro_type_code =wms_ro_type_prm.ro_type_code\n");
		query.append("and wms_ro_hd.org_code =wms_ro_type_prm.org_code and wms_ro_type_prm.ro_prm_code ='ro0002'\n");
		query.append("left join wms_ro_type_prm prm0017 on wms_ro_hd.ro_type_code =prm0017.ro_type_code \n");
		query.append("  and wms_ro_hd.org_code =prm0017.org_code and prm0017.ro_prm_code ='ro0017'\n");
		query.append("where wms_ro_hd.ro_stat =1 \n");
		query.append("and case when ro_audit_stat is null then 0 else ro_audit_stat end  <> 3 \n");

		// When the type's ro0017 parameter is '2', the header audit status must equal 2, and a
		// null status counts as 0 and fails. For any other ro0017 value the expression yields 2,
		// so the audit check is skipped.
		query.append("and(case when prm0017.ro_prm_value='2' then case when ro_audit_stat is null then 0 else ro_audit_stat end  else 2 end ) =2 \n");
		query.append("and exists (\n");
		query.append("select 1 from wms_ro_mtrl_dt\n");
		query.append("inner join bs_mtrl on wms_ro_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code =bs_mtrl.org_code\n");
		query.append("where bs_mtrl.mg_type =1\n");
		// The ro0002 parameter works the same way per detail: only when it is '2' must the
		// detail's smqc_stat be 2.
		query.append("and case when wms_ro_type_prm.ro_prm_value='2' then smqc_stat else 2 end =2\n");
		query.append("and wms_ro_hd.ro_code =wms_ro_mtrl_dt.ro_code and wms_ro_mtrl_dt.org_code =wms_ro_hd.org_code\n");
		// The IN clause is added only for a non-empty list, and the same applies to the ro_code
		// filter below. A blank roCode therefore matches any qualifying order in the organisation.
		if(decodeMtrlCodes.size() > 0) {
			query.append("and wms_ro_mtrl_dt.mtrl_code in (:mtrl_code_list) \n");   //所有包含的物料
		}
		query.append(")\n");
		query.append("and wms_ro_hd.org_code =:org_code\n");
		if(StringUtils.isNotBlank(roCode)) {
			query.append("and wms_ro_hd.ro_code=:ro_code");
		}
		// These parameters are reused by the fallback queries below. ro_code_list is set on them
		// later and overwritten before the status query.
		DataRow selParams = DataRowImpl.create();
		selParams.setString("org_code", orgCode);
		selParams.setString("ro_code", roCode);
		selParams.setObject("mtrl_code_list", decodeMtrlCodes);
		DataTable dataTable = masterDaoHelper.select(query.toString(), selParams);
		if (dataTable.isNotEmpty()) {
			return dataTable.get(0);
		}
		//如果进入这一步，说明没找到收货单
		List<DataRowImpl> roHdDtos = null;
		if(StringUtils.isNotBlank(roCode)) {  //已知收货单号
			roHdDtos = getUnSuccessWmsRoHdDto(Arrays.asList(new String[]{roCode}), selParams);
		}else {  //没有收货单号，按物料查找
			String sql ="select ro_code from wms_ro_mtrl_dt where org_code=:org_code and mtrl_code in (:mtrl_code_list)";
			DataTable mtrlDtTable = masterDaoHelper.select(sql, selParams);
			if(mtrlDtTable.isEmpty()) {  //在组织下找不到含该物料的收货明细
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0127", lpn, lpnQrcode));
			}
			List<String> roHdCodes = mtrlDtTable.stream().map(row->row.getString("ro_code")).collect(Collectors.toList());
			sql ="select 1 from bs_mtrl where org_code=:org_code and mtrl_code in (:mtrl_code_list) and mg_type=1";
			if(!masterDaoHelper.hasData(sql, selParams)) {
				// No decoded material is managed, so the message reports the first decoded
				// material and its mg_type name.
				selParams.setObject("mtrl_code", decodeMtrlCodes.get(0));
				DataRow mtrlDataRow = checkHelper.checkData("bs_mtrl", selParams, 1L);
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0128" , lpn, decodeMtrlCodes.get(0), columnMapHelper.getColumnValueName("mg_type", mtrlDataRow.getInt("mg_type")), lpnQrcode));
			}
			roHdDtos = getUnSuccessWmsRoHdDto(roHdCodes, selParams);
		}
		if(roHdDtos != null && roHdDtos.size()!=0) {
			// ro_audit_stat here is the derived value from getUnSuccessWmsRoHdDto: 3 when voided,
			// the real status (null as 0) when ro0017 is '2', otherwise 2. So this keeps orders
			// that passed audit or need none.
			List<DataRowImpl> roAuditStatCheckedList = roHdDtos.stream().filter(row->row.getInt("ro_audit_stat") == 2).collect(Collectors.toList());
			if(roAuditStatCheckedList.isEmpty()) {
				// Only the first row decides which message is shown, even when several orders were
				// found.
				if(roHdDtos.get(0).getInt("ro_audit_stat")==3) { //校验作废
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1530", lpn));
				}else {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1531", lpn));
				}
			}
			//查看物料状态是否全部为完成
			String sql ="select distinct org_code,ro_code from wms_ro_mtrl_dt where ro_code in (:ro_code_list) and org_code=:org_code and mtrl_ro_stat=1";
			List<String> newRoHdCodes = roAuditStatCheckedList.stream().map(row->row.getString("ro_code")).collect(Collectors.toList());
			selParams.setObject("ro_code_list", newRoHdCodes);
			DataTable okMtrlRoDataTable = masterDaoHelper.select(sql,selParams);
			if(okMtrlRoDataTable.isEmpty()) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0129", lpn));
			}
			Set<String> roCodeMap = okMtrlRoDataTable.stream().map(row->row.getString("ro_code")).collect(Collectors.toSet());
			List<DataRowImpl> okMtrlRoList = roHdDtos.stream().filter(row->roCodeMap.contains(row.getString("ro_code"))).collect(Collectors.toList());
			// Accept an order whose type has no ro0002 row, or whose value passes
			// BsUtils.includeElement with 1. findAny gives no fixed choice among several matches.
			DataRowImpl ro0002 = okMtrlRoList.stream().filter(row->row.isNull("ro0002") ||  BsUtils.includeElement(row.getString("ro0002"),1)).findAny().orElse(null);
			if(ro0002 != null){
				return ro0002;
			}
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0130", lpn, lpnQrcode));
		}
		// Reached when no order with ro_stat = 1 exists for the codes found.
		throw new BusinessException(messageHelper.getAsFormat("wms.msg.0129", lpn));
	}
	/**
	 * Both the scanned code and its LPN are matched against both the lpn and du_code columns of
	 * both tables. The descending created_date order makes the newest receipt row come first.
	 */
	private String getRoCodeByBoxLpn(DataRow selParams) {
		String lpnQrcode = selParams.getString("du_code");
		//拼成一个union 哪个日期最新就取哪个
		String sql = "select org_code ,ro_code from (\n"
				+ "  select org_code,ro_code,created_date from wms_ro_lpn_dt where org_code =:org_code and lpn in (:lpn, :du_code)\n"
				+ "  union all \n"
				+ "  select org_code,ro_code,created_date from wms_ro_lpn_dt where org_code =:org_code and du_code in(:lpn, :du_code)\n"
				+ "  union all \n"
				+ "  select org_code,ro_code,created_date from wms_ro_box_dt where org_code =:org_code and lpn in (:lpn, :du_code)\n"
				+ "  union all \n"
				+ "  select org_code,ro_code,created_date from wms_ro_box_dt where org_code =:org_code and du_code in(:lpn, :du_code)\n"
				+ ") a\n"
				+ "order by created_date desc";
		
		DataRow topRow = masterDaoHelper.selectOne(sql, selParams);
		if(topRow == null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0037", lpnQrcode));
		}
		return topRow.getString("ro_code");
	}
	
	//获取收货单及其审核状态、ro0002参数，找不到时返回null
	private List<DataRowImpl> getUnSuccessWmsRoHdDto(List<String> roCodes, DataRow params){
		params.setObject("ro_code_list", roCodes);
		String sql ="select wms_ro_hd.ro_code,wms_ro_hd.org_code,\n"
				+ "prm0002.ro_prm_value ro0002,\n"
				+ "case when ro_audit_stat=3 then 3 when prm0017.ro_prm_value='2' then case when ro_audit_stat is null then 0 else ro_audit_stat end else 2 end ro_audit_stat \n"
				+ "from wms_ro_hd \n"
				+ "left join wms_ro_type_prm prm0017 on wms_ro_hd.ro_type_code =prm0017.ro_type_code \n"
				+ "  and wms_ro_hd.org_code =prm0017.org_code and prm0017.ro_prm_code ='ro0017'\n"
				+ "left join wms_ro_type_prm prm0002 on wms_ro_hd.ro_type_code =prm0002.ro_type_code \n"
				+ "  and wms_ro_hd.org_code =prm0002.org_code and prm0002.ro_prm_code ='ro0002'\n"
				+ "where wms_ro_hd.ro_code in (:ro_code_list) \n"
				+ "and wms_ro_hd.org_code=:org_code \n"
				+ "and wms_ro_hd.ro_stat=1";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		if(dataTable.isEmpty()) {
			return null;
		}
		return dataTable.getRows();
	}
	
	/**
	 * Looks up an order only when no material was decoded yet; otherwise it returns "". It writes
	 * the resolved "lpn" into params, which scanLpnFindRo reads afterwards.
	 */
	private String getRoAndMtrlByAnalyLpnQrcode(DataRow params, List<Object> decodeMtrlCodes) {
		String orgCode = (String) checkHelper.checkParamsAndGetValue(params, "org_code",
				3L, String.class);
		String lpnQrcode = (String) checkHelper.checkParamsAndGetValue(params, "lpn_qrcode",
				3L, String.class);
		String roCode ="";
		if(decodeMtrlCodes.size() == 0) {
			//用lpn码找到lpn参数，与收货关联
			String sql = "select ro_code,lpn from wms_ro_lpn_dt where org_code=:org_code and du_code=:lpn_qrcode order by created_date desc";
			DataRow wmsRoLpnDtRow = masterDaoHelper.selectOne(sql,params);
			if(wmsRoLpnDtRow == null) {
				sql = "select ro_code,lpn from wms_ro_box_dt where org_code=:org_code and du_code=:lpn_qrcode order by created_date desc";
				DataRow wmsRoBoxDtRow = masterDaoHelper.selectOne(sql,params);
				if(wmsRoBoxDtRow == null) {
					DataRow anaOrgParams = DataRowImpl.create();
					anaOrgParams.setString("lpn_qrcode", lpnQrcode);
					anaOrgParams.setString("org_code", orgCode);
					DataRow anaOrgDataRow = DataRowImpl.create();
					//先取条码对应的LPN，到LPN登记表中找收货单
					String lpn = bsIdQrcodeService.getLpn(anaOrgParams);
					anaOrgDataRow.setString("lpn", lpn);
					String lpnSql = "select ro_code from bs_lpn_reg where lpn=:lpn and lpn_type=1";
					DataRow oneLpnRegRow =masterDaoHelper.selectOne(lpnSql, anaOrgDataRow);
					if(oneLpnRegRow != null && oneLpnRegRow.existsAndNotEmpty("ro_code")) {
						roCode = oneLpnRegRow.getString("ro_code");
						params.setString("lpn", anaOrgDataRow.getString("lpn"));
						return roCode;
					}
					List<String> lpnBarcodeAnaIds = getLpnBarcodeAnaIdsByRoHdCustIdAndSupId(params);
					if(lpnBarcodeAnaIds.size()>0) {
						// Each parsing rule is tried in turn. Materials from every successful rule
						// accumulate, and the last success overwrites "lpn".
						for (String qrcodeCode : lpnBarcodeAnaIds) {
							try {
								DataRow anaParams =DataRowImpl.create();
								anaParams.setString("lpn_qrcode", lpnQrcode);
								anaParams.setString("qrcode_code", qrcodeCode);
								DataRow anaDataRow = bsIdQrcodeService.analysisLpnQrcodeData(anaParams);//分析lpn二维码
								decodeMtrlCodes.add(anaDataRow.getString("mtrl_code"));
								params.setString("lpn", anaDataRow.getString("lpn"));
							}catch (Exception e) {
								//解析失败则忽略，继续下一个解析规则
							}
						}
					}
					if(decodeMtrlCodes.size()==0) {
						// This fallback is not wrapped in try, so a parse failure here propagates
						// to the caller.
						anaOrgDataRow = bsIdQrcodeService.analysisLpnQrcodeData(anaOrgParams);//按原先的分析方式分析
						decodeMtrlCodes.add(anaOrgDataRow.getString("mtrl_code"));
						params.setString("lpn", anaOrgDataRow.getString("lpn"));
					}
				}else {
					roCode = wmsRoBoxDtRow.getString("ro_code");
					params.setString("lpn", wmsRoBoxDtRow.getString("lpn"));
				}
			}else {
				roCode = wmsRoLpnDtRow.getString("ro_code");
				params.setString("lpn", wmsRoLpnDtRow.getString("lpn"));
			}
		}
		return roCode;
	}
	
	

}
