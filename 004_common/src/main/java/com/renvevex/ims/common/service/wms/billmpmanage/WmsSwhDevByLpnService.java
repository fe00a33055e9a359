/*
 * Validates and records the steps of a bill issuing flow that hands stock to smart-warehouse
 * devices (towers, smart center stores, light shelves, induct shelves) and picks stock by scanning
 * LPNs, pack LPNs, material codes or storage locations. Every public step reads and writes one
 * mutable DataRow params, so keys set by one step (ref_code, swh_lotno, is_run_lock_lpn,
 * sel_sku_code, sel_lotno, need_Lpn_qty, split_flag, over_msg, is_save) steer the steps after it.
 * Checks stop the flow with BusinessException, or with ClientConfirmException, whose flag key
 * (pack_lpn_out_flag, over_flag) must come back set to something other than empty or n to pass.
 * Save methods write wms_swh_queue, bs_lpn_stock, bs_mn_lpn, wms_mn, registration, tree and log
 * tables; several protected methods return fixed defaults a subclass can override.
 */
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
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import java.util.ArrayList;
import java.util.stream.Collectors;
import com.renvevex.ims.fa.core.util.NumberUtils;
import java.math.BigDecimal;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import java.util.Arrays;
import org.apache.commons.collections4.CollectionUtils;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import java.util.Collection;

// 流程之智能仓库设备单扫描外部LPN
public class WmsSwhDevByLpnService extends BaseService {

    /**
     * Writes the need-quantity trace in getMaxNeedQtyByCurPmn and records device API failures that
     * saveByLightOffOneStoreloc catches and continues past.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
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
    /**
     * Recommendation service: called with recommend_type 1, 2 or 5 by the recommend and
     * LPN-validation methods, and used to screen MSD-overdue, bad and user-restricted stock rows
     * out of the stock lists.
     */
    @Autowired
    protected WmsMnRecommendService wmsMnRecommendService;
    @Autowired
    protected WmsTsHdCustomService wmsTsHdCustomService;
    @Autowired
    protected WmsMsdManageService wmsMsdManageService;
    /**
     * wmsSwhDevService supplies queue, lock, demand-code and light-colour lookups;
     * wmsSwhDevApiService below sends the device commands themselves (take out, cancel take out,
     * light on, light off).
     */
    @Autowired
    protected WmsSwhDevService wmsSwhDevService;
    @Autowired
    protected WmsSwhDevApiService wmsSwhDevApiService;
    /**
     * Supplies the bill material detail tables: a production form (getWmsMnMpMtrlDtTable) and a
     * form for other bill types (getWmsMnMpMtrlDtTableForOther), plus the table used to list
     * box-managed materials.
     */
    @Autowired
    protected WmsMnMpCountService wmsMnMpCountService;
    /**
     * Writes the queue, virtual-store queue, material transaction and location transaction records
     * during the save steps.
     */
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
    /**
     * Key under which getRecommendDt returns the recommendation rows. WMS_MN_MTRL_DT_TABLE above
     * is the key of the selected bill-material table, whose first row is treated as the current
     * selection.
     */
    private static final String RECOMMEND_DT_TABLE = "recommend_dt_table";
    /**
     * Names the result key that the stock list queries getWmsMnBsLpnStockDt and
     * getWmsMnBsLpnStockDtByMtrl fill; they write the same text as a literal.
     */
    protected static final String BS_LPN_STOCK_TABLE = "bs_lpn_stock_table";
    /**
     * Only the presence of this key matters: isCheckUserMtrlPower and checkUserMtrlPower test it
     * with exists(), not its value, so sending the key turns the user material-power check on.
     */
    protected static final String CHECK_USER_MTRL_FLG = "is_check_user_mtrl_power_for_mn_mp";
    private static final String SPLIT_OUT_QTY = "split_out_qty";
    /**
     * The key is mixed case (need_Lpn_qty); the quantity methods below spell it the same way as
     * literals, so new code has to keep that exact spelling to share the value.
     */
    private static final String NEED_LPN_QTY = "need_Lpn_qty";


    /**
     * y means the scanned LPN exceeds what the line still needs and a split quantity is expected
     * (set by checkSplitLpn); n, or absent, lets checkStepScanLpnAfter go straight to the over
     * confirmation and is_save.
     */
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
        // Type 2 asks the recommend service for a list for the selected line; getRecommendOne uses
        // type 1 and checkLpnByMnRecommendValid type 5. copyNotBlankValue skips blank values, so
        // unset keys stay absent in recParams rather than arriving empty.
        DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 2);
        BsUtils.copyNotBlankValue(params, recParams, "org_code", "pmn_code", "store_code", "storesub_code", CHECK_USER_MTRL_FLG);
        // Relies on wms_mn_mtrl_dt_table being present with at least one row; this method does not
        // validate it.
        DataRow selectRow = getSelectTableRow(params);
        recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
        recParams.setString("main_code", selectRow.getString("main_code"));
        // A line without a main code is its own main material, e.g. mtrl_code M1 with a blank
        // main_code is recommended as M1 under main M1.
        if (selectRow.notExistsOrIsEmpty("main_code")) {
            recParams.setString("main_code", selectRow.getString("mtrl_code"));
        }
        // Uses exists() rather than existsAndNotEmpty(), so an empty rma_code on the row is passed
        // on as empty instead of being left out.
        if (selectRow.exists("rma_code")) {
            recParams.setObject("rma_code", selectRow.getObject("rma_code"));
        }
        BsUtils.copyNotBlankValue(params, recParams, "is_check_rc", "is_check_msd");
        DataRow recDataRow = wmsMnRecommendService.recommend(recParams);
        DataRow result = DataRowImpl.create();
        // Only the _result_ part of the service reply is returned, wrapped under
        // recommend_dt_table.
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
        // Returns the first row of wms_mn_mtrl_dt_table as the selected line. There is no presence
        // or emptiness check here, so callers that cannot guarantee a row must validate first, as
        // checkStepSelectMtrlTableCommon does.
        DataTable dataTable = params.getObject(WMS_MN_MTRL_DT_TABLE, DataTable.class);
        return dataTable.get(0);
    }

    /**
     * 【通用】事务之设备单选择物料步骤流程检查
     *
     * @param params
     * @param mtrlDtTable
     */
    protected void checkStepSelectMtrlTableCommon(DataRow params, DataTable mtrlDtTable) {
        // Copies mn_code into ref_code, the key that the queue and colour-record lookups in this
        // class use to identify the bill.
        params.setString("ref_code", params.getString("mn_code"));
        // A missing selection table, an empty selection and an empty remaining list all end with
        // the same message wms.msg.0472.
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
        // The selection still counts as valid only when a remaining row has both the same
        // mtrl_code and the same main_code; the same material under another main code does not
        // match.
        boolean existMtrlCodeFlag = mtrlDtTable.stream()
                .anyMatch(row -> row.getString("mtrl_code").equals(selectMtrlDtRow.getString("mtrl_code"))
                        && row.getString("main_code").equals(selectMtrlDtRow.getString("main_code")));
        // 选中的物料不在剩余物料中时，改选剩余物料的第一条
        if (!existMtrlCodeFlag) {
            // Replaces the stale selection in place: the first remaining row becomes the only
            // selected row with rownum 1, so later getSelectTableRow calls see it. The cast
            // assumes the rows of mtrlDtTable are DataRowImpl instances.
            DataRow row = mtrlDtTable.get(0);
            selectMtrlDtTable.remove(0);
            row.setString("rownum", "1");
            selectMtrlDtTable.add((DataRowImpl) row);
            mtrlCode = row.getString("mtrl_code");
        }

        // A mtrl_code already present in params wins over the one taken from the selection.
        if (params.notExistsOrIsEmpty("mtrl_code")) {
            params.setString("mtrl_code", mtrlCode);
        }
        // Check type 1 on bs_mtrl returns the material row; its mg_type is kept in params because
        // the quantity, lot and message logic later branches on it (1 box-managed, 2 part-number,
        // 3 part-number plus lot).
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
        // Type 1 recommends for one line, using either the re-recommend form values (rec_*) or the
        // selection plus an optional explicit SKU and lot.
        DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 1);
        BsUtils.copyNotBlankValue(params, recParams, "org_code", "pmn_code", CHECK_USER_MTRL_FLG);
        if (params.existsAndNotEmpty("rec_mtrl_code")) { // 如果“当前界面”步骤是重新推荐弹出表单
            recParams.setString("mtrl_code", params.getString("rec_mtrl_code"));
            recParams.setString("main_code", params.getString("rec_main_code"));
            // rec_rma_code is passed whenever the key exists, empty or not.
            if (params.exists("rec_rma_code")) {
                recParams.setString("rma_code", params.getString("rec_rma_code"));
            }
        } else {
            // check_rma_code fills both rma_code and check_rma_code, so the recommendation is
            // restricted to that one RMA.
            if (params.exists("check_rma_code")) { // 如果传入了要推荐的唯一码，则只推荐该唯一码
                recParams.setObject("rma_code", params.getObject("check_rma_code"));
                recParams.setObject("check_rma_code", params.getObject("check_rma_code"));
            }
            // 未指定SKU和批号时，取选中的出库物料记录
            if (!params.exists("sel_sku_code") && !params.exists("sel_lotno")) {
                // Neither sel_sku_code nor sel_lotno present: the selected table row gives
                // material and main code. If either key exists, even empty, the mtrl_code and
                // main_code already in params are used and both selection values are forwarded as
                // sku_code and lotno.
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
        // params is the only output; callers read the outcome from _recommend_result_.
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
            // mn_out_way must be present, because a switch on a null String throws
            // NullPointerException in Java. Each device mode is accepted only when the customer
            // strategy enables that device; wms.msg.0486 gets the device label bsp122.x as its
            // placeholder.
            case "tower"://塔仓发车监控：先验证当前出库方式
                if (!wmsStrategyService.isUsedTowerByStrategy(params, null)) { // 在当前客户配置策略中不存在的提示
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[]{messageHelper.get("bsp122.1")}));
                }
                break;
            // The smart center store mode checks its own strategy and reports with label bsp122.7.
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
            // Both light modes pass when either the light shelf or the induct shelf strategy is
            // on; the message lists both labels joined by common.stopsign.
            case "light_on_all": //电子标签亮灯发车：验证2者
            case "light_off_all":
                boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
                boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
                if (!isUseLightShelf && !isUseInductShelf) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                            new Object[]{messageHelper.get("bsp122.2") + messageHelper.get("common.stopsign") + messageHelper.get("bsp122.6")}));
                }
                break;
            // Any other mode is rejected with a literal message that includes the received value.
            default:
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
            // Only ctu is accepted in the by-material flow; every other mode reaches the default
            // branch and is rejected.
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
        // Passes n, which adds the LPN registration check (bs_lpn_reg, use type 2) to the common
        // external-LPN checks.
        checkStepScanExtLpn(params, "n");
    }

    /**
     * 流程-事务之智能仓库设备单检查扫描外部LPN步骤流程检查
     *
     * @param params
     */
    public void checkStepScanExtLpn(DataRow params) {
        // Passes y: the common external-LPN checks without the registration check.
        // checkStepScanNewLpn also reuses this entry point to validate a newly scanned pack LPN.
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
            // checkParams must already hold org_code and mn_code (getWmsMnBsLpnStockDtByMtrl
            // copies all params into it). The bill is queried only to choose the message:
            // wms.msg.0397 when the material is on the bill but no longer among the remaining
            // rows, wms.msg.0396 when it is not on the bill at all.
            if (!hasMtrlCode) {
                String sql = "select 1 from bs_mn_mtrl where org_code=:org_code and mn_code=:mn_code and mtrl_code=:mtrl_code";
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
        // pmn_type 5 with pmn_io_type 2 is handled completely by the scrap variant, which returns
        // early and skips the history checks below.
        int pmnType = params.getInt("pmn_type");
        if (5 == pmnType && 2 == params.getInt("pmn_io_type")) {
            // 1、如果单据类型为报废出库，执行报废的扫描检查
            checkStepScanExtLpnByScrap(params, isMgTypeLpn);
            return;
        }

        // Nothing at all is checked when ext_lpn is absent or empty.
        if (params.existsAndNotEmpty("ext_lpn")) {
            String extLpn = params.getString("ext_lpn");


            // 2、检查外部包装标识
            bsLpnCommonService.checkPackLpn(extLpn, params.getString("org_code"));

            // 3、按物料扫描时，检查LPN登记信息
            if ("n".equals(isMgTypeLpn)) {
                // The registration lookup restricts lpn_use_type to 2; only the by-material entry
                // point (flag n) asks for it.
                DataRow lpnRegParams = DataRowImpl.create();
                lpnRegParams.setString("lpn", extLpn);
                lpnRegParams.setObject("_stat_values_in_lpn_use_type", Collections.singletonList(2));
                checkHelper.checkData("bs_lpn_reg", lpnRegParams, 33L);
            }
            /**
             * 4、根据LPN树，判断托盘是否存在于未完成的单据中
             */
            DataRow selParams = DataRowImpl.create();
            // Two org keys: aorg_code binds the tree and sub-query filters, while org_code and
            // pmn_code are copied for the bill lookup used in the type 11 exception further down.
            selParams.setString("aorg_code", params.getString("org_code"));
            selParams.setString("lpn_o", extLpn);
            BsUtils.copyNotBlankValue(params, selParams, "org_code", "pmn_code");
            // 获取LPN树节点路径
            String sql = "select node_path from bs_lpn_tree where org_code=:aorg_code and lpn=:lpn_o";
            // No bs_lpn_tree row for this LPN means it has no recorded nesting, and all history
            // checks are skipped.
            DataRow oneRow = masterDaoHelper.selectOne(sql, selParams);
            if (oneRow == null) {
                // 没有LPN树则不检查
                return;
            } else {
                // node_path followed by % makes every LIKE below match this node and every node
                // whose path starts with it, that is the scanned pack and everything nested under
                // it.
                selParams.setString("node_path", oneRow.getString("node_path") + "%");

                // 4.1、近半年内托盘存在于出库单中，且已拣选则不允许操作
                StringBuilder query = new StringBuilder();
                // Groups issue lines of in-tree stock by bill; ld_flg is 1 for a bill with any
                // line in lpn_mp_stat 2. Ordering by ld_flg descending makes selectOne return such
                // a bill first whenever one exists.
                query.append("select b.mn_code,b.mn_src_type,max(case when b.lpn_mp_stat=2 then 1 else 0 end ) ld_flg\n");
                query.append("from bs_lpn_stock a\n");
                query.append("inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id =b.lpn_id\n");
                query.append("where exists(\n");// 满足LPN树
                query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
                query.append(")\n");
                query.append("and a.loc_stat =2\n");
                // Only issue lines from the last 180 days, measured from the database server time,
                // are considered.
                selParams.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));// 过去半年
                query.append("and b.mn_out_date>=:mn_out_date\n");
                query.append("and b.lpn_mp_stat in(1,2,4,6) group by b.mn_code,b.mn_src_type order by ld_flg desc\n");

                DataRow dsOutRow = masterDaoHelper.selectOne(query.toString(), selParams);
                // When a recent issue line was found the remaining checks (in stock, receiving,
                // store confirmation) are skipped: the bill either throws wms.msg.0964 (ld_flg 1)
                // or the scan passes (ld_flg 0).
                if (dsOutRow != null) {
                    if ("1".equals(dsOutRow.getString("ld_flg"))) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0964", new Object[]{extLpn}));
                    }
                } else {
                    // 4.2、托盘下存在在库物料则不允许操作
                    query = new StringBuilder();
                    // 4.2 looks for any node in the tree still in stock (loc_stat 1) with a
                    // positive quantity.
                    query.append("select 1 from bs_lpn_stock a\n");
                    query.append("where exists(\n");// 满足LPN树
                    query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
                    query.append(")\n");
                    query.append("and a.loc_stat=1 " + " and a.lpn_qty>0\n");
                    boolean hasInStoreMtrl = masterDaoHelper.hasData(query.toString(), selParams);
                    // 单据类型为11时，在库物料已在当前单据创建后出库过则允许操作
                    if (hasInStoreMtrl && 11 == pmnType) {
                        // For pmn_type 11 the same builder is extended in place, ANDing a clause
                        // for stock already issued out (lpn_out_stat 1) on this bill between its
                        // creation and tomorrow; if such stock exists hasInStoreMtrl becomes false
                        // and the scan is allowed.
                        query.append("and exists (\n");
                        query.append("  select 1 from bs_mn_lpn b where a.lpn_id =b.lpn_id and b.mn_code =:pmn_code and b.lpn_out_stat =1\n");
                        query.append("  and b.mn_out_date between :before_date and :after_date\n");
                        query.append(")\n");
                        if (selParams.existsAndNotEmpty("pmn_code")) {
                            // Check type 0 returns null when the bill is not found; hasInStoreMtrl
                            // then keeps its true value and the scan is refused below.
                            DataRow wmsMnRow = checkHelper.checkData("wms_mn", selParams, 0L);
                            if (wmsMnRow != null) {
                                selParams.setDate("before_date", wmsMnRow.getDate("created_date"));
                                // after_date is one day after now so that the BETWEEN includes
                                // lines issued today.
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
                    // 4.3: an open receiving order (ro_stat 1) with a tree LPN still at
                    // ro_lpn_stat 0 or 1 blocks the scan.
                    query.append("select 1 from wms_ro_lpn_dt a\n");
                    query.append("inner join wms_ro_hd b on a.org_code=b.org_code and a.ro_code=b.ro_code\n");
                    query.append("where exists(\n");// 满足LPN树
                    query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
                    query.append(")\n");
                    query.append("and b.ro_stat =1 " + " and a.ro_lpn_stat in(0,1)\n");
                    if (masterDaoHelper.hasData(query.toString(), selParams)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", new Object[]{extLpn}));
                    }
                    // 4.4、近半年内托盘存在于未确认的入库确认单中则不允许操作
                    query = new StringBuilder();
                    // 4.4: a store confirmation line created in the last 180 days on a header not
                    // yet confirmed (is_scfm n) blocks the scan with the same message wms.msg.0966
                    // as 4.3.
                    query.append("select 1 from wms_store_cfm_dt  a\n");
                    query.append("inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code\n");
                    query.append("where exists(\n");// 满足LPN树
                    query.append("select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path\n");
                    query.append(")\n");
                    query.append("and b.is_scfm='n'\n");
                    selParams.setDate("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));// 过去半年
                    query.append("and a.created_date>=:created_date\n");
                    if (masterDaoHelper.hasData(query.toString(), selParams)) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", new Object[]{extLpn}));
                    }
                }
            }

        }
    }

    /**
     * 扫描箱号报废。
     *
     * @param params 参数：
     *               ext_lpn 箱号
     *               org_code 组织
     *               inc_store_code 单据仓库
     * @param isMgTypeLpn 为n时检查箱号登记的用途类型。
     */
    private void checkStepScanExtLpnByScrap(DataRow params, String isMgTypeLpn) {
        // Scrap-out variant. Compared with the normal path it runs the registration check before
        // checkPackLpn, and its issued-stock check below has no date bound.
        if (!params.existsAndNotEmpty("ext_lpn")) {
            return;
        }
        if ("n".equals(isMgTypeLpn)) {
            DataRow lpnRegParams = DataRowImpl.create();
            lpnRegParams.setString("lpn", params.getString("ext_lpn"));
            lpnRegParams.setObject("_stat_values_in_lpn_use_type", Collections.singletonList(2));
            checkHelper.checkData("bs_lpn_reg", lpnRegParams, 33L);
        }

        String extLpn = params.getString("ext_lpn");
        bsLpnCommonService.checkPackLpn(extLpn, params.getString("org_code"));

        //取箱级别
        DataRow selParams = DataRowImpl.create();
        selParams.setString("aorg_code", params.getString("org_code"));
        selParams.setString("lpn_o", extLpn);
        String sql = "select node_path from bs_lpn_tree where org_code=:aorg_code and lpn=:lpn_o";
        DataRow oneRow = masterDaoHelper.selectOne(sql, selParams);
        if (oneRow == null) {
            return;
        }
        // Same prefix rule as the normal path: the LIKE covers the scanned node and everything
        // under it.
        selParams.setString("node_path", oneRow.getString("node_path") + '%');

        //【存账检查】
        String querySql = "select 1 from bs_lpn_stock a \n" +
                " inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id =b.lpn_id \n" +
                " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path ) \n" +
                " and a.loc_stat =2 \n" +
                " and b.lpn_mp_stat in(1,2,4,6) group by b.mn_code,b.mn_src_type \n";
        // mn_out_date bound here is the 180-day lower bound used by the store-confirmation query
        // further down.
        selParams.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        // Issued stock anywhere in the tree with lpn_mp_stat 1, 2, 4 or 6, of any age, rejects the
        // scrap scan with wms.msg.0788.
        if (masterDaoHelper.hasData(querySql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0788", new Object[]{extLpn}));
        }

        //【待发货检查】
        querySql = " select 1 from wms_ro_lpn_dt a " +
                " inner join wms_ro_hd b on a.org_code=b.org_code and a.ro_code=b.ro_code \n" +
                " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path) \n" +
                " and b.ro_stat =1  and a.ro_lpn_stat in(0,1) \n";
        if (masterDaoHelper.hasData(querySql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", new Object[]{extLpn}));
        }

        //【待收货检查】
        querySql = " select 1 from wms_store_cfm_dt  a  \n" +
                " inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code   \n" +
                " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path ) \n" +
                " and b.is_scfm='n' and a.created_date>=:mn_out_date \n";
        if (masterDaoHelper.hasData(querySql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", new Object[]{extLpn}));
        }

        //【待入仓检查】
        querySql = " select distinct store_code  from bs_lpn_stock a  \n" +
                " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path ) \n" +
                " and a.loc_stat=1 and a.lpn_qty>0 \n";
        // In-stock nodes must sit in the bill's warehouse inc_store_code. selectOne yields one
        // store_code from the distinct list and only that one is compared; e.g. stock in S1 while
        // inc_store_code is S2 throws wms.msg.0785 naming S1.
        DataRow dsInStockRow = masterDaoHelper.selectOne(querySql, selParams);
        if (dsInStockRow != null) {
            String billStoreCode = params.getString("inc_store_code");
            if (!StringUtils.equals(billStoreCode, dsInStockRow.getString("store_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0785",
                        new Object[]{extLpn, dsInStockRow.getString("store_code")}));
            }
        }
    }

    /**
     * 检查塔的条码，是否能匹配上即时出入库作业的可用的作业条码。
     *
     * @param params 查询条件：
     *               tower_code-塔的条码值
     *               mn_code-即时出入库作业已扫描的码
     */
    public void checkStepScanTowerCode(DataRow params) {
        // The scanned tower code becomes swh_dev_code, the key the device check and the queue
        // lookups read.
        String swhDevCode = params.getString("tower_code");
        params.setString("swh_dev_code", swhDevCode);
        // Validates the device row in bs_swh_dev; the row's swhapi_url is handed back in params at
        // the end for the caller.
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 35337L);
        //仓库策略是否启用塔
        if (!wmsStrategyService.isUsedTowerByStrategy(params, null)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                    new Object[]{messageHelper.get("bsp122.1")}));
        }
        //是否有正在处理的批次
        DataRow processingQueue = wmsSwhDevService.getProcessingQueue(params);
        // A batch already in progress on the device blocks a new one; the message names the device
        // and the display name of the op type in progress.
        if (processingQueue != null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1560",
                    new Object[]{swhDevCode,
                    columnMapHelper.getColumnValueName("swh_op_type", processingQueue.getString("swh_op_type"))}));
        }
        // The to-be-processed queue is looked up by ref_code, so the bill code is copied in first.
        params.setString("ref_code", params.getString("mn_code"));
        DataTable moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(params);
        // Two-pass handling: with an empty queue and is_run_lock_lpn unset, the method sets
        // is_run_lock_lpn=y and returns without error. If the flag is already set and the queue is
        // still empty, throwSwhDevNoDataException reports it; tower use was verified above, so it
        // does throw.
        if (moAllToBeProcessedQueue.isEmpty()
                && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            params.setString("is_run_lock_lpn", "y");
            return;
        }
        if (moAllToBeProcessedQueue.isEmpty()) {
            throwSwhDevNoDataException(params);
        }
        // One pass over the queued rows picks a suggested device and lot and counts the rows that
        // belong to the scanned device.
        int towerJobNums = 0;
        boolean isInMo = false;
        String recSwhDevCode = "";
        String swhLotno = "";
        int curSwhDmdType = 1;
        for (DataRowImpl row2 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //优先获取需求类型为0的设备信息
            boolean isSetSwhLotnoValue = (StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 0 && row2.getInt("swh_dmd_type") == 0));
            // The first row fills the suggestion; after that it is replaced only once, by the
            // first row whose swh_dmd_type is 0. E.g. rows (T2, type 1, L1), (T1, type 0, L2),
            // (T3, type 0, L3) end with device T1 and lot L2.
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row2.getString("swh_dev_code");
                swhLotno = row2.getString("swh_lotno");
                curSwhDmdType = row2.getInt("swh_dmd_type");
            }
            if (swhDevCode.equals(row2.getString("swh_dev_code"))) {
                isInMo = true;
                towerJobNums++;
            }
        }
        // The scanned tower must own at least one queued row; otherwise wms.msg.0491 names the
        // scanned device and the suggested one.
        if (!isInMo) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0491",
                    new Object[]{swhDevCode, recSwhDevCode}));
        }

        // swh_lotno is the suggested row's lot, which need not belong to the scanned device;
        // saveByTower later combines it with swh_dev_code and ref_code to choose the rows to
        // start.
        params.setString("swh_lotno", swhLotno);
        params.setInt("tower_job_nums", towerJobNums);
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    /**
     * 扫描智能中转库的智能柜。
     *
     * @param params 查询数据：
     *               smart_center_store_code-智能柜
     *               mn_code-即时出入库作业已扫描的码
     */
    public void checkStepScanSmartCenterStoreCode(DataRow params) {
        // Same structure as the tower scan for a smart center store cabinet, reading
        // smart_center_store_code and preferring queue rows of demand type 5.
        String swhDevCode = params.getString("smart_center_store_code");
        params.setString("swh_dev_code", swhDevCode);
        // Validates the cabinet row; its swhapi_url is returned in params at the end.
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 51209L);
        //仓库策略是否启用智能柜
        if (!wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                    new Object[]{messageHelper.get("bsp122.1")}));
        }
        //是否有正在处理的批次
        DataRow checkParams = DataRowImpl.create().addAll(params);
        // The in-progress lookup runs on a copy with swh_dmd_type 5, so params keeps whatever
        // demand type it already carries.
        checkParams.setInt("swh_dmd_type", 5);
        DataRow processingQueue = wmsSwhDevService.getProcessingQueue(checkParams);
        if (processingQueue != null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1554",
                    new Object[]{swhDevCode,
                    columnMapHelper.getColumnValueName("swh_op_type", processingQueue.getString("swh_op_type"))}));
        }

        params.setString("ref_code", params.getString("mn_code"));
        DataTable moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(params);
        // Same two-pass rule as the tower: the first empty pass sets is_run_lock_lpn=y and
        // returns, a later empty pass throws.
        if (moAllToBeProcessedQueue.isEmpty()
                && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            params.setString("is_run_lock_lpn", "y");
            return;
        }
        if (moAllToBeProcessedQueue.isEmpty()) {
            throwSwhDevNoDataException(params);
        }
        int smartCenterStoreJobNums = 0;
        boolean isInMo = false;
        String recSwhDevCode = "";
        String swhLotno = "";
        int curSwhDmdType = 1;
        for (DataRowImpl row3 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //优先获取需求类型为5的设备信息
            boolean isSetSwhLotnoValue = (StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 5 && row3.getInt("swh_dmd_type") == 5));
            // After the first row, the suggestion is replaced once by the first row of demand type
            // 5; a first row that is already type 5 stays.
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row3.getString("swh_dev_code");
                swhLotno = row3.getString("swh_lotno");
                curSwhDmdType = row3.getInt("swh_dmd_type");
            }
            if (swhDevCode.equals(row3.getString("swh_dev_code"))) {
                isInMo = true;
                smartCenterStoreJobNums++;
            }
        }
        // No queued row for the scanned cabinet: wms.msg.1556 names it and the suggested device.
        if (!isInMo) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1556",
                    new Object[]{swhDevCode, recSwhDevCode}));
        }

        params.setString("swh_lotno", swhLotno);
        // The count goes to smart_center_store_job_nums rather than tower_job_nums.
        params.setInt("smart_center_store_job_nums", smartCenterStoreJobNums);
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    /**
     * 扫描电子标签货架的条码。有前置货架条码时按前置货架处理。
     *
     * @param params 查询条件
     *               light_shelf_code-电子标签货架条码
     *               induct_shelf_code-前置货架条码
     *               mn_code-即时出入库作业已扫描的码
     */
    public void checkStepScanLightShelfCode(DataRow params) {
        // An induct shelf code takes precedence; the light shelf code is then ignored and the
        // induct variant runs instead.
        if (params.existsAndNotEmpty("induct_shelf_code")) {
            checkStepScanInductShelfCode(params);
            return;
        }
        String swhDevCode = params.getString("light_shelf_code");
        params.setString("swh_dev_code", swhDevCode);
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 35849L);
        //根据设备编码获取需求类型
        DataRow swhDmdRow = wmsSwhDevService.getSwhDmdDataRowBySwhDevCode(params);
        // The device's demand code and type are written into params before the strategy/queue
        // helper, which hands params to the queue lookup.
        params.setString("swh_dmd_code", swhDmdRow.getString("swh_dmd_code"));
        params.setInt("swh_dmd_type", swhDmdRow.getInt("swh_dmd_type"));
        //检查电子货架策略并获取待处理队列
        DataTable moAllToBeProcessedQueue = checkLightShelfStrategyAndLockData(params);
        // The helper returns an empty queue only on the first pass, after setting
        // is_run_lock_lpn=y; on later passes it throws instead.
        if (moAllToBeProcessedQueue.isEmpty()) {
            return;
        }
        //开始判断是否在作业中
        int towerJobNums = 0;
        boolean isInMo = false;
        String recSwhDevCode = "";
        String swhLotno = "";
        int curSwhDmdType = 0;
        for (DataRowImpl row3 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //优先获取需求类型为1的设备信息
            boolean isSetSwhLotnoValue = (StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 1
                    && row3.getInt("swh_dmd_type") == 1));
            // The suggestion prefers the first row of demand type 1; curSwhDmdType starts at 0
            // here.
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row3.getString("swh_dev_code");
                swhLotno = row3.getString("swh_lotno");
                curSwhDmdType = row3.getInt("swh_dmd_type");
            }
            if (swhDevCode.equals(row3.getString("swh_dev_code"))) {
                isInMo = true;
                towerJobNums++;
            }
        }
        if (!isInMo) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0492",
                    new Object[]{swhDevCode, recSwhDevCode}));
        }

        // Light shelf counts reuse the tower_job_nums key.
        params.setString("swh_lotno", swhLotno);
        params.setInt("tower_job_nums", towerJobNums);
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    /**
     * Same as the light-shelf scan but for induct_shelf_code, preferring queue rows of demand type
     * 4 and failing with wms.msg.1439 when the scanned shelf has no queued row.
     */
    private void checkStepScanInductShelfCode(DataRow params) {
        String swhDevCode = params.getString("induct_shelf_code");
        params.setString("swh_dev_code", swhDevCode);
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 38921L);
        //根据设备编码获取需求类型
        DataRow swhDmdRow = wmsSwhDevService.getSwhDmdDataRowBySwhDevCode(params);
        params.setString("swh_dmd_code", swhDmdRow.getString("swh_dmd_code"));
        params.setInt("swh_dmd_type", swhDmdRow.getInt("swh_dmd_type"));
        //检查电子货架策略并获取待处理队列
        DataTable moAllToBeProcessedQueue = checkLightShelfStrategyAndLockData(params);
        if (moAllToBeProcessedQueue.isEmpty()) {
            return;
        }
        //开始判断是否在作业中
        int towerJobNums = 0;
        boolean isInMo = false;
        String recSwhDevCode = "";
        String swhLotno = "";
        int curSwhDmdType = 0;
        for (DataRowImpl row3 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //优先获取需求类型为4的设备信息
            boolean isSetSwhLotnoValue = (StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 4
                    && row3.getInt("swh_dmd_type") == 4));
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row3.getString("swh_dev_code");
                swhLotno = row3.getString("swh_lotno");
                curSwhDmdType = row3.getInt("swh_dmd_type");
            }
            if (swhDevCode.equals(row3.getString("swh_dev_code"))) {
                isInMo = true;
                towerJobNums++;
            }
        }
        if (!isInMo) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1439",
                    new Object[]{swhDevCode, recSwhDevCode}));
        }

        params.setString("swh_lotno", swhLotno);
        params.setInt("tower_job_nums", towerJobNums);
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    /**
     * 检查电子货架策略，并获取待处理队列。
     */
    private DataTable checkLightShelfStrategyAndLockData(DataRow params) {
        // At least one of light shelf or induct shelf use must be on; then the kind of code
        // actually supplied must itself be enabled (light_shelf_code needs light shelves,
        // induct_shelf_code needs induct shelves).
        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        if (!isUseLightShelf && !isUseInductShelf) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                    new Object[]{messageHelper.get("bsp122.2")
                            + messageHelper.get("common.stopsign")
                            + messageHelper.get("bsp122.6")}));
        }
        if (params.existsAndNotEmpty("light_shelf_code") && !isUseLightShelf) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                    new Object[]{messageHelper.get("bsp122.2")}));
        }
        if (params.existsAndNotEmpty("induct_shelf_code") && !isUseInductShelf) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                    new Object[]{messageHelper.get("bsp122.6")}));
        }
        // Same two-pass handling as the tower scan; an empty queue is returned to the caller only
        // on the first pass.
        params.setString("ref_code", params.getString("mn_code"));
        DataTable moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(params);
        if (moAllToBeProcessedQueue.isEmpty()
                && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            params.setString("is_run_lock_lpn", "y");
            return moAllToBeProcessedQueue;
        }
        if (moAllToBeProcessedQueue.isEmpty()) {
            // One of the two shelf strategies is known to be on at this point, so
            // throwSwhDevNoDataException throws here.
            throwSwhDevNoDataException(params);
        }
        return moAllToBeProcessedQueue;
    }

    /**
     * 按启用的设备类型抛出无待处理数据的异常。
     */
    private void throwSwhDevNoDataException(DataRow params) {
        // Chooses the empty-queue message from the enabled device strategies: more than one
        // enabled gives the generic wms.msg.0488; exactly one gives its own message, tested in the
        // order tower, smart center store, light shelf, induct shelf. With none enabled it returns
        // without throwing.
        int ind = 0;
        boolean isUseTower = wmsStrategyService.isUsedTowerByStrategy(params, null);
        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        boolean isUsedSmartCenterStore = wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null);
        if (isUsedSmartCenterStore) {
            ind++;
        }
        if (isUseTower) {
            ind++;
        }
        if (isUseLightShelf) {
            ind++;
        }

        if (isUseInductShelf) {
            ind++;
        }

        if (ind > 1) {
            throw new BusinessException(messageHelper.get("wms.msg.0488"));
        }

        if (isUseTower) {
            throw new BusinessException(messageHelper.get("wms.msg.0489"));
        }

        if (isUsedSmartCenterStore) {
            throw new BusinessException(messageHelper.get("wms.msg.1555"));
        }

        if (isUseLightShelf) {
            throw new BusinessException(messageHelper.get("wms.msg.0490"));
        }

        if (isUseInductShelf) {
            throw new BusinessException(messageHelper.get("wms.msg.1438"));
        }
    }

    /**
     * 上塔。
     *
     * @param params 参数：
     *               swh_lotno-批次号
     *               swh_dev_code-塔号
     *               ref_code-对应批次的扫描码
     */
    @MasterTransactional
    public void saveByTower(DataRow params) {
        // Writes the scanned ext_lpn onto this batch's queue rows first (only when ext_lpn,
        // tower_code and swh_lotno are present), then starts the batch in the same transaction.
        updateTowerQueueByExtLpn(params);
        String queueLotno = params.getString("swh_lotno");
        String swhDevCode = params.getString("swh_dev_code");
        String refCode = params.getString("ref_code");
        //将塔可处理的队列设为执行中。
        DataRow updRow = DataRowImpl.create();
        // Moves waiting rows (queue_status 0) of this device, bill and lot with swh_op_type 2 to
        // status 1. The old_ values form the WHERE clause, so rows already started or flagged
        // deleted are left alone.
        updRow.setObject("queue_status", 1);
        updRow.setObject("updated_by", requestHelper.getUser().getUserCode());
        updRow.setObject("updated_date", masterDaoHelper.getServerDateTime());

        updRow.setObject("old_is_del", "n");
        updRow.setObject("old_swh_dev_code", swhDevCode);
        updRow.setObject("old_ref_code", refCode);
        updRow.setObject("old_swh_lotno", queueLotno);
        updRow.setObject("old_swh_op_type", 2);
        updRow.setObject("old_queue_status", 0);

        StringBuilder query = new StringBuilder();
        query.append("update wms_swh_queue\n");
        query.append("set queue_status=:queue_status,updated_by=:updated_by,updated_date=:updated_date\n");
        query.append("where is_del=:old_is_del and swh_dev_code=:old_swh_dev_code\n");
        query.append("and ref_code=:old_ref_code  and swh_lotno=:old_swh_lotno\n");
        query.append("and swh_op_type=:old_swh_op_type\n");
        query.append("and queue_status=:old_queue_status\n");
        masterDaoHelper.update(query.toString(), updRow);
    }

    /**
     * 下柜。
     *
     * @param params 参数：
     *               swh_lotno-批次号
     *               swh_dev_code-智能柜
     *               ref_code-对应批次的扫描码
     */
    @MasterTransactional
    public void saveBySamrtCenterStore(DataRow params) {
        // Needs swh_lotno, swh_dev_code and ref_code as left in params by
        // checkStepScanSmartCenterStoreCode.
        String queueLotno = params.getString("swh_lotno");
        String swhDevCode = params.getString("swh_dev_code");
        String refCode = params.getString("ref_code");
        //查询智能柜待处理的队列
        DataRow checkParams = DataRowImpl.create();
        // Selects the waiting (status 0) take-out rows (op type 2) of this cabinet, bill and lot.
        checkParams.setObject("is_del", "n");
        checkParams.setObject("swh_dev_code", swhDevCode);
        checkParams.setObject("ref_code", refCode);
        checkParams.setObject("swh_lotno", queueLotno);
        checkParams.setObject("swh_op_type", 2);
        checkParams.setObject("queue_status", 0);

        StringBuilder query = new StringBuilder();
        query.append("select swh_queue_inc, swh_dev_code, storeloc_code, lpn \n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del=:is_del and swh_dev_code=:swh_dev_code\n");
        query.append("and ref_code=:ref_code  and swh_lotno=:swh_lotno\n");
        query.append("and swh_op_type=:swh_op_type\n");
        query.append("and queue_status=:queue_status\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
        // Nothing queued means no device call.
        if (dataTable.isEmpty()) {
            return;
        }
        // The selected rows, with queue id, device, location and LPN, are sent as storeloc_codes
        // in one batch call; this method itself does not change any queue status.
        DataRow apiParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, apiParams, new String[]{"org_code"});
        apiParams.setObject("storeloc_codes", dataTable);
        wmsSwhDevApiService.batchTakeOutForSmartWarehouse(apiParams);
    }

    /**
     * 根据单据进行取出。
     *
     * @param params 参数：
     *               swh_lotno-批次号
     *               induct_shelf_code-前置货架
     *               ref_code-对应批次的扫描码
     */
    public void takeOutForInductShelf(DataRow params) {
        // Without induct_shelf_code the waiting rows of every device for this bill and lot are
        // included; with it, only that shelf's rows.
        String queueLotno = params.getString("swh_lotno");
        String refCode = params.getString("ref_code");
        //查询前置货架待处理的队列
        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("is_del", "n");
        checkParams.setObject("ref_code", refCode);
        checkParams.setObject("swh_lotno", queueLotno);
        checkParams.setObject("swh_op_type", 2);
        checkParams.setObject("queue_status", 0);

        StringBuilder query = new StringBuilder();
        query.append("select swh_queue_inc, swh_lotno, swh_dev_code, storeloc_code, swh_loc_no, lpn \n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del=:is_del \n");
        query.append("and ref_code=:ref_code and swh_lotno=:swh_lotno\n");
        if (params.existsAndNotEmpty("induct_shelf_code")) {
            query.append("and swh_dev_code=:swh_dev_code\n");
            checkParams.setObject("swh_dev_code", params.getString("induct_shelf_code"));
        }

        query.append("and swh_op_type=:swh_op_type\n");
        query.append("and queue_status=:queue_status\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
        if (dataTable.isEmpty()) {
            return;
        }
        DataRow apiParams = DataRowImpl.create();
        // swh_colour_code, when set, is forwarded to the API together with the rows.
        BsUtils.copyNotBlankValue(params, apiParams, new String[]{"org_code", "swh_colour_code"});
        apiParams.setObject("storeloc_codes", dataTable);
        wmsSwhDevApiService.takeOutForInductShelf(apiParams);
    }

    /**
     * 取消感应货架队列中已取走的货位
     * @param params
     */
    public void cancelTakeOutForInductShelf(DataRow params) {
        //step 1 按运营单据号取出队列中的货位
        String refCode = params.getString("ref_code");
        // Reverses take-outs for the whole bill: rows at queue_status 2 with op type 2, regardless
        // of lot or device, are sent to the cancel API.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("is_del", "n");
        checkParams.setObject("ref_code", refCode);
        checkParams.setObject("swh_op_type", 2);
        checkParams.setObject("queue_status", 2);
        //按【运营单据号、操作类型、队列状态】过滤队列
        StringBuilder query = new StringBuilder();
        query.append("select swh_queue_inc, swh_lotno, swh_dev_code, storeloc_code, swh_loc_no, lpn \n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del=:is_del \n");
        query.append("and ref_code=:ref_code \n");
        query.append("and swh_op_type=:swh_op_type\n");
        query.append("and queue_status=:queue_status\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
        if(dataTable.isEmpty()) {
            return;
        }

        //step 2 调用感应货架接口批量取消取走
        DataRow apiParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, apiParams, new String[]{"org_code"});
        apiParams.setObject("storeloc_codes", dataTable);
        wmsSwhDevApiService.cancelTakeOutForInductShelf(apiParams);
    }

    /**
     * 回写感应货架队列的箱识别码
     * @param params
     */
    @MasterTransactional
    public void updateInductShelfQueueByExtLpn(DataRow params) {
        // The three writeback entry points differ only in which params key holds the device code.
        updateSwhDevQueueByExtLpn(params, "induct_shelf_code");
    }

    /**
     * 回写料塔队列的箱识别码
     * @param params
     */
    @MasterTransactional
    public void updateTowerQueueByExtLpn(DataRow params) {
        // Called at the start of saveByTower, so the ext_lpn is written before the batch status
        // changes.
        updateSwhDevQueueByExtLpn(params, "tower_code");
    }

    @MasterTransactional
    public void updateSmartCenterStoreQueueByExtLpn(DataRow params) {
        // Smart center store variant, reading the cabinet code from smart_center_store_code.
        updateSwhDevQueueByExtLpn(params, "smart_center_store_code");
    }

    /**
     * 回写智能设备队列的箱识别码
     * @param params
     * <br>包含字段：
     * ext_lpn 箱识别码
     * swh_lotno 批次
     * ref_code 业务单据号(码)编号
     * @param swhDevCodeKey 智能设备编码所在的字段名
     */
    private void updateSwhDevQueueByExtLpn(DataRow params, String swhDevCodeKey) {
        // All three conditions must hold, else nothing happens. ext_lpn only has to exist: an
        // empty value clears the column (ext_lpn=null), any other value writes it. Rows of this
        // device, bill and lot with op type 2 and queue_status 0, 1 or 2 are updated; finished
        // rows keep their value.
        if (params.exists("ext_lpn") && params.existsAndNotEmpty(swhDevCodeKey) && params.existsAndNotEmpty("swh_lotno")) {
            String queueLotno = params.getString("swh_lotno");
            String swhDevCode = params.getString(swhDevCodeKey);
            String refCode = params.getString("ref_code");
            //step1 回写扫描的箱识别码
            DataRow updRow = DataRowImpl.create();
            updRow.setString("ext_lpn", params.getString("ext_lpn"));
            updRow.setObject("updated_by", requestHelper.getUser().getUserCode());
            updRow.setObject("updated_date", masterDaoHelper.getServerDateTime());
            updRow.setObject("old_is_del", "n");
            updRow.setObject("old_swh_dev_code", swhDevCode);
            updRow.setObject("old_ref_code", refCode);
            updRow.setObject("old_swh_lotno", queueLotno);
            updRow.setObject("old_swh_op_type", 2);
            updRow.setObject("old_queue_status", 1);
            StringBuilder query = new StringBuilder();
            query.append("update wms_swh_queue\n");
            if (params.existsAndIsEmpty("ext_lpn")) {
                //箱码为空时清空
                query.append("set ext_lpn=null\n");
            } else {
                query.append("set ext_lpn=:ext_lpn\n");
            }
            query.append(",updated_by=:updated_by,updated_date=:updated_date\n");
            query.append("where is_del=:old_is_del and swh_dev_code=:old_swh_dev_code\n");
            query.append("and ref_code=:old_ref_code and swh_lotno=:old_swh_lotno\n");
            query.append("and swh_op_type=:old_swh_op_type\n");
            query.append("and queue_status in (0,1,2)\n");
            masterDaoHelper.update(query.toString(), updRow);
        }
    }

    /**
     * 根据单据号获取已被锁定的智能设备信息
     */
    public DataRow getTowerAndLightLockInfo(DataRow params) {
        // Delegates; the result holds the devices locked for the bill's ref_code.
        return wmsSwhDevService.getLockSwhDevCodeByRefCode(params);
    }

    /**
     * 获取操作货架可以使用的灯光颜色
     * @param params
     * <br>包含字段信息：
     * ref_code     业务单据号
     * org_code     公司编码
     * light_shelf_code 指定的货架编码，指定时不校验需求代码唯一
     * induct_shelf_code 指定的感应货架编码，指定时不校验需求代码唯一
     */
    public List<DataRow> getLightShelvesColourCanUse(DataRow params) {
        List<DataRow> result = new ArrayList<>();
        String lightShelfCode = "";
        if (params.existsAndNotEmpty("light_shelf_code")) {
            lightShelfCode = params.getString("light_shelf_code");
        }
        // When both codes are given, the induct shelf code wins.
        if (params.existsAndNotEmpty("induct_shelf_code")) {
            lightShelfCode = params.getString("induct_shelf_code");
        }
        //step 检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "ref_code"}, 3L);
        //step 判断是否已经调度过货架，进行灯光亮起
        DataRow colourUseRow = getLightColourUseRecordByRefCode(params);
        // A colour already recorded for this bill is reused: it is returned alone and its demand
        // code is copied into params, so a bill keeps one colour across calls.
        if (colourUseRow != null) {
            params.setString("swh_dmd_code", colourUseRow.getString("swh_dmd_code"));
            result.add(colourUseRow);
            return result;
        }
        //step 检查是否只有一个灯光需求代码
        if (StringUtils.isBlank(lightShelfCode)) {
            // Without a shelf code the bill must resolve to a single light demand code; with a
            // shelf code this check is skipped and params is expected to carry swh_dmd_code
            // already, as the light-shelf scan sets it.
            wmsSwhDevService.checkSwhDmdCodeOnlyOne(params);
        }

        //step 查找已经使用的灯光颜色，然后从该需求代码包含的颜色表中过滤
        //1.找到已使用的灯光
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("swh_dmd_code", params.getString("swh_dmd_code"));
        DataTable colourUseDataTable = wmsSwhDevService.getAllLightShelvesColourUseRecordList(checkParams);
        //转换成大小写敏感dataRow
        DataRow colourUseDataRow = CaseSensitiveDataRowImpl.create();
        // Used colours for the demand code become keys of a case-sensitive row, so codes that
        // differ only in letter case count as different colours.
        colourUseDataTable.stream().forEach(row -> colourUseDataRow.setString(row.getString("swh_colour_code"), "y"));

        //2.过滤出未使用的颜色
        checkParams.setInt("swh_colour_cls", 0);
        // Candidates are the class 0 colours of the demand code; the filter keeps those not in the
        // used set. E.g. candidates R, G and B with R in use leave G and B.
        DataTable colourDataTable = wmsSwhDevService.getSwhColourBySwhDmdCode(checkParams);
        List<DataRow> list = colourDataTable.stream().
                filter(row -> colourUseDataRow.notExistsOrIsNull(row.getString("swh_colour_code")))
                .collect(Collectors.toList());
        // No free colour left: wms.msg.1447 names the demand code.
        if (list == null || list.size() == 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1447", new Object[]{params.getString("swh_dmd_code")}));
        }
        return list;
    }

    /**
     * 根据运营单据号查询已点亮的货架使用的灯光颜色
     * @参数 params 参数对象
     * <br>包含字段信息：
     * ref_code     业务单据号
     * org_code     公司编码
     * @return 灯光颜色使用记录
     */
    public DataRow getLightColourUseRecordByRefCode(DataRow params) {
        // ref_code is mandatory; the lookup returns the colour record already stored for the bill,
        // or null when there is none.
        checkHelper.checkParams(params, new String[]{"ref_code"}, 3L);
        return wmsSwhDevService.getLightColourUseRecordByRefCode(params);
    }

    /**
     * 步骤操作-选中灯光颜色的校验逻辑
     *
     * @param params 参数对象
     *               <br>包含字段信息：
     *               light_colour 灯光颜色编码
     *               ref_code     业务单据号
     *               org_code     公司编码
     */
    public void checkStepSelectLightColour(DataRow params) {
        //step 默认不闪烁
        params.setString("is_flash", "n");
        //step 检查必填字段
        checkHelper.checkParams(params, new String[]{"light_colour"}, 3L);
        // The chosen colour is copied to swh_colour_code, the key the colour lookups read.
        String lightColourCode = params.getString("light_colour");
        params.setString("swh_colour_code", lightColourCode);
        //step 校验是否已经使用过灯光颜色
        DataRow colourUseRow = getLightColourUseRecordByRefCode(params);
        // With an existing record the chosen colour must equal the recorded one (wms.msg.0901
        // names the recorded colour); without one it must be among the free colours
        // (wms.msg.0902). getLightShelvesColourCanUse itself throws when no colour is free.
        if (colourUseRow != null) {
            //step 补齐记录的需求代码
            if (params.notExistsOrIsEmpty("swh_dmd_code")) {
                params.setString("swh_dmd_code", colourUseRow.getString("swh_dmd_code"));
            }
            //step 判断使用的灯光颜色是否和指定颜色相同
            if (!colourUseRow.getString("swh_colour_code").equals(lightColourCode)) {
                String swhColourName = wmsSwhDevService.getSwhColourNameBySwhColourCode(colourUseRow.getString("swh_colour_code"), params.getString("swh_dmd_code"));
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0901", new Object[]{swhColourName}));
            }
        } else {
            //step 如果没有灯光使用记录，校验指定的灯光是否可用
            List<DataRow> list = getLightShelvesColourCanUse(params);
            // A null result means the chosen code is not among the free colours.
            DataRow colourRow = list.stream().filter(row -> row.getString("swh_colour_code").equals(lightColourCode)).findAny().orElse(null);
            if (colourRow == null) {
                String swhColourName = wmsSwhDevService.getSwhColourNameBySwhColourCode(lightColourCode, params.getString("swh_dmd_code"));
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0902", new Object[]{swhColourName}));
            }
        }
    }

    /**
     * 步骤操作-点亮指定货架保存数据
     * @参数 params 参数对象
     * <br>包含字段信息：
     * is_flash 是否闪烁    y 闪烁，n 不闪烁
     * light_colour 灯光颜色编码
     * ref_code     业务单据号
     * org_code     公司编码
     * light_shelf_code     智能设备编码
     */
    @MasterTransactional
    public void saveBySelectLightColour(DataRow params) {
        //获取用户提交的货架编码和灯的颜色
        String lightShelfCode = getStringOrDefault(params, "light_shelf_code");
        // A missing shelf code becomes "-" through getStringOrDefault.
        String lightColourCode = params.getString("light_colour");
        String swhDmdCode = params.getString("swh_dmd_code");
        String isFlash = params.getString("is_flash");
        //step 校验逻辑【需要区分货架、操作button、是否有重复点亮灯光】
        DataRow row = wmsSwhDevService.getLightColourUseRecordByRefCode(params);
        // Existing record: the same shelf means this bill already lit it and nothing is inserted;
        // shelf "-" deletes all the bill's records first; any other shelf keeps the existing
        // records and adds one more.
        if (row != null) {
            if (lightShelfCode.equals(row.getString("swh_dev_code"))) {
                //相同货架不处理
                return;
            }
            if ("-".equals(lightShelfCode)) {
                //货架编码为“-”时清除该单据的灯光使用记录
                wmsSwhDevService.deleteAllLightColourUseRecordByRefCode(params);
            }
        }
        //step 入库逻辑
        DataRow addRow = DataRowImpl.create();
        // Each record gets a fresh uuid as swh_colour_use_id and ties device, colour, demand code,
        // flash flag and bill together.
        addRow.setString("swh_colour_use_id", uuidHelper.next());
        addRow.setString("swh_dev_code", lightShelfCode);
        addRow.setString("swh_colour_code", lightColourCode);
        addRow.setString("swh_dmd_code", swhDmdCode);
        addRow.setString("is_flash", isFlash);
        addRow.setString("ref_code", params.getString("ref_code"));
        masterDaoHelper.insertTable("bs_swh_colour_use", addRow);
    }

    /**
     * 步骤操作-点亮指定感应货架保存数据，并回写感应货架队列的箱识别码
     */
    @MasterTransactional
    public void saveByInductShelfSelectLightColour(DataRow params) {
        //回写感应货架队列的箱识别码
        updateInductShelfQueueByExtLpn(params);

        //获取用户提交的货架编码和灯的颜色
        String lightShelfCode = getStringOrDefault(params, "induct_shelf_code");
        // Same insert rule as saveBySelectLightColour, keyed on induct_shelf_code; the ext_lpn
        // writeback above runs first inside the same transaction.
        String lightColourCode = params.getString("light_colour");
        String swhDmdCode = params.getString("swh_dmd_code");
        String isFlash = params.getString("is_flash");
        //step 校验逻辑【需要区分货架、操作button、是否有重复点亮灯光】
        DataRow row = wmsSwhDevService.getLightColourUseRecordByRefCode(params);
        if (row != null) {
            if (lightShelfCode.equals(row.getString("swh_dev_code"))) {
                //相同货架不处理
                return;
            }
            if ("-".equals(lightShelfCode)) {
                //货架编码为“-”时清除该单据的灯光使用记录
                wmsSwhDevService.deleteAllLightColourUseRecordByRefCode(params);
            }
        }
        //step 入库逻辑
        DataRow addRow = DataRowImpl.create();
        addRow.setString("swh_colour_use_id", uuidHelper.next());
        addRow.setString("swh_dev_code", lightShelfCode);
        addRow.setString("swh_colour_code", lightColourCode);
        addRow.setString("swh_dmd_code", swhDmdCode);
        addRow.setString("is_flash", isFlash);
        addRow.setString("ref_code", params.getString("ref_code"));
        masterDaoHelper.insertTable("bs_swh_colour_use", addRow);
    }

    /**
     * 步骤操作-点亮对应货位灯光 单个
     */
    public void lightOnShelfStoerloc(DataRow params) {
        // Lights this bill's queued locations in the colour chosen in light_colour.
        baseLightApi(params, params.getString("light_colour"));
    }

    /**
     * Shared by light-on and light-off; lightOffShelfStoerloc passes the demand code's off colour
     * instead of a chosen one.
     */
    private void baseLightApi(DataRow params, String lightColourCode) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("light_colour_code", lightColourCode);
        // A blank colour leads to a required-parameter check on light_colour_code in params.
        if (StringUtils.isBlank(lightColourCode)) {
            checkHelper.checkParams(params, "light_colour_code", 3L);
        }

        DataTable lockDataTable = new DataTable();
        // Inventory-count bills (ref_code found as a wms_ts_hd ts_code) are rejected with a fixed
        // message before any device call.
        if (isTsCode(params)) {
            //盘点单暂不支持点灯
            throw new BusinessException("TODO-ZKQ\uff1a\u5f85\u5b8c\u5584\u76d8\u70b9\u4eae\u706f\u65b9\u6cd5");
        }

        //step 获取单据的货架队列数据
        checkParams.setString("ref_code", params.getString("ref_code"));
        // A light shelf code narrows the queue to one device; otherwise every shelf holding the
        // bill's rows is driven.
        if (params.existsAndNotEmpty("light_shelf_code")) {
            checkParams.setString("swh_dev_code", params.getString("light_shelf_code"));
        }
        lockDataTable = wmsSwhDevService.getAllLightShelvesQueueByLight(checkParams);
        // No queued locations means nothing is sent.
        if (lockDataTable.isEmpty()) {
            return;
        }
        //step 调api驱动灯光亮
        DataRow lightParams = DataRowImpl.create();
        lightParams.setString("org_code", params.getString("org_code"));
        lightParams.setObject("storeloc_codes", lockDataTable);
        lightParams.setObject("swh_colour_code", lightColourCode);
        wmsSwhDevApiService.lightOnShelfStorelocs(lightParams);
    }

    /**
     * Check type 0 returns null when no count header matches, so a non-null row means ref_code
     * names an inventory-count bill.
     */
    private boolean isTsCode(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("ts_code", params.getString("ref_code"));
        checkParams.setString("org_code", params.getString("org_code"));
        DataRow row = checkHelper.checkData("wms_ts_hd", checkParams, 0L);
        if (row != null) {
            return true;
        }
        return false;
    }

    /**
     * 步骤操作-点亮多个货位 校验
     */
    public void checkStepLightOnAll(DataRow params) {
        // Captured before the helper runs, because the helper may set is_run_lock_lpn=y on an
        // empty first pass; this value reflects the flag as it arrived.
        boolean isRunLockLpn = params.notExistsOrIsEmpty("is_run_lock_lpn");
        DataTable moAllToBeProcessedQueue = checkLightShelfStrategyAndLockData(params);
        //step 检查是否只有一个灯光需求代码
        wmsSwhDevService.checkSwhDmdCodeOnlyOne(params);
        // First pass: an empty queue is accepted, and a non-empty one must contain a row of demand
        // type 1 or 4. Later passes also require such a row.
        if (isRunLockLpn) {
            //step 未传is_run_lock_lpn时，仅在有队列时校验
            checkHasLockShelfQueue(moAllToBeProcessedQueue, params);
        } else {
            if (moAllToBeProcessedQueue.isEmpty()) {
                //没有待点灯的队列记录
                throw new BusinessException(messageHelper.get("wms.msg.0490"));
            }
            //step 校验队列中是否有可点灯的需求类型
            checkHasLockShelfQueue(moAllToBeProcessedQueue, params);
        }

    }

    /**
     * 校验待处理队列中存在需求类型为1或4的记录，并回写需求类型和批次
     * @param moAllToBeProcessedQueue
     * @param params
     */
    private void checkHasLockShelfQueue(DataTable moAllToBeProcessedQueue, DataRow params) {
        if (moAllToBeProcessedQueue.isEmpty()) {
            return;
        }
        // anyMatch stops at the first row of demand type 1 or 4 and copies that row's type and lot
        // into params; rows of other types are passed over. None found gives wms.msg.0490.
        boolean matchLightData = moAllToBeProcessedQueue.stream().anyMatch(row -> {
            //step 存在匹配记录时回写需求类型和批次
            if (1 == row.getInt("swh_dmd_type") ||
                    4 == row.getInt("swh_dmd_type")) {
                params.setInt("swh_dmd_type", row.getInt("swh_dmd_type"));
                params.setString("swh_lotno", row.getString("swh_lotno"));
                return true;
            } else {
                return false;
            }
        });
        if (!matchLightData) {
            throw new BusinessException(messageHelper.get("wms.msg.0490"));
        }
    }

    /**
     * 步骤操作-关闭所有灯光 校验
     */
    public void checkStepLightOffAll(DataRow params) {
        //判断是否使用了灯光货架或者感应货架
        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        // Same two-strategy rule as light-on: at least one of light or induct shelves must be
        // enabled.
        boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        if (!isUseLightShelf && !isUseInductShelf) {
            //没启用则提示：当前策略未启用XXX
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                    new Object[]{messageHelper.get("bsp122.2") + messageHelper.get("common.stopsign")
                            + messageHelper.get("bsp122.6")}));
        }
        //step 检查是否只有一个灯光需求代码
        wmsSwhDevService.checkSwhDmdCodeOnlyOne(params);
        //未传需求类型时从需求代码表获取
        if (params.notExists("swh_dmd_type")) {
            // When params has no swh_dmd_type key, the demand row (check type 1) supplies it; an
            // existing key, even empty, is kept.
            DataRow bsSwhDmdRow = checkHelper.checkData("bs_swh_dmd", params, 1L);
            params.setObject("swh_dmd_type", bsSwhDmdRow.getObject("swh_dmd_type"));
        }
    }

    /**
     * 步骤操作 关闭所有货位的灯光
     */
    public void lightOffShelfStoerloc(DataRow params) {
        //step 获取关灯的灯光颜色代码
        DataRow lightOffColourRow = wmsSwhDevService.getLightOffColourCodeBySwhDmdCode(params);

        //step 调api以关灯颜色驱动灯光
        baseLightApi(params, lightOffColourRow.getString("swh_colour_code"));
    }

    /**
     * Deletes all colour-use records of the bill, which frees its colour for
     * getLightShelvesColourCanUse on other bills.
     */
    @MasterTransactional
    public void saveByLightOffAll(DataRow params) {
        //删除使用灯光的记录
        wmsSwhDevService.deleteAllLightColourUseRecordByRefCode(params);
    }

    /**
     * Resolves the QR text in lpn_qrcode to an LPN and classifies the scan; lpn is always written
     * back, scan_lpn and scan_lpn_type only when they were not both set already.
     */
    protected void analysisLpnQrcode(DataRow params) {
        //step lpn
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
        checkParams.setString("org_code", params.getString("org_code"));
        // getLpn receives params itself, which must carry lpn_qrcode and org_code.
        String lpn = bsIdQrcodeService.getLpn(params);
        params.setString("lpn", lpn);
        //已传入扫描码和扫描类型时不再处理
        if (params.existsAndNotEmpty("scan_lpn") && params.existsAndNotEmpty("scan_lpn_type")) {
            // Both keys already set means an earlier pass classified the scan; they are kept even
            // though lpn was refreshed above.
            return;
        }
        //step 默认扫描类型为1，包装码时改为2并校验包装码
        params.setInt("scan_lpn_type", 1);
        params.setString("scan_lpn", lpn);
        // Type 1 is a plain LPN; a pack LPN (per isPackLpn) becomes type 2 and must also pass
        // checkPackLpn.
        if (bsLpnCommonService.isPackLpn(lpn)) {
            params.setInt("scan_lpn_type", 2);
            bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));
        }
    }

    /**
     * 校验库存所在仓库是否属于单据的管理仓
     */
    protected void checkIsInMnStore(DataRow params, DataRow lpnStockRow) {
        //step 校验lpn所在仓库
        DataRow checkParams = DataRowImpl.create();
        // checkParams takes org_code and mn_code from params and store_code from the stock row;
        // blanks are not copied.
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code", "mn_code"});
        BsUtils.copyNotBlankValue(lpnStockRow, checkParams, new String[]{"store_code"});
        // Copies scan_lpn and scan_lpn_type from params onto the stock row, so the messages below
        // built by getLpnOrMtrlOrLotno can name the scanned code.
        BsUtils.setColumnCodeAndValueFromRow(lpnStockRow, params, new String[]{"scan_lpn", "scan_lpn_type"});
        long checkType = 65545L;
        // Validates the stock's warehouse in bs_store.
        checkHelper.checkData("bs_store", checkParams, checkType);

        //step 单据类型为5且出入库类型为2时，校验入库仓且入库仓不能与库存仓库相同
        if (BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{5}) && params.getInt("pmn_io_type") == 2) {
            // Scrap-out (type 5, io 2): the bill's inc_store_code is validated with an extra check
            // bit, and stock already sitting in that warehouse is rejected with wms.msg.0789.
            checkParams.setString("inc_store_code", params.getString("inc_store_code"));
            checkHelper.checkData("bs_store", checkParams, checkType | 0x2000000L);
            if (StringUtils.equals(params.getString("inc_store_code"), lpnStockRow.getString("store_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0789", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow)
                        , getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("store_code")}));
            }
        }
        // Types 3, 4 and 5 stop here; all others require the stock warehouse to be one of the
        // bill's managed warehouses in bs_mn_store, else wms.msg.0905.
        if (BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{3, 4, 5})) {
            //单据类型3、4、5不校验管理仓
            return;
        }
        //step 校验仓库属于管理仓
        String sql = "select 1 from bs_mn_store where org_code =:org_code and bs_mn_store.mn_code =:mn_code and store_code=:store_code";
        if (masterDaoHelper.hasData(sql, checkParams)) {
            return;
        }
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0905", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                getLpnOrMtrlOrLotno(lpnStockRow)}));
    }

    protected void checkRcDataByMtrl(DataRow params, DataRow lpnStockRow) {
        // Rejects stock with a restriction code (rc_code) for this material and context. The
        // a-prefixed keys carry org, material and lpn_id from the stock row and customer, product,
        // bill and MO codes from params, each blank when absent.
        DataRow rcCheckParams = DataRowImpl.create();
        rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
        rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
        rcCheckParams.setString("alpn_id", getStringOrDefaultBlank(lpnStockRow, "lpn_id"));
        rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
        rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
        rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
        rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
        DataRow rcRow = bsRcService.bsGetLpnPartRcCode(rcCheckParams);
        if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0287", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                    getLpnOrMtrlOrLotno(lpnStockRow), rcRow.getString("rc_code")}
            ));
        }
    }

    protected void checkNotRcData(DataRow params, DataRow lpnStockRow) {
        // Same as checkRcDataByMtrl but also sends the LPN text as alpn to the lookup.
        DataRow rcCheckParams = DataRowImpl.create();
        rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
        rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
        rcCheckParams.setString("alpn_id", getStringOrDefaultBlank(lpnStockRow, "lpn_id"));
        rcCheckParams.setString("alpn", getStringOrDefaultBlank(lpnStockRow, "lpn"));
        rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
        rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
        rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
        rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
        DataRow rcRow = bsRcService.bsGetLpnPartRcCode(rcCheckParams);
        if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0287", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                    getLpnOrMtrlOrLotno(lpnStockRow), rcRow.getString("rc_code")}
            ));
        }
    }

    /**
     * Copies restriction codes onto a new issue record only when the stock row's is_rc is n and
     * the bs_mn_lpn row's is_rc is y. Each part-rc row of the same lpn_id with a non-empty rc_code
     * becomes one bs_rc_lpn row with a fresh rc_lpn_id and the issue record's org_code, mn_inc,
     * lpn_id and lpn.
     */
    protected void addBsRcLpnList(final DataRow params, final DataRow bsMnLpnRow, final DataRow bsLpnStockRow) {
        // 如果非免检验证为否，此时可以考虑去取维护的数据
        if ("n".equals(bsLpnStockRow.getString("is_rc"))) {
            // 取好免检代码
            if ("y".equals(bsMnLpnRow.getString("is_rc"))) {
                final DataRow rcCheckParams = DataRowImpl.create();
                rcCheckParams.setString("aorg_code", bsLpnStockRow.getString("org_code"));
                rcCheckParams.setString("amtrl_code", bsLpnStockRow.getString("mtrl_code"));
                rcCheckParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
                rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
                rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
                rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
                rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
                // group_by_lpn_id n requests ungrouped rows, so each rc_code can be matched to the
                // lpn_id individually below.
                rcCheckParams.setString("group_by_lpn_id", "n");
                final DataTable partRcDataTable = bsRcService.bsGetMtrlPartRcDataSet(rcCheckParams);
                if (partRcDataTable.isNotEmpty()) {
                    final List<DataRowImpl> list = new ArrayList<>(16);
                    partRcDataTable.forEach(partRcRow -> {
                        if (StringUtils.equals(bsLpnStockRow.getString("lpn_id"), partRcRow.getString("lpn_id"))
                                && partRcRow.existsAndNotEmpty("rc_code")) {
                            final DataRowImpl addRow = new DataRowImpl();
                            addRow.setString("rc_code", partRcRow.getString("rc_code"));
                            addRow.setObject("rc_lpn_id", uuidHelper.next());
                            BsUtils.copyNotBlankValue(bsMnLpnRow, addRow, new String[]{"org_code", "mn_inc", "lpn_id", "lpn"});
                            list.add(addRow);
                        }
                    });
                    // All rows go in one insert; no insert runs when nothing matched.
                    if (!list.isEmpty()) {
                        masterDaoHelper.insertTable("bs_rc_lpn", list);
                    }
                }
            }
        }
    }

    /**
     * Only ever sets is_rc to y, from the stock flag or from a found rc_code; otherwise params
     * keeps whatever is_rc it had. The ByMtrl variant below differs only in not sending alpn.
     */
    protected void setRcDataInParams(final DataRow params, final DataRow lpnStockRow) {
        if ("y".equals(getStringOrDefaultBlank(lpnStockRow, "is_rc"))) {
            params.setString("is_rc", "y");
        } else {
            final DataRow rcCheckParams = DataRowImpl.create();
            rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
            rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
            rcCheckParams.setString("alpn_id", getStringOrDefaultBlank(lpnStockRow, "lpn_id"));
            rcCheckParams.setString("alpn", getStringOrDefaultBlank(lpnStockRow, "lpn"));
            rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
            rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
            rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
            rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
            final DataRow rcRow = bsRcService.bsGetLpnPartRcCode(rcCheckParams);
            if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
                params.setString("is_rc", "y");
            }
        }
    }

    protected void setRcDataInParamsByMtrl(final DataRow params, final DataRow lpnStockRow) {
        if ("y".equals(getStringOrDefaultBlank(lpnStockRow, "is_rc"))) {
            params.setString("is_rc", "y");
        } else {
            final DataRow rcCheckParams = DataRowImpl.create();
            rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
            rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
            rcCheckParams.setString("alpn_id", getStringOrDefaultBlank(lpnStockRow, "lpn_id"));
            rcCheckParams.setString("acust_code", getStringOrDefaultBlank(params, "cust_code"));
            rcCheckParams.setString("aprod_code", getStringOrDefaultBlank(params, "prod_code"));
            rcCheckParams.setString("amn_code", getStringOrDefaultBlank(params, "mn_code"));
            rcCheckParams.setString("amo_code", getStringOrDefaultBlank(params, "mo_code"));
            final DataRow rcRow = bsRcService.bsGetLpnPartRcCode(rcCheckParams);
            if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
                params.setString("is_rc", "y");
            }
        }
    }

    protected void checkTsLockData(final DataRow lpnStockRow) {
        // An inventory-count lock on this lpn_id (a returned ts_code) blocks the scan with
        // wms.msg.0906 naming the count bill.
        final DataRow lockRow = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(lpnStockRow, new String[]{"org_code", "lpn_id"}));
        if (lockRow != null && lockRow.existsAndNotEmpty("ts_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0906", new Object[]{
                    getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), lockRow.getString("ts_code")
            }));
        }
    }

    protected void checkMsdOverDueData(final DataRow lpnStockRow) {
        // Delegates the MSD overdue check for this lpn_id; any rejection surfaces from that
        // service.
        final DataRow checkParams = DataRowImpl.create();
        checkParams.setString("aorg_code", lpnStockRow.getString("org_code"));
        checkParams.setString("alpn_id", lpnStockRow.getString("lpn_id"));
        wmsMsdManageService.wmsCheckLpnIsMsdOverDue(checkParams);
    }

    protected DataRow getOneLockedMtrlBySwhDev(final DataRow params) {
        return wmsSwhDevService.getOneLockedMtrlBySwhDev(params);
    }

    protected boolean isLockedLpnBySwhDev(final DataRow params) {
        return wmsSwhDevService.isLockedLpnBySwhDev(params);
    }

    /**
     * true=跳过校验或存在物料锁；false=无物料锁，继续执行
     */
    protected boolean checkTowerAndLightShelfLockData(final DataRow params) {
        // Any non-empty skip_check_tower_and_light_lock bypasses both lock checks and reports
        // true.
        if (params.existsAndNotEmpty("skip_check_tower_and_light_lock")) {
            return true;
        }
        // A material locked by a device sets is_skip_rec_check=y, which makes
        // checkLpnByMnRecommendValid skip the recommendation check for this scan.
        final DataRow oneSwhDevLockRow = getOneLockedMtrlBySwhDev(params);
        // 物料锁
        if (oneSwhDevLockRow != null) {
            // 已发生物料锁，跳过重复校验
            params.setString("is_skip_rec_check", "y");
            // 排除邮集和已补够货，可以在塔灯锁定走账
            if (!isLockedLpnBySwhDev(params)) {
                // A货架塔灯锁定物料
                if (0 == oneSwhDevLockRow.getInt("swh_dmd_type")) {
                    // Only when this LPN is not itself the locked one is the scan refused, with a
                    // message per demand type: 0 gives wms.msg.0907, 5 gives 1559, 1 gives 0908, 4
                    // gives 1445. Other types, or a locked LPN, fall through to return true.
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0907", new Object[]{oneSwhDevLockRow.getString("mtrl_code"), oneSwhDevLockRow.getString("swh_dev_code")}));
                } else if (5 == oneSwhDevLockRow.getInt("swh_dmd_type")) {
                    // V型车卷货架发生物料锁，提示塔灯锁
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1559", new Object[]{oneSwhDevLockRow.getString("mtrl_code"), oneSwhDevLockRow.getString("swh_dev_code")}));
                } else if (1 == oneSwhDevLockRow.getInt("swh_dmd_type")) {
                    // B货架、异形货架锁定物料
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0908", new Object[]{oneSwhDevLockRow.getString("mtrl_code"), oneSwhDevLockRow.getString("swh_dev_code")}));
                } else if (4 == oneSwhDevLockRow.getInt("swh_dmd_type")) {
                    // A货架，塔灯车卷货架锁定物料
                    // A货架塔灯（单仓）
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1445", new Object[]{oneSwhDevLockRow.getString("mtrl_code"), oneSwhDevLockRow.getString("swh_dev_code")}));
                }
            }
            return true;
        }
        // 默认没有物料锁，进行卷补够货锁。
        // 根据LPN反查请料队列
        final DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);
        // No material lock: a queue lock on the LPN requires matching MO groups. A queue row
        // without mo_grp fails with wms.msg.0999; params without mo_grp, or with a different one,
        // fails with wms.msg.1000.
        if (lpnLockQueue != null) {
            if (!lpnLockQueue.existsAndNotEmpty("mo_grp")) {
                // 该车卷已补够，不可走货；请损耗或重新绑定
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0999", new Object[]{lpnLockQueue.getString("lpn"), lpnLockQueue.getString("ref_code")}));
            } else {
                if (!params.existsAndNotEmpty("mo_grp")) {
                    // 发料单未维护MO编组数据，不可走货；请损耗或重新绑定！
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1000", new Object[]{lpnLockQueue.getString("lpn"), lpnLockQueue.getString("mo_grp"), lpnLockQueue.getString("ref_code")}));
                } else if (!params.getString("mo_grp").equals(lpnLockQueue.getString("mo_grp"))) {
                    // 发料单与车卷MO不一致，不可走货；请损耗或重新绑定
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1000", new Object[]{lpnLockQueue.getString("lpn"), lpnLockQueue.getString("mo_grp"), lpnLockQueue.getString("ref_code")}));
                }
            }
        }
        // false tells the caller no device lock applies to this scan.
        return false;
    }

    protected void checkErpLotnoData(final DataRow params, final DataRow lpnStockRow) {
        // 新增车卷考量ERP大料卷号.如果异常则抛出异常，不准继续；
        final int mtrlTrxModel = wmsStrategyService.getBsPrmMtrlTrxModelStrategy(params, null);
        // Models 2 and 4 require an ERP lot number on the stock unless params mg_type is 2; models
        // 3 and 4 require a SKU when params is_use_sku is y. Model 4 applies both rules.
        if (2 == mtrlTrxModel || 4 == mtrlTrxModel) {
            if (lpnStockRow.notExistsOrIsEmpty("erp_lotno")) {
                if (!isMgTypePartNo(params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0909", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)}));
                }
            }
        }
        if (3 == mtrlTrxModel || 4 == mtrlTrxModel) {
            if ("y".equals(params.getString("is_use_sku"))) {
                if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0910", new Object[]{
                            getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)
                    }));
                }
            }
        }
    }

    protected void checkExtLpnAndLpnRalation(final DataRow params, final DataRow lpnStockRow) {
        // Only runs when an ext_lpn was scanned. If the stock's own lpn is set and differs from
        // its ext_lpn, the pack/sequence/material relation is checked; otherwise the pack/material
        // relation.
        if (params.existsAndNotEmpty("ext_lpn")) {
            if (!lpnStockRow.getString("ext_lpn").equals(lpnStockRow.getString("lpn"))
                    && !lpnStockRow.notExistsOrIsEmpty("lpn")) {
                final DataRow checkParams = DataRowImpl.create();
                checkParams.setString("ext_lpn", params.getString("ext_lpn"));
                checkParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
                checkParams.setString("seq_lpn", lpnStockRow.getString("lpn"));
                bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(checkParams);
            } else {
                final DataRow checkParams = DataRowImpl.create();
                checkParams.setString("ext_lpn", params.getString("ext_lpn"));
                checkParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
                bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
            }
        }
    }

    public void throwMtrlNotExistsInMnException(final DataRow params, final DataRow lpnStockRow) {
        // Throws only when pmn_code is present; without it the method returns and the caller
        // carries on.
        final String lpn = getStringOrDefaultBlank(lpnStockRow, "lpn");
        final String mtrlCode = lpnStockRow.getString("mtrl_code");
        // 获取物料基础数据
        final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (params.existsAndNotEmpty("pmn_code")) {
            // Box-managed materials (mg_type 1) name the LPN in wms.msg.0912; other types use
            // wms.msg.0396 with the material.
            if (1 == bsMtrlRow.getInt("mg_type")) {
                // 车卷{0}的物料编码{1}在{2}{3}的BOM中不存在!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0912", new Object[]{lpn, mtrlCode, getPmnTypeName(params), params.getString("mn_code")}));
            } else {
                // 物料{0}在{1}{2}的BOM中不存在!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0396", new Object[]{mtrlCode, getPmnTypeName(params), params.getString("mn_code")}));
            }
        }
    }

    protected List<DataRow> getWmsMnMpMtrlDtTableByMtrlCode(final DataRow params) {
        // Returns the bill lines relevant to the scanned material and leaves main_other_list in
        // params for the main/material over-issue rule.
        final String lpn = getStringOrDefaultBlank(params, "lpn");
        final String mtrlCode = params.getString("mtrl_code");
        final DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"mn_code", "org_code", "phase_code"});
        // Falls back to pmn_code when mn_code is missing or empty.
        if (checkParams.notExistsOrIsEmpty("mn_code")) {
            checkParams.setString("mn_code", getStringOrDefaultBlank(params, "pmn_code"));
        }
        final DataTable mtrlDtTable;
        // Production bills (pmn_type 1) use the production detail as is; other bills use the
        // generic detail, normalised below.
        if (isMnProd(params)) {
            mtrlDtTable = wmsMnMpCountService.getWmsMnMpMtrlDtTable(checkParams);
        } else {
            mtrlDtTable = wmsMnMpCountService.getWmsMnMpMtrlDtTableForOther(checkParams);
            final int lotnoControlModel = wmsStrategyService.getBsPrmLotnoControlModelStrategy(checkParams, null);
            final boolean notControlLotno = 3 == lotnoControlModel;
            mtrlDtTable.forEach(mtrlDtRow -> {
                // SKU is dropped on lines whose material does not use SKUs; lot is dropped on
                // every line under lot control model 3 and on part-number managed lines (mg_type
                // 2), so the later equality checks treat them as unrestricted.
                if ("n".equals(mtrlDtRow.getString("is_use_sku")) && mtrlDtRow.existsAndNotEmpty("sku_code")) {
                    mtrlDtRow.setNull("sku_code");
                }
                if (notControlLotno) {
                    mtrlDtRow.setNull("lotno");
                } else if (2 == mtrlDtRow.getInt("mg_type")) {
                    mtrlDtRow.setNull("lotno");
                }
            });
        }
        // 没有MN物料
        if (mtrlDtTable.isEmpty()) {
            // 获取物料基础数据
            final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
            // No lines at all: box-managed materials get wms.msg.1275 naming the LPN, others
            // wms.msg.0397 naming the material.
            if (1 == bsMtrlRow.getInt("mg_type")) {
                // 车卷{0}的物料编码{1}在{2}{3}的BOM中不存在!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1275", new Object[]{lpn, params.getString("mtrl_code"), getPmnTypeName(params), params.getString("mn_code")}));
            } else {
                // 物料{0}在{1}{2}的BOM中不存在!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0397", new Object[]{mtrlCode, getPmnTypeName(params), params.getString("mn_code")}));
            }
        }
        final List<DataRow> list = new ArrayList<>();
        final List<DataRow> otherList = new ArrayList<>();
        final DataRow mainRow = CaseSensitiveDataRowImpl.create();
        // 判断是否有点膜物料
        final boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
        // First pass over the lines of the scanned material: under point tagging they form the
        // result; in either mode their main codes are marked.
        mtrlDtTable.forEach(mtrlDtRow -> {
            if (mtrlDtRow.getString("mtrl_code").equals(mtrlCode)) {
                if (isPointTag) {
                    list.add(mtrlDtRow);
                }
                mainRow.setString(mtrlDtRow.getString("main_code"), "y");
            }
        });
        // Second pass: without point tagging every line sharing a marked main code is returned,
        // e.g. lines M1/A, M2/A, M3/B scanned as M2 give M1 and M2. With point tagging every line
        // goes to otherList, the full table checkMainAndMtrlAllowOverAttr needs.
        mtrlDtTable.forEach(mtrlDtRow -> {
            // 判断是否有点膜物料
            if (!isPointTag) {
                if (mainRow.existsAndNotEmpty(mtrlDtRow.getString("main_code"))) {
                    list.add(mtrlDtRow);
                }
            } else {
                otherList.add(mtrlDtRow);
            }
        });
        // main_other_list is removed again at the end of checkLpnSkuAndLotno.
        params.setObject("main_other_list", otherList);
        // 判断BOM中是否有物料
        if (list.isEmpty()) {
            // 获取物料基础数据
            final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
            if (1 == bsMtrlRow.getInt("mg_type")) {
                // 车卷{0}的物料编码{1}在{2}{3}的BOM中不存在!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1275", new Object[]{lpn, params.getString("mtrl_code"), getPmnTypeName(params), params.getString("mn_code")}));
            } else {
                // 物料{0}在{1}{2}的BOM中不存在!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0397", new Object[]{mtrlCode, getPmnTypeName(params), params.getString("mn_code")}));
            }
        }
        return list;
    }

    /**
     * Checks the LPN stock quantity against the remaining material, SKU and lot number quantities
     * of the selected material line. When over-issue is allowed the over message is stored in params,
     * otherwise the split check is run with the matching error message.
     *
     * @param mpMtrlDtList
     * @param params
     * @param lpnStockRow
     */
    protected void checkLpnSkuAndLotno(List<DataRow> mpMtrlDtList, DataRow params, DataRow lpnStockRow) {
        // Starts from a clean over_msg; this method sets it when an over-issue is permitted but
        // still needs the user's confirmation.
        params.remove("over_msg");
        String lpn = lpnStockRow.getString("lpn");
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
        // getRealSelectMtrlDtRow also writes main_code, dosage, sel_sku_code, sel_lotno,
        // max_need_qty and max_over_need_qty into params.
        DataRow selRow = this.getRealSelectMtrlDtRow(mpMtrlDtList, params, lpnStockRow);
        // For pmn_type 11 the chosen line's rma_code drives the later RMA messages and the
        // recommendation check.
        if (BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{11})) {
            params.setObject("check_rma_code", selRow.getObject("rma_code"));
            params.setObject("rma_code", selRow.getObject("rma_code"));
        }
        List<DataRow> compList = new ArrayList<DataRow>();
        compList.add(selRow);
        // isSkipOver true disables every quantity limit below, but not the option-quantity
        // consistency check or the supplier check.
        boolean isSkipOver = this.isSkipOverCheck(params);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
        // Fails fast when the line's option quantities do not add up to its total demand.
        this.checkMtrlOptsAndMnMtrlQty(selRow, params);
        for (DataRow row : compList) {
            // LED materials with a SKU line and a supplier in params: strategy 1 requires the
            // stock's supplier to equal it, else wms.msg.0917.
            if (row.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("sup_code") && "y".equals(bsMtrlRow.getString("is_led"))) {
                int bsp024 = wmsStrategyService.getBsPrmLedSupControlModelStrategy(params, null);
                if (1 == bsp024 && !params.getString("sup_code").equals(lpnStockRow.getString("sup_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0917", lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sup_code"), lpnStockRow.getString("sku_code"), this.getPmnTypeName(params), params.getString("mn_code")));
                }
            }
            // lpn_qty is the quantity the scanned stock would issue.
            BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
            BigDecimal maxSubMnQty;
            // Material remainder: point tagging uses the line's tn_qty minus out_mtrl_qty;
            // production without it uses the main-group total tn_qty_s minus out_main_qty; other
            // bills use the line. Missing numbers count as 0. E.g. tn_qty 100 with out_mtrl_qty 70
            // gives 30.
            if (isPointTag) {
                maxSubMnQty = this.getNumberOrDefaultZero(row, "tn_qty").subtract(this.getNumberOrDefaultZero(row, "out_mtrl_qty"));
            } else {
                if (this.isMnProd(params)) {
                    maxSubMnQty = this.getNumberOrDefaultZero(row, "tn_qty_s").subtract(this.getNumberOrDefaultZero(row, "out_main_qty"));
                } else {
                    maxSubMnQty = this.getNumberOrDefaultZero(row, "tn_qty").subtract(this.getNumberOrDefaultZero(row, "out_mtrl_qty"));
                }
            }
            // The material-level branch runs when the LPN exceeds the material remainder, or when
            // the line has no SKU and no lot was selected.
            boolean isMtrlOver = NumberUtils.greater(lpnQty, maxSubMnQty);
            boolean isTipNotSkuAndLotno = isMtrlOver || (row.notExistsOrIsEmpty("sku_code") && params.notExistsOrIsEmpty("sel_lotno"));
            if (isTipNotSkuAndLotno) {
                if (isMtrlOver) {
                    // An over-quantity line carrying a SKU, or a lot under model 1, is handed to
                    // the SKU/lot checks instead: subMtrlMnQty is never below min(subSkuMnQty,
                    // subMtrlMnQty), so the flag is cleared whenever this test is reached.
                    boolean hasMtrlSkuOrLotno = row.existsAndNotEmpty("sku_code") || (1 == bsp131 && row.existsAndNotEmpty("lotno"));
                    if (hasMtrlSkuOrLotno) {
                        BigDecimal subSkuMnQty = this.getNumberOrDefaultZero(row, "mn_qty").subtract(this.getNumberOrDefaultZero(row, "out_qty"));
                        BigDecimal subMtrlMnQty = this.getNumberOrDefaultZero(row, "tn_qty").subtract(this.getNumberOrDefaultZero(row, "out_mtrl_qty"));
                        BigDecimal maxSkuMnQty = subSkuMnQty.min(subMtrlMnQty);
                        if (NumberUtils.greaterEqual(subMtrlMnQty, maxSkuMnQty)) isTipNotSkuAndLotno = false;
                    }
                }
                if (isTipNotSkuAndLotno) {
                    // Over the remainder and not skipped. If the line's material level allows
                    // over-issue, the over message is stored for confirmation and need_Lpn_qty is
                    // adjusted; otherwise checkSplitLpn either splits or throws. E.g. remainder 30
                    // and an LPN of 50, not allowed and not all-sequence, sets split_flag and
                    // need_Lpn_qty 30.
                    if (lpnQty.compareTo(maxSubMnQty) > 0 && !isSkipOver) {
                        if (this.isAllowMtrlOver(params, row.getInt("mtrl_lev"))) {
                            // old_lpn_qty is copied onto the stock row so getLpnOrMtrlOrLotno can
                            // show the original quantity in the message.
                            BsUtils.copyNotBlankValue(params, lpnStockRow, new String[]{"old_lpn_qty"});
                            params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0949", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnQty, row.getString("mtrl_code"), maxSubMnQty.max(BigDecimal.ZERO)));
                            this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, maxSubMnQty);
                            this.checkOverLpnNum(params, row, isPointTag);
                        } else {
                            // Message choice: 0926 for box-managed materials, 1330 otherwise, 0781
                            // when an RMA is being checked, naming the material (plus lot for
                            // mg_type 3) for non-box materials. Negative remainders are shown as
                            // 0.
                            String errorMsg = messageHelper.getAsFormat("wms.msg.0926", lpnStockRow.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO));
                            if (1 != bsMtrlRow.getInt("mg_type")) {
                                errorMsg = messageHelper.getAsFormat("wms.msg.1330", lpnStockRow.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO));
                            }
                            if (params.existsAndNotEmpty("check_rma_code")) {
                                errorMsg = messageHelper.getAsFormat("wms.msg.0781", checkHelper.getColumnNameAndValue(lpnStockRow, "lpn"), lpnQty, params.getString("check_rma_code"), maxSubMnQty.max(BigDecimal.ZERO));
                                if (1 != bsMtrlRow.getInt("mg_type")) {
                                    String columnName = 3 == bsMtrlRow.getInt("mg_type") ? checkHelper.getColumnNameAndValue(lpnStockRow, new String[]{"mtrl_code", "lotno"}) : checkHelper.getColumnNameAndValue(lpnStockRow, new String[]{"mtrl_code"});
                                    errorMsg = messageHelper.getAsFormat("wms.msg.0781", columnName, lpnQty, params.getString("check_rma_code"), maxSubMnQty.max(BigDecimal.ZERO));
                                }
                            }
                            this.checkSplitLpn(lpnQty, maxSubMnQty, params, errorMsg);
                        }
                    }
                    // The material-level branch ends here: the main/material over rule runs,
                    // main_other_list is removed and the SKU/lot checks below are skipped.
                    this.checkMainAndMtrlAllowOverAttr(params, mpMtrlDtList, row, isPointTag, lpnQty);
                    params.remove("main_other_list");
                    return;
                }
            }
            if (row.existsAndNotEmpty("sku_code")) {
                // SKU remainder is the line's mn_qty minus out_qty, capped by the material
                // remainder. E.g. mn_qty 40, out_qty 10 and tn_qty 100, out_mtrl_qty 80 give
                // min(30, 20) = 20, so an LPN of 25 is over.
                BigDecimal subMnQty = this.getNumberOrDefaultZero(row, "mn_qty").subtract(this.getNumberOrDefaultZero(row, "out_qty"));
                maxSubMnQty = this.getNumberOrDefaultZero(row, "tn_qty").subtract(this.getNumberOrDefaultZero(row, "out_mtrl_qty"));
                // the SKU remainder may not exceed the material remainder
                subMnQty = subMnQty.min(maxSubMnQty);
                if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
                    if (this.isAllowMtrlOver(params, row.getInt("mtrl_lev"))) {
                        // Allowed over-issue: message 0947, or 0978 when the line also has a lot,
                        // naming the LPN instead of the material for box-managed materials.
                        params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0947", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnQty, row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO)));
                        if (row.existsAndNotEmpty("lotno")) {
                            params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0978", messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("sku_code"), row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));
                            if (1 == bsMtrlRow.getInt("mg_type")) {
                                params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0978", messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("sku_code"), row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));
                            }
                        }
                        this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
                        this.checkOverLpnNum(params, row, isPointTag);
                    } else {
                        // Not allowed: the matching error text 0919 or 0979 goes to checkSplitLpn,
                        // which throws it only when no split is possible.
                        String errorMsg = messageHelper.getAsFormat("wms.msg.0919", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnQty, row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO));
                        if (row.existsAndNotEmpty("lotno")) {
                            errorMsg = messageHelper.getAsFormat("wms.msg.0979", messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("sku_code"), row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));
                            if (1 == bsMtrlRow.getInt("mg_type")) {
                                errorMsg = messageHelper.getAsFormat("wms.msg.0979", messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("sku_code"), row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));
                            }
                        }
                        this.checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
                    }
                }
            } else if (1 == bsp131 || 2 == bsp131) {
                // Lot limits apply only under lot control models 1 and 2 and only to lines
                // carrying a lot; the remainder is computed as for SKU lines.
                if (row.existsAndNotEmpty("lotno")) {
                    BigDecimal subMnQty = this.getNumberOrDefaultZero(row, "mn_qty").subtract(this.getNumberOrDefaultZero(row, "out_qty"));
                    maxSubMnQty = this.getNumberOrDefaultZero(row, "tn_qty").subtract(this.getNumberOrDefaultZero(row, "out_mtrl_qty"));
                    // the lot number remainder may not exceed the material remainder
                    subMnQty = subMnQty.min(maxSubMnQty);
                    if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
                        if (this.isAllowMtrlOver(params, row.getInt("mtrl_lev"))) {
                            params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0948", messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));
                            if (1 == bsMtrlRow.getInt("mg_type")) {
                                params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0948", messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));
                            }
                            this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
                            this.checkOverLpnNum(params, row, isPointTag);
                        } else {
                            String errorMsg = messageHelper.getAsFormat("wms.msg.0920", messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));
                            if (1 == bsMtrlRow.getInt("mg_type")) {
                                errorMsg = messageHelper.getAsFormat("wms.msg.0920", messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));
                            }
                            this.checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
                        }
                    }
                }
            }
            // After the SKU/lot checks, the main/material over rule runs for the line.
            this.checkMainAndMtrlAllowOverAttr(params, mpMtrlDtList, row, isPointTag, lpnQty);
        }
        params.remove("main_other_list");
    }

    /**
     * Checks that the option quantities of the bill's material add up to its total quantity.
     *
     * @param selRow selected material line
     * @param params request parameters
     */
    private void checkMtrlOptsAndMnMtrlQty(DataRow selRow, DataRow params) {
        // Compares a material's total demand on the bill with the sum of its option quantities.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("mtrl_code", selRow.getString("mtrl_code"));
        checkParams.setString("main_code", selRow.getString("main_code"));
        checkParams.setString("mn_code", params.getString("mn_code"));
        checkParams.setString("org_code", params.getString("org_code"));
        StringBuilder query = new StringBuilder();
        // tn_qty_s sums tn_qty over all bill lines with the same org, main and material. The outer
        // sum takes each option's sku_mn_qty, or the line's tn_qty for a line without options.
        // E.g. lines of 60 and 40 (total 100), the first with options 30 and 30, sum to 30 + 30 +
        // 40 = 100 and pass; options 30 and 20 would give 90 and fail.
        query.append("with temp_mn_mtrl as (").append("\n");
        query.append("  select org_code,mn_code,seq,main_code,mtrl_code,tn_qty,sum(tn_qty) over(partition by org_code,main_code,mtrl_code ) tn_qty_s from bs_mn_mtrl").append("\n");
        query.append("  where org_code =:org_code and mn_code =:mn_code").append("\n");
        query.append(")").append("\n");
        query.append("select temp_mn_mtrl.main_code,temp_mn_mtrl.mtrl_code,temp_mn_mtrl.tn_qty_s").append("\n");
        query.append(",sum(case when bs_mn_opts.sku_mn_qty is null then temp_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end ) sku_mn_qty").append("\n");
        query.append("from temp_mn_mtrl").append("\n");
        query.append("left join bs_mn_opts on temp_mn_mtrl.org_code =bs_mn_opts.org_code and temp_mn_mtrl.mn_code =bs_mn_opts.mn_code and temp_mn_mtrl.seq =bs_mn_opts.seq").append("\n");
        query.append("where temp_mn_mtrl.main_code =:main_code").append("\n");
        query.append("and temp_mn_mtrl.mtrl_code =:mtrl_code").append("\n");
        query.append("group by temp_mn_mtrl.main_code,temp_mn_mtrl.mtrl_code,tn_qty_s").append("\n");
        DataRow oneRow = masterDaoHelper.selectOne(query.toString(), checkParams);
        // No line for the material/main pair: wms.msg.1275 for box-managed materials when an LPN
        // is known, else wms.msg.0397.
        if (oneRow == null) {
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 1L);
            if (1 == bsMtrlRow.getInt("mg_type") && params.existsAndNotEmpty("lpn")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1275", params.getString("lpn"), params.getString("mtrl_code"), this.getPmnTypeName(params), params.getString("mn_code")));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0397", params.getString("mtrl_code"), this.getPmnTypeName(params), params.getString("mn_code")));
            }
        } else if (!NumberUtils.equal(oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty"))) {
            // Mismatch: 0890 for box-managed materials (same text with or without pmn_code), else
            // 0429 naming the bill type and pmn_code when present, or the pmn_code column label
            // and mn_code otherwise.
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, 1L);
            if (1 == bsMtrlRow.getInt("mg_type")) {
                if (params.existsAndNotEmpty("pmn_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0890", params.getString("lpn"), selRow.getString("mtrl_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty")));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0890", params.getString("lpn"), selRow.getString("mtrl_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty")));
                }
            } else {
                if (params.existsAndNotEmpty("pmn_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0429", selRow.getString("mtrl_code"), this.getPmnTypeName(params), params.getString("pmn_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty")));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0429", selRow.getString("mtrl_code"), messageHelper.getColumn("pmn_code"), params.getString("mn_code"), oneRow.getNumeric("tn_qty_s"), oneRow.getNumeric("sku_mn_qty")));
                }
            }
        }
    }

    /**
     * Finds the material line matching the LPN's material and main code and copies its
     * main code and dosage into saveParams.
     *
     * @param mpMtrlDtList material lines
     * @param saveParams
     * @param bsMnLpnRow
     * @return
     */
    private DataRow getRealSelectMtrlDtRowForRcv(List<DataRow> mpMtrlDtList, DataRow saveParams, DataRow bsMnLpnRow) {
        // Takes the first line whose material and main code equal the issue record's. With no
        // match selRow stays empty and main_code and dosage are set from it as null.
        String mtrlCode = bsMnLpnRow.getString("mtrl_code");
        DataRow selRow = DataRowImpl.create();
        for (DataRow row : mpMtrlDtList) {
            if (row.getString("mtrl_code").equals(mtrlCode) && row.getString("main_code").equals(bsMnLpnRow.getString("main_code"))) {
                selRow.addAll(row);
                break;
            }
        }

        saveParams.setString("main_code", selRow.getString("main_code"));
        saveParams.setString("dosage", selRow.getString("dosage"));
        return selRow;
    }

    /**
     *  根据条码获取原材料行
     * @param mpMtrlDtList
     * @param params
     * @param lpnStockRow
     * @return
     */
    private DataRow getRealSelectMtrlDtRow(List<DataRow> mpMtrlDtList, DataRow params, DataRow lpnStockRow){
        //条码座位获取原材料行信息
        String mtrlCode = lpnStockRow.getString("mtrl_code");
        // rma_code is reset on the stock row and, for pmn_type 11, reloaded from the LPN attribute
        // of type 1, so a value left by an earlier step does not take part in matching.
        lpnStockRow.setNull("rma_code");
        if(BsUtils.checkColumnEquals(params, "pmn_type", 11)){
            DataRow checkRmaParams = DataRowImpl.create();
            checkRmaParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            checkRmaParams.setInt("lpnattr_type", 1);
            // Check type 0 returns null when the LPN has no such attribute; rma_code then stays
            // null.
            DataRow rmaRow = checkHelper.checkData("bs_lpn_attr", checkRmaParams, 0);
            if(rmaRow != null){
                lpnStockRow.setObject("rma_code", rmaRow.getObject("lpnattr_value"));
            }
        }
        String rmaCode = lpnStockRow.getString("rma_code");
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        List<DataRow> otherMtrlDtRowList = new ArrayList<>();
        // filterRmaCode is an overridable hook on the same list; the base version returns it
        // unchanged.
        filterRmaCode(mpMtrlDtList, params, lpnStockRow);
        // Builds the candidate lines of the scanned material (for type 11 also of the same RMA).
        // An exact SKU and lot match goes to the front; a line with another non-empty SKU is
        // skipped; a line without a lot, or with the same lot, is kept; a line with another lot is
        // skipped under lot model 1 and kept otherwise.
        for(DataRow row : mpMtrlDtList){
            if(row.getString("mtrl_code").equals(mtrlCode)){
                if (!BsUtils.checkColumnEquals(params, "pmn_type", 11)
                        || rmaCode.equals(row.getString("rma_code"))) {
                    if (lpnStockRow.getString("sku_code").equals(row.getString("sku_code")) &&
                            lpnStockRow.getString("lotno").equals(row.getString("lotno"))) {
                        otherMtrlDtRowList.add(0, row);
                    } else if ((row.existsAndNotEmpty("sku_code") && !lpnStockRow.getString("sku_code").equals(row.getString("sku_code")))) {
                        continue;
                    } else if (row.notExistsOrIsEmpty("lotno")) {
                        otherMtrlDtRowList.add(row);
                    } else if (lpnStockRow.getString("lotno").equals(row.getString("lotno"))) {
                        otherMtrlDtRowList.add(row);
                    } else if (1 == bsp131) {
                        continue;
                    } else {
                        otherMtrlDtRowList.add(row);
                    }
                }

            }
        }
        // No candidate: the lines are re-checked in the order SKU matches, lot matches, then all
        // lines, and the first mismatch found is reported.
        if(otherMtrlDtRowList.isEmpty()){
            List<DataRow> skuCollect = mpMtrlDtList.stream().filter(t -> t.getString("mtrl_code").equals(mtrlCode)
                    && getStringOrDefaultBlank(t, "sku_code").equals(lpnStockRow.getString("sku_code"))
            ).collect(Collectors.toList());
            List<DataRow> lotnoCollect = mpMtrlDtList.stream().filter(t -> t.getString("mtrl_code").equals(mtrlCode)
                    && getStringOrDefaultBlank(t, "lotno").equals(lpnStockRow.getString("lotno"))
            ).collect(Collectors.toList());
            List<DataRow> errorCollect = new ArrayList<>();
            errorCollect.addAll(skuCollect);
            errorCollect.addAll(lotnoCollect);
            errorCollect.addAll(mpMtrlDtList);
            for (DataRow row : errorCollect) {
                if(row.getString("mtrl_code").equals(mtrlCode)){
                    if(row.existsAndNotEmpty("sku_code")){
                        // Line has a SKU but the stock none gives 0910; under lot model 1 a line
                        // that is not part-number managed, with a stock lot, gives 0977; a
                        // different SKU gives 0914.
                        if(lpnStockRow.notExistsOrIsNull("sku_code")){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),  getLpnOrMtrlOrLotno(lpnStockRow)));
                        } else if( 2 != DataRowUtils.getIntOrDef(row,"mg_type",1) && lpnStockRow.existsAndNotEmpty("lotno") && 1 == bsp131){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0977", mtrlCode, lpnStockRow.getString("sku_code"), lpnStockRow.getString("lotno"), getPmnTypeName(params), params.getString("mn_code")));
                        }else if(!lpnStockRow.getString("sku_code").equals(row.getString("sku_code"))){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0914", mtrlCode, lpnStockRow.getString("sku_code"), getPmnTypeName(params), params.getString("mn_code")));
                        }
                    }
                    // Under lot model 1, for lines with a lot when params mg_type is not 2: stock
                    // without a lot gives 1834, a different lot gives 0916.
                    if(1 == bsp131 && !isMgTypePartNo(params) && row.existsAndNotEmpty("lotno")){
                        if(lpnStockRow.notExistsOrIsNull("lotno")){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1834",getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
                        }else if(!lpnStockRow.getString("lotno").equals(row.getString("lotno"))){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0916", mtrlCode, lpnStockRow.getString("lotno"), getPmnTypeName(params), params.getString("mn_code")));
                        }
                    }
                }
            }
        }
        //过滤可投行，按单元查

        DataRow selRow = DataRowImpl.create();
        // Among the candidates the line with the largest remainder is chosen; the comparison is
        // strict, so ties keep the earlier line and the exact match placed first wins a tie.
        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
        BigDecimal maxMnQty = BigDecimal.ZERO;
        for(DataRow row : otherMtrlDtRowList) {
            // Point tagging and SKU/lot lines rank by min(mn_qty − out_qty, tn_qty −
            // out_mtrl_qty); plain lines without SKU and lot rank by the main-group remainder
            // tn_qty_s − out_main_qty.
            if(isPointTag){
                BigDecimal subMnQty = getNumberOrDefaultZero(row,"mn_qty").subtract(getNumberOrDefaultZero(row,"out_qty"));
                BigDecimal maxSubMnQty =  getNumberOrDefaultZero(row,"tn_qty").subtract(getNumberOrDefaultZero(row,"out_mtrl_qty"));
                subMnQty =subMnQty.min(maxSubMnQty);
                if(selRow.isEmpty()){
                    selRow.addAll(row);
                    maxMnQty = subMnQty;
                } else if(subMnQty.compareTo(maxMnQty) > 0){
                    selRow.addAll(row);
                    maxMnQty = subMnQty;
                }
            }else if(!row.existsAndNotEmpty("sku_code") && !row.existsAndNotEmpty("lotno")) {
                BigDecimal subMnQty = getNumberOrDefaultZero(row,"tn_qty_s").subtract(getNumberOrDefaultZero(row,"out_main_qty"));
                if(selRow.isEmpty()){
                    selRow.addAll(row);
                    maxMnQty = subMnQty;
                } else if(subMnQty.compareTo(maxMnQty) > 0){
                    selRow.addAll(row);
                    maxMnQty = subMnQty;
                }
            } else {
                BigDecimal subMnQty = getNumberOrDefaultZero(row,"mn_qty").subtract(getNumberOrDefaultZero(row,"out_qty"));
                BigDecimal maxSubMnQty =  getNumberOrDefaultZero(row,"tn_qty").subtract(getNumberOrDefaultZero(row,"out_mtrl_qty"));
                subMnQty =subMnQty.min(maxSubMnQty);
                if(selRow.isEmpty()){
                    selRow.addAll(row);
                    maxMnQty = subMnQty;
                } else if(subMnQty.compareTo(maxMnQty) > 0){
                    selRow.addAll(row);
                    maxMnQty = subMnQty;
                }
            }
        }
        // The chosen line's SKU and lot become sel_sku_code and sel_lotno, the keys the SKU/lot
        // checks, recommendation and save steps read; with no candidate they are set from the
        // empty row.
        params.setString("main_code", selRow.getString("main_code"));
        params.setString("dosage", selRow.getString("dosage"));
        params.setString("sel_sku_code", selRow.getString("sku_code"));
        params.setString("sel_lotno", selRow.getString("lotno"));
        if(params.existsAndNotEmpty("pmn_type") && 11 == params.getInt("pmn_type")){
            params.setString("check_rma_code", selRow.getString("rma_code"));
            params.setString("rma_code", selRow.getString("rma_code"));
            params.setString("so_code", selRow.getString("so_code"));
        }
        // max_need_qty is the need of the chosen line. max_over_need_qty equals it when neither
        // SKU nor lot is selected; otherwise it is recomputed from pmn_type and org_code only, so
        // calcMpSubNeedQtyByMn sees no sel_ keys and uses the material or main-group remainder.
        BigDecimal maxNeedQty = calcMpSubNeedQtyByMn(params, selRow);
        params.setNumeric("max_need_qty", maxNeedQty);
        if(params.existsAndIsEmpty("sel_sku_code") && params.existsAndIsEmpty("sel_lotno")){
            params.setNumeric("max_over_need_qty", maxNeedQty);
        } else {
            DataRow needQtyParms = DataRowImpl.create();
            BsUtils.copyNotBlankValue(params, needQtyParms, new String[]{"pmn_type", "org_code"});
            BigDecimal maxOverNeedQty = calcMpSubNeedQtyByMn(needQtyParms, selRow);
            params.setNumeric("max_over_need_qty", maxOverNeedQty);
        }

        return selRow;
    }

    /**
     * 如果有退货的，应该匹配到对应的rma原材料行
     * @return
     */
    protected List<DataRow> filterRmaCode(List<DataRow> mpMtrlDtList, DataRow params, DataRow lpnStockRow) {
        // Base version returns the list as given; it is the hook for narrowing lines to a return's
        // RMA.
        return mpMtrlDtList;
    }

    /**
     * mg_type 是否为料号级管控
     * @param params
     * @return
     */
    protected boolean isMgTypePartNo(DataRow params){
        // A missing or null mg_type counts as not part-number managed.
        if(params.notExistsOrIsNull("mg_type")){
            return false;
        }
        return 2 == params.getInt("mg_type");
    }

    /**
     * mg_type 是否为料号+批次级管控
     * @param params
     * @return
     */
    protected boolean isMgTypePartLotno(DataRow params){
        // A missing or null mg_type counts as not part-number plus lot managed.
        if(params.notExistsOrIsNull("mg_type")){
            return false;
        }
        return 3 == params.getInt("mg_type");
    }

    /**
     * 是否能跳过所有超投以及允许校验
     * @param params
     * @return
     */
    private boolean isSkipOverCheck(DataRow params) {
        //is_skip_over_valid 为 y 时跳过超投校验
        if (params.existsAndNotEmpty("is_skip_over_valid")
                && "y".equals(params.getString("is_skip_over_valid"))) {
            // is_skip_over_valid=y skips every over check; otherwise is_skip_over=y does; any
            // other value, or absence of both, keeps the checks.
            return true;
        }

        //is_skip_over 为 y 时该行不校验超投
        if (params.notExistsOrIsEmpty("is_skip_over")) {
            return false;
        }
        return params.existsAndNotEmpty("is_skip_over")
                && "y".equals(params.getString("is_skip_over"));

    }

    /**
     * 校验主原材料与原材料的超投设置
     * @param params
     * @param row
     * @param isPointTag
     */
    private void checkMainAndMtrlAllowOverAttr(DataRow params,List<DataRow> mpMtrlDtList,DataRow row,boolean isPointTag,BigDecimal lpnQty){
        // Runs only under point tagging and when over checks are not skipped.
        if(!isPointTag || isSkipOverCheck(params)){
            return;
        }
        List<DataRow> mainList = new ArrayList<>();
        // main_other_list comes from getWmsMnMpMtrlDtTableByMtrlCode; without it the list stays
        // empty and the method returns at hasMainMtrl.
        if(params.existsAndNotNull("main_other_list")){
            mainList = (List<DataRow>) params.getObject("main_other_list", List.class);
        }
        List<DataRow> list = new ArrayList<>();
        String mtrlCode = row.getString("mtrl_code");
        String mainCode = row.getString("main_code");
        boolean hasMainMtrl = false;
        //收集同一主原材料下的行，仅当存在其它原材料时才校验
        for(DataRow dataRow : mainList){
            // Collects lines of the same main code with positive demand; the rule only applies
            // when one of them is a different material.
            if(dataRow.getString("main_code").equals(mainCode) && dataRow.getNumeric("tn_qty").compareTo(BigDecimal.ZERO)>0) {
                list.add(dataRow);
                if(!mtrlCode.equals(dataRow.getString("mtrl_code"))){
                    hasMainMtrl = true;
                }
            }
        }
        if(!hasMainMtrl){
            return;
        }
        // Two strategies: not-allowed means the scanned line may not exceed its own remainder;
        // allowed-in-range means it may only after every other material of the main group is fully
        // issued.
        boolean isNotAllow = isMainAndMtrlAllowOverNotRangeStrategy(params);
        BigDecimal maxSubMnQty =  getNumberOrDefaultZero(row,"tn_qty").subtract(getNumberOrDefaultZero(row,"out_mtrl_qty"));
        if(isNotAllow){
            //如果不能超投，则看截取Lpn还是报错
            if(lpnQty.compareTo(maxSubMnQty) > 0){
                // Message 0926 for box-managed materials, 1330 otherwise; negative remainders are
                // shown as 0.
                String errorMsg = messageHelper.getAsFormat("wms.msg.0926", row.getString("mtrl_code"), lpnQty,maxSubMnQty.max(BigDecimal.ZERO));
                if(1 != params.getInt("mg_type")){
                    errorMsg = messageHelper.getAsFormat("wms.msg.1330", row.getString("mtrl_code"), lpnQty,maxSubMnQty.max(BigDecimal.ZERO));
                }
                checkSplitLpn(lpnQty, maxSubMnQty, params,errorMsg);
            }
        } else {
            boolean isAllowOver = isMainAndMtrlAllowOverRangeStrategy(params);
            if(isAllowOver) {
                //同一主原材料下其它原材料未投完时不允许超投
                boolean isOtherOver = true;
                String errorMtrlCode = "";
                BigDecimal errorMaxMnQty = BigDecimal.ZERO;
                // The first other material with a remainder above 0 is reported. E.g. main M1 (50
                // of 50 issued) and M2 (10 of 30): scanning M1 with 20 finds M2 with 20 left, and
                // because the scanned material is the main, wms.msg.0929 is chosen.
                for (DataRow mainRow : list) {
                    if (mainRow.getString("mtrl_code").equals(mtrlCode)) {
                        continue;
                    }
                    BigDecimal thisMtrlSubMnQty = getNumberOrDefaultZero(mainRow, "tn_qty").subtract(getNumberOrDefaultZero(mainRow, "out_mtrl_qty"));
                    if (thisMtrlSubMnQty.compareTo(BigDecimal.ZERO) > 0) {
                        isOtherOver = false;
                        errorMaxMnQty = thisMtrlSubMnQty;
                        errorMtrlCode = mainRow.getString("mtrl_code");
                        break;
                    }
                }
                if(!isOtherOver){
                    String errorMsg = "";
                    if(errorMtrlCode.equals(mainCode)) {
                        errorMsg = messageHelper.getAsFormat("wms.msg.0928", errorMtrlCode, errorMaxMnQty);
                    } else if(mtrlCode.equals(mainCode)){
                        errorMsg = messageHelper.getAsFormat("wms.msg.0929", errorMtrlCode, errorMaxMnQty);
                    } else{
                        errorMsg = messageHelper.getAsFormat("wms.msg.0930", errorMtrlCode, errorMaxMnQty);
                    }
                    // checkSplitLpn throws the message only when the LPN exceeds the scanned
                    // line's own remainder and cannot be split; in the example M1's remainder is
                    // 0, so 0929 is thrown.
                    checkSplitLpn(lpnQty, maxSubMnQty, params,errorMsg);
                }

            }

        }

    }

    /**
     * 检查某种原材料扣料次数
     * @param params
     * @param row
     * @param isPointTag
     */
    private void checkOverLpnNum(DataRow params,DataRow row,Boolean isPointTag) {
        // Limits how many issued LPNs may go past the demand. No phase_code, no pmn_code or a
        // limit of 0 or less disables it.
        if (params.notExistsOrIsEmpty("phase_code")) {
            return;
        }
        int maxNum = 0;
        if (params.existsAndNotEmpty("pmn_code")) {
            maxNum = wmsStrategyService.getPhasePrmMnProdAllowOverNumberStrategy(params, null, null);
        }
        if(maxNum <= 0 ){
            return;
        }
        // Point tagging counts issue lines of the same material and main against tn_qty; otherwise
        // all lines of the main group against tn_qty_s. Only lines with quantity left
        // (lpn_init_qty − bk_qty > 0) count, in issue order.
        BigDecimal maxTnQty =  row.getNumeric("tn_qty");
        String sql = "select lpn_id,(lpn_init_qty - bk_qty) lpn_qty from bs_mn_lpn where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code and main_code=:main_code and (lpn_init_qty - bk_qty)>0 order by mn_inc";
        if(!isPointTag){
            maxTnQty =  row.getNumeric("tn_qty_s");
            sql = "select lpn_id,(lpn_init_qty - bk_qty) lpn_qty from bs_mn_lpn where mn_code=:mn_code and org_code=:org_code and main_code=:main_code and (lpn_init_qty - bk_qty)>0 order by mn_inc";
        }
        int overNum = 0;
        BigDecimal curOutQty = BigDecimal.ZERO;
        // The query binds mn_code, org_code, mtrl_code and main_code from params.
        DataTable dataTable = masterDaoHelper.select(sql, params);
        for(DataRowImpl tableRow : dataTable.getRows()){
            curOutQty = curOutQty.add(tableRow.getNumeric("lpn_qty"));
            if(curOutQty.compareTo(maxTnQty) > 0){
                overNum = overNum+1;
            }
        }
        if(overNum >= maxNum){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0927", params.getString("mtrl_code"),maxNum));
        }
    }

    /**
     * 判断是要报错还是需要拆条码
     * @param lpnQty
     * @param subMnQty
     * @param params
     */
    private void checkSplitLpn(BigDecimal lpnQty,BigDecimal subMnQty ,DataRow params,String errorMsg){
        // An existing need_Lpn_qty is first reset to the remainder.
        if(params.existsAndNotNull("need_Lpn_qty")){
            params.setNumeric("need_Lpn_qty", subMnQty);
        }
        // A split quantity already entered ends the decision here; checkStepScanSplitOutQty
        // validates that quantity later.
        if (params.existsAndNotNull("split_out_qty")) {
            return ;
        }
        // Within the remainder there is nothing to decide.
        if (lpnQty.compareTo(subMnQty) <= 0) {
            return;
        }
        // Sequence scanning (is_all_seq_lpn=y) cannot split, so the caller's error is thrown.
        if(isAllSeqLpn(params)){
            throw new BusinessException(errorMsg);
        }else if(subMnQty.compareTo(BigDecimal.ZERO) > 0 && lpnQty.compareTo(subMnQty) > 0){
            //点选条码时不拆分
            if(params.existsAndNotNull("select_lpn_id")){
                // A specifically selected LPN (select_lpn_id) gets split_flag n, others y; with y
                // and no split_out_qty, checkStepScanLpnAfter returns without is_save until a
                // split quantity arrives.
                params.setString("split_flag", "n");
            }else{
                params.setString("split_flag", "y");
            }
            //need_Lpn_qty 取较小的可拆分数量
            if(params.existsAndNotNull("need_Lpn_qty")){
                // need_Lpn_qty keeps the smaller of its current value and the remainder.
                if(params.getNumeric("need_Lpn_qty").compareTo(subMnQty) > 0){
                    params.setNumeric("need_Lpn_qty", subMnQty);
                }
            } else {
                params.setNumeric("need_Lpn_qty", subMnQty);
            }
            //无条码或条码下没有 SN 时不报错
            if(params.notExistsOrIsEmpty("lpn")){
                // Without an LPN, for an LPN with no serial-number tree, or when
                // not_allow_split=y, the split path stands without error.
                return;
            }
            if(!bsLpnCommonService.hasSnInBsSnTree(params)){
                return;
            }

            if(params.existsAndNotEmpty("not_allow_split")
                    && "y".equals(params.getString("not_allow_split"))){
                return ;
            }
            // Only an LPN with serial numbers reaches these throws: wms.msg.1460 names the RMA
            // when one is checked, else wms.msg.0950 shows the LPN, its quantity and the
            // remainder.
            if(params.existsAndNotEmpty("check_rma_code")){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1460",
                        checkHelper.getColumnNameAndValue(params,"lpn"),lpnQty,params.getString("check_rma_code") , subMnQty));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0950",
                    params.getString("lpn"),lpnQty,subMnQty));
        }else{
            // Remainder 0 or below leaves nothing to split off, so the caller's error is thrown.
            throw new BusinessException(errorMsg);
        }
    }

    /**
     * 是否条码连续扫描
     *
     * @param params
     * @return
     */
    public boolean isAllSeqLpn(DataRow params){
        // Only the exact value y counts; a missing or empty key means false.
        if(params.notExistsOrIsEmpty("is_all_seq_lpn")){
            return false;
        }
        return "y".equals(params.getString("is_all_seq_lpn"));
    }

    /**
     * 该原材料级别是否允许超投
     */
    protected boolean isAllowMtrlOver(DataRow params, int mtrlLev) {
        // org_code and mo_omtrl_type are required; pmn_type is sent as wave_ref_type.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_omtrl_type"}, 3L);

        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code", "mo_omtrl_type" , "phase_code"});
        checkParams.setInt("wave_ref_type",params.getInt("pmn_type"));
        DataRow row = wmsMoCommonService.getOverAndNotMpMtrllev(checkParams);

        // allow holds the permitted material levels as text, and the test is String.contains on
        // the level written as digits; e.g. allow "1,3" permits levels 1 and 3.
        String allowOverMtrlLevStr = row.getString("allow");

        return allowOverMtrlLevStr.contains(mtrlLev + "");

    }

    /**
     * 主原材料和原材料 是否不允许超投
     * @param params
     * @return
     */
    private boolean isMainAndMtrlAllowOverNotRangeStrategy(DataRow params){
        // When pmn_type is present the result is true only for production (1) whose strategy value
        // includes 2; without pmn_type it is false for a blank phase and otherwise depends on
        // element 1.
        String phaseCode = getStringOrDefaultBlank(params,"phase_code");
        String value = wmsStrategyService.getAllMainAndMtrlAllowOverNotRangeStrategy(params, null, null);
        if(StringUtils.isBlank(phaseCode)){
            if(params.exists("pmn_type")){
                int pmnType = params.getInt("pmn_type");
                return (1 == pmnType) && BsUtils.includeElement(value,2);
            }
            return false;
        }

        if(params.exists("pmn_type")){
            int pmnType = params.getInt("pmn_type");
            return (1 == pmnType) && BsUtils.includeElement(value,2);
        }
        return BsUtils.includeElement(value,1);
    }

    /**
     * 主原材料和原材料 允许范围内超投
     * @param params
     * @return
     */
    private boolean isMainAndMtrlAllowOverRangeStrategy(DataRow params){
        // Same decision rule as the not-allowed variant, applied to the allowed-in-range strategy
        // value.
        String phaseCode = getStringOrDefaultBlank(params,"phase_code");
        String value = wmsStrategyService.getAllMainAndMtrlAllowOverRangeStrategy(params, null, null);
        if(StringUtils.isBlank(phaseCode)){
            if(params.exists("pmn_type")){
                int pmnType = params.getInt("pmn_type");
                return (1 == pmnType) && BsUtils.includeElement(value,2);
            }
            return false;
        }

        if(params.exists("pmn_type")){
            int pmnType = params.getInt("pmn_type");
            return (1 == pmnType) && BsUtils.includeElement(value,2);
        }
        return BsUtils.includeElement(value,1);

    }

    /**
     * 按推荐规则校验LPN是否可用，is_skip_rec_check为y时跳过
     */
    protected void checkLpnByMnRecommendValid(DataRow params, DataRow lpnStockRow) {
        // Skipped after a device material lock was found, because checkTowerAndLightShelfLockData
        // sets is_skip_rec_check=y.
        if (params.existsAndNotEmpty("is_skip_rec_check") && "y".equals(params.getString("is_skip_rec_check"))) {
            return;
        }
        DataRow recParams = DataRowImpl.create();
        // Type 5 asks the recommend service to judge this one LPN with the given check flags; the
        // reply is not read here, so a rejection reaches the caller only as an exception from the
        // call.
        recParams.setInt("recommend_type", 5);
        BsUtils.copyNotBlankValue(params, recParams, new String[]{
                "org_code"
                , "pmn_code"
                , "store_code"
                , "storesub_code"
                , "mtrl_code"
                , "main_code"
                , "lpn_id"
                , "is_check_rc"
                , "is_check_fifo"
                , "is_check_bulk"
                , "is_check_msd"
                , "is_check_ts_lock"
                , "is_check_lpn_lock_type"
                , "scan_lpn_type", "scan_lpn"
        });

        if (params.existsAndNotEmpty("sel_sku_code")) {
            recParams.setString("sku_code", params.getString("sel_sku_code"));
        }
        if (params.existsAndNotEmpty("sel_lotno")) {
            recParams.setString("lotno", params.getString("sel_lotno"));
        }
        // The stock row's warehouse replaces any store_code copied from params.
        recParams.setString("store_code", lpnStockRow.getString("store_code"));
        if (BsUtils.checkColumnEquals(params, "pmn_type", 11)) {
            recParams.setObject("rma_code", params.getString("rma_code"));
            recParams.setObject("check_rma_code", params.getString("check_rma_code"));
        }
        wmsMnRecommendService.recommend(recParams);
    }

    /**
     * 校验拆分出库数量
     */
    private void checkStepScanSplitOutQty(DataRow params) {
        // Validates the quantity to split off: above 0, at most the stock quantity (wms.msg.1262),
        // and unless over checks are skipped at most need_Lpn_qty (wms.msg.0951). E.g. splitting
        // 30 from an LPN of 50 with need 25 fails with 0951.
        BigDecimal splitOutQty = params.getNumeric("split_out_qty");
        if (splitOutQty.compareTo(BigDecimal.ZERO) <= 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0952", splitOutQty));
        }
        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setString("lpn_id", params.getString("lpn_id"));
        DataRow lpnStockRow = this.checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1);
        BigDecimal maxOutQty = lpnStockRow.getNumeric("lpn_qty");
        if (splitOutQty.compareTo(maxOutQty) > 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1262", splitOutQty, maxOutQty));
        }

        boolean isSkipOver = isSkipOverCheck(params);
        if (params.exists("need_Lpn_qty") && !isSkipOver) {
            maxOutQty = params.getNumeric("need_Lpn_qty");
        }
        if (splitOutQty.compareTo(maxOutQty) > 0) {
            // The message gets the SKU/lot description when either was selected, followed by a
            // space.
            String errorMsg = messageHelper.getAsFormat("wms.msg.0951", lpnStockRow.getString("mtrl_code"), splitOutQty, "", maxOutQty);
            if (params.existsAndNotEmpty("sel_sku_code") || params.existsAndNotEmpty("sel_lotno")) {
                errorMsg = messageHelper.getAsFormat("wms.msg.0951", lpnStockRow.getString("mtrl_code"), splitOutQty, getColumnDescForSkuAndLotno(params) + " ", maxOutQty);
            }
            throw new BusinessException(errorMsg);
        }

        // 拆包打印方式策略：1 表示需录入新的拆包LPN
        int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        // Defaults: no new LPN QR needed and auto_print. Strategy 1, or split model cnl or
        // olp_cnl, needs a new LPN: without new_lpn_qrcode the step returns asking for it
        // (is_input_new_lpn_qrcode=y, no is_save); with it the new LPN is validated.
        params.setString("is_input_new_lpn_qrcode", "n");
        params.setString("lpn_mp_out_way", "auto_print"); // 字典：自动生成拆包LPN
        if (1 == bsp007) {
            params.setString("lpn_mp_out_way", "new_lpn"); // 字典：录入拆包LPN
            if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
                params.setString("is_input_new_lpn_qrcode", "y");
                return;
            } else {
                this.checkStepScanNewLpn(params, lpnStockRow);
            }
        } else {
            if (params.existsAndNotEmpty("seq_lpn_split_model") && Arrays.asList("cnl", "olp_cnl").contains(params.getString("seq_lpn_split_model"))) {
                params.setString("lpn_mp_out_way", "new_lpn"); // 字典：录入拆包LPN
                if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
                    params.setString("is_input_new_lpn_qrcode", "y");
                    return;
                } else {
                    this.checkStepScanNewLpn(params, lpnStockRow);
                }
            }
        }
        // is_save=y tells the flow this step may go on to save.
        params.setString("is_save", "y");
    }

    /**
     * 校验选择的出库数量
     */
    protected void checkStepScanSelectOutQty(DataRow params) {
        // Validates a chosen issue quantity: above 0 and at most the selected LPN's stock quantity
        // (wms.msg.0953).
        BigDecimal selectOutQty = params.getNumeric("select_out_qty");
        if (selectOutQty.compareTo(BigDecimal.ZERO) <= 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0952", selectOutQty));
        }
        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setString("lpn_id", params.getString("select_lpn_id"));
        DataRow lpnStockRow = this.checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1);
        BigDecimal maxOutQty = lpnStockRow.getNumeric("lpn_qty");
        if (selectOutQty.compareTo(maxOutQty) > 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0953", selectOutQty, maxOutQty));
        }
        boolean isSkipOver = isSkipOverCheck(params);
        if (params.exists("need_Lpn_qty") && !isSkipOver) {
            maxOutQty = params.getNumeric("need_Lpn_qty");
            // The need limit is enforced only when no over message is pending; a pending over_msg
            // is confirmed later instead.
            if (selectOutQty.compareTo(maxOutQty) > 0 && params.notExistsOrIsEmpty("over_msg")) {
                String errorMsg = messageHelper.getAsFormat("wms.msg.0951", lpnStockRow.getString("mtrl_code"), selectOutQty, "", maxOutQty);
                if (params.existsAndNotEmpty("sel_sku_code") || params.existsAndNotEmpty("sel_lotno")) {
                    errorMsg = messageHelper.getAsFormat("wms.msg.0951", lpnStockRow.getString("mtrl_code"), selectOutQty, getColumnDescForSkuAndLotno(params) + " ", maxOutQty);
                }
                throw new BusinessException(errorMsg);
            }
        }
        // Box-managed materials continue with whole-pack and new-LPN handling; others go straight
        // to the over confirmation.
        if (1 == params.getInt("mg_type")) {
            this.checkStepScanSelectOutQtyAfter(params, lpnStockRow);
        } else {
            this.checkStepScanSelectOutQtyAfterOver(params);
        }
    }

    /**
     * Builds "SKU label: value" and/or "lot label: value" joined by common.stopsign; an empty
     * string when neither is selected.
     */
    protected String getColumnDescForSkuAndLotno(DataRow params) {
        if (params.existsAndNotEmpty("sel_sku_code") && params.existsAndNotEmpty("sel_lotno")) {
            return messageHelper.getColumn("sku_code") + messageHelper.get("common.colon") + params.getString("sel_sku_code") + messageHelper.get("common.stopsign") +
                    messageHelper.getColumn("lotno") + messageHelper.get("common.colon") + params.getString("sel_lotno");
        } else if (params.existsAndNotEmpty("sel_sku_code")) {
            return messageHelper.getColumn("sku_code") + messageHelper.get("common.colon") + params.getString("sel_sku_code");
        } else if (params.existsAndNotEmpty("sel_lotno")) {
            return messageHelper.getColumn("lotno") + messageHelper.get("common.colon") + params.getString("sel_lotno");
        } else {
            return "";
        }
    }

    /**
     * 出库数量验证之后的动作
     */
    private void checkStepScanSelectOutQtyAfter(DataRow params, DataRow lpnStockRow) {
        // Default is no new LPN QR; the branches below may change that and return early without
        // is_save.
        params.setString("is_input_new_lpn_qrcode", "n");

        // 当前LPN的所有子节点LPN列表
        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn", lpnStockRow.getString("ext_lpn")); // 托盘码/箱码 【ext_lpn】
        nodeParams.setString("org_code", lpnStockRow.getString("org_code"));
        // Children of the stock's ext_lpn that are in stock in the same warehouse; selectTop 2 is
        // enough to tell a single row from several.
        List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
        nodeParams.setObject("ext_lpn_list", extLpns);
        nodeParams.setString("store_code", lpnStockRow.getString("store_code"));
        String sql = "select lpn_id from bs_lpn_stock where loc_stat=1 and lpn_qty>0 and ext_lpn in (:ext_lpn_list) and store_code=:store_code and org_code=:org_code";
        DataTable dataTable = this.masterDaoHelper.selectTop(sql, nodeParams, 2);

        // 子节点只有一条在库记录且出库数量等于原LPN数量时，确认是否整托（包）出库
        BigDecimal oldLpnQty = params.getNumeric("old_lpn_qty");
        // Whole quantity of the only in-stock child: ClientConfirmException with key
        // pack_lpn_out_flag stops the step while that flag is empty or n; a resubmission with y or
        // r gets past this.
        if (dataTable.size() == 1
                && (params.getNumeric("select_out_qty").compareTo(oldLpnQty) == 0)) {
            if (params.notExistsOrIsEmpty("pack_lpn_out_flag") || "n".equals(params.getString("pack_lpn_out_flag"))) {
                throw new ClientConfirmException("pack_lpn_out_flag", messageHelper.getAsFormat("wms.msg.0954", lpnStockRow.getString("ext_lpn")));
            }
            // r: as on the normal path, a new LPN may be required depending on lpn_mp_out_way and
            // strategy 1; returning without is_save waits for the next input.
            if ("r".equals(params.getString("pack_lpn_out_flag"))) {
                if (params.notExistsOrIsEmpty("lpn_mp_out_way")) {
                    int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
                    if (params.notExistsOrIsEmpty("ext_lpn") && 1 == bsp007) {
                        params.setString("lpn_mp_out_way", "new_lpn"); // 字典：录入拆包LPN
                        params.setString("is_input_new_lpn_qrcode", "y");
                        return;
                    }
                    return;
                } else if ("new_lpn".equals(params.getString("lpn_mp_out_way"))) {
                    if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
                        params.setString("is_input_new_lpn_qrcode", "y");
                        return;
                    } else {
                        checkStepScanNewLpn(params, lpnStockRow);
                    }
                }
            }
        } else {
            // Not a whole pack: with no out way chosen, strategy 1 and no ext_lpn asks for a new
            // LPN, otherwise it returns without is_save. With new_lpn chosen, the new QR must be
            // given and validated.
            if (params.notExistsOrIsEmpty("lpn_mp_out_way")) {
                int bsp007 = this.wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);

                if (params.notExistsOrIsEmpty("ext_lpn") && 1 == bsp007) {
                    params.setString("lpn_mp_out_way", "new_lpn"); // 字典：录入拆包LPN
                    params.setString("is_input_new_lpn_qrcode", "y");
                    return;
                }
                return;
            } else if ("new_lpn".equals(params.getString("lpn_mp_out_way"))) {
                if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
                    params.setString("is_input_new_lpn_qrcode", "y");
                    return;
                } else {
                    checkStepScanNewLpn(params, lpnStockRow);
                }
            }
        }
        // Reached for y, or after a validated new LPN; the over confirmation comes last.
        checkStepScanSelectOutQtyAfterOver(params);
    }

    /**
     * 出库数量验证之后的超出确认提示
     */
    private void checkStepScanSelectOutQtyAfterOver(DataRow params) {
        // A pending over_msg needs over_flag set to something other than empty or n; the
        // ClientConfirmException carries over_flag as its key.
        if (params.existsAndNotEmpty("over_msg") && (params.notExistsOrIsEmpty("over_flag") || "n".equals(params.getString("over_flag")))) {
            throw new ClientConfirmException("over_flag", params.getString("over_msg"));
        }
        params.setString("is_save", "y");
    }

    /**
     * 校验新LPN条码[new_lpn_qrcode]，params中会记录新LPN及其类型
     */
    private void checkStepScanNewLpn(DataRow params, DataRow lpnStockRow) {
        // is_skip_check_new_lpn=y skips all validation, and new_lpn and new_lpn_type are then not
        // set.
        boolean isSkipCheckNewLpn = params.existsAndNotEmpty("is_skip_check_new_lpn") && "y".equals(params.getString("is_skip_check_new_lpn"));
        if (isSkipCheckNewLpn) {
            return;
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_qrcode", params.getString("new_lpn_qrcode"));
        checkParams.setString("org_code", params.getString("org_code"));
        // Parses the new QR on a separate row so that params' own lpn and scan keys stay intact.
        analysisLpnQrcode(checkParams);
        params.setString("new_lpn", checkParams.getString("lpn"));
        params.setInt("new_lpn_type", checkParams.getInt("scan_lpn_type"));
        // A new pack LPN (type 2) may not receive special materials (mtrl_spcl 2 or 3,
        // wms.msg.1336) or MSD materials (1337), must fit the material, and must pass the full
        // external-LPN checks, run on a copy of params whose ext_lpn is the new LPN.
        if (2 == checkParams.getInt("scan_lpn_type")) {
            DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", params, 1);
            if (3 == bsMtrlRow.getInt("mtrl_spcl") || 2 == bsMtrlRow.getInt("mtrl_spcl")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1336", params.getString("new_lpn"), params.getString("mtrl_code"), columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"))));
            }
            if ("y".equals(bsMtrlRow.getString("is_msd"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1337", params.getString("new_lpn"), params.getString("mtrl_code")));
            }
            // 检查新的Pack LPN与物料关系
            DataRow checkLpnParams = DataRowImpl.create();
            checkLpnParams.setString("ext_lpn", params.getString("new_lpn")); // 托盘码/箱码 【ext_lpn】
            checkLpnParams.setString("mtrl_code", params.getString("mtrl_code"));
            this.bsLpnCommonService.checkPackAndMtrlRelation(checkLpnParams);

            // 按扩展LPN校验新LPN
            DataRow checkExtLpnParams = DataRowImpl.create().addAll(params);
            checkExtLpnParams.setString("ext_lpn", params.getString("new_lpn")); // 托盘码/箱码 【ext_lpn】
            this.checkStepScanExtLpn(checkExtLpnParams);
        } else {
            // A new plain LPN is checked by the in-store split service against the old LPN's SKU,
            // lot, supplier and customer.
            DataRow splitCheckParams = DataRowImpl.create();
            splitCheckParams.setString("old_lpn", params.getString("lpn"));
            splitCheckParams.setString("new_lpn_qrcode", params.getString("new_lpn_qrcode"));
            splitCheckParams.setString("org_code", params.getString("org_code"));
            splitCheckParams.setString("mtrl_code", params.getString("mtrl_code"));
            splitCheckParams.setString("old_lpn_sku_code", lpnStockRow.getString("sku_code"));
            splitCheckParams.setString("old_lpn_lotno", lpnStockRow.getString("lotno"));
            splitCheckParams.setString("old_lpn_sup_code", lpnStockRow.getString("sup_code"));
            splitCheckParams.setString("old_lpn_cust_code", lpnStockRow.getString("cust_code"));
            this.wmsInStorePartByLpnService.checkStepScanNewLpn(splitCheckParams);
        }
    }

    /**
     * Order: an explicit select_out_qty goes to its own check. Without a split, a pending over_msg
     * is confirmed, then is_save=y. With a split, not_allow_split=y forces the whole old quantity
     * through the split check; otherwise the step waits for split_out_qty.
     */
    protected void checkStepScanLpnAfter(DataRow params) {
        //如果存在出库数量则直接走出库数量的验证提示
        if (params.exists("select_out_qty")) {
            this.checkStepScanSelectOutQty(params);
            return;
        }

        if (params.notExistsOrIsEmpty("split_flag") || "n".equals(params.getString("split_flag"))) {
            if (params.existsAndNotEmpty("over_msg") && (params.notExistsOrIsEmpty("over_flag") || "n".equals(params.getString("over_flag")))) {
                throw new ClientConfirmException("over_flag", params.getString("over_msg"));
            }
            params.setString("is_save", "y");
        } else {
            if (params.existsAndNotEmpty("not_allow_split") && "y".equals(params.getString("not_allow_split"))) {
                if (params.notExists("split_out_qty")) {
                    // old_lpn_qty stands in as split_out_qty only for the check and is removed
                    // afterwards, so later steps do not see it.
                    params.setObject("split_out_qty", params.getObject("old_lpn_qty"));
                    this.checkStepScanSplitOutQty(params);
                    params.remove("split_out_qty");
                } else {
                    this.checkStepScanSplitOutQty(params);
                }
            } else {
                if (params.notExists("split_out_qty")) {
                    return;
                } else {
                    this.checkStepScanSplitOutQty(params);
                }
            }
        }
    }

    protected DataTable checkStepScanLpnForPackLpnCommon(DataRow params) {
        // Checks a scanned pack LPN by its tree children and returns their stock rows for an
        // all-sequence pack, or an empty table for a pack holding pack-type stock.
        String orgCode = params.getString("org_code");
        String lpn = params.getString("scan_lpn");//扫描的LPN
        //以扫描的LPN作为父节点查找其子节点
        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn", lpn);
        nodeParams.setString("org_code", orgCode);

        //LPN的所有子节点(扩展LPN列表)
        List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
        // A pack with no child nodes in the tree is unknown: wms.msg.0006.
        if (extLpns == null || extLpns.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006", messageHelper.getColumn("lpn"), lpn));
        }

        nodeParams.setObject("ext_lpn_list", extLpns);

        StringBuilder query = new StringBuilder();
        query.append("select bs_lpn_stock.org_code,bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.ext_lpn,bs_lpn_stock.lpn_type,bs_lpn_stock.lpn_qty,bs_lpn_stock.init_lqty,bs_lpn_stock.sup_code\n");
        query.append(",bs_lpn_stock.mtrl_code,bs_lpn_stock.sku_code,bs_lpn_stock.lotno,bs_lpn_stock.fifo_date,bs_lpn_stock.loc_stat,bs_lpn_stock.store_code\n");
        query.append(",bs_mtrl.is_use_sku,bs_mtrl.pack_qty\n");
        query.append("from bs_lpn_stock\n");
        query.append("left join bs_mtrl on bs_lpn_stock.org_code =bs_mtrl.org_code and bs_lpn_stock.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("where bs_lpn_stock.ext_lpn in (:ext_lpn_list) and bs_lpn_stock.org_code=:org_code\n");
        DataTable dataTable = this.masterDaoHelper.select(query.toString(), nodeParams);
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006", messageHelper.getColumn("lpn"), lpn));
        }
        // Store permission is checked unless is_check_user_store_power is n; only the first child
        // row's warehouse is checked.
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_user_store_power", "y"))) {
            DataRow checkStorePowerParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(checkStorePowerParams, dataTable.get(0), new String[]{"org_code", "store_code"});
            checkStorePowerParams.setString("user_code", requestHelper.getUser().getUserCode());
            this.bsService.bsCheckUserStorePower(checkStorePowerParams); //判断是否有仓库权限
        }
        // At least one child must be in stock (loc_stat 1), else wms.msg.1234.
        boolean locStatMatch = dataTable.stream().anyMatch(row5 -> 1 == row5.getInt("loc_stat"));
        if (!locStatMatch) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1234", lpn));
        }
        params.setString("is_all_seq_lpn", "n");
        // No pack-type child (lpn_type 2): every child is a plain sequence LPN, so
        // is_all_seq_lpn=y and the rows are returned. Otherwise the children must include a
        // box-managed material of the bill, and an empty table is returned.
        DataRow packLpnRow = dataTable.stream().filter(row5 -> 2 == row5.getInt("lpn_type")).findAny().orElse(null);
        if (packLpnRow == null) {
            params.setString("is_all_seq_lpn", "y");
            return dataTable;
        }
        DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
        DataTable mnMtrlTable = this.wmsMnMpCountService.getMnMtrlDtTableDataForMpInit(params);
        mnMtrlTable.forEach(row5 -> {
            if (1 == row5.getInt("mg_type")) {
                mnMtrlMap.setString(row5.getString("mtrl_code"), "y");
            }
        });
        DataRow hasMtrlRow = dataTable.stream().filter(row5 -> {
            String mtrlCode = row5.getString("mtrl_code");
            return mnMtrlMap.exists(mtrlCode);
        }).findAny().orElse(null);

        if (hasMtrlRow == null) {
            if (params.existsAndNotEmpty("pmn_type")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0955", lpn, getPmnTypeName(params), params.getString("mn_code")));
            } else {
                throw new BusinessException("请开发在此处自行补充对应的错误提示。");
            }
        }
        return new DataTable();

    }

    protected String getKey(DataRow row, String[] columnCodes) {
        return BsUtils.getKey(row, columnCodes);
    }

	/**
	 * Rejects a new pack LPN that already holds stock: an in-stock child gives 0956 when that
	 * stock row is the pack itself (lpn equals ext_lpn), else 0957 naming the inner LPN. Packs
	 * without in-stock children go through the receiving and confirmation checks instead.
	 */
	protected void checkMtrlInStockForNewPackLpn(DataRow params) {
		String oOrgCode = params.getString("org_code");
		String oLpnO = params.getString("new_lpn");
		DataRow bsLpnTree = DataRowImpl.create();
		bsLpnTree.setString("lpn", oLpnO);
		bsLpnTree.setString("org_code", oOrgCode);
		List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(bsLpnTree);
		// No tree children means nothing is checked.
		if (null == extLpns || extLpns.isEmpty()) {
			return;
		}
		bsLpnTree.setObject("ext_lpn_list", extLpns);
		StringBuilder querySql = new StringBuilder();
		querySql.append(
				"select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.mtrl_code,bs_lpn_stock.ext_lpn\n");
		querySql.append("from bs_lpn_stock\n");
		querySql.append("where bs_lpn_stock.loc_stat=1 and bs_lpn_stock.lpn_qty > 0 \n");
		querySql.append(
				"and bs_lpn_stock.org_code=:org_code and bs_lpn_stock.ext_lpn in (:ext_lpn_list) \n");
		DataRow bsLpnStock = masterDaoHelper.selectOne(querySql.toString(), bsLpnTree);
		if (bsLpnStock == null) {
			checkStayAndConfirmStockForNewPackLpn(params);
			return;
		}
		if (bsLpnStock.getString("lpn").equals(bsLpnStock.getString("ext_lpn"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0956",
					oLpnO, bsLpnStock.getString("mtrl_code")));
		}
		throw new BusinessException(messageHelper.getAsFormat("wms.msg.0957",
				oLpnO, bsLpnStock.getString("lpn")));
	}

	/**
	 * The new pack must be a valid pack LPN and, if it has a tree node, no part of its tree may be
	 * on an open receiving order or an unconfirmed store confirmation from the last 180 days (both
	 * wms.msg.0966).
	 */
	protected void checkStayAndConfirmStockForNewPackLpn(DataRow params) {
		String oNewLpn = params.getString("new_lpn");
		bsLpnCommonService.checkPackLpn(oNewLpn, params.getString("org_code"));
		DataRow nodeParams = DataRowImpl.create();
		// only unconfirmed store records of the last 180 days are checked
		nodeParams.setDate("mn_out_date",
				CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
		nodeParams.setString("aorg_code", params.getString("org_code"));
		nodeParams.setString("lpn_o", oNewLpn);
		String sql = "select node_path from bs_lpn_tree where org_code=:aorg_code and lpn=:lpn_o";
		DataRow lpnO = masterDaoHelper.selectOne(sql, nodeParams);
		if (lpnO == null) {
			return;
		}
		nodeParams.setString("node_path", lpnO.getString("node_path") + "%");
		String querySql = " select 1 from wms_ro_lpn_dt a  inner join wms_ro_hd b on a.org_code=b.org_code and a.ro_code=b.ro_code \n"
				+ " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code \n"
				+ " and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path) \n"
				+ " and b.ro_stat =1  and a.ro_lpn_stat in(0,1) \n";
		boolean isHasData = masterDaoHelper.hasData(querySql, nodeParams);
		if (isHasData) {
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.0966", oNewLpn));
		}
		querySql = " select 1 from wms_store_cfm_dt a \n"
				+ " inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code \n"
				+ " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code \n"
				+ " and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path ) \n"
				+ " and b.is_scfm='n' and a.created_date>=:mn_out_date \n";
		isHasData = masterDaoHelper.hasData(querySql, nodeParams);
		if (isHasData) {
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.0966", oNewLpn));
		}
	}

	/**
	 * The result always holds bs_lpn_stock_table, null when nothing qualifies.
	 */
	public DataRow getWmsMnBsLpnStockDt(DataRow params) {
		DataRow result = DataRowImpl.create();
		result.setObject("bs_lpn_stock_table", null);
		String orgCode = params.getString("org_code");
		String oLpnO = params.getString("scan_lpn");
		DataRow bsLpnTree = DataRowImpl.create();
		bsLpnTree.setString("lpn", oLpnO);
		bsLpnTree.setString("org_code", orgCode);
		// Stock is searched among the scanned pack's child nodes.
		List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(bsLpnTree);
		bsLpnTree.setObject("ext_lpn_list", extLpns);
		StringBuilder querySql = new StringBuilder();
		querySql.append(
				"select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.lpn_qty,bs_lpn_stock.qlty_stat\n");
		querySql.append(",bs_lpn_stock.mtrl_code,bs_lpn_stock.sku_code,bs_lpn_stock.lotno\n");
		querySql.append(
				",bs_lpn_stock.fifo_date ,bs_lpn_stock.store_code ,bs_lpn_stock.storeloc_code\n");
		querySql.append(",bs_mtrl_sku_hd.sku_name\n");
		querySql.append(",bs_lpn_attr.lpnattr_value rma_code \n");
		querySql.append("from bs_lpn_stock \n");
		querySql.append(
				"inner join bs_mtrl on bs_lpn_stock.org_code =bs_mtrl.org_code  and bs_lpn_stock.mtrl_code =bs_mtrl.mtrl_code \n");
		querySql.append(
				"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code =bs_lpn_stock.sku_code \n");
		querySql.append(
				"left join bs_lpn_attr on bs_lpn_stock.lpn_id=bs_lpn_attr.lpn_id and bs_lpn_attr.lpnattr_type = 1 \n");
		// Only pack-type stock (lpn_type 2) of box-managed materials (mg_type 1) is listed.
		querySql.append("where bs_lpn_stock.lpn_type = 2 \n");
		querySql.append("and bs_mtrl.mg_type = 1 \n");
		querySql.append("and bs_lpn_stock.ext_lpn in (:ext_lpn_list) \n");
		// The default status filter comes from an overridable method; pmn_types 3, 4 and 5 replace
		// it with their own flag sets below.
		String conditionSql = setQueryWmsMnBsLpnStockDtConditionSql(params);
		if (params.existsAndNotEmpty("pmn_type")) {
			int pmnType = params.getInt("pmn_type");
			// Type 6 binds sup_code and cust_code for the condition SQL; no clause is added at
			// this point.
			if (6 == pmnType) {
				BsUtils.copyNotBlankValue(params, bsLpnTree, new String[] { "sup_code", "cust_code" });
			}
			if (3 == pmnType) {
				// stock state flags
				conditionSql =
						bsLpnStockService.getConditionSql("bs_lpn_stock",
								new Long[] { 1024L, 4194304L, 16384L, 1048576L, 536870912L, 8589934592L,
										1073741824L });
				if (params.existsAndNotEmpty("store_code")) {
					querySql.append("and bs_lpn_stock.store_code =:store_code ");
					bsLpnTree.setString("store_code", params.getString("store_code"));
				}
			}
			// Types 1, 2 and 11 limit stock to the bill's managed warehouses; types 3, 4 and 5 to
			// store_code when one is given; type 4 also to the bill's supplier.
			if (1 == pmnType || 2 == pmnType || 11 == pmnType) {
				querySql.append("and exists (\n");
				querySql.append(
						"select 1 from bs_mn_store where bs_mn_store.org_code =bs_lpn_stock.org_code and bs_mn_store.store_code =bs_lpn_stock.store_code\n");
				querySql.append("and bs_mn_store.mn_code =:mn_code\n");
				querySql.append(")\n");
			}
			if (4 == pmnType) {
				querySql.append(" and bs_lpn_stock.sup_code =:sup_code ");
				conditionSql =
						bsLpnStockService.getConditionSql("bs_lpn_stock",
								new Long[] { 1024L, 4194304L, 16384L, 131072L, 8589934592L, 536870912L,
										1073741824L });
				bsLpnTree.setString("sup_code", params.getString("sup_code"));
				if (params.existsAndNotEmpty("store_code")) {
					querySql.append("and bs_lpn_stock.store_code =:store_code ");
					bsLpnTree.setString("store_code", params.getString("store_code"));
				}
			}
			if (5 == pmnType) {
				conditionSql =
						bsLpnStockService.getConditionSql("bs_lpn_stock",
								new Long[] { 1024L, 4194304L, 16384L, 1073741824L, 131072L, 8589934592L });
				if (params.existsAndNotEmpty("store_code")) {
					querySql.append("and bs_lpn_stock.store_code =:store_code ");
					bsLpnTree.setString("store_code", params.getString("store_code"));
				}
			}
		}
		bsLpnTree.setString("mn_code", params.getString("mn_code"));
		querySql.append(conditionSql + "\n");
		// current_date is bound for the condition SQL.
		bsLpnTree.setDate("current_date", masterDaoHelper.getServerDateTime());
		DataTable dataTable = masterDaoHelper.select(querySql.toString(), bsLpnTree);
		if (dataTable.isEmpty()) {
			return result;
		}
		// Types 4 and 5: when any listed stock has qlty_stat 3, only those rows are kept, at most
		// 50.
		if (BsUtils.checkColumnEquals(params, "pmn_type",
				new Object[] { Integer.valueOf(4), Integer.valueOf(5) })) {
			List<DataRowImpl> badList =
					(List) dataTable
							.stream()
							.filter(row -> Integer.valueOf(3).equals(Integer.valueOf(row.getInt("qlty_stat"))))
							.limit(50L).collect(Collectors.toList());
			if (!badList.isEmpty()) {
				dataTable.clearRows();
				dataTable.addRows(badList);
			}
		}
		DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
		DataTable mnMtrlTable = wmsMnMpCountService.getMnMtrlDtTableDataForMpInit(params);
		List<String> mtrlCodes = new ArrayList<>();
		// Only materials of box-managed bill lines are marked, so stock of other materials is
		// dropped by the filter below.
		mnMtrlTable.forEach(row -> {
			if (mnMtrlMap.notExists(row.getString("mtrl_code"))) {
				mtrlCodes.add(row.getString("mtrl_code"));
			}
			if (1 == row.getInt("mg_type")) {
				mnMtrlMap.setString(row.getString("mtrl_code"), "y");
			}
		});
		List<DataRowImpl> list = (List) dataTable
				.stream()
				.filter(row -> mnMtrlMap.exists(row.getString("mtrl_code")))
				.collect(Collectors.toList());
		if (list.isEmpty()) {
			return result;
		}
		DataRow checkParams = DataRowImpl.create();
		checkParams.addAll(params);
		// MSD-overdue stock is screened out, then at most 50 rows are returned, with the total
		// size set to the kept count.
		list = wmsMnRecommendService.screenMsdOverDueData(checkParams, list);
		list = list.stream().limit(50L).collect(Collectors.toList());
		dataTable.clearRows();
		dataTable.addRows(list);
		dataTable.setTotalSize(list.size());
		result.setObject("bs_lpn_stock_table", dataTable);
		return result;
	}

	/**
	 * Works on a copy of params with show_all=y and current_date; params itself is only read.
	 */
	public DataRow getWmsMnBsLpnStockDtByMtrl(DataRow params) {
		DataRow result = DataRowImpl.create();
		result.setObject("bs_lpn_stock_table", null);
		DataRow checkParams = DataRowImpl.create();
		checkParams.addAll(params);
		checkParams.setString("show_all", "y");
		checkParams.setDate("current_date", masterDaoHelper.getServerDateTime());
		// getWmsMnMtrlDtTable is a hook; the base returns an empty table.
		DataTable mnMtrlTable = getWmsMnMtrlDtTable(checkParams);
		boolean isHasScanCode =
				BsUtils.checkOneColumnNotEmpty(params, new String[] { "scan_code_mtrl_code",
						"scan_code_storeloc_code", "scan_code_ext_lpn" });
		// Runs only after checkStepScanCode recorded a scan_code_ key; otherwise the result stays
		// null.
		if (isHasScanCode) {
			checkForScanCode(params, checkParams, mnMtrlTable);
			StringBuilder querySql = setQueryWmsMnBsLpnStockDtByMtrlBaseSql(params);
			String baseConditionSql = setQueryWmsMnBsLpnStockDtByMtrlConditionSql(params);
			querySql.append(baseConditionSql);
			querySql.append("order by bs_lpn_stock.fifo_date \n");
			// Rows come oldest first by fifo_date.
			DataTable dataTable = masterDaoHelper.select(querySql.toString(), checkParams);
			if (dataTable.isEmpty()) {
				return result;
			}
			DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
			List<String> mtrlCodes = new ArrayList<>();
			// Every material of the bill lines is accepted here whatever its mg_type; the SQL
			// already limits stock to mg_type 2 and 3.
			mnMtrlTable.forEach(row -> {
				if (mnMtrlMap.notExists(row.getString("mtrl_code"))) {
					mtrlCodes.add(row.getString("mtrl_code"));
				}
				mnMtrlMap.setString(row.getString("mtrl_code"), "y");
			});
			List<DataRowImpl> list = (List) dataTable
					.stream()
					.filter(row -> mnMtrlMap.exists(row.getString("mtrl_code")))
					.collect(Collectors.toList());
			if (CollectionUtils.isEmpty(list)) {
				return result;
			}
			// amtrl_codes gives the MSD screen the bill's material list.
			checkParams.setObject("amtrl_codes", mtrlCodes);
			list = wmsMnRecommendService.screenMsdOverDueData(checkParams, list);
			if (CollectionUtils.isEmpty(list)) {
				return result;
			}
			if (params.existsAndNotEmpty("pmn_type")
					&& 4 == params.getInt("pmn_type")) {
				// Type 4 also screens out bad stock.
				list = wmsMnRecommendService.screenBadLpnData(checkParams, list);
			}
			List<DataRowImpl> powerList = wmsMnRecommendService.screenMtrlUserPower(checkParams, list);
			// When a location scan leaves no rows after the user material permission filter,
			// wms.msg.1481 is thrown instead of returning an empty list; for other scan types the
			// empty list is returned.
			if (CollectionUtils.isEmpty(powerList) && isScanCodeType(params, "storeloc_code")) {
				String userCode = requestHelper.getUser().getUserCode();
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.1481", userCode,
						getScanCodeValue(params), columnMapHelper.getColumnValueName(
								"user_ctl_range", 3)));
			}
			list = powerList;
			dataTable.clearRows();
			dataTable.addRows(list);
			dataTable.setTotalSize(list.size());
			result.setObject("bs_lpn_stock_table", dataTable);
			return result;
		}
		return result;
	}

	/**
	 * Builds the select, joins and filters; callers append the condition SQL and ordering. The
	 * statement binds org_code, store_code, mtrl_code, storeloc_code, node_path_like, mn_code and
	 * sup_code from whatever row it runs with.
	 */
	public StringBuilder setQueryWmsMnBsLpnStockDtByMtrlBaseSql(DataRow params) {
		StringBuilder querySql = new StringBuilder();
		querySql.append(
				"select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.lpn_qty,bs_lpn_stock.qlty_stat\n");
		querySql.append(",bs_lpn_stock.mtrl_code,bs_lpn_stock.sku_code,bs_lpn_stock.lotno\n");
		querySql.append(
				",bs_lpn_stock.fifo_date ,bs_lpn_stock.store_code ,bs_lpn_stock.storeloc_code\n");
		querySql.append(",bs_mtrl_sku_hd.sku_name\n");
		querySql.append("from bs_lpn_stock\n");
		querySql.append(
				"inner join bs_mtrl on bs_lpn_stock.org_code =bs_mtrl.org_code  and bs_lpn_stock.mtrl_code =bs_mtrl.mtrl_code \n");
		querySql.append(
				"left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code =bs_lpn_stock.sku_code\n");
		querySql.append("where bs_lpn_stock.org_code =:org_code \n");
		// Returned stock (is_return y) is excluded, and only part-number and lot managed materials
		// (mg_type 2 and 3) are listed.
		querySql.append("and bs_lpn_stock.is_return = 'n' \n");
		if (params.existsAndNotEmpty("store_code")) {
			querySql.append("and bs_lpn_stock.store_code =:store_code \n");
		}
		querySql.append("and bs_mtrl.mg_type in (2,3)\n");
		// One scan filter applies, following the scan_code_ key that checkStepScanCode set.
		if (isScanCodeType(params, "mtrl_code")) {
			querySql.append("and bs_lpn_stock.mtrl_code =:mtrl_code \n");
		}
		if (isScanCodeType(params, "storeloc_code")) {
			querySql.append("and bs_lpn_stock.storeloc_code =:storeloc_code\n");
		}
		// Pack scan: stock whose ext_lpn lies under the scanned pack's tree node, via
		// node_path_like from checkStepScanCodeForCtuExtLpn.
		if (isScanCodeType(params, "ext_lpn")) {
			querySql.append("and exists (select 1 from bs_lpn_tree where bs_lpn_stock.org_code =bs_lpn_tree.org_code \n");
			querySql.append("and bs_lpn_stock.ext_lpn =bs_lpn_tree.lpn and bs_lpn_tree.node_path like :node_path_like \n");
			querySql.append(")\n");
		}
		// The material must be on the bill with positive main-group demand, and under point
		// tagging with positive line demand as well.
		querySql.append("and exists (select 1 from bs_mn_mtrl where bs_lpn_stock.org_code = bs_mn_mtrl.org_code \n");
		querySql.append(
				"and bs_lpn_stock.mtrl_code = bs_mn_mtrl.mtrl_code and bs_mn_mtrl.mn_code =:mn_code \n");
		querySql.append("and bs_mn_mtrl.tn_qty_s > 0 \n");
		if (wmsStrategyService.isPointMtrlNeed(params)) {
			querySql.append("and bs_mn_mtrl.tn_qty > 0 \n");
		}
		querySql.append(") \n");
		if (params.existsAndNotEmpty("pmn_type")) {
			int pmnType = params.getInt("pmn_type");
			// Types 1, 2, 6 and 11 keep the bill's managed warehouses only; type 4 keeps the
			// bill's supplier only.
			if (1 == pmnType || 2 == pmnType || 6 == pmnType || 11 == pmnType) {
				querySql.append("and exists (\n");
				querySql.append(
						"select 1 from bs_mn_store where bs_mn_store.org_code =bs_lpn_stock.org_code and bs_mn_store.store_code =bs_lpn_stock.store_code\n");
				querySql.append("and bs_mn_store.mn_code =:mn_code\n");
				querySql.append(")\n");
			}
			if (4 == pmnType) {
				querySql.append("and sup_code =:sup_code \n");
			}
		}
		return querySql;
	}

	/**
	 * Both default status filters use the same flag set; each is a separate overridable method so
	 * a subclass can change one list without the other.
	 */
	protected String setQueryWmsMnBsLpnStockDtByMtrlConditionSql(DataRow params) {
		String conditionSql =
				bsLpnStockService.getConditionSql("bs_lpn_stock", new Long[] {
						1024L, 4194304L, 16384L, 262144L, 536870912L, 8589934592L, 4294967296L,
						274877906944L, 1073741824L });
		return conditionSql;
	}

	/**
	 * Default condition for the pack stock list; getWmsMnBsLpnStockDt overrides it for pmn_types
	 * 3, 4 and 5.
	 */
	protected String setQueryWmsMnBsLpnStockDtConditionSql(DataRow params) {
		String conditionSql =
				bsLpnStockService.getConditionSql("bs_lpn_stock", new Long[] {
						1024L, 4194304L, 16384L, 262144L, 536870912L, 8589934592L, 4294967296L,
						274877906944L, 1073741824L });
		return conditionSql;
	}

	/**
	 * Hook: the base returns an empty table, so the by-material listing needs an override to have
	 * bill lines.
	 */
	protected DataTable getWmsMnMtrlDtTable(DataRow params) {
		return new DataTable();
	}

	/**
	 * Returns 0 when no counter row exists; params must carry org_code, ref_code and mtrl_code.
	 */
	protected long getMtrlOptFgOptTimes(DataRow params) {
		String sql =
				"select mtrl_code,opt_times from bs_mtrl_opt_fg where org_code=:org_code and ref_code=:ref_code and mtrl_code=:mtrl_code";
		DataRow optFg = masterDaoHelper.selectOne(sql, params);
		if (null == optFg || optFg.isEmpty()) {
			return 0L;
		}
		return optFg.getLong("opt_times");
	}

	// 出库时更新bs_lpn_stock,并维护LPN树与bs_lpn_reg
	protected void updateBsLpnStockDtoAndLpnTree(DataRow saveParams, DataRow bsLpnStockRow) {
		// Builds one update for bs_lpn_stock: keys prefixed old_ carry the values the row must
		// still hold, the others the new values. bsLpnStockRow is also changed in place (lpn,
		// lpn_type) so later steps see the new codes.
		DataRow updRow = DataRowImpl.create();

		BsUtils.copyNotBlankValue(saveParams, updRow, new String[] {
				"old_lpn_id", //输入参数中传入,不一定等于bs_lpn_stock中的lpn_id
				"old_lpn_qty" //输入参数中传入,不一定等于bs_lpn_stock中的lpn_qty
		});

		// Default issue: in stock (1) becomes issued (2), the quantity drops by the issued amount
		// and ext_lpn is cleared. E.g. stock 100 issuing 30 leaves 70.
		updRow.setObject("old_loc_stat", 1);
		updRow.setObject("loc_stat", 2);
		updRow.setObject("lpn_qty", bsLpnStockRow.getNumeric("lpn_qty").subtract(saveParams.getNumeric("lpn_qty")));
		updRow.setNull("ext_lpn");
		updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));

		// A bill issue marks the stock used up (is_useup n to y); scrap-out (type 5, io 2) and
		// type 11 with enable_oqc y keep status, quantity and used-up flag unchanged.
		if(saveParams.existsAndNotEmpty("pmn_code")) {
			updRow.setObject("old_is_useup", "n");
			updRow.setObject("is_useup", "y");

			// wms_mn_row must be in saveParams whenever pmn_code is.
			DataRow wmsMnRow = saveParams.getObject("wms_mn_row", DataRow.class);
			int pmnType = wmsMnRow.getInt("pmn_type");
			if(5 == pmnType) {
				boolean ioIsIn = 2 == wmsMnRow.getInt("pmn_io_type");
				// 不改在库状态、数量和用完标识
				if(ioIsIn) {
					updRow.remove("loc_stat");
					updRow.remove("lpn_qty"); // 不扣库存数量
					updRow.remove("is_useup");
				}
			}

			if(11 == pmnType) {
				boolean isOqc = "y".equals(saveParams.getString("enable_oqc"));
				// 启用质检时不改在库状态、数量和用完标识
				if(isOqc) {
					updRow.remove("loc_stat");
					updRow.remove("lpn_qty"); // 不扣库存数量
					updRow.remove("is_useup");
				}
			}
		}

		// 外部箱码
		if(saveParams.existsAndNotEmpty("ext_lpn")) {
			// A scanned ext_lpn becomes the stock's ext_lpn.
			updRow.setObject("ext_lpn", saveParams.getString("ext_lpn"));
			updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
		}

		// Whole-pack issue keeps the pack code; otherwise a new pack (type 2) becomes ext_lpn and
		// turns the stock into pack type, and a new plain LPN replaces lpn only when the whole
		// quantity is issued (old_lpn_qty equals lpn_qty).
		if(saveParams.existsAndNotEmpty("pack_lpn_out_flag")
				&& "y".equals(saveParams.getString("pack_lpn_out_flag"))) {
			updRow.setObject("ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
		} else if(saveParams.existsAndNotNull("new_lpn_type")) {

			// ================
			// 替换掉LPN
			// ================
			if(2 == saveParams.getInt("new_lpn_type")) {
				updRow.setObject("ext_lpn", saveParams.getObject("new_lpn"));
				updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));

				if(2 != bsLpnStockRow.getInt("lpn_type")) {
					updRow.setObject("old_lpn_type", bsLpnStockRow.getInt("lpn_type"));
					updRow.setObject("lpn_type", 2);
					bsLpnStockRow.setObject("lpn_type", 2);
				}
				// 全部出库时才替换内部lpn
			} else if(NumberUtils.equal(saveParams.getNumeric("old_lpn_qty"), saveParams.getNumeric("lpn_qty"))) {
				updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
				updRow.setObject("lpn", saveParams.getObject("new_lpn"));
				bsLpnStockRow.setString("lpn", updRow.getString("lpn"));

				if(1 != bsLpnStockRow.getInt("lpn_type")) {
					updRow.setObject("old_lpn_type", bsLpnStockRow.getInt("lpn_type"));
					updRow.setObject("lpn_type", 1);
					bsLpnStockRow.setObject("lpn_type", 1);
				}
			}
		}

		// 仓库代码
		if(saveParams.existsAndNotEmpty("store_code")) {
			// Optional field changes follow: warehouse, return flag, quality status, scrap flag;
			// an explicitly empty storeloc_code is cleared.
			updRow.setObject("store_code", saveParams.getObject("store_code"));
			updRow.setObject("old_store_code", bsLpnStockRow.getObject("store_code"));
		}

		if(saveParams.existsAndNotEmpty("is_return")) {
			updRow.setObject("is_return", saveParams.getObject("is_return"));
			BsUtils.setOldColumnCodeAndValueFromRow(updRow, bsLpnStockRow, new String[] { "is_return" });
		}

		// 质量状态
		if(saveParams.existsAndNotEmpty("qlty_stat")) {
			updRow.setObject("qlty_stat", saveParams.getObject("qlty_stat"));
			BsUtils.setOldColumnCodeAndValueFromRow(updRow, bsLpnStockRow, new String[] { "qlty_stat" });
		}

		// 库位代码
		if(saveParams.existsAndIsEmpty("storeloc_code")) {
			updRow.setNull("storeloc_code");
			BsUtils.setOldColumnCodeAndValueFromRow(updRow, bsLpnStockRow, new String[] { "storeloc_code" });
		}

		// 报废标识
		if(saveParams.existsAndNotEmpty("is_scrap")) {
			updRow.setObject("is_scrap", saveParams.getObject("is_scrap"));
			BsUtils.setOldColumnCodeAndValueFromRow(updRow, bsLpnStockRow, new String[] { "is_scrap" });
		}

		// 如果有外部箱码则用外部箱码替换掉原LPN条码
		if(updRow.existsAndNotEmpty("ext_lpn") && 2 == bsLpnStockRow.getInt("lpn_type")) {
			// For pack-type stock the lpn follows the new ext_lpn.
			updRow.setObject("lpn", updRow.getObject("ext_lpn"));
			updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
			bsLpnStockRow.setString("lpn", updRow.getString("ext_lpn"));
		}

		// 清空库位号
		if(bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
			// The location is cleared whenever the stock had one, regardless of the storeloc_code
			// handling above.
			BsUtils.setOldColumnCodeAndValueFromRow(updRow, bsLpnStockRow, new String[] { "storeloc_code" });
			updRow.setNull("storeloc_code");
		}

		// 这几种锁定类型在出库时自动解锁
		if(Arrays.asList(6, 5, 8)
				.contains(bsLpnStockRow.getInt("lpn_lock_type"))) {
			// Lock types 5, 6 and 8 are released on issue: the type becomes 0 and ref_lock_code is
			// cleared.
			updRow.setObject("lpn_lock_type", 0);
			updRow.setObject("old_lpn_lock_type", bsLpnStockRow.getObject("lpn_lock_type"));

			updRow.setNull("ref_lock_code");
			updRow.setObject("old_ref_lock_code", bsLpnStockRow.getObject("ref_lock_code"));
		}

		// mg_type decides the next step: stock of a material that is not box-managed, left without
		// a new ext_lpn, loses both lpn and ext_lpn.
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
		boolean isMgTypeLpn = 1 == mtrlRow.getInt("mg_type");

		// 如果updRow中不存在ext_lpn key与Empty
		if(!isMgTypeLpn && updRow.notExistsOrIsEmpty("ext_lpn")) {
			// bsLpnStockRow中lpn或ext_lpn不为空则清空
			if(bsLpnStockRow.existsAndNotEmpty("lpn")) {
				updRow.setObject("lpn", null);
				updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
			}
			if(bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
				updRow.setObject("ext_lpn", null);
				updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
			}
		}

		// Works on a copy, so updRow, stored below as stock_update_row for logging, keeps the full
		// change set.
		DataRow newUpdRow = DataRowImpl.create();
		newUpdRow.addAll(updRow);

		// 如果lpn和ext_lpn值没变，不更新这两列
		if(StringUtils.equals(getStringOrDefaultBlank(newUpdRow, "lpn"), getStringOrDefaultBlank(newUpdRow, "old_lpn"))) {
			// Drops lpn when the new value equals the old one (blank counts as equal to missing),
			// and ext_lpn likewise, so unchanged codes are not written.
			newUpdRow.remove("lpn");
		}
		if(StringUtils.equals(getStringOrDefaultBlank(newUpdRow, "ext_lpn"), getStringOrDefaultBlank(newUpdRow, "old_ext_lpn"))) {
			newUpdRow.remove("ext_lpn");
		}

		masterDaoHelper.updateTable("bs_lpn_stock", newUpdRow);

		// Writes the dynamic log entry keyed by material, LPN or lot.
		insertImsLog(saveParams, bsLpnStockRow);

		// addBsLogDtoByMn reads and then removes this key, so the log step has to run after this
		// method.
		saveParams.setObject("stock_update_row", updRow);

		// 不是流水箱码和扫描箱码出库时,在此维护BS_LPN_TREE和bs_lpn_reg表
		if(!isAllSeqLpn(saveParams) && !isPackLpnOut(saveParams)) {
			// Normal issue maintains the tree and registration rows here; sequence or whole-pack
			// issue goes to updateBsLpnTreeAndBsLpnRegListByScanPackLpnOut instead.
			DataRow treeRow = DataRowImpl.create();
			treeRow.setString("org_code", saveParams.getString("org_code"));

			// A scanned ext_lpn is linked in the tree, with the new stock ext_lpn as lpn when it
			// differs from it; otherwise a changed stock ext_lpn is linked on its own.
			if(saveParams.existsAndNotEmpty("ext_lpn")) {
				treeRow.setString("ext_lpn", saveParams.getString("ext_lpn"));
				if(updRow.existsAndNotEmpty("ext_lpn") && !updRow.getString("ext_lpn").equals(saveParams.getString("ext_lpn"))) {
					treeRow.setString("lpn", updRow.getString("ext_lpn"));
				}
				// 两级条码
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
			} else if(updRow.existsAndNotEmpty("ext_lpn") && !updRow.getString("ext_lpn").equals(bsLpnStockRow.getString("ext_lpn"))) {
				// 单级条码
				treeRow.setString("ext_lpn", updRow.getString("ext_lpn"));
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
			}

			// 外部箱码被清空或有变化时,删除原箱码树
			DataRow delTreeRow = DataRowImpl.create();
			delTreeRow.setString("org_code", saveParams.getString("org_code"));
			// The old ext_lpn's relations are deleted when it is cleared or replaced.
			if(updRow.notExistsOrIsEmpty("ext_lpn")) {
				if(bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
					delTreeRow.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
					bsLpnCommonService.deletePackRelationForMp(delTreeRow);
				}
			} else if(bsLpnStockRow.existsAndNotEmpty("ext_lpn") && !updRow.getString("ext_lpn").equals(bsLpnStockRow.getString("ext_lpn"))) {
				delTreeRow.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
				bsLpnCommonService.deletePackRelationForMp(delTreeRow);
			}

			// 更新bs_lpn_reg表
			if(updRow.existsAndNotEmpty("ext_lpn")) {
				// With an ext_lpn every code in its tree is marked used; without one, stock that
				// is not box-managed loses lpn and ext_lpn on the row object too.
				updateBsLpnRegForExtLpn(saveParams, bsLpnStockRow.getString("org_code"), updRow.getString("ext_lpn"));
			} else {
				if(!isMgTypeLpn) {
					bsLpnStockRow.setNull("lpn", "ext_lpn");
				}
			}

			// 按LPN更新bs_lpn_reg表状态(已用)
			if(bsLpnStockRow.existsAndNotEmpty("lpn")) {
				DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", bsLpnStockRow, 0L);
				if(bsLpnRegRow != null && "n".equals(bsLpnRegRow.getString("is_lpn_used"))) {
					DataRow updateRow = DataRowImpl.create();
					updateRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
					updateRow.setObject("is_lpn_used", "y");
					updateRow.setObject("old_is_lpn_used", "n");

					updateRow.setObject("used_by", requestHelper.getUser().getUserCode());
					updateRow.setObject("old_used_by", bsLpnRegRow.getObject("used_by"));

					updateRow.setObject("used_date", masterDaoHelper.getServerDateTime());
					updateRow.setObject("old_used_date", bsLpnRegRow.getObject("used_date"));
					masterDaoHelper.updateTable("bs_lpn_reg", updateRow);
				}
			}

		} else {
			// 保存bs_lpn_tree数据
			updateBsLpnTreeAndBsLpnRegListByScanPackLpnOut(saveParams);
		}
	}

	/**
	 * 记录IMS动态日志
	 * 
	 * @param params
	 * @param bsLpnStockRow
	 */
	protected void insertImsLog(DataRow params, DataRow bsLpnStockRow) {
		DataRow imsLogInsertParams = DataRowImpl.create();

		// 日志类型
		imsLogInsertParams.setString("log_type", "m");

		String docCode = bsLpnStockRow.getString("mtrl_code");

		if(params.notExistsOrIsEmpty("mg_type")) {
			DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
			params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
		}

		// 如果物料按箱管理(mg_type=1)
		int mgType = params.getInt("mg_type");

		if(1 == mgType) {
			docCode = bsLpnStockRow.getString("lpn");
		}

		// mg_type=3时有批号则用批号
		if(3 == mgType && bsLpnStockRow.existsAndNotEmpty("lotno")) {
			docCode = bsLpnStockRow.getString("lotno");
		}

		// 单据号
		imsLogInsertParams.setString("doc_code", docCode);

		masterDaoHelper.insertImsLog(imsLogInsertParams);
	}

	/**
	 * 更新lpn所在箱码树上全部箱码在bs_lpn_reg表中的状态
	 */
	protected void updateBsLpnRegForExtLpn(DataRow saveParams, String orgCode, String lpn) {
		// 参数值检查
		if(StringUtils.isBlank(lpn)) {
			return;
		}

		DataRow nodeParams = DataRowImpl.create();
		nodeParams.setString("lpn", lpn);
		nodeParams.setString("org_code", orgCode);

		List<String> extLpns = bsLpnCommonService.getAllNodeLpnsForOneOfNode(nodeParams);

		if(extLpns != null && extLpns.size() > 0) {

			// 查出bs_lpn_reg
			DataRow lpnParams = DataRowImpl.create();
			lpnParams.setObject("lpn_list", extLpns);

			String sql = "select lpn_loc_stat,lpn,is_lpn_used,used_by,used_date from bs_lpn_reg where lpn in (:lpn_list)";

			DataTable lpnDataTable = masterDaoHelper.select(sql, lpnParams);

			// 更新bs_lpn_reg
			if(lpnDataTable.isNotEmpty()) {
				lpnDataTable.forEach(row -> {
					DataRow updRow = DataRowImpl.create();

					// 在库状态由1改为2
					if(isUpdateBsLpnRegOutLocStatFlg(saveParams) && 1 == row.getInt("lpn_loc_stat")) {
						updRow.setObject("old_lpn_loc_stat", 1);
						updRow.setObject("lpn_loc_stat", 2);
					}

					if("n".equals(row.getString("is_lpn_used"))) {
						updRow.setObject("old_is_lpn_used", "n");
						updRow.setObject("is_lpn_used", "y");

						// 此条箱码第一次更新才会用到
						if(row.isNull("used_by")) {
							updRow.setNull("old_used_by");
							updRow.setObject("used_by", requestHelper.getUser().getUserCode());
						}

						if(row.isNull("used_date")) {
							updRow.setNull("old_used_date");
							updRow.setObject("used_date", masterDaoHelper.getServerDateTime());
						}
					}

					if(!updRow.isEmpty()) {
						updRow.setObject("old_lpn", row.getString("lpn"));
						masterDaoHelper.updateTable("bs_lpn_reg", updRow);
					}
				});
			}
		}
	}

	// 是否把bs_lpn_reg的lpn_loc_stat由1更新为2,子类可覆盖
	protected boolean isUpdateBsLpnRegOutLocStatFlg(DataRow saveParams) {
		return true;
	}

	/**
	 * 流水箱码或扫描箱码出库时维护BS_LPN_TREE和bs_lpn_reg表
	 */
	private void updateBsLpnTreeAndBsLpnRegListByScanPackLpnOut(DataRow saveParams) {
		if(!isAllSeqLpn(saveParams) && !isPackLpnOut(saveParams)) {
			return;
		}

		// 流水箱码只在带有last_index时才处理
		if(isAllSeqLpn(saveParams)
				&& saveParams.notExists("last_index")) {
			return;
		}

		String orgCode = saveParams.getString("org_code");
		String scanLpn = saveParams.getString("scan_lpn");
		String topExtLpn = "";
		String clearExtLpn = "";

		DataRow treeRow = DataRowImpl.create();
		treeRow.setString("org_code", orgCode);
		if(isPackLpnOut(saveParams)) {
			topExtLpn = scanLpn;
			// 原上级箱码的关系需要清除
			DataRow oldBsLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(scanLpn, orgCode);
			if(oldBsLpnTreeRow != null) {
				clearExtLpn = oldBsLpnTreeRow.getString("ext_lpn");
			}

			if(saveParams.existsAndNotEmpty("ext_lpn")) {
				String extLpn = saveParams.getString("ext_lpn");
				treeRow.setString("ext_lpn", extLpn);
				treeRow.setString("lpn", scanLpn);
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
				topExtLpn = extLpn;
			} else if(StringUtils.isNotBlank(clearExtLpn)) {
				treeRow.setNull("ext_lpn");
				treeRow.setString("lpn", scanLpn);
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
			}
		} else {
			if(saveParams.existsAndNotEmpty("ext_lpn")) {
				String extLpn = saveParams.getString("ext_lpn");
				treeRow.setString("ext_lpn", extLpn);
				treeRow.setNull("lpn");
				bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
				topExtLpn = extLpn;
			}
			clearExtLpn = scanLpn;
		}

		// 删除关系树
		deletePackRelationForMp(orgCode, clearExtLpn);
		// 更新顶层箱码所在树的bs_lpn_reg状态
		updateBsLpnRegForExtLpn(saveParams, orgCode, topExtLpn);

	}

	/**
	 * 删除外部箱码下的箱码关系
	 */
	private void deletePackRelationForMp(String orgCode, String clearExtLpn) {
		if(StringUtils.isNotBlank(orgCode) && StringUtils.isNotBlank(clearExtLpn)) {
			// 删掉老的关系
			DataRow delTreeRow = DataRowImpl.create();
			delTreeRow.setString("org_code", orgCode);
			delTreeRow.setString("ext_lpn", clearExtLpn);
			bsLpnCommonService.deletePackRelationForMp(delTreeRow);
		}
	}

	// 是否扫描箱码出库(pack_lpn_out_flag=y)
	public boolean isPackLpnOut(DataRow params) {
		if(params.notExistsOrIsEmpty("pack_lpn_out_flag")) {
			return false;
		}
		return "y".equals(params.getString("pack_lpn_out_flag"));
	}

	/**
	 * 新增bs_mn_lpn出库记录
	 */
	protected DataRow addBsMnLpnDto(DataRow saveParams, DataRow bsLpnStockRow) {
		String userCode = requestHelper.getUser().getUserCode();

		DataRow insertBsMnLpnRow = DataRowImpl.create();
		// 复制信息,修改信息
		BsUtils.copyNotBlankValue(saveParams, insertBsMnLpnRow, new String[] {
				"org_code",
				"mn_code",
				"mn_src_type",
				"main_code",
				"dosage",
				"is_wrqueue",
				"is_out_qc"
		});
		// 出库人
		insertBsMnLpnRow.setString("mn_out_by", userCode);
		// 出库日期
		insertBsMnLpnRow.setDate("mn_out_date", masterDaoHelper.getServerDateTime());
		// 从库存中取
		BsUtils.copyNotBlankValue(bsLpnStockRow, insertBsMnLpnRow, new String[] {
				"lpn_id", "lpn", "mtrl_code", "lotno", "sku_code"
		});

		// 从库存中取
		insertBsMnLpnRow.setString("out_store_code", bsLpnStockRow.getString("store_code"));
		// 从库存中取
		insertBsMnLpnRow.setString("out_storeloc_code", bsLpnStockRow.getString("storeloc_code"));

		insertBsMnLpnRow.setString("is_cmp_sku", "y");
		// 物品初始数量
		insertBsMnLpnRow.setNumeric("lpn_init_qty", saveParams.getNumeric("lpn_qty"));
		// 出库状态
		insertBsMnLpnRow.setInt("lpn_out_stat", 1);
		// 剩余数量
		insertBsMnLpnRow.setNumeric("remain_qty", BigDecimal.ZERO);
		// 是否主料:主料号和物料号相同为'y'
		insertBsMnLpnRow.setString("is_main", "n");
		if(insertBsMnLpnRow.getString("main_code").equals(insertBsMnLpnRow.getString("mtrl_code"))) {
			insertBsMnLpnRow.setString("is_main", "y");
		}
		// 取出物料号对应的特性
		DataRow mtrlRow = checkHelper.checkData("bs_mtrl", insertBsMnLpnRow, 1L);
		insertBsMnLpnRow.setInt("mtrl_spcl", mtrlRow.getInt("mtrl_spcl"));
		// 流水号
		insertBsMnLpnRow.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
		insertBsMnLpnRow.setInt("lpn_mp_stat", 0);
		// 是否已回收:'y/n'
		insertBsMnLpnRow.setString("is_rcv", "n");
		insertBsMnLpnRow.setNumeric("bk_qty", BigDecimal.ZERO);
		insertBsMnLpnRow.setNumeric("lbk_qty", BigDecimal.ZERO);
		insertBsMnLpnRow.setInt("bk_type", 0);
		insertBsMnLpnRow.setString("is_rc", "n");
		BsUtils.copyNotBlankValue(saveParams, insertBsMnLpnRow, new String[] { "is_rc" });

		// 物料领取方式
		insertBsMnLpnRow.setInt("mn_out_way", 1);

		if(saveParams.existsAndNotNull("mes_mn_out_way")) {
			insertBsMnLpnRow.setObject("mn_out_way", saveParams.getObject("mes_mn_out_way"));
		}

		// 用余量
		insertBsMnLpnRow.setNumeric("userrt_initqty", BigDecimal.ZERO);
		// 超发数量
		insertBsMnLpnRow.setNumeric("overbk_qty", BigDecimal.ZERO);
		insertBsMnLpnRow.setString("wp_code", "-");
		insertBsMnLpnRow.setString("pl_code", "-");
		insertBsMnLpnRow.setString("dev_code", "-");
		insertBsMnLpnRow.setString("wu_code", "-");
		insertBsMnLpnRow.setString("sub_code", "-");
		insertBsMnLpnRow.setString("pos_code", "-");
		// 位点类型
		insertBsMnLpnRow.setInt("pos_type", 0);
		if(insertBsMnLpnRow.notExistsOrIsNull("dosage")) {
			insertBsMnLpnRow.setNumeric("dosage", BigDecimal.ZERO);
		}

		//是否已绑定：y/n
		insertBsMnLpnRow.setString("is_bind", "n");
		insertBsMnLpnRow.setNumeric("lld_qty", BigDecimal.ZERO);
		insertBsMnLpnRow.setNumeric("lud_qty", BigDecimal.ZERO);
		//是否自动绑定：y/n
		insertBsMnLpnRow.setString("is_auto_bind", "n");

		insertBsMnLpnRow.setString("is_check_qty", "n");
		insertBsMnLpnRow.setString("is_online_check", "n");
		insertBsMnLpnRow.setInt("tf_m_stat", 0);
		insertBsMnLpnRow.setInt("mp_stat_t", 0);

		masterDaoHelper.insertTable("bs_mn_lpn", insertBsMnLpnRow);

		return insertBsMnLpnRow;
	}

	/**
	 * 保存bs_mn_sn_tree信息
	 *
	 * @param bsMnLpnRow
	 */
	protected void addBsMnSnTreeList(DataRow bsMnLpnRow) {
		List<DataRow> insertBsMnSnTreeList = new ArrayList<>();
		// 物料是否上线只针对BU号
		if (bsLpnCommonService.isPackLpn(bsMnLpnRow.getString("lpn"))) {
			return;
		}
		DataTable snDataTable = bsLpnCommonService.bsGetStockSnByLpn(bsMnLpnRow.getString("lpn"),
				bsMnLpnRow.getString("org_code"));
		if (snDataTable.isNotEmpty() && snDataTable.size() > 1) {
			for (DataRowImpl row : snDataTable.getRows()) {
				DataRow insertBsMnSnTreeRow = DataRowImpl.create();
				insertBsMnSnTreeRow.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
				insertBsMnSnTreeRow.setObject("lpn", row.getObject("lpn"));
				insertBsMnSnTreeRow.setObject("ext_lpn", row.getObject("ext_lpn"));
				insertBsMnSnTreeList.add(insertBsMnSnTreeRow);
				// 删除bs_sn_tree
				DataRow delBsSnTreeRow = DataRowImpl.create();
				delBsSnTreeRow.setObject("old_sn_tree_node", row.getObject("sn_tree_node"));
				masterDaoHelper.deleteTable("bs_sn_tree", delBsSnTreeRow);
			}
		}
		if (snDataTable.isNotEmpty() && snDataTable.size() == 1) {
			for (DataRowImpl row : snDataTable.getRows()) {
				// 删除bs_sn_tree
				DataRow delBsSnTreeRow = DataRowImpl.create();
				delBsSnTreeRow.setObject("old_sn_tree_node", row.getObject("sn_tree_node"));
				masterDaoHelper.deleteTable("bs_sn_tree", delBsSnTreeRow);
			}
		}
		if (insertBsMnSnTreeList.size() > 0) {
			masterDaoHelper.insertTable("bs_mn_sn_tree", insertBsMnSnTreeList);
		}
	}

	/**
	 * 物料单据保存后处理
	 *
	 * @param saveParams
	 */
	protected void updateWmsMnDtoForMnProd(DataRow saveParams) {
		// 查询所有分拨物料
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(saveParams, checkParams, new String[] { "mn_code", "org_code", "phase_code" });
		DataTable mtrlDtTable = wmsMnMpCountService.getWmsMnMpMtrlDtTable(checkParams);

		DataRow updRow = DataRowImpl.create();
		boolean isUpdate = false;
		// 默认未配货完成
		updRow.setObject("pmn_mp_stat", 1);
		if (mtrlDtTable.isEmpty()) {
			throw new BusinessException(messageHelper.get("wms.msg.0050"));
		}
		// 获取保存测试行
		for (DataRowImpl row1 : mtrlDtTable.getRows()) {
			if (getKey(saveParams, new String[] { "main_code", "mtrl_code", "sel_sku_code", "sel_lotno" })
					.equals(getKey(row1, new String[] { "main_code", "mtrl_code", "sku_code", "lotno" }))) {
				saveParams.setObject("sel_mn_mtrl_row", row1);
				break;
			}
		}
		if (saveParams.notExists("sel_mn_mtrl_row")) {
			for (DataRowImpl row1 : mtrlDtTable.getRows()) {
				if (getKey(saveParams, new String[] { "main_code", "mtrl_code" })
						.equals(getKey(row1, new String[] { "main_code", "mtrl_code" }))) {
					saveParams.setObject("sel_mn_mtrl_row", row1);
					break;
				}
			}
		}
		// 配货完成判断
		boolean hasNotSuccessRow = false;
		DataRow notSuccessRow = CaseSensitiveDataRowImpl.create();
		// 物料是否分为点配
		// 点配
		if (wmsStrategyService.isPointMtrlNeed(saveParams)) {
			// 判断所有是否已前置确认
			for (DataRowImpl row1 : mtrlDtTable.getRows()) {
				BigDecimal mnQty = row1.getNumeric("mn_qty");
				BigDecimal outQty = row1.getNumeric("out_qty");
				BigDecimal thisPosMnQty = mnQty.subtract(outQty);
				if (thisPosMnQty.compareTo(BigDecimal.ZERO) > 0) {
					hasNotSuccessRow = true;
					boolean isNotSuccess = ((saveParams.existsAndNotEmpty("scan_lpn")
									&& 1 == row1.getInt("mg_type")))
							|| ((saveParams.notExistsOrIsEmpty("scan_lpn")
									&& 1 != row1.getInt("mg_type")));
					if (isNotSuccess) {
						notSuccessRow.setString(getKey(row1, new String[] { "main_code", "mtrl_code" }), "y");
					}
				}
			}
			if (!hasNotSuccessRow) {
				updRow.setInt("pmn_mp_stat", 2);
			}
		} else {
			// 所有数量>所有库存
			for (DataRowImpl row1 : mtrlDtTable.getRows()) {
				BigDecimal tnQtys = row1.getNumeric("tn_qty_s");
				BigDecimal mainOutQty = row1.getNumeric("out_main_qty");
				if (tnQtys.compareTo(mainOutQty) > 0) {
					hasNotSuccessRow = true;
					boolean isNotSuccess = ((saveParams.existsAndNotEmpty("scan_lpn")
									&& 1 == row1.getInt("mg_type")))
							|| ((saveParams.notExistsOrIsEmpty("scan_lpn")
									&& 1 != row1.getInt("mg_type")));
					if (isNotSuccess) {
						notSuccessRow.setString(getKey(row1, new String[] { "main_code", "mtrl_code" }), "y");
					}
				}
			}
			if (!hasNotSuccessRow) {
				updRow.setInt("pmn_mp_stat", 2);
			}
		}
		saveParams.setObject("not_success_row", notSuccessRow);

		checkParams.setString("pmn_code", checkParams.getString("mn_code"));

		DataRow wmsMnRow = saveParams.getObject("wms_mn_row", DataRow.class);
		// 更新配货信息
		if (updRow.getInt("pmn_mp_stat") == wmsMnRow.getInt("pmn_mp_stat")) {
			updRow.remove("pmn_mp_stat");
		} else {
			// 有变化才更新
			isUpdate = true;
			updRow.setObject("old_pmn_mp_stat", wmsMnRow.getObject("pmn_mp_stat"));

		}
		if (wmsMnRow.notExistsOrIsNull("pmn_mp_bdate")) {
			isUpdate = true;
			updRow.setObject("pmn_mp_bdate", masterDaoHelper.getServerDateTime());
			updRow.setObject("old_pmn_mp_bdate", null);
		}
		boolean isUpdatePmnMpEdate = (wmsMnRow.notExistsOrIsNull("pmn_mp_edate"))
				&& (updRow.existsAndNotNull("pmn_mp_stat") && 2 == updRow.getInt("pmn_mp_stat"));
		if (isUpdatePmnMpEdate) {
			isUpdate = true;
			updRow.setObject("pmn_mp_edate", masterDaoHelper.getServerDateTime());
			updRow.setObject("old_pmn_mp_edate", wmsMnRow.getObject("pmn_mp_edate"));
		}
		if (0 != wmsMnRow.getInt("rcv_type") && 2 == wmsMnRow.getInt("rcv_stat")) {
			isUpdate = true;
			updRow.setObject("rcv_stat", 1);// 改为未接收
			updRow.setObject("old_rcv_stat", wmsMnRow.getObject("rcv_stat"));
			if (wmsMnRow.existsAndNotEmpty("rcv_edate")) {
				updRow.setNull("rcv_edate");// 接收结束日期
				updRow.setObject("old_rcv_edate", wmsMnRow.getObject("rcv_edate"));
			}
		}
		if (0 == wmsMnRow.getInt("rcv_type") && wmsMnRow.notExistsOrIsEmpty("vm_store_code")
				&& updRow.existsAndNotNull("pmn_mp_stat") && 2 == updRow.getInt("pmn_mp_stat")) {
			// 制令单自动关闭
			if ("n".equals(saveParams.getString("is_allow_back"))) {
				isUpdate = true;
				updRow.setObject("pmn_audit_stat", 3);// 关闭
				updRow.setObject("old_pmn_audit_stat", 2);// 已审核
				updRow.setObject("close_by", requestHelper.getUser().getUserCode());// 操作人
				updRow.setObject("old_close_by", null);
				updRow.setObject("close_date", masterDaoHelper.getServerDateTime());// 操作时间
				updRow.setObject("old_close_date", null);
			}
			// 制令单启用OQC时不自动关闭
			if(isUpdate && 11 == wmsMnRow.getInt("pmn_type") && saveParams.existsAndNotEmpty("enable_oqc") 
					&& "y".equals(saveParams.getString("enable_oqc"))){
				updRow.remove("pmn_audit_stat");
				updRow.remove("close_by");
				updRow.remove("close_date");
			}
		}
		if (isUpdate) {
			updRow.setObject("old_pmn_code", saveParams.getObject("mn_code"));
			updRow.setObject("old_org_code", saveParams.getObject("org_code"));
			masterDaoHelper.updateTable("wms_mn", updRow);
		}
		if (updRow.existsAndNotNull("pmn_mp_stat")) {
			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setString("org_code", saveParams.getString("org_code"));
			bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
			bsLogDto.getBody().setInt("doc_src_type", saveParams.getInt("doc_src_type"));
			bsLogDto.getBody().setString("doc_code", saveParams.getString("mn_code"));
			DataRow otherRow = bsLogDto.add("wms_mn");
			otherRow.addAll(updRow);
			bsService.insertBsDocLog(bsLogDto);
		}
	}

	/**
	 * 物料单据保存后处理
	 *
	 * @param saveParams
	 */
	protected void updateWmsMnDto(DataRow saveParams) {

		// 查询所有分拨物料
		DataRow checkParams = DataRowImpl.create();
		BsUtils.copyNotBlankValue(saveParams, checkParams, new String[] { "mn_code", "org_code", "phase_code" });
		//查询所有 配货的其他单据行
		DataTable mtrlDtTable = wmsMnMpCountService.getWmsMnMpMtrlDtTableForOther(checkParams);

		DataRow updRow = DataRowImpl.create();
		if (mtrlDtTable.isEmpty()) {
			throw new BusinessException(messageHelper.get("wms.msg.0050"));
		}
		DataRow existAllUncmpRow = (DataRow) mtrlDtTable.stream().filter(a -> NumberUtils.greater(a.getNumeric("mtrl_audit_uncmp_qty"), BigDecimal.ZERO)).findFirst().orElse(null);

		// 配货完成判断
		int newPmnMpStat = null != existAllUncmpRow ? 1 : 2;

		// 根据输入的lpn或者ext_lpn， 筛选出可以出的lpn对应的行
		List<DataRowImpl> collect = mtrlDtTable.stream().filter(row -> {
			if (saveParams.existsAndNotEmpty("scan_lpn")) {
				// 扫描的lpn
				return 1 == row.getInt("mg_type");
			} else {
				return 1 != row.getInt("mg_type");
			}
		}).collect(Collectors.toList());
		// 重新添加可以出库的lpn
		mtrlDtTable.clearRows();
		mtrlDtTable.addRows(collect);

		DataRow wmsMnRow = saveParams.getObject("wms_mn_row", DataRow.class);

		DataRow notSuccessRow = CaseSensitiveDataRowImpl.create();
		// 未配货完成
		if (1 == newPmnMpStat) {
			DataRow locUncmpRow = (DataRow) mtrlDtTable.stream()
					.filter(a -> NumberUtils.greater(a.getNumeric("mtrl_audit_uncmp_qty"), BigDecimal.ZERO)).findFirst()
					.orElse(null);
			if (null != locUncmpRow) {
				notSuccessRow.setString(getKey(locUncmpRow, new String[] { "main_code", "mtrl_code" }), "y");
			}
		}
		saveParams.setObject("not_success_row", notSuccessRow);

		// 单据开始时间不存在--插入开始时间
		if (wmsMnRow.notExistsOrIsNull("pmn_mp_bdate")) {
			updRow.setObject("pmn_mp_bdate", masterDaoHelper.getServerDateTime());
			updRow.setObject("old_pmn_mp_bdate", null);
		}
		// 配货完成--插入结束时间
		if (2 == newPmnMpStat) {
			updRow.setObject("pmn_mp_edate", masterDaoHelper.getServerDateTime());
			updRow.setObject("old_pmn_mp_edate", wmsMnRow.getObject("pmn_mp_edate"));
		}
		// 修改接收状态
		if (0 != wmsMnRow.getInt("rcv_type") && 2 == wmsMnRow.getInt("rcv_stat")) {
			updRow.setObject("rcv_stat", 1);// 改为未接收
			updRow.setObject("old_rcv_stat", wmsMnRow.getObject("rcv_stat"));
			// 存在接收日期时清空接收日期
			if (wmsMnRow.existsAndNotEmpty("rcv_edate")) {
				updRow.setNull("rcv_edate");// 接收结束日期
				updRow.setObject("old_rcv_edate", wmsMnRow.getObject("rcv_edate"));
			}
		}
		if (0 == wmsMnRow.getInt("rcv_type") && wmsMnRow.notExistsOrIsEmpty("vm_store_code")
				&& 2 == newPmnMpStat) {
			// 制令单自动关闭
			if ("n".equals(saveParams.getString("is_allow_back"))) {
				updRow.setObject("pmn_audit_stat", 3);// 关闭
				updRow.setObject("old_pmn_audit_stat", 2);// 已审核
				updRow.setObject("close_by", requestHelper.getUser().getUserCode());// 操作人
				updRow.setObject("old_close_by", null);
				updRow.setObject("close_date", masterDaoHelper.getServerDateTime());// 操作时间
				updRow.setObject("old_close_date", null);
			}
			if (11 == wmsMnRow.getInt("pmn_type")) {
				// 制令单 -- 查询单据物料中是否启用了OQC, 启用时不自动关闭
				String querySql = " select enable_oqc from wms_mn_mtrl \n" +
								  "where org_code =:org_code \n" +
								  "and mn_code =:mn_code \n" +
								  "and enable_oqc = 'y' \n";
				DataRow resultRow = masterDaoHelper.selectOne(querySql,saveParams);
				if(resultRow != null) {
					updRow.remove("pmn_audit_stat");
					updRow.remove("close_by");
					updRow.remove("close_date");
				}
			}
		}
		// 现有的配货状态
		updRow.setObject("old_pmn_mp_stat", wmsMnRow.getObject("pmn_mp_stat"));
		updRow.setObject("pmn_mp_stat", newPmnMpStat);
		updRow.setObject("old_pmn_code", saveParams.getObject("mn_code"));
		updRow.setObject("old_org_code", saveParams.getObject("org_code"));
		masterDaoHelper.updateTable("wms_mn", updRow);
		if (newPmnMpStat != wmsMnRow.getInt("pmn_mp_stat")) { // 前后pmn_mp_stat 改变 才记录日志
			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setString("org_code", saveParams.getString("org_code"));
			bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
			bsLogDto.getBody().setInt("doc_src_type", saveParams.getInt("doc_src_type"));
			bsLogDto.getBody().setString("doc_code", saveParams.getString("mn_code"));
			DataRow otherRow = bsLogDto.add("wms_mn");
			otherRow.addAll(updRow);
			bsService.insertBsDocLog(bsLogDto);
		}
	}

	/**
	 * 物料单据保存队列添加
	 *
	 * @param saveParams
	 * @param bsMnLpnRow
	 */
	@MasterTransactional
	protected void addBsQueueAndMtrlTranAndLogByMn(DataRow saveParams, DataRow bsMnLpnRow) {
		DataRow queueParams = CaseSensitiveDataRowImpl.create();
		queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
		queueParams.setObject("wms_mn_row", saveParams.getObject("wms_mn_row"));
		queueParams.setObject("erp_lotno", saveParams.getObject("erp_lotno"));
		queueParams.setObject("lotno", saveParams.getObject("lotno"));
		queueParams.setObject("sku_code", saveParams.getObject("sku_code"));
		queueParams.setObject("lpn", saveParams.getObject("lpn"));
		queueParams.setObject("qlty_stat", saveParams.getObject("qlty_stat"));
		//超配标记
		queueParams.setObject("is_mp_over_range", saveParams.getObject("is_mp_over_range"));
		BsUtils.copyNotBlankValue(saveParams, queueParams, new String[] { "main_code", "mtrl_code", "trx_type",
				"org_code", "store_code", "opt_src_type", "lpn_id", "mn_code", "storeloc_code",
				"pmn_code", "pmn_io_type", "pmn_type", "sup_code" });
		queueParams.setString("vm_store_code", saveParams.getString("vm_store_code"));
		addBsQueueAndVmStoreQueue(saveParams, queueParams);
		addBsMtrlTranDtoByMn(queueParams);
		wmsMnMpQueueService.addBsStorelocTranDtoByMn(queueParams);
		addBsLogDtoByMn(saveParams, bsMnLpnRow);
	}

	/**
	 * 物料单据物料库存流水dto更新
	 *
	 * @param queueParams
	 */
	protected void addBsMtrlTranDtoByMn(DataRow queueParams) {
		wmsMnMpQueueService.addBsMtrlTranDtoByMn(queueParams);
	}

	/**
	 * 收退货接收LPN
	 * 物料单据保存队列添加
	 *
	 * @param saveParams
	 * @param bsMnLpnRow
	 */
	@MasterTransactional
	protected void addRcvBsQueueAndLogByMn(DataRow saveParams, DataRow bsMnLpnRow, List<DataRow> mpMtrlDtList) {
		saveParams.setString("mn_code", bsMnLpnRow.getString("mn_code"));
		// 收退时，只以接收数为准
		if(saveParams.existsAndNotEmpty("rcv_qty"))
			saveParams.setNumeric("lpn_qty", saveParams.getNumeric("rcv_qty"));
		getRealSelectMtrlDtRowForRcv(mpMtrlDtList, saveParams, bsMnLpnRow); // 获取实际使用的单据物料
		DataRow queueParams = CaseSensitiveDataRowImpl.create();
		queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
		queueParams.setObject("wms_mn_row", saveParams.getObject("wms_mn_row"));
		queueParams.setObject("erp_lotno", saveParams.getObject("erp_lotno"));
		queueParams.setObject("lotno", saveParams.getObject("lotno"));
		queueParams.setObject("sku_code", saveParams.getObject("sku_code"));
		queueParams.setObject("lpn", saveParams.getObject("lpn"));
		queueParams.setObject("qlty_stat", saveParams.getObject("qlty_stat"));
		//超配标记
		queueParams.setObject("is_mp_over_range", saveParams.getObject("is_mp_over_range"));
		BsUtils.copyNotBlankValue(saveParams, queueParams, new String[] { "main_code", "mtrl_code",
				"trx_type", "org_code", "store_code", "opt_src_type", "lpn_id",
				"mn_code", "storeloc_code", "pmn_code", "pmn_type" });
		queueParams.setString("vm_store_code", saveParams.getString("vm_store_code"));
		addBsQueueAndVmStoreQueue(saveParams, queueParams);
	}

	/**
	 * 后续如需变更， 重写更方便
	 *
	 * @param saveParams
	 * @param bsMnLpnRow
	 */
	protected void addBsLogDtoByMn(DataRow saveParams, DataRow bsMnLpnRow) {
		DataRow stockUpdateRow = saveParams.getObject("stock_update_row", DataRow.class);// 库存更新字段
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", saveParams.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
		bsLogDto.getBody().setString("lpn_id", saveParams.getString("lpn_id"));
		bsLogDto.getBody().setString("lpn", saveParams.getString("lpn"));
		bsLogDto.getBody().setString("mtrl_code", saveParams.getString("mtrl_code")); //关键 物料编码
		bsLogDto.getBody().setNumeric("lpn_qty", BigDecimal.ZERO); // 提供扣减为 0 实际值为后续处理
		bsLogDto.getBody().setNumeric("lpn_qty_bf", DataRowUtils.getNumericOld(stockUpdateRow, "lpn_qty")); // 扣减前数量
		bsLogDto.getBody().setString("ref_trx_code", bsMnLpnRow.getString("mn_code")); // 关联单号

		DataRow otherRow = bsLogDto.add("bs_lpn_stock");
		// 处理空值
		if (stockUpdateRow.existsAndIsNull("ext_lpn") && stockUpdateRow.existsAndIsNull("old_ext_lpn")) {
			stockUpdateRow.remove(new String[] { "ext_lpn", "old_ext_lpn" });
		}
		otherRow.addAll(stockUpdateRow);
		DataRow bsMnLpnDataRow = bsLogDto.add("bs_mn_lpn");
		bsMnLpnDataRow.addAll(BsUtils.exludeEmptyAttr(bsMnLpnRow)); // 分拨时的lpn 属性先设置
		addBsLogDtoByMnAfter(saveParams, bsLogDto);
		bsService.insertBsLog(bsLogDto);
		saveParams.remove("stock_update_row");// 保存成功之后，key 需要移除 以免又重复了
	}

	/**
	 * 提供不同单据 -- 扣减wms_mn_mtrl 单据物料不同
	 * 
	 * @param saveParams
	 * @param bsLogDto
	 */
	protected void addBsLogDtoByMnAfter(DataRow saveParams, BsLogDto bsLogDto) {
	}

	/**
	 * 按当前单据最大使用量写入队列及虚拟仓队列
	 * 
	 * @param saveParams
	 * @param queueParams
	 */
	protected void addBsQueueAndVmStoreQueue(DataRow saveParams, DataRow queueParams) {
		if ("n".equals(saveParams.getString("is_wrqueue"))) {
			return;
		}
		queueParams.setNumeric("need_qty", this.getMaxNeedQtyByCurPmn(queueParams));

		wmsMnMpQueueService.addBsQueueAndVmStoreQueue(queueParams);

		wmsMnMpQueueService.saveVmStockAndMtrlTran(queueParams);
	}

    /**
     * 得到当前出货单指定物料-主料号所能的最大可备数量
     */
    private BigDecimal getMaxNeedQtyByCurPmn(DataRow params) {

        //有主配：获取主配数量
        boolean isNnQty = false;
        if (params.existsAndNotNull("pmn_type") && 1 == params.getInt("pmn_type")) {
            isNnQty = wmsStrategyService.isCalcOverRangeByNnQty(params, 2);
        }
        // 是否点配物料
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);

        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code", "mn_code", "main_code", "mtrl_code", "lpn_id"});

        StringBuilder query = new StringBuilder();
        if (isNnQty) {
            query.append("select sum(case when b.sub_seq is null then a.nn_qty else b.sku_mn_qty end ) tn_qty_s\n");
        }
        else {
            query.append("select sum(case when b.sub_seq is null then a.tn_qty else b.sku_mn_qty end ) tn_qty_s\n");
        }
        query.append("from bs_mn_mtrl a\n");
        query.append("left join bs_mn_opts b on a.org_code =b.org_code and a.mn_code =b.mn_code and a.seq =b.seq \n");
        query.append("where a.mn_code =:mn_code and a.org_code =:org_code \n");
        if (isPointMtrl) {
            query.append("and a.mtrl_code =:mtrl_code \n");
        }
        else {
            query.append("and exists (select 1 from bs_mn_mtrl y where  a.mn_code =y.mn_code and a.org_code =y.org_code and a.main_code =y.main_code and y.mtrl_code =:mtrl_code)\n");
        }
        DataRow tnQtysRow = masterDaoHelper.selectOne(query.toString(), checkParams);  //需求数量
        BigDecimal tnQtys = tnQtysRow.getNumeric("tn_qty_s");

        //出货单中指定的条码已出库的数量
        query = new StringBuilder();
        query.append("select sum(a.lpn_init_qty -a.bk_qty ) out_qty\n");
        query.append("from bs_mn_lpn a\n");
        query.append("where a.mn_code =:mn_code and a.org_code =:org_code \n");
        if (isPointMtrl) {
            query.append("and a.mtrl_code =:mtrl_code \n");
        }
        else {
            query.append("and exists (select 1 from bs_mn_mtrl y where  a.mn_code =y.mn_code and a.org_code =y.org_code and a.main_code =y.main_code and y.mtrl_code =:mtrl_code)\n");
        }
        query.append("and a.is_wrqueue ='y'\n");
        DataRow outQtysRow = masterDaoHelper.selectOne(query.toString(), checkParams); //已出货数量
        BigDecimal outQtys = getNumberOrDefaultZero(outQtysRow, "out_qty");
        BigDecimal curLpnOutQty = NumberUtils.subtract(outQtys, params.getNumeric("out_qty"));

        BigDecimal maxNeedQty = NumberUtils.subtract(tnQtys, curLpnOutQty).max(BigDecimal.ZERO);

        logger.debug("出库单：{}，物料：{}，主料：{} 的最大可备料数：{}={}-{}", checkParams.getString("mn_code"), checkParams.getString("mtrl_code"), checkParams.getString("main_code"), maxNeedQty, tnQtys, curLpnOutQty);
        return maxNeedQty;
    }

    private BigDecimal calcMpSubNeedQtyByMn(DataRow params, DataRow selRow) {
        //有主配：获取主配数量
        boolean isNnQty = false;
        if (params.existsAndNotNull("pmn_type") && 1 == params.getInt("pmn_type")) {
            isNnQty = wmsStrategyService.isCalcOverRangeByNnQty(params, 2);
        }

        if (params.existsAndNotNull("pmn_type") && 1 != params.getInt("pmn_type")) {
            // 需求数量-已出数量
            return selRow.getNumeric("tn_qty").subtract(selRow.getNumeric("out_mtrl_qty"));
        }
        else {
            BigDecimal needQty = BigDecimal.ZERO;
            if (wmsStrategyService.isPointMtrlNeed(params)) {
                // 点配，点配需求-点配已出数量
                if (isNnQty) {
                    needQty = selRow.getNumeric("nn_mn_qty").subtract(selRow.getNumeric("out_qty"));
                }
                else {
                    needQty = selRow.getNumeric("mn_qty").subtract(selRow.getNumeric("out_qty"));
                }
            }
            else if (!params.existsAndNotEmpty("sel_sku_code") &&  !params.existsAndNotEmpty("sel_lotno")){
                // 未指定规格和批号，按主料计算
                if (isNnQty) {
                    needQty = selRow.getNumeric("nn_qty_s").subtract(selRow.getNumeric("out_main_qty"));
                }
                else {
                    needQty = selRow.getNumeric("tn_qty_s").subtract(selRow.getNumeric("out_main_qty"));
                }
            }
            else {
                // 指定规格或批号
                if (isNnQty) {
                    needQty = selRow.getNumeric("nn_mn_qty").subtract(selRow.getNumeric("out_qty"));
                }
                else {
                    needQty = selRow.getNumeric("mn_qty").subtract(selRow.getNumeric("out_qty"));
                }
            }
            return needQty;
        }
    }

    /*** 刷新物料操作次数表 */
    protected void saveBsMtrlOptFgDto(DataRow saveParams) {
        int oldOptTimes = saveParams.getInt("old_opt_times");
        if (oldOptTimes == 0) {
            DataRow insertRow = DataRowImpl.create();
            insertRow.setString("org_code", saveParams.getString("org_code"));
            insertRow.setString("ref_code", saveParams.getString("mn_code"));
            insertRow.setString("mtrl_code", saveParams.getString("mtrl_code"));
            insertRow.setInt("opt_times", 1);
            masterDaoHelper.insertTable("bs_mtrl_opt_fg", insertRow);
        } else {
            DataRow updRow = DataRowImpl.create();
            updRow.setObject("old_org_code", saveParams.getObject("org_code"));
            updRow.setObject("old_ref_code", saveParams.getObject("mn_code"));
            updRow.setObject("old_mtrl_code", saveParams.getObject("mtrl_code"));
            updRow.setObject("old_opt_times", oldOptTimes);
            updRow.setObject("opt_times", oldOptTimes + 1);
            masterDaoHelper.updateTable("bs_mtrl_opt_fg", updRow);
        }
    }

    /**
     * 熄灭指定货位对应的电子价签
     */
    @Deprecated
    @MasterTransactional
    public void saveByLightOffOneStoreloc(DataRow params) {
        if (params.notExistsOrIsEmpty("light_off_storeloc_code")) {
            return;
        }

        String lightOffLpnId = params.getString("light_off_lpn_id");
        String lightOffStorelocCode = params.getString("light_off_storeloc_code");
        String lightOffStoreCode = params.getString("light_off_store_code");

        DataRow lpnRow = DataRowImpl.create();
        lpnRow.setString("lpn_id", lightOffLpnId);

        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("storeloc_code", lightOffStorelocCode);
        checkParams.setString("store_code", lightOffStoreCode);

        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, params.getString("org_code"));
        if (!isUseLightShelf) {
            return;
        }

        try {
            wmsSwhDevApiService.lightOffShelfStorelocOne(checkParams);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", checkParams, 1L);
        if (bsStorelocRow.existsAndNotEmpty("swh_dev_code")) {
            String curSwhDevCode = bsStorelocRow.getString("swh_dev_code");


            checkParams.setString("lpn_id", lightOffLpnId);
            checkParams.setString("ref_code", params.getString("ref_code"));
            checkParams.setString("swh_dev_code", curSwhDevCode);

            // 获取全部亮起指定电子价签的物料队列
            DataTable dataTable = wmsSwhDevService.getAllLightShelvesQueueByLight(checkParams);
            if (dataTable.isEmpty()) {
                return;
            }

            // 找到本次熄灭的队列并更新状态
            DataRow lightOffQueueRow = dataTable.stream().filter((queueRow) -> {
                return queueRow.getString("lpn_id").equals(lightOffLpnId);
            }).findAny().orElse(null);

            if (lightOffQueueRow == null) {
                return;
            }

            DataRow updRow = DataRowImpl.create();
            updRow.setObject("old_swh_queue_inc", lightOffQueueRow.getObject("swh_queue_inc"));
            updRow.setObject("old_ims_status", 0);
            updRow.setObject("old_queue_status", 0);
            updRow.setObject("ims_status", 1);
            updRow.setObject("queue_status", 3);
            masterDaoHelper.updateTable("wms_swh_queue", updRow);


            //查询对应队列的颜色使用情况，若该电子价签下所有货位已经熄灭完毕，则删除颜色使用记录
            DataRow checkColourParams = DataRowImpl.create();
            checkColourParams.setString("ref_code", params.getString("ref_code"));
            DataTable colourRecordTable = wmsSwhDevService.getLightColourUseRecordsByRefCode(checkColourParams);
            if (colourRecordTable.isEmpty()) {
                return;
            }

            // 找到相同电子价签的没有熄灭的货位
            DataRow otherLocRow = dataTable.stream().filter((otherRow) -> {
                return !otherRow.getString("lpn_id").equals(lightOffLpnId) && otherRow.getString("swh_dev_code").equals(curSwhDevCode);
            }).findAny().orElse(null);

            // 没有未熄灭的货位，则删除对应颜色使用记录
            if (otherLocRow == null) {
                for (DataRowImpl colourRecordRow : (List<DataRowImpl>) (List) colourRecordTable.getRows()) {
                    if (!colourRecordRow.getString("swh_dev_code").equals(curSwhDevCode) && dataTable.size() != 1) {
                        continue;
                    }
                    DataRow delRow = DataRowImpl.create();
                    delRow.setObject("old_swh_colour_use_id", colourRecordRow.getObject("swh_colour_use_id"));
                    masterDaoHelper.deleteTable("bs_swh_colour_use", delRow);

                }
            }
        }
    }

    /**
     * 库存流程中校验仓库、储区操作权限。
     */
    protected void checkStoreCodeAndStoresubCode(DataRow params, DataRow lpnStockRow) {
        if (params.exists("scan_lpn_type")) {
            lpnStockRow.setObject("scan_lpn_type", params.getObject("scan_lpn_type"));
        }
        if (params.exists("scan_lpn")) {
            lpnStockRow.setObject("scan_lpn", params.getObject("scan_lpn"));
        }

        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_user_store_power", "y"))) {
            DataRow checkStorePowerParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(checkStorePowerParams, lpnStockRow, new String[]{"org_code", "store_code"});
            checkStorePowerParams.setString("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserStorePower(checkStorePowerParams);
        }

        if (params.existsAndNotEmpty("store_code")) {
            if (BsUtils.checkColumnEquals(params, "pmn_type", new Object[]{5}) && BsUtils.checkColumnEquals(params, "pmn_io_type", new Object[]{2})) {
                if (StringUtils.equals(params.getString("inc_store_code"), params.getString("store_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0919", new Object[]{params.getString("store_code")}));
                }
                if (StringUtils.equals(params.getString("inc_store_code"), lpnStockRow.getString("store_code"))) { // 来源条码仓库=申请仓库，提示
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0923", new Object[]{lpnStockRow.getString("lpn"), lpnStockRow.getString("store_code")}));
                }
            }

            // 判断条码所在仓库是否与选择仓库一致
            if (!params.getString("store_code").equals(lpnStockRow.getString("store_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0967", new Object[]{
                        getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                        getLpnOrMtrlOrLotno(lpnStockRow),
                        lpnStockRow.getString("store_code"),
                        params.getString("store_code")}));
            }
        }

        if (params.existsAndNotEmpty("storesub_code")) {
            // 判断货位不存在
            if (lpnStockRow.notExistsOrIsEmpty("storeloc_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0969", new Object[]{
                        getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                        getLpnOrMtrlOrLotno(lpnStockRow),
                        params.getString("storesub_code")}));
            }

            // 获取货位所属库区
            DataRow storelocRow = DataRowImpl.create();
            storelocRow.setString("org_code", params.getString("org_code"));
            storelocRow.setString("store_code", lpnStockRow.getString("store_code"));
            storelocRow.setString("storeloc_code", lpnStockRow.getString("storeloc_code"));
            storelocRow = checkHelper.checkData("bs_storeloc", storelocRow, 1L);

            // 货位未设置库区
            if (storelocRow.notExistsOrIsEmpty("storesub_code")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0969", new Object[]{
                        getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                        getLpnOrMtrlOrLotno(lpnStockRow),
                        params.getString("storesub_code")}));
            }

            // 判断条码所在库区是否与选择库区一致
            if (!params.getString("storesub_code").equals(storelocRow.getString("storesub_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0968", new Object[]{
                        getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                        getLpnOrMtrlOrLotno(lpnStockRow),
                        storelocRow.getString("storesub_code"),
                        params.getString("storesub_code")}));
            }
        }
    }

    /**
     * 按LPN扫描，提示LPN/料号/批号，这时需要判断：LPN类型、物料管理类型，确定提示LPN、料号还是批号
     */
    protected String getLpnOrMtrlOrLotnoColumnDesc(DataRow lpnStockRow) {
        if (lpnStockRow.notExists("lpn_type")) {
            return messageHelper.getColumn("mtrl_code");
        }
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);

        if (1 == bsMtrlRow.getInt("mg_type")) {
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return messageHelper.getColumn("lpn");
                }
                else {
                    if (2 == lpnStockRow.getInt("lpn_type")) {
                        return messageHelper.getAsFormat("bs.msg.2160", new Object[]{DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn")), lpnStockRow.getString("mtrl_code"), formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date"))});
                    }
                    else {
                        return messageHelper.getAsFormat("bs.msg.0606", new Object[]{DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn"))});
                    }
                }
            }
            else {
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return messageHelper.getAsFormat("bs.msg.2160", new Object[]{lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date"))});
                }
                else {
                    return messageHelper.getColumn("lpn");
                }
            }
        }
        else if (2 == bsMtrlRow.getInt("mg_type")) {
            return messageHelper.getColumn("mtrl_code");
        }
        else {
            return messageHelper.getColumn("mtrl_code") + messageHelper.get("common.colon") + lpnStockRow.getString("mtrl_code") + messageHelper.get("common.stopsign") + messageHelper.getColumn("lotno");
        }
    }

    /**
     * 请看： getLpnOrMtrlOrLotnoColumnDesc
     */
    protected String getLpnOrMtrlOrLotno(DataRow lpnStockRow) {
        if (lpnStockRow.notExists("lpn_type")) {
            return lpnStockRow.getString("mtrl_code");
        }
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return lpnStockRow.getString("scan_lpn");
                }
                else {
                    if (2 == lpnStockRow.getInt("lpn_type")) {
                        return DataRowUtils.getStringOrDef(lpnStockRow, "old_lpn_qty", lpnStockRow.getString("lpn_qty"));
                    }
                    else {
                        return lpnStockRow.getString("lpn");
                    }
                }
            }
            else {
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return lpnStockRow.getString("lpn_qty");
                }
                else {
                    return lpnStockRow.getString("lpn");
                }
            }
        }
        else if (2 == bsMtrlRow.getInt("mg_type")) {
            return lpnStockRow.getString("mtrl_code");
        }
        else {
            return lpnStockRow.getString("lotno");
        }
    }

    /**
     * 按拆分数量拆分条码，返回出库用的条码ID
     */
    protected String saveBySplitLpn(DataRow params, BigDecimal splitQty) {
        // 出库数量等于原条码数量时不拆分
        if (params.existsAndNotNull("select_out_qty") && NumberUtils.equal(params.getNumeric("old_lpn_qty"), params.getNumeric("select_out_qty"))) {
            if (params.notExistsOrIsEmpty("new_lpn_type") && "auto_print".equals(DataRowUtils.getStringOrDef(params, "lpn_mp_out_way", "new_lpn"))) {
                params.setInt("new_lpn_type", 1);
                DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
                wmsInStorePartByLpnService.createNewLpn(params, bsLpnStockRow);
                params.setString("print_lpn_id", params.getString("lpn_id"));
                params.setNumeric("print_lpn_qty", params.getNumeric("select_out_qty"));
            }

            return params.getString("lpn_id");
        }

        DataRow splitParams = DataRowImpl.create();
        splitParams.setString("old_lpn", params.getString("scan_lpn"));
        splitParams.setString("print_type", "new");
        splitParams.setNumeric("split_qty", splitQty);

        boolean isCreateNewLpn = false;
        if (params.existsAndNotEmpty("new_lpn")) {
            splitParams.setString("print_type", "");
            splitParams.setString("new_lpn", params.getString("new_lpn"));
        }
        else if (params.existsAndNotEmpty("ext_lpn")) {
            splitParams.setString("print_type", "");
            splitParams.setString("new_lpn", params.getString("ext_lpn"));
            if ("auto_print".equals(DataRowUtils.getStringOrDef(params, "lpn_mp_out_way", "new_lpn"))) {
                splitParams.setString("print_type", "new");
                splitParams.setNull("new_lpn");
                splitParams.setString("new_ext_lpn", params.getString("ext_lpn"));
                isCreateNewLpn = true;
            }
        }
        else {
            splitParams.setString("print_type", "new");
            splitParams.setNull("new_lpn");
            isCreateNewLpn = true;
        }

        int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        if (2 == bsp007) {
            setPrintOldLpnIdInParams(params);
        }

        BsUtils.copyNotBlankValue(params, splitParams, new String[]{"org_code", "lpn_id", "old_lpn_qty", "opt_src_type"});
        wmsInStorePartByLpnService.saveByLpn(splitParams);

        if (isCreateNewLpn) {
            params.setString("print_lpn_id", splitParams.getString("new_lpn_id"));
            params.setNumeric("print_lpn_qty", splitQty);
        }

        return splitParams.getString("new_lpn_id");
    }

    private void setPrintOldLpnIdInParams(DataRow params) {
        if (params.existsAndNotEmpty("select_out_qty")) {
            return;
        }

        if (params.existsAndNotEmpty("seq_lpn_split_model")) {
            List<String> showElements = Arrays.asList("olp_acnlp", "olp_cnl", "olp");
            String seqLpnSplitModelValue = params.getString("seq_lpn_split_model");
            if (showElements.contains(seqLpnSplitModelValue)) {
                params.setString("print_old_lpn_id", params.getString("lpn_id"));
            }
        }
    }

    protected void autoOperateMsdMtrl(DataRow saveDataRow, DataRow lpnStockRow) {
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        saveDataRow.setString("is_msd", bsMtrl.getString("is_msd"));
        if ("n".equals(bsMtrl.getString("is_msd"))) {
            return;
        }
        if (1 != bsMtrl.getInt("mg_type")) {
            return;
        }
        // msd_stat 为 4 时直接处理拆封
        if (4 == lpnStockRow.getInt("msd_stat")) {
            DataRow operateDataRow = DataRowImpl.create();
            operateDataRow.setString("org_code", lpnStockRow.getString("org_code"));
            operateDataRow.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            wmsMsdManageService.checkDisposePackOrThc(operateDataRow);
            wmsMsdManageService.disposePackOrThc(operateDataRow);
            return;
        }
        if (saveDataRow.notExistsOrIsEmpty("phase_code")) {
            return;
        }
        String wmsp0035 = this.wmsStrategyService.getPhasePrmMsdAutoPartStrategy(saveDataRow, null, null);
        boolean isAutoUnPack = BsUtils.includeElement(wmsp0035, 1)
                && (0 == lpnStockRow.getInt("msd_stat") || 3 == lpnStockRow.getInt("msd_stat"));
        if (isAutoUnPack) {
            DataRow operateDataRow = DataRowImpl.create();
            operateDataRow.setString("org_code", lpnStockRow.getString("org_code"));
            operateDataRow.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            wmsMsdManageService.checkDisposePackOrThc(operateDataRow);
            wmsMsdManageService.disposePackOrThc(operateDataRow);
        }
    }

    /**
     * 查询智能中心仓进度
     */
    public DataRow getSmartCenterStoreProcess(DataRow params) {
        DataRow rslt = DataRowImpl.create();
        params.setObject("is_del", "n");
        params.setObject("swh_dmd_type", 5);
        StringBuilder sqlbuf = new StringBuilder();
        sqlbuf.append("select queue_status,is_del \n");
        sqlbuf.append("from wms_swh_queue\n");
        sqlbuf.append("where swh_dev_code =:smart_center_store_code\n");
        sqlbuf.append("and ref_code =:ref_code and swh_dmd_type =:swh_dmd_type\n");
        sqlbuf.append("and swh_lotno =:swh_lotno and org_code =:org_code \n");
        DataTable bsCqueueDataTable = masterDaoHelper.select(sqlbuf.toString(), params);
        if (bsCqueueDataTable.isEmpty()) {
            rslt.setInt("count", 0);
            rslt.setInt("to_do", 0);
            rslt.setInt("success", 0);
            rslt.setInt("fail", 0);
            rslt.addAll(this.wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
            return rslt;
        }

        int toDoCount = 0;
        int successCount = 0;
        int failCount = 0;
        for (DataRowImpl row : (List<DataRowImpl>) (List) bsCqueueDataTable.getRows()) {
            if ("y".equals(row.getString("is_del"))) {
                failCount++;
                continue;
            }
            boolean isTodo = 0 == row.getInt("queue_status")
                    || 1 == row.getInt("queue_status")
                    || 2 == row.getInt("queue_status");
            if (3 == row.getInt("queue_status")) {
                successCount++;
            } else if (isTodo) {
                toDoCount++;
            } else {
                failCount++;
            }
        }
        rslt.setInt("count", bsCqueueDataTable.size());
        rslt.setInt("to_do", toDoCount);
        rslt.setInt("success", successCount);
        rslt.setInt("fail", failCount);
        if (toDoCount == 0) {
             rslt.addAll(this.wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
        }
        return rslt;
    }

    /**
     * 查询立体仓进度
     */
    public DataRow getTowerProcess(DataRow params) {
        DataRow rslt = DataRowImpl.create();
        params.setObject("is_del", "n");
        params.setObject("swh_dmd_type", 0);
        StringBuilder sqlbuf = new StringBuilder();
        sqlbuf.append("select queue_status,is_del \n");
        sqlbuf.append("from wms_swh_queue\n");
        sqlbuf.append("where swh_dev_code =:tower_code\n");
        sqlbuf.append("and ref_code =:ref_code and swh_dmd_type =:swh_dmd_type\n");
        sqlbuf.append("and swh_lotno =:swh_lotno and org_code =:org_code \n");
        DataTable bsCqueueDataTable = masterDaoHelper.select(sqlbuf.toString(), params);
        if (bsCqueueDataTable.isEmpty()) {
            rslt.setInt("count", 0);
            rslt.setInt("to_do", 0);
            rslt.setInt("success", 0);
            rslt.setInt("fail", 0);
            rslt.addAll(this.wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
            return rslt;
        }

        int toDoCount = 0;
        int successCount = 0;
        int failCount = 0;
        for (DataRowImpl row : (List<DataRowImpl>) (List) bsCqueueDataTable.getRows()) {
            if ("y".equals(row.getString("is_del"))) {
                failCount++;
                continue;
            }
            boolean isTodo = 0 == row.getInt("queue_status")
                    || 1 == row.getInt("queue_status")
                    || 2 == row.getInt("queue_status");
            if (3 == row.getInt("queue_status")) {
                successCount++;
            } else if (isTodo) {
                toDoCount++;
            } else {
                failCount++;
            }
        }
        rslt.setInt("count", bsCqueueDataTable.size());
        rslt.setInt("to_do", toDoCount);
        rslt.setInt("success", successCount);
        rslt.setInt("fail", failCount);
        if (toDoCount == 0) {
            rslt.addAll(this.wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
        }
        return rslt;
    }

    /**
     *  查询投入滑道进度
     */
    public DataRow getInductShelfProcess(DataRow params) {
        if (params.notExistsOrIsEmpty("induct_shelf_code")) {
            return getInductShelfProcess(params, "");
        }
        return getInductShelfProcess(params, params.getString("induct_shelf_code"));
    }

    private DataRow getInductShelfProcess(DataRow params, String temp) {
        DataRow rslt = DataRowImpl.create();
        params.setObject("is_del", "n");
        params.setObject("swh_dmd_type", 4);
        StringBuilder sqlbuf = new StringBuilder();
        sqlbuf.append("select queue_status,is_del \n");
        sqlbuf.append("from wms_swh_queue\n");
        sqlbuf.append("where ref_code =:ref_code\n");
        if (StringUtils.isNotBlank(temp)) {
            sqlbuf.append("and swh_dev_code =:induct_shelf_code\n");
        }
        sqlbuf.append("and swh_dmd_type =:swh_dmd_type\n");
        sqlbuf.append("and swh_lotno =:swh_lotno and org_code =:org_code \n");
        DataTable bsCqueueDataTable = masterDaoHelper.select(sqlbuf.toString(), params);
        if (bsCqueueDataTable.isEmpty()) {
            rslt.setInt("count", 0);
            rslt.setInt("to_do", 0);
            rslt.setInt("success", 0);
            rslt.setInt("fail", 0);
            rslt.addAll(this.wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
            return rslt;
        }

        int toDoCount = 0;
        int successCount = 0;
        int failCount = 0;
        for (DataRowImpl row : (List<DataRowImpl>) (List) bsCqueueDataTable.getRows()) {
            if ("y".equals(row.getString("is_del"))) {
                failCount++;
                continue;
            }
            boolean isTodo = 0 == row.getInt("queue_status")
                    || 1 == row.getInt("queue_status")
                    || 2 == row.getInt("queue_status");
            if (3 == row.getInt("queue_status")) {
                successCount++;
            } else if (isTodo) {
                toDoCount++;
            } else {
                failCount++;
            }
        }
        rslt.setInt("count", bsCqueueDataTable.size());
        rslt.setInt("to_do", toDoCount);
        rslt.setInt("success", successCount);
        rslt.setInt("fail", failCount);
        if (toDoCount == 0 || StringUtils.isBlank(temp)) {
            rslt.addAll(this.wmsSwhDevService.getLockSwhDevCodeByRefCode(params));
        }
        return rslt;
    }

    /**
     * 检验单据中是否存在LPN对应的物料
     */
    public void checkStepScanLpnBlind(DataRow params) {
        // 检验LPN属性是否存在
        DataRow bsLpnStock = checkStepScanLpnBlindBase(params);
        if (bsLpnStock == null) {
            return;
        }
        // 获得Lpn实体内容
        DataRow lpnStockRow = bsLpnStock.getObject("lpn_stock_row",DataRow.class);
        String mainCode = lpnStockRow.getString("mtrl_code");

        // 获得选择的单据行
        DataRow selectTableRow = this.getSelectTableRow(params);
        if (selectTableRow.existsAndNotEmpty("main_code")) {
            mainCode = selectTableRow.getString("main_code");
        }

        // 检验物料是否在单据中存在
        StringBuilder sqlbuf = new StringBuilder();
        sqlbuf.append("select bs_mn_mtrl.mtrl_code,bs_mn_mtrl.main_code,bs_mn_opts.lotno ,bs_mn_opts.sku_code\n");
        sqlbuf.append("from bs_mn_mtrl\n");
        sqlbuf.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
        sqlbuf.append("where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mn_code and bs_mn_mtrl.mtrl_code =:mtrl_code\n");
        DataTable bsMnMtrlTable = this.masterDaoHelper.select(sqlbuf.toString(), bsLpnStock);
        if (bsMnMtrlTable.isEmpty()) {
            this.throwMtrlNotExistsInMnException(params, lpnStockRow);
        }

        if (bsLpnStock.existsAndNotEmpty("sku_code")) {
            sqlbuf.append("and bs_mn_opts.sku_code =:sku_code\n");
        }
        if (bsLpnStock.existsAndNotEmpty("lotno")) {
            sqlbuf.append("and bs_mn_opts.lotno =:lotno\n");
        }
        DataTable bsMnOptsDataTable = this.masterDaoHelper.select(sqlbuf.toString(), bsLpnStock);
        final String compareMainCode = mainCode;
        DataRow destMnMtrl = DataRowImpl.create();
        if (bsMnOptsDataTable.isEmpty()) {
            destMnMtrl = (DataRow) bsMnMtrlTable.stream().filter(row -> row.getString("main_code").equals(compareMainCode)).findAny().orElse((DataRowImpl) bsMnMtrlTable.get(0));
            params.setNull("sel_sku_code", "sel_lotno");
        } else {
            // 加上SKU和批号的筛选
            destMnMtrl = (DataRow) bsMnOptsDataTable.stream().filter(row -> row.getString("main_code").equals(compareMainCode)).findAny().orElse((DataRowImpl) bsMnOptsDataTable.get(0));
            params.setString("sel_sku_code", bsLpnStock.getString("sku_code"));
            params.setString("sel_lotno", bsLpnStock.getString("lotno"));
        }

        params.setString("mtrl_code", destMnMtrl.getString("mtrl_code"));
        params.setString("main_code", destMnMtrl.getString("main_code"));
        this.checkMnMtrlExists(params, lpnStockRow);
    }

    protected void checkMnMtrlExists(DataRow params, DataRow bsLpnStock) {
        DataRow bsMtrl = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, bsMtrl, "mn_code");
        BsUtils.copyNotBlankValue(bsLpnStock, bsMtrl, "org_code", "mtrl_code");
        String sql = "select 1 from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code";
        if (!this.masterDaoHelper.hasData(sql, bsMtrl)) {
            this.throwMtrlNotExistsInMnException(params, bsLpnStock);
        } else {
            sql = "select tn_qty,tn_qty_s from bs_mn_mtrl where mn_code=:mn_code and org_code=:org_code and mtrl_code=:mtrl_code";
            DataTable bsMnMtrl = this.masterDaoHelper.select(sql, bsMtrl);

            boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
            // 票据中的数量应大于0
            boolean isValidMtrlQty = bsMnMtrl.stream().anyMatch(row -> NumberUtils.greater(row.getNumeric("tn_qty"), BigDecimal.ZERO));
            // 点料时不判票面数量
            if (!isValidMtrlQty && !isPointMtrl) {
                StringBuilder sqlbuf = new StringBuilder();
                sqlbuf.append("select 1\n");
                sqlbuf.append("from bs_mn_mtrl x\n");
                sqlbuf.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
                sqlbuf.append("where x.org_code=:org_code and x.mn_code =:mn_code \n");
                sqlbuf.append("having sum(x.tn_qty)>0\n");
                isValidMtrlQty = this.masterDaoHelper.hasData(sqlbuf.toString(), bsMtrl);
            }
            if (!isValidMtrlQty) {
                if (params.existsAndNotEmpty("mg_type") && bsLpnStock.existsAndNotEmpty("lpn") && 1 == params.getInt("mg_type")) {
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1275",
                            bsLpnStock.getString("lpn"),
                            params.getString("mtrl_code"),
                            this.getPmnTypeName(params),
                            params.getString("mn_code")
                    ));
                } else {
                    // 票面数量为0时不能录入
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0397",
                            params.getString("mtrl_code"),
                            this.getPmnTypeName(params),
                            params.getString("mn_code")
                    ));
                }
            }
        }
        if (this.isCheckUserMtrlPower(params)) {
            // 检测用户的物料管理权限
            DataRow bsCheckMtrlUserPowerDataRow = BsUtils.addColumnCodePrefixA(bsMtrl, "org_code");
            String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
            bsCheckMtrlUserPowerDataRow.setString("auser_code", userCode);
            bsCheckMtrlUserPowerDataRow.setInt("auser_ctl_item", 3);
            bsCheckMtrlUserPowerDataRow.setObject("amtrl_codes", Collections.singletonList(bsLpnStock.getString("mtrl_code")));
            this.bsService.bsCheckMtrlUserPower(bsCheckMtrlUserPowerDataRow);
        }

    }

    /**
     * 盲扫时校验LPN基础属性
     */
    public DataRow checkStepScanLpnBlindBase(DataRow params) {
        this.checkHelper.checkData("wms_mn", params, 1025L);
        params.setString("blind", "y");
        this.analysisLpnQrcode(params);
        if (2 == params.getInt("scan_lpn_type")) {
            params.setString("blind", "n");
            return null;
        }

        // LPN属性检验
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        }
        lpnStockCheckDataRow.setLong("check_type", 1025L);
        DataRow bsLpnStockRow = this.bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);

        DataRow bsLpnStock = DataRowImpl.create();
        bsLpnStock.setString("org_code", bsLpnStockRow.getString("org_code"));
        bsLpnStock.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        bsLpnStock.setString("mn_code", params.getString("mn_code"));
        bsLpnStock.setNull("sku_code", "lotno");

        DataRow bsMtrl = this.checkHelper.checkData("bs_mtrl", bsLpnStock, 1L);
        if ("y".equals(bsMtrl.getString("is_use_sku")) && bsLpnStockRow.existsAndNotEmpty("sku_code")) {
            bsLpnStock.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        }
        int bsp131 = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        if (1 == bsp131 && !this.isMgTypePartNo(params) && bsLpnStockRow.existsAndNotEmpty("lotno")) {
            bsLpnStock.setString("lotno", bsLpnStockRow.getString("lotno"));
        }

        bsLpnStock.setObject("lpn_stock_row", bsLpnStockRow);
        return bsLpnStock;
    }

    protected void setIsOutQcAttr(DataRow saveDataRow) {
        this.checkHelper.checkParams(saveDataRow, new String[]{"org_code", "mtrl_code", "lpn_id"}, 3L);
        String isOutQc = "n";
        if (saveDataRow.existsAndNotEmpty("phase_code")) {
            String wmsp0029 = this.wmsStrategyService.getPhasePrmOqcAllCheckRangeStrategy(saveDataRow, null, null);
            String wmsp0036 = this.wmsStrategyService.getPhasePrmOutQuantityBulkCheckStrategy(saveDataRow, null, null);
            if (BsUtils.includeElement(wmsp0029, 2)) {
                isOutQc = "y";
            }
            if (BsUtils.includeElement(wmsp0036, 2)) {
                DataRow bsMtrl = this.checkHelper.checkData("bs_mtrl", saveDataRow, 1L);
                DataRow bsLpnStock = this.checkHelper.checkData("bs_lpn_stock", saveDataRow, 1L);
                DataRow bsDataRow = DataRowImpl.create();
                bsDataRow.setInt("bsp061", this.wmsStrategyService.getBsPrmBulkMtrlDefineStrategy(saveDataRow, null));
                bsDataRow.setNumeric("pack_qty", bsMtrl.getNumeric("pack_qty"));
                bsDataRow.setNumeric("lpn_qty", bsLpnStock.getNumeric("lpn_qty"));
                bsDataRow.setNumeric("init_lqty", bsLpnStock.getNumeric("init_lqty"));
                if (this.bsLpnStockService.isBulkMtrl(bsDataRow)) {
                    isOutQc = "y";
                }
            }
        } else {
            String bsp159 = this.wmsStrategyService.getBsPrmOqcAllCheckRangeStrategy(saveDataRow, null);
            String bsp160 = this.wmsStrategyService.getBsPrmOutQuantityBulkCheckStrategy(saveDataRow, null);
            if (BsUtils.includeElement(bsp159, this.getBsp159StrategyIncludeElement())) {
                isOutQc = "y";
            }
            if (BsUtils.includeElement(bsp160, this.getBsp160StrategyIncludeElement())) {
                DataRow bsMtrl = this.checkHelper.checkData("bs_mtrl", saveDataRow, 1L);
                DataRow bsLpnStock = this.checkHelper.checkData("bs_lpn_stock", saveDataRow, 1L);
                DataRow bsDataRow = DataRowImpl.create();
                bsDataRow.setInt("bsp061", this.wmsStrategyService.getBsPrmBulkMtrlDefineStrategy(saveDataRow, null));
                bsDataRow.setNumeric("pack_qty", bsMtrl.getNumeric("pack_qty"));
                bsDataRow.setNumeric("lpn_qty", bsLpnStock.getNumeric("lpn_qty"));
                bsDataRow.setNumeric("init_lqty", bsLpnStock.getNumeric("init_lqty"));
                if (this.bsLpnStockService.isBulkMtrl(bsDataRow)) {
                    isOutQc = "y";
                }
            }
        }
        saveDataRow.setString("is_out_qc", isOutQc);
    }

    protected int getBsp159StrategyIncludeElement() {
        return 1;
    }

    protected int getBsp160StrategyIncludeElement() {
        return 1;
    }

    public void checkStepScanPickdeskCode(DataRow params) {
        if (this.isMgTypePartNo(params) || this.isMgTypePartLotno(params)) {
            throw new BusinessException(this.messageHelper.get("wms.msg.1360"));
        }
        this.checkHelper.checkData("bs_agv_pickdesk", params, 9L);
        String sql = "select lpn from bs_agv_storeloc_prelock where ref_code =:ref_code and org_code =:org_code ";
        DataTable prelockTable = this.masterDaoHelper.select(sql, params);
        if (params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            // 第一步：单据已有预锁料箱时不允许重复扫描
            if (prelockTable.isNotEmpty()) {
                throw new BusinessException(
                        this.messageHelper.getAsFormat("wms.msg.0817",
                                this.getPmnTypeName(params),
                                params.getString("ref_code"),
                                prelockTable.get(0).getString("lpn")
                        )
                );
            }
            params.setString("is_run_lock_lpn", "y");
        } else {
            prelockTable = this.masterDaoHelper.select(sql, params);
            if (prelockTable.isEmpty()) {
                throw new BusinessException(this.messageHelper.get("wms.msg.1360"));
            }
        }
    }

    /**
     * @Description :材料需求单明细(按材料)表
     * 参数列表 org_code/mn_code/ob_rute/mg_type/show_all/store_code
     */
    public DataTable getWmsMnMtrlDtTableByMnProd(DataRow params) {
        int apointTag = wmsStrategyService.getAllPointMtrlNeedStrategy(params, null, null);
        params.setInt("apoint_tag", apointTag);

        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);

        //是否按材料分配
        boolean isObRuteByMtrl = "mtrl_code".equals(params.getString("ob_rute"));

        //是否按储位分配
        boolean isObRuteByStoreloc = "storeloc_code".equals(params.getString("ob_rute"));

        // 默认n：只显示仍有剩余需求的明细
        String showAll = params.notExistsOrIsEmpty("show_all") ? "n" : params.getString("show_all");

        //sql处理部分
        StringBuilder query = new StringBuilder();
        //tmp_mn数据范围处理部分
        query.append("with tmp_mn as (\n");
        query.append("select a.mtrl_code,a.is_main,a.main_code,\n");
        query.append("case when 0=:apoint_tag then a.tn_qty\n");
        query.append("when 1=:apoint_tag and is_main='y' then tn_qty_s else 0 end tn_qty,\n");//apoint_tag为1时需求汇总到主物料，其余物料为0
        query.append("a.tn_qty_s,\n");
        query.append("b.mtrl_name,b.mtrl_desc\n");
        query.append("from (select org_code,mtrl_code,is_main,main_code,tn_qty,\n");
        query.append("sum(tn_qty) over(partition by main_code) tn_qty_s\n");//按主物料汇总需求数量
        query.append("from bs_mn_mtrl\n");
        query.append("where org_code=:org_code\n");
        query.append("and mn_code=:mn_code) a\n");
        query.append("inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n");
        if (1 == DataRowUtils.getNumericOrDef(params, "mg_type", BigDecimal.valueOf(1)).intValue()) {
            query.append("where b.mg_type=1\n");
        } else {
            query.append("where b.mg_type in (2,3)\n");
        }
        //排除汇总需求为0的材料
        query.append("and a.tn_qty_s>0\n");
        if (isPointTag) {
            //排除需求为0的明细
            query.append("and a.tn_qty>0\n");
        }
        query.append("),\n");
        if (isObRuteByMtrl) {
            query.append("tmp_loc as (\n");
            query.append("select null mtrl_code,null storeloc_code\n");
            query.append("from bs_mn_mtrl\n");
            query.append("where 1=0\n");
            query.append("),\n");
        }
        if (isObRuteByStoreloc) {
            //按储位分配：取可用库存中该材料的最大储位
            query.append("tmp_loc as (\n");
            query.append("select mtrl_code,max(storeloc_code) storeloc_code\n");
            query.append("from bs_lpn_stock a\n");
            query.append("where a.org_code=:org_code\n");
            query.append("and loc_stat=1 and qlty_stat=2 and lpn_qty>0 and is_rc='n' and lpn_lock_type=0 and storeloc_code is not null \n");
            query.append("and exists(select 1 from tmp_mn x where a.mtrl_code=x.mtrl_code)\n");

            if (params.existsAndNotEmpty("store_code")) {
                query.append("and a.store_code=:store_code \n");
            } else {
                query.append("and exists(select 1 from bs_mn_store x where a.org_code=x.org_code and a.store_code=x.store_code and x.mn_code=:mn_code)\n");
            }

            query.append("group by mtrl_code\n");
            query.append("),\n");
        }

        //汇总当前单据的已出库数量
        if (isPointTag) {
            query.append("tmp_lpn as (\n");
            query.append("select mtrl_code,main_code,sum(lpn_init_qty-bk_qty) bl_qty\n");
            query.append("from bs_mn_lpn\n");
            query.append("where org_code=:org_code\n");
            query.append("and mn_code=:mn_code\n");
            params.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            query.append("and mn_out_date>=:mn_out_date\n");
            query.append("group by mtrl_code,main_code\n");
            query.append(")\n");//前面是CTE生成的范围，后面的是SELECT部分
            query.append("select null sku_code,null lotno,mtrl_code,main_code,is_main,tn_qty mn_qty,tn_qty_s,mtrl_name,mtrl_desc,re_qty sub_qty,over_qty,storeloc_code,bl_qty out_qty from (\n");
            query.append("select a.*,b.storeloc_code,\n");
            query.append("case when c.bl_qty is null then 0 else c.bl_qty end bl_qty,\n");
            query.append("case when c.bl_qty is null then a.tn_qty\n");
            query.append("when a.tn_qty-c.bl_qty>=0 then a.tn_qty-c.bl_qty else 0 end re_qty ,\n");
            query.append("case when c.bl_qty is null or c.bl_qty-a.tn_qty<0 then 0 else c.bl_qty-a.tn_qty end over_qty\n");
            query.append("from tmp_mn a\n");
            query.append("left join tmp_loc b on a.mtrl_code=b.mtrl_code\n");
            query.append("left join tmp_lpn c on a.mtrl_code=c.mtrl_code and a.main_code=c.main_code\n");
            query.append("where 1=1\n");
            if ("n".equals(showAll)) {
                query.append("and case when c.bl_qty is null then a.tn_qty else a.tn_qty-c.bl_qty end>0\n");
            }
            query.append("order by\n");
            if (isObRuteByMtrl) {
                query.append("a.mtrl_code\n");
            }
            if (isObRuteByStoreloc) {
                query.append("b.storeloc_code\n");
            }
            query.append(") a\n");
        } else {
            query.append("tmp_lpn_mtrl as (\n");
            query.append("select mtrl_code,main_code,sum(lpn_init_qty-bk_qty) bl_qty\n");
            query.append("from bs_mn_lpn\n");
            query.append("where org_code=:org_code\n");
            query.append("and mn_code=:mn_code\n");
            params.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            query.append("and mn_out_date>=:mn_out_date \n");
            query.append("group by mtrl_code,main_code \n");
            query.append("),\n");

            query.append("tmp_lpn as (\n");
            query.append("select main_code,sum(bl_qty) bl_qty\n");
            query.append("from tmp_lpn_mtrl\n");
            query.append("group by main_code\n");
            query.append(")\n");
            query.append("select null sku_code,null lotno,mtrl_code,main_code,is_main,tn_qty mn_qty,tn_qty_s,mtrl_name,mtrl_desc,re_qty sub_qty,over_qty,storeloc_code,bl_qty out_qty from (\n");
            query.append("select a.*,b.storeloc_code,\n");
            query.append("case when d.bl_qty is null then 0 else d.bl_qty end bl_qty,\n");
            query.append("case when a.is_main='n' then 0\n");
            query.append("when c.bl_qty is null then a.tn_qty\n");
            query.append("when a.tn_qty-c.bl_qty>=0 then a.tn_qty-c.bl_qty else 0 end re_qty ,\n");
            query.append("case when a.is_main='n' then 0\n");
            query.append("when c.bl_qty is null or c.bl_qty-a.tn_qty<0 then 0 else c.bl_qty-a.tn_qty end over_qty\n");
            query.append("from tmp_mn a\n");
            query.append("left join tmp_loc b on a.mtrl_code=b.mtrl_code\n");
            query.append("left join tmp_lpn c on a.main_code=c.main_code\n");
            query.append("left join tmp_lpn_mtrl d on a.main_code=d.main_code and a.mtrl_code=d.mtrl_code\n");
            query.append("where 1=1\n");
            if ("n".equals(showAll)) {
                //按主物料汇总需求扣减已出库数量
                query.append("and case when c.bl_qty is null then a.tn_qty_s else a.tn_qty_s-c.bl_qty end>0\n");
            }
            query.append("order by\n");
            if (isObRuteByMtrl) {
                query.append("a.mtrl_code\n");
            }
            if (isObRuteByStoreloc) {
                query.append("b.storeloc_code\n");
            }
            query.append(") a\n");
        }
        DataTable result = masterDaoHelper.select(query.toString(), params);
        //支持在查询物料需求明细信息表后进行接口调用
        wmsGetMtrlMpTableDataApi(params, result);
        return result;
    }

    /**
     * 支持在查询物料需求明细信息表后进行接口调用
     */
    protected void wmsGetMtrlMpTableDataApi(DataRow params, DataTable dataTable) {
        Integer mtrlMpTableSrc = getMtrlMpTableSrc(params);
        if (mtrlMpTableSrc == null) {
            return;
        }
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsGetMtrlMpTableDataApi(params, dataTable, mtrlMpTableSrc));
    }

    /**
     * @Description :校验第二步的扫码内容
     */
    public void checkStepScanCode(DataRow params) {
        String scanCode = checkHelper.checkParamsAndGetValue(params, "scan_code", 3L, String.class);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));

        //1.物料编码校验
        checkParams.setString("mtrl_code", scanCode);
        DataRow oneRow = checkHelper.checkData("bs_mtrl", checkParams, 0L);
        if (oneRow != null) {
            checkStepScanCodeForMtrlCode(params);
            return;
        }
        //2.储位码校验
        checkParams.setString("store_code", params.getString("store_code"));
        checkParams.setString("storeloc_code", scanCode);
        oneRow = checkHelper.checkData("bs_storeloc", checkParams, 0L);
        if (oneRow != null) {
            checkStepScanCodeForStorelocCode(params);
            return;
        }

        //3.默认考虑为条码，所以扫码内容为条码
        checkStepScanCodeForCtuExtLpn(params);
    }

    //1.扫码内容为物料编码
    private void checkStepScanCodeForMtrlCode(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("model_code", "bs_mtrl");
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", params.getString("scan_code"));
        checkParams.setObject("_stat_values_in_mg_type", Arrays.asList(2, 3));
        long checkType = 41L;
        //需要时追加用户物料权限校验
        if (isCheckUserMtrlPower(params)) {
            checkParams.setObject("check_type", CoreUtils.bitOr(checkType, BsCheckType.BsMtrl.CHECK_USER_MTRL_POWER));
            checkParams.setObject("auser_ctl_item", 3);
        } else {
            checkParams.setObject("check_type", checkType);
        }
        checkHelper.checkData(checkParams);
        setScanCodeTypeValue(params, "mtrl_code", params.getString("scan_code"));
    }

    //2.储位码校验
    private void checkStepScanCodeForStorelocCode(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("store_code", params.getString("store_code"));
        checkParams.setString("storeloc_code", params.getString("scan_code"));
        checkHelper.checkData("bs_storeloc", checkParams, 9L);
        setScanCodeTypeValue(params, "storeloc_code", params.getString("scan_code"));
    }

    //3.默认考虑为条码，所以扫码内容为条码
    private void checkStepScanCodeForCtuExtLpn(DataRow params) {
        //条码校验..
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("lpn_qrcode", params.getString("scan_code"));
        String lpn = bsIdQrcodeService.getLpn(checkParams);
        checkParams.setString("lpn", lpn);
        DataRow oneRow = checkHelper.checkData("bs_lpn_reg", checkParams, 0L);
        if (oneRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0349", params.getString("scan_code"), params.getString("org_code")));
        }
        //必须为包装箱
        bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));
        //取包装箱在树结构中的节点
        oneRow = bsLpnCommonService.getBsLpnTreeDataRow(lpn, params.getString("org_code"));
        if (oneRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006", messageHelper.getColumn("pack_lpn"), lpn));
        }
        setScanCodeTypeValue(params, "ext_lpn", lpn);
        //用于匹配该包装箱节点下的所有包装箱
        String nodePathLike = oneRow.getString("node_path") + "%";
        params.setString("node_path_like", nodePathLike);
    }

    //记录扫码内容的类型及对应的值
    protected void setScanCodeTypeValue(DataRow params, String type, String value) {
        params.setString("scan_code_" + type, value);
    }

    //扫码为包装箱时返回解析出的LPN，否则返回原扫码内容
    protected String getScanCodeValue(DataRow params) {
        if (isScanCodeType(params, "ext_lpn")) {
            return params.getString("scan_code_ext_lpn");
        }
        return params.getString("scan_code");
    }

    //判断扫码内容是否为指定类型
    protected boolean isScanCodeType(DataRow params, String type) {
        return params.existsAndNotEmpty("scan_code_" + type);
    }

    //按拆分数量拆分LPN，并保存
    protected String saveBySplitMtrl(DataRow params, BigDecimal splitQty) {
        DataRow splitParams = DataRowImpl.create();
        splitParams.setNumeric("asplit_qty", splitQty);
        splitParams.addAll(BsUtils.addColumnCodePrefixA(params, new String[]{"org_code", "lpn_id", "old_lpn_qty", "opt_src_type", "evt_code", "mg_type"}));
        return wmsInStorePartByLpnService.saveByMtrlThird(splitParams);
    }

    /**
     * @return 单据类型名称
     */
    protected String getPmnTypeName(DataRow params) {
        int pmnType = params.getInt("pmn_type");
        return columnMapHelper.getColumnValueName("pmn_type", pmnType);
    }

    /**
     * @return wms_mn整行
     * @Description :扫描包装箱查找对应的需求单
     * <p>
     * 优先取该包装箱最近一次出库所属的单据，否则按包装箱的材料查找单号最小的单据
     */
    public DataRow scanLpnFindMn(DataRow params) {

        params.setString("lpn_qrcode", params.getString("scan_lpn_find_pmn_code"));
        String lpn = bsIdQrcodeService.getLpn(params);
        params.setString("lpn", lpn);

        StringBuilder query = new StringBuilder();
        //tmp_mtrl数据范围处理部分
        query.append("with tmp_mtrl as (\n");
        query.append("select org_code,mtrl_code\n");
        query.append("from bs_lpn_stock a\n");
        query.append("where org_code=:org_code\n");
        query.append("and lpn=:lpn and lpn_lock_type<>3\n");
        query.append(")\n");
        query.append("select min(a.pmn_code) pmn_code\n");//只返回一个单据
        query.append("from wms_mn a\n");
        query.append("where a.pmn_type =:pmn_type \n");
        query.append("and a.pmn_audit_stat=2\n");
        query.append("and exists(\n");
        query.append("select 1\n");
        query.append("from bs_mn_mtrl x,tmp_mtrl y\n");
        query.append("where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code\n");
        query.append("and a.org_code=x.org_code and a.pmn_code=x.mn_code)\n");


        //该包装箱最近一次出库所属的单据
        String sql = "select mn_code from bs_mn_lpn where lpn=:lpn order by mn_inc desc";
        if (params.notExistsOrIsEmpty("pmn_type")) {
            params.setInt("pmn_type", getFixParamsByPmnType().getInt("pmn_type"));
        }
        DataRow oneRow = masterDaoHelper.selectOne(sql, params);
        if (oneRow != null) {
            params.setString("pmn_code", oneRow.getString("mn_code"));
            String oneSql = query.toString() + " and a.pmn_code=:pmn_code";
            DataRow wmsMnRow = masterDaoHelper.selectOne(oneSql, params);
            if (wmsMnRow == null || !wmsMnRow.existsAndNotEmpty("pmn_code")) {
                throw new BusinessException(messageHelper.get("wms.msg.0050"));
            }
            //返回补充org_code
            wmsMnRow.setString("org_code", params.getString("org_code"));
            return wmsMnRow;
        }

        //无出库记录时按包装箱的材料查找
        DataRow wmsMnRow = masterDaoHelper.selectOne(query.toString(), params);
        if (wmsMnRow == null || wmsMnRow.notExistsOrIsEmpty("pmn_code")) {
            throw new BusinessException(messageHelper.get("wms.msg.0050"));
        }
        wmsMnRow.setString("org_code", params.getString("org_code"));
        return wmsMnRow;
    }

    protected DataRow getFixParamsByPmnType() {
        DataRow fixParams = DataRowImpl.create();
        fixParams.setInt("pmn_type", 1);
        fixParams.setString("evt_code", "EVT_WMS00016");
        fixParams.setInt("doc_src_type", 1);
        fixParams.setInt("mn_src_type", 1);
        fixParams.setString("trx_type", "BS0039");
        fixParams.setInt("opt_src_type", 11);
        return fixParams;
    }

    /**
     * 根据lpn码更新单据表格件物料物料累计完成录入量,以及物料表(bs_mn_mtrl)累计完成完成录入量
     *
     * @param params
     * @param bsLpnStockRow bs_lpn的一行记录
     */
    protected void updateBsMnMtrlCmpQty(DataRow params, DataRow bsLpnStockRow) {
        /**  查询物料物料暂存量 **/
        String queryBsMnMtrlSql =
                "select seq,org_code,mn_code, audit_cmp_qty,audit_uncmp_qty,sum(tn_qty) over() tn_qtys \n" +
                        "from bs_mn_mtrl \n" +
                        "where org_code =:org_code and mn_code=:mn_code and mtrl_code =:mtrl_code \n";
        DataRow queryBsMnMtrlParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryBsMnMtrlParams, params, "org_code", "mn_code");
        BsUtils.setColumnCodeAndValueFromRow(queryBsMnMtrlParams, bsLpnStockRow, "mtrl_code");
        DataTable bsMnMtrlDataTable = masterDaoHelper.select(queryBsMnMtrlSql, queryBsMnMtrlParams);
        if (bsMnMtrlDataTable.isEmpty()) {
            return;
        }
        DataRow bsMnMtrlRow = bsMnMtrlDataTable.get(0);
        //更新物料物料累计完成录入量
        //        计划内累计完成数量
        BigDecimal lpnQty = DataRowUtils.getNumericOrOld(params, "lpn_qty");
        BigDecimal auditCmpQty = bsMnMtrlRow.getNumeric("audit_cmp_qty");
        BigDecimal newAuditCmpQty = NumberUtils.add(auditCmpQty, lpnQty);
        //        计划内未完成数量
        BigDecimal auditUnCmpQty = bsMnMtrlRow.getNumeric("audit_uncmp_qty");
        BigDecimal newAuditUnCmpQty = BigDecimal.ZERO.max(NumberUtils.subtract(auditUnCmpQty, lpnQty));
        DataRow updateBsMnMtrlParams = DataRowImpl.create();

        BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrlParams, bsMnMtrlRow,
                "org_code", "mn_code", "seq", "audit_cmp_qty", "audit_uncmp_qty");
        updateBsMnMtrlParams.setNumeric("audit_cmp_qty", newAuditCmpQty);
        updateBsMnMtrlParams.setNumeric("audit_uncmp_qty", newAuditUnCmpQty);
        masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrlParams);

        /** 单据物料物料暂存量分配到单据拣货量 **/
        String queryDsSkuSql = " select org_code,mn_code,seq,mtrl_code,sub_seq,sku_mn_qty,audit_cmp_qty,audit_uncmp_qty, \n" +
                "case when ( lotno =:lotno  or lotno is null) \n" +
                "and ( sku_code =:sku_code or sku_code is null) then 0 \n" +
                "else 1 end flg,sum(sku_mn_qty) over() all_mn_qty \n" +
                "from bs_mn_opts \n" +
                "where org_code =:org_code \n" +
                "and mn_code =:mn_code \n" +
                "and mtrl_code =:mtrl_code \n" +
                "and sku_mn_qty > 0 \n" +
                "order by \n" +
                "case when ( lotno =:lotno  or lotno is null) \n" +
                "and ( sku_code =:sku_code or sku_code is null) then 0 \n" +
                "else 1 end \n";
        DataRow queryDsSkuParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryDsSkuParams, params, "org_code", "mn_code");
        BsUtils.setColumnCodeAndValueFromRow(queryDsSkuParams, bsLpnStockRow, "lotno", "sku_code", "mtrl_code");
        DataTable dsSkuDataTable = masterDaoHelper.select(queryDsSkuSql, queryDsSkuParams);
        if (dsSkuDataTable.isEmpty()) {
            return;
        }
        BigDecimal tnQtys = bsMnMtrlRow.getNumeric("tn_qtys");
        BigDecimal allMnQty = dsSkuDataTable.get(0).getNumeric("all_mn_qty");
        if (NumberUtils.notEqual(allMnQty, tnQtys)) {
            String mtrlValAndName = checkHelper.getColumnNameAndValue(bsLpnStockRow, "mtrl_code");
            String errorMessage = messageHelper.getAsFormat("wms.msg.0746",
                    bsLpnStockRow.getString("lpn"), mtrlValAndName,
                    tnQtys, allMnQty);
            throw new BusinessException(errorMessage);
        }
        // 取得flg=0的所有行
        boolean existFlgIsZero = dsSkuDataTable.stream().anyMatch(row -> row.getInt("flg") == 0);
        if (existFlgIsZero) {
            Collection<DataRowImpl> allFlgIsZeroColl = dsSkuDataTable.subRows(row -> row.getInt("flg") == 0);
            dsSkuDataTable.clearRows();
            dsSkuDataTable.addRows(allFlgIsZeroColl);
        }
        BigDecimal aQty = DataRowUtils.getNumericOrOld(params, "lpn_qty");
        List<DataRow> updateSkuRowList = new ArrayList<>(16);
        for (int index = 0; index < dsSkuDataTable.size(); index++) {
            // 每个sku依次扣减
            DataRow skuRow = dsSkuDataTable.get(index);
            BigDecimal oldSkuAuditCmpQty = skuRow.getNumeric("audit_cmp_qty");
            BigDecimal oldSkuAuditUnCmpQty = skuRow.getNumeric("audit_uncmp_qty");
            BigDecimal afpQty = oldSkuAuditUnCmpQty.min(aQty).max(BigDecimal.ZERO);
            // 当前为最后一个sku,前面sku没有扣完的库存全部算在最后的这一行
            if (index == dsSkuDataTable.size() - 1) {
                afpQty = aQty;
            }
            DataRow updateOptsParams = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateOptsParams, skuRow,
                    "audit_cmp_qty", "audit_uncmp_qty",
                    "org_code", "mn_code", "mtrl_code", "seq", "sub_seq");
            updateOptsParams.setObject("audit_cmp_qty", NumberUtils.add(oldSkuAuditCmpQty, afpQty));
            updateOptsParams.setObject("audit_uncmp_qty", BigDecimal.ZERO.max(NumberUtils.subtract(oldSkuAuditUnCmpQty, afpQty)));
            updateSkuRowList.add(updateOptsParams);
            aQty = NumberUtils.subtract(aQty, afpQty);
            if (NumberUtils.equal(aQty, BigDecimal.ZERO)) {
                break;
            }
        }
        masterDaoHelper.updateTable("bs_mn_opts", updateSkuRowList);
    }

    /**
     * 下架后，保存任务队列状态
     *
     * @param params
     */
    @MasterTransactional
    public void saveByLpnForSwhQueue(DataRow params) {
        if (params.notExistsOrIsEmpty("light_off_storeloc_code")) {
            return;
        }
        String lightOffLpnId = params.getString("light_off_lpn_id");
        String lightOffStorelocCode = params.getString("light_off_storeloc_code");
        String lightOffStoreCode = params.getString("light_off_store_code");
        DataRow lpnRow = DataRowImpl.create();
        lpnRow.setString("lpn_id", lightOffLpnId);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("storeloc_code", lightOffStorelocCode);
        checkParams.setString("store_code", lightOffStoreCode);
        DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", checkParams, 1);
        if (bsStorelocRow.existsAndNotEmpty("swh_dev_code")) {
            String curSwhDevCode = bsStorelocRow.getString("swh_dev_code");
            checkParams.setString("lpn_id", lightOffLpnId);
            checkParams.setString("ref_code", params.getString("ref_code"));
            checkParams.setString("swh_dev_code", curSwhDevCode);
            int swhDmdType = bsStorelocRow.getInt("swh_dmd_type");
            DataTable dataTable = new DataTable();
            // 按设备需求类型查询队列：塔机、智能中心仓、亮灯货架、感应货架
            if (0 == swhDmdType) {
                dataTable = wmsSwhDevService.getAllTowerQueueByMp(checkParams);
            }
            if (5 == swhDmdType) {
                dataTable = wmsSwhDevService.getAllSmartCenterStoreQueueByLight(checkParams);
            }
            if (1 == swhDmdType) {
                dataTable = wmsSwhDevService.getAllLightShelvesQueueByLight(checkParams);
            }
            if (4 == swhDmdType) {
                dataTable = wmsSwhDevService.getAllInductShelvesQueueByLight(checkParams);
            }
            if (dataTable.isEmpty()) {
                return;
            }
            dataTable.forEach(lightOffQueueRow -> {
                DataRow updRow = DataRowImpl.create();
                updRow.setObject("old_swh_queue_inc", lightOffQueueRow.getObject("swh_queue_inc"));
                updRow.setObject("old_ims_status", 0);
                updRow.setObject("old_queue_status", 0);
                // type=4时需要取前面的状态作为旧值，不能直接设置0
                if (4 == swhDmdType) {
                    BsUtils.setOldColumnCodeAndValueFromRow(updRow, lightOffQueueRow,
                            "ims_status", "queue_status");
                    updRow.setString("remark", messageHelper.get("wms.msg.1442"));
                    updRow.setObject("old_remark", lightOffQueueRow.getObject("remark"));
                } else {
                    updRow.setString("remark", messageHelper.get("wms.msg.1442"));
                    updRow.setObject("old_remark", lightOffQueueRow.getObject("remark"));
                }
                updRow.setObject("ims_status", 1);
                updRow.setObject("queue_status", 3);
                masterDaoHelper.updateTable("wms_swh_queue", updRow);
            });
            // 判断lpn锁定类型，来确认是否需要清空lpn中的引用锁ID,lock_type置为0
            DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnRow, 0);
            if (lpnStockRow != null && Arrays.asList(5, 6, 8).contains(lpnStockRow.getInt("lpn_lock_type"))) {
                DataRow updLpnStockRow = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updLpnStockRow, lpnStockRow, "lpn_id", "lpn_lock_type", "ref_lock_code");
                updLpnStockRow.setNull("ref_lock_code");
                updLpnStockRow.setObject("lpn_lock_type", 0);
                masterDaoHelper.updateTable("bs_lpn_stock", updLpnStockRow);
            }
            DataRow delParams = DataRowImpl.create();
            // 取第一条队列任务号，用于删除货架颜色占用记录
            delParams.setObject("swh_queue_inc", dataTable.get(0).getObject("swh_queue_inc"));
            wmsSwhDevService.deleteShelfColourUsedRecordForMp(delParams);
        }
    }

    public void checkStepSelectLpnMpOutWay(DataRow params) {
        if ("new_pack_lpn".equals(params.getString("lpn_mp_out_way"))) {
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1);
            if ((3 == bsMtrlRow.getInt("mtrl_spcl") || 2 == bsMtrlRow.getInt("mtrl_spcl"))
                    && NumberUtils.notEqual(getNumberOrDefaultZero(params, "old_lpn_qty"),
                    getNumberOrDefaultZero(params, "select_out_qty"))) {
                //特殊物料(mtrl_spcl为2或3)不可将部分数量拆分到新LPN
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1336",
                        params.getString("ext_lpn"), params.getString("mtrl_code"),
                        columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrlRow.getInt("mtrl_spcl"))));
            } else if ("y".equals(bsMtrlRow.getString("is_msd"))
                    && NumberUtils.notEqual(getNumberOrDefaultZero(params, "old_lpn_qty"), getNumberOrDefaultZero(params, "select_out_qty"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1337", params.getString("ext_lpn"), params.getString("mtrl_code")));
            }
            params.setString("is_save", "y");
            checkHelper.checkParams(params, "ext_lpn", 3L);
        } else if ("auto_print".equals(params.getString("lpn_mp_out_way"))) {
            params.setString("is_save", "y");
        } else {
            params.setString("is_input_new_lpn_qrcode", "y");
        }
    }

    /**
     * 设置需要扫描的lpn数量,选择了lpn且非全部序列lpn时按最大可投料数量修正
     *
     * @param params       参数
     * @param lpnQty       选择的lpn的数量
     * @param maxSubMnQty  最大可投料数量
     */
    protected void setNeedLpnQtyBySelectOneLpnStock(DataRow params, BigDecimal lpnQty, BigDecimal maxSubMnQty) {
        if (params.existsAndNotNull("need_Lpn_qty")) {
            params.setNumeric("need_Lpn_qty", maxSubMnQty);
        }
        if (params.existsAndNotEmpty("select_lpn_id") && !isAllSeqLpn(params)) {
            if (maxSubMnQty.compareTo(BigDecimal.ZERO) > 0 && lpnQty.compareTo(maxSubMnQty) > 0) {
                // 指定LPN模式须按照剩余可投料重新设置需要扫描的数量
                if (params.existsAndNotNull("need_Lpn_qty")) {
                    if (params.getNumeric("need_Lpn_qty").compareTo(maxSubMnQty) > 0) {
                        params.setNumeric("need_Lpn_qty", maxSubMnQty);
                    }
                } else {
                    params.setNumeric("need_Lpn_qty", maxSubMnQty);
                }
            }
            // 最大可投料数量为0时不显示默认数量
            if (NumberUtils.equal(maxSubMnQty, BigDecimal.ZERO)) {
                params.setString("default_qty_null", "y");
            }
        }
    }

    /**
     * 获取lpn已被外部lpn使用的提示信息
     *
     * @param lpn 条码信息
     * @return
     */
    protected String getLpnInExtLpnMsg(String lpn) {
        return messageHelper.getAsFormat("bs.msg.0606", lpn);
    }

    /**
     * 校验lpn的校验信息添加属性
     *
     * @param params   校验参数
     * @param bsLpnStockCheckParams  校验
     */
    protected void addValidationForBsLpnStock(DataRow params, DataRow bsLpnStockCheckParams) {
        // 校验lpn对应用户是否有物料权限 只有存在控制参数时才做校验
        checkUserMtrlPower(params, bsLpnStockCheckParams);
    }

    private void checkUserMtrlPower(DataRow params, DataRow bsLpnStockCheckParams) {
        if (params.exists("is_check_user_mtrl_power_for_mn_mp")) {
            bsLpnStockCheckParams.setString("auser_code", requestHelper.getUser().getUserCode());
            bsLpnStockCheckParams.setInt("auser_ctl_item", 3);
            bsLpnStockCheckParams.setLong("check_type", bsLpnStockCheckParams.getLong("check_type") | 0x8000000000000L);
        }
    }

    protected boolean isCheckUserMtrlPower(DataRow params) {
        if (params.exists("is_check_user_mtrl_power_for_mn_mp")) {
            DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(params, "org_code");
            String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
            checkMtrlPowerParams.setString("auser_code", userCode);
            checkMtrlPowerParams.setInt("auser_ctl_item", 3);
            return bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
        }
        return false;
    }

    private boolean isMnProd(DataRow params) {
        // pmn_type 为 1 表示生产
        return BsUtils.checkColumnEquals(params, "pmn_type", 1);
    }

    // 按用户物料权限过滤物料
    protected void filterMtrlDtByUserPower(DataRow params, DataTable mtrlDt) {
        // 筛选出用户可编制物料范围
        List<DataRowImpl> dataRows = wmsMnRecommendService.screenMtrlUserPower(params, mtrlDt.getRows());
        mtrlDt.clearRows();
        mtrlDt.addRows(dataRows);
    }

    protected String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    protected static String getStringOrDefault(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "-");
    }

    protected static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }

    public void checkBlindEqualsSelectRow(DataRow params) {
        params.setString("blind_sel_row", "n");
        if (params.notExists("sel_sku_code")) {
            params.setString("blind_sel_row", "y");
            return;
        }
        if (params.exists("wms_mn_mtrl_dt_table") && params.existsAndNotEmpty("mtrl_code")) {
            DataRow selMpMtrlTableRow = getSelectTableRow(params);
            // 选择行的物料与扫描的物料一致时标记为选择行
            if (selMpMtrlTableRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
                params.setString("blind_sel_row", "y");
            }
        }
    }

    public Integer getMtrlMpTableSrc(DataRow params) {
        //根据pmn_type获取物料的来源表
        Integer mtrlMpTableSrc = null;
        if (params.existsAndNotNull("pmn_type")) {
            switch (params.getInt("pmn_type")) {
                case 1:
                    mtrlMpTableSrc = 13;
                    break;
                case 2:
                    mtrlMpTableSrc = 14;
                    break;
                case 3:
                    mtrlMpTableSrc = 15;
                    break;
                case 4:
                    mtrlMpTableSrc = 16;
                    break;
                case 5:
                    mtrlMpTableSrc = 17;
                    break;
                case 6:
                    mtrlMpTableSrc = 18;
                    break;
                case 11:
                    mtrlMpTableSrc = 19;
                    break;
                default:
                    break;
            }
        }
        return mtrlMpTableSrc;
    }

    protected void setPdaDataToSaveParams(DataRow pdaData, DataRow saveParams) {
        saveParams.setObject("pda_data", pdaData);
        BsUtils.copyNotBlankValue(pdaData, saveParams, "is_rc");
    }

    public DataTable selectSeqLpnSplitModel(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "_menu_code_"}, 3L);
        String orgCode = params.getString("org_code");
        // 初始化返回结果
        DataTable dataTable = new DataTable();
        // 查找缺省值规则
        int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        String curLocalValue = "";
        String lpnSplitLocalPrmCode = getLpnSplitLocalPrmCode(params);
        if (1 == bsp007) {
            curLocalValue = "cnl";
        } else {
            DataRow selParams = DataRowImpl.create();
            // 按用户查询本地参
            selParams.setString("user_code", requestHelper.getUser().getUserCode());
            // local_prm_code
            selParams.setString("local_prm_code", lpnSplitLocalPrmCode);
            DataRow oneRow = checkHelper.checkData("bs_local_prm", selParams, 0);
            // 判断是否有效
            if (oneRow != null && "y".equals(oneRow.getString("is_valid"))) {
                // 转换成datarow
                DataRow localDataRow = CoreUtils.jsonToObject(oneRow.getString("local_prm_value"), CaseSensitiveDataRowImpl.class);
                if (localDataRow.existsAndNotEmpty(orgCode)) {
                    curLocalValue = localDataRow.getString(orgCode);
                }
            }
        }
        // 获取模式
        List<String> modelStrs = Arrays.asList("acnlp", "olp_acnlp", "cnl", "olp_cnl");
        if (!modelStrs.contains(curLocalValue)) {
            curLocalValue = "";
        }
        // 处理
        for (int i = 0; i < modelStrs.size(); i++) {
            String value = modelStrs.get(i);
            DataRowImpl info = new DataRowImpl();
            info.setString("value", value);
            info.setString("label", getSeqLpnSplitModelMsg(info.getString("value")));
            info.setString("selected", "n");
            if (StringUtils.isEmpty(curLocalValue) && value.equals("acnlp")) {
                info.setString("selected", "y");
            }
            if (StringUtils.isNotEmpty(curLocalValue) && curLocalValue.equals(value)) {
                info.setString("selected", "y");
            }
            if (i == 0) {
                info.setString("required", "y");
            }
            if (params.notExistsOrIsEmpty("phase_code")) {
                if (1 == bsp007) {
                    if (StringUtils.equals("cnl", value)) {
                        info.setString("readonly", "y");
                    }
                }
            }
            dataTable.add(info);
        }

        // 设置数据定义
        dataTable.setColumnAttribute(new ColumnAttribute("value", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("label", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("selected", "s"));
        // 返回结果
        return dataTable;
    }

    /**
     * 获取拆分模式的显示名称
     *
     * @return
     */
    public String getSeqLpnSplitModelMsg(String value) {
        if ("acnlp".equals(value)) {
            return messageHelper.get("bs.msg.2172");
        } else if ("olp_acnlp".equals(value)) {
            return messageHelper.get("bs.msg.2173");
        } else if ("cnl".equals(value)) {
            return messageHelper.get("bs.msg.2174");
        } else if ("olp_cnl".equals(value)) {
            return messageHelper.get("bs.msg.2175");
        } else if ("olp".equals(value)) {
            return messageHelper.get("bs.msg.2171");
        }
        return "";
    }

    /**
     * 获取lpn拆分模式的本地参编码
     *
     * @param params
     * @return
     */
    private String getLpnSplitLocalPrmCode(DataRow params) {
        // 以菜单编码为区分编码
        return requestHelper.getMenuCode() + "-lpn_split";
    }

    public DataRow getPdaPrintLabelTempCode(DataRow params) {
        //获取pda端打印标签模板
        DataRow inParams = DataRowImpl.create().setString("org_code", params.getString("org_code"));
        return bsLpnCommonService.getPdaPrintLabelTempCode(inParams);
    }
}
