/*
 * Creates LPN stock records for chosen stores and materials, and records against locked LPN stock
 * for chosen documents, running one task per material or per document on the systemThreadHelper
 * pool. generateLpnStockData checks the input first, including the extra rules for an external
 * LPN. It then queues one task per material, which saves lpn_num records for each store in the way
 * the lpn_type selects. saveMockMpData queues one task per selected document row, locks its stock,
 * and runs a check and a save for each locked row, optionally capped per material key. Both
 * methods collect task results through a CompletionService, sum the success counts and build a
 * message from them.
 */
package com.renvevex.ims.wms.service.mockdata;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsRoStoreInitByLpnService;
import com.renvevex.ims.common.service.wms.wavemanage.WmsWaveOsAnalyseService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.Executeable;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsMockMpDataThreadService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Upper bound passed to the range check for lpn_num and for lpn_mp_num.
     */
    private static final int MAX_LPN_NUM = 1000;

    /**
     * Tighter cap on lpn_num that applies only when ext_lpn is supplied; it is also shown in the
     * resulting error message.
     */
    private static final int MAX_LPN_NUM_EXIST_EXT_LPN = 100;

    @Autowired
    private BsService bsService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private WmsWaveOsAnalyseService wmsWaveOsAnalyseService;

    @Autowired
    private WmsRoStoreInitByLpnService wmsRoStoreInitByLpnService;

    @Autowired
    private WmsMockMpDataCommonService wmsMockMpDataCommonService;

    @Autowired
    private SystemThreadHelper systemThreadHelper;

    /**
     * This method and the next three pass params straight to the common or wave services and add
     * no logic here.
     */
    public void checkStoreCode(DataRow params) {
        wmsMockMpDataCommonService.checkStoreData(params);
    }

    public void checkMtrlCode(DataRow params) {
        wmsMockMpDataCommonService.checkMtrlData(params);
    }

    public DataTable getStoreList(DataRow params) {
        return wmsWaveOsAnalyseService.getStoreList(params);
    }

    public DataRow queryWaveMn(DataRow params) {
        return wmsWaveOsAnalyseService.queryWaveMn(params);
    }

    /**
     * 生成LPN库存数据
     */
    public DataRow generateLpnStockData(DataRow params) {
        // mtrl_codestr is not in this required list; it is read only when materials are not taken
        // from the selected documents.
        checkHelper.checkParams(params, new String[]{"org_code", "ro_type_code", "store_codestr", "lpn_type", "init_lqty", "lpn_num"}, 3L);
        String message = "";
        String[] storeCodeList = params.getString("store_codestr").split(",");

        String orgCode = params.getString("org_code");
        int lpnType = params.getInt("lpn_type");
        BigDecimal initLqty = params.getNumeric("init_lqty");
        long lpnNum = params.getLong("lpn_num");
        // The check passes 0 and MAX_LPN_NUM as the bounds; lpn_num has already been read, so the
        // value used below is only trusted once this call returns.
        checkHelper.checkNumberDataRow(params, "lpn_num", 98304L, 0L, MAX_LPN_NUM);
        
        List<String> mtrlCodeList = new ArrayList<>();
        // The flag is true only for the exact lowercase string "y"; any other value falls back to
        // mtrl_codestr.
        boolean isGenerateLpnStockByMnMtrl = params.existsAndNotEmpty("is_generate_lpn_stock_by_mn_mtrl") && "y".equals(params.getString("is_generate_lpn_stock_by_mn_mtrl"));
        if (isGenerateLpnStockByMnMtrl) {
            DataTable selectMnCodeTable = params.getObject("select_mn_code_table", DataTable.class);
            if (selectMnCodeTable == null || selectMnCodeTable.isEmpty()) {
                message = messageHelper.getAsFormat("common.column.value.is.empty", new Object[]{messageHelper.get("wms.msg.0645")});
                throw new BusinessException(message);
            }
            DataTable selectMnMtrlTable = new DataTable();
            // Merges the material key rows of every selected document into one table so that
            // materials can be deduplicated across documents.
            selectMnCodeTable.forEach(drMnCode -> {
                 DataTable dsMnMtrl = wmsMockMpDataCommonService.getMtrlKeyDtTable(drMnCode);
                 selectMnMtrlTable.addRows(dsMnMtrl.getRows());
            });
            // distinct keeps first-seen order, so a material that appears in two documents yields
            // a single task.
            mtrlCodeList = selectMnMtrlTable.stream().map(drMnMtrl -> drMnMtrl.getString("mtrl_code")).distinct().collect(Collectors.toList());
            
        } else {
            // Splitting on commas does not trim or drop blanks; an empty string gives a
            // one-element list holding "".
            mtrlCodeList = Arrays.asList(params.getString("mtrl_codestr").split(","));
        }
       
        List<Executeable<DataRow>> executeableList = new ArrayList<>();

        String bsp013 = "";

        // An external LPN is limited to one store, at most MAX_LPN_NUM_EXIST_EXT_LPN records, a
        // registered LPN, and materials that pass the pack check. Any stock already under it must
        // sit in the requested store.
        if (params.existsAndNotEmpty("ext_lpn")) {
            if (storeCodeList.length > 1) {
                message = messageHelper.getAsFormat("wms.msg.2096", new Object[]{messageHelper.getColumn("store_code"), 1});
                throw new BusinessException(message);
            }
            if (lpnNum > MAX_LPN_NUM_EXIST_EXT_LPN) {
                message = messageHelper.getAsFormat("wms.msg.2092", new Object[]{messageHelper.getColumn("lpn_num"), MAX_LPN_NUM_EXIST_EXT_LPN});
                throw new BusinessException(message);
            }

            String extLpn = params.getString("ext_lpn");
            DataRow drLpnReg = checkHelper.checkData("bs_lpn_reg", DataRowImpl.create().setString("lpn", extLpn),
                    2049L);
            int lpnCrsType = drLpnReg.getInt("lpn_crs_type");
            // With lpn_crs_type 2, only a single material may be placed on the external LPN.
            if (2 == lpnCrsType && mtrlCodeList.size() > 1) {
                message = messageHelper.getAsFormat("bs.msg.0673", new Object[]{extLpn, messageHelper.getColumn("lpn_crs_type"),
                        columnMapHelper.getColumnValueName("lpn_crs_type", lpnCrsType)});
                throw new BusinessException(message);
            }
            DataRow checkParams = DataRowImpl.create().setString("org_code", orgCode).setString("ext_lpn", extLpn);
            for (String mtrlCode : mtrlCodeList) {
                checkParams.setString("mtrl_code", mtrlCode);
                bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
            }
            DataRow extLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
            // The stock lookup runs only when the LPN has a tree node; with no node, the
            // store-consistency check is skipped.
            if (extLpnTree != null) {
                // Matches the node and all of its descendants by path prefix, e.g. node_path "A/B"
                // becomes "A/B%".
                DataRow queryParams = DataRowImpl.create().setString("org_code", orgCode).setString("node_path_like", extLpnTree.getString("node_path") + "%");
                DataTable distinctStore = masterDaoHelper.select(getBaseLpnStockSql().toString(), queryParams);
                // Stock in two or more stores under the same LPN is rejected. Exactly one store
                // must equal the single requested store, and zero stores passes.
                if (distinctStore.size() > 1) {
                    message = messageHelper.getAsFormat("wms.msg.0209", new Object[]{extLpn});
                    throw new BusinessException(message);
                }
                if (distinctStore.size() == 1) {
                    String curStoreCode = distinctStore.get(0).getString("store_code");
                    if (!curStoreCode.equals(storeCodeList[0])) {
                        message = messageHelper.getAsFormat("wms.msg.1335", new Object[]{extLpn, curStoreCode});
                        throw new BusinessException(message);
                    }
                }
            }
        }

        if (params.existsAndNotEmpty("sup_code")) {
            checkHelper.checkData("bs_sup", params, 9L);
        }
        if (params.existsAndNotEmpty("cust_code")) {
            checkHelper.checkData("bs_cust", params, 9L);
        }
        if (params.existsAndNotEmpty("country_code")) {
            checkHelper.checkData("bs_country", params, 9L);
        }

        // The label rule is looked up once here and only for lpn_type 1, the only branch that
        // generates label codes.
        if (1 == lpnType) {
            bsp013 = bsOrgPrmService.getString(orgCode, "bsp013", true);
        }

        for (String mtrlCode : mtrlCodeList) {
            if (params.existsAndNotEmpty("sku_code")) {
                DataRow mtrlSku = DataRowImpl.create().setString("org_code", orgCode).setString("mtrl_code", mtrlCode)
                        .setString("sku_code", params.getString("sku_code"));
                // The SKU is validated for every material before any task is queued, so a bad pair
                // aborts the call with nothing saved.
                checkHelper.checkData("bs_mtrl_sku_hd", mtrlSku, 9L);
            }

            //新增线程调用后台保存
            String finalBsp013 = bsp013;
            // One task per material; each task runs over all stores, so the work totals materials
            // × stores × lpn_num records.
            executeableList.add(() -> {
                long successLpnNum = 0L;
                String errorMsg = "";
                // Each task builds its own saveParams and reuses it across stores, overwriting
                // store_code, lpn and lpn_qrcode on each pass.
                DataRow saveParams = DataRowImpl.create().addAll(params, new String[]{"org_code", "ro_type_code", "lpn_type", "init_lqty", "lpn_num"});
                saveParams.setString("mtrl_code", mtrlCode).setNumeric("lpn_qty", initLqty);
                // Missing sup_code, cust_code and country_code are written as empty strings into
                // the params object that every task shares. The optional keys present there are
                // then copied into saveParams.
                BsUtils.notExistAndAddDefault(params, new String[]{"sup_code", "cust_code", "country_code"}, "");
                BsUtils.existAndAddNewParams(params, new String[]{"ext_lpn", "lotno", "sku_code", "rma_code", "sup_code", "cust_code", "country_code"}, saveParams);

                for (String storeCode : storeCodeList) {
                    // Failures are caught per store, so the remaining stores still run and only
                    // the last error text is kept. With 3 stores and lpn_num 5, a failure on the
                    // 4th save of store 2 gives 5 + 3 + 5 = 13.
                    try {
                        saveParams.setString("store_code", storeCode);

                        if (1 == lpnType) {

                            // count asks createLabelCode for lpnNum codes; the loop saves one
                            // record per code actually returned, and each code serves as both lpn
                            // and lpn_qrcode.
                            DataRow createParams = DataRowImpl.create().addAll(saveParams).setString("label_rule_code", finalBsp013).
                                    setString("mtrl_code", mtrlCode).setLong("count", lpnNum);
                            List<String> lpnCodes = bsService.createLabelCode(createParams);
                            for (String lpn : lpnCodes) {
                                saveParams.setString("lpn", lpn);
                                saveParams.setString("lpn_qrcode", lpn);
                                wmsRoStoreInitByLpnService.saveByLpn(saveParams);
                                successLpnNum++;
                            }
                        }

                        if (2 == lpnType) {
                            // Type 2 saves lpnNum records that all carry the external LPN as their
                            // lpn.
                            saveParams.setString("lpn", saveParams.getString("ext_lpn"));
                            saveParams.setNull("lpn_qrcode");
                            for (int i = 0; i < lpnNum; i++) {
                                wmsRoStoreInitByLpnService.saveByLpn(saveParams);
                                successLpnNum++;
                            }
                        }

                        // Type 0 sets no lpn and clears lpn_qrcode. An lpn_type other than 0, 1 or
                        // 2 saves nothing, so the task reports 0.
                        if (0 == lpnType) {
                            saveParams.setNull("lpn_qrcode");
                            for (int i = 0; i < lpnNum; i++) {
                                wmsRoStoreInitByLpnService.saveByLpn(saveParams);
                                successLpnNum++;
                            }
                        }
                    } catch (Exception e) {
                        logger.debug("生成库存数据异常：", e);
                        errorMsg = e.getMessage();
                    }
                }

                // Every task returns a row, even one with zero successes, so the collector below
                // can count exactly one result per task.
                return DataRowImpl.create().setLong("success_lpn_num", successLpnNum).setString("_error_message_", errorMsg);
            });

        }

        long successSumLpnNum = 0L;
        List<String> errorMsgList = new ArrayList<>();
        //运行线程
        CompletionService<DataRow> completionService = systemThreadHelper.<DataRow>submit(executeableList);
        //获取运行结果
        for (int i = 0; i < executeableList.size(); ) {
            try {
                // take() yields results in completion order, and i advances only on success. Any
                // exception that escapes a task, or an interrupt, aborts the whole call with a
                // SystemException, and the results not yet taken are left uncollected.
                DataRow generateResult = completionService.take().get();
                successSumLpnNum += generateResult.getLong("success_lpn_num");
                errorMsgList.add(generateResult.getString("_error_message_"));
                i++;
            } catch (Exception e) {
                throw new SystemException(e.getMessage(), e);
            }
        }

        String returnMsg = "";
        // When nothing succeeded, up to the first three error texts in completion order are joined
        // with "、". This method returns that message rather than throwing it, unlike
        // saveMockMpData.
        if (successSumLpnNum == 0L) {
            returnMsg = messageHelper.getAsFormat("wms.msg.2104", new Object[]{errorMsgList.stream().limit(3L).collect(Collectors.joining("、"))});
        } else {
            returnMsg = messageHelper.getAsFormat("wms.msg.2097", new Object[]{messageHelper.get("wms.msg.2101"), successSumLpnNum});
        }
        logger.debug("本次共生成LPN库存记录：{} 条。", successSumLpnNum);
        // The summary text goes under _error_message_ whether or not the call succeeded; callers
        // must use success_sum_lpn_num to tell the two apart.
        return DataRowImpl.create().setString("_error_message_", returnMsg).setLong("success_sum_lpn_num", successSumLpnNum);
    }

    public DataRow saveMockMpData(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "select_mn_code_table"}, 3L);
        String orgCode = params.getString("org_code");

        long lpnMpNum = 0L;
        // An absent lpn_mp_num leaves the cap at 0, which means every locked stock row is
        // processed.
        if (params.existsAndNotEmpty("lpn_mp_num")) {
            checkHelper.checkNumberDataRow(params, "lpn_mp_num", 98304L, 0L, MAX_LPN_NUM);
            lpnMpNum = params.getLong("lpn_mp_num");
        }

        DataTable selectMnCodeTable = params.getObject("select_mn_code_table", DataTable.class);

        List<Executeable<DataRow>> executeableList = new ArrayList<>();
        long finalLpnMpNum = lpnMpNum;
        // org_code is written into each selected row before its task is queued, so the lock, check
        // and save calls read it from drMn.
        selectMnCodeTable.forEach(drMn -> {
            drMn.setString("org_code", orgCode);
            executeableList.add(() -> {
                long successLpnNum = 0L;
                String errorMsg = "";
                //调用锁库存语句
                DataTable lockMpLpnStockTable = wmsMockMpDataCommonService.lockLpnStockByWaveRefType(drMn);
                // An empty lock result only records a message. The loops below then find no rows,
                // and the task reports zero.
                if (lockMpLpnStockTable.isEmpty()) {
                    errorMsg = messageHelper.get("wms.msg.0534");
                }
                // Capped mode processes at most lpn_mp_num locked rows per material key of the
                // document. With a cap of 2, a key holding 5 locked rows gets 2 and a key holding
                // 1 row gets 1. Locked rows whose key is absent from the key table are not
                // processed.
                if (finalLpnMpNum > 0L) {
                    DataTable mtrlKeyDtTable = wmsMockMpDataCommonService.getMtrlKeyDtTable(drMn);
                    for (DataRow drMtrlKey : mtrlKeyDtTable.getRows()) {
                        String key = drMtrlKey.getString("mtrl_mn_key");
                        List<DataRowImpl> dsLockMnLpnStockByKey = lockMpLpnStockTable.stream().filter(drLockLpnStock -> key.equals(drLockLpnStock.getString("mtrl_mn_key"))).collect(Collectors.toList());
                        int lockSize = dsLockMnLpnStockByKey.size();
                        for (int i = 0; i < finalLpnMpNum; i++) {
                            // Stops once the locked rows for this key are exhausted, so the get
                            // below never goes past the end of the list.
                            if (i > lockSize - 1) {
                                break;
                            }
                            DataRow drLpnStock = dsLockMnLpnStockByKey.get(i);
                            // A row counts as a success only if both its check and its save
                            // complete. A failure is logged, its message is kept as the latest
                            // error, and the loop moves on to the next row.
                            try {
                                wmsMockMpDataCommonService.checkByWaveRefType(drMn, drLpnStock);
                                wmsMockMpDataCommonService.saveByWaveRefType(drMn);
                                successLpnNum++;
                            } catch (Exception e) {
                                errorMsg = e.getMessage();
                                logger.debug("出库异常，ref_mn_code:{}, wave_ref_type:{}, lpn_id:{}", new Object[]{drMn.getString("ref_mn_code"), drMn.getInt("wave_ref_type"), drLpnStock.getString("lpn_id"), e});
                            }
                        }
                    }
                } else {
                    // Without a cap, every locked row of the document is checked and saved once.
                    for (int i = 0; i < lockMpLpnStockTable.size(); i++) {
                        DataRow drLpnStock = lockMpLpnStockTable.get(i);
                        try {
                            wmsMockMpDataCommonService.checkByWaveRefType(drMn, drLpnStock);
                            wmsMockMpDataCommonService.saveByWaveRefType(drMn);
                            successLpnNum++;
                        } catch (Exception e) {
                            errorMsg = e.getMessage();
                            logger.debug("出库异常，ref_mn_code:{}, wave_ref_type:{}, lpn_id:{}", new Object[]{drMn.getString("ref_mn_code"), drMn.getInt("wave_ref_type"), drLpnStock.getString("lpn_id"), e});
                        }
                    }
                }
                return DataRowImpl.create().setLong("success_lpn_num", successLpnNum).setString("_error_message_", errorMsg);
            });
        });

        long successSumLpnNum = 0L;
        List<String> errorMsgList = new ArrayList<>();
        //运行线程
        CompletionService<DataRow> completionService = systemThreadHelper.<DataRow>submit(executeableList);
        //获取运行结果
        for (int i = 0; i < executeableList.size(); ) {
            try {
                // This is the same collection loop as in generateLpnStockData: one result per
                // task, and any failure in take or get aborts the call.
                DataRow generateResult = completionService.take().get();
                successSumLpnNum += generateResult.getLong("success_lpn_num");
                errorMsgList.add(generateResult.getString("_error_message_"));
                i++;
            } catch (Exception e) {
                throw new SystemException(e.getMessage(), e);
            }
        }
        String returnMsg = "";
        // Unlike generateLpnStockData, zero successes here raise a BusinessException that carries
        // up to three error texts.
        if (successSumLpnNum == 0L) {
            returnMsg = messageHelper.getAsFormat("wms.msg.2104", new Object[]{errorMsgList.stream().limit(3L).collect(Collectors.joining("、"))});
            throw new BusinessException(returnMsg);
        }
        returnMsg = messageHelper.getAsFormat("wms.msg.2097", new Object[]{messageHelper.get("wms.msg.2102"), successSumLpnNum});
        logger.debug("本次共生成LPN出库记录：{} 条。", successSumLpnNum);
        return DataRowImpl.create().setString("_error_message_", returnMsg).setLong("success_sum_lpn_num", successSumLpnNum);
    }


    /**
     * Selects the distinct stores that hold stock rows with loc_stat 1 and a positive lpn_qty,
     * whose ext_lpn is an LPN under the given org and node-path prefix. Callers bind org_code and
     * node_path_like.
     */
    private StringBuilder getBaseLpnStockSql() {
        StringBuilder query = new StringBuilder();
        query.append(
                " select distinct store_code from bs_lpn_stock a \n" +
                        " where exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn = x.lpn \n" +
                        " and x.org_code=:org_code and x.node_path like :node_path_like) \n" +
                        " and a.loc_stat =1 and a.lpn_qty > 0 \n"
        );
        return query;
    }

}
