package com.renvevex.ims.common.service.wms.romanage;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsMtrlSkuService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsRoByLpnService extends BaseService {

	//包装箱管理
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private WmsStrategyService wmsStrategyService;
	@Autowired
	private BsMtrlSkuService bsMtrlSkuService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

	//扫描外部LPN
	public void checkStepScanExtLpn(DataRow params) {
		//第三方来源不用校验LPN，直接返回
		if (isSrcThird(params))
			return;

		String extLpn = "";
		if (params.existsAndNotEmpty("ext_lpn")) {
			extLpn = params.getString("ext_lpn");
		}

		// A blank external LPN is allowed only when LPN or SN collection is on.
		if (StringUtils.isBlank(extLpn)) {
			//既不收集LPN也不收集SN时，外部LPN不允许为空
			if (!this.isCollectLpn(params) && !this.isCollectSn(params)) {
				throw new BusinessException(messageHelper.get("wms.msg.0146"));
			}

			return;
		}

		//校验打包LPN
		bsLpnCommonService.checkPackLpn(extLpn, params.getString("org_code"));

		//供应商调拨从委外入库按箱调入 LPN强控
		if (isSrcSup(params)) {
			//要求LPN必传
			if (!this.isCollectLpn(params)) {
				throw new BusinessException(messageHelper.get("wms.msg.0146"));
			}

			//判断委外入库箱号明细表是否存在
			String sql = "select lpn from wms_ro_box_dt where box_src_type=2 and org_code=:org_code and lpn=:ext_lpn and ro_code=:ro_code\n" +
				"  union all \n" +
				"  select lpn from wms_ro_box_dt where box_src_type=2 and org_code=:org_code and du_code=:ext_lpn and ro_code=:ro_code";
			// If the box is found for this order, the scan is accepted with no further checks.
			if (masterDaoHelper.hasData(sql, params)) {
				return;
			} else if (params.notExistsOrIsEmpty("confirm_ro_sup_box")
				|| "n".equals(params.getString("confirm_ro_sup_box"))) {
				//询问用户是否调拨
				String confirmMsg = messageHelper.getAsFormat("wms.msg.1539", new Object[]{extLpn, columnMapHelper.getColumnValueName("rosrc_type", 2),
						params.getString("ro_code")});
				// The client answers by resending with confirm_ro_sup_box set. Any value other
				// than "n" skips this prompt, and the checks below run.
				throw new ClientConfirmException("confirm_ro_sup_box", confirmMsg);
			}
		}

		String org_code = params.getString("org_code");

		//获取包装LPN对应的包装树节点的行数据；
		DataRow bsLpnTreeDto = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, org_code);

		//获取当前树结构的全部子节点LPN
		List<String> extLpns = new ArrayList<>();
		if (bsLpnTreeDto != null) {
			extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(bsLpnTreeDto);
		}

		//bs_lpn_tree 表中不存在扫描的LPN的记录，当做自己也是子节点
		if (extLpns.isEmpty()) {
			// An LPN with no tree node or no children is checked as its own only child, so the IN
			// list below is never empty.
			extLpns.add(extLpn);
		}

		//（1）校验打包LPN的所有子节点在bs_lpn_stock中是否存在loc_stat=2的记录，存在则报错
		String sql = "select 1 from bs_lpn_stock where ext_lpn in (:ext_lpn_list) and loc_stat=2";
		DataRow selParams = DataRowImpl.create();

		selParams.setString("org_code", org_code);
		selParams.setObject("ext_lpn_list", extLpns);
		// before_date is 180 days before server time. It bounds query (4) so that only handover
		// lines created in that window are matched.
		selParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		selParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		if (masterDaoHelper.hasData(sql, selParams)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1340", new Object[]{extLpn}));
		}

		//（2）校验打包LPN的所有子节点对应的包装容器是否存在待上架记录，如果存在，则报错
		sql = "select 1 from bs_lpn_stock where ext_lpn in (:ext_lpn_list) and loc_stat=1";
		if (masterDaoHelper.hasData(sql, selParams)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0142", new Object[]{extLpn}));
		}

		//（3）校验打包LPN的所有子节点对应的wms_ro_lpn_dt的scan_mode<>1且ro_lpn_stat in(2,3)的记录，如果存在，则报错
		sql = "select 1 from wms_ro_lpn_dt where ext_lpn in (:ext_lpn_list) and scan_mode <>1 and ro_lpn_stat in (2,3)";
		if (masterDaoHelper.hasData(sql, selParams)) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.1341", new Object[]{extLpn}));
		}

		//（4）校验打包LPN所有子节点是否存在于待确认（is_scfm=n）的交接单中
		StringBuilder query = new StringBuilder();
		query.append("select 1\n");
		query.append("from wms_store_cfm_dt  a\n");
		query.append("inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code\n");
		query.append("where a.ext_lpn in (:ext_lpn_list)\n");
		query.append("and b.is_scfm='n'\n");
		query.append("and a.created_date >= :before_date\n");
		DataRow dsOutRow = masterDaoHelper.selectOne(query.toString(), selParams);
		if (dsOutRow != null) {
			// 外部LPN存在于待确认单据中
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", new Object[]{extLpn}));
		}

		// lpn and ro_code must be on selParams before the bs_lpn_reg check and the other-order
		// queries below, which bind :lpn and :ro_code.
		selParams.setString("lpn", extLpn);
		String roCode = params.getString("ro_code");
		selParams.setString("ro_code", roCode);

		//校验bs_lpn_reg中的LPN登记
		DataRow bsLpnRegDto = checkHelper.checkData("bs_lpn_reg", selParams, 1L);

		//lpn_crs_type=3时，校验LPN登记的物料是否存在于单据物料明细中
		if (3 == bsLpnRegDto.getInt("lpn_crs_type")) {
			// This call also writes lpn back into selParams.
			DataRow bsLpnRegMtrlDto = this.getLpnRegMtrlDtoByRoHdAndLpn(selParams, extLpn, null);
			if (bsLpnRegMtrlDto == null) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0144", new Object[]{extLpn}));
			}
		}

		// Checks the whole LPN subtree. When check_mtrl_code is given, any other material on these
		// LPNs fails, including lines of the current order. Without it, only lines of other orders
		// count.
		String otherMtrlCode = queryAndDecideContrainerHasOtherMtrlNotInRoHd(selParams, extLpns,
			params.exists("check_mtrl_code") ? params.getString("check_mtrl_code") : null);
		if (StringUtils.isNotEmpty(otherMtrlCode)) {
			//外部LPN上存在非单据物料
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0143", new Object[]{extLpn, otherMtrlCode}));
		}

		//判断扫描容器是否已存在于其他未作废的订单中
		String otherRoCode = this.queryAndDecideContrainerHasMtrlCodeNotInRoHd(selParams, extLpn);
		if (StringUtils.isNotBlank(otherRoCode)) {
			//外部LPN存在于其他订单，不可用
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0145", new Object[]{extLpn, otherRoCode}));
		}
	}

	private DataRow getLpnRegMtrlDtoByRoHdAndLpn(DataRow params, String lpn, String mtrl_code) {
		params.setObject("lpn", lpn);

		if (StringUtils.isBlank(mtrl_code)) {
			StringBuilder query = new StringBuilder();
			query.append("select bs_lpn_reg_mtrl.mtrl_code from bs_lpn_reg_mtrl\n");
			query.append("where lpn=:lpn and org_code =:org_code\n");
			query.append("and exists(\n");
			query.append("select 1 from wms_ro_mtrl_dt where bs_lpn_reg_mtrl.mtrl_code=wms_ro_mtrl_dt.mtrl_code \n");
			query.append("and bs_lpn_reg_mtrl.org_code=wms_ro_mtrl_dt.org_code and wms_ro_mtrl_dt.ro_code =:ro_code\n");
			query.append(")\n");
			return masterDaoHelper.selectOne(query.toString(), params);
		} else {
			params.setObject("mtrl_code", mtrl_code);
			String sql = "select bs_lpn_reg_mtrl.mtrl_code from bs_lpn_reg_mtrl where lpn=:lpn and org_code =:org_code and mtrl_code =:mtrl_code ";
			return masterDaoHelper.selectOne(sql, params);
		}
	}

	/*判断扫描容器是否已存在于其他未作废的订单中，返回该订单号*/
	private String queryAndDecideContrainerHasMtrlCodeNotInRoHd(DataRow params, String ext_lpn) {
		if (StringUtils.isEmpty(ext_lpn))
			return "";

		StringBuilder query = new StringBuilder();
		query.append("select w.ro_code from wms_ro_lpn_dt w\n");
		query.append("inner join wms_ro_hd h on w.ro_code=h.ro_code and w.org_code=h.org_code\n");
		// Headers with ro_audit_stat 3 are ignored, and a null status counts as 0.
		query.append("  and coalesce(h.ro_audit_stat,0) <> 3 \n");
		query.append("where w.ext_lpn =:ext_lpn and w.ro_lpn_stat <>4\n");
		// Matches rows of any other order code, or the same code in another org.
		query.append("and (w.ro_code <> :ro_code or w.org_code<>:org_code)\n");

		params.setObject("ext_lpn", ext_lpn);
		DataRow wmsRoHdDto = masterDaoHelper.selectOne(query.toString(), params);
		if (wmsRoHdDto == null) {
			return "";
		} else {
			return wmsRoHdDto.getString("ro_code");
		}
	}

	//查询LPN是否已关联其他订单的物料（或与指定物料不同的物料），返回该物料代码
	private String queryAndDecideContrainerHasOtherMtrlNotInRoHd(DataRow params, List<String> ext_lpns, String mtrl_code) {
		// Null or empty lists give "", which callers treat as no conflict.
		if (ext_lpns == null || ext_lpns.size() == 0)
			return "";

		params.setObject("ext_lpn_list", ext_lpns);
		StringBuilder query = new StringBuilder();

		if (StringUtils.isBlank(mtrl_code)) {
			
			query.append("select w.mtrl_code from wms_ro_lpn_dt w\n");
			query.append("inner join wms_ro_hd h on w.ro_code=h.ro_code and h.org_code=w.org_code\n");
			query.append("  and coalesce(h.ro_audit_stat,0) <> 3  and w.ro_lpn_stat <>4\n");
			query.append("where w.ext_lpn in (:ext_lpn_list)\n");
			query.append("and (w.ro_code <> :ro_code or w.org_code<>:org_code)\n");
			
			DataRow mtrl_Row = masterDaoHelper.selectOne(query.toString(), params);
			if (mtrl_Row != null && mtrl_Row.exists("mtrl_code")) {
				return mtrl_Row.getString("mtrl_code");
			}
		} else {
			params.setObject("mtrl_code", mtrl_code);
			
			query.append("select w.mtrl_code from wms_ro_lpn_dt w\n");
			query.append("inner join wms_ro_hd h on w.ro_code=h.ro_code and h.org_code=w.org_code\n");
			query.append("  and coalesce(h.ro_audit_stat,0) <> 3  and w.ro_lpn_stat <>4\n");
			// Has no ro_code filter, unlike the branch above.
			query.append("where 1=1 and w.ext_lpn in (:ext_lpn_list)\n");
			query.append("and w.mtrl_code <> :mtrl_code\n");

			DataRow mtrl_Row = masterDaoHelper.selectOne(query.toString(), params);
			if (mtrl_Row != null && mtrl_Row.exists("mtrl_code")) {
				return mtrl_Row.getString("mtrl_code");
			}
		}
		return "";
	}

	//扫描RMA单号
	public void checkStepScanRmaCode(DataRow params) {
		checkHelper.checkParams(params, "rma_code", 3L);
	}

	public void getCurMtrlCodeShowInfo(DataRow params) {
		this.checkStepSelectRoCode(params);
		//物料明细行存在mtrl_ro_stat=2且不存在mtrl_ro_stat=1的记录时，不允许继续扫描
		String sql = "select 1 from wms_ro_mtrl_dt where ro_code =:ro_code and org_code =:org_code and mtrl_code =:mtrl_code and mtrl_ro_stat=2";

		// Status-2 lines with no status-1 line give 0481. No line in either status gives 0482.
		if (masterDaoHelper.hasData(sql, params)) {
			sql = "select 1 from wms_ro_mtrl_dt where ro_code =:ro_code and org_code =:org_code and mtrl_code =:mtrl_code and mtrl_ro_stat=1";
			if (!masterDaoHelper.hasData(sql, params)) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0481", new Object[]{params.getString("ro_code"), params.getString("mtrl_code")}));
			}
		} else {
			sql = "select 1 from wms_ro_mtrl_dt where ro_code =:ro_code and org_code =:org_code and mtrl_code =:mtrl_code and mtrl_ro_stat=1";
			if (!masterDaoHelper.hasData(sql, params)) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0482", new Object[]{params.getString("mtrl_code")}));
			}
		}

		//第三方来源不用控制
		if (isSrcThird(params))
			return;
		
		// rosrc_type 4 skips the display lookup the same way third-party sources do.
		if (params.existsAndNotEmpty("rosrc_type") && 4 == params.getInt("rosrc_type")) {
			return;
		}
		
		// Assumes the client sent wms_ro_mtrl_dt_table with at least one row, because get(0) is
		// read without a check.
		DataTable selectMtrlDtTable = (DataTable) params.getObject("wms_ro_mtrl_dt_table", DataTable.class);
		DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
		// Fast path: the selected row already holds this material, so no reload is needed.
		if (selectMtrlDtRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
			params.setString("mtrl_name", selectMtrlDtRow.getString("mtrl_name"));
			params.setString("mtrl_desc", selectMtrlDtRow.getString("mtrl_desc"));
			params.setNumeric("sub_qty", selectMtrlDtRow.getNumeric("sub_qty"));
			return;
		}

		DataTable dataTable = this.getWmsRoMtrlDtTable(params);
		if (dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0174", new Object[]{params.getString("ro_code")}));
		}

		//校验物料代码是否存在于订单
		boolean isExists = false;
		// rownum is the 1-based position of the matched row in the full order table.
		int rownum = 1;
		for (DataRowImpl row : dataTable.getRows()) {
			if (row.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
				params.setString("mtrl_name", row.getString("mtrl_name"));
				params.setString("mtrl_desc", row.getString("mtrl_desc"));
				params.setNumeric("sub_qty", row.getNumeric("sub_qty"));
				// The selection table is replaced by the single matched row.
				selectMtrlDtTable.remove(0);
				row.setString("rownum", String.valueOf(rownum));
				selectMtrlDtTable.add(row);
				isExists = true;
				break;
			}
			rownum++;
		}

		// With is_rma_sn present and no sn, an unmatched material passes without error.
		if (!isExists) {
			//非RMA序列号
			if (!params.exists("is_rma_sn")) {
				if (params.existsAndNotEmpty("lpn")) {
					//包装箱LPN对应的物料不在订单上
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0179", new Object[]{params.getString("lpn"), params.getString("mtrl_code")}));
				} else {
					//单据中不存在该物料代码
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0042", new Object[]{params.getString("mtrl_code")}));
				}
			}
			// Only reached when is_rma_sn is present.
			if (params.existsAndNotEmpty("sn")) {
				//单据中不存在该SN及物料代码
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0187", new Object[]{params.getString("sn"), params.getString("mtrl_code")}));
			}
		}
	}
	
	/**
	 * 检查mtrl_code，如果扫描了LPN，则要求物料的mg_type为1
	 * 返回物料的行数据
	 */
	public DataRow checkMtrlCodeByMgTypeIsLpn(DataRow params) {
		// With an LPN scanned, the material must have mg_type 1. Otherwise it is rejected with the
		// type's display name.
		if (params.existsAndNotEmpty("lpn")) {
			DataRow mtrlDto = checkHelper.checkData("bs_mtrl", params, 1L);
			if (1 == mtrlDto.getInt("mg_type")) {
				return mtrlDto;
			} else {
				//包装箱LPN对应的物料管理类型不符
				throw new BusinessException(
						messageHelper.getAsFormat("wms.msg.0983", new Object[]{params.getString("lpn"), params.getString("mtrl_code"), columnMapHelper.getColumnValueName("mg_type", mtrlDto.getInt("mg_type"))}));
			}
		} else {
			return checkHelper.checkData("bs_mtrl", params, 8193L);
		}
	}

	/**
	 * 扫描物料编号
	 */
	public void checkStepScanMtrlCode(DataRow params) {
		checkHelper.checkData("wms_ro_hd", params, 17411L);
		//扫描了LPN时要求物料的mg_type为1，返回物料信息
		DataRow mtrlDto = checkMtrlCodeByMgTypeIsLpn(params);
		params.setString("mtrl_name", mtrlDto.getString("mtrl_name"));
		params.setString("mtrl_desc", mtrlDto.getString("mtrl_desc"));
		params.setString("is_use_sku", mtrlDto.getString("is_use_sku"));

		//按打包LPN备料且未扫描LPN/序列号时，校验物料特殊特征和湿敏感
		if (params.existsAndNotEmpty("ext_lpn")
		&& (params.notExistsOrIsEmpty("lpn") && params.notExistsOrIsEmpty("lpn_qrcode")
			&& params.notExistsOrIsEmpty("sn_qrcode") && params.notExistsOrIsEmpty("sn")
			&& params.notExistsOrIsEmpty("sn_list"))) {
			// Materials with mtrl_spcl 2 or 3, or marked moisture sensitive, cannot be staged by
			// pack container alone.
			DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
			if(3 == bsMtrlRow.getInt("mtrl_spcl") || 2 == bsMtrlRow.getInt("mtrl_spcl") ) {
				// 物料为特征码/虚拟料，不支持包装容器备料
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1352", new Object[]{params.getString("mtrl_code"), columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"))}));
			}
			
			if ("y".equals(bsMtrlRow.getString("is_msd"))) {
				// 湿敏感物料不允许包装容器备料
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1353", new Object[]{params.getString("mtrl_code")}));
			}
		}

		//包装 LPN 不等于空
		if (params.existsAndNotEmpty("ext_lpn")) {
			//检验物料代码和包装容器的关系
			DataRow selParams = DataRowImpl.create();
			selParams.setString("ext_lpn", params.getString("ext_lpn"));
			selParams.setString("mtrl_code", params.getString("mtrl_code"));
			//传了序列号
			if (params.existsAndNotEmpty("sn")) {
				selParams.setString("seq_lpn", params.getString("sn"));
				bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(selParams);
			}
			//传了LPN
			else if (params.existsAndNotEmpty("lpn")) {
				selParams.setString("seq_lpn", params.getString("lpn"));
				bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(selParams);
			}
			//上述均没有的话 就校验该物料是否在包装容器中
			else {
				bsLpnCommonService.checkPackAndMtrlRelation(selParams);
			}

			// Makes checkStepScanExtLpn reject LPN lines whose material differs from this one.
			params.setString("check_mtrl_code", params.getString("mtrl_code"));
			// Must run after the pack–material relation check above. It repeats the full
			// external-LPN validation for this material.
			checkStepScanExtLpn(params);
		}

		// Runs before the strategy and display steps. It fails if the order has no line for this
		// material.
		this.checkShowAndRequireSkuCode(params);

		/*获取物料交易模式策略*/
		wmsStrategyService.getBsPrmMtrlTrxModelStrategy(params, null);
		/*获取制造商、客户、供应商物料校验策略*/
		wmsStrategyService.getRoMfCheckStrategy(params, null, null);
		wmsStrategyService.getRoCustCheckStrategy(params, null, null);
		wmsStrategyService.getRoSupCheckStrategy(params, null, null);
		//回流料检验
		this.checkRcMtrl(params);
		//获取当前物料在订单明细上的显示信息
		this.getCurMtrlCodeShowInfo(params);

	}

	/**
	 * 判断是否需要显示和录入备货的SKU码
	 */
	public void checkShowAndRequireSkuCode(DataRow params) {
		String sql = "select sku_code from wms_ro_mtrl_dt where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code and mtrl_ro_stat =1";
		DataTable dataTable = masterDaoHelper.select(sql, params);
		// A status-1 line is required. If lines exist but none is status 1, 0148 is raised. If
		// there are no lines at all, 0147 is raised, or 0985 for box sources.
		if (dataTable.isEmpty()) {
			sql = "select sku_code from wms_ro_mtrl_dt where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code";
			dataTable = masterDaoHelper.select(sql, params);
			if (dataTable.isEmpty()) {
				if (isSrcBox(params)) {
					// 包装箱LPN对应的物料在单据上不存在
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0985", new Object[]{params.getString("box_lpn"), params.getString("mtrl_code")}));
				}
				//物料代码不存在
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0147", new Object[]{params.getString("mtrl_code")}));

			} else {
				//订单中不存在该物料的待处理明细行
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0148", new Object[]{params.getString("ro_code"), params.getString("mtrl_code")}));
			}
		}

		//物料无sku
		if (!this.isMtrlUseSku(params)) {
			//不显示备料SKU码， 不必录入备料SKU码
			params.setString("is_show_sku_code", "n");
			params.setString("require_sku_code", "n");
			return;
		}

		//单据中该物料所有明细行都有SKU时，显示且必须录入
		sql = "select sku_code from wms_ro_mtrl_dt where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code";
		dataTable = masterDaoHelper.select(sql, params);
		List<String> skuCodes = new ArrayList<>();
		dataTable.stream().forEach(row -> {
			if (row.existsAndNotEmpty("sku_code")) {
				skuCodes.add(row.getString("sku_code"));
			}
		});
		// Example: 3 lines that all have an SKU make the SKU shown and required.
		if (skuCodes.size() == dataTable.size()) {
			params.setString("is_show_sku_code", "y");
			params.setString("require_sku_code", "y");
			return;
		}

		// 显示sku码，但是sku码不是必须录入
		params.setString("has_null_sku_code", "y");
		params.setString("is_show_sku_code", "y");
		params.setString("require_sku_code", "n");

		DataRow selParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, selParams, new String[] { "org_code", "mtrl_code" });
		// The exclusion list is set only when at least one line has an SKU.
		if (skuCodes.size() > 0) {
			selParams.setObject("exclude_sku_codes", skuCodes);
		}

		//存在非FTP类型的SKU时必须录入
		if (bsMtrlSkuService.hasNotFtpSkuByMtrlCode(selParams)) {
			params.setString("require_sku_code", "y");
		}
	}

	/**
	 * 校验物料是否使用SKU
	 */
	private boolean isMtrlUseSku(DataRow params) {
		// Uses is_use_sku cached by checkStepScanMtrlCode and reloads bs_mtrl only when it is
		// absent.
		if (params.existsAndNotEmpty("is_use_sku")) {
			return "y".equals(params.getString("is_use_sku"));
		} else {
			DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
			return "y".equals(mtrlRow.getString("is_use_sku"));
		}
	}

	/**
	 * 扫描物料属性
	 */
	public void checkStepScanMtrlAttr(DataRow params) {
		/*校验公共字段长度*/
		this.checkCommonColumnCodeLengthForParams(params);
		this.checkMfMtrlCode(params);
		this.checkCustMtrlCode(params);
		this.checkSupMtrlCode(params);
		//sku相关校验
		this.checkMtrlSkuCode(params);
		//设置生产日期格式
		this.setMfdDateFormat(params);
		//物料是否超效期校验
		this.checkOverExpirateDateManage(params);
		//超最大库存校验
		this.checkOverMaxStockManage(params);
		//回流料校验
		this.checkRcMtrl(params);
		//校验生产备货物料明细指向工单
		this.checkProdRoMtrlPointToMo(params);
	}

}
