/*
 * Performs a material return for one bs_mn_lpn row: it checks inputs, loads key values into the
 * shared params row, reads the positive bs_vm_stock rows for the mn_code, and then either writes
 * plain bs_queue returns or splits the return quantity over those stock rows. The split gives each
 * stock row an allot, out or back portion, applied by one of four bodies chosen from
 * isPointMtrlNeed, complex_mo_code and complex_mtrl_code. Each body debits bs_vm_stock, adjusts
 * bs_cmb_mnpool rows and inserts bs_queue and bs_mtrl_tran rows. The params DataRow is the shared
 * state throughout: its "type" key selects the quantity and trx type inside each writer, and keys
 * such as mt_trx_seq, comp_out_qty, mtrl_tran_trx_code and compare_mtrl_code are set by one step
 * and read by later ones, so call order matters. Any quantity no stock row can take is spread over
 * the pool rows of the mo_codes under complex_mo_code by the chain saveDataByBackOne to
 * saveDataByBackSeven.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-call fields; every intermediate value travels in the params DataRow passed down the
 * calls. checkHelper, messageHelper, masterDaoHelper and uuidHelper are not declared here and so
 * come from BaseService.
 */
public class WmsBackQueueAndVmStoreService extends BaseService {
	
    private static final Logger logger = LoggerFactory.getLogger(WmsBackQueueAndVmStoreService.class);

	/**
	 * Supplies the strategy switches read throughout: isPointMtrlNeed, the allot trade model that
	 * picks single allot rows or good_out/good_in pairs, the virtual-store over-trade mode used
	 * for type out, and the material trx model behind mtrl_trx_type.
	 */
	@Autowired
	private WmsStrategyService wmsStrategyService;
	
	/**
	 * Produces trx_code and trx_seq values, inserts bs_queue and bs_mtrl_tran rows, and returns
	 * the component rows of a complex material for setParamsAttr.
	 */
	@Autowired
	private WmsQueueCommonService wmsQueueCommonService;
	
	@Autowired
	private BsService bsService;

	/**
	 * Tells whether all quantities for the mn/mtrl are whole numbers; the answer is stored as
	 * is_all_qty_int and makes the proportional shares in saveDataByBackTwo and saveDataByBackFive
	 * round up to integers.
	 */
	@Autowired
	private WmsBackCommonService wmsBackCommonService;
	
	/**
	 * 事务方法-执行MT 退料： 编写bs_queue和库存栏存
	 * @param params
	 */
	@MasterTransactional
	public void updateQueueAndVmStoreTran(DataRow params) {
		
        // Logs the input as JSON. The required keys and the bs_mn_lpn_row DataRow are checked
        // before anything is read from them, so the code below can call getNumeric and getString
        // on these keys directly.
        logger.debug("execute back mtrl method：{}，params:{}", "updateQueueAndVmStoreTran()", CoreUtils.objectToJson(params));
        
        //必输检查项
        checkHelper.checkParams(params, new String[]{
        		"back_qty","max_back_qty","opt_src_type","evt_code","trx_type","org_code","erp_trx_type"
        		}, 3L);

        //检查bs_mn_lpn
        DataRow bsMnLpnRow = checkHelper.checkParamsAndGetValue(params, "bs_mn_lpn_row", 5L, DataRow.class);

        // A bs_mn_lpn row with is_wrqueue "n" ends the call before params is changed, so no
        // bs_vm_stock, bs_cmb_mnpool or bs_queue row is written for it; addCommonQueue repeats the
        // same test.
        if ("n".equals(bsMnLpnRow.getString("is_wrqueue"))) {
        	logger.debug("execute back mtrl method：{}，end", "updateQueueAndVmStoreTran()");
           return;
        }
        
     // -----特殊处理 ------
		// bs_mn_lpn.mtrl_code到params-中，因合单退较特，如果写入mo_code,报错，还是没有读到mtrl_code
		params.setString("mtrl_tran_mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        
        //设置并返回全局变量
        setParamsAttr(params, bsMnLpnRow);
        
		//--------------获取虚拟库存,并下单---------------------
		DataTable vmStockTable = getAllVmStockAndOrder(params);
		
		// With no positive bs_vm_stock row the return goes straight to bs_queue. This test also
		// matters for the other path, since addNewDefineRow reads row 0 of the table without
		// checking that one exists.
		if(vmStockTable.isEmpty()){//没有虚拟库存时，写入bs_queue
			addCommonQueue(params, bsMnLpnRow);
		} else {
			addVmQueue(params, bsMnLpnRow, vmStockTable);
		}
		
		logger.debug("execute back mtrl method：{}，end", "updateQueueAndVmStoreTran()");
	}
	
	/**
	 * 退货写入bs_queue和栏存
	 * @param params
	 */
	private void addVmQueue(DataRow params, DataRow bsMnLpnRow, DataTable vmStockTable) {
		
		// The three flags give eight combinations, and each has its own branch below. The four
		// branches with isDmReq false delegate to the isDmReq-true bodies, so only Ynn, Yny, Yyn
		// and Yyy hold logic; isDmReq still changes which rows the queries read and how
		// getVmStockMtrlQty keys its totals.
		boolean isDmReq = wmsStrategyService.isPointMtrlNeed(params);
		boolean isComplexMn = params.existsAndNotEmpty("complex_mo_code");
		boolean isComplexMtrl = params.existsAndNotEmpty("complex_mtrl_code");
		 
		DataRow checkParams = DataRowImpl.create();
		// Only non-blank values among org_code, mtrl_code, mn_code, complex_mo_code and back_qty
		// are passed to the integer check, so a blank complex_mo_code is simply absent from
		// checkParams.
		BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code","mtrl_code","mn_code","complex_mo_code","back_qty"});
		
		boolean isAllQtyInt = wmsBackCommonService.getIsAllQtyIntByMnMtrl(checkParams);
		// Stored as "y"/"n" in params because saveCmbMnpoolAndQueueByComplexMnYyn copies it into
		// backMap, where the split steps read it.
		params.setString("is_all_qty_int", isAllQtyInt ? "y" : "n");
		
		// Read before the branch even though only the two complex_mo_code bodies use it;
		// getAllBsCmbMnpool returns an empty table when complex_mo_code is blank.
		DataTable bsCmbMnpoolTable = getAllBsCmbMnpool(params);
		
		//验证是否是自制品、不是复合子阶
		if(isDmReq && !isComplexMn && !isComplexMtrl) {//自制品、不是子阶
			//---------1. 正常生产,写入栏存数据，写入货物交易数据，写入出库单
			saveDataByVmStockYnn(params,vmStockTable);
		}else if (isDmReq && !isComplexMn && isComplexMtrl) {//自制品、不是子阶、是复合料
			//---------2.复合料，需要按照每一个子阶料乘以用量，写入虚拟库存(是复合料，那么vm_mo_code=空，)、写入货物交易数据、写入出库单
			saveDataByVmStockYny(params,vmStockTable);
		}else if (isDmReq && isComplexMn && !isComplexMtrl) {//自制品、是子阶、不是复合料
			//------3.写入虚拟库存(是复合料，那么vm_mo_code不等于空)、写入货物交易数据、写入出库单
			saveDataByVmStockYyn(params,vmStockTable,bsCmbMnpoolTable);
		}else if (isDmReq && isComplexMn && isComplexMtrl) {//自制品、是子阶、是复合料
			//------4.按照每一个子阶料乘以用量，写入虚拟库存(是复合料，那么vm_mo_code不等于空)、写入货物交易数据、写入出库单
			saveDataByVmStockYyy(params,vmStockTable,bsCmbMnpoolTable);
		}else if (!isDmReq && !isComplexMn && !isComplexMtrl) {//不是自制品、不是子阶
			//---------5. 不是自制品，需要按照每一个PMO再一次拆分，写入栏存数据，写入货物交易数据，写入出库单
			saveDataByVmStockNnn(params,vmStockTable);
		}else if (!isDmReq && !isComplexMn && isComplexMtrl) {//不是自制品、不是子阶、是复合料
			//---------6.复合料且非子阶，需要按照每一个子阶料乘以用量，写入虚拟库存(是复合料，那么vm_mo_code=空)、写入货物交易数据、写入出库单
			saveDataByVmStockNny(params,vmStockTable);
		}else if (!isDmReq && isComplexMn && !isComplexMtrl) {//不是自制品、是子阶、不是复合料
			//---------7.写入虚拟库存、写入货物交易数据、写入出库单
			saveDataByVmStockNyn(params,vmStockTable,bsCmbMnpoolTable);
		}else if (!isDmReq && isComplexMn && isComplexMtrl) {//不是自制品、是子阶、是复合料
			//---------8.按照每一个子阶料乘以用量，写入虚拟库存、写入货物交易数据、写入出库单
			saveDataByVmStockNyy(params,vmStockTable,bsCmbMnpoolTable);
		}
	}
	
	/**
	 * 8.按照每一个子阶料乘以用量，写入虚拟库存、写入货物交易数据、写入出库单(满足lotno,sku_code,不同用量，逆序)
	 * 不是自制件,是子阶,是复合加工件
	 * 1.写入mt_coq读取的是：取数原则为从出货表回推每工单的需求料比例读取
	 * @param params
	 * @param vmStockTable
	 */
	private void saveDataByVmStockNyy(DataRow params, DataTable vmStockTable, DataTable bsCmbMnpoolTable) {
		// Same body as case 4. The only difference reaching it is isPointMtrlNeed being false,
		// which widens the pool and stock queries to materials sharing a main_code and makes
		// totals for non-complex materials collect under the key "all".
		saveDataByVmStockYyy(params, vmStockTable, bsCmbMnpoolTable);
	}

	/**
	 * 7.写入虚拟库存、写入货物交易数据、写入出库单(满足lotno,sku_code,正序)
	 * 不是自制件,是子阶,不是复合加工件
	 * 1.写入mt_coq读取的是：MT从Bs_cmb_mnpool中读取,ERP与虚拟仓MT时，从bs_cmb_mnpool 写padv表
	 * @param params
	 * @param vmStockTable
	 */
	private void saveDataByVmStockNyn(DataRow params, DataTable vmStockTable, DataTable bsCmbMnpoolTable) {
		// Same body as case 3; with isPointMtrlNeed false the pool total in allotVmStockFormData
		// is compared under the key "all" instead of the material code.
		saveDataByVmStockYyn(params, vmStockTable, bsCmbMnpoolTable);
	}
	
	/**
	 * 6.复合料且非子阶，需要按照每一个子阶料乘以用量，写入虚拟库存、写入货物交易数据、写入出库单
	 * 不是自制件,不是子阶,是复合加工件
	 * @param params
	 * @param vmStockTable
	 */
	private void saveDataByVmStockNny(DataRow params, DataTable vmStockTable) {
		// Same body as case 2; no pool rows are involved, so isPointMtrlNeed only changes which
		// bs_vm_stock rows the stock query returns.
		saveDataByVmStockYny(params, vmStockTable);
	}
	
	/**
	 * 5. 不是自制品，需要按照每一个PMO再一次拆分，写入虚拟库存、写入货物交易数据、写入出库单
	 * 不是自制件,不是子阶,不是复合加工件
	 * @param params
	 * @param vmStockTable
	 */
	private void saveDataByVmStockNnn(DataRow params, DataTable vmStockTable) {
		// Same body as case 1; with isPointMtrlNeed false the stock rows may carry other material
		// codes sharing a main_code, and the out rows then use the stock row's own mtrl_code.
		saveDataByVmStockYnn(params, vmStockTable);
	}
	
	/**
	 * 4.按照每一个子阶料乘以用量，写入虚拟库存(是复合料，那么vm_mo_code不等于空)、写入货物交易数据、写入出库单
	 * 
	 * 是自制件,是子阶,是复合加工件，满足所有逆序，lotno，sku_code
	 * @param params
	 * @param vmStockTable
	 * @param bsCmbMnpoolTable 
	 */
	private void saveDataByVmStockYyy(DataRow params, DataTable vmStockTable, DataTable bsCmbMnpoolTable) {
		
		// setCommonData gives each stock row in result_list an allot_qty, out_qty and back_qty,
		// checks the pool totals per component, and leaves the quantity no stock row could take in
		// params comp_out_qty for step 4.0.
		DataRow commonResultRow = setCommonData(params, vmStockTable, bsCmbMnpoolTable);
		List<DataRow> resultList = (List<DataRow>) commonResultRow.getObject("result_list",List.class);
		//0退料至生产线1退料至仓库模式
		int transferValue = wmsStrategyService.getBsPrmAllotTradeModelStrategy(params,null);

		//0.顺序解析允出允退cmbMnpool的数据明细和取数
		DataTable complexDataTable = params.getObject("complex_data_table",DataTable.class);
		// The three-argument overload adds, for each mo_code whose pool rows do not match params
		// on the sku/lot fields, one zero-quantity row per component, unless that
		// mn+component+sku+lot key already exists.
		List<DataRow> newBsCmbMnpoolList = addNewDefineCmbMnpoolRow(params,bsCmbMnpoolTable,complexDataTable);
		
		//1.0-----------先退料至线边仓(key: mn,cp_mtrl,lotno,sku)-------------
		DataRow backComplexMoMap = CaseSensitiveDataRowImpl.create();
		// backComplexMoMap collects, per mn_code + component + params sku + params lot, what the
		// out pass takes from pool rows; the back pass later moves each total once onto back_qty
		// of a pool row that matches the params key.
		for(DataRow vmForm : resultList) {
			//值为正，退料至线边仓
			if(getNumberOrDefaultZero(vmForm, "allot_qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			// Only stock rows given a positive allot_qty reach here, that is rows matching params
			// under mtrl_trx_type with some vm_qty left.
			params.setString("type", "allot");
			// bs_vm_stock is debited by allot_qty first, and the new vm_qty is kept on vmForm.
			updateBsVmStockByVmForm(vmForm, params);
			
			//是复合料，children_mtrl,取当前页面MO下所有的子阶料+父阶料
			BigDecimal curAllotQty = vmForm.getNumeric("allot_qty");
			
			// Each component's share is allot_qty times its board quantity, read from the bq_
			// entries setParamsAttr stored. Example: allot_qty 4 and board 2.5 give a share of 10
			// to spread over matching pool rows.
			for(DataRowImpl compMtrlDto : complexDataTable.getRows()) {
				String childMtrlCode = compMtrlDto.getString("mtrl_code");
				
				//取父阶料代码下的子阶料用量
				BigDecimal boardQty = getBoardQty(params, childMtrlCode);
				BigDecimal totalChildAllotQty = BigDecimal.ZERO;
				BigDecimal curChildAllotQty = NumberUtils.multiply(curAllotQty, boardQty);
				
				// Pool rows are consumed in list order, each capped by its own vm_qty, until the
				// component share is covered; rows whose mtrl/sku/lot differ from the component
				// with the stock row's sku and lot are skipped.
				for(DataRow cmbForm : newBsCmbMnpoolList) {
					//值为0，跳过
					if(!isExistsDataSameOfKeyFromMtrlAndSkuAndErpLotno(cmbForm, vmForm,childMtrlCode)) {
						continue;
					}
					// Remaining share; once it is zero or below the loop breaks, so later matching
					// rows keep their stock.
					BigDecimal subtract = NumberUtils.subtract(curChildAllotQty, totalChildAllotQty);
					
					//虚拟计算的退料为0，跳出
					if(subtract.compareTo(BigDecimal.ZERO) <= 0) {
						break;
					}
					//可用的合拼表为0，跳过
					BigDecimal thisAllotQty = cmbForm.getNumeric("vm_qty").min(subtract);
					
					//给合拼表压数
					cmbForm.setNumeric("allot_qty", thisAllotQty);
					// Example: share 10 over matching rows with vm_qty 6 and 7 takes 6 from the
					// first and min(7, 4) = 4 from the second, a total of 10.
					totalChildAllotQty = NumberUtils.add(totalChildAllotQty, thisAllotQty);
					
					cmbForm.setString("vm_store_code", getStringOrDefaultBlank(vmForm, "vm_store_code"));
					params.setString("type", "allot");
					params.setString("child_mtrl_code",childMtrlCode);
					// transferValue 1 writes one allot bs_queue row; any other value writes a
					// good_out row and then a good_in row for the same amount, each scaled by
					// board_qty only if params holds one.
					if(1 == transferValue) {//1.退料至仓库0.退料至生产线
						insertBsQueueByVmForm(cmbForm, params);
					}else {
						//退料至生产线模式：出库单、入库单各一张
						params.setString("type","good_out");
						insertBsQueueByVmForm(cmbForm, params);
						params.setString("type","good_in");
						insertBsQueueByVmForm(cmbForm, params);
					}
					
					//给合拼表压数
					params.setString("type", "allot");
					// type goes back to allot because the else branch left it at good_in, and
					// updateBsCmbMnpoolByCmbForm reads allot_qty only for allot. For an existing
					// row, vmType with allot lowers bl_qtys, bl_oqty and vm_qty by that amount.
					updateBsCmbMnpoolByCmbForm(cmbForm, params, "vmType");
				}		
				
				// When the matching pool rows cannot cover a component's full share the call
				// fails; with complex_mo_code set, throwVmStoreDataException raises the message
				// formatted with it.
				if(totalChildAllotQty.compareTo(curChildAllotQty) != 0) {
					throwVmStoreDataException(null, null, null, null, params.getString("complex_mo_code"));
				}
			}
			
			//允退单
			params.setString("type", "allot");
			// Removing mt_trx_seq makes insertBsMtrlTranByVmForm fetch a new trx_seq instead of
			// reusing the one the last allot or good_out queue insert stored.
			params.remove("mt_trx_seq");
			// Writes nothing for the placeholder row addNewDefineRow may prepend, because that row
			// has no global_id.
			insertBsMtrlTranByVmForm(vmForm, params);
		}
		
		
		//------------2.0----先退料至虚拟仓-----------
		for(DataRow vmForm : resultList) {
			//值为0，跳过
			if(getNumberOrDefaultZero(vmForm, "out_qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			params.setString("type", "out");
			// type out debits bs_vm_stock by out_qty; rows with zero out_qty were skipped just
			// above.
			updateBsVmStockByVmForm(vmForm, params);
			
			//是复合料，children_mtrl,取当前页面MO下所有的子阶料+父阶料
			BigDecimal curOutQty = vmForm.getNumeric("out_qty");
			
			for(DataRowImpl compMtrlDto : complexDataTable.getRows()) {
				String childMtrlCode = compMtrlDto.getString("mtrl_code");
				
				//取父阶料代码下的子阶料用量
				BigDecimal boardQty = getBoardQty(params, childMtrlCode);
				BigDecimal totalChildOutQty = BigDecimal.ZERO;
				// Out share per component is out_qty times board quantity, taken from matching
				// pool rows in list order and capped by each row's vm_qty, as in the allot pass.
				BigDecimal curChildOutQty = NumberUtils.multiply(curOutQty,boardQty);
				
				for(DataRow cmbForm : newBsCmbMnpoolList) {
					//值为0，跳过
					params.setString("type", "out");			
					// insertBsQueueByVmForm sets type back to out after its recursive writes, so
					// every iteration here starts from out.
					if(!isExistsDataSameOfKeyFromMtrlAndSkuAndErpLotno(cmbForm, vmForm,childMtrlCode)) {
						continue;
					}
					BigDecimal subtract = NumberUtils.subtract(curChildOutQty, totalChildOutQty);
					//虚拟计算的退料为0，跳出
					if(subtract.compareTo(BigDecimal.ZERO) <= 0) {
						break;
					}
					//可用的合拼表为0，跳过
					BigDecimal thisOutQty = cmbForm.getNumeric("vm_qty").min(subtract);
					
					//计算合拼表的出数
					cmbForm.setNumeric("out_qty", thisOutQty);
					totalChildOutQty = NumberUtils.add(totalChildOutQty, thisOutQty);
					
					//合拼的库存地点
					cmbForm.setString("vm_store_code", getStringOrDefaultBlank(vmForm, "vm_store_code"));
					
					//计算复合虚拟仓实际出料数据，用于退料
					String key = cmbForm.getString("mn_code") + compMtrlDto.getString("mtrl_code") + params.getString("sku_code") + params.getString("erp_lotno");
					// The key is mn_code, component, params sku_code and params erp_lotno joined
					// together, e.g. mn A, component C, sku S and lot L give "ACSL"; the pool
					// row's own sku and lot are not in it, and the back pass rebuilds the same
					// key.
					backComplexMoMap.setNumeric(key, getNumberOrDefaultZero(backComplexMoMap,key).add(thisOutQty));
					
					//insert bs_queue
					params.setString("child_mtrl_code",childMtrlCode);
					// With type out this writes either the out_allot_to_old_store and
					// out_from_old_store pair or a single out_from_vm_store row, depending on the
					// over-trade strategy.
					insertBsQueueByVmForm(cmbForm, params);
					
					//给合拼表压数
					params.setString("type", "out");
					// With type out an existing pool row has bl_oqty and vm_qty lowered by
					// out_qty, each floored at zero, while bl_qtys is left as it is.
					updateBsCmbMnpoolByCmbForm(cmbForm, params, "vmType");
				}	
			}
			//允出单
			params.remove("mt_trx_seq");
			// type is still out here, so the transaction row is written for out_qty with BS0040,
			// or WMS0023 when mn_src_type is 2, using a new trx_seq.
			insertBsMtrlTranByVmForm(vmForm, params);
		}
		
		//3.0---先写出库单、再写try回料，从薄到厚（子阶复合允退、允出、退料）------------------------
		for(DataRow vmForm : resultList) {
			//值为0，跳过
			if(getNumberOrDefaultZero(vmForm, "back_qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			// In allotVmStockFormData only the first stock row can carry back_qty, and only when
			// it matches params; a negative value there is skipped by the check above.
			params.setString("type", "back");
			for(DataRowImpl compMtrlDto : complexDataTable.getRows()) {
				String childMtrlCode = compMtrlDto.getString("mtrl_code");
				
				for(DataRow cmbForm : newBsCmbMnpoolList) {
					//值为0，跳过
					if(!isExistsDataSameOfKeyFromMtrlAndSkuAndErpLotno(cmbForm, vmForm,childMtrlCode)) {
						continue;
					}
					// Placeholder rows start without back_qty; zero is set so the addition below
					// and the later queue write have a number to read.
					if(cmbForm.notExists("back_qty")) {
						cmbForm.setNumeric("back_qty", BigDecimal.ZERO);
					}
					//增加子阶料继承允退
					params.setString("compare_mtrl_code",childMtrlCode);
					// compare_mtrl_code makes the key test compare the pool row with the component
					// instead of params mtrl_code; it is removed right after so later tests fall
					// back to mtrl_code.
					if(isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, params)) {
						String key = cmbForm.getString("mn_code") + compMtrlDto.getString("mtrl_code") + params.getString("sku_code") + params.getString("erp_lotno");
						BigDecimal backComplextOutEdBack = getNumberOrDefaultZero(backComplexMoMap,key);
						
						// The out total recorded for this key is added to this row's back_qty once
						// and then zeroed, so a second matching row of the same mo_code gets
						// nothing from it.
						if(backComplextOutEdBack.compareTo(BigDecimal.ZERO) > 0) {
							cmbForm.setNumeric("back_qty", getNumberOrDefaultZero(cmbForm,"back_qty").add(getNumberOrDefaultZero(backComplexMoMap, key)));
							backComplexMoMap.setNumeric(key,BigDecimal.ZERO);
						}
					}
					params.remove("compare_mtrl_code");
					
					//----------------继续写退】领料
					cmbForm.setString("vm_store_code", getStringOrDefaultBlank(vmForm, "vm_store_code"));
					params.setString("child_mtrl_code",childMtrlCode);
					// Writes a back row with params trx_type into store_code (or out_store_code
					// when erp_trx_type is 3); a pool row whose back_qty is still zero produces no
					// row.
					insertBsQueueByVmForm(cmbForm, params);
					
					// An existing row has bl_qtys lowered by back_qty; a row without global_id is
					// instead inserted with bl_qtys = -back_qty and zero bl_oqty and vm_qty.
					updateBsCmbMnpoolByCmbForm(cmbForm, params, "vmType");
				}
			}
		}
		
		//-----4.0------（父阶料）------------------
		//多退的父阶料,（未下单、未领复合子阶料，统一调用一次后台）
		BigDecimal compOutQty = params.getNumeric("comp_out_qty");
		// comp_out_qty is what no stock row could take; it goes per component through
		// saveCmbMnpoolAndQueueByComplexMnYyy, which overwrites params mtrl_code and main_code as
		// it runs.
		if(compOutQty.compareTo(BigDecimal.ZERO) > 0) {
			// A fresh row stands in for a stock row, keyed by the params material, sku and lot, so
			// the split steps compare pool rows against the values setParamsAttr read from
			// bs_lpn_stock.
			DataRow vmForm = DataRowImpl.create();
			vmForm.setString("mtrl_code", params.getString("mtrl_code"));
			vmForm.setString("main_code", params.getString("main_code"));
			vmForm.setString("erp_lotno", params.getString("erp_lotno"));
			vmForm.setString("sku_code", params.getString("sku_code"));
			vmForm.setString("org_code", params.getString("org_code"));
			
			saveCmbMnpoolAndQueueByComplexMnYyy(vmForm, params, newBsCmbMnpoolList,complexDataTable);
		}
	}

	/**
	 * 3.写入栏存数据、写入货物交易数据、写入出库单(满足lotno,sku_code,正序)
	 * @param params
	 * @param vmStockTable
	 * @param bsCmbMnpoolTable
	 */
	private void saveDataByVmStockYyn(DataRow params, DataTable vmStockTable, DataTable bsCmbMnpoolTable) {
		
		// Same flow as the component body without board quantities: pool rows are matched to each
		// stock row directly on mtrl_code, sku_code and erp_lotno.
		DataRow commonResultRow = setCommonData(params, vmStockTable, bsCmbMnpoolTable);
		List<DataRow> resultList = (List<DataRow>) commonResultRow.getObject("result_list",List.class);
		
		int transferValue = wmsStrategyService.getBsPrmAllotTradeModelStrategy(params,null);
		
		// The two-argument overload appends one zero-quantity row for each mo_code with no pool
		// row matching params under mtrl_trx_type, carrying the params material, main code, sku
		// and lot.
		List<DataRow> newBsCmbMnpoolList = addNewDefineCmbMnpoolRow(params,bsCmbMnpoolTable);
		
		//1.0-----------先退料至线边仓-------------
		DataRow backComplexMoMap = CaseSensitiveDataRowImpl.create();
		for(DataRow vmForm : resultList) {
			//值为正，退料至线边仓
			if(getNumberOrDefaultZero(vmForm, "allot_qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			params.setString("type", "allot");
			updateBsVmStockByVmForm(vmForm, params);
			
			//不是复合料，取在库的合拼表
			BigDecimal totalAllotQty = BigDecimal.ZERO;
			BigDecimal curAllotQty = vmForm.getNumeric("allot_qty");
			
			// Greedy fill of allot_qty over pool rows matching the stock row on all three fields,
			// each capped by its vm_qty, in list order, which is ref_code order followed by the
			// added placeholder rows.
			for(DataRow cmbForm : newBsCmbMnpoolList) {
				
				//值为0，跳过
				if(!isExistsDataSameOfKeyFromMtrlAndSkuAndErpLotno(cmbForm, vmForm)) {
					continue;
				}
				BigDecimal subtract = curAllotQty.subtract(totalAllotQty);
				
				//虚拟计算的退料为0，跳出
				if(subtract.compareTo(BigDecimal.ZERO) <= 0) {
					break;
				}
				//可用的合拼表为0，跳过
				BigDecimal thisAllotQty = cmbForm.getNumeric("vm_qty").min(subtract);
				
				//给合拼表压数
				cmbForm.setNumeric("allot_qty", thisAllotQty);
				totalAllotQty = totalAllotQty.add(thisAllotQty);
				
				cmbForm.setString("vm_store_code", getStringOrDefaultBlank(vmForm, "vm_store_code"));
				params.setString("type", "allot");
				if(1 == transferValue) {
					insertBsQueueByVmForm(cmbForm, params);
				}else {
					//退料至生产线模式：出库单、入库单各一张
					params.setString("type","good_out");
					insertBsQueueByVmForm(cmbForm, params);
					params.setString("type","good_in");
					insertBsQueueByVmForm(cmbForm, params);
				}
				
				//给合拼表压数
				params.setString("type", "allot");
				updateBsCmbMnpoolByCmbForm(cmbForm, params, "vmType");
			}
			// If the matching pool rows cannot cover allot_qty, wms.msg.0812 is raised through
			// messageHelper.get, without the complex_mo_code argument the component body formats
			// in.
			if(totalAllotQty.compareTo(curAllotQty) != 0) {//不平衡
				throw new BusinessException(messageHelper.get("wms.msg.0812"));
			}
			
			//允退单
			params.setString("type", "allot");
			// mt_trx_seq is not removed in this body, so this transaction row reuses the trx_seq
			// stored by the last allot or good_out queue insert for this stock row.
			insertBsMtrlTranByVmForm(vmForm, params);
		}
		
		//2.0----先退料至虚拟仓-----------
		for(DataRow vmForm : resultList) {
			//值为0，跳过
			if(getNumberOrDefaultZero(vmForm, "out_qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			params.setString("type", "out");
			updateBsVmStockByVmForm(vmForm, params);
			
			//不是复合料，取在库的合拼表
			BigDecimal totalOutQty = BigDecimal.ZERO;
			BigDecimal curOutQty = vmForm.getNumeric("out_qty");
			
			for(DataRow cmbForm : newBsCmbMnpoolList) {
				params.setString("type", "out");			
				//值为0，跳过
				if(!isExistsDataSameOfKeyFromMtrlAndSkuAndErpLotno(cmbForm, vmForm)) {
					continue;
				}
				BigDecimal subtract = curOutQty.subtract(totalOutQty);
				
				//虚拟计算的退料为0，跳出
				if(subtract.compareTo(BigDecimal.ZERO) <= 0) {
					break;
				}
				//可用的合拼表为0，跳过
				BigDecimal thisOutQty = cmbForm.getNumeric("vm_qty").min(subtract);
				
				//计算合拼表的出数
				cmbForm.setNumeric("out_qty", thisOutQty);
				totalOutQty = totalOutQty.add(thisOutQty);
				
				//合拼的库存地点
				cmbForm.setString("vm_store_code", getStringOrDefaultBlank(vmForm, "vm_store_code"));
				
				//计算复合虚拟仓实际出料数据，用于退料
				String key = cmbForm.getString("mn_code")+BsUtils.getKey(params, new String[]{"mtrl_code","sku_code","erp_lotno"});
				// The key is mn_code followed by BsUtils.getKey over params mtrl_code, sku_code
				// and erp_lotno, the same form the back pass builds at 523.
				backComplexMoMap.setNumeric(key, getNumberOrDefaultZero(backComplexMoMap,key).add(thisOutQty));
				
				insertBsQueueByVmForm(cmbForm, params);
				
				//给合拼表压数
				params.setString("type", "out");
				updateBsCmbMnpoolByCmbForm(cmbForm, params, "vmType");
			}
			
			//正常退数量单
			insertBsMtrlTranByVmForm(vmForm, params);
		}
		
		//3.0---先写出库单、再写try回料，从薄到厚（子阶复合允退、允出、退料）------------------------
		for(DataRow vmForm : resultList) {
			//值为0，跳过
			if(getNumberOrDefaultZero(vmForm, "back_qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			params.setString("type", "back");
			
			for(DataRow cmbForm : newBsCmbMnpoolList) {
				
				//值为0，跳过
				if(!isExistsDataSameOfKeyFromMtrlAndSkuAndErpLotno(cmbForm, vmForm)) {
					//list里的数据为create的，有两种选择-select出来的--且不一定全部用完（接着要退料），被新增的--已经用完了
					continue;
				}
				if(cmbForm.notExists("back_qty")) {
					cmbForm.setNumeric("back_qty", BigDecimal.ZERO);
				}
				// Only pool rows matching params under mtrl_trx_type collect the out total
				// recorded for their mo_code; other rows reach the queue write with back_qty zero
				// and write nothing.
				if(isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, params)) {
					String key = cmbForm.getString("mn_code")+BsUtils.getKey(params, new String[]{"mtrl_code","sku_code","erp_lotno"});
					BigDecimal backComplextOutEdBack = getNumberOrDefaultZero(backComplexMoMap,key);
					
					if(backComplextOutEdBack.compareTo(BigDecimal.ZERO) > 0) {
						cmbForm.setNumeric("back_qty", getNumberOrDefaultZero(cmbForm,"back_qty").add(getNumberOrDefaultZero(backComplexMoMap, key)));
						backComplexMoMap.setNumeric(key,BigDecimal.ZERO);
					}
				}
				
				//----------------继续写退料
				cmbForm.setString("vm_store_code", getStringOrDefaultBlank(vmForm, "vm_store_code"));
				insertBsQueueByVmForm(cmbForm, params);
				
				// type back lowers bl_qtys of an existing row, or inserts a placeholder with
				// bl_qtys = -back_qty, only when back_qty is positive.
				updateBsCmbMnpoolByCmbForm(cmbForm, params, "vmType");
			}
		}
		
		//4.0------（父阶料）------------------
		//多退的父阶料,
		BigDecimal compOutQty = params.getNumeric("comp_out_qty");
		// A positive remainder runs the multi-step split over the same list;
		// saveCmbMnpoolAndQueueByComplexMnYyn replaces its contents with a re-sorted copy in
		// place.
		if(compOutQty.compareTo(BigDecimal.ZERO) > 0) {
			DataRow vmForm = DataRowImpl.create();
			vmForm.setString("mtrl_code", params.getString("mtrl_code"));
			vmForm.setString("main_code", params.getString("main_code"));
			vmForm.setString("erp_lotno", params.getString("erp_lotno"));
			vmForm.setString("sku_code", params.getString("sku_code"));
			vmForm.setString("org_code", params.getString("org_code"));
			
			saveCmbMnpoolAndQueueByComplexMnYyn(vmForm, params, newBsCmbMnpoolList);
		}
	}
	
	
	/**
	 * 更新bs_cmb_mnpool表
	 * @param cmbForm
	 * @param params
	 * @param outType 可更新字段区别VmStore：vmType/VmStoreOverUpdate:overType
	 * allot或者out
	 */
	private void updateBsCmbMnpoolByCmbForm(DataRow cmbForm, DataRow params,
			String outType) {
		
		// type picks the quantity column; outType vmType updates existing rows, while overType
		// leaves the row to write empty, so existing rows stay as they are and only placeholders
		// can be inserted.
		String type = params.getString("type");
		BigDecimal qty = BigDecimal.ZERO;
		switch (type) {
		case "allot"://更新bl_qtys、bl_oqty、vm_qty
			qty = cmbForm.getNumeric("allot_qty");
			break;
		case "out"://更新bl_qtys、bl_oqty、vm_qty
			qty = cmbForm.getNumeric("out_qty");
			break;
		case "back"://更新bl_qtys、
			qty = cmbForm.getNumeric("back_qty");
			break;
		case "over":
			qty = cmbForm.getNumeric("over_qty");
		default:
			break;
		}
		
		BigDecimal blQtys = cmbForm.getNumeric("bl_qtys");
		BigDecimal blOqtys = cmbForm.getNumeric("bl_oqty");
		BigDecimal vmQty = cmbForm.getNumeric("vm_qty");
		
		
		// A quantity of zero or less writes nothing, not even an insert for a placeholder row.
		if(qty.compareTo(BigDecimal.ZERO) > 0) {
			
			DataRow addOrUpdateRow = DataRowImpl.create();
			
			// A row without global_id exists only in memory; it is inserted with a fresh
			// cmb_mnpool_id, mnpool_type 1, bl_qtys = -qty and zero bl_oqty and vm_qty. Example: a
			// placeholder given back_qty 3 is stored with bl_qtys -3.
			if(cmbForm.notExistsOrIsEmpty("global_id")) {
				//生成bs_cmb_mnpool
				addOrUpdateRow.setString("org_code", cmbForm.getString("org_code"));
				addOrUpdateRow.setString("ref_code", cmbForm.getString("mn_code"));
				addOrUpdateRow.setObject("cmb_mnpool_id", uuidHelper.next());
				addOrUpdateRow.setString("mtrl_code", cmbForm.getString("mtrl_code"));
				addOrUpdateRow.setString("main_code", cmbForm.getString("main_code"));
				addOrUpdateRow.setString("erp_lotno", cmbForm.getString("erp_lotno"));
				addOrUpdateRow.setString("sku_code", cmbForm.getString("sku_code"));
				
				addOrUpdateRow.setNumeric("bl_qtys", BigDecimal.ZERO.subtract(qty));
				addOrUpdateRow.setNumeric("bl_oqty", BigDecimal.ZERO);
				addOrUpdateRow.setNumeric("vm_qty", BigDecimal.ZERO);
				addOrUpdateRow.setInt("mnpool_type", 1);
				
				masterDaoHelper.insertTable("bs_cmb_mnpool", addOrUpdateRow);
			}else {
				//不同的时候，更新放回的标准数量
				switch (outType) {
				case "overType":
					break;
				case "vmType":
					// over and back lower only bl_qtys, which may go negative; out lowers bl_oqty
					// and vm_qty floored at zero; allot, through default, lowers all three.
					// Example: bl_qtys 5, bl_oqty 2, vm_qty 4 and allot 3 give 2, 0 and 1.
					switch (type) {
					case "over":
					case "back":
						// The values read earlier are passed as old_* columns next to the new ones
						// in the same update row.
						addOrUpdateRow.setObject("old_bl_qtys", blQtys);
						addOrUpdateRow.setNumeric("bl_qtys",blQtys.subtract(qty));
						break;
					case "out":
						addOrUpdateRow.setObject("old_bl_oqty", blOqtys);
						addOrUpdateRow.setNumeric("bl_oqty", blOqtys.subtract(qty).max(BigDecimal.ZERO));
						addOrUpdateRow.setObject("old_vm_qty", vmQty);
						addOrUpdateRow.setNumeric("vm_qty", vmQty.subtract(qty).max(BigDecimal.ZERO));
						break;
					default:
						addOrUpdateRow.setObject("old_bl_qtys", blQtys);
						addOrUpdateRow.setNumeric("bl_qtys",blQtys.subtract(qty));
						addOrUpdateRow.setObject("old_bl_oqty", blOqtys);
						addOrUpdateRow.setNumeric("bl_oqty", blOqtys.subtract(qty).max(BigDecimal.ZERO));
						addOrUpdateRow.setObject("old_vm_qty", vmQty);
						addOrUpdateRow.setNumeric("vm_qty", vmQty.subtract(qty).max(BigDecimal.ZERO));
						
						break;
					}
					break;
				default:
					break;
				}
				
				if(!addOrUpdateRow.isEmpty()) {
					// The row's cmb_mnpool_id goes in as old_cmb_mnpool_id, and updateTable runs
					// only when the switch above put values in the row.
					addOrUpdateRow.setObject("old_cmb_mnpool_id", cmbForm.getObject("cmb_mnpool_id"));
					masterDaoHelper.updateTable("bs_cmb_mnpool", addOrUpdateRow);
				}
			}
			// Hands bl_qtys, bl_oqty and vm_qty from the written row to copyNotBlankValue with the
			// pool row as target, so later passes in this call work from the adjusted figures.
			BsUtils.copyNotBlankValue(addOrUpdateRow, cmbForm, new String[]{"bl_qtys","bl_oqty","vm_qty"});
		}
	}
	
	/**
	 * 最终的MOList
	 * @param params
	 * @param bsCmbMnpoolTable
	 * @return
	 */
	private List<DataRow> addNewDefineCmbMnpoolRow(DataRow params, DataTable bsCmbMnpoolTable) {
        // Starts from every selected pool row and appends placeholders, so each mo_code seen has a
        // row that can take a quantity for the params key.
        List<DataRow> result = new ArrayList<>();
        result.addAll(bsCmbMnpoolTable.getRows());

        List<String> allMnCodes = new ArrayList<>();
        List<String> hasMnCodes = new ArrayList<>();

        bsCmbMnpoolTable.forEach(cmbForm -> {
            String thisCmbMnCode = cmbForm.getString("mn_code");
            // Once an mo_code has a matching row it joins hasMnCodes and its later rows are not
            // tested again; allMnCodes keeps first-seen order.
            if (!hasMnCodes.contains(thisCmbMnCode)) {
                if (!allMnCodes.contains(thisCmbMnCode)) {
                    allMnCodes.add(thisCmbMnCode);
                }
                if (isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, params)) {
                    hasMnCodes.add(thisCmbMnCode);
                }
            }
        });

        // Example: rows for mo A (matching params) and mo B (not matching) leave only B, which
        // gets one zero-quantity placeholder.
        allMnCodes.removeAll(hasMnCodes);

        if (allMnCodes != null && allMnCodes.size() > 0) {
            for (String mnCode : allMnCodes) {
            	DataRow from = DataRowImpl.create();
            	// The null global_id makes updateBsCmbMnpoolByCmbForm insert this row when a
            	// positive quantity reaches it.
            	from.setNull("global_id");
                BsUtils.copyNotBlankValue(params, from, new String[]{"org_code","mtrl_code","main_code"});
                from.setString("mn_code", mnCode);
                from.setString("erp_lotno", params.getString("erp_lotno"));
                from.setString("sku_code", params.getString("sku_code"));
                from.setNumeric("bl_qtys", BigDecimal.ZERO);
                from.setNumeric("bl_oqty", BigDecimal.ZERO);
                from.setNumeric("vm_qty", BigDecimal.ZERO);
                result.add(from);
            }
        }

        return result;
	}

	
	private List<DataRow> addNewDefineCmbMnpoolRow(DataRow params, DataTable bsCmbMnpoolTable, DataTable complexDataTable){
		List<DataRow> result = new ArrayList<>();
		result.addAll(bsCmbMnpoolTable.getRows());
		
		List<String> allMnCodes = new ArrayList<>();
		List<String> hasMnCodes = new ArrayList<>();
		
		// Marks every selected mn+mtrl+sku+lot key so a placeholder is never added for a
		// combination that already has a row.
		DataRow existsCmbMap = CaseSensitiveDataRowImpl.create();
		
		bsCmbMnpoolTable.forEach(cmbForm -> {
			//key
			String key = BsUtils.getKey(cmbForm, new String[]{"mn_code","mtrl_code","sku_code","erp_lotno"});
			existsCmbMap.setString(key, "y");
			
			String thisCmbMnCode = cmbForm.getString("mn_code");
			//key:mn_code,bs_cmb_mnpool含有的mn_code，说明有对应的复合料cmb数据，不需要额外添加
			if(!hasMnCodes.contains(thisCmbMnCode)) {
				if(!allMnCodes.contains(thisCmbMnCode)) {
					//所有MN
					allMnCodes.add(thisCmbMnCode);
				}
				
				//复合的原始料
				params.setString("compare_mtrl_code", cmbForm.getString("mtrl_code"));
				// compare_mtrl_code is the row's own mtrl_code, so the material always matches and
				// the test reduces to the sku and/or lot fields mtrl_trx_type selects; with
				// mtrl_trx_type 1 every mo_code counts as matched and no placeholder is added.
				if(isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, params)) {
					//key:mn_code
					hasMnCodes.add(thisCmbMnCode);
				}	
				params.remove("compare_mtrl_code");
			}
		});
		
		allMnCodes.removeAll(hasMnCodes);
		
		if(allMnCodes != null && allMnCodes.size() > 0) {
			
			for(String mnCode :allMnCodes) {
				//没有找到任何一个MO对应的数据，需要添加空数据，给允许阶段
				
				complexDataTable.forEach(compMtrlDto -> {
					DataRow from = DataRowImpl.create();
					from.setString("mn_code", mnCode);
					from.setString("mtrl_code", compMtrlDto.getString("mtrl_code"));
					from.setString("erp_lotno", params.getString("erp_lotno"));
					from.setString("sku_code", params.getString("sku_code"));
					
					String key = BsUtils.getKey(from, new String[]{"mn_code","mtrl_code","sku_code","erp_lotno"});
					// A placeholder takes the component as both mtrl_code and main_code, with
					// params sku, lot and org_code, one per component for each mo_code without a
					// match.
					if(existsCmbMap.notExistsOrIsEmpty(key)) {
						from.setNull("global_id");
						from.setString("org_code", params.getString("org_code"));
						from.setString("main_code", compMtrlDto.getString("mtrl_code"));
						from.setNumeric("bl_qtys", BigDecimal.ZERO);
						from.setNumeric("bl_oqty", BigDecimal.ZERO);
						from.setNumeric("vm_qty", BigDecimal.ZERO);
						
						result.add(from);
					}
				});
				
			}
		}
		return result;
	}

	/**
	 * 2.写入虚拟库存、写入货物交易数据、写入出库单(找不到满足lotno,sku_code的料时，按照正序)
	 * 是自制件,不是子阶,是复合加工件
	 * （按料号分别拆单）
	 * @param params
	 * @param vmStockTable
	 */
	private void saveDataByVmStockYny(DataRow params, DataTable vmStockTable) {
		
		// The one-argument setCommonData passes an empty pool table, so no pool totals are checked
		// and no pool row changes; every queue row is written per component of the stock row.
		DataRow commonResultRow = setCommonData(params, vmStockTable);
		List<DataRow> resultList = (List<DataRow>) commonResultRow.getObject("result_list",List.class);
		//0退料至生产线1退料至仓库模式
		int transferValue = wmsStrategyService.getBsPrmAllotTradeModelStrategy(params,null);
		
		//0.顺序解析允出允退cmbMnpool的数据明细和取数
		DataTable complexDataTable = params.getObject("complex_data_table",DataTable.class);
		
		for(DataRow vmForm : resultList) {
			//值为0，跳过
			if(getNumberOrDefaultZero(vmForm, "allot_qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			//允退单据
			params.setString("type", "allot");
			updateBsVmStockByVmForm(vmForm, params);
			//-----------------写退queue(子阶复合允退、允出、退料)------------------
			if (1 == transferValue) {// 1.退料至仓库0.退料至生产线
				// Each component row carries mtrl_code = child_mtrl_code and quantity = stock
				// quantity times that component's board_qty. Example: allot 4 with components of
				// board 1 and 3 gives rows of 4 and 12.
				complexDataTable.forEach(comp -> {
					params.setString("child_mtrl_code", comp.getString("mtrl_code"));
					params.setNumeric("board_qty", comp.getNumeric("board_qty"));
					insertBsQueueByVmForm(vmForm, params);
				});
			}else {
				complexDataTable.forEach(comp -> {
					params.setString("child_mtrl_code", comp.getString("mtrl_code"));
					params.setNumeric("board_qty", comp.getNumeric("board_qty"));
					params.setString("type","good_out");
					insertBsQueueByVmForm(vmForm, params);
					params.setString("type","good_in");
					insertBsQueueByVmForm(vmForm, params);
				});
			}
			
			//允退单
			params.setString("type", "allot");
			// mt_trx_seq is removed so the parent-material transaction row gets its own trx_seq
			// rather than the one a component queue insert stored.
			params.remove("mt_trx_seq");
			insertBsMtrlTranByVmForm(vmForm, params);
		}
		
		//--------先写出库单--------------------
		for(DataRow vmForm : resultList) {
			//值为0，跳过
			if(getNumberOrDefaultZero(vmForm, "out_qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			params.setString("type", "out");
			// bs_vm_stock is debited once for the parent out_qty, while the queue rows below go
			// out per component.
			updateBsVmStockByVmForm(vmForm, params);
			
			//复合子阶
			complexDataTable.forEach(comp -> {
				params.setString("child_mtrl_code", comp.getString("mtrl_code"));
				params.setNumeric("board_qty", comp.getNumeric("board_qty"));
				insertBsQueueByVmForm(vmForm, params);
			});
			
			//写出库交易单
			params.remove("mt_trx_seq");
			insertBsMtrlTranByVmForm(vmForm, params);
			
		}
		//-------写try回料，不需要排序----------
		for(DataRow vmForm : resultList) {
			//值为0，跳过
			if(getNumberOrDefaultZero(vmForm, "back_qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			// Back rows are also written per component, each scaled by board_qty; no stock or pool
			// row changes for them and no transaction row is written.
			params.setString("type", "back");
			//复合子阶
			complexDataTable.forEach(comp -> {
				params.setString("child_mtrl_code", comp.getString("mtrl_code"));
				params.setNumeric("board_qty", comp.getNumeric("board_qty"));
				insertBsQueueByVmForm(vmForm, params);
			});
		}
	}

	/**
	 * 1.写入虚拟库存、写入货物交易数据、写入出库单 （虚拟MO，只有一个的情况直接下）
	 * 无需拆单，最终写入的出库单和允允领料单均为用量总数
	 * 0退料至生产线1退料至仓库模式
	 * @param params
	 * @param vmStockTable
	 */
	private void saveDataByVmStockYnn(DataRow params, DataTable vmStockTable) {
		// One stock row maps to one unscaled queue row per quantity; three passes make all allot
		// rows come before all out rows, which come before the back row.
		DataRow commonResultRow = setCommonData(params, vmStockTable);
		List<DataRow> resultList = (List<DataRow>) commonResultRow.getObject("result_list",List.class);
		//0退料至生产线1退料至仓库模式
		int transferValue = wmsStrategyService.getBsPrmAllotTradeModelStrategy(params,null);
		for(DataRow vmForm : resultList) {
			//值为0，跳过
			if(getNumberOrDefaultZero(vmForm, "allot_qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			params.setString("type", "allot");
			updateBsVmStockByVmForm(vmForm, params);
			
			
			//step1.-------写允退回料queue-----
			if (1 == transferValue) {// 1.退料至仓库0.退料至生产线
				insertBsQueueByVmForm(vmForm, params);
			}else {
				params.setString("type","good_out");
				// good_out stores its trx_seq in mt_trx_seq and good_in does not, so the allot
				// transaction row below takes the good_out sequence.
				insertBsQueueByVmForm(vmForm, params);
				params.setString("type","good_in");
				insertBsQueueByVmForm(vmForm, params);
			}
			
			//step2.-------写允退单---------
			params.setString("type", "allot");
			// mt_trx_seq is left in place, so this allot transaction row shares the trx_seq of the
			// queue row just written.
			insertBsMtrlTranByVmForm(vmForm, params);
		}
		
		
		//--------步骤二：写出库单--------------------
		for(DataRow vmForm : resultList) {
			//值为0，跳过
			if(getNumberOrDefaultZero(vmForm, "out_qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			params.setString("type", "out");
			// Debits bs_vm_stock by out_qty; out_qty never exceeds the row's vm_qty, as
			// allotVmStockFormData caps it.
			updateBsVmStockByVmForm(vmForm, params);
			
			//----step1.-------写出库queue-----
			insertBsQueueByVmForm(vmForm, params);
			
			//----step2.-------写出库单----------
			//写入出库交易单
			insertBsMtrlTranByVmForm(vmForm, params);
		}
		//-------步骤三：写try回料，不需要排序----------
		for(DataRow vmForm : resultList) {
			//值为0，跳过
			if(getNumberOrDefaultZero(vmForm, "back_qty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			params.setString("type", "back");
			
			// The back row uses params trx_type and store_code; back quantities get no
			// bs_mtrl_tran row in this body.
			insertBsQueueByVmForm(vmForm, params);
		}
	}

	/**
	 * 插入货物交易单
	 * @param vmForm
	 * @param params
	 */
	private void insertBsMtrlTranByVmForm(DataRow vmForm, DataRow params) {
		
		String type = params.getString("type");
		
		// Rows without global_id are the placeholder addNewDefineRow prepends; no bs_vm_stock row
		// stands behind them, so no transaction row is written.
		if(vmForm.notExistsOrIsEmpty("global_id")) {
			//没有扣除合拼表的库存，不需要写入bs_queue
			return;
		}
		
		//获取bs_queue中的trxType和数量
		BigDecimal qty = BigDecimal.ZERO;
		String trxType = "";
		String mtrlCode = vmForm.getString("mtrl_code");
		String erpLotno = vmForm.getString("erp_lotno");
		String skuCode = vmForm.getString("sku_code");
		String storeCode = vmForm.getString("vm_store_code");
			
		// Only allot and the out family produce a quantity; any other type leaves qty at zero and
		// nothing is written.
		switch (type) {
		case "allot":
			qty = vmForm.getNumeric("allot_qty");
			trxType = "BS0031";//允退
			// BS0034 replaces BS0031 only when params ais_ng_bak is "y".
			if(isBadQltyStatBackMtrl(params)) {
				trxType = "BS0034";//不良品允退
			}
			break;
		case "out":
		case "out_allot_to_old_store":
		case "out_from_old_store":
		case "out_from_vm_store":
			qty = vmForm.getNumeric("out_qty");
			trxType = "BS0040";//正常出库
			if(BsUtils.checkColumnEquals(params, "mn_src_type", new Object[]{2})) {
				trxType = "WMS0023";//借用出库
			}
			break;
		default:
			break;
		}
		
		
		if(qty.compareTo(BigDecimal.ZERO) > 0) {
			
			DataRow updRow = DataRowImpl.create();
			//这里会存在串号（另外起的事务。
			updRow.setString("org_code", params.getString("org_code"));
			//get MtrlTrxCode by complex_mtrl
			updRow.setString("trx_code", wmsQueueCommonService.getMtrlTrxCode(params,mtrlCode,getStringOrDefaultBlank(params, "org_code")));
			// When an earlier queue insert left mt_trx_seq, this row shares that sequence;
			// otherwise a new one is fetched for the row's material.
			if(params.existsAndNotNull("mt_trx_seq")) {
				updRow.setLong("trx_seq", params.getLong("mt_trx_seq"));
			}else {
				updRow.setLong("trx_seq", wmsQueueCommonService.getMtrlTrxSeq(params,mtrlCode));
			}
			updRow.setString("trx_type", trxType);
			updRow.setObject("opt_src_type", params.getObject("opt_src_type"));
			updRow.setNumeric("trx_qty", qty);
			updRow.setInt("io_type", 2);
			//合拼表的lotno和skucode
			updRow.setString("erp_lotno", erpLotno);
			updRow.setString("sku_code", skuCode);
			// Material, sku and lot come from the stock row rather than params, so with
			// isPointMtrlNeed false the row can name a material other than params mtrl_code.
			updRow.setString("mtrl_code", mtrlCode);
			// mn_src_type 2 fills mo_code and 1 fills pmn_code; any other value leaves both unset.
			if(2 == params.getInt("mn_src_type")) {
				updRow.setString("mo_code", params.getString("mn_code"));
			}else if(1 == params.getInt("mn_src_type")) {
				updRow.setString("pmn_code", params.getString("mn_code"));
			}
			updRow.setString("ref_trx_code", params.getString("ref_trx_code"));

			// store_code is the stock row's vm_store_code, and is_vmtran is "y" on every row this
			// method writes.
			updRow.setString("store_code", storeCode);
			updRow.setString("is_vmtran", "y");
			
			wmsQueueCommonService.insertBsMtrlTranDto(updRow);
		}
	}
	
	/**
	 * 是否是不良品退料
	 * @param params
	 * @return
	 */
	private boolean isBadQltyStatBackMtrl(DataRow params) {
		// True only when params ais_ng_bak equals "y"; an absent key reads as blank and gives
		// false.
		return "y".equals(getStringOrDefaultBlank(params,"ais_ng_bak"));
	}

	/**
	 * 写入bs_queue
	 * @param vmForm
	 * @param params
	 */
	private void insertBsQueueByVmForm(DataRow vmForm, DataRow params) {
		
		String type = params.getString("type");
		
		// "out" is never written as is. When the over-trade strategy is 2 it becomes two rows,
		// out_allot_to_old_store then out_from_old_store; otherwise one out_from_vm_store row. After
		// the recursive calls params.type is set back to "out".
		if("out".equals(type)) {
			// Strategy value 2 alone takes the two-row path; every other value writes one
			// out_from_vm_store row.
			int virtualTranType = wmsStrategyService.getBsPrmVmStoreOverTradeModeStrategy(params,null);
			if (2 == (virtualTranType)) {// 2.假出库
				params.setString("type", "out_allot_to_old_store");
				insertBsQueueByVmForm(vmForm, params);
				params.setString("type", "out_from_old_store");
				insertBsQueueByVmForm(vmForm, params);
			}else {
				params.setString("type", "out_from_vm_store");
				insertBsQueueByVmForm(vmForm, params);
			}
			params.setString("type", "out");
			return;
		}
		// Both flags are read from params on each call because they decide the material written,
		// the scaling and the mo columns.
		boolean isComplexMn = params.existsAndNotEmpty("complex_mo_code");
		boolean isComplexMtrl = params.existsAndNotEmpty("complex_mtrl_code");
		
		BigDecimal boardQty = BigDecimal.ONE;
		
		//子阶复合写入子阶料
		String mtrlCode = params.getString("mtrl_code");
		// For a complex material the row is written for child_mtrl_code, which callers set before
		// each call, and scaled by params board_qty when present; otherwise the scale stays 1.
		if(isComplexMtrl) {
			//虚拟MO
			mtrlCode = params.getString("child_mtrl_code");
			if(params.existsAndNotNull("board_qty")) {
				//用量写入数量上
				boardQty =  params.getNumeric("board_qty");
			}
		}
		String lpnId = params.getString("lpn_id");
		String lpn = params.getString("lpn");
		String storeCode = getStringOrDefaultBlank(vmForm, "vm_store_code");
		
		//获取bs_queue中的trxType和数量
		BigDecimal qty = BigDecimal.ZERO;
		String trxType = "";
		String toStoreCode = "";
		String toOrgCode = "";
		
		// Defaults come from params, which setParamsAttr filled from bs_lpn_stock; most cases
		// below replace them with the source row's values.
		String skuCode = params.getString("sku_code");
		String erpLotno = params.getString("erp_lotno");
		//targetkey=sourcekey
		boolean isSameSkuAndLotno = (
				BsUtils.getKey(params, new String[]{"sku_code","erp_lotno"})
				.equals(BsUtils.getKey(vmForm, new String[]{"sku_code","erp_lotno"}))
		);
		
		//不同的sku_code和erp_lotno，需要写成入库
		switch (type) {
		// allot moves stock to to_store_code, which is params store_code (the bs_mn_lpn
		// in_store_code), or out_store_code when erp_trx_type is 3. The LPN fields are blanked
		// when the source row's sku/lot differ from params.
		case "allot":
			qty = vmForm.getNumeric("allot_qty");
			trxType = "BS0030";//出库允领
			if(isBadQltyStatBackMtrl(params)) {
				trxType = "BS0033";//不良品出库允领
			}
			toStoreCode = params.getString("store_code");
			toOrgCode = params.getString("org_code");
			
			//入库的入库方式为先进先出
			erpLotno = vmForm.getString("erp_lotno");
			skuCode = vmForm.getString("sku_code");
			
			if(3 == params.getInt("erp_trx_type")) {//简单处理，外部MO退料到原仓位
				toStoreCode = params.getString("out_store_code");
			}
			if(!isSameSkuAndLotno) {
				//sku_code、erp_lotno修改，lpn信息置空
				lpnId = "";
				lpn = "";
			}
			break;
		// good_in writes into store_code itself rather than a to_store_code: the in_store_code or,
		// for erp_trx_type 3, out_store_code.
		case "good_in":
			//不是虚拟仓的出请，是实实在在的入库
			qty = vmForm.getNumeric("allot_qty");
			trxType = "BS0032";//入库允领
			if(isBadQltyStatBackMtrl(params)) {
				trxType = "BS0035";//不良品入库允领
			}
			//入库的入库方式为先进先出
			erpLotno = vmForm.getString("erp_lotno");
			skuCode = vmForm.getString("sku_code");
			
			storeCode = params.getString("store_code");
			if(3 == params.getInt("erp_trx_type")) {
				storeCode = params.getString("out_store_code");
			}
			if(!isSameSkuAndLotno) {
				//sku_code、erp_lotno修改，lpn信息置空
				lpnId = "";
				lpn = "";
			}
			break;
		// good_out keeps the source row's vm_store_code as store_code and sets no to_store_code.
		case "good_out":
			qty = vmForm.getNumeric("allot_qty");
			trxType = "BS0031";//虚假出库允退
			if(isBadQltyStatBackMtrl(params)) {
				trxType = "BS0034";//不良品虚假出库允退
			}
			//入库的入库方式为先进先出
			erpLotno = vmForm.getString("erp_lotno");
			skuCode = vmForm.getString("sku_code");
			
			if(!isSameSkuAndLotno) {
				//sku_code、erp_lotno修改，lpn信息置空
				lpnId = "";
				lpn = "";
			}
			break;
		// out_allot_to_old_store targets out_store_code and always blanks lpn_id and lpn, whatever
		// the sku/lot comparison gave.
		case "out_allot_to_old_store":
			//后处理方式：让虚拟仓出、改原仓位出-修改仓位，改erp_lotno和sku--,写扣一步-完成后续的写扣二步
			qty = vmForm.getNumeric("out_qty");
			
			trxType = "BS0030";//出库允领
			if(isBadQltyStatBackMtrl(params)) {
				trxType = "BS0033";//不良品出库允领
			}
			toStoreCode = params.getString("out_store_code");
			toOrgCode = params.getString("org_code");
			
			//允领仓位为原仓位，但是接口报错，需要在后台改回出库的虚拟仓
			
			lpnId = "";
			lpn = "";
			erpLotno = vmForm.getString("erp_lotno");
			skuCode = vmForm.getString("sku_code");
			
			break;
		// out_from_old_store takes stock from out_store_code; for a non-complex material mtrl_code
		// comes from the source row, which can differ from params when isPointMtrlNeed is false.
		case "out_from_old_store":
			qty = vmForm.getNumeric("out_qty");
			
			trxType = "BS0040";//正常出库
			if(BsUtils.checkColumnEquals(params, "mn_src_type", new Object[]{2})) {
				trxType = "WMS0023";//借用出库
			}
			
			storeCode = params.getString("out_store_code");
			//lpn改变、入库方式为先进先出后，不需要保留lpn_id,lpn编号
			lpnId = "";
			lpn = "";
			
			//入库的入库方式为先进先出
			if(!isComplexMtrl) {//非复合使用原始sku和lotno
				mtrlCode = vmForm.getString("mtrl_code");
			}
			erpLotno = vmForm.getString("erp_lotno");
			skuCode = vmForm.getString("sku_code");
			
			break;
		// out_from_vm_store takes stock from the source row's vm_store_code with the LPN fields
		// blanked.
		case "out_from_vm_store":
			qty = vmForm.getNumeric("out_qty");
			
			trxType = "BS0040";//正常出库
			if(BsUtils.checkColumnEquals(params, "mn_src_type", new Object[]{2})) {
				trxType = "WMS0023";//借用出库
			}
			
			//从vm_stock直接扣除
			storeCode = vmForm.getString("vm_store_code");
			lpnId = "";
			lpn = "";
			
			//入库的入库方式为先进先出
			if(!isComplexMtrl) {//非复合使用原始sku和lotno
				mtrlCode = vmForm.getString("mtrl_code");
			}
			erpLotno = vmForm.getString("erp_lotno");
			skuCode = vmForm.getString("sku_code");
			
			break;
		// back uses params trx_type, which setParamsAttr may have changed from BS0050 to BS0051;
		// sku and lot stay the params values.
		case "back":
			qty = vmForm.getNumeric("back_qty");
			trxType = params.getString("trx_type");
			//退到库存地点
			storeCode = params.getString("store_code");
			
			if(3 == params.getInt("erp_trx_type")) {//外，如果mo退料到原仓位
				storeCode = params.getString("out_store_code");
			}
			
			break;
		case "over":
			qty = vmForm.getNumeric("over_qty");
			trxType = "BS0042";//多数量过帐
			
			storeCode = params.getString("store_code");
			if(3 == params.getInt("erp_trx_type")) {//外，如果mo退料到原仓位
				storeCode = params.getString("out_store_code");
			}
			break;
		default:
			break;
		}

		// A zero quantity writes nothing, e.g. a pool row that never received back_qty.
		if(qty.compareTo(BigDecimal.ZERO) > 0) {
			
			// Scaling comes after the zero check; e.g. back_qty 4 with board_qty 0.5 writes
			// quantity 2.
			qty = NumberUtils.multiply(qty, boardQty);
			
			DataRow updRow = DataRowImpl.create();
			updRow.setString("trx_code", wmsQueueCommonService.getMtrlTrxCode(params,mtrlCode,getStringOrDefaultBlank(params, "org_code")));
			updRow.setLong("trx_seq", wmsQueueCommonService.getMtrlTrxSeq(params, mtrlCode));

			//设置disable状态的用于总厂写入
			if("allot".equals(type) || "good_out".equals(type) || "out".equals(type)) {
				// allot and good_out store their trx_seq in mt_trx_seq, where
				// insertBsMtrlTranByVmForm picks it up unless the caller removes it; type out
				// never gets this far, as it is expanded and returned above.
				params.setObject("mt_trx_seq",updRow.getObject("trx_seq"));
			}

			updRow.setString("trx_type", trxType);
			
			updRow.setString("lpn_id", lpnId);
			updRow.setString("lpn", lpn);
			
			updRow.setString("mtrl_code", mtrlCode);
			updRow.setString("store_code", storeCode);
			
			updRow.setNumeric("quantity", qty);
			updRow.setString("erp_lotno", erpLotno);
			updRow.setString("sku_code", skuCode);

			if(2 == params.getInt("mn_src_type")) {
				updRow.setString("mo_code", params.getString("mn_code"));
			}else if(1 == params.getInt("mn_src_type")) {
				updRow.setString("pmn_code", params.getString("mn_code"));
			}
			updRow.setString("main_code", params.getString("main_code"));
			
			// With complex_mo_code, mo_code becomes the source row's mn_code and vm_mo_code holds
			// complex_mo_code; main_code comes from the row when present, which bs_vm_stock rows
			// lack because the stock query does not select it.
			if(isComplexMn) {
				updRow.setString("vm_mo_code", params.getString("complex_mo_code"));
				updRow.setString("mo_code", vmForm.getString("mn_code"));
				if(vmForm.existsAndNotEmpty("main_code")) {
					updRow.setString("main_code", vmForm.getString("main_code"));
				}
			}
			
			// setErpMo runs after mo_code is final, so erp_mo belongs to the mo_code actually
			// written.
			setErpMo(updRow, params);
			updRow.setString("ref_trx_code", params.getString("ref_trx_code"));
			updRow.setString("to_store_code", toStoreCode);
			updRow.setString("to_org_code", toOrgCode);
			updRow.setString("opt_src_type", params.getString("opt_src_type"));
			
			// mtrl_tran_trx_code keeps the first trx_code written in this call; later inserts
			// leave it unchanged.
			if(params.notExists("mtrl_tran_trx_code")) {
				params.setString("mtrl_tran_trx_code", updRow.getString("trx_code"));
			}
			
			wmsQueueCommonService.insertBsQueueDto(params, updRow);
			
			if(logger.isDebugEnabled()) logger.debug("------写入退料队列bs_queue：{}", CoreUtils.objectToJson(BsUtils.exludeEmptyAttr(updRow)));
		}
	}

	/**
	 * 继续写try数据（增加单号、修改）
	 * @param vmForm
	 * @param params
	 */
	private void updateBsVmStockByVmForm(DataRow vmForm, DataRow params) {
		
		String type = params.getString("type");
		BigDecimal vmQty = vmForm.getNumeric("vm_qty");
		
		BigDecimal qty = BigDecimal.ZERO;
		
		// allot applies allot_qty and out applies out_qty; every other type leaves qty at zero and
		// skips the update.
		switch (type) {
		case "allot":
			qty = vmForm.getNumeric("allot_qty");
			break;
		case "out":
			qty = vmForm.getNumeric("out_qty");
		default:
			break;
		}
		
		//---更新vm_stock
		if(qty.compareTo(BigDecimal.ZERO) > 0) {
			// vm_qty becomes vm_qty - qty without a floor; allotVmStockFormData caps allot and out
			// at the row's vm_qty, so rows it produced stay at zero or above.
			DataRow updRow = DataRowImpl.create();	  
			updRow.setObject("old_vm_stock_id", vmForm.getObject("vm_stock_id")); 
			updRow.setObject("old_vm_qty", vmQty); 
			updRow.setObject("vm_qty", vmQty.subtract(qty));  

			masterDaoHelper.updateTable("bs_vm_stock", updRow);
			// The row in memory is updated as well, so later reads in this call see the reduced
			// vm_qty.
			vmForm.setNumeric("vm_qty", updRow.getNumeric("vm_qty"));
		}
	}

	/**
	 * Overload for the bodies without pool rows: the empty table makes getVmStockMtrlQty return at
	 * once.
	 */
	private DataRow setCommonData(DataRow params, DataTable vmStockTable) {
		return setCommonData(params, vmStockTable, new DataTable());
	}
	/**
	 * 公共数据设置完毕
	 * @param params
	 * @param vmStockTable
	 * @param bsCmbMnpoolTable
	 * @return
	 */
	private DataRow setCommonData(DataRow params, DataTable vmStockTable, DataTable bsCmbMnpoolTable) {
		
		// Totals the pool vm_qty per material, prepends a placeholder stock row if needed, then
		// splits the return quantity; only result_list goes in the returned row, the other outputs
		// land in params.
		DataRow result = DataRowImpl.create();
		
		//get totalVmStoreQty
		DataRow totalVmMap = CaseSensitiveDataRowImpl.create();
		getVmStockMtrlQty(params,totalVmMap,bsCmbMnpoolTable);
		
		List<DataRow> newVmFormList = addNewDefineRow(params,vmStockTable);
		
		//-----begin------允出、允退、退try数量计算--------------------
		List<DataRow> resultList = allotVmStockFormData(params,newVmFormList,totalVmMap);
		//-----end -------
		
		result.setObject("result_list", resultList);
		
		return result;
	}
	
	private List<DataRow> allotVmStockFormData(DataRow params, List<DataRow> newVmFormList, DataRow totalVmMap) {
		
		List<DataRow> resultList = new ArrayList<DataRow>();
		
		// over_qty was set by setParamsAttr as max(0, back_qty - max_back_qty), so it is positive
		// only when more is returned than max_back_qty allows.
		BigDecimal thisMaxCancleQty = params.getNumeric("max_back_qty");
		BigDecimal thisCancleQty = params.getNumeric("back_qty");
		BigDecimal overQty = params.getNumeric("over_qty");
		BigDecimal finalCancleQty = thisCancleQty;
		//退料步骤
		int i = 0;
		
		BigDecimal curTotalVmStockQty = BigDecimal.ZERO;
		BigDecimal usedQty = BigDecimal.ZERO;

		// The sum includes the zero-quantity placeholder, so it equals the total of the selected
		// bs_vm_stock rows.
		for (DataRow vmForm : newVmFormList) {
			curTotalVmStockQty = curTotalVmStockQty.add(getNumberOrDefaultZero(vmForm, "vm_qty"));
		}
		
		BigDecimal totalVmStockQty = curTotalVmStockQty;
		// The part of back_qty beyond max(total vm_qty, max_back_qty) is cut off. Example: back
		// 12, max 8 and vm total 10 give tnOverQty 12 - 10 = 2 and a final quantity of 10.
		if (NumberUtils.greater(overQty, BigDecimal.ZERO)) {
			BigDecimal tnOverQty = NumberUtils.subtract(finalCancleQty, curTotalVmStockQty.max(thisMaxCancleQty)).max(BigDecimal.ZERO);
			finalCancleQty = NumberUtils.subtract(finalCancleQty, tnOverQty);
		}
		
		// Rows are walked in query order (own material first, then the sku/lot order) until the
		// final quantity is used up.
		for(DataRow vmForm : newVmFormList) {
			if(vmForm.notExists("allot_qty")) {
				vmForm.setNumeric("allot_qty", BigDecimal.ZERO);
			}
            if(vmForm.notExists("back_qty")) {
            	vmForm.setNumeric("back_qty", BigDecimal.ZERO);
            }
			if(vmForm.notExists("out_qty")) {
				vmForm.setNumeric("out_qty", BigDecimal.ZERO);
			}
			
			// Rows matching params under mtrl_trx_type take allot_qty and the others out_qty, each
			// capped by the row's vm_qty.
			boolean isExistsDataSameOfMtrlTrxType = isExistsDataSameOfKeyFromMtrlTrxType(vmForm, params);
			
			BigDecimal vmQty = getNumberOrDefaultZero(vmForm, "vm_qty");
			
			BigDecimal spareQty = finalCancleQty.subtract(usedQty);
			// With nothing left the loop stops, so later rows stay out of result_list and get no
			// queue rows.
			if(NumberUtils.lessEqual(spareQty, BigDecimal.ZERO)) {
				break;
			}
			
			if(isExistsDataSameOfMtrlTrxType) {//允领
				BigDecimal allotQty = finalCancleQty.subtract(usedQty);
				if(allotQty.compareTo(vmQty) > 0) {
					allotQty = vmQty;
				}
				vmForm.setNumeric("allot_qty", allotQty);
				
				if(i == 0) {//第一步
					//第一行退料
					BigDecimal backQty = finalCancleQty.subtract(curTotalVmStockQty).min(thisMaxCancleQty);
					vmForm.setNumeric("back_qty", backQty);
				}
				// back_qty is not added to usedQty, so the same amount also appears in
				// comp_out_qty below.
				usedQty = usedQty.add(allotQty);
			}else {//出库
				BigDecimal outQty = spareQty;
				if(spareQty.compareTo(vmQty) > 0) {
					outQty = vmQty;
				}
				vmForm.setNumeric("out_qty", outQty);
				usedQty = usedQty.add(outQty);
			}
			
			resultList.add(vmForm);
			i ++;
		}
		
		
		//------------begin----退料父阶料---------
		//  this_max_cancle_qty不会大于 total_vm_store_qty（MO到MN处查询已经剔除）
		//  total_vm_store_qty不会小于0、需要出库的虚拟品项大于1
		//  final_cancle_qty 会大于 total_vm_store_qty，此时throw or使用旧方法
		
		//判断逻辑
		//  this_max_cancle_qty 不为0？ 全新MO无法允退
		//  final_cancle_qty为0？ 退料为0和正数
		boolean isDmReq = wmsStrategyService.isPointMtrlNeed(params);
		boolean isComplexMn = params.existsAndNotEmpty("complex_mo_code");
		boolean isComplexMtrl = params.existsAndNotEmpty("complex_mtrl_code");
		
		//多用量
		BigDecimal compOutQty = finalCancleQty.subtract(usedQty);
		
		//是复合加工件的阶
		if (isComplexMn) {
			//验证每一个子阶料的数量和是否和父阶料一致
			if(isComplexMtrl) {//是复合加工件
				//验证每一个子阶料的数量和是否和父阶料一致
				DataTable complexDataTable = params.getObject("complex_data_table",DataTable.class);
				// For a complex material each component's pool total must equal total vm_qty times
				// its board quantity; e.g. vm total 10 and board 2 need a pool total of 20,
				// otherwise the call fails.
				complexDataTable.forEach(compRow->{
					BigDecimal totalComplexVmQty = getNumberOrDefaultZero(totalVmMap, compRow.getString("mtrl_code"));
					BigDecimal boardQty = getBoardQty(params,compRow.getString("mtrl_code"));
					
					if(totalComplexVmQty.compareTo(NumberUtils.multiply(totalVmStockQty, boardQty ))!=0) {
						
						throwVmStoreDataException(totalComplexVmQty, totalVmStockQty,boardQty,compRow.getString("mtrl_code"),params.getString("complex_mo_code"));
						
					}
					
				});
			}else {
				//复合阶且非复合料
				String totalVmMapKey = params.getString("mtrl_code");
				// For a plain material the pool total is keyed by mtrl_code, or by "all" when
				// isPointMtrlNeed is false, matching getVmStockMtrlQty, and must equal total
				// vm_qty; no pool rows give zero, so any positive vm_qty fails the check.
				if(!isDmReq) {
					totalVmMapKey = "all";
				}
				BigDecimal totalComplexVmQty = getNumberOrDefaultZero(totalVmMap, totalVmMapKey);
				if(totalComplexVmQty.compareTo(totalVmStockQty) != 0) {
					throwVmStoreDataException(totalComplexVmQty, totalVmStockQty, null, params.getString("mtrl_code"), params.getString("complex_mo_code"));
				}
			}
		}
		// Example: final 10, a placeholder row (vm 0, matching) then a non-matching row with vm 6
		// give allot 0 and back 4 on the first, out 6 on the second, used_qty 6 and comp_out_qty
		// 4.
		params.setNumeric("comp_out_qty", compOutQty);
		params.setNumeric("used_qty", usedQty);
		return resultList;
	}
	
	
	/**
	 * Always throws: a non-blank complexMoCode gives wms.msg.0812 formatted with it; otherwise a
	 * non-null boardQty gives wms.msg.0899 with the component figures; otherwise wms.msg.0900.
	 */
	private void throwVmStoreDataException(BigDecimal totalComplexVmQty, BigDecimal totalVmStockQty,BigDecimal boardQty,String mtrlCode,String complexMoCode) {
		logger.debug("totalComplexVmQty：{} != totalVmStockQty：{}",totalComplexVmQty, totalVmStockQty);
		if (StringUtils.isNotBlank(complexMoCode)) {
			//虚拟移动平台单
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0812", new Object[]{complexMoCode}));
		}
		if(boardQty!=null) {
			//复合料对应子阶虚拟品项数量不等于栏存原始数量
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0899",
					new Object[]{mtrlCode, totalComplexVmQty, totalVmStockQty, boardQty}));
		}
		//子阶虚拟品项数量不等于栏存原始数量
		throw new BusinessException(messageHelper.getAsFormat("wms.msg.0900",
				new Object[]{mtrlCode, totalComplexVmQty, totalVmStockQty}));
    }
	
	/**
	 * 构建虚拟库存row
	 * 
	 * @param vmStockTable
	 * @return
	 */
	private List<DataRow> addNewDefineRow(DataRow params,DataTable vmStockTable) {
		
		List<DataRow> newVmFormList = new ArrayList<DataRow>();
		
		// Reads row 0 unchecked, so callers must pass a non-empty table, as
		// updateQueueAndVmStoreTran ensures.
		DataRow firstForm = vmStockTable.get(0);
		
		boolean isExistsDataSameOfMtrlTrxType = isExistsDataSameOfKeyFromMtrlTrxType(firstForm, params);
		
		// When row 0 does not match params under mtrl_trx_type, a zero vm_qty row with the params
		// key is put in front, so the first row of the split matches and can take back_qty.
		if(!isExistsDataSameOfMtrlTrxType) {
			DataRow newFirstForm = DataRowImpl.create();
			
			newFirstForm.setString("sku_code", params.getString("sku_code"));
			newFirstForm.setString("erp_lotno", params.getString("erp_lotno"));
			newFirstForm.setString("mn_code", params.getString("mn_code"));
			newFirstForm.setString("mtrl_code", params.getString("mtrl_code"));
			newFirstForm.setNumeric("vm_qty", BigDecimal.ZERO);
			newFirstForm.setObject("vm_type", firstForm.getObject("vm_type"));
			
			newVmFormList.add(newFirstForm);
		}
		newVmFormList.addAll(vmStockTable.getRows());
		
		return newVmFormList;
	}

	/**
	 * firstForm和params需要验证的字段是否相等
	 * @param firstForm
	 * @return
	 */
	private boolean isExistsDataSameOfKeyFromMtrlTrxType(DataRow firstForm,
			DataRow params) {
		
		// mtrl_trx_type picks the compared fields: 1 mtrl only, 2 mtrl and lot, 3 mtrl and sku, 4
		// all three; any other value gives false.
		int mtrlTrxType = params.getInt("mtrl_trx_type");
		
		String thisMtrlCode = params.getString("mtrl_code");
		
		// compare_mtrl_code, when set, replaces params mtrl_code so component keys can be tested;
		// sku and lot always come from params.
		if(params.existsAndNotEmpty("compare_mtrl_code")) {
			thisMtrlCode = params.getString("compare_mtrl_code");
		}
		
		DataRow compareRow = DataRowImpl.create();
		compareRow.setString("mtrl_code", thisMtrlCode);
		compareRow.setString("sku_code", params.getString("sku_code"));
		compareRow.setString("erp_lotno", params.getString("erp_lotno"));
		
		if(1 == mtrlTrxType) {
			return BsUtils.getKey(firstForm, new String[]{"mtrl_code"})
					.equals(BsUtils.getKey(compareRow, new String[]{"mtrl_code"}));
		}else if(3 == mtrlTrxType) {
			return BsUtils.getKey(firstForm, new String[]{"mtrl_code","sku_code"})
					.equals(BsUtils.getKey(compareRow, new String[]{"mtrl_code","sku_code"}));
		}else if(2 == mtrlTrxType) {
			return BsUtils.getKey(firstForm, new String[]{"mtrl_code","erp_lotno"})
					.equals(BsUtils.getKey(compareRow, new String[]{"mtrl_code","erp_lotno"}));
		}else if(4 == mtrlTrxType) {
			return BsUtils.getKey(firstForm, new String[]{"mtrl_code","sku_code","erp_lotno"})
					.equals(BsUtils.getKey(compareRow, new String[]{"mtrl_code","sku_code","erp_lotno"}));
		}
		
		return false;
	}
	
	/**
	 * firstForm和compareRow需要验证的字段是否相等
	 * @param firstForm
	 * @param compareRow
	 * @return
	 */
	private boolean isExistsDataSameOfKeyFromMtrlTrxType(DataRow firstForm, DataRow compareRow, int mtrlTrxType) {
		if(1 == mtrlTrxType) {
			return BsUtils.getKey(firstForm, new String[]{"mtrl_code"})
					.equals(BsUtils.getKey(compareRow, new String[]{"mtrl_code"}));
		}else if(3 == mtrlTrxType) {
			return BsUtils.getKey(firstForm, new String[]{"mtrl_code","sku_code"})
					.equals(BsUtils.getKey(compareRow, new String[]{"mtrl_code","sku_code"}));
		}else if(2 == mtrlTrxType) {
			return BsUtils.getKey(firstForm, new String[]{"mtrl_code","erp_lotno"})
					.equals(BsUtils.getKey(compareRow, new String[]{"mtrl_code","erp_lotno"}));
		}else if(4 == mtrlTrxType) {
			return BsUtils.getKey(firstForm, new String[]{"mtrl_code","sku_code","erp_lotno"})
					.equals(BsUtils.getKey(compareRow, new String[]{"mtrl_code","sku_code","erp_lotno"}));
		}
		return false;
	}
	
	/**
	 * oneParams和twoParams的料号、sku、lotno是否相等
	 * @param oneParams
	 * @param twoParams
	 * @return
	 */
	private boolean isExistsDataSameOfKeyFromMtrlAndSkuAndErpLotno(DataRow oneParams,DataRow twoParams) {
		// Compares all three fields whatever mtrl_trx_type is.
		return BsUtils.getKey(oneParams, new String[]{"mtrl_code","sku_code","erp_lotno"})
				.equals(BsUtils.getKey(twoParams, new String[]{"mtrl_code","sku_code","erp_lotno"}));
	}
	
	/**
	 * oneParams与(childMtrlCode、twoParams的sku、lotno)是否相等
	 * @param oneParams
	 * @param twoParams
	 * @param childMtrlCode
	 * @return
	 */
	private boolean isExistsDataSameOfKeyFromMtrlAndSkuAndErpLotno(DataRow oneParams,DataRow twoParams,String childMtrlCode) {
		// The comparison key is childMtrlCode plus the second row's sku and lot, so pool rows are
		// matched per component against a stock row.
		DataRow compareRow = DataRowImpl.create();
		compareRow.setString("mtrl_code", childMtrlCode);
		compareRow.setString("sku_code", twoParams.getString("sku_code"));
		compareRow.setString("erp_lotno", twoParams.getString("erp_lotno"));
		return BsUtils.getKey(oneParams, new String[]{"mtrl_code","sku_code","erp_lotno"})
				.equals(BsUtils.getKey(compareRow, new String[]{"mtrl_code","sku_code","erp_lotno"}));
	}
	
	/**
	 * 获取query之前的各种数量
	 * @param params
	 * @param totalVmMap
	 * @param bsCmbMnpoolTable
	 */
	private void getVmStockMtrlQty(DataRow params, DataRow totalVmMap,DataTable bsCmbMnpoolTable) {
		
		// Sums pool vm_qty into totalVmMap by mtrl_code, or under "all" when the material is not
		// complex and isPointMtrlNeed is false. Example: rows C1 5, C1 3 and C2 4 give C1 8 and C2
		// 4.
		if(bsCmbMnpoolTable.isEmpty()) {
			//没有在库的合拼表，不考虑特别验证
			return;
		}
		
		boolean isDmReq = wmsStrategyService.isPointMtrlNeed(params);
		boolean isComplexMtrl = params.existsAndNotEmpty("complex_mtrl_code");
		bsCmbMnpoolTable.forEach(row -> {
			
			String totalVmMapKey = row.getString("mtrl_code");
			if(!isComplexMtrl && !isDmReq) {//非复合、不是自制
				totalVmMapKey = "all";
			}
			
			BigDecimal totalVmQty = getNumberOrDefaultZero(totalVmMap, totalVmMapKey);
			totalVmMap.setNumeric(totalVmMapKey, totalVmQty.add(row.getNumeric("vm_qty")));
		});
	}
	
	/**
	 * 获取bs_cmb_mnpool数据并且排序
	 * @param params
	 * @return
	 */
	private DataTable getAllBsCmbMnpool(DataRow params) {
		// Only calls with complex_mo_code read pool rows; all others get an empty table.
		if(params.notExistsOrIsEmpty("complex_mo_code")) {
			return new DataTable();
		}		
		StringBuilder query = new StringBuilder();

		query.append("with temp_mo as (\n");
		// temp_mo restricts rows to bs_mo records with is_complex_mo 'n' under the given
		// complex_mo_code and org_code.
		query.append("select org_code ,mo_code from bs_mo where is_complex_mo = 'n' and complex_mo_code=:complex_mo_code and org_code =:org_code \n");
		query.append(")\n");
		// A complex material reads only rows of its bs_complex_mtrl components; otherwise rows of
		// the same mtrl_code, or of any material sharing a main_code with the params material on
		// the params mn_code.
		if(params.existsAndNotEmpty("complex_mtrl_code")) {
			query.append(",temp_mtrl as (\n");
			query.append("select mtrl_code,org_code from bs_complex_mtrl where org_code=:org_code and complex_mtrl_code =:complex_mtrl_code \n");
			query.append(")\n");
		}
		query.append("select a.global_id,a.org_code,a.ref_code mn_code,a.cmb_mnpool_id,a.mtrl_code,a.main_code,a.erp_lotno,a.sku_code,a.bl_qtys,a.bl_oqty,a.vm_qty\n");
		query.append("from bs_cmb_mnpool a\n");
		query.append("inner join temp_mo on  a.ref_code=temp_mo.mo_code and temp_mo.org_code=a.org_code\n");
		if(params.existsAndNotEmpty("complex_mtrl_code")) {
			query.append("inner join temp_mtrl on temp_mtrl.mtrl_code=a.mtrl_code and temp_mtrl.org_code=a.org_code \n");
			query.append("where temp_mo.org_code =:org_code\n");
		}else {
			query.append("where temp_mo.org_code =:org_code\n");
			boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
			if(isPointMtrl) {//指定算法只读取同mtrl_code的数据
				query.append("and a.mtrl_code =:mtrl_code\n");
			}else {//不是指定算法只读取存在auto_sub_dm=y的数据
				query.append("and exists (\n");
				query.append("  select 1 from bs_mn_mtrl x where exists(\n");
				query.append("    select 1 from bs_mn_mtrl y where y.mn_code=:mn_code and y.mtrl_code = :mtrl_code  and x.main_code=y.main_code and x.org_code =y.org_code \n");
				query.append("  )\n");
				query.append("  and  x.mn_code=a.ref_code and x.mtrl_code=a.mtrl_code and x.org_code =a.org_code and x.main_code =a.main_code\n");
				query.append(")\n");
			}
		}
		

		//-----------order by bs_cmb_mnpool---------------
		// mo_code cp_mtrl_code LotNo SkuNo 退料逻辑
		//1.先从同一个MN的栏存数据中选出满足条件的,to-do同一个料的考虑
		//2.先从同一个料号（lotno和skucode也同时相等），再选择lotno相同，再选择sku相同，再选择不考虑
		// 料号、lostNo、skuNo
		// 料号、lostNo
		// 料号
		query.append("order by a.ref_code");

		// Rows are ordered only by ref_code, which becomes mn_code, and the greedy passes consume
		// them in that order.
		return masterDaoHelper.select(query.toString(), params);
		
	}
	
	/**
	 * 获取虚拟仓并且排序
	 * @param params
	 * @return
	 */
	private DataTable getAllVmStockAndOrder(DataRow params) {
		boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
		
		StringBuilder query = new StringBuilder();
		query.append("select a.global_id,a.org_code ,a.ref_code mn_code,a.vm_stock_id ,a.vm_store_code,a.mtrl_code,a.erp_lotno,a.sku_code,a.vm_qty,a.vm_type\n");
		query.append("from bs_vm_stock a\n");
		// Only rows with vm_qty above zero for the params mn_code are read, so an mn_code without
		// positive stock sends the call to addCommonQueue.
		query.append("where 1=1 and a.vm_qty>0 and a.org_code =:org_code and a.ref_code=:mn_code\n");
		if(isPointMtrl) {//指定算法只读取同mtrl_code的数据
			query.append("and a.mtrl_code = :mtrl_code \n");
		}else {//不是指定算法只读取存在auto_sub_dm=y的数据
			query.append("and exists (\n");
			query.append("  select 1 from bs_mn_mtrl x where exists(\n");
			query.append("    select 1 from bs_mn_mtrl y where y.mn_code=:mn_code and y.mtrl_code = :mtrl_code  and x.main_code=y.main_code and x.org_code =y.org_code \n");
			query.append("  )\n");
			query.append("  and  x.mn_code=a.ref_code and x.mtrl_code=a.mtrl_code and x.org_code =a.org_code \n");
			query.append(")\n");
		}
		
		//-----------order by vm_stock---------------
		query.append("order by case when a.mtrl_code=:mtrl_code  then  N'0' else mtrl_code end ,\n");
		// Order: params mtrl_code first, then lot before sku for mtrl_trx_type 2 and sku before
		// lot otherwise; within each field an exact params match comes first and nulls second.
		// Example with params sku S1: rows S1, null and S0 sort as S1, null, S0.
		int mtrlTrxType = params.getInt("mtrl_trx_type");
		//lot\sku的排序规则
		if(2 == mtrlTrxType) {
			if(params.existsAndNotEmpty("erp_lotno")) {
				query.append("case when a.erp_lotno=:erp_lotno then  N'0' when a.erp_lotno is null  then  N'1' else erp_lotno end,\n");
			}else {
				query.append("a.erp_lotno,\n");
			}
			
			if(params.existsAndNotEmpty("sku_code")){
				query.append("case when a.sku_code=:sku_code then  N'0' when a.sku_code is null  then  N'1' else sku_code end \n");	
			}else {
				query.append("a.sku_code\n");	
			}
		}else {
			if(params.existsAndNotEmpty("sku_code")){
				query.append("case when a.sku_code=:sku_code then  N'0' when a.sku_code is null  then  N'1' else sku_code end ,\n");	
			}else {
				query.append("a.sku_code,\n");
			}
			
			if(params.existsAndNotEmpty("erp_lotno")) {
				query.append("case when a.erp_lotno=:erp_lotno then  N'0' when a.erp_lotno is null  then  N'1' else erp_lotno end\n");
			}else {
				query.append("a.erp_lotno\n");
			}
		}
		
		return masterDaoHelper.select(query.toString(), params);
	}
	
	/**
	 * 1.设置一些全局变量
	 */
	private void setParamsAttr(DataRow params, DataRow bsMnLpnRow) {
		//写入mn_code用
		params.setString("complex_mo_code", "");
		
		// bs_mn_lpn values replace params mtrl_code, main_code and mn_code; complex_mo_code was
		// blanked just before, so it is set only by the bs_mo check below.
		BsUtils.copyNotBlankValue(bsMnLpnRow, params, new String[]{"mtrl_code","main_code","mn_code"});//也要优先从bs_mn_lpn表中取值
		params.setInt("mn_src_type", bsMnLpnRow.getInt("mn_src_type"));
		
		//如果是虚拟复合MO，复制complex_mo_code
		if(2 == bsMnLpnRow.getInt("mn_src_type")) {
			// For mn_src_type 2 the bs_mo row is read through checkHelper, and is_complex_mo "y"
			// puts the mn_code into complex_mo_code, which enables every complex_mo_code path.
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("org_code", params.getString("org_code"));
			checkParams.setString("mo_code", bsMnLpnRow.getString("mn_code"));
			DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
			if("y".equals(bsMoRow.getString("is_complex_mo"))) {
				params.setString("complex_mo_code", bsMnLpnRow.getString("mn_code"));
			}
		}
		
		params.setString("out_store_code", bsMnLpnRow.getString("out_store_code"));
		
		//退料至入库仓位
		params.setString("store_code", bsMnLpnRow.getString("in_store_code"));
		
		// bs_lpn_stock supplies lpn_id, lpn and the current sku_code and erp_lotno, which become
		// the params key used by every match test.
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock",bsMnLpnRow, 1L);//防止MN被领完,不需要限制status=50
        params.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        
        params.setString("lpn", bsLpnStockRow.getString("lpn"));
		
		//sku_code和lot_no使用最新值,如果对不上就不更新了
		params.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
		params.setString("sku_code", bsLpnStockRow.getString("sku_code"));
		
		BigDecimal backQty = params.getNumeric("back_qty").max(BigDecimal.ZERO);//大于最大可退数时，execute未退回数量-max(0 ，退未数量-可退最大数量)退货数量重新计算
		BigDecimal maxBackQty = params.getNumeric("max_back_qty").max(BigDecimal.ZERO);//大于最大可退数时，execute未退回数量-max(0 ，退未数量-可退最大数量)退货数量重新计算
		// Negative inputs count as zero; e.g. back 12 and max 8 give over_qty 4, while back 5 and
		// max 8 give 0.
		BigDecimal overQty = backQty.subtract(maxBackQty).max(BigDecimal.ZERO);
		params.setNumeric("over_qty", overQty);
		
		// Set here so every later key comparison and the stock query order read the final value.
		params.setInt("mtrl_trx_type",getFinalMtrlTrxType(params));
		
		DataRow selParams = new DataRowImpl();
		selParams.setString("org_code", params.getString("org_code"));
		selParams.setString("complex_mtrl_code", bsMnLpnRow.getString("mtrl_code"));
		// A non-empty component list marks the material as complex: complex_mtrl_code is set and
		// each component's board_qty is stored as "bq_" + component code for getBoardQty.
		DataTable complexDataTable = wmsQueueCommonService.getComplexMtrlRows(selParams);
		if(complexDataTable.isNotEmpty()) {
			
			//是复合料
			params.setString("complex_mtrl_code", bsMnLpnRow.getString("mtrl_code"));
			//设置所有子阶料用量
			complexDataTable.forEach(compRow ->{
				params.setNumeric("bq_"+compRow.getString("mtrl_code"), compRow.getNumeric("board_qty"));
			});
		}
		
		//算法可能在后期用的MtrlTranCode，提前算出来
		if(params.notExists("init_mtrl_tran_trx_code")) {
			// Computed once per params for mtrl_tran_mtrl_code; saveBsQueueByOneMnBack uses it as
			// trx_code when no queue insert has recorded mtrl_tran_trx_code yet.
			params.setString("init_mtrl_tran_trx_code", wmsQueueCommonService.getMtrlTrxCode(params, params.getString("mtrl_tran_mtrl_code"),getStringOrDefaultBlank(params, "org_code")));
		}
		
		// Stored even when empty; the complex paths read it back as complex_data_table.
		params.setObject("complex_data_table", complexDataTable);
		
		//-----增加参照单号写入
		params.setString("ref_trx_code", getStringOrDefaultBlank(params,"ref_trx_code"));
		
		//-----------特殊处理------------------
		DataRow bsMnLpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", bsMnLpnRow, 0L);
		// The QC row is optional here and tested for null; when present, in_qc_stat is copied and
		// trx_type BS0050 becomes BS0051 if ais_ng_bak is "y".
		if(bsMnLpnQcRow!=null) {
			params.setInt("in_qc_stat", bsMnLpnQcRow.getInt("in_qc_stat"));
			
            //退料--不良，改为不良品退料
			if ("BS0050".equals(params.getString("trx_type"))) {
				if(isBadQltyStatBackMtrl(params)) {//不良品退
					params.setString("trx_type","BS0051");
				}
			}
		}
	}
	
	// ------------private method----------------
	
	/**
	 * 获取所有子阶料的复合料用量
	 * @param params
	 * @return
	 */
	private BigDecimal getBoardQty(DataRow params,String mtrlCode) {
		// Reads the board quantity setParamsAttr stored under "bq_" + mtrlCode.
		return params.getNumeric("bq_"+mtrlCode);
	}

	/**
	 * 获取最终的trxType(可能会覆盖慧普通trxType)
	 */
	private int getFinalMtrlTrxType(DataRow params) {
		//---------------声明参数-----------
        
		DataRow selParams = new DataRowImpl();
		selParams.setString("org_code", params.getString("org_code"));
		selParams.setString("mtrl_code", params.getString("mtrl_code"));
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", selParams, 1L);
        int mgType = bsMtrlRow.getInt("mg_type");
        
        int finalMtrlTrxType = wmsStrategyService.getBsPrmMtrlTrxModelStrategy(params, null);
        // mg_type 3 turns strategy 1 into 2 and 3 into 4, which adds erp_lotno to the compared
        // fields; 2 and 4 stay as they are.
        if (3 == mgType) {
        	if(1 == finalMtrlTrxType) {
        		finalMtrlTrxType = 2;
        	}
        	if(3 == finalMtrlTrxType) {
        		finalMtrlTrxType = 4;
        	}
        }
		
		return finalMtrlTrxType;
	}
	
	/**
	 * 子阶复合料、子阶普通料、不是子阶、不是复合子阶
	 */
	private void saveCmbMnpoolAndQueueByComplexMnYyy(DataRow vmForm,DataRow params,
			List<DataRow> bsCmbMnpoolList,DataTable complexDataTable) {
		
		BigDecimal compInitMtrlBackQty = params.getNumeric("comp_out_qty");
		if(compInitMtrlBackQty.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		
		// Pool rows are grouped by mtrl_code so each component runs the single-material split on
		// its own rows only.
		Map<String,List<DataRow>> map = bsCmbMnpoolList.stream().collect(
				Collectors.groupingBy(cmbRow->cmbRow.getString("mtrl_code"))
						);
		for (DataRow compDto : complexDataTable.getRows()) {
			BigDecimal boardQty = compDto.getNumeric("board_qty");
			
			String complexMoMtrlCode = compDto.getString("mtrl_code");
			
			List<DataRow> newBsCmbMnpoolList = map.get(complexMoMtrlCode);
			
			// Components without any pool row are skipped and get no return rows.
			if(newBsCmbMnpoolList == null || newBsCmbMnpoolList.size() == 0) {
				continue;
			}
			
			// params mtrl_code and main_code become the component and are not restored, so later
			// reads of params in this call see the last component.
			params.setString("mtrl_code", complexMoMtrlCode);
			params.setString("main_code", complexMoMtrlCode);
			
			//待退的用量
			BigDecimal compBackQty = NumberUtils.multiply(compInitMtrlBackQty, boardQty);
			// Rescaled from the value read at entry, not from the previous component; e.g.
			// remainder 3 and board 2 give 6 for that component.
			params.setNumeric("comp_out_qty", compBackQty);
			
			vmForm.setString("mtrl_code", complexMoMtrlCode);
			vmForm.setString("main_code", complexMoMtrlCode);
			
			saveCmbMnpoolAndQueueByComplexMnYyn(vmForm, params, newBsCmbMnpoolList);
		}
		
	}
	
	/**
	 * 子阶普通料、不是子阶、不是复合子阶、重做算法
	 */
	private void saveCmbMnpoolAndQueueByComplexMnYyn(DataRow vmForm,DataRow params,
			List<DataRow> bsCmbMnpoolList) {
			
			BigDecimal compBackQty = params.getNumeric("comp_out_qty");
			if(compBackQty.compareTo(BigDecimal.ZERO) <= 0) {
				//已经退完了。
				return;
			}
			
			BigDecimal spareBackQty = compBackQty;
			
			//1.0-----获取实发单------------------
			DataTable bsMnMtrlDataTable = getAllMnMtrlList(params);
			// With no bs_mn_mtrl rows there is nothing to split by, so the call fails with
			// wms.msg.0398 naming the material.
			if(bsMnMtrlDataTable.isEmpty()) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0398", new Object[]{params.getString("mtrl_code")}));//复合阶出错，找不到领料数据
			}

			//1.1-------遍历每一行实发单-汇总mn+所有mtrl的在库虚拟仓的总数量--------
			List<String> allComplexMoCodes = new ArrayList<>();
			//每个实发单MO单总的领料数量
			DataRow complexMoQtyMap = CaseSensitiveDataRowImpl.create();
			// complexMoQtyMap gets out_qty per mo_code plus total and count keys, and
			// allComplexMoCodes lists the mo_codes that take part.
			sumAllMnMtrlQtyData(params,bsMnMtrlDataTable,allComplexMoCodes,complexMoQtyMap);
			
			//2.0-------最终的bsCmbMnpoolList数据进行排序---------------------------------------------------------
			List<DataRow> newBsCmbMnpoolList = getAndOrderBsCmbMnpoolListYyn(
					vmForm,bsCmbMnpoolList,allComplexMoCodes);
			
			// The caller's list is replaced in place by the sorted and extended one, so the caller
			// and the later steps see the same rows.
			bsCmbMnpoolList.clear();
			bsCmbMnpoolList.addAll(newBsCmbMnpoolList);
			//------------------------------------------------------------------------------------------
			
			//3.0------返回复合料的在库特殊数据cmbQtyMap-------------------------------------
			DataRow oldQtyMap = CaseSensitiveDataRowImpl.create();
			DataRow cmbQtyMap = CaseSensitiveDataRowImpl.create();
			int mtrlTrxType = params.getInt("mtrl_trx_type");
			
			allotComplexMnCmbQty(cmbQtyMap,oldQtyMap,complexMoQtyMap,bsCmbMnpoolList,vmForm,mtrlTrxType);
		
			BigDecimal thisCompareTotalBlQtys = getNumberOrDefaultZero(cmbQtyMap, "this_compare_total_bl_qtys");
			BigDecimal thisCompareTotalBlOverQtys = getNumberOrDefaultZero(cmbQtyMap, "this_compare_total_bl_over_qtys");
			
			DataRow backMap = CaseSensitiveDataRowImpl.create();
			
			backMap.setNumeric("back_qty", spareBackQty);
			backMap.setInt("mtrl_trx_type", mtrlTrxType);
			backMap.setString("is_all_qty_int", params.getString("is_all_qty_int"));//0.1判断是否都是整数，不是则最后一单使用旧的逻辑退料
			backMap.setNumeric("this_compare_total_bl_qtys", thisCompareTotalBlQtys);
			
			// If bl_oqty on matching rows covers the remainder, step One settles it alone.
			// Example: remainder 5 with matching bl_oqty 2 and 4 takes 2 and 3. Otherwise the
			// steps run in turn, each passing what it could not place through backMap.
			if(thisCompareTotalBlOverQtys.compareTo(spareBackQty) >= 0){
				//第一步和第二步合并-条件成立，说明只需要退try回料就行
				//1.退try回料-------------------
				saveDataByBackOne(backMap, bsCmbMnpoolList,vmForm,complexMoQtyMap);
			}else {
				//1.1-----------退try回料------------------
				saveDataByBackOne(backMap, bsCmbMnpoolList,vmForm,complexMoQtyMap);
				//2.退try退sou的单（cmb_pool）-------
				saveDataByBackTwo(backMap, bsCmbMnpoolList,vmForm,complexMoQtyMap);//此时进行0单
				
				
				//3.退try货，cmbPool(最薄到最厚，先货后领料，但是不超过可领数量)
				saveDataByBackThree(backMap, bsCmbMnpoolList);
				
				// Steps Four to Seven run when the matching bl_qtys total covers the remainder;
				// is_seven_step changes how Four and Five cap each row's amount.
				if(thisCompareTotalBlQtys.compareTo(spareBackQty) >= 0) {
					//7 step,s1-先获取7号单
					backMap.setString("is_seven_step", "y");
					
					//3步账面退进虚拟仓的数量-  
					saveDataByBackFour(backMap, bsCmbMnpoolList,vmForm);
					//主分配1步，改子阶之间的按比例分配
					saveDataByBackFive(backMap, bsCmbMnpoolList,vmForm,complexMoQtyMap);
					//2个数据的小很多进行修改，将多出来的数据和和其他账面均衡
					saveDataByBackSix(backMap, bsCmbMnpoolList,vmForm);
					//分货
					saveDataByBackSeven(backMap, bsCmbMnpoolList,vmForm);
				}else {
					// Without enough bl_qtys only Four and Five run, so rows can be given more
					// than their bl_qtys and go negative.
					backMap.setString("is_seven_step", "n");
					
					//3步账面退进虚拟仓的数量-  
					saveDataByBackFour(backMap, bsCmbMnpoolList,vmForm);
					//主分配1步，改子阶之间的按比例分配
					saveDataByBackFive(backMap, bsCmbMnpoolList,vmForm,complexMoQtyMap);
				}
			}
			
			//获取被修改的数据，并新增和update
			updateOrInsertBsCmbMnpoolAndBsQueue(params, bsCmbMnpoolList,oldQtyMap,vmForm);
	}

	/**
	 * 1.获取被修改的数据，写退料queue单和修改bls_cmb表，并新增和update
	 * 
	 * @param bsCmbMnpoolList
	 * @param oldQtyMap
	 * @param params
	 * @param vmForm
	 */
	private void updateOrInsertBsCmbMnpoolAndBsQueue(DataRow params, List<DataRow> bsCmbMnpoolList,DataRow oldQtyMap,DataRow vmForm) {
		
		//先写queue(退货较早)，在隐身cmb_pool(领料在前)
		for(DataRow cmbForm : bsCmbMnpoolList) {
			// Only rows flagged is_update by the split steps are written.
			if("y".equals(DataRowUtils.getStringOrDef(cmbForm, "is_update", "n"))){
				
                DataRow addOrUpdateRow = DataRowImpl.create();
				
				// Placeholders are inserted with their in-memory quantities; existing rows are
				// updated with the starting values allotComplexMnCmbQty recorded passed as old_
				// columns. vm_qty is not part of the update.
				if(cmbForm.notExistsOrIsEmpty("global_id")) {
					//生成bs_cmb_mnpool
					addOrUpdateRow.setString("org_code", params.getString("org_code"));
					addOrUpdateRow.setString("ref_code", cmbForm.getString("mn_code"));
					addOrUpdateRow.setObject("cmb_mnpool_id", uuidHelper.next());
					addOrUpdateRow.setString("mtrl_code", cmbForm.getString("mtrl_code"));
					addOrUpdateRow.setString("main_code", cmbForm.getString("main_code"));
					addOrUpdateRow.setString("erp_lotno", cmbForm.getString("erp_lotno"));
					addOrUpdateRow.setString("sku_code", cmbForm.getString("sku_code"));
					
					addOrUpdateRow.setNumeric("bl_qtys", cmbForm.getNumeric("bl_qtys"));
					addOrUpdateRow.setNumeric("bl_oqty", cmbForm.getNumeric("bl_oqty"));
					addOrUpdateRow.setNumeric("vm_qty", cmbForm.getNumeric("vm_qty"));
					addOrUpdateRow.setInt("mnpool_type", 1);
					
					masterDaoHelper.insertTable("bs_cmb_mnpool", addOrUpdateRow);
				}else {
					BigDecimal oldBlQtys = getOldBlQtysFromMap(oldQtyMap, cmbForm);
					BigDecimal oldBlOqty = getOldBlOqtyFromMap(oldQtyMap, cmbForm);
					
					addOrUpdateRow.setObject("old_bl_qtys", oldBlQtys);
					addOrUpdateRow.setNumeric("bl_qtys", cmbForm.getNumeric("bl_qtys"));
					addOrUpdateRow.setObject("old_bl_oqty", oldBlOqty);
					addOrUpdateRow.setNumeric("bl_oqty", cmbForm.getNumeric("bl_oqty"));
					
					addOrUpdateRow.setObject("old_cmb_mnpool_id", cmbForm.getObject("cmb_mnpool_id"));
					
					//先把转账的账务改过来
					masterDaoHelper.updateTable("bs_cmb_mnpool", addOrUpdateRow);
				}
				//只要是修改过的数据，就需要写退料的bs_queue
				insertBsQueueByOutCancle(params, cmbForm,vmForm);
			}
		}
		
		//写库存-逻辑用非复合-1021写入实出量单据写入mt_coq读取的是：取数原则为从出货表回推每工单的需求料比例读取
		for(DataRow cmbForm : bsCmbMnpoolList) {
			if("y".equals(DataRowUtils.getStringOrDef(cmbForm, "is_update", "n"))){
				insertBsQueueByMoMp(params, cmbForm,vmForm);
			}
		}
	}
	
	/**
	 * 写入领料的queue
	 * @param params
	 * @param cmbForm
	 * @param vmForm
	 */
	private void insertBsQueueByMoMp(DataRow params, DataRow cmbForm, DataRow vmForm) {
		// out_qty comes from the second passes of Four and Seven and is written with BS0039, or
		// WMS0003 when mn_src_type is 2.
		if(getNumberOrDefaultZero(cmbForm, "out_qty").compareTo(BigDecimal.ZERO) > 0) {
			String trxType = "BS0039";
			
			if(BsUtils.checkColumnEquals(params, "mn_src_type", new Object[]{2})) {
				trxType = "WMS0003";//备用（借用）出库-无扣账-写入bs和bv
			}
			BigDecimal quantity = getNumberOrDefaultZero(cmbForm, "out_qty");
			if(NumberUtils.greater(quantity, BigDecimal.ZERO)) {
				//---写入领料queue
				insertBsQueue(params,cmbForm,vmForm,trxType,quantity);
			}
		}
	}

	/**
	 * 写入退料的queue
	 * @param params
	 * @param cmbForm
	 * @param vmForm
	 */
	private void insertBsQueueByOutCancle(DataRow params, DataRow cmbForm, DataRow vmForm) {
		if(getNumberOrDefaultZero(cmbForm, "back_qty").compareTo(BigDecimal.ZERO) > 0) {
			
			String trxType = params.getString("trx_type");
			BigDecimal quantity = getNumberOrDefaultZero(cmbForm, "back_qty");
			
			// For erp_trx_type 3, back_old_then_allot tells insertBsQueue to use out_store_code as
			// store_code for this one row.
			if(3 == params.getInt("erp_trx_type")) {//领料/退料--但是由外到外（外之间的领料、退料）
				//对于TR类外发进行报工，不能扣账
				params.setString("back_old_then_allot", "y");
			}
			
			if(NumberUtils.greater(quantity, BigDecimal.ZERO)) {
				//---写入退料queue
				insertBsQueue(params,cmbForm,vmForm,trxType,quantity);
			}
		}
	}

	/**
	 * 写单据
	 * @param params
	 * @param cmbForm
	 * @param vmForm
	 * @param trxType
	 * @param quantity 区别给给子阶复合用量使用
	 */
	private void insertBsQueue(DataRow params, DataRow cmbForm, DataRow vmForm, String trxType,BigDecimal quantity) {
		
		if(NumberUtils.lessEqual(quantity, BigDecimal.ZERO)) {
			//数量
			return;
		}
		
		int mtrlTrxType = params.getInt("mtrl_trx_type");
		boolean isComplexMn = params.existsAndNotEmpty("complex_mo_code");
		
		DataRow updRow = DataRowImpl.create();
		updRow.setString("trx_code", wmsQueueCommonService.getMtrlTrxCode(params, cmbForm.getString("mtrl_code"),getStringOrDefaultBlank(params, "org_code")));
		updRow.setLong("trx_seq", wmsQueueCommonService.getMtrlTrxSeq(params, cmbForm.getString("mtrl_code")));
		updRow.setString("trx_type", trxType);

		if(!isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, vmForm,mtrlTrxType)) {//不同lotno
			updRow.setNull(new String[]{"lpn_id","lpn"});
		}else {//相同的使用原来的lpn_id和lpn
			updRow.setString("lpn_id", getStringOrDefaultBlank(params, "lpn_id"));
			updRow.setString("lpn", getStringOrDefaultBlank(params, "lpn"));
		}
		
		updRow.setString("mtrl_code", cmbForm.getString("mtrl_code"));
		updRow.setNumeric("quantity", quantity);
		updRow.setString("erp_lotno", getStringOrDefaultBlank(cmbForm, "erp_lotno"));
		updRow.setString("sku_code", getStringOrDefaultBlank(cmbForm, "sku_code"));

		if(2 == params.getInt("mn_src_type")) {
			updRow.setString("mo_code", params.getString("mn_code"));
		}else if(1 == params.getInt("mn_src_type")) {
			updRow.setString("pmn_code", params.getString("mn_code"));
		}
		updRow.setString("main_code", cmbForm.getString("main_code"));
		
		// With complex_mo_code, mo_code becomes the pool row's mn_code and vm_mo_code holds
		// complex_mo_code, as in insertBsQueueByVmForm.
		if(isComplexMn) {
			updRow.setString("vm_mo_code", params.getString("complex_mo_code"));
			updRow.setString("mo_code", cmbForm.getString("mn_code"));
		}
		
		setErpMo(updRow, params);
		
		updRow.setNull("to_store_code");
		updRow.setString("ref_trx_code", params.getString("ref_trx_code"));
		updRow.setString("opt_src_type", params.getString("opt_src_type"));
		
		
		//----特殊处理：MO退料到原仓位-增加
		if(params.existsAndNotEmpty("back_old_then_allot")) {
			// back_old_then_allot is removed after one use, and insertBsQueueByOutCancle sets it
			// again per row.
			updRow.setString("store_code", params.getString("out_store_code"));
			params.remove("back_old_then_allot");
		}
		
		if(params.notExists("mtrl_tran_trx_code")) {
			params.setString("mtrl_tran_trx_code", updRow.getString("trx_code"));
		}
		
		wmsQueueCommonService.insertBsQueueDto(params, updRow);
	}
	
	/**
	 * 增加erp_mo单号写入，查询数据库（勿作还原修改）
	 * @param updRow
	 * @param params
	 */
	private void setErpMo(DataRow updRow, DataRow params) {
		// erp_mo is cleared first, so an update row without mo_code ends with it null.
		updRow.setNull("erp_mo");
		if(!updRow.existsAndNotEmpty("mo_code")){
			return;
		}
		String moCode = updRow.getString("mo_code");
		String key = "erp_mo_" + moCode;
		
		// A params entry erp_mo_<mo_code> is used when present; otherwise the bs_mo row is read
		// each time, and the result is not stored back into params.
		if (params.exists(key)) {// 这里和pn退料有点区分，产生的消耗的bs_queue单据并不是同时产生
			updRow.setString("erp_mo", params.getString(key));
		} else {
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("mo_code", moCode);
			checkParams.setString("org_code", params.getString("org_code"));

			DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);

			updRow.setString("erp_mo", bsMoRow.getString("erp_mo"));
		}
	}

	/**
	 * 多出来的数据和和其他账面均衡-->分货
	 * @param backMap
	 * @param bsCmbMnpoolList
	 * @param vmForm
	 */
	private void saveDataByBackSeven(DataRow backMap,
			List<DataRow> bsCmbMnpoolList,DataRow vmForm) {
		
		int mtrlTrxType = backMap.getInt("mtrl_trx_type");
		
		// six_step_back_qty is the amount Five stored; Six adds to its own local copy and never
		// writes it back.
		BigDecimal sixStepBackQty = getNumberOrDefaultZero(backMap, "six_step_back_qty");
		if(sixStepBackQty.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		DataRow sixStepBackMap = backMap.getObject("six_step_back_map",DataRow.class);
		DataRow sevenStepBackMap = CaseSensitiveDataRowImpl.create();
		
		// First pass: matching rows with positive bl_qtys absorb the amount in list order, each up
		// to its bl_qtys, as back_qty.
		for(DataRow cmbForm : bsCmbMnpoolList) {
			
			//不能变负数
			if(cmbForm.getNumeric("bl_qtys").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			
			if(sixStepBackQty.compareTo(BigDecimal.ZERO) <= 0) {
				break;
			}
			
			//值为0，跳过
			if(!isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, vmForm,mtrlTrxType)) {
				continue;
			}
			
			//非复合母阶---cmb_pool写入职为可为负数
			BigDecimal thisBackQty = cmbForm.getNumeric("bl_qtys").min(sixStepBackQty);
			sixStepBackQty = sixStepBackQty.subtract(thisBackQty);
			
			//获取mn_code+mtrl_code+lotno+skucode，退料到这个MN的用量。
			String sevenStepBackMapKey = cmbForm.getString("mn_code");
			// The map keeps per mo_code the last amount taken; setNumeric replaces rather than
			// adds.
			sevenStepBackMap.setNumeric(sevenStepBackMapKey, thisBackQty);
			
			//这里直接去还了。
			cmbForm.setNumeric("bl_qtys", cmbForm.getNumeric("bl_qtys").subtract(thisBackQty));
			cmbForm.setNumeric("back_qty", cmbForm.getNumeric("back_qty").add(thisBackQty));//这时候按照顺序退try。
			cmbForm.setString("is_update", "y");
		}
		
		//-步骤2--3步账面退进虚拟仓的数量（where mn_code not in bls里的数据-
		for(DataRow cmbForm : bsCmbMnpoolList) {
			//获取该父阶mn的退料8单用量
			String sevenStepBackMapKey = cmbForm.getString("mn_code");
			// Second pass: non-matching rows of an mo_code that gave back quantity take up to that
			// amount as out_qty, limited by what Six returned under their mtrl+sku+lot key, and
			// their bl_qtys grows by it.
			BigDecimal sevenStepBackQty = getNumberOrDefaultZero(sevenStepBackMap, sevenStepBackMapKey);
			
			//等于0、已经存在bls中的跳过
			if(sevenStepBackQty.compareTo(BigDecimal.ZERO) <= 0
					|| isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, vmForm,mtrlTrxType)) {
				continue;
			}
			//取可“销”的栏存
			String threeStepBackMapKey = BsUtils.getKey(cmbForm, new String[]{"mtrl_code","sku_code","erp_lotno"});
			BigDecimal threeStepBackSkuLotnoQty = getNumberOrDefaultZero(sixStepBackMap,threeStepBackMapKey);
			
			if(threeStepBackSkuLotnoQty.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			
			//大于0、step3由哪些sku+lotno退进去的，stpe2就从哪些sku+lotno销出来
			//先订领料
			BigDecimal thisOutQty = sevenStepBackQty.min(threeStepBackSkuLotnoQty);
			
			// Example: an mo_code gave back 3 and Six returned 2 under this row's key, so the row
			// gets out_qty 2 and bl_qtys up by 2.
			cmbForm.setNumeric("bl_qtys", cmbForm.getNumeric("bl_qtys").add(thisOutQty));
			cmbForm.setNumeric("out_qty", cmbForm.getNumeric("out_qty").add(thisOutQty));//step8执行
			
			cmbForm.setString("is_update", "y");
			
			sevenStepBackQty = sevenStepBackQty.subtract(thisOutQty);
			sevenStepBackMap.setNumeric(sevenStepBackMapKey, sevenStepBackQty);
		}
	}

	/**
	 * 2个数据的小很多进行修改，将多出来的数据和和其他账面均衡-->回本地化
	 * @param backMap
	 * @param bsCmbMnpoolList
	 * @param vmForm
	 */
	private void saveDataByBackSix(DataRow backMap,
			List<DataRow> bsCmbMnpoolList,DataRow vmForm) {
		
		int mtrlTrxType = backMap.getInt("mtrl_trx_type");
		
		// Runs only when Five stored a positive amount, which happens only in seven-step mode.
		BigDecimal sixStepBackQty = getNumberOrDefaultZero(backMap, "six_step_back_qty");
		if(sixStepBackQty.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		DataRow sixStepMoBackQtyMap = backMap.getObject("six_step_mo_back_qty_map",DataRow.class);
		DataRow sixStepBackMap = CaseSensitiveDataRowImpl.create();
		
		// Non-matching rows of an mo_code that still has an amount from Five give back up to their
		// bl_qtys; matching rows and rows with no positive bl_qtys are skipped.
		for(DataRow cmbForm : bsCmbMnpoolList) {
			
			//不能变负数
			if(cmbForm.getNumeric("bl_qtys").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			
			if(sixStepBackQty.compareTo(BigDecimal.ZERO) <= 0) {
				break;
			}
			
			//父阶复合---cmb_pool写入职为可为负数
			BigDecimal moBackQty = getNumberOrDefaultZero(sixStepMoBackQtyMap, cmbForm.getString("mn_code"));
			
			//值为0，跳过
			if(moBackQty.compareTo(BigDecimal.ZERO) <= 0
					|| isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, vmForm,mtrlTrxType)) {
				continue;
			}
			
			//非复合母阶---cmb_pool写入职为可为负数
			BigDecimal thisBackQty = cmbForm.getNumeric("bl_qtys").min(moBackQty);
			
			//当前账面,然后step3继续利用这个退sou到父阶上
			String sixStepBackMapKey = BsUtils.getKey(cmbForm, new String[]{"mtrl_code","sku_code","erp_lotno"});
			
			// Amounts are totalled per mtrl+sku+lot in six_step_back_map, which Seven reads to
			// limit its re-issue.
			sixStepBackMap.setNumeric(sixStepBackMapKey, thisBackQty.add(getNumberOrDefaultZero(sixStepBackMap,sixStepBackMapKey)));
			//----step2修改sixStepBackQty and moBackQty
			sixStepBackQty = sixStepBackQty.add(thisBackQty);
			
			//----这里的退sou到列item上
			moBackQty = moBackQty.subtract(thisBackQty);
			// The remaining amount per mo_code is written back into Five's map, so a second row of
			// the same mo_code only takes what is left.
			sixStepMoBackQtyMap.setNumeric(cmbForm.getString("mn_code"), moBackQty);
			
			//这里直接去还了。//这时候按照顺序退try。
			cmbForm.setNumeric("bl_qtys", cmbForm.getNumeric("bl_qtys").subtract(thisBackQty));
			cmbForm.setNumeric("back_qty", cmbForm.getNumeric("back_qty").add(thisBackQty));
			cmbForm.setString("is_update", "y");
		}
		backMap.setObject("six_step_back_map", sixStepBackMap);
	}

	/**
	 * 主分配1步，改子阶之间的按比例分配
	 * @param backMap
	 * @param bsCmbMnpoolList
	 * @param vmForm
	 */
	private void saveDataByBackFive(DataRow backMap,List<DataRow> bsCmbMnpoolList,DataRow vmForm,DataRow complexMoQtyMap) {
		//------------遍历可退数量-----------
		//注意：整数母阶下传子阶
		//			小于母阶只能全部下传100,10,10
		//		大于等于，分摊母阶给各子阶100,20,20
		//1.未下领用【修改按比例】的母阶退sou
		//this_cancle_qty//母阶告诉数
		//this_cancle_item_qty//子阶料告诉数
		//over_qty//多余数【在三步已处理掉】
		int mtrlTrxType = backMap.getInt("mtrl_trx_type");
		BigDecimal thisCompareTotalBlQtys = backMap.getNumeric("this_compare_total_bl_qtys");
		
		// mo_tq:子阶料的需求，比如luoji、修改数量to-do
		BigDecimal backQty = backMap.getNumeric("back_qty");
		boolean isInteger = "y".equals(backMap.getString("is_all_qty_int"));
		boolean isSevenStep = "y".equals(backMap.getString("is_seven_step"));
		
		// The total out quantity and the mo_code count from sumAllMnMtrlQtyData drive a
		// proportional share per mo_code.
		BigDecimal totalAllComplexMoMtrlMnQty = getNumberOrDefaultZero(complexMoQtyMap,"total_all_complex_mo_mtrl_mn_qty_key");//子阶料对应父阶MO的出数量总数
		BigDecimal totalAllComplexMoMtrlMnNumKey = complexMoQtyMap.getNumeric("total_all_complex_mo_mtrl_mn_num_key");//子阶料对应父阶MO的出数量个数
		
		if(backQty.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		
		BigDecimal sixStepBackQty = BigDecimal.ZERO;
		DataRow sixStepMoBackQtyMap = CaseSensitiveDataRowImpl.create();
		DataRow curStepMoBackQtyMap = CaseSensitiveDataRowImpl.create();
		
		BigDecimal initBackQty = backQty;
		
		for(DataRow cmbForm : bsCmbMnpoolList) {
			if(backQty.compareTo(BigDecimal.ZERO) <= 0) {
				break;
			}
			
			if(!isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, vmForm,mtrlTrxType)) {
				continue;
			}
			
			// The key is mn_code plus the mtrl_trx_type fields; curStepMoBackQtyMap holds per key
			// the amount already taken and, under "yqy_", the share, so rows with one key split
			// one share.
			String lastAllotKey = getExistsDataSameOfKeyFromMtrlTrxType(cmbForm,mtrlTrxType);
			BigDecimal lastAllotQty = getNumberOrDefaultZero(curStepMoBackQtyMap, lastAllotKey);
			
			
			BigDecimal yQty;
			String lastYqtyKey = "yqy_" + lastAllotKey;//退二步，退进去
			if (curStepMoBackQtyMap.exists(lastYqtyKey)) {
				yQty = curStepMoBackQtyMap.getNumeric(lastYqtyKey);
			} else {
				//退某个mo的全部数量（初始值）
				BigDecimal complexMnQty = getNumberOrDefaultZero(complexMoQtyMap, cmbForm.getString("mn_code"));
				
				// 退的父阶料数量 * mn_code对应的父阶料数量(complexMnQty)/子阶料对应父阶MO的出数量总数）
				yQty = NumberUtils.divide(NumberUtils.multiply(initBackQty, complexMnQty), totalAllComplexMoMtrlMnQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.UP);
				
				// Share = initial remainder times the mo's out qty divided by the total, rounded
				// up at QTY precision, e.g. 10 × 30 / 90 = 3.33…; with a count of one or less the
				// whole remaining backQty is used, and is_all_qty_int "y" rounds up to a whole
				// number, e.g. 4.
				if(totalAllComplexMoMtrlMnNumKey.compareTo(BigDecimal.ONE) <= 0) {
					//最后一单，怎么退，本来就只有一单，根本就不需要分摊
					yQty = backQty;
				}
				
				if(isInteger) {
					yQty = yQty.setScale(0,RoundingMode.UP);
				}
				curStepMoBackQtyMap.setNumeric("yqy_"+lastAllotKey, yQty);
			}
			
			// A key whose share is already taken is skipped.
			if(NumberUtils.lessEqual(yQty, lastAllotQty)) {
				continue;
			}
			
			BigDecimal thisBackQty = NumberUtils.subtract(yQty, lastAllotQty);//得到需要退库的数量
			BigDecimal thisSixStepBackQty = BigDecimal.ZERO;
			// In seven-step mode a row gives at most its bl_qtys, not below zero, and the rest of
			// its share goes to Six per mo_code; e.g. share 5 and bl_qtys 3 give back 3 with 2 for
			// Six.
			if(isSevenStep) {
				thisBackQty = cmbForm.getNumeric("bl_qtys").min(yQty).max(BigDecimal.ZERO);
				thisSixStepBackQty = yQty.subtract(cmbForm.getNumeric("bl_qtys").max(BigDecimal.ZERO)).max(BigDecimal.ZERO);
				
				sixStepMoBackQtyMap.setNumeric(cmbForm.getString("mn_code"), getNumberOrDefaultZero(sixStepMoBackQtyMap,cmbForm.getString("mn_code")).add(thisSixStepBackQty));
			}
			sixStepBackQty = sixStepBackQty.add(thisSixStepBackQty);
			if(thisBackQty.compareTo(BigDecimal.ZERO) > 0) {
				//下退料单
				cmbForm.setNumeric("back_qty", cmbForm.getNumeric("back_qty").add(thisBackQty));
				cmbForm.setNumeric("bl_qtys", cmbForm.getNumeric("bl_qtys").subtract(thisBackQty));
				cmbForm.setString("is_update", "y");
				
				
				curStepMoBackQtyMap.setNumeric(lastAllotKey, NumberUtils.add(lastAllotQty, thisBackQty));
			}
			// The remainder drops by both the amount taken and the amount deferred to Six.
			backQty = backQty.subtract(thisBackQty.add(thisSixStepBackQty));
			
			//更新数据
			thisCompareTotalBlQtys = thisCompareTotalBlQtys.subtract(thisBackQty);
			// The count drops by one per row handled; once it is one or less, a key without a
			// share yet takes all of backQty.
			totalAllComplexMoMtrlMnNumKey = totalAllComplexMoMtrlMnNumKey.subtract(BigDecimal.ONE);
		}
		
		//提交为账面为-6号单
		if(isSevenStep && sixStepBackQty.compareTo(BigDecimal.ZERO) > 0) {
			backMap.setNumeric("six_step_back_qty", sixStepBackQty);
			backMap.setObject("six_step_mo_back_qty_map", sixStepMoBackQtyMap);
		}
		
		//结果拼入backMap
		backMap.setNumeric("back_qty", backQty);//保存未退部分
		backMap.setNumeric("this_compare_total_bl_qtys", thisCompareTotalBlQtys);
	}
	
	/**
	 * Same field choice as the comparison rule but with mn_code first; any other type falls back
	 * to mn_code and mtrl_code.
	 */
	private String getExistsDataSameOfKeyFromMtrlTrxType(DataRow firstForm,int mtrlTrxType) {
		if(1 == mtrlTrxType) {
			return BsUtils.getKey(firstForm, new String[]{"mn_code","mtrl_code"});
		}else if(3 == mtrlTrxType) {
			return BsUtils.getKey(firstForm, new String[]{"mn_code","mtrl_code","sku_code"});
		}else if(2 == mtrlTrxType) {
			return BsUtils.getKey(firstForm, new String[]{"mn_code","mtrl_code","erp_lotno"});
		}else if(4 == mtrlTrxType) {
			return BsUtils.getKey(firstForm, new String[]{"mn_code","mtrl_code","sku_code","erp_lotno"});
		}
		
		return BsUtils.getKey(firstForm, new String[]{"mn_code","mtrl_code"});
	}

	/**
	 * 取可“销”的栏存，退到母阶(等于第三步的逆序退料）
	 * @param backMap
	 * @param bsCmbMnpoolList
	 * @param vmForm
	 */
	private void saveDataByBackFour(DataRow backMap,List<DataRow> bsCmbMnpoolList,DataRow vmForm) {
		
		int mtrlTrxType = backMap.getInt("mtrl_trx_type");
		boolean isSevenStep = "y".equals(backMap.getString("is_seven_step"));
		//六步的flag
		BigDecimal threeStepBackQty = getNumberOrDefaultZero(backMap, "three_step_back_qty");
		if(threeStepBackQty.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		
		DataRow threeStepBackMap = backMap.getObject("three_step_back_map",DataRow.class);
		DataRow fourStepBackMap = CaseSensitiveDataRowImpl.create();
		
		for(DataRow cmbForm : bsCmbMnpoolList) {
			
			//不能变负数
			if(cmbForm.getNumeric("bl_qtys").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			
			if(threeStepBackQty.compareTo(BigDecimal.ZERO) <= 0) {
				break;
			}
			
			//值为0，跳过
			if(!isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, vmForm,mtrlTrxType)) {
				continue;
			}
			
			BigDecimal thisBackQty = BigDecimal.ZERO;
			
			//----这里的退sou到列item上
			if(isSevenStep) {//优先退了bl表，剩下才能剔除
				// In seven-step mode a row gives up to its bl_qtys; otherwise the first matching
				// row with positive bl_qtys takes the whole amount and may go negative.
				thisBackQty = cmbForm.getNumeric("bl_qtys").min(threeStepBackQty);
			}else {
				thisBackQty = threeStepBackQty;
			}
			
			threeStepBackQty = threeStepBackQty.subtract(thisBackQty);//退了母阶
			
			//获取mn_code+mtrl_code退料到这个MN的用量。
			String fourStepBackMapKey = cmbForm.getString("mn_code");
			// Amounts are summed per mo_code for the second pass.
			fourStepBackMap.setNumeric(fourStepBackMapKey, getNumberOrDefaultZero(fourStepBackMap, fourStepBackMapKey).add(thisBackQty));
			
			//这里直接去还了。
			cmbForm.setNumeric("bl_qtys", cmbForm.getNumeric("bl_qtys").subtract(thisBackQty));
			cmbForm.setNumeric("back_qty", cmbForm.getNumeric("back_qty").add(thisBackQty));//这时候按照顺序退try。
			cmbForm.setString("is_update", "y");
		}
		
		//-步骤2--3步账面退进虚拟仓的数量（fourStepBackMap）-
		for(DataRow cmbForm : bsCmbMnpoolList) {
			
			//获取该父阶mn的退料8单用量
			String fourStepBackMapKey = cmbForm.getString("mn_code");
			BigDecimal fourStepBackQty = getNumberOrDefaultZero(fourStepBackMap,fourStepBackMapKey);
			
			//等于0、已经存在bls中的跳过
			if(fourStepBackQty.compareTo(BigDecimal.ZERO) <= 0
					|| isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, vmForm,mtrlTrxType)) {
				continue;
			}
			//取sou的单（cmb_pool）
			String threeStepBackMapKey = BsUtils.getKey(cmbForm, new String[]{"mtrl_code","sku_code","erp_lotno"});
			// Second pass: non-matching rows of the same mo_code re-issue as out_qty up to what
			// Three took under their own mtrl+sku+lot key, raising their bl_qtys.
			BigDecimal threeStepBackSkuLotnoQty = getNumberOrDefaultZero(threeStepBackMap,threeStepBackMapKey);
			
			if(threeStepBackSkuLotnoQty.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			//大于0、step3由哪些sku+lotno退进去的，stpe2就从哪些sku+lotno销出来
			//先订领料
			BigDecimal thisOutQty = fourStepBackQty.min(threeStepBackSkuLotnoQty);
			
			cmbForm.setNumeric("bl_qtys", cmbForm.getNumeric("bl_qtys").add(thisOutQty));
			cmbForm.setNumeric("out_qty", cmbForm.getNumeric("out_qty").add(thisOutQty));//step4执行
			
			cmbForm.setString("is_update", "y");
			
			fourStepBackQty = fourStepBackQty.subtract(thisOutQty);
			fourStepBackMap.setNumeric(fourStepBackMapKey, fourStepBackQty);
		}
	}

	/**
	 * 退进cmb表（to_do：超退问题）
	 * 1.0	按照lostNo和skuCode的餐单分摊数量，注意整数的问题-都是整数可先下单在分摊退料、有小数分摊第一步
	 * this_cancle_qty = ((MoAllotHeadRow) moAllotForm).getThis_cancle_qty();
	 * (1)有栏存的数据不退账面、不变化
	 * (2)没有栏存的数据？上一步骤遍历的时候有改变changed_sou但flag:update改为false的数据就不利于退料（要均匀）
	 * (3)了解该数据改变isSevenStep的算法注意过程中的boolean调整，这里不影响退料。
	 * @param backMap
	 * @param bsCmbMnpoolList
	 */
	private void saveDataByBackThree(DataRow backMap,List<DataRow> bsCmbMnpoolList) {
		
		BigDecimal thisCompareTotalBlQtys = getNumberOrDefaultZero(backMap, "this_compare_total_bl_qtys");
		
		//经过backMap_one、backMap_two后的退料数量。
		//	a.backMap_one-是子阶料不能循环的情况。
		//	b.backMap_two-是bl表的数据的账面数量能够覆盖。
		BigDecimal backQty = getNumberOrDefaultZero(backMap, "back_qty");
		if(backQty.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		
		BigDecimal threeStepBackQty = BigDecimal.ZERO;
		DataRow threeStepBackMap = CaseSensitiveDataRowImpl.create();
		
		// Any row with positive bl_oqty, matching or not, gives min(remainder, matching bl_qtys
		// total, its bl_oqty); e.g. remainder 5, total 8 and bl_oqty 2 then 4 give 2 and 3.
		for(DataRow cmbForm : bsCmbMnpoolList) {
			
			if(backQty.compareTo(BigDecimal.ZERO) <= 0) {
				break;
			}
			
			//不能变负数
			if(cmbForm.getNumeric("bl_oqty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			

			BigDecimal thisBackQty = thisCompareTotalBlQtys.min(backQty).min(cmbForm.getNumeric("bl_oqty"));
			//调整-(这个bl_oqty需要计算还剩下多少【剩余数量】，虽然是为了防止超发，防止四舍五入导致误差。)
			cmbForm.setNumeric("bl_oqty", cmbForm.getNumeric("bl_oqty").subtract(thisBackQty));
			
			cmbForm.setNumeric("bl_qtys", cmbForm.getNumeric("bl_qtys").subtract(thisBackQty));
			cmbForm.setNumeric("back_qty", cmbForm.getNumeric("back_qty").add(thisBackQty));//这里count了
			cmbForm.setString("is_update", "y");
			
			//这里更新数据即可
			backQty = backQty.subtract(thisBackQty);
			thisCompareTotalBlQtys = thisCompareTotalBlQtys.subtract(thisBackQty);
			threeStepBackQty = threeStepBackQty.add(thisBackQty);
			
			String threeStepBackMapKey = BsUtils.getKey(cmbForm, new String[]{"mtrl_code","sku_code","erp_lotno"});
			// Amounts are summed per mtrl+sku+lot so Four can re-issue from the same keys.
			threeStepBackMap.setNumeric(threeStepBackMapKey, thisBackQty.add(getNumberOrDefaultZero(threeStepBackMap, threeStepBackMapKey)));
		}
		
		backMap.setNumeric("three_step_back_qty", threeStepBackQty);
		backMap.setObject("three_step_back_map", threeStepBackMap);
		
		backMap.setNumeric("back_qty", backQty);//最终未退数量
		backMap.setNumeric("this_compare_total_bl_qtys", thisCompareTotalBlQtys);
	}

	/**
	 * 退进父阶表-by combList
	 * mo_tq:子阶料的需求，比如lorg_codetrunc(org_codeq * trunc(org_code_allot、org_code_usedeal) * 100,org_code) / 100
	 * @param backMap
	 * @param bsCmbMnpoolList
	 * @param vmForm
	 */
	private void saveDataByBackTwo(DataRow backMap,List<DataRow> bsCmbMnpoolList
			,DataRow vmForm,DataRow complexMoQtyMap) {
		
		int mtrlTrxType = backMap.getInt("mtrl_trx_type");
		BigDecimal thisCompareTotalBlQtys = backMap.getNumeric("this_compare_total_bl_qtys");
		
		BigDecimal backQty = backMap.getNumeric("back_qty");
		if(backQty.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		
		boolean isInteger = "y".equals(backMap.getString("is_all_qty_int"));
		
		BigDecimal totalAllComplexMoMtrlGtZeroMnNum = getNumberOrDefaultZero(complexMoQtyMap,"total_all_complex_mo_mtrl_gt_zero_mn_num_key");
		
		
		//1.1---完善数据（区别mn_code是否同一个料号，非同一个mtrl_code中不需要分摊）------
		DataRow complexMoOtherOverQtyMap = CaseSensitiveDataRowImpl.create();
		
		for(DataRow cmbForm : bsCmbMnpoolList) {
			if(!isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, vmForm,mtrlTrxType)) {
				
				String complexMoOtherOverQtyMapKey = cmbForm.getString("mn_code");
				
				complexMoOtherOverQtyMap.setNumeric(complexMoOtherOverQtyMapKey, getNumberOrDefaultZero(complexMoOtherOverQtyMap, complexMoOtherOverQtyMapKey).add(cmbForm.getNumeric("bl_oqty")));
			}
		}
		
		//1.2-------遍历数据：分摊-----------

		DataRow complexMoBackQtyMap = CaseSensitiveDataRowImpl.create();
		
		BigDecimal initBackQty = backQty;
		
		for(DataRow cmbForm : bsCmbMnpoolList) {
			if(backQty.compareTo(BigDecimal.ZERO) <= 0) {
				break;
			}
			
			// 当前账面，不大于0？
			BigDecimal blQtys = cmbForm.getNumeric("bl_qtys");
			if(blQtys.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			
			if(!isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, vmForm,mtrlTrxType)) {
				continue;
			}
			
			// 同一MN其他料号的超领数量
			String complexMoOtherOverQtyMapKey = cmbForm.getString("mn_code");
			BigDecimal complexMoOtherOverQty = getNumberOrDefaultZero(complexMoOtherOverQtyMap, complexMoOtherOverQtyMapKey);
			
			BigDecimal zQty;
			//退出来的数量-均分
			BigDecimal complexMnQty = getNumberOrDefaultZero(complexMoQtyMap, cmbForm.getString("mn_code"));
			BigDecimal totalAllComplexMoMtrlGtZeroMnQty = getNumberOrDefaultZero(complexMoQtyMap,"total_all_complex_mo_mtrl_gt_zero_mn_qty_key");
			
			// 退的父阶料数量 * mn_code对应的父阶料数量(complexMnQty)/子阶料对应父阶MO的出数量总数
			zQty = NumberUtils.divide(NumberUtils.multiply(initBackQty, complexMnQty), totalAllComplexMoMtrlGtZeroMnQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.UP);
			
			// Share = initial remainder times the mo's out qty divided by the matching-mo total
			// that One may have reduced, rounded up; with one or fewer mo_codes left, the whole
			// remainder. Example: remainder 6 and out 20 of 60 give 2.
			if(totalAllComplexMoMtrlGtZeroMnNum.compareTo(BigDecimal.ONE) <= 0) {
				//最后一单，怎么退，本来就只有一单，根本就不需要分摊
				zQty = backQty;
			}
			
			if(isInteger) {
				zQty = zQty.setScale(0,RoundingMode.UP);
			}
			
			// Amount given = min(bl_qtys, other-material bl_oqty of the mo, share).
			BigDecimal thisBackQty = cmbForm.getNumeric("bl_qtys").min(complexMoOtherOverQty)//不能超退子阶料
					.min(zQty);
			
			// The matching row's bl_oqty is zeroed whatever amount is taken.
			cmbForm.setNumeric("bl_oqty", BigDecimal.ZERO);//设置原量损失数字为0.
			cmbForm.setNumeric("bl_qtys", cmbForm.getNumeric("bl_qtys").subtract(thisBackQty));
			cmbForm.setNumeric("back_qty", cmbForm.getNumeric("back_qty").add(thisBackQty));//这里count了
			cmbForm.setString("is_update", "y");
			
			//更新数据
			backQty = backQty.subtract(thisBackQty);
			thisCompareTotalBlQtys = thisCompareTotalBlQtys.subtract(thisBackQty);
			
			String complexMoBackQtyMapKey = cmbForm.getString("mn_code");
			// The amount per mo_code is stored, replacing any earlier value, for the pass that
			// follows.
			complexMoBackQtyMap.setNumeric(complexMoBackQtyMapKey, thisBackQty);
			
			totalAllComplexMoMtrlGtZeroMnNum = totalAllComplexMoMtrlGtZeroMnNum.subtract(BigDecimal.ONE);
		}
		
		//1.3-------遍历数据：还原数据----------
		for(DataRow cmbForm : bsCmbMnpoolList) {
			// That pass lowers bl_oqty on non-matching rows of each mo_code by up to the stored
			// amount, in list order.
			String complexMoBackQtyMapKey = cmbForm.getString("mn_code");
			BigDecimal thisComplexMoBackQty = getNumberOrDefaultZero(complexMoBackQtyMap, complexMoBackQtyMapKey);
			
			if(thisComplexMoBackQty.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			
			if(cmbForm.getNumeric("bl_oqty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			
			if(isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, vmForm,mtrlTrxType)) {
				continue;
			}
			
			BigDecimal blOqtys = cmbForm.getNumeric("bl_oqty");
			BigDecimal thisBackQty = thisComplexMoBackQty.min(blOqtys);
			thisComplexMoBackQty = thisComplexMoBackQty.subtract(thisBackQty);
			
			complexMoBackQtyMap.setNumeric(complexMoBackQtyMapKey, thisComplexMoBackQty);
			cmbForm.setNumeric("bl_oqty", cmbForm.getNumeric("bl_oqty").subtract(thisBackQty));
			cmbForm.setString("is_update", "y");
		}
		
		//结果拼入backMap
		backMap.setNumeric("back_qty", backQty);
		backMap.setNumeric("this_compare_total_bl_qtys", thisCompareTotalBlQtys);
	}

	/**
	 * 获取实发商单、将多的数量剔除出来、主分配
	 * 
	 * @param backMap
	 * @param bsCmbMnpoolList
	 */
	private void saveDataByBackOne(DataRow backMap,List<DataRow> bsCmbMnpoolList
			,DataRow vmForm,DataRow complexMoQtyMap){
		
		int mtrlTrxType = backMap.getInt("mtrl_trx_type");
		BigDecimal thisCompareTotalBlQtys = backMap.getNumeric("this_compare_total_bl_qtys");
		
		BigDecimal backQty = backMap.getNumeric("back_qty");
		if(backQty.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		
		//1.2-------遍历数据：分摊-----------
		for(DataRow cmbForm : bsCmbMnpoolList) {
			
			if(backQty.compareTo(BigDecimal.ZERO) <= 0) {
				break;
			}
			
			// Matching rows with positive bl_oqty give up to that bl_oqty, lowering both bl_oqty
			// and bl_qtys.
			if(cmbForm.getNumeric("bl_oqty").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			
			//区别父阶与子阶料号
			if(!isExistsDataSameOfKeyFromMtrlTrxType(cmbForm, vmForm,mtrlTrxType)) {
				continue;
			}
			
			//调整-
			BigDecimal thisBackQty = backQty.min(cmbForm.getNumeric("bl_oqty"));
			
			cmbForm.setNumeric("bl_oqty", cmbForm.getNumeric("bl_oqty").subtract(thisBackQty));
			cmbForm.setNumeric("bl_qtys", cmbForm.getNumeric("bl_qtys").subtract(thisBackQty));
			
			cmbForm.setNumeric("back_qty", cmbForm.getNumeric("back_qty").add(thisBackQty));//这里count了
			cmbForm.setString("is_update", "y");
			
			//这里更新数据即可
			backQty = backQty.subtract(thisBackQty);
			thisCompareTotalBlQtys = thisCompareTotalBlQtys.subtract(thisBackQty);
			
			// A row whose bl_qtys reaches zero or below has its mo's out qty and one count removed
			// from the gt_zero keys Two uses for its shares.
			if(cmbForm.getNumeric("bl_qtys").compareTo(BigDecimal.ZERO) <= 0) {
				//为0，为了所有正数的计算，直接移除。

				BigDecimal curMnQty = getNumberOrDefaultZero(complexMoQtyMap, cmbForm.getString("mn_code"));
				
				//重新在烈数的时候出现0，本条数据可以不需要
				complexMoQtyMap.setNumeric("total_all_complex_mo_mtrl_gt_zero_mn_qty_key", getNumberOrDefaultZero(complexMoQtyMap, "total_all_complex_mo_mtrl_gt_zero_mn_qty_key").subtract(curMnQty));
				complexMoQtyMap.setNumeric("total_all_complex_mo_mtrl_gt_zero_mn_num_key", getNumberOrDefaultZero(complexMoQtyMap, "total_all_complex_mo_mtrl_gt_zero_mn_num_key").subtract(BigDecimal.ONE));
			}
		}
		backMap.setNumeric("back_qty", backQty);//保存未退部分
		backMap.setNumeric("this_compare_total_bl_qtys", thisCompareTotalBlQtys);
	}

	/**
	 * 1.1获取到父阶所有需要退料的
	 * @param cmbQtyMap
	 * @param oldQtyMap
	 * @param complexMoQtyMap 单个子阶料，对应父阶的各个用量，和 总数量
	 * @param bsCmbMnpoolList
	 * @param vmForm
	 * @param mtrlTrxType
	 */
	private void allotComplexMnCmbQty(DataRow cmbQtyMap, DataRow oldQtyMap,
			DataRow complexMoQtyMap, List<DataRow> bsCmbMnpoolList,
			DataRow vmForm,int mtrlTrxType) {
		
		String thisCompareTotalBlQtysKey = "this_compare_total_bl_qtys";
		String thisCompareTotalBlOverQtysKey = "this_compare_total_bl_over_qtys";
		BigDecimal totalAllComplexMoMtrlGtZeroMnQty = BigDecimal.ZERO;
		BigDecimal totalAllComplexMoMtrlGtZeroMnNum = BigDecimal.ZERO;
		
		// Matching rows add bl_qtys and bl_oqty to cmbQtyMap and their mo's out qty and a count of
		// one to the gt_zero totals; every row gets back_qty and out_qty zeroed.
		for(DataRow from : bsCmbMnpoolList) {
			//相等,剩余库存量+bl_oqty.
			if(isExistsDataSameOfKeyFromMtrlTrxType(from, vmForm,mtrlTrxType)) {
				cmbQtyMap.setNumeric(thisCompareTotalBlQtysKey, from.getNumeric("bl_qtys").add(getNumberOrDefaultZero(cmbQtyMap, thisCompareTotalBlQtysKey)));
				
				//OverQty
				cmbQtyMap.setNumeric(thisCompareTotalBlOverQtysKey, from.getNumeric("bl_oqty").add(getNumberOrDefaultZero(cmbQtyMap, thisCompareTotalBlOverQtysKey)));
				
				//退到它
				totalAllComplexMoMtrlGtZeroMnQty = totalAllComplexMoMtrlGtZeroMnQty.add(getNumberOrDefaultZero(complexMoQtyMap, from.getString("mn_code")));
				totalAllComplexMoMtrlGtZeroMnNum = totalAllComplexMoMtrlGtZeroMnNum.add(BigDecimal.ONE);
			}
			
			//设置允退,允出,退调整
			from.setNumeric("back_qty", BigDecimal.ZERO);
			from.setNumeric("out_qty", BigDecimal.ZERO);
			
			putOldBlQtysToMap(oldQtyMap,from);
			putOldBlOqtyToMap(oldQtyMap,from);
		}
		
		complexMoQtyMap.setNumeric("total_all_complex_mo_mtrl_gt_zero_mn_qty_key", totalAllComplexMoMtrlGtZeroMnQty);
		complexMoQtyMap.setNumeric("total_all_complex_mo_mtrl_gt_zero_mn_num_key", totalAllComplexMoMtrlGtZeroMnNum);
	}

	/**
	 * 保存mnpool的qty到map
	 * @param oldQtyMap
	 * @param from
	 */
	private void putOldBlOqtyToMap(DataRow oldQtyMap, DataRow from) {
		
		// Placeholder rows have no global_id and are inserted later, so no starting value is kept
		// for them.
		if(from.notExistsOrIsEmpty("global_id")) {
			//new 
			return;
		}
		
		oldQtyMap.setNumeric("bl_oqty_" + from.getString("global_id"), from.getNumeric("bl_oqty"));
	}

	/**
	 * 里map获取mnpool的qty
	 * @param oldQtyMap
	 * @param from
	 * @return
	 */
	private BigDecimal getOldBlOqtyFromMap(DataRow oldQtyMap,
			DataRow from) {
		// A missing key reads as zero.
		return getNumberOrDefaultZero(oldQtyMap, "bl_oqty_" + from.getString("global_id"));
	}

	/**
	 * 里map获取mnpool的qty
	 * @param oldQtyMap
	 * @param from
	 * @return
	 */
	private BigDecimal getOldBlQtysFromMap(DataRow oldQtyMap,
			DataRow from) {
		return getNumberOrDefaultZero(oldQtyMap, "bl_qtys_" + from.getString("global_id"));
	}

	/**
	 * 保存mnpool的qty到map
	 * @param oldQtyMap
	 * @param from
	 */
	private void putOldBlQtysToMap(DataRow oldQtyMap, DataRow from) {
		
		if(from.notExistsOrIsEmpty("global_id")) {
			//new 
			return;
		}
		
		oldQtyMap.setNumeric("bl_qtys_" + from.getString("global_id"), from.getNumeric("bl_qtys"));
	}

	/**
	 * 获取并且排序
	 * @param vmForm
	 * @param bsCmbMnpoolList
	 * @param allComplexMoCodes
	 * @return
	 */
	private List<DataRow> getAndOrderBsCmbMnpoolListYyn(DataRow vmForm, List<DataRow> bsCmbMnpoolList
			, List<String> allComplexMoCodes) {
		
		// Collects existing keys, adds zero rows for each complex mo_code and known sku/lot
		// combination absent from the pool, then sorts.
		List<String> allMnCodes = new ArrayList<>();
		DataRow mtrlSkuLotnoMap = CaseSensitiveDataRowImpl.create();
		DataRow skuLotnoMap = CaseSensitiveDataRowImpl.create();
		DataRow existsMnMtrlSkuLotnoMap = CaseSensitiveDataRowImpl.create();
		
		//获取全部mn_code、保存mnMtrlSkuAndErpLotno
		getMnMtrlSkuAndErpLotnoData(vmForm,bsCmbMnpoolList,skuLotnoMap,allMnCodes
				,existsMnMtrlSkuLotnoMap,mtrlSkuLotnoMap);
		
		//select出来的没有的，new一个新的
		addDefineComplexMnCmbpoolData(vmForm,bsCmbMnpoolList,skuLotnoMap
				,existsMnMtrlSkuLotnoMap,mtrlSkuLotnoMap,allComplexMoCodes);
		
		//-------step6.获取并且排序
		return getAndOrderBsCmbMnpoolList(bsCmbMnpoolList,allMnCodes, allComplexMoCodes);
	}
	
	/**
	 * step6.获取并且排序
	 * @param bsCmbMnpoolList
	 * @param allMnCodes
	 * @param allComplexMoCodes
	 * @return
	 */
	private List<DataRow> getAndOrderBsCmbMnpoolList(List<DataRow> bsCmbMnpoolList
			, List<String> allMnCodes, List<String> allComplexMoCodes){
		
		//新建list
		List<DataRow> result = new ArrayList<>();
		
		// When some complex mo_codes had no pool row, rows of mo_codes that had rows come first
		// and the new ones after, each group sorted by mn_code; otherwise a single sort by
		// mn_code. Stream sorting is stable, so rows of one mo_code keep their relative order.
		if(allMnCodes.size() < allComplexMoCodes.size()) {//没有mtrl data没有
			
			List<String> copyMoCodes = new ArrayList<>(allComplexMoCodes);
			
			copyMoCodes.removeAll(allMnCodes);
			
			List<DataRow> hasDataList = new ArrayList<>();
			List<DataRow> notDataList = new ArrayList<>();
			for (DataRow form : bsCmbMnpoolList) {
				if(copyMoCodes.contains(form.getString("mn_code"))) {
					notDataList.add(form);
				}else {
					hasDataList.add(form);
				}
			}
			
			if(hasDataList.size() > 0) {
				result.addAll(hasDataList.stream()
						.sorted(Comparator.comparing(row -> row.getString("mn_code")))
						.collect(Collectors.toList()));
			}
			
			if(notDataList.size() > 0) {
				result.addAll(notDataList.stream()
						.sorted(Comparator.comparing(row -> row.getString("mn_code")))
						.collect(Collectors.toList()));
			}
			
		}else {
			// Otherwise all rows are sorted by mn_code.
			result.addAll(bsCmbMnpoolList.stream()
					.sorted(Comparator.comparing(row -> row.getString("mn_code")))
					.collect(Collectors.toList()));
		}
		
		return result;
	}
	
	/**
	 * allSupplementMap与existsMnMtrlSkuLotnoMap
	 * step5.
	 * @param vmForm
	 * @param bsCmbMnpoolList
	 * @param skuLotnoMap
	 * @param existsMnMtrlSkuLotnoMap
	 * @param mtrlSkuLotnoMap
	 * @param allComplexMoCodes 
	 */
	private void addDefineComplexMnCmbpoolData(DataRow vmForm,
			List<DataRow> bsCmbMnpoolList, DataRow skuLotnoMap,
			DataRow existsMnMtrlSkuLotnoMap, DataRow mtrlSkuLotnoMap, List<String> allComplexMoCodes) {
		
		String thisMtrlCode = vmForm.getString("mtrl_code");
		String thisMainCode = vmForm.getString("main_code");
		
		
		if(allComplexMoCodes != null && allComplexMoCodes.size() > 0) {
			for(String mnCode : allComplexMoCodes) {
				
				String mtrlCode = thisMtrlCode;
				
				List<String> skuLotnoList = (List<String>) mtrlSkuLotnoMap.getObject(mtrlCode, List.class);
				
				for(String skuLotnoKey : skuLotnoList) {
					// The key is mo + mtrl + sku/lot text, where a missing part reads "null", e.g.
					// "S1null".
					String existsMnMtrlSkuLotnoKey = mnCode + mtrlCode + skuLotnoKey;
			
					//是否select出来的，如果是则跳过判断
					if(existsMnMtrlSkuLotnoMap.notExistsOrIsNull(existsMnMtrlSkuLotnoKey)) {
						//此时数据库中mn+mtrl..并没有Key值
						
						String skuCode = null;
						String erpLotno = null;
						
						// Sku and lot come from skuLotnoMap; a key with both parts blank has no
						// entry and gives a row with null sku and lot.
						if(skuLotnoMap.existsAndNotNull(skuLotnoKey)) {
							DataRow jsonObject = skuLotnoMap.getObject(skuLotnoKey,DataRow.class);
							
							if(!jsonObject.isEmpty()) {
								//非endsWith("null")
								skuCode = jsonObject.getString("sku_code");
								erpLotno = jsonObject.getString("erp_lotno");
							}
						}
						
						DataRow from = DataRowImpl.create();
						from.setNull("global_id");//由于跟selectList统一的实体新建
						from.setString("mn_code", mnCode);
						from.setString("org_code", vmForm.getString("org_code"));
						from.setString("mtrl_code", mtrlCode);//把父阶物料都视为子阶料、母阶料
						from.setString("main_code", thisMainCode);
						from.setString("erp_lotno", erpLotno);
						from.setString("sku_code", skuCode);
						from.setNumeric("bl_qtys", BigDecimal.ZERO);
						from.setNumeric("bl_oqty", BigDecimal.ZERO);
						from.setNumeric("vm_qty", BigDecimal.ZERO);
						
						//插入数据
						bsCmbMnpoolList.add(from);
					}
				}
			}
		}
	}
	
	/**
	 * 遍历bsCmbMnpoolList获取并返回mnpool,sku,lotno,supple排除mnlotQty
	 * step3 & step4
	 * @param vmForm
	 * @param bsCmbMnpoolList
	 * @param skuLotnoMap
	 * @param allMnCodes
	 * @param existsMnMtrlSkuLotnoMap
	 * @param mtrlSkuLotnoMap
	 */
	private void getMnMtrlSkuAndErpLotnoData(DataRow vmForm
			, List<DataRow> bsCmbMnpoolList, DataRow skuLotnoMap
			, List<String> allMnCodes, DataRow existsMnMtrlSkuLotnoMap
			, DataRow mtrlSkuLotnoMap) {
		
		//获取和添加前先将当前考虑了
		String thisSkuCode = vmForm.existsAndNotEmpty("sku_code")?vmForm.getString("sku_code"):null;
		String thisErpLotno = vmForm.existsAndNotEmpty("erp_lotno")?vmForm.getString("erp_lotno"):null;
		
		//增加slot默认值、默认key。
		String thisSkuLotnoKey = thisSkuCode + thisErpLotno;
		
		List<String> thisMtrlSkuLotnoList = new ArrayList<>();
		thisMtrlSkuLotnoList.add(thisSkuLotnoKey);
		mtrlSkuLotnoMap.setObject(vmForm.getString("mtrl_code"), thisMtrlSkuLotnoList);
		if(StringUtils.isNotBlank(thisSkuCode) || StringUtils.isNotBlank(thisErpLotno)) {
			DataRow thisJsonObject = DataRowImpl.create();
			thisJsonObject.setString("sku_code", thisSkuCode);
			thisJsonObject.setString("erp_lotno", thisErpLotno);
			skuLotnoMap.setObject(thisSkuLotnoKey, thisJsonObject);
		}
		
		for(DataRow cmbForm : bsCmbMnpoolList) {
			
			//其中一个为Empty或者为null，(storeSiteCodeKey)
			//控制skuLotnoList的元素：非空
			String skuCode = cmbForm.existsAndNotEmpty("sku_code")?cmbForm.getString("sku_code"):null;
			String erpLotno = cmbForm.existsAndNotEmpty("erp_lotno")?cmbForm.getString("erp_lotno"):null;
			
			String mtrlCode = cmbForm.getString("mtrl_code");
			String skuLotnoKey = skuCode + erpLotno;
			
			String existsMnMtrlSkuLotnoKey = cmbForm.getString("mn_code") + mtrlCode + skuLotnoKey;
			existsMnMtrlSkuLotnoMap.setString(existsMnMtrlSkuLotnoKey, "y");
			
			List<String> mtrlSkuLotnoList = new ArrayList<>();
			if(mtrlSkuLotnoMap.existsAndNotEmpty(mtrlCode)) {
				mtrlSkuLotnoList = (List<String>) mtrlSkuLotnoMap.getObject(mtrlCode, List.class);
			}
			
			if(!mtrlSkuLotnoList.contains(thisSkuLotnoKey)) {
				mtrlSkuLotnoList.add(thisSkuLotnoKey);
			}
			if(!mtrlSkuLotnoList.contains(skuLotnoKey)) {
				mtrlSkuLotnoList.add(skuLotnoKey);
			}
			mtrlSkuLotnoMap.setObject(mtrlCode, mtrlSkuLotnoList);
			
			//将要放入map中的数据变成Json
			if((StringUtils.isNotBlank(skuCode) || StringUtils.isNotBlank(erpLotno))
					&& skuLotnoMap.notExistsOrIsNull(skuLotnoKey)) {
				
				DataRow jsonObject = DataRowImpl.create();
				jsonObject.setString("sku_code", skuCode);
				jsonObject.setString("erp_lotno", erpLotno);
				skuLotnoMap.setObject(skuLotnoKey, jsonObject);
			}
			
			//allMnCodes
			String thisCmbMnCode = cmbForm.getString("mn_code");
			// allMnCodes lists mo_codes that have at least one selected pool row, in first-seen
			// order.
			if(!allMnCodes.contains(thisCmbMnCode)) {
				allMnCodes.add(thisCmbMnCode);
			}
		}
	}

	/**
	 * 待退的差异数量
	 * step2.遍历每一行实发单-汇总mn+所有mtrl的在库虚拟仓的总数量
	 * @param params
	 * @param bsMnMtrlDataTable
	 * @param allComplexMoCodes
	 * @param complexMoQtyMap
	 */
	private void sumAllMnMtrlQtyData(DataRow params, DataTable bsMnMtrlDataTable, List<String> allComplexMoCodes, DataRow complexMoQtyMap) {
		
		boolean isComplexMtrl = params.existsAndNotEmpty("complex_mtrl_code");
		bsMnMtrlDataTable.forEach(bsMnMtrlForm->{
			
			//单据数量和
			BigDecimal mnQty = bsMnMtrlForm.getNumeric("out_qty");
			// Every bs_mn_mtrl row adds its out_qty to its mo's total and the overall total, even
			// when its mo_code is not admitted to allComplexMoCodes.
			String mnCode = bsMnMtrlForm.getString("mn_code");
			if(!allComplexMoCodes.contains(mnCode) ) {
				// For a complex material only rows whose mtrl_code equals params mtrl_code, by now
				// the component, admit their mo_code.
				if(isComplexMtrl) {//是复合料
					//直接就过滤了虚拟mo
					String complexMtrlCode = params.getString("mtrl_code");
					if(StringUtils.equals(bsMnMtrlForm.getString("mtrl_code"), complexMtrlCode)) {
						allComplexMoCodes.add(mnCode);
					}
				}else {
					//非复合且是普通料
					allComplexMoCodes.add(mnCode);
				}
			}
			
			complexMoQtyMap.setNumeric("total_all_complex_mo_mtrl_mn_qty_key", getNumberOrDefaultZero(complexMoQtyMap, "total_all_complex_mo_mtrl_mn_qty_key").add(mnQty));
			complexMoQtyMap.setNumeric(mnCode, getNumberOrDefaultZero(complexMoQtyMap, mnCode).add(mnQty));
		});
		
		// The count of admitted mo_codes feeds Five's rule for the last row.
		complexMoQtyMap.setInt("total_all_complex_mo_mtrl_mn_num_key", allComplexMoCodes.size());
	}
	
	/**
	 * 获取实发单
	 * 
	 * @param params
	 * @return
	 */
	private DataTable getAllMnMtrlList(DataRow params) {
		
		boolean isDmReq = wmsStrategyService.isPointMtrlNeed(params);
		boolean isComplexMtrl = params.existsAndNotEmpty("complex_mtrl_code");
		
		StringBuilder query = new StringBuilder();

		query.append("with temp_mo as (\n");
		query.append("select org_code ,mo_code from bs_mo where is_complex_mo = 'n' and complex_mo_code=:complex_mo_code and org_code =:org_code \n");
		query.append(")\n");
		// out_qty is the bs_mn_opts sku_mn_qty when a sub_seq row joins, else the line's tn_qty; a
		// line with several bs_mn_opts rows yields several result rows.
		query.append("select b.mn_code,b.mtrl_code,opts.lotno erp_lotno,opts.sku_code,b.main_code\n");
		query.append(",( case when opts.sub_seq is null then b.tn_qty else opts.sku_mn_qty end ) out_qty\n");
		query.append("from bs_mn_mtrl b\n");
		query.append("left join bs_mn_opts opts on opts.org_code = b.org_code and opts.mn_code = b.mn_code and opts.seq = b.seq\n");
		
		query.append("inner join temp_mo on  b.mn_code=temp_mo.mo_code and temp_mo.org_code=b.org_code\n");
		query.append("where b.org_code =:org_code \n");
		// With isPointMtrlNeed: same mtrl_code and tn_qty > 0; otherwise tn_qty_s > 0 and either
		// the same mtrl_code for a complex material or any material sharing a main_code with it on
		// the same mo.
		if(isDmReq) {//指定算法支读取同mtrl_code的数据
			query.append("and b.mtrl_code =:mtrl_code and b.tn_qty>0\n");
		}else {//不是指定算法只读取存在auto_sub_dm=y的数据,此时可能有问题
			query.append("and b.tn_qty_s>0\n");
			if(isComplexMtrl) {//是复合料
				query.append("and b.mtrl_code =:mtrl_code\n");
			}else {//不是复合料
				query.append("and exists (\n");
				query.append("  select 1 from bs_mn_mtrl x where exists(\n");
				query.append("    select 1 from bs_mn_mtrl y \n");
				query.append("    inner join temp_mo on temp_mo.mo_code=y.mn_code and temp_mo.org_code =y.org_code \n");
				query.append("    where y.mn_code=x.mn_code and y.mtrl_code = :mtrl_code  and x.main_code=y.main_code and x.org_code =y.org_code \n");
				query.append("  )\n");
				query.append("  and  x.mn_code=b.mn_code and x.mtrl_code=b.mtrl_code and x.org_code =b.org_code and x.main_code =b.main_code\n");
				query.append(")\n");
			}
		}
		
		return masterDaoHelper.select(query.toString(), params);
        
	}
	
	/**
	 * 公共队列部分
	 * @param params
	 * @param bsMnLpnRow
	 */
	private void addCommonQueue(DataRow params,DataRow bsMnLpnRow) {
		
		// Same is_wrqueue guard as the entry method.
		if("n".equals(bsMnLpnRow.getString("is_wrqueue"))) {
			return;
		}
		
		boolean isComplexMn = params.existsAndNotEmpty("complex_mo_code");
		
		// complex_mo_code sends the return through the pool split; otherwise one bs_queue row is
		// written.
		if(isComplexMn) {
			//复合子阶
			saveBsQueueByComplexMnBack(params, bsMnLpnRow);
		}else {
			//正常阶
			saveBsQueueByOneMnBack(params, bsMnLpnRow);
		}
	}
	
	/**
	 * 退料
	 * @param params
	 */
	private void saveBsQueueByOneMnBack(DataRow params,DataRow bsMnLpnRow) {
		
		DataRow updRow = DataRowImpl.create();
		
		boolean isComplexMn = params.existsAndNotEmpty("complex_mo_code");
		
		BigDecimal quantity;
		
		// Without a preset params quantity the row takes min(back_qty, max_back_qty); otherwise
		// params quantity is read for the > 0 check below.
		if(params.notExistsOrIsNull("quantity")) {
			updRow.setNumeric("quantity", params.getNumeric("back_qty").min(params.getNumeric("max_back_qty")));
			quantity = updRow.getNumeric("quantity");
		}else {
			quantity = params.getNumeric("quantity");
		}
		
		if(2 == params.getInt("mn_src_type")) {
			updRow.setString("mo_code", params.getString("mn_code"));
		}else if(1 == params.getInt("mn_src_type")) {
			updRow.setString("pmn_code", params.getString("mn_code"));
		}
		
		// addCommonQueue calls this only when complex_mo_code is empty, so from there this branch
		// does not apply.
		if(isComplexMn) {
			updRow.setString("vm_mo_code", params.getString("complex_mo_code"));
			updRow.setString("mo_code", bsMnLpnRow.getString("mn_code"));
		}
		
		//----特殊处理：MO退料到原仓位-增加
		if(3 == params.getInt("erp_trx_type")) {//领料/退料--但是由外到外（外之间的领料、退料）
			//仓位
			updRow.setString("store_code", params.getString("out_store_code"));
			// For erp_trx_type 3 the row uses out_store_code as store_code.
			params.remove("back_old_then_allot");
		}
		
		setErpMo(updRow, params);
		updRow.setString("ref_trx_code", getStringOrDefaultBlank(params, "ref_trx_code"));
		
		//特殊条件
		if(NumberUtils.greater(quantity, BigDecimal.ZERO)) {
			
			//校验MtrlTran
			if(params.notExists("mtrl_tran_trx_code")) {
				// The first queue write of the call takes init_mtrl_tran_trx_code as trx_code and
				// records it; if one is already recorded, trx_code is not set here.
				updRow.setString("trx_code", getStringOrDefaultBlank(params, "init_mtrl_tran_trx_code"));
				params.setString("mtrl_tran_trx_code", updRow.getString("trx_code"));
			}
			
			wmsQueueCommonService.insertBsQueueDto(params, updRow);
		}
	}
	
	/**
	 * 退料
	 * @param params
	 */
	private void saveBsQueueByComplexMnBack(DataRow params,DataRow bsMnLpnRow) {
		
		//---- 0.1数量验证
		//this_back_qty 是该条mn+mtrl需要退出的数量，由下单数量和虚拟排产的实际领用数量获得，带异常数据在进行调整。
		
		//this_back_qty=0，return.
		BigDecimal backQty = getNumberOrDefaultZero(params, "back_qty").max(BigDecimal.ZERO);
		// Returns without writing when back_qty is zero or negative.
		if(backQty.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		
		//this_max_back_qty=0，return.
		BigDecimal maxBackQty = params.getNumeric("max_back_qty").max(BigDecimal.ZERO);
		// Also returns when max_back_qty is zero or negative.
		if(maxBackQty.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		
		//--------------------1.0获取参数---------------
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code","mtrl_code","mn_code","complex_mo_code","back_qty"});
		
		boolean isAllQtyInt = wmsBackCommonService.getIsAllQtyIntByMnMtrl(checkParams);
		params.setString("is_all_qty_int", isAllQtyInt ? "y" : "n");
		
		DataTable bsCmbMnpoolTable = getAllBsCmbMnpool(params);
		
		//---------------------2.0退料------------
		boolean isComplexMtrl = params.existsAndNotEmpty("complex_mtrl_code");
		//list和table 转换
		BigDecimal finalBackQty = backQty.min(maxBackQty);

		// comp_out_qty defaults to min(back_qty, max_back_qty) only when not yet set; e.g. back 7
		// and max 5 give 5 for the split.
		if(params.notExistsOrIsNull("comp_out_qty")) {
			//初始时的final_cancle_qty数量
			params.setNumeric("comp_out_qty", finalBackQty);
		}
		
		// A mutable copy of the selected rows, which the split extends and re-sorts in place.
		List<DataRow> bsCmbMnpoolList = new ArrayList<>(bsCmbMnpoolTable.getRows());
		
		DataRow vmForm = DataRowImpl.create();
		vmForm.setString("mtrl_code", params.getString("mtrl_code"));
		vmForm.setString("main_code", params.getString("main_code"));
		vmForm.setString("erp_lotno", params.getString("erp_lotno"));
		vmForm.setString("sku_code", params.getString("sku_code"));
		vmForm.setString("org_code", params.getString("org_code"));
		
		if(isComplexMtrl) {
			//复合阶是复合料
			DataTable complexDataTable = params.getObject("complex_data_table", DataTable.class);
			saveCmbMnpoolAndQueueByComplexMnYyy(vmForm, params, bsCmbMnpoolList,complexDataTable);
		}else {
			//复合阶非复合料
			saveCmbMnpoolAndQueueByComplexMnYyn(vmForm, params, bsCmbMnpoolList);
		}
	}
	
	/**
	 * Returns the column value through DataRowUtils, with "" as the default.
	 */
	private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    /**
     * Returns the numeric column through DataRowUtils with zero as the default, which the many > 0
     * checks compare against.
     */
    private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }
}
