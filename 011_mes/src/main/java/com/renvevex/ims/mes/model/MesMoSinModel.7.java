package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Data model for mes/mesMoSin. Its endpoint validates a scanned outer label against a bs_mo before
 * the label is bound.
 */
@DataModel("mes/mesMoSin")
public class MesMoSinModel extends MasterDataModel implements SubmitOperation {

	@Autowired
	private BsService bsService;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private GrantHelper grantHelper;

	@Autowired
	private CheckHelper checkHelper;

	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	@Autowired
	private BsLpnStockService bsLpnStockService;

	/**
	 * 通过扫码校验外标
	 */
	@ResponseBody
	@RequestMapping(value = "/checkExtlbByScan", method = RequestMethod.POST)
	public DataRow checkExtlbByScan(@RequestBody final Params params) {

		// Returns ext_lb_code and label_temp_code, plus extlb_lpn_type when the rule is 2 or 3.
		DataRow result = DataRowImpl.create();

		// extlb_code_rule is not in the required list, so it is read separately.
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "bind_qty", "ext_lb_code", "select_data" },
				3L);

		// Values other than 2 and 3 skip all label checks and go straight to the phase parameters
		// below.
		Integer extlbCodeRule = params.getInt("extlb_code_rule");// 获取外标校验规则

		String orgCode = params.getString("org_code");
		// 扫码获取的外标id
		String extLbCode = params.getString("ext_lb_code");

		DataTable selectData = params.getObject("select_data", DataTable.class);

		Set<String> lbTypeCodeSet = selectData.stream().map(data -> data.getString("lbtype_code"))
				.collect(Collectors.toSet());

		List<String> lbCodeList = selectData.stream().map(data -> data.getString("lb_code"))
				.collect(Collectors.toList());

		// 校验扫码页面是否重复
		if (lbCodeList.contains(extLbCode)) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.1195", extLbCode));
		}

		List<String> lbTypeCodeList = new ArrayList<>(lbTypeCodeSet);
		// select_data must hold at least one row; the first code taken from the set is treated as
		// the current label type.
		String curLbTypeCode = lbTypeCodeList.get(0);

		// The bs_mo row is loaded before branching because both rules and the phase parameters
		// need its prod_code and phase_code.
		DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1L);

		if (extlbCodeRule == 2) {

			boolean isTf = false;
			boolean one2one = false;
			boolean tfAfterInStock = false;
			DataTable tfDataTable = findLbtype(params);

			if (tfDataTable.isNotEmpty()) {
				// Only the first row of each type is used: type 0 decides tfAfterInStock and type
				// 1 decides isTf and one2one.
				List<DataRowImpl> list = tfDataTable.stream().filter(dataRow -> dataRow.getInt("type") == 0)
						.collect(Collectors.toList());
				// tfAfterInStock holds only when the type-0 lbtype_code equals the current label
				// type.
				if (list.size() > 0 && curLbTypeCode.equals(list.get(0).getString("lbtype_code"))) {
					tfAfterInStock = true;
				}

				list = tfDataTable.stream().filter(dataRow -> dataRow.getInt("type") == 1).collect(Collectors.toList());
				if (list.size() > 0) {
					isTf = true;
					if ("y".equals(list.get(0).getString("one2one"))) {
						one2one = true;
					}
				}
			}

			DataRow temp = DataRowImpl.create();
			temp.setString("org_code", orgCode);
			temp.setString("lpn", extLbCode);
			DataRow bsLpnRegDataRow = checkHelper.checkData("bs_lpn_reg", temp, 513L);

			temp = DataRowImpl.create();
			temp.setString("org_code", orgCode);
			temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
			DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", temp, 1L);

			// 外标包装箱
			if (bsLpnRegDataRow.getInt("lpn_type") == 2) {

				temp = DataRowImpl.create();
				temp.setString("ext_lpn", extLbCode);
				temp.setString("org_code", orgCode);
				bsLpnCommonService.checkScanExtLpn(temp);

				temp = DataRowImpl.create();
				temp.setString("ext_lpn", extLbCode);
				// The first selected row's lb_code is checked as the sequence label paired with
				// the box.
				temp.setString("seq_lpn", selectData.get(0).getString("lb_code"));
				temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
				bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(temp);

				// The stock and order checks apply only to a box that is already used and only
				// when WMS is enabled.
				if ("y".equals(bsLpnRegDataRow.getString("is_lpn_used")) && grantHelper.enableWms()) {

					String sql = "select node_path from bs_lpn_tree where lpn=:lpn";
					DataRow bsLpnTreeDataRow = masterDaoHelper.selectOne(sql, bsLpnRegDataRow);

					if (null != bsLpnTreeDataRow) {

						sql = "select distinct mes_mo_sin_lb.sin_code\n"
								+ " from mes_mo_sin\n"
								+ " left join mes_mo_sin_lb on mes_mo_sin_lb.org_code = mes_mo_sin.org_code and mes_mo_sin_lb.sin_code = mes_mo_sin.sin_code\n"
								+ " where mes_mo_sin.sin_stat = 1 and mes_mo_sin_lb.ext_lb_code =:ext_lpn";
						// temp still holds ext_lpn from the relation check above, so :ext_lpn
						// binds to the scanned code here.
						DataTable dataTable = masterDaoHelper.select(sql, temp);

						if (dataTable.isNotEmpty()) {
							String sinCode = dataTable.get(0).getString("sin_code");
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0897",
									messageHelper.getColumn("ext_lb_code"), sinCode));
						} else {
							DataRow dataRow = DataRowImpl.create();
							dataRow.setString("org_code", bsLpnRegDataRow.getString("org_code"));
							dataRow.setString("lpn", bsLpnRegDataRow.getString("lpn"));
							// 路径前缀作为绑定参数传入
							dataRow.setString("node_path", bsLpnTreeDataRow.getString("node_path") + "%");

							sql = "select a.lpn_id, a.lpn_type from bs_lpn_stock a\n"
									+ " inner join bs_lpn_tree b on a.org_code = b.org_code and a.ext_lpn = b.lpn\n"
									+ " where b.node_path like :node_path"
									+ " group by a.lpn_id, a.lpn_type";

							// Any stock row found anywhere under the box's subtree means its
							// contents are already stocked and the scan is rejected.
							dataRow = masterDaoHelper.selectOne(sql, dataRow);

							if (null != dataRow) {
								DataRow bsLpnStockDataRow = DataRowImpl.create();
								bsLpnStockDataRow.setString("org_code", params.getString("org_code"));
								bsLpnStockDataRow.setString("lpn_id", dataRow.getString("lpn_id"));
								bsLpnStockDataRow.setLong("check_type", 1025L);
								// The row is replaced by the service's result, whose mtrl_code,
								// lotno and lpn feed the messages below.
								bsLpnStockDataRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(bsLpnStockDataRow);

								// The message depends on the product's mg_type (1, 2 or 3); any
								// other mg_type lets the scan pass this step.
								if (bsMtrlDataRow.getInt("mg_type") == 2) {
									throw new BusinessException(
											messageHelper.getAsFormat("mes.msg.0899", messageHelper.getColumn("ext_lb_code"), extLbCode, bsLpnStockDataRow.getString("mtrl_code")));
								} else if (bsMtrlDataRow.getInt("mg_type") == 3) {
									throw new BusinessException(
											messageHelper.getAsFormat("mes.msg.0899", messageHelper.getColumn("ext_lb_code"), extLbCode, bsLpnStockDataRow.getString("mtrl_code"),
													bsLpnStockDataRow.getString("lotno")));
								} else if (bsMtrlDataRow.getInt("mg_type") == 1) {
									throw new BusinessException(
											messageHelper.getAsFormat("mes.msg.0898", messageHelper.getColumn("ext_lb_code"), extLbCode, bsLpnStockDataRow.getString("lpn")));
								}
							} else {
								// Reached only when nothing under the box is in stock; a wms_ro_hd
								// order with ro_stat 1 that already lists the code still blocks
								// it.
								dataRow = DataRowImpl.create();
								dataRow.setString("org_code", orgCode);
								dataRow.setString("ext_lpn", extLbCode);
								sql = "select distinct wms_ro_hd.ro_code\n"
										+ " from wms_ro_hd\n"
										+ " left join wms_ro_lpn_dt on wms_ro_hd.org_code = wms_ro_lpn_dt.org_code and wms_ro_hd.ro_code = wms_ro_lpn_dt.ro_code\n"
										+ " where wms_ro_hd.ro_stat = 1 and wms_ro_lpn_dt.ext_lpn =:ext_lpn";

								dataTable = masterDaoHelper.select(sql, dataRow);

								if (dataTable.isNotEmpty()) {
									String roCode = dataTable.get(0).getString("ro_code");
									throw new BusinessException(messageHelper.getAsFormat("mes.msg.0951", extLbCode, roCode));
								}
							}
						}
					}
				}
			} else {
				// A non-box label is refused when the current type is the type-0 type and a type-1
				// row exists without one2one "y".
				if (tfAfterInStock && isTf && !one2one) {
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("lpn", extLbCode);
					dataRow.setInt("lpn_type", 1);
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "lpn", "lpn_type"));
				}

				// is_lpn_used must be exactly "n"; null or any other value rejects the label.
				if (!"n".equals(bsLpnRegDataRow.getString("is_lpn_used"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0181", extLbCode));
				} else {

					// The sin-order lookup here runs only without WMS.
					if (!grantHelper.enableWms()) {

						temp = DataRowImpl.create();
						temp.setString("org_code", orgCode);
						temp.setString("ext_lpn", extLbCode);
						String sql = "select distinct mes_mo_sin_lb.sin_code"
								+ " from mes_mo_sin left join mes_mo_sin_lb on mes_mo_sin_lb.org_code = mes_mo_sin.org_code and mes_mo_sin_lb.sin_code = mes_mo_sin.sin_code"
								+ " where  mes_mo_sin.sin_stat != 1 and mes_mo_sin_lb.ext_lb_code =:ext_lpn";

						DataTable dataTable = masterDaoHelper.select(sql, temp);

						if (dataTable.isNotEmpty()) {
							String sinCode = dataTable.get(0).getString("sin_code");
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0897",
									messageHelper.getColumn("ext_lb_code"), sinCode));
						}

					}

					// A mismatch is raised only when both sides have a value; an empty side skips
					// the check. The customer check below follows the same rule.
					if (bsLpnRegDataRow.existsAndNotEmpty("mtrl_code") && bsMoDataRow.existsAndNotEmpty("prod_code")
							&& !StringUtils.equals(bsLpnRegDataRow.getString("mtrl_code"),
									bsMoDataRow.getString("prod_code"))) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1076", extLbCode,
								bsLpnRegDataRow.getString("mtrl_code"), bsMoDataRow.getString("mo_code"),
								bsMoDataRow.getString("prod_code")));
					}

					if (bsLpnRegDataRow.existsAndNotEmpty("cust_code") && bsMoDataRow.existsAndNotEmpty("cust_code")
							&& !StringUtils.equals(bsLpnRegDataRow.getString("cust_code"),
									bsMoDataRow.getString("cust_code"))) {
						throw new BusinessException(messageHelper.getAsFormat("mes.msg.1077", extLbCode,
								bsLpnRegDataRow.getString("cust_code"), bsMoDataRow.getString("mo_code"),
								bsMoDataRow.getString("cust_code")));
					}
				}

				// 扫码内标签
				String sql = "select 1 from bs_lpn_stock where lpn =:lpn";

				// The registration row supplies :lpn, so the code must not already appear in
				// bs_lpn_stock.
				if (masterDaoHelper.hasData(sql, bsLpnRegDataRow)) {
					throw new BusinessException(
							messageHelper.getAsFormat("wms.msg.0180", bsLpnRegDataRow.getString("lpn")));
				}
			}

			// The returned type is the registered lpn_type: 2 for a box, otherwise whatever the
			// registration holds.
			result.setInt("extlb_lpn_type", bsLpnRegDataRow.getInt("lpn_type"));
		}
		// 新标签号生成外标
		else if (extlbCodeRule == 3) {

			DataRow temp = DataRowImpl.create();
			temp.setString("org_code", orgCode);
			temp.setString("lpn", extLbCode);
			// With check flag 0L a missing row comes back as null, so a found registration means
			// the code is already taken.
			DataRow bsLpnRegDataRow = checkHelper.checkData("bs_lpn_reg", temp, 0L);
			if (null != bsLpnRegDataRow) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.1194",
					bsLpnRegDataRow.getString("lpn"), bsLpnRegDataRow.getString("org_code")));
			}

			temp = DataRowImpl.create();
			temp.setString("org_code", orgCode);
			temp.setString("ext_lpn", extLbCode);
			// Rule 3 runs the sin-order check regardless of WMS, matching sin_stat != 1.
			String sql = "select distinct mes_mo_sin_lb.sin_code"
					+ " from mes_mo_sin left join mes_mo_sin_lb on mes_mo_sin_lb.org_code = mes_mo_sin.org_code and mes_mo_sin_lb.sin_code = mes_mo_sin.sin_code"
					+ " where  mes_mo_sin.sin_stat != 1 and mes_mo_sin_lb.ext_lb_code =:ext_lpn";
			DataTable dataTable = masterDaoHelper.select(sql, temp);
			if (dataTable.isNotEmpty()) {
				String sinCode = dataTable.get(0).getString("sin_code");
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0897",
						messageHelper.getColumn("ext_lb_code"), sinCode));
			}

			//wms表校验
			if (grantHelper.enableWms()) {
				temp = DataRowImpl.create();
				temp.setString("org_code", orgCode);
				temp.setString("lpn", extLbCode);
				sql = "select 1 from bs_lpn_stock where lpn =:lpn";
				if (masterDaoHelper.hasData(sql, temp)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180", temp.getString("lpn")));
				}

				sql = "select node_path from bs_lpn_tree where lpn=:lpn";
				DataRow bsLpnTreeDataRow = masterDaoHelper.selectOne(sql, temp);
				if (null != bsLpnTreeDataRow) {
					DataRow dataRow = DataRowImpl.create();
					dataRow.setString("org_code", temp.getString("org_code"));
					dataRow.setString("lpn", temp.getString("lpn"));
					// 路径前缀作为绑定参数传入
					dataRow.setString("node_path", bsLpnTreeDataRow.getString("node_path") + "%");

					sql = "select a.lpn_id, a.lpn_type from bs_lpn_stock a\n"
							+ " inner join bs_lpn_tree b on a.org_code = b.org_code and a.ext_lpn = b.lpn\n"
							+ " where b.node_path like :node_path"
							+ " group by a.lpn_id, a.lpn_type";

					dataRow = masterDaoHelper.selectOne(sql, dataRow);

					if (null != dataRow) {
						temp = DataRowImpl.create();
						temp.setString("org_code", orgCode);
						temp.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
						DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", temp, 1L);

						DataRow bsLpnStockDataRow = DataRowImpl.create();
						bsLpnStockDataRow.setString("org_code", params.getString("org_code"));
						bsLpnStockDataRow.setString("lpn_id", dataRow.getString("lpn_id"));
						bsLpnStockDataRow.setLong("check_type", 1025L);
						bsLpnStockDataRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(bsLpnStockDataRow);

						if (bsMtrlDataRow.getInt("mg_type") == 2) {
							throw new BusinessException(
								messageHelper.getAsFormat("mes.msg.0899", messageHelper.getColumn("ext_lb_code"), extLbCode, bsLpnStockDataRow.getString("mtrl_code")));
						} else if (bsMtrlDataRow.getInt("mg_type") == 3) {
							throw new BusinessException(
								messageHelper.getAsFormat("mes.msg.0899", messageHelper.getColumn("ext_lb_code"), extLbCode, bsLpnStockDataRow.getString("mtrl_code"),
									bsLpnStockDataRow.getString("lotno")));
						} else if (bsMtrlDataRow.getInt("mg_type") == 1) {
							throw new BusinessException(
								messageHelper.getAsFormat("mes.msg.0898", messageHelper.getColumn("ext_lb_code"), extLbCode, bsLpnStockDataRow.getString("lpn")));
						}
					} else {
						dataRow = DataRowImpl.create();
						dataRow.setString("org_code", orgCode);
						dataRow.setString("ext_lpn", extLbCode);
						sql = "select distinct wms_ro_hd.ro_code\n"
								+ " from wms_ro_hd\n"
								+ " left join wms_ro_lpn_dt on wms_ro_hd.org_code = wms_ro_lpn_dt.org_code and wms_ro_hd.ro_code = wms_ro_lpn_dt.ro_code\n"
								+ " where wms_ro_hd.ro_stat = 1 and wms_ro_lpn_dt.ext_lpn =:ext_lpn";

						dataTable = masterDaoHelper.select(sql, dataRow);
						if (dataTable.isNotEmpty()) {
							String roCode = dataTable.get(0).getString("ro_code");
							throw new BusinessException(messageHelper.getAsFormat("mes.msg.0951", extLbCode, roCode));
						}
					}
				}
			}

			// 终极外标校验
			DataRow bsLbtypeDataRow = new DataRowImpl();
			bsLbtypeDataRow.setString("model_code", "bs_lbtype");
			bsLbtypeDataRow.setString("org_code", params.getString("org_code"));
			bsLbtypeDataRow.setString("lbtype_code", params.getString("lbtype_code"));
			bsLbtypeDataRow.setLong("check_type", 1L);
			bsLbtypeDataRow = checkHelper.checkData(bsLbtypeDataRow);
			// Only label types with an olbrule_code have the scanned code checked against that
			// rule.
			if (bsLbtypeDataRow.existsAndNotEmpty("olbrule_code")) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setString("aorg_code", params.getString("org_code"));
				dataRow.setString("aolbrule_code", bsLbtypeDataRow.getString("olbrule_code"));
				dataRow.setString("alabel_id", extLbCode);
				bsService.bsCheckOllabel(dataRow);
			}

			// 外标登记
			if (params.existsAndNotEmpty("reg_lpn") && "y".equals(params.getString("reg_lpn"))) {
				DataRow bsLpnRegDto = DataRowImpl.create();
				bsLpnRegDto.setString("org_code", params.getString("org_code"));
				bsLpnRegDto.setString("lpn", extLbCode);
				bsLpnRegDto.setInt("lpn_type", 1);
				bsLpnRegDto.setInt("lpn_crs_type", 1);
				bsLpnRegDto.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
				bsLpnRegDto.setString("sup_code", bsMoDataRow.getString("sup_code"));
				bsLpnRegDto.setString("cust_code", bsMoDataRow.getString("cust_code"));
				bsLpnRegDto.setNumeric("mtrl_qtys", params.getNumeric("bind_qty"));
				bsLpnRegDto.setNumeric("pack_qty", bsMoDataRow.getNumeric("pack_qty"));
				bsLpnRegDto.setString("sku_code", bsMoDataRow.getString("prod_sku_code"));
				bsLpnRegDto.setString("is_print", "n");
				bsLpnRegDto.setInt("print_cn", 0);
				bsLpnRegDto.setString("is_lpn_used", "n");
				bsLpnRegDto.setString("is_rma", "n");
				bsLpnRegDto.setInt("lpn_use_type", 0);
				bsLpnRegDto.setInt("lpn_nest_type", 0);
				bsLpnRegDto.setInt("lpn_loc_stat", 1);
				bsLpnRegDto.setInt("reg_src_type", 2);
				masterDaoHelper.insertTable("bs_lpn_reg", bsLpnRegDto);
			}

			result.setInt("extlb_lpn_type", 1);
		}

		// A label template is required for every rule; a blank mesp0082 for the phase stops the
		// scan.
		String mesp0082 = bsPhasePrmService.getString(orgCode, bsMoDataRow.getString("phase_code"), "mesp0082", false);
		if (StringUtils.isBlank(mesp0082)) {
			throw new BusinessException(messageHelper.getAsFormat("mes.msg.0219", bsMoDataRow.getString("phase_code"),
					messageHelper.get("phase_prm_name_key.mesp0082")));
		}

		// 获取生产阶段分批生产校验外标数量是否小于标准包装
		int mesp0083 = bsPhasePrmService.getInt(orgCode, bsMoDataRow.getString("phase_code"), "mesp0083", false);
		if (mesp0083 == 1) {
			DataRow dataRow = DataRowImpl.create();
			dataRow.setString("org_code", params.getString("org_code"));
			dataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
			// bind_qty is compared with the standard pack_qty from vi_bs_prod, not the pack_qty on
			// bs_mo.
			DataRow bsProdDataRow = checkHelper.checkData("vi_bs_prod", dataRow, 1L);

			BigDecimal packQty = bsProdDataRow.getNumeric("pack_qty");
			BigDecimal lbQty = params.getNumeric("bind_qty");
			if (NumberUtils.less(packQty, lbQty)) {
				throw new BusinessException(messageHelper.getAsFormat("mes.msg.0218", lbQty, packQty));
			}
		}

		result.setString("ext_lb_code", extLbCode);
		result.setString("label_temp_code", mesp0082);

		return result;
	}

}
