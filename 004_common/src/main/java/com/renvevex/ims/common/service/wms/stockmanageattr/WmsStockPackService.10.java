package com.renvevex.ims.common.service.wms.stockmanageattr;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsStockPackService extends BaseService
{
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    
    @Autowired
    private BsService bsService;
    
	/**
	 * <pre>
	 * 保存组装数据中扫描的内层lpn（外层lpn为序列lpn）
	 * @param params
	 * @throws BusinessException
	 * </pre>
	 */
	private void saveInnerLpnForExtLpnIsSeq(DataRow params)
	{
		// 校验参数
		checkHelper.checkParams(params, new String[]{"org_code", "ext_lpn", "inner_lpn_data_table"}, 3L);

		String message = "";
		String orgCode = params.getString("org_code");
		String extLpn = params.getString("ext_lpn");
		DataTable innerLpnTable = (DataTable) params.getObject("inner_lpn_data_table", DataTable.class);

		DataRow drExtLpnReg = new DataRowImpl();
		drExtLpnReg.setString("lpn", extLpn);
		drExtLpnReg = checkHelper.checkData("bs_lpn_reg", drExtLpnReg, 0L);
		
		DataRow drExtLpnStock = new DataRowImpl();
		drExtLpnStock.setString("lpn", extLpn);
		drExtLpnStock = checkHelper.checkData("bs_lpn_stock", drExtLpnStock, 140737488355328L);
		
		String queryExtLpnSnTree = "select 1 from bs_sn_tree where org_code = :org_code and ext_lpn = :ext_lpn";
		
	    // 外层LPN不在库存中：插入新记录
		if(drExtLpnStock == null && !masterDaoHelper.hasData(queryExtLpnSnTree, params)) 
		{
			if(drExtLpnReg == null)
			{
				message = checkHelper.getColumnUndefinedMsg(DataRowImpl.create().setString("lpn", extLpn), new String[]{"lpn"});
				throw new BusinessException(message);
			}
					
			// 更新lpn登记表：is_lpn_used = y
	    	String lpnO = drExtLpnReg.getString("lpn");
			DataRow updateBsLpnReg = new DataRowImpl();
			updateBsLpnReg.setObject("old_org_code", orgCode);
			updateBsLpnReg.setObject("old_lpn", drExtLpnReg.getObject("lpn"));
			updateBsLpnReg.setObject("old_is_lpn_used", drExtLpnReg.getObject("is_lpn_used"));
			updateBsLpnReg.setObject("old_used_by", drExtLpnReg.getObject("used_by"));
			updateBsLpnReg.setObject("is_lpn_used", "y");
			updateBsLpnReg.setObject("used_by", requestHelper.getUser().getUserCode());
			updateBsLpnReg.setObject("used_date", masterDaoHelper.getServerDateTime());
	    	masterDaoHelper.updateTable("bs_lpn_reg", updateBsLpnReg);
	    	
	    	// 生成sn树节点号码
	    	DataRow snTreeCodeParams = new DataRowImpl();
			snTreeCodeParams.setString("org_code", orgCode);
			snTreeCodeParams.setString("dn_rule_code", "BS_SN_TREE_NODE");
	    	String extLpnSnTreeNode = bsService.createCode(snTreeCodeParams);
	    	
	    	// 生成ext_lpn的sn树
	    	DataRow newExtLpnSnTree = new DataRowImpl();
			newExtLpnSnTree.setString("sn_tree_node", extLpnSnTreeNode);
			newExtLpnSnTree.setString("org_code", orgCode);
			newExtLpnSnTree.setString("lpn", params.getString("ext_lpn"));
			newExtLpnSnTree.setString("ext_lpn", null);
			newExtLpnSnTree.setString("node_path", "." + extLpnSnTreeNode + ".");
			newExtLpnSnTree.setLong("node_level", 0L);
			
			DataTable dsMergeInnerLpnStock = new DataTable();
			BigDecimal totalLpnQty = BigDecimal.ZERO;
			
			for(DataRow drInnerLpn : innerLpnTable.getRows())
			{
				String curInnerLpn = drInnerLpn.getString("lpn");
				// Only inner rows with a positive quantity move stock into the outer LPN. Rows
				// with zero or less are only re-parented in the sn tree by the second loop.
				if(NumberUtils.greater(drInnerLpn.getNumeric("lpn_qty"), BigDecimal.ZERO)) // 内层lpn数量大于0
				{
					DataRow drTopInnerLpnStock = getTopLpnStockByCurLpn(curInnerLpn, orgCode); // 获取最顶层lpn对应的lpn库存信息
					boolean isInputQty = drInnerLpn.existsAndNotEmpty("lpn_r_qty");
					if(isInputQty)
					{
						// A typed lpn_r_qty wins over the stock quantity and must parse as a
						// number. Inner rows with lpn_r_qty "5" and stock 12 (no input) give a
						// total of 17.
						totalLpnQty = NumberUtils.add(totalLpnQty, new BigDecimal(drInnerLpn.getString("lpn_r_qty")));
					}
					else
					{
						totalLpnQty = NumberUtils.add(totalLpnQty, drTopInnerLpnStock.getNumeric("lpn_qty"));
					}
					dsMergeInnerLpnStock.add((DataRowImpl)drTopInnerLpnStock); // 将最顶层的内层lpn转存到合并内层lpn库存表
					this.saveInnerLpnDataForExtLpnIsSeq(params, newExtLpnSnTree, drTopInnerLpnStock, drInnerLpn, true); // 保存内层lpn数据
				}
			}
			// The outer tree row is inserted only after the inner rows have been saved against it,
			// and before the zero-quantity rows are hung under it.
			masterDaoHelper.insertTable("bs_sn_tree", newExtLpnSnTree); // 插入新的sn树
			
			// 数量小于等于0的内层lpn，更新sn树的层级路径
			for(DataRow drInnerLpn : innerLpnTable.getRows())
			{
				String curInnerLpn = drInnerLpn.getString("lpn");
				if(NumberUtils.lessEqual(drInnerLpn.getNumeric("lpn_qty"), BigDecimal.ZERO)) // 内层lpn数量小于等于0
				{
					DataRow drCurInnerLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(curInnerLpn, orgCode); // sn树		
					changeSnTreeNodePathAndLevel(drCurInnerLpnSnTree, newExtLpnSnTree); // 调整sn树的层级结构
				}
			}
			
			// At least one inner row must have lpn_qty > 0. Otherwise dsMergeInnerLpnStock is
			// empty, and get(0) below and at the attribute lookup has no row to read.
			DataRow minDateResult = getFifoRoMfdExpMinDate(dsMergeInnerLpnStock);
			
			// 插入lpn库存
			DataRow newExtLpnStock = new DataRowImpl();
			String lpnOlpnId = uuidHelper.next();
			// The new outer stock row starts as a copy of the first merged inner stock row.
			// Identity, audit, quantity, location and date columns are removed so they can be set
			// fresh for the outer LPN.
			newExtLpnStock.addAll(dsMergeInnerLpnStock.get(0));
			newExtLpnStock.remove(new String[]{"global_id", "created_by", "created_date", "updated_by", "updated_date", "lpn_id", "lpn", "init_lqty", "lpn_qty", "ext_lpn", "storeloc_code", "fifo_date", "ro_date", "mf_date", "exp_date"});
			newExtLpnStock.setString("lpn_id", lpnOlpnId);
			newExtLpnStock.setString("lpn", lpnO);
			newExtLpnStock.setNumeric("init_lqty", totalLpnQty);
			newExtLpnStock.setNumeric("lpn_qty", totalLpnQty);
			newExtLpnStock.setNull(new String[]{"ext_lpn", "storeloc_code"});
			newExtLpnStock.setDate("fifo_date", minDateResult.getDate("min_fifo_date"));
			// exp_date is only written when some inner stock has one; otherwise the column is left
			// out of the insert.
			if(minDateResult.existsAndNotEmpty("min_exp_date"))
				newExtLpnStock.setDate("exp_date", minDateResult.getDate("min_exp_date"));
			newExtLpnStock.setDate("ro_date", minDateResult.getDate("min_ro_date"));
			newExtLpnStock.setDate("mf_date", minDateResult.getDate("min_mf_date"));
			masterDaoHelper.insertTable("bs_lpn_stock", newExtLpnStock);
			
			// 保存属性
			DataRow bsLpnAttrParams = new DataRowImpl();
			// Only attribute type 1 of the first merged inner LPN is carried over to the new outer
			// LPN.
			bsLpnAttrParams.setString("lpn_id", dsMergeInnerLpnStock.get(0).getString("lpn_id")); // 取第一个内层LPN的属性
			String queryLpnAttr = "select lpn_id, lpnattr_type, lpnattr_value from bs_lpn_attr where lpn_id = :lpn_id and lpnattr_type = 1";
			bsLpnAttrParams = masterDaoHelper.selectOne(queryLpnAttr, bsLpnAttrParams);
			if(bsLpnAttrParams != null)
			{
				DataRow lpnObsLpnAttr = new DataRowImpl();
				lpnObsLpnAttr.setString("lpn_id", lpnOlpnId);
				lpnObsLpnAttr.setInt("lpnattr_type", 1);
				lpnObsLpnAttr.setString("lpnattr_value", bsLpnAttrParams.getString("lpnattr_value"));
				masterDaoHelper.insertTable("bs_lpn_attr", lpnObsLpnAttr);
			}
					
			// 插入新的lpn的日志
			BsLogDto lpnObsLogDto = new BsLogDto();
			lpnObsLogDto.getBody()
					 .setString("org_code", orgCode)
					 .setString("evt_code", "EVT_WMS00038")
					 .setString("lpn_id", newExtLpnStock.getString("lpn_id"))
					 .setString("lpn", newExtLpnStock.getString("lpn"))
					 .setString("mtrl_code", newExtLpnStock.getString("mtrl_code"))
					 .setNumeric("lpn_qty", newExtLpnStock.getNumeric("lpn_qty"))
					 .setNumeric("lpn_qty_bf", BigDecimal.ZERO);
			
			final DataRow otherBsLogRow = lpnObsLogDto.add("bs_lpn_stock");
			// Only non-null values go into the log row, so removed or nulled columns are not
			// logged.
			newExtLpnStock.forEach((k,v)->{
				if (v!=null) otherBsLogRow.setObject(k, v);
			});
			bsService.insertBsLog(lpnObsLogDto);
		}

		// 外层LPN已经在库存中：正常处理
		if(drExtLpnStock != null && 0 == drExtLpnStock.getInt("lpn_lock_type"))
		{
			DataRow drExtLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(extLpn, orgCode);
			if(drExtLpnSnTree == null)
			{
				message = messageHelper.getAsFormat("wms.msg.0272", new Object[]{extLpn});
				throw new BusinessException(message);
			}

			boolean isTrxStoreloc = false;
			DataTable dsMergeInnerLpnStock = new DataTable();
			BigDecimal totalLpnQty = BigDecimal.ZERO;
			for(DataRow drInnerLpn : innerLpnTable.getRows())
			{
				String curInnerLpn = drInnerLpn.getString("lpn");
				DataRow drTopInnerLpnStock = getTopLpnStockByCurLpn(curInnerLpn, orgCode);
				if(NumberUtils.greater(drInnerLpn.getNumeric("lpn_qty"), BigDecimal.ZERO)) // 内层lpn数量大于0
				{
					boolean isInputQty = drInnerLpn.existsAndNotEmpty("lpn_r_qty");
					if(isInputQty)
					{
						totalLpnQty = NumberUtils.add(totalLpnQty, new BigDecimal(drInnerLpn.getString("lpn_r_qty")));
					}
					else
					{
						totalLpnQty = NumberUtils.add(totalLpnQty, drTopInnerLpnStock.getNumeric("lpn_qty"));
					}
					dsMergeInnerLpnStock.add((DataRowImpl)drTopInnerLpnStock); 
					// Reassigned on each positive row, so only the last such row's location
					// comparison reaches saveLpnOdata.
					isTrxStoreloc = !Objects.equals(drExtLpnStock.getString("storeloc_code"), drTopInnerLpnStock.getString("storeloc_code"));
					this.saveInnerLpnDataForExtLpnIsSeq(params, drExtLpnSnTree, drTopInnerLpnStock, drInnerLpn, isTrxStoreloc);
				}
			}
			for(DataRow drInnerLpn : innerLpnTable.getRows())
			{
				String curInnerLpn = drInnerLpn.getString("lpn");
				if(NumberUtils.lessEqual(drInnerLpn.getNumeric("lpn_qty"), BigDecimal.ZERO)) // 内层lpn数量小于等于0
				{
					DataRow drCurInnerLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(curInnerLpn, orgCode); // 获取当前lpn的sn树	
					changeSnTreeNodePathAndLevel(drCurInnerLpnSnTree, drExtLpnSnTree); // 调整sn树的层级结构
				}
			}
			
			// 更新LPN的库存
			this.saveLpnOdata(params, drExtLpnStock, totalLpnQty, isTrxStoreloc);
		}
		
		// 外层LPN本身也是内层LPN：累加到其最顶层LPN的库存
		DataRow drExtLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(extLpn, orgCode);
		// A non-empty ext_lpn means this outer LPN is itself packed inside another LPN.
		if(drExtLpnSnTree != null && drExtLpnSnTree.existsAndNotEmpty("ext_lpn"))
		{
			DataRow lpnOoBsLpnStock = getTopLpnStockByCurLpn(extLpn, orgCode);
			boolean isTrxStoreloc = false;
			BigDecimal totalLpnQty = BigDecimal.ZERO;
			for(DataRow drInnerLpn : innerLpnTable.getRows())
			{
				String curInnerLpn = drInnerLpn.getString("lpn");
				DataRow drTopInnerLpnStock = getTopLpnStockByCurLpn(curInnerLpn, orgCode);
				if(NumberUtils.greater(drInnerLpn.getNumeric("lpn_qty"), BigDecimal.ZERO)) // 内层lpn数量大于0
				{
					boolean isInputQty = drInnerLpn.existsAndNotEmpty("lpn_r_qty");
					if(isInputQty)
					{
						totalLpnQty = NumberUtils.add(totalLpnQty, new BigDecimal(drInnerLpn.getString("lpn_r_qty")));
					}
					else
					{
						totalLpnQty = NumberUtils.add(totalLpnQty, drTopInnerLpnStock.getNumeric("lpn_qty"));
					}
					isTrxStoreloc = !Objects.equals(lpnOoBsLpnStock.getString("storeloc_code"), drTopInnerLpnStock.getString("storeloc_code"));
					this.saveInnerLpnDataForExtLpnIsSeq(params, drExtLpnSnTree, drTopInnerLpnStock, drInnerLpn, isTrxStoreloc);
				}
			}
			for(DataRow drInnerLpn : innerLpnTable.getRows())
			{
				String curInnerLpn = drInnerLpn.getString("lpn");
				if(NumberUtils.lessEqual(drInnerLpn.getNumeric("lpn_qty"), BigDecimal.ZERO)) // 内层lpn数量小于等于0
				{
					DataRow drCurInnerLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(curInnerLpn, orgCode); // 获取当前lpn的sn树	
					changeSnTreeNodePathAndLevel(drCurInnerLpnSnTree, drExtLpnSnTree); // 调整sn树的层级结构
				}
			}
			this.saveLpnOdata(params, lpnOoBsLpnStock, totalLpnQty, isTrxStoreloc);
		}
	}
	
	/**
	 * Adds totalLpnQty to the given stock row and clears location and ext_lpn when the result
	 * drops to zero or below. It also writes a transfer record when the location changed, and logs
	 * the before and after quantities.
	 */
	private void saveLpnOdata(DataRow params, DataRow lpnObsLpnStock, BigDecimal totalLpnQty, boolean isTrxStoreloc)
	{
		String orgCode = params.getString("org_code");
		String userCode = requestHelper.getUser().getUserCode();
		Date currentDate = masterDaoHelper.getServerDateTime();
		
		// 更新lpn的库存
		DataRow updatedLpnOstock = new DataRowImpl();
		updatedLpnOstock.setObject("old_lpn_id", lpnObsLpnStock.getObject("lpn_id"));
		updatedLpnOstock.setObject("old_org_code", orgCode);
		updatedLpnOstock.setObject("old_lpn", lpnObsLpnStock.getObject("lpn"));
		updatedLpnOstock.setObject("old_store_code", lpnObsLpnStock.getObject("store_code"));
		updatedLpnOstock.setObject("old_storeloc_code", lpnObsLpnStock.getObject("storeloc_code"));
		updatedLpnOstock.setObject("old_ext_lpn", lpnObsLpnStock.getObject("ext_lpn"));
		updatedLpnOstock.setObject("old_loc_stat", lpnObsLpnStock.getObject("loc_stat"));
		updatedLpnOstock.setObject("old_lpn_qty", lpnObsLpnStock.getObject("lpn_qty"));
		updatedLpnOstock.setObject("old_qlty_stat", lpnObsLpnStock.getObject("qlty_stat"));
		updatedLpnOstock.setObject("old_msd_stat", lpnObsLpnStock.getObject("msd_stat"));
		updatedLpnOstock.setObject("old_is_useup", lpnObsLpnStock.getObject("is_useup"));
		updatedLpnOstock.setObject("old_is_rc", lpnObsLpnStock.getObject("is_rc"));
		updatedLpnOstock.setObject("old_lpn_lock_type", lpnObsLpnStock.getObject("lpn_lock_type"));
		// The old_ values record the row as read, next to the changed columns.
		updatedLpnOstock.setObject("lpn_qty", NumberUtils.add(lpnObsLpnStock.getNumeric("lpn_qty"), totalLpnQty));
		
		// is_useup follows the new quantity: "n" above zero, "y" at zero or below.
		if(NumberUtils.greater(updatedLpnOstock.getNumeric("lpn_qty"), BigDecimal.ZERO))
		{
			if("y".equals(lpnObsLpnStock.getString("is_useup")))
			{
				updatedLpnOstock.setObject("is_useup", "n");
			}
		}
		else
		{
			if("n".equals(lpnObsLpnStock.getString("is_useup")))
			{
				updatedLpnOstock.setObject("is_useup", "y");
			}
			updatedLpnOstock.setNull(new String[]{"storeloc_code","ext_lpn"});// 空仓则库位和ext_lpn置空
		}
		masterDaoHelper.updateTable("bs_lpn_stock", updatedLpnOstock);
		
		// 检查外层LPN：扣减数量后，如果外层LPN没有内层LPN，则需要去除内外层LPN的关联关系
		if(lpnObsLpnStock.existsAndNotEmpty("ext_lpn") && updatedLpnOstock.existsAndIsEmpty("ext_lpn"))
		{
			String extLpn = lpnObsLpnStock.getString("ext_lpn");
			bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, extLpn);
		}
		
		// 库位变化则插入转储信息
		if(lpnObsLpnStock.existsAndNotEmpty("storeloc_code") && isTrxStoreloc)
		{
			DataRow newStorelocIn = new DataRowImpl();
			newStorelocIn.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
			newStorelocIn.setString("org_code", orgCode);
			newStorelocIn.setDate("trx_date", currentDate);
			newStorelocIn.setString("trx_by", userCode);
			newStorelocIn.setInt("opt_src_type", 33);
			newStorelocIn.setNumeric("trx_qty", totalLpnQty);
			newStorelocIn.setInt("io_type", 1);
			newStorelocIn.setString("lpn_id", lpnObsLpnStock.getString("lpn_id"));
			newStorelocIn.setString("lpn", lpnObsLpnStock.getString("lpn"));
			newStorelocIn.setString("mtrl_code", lpnObsLpnStock.getString("mtrl_code"));
			newStorelocIn.setString("store_code", lpnObsLpnStock.getString("store_code"));
			newStorelocIn.setString("storeloc_code", lpnObsLpnStock.getString("storeloc_code"));
			masterDaoHelper.insertTable("bs_storeloc_tran", newStorelocIn);
		}
		
		// 插入lpn库存日志
		BsLogDto lpnObsLogDto = new BsLogDto();
		lpnObsLogDto.getBody()
				 .setString("org_code", orgCode)
				 .setString("evt_code", "EVT_WMS00038")
				 .setString("lpn_id", lpnObsLpnStock.getString("lpn_id"))
				 .setString("lpn", lpnObsLpnStock.getString("lpn"))
				 .setString("mtrl_code", lpnObsLpnStock.getString("mtrl_code"))
				 .setNumeric("lpn_qty", updatedLpnOstock.getNumeric("lpn_qty"))
				 .setNumeric("lpn_qty_bf", lpnObsLpnStock.getNumeric("lpn_qty"));

		DataRow otherBsLog = lpnObsLogDto.add("bs_lpn_stock");
		otherBsLog.addAll(updatedLpnOstock);
		// The log gets the update row with old keys of unchanged columns removed.
		BsUtils.removeNotUpdatedOldKey(otherBsLog);
		
		bsService.insertBsLog(lpnObsLogDto);
	}
	
	/**
	 * 变更lpn2的sn树节点为lpn1的节点路径、层级
	 * @param lpnRsnTree
	 * @param lpnOsnTree
	 */
	private void changeSnTreeNodePathAndLevel(DataRow lpnRsnTree, DataRow lpnOsnTree)
	{
		String lpnRsnTreeNode = lpnRsnTree.getString("sn_tree_node");
		String lpnRnodePath = lpnRsnTree.getString("node_path");
		long lpnRnodeLevel = lpnRsnTree.getLong("node_level");
		String lpnO = lpnOsnTree.getString("lpn");
		String lpnOnodePath = lpnOsnTree.getString("node_path");
		long lpnOnodeLevel = lpnOsnTree.getLong("node_level");
		
		DataRow updatedLpnRsnTree = new DataRowImpl();
		updatedLpnRsnTree.setObject("old_sn_tree_node", lpnRsnTreeNode);
		updatedLpnRsnTree.setObject("old_ext_lpn", lpnRsnTree.getObject("ext_lpn"));
		updatedLpnRsnTree.setObject("old_node_path", lpnRnodePath);
		updatedLpnRsnTree.setObject("old_node_level", lpnRnodeLevel);
		updatedLpnRsnTree.setObject("ext_lpn", lpnO);
		String newLpnRnodePath = "";

		// node_path holds dot-delimited node codes, e.g. ".C." for a root. A root is appended
		// under the new parent by dropping its leading dot: parent ".A.B." plus ".C." gives
		// ".A.B.C.".
		if(lpnRnodeLevel == 0L) // lpn2在最顶层，则新路径为lpn1的路径，去除lpn2前的.
		{
			newLpnRnodePath = lpnOsnTree.getString("node_path") + lpnRnodePath.substring(1);
		}
		else // 其他则需要将lpn2的路径中当前节点之前的内容替换为lpn1的节点路径
		{
			// For a nested node, everything in its path before its own code is swapped for the new
			// parent's path. ".X.C." under parent ".A.B." becomes ".A.B.C.".
			String replaceOldNodePath = lpnRnodePath.substring(0, lpnRnodePath.indexOf(lpnRsnTreeNode));
			newLpnRnodePath = lpnRnodePath.replace(replaceOldNodePath, lpnOnodePath);
		}
		
		updatedLpnRsnTree.setObject("node_path", newLpnRnodePath);
		// The moved node always sits one level below its new parent, whatever level it had before.
		updatedLpnRsnTree.setObject("node_level", lpnOnodeLevel + 1L);
		masterDaoHelper.updateTable("bs_sn_tree", updatedLpnRsnTree); // 更新sn树
		
		// 查出lpn2的所有子孙节点，层级调整；计算两个lpn的层级差值
		final long subLevel = lpnRnodeLevel - updatedLpnRsnTree.getLong("node_level");
		
		String querySnTree = "select sn_tree_node, node_path, node_level from bs_sn_tree where node_path like :lpn_r_node_path";
		DataRow snTreeParams = new DataRowImpl();
		// Descendants are found by the node's path before the move, since they still carry that
		// prefix at this point.
		snTreeParams.setString("lpn_r_node_path", lpnRnodePath + "%");
		DataTable lpnRrSnTreeDataTable = masterDaoHelper.select(querySnTree, snTreeParams);
		lpnRrSnTreeDataTable.forEach(lpnRrDataRow-> {
			String lpnRrNodePath = lpnRrDataRow.getString("node_path");
			String newLpnRrNodePath="";
			if(lpnRnodeLevel == 0L) // 当前lpn是顶层节点
			{
				// Same root rule as for the node itself: ".C.D." under ".A.B." becomes
				// ".A.B.C.D.".
				newLpnRrNodePath = lpnOsnTree.getString("node_path") + lpnRrNodePath.substring(1);
			}
			else
			{
				String replaceOldNodePath1 = lpnRnodePath.substring(0, lpnRnodePath.indexOf(lpnRsnTreeNode));
				newLpnRrNodePath = lpnRrNodePath.replace(replaceOldNodePath1, lpnOnodePath);
			}
			long newLpnRrNodeLevel = lpnRrDataRow.getLong("node_level") - subLevel;
			DataRow updateLpnRrSnTree = new DataRowImpl();
			updateLpnRrSnTree.setObject("old_sn_tree_node", lpnRrDataRow.getObject("sn_tree_node"));
			updateLpnRrSnTree.setObject("old_node_path", lpnRrNodePath);
			updateLpnRrSnTree.setObject("old_node_level", lpnRrDataRow.getObject("node_level"));
			updateLpnRrSnTree.setObject("node_path", newLpnRrNodePath);
			updateLpnRrSnTree.setObject("node_level", newLpnRrNodeLevel);
			masterDaoHelper.updateTable("bs_sn_tree", updateLpnRrSnTree); // sn树
		});
	}
	
}
