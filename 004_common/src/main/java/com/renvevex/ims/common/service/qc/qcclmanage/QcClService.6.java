package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.common.service.mes.wpmanage.MesBatQcWpScanService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * QC checklist management service. Covers splitting a quality-check LPN
 * and writing the related records.
 */
public class QcClService extends BaseService {
	@Autowired
	private BsService bsService;
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private MesMoLbCommonService mesMoLbCommonService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private WmsMsdManageService wmsMsdManageService;
	@Autowired
	private MesBatQcWpScanService mesBatQcWpScanService;
	@Autowired
	private QcServiceIntercept qcServiceIntercept;

	@MasterTransactional
	public DataRow splitLpn(DataRow params, Integer lauType) {
		DataRow result = DataRowImpl.create();

		String orgCode = params.getString("org_code");
		String clCode = params.getString("cl_code");

		// valid_model "y" runs the checks without the qc_cl_lpn writes.
		String validModel = DataRowUtils.getStringOrOldDef(params, "valid_model", "");

		// 盘点待拆分LPN-默认只拆分部分数量
		long seq = params.getLong("seq");
		BigDecimal lpnQty = params.getNumeric("lpn_qty");

		int mgType = params.getInt("mg_type"); // mgtype=1 生成新LPN

		// new_lpn is optional. When it is empty and mgType is 1, a code is generated below
		// according to lauType.
		String newLpn = params.existsAndNotEmpty("new_lpn") ? params.getString("new_lpn") : null;
		String extLpn = null;
		DataRow lpnParams = DataRowImpl.create();

		// 业务基础校验
		lpnParams.setString("org_code", orgCode);
		lpnParams.setString("cl_code", clCode);
		lpnParams.setLong("seq", seq);
		DataRow lpnRow = checkHelper.checkData("qc_cl_lpn", lpnParams, 1L);

		DataRow clParams = DataRowImpl.create();
		clParams.setString("org_code", orgCode);
		clParams.setString("cl_code", clCode);
		DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);

		DataRow mtrlParams = DataRowImpl.create();
		mtrlParams.setString("org_code", orgCode);
		mtrlParams.setString("mtrl_code", clRow.getString("mtrl_code"));
		DataRow bsMtrlOld = checkHelper.checkData("bs_mtrl", mtrlParams,
				11L);

		// Only lauType 12 may split the whole quantity. Every other type must leave something
		// behind. With lpn_qty 10, a split of 10 passes for type 12 and fails for the rest; a
		// split of 11 fails for all types.
		if (lauType == 12) {
			if (NumberUtils.greater(lpnQty, lpnRow.getNumeric("lpn_qty"))) {
				throw new BusinessException(messageHelper.get("qc.msg.0084"));
			}
		} else {
			if (NumberUtils.greaterEqual(lpnQty, lpnRow.getNumeric("lpn_qty"))) {
				throw new BusinessException(messageHelper.get("qc.msg.0084"));
			}
		}
		// 已拆分产生的LPN不允许再次拆分
		if (lpnRow.existsAndNotEmpty("src_seq")) {
			throw new BusinessException(messageHelper.get("qc.msg.0613"));
		}

		// 校验包装LPN拆分
		String lpn = lpnRow.getString("lpn");
		// Rows created by a package split store a generated "QCEXT…" key in lpn, so the real LPN
		// for the package check comes from ext_lpn.
		if (lpn.contains("QCEXT")) {
			lpn = lpnRow.getString("ext_lpn");
		}
		if (StringUtils.isNotEmpty(lpn) && bsLpnCommonService.isPackLpn(lpn)) {
			throw new BusinessException(
					messageHelper.getAsFormat("qc.msg.0614", lpn));
		}

		// Types 1 and 13 skip the bs_sn_tree check. For them, the stock under a package's subtree
		// is checked further down instead.
		if (lauType != 1 && lauType != 13 && lpnRow.existsAndNotEmpty("lpn")) {
			// 校验bs_sn_tree不允许存在
			String sql = "select 1 from bs_sn_tree where ext_lpn = :lpn and org_code = :org_code";
			lpnParams = DataRowImpl.create();
			lpnParams.setString("org_code", orgCode);
			lpnParams.setString("lpn", lpnRow.getString("lpn"));
			if (masterDaoHelper.hasData(sql, lpnParams)) {
				throw new BusinessException(
						messageHelper.getAsFormat("qc.msg.0639", lpnRow.getString("lpn")));
			}

		}

		boolean isSeq = false;
		// 记录一些原有的LPN信息
		DataRow regRow = null;
		DataRow lotnoRegRow = null;
		DataRow lpnStockRow = null;
		// Stock details are read only when the checklist row is linked to a stock row. They feed
		// the supplier, manufacturer and customer checks and the MSD step.
		if (lpnRow.existsAndNotEmpty("lpn_id")) {
			DataRow lpnDbParams = DataRowImpl.create();
			lpnDbParams.setString("lpn_id", lpnRow.getString("lpn_id"));
			lpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnDbParams, 1L);
		}

		if (mgType == 1) {
			if (StringUtils.isEmpty(newLpn)) {
				if (lauType == 7) {
					DataRow lbParams = new DataRowImpl();
					lbParams.setString("org_code", params.getString("org_code"));
					lbParams.setString("mo_code", params.getString("mo_code"));
					lbParams.setString("cl_code", clRow.getString("cl_code"));
					lbParams.setString("lb_code", lpnRow.getString("lpn"));
					lbParams.setNumeric("split_qty", lpnQty);
					lbParams.setNumeric("lb_qty", lpnRow.getNumeric("lpn_qty"));

					// Work-order label split. The returned lb_code becomes the new LPN.
					newLpn = mesBatQcWpScanService.partitionSdclLbForQc(lbParams).getString("lb_code");
				} else if (lauType == 12) { // 工单条码盘点拆分
					DataRow lbParams = new DataRowImpl();
					lbParams.setString("org_code", params.getString("org_code"));
					lbParams.setString("mo_code", params.getString("mo_code"));
					lbParams.setString("lb_code", lpnRow.getString("lpn"));
					DataRow lbRow = checkHelper.checkData("mes_mo_lb", lbParams, 1L);

					lbParams = new DataRowImpl();
					lbParams.setString("aorg_code", params.getString("org_code"));
					lbParams.setString("amo_code", params.getString("mo_code"));
					lbParams.setString("albtype_code", lbRow.getString("lbtype_code"));
					lbParams.setInt("alb_numb", 1);
					lbParams.setNumeric("alb_qty", lpnQty);
					// Creates exactly one work-order label holding the split quantity, with the
					// original label's lbtype_code.
					DataTable lbTable = mesMoLbCommonService.mesCrtMoLbDataSet(lbParams);
					newLpn = lbTable.get(0).getString("lb_code");
				} else {
					// 取标签码
					String prmValue = bsOrgPrmService.getString(orgCode, "bsp013", true);
					DataRow lbParams = new DataRowImpl();
					lbParams.setString("label_rule_code", prmValue);
					lbParams.setInt("count", 1);
					lbParams.setString("mtrl_code", params.getString("mtrl_code"));
					lbParams.setString("org_code", params.getString("org_code"));
					lbParams.setString("sup_code", DataRowUtils.getStringOrOldDef(clRow, "sup_code", ""));
					lbParams.setString("country_code", "");
					lbParams.setString("cust_code", DataRowUtils.getStringOrOldDef(clRow, "cust_code", ""));
					newLpn = bsService.createLabelCode(lbParams).get(0);
					bsLpnCommonService.checkAutoCreateLpn(params, newLpn);
					DataRow addBsLpnRegRow = DataRowImpl.create();
					addBsLpnRegRow.setObject("org_code", orgCode);
					addBsLpnRegRow.setObject("lpn", newLpn);
					addBsLpnRegRow.setObject("lpn_type", 1);
					addBsLpnRegRow.setObject("lpn_crs_type", 1);
					addBsLpnRegRow.setObject("mtrl_code", params.getString("mtrl_code"));
					addBsLpnRegRow.setObject("sku_code", DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", ""));
					addBsLpnRegRow.setObject("lotno", DataRowUtils.getStringOrOldDef(lpnRow, "lotno", ""));
					addBsLpnRegRow.setObject("mtrl_qtys", BigDecimal.ZERO);
					addBsLpnRegRow.setObject("pack_qty", BigDecimal.ZERO);
					addBsLpnRegRow.setObject("lpn_qty", lpnQty);
					addBsLpnRegRow.setObject("is_print", "n");
					addBsLpnRegRow.setObject("print_cn", BigDecimal.ZERO);
					addBsLpnRegRow.setObject("is_lpn_used", "n");
					addBsLpnRegRow.setObject("is_rma", "n");
					addBsLpnRegRow.setObject("lpn_use_type", 0);
					addBsLpnRegRow.setObject("lpn_nest_type", 0);
					addBsLpnRegRow.setObject("reg_src_type", 1);
					addBsLpnRegRow.setObject("lpn_pkg_cap", BigDecimal.ZERO);
					addBsLpnRegRow.setObject("lpn_unit_type", 0);
					addBsLpnRegRow.setObject("bs_pack_reg_num", BigDecimal.ZERO);
					// The label code is registered here as an unused lpn_type 1 row. The lookup
					// below then finds it, so the unregistered-LPN check passes, and it is flagged
					// as used at the end.
					masterDaoHelper.insertTable("bs_lpn_reg", addBsLpnRegRow);
				}
			}
			// 校验 新的LPN是否可以用 bs_lpn_reg
			String sql = "select org_code,lpn,lpn_type,lpn_crs_type,mtrl_code,po_code,sup_code,"
					+ "sup_mtrl_code,cust_code,cust_mtrl_code,mf_code,mf_mtrl_code,"
					+ "country_code,mf_date,dc,lotno,mtrl_qtys,pack_qty,lpn_qty,sku_code,is_print,"
					+ "print_by,print_date,print_cn,is_lpn_used,used_by,used_date,is_rma,lpn_use_type,"
					+ "lpn_nest_type,lpn_loc_stat,lpn_md_code,reg_src_type,lpn_pkg_cap,lpn_unit_type,"
					+ "ro_code from bs_lpn_reg where lpn=:lpn ";
			DataRow regParams = DataRowImpl.create();
			regParams.setString("lpn", newLpn);
			DataTable regTableRow = masterDaoHelper.select(sql, regParams);
			if (regTableRow.isNotEmpty()) {
				regRow = regTableRow.get(0);
			}

			// The new LPN must not equal any value in the comma-separated lpn_str.
			String[] lpnStrs = params.getString("lpn_str").split(",");
			if (Arrays.asList(lpnStrs).contains(newLpn)) {
				throw new BusinessException(messageHelper.getAsFormat("qc.msg.0083",newLpn));
			}
			// 校验mes_mo_lb不允许存在
			if ((lauType == 7
					|| lauType == 12)
					&& params.existsAndNotEmpty("new_lpn")) {
				sql = "select 1 from mes_mo_lb where org_code =:org_code and lb_code = :lb_code";
				DataRow lbParams = new DataRowImpl();
				lbParams.setString("org_code", params.getString("org_code"));
				lbParams.setString("lb_code", newLpn);
				if (masterDaoHelper.hasData(sql, lbParams)) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0629", newLpn));

				}
			}

			// 校验新标签码尚未发行! bs_lpn_reg
			if (lauType == 7
					|| lauType == 12) {
				// 工单标签码工单允许重复，数量累计,后面判断regRow为空直接用生成的newLpn生成lpn
			} else if (null == regRow) {
				throw new BusinessException(
						messageHelper.getAsFormat("qc.msg.0615", newLpn));
			} else {
				// 校验新LPN所属组织
				if (regRow.existsAndNotEmpty("org_code")
						&& !Objects.equals(regRow.getString("org_code"),
								orgCode)) {
					throw new BusinessException(
							messageHelper.getAsFormat("bs.msg.0608",
									newLpn, regRow.getString("org_code")));
				}
				// 非包装lpn校验
				if (regRow.getInt("lpn_type") == 1) {
					// 校验 新的LPN是否已在其它未审核盘点单中使用
					sql = "select b.cl_code from qc_cl_lpn a\n"
							+
							"inner join qc_cl b on a.org_code = b.org_code and a.cl_code = b.cl_code\n"
							+
							"where b.org_code =:org_code and b.is_audit ='n' and b.cl_code <> :cl_code and a.lpn=:lpn";
					lpnParams = DataRowImpl.create();
					lpnParams.setString("org_code", orgCode);
					lpnParams.setString("cl_code", clCode);
					lpnParams.setString("lpn", newLpn);
					DataRow clLpnRow = masterDaoHelper
							.selectOne(sql, lpnParams);
					if (null != clLpnRow) {
						throw new BusinessException(messageHelper.getAsFormat("qc.msg.0619",newLpn,clLpnRow.getString("cl_code")));
					}
					// 判断新的LPN是否已存在于wms_ro_lpn_dt中
					sql = "select b.ro_code  from wms_ro_lpn_dt a\n"
							+
							"  inner join wms_ro_hd b on a.org_code = b.org_code and a.ro_code = b.ro_code\n"
							+
							"  where b.org_code = :org_code and a.lpn = :lpn";
					lpnParams = DataRowImpl.create();
					lpnParams.setString("org_code", orgCode);
					lpnParams.setString("lpn", newLpn);
					DataRow roLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
					if (null != roLpnRow) {
						throw new BusinessException(
								messageHelper.getAsFormat("qc.msg.0635",newLpn,roLpnRow.getString("ro_code")));
					}
					// 新的LPN在bs_lpn_reg中is_lpn_used=y,校验不通过！
					if (Objects.equals(regRow.getString("is_lpn_used"), "y")) {
						throw new BusinessException(
								messageHelper.getAsFormat("qc.msg.0185", newLpn));
					}
				}
				// 新的LPN已有库存记录则不允许使用
				DataRow newLpnBsLpnStockRow = checkHelper
						.checkData("bs_lpn_stock", regParams, 0L);
				if (null != newLpnBsLpnStockRow) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0186", newLpn));
				}
				// 新LPN已有物料编码且物料编码与当前盘点LPN 的所属物料不符
				if (regRow.existsAndNotEmpty("mtrl_code") &&
						!Objects.equals(regRow.getString("mtrl_code"),
								params.getString("mtrl_code"))) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0187",
									newLpn, regRow.getString("mtrl_code"),
									lpnRow.getString("lpn"), params.getString("mtrl_code")));
				}

				// 新LPN已有sku且sku与当前盘点LPN 的sku不符
				if (regRow.existsAndNotEmpty("sku_code") &&
						!Objects.equals(regRow.getString("sku_code"),
								DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", ""))) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0188",
									newLpn, regRow.getString("sku_code"),
									lpnRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", "")));
				}

				// 新LPN已有lot且lot与当前盘点LPN 的lot不符
				if (regRow.existsAndNotEmpty("lotno") &&
						!Objects.equals(regRow.getString("lotno"),
								DataRowUtils.getStringOrOldDef(lpnRow, "lotno", ""))) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0189",
									newLpn, regRow.getString("lotno"),
									lpnRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnRow, "lotno", "")));
				}

				// Supplier, manufacturer and customer are only compared when the original row has
				// an lpn_id and therefore a stock row.
				if (null != lpnStockRow) {
					// 新LPN已有供应商代码且供应商与原盘点LPN 的供应商号不符
					if (regRow.existsAndNotEmpty("sup_code") &&
							!Objects.equals(regRow.getString("sup_code"),
									DataRowUtils.getStringOrOldDef(lpnStockRow, "sup_code", ""))) {
						throw new BusinessException(
								messageHelper.getAsFormat("qc.msg.0616",
										newLpn, regRow.getString("sup_code"),
										lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "sup_code", "")));
					}

					// 新LPN已有厂商号且厂商号与原盘点LPN 的厂商号不符
					if (regRow.existsAndNotEmpty("mf_code") &&
							!Objects.equals(regRow.getString("mf_code"),
									DataRowUtils.getStringOrOldDef(lpnStockRow, "mf_code", ""))) {
						throw new BusinessException(
								messageHelper.getAsFormat("qc.msg.0617",
										newLpn, regRow.getString("mf_code"),
										lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "mf_code", "")));
					}

					// 新LPN已有客户编码且客户编码与原盘点LPN 的客户不符
					if (regRow.existsAndNotEmpty("cust_code") &&
							!Objects.equals(regRow.getString("cust_code"),
									DataRowUtils.getStringOrOldDef(lpnStockRow, "cust_code", ""))) {
						throw new BusinessException(
								messageHelper.getAsFormat("qc.msg.0618",
										newLpn, regRow.getString("cust_code"),
										lpnStockRow.getString("lpn"), DataRowUtils.getStringOrOldDef(lpnStockRow, "cust_code", "")));
					}
				}

			}
			// Only a registered package LPN (lpn_type 2) is recorded through ext_lpn here, and
			// isSeq stays false. Every other case, including no bs_lpn_reg row, falls to the
			// seq-based insert below.
			if (null != regRow && regRow.getInt("lpn_type") == 2) {
				mtrlParams = DataRowImpl.create();
				mtrlParams.setString("org_code", orgCode);
				mtrlParams.setString("mtrl_code", clRow.getString("mtrl_code"));
				DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", mtrlParams, 11L);
				// 获取物料表中的是否是msd字段 如果是 msd, 则抛出异常
				if (Objects.equals("y", bsMtrlRow.getString("is_msd"))) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0620",newLpn,clRow.getString("mtrl_code")));
				}
				// 物料特殊属性mtrl_spcl为2或3时, 抛出异常
				if (bsMtrlRow.getInt("mtrl_spcl") == 2 || bsMtrlRow.getInt("mtrl_spcl") == 3) {
					String mtrlSpclName = this.columnMapHelper.getColumnValueName(
							"mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"));
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0621",
									newLpn,clRow.getString("mtrl_code"),mtrlSpclName));
				}

				// 校验 新的LPN是否已其他单据中存在
				sql = "select b.ro_code  from wms_ro_lpn_dt a\n"
						+
						"  inner join wms_ro_hd b on a.org_code = b.org_code and a.ro_code = b.ro_code\n"
						+
						"  where b.org_code = :org_code and a.ext_lpn = :lpn";
				lpnParams = DataRowImpl.create();
				lpnParams.setString("org_code", orgCode);
				lpnParams.setString("lpn", newLpn);
				if (clRow.existsAndNotEmpty("sd_trx_code")) {
					// 判断新的LPN+外部LPN在其他收货中不允许使用!
					sql = sql + " and b.ro_code <> :ro_code";
					lpnParams.setString("ro_code", clRow.getString("sd_trx_code"));
				}
				DataRow roLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
				if (null != roLpnRow) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0622",newLpn,roLpnRow.getString("ro_code")));
				}
				// 校验 新的LPN是否已在其它未审核盘点单中使用
				sql = "select b.cl_code from qc_cl_lpn a\n"
						+
						"inner join qc_cl b on a.org_code = b.org_code and a.cl_code = b.cl_code\n"
						+
						"where b.org_code =:org_code and b.is_audit ='n' and b.cl_code <> :cl_code and a.ext_lpn=:lpn";
				lpnParams = DataRowImpl.create();
				lpnParams.setString("org_code", orgCode);
				lpnParams.setString("cl_code", clCode);
				lpnParams.setString("lpn", newLpn);
				DataRow clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
				if (null != clLpnRow) {
					throw new BusinessException(
							messageHelper.getAsFormat("qc.msg.0623",newLpn,clLpnRow.getString("cl_code")));
				}

				// 获取LPN的状态
				if (Objects.equals(regRow.getString("is_lpn_used"), "y")) {
					// 校验新LPN是否其下面有标签码
					sql = "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:lpn";
					lpnParams = DataRowImpl.create();
					lpnParams.setString("org_code", orgCode);
					lpnParams.setString("lpn", newLpn);
					DataRow lpnTree = masterDaoHelper.selectOne(sql, lpnParams);
					if (null != lpnTree) {
						// 一 校验是否已在其它盘点内部LPN中使用
						sql = "select a.cl_code,a.ext_lpn  from qc_cl_lpn a  where exists\n"
								+
								"(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn \n"
								+
								"and x.org_code=:org_code and x.node_path like :node_path \n" +
								")  and a.cl_code != :cl_code";
						lpnParams = DataRowImpl.create();
						lpnParams.setString("org_code", orgCode);
						lpnParams.setString("cl_code", clCode);
						// The trailing "%" turns the node path into a prefix match. The three
						// checks below therefore cover every tree node whose path starts with the
						// new LPN's path.
						lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
						clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
						if (null != clLpnRow) {
							throw new BusinessException(
									messageHelper.getAsFormat("qc.msg.0624",newLpn,clLpnRow.getString("ext_lpn"),clLpnRow.getString("cl_code")));
						}
						// 二 校验是否已在其它盘点包装LPN中使用!
						sql = "select a.cl_code,a.ext_lpn  from qc_cl_lpn a  where exists\n"
								+
								"(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.lpn=x.lpn \n" +
								"and x.org_code=:org_code and x.node_path like :node_path \n" +
								")  and a.cl_code != :cl_code";
						lpnParams = DataRowImpl.create();
						lpnParams.setString("org_code", orgCode);
						lpnParams.setString("cl_code", clCode);
						lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
						clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
						if (null != clLpnRow) {
							throw new BusinessException(
									messageHelper.getAsFormat("qc.msg.0625", newLpn, clLpnRow.getString("ext_lpn"), clLpnRow.getString("cl_code")));
						}

						// 三 新的LPN下层级的外部LPN已在当前盘点单中使用(lpn_rs=1)则不允许
						sql = "select 1 from qc_cl_lpn a  where exists\n" +
								"(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn \n"
								+
								"and x.org_code=:org_code and x.node_path like :node_path \n" +
								")  and a.cl_code = :cl_code and a.lpn_rs = 1";
						lpnParams = DataRowImpl.create();
						lpnParams.setString("org_code", orgCode);
						lpnParams.setString("cl_code", clCode);
						lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
						if (masterDaoHelper.hasData(sql, lpnParams)) {
							throw new BusinessException(
									messageHelper.getAsFormat("qc.msg.0626", newLpn));
						}

						// 盘点类型为1或13时，判断新的LPN下层级的外部LPN是否已有库存,如果有，则抛出异常
						if (lauType == 1 || lauType == 13) {
							sql = "select a.lpn,a.lotno,a.mtrl_code  from bs_lpn_stock a  where exists\n"
									+
									"(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:org_code and x.node_path like :node_path ) ";
							lpnParams = DataRowImpl.create();
							lpnParams.setString("org_code", orgCode);
							lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
							clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
							if (null != clLpnRow) {
								String stockVal = "";
								// The message names the first non-empty value among lpn, lotno and
								// mtrl_code of the stock row found.
								if (clLpnRow.existsAndNotEmpty("lpn")) {
									stockVal = clLpnRow.getString("lpn");
								} else if (clLpnRow.existsAndNotEmpty("lotno")) {
									stockVal = clLpnRow.getString("lotno");
								} else if (clLpnRow.existsAndNotEmpty("mtrl_code")) {
									stockVal = clLpnRow.getString("mtrl_code");
								}
								throw new BusinessException(
										messageHelper.getAsFormat("qc.msg.0627",
												newLpn, stockVal));
							}

							// 判断新的LPN下层级的外部LPN是否已有库存,且不在当前盘点单中,如果有，则抛出异常
							sql = "select a.lpn,a.lotno,a.mtrl_code  from bs_lpn_stock a\n" +
									"inner join bs_lpn_tree x on a.org_code=x.org_code and a.ext_lpn=x.lpn \n" +
									"left join qc_cl_lpn lpn on lpn.lpn_id =a.lpn_id and lpn.org_code=:org_code\n" +
									"and lpn.cl_code=:cl_code\n" +
									"where x.org_code=:org_code and x.node_path like :node_path\n" +
									"and lpn.lpn_id is null ";
							lpnParams = DataRowImpl.create();
							lpnParams.setString("org_code", orgCode);
							lpnParams.setString("cl_code", clCode);
							lpnParams.setString("node_path", lpnTree.getString("node_path") + "%");
							clLpnRow = masterDaoHelper.selectOne(sql, lpnParams);
							if (null != clLpnRow) {
								String stockVal = "";
								if (clLpnRow.existsAndNotEmpty("lpn")) {
									stockVal = clLpnRow.getString("lpn");
								} else if (clLpnRow.existsAndNotEmpty("lotno")) {
									stockVal = clLpnRow.getString("lotno");
								} else if (clLpnRow.existsAndNotEmpty("mtrl_code")) {
									stockVal = clLpnRow.getString("mtrl_code");
								}
								throw new BusinessException(
										messageHelper.getAsFormat("qc.msg.0628", newLpn,stockVal));
							}
						}
					}
				}
				// Package LPN path. The original row becomes lpn_rs 1 and is reduced by the split
				// quantity, which is added to sng_qty. Example: lpn_qty 10, sng_qty 0, split 4
				// leaves 6 and 4, and the new row gets 4. With valid_model "y" nothing is written
				// here.
				if (!Objects.equals("y", validModel)) {
					DataRow updateParams = DataRowImpl.create();
					// The old_* entries select the row by its key and by the lpn_rs, lpn_qty and
					// sng_qty read earlier.
					updateParams.setObject("old_org_code", orgCode);
					updateParams.setObject("old_cl_code", clCode);
					updateParams.setObject("old_seq", seq);
					updateParams.setObject("lpn_rs", 1);
					updateParams.setObject("lpn_qty",
							NumberUtils.subtract(lpnRow.getNumeric("lpn_qty"), lpnQty));
					updateParams.setObject("sng_qty", NumberUtils.add(lpnRow.getNumeric("sng_qty"), lpnQty));
					updateParams.setObject("old_lpn_rs", lpnRow.getObject("lpn_rs"));
					updateParams.setObject("old_lpn_qty", lpnRow.getObject("lpn_qty"));
					updateParams.setObject("old_sng_qty", lpnRow.getObject("sng_qty"));
					masterDaoHelper.updateTable("qc_cl_lpn", updateParams);

					// The new seq is one above the highest seq on the checklist. Example: highest
					// 7 gives 8.
					sql = "select max(seq) as count from qc_cl_lpn " +
							"where org_code=:org_code and cl_code=:cl_code ";
					lpnParams = DataRowImpl.create();
					lpnParams.setString("org_code", orgCode);
					lpnParams.setString("cl_code", clCode);
					long count = masterDaoHelper
							.selectOne(sql, lpnParams).getLong("count");
					DataRow insertParams = DataRowImpl.create();
					insertParams.setObject("org_code", orgCode);
					insertParams.setObject("cl_code", clCode);
					insertParams.setObject("seq", count + 1);
					// The internal lpn is "QCEXT" + new LPN + a uuid. The marker is what the
					// package check near the top tests for, and the uuid keeps rows for the same
					// package LPN distinct.
					insertParams.setObject("lpn", "QCEXT" + newLpn + uuidHelper.next());
					insertParams.setObject("ext_lpn", newLpn);
					insertParams.setObject("sku_code", DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", null));
					insertParams.setObject("lotno", DataRowUtils.getStringOrOldDef(lpnRow, "lotno", null));
					insertParams.setObject("init_lqty", lpnQty);
					insertParams.setObject("lpn_qty", lpnQty);
					insertParams.setObject("lpn_rs", 2);
					insertParams.setObject("scrap_qty", BigDecimal.ZERO);
					insertParams.setObject("sng_qty", BigDecimal.ZERO);
					insertParams.setObject("tspl_pack_cnt",
							DataRowUtils.getIntOrOldDef(lpnRow, "tspl_pack_cnt", 0));
					insertParams.setObject("tspl_qty",
							DataRowUtils.getNumericOrOldDef(lpnRow, "tspl_qty", BigDecimal.ZERO));
					insertParams.setObject("tspl_date", DataRowUtils.getDateOrOldDef(lpnRow, "tspl_date", null));
					insertParams.setObject("tspl_user", DataRowUtils.getStringOrOldDef(lpnRow, "tspl_user", null));
					insertParams.setObject("ref_lpn", lpnRow.getString("lpn"));
					insertParams.setObject("ref_lpn_id", DataRowUtils.getStringOrOldDef(lpnRow, "lpn_id", null));
					insertParams.setObject("src_seq", lpnRow.getInt("seq"));
					insertParams.setObject("ref_ext_lpn", DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
					insertParams.setObject("ext_seq", DataRowUtils.getStringOrOldDef(lpnRow, "ext_seq", null));
					insertParams.setObject("qlty_stat_old", DataRowUtils.getIntOrOldDef(lpnRow, "qlty_stat_old", 0));
					masterDaoHelper.insertTable("qc_cl_lpn", insertParams);
				}
			} else {
				extLpn = null;
				isSeq = true;
			}
		} else {
			isSeq = true;
		}

		// 自定义接口-QC_NG_LPN_SPLIT_CHECK
		DataRow inParams = DataRowImpl.create();
		inParams.setString("org_code", orgCode);
		inParams.setString("cl_code", clCode);
		inParams.setString("mtrl_code", clRow.getString("mtrl_code"));
		inParams.setLong("seq", seq);
		inParams.setNumeric("lpn_qty", lpnQty);
		inParams.setInt("lau_type", lauType);
		if (lpnRow.existsAndNotEmpty("lpn")) {
			inParams.setString("src_lpn", lpnRow.getString("lpn"));
		}
		inParams.setString("new_lpn", newLpn);
		// The custom check runs after all built-in validations and before any qc_cl_lpn write.
		checkHelper.checkCustomInterfaceCall(
				() -> qcServiceIntercept.qcNgLpnSplitCheckForApi(inParams));

		// 按序号新增拆分后的盘点LPN记录
		if (isSeq) {
			// mgType=3时沿用原LPN的lotno
			if (mgType == 3) {
				newLpn = lpnRow.getString("lotno");
			}

			// Validation-only mode stops after all checks and the custom split check, before any
			// qc_cl_lpn write, and returns an empty result.
			if (Objects.equals("y", validModel)) {
				return result;
			}

			DataRow updateParams = DataRowImpl.create();
			updateParams.setObject("old_org_code", orgCode);
			updateParams.setObject("old_cl_code", clCode);
			updateParams.setObject("old_seq", seq);
			updateParams.setObject("lpn_rs", 1);
			updateParams.setObject("lpn_qty",
					NumberUtils.subtract(lpnRow.getNumeric("lpn_qty"), lpnQty));
			updateParams.setObject("sng_qty", NumberUtils.add(lpnRow.getNumeric("sng_qty"), lpnQty));
			updateParams.setObject("old_lpn_rs", lpnRow.getObject("lpn_rs"));
			updateParams.setObject("old_lpn_qty", lpnRow.getObject("lpn_qty"));
			updateParams.setObject("old_sng_qty", lpnRow.getObject("sng_qty"));
			masterDaoHelper.updateTable("qc_cl_lpn", updateParams);

			// Same numbering as the package path: the new row's seq is max(seq) + 1 within the
			// checklist.
			String sql = "select max(seq) as count from qc_cl_lpn " +
					"where org_code=:org_code and cl_code=:cl_code ";
			lpnParams = DataRowImpl.create();
			lpnParams.setString("org_code", orgCode);
			lpnParams.setString("cl_code", clCode);
			long count = masterDaoHelper
					.selectOne(sql, lpnParams).getLong("count");
			DataRow insertParams = DataRowImpl.create();
			insertParams.setObject("org_code", orgCode);
			insertParams.setObject("cl_code", clCode);
			insertParams.setObject("seq", count + 1);
			// With mgType 1 the new row carries the new LPN and no ext_lpn. Otherwise it keeps the
			// original lpn and ext_lpn.
			if (mgType == 1) {
				insertParams.setObject("lpn", newLpn);
			} else {
				insertParams.setObject("lpn", DataRowUtils.getStringOrOldDef(lpnRow, "lpn", null));
			}
			insertParams.setObject("ext_lpn",
					DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
			if (mgType == 1) {
				insertParams.setNull("ext_lpn");
			}
			insertParams.setObject("sku_code", DataRowUtils.getStringOrOldDef(lpnRow, "sku_code", null));
			if (mgType == 3) {
				insertParams.setObject("lotno", newLpn);
			} else {
				insertParams.setObject("lotno", DataRowUtils.getStringOrOldDef(lpnRow, "lotno", null));
			}
			insertParams.setObject("init_lqty", lpnQty);
			insertParams.setObject("lpn_qty", lpnQty);
			insertParams.setObject("lpn_rs", 2);
			insertParams.setObject("scrap_qty", BigDecimal.ZERO);
			insertParams.setObject("sng_qty", BigDecimal.ZERO);
			insertParams.setObject("tspl_pack_cnt",
					DataRowUtils.getIntOrOldDef(lpnRow, "tspl_pack_cnt", 0));
			insertParams.setObject("tspl_qty",
					DataRowUtils.getNumericOrOldDef(lpnRow, "tspl_qty", BigDecimal.ZERO));
			insertParams.setObject("tspl_date", DataRowUtils.getDateOrOldDef(lpnRow, "tspl_date", null));
			insertParams.setObject("tspl_user", DataRowUtils.getStringOrOldDef(lpnRow, "tspl_user", null));
			insertParams.setObject("ref_lpn", lpnRow.getString("lpn"));
			insertParams.setObject("ref_lpn_id", DataRowUtils.getStringOrOldDef(lpnRow, "lpn_id", null));
			insertParams.setObject("src_seq", lpnRow.getInt("seq"));
			insertParams.setObject("ref_ext_lpn", DataRowUtils.getStringOrOldDef(lpnRow, "ext_lpn", null));
			insertParams.setObject("ext_seq", DataRowUtils.getStringOrOldDef(lpnRow, "ext_seq", null));
			insertParams.setObject("qlty_stat_old", DataRowUtils.getIntOrOldDef(lpnRow, "qlty_stat_old", 0));
			masterDaoHelper.insertTable("qc_cl_lpn", insertParams);
		}

		// 如果bs_lpn_reg中找到新LPN未使用，则标识新LPN已使用 is_lpn_used = y
		if (null != regRow &&
				Objects.equals(regRow.getString("is_lpn_used"), "n")) {
			DataRow updateParams = DataRowImpl.create();
			updateParams.setObject("old_org_code", orgCode);
			updateParams.setObject("old_lpn", newLpn);
			updateParams.setObject("old_is_lpn_used", "n");
			updateParams.setObject("is_lpn_used", "y");
			masterDaoHelper.updateTable("bs_lpn_reg", updateParams);
			// A package LPN also gets its parent/child relation written to bs_lpn_tree.
			if (regRow.getInt("lpn_type") == 2) {
				// 如果新的LPN是包装，则创建父子关系。
				DataRow lpnTreeParams = DataRowImpl.create();
				lpnTreeParams.setString("org_code", orgCode);
				lpnTreeParams.setString("ext_lpn", newLpn);
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(
						lpnTreeParams);
			}
		}

		// 判断原有的盘点LPN的所属物料为MSD物料，则对原盘点LPN进行MSD处理
		if (null != lpnStockRow &&
				"y".equals(bsMtrlOld.getString("is_msd"))) {
			DataRow msdParams = DataRowImpl.create();
			msdParams.setString("org_code", lpnStockRow.getString("org_code"));
			msdParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
			wmsMsdManageService.checkDisposePackOrThc(msdParams);
			wmsMsdManageService.disposePackOrThc(msdParams);
		}

		// The log gets the bs_lpn_reg row when one was found. Otherwise it gets an empty row,
		// which carries the new LPN only for mgType 1.
		DataRow newLpnRow = regRow;
		if (null == newLpnRow) {
			newLpnRow = lotnoRegRow;
		}
		if (null == newLpnRow) {
			newLpnRow = DataRowImpl.create();
			if (StringUtils.isNotEmpty(newLpn) &&
					mgType == 1) {
				newLpnRow.setString("lpn", newLpn);
			}
		}
		// Logs the split, with the new LPN's details and the quantity, after every record is
		// written.
		this.qcsClLpnCreatedBsLogBySplit(clRow, lpnRow, newLpnRow, lpnQty);
		// 自定义接口-QC_NG_LPN_SPLIT_SAVE
		checkHelper.checkCustomInterfaceCall(
				() -> qcServiceIntercept.qcNgLpnSplitSaveForApi(inParams));

		// 返回lpn列表
		String sql = "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type,bs_mtrl_sku_hd.sku_name from qc_cl_lpn \n" +
				"left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas.seq = qc_cl_lpn.seq \n"
				+
				"left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n"
				+
				"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n"
				+
				"where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code";
		// For lauType 2 and 3 the returned list also carries the supplier, found through the stock
		// row whose lpn_id equals ext_seq.
		if (Arrays.asList(3, 2).contains(lauType)) {
			sql = "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type,bs_sup.sup_code,bs_sup.sup_name,bs_mtrl_sku_hd.sku_name from qc_cl_lpn  \n"
					+
					"left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas.seq = qc_cl_lpn.seq  \n"
					+
					"left join bs_lpn_stock on bs_lpn_stock.lpn_id = qc_cl_lpn.ext_seq  \n" +
					"left join bs_sup on bs_lpn_stock.sup_code = bs_sup.sup_code  \n"
					+
					"left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n"
					+
					"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n"
					+
					"where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code \n";
		}
		lpnParams = DataRowImpl.create();
		lpnParams.setString("org_code", orgCode);
		lpnParams.setString("cl_code", clCode);
		DataTable lpns = masterDaoHelper.select(sql, lpnParams);
		result.setObject("lpns", lpns);

		return result;
	}


}
