/*
 * Builds low-stock warnings for production orders. checkBaseParams copies the a-prefixed inputs to
 * the names the queries use. getLowParams loads orders, material locations, demand, prepared-LPN,
 * over-issue and alarm data, and stores them with keyed indexes in one shared lowParams row.
 * getLowWarnData then walks each order's main locations and the ds_hand rows to decide which
 * positions are short, and addLowWarnData turns each hit into one output row per sub location,
 * skipping duplicates. getLowParams must run before getLowWarnData, which reads only the keys it
 * sets. Most queries run once per chunk of order, group or line codes and merge the results.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MES 低位预警
 **/
public class BaseWmsStoreLowWarnForMesService extends BaseWmsStoreLowWarnForSmtService {

    /**
     * Logger named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Full position key columns. They index the prepared, over-issue and alarm rows per position
     * and match locKeyArr in getLowWarnData, so the lookups in getDsBlaFirstRow and the
     * sub-location index agree.
     */
    protected static final String[] M_M_W_W_D_CODE_ARR = new String[]{"mo_code", "main_code", "wp_code", "wu_code", "dev_code"};

    /**
     * Loading order matters. tb_all_mo and addLowParamsByTbAllMo come first because the loaders
     * overridden below read mo_code_group, abof_date and aeof_date from lowParams, and nothing
     * else in this class sets them. Each later step reads what the earlier steps stored, and the
     * returned row is the only state getLowWarnData sees.
     */
    @Override
    protected DataRow getLowParams(DataRow inParams) {
        // The converted row is overlaid with every original input key by addAll, so later code can
        // read either naming.
        DataRow lowParams = BsUtils.removeColumnCodePrefixA(inParams, new String[]{"org_code"});
        lowParams.addAll(inParams);
        Date currentDate = masterDaoHelper.getServerDateTime();

        // 当前时间
        lowParams.setDate("current_date", currentDate);

        // The value equals its own key so getTbAllMoData can bind :bsp0001 as the phase parameter
        // code it joins on.
        lowParams.setString("bsp0001", "bsp0001");

        // Same self-named pattern as bsp0001.
        lowParams.setString("wmsp0017", "wmsp0017");

        // 生产订单一览
        DataTable tbAllMo = this.getTbAllMoData(lowParams);
        lowParams.setObject("tb_all_mo", tbAllMo);
        // 根据工单数据补充参数
        this.addLowParamsByTbAllMo(lowParams);

        // 物料需求数据
        DataTable tmpAllTn = this.getTmpAllTnData(lowParams);
        lowParams.setObject("tmp_all_tn", tmpAllTn);
        // Demand index keyed by MO_MAIN_CODE_ARR. getLowWarnData reads its first row per
        // order+main key, and addLowWarnData reads the full list for the same key.
        lowParams.setObject("tmp_all_tn_row", BsUtils.dataTableConvertDataRow(tmpAllTn, MO_MAIN_CODE_ARR));

        // 所有备料数据
        DataTable tmpAllBl = this.getTmpAllBlData(lowParams);
        lowParams.setObject("tmp_all_bl", tmpAllBl);
        // 所有超领数据
        DataTable tmpAllLd = this.getTmpAllLdData(lowParams);
        lowParams.setObject("tmp_all_ld", tmpAllLd);

        // 超领数据
        DataTable tmpOverMtrl = this.getTmpOverMtrlData(lowParams);
        lowParams.setObject("tmp_over_mtrl", tmpOverMtrl);
        // getLowWarnData treats a non-empty entry in this index as the over-issue flag for the
        // material.
        DataRow tmpOverMtrlRow = BsUtils.dataTableConvertDataRow(tmpOverMtrl, MO_MTRL_CODE_ARR);
        lowParams.setObject("tmp_over_mtrl_row", tmpOverMtrlRow);
        // Store-location lookup, which addLowWarnData reads with the MO_MTRL_CODE_ARR key and an
        // empty-string default.
        lowParams.setObject("tmp_store_loc_row", this.getTmpStoreLocRow(lowParams));

        DataTable tmpGy = this.getTmpGyData(lowParams);
        lowParams.setObject("tmp_gy", tmpGy);
        // getLowWarnData takes the first list entry here for min_tn_qty_t and mp_qty_t, and sets
        // gy_tag 0 when one exists.
        DataRow tmpGyRow = BsUtils.dataTableConvertDataRow(tmpGy, MO_MTRL_CODE_ARR);
        lowParams.setObject("tmp_gy_row", tmpGyRow);
        lowParams.setObject("tmp_for_bit_pcb", DataRowImpl.create());

        // 物料合并后合并数据
        DataTable tmpMergeLowerIsAppoint = this.getTmpMergeLowerIsAppointData(lowParams);
        DataTable tmpMergeLowerNoAppoint = this.getTmpMergeLowerNoAppointData(lowParams);
        DataTable tmpTn = new DataTable();
        // Each part is merged only when present and non-empty, so tmp_tn is always a table, empty
        // when neither part exists.
        if (lowParams.existsAndNotEmpty("tmp_tn_is_appoint_data")) {
            tmpTn.mergeDataTable(lowParams.getObject("tmp_tn_is_appoint_data", DataTable.class));
        }
        if (lowParams.existsAndNotEmpty("tmp_tn_no_appoint_data")) {
            tmpTn.mergeDataTable(lowParams.getObject("tmp_tn_no_appoint_data", DataTable.class));
        }
        lowParams.setObject("tmp_tn", tmpTn);
        lowParams.setObject("tmp_merge_lower", tmpMergeLowerIsAppoint.mergeDataTable(tmpMergeLowerNoAppoint));
        // Index by MO_MAIN_CODE_ARR. getLowWarnData takes tn_qty_s, mp_qty and loss_qty from its
        // first row to decide whether the order+main material has already been over-issued.
        lowParams.setObject("tmp_merge_lower_row", BsUtils.dataTableConvertDataRow(tmpMergeLowerIsAppoint, MO_MAIN_CODE_ARR));

        // bit_sku
        DataTable tmpForBitSku = this.getTmpForBitSkuData(lowParams);
        // Keyed on mo_code, mtrl_code and sku_code. addLowWarnData skips a sub location with a
        // sku_code whose key already exists here.
        DataRow tmpForBitSkuRow = BsUtils.dataTableConvertDataRow(tmpForBitSku, new String[]{"mo_code", "mtrl_code", "sku_code"});
        lowParams.setObject("tmp_for_bit_sku", tmpForBitSku);
        lowParams.setObject("bit_sku", tmpForBitSkuRow);

        // 坐标数据
        DataTable tmpAllLoc = this.getTmpAllLocData(lowParams);
        lowParams.setObject("tmp_all_loc", tmpAllLoc);

        // Four groupings of location rows are built in one pass: by mo_code, by M_M_D_CODE_ARR
        // key, by M_M_D_S_P_CODE_ARR key, and a main-only list by mo_code.
        DataRow tmpLocForMo = CaseSensitiveDataRowImpl.create();
        DataRow tmpMainLocForMo = CaseSensitiveDataRowImpl.create();

        DataRow tmpLocForMmd = CaseSensitiveDataRowImpl.create();
        DataRow tmpLocForMmdsp = CaseSensitiveDataRowImpl.create();
        tmpAllLoc.forEach(locRow -> {
            String moKey = locRow.getString("mo_code");
            String mmdKey = BsUtils.getKey(locRow, M_M_D_CODE_ARR);
            String mmdspKey = BsUtils.getKey(locRow, M_M_D_S_P_CODE_ARR);

            // The list is written back after each add, so the first row for a key creates the
            // entry.
            List<DataRowImpl> moList = this.getListRowsForRow(tmpLocForMo, moKey);
            moList.add(locRow);
            tmpLocForMo.setObject(moKey, moList);

            List<DataRowImpl> mmdList = this.getListRowsForRow(tmpLocForMmd, mmdKey);
            mmdList.add(locRow);
            tmpLocForMmd.setObject(mmdKey, mmdList);

            List<DataRowImpl> mmdspList = this.getListRowsForRow(tmpLocForMmdsp, mmdspKey);
            mmdspList.add(locRow);
            tmpLocForMmdsp.setObject(mmdspKey, mmdspList);

            // The main-only list is stored even when this row is not main, so every order with
            // locations gets an entry. An order whose locations are all non-main ends with an
            // empty list, and getLowWarnData skips it.
            List<DataRowImpl> mainList = this.getListRowsForRow(tmpMainLocForMo, moKey);
            if ("y".equals(locRow.getString("is_main"))) {
                mainList.add(locRow);
            }
            tmpMainLocForMo.setObject(moKey, mainList);
        });
        lowParams.setObject("tmp_loc_for_mo", tmpLocForMo);
        lowParams.setObject("tmp_main_loc_for_mo", tmpMainLocForMo);
        lowParams.setObject("tmp_loc_for_m_m_d", tmpLocForMmd);
        lowParams.setObject("tmp_loc_for_m_m_d_s_p", tmpLocForMmdsp);

        // 报警日志数据
        DataTable tmpAlarmLog = this.getTmpAlarmLogData(lowParams);
        lowParams.setObject("tmp_alarm_log", tmpAlarmLog);

        // Rows for the second pass of getLowWarnData, which warns for each one whose order and
        // position are found.
        DataTable dsHand = this.getDsHandData(lowParams);
        lowParams.setObject("ds_hand", dsHand);

        // 超领
        DataRow tmpAllLdRow = CaseSensitiveDataRowImpl.create();
        // Over-issue index with two keys per row; the first row wins for each key. The order+main
        // key holds a copy with pos_loss_qty and pos_remain_qty zeroed, and the position key holds
        // the row itself. Example: rows exist for order M, main X at devices D1 and D2. A lookup
        // for D1 returns D1's own figures. A location at D3 falls back to the copy and sees
        // loss_qty_s and remain_qty_s for M and X, but zero position quantities.
        tmpAllLd.forEach(ldRow -> {
            String moMainCodeKey = BsUtils.getKey(ldRow, MO_MAIN_CODE_ARR);
            String mmwwdKey = BsUtils.getKey(ldRow, M_M_W_W_D_CODE_ARR);
            if (tmpAllLdRow.notExists(moMainCodeKey)) {
                DataRow copyRow = DataRowImpl.create();
                copyRow.addAll(ldRow);
                copyRow.setNumeric("pos_loss_qty", BigDecimal.ZERO);
                copyRow.setNumeric("pos_remain_qty", BigDecimal.ZERO);
                tmpAllLdRow.setObject(moMainCodeKey, copyRow);
            }
            if (tmpAllLdRow.notExists(mmwwdKey)) {
                tmpAllLdRow.setObject(mmwwdKey, ldRow);
            }
        });
        lowParams.setObject("tmp_all_ld_row", tmpAllLdRow);

        // 备料
        DataRow tmpAllBlRow = CaseSensitiveDataRowImpl.create();
        // Prepared-LPN index built the same way. The order+main fallback copy zeroes pos_mp_qty_s,
        // pos_lpncn_s and pos_remain_qty_s. A position without its own prepared LPNs therefore
        // counts as having none there, while keeping the order-level mp_qty_s and remain_qty_s.
        tmpAllBl.forEach(blRow -> {
            String moMainCodeKey = BsUtils.getKey(blRow, MO_MAIN_CODE_ARR);
            String mmwwdKey = BsUtils.getKey(blRow, M_M_W_W_D_CODE_ARR);
            if (tmpAllBlRow.notExists(moMainCodeKey)) {
                DataRow copyRow = DataRowImpl.create();
                copyRow.addAll(blRow);
                copyRow.setNumeric("pos_mp_qty_s", BigDecimal.ZERO);
                copyRow.setNumeric("pos_lpncn_s", BigDecimal.ZERO);
                copyRow.setNumeric("pos_remain_qty_s", BigDecimal.ZERO);
                tmpAllBlRow.setObject(moMainCodeKey, copyRow);
            }
            if (tmpAllBlRow.notExists(mmwwdKey)) {
                tmpAllBlRow.setObject(mmwwdKey, blRow);
            }
        });
        lowParams.setObject("tmp_all_bl_row", tmpAllBlRow);

        // 报警日志
        DataRow tmpAlarmLogRow = CaseSensitiveDataRowImpl.create();
        // Alarm rows use the same two keys, first row per key, with no fields zeroed. A position
        // without its own alarm falls back to the first alarm of its order+main material.
        tmpAlarmLog.forEach(blRow -> {
            String moMainDevCodeKey = BsUtils.getKey(blRow, MO_MAIN_CODE_ARR);
            String mmdspKey = BsUtils.getKey(blRow, M_M_W_W_D_CODE_ARR);
            if (tmpAlarmLogRow.notExists(moMainDevCodeKey)) {
                tmpAlarmLogRow.setObject(moMainDevCodeKey, blRow);
            }
            if (tmpAlarmLogRow.notExists(mmdspKey)) {
                tmpAlarmLogRow.setObject(mmdspKey, blRow);
            }
        });
        lowParams.setObject("tmp_alarm_log_row", tmpAlarmLogRow);

        return lowParams;
    }

    /**
     * MES 库存低位预警
     *
     * @param inParams    低位预警接口所需参数
     * @return DataRow    返回成功或警告
     */
    public DataRow wmsStoreLowerForMes(DataRow inParams) {
        // Delegates to the inherited SMT entry point; wherever that flow calls the protected
        // methods overridden here, the MES versions run.
        return this.wmsStoreLowerForSmt(inParams);
    }

    @Override
    protected void checkBaseParams(DataRow inParams) {
        // Requires aorg_code through checkHelper and fixes warn_type at 1. Chunked lists are
        // stored alongside the full ones: getTbAllMoData binds the whole phase_codes list but
        // loops over pl_code_group, one query per chunk.
        this.checkHelper.checkParams(inParams, "aorg_code", 3L);
        inParams.setInt("warn_type", 1);
        // is_gettoreloc_code defaults to "n" and takes ais_gettoreloc_code only when that is
        // non-empty.
        inParams.setString("is_gettoreloc_code", "n");
        if (inParams.existsAndNotEmpty("ais_gettoreloc_code")) {
            String isGettorelocCodeFlag = inParams.getString("ais_gettoreloc_code");
            inParams.setString("is_gettoreloc_code", isGettorelocCodeFlag);
        }
        // Setting mo_code here makes getTbAllMoData filter to that single order.
        if (inParams.existsAndNotEmpty("amo_code")) {
            inParams.setString("mo_code", inParams.getString("amo_code"));
        }
        if (inParams.existsAndNotEmpty("aphase_codes")) {
            List<String> plCodeList = inParams.getObject("aphase_codes", List.class);
            inParams.setObject("phase_codes", plCodeList);
            // Split with size 50. getTbAllMoData tests for phase_code_group before adding the
            // phase filter.
            inParams.setObject("phase_code_group", BsUtils.splitList(plCodeList, 50));
        }
        if (inParams.existsAndNotEmpty("apl_codes")) {
            List<String> plCodeList = inParams.getObject("apl_codes", List.class);
            inParams.setObject("pl_codes", plCodeList);
            // pl_code_group drives the per-chunk loop in getTbAllMoData, which binds each chunk as
            // pl_code_list.
            inParams.setObject("pl_code_group", BsUtils.splitList(plCodeList, 50));
        }
    }

    @Override
    protected DataTable getLowWarnData(DataRow lowParams) {
        // Two passes fill one table. The first walks every order in tb_all_mo and each of its main
        // locations, computes demand, prepared and over-issue quantities, and warns only when the
        // rules below fire. The second adds every ds_hand row whose order and position are known,
        // with lower_tag 2. addLowWarnData skips keys already present, so first-pass rows can
        // suppress hand rows for the same position.
        DataTable tbAllMo = lowParams.getObject("tb_all_mo", DataTable.class);

        DataRow mergeLowerRows = lowParams.getObject("tmp_merge_lower_row", DataRow.class);
        DataTable tmpAllLoc = lowParams.getObject("tmp_all_loc", DataTable.class);
        String[] locKeyArr = new String[]{"mo_code", "main_code", "wp_code", "wu_code", "dev_code"};
        // Position index over all location rows, main or not. A hit's sub_loc list comes from
        // here, so each sub location at the position yields its own warning row.
        DataRow tmpAllLocRow = BsUtils.dataTableConvertDataRow(tmpAllLoc, locKeyArr);
        DataRow tmpMainLocForMo = lowParams.getObject("tmp_main_loc_for_mo", DataRow.class);

        DataRow bitSkuMoRow = lowParams.getObject("bit_sku", DataRow.class);

        DataRow allTnRow = lowParams.getObject("tmp_all_tn_row", DataRow.class);

        DataRow overMtrlRow = lowParams.getObject("tmp_over_mtrl_row", DataRow.class);

        // 备料数据
        DataRow allBlRow = lowParams.getObject("tmp_all_bl_row", DataRow.class);
        // 超领取值
        DataRow allLdRow = lowParams.getObject("tmp_all_ld_row", DataRow.class);
        // 报警日志
        DataRow alarmLogRow = lowParams.getObject("tmp_alarm_log_row", DataRow.class);
        DataRow gyRow = lowParams.getObject("tmp_gy_row", DataRow.class);

        DataRow tmpStoreLocRow = lowParams.getObject("tmp_store_loc_row", DataRow.class);

        // 低位预警容器
        DataTable lowWarnDataTable = new DataTable();
        // Column attributes are declared up front for lower_tag ("i") and total_mtrl_mn_qty ("n"),
        // matching the setInt and setNumeric calls that fill them.
        lowWarnDataTable.setColumnAttribute(new ColumnAttribute("lower_tag", "i"));
        lowWarnDataTable.setColumnAttribute(new ColumnAttribute("total_mtrl_mn_qty", "n"));

        tbAllMo.forEach(drMo -> {
            String moCode = drMo.getString("mo_code");
            String moGrp = drMo.getString("mo_grp");
            boolean moGrpIsEmpty = StringUtils.isBlank(moGrp);

            // CollectionUtils.isEmpty covers both a missing entry and the empty list left for
            // orders with no main location, so such orders produce nothing in this pass.
            List<DataRowImpl> tmpMtrlLoc = this.getListRowsForRow(tmpMainLocForMo, moCode);
            if (CollectionUtils.isEmpty(tmpMtrlLoc)) {
                return;
            }

            // Per-order thresholds. wmsp0015 is compared with allTime and posBlTime when stock is
            // short, and wmsp0018 once the order is fully prepared. wmsp0017 equal to one turns on
            // over-issue loss quantities.
            BigDecimal wmsp0015 = drMo.getNumeric("wmsp0015");
            int wmsp0016 = 1;
            BigDecimal wmsp0017 = drMo.getNumeric("wmsp0017");
            BigDecimal wmsp0018 = drMo.getNumeric("wmsp0018");
            tmpMtrlLoc.forEach(drMtrl -> {
                String mtrlCode = drMtrl.getString("mtrl_code");
                String locKey = BsUtils.getKey(drMtrl, locKeyArr);
                String moMainCodeKeys = BsUtils.getKey(drMtrl, MO_MAIN_CODE_ARR);

                // 托盘
                boolean isTray = (2 == drMtrl.getInt("pos_type"));
                // pcb
                boolean isPcb = (4 == drMtrl.getInt("mtrl_spcl"));

                BsUtils.getKey(drMtrl, new String[]{"main_code", "dev_code"});
                // 合并数据
                DataRow drMerge = this.getFirstRowForRow(mergeLowerRows, moMainCodeKeys);
                // 当前计算料号需要量
                BigDecimal totalMtrlMnQty = BigDecimal.ZERO;
                // Already-over-issued check on the merged demand: when mp_qty − loss_qty ≥
                // tn_qty_s the location gives no warning. Example: mp_qty 1000, loss_qty 50,
                // tn_qty_s 900 gives 950 ≥ 900, so it returns; with loss_qty 150 it gives 850 and
                // goes on. An empty merge row leaves totalMtrlMnQty at zero and skips the check.
                if (!drMerge.isEmpty()) {
                    totalMtrlMnQty = drMerge.getNumeric("tn_qty_s");
                    // 已发数量 - 抛料数量
                    BigDecimal diffQty = NumberUtils.subtract(drMerge.getNumeric("mp_qty"), drMerge.getNumeric("loss_qty"));

                    if (NumberUtils.greaterEqual(diffQty, drMerge.getNumeric("tn_qty_s"))) {
                        this.logger.debug("物料：{} 在工单组：{} 已超发数量：{}，不满足条件。", mtrlCode, moGrp, diffQty);
                        // 已超发则不产生预警
                        return;
                    }
                }
                // True when the over-issue index has a non-empty entry under this order+main key.
                boolean isOverMtrl = overMtrlRow.existsAndNotEmpty(moMainCodeKeys);

                // 低位标识
                int alowerTag = 1;
                int gyTag = 1;
                // Each lookup tries the position key, then the order+main key, and otherwise
                // yields an empty row. The isEmpty checks below therefore mean no data at either
                // level.
                DataRow dsBl = this.getDsBlaFirstRow(drMtrl, allBlRow);
                DataRow dsLd = this.getDsBlaFirstRow(drMtrl, allLdRow);
                DataRow dsAlarm = this.getDsBlaFirstRow(drMtrl, alarmLogRow);
                DataRow dsAllTn = this.getFirstRowForRow(allTnRow, moMainCodeKeys);
                // 抛料数
                BigDecimal aLossQtys = BigDecimal.ZERO;
                // 本计算位置抛料数
                BigDecimal aPosLossQty = BigDecimal.ZERO;
                // 备料数量
                BigDecimal aMpQtys = this.getNumberOrDefaultZero(dsBl, "mp_qty_s");
                // 需要量
                BigDecimal tnQtys = this.getNumberOrDefaultZero(dsAllTn, "tn_qty_s");
                // 备料剩余可生产时间
                BigDecimal blTime = BigDecimal.ZERO;
                // 物料可生产时间
                BigDecimal allTime = BigDecimal.ZERO;
                // 每版用量
                BigDecimal adosage = this.getNumericDefaultOne(drMtrl, "dosage");
                // 工单组最小预留量
                BigDecimal totalMtrlMnQtyt = BigDecimal.ZERO;

                // Only the first gy row is used. Having one switches gy_tag to 0 and supplies the
                // group minimum reserve.
                List<DataRowImpl> drGy = this.getListRowsForRow(gyRow, BsUtils.getKey(drMtrl, MO_MAIN_CODE_ARR));
                if (CollectionUtils.isNotEmpty(drGy)) {
                    DataRow drGyRow = drGy.get(0);
                    totalMtrlMnQtyt = this.getNumberOrDefaultZero(drGyRow, "min_tn_qty_t");
                    gyTag = 0;
                }
                // 标准产能
                BigDecimal stdCy = drMo.getNumeric("std_cy");

                // 工单组为空的情况
                if (moGrpIsEmpty) {
                    // Without an order group, the order's own demand replaces any merged figure,
                    // so the value passed on is tn_qty_s of this order+main.
                    totalMtrlMnQty = tnQtys;
                }

                // 物料总用量
                BigDecimal adgs = drMtrl.getNumeric("dosage_s");

                // A zero total dosage becomes one, so the position share below never divides by
                // zero.
                adgs = NumberUtils.equal(adgs, BigDecimal.ZERO) ? BigDecimal.ONE : adgs;

                // 开启超领对数量有影响
                if (!dsLd.isEmpty() && isOverMtrl && NumberUtils.equal(wmsp0017, BigDecimal.ONE)) {
                    aLossQtys = dsLd.getNumeric("loss_qty_s");
                    aPosLossQty = dsLd.getNumeric("pos_loss_qty");
                }

                // 存在备料数据时计算可生产时间
                if (!dsBl.isEmpty()) {
                    aMpQtys = dsBl.getNumeric("mp_qty_s");
                    BigDecimal remainQtys = dsBl.getNumeric("remain_qty_s");

                    // 每版用量
                    BigDecimal tnDosage = this.getNumericDefaultOne(dsAllTn, "dosage");
                    // Each time is quantity × 60 divided by dosage × order std_cy, with the
                    // divisor floored at one and two decimals rounded down. Example: remain_qty_s
                    // 300, dosage 2, std_cy 100 gives 18000 / 200 = 90.00; mp_qty_s 1000 gives
                    // 300.00.
                    blTime = NumberUtils.divide(NumberUtils.multiply(remainQtys, BigDecimal.valueOf(60)), NumberUtils.multiply(tnDosage, stdCy).max(BigDecimal.ONE), 2, RoundingMode.DOWN);
                    allTime = NumberUtils.divide(NumberUtils.multiply(aMpQtys, BigDecimal.valueOf(60)), NumberUtils.multiply(tnDosage, stdCy).max(BigDecimal.ONE), 2, RoundingMode.DOWN);
                }

                // 切换次数，默认就是 1
                BigDecimal jtimes = BigDecimal.ONE;

                // 标准产能
                BigDecimal awuStdCy = drMtrl.getNumeric("wu_std_cy");
                BigDecimal awuStdCys = drMtrl.getNumeric("wu_std_cy_s");
                // Zero summed capacity becomes one, so the capacity share below stays defined.
                awuStdCys = NumberUtils.equal(awuStdCys, BigDecimal.ZERO) ? BigDecimal.ONE : awuStdCys;

                // 当前位置的需要量
                BigDecimal posTnTemp = NumberUtils.divide(NumberUtils.multiply(adosage, tnQtys), adgs.max(BigDecimal.ONE));
                BigDecimal posTn = NumberUtils.divide(NumberUtils.multiply(posTnTemp, awuStdCy), awuStdCys).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);

                NumberUtils.divide(awuStdCy, 60);

                // Bundle read by addLowWarnData. ds_all_tn holds the whole demand index rather
                // than one row, because addLowWarnData looks up its own key there. alower_tag is
                // set again below in the group-reserve case.
                DataRow currentWarnParams = DataRowImpl.create();
                currentWarnParams.setObject("dr_mo", drMo);
                currentWarnParams.setObject("dr_mtrl", drMtrl);
                currentWarnParams.setObject("ds_bl", dsBl);
                currentWarnParams.setObject("ds_ld", dsLd);
                currentWarnParams.setObject("ds_alarm", dsAlarm);
                currentWarnParams.setObject("alower_tag", alowerTag);
                currentWarnParams.setObject("bit_sku", bitSkuMoRow);
                currentWarnParams.setObject("store_loc_row", tmpStoreLocRow);
                currentWarnParams.setObject("ds_all_tn", allTnRow);
                currentWarnParams.setObject("adosage", adosage);
                currentWarnParams.setNumeric("mp_qty_all", aMpQtys);
                currentWarnParams.setNumeric("a_wu_std_cy", awuStdCy);
                currentWarnParams.setNumeric("a_wu_std_cy_s", awuStdCys);
                currentWarnParams.setNumeric("jtimes", jtimes);
                currentWarnParams.setNumeric("total_mtrl_mn_qty", totalMtrlMnQty);
                currentWarnParams.setNumeric("total_mtrl_mn_qty_t", totalMtrlMnQtyt);
                currentWarnParams.setInt("gy_tag", gyTag);

                // All location rows sharing the full position key, main or not. addLowWarnData
                // emits one row per entry.
                List<DataRowImpl> subLoc = this.getListRowsForRow(tmpAllLocRow, locKey);
                currentWarnParams.setObject("sub_loc", subLoc);

                // Short branch: prepared mp_qty_s is below demand plus loss. Example: prepared 800
                // with demand 900 and loss 0 enters here. With no prepared row it warns at once.
                // Otherwise it warns when allTime is under wmsp0015, and if not, it checks the
                // position itself.
                if (NumberUtils.less(aMpQtys, NumberUtils.add(aLossQtys, tnQtys))) {
                    // 本工单未备够，出现预警
                    if (dsBl.isEmpty()) {
                        this.logger.debug("本工单未备够，出现预警。{}", drMtrl);
                        this.addLowWarnData(lowWarnDataTable, currentWarnParams);
                        return;
                    }

                    // Example: allTime 25.00 against wmsp0015 30 warns; 30.00 does not, because
                    // the test is strictly less.
                    if (NumberUtils.less(allTime, wmsp0015)) {
                        this.logger.debug("物料：{} 总出库数可生产时间：{}  小于低位预警时间：{} 出现预警", mtrlCode, allTime, wmsp0015);
                        this.addLowWarnData(lowWarnDataTable, currentWarnParams);
                        return;
                    }

                    BigDecimal posRemainQtys = dsBl.getNumeric("pos_remain_qty_s");
                    BigDecimal posMpQtys = dsBl.getNumeric("pos_mp_qty_s");
                    // Position test: prepared quantity at the position is below position demand
                    // plus position loss. Example: pos_mp_qty_s 200, posTn 250 and pos_loss_qty 10
                    // give 200 < 260. When dsBl came from the order+main fallback, its zeroed
                    // position fields make this true and pos_lpncn_s zero, so it warns.
                    if (NumberUtils.less(posMpQtys, NumberUtils.add(posTn, aPosLossQty))) {

                        this.logger.debug("本工单位置总备料数<（本工单位置总需求+本工单位置抛料数量）");
                        BigDecimal posLpncns = dsBl.getNumeric("pos_lpncn_s");

                        // 备料状态剩余数对应可生产时间
                        BigDecimal posBlTime = NumberUtils.divide(NumberUtils.multiply(posRemainQtys, BigDecimal.valueOf(60)), NumberUtils.multiply(adosage, awuStdCy), 2, RoundingMode.DOWN);
                        // pos_lpncn_s counts the position's LPNs with lpn_mp_stat 1, so having
                        // none warns even when the time is long enough.
                        if (NumberUtils.less(posBlTime, wmsp0015) || NumberUtils.equal(posLpncns, BigDecimal.ZERO)) {
                            this.logger.debug("本工单位置备料状态物料可生产时间<低位预警备料时间、或无备料状态LPN");
                            this.addLowWarnData(lowWarnDataTable, currentWarnParams);
                        }
                    }
                } else {
                    // 本工单已备够
                    String flg = "n";
                    // Fully prepared branch. An order in a group always goes on to the time test.
                    // An order without a group goes on only when its prepared stock plus the
                    // group's mp_qty_t falls short of demand plus min_tn_qty_t plus loss. Example:
                    // 900 + 100 = 1000 against 800 + 300 + 0 = 1100 goes on.
                    if (!moGrpIsEmpty) {
                        flg = "y";
                    } else if (CollectionUtils.isNotEmpty(drGy)) {
                        DataRow drGyRow = drGy.get(0);
                        BigDecimal mpQtyt = drGyRow.getNumeric("mp_qty_t");
                        BigDecimal minTnQtyt = drGyRow.getNumeric("min_tn_qty_t");
                        // 备料数 + 工单组备料数 < 需要量 + 最小预留量 + 抛料数
                        boolean flag = NumberUtils.less(NumberUtils.add(aMpQtys, mpQtyt), NumberUtils.add(new BigDecimal[]{tnQtys, minTnQtyt, aLossQtys}));
                        flg = flag ? "y" : "n";
                    }
                    if ("y".equals(flg)) {
                        // lower_tag 0 marks an order without a group that is warned because of the
                        // group reserve; grouped orders keep 1.
                        if (moGrpIsEmpty && CollectionUtils.isNotEmpty(drGy)) {
                            alowerTag = 0;
                            currentWarnParams.setObject("alower_tag", alowerTag);
                        }

                        // 备料剩余数量
                        BigDecimal blPosRemainQtys = this.getNumberOrDefaultZero(dsBl, "pos_remain_qty_s");
                        // 超领剩余数量
                        BigDecimal ldPosRemainQty = this.getNumberOrDefaultZero(dsLd, "pos_remain_qty");
                        // 本位置可生产时间 =（备料剩余 + 超领剩余）* 60 /（用量 * 标准产能）
                        BigDecimal posBlTime = NumberUtils.divide(NumberUtils.multiply(NumberUtils.add(blPosRemainQtys, ldPosRemainQty), BigDecimal.valueOf(60)), NumberUtils.multiply(adosage, awuStdCy), 2, RoundingMode.DOWN);
                        // Uses wmsp0018, not wmsp0015, and counts over-issue remaining as well as
                        // prepared remaining at the position. Example: (120 + 30) × 60 / (3 × 50)
                        // = 60.00, which warns when wmsp0018 is 90.
                        if (NumberUtils.less(posBlTime, wmsp0018)) {
                            this.addLowWarnData(lowWarnDataTable, currentWarnParams);
                        }
                    }
                }
            });
        });

        DataTable dsHand = lowParams.getObject("ds_hand", DataTable.class);
        // tb_all_mo_row is read as an index from mo_code to order row. A hand row whose order or
        // position is missing from the indexes is skipped.
        DataRow tbAllMoRow = lowParams.getObject("tb_all_mo_row", DataRow.class);
        dsHand.forEach(handRow -> {
            // 工单或坐标不存在时跳过
            int alowerTag = 2;
            int gyTag = 1;
            String locKey = BsUtils.getKey(handRow, locKeyArr);
            String moCode = handRow.getString("mo_code");
            if (tbAllMoRow.notExists(moCode)) {
                return;
            }
            if (tmpAllLocRow.notExists(locKey)) {
                return;
            }

            DataRow drMo = tbAllMoRow.getObject(moCode, DataRow.class);
            // drMtrl is the first location row at the hand row's position; it fixes pos_type and
            // dosage for the checks in addLowWarnData.
            DataRow drMtrl = this.getFirstRowForRow(tmpAllLocRow, locKey);
            String moMainCodeKeys = BsUtils.getKey(handRow, MO_MAIN_CODE_ARR);

            // 托盘
            boolean isTray = (2 == drMtrl.getInt("pos_type"));
            DataRow dsBl = this.getDsBlaFirstRow(handRow, allBlRow);
            DataRow dsLd = this.getDsBlaFirstRow(handRow, allLdRow);
            DataRow dsAlarm = this.getDsBlaFirstRow(handRow, alarmLogRow);
            DataRow dsAllTn = this.getFirstRowForRow(allTnRow, BsUtils.getKey(handRow, MO_MAIN_CODE_ARR));

            BigDecimal totalMtrlMnQty = BigDecimal.ZERO;
            BigDecimal totalMtrlMnQtyt = BigDecimal.ZERO;

            // 需要量
            BigDecimal tnQtys = this.getNumberOrDefaultZero(dsAllTn, "tn_qty_s");
            DataRow drMerge = this.getFirstRowForRow(mergeLowerRows, moMainCodeKeys);
            List<DataRowImpl> drGy = this.getListRowsForRow(gyRow, BsUtils.getKey(drMtrl, MO_MAIN_CODE_ARR));

            // 无工单组
            if (drMo.notExistsOrIsEmpty("mo_grp")) {
                totalMtrlMnQty = tnQtys;
            }

            if (drMo.existsAndNotEmpty("mo_grp") && !drMerge.isEmpty()) {
                totalMtrlMnQty = drMerge.getNumeric("tn_qty_s");
            }

            if (CollectionUtils.isNotEmpty(drGy)) {
                DataRow drGyRow = drGy.get(0);
                totalMtrlMnQtyt = this.getNumberOrDefaultZero(drGyRow, "min_tn_qty_t");
                gyTag = 0;
            }
            // A missing joined_board is set to zero on the order row before it is read as
            // ajoined_board.
            if (drMo.notExists("joined_board")) {
                drMo.setNumeric("joined_board", BigDecimal.ZERO);
            }

            // 无工单组
            if (drMo.notExistsOrIsEmpty("mo_grp")) {
                totalMtrlMnQty = tnQtys;
            }

            // 合并后取合并后
            if (drMo.existsAndNotEmpty("mo_grp") && !drMerge.isEmpty()) {
                totalMtrlMnQty = drMerge.getNumeric("tn_qty_s");
            }

            // 已组版数量
            BigDecimal ajoinedBoard = this.getNumericDefaultOne(drMo, "joined_board");

            // 每版用量
            BigDecimal adosage = this.getNumericDefaultOne(drMtrl, "dosage");
            BigDecimal aMpQtys = this.getNumberOrDefaultZero(dsBl, "mp_qty_s");


            DataRow currentWarnParams = DataRowImpl.create();
            currentWarnParams.setObject("dr_mo", drMo);
            currentWarnParams.setObject("dr_mtrl", drMtrl);
            currentWarnParams.setObject("ds_bl", dsBl);
            currentWarnParams.setObject("ds_ld", dsLd);
            currentWarnParams.setObject("ds_alarm", dsAlarm);
            // Hand rows always carry lower_tag 2.
            currentWarnParams.setObject("alower_tag", 2);
            currentWarnParams.setObject("bit_sku", bitSkuMoRow);
            currentWarnParams.setObject("store_loc_row", tmpStoreLocRow);
            currentWarnParams.setObject("ds_all_tn", allTnRow);
            currentWarnParams.setObject("adosage", adosage);
            currentWarnParams.setObject("ajoined_board", ajoinedBoard);
            currentWarnParams.setObject("mp_qty_all", aMpQtys);
            List<DataRowImpl> subLoc = this.getListRowsForRow(tmpAllLocRow, locKey);
            currentWarnParams.setObject("sub_loc", subLoc);

            currentWarnParams.setNumeric("total_mtrl_mn_qty", totalMtrlMnQty);
            currentWarnParams.setNumeric("total_mtrl_mn_qty_t", totalMtrlMnQtyt);
            currentWarnParams.setInt("gy_tag", gyTag);

            // No quantity test applies to hand rows. Only the duplicate rules and the
            // per-sub-location skips in addLowWarnData can drop one.
            this.addLowWarnData(lowWarnDataTable, currentWarnParams);
        });
        return lowWarnDataTable;
    }

    /**
     * 添加低位预警数据
     *
     * @param lowWarnData 低位预警数据table
     * @param currentWarnRow 当前的预警参数row
     */
    @Override
    protected void addLowWarnData(DataTable lowWarnData, DataRow currentWarnRow) {
        // Unless the order's wmsp0016 is one, a hit is dropped in two cases: the table already
        // holds a row with the same position key, or none of its sub locations has a sku_code and
        // a row for the same order+main material exists. Otherwise each sub location becomes one
        // warning row. The exceptions are sub locations whose SKU is already in bit_sku, and, for
        // appointed demand, those whose material has a zero-demand row.
        DataRow drMoRow = currentWarnRow.getObject("dr_mo", DataRow.class);
        DataRow drMtrlRow = currentWarnRow.getObject("dr_mtrl", DataRow.class);
        String moMainKeys = BsUtils.getKey(drMtrlRow, MO_MAIN_CODE_ARR);

        List<DataRowImpl> subLoc = currentWarnRow.getObject("sub_loc", List.class);

        int wmsp0016 = drMoRow.getInt("wmsp0016");
        // 是否托盘
        int posType = drMtrlRow.getInt("pos_type");
        boolean isTray = (2 == posType);

        // Tray positions (pos_type 2) are compared on M_M_D_CODE_ARR, other positions on
        // M_M_D_S_P_CODE_ARR.
        String[] keyArr = isTray ? M_M_D_CODE_ARR : M_M_D_S_P_CODE_ARR;
        String rowKeyVals = BsUtils.getKey(drMtrlRow, keyArr);

        if (1 != wmsp0016) {
            // 已存在相同位置数据则跳过
            boolean existData = lowWarnData.stream().anyMatch(a -> rowKeyVals.equals(BsUtils.getKey(a, keyArr)));
            if (existData) {
                return;
            }

            boolean subLocSkuNotEmpty = subLoc.stream().anyMatch(a -> a.existsAndNotEmpty("sku_code"));
            // 存在主料号数据
            boolean existMainData = lowWarnData.stream().anyMatch(a -> moMainKeys.equals(BsUtils.getKey(a, MO_MAIN_CODE_ARR)));
            // 坐标均无SKU且已存在主料号数据时跳过
            if (!subLocSkuNotEmpty && existMainData) {
                return;
            }
        }


        BigDecimal wmsp0015 = drMoRow.getNumeric("wmsp0015");
        DataRow bitSku = currentWarnRow.getObject("bit_sku", DataRow.class);
        DataRow storeLocRow = currentWarnRow.getObject("store_loc_row", DataRow.class);

        DataRow dsAllTn = currentWarnRow.getObject("ds_all_tn", DataRow.class);
        // dsTnList is every demand row for the order+main key and feeds the zero-demand skip.
        // dsAllTnRow is the first of them and feeds need_qty and tn_qty_s.
        List<DataRowImpl> dsTnList = this.getListRowsForRow(dsAllTn, BsUtils.getKey(drMtrlRow, MO_MAIN_CODE_ARR));
        DataRow dsAllTnRow = this.getFirstRowForRow(dsAllTn, BsUtils.getKey(drMtrlRow, MO_MAIN_CODE_ARR));
        DataRow dsBlRow = currentWarnRow.getObject("ds_bl", DataRow.class);
        DataRow dsLdRow = currentWarnRow.getObject("ds_ld", DataRow.class);
        DataRow dsAlarmRow = currentWarnRow.getObject("ds_alarm", DataRow.class);

        // 用量
        BigDecimal adosage = currentWarnRow.getNumeric("adosage");
        BigDecimal asiDosage = adosage;

        // 备料剩余数量
        BigDecimal blPosRemainQty = this.getNumberOrDefaultZero(dsBlRow, "pos_remain_qty_s");
        // 超领剩余数量
        BigDecimal ldPosRemainQty = this.getNumberOrDefaultZero(dsLdRow, "pos_remain_qty");
        // Remaining stock at the position is prepared remaining plus over-issue remaining, each
        // defaulting to zero. Boards are that total divided by dosage, rounded down at the scale
        // of ColumnDescDef.INT's precision. Example: 200 / 3 ≈ 66.67 gives 66 when that scale is
        // zero.
        BigDecimal aPosRemainQty = NumberUtils.add(blPosRemainQty, ldPosRemainQty);
        BigDecimal aPosRemainBoard = NumberUtils.divide(aPosRemainQty, asiDosage).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);

        // 同种物料但是多个位置
        subLoc.forEach(subRow -> {
            // Each sub location uses its own wu_std_cy, so remaining time differs between sub
            // locations with the same stock. Example: 200 × 60 / (3 × 40) = 100.00.
            BigDecimal stdCy = this.getNumericDefaultOne(subRow, "wu_std_cy");
            BigDecimal aposRemainTime = NumberUtils.divide(NumberUtils.multiply(aPosRemainQty, BigDecimal.valueOf(60)), NumberUtils.multiply(asiDosage, stdCy), 2, RoundingMode.DOWN);

            // 用量向上取整
            BigDecimal dosage = asiDosage.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.UP);

            // 低位预警类型
            int alowerTag = currentWarnRow.getInt("alower_tag");

            String bitSkuKeys = BsUtils.getKey(subRow, M_M_S_CODE_ARR);
            // 已存在sku，不需要重新预警。
            if (subRow.existsAndNotEmpty("sku_code") && bitSku.exists(bitSkuKeys)) {
                return;
            }

            // 指定物料需求时，需求量为0的物料跳过
            if (this.isAppointMtrlNeed(drMoRow)) {
                boolean skipFlag = dsTnList.stream().anyMatch(a -> NumberUtils.equal(a.getNumeric("tn_qty"), BigDecimal.ZERO) && subRow.getString("mtrl_code").equals(a.getString("mtrl_code")));
                if (skipFlag) {
                    return;
                }
            }

            BigDecimal alackQty = BigDecimal.ZERO;

            BigDecimal wmsp0015Unit = NumberUtils.divide(wmsp0015, 60);
            if (1 == wmsp0016) {
                // 缺料数量=(低位预警时间/60)*标准产能*用量-本位置剩余数量
                alackQty = NumberUtils.subtract(NumberUtils.multiply(new BigDecimal[]{wmsp0015Unit, stdCy, asiDosage}), aPosRemainQty);
            } else {
                // 缺料数量=(低位预警时间/60)*标准产能*用量-本位置剩余数量
                dsAllTnRow.getNumeric("dosage");
                alackQty = NumberUtils.subtract(NumberUtils.multiply(new BigDecimal[]{wmsp0015Unit, stdCy, asiDosage}), aPosRemainQty);
            }

            // Shortage is the stock needed for wmsp0015 at this capacity minus what remains,
            // floored at zero. Example: wmsp0015 30 gives 0.5, and 0.5 × 40 × 3 = 60. With 20
            // remaining the shortage is 40; with 200 remaining it is 0.
            alackQty = alackQty.max(BigDecimal.ZERO);

            // Sub-location columns copied into the new row; the duplicate checks at the top read
            // their keys from these.
            DataRowImpl addWarnRow = BsUtils.deepCopyColumnValueRow(subRow, new String[]{"pl_code", "pl_name", "mo_code",
                            "dev_code", "mtrl_code", "mtrl_name", "mtrl_desc", "pack_qty", "main_code", "mtrl_spcl",
                            "wp_code", "pos_code", "pos_type", "sub_code", "sku_code", "lotno", "mg_type","wu_code"});

            // Order-level columns come from the order row, not the location.
            BsUtils.setColumnCodeAndValueFromRow(addWarnRow, drMoRow, new String[]{"org_code",
                    "prod_code", "mo_stat", "phase_code", "p_qty", "prod_name", "prod_desc", "mo_grp"});

            // 实际产能 = 该位置的产能
            addWarnRow.setNumeric("std_cy", subRow.getNumeric("wu_std_cy"));

            addWarnRow.setNumeric("dosage", dosage);
            addWarnRow.setNumeric("mp_qty_all", currentWarnRow.getNumeric("mp_qty_all"));

            // 缺料数量
            addWarnRow.setNumeric("wms_lack_qty", alackQty);
            addWarnRow.setInt("lower_tag", alowerTag);
            addWarnRow.setInt("gy_tag", currentWarnRow.getInt("gy_tag"));
            // Store location by order and material, or an empty string when not indexed.
            addWarnRow.setString("storeloc_code", DataRowUtils.getStringOrDef(storeLocRow, BsUtils.getKey(subRow, MO_MTRL_CODE_ARR), ""));
            // From an order+main fallback row this is zero, since that copy zeroed pos_mp_qty_s.
            addWarnRow.setNumeric("pos_mp_qty", this.getNumberOrDefaultZero(dsBlRow, "pos_mp_qty_s"));


            addWarnRow.setNumeric("total_mtrl_mn_qty", currentWarnRow.getNumeric("total_mtrl_mn_qty"));
            addWarnRow.setNumeric("total_mtrl_mn_qty_t", currentWarnRow.getNumeric("total_mtrl_mn_qty_t"));

            // 实际用量
            addWarnRow.setNumeric("si_dosage", asiDosage);
            // 需要量
            addWarnRow.setNumeric("need_qty", this.getNumberOrDefaultZero(dsAllTnRow, "tn_qty_s"));

            // need_qty and tn_qty_s carry the same demand value.
            addWarnRow.setNumeric("tn_qty_s", this.getNumberOrDefaultZero(dsAllTnRow, "tn_qty_s"));
            // 本位置剩余板数
            addWarnRow.setNumeric("remain_board", aPosRemainBoard);
            // 剩余可生产时间
            addWarnRow.setNumeric("remain_dpart", aposRemainTime);
            addWarnRow.setNumeric("remain_qty_s", aPosRemainQty);
            // alarm_bdate is copied only when the alarm row has a non-empty value; otherwise the
            // column stays unset.
            if (!dsAlarmRow.isEmpty() && dsAlarmRow.existsAndNotEmpty("alarm_bdate")) {
                addWarnRow.setObject("alarm_bdate", dsAlarmRow.getObject("alarm_bdate"));
            }
            lowWarnData.add(addWarnRow);
        });
    }

    /**
     * 获取合并后的数据 —— 有指定工单组
     *
     * @param lowParams 执行低位预警所需参数
     * @return DataTable 所有物料需要数据
     */
    @Override
    protected DataTable getTmpMnAllIsAppointData(DataRow lowParams) {
        // Runs once per chunk of is_appoint_mo_grp_group. Orders with is_over 'n' in those groups
        // set the window start bof_date. tmp_prw lists order materials with positive sku_mn_qty, a
        // SKU type with sku_type_spcl 2, and a location row in the window. Per order+main, cn
        // counts materials with positive demand, while not_merge, dosage and prw_tag take the
        // maximum. grp_tn_qty_s sums mergeable demand (cn 1, not_merge 'n', prw_tag 0) over group
        // and material, and is zero otherwise. mo_tn_qty_s sums the rest per order+main. Example:
        // M1 needs 100 and M2 needs 200 of mergeable X in one group; both rows get grp_tn_qty_s
        // 300.
        DataTable tmpMnAllData = new DataTable();
        String querySql = "with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp, \n" +
                " min(a.created_date) over() bof_date \n" +
                " from bs_mo a \n" +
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
                " and x.mo_code=a.mn_code and x.mtrl_code=a.mtrl_code and x.sku_code=a.sku_code \n" +
                " and x.created_date between b.bof_date and :aeof_date \n" +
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
                " case when a.cn>1 or a.not_merge='y' or a.prw_tag=1 then 0 else \n" +
                " sum(case when a.cn=1 and a.not_merge ='n' and a.prw_tag=0 then a.tn_qty else 0 end) over(partition by a.mo_grp,a.mtrl_code) end grp_tn_qty_s, \n" +
                " sum(case when a.cn=1 and a.not_merge ='n' and a.prw_tag=0 then 0 else a.tn_qty end) over(partition by a.mo_code,a.main_code) mo_tn_qty_s, \n" +
                " row_number() over(partition by a.mo_code,a.main_code order by a.mo_code,a.main_code) rw \n" +
                " from tmp_allmn a \n" +
                " where a.tn_qty>0 \n";


        List<List<String>> moGrpCodeGroup = lowParams.getObject("is_appoint_mo_grp_group", List.class);
        // Only org_code, abof_date and aeof_date go into the bind row; mo_grp_list is replaced for
        // each chunk.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(lowParams, new String[]{"org_code", "abof_date", "aeof_date"});
        for (List<String> moGrpCodes : moGrpCodeGroup) {
            queryParams.setObject("mo_grp_list", moGrpCodes);
            tmpMnAllData.mergeDataTable(this.masterDaoHelper.select(querySql, queryParams));
        }
        return tmpMnAllData;
    }

    /**
     * 获取合并前的数据
     *
     * @param lowParams 执行低位预警所需参数
     * @return DataTable
     */
    @Override
    protected DataTable getTmpTnNoAppointData(DataRow lowParams) {
        // opt_mo is the greatest mo_code among a group's orders in status 2 or 3. tmp_tn unions
        // two sets. The first is other orders' rows for materials opt_mo may merge (not_merge 'n',
        // no prw on either side), tagged merge_tag 1 and mapped to opt_mo's main_code as
        // this_main_code. The second is opt_mo's own rows, with merge_tag 0 when its order+main
        // has prw_tag 1 or not_merge 'y'. max_dosage carries opt_mo's dosage. A group with no
        // order in status 2 or 3 has a null opt_mo and yields no rows.
        String querySql = " with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp,a.wplan_code, \n" +
                " max(case when  a.mo_stat in (2,3) then a.mo_code else null end) over(partition by a.mo_grp) opt_mo, \n" +
                " min(a.created_date) over() bof_date \n" +
                " from bs_mo a \n" +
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
                " mtrl_spcl,prw_tag,wplan_code \n" +
                " from tmp_allmn \n" +
                " where mo_code=opt_mo \n" +
                " and not_merge ='n' \n" +
                " group by mo_grp,mo_code,mtrl_code,mtrl_spcl,prw_tag,wplan_code \n" +
                ") b on a.mo_grp=b.mo_grp and a.mtrl_code=b.mtrl_code \n" +
                // 与生产中的工单不是同一个工单
                " where a.mo_code<>b.mo_code\n" +
                // 料号允许合并
                " and a.not_merge='n'\n" +
                " and 1=case when a.prw_tag=1 or b.prw_tag = 1 then 0 else 1 end \n" +
                " union all \n" +

                "select a.*,main_code, \n" +
                " max(case when prw_tag=1 or not_merge='y' then 0 else 1 end) over(partition by mo_code,main_code) merge_tag \n" +
                " from tmp_allmn a where mo_code = opt_mo \n" +
                ") \n" +
                "select a.* , \n" +
                " max(case when mo_code=opt_mo then dosage else 0 end) over(partition by opt_mo,this_main_code) max_dosage \n" +
                " from tmp_tn a \n";

        List<List<String>> moGrpGroup = lowParams.getObject("no_appoint_mo_grp_group", List.class);
        // Bind row built as in getTmpMnAllIsAppointData, with one query per
        // no_appoint_mo_grp_group chunk.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(lowParams, new String[]{"org_code", "abof_date", "aeof_date"});
        DataTable tmpTnData = new DataTable();
        for (List<String> moGrpCodes : moGrpGroup) {
            queryParams.setObject("mo_grp_list", moGrpCodes);

            tmpTnData.mergeDataTable(this.masterDaoHelper.select(querySql, queryParams));
        }
        return tmpTnData;
    }

    /**
     * 获取所有的坐标
     *
     * @param lowParams 执行低位预警所需参数
     * @return DataTable
     */
    @Override
    protected DataTable getTmpAllLocData(DataRow lowParams) {
        DataTable tmpAllLocData = new DataTable();
        // tmp_wu gives each order and wp_code its non-cancelled wu_code entries, with their
        // highest std_cy, numbered by wu_code. Location rows for materials with mtrl_spcl 1, 4 or
        // 5 repeat once per wu_code. dosage_s counts main dosage only on the first copy, or when
        // there is none, so extra wu rows do not inflate it. wu_std_cy falls back to the schedule
        // std_cy when null or zero, and wu_std_cy_s sums it per order, main and wp. Example:
        // dosage 2 on W1 (60) and W2 (40) gives dosage_s 2 and wu_std_cy_s 100.
        String querySql = "with tmp_wu as ( \n" +
                " select x.*, \n" +
                " row_number() over(partition by mo_code,wp_code order by mo_code,wp_code,wu_code) rw \n" +
                " from (\n" +
                " select b.mo_code,b.wp_code,a.wu_code,max(a.std_cy) wu_std_cy \n" +
                " from bs_mo_sched_wp a \n" +
                " inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n" +
                " where b.org_code=:org_code \n" +
                "and b.mo_code in (:mo_code_list ) \n" +
                "and a.is_cancel ='n' \n" +
                "group by b.mo_code,b.wp_code,a.wu_code ) x \n" +
                ") \n" +
                "select a.mo_code,a.mtrl_code,a.main_code,a.wp_code,c.wu_code,a.dev_code,a.dosage,a.pos_type, \n" +
                " a.sku_code,a.is_main,a.fed_desc,b.mtrl_spcl,b.mtrl_name,b.mtrl_desc,a.pl_code,p.pl_name, \n" +
                " a.pos_code,a.sub_code,b.pack_qty,b.mtrl_lev,b.mg_type, \n" +
                " sum(case when a.is_main='y' then 1 else 0 end) over(partition by a.mo_code,a.main_code) pos_num, \n" +
                " sum(case when a.is_main='y' and (c.rw is null or c.rw=1) then dosage else 0 end) over(partition by a.mo_code,a.main_code) dosage_s, \n" +
    //添加实际产能
    " case when c.wu_std_cy is null or c.wu_std_cy=0 then f.std_cy else c.wu_std_cy end wu_std_cy, \n" +
    " sum(case when c.wu_std_cy is null or c.wu_std_cy=0 then f.std_cy else c.wu_std_cy end) over(partition by a.mo_code,a.main_code,a.wp_code) wu_std_cy_s \n" +
    " from bs_mo_mtrlloc a \n" +
    " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
    " left join tmp_wu c on a.mo_code=c.mo_code and a.wp_code=c.wp_code \n" +
    " left join bs_pl p on a.org_code = p.org_code and a.pl_code = p.pl_code \n" +
    " inner join bs_mo_sched f on a.org_code=f.org_code and a.mo_code=f.mo_code \n" +
    " where a.org_code=:org_code \n" +
    " and a.mo_code in (:mo_code_list) \n" +
    " and b.mtrl_spcl in (1,4,5) \n" +
    " and a.created_date between :abof_date and :aeof_date \n" +
    " order by a.mo_code,a.main_code,a.wp_code,c.wu_code\n" +
    " \n";
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(lowParams, new String[]{"org_code", "abof_date", "aeof_date"});
        // One query per chunk of mo_code_group, bound as mo_code_list, with the results merged.
        List<List<String>> moCodeGroup = lowParams.getObject("mo_code_group", List.class);
        for (List<String> moCodes : moCodeGroup) {
            queryParams.setObject("mo_code_list", moCodes);
            tmpAllLocData.mergeDataTable(this.masterDaoHelper.select(querySql, queryParams));
        }
        return tmpAllLocData;
    }

    /**
     * 生产订单一览
     *
     * @param lowParams 执行低位预警所需参数
     * @return DataTable
     */
    @Override
    protected DataTable getTbAllMoData(DataRow lowParams) {
        // Selects orders with mo_stat 2 or 3, mo_mp_stat 1 or 2 and a phase of phase_type 1, with
        // the schedule's line and std_cy and the product names. bsp0001 defaults to '0' when the
        // phase lacks that parameter, and bof_date is the earliest creation time among each
        // query's rows. The optional filters follow the parameters set in checkBaseParams.
        DataRow queryParams = DataRowImpl.create();
        // A separate bind row keeps the per-chunk pl_code_list out of lowParams.
        queryParams.addAll(lowParams);
        StringBuilder querySql = new StringBuilder();
        querySql.append("select a.* \n");
        querySql.append(" ,b.pl_code,b.std_cy \n");
        querySql.append(" ,case when e.phase_prm_value is null then N'0' else e.phase_prm_value end bsp0001 \n");
        querySql.append(" ,f.pl_name,g.mtrl_name prod_name,g.mtrl_desc prod_desc \n");
        querySql.append(" ,min(a.created_date) over() bof_date \n");
        querySql.append(" from bs_mo a \n");
        querySql.append(" inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n");
        querySql.append(" inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code \n");
        querySql.append(" left join bs_phase_prm e on a.org_code=e.org_code and a.phase_code=e.phase_code \n");
        querySql.append(" and e.phase_prm_code=:bsp0001 \n");
        querySql.append(" left join bs_pl f on a.org_code=f.org_code and b.pl_code=f.pl_code \n");
        querySql.append(" left join bs_mtrl g on a.org_code=g.org_code and a.prod_code=g.mtrl_code \n");
        querySql.append(" where a.org_code =:org_code \n");
        querySql.append(" and a.mo_stat in (2,3) \n");
        querySql.append(" and a.mo_mp_stat in (1,2) \n");
        querySql.append(" and c.phase_type = 1 \n");

        // The filter is added when phase_code_group exists, but it binds the full phase_codes
        // list.
        if (queryParams.existsAndNotEmpty("phase_code_group")) {
            querySql.append(" and a.phase_code in (:phase_codes) \n");
        }

        if (queryParams.existsAndNotEmpty("pl_code_group")) {
            querySql.append(" and b.pl_code in (:pl_code_list) \n");
        }

        if (queryParams.existsAndNotEmpty("mo_code")) {
            querySql.append("and a.mo_code =:mo_code \n");
        }

        DataTable tbAllMo = new DataTable();
        // With line chunks, the same SQL runs once per chunk with its own pl_code_list; otherwise
        // a single query runs.
        if (queryParams.existsAndNotEmpty("pl_code_group")) {
            List<List<String>> plCodeGroup = (List<List<String>>) queryParams.getObject("pl_code_group", List.class);
            for (List<String> plCodes : plCodeGroup) {
                queryParams.setObject("pl_code_list", plCodes);
                tbAllMo.mergeDataTable(this.masterDaoHelper.select(querySql.toString(), queryParams));
            }
        } else {
            tbAllMo.mergeDataTable(this.masterDaoHelper.select(querySql.toString(), queryParams));
        }
        return tbAllMo;
    }

    /**
     * 获取所有的备料数据
     *
     * @param lowParams 执行低位预警所需参数
     * @return DataTable
     */
    @Override
    protected DataTable getTmpAllBlData(DataRow lowParams) {
        // LPNs issued in the window are grouped per order (mn_code), main, wp, wu and dev. mp_qty
        // is lpn_init_qty − bk_qty, lpncn counts LPNs with lpn_mp_stat 1, and remain_qty sums only
        // those. The _s columns total the order+main. The pos_ columns use the grouping key
        // itself, so they equal the row's own values. Example: D1 with 300 and D2 with 200 for one
        // order+main give mp_qty_s 500 on both, and pos_mp_qty_s 300 and 200.
        String querySql = "select a.*, \n" +
                "sum(mp_qty) over(partition by mo_code,main_code) mp_qty_s, \n" +
                "sum(lpncn) over(partition by mo_code,main_code) lpncn_s , \n" +
                "sum(remain_qty) over(partition by mo_code,main_code) remain_qty_s, \n" +
                "sum(mp_qty) over(partition by mo_code,main_code,wp_code,wu_code,dev_code) pos_mp_qty_s, \n" +
                "sum(lpncn) over(partition by mo_code,main_code,wp_code,wu_code,dev_code) pos_lpncn_s, \n" +
                "sum(remain_qty) over(partition by mo_code,main_code,wp_code,wu_code,dev_code) pos_remain_qty_s \n" +
                "from ( \n" +
                "select mn_code mo_code,main_code,wp_code,wu_code,dev_code,\n" +
                "sum(lpn_init_qty-bk_qty) mp_qty,\n" +
                "sum(case when lpn_mp_stat=1 then 1 else 0 end) lpncn,\n" +
                "sum(case when lpn_mp_stat=1 then remain_qty else 0 end) remain_qty\n" +
                "from bs_mn_lpn \n" +
                "where 1=1 \n" +
                "and mn_out_date between :abof_date and :aeof_date \n" +
                "and mn_code in (:mo_code_list) \n" +
                "and org_code =:org_code \n" +
                "  group by mn_code,main_code,wp_code,wu_code,dev_code \n" +
                ") a";


        DataTable tmpAllBl = new DataTable();
        // Bind row copied from lowParams; mo_code_list changes per chunk.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(lowParams, new String[]{"org_code", "abof_date", "aeof_date"});
        List<List<String>> moCodeGroup = lowParams.getObject("mo_code_group", List.class);
        for (List<String> moCodes : moCodeGroup) {
            queryParams.setObject("mo_code_list", moCodes);
            tmpAllBl.mergeDataTable(this.masterDaoHelper.select(querySql, queryParams));
        }
        return tmpAllBl;
    }

    /**
     * 获取所有的超领数据
     *
     * @param lowParams 执行低位预警所需参数
     * @return DataTable
     */
    @Override
    protected DataTable getTmpAllLdData(DataRow lowParams) {
        // Over-issue rows in the window are grouped per position. loss_qty sums every row, and
        // remain_qty sums only rows with ld_stat 1. loss_qty_s and remain_qty_s total the
        // order+main; pos_loss_qty and pos_remain_qty are the position's own values.
        String querySql = "select a.*, \n" +
                "sum(remain_qty) over(partition by mo_code,main_code) remain_qty_s, \n" +
                "remain_qty pos_remain_qty, \n" +
                "sum(loss_qty) over(partition by mo_code,main_code) loss_qty_s, \n" +
                "loss_qty pos_loss_qty \n" +
                "from ( \n" +
                "select mo_code,main_code,wp_code,wu_code,dev_code,sum(loss_qty) loss_qty, \n" +
                "sum(case when ld_stat=1 then remain_qty else 0 end) remain_qty \n" +
                "from mes_mo_mtrl_ld \n" +
                "where org_code =:org_code \n" +
                "and mo_code in (:mo_code_list) \n" +
                "and ld_date between :abof_date and :aeof_date \n" +
                "group by mo_code,main_code,wp_code,wu_code,dev_code \n" +
                ") a";

        DataTable tmpAllLd = new DataTable();
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(lowParams, new String[]{"org_code", "abof_date", "aeof_date"});
        List<List<String>> moCodeGroup = lowParams.getObject("mo_code_group", List.class);
        for (List<String> moCodes : moCodeGroup) {
            queryParams.setObject("mo_code_list", moCodes);
            tmpAllLd.mergeDataTable(this.masterDaoHelper.select(querySql, queryParams));
        }
        return tmpAllLd;
    }

    /**
     * 获取转移工单的需求数据
     *
     * @param lowParams 执行低位预警所需参数
     * @return DataTable
     */
    @Override
    protected DataTable getTmpNewMoData(DataRow lowParams) {
        // Finds target orders of transfers from the listed orders (tf_stat 1, mtrl_tf_type 2 or
        // 3). It then takes their demand per material and main, with dosage from main rows only,
        // keeping only materials that have a location row. Each target row gets cn, tn_qty_s and
        // dosage_t per target+main, phase parameters mesp0033 and wmsp0014, std_cy_t and prepared
        // mp_qty_t. Targets with mo_stat 4, is_over or is_cancel are left out.
        String querySql = "with tmp_mot as( \n" +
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
                " and a.created_date between b.bof_date and :aeof_date \n) \n" +
                " group by mn_code,mtrl_code,main_code \n" +
                "), \n" +
                "tmp_tn as( \n" +
                " select x.*,y.phase_code,y.mo_grp,e.phase_prm_value mesp0033, \n" +
                " f.phase_prm_value wmsp0014_t,z.std_cy std_cy_t \n" +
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
                " where y.mo_stat <>4 and y.is_over ='n' and y.is_cancel ='n' \n" +
                ") , \n" +
                "tmp_bl as ( \n" +
                " select b.mo_code_t,a.main_code,sum(a.lpn_init_qty-a.bk_qty) mp_qty_t \n" +
                " from bs_mn_lpn a \n" +
                " inner join tmp_mot b on a.org_code=b.org_code and a.mn_code=b.mo_code_t \n" +
                " where 1=1 and a.mn_out_date between b.bof_date and :aeof_date \n" +
                " group by b.mo_code_t,a.main_code \n" +
                ") \n" +
                "select a.*,b.mp_qty_t \n" +
                "from tmp_tn a left join tmp_bl b on a.mo_code_t=b.mo_code_t and a.main_code=b.main_code \n";

        DataRow queryParams = BsUtils.deepCopyColumnValueRow(lowParams, new String[]{"org_code", "abof_date", "aeof_date"});
        // Parameter codes are bound by name, as with bsp0001.
        queryParams.setObject("mesp0033_code", "mesp0033");
        queryParams.setObject("wmsp0014_code", "wmsp0014");

        DataTable resultData = new DataTable();
        List<List<String>> moCodeGroup = lowParams.getObject("mo_code_group", List.class);
        for (List<String> moCodes : moCodeGroup) {
            queryParams.setObject("mo_code_list", moCodes);
            resultData.mergeDataTable(this.masterDaoHelper.select(querySql, queryParams));
        }

        // tmp_new_mo keeps every row returned before the filtering below; an empty result returns
        // straight away.
        lowParams.setObject("tmp_new_mo", resultData);
        if (resultData.isEmpty()) {
            return resultData;
        }


        DataTable tmpNewMoData = new DataTable();
        tmpNewMoData.mergeDataTable(resultData);
        DataRow tbAllMoRowForPhase = lowParams.getObject("tb_all_mo_row_for_phase", DataRow.class);
        // subRows collects the rows the predicate marks for deletion. Appointed demand is the
        // default when the row's phase is not in tb_all_mo_row_for_phase. Under it, a grouped
        // target is dropped when cn > 1 or not_merge is 'y', and an ungrouped one when mesp0033 is
        // 1 and cn > 1. Otherwise only grouped targets with not_merge 'y' are dropped. Example:
        // ungrouped, cn 2 and mesp0033 "1" is dropped; with "0" it stays.
        Collection<DataRowImpl> delList = tmpNewMoData.subRows(row3 -> {
            boolean mtrlNeedFlag = true;
            String phaseCode = row3.getString("phase_code");
            if (tbAllMoRowForPhase.existsAndNotEmpty(phaseCode)) {
                DataRow drMo = tbAllMoRowForPhase.getObject(phaseCode, DataRow.class);
                mtrlNeedFlag = this.isAppointMtrlNeed(drMo);
            }
            boolean moGrpNotNullFlag = row3.existsAndNotEmpty("mo_grp");
            boolean cnGreaterOneFlag = NumberUtils.greater(row3.getNumeric("cn"), BigDecimal.ONE);
            boolean isNotMergeFlag = "y".equals(row3.getString("not_merge"));

            // mesp0033 非整数时按 0 处理
            int mesp0033 = 0;
            // mesp0033 is parsed only when CoreUtils.isInteger accepts it; any other value counts
            // as 0.
            if (CoreUtils.isInteger(row3.getString("mesp0033"))) {
                mesp0033 = Integer.parseInt(row3.getString("mesp0033"));
            }
            boolean notInputNewMoFlag = 1 == mesp0033;
            if (mtrlNeedFlag) {
                if (moGrpNotNullFlag) {
                    return cnGreaterOneFlag || isNotMergeFlag;
                }
                return notInputNewMoFlag && cnGreaterOneFlag;
            }
            //非指定物料需求时依赖工单组和合并来判断
            return moGrpNotNullFlag && isNotMergeFlag;
        });
        tmpNewMoData.remove(delList);
        return tmpNewMoData;
    }

    /**
     * 获取对应位置的第一个row，位置不存在时按主料号取
     *
     * @param drMtrl 来源
     * @param sourceRow 数据源row
     * @return dsBl
     */
    @Override
    protected DataRow getDsBlaFirstRow(DataRow drMtrl, DataRow sourceRow) {
        // Looks up by M_M_W_W_D_CODE_ARR first and falls back to MO_MAIN_CODE_ARR only when the
        // position key is absent. When neither key exists it returns a new empty row, never null,
        // so callers test isEmpty. Example: for a location at D3 where only order M and main X are
        // indexed, the order-level row is returned.
        DataRow resultRow = DataRowImpl.create();
        // 优先按位置取，否则按主料号取
        String keys = BsUtils.getKey(drMtrl, M_M_W_W_D_CODE_ARR);
        if (sourceRow.notExists(keys)) {
            keys = BsUtils.getKey(drMtrl, MO_MAIN_CODE_ARR);
        }
        if (sourceRow.exists(keys)) {
            resultRow = sourceRow.getObject(keys, DataRow.class);
        }
        return resultRow;
    }
}
