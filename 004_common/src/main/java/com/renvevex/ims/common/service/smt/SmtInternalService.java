/*
 * Provides SMT helper operations on LPN data: a PACK-type check, a loose-material rule, and thin
 * wrappers that put an org code and an LPN into a DataRow and forward it to the QR-code, stock,
 * MSD and last-transaction services. It also walks tree rows of bs_mn_sn_tree, held in memory or
 * read from the database. Within one mn_inc, a row is a child of another when its ext_lpn equals
 * the other's lpn. The walks append rows into a list the caller supplies. checkHelper and
 * masterDaoHelper are inherited from BaseService.
 */
package com.renvevex.ims.common.service.smt;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtInternalService extends BaseService {
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;
	@Autowired
	private BsService bsService;
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	@Autowired
	private WmsMsdManageService wmsMsdManageService; 
	
	
	/**
	 * 判断 LPN 真实类型是否为 PACK
	 * @param orgCode
	 * @param lpn
	 * @return
	 */
	public boolean isLpnTypePack(String orgCode, String lpn) {
		boolean pack = false;
		DataRow p = DataRowImpl.create();
		p.setString("org_code",orgCode);
		p.setString("lpn", lpn);
		// The lookup passes check type 0, and the null test below treats a missing registration
		// row as not PACK.
		DataRow bsLpnReg = checkHelper.checkData("bs_lpn_reg", p, 0);
		if (null != bsLpnReg) {
			int lpnType = bsLpnReg.getInt("lpn_type");
			// An lpn_type of 2 is the only value reported as PACK; any other type, or no row,
			// returns false.
			if (lpnType == 2) {
				pack = true;
			}
		}
		return pack;
	}

	/**
	 * 是否是散料 <br>
	 * 		bsp061 = 1 的判定规则：包装数量为0 或 LPN数量 = 包装数量 时不是散料
	 *  	bsp061 = 2 的判定规则：LPN的初始数量 != 当前LPN的数量 时是散料
	 *  	bsp061 = 3 的判定规则：当包装数量大于0时：LPN数量 = 包装数量 时不是散料，
	 *  					否则 LPN初始数量 = 当前LPN数量 时不是散料
	 * 
	 * @param bsp061Val
	 * @param lpnQty
	 * @param lpnInitQty
	 * @param packQty
	 * @return
	 */
	public boolean isLooseMtrl(int bsp061Val, BigDecimal lpnQty, BigDecimal lpnInitQty, BigDecimal packQty) {
		// The result starts as loose and only a matching rule clears it, so a bsp061Val other than
		// 1, 2 or 3 always reports loose. Example with rule 1: packQty 500 and lpnQty 500 gives
		// false, while lpnQty 320 gives true.
		boolean result = true;
		if (bsp061Val == 1) {
			if (NumberUtils.equal(packQty, BigDecimal.ZERO)) {
				// 包装数量为0，则不为散料
				result = false;
			} else {
				if (NumberUtils.equal(packQty,lpnQty)) {
					 // 不是散料
					result = false;
				}
			}
		}

		if (bsp061Val == 2) {
			if (NumberUtils.equal(lpnQty,lpnInitQty)) {
				// 是整包料
				result = false;
			}
		}

		if (bsp061Val == 3) {
			// Rule 3 compares against the pack quantity when it is positive and otherwise against
			// the initial quantity. Example: packQty 0, lpnInitQty 1000 and lpnQty 1000 gives
			// false.
			if (NumberUtils.greater(packQty,BigDecimal.ZERO)) {
				if (NumberUtils.equal(lpnQty,packQty)) {
					// 是整包料
					result = false;
				}
			} else {
				if (NumberUtils.equal(lpnQty,lpnInitQty)) {
					result = false;
				}
			}
		}
		
		return result;
	}
	
	
	public String invokeGetLpn(String orgCode,String lpnQrCode) {
		DataRow p = DataRowImpl.create();
		p.setString("org_code", orgCode);
		p.setString("lpn_qrcode", lpnQrCode);
		return bsIdQrcodeService.getLpn(p);
	}
	
	/**
	 * 根据BS_LPN_STOCK中SEQ_LPN，获取LPN主数据
	 * @param orgCode
	 * @param lpn
	 * @param checkType
	 * @return
	 */
	public DataRow getSeqLpnBsLpnStock(String orgCode,String lpn,long checkType) {
		// The sequence-LPN check runs first, so the stock row is read only after that call
		// returns.
		bsLpnCommonService.checkSeqLpn(lpn,orgCode);
		DataRow p = DataRowImpl.create();
		p.setString("org_code",orgCode);
		p.setString("lpn", lpn);
		return checkHelper.checkData("bs_lpn_stock", p, checkType);
	}

	/**
	 * MSD校验
	 * @param orgCode
	 * @param lpnId
	 */
	public void invokeWmsCheckLpnIsMsdOverDue(String orgCode,String lpnId) {
		DataRow p = DataRowImpl.create();
		// These keys carry an "a" prefix (aorg_code, alpn_id), unlike the plain org_code and lpn
		// keys built by the other wrappers; the same prefix is used in invokeBsGetLpnLastMnInfo.
		p.setString("aorg_code", orgCode);
		p.setString("alpn_id", lpnId);
		wmsMsdManageService.wmsCheckLpnIsMsdOverDue(p);
	}
	
	/**
	 * 获取LPN最新事务明细信息
	 * @param orgCode
	 * @param lpnId
	 * @return
	 */
	public DataRow invokeBsGetLpnLastMnInfo(String orgCode,String lpnId) {
		DataRow p = DataRowImpl.create();
		p.setString("aorg_code", orgCode);
		p.setString("alpn_id", lpnId);
		DataRow dataRow = bsService.bsGetLpnLastMnInfo(p);
		return dataRow;
	}
	


	/**
	 * 本函数：递归地从一个整颗树向下寻路, 以Filter ALL 为中止逻辑.
	 * @param mnInc
	 * @param extLpn
	 * @param currentSnRow
	 * @param wholeTreeRowList
	 * @param resultRowList
	 */
	public void recursiveToGetSubTreeDown(long mnInc, String extLpn, DataRow currentSnRow, List<DataRow> wholeTreeRowList, List<DataRow> resultRowList) {
		// Children are rows with the same mn_inc whose ext_lpn equals the current lpn, and
		// recursion ends when the filter finds none. Each row is added after all of its
		// descendants. Example: start with extLpn "P" and rows B (ext_lpn P) and C (ext_lpn B);
		// the result is [C, B].
		List<DataRow> currentSnChildRowList = wholeTreeRowList.stream().filter(x -> {
			boolean tmp = (mnInc == x.getLong("mn_inc") && StringUtils.equals(x.getString("ext_lpn"), extLpn));
			return tmp;
		}).collect(Collectors.toList());
		// 本函数：递归地从一个整颗树向下寻路, 以Filter ALL 为中止逻辑.
		if (currentSnChildRowList.size() > 0) {
			currentSnChildRowList.forEach(x -> recursiveToGetSubTreeDown(x.getLong("mn_inc"), x.getString("lpn"), x, wholeTreeRowList, resultRowList));
		}
		if (null != currentSnRow) {
			resultRowList.add(currentSnRow);
		}
	}

	/**
	 * 本函数：从 bs_mn_sn_tree 递归查询指定节点下的全部子节点
	 * @param mnInc
	 * @param extLpn
	 * @param allChildNodeList
	 */
	public void recursiveToGetBsMnSnTreeDown(long mnInc, String extLpn, List<DataRow> allChildNodeList) {
		// Passing null as the current row means the starting LPN itself is never added, only its
		// descendants.
		recursiveToGetBsMnSnTreeDown(mnInc, extLpn, null, allChildNodeList);
	}
	private void recursiveToGetBsMnSnTreeDown(long mnInc, String extLpn, DataRow currentBsMnSnTreeRow, List<DataRow> allChildNodeList) {
		String sql = "select  mn_inc ,lpn ,ext_lpn ,remark \n" +
				" from bs_mn_sn_tree \n" +
				" where mn_inc=:mn_inc and ext_lpn=:ext_lpn ";
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", mnInc);
		p.setObject("ext_lpn", extLpn);
		// One query is run per node, and each returned row's lpn becomes the ext_lpn of the next
		// query, so the depth of the tree sets the number of queries.
		DataTable tmpTable = masterDaoHelper.select(sql, p);
		// 本函数：递归地从一个整颗树向下寻路, 以查询结果为空为中止逻辑.
		if (tmpTable.isNotEmpty()) {
			tmpTable.forEach(x -> recursiveToGetBsMnSnTreeDown(x.getLong("mn_inc"), x.getString("lpn"), x, allChildNodeList));
		}
		if (null != currentBsMnSnTreeRow) {
			allChildNodeList.add(currentBsMnSnTreeRow);
		}
	}
	
	/**
	 * 本函数：从 bs_mn_sn_tree 递归查询指定节点的全部上级节点
	 * @param mnInc
	 * @param lpn
	 * @param parentNodeList
	 */
	public void recursiveToGetBsMnSnTreeUp(long mnInc, String lpn, List<DataRow> parentNodeList) {
		recursiveToGetBsMnSnTreeUp(mnInc, lpn, null, parentNodeList);
	}
	/**
	 * Each level looks up the row for lpn, and that row's ext_lpn names its parent.
	 */
	private void recursiveToGetBsMnSnTreeUp(long mnInc, String lpn, DataRow currentBsMnSnTreeRow, List<DataRow> parentNodeList) {
		String sql = "select   mn_inc ,lpn ,ext_lpn ,remark \n" +
				" from bs_mn_sn_tree \n" +
				" where mn_inc=:mn_inc and lpn=:lpn ";
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", mnInc);
		p.setObject("lpn", lpn);
		DataRow dataRow = masterDaoHelper.selectOne(sql, p);
		// 本函数：递归地从一个整颗树向上寻路, 以NotExists ext_lpn 为中止逻辑.
		if (null != dataRow && dataRow.existsAndNotEmpty("ext_lpn")) {
			recursiveToGetBsMnSnTreeUp(dataRow.getLong("mn_inc"), dataRow.getString("ext_lpn"), dataRow, parentNodeList);
		}
		// A row with an empty ext_lpn is the root; it is added first, before the recursion
		// unwinds.
		if (null != dataRow && dataRow.existsAndIsEmpty("ext_lpn")) {
			parentNodeList.add(dataRow);
		}
		if (null != currentBsMnSnTreeRow) {
			// Each level adds the row that led to it, so the list runs from the root down to and
			// including the starting node. Example: for the chain X→Y→Z, where Z has an empty
			// ext_lpn, the list is [Z, Y, X].
			parentNodeList.add(currentBsMnSnTreeRow);
		}
	}
}
