package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInStorePartByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSwhDevByLpnService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    protected BsService bsService;

    @Autowired
    protected WmsStrategyService wmsStrategyService;

    @Autowired
    protected WmsInStorePartByLpnService wmsInStorePartByLpnService;

    @Autowired
    protected WmsSwhDevService wmsSwhDevService;

    @Autowired
    protected WmsSwhDevApiService wmsSwhDevApiService;


    @Autowired
    private FormatHelper formatHelper;

    /**
     * 得到当前出货单指定物料-主料号所能的最大可备数量
     */
    private BigDecimal getMaxNeedQtyByCurPmn(DataRow params) {

        //有主配：获取主配数量
        boolean isNnQty = false;
        // The nn_qty basis is only considered when pmn_type is 1. Otherwise tn_qty is always used.
        if (params.existsAndNotNull("pmn_type") && 1 == params.getInt("pmn_type")) {
            isNnQty = wmsStrategyService.isCalcOverRangeByNnQty(params, 2);
        }
        // 是否点配物料
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);

        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code", "mn_code", "main_code", "mtrl_code", "lpn_id"});

        StringBuilder query = new StringBuilder();
        if (isNnQty) {
            // The left join keeps lines that have no option rows. Those lines use the line
            // quantity, while lines with options add each option's sku_mn_qty instead.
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
            // For materials that are not point materials, every line sharing the main_code of the
            // given material is summed, so all materials under one main code draw on a single
            // demand.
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
        // Only barcode rows flagged is_wrqueue = 'y' count as shipped.
        query.append("and a.is_wrqueue ='y'\n");
        DataRow outQtysRow = masterDaoHelper.selectOne(query.toString(), checkParams); //已出货数量
        // A sum over no matching rows gives null, so the shipped quantity falls back to zero.
        BigDecimal outQtys = getNumberOrDefaultZero(outQtysRow, "out_qty");
        // This barcode's own out_qty is taken off the shipped total so it does not count against
        // itself when its quantity is re-checked.
        BigDecimal curLpnOutQty = NumberUtils.subtract(outQtys, params.getNumeric("out_qty"));

        // The result is the total demand minus what other barcodes have already taken, never below
        // zero. For example, with demand 100 and 70 already out, of which 20 is this barcode's own
        // out_qty, the limit is 100 - (70 - 20) = 50.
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

        // Only a pmn_type that is present and not 1 uses the plain demand minus shipped quantity.
        // A missing pmn_type takes the else branch below.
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
        // An old_opt_times of 0 means no counter row exists yet, so one is inserted starting at 1.
        // Otherwise the stored count is incremented by one.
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
            // The previously read count is passed with the update so the update is tied to the
            // value seen earlier.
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
        // Nothing is done without a storage location to switch off.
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

        // When the light-shelf strategy is off, neither the device nor any queue or colour record
        // is touched.
        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, params.getString("org_code"));
        if (!isUseLightShelf) {
            return;
        }

        // A device failure is only logged, so the queue status and colour records are still
        // updated.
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
            // No lit queue for this device and reference means nothing more needs updating.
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

            // Only a queue row still in ims_status 0 and queue_status 0 moves to 1 and 3.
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
                    // Records for other devices are skipped unless the lit queue held exactly one
                    // row. In that case every colour record of the reference is deleted.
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
        // The scan fields are copied onto the stock row because the message helpers below read
        // them from there.
        if (params.exists("scan_lpn_type")) {
            lpnStockRow.setObject("scan_lpn_type", params.getObject("scan_lpn_type"));
        }
        if (params.exists("scan_lpn")) {
            lpnStockRow.setObject("scan_lpn", params.getObject("scan_lpn"));
        }

        // The user's store permission is checked unless the flag is explicitly set to something
        // other than "y".
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_user_store_power", "y"))) {
            DataRow checkStorePowerParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(checkStorePowerParams, lpnStockRow, new String[]{"org_code", "store_code"});
            checkStorePowerParams.setString("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserStorePower(checkStorePowerParams);
        }

        if (params.existsAndNotEmpty("store_code")) {
            // When pmn_type is 5 and pmn_io_type is 2, inc_store_code must differ from both the
            // chosen store and the store the barcode sits in.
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
        // Without lpn_type the row is described by material code.
        if (lpnStockRow.notExists("lpn_type")) {
            return messageHelper.getColumn("mtrl_code");
        }
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);

        // mg_type 1 is described by barcode, 2 by material code, and any other value by material
        // plus lot number. getLpnOrMtrlOrLotno follows the same branches, and the two must stay
        // aligned because they fill paired placeholders in one message.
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
        // The branches mirror getLpnOrMtrlOrLotnoColumnDesc so that value and description match.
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
                        // For lpn_type 2 the quantity is shown, preferring the quantity before
                        // this operation when present.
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
            // Shipping the whole barcode needs no split. With auto_print and no new_lpn_type set,
            // a new barcode is still created for the whole quantity and marked for printing.
            if (params.notExistsOrIsEmpty("new_lpn_type") && "auto_print".equals(DataRowUtils.getStringOrDef(params, "lpn_mp_out_way", "new_lpn"))) {
                params.setInt("new_lpn_type", 1);
                DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
                wmsInStorePartByLpnService.createNewLpn(params, bsLpnStockRow);
                params.setString("print_lpn_id", params.getString("lpn_id"));
                params.setNumeric("print_lpn_qty", params.getNumeric("select_out_qty"));
            }

            // The original barcode ID is returned because no split took place.
            return params.getString("lpn_id");
        }

        DataRow splitParams = DataRowImpl.create();
        splitParams.setString("old_lpn", params.getString("scan_lpn"));
        splitParams.setString("print_type", "new");
        splitParams.setNumeric("split_qty", splitQty);

        boolean isCreateNewLpn = false;
        // An explicit new_lpn is reused as the split target and nothing is printed.
        if (params.existsAndNotEmpty("new_lpn")) {
            splitParams.setString("print_type", "");
            splitParams.setString("new_lpn", params.getString("new_lpn"));
        }
        else if (params.existsAndNotEmpty("ext_lpn")) {
            splitParams.setString("print_type", "");
            splitParams.setString("new_lpn", params.getString("ext_lpn"));
            // Under auto_print, a new barcode is generated instead and ext_lpn is carried over as
            // its external code, so the result is printed.
            if ("auto_print".equals(DataRowUtils.getStringOrDef(params, "lpn_mp_out_way", "new_lpn"))) {
                splitParams.setString("print_type", "new");
                splitParams.setNull("new_lpn");
                splitParams.setString("new_ext_lpn", params.getString("ext_lpn"));
                isCreateNewLpn = true;
            }
        }
        else {
            // With neither a new nor an external barcode given, a new barcode is always generated
            // and printed.
            splitParams.setString("print_type", "new");
            splitParams.setNull("new_lpn");
            isCreateNewLpn = true;
        }

        // Split print strategy 2 also marks the original barcode for printing.
        int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        if (2 == bsp007) {
            setPrintOldLpnIdInParams(params);
        }

        BsUtils.copyNotBlankValue(params, splitParams, new String[]{"org_code", "lpn_id", "old_lpn_qty", "opt_src_type"});
        // saveByLpn fills new_lpn_id in splitParams, which is read after this call.
        wmsInStorePartByLpnService.saveByLpn(splitParams);

        // The print target is only set when the split generated the barcode itself.
        if (isCreateNewLpn) {
            params.setString("print_lpn_id", splitParams.getString("new_lpn_id"));
            params.setNumeric("print_lpn_qty", splitQty);
        }

        return splitParams.getString("new_lpn_id");
    }

    private void setPrintOldLpnIdInParams(DataRow params) {
        // When an explicit outgoing quantity was selected, the original barcode is never marked
        // for printing.
        if (params.existsAndNotEmpty("select_out_qty")) {
            return;
        }

        if (params.existsAndNotEmpty("seq_lpn_split_model")) {
            // Only these split models print the original barcode as well.
            List<String> showElements = Arrays.asList("olp_acnlp", "olp_cnl", "olp");
            String seqLpnSplitModelValue = params.getString("seq_lpn_split_model");
            if (showElements.contains(seqLpnSplitModelValue)) {
                params.setString("print_old_lpn_id", params.getString("lpn_id"));
            }
        }
    }


}
