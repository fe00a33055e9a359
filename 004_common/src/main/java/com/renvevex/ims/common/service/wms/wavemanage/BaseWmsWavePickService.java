/*
 * Runs wave picking. It checks a wave, lists the material lines of its source documents,
 * recommends stock per source type, checks a scanned LPN against what the wave still needs, and
 * saves the pick by updating LPN stock, the wave row and the logs. checkWaveCodeBase must run
 * first, because it copies the wave's pick_class into the request row, and every later check and
 * save step branches on that value. Pick class 1 checks and saves through subclass hooks chosen by
 * wave_ref_type. Pick class 2 does its own quantity, lot and SKU filtering, then moves and locks
 * the LPN itself. All steps share state by reading and enriching the caller's params DataRow in
 * place, so keys written by one step (old_lpn_qty, is_use_sku, split_flag, final_*) are inputs to
 * later ones.
 */
package com.renvevex.ims.common.service.wms.wavemanage;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnRecommendService;
import com.renvevex.ims.common.service.wms.mompmanage.BaseWmsMoMpByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.BaseWmsRecommendService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxRcvMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxRcvRecommendService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxSupplyMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxSupplyRecommendService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsNotImsMoRecommendService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsNotImsMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsReturnBackMoRecommendService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsReturnBackMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMoRecommendService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsTrialProduceMoRecommendService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsTrialProduceMpSaveService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsUniversalMoRecommendService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsUniversalMpSaveService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for wave picking. Subclasses override the protected hooks for source-specific
 * behaviour: checkLpnByPmnWaveRefType, checkLpnByMoWaveRefType, savePickAndAllocByPmnWaveRefType,
 * savePickAndAllocByMoWaveRefType, updateLpnStockByMtrl and filterWaveMtrlTableByMgType. In this
 * class the check hooks return empty rows and the others do nothing.
 */
public class BaseWmsWavePickService extends BaseWmsMoMpByLpnService {
    
    private static final Logger logger = LoggerFactory.getLogger(BaseWmsWavePickService.class);
    /**
     * Holds the same key text that checkLpnByWaveRefType writes as a literal when it stores the
     * Params-wrapped check result on the row.
     */
    protected static final String LPN_CHECK_RESULT = "lpn_check_result";
    /**
     * Result key in calcMtrlMaxNeedMpQty. It is "y" when the summed uncompleted quantity for the
     * document is zero or less, otherwise "n".
     */
    protected static final String IS_CUR_MTRL_MP_OK = "is_cur_mtrl_mp_ok";
    
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Supplies the wave material rows (wmsGetWaveMtrl), remaining-quantity sums, split flags, MO
     * location rows and the wave employee test that every check and save path here depends on.
     */
    @Autowired
    protected WmsWaveCommonService wmsWaveCommonService;
    @Autowired
    protected WmsMoCommonService wmsMoCommonService;
    
    /**
     * Recommendation services, one per source kind. getMtrlRecommendDtByWaveRefType picks one of
     * them from the wave_ref_type and the MO attributes of the selected row.
     */
    @Autowired
    protected WmsMnRecommendService wmsMnRecommendService;
    @Autowired
    protected WmsSmtMoRecommendService wmsSmtMoRecommendService;
    @Autowired
    protected WmsUniversalMoRecommendService wmsUniversalMoRecommendService;
    @Autowired
    protected WmsNotImsMoRecommendService wmsNotImsMoRecommendService;
    @Autowired
    protected WmsReturnBackMoRecommendService wmsReturnBackMoRecommendService;
    @Autowired
    protected WmsTrialProduceMoRecommendService wmsTrialProduceMoRecommendService;
    @Autowired
    protected WmsAuxRcvRecommendService wmsAuxRcvRecommendService;
    @Autowired
    protected WmsAuxSupplyRecommendService wmsAuxSupplyRecommendService;
    
    @Autowired
    protected WmsAuxRcvMpSaveService wmsAuxRcvMpSaveService;
    @Autowired
    protected WmsAuxSupplyMpSaveService wmsAuxSupplyMpSaveService;
    @Autowired
    protected WmsSmtMpSaveService wmsSmtMpSaveService;
    @Autowired
    protected WmsUniversalMpSaveService wmsUniversalMpSaveService;
    @Autowired
    protected WmsNotImsMpSaveService wmsNotImsMpSaveService;
    @Autowired
    protected WmsReturnBackMpSaveService wmsReturnBackMpSaveService;
    @Autowired
    protected WmsTrialProduceMpSaveService wmsTrialProduceMpSaveService;

    
    /**
     * The request key whose presence, together with an empty wave employee, turns on
     * material-level user power checks in isWaveCheckUserMtrlPower.
     */
    @Override
    public String getCheckUserMtrlPowerParamsKey() {
        return "is_check_mtrl_power_by_wave";
    }
    
    /**
     * Uses the wave rule rather than the base rule, so power is checked only when the wave has no
     * employee and the key above is present.
     */
    @Override
    protected boolean isCheckMpUserMtrlPower(DataRow params) {
        return isWaveCheckUserMtrlPower(params);
    }
    
    /**
     * Removes rows from dataTable in place and returns nothing. Nothing is removed unless the wave
     * power rule is on and bsIsMtrlUserPower reports that power control applies to this user. A
     * row survives when some power row has the same mtrl_code and a power_tag other than 2.
     * Example: rows for materials A and B, with power rows A/1 and B/2: A is kept and B is
     * removed.
     */
    @Override
    protected void filterMtrlDtByUserPower(DataRow params, DataTable dataTable) {
        // An empty table skips both service calls.
        if (dataTable.isEmpty()) return;
        String orgCode = params.getString("org_code");
        String userCode = requestHelper.getUser().getUserCode();
        if (isWaveCheckUserMtrlPower(params)) {
            DataRow powerParams = DataRowImpl.create()
                    .setString("aorg_code", orgCode)
                    .setString("auser_code", userCode)
                    .setObject("auser_ctl_item", 3);
            // When this gate is false the table is returned untouched, so every material stays
            // visible.
            boolean isHasMtrlPower = bsService.bsIsMtrlUserPower(powerParams);
            if (isHasMtrlPower) {
                // Distinct codes let one power query cover all rows, even when a material appears
                // on several source lines.
                List<String> mtrlCodes = dataTable.stream().map(
                        drWaveMtrl -> drWaveMtrl.getString("mtrl_code")).distinct().collect(Collectors.toList());
                DataRow queryParams = DataRowImpl.create()
                        .setString("aorg_code", params.getString("org_code"))
                        .setObject("amtrl_codes", mtrlCodes)
                        .setString("auser_code", userCode)
                        .setObject("auser_ctl_item", 3);
                DataTable dsMtrlPower = bsService.bsGetMtrlUserPower(queryParams);
                // An empty power result also leaves the table untouched; rows are dropped only
                // when some power data exists.
                if (dsMtrlPower.isNotEmpty()) {
                    // The explicit iterator is what allows removal during the loop; removing
                    // through the table inside a for-each would break the iteration.
                    for (Iterator<DataRowImpl> it = dataTable.iterator(); it.hasNext();) {
                        DataRow drWaveMtrl = it.next();
                        String mtrlCode = drWaveMtrl.getString("mtrl_code");
                        boolean hasPower = dsMtrlPower.stream().anyMatch(
                                drMtrlPower -> mtrlCode.equals(drMtrlPower.getString("mtrl_code"))
                                && (2 != drMtrlPower.getInt("power_tag"))
                        );
                        if (!hasPower) {
                            it.remove();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Recommendation service that the inherited base logic uses when it needs a default.
     */
    @Override
    protected BaseWmsRecommendService getBaseWmsRecommendService() {
        return wmsNotImsMoRecommendService;
    }
    
    /**
     * Public entry for the wave-scan step. Besides the base checks, it makes ref_code equal
     * wave_code so inherited logic keyed on ref_code addresses this wave, and it defaults tag to 0
     * so later material listing has a value.
     */
    public void checkWaveCode(DataRow params) {
        checkWaveCodeBase(params);
        params.setString("ref_code", params.getString("wave_code"));
        if (params.notExistsOrIsEmpty("tag")) {
            params.setInt("tag", 0);
        }
    }

    /**
     * Shared precondition for all check and save steps. org_code and wave_code must be present,
     * the wave row must exist, wave_stat must not be 0, and pick_stat must not be 2. The wave's
     * pick_class is copied into params, which is why callers read pick_class right after calling
     * this. The wave row is returned for status updates.
     */
    private DataRow checkWaveCodeBase(DataRow params) {
        checkHelper.checkDataRow(params, "wave_code", 3L);
        checkHelper.checkParams(params, new String[] {"org_code", "wave_code"}, 3L);
        DataRow drWave = checkHelper.checkData("wms_wave", params, 1L);
        // A wave whose pick_stat is already 2 is rejected here, so no further scans or saves can
        // reach a completed wave.
        checkHelper.checkStatNot(drWave, "wave_code", "wave_stat", new int[] {0});
        checkHelper.checkStatNot(drWave, "wave_code", "pick_stat", new int[] {2});
        params.setInt("pick_class", drWave.getInt("pick_class"));
        return drWave;
    }

    /**
     * Returns one row per source document of the wave with pmn_code, wave_ref_type and a status
     * text in remark. The status comes from a three-branch query: types 1–6 and 11 read wms_mn
     * with flg 0, type 10 reads bs_mo with flg 1, and types 7 and 9 derive an aux status from
     * wms_aux_mtrl with flg 2.
     */
    public DataTable getWmsWaveMnDt(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "wave_code"}, 3L);
        String queryMergeMn = "with tmp_ref as ( \n" +
                " select org_code,wave_code,ref_code,wave_ref_type " +
                " from wms_wave_mn where org_code=:org_code and wave_code=:wave_code)\n" +
                "select a.ref_code pmn_code,a.wave_ref_type,b.pmn_mp_stat,0 flg\n" +
                "from tmp_ref a    \n" +
                "inner join wms_mn b on a.org_code=b.org_code and a.ref_code=b.pmn_code \n" +
                "where a.wave_ref_type in(1,2,3,4,5,6,11)\n" +
                "union all  \n" +
                "select a.ref_code,a.wave_ref_type,b.mtrl_mp_stat,1 flg \n" +
                "from tmp_ref a  \n" +
                "inner join bs_mo b on a.org_code=b.org_code and a.ref_code=b.mo_code \n" + 
                "where a.wave_ref_type in(10)   \n" +
                "union all  \n" +
                "select a.ref_code,a.wave_ref_type, \n" +
                "case when max(case when c.audit_uncmp_qty=0 then 1 when c.audit_cmp_qty>0 then 2 else 0 end) \n" +
                " = min(case when c.audit_uncmp_qty=0 then 1 when c.audit_cmp_qty>0 then 2 else 0 end) \n" +
                " then max(case when c.audit_uncmp_qty=0 then 1 when c.audit_cmp_qty>0 then 2 else 0 end) else 2 end aux_mp_stat, 2 flg  \n" +
                "from tmp_ref a    \n" +
                "inner join wms_aux b on a.org_code=b.org_code and a.ref_code=b.wms_aux_code   \n" +
                "left join wms_aux_mtrl c on a.org_code=c.org_code and b.wms_aux_code=c.wms_aux_code  \n" +
                "where a.wave_ref_type in(7,9)  \n" +
                "group by a.ref_code,a.wave_ref_type";
        // Source rows of types not listed in any branch do not join and are absent from the
        // result.
        DataTable dsMergeMn = masterDaoHelper.select(queryMergeMn, params);
        DataTable dsWaveMn = new DataTable();
        // The new table copies the query's column definitions, but each row added below carries
        // only the three fields set there.
        dsWaveMn.assignedColumnAttribute(dsMergeMn);
        dsMergeMn.forEach(drMergeMn -> {
            // With UNION ALL the column names come from the first branch, so the MO and aux status
            // values are also read through the pmn_mp_stat column name.
            int flag = drMergeMn.getInt("flg");
            int mpStat = drMergeMn.getInt("pmn_mp_stat");
            String remark = "";
            // flg 0 and flg 1 translate the same number through different column value maps,
            // pmn_mp_stat and mo_mp_stat, so the same number can yield different text.
            if (flag == 0) remark = columnMapHelper.getColumnValueName("pmn_mp_stat", mpStat);
            if (flag == 1) remark = columnMapHelper.getColumnValueName("mo_mp_stat", mpStat);
            // Aux status per line is 1 when nothing is uncompleted, 2 when some quantity is
            // completed, and 0 otherwise. The query keeps the common value when all lines agree
            // and 2 otherwise. Example: lines giving 1 and 0 yield 2. An aux with no lines yields 0.
            if (flag == 2) {
                if (mpStat == 0) remark = messageHelper.get("wms.msg.1156");
                if (mpStat == 1) remark = messageHelper.get("wms.msg.1158");
                if (mpStat == 2) remark = messageHelper.get("wms.msg.1157");
            }
            DataRowImpl drWaveMn = new DataRowImpl();
            drWaveMn.setString("pmn_code", drMergeMn.getString("pmn_code"));
            drWaveMn.setInt("wave_ref_type", drMergeMn.getInt("wave_ref_type"));
            drWaveMn.setString("remark", remark );
            dsWaveMn.add(drWaveMn);
        });
        return dsWaveMn;
    }
    
    /**
     * Lists the wave's material lines still to pick. It passes tag (default 0) and the user filter
     * flag to wmsGetWaveMtrl. With is_all_mg_type=y it returns the raw table; otherwise it applies
     * the subclass filter hook and, if ob_rute is given, reorders the rows.
     */
    @Override
    public DataTable getMpMnMtrlDtTable(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "wave_code"}, 3L);
        DataRow waveMtrlParams = BsUtils.addColumnCodePrefixA(params, new String[] {"org_code", "wave_code"});
        if (params.existsAndNotEmpty("tag")) {
            waveMtrlParams.setInt("tag", params.getInt("tag"));
        } else {
            waveMtrlParams.setInt("tag", 0);
        }
        // This flag asks the common service to apply its user-based material filtering to the
        // listing.
        waveMtrlParams.setString("wms_wave_filer_mtrl_user", "y");
        DataTable dsWaveMtrl = wmsWaveCommonService.wmsGetWaveMtrl(waveMtrlParams).getObject("wave_mtrl_ds", DataTable.class);
        // The save paths call this with is_all_mg_type=y. Wave completeness is then judged on all
        // material lines, regardless of what the filter hook or sorting would do.
        boolean isAllMgType = params.existsAndNotEmpty("is_all_mg_type") && "y".equals(params.getString("is_all_mg_type"));
        if (isAllMgType) {
            return dsWaveMtrl;
        }
        // The hook edits dsWaveMtrl in place. Sorting below works on whatever rows it leaves.
        this.filterWaveMtrlTableByMgType(dsWaveMtrl);
        if (params.existsAndNotEmpty("ob_rute")) {
            String obRute = params.getString("ob_rute");
            List<DataRowImpl> waveMtrlList = new ArrayList<>();
            // Rows are grouped by source document first, then ordered by material code (or, in the
            // next branch, by storage location). The sorted list replaces the table rows through
            // clearRows and addRows.
            if ("mtrl_code".equals(obRute)) {
                waveMtrlList = dsWaveMtrl.stream().sorted(Comparator.comparing(
                        (DataRow row) -> row.getString("pmn_code")
                ).thenComparing(( DataRow row) -> row.getString("mtrl_code"))).collect(Collectors.toList());
            }
            if ("storeloc_code".equals(obRute)) {
                waveMtrlList = dsWaveMtrl.stream().sorted(Comparator.comparing(
                        (DataRow row) -> row.getString("pmn_code")
                ).thenComparing(( DataRow row) -> row.getString("storeloc_code"))).collect(Collectors.toList());
            }
            dsWaveMtrl.clearRows();
            dsWaveMtrl.addRows(waveMtrlList);
        }
        return dsWaveMtrl;
    }

    /**
     * Does nothing in this class. getMpMnMtrlDtTable calls it on every request without
     * is_all_mg_type, so an override can prune the table in place.
     */
    protected void filterWaveMtrlTableByMgType(DataTable dsWaveMtrl) {

    }

    @Override
    protected String ctuNoRecDataMsg() {
        return messageHelper.get("wms.msg.2095");
    }

    /**
     * Builds recommendation input from the selected material row and dispatches by wave_ref_type.
     * Types 1–6 and 11 go to the document service. Type 10 goes by the MO's phase_type,
     * include_pos and mo_type. Type 7 goes to aux receive, and type 9 to aux supply through the
     * aux row's MO. recommend_type defaults to 2; getRecommendOne passes 1. A type in neither list
     * returns an empty row.
     */
    public DataRow getMtrlRecommendDtByWaveRefType(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "wave_code"}, 3L);
        String orgCode = params.getString("org_code");
        DataRow selectRow = getSelectTableRow(params);
        selectRow.setString("org_code", orgCode);
        String pmnCode = selectRow.getString("pmn_code");
        // Side effect on the caller: ref_code now names the selected source document, not the
        // wave.
        params.setString("ref_code", pmnCode);
        String mtrlCode = selectRow.getString("mtrl_code");
        String mainCode = selectRow.getString("main_code");
        DataRow recParams = DataRowImpl.create();
        if (params.existsAndNotEmpty("recommend_type")) {
            recParams.setInt("recommend_type", params.getInt("recommend_type"));
        }else {
            recParams.setInt("recommend_type", 2);
        }
        recParams.setString("org_code", orgCode);
        recParams.setString("mtrl_code", mtrlCode );
        recParams.setString("main_code", mainCode);
        if (selectRow.existsAndNotEmpty("lotno")) {
            recParams.setString("lotno", selectRow.getString("lotno"));
        }
        if (selectRow.existsAndNotEmpty("sku_code")) {
            recParams.setString("sku_code", selectRow.getString("sku_code"));
        }
        // When the selected row has no main_code, the material code is used instead. This replaces
        // the empty value copied just above.
        if (selectRow.notExistsOrIsEmpty("main_code")) {
            recParams.setString("main_code", mtrlCode);
        }
        //注意区分自己的推荐和调用别的service推荐，差异推荐数据和主参数列表中的定义
        int waveRefType = selectRow.getInt("wave_ref_type");
        DataRow recDataRow = new DataRowImpl();
        // 2.1获取按照不同类型来源 获取不同的推荐 策略
        if (isPmnWaveRefType(waveRefType)) {
            // For document sources the recommendation is scoped to the selected document.
            recParams.setString("pmn_code", pmnCode);
            // Type 11 lines carry an RMA code on wms_mn_mtrl. The lookup binds org_code, pmn_code,
            // mtrl_code, main_code and seq from the selected row. When a match is found the code
            // is both a filter and a check value for the recommendation; otherwise neither key is
            // set.
            if (11 == waveRefType) {
                String queryRma = "select b.mtrl_code, w.rma_code \n" +
                        "from bs_mn_mtrl b \n" +
                        "inner join wms_mn_mtrl w on w.org_code = b.org_code and b.mn_code = w.mn_code and b.seq = w.seq \n" +
                        "where b.org_code = :org_code and b.mn_code = :pmn_code \n" +
                        "and b.mtrl_code = :mtrl_code and b.main_code = :main_code and w.seq = :seq";
                DataRow drWmsMnMtrl = masterDaoHelper.selectOne(queryRma, selectRow);
                if (drWmsMnMtrl != null) {
                    recParams.setString("check_rma_code", drWmsMnMtrl.getString("rma_code"));
                    recParams.setString("rma_code", drWmsMnMtrl.getString("rma_code"));
                }
            }
            // Each branch converts "-" placeholders in sku_code and lotno to null just before
            // calling its service, so the placeholder is not used as a real lot or SKU.
            this.skuLotnoCastToEmptyStr(recParams);
            // The document service reads its own fixed key. The MO and aux services below are
            // given the key returned by their own getCheckUserMtrlPowerParamsKey.
            if (isWaveCheckUserMtrlPower(params)) {
                recParams.setString("is_check_user_mtrl_power_for_mn_mp", "y");
            }
            recDataRow = wmsMnRecommendService.recommend(recParams);
        }
        if (isMoWaveRefType(waveRefType)) {
            // MO routing: phase_type 3 goes to the non-IMS service. Other phases with
            // include_pos=1 go to SMT (phase 2) or universal (otherwise), with location data.
            // Without include_pos, mo_type 1 or 2 goes to return-back and any other mo_type to
            // trial produce.
            if (10 == waveRefType) {
                DataRow drBsMo = new DataRowImpl();
                drBsMo.setString("org_code", orgCode);
                drBsMo.setString("mo_code", pmnCode);
                drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
                int phaseType = drBsMo.getInt("phase_type");
                boolean includePos = 1 == (drBsMo.getInt("include_pos"));
                DataRow mtrlLocParams = new DataRowImpl();
                mtrlLocParams.setString("org_code", orgCode);
                mtrlLocParams.setString("mo_code", pmnCode);
                mtrlLocParams.setString("mtrl_code", mtrlCode);
                mtrlLocParams.setString("main_code", mainCode);
                recParams.setString("mo_code", pmnCode);
                if (3 == phaseType) {
                    this.skuLotnoCastToEmptyStr(recParams);
                    if (isWaveCheckUserMtrlPower(params)) {
                        recParams.setString(wmsNotImsMoRecommendService.getCheckUserMtrlPowerParamsKey(), "y");
                    }
                    recDataRow = wmsNotImsMoRecommendService.recommend(recParams);
                } else {
                    if (includePos) {
                        if (2 == phaseType) {
                            DataTable dsMtrlLoc = wmsWaveCommonService.getMtrlLocForSmt(mtrlLocParams);
                            // Only the first location row is merged into the recommendation input.
                            // Its keys overwrite same-named keys already in recParams.
                            mtrlLocParams = dsMtrlLoc.get(0);
                            recParams.addAll(mtrlLocParams);
                            this.skuLotnoCastToEmptyStr(recParams);
                            if (isWaveCheckUserMtrlPower(params)) {
                                recParams.setString(wmsSmtMoRecommendService.getCheckUserMtrlPowerParamsKey(), "y");
                            }
                            recDataRow = wmsSmtMoRecommendService.recommend(recParams);
                        } else {
                            DataTable dsMtrlLoc = wmsWaveCommonService.getMtrlLocForMes(mtrlLocParams);
                            mtrlLocParams = dsMtrlLoc.get(0);
                            recParams.addAll(mtrlLocParams);
                            this.skuLotnoCastToEmptyStr(recParams);
                            if (isWaveCheckUserMtrlPower(params)) {
                                recParams.setString(wmsUniversalMoRecommendService.getCheckUserMtrlPowerParamsKey(), "y");
                            }
                            recDataRow = wmsUniversalMoRecommendService.recommend(recParams);
                        }
                    } else {
                        this.skuLotnoCastToEmptyStr(recParams);
                        int moType = drBsMo.getInt("mo_type");
                        if (1 == moType || 2 == moType) {
                            if (isWaveCheckUserMtrlPower(params)) {
                                recParams.setString(wmsReturnBackMoRecommendService.getCheckUserMtrlPowerParamsKey(), "y");
                            }
                            recDataRow = wmsReturnBackMoRecommendService.recommend(recParams);
                        } else {
                            if (isWaveCheckUserMtrlPower(params)) {
                                recParams.setString(wmsTrialProduceMoRecommendService.getCheckUserMtrlPowerParamsKey(), "y");
                            }
                            recDataRow = wmsTrialProduceMoRecommendService.recommend(recParams);
                        }
                    }
                }
            }
            if (7 == waveRefType) {
                recParams.setString("wms_aux_code", pmnCode);
                this.skuLotnoCastToEmptyStr(recParams);
                if (isWaveCheckUserMtrlPower(params)) {
                    recParams.setString(wmsAuxRcvRecommendService.getCheckUserMtrlPowerParamsKey(), "y");
                }
                recDataRow = wmsAuxRcvRecommendService.recommend(recParams);
            }
            // Type 9 aux rows point to an MO through mn_code. Location data is merged only when
            // include_pos=1: SMT for phase 2, MES for phases other than 2 and 3, none for phase 3.
            // Unlike type 10, every phase ends in the aux supply service.
            if (9 == waveRefType) {
                recParams.setString("wms_aux_code", pmnCode);
                DataRow wmsAux = checkHelper.checkData("wms_aux", recParams, 1L);
                String moCode = wmsAux.getString("mn_code");
                recParams.setString("mo_code", moCode);
                DataRow drBsMo = new DataRowImpl();
                drBsMo.setString("org_code", orgCode);
                drBsMo.setString("mo_code", moCode);
                drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
                int phaseType = drBsMo.getInt("phase_type");
                boolean includePos = 1 == (drBsMo.getInt("include_pos"));
                DataRow mtrlLocParams = new DataRowImpl();
                mtrlLocParams.setString("org_code", orgCode);
                mtrlLocParams.setString("mo_code", moCode);
                mtrlLocParams.setString("mtrl_code", mtrlCode);
                mtrlLocParams.setString("main_code", mainCode);

                if (includePos) {
                    if (2 == phaseType) {
                        DataTable dsMtrlLoc = wmsWaveCommonService.getMtrlLocForSmt(mtrlLocParams);
                        mtrlLocParams = dsMtrlLoc.get(0);
                        recParams.addAll(mtrlLocParams);
                    }
                    if (2 != phaseType && 3 != phaseType) {
                        DataTable dsMtrlLoc = wmsWaveCommonService.getMtrlLocForMes(mtrlLocParams);
                        mtrlLocParams = dsMtrlLoc.get(0);
                        recParams.addAll(mtrlLocParams);
                    }
                }
                // mo_code is set again after the location merge because addAll may have
                // overwritten it with the location row's value. sel_row hands the whole selected
                // line to the service.
                recParams.setString("mo_code", moCode);
                recParams.setObject("sel_row", selectRow);
                this.skuLotnoCastToEmptyStr(recParams);
                if (isWaveCheckUserMtrlPower(params)) {
                    recParams.setString(wmsAuxSupplyRecommendService.getCheckUserMtrlPowerParamsKey(), "y");
                }
                recDataRow = wmsAuxSupplyRecommendService.recommend(recParams);
            }
        }
        //3.返回推荐的结果值
        return recDataRow;
    }
    
    /**
     * Replaces a "-" value in sku_code or lotno with null in the given row. Other keys, and other
     * values of these two keys, are left unchanged.
     */
    public void skuLotnoCastToEmptyStr(DataRow params) {
        params.forEach((key, value) -> {
            if (("sku_code".equals(key) || "lotno".equals(key)) && "-".equals(value)) {
                params.setNull(key);
            }
        });
    }
    
    /**
     * Asks for a single recommendation (type 1) and unwraps the "_result_" row from the service
     * reply.
     */
    @Override
    public DataRow getRecommendOne(DataRow params) {
        params.setInt("recommend_type", 1);
        DataRow recDataRow = this.getMtrlRecommendDtByWaveRefType(params);
        return recDataRow.getObject("_result_", DataRow.class);
    }

    /**
     * Validates the wave and copies the selected line's source type, document and material into
     * params. main_code starts as the material code and is replaced only when the line has its own
     * main_code. The bs_mtrl row must exist; its mg_type is stored for checkStepScanSelectOutQty.
     */
    @Override
    public void checkStepSelectMtrlTable(DataRow params) {
        DataRow selRow = getSelectTableRow(params);
        this.checkWaveCodeBase(params);
        if (selRow.existsAndNotEmpty("wave_ref_type")) {
            params.setInt("wave_ref_type", selRow.getInt("wave_ref_type"));
        }
        if (selRow.existsAndNotEmpty("pmn_code")) {
            params.setString("pmn_code", selRow.getString("pmn_code"));
        }
        params.setString("mtrl_code", selRow.getString("mtrl_code"));
        params.setString("main_code", selRow.getString("mtrl_code"));

        if (selRow.existsAndNotEmpty("main_code")) {
            params.setString("main_code", selRow.getString("main_code"));
        }
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
    }
    
    /**
     * 计算物料最终需求(备料或需求 减仓库已领或交付)
     */
    public DataRow calcMtrlMaxNeedMpQty(DataRow params) {
        // Totals audit_qty and audit_uncmp_qty over the wave rows of one document and material
        // (tag 2). The issued quantity is their difference, or 0 when uncompleted is not smaller.
        // Example: rows 10/4 and 5/5 give mn 15, uncmp 9, out 6, flag "n". Rows 8/0 give out 8 and
        // flag "y".
        checkHelper.checkParams(params, new String[] {"org_code", "wave_code", "pmn_code", "mtrl_code"}, 3L);
        String pmnCode = params.getString("pmn_code");
        BigDecimal totalMtrlMnQty = BigDecimal.ZERO;
        BigDecimal totalMtrlOutQty = BigDecimal.ZERO;
        BigDecimal totalMtrlUncmpQty = BigDecimal.ZERO;
        DataRow countResult = new DataRowImpl();

        DataRow countParams = BsUtils.addColumnCodePrefixA(params, new String[] {"org_code", "wave_code", "mtrl_code"});
        countParams.setString("auser_code", requestHelper.getUser().getUserCode());
        // Uses the same tag 2 and user code as the LPN checks, so these totals come from the same
        // wave rows that those checks filter.
        countParams.setInt("tag", 2);
        
        DataTable dsWaveMtrl = wmsWaveCommonService.wmsGetWaveMtrl(countParams).getObject("wave_mtrl_ds", DataTable.class);  
        // pmn_code is required above, so equals is called on a non-null code. Rows of other
        // documents for the same material are excluded.
        List<DataRowImpl> mtrlMnList = dsWaveMtrl.stream()
                .filter(drWaveMtrl -> (pmnCode.equals(drWaveMtrl.getString("pmn_code")))  )
                .collect(Collectors.toList());

        for(DataRowImpl drMtrlMn : mtrlMnList) {
            totalMtrlMnQty = NumberUtils.add(totalMtrlMnQty, drMtrlMn.getNumeric("audit_qty"));
            totalMtrlUncmpQty = NumberUtils.add(totalMtrlUncmpQty, drMtrlMn.getNumeric("audit_uncmp_qty"));
        }
        if (NumberUtils.greater(totalMtrlMnQty, totalMtrlUncmpQty)) {
            totalMtrlOutQty = NumberUtils.subtract(totalMtrlMnQty, totalMtrlUncmpQty);
        }
        countResult.setNumeric("total_mtrl_mn_qty", totalMtrlMnQty);//单个单据的备料
        countResult.setNumeric("total_mtrl_out_qty", totalMtrlOutQty);//单个单据的领用
        countResult.setNumeric("total_mtrl_uncmp_qty", totalMtrlUncmpQty);//单个单据的未领

        String isCurMtrlMpOk = "n";

        if(NumberUtils.lessEqual(totalMtrlUncmpQty, BigDecimal.ZERO)) {
            isCurMtrlMpOk = "y";
        }

        countResult.setString(IS_CUR_MTRL_MP_OK, isCurMtrlMpOk);
        countResult.setObject("wave_mtrl_ds", dsWaveMtrl);
        return countResult;
    }

    /**
     * Entry for the LPN scan step. It checks the wave and LPN attributes, then works in one of
     * three modes. With select_lpn_id and no select_out_qty, it only computes need_Lpn_qty. With
     * an entered quantity, it checks that quantity and continues. In every full check it runs the
     * pick-class specific LPN check and then the base after-scan hook.
     */
    @Override
    public void checkStepScanLpnCommon(DataRow params) {
        checkHelper.checkParams(params,
                new String[] {"org_code","wave_code", "pick_class"}, 3L);
        this.checkWaveCodeBase(params);
        int pickClass = params.getInt("pick_class");
        DataRow drLpnStock = this.checkLpnStockAttr(params);
        int lpnType = drLpnStock.getInt("lpn_type");
        BigDecimal lpnQty = drLpnStock.getNumeric("lpn_qty");
        // Preview mode computes need_Lpn_qty as the smaller of the LPN quantity and the remaining
        // need, then returns without lock or wave checks. Example: LPN holds 50, remaining need
        // 30, need_Lpn_qty 30. For a pick_class other than 1 or 2, the remainder stays at the LPN
        // quantity.
        if(params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_out_qty")) {
            BigDecimal remainQty = lpnQty;
            if(1 == pickClass) {
                remainQty = this.getRemainQtyByPickAndAlloc(params);
            }
            if(2 == pickClass) {
                remainQty = this.getRemainQtyByFirstPickAfterAlloc(params);
            }
            if(NumberUtils.greater(remainQty, lpnQty)) {
                params.setNumeric("need_Lpn_qty", lpnQty);
            }else {
                params.setNumeric("need_Lpn_qty", remainQty);
            }
            return;
        }
        // When both quantities are given, split_out_qty overrides select_out_qty. The quantity
        // must be above zero and at most the LPN quantity. The error text differs for lpn_type 1
        // and other types.
        if(params.existsAndNotEmpty("select_out_qty") || params.existsAndNotEmpty("split_out_qty")) {
            //校验输入LPN是否大于需求
            BigDecimal selectOutQty = BigDecimal.ZERO;
            if(params.existsAndNotEmpty("select_out_qty")) {
                selectOutQty = params.getNumeric("select_out_qty");
            }
            if(params.existsAndNotEmpty("split_out_qty")) {
                selectOutQty = params.getNumeric("split_out_qty");
            }
            if(NumberUtils.lessEqual(selectOutQty, BigDecimal.ZERO)){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2111", selectOutQty));
            }
            if(NumberUtils.greater(selectOutQty, lpnQty)) {
                if (1 == lpnType) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.2112", selectOutQty, lpnQty));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.2113", selectOutQty, lpnQty));
                }
            }

        }
        // Defaults to "n". saveWaveByFirstPickLaterAlloc reads this flag to decide whether ext_lpn
        // is kept or replaced.
        if (params.notExistsOrIsEmpty("pack_lpn_out_flag")) {
            params.setString("pack_lpn_out_flag", "n");
        }
        if(1 == pickClass) {
            // The LPN stock row is passed for the length of the check call, only so a "no wave
            // demand" message can describe the scanned LPN. It is removed afterwards so it is not
            // carried into later save steps.
            params.setObject("temp_dr_lock_row", drLpnStock);
            this.checkLpnByPickAndAlloc(params);
            params.remove("temp_dr_lock_row");
        }
        if (2 == pickClass) {
            // checkLpnByFirstPickLaterAlloc requires user_code in params, so it is filled from the
            // current user.
            params.setString("user_code", requestHelper.getUser().getUserCode());
            this.checkLpnByFirstPickLaterAlloc(params);
        }
        this.checkStepScanLpnAfter(params);
    }
    
    /**
     * Checks the quantity entered for an LPN chosen from a list. It must be above zero and at most
     * that LPN's stock. mg_type 1 (set by checkStepSelectMtrlTable) goes to the per-LPN
     * after-check with the stock row; other types go to the over-quantity after-check.
     */
    @Override
    public void checkStepScanSelectOutQty(DataRow params) {
        BigDecimal selectOutQty = params.getNumeric("select_out_qty");
        if (selectOutQty.compareTo(BigDecimal.ZERO) <= 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1229", selectOutQty));
        }
        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setString("lpn_id", params.getString("select_lpn_id"));
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock"
                , lpnStockParams, 1L);
        BigDecimal maxOutQty = lpnStockRow.getNumeric("lpn_qty");
        if (selectOutQty.compareTo(maxOutQty) > 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1230", selectOutQty, maxOutQty));
        }
        if (1 == params.getInt("mg_type")) {
            this.checkStepScanSelectOutQtyAfter(params, lpnStockRow);
        }else {
            this.checkStepScanSelectOutQtyAfterOver(params);
        }
    }
    
    @Override
    public void checkStepSelectMoCode(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "wave_code"}, 3L);
        this.checkWaveCodeBase(params);
    }

    /**
     * Lists LPN stock that can be picked for the wave, oldest fifo_date first. Returned and
     * inactive stock is excluded, the material group must fit the LPN or material mode, and the
     * material must have open demand on a wave line. The result row holds bs_lpn_stock_table,
     * which stays null when nothing matches.
     */
    @Override
    public DataRow getMpLpnStockDt(DataRow params) {
        DataRow result = DataRowImpl.create();
        result.setObject("bs_lpn_stock_table", null);
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        // When the point-material strategy applies, document lines must also have tn_qty above
        // zero, not just tn_qty_s.
        boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
        StringBuilder query = new StringBuilder();
        query.append("select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.lpn_qty,bs_lpn_stock.qlty_stat\n");
        query.append(",bs_lpn_stock.mtrl_code,bs_lpn_stock.sku_code,bs_lpn_stock.lotno\n");
        query.append(",bs_lpn_stock.fifo_date ,bs_lpn_stock.store_code ,bs_lpn_stock.storeloc_code\n");
        query.append(",bs_lpn_stock.is_rc,bs_lpn_stock.exp_date,bs_lpn_stock.lpn_lock_type\n");
        query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc\n");
        query.append(",bs_mtrl_sku_hd.sku_name\n");
        query.append(",bs_lpn_attr.lpnattr_value rma_code \n");
        query.append("from bs_lpn_stock\n");
        query.append("inner join bs_mtrl on bs_lpn_stock.org_code =bs_mtrl.org_code  and bs_lpn_stock.mtrl_code =bs_mtrl.mtrl_code \n");
        query.append("left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code =bs_lpn_stock.sku_code\n");
        query.append("left join bs_lpn_attr on bs_lpn_stock.lpn_id=bs_lpn_attr.lpn_id and bs_lpn_attr.lpnattr_type = 1 \n");
        query.append("where bs_lpn_stock.is_return='n'\n");
        // LPN mode admits only lpn_type 2 stock of mg_type 1 materials; material mode admits
        // mg_type 2 and 3. The matching hook then appends further conditions.
        if (this.isMgTypeForLpn()) {
            query.append("and bs_lpn_stock.lpn_type=2 and bs_mtrl.mg_type=1 \n");
        } else {
            query.append("and bs_mtrl.mg_type in (2,3) \n");
        }
        if (this.isMgTypeForLpn()) {
            this.addMpLpnStockDtSqlForLpn(query, params, checkParams);
        } else {
            this.addMpLpnStockDtSqlForMtrl(query, params, checkParams);
        }
        if (params.existsAndNotEmpty("store_code")) {
            query.append("and bs_lpn_stock.store_code =:store_code \n");
        }
        // Demand is checked in two sources joined with UNION: document lines with tn_qty_s above
        // zero, and aux lines with audit_qty above zero, each linked to this wave through
        // wms_wave_mtrl.
        query.append("and exists(select 1 from bs_mn_mtrl x \n");
        query.append("  inner join wms_wave_mtrl y on x.org_code=y.org_code and x.mn_code=y.mn_code and x.seq=y.seq");
        query.append("  where bs_lpn_stock.org_code=x.org_code and bs_lpn_stock.mtrl_code=x.mtrl_code \n");
        query.append("  and y.wave_code=:wave_code and x.tn_qty_s>0  \n");
        if (isPointMtrl) {
            query.append("  and x.tn_qty >0\n");
        }
        query.append("  union \n");
        query.append("  select 1 from wms_aux_mtrl x \n");
        query.append("  inner join wms_wave_mtrl y on x.org_code=y.org_code and x.wms_aux_code=y.mn_code and x.seq=y.seq  \n");
        query.append("  where bs_lpn_stock.org_code=x.org_code and bs_lpn_stock.mtrl_code=x.mtrl_code \n");
        query.append("  and y.wave_code=:wave_code and x.audit_qty>0\n");
        query.append(")\n");
        List<Long> checkTypeList = new ArrayList<>(Arrays.asList(1024L, 4194304L, 16384L, 8589934592L, 131072L, 1073741824L));
        checkTypeList.add(131072L);
        Long[] checkTypes = new Long[checkTypeList.size()];
        // The shared stock service turns the listed check types into extra WHERE conditions on
        // bs_lpn_stock.
        String conditionSql = this.bsLpnStockService.getConditionSql("bs_lpn_stock", checkTypeList.toArray(checkTypes));
        query.append(conditionSql).append("\n");
        query.append("order by bs_lpn_stock.fifo_date \n");
        // The query runs with checkParams, a copy of params. current_date and whatever the two SQL
        // hooks add stay off the caller's row.
        checkParams.setDate("current_date", masterDaoHelper.getServerDateTime());
        DataTable lpnStockTable = masterDaoHelper.select(query.toString(), checkParams);
        if (lpnStockTable.isEmpty()) {
            logger.debug("获取LPN库存列表：{}", 0);
            return result;
        } else {
            // Material power filtering is applied to this list only when the scan code type is
            // storeloc_code.
            if (isScanCodeType(params, "storeloc_code")) {
                filterMtrlDtByUserPower(params, lpnStockTable);
            }
            logger.debug("获取LPN库存列表：{}", lpnStockTable.size());
            result.setObject("bs_lpn_stock_table", lpnStockTable);
            return result;
        }
    }

    /**
     * Returns true when any wave source is of type 1, 2 or 11. Otherwise it returns true when a
     * type 7, 9 or 10 source resolves to an MO with mo_type 0; aux sources are resolved through
     * the aux row's mn_code. Otherwise false. Example: sources of type 3 and 10 with mo_type 2
     * give false.
     */
    private boolean isFilterByWaveRefType(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "wave_code"}, 3L);
        String queryWaveMn = "select wave_code, ref_code, wave_ref_type from wms_wave_mn " +
                "where org_code = :org_code and wave_code = :wave_code";
        DataTable dsWaveMn = masterDaoHelper.select(queryWaveMn, params);
        List<Integer> waveRefTypeList = dsWaveMn.stream().map(drWaveMn -> drWaveMn.getInt("wave_ref_type")).collect(Collectors.toList());
        List<Integer> filterPmnType = Arrays.asList(1, 2, 11);
        boolean isPmnFilter = waveRefTypeList.stream().anyMatch(filterPmnType::contains);
        if (isPmnFilter) return true;
        boolean isFilter = false;
        List<DataRowImpl> waveMoList = dsWaveMn.stream().filter(drWaveMn -> {
            int waveRefType = drWaveMn.getInt("wave_ref_type");
            List<Integer> filterMoType = Arrays.asList(7, 9, 10);
            return filterMoType.contains(waveRefType);
        }).collect(Collectors.toList());
        DataRow moParams = new DataRowImpl();
        moParams.setString("org_code", params.getString("org_code"));
        for (DataRowImpl drWaveMo : waveMoList) {
            int waveRefType = drWaveMo.getInt("wave_ref_type");
            moParams.setString("mo_code", drWaveMo.getString("ref_code"));
            // moParams is reused across iterations. mo_code is rewritten every time, and for aux
            // sources it is replaced by the aux row's MO code before the bs_mo check.
            if(7 == waveRefType || 9 == waveRefType) {
                moParams.setString("wms_aux_code", drWaveMo.getString("ref_code"));
                DataRow drWmsAux = checkHelper.checkData("wms_aux", moParams, 1L);
                moParams.setString("mo_code", drWmsAux.getString("mn_code"));
            }
            DataRow drBsMo = checkHelper.checkData("bs_mo", moParams, 1L);
            int moType = drBsMo.getInt("mo_type");
            if (0 == moType) {
                isFilter = true;
                break;
            }
        }
        return isFilter;
    }

    /**
     * Returns the wave's material lines with their material group. Only lines whose document line
     * has tn_qty_s above zero, or whose aux line has audit_qty above zero, are returned.
     */
    public DataTable getWmsWaveMtrlDt(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "wave_code"}, 3L);
        String queryWaveMtrl = "select a.org_code, a.wave_code, a.mn_code, a.seq, a.mtrl_code, \n" +
                "b.mg_type \n" +
                "from wms_wave_mtrl a\n" +
                "inner join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.mtrl_code\n" +
                "where a.org_code =:org_code and a.wave_code = :wave_code\n" +
                "and exists (\n" +
                "  select 1 from bs_mn_mtrl x  \n" +
                "  where a.org_code=x.org_code and a.mn_code=x.mn_code and a.seq=x.seq  \n" +
                "  and x.tn_qty_s>0  \n" +
                "  union \n" +
                "  select 1 from wms_aux_mtrl x \n" +
                "  where a.org_code=x.org_code and a.mn_code=x.wms_aux_code and a.seq=x.seq  \n" +
                "  and x.audit_qty>0\n" +
                ") ";
        return masterDaoHelper.select(queryWaveMtrl, params);
    }

    /**
     * The new-pack check runs only when an outer LPN was scanned; otherwise this step does
     * nothing.
     */
    @Override
    public void checkStepScanExtLpn(DataRow params) {
        if (params.existsAndNotEmpty("ext_lpn")) {
            this.checkScanNewPackLpn(params);
        }
    }

    /**
     * Checks a new outer pack LPN for the wave. Pick class 1 defers to the base check. Otherwise
     * it checks the LPN registration in material mode and the pack, then rejects a pack still tied
     * to an open document, receipt or confirmation, or to stock held in a store or locked to a
     * reference. The wave must exist with wave_stat other than 0.
     */
    public void checkScanNewPackLpn(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code","wave_code", "ext_lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String waveCode = params.getString("wave_code");
        String extLpn = params.getString("ext_lpn");
        DataRow drWave = checkHelper.checkData("wms_wave", params, 1L);
        checkHelper.checkStatNot(drWave, "wave_code", "wave_stat", new int[] {0});
        int pickClass = drWave.getInt("pick_class");
        if(1 == pickClass) {
            super.checkStepScanExtLpn(params);
        } else {
            // In material mode the pack code must be registered with lpn_use_type 2.
            if (!this.isMgTypeForLpn()) {
                DataRow lpnRegParams = DataRowImpl.create();
                lpnRegParams.setString("lpn", params.getString("ext_lpn"));
                lpnRegParams.setObject("_stat_values_in_lpn_use_type", Collections.singletonList(2));
                checkHelper.checkData("bs_lpn_reg", lpnRegParams, 33L);
            }
            this.bsLpnCommonService.checkPackLpn(extLpn, orgCode);
            DataRow selParams = DataRowImpl.create();
            selParams.setString("wave_code", waveCode);
            selParams.setString("aorg_code", orgCode);
            selParams.setString("lpn_o", extLpn);
            // Related records are searched from 180 days before to 1 day after the server time.
            selParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            selParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
            DataRow oneRow = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
            // A pack with no tree node has nothing inside it, so the related-record queries below
            // are skipped.
            if (oneRow == null) return;
            // The trailing % makes the node_path match this node and every node below it in the
            // LPN tree.
            selParams.setString("node_path", oneRow.getString("node_path")+"%");
            // Each SQL comes from a builder method that a subclass can override. The first match
            // found stops the check with its own message.
            String querySql = this.getExtLpnMnSql(params);
            DataRow drExtLpnMtrl = masterDaoHelper.selectOne(querySql, selParams);
            if (drExtLpnMtrl != null) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0788", extLpn));
            }
            querySql = this.getExtLpnRoSql(params);
            drExtLpnMtrl = masterDaoHelper.selectOne(querySql, selParams);
            if (drExtLpnMtrl != null) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", extLpn));
            }
            querySql = this.getExtLpnCfmSql(params);
            drExtLpnMtrl = masterDaoHelper.selectOne(querySql, selParams);
            if (drExtLpnMtrl != null) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1170", extLpn));
            }
            querySql = this.getExtLpnStockSql(params);
            drExtLpnMtrl = masterDaoHelper.selectOne(querySql, selParams);
            // A stock hit fails only when the row has a store_code or a ref_lock_code; a stock row
            // with neither passes.
            if (drExtLpnMtrl != null){
                if (drExtLpnMtrl.existsAndNotEmpty("store_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1171", extLpn, drExtLpnMtrl.getString("store_code")));
                }
                if (drExtLpnMtrl.existsAndNotEmpty("ref_lock_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1172", extLpn, params.getString("wave_code")));
                }
            }
        }
    }
    
    /**
     * Blind-scan step. It prepares params for the base check, then resolves the scanned material's
     * open wave lines (tag 2) into blind_list. The list object is placed in params first and
     * filled at the end, so callers read it through params. If there are no lines, it fails with a
     * message built for LPN or material mode.
     */
    @Override
    public void checkStepScanAndBlind(DataRow params) {
        List<DataRow> blindList = new ArrayList<>();
        params.setObject("blind_list", blindList);
        DataRow selMpMtrlTableRow = this.getSelectTableRow(params);
        // main_code becomes null when the selected line has none, which overwrites any main_code
        // the caller sent.
        params.setString("main_code", selMpMtrlTableRow.existsAndNotEmpty("main_code")? selMpMtrlTableRow.getString("main_code") : null);
        // When the client sends a stock table, its first row supplies the LPN to check.
        if (params.existsAndNotEmpty("bs_lpn_stock_table")) {
            DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
            params.setString("lpn_id", selectRow.getString("lpn_id"));
        }
        // The base check reads the document code as mn_code. It is removed again once the base
        // check returns a row.
        params.setString("mn_code", params.getString("pmn_code"));
        // A null reply from the base check ends the step without filling blind_list.
        DataRow blindParams = this.checkStepScanAndBlindBase(params);
        if (blindParams == null) return;
        params.remove("mn_code");
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        String mtrlCode = lpnStockRow.getString("mtrl_code");
        String blindErrorMsg = "";
        if (this.isMgTypeForLpn()) {
            if (params.existsAndNotEmpty("scan_lpn_type") && params.existsAndNotEmpty("scan_lpn")) {
                lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
            }
            blindErrorMsg = messageHelper.getAsFormat("wms.msg.1161", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow), mtrlCode);
        } else {
            blindErrorMsg = messageHelper.getAsFormat("wms.msg.1177", mtrlCode);
        }
        DataRow waveParams = BsUtils.addColumnCodePrefixA(params, new String[] {"org_code", "wave_code", "user_code"});
        waveParams.setString("amtrl_code", mtrlCode);
        waveParams.setInt("tag", 2);
        DataRow waveResult = wmsWaveCommonService.wmsGetWaveMtrl(waveParams);
        DataTable waveMtrlDs = waveResult.getObject("wave_mtrl_ds", DataTable.class);
        if (waveMtrlDs == null || waveMtrlDs.isEmpty()) {
            throw new BusinessException(blindErrorMsg);
        }
        // blind_list now holds every open wave line for the scanned material, and lpn_id and
        // mtrl_code come from the resolved stock row.
        blindList.addAll(waveMtrlDs.getRows());
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        params.setString("blind_error_msg", blindErrorMsg);
    }
    
    /**
     * Checks one given wave line, with no fallback to other lines.
     */
    public void checkLpnByPickAndAlloc(DataRow params, DataRow drWaveMtrl) {
        this.checkLpnByWaveRefType(params, drWaveMtrl);
    }
    
    /**
     * Pick class 1 check. Wave lines for the material are tried in order. The first line that
     * passes merges its check results into params and ends the method. Lines that fail, other than
     * the last, are logged at debug level and skipped. The last line is checked without a catch,
     * so its error reaches the caller. Example: lines X, Y, Z; X fails, Y passes, so Z is never
     * checked.
     */
    public void checkLpnByPickAndAlloc(DataRow params) {
        String message="";
        String waveCode = params.getString("wave_code");
        String mtrlCode = params.getString("mtrl_code"); 
        DataTable waveMtrlDs;
        // saveByExtLpn caches one wave table per material and hands it in here, so each LPN of a
        // multi-LPN save avoids a fresh query.
        if (params.exists("temp_wave_mtrl_ds")) {
            waveMtrlDs = params.getObject("temp_wave_mtrl_ds", DataTable.class);
        } else {
            DataRow waveParams = BsUtils.addColumnCodePrefixA(params, new String[] {"org_code", "wave_code", "user_code", "mtrl_code"} );
            waveParams.setInt("tag", 2);
            DataRow waveResult = wmsWaveCommonService.wmsGetWaveMtrl(waveParams);
            waveMtrlDs = waveResult.getObject("wave_mtrl_ds", DataTable.class);
        }
        if (waveMtrlDs == null || waveMtrlDs.isEmpty()) {
            if (this.isMgTypeForLpn()) {
                DataRow drLpnStock = params.getObject("temp_dr_lock_row", DataRow.class);
                if (params.existsAndNotEmpty("scan_lpn_type") && params.existsAndNotEmpty("scan_lpn")) {
                    drLpnStock.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                    drLpnStock.setString("scan_lpn", params.getString("scan_lpn"));
                }
                message = messageHelper.getAsFormat("wms.msg.1161", getLpnOrMtrlOrLotnoColumnDesc(drLpnStock), getLpnOrMtrlOrLotno(drLpnStock), mtrlCode);
            } else {
                message = messageHelper.getAsFormat("wms.msg.1177", mtrlCode);
            }
            throw new BusinessException(message);
        }
        boolean isPass = false;
        for (int i = 0; i < waveMtrlDs.size(); i++) {
            DataRow drWaveMtrl = waveMtrlDs.get(i);
            // Each attempt works on a fresh copy of params plus the line's fields, so a failed
            // attempt leaves no partial changes on params.
            DataRow checkParams = DataRowImpl.create().addAll(params);
            checkParams.addAll(drWaveMtrl);
            int waveRefType = drWaveMtrl.getInt("wave_ref_type");
            String mnCode = drWaveMtrl.getString("pmn_code");
            if (i == waveMtrlDs.size() - 1) {
                this.checkLpnByWaveRefType(checkParams, drWaveMtrl);
                params.addAll(checkParams);
            } else {
                try {
                    this.checkLpnByWaveRefType(checkParams, drWaveMtrl);
                    isPass = true;
                } catch (ClientConfirmException confirmException) {
                    // A confirmation request is passed on (rewrapped) instead of being treated as
                    // a failed line, so the client still gets the prompt.
                    throw new ClientConfirmException(confirmException.getName(), confirmException.getMessage(), confirmException);
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        String logMsg = messageHelper.getAsFormat("wms.msg.1169", waveCode,
                                columnMapHelper.getColumnValueName("wave_ref_type", waveRefType), mnCode);
                        logger.debug(logMsg, e);
                    }
                }
                if (isPass) {
                    params.addAll(checkParams);
                    return;
                }
            }
        }
    }
    
    /**
     * Pick class 2 check. It resolves the LPN (quantity replaced by any entered quantity) and the
     * open wave lines for its material. It then compares the quantity with the remaining need,
     * narrows the lines by lot and SKU and repeats the comparison after each narrowing, decides
     * split_flag and over_msg, and checks the LPN against the first line that passes.
     */
    public void checkLpnByFirstPickLaterAlloc(DataRow params) {
        checkHelper.checkParams(params, new String[] {"lpn_id", "org_code", "wave_code", "user_code"},
                3L);
        String message="";
        String splitFlg = "n";
        String orgCode = params.getString("org_code");
        String waveCode = params.getString("wave_code");
        // A readable LPN text for messages; it falls back to lpn_id when no lpn was sent.
        String lpn = params.existsAndNotEmpty("lpn") ? params.getString("lpn") : params.getString("lpn_id");
        // Sets is_use_sku and mtrl_lev in params; both are read just below.
        DataRow drLpnStock = checkLpnCommon(params);
        //获取lpn出库数量
        BigDecimal lpnQty = drLpnStock.getNumeric("lpn_qty");
        String lpnLotNo = drLpnStock.getString("lotno");
        String mtrlCode = drLpnStock.getString("mtrl_code");
        int mtrlLev = params.getInt("mtrl_lev");
        boolean isUseSku = "y".equals(params.getString("is_use_sku"));
        String skuCodeLpn = drLpnStock.getString("sku_code");
        DataRow waveParams = BsUtils.addColumnCodePrefixA(params, new String[] {"org_code", "wave_code", "user_code", "mtrl_code"} );
        waveParams.setInt("tag", 2);
        DataRow waveResult = wmsWaveCommonService.wmsGetWaveMtrl(waveParams);
        DataTable waveMtrlDs = waveResult.getObject("wave_mtrl_ds", DataTable.class);
        if (waveMtrlDs == null || waveMtrlDs.isEmpty()) {
            if (this.isMgTypeForLpn()) {
                if (params.existsAndNotEmpty("scan_lpn_type") && params.existsAndNotEmpty("scan_lpn")) {
                    drLpnStock.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                    drLpnStock.setString("scan_lpn", params.getString("scan_lpn"));
                }
                message = messageHelper.getAsFormat("wms.msg.1161", getLpnOrMtrlOrLotnoColumnDesc(drLpnStock), getLpnOrMtrlOrLotno(drLpnStock), mtrlCode);
            } else {
                message = messageHelper.getAsFormat("wms.msg.1177", mtrlCode);
            }
            throw new BusinessException(message);
        }
        // is_skip_over=y turns off every over and split check that follows.
        boolean isSkipOver = params.existsAndNotEmpty("is_skip_over") && "y".equals(params.getString("is_skip_over"));
        int overTag = 0;
        String overMsg = "";
        DataRow overParams = new DataRowImpl();
        overParams.setString("aorg_code", orgCode);
        overParams.setInt("amtrl_lev", mtrlLev);
        // Remaining need is summed over all lines before any narrowing.
        BigDecimal remainQty = wmsWaveCommonService.getRemainQty(waveMtrlDs);
        // overTag counts sources whose documents allow over-issue. The loop stops at the first
        // one, so overTag ends as 0 or 1.
        for (DataRowImpl drWaveMtrl : waveMtrlDs.getRows()) {
            //设定取是否可超的参数
            overParams.setString("aref_code", drWaveMtrl.getString("pmn_code"));
            overParams.setInt("awave_ref_type", drWaveMtrl.getInt("wave_ref_type"));
            boolean overFlg = wmsMoCommonService.wmsGetMtrlCanOverFlg(overParams);
            if (overFlg) {
                overTag++;
            }
            if (overTag > 0) {
                break;
            }
        }
        //判断lpn量是否大于量
        if (NumberUtils.greater(lpnQty, remainQty) && !isSkipOver) {
            // LPN larger than the remaining need: setSplitFlg decides from the quantities and any
            // entered select/split quantity. With no over-issue allowed and no split, the scan is
            // rejected; otherwise an over message is kept. Example: LPN 100, need 60, no over,
            // split "n": rejected.
            DataRow splitParams = new DataRowImpl();
            splitParams.setNumeric("lpn_qty", lpnQty);
            splitParams.setNumeric("remain_qty", remainQty);
            BsUtils.existAndAddNewParams(params, new String[] {"select_out_qty", "split_out_qty"},splitParams);
            splitFlg = wmsWaveCommonService.setSplitFlg(splitParams);
            boolean isNeedSplit = "y".equals(splitFlg);
            if (overTag == 0 && !isNeedSplit) {
                if (this.isMgTypeForLpn()) {
                    message = messageHelper.getAsFormat("wms.msg.1183", lpn, lpnQty, mtrlCode, remainQty);
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1182", mtrlCode, lpnQty, mtrlCode, remainQty);
                }
                throw new BusinessException(message);
            }else {
                if (this.isMgTypeForLpn()) {
                    overMsg = message = messageHelper.getAsFormat("wms.msg.2059", lpn, lpnQty, mtrlCode, remainQty);
                } else {
                    overMsg = messageHelper.getAsFormat("wms.msg.2060", mtrlCode, lpnQty, mtrlCode, remainQty);
                }
            }            
        }
        // Under lot control strategy 1, and outside part-number mode, lines with a real lotno
        // different from the LPN's are dropped. Lines with no lot or "-" stay. Example: LPN lot A
        // with lines A, B and "-" keeps A and "-". Need is then recomputed and rechecked with
        // lot-specific messages.
        int bsp131 = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        if (1 == bsp131 && !isMgTypePartNo(params)) {
            List<DataRowImpl> waveMtrlDsList = waveMtrlDs.stream().filter(dataRow -> {
                if (dataRow.existsAndNotEmpty("lotno")) {
                    boolean filter = !"-".equals(dataRow.getString("lotno")) && !lpnLotNo.equals(dataRow.getString("lotno"));
                    return !filter;
                } else {
                    return true;
                }
            }).collect(Collectors.toList());
            // The filtered list replaces the table rows in place, so later SKU filtering and line
            // checks see only lot-matching lines.
            waveMtrlDs.clearRows();
            waveMtrlDs.addRows(waveMtrlDsList);
            if (waveMtrlDs.isEmpty()) {
                if (this.isMgTypeForLpn()) {
                    message = messageHelper.getAsFormat("wms.msg.1162", getLpnOrMtrlOrLotnoColumnDesc(drLpnStock), getLpnOrMtrlOrLotno(drLpnStock), mtrlCode, lpnLotNo);
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1178", mtrlCode, lpnLotNo);
                }
                throw new BusinessException(message);
            }
            remainQty = wmsWaveCommonService.getRemainQty(waveMtrlDs);
            if (NumberUtils.greater(lpnQty, remainQty) && !isSkipOver) {
                DataRow splitParams = new DataRowImpl();
                splitParams.setNumeric("lpn_qty", lpnQty);
                splitParams.setNumeric("remain_qty", remainQty);
                BsUtils.existAndAddNewParams(params, new String[] {"select_out_qty", "split_out_qty"},splitParams);
                splitFlg = wmsWaveCommonService.setSplitFlg(splitParams);
                boolean isNeedSplit = "y".equals(splitFlg);
                if (overTag == 0 && !isNeedSplit) {
                    if (this.isMgTypeForLpn()) {
                        message = messageHelper.getAsFormat("wms.msg.1163", lpn, lpnQty, mtrlCode, lpnLotNo, remainQty);
                    } else {
                        message = messageHelper.getAsFormat("wms.msg.1179", mtrlCode, lpnLotNo, lpnQty, remainQty);
                    }
                    throw new BusinessException(message);
                }else {
                    if (this.isMgTypeForLpn()) {
                        overMsg = messageHelper.getAsFormat("wms.msg.2061", lpn, lpnQty, mtrlCode, lpnLotNo, remainQty);
                    } else {
                        overMsg = messageHelper.getAsFormat("wms.msg.2062", mtrlCode, lpnLotNo, lpnQty, remainQty);
                    }
                }                
            }
        }
        // SKU filter. For MO and production-supply lines whose MO has include_pos=1, a line is
        // dropped when the LPN has a SKU and the SKU difference lookup between the line SKU and
        // the LPN SKU returns rows. Other lines are dropped when the line has a SKU that differs
        // from the LPN's. A "-" SKU on a line counts as empty, so it matches any LPN SKU.
        if (isUseSku) {
            for (Iterator<DataRowImpl> it = waveMtrlDs.iterator(); it.hasNext();) {
                DataRow drWaveMtrl = it.next();
                String skuCode = drWaveMtrl.getString("sku_code");
                if ("-".equals(skuCode)) {
                    skuCode = "";
                }
                int waveRefType = drWaveMtrl.getInt("wave_ref_type");
                boolean includePos = false;
                if (this.isMoOrProdSupplyType(waveRefType)) {
                    DataRow drBsMo = new DataRowImpl();
                    drBsMo.setString("org_code", orgCode);
                    if (10 == waveRefType) {
                        drBsMo.setString("mo_code", drWaveMtrl.getString("pmn_code"));
                    }else {
                        DataRow drWmsAux = DataRowImpl.create().setString("org_code", orgCode).setString("wms_aux_code", drWaveMtrl.getString("pmn_code"));
                        drWmsAux = checkHelper.checkData("wms_aux", drWmsAux, 1L);
                        drBsMo.setString("mo_code", drWmsAux.getString("mn_code"));
                    }
                    drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
                    includePos = 1 == drBsMo.getInt("include_pos");
                }
                if (this.isMoOrProdSupplyType(waveRefType) && includePos) {
                    DataRow diffSkuParams = new DataRowImpl();
                    diffSkuParams.setString("aorg_code", orgCode);
                    diffSkuParams.setString("amtrl_code", mtrlCode);
                    diffSkuParams.setString("ato_sku_code", skuCode);
                    diffSkuParams.setString("afm_sku_code", skuCodeLpn);
                    DataTable diffSkuTable = this.bsService.bsGetDiffSkuValue(diffSkuParams);
                    if (StringUtils.isNotEmpty(skuCodeLpn) && diffSkuTable.isNotEmpty()) {
                        it.remove();
                    }
                } else {
                    if (StringUtils.isNotEmpty(skuCode) && !skuCode.equals(skuCodeLpn)) {
                        it.remove();
                    }
                }
            }
            if (waveMtrlDs.isEmpty()) {
                if (this.isMgTypeForLpn()) {
                    message = messageHelper.getAsFormat("wms.msg.1164", getLpnOrMtrlOrLotnoColumnDesc(drLpnStock), getLpnOrMtrlOrLotno(drLpnStock), mtrlCode, skuCodeLpn);
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1180", mtrlCode, skuCodeLpn);
                }
                throw new BusinessException(message);
            }
            //判断是否lpn量大于量，给出提示信息
            remainQty = wmsWaveCommonService.getRemainQty(waveMtrlDs);
            // Third over check, now against the SKU-narrowed need, with SKU-specific messages.
            if (NumberUtils.greater(lpnQty, remainQty) && !isSkipOver) {
                DataRow splitParams = new DataRowImpl();
                splitParams.setNumeric("lpn_qty", lpnQty);
                splitParams.setNumeric("remain_qty", remainQty);
                BsUtils.existAndAddNewParams(params, new String[] {"select_out_qty", "split_out_qty"},splitParams);
                splitFlg = wmsWaveCommonService.setSplitFlg(splitParams);
                boolean isNeedSplit = "y".equals(splitFlg);
                if (overTag == 0 && !isNeedSplit) {
                    if (this.isMgTypeForLpn()) {
                        message = messageHelper.getAsFormat("wms.msg.1165", lpn, lpnQty, mtrlCode, skuCodeLpn, remainQty);
                    } else {
                        message = messageHelper.getAsFormat("wms.msg.1181", mtrlCode, skuCodeLpn, lpnQty, remainQty);
                    }
                    throw new BusinessException(message);
                }else {
                    if (this.isMgTypeForLpn()) {
                        overMsg = messageHelper.getAsFormat("wms.msg.2063", lpn, lpnQty, mtrlCode, skuCodeLpn, remainQty);
                    } else {
                        overMsg = messageHelper.getAsFormat("wms.msg.2064", mtrlCode, skuCodeLpn, lpnQty, remainQty);
                    }
                }                
            }
        }   
        // split_flag is set only when the caller has not already sent one. When over-issue is
        // allowed and not skipped, over_msg is set and split_flag becomes "n". Otherwise the last
        // value from setSplitFlg is used, or "n" if no over check ran.
        if (params.notExistsOrIsEmpty("split_flag")) {
            if (overTag > 0 && !isSkipOver) {
                params.setString("over_msg", overMsg);
                params.setString("split_flag", "n");          
             }else {
                params.setString("split_flag", splitFlg);
            }
        }  
        
        // Same try-each-line scheme as pick class 1. It uses break instead of return so the split
        // check below still runs.
        boolean isPass = false;
        for (int i = 0; i < waveMtrlDs.size(); i++) {
            DataRow drWaveMtrl = waveMtrlDs.get(i);
            DataRow checkParams = DataRowImpl.create().addAll(params);
            checkParams.addAll(drWaveMtrl);
            int waveRefType = drWaveMtrl.getInt("wave_ref_type");
            String mnCode = drWaveMtrl.getString("pmn_code");
            if (i == waveMtrlDs.size() - 1) {
                this.checkLpnByWaveRefType(checkParams, drWaveMtrl);
                params.addAll(checkParams);
            } else {
                try {
                    this.checkLpnByWaveRefType(checkParams, drWaveMtrl);
                    isPass = true;
                } catch (ClientConfirmException e) {
                    throw new ClientConfirmException(e.getName(), e.getMessage(), e);
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        String logMsg = messageHelper.getAsFormat("wms.msg.1169", waveCode, 
                                columnMapHelper.getColumnValueName("wave_ref_type", waveRefType), mnCode);
                        logger.debug(logMsg, e);
                    }
                }
                if (isPass) {
                    params.addAll(checkParams);
                    break;
                }
            }
        }      
        
        // Reached only when over-issue is not allowed, need is positive and the LPN is larger.
        // Earlier code has then decided that a split is needed, so checkSplitLpn checks that split
        // using both quantities.
        if (overTag == 0 && NumberUtils.greater(remainQty, BigDecimal.ZERO) && 
                NumberUtils.greater(lpnQty, remainQty) && !isSkipOver) {
            this.checkSplitLpn(lpnQty, remainQty, params, message);
        }
    }
    
    /**
     * Remaining need for preview mode of pick class 2. It applies the same lot and SKU narrowing
     * as the full check, without any over or split handling, and fails the same way when no line
     * remains. Unlike the full check, the wave query is not given user_code.
     */
    private BigDecimal getRemainQtyByFirstPickAfterAlloc(DataRow params) {
        checkHelper.checkParams(params, new String[] {"lpn_id", "org_code", "wave_code"}, 3L);
        String message="";
        String orgCode = params.getString("org_code");
        String lpn = params.existsAndNotEmpty("lpn") ? params.getString("lpn") : params.getString("lpn_id");
        DataRow drLpnStock = checkLpnCommon(params);//获取lpn库存表信息
        String lpnLotNo = drLpnStock.getString("lotno");
        String mtrlCode = drLpnStock.getString("mtrl_code");
        boolean isUseSku = "y".equals(params.getString("is_use_sku"));
        String skuCodeLpn = drLpnStock.getString("sku_code");
        DataRow waveParams = BsUtils.addColumnCodePrefixA(params, new String[] {"org_code", "wave_code", "mtrl_code"} );
        waveParams.setInt("tag", 2);
        DataRow waveResult = wmsWaveCommonService.wmsGetWaveMtrl(waveParams);
        DataTable waveMtrlDs = waveResult.getObject("wave_mtrl_ds", DataTable.class);
        if (waveMtrlDs == null || waveMtrlDs.isEmpty()) {
            if (this.isMgTypeForLpn()) {
                if (params.existsAndNotEmpty("scan_lpn_type") && params.existsAndNotEmpty("scan_lpn")) {
                    drLpnStock.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                    drLpnStock.setString("scan_lpn", params.getString("scan_lpn"));
                }
                message = messageHelper.getAsFormat("wms.msg.1161", getLpnOrMtrlOrLotnoColumnDesc(drLpnStock), getLpnOrMtrlOrLotno(drLpnStock), mtrlCode);
            } else {
                message = messageHelper.getAsFormat("wms.msg.1177", mtrlCode);
            }
            throw new BusinessException(message);
        }
        BigDecimal remainQty = wmsWaveCommonService.getRemainQty(waveMtrlDs);
        int bsp131 = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        if (1 == bsp131 && !isMgTypePartNo(params)) {
            List<DataRowImpl> waveMtrlDsList = waveMtrlDs.stream().filter(dataRow -> {
                if (dataRow.existsAndNotEmpty("lotno")) {
                    boolean filter = !"-".equals(dataRow.getString("lotno")) && !lpnLotNo.equals(dataRow.getString("lotno"));
                    return !filter;
                }else {
                    return true;
                }
            }).collect(Collectors.toList());
            waveMtrlDs.clearRows();
            waveMtrlDs.addRows(waveMtrlDsList);
            if (waveMtrlDs.isEmpty()) {
                if (this.isMgTypeForLpn()) {
                    message = messageHelper.getAsFormat("wms.msg.1162", getLpnOrMtrlOrLotnoColumnDesc(drLpnStock), getLpnOrMtrlOrLotno(drLpnStock), mtrlCode, lpnLotNo);
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1178", mtrlCode, lpnLotNo);
                }
                throw new BusinessException(message);
            }
            remainQty = wmsWaveCommonService.getRemainQty(waveMtrlDs);
        }
        if (isUseSku) {
            for (Iterator<DataRowImpl> it = waveMtrlDs.iterator(); it.hasNext();) {
                DataRow drWaveMtrl = it.next();
                String skuCode = drWaveMtrl.getString("sku_code");
                if ("-".equals(skuCode)) {
                    skuCode = "";
                }
                int waveRefType = drWaveMtrl.getInt("wave_ref_type");
                boolean includePos = false;
                if (this.isMoOrProdSupplyType(waveRefType)) {
                    DataRow drBsMo = new DataRowImpl();
                    drBsMo.setString("org_code", orgCode);
                    if (10 == waveRefType) {
                        drBsMo.setString("mo_code", drWaveMtrl.getString("pmn_code"));
                    }else {
                        DataRow drWmsAux = DataRowImpl.create().setString("org_code", orgCode).setString("wms_aux_code", drWaveMtrl.getString("pmn_code"));
                        drWmsAux = checkHelper.checkData("wms_aux", drWmsAux, 1L);
                        drBsMo.setString("mo_code", drWmsAux.getString("mn_code"));
                    }
                    drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
                    includePos = 1 == drBsMo.getInt("include_pos");
                }
                if (this.isMoOrProdSupplyType(waveRefType) && includePos) {
                    DataRow diffSkuParams = new DataRowImpl();
                    diffSkuParams.setString("aorg_code", orgCode);
                    diffSkuParams.setString("amtrl_code", mtrlCode);
                    diffSkuParams.setString("ato_sku_code", skuCode);
                    diffSkuParams.setString("afm_sku_code", skuCodeLpn);
                    DataTable diffSkuTable = this.bsService.bsGetDiffSkuValue(diffSkuParams);
                    if (StringUtils.isNotEmpty(skuCodeLpn) && diffSkuTable.isNotEmpty()) {
                        it.remove();
                    }
                } else {
                    if (StringUtils.isNotEmpty(skuCode) && !skuCode.equals(skuCodeLpn)) {
                        it.remove();
                    }
                }
            }
            if (waveMtrlDs.isEmpty()) {
                if (this.isMgTypeForLpn()) {
                    message = messageHelper.getAsFormat("wms.msg.1164", getLpnOrMtrlOrLotnoColumnDesc(drLpnStock), getLpnOrMtrlOrLotno(drLpnStock), mtrlCode, skuCodeLpn);
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1180", mtrlCode, skuCodeLpn);
                }
                throw new BusinessException(message);
            }
            remainQty = wmsWaveCommonService.getRemainQty(waveMtrlDs);
        }
        return remainQty;
    }
    
    /**
     * Need minus issued, from calcMtrlMaxNeedMpQty. Because issued is mn − uncmp when mn > uncmp,
     * the result is the uncompleted quantity in that case and the full need otherwise. Example: mn
     * 15, uncmp 9 gives 9; mn 5, uncmp 8 gives 5.
     */
    private BigDecimal getRemainQtyByPickAndAlloc(DataRow params) {
        DataRow countResult = this.calcMtrlMaxNeedMpQty(params);
        BigDecimal totalMnQty = countResult.getNumeric("total_mtrl_mn_qty");
        BigDecimal totalMpQty = countResult.getNumeric("total_mtrl_out_qty");
        return NumberUtils.subtract(totalMnQty, totalMpQty);
    }
    
    /**
     * Returns an empty row here; subclasses put the document-source LPN check in an override.
     */
    protected DataRow checkLpnByPmnWaveRefType(DataRow mpParams, int waveRefType) {
        return new DataRowImpl();
    }
    
    /**
     * Returns an empty row here; subclasses put the MO and aux-source LPN check in an override.
     */
    protected DataRow checkLpnByMoWaveRefType(DataRow mpParams, int waveRefType) {
        return new DataRowImpl();
    }
    
    /**
     * Shared per-line LPN check. The source type and document come from the wave line, or from
     * params when the line lacks them. main_code defaults to mtrl_code. It calls the document or
     * MO hook with a copy of params and stores the result as lpn_check_result. For pick class 1 it
     * also merges the result into params.
     */
    protected DataRow checkLpnByWaveRefType(DataRow params, DataRow drWaveMtrl) {
        DataRow result = new DataRowImpl();
        String orgCode = params.getString("org_code");
        int pickClass = params.getInt("pick_class");
        int waveRefType=0;
        if(drWaveMtrl.notExistsOrIsEmpty("wave_ref_type")){
            waveRefType=params.getInt("wave_ref_type");
        }else{
            waveRefType = drWaveMtrl.getInt("wave_ref_type");
        }
        String mnCode = "";
        if(drWaveMtrl.notExistsOrIsEmpty("pmn_code")){
            mnCode = params.getString("pmn_code");
        }else{
            mnCode = drWaveMtrl.getString("pmn_code");
        }      
        String mtrlCode = drWaveMtrl.getString("mtrl_code");
        String mainCode = mtrlCode;
        if (drWaveMtrl.existsAndNotEmpty("main_code")) {
            mainCode = drWaveMtrl.getString("main_code");
        }
        DataRow mpParams = new DataRowImpl();
        mpParams.addAll(params);
        mpParams.setString("org_code", orgCode);
        mpParams.setString("mtrl_code", mtrlCode);
        mpParams.setString("main_code", mainCode);
        if(params.existsAndNotEmpty("lpn")){
            mpParams.setString("lpn", params.getString("lpn"));
        }
        mpParams.setString("lpn_id", params.getString("lpn_id"));

        // Pick class 2 has already done its over and split checks above, so the copy tells the
        // hook to skip over checks and new-LPN checks, and drops ext_lpn. Pick class 1 passes
        // is_skip_over through, defaulting to "n".
        if (2 == pickClass) {
            mpParams.setString("is_skip_over_valid", "y");
            mpParams.setString("is_skip_over", "y");
            mpParams.setString("is_skip_check_new_lpn", "y");
            mpParams.remove("ext_lpn");
        } else {
            if (params.existsAndNotEmpty("is_skip_over")) {
                mpParams.setString("is_skip_over", params.getString("is_skip_over"));
            } else {
                mpParams.setString("is_skip_over", "n");
            }
        }
        
        // A type in neither list calls no hook and yields an empty result.
        if (isPmnWaveRefType(waveRefType)) {
            mpParams.setString("pmn_code", mnCode);
            result = checkLpnByPmnWaveRefType(mpParams, waveRefType);
        }
        if (isMoWaveRefType(waveRefType)) {
            mpParams.setString("mn_code", mnCode);
            result = checkLpnByMoWaveRefType(mpParams, waveRefType);
        }
        
        // The large detail table is left out of the stored result and of the merge into params.
        result.remove("wms_mn_mtrl_dt_table");
        params.setObject("lpn_check_result", new Params(result));
        if (1 == pickClass) {
            params.addAll(result);
        }
        // mtrl_code and main_code in params are overwritten with the checked line's values after
        // every call, including failed-and-skipped attempts made on copies.
        params.setString("mtrl_code", mtrlCode);
        params.setString("main_code", mainCode);
        return result;
    }
    

    /**
     * Saves every LPN inside a scanned pack in one transaction, but only when isAllSeqLpn holds.
     * The stock rows are first ordered by the stock service. Each row is then checked and saved as
     * its own LPN with its full quantity, and the actual quantities are summed into
     * total_final_lpn_qty.
     */
    @Override
    @MasterTransactional
    public void saveByExtLpn(DataRow params) {
        if (this.isAllSeqLpn(params)) {
            //初始化一些数据
            DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
            List<DataRow> bulkList = this.bsLpnStockService.orderByRmaCodeAndBadAndBulkAndFifoForPackLpnStockData(lpnStockTable, params);
            BigDecimal totalFinalLpnQty = BigDecimal.ZERO;
            int index = 1;
            // The scanned pack code and type are captured before the loop and put back on each
            // row's params before saving, so saveByLpnForSeqLpn sees the original pack scan.
            String oldScanLpn = params.getString("scan_lpn");
            int oldScanLpnType = params.getInt("scan_lpn_type");
            // Every row starts from this snapshot of the request, so values one row's check or
            // save adds do not leak into the next row's params.
            DataRow srcParams = DataRowImpl.create().addAll(params);
            // Run once on params to obtain pick_class before the loop.
            this.checkWaveCodeBase(params);
            int pickClass = params.getInt("pick_class");
            // Per-material cache of wave tables. The case-sensitive row keeps material codes that
            // differ only in letter case apart.
            DataRow pickMtrlDtsRow = CaseSensitiveDataRowImpl.create();
            for (DataRow row : bulkList) {
                DataRow saveParams = DataRowImpl.create().addAll(srcParams);
                // last_index=y marks the final row, both on the row's params and on the caller's
                // params.
                if (index == bulkList.size()) {
                    params.setString("last_index", "y");
                    saveParams.setString("last_index", "y");
                }
                index++;
                saveParams.setString("lpn_id", row.getString("lpn_id"));
                saveParams.setString("lpn", row.getString("lpn"));

                // Each LPN is issued in full: its whole quantity is the selected out quantity.
                saveParams.setString("select_lpn_id", row.getString("lpn_id"));
                saveParams.setNumeric("select_out_qty", row.getNumeric("lpn_qty"));

                if (1 == pickClass) {
                    if (pickMtrlDtsRow.notExists(row.getString("mtrl_code"))) {
                        DataRow waveParams = BsUtils.addColumnCodePrefixA(params, new String[] {"org_code", "wave_code", "user_code"} );
                        waveParams.setString("amtrl_code", row.getString("mtrl_code"));
                        waveParams.setInt("tag", 2);
                        DataRow waveResult = wmsWaveCommonService.wmsGetWaveMtrl(waveParams);
                        DataTable waveMtrlDs = waveResult.getObject("wave_mtrl_ds", DataTable.class);
                        pickMtrlDtsRow.setObject(row.getString("mtrl_code"), waveMtrlDs);
                    }
                    saveParams.setObject("temp_wave_mtrl_ds", pickMtrlDtsRow.getObject(row.getString("mtrl_code"), DataTable.class));
                }
                // Each LPN goes through the full scan check before it is saved, so a failing LPN
                // rolls back the transaction for the whole pack.
                checkStepScanLpnCommon(saveParams);

                saveParams.setString("scan_lpn", oldScanLpn);
                saveParams.setInt("scan_lpn_type", oldScanLpnType);
                this.saveByLpnForSeqLpn(saveParams);
                totalFinalLpnQty = NumberUtils.add(totalFinalLpnQty, saveParams.getNumeric("final_lpn_qty"));//计算出lpn实际分配量
                // The cached table is removed before merging, so it is not copied into the
                // caller's params.
                saveParams.remove("temp_wave_mtrl_ds");
                params.addAll(saveParams);
            }
            // Per-LPN keys left by the last saved row are cleared from the caller's params.
            params.remove("bs_lpn_stock_table");
            params.remove("light_off_lpn_id");
            params.remove("light_off_storeloc_code");
            params.remove("light_off_store_code");
            params.setNumeric("total_final_lpn_qty", totalFinalLpnQty);//保存lpn实际分配总量
        }
    }
    
    /**
     * Saves one LPN for the wave in a transaction. The stock row must exist, and the wave must
     * pass the base checks, which set pick_class. Class 1 saves through the source-type hooks;
     * class 2 moves and locks the LPN. Afterwards the light-off location keys and final_*
     * material, lot and SKU fields are set for the client.
     */
    @Override
    @MasterTransactional
    public void saveByLpnForSeqLpn(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "wave_code"}, 3L);
        DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);
        DataRow drWave = checkWaveCodeBase(params);
        int pickClass = params.getInt("pick_class");
        // wave_ref_code is the source document code that the class 1 save path records.
        if (1 == pickClass) {
            params.setString("wave_ref_code", params.getString("pmn_code"));
            this.saveWaveByPickAndAlloc(params, drWave);
        }
        if (2 == pickClass) {
            this.saveWaveByFirstPickLaterAlloc(params, drWave, drLpnStock);
        }
        params.setString("light_off_lpn_id", drLpnStock.getString("lpn_id"));
        params.setString("light_off_storeloc_code", drLpnStock.getString("storeloc_code"));
        params.setString("light_off_store_code", drLpnStock.getString("store_code"));
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", drLpnStock, 1L);
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", drLpnStock.getString("lotno"));
        params.setString("final_sku_code", drLpnStock.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
        // Class 2 sets final_scan_lpn and final_lpn_qty itself. These defaults from the stock row
        // apply when the class 1 path leaves them unset.
        if (params.notExistsOrIsEmpty("final_scan_lpn")) {
            params.setString("final_scan_lpn", drLpnStock.getString("lpn"));
        }
        if (params.notExistsOrIsEmpty("final_lpn_qty")) {
            params.setNumeric("final_lpn_qty", drLpnStock.getNumeric("lpn_qty"));
        }
    }
    
    protected void savePickAndAllocByPmnWaveRefType(DataRow saveParams, int waveRefType) {
        //由子类重写实现
    }
    
    protected void savePickAndAllocByMoWaveRefType(DataRow saveParams, int waveRefType) {
        //由子类重写实现
    }
    
    /**
     * Dispatches a pick-and-allocate save to the document or MO hook by wave_ref_type. pmn_code,
     * org_code and wave_ref_type are required. opt_src_type is 18 unless aopt_src_type overrides
     * it.
     */
    @MasterTransactional
    public void savePickAndAllocByWaveRefType(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "pmn_code", "wave_ref_type"}, 3L);
        String mnCode = params.getString("pmn_code");
        int waveRefType = params.getInt("wave_ref_type");
        params.setInt("opt_src_type", 18);
        if (params.existsAndNotEmpty("aopt_src_type")) {
            params.setInt("opt_src_type", params.getInt("aopt_src_type"));
        }
        // evt_code is derived only when the caller sent none. setEvtCodeByWaveRefType maps only
        // document types, so MO types leave it empty here.
        if (params.notExistsOrIsEmpty("evt_code")) {
            this.setEvtCodeByWaveRefType(params, waveRefType);
        }
        if (this.isPmnWaveRefType(waveRefType)) {
            this.savePickAndAllocByPmnWaveRefType(params, waveRefType);
        }
        if (this.isMoWaveRefType(waveRefType)) {
            // MO hooks read the document as mn_code; pmn_code fills it only when absent.
            if (params.notExistsOrIsEmpty("mn_code")) {
                params.setString("mn_code", mnCode);
            }
            this.savePickAndAllocByMoWaveRefType(params, waveRefType);
        }
    }

    /**
     * Pick class 1 save. The source-type save runs first. The wave's to-pick list is then rebuilt
     * over all material groups: empty means pick_stat 2, otherwise 1. The wave row and doc log are
     * written only when the wave was unstarted (old pick_stat 0) or is now complete. A middle pick
     * on a started wave writes no wave update.
     */
    private void saveWaveByPickAndAlloc(DataRow params, DataRow drWave) {
        checkHelper.checkParams(params, new String[] {"org_code", "lpn_id", "wave_code", "wave_ref_type"},
                3L);
        String waveCode = params.getString("wave_code");
        String userCode = requestHelper.getUser().getUserCode();
        Date currentDate = masterDaoHelper.getServerDateTime();
        this.savePickAndAllocByWaveRefType(params);
        // Read from the row loaded before the save, so it is the status before this pick.
        int oldPickStat = drWave.getInt("pick_stat");
        boolean isUpdateWave = false;
        DataRow updateWave = new DataRowImpl();
        updateWave.setObject("old_org_code", drWave.getObject("org_code"));
        updateWave.setObject("old_wave_code", drWave.getObject("wave_code"));
        updateWave.setObject("old_pick_stat", oldPickStat);
        updateWave.setObject("old_out_pick_stat", drWave.getObject("out_pick_stat"));
        // is_all_mg_type=y keeps the hook filter and the sorting from hiding unpicked lines.
        DataRow qryParams = DataRowImpl.create().addAll(params).setString("is_all_mg_type", "y");
        DataTable toPickMtrlDs = this.getMpMnMtrlDtTable(qryParams); 
        if (toPickMtrlDs.isEmpty()) {
            updateWave.setObject("pick_stat", 2);
        } else {
            updateWave.setObject("pick_stat", 1);
        }
        int pickStat = updateWave.getInt("pick_stat");
        if (0 == oldPickStat || 2 == pickStat) {
            isUpdateWave = true;
        }
        // Start user and date are filled only when the wave has none yet. The old_ value stored
        // with them is that empty value.
        if (drWave.notExistsOrIsEmpty("pick_bof_by")) {
            updateWave.setObject("old_pick_bof_by", drWave.getObject("pick_bof_by"));
            updateWave.setObject("pick_bof_by", userCode);
        }
        if (drWave.notExistsOrIsEmpty("pick_bof_date")) {
            updateWave.setObject("old_pick_bof_date", drWave.getObject("pick_bof_date"));
            updateWave.setObject("pick_bof_date", currentDate);
        }
        if (2 == pickStat) {
            updateWave.setObject("old_pick_cmp_by", drWave.getObject("pick_cmp_by"));
            updateWave.setObject("old_pick_cmp_date", drWave.getObject("pick_cmp_date"));
            updateWave.setObject("pick_cmp_by", userCode);
            updateWave.setObject("pick_cmp_date", currentDate);
        }
        // out_pick_stat follows pick_stat: partial gives 1, complete gives 2.
        if (1 == updateWave.getInt("pick_stat")) {
            updateWave.setObject("out_pick_stat", 1);//部份出库
        }
        if (2 == updateWave.getInt("pick_stat")) {
            updateWave.setObject("out_pick_stat", 2);//全部出库
        }
        if (drWave.notExistsOrIsEmpty("out_pick_bof_by")) {
            updateWave.setObject("old_out_pick_bof_by", drWave.getObject("out_pick_bof_by"));
            updateWave.setObject("out_pick_bof_by", userCode);
        }
        if (drWave.notExistsOrIsEmpty("out_pick_bof_date")) {
            updateWave.setObject("old_out_pick_bof_date", drWave.getObject("out_pick_bof_date"));
            updateWave.setObject("out_pick_bof_date", currentDate);
        }
        int outPickStat = updateWave.getInt("out_pick_stat");
        if (2 == outPickStat) {
            updateWave.setObject("old_out_pick_cmp_by", drWave.getObject("out_pick_cmp_by"));
            updateWave.setObject("old_out_pick_cmp_date", drWave.getObject("out_pick_cmp_date"));
            updateWave.setObject("out_pick_cmp_by", userCode);
            updateWave.setObject("out_pick_cmp_date", currentDate);
        }
        // The same update row feeds both the table update and the doc log under event
        // EVT_WMS00022.
        if (isUpdateWave) {
            masterDaoHelper.updateTable("wms_wave", updateWave);
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", drWave.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_WMS00022");
            bsLogDto.getBody().setString("doc_code", waveCode);
            bsLogDto.getBody().setInt("doc_src_type", 1);
            DataRow otherRow = bsLogDto.add("wms_wave");
            otherRow.addAll(updateWave);
            bsService.insertBsDocLog(bsLogDto);
        }
    }
    
    /**
     * Pick class 2 save. It releases any dynamic lock on the LPN, handles MSD material, and
     * optionally splits off the out quantity. The LPN is then cleared from its location and locked
     * to the wave, with its inner and outer codes and registrations updated. Finally it records
     * the wave LPN, updates wave status, writes the stock log and a location transaction, and sets
     * final_* outputs.
     */
    private void saveWaveByFirstPickLaterAlloc(DataRow params, DataRow drWave, DataRow drLpnStock) {
        checkHelper.checkParams(params, new String[] {"org_code", "wave_code", "lpn_id"},
                3L);
        String userCode = requestHelper.getUser().getUserCode();
        Date currentDate = masterDaoHelper.getServerDateTime();
        String orgCode = params.getString("org_code");
        String waveCode = params.getString("wave_code");
        String lpnId = drLpnStock.getString("lpn_id");
        String lpn = drLpnStock.getString("lpn");
        String mtrlCode = drLpnStock.getString("mtrl_code");
        DataRow comParams = DataRowImpl.create();
        comParams.setString("aorg_code", orgCode);
        comParams.setString("alpn_id", lpnId);
        // The dynamic lock on the original LPN is released before any split or update.
        this.wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
        this.autoOperateMsdMtrl(params, drLpnStock);
        String finalLpnId = lpnId;
        String finalLpn = lpn;
        // Defaults to the whole LPN quantity that checkLpnStockAttr recorded as old_lpn_qty.
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        // saveBySplitLpn returns the LPN id that leaves stock. The select_out_qty path runs only
        // when that quantity does not exceed the old LPN quantity.
        if (params.existsAndNotNull("split_out_qty")) {
            finalOutQty = params.getNumeric("split_out_qty");
            finalLpnId = this.saveBySplitLpn(params, finalOutQty);//split_out_qty == finalOutQty
        } 
        if (params.existsAndNotNull("select_out_qty")&&NumberUtils.greaterEqual(params.getNumeric("old_lpn_qty"), params.getNumeric("select_out_qty"))) {
            finalOutQty = params.getNumeric("select_out_qty");
            finalLpnId = this.saveBySplitLpn(params, finalOutQty);
        }
        // After a split, the picked stock is the new LPN, so its row is reloaded and its lpn code
        // becomes the final code.
        if (!lpnId.equals(finalLpnId)) {
            drLpnStock = new DataRowImpl();
            drLpnStock.setString("org_code", orgCode);
            drLpnStock.setString("lpn_id", finalLpnId);
            drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 1L);
            finalLpn = drLpnStock.getString("lpn");
        }
        int oldLpnType = drLpnStock.getInt("lpn_type");
        // Pairs old_ values with new ones. The LPN loses its storage location and gets lock type 1
        // with the wave code as lock reference, which is what checkMtrlInStockForNewPackLpn later
        // accepts.
        DataRow updateLpnStock = new DataRowImpl();
        updateLpnStock.setObject("old_lpn_id", finalLpnId);
        updateLpnStock.setObject("old_lpn_type", drLpnStock.getObject("lpn_type"));
        updateLpnStock.setObject("old_lpn", drLpnStock.getObject("lpn"));
        updateLpnStock.setObject("old_storeloc_code", drLpnStock.getObject("storeloc_code"));
        updateLpnStock.setObject("old_lpn_lock_type", drLpnStock.getObject("lpn_lock_type"));
        updateLpnStock.setObject("old_ref_lock_code", drLpnStock.getObject("ref_lock_code"));
        updateLpnStock.setObject("old_ext_lpn", drLpnStock.getObject("ext_lpn"));
        updateLpnStock.setNull("storeloc_code");
        updateLpnStock.setObject("lpn_lock_type", 1);
        updateLpnStock.setObject("ref_lock_code", waveCode);
        // A new LPN code applies to the stock row only when the picked LPN has lpn_type 2. Target
        // type 2 renames both lpn and ext_lpn and registers the pack relation. Target type 1 turns
        // it into a plain LPN without ext_lpn. In both cases the new code's registration is
        // updated.
        if (params.existsAndNotEmpty("new_lpn")) {
            String newLpn = params.getString("new_lpn");
            int newLpnType = params.getInt("new_lpn_type");
            if (2 == oldLpnType) {
                if (2 == newLpnType) {
                    updateLpnStock.setObject("lpn", newLpn);
                    updateLpnStock.setObject("ext_lpn", newLpn);
                    DataRow lpnTreeParams = DataRowImpl.create().setObject("org_code", orgCode).setObject("lpn", newLpn).setNull("ext_lpn");
                    bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnTreeParams);
                }
                if (1 == newLpnType) {
                    updateLpnStock.setObject("lpn_type", 1);
                    updateLpnStock.setObject("lpn", newLpn);
                    updateLpnStock.setNull("ext_lpn");
                    // The in-memory type is changed too, so the ext_lpn branch below treats the
                    // row as type 1.
                    drLpnStock.setInt("lpn_type", 1);
                }
                finalLpn = newLpn;
            }
            DataRow drLpnReg = DataRowImpl.create().setString("lpn", newLpn);
            // A missing registration is handled by the null check; only an existing registration
            // is updated.
            drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 0L);
            if (drLpnReg != null) {
                DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("old_lpn", drLpnReg.getObject("lpn"));
                // An unused code is marked used by the current user now. A registration in
                // location state 2 is moved to 1. Both keep their previous values in old_ fields.
                if ("n".equals(drLpnReg.getString("is_lpn_used"))) {
                    updateRow.setObject("is_lpn_used", "y");
                    updateRow.setObject("old_is_lpn_used", "n");
                    updateRow.setObject("used_by", requestHelper.getUser().getUserCode());
                    updateRow.setObject("old_used_by", drLpnReg.getObject("used_by"));
                    updateRow.setObject("used_date", masterDaoHelper.getServerDateTime());
                    updateRow.setObject("old_used_date", drLpnReg.getObject("used_date"));
                }
                if (2 == drLpnReg.getInt("lpn_loc_stat")) {
                    updateRow.setObject("lpn_loc_stat", 1);
                    updateRow.setObject("old_lpn_loc_stat", 2);
                }
                masterDaoHelper.updateTable("bs_lpn_reg", updateRow);
            }
        } 
        // With a new outer pack scanned, a type 1 LPN gets the pack as ext_lpn unless
        // pack_lpn_out_flag is "y". The pack's tree relation is created or updated and its
        // registration is marked used.
        if(params.existsAndNotEmpty("ext_lpn")) {
            String newPackLpn = params.getString("ext_lpn");
            // 把LPN的外部LPN更新成新包装的LPN
            if (1 == drLpnStock.getInt("lpn_type")) {
                boolean isPackLpnOut = params.existsAndNotEmpty("pack_lpn_out_flag") && "y".equals(params.getString("pack_lpn_out_flag"));
                if (!isPackLpnOut) {
                    updateLpnStock.setString("ext_lpn", newPackLpn);         
                }
            }
            // 按新包装LPN出库时，把LPN的内部LPN和外部LPN更新成新包装LPN
            if (params.existsAndNotEmpty("lpn_mp_out_way") && "new_pack_lpn".equals(params.getString("lpn_mp_out_way"))) {
                // In new_pack_lpn mode the LPN takes the pack code as both inner and outer code,
                // and that code is what final_scan_lpn reports.
                updateLpnStock.setString("lpn", newPackLpn);   
                updateLpnStock.setString("ext_lpn", newPackLpn);
                finalLpn = newPackLpn;
            }
            DataRow lpnTreeParams = DataRowImpl.create().setObject("org_code", orgCode).setObject("lpn", newPackLpn).setNull("ext_lpn");
            bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnTreeParams);
            DataRow drLpnReg = checkHelper.checkData("bs_lpn_reg", lpnTreeParams, 0L);
            if (drLpnReg != null) {
                DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("old_lpn", drLpnReg.getObject("lpn"));
                if ("n".equals(drLpnReg.getString("is_lpn_used"))) {
                    updateRow.setObject("is_lpn_used", "y");
                    updateRow.setObject("old_is_lpn_used", "n");
                    updateRow.setObject("used_by", requestHelper.getUser().getUserCode());
                    updateRow.setObject("old_used_by", drLpnReg.getObject("used_by"));
                    updateRow.setObject("used_date", masterDaoHelper.getServerDateTime());
                    updateRow.setObject("old_used_date", drLpnReg.getObject("used_date"));
                }
                if (2 == drLpnReg.getInt("lpn_loc_stat")) {
                    updateRow.setObject("lpn_loc_stat", 1);
                    updateRow.setObject("old_lpn_loc_stat", 2);
                }
                masterDaoHelper.updateTable("bs_lpn_reg", updateRow);
            }
        } else {
            // Without a new pack, a type 2 LPN whose lpn equals ext_lpn is itself the pack, so its
            // tree relation is refreshed. Otherwise the LPN leaves its old pack (ext_lpn cleared),
            // unless pack_lpn_out_flag is "y".
            boolean isPackMtrl = 2 == drLpnStock.getInt("lpn_type") && drLpnStock.getString("lpn").equals(drLpnStock.getString("ext_lpn"));//扫包装lpn，内部lpn没有人为加外部lpn进行校验
            if (isPackMtrl) {
                DataRow lpnTreeParams = DataRowImpl.create().setObject("org_code", orgCode).setObject("lpn", drLpnStock.getString("lpn")).setNull("ext_lpn");
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnTreeParams); 
            } else {
                boolean isPackLpnOut = params.existsAndNotEmpty("pack_lpn_out_flag") && "y".equals(params.getString("pack_lpn_out_flag"));
                if (!isPackLpnOut) {
                    if (drLpnStock.existsAndNotEmpty("ext_lpn")) {
                        updateLpnStock.setNull("ext_lpn");
                    }
                }
            }
            // The LPN's own registration is marked used and placed the same way as in the branches
            // above.
            if (drLpnStock.existsAndNotEmpty("lpn")) {
                DataRow drLpnReg = DataRowImpl.create().setString("lpn", drLpnStock.getString("lpn"));
                drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 0L);
                if (drLpnReg != null) {
                    DataRow updateRow = DataRowImpl.create();
                    updateRow.setObject("old_lpn", drLpnReg.getObject("lpn"));
                    if ("n".equals(drLpnReg.getString("is_lpn_used"))) {
                        updateRow.setObject("is_lpn_used", "y");
                        updateRow.setObject("old_is_lpn_used", "n");
                        updateRow.setObject("used_by", requestHelper.getUser().getUserCode());
                        updateRow.setObject("old_used_by", drLpnReg.getObject("used_by"));
                        updateRow.setObject("used_date", masterDaoHelper.getServerDateTime());
                        updateRow.setObject("old_used_date", drLpnReg.getObject("used_date"));
                    }
                    if (2 == drLpnReg.getInt("lpn_loc_stat")) {
                        updateRow.setObject("lpn_loc_stat", 1);
                        updateRow.setObject("old_lpn_loc_stat", 2);
                    }
                    masterDaoHelper.updateTable("bs_lpn_reg", updateRow);
                }
            }
        }
        
        // A subclass can add material-specific fields to the update before it is written.
        this.updateLpnStockByMtrl(params, drLpnStock, updateLpnStock);
        masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);

        // drLpnStock still holds the values from before the update, apart from lpn_type when it
        // was changed above, so it can be compared with the reloaded row.
        DataRow drUpdateLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 1L);
        // 外部LPN变更后，原包装LPN为空时删除其包装关系
        if (drLpnStock.existsAndNotEmpty("ext_lpn") && !drLpnStock.getString("ext_lpn").equals(drUpdateLpnStock.getString("ext_lpn"))) {
            // The old outer pack loses this LPN; its relation is deleted only when the pack is now
            // empty.
            bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, drLpnStock.getString("ext_lpn"));
        }
        // 拣货成包装后 当LPN的ext_lpn更新成包装的LPN后，更新其包装关系
        if (drUpdateLpnStock.existsAndNotEmpty("ext_lpn") && params.existsAndNotEmpty("ext_lpn")) {
            // Links the LPN's current outer code under the scanned pack in the tree.
            DataRow changeTreeParams = DataRowImpl.create().setString("org_code", orgCode).setString("ext_lpn", params.getString("ext_lpn")).setString("lpn", drUpdateLpnStock.getString("ext_lpn"));
            // Skipped when the two codes match, as in new_pack_lpn mode, where the LPN and the
            // pack share one code.
            if (!changeTreeParams.getString("lpn").equals(changeTreeParams.getString("ext_lpn"))) {
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(changeTreeParams);
            }
        }
        DataRow addWaveLpn = new DataRowImpl();
        addWaveLpn.setString("org_code", orgCode);
        addWaveLpn.setString("wave_code", waveCode);
        addWaveLpn.setString("lpn_id", finalLpnId);
        addWaveLpn.setString("lpn", finalLpn);
        addWaveLpn.setString("mtrl_code", mtrlCode);
        // Records that this LPN was picked for the wave, with its final id and code.
        masterDaoHelper.insertTable("wms_wave_lpn", addWaveLpn);
        //2.先更新波次拣货人的信息
        int oldPickStat = drWave.getInt("pick_stat");
        // Same status rule as the pick class 1 save, except that the out_pick fields are not
        // touched here.
        boolean isUpdateWave = false;
        DataRow updateWave = new DataRowImpl();
        updateWave.setObject("old_org_code", drWave.getObject("org_code"));
        updateWave.setObject("old_wave_code", drWave.getObject("wave_code"));
        updateWave.setObject("old_pick_stat", drWave.getObject("pick_stat"));
        updateWave.setObject("old_out_pick_stat", drWave.getObject("out_pick_stat"));
        
        DataRow qryParams = DataRowImpl.create().addAll(params).setString("is_all_mg_type", "y");
        DataTable toPickMtrlDs = this.getMpMnMtrlDtTable(qryParams); //获取待拣货物料列表
        
        if (toPickMtrlDs.isEmpty()) {//在重新估算可用量时，还有没拣货的物料，部份拣货，否则全部拣货
            updateWave.setObject("pick_stat", 2);
        } else {
            updateWave.setObject("pick_stat", 1);
        }
        int pickStat = updateWave.getInt("pick_stat");
        if (0 == oldPickStat || 2 == pickStat) {
            isUpdateWave = true;
        }
        if (drWave.notExistsOrIsEmpty("pick_bof_by")) {
            updateWave.setObject("old_pick_bof_by", drWave.getObject("pick_bof_by"));
            updateWave.setObject("pick_bof_by", userCode);
        }
        if (drWave.notExistsOrIsEmpty("pick_bof_date")) {
            updateWave.setObject("old_pick_bof_date", drWave.getObject("pick_bof_date"));
            updateWave.setObject("pick_bof_date", currentDate);
        }
        if (2 == pickStat) {
            updateWave.setObject("old_pick_cmp_by", drWave.getObject("pick_cmp_by"));
            updateWave.setObject("old_pick_cmp_date", drWave.getObject("pick_cmp_date"));
            updateWave.setObject("pick_cmp_by", userCode);
            updateWave.setObject("pick_cmp_date", currentDate);
        }    
        if (isUpdateWave) {
            masterDaoHelper.updateTable("wms_wave", updateWave);
            BsLogDto bsDocLogDto = new BsLogDto();
            bsDocLogDto.getBody().setString("org_code", drWave.getString("org_code"));
            bsDocLogDto.getBody().setString("evt_code", "EVT_WMS00022");
            bsDocLogDto.getBody().setString("doc_code", waveCode);
            bsDocLogDto.getBody().setInt("doc_src_type", 1);
            DataRow docLogOtherRow = bsDocLogDto.add("wms_wave");
            docLogOtherRow.addAll(updateWave);
            bsService.insertBsDocLog(bsDocLogDto);
        }        
        // The stock log carries only the update fields that changed; removeNotUpdatedOldKey drops
        // the other old_ keys.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", orgCode);
        bsLogDto.getBody().setString("evt_code", "EVT_WMS00022");
        bsLogDto.getBody().setString("lpn_id", finalLpnId);
        bsLogDto.getBody().setString("lpn", finalLpn);
        bsLogDto.getBody().setString("mtrl_code", mtrlCode);
        bsLogDto.getBody().setString("ref_trx_code", waveCode);
        DataRow otherRow = bsLogDto.add("bs_lpn_stock");
        //2.生成操作日志，把lpn移动扣减
        otherRow.addAll(updateLpnStock);
        BsUtils.removeNotUpdatedOldKey(otherRow);
        this.bsService.insertBsLog(bsLogDto);
        //3.3 有库位，要生成库位事务
        if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
            // Written only when the LPN had a location before the pick. It records an outbound
            // (io_type 2) of the reloaded quantity from that store and location, with opt_src_type
            // 18.
            DataRow addStorelocTran = new DataRowImpl();
            addStorelocTran.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
            addStorelocTran.setString("org_code", orgCode);
            addStorelocTran.setString("trx_by", userCode);
            addStorelocTran.setDate("trx_date", currentDate);
            addStorelocTran.setInt("opt_src_type", 18);
            addStorelocTran.setNumeric("trx_qty", drUpdateLpnStock.getNumeric("lpn_qty"));
            addStorelocTran.setInt("io_type", 2);
            addStorelocTran.setString("lpn_id", finalLpnId);
            addStorelocTran.setString("lpn", finalLpn);
            addStorelocTran.setString("mtrl_code", mtrlCode);
            addStorelocTran.setString("store_code", drLpnStock.getString("store_code"));
            addStorelocTran.setString("storeloc_code", drLpnStock.getString("storeloc_code"));
            addStorelocTran.setString("ref_trx_code", waveCode);
            masterDaoHelper.insertTable("bs_storeloc_tran", addStorelocTran);
        }
        // Outputs read by saveByLpnForSeqLpn and summed by saveByExtLpn.
        params.setString("final_lpn_id", finalLpnId);
        params.setNumeric("final_lpn_qty", drUpdateLpnStock.getNumeric("lpn_qty"));//设定lpn出库量
        params.setString("final_scan_lpn", finalLpn);//保存新的包装LPN或内部LPN
    }
    
    /**
     * Does nothing here; called just before the bs_lpn_stock update so an override can add fields
     * to updateLpnStock.
     */
    protected void updateLpnStockByMtrl(DataRow params, DataRow drLpnStock, DataRow updateLpnStock) {
        // 由子类重写实现
    }
    
    /**
     * Document-based source types. Together with the MO list below, these decide which hook and
     * which recommendation branch a source uses.
     */
    public boolean isPmnWaveRefType(int waveRefType) {
        List<Integer> pmnTypes = Arrays.asList(1, 2, 3, 4, 5, 6, 11);
        return pmnTypes.contains(waveRefType);
    }
    
    /**
     * MO-based source types: 10 for an MO, and 7 and 9 for aux documents.
     */
    public boolean isMoWaveRefType(int waveRefType) {
        List<Integer>  moTypes = Arrays.asList(10, 7, 9
                );
        return moTypes.contains(waveRefType);
    }
    /**
     * Types that resolve to an MO record. Type 7 is excluded, so SKU filtering treats type 7 lines
     * by plain SKU comparison.
     */
    public boolean isMoOrProdSupplyType(int waveRefType) {
        List<Integer> moTypes = Arrays.asList(10, 9
                );
        return moTypes.contains(waveRefType);
    }

    /**
     * Loads the MO row, which must exist.
     */
    private DataRow getMoInfo(String orgCode, String moCode) {
        DataRow drBsMo = new DataRowImpl();
        drBsMo.setString("org_code", orgCode);
        drBsMo.setString("mo_code", moCode);
        drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
        return drBsMo;
    }
    
    /**
     * True when the source's MO has mo_type 0. For aux sources this is tested only for aux_type 2
     * or 3, through the aux row's mn_code. Document sources give false.
     */
    private boolean isMoreProduceMo(DataRow selectRow) {
        boolean isMoreProduce = false;
        String orgCode = selectRow.getString("org_code");
        String pmnCode = selectRow.getString("pmn_code");
        int waveRefType = selectRow.getInt("wave_ref_type");
        if (this.isMoWaveRefType(waveRefType)) {
            if (10 == waveRefType) {
                DataRow drBsMo = this.getMoInfo(orgCode, pmnCode);
                isMoreProduce = 0 == drBsMo.getInt("mo_type");
            } else {
                DataRow drWmsAux = DataRowImpl.create().setString("org_code", orgCode).setString("wms_aux_code", pmnCode);
                drWmsAux = checkHelper.checkData("wms_aux", drWmsAux, 1L);
                int auxType = drWmsAux.getInt("aux_type");
                if (2 == auxType || 3 == auxType) {
                    DataRow drAuxMo = this.getMoInfo(orgCode, drWmsAux.getString("mn_code"));
                    isMoreProduce = 0 == drAuxMo.getInt("mo_type");
                }
            }
        }
        return isMoreProduce;
    }
    
    /**
     * Resolves and checks the scanned LPN's stock row. scan_lpn overrides lpn as the lookup code.
     * A fixed set of check flags is combined, plus the store power flag unless
     * is_check_user_store_power is "n". The row's quantity, id and material are stored in params
     * for later steps. A second lock check runs unless the tower/light-shelf check applies or
     * is_check_lpn_lock_type is "n".
     */
    @Override
    protected DataRow checkLpnStockAttr(DataRow params) {
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        // The lookup can use lpn, lpn_id, or both; scan_lpn, when sent, replaces the lpn value.
        if (params.existsAndNotEmpty("lpn")) {
            lpnStockCheckDataRow.setString("lpn", params.getString("lpn"));
        }
        if (params.existsAndNotEmpty("lpn_id")) {
            lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        }
        if (params.existsAndNotEmpty("scan_lpn")) {
            lpnStockCheckDataRow.setString("lpn", params.getString("scan_lpn"));
        }
        lpnStockCheckDataRow.setLong("check_type", 1025L);
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_user_store_power", "y"))) {
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x400000000000L);
        }
        lpnStockCheckDataRow.setLong("check_type",
                lpnStockCheckDataRow.getLong("check_type") | 
                0x8000000L | 0x400000L | 0x4000L | 0x20000L | 0x40000000L);
        DataRow lpnStockRow = this.checkBsLpnStockAttribute(lpnStockCheckDataRow);
        // old_lpn_qty and old_lpn_id keep the untouched stock values.
        // saveWaveByFirstPickLaterAlloc uses old_lpn_qty as the default out quantity and as the
        // limit for select_out_qty.
        params.setObject("old_lpn_qty", lpnStockRow.getObject("lpn_qty"));
        params.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        DataRow newCheckParams = DataRowImpl.create();
        newCheckParams.addAll(params);
        newCheckParams.setString("ref_code", params.getString("wave_code"));
        newCheckParams.setString("mn_code", params.getString("wave_code"));
        if (!checkTowerAndLightShelfLockData(params) && "y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            lpnStockCheckDataRow.setLong("check_type", 8589934593L);
            this.checkBsLpnStockAttribute(lpnStockCheckDataRow);
        }
        // Marks that the tower and light-shelf lock check has been handled.
        params.setString("skip_check_tower_and_light_lock", "y");
        // The scanned code and type are copied onto the returned row so messages can show what the
        // user scanned.
        if (params.existsAndNotEmpty("scan_lpn_type")){
            lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
            lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
        }
        return lpnStockRow;
    }

    /**
     * Full stock check for pick class 2. It defaults each optional check flag to "y", resolves the
     * LPN, checks the user's power on its material, and replaces lpn_qty on the returned row with
     * any entered quantity (split wins over select). It records is_use_sku and mtrl_lev in params,
     * then runs the MSD, lock, ERP lot and outer-LPN checks.
     */
    private DataRow checkLpnCommon(DataRow params) {
        // Only missing flags become "y"; a caller can turn a check off by sending "n".
        params.setString("is_check_fifo", DataRowUtils.getStringOrDef(params, "is_check_fifo", "y"));
        params.setString("is_check_bulk", DataRowUtils.getStringOrDef(params, "is_check_bulk", "y"));
        params.setString("is_check_msd", DataRowUtils.getStringOrDef(params, "is_check_msd", "y"));
        params.setString("is_check_rc", DataRowUtils.getStringOrDef(params, "is_check_rc", "y"));
        params.setString("is_check_ts_lock", DataRowUtils.getStringOrDef(params, "is_check_ts_lock", "y"));

        DataRow lpnStockRow = checkLpnStockAttr(params);
        String mtrlCode = lpnStockRow.getString("mtrl_code");
        this.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
        // exists rather than existsAndNotEmpty is used, so a present but empty quantity key still
        // replaces lpn_qty.
        if (params.exists("select_out_qty")) {//传入新的停留数
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }

        if (params.exists("split_out_qty")) {//传入新的停留数
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
        }

        // Looked up with params, whose mtrl_code checkLpnStockAttr has just set from the stock
        // row.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
        params.setInt("mtrl_lev", mtrlRow.getInt("mtrl_lev"));
        // When the material does not use SKUs, the LPN's SKU is cleared, so SKU filtering later
        // sees none.
        if ("n".equals(mtrlRow.getString("is_use_sku"))) {
            lpnStockRow.setNull("sku_code");
        }
        if ("y".equals(params.getString("is_check_msd"))){
            this.checkMsdOverDueData(lpnStockRow);
        }
        if ("y".equals(params.getString("is_check_ts_lock"))){
            this.checkTsLockData(lpnStockRow);
        }
        this.checkErpLotnoData(params, lpnStockRow);
        this.checkExtLpnAndLpnRalation(params, lpnStockRow);
        if (params.existsAndNotEmpty("scan_lpn_type") && params.existsAndNotEmpty("scan_lpn")){
            lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
            lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
        }
        return lpnStockRow;
    }

    /**
     * Material power is checked only for waves without an assigned employee, and only when the
     * request carries this service's power key.
     */
    private boolean isWaveCheckUserMtrlPower(DataRow params) {
        return wmsWaveCommonService.isWaveEmpEmpty(params) && params.existsAndNotEmpty(this.getCheckUserMtrlPowerParamsKey());
    }
    
    /**
     * The check itself is done by bsService for the given material codes under control item 3; it
     * is skipped when the wave rule is off.
     */
    private void checkUserMtrlPower(DataRow params, List<String> mtrlCodes) {
        boolean isCheckMtrlPower = isWaveCheckUserMtrlPower(params);
        if (isCheckMtrlPower) {
            DataRow powerParams = DataRowImpl.create();
            powerParams.setString("aorg_code", params.getString("org_code"));
            powerParams.setObject("amtrl_codes", mtrlCodes);
            powerParams.setString("auser_code", requestHelper.getUser().getUserCode());
            powerParams.setObject("auser_ctl_item", 3);
            bsService.bsCheckMtrlUserPower(powerParams);
        }
    }
    
    /**
     * Gives subclasses a way to call the base version of the check, bypassing the wave override
     * below.
     */
    protected void checkMtrlInStockForNewPackLpnByMpPick(DataRow params) {
        super.checkMtrlInStockForNewPackLpn(params);
    }
    
    /**
     * For a new pack LPN, every stock row whose outer code is one of the pack's child outer LPNs
     * must have loc_stat 1 and be locked (type 1) to this wave. The first row that fails raises a
     * message that names the material when the row is itself a pack, or the inner LPN otherwise.
     * No children, or no stock, passes.
     */
    @Override
    protected void checkMtrlInStockForNewPackLpn(DataRow params) {
        String orgCode = params.getString("org_code");
        String lpn = params.getString("new_lpn");
        String waveCode = params.getString("wave_code");
        String message = "";
        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn", lpn);
        nodeParams.setString("org_code", orgCode);
        List<String> extLpns = this.bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
        if(extLpns == null || extLpns.isEmpty())  return ;
        nodeParams.setObject("ext_lpn_list", extLpns);
        StringBuilder query = new StringBuilder();
        query.append("select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.mtrl_code,bs_lpn_stock.ext_lpn, \n");
        query.append("bs_lpn_stock.loc_stat,bs_lpn_stock.lpn_lock_type, bs_lpn_stock.ref_lock_code \n");
        query.append("from bs_lpn_stock\n");
        query.append("where bs_lpn_stock.org_code=:org_code and bs_lpn_stock.ext_lpn in (:ext_lpn_list) \n");
        DataTable dsLpnStock = masterDaoHelper.select(query.toString(), nodeParams);
        if (dsLpnStock.isEmpty())  return;
        for (DataRowImpl drLpnStock : dsLpnStock.getRows()) {
            
            int locStat = drLpnStock.getInt("loc_stat");
            if (1 != locStat) {
                if (isPackInMtrl(drLpnStock)) {
                    message = messageHelper.getAsFormat("wms.msg.1186", lpn, drLpnStock.getString("mtrl_code"));
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1187", lpn, drLpnStock.getString("lpn"));
                }
                throw new BusinessException(message);
            } 
            // A row locked by this same wave is allowed; any other lock or reference fails the
            // check.
            int lpnLockType = drLpnStock.getInt("lpn_lock_type");
            if (1 == lpnLockType && waveCode.equals(drLpnStock.getString("ref_lock_code"))) {
                //波次加锁的可以直接通过
                continue;
            } 
            if (isPackInMtrl(drLpnStock)) {
                message = messageHelper.getAsFormat("wms.msg.1184", lpn,
                        drLpnStock.getString("mtrl_code"), waveCode);
            } else {
                message = messageHelper.getAsFormat("wms.msg.1185", lpn,
                        drLpnStock.getString("lpn"), waveCode);
            }
            throw new BusinessException(message);
        }  
    }
    
    /**
     * A stock row whose lpn equals its ext_lpn is treated as a scanned pack rather than an inner
     * LPN.
     */
    private boolean isPackInMtrl(DataRow drLpnStock) {
        return drLpnStock.getString("lpn").equals(drLpnStock.getString("ext_lpn"));//扫包装
    }
    
    /**
     * Maps document source types to event codes for the save log. MO types (7, 9, 10) and unknown
     * types leave evt_code unchanged.
     */
    protected void setEvtCodeByWaveRefType(DataRow newParams, int waveRefType) {
        if(1 == waveRefType) {
            newParams.setString("evt_code", "EVT_WMS00016");
        }else if(2 == waveRefType) {
            newParams.setString("evt_code", "EVT_WMS00017");
        }else if(3 == waveRefType) {
            newParams.setString("evt_code", "EVT_WMS00018");
        }else if(4 == waveRefType) {
            newParams.setString("evt_code", "EVT_WMS00019");
        }else if(5 == waveRefType) {
            newParams.setString("evt_code", "EVT_WMS00020");
        }else if(6 == waveRefType) {
            newParams.setString("evt_code", "EVT_WMS00046");
        }else if(11 == waveRefType) {
            newParams.setString("evt_code", "EVT_WMS00037");
        }
    }
    
    /**
     * The blind scan must match the selected line on material code only.
     */
    @Override
    protected void checkBlindEqualsSelectRowAfter(DataRow params) {
        List<String[]> list = new ArrayList<>();
        list.add(new String[] { "mtrl_code" });
        anyMatchSelectRow(list, params);
    }
    
    /**
     * Sets ref_code to the wave code before the base queue save, so the base logic references the
     * wave.
     */
    @Override
    @MasterTransactional
    public void saveByLpnForSwhQueue(DataRow params) {
        if (params.existsAndNotEmpty("wave_code")) {
            params.setString("ref_code", params.getString("wave_code"));
        }
        super.saveByLpnForSwhQueue(params);
    }

}
