package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.Date;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsStockPackService extends BaseService {
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private ColumnMapHelper columnMapHelper;

	/**
	 * 校验箱内LPN的属性是否一样<br>
	 * @param params      tag=1:store_code<br>
	 *                       tag=2:mn_code、mn_src_type<br>
	 *                       tag=3:ro_code、mtrl_code、ro_lpn_stat<br>
	 *                       tag=4:scfm_code<br> 
	 * @param drCurInnerLpn 当前箱内LPN校验属性(如果是外部LPN，则需要传入scfm_code的值,不能为空)
	 * @param drFirstInnerLpn 第一个LPN属性值(如果是外部LPN，则需要传入scfm_code的值,不能为空)
	 */
	private void checkInnerLpnAttributeEqual(DataRow params, DataRow drCurInnerLpn,
			DataRow drFirstInnerLpn) {
		this.checkHelper.checkParams(params, new String[] { "org_code", "tag" }, 3L);
		String message = "";
		String oldPackLpnMsg = this.messageHelper.get("column.old_pack_lpn");
		String newPackLpnMsg = this.messageHelper.get("column.new_pack_lpn");
		//判断是否是包装转换箱
		boolean isPackChange = this.isSrcPackChange(params);
		//是否需要校验新箱
		boolean isCheckNewPackLpn =params.existsAndNotEmpty("is_check_new_pack_lpn") && "y".equals(params.getString("is_check_new_pack_lpn")); 
		// Only tags 1 to 4 compare anything. Any other tag returns without checking after the
		// parameter check.
		int tag = params.getInt("tag");
		String innerLpn = drCurInnerLpn.getString("lpn");

		if (tag == 1) {// 门店
			this.checkHelper.checkParams(drCurInnerLpn, new String[] { "store_code" }, 3L);
			this.checkHelper.checkParams(drFirstInnerLpn, new String[] { "store_code" }, 3L);
			String curStoreCode = drCurInnerLpn.getString("store_code");
			if (!curStoreCode.equals(drFirstInnerLpn.getString("store_code"))) {
				
				if(isPackChange) {
					// In a pack change, the first message argument names the new box only when
					// is_check_new_pack_lpn is y; otherwise it names the old box.
					if(isCheckNewPackLpn) {
						message = this.messageHelper.getAsFormat("wms.msg.0687", new Object[] { newPackLpnMsg, innerLpn, curStoreCode ,oldPackLpnMsg });
					}else {
						message = this.messageHelper.getAsFormat("wms.msg.0687", new Object[] { oldPackLpnMsg, innerLpn, curStoreCode ,oldPackLpnMsg });
					}
				}else {// 箱 【 %s 】门店号不一致【 %S 】
					message = this.messageHelper.getAsFormat("wms.msg.0627", new Object[] { innerLpn, curStoreCode });
				}
				throw new BusinessException(message);
			}
		}
		if (tag == 2) {// 出货单
			this.checkHelper.checkParams(drCurInnerLpn, new String[] { "mn_code", "mn_src_type" },
					3L);
			this.checkHelper.checkParams(drFirstInnerLpn, new String[] { "mn_code", "mn_src_type" },
					3L);
			String curMnCode = drCurInnerLpn.getString("mn_code");
			int curMnSrcType = drCurInnerLpn.getInt("mn_src_type");

			if (!curMnCode.equals(drFirstInnerLpn.getString("mn_code"))) {
				// Source type 2 labels the code as mo_code; every other type labels it as
				// doc_code.
				if (2 == curMnSrcType) {
					if(isPackChange) {
						if(isCheckNewPackLpn) {
							message = this.messageHelper.getAsFormat("wms.msg.0688", new Object[] { newPackLpnMsg, innerLpn,
									this.messageHelper.getColumn("mo_code"), curMnCode ,oldPackLpnMsg });
						}else {
							message = this.messageHelper.getAsFormat("wms.msg.0688", new Object[] { oldPackLpnMsg, innerLpn,
									this.messageHelper.getColumn("mo_code"), curMnCode ,oldPackLpnMsg });
						}
					}else {
						// 箱【 %s 】%s号不一致【 %s 】
						message = this.messageHelper.getAsFormat("wms.msg.1107", new Object[] { innerLpn,
								this.messageHelper.getColumn("mo_code"), curMnCode });
					}
					
				} else {
					
					if(isPackChange) {
						if(isCheckNewPackLpn) {
							message = this.messageHelper.getAsFormat("wms.msg.0688", new Object[] { newPackLpnMsg, innerLpn,
									this.messageHelper.getColumn("doc_code"), curMnCode ,oldPackLpnMsg });
						}else {
							message = this.messageHelper.getAsFormat("wms.msg.0688", new Object[] { oldPackLpnMsg, innerLpn,
									this.messageHelper.getColumn("doc_code"), curMnCode ,oldPackLpnMsg });
						}
					}else {
						// 箱【 %s 】%s号不一致【 %s 】
						message = this.messageHelper.getAsFormat("wms.msg.1107", new Object[] { innerLpn,
								this.messageHelper.getColumn("doc_code"), curMnCode });
					}
					
				}
				throw new BusinessException(message);
			}
		}
		if (tag == 3) {// 收货单
			this.checkHelper.checkParams(drCurInnerLpn, new String[] { "ro_code", "mtrl_code", "ro_lpn_stat" },
					3L);
			this.checkHelper.checkParams(drFirstInnerLpn, new String[] { "ro_code", "mtrl_code", "ro_lpn_stat" },
					3L);
			String curRoCode = drCurInnerLpn.getString("ro_code");
			String curMtrlCode = drCurInnerLpn.getString("mtrl_code");
			int roLpnStat = drCurInnerLpn.getInt("ro_lpn_stat");
			// Receipt, material and ro_lpn_stat must all match the first box.
			boolean isEqual = curRoCode.equals(drFirstInnerLpn.getString("ro_code"))
					&& curMtrlCode.equals(drFirstInnerLpn.getString("mtrl_code"))
					&& roLpnStat == drFirstInnerLpn.getInt("ro_lpn_stat");
			if (!isEqual) {
				
				if(isPackChange) {
					if(isCheckNewPackLpn) {
						message = this.messageHelper.getAsFormat("wms.msg.0689", new Object[] { newPackLpnMsg, innerLpn, curRoCode,curMtrlCode ,oldPackLpnMsg });
					}else {
						message = this.messageHelper.getAsFormat("wms.msg.0689", new Object[] { oldPackLpnMsg, innerLpn, curRoCode,curMtrlCode ,oldPackLpnMsg });
					}
				}else {
					// 箱【 %s 】采购收货单【 %s 】物料编码【%s】
					message = this.messageHelper.getAsFormat("wms.msg.0629", new Object[] { innerLpn, curRoCode,curMtrlCode });
				}
				throw new BusinessException(message);
			}
		}
		if (tag == 4) {// 移转出货单
			this.checkHelper.checkParams(drCurInnerLpn, new String[] { "scfm_code" }, 3L);
			this.checkHelper.checkParams(drFirstInnerLpn, new String[] { "scfm_code" }, 3L);
			String curScfmCode = drCurInnerLpn.getString("scfm_code");
			if (!curScfmCode.equals(drFirstInnerLpn.getString("scfm_code"))) {
				
				if(isPackChange) {
					if(isCheckNewPackLpn) {
						message = this.messageHelper.getAsFormat("wms.msg.0690", new Object[] { newPackLpnMsg, innerLpn, curScfmCode ,oldPackLpnMsg });
					}else {
						message = this.messageHelper.getAsFormat("wms.msg.0690", new Object[] { oldPackLpnMsg, innerLpn, curScfmCode ,oldPackLpnMsg });
					}
				}else {
					// 箱【 %s 】移转出货单【 %s 】
					message = this.messageHelper.getAsFormat("wms.msg.0630", new Object[] { innerLpn, curScfmCode });
				}
				throw new BusinessException(message);
			}
		}
	}

	/**
	 * 内部箱号是非库存
	 */
	private DataRow checkInnerLpnIsSeqNotStockForExtLpnIsPack(DataRow params) {
		DataRow result = new DataRowImpl();
		this.checkHelper.checkParams(params, new String[] { "org_code", "ext_lpn", "inner_lpn", "tag" },
				3L);
		String message = "";
		int tag = params.getInt("tag");
		String extLpn = params.getString("ext_lpn");
		String innerLpn = params.getString("inner_lpn");
		boolean isUniqueMtrlCode = 2 == params.getInt("lpn_crs_type");

		// The date goes into params because the transfer SQL binds :before_date from params.
		// Transfer rows created before it are ignored.
		Date beforeDate = CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180);
		params.setDate("before_date", beforeDate);
		DataRow checkParams = new DataRowImpl();
		checkParams.setString("ext_lpn", extLpn);

		StringBuilder queryRoBuilder = this.getBaseLpnRoSql();
		queryRoBuilder.append(" and b.org_code = :org_code and a.lpn = :inner_lpn");
		// String.replace fills every %s, so the appended conditions must not contain one. They are
		// appended before the replace.
		String queryRo = queryRoBuilder.toString().replace("%s",
				"distinct a.ro_code, a.ro_lpn_stat, a.seq, a.sub_seq, \n" + "a.lpn, a.mtrl_code, a.ext_lpn, a.lpn_qty \n");

		DataTable dsInnerLpn = this.masterDaoHelper.select(queryRo, params);
		// The receipt lookup takes precedence, and the transfer tables are searched only when it
		// finds nothing.
		if (dsInnerLpn.isNotEmpty()) {
			if (dsInnerLpn.size() > 1) {
				// 箱【 %s 】存在多个未关闭的采购收货单
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0297", new Object[] { innerLpn }));
			}
			if (dsInnerLpn.size() == 1) {
				DataRow drRoLpnDt = dsInnerLpn.get(0);

				// 误扫内部箱号，是外部箱号
				if (extLpn.equals(drRoLpnDt.getString("ext_lpn"))) {
					message = this.messageHelper.getAsFormat("wms.msg.1072", new Object[] { innerLpn, extLpn });
					throw new BusinessException(message);
				}

				String curRoCode = drRoLpnDt.getString("ro_code");
				String curMtrlCode = drRoLpnDt.getString("mtrl_code");
				// Tag 0 accepts either source. Any tag other than 0 or 3 is rejected here even
				// though the box has an open receipt.
				if (tag == 3 || tag == 0) {

					checkParams.setString("mtrl_code", drRoLpnDt.getString("mtrl_code"));
					this.bsLpnCommonService.checkPackAndMtrlRelation(checkParams);

					// 是否校验主料是否唯一
					if (isUniqueMtrlCode) {
						this.checkLpnCrsTypeEqualOne(params, drRoLpnDt);
					}

					// 内部箱号找到收货单据
					params.setInt("tag", 3);
					// The tag is fixed to 3 in params before addInnerLpn runs, so a caller that
					// passed 0 gets the resolved source back in params and in the result.
					this.addInnerLpn(params, drRoLpnDt);

					result.setInt("tag", params.getInt("tag"));
					result.addAll(drRoLpnDt);
					return result;
				} else {
					// 箱【 %s 】采购收货单【 %s 】物料编码【%s】
					message = this.messageHelper.getAsFormat("wms.msg.0629", new Object[] { innerLpn, curRoCode, curMtrlCode });
					throw new BusinessException(message);
				}
			}
		}

		StringBuilder queryCfmBuilder = this.getBaseLpnCfmSql();
		queryCfmBuilder.append(" and b.org_code = :org_code and (a.lpn = :inner_lpn or a.ext_lpn=:inner_lpn)");
		String queryCfm = queryCfmBuilder.toString().replace("%s", "distinct a.scfm_code, b.mtrl_code, a.lpn, a.ext_lpn \n");

		// This overwrites the receipt result. A non-empty receipt result has already returned or
		// thrown by this point, so an empty table below means neither lookup found the box.
		dsInnerLpn = this.masterDaoHelper.select(queryCfm, params);
		if (dsInnerLpn.isNotEmpty()) {
			// Several transfer rows are rejected only when the first row matched on lpn. A match
			// on ext_lpn may return many rows, because one outer box can hold several inner ones.
			if (innerLpn.equals(dsInnerLpn.get(0).getString("lpn")) && dsInnerLpn.size() > 1) {
				// 箱【 %s 】存在多个移转出货单
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0298", new Object[] { innerLpn }));
			}

			if (dsInnerLpn.size() == 1 || innerLpn.equals(dsInnerLpn.get(0).getString("ext_lpn"))) {
				queryCfm = queryCfmBuilder.toString().replace("%s",
						"a.scfm_id, a.scfm_code, a.lpn, a.lpn_qty, b.mtrl_code, a.ext_lpn ");
				DataRow drStoreCfmLpn = this.masterDaoHelper.selectOne(queryCfm, params);
				// Copy taken before the row is rewritten, so the lpn and ext_lpn comparisons below
				// still see the original values. The added org_code lets the copy bind the sum
				// query's parameters.
				DataRow srcStoreCfm = DataRowImpl.create().addAll(drStoreCfmLpn).setString("org_code",
						params.getString("org_code"));

				// 误扫内部箱号，是外部箱号
				if (extLpn.equals(drStoreCfmLpn.getString("ext_lpn"))) {
					message = this.messageHelper.getAsFormat("wms.msg.1072", new Object[] { innerLpn, extLpn });
					throw new BusinessException(message);
				}
				
				//外部寄存箱处理，wms_store_cfm_dt表用的是内部有效箱
				if(drStoreCfmLpn.existsAndNotEmpty("ext_lpn")) {
					DataRow drLpnReg = DataRowImpl.create().setString("lpn", drStoreCfmLpn.getString("ext_lpn"));
					drLpnReg = this.checkHelper.checkData("bs_lpn_reg", drLpnReg, 0L);
					if(drLpnReg == null || 2 != drLpnReg.getInt("lpn_type")) {
						if(innerLpn.equals(srcStoreCfm.getString("lpn"))) {
							//箱【 %s 】对应的箱号【 %s 】不是外部寄存箱号，类型为（%s）
							message = this.messageHelper.getAsFormat("wms.msg.2122",new Object[] { innerLpn,drStoreCfmLpn.getString("ext_lpn"), this.columnMapHelper.getColumnValueName("lpn_type", 1)});
							throw new BusinessException(message);
						}else if(innerLpn.equals(srcStoreCfm.getString("ext_lpn"))) {
							//是内部箱号而非外部寄存箱号
							String qryCfm = "select sum(lpn_qty) as lpn_qty from wms_store_cfm_dt where org_code=:org_code and scfm_code=:scfm_code and ext_lpn=:ext_lpn";
							DataRow drSumCfm = this.masterDaoHelper.selectOne(qryCfm, srcStoreCfm);
							drStoreCfmLpn.setNumeric("lpn_qty", drSumCfm.getNumeric("lpn_qty"));
							// The scan matched a row's ext_lpn that is not a registered external
							// consignment box, so that number is treated as the inner box. Its
							// quantity becomes the sum over every row of the same scfm_code with
							// that ext_lpn (rows of 10 and 5 give 15), and ext_lpn is cleared.
							drStoreCfmLpn.setString("lpn", drStoreCfmLpn.getString("ext_lpn")).setNull("ext_lpn");
						}
					}
				}
				
				//正确扫描内部箱号，是外部寄存箱号
				if(innerLpn.equals(drStoreCfmLpn.getString("lpn")) && drStoreCfmLpn.existsAndNotEmpty("ext_lpn")) {
					DataRow drLpnReg = DataRowImpl.create().setString("lpn", drStoreCfmLpn.getString("ext_lpn"));
					drLpnReg = this.checkHelper.checkData("bs_lpn_reg", drLpnReg, 0L);
					if(drLpnReg == null || 2 != drLpnReg.getInt("lpn_type")) {
						//箱【 %s 】对应的箱号【 %s 】不是外部寄存箱号，类型为（%s）
						message = this.messageHelper.getAsFormat("wms.msg.2122",new Object[] { innerLpn,drStoreCfmLpn.getString("ext_lpn"), this.columnMapHelper.getColumnValueName("lpn_type", 1)});
						throw new BusinessException(message);
					}
				}
				
				String curScfmCode = drStoreCfmLpn.getString("scfm_code");
				if (tag == 4 || tag == 0) {
					checkParams.setString("mtrl_code", drStoreCfmLpn.getString("mtrl_code"));
					this.bsLpnCommonService.checkPackAndMtrlRelation(checkParams);

					// 是否校验主料是否唯一
					if (isUniqueMtrlCode) {
						this.checkLpnCrsTypeEqualOne(params, drStoreCfmLpn);
					}

					// 内部箱号找到移转出货单据
					params.setInt("tag", 4);
					// Same as the receipt branch, but the tag is fixed to 4.
					this.addInnerLpn(params, drStoreCfmLpn);

					result.setInt("tag", params.getInt("tag"));
					result.addAll(drStoreCfmLpn);
					return result;
				} else {
					// 箱【 %s 】移转出货单【 %s 】
					message = this.messageHelper.getAsFormat("wms.msg.0630", new Object[] { innerLpn, curScfmCode });
					throw new BusinessException(message);
				}
			}
		}

		if (dsInnerLpn.isEmpty()) {
			// flg = y selects the not-found message; otherwise the generic undefined-column
			// message is used.
			if (params.existsAndNotEmpty("flg") && "y".equals(params.getString("flg"))) {
				// %s【 %s 】未找到对应的收货或移转记录
				message = this.messageHelper.getAsFormat("bs.msg.0476",
						new Object[] { this.messageHelper.getColumn("inner_lpn"), innerLpn });
			} else {
				message = this.checkHelper.getColumnUndefinedMsg(params, new String[] { "org_code", "inner_lpn" });
			}
			throw new BusinessException(message);
		}

		result.setInt("tag", params.getInt("tag"));
		return result;
	}

	// 取主箱下所有的明细箱，且未出货的，真实库存在库区
	private StringBuilder getBaseLpnMnSql() {
		StringBuilder query = new StringBuilder();
		// ld_flg is 1 when any row in the group has lpn_mp_stat 2, otherwise 0. The caller must
		// bind org_code, node_path_like, before_date and after_date.
		query.append(" select b.mn_code, b.mn_src_type, max(case when b.lpn_mp_stat = 2 then 1 else 0 end) ld_flg "
				+ "from bs_lpn_stock a\n"
				+ "    inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id = b.lpn_id \n"
				+ " where exists(select 1 from bs_lpn_tree x where a.org_code = x.org_code and a.ext_lpn = x.lpn \n"
				+ " and x.org_code = :org_code and x.node_path like :node_path_like) \n"
				+ " and a.loc_stat = 2 and b.mn_out_date between :before_date and :after_date \n"
				+ " and b.lpn_mp_stat in(1,2,4,6) "
				+ "group by b.mn_code, b.mn_src_type");
		return query;
	}

	/**
	 * 取基本的按箱取SQL
	 * 
	 * @return 返回SQL的StringBuilder
	 */
	private StringBuilder getBaseLpnStockSql() {
		StringBuilder query = new StringBuilder();
		// Caller replaces %s with the select list and binds org_code and node_path_like. Only
		// boxes with loc_stat 1 and a positive quantity are returned.
		query.append(" select %s from bs_lpn_stock a \n"
				+ " where exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn = x.lpn \n"
				+ " and x.org_code=:org_code and x.node_path like :node_path_like) \n"
				+ " and a.loc_stat =1 and a.lpn_qty > 0 \n");
		return query;
	}

	/**
	 * 取基本的采购收货明细箱SQL
	 * 
	 * @return 返回SQL的StringBuilder
	 */
	private StringBuilder getBaseLpnRoSql() {
		StringBuilder query = new StringBuilder();
		// Only open receipts (ro_stat 1) with box lines in status 0 or 1. Callers append
		// conditions starting with "and", relying on this WHERE.
		query.append("select %s from wms_ro_lpn_dt a\n"
				+ " inner join wms_ro_hd b on a.org_code = b.org_code and a.ro_code = b.ro_code \n"
				+ " where b.ro_stat = 1 and a.ro_lpn_stat in (0, 1) \n");
		return query;
	}

	/**
	 * 取基本的移转出货SQL
	 * 
	 * @return 返回SQL的StringBuilder
	 */
	private StringBuilder getBaseLpnCfmSql() {
		StringBuilder query = new StringBuilder();
		// The caller must bind before_date, which limits rows to recent ones on unconfirmed
		// headers (is_scfm = n).
		query.append(" select %s from wms_store_cfm_dt a \n"
				+ " inner join wms_store_cfm_hd b on a.org_code = b.org_code and a.scfm_code = b.scfm_code \n"
				+ " where b.is_scfm = 'n' and a.created_date >= :before_date \n");
		return query;
	}

	/**
	 * 校验外部LPN,取其顶层LPN的库存数据并校验库存属性
	 * 
	 * @param params:org_code、ext_lpn
	 */
	private void checkExtLpnIsSeq(DataRow params) {
		this.checkHelper.checkParams(params, new String[] { "org_code", "ext_lpn" }, 3L);
		String message = "";
		String extLpn = params.getString("ext_lpn");
		// 内部箱号查询
		String querySnTree = "select org_code, lpn, ext_lpn from bs_sn_tree where ((ext_lpn = :ext_lpn) or (lpn = :ext_lpn and ext_lpn is null))";
		DataRow drSnTree = this.masterDaoHelper.selectOne(querySnTree, params);
		if (drSnTree == null) {
			// 外部LPN【%s】对应的SN数完全未出货
			message = this.messageHelper.getAsFormat("wms.msg.0271", new Object[] { extLpn });
			throw new BusinessException(message);
		}
		// 取外部LPN的SN树节点
		DataRow drExtLpnSnTree = this.bsLpnCommonService.getBsSnTreeDataRow(extLpn, drSnTree.getString("org_code"));
		String tLpn = extLpn;
		// Keeps the second dot-separated segment as the top node, so A.B.C gives B. A path with no
		// dot throws ArrayIndexOutOfBoundsException.
		String topSnTreeNode = drExtLpnSnTree.getString("node_path").split("\\.")[1];// 拆分node_path
		// 取顶层的LPN
		DataRow topSnTreeParams = new DataRowImpl();
		topSnTreeParams.setString("sn_tree_node", topSnTreeNode);
		topSnTreeParams = this.checkHelper.checkData("bs_sn_tree", topSnTreeParams, 0L);
		if (topSnTreeParams == null) {
			// 外部LPN【%s】对应的内部LPN未出货或者已经建单
			message = this.messageHelper.getAsFormat("wms.msg.0272", new Object[] { extLpn });
			throw new BusinessException(message);
		}
		// The starting value extLpn is always replaced here by the top node's lpn.
		tLpn = topSnTreeParams.getString("lpn");

		// 校验库存
		DataRow drTopLpnStock = new DataRowImpl();
		drTopLpnStock.setString("lpn", tLpn);
		drTopLpnStock = this.checkHelper.checkData("bs_lpn_stock", drTopLpnStock, 140737488355328L);

		if (drTopLpnStock == null) {
			// 外部LPN【%s】对应的内部LPN未出货或者已经建单
			message = this.messageHelper.getAsFormat("wms.msg.0272", new Object[] { extLpn });
			throw new BusinessException(message);
		}
		String storeCode = drTopLpnStock.getString("store_code");
		// 如果外部LPN的上级有外部寄存箱,要传一个外部寄存箱的参数
		if (drExtLpnSnTree.existsAndNotEmpty("ext_lpn")) {
			String queryLpnOsnTree = "select ext_lpn from bs_sn_tree where org_code = :org_code and lpn = :ext_lpn ";
			DataRow lpnOsnTree = this.masterDaoHelper.selectOne(queryLpnOsnTree, params);
			if (lpnOsnTree == null) {
				// 外部LPN【%s】对应的内部LPN未出货或者已经建单
				message = this.messageHelper.getAsFormat("wms.msg.0272", new Object[] { extLpn });
				throw new BusinessException(message);
			}
			// lpn_oo is set only when the external LPN itself sits inside another outer box.
			if (lpnOsnTree.existsAndNotEmpty("ext_lpn")) {
				// 操作的第一个内部箱号所在外部寄存箱
				params.setString("lpn_oo", tLpn);
			}
		}
		// True when the external LPN is itself the top of its tree.
		boolean isTopLpn = extLpn.equals(tLpn);// 外部LPN是否为顶层LPN
		this.checkLpnStockAttribute(params, extLpn, isTopLpn, drTopLpnStock);
		// 把顶层LPN对应的门店、物料放进去
		params.setString("store_code", storeCode);
		params.setString("mtrl_code", drTopLpnStock.getString("mtrl_code"));
	}
}
