/*
 * Picks which LPN stock rows a warehouse document should draw next for one material, for
 * single-row, 20-row list, device-lock, scanned-LPN and plain-list requests. recommend validates
 * the document, turns its pmn_type and class options into check switches, runs the customer rule
 * interceptor, and hands off to recommendCommon, which dispatches on recommend_type. All paths end
 * in recommendList, which runs a stock query through a fixed chain of filters: red card, stocktake
 * lock, exposure overdue, SKU, lot, bonded, quality, return code, bulk and FIFO. State travels in
 * the one params DataRow under the underscore keys, so later steps read what earlier steps wrote,
 * and setReturnResultData shapes the table left under RESULT_KEY into the reply. In scan mode
 * several filters throw BusinessException when the scanned LPN is outside what they would keep.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CustomInterfaceException;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 推荐服务类
 */
public class WmsMnRecommendService extends BaseService {

    private final static Logger logger = LoggerFactory.getLogger(WmsMnRecommendService.class);

    /**
     * 推荐返回值
     */
    private final static String RESULT_KEY = "_result_";
    /**
     * 当前推荐的单据物料行
     */
    private final static String MN_MTRL_ROW_KEY = "_mn_mtrl_row_key_";
    /**
     * 单据wms_mn行数据
     */
    private final static String WMS_MN_ROW_KEY = "_wms_mn_row_";
    /**
     * 单据仓库的标识
     */
    private final static String MN_STORE_CODE_KEY = "_mn_store_code_key_";

    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsRcService bsRcService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;
    @Autowired
    private WmsMsdManageService wmsMsdManageService;
    @Autowired
    private WmsMnMpCountService wmsMnMpCountService;
    @Autowired
    private WmsSwhDevService wmsSwhDevService;
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 是否校验用户物料权限的标识
     */
    public static final String CHECK_USER_MTRL_FLG = "is_check_user_mtrl_power_for_mn_mp";

    /**
     * 推荐入口：校验参数、补充单据信息后按recommend_type推荐LPN
     * recommend_type：1-推荐单条；2-推荐列表20条；3-料塔和亮灯货架；4-CTU；5-扫描LPN；6-推荐LPN列表
     *
     * @param checkParams
     * @return
     */
    public DataRow recommend(DataRow checkParams) {
        // Every early return below hands back this empty row, which the caller reads as "no
        // recommendation" or, in scan mode, as "the scanned LPN passed".
        DataRow result = DataRowImpl.create();

        // 判断入参
        int recommendType = checkHelper.checkParamsAndGetValue(checkParams, "recommend_type", 5L, Integer.class);

        // 按照组织、单号、物料和主料进行按单推荐
        checkHelper.checkParams(checkParams, new String[]{"org_code", "pmn_code", "mtrl_code", "main_code"}, 5L);

        logger.debug("------RECOMMEND：开始 - recommend参数如下：{}", checkParams);

        // 如果是扫码LPN的话，则判断当前库存是否有效的并获取相应对象
        DataRow params = DataRowImpl.create();
        // Copies the caller's values into a new row, so the many keys this service writes later
        // (mn_code, pmn_type, the underscore keys, filter switches) land in params and not in
        // checkParams.
        params.addAll(checkParams);
        // Scan mode needs the scanned lpn_id and its bs_lpn_stock row; the row is stored under
        // bs_lpn_stock so that screenBondedData can name the scanned stock in its error message.
        if (5 == recommendType) {
            checkHelper.checkParams(checkParams, new String[]{"lpn_id"}, 5L);
            DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkParams, 1L);
            // 带上扫描的LPN及其类型
            BsUtils.copyNotBlankValue(checkParams, bsLpnStockRow, new String[]{"scan_lpn", "scan_lpn_type"});
            // The scan_lpn and scan_lpn_type values copied just above let getLpnOrMtrlOrLotno and
            // getLpnOrMtrlOrLotnoColumnDesc describe the label the user actually scanned.
            params.setObject("bs_lpn_stock", bsLpnStockRow);
        }

        // 获取wms_mn中的值
        DataRow wmsMnRow;
        // A caller that already holds the wms_mn row can pass it as wms_mn_row and skip the
        // lookup; otherwise the row is loaded with the keys already in params.
        if (params.notExistsOrIsEmpty("wms_mn_row")) {
            wmsMnRow = checkHelper.checkData("wms_mn", params, 1L);
        } else {
            wmsMnRow = params.getObject("wms_mn_row", DataRow.class);
        }

        BsUtils.copyNotBlankValue(wmsMnRow, params, new String[]{"phase_code"});
        // The queries downstream bind :mn_code and the interceptors may read ref_code, so both
        // mirror pmn_code; pmn_type is copied so later steps need not reach into the wms_mn row.
        params.setString("mn_code", params.getString("pmn_code"));
        params.setString("ref_code", params.getString("pmn_code"));
        params.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
        // For pmn_type 5, pmn_io_type and inc_store_code are needed later: getBsLpnStockData
        // excludes stock in inc_store_code when pmn_io_type is 2, and recommendList then runs
        // screenBondedDataByMnScrap against that store.
        if (BsUtils.checkColumnEquals(wmsMnRow, "pmn_type", new Object[]{5})) {
            params.setInt("pmn_io_type", wmsMnRow.getInt("pmn_io_type"));
            params.setObject("inc_store_code", wmsMnRow.getObject("inc_store_code"));
            // 不检查红牌和暴露超时
            params.setString("is_check_rc", "n");
            params.setString("is_check_msd", "n");
        }
        // For pmn_type 4 the document supplier becomes a hard filter in getBsLpnStockData
        // (bs_lpn_stock.sup_code =:sup_code), so only that supplier's stock is considered.
        if (BsUtils.checkColumnEquals(wmsMnRow, "pmn_type", new Object[]{4})) {
            params.setString("sup_code", wmsMnRow.getString("sup_code"));
            // 不检查红牌和暴露超时
            params.setString("is_check_rc", "n");
            params.setString("is_check_msd", "n");
        }
        // pmn_type 3, 4 and 5 all switch off red-card and exposure checks, which drops both the
        // screenRcData and screenMsdOverDueData passes and the matching codes added to the stock
        // query.
        if (BsUtils.checkColumnEquals(wmsMnRow, "pmn_type", new Object[]{3})) {
            // 不检查红牌和暴露超时
            params.setString("is_check_rc", "n");
            params.setString("is_check_msd", "n");
        }

        // 客户退货入库：检查客退编码
        if (BsUtils.checkColumnEquals(wmsMnRow, "pmn_type", new Object[]{11})) {
            params.setString("is_check_rma", "y");
        }

        // 客户定义：根据事务类别中设置的选项进行推荐LPN
        if (BsUtils.checkColumnEquals(wmsMnRow, "pmn_type", new Object[]{6})) {
            // pmn_type 6 takes sup_code and cust_code from the document and merges in the class
            // options as cls_opts_type_1 to cls_opts_type_7; those keys drive the stock query and
            // the ByClsOpt filter variants later.
            BsUtils.setColumnCodeAndValueFromRow(params, wmsMnRow, new String[]{"sup_code", "cust_code"});
            DataRow clsOptParams = getWmsMnCustomTranClsOptTypeAndValue(wmsMnRow);
            params.addAll(clsOptParams);
            // 选项2为yn时不检查红牌
            if (StringUtils.equals("yn", DataRowUtils.getStringOrDef(params, "cls_opts_type_2", ""))) {
                // Option value "yn" means the red-card check is skipped entirely; "y" and "n" are
                // handled in screenRcDataByClsOpt, which still runs because pmn_type is 6.
                params.setString("is_check_rc", "n");
            }
            // 选项5为yn时不检查暴露超时
            if (StringUtils.equals("yn", DataRowUtils.getStringOrDef(params, "cls_opts_type_5", ""))) {
                params.setString("is_check_msd", "n");
            }
        }

        // 记录wms_mn值放入params
        params.setObject(WMS_MN_ROW_KEY, wmsMnRow);

        // 判断是否只用走SDK的逻辑（如果有tj_pg_table值，则直接根据该值进行返回结果）：
        // tj_pg_table 如果传的值是 DataRow类型，则直接返回；如果传的值是 DataTable类型，则按推荐结果进行处理
        if (params.notExists("only_using_sdk")) {
            // 调用客户接口进行出库规则相关的校验
            checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsFlRuleForMnApi(params));
        }

        // only_using_sdk=y means the interceptor has produced the answer itself in tj_pg_table, so
        // the normal pipeline in recommendCommon is never reached on this path.
        if (params.existsAndNotEmpty("only_using_sdk") && "y".equals(params.getString("only_using_sdk"))) {
            if (params.exists("tj_pg_table")) {
                // 扫描LPN时直接返回
                if (5 == recommendType) {
                    // In scan mode a prepared answer means the scan is accepted; returning the
                    // empty row signals that no filter raised an error.
                    return result;
                }
                // DataRow
                if (params.getObject("tj_pg_table") instanceof DataRow) {
                    // A DataRow in tj_pg_table is already the final reply and is returned as-is,
                    // bypassing setReturnResultData.
                    return params.getObject("tj_pg_table", DataRow.class);
                }
                // DataTable
                params.setObject(RESULT_KEY, params.getObject("tj_pg_table", DataTable.class));
                // A DataTable in tj_pg_table is treated as the raw recommendation list and shaped
                // exactly as the pipeline's own result would be.
                this.setReturnResultData(params, result);
                return result;
            } else {
                // Here only_using_sdk=y was set but no tj_pg_table was supplied; any exception the
                // parameter check raises is rethrown as CustomInterfaceException carrying
                // wms.msg.0960.
                try {
                    checkHelper.checkParams(params, "tj_pg_table", 5L);
                } catch (Exception e) {
                    throw new CustomInterfaceException(messageHelper.get("wms.msg.0960"), e);
                }
            }
        }

        // Only reached when the interceptor did not claim the request, so the full filter pipeline
        // runs with the enriched params.
        return recommendCommon(params);
    }

    /**
     * 推荐公共服务方法
     *
     * @param params
     * @return
     */
    public DataRow recommendCommon(DataRow params) {
        DataRow result = DataRowImpl.create();

        // 判断入参
        int recommendType = checkHelper.checkParamsAndGetValue(params, "recommend_type", 5L, Integer.class);

        // 按照组织、单号、物料和主料进行按单推荐
        checkHelper.checkParams(params, new String[]{"org_code", "pmn_code", "mtrl_code", "main_code"}, 5L);

        // Types 1 to 4 store their result under RESULT_KEY and fall through to
        // setReturnResultData; type 5 never does, and type 6 stores the raw recommendList table.
        switch (recommendType) {
            // 推荐单条
            case 1:
                this.recommendOne(params);
                break;
            // 推荐列表20条
            case 2:
                this.recommendListByMn(params);
                break;
            // 推荐料塔和亮灯货架的LPN
            case 3:
                this.recommendTowerOrLs(params);
                break;
            // 推荐CTU储位的LPN
            case 4:
                this.recommendCtu(params);
                break;
            // 扫描LPN：存在锁料队列推荐时直接返回，否则按推荐规则进行校验
            case 5:
                // Scan mode first asks the lock queue whether this exact LPN is queued; a hit
                // means the scan is accepted without running any filters.
                params.setString("lock_lpn_id", params.getString("lpn_id"));
                DataTable lockDataTable = this.getLockQueueRecommendInfo(params, 1);
                if (lockDataTable.isNotEmpty()) {
                    return result;
                }

                // Second lock-queue lookup without lock_lpn_id, covering any queued entry for the
                // document; the key is removed so it cannot narrow the lookup.
                params.remove("lock_lpn_id");
                lockDataTable = this.getLockQueueRecommendInfo(params, 1);
                if (lockDataTable.isNotEmpty()) {
                    return result;
                }
                // The return value is ignored: recommendList is run only for its side effect of
                // throwing BusinessException from the filters (bonded, lot, bulk, FIFO) when the
                // scanned LPN would not be recommended; reaching the next line means it passed.
                this.recommendList(params);
                return result;
            // 推荐LPN列表
            case 6:
                // Type 6 runs the pipeline once for the material in params, without the
                // per-document material ordering of types 1 and 2.
                DataTable dsRecLpnStock = recommendList(params);
                params.setObject(RESULT_KEY, dsRecLpnStock);
                break;
            default:
                break;
        }

        // Converts whatever each branch left under RESULT_KEY into the reply row; types 3 and 4
        // depend on bulk_list, swh_list, bad_list and loc_ctu_mtrl_map also left in params by
        // recommendList.
        this.setReturnResultData(params, result);
        return result;
    }

    /**
     * 处理最终返回值的参数
     *
     * @param params
     * @param result
     */
    public void setReturnResultData(DataRow params, DataRow result) {
        // RESULT_KEY may be absent or null (recommendOne and recommendListByMn store null when
        // nothing was found), so each branch below checks for null before touching the table.
        DataTable dataTable = params.getObject(RESULT_KEY, DataTable.class);
        int recommendType = params.getInt("recommend_type");

        // Type 1 returns the document's main/material quantity and MP info in both cases; only
        // when a stock row was found is the detailed stock row added under rec_data.
        if (1 == recommendType) {
            if (dataTable == null || dataTable.isEmpty()) {

                // No stock found: the reply carries only the counts from
                // getMnMainAndMtrlSkuQtyAndMpInfo for the material and main code the request asked
                // about.
                DataRow resultRow = DataRowImpl.create();

                // 获取MP相关信息
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("org_code", params.getString("org_code"));
                checkParams.setString("mn_code", params.getString("mn_code"));
                checkParams.setInt("pmn_type", params.getInt("pmn_type"));
                if (params.exists("rma_code")) {
                    checkParams.setObject("rma_code", params.getObject("rma_code"));
                }
                checkParams.setString("main_code", params.getString("main_code"));
                checkParams.setString("mtrl_code", params.getString("mtrl_code"));
                if (params.existsAndNotEmpty("phase_code")) {
                    checkParams.setString("phase_code", params.getString("phase_code"));
                }
                // The same checkParams fields are built in the found-stock branch below, except
                // that there mtrl_code comes from the recommended stock row, which can differ from
                // the requested material when recommendOne moved to another material.
                DataRow mainInfoRow = wmsMnMpCountService.getMnMainAndMtrlSkuQtyAndMpInfo(checkParams);

                // 客户退货入库只取本次客退编码的信息
                if (BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{11}) && mainInfoRow.existsAndNotEmpty("main_infos")
                        && params.exists("rma_code")) {
                    // For pmn_type 11 the main_infos list is narrowed to rows whose rma_code
                    // equals the requested one, so counts from other return codes on the same
                    // document are hidden.
                    String thisRmaCode = params.getString("rma_code");
                    List<DataRow> mainInfos = (List<DataRow>) mainInfoRow.getObject("main_infos", List.class);
                    List<DataRow> filterRmaInfos = mainInfos.stream().filter(row -> StringUtils.equals(thisRmaCode, row.getString("rma_code"))).collect(Collectors.toList());
                    mainInfoRow.setObject("main_infos", filterRmaInfos);
                }

                resultRow.addAll(mainInfoRow);

                logger.debug("------RECOMMEND：结束 - 推荐一条结果如下：{}", resultRow);
                result.setObject(RESULT_KEY, resultRow);
                return;
            }

            // 查询推荐LPN的主要字段
            StringBuilder query = new StringBuilder();
            // Reloads the chosen LPN with display columns (names, SKU name, rack, device) that the
            // filtering query did not fetch; bs_mtrl is an inner join, so a stock row whose
            // material is missing from bs_mtrl yields no row here.
            query.append("select bs_lpn_stock.org_code,bs_lpn_stock.lpn_id,bs_lpn_stock.lpn_qty,bs_lpn_stock.lpn,bs_lpn_stock.mtrl_code,bs_lpn_stock.storeloc_code ,bs_lpn_stock.store_code\n");
            query.append(",bs_lpn_stock.lotno,bs_lpn_stock.sku_code\n");
            query.append(",bs_mtrl_sku_hd.sku_name\n");
            query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.is_use_sku,bs_mtrl.mg_type\n");
            query.append(",bs_storeloc.storerack_code,bs_storeloc.storesub_code,bs_storeloc.swh_dev_code \n");
            query.append("from bs_lpn_stock\n");
            query.append("left join bs_storeloc on bs_storeloc.org_code =bs_lpn_stock.org_code and bs_storeloc.store_code =bs_lpn_stock.store_code and bs_storeloc.storeloc_code =bs_lpn_stock.storeloc_code\n");
            query.append("inner join bs_mtrl on bs_mtrl.org_code =bs_lpn_stock.org_code and bs_mtrl.mtrl_code =bs_lpn_stock.mtrl_code\n");
            query.append("left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code=bs_lpn_stock.sku_code\n");
            query.append("where bs_lpn_stock.lpn_id=:lpn_id\n");

            DataRow checkParams = DataRowImpl.create();
            // Only the first row of the recommended table is shown; for type 1 the table's order
            // is the order produced by the FIFO or bulk step in recommendList.
            checkParams.setString("lpn_id", dataTable.get(0).getString("lpn_id"));
            DataRow oneResultRow = masterDaoHelper.selectOne(query.toString(), checkParams);

            // 未带出储位时取物料在仓库下的默认储位
            setDefaultStoreloc(oneResultRow);

            // 获取塔或者LS相关信息
            setTowerCodeAndLsCode(oneResultRow);

            // 设置rma
            setRmaCodeAndSoCode(params, oneResultRow);

            // setDefaultStoreloc, setTowerCodeAndLsCode and setRmaCodeAndSoCode above add
            // storeloc_code, device codes, rma_code and so_code to this row before it is wrapped
            // as rec_data.
            DataRow resultRow = DataRowImpl.create();
            resultRow.setObject("rec_data", oneResultRow);

            // 获取MP相关信息
            checkParams.setString("org_code", params.getString("org_code"));
            checkParams.setString("mn_code", params.getString("mn_code"));
            checkParams.setInt("pmn_type", params.getInt("pmn_type"));
            if (params.exists("rma_code")) {
                checkParams.setObject("rma_code", params.getObject("rma_code"));
            }
            checkParams.setString("main_code", params.getString("main_code"));
            // mtrl_code here is taken from the stock row, not from the request, so the MP counts
            // match the material actually recommended.
            checkParams.setString("mtrl_code", oneResultRow.getString("mtrl_code"));
            if (params.existsAndNotEmpty("phase_code")) {
                checkParams.setString("phase_code", params.getString("phase_code"));
            }
            DataRow mainInfoRow = wmsMnMpCountService.getMnMainAndMtrlSkuQtyAndMpInfo(checkParams);

            // 客户退货入库只取本次客退编码的信息
            if (BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{11}) && mainInfoRow.existsAndNotEmpty("main_infos")) {
                // Unlike the empty-result branch, this filter runs even when rma_code is absent;
                // thisRmaCode is then null and StringUtils.equals keeps only rows whose rma_code
                // is also null.
                String thisRmaCode = params.getString("rma_code");
                List<DataRow> mainInfos = (List<DataRow>) mainInfoRow.getObject("main_infos", List.class);
                List<DataRow> filterRmaInfos = mainInfos.stream().filter(row -> StringUtils.equals(thisRmaCode, row.getString("rma_code"))).collect(Collectors.toList());
                mainInfoRow.setObject("main_infos", filterRmaInfos);
            }

            resultRow.addAll(mainInfoRow);

            logger.debug("------RECOMMEND：结束 - 推荐一条结果如下：{}", resultRow);

            result.setObject(RESULT_KEY, resultRow);
            return;
        }
        // Type 2 caps the list at 20 rows after sorting on fifo_date; fl_rule 2 sorts newest
        // first, any other value oldest first. Example: fifo dates 3rd, 1st, 2nd with fl_rule 1
        // become 1st, 2nd, 3rd.
        if (2 == recommendType) {
            // A missing table becomes an empty DataTable so the caller always receives a table for
            // type 2.
            if (dataTable == null) {
                result.setObject(RESULT_KEY, new DataTable());
                return;
            }

            // 按出库规则排序后取前20条
            List<DataRowImpl> list = null;
            DataRow wmsMnRow = params.getObject(WMS_MN_ROW_KEY, DataRow.class);
            int flRule = wmsMnRow.getInt("fl_rule");
            if (2 == flRule) {
                // 按FIFO日期降序排列
                list = dataTable.stream().sorted(Comparator.comparing((DataRow row) -> row.getDate("fifo_date")).reversed()).limit(20).collect(Collectors.toList());
            } else {
                // 按FIFO日期升序排列
                list = dataTable.stream().sorted(Comparator.comparing((DataRow row) -> row.getDate("fifo_date"))).limit(20).collect(Collectors.toList());
            }
            // The sorted, truncated list replaces the rows in the same table object, so its column
            // attributes are kept; total size is reset to the truncated count, at most 20.
            dataTable.clearRows();
            dataTable.addRows(list);
            dataTable.setTotalSize(list.size());

            result.setObject(RESULT_KEY, dataTable);
            return;
        }
        // Type 3 output order is: bad_list, then bulk_list, then swh_list plus the FIFO result
        // restricted to tower, shelf, inspection shelf and smart-cabinet locations, each of the
        // first three sorted by swh_dev_code with nulls last.
        if (isRecommendTypeByTowerOrLs(params)) {
            // 推荐料塔或亮灯货架的LPN，重新组装并排序推荐的所有数据
            if (dataTable == null) {
                logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果: null");
                result.setObject(RESULT_KEY, new DataTable());
                return;
            }

            // 散料
            List<DataRowImpl> bulkList = new ArrayList<>();
            // bulk_list, swh_list and other_list were stored in params by screenBulkMtrlData
            // during recommendList; the table under RESULT_KEY holds the FIFO result of
            // other_list.
            if (params.existsAndNotNull("bulk_list")) {
                bulkList = (List<DataRowImpl>) params.getObject("bulk_list", List.class);
                // Sorting by device code groups stock by device; nullsLast keeps rows without a
                // device code at the end instead of failing the comparison.
                bulkList = bulkList.stream().sorted(Comparator.comparing(row -> (String) ((DataRow) row).getObject("swh_dev_code"), Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
            }

            // 不管控出库规则的设备库存
            List<DataRowImpl> swhList = new ArrayList<>();
            if (params.existsAndNotNull("swh_list")) {
                swhList = (List<DataRowImpl>) params.getObject("swh_list", List.class);
                swhList = swhList.stream().sorted(Comparator.comparing(row -> (String) ((DataRow) row).getObject("swh_dev_code"), Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
            }

            // bad_list is only read from params here; when no earlier step stored it, the list
            // stays empty and contributes nothing.
            List<DataRowImpl> badList = new ArrayList<>();
            if (params.existsAndNotNull("bad_list")) {
                badList = (List<DataRowImpl>) params.getObject("bad_list", List.class);
                badList = badList.stream().sorted(Comparator.comparing(row -> (String) ((DataRow) row).getObject("swh_dev_code"), Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
            }

            List<DataRowImpl> otherList = dataTable.getRows();

            logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果，bulkList的个数：{} ", bulkList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果，swhList的个数：{} ", swhList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果，otherList的个数：{} ", otherList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果，badList的个数：{} ", badList.size());

            // 组装其余剩余的LPN的部分库存
            swhList.addAll(otherList);
            // 只保留料塔、亮灯货架、送检货架、智能柜储位的LPN
            List<DataRowImpl> newList = new ArrayList<>();
            // Only rows whose swh_dmd_type is set are kept; a row with no device type is dropped
            // silently, one with a type outside 0, 1, 4 and 5 is dropped with a debug log.
            for (DataRowImpl row : swhList) {
                if (row.existsAndNotNull("swh_dmd_type")) {
                    if (isSwhDmdTypeTowerOrShelf(row.getInt("swh_dmd_type"))) {
                        newList.add(row);
                    } else {
                        logger.debug("------RECOMMEND：LPN库存储位：{}非料塔、亮灯货架储位。 ", row.getString("storeloc_code"));
                    }
                }
            }
            // Rows are ordered by store_code, then fifo_date descending when fl_rule is 2 and
            // ascending otherwise. Example: same store, fifo dates 5th and 2nd, fl_rule 2 gives
            // 5th then 2nd.
            if (newList != null && !newList.isEmpty()) {
                DataRow wmsMnRow = params.getObject(WMS_MN_ROW_KEY, DataRow.class);
                int flRule = wmsMnRow.getInt("fl_rule");
                if (2 == flRule) {
                    // 按仓库升序、FIFO日期降序排序
                    newList = newList.stream().sorted(Comparator.comparing((DataRow row) -> row.getString("store_code"))
                            .thenComparing(row -> row.getDate("fifo_date"), Comparator.reverseOrder())).collect(Collectors.toList());
                } else {
                    // 按仓库、FIFO日期升序排序
                    newList = newList.stream().sorted(Comparator.comparing((DataRow row) -> row.getString("store_code"))
                            .thenComparing(row -> row.getDate("fifo_date"))).collect(Collectors.toList());
                }
            }

            // bulk_list and bad_list are not restricted by device type here; screenSwhdevValidAttr
            // below is the only further check applied to them.
            bulkList.addAll(newList);
            badList.addAll(bulkList);

            // 过滤储位、储位状态、仓储设备及设备型号未启用的LPN
            badList = screenSwhdevValidAttr(badList);

            // The assembled list replaces the table's rows, again keeping its column attributes,
            // and total size is set to the surviving count.
            dataTable.clearRows();
            dataTable.addRows(badList);
            dataTable.setTotalSize(badList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByTowerOrLs）结果，LPN的个数：{} ", badList.size());
            result.setObject(RESULT_KEY, dataTable);
            return;
        }
        // Type 4 mirrors type 3 but keeps only CTU shelf locations (swh_dmd_type 2) and orders by
        // store and location code instead of fifo date; bulk, swh and bad lists are not re-sorted
        // here.
        if (isRecommendTypeByCtu(params)) {
            // 推荐CTU的LPN，重新组装并排序推荐的所有数据
            if (dataTable == null) {
                logger.debug("------RECOMMEND：结束 - 推荐（ByCtu）结果: null");
                result.setObject(RESULT_KEY, new DataTable());
                return;
            }

            // 散料
            List<DataRowImpl> bulkList = new ArrayList<>();
            if (params.existsAndNotNull("bulk_list")) {
                bulkList = (List<DataRowImpl>) params.getObject("bulk_list", List.class);
            }

            // 不管控出库规则的设备库存
            List<DataRowImpl> swhList = new ArrayList<>();
            if (params.existsAndNotNull("swh_list")) {
                swhList = (List<DataRowImpl>) params.getObject("swh_list", List.class);
            }

            List<DataRowImpl> badList = new ArrayList<>();
            if (params.existsAndNotNull("bad_list")) {
                badList = (List<DataRowImpl>) params.getObject("bad_list", List.class);
            }

            List<DataRowImpl> otherList = dataTable.getRows();

            logger.debug("------RECOMMEND：结束 - 推荐（ByCtu）结果，bulkList的个数：{} ", bulkList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByCtu）结果，swhList的个数：{} ", swhList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByCtu）结果，otherList的个数：{} ", otherList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByCtu）结果，otherList的个数：{} ", badList.size());

            // loc_ctu_mtrl_map groups the FIFO input rows by storeloc_code; screenFifoDataBySwhDev
            // builds it only when mg_type is not 2 and fl_rule is not 3, so it may be absent.
            Map<Object, List<DataRowImpl>> locCtuMtrlMap = null;
            if (params.exists("loc_ctu_mtrl_map")) {
                locCtuMtrlMap = (Map<Object, List<DataRowImpl>>) params.getObject("loc_ctu_mtrl_map", Map.class);
            }

            // Records each storage location already expanded, so the rows of one location are
            // appended from the map at most once.
            DataRow usedLocCtuMtrlMap = DataRowImpl.create();

            // 组装其余剩余的LPN的部分库存
            swhList.addAll(otherList);

            // 只保留CTU货架储位的LPN
            List<DataRowImpl> newList = new ArrayList<>();
            for (DataRowImpl row : swhList) {
                // isRecommendTypeByCtu is always true inside this branch, so the test reduces to
                // swh_dmd_type being present.
                if (row.existsAndNotNull("swh_dmd_type") && isRecommendTypeByCtu(params)) {
                    if (2 == row.getInt("swh_dmd_type")) {
                        newList.add(row);
                        // CTU推荐，要重新取一次储位相同的数据
                        if (locCtuMtrlMap != null && usedLocCtuMtrlMap.notExists(row.getString("storeloc_code"))) {
                            List<DataRowImpl> locList = locCtuMtrlMap.get(row.getString("storeloc_code"));
                            if (locList != null && locList.size() > 0) {
                                newList.addAll(locList);
                            }
                        }

                        // Marks the location even when the map has nothing for it, so later rows
                        // in the same location skip the lookup.
                        usedLocCtuMtrlMap.setString(row.getString("storeloc_code"), "y");
                    } else {
                        logger.debug("------RECOMMEND：LPN库存储位：{}非CTU货架储位。 ", row.getString("storeloc_code"));
                    }
                }
            }
            // Order is store_code ascending, then storeloc_code descending when fl_rule is 2 and
            // ascending otherwise. Example: locations A02 and A01 in one store with fl_rule 1 give
            // A01 then A02.
            if (newList != null && !newList.isEmpty()) {
                DataRow wmsMnRow = params.getObject(WMS_MN_ROW_KEY, DataRow.class);
                int flRule = wmsMnRow.getInt("fl_rule");
                if (2 == flRule) {
                    // 按仓库升序、储位降序排序
                    newList = newList.stream().sorted(Comparator.comparing((DataRow row) -> row.getString("store_code"))
                            .thenComparing(row -> row.getString("storeloc_code"), Comparator.reverseOrder())).collect(Collectors.toList());
                } else {
                    // 按仓库、储位升序排序
                    newList = newList.stream().sorted(Comparator.comparing((DataRow row) -> row.getString("store_code"))
                            .thenComparing(row -> row.getString("storeloc_code"))).collect(Collectors.toList());
                }
            }

            // Same assembly as type 3: bad_list first, then bulk_list, then the sorted CTU rows,
            // before the validity filter.
            bulkList.addAll(newList);
            badList.addAll(bulkList);

            // 过滤不合法的，只要不合法的过滤即可
            badList = screenSwhdevValidAttr(badList);

            dataTable.clearRows();
            dataTable.addRows(badList);
            dataTable.setTotalSize(badList.size());
            logger.debug("------RECOMMEND：结束 - 推荐（ByCtu）结果，LPN的个数：{} ", badList.size());
            result.setObject(RESULT_KEY, dataTable);
            return;
        }
        // Type 6 keeps only rows with lpn_type 1 that are not on a storage-device location; a row
        // with any non-empty swh_dev_code is removed.
        if (6 == recommendType) {
            Iterator<DataRowImpl> it = dataTable.iterator();
            while (it.hasNext()) {
                DataRow drLpnStock = it.next();

                // lpn_type不为1的数据删除
                if (1 != drLpnStock.getInt("lpn_type")) {
                    // The iterator's remove is used so rows can be dropped from the live table
                    // while it is being traversed.
                    it.remove();
                    continue;
                }

                // 在仓储设备储位上的库存删除
                if (drLpnStock.existsAndNotEmpty("swh_dev_code")) {
                    it.remove();
                }
            }

            result.setObject(RESULT_KEY, dataTable);
        }
    }

    /**
     * 根据swh_dmd_type判断出库规则设备类型是否为料塔、货架、送检货架、智能柜
     *
     * @param swhDmdType swh_dmd_type
     * @return 判断结果
     */
    private boolean isSwhDmdTypeTowerOrShelf(int swhDmdType) {
        // 0-料塔、1-货架、4-送检货架、5-智能柜
        return 1 == swhDmdType || 0 == swhDmdType || 4 == swhDmdType
                || 5 == swhDmdType;
    }

    /**
     * For pmn_type 11 only, adds to the recommended row the rma_code stored as the LPN's
     * lpnattr_type 1 attribute and the so_code of the matching document material line; other types
     * return without changes.
     */
    private void setRmaCodeAndSoCode(DataRow params, DataRow oneResultRow) {
        // 客户退货入库：设置默认的rma_code
        if (!BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{11})) {
            return;
        }
        // Only lpn_id is copied into the lookup row, and lpnattr_type is fixed at 1, matching the
        // attribute that getBsLpnStockData reads as rma_code.
        DataRow checkRmaParams = BsUtils.deepCopyColumnValueRow(oneResultRow, new String[]{"lpn_id"});
        checkRmaParams.setInt("lpnattr_type", 1);

        // A missing attribute row is tolerated here (the result is null-checked), leaving rma_code
        // null.
        DataRow bsLpnAttrRow = checkHelper.checkData("bs_lpn_attr", checkRmaParams, 0L);
        oneResultRow.setObject("rma_code", bsLpnAttrRow == null ? null : bsLpnAttrRow.getObject("lpnattr_value"));

        // 查询单据物料对应的销售订单号
        StringBuilder querySql = new StringBuilder();
        querySql.append(" select so_code from bs_mn_mtrl a \n");
        querySql.append(" left join wms_mn_mtrl b on a.org_code =b.org_code and a.mn_code =b.mn_code \n");
        querySql.append(" and a.seq = b.seq \n");
        querySql.append(" where a.org_code =:org_code and a.mn_code =:mn_code and a.mtrl_code =:mtrl_code \n");
        // The SQL chooses "rma_code is null" or "rma_code =:rma_code" according to whether the LPN
        // carries a return code, because an equality test against null would match no line.
        if (oneResultRow.notExistsOrIsEmpty("rma_code")) {
            querySql.append(" and rma_code is null \n");
        } else {
            querySql.append(" and rma_code =:rma_code \n");
        }
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "mn_code"});
        queryParams.setObject("mtrl_code", oneResultRow.getObject("mtrl_code"));
        queryParams.setObject("rma_code", oneResultRow.getObject("rma_code"));

        // When no line matches, so_code is set to null rather than left absent, so the reply
        // always contains the key.
        DataRow wmsMnMtrlRow = masterDaoHelper.selectOne(querySql.toString(), queryParams);
        oneResultRow.setObject("so_code", wmsMnMtrlRow == null ? null : wmsMnMtrlRow.getObject("so_code"));
    }

    /**
     * 筛选塔和货架的库存数据，规则如下
     * 只要不合法的过滤即可
     *
     * @param rmaList
     * @return
     */
    private List<DataRowImpl> screenSwhdevValidAttr(List<DataRowImpl> rmaList) {
        // Keeps a row only if the location is valid, its swh_loc_stat is 1, and both the device
        // and the device model are valid; a missing flag defaults to "n" or 0 and drops the row.
        // Each rejection is logged with the first failing reason.
        return rmaList.stream().filter(row -> {
            if ("y".equals(DataRowUtils.getStringOrDef(row, "is_valid_loc", "n"))) {
                if (1 == DataRowUtils.getIntOrDef(row, "swh_loc_stat", 0)) {
                    if ("y".equals(DataRowUtils.getStringOrDef(row, "is_valid_dev", "n"))) {
                        if ("y".equals(DataRowUtils.getStringOrDef(row, "is_valid_dmd", "n"))) {
                            return true;
                        }
                        logger.debug("lpn_id:{},lpn:{},物料:{},数量：{}，储位：{} 的仓储设备型号：{}未启用。",
                                row.getString("lpn_id"), row.getString("lpn"), row.getString("mtrl_code"), row.getString("lpn_qty"),
                                row.getString("storeloc_code"), row.getString("swh_dmd_code"));
                    } else {
                        logger.debug("lpn_id:{},lpn:{},物料:{},数量：{}，储位：{} 的仓储设备：{} 未启用。",
                                row.getString("lpn_id"), row.getString("lpn"), row.getString("mtrl_code"), row.getString("lpn_qty"),
                                row.getString("storeloc_code"), row.getString("swh_dev_code"));
                    }
                } else {
                    logger.debug("lpn_id:{},lpn:{},物料:{},数量：{}，储位：{} 的仓储储位状态非正常。",
                            row.getString("lpn_id"), row.getString("lpn"), row.getString("mtrl_code"), row.getString("lpn_qty"),
                            row.getString("storeloc_code"));
                }
            } else {
                logger.debug("lpn_id:{},lpn:{},物料:{},数量：{}，储位：{} 未启用。",
                        row.getString("lpn_id"), row.getString("lpn"), row.getString("mtrl_code"), row.getString("lpn_qty"),
                        row.getString("storeloc_code"));
            }

            return false;
        }).collect(Collectors.toList());
    }

    /**
     * 若不存在storeloc_code，取物料在仓库下的储位放到storeloc_code下
     *
     * @param params
     */
    private void setDefaultStoreloc(DataRow params) {
        // A stock row that already has a location keeps it; otherwise the default location of the
        // material in that store is looked up, and a null result leaves storeloc_code null.
        if (params.existsAndNotEmpty("storeloc_code")) {
            return;
        }
        params.setString("storeloc_code", getDefaultOrPointStorelocCodeByMtrlStore(params));
    }

    /**
     * 获取物料在仓库下的储位（按储位类别倒序取第一条）
     */
    private String getDefaultOrPointStorelocCodeByMtrlStore(DataRow params) {
        // 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code"}, 5L);

        // Orders by storeloc_class descending and takes the first row, so the highest
        // storeloc_class assigned to the material in the store wins.
        String sql = "select storeloc_code from bs_storeloc_mtrl b where b.mtrl_code=:mtrl_code and b.store_code=:store_code and b.org_code=:org_code order by storeloc_class desc";
        DataRow row = masterDaoHelper.selectOne(sql, params);
        if (row == null) {
            return null;
        }
        return row.getString("storeloc_code");
    }

    /**
     * 根据swh_dev_code获取塔或者LS相关信息
     *
     * @param params
     */
    private void setTowerCodeAndLsCode(DataRow params) {
        // Rows not on a storage device keep no device codes; otherwise the device model type
        // decides which one key the device code is copied into: 0 tower_code, 1 light_shelf_code,
        // 4 induct_shelf_code, 5 smart_center_store_code.
        if (params.notExistsOrIsEmpty("swh_dev_code")) {
            return;
        }

        DataRow swhDmdDataRow = wmsSwhDevService.getSwhDmdDataRowBySwhDevCode(params);
        if (0 == swhDmdDataRow.getInt("swh_dmd_type")) {
            params.setString("tower_code", params.getString("swh_dev_code"));
        }
        if (1 == swhDmdDataRow.getInt("swh_dmd_type")) {
            params.setString("light_shelf_code", params.getString("swh_dev_code"));
        }
        if (4 == swhDmdDataRow.getInt("swh_dmd_type")) {
            params.setString("induct_shelf_code", params.getString("swh_dev_code"));
        }
        if (5 == swhDmdDataRow.getInt("swh_dmd_type")) {
            // 设置智能柜编码
            params.setString("smart_center_store_code", params.getString("swh_dev_code"));
        }
    }

    /**
     * 推荐单条LPN
     *
     * @param params
     */
    private void recommendOne(DataRow params) {
        // Type 1: a lock-queue hit wins outright; otherwise the document's material lines are put
        // in recommendation order and the pipeline is run per line until one yields stock.
        logger.debug("------RECOMMEND：推荐单条 - recommendOne");
        DataTable dataTable = getLockQueueRecommendInfo(params, 1);
        if (dataTable.isNotEmpty()) {
            params.setObject(RESULT_KEY, dataTable);
            return;
        }

        // 获取当前单据及其下的物料集合
        List<DataRowImpl> mnMtrlList;
        // pmn_type 1 documents read their material lines from getMnMtrlTable; all other types use
        // getWmsMnMpMtrlDtTableForOther.
        if (isMnProd(params)) {
            mnMtrlList = wmsMnMpCountService.getMnMtrlTable(params);
        } else {
            mnMtrlList = wmsMnMpCountService.getWmsMnMpMtrlDtTableForOther(params).getRows();

            // 客户退货入库只保留当前客退编码的物料
            if (BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{11})) {
                // For pmn_type 11 only lines with the requested rma_code survive; if params has no
                // rma_code the list ends up empty and the method returns with a null result.
                List<DataRowImpl> thisRmaList = new ArrayList<>(16);
                if (params.exists("rma_code")) {
                    mnMtrlList.forEach(row -> {
                        if (StringUtils.equals(row.getString("rma_code"), params.getString("rma_code"))) {
                            thisRmaList.add(row);
                        }
                    });
                }
                mnMtrlList = new ArrayList<>(thisRmaList);
            }
        }

        // 按当前用户的物料权限进行过滤
        mnMtrlList = screenMtrlUserPower(params, mnMtrlList);

        // A null result under RESULT_KEY makes setReturnResultData return only the MP count info.
        if (mnMtrlList == null || mnMtrlList.isEmpty()) {
            params.setObject(RESULT_KEY, null);
            return;
        }

        // 推荐集合
        List<DataRowImpl> recMnMtrlList = new ArrayList<>();
        // Only pmn_type 1 consults the point-material strategy; for other types isPointMtrlNeed
        // stays true, so only lines of the requested material are tried.
        boolean isPointMtrlNeed = true;
        if (isMnProd(params)) {
            isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        }
        if (isPointMtrlNeed) {
            // 只推荐指定的物料
            getRecMnMtrlListByIsPointMtrlNeed(params, mnMtrlList, recMnMtrlList);
        } else {
            // 不强制推荐指定的物料
            getRecMnMtrlListByNotPointMtrlNeed(params, mnMtrlList, recMnMtrlList);
        }

        logger.debug("------RECOMMEND：推荐集合 - recMnMtrlList ：{}", recMnMtrlList);

        // 按推荐顺序逐个物料推荐，取到即返回
        for (DataRowImpl row : recMnMtrlList) {
            // params is mutated for each attempt: mtrl_code and MN_MTRL_ROW_KEY switch to the
            // current line, and setCheckMtrlAndSkuAndLotno inside recommendList reads that line's
            // SKU and lot.
            params.setString("mtrl_code", row.getString("mtrl_code"));
            params.setObject(MN_MTRL_ROW_KEY, row);

            // The first line that yields any stock ends the loop; later lines are not tried, so
            // recMnMtrlList's order decides which material is recommended.
            dataTable = recommendList(params);

            if (dataTable.isNotEmpty()) {
                params.setObject(RESULT_KEY, dataTable);
                return;
            }
        }
        // Reached when no line produced stock; mtrl_code in params is left at the last line tried.
        params.setObject(RESULT_KEY, null);
    }

    /**
     * Builds the recommendation order when any material may be offered: unfinished lines with a
     * SKU or lot first (the requested material and main at the head), then the requested
     * material's remaining lines in single mode, then all other lines with main-material lines
     * first.
     */
    public void getRecMnMtrlListByNotPointMtrlNeed(DataRow params, List<DataRowImpl> mnMtrlList, List<DataRowImpl> recMnMtrlList) {
        if (isMnProd(params)) {
            // 设置已出量
            getRecMnMtrlListByBase(params, mnMtrlList);
        }

        // 已加入推荐集合的标识
        DataRow firstRecRow = DataRowImpl.create();

        // 优先带出指定了SKU或批次且未备完的物料，当前物料+主料置顶
        for (DataRowImpl row : mnMtrlList) {
            // Skips lines with neither sku_code nor lotno, and lines already fully issued.
            // Example: mn_qty 10 and out_qty 4 gives 10 compared to 4, positive, so the line
            // stays; mn_qty 5 and out_qty 5 compares to 0 and is skipped.
            if ((!row.existsAndNotEmpty("sku_code") && !row.existsAndNotEmpty("lotno"))
                    || getNumberOrDefaultZero(row, "mn_qty").compareTo(row.getNumeric("out_qty")) <= 0) {
                continue;
            }

            // Each match for the requested material and main code is inserted at index 0, so among
            // several such lines the last one seen ends up first.
            if (row.getString("mtrl_code").equals(params.getString("mtrl_code"))
                    && row.getString("main_code").equals(params.getString("main_code"))) {
                // 当前物料+主料优先置顶
                recMnMtrlList.add(0, row);
            } else {
                recMnMtrlList.add(row);
            }

            // is_sku_uncmp marks the line as unfinished with a SKU or lot; getFianlList uses it to
            // run these lines in its first pass.
            row.setString("is_sku_uncmp", "y");

            // The key joins main_code, mtrl_code, sku_code and lotno, so a later line with the
            // same four values counts as already placed and is not added again.
            firstRecRow.setString(getFirstRecRowKey(row), "y");
        }

        // 推荐单条时，再加上当前物料+主料的其余行
        List<DataRowImpl> curRecMnMtrlList = new ArrayList<>();
        // Only single-row recommendation adds the requested material's other lines as a second
        // tier; list mode leaves them for the final tier.
        if (isRecommendTypeByOne(params)) {
            for (DataRowImpl row : mnMtrlList) {
                if (firstRecRow.notExistsOrIsEmpty(getFirstRecRowKey(row))
                        && row.getString("mtrl_code").equals(params.getString("mtrl_code"))
                        && row.getString("main_code").equals(params.getString("main_code")))
                {
                    curRecMnMtrlList.add(row);
                    firstRecRow.setString(getFirstRecRowKey(row), "y");
                }
            }
        }

        // Tier two goes after tier one; tier three below collects every line whose key is still
        // unused.
        recMnMtrlList.addAll(curRecMnMtrlList);

        // 剩余的物料，主料优先
        List<DataRowImpl> otherRecMnMtrlList = new ArrayList<>();
        // Lines whose mtrl_code equals their main_code are the main material itself and are moved
        // to the front of tier three, so the last such line seen becomes first.
        for (DataRowImpl row : mnMtrlList) {
            if (firstRecRow.notExistsOrIsEmpty(getFirstRecRowKey(row))) {
                // 剩余主料优先置顶
                if (row.getString("mtrl_code").equals(row.getString("main_code"))) {
                    otherRecMnMtrlList.add(0, row);
                } else {
                    otherRecMnMtrlList.add(row);
                }
            }
        }

        // recMnMtrlList is filled in place; callers pass an empty list and read it afterwards.
        recMnMtrlList.addAll(otherRecMnMtrlList);
    }

    /**
     * 是否是推荐一条
     *
     * @param params 传参数
     * @return 返回判断结果
     */
    protected boolean isRecommendTypeByOne(DataRow params) {
        // A missing or empty recommend_type counts as not single mode.
        return params.existsAndNotEmpty("recommend_type") && 1 == params.getInt("recommend_type");
    }

    /**
     * 获取主料+物料+SKU+批次的key
     *
     * @param row
     * @return
     */
    private String getFirstRecRowKey(DataRow row) {
        // Two lines with the same main, material, SKU and lot share a key, so the first-tier
        // marker covers both.
        return BsUtils.getKey(row, new String[]{"main_code", "mtrl_code", "sku_code", "lotno"});
    }

    /**
     * Builds the order when only the requested material may be offered: its unfinished lines
     * (mn_qty above out_qty, empty mn_qty read as 0) first and marked is_sku_uncmp, then its other
     * lines whose key was not already used.
     */
    public void getRecMnMtrlListByIsPointMtrlNeed(DataRow params, List<DataRowImpl> mnMtrlList, List<DataRowImpl> recMnMtrlList) {
        if (isMnProd(params)) {
            // 设置已出量
            getRecMnMtrlListByBase(params, mnMtrlList);
        }

        // 已加入推荐集合的标识
        DataRow firstRecRow = DataRowImpl.create();
        // 优先带出当前物料中未备完的行
        List<DataRowImpl> resultList = mnMtrlList.stream().filter(row -> {
            // The filter also mutates the rows it keeps (is_sku_uncmp and the key marker), so the
            // stream must run before the loop below reads firstRecRow.
            if (row.getString("mtrl_code").equals(params.getString("mtrl_code"))
                    && getNumberOrDefaultZero(row, "mn_qty").compareTo(row.getNumeric("out_qty")) > 0) {
                row.setString("is_sku_uncmp", "y");
                firstRecRow.setString(getFirstRecRowKey(row), "y");
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        // 当前物料的剩余数据
        List<DataRowImpl> otherRecMnMtrlList = new ArrayList<>();
        // Lines of the requested material whose key matched an unfinished line are left out here
        // even if they are themselves finished.
        for (DataRowImpl row : mnMtrlList) {
            if (row.getString("mtrl_code").equals(params.getString("mtrl_code"))
                    && firstRecRow.notExistsOrIsEmpty(getFirstRecRowKey(row))) {
                otherRecMnMtrlList.add(row);
            }
        }

        recMnMtrlList.addAll(resultList);
        recMnMtrlList.addAll(otherRecMnMtrlList);
    }

    /**
     * 设置单据物料的已出量
     *
     * @param params
     * @param mnMtrlList
     */
    public void getRecMnMtrlListByBase(DataRow params, List<DataRowImpl> mnMtrlList) {
        // Collects the already-issued LPN records for the document, phase, main and material, and
        // writes the issued amounts into the line rows as out_qty, which both ordering methods
        // compare against mn_qty.
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"mn_code", "phase_code", "org_code", "main_code", "mtrl_code"});
        DataTable bsMnLpnTable = wmsMnMpCountService.getBsMnLpnInfo(checkParams);
        logger.debug("------RECOMMEND：获取主料下的当前物料的所有备料信息 - getBsMnLpnInfo ：{}", bsMnLpnTable.size());
        // mnMtrlList is updated in place; the ordering methods call this first for pmn_type 1
        // only, since other types' lines come from a source that already carries out_qty.
        wmsMnMpCountService.setOutQtyInMnMtrlDtDataTableForMpBase(params, mnMtrlList, bsMnLpnTable);
    }

    /**
     * 根据单据进行推荐列表
     *
     * @param params
     */
    private void recommendListByMn(DataRow params) {
        // Type 2 follows recommendOne but collects the stock of one material line instead of
        // stopping at the first row.
        logger.debug("------RECOMMEND：推荐列表20条 - recommendListByMn");

        // Up to 20 locked LPNs are taken from the lock queue; if any exist they are the whole
        // answer.
        DataTable dataTable = getLockQueueRecommendInfo(params, 20);
        if (dataTable.isNotEmpty()) {
            params.setObject(RESULT_KEY, dataTable);
            return;
        }

        List<DataRowImpl> mnMtrlList;
        if (isMnProd(params)) {
            mnMtrlList = wmsMnMpCountService.getMnMtrlTable(params);
        } else {
            mnMtrlList = wmsMnMpCountService.getWmsMnMpMtrlDtTableForOther(params).getRows();

            // 客户退货入库：当前客退编码的物料排在前面
            if (BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{11}) && params.existsAndNotEmpty("rma_code")) {
                // For pmn_type 11 with rma_code given, lines of that return code are moved ahead
                // of the others; unlike recommendOne, the others are kept.
                List<DataRowImpl> thisRmaList = new ArrayList<>(16);
                List<DataRowImpl> otherRmaList = new ArrayList<>(16);
                mnMtrlList.forEach(row -> {
                    if (StringUtils.equals(row.getString("rma_code"), params.getString("rma_code"))) {
                        thisRmaList.add(row);
                    } else {
                        otherRmaList.add(row);
                    }
                });
                mnMtrlList = new ArrayList<>(thisRmaList);
                mnMtrlList.addAll(otherRmaList);
            }
        }

        // 按当前用户的物料权限进行过滤
        mnMtrlList = screenMtrlUserPower(params, mnMtrlList);

        // No lines after the permission filter means no result; setReturnResultData turns the null
        // into an empty DataTable.
        if (mnMtrlList == null || mnMtrlList.isEmpty()) {
            params.setObject(RESULT_KEY, null);
            return;
        }

        // 推荐集合
        List<DataRowImpl> recMnMtrlList = new ArrayList<>();

        boolean isPointMtrlNeed = true;
        if (isMnProd(params)) {
            isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        }
        if (isPointMtrlNeed) {
            // 只推荐指定的物料
            getRecMnMtrlListByIsPointMtrlNeed(params, mnMtrlList, recMnMtrlList);
        } else {
            // 不强制推荐指定的物料
            getRecMnMtrlListByNotPointMtrlNeed(params, mnMtrlList, recMnMtrlList);
        }

        logger.debug("------RECOMMEND：推荐集合 - recMnMtrlList ：{}", recMnMtrlList);

        // 先推荐未完全备料的，再推荐其余的
        List<DataRowImpl> finalList = new ArrayList<>();
        // Receives the column attributes of the first non-empty pipeline result so the combined
        // table can be given the same columns.
        List<ColumnAttribute> newAttrList = new ArrayList<>();
        // First pass uses only lines flagged is_sku_uncmp; the second pass, run only when the
        // first found nothing, uses the unflagged lines.
        getFianlList(finalList, true, recMnMtrlList, params, newAttrList);

        if (finalList.size() == 0) {
            getFianlList(finalList, false, recMnMtrlList, params, newAttrList);

            if (finalList.size() == 0) {
                params.setObject(RESULT_KEY, null);
            } else {
                // The lock-queue table, known to be empty here, is reused as the container: it is
                // cleared, filled with the collected rows and given the saved column attributes.
                dataTable.clear();
                dataTable.addRows(finalList);
                newAttrList.forEach(row -> dataTable.setColumnAttribute(row));
                params.setObject(RESULT_KEY, dataTable);
            }

        } else {
            dataTable.clear();
            dataTable.addRows(finalList);
            newAttrList.forEach(row -> dataTable.setColumnAttribute(row));
            params.setObject(RESULT_KEY, dataTable);
        }
    }

    /**
     * Runs recommendList for the lines of one pass in order and stops after the first line that
     * yields stock, collecting that line's rows without duplicate lpn_ids.
     */
    private void getFianlList(List<DataRowImpl> finalList, boolean isUnCmpSkuFirst, List<DataRowImpl> recMnMtrlList, DataRow params, List<ColumnAttribute> newAttrList) {
        // Holds the material of the first line that produced stock; stays empty until then.
        String curMtrlCode = "";
        // 已推荐的LPN，避免重复
        DataRow existsRecLpnRow = DataRowImpl.create();
        for (DataRowImpl row : recMnMtrlList) {
            // In the first pass lines without is_sku_uncmp are skipped; in the second pass lines
            // with it are skipped, so each line belongs to exactly one pass.
            if (isUnCmpSkuFirst ? row.notExistsOrIsEmpty("is_sku_uncmp") : row.existsAndNotEmpty("is_sku_uncmp")) {
                continue;
            }

            // Lines whose tn_qty_s is zero or negative are not recommended.
            if (row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }

            if (StringUtils.isNotEmpty(curMtrlCode) && !curMtrlCode.equals(row.getString("mtrl_code"))) {
                // 只推荐同一个物料
                break;
            }

            // SKU and lot in params are nulled before each run; setCheckMtrlAndSkuAndLotno then
            // takes them from this line, so values left over from an earlier line cannot act as a
            // fallback.
            params.setString("mtrl_code", row.getString("mtrl_code"));
            // 只按物料推荐，不限定SKU和批次
            params.setNull(new String[]{"sku_code", "lotno"});
            // The line is stored under MN_MTRL_ROW_KEY so the SKU, lot and fl_day lookups in
            // recommendList read this line.
            params.setObject(MN_MTRL_ROW_KEY, row);

            // recommendList may leave bulk_list, other_list and similar keys in params; each run
            // overwrites them.
            DataTable curDataTable = recommendList(params);
            if (curDataTable.isNotEmpty()) {
                curDataTable.forEach(curRow -> {
                    // existsRecLpnRow holds the lpn_ids already collected, so a stock row returned
                    // twice is added once.
                    if (existsRecLpnRow.notExists(curRow.getString("lpn_id"))) {
                        existsRecLpnRow.setString(curRow.getString("lpn_id"), "y");
                        finalList.add(curRow);
                    }
                });

                if (StringUtils.isEmpty(curMtrlCode)) {
                    curMtrlCode = row.getString("mtrl_code");
                }

                // Column attributes are captured once, from the first non-empty result, for the
                // table built in recommendListByMn.
                if (newAttrList.isEmpty()) {
                    newAttrList.addAll(curDataTable.getColumns());
                }

            }

            // Any collected row ends the scan, so at most one material line contributes per call.
            if (!finalList.isEmpty()) {
                break;
            }
        }
    }

    /**
     * 根据物料代码进行推荐
     * 校验入参：mtrl_code，必输项
     *
     * @param params
     * @return
     */
    private DataTable recommendList(DataRow params) {
        // Every early exit returns a fresh empty table rather than null, so callers can call
        // isNotEmpty on the result directly.
        DataTable nullDataTable = new DataTable();
        // 查看当前推荐的物料在物料表中是否存在，如果不存在则报错
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        // pack_qty feeds the bulk check in screenBulkMtrlData; mg_type controls lot and FIFO
        // handling (mg_type 2 skips both, mg_type 1 enables the bulk split).
        params.setNumeric("pack_qty", bsMtrlRow.getNumeric("pack_qty"));
        params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));

        // 检查物料、批次和SKU
        setCheckMtrlAndSkuAndLotno(params);

        // Fills MN_STORE_CODE_KEY with the document's stores once; screenTsLockData uses it to
        // scope the stocktake-lock lookup.
        getBsMnStoreData(params);

        // pmn_type 6 switches the red-card and exposure steps to their class-option variants.
        int pmnType = params.getInt("pmn_type");

        // 获取库存数据
        DataTable initBsLpnStockTable = getBsLpnStockData(params);
        logger.debug("------RECOMMEND：获取库存信息 - getBsLpnStockData，条数{} ", initBsLpnStockTable.getTotalSize());
        // No stock means no further step runs.
        if (initBsLpnStockTable.isEmpty()) {
            return nullDataTable;
        }

        // 第三方接口处理推荐库存
        DataTable bsLpnStockTable = getMpRecommendLpnStockTableForThird(params, initBsLpnStockTable);

        logger.debug("------RECOMMEND：获取库存信息 - wmsGetMpRecommendLpnStockTable，条数{} ", bsLpnStockTable.getTotalSize());
        if (initBsLpnStockTable.isEmpty()) {
            return nullDataTable;
        }

        // The interceptor's table is the working set from here on; its rows are copied into a new
        // list so each filter can return a narrower list without changing the table.
        List<DataRowImpl> oldBsLpnStocks = bsLpnStockTable.getRows();
        List<DataRowImpl> bsLpnStocks = new ArrayList<>();
        bsLpnStocks.addAll(oldBsLpnStocks);

        // 步骤1：过滤红牌，客户定义单据按事务类别选项处理
        if (6 == pmnType) {
            // Order matters below: filters that throw in scan mode (bonded, scrap bonded, lot,
            // bulk, FIFO) only see rows that passed the earlier exclusions, so their "expected"
            // LPN is always a valid candidate.
            bsLpnStocks = screenRcDataByClsOpt(params, bsLpnStocks);
        } else {
            bsLpnStocks = screenRcData(params, bsLpnStocks);
        }

        logger.debug("------RECOMMEND：获取库存信息 - 过滤红牌 - screenRcData，条数{} ", bsLpnStocks.size());
        if (bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        // 步骤2： 过滤盘点锁定数据
        bsLpnStocks = screenTsLockData(params, bsLpnStocks);
        // Stock locked by an open stocktake is removed before any filter that chooses among the
        // remaining rows.
        logger.debug("------RECOMMEND：获取库存信息 - 过滤盘点锁定数据 - screenTsLockData，条数{} ", bsLpnStocks.size());
        if (bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        // 步骤3： 过滤暴露超时数据，客户定义单据按事务类别选项处理
        if (6 == pmnType) {
            // Exposure-overdue stock is removed, or for pmn_type 6 handled by class option 5.
            bsLpnStocks = screenMsdOverDueDataByClsOpt(params, bsLpnStocks);
        } else {
            bsLpnStocks = screenMsdOverDueData(params, bsLpnStocks);
        }
        logger.debug("------RECOMMEND：获取库存信息 - 过滤暴露超时数据 - screenMsdOverDueData，条数{} ", bsLpnStocks.size());
        if (bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        // 步骤4： 过滤SKU数据
        bsLpnStocks = screenSkuData(params, bsLpnStocks);
        // The SKU step narrows to the SKU chosen by setCheckMtrlAndSkuAndLotno; with no SKU it
        // passes everything through.
        if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        // 步骤5： 过滤批次数据
        bsLpnStocks = screenLotnoData(params, bsLpnStocks);
        if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        // 步骤6： 过滤保税信息
        bsLpnStocks = screenBondedData(params, bsLpnStocks);
        logger.debug("------RECOMMEND：获取库存信息 - 过滤保税数据 - screenBondedData，条数{} ", bsLpnStocks.size());
        if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        // 步骤7：报废单（收）过滤收入仓保税数据
        if (5 == pmnType && 2 == params.getInt("pmn_io_type")) {
            // Scrap receipts (pmn_type 5, pmn_io_type 2) are also filtered by the bonded status of
            // the receiving store.
            bsLpnStocks = screenBondedDataByMnScrap(params, bsLpnStocks);
            logger.debug("------RECOMMEND：获取（报废单-收）库存信息 - 过滤收入仓保税数据 - screenTsLockData，条数{} ", bsLpnStocks.size());
            if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
                return nullDataTable;
            }
        }

        // 扫描LPN时按指定的仓库、子库过滤
        if (5 == params.getInt("recommend_type")) {
            // In scan mode an explicit store_code or storesub_code in the request further narrows
            // the candidates.
            if (params.existsAndNotEmpty("store_code")) {
                bsLpnStocks = bsLpnStocks.stream().filter(row -> params.getString("store_code").equals(row.getString("store_code"))).collect(Collectors.toList());
            }
            if (params.existsAndNotEmpty("storesub_code")) {
                bsLpnStocks = bsLpnStocks.stream().filter(row -> params.getString("storesub_code").equals(row.getString("storesub_code"))).collect(Collectors.toList());
            }
            if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
                return nullDataTable;
            }
        }

        // 步骤8：按质量状态处理不良品
        bsLpnStocks = screenBadLpnData(params, bsLpnStocks);
        if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        // 客户退货入库：存在客退编码时按客退编码过滤
        if (11 == pmnType) {
            // For pmn_type 11 the requested rma_code becomes check_rma_code, which is what
            // screenRmaData tests; without it the return-code filter passes everything.
            if (params.exists("rma_code")) {
                params.setObject("check_rma_code", params.getObject("rma_code"));
            }
        }
        // 判断客退编码是否一致
        bsLpnStocks = screenRmaData(params, bsLpnStocks);
        if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
            return nullDataTable;
        }

        // 步骤9：散料处理
        DataTable dataTable;
        // A non-null return is the final candidate list and skips FIFO; null means FIFO must run,
        // and for types 3 and 4 the split lists are waiting in params.
        List<DataRowImpl> bulkBsLpnStocks = screenBulkMtrlData(params, bsLpnStocks);
        // Bulk rows are returned in their current order; no FIFO ordering is applied to them.
        if (bulkBsLpnStocks != null) {
            logger.debug("------RECOMMEND：获取库存信息 - 获取散料集合 - screenBulkMtrlData，散料LPN条数{} ", bulkBsLpnStocks.size());
            bsLpnStockTable.clearRows();
            bsLpnStockTable.addRows(bulkBsLpnStocks);
            dataTable = bsLpnStockTable;
        } else {
            // For type 3 only other_list goes through FIFO; bulk_list and swh_list stay in params
            // for setReturnResultData to prepend.
            if (isRecommendTypeByTowerOrLs(params)) {
                List<DataRowImpl> bulkList = (List<DataRowImpl>) params.getObject("bulk_list", List.class);
                List<DataRowImpl> otherList = (List<DataRowImpl>) params.getObject("other_list", List.class);
                logger.debug("------RECOMMEND：获取库存信息 - 获取散料集合 - screenBulkMtrlData-(ByTowerOrLs)，散料LPN条数{} ", bulkList.size());
                // bulkList is read only for its size in the log; screenBulkMtrlData always stores
                // it as a list in this mode, so the size call has a list to work on.
                bsLpnStocks = screenFifoDataByTowerOrLs(params, otherList);
            } else if (isRecommendTypeByCtu(params)) {
                List<DataRowImpl> bulkList = (List<DataRowImpl>) params.getObject("bulk_list", List.class);
                List<DataRowImpl> otherList = (List<DataRowImpl>) params.getObject("other_list", List.class);
                logger.debug("------RECOMMEND：获取库存信息 - 获取散料集合 - screenBulkMtrlData-(ByCtu)，散料LPN条数{} ", bulkList.size());
                bsLpnStocks = screenFifoDataByCtu(params, otherList);
            } else {
                logger.debug("------RECOMMEND：获取库存信息 - 获取散料集合 - screenBulkMtrlData，无散料，还原LPN条数{} ", bsLpnStocks.size());
                // 步骤10：过滤数据FIFO规则
                bsLpnStocks = screenFifoData(params, bsLpnStocks);
            }

            // FIFO leaving nothing means no recommendation.
            if (bsLpnStocks == null || bsLpnStocks.isEmpty()) {
                logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，条数{} ", 0);
                return nullDataTable;
            }

            logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，条数{} ", bsLpnStocks.size());
            // The filtered rows replace the interceptor table's rows so the returned table keeps
            // that table's columns.
            bsLpnStockTable.clearRows();
            bsLpnStockTable.addRows(bsLpnStocks);

            dataTable = bsLpnStockTable;
        }

        return dataTable;
    }

    /**
     * Returns a new table holding the rows the interceptor returns for the queried stock; if the
     * interceptor body does not run, the table stays empty and recommendList finds no candidates.
     */
    private DataTable getMpRecommendLpnStockTableForThird(DataRow params, DataTable bsLpnStockTable) {
        DataTable dataTable = new DataTable();
        checkHelper.checkCustomInterfaceCall(() -> {
            DataTable thirdDataTable = wmsServiceIntercept.wmsGetMpRecommendLpnStockTableApi(params, bsLpnStockTable);
            dataTable.addRows(thirdDataTable.getRows());
        });
        return dataTable;
    }

    /**
     * CTU推荐的FIFO过滤
     *
     * @param params
     * @param bsLpnStocks
     * @return
     */
    private List<DataRowImpl> screenFifoDataByCtu(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // Delegates to screenFifoDataBySwhDev; the CTU-specific work there is the location
        // grouping for loc_ctu_mtrl_map.
        return screenFifoDataBySwhDev(params, bsLpnStocks);
    }

    /**
     * 料塔或亮灯货架推荐的FIFO过滤
     *
     * @param params
     * @param bsLpnStocks
     * @return
     */
    private List<DataRowImpl> screenFifoDataByTowerOrLs(DataRow params, List<DataRowImpl> bsLpnStocks) {
        return screenFifoDataBySwhDev(params, bsLpnStocks);
    }

    /**
     * 按设备类型进行FIFO过滤
     *
     * @param params
     * @param bsLpnStocks
     * @return
     */
    private List<DataRowImpl> screenFifoDataBySwhDev(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // Same steps as screenFifoData, without the is_check_fifo switch and without the scan-mode
        // error; mg_type 2 and fl_rule 3 return the input unchanged.
        if (2 == params.getInt("mg_type")) {
            return bsLpnStocks;
        }

        // fl_rule comes from the document row stored by recommend; a caller of recommendCommon
        // must supply WMS_MN_ROW_KEY for this line to work.
        DataRow wmsMnRow = params.getObject(WMS_MN_ROW_KEY, DataRow.class);
        if (3 == wmsMnRow.getInt("fl_rule")) {
            return bsLpnStocks;
        }

        if (isRecommendTypeByCtu(params)) {
            // 按储位分组，供CTU推荐时带出同储位的库存
            Map<String, List<DataRowImpl>> locCtuMtrlMap = bsLpnStocks.stream().collect(Collectors.groupingBy(row -> row.getString("storeloc_code")));
            // The map is keyed by storeloc_code and built from the full FIFO input, before any
            // FIFO narrowing, so setReturnResultData can add every row of a chosen CTU location.
            params.setObject("loc_ctu_mtrl_map", locCtuMtrlMap);
        }

        // 出库粒度
        int flDay = 0;
        // fl_day resolution: the current line's fl_day, replaced by any fl_day in params, and only
        // when the result is 0 read from bs_mn_mtrl. Example: line fl_day 3, params without fl_day
        // gives 3; params fl_day 0 gives 0 and triggers the query.
        if (params.existsAndNotNull(MN_MTRL_ROW_KEY)) {
            DataRow mnMtrlRow = params.getObject(MN_MTRL_ROW_KEY, DataRow.class);
            if (mnMtrlRow.existsAndNotEmpty("fl_day")) {
                flDay = mnMtrlRow.getInt("fl_day");
            }
        }
        if (params.existsAndNotNull("fl_day")) {
            flDay = params.getInt("fl_day");
        }
        if (flDay == 0) {
            String sql = "select fl_day from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code and main_code=:main_code";
            DataRow mnMtrlRow = masterDaoHelper.selectOne(sql, params);
            if (mnMtrlRow != null) {
                flDay = mnMtrlRow.getInt("fl_day");
            }
        }

        // The strategy value lists device types exempt from the outbound rule; includeInBsp123
        // maps its codes to swh_dmd_type values.
        String bsp123 = wmsStrategyService.getBsPrmNotControlFlRuleSwhDevTypeStrategy(params, null);
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，策略【不管控出库规则设备类型】：{} ", bsp123);
        // 设备集合
        List<DataRowImpl> subBsLpnStockList = new ArrayList<>();
        List<DataRowImpl> swhBsLpnStockList = new ArrayList<>();
        // With a blank strategy every row goes through the FIFO rule; otherwise rows with no
        // swh_dmd_type go through it too, and only rows whose type is listed are set aside.
        if (StringUtils.isNotBlank(bsp123)) {
            bsLpnStocks.forEach(row -> {
                // swh_dmd_type为空
                if (row.notExistsOrIsNull("swh_dmd_type")) {
                    subBsLpnStockList.add(row);
                    return;
                }
                // 在bsp123里
                if (includeInBsp123(bsp123, row.getInt("swh_dmd_type"))) {
                    swhBsLpnStockList.add(row);
                } else {
                    subBsLpnStockList.add(row);
                }
            });
        } else {
            subBsLpnStockList.addAll(bsLpnStocks);
        }
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，otherList的个数：{} ", bsLpnStocks.size());
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，swhBsLpnStockList的个数：{} ", swhBsLpnStockList.size());
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，subBsLpnStockList的个数：{} ", subBsLpnStockList.size());
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoDataBySwhDev，出库粒度：{} ", flDay);

        // screenFlRule receives only the non-exempt rows together with fl_day and fl_rule, and
        // returns the rows allowed under the rule.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("lpn_stock_list", subBsLpnStockList);
        checkParams.setInt("fl_day", flDay);
        checkParams.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));

        List<DataRowImpl> fifoList = bsLpnStockService.screenFlRule(checkParams);

        // 不管控出库规则的设备库存追加在后
        if (!swhBsLpnStockList.isEmpty()) {
            // Exempt device stock is appended after the FIFO result, so it is never ahead of
            // rule-selected stock.
            fifoList.addAll(swhBsLpnStockList);
        }

        return fifoList;
    }

    /**
     * 过滤数据FIFO规则
     *
     * @param params      参数
     * @param bsLpnStocks 需要过滤的LPN
     * @return 返回过滤后的LPN
     */
    private List<DataRowImpl> screenFifoData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // 不检查FIFO时直接返回
        if (params.existsAndNotEmpty("is_check_fifo") && "n".equals(params.getString("is_check_fifo"))) {
            // is_check_fifo=n passes all rows through; mg_type 2 and fl_rule 3 do the same.
            return bsLpnStocks;
        }
        if (2 == params.getInt("mg_type")) {
            return bsLpnStocks;
        }

        DataRow wmsMnRow = params.getObject(WMS_MN_ROW_KEY, DataRow.class);
        if (3 == wmsMnRow.getInt("fl_rule")) {
            return bsLpnStocks;
        }

        // 出库粒度
        int flDay = 0;
        if (params.existsAndNotNull(MN_MTRL_ROW_KEY)) {
            DataRow mnMtrlRow = params.getObject(MN_MTRL_ROW_KEY, DataRow.class);
            if (mnMtrlRow.existsAndNotEmpty("fl_day")) {
                flDay = mnMtrlRow.getInt("fl_day");
            }
        }
        if (params.existsAndNotNull("fl_day")) {
            flDay = params.getInt("fl_day");
        }
        if (flDay == 0) {
            String sql = "select fl_day from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code and main_code=:main_code";
            DataRow mnMtrlRow = masterDaoHelper.selectOne(sql, params);
            if (mnMtrlRow != null) {
                flDay = mnMtrlRow.getInt("fl_day");
            }
        }

        // Same split as screenFifoDataBySwhDev: exempt device types bypass screenFlRule and are
        // appended after its result.
        String bsp123 = wmsStrategyService.getBsPrmNotControlFlRuleSwhDevTypeStrategy(params, null);
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，策略【不管控出库规则设备类型】：{} ", bsp123);
        // 设备集合
        List<DataRowImpl> subBsLpnStockList = new ArrayList<>();
        List<DataRowImpl> swhBsLpnStockList = new ArrayList<>();
        if (StringUtils.isNotBlank(bsp123)) {
            bsLpnStocks.forEach(row -> {
                // swh_dmd_type为空
                if (row.notExistsOrIsNull("swh_dmd_type")) {
                    subBsLpnStockList.add(row);
                    return;
                }
                // 在bsp123里
                if (includeInBsp123(bsp123, row.getInt("swh_dmd_type"))) {
                    swhBsLpnStockList.add(row);
                } else {
                    subBsLpnStockList.add(row);
                }
            });
        } else {
            subBsLpnStockList.addAll(bsLpnStocks);
        }
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，swhBsLpnStockList的个数：{} ", swhBsLpnStockList.size());
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，subBsLpnStockList的个数：{} ", subBsLpnStockList.size());
        logger.debug("------RECOMMEND：获取库存信息 - 过滤数据FIFO规则 - screenFifoData，出库粒度：{} ", flDay);

        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("lpn_stock_list", subBsLpnStockList);
        checkParams.setInt("fl_day", flDay);
        checkParams.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));

        List<DataRowImpl> fifoList = bsLpnStockService.screenFlRule(checkParams);

        // 不管控出库规则的设备库存追加在后
        if (!swhBsLpnStockList.isEmpty()) {
            fifoList.addAll(swhBsLpnStockList);
        }

        // 扫描LPN：所扫LPN不在出库规则结果中时报错
        if (5 == params.getInt("recommend_type")) {
            // In scan mode the scanned lpn_id must be in the rule result or exempt rows; if not,
            // the first allowed row is named in the error as the stock to take instead.
            boolean countBool = fifoList.stream().anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));

            if (!countBool) {
                // Errors are raised only for fl_rule 1 and 2; for any other value the scan falls
                // through and the full list is returned.
                DataRow oneRow = fifoList.get(0);
                // mg_type other than 1 names the required lot and fifo date (wms.msg.1331 or
                // 1332); for mg_type 1 the message names the LPN, using the quantity and date form
                // when the LPN is missing or equals ext_lpn.
                if (1 == wmsMnRow.getInt("fl_rule")) {
                    if (1 != params.getInt("mg_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1331", new Object[]{checkHelper.getColumnNameAndValue(oneRow, new String[]{"lotno", "fifo_date"})}));
                    } else {
                        if (oneRow.notExistsOrIsEmpty("lpn") || StringUtils.equals(oneRow.getString("lpn"), oneRow.getString("ext_lpn"))) {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1253", oneRow.getString("lpn"), oneRow.getNumeric("lpn_qty"), formatHelper.formatDateTime(oneRow.getDate("fifo_date"))));
                        } else {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0464", messageHelper.getColumn("lpn"), oneRow.getString("lpn")));
                        }
                    }
                }

                if (2 == wmsMnRow.getInt("fl_rule")) {
                    if (1 != params.getInt("mg_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1332", new Object[]{checkHelper.getColumnNameAndValue(oneRow, new String[]{"lotno", "fifo_date"})}));
                    } else {
                        if (oneRow.notExistsOrIsEmpty("lpn") || StringUtils.equals(oneRow.getString("lpn"), oneRow.getString("ext_lpn"))) {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1254", oneRow.getString("lpn"), oneRow.getNumeric("lpn_qty"), formatHelper.formatDateTime(oneRow.getDate("fifo_date"))));
                        } else {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0465", messageHelper.getColumn("lpn"), oneRow.getString("lpn")));
                        }
                    }
                }
            }
        }

        return fifoList;
    }

    /**
     * 筛选不合格的数据
     *
     * @param params      参数
     * @param bsLpnStocks 库存数据
     * @return 返回排序后的值
     */
    public List<DataRowImpl> screenBadLpnData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // Applies only to pmn_type 4 and 5; other types pass through unchanged.
        if (BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{4, 5})) {
            // 推荐列表时，存在质量状态为3的库存则只返回这些库存
            if (params.existsAndNotEmpty("recommend_type") && 2 == params.getInt("recommend_type")) {
                // In list mode any stock with qlty_stat 3 is returned alone and all other stock is
                // dropped.
                List<DataRowImpl> badList = bsLpnStocks.stream().filter(row -> 3 == row.getInt("qlty_stat")).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(badList)) {
                    return badList;
                }
            }

            // 按质量状态倒序排序
            return bsLpnStocks.stream().sorted(Comparator.comparing((DataRow row) -> row.getInt("qlty_stat")).reversed()).collect(Collectors.toList());
        }
        return bsLpnStocks;
    }

    /**
     * 筛选散料集合
     * 料塔、亮灯货架和CTU推荐时，散料、设备库存和其余库存存入参数中，返回null；
     * 其他情况存在散料时返回散料集合，否则返回null
     *
     * @param params      参数
     * @param bsLpnStocks LPN
     * @return 返回集合
     */
    private List<DataRowImpl> screenBulkMtrlData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // 不检查散料时直接返回
        if (params.existsAndNotEmpty("is_check_bulk") && "n".equals(params.getString("is_check_bulk"))) {
            // is_check_bulk=n returns the full list, which recommendList treats as the final bulk
            // result, so the FIFO step is skipped as well.
            return bsLpnStocks;
        }

        // Only mg_type 1 is split into bulk and other stock; for types 3 and 4 an empty bulk_list
        // and the full other_list are still stored, because recommendList reads both.
        if (1 != params.getInt("mg_type")) {
            if (isRecommendTypeByTowerOrLs(params) || isRecommendTypeByCtu(params)) {
                List<DataRowImpl> bulkList = new ArrayList<>();
                params.setObject("bulk_list", bulkList);
                params.setObject("other_list", bsLpnStocks);
            }
            return null;
        }

        // 单据未启用散料优先出库策略时，不区分散料
        boolean hasMnValue = this.hasMnValueByBulkStrategy(params);
        // Document types whose bulk-first strategy is off get the same treatment: no split, null
        // return, FIFO over all rows.
        if (!hasMnValue) {

            if (isRecommendTypeByTowerOrLs(params) || isRecommendTypeByCtu(params)) {
                // 散料集合为空，其余库存存入参数
                List<DataRowImpl> bulkList = new ArrayList<>();
                params.setObject("bulk_list", bulkList);
                params.setObject("other_list", bsLpnStocks);
            }

            return null;
        }

        // Device stock whose type is listed in the exempt-device strategy is set apart before the
        // bulk test and is never classed as bulk.
        String bsp123 = wmsStrategyService.getBsPrmNotControlFlRuleSwhDevTypeStrategy(params, null);
        logger.debug("------RECOMMEND：获取库存信息 - 过滤散料 - screenBulkMtrlData，策略【不管控出库规则设备类型】：{} ", bsp123);
        // 设备集合
        List<DataRowImpl> subBsLpnStockList = new ArrayList<>();
        List<DataRowImpl> swhBsLpnStockList = new ArrayList<>();
        if (StringUtils.isNotBlank(bsp123)) {
            bsLpnStocks.forEach(row -> {
                // swh_dmd_type为空
                if (row.notExistsOrIsNull("swh_dmd_type")) {
                    subBsLpnStockList.add(row);
                    return;
                }
                // 在bsp123里
                if (includeInBsp123(bsp123, row.getInt("swh_dmd_type"))) {
                    swhBsLpnStockList.add(row);
                } else {
                    subBsLpnStockList.add(row);
                }
            });
        } else {
            subBsLpnStockList.addAll(bsLpnStocks);
        }

        logger.debug("------RECOMMEND：获取库存信息 - 过滤散料 - screenBulkMtrlData，swhBsLpnStockList的个数：{} ", swhBsLpnStockList.size());
        logger.debug("------RECOMMEND：获取库存信息 - 过滤散料 - screenBulkMtrlData，subBsLpnStockList的个数：{} ", subBsLpnStockList.size());
        List<DataRowImpl> bulkList = new ArrayList<>();
        List<DataRowImpl> otherList = new ArrayList<>();
        // The bulk definition strategy is read once and passed to isBulkMtrl for each row with
        // pack_qty, lpn_qty and init_lqty.
        int bsp061 = wmsStrategyService.getBsPrmBulkMtrlDefineStrategy(params, null);
        subBsLpnStockList.forEach(row -> {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setInt("bsp061", bsp061);
            checkParams.setNumeric("pack_qty", params.getNumeric("pack_qty"));
            checkParams.setNumeric("lpn_qty", row.getNumeric("lpn_qty"));
            checkParams.setNumeric("init_lqty", row.getNumeric("init_lqty"));
            // Rows judged bulk go to bulkList, the rest to otherList; the order of each list
            // follows the input order.
            if (bsLpnStockService.isBulkMtrl(checkParams)) {
                bulkList.add(row);
            } else {
                otherList.add(row);
            }
        });

        // Types 3 and 4 must get null so recommendList runs FIFO on other_list; the three lists
        // are kept in params for setReturnResultData.
        if (isRecommendTypeByTowerOrLs(params) || isRecommendTypeByCtu(params)) {
            // 所有数据存入参数中，后续再进行排序
            params.setObject("bulk_list", bulkList);
            params.setObject("swh_list", swhBsLpnStockList);
            params.setObject("other_list", otherList);
            // 必须返回空
            return null;
        } else {
            // 没有散料时返回空，走FIFO规则
            if (bulkList.isEmpty()) {
                // No bulk stock means recommendList falls back to FIFO over every row, including
                // the exempt device rows set apart above.
                return null;
            }

            // With bulk present the result is bulk rows followed by exempt device rows; non-bulk
            // rows outside the exempt set are dropped.
            if (!swhBsLpnStockList.isEmpty()) {
                bulkList.addAll(swhBsLpnStockList);
            }

            // 扫描LPN：所扫LPN不在散料集合中时报错
            if (5 == params.getInt("recommend_type")) {
                // Scan mode requires the scanned LPN to be among these rows; otherwise the first
                // bulk row is named in the error.
                boolean countBool = bulkList.stream().anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));

                if (!countBool) {
                    DataRow oneRow = bulkList.get(0);
                    if (oneRow.notExistsOrIsEmpty("lpn") || StringUtils.equals(oneRow.getString("lpn"), oneRow.getString("ext_lpn"))) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1252", oneRow.getString("lpn"), oneRow.getNumeric("lpn_qty"), formatHelper.formatDateTime(oneRow.getDate("fifo_date"))));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0463", oneRow.getString("lpn")));
                    }
                }
            }

            return bulkList;
        }
    }

    /**
     * 判断设备类型是否在不管控出库规则的策略值中
     *
     * @param bsp123
     * @param swhDmdType
     * @return
     */
    private boolean includeInBsp123(String bsp123, int swhDmdType) {
        // 策略值1-料塔（0）
        if (BsUtils.includeElement(bsp123, new Object[]{1}) && 0 == swhDmdType) {
            return true;
        }
        // 策略值7-智能柜（5）
        if (BsUtils.includeElement(bsp123, new Object[]{7}) && 5 == swhDmdType) {
            return true;
        }
        // 策略值2-货架（1）
        if (BsUtils.includeElement(bsp123, new Object[]{2}) && 1 == swhDmdType) {
            return true;
        }
        // 策略值6-送检货架（4）
        if (BsUtils.includeElement(bsp123, new Object[]{6}) && 4 == swhDmdType) {
            return true;
        }
        // 策略值4-CTU货架（2）
        if (BsUtils.includeElement(bsp123, new Object[]{4}) && 2 == swhDmdType) {
            return true;
        }
        // 策略值5（3）
        if (BsUtils.includeElement(bsp123, new Object[]{5}) && 3 == swhDmdType) {
            return true;
        }
        // Strategy codes map to device types as 1 to 0, 2 to 1, 4 to 2, 5 to 3, 6 to 4 and 7 to 5;
        // codes not listed return false. Example: a strategy value listing 1 and 4 exempts types 0
        // and 2.
        return false;
    }

    /**
     * 判断单据类型是否启用散料优先出库策略
     *
     * @param params
     * @return
     */
    private boolean hasMnValueByBulkStrategy(DataRow params) {

        // The document type decides which bulk-first strategy is read: 1, 2, 6 and 7 each have
        // their own, and every other type returns false.
        DataRow wmsMnRow = params.getObject(WMS_MN_ROW_KEY, DataRow.class);
        int pmnType = wmsMnRow.getInt("pmn_type");

        if (1 == pmnType) {
            return wmsStrategyService.hasMnProdInFirstBulkMtrlOutRangeStrategy(params, null, null);
        } else if (2 == pmnType) {
            return wmsStrategyService.hasMnOtherInFirstBulkMtrlOutRangeStrategy(params, null);
        } else if (6 == pmnType) {
            return wmsStrategyService.hasMnDefineInFirstBulkMtrlOutRangeStrategy(params, null);
        } else if (7 == pmnType) {
            return wmsStrategyService.hasMnRrcInFirstBulkMtrlOutRangeStrategy(params, null);
        }

        return false;
    }

    /**
     * 过滤保税数据
     *
     * @param params
     * @param bsLpnStocks
     * @return
     */
    private List<DataRowImpl> screenBondedData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // Strategy 0 disables bonded filtering altogether.
        int wmsp0002 = wmsStrategyService.getAllBondedMtrlOutModelStrategy(params, null, null);
        if (wmsp0002 == 0) {
            return bsLpnStocks;
        }

        // For pmn_type 3, 4 and 5 only strategy value 1 filters; any other nonzero value lets them
        // through unfiltered.
        if (params.existsAndNotEmpty("pmn_type")) {
            if (Arrays.asList(new Integer[]{4, 5, 3}).contains(params.getInt("pmn_type")) && wmsp0002 != 1) {
                return bsLpnStocks;
            }
        }

        DataRow wmsMnRow = params.getObject(WMS_MN_ROW_KEY, DataRow.class);
        String isBonded = wmsMnRow.getString("is_bonded");

        logger.debug("------RECOMMEND：获取库存信息 - 过滤保税数据前 - screenBondedData，条数{}，isBonded：{} ", bsLpnStocks.size(), isBonded);
        // Keeps stock whose store's is_bonded equals the document's is_bonded; a stock row with a
        // null store flag does not match.
        List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> isBonded.equals(row.getString("is_bonded"))).collect(Collectors.toList());
        logger.debug("------RECOMMEND：获取库存信息 - 过滤保税数据后 - screenBondedData，条数{}，isBonded：{} ", newBsLpnStocks.size(), isBonded);
        // Strategy 1 is strict: the filtered list is returned even when empty, and a scanned LPN
        // outside it raises wms.msg.0922 (bonded document) or 0923, describing the scanned stock
        // row.
        if (wmsp0002 == 1) {
            if (5 == params.getInt("recommend_type")) {
                boolean countBool = newBsLpnStocks.stream().anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));
                if (!countBool) {
                    DataRow lpnStockDto = params.getObject("bs_lpn_stock", DataRow.class);
                    if ("y".equals(isBonded)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0922", getLpnOrMtrlOrLotnoColumnDesc(lpnStockDto),
                                getLpnOrMtrlOrLotno(lpnStockDto),
                                lpnStockDto.getString("store_code")));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0923", getLpnOrMtrlOrLotnoColumnDesc(lpnStockDto),
                                getLpnOrMtrlOrLotno(lpnStockDto),
                                lpnStockDto.getString("store_code")));
                    }
                }
            }
            return newBsLpnStocks;
        } else {

            // Any other strategy value is lenient: when no stock matches the document's bonded
            // status, all stock is kept.
            if (newBsLpnStocks == null || newBsLpnStocks.isEmpty()) {
                logger.debug("------RECOMMEND：获取库存信息 - 过滤保税数据后 - screenBondedData - 还原库存集合 - 条数{} ", bsLpnStocks.size());
                return bsLpnStocks;
            }

            // 扫描LPN：所扫LPN不在过滤结果中时报错
            if (5 == params.getInt("recommend_type")) {
                boolean countBool = newBsLpnStocks.stream().anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));

                if (!countBool) {
                    // When matching stock exists but the scanned LPN is not among it, the first
                    // matching row is named; messages differ by bonded status and by whether
                    // mg_type is 1.
                    DataRow oneRow = newBsLpnStocks.get(0);
                    if ("y".equals(isBonded)) {
                        if (isMgTypeForLpn(params)) {
                            if (oneRow.notExistsOrIsEmpty("lpn") || StringUtils.equals(oneRow.getString("lpn"), oneRow.getString("ext_lpn"))) {
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1768", oneRow.getString("lpn"), oneRow.getNumeric("lpn_qty"), formatHelper.formatDateTime(oneRow.getDate("fifo_date"))));
                            } else {
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0925", newBsLpnStocks.get(0).getString("lpn")));
                            }
                        } else {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1329", newBsLpnStocks.get(0).getString("store_code")));
                        }
                    } else {
                        if (isMgTypeForLpn(params)) {
                            if (oneRow.notExistsOrIsEmpty("lpn") || StringUtils.equals(oneRow.getString("lpn"), oneRow.getString("ext_lpn"))) {
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1767", oneRow.getString("lpn"), oneRow.getNumeric("lpn_qty"), formatHelper.formatDateTime(oneRow.getDate("fifo_date"))));
                            } else {
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0924", newBsLpnStocks.get(0).getString("lpn")));
                            }
                        } else {
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1328", newBsLpnStocks.get(0).getString("store_code")));
                        }
                    }
                }
            }
            return newBsLpnStocks;
        }
    }

    /**
     * True only for mg_type 1; selects the LPN-level wording of the bonded scan errors.
     */
    private boolean isMgTypeForLpn(DataRow params) {
        return 1 == params.getInt("mg_type");
    }

    /**
     * 报废单（收）按收入仓的保税属性过滤
     *
     * @param params
     * @param bsLpnStocks
     * @return
     */
    private List<DataRowImpl> screenBondedDataByMnScrap(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // An empty or null list is returned unchanged; otherwise the receiving store's bonded flag
        // is read from inc_store_code on the document.
        if (bsLpnStocks != null && !bsLpnStocks.isEmpty()) {
            // 收入仓是否保税
            DataRow wmsMnRow = params.getObject(WMS_MN_ROW_KEY, DataRow.class);
            DataRow checkStoreParams = DataRowImpl.create();
            checkStoreParams.setObject("org_code", params.getObject("org_code"));
            checkStoreParams.setObject("store_code", wmsMnRow.getObject("inc_store_code"));
            DataRow bsStoreRow = checkHelper.checkData("bs_store", checkStoreParams, 1L);

            String isBonded = bsStoreRow.getString("is_bonded");
            logger.debug("------RECOMMEND：获取（报废单-收）库存信息 - 过滤保税数据前 - screenBondedDataByMnScrap，条数{}，isBonded：{} ", bsLpnStocks.size(), isBonded);

            // 保税仓与非保税仓调拨模式
            int bsp079Strategy = wmsStrategyService.getBondedAndNotBondedAllotTypeStrategy(params, params.getString("org_code"));
            // Defaults to all stock; strategy 1 restricts to the receiving store's bonded status,
            // strategy 3 does so only when the receiving store is bonded.
            List<DataRowImpl> newBsLpnStocks = bsLpnStocks;

            // 禁止互调
            if (1 == bsp079Strategy) {
                logger.debug("------组织：{}，保税仓与非保税仓调拨模式：禁止互调", params.getString("org_code"));
                newBsLpnStocks = bsLpnStocks.stream().filter(row -> isBonded.equals(row.getString("is_bonded"))).collect(Collectors.toList());
            }

            // 保税仓转非保税仓
            if (3 == bsp079Strategy) {
                // 收入仓为保税仓时只取保税库存
                if ("y".equals(isBonded)) {
                    newBsLpnStocks = bsLpnStocks.stream().filter(row -> isBonded.equals(row.getString("is_bonded"))).collect(Collectors.toList());
                }

                logger.debug("------组织：{}，保税仓与非保税仓调拨模式：保税仓转非保税仓", params.getString("org_code"));
            }

            // In scan mode a scanned LPN outside the result fails with wms.msg.0925 or 0924,
            // naming the first row of the filtered list.
            if (5 == params.getInt("recommend_type")) {
                boolean countBool = newBsLpnStocks.stream().anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));

                if (!countBool) {
                    if ("y".equals(isBonded)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0925", newBsLpnStocks.get(0).getString("lpn")));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0924", newBsLpnStocks.get(0).getString("lpn")));
                    }
                }
            }

            return newBsLpnStocks;
        } else {
            return bsLpnStocks;
        }
    }

    /**
     * 按批次过滤库存
     * mg_type=2时不按批次过滤并移除批次参数；批次为空时不过滤；
     * 批次管控策略为3时不过滤，为1时只取指定批次，否则指定批次无库存时还原库存集合
     *
     * @param params
     * @param bsLpnStocks
     * @return
     */
    private List<DataRowImpl> screenLotnoData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // For mg_type 2 the lot is removed from params, so no later step can use it, and no lot
        // filtering is done.
        if (2 == params.getInt("mg_type")) {
            params.remove("lotno");
            return bsLpnStocks;
        }

        // 参数如果lotno的值为空，则不需要进行过滤
        if (params.notExistsOrIsEmpty("lotno")) {
            return bsLpnStocks;
        }

        // Lot strategy 3 ignores the requested lot; 1 returns only stock of that lot, even if
        // empty; any other value falls back to all stock when the lot has none.
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);

        if (3 == bsp131) {
            return bsLpnStocks;
        }

        String lotno = params.getString("lotno");
        logger.debug("------RECOMMEND：获取库存信息 - 过滤批次（lotno）数据前 - screenLotnoData，条数{}，LOTNO：{} ", bsLpnStocks.size(), lotno);
        // Example with lot L1 requested and stock lots L1, L2, L1: two rows remain; with strategy
        // 1 they are returned, with any other value they are returned too, and an empty match
        // would restore all three.
        List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> lotno.equals(row.getString("lotno"))).collect(Collectors.toList());
        logger.debug("------RECOMMEND：获取库存信息 - 过滤批次（lotno）数据后 - screenLotnoData，条数{}，LOTNO：{} ", newBsLpnStocks.size(), lotno);

        // 只允许获取指定的批次
        if (1 == bsp131) {
            return newBsLpnStocks;
        }

        // 指定批次无库存时，还原库存集合
        if (newBsLpnStocks == null || newBsLpnStocks.isEmpty()) {
            logger.debug("------RECOMMEND：获取库存信息 - 过滤批次（lotno）数据后 - screenLotnoData - 还原库存集合 - 条数{} ", bsLpnStocks.size());
            return bsLpnStocks;
        }

        // 扫描LPN：所扫LPN不在指定批次中时报错
        if (5 == params.getInt("recommend_type")) {
            // In scan mode a non-empty lot match must contain the scanned LPN, otherwise
            // wms.msg.0921 names the first matching LPN.
            boolean countBool = newBsLpnStocks.stream().anyMatch(row -> row.getString("lpn_id").equals(params.getString("lpn_id")));

            if (!countBool) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0921", newBsLpnStocks.get(0).getString("lpn")));
            }
        }

        return newBsLpnStocks;
    }

    /**
     * 按SKU过滤库存
     * LED物料且LED供应商管控策略为1时，还需库存供应商在单据指定的供应商中
     *
     * @param params
     * @param bsLpnStocks
     * @return
     */
    private List<DataRowImpl> screenSkuData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // 参数如果不存在sku的值，则不需要进行过滤
        if (params.notExistsOrIsEmpty("sku_code")) {
            // No SKU requested means no SKU filtering.
            return bsLpnStocks;
        }

        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);

        // LED供应商管控策略
        int bsp024 = wmsStrategyService.getBsPrmLedSupControlModelStrategy(params, null);

        // 获取比较相关的供应商
        List<String> compareSupCodes = getLedSkuCodeSup(params);
        // Supplier checking applies only when the document options list suppliers for this SKU,
        // the material is marked is_led = y, and the LED supplier strategy is 1.
        boolean isCheckLedSup = !compareSupCodes.isEmpty()
                // 是否LED物料
                && "y".equals(bsMtrlRow.getString("is_led")) && 1 == bsp024;

        String skuCode = params.getString("sku_code");
        logger.debug("------RECOMMEND：获取库存信息 - 过滤SKU数据前 - screenSkuData，条数{}，SKU：{} ", bsLpnStocks.size(), skuCode);
        // Keeps stock of the requested SKU; when supplier checking applies, the stock's sup_code
        // must also be one of the listed suppliers. Example: listed suppliers S1, S2 and
        // SKU-matching stock from S1 and S3 leaves only S1.
        List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(lpnStockRow -> {
            if (skuCode.equals(lpnStockRow.getString("sku_code"))) {
                if (isCheckLedSup) {
                    // 是否存在供应商
                    if (compareSupCodes.contains(lpnStockRow.getString("sup_code"))) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());

        logger.debug("------RECOMMEND：获取库存信息 - 过滤SKU数据后 - screenSkuData，条数{}，SKU：{} ", newBsLpnStocks.size(), skuCode);
        return newBsLpnStocks;
    }

    /**
     * 查询单据选项中指定SKU的供应商
     *
     * @param params 参数
     * @return 返回供应商编码
     */
    private List<String> getLedSkuCodeSup(DataRow params) {
        List<String> supCodes = new ArrayList<>();
        // Without pmn_code or sku_code the list is empty, which turns supplier checking off in
        // screenSkuData.
        if (params.notExistsOrIsEmpty("pmn_code")) {
            return supCodes;
        }

        if (params.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("pmn_code")) {
            StringBuilder query = new StringBuilder();
            query.append("select sup_code from bs_mn_opts\n");
            query.append("where org_code=:org_code and mn_code=:pmn_code\n");
            query.append("and sku_code=:sku_code and mtrl_code=:mtrl_code\n");
            query.append("and exists (\n");
            query.append("  select 1 from bs_mn_mtrl \n");
            query.append("  where bs_mn_mtrl.org_code =bs_mn_opts.org_code \n");
            query.append("  and bs_mn_mtrl.mtrl_code =bs_mn_opts.mtrl_code\n");
            query.append("  and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
            // main_code is added to the subquery when params has one or when the current line has
            // one; in the second case the SQL still binds :main_code from params.
            if (params.existsAndNotEmpty("main_code")) {
                query.append("  and bs_mn_mtrl.main_code =:main_code \n");
            } else if (params.existsAndNotNull(MN_MTRL_ROW_KEY)) {
                DataRow mnMtrlRow = params.getObject(MN_MTRL_ROW_KEY, DataRow.class);
                if (mnMtrlRow.existsAndNotEmpty("main_code")) {
                    query.append("  and bs_mn_mtrl.main_code =:main_code \n");
                }
            }
            query.append(")\n");

            // Returns every supplier row for the document, SKU and material, so the same supplier
            // can appear more than once; screenSkuData only tests membership.
            DataTable dataTable = masterDaoHelper.select(query.toString(), params);
            supCodes.addAll(dataTable.stream().map(row -> row.getString("sup_code")).collect(Collectors.toList()));
        }

        return supCodes;
    }

    /**
     * Keeps stock whose rma_code equals check_rma_code; without that key nothing is filtered.
     */
    public List<DataRowImpl> screenRmaData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // 参数如果不存在check_rma_code的值，则不需要进行过滤
        if (params.notExists("check_rma_code")) {
            return bsLpnStocks;
        }

        String rmaCode = params.getString("check_rma_code");
        logger.debug("------RECOMMEND：获取库存信息 - 过滤客退编码数据前 - screenSkuData，条数{}，rma_code：{} ", bsLpnStocks.size(), rmaCode);
        List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> rmaCode.equals(row.getString("rma_code"))).collect(Collectors.toList());
        logger.debug("------RECOMMEND：获取库存信息 - 过滤客退编码数据后 - screenSkuData，条数{}，rma_code：{} ", newBsLpnStocks.size(), rmaCode);
        return newBsLpnStocks;
    }

    public List<DataRowImpl> screenMsdOverDueDataByClsOpt(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // Class option 5: absent or "n" applies the normal exposure filter, "yn" skips it, any
        // other value keeps only the exposure-overdue LPNs.
        if (params.notExistsOrIsEmpty("cls_opts_type_5")) {
            return this.screenMsdOverDueData(params, bsLpnStocks);
        }

        if ("n".equals(params.getString("cls_opts_type_5"))) {
            return this.screenMsdOverDueData(params, bsLpnStocks);
        }

        if (StringUtils.equals("yn", params.getString("cls_opts_type_5"))) {
            return bsLpnStocks;
        }

        // 选项为y：只保留暴露超时的LPN
        DataRow rcCheckParams = DataRowImpl.create();
        // The overdue lookup takes amtrl_codes from params when present, else a one-element list
        // of the current material.
        rcCheckParams.setString("aorg_code", params.getString("org_code"));
        if (params.exists("amtrl_codes")) {
            rcCheckParams.setObject("amtrl_codes", params.getObject("amtrl_codes"));
        } else {
            String mtrlCode = params.getString("mtrl_code");
            rcCheckParams.setObject("amtrl_codes", Collections.singletonList(mtrlCode));
        }
        rcCheckParams.setString("a_get_over_flg", "y");
        DataTable overDueList = wmsMsdManageService.wmsGetMsdOverDueLpnDataSet(rcCheckParams);
        // An empty overdue set returns all stock rather than an empty list.
        if (overDueList.isEmpty()) {
            return bsLpnStocks;
        } else {
            DataRow excludeRow = DataRowImpl.create();
            overDueList.forEach(row -> excludeRow.setString(row.getString("lpn_id"), "y"));

            // excludeRow here holds the overdue LPNs and is used to keep them, the opposite of its
            // use in screenMsdOverDueData.
            List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> excludeRow.exists(row.getString("lpn_id"))).collect(Collectors.toList());

            return newBsLpnStocks;
        }
    }

    /**
     * 过滤暴露超时及复检次数超限的LPN
     * is_check_msd=n时不过滤
     *
     * @param params
     * @param bsLpnStocks
     * @return
     */
    public List<DataRowImpl> screenMsdOverDueData(DataRow params, List<DataRowImpl> bsLpnStocks) {

        // 是否检查暴露超时
        if (params.existsAndNotEmpty("is_check_msd") && "n".equals(params.getString("is_check_msd"))) {
            // is_check_msd=n skips both the overdue and the review-count exclusions.
            return bsLpnStocks;
        }

        // Builds one lookup row for both checks: the overdue query and getReviewTimesOverLpnData
        // receive the same organisation and material list.
        DataRow rcCheckParams = DataRowImpl.create();
        rcCheckParams.setString("aorg_code", params.getString("org_code"));
        if (params.exists("amtrl_codes")) {
            rcCheckParams.setObject("amtrl_codes", params.getObject("amtrl_codes"));
        } else {
            String mtrlCode = params.getString("mtrl_code");
            rcCheckParams.setObject("amtrl_codes", Arrays.asList(mtrlCode));
        }
        rcCheckParams.setString("a_get_over_flg", "y");
        DataTable overDueList = wmsMsdManageService.wmsGetMsdOverDueLpnDataSet(rcCheckParams);
        // With no overdue LPNs, only the review-count check is applied to the full list.
        if (overDueList.isEmpty()) {
            // 过滤复检次数超限的LPN
            DataTable overDataTable = bsLpnStockService.getReviewTimesOverLpnData(rcCheckParams, bsLpnStocks);
            if (overDataTable.isEmpty()) {
                return bsLpnStocks;
            } else {
                // 排除超限的
                DataRow excludeRow = DataRowImpl.create();
                // LPN ids are used as keys of a DataRow, so a repeated id is stored once.
                overDataTable.forEach(row -> excludeRow.setString(row.getString("lpn_id"), "y"));
                List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> excludeRow.notExists(row.getString("lpn_id"))).collect(Collectors.toList());
                return newBsLpnStocks;
            }
        } else {
            // 排除暴露超时的
            DataRow excludeRow = DataRowImpl.create();
            // Overdue LPNs are excluded first, and the review-count check then runs on the
            // remaining stock.
            overDueList.forEach(row -> excludeRow.setString(row.getString("lpn_id"), "y"));
            List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> excludeRow.notExists(row.getString("lpn_id"))).collect(Collectors.toList());

            // 过滤复检次数超限的LPN
            DataTable overDataTable = bsLpnStockService.getReviewTimesOverLpnData(rcCheckParams, newBsLpnStocks);
            if (overDataTable.isEmpty()) {
                return newBsLpnStocks;
            } else {
                // 排除超限的
                overDataTable.forEach(row -> excludeRow.setString(row.getString("lpn_id"), "y"));
                // The marker row now holds both overdue and over-review ids, so filtering the
                // original list removes both kinds in one pass.
                newBsLpnStocks = bsLpnStocks.stream().filter(row -> excludeRow.notExists(row.getString("lpn_id"))).collect(Collectors.toList());
                return newBsLpnStocks;
            }
        }
    }

    /**
     * 获取单据所有的仓库
     *
     * @param params
     */
    public void getBsMnStoreData(DataRow params) {
        // The store list is computed once per params; recommendOne and getFianlList call
        // recommendList repeatedly with the same params and reuse it.
        if (params.exists(MN_STORE_CODE_KEY)) {
            return;
        }

        // 如果存在仓库
        if (params.existsAndNotEmpty("store_code")) {
            // An explicit store_code in the request becomes a one-store list and the document's
            // stores are not read.
            params.setObject(MN_STORE_CODE_KEY, Arrays.asList(params.getString("store_code")));
            return;
        }

        String sql = "select store_code from bs_mn_store where mn_code=:mn_code and org_code=:org_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);

        logger.debug("------RECOMMEND：获取单据仓库信息 - getBsMnStoreData，条数{} ", dataTable.getTotalSize());
        // With no document stores the key is not set, so the query runs again on the next call and
        // screenTsLockData passes no store scope.
        if (dataTable.isNotEmpty()) {
            List<String> storeCodes = dataTable.stream().map(row -> row.getString("store_code")).collect(Collectors.toList());
            params.setObject(MN_STORE_CODE_KEY, storeCodes);
        }
    }

    /**
     * 过滤盘点锁定的数据
     * 参数为：
     * astore_codes非必须，仓库编码
     * amtrl_codes，物料清单
     * aorg_code必须，组织编码
     *
     * @param params
     * @param bsLpnStocks
     * @return
     */
    public List<DataRowImpl> screenTsLockData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // 是否检查盘点锁定
        if (params.existsAndNotEmpty("is_check_ts_lock") && "n".equals(params.getString("is_check_ts_lock"))) {
            // is_check_ts_lock=n skips the stocktake-lock exclusion.
            return bsLpnStocks;
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("aorg_code", params.getString("org_code"));
        if (params.exists("amtrl_codes")) {
            checkParams.setObject("amtrl_codes", params.getObject("amtrl_codes"));
        } else {
            String mtrlCode = params.getString("mtrl_code");
            checkParams.setObject("amtrl_codes", Arrays.asList(mtrlCode));
        }
        // Stores restrict the lock lookup only when MN_STORE_CODE_KEY was filled by
        // getBsMnStoreData.
        if (params.existsAndNotNull(MN_STORE_CODE_KEY)) {
            checkParams.setObject("astore_codes", params.getObject(MN_STORE_CODE_KEY));
        }

        DataTable dataTable = wmsTsHdCustomService.getLpnLockDataSetForBl(checkParams);
        if (dataTable == null || dataTable.isEmpty()) {
            return bsLpnStocks;
        }

        // 排除盘点锁定的
        DataRow excludeRow = DataRowImpl.create();
        dataTable.forEach(row -> excludeRow.setString(row.getString("lpn_id"), "y"));

        // Removes every LPN the lock query returned; stock not in that result is kept in its
        // original order.
        List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> excludeRow.notExists(row.getString("lpn_id"))).collect(Collectors.toList());
        return newBsLpnStocks;
    }

    /**
     * 按客户定义选项过滤红牌的数据
     *
     * @param params
     * @param bsLpnStocks
     * @return
     */
    public List<DataRowImpl> screenRcDataByClsOpt(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // Class option 2: absent or "n" applies the normal red-card exclusion, "yn" keeps
        // everything, "y" keeps red-card stock only, and any other value returns all stock.
        if (params.notExistsOrIsEmpty("cls_opts_type_2")) {
            return screenRcData(params, bsLpnStocks);
        }

        if ("n".equals(params.getString("cls_opts_type_2"))) {
            return this.screenRcData(params, bsLpnStocks);
        }

        if (StringUtils.equals("yn", params.getString("cls_opts_type_2"))) {
            return bsLpnStocks;
        }

        // 选项为y：取is_rc=y的库存，加上部分红牌数据中is_rc=n的库存
        if ("y".equals(params.getString("cls_opts_type_2"))) {

            // is_rc=y的库存
            List<DataRowImpl> isRcList = bsLpnStocks.stream().filter(row -> "y".equals(row.getString("is_rc"))).collect(Collectors.toList());
            // is_rc=n的库存
            List<DataRowImpl> notRcList = bsLpnStocks.stream().filter(row -> "n".equals(row.getString("is_rc"))).collect(Collectors.toList());

            // For option "y" the result is stock with is_rc = y plus is_rc = n stock that the
            // part-red-card lookup returns; stock with any other is_rc value is dropped.
            DataRow rcCheckParams = DataRowImpl.create();
            rcCheckParams.setString("aorg_code", params.getString("org_code"));
            rcCheckParams.setString("amtrl_code", params.getString("mtrl_code"));
            // "_wms_mn_row_" is the value of WMS_MN_ROW_KEY; when present, customer and product
            // come from the document rather than params.
            if (params.exists("_wms_mn_row_")) {
                DataRow wmsMnRow = params.getObject("_wms_mn_row_", DataRow.class);
                rcCheckParams.setString("acust_code", wmsMnRow.getString("cust_code"));
                rcCheckParams.setString("aprod_code", wmsMnRow.getString("prod_code"));
            } else {
                rcCheckParams.setString("acust_code", params.getString("cust_code"));
                rcCheckParams.setString("aprod_code", params.getString("prod_code"));
            }
            rcCheckParams.setString("amn_code", params.getString("mn_code"));
            rcCheckParams.setString("amo_code", "");

            // The same part-red-card lookup as screenRcData, here used to keep matches instead of
            // excluding them.
            DataTable partRcDataTable = bsRcService.bsGetMtrlPartRcDataSet(rcCheckParams);
            if (partRcDataTable != null && !partRcDataTable.isEmpty()) {
                DataRow excludeRow = DataRowImpl.create();
                partRcDataTable.forEach(row -> excludeRow.setString(row.getString("lpn_id"), "y"));
                List<DataRowImpl> partRcRowList = notRcList.stream().filter(row -> excludeRow.exists(row.getString("lpn_id"))).collect(Collectors.toList());

                isRcList.addAll(partRcRowList);
            }


            return isRcList;
        }

        return bsLpnStocks;
    }

    /**
     * 过滤红牌的数据
     *
     * @param params
     * @param bsLpnStocks
     * @return
     */
    public List<DataRowImpl> screenRcData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // 是否检查红牌
        if (params.existsAndNotEmpty("is_check_rc") && "n".equals(params.getString("is_check_rc"))) {
            // is_check_rc=n skips the red-card exclusion; recommend sets it for pmn_type 3, 4 and
            // 5.
            return bsLpnStocks;
        }

        DataRow rcCheckParams = DataRowImpl.create();
        rcCheckParams.setString("aorg_code", params.getString("org_code"));
        rcCheckParams.setString("amtrl_code", params.getString("mtrl_code"));
        if (params.exists("_wms_mn_row_")) {
            DataRow wmsMnRow = params.getObject("_wms_mn_row_", DataRow.class);
            rcCheckParams.setString("acust_code", wmsMnRow.getString("cust_code"));
            rcCheckParams.setString("aprod_code", wmsMnRow.getString("prod_code"));
        } else {
            rcCheckParams.setString("acust_code", params.getString("cust_code"));
            rcCheckParams.setString("aprod_code", params.getString("prod_code"));
        }
        // amo_code is passed as an empty string.
        rcCheckParams.setString("amn_code", params.getString("mn_code"));
        rcCheckParams.setString("amo_code", "");

        // A null or empty result keeps all stock.
        DataTable dataTable = bsRcService.bsGetMtrlPartRcDataSet(rcCheckParams);

        if (dataTable == null || dataTable.isEmpty()) {
            return bsLpnStocks;
        }

        // 排除红牌的
        DataRow excludeRow = DataRowImpl.create();
        dataTable.forEach(row -> excludeRow.setString(row.getString("lpn_id"), "y"));

        // Stock whose lpn_id appears in the red-card result is removed.
        List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> excludeRow.notExists(row.getString("lpn_id"))).collect(Collectors.toList());
        return newBsLpnStocks;
    }

    /**
     * 获取LPN库存集合
     *
     * @param params
     * @return
     */
    private DataTable getBsLpnStockData(DataRow params) {

        logger.debug("------RECOMMEND：获取库存信息 - getBsLpnStockData");

        StringBuilder query = new StringBuilder();
        // The column list feeds every later filter: is_bonded, swh_dmd_type and the validity
        // flags, qlty_stat, is_rc, rma_code, lpn_qty and init_lqty are all read downstream.
        query.append("select bs_lpn_stock.global_id ,bs_lpn_stock.lpn_id ,bs_lpn_stock.org_code ,bs_lpn_stock.lpn ,bs_lpn_stock.lpn_type ,bs_lpn_stock.mtrl_code\n");
        query.append(" ,bs_lpn_stock.init_lqty ,bs_lpn_stock.lpn_qty ,bs_lpn_stock.loc_stat ,bs_lpn_stock.qlty_stat ,bs_lpn_stock.store_code ,bs_lpn_stock.storeloc_code\n");
        query.append(",bs_lpn_stock.sup_code ,bs_lpn_stock.lotno ,bs_lpn_stock.erp_lotno\n");
        query.append(",bs_lpn_stock.fifo_date\n");
        query.append(" ,bs_lpn_stock.exp_date ,bs_lpn_stock.cust_code ,bs_lpn_stock.is_scrap ,bs_lpn_stock.is_return ,bs_lpn_stock.is_useup ,bs_lpn_stock.msd_stat ,bs_lpn_stock.ext_lpn ,bs_lpn_stock.is_rc ,bs_lpn_stock.lpn_lock_type ,bs_lpn_stock.ref_lock_code ,bs_lpn_stock.sku_code \n");
        query.append(",bs_store.is_bonded \n");
        query.append(",bs_storeloc.swh_dev_code,bs_storeloc.storesub_code,bs_swh_dmd.swh_dmd_type,bs_storeloc.swh_devlayer_no,bs_storeloc.swh_loc_no \n");
        query.append(",bs_storeloc.swh_loc_layer,bs_storeloc.swh_area \n");
        query.append(",bs_storeloc.swh_loc_stat,bs_swh_dev.is_valid is_valid_dev,bs_swh_dmd.is_valid is_valid_dmd,bs_storeloc.is_valid is_valid_loc\n");
        query.append(",bs_swh_dmd.swh_dmd_code\n");

        // List mode adds display columns (names, SKU name, rack) that setReturnResultData does not
        // fetch again for type 2.
        if (2 == params.getInt("recommend_type")) {
            query.append(",bs_mtrl_sku_hd.sku_name\n");
            query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.is_use_sku\n");
            query.append(",bs_storeloc.storerack_code \n");
        }

        // 客退编码
        query.append(",bs_lpn_attr.lpnattr_value rma_code \n");

        query.append("from bs_lpn_stock\n");
        query.append("left join bs_store on bs_lpn_stock.store_code =bs_store.store_code and bs_lpn_stock.org_code =bs_store.org_code \n");
        query.append("left join bs_storeloc on bs_storeloc.org_code =bs_lpn_stock.org_code and bs_storeloc.store_code =bs_lpn_stock.store_code and bs_storeloc.storeloc_code =bs_lpn_stock.storeloc_code\n");
        query.append("left join bs_swh_dev on bs_storeloc.swh_dev_code =bs_swh_dev.swh_dev_code \n");
        query.append("left join bs_swh_dmd on bs_swh_dmd.swh_dmd_code =bs_swh_dev.swh_dmd_code \n");
        if (2 == params.getInt("recommend_type")) {
            query.append("inner join bs_mtrl on bs_mtrl.org_code =bs_lpn_stock.org_code and bs_mtrl.mtrl_code =bs_lpn_stock.mtrl_code\n");
            query.append("left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code=bs_lpn_stock.sku_code\n");
        }

        // The left join on lpnattr_type 1 adds rma_code; an LPN with more than one such attribute
        // row would appear once per row.
        query.append("left join bs_lpn_attr on bs_lpn_stock.lpn_id=bs_lpn_attr.lpn_id and bs_lpn_attr.lpnattr_type = 1 \n");

        // Only stock of the requested material that is not flagged is_return is read.
        query.append("where bs_lpn_stock.mtrl_code =:mtrl_code and bs_lpn_stock.is_return='n'\n");
        if (params.existsAndNotEmpty("pmn_type")) {
            int pmnType = params.getInt("pmn_type");
            // 只取单据仓库内的库存
            if (1 == pmnType || 2 == pmnType ||
                    6 == pmnType || 11 == pmnType)
            {
                // Document types 1, 2, 6 and 11 are limited to stock in the document's stores
                // through bs_mn_store.
                query.append("and exists (\n");
                query.append("select 1 from bs_mn_store where bs_mn_store.org_code =bs_lpn_stock.org_code and bs_mn_store.store_code =bs_lpn_stock.store_code\n");
                query.append("and bs_mn_store.mn_code =:mn_code\n");
                query.append(")\n");
            }
            // pmn_type 4 filters by the document supplier copied into params by recommend.
            if (4 == pmnType) {
                query.append(" and bs_lpn_stock.sup_code =:sup_code \n");
            }
            // Scrap receipts exclude stock already in the receiving store.
            if (5 == pmnType && BsUtils.checkColumnEquals(params, "pmn_io_type", new Object[]{2})) {
                query.append(" and bs_lpn_stock.store_code <>:inc_store_code \n");
            }

            // 客户定义：根据事务类别选项过滤
            if (6 == pmnType) {
                // 是否指定供应商
                if (params.existsAndNotEmpty("cls_opts_type_7")) {
                    // Option 7 "y" requires the stock supplier to equal the document supplier, or
                    // to be null when the document has none; options 6 and the customer follow the
                    // same pattern.
                    String checkSup = params.getString("cls_opts_type_7");
                    if (checkSup.equals("y")) {
                        if (params.existsAndNotEmpty("sup_code")) {
                            query.append(" and bs_lpn_stock.sup_code =:sup_code \n");
                        } else {
                            query.append(" and bs_lpn_stock.sup_code is null \n");
                        }
                    }
                }
                // 是否指定客户
                if (params.existsAndNotEmpty("cls_opts_type_6")) {
                    String checkSup = params.getString("cls_opts_type_6");
                    if (checkSup.equals("y")) {
                        if (params.existsAndNotEmpty("cust_code")) {
                            query.append(" and bs_lpn_stock.cust_code =:cust_code \n");
                        } else {
                            query.append(" and bs_lpn_stock.cust_code is null \n");
                        }
                    }
                }
            }
        }

        // 库存条件校验类型
        List<Long> checkTypeList = new ArrayList<>(Arrays.asList(
                1024L,
                4194304L,
                16384L,
                262144L,
                536870912L,
                134217728L,
                1073741824L
        ));

        // 是否检查红牌
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
            // The default code list is extended by red-card, exposure and LPN-lock codes unless
            // the matching is_check flag is "n"; a missing flag counts as "y".
            checkTypeList.add(4294967296L);
        }

        // 是否检查暴露超时
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_msd", "y"))) {
            checkTypeList.add(274877906944L);
        }

        // 是否检查LPN锁定
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            checkTypeList.add(8589934592L);
        }

        // pmn_type 3, 4 and 5 replace the whole list, so the red-card and exposure codes added
        // above are dropped and only the LPN-lock code is re-added when allowed.
        if (params.existsAndNotEmpty("pmn_type")) {
            int pmnType = params.getInt("pmn_type");
            if (3 == pmnType) {
                checkTypeList = new ArrayList<>(Arrays.asList(
                        1024L,
                        4194304L,
                        16384L,
                        1048576L,
                        536870912L,
                        134217728L,
                        1073741824L
                ));
                if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
                    checkTypeList.add(8589934592L);
                }
            }

            if (4 == pmnType) {
                checkTypeList = new ArrayList<>(Arrays.asList(
                        1024L,
                        4194304L,
                        16384L,
                        131072L,
                        536870912L,
                        1073741824L
                ));
                if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
                    checkTypeList.add(8589934592L);
                }
            }

            if (5 == pmnType) {
                checkTypeList = new ArrayList<>(Arrays.asList(
                        1024L,
                        4194304L,
                        16384L,
                        131072L,
                        1073741824L
                ));
                if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
                    checkTypeList.add(8589934592L);
                }
            }

            // 客户定义：根据事务类别选项确定校验类型
            if (6 == pmnType) {
                // 质量状态
                long checkQltyStat = 262144L;
                // Class option 1 picks the quality code: 3 and 4 select other codes, any other
                // value keeps the default. The value must parse as an integer or Integer.parseInt
                // throws.
                if (params.existsAndNotEmpty("cls_opts_type_1")) {
                    int clsQltyStat = Integer.parseInt(params.getString("cls_opts_type_1"));

                    if (3 == clsQltyStat) {
                        checkQltyStat = 1048576L;
                    }
                    if (4 == clsQltyStat) {
                        checkQltyStat = 131072L;
                    }
                }

                // 超期
                long checkOverdue = 274877906944L;
                if (params.existsAndNotEmpty("cls_opts_type_4")) {
                    String clsOver = params.getString("cls_opts_type_4");
                    if ("y".equals(clsOver)) {
                        checkOverdue = 549755813888L;
                    }
                    if (StringUtils.equals("yn", clsOver)) {
                        // Option 4 "yn" puts 0 in the list in place of an overdue code; option 3
                        // "yn" does the same for the scrap code.
                        checkOverdue = 0;
                    }
                }

                // 报废
                long checkSrap = 536870912L;
                if (params.existsAndNotEmpty("cls_opts_type_3")) {
                    String clsOver = params.getString("cls_opts_type_3");
                    if ("y".equals(clsOver)) {
                        checkSrap = 268435456L;
                    }
                    if (StringUtils.equals("yn", clsOver)) {
                        checkSrap = 0;
                    }
                }

                // For pmn_type 6 the list is rebuilt from the chosen codes and always includes the
                // LPN-lock code, regardless of is_check_lpn_lock_type.
                checkTypeList = new ArrayList<>(Arrays.asList(
                        1024L,
                        4194304L,
                        16384L,
                        1073741824L,
                        8589934592L,
                        checkQltyStat,
                        checkSrap,
                        checkOverdue
                ));
            }
        }

        // getConditionSql turns the code list into SQL conditions on bs_lpn_stock, appended after
        // the document-type filters.
        String conditionSql = bsLpnStockService.getConditionSql("bs_lpn_stock", checkTypeList.toArray(new Long[checkTypeList.size()]));
        query.append(conditionSql + "\n");

        if (5 == params.getInt("recommend_type")) {
            // In scan mode the scanned stock row decides whether the candidates are limited to its
            // device type.
            DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);

            // 扫描LPN所在储位的设备类型为2或3时，只推荐同设备类型的库存
            if (bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
                int validSwhDmdType = wmsSwhDevService.getSwhDmdTypeByStorelocCode(bsLpnStockRow);
                // Only device types 2 and 3 trigger the restriction; the type is bound as
                // valid_swh_dmd_type.
                if (2 == validSwhDmdType || 3 == validSwhDmdType) {
                    query.append("and bs_swh_dmd.swh_dmd_type =:valid_swh_dmd_type\n");
                    params.setInt("valid_swh_dmd_type", validSwhDmdType);

                    if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
                        // 只取当前外部LPN下的子LPN
                        DataRow checkTreeParams = DataRowImpl.create();
                        checkTreeParams.setString("lpn", bsLpnStockRow.getString("ext_lpn"));
                        checkTreeParams.setString("org_code", bsLpnStockRow.getString("org_code"));
                        // Collects the child external LPNs under the scanned row's ext_lpn; when
                        // some exist, candidates are restricted to stock whose ext_lpn is among
                        // them.
                        List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(checkTreeParams);

                        if (!extLpns.isEmpty()) {
                            query.append("and bs_lpn_stock.ext_lpn in (:ext_lpns)\n");
                            params.setObject("ext_lpns", extLpns);
                        }
                    }
                }
            }
        }

        // 料塔、亮灯货架或CTU推荐时，排除AGV预锁定的储位
        if (isRecommendTypeByTowerOrLs(params) || isRecommendTypeByCtu(params)) {
            // Device recommendations skip locations pre-locked in bs_agv_storeloc_prelock.
            query.append("and not exists (select 1 from bs_agv_storeloc_prelock where bs_agv_storeloc_prelock.org_code=bs_lpn_stock.org_code and bs_agv_storeloc_prelock.store_code=bs_lpn_stock.store_code and bs_agv_storeloc_prelock.storeloc_code=bs_lpn_stock.storeloc_code)\n");
        }

        // 按质量状态倒序
        if (BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{4})) {
            // Only pmn_type 4 orders the query, by qlty_stat descending.
            query.append("order by bs_lpn_stock.qlty_stat desc \n");
        }

        // current_date is bound to the server time before the query runs.
        params.setDate("current_date", masterDaoHelper.getServerDateTime());
        return masterDaoHelper.select(query.toString(), params);
    }

    /**
     * 设置推荐时使用的SKU和批次
     * 优先取当前单据物料行的值，其次取传入的值，都没有则为空
     *
     * @param params
     */
    private void setCheckMtrlAndSkuAndLotno(DataRow params) {

        // Resolution per field: the current material line's value, else the request's value, else
        // an empty string. Example: line SKU empty and request SKU K1 gives K1; line lot L2 and
        // request lot L9 gives L2.
        String skuCode = "";
        String lotno = "";

        // 当前单据物料行的sku和lotno
        if (params.existsAndNotNull(MN_MTRL_ROW_KEY)) {
            DataRow mnMtrlRow = params.getObject(MN_MTRL_ROW_KEY, DataRow.class);
            if (mnMtrlRow.existsAndNotEmpty("sku_code")) {
                skuCode = mnMtrlRow.getString("sku_code");
            }
            if (mnMtrlRow.existsAndNotEmpty("lotno")) {
                lotno = mnMtrlRow.getString("lotno");
            }
        }

        // 前端会传值
        if (params.existsAndNotEmpty("sku_code") && StringUtils.isBlank(skuCode)) {
            skuCode = params.getString("sku_code");
        }
        // 前端会传值
        if (params.existsAndNotEmpty("lotno") && StringUtils.isBlank(lotno)) {
            lotno = params.getString("lotno");
        }

        // 最终设置相关的值
        params.setString("sku_code", skuCode);
        // Both keys are always written, so later steps see the resolved values and never stale
        // ones.
        params.setString("lotno", lotno);
    }

    /**
     * 从锁料队列获取推荐信息
     *
     * @param params 参数
     * @param num    推荐条数
     * @return 返回锁料的LPN库存
     */
    private DataTable getLockQueueRecommendInfo(DataRow params, int num) {
        // Looks up LPNs already queued for locking for this request, returning at most num of
        // them.
        return wmsSwhDevService.getLockQueueRecommendInfo(params, num);
    }

    /**
     * 推荐料塔和亮灯货架的LPN供后续锁料使用
     *
     * @param params
     */
    private void recommendTowerOrLs(DataRow params) {
        logger.debug("------RECOMMEND：推荐料塔和亮灯货架锁料LPN - recommendTowerOrLs");
        // The table is stored under RESULT_KEY; setReturnResultData then combines it with the
        // bulk, swh and bad lists left in params.
        params.setObject(RESULT_KEY, recommendList(params));
    }

    /**
     * 推荐CTU的LPN供后续锁料使用
     *
     * @param params
     */
    private void recommendCtu(DataRow params) {
        logger.debug("------RECOMMEND：推荐CTU锁料LPN - recommendCtu");
        // Same as recommendTowerOrLs; recommend_type 4 makes the filters and setReturnResultData
        // take their CTU branches.
        params.setObject(RESULT_KEY, recommendList(params));
    }

    /**
     * 判断当前推荐的是否是料塔或亮灯货架
     *
     * @param params
     * @return
     */
    private boolean isRecommendTypeByTowerOrLs(DataRow params) {
        // A missing or empty recommend_type counts as not type 3.
        return params.existsAndNotEmpty("recommend_type") && 3 == params.getInt("recommend_type");
    }

    /**
     * 判断当前推荐的是否是CTU
     *
     * @param params
     * @return
     */
    private boolean isRecommendTypeByCtu(DataRow params) {
        // A missing or empty recommend_type counts as not type 4.
        return params.existsAndNotEmpty("recommend_type") && 4 == params.getInt("recommend_type");
    }

    /**
     * 获取物料、批次或LPN的描述
     *
     * @param lpnStockRow
     * @return
     */
    protected String getLpnOrMtrlOrLotnoColumnDesc(DataRow lpnStockRow) {
        // Returns the label used in the bonded scan errors; it pairs with getLpnOrMtrlOrLotno, and
        // both branch on the material's mg_type, scan_lpn_type and lpn_type in the same way.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            // For mg_type 1 a scan of type 1 names the LPN column; other scan types describe the
            // scanned label via bs.msg.2160 when lpn_type is 2, and via bs.msg.0606 otherwise.
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return messageHelper.getColumn("lpn");
                } else {
                    if (2 == lpnStockRow.getInt("lpn_type")) {
                        return messageHelper.getAsFormat("bs.msg.2160",
                                DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn")),
                                lpnStockRow.getString("mtrl_code"), formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date")));
                    } else {
                        return messageHelper.getAsFormat("bs.msg.0606", DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn")));
                    }
                }
            } else {
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return messageHelper.getAsFormat("bs.msg.2160", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date")));
                } else {
                    return messageHelper.getColumn("lpn");
                }
            }
        } else {
            // mg_type 2 names the material column; any other non-1 type names material and lot.
            if (2 == bsMtrlRow.getInt("mg_type")) {
                return messageHelper.getColumn("mtrl_code");
            } else {
                return messageHelper.getColumn("mtrl_code") + messageHelper.get("common.colon") + lpnStockRow.getString("mtrl_code") + messageHelper.get("common.stopsign") + messageHelper.getColumn("lotno");
            }
        }
    }

    /**
     * 获取物料、批次或LPN的值
     *
     * @param lpnStockRow
     * @return
     */
    protected String getLpnOrMtrlOrLotno(DataRow lpnStockRow) {
        // Returns the value that goes with the label from getLpnOrMtrlOrLotnoColumnDesc: scanned
        // label, lpn_qty for lpn_type 2, the LPN, the material code or the lot.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return lpnStockRow.getString("scan_lpn");
                } else {
                    if (2 == lpnStockRow.getInt("lpn_type")) {
                        return lpnStockRow.getString("lpn_qty");
                    } else {
                        return lpnStockRow.getString("lpn");
                    }
                }
            } else {
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return lpnStockRow.getString("lpn_qty");
                } else {
                    return lpnStockRow.getString("lpn");
                }
            }
        } else {
            if (2 == bsMtrlRow.getInt("mg_type")) {
                return lpnStockRow.getString("mtrl_code");
            } else {
                return lpnStockRow.getString("lotno");
            }
        }
    }

    /**
     * 判断单据类型是否为pmn_type=1
     *
     * @param params 传参对象
     * @return 返回判断结果
     */
    private boolean isMnProd(DataRow params) {
        // True only for pmn_type 1.
        return BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{1});
    }

    /**
     * 根据用户权限控制对mtrlDt进行过滤数据
     *
     * @param params
     * @param mtrlDt
     * @return
     */
    public List<DataRowImpl> screenMtrlUserPower(DataRow params, List<DataRowImpl> mtrlDt) {
        // A null or empty list is returned as-is; otherwise the result is always a new list, so
        // callers may reassign or change it freely.
        if (CollectionUtils.isEmpty(mtrlDt)) {
            return mtrlDt;
        }
        // 需要校验用户物料权限时才过滤
        if (params.exists(CHECK_USER_MTRL_FLG)) {
            // Filtering runs only when the CHECK_USER_MTRL_FLG key exists, whatever its value; the
            // distinct material codes are checked in one call for the current user.
            List<String> mtrlCodes = mtrlDt.stream().map(row -> row.getString("mtrl_code")).distinct().collect(Collectors.toList());

            DataRow checkPowerParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code"});
            checkPowerParams.setObject("auser_ctl_item", 3);
            checkPowerParams.setObject("auser_code", requestHelper.getUser().getUserCode());
            checkPowerParams.setObject("amtrl_codes", mtrlCodes);

            DataTable dataTable = this.bsService.bsGetMtrlUserPower(checkPowerParams);
            // filterMtrlPowerData keeps the line rows whose material the user may handle.
            Collection<DataRowImpl> dataRows = BsUtils.filterMtrlPowerData(mtrlDt, dataTable);
            return new ArrayList<>(dataRows);
        }
        return new ArrayList<>(mtrlDt);
    }

    /**
     * 获取客户定义单据事务类别的选项值，未设置的选项取默认值
     *
     * @param params
     * @return
     */
    public DataRow getWmsMnCustomTranClsOptTypeAndValue(DataRow params) {
        // Reads the document's transaction class options and returns them as cls_opts_type_N keys,
        // filling unset options with defaults: option 1 becomes 2, options 2 to 7 become "n".
        String prefix = "cls_opts_type_";
        // Called with the wms_mn row itself; org_code and pmn_code are copied so the document can
        // be looked up again for its codes.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "pmn_code"});
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", queryParams, 1L);
        queryParams.setObject("sup_code", wmsMnRow.getObject("sup_code"));
        queryParams.setObject("cust_code", wmsMnRow.getObject("cust_code"));
        queryParams.setObject("prod_code", wmsMnRow.getObject("prod_code"));
        queryParams.setObject("tran_cls_code", wmsMnRow.getObject("tran_cls_code"));
        String querySql = "select cls_opts_type,cls_opts_value from wms_tran_cls_opts where org_code =:org_code and tran_cls_code =:tran_cls_code";
        DataTable clsOptDataTable = masterDaoHelper.select(querySql, queryParams);
        DataRow checkOptRow = DataRowImpl.create();
        // Each option row becomes one key: an option type of 5 becomes cls_opts_type_5; a
        // duplicate type overwrites the earlier value.
        clsOptDataTable.forEach(clsRow -> checkOptRow.setObject(prefix + clsRow.getObject("cls_opts_type"),
                clsRow.getObject("cls_opts_value")));
        if (checkOptRow.notExistsOrIsEmpty("cls_opts_type_1")) {
            checkOptRow.setObject("cls_opts_type_1", 2);
        }
        if (checkOptRow.notExistsOrIsEmpty("cls_opts_type_2")) {
            checkOptRow.setObject("cls_opts_type_2", "n");
        }
        if (checkOptRow.notExistsOrIsEmpty("cls_opts_type_3")) {
            checkOptRow.setObject("cls_opts_type_3", "n");
        }
        if (checkOptRow.notExistsOrIsEmpty("cls_opts_type_4")) {
            checkOptRow.setObject("cls_opts_type_4", "n");
        }
        if (checkOptRow.notExistsOrIsEmpty("cls_opts_type_5")) {
            checkOptRow.setObject("cls_opts_type_5", "n");
        }
        if (checkOptRow.notExistsOrIsEmpty("cls_opts_type_6")) {
            checkOptRow.setObject("cls_opts_type_6", "n");
        }
        if (checkOptRow.notExistsOrIsEmpty("cls_opts_type_7")) {
            checkOptRow.setObject("cls_opts_type_7", "n");
        }
        return checkOptRow;
    }

    /**
     * 取数值，为空时返回0
     *
     * @param dataRow    dataRow
     * @param columnCode columnCode
     * @return 返回值
     */
    private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        // Returns BigDecimal.ZERO when the column is missing or empty, so an unset mn_qty compares
        // as zero.
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }
}
