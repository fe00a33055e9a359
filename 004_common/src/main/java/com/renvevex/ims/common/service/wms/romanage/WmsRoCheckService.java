/*
 * Runs the inspection step for an ro document kept in wms_ro_hd and its detail tables.
 * pullRoCodeToCheck loads the open detail rows into params as check_table. pullQcsCheckOrToStore
 * then checks the header, stores it under ro_hd_data_row and branches on ro0002. With 2 it marks
 * whole material rows as inspected. With any other value it allocates LPN quantities onto material
 * rows, flags the LPNs, queues bs_queue posting rows and creates wms_store_cfm_hd/dt records. When
 * ro0013 is non-zero and QC is enabled, both branches ask wmsThirdService for a judgment per row,
 * keyed by global_id.
 */
package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.scfmmanage.WmsScfmCommonService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.core.uuid.impl.UuidHelperImpl;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * checkHelper, masterDaoHelper, messageHelper and requestHelper are used but not declared here, so
 * they are inherited from BaseService. State for one call travels in the params DataRow and in
 * local DataRows keyed by strings built from row values.
 */
public class WmsRoCheckService extends BaseService {

    /**
     * Read only for the bsp035 parameter in the bonded-attribute check.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Gates two features. When enableQc is off, ro0013 is forced to 0. When enableMas is on,
     * tracing data from wms_ro_lpn_dt_mas is copied to the new store-confirm details.
     */
    @Autowired
    private GrantHelper grantHelper;

    /**
     * createCode issues new numbers from the WMS_SCFM_CODE and BS_TRX_CODE rules.
     */
    @Autowired
    private BsService bsService;

    /**
     * Source of new scfm_id values for LPN rows that have none.
     */
    @Autowired
    private UuidHelperImpl uuidHelper;

    @Autowired
    private WmsRoTypePrmService wmsRoTypePrmService;

    /**
     * Resolves every strategy value used here: ro0002, ro0012, ro0013, ro0014, ro0100, ro0102 and
     * bsp060.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;

    /**
     * Checks and saves new store-confirm headers when ro0012 is 1.
     */
    @Autowired
    private WmsScfmCommonService wmsScfmCommonService;

    /**
     * Performs the per-row inspection calls and pushes accepted results on.
     */
    @Autowired
    private WmsThirdService wmsThirdService;

    /**
     * Turns an ro0013 value into its display name for the outer box error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Custom hooks run before and after inspection and before each judgment request. They receive
     * the live params rows, so anything they set is seen by later steps.
     */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     * 拉取质检入库：[ro0002=1]先入后检;[ro0002=2]先检后入
     *
     * @param params
     */
    @MasterTransactional
    public void pullQcsCheckOrToStore(final DataRow params) {
        //1:先入后检;2:先检后入
        final int ro0002 = params.getInt("ro0002");

        //检查
        DataRow roHdDataRow = checkHelper.checkData("wms_ro_hd", params, 16385L);
        // Must be set before the branches, which read the header back from ro_hd_data_row instead
        // of querying wms_ro_hd again. The before-hook runs after this and can read it too.
        params.setObject("ro_hd_data_row", roHdDataRow);
        //调用自定义接口：收货质检前
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsRoInspectBeforeApi(params));

        // Only the value 2 selects the inspect-first branch. Every other ro0002 value, including
        // 1, takes the store-first branch.
        if (2 == ro0002) {
            //先检后入,ro0002=2
            pullQcsCheckOrToStoreForFirstCheckLastRo(params);
        } else {
            //先入后检
            pullQcsCheckOrToStoreForFirstRoLastCheck(params);
        }

        //调用自定义接口：收货质检后
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsRoInspectAfterApi(params));
    }

    /**
     * 保存送货单数据
     *
     * @param roParams
     */
    @MasterTransactional
    public void saveRoData(DataRow roParams) {
        //送货单主表
        DataRow wmsRoHdRow = roParams.getObject("wms_ro_hd", DataRow.class);
        //送货单LPN明细
        if (roParams.existsAndNotEmpty("wms_ro_lpn_dt")) {
            // Each detail table is inserted only when roParams carry a non-empty table under its
            // own name. The header row is inserted last and unconditionally, so the wms_ro_hd
            // entry must be present.
            DataTable wmsRoLpnDt = roParams.getObject("wms_ro_lpn_dt", DataTable.class);
            masterDaoHelper.insertTable("wms_ro_lpn_dt", wmsRoLpnDt);
        }
        //送货单箱号明细
        if (roParams.existsAndNotEmpty("wms_ro_box_dt")) {
            DataTable wmsRoBoxDt = roParams.getObject("wms_ro_box_dt", DataTable.class);
            masterDaoHelper.insertTable("wms_ro_box_dt", wmsRoBoxDt);
        }
        //送货单物料明细
        if (roParams.existsAndNotEmpty("wms_ro_mtrl_dt")) {
            DataTable wmsRoMtrlDt = roParams.getObject("wms_ro_mtrl_dt", DataTable.class);
            masterDaoHelper.insertTable("wms_ro_mtrl_dt", wmsRoMtrlDt);
        }
        //送货单组件明细
        if (roParams.existsAndNotEmpty("wms_ro_comp_dt")) {
            DataTable wmsRoCompDt = roParams.getObject("wms_ro_comp_dt", DataTable.class);
            masterDaoHelper.insertTable("wms_ro_comp_dt", wmsRoCompDt);
        }
        masterDaoHelper.insertTable("wms_ro_hd", wmsRoHdRow);
    }


    /**
     * 先检后入
     * ro0002=2时
     *
     * @param params
     */
    private void pullQcsCheckOrToStoreForFirstCheckLastRo(final DataRow params) {
        //获取先检后入的明细行数据
        DataTable dataTable = params.getObject("check_table", DataTable.class);
        //单头数据
        DataRow roHdDataRow = params.getObject("ro_hd_data_row", DataRow.class);

        //获取质检安检模式策略
        String orgCode = roHdDataRow.getString("org_code");
        String roCode = roHdDataRow.getString("ro_code");
        String roTypeCode = roHdDataRow.getString("ro_type_code");
        // ro0013 sets the grouping used to compare quantities and spread results. 3 and 4 add
        // sku_code to the material key; any other value groups by material alone. It is already 0
        // when QC is disabled.
        int ro0013 = getRoCheckModelStrategy(params, orgCode, roTypeCode);

        //查询 wms_ro_mtrl_dt
        final List<String> mtrlCodes = new ArrayList<>();
        // Codes may repeat when one material appears in several check rows; they only feed the IN
        // list of the query.
        dataTable.forEach(checkRow -> mtrlCodes.add(checkRow.getString("mtrl_code")));
        // Reads only material rows still open (smqc_stat not 2) with nothing inspected yet
        // (smqc_qty 0), so a partly inspected row never takes part in this branch.
        final String sql = "select global_id, org_code ,ro_code ,seq ,mtrl_code ,store_code ,sku_code ,m_qty ,g_qty ,smqc_qty,smqc_stat,inspect_loc_code \n" +
                "from wms_ro_mtrl_dt \n" +
                "where ro_code =:ro_code and org_code =:org_code and mtrl_code in(:mtrl_code)\n" +
                "and smqc_stat <>2 and smqc_qty=0\n";
        final DataRow mtrlDtParams = DataRowImpl.create();
        mtrlDtParams.setString("org_code", orgCode);
        mtrlDtParams.setString("ro_code", roCode);
        mtrlDtParams.setObject("mtrl_code", mtrlCodes);

        DataTable dbMtrlDtTable = masterDaoHelper.select(sql, mtrlDtParams);

        //校验数量
        DataRow mtrlQtyMap = CaseSensitiveDataRowImpl.create();
        // Sums m_qty + g_qty of the open rows per group key. Example with ro0013 3: rows M1/S1 (10
        // + 2) and M1/S1 (5 + 0) give key M1S1 = 17.
        if (dbMtrlDtTable.isNotEmpty()) {
            for (DataRowImpl dbMtrlRow : dbMtrlDtTable.getRows()) {//单头的物料明细
                final String key = getCheckRoGroupByKey(dbMtrlRow, ro0013);
                if (mtrlQtyMap.exists(key)) {
                    mtrlQtyMap.setNumeric(key,
                            dbMtrlRow.getNumeric("m_qty").add(dbMtrlRow.getNumeric("g_qty")).add(mtrlQtyMap.getNumeric(key)));
                } else {
                    mtrlQtyMap.setNumeric(key, dbMtrlRow.getNumeric("m_qty").add(dbMtrlRow.getNumeric("g_qty")));
                }
            }
        }
        for (DataRowImpl checkRow : dataTable.getRows()) {
            final String key = getCheckRoGroupByKey(checkRow, ro0013);
            // Each check row must carry exactly the open total of its group, and a group with no
            // open rows also fails. With the totals above, a check row M1/S1 with smqc_qty 17
            // passes and one with 16 raises wms.msg.0113.
            if (mtrlQtyMap.notExists(key) || checkRow.getNumeric("smqc_qty").compareTo(mtrlQtyMap.getNumeric(key)) != 0) {
                //物料：{1}，质检数量跟送货单数量不等，请检查！
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0113", checkRow.getString("mtrl_code")));
            }
        }

        //[ro0013]=2:批,3:SKU,4:批&SKU;
        //未接入QCS系统时，ro0013视为0
        boolean isDockQcs = grantHelper.enableQc();
        if (!isDockQcs) {
            ro0013 = 0;
        }

        //调用质检判定接口: 查询来货检验系统质检结果
        DataRow iqcResultDataRow = CaseSensitiveDataRowImpl.create();
        // With ro0013 at 0 no judgment is requested and iqcResultDataRow stays empty, so later
        // lookups fall back to 'n' and a blank cl_code.
        if (0 != ro0013) {
            // Returns one entry per check row, keyed by that row's global_id, which the grid query
            // takes as the largest global_id of its group.
            DataRow qcCheckResult = pullRoCodeToCheckForIqc(roHdDataRow, dataTable, ro0013, 2, null);
            iqcResultDataRow.addAll(qcCheckResult);
            //按分组关键字记录质检异常代码
            for (DataRowImpl dbMtrlRow : dbMtrlDtTable.getRows()) {//单头的物料明细
                final String key = getCheckRoGroupByKey(dbMtrlRow, ro0013);
                String clCode = getIqcResultClCode(iqcResultDataRow, dbMtrlRow.getString("global_id"));
                if (StringUtils.isNotBlank(clCode)) {
                    iqcResultDataRow.setString("key_" + key, clCode);
                }
            }
        }
        List<DataRowImpl> rowEditlist = dataTable.getRows();
        final List<DataRowImpl> mtrlList = dbMtrlDtTable.getRows();
        // Each open material row is matched against all check rows with the same group key, and
        // the last matching check row decides store_code and inspect_loc_code. Material rows with
        // no matching check row are left untouched.
        for (DataRow mtrlDto : mtrlList) {//单头的物料明细
            boolean isInspect = false;
            String curMtrlCode = mtrlDto.getString("mtrl_code");
            String curStoreCode = mtrlDto.getString("store_code");
            String curInspectLocCode = "";
            String oldInspectLocCode = mtrlDto.getString("inspect_loc_code");
            String key = getCheckRoGroupByKey(mtrlDto, ro0013);
            for (DataRow inspect : rowEditlist) {
                String inspectKey = getCheckRoGroupByKey(inspect, ro0013);
                if (inspectKey.equals(key)) {
                    curStoreCode = inspect.getString("store_code");
                    isInspect = true;
                    // A blank store is filled from the bs_mtrl default and written back onto both
                    // the material row and the check row, so later matches of the same check row
                    // find it set. If there is no default, wms.msg.0114 is raised.
                    if (StringUtils.isBlank(curStoreCode)) {
                        //获取默认仓库
                        DataRow bsMtrlDto = checkHelper.checkData("bs_mtrl", mtrlDto, 1L);
                        if (bsMtrlDto.existsAndNotEmpty("store_code")) {
                            curStoreCode = bsMtrlDto.getString("store_code");
                            mtrlDto.setString("store_code", curStoreCode);
                            inspect.setString("store_code", curStoreCode);
                        } else {
                            //物料：{1}没有默认仓库，无法继续过账
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0114", curMtrlCode));
                        }

                    }
                    // Null when the check row lacks inspect_loc_code. A stored code then differs
                    // from it and is cleared in the update.
                    curInspectLocCode = getExistsValue(inspect, "inspect_loc_code");
                }
            }

            if (!isInspect) {
                continue;
            }
            //验证物料的保税属性是否与仓库的保税属性相同
            checkMtrlAndStoreIsBondedAttribute(orgCode, curMtrlCode, curStoreCode);
            // The old_ entries repeat the row key and the values read by the select above
            // (smqc_qty 0 and the smqc_stat read), following the same old_ pattern that the batch
            // SQL in updateBatchWmsRoLpnDt uses in its where clause.
            DataRow updMtrlDtRow = DataRowImpl.create();
            updMtrlDtRow.setObject("old_org_code", orgCode);
            updMtrlDtRow.setObject("old_ro_code", roCode);
            updMtrlDtRow.setObject("old_seq", mtrlDto.getObject("seq"));
            updMtrlDtRow.setObject("old_smqc_qty", BigDecimal.ZERO);
            updMtrlDtRow.setObject("old_smqc_stat", mtrlDto.getInt("smqc_stat"));
            //质检数量更新为m_qty+g_qty
            updMtrlDtRow.setObject("smqc_qty", mtrlDto.getNumeric("m_qty").add(mtrlDto.getNumeric("g_qty")));
            //已质检
            updMtrlDtRow.setObject("smqc_stat", 2);
            // inspect_loc_code is written only when it changed, with the stored value given as the
            // old one.
            if (!StringUtils.equals(curInspectLocCode, oldInspectLocCode)) {
                updMtrlDtRow.setObject("inspect_loc_code", curInspectLocCode);
                updMtrlDtRow.setObject("old_inspect_loc_code", oldInspectLocCode);
            }
            // The group-level code set above takes precedence. The row's own result is used only
            // when its group has none.
            String clCode = getStringOrDefaultBlank(iqcResultDataRow, "key_" + getCheckRoGroupByKey(mtrlDto, ro0013));
            if (StringUtils.isBlank(clCode)) {
                clCode = getIqcResultClCode(iqcResultDataRow, mtrlDto.getString("global_id"));
            }
            if (StringUtils.isNotBlank(clCode)) {
                updMtrlDtRow.setObject("cl_code", clCode);
                updMtrlDtRow.setNull("old_cl_code");
            }

            String userCode = requestHelper.getUser().getUserCode();
            Date curDate = masterDaoHelper.getServerDateTime();
            updMtrlDtRow.setObject("srqc_by", userCode);
            updMtrlDtRow.setNull("old_srqc_by");
            updMtrlDtRow.setObject("srqc_date", curDate);
            updMtrlDtRow.setNull("old_srqc_date");
            masterDaoHelper.updateTable("wms_ro_mtrl_dt", updMtrlDtRow);

            // Only results where both is_sts_qc and is_audit equal lowercase 'y' are pushed on. A
            // row without its own result entry, reached only through the group key, is never
            // pushed.
            if ("y".equals(getIqcResultIsSts(iqcResultDataRow, mtrlDto.getString("global_id"))) &&
                    "y".equals(getIqcResultIsAudit(iqcResultDataRow, mtrlDto.getString("global_id")))) {
                wmsThirdService.pushQcResult(iqcResultDataRow.getObject(mtrlDto.getString("global_id"), DataRow.class));
            }
        }
    }


    /**
     * 获取送货单质检、拒退安检：质检安检模式策略
     *
     * @param params
     * @param orgCode
     * @param roTypeCode
     * @return
     */
    private int getRoCheckModelStrategy(final DataRow params, String orgCode, String roTypeCode) {
        //“质检安检模式”(ro0013)为0时，则不需要调用质检判定。
        int ro0013 = wmsStrategyService.getRoCheckModelStrategy(params, orgCode, roTypeCode);

        //未接入QCS系统时，ro0013视为0
        boolean isDockQcs = grantHelper.enableQc();
        // Callers never see a non-zero mode while QC is disabled; several callers also apply the
        // same reset to their own copy.
        if (!isDockQcs) {
            ro0013 = 0;
        }
        return ro0013;
    }

    /**
     * 查询来货检验系统质检结果
     *
     * @param roHdDataRow
     * @param mtrlDataTable
     * @param ro0013
     * @param ro0002,       1:先入后检;2:先检后入
     * @return 按global_id存放的判定结果，含
     * is_sts_qc(string) ：是否送检 Y:是 或 N：否
     * is_audit (string) :质检判定结果   Y:收货 N：拒收
     * cl_code (string) ：质检异常code
     */
    private DataRow pullRoCodeToCheckForIqc(final DataRow roHdDataRow, final DataTable mtrlDataTable, final int ro0013, final int ro0002,
                                            DataTable dbLpnDtTable) {
        // Holds one entry per row of mtrlDataTable, keyed by its global_id and holding the DataRow
        // returned by the inspection call.
        DataRow iqcResult = CaseSensitiveDataRowImpl.create();

        // 策略 ro0014 包含2 时，is_qctrx=n
        final DataRow checkStrategyParams = DataRowImpl.create();
        // Receives a fresh empty params row, unlike the other strategy calls, which receive the
        // request params. ro0014 is tested for element 2: if present, is_qctrx is sent as 'n',
        // otherwise 'y'.
        String ro0014 = wmsStrategyService.getRoTrxModelStrategy(checkStrategyParams, roHdDataRow.getString("org_code")
                , roHdDataRow.getString("ro_type_code"));
        String isQctrx = BsUtils.includeElement(ro0014, 2) ? "n" : "y";

        final DataRow mtrlGlobalIdMap = CaseSensitiveDataRowImpl.create();
        final List<String> mtrlCodes = new ArrayList<>();
        // The ro0002 1 branch needs dbLpnDtTable to be supplied. The other branch ignores it and
        // re-reads the material detail instead.
        if (1 == ro0002) {
            //先入后检
            mtrlDataTable.forEach(mtrlRow -> {
                // Keeps the first mg_type seen per material under mt_ + code; later rows of the
                // same material reuse it.
                if (!mtrlCodes.contains(mtrlRow.getString("mtrl_code"))) {
                    mtrlCodes.add(mtrlRow.getString("mtrl_code"));
                    mtrlGlobalIdMap.setInt("mt_" + mtrlRow.getString("mtrl_code"), mtrlRow.getInt("mg_type"));
                }
            });

            final DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", roHdDataRow.getString("org_code"));
            checkParams.setString("ro_code", roHdDataRow.getString("ro_code"));
            checkParams.setObject("mtrl_code", mtrlCodes);
            checkParams.setObject("ro0013", ro0013);

            // Groups LPN rows by mtrl_code, sku_code and erp_lotno as masked by ro0013 in
            // getInpectLpnDtSql. The ro0002 1 grid query masks the send rows by the same rules, so
            // each send row finds the LPNs of its group. Example with ro0013 2: LPNs M1/L1 of 5
            // and 3 form one group for send row M1/L1.
            Map<String, List<DataRowImpl>> mtrlGroupList = dbLpnDtTable.stream().collect(Collectors.groupingBy(x -> {
                return BsUtils.getKey(x, "mtrl_code", "sku_code", "erp_lotno");
            }));
            //逐行调用质检判定
            mtrlDataTable.forEach(mtrlRow -> {
                DataRow iqcParams = DataRowImpl.create();
                iqcParams.setObject("org_code", roHdDataRow.getObject("org_code"));
                iqcParams.setObject("ro_code", roHdDataRow.getObject("ro_code"));
                iqcParams.setObject("sup_code", roHdDataRow.getObject("sup_code"));
                iqcParams.setObject("cust_code", roHdDataRow.getObject("cust_code"));
                iqcParams.setDate("ro_date", roHdDataRow.getDate("created_date"));
                iqcParams.setObject("mtrl_code", mtrlRow.getObject("mtrl_code"));
                iqcParams.setObject("mg_type", mtrlGlobalIdMap.getInt("mt_" + mtrlRow.getString("mtrl_code")));
                iqcParams.setObject("is_urgent", mtrlRow.getObject("is_urgent"));
                String key = BsUtils.getKey(mtrlRow, "mtrl_code", "sku_code", "erp_lotno");
                List<DataRowImpl> curMtrlLpnDtList = mtrlGroupList.get(key);
                BigDecimal sdMqty = BigDecimal.ZERO;
                DataTable lpns = new DataTable();
                String lotno = "";
                String skuCode = "";
                // sd_mqty is the sum of lpn_qty in the group (8 in the example). Each LPN entry
                // carries the raw lpn_ SKU and lot, while the request-level sku_code and lotno
                // take the masked values from the last LPN row.
                for (DataRowImpl lpnRow : curMtrlLpnDtList) {
                    DataRowImpl iqcLpnRow = new DataRowImpl();
                    if (lpnRow.exists("lpn")) {
                        iqcLpnRow.setString("lpn", lpnRow.getString("lpn"));
                    }
                    if (lpnRow.exists("sku_code")) {
                        iqcLpnRow.setString("sku_code", lpnRow.getString("lpn_sku_code"));
                        skuCode = lpnRow.getString("sku_code");
                    }
                    if (lpnRow.exists("erp_lotno")) {
                        iqcLpnRow.setString("lotno", lpnRow.getString("lpn_erp_lotno"));
                        lotno = lpnRow.getString("erp_lotno");
                    }
                    if (lpnRow.exists("ext_lpn")) {
                        iqcLpnRow.setString("ext_lpn", lpnRow.getString("ext_lpn"));
                    }
                    // An lpn equal to its ext_lpn is dropped. The different defaults '.' and '-'
                    // keep two absent values from counting as equal.
                    if (StringUtils.equals(DataRowUtils.getStringOrDef(iqcLpnRow, "ext_lpn", "."), DataRowUtils.getStringOrDef(iqcLpnRow, "lpn", "-"))) {
                        iqcLpnRow.setNull("lpn");
                    }
                    iqcLpnRow.setObject("lpn_qty", lpnRow.getNumeric("lpn_qty"));
                    // The scfm_id comes from the table the caller passed, which
                    // setScfmIdToLpnDtTable aligned with the ids later written to
                    // wms_store_cfm_dt. ext_seq therefore ties each request to its store-confirm
                    // detail.
                    iqcLpnRow.setObject("ext_seq", lpnRow.getString("scfm_id"));
                    sdMqty = sdMqty.add(lpnRow.getNumeric("lpn_qty"));
                    lpns.add(iqcLpnRow);
                }
                iqcParams.setObject("sd_mqty", sdMqty);
                iqcParams.setObject("lpns", lpns);
                iqcParams.setObject("lotno", lotno);
                iqcParams.setObject("sku_code", skuCode);
                if (mtrlRow.exists("inspect_loc_code")) {
                    iqcParams.setObject("inspect_loc_code", mtrlRow.getString("inspect_loc_code"));
                }
                iqcParams.setString("is_qctrx", isQctrx);
                //调用自定义接口：收货质检前检查
                checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsRoInspectForPullQcsBeforeApi(iqcParams));

                //来源类型=4(退货) 时调用退货判定
                if (4 == roHdDataRow.getInt("rosrc_type")) {
                    setInspectResultForPqc(iqcResult, iqcParams, mtrlRow.getString("global_id"));
                } else {
                    setInspectResult(iqcResult, iqcParams, mtrlRow.getString("global_id"));
                }
            });

        } else {
            //先检后入:  查询送检单物料明细
            String queryGridSql = getInspectMtrlDtDataTableQuerySql(ro0002, ro0013);
            DataTable newMtrlDataTable = masterDaoHelper.select(queryGridSql, roHdDataRow);
            newMtrlDataTable.forEach(newMtrlRow -> {
                mtrlGlobalIdMap.setString(newMtrlRow.getString("global_id"), "y");
                mtrlGlobalIdMap.setInt("mt_" + newMtrlRow.getString("mtrl_code"), newMtrlRow.getInt("mg_type"));
            });
            mtrlDataTable.forEach(mtrlRow -> {
                // Every check row must name a global_id that the fresh query still returns.
                // Otherwise wms.msg.0116 is raised before any inspection call is made.
                if (mtrlGlobalIdMap.notExistsOrIsEmpty(mtrlRow.getString("global_id"))) {
                    // 送货单检入的物料：{1} 不能超出拉取质检范围，请检查！
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0116", mtrlRow.getString("mtrl_code")));
                }
                mtrlCodes.add(mtrlRow.getString("mtrl_code"));
            });
            mtrlDataTable.forEach(mtrlRow -> {
                DataRow iqcParams = DataRowImpl.create();
                iqcParams.setObject("org_code", roHdDataRow.getObject("org_code"));
                iqcParams.setObject("ro_code", roHdDataRow.getObject("ro_code"));
                iqcParams.setObject("sup_code", roHdDataRow.getObject("sup_code"));
                iqcParams.setObject("cust_code", roHdDataRow.getObject("cust_code"));
                iqcParams.setDate("ro_date", roHdDataRow.getDate("created_date"));
                iqcParams.setObject("mtrl_code", mtrlRow.getObject("mtrl_code"));
                iqcParams.setObject("mg_type", mtrlGlobalIdMap.getInt("mt_" + mtrlRow.getString("mtrl_code")));
                iqcParams.setObject("is_urgent", mtrlRow.getObject("is_urgent"));
                // No LPN details are sent in this branch: sd_mqty is the check row's smqc_qty and
                // lotno is null.
                iqcParams.setObject("lpns", new DataTable());
                iqcParams.setObject("sd_mqty", mtrlRow.getNumeric("smqc_qty"));
                iqcParams.setObject("lotno", null);
                iqcParams.setObject("sku_code", mtrlRow.getString("sku_code"));
                if (mtrlRow.exists("inspect_loc_code")) {
                    iqcParams.setObject("inspect_loc_code", mtrlRow.getString("inspect_loc_code"));
                }
                iqcParams.setString("is_qctrx", isQctrx);
                checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsRoInspectForPullQcsBeforeApi(iqcParams));
                //来源类型=4(退货) 时调用退货判定
                if (4 == roHdDataRow.getInt("rosrc_type")) {
                    setInspectResultForPqc(iqcResult, iqcParams, mtrlRow.getString("global_id"));
                } else {
                    setInspectResult(iqcResult, iqcParams, mtrlRow.getString("global_id"));
                }
            });
        }
        return iqcResult;
    }

    //退货判定
    private void setInspectResultForPqc(DataRow iqcResult, DataRow iqcParams, String globalId) {
        // Stores the result as returned. A null result makes the getters below treat the row as
        // having no result.
        final DataRow inspectResult = this.wmsThirdService.wmsInspectByPqc(iqcParams);
        iqcResult.setObject(globalId, inspectResult);
    }

    private void setInspectResult(DataRow iqcResult, DataRow iqcParams, String globalId) {
        final DataRow inspectResult = this.wmsThirdService.wmsInspectByIqc(iqcParams);
        iqcResult.setObject(globalId, inspectResult);
    }

    /**
     * Returns lowercase 'n' when the row has no result or the result lacks is_sts_qc; callers
     * compare against 'y'.
     */
    private String getIqcResultIsSts(DataRow iqcResult, String globalId) {
        if (iqcResult.notExistsOrIsNull(globalId)) {
            return "n";
        }
        DataRow inspectResult = iqcResult.getObject(globalId, DataRow.class);
        return DataRowUtils.getStringOrDef(inspectResult, "is_sts_qc", "n");
    }

    /**
     * Same defaulting as getIqcResultIsSts, applied to is_audit.
     */
    private String getIqcResultIsAudit(DataRow iqcResult, String globalId) {
        if (iqcResult.notExistsOrIsNull(globalId)) {
            return "n";
        }
        DataRow inspectResult = iqcResult.getObject(globalId, DataRow.class);
        return DataRowUtils.getStringOrDef(inspectResult, "is_audit", "n");
    }

    /**
     * Returns blank, never null, when there is no result or no cl_code, so callers can test with
     * isNotBlank.
     */
    private String getIqcResultClCode(DataRow iqcResult, String globalId) {
        if (iqcResult.notExistsOrIsNull(globalId)) {
            return "";
        }
        DataRow inspectResult = iqcResult.getObject(globalId, DataRow.class);
        return getStringOrDefaultBlank(inspectResult, "cl_code");
    }

    /**
     * Reads open LPN rows (ro_lpn_stat 1) and exposes two views. lpn_sku_code and lpn_erp_lotno
     * keep the raw values. erp_lotno and sku_code are nulled unless ro0013 asks for them: lot for
     * 2 and 4, SKU for 3 and 4.
     */
    private String getInpectLpnDtSql() {
        // smqc_qty is a window total over mtrl_code and the masked lot and SKU, repeated on every
        // row of the group. Example with ro0013 3: LPNs M1/S1 of 5 and 3 both show 8, whatever
        // their lots. flg starts at 0 and marks rows consumed in memory.
        String sql = "select global_id,mtrl_code,ro_lpn_stat,seq,sub_seq,lpn,ext_lpn ,lpn_qty ,po_code ,rma_code   \n" +
                ",sku_code lpn_sku_code,erp_lotno lpn_erp_lotno,\n" +
                "case when :ro0013 in (2,4) then erp_lotno else null end erp_lotno,\n" +
                "case when :ro0013 in (3,4) then sku_code else null end sku_code, \n" +
                "sum(lpn_qty) over(partition by mtrl_code, case when :ro0013 in (2,4) then erp_lotno else null end) lotno_qtys,\n" +
                "sum(lpn_qty) over(partition by mtrl_code,case when :ro0013 in (3,4) then sku_code else null end) sku_qtys,\n" +
                "sum(lpn_qty) over(partition by mtrl_code,case when :ro0013 in (2,4) then erp_lotno else null end,\n" +
                "case when :ro0013 in (3,4) then sku_code else null end) smqc_qty, \n" +
                "0 flg\n" +
                "from wms_ro_lpn_dt \n" +
                "where org_code=:org_code  and ro_code=:ro_code \n" +
                "and mtrl_code in (:mtrl_code) \n" +
                "and ro_lpn_stat=1";
        return sql;
    }

    /**
     * Group key for the ro0002 2 branch: mtrl_code alone, or mtrl_code + sku_code for ro0013 3 and
     * 4; lot is never part of it. Missing parts become '-', so M1 with no SKU under ro0013 4 gives
     * 'M1-'.
     */
    private String getCheckRoGroupByKey(DataRow row, int ro0013) {
        String key = getExistsStrOrNull(row, "mtrl_code");
        if (3 == ro0013 || 4 == ro0013) {
            key = getExistsStrOrNull(row, "mtrl_code") + getExistsStrOrNull(row, "sku_code");
        }
        return key;
    }

    /**
     * 先入后检,ro0002=1时
     *
     * @param params
     */
    private void pullQcsCheckOrToStoreForFirstRoLastCheck(final DataRow params) {
        //获取质检的明细行数据
        DataTable dsRoSendTable = params.getObject("check_table", DataTable.class);
        //单头数据
        DataRow roHdDataRow = params.getObject("ro_hd_data_row", DataRow.class);

        //获取质检安检模式策略
        String orgCode = roHdDataRow.getString("org_code");
        String roCode = roHdDataRow.getString("ro_code");
        String roTypeCode = roHdDataRow.getString("ro_type_code");
        // ro0013 masks the LPN query and decides how results and LPNs are grouped. ro0012 1
        // triggers the check-and-save at the end, and ro0012 3 changes scfm_class for rejected
        // goods.
        int ro0013 = getRoCheckModelStrategy(params, orgCode, roTypeCode);
        //获取过账模式策略
        wmsStrategyService.getRoTrxModelStrategy(params, orgCode, roTypeCode);
        //获取安检单过账模式策略，1 时自动审核安检单
        int ro0012 = wmsStrategyService.getRoScfmModelStrategy(params, orgCode, roTypeCode);

        //查询 wms_ro_mtrl_dt
        final List<String> mtrlCodes = new ArrayList<>();
        dsRoSendTable.forEach(sendRow -> mtrlCodes.add(sendRow.getString("mtrl_code")));
        // Rows come ordered by mtrl_code and seq, so the allocation below fills lower seq rows
        // first. fp_qty starts at 0 and accumulates what this call assigns to each row. Rows at
        // smqc_stat 2 are excluded.
        final String sql = "select a.global_id ,a.org_code ,a.ro_code ,a.seq ,a.mtrl_code ,a.store_code ,a.po_code ,a.sku_code ,a.m_qty ,a.g_qty ,a.ac_qty ,a.mtrl_ro_stat ,a.smqc_qty ,a.smqc_stat ,a.is_urgent ,a.inspect_loc_code ,a.scfm_qty ,a.g_scfm_qty ,a.smqc_ok_qty ,a.smqc_ng_qty ,a.cl_code ,a.srqc_by ,a.srqc_date ,a.ref_mn_code ,a.third_rwn ,a.mo_code,0 fp_qty from wms_ro_mtrl_dt a where org_code=:org_code  and ro_code=:ro_code and smqc_stat<>2 and mtrl_code in (:mtrl_code)order by mtrl_code,seq ";
        final DataRow mtrlDtParams = DataRowImpl.create();
        mtrlDtParams.setString("org_code", orgCode);
        mtrlDtParams.setString("ro_code", roCode);
        mtrlDtParams.setObject("mtrl_code", mtrlCodes);

        //需要质检的送货单物料明细
        DataTable dbMtrlDtTable = masterDaoHelper.select(sql, mtrlDtParams);

        //查询出单头的lpn
        mtrlDtParams.setObject("ro0013", ro0013);
        final String lpnDtSql = getInpectLpnDtSql();
        // The same query runs twice. The first table receives the flg marks and is written back;
        // the second stays as read and feeds the outer box check and the judgment requests.
        final DataTable dbLpnDtTable = masterDaoHelper.select(lpnDtSql, mtrlDtParams);
        //重复使用
        DataTable dbLpnDtTableBak = masterDaoHelper.select(lpnDtSql, mtrlDtParams);
        // Makes both tables carry the same scfm_id for each global_id before either one is used.
        setScfmIdToLpnDtTable(dbLpnDtTable, dbLpnDtTableBak);

        //bs_queue
        final List<DataRow> tmpQueueList = new ArrayList<>();
        //按物料+序号累计分配的质检数量
        final DataRow mtrlSmqcFpQtyRow = CaseSensitiveDataRowImpl.create();

        //循环前端传过来的送货单物料明细，分配送货单物料明细的质检数量
        for (DataRowImpl dsRoSendDto : dsRoSendTable.getRows()) {
            String curMtrlCode = dsRoSendDto.getString("mtrl_code");
            final List<DataRow> dsSubMtrl = new ArrayList<>();

            //获取同一个物料的送货单物料明细行数据
            dbMtrlDtTable.forEach(mtrlRow -> {
                if (mtrlRow.getString("mtrl_code").equals(curMtrlCode)) {
                    dsSubMtrl.add(mtrlRow);
                }
            });

            final List<DataRow> dsSubLpn = new ArrayList<>();
            for (DataRowImpl lpnRow : dbLpnDtTable.getRows()) {
                // Both keys are mtrl_code + erp_lotno + sku_code, with '-' for missing parts. The
                // grid query and the LPN query mask lot and SKU by the same ro0013 rules, so a
                // send row matches exactly the LPNs of its group.
                String dsLpnKey = getExistsStrOrNull(lpnRow, "mtrl_code") + getExistsStrOrNull(lpnRow, "erp_lotno") + getExistsStrOrNull(lpnRow, "sku_code");
                String dsRoSendLpnKey = getExistsStrOrNull(dsRoSendDto, "mtrl_code") + getExistsStrOrNull(dsRoSendDto, "erp_lotno") + getExistsStrOrNull(dsRoSendDto, "sku_code");
                if (dsLpnKey.equals(dsRoSendLpnKey)) {
                    dsSubLpn.add(lpnRow);
                }
            }

            // A send row with no open material row raises wms.msg.0115. A send row with no open
            // LPN raises wms.msg.0116.
            if (dsSubMtrl.size() == 0) {
                //物料：{1}，无送货单数据，请检查！
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0115", curMtrlCode));
            }
            if (dsSubLpn.size() == 0) {
                // 送货单检入的物料：{1} 不能超出拉取质检范围，请检查！
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0116", curMtrlCode));
            }
            // Every LPN of the group carries the same window total, so the first row stands for
            // all of them, and it must equal the send row's smqc_qty. Example: LPNs of 5 and 3
            // give 8, so a send row of 7 raises wms.msg.0117.
            if (dsSubLpn.get(0).getNumeric("smqc_qty").compareTo(dsRoSendDto.getNumeric("smqc_qty")) != 0) {
                // 物料：{1} 质检数量{2}，与送货单LPN数量总和{3}不相等，请检查！
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0117", curMtrlCode,
                        dsRoSendDto.getNumeric("smqc_qty").stripTrailingZeros().toPlainString(), dsSubLpn.get(0).getNumeric("smqc_qty").stripTrailingZeros().toPlainString()));
            }

            //进入LPN的循环总程序
            for (DataRow dsSubLpnDto : dsSubLpn) {
                String lpn = getExistsValue(dsSubLpnDto, "lpn");

                // Material rows are narrowed by SKU. If any row has the LPN's raw SKU, only those
                // rows qualify; otherwise only rows with no sku_code qualify. An empty choice
                // raises wms.msg.0961.
                boolean isExistsSkuCode = false;
                String curLpnSkuCode = getStringOrDefaultBlank(dsSubLpnDto, "lpn_sku_code");
                if (StringUtils.isNotBlank(curLpnSkuCode)) {
                    for (DataRow dsSubMtrlDto : dsSubMtrl) {
                        if (dsSubMtrlDto.getString("sku_code").equals(curLpnSkuCode)) {
                            isExistsSkuCode = true;
                            break;
                        }
                    }
                }
                List<DataRow> dsSubMtrlNewList = new ArrayList<>();
                if (isExistsSkuCode) {
                    for (DataRow dsSubMtrlDto : dsSubMtrl) {
                        if (dsSubMtrlDto.getString("sku_code").equals(curLpnSkuCode)) {
                            dsSubMtrlNewList.add(dsSubMtrlDto);
                        }
                    }
                } else {
                    for (DataRow dsSubMtrlDto : dsSubMtrl) {
                        if (dsSubMtrlDto.notExistsOrIsEmpty("sku_code")) {
                            dsSubMtrlNewList.add(dsSubMtrlDto);
                        }
                    }
                }
                if (dsSubMtrlNewList.size() == 0) {
                    // 物料：{1}，可分配lpn:{2}明细数据，不存在，请检查！
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0961", curMtrlCode, lpn));
                }

                // aqty is what remains of this LPN to place. A candidate row's free room is ac_qty
                // - smqc_qty - fp_qty, and the row takes min(room, aqty). Rows with zero room are
                // skipped.
                BigDecimal aqty = dsSubLpnDto.getNumeric("lpn_qty");
                for (DataRow dsSubMtrlDto : dsSubMtrlNewList) {
                    BigDecimal tqty = dsSubMtrlDto.getNumeric("ac_qty").subtract(dsSubMtrlDto.getNumeric("smqc_qty")).subtract(dsSubMtrlDto.getNumeric("fp_qty"));
                    if (tqty.compareTo(BigDecimal.ZERO) == 0 || aqty.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    if (NumberUtils.lessEqual(aqty, BigDecimal.ZERO)) {
                        break;
                    }

                    BigDecimal afpQty = tqty;
                    if (aqty.compareTo(tqty) <= 0) {
                        afpQty = aqty;
                    }
                    aqty = aqty.subtract(afpQty);
                    // The assigned amount is split into an m part and a g part. The m part comes
                    // first, up to m_qty - smqc_qty - fp_qty (floored at 0), and the rest is g.
                    // Example: lpn_qty 10 and row A with ac 6, m 4 take 6 as m 4 + g 2. That
                    // leaves 4 for row B (ac 10, m 10), all as m.
                    BigDecimal amQtys = dsSubMtrlDto.getNumeric("m_qty").subtract(dsSubMtrlDto.getNumeric("smqc_qty")).subtract(dsSubMtrlDto.getNumeric("fp_qty"));
                    if (amQtys.compareTo(BigDecimal.ZERO) < 0) {
                        amQtys = BigDecimal.ZERO;
                    }
                    BigDecimal amQty = afpQty.min(amQtys);
                    BigDecimal agQty = afpQty.subtract(amQty);
                    // fp_qty is raised only after the m room was computed, so later LPNs see less
                    // room on this row.
                    dsSubMtrlDto.setNumeric("fp_qty", NumberUtils.add(getNumberOrDefaultZero(dsSubMtrlDto, "fp_qty"), afpQty));

                    String subKey = dsSubMtrlDto.getString("mtrl_code") + dsSubMtrlDto.getLong("seq");
                    mtrlSmqcFpQtyRow.setNumeric(subKey, afpQty.add(getNumberOrDefaultZero(mtrlSmqcFpQtyRow, subKey)));

                    //按仓库、采购单、物料、SKU、批次等汇总待过账队列数量
                    boolean hasTmpQueueData = false;
                    // Entries in tmpQueueList merge when store (from the send row), po_code,
                    // third_rwn, material, SKU, lot and rma_code match. A merge only adds the m
                    // and g quantities, and mtrl_dt_seq stays that of the row that created the
                    // entry.
                    String compKey = getExistsStrOrNull(dsRoSendDto, "store_code") + getExistsStrOrNull(dsSubMtrlDto, "po_code") + getExistsStrOrNull(dsSubMtrlDto, "third_rwn")
                            + getExistsStrOrNull(dsSubMtrlDto, "mtrl_code") + getExistsStrOrNull(dsSubMtrlDto, "sku_code") + getExistsStrOrNull(dsSubLpnDto, "erp_lotno")
                            + getExistsStrOrNull(dsSubMtrlDto, "rma_code");
                    for (DataRow tmpQueueDto : tmpQueueList) {
                        String tmpKey = getExistsStrOrNull(tmpQueueDto, "store_code") + getExistsStrOrNull(tmpQueueDto, "po_code") + getExistsStrOrNull(tmpQueueDto, "third_rwn")
                                + getExistsStrOrNull(tmpQueueDto, "mtrl_code") + getExistsStrOrNull(tmpQueueDto, "sku_code") + getExistsStrOrNull(tmpQueueDto, "erp_lotno")
                                + getExistsStrOrNull(tmpQueueDto, "rma_code");
                        if (compKey.equals(tmpKey)) {
                            tmpQueueDto.setNumeric("m_qty", amQty.add(tmpQueueDto.getNumeric("m_qty")));
                            tmpQueueDto.setNumeric("g_qty", agQty.add(tmpQueueDto.getNumeric("g_qty")));
                            hasTmpQueueData = true;
                            break;
                        }
                    }
                    if (!hasTmpQueueData) {
                        // A new entry takes its store from the send row, its SKU and lot from the
                        // LPN's raw lpn_ columns, and rma_code from the LPN row.
                        DataRow tmpQueueDto = DataRowImpl.create();
                        tmpQueueDto.setObject("store_code", dsRoSendDto.getObject("store_code"));
                        tmpQueueDto.setObject("po_code", dsSubMtrlDto.getObject("po_code"));
                        tmpQueueDto.setObject("third_rwn", dsSubMtrlDto.getObject("third_rwn"));
                        tmpQueueDto.setObject("mtrl_code", dsSubMtrlDto.getObject("mtrl_code"));
                        tmpQueueDto.setObject("sku_code", dsSubLpnDto.getObject("lpn_sku_code"));
                        tmpQueueDto.setObject("erp_lotno", dsSubLpnDto.getObject("lpn_erp_lotno"));
                        tmpQueueDto.setObject("rma_code", dsSubLpnDto.getObject("rma_code"));
                        tmpQueueDto.setNumeric("m_qty", amQty);
                        tmpQueueDto.setNumeric("g_qty", agQty);
                        tmpQueueDto.setLong("mtrl_dt_seq", dsSubMtrlDto.getLong("seq"));
                        tmpQueueList.add(tmpQueueDto);
                    }
                }
                // Any part of the LPN left unplaced after all candidate rows raises wms.msg.0118,
                // reporting the LPN's full quantity.
                if (aqty.compareTo(BigDecimal.ZERO) > 0) {
                    //物料：{1}，LPN：{2}，剩余数量{3}可分配，请检查！
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0118", curMtrlCode, lpn, dsSubLpnDto.getNumeric("lpn_qty")));
                }
                //送货单LPN明细标记为已质检
                dsSubLpnDto.setInt("flg", 1);
                // 已操作状态更新回送货单LPN明细
                String subKey = dsSubLpnDto.getString("mtrl_code") + dsSubLpnDto.getLong("seq") + dsSubLpnDto.getLong("sub_seq");
                dbLpnDtTable.forEach(lpnDtRow -> {
                    String lpnKey = lpnDtRow.getString("mtrl_code") + lpnDtRow.getLong("seq") + lpnDtRow.getLong("sub_seq");
                    if (lpnKey.equals(subKey)) {
                        lpnDtRow.setInt("flg", dsSubLpnDto.getInt("flg"));
                    }
                });
            }
        }

        //取出 对 送货单物料明细.fp_qty 进行处理
        final List<DataRow> newDsMtrlDtList = new ArrayList<>();
        // Only material rows that received some quantity in this call are updated.
        dbMtrlDtTable.forEach(mtrlDtRow -> {
            if (mtrlDtRow.getNumeric("fp_qty").compareTo(BigDecimal.ZERO) > 0) {
                newDsMtrlDtList.add(mtrlDtRow);
            }
        });
        //取出 对 送货单LPN明细.flg 进行处理
        final List<DataRow> newDsLpnDtList = new ArrayList<>();
        List<Object> extLpnList = new ArrayList<>();
        // Flagged LPN rows are the ones written back. Their distinct non-empty ext_lpn values feed
        // the outer box check.
        dbLpnDtTable.forEach(lpnDtRow -> {
            if (lpnDtRow.getInt("flg") > 0) {
                newDsLpnDtList.add(lpnDtRow);
                if (lpnDtRow.existsAndNotEmpty("ext_lpn") && !extLpnList.contains(lpnDtRow.getString("ext_lpn"))) {
                    extLpnList.add(lpnDtRow.getString("ext_lpn"));
                }
            }
        });

        //检验外箱层次及子层次数据的物料、SKU、LOT属性是否一致
        checkExtLpnUniqueMtrlSkuAndLotnoAttr(params, extLpnList, dbLpnDtTableBak, ro0013);

        requestHelper.getUser().getUserCode();
        masterDaoHelper.getServerDateTime();
        // Sets ro_lpn_stat on each flagged LPN still at status 1: 2 normally, or 3 when ro0013 is
        // 0.
        updateBatchWmsRoLpnDt(newDsLpnDtList, roCode, orgCode, ro0013);

        //单据 送货单物料明细 过账
        for (DataRow mtrlDtRow : newDsMtrlDtList) {
            DataRow updMtrlDtRow = DataRowImpl.create();
            updMtrlDtRow.setObject("old_smqc_qty", mtrlDtRow.getObject("smqc_qty"));
            updMtrlDtRow.setObject("old_ro_code", roCode);
            updMtrlDtRow.setObject("old_org_code", orgCode);
            updMtrlDtRow.setObject("old_seq", mtrlDtRow.getObject("seq"));
            String subKey = mtrlDtRow.getString("mtrl_code") + mtrlDtRow.getLong("seq");
            // The new smqc_qty is the value read plus this call's total for mtrl_code + seq.
            updMtrlDtRow.setObject("smqc_qty", mtrlDtRow.getNumeric("smqc_qty").add(mtrlSmqcFpQtyRow.getNumeric(subKey)));
            // A row is fully inspected when smqc_qty reaches m_qty + g_qty, and its stat becomes
            // 2. Otherwise a row at 1 becomes 3, and any other stat is left as it was. Example
            // with m 10, g 2, smqc 0: adding 12 gives 2, adding 8 gives 3.
            if (updMtrlDtRow.getNumeric("smqc_qty").compareTo(mtrlDtRow.getNumeric("m_qty").add(mtrlDtRow.getNumeric("g_qty"))) == 0) {
                updMtrlDtRow.setObject("old_smqc_stat", mtrlDtRow.getObject("smqc_stat"));
                updMtrlDtRow.setObject("smqc_stat", 2);
            } else if (mtrlDtRow.getInt("smqc_stat") == 1) {
                updMtrlDtRow.setObject("old_smqc_stat", mtrlDtRow.getObject("smqc_stat"));
                updMtrlDtRow.setObject("smqc_stat", 3);
            }
            masterDaoHelper.updateTable("wms_ro_mtrl_dt", updMtrlDtRow);
        }
        //物料明细全部已质检时，将送货单主表状态更新为已质检(ro_stat=2)
        final String roSql = "select 1 from wms_ro_mtrl_dt where ro_code=:ro_code and org_code=:org_code and smqc_stat <>2";
        if (!masterDaoHelper.hasData(roSql, params)) {
            DataRow updRoHdRow = DataRowImpl.create();
            updRoHdRow.setObject("old_ro_code", roCode);
            updRoHdRow.setObject("old_org_code", orgCode);
            updRoHdRow.setObject("old_ro_stat", 1);
            updRoHdRow.setObject("ro_stat", 2);
            masterDaoHelper.updateTable("wms_ro_hd", updRoHdRow);
        }

        //addBsQueueList
        addBsQueueDtoList(params, tmpQueueList);

        //汇总 iqc 结果,以便生成安检单的时候使用
        DataRow iqcResultDataRow = CaseSensitiveDataRowImpl.create();
        final List<DataRow> scfmRoSendList = new ArrayList<>();
        //未接入QCS系统时，不需要进行质检判定
        boolean isDockQcs = grantHelper.enableQc();
        if (!isDockQcs) {
            ro0013 = 0;
        }
        // Each send row becomes one store-confirm entry holding the send row itself, the flagged
        // LPNs whose key matches it, and their lpn_qty total. Keys follow ro0013: 2 adds lot, 3
        // adds SKU, 4 adds both, and any other value matches by material only.
        if (0 != ro0013) {
            for (DataRowImpl sendRow : dsRoSendTable.getRows()) {
                DataRow scfmDataRow = DataRowImpl.create();
                scfmDataRow.setObject("ds_ro_send_row", sendRow);
                scfmRoSendList.add(scfmDataRow);

                String curKey = sendRow.getString("mtrl_code");
                for (DataRow lpnRow : newDsLpnDtList) {
                    String curLpnKey = lpnRow.getString("mtrl_code");
                    switch (ro0013) {
                        case 2:
                            curKey = sendRow.getString("mtrl_code") + getExistsStrOrNull(sendRow, "erp_lotno");
                            curLpnKey = lpnRow.getString("mtrl_code") + getExistsStrOrNull(lpnRow, "erp_lotno");
                            break;
                        case 3:
                            curKey = sendRow.getString("mtrl_code") + getExistsStrOrNull(sendRow, "sku_code");
                            curLpnKey = lpnRow.getString("mtrl_code") + getExistsStrOrNull(lpnRow, "sku_code");
                            break;
                        case 4:
                            curKey = sendRow.getString("mtrl_code") + getExistsStrOrNull(sendRow, "erp_lotno") + getExistsStrOrNull(sendRow, "sku_code");
                            curLpnKey = lpnRow.getString("mtrl_code") + getExistsStrOrNull(lpnRow, "erp_lotno") + getExistsStrOrNull(lpnRow, "sku_code");
                            break;
                    }
                    if (curKey.equals(curLpnKey)) {
                        if (scfmDataRow.existsAndNotNull("lpn_dt_list")) {
                            List<DataRow> lpnDtListRows = scfmDataRow.getObject("lpn_dt_list", List.class);
                            lpnDtListRows.add(lpnRow);
                            scfmDataRow.setObject("lpn_dt_list", lpnDtListRows);
                            scfmDataRow.setNumeric("total_lpn_smqc_qty", scfmDataRow.getNumeric("total_lpn_smqc_qty").add(lpnRow.getNumeric("lpn_qty")));
                        } else {
                            List<DataRow> lpnDtListRows = new ArrayList<>();
                            lpnDtListRows.add(lpnRow);
                            scfmDataRow.setObject("lpn_dt_list", lpnDtListRows);
                            scfmDataRow.setNumeric("total_lpn_smqc_qty", lpnRow.getNumeric("lpn_qty"));
                        }
                    }
                }
            }
            //调用质检判定接口
            DataRow qcCheckResult = pullRoCodeToCheckForIqc(roHdDataRow, dsRoSendTable, ro0013, 1, dbLpnDtTableBak);
            iqcResultDataRow.addAll(qcCheckResult);
        } else {
            // Without inspection, each send row gets its own entry holding a copy of it with
            // erp_lotno and sku_code cleared. LPNs are matched by material alone.
            for (DataRow sendRow : dsRoSendTable.getRows()) {
                DataRow scfmDataRow = DataRowImpl.create();
                scfmRoSendList.add(scfmDataRow);
                //按照物料汇总
                if (scfmDataRow.existsAndNotNull("ds_ro_send_row")) {
                    DataRow dsRoSendRow = scfmDataRow.getObject("ds_ro_send_row", DataRow.class);
                    dsRoSendRow.setNumeric("smqc_qty", dsRoSendRow.getNumeric("smqc_qty").add(sendRow.getNumeric("smqc_qty")));
                    scfmDataRow.setObject("ds_ro_send_row", dsRoSendRow);
                } else {
                    DataRow dsRoSendRow = DataRowImpl.create();
                    dsRoSendRow.addAll(sendRow);
                    dsRoSendRow.setString("erp_lotno", null);
                    dsRoSendRow.setString("sku_code", null);
                    scfmDataRow.setObject("ds_ro_send_row", dsRoSendRow);
                }
                for (DataRow lpnRow : newDsLpnDtList) {
                    if (!lpnRow.getString("mtrl_code").equals(sendRow.getString("mtrl_code"))) {
                        continue;
                    }
                    if (scfmDataRow.existsAndNotNull("lpn_dt_list")) {
                        List<DataRow> lpnDtListRows = scfmDataRow.getObject("lpn_dt_list", List.class);
                        lpnDtListRows.add(lpnRow);
                        scfmDataRow.setObject("lpn_dt_list", lpnDtListRows);
                        scfmDataRow.setNumeric("total_lpn_smqc_qty", scfmDataRow.getNumeric("total_lpn_smqc_qty").add(lpnRow.getNumeric("lpn_qty")));
                    } else {
                        List<DataRow> lpnDtListRows = new ArrayList<>();
                        lpnDtListRows.add(lpnRow);
                        scfmDataRow.setObject("lpn_dt_list", lpnDtListRows);
                        scfmDataRow.setNumeric("total_lpn_smqc_qty", lpnRow.getNumeric("lpn_qty"));
                    }
                }
            }
        }

        List<DataRow> batchInsertScfmHdRows = new ArrayList<>();
        List<DataRow> batchInsertScfmDtRows = new ArrayList<>();
        List<DataRow> batchInsertScfmDtMasRows = new ArrayList<>();
        // Builds one header per entry. m_qty is the total lpn_qty of its LPNs, and result lookups
        // use the send row's global_id.
        for (DataRow dataRow : scfmRoSendList) {
            DataRow scfmDataRow = dataRow.getObject("ds_ro_send_row", DataRow.class);
            List<DataRow> lpnDtListRows = dataRow.getObject("lpn_dt_list", List.class);
            BigDecimal totalLpnSmqcQty = dataRow.getNumeric("total_lpn_smqc_qty");

            DataRow codeParams = new DataRowImpl();
            codeParams.setString("org_code", params.getString("org_code"));
            codeParams.setString("dn_rule_code", "WMS_SCFM_CODE");
            // Uses the org_code from the request params, not the one from the header row.
            String newScfmCode = bsService.createCode(codeParams);
            // 新建安检单
            DataRow insertScfmRow = DataRowImpl.create();
            insertScfmRow.setString("org_code", orgCode);
            insertScfmRow.setString("scfm_code", newScfmCode);
            String clCode = getIqcResultClCode(iqcResultDataRow, scfmDataRow.getString("global_id"));
            if (StringUtils.isNotBlank(clCode)) {
                insertScfmRow.setObject("cl_code", clCode);
            }
            insertScfmRow.setString("mtrl_code", scfmDataRow.getString("mtrl_code"));
            insertScfmRow.setNumeric("m_qty", totalLpnSmqcQty);

            String isSts = getIqcResultIsSts(iqcResultDataRow, scfmDataRow.getString("global_id"));
            String isAudit = getIqcResultIsAudit(iqcResultDataRow, scfmDataRow.getString("global_id"));
            boolean isStsAndAudit = "y".equals(isSts) && "y".equals(isAudit);
            // good_qty equals m_qty when ro0013 is 0, or when both is_sts_qc and is_audit are 'y';
            // otherwise it is 0. is_qc_scfm follows the same rule.
            if (0 == ro0013) {
                //全部合格
                insertScfmRow.setNumeric("good_qty", insertScfmRow.getNumeric("m_qty"));
            } else {
                insertScfmRow.setNumeric("good_qty", BigDecimal.ZERO);
                if (isStsAndAudit) {
                    insertScfmRow.setNumeric("good_qty", insertScfmRow.getNumeric("m_qty"));
                }
            }
            insertScfmRow.setString("is_sts", isSts);
            insertScfmRow.setString("is_qc_scfm", "n");

            //qcs综合判定通过
            if (isStsAndAudit || 0 == ro0013) {
                insertScfmRow.setString("is_qc_scfm", "y");
            }
            insertScfmRow.setString("ro_code", roCode);
            insertScfmRow.setString("is_urgent", scfmDataRow.getString("is_urgent"));
            insertScfmRow.setInt("scfm_type", 1);
            // scfm_type is 2 for rosrc_type 4 and 1 for every other source type.
            if (4 == roHdDataRow.getInt("rosrc_type")) {
                //退货
                insertScfmRow.setInt("scfm_type", 2);
            }
            insertScfmRow.setObject("scfm_class", 1);
            insertScfmRow.setObject("bad_qty", BigDecimal.ZERO);
            insertScfmRow.setObject("is_scfm", "n");
            //不需要质检但选择了检验不合格时，全部数量计为不良
            if (0 == ro0013 && params.existsAndNotNull("qlty_stat") && 3 == params.getInt("qlty_stat")) {
                insertScfmRow.setObject("bad_qty", insertScfmRow.getObject("m_qty"));
                insertScfmRow.setNumeric("good_qty", BigDecimal.ZERO);
                if (3 == ro0012) {
                    insertScfmRow.setObject("scfm_class", 2);
                }
            }
            batchInsertScfmHdRows.add(insertScfmRow);

            for (DataRow lpnDtListRow : lpnDtListRows) {
                // 新建安检单明细
                DataRow insertScfmDtRow = DataRowImpl.create();
                DataRow insertScfmDtMasRow = DataRowImpl.create();
                insertScfmDtRow.setString("org_code", orgCode);
                insertScfmDtRow.setString("scfm_code", newScfmCode);
                insertScfmDtRow.setString("seq", lpnDtListRow.getString("seq"));
                insertScfmDtRow.setString("sub_seq", lpnDtListRow.getString("sub_seq"));
                insertScfmDtRow.setString("lpn", lpnDtListRow.getString("lpn"));
                // Detail state mirrors the header. Not inspecting, or an accepted result, gives
                // qc_scfm_stat 1 and qlty_stat 2 (or the request's qlty_stat when ro0013 is 0);
                // otherwise 0 and 1.
                if (0 == ro0013) {
                    insertScfmDtRow.setInt("qc_scfm_stat", 1);
                    insertScfmDtRow.setInt("qlty_stat", 2);
                    if (params.existsAndNotNull("qlty_stat")) {
                        insertScfmDtRow.setInt("qlty_stat", params.getInt("qlty_stat"));
                    }
                } else {
                    insertScfmDtRow.setInt("qc_scfm_stat", 0);
                    insertScfmDtRow.setInt("qlty_stat", 1);
                    if (isStsAndAudit) {
                        insertScfmDtRow.setInt("qc_scfm_stat", 1);
                        insertScfmDtRow.setInt("qlty_stat", 2);
                    }
                }
                insertScfmDtRow.setObject("ext_lpn", lpnDtListRow.getObject("ext_lpn"));
                insertScfmDtRow.setObject("lpn_qty", lpnDtListRow.getObject("lpn_qty"));
                insertScfmDtRow.setString("store_code", scfmDataRow.getString("store_code"));
                // 沿用LPN明细上已生成的scfm_id，没有时新生成
                insertScfmDtRow.setObject("scfm_id", lpnDtListRow.existsAndNotEmpty("scfm_id") ?
                        lpnDtListRow.getString("scfm_id") : uuidHelper.next());
                insertScfmDtRow.setObject("qcdeal_qty", BigDecimal.ZERO);
                insertScfmDtRow.setObject("prt_md_code", null);
                // A detail without an lpn falls back to its ext_lpn.
                if (insertScfmDtRow.existsAndNotEmpty("ext_lpn") && insertScfmDtRow.notExistsOrIsEmpty("lpn")) {
                    insertScfmDtRow.setString("lpn", insertScfmDtRow.getString("ext_lpn"));
                }
                batchInsertScfmDtRows.add(insertScfmDtRow);
                // 启用MAS时带出LPN明细的炉号等追溯信息
                if(grantHelper.enableMas()){
                    DataRow masRo = new DataRowImpl();
                    masRo.setString("ro_code", roCode);
                    masRo.setString("org_code", orgCode);
                    masRo.setNumeric("seq", lpnDtListRow.getNumeric("seq"));
                    masRo.setNumeric("sub_seq", lpnDtListRow.getNumeric("sub_seq"));
                    String masRoSql = "select heat_code,heat_lotno,cast_no,frgd_lotno from wms_ro_lpn_dt_mas where org_code =:org_code and ro_code =:ro_code and seq =:seq and sub_seq =:sub_seq ";
                    DataRow roData = masterDaoHelper.selectOne(masRoSql, masRo);
                    if ( null != roData ) {
                        insertScfmDtMasRow.setObject("scfm_id", insertScfmDtRow.getString("scfm_id"));
                        insertScfmDtMasRow.setObject("heat_code", roData.getString("heat_code"));
                        insertScfmDtMasRow.setObject("heat_lotno", roData.getString("heat_lotno"));
                        insertScfmDtMasRow.setObject("cast_no", roData.getString("cast_no"));
                        insertScfmDtMasRow.setObject("frgd_lotno", roData.getString("frgd_lotno"));
                        batchInsertScfmDtMasRows.add(insertScfmDtMasRow);
                    }
                }

            }
        }
        // Headers and details are inserted in batches after the loop. The mas table is written
        // only when it has rows.
        masterDaoHelper.insertTable("wms_store_cfm_hd", batchInsertScfmHdRows);
        masterDaoHelper.insertTable("wms_store_cfm_dt", batchInsertScfmDtRows);
        if(batchInsertScfmDtMasRows.size() > 0 ) {
            masterDaoHelper.insertTable("wms_store_cfm_dt_mas", batchInsertScfmDtMasRows);
        }

        // With ro0012 1, each header whose is_qc_scfm is 'y' is checked and saved through
        // wmsScfmCommonService one at a time; other headers are left as inserted.
        final boolean isAutoAudit = 1 == ro0012;
        if (isAutoAudit) {
            for (DataRow scfmHdRow : batchInsertScfmHdRows) {
                if ("y".equals(scfmHdRow.getString("is_qc_scfm"))) {
                    DataRow scfmParams = DataRowImpl.create().addAll(scfmHdRow);
                    // check_ext_lpn_in_store is copied from the request when not blank.
                    // abind_storeloc_code is added to the result of checkByAuditOne before saving.
                    BsUtils.copyNotBlankValue(params, scfmParams, "check_ext_lpn_in_store");
                    DataRow saveParams = this.wmsScfmCommonService.checkByAuditOne(scfmParams);
                    if (params.existsAndNotEmpty("abind_storeloc_code")) {
                        saveParams.setString("abind_storeloc_code", params.getString("abind_storeloc_code"));
                    }
                    this.wmsScfmCommonService.saveByAuditOne(saveParams);
                }
            }
        }
    }

    /**
     * Turns merged quantity entries into bs_queue rows. A plain material yields up to two rows:
     * one for its m part with trx_type ro0100 and one for its g part with ro0102. A material with
     * component rows yields rows per component instead.
     */
    private void addBsQueueDtoList(DataRow params, List<DataRow> tmpQueueList) {
        final DataRow roHdDataRow = params.getObject("ro_hd_data_row", DataRow.class);
        final String orgCode = roHdDataRow.getString("org_code");
        final String roCode = roHdDataRow.getString("ro_code");
        final String roTypeCode = roHdDataRow.getString("ro_type_code");
        String ro0014 = wmsStrategyService.getRoTrxModelStrategy(params, orgCode, roTypeCode);
        String userCode = requestHelper.getUser().getUserCode();
        Date curDate = masterDaoHelper.getServerDateTime();
        // When ro0014 contains 1, nothing is queued.
        if (!BsUtils.includeElement(ro0014, 1)) {
            String ro0100 = wmsStrategyService.getRoTrxCodeStrategy(params, orgCode, roTypeCode);
            String ro0102 = wmsStrategyService.getRoTrxCodeSpareStrategy(params, orgCode, roTypeCode);
            List<DataRow> batchInsertQueueRows = new ArrayList<>();
            // Caches a trx_code and a running trx_seq per material for this call, so all rows of
            // one material share one code and are numbered 1, 2, 3 in order.
            DataRow mtrlTrxRow = CaseSensitiveDataRowImpl.create();
            for (DataRow queueRow : tmpQueueList) {
                DataRow insertQueueRow = DataRowImpl.create();
                insertQueueRow.setObject("org_code", orgCode);
                insertQueueRow.setObject("trx_by", userCode);
                insertQueueRow.setObject("trx_date", curDate);
                insertQueueRow.setObject("o_inf_type", 1);

                String mtrlCode = queueRow.getString("mtrl_code");
                insertQueueRow.setObject("mtrl_code", mtrlCode);
                insertQueueRow.setObject("store_code", queueRow.getObject("store_code"));
                insertQueueRow.setObject("sup_code", roHdDataRow.getObject("sup_code"));
                insertQueueRow.setObject("cust_code", roHdDataRow.getObject("cust_code"));
                insertQueueRow.setObject("po_code", queueRow.getObject("po_code"));
                insertQueueRow.setObject("third_rwn", queueRow.getObject("third_rwn"));
                insertQueueRow.setObject("asn", roHdDataRow.getObject("asn"));
                insertQueueRow.setObject("ref_trx_code", roHdDataRow.getObject("ro_code"));
                insertQueueRow.setObject("opt_src_type", 1);
                insertQueueRow.setObject("rma_code", queueRow.getObject("rma_code"));

                insertQueueRow.setObject("erp_lotno", queueRow.getObject("erp_lotno"));
                insertQueueRow.setObject("sku_code", queueRow.getObject("sku_code"));
                //按物料过账模式策略清空批次、SKU
                int bsp060 = wmsStrategyService.getBsPrmMtrlTrxModelStrategy(params, params.getString("org_code"));
                if (1 == bsp060 || 3 == bsp060) {
                    insertQueueRow.setNull("erp_lotno");
                }
                if (1 == bsp060 || 2 == bsp060) {
                    insertQueueRow.setNull("sku_code");
                }

                insertQueueRow.setObject("trx_post", "n");
                insertQueueRow.setObject("post_num", 0);
                insertQueueRow.setObject("is_del", "n");

                // A non-empty result means the material is built from components, with board_qty
                // summed per component.
                DataTable dataTable = getComplexMtrlRows(mtrlCode, orgCode);
                DataTable roCompDtTable = new DataTable();

                //组合物料时查询送货单组件明细
                if (dataTable.isNotEmpty()) {
                    DataRow selectAllParams = DataRowImpl.create();
                    BsUtils.copyNotBlankValue(insertQueueRow, selectAllParams, "mtrl_code", "org_code");
                    BsUtils.copyNotBlankValue(queueRow, selectAllParams, "mtrl_dt_seq");
                    selectAllParams.setString("ro_code", roCode);
                    roCompDtTable = getRoCompDtMtrlRows(selectAllParams);
                }


                // Components are used only when both the component list and the ro component rows
                // exist; otherwise the entry is queued as a plain material.
                if (dataTable.isNotEmpty() && roCompDtTable.isNotEmpty()) {
                    for (DataRowImpl childRow : dataTable.getRows()) {
                        mtrlCode = childRow.getString("mtrl_code");
                        // insertQueueRow is reused: mtrl_code is overwritten per component, and
                        // each queued row is a new DataRow filled from it with addAll.
                        insertQueueRow.setObject("mtrl_code", mtrlCode);
                        BigDecimal boardQty = childRow.getNumeric("board_qty");
                        if (queueRow.getNumeric("m_qty").compareTo(BigDecimal.ZERO) > 0) {
                            // The m need is m_qty times board_qty, spread over this component's
                            // rows in order, each taking up to m_qty - smqc_qty. Example: m 5 and
                            // board 2 give a need of 10, so rows with room 6 and 8 take 6 and 4.
                            BigDecimal curMqty = NumberUtils.multiply(queueRow.getNumeric("m_qty"), boardQty);
                            //分配队列组件记录明细，尽量单笔分配，单笔分配不完时在进行下一笔分配
                            for (DataRow roCompDtRow : roCompDtTable.getRows()) {
                                if (!roCompDtRow.getString("mtrl_code").equals(mtrlCode)) {
                                    continue;
                                }
                                BigDecimal subtractQty = roCompDtRow.getNumeric("m_qty").subtract(roCompDtRow.getNumeric("smqc_qty"));
                                if (subtractQty.compareTo(BigDecimal.ZERO) <= 0) {
                                    continue;
                                }
                                BigDecimal addSmqcQty = curMqty.min(subtractQty);
                                curMqty = NumberUtils.subtract(curMqty, addSmqcQty);
                                BigDecimal oldSmqcQty = roCompDtRow.getNumeric("smqc_qty");
                                roCompDtRow.setNumeric("smqc_qty", addSmqcQty.add(roCompDtRow.getNumeric("smqc_qty")));
                                String trxCode = getMtrlTrxCode(mtrlTrxRow, mtrlCode, orgCode);
                                long trxSeq = getMtrlTrxSeq(mtrlTrxRow, mtrlCode);

                                insertQueueRow.setObject("trx_code", trxCode);
                                insertQueueRow.setObject("trx_seq", trxSeq);
                                insertQueueRow.setObject("third_rwn", roCompDtRow.getObject("third_rwn"));
                                insertQueueRow.setObject("trx_type", ro0100);
                                insertQueueRow.setObject("quantity", addSmqcQty);
                                insertQueueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                                DataRow newInsertDto = DataRowImpl.create();
                                newInsertDto.addAll(insertQueueRow);
                                batchInsertQueueRows.add(newInsertDto);

                                // The new smqc_qty is written back with the previous value as the
                                // old one, only for rows that carry ro_code.
                                if (roCompDtRow.existsAndNotNull("ro_code")) {
                                    DataRow updateRow = DataRowImpl.create();
                                    updateRow.setObject("smqc_qty", roCompDtRow.getNumeric("smqc_qty"));
                                    updateRow.setObject("old_smqc_qty", oldSmqcQty);
                                    updateRow.setObject("old_org_code", roCompDtRow.getObject("org_code"));
                                    updateRow.setObject("old_ro_code", roCompDtRow.getObject("ro_code"));
                                    updateRow.setObject("old_seq", roCompDtRow.getObject("seq"));
                                    updateRow.setObject("old_sub_seq", roCompDtRow.getObject("sub_seq"));
                                    masterDaoHelper.updateTable("wms_ro_comp_dt", updateRow);
                                }

                                // Stops once the need is covered. Any need left after all rows is
                                // not queued.
                                if (NumberUtils.lessEqual(curMqty, BigDecimal.ZERO)) {
                                    break;
                                }
                            }
                        }

                        if (queueRow.getNumeric("g_qty").compareTo(BigDecimal.ZERO) > 0) {
                            BigDecimal curGqty = NumberUtils.multiply(queueRow.getNumeric("g_qty"), boardQty);
                            //分配队列组件记录明细，尽量单笔分配，单笔分配不完时在进行下一笔分配
                            for (DataRow roCompDtRow : roCompDtTable.getRows()) {
                                if (!roCompDtRow.getString("mtrl_code").equals(mtrlCode)) {
                                    continue;
                                }
                                // The g room is m_qty + g_qty - smqc_qty, capped at g_qty. Example
                                // with m 6, g 2: smqc 6 gives room 2, and smqc 3 gives min(5, 2) =
                                // 2.
                                BigDecimal subtractQty = roCompDtRow.getNumeric("m_qty").add(roCompDtRow.getNumeric("g_qty")).subtract(roCompDtRow.getNumeric("smqc_qty"));
                                subtractQty = subtractQty.min(roCompDtRow.getNumeric("g_qty"));
                                if (subtractQty.compareTo(BigDecimal.ZERO) <= 0) {
                                    continue;
                                }
                                BigDecimal addSmqcQty = curGqty.min(subtractQty);
                                curGqty = NumberUtils.subtract(curGqty, addSmqcQty);
                                BigDecimal oldSmqcQty = roCompDtRow.getNumeric("smqc_qty");
                                roCompDtRow.setNumeric("smqc_qty", addSmqcQty.add(roCompDtRow.getNumeric("smqc_qty")));
                                String trxCode = getMtrlTrxCode(mtrlTrxRow, mtrlCode, orgCode);
                                long trxSeq = getMtrlTrxSeq(mtrlTrxRow, mtrlCode);

                                insertQueueRow.setObject("trx_code", trxCode);
                                insertQueueRow.setObject("trx_seq", trxSeq);
                                insertQueueRow.setObject("third_rwn", roCompDtRow.getObject("third_rwn"));
                                insertQueueRow.setObject("trx_type", ro0102);
                                insertQueueRow.setObject("quantity", addSmqcQty);
                                insertQueueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));

                                DataRow newInsertDto = DataRowImpl.create();
                                newInsertDto.addAll(insertQueueRow);
                                batchInsertQueueRows.add(newInsertDto);

                                if (roCompDtRow.existsAndNotNull("ro_code")) {
                                    DataRow updateRow = DataRowImpl.create();
                                    updateRow.setObject("smqc_qty", roCompDtRow.getNumeric("smqc_qty"));
                                    updateRow.setObject("old_smqc_qty", oldSmqcQty);
                                    updateRow.setObject("old_org_code", roCompDtRow.getObject("org_code"));
                                    updateRow.setObject("old_ro_code", roCompDtRow.getObject("ro_code"));
                                    updateRow.setObject("old_seq", roCompDtRow.getObject("seq"));
                                    updateRow.setObject("old_sub_seq", roCompDtRow.getObject("sub_seq"));
                                    masterDaoHelper.updateTable("wms_ro_comp_dt", updateRow);
                                }

                                if (NumberUtils.lessEqual(curGqty, BigDecimal.ZERO)) {
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    //不是组件明细
                    if (queueRow.getNumeric("m_qty").compareTo(BigDecimal.ZERO) > 0) {
                        String trxCode = getMtrlTrxCode(mtrlTrxRow, mtrlCode, orgCode);
                        long trxSeq = getMtrlTrxSeq(mtrlTrxRow, mtrlCode);
                        insertQueueRow.setObject("trx_code", trxCode);
                        insertQueueRow.setObject("trx_seq", trxSeq);
                        insertQueueRow.setObject("trx_type", ro0100);
                        insertQueueRow.setObject("quantity", queueRow.getNumeric("m_qty"));
                        insertQueueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                        DataRow newInsertDto = DataRowImpl.create();
                        newInsertDto.addAll(insertQueueRow);
                        batchInsertQueueRows.add(newInsertDto);
                    }
                    if (queueRow.getNumeric("g_qty").compareTo(BigDecimal.ZERO) > 0) {
                        String trxCode = getMtrlTrxCode(mtrlTrxRow, mtrlCode, orgCode);
                        long trxSeq = getMtrlTrxSeq(mtrlTrxRow, mtrlCode);
                        insertQueueRow.setObject("trx_code", trxCode);
                        insertQueueRow.setObject("trx_seq", trxSeq);
                        insertQueueRow.setObject("trx_type", ro0102);
                        insertQueueRow.setObject("quantity", queueRow.getNumeric("g_qty"));
                        insertQueueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                        DataRow newInsertDto = DataRowImpl.create();
                        newInsertDto.addAll(insertQueueRow);
                        batchInsertQueueRows.add(newInsertDto);
                    }
                }
            }

            // Written only when at least one row was built.
            if (!batchInsertQueueRows.isEmpty()) {
                masterDaoHelper.insertTable("bs_queue", batchInsertQueueRows);
            }
        }
    }

    /**
     * 检验外箱层次及子层次数据的物料、SKU、LOT属性是否一致
     */
    private void checkExtLpnUniqueMtrlSkuAndLotnoAttr(DataRow params, List<Object> extLpnList, DataTable dbLpnDtTableBak, int ro0013) {
        DataRow roHdDataRow = params.getObject("ro_hd_data_row", DataRow.class);
        String roTypeCode = roHdDataRow.getString("ro_type_code");

        //未接入QCS系统时，不需要进行质检判定
        boolean isDockQcs = grantHelper.enableQc();
        if (!isDockQcs) {
            ro0013 = 0;
        }
        //[ro0013]=0：不需要质检。1:全检
        if (0 == ro0013 || 1 == ro0013) {
            return;
        }
        if (extLpnList.isEmpty()) {
            return;
        }
        DataRow topExtLpnMtrlSkuLotnoRow = CaseSensitiveDataRowImpl.create();
        //获取最顶层的外箱LPN
        DataRow topExtLpnRow = getTopExtLpnForRoDtLpnExtLpnList(params, extLpnList);

        for (DataRowImpl lpnRow : dbLpnDtTableBak.getRows()) {
            switch (ro0013) {
                case 2://批
                    if (lpnRow.existsAndNotEmpty("ext_lpn")) {
                        String compareSkuLotnoKey = getExistsStrOrNull(lpnRow, "erp_lotno");
                        // The top box comes from the tree map; an ext_lpn missing from the map
                        // counts as its own top. Values come from the masked columns of the second
                        // table, so a missing lot or SKU compares as '-'.
                        String topExtLpn = DataRowUtils.getStringOrDef(topExtLpnRow, lpnRow.getString("ext_lpn"), lpnRow.getString("ext_lpn"));
                        if (topExtLpnMtrlSkuLotnoRow.notExists(topExtLpn)) {
                            topExtLpnMtrlSkuLotnoRow.setString(topExtLpn, compareSkuLotnoKey);
                        } else {
                            if (!StringUtils.equals(compareSkuLotnoKey, topExtLpnMtrlSkuLotnoRow.getString(topExtLpn))) {
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1433",
                                        topExtLpn,
                                        roTypeCode,
                                        messageHelper.get("ro_prm_name_key.ro0013"),
                                        columnMapHelper.getColumnValueName("ro0013", ro0013)));
                            }
                        }
                    }
                    break;
                case 3://SKU
                    if (lpnRow.existsAndNotEmpty("ext_lpn")) {
                        String compareSkuLotnoKey = getExistsStrOrNull(lpnRow, "sku_code");
                        String topExtLpn = DataRowUtils.getStringOrDef(topExtLpnRow, lpnRow.getString("ext_lpn"), lpnRow.getString("ext_lpn"));
                        if (topExtLpnMtrlSkuLotnoRow.notExists(topExtLpn)) {
                            topExtLpnMtrlSkuLotnoRow.setString(topExtLpn, compareSkuLotnoKey);
                        } else {
                            if (!StringUtils.equals(compareSkuLotnoKey, topExtLpnMtrlSkuLotnoRow.getString(topExtLpn))) {
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1434",
                                        topExtLpn,
                                        roTypeCode,
                                        messageHelper.get("ro_prm_name_key.ro0013"),
                                        columnMapHelper.getColumnValueName("ro0013", ro0013)));
                            }
                        }
                    }
                    break;
                case 4://批&SKU
                    if (lpnRow.existsAndNotEmpty("ext_lpn")) {
                        String compareSkuLotnoKey = getExistsStrOrNull(lpnRow, "erp_lotno") + getExistsStrOrNull(lpnRow, "sku_code");
                        String topExtLpn = DataRowUtils.getStringOrDef(topExtLpnRow, lpnRow.getString("ext_lpn"), lpnRow.getString("ext_lpn"));
                        if (topExtLpnMtrlSkuLotnoRow.notExists(topExtLpn)) {
                            topExtLpnMtrlSkuLotnoRow.setString(topExtLpn, compareSkuLotnoKey);
                        } else {
                            if (!StringUtils.equals(compareSkuLotnoKey, topExtLpnMtrlSkuLotnoRow.getString(topExtLpn))) {
                                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1435",
                                        topExtLpn,
                                        roTypeCode,
                                        messageHelper.get("ro_prm_name_key.ro0013"),
                                        columnMapHelper.getColumnValueName("ro0013", ro0013)));
                            }
                        }
                    }
                    break;

            }
        }
    }

    //根据外箱lpn，获取最顶层的lpn
    //返回 key:LPN；value：最顶层外箱LPN；
    private DataRow getTopExtLpnForRoDtLpnExtLpnList(DataRow params, List<Object> extLpnList) {
        // Maps every LPN in the relevant trees to its top outer box. The map is empty when none of
        // the ext_lpn values is a node registered with lpn_type 2.
        DataRow topExtLpnRow = CaseSensitiveDataRowImpl.create();
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, "org_code");
        checkParams.setObject("ext_lpn_list", extLpnList);
        //1，先获取外箱lpn最开始的那一层lpn所在的路径
        String sql = "select a.lpn,a.ext_lpn,a.node_path\n" +
                "from bs_lpn_tree a\n" +
                "left join bs_lpn_reg b on a.lpn=b.lpn \n" +
                "where a.lpn in (:ext_lpn_list) and b.lpn_type=2 \n" +
                "order by a.node_level  ";
        DataTable dataTable = masterDaoHelper.select(sql, checkParams);
        if (dataTable.isEmpty()) {
            return topExtLpnRow;
        }
        List<String> nodePathList = new ArrayList<>();
        dataTable.forEach(treeRow -> {
            if (treeRow.notExistsOrIsEmpty("ext_lpn")) {
                // Top-level boxes (no ext_lpn) add their own path. Nested boxes add their root
                // path, so the subtree query also returns their ancestors.
                if (!nodePathList.contains(treeRow.getString("node_path"))) {
                    nodePathList.add(treeRow.getString("node_path"));
                }
            } else {
                // node_path is split on dots and element 1 is taken as the root, so paths are
                // expected to start with a dot. Example: '.A.B.' gives '.A.'.
                String firstTreeNode = treeRow.getString("node_path").split("\\.")[1];
                String firstNodePath = "." + firstTreeNode + ".";
                if (!nodePathList.contains(firstNodePath)) {
                    nodePathList.add(firstNodePath);
                }
            }
        });
        if (nodePathList.isEmpty()) {
            return topExtLpnRow;
        }

        //2、再获取所有符合条件的lpn，node_path like 路径
        StringBuilder query = new StringBuilder();
        // One LIKE branch per root path, joined with UNION ALL and bound as node_path_0,
        // node_path_1 and so on.
        query.append("select lpn,ext_lpn,node_level from bs_lpn_tree where node_path like :node_path_0\n");
        for (int i = 0; i < nodePathList.size(); i++) {
            String nodePathLike = nodePathList.get(i) + "%";
            checkParams.setString("node_path_" + i, nodePathLike);
            if (i > 0) {
                query.append("union all\n");
                query.append("select lpn,ext_lpn,node_level from bs_lpn_tree where node_path like :node_path_" + i + "\n");
            }
        }
        // Ordering by node_level lets parents be mapped before their children.
        query.append("order by node_level\n");
        DataTable extLpnDataTable = masterDaoHelper.select(query.toString(), checkParams);
        if (extLpnDataTable.isEmpty()) {
            return topExtLpnRow;
        }
        //3、从每一层的lpn获取最顶层lpn
        extLpnDataTable.forEach(treeRow -> {
            String lpn = treeRow.getString("lpn");
            String extLpn = treeRow.getString("ext_lpn");
            if (StringUtils.isBlank(extLpn)) {
                topExtLpnRow.setString(lpn, lpn);
            } else if (topExtLpnRow.notExists(extLpn)) {
                topExtLpnRow.setString(lpn, extLpn);
            } else {
                topExtLpnRow.setString(lpn, topExtLpnRow.getString(extLpn));
            }
        });
        return topExtLpnRow;
    }


    /**
     * Rows of the first table without a scfm_id get a new uuid, and the second table copies it by
     * global_id, so both views share one id per row. Rows that already had an id keep it.
     */
    private void setScfmIdToLpnDtTable(DataTable dbLpnDtTable, DataTable dbLpnDtTableBak) {
        DataRow scfmIdRow = CaseSensitiveDataRowImpl.create();
        dbLpnDtTable.stream().forEach(row -> {
            if (row.notExistsOrIsEmpty("scfm_id")) {
                row.setString("scfm_id", uuidHelper.next());
                scfmIdRow.setString(row.getString("global_id"), row.getString("scfm_id"));
            }
        });
        dbLpnDtTableBak.stream().forEach(row -> {
            if (row.notExistsOrIsEmpty("scfm_id")) {
                row.setString("scfm_id", scfmIdRow.getString(row.getString("global_id")));
            }
        });
    }

    /**
     * Returns the component rows of one ro material detail line, matched by seq and
     * complex_mtrl_code.
     */
    private DataTable getRoCompDtMtrlRows(DataRow selectParams) {
        String sql = "select org_code,ro_code,seq,sub_seq,mtrl_code ,third_rwn ,m_qty ,g_qty ,smqc_qty, scfm_qty\n" +
                "from wms_ro_comp_dt wrcd\n" +
                "where ro_code =:ro_code and org_code =:org_code and seq=:mtrl_dt_seq \n" +
                "and complex_mtrl_code =:mtrl_code\n";
        return masterDaoHelper.select(sql, selectParams);
    }

    /**
     * Gives one code per material per queue build, created from the BS_TRX_CODE rule on first use.
     */
    private String getMtrlTrxCode(DataRow mtrlTrxRow, String mtrlCode, String orgCode) {
        if (mtrlTrxRow.existsAndNotEmpty("trx_code_" + mtrlCode)) {
            return mtrlTrxRow.getString("trx_code_" + mtrlCode);
        } else {
            DataRow codeParams = new DataRowImpl();
            codeParams.setString("org_code", orgCode);
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            String trxCode = bsService.createCode(codeParams);
            mtrlTrxRow.setString("trx_code_" + mtrlCode, trxCode);
            return trxCode;
        }
    }

    /**
     * Returns 1 on first use for a material, then 2, 3 and so on, storing the next value each
     * time.
     */
    private long getMtrlTrxSeq(DataRow mtrlTrxRow, String mtrlCode) {
        if (mtrlTrxRow.existsAndNotEmpty("trx_seq_" + mtrlCode)) {
            long trxSeq = mtrlTrxRow.getLong("trx_seq_" + mtrlCode);
            mtrlTrxRow.setLong("trx_seq_" + mtrlCode, trxSeq + 1);
            return trxSeq;
        } else {
            mtrlTrxRow.setLong("trx_seq_" + mtrlCode, 2);
            return 1;
        }
    }

    /**
     * Empty when the material has no bs_complex_mtrl rows.
     */
    private DataTable getComplexMtrlRows(String complexMtrlCode, String orgCode) {
        String sql = "select mtrl_code,sum(board_qty) board_qty from bs_complex_mtrl where org_code=:org_code and complex_mtrl_code =:complex_mtrl_code \n" +
                "group by mtrl_code ";
        DataRow selectAllParams = DataRowImpl.create();
        selectAllParams.setString("org_code", orgCode);
        selectAllParams.setObject("complex_mtrl_code", complexMtrlCode);
        return masterDaoHelper.select(sql, selectAllParams);
    }

    /**
     * Lists above 10000 rows are split and fed back in chunks of 10000. Example: 25000 rows run as
     * 10000, 10000 and 5000.
     */
    private void updateBatchWmsRoLpnDt(final List<DataRow> newDsLpnDtList, final String roCode, final String orgCode, final int ro0013) {
        final String userCode = requestHelper.getUser().getUserCode();
        final Date curDate = masterDaoHelper.getServerDateTime();
        final int maxBatchNum = 10000;
        if (newDsLpnDtList.size() > maxBatchNum) {
            List<DataRow> newDtolist = new ArrayList<>();
            int i = 1;
            for (final DataRow row : newDsLpnDtList) {
                newDtolist.add(row);
                if (i % maxBatchNum == 0) {
                    updateBatchWmsRoLpnDt(newDtolist, roCode, orgCode, ro0013);
                    newDtolist = new ArrayList<>();
                } else if (i == newDsLpnDtList.size()) {
                    updateBatchWmsRoLpnDt(newDtolist, roCode, orgCode, ro0013);
                }
                i++;
            }
            return;
        }
        // Each row gets its key as old_ values and its new status: 3 when ro0013 is 0, otherwise 2
        // together with srqc_by and srqc_date.
        for (final DataRow row : newDsLpnDtList) {
            row.setObject("old_ro_code", roCode);
            row.setObject("old_org_code", orgCode);
            row.setObject("old_seq", row.getObject("seq"));
            row.setObject("old_sub_seq", row.getObject("sub_seq"));
            if (0 != ro0013) {
                //质检
                row.setObject("srqc_by", userCode);
                row.setObject("srqc_date", curDate);
            }
            row.setObject("updated_by", requestHelper.getUser().getUserCode());
            row.setObject("updated_date", masterDaoHelper.getServerDateTime());
            //不需要质检时状态置为3，否则置为2
            int roLpnStat = 0 == ro0013 ? 3 : 2;
            row.setObject("ro_lpn_stat", roLpnStat);
        }
        final StringBuilder query = new StringBuilder();
        query.append("update wms_ro_lpn_dt set ro_lpn_stat=:ro_lpn_stat,updated_by=:updated_by,updated_date=:updated_date \n");
        if (0 != ro0013) {
            //质检
            query.append(",srqc_by=:srqc_by,srqc_date=:srqc_date \n");
        }
        // Matches only rows still at ro_lpn_stat 1. checkRowAffected then checks the counts
        // returned by batchUpdate for wms_ro_lpn_dt.
        query.append("where ro_lpn_stat=1 and ro_code=:old_ro_code and org_code=:old_org_code and seq=:old_seq and sub_seq=:old_sub_seq ");

        checkHelper.checkRowAffected(masterDaoHelper.batchUpdate(query.toString(), newDsLpnDtList), "wms_ro_lpn_dt");
    }

    /**
     * org_code, mtrl_code and store_code are required. A material absent from wms_bs_mtrl counts
     * as 'n', and the store must exist. Only when bsp035 is 2 must both is_bonded values be equal,
     * else wms.msg.0112 is raised. Example: a missing material with a 'y' store fails under bsp035
     * 2 and passes otherwise.
     */
    public void checkMtrlAndStoreIsBondedAttribute(DataRow params) {
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "store_code", 3L);
        DataRow mtrlDataRow = checkHelper.checkData("wms_bs_mtrl", params, 0L);
        String isBondedMtrl = "n";
        if (mtrlDataRow != null) {
            isBondedMtrl = mtrlDataRow.getString("is_bonded");
        }
        DataRow storeDataRow = checkHelper.checkData("bs_store", params, 1L);
        String isBondedStore = storeDataRow.getString("is_bonded");
        int bondedType = bsOrgPrmService.getInt(params.getString("org_code"), "bsp035", true);
        //保税属性强制与仓库保持一致
        if (2 == bondedType) {
            if (!StringUtils.equals(isBondedMtrl, isBondedStore)) {
                //物料{1}和仓库{2}保税属性不同!
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0112", params.getString("mtrl_code"), params.getString("store_code")));
            }
        }


    }

    private void checkMtrlAndStoreIsBondedAttribute(String orgCode, String mtrlCode, String storeCode) {
        DataRow params = DataRowImpl.create();
        params.setString("org_code", orgCode);
        params.setString("mtrl_code", mtrlCode);
        params.setString("store_code", storeCode);
        this.checkMtrlAndStoreIsBondedAttribute(params);
    }

    /**
     * Returns '-' for a missing or empty column, never null, so concatenated keys never contain
     * null.
     */
    private String getExistsStrOrNull(DataRow dataRow, String columnCode) {
        if (dataRow.existsAndNotEmpty(columnCode)) {
            return dataRow.getString(columnCode);
        } else {
            return "-";
        }
    }

    /**
     * Returns null for a missing or null column and passes empty strings through unchanged.
     */
    private String getExistsValue(DataRow dataRow, String columnCode) {
        if (dataRow.existsAndNotNull(columnCode)) {
            return dataRow.getString(columnCode);
        } else {
            return null;
        }
    }

    /**
     * 来货待检查询-拉取质检
     * ro_code : 送货单号
     * org_code :组织号
     */
    @MasterTransactional
    public DataRow pullRoCodeToCheck(final DataRow params) {
        // The returned row is always empty, so callers get only side effects. An empty inspection
        // table raises wms.msg.0199 with the ro_code.
        DataRow result = DataRowImpl.create();
        DataTable dataTable = this.getInspectMtrlDtDataTable(params);
        if (dataTable.isEmpty()) {//无质检数据，请检查！
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0199", params.getString("ro_code")));
        }
        // The loaded rows become check_table, the input that both branches of
        // pullQcsCheckOrToStore read.
        params.setObject("check_table", dataTable);
        this.pullQcsCheckOrToStore(params);
        return result;

    }

    /**
     * 向导页面-来货待检查询
     * 查询具有质检资料的送货单物料明细
     * ro_code :送货单号
     * org_code ：组织号
     */
    public DataTable getInspectMtrlDtDataTable(final DataRow params) {
        // Strategies are resolved with a null orgCode and the header's ro_type_code.
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "ro_code", 3L);
        DataRow wmsRoHdDto = checkHelper.checkData("wms_ro_hd", params, 1L);
        final int ro0002 = wmsStrategyService.getRoProcessStrategy(params, null, wmsRoHdDto.getString("ro_type_code"));
        final int ro0013 = getRoCheckModelStrategy(params, null, wmsRoHdDto.getString("ro_type_code"));
        String queryGridSql = getInspectMtrlDtDataTableQuerySql(ro0002, ro0013);
        DataTable inspectData = masterDaoHelper.select(queryGridSql, params);
        //先检后入且来源类型不为1时，存在scan_mode=1的LPN明细则返回空数据
        final int roSrcType = wmsRoHdDto.getInt("rosrc_type");
        // For ro0002 2 with rosrc_type other than 1, any LPN with scan_mode 1 makes the result
        // empty, which pullRoCodeToCheck reports as wms.msg.0199.
        if (2 == ro0002 && 1 != roSrcType) {
            final String querySql = "select 1 from wms_ro_lpn_dt where org_code=:org_code and ro_code =:ro_code and scan_mode = 1";
            if (masterDaoHelper.hasData(querySql, wmsRoHdDto)) {
                return new DataTable();
            }
        }

        return inspectData;
    }

    /**
     * Builds the grid query for one ro. ro0002 values 1 and 2 each produce a full statement, and
     * the lot and SKU columns follow ro0013.
     */
    private String getInspectMtrlDtDataTableQuerySql(final int ro0002, final int ro0013) {
        StringBuilder queryGridSql = new StringBuilder();
        if (ro0002 == 1) {
            // 1.先入后检
            queryGridSql.append(" with tmp_mtrl as (select max(store_code) store_code,max(inspect_loc_code) inspect_loc_code ,org_code, \n");
            queryGridSql.append(" mtrl_code,sum(m_qty) m_qty ,sum(g_qty) g_qty ,sum(ac_qty) ac_qtys , sum(smqc_qty) smqced_qtys ,\n");
            queryGridSql.append(" max(is_urgent) is_urgent from wms_ro_mtrl_dt \n");
            queryGridSql.append(" where org_code=:org_code and ro_code=:ro_code group by org_code,mtrl_code), \n");
            if (ro0013 == 2 || ro0013 == 4) {
                //批=2 || 批&SKU=4
                queryGridSql.append(" tmp_lpn as (select mtrl_code, erp_lotno ,\n");
            } else {
                queryGridSql.append(" tmp_lpn as (select mtrl_code, null erp_lotno ,\n");
            }
            if (ro0013 == 3 || ro0013 == 4) {
                //SKU=3 || 批&SKU=4
                queryGridSql.append("sku_code  , \n");
            } else {
                queryGridSql.append("null  sku_code , \n");
            }
            queryGridSql.append(" sum(lpn_qty) smqc_qty,max(global_id) global_id from wms_ro_lpn_dt where org_code=:org_code \n");
            queryGridSql.append(" and ro_code=:ro_code and ro_lpn_stat=1 group by mtrl_code ");
            if (ro0013 == 2 || ro0013 == 4) {
                queryGridSql.append(",erp_lotno ");
            }
            if (ro0013 == 3 || ro0013 == 4) {
                queryGridSql.append(",sku_code ");
            }
            queryGridSql.append(" )\n");
            queryGridSql.append(" select a.*,\n");
            queryGridSql.append(" b.ac_qtys,b.m_qty,b.g_qty,b.smqced_qtys,b.store_code,b.inspect_loc_code \n");
            queryGridSql.append(" ,b.is_urgent,b.org_code \n");
            queryGridSql.append(" ,c.mtrl_name,c.mtrl_desc,c.mg_type,bs_store.store_name,bs_inspect_loc.inspect_loc_name \n");
            queryGridSql.append(" from tmp_lpn a  left join tmp_mtrl b on a.mtrl_code=b.mtrl_code \n");
            queryGridSql.append(" left join bs_mtrl c on a.mtrl_code=c.mtrl_code and c.org_code=b.org_code\n");
            queryGridSql.append("left join bs_store on b.org_code=bs_store.org_code\n");
            queryGridSql.append("and b.store_code=bs_store.store_code\n");
            queryGridSql.append("left join bs_inspect_loc on b.org_code=bs_inspect_loc.org_code\n");
            queryGridSql.append("and b.inspect_loc_code=bs_inspect_loc.inspect_loc_code\n");
        }
        if (ro0002 == 2) {
            //2.先检后入
            queryGridSql.append("with tmp_mtrl as ( select mtrl_code from wms_ro_lpn_dt\n");
            queryGridSql.append(" where org_code=:org_code \n");
            queryGridSql.append(" and ro_code=:ro_code \n");
            queryGridSql.append(" and ro_lpn_stat=0 \n");
            queryGridSql.append(" group by mtrl_code)  \n");
            //送货单数量总和：m_qty加g_qty
            queryGridSql.append("select max(wms_ro_mtrl_dt.global_id) global_id,max(wms_ro_mtrl_dt.store_code) store_code,\n");
            queryGridSql.append("max(wms_ro_mtrl_dt.inspect_loc_code) inspect_loc_code ,wms_ro_mtrl_dt.mtrl_code, \n");
            queryGridSql.append("null erp_lotno ,bs_mtrl.mg_type,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_store.store_name,bs_inspect_loc.inspect_loc_name, \n");
            if (ro0013 == 3 || ro0013 == 4) {
                //SKU=3 || 批&SKU=4
                queryGridSql.append("sku_code  ,\n");
            } else {
                queryGridSql.append("null sku_code ,\n");
            }
            queryGridSql.append("sum(m_qty) m_qty ,sum(g_qty) g_qty ,sum(ac_qty) ac_qtys ,sum(smqc_qty) smqced_qtys ,\n");
            queryGridSql.append("max(is_urgent) is_urgent,sum(m_qty + g_qty - wms_ro_mtrl_dt.smqc_qty) smqc_qty ,wms_ro_mtrl_dt.org_code \n");
            queryGridSql.append("from wms_ro_mtrl_dt left join bs_mtrl on wms_ro_mtrl_dt.org_code=bs_mtrl.org_code\n");
            queryGridSql.append("and wms_ro_mtrl_dt.mtrl_code=bs_mtrl.mtrl_code\n");
            queryGridSql.append("left join bs_store on wms_ro_mtrl_dt.org_code=bs_store.org_code\n");
            queryGridSql.append("and wms_ro_mtrl_dt.store_code=bs_store.store_code\n");
            queryGridSql.append("left join bs_inspect_loc on wms_ro_mtrl_dt.org_code=bs_inspect_loc.org_code\n");
            queryGridSql.append("and wms_ro_mtrl_dt.inspect_loc_code=bs_inspect_loc.inspect_loc_code\n");
            queryGridSql.append("left join tmp_mtrl c on wms_ro_mtrl_dt.mtrl_code=c.mtrl_code \n");
            queryGridSql.append("where wms_ro_mtrl_dt.org_code=:org_code and wms_ro_mtrl_dt.ro_code=:ro_code  \n");
            queryGridSql.append("group by wms_ro_mtrl_dt.mtrl_code,wms_ro_mtrl_dt.smqc_qty,wms_ro_mtrl_dt.org_code,bs_mtrl.mg_type,bs_mtrl.mtrl_name,\n");
            queryGridSql.append("bs_mtrl.mtrl_desc,bs_store.store_name,bs_inspect_loc.inspect_loc_name,bs_mtrl.mtrl_desc\n");
            if (ro0013 == 3 || ro0013 == 4) {
                //SKU=3 || 批&SKU=4
                queryGridSql.append(",sku_code \n");
            }
            queryGridSql.append("having sum(m_qty)+ sum(g_qty)> sum(smqc_qty)  \n");
        }
        return queryGridSql.toString();
    }

    /**
     * Returns blank instead of null when the column is missing.
     */
    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    /**
     * Returns zero instead of null when the column is missing.
     */
    private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }
}
