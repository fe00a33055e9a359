package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInStorePartByLpnService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;
import java.util.Collections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

// 流程之智能仓库设备单扫描外部LPN
public class WmsSwhDevByLpnService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    protected BsLpnStockService bsLpnStockService;
    @Autowired
    protected BsOrgPrmService bsOrgPrmService;
    @Autowired
    protected BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    protected BsLpnCommonService bsLpnCommonService;
    @Autowired
    protected BsService bsService;
    @Autowired
    protected WmsStrategyService wmsStrategyService;
    @Autowired
    protected BsRcService bsRcService;
    @Autowired
    protected WmsServiceIntercept wmsServiceIntercept;
    @Autowired
    protected WmsInStorePartByLpnService wmsInStorePartByLpnService;
    @Autowired
    protected WmsMnRecommendService wmsMnRecommendService;
    @Autowired
    protected WmsTsHdCustomService wmsTsHdCustomService;
    @Autowired
    protected WmsMsdManageService wmsMsdManageService;
    @Autowired
    protected WmsSwhDevService wmsSwhDevService;
    @Autowired
    protected WmsSwhDevApiService wmsSwhDevApiService;
    @Autowired
    protected WmsMnMpCountService wmsMnMpCountService;
    @Autowired
    protected WmsMnMpQueueService wmsMnMpQueueService;
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    @Autowired
    private WmsMoCommonService wmsMoCommonService;
    @Autowired
    private FormatHelper formatHelper;

    // 事务操作表名：recommend_dt_table--推荐结果表  wms_mn_mtrl_dt_table--监控出库物料
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";
    private static final String RECOMMEND_DT_TABLE = "recommend_dt_table";
    protected static final String BS_LPN_STOCK_TABLE = "bs_lpn_stock_table";
    protected static final String CHECK_USER_MTRL_FLG = "is_check_user_mtrl_power_for_mn_mp";
    private static final String SPLIT_OUT_QTY = "split_out_qty";
    private static final String NEED_LPN_QTY = "need_Lpn_qty";


    protected static final String SPLIT_FLAG = "split_flag";


    /**
     * 流程-事务之智能仓库设备单推荐
     * <p>
     * 取选中的出库物料记录，将其物料、主料及唯一码提取到推荐参数中
     * <p>
     * 操作：调用监控出货推荐服务推荐结果传出
     *
     * @param params
     * @return
     */
    public DataRow getRecommendDt(DataRow params) {
        DataRow recParams = DataRowImpl.create();
        // Type 2 is the list recommendation. getRecommendOne uses type 1 for a single result.
        recParams.setInt("recommend_type", 2);
        BsUtils.copyNotBlankValue(params, recParams, "org_code", "pmn_code", "store_code", "storesub_code", CHECK_USER_MTRL_FLG);
        DataRow selectRow = getSelectTableRow(params);
        recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
        recParams.setString("main_code", selectRow.getString("main_code"));
        // A blank main_code falls back to the material code itself.
        if (selectRow.notExistsOrIsEmpty("main_code")) {
            recParams.setString("main_code", selectRow.getString("mtrl_code"));
        }
        // rma_code is passed whenever the key exists, even if its value is empty.
        if (selectRow.exists("rma_code")) {
            recParams.setObject("rma_code", selectRow.getObject("rma_code"));
        }
        BsUtils.copyNotBlankValue(params, recParams, "is_check_rc", "is_check_msd");
        DataRow recDataRow = wmsMnRecommendService.recommend(recParams);
        DataRow result = DataRowImpl.create();
        // Only the recommender's _result_ is returned, under recommend_dt_table. Any other output
        // of the recommender is dropped.
        result.setObject(RECOMMEND_DT_TABLE, recDataRow.getObject("_result_"));
        return result;
    }

    /**
     * 【通用】获取选中的出库物料记录信息
     *
     * @param params
     * @return
     */
    protected DataRow getSelectTableRow(DataRow params) {
        DataTable dataTable = params.getObject(WMS_MN_MTRL_DT_TABLE, DataTable.class);
        // The first row is treated as the selected record. The table must be present and hold at
        // least one row.
        return dataTable.get(0);
    }

    /**
     * 【通用】事务之设备单选择物料步骤流程检查
     *
     * @param params
     * @param mtrlDtTable
     */
    protected void checkStepSelectMtrlTableCommon(DataRow params, DataTable mtrlDtTable) {
        // ref_code is set before the validations, so it is present even when one of the checks
        // below throws.
        params.setString("ref_code", params.getString("mn_code"));
        if (params.notExists(WMS_MN_MTRL_DT_TABLE)) {
            throw new BusinessException(messageHelper.get("wms.msg.0472"));
        }

        // 获取选中的物料记录信息row
        DataTable selectMtrlDtTable = params.getObject(WMS_MN_MTRL_DT_TABLE, DataTable.class);
        if (selectMtrlDtTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("wms.msg.0472"));
        }
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        //  剩余物料数据为空
        if (mtrlDtTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("wms.msg.0472"));
        }
        String mtrlCode = selectMtrlDtRow.getString("mtrl_code");
        // A match needs both mtrl_code and main_code equal. The same material under a different
        // main_code counts as not present.
        boolean existMtrlCodeFlag = mtrlDtTable.stream()
                .anyMatch(row -> row.getString("mtrl_code").equals(selectMtrlDtRow.getString("mtrl_code"))
                        && row.getString("main_code").equals(selectMtrlDtRow.getString("main_code")));
        // 选中的物料不在剩余物料中时，改选剩余物料的第一条
        if (!existMtrlCodeFlag) {
            // The selected row is swapped for the first remaining row, renumbered to rownum "1".
            // From here on, the first row of wms_mn_mtrl_dt_table is this replacement. The cast
            // requires remaining rows to be DataRowImpl instances.
            DataRow row = mtrlDtTable.get(0);
            selectMtrlDtTable.remove(0);
            row.setString("rownum", "1");
            selectMtrlDtTable.add((DataRowImpl) row);
            mtrlCode = row.getString("mtrl_code");
        }

        // An mtrl_code already in params wins over the selected or replacement row.
        if (params.notExistsOrIsEmpty("mtrl_code")) {
            params.setString("mtrl_code", mtrlCode);
        }
        // mg_type for later steps is taken from the bs_mtrl row that checkData returns.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
    }


    /**
     * 流程-事务之智能仓库设备单推荐（单条）
     * <p>
     * ①如果是重新推荐，使用重新推荐的物料、主料及唯一码；
     * ②否则，使用指定的唯一码，以及选中的出库物料记录或指定的SKU、批号
     * <p>
     * 操作：调用监控出货推荐服务，推荐结果写入参数 _recommend_result_
     *
     * @param params
     */
    public void getRecommendOne(DataRow params) {
        DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 1);
        BsUtils.copyNotBlankValue(params, recParams, "org_code", "pmn_code", CHECK_USER_MTRL_FLG);
        // A re-recommend form (rec_mtrl_code present) takes precedence over check_rma_code and the
        // selected row.
        if (params.existsAndNotEmpty("rec_mtrl_code")) { // 如果“当前界面”步骤是重新推荐弹出表单
            recParams.setString("mtrl_code", params.getString("rec_mtrl_code"));
            recParams.setString("main_code", params.getString("rec_main_code"));
            if (params.exists("rec_rma_code")) {
                recParams.setString("rma_code", params.getString("rec_rma_code"));
            }
        } else {
            // check_rma_code is sent both as rma_code and as check_rma_code, so the recommender is
            // limited to that one unique code.
            if (params.exists("check_rma_code")) { // 如果传入了要推荐的唯一码，则只推荐该唯一码
                recParams.setObject("rma_code", params.getObject("check_rma_code"));
                recParams.setObject("check_rma_code", params.getObject("check_rma_code"));
            }
            // 未指定SKU和批号时，取选中的出库物料记录
            if (!params.exists("sel_sku_code") && !params.exists("sel_lotno")) {
                DataRow selectRow = getSelectTableRow(params);
                recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
                recParams.setString("main_code", selectRow.getString("main_code"));
            } else {
                recParams.setString("mtrl_code", params.getString("mtrl_code"));
                recParams.setString("main_code", params.getString("main_code"));
                recParams.setString("sku_code", params.getString("sel_sku_code"));
                recParams.setString("lotno", params.getString("sel_lotno"));
            }
        }

        DataRow recDataRow = wmsMnRecommendService.recommend(recParams);
        // The result is written back into params instead of being returned.
        params.setObject("_recommend_result_", recDataRow.getObject("_result_"));
    }
    /**
     * 流程-智能仓库设备单之选择出库方式步骤检查
     * <p>
     * <p>
     * ①验证当前选中的出库方式是否存在于当前客户配置策略中
     *
     * @param params
     */
    public void checkStepSelectMnOutWay(DataRow params) {

        // 根据当前出库方式，验证是否存在于当前客户启用的策略中
        switch (params.getString("mn_out_way")) {
            case "tower"://塔仓发车监控：先验证当前出库方式
                if (!wmsStrategyService.isUsedTowerByStrategy(params, null)) { // 在当前客户配置策略中不存在的提示
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[]{messageHelper.get("bsp122.1")}));
                }
                break;
            case "smart_center_store"://智能中心库发车

                if (!wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null)) { // 在当前客户配置策略中不存在的提示
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[]{messageHelper.get("bsp122.7")}));
                }
                break;
            case "ctu"://ctu出库
                if (!wmsStrategyService.isUsedCtuShelfByStrategy(params, null)) { // 在当前客户配置策略中不存在的提示
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[]{messageHelper.get("bsp122.4")}));
                }
                break;
            case "light_shelf"://电子灯轨出库
                if (!wmsStrategyService.isUsedLightShelfByStrategy(params, null)) { // 在当前客户配置策略中不存在的提示
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[]{messageHelper.get("bsp122.2")}));
                }
                break;
            case "induct_shelf"://提升机出库
                if (!wmsStrategyService.isUsedInductShelfByStrategy(params, null)) { // 在当前客户配置策略中不存在的提示
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[]{messageHelper.get("bsp122.6")}));
                }
                break;
            // Both light modes pass if either the light shelf or the lift shelf strategy is
            // enabled. They fail only when neither is.
            case "light_on_all": //电子标签亮灯发车：验证2者
            case "light_off_all":
                boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
                boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
                if (!isUseLightShelf && !isUseInductShelf) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                            new Object[]{messageHelper.get("bsp122.2") + messageHelper.get("common.stopsign") + messageHelper.get("bsp122.6")}));
                }
                break;
            default:
                // Any other out way is rejected. mn_out_way must be non-null, because a switch on
                // a null String throws NullPointerException before reaching this branch.
                throw new BusinessException("不支持当前出库方式：" + params.getString("mn_out_way"));
        }
    }

    /**
     * 流程-智能仓库设备单（按物料）之选择出库方式步骤检查
     * <p>
     * <p>
     * ①验证当前选中的出库方式是否存在于当前客户配置策略中
     *
     * @param params
     */
    public void checkStepSelectMnOutWayByMtrl(DataRow params) {
        // 获取配置：智能仓库设备类型
        wmsStrategyService.getBsPrmUsedSwhDevTypeStrategy(params, null);

        // 根据当前出库出库方式，验证是否存在于当前客户启用的策略中
        switch (params.getString("mn_out_way")) {
            // The by-material flow accepts only ctu.
            case "ctu"://ctu出库

                if (!wmsStrategyService.isUsedCtuShelfByStrategy(params, null)) { // 在当前客户配置策略中不存在的提示
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[]{messageHelper.get("bsp122.4")}));
                }
                break;
            default:
                throw new BusinessException("不支持当前出库方式：" + params.getString("mn_out_way"));
        }
    }

    /**
     * 流程-事务之智能仓库设备单-按物料扫描外部LPN步骤流程检查
     * <p>
     * <p>
     * ①同扫描外部LPN检查，另外验证LPN登记信息
     *
     * @param params
     */
    public void checkStepScanExtLpnByMtrl(DataRow params) {
        // "n" marks the by-material flow, which adds the LPN registration check. The plain flow
        // passes "y".
        checkStepScanExtLpn(params, "n");
    }

    /**
     * 流程-事务之智能仓库设备单检查扫描外部LPN步骤流程检查
     *
     * @param params
     */
    public void checkStepScanExtLpn(DataRow params) {
        checkStepScanExtLpn(params, "y");
    }


    /**
     * 设备出入库单扫描条码检查：根据扫描条码类型，将条码值写入检查参数
     *
     * @param params
     * @param checkParams
     * @param mnMtrlTable
     */
    protected void checkForScanCode(DataRow params, DataRow checkParams, DataTable mnMtrlTable) {
        // 获取当前扫描条码值
        String scanCodeValue = getScanCodeValue(params);

        /**
         * 1、如果当前扫描条码类型为物料
         * 1.0、根据条码类型获取本条码相应值并传入入参中
         * 1.1、如果物料不存在于要出库物料表中：物料属于当前单据时提示 wms.msg.0397，否则提示 wms.msg.0396，并终止流程
         * 1.2、如果物料存在于要出库物料表中，继续执行后续检查
         * 2、如果当前扫描条码类型为指定库位,根据条码类型获取库位CODE值并传入入参中
         * 3、如果当前扫描条码类型为外部包装标识,根据条码类型获取外部包装识别符值并传入入参中
         */
        if (isScanCodeType(params, "mtrl_code")) {
            // 1.0、根据条码类型获取本条码相应值并传入入参中
            checkParams.setString("mtrl_code", scanCodeValue);
            // 1.1、如果物料不存在于要出库物料表中，提示并终止流程
            boolean hasMtrlCode = mnMtrlTable.stream().anyMatch(row -> row.getString("mtrl_code").equals(scanCodeValue));
            if (!hasMtrlCode) {
                String sql = "select 1 from bs_mn_mtrl where org_code=:org_code and mn_code=:mn_code and mtrl_code=:mtrl_code";
                // The SQL binds org_code and mn_code from checkParams, so the caller must have put
                // them there. The lookup distinguishes material that is on this order but no
                // longer in the remaining table (0397) from material not on the order at all
                // (0396).
                if (masterDaoHelper.hasData(sql, checkParams)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0397", new Object[]{scanCodeValue, getPmnTypeName(params), params.getString("mn_code")}));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0396", new Object[]{scanCodeValue, getPmnTypeName(params), params.getString("mn_code")}));
                }
            }
            // 1.2、如果物料存在于要出库物料表中，继续执行后续检查
        } else if (isScanCodeType(params, "storeloc_code")) {
            // 2、如果当前扫描条码类型为指定库位,根据条码类型获取库位CODE值并传入入参中
            checkParams.setString("storeloc_code", scanCodeValue);
        } else if (isScanCodeType(params, "ext_lpn")) {
            // 3、如果当前扫描条码类型为外部包装标识,根据条码类型获取外部包装识别符值并传入入参中
            checkParams.setString("ext_lpn", scanCodeValue);
        }

    }

    /**
     * 流程-智能仓库设备单之检查扫描外部LPN步骤流程检查
     * <p>
     * ①如果单据类型为报废出库，执行报废的扫描检查
     * 2、检查外部包装标识
     * 3、按物料扫描时，检查LPN登记信息
     * 4、根据LPN树，判断托盘是否存在于出库单、入库单、未完成的收货单或入库确认单中
     *
     * @param params
     * @param isMgTypeLpn
     */
    private void checkStepScanExtLpn(DataRow params, String isMgTypeLpn) {
        int pmnType = params.getInt("pmn_type");
        // Scrap outbound (pmn_type 5 with pmn_io_type 2) is fully handled by the scrap check and
        // returns early. No external LPN check below runs for it.
        if (5 == pmnType && 2 == params.getInt("pmn_io_type")) {
            // 1、如果单据类型为报废出库，执行报废的扫描检查
            checkStepScanExtLpnByScrap(params, isMgTypeLpn);
            return;
        }

        // A missing or empty ext_lpn passes without any check.
        if (params.existsAndNotEmpty("ext_lpn")) {
            String extLpn = params.getString("ext_lpn");


            // 2、检查外部包装标识
            bsLpnCommonService.checkPackLpn(extLpn, params.getString("org_code"));

            // 3、按物料扫描时，检查LPN登记信息
            if ("n".equals(isMgTypeLpn)) {
                DataRow lpnRegParams = DataRowImpl.create();
                lpnRegParams.setString("lpn", extLpn);
                // The registration check runs only on the by-material path ("n") and only accepts
                // registrations with lpn_use_type 2.
                lpnRegParams.setObject("_stat_values_in_lpn_use_type", Collections.singletonList(2));
                checkHelper.checkData("bs_lpn_reg", lpnRegParams, 33L);
            }
            /**
             * 4、根据LPN树，判断托盘是否存在于未完成的单据中
             */
            DataRow selParams = DataRowImpl.create();
            // The tree queries bind aorg_code and lpn_o. org_code and pmn_code are copied
            // separately only when not blank, and pmn_code is what the type-11 narrowing relies
            // on.
            selParams.setString("aorg_code", params.getString("org_code"));
            selParams.setString("lpn_o", extLpn);
            BsUtils.copyNotBlankValue(params, selParams, "org_code", "pmn_code");
            // 获取LPN树节点路径
            String sql = "select node_path from bs_lpn_tree where org_code=:aorg_code and lpn=:lpn_o";
            DataRow oneRow = masterDaoHelper.selectOne(sql, selParams);
            // An LPN with no tree row skips all of steps 4.1 to 4.4. The only checks it gets are
            // checkPackLpn and, on the by-material path, the registration check.
            if (oneRow == null) {
                // 没有LPN树则不检查
                return;
            } else {
                // The trailing % turns node_path into a prefix match, so every tree query below
                // covers the scanned LPN and all nodes nested under it, not just the LPN itself.
                selParams.setString("node_path", oneRow.getString("node_path") + "%");

                // 4.1、近半年内托盘存在于出库单中，且已拣选则不允许操作
                StringBuilder query = new StringBuilder();
                // max() over the group makes ld_flg 1 when any LPN of that order has
                // lpn_mp_stat=2, and 0 otherwise.
                query.append("select b.mn_code,b.mn_src_type,max(case when b.lpn_mp_stat=2 then 1 else 0 end ) ld_flg\n");
                query.append("from bs_lpn_stock a\n");
                query.append("inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id =b.lpn_id\n");
                query.append("where exists(\n");// 满足LPN树
                query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
                query.append(")\n");
                query.append("and a.loc_stat =2\n");
                // Only outbound records from the last 180 days, counted from database server time,
                // are considered.
                selParams.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));// 过去半年
                query.append("and b.mn_out_date>=:mn_out_date\n");
                query.append("and b.lpn_mp_stat in(1,2,4,6) group by b.mn_code,b.mn_src_type\n");

                DataRow dsOutRow = masterDaoHelper.selectOne(query.toString(), selParams);
                // When the LPN tree appears on a recent outbound order, only the picked flag
                // decides the outcome. The in-store, receipt and store-confirm checks in the else
                // branch are then skipped, even when ld_flg is 0.
                if (dsOutRow != null) {
                    if ("1".equals(dsOutRow.getString("ld_flg"))) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0964", new Object[]{extLpn}));
                    }
                } else {
                    // 4.2、托盘下存在在库物料则不允许操作
                    query = new StringBuilder();
                    query.append("select 1 from bs_lpn_stock a\n");
                    query.append("where exists(\n");// 满足LPN树
                    query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
                    query.append(")\n");
                    query.append("and a.loc_stat=1 " + " and a.lpn_qty>0\n");
                    boolean hasInStoreMtrl = masterDaoHelper.hasData(query.toString(), selParams);
                    // 单据类型为11时，在库物料已在当前单据创建后出库过则允许操作
                    if (hasInStoreMtrl && 11 == pmnType) {
                        query.append("and exists (\n");
                        query.append("  select 1 from bs_mn_lpn b where a.lpn_id =b.lpn_id and b.mn_code =:pmn_code and b.lpn_out_stat =1\n");
                        query.append("  and b.mn_out_date between :before_date and :after_date\n");
                        query.append(")\n");
                        // If pmn_code is blank or no wms_mn row comes back, the un-narrowed result
                        // stands and any in-store stock still blocks the scan.
                        if (selParams.existsAndNotEmpty("pmn_code")) {
                            DataRow wmsMnRow = checkHelper.checkData("wms_mn", selParams, 0L);
                            if (wmsMnRow != null) {
                                selParams.setDate("before_date", wmsMnRow.getDate("created_date"));
                                // The upper bound is server time plus one day, so outbound records
                                // made today fall inside the between range.
                                selParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
                                hasInStoreMtrl = !masterDaoHelper.hasData(query.toString(), selParams);
                            }
                        }
                    }
                    if (hasInStoreMtrl) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0965", new Object[]{extLpn}));
                    }

                    // 4.3、托盘存在于未完成的收货单中则不允许操作
                    query = new StringBuilder();
                    query.append("select 1 from wms_ro_lpn_dt a\n");
                    query.append("inner join wms_ro_hd b on a.org_code=b.org_code and a.ro_code=b.ro_code\n");
                    query.append("where exists(\n");// 满足LPN树
                    query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
                    query.append(")\n");
                    // Only open receipts (ro_stat=1) with LPN lines in status 0 or 1 block the
                    // scan.
                    query.append("and b.ro_stat =1 " + " and a.ro_lpn_stat in(0,1)\n");
                    if (masterDaoHelper.hasData(query.toString(), selParams)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", new Object[]{extLpn}));
                    }
                    // 4.4、近半年内托盘存在于未确认的入库确认单中则不允许操作
                    query = new StringBuilder();
                    query.append("select 1 from wms_store_cfm_dt  a\n");
                    query.append("inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code\n");
                    query.append("where exists(\n");// 满足LPN树
                    query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
                    query.append(")\n");
                    query.append("and b.is_scfm='n'\n");
                    // This uses the same 180-day window as 4.1, but here it is applied to the
                    // detail row's created_date. It also reuses message 0966 from the receipt
                    // check.
                    selParams.setDate("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));// 过去半年
                    query.append("and a.created_date>=:created_date\n");
                    if (masterDaoHelper.hasData(query.toString(), selParams)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", new Object[]{extLpn}));
                    }
                }
            }

        }
    }
}
