/*
 * Builds low-stock warnings for SMT placement positions. wmsStoreLowerForSmt runs three steps in
 * order: checkBaseParams normalises the a-prefixed inputs, getLowParams loads work orders and then
 * every dependent data set into one shared parameter row, and getLowWarnData walks each order's
 * main-material positions and calls addLowWarnData to emit warning rows. The loading order
 * matters, because each query reads code lists, chunked code groups, the date window and keyed
 * lookup rows that earlier steps stored in lowParams. Every IN list is split into chunks of 50,
 * and each chunk's results are merged into one table. getBoardConfigParams and getMoLowerData are
 * separate entry points that do not use lowParams.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BaseWmsStoreLowWarnForSmtService extends BaseService{
    protected static final Logger logger = LoggerFactory.getLogger(BaseWmsStoreLowWarnForSmtService.class);
    /**
     * Fallback threshold, in hours, for getMoLowerData when an order's wmsp0022 value is missing,
     * not numeric, or not above zero.
     */
    private static final BigDecimal DEFAULT_WMSP0022 = BigDecimal.valueOf(8L);
    /**
     * Chunk size for every IN-list query. A list of 120 codes becomes three queries of 50, 50 and
     * 20 codes, and their results are merged into one table.
     */
    protected static final int SPLIT_LIST_SIZE=50;
    //物料合并标志：0 不合并 1 合并
    protected static final int MERGE_TAG_NO=0;
    protected static final int MERGE_TAG_YES=1;
    //提前超发标志：0 否 1 是
    protected static final int OVER_FLG_NO=0;
    protected static final int OVER_FLG_YES=1;
    //PCB板可上线计算方式：0 不需要 2 不启用
    protected static final int PCB_NOT_NEED=0;
    protected static final int PCB_NOT_USE=2;
    //料预警类型：0 公用料，1 正常料，2 手工投单
    protected static final int LOWER_TAG_GY=0;
    protected static final int LOWER_TAG_NORMAL=1;
    protected static final int LOWER_TAG_HAND=2;
    /**
     * gy_tag written to warning rows is 0 when a shared-material row was found for the order and
     * main material, and 1 otherwise.
     */
    protected static final int GY_TAG_YES=0;
    protected static final int GY_TAG_NO=1;
    /**
     * Column sets fed to BsUtils.getKey to form composite lookup keys. A lookup row must be built
     * and read with the same array, or every lookup misses.
     */
    protected static final String[] MO_MTRL_CODE_ARR={"mo_code","mtrl_code"};
    protected static final String[] MO_MAIN_CODE_ARR={"mo_code","main_code"};
    protected static final String[] MO_MTRL_MAIN_CODE_ARR={"mo_code","mtrl_code","main_code"};
    protected static final String[] GRP_MTRL_SKU_CODE_ARR={"mo_grp","mtrl_code","sku_code"};
    protected static final String[] M_M_S_CODE_ARR={"mo_code","mtrl_code","sku_code"};
    /**
     * Position keys: M_M_D identifies a tray position (pos_type 2) by device only, and M_M_D_S_P
     * identifies any other position down to sub_code and pos_code.
     */
    protected static final String[] M_M_D_CODE_ARR={"mo_code","main_code","dev_code"};
    protected static final String[] M_M_D_S_P_CODE_ARR={"mo_code","main_code","dev_code","sub_code","pos_code"};

    /**
     * Used by getTmpOverMtrlData to test whether an mtrl_lev value is a known code.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Supplies board times (jtimes) per order and the PCB can-use tag per target order.
     */
    @Autowired
    private BsService bsService;
    /**
     * Writes phase parameter values such as wmsp0015 to wmsp0018 onto each order row in place.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;
    /**
     * Used only by getMoLowerData to check whether an order has third-step in-process material.
     */
    @Autowired
    private WmsMoMpForSmtFirstByLpnService wmsMoMpForSmtFirstByLpnService;

    /**
     * Requires aorg_code. getLowParams must finish before getLowWarnData, because getLowWarnData
     * reads only the tables and keyed rows that getLowParams stored. The result row holds the
     * warning table under store_lower_data.
     */
    public DataRow wmsStoreLowerForSmt(DataRow inParams){
        checkBaseParams(inParams);
        DataRow lowParams=getLowParams(inParams);
        DataTable lowDataTable=getLowWarnData(lowParams);
        DataRow result=DataRowImpl.create();
        result.setObject("store_lower_data",lowDataTable);
        return result;
    }

    /**
     * Mutates inParams in place: it copies a-prefixed inputs to their unprefixed names and sets
     * the defaults that later steps rely on.
     */
    protected void checkBaseParams(DataRow inParams){
        checkHelper.checkParams(inParams,"aorg_code",3L);
        // Forced to 2, so in this flow getTmpForBitPcbRow always runs and addLowParamsByTbAllMo
        // always fetches jtimes for each order.
        inParams.setInt("warn_type",2);
        // When this stays "n", getTmpStoreLocRow skips its query and every warning row gets an
        // empty storeloc_code.
        inParams.setString("is_gettoreloc_code","n");
        if(inParams.existsAndNotEmpty("ais_gettoreloc_code")){
            String isGettorelocCodeFlag=inParams.getString("ais_gettoreloc_code");
            inParams.setString("is_gettoreloc_code",isGettorelocCodeFlag);
        }
        if(inParams.existsAndNotEmpty("amo_code")){
            inParams.setString("mo_code",inParams.getString("amo_code"));
        }
        if(inParams.existsAndNotEmpty("amtrl_code")){
            inParams.setString("mtrl_code",inParams.getString("amtrl_code"));
        }
        // Both the full line list and its 50-item chunks are stored; getTbAllMoData runs one query
        // per chunk when chunks exist.
        if(inParams.existsAndNotEmpty("apl_codes")){
            List<String> plCodeList=inParams.getObject("apl_codes",List.class);
            inParams.setObject("pl_codes",plCodeList);
            inParams.setObject("pl_code_group",BsUtils.splitList(plCodeList, SPLIT_LIST_SIZE));
        }
    }

    /**
     * 初始化参数
     * @return
     */
    protected DataRow getLowParams(DataRow inParams) {
        // The parameter row is derived with BsUtils.removeColumnCodePrefixA for org_code, then
        // addAll also copies every original input key, so later queries can bind either form.
        DataRow lowParams = BsUtils.removeColumnCodePrefixA(inParams, new String[]{"org_code"});
        lowParams.addAll(inParams);
        // Server time, not JVM time, anchors the query window; addLowParamsByTbAllMo sets its end
        // to three days after this value.
        Date currentDate = masterDaoHelper.getServerDateTime();
        lowParams.setDate("current_date", currentDate);
        //添加阶段参数查询列
        lowParams.setString("bsp0001","bsp0001");
        lowParams.setString("wmsp0017","wmsp0017");
        // 查询所有工单记录
        DataTable tbAllMo = getTbAllMoData(lowParams);
        lowParams.setObject("tb_all_mo", tbAllMo);
        //添加工单 list
        addLowParamsByTbAllMo(lowParams);
        //查询领料数据
        DataTable tmpAllTn = getTmpAllTnData(lowParams);
        lowParams.setObject("tmp_all_tn", tmpAllTn);
        // Indexes requisition rows by mo_code and main_code, each key mapping to a list of rows;
        // getLowWarnData and addLowWarnData read the first row of a list.
        lowParams.setObject("tmp_all_tn_row", BsUtils.dataTableConvertDataRow(tmpAllTn, MO_MAIN_CODE_ARR));
        //查询在制数据
        DataTable tmpAllBl = getTmpAllBlData(lowParams);
        lowParams.setObject("tmp_all_bl", tmpAllBl);
        //查询已报废数据
        DataTable tmpAllLd = getTmpAllLdData(lowParams);
        lowParams.setObject("tmp_all_ld", tmpAllLd);
        //查询超发物料
        DataTable tmpOverMtrl = getTmpOverMtrlData(lowParams);
        lowParams.setObject("tmp_over_mtrl", tmpOverMtrl);
        DataRow tmpOverMtrlRow = BsUtils.dataTableConvertDataRow(tmpOverMtrl, MO_MTRL_CODE_ARR);
        lowParams.setObject("tmp_over_mtrl_row", tmpOverMtrlRow);
        lowParams.setObject("tmp_store_loc_row", getTmpStoreLocRow(lowParams));
        // Reads tmp_over_mtrl_row, so it must come after the over-issue step above.
        DataTable tmpGy = getTmpGyData(lowParams);
        lowParams.setObject("tmp_gy", tmpGy);
        DataRow tmpGyRow = BsUtils.dataTableConvertDataRow(tmpGy, MO_MTRL_CODE_ARR);
        lowParams.setObject("tmp_gy_row", tmpGyRow);
        //只有下板预警为非合并料预警添加
        if (2 == inParams.getInt("warn_type")) {
            lowParams.setObject("tmp_for_bit_pcb", getTmpForBitPcbRow(lowParams));
        }
        //合并料预警 指定领料成品和合并数据
        DataTable tmpMergeLowerIsAppoint = getTmpMergeLowerIsAppointData(lowParams);
        DataTable tmpMergeLowerNoAppoint = getTmpMergeLowerNoAppointData(lowParams);
        DataTable tmpTn = new DataTable();
        if(lowParams.existsAndNotEmpty("tmp_tn_is_appoint_data")){
            tmpTn.mergeDataTable(lowParams.getObject("tmp_tn_is_appoint_data",DataTable.class));
        }
        if(lowParams.existsAndNotEmpty("tmp_tn_no_appoint_data")){
            tmpTn.mergeDataTable(lowParams.getObject("tmp_tn_no_appoint_data",DataTable.class));
        }
        lowParams.setObject("tmp_tn", tmpTn);
        // mergeDataTable appends in place, as the calls on tmpTn above show by ignoring its
        // result. So the tmp_merge_lower_row index built next from tmpMergeLowerIsAppoint covers
        // both the appoint and the non-appoint merge rows.
        lowParams.setObject("tmp_merge_lower", tmpMergeLowerIsAppoint.mergeDataTable(tmpMergeLowerNoAppoint));
        lowParams.setObject("tmp_merge_lower_row", BsUtils.dataTableConvertDataRow(tmpMergeLowerIsAppoint, MO_MAIN_CODE_ARR));
        /*轨道紫外料*/
        DataTable tmpForBitSku = getTmpForBitSkuData(lowParams);
        // The key columns match M_M_S_CODE_ARR, which addLowWarnData uses to drop SKU positions
        // listed in bit_sku.
        DataRow tmpForBitSkuRow = BsUtils.dataTableConvertDataRow(tmpForBitSku, new String[]{"mo_code", "mtrl_code", "sku_code"});
        lowParams.setObject("tmp_for_bit_sku", tmpForBitSku);
        lowParams.setObject("bit_sku", tmpForBitSkuRow);
        //整理库位
        DataTable tmpAllLoc = getTmpAllLocData(lowParams);
        lowParams.setObject("tmp_all_loc", tmpAllLoc);
        DataRow tmpLocForMo = CaseSensitiveDataRowImpl.create();
        DataRow tmpMainLocForMo = CaseSensitiveDataRowImpl.create();
        DataRow tmpLocForMmd = CaseSensitiveDataRowImpl.create();
        DataRow tmpLocForMmdsp = CaseSensitiveDataRowImpl.create();
        // Builds four case-sensitive indexes from one pass: all locations per order, per tray
        // device key, per exact position key, and per order with only is_main 'y' rows. Each list
        // is fetched, appended and stored back, because getListRowsForRow returns a detached new
        // list on a miss.
        tmpAllLoc.forEach(locRow -> {
            String moKey = locRow.getString("mo_code");
            String mmdKey = BsUtils.getKey(locRow, M_M_D_CODE_ARR);
            String mmdspKey = BsUtils.getKey(locRow, M_M_D_S_P_CODE_ARR);
            List<DataRowImpl> moList = getListRowsForRow(tmpLocForMo, moKey);
            moList.add(locRow);
            tmpLocForMo.setObject(moKey, moList);
            List<DataRowImpl> mmdList = getListRowsForRow(tmpLocForMmd, mmdKey);
            mmdList.add(locRow);
            tmpLocForMmd.setObject(mmdKey, mmdList);
            List<DataRowImpl> mmdspList = getListRowsForRow(tmpLocForMmdsp, mmdspKey);
            mmdspList.add(locRow);
            tmpLocForMmdsp.setObject(mmdspKey, mmdspList);
            //下板总消耗数使用
            List<DataRowImpl> mainList = getListRowsForRow(tmpMainLocForMo, moKey);
            if("y".equals(locRow.getString("is_main"))){
                mainList.add(locRow);
            }
            tmpMainLocForMo.setObject(moKey, mainList);
        });
        lowParams.setObject("tmp_loc_for_mo",tmpLocForMo);
        lowParams.setObject("tmp_main_loc_for_mo",tmpMainLocForMo);
        lowParams.setObject("tmp_loc_for_m_m_d",tmpLocForMmd);
        lowParams.setObject("tmp_loc_for_m_m_d_s_p",tmpLocForMmdsp);
        //异常记录信息
        DataTable tmpAlarmLog = getTmpAlarmLogData(lowParams);
        lowParams.setObject("tmp_alarm_log",tmpAlarmLog);
        //手工投单信息
        DataTable dsHand = getDsHandData(lowParams);
        lowParams.setObject("ds_hand",dsHand);
        //已废料处理
        DataRow tmpAllLdRow = CaseSensitiveDataRowImpl.create();
        tmpAllLd.forEach(ldRow -> {
            String moMainCodeKey = BsUtils.getKey(ldRow, MO_MAIN_CODE_ARR);
            String moMainDevCodeKey = BsUtils.getKey(ldRow, M_M_D_CODE_ARR);
            String mmdspKey = BsUtils.getKey(ldRow, M_M_D_S_P_CODE_ARR);
            //处理工单维度
            if (tmpAllLdRow.notExists(moMainCodeKey)) {
                // The order-level entry is a copy with the per-position totals zeroed. When
                // getDsBlaFirstRow falls back to the order key, it then does not pick up one
                // arbitrary position's figures.
                DataRow copyRow = DataRowImpl.create();
                copyRow.addAll(ldRow);
                copyRow.setNumeric("pos_loss_qty", BigDecimal.ZERO);
                copyRow.setNumeric("pos_remain_qty", BigDecimal.ZERO);
                tmpAllLdRow.setObject(moMainCodeKey, copyRow);
            }
            //处理设备货位维度
            if (tmpAllLdRow.notExists(moMainDevCodeKey)) {
                tmpAllLdRow.setObject(moMainDevCodeKey, ldRow);
            }
            //处理次货位维度
            if (tmpAllLdRow.notExists(mmdspKey)) {
                tmpAllLdRow.setObject(mmdspKey, ldRow);
            }
        });
        lowParams.setObject("tmp_all_ld_row", tmpAllLdRow);
        //在制处理
        DataRow tmpAllBlRow = CaseSensitiveDataRowImpl.create();
        tmpAllBl.forEach(blRow -> {
            String moMainCodeKey = BsUtils.getKey(blRow, MO_MAIN_CODE_ARR);
            String moMainDevCodeKey = BsUtils.getKey(blRow, M_M_D_CODE_ARR);
            String mmdspKey = BsUtils.getKey(blRow, M_M_D_S_P_CODE_ARR);
            //处理工单维度
            if (tmpAllBlRow.notExists(moMainCodeKey)) {
                DataRow copyRow = DataRowImpl.create();
                copyRow.addAll(blRow);
                copyRow.setNumeric("pos_mp_qty_s", BigDecimal.ZERO);
                copyRow.setNumeric("pos_lpncn_s", BigDecimal.ZERO);
                copyRow.setNumeric("pos_remain_qty_s", BigDecimal.ZERO);
                tmpAllBlRow.setObject(moMainCodeKey, copyRow);
            }
            //处理设备货位维度
            if (tmpAllBlRow.notExists(moMainDevCodeKey)) {
                tmpAllBlRow.setObject(moMainDevCodeKey, blRow);
            }
            //处理次货位维度
            if (tmpAllBlRow.notExists(mmdspKey)) {
                tmpAllBlRow.setObject(mmdspKey, blRow);
            }
        });
        lowParams.setObject("tmp_all_bl_row", tmpAllBlRow);
        //异常记录处理
        DataRow tmpAlarmLogRow = CaseSensitiveDataRowImpl.create();
        tmpAlarmLog.forEach(blRow -> {
            String moMainDevCodeKey = BsUtils.getKey(blRow, M_M_D_CODE_ARR);
            String mmdspKey = BsUtils.getKey(blRow, M_M_D_S_P_CODE_ARR);
            //处理设备货位维度
            if (tmpAlarmLogRow.notExists(moMainDevCodeKey)) {
                tmpAlarmLogRow.setObject(moMainDevCodeKey, blRow);
            }
            //处理次货位维度
            if (tmpAlarmLogRow.notExists(mmdspKey)) {
                tmpAlarmLogRow.setObject(mmdspKey, blRow);
            }
        });
        lowParams.setObject("tmp_alarm_log_row", tmpAlarmLogRow);
        return lowParams;
    }

    /**
     * Unpacks the lookup rows prepared by getLowParams, evaluates every main-material position of
     * every order against the thresholds, and finally adds one warning per valid manual alarm. All
     * output rows come from addLowWarnData, which may still drop or expand them.
     */
    protected DataTable getLowWarnData(DataRow lowParams){
        DataTable tbAllMo=lowParams.getObject("tb_all_mo",DataTable.class);
        DataRow mergeLowerRows=lowParams.getObject("tmp_merge_lower_row",DataRow.class);
        DataRow tmpLocForMmd=lowParams.getObject("tmp_loc_for_m_m_d",DataRow.class);
        DataRow tmpLocForMmdsp=lowParams.getObject("tmp_loc_for_m_m_d_s_p",DataRow.class);
        DataRow tmpMainLocForMo=lowParams.getObject("tmp_main_loc_for_mo",DataRow.class);
        DataRow bitPcbMoRow=lowParams.getObject("tmp_for_bit_pcb",DataRow.class);
        DataRow bitSkuMoRow=lowParams.getObject("bit_sku",DataRow.class);
        DataRow allTnRow=lowParams.getObject("tmp_all_tn_row",DataRow.class);
        DataRow overMtrlRow=lowParams.getObject("tmp_over_mtrl_row",DataRow.class);
        DataRow allBlRow=lowParams.getObject("tmp_all_bl_row",DataRow.class);
        DataRow allLdRow=lowParams.getObject("tmp_all_ld_row",DataRow.class);
        DataRow alarmLogRow=lowParams.getObject("tmp_alarm_log_row",DataRow.class);

        DataRow gyRow=lowParams.getObject("tmp_gy_row",DataRow.class);

        DataRow tmpStoreLocRow=lowParams.getObject("tmp_store_loc_row",DataRow.class);

        DataTable lowWarnDataTable=new DataTable();
        // Declares column types up front so the lower_tag and total_mtrl_mn_qty columns are typed
        // even before any row is added.
        lowWarnDataTable.setColumnAttribute(new ColumnAttribute("lower_tag", "i"));
        lowWarnDataTable.setColumnAttribute(new ColumnAttribute("total_mtrl_mn_qty", "n"));

        tbAllMo.forEach(drMo -> {
            String moCode= drMo.getString("mo_code");
            //取工单维度单号
            boolean moGrpIsEmpty=drMo.notExistsOrIsEmpty("mo_grp");
            //取工单下所有物料及货位
            List<DataRowImpl> tmpMtrlLoc=getListRowsForRow(tmpMainLocForMo,moCode);
            if (CollectionUtils.isEmpty(tmpMtrlLoc)) {
                return;
            }
            // Holds main_code plus dev_code for tray positions already decided within this order,
            // so the remaining rows on the same tray are skipped instead of warned twice.
            Set<String> traySet=new HashSet<>();
            //料分钟消耗配置项
            BigDecimal wmsp0015=drMo.getNumeric("wmsp0015");
            //工单库存不足是否生成预警配置项
            int wmsp0016=drMo.getInt("wmsp0016");
            //库存预警是否包含报废数量
            BigDecimal wmsp0017=drMo.getNumeric("wmsp0017");
            //下料靠板时间配置项
            BigDecimal wmsp0018=drMo.getNumeric("wmsp0018");
            //拼板数
            BigDecimal ajoinedBoard=getNumericDefaultOne(drMo,"joined_board");
            //拼版连接乘数
            BigDecimal jtimes=drMo.getNumeric("jtimes");
            tmpMtrlLoc.forEach(drMtrl ->{
                String moMainCodeKeys = BsUtils.getKey(drMtrl, MO_MAIN_CODE_ARR);
                // pos_type 2 marks a tray position, and mtrl_spcl 4 is the value the bit-PCB query
                // and the shared-material logic treat as PCB material.
                boolean isTray = 2 == drMtrl.getInt("pos_type");
                boolean isPcb = 4 == drMtrl.getInt("mtrl_spcl");
                String trayKeys = BsUtils.getKey(drMtrl, new String[]{"main_code", "dev_code"});
                DataRow drMerge = getFirstRowForRow(mergeLowerRows, moMainCodeKeys);
                BigDecimal totalMtrlMnQty = BigDecimal.ZERO;
                // For a grouped order with a merge row: if merged in-process minus scrap already
                // covers the merged requisition, no warning is needed. For example, mp_qty 500 and
                // loss_qty 20 give 480, which is at least a tn_qty_s of 400, so the position is
                // skipped.
                if (!moGrpIsEmpty && !drMerge.isEmpty()) {
                    totalMtrlMnQty = drMerge.getNumeric("tn_qty_s");
                    BigDecimal diffQty = NumberUtils.subtract(drMerge.getNumeric("mp_qty"), drMerge.getNumeric("loss_qty"));
                    if (NumberUtils.greaterEqual(diffQty, totalMtrlMnQty)) {
                        traySet.add(isTray ? trayKeys : null);
                        return;
                    }
                }
                if (isTray && traySet.contains(trayKeys)) {
                    return;
                }
                // PCB positions of orders found by getTmpForBitPcbRow, where the board side
                // differs from the consumed PCB side, are never warned.
                if (isPcb && bitPcbMoRow.exists(moCode)) {
                    traySet.add(isTray ? trayKeys : null);
                    return;
                }
                boolean isOverMtrl = overMtrlRow.existsAndNotEmpty(moMainCodeKeys);
                //三类料引擎数据
                int alowerTag = LOWER_TAG_NORMAL;
                //三类料 公用料处理
                int gyTag = GY_TAG_NO;
                String aIsProdScan = drMtrl.getString("is_prod_scan");
                String locgrpFlag = drMtrl.getString("locgrp_flag");
                // Each lookup tries the position key first (the device key for trays) and falls
                // back to order plus main. A miss yields an empty row, never null.
                DataRow dsBl = getDsBlaFirstRow(drMtrl, allBlRow);
                DataRow dsLd = getDsBlaFirstRow(drMtrl, allLdRow);
                DataRow dsAlarm = getDsBlaFirstRow(drMtrl, alarmLogRow);
                DataRow dsAllTn = getFirstRowForRow(allTnRow, moMainCodeKeys);
                //已废料
                BigDecimal aPosLossQty = BigDecimal.ZERO;
                //总已废料
                BigDecimal aLossQtys = BigDecimal.ZERO;
                // 总在制数
                BigDecimal aMpQtys = getNumberOrDefaultZero(dsBl, "mp_qty_s");
                BigDecimal remainQtys = getNumberOrDefaultZero(dsBl, "remain_qty_s");
                BigDecimal lpnCns = getNumberOrDefaultZero(dsBl, "lpncn_s");
                // 总领料领退数
                BigDecimal tnQtys = getNumberOrDefaultZero(dsAllTn, "tn_qty_s");
                //不论是否公用物料都需要获取源工单跟工单同料的单号
                BigDecimal totalMtrlMnQtyt = BigDecimal.ZERO;
                // A shared-material row exists only when getTmpGyData accepted this order and main
                // material. Its min_tn_qty_t then raises the requirement tested below, and gy_tag
                // becomes GY_TAG_YES.
                List<DataRowImpl> drGy = getListRowsForRow(gyRow, BsUtils.getKey(drMtrl, MO_MAIN_CODE_ARR));
                if (CollectionUtils.isNotEmpty(drGy)) {
                    DataRow drGyRow = drGy.get(0);
                    totalMtrlMnQtyt = getNumberOrDefaultZero(drGyRow, "min_tn_qty_t");
                    gyTag = GY_TAG_YES;
                }
                // An ungrouped order uses its own requisition total. A grouped order keeps the
                // merged total from above, or zero when no merge row exists.
                if (moGrpIsEmpty) {
                    totalMtrlMnQty = tnQtys;
                }
                /** 关键数据初始定义 **/
                // 拼板后站位需求 是否需要预警根据这个进行判断
                BigDecimal blTime = BigDecimal.ZERO;
                // 单站位预警依据这个数据
                BigDecimal allTime = BigDecimal.ZERO;
                //料用量
                BigDecimal adosage = getNumericDefaultOne(drMtrl, "dosage");
                //标准产能
                BigDecimal stdCy = drMo.getNumeric("std_cy");
                //当前仓位在制总数量
                BigDecimal posMpQty = getNumberOrDefaultZero(dsBl, "pos_mp_qty_s");
                //料对应仓位数
                BigDecimal posNum = drMtrl.getNumeric("pos_num");
                //拼板总消耗
                BigDecimal adgs = getAdgs(drMtrl, tmpMtrlLoc);
                // Zero becomes one because posTn divides by this value.
                adgs = NumberUtils.equal(adgs, BigDecimal.ZERO) ? BigDecimal.ONE : adgs;
                //超发料且库存预警包含报废数量时取已废料数
                if (!dsLd.isEmpty() && isOverMtrl && NumberUtils.equal(wmsp0017,BigDecimal.ONE)) {
                    aPosLossQty = getNumberOrDefaultZero(dsLd, "pos_loss_qty");
                    aLossQtys = getNumberOrDefaultZero(dsLd, "loss_qty_s");
                }
                // Without in-process data both times stay zero. Otherwise quantity times 60 is
                // divided by dosage times std_cy (at least 1), truncated to two decimals:
                // remaining 300, dosage 2 and std_cy 50 give 300×60/100 = 180.00.
                if (!dsBl.isEmpty()) {
                    BigDecimal tnDosage = getNumericDefaultOne(dsAllTn, "dosage");
                    //用量*标准产能
                    BigDecimal tempDonsageStdCy = BigDecimal.ONE.max(NumberUtils.multiply(tnDosage, stdCy));
                    //余料消耗时间
                    blTime = NumberUtils.divide(NumberUtils.multiply(remainQtys, BigDecimal.valueOf(60)), tempDonsageStdCy, 2, RoundingMode.DOWN);
                    //料计划消耗时间
                    allTime = NumberUtils.divide(NumberUtils.multiply(aMpQtys, BigDecimal.valueOf(60)), tempDonsageStdCy, 2, RoundingMode.DOWN);
                }
                // 单仓位领料需求数
                BigDecimal posTn = NumberUtils.divide(NumberUtils.multiply(adosage,tnQtys), adgs).setScale(ColumnDescDef.INT.getPrecision(),RoundingMode.UP);
                // Everything addLowWarnData needs goes into one row. ds_all_tn is the whole
                // requisition index, not one row, because addLowWarnData does its own lookup.
                DataRow currentWarnParams = DataRowImpl.create();
                currentWarnParams.setObject("dr_mo",drMo);
                currentWarnParams.setObject("dr_mtrl",drMtrl);
                currentWarnParams.setObject("ds_bl",dsBl);
                currentWarnParams.setObject("ds_ld",dsLd);
                currentWarnParams.setObject("ds_alarm",dsAlarm);
                currentWarnParams.setObject("alower_tag",alowerTag);
                currentWarnParams.setObject("bit_sku",bitSkuMoRow);
                currentWarnParams.setObject("store_loc_row", tmpStoreLocRow);
                currentWarnParams.setObject("ds_all_tn",allTnRow);
                currentWarnParams.setObject("adosage", adosage);
                currentWarnParams.setObject("ajoined_board", ajoinedBoard);
                currentWarnParams.setNumeric("mp_qty_all", aMpQtys);
                currentWarnParams.setNumeric("total_mtrl_mn_qty", totalMtrlMnQty);
                currentWarnParams.setNumeric("pos_tn_qty",posTn);
                currentWarnParams.setNumeric("total_mtrl_mn_qty_t",totalMtrlMnQtyt);
                currentWarnParams.setInt("gy_tag", gyTag);
                // For trays, a warning covers every location on the same device for this main
                // material; for other positions, only the exact position.
                String[] subLocKeyArr = isTray ? M_M_D_CODE_ARR : M_M_D_S_P_CODE_ARR;
                DataRow subLocRow = isTray ? tmpLocForMmd : tmpLocForMmdsp;
                List<DataRowImpl> subLoc = getListRowsForRow(subLocRow, BsUtils.getKey(drMtrl, subLocKeyArr));
                currentWarnParams.setObject("sub_loc", subLoc);
                // Branch taken while the order has not yet mounted its demand: in-process is below
                // scrap plus requisition. For example, mp 800, loss 0 and tn 1000 enter this
                // branch.
                if (NumberUtils.less(aMpQtys, NumberUtils.add(aLossQtys, tnQtys))) {
                    //总在制数 小于 总领料数 停止单站位需求
                    //mp数据为空且产生预警配置项==1
                    if (dsBl.isEmpty() && 1 == wmsp0016) {
                        //满足单站位预警
                        addLowWarnData(lowWarnDataTable, currentWarnParams);
                        traySet.add(isTray ? trayKeys : null);
                        return;
                    }
                    if ("n".equals(aIsProdScan) && NumberUtils.less(allTime, wmsp0015)) {
                        addLowWarnData(lowWarnDataTable, currentWarnParams);
                        traySet.add(isTray ? trayKeys : null);
                        return;
                    }
                    // When wmsp0016 is 1, dsBl cannot be empty here, since that case returned
                    // above. The check is per position: a warning needs the position's in-process
                    // to be short of its share plus scrap, and either its remaining time below
                    // wmsp0015 or no active reel.
                    if(1 == wmsp0016){
                        // 这里说明产生了在制，也就是说至少上线了一次，那么这里只需要关注这个仓位是否缺料就可以了
                        currentWarnParams.setObject("pos_tn_qty",NumberUtils.add(posTn,aPosLossQty));
                        BigDecimal posRemainQtys = dsBl.getNumeric("pos_remain_qty_s");
                        // Per-board consumption per position: dosage / joined_board × jtimes.
                        BigDecimal tmpQty = NumberUtils.multiply(NumberUtils.divide(adosage, ajoinedBoard), jtimes);
                        //单站位消耗时间
                        BigDecimal posBlTime = NumberUtils.divide(NumberUtils.multiply(posRemainQtys, BigDecimal.valueOf(60)), BigDecimal.ONE.max(NumberUtils.multiply(tmpQty,stdCy)), 2, RoundingMode.DOWN);
                        //单站位在制数
                        BigDecimal posMpQtys = dsBl.getNumeric("pos_mp_qty_s");
                        //单位置片数
                        BigDecimal posLpncns = dsBl.getNumeric("pos_lpncn_s");
                        if (NumberUtils.less(posMpQtys, NumberUtils.add(posTn, aPosLossQty)) && (NumberUtils.less(posBlTime, wmsp0015) || NumberUtils.equal(posLpncns, BigDecimal.ZERO))) {
                            addLowWarnData(lowWarnDataTable, currentWarnParams);
                        }
                        traySet.add(isTray ? trayKeys : null);
                        return;
                    }
                    //未达标并且工单上料数量<单站位拼板需求量
                    if (NumberUtils.less(lpnCns, posNum) || NumberUtils.less(blTime, wmsp0015)) {
                        addLowWarnData(lowWarnDataTable, currentWarnParams);
                    }
                    traySet.add(isTray ? trayKeys : null);
                } else {
                    //现在仓位料超发是且提前超发的情况下 提前超发的工单需求为0，仓位也需要重新判断是否不足
                    String flg = "n";
                    // Ungrouped orders reach the time check only for shared material on scanned
                    // positions. The test is whether in-process, including the target order's, is
                    // below requisition plus shared minimum plus scrap: 900+100 < 1000+50+0 sets
                    // the flag.
                    if (moGrpIsEmpty) {
                        //无源工单时只判定段位为提前超发的情况
                        if (CollectionUtils.isNotEmpty(drGy) && "y".equals(aIsProdScan)) {
                            DataRow drGyRow = drGy.get(0);
                            BigDecimal mpQtyt = drGyRow.getNumeric("mp_qty_t");
                            BigDecimal minTnQtys = drGyRow.getNumeric("min_tn_qty_t");
                            boolean flag = NumberUtils.less(NumberUtils.add(aMpQtys, mpQtyt), NumberUtils.add(tnQtys, minTnQtys, aLossQtys));
                            // If the total is covered, an over-issued material spread over several
                            // positions without locgrp_flag still gets a per-position shortage
                            // check.
                            if (!flag && isOverMtrl && "n".equals(locgrpFlag) && NumberUtils.greater(posNum, BigDecimal.ONE)) {
                                //判断单位号是否不足
                                flag = NumberUtils.less(posMpQty, NumberUtils.add(posTn, aPosLossQty));
                            }
                            flg = BsUtils.convertBooleanToYN(flag);
                        }
                    } else {
                        // Grouped orders always go on to the remaining-time check.
                        flg = "y";
                    }
                    if ("y".equals(flg)) {
                        if (moGrpIsEmpty && CollectionUtils.isNotEmpty(drGy)) {
                            alowerTag = LOWER_TAG_GY;
                            currentWarnParams.setObject("alower_tag", alowerTag);
                        }
                        // With wmsp0016 1, position remaining time (reel remaining plus scrap
                        // remaining) is compared with wmsp0018; otherwise the order-level blTime
                        // is.
                        if(1 == wmsp0016){
                            //余料
                            BigDecimal blPosRemainQtys = getNumberOrDefaultZero(dsBl, "pos_remain_qty_s");
                            //已废料
                            BigDecimal ldPosRemainQty = getNumberOrDefaultZero(dsLd, "pos_remain_qty");
                            BigDecimal sumPosRemainQtys = NumberUtils.add(blPosRemainQtys, ldPosRemainQty);
                            //连接乘数*标准产能
                            BigDecimal boardJtimes = NumberUtils.multiply(NumberUtils.divide(adosage, ajoinedBoard), jtimes);
                            BigDecimal tempBoardJtimes = BigDecimal.ONE.max(NumberUtils.multiply(boardJtimes, stdCy));
                            //余料消耗时间
                            BigDecimal posBlTime = NumberUtils.divide(NumberUtils.multiply(sumPosRemainQtys, BigDecimal.valueOf(60)), tempBoardJtimes, 2, RoundingMode.DOWN);
                            if(NumberUtils.less(posBlTime,wmsp0018)){
                                addLowWarnData(lowWarnDataTable, currentWarnParams);
                            }
                        }else if (NumberUtils.less(blTime, wmsp0018)) {
                            addLowWarnData(lowWarnDataTable, currentWarnParams);
                        }
                    }
                    traySet.add(isTray ? trayKeys : null);
                }
            });
        });
        //手工投单处理
        DataTable dsHand = lowParams.getObject("ds_hand",DataTable.class);
        DataRow tbAllMoRow=lowParams.getObject("tb_all_mo_row",DataRow.class);
        dsHand.forEach(handRow -> {
            int alowerTag = LOWER_TAG_HAND;
            String moCode = handRow.getString("mo_code");
            if (tbAllMoRow.notExists(moCode)) {
                return;
            }
            String locKeys = BsUtils.getKey(handRow, M_M_D_S_P_CODE_ARR);
            if (tmpLocForMmdsp.notExists(locKeys)) {
                return;
            }
            //工单主料
            String moMainCodeKeys = BsUtils.getKey(handRow, MO_MAIN_CODE_ARR);
            DataRow drMo = tbAllMoRow.getObject(moCode,DataRow.class);
            //对应库位料
            DataRow drMtrl = getFirstRowForRow(tmpLocForMmdsp, locKeys);
            boolean isTray = 2 == drMtrl.getInt("pos_type");
            DataRow dsBl = getDsBlaFirstRow(handRow, allBlRow);
            DataRow dsLd = getDsBlaFirstRow(handRow, allLdRow);
            DataRow dsAlarm = getDsBlaFirstRow(handRow, alarmLogRow);
            DataRow dsAllTn = getFirstRowForRow(allTnRow, moMainCodeKeys);
            //合并料
            DataRow drMerge = getFirstRowForRow(mergeLowerRows, moMainCodeKeys);
            BigDecimal totalMtrlMnQty = BigDecimal.ZERO;
            BigDecimal tnQtys = getNumberOrDefaultZero(dsAllTn, "tn_qty_s");
            BigDecimal aMpQtys = getNumberOrDefaultZero(dsBl, "mp_qty_s");
            BigDecimal totalMtrlMnQtyt = BigDecimal.ZERO;
            int gyTag = GY_TAG_NO;
            List<DataRowImpl> drGy = getListRowsForRow(gyRow, BsUtils.getKey(drMtrl, MO_MAIN_CODE_ARR));
            // Same total rules as the automatic path: own requisition when ungrouped, merged total
            // when a merge row exists.
            if (drMo.notExistsOrIsEmpty("mo_grp")) {
                totalMtrlMnQty = tnQtys;
            }
            if (drMo.existsAndNotEmpty("mo_grp") && !drMerge.isEmpty()) {
                totalMtrlMnQty = drMerge.getNumeric("tn_qty_s");
            }
            if (CollectionUtils.isNotEmpty(drGy)) {
                DataRow drGyRow = drGy.get(0);
                totalMtrlMnQtyt = getNumberOrDefaultZero(drGyRow, "min_tn_qty_t");
                gyTag = GY_TAG_YES;
            }
            BigDecimal ajoinedBoard = getNumericDefaultOne(drMo, "joined_board");
            BigDecimal adosage = getNumericDefaultOne(drMtrl, "dosage");
            DataRow currentWarnParams = DataRowImpl.create();
            currentWarnParams.setObject("dr_mo",drMo);
            currentWarnParams.setObject("dr_mtrl",drMtrl);
            currentWarnParams.setObject("ds_bl",dsBl);
            currentWarnParams.setObject("ds_ld",dsLd);
            currentWarnParams.setObject("ds_alarm",dsAlarm);
            currentWarnParams.setObject("alower_tag",alowerTag);
            currentWarnParams.setObject("bit_sku",bitSkuMoRow);
            currentWarnParams.setObject("store_loc_row", tmpStoreLocRow);
            currentWarnParams.setObject("ds_all_tn",allTnRow);
            currentWarnParams.setObject("adosage", adosage);
            currentWarnParams.setObject("ajoined_board", ajoinedBoard);
            currentWarnParams.setObject("mp_qty_all", aMpQtys);
            currentWarnParams.setNumeric("total_mtrl_mn_qty", totalMtrlMnQty);
            currentWarnParams.setNumeric("total_mtrl_mn_qty_t", totalMtrlMnQtyt);
            currentWarnParams.setInt("gy_tag", gyTag);
            String[] subLocKeyArr = isTray ? M_M_D_CODE_ARR : M_M_D_S_P_CODE_ARR;
            DataRow subLocRow = isTray ? tmpLocForMmd : tmpLocForMmdsp;
            List<DataRowImpl> subLoc = getListRowsForRow(subLocRow, BsUtils.getKey(drMtrl, subLocKeyArr));
            currentWarnParams.setObject("sub_loc", subLoc);
            // pos_tn_qty is never set on this path, so addLowWarnData writes zero for it.
            addLowWarnData(lowWarnDataTable, currentWarnParams);
        });
        return lowWarnDataTable;
    }

    /**
     * Turns one evaluated position into warning rows, one for each entry of sub_loc that survives
     * the SKU and zero-requisition filters. All rows share figures computed once from the
     * position's in-process and scrap data.
     */
    protected void addLowWarnData(DataTable lowWarnData,DataRow currentWarnRow){
        DataRow drMoRow = currentWarnRow.getObject("dr_mo",DataRow.class);
        DataRow drMtrlRow = currentWarnRow.getObject("dr_mtrl",DataRow.class);
        String moMainKeys = BsUtils.getKey(drMtrlRow, MO_MAIN_CODE_ARR);
        List<DataRowImpl> subLoc = (List<DataRowImpl>)currentWarnRow.getObject("sub_loc",List.class);
        int wmsp0016 = drMoRow.getInt("wmsp0016");
        int posType = drMtrlRow.getInt("pos_type");
        boolean isTray = 2 == posType;
        String[] keyArr = isTray ? M_M_D_CODE_ARR : M_M_D_S_P_CODE_ARR;
        String rowKeyVals = BsUtils.getKey(drMtrlRow, keyArr);
        //同一个工单只产生一个预警
        if(1 != wmsp0016){
            //存在指定位号
            boolean existData = lowWarnData.stream().anyMatch(item -> rowKeyVals.equals(BsUtils.getKey(item,keyArr)));
            //如果设备工位已存在预警，则跳过
            if(existData){
                return;
            }
            //仓位是否存在sku
            boolean subLocSkuNotEmpty=subLoc.stream().anyMatch(item -> item.existsAndNotEmpty("sku_code"));
            //存在指定位主料号
            boolean existMainData = lowWarnData.stream().anyMatch(item -> moMainKeys.equals(BsUtils.getKey(item, MO_MAIN_CODE_ARR)));
            if(!subLocSkuNotEmpty && existMainData){
                return;
            }
        }
        BigDecimal wmsp0015 = drMoRow.getNumeric("wmsp0015");
        BigDecimal jtimes= drMoRow.getNumeric("jtimes");
        DataRow bitSku = currentWarnRow.getObject("bit_sku",DataRow.class);
        DataRow storeLocRow = currentWarnRow.getObject("store_loc_row",DataRow.class);
        DataRow dsAllTn = currentWarnRow.getObject("ds_all_tn",DataRow.class);
        List<DataRowImpl> dsTnList = getListRowsForRow(dsAllTn, BsUtils.getKey(drMtrlRow, MO_MAIN_CODE_ARR));
        DataRow dsAllTnRow = getFirstRowForRow(dsAllTn, BsUtils.getKey(drMtrlRow, MO_MAIN_CODE_ARR));
        DataRow dsBlRow = currentWarnRow.getObject("ds_bl",DataRow.class);
        DataRow dsLdRow = currentWarnRow.getObject("ds_ld",DataRow.class);
        DataRow dsAlarmRow = currentWarnRow.getObject("ds_alarm",DataRow.class);
        BigDecimal adosage = currentWarnRow.getNumeric("adosage");
        BigDecimal ajoinedBoard = currentWarnRow.getNumeric("ajoined_board");
        // Per-board usage per position: dosage / joined_board × jtimes; dosage 2, joined_board 4
        // and jtimes 2 give 1.
        BigDecimal asiDosage = NumberUtils.multiply(NumberUtils.divide(adosage, ajoinedBoard), jtimes);
        BigDecimal blPosRemainQty = getNumberOrDefaultZero(dsBlRow, "pos_remain_qty_s");
        BigDecimal ldPosRemainQty = getNumberOrDefaultZero(dsLdRow, "pos_remain_qty");
        BigDecimal aPosRemainQty = NumberUtils.add(blPosRemainQty, ldPosRemainQty);
        // Whole boards still coverable, rounded down at the INT precision scale: 300 remaining at
        // usage 1 gives 300.
        BigDecimal aPosRemainBoard = NumberUtils.divide(aPosRemainQty, asiDosage).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
        // Here std_cy defaults to 1 when missing or zero, unlike getLowWarnData, which reads it
        // raw.
        BigDecimal stdCy = getNumericDefaultOne(drMoRow, "std_cy");
        // Remaining minutes: remaining × 60 / (usage × std_cy), truncated to two decimals;
        // 300×60/(1×50) = 360.00.
        BigDecimal aposRemainTime = NumberUtils.divide(NumberUtils.multiply(aPosRemainQty, BigDecimal.valueOf(60)), NumberUtils.multiply(asiDosage, stdCy),2,RoundingMode.DOWN);
        BigDecimal dosage = asiDosage.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        int alowerTag = currentWarnRow.getInt("alower_tag");
        subLoc.forEach(subRow -> {
            String bitSkuKeys = BsUtils.getKey(subRow, M_M_S_CODE_ARR);
            // A SKU position listed by getTmpForBitSkuData is dropped from the warning.
            if (subRow.existsAndNotEmpty("sku_code") && bitSku.exists(bitSkuKeys)) {
                return;
            }
            //是否需要指定领料
            if (isAppointMtrlNeed(drMoRow)) {
                //检查 当前料中是否存在按0领料
                boolean skipFlag = dsTnList.stream().anyMatch(item -> NumberUtils.equal(item.getNumeric("tn_qty"), BigDecimal.ZERO) && subRow.getString("mtrl_code").equals(item.getString("mtrl_code")));
                if (skipFlag) {
                    return;
                }
            }

            // Shortage equals the quantity needed for wmsp0015 minutes minus what remains, floored
            // at zero. With wmsp0015 30, std_cy 50, usage 1 and remaining 10: 0.5×50×1 − 10 = 15.
            BigDecimal alackQty = BigDecimal.ZERO;
            BigDecimal wmsp0015Unit = NumberUtils.divide(wmsp0015, 60);
            if (1 == wmsp0016) {
                alackQty = NumberUtils.subtract(NumberUtils.multiply(wmsp0015Unit, stdCy, asiDosage), aPosRemainQty);
            } else {
                //拼板连接数比例
                BigDecimal proportion = dsAllTnRow.getNumeric("dosage");
                alackQty = NumberUtils.subtract(NumberUtils.multiply(wmsp0015Unit, stdCy, asiDosage), aPosRemainQty);
            }
            alackQty = alackQty.max(BigDecimal.ZERO);
            DataRowImpl addWarnRow = BsUtils.deepCopyColumnValueRow(subRow, new String[]{"pl_code", "pl_name", "mo_code", "dev_code","sub_code", "pos_code",
                    "mtrl_code", "mtrl_name", "mtrl_desc", "pos_seq", "fed_desc", "main_code","mtrl_spcl","wp_code","pos_type","pack_qty"
                    ,"sku_code","lotno","mg_type"});
            BsUtils.setColumnCodeAndValueFromRow(addWarnRow, drMoRow, new String[]{"org_code","prod_code","std_cy","mo_stat","phase_code","p_qty",
                   "joined_board","prod_name","prod_desc","mo_grp"});
            addWarnRow.setNumeric("si_dosage", asiDosage);
            addWarnRow.setNumeric("dosage", dosage);
            addWarnRow.setNumeric("mp_qty_all", currentWarnRow.getNumeric("mp_qty_all"));
            // need_qty and tn_qty_s both carry the requisition total of the order and main
            // material.
            addWarnRow.setNumeric("need_qty", getNumberOrDefaultZero(dsAllTnRow, "tn_qty_s"));
            addWarnRow.setNumeric("tn_qty_s", getNumberOrDefaultZero(dsAllTnRow, "tn_qty_s"));
            addWarnRow.setNumeric("pos_mp_qty", getNumberOrDefaultZero(dsBlRow, "pos_mp_qty_s"));
            addWarnRow.setNumeric("pos_tn_qty", getNumberOrDefaultZero(currentWarnRow, "pos_tn_qty"));
            addWarnRow.setNumeric("total_mtrl_mn_qty", currentWarnRow.getNumeric("total_mtrl_mn_qty"));
            addWarnRow.setNumeric("total_mtrl_mn_qty_t", currentWarnRow.getNumeric("total_mtrl_mn_qty_t"));
            // An empty string is used when no store location was found or the lookup was skipped.
            addWarnRow.setString("storeloc_code", DataRowUtils.getStringOrDef(storeLocRow, BsUtils.getKey(subRow, MO_MTRL_CODE_ARR), ""));
            addWarnRow.setNumeric("remain_board", aPosRemainBoard);
            addWarnRow.setObject("remain_dpart", aposRemainTime);
            addWarnRow.setNumeric("remain_qty_s", aPosRemainQty);
            addWarnRow.setInt("lower_tag", alowerTag);
            addWarnRow.setInt("gy_tag", currentWarnRow.getInt("gy_tag"));
            addWarnRow.setNumeric("wms_lack_qty", alackQty);
            // alarm_bdate is copied only when an open alarm exists for the position.
            if(!dsAlarmRow.isEmpty()){
                addWarnRow.setObject("alarm_bdate",dsAlarmRow.getObject("alarm_bdate"));
            }
            lowWarnData.add(addWarnRow);
        });
    }

    /**
     * Divisor for the per-position requisition share. It starts from dosage_s, the sum of
     * main-position dosages, and is recomputed from the order's main locations of the same
     * main_code when tray positions are involved.
     */
    protected BigDecimal getAdgs(DataRow drMtrl, List<DataRowImpl> tmpMtrlLoc) {
        BigDecimal adgs = drMtrl.getNumeric("dosage_s");
        BigDecimal mixPos = drMtrl.getNumeric("mix_pos");
        //dg1 = 仓位类型1/3的用量之和，dg2 = 仓位类型2按设备取最大用量之和
        String mainCode = drMtrl.getString("main_code");
        List<DataRow> dsDg = tmpMtrlLoc.stream().filter(item -> mainCode.equals(item.getString("main_code"))).collect(Collectors.toList());
        // mix_pos 2 means the main material sits on both tray and non-tray positions. Tray dosages
        // count once per device, using the largest: types 1/3 with 2 and 1 plus device D1 trays
        // with 3 and 4 give 3 + 4 = 7.
        if (NumberUtils.equal(mixPos, 2)) {
            BigDecimal dg1 = BigDecimal.ZERO;
            Map<String, BigDecimal> trayMap = new HashMap<>(16);
            for (DataRow row : dsDg) {
                int posType = row.getInt("pos_type");
                BigDecimal dosage = row.getNumeric("dosage");
                if (1 == posType || 3 == posType) {
                    dg1 = NumberUtils.add(dg1, dosage);
                }
                if (2 == posType) {
                    String devCode = row.getString("dev_code");
                    if (trayMap.containsKey(devCode)) {
                        BigDecimal val = trayMap.get(devCode);
                        dosage = val.max(dosage);
                    }
                    trayMap.put(devCode, dosage);
                }
            }
            BigDecimal dg2 = trayMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            adgs = NumberUtils.add(dg1, dg2);
        }
        // Pure tray material: every listed row is grouped by device and the per-device maxima are
        // summed. Devices D1 (2, 3) and D2 (1) give 4.
        if (NumberUtils.notEqual(mixPos, 2) && 2 == drMtrl.getInt("pos_type")) {
            Map<String, BigDecimal> trayMap = new HashMap<>(16);
            for (DataRow row : dsDg) {
                BigDecimal dosage = row.getNumeric("dosage");
                String devCode = row.getString("dev_code");
                if (trayMap.containsKey(devCode)) {
                    BigDecimal val = trayMap.get(devCode);
                    dosage = val.max(dosage);
                }
                trayMap.put(devCode, dosage);
            }
            adgs = trayMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        return adgs;
    }

    /**
     * Looks up a row in one of the three-level indexes built by getLowParams. It tries the
     * position key (the device key for trays) and falls back to order plus main. It returns an
     * empty row rather than null on a miss, so callers test isEmpty.
     */
    protected DataRow getDsBlaFirstRow(DataRow drMtrl,DataRow sourceRow){
        DataRow resultRow=DataRowImpl.create();
        String keys = BsUtils.getKey(drMtrl, M_M_D_S_P_CODE_ARR);
        if (2==drMtrl.getInt("pos_type")) {
            keys = BsUtils.getKey(drMtrl, M_M_D_CODE_ARR);
        }
        if(sourceRow.notExists(keys)){
            keys = BsUtils.getKey(drMtrl, MO_MAIN_CODE_ARR);
        }
        if(sourceRow.exists(keys)){
            resultRow = sourceRow.getObject(keys,DataRow.class);
        }
        return resultRow;
    }

    /**
     * A miss returns a new list that is not stored in the row, so callers who add to it must set
     * it back themselves.
     */
    protected List<DataRowImpl> getListRowsForRow(DataRow dataRow,String columnCode){
        if(dataRow.notExistsOrIsNull(columnCode)){
            return new ArrayList<>();
        }
        return (List<DataRowImpl>)dataRow.getObject(columnCode,List.class);
    }

    /**
     * Never returns null; a missing key or an empty list yields a new empty row.
     */
    protected DataRow getFirstRowForRow(DataRow dataRow,String columnCode){
        if(dataRow.notExistsOrIsNull(columnCode)){
            return DataRowImpl.create();
        }
        List<DataRowImpl> rowList = (List<DataRowImpl>)dataRow.getObject(columnCode,List.class);
        if(CollectionUtils.isNotEmpty(rowList)){
            return rowList.get(0);
        }
        return DataRowImpl.create();
    }
    /**
     * Loads manual alarms for all loaded orders, one query per 50-order chunk.
     */
    protected DataTable getDsHandData(DataRow lowParams){
        String querySql="select hand_alarm_id, org_code, mo_code, pl_code, wp_code, dev_code, sub_code, pos_code, wu_code,\n" +
                " pos_type, dosage, mtrl_code, is_main, main_code \n" +
                "from wms_hand_alarm where org_code=:org_code and mo_code in (:mo_code_list) ";
        DataTable dsHand=new DataTable();
        List<List<String>> moCodeGroup=(List<List<String>>) lowParams.getObject("mo_code_group",List.class);
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code"});
        for(List<String> moCodes : moCodeGroup){
            queryParams.setObject("mo_code_list",moCodes);
            dsHand.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        return dsHand;
    }

    /**
     * 获取所有投产中，研发和制造确认工单
     * @param lowParams
     * @return
     */
    protected DataTable getTbAllMoData(DataRow lowParams){
        DataRow queryParams=DataRowImpl.create();
        // Copies lowParams so that binding pl_code_list below does not leak into the shared row.
        queryParams.addAll(lowParams);
        StringBuilder querySql=new StringBuilder();
        querySql.append("select a.* \n");
        querySql.append(" ,b.std_cy,d.joined_board,d.bom_side,d.joined_type,d.joined_mult \n");
        // A missing bsp0001 phase parameter becomes '0', which isAppointMtrlNeed treats as
        // appointed picking.
        querySql.append(" ,case when e.phase_prm_value is null then N'0' else e.phase_prm_value end bsp0001 \n");
        querySql.append(" ,f.pl_name \n");
        querySql.append(" ,g.mtrl_name prod_name,g.mtrl_desc prod_desc \n");
        querySql.append(" ,min(a.created_date) over() bof_date \n");
        querySql.append(" from bs_mo a \n");
        querySql.append(" inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n");
        querySql.append(" inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code \n");
        querySql.append(" inner join bs_mo_smt d on a.org_code=d.org_code and a.mo_code=d.mo_code \n");
        querySql.append(" left join bs_phase_prm e on a.org_code=e.org_code and a.phase_code=e.phase_code \n");
        querySql.append(" and e.phase_prm_code=:bsp0001 \n");
        querySql.append(" left join bs_pl f on a.org_code=f.org_code and b.pl_code=f.pl_code \n");
        querySql.append(" left join bs_mtrl g on a.org_code=g.org_code and a.prod_code=g.mtrl_code \n");
        querySql.append(" where a.org_code=:org_code \n");
        // Only orders in mo_stat 2 or 3, mo_mp_stat 1 or 2, and phases of phase_type 2 are loaded.
        querySql.append(" and a.mo_stat in (2,3) \n");
        querySql.append(" and a.mo_mp_stat in (1,2) \n");
        querySql.append(" and c.phase_type= 2 \n");
        // The line filter and its chunked loop are used only when line codes were supplied;
        // otherwise one unfiltered query runs.
        if(queryParams.existsAndNotEmpty("pl_code_group")){
            querySql.append(" and b.pl_code in (:pl_code_list) \n");
        }
        if(queryParams.existsAndNotEmpty("mo_code")){
            querySql.append(" and a.mo_code =:mo_code \n");
        }
        DataTable tbAllMo=new DataTable();
        if(queryParams.existsAndNotEmpty("pl_code_group")){
            List<List<String>> plCodeGroup = (List<List<String>>)queryParams.getObject("pl_code_group",List.class);
            for(List<String> plCodes : plCodeGroup){
                queryParams.setObject("pl_code_list",plCodes);
                tbAllMo.mergeDataTable(masterDaoHelper.select(querySql.toString(),queryParams));
            }
        }else{
            tbAllMo.mergeDataTable(masterDaoHelper.select(querySql.toString(),queryParams));
        }
        return tbAllMo;
    }

    /**
     * Requisition totals per order, material and main material within the window, kept only where
     * a location for that material exists. cn counts positive lines per order and main material,
     * tn_qty_s sums them, max_main_code is the largest main per order and material, and mo_code_t
     * links to the transfer target. Groups whose total is not positive are dropped.
     */
    protected DataTable getTmpAllTnData(DataRow lowParams){
        String querySql="with tmp_mn as (\n" +
                " select a.mn_code mo_code,mtrl_code,main_code, \n" +
                " sum(tn_qty) tn_qty,max(not_merge) not_merge,max(case when is_main='y' then dosage else 0 end) dosage \n" +
                " from bs_mn_mtrl a \n" +
                " where a.org_code =:org_code \n" +
                " and a.mn_code in (:mo_code_list) \n" +
                " and a.created_date between :abof_date and :aeof_date \n" +
                " and exists ( select 1 from bs_mo_mtrlloc x where a.org_code=x.org_code and a.mn_code=x.mo_code and a.mtrl_code=x.mtrl_code \n" +
                " and x.created_date between :abof_date and :aeof_date \n" +
                " ) \n" +
                " group by a.mn_code,mtrl_code,main_code \n" +
                " ) \n" +
                "select x.*,z.mo_code_t,y.mtrl_lev,y.mtrl_spcl \n" +
                " from ( \n" +
                " select a.mo_code,a.mtrl_code,a.main_code,a.tn_qty,a.not_merge, \n" +
                " sum(case when a.tn_qty > 0 then 1 else 0 end) over(partition by a.mo_code, a.main_code) cn, \n" +
                " sum(a.tn_qty) over(partition by a.mo_code,a.main_code) tn_qty_s, \n" +
                " max(a.dosage) over(partition by a.mo_code,a.main_code) dosage, \n" +
                " max(a.main_code) over(partition by a.mo_code,a.mtrl_code) max_main_code \n" +
                " from tmp_mn a ) x \n" +
                " inner join bs_mtrl y on y.org_code =:org_code and x.mtrl_code = y.mtrl_code \n" +
                " left join bs_mo_tf z on z.org_code =:org_code and x.mo_code=z.mo_code and z.tf_stat = 1 \n" +
                " and z.mtrl_tf_type in(2,3) and z.mo_code_t is not null \n" +
                " where x.tn_qty_s > 0 ";
        DataTable tmpAllTn=new DataTable();
        List<List<String>> moCodeGroup=(List<List<String>>) lowParams.getObject("mo_code_group",List.class);
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code","abof_date","aeof_date"});
        for(List<String> moCodes : moCodeGroup){
            queryParams.setObject("mo_code_list",moCodes);
            tmpAllTn.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        return tmpAllTn;
    }

    /**
     * Reel data per position. mp_qty is initial minus returned quantity; lpncn counts reels in
     * lpn_mp_stat 1, and remain_qty sums what remains on them. The _s totals are per order and
     * main material. For the pos_ totals, the CASE expressions replace sub and pos codes with
     * main_code on trays, so tray rows sum per device.
     */
    protected DataTable getTmpAllBlData(DataRow lowParams){
        String querySql="select a.*, \n" +
                " sum(mp_qty) over(partition by mo_code,main_code) mp_qty_s , \n" +
                " sum(lpncn) over(partition by mo_code,main_code) lpncn_s ,\n" +
                " sum(remain_qty) over(partition by mo_code,main_code) remain_qty_s ,\n" +
                " sum(mp_qty) over(partition by mo_code,main_code,dev_code,\n" +
                " case when pos_type=2 then main_code else sub_code end,\n" +
                " case when pos_type=2 then main_code else pos_code end) pos_mp_qty_s , \n" +
                " sum(lpncn) over(partition by mo_code,main_code,dev_code,\n" +
                " case when pos_type=2 then main_code else sub_code end,\n" +
                " case when pos_type=2 then main_code else pos_code end) pos_lpncn_s ,\n" +
                " sum(remain_qty) over(partition by mo_code,main_code,dev_code,\n" +
                " case when pos_type=2 then main_code else sub_code end,\n" +
                " case when pos_type=2 then main_code else pos_code end) pos_remain_qty_s \n" +
                "from ( \n" +
                " select mn_code mo_code,main_code,dev_code,sub_code,pos_code,pos_type,\n" +
                " sum(lpn_init_qty-bk_qty) mp_qty, \n" +
                " sum(case when lpn_mp_stat=1 then 1 else 0 end) lpncn, \n" +
                " sum(case when lpn_mp_stat=1 then remain_qty else 0 end) remain_qty \n" +
                " from bs_mn_lpn \n" +
                " where 1=1 \n" +
                " and mn_out_date between :abof_date and :aeof_date \n" +
                " and mn_code in (:mo_code_list) \n" +
                " and org_code =:org_code \n" +
                " group by mn_code,main_code,dev_code,sub_code,pos_code,pos_type \n" +
                ") a";
        DataTable tmpAllBl=new DataTable();
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code","abof_date","aeof_date"});
        List<List<String>> moCodeGroup=(List<List<String>>) lowParams.getObject("mo_code_group",List.class);
        for(List<String> moCodes : moCodeGroup){
            queryParams.setObject("mo_code_list",moCodes);
            tmpAllBl.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        return tmpAllBl;
    }

    /**
     * Scrap per position. The _s totals are per order and main material; pos_ figures keep the row
     * value for pos_type 1 or 3 and sum per device otherwise. Remaining quantity counts only
     * ld_stat 1 rows.
     */
    protected DataTable getTmpAllLdData(DataRow lowParams){
        String querySql= "select a.*, sum(remain_qty) over(partition by mo_code,main_code) remain_qty_s, \n" +
                " case when pos_type in (1,3) then remain_qty \n" +
                " else sum(remain_qty) over(partition by mo_code,main_code,dev_code) end pos_remain_qty, \n" +
                " sum(loss_qty) over(partition by mo_code,main_code) loss_qty_s, \n" +
                " case when pos_type in (1,3) then loss_qty \n" +
                " else sum(loss_qty) over(partition by mo_code,main_code,dev_code) end pos_loss_qty \n" +
                "from ( \n" +
                " select mo_code,main_code,dev_code,sub_code,pos_code,pos_type,sum(loss_qty) loss_qty, \n" +
                " sum(case when ld_stat=1 then remain_qty else 0 end) remain_qty \n" +
                " from mes_mo_mtrl_ld \n" +
                " where org_code =:org_code \n" +
                " and mo_code in (:mo_code_list) \n" +
                " and ld_date between :abof_date and :aeof_date \n" +
                " group by mo_code,main_code,dev_code,sub_code,pos_code,pos_type \n" +
                ") a";
        DataTable tmpAllLd=new DataTable();
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code","abof_date","aeof_date"});
        List<List<String>> moCodeGroup=(List<List<String>>) lowParams.getObject("mo_code_group",List.class);
        for(List<String> moCodes : moCodeGroup){
            queryParams.setObject("mo_code_list",moCodes);
            tmpAllLd.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        return tmpAllLd;
    }

    /**
     * Marks order and material pairs as over-issued according to the order's mo_omtrl_type. Type 1
     * never marks, 2 marks level 1, 3 marks levels 2 and 3, and 4 marks all. Type 0 marks a pair
     * when the order's phase enables wmsp0007, wmsp0008 or wmsp0009 for that level. Returns an
     * empty table when there are no requisitions.
     */
    protected DataTable getTmpOverMtrlData(DataRow lowParams){
        //查询超发料
        DataTable tmpOverMtrlData=new DataTable();
        DataTable tmpAllTn=lowParams.getObject("tmp_all_tn",DataTable.class);
        if(tmpAllTn.isEmpty()){
            return tmpOverMtrlData;
        }
        /**
         * phase_prm_code = wmsp0007 AB面闭环物料
         * phase_prm_code = wmsp0008 P级品闭环物料
         * phase_prm_code = wmsp0009 黑名单闭环物料
         * phase_prm_value 1
         */
        String querySql="select phase_code, \n" +
                " case when phase_prm_code ='wmsp0007' then 1 \n" +
                " when phase_prm_code ='wmsp0008' then 2 \n" +
                " else 3 end mtrl_lev \n" +
                " from bs_phase_prm\n" +
                "where 1=1 \n" +
                " and org_code=:org_code \n" +
                " and phase_code in (:phase_code_list) \n" +
                " and phase_prm_code in(:phase_prm_code_list) \n" +
                " and 1 = case when ',' || phase_prm_value || ',' like '%,1,%' then 1 else 0 end \n";
        DataTable tmpOverPhaseData=new DataTable();
        DataRow queryParams=DataRowImpl.create();
        queryParams.setString("org_code",lowParams.getString("org_code"));
        List<String> phasePrmCodes=new ArrayList<>();
        phasePrmCodes.add("wmsp0007");
        phasePrmCodes.add("wmsp0008");
        phasePrmCodes.add("wmsp0009");
        queryParams.setObject("phase_prm_code_list",phasePrmCodes);
        List<List<String>> phaseCodeGroup=(List<List<String>>)lowParams.getObject("phase_code_group",List.class);
        for(List<String> phaseCodes : phaseCodeGroup){
            queryParams.setObject("phase_code_list",phaseCodes);
            tmpOverPhaseData.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        String[] phaseMtrlLevKeyArr={"phase_code","mtrl_lev"};
        DataRow overPhaseMtrlLevRow= CaseSensitiveDataRowImpl.create();
        tmpOverPhaseData.forEach(row -> {
            String keyValue=BsUtils.getKey(row,phaseMtrlLevKeyArr);
            overPhaseMtrlLevRow.setObject(keyValue,row);
        });
        DataRow tbAllMoRow=lowParams.getObject("tb_all_mo_row",DataRow.class);
        tmpAllTn.forEach(currentRow -> {
            String moCode=currentRow.getString("mo_code");

            DataRow drMo=tbAllMoRow.exists(moCode)?tbAllMoRow.getObject(moCode,DataRow.class):null;
            if(drMo==null){
                return;
            }
            if(1 == drMo.getInt("mo_omtrl_type")){
                return;
            }
            //如果mtrl_lev 不在列表，就设置为3 暂时先这样处理吧
            if(!columnMapHelper.contain("mtrl_lev",currentRow.getInt("mtrl_lev"))){
                currentRow.setInt("mtrl_lev",3);
            }
            int mtrlOverType=drMo.getInt("mo_omtrl_type");
            int mtrlLev=currentRow.getInt("mtrl_lev");
            //当前物料是否为超发料
            boolean overFlag=false;
            switch(mtrlOverType){
                case 0:
                    DataRow keyRow=BsUtils.deepCopyColumnValueRow(drMo,new String[]{"phase_code"});
                    keyRow.setInt("mtrl_lev",mtrlLev);
                    String keyStr=BsUtils.getKey(keyRow,phaseMtrlLevKeyArr);
                    overFlag=overPhaseMtrlLevRow.existsAndNotEmpty(keyStr);
                    break;
                case 2:
                    overFlag=1==mtrlLev;
                    break;
                case 3:
                    overFlag=2==mtrlLev||3==mtrlLev;
                    break;
                case 4:
                    overFlag=true;
                    break;
                default:
                    break;
            }
            // 超发料处理
            if (overFlag) {
                DataRowImpl overMtrlRow = new DataRowImpl();
                overMtrlRow.setString("mo_code", moCode);
                overMtrlRow.setString("mtrl_code", currentRow.getString("mtrl_code"));
                tmpOverMtrlData.add(overMtrlRow);
            }

        });
        return tmpOverMtrlData;
    }

    /**
     * 主料源工单仓库
     * @param lowParams
     * @return
     */
    protected DataRow getTmpStoreLocRow(DataRow lowParams){
        DataRow tmpStoreLocRow= CaseSensitiveDataRowImpl.create();
        //配置项为'n'时不查询库位数据
        if("n".equals(lowParams.getString("is_gettoreloc_code"))){
            return tmpStoreLocRow;
        }
        String querySql="with tmp_mtrl as ( \n" +
                " select org_code,mn_code mo_code,mtrl_code \n" +
                " from bs_mn_mtrl \n" +
                " where org_code =:org_code \n" +
                " and mn_code in (:mo_code_list) \n" +
                " and tn_qty>0 \n" +
                " and created_date between :abof_date and :aeof_date \n" +
                " group by org_code,mn_code,mtrl_code \n" +
                "), \n" +
                "tmp_storeloc as ( \n" +
                " select store_code,mtrl_code,max(storeloc_code) storeloc_code \n" +
                " from bs_lpn_stock a \n" +
                " where exists(select 1 from tmp_mtrl x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code) \n" +
                " and loc_stat=1 \n" +
                " and qlty_stat=2 \n" +
                " and lpn_qty>0 \n" +
                " and is_rc='n' \n" +
                " and lpn_lock_type = 0 \n" +
                " and storeloc_code is not null \n" +
                " group by store_code,mtrl_code \n" +
                ") \n" +
                "select b.mn_code mo_code,a.mtrl_code,max(a.storeloc_code) storeloc_code \n" +
                " from tmp_storeloc a\n" +
                " inner join bs_mn_store b on a.store_code=b.store_code \n" +
                " where b.org_code =:org_code \n" +
                " and b.mn_code in (:mo_code_list) \n" +
                " group by b.mn_code,a.mtrl_code \n";
        DataTable tmpStoreLocData=new DataTable();
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code","abof_date","aeof_date"});
        List<List<String>> moCodeGroup=(List<List<String>>) lowParams.getObject("mo_code_group",List.class);
        for(List<String> moCodes : moCodeGroup){
            queryParams.setObject("mo_code_list",moCodes);
            tmpStoreLocData.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        if(tmpStoreLocData.isEmpty()){
            return tmpStoreLocRow;
        }
        String[] keyArr={"mo_code","mtrl_code"};
        tmpStoreLocData.forEach(row -> {
            String keyValue=BsUtils.getKey(row,keyArr);
            tmpStoreLocRow.setObject(keyValue,row.getString("storeloc_code"));
        });
        return tmpStoreLocRow;
    }

    /**
     * 获取生产中并且存在L1料的公用料
     * @param lowParams
     * @return
     */
    protected DataTable getTmpGyData(DataRow lowParams){
        //生产中并且存在L1料的公用料
        DataTable tmpGy=new DataTable();
        // The target query runs, and stores tmp_new_mo, even when no source rows exist.
        DataTable oldMtrl = getOldMtrlData(lowParams);
        DataTable tmpNewMo = getTmpNewMoData(lowParams);
        if(oldMtrl.isEmpty()){
            return tmpGy;
        }
        //获取PCB板可上线标识
        DataRow moCodetCanPcbRow=getMoCanUsePcbTagRow(lowParams,oldMtrl);
        String[] oldMtrlOverKey={"mo_code","mtrl_code"};
        String[] oldMoCodetKey={"mo_code_t","mtrl_code"};

        String[] oldMoMaxMainKey={"mo_code","max_main_code"};
        DataRow countTmpNewMoRow=countTmpNewMo(tmpNewMo);
        DataRow oldMtrlGroupRow=BsUtils.dataTableConvertDataRow(oldMtrl,oldMoMaxMainKey);
        DataRow tmpOverMtrlRow=lowParams.getObject("tmp_over_mtrl_row",DataRow.class);
        // Group key k is the order plus max_main_code. The new row's mtrl_code is set to
        // max_main_code, so filtering on order plus mtrl_code finds the same group again.
        oldMtrlGroupRow.forEach((k,v) -> {
            AtomicInteger addOrUpdateFlag=new AtomicInteger(0);
            // 要汇总一些字段信息 并且不能是相同源工单领料
            List<DataRowImpl> subOld=(List<DataRowImpl>)v;
            subOld.forEach(oldRow -> {
                //是否是超发料
                if(tmpOverMtrlRow.notExists(BsUtils.getKey(oldRow,oldMtrlOverKey))){
                    return;
                }
                // 源工单+提前工单
                String rowKeyVal=BsUtils.getKey(oldRow,oldMoCodetKey);
                // 判断提前工单是否状态不对
                if(countTmpNewMoRow.notExistsOrIsEmpty(rowKeyVal)){
                    return;
                }
                DataRow subTmp=countTmpNewMoRow.getObject(rowKeyVal,DataRow.class);
                // 对应PCB料 是否可上线
                if(4 == oldRow.getInt("mtrl_spcl")){
                    // Rows for PCB targets carrying tag 0 or 2 are skipped. getMoCanUsePcbTagRow
                    // fills a tag for every target whenever any PCB row exists, so the tag is
                    // present here.
                    int pcbTag=moCodetCanPcbRow.getInt(oldRow.getString("mo_code_t"));
                    if(0==pcbTag||2==pcbTag){
                        return;
                    }
                }
                //汇总到一起 然后计算
                DataRow gyRow1=(DataRow)tmpGy.stream().filter(row -> k.equals(BsUtils.getKey(row,oldMtrlOverKey))).findFirst().orElse(null);
                BigDecimal sumSubTmpDosaget = subTmp.getNumeric("dosage_t");
                BigDecimal sumSubTmpTnQty = subTmp.getNumeric("tn_qty");
                BigDecimal sumSubTmpMpQtyt = subTmp.getNumeric("mp_qty_t");
                BigDecimal maxTmpWmsp0014t = subTmp.getNumeric("wmsp0014_t");
                BigDecimal maxStdCyt = subTmp.getNumeric("std_cy_t");
                if(gyRow1!=null){
                    //更新 处理
                    BigDecimal oldNewTnQty = gyRow1.getNumeric("new_tn_qty");
                    BigDecimal oldWmsp0014t = gyRow1.getNumeric("wmsp0014_t");
                    BigDecimal oldStdCyt = gyRow1.getNumeric("std_cy_t");
                    gyRow1.setObject("new_tn_qty",NumberUtils.add(oldNewTnQty,sumSubTmpTnQty));
                    gyRow1.setObject("dosage_t",sumSubTmpDosaget);
                    gyRow1.setObject("wmsp0014_t",oldWmsp0014t.max(maxTmpWmsp0014t));
                    gyRow1.setObject("mp_qty_t",sumSubTmpMpQtyt);
                    gyRow1.setObject("std_cy_t",oldStdCyt.max(maxStdCyt));
                }else{
                    DataRowImpl addGyRow=new DataRowImpl();
                    BsUtils.setColumnCodeAndValueFromRow(addGyRow,oldRow,new String[]{"mo_code","mo_code_t"});
                    //物料取最大主料
                    addGyRow.setObject("mtrl_code",oldRow.getString("max_main_code"));
                    addGyRow.setObject("new_tn_qty",sumSubTmpTnQty);
                    addGyRow.setObject("dosage_t",sumSubTmpDosaget);
                    addGyRow.setObject("wmsp0014_t",maxTmpWmsp0014t);
                    addGyRow.setObject("mp_qty_t",sumSubTmpMpQtyt);
                    addGyRow.setObject("std_cy_t",maxStdCyt);
                    tmpGy.add(addGyRow);
                }
                addOrUpdateFlag.set(1);
            });
            // Only groups that received a row get min_tn_qty_t.
            if(addOrUpdateFlag.get() == 1){
                //计算 min_tn_qty_t
                DataRow gyRow=(DataRow)tmpGy.stream().filter(row -> k.equals(BsUtils.getKey(row,oldMtrlOverKey))).findFirst().orElse(null);
                if(gyRow == null){
                    logger.error("tmpGy存在更新或新增行，定位数据行不存在，获取记录为空，mo_code + mtrl_code：{}",k);
                }
                if(null != gyRow){
                    BigDecimal adg = gyRow.getNumeric("dosage_t");
                    adg = NumberUtils.equal(adg ,BigDecimal.ZERO) ? BigDecimal.ONE : adg;
                    BigDecimal wmsp0014t = gyRow.getNumeric("wmsp0014_t");
                    BigDecimal stdCyt = gyRow.getNumeric("std_cy_t");
                    // std_cy_t / 60 is rounded up at INT precision before use.
                    stdCyt = NumberUtils.divide(stdCyt, BigDecimal.valueOf(60), ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
                    BigDecimal newTnQty = gyRow.getNumeric("new_tn_qty");
                    // Minimum = dosage × wmsp0014_t × (std_cy_t / 60) / 60, rounded up, and capped
                    // at the target requisition. dosage 2, wmsp0014 30 and std_cy 120 give 2 × 30
                    // × 2 / 60 = 2.
                    BigDecimal minTnQty = NumberUtils.divide(NumberUtils.multiply(adg, wmsp0014t, stdCyt), BigDecimal.valueOf(60), ColumnDescDef.INT.getPrecision(), RoundingMode.UP);

                    if (NumberUtils.greater(minTnQty, newTnQty)) {
                        minTnQty = newTnQty;
                    }
                    gyRow.setObject("min_tn_qty_t", minTnQty);
                }
            }
        });
        return tmpGy;
    }

    /**
     * 生产中并且存在L1料
     * @param lowParams
     * @return
     */
    protected DataTable getOldMtrlData(DataRow lowParams) {
        DataRow tbAllMoRow = lowParams.getObject("tb_all_mo_row", DataRow.class);
        DataTable tmpAllTn = lowParams.getObject("tmp_all_tn", DataTable.class);
        Collection<DataRowImpl> oldMtrlList=tmpAllTn.subRows(row -> {
            String moCode = row.getString("mo_code");
            BigDecimal tnQtys = row.getNumeric("tn_qty_s");
            BigDecimal tnQty = row.getNumeric("tn_qty");
            if(row.notExistsOrIsEmpty("mo_code_t")||NumberUtils.lessEqual(tnQtys,BigDecimal.ZERO)){
                return false;
            }
            if (tbAllMoRow.notExists(moCode)) {
                return false;
            }
            DataRow drMo = tbAllMoRow.getObject(moCode, DataRow.class);
            BigDecimal cn = row.getNumeric("cn");
            boolean isNotMerge="y".equals(row.getString("not_merge"));
            boolean mtrlNeedFlag = isAppointMtrlNeed(drMo);
            boolean moGrpNotNull=drMo.existsAndNotEmpty("mo_grp");
            if(mtrlNeedFlag){
                if(NumberUtils.equal(tnQty, BigDecimal.ZERO)){
                    return false;
                }
                return !moGrpNotNull||(!NumberUtils.greater(cn,BigDecimal.ONE)&&!isNotMerge);
            }else{
                return !moGrpNotNull||(!isNotMerge);
            }
        });
        DataTable oldMtrl = new DataTable();
        oldMtrl.addRows(oldMtrlList);
        return oldMtrl;
    }

    /**
     * Loads requisition, phase parameters and in-process totals for the transfer target orders of
     * the loaded orders, stores the unfiltered result as tmp_new_mo, and returns a copy without
     * rows the merge rules exclude.
     */
    protected DataTable getTmpNewMoData(DataRow lowParams) {
        String querySql="with tmp_mot as( \n" +
                " select distinct a.org_code,a.mo_code_t,min(b.created_date) over() bof_date \n" +
                " from bs_mo_tf a \n" +
                " inner join bs_mo b on a.org_code=b.org_code and a.mo_code_t=b.mo_code \n" +
                " where a.org_code =:org_code \n" +
                " and a.mo_code in (:mo_code_list) \n" +
                " and a.tf_stat = 1 \n" +
                " and a.mtrl_tf_type in (2,3) \n" +
                " and a.mo_code_t is not null \n" +
                "), \n" +
                "tmp_mn as ( \n" +
                " select mn_code mo_code_t,mtrl_code,main_code,sum(tn_qty) tn_qty, \n" +
                " max(not_merge) not_merge,max(case when is_main ='y' then a.dosage else 0 end) dosage \n" +
                " from bs_mn_mtrl a\n" +
                " inner join tmp_mot b on a.org_code=b.org_code and a.mn_code=b.mo_code_t \n" +
                " where a.org_code =:org_code \n" +
                " and a.created_date between b.bof_date and :aeof_date \n" +
                " and exists(select 1 from bs_mo_mtrlloc x where a.org_code = x.org_code \n" +
                " and a.mn_code=x.mo_code and a.mtrl_code = x.mtrl_code \n" +
                " and x.created_date between b.bof_date and :aeof_date \n" +
                ") \n" +
                " group by mn_code,mtrl_code,main_code \n" +
                "), \n" +
                "tmp_tn as( \n" +
                " select x.*,y.phase_code,y.mo_grp,e.phase_prm_value mesp0033, \n" +
                " f.phase_prm_value wmsp0014_t,z.std_cy std_cy_t,h.bom_side \n" +
                "  from ( \n" +
                " select a.*, \n" +
                " sum(case when a.tn_qty>0 then 1 else 0 end) over(partition by a.mo_code_t,a.main_code) cn,\n" +
                " sum(a.tn_qty) over(partition by a.mo_code_t,a.main_code ) tn_qty_s, \n" +
                " max(a.dosage) over(partition by a.mo_code_t,a.main_code ) dosage_t \n" +
                " from tmp_mn a) x \n" +
                " inner join bs_mo y on y.org_code =:org_code and x.mo_code_t = y.mo_code \n" +
                " left join bs_mo_sched z on y.org_code = z.org_code and y.mo_code = z.mo_code \n" +
                " left join bs_phase_prm e on y.org_code = e.org_code and y.phase_code = e.phase_code \n" +
                " and e.phase_prm_code =:mesp0033_code \n" +
                " left join bs_phase_prm f on y.org_code=f.org_code and y.phase_code = f.phase_code \n" +
                " and f.phase_prm_code =:wmsp0014_code \n" +
                " inner join bs_mo_smt h on y.org_code=h.org_code and y.mo_code = h.mo_code \n" +
                " where y.mo_stat <>4 and y.is_over ='n' and y.is_cancel ='n' \n" +
                ") , \n" +
                "tmp_bl as ( \n" +
                " select b.mo_code_t,a.main_code,sum(a.lpn_init_qty-a.bk_qty) mp_qty_t \n" +
                " from bs_mn_lpn a \n" +
                " inner join tmp_mot b on a.org_code=b.org_code and a.mn_code=b.mo_code_t \n" +
                " where 1=1 and a.mn_out_date between :abof_date and :aeof_date \n" +
                " group by b.mo_code_t,a.main_code\n" +
                ") \n" +
                "select a.*,b.mp_qty_t \n" +
                "from tmp_tn a left join tmp_bl b on a.mo_code_t=b.mo_code_t and a.main_code=b.main_code \n";
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code","abof_date","aeof_date"});
        queryParams.setObject("mesp0033_code","mesp0033");
        queryParams.setObject("wmsp0014_code","wmsp0014");

        DataTable resultData = new DataTable();
        List<List<String>> moCodeGroup=(List<List<String>>) lowParams.getObject("mo_code_group",List.class);
        for(List<String> moCodes : moCodeGroup){
            queryParams.setObject("mo_code_list",moCodes);
            resultData.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        lowParams.setObject("tmp_new_mo", resultData);

        if (resultData.isEmpty()) {
            return resultData;
        }
        DataTable tmpNewMoData = new DataTable();
        tmpNewMoData.mergeDataTable(resultData);
        DataRow tbAllMoRowForPhase = lowParams.getObject("tb_all_mo_row_for_phase",DataRow.class);
        // Each target's phase is looked up among the loaded orders' phases; if it is not found,
        // appointed picking is assumed. Appointed and grouped: drop when cn > 1 or not_merge.
        // Appointed and ungrouped: drop only when mesp0033 is 1 and cn > 1. Otherwise drop only
        // grouped not_merge rows.
        Collection<DataRowImpl> delList = tmpNewMoData.subRows(item -> {
            boolean mtrlNeedFlag=true;
            String phaseCode = item.getString("phase_code");
            if(tbAllMoRowForPhase.existsAndNotEmpty(phaseCode)){
                DataRow drMo = tbAllMoRowForPhase.getObject(phaseCode, DataRow.class);
                mtrlNeedFlag = isAppointMtrlNeed(drMo);
            }
            boolean moGrpNotNullFlag=item.existsAndNotEmpty("mo_grp");
            //指定领料则判断领料数
            boolean cnGreaterOneFlag=NumberUtils.greater(item.getNumeric("cn"),BigDecimal.ONE);
            boolean isNotMergeFlag="y".equals(item.getString("not_merge"));
            int mesp0033=0;
            // mesp0033 counts only when it parses as an integer; anything else stays 0.
            if(CoreUtils.isInteger(item.getString("mesp0033"))){
                mesp0033=Integer.parseInt(item.getString("mesp0033"));
            }
            boolean notInputNewMoFlag=1 == mesp0033;
            if(mtrlNeedFlag){
                if(moGrpNotNullFlag){
                    return cnGreaterOneFlag || isNotMergeFlag;
                }
                return (notInputNewMoFlag && cnGreaterOneFlag);
            }else{
                return (moGrpNotNullFlag && isNotMergeFlag);
            }
        });
        tmpNewMoData.remove(delList);
        return tmpNewMoData;
    }

    /**
     * Sums tn_qty, dosage_t and mp_qty_t per target order and material, and keeps the largest
     * std_cy_t and numeric wmsp0014_t. An empty wmsp0014_t resets the running value to 30.
     */
    private DataRow countTmpNewMo(DataTable tmpNewMoData) {
        DataRow resultRow = CaseSensitiveDataRowImpl.create();
        if(tmpNewMoData.isEmpty()){
            return resultRow;
        }
        String[] keyArr = {"mo_code_t","mtrl_code"};
        DataRow moGroupRow = BsUtils.dataTableConvertDataRow(tmpNewMoData, keyArr);
        moGroupRow.forEach((k, v) -> {
            List<DataRowImpl> subTmp = (List<DataRowImpl>) v;
            BigDecimal tnQty = BigDecimal.ZERO;
            BigDecimal dosaget = BigDecimal.ZERO;
            BigDecimal stdCyt = BigDecimal.ZERO;
            BigDecimal mpQtyt = BigDecimal.ZERO;
            BigDecimal wmsp0014t = BigDecimal.ZERO;
            for (DataRow row : subTmp) {
                tnQty = NumberUtils.add(tnQty, row.getNumeric("tn_qty"));
                dosaget = NumberUtils.add(dosaget, row.getNumeric("dosage_t"));
                stdCyt = stdCyt.max(row.getNumeric("std_cy_t"));
                mpQtyt = NumberUtils.add(mpQtyt, row.getNumeric("mp_qty_t"));
                if(row.existsAndIsEmpty("wmsp0014_t")){
                    wmsp0014t = BigDecimal.valueOf(30);
                    continue;
                }
                String  wmsp0014Str = row.getString("wmsp0014_t");
                if(CoreUtils.isNumeric(wmsp0014Str)){
                    wmsp0014t = wmsp0014t.max(new BigDecimal(wmsp0014Str));
                }
            }
            DataRow value = DataRowImpl.create();
            value.setNumeric("tn_qty", tnQty);
            value.setNumeric("dosage_t", dosaget);
            value.setNumeric("std_cy_t", stdCyt);
            value.setNumeric("mp_qty_t", mpQtyt);
            value.setNumeric("wmsp0014_t", wmsp0014t);
            resultRow.setObject(k,value);
        });
        return resultRow;
    }

    /**
     * 判断工单下pcb下板跟贴片不一致
     * @param lowParams
     * @return
     */
    protected DataRow getTmpForBitPcbRow(DataRow lowParams){
        String querySql="  with tmp_pcbtb as ( \n" +
                " select b.wplan_code,c.bom_side \n" +
                " from bs_mn_lpn a \n" +
                " inner join bs_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code \n" +
                " inner join bs_mo_smt c on b.org_code=c.org_code and b.mo_code=c.mo_code \n" +
                " inner join bs_phase d on b.org_code=d.org_code and b.phase_code=d.phase_code \n" +
                " where b.org_code=:org_code \n" +
                " and d.phase_type = 2 \n" +
                " and a.mtrl_spcl=4 \n" +
                " and c.bom_side in (1,2)\n" +
                " and b.wplan_code in (:wplan_code_list) \n" +
                " group by b.wplan_code,c.bom_side \n" +
                " having sum(a.lpn_init_qty-a.bk_qty) > 0 \n" +
                ") \n" +
                "select distinct a.mo_code \n" +
                " from bs_mo a \n" +
                " inner join bs_mo_smt c on a.org_code=c.org_code and a.mo_code=c.mo_code \n" +
                " inner join bs_phase d on a.org_code=d.org_code and a.phase_code=d.phase_code \n" +
                " inner join tmp_pcbtb b on a.wplan_code=b.wplan_code \n" +
                " where a.org_code =:org_code \n" +
                " and c.bom_side <> b.bom_side and d.phase_type = 2  \n" +
                "and a.mo_stat in (2,3) \n";
        DataTable tbAllMo=lowParams.getObject("tb_all_mo",DataTable.class);
        List<String> wplanCodeList=new ArrayList<>(16);
        tbAllMo.forEach(moRow -> {
            String wplanCode=moRow.getString("wplan_code");
            if(StringUtils.isBlank(wplanCode)){
                return;
            }
            int bomSide=moRow.getInt("bom_side");
            if(1 == bomSide || 2 == bomSide){
                wplanCodeList.add(wplanCode);
            }
        });
        DataRow resultRow= CaseSensitiveDataRowImpl.create();
        if(wplanCodeList.isEmpty()){
            return resultRow;
        }
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code"});
        DataTable tmpForBitPcbData=new DataTable();
        for(List<String> wplanCodes : BsUtils.splitList(wplanCodeList,SPLIT_LIST_SIZE)){
            queryParams.setObject("wplan_code_list",wplanCodes);
            tmpForBitPcbData.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        if(tmpForBitPcbData.isEmpty()){
            return resultRow;
        }
        tmpForBitPcbData.forEach(row -> {
            String moCode=row.getString("mo_code");
            resultRow.setString(moCode,moCode);
        });
        return resultRow;
    }

    /**
     * Merge figures for groups of appointed-picking orders. The group lookups are stored in
     * lowParams only while the two helpers that read them run, and are removed afterwards. The
     * requisition table, with rows outside mo_stat 2 or 3 removed, is left in lowParams for
     * getLowParams.
     */
    protected DataTable getTmpMergeLowerIsAppointData(DataRow lowParams){
        //step 1 合并料预警 指定领料配置项为0的工单 领料成品和合并数据
        //step 1.1 查询符合的基础数据
        DataTable tmpMnAll=getTmpMnAllIsAppointData(lowParams);
        //step 1.2 查询合并后的领料数
        DataTable tmpMergeTn=getTmpMergeTnIsAppointData(tmpMnAll);
        //step 1.3 查询合并后的非成品领料
        DataTable tmpTn=getTmpTnIsAppointData(tmpMnAll,tmpMergeTn);
        String[] moMtrlMainKeyArr={"mo_code","mtrl_code","main_code"};
        String[] moMainKeyArr={"mo_code","main_code"};
        lowParams.setObject("merge_tn_group",BsUtils.dataTableConvertDataRow(tmpMergeTn, moMtrlMainKeyArr));
        lowParams.setObject("merge_tn_group_by_main",BsUtils.dataTableConvertDataRow(tmpMergeTn, moMainKeyArr));
        DataTable tmpMergeMp=getTmpMergeMpIsAppointData(lowParams);
        DataTable tmpMergeLossQty=getTmpMergeLossQtyIsAppointData(lowParams);
        DataRow mergeMpGroup=BsUtils.dataTableConvertDataRow(tmpMergeMp, moMainKeyArr);
        DataRow mergeLossQtyGroup=BsUtils.dataTableConvertDataRow(tmpMergeLossQty, moMainKeyArr);
        DataTable tmpMergeLower=new DataTable();
        //工单状态只能是2、3
        List<Integer> moStatList = Arrays.asList(2,3);
        // The predicate both removes rows and builds the merge rows. Each kept row gets in-process
        // and scrap figures, and all_board = (mp − loss) / dosage: (480 − 30) / 2 = 225.
        Collection<DataRowImpl> delList = tmpTn.subRows(row -> {
            if(!moStatList.contains(row.getInt("mo_stat"))){
                return true;
            }
            String keys=BsUtils.getKey(row,moMainKeyArr);
            if(mergeMpGroup.exists(keys)){
                List<DataRowImpl> mpList=(List<DataRowImpl>)mergeMpGroup.getObject(keys,List.class);
                BsUtils.setColumnCodeAndValueFromRow(row,mpList.get(0),new String[]{"mp_qty","lpncn","remain_qty"});
            }
            if(mergeLossQtyGroup.exists(keys)){
                List<DataRowImpl> losList=(List<DataRowImpl>)mergeLossQtyGroup.getObject(keys,List.class);
                BsUtils.setColumnCodeAndValueFromRow(row,losList.get(0),new String[]{"loss_qty"});
            }
            DataRowImpl addRow=BsUtils.deepCopyColumnValueRow(row,new String[]{"mo_code","main_code","tn_qty_s","lpncn"});
            // 计算all_board
            BigDecimal mpQty = getNumberOrDefaultZero(row, "mp_qty");
            BigDecimal lossQty = getNumberOrDefaultZero(row, "loss_qty");
            BigDecimal dosage = getNumericDefaultOne(row, "dosage");
            BigDecimal allBoard = NumberUtils.divide(NumberUtils.subtract(mpQty, lossQty), dosage);
            addRow.setNumeric("all_board",allBoard);
            addRow.setNumeric("mp_qty",mpQty);
            addRow.setNumeric("loss_qty",lossQty);
            tmpMergeLower.add(addRow);
            return false;
        });
        tmpTn.remove(delList);
        lowParams.remove(new String[]{"merge_tn_group","merge_tn_group_by_main"});
        lowParams.setObject("tmp_tn_is_appoint_data",tmpTn);
        return tmpMergeLower;
    }

    /**
     * Requisition lines of the groups' open orders. grp_tn_qty_s sums the mergeable lines per
     * group and material, and is 0 for non-mergeable rows. mo_tn_qty_s sums the non-mergeable
     * lines per order and main material. rw numbers the rows per order and main material.
     */
    protected DataTable getTmpMnAllIsAppointData(DataRow lowParams){
        DataTable tmpMnAllData=new DataTable();
        String querySql="with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp,b.bom_side,a.wplan_code, \n" +
                " min(a.created_date) over() bof_date \n" +
                " from bs_mo a \n" +
                " inner join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                " where a.org_code=:org_code \n" +
                " and a.is_over ='n' \n" +
                " and a.mo_grp in (:mo_grp_list) \n" +
                "), \n" +
                "tmp_prw as ( \n" +
                " select a.mn_code ,a.mtrl_code \n" +
                " from bs_mn_opts a \n" +
                " inner join tmp_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code \n" +
                " inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code \n" +
                " where a.sku_mn_qty>0 \n" +
                " and c.is_use_sku ='y' \n" +
                " and exists(select 1 \n" +
                " from bs_mtrl_sku_dt x \n" +
                " inner join bs_sku_type_hd y on x.org_code=y.org_code \n" +
                " and x.sku_type_code=y.sku_type_code and y.sku_type_spcl=2 \n" +
                " where a.org_code=x.org_code \n" +
                " and a.mtrl_code=x.mtrl_code \n" +
                " and a.sku_code=x.sku_code) \n" +
                " and exists(select 1 from bs_mo_mtrlloc x where x.org_code=a.org_code \n" +
                " and x.mo_code=a.mn_code and x.mtrl_code=a.mtrl_code and x.sku_code=a.sku_code and x.created_date between b.bof_date and :aeof_date \n" +
                ") \n" +
                " group by a.mn_code,a.mtrl_code \n" +
                "), \n" +
                "tmp_allmn as( \n" +
                " select c.*,a.mtrl_code,a.main_code,a.tn_qty,b.mtrl_spcl, \n" +
                " max(a.not_merge) over(partition by a.mn_code,a.main_code) not_merge, \n" +
                " max(a.dosage) over(partition by a.mn_code,a.main_code) dosage, \n" +
                " sum(case when a.tn_qty>0 then 1 else 0 end) over(partition by a.mn_code,a.main_code) cn, \n" +
                " max(case when d.mn_code is null then 0 else 1 end) over(partition by a.mn_code,a.main_code) prw_tag \n" +
                " from bs_mn_mtrl a \n" +
                " inner join tmp_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n" +
                " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                " left join tmp_prw d on a.mn_code=d.mn_code and a.mtrl_code=d.mtrl_code \n" +
                " where a.created_date between c.bof_date and :aeof_date \n" +
                ") \n" +
                "select a.*, \n" +
                " case when a.mtrl_spcl in (4,5) and a.bom_side in(1,2) and a.wplan_code is not null or a.cn>1 or a.not_merge='y' or a.prw_tag=1 then 0 else  \n" +
                " sum(case when (a.mtrl_spcl=1 or a.mtrl_spcl in (4,5) and (a.bom_side=0 or a.wplan_code is null)) and a.cn=1 and a.not_merge ='n' and a.prw_tag=0 then a.tn_qty else 0 end) over(partition by a.mo_grp,a.mtrl_code) end grp_tn_qty_s, \n" +
                " case when a.mtrl_spcl in (4,5) and a.bom_side in(1,2) and a.wplan_code is not null then a.tn_qty else \n" +
                " sum(case when (a.mtrl_spcl=1 or a.mtrl_spcl in (4,5) and (a.bom_side=0 or a.wplan_code is null)) and a.cn=1 and a.not_merge='n' and a.prw_tag=0 then 0 else a.tn_qty end) over(partition by a.mo_code,a.main_code) end mo_tn_qty_s, \n" +
                " row_number() over(partition by a.mo_code,a.main_code order by a.mo_code,a.main_code) rw \n" +
                " from tmp_allmn a \n" +
                " where a.tn_qty>0 \n";
        List<List<String>> moGrpCodeGroup=(List<List<String>>)lowParams.getObject("is_appoint_mo_grp_group",List.class);
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code","abof_date","aeof_date"});
        for(List<String> moGrpCodes : moGrpCodeGroup){
            queryParams.setObject("mo_grp_list",moGrpCodes);
            tmpMnAllData.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        return tmpMnAllData;
    }

    /**
     * Each mergeable line becomes a row carrying the whole group total, so several orders in a
     * group can repeat the same total.
     */
    protected DataTable getTmpMergeTnIsAppointData(DataTable tmpMnAll){
        DataTable tmpMergeTnData=new DataTable();
        tmpMnAll.forEach(row -> {
            BigDecimal grpTnQtys=row.getNumeric("grp_tn_qty_s");
            if(NumberUtils.lessEqual(grpTnQtys,BigDecimal.ZERO)){
                return;
            }
            DataRowImpl mergeTnRow=new DataRowImpl();
            BsUtils.setColumnCodeAndValueFromRow(mergeTnRow,row,new String[]{"mo_code","mtrl_code","main_code"
                    ,"dosage","mo_grp","tn_qty","mo_stat"});
            mergeTnRow.setNumeric("tn_qty_s",grpTnQtys);
            mergeTnRow.setInt("merge_tag",MERGE_TAG_YES);
            tmpMergeTnData.add(mergeTnRow);
        });
        return tmpMergeTnData;
    }

    /**
     * Keeps one row per order and main material (rw 1) with its own total and merge_tag 0, then
     * appends the merged rows.
     */
    protected DataTable getTmpTnIsAppointData(DataTable tmpMnAll,DataTable tmpMergeTn){
        DataTable tmpTnData=new DataTable();
        tmpMnAll.forEach(row -> {
            if(NumberUtils.lessEqual(row.getNumeric("mo_tn_qty_s"),BigDecimal.ZERO)){
                return;
            }
            if(NumberUtils.notEqual(row.getNumeric("rw"),BigDecimal.ONE)){
                return;
            }
            DataRowImpl tnRow=new DataRowImpl();
            BsUtils.setColumnCodeAndValueFromRow(tnRow,row,new String[]{"mo_code","mtrl_code","main_code"
                    ,"dosage","mo_grp","tn_qty","mo_stat"});
            tnRow.setObject("tn_qty_s",row.getNumeric("mo_tn_qty_s"));
            tnRow.setInt("merge_tag",MERGE_TAG_NO);
            tmpTnData.add(tnRow);
        });
        tmpTnData.mergeDataTable(tmpMergeTn);
        return tmpTnData;
    }

    /**
     * In-process rows that match a merged order, material and main material are copied and summed
     * per group and material. Afterwards the first copy of each pair takes the group totals. Rows
     * whose order and main material belong to a merge but under another material are dropped. The
     * remaining rows contribute one total per order and main material.
     */
    protected DataTable getTmpMergeMpIsAppointData(DataRow lowParams){
        DataTable tmpMergeMpData=new DataTable();
        DataTable tmpMp=getTmpMpIsAppointData(lowParams);
        DataTable tmpGrp=new DataTable();
        String[] moMtrlMainKeyArr={"mo_code","mtrl_code","main_code"};
        String[] moMainKeyArr={"mo_code","main_code"};
        String[] moGrpMtrlCodeKeyArr={"mo_grp","mtrl_code"};
        DataRow mergeTnGroup=lowParams.getObject("merge_tn_group",DataRow.class);
        DataRow mergeTnGroupByMain=lowParams.getObject("merge_tn_group_by_main",DataRow.class);
        Collection<DataRowImpl> delList=tmpMp.subRows(row -> {
            if(mergeTnGroup.exists(BsUtils.getKey(row,moMtrlMainKeyArr))){
                DataRowImpl addMpRow=BsUtils.deepCopyColumnValueRow(row,new String[]{"mo_grp","mo_code"
                        ,"main_code","mp_qty","lpncn","remain_qty","mtrl_code"});
                tmpMergeMpData.add(addMpRow);
                String grpMtrlKey=BsUtils.getKey(row,moGrpMtrlCodeKeyArr);
                DataRow grpRow=(DataRow)tmpGrp.stream().filter(r -> grpMtrlKey.equals(BsUtils.getKey(r,moGrpMtrlCodeKeyArr))).findFirst().orElse(null);
                BigDecimal mpQty=row.getNumeric("mp_qty");
                BigDecimal lpnCn=row.getNumeric("lpncn");
                BigDecimal remainQty=row.getNumeric("remain_qty");
                if(grpRow!=null){
                    addSelfNumeric(grpRow,"mp_qty",mpQty);
                    addSelfNumeric(grpRow,"lpncn",lpnCn);
                    addSelfNumeric(grpRow,"remain_qty",remainQty);
                }else{
                    DataRowImpl addGrpRow=BsUtils.deepCopyColumnValueRow(row,new String[]{"mo_grp","mtrl_code"});
                    addSelfNumeric(addGrpRow,"mp_qty",mpQty);
                    addSelfNumeric(addGrpRow,"lpncn",lpnCn);
                    addSelfNumeric(addGrpRow,"remain_qty",remainQty);
                    tmpGrp.add(addGrpRow);
                }
                return true;
            }
            String currentKeys = BsUtils.getKey(row, moMainKeyArr);
            return mergeTnGroupByMain.exists(currentKeys);
        });
        tmpMp.remove(delList);
        tmpGrp.forEach(r -> {
            String keys=BsUtils.getKey(r,moGrpMtrlCodeKeyArr);
            tmpMergeMpData.stream()
                    .filter(row -> keys.equals(BsUtils.getKey(row,moGrpMtrlCodeKeyArr))).findFirst()
                    .ifPresent(mpRow -> BsUtils.setColumnCodeAndValueFromRow(mpRow, r, new String[]{"mp_qty", "lpncn", "remain_qty"}));
        });
        tmpMp.forEach(row -> {
            if(NumberUtils.notEqual(row.getNumeric("rw"),BigDecimal.ONE)){
                return;
            }
            DataRowImpl addRow=BsUtils.deepCopyColumnValueRow(row,new String[]{"mo_grp","mo_code","main_code"});
            addRow.setNumeric("mp_qty",row.getNumeric("mp_qty_s"));
            addRow.setNumeric("lpncn",row.getNumeric("lpncn_s"));
            addRow.setNumeric("remain_qty",row.getNumeric("remain_qty_s"));
            tmpMergeMpData.add(addRow);
        });
        return tmpMergeMpData;
    }

    /**
     * Reel in-process per group order, material and main material within the window, with per
     * order and main totals and a row number.
     */
    protected DataTable getTmpMpIsAppointData(DataRow lowParams){
        DataTable tmpMpData=new DataTable();
        String querySql="with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp,min(a.created_date) over() bof_date \n" +
                " from bs_mo a \n" +
                " where a.org_code =:org_code \n" +
                " and a.is_over ='n' \n" +
                " and a.mo_grp in (:mo_grp_list) \n" +
                "), \n" +
                "tmp_mp as ( \n" +
                " select c.mo_grp,c.mo_code,a.mtrl_code,a.main_code,sum(a.lpn_init_qty-a.bk_qty) mp_qty, \n" +
                " sum(case when a.lpn_mp_stat=1 then 1 else 0 end) lpncn, \n" +
                " sum(case when a.lpn_mp_stat=1 then a.remain_qty else 0 end) remain_qty \n" +
                " from bs_mn_lpn a \n" +
                " inner join tmp_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n" +
                " where a.mn_out_date between c.bof_date and :aeof_date \n" +
                " group by c.mo_grp,c.mo_code,a.mtrl_code,a.main_code \n" +
                ") \n" +
                "select a.*, \n" +
                " sum(mp_qty) over(partition by a.mo_code,a.main_code) mp_qty_s, \n" +
                " sum(lpncn) over(partition by a.mo_code,a.main_code) lpncn_s, \n" +
                " sum(remain_qty) over(partition by a.mo_code,a.main_code) remain_qty_s, \n" +
                " row_number() over(partition by a.mo_code,a.main_code order by a.mo_code,a.main_code) rw \n" +
                " from tmp_mp a \n";
        List<List<String>> moGrpCodeGroup=(List<List<String>>)lowParams.getObject("is_appoint_mo_grp_group",List.class);
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code","abof_date","aeof_date"});
        for(List<String> moGrpCodes: moGrpCodeGroup){
            queryParams.setObject("mo_grp_list",moGrpCodes);
            tmpMpData.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        return tmpMpData;
    }

    /**
     *  merge_lower_query3 非预警，作为参考数据
     * @param lowParams
     * @return
     */
    protected DataTable getTmpMergeLossQtyIsAppointData(DataRow lowParams){
        DataTable tmpMergeLossQtyData=new DataTable();
        DataTable tmpLosQtyData=getTmpLosQtyIsAppointData(lowParams);
        DataTable tmpGrp=new DataTable();
        DataRow tmpOverMtrlRow=lowParams.getObject("tmp_over_mtrl_row",DataRow.class);
        String[] overMtrlKeyArr={"mo_code","mtrl_code"};
        String[] moMtrlMainKeyArr={"mo_code","mtrl_code","main_code"};
        String[] moMainKeyArr={"mo_code","main_code"};
        String[] moGrpMtrlCodeKeyArr={"mo_grp","mtrl_code"};
        DataRow mergeTnGroup=lowParams.getObject("merge_tn_group",DataRow.class);
        DataRow mergeTnGroupByMain=lowParams.getObject("merge_tn_group_by_main",DataRow.class);
        Collection<DataRowImpl> delList=tmpLosQtyData.subRows(row -> {
            if(tmpOverMtrlRow.notExists(BsUtils.getKey(row,overMtrlKeyArr))){
                return true;
            }
            if(mergeTnGroup.exists(BsUtils.getKey(row,moMtrlMainKeyArr))){
                DataRowImpl addLossRow=BsUtils.deepCopyColumnValueRow(row,new String[]{"mo_grp","mo_code","main_code","loss_qty","mtrl_code"});
                tmpMergeLossQtyData.add(addLossRow);
                String grpMtrlKey=BsUtils.getKey(row,moGrpMtrlCodeKeyArr);
                DataRow grpRow=(DataRow)tmpGrp.stream().filter(r -> grpMtrlKey.equals(BsUtils.getKey(r,moGrpMtrlCodeKeyArr))).findFirst().orElse(null);
                BigDecimal lossQty=row.getNumeric("loss_qty");
                if(grpRow!=null){
                    addSelfNumeric(grpRow,"loss_qty",lossQty);
                }else{
                    DataRowImpl addGrpRow=BsUtils.deepCopyColumnValueRow(row,new String[]{"mo_grp","mtrl_code"});
                    addSelfNumeric(addGrpRow,"loss_qty",lossQty);
                    tmpGrp.add(addGrpRow);
                }
                return true;
            }
            return mergeTnGroupByMain.exists(BsUtils.getKey(row,moMainKeyArr));
        });
        tmpLosQtyData.remove(delList);
        tmpGrp.forEach(r -> {
            String keys=BsUtils.getKey(r,moGrpMtrlCodeKeyArr);
            tmpMergeLossQtyData.stream().filter(row -> keys.equals(BsUtils.getKey(row,moGrpMtrlCodeKeyArr))).findFirst().ifPresent(mpRow -> BsUtils.setColumnCodeAndValueFromRow(mpRow,r,new String[]{"loss_qty"}));
        });
        tmpLosQtyData.forEach(row -> {
            if(NumberUtils.notEqual(row.getNumeric("rw"),BigDecimal.ONE)){
                return;
            }
            DataRowImpl addRow=BsUtils.deepCopyColumnValueRow(row,new String[]{"mo_grp","mo_code","main_code"});
            addRow.setNumeric("loss_qty",row.getNumeric("loss_qty_s"));
            tmpMergeLossQtyData.add(addRow);
        });
        return tmpMergeLossQtyData;
    }

    /**
     * Scrap per order, material and main material, only for phases whose wmsp0017 parameter is '1'
     * and only where the sum is positive.
     */
    protected DataTable getTmpLosQtyIsAppointData(DataRow lowParams){
        DataTable tmpLosQtyData=new DataTable();
        String querySql="with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp,a.phase_code, \n" +
                " min(a.created_date) over() bof_date \n" +
                " from bs_mo a \n" +
                " where a.org_code =:org_code \n" +
                " and a.is_over ='n' \n" +
                " and a.mo_grp in (:mo_grp_list) \n" +
                "), \n" +
                "tmp_losqty as ( \n" +
                " select c.mo_grp,a.mo_code,a.mtrl_code,a.main_code,sum(a.loss_qty) loss_qty \n" +
                " from mes_mo_mtrl_ld a \n" +
                " inner join tmp_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code \n" +
                " inner join bs_phase_prm e on c.org_code=e.org_code and c.phase_code=e.phase_code \n" +
                " and e.phase_prm_code =:wmsp0017 and e.phase_prm_value =:wmsp0017_val \n" +
                " where a.ld_date between c.bof_date and :aeof_date \n" +
                " group by c.mo_grp,a.mo_code,a.mtrl_code,a.main_code \n" +
                " having sum(a.loss_qty)>0 \n" +
                ") \n" +
                "select a.*,\n" +
                " sum(loss_qty) over(partition by a.mo_code,a.main_code) loss_qty_s, \n" +
                " row_number() over(partition by a.mo_code,a.main_code order by a.mo_code,a.main_code) rw \n" +
                " from tmp_losqty a \n";
        List<List<String>> moGrpCodeGroup=(List<List<String>>)lowParams.getObject("is_appoint_mo_grp_group",List.class);
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code","wmsp0017","abof_date","aeof_date"});
        queryParams.setString("wmsp0017_val",String.valueOf(1));
        for(List<String> moGrpCodes: moGrpCodeGroup){
            queryParams.setObject("mo_grp_list",moGrpCodes);
            tmpLosQtyData.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        return tmpLosQtyData;
    }
    /**
     *  merge_lower_query2
     * @param lowParams
     * @return
     */
    protected DataTable getTmpMergeLowerNoAppointData(DataRow lowParams){
        //step 2 合并料预警 指定领料配置项非0的工单 领料数和合并数据
        //step 2.1 查询符合的基础领料数据
        DataTable tmpTn=getTmpTnNoAppointData(lowParams);
        String[] moMtrlMainKeyArr={"mo_code","mtrl_code","main_code"};
        String[] moMainKeyArr={"mo_code","main_code"};
        lowParams.setObject("tmp_tn_group",BsUtils.dataTableConvertDataRow(tmpTn, moMtrlMainKeyArr));
        DataRow tmpTnGroupByMain=BsUtils.dataTableConvertDataRow(tmpTn, moMainKeyArr);
        lowParams.setObject("tmp_tn_group_by_main",tmpTnGroupByMain);
        //step 2.2 查询合并后的在制数据
        DataTable tmpMergeMp=getTmpMergeMpNoAppointData(lowParams);
        //step 2.3 查询合并后已废数
        DataTable tmpMergeLossQty=getTmpMergeLossQtyNoAppointData(lowParams);
        //step 2.4 查询合并后需求数
        DataTable tmpMergeLower=new DataTable();
        DataTable tmpGrp=new DataTable();
        tmpTnGroupByMain.forEach((k,v) -> {
            List<DataRowImpl> list=(List<DataRowImpl>)v;
            DataRow tnRow=list.get(0);
            // The first row of each order and main material is enough, since tn_qty_s is already
            // that pair's total; adding it once per pair avoids double counting.
            String keys=BsUtils.getKey(tnRow,new String[]{"opt_mo","this_main_code"});
            DataRow grpRow=(DataRow)tmpGrp.stream().filter(r -> keys.equals(BsUtils.getKey(r,moMainKeyArr))).findFirst().orElse(null);
            if(null!=grpRow){
                addSelfNumeric(grpRow,"tn_qty_s",tnRow.getNumeric("tn_qty_s"));
            }else{
                DataRowImpl addRow=BsUtils.deepCopyColumnValueRow(tnRow,new String[]{"tn_qty_s"});
                addRow.setNumeric("dosage",tnRow.getNumeric("max_dosage"));
                addRow.setString("mo_code",tnRow.getString("opt_mo"));
                addRow.setString("main_code",tnRow.getString("this_main_code"));
                tmpGrp.add(addRow);
            }
        });

        DataRow tmpMergeMpGroup=BsUtils.dataTableConvertDataRow(tmpMergeMp, moMainKeyArr);
        DataRow tmpMergeLossQtyGroup=BsUtils.dataTableConvertDataRow(tmpMergeLossQty, moMainKeyArr);
        tmpGrp.forEach(row -> {
            String keys=BsUtils.getKey(row,moMainKeyArr);
            DataRowImpl addRow=BsUtils.deepCopyColumnValueRow(row,new String[]{"mo_code","main_code","tn_qty_s"});
            addRow.setNumeric("mp_qty",BigDecimal.ZERO);
            addRow.setNumeric("lpncn",BigDecimal.ZERO);
            addRow.setNumeric("remain_qty",BigDecimal.ZERO);
            addRow.setNumeric("loss_qty",BigDecimal.ZERO);
            if(tmpMergeMpGroup.exists(keys)){
                List<DataRowImpl> mpList=(List<DataRowImpl>)tmpMergeMpGroup.getObject(keys,List.class);
                BsUtils.setColumnCodeAndValueFromRow(addRow,mpList.get(0),new String[]{"mp_qty","lpncn","remain_qty"});
            }
            if(tmpMergeLossQtyGroup.exists(keys)){
                List<DataRowImpl> losList=(List<DataRowImpl>)tmpMergeLossQtyGroup.getObject(keys,List.class);
                BsUtils.setColumnCodeAndValueFromRow(addRow,losList.get(0),new String[]{"loss_qty"});
            }
            // 计算all_board
            BigDecimal mpQty = addRow.getNumeric("mp_qty");
            BigDecimal lossQty = addRow.getNumeric("loss_qty");
            BigDecimal dosage = row.getNumeric("dosage");
            BigDecimal allBoard = NumberUtils.divide(NumberUtils.subtract(mpQty, lossQty), dosage);
            addRow.setNumeric("all_board",allBoard);
            tmpMergeLower.add(addRow);
        });
        lowParams.remove(new String[]{"tmp_tn_group","tmp_tn_group_by_main"});
        lowParams.setObject("tmp_tn_no_appoint_data",tmpTn);
        return tmpMergeLower;
    }

    /**
     * Adds over-issued scrap that matches a requisition row onto the row's opt_mo and
     * this_main_code; the first requisition row decides the target.
     */
    protected DataTable getTmpMergeLossQtyNoAppointData(DataRow lowParams){
        DataTable tmpMergeLossQtyData=new DataTable();
        DataTable tmpLosQtyData=getTmpLosQtyNoAppointData(lowParams);
        DataRow tmpOverMtrlRow=lowParams.getObject("tmp_over_mtrl_row",DataRow.class);
        String[] overMtrlKeyArr={"mo_code","mtrl_code"};
        String[] moMtrlMainKeyArr={"mo_code","mtrl_code","main_code"};
        String[] moMainKeyArr={"mo_code","main_code"};
        DataRow tmpTnGroup=lowParams.getObject("tmp_tn_group",DataRow.class);
        DataRow tmpTnGroupByMain=lowParams.getObject("tmp_tn_group_by_main",DataRow.class);
        tmpLosQtyData.forEach(row -> {
            if(tmpOverMtrlRow.notExists(BsUtils.getKey(row,overMtrlKeyArr))){
                return;
            }
            if(tmpTnGroup.notExists(BsUtils.getKey(row,moMtrlMainKeyArr))){
                return;
            }
            List<DataRowImpl> drMoList=(List<DataRowImpl>)tmpTnGroup.getObject(BsUtils.getKey(row,moMtrlMainKeyArr),List.class);
            //任取一个工单
            DataRowImpl drMo=drMoList.get(0);
            String drMoKeys=BsUtils.getKey(drMo,new String[]{"opt_mo","this_main_code"});
            DataRow losRow=(DataRow)tmpMergeLossQtyData.stream().filter(r -> drMoKeys.equals(BsUtils.getKey(r,moMainKeyArr))).findFirst().orElse(null);
            if(null!=losRow){
                addSelfNumeric(losRow,"loss_qty",row.getNumeric("loss_qty"));
            }else{
                DataRowImpl addRow=BsUtils.deepCopyColumnValueRow(row,new String[]{"loss_qty"});
                addRow.setString("mo_code",drMo.getString("opt_mo"));
                addRow.setString("main_code",drMo.getString("this_main_code"));
                tmpMergeLossQtyData.add(addRow);
            }
        });
        return tmpMergeLossQtyData;
    }

    /**
     *  merge_lower_query8
     * @param lowParams
     * @return
     */
    protected DataTable getTmpLosQtyNoAppointData(DataRow lowParams){
        DataTable tmpLosQtyData=new DataTable();
        String querySql="with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp,a.phase_code, \n" +
                " max(case when mo_stat in (2,3) then mo_code else null end) over(partition by a.mo_grp) opt_mo, \n" +
                " min(a.created_date) over() bof_date \n" +
                " from bs_mo a \n" +
                " where a.org_code =:org_code \n" +
                " and a.is_over ='n' \n" +
                " and a.mo_grp in (:mo_grp_list) \n" +
                ") \n" +
                "select c.mo_grp,a.mo_code,a.mtrl_code,a.main_code,sum(a.loss_qty) loss_qty \n" +
                " from mes_mo_mtrl_ld a\n" +
                " inner join tmp_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code \n" +
                " inner join bs_phase_prm e on c.org_code=e.org_code and c.phase_code=e.phase_code  and e.phase_prm_code=:wmsp0017 and e.phase_prm_value =:wmsp0017_val \n" +
                " where a.ld_date between c.bof_date and :aeof_date \n" +
                " group by c.mo_grp,a.mo_code,a.mtrl_code,a.main_code \n" +
                " having sum(a.loss_qty)>0 \n";
        List<List<String>> moGrpCodeGroup=(List<List<String>>)lowParams.getObject("no_appoint_mo_grp_group",List.class);
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code","wmsp0017","abof_date","aeof_date"});
        queryParams.setString("wmsp0017_val",String.valueOf(1));
        for(List<String> moGrpCodes: moGrpCodeGroup){
            queryParams.setObject("mo_grp_list",moGrpCodes);
            tmpLosQtyData.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        return tmpLosQtyData;
    }
    /**
     *  merge_lower_query7
     * @param lowParams
     * @return
     */
    protected DataTable getTmpMergeMpNoAppointData(DataRow lowParams){
        DataTable tmpMp=getTmpMpNoAppointData(lowParams);
        String[] moMtrlMainKeyArr={"mo_code","mtrl_code","main_code"};
        String[] moMainKeyArr={"mo_code","main_code"};
        DataRow tmpTnGroup=lowParams.getObject("tmp_tn_group",DataRow.class);
        DataTable tmpMergeMp=new DataTable();
        tmpMp.forEach(row -> {
            if(tmpTnGroup.notExists(BsUtils.getKey(row,moMtrlMainKeyArr))){
                return;
            }
            List<DataRowImpl> drMoList=(List<DataRowImpl>)tmpTnGroup.getObject(BsUtils.getKey(row,moMtrlMainKeyArr),List.class);
            //任取一个工单
            DataRowImpl drMo=drMoList.get(0);
            String drMoKeys=BsUtils.getKey(drMo,new String[]{"opt_mo","this_main_code"});
            DataRow mpRow=(DataRow)tmpMergeMp.stream().filter(r -> drMoKeys.equals(BsUtils.getKey(r,moMainKeyArr))).findFirst().orElse(null);
            if(null!=mpRow){
                addSelfNumeric(mpRow,"mp_qty",row.getNumeric("mp_qty"));
                addSelfNumeric(mpRow,"lpncn",row.getNumeric("lpncn"));
                addSelfNumeric(mpRow,"remain_qty",row.getNumeric("remain_qty"));
            }else{
                DataRowImpl addRow=BsUtils.deepCopyColumnValueRow(row,new String[]{"mp_qty","lpncn","remain_qty"});
                addRow.setString("mo_code",drMo.getString("opt_mo"));
                addRow.setString("main_code",drMo.getString("this_main_code"));
                tmpMergeMp.add(addRow);
            }
        });
        return tmpMergeMp;
    }

    /**
     *  merge_lower_query4
     * @param lowParams
     * @return
     */
    protected DataTable getTmpMpNoAppointData(DataRow lowParams){
        String querySql="with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp, \n" +
                " max(case when mo_stat in (2,3) then mo_code else null end) over(partition by a.mo_grp) opt_mo \n" +
                " from bs_mo a \n" +
                " where a.org_code =:org_code \n" +
                " and a.is_over ='n' \n" +
                " and a.mo_grp in (:mo_grp_list) \n" +
                ") \n" +
                "select c.mo_grp,c.mo_code,c.opt_mo,a.mtrl_code,a.main_code, \n" +
                " sum(a.lpn_init_qty-a.bk_qty) mp_qty, \n" +
                " sum(case when a.lpn_mp_stat=1 then 1 else 0 end) lpncn, \n" +
                " sum(case when a.lpn_mp_stat=1 then a.remain_qty else 0 end) remain_qty \n" +
                " from bs_mn_lpn a \n" +
                " inner join tmp_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n" +
                " group by c.mo_grp,c.mo_code,c.opt_mo,a.mtrl_code,a.main_code \n";
        List<List<String>> moGrpCodeGroup=(List<List<String>>)lowParams.getObject("no_appoint_mo_grp_group",List.class);
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code"});
        DataTable tmpMpData=new DataTable();
        for(List<String> moGrpCodes : moGrpCodeGroup){
            queryParams.setObject("mo_grp_list",moGrpCodes);
            tmpMpData.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        return tmpMpData;
    }

    /**
     *  merge_lower_query1
     * @param lowParams
     * @return
     */
    protected DataTable getTmpTnNoAppointData(DataRow lowParams){
        String querySql=" with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp,b.bom_side,a.wplan_code, \n" +
                " max(case when  a.mo_stat in (2,3) then a.mo_code else null end) over(partition by a.mo_grp) opt_mo, \n" +
                " min(a.created_date) over() bof_date \n" +
                " from bs_mo a \n" +
                " inner join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                " where a.org_code =:org_code \n" +
                " and a.is_over ='n' \n" +
                " and a.mo_grp in (:mo_grp_list) \n" +
                "), \n" +
                "tmp_prw as ( \n" +
                " select a.mn_code ,a.mtrl_code \n" +
                " from bs_mn_opts a \n" +
                " inner join tmp_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code \n" +
                " inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code \n" +
                " where a.sku_mn_qty > 0 \n" +
                " and c.is_use_sku ='y' \n" +
                " and exists(select 1 \n" +
                " from bs_mtrl_sku_dt x \n" +
                " inner join bs_sku_type_hd y on x.org_code=y.org_code \n" +
                " and x.sku_type_code=y.sku_type_code and y.sku_type_spcl=2 \n" +
                " where a.org_code=x.org_code \n" +
                " and a.mtrl_code=x.mtrl_code \n" +
                " and a.sku_code=x.sku_code) \n" +
                " and exists(select 1 from bs_mo_mtrlloc x where x.org_code=a.org_code \n" +
                " and x.mo_code=a.mn_code and x.mtrl_code=a.mtrl_code and x.sku_code=a.sku_code \n" +
                " and x.created_date between b.bof_date and :aeof_date \n" +
                ") \n" +
                " group by a.mn_code,a.mtrl_code \n" +
                "), \n" +
                "tmp_allmn as( \n" +
                " select c.*,a.mtrl_code,a.main_code,a.tn_qty, \n" +
                " sum(a.tn_qty) over(partition by a.mn_code,a.main_code) tn_qty_s, \n" +
                " max(a.not_merge) over(partition by a.mn_code,a.main_code) not_merge, \n" +
                " max(a.dosage) over(partition by a.mn_code,a.main_code) dosage,b.mtrl_spcl, \n" +
                " max(case when d.mn_code is null then 0 else 1 end) over(partition by a.mn_code,a.main_code) prw_tag \n" +
                " from bs_mn_mtrl a \n" +
                " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                " inner join tmp_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n" +
                " left join  tmp_prw d on a.mn_code=d.mn_code and a.mtrl_code=d.mtrl_code \n" +
                " where a.created_date between c.bof_date and :aeof_date \n" +
                "), \n" +
                "tmp_tn as ( \n" +
                " select a.*,b.main_code this_main_code, 1 merge_tag \n" +
                " from tmp_allmn a \n" +
                " inner join ( \n" +
                " select mo_grp,mo_code,mtrl_code,max(main_code) main_code, \n" +
                " mtrl_spcl,bom_side,prw_tag,wplan_code \n" +
                " from tmp_allmn \n" +
                " where mo_code=opt_mo \n" +
                " and not_merge ='n' \n" +
                " group by mo_grp,mo_code,mtrl_code,mtrl_spcl,bom_side,prw_tag,wplan_code \n" +
                ") b on a.mo_grp=b.mo_grp and a.mtrl_code=b.mtrl_code \n" +
                " where a.mo_code<>b.mo_code\n" +
                " and a.not_merge='n'\n" +
                " and 1=case when a.prw_tag=1 or b.prw_tag=1 then 0 \n" +
                " when b.mtrl_spcl=1 then 1 \n" +
                " when b.mtrl_spcl=4 and (b.bom_side=0 or b.wplan_code is null) and (a.bom_side=0 or a.wplan_code is null) then 1 \n" +
                " else 0 end \n" +
                " union all \n" +
                "select a.*,main_code, \n" +
                " max(case when prw_tag=1 or mtrl_spcl=4 and bom_side in(1,2) \n" +
                " and wplan_code is not null or not_merge='y' then 0 else 1 end) over(partition by mo_code,main_code) merge_tag \n" +
                " from tmp_allmn a where mo_code = opt_mo \n" +
                ") \n" +
                "select a.* , \n" +
                " max(case when mo_code=opt_mo then dosage else 0 end) over(partition by opt_mo,this_main_code) max_dosage \n" +
                " from tmp_tn a \n";
        //合并料预警查询非指定领料工单
        List<List<String>> moGrpGroup=(List<List<String>>)lowParams.getObject("no_appoint_mo_grp_group",List.class);
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code","abof_date","aeof_date"});
        DataTable tmpTnData=new DataTable();
        for(List<String> moGrpCodes : moGrpGroup){
            queryParams.setObject("mo_grp_list",moGrpCodes);
            tmpTnData.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        return tmpTnData;
    }
    /**
     * 获取可轨道跟不可轨道紫外物料基础信息
     * @return
     */
    protected DataTable getTmpForBitSkuData(DataRow lowParams){
        DataTable tmpForBitSkuData=new DataTable();
        DataTable tmpSkuTnData=new DataTable();
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code","abof_date","aeof_date"});
        if(lowParams.existsAndNotEmpty("all_mo_grp_group")){
            List<List<String>> moGrpGroup=(List<List<String>>)lowParams.getObject("all_mo_grp_group",List.class);
            for(List<String> moGrpCodes : moGrpGroup){
                queryParams.setObject("mo_grp_list",moGrpCodes);
                tmpSkuTnData.mergeDataTable(masterDaoHelper.select(getQueryTmpSkuTnSql("mo_grp"),queryParams));
            }
        }
        if(lowParams.existsAndNotEmpty("mo_grp_is_empty_mocode_group")){
            List<List<String>> moCodeGroup=(List<List<String>>)lowParams.getObject("mo_grp_is_empty_mocode_group",List.class);
            for(List<String> moCodes : moCodeGroup){
                queryParams.setObject("mo_code_list",moCodes);
                tmpSkuTnData.mergeDataTable(masterDaoHelper.select(getQueryTmpSkuTnSql("mo_code"),queryParams));
            }
        }
        // With no SKU rows, the empty query table itself is returned.
        if(tmpSkuTnData.isEmpty()){
            return tmpSkuTnData;
        }
        DataTable tmpGrp=new DataTable();
        DataRow tmpOverMtrlRow=lowParams.getObject("tmp_over_mtrl_row",DataRow.class);
        DataTable tmpTn=lowParams.getObject("tmp_tn",DataTable.class);
        DataRow tmpTnGroupRow=BsUtils.dataTableConvertDataRow(tmpTn,MO_MTRL_MAIN_CODE_ARR);
        Collection<DataRowImpl> delList=tmpSkuTnData.subRows(row -> {
            int overFlg=0;
            if(tmpOverMtrlRow.exists(BsUtils.getKey(row,MO_MTRL_CODE_ARR))){
                overFlg=1;
            }
            boolean moGrpIsEmpty=row.notExistsOrIsEmpty("mo_grp");
            boolean notOverFlag=0 == overFlg;
            //是否有足够工单数量
            BigDecimal skuMnQty = row.getNumeric("sku_mn_qty");
            BigDecimal mpQty = row.getNumeric("mp_qty");
            boolean skuIsEnoughFlag = NumberUtils.greaterEqual(mpQty, skuMnQty);
            DataRowImpl addRow=BsUtils.deepCopyColumnValueRow(row,new String[]{"mo_code","mtrl_code","sku_code"});
            if(moGrpIsEmpty&&notOverFlag&&skuIsEnoughFlag){
                //满足条件的直接保留到最终表中
                tmpForBitSkuData.add(addRow);
                return true;
            }
            //工单组为空，不参与合并
            if(moGrpIsEmpty){
                return true;
            }
            //不满足条件的可能待合并，那么要看是否可合并
            if(tmpTnGroupRow.notExists(BsUtils.getKey(row,MO_MTRL_MAIN_CODE_ARR))){
                return true;
            }
            List<DataRowImpl> dsTn=(List<DataRowImpl>)tmpTnGroupRow.getObject(BsUtils.getKey(row,MO_MTRL_MAIN_CODE_ARR),List.class);
            //只会有一条领料数据
            DataRow dsTnRow=dsTn.get(0);
            //不合并的直接判断是否满足条件即可
            if(MERGE_TAG_NO == dsTnRow.getInt("merge_tag")&&skuIsEnoughFlag&&notOverFlag){
                tmpForBitSkuData.add(addRow);
                return true;
            }
            //其余的要看是否可合并
            String grpKeys=BsUtils.getKey(row,GRP_MTRL_SKU_CODE_ARR);
            DataRow grpRow=(DataRow)tmpGrp.stream().filter(item -> grpKeys.equals(BsUtils.getKey(item,GRP_MTRL_SKU_CODE_ARR))).findFirst().orElse(null);
            if(null!=grpRow){
                //合并的话不满足上面条件的全部累加sku_mn_qty
                addSelfNumeric(grpRow,"sku_mn_qty",skuMnQty);
                addSelfNumeric(grpRow,"mp_qty",mpQty);
            }else{
                DataRowImpl addGrpRow=BsUtils.deepCopyColumnValueRow(row,new String[]{"mo_grp","mtrl_code","sku_code"});
                addGrpRow.setNumeric("sku_mn_qty",skuMnQty);
                addGrpRow.setNumeric("mp_qty",mpQty);
                // The over-issue flag of a pool comes from its first row only.
                addGrpRow.setInt("over_flg",overFlg);
                tmpGrp.add(addGrpRow);
            }
            return false;
        });
        //tmpSkuTnData中只留下待合并的数据
        tmpSkuTnData.remove(delList);
        DataRow tmpSkuTnRow=BsUtils.dataTableConvertDataRow(tmpSkuTnData,GRP_MTRL_SKU_CODE_ARR);
        tmpGrp.forEach(row -> {
            if(OVER_FLG_YES == row.getInt("over_flg")){
                //合并后超发直接跳过
                return;
            }
            String rowKeys=BsUtils.getKey(row,GRP_MTRL_SKU_CODE_ARR);
            if(tmpSkuTnRow.notExists(rowKeys)){
                return;
            }
            if(NumberUtils.less(row.getNumeric("mp_qty"),row.getNumeric("sku_mn_qty"))){
                return;
            }
            List<DataRowImpl> dsTn=(List<DataRowImpl>)tmpSkuTnRow.getObject(rowKeys,List.class);
            tmpForBitSkuData.addRows(dsTn);
        });
        return tmpForBitSkuData;
    }

    /**
     * Builds the SKU requisition and in-process query, filtered either by group (flag "mo_grp") or
     * by order codes. Rows with an empty or '-' SKU are excluded, and a missing in-process total
     * becomes 0.
     */
    protected String getQueryTmpSkuTnSql(String queryFlag){
        StringBuilder querySql=new StringBuilder();
        querySql.append("with tmp_mo as( \n");
        querySql.append(" select a.org_code, a.mo_code, a.mo_stat, a.mo_grp, min(a.created_date) over() bof_date \n");
        querySql.append(" from bs_mo a \n");
        querySql.append(" where a.org_code =:org_code \n");
        querySql.append(" and a.is_over ='n' \n");
        querySql.append(" and ( \n");
        if("mo_grp".equals(queryFlag)){
            querySql.append(" a.mo_grp in (:mo_grp_list ) \n");
        }else{
            querySql.append(" a.mo_code in (:mo_code_list ) \n");
        }
        querySql.append(")");
        querySql.append("),");
        querySql.append("tmp_sku_tn as ( \n");
        querySql.append(" select a.mn_code mo_code, a.mtrl_code, d.main_code, a.sku_code, sum(a.sku_mn_qty) sku_mn_qty, \n");
        querySql.append(" max( \n");
        querySql.append(" case when exists \n");
        querySql.append(" (select 1 \n");
        querySql.append(" from bs_mtrl_sku_dt x \n");
        querySql.append(" inner join bs_sku_type_hd y on x.org_code = y.org_code \n");
        querySql.append(" and x.sku_type_code = y.sku_type_code and y.sku_type_spcl = 2 \n");
        querySql.append(" where a.org_code = x.org_code and a.mtrl_code = x.mtrl_code \n");
        querySql.append(" and a.sku_code = x.sku_code)then 1 else 0 end) prework_tag \n");
        querySql.append(" from bs_mn_opts a \n");
        querySql.append(" inner join tmp_mo b on a.org_code = b.org_code and a.mn_code = b.mo_code \n");
        querySql.append(" inner join bs_mtrl c on a.org_code = c.org_code and a.mtrl_code = c.mtrl_code \n");
        querySql.append(" inner join bs_mn_mtrl d on a.org_code = d.org_code and a.mn_code = d.mn_code and a.seq = d.seq \n");
        querySql.append(" where a.sku_mn_qty > 0 and c.is_use_sku ='y' \n");
        querySql.append(" and case when a.sku_code is null or a.sku_code='' then N'-' else a.sku_code end <> '-' \n");
        querySql.append(" and exists (select 1 from bs_mo_mtrlloc x where x.org_code = a.org_code \n");
        querySql.append(" and x.mo_code = a.mn_code and x.mtrl_code = a.mtrl_code and x.sku_code = a.sku_code \n");
        querySql.append(" and x.created_date between b.bof_date and :aeof_date \n");
        querySql.append(") \n");
        querySql.append(" group by a.mn_code, a.mtrl_code, d.main_code, a.sku_code \n");
        querySql.append(" ), \n");
        querySql.append("tmp_sku_bl as ( \n");
        querySql.append(" select a.mn_code mo_code, a.mtrl_code, a.main_code, a.sku_code, \n");
        querySql.append(" sum(a.lpn_init_qty - a.bk_qty) mp_qty \n");
        querySql.append(" from bs_mn_lpn a \n");
        querySql.append(" inner join tmp_mo b on a.org_code = b.org_code and a.mn_code = b.mo_code \n");
        querySql.append(" where exists (select 1 from tmp_sku_tn x where a.mn_code = x.mo_code \n");
        querySql.append(" and a.mtrl_code = x.mtrl_code and a.sku_code = x.sku_code) \n");
        querySql.append(" and a.mn_out_date between b.bof_date and :aeof_date \n");
        querySql.append(" group by a.mn_code, a.mtrl_code, a.main_code, a.sku_code \n");
        querySql.append(" ) \n");
        querySql.append("select a.*,case when b.mp_qty is null then 0 else b.mp_qty end mp_qty \n");
        querySql.append(" from tmp_sku_tn a \n");
        querySql.append(" left join tmp_sku_bl b on a.mo_code = b.mo_code and a.mtrl_code = b.mtrl_code \n");
        querySql.append(" and a.sku_code = b.sku_code and a.main_code = b.main_code \n");
        return querySql.toString();
    }

    /**
     * 获取工单下所有料库位信息
     * @param lowParams
     * @return
     */
    protected DataTable getTmpAllLocData(DataRow lowParams){
        DataTable tmpAllLocData=new DataTable();
        //查询工单料站表
        String querySql="select a.mo_code,a.mtrl_code,a.main_code,a.dev_code,a.sub_code,a.pos_code,a.dosage,a.wp_code, \n" +
                " a.pos_type,b.pack_qty,b.mtrl_lev,b.mg_type, \n" +
                " a.sku_code,a.is_main,a.fed_desc,b.mtrl_spcl,b.mtrl_name,b.mtrl_desc,a.pl_code,p.pl_name, \n" +
                " max(a.locgrp_flag) over(partition by a.mo_code,a.main_code) locgrp_flag, \n" +
                " sum(case when a.is_main=N'y' then 1 else 0 end) over(partition by a.mo_code,a.main_code) pos_num,\n" +
                " sum(case when a.is_main=N'y' then dosage else 0 end) over(partition by a.mo_code,a.main_code) dosage_s, \n" +
                " max(case when a.pos_type in (1,3) then 1 else 0 end) over(partition by a.mo_code,a.main_code)+ \n" +
                " max(case when a.pos_type in (2) then 1 else 0 end) over(partition by a.mo_code,a.main_code) mix_pos, \n" +
                " case when a.pos_type in (1,3) then c.is_prod_scan else N'y' end is_prod_scan,e.pos_seq \n" +
                " from bs_mo_mtrlloc a \n" +
                " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                " left join mes_mo_sub_scan c on a.org_code=c.org_code and a.mo_code=c.mo_code \n" +
                " and a.dev_code=c.dev_code and a.sub_code=c.sub_code \n" +
                " left join bs_dev d on a.org_code=d.org_code and a.dev_code=d.dev_code \n" +
                " left join bs_dev_md_pos e on d.org_code=e.org_code and d.dmd_code=e.dmd_code \n" +
                " and a.sub_code=e.sub_code and a.pos_code=e.pos_code \n" +
                " left join bs_pl p on a.org_code = p.org_code and a.pl_code = p.pl_code \n" +
                " where a.org_code=:org_code \n" +
                " and a.mo_code in (:mo_code_list) \n" +
                " and a.created_date between :abof_date and :aeof_date \n" +
                " and b.mtrl_spcl in (1,4) \n" +
                " order by a.mo_code,a.main_code,a.dev_code,a.sub_code,e.pos_seq \n";
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code","abof_date","aeof_date"});
        List<List<String>> moCodeGroup=(List<List<String>>) lowParams.getObject("mo_code_group",List.class);
        for(List<String> moCodes : moCodeGroup){
            queryParams.setObject("mo_code_list",moCodes);
            tmpAllLocData.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        return tmpAllLocData;
    }

    /**
     * 获取异常处理记录
     * @param lowParams
     * @return
     */
    protected DataTable getTmpAlarmLogData(DataRow lowParams){
        DataTable tmpAlarmLogData=new DataTable();
        String querySql=" select mo_code,pl_code,wp_code,wu_code,dev_code,sub_code,pos_code,main_code,pos_type,alarm_bdate \n" +
                " from wms_alarm_log \n" +
                " where 1=1 \n" +
                " and org_code =:org_code \n" +
                " and alarm_log_stat = 0 \n" +
                " and mo_code in (:mo_code_list) \n" +
                " and created_date between :abof_date and :aeof_date \n";
        DataRow queryParams=BsUtils.deepCopyColumnValueRow(lowParams,new String[]{"org_code","abof_date","aeof_date"});
        List<List<String>> moCodeGroup=(List<List<String>>)lowParams.getObject("mo_code_group",List.class);
        for(List<String> moCodes : moCodeGroup){
            queryParams.setObject("mo_code_list",moCodes);
            tmpAlarmLogData.mergeDataTable(masterDaoHelper.select(querySql,queryParams));
        }
        return tmpAlarmLogData;
    }

    /**
     * 是否需要指定领料
     * @param moRow
     * @return
     */
    protected boolean isAppointMtrlNeed(DataRow moRow) {
        //未配置时默认需要指定领料
        if (moRow.existsAndIsEmpty("bsp0001")) {
            return true;
        }
        String bsp0001Prm = moRow.getString("bsp0001");
        // "0" means appointed picking is required, any other integer means it is not, and a
        // non-integer value is treated as required.
        if(CoreUtils.isInteger(bsp0001Prm)){
            return 0 == Integer.parseInt(bsp0001Prm);
        }
        return true;
    }

    /**
     * 获取提前工单PCB板可上线标识
     * @param lowParams
     * @param oldMtrl
     * @return
     */
    private DataRow getMoCanUsePcbTagRow(DataRow lowParams, DataTable oldMtrl) {
        DataRow moCodetCanPcbRow=CaseSensitiveDataRowImpl.create();
        boolean existPcb=oldMtrl.stream().anyMatch(item -> 4 == item.getInt("mtrl_spcl"));
        if(existPcb) {
            List<String> moCodets=oldMtrl.stream().map(item -> item.getString("mo_code_t")).collect(Collectors.toList());
            moCodets.forEach(moCodet -> {
                DataRow queryPcbTagParams = BsUtils.addColumnCodePrefixA(lowParams, new String[]{"org_code"});
                queryPcbTagParams.setObject("amo_code", moCodet);
                DataRow pcbTagRow = bsService.bsGetPcbCanUseTag(queryPcbTagParams);
                moCodetCanPcbRow.setInt(moCodet, pcbTagRow.getInt("pcb_tag"));
            });
        }
        return moCodetCanPcbRow;
    }

    /**
     * 根据查询出的工单table生成定义list
     * @param lowParams
     */
    protected void addLowParamsByTbAllMo(DataRow lowParams){
        List<String> moCodeList=new ArrayList<>(16);
        List<String> phaseCodeList=new ArrayList<>(16);
        DataRow tbAllMoRow=CaseSensitiveDataRowImpl.create();
        DataRow tbAllMoRowForPhase=CaseSensitiveDataRowImpl.create();
        Set<String> isAppointMoGrpSet=new HashSet<>(4);
        Set<String> noAppointMoGrpSet=new HashSet<>(4);
        List<String> moGrpIsEmptyMoCodeList=new ArrayList<>(16);
        DataTable tbAllMo=lowParams.getObject("tb_all_mo",DataTable.class);
        tbAllMo.forEach(moRow -> {
            wmsStrategyService.getPhasePrmGyMtrlWarnTimeStrategy(moRow);
            wmsStrategyService.getPhasePrmLowerWarnIncludeLossQtyStrategy(moRow);
            wmsStrategyService.getPhasePrmCanPasterTimeStatWayStrategy(moRow);
            wmsStrategyService.getPhasePrmMpWarnTimeStrategy(moRow);
            //只有下板的预警才需要
            if(2 == lowParams.getInt("warn_type")) {
                DataRow queryTimeParams = BsUtils.addColumnCodePrefixA(moRow, new String[]{"joined_type", "joined_mult"});
                BigDecimal jtimes = bsService.bsGetBoardTimes(queryTimeParams).getNumeric("jtimes");
                moRow.setNumeric("jtimes", jtimes);
            }
            // Empty is stored as "0", which matches isAppointMtrlNeed's default and decides the
            // appointed set below.
            if(moRow.existsAndIsEmpty("bsp0001")){
                moRow.setString("bsp0001","0");
            }
            String moCode=moRow.getString("mo_code");
            String phaseCode=moRow.getString("phase_code");
            String moGrp=moRow.getString("mo_grp");
            String bsp0001=moRow.getString("bsp0001");
            if(!moCodeList.contains(moCode)){
                moCodeList.add(moRow.getString("mo_code"));
            }
            if(!phaseCodeList.contains(phaseCode)){
                phaseCodeList.add(phaseCode);
            }
            // A group goes to the appointed set for each order with bsp0001 "0", and to the other
            // set otherwise, so a group whose orders differ appears in both. Ungrouped orders are
            // listed separately for the SKU query.
            if(StringUtils.isNotBlank(moGrp)){
                if("0".equals(bsp0001)){
                    isAppointMoGrpSet.add(moGrp);
                }else{
                    noAppointMoGrpSet.add(moGrp);
                }
            }else{
                moGrpIsEmptyMoCodeList.add(moCode);
            }
            tbAllMoRow.setObject(moCode,moRow);
            //每个阶段取第一个工单
            if (tbAllMoRowForPhase.notExists(phaseCode)) {
                tbAllMoRowForPhase.setObject(phaseCode,moRow);
            }

        });
        lowParams.setObject("tb_all_mo_row",tbAllMoRow);
        lowParams.setObject("tb_all_mo_row_for_phase",tbAllMoRowForPhase);
        //查询参数,在所有查询之前就应该添加到集合中
        lowParams.setObject("mo_code_list",moCodeList);
        lowParams.setObject("phase_code_list",phaseCodeList);
        List<String> isAppointMoGrpList=new ArrayList<>(isAppointMoGrpSet);
        List<String> noAppointMoGrpList=new ArrayList<>(noAppointMoGrpSet);
        Set<String> allMoGrpSet=new HashSet<>(isAppointMoGrpList);
        allMoGrpSet.addAll(noAppointMoGrpSet);
        List<String> allMoGrpList=new ArrayList<>(allMoGrpSet);
        lowParams.setObject("mo_code_group",BsUtils.splitList(moCodeList,SPLIT_LIST_SIZE));
        lowParams.setObject("phase_code_group",BsUtils.splitList(phaseCodeList,SPLIT_LIST_SIZE));
        lowParams.setObject("is_appoint_mo_grp_group",BsUtils.splitList(isAppointMoGrpList,SPLIT_LIST_SIZE));
        lowParams.setObject("no_appoint_mo_grp_group",BsUtils.splitList(noAppointMoGrpList,SPLIT_LIST_SIZE));
        lowParams.setObject("all_mo_grp_group",BsUtils.splitList(allMoGrpList,SPLIT_LIST_SIZE));
        lowParams.setObject("mo_grp_is_empty_mocode_group",BsUtils.splitList(moGrpIsEmptyMoCodeList,SPLIT_LIST_SIZE));
        //时间会影响到查询的效率，再根据tbAllMo表查询出最早时间
        Date currentDate=lowParams.getDate("current_date");
        Date bofDate=currentDate;
        Date eofDate=CoreUtils.afterOfDay(currentDate, 3);
        if(tbAllMo.isNotEmpty()){
            bofDate=CoreUtils.beforeOfDay(tbAllMo.get(0).getDate("bof_date"),60);
        }
        lowParams.setDate("abof_date",bofDate);
        lowParams.setDate("aeof_date",eofDate);
    }

    /**
     * A missing or empty value is replaced; otherwise the value is added, so 5 followed by 3 gives
     * 8.
     */
    protected void addSelfNumeric(DataRow dataRow,String columnCode,BigDecimal val){
        if(dataRow.notExistsOrIsEmpty(columnCode)){
            dataRow.setNumeric(columnCode,val);
        }else{
            BigDecimal oldVal=dataRow.getNumeric(columnCode);
            dataRow.setNumeric(columnCode,NumberUtils.add(oldVal,val));
        }
    }

    /**
     * 完全按照PB端的减法进行
     * @param args
     * @return
     */
    protected BigDecimal getDiffQty(final BigDecimal ...args){
        // Subtracts the remaining arguments from the first, left to right: (10, 3, 2) gives 5.
        // Calling it with no arguments throws ArrayIndexOutOfBoundsException.
        BigDecimal result=args[0];
        for(int i=1;i<args.length;i++){
            result=NumberUtils.subtract(result,args[i]);
        }
        return result;
    }

    /**
     * 获取数据 处理空 默认为1处理
     * @param dataRow
     * @param columnCode
     * @return
     */
    protected BigDecimal getNumericDefaultOne(final DataRow dataRow,final String columnCode){
        BigDecimal val = BigDecimal.ONE;
        // A null or empty row, a null value, or a zero value all yield 1, so the result can safely
        // be used as a divisor.
        if(null == dataRow || dataRow.isEmpty() || dataRow.existsAndIsNull(columnCode)){
            return val;
        }
        val = NumberUtils.equal(dataRow.getNumeric(columnCode),BigDecimal.ZERO) ? val : dataRow.getNumeric(columnCode);
        return val;
    }
    protected BigDecimal ifZeroRetrunOne(BigDecimal qty){
        // Divides by 60 and truncates to two decimals; 90 gives 1.50.
        return NumberUtils.divide(qty, 60).setScale(2,RoundingMode.DOWN);
    }

    /**
     * Fails with a formatted business message when the named parameter is not a non-empty
     * collection.
     */
    public void checkCollectionExistAndNotNull(DataRow inParams,String columnCode){
        checkHelper.checkParams(inParams,columnCode,3L);
        Collection<Object> coll=(Collection<Object>)inParams.getObject(columnCode,Collection.class);
        BusinessAssertion.isTrue(CollectionUtils.isNotEmpty(coll), messageHelper.getAsFormat("common.parameter.value.is.null", new Object[]{columnCode}));
    }

    /**
     * Returns the organisations, phases of the requested phase_type, and lines the current user
     * may select. Lines are restricted to the user's line permissions only when at least one
     * permission row exists; otherwise all valid lines of those phases are returned.
     */
    public DataRow getBoardConfigParams(DataRow inParams) {
        checkHelper.checkParams(inParams, "phase_type", 3L);
        DataRow result = DataRowImpl.create();
        DataRow queryParams = DataRowImpl.create();
        queryParams.setInt("phase_type", inParams.getInt("phase_type"));
        queryParams.setString("is_valid", "y");
        queryParams.setInt("ref_obj_type", 1);
        queryParams.setString("ref_obj_code", requestHelper.getUser().getUserCode());
        String querySql = "select org_code,org_name from ims_org where org_code in (:org_list) and is_valid =:is_valid \n";
        queryParams.setObject("org_list", authorityHelper.getWhereOrgList("select"));
        result.setObject("ims_org", masterDaoHelper.select(querySql, queryParams));
        String queryPhaseSql = "select phase_code,phase_name,a.org_code,b.org_name from bs_phase a \n"
                + "left join ims_org b on a.org_code = b.org_code \n"
                + "where a.org_code in (:org_list) \n"
                + "and phase_type =:phase_type and a.is_valid =:is_valid \n";
        DataTable bsPhaseTable = masterDaoHelper.select(queryPhaseSql, queryParams);
        result.setObject("bs_phase", bsPhaseTable);
        StringBuilder queryPlSql = new StringBuilder();
        queryPlSql.append(" select a.pl_code,a.pl_name,a.phase_code,b.phase_name,a.org_code,c.org_name from bs_pl a  \n");
        queryPlSql.append(" left join bs_phase b on a.org_code = b.org_code and a.phase_code =b.phase_code  \n");
        queryPlSql.append(" left join ims_org c on a.org_code = c.org_code  \n");
        queryPlSql.append(" where a.org_code in (:org_list) and a.is_valid =:is_valid and exists \n");
        queryPlSql.append(" (select 1 from bs_phase d where d.org_code = a.org_code \n");
        queryPlSql.append(" and d.phase_code = a.phase_code and d.phase_type =:phase_type) \n");
        String queryPlPowerSql = "select pl_code from bs_pl_power \n"
                + "where org_code in (:org_list)  \n"
                + "and ref_obj_type=:ref_obj_type\n"
                + "and ref_obj_code=:ref_obj_code\n"
                + "and is_valid=:is_valid \n";
        DataRow plPowerRow = masterDaoHelper.selectOne(queryPlPowerSql, queryParams);
        if (plPowerRow != null) {
            queryPlSql.append(" and exists (select 1 from bs_pl_power \n");
            queryPlSql.append(" where bs_pl_power.org_code = a.org_code and bs_pl_power.pl_code=a.pl_code \n");
            queryPlSql.append(" and bs_pl_power.ref_obj_type=:ref_obj_type \n");
            queryPlSql.append(" and bs_pl_power.ref_obj_code=:ref_obj_code and bs_pl_power.is_valid =:is_valid ) \n");
        }
        DataTable bsPlTable = masterDaoHelper.select(queryPlSql.toString(), queryParams);
        result.setObject("bs_pl", bsPlTable);
        return result;
    }

    /**
     * Consumes ds_mo group by group, each group keyed by the organisation, line and phase of the
     * first remaining row, until no rows are left. Every pass removes its group's rows, so the
     * loop terminates. The threshold and the two-per-group limit apply within each group.
     */
    public DataTable getMoLowerData(DataRow inParams) {
        DataTable dsMo = inParams.getObject("ds_mo", DataTable.class);
        DataTable moLowerData = new DataTable();
        while (dsMo.isNotEmpty()) {
            DataRow firstMoRow = dsMo.get(0);
            BigDecimal tempWmsp0022 = getNumericDefault(firstMoRow, "wmsp0022", DEFAULT_WMSP0022);
            if (NumberUtils.lessEqual(tempWmsp0022, BigDecimal.ZERO)) {
                tempWmsp0022 = DEFAULT_WMSP0022;
            }
            BigDecimal awmsp0022 = tempWmsp0022;
            String[] keyColumnArr = new String[]{"org_code", "pl_code", "phase_code"};
            String firstMoRowKey = BsUtils.getKey(firstMoRow, keyColumnArr);
            Collection<DataRowImpl> dsSubMo = dsMo.subRows(o -> {
                String rowKey = BsUtils.getKey(o, keyColumnArr);
                return StringUtils.equals(rowKey, firstMoRowKey);
            });
            dsSubMo.forEach(subMoRow -> {
                Date pbDate = subMoRow.getDate("pbdate");
                int moStat = subMoRow.getInt("mo_stat");
                // Hours until pbdate: millisecond difference / 3,600,000, truncated to four
                // decimals. A pbdate 10 hours ahead gives 10.0000, which exceeds the default
                // threshold of 8, so a stopped order is skipped.
                BigDecimal t2 = new BigDecimal(pbDate.getTime() - masterDaoHelper.getServerDateTime().getTime()).divide(new BigDecimal(3600000), 4, RoundingMode.DOWN);
                //停线或者未绑产线
                boolean isStopWorkOrPlCodeIsEmptyFlag = 5 == moStat || firstMoRow.existsAndIsEmpty("pl_code");
                if (isStopWorkOrPlCodeIsEmptyFlag && NumberUtils.greater(t2, awmsp0022)) {
                    //跳过当前工单
                } else {
                    //未绑产线的全部保留，其余每组最多保留两个
                    if(firstMoRow.existsAndIsEmpty("pl_code")){
                        moLowerData.add(subMoRow);
                    }else{
                        // Counts rows with this key already kept, so at most two rows per
                        // organisation, line and phase are kept.
                        long cn = moLowerData.stream().filter(row -> BsUtils.getKey(row, keyColumnArr).equals(firstMoRowKey)).count();
                        if (cn < 2) {
                            moLowerData.add(subMoRow);
                        }
                    }
                }
            });
            //去掉mo_mp_stat为2的工单
            Collection<DataRowImpl> unFinshList = moLowerData.subRows(dataRow -> dataRow.getInt("mo_mp_stat") != 2);
            moLowerData.clearRows();
            moLowerData.addRows(unFinshList);
            if (BsUtils.checkColumnEquals(inParams, "warn_type", new Object[]{"smt"})) {
                //过滤阶段类型为3且mtrl_mp_stat为3的工单
                Collection<DataRowImpl> delRowList = moLowerData.subRows(item -> item.getInt("phase_type") == 3 && item.getInt("mtrl_mp_stat") == 3);
                moLowerData.remove(delRowList);
            }
            //过滤已处理的
            Collection<DataRowImpl> filterDsMoList = dsMo.subRows(row -> !BsUtils.getKey(row, keyColumnArr).equals(firstMoRowKey));
            dsMo.clearRows();
            dsMo.addRows(filterDsMoList);
        }
        if (BsUtils.checkColumnEquals(inParams, "warn_type", new Object[]{"smt"})) {
            // Orders whose mo_grp is present but empty are checked in chunks of 100 for being
            // transfer targets.
            List<String> moList = moLowerData.stream().filter(item -> item.existsAndIsEmpty("mo_grp")).map(item -> item.getString("mo_code")).distinct().collect(Collectors.toList());
            String sql = "select distinct org_code,mo_code_t from bs_mo_tf where tf_stat=1 and mo_code_t in (:mo_list) ";
            DataTable dsTfData = new DataTable();
            BsUtils.splitList(moList, 100).forEach(g -> {
                DataRow queryParams = DataRowImpl.create();
                queryParams.setObject("mo_list", g);
                dsTfData.mergeDataTable(masterDaoHelper.select(sql, queryParams));
            });
            Set<String> tfMoSet = dsTfData.stream().map(item -> BsUtils.getKey(item, new String[]{"org_code", "mo_code_t"})).collect(Collectors.toSet());
            // Phase type 2 orders with include_pos 1 that are grouped or are transfer targets stay
            // only when the third-step in-process table has rows. A failed lookup is logged and
            // the order is removed.
            Collection<DataRowImpl> delRows = moLowerData.subRows(lowRow -> {
                if(2 != lowRow.getInt("phase_type")){
                    return false;
                }
                if(1 != lowRow.getInt("include_pos")){
                    return false;
                }
                String thisKey = BsUtils.getKey(lowRow, new String[]{"org_code", "mo_code"});
                if(!lowRow.existsAndNotEmpty("mo_grp") && !tfMoSet.contains(thisKey)){
                    return false;
                }
                DataRow queryParams = DataRowImpl.create();
                queryParams.setString("org_code", lowRow.getString("org_code"));
                queryParams.setString("mo_code", lowRow.getString("mo_code"));
                queryParams.setString("return_one", "y");
                try {
                    DataTable mpMnMtrlDtTableForThird = wmsMoMpForSmtFirstByLpnService.getMpMnMtrlDtTableForThird(queryParams);
                    return mpMnMtrlDtTableForThird.isEmpty();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
                return true;
            });
            moLowerData.remove(delRows);
        }
        return moLowerData;
    }

    /**
     * Returns the default when the value is absent, empty, or cannot be read as a number.
     */
    public BigDecimal getNumericDefault(DataRow inParams,String columnCode,BigDecimal defaultVal){
        if(inParams.existsAndNotEmpty(columnCode)){
            try{
                return inParams.getNumeric(columnCode);
            }catch(Exception ex){
                return defaultVal;
            }
        }
        return defaultVal;
    }

    /**
     * 取数值，为空时默认为0
     * @param dataRow
     * @param columnCode
     * @return
     */
    protected static BigDecimal getNumberOrDefaultZero(final DataRow dataRow,final String columnCode){
        return DataRowUtils.getNumericOrDef(dataRow,columnCode,BigDecimal.ZERO);
    }
}
