/*
 * Validates scanned labels and forms for loading material against a manufacturing order, then
 * registers each accepted label row through the shared save service. The public check methods run
 * first during scanning and leave their results in the same params row: mode, location fields,
 * stock snapshot, serial lists and is_use_sku. saveRegData turns that row into one ds_lpn row plus
 * an optional ds_sn table and passes them to mesRegLpnForMo. mesRegLpnForMo checks each ds_lpn row
 * in a fixed chain, caching order, material and location lookups per call. A failing row gets
 * ims_return_code and ims_return_message and is skipped; the other rows go on. The collect_type
 * value picks which scan checks run and how the ds_lpn row is built.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesSimpleLoadMtrlService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.Attribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The helpers used below (grantHelper, messageHelper, checkHelper, masterDaoHelper, requestHelper)
 * are not declared in this class, so they come from BaseService or its supertypes.
 */
public class MesRegLpnForMoService extends BaseService {

    /**
     * Used only to log exceptions that are then turned into a per-row error message instead of
     * being rethrown.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Key in params that holds the scan mode; the four constants below are the only values the
     * collectTypeBy* methods recognise.
     */
    private static final String COLLECT_TYPE = "collect_type";
    private static final String COLLECT_TYPE_SEQ_LPN = "collect_type_seq_lpn";
    private static final String COLLECT_TYPE_SEQ_LPN_AND_SN = "collect_type_seq_lpn_and_sn";
    private static final String COLLECT_TYPE_MTRL = "collect_type_mtrl";
    private static final String COLLECT_TYPE_PACK_LPN_AND_MTRL = "collect_type_pack_lpn_and_mtrl";
    /**
     * Per-row result columns written into each ds_lpn row; a non-empty message means the row was
     * rejected.
     */
    private static final String RETRUN_CODE = "ims_return_code";
    private static final String RETRUN_MSG = "ims_return_message";
    /**
     * Result codes stored under RETRUN_CODE: checkLpnBaseData writes IMS_SUCCESS and
     * setImsErrorMsg writes IMS_ERROR.
     */
    private static final int IMS_SUCCESS = 0;
    private static final int IMS_ERROR = 1;
    /**
     * Row flag "y" or "n": "y" means no usable stock record exists for the label; "n" means an
     * existing stock record was found.
     */
    private static final String ADD_STOCK = "add_stock";
    /**
     * Row flag set to "y" by checkLpnBaseData; checkDsLpnDataByBsMtrl turns it to "n" for
     * mtrl_spcl 2 or 3 when phase_type is not 3.
     */
    private static final String AEXEC_BL = "aexec_bl";
    /**
     * Column sets joined by BsUtils.getKey into cache and match keys: order cache, material cache,
     * material plus main code, and the five location columns.
     */
    private static final String[] MO_KEY_ARR = new String[]{"org_code","mo_code"};
    private static final String[] MTRL_KEY_ARR = new String[]{"org_code","mtrl_code"};
    private static final String[] MTRL_MAIN_KEY_ARR = new String[]{"mtrl_code","main_code"};
    private static final String[] P_D_W_S_P_KEY_ARR = new String[]{"pl_code","dev_code","wp_code","sub_code","pos_code"};
    /**
     * Base check-type flags for checkHelper.checkData; callers OR extra bit flags onto it instead
     * of replacing it.
     */
    private static final Long DEFAULT_MODEL_CHECK_TYPE = 9L;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private WmsMoCommonService wmsMoCommonService;

    @Autowired
    private MesRegLpnForMoCommonService mesRegLpnForMoCommonService;

    @Autowired
    private MesSimpleLoadMtrlService mesSimpleLoadMtrlService;

    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    @Autowired
    private BsService bsService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;

    /**
     * 保存线边上料（基于工单）
     *
     * @param params 参数
     */
    public void saveRegData(DataRow params) {
        // Registration here is refused when grantHelper.enableWms() is true.
        BusinessAssertion.isFalse(grantHelper.enableWms(), messageHelper.get("mes.msg.0569"));
        // mesRegLpnForMo works on a table, so the single assembled row is wrapped in a one-row
        // DataTable.
        DataTable dsLpnTable = new DataTable();
        // Throws straight away if the order has no store or no usable material location, before
        // any row-level checks run.
        DataRowImpl dsLpnRow = getDsLpnRow(params);
        dsLpnTable.add(dsLpnRow);
        DataTable dsSnTable = getDsSnTable(params);
        DataRow saveParams = DataRowImpl.create();
        saveParams.setObject("ds_lpn",dsLpnTable);
        saveParams.setObject("ds_sn",dsSnTable);
        // Mutates dsLpnRow in place, so its result columns can be read right after the call.
        mesRegLpnForMo(saveParams);
        // Either test is enough: setImsErrorMsg sets code 1 and a message, while a row that passed
        // keeps the empty message set by checkLpnBaseData.
        if (dsLpnRow.getInt(RETRUN_CODE) == IMS_ERROR || dsLpnRow.existsAndNotEmpty(RETRUN_MSG)) {
            throw new BusinessException(dsLpnRow.getString(RETRUN_MSG));
        }
        // Copies values resolved during registration, such as stock fields merged in for sequence
        // scans, back into the caller's params.
        BsUtils.setColumnCodeAndValueFromRow(params,dsLpnRow,new String[]{"lotno","dc","mf_date","cust_code","cust_mtrl_code","sup_code","sup_mtrl_code","sku_code","mf_code","mf_mtrl_code"});
    }

    /**
     * 校验基础档案数据
     * @param params 校验参数
     */
    public void checkBsMoData(DataRow params){
        // Fails if the org does not exist; the returned row is not needed.
        checkHelper.checkData("ims_org",params,DEFAULT_MODEL_CHECK_TYPE);
        // The bs_phase row is kept because its phase_type is copied into params for
        // getMtrlLocData.
        DataRow bsPhaseRow = checkHelper.checkData("bs_phase",params,DEFAULT_MODEL_CHECK_TYPE | 0x800L);
        // Flag bits are ORed onto the default; one more bit is added below only when a production
        // line is given.
        long bsMoCheckType = DEFAULT_MODEL_CHECK_TYPE | 0x400000L | 0x800L | 0x1000L | 0x2000L | 0x20000L;

        if(params.existsAndNotEmpty("pl_code")){
            checkHelper.checkData("bs_pl",params,DEFAULT_MODEL_CHECK_TYPE | 0x1000L | 0x4000L);
            // Adds a pl_code check bit to the order check only when pl_code was supplied.
            bsMoCheckType |= 0x100000L;
        }
        DataRow bsMoRow = checkHelper.checkData("bs_mo",params,bsMoCheckType);
        String orgCode = bsMoRow.getString("org_code");
        String phaseCode = bsMoRow.getString("phase_code");
        // bsp0001 is read from the order's own org and phase, not from params; getMtrlLocData uses
        // it to decide whether tn_qty must also be positive.
        int val = bsPhasePrmService.getInt(orgCode,phaseCode,"bsp0001",true);
        params.setInt("phase_type",bsPhaseRow.getInt("phase_type"));
        params.setInt("bsp0001",val);
        // include_pos copied here decides later whether material locations come from bs_mo_mtrlloc
        // or from bs_mn_mtrl.
        BsUtils.setColumnCodeAndValueFromRow(params,bsMoRow,new String[]{"prod_code","prod_name","pl_code","mo_type","include_pos","phase_code"});
    }

    /**
     * 校验rma与工单的关系
     * @param params 校验参数
     */
    public void checkMoRmaCode(DataRow params){
        // The RMA link is checked only when an rma_code was entered and the order's mo_type is 2;
        // every other case returns without a check.
        if(params.notExistsOrIsEmpty("rma_code")){
            return;
        }
        if(2 != params.getInt("mo_type")){
            return;
        }
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params,
                new String[]{"mo_code", "rma_code", "org_code"});
        // Check type 0 returns null instead of failing, so a missing pair can fall through to the
        // next query.
        DataRow bsMoRmaRow = checkHelper.checkData("bs_mo_rma", queryParams, 0L);
        if (bsMoRmaRow != null) {
            return;
        }
        // A missing pair is rejected only if the order already has some other RMA linked. Example:
        // order M linked only to R1, input R2 gives mes.msg.0570; order M with no links accepts
        // any rma_code.
        final String querySql = "select 1 from bs_mo_rma where mo_code =:mo_code and org_code =:org_code";
        if (masterDaoHelper.hasData(querySql, queryParams)) {
            String rmaCode = params.getString("rma_code");
            String moCode = params.getString("mo_code");
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0570",rmaCode,moCode));
        }
    }

    /**
     * 校验扫码条码数据
     *
     * @param params 校验参数
     */
    public void checkScanLpn(DataRow params) {
        // Pack mode is tested first; for collect_type_mtrl or an unknown mode no scan check runs.
        if (collectTypeByPackAndMtrl(params)) {
            checkPackLpn(params);
        } else if (collectTypeBySeqLpn(params) || collectTypeBySeqLpnSn(params)) {
            checkSeqLpn(params);
        }

    }

    /**
     * 前端入口的校验
     *
     * @param params 校验参数
     * @return 基础数据
     */
    public DataRow customCheckData(DataRow params) {
        // check_flag is required and read as an Integer; only value 1 is handled, and any other
        // value throws common.invalid.operator.type.
        int checkFlag = checkHelper.checkParamsAndGetValue(params, "check_flag", 3L, Integer.class);
        if (checkFlag == 1) {
            return this.checkMtrlData(params);
        } else {
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", checkFlag));
        }
    }

    /**
     * 界面表单自定义校验
     * @param params 校验参数
     */
    public void checkMtrlFormData(DataRow params){
        // All listed params must be present before checkMtrlData runs, since it reads org, phase,
        // order and material codes.
        checkHelper.checkParams(params,new String[]{"org_code","phase_code","mo_code","mtrl_code","qty","collect_type"},3L);
        // qty must lie between zero and DbConstants.QTY_MAX_VALUE under the given check flags.
        checkHelper.checkNumberDataRow(params,"qty",
                65537L,
                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);

        if(params.existsAndNotEmpty("mf_date")){
            checkHelper.checkDateDataRow(params,"mf_date",131072L);
        }
        // Also checks that the order still needs this material and, in pack mode, that the pack
        // fits the material.
        DataRow bsMtrlRow = checkMtrlData(params);
        if(params.existsAndNotEmpty("sku_code")){
            // A sku_code is rejected for a material whose is_use_sku is "n"; otherwise it must
            // exist in bs_mtrl_sku_hd.
            if("n".equals(bsMtrlRow.getString("is_use_sku"))){
                String mtrlCode = bsMtrlRow.getString("mtrl_code");
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0043",mtrlCode));
            }
            checkHelper.checkData("bs_mtrl_sku_hd",params,DEFAULT_MODEL_CHECK_TYPE);
        }
        // Each optional partner code and partner material code is checked only when present, so
        // blank fields pass.
        if(params.existsAndNotEmpty("cust_code")){
            checkHelper.checkData("bs_cust",params,DEFAULT_MODEL_CHECK_TYPE);
        }
        if(params.existsAndNotEmpty("cust_mtrl_code")){
            checkHelper.checkData("bs_cust_mtrltf",params,513L);
        }
        if(params.existsAndNotEmpty("sup_code")){
            checkHelper.checkData("bs_sup",params,DEFAULT_MODEL_CHECK_TYPE);
        }
        if(params.existsAndNotEmpty("sup_mtrl_code")){
            checkHelper.checkData("bs_sup_mtrltf",params,513L);
        }
        if(params.existsAndNotEmpty("mf_code")){
            checkHelper.checkData("bs_mf",params,DEFAULT_MODEL_CHECK_TYPE);
        }
        if(params.existsAndNotEmpty("mf_mtrl_code")){
            checkHelper.checkData("bs_mf_mtrltf",params,513L);
        }
        // In pack mode lpn already holds the pack label from checkPackLpn and is passed on as
        // ext_lpn.
        if(collectTypeByPackAndMtrl(params)){
            DataRow checkPackMtrlParams = BsUtils.deepCopyColumnValueRow(params,new String[]{"org_code","mtrl_code"});
            checkPackMtrlParams.setString("ext_lpn",params.getString("lpn"));
            bsLpnCommonService.checkPackAndMtrlRelation(checkPackMtrlParams);
        }
        // Saved so the form can show or hide the sku field for this material.
        params.setString("is_use_sku",bsMtrlRow.getString("is_use_sku"));
    }

    /**
     * 解析序列号扫码数据并校验
     * @param params 解析参数
     */
    public void checkScanProdSn(DataRow params){
        // The serial and raw-QR lists build up across repeated calls in the same params row; the
        // first call starts empty lists.
        List<String> snList = params.notExists("sn_list") ? new ArrayList<>(16) : params.getObject("sn_list",List.class);
        List<String> snQrcodeList = params.notExists("sn_qrcode_list") ? new ArrayList<>(16) : params.getObject("sn_qrcode_list",List.class);
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        String snQrcode = params.getString("sn_qrcode");
        // Turns the scanned QR text into a serial number through the org's QR rules.
        String sn = bsIdQrcodeService.getLpn(snQrcode,params.getString("org_code"));
        // 序列号校验
        DataRow checkSnParams = DataRowImpl.create();
        checkSnParams.setString("org_code",orgCode);
        checkSnParams.setString("lpn",sn);
        // A serial equal to the parent lpn is rejected, since a label cannot contain itself.
        BusinessAssertion.isFalse(StringUtils.equals(lpn, sn), messageHelper.getAsFormat("wms.msg.0188"));

        // Rejects a serial already scanned in this session, before any database query.
        BusinessAssertion.isFalse(snList.contains(sn), messageHelper.getAsFormat("mes.msg.0712", sn));
        // A serial still in stock is rejected unless its lpn_lock_type is 3.
        final String querySql = "select 1 from bs_lpn_stock where lpn =:lpn and lpn_lock_type != 3 ";
        BusinessAssertion.isFalse(masterDaoHelper.hasData(querySql, checkSnParams),
                messageHelper.getAsFormat("mes.msg.0581", sn));
        // 检查扫的lpn是否已装箱，已装箱不可再重复装箱
        String querySql2 = "select 1 from bs_sn_tree where org_code=:org_code and lpn=:lpn and ext_lpn is not null";
        // A serial already boxed (an ext_lpn is recorded in bs_sn_tree) cannot be boxed again.
        if (masterDaoHelper.hasData(querySql2, checkSnParams)){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0581", sn));
        }
        // 检查序列号是否已经生成出库单
        String queryMnLpnSql = "select lpn,lpn_mp_stat from bs_mn_lpn \n"
                + " where mn_inc = ( select max(mn_inc) mn_inc \n"
                + " from bs_mn_sn_tree \n"
                + " where lpn=:lpn and ext_lpn is not null) \n"
                + " and org_code =:org_code and lpn_mp_stat in (1,2,4,6) \n";
        DataRow bsMnLpnRow = masterDaoHelper.selectOne(queryMnLpnSql,checkSnParams);
        if(bsMnLpnRow != null){
            // The status number is turned into its display name for the message.
            String lpnMpStatMsg = columnMapHelper.getColumnValueName("lpn_mp_stat", bsMnLpnRow.getInt("lpn_mp_stat"));
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0580",bsMnLpnRow.getString("lpn"),sn,lpnMpStatMsg));
        }
        // Only reached after every check passed, so both lists hold only accepted serials, with
        // the raw QR kept at the same index.
        snList.add(sn);
        snQrcodeList.add(snQrcode);
        params.setObject("sn_list",snList);
        params.setObject("sn_qrcode_list",snQrcodeList);
        params.setString("sn",sn);
        // Removed so a repeated call without a new scan does not parse the old QR again.
        params.remove("sn_qrcode");
    }

    /**
     * 判断是不是选择物料方式
     *
     * @param params 参数
     * @return 是否物料方式
     */
    public boolean collectTypeByMtrl(DataRow params) {
        // Comparing from the constant side makes a missing collect_type return false instead of
        // throwing.
        return COLLECT_TYPE_MTRL.equals(params.getString(COLLECT_TYPE));
    }

    /**
     * 是否栈板扫码方式
     * @param params 扫码参数
     * @return 是否栈板扫码方式
     */
    public boolean collectTypeByPackAndMtrl(DataRow params) {
        return COLLECT_TYPE_PACK_LPN_AND_MTRL.equals(params.getString(COLLECT_TYPE));
    }

    /**
     * 是否按序列扫码方式
     *
     * @param params 扫码参数
     * @return 是否按序列扫码方式
     */
    public boolean collectTypeBySeqLpn(DataRow params) {
        return COLLECT_TYPE_SEQ_LPN.equals(params.getString(COLLECT_TYPE));
    }
    /**
     * 是否按序列序列号扫码方式
     *
     * @param params 扫码参数
     * @return 是否按序列序列号扫码方式
     */
    public boolean collectTypeBySeqLpnSn(DataRow params) {
        return COLLECT_TYPE_SEQ_LPN_AND_SN.equals(params.getString(COLLECT_TYPE));
    }

    /**
     * 校验解析的数据，并校验库存
     *
     * @param params 参数
     */
    private void checkSeqLpn(DataRow params) {
        // Parses the label QR, validates its fields, compares it with stock and writes the merged
        // stock row into temp_ds_stock_data for getDsLpnRow.
        String lpnQrcode = params.getString("lpn_qrcode");
        DataRow analysisResult = getAnalysisResult(params);
        String qrcodeCodeStrategy = analysisResult.getString("qrcode_code_strategy");
        // Empty-string defaults keep the later message formatting and parsing free of nulls.
        String lpn = getStringOrEmpty(analysisResult,"lpn");
        String mtrlCode = getStringOrEmpty(analysisResult,"mtrl_code");
        String qty = getStringOrEmpty(analysisResult,"qty");
        String lpnQrcodeMsg = messageHelper.get("common.ui.pda.lpnqrcode");
        // For each of lpn, mtrl_code and qty, a missing key (mes.msg.0575) is reported before an
        // empty value (mes.msg.0576), and the first failure stops the chain.
        if (analysisResult.notExists("lpn")) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.0575", lpnQrcodeMsg, lpnQrcode, qrcodeCodeStrategy,
                            messageHelper.getColumn("lpn")));
        } else if (analysisResult.notExists("mtrl_code")) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.0575", lpnQrcodeMsg, lpnQrcode, qrcodeCodeStrategy,
                            messageHelper.getColumn("mtrl_code")));
        } else if (analysisResult.notExists("qty")) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.0575", lpnQrcodeMsg, lpnQrcode, qrcodeCodeStrategy,
                            messageHelper.getColumn("lpn_qty")));
        } else if (analysisResult.existsAndIsEmpty("lpn")) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.0576", lpnQrcodeMsg, lpnQrcode, qrcodeCodeStrategy,
                            messageHelper.getColumn("lpn")));
        } else if (analysisResult.existsAndIsEmpty("mtrl_code")) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.0576", lpnQrcodeMsg, lpnQrcode, qrcodeCodeStrategy,
                            messageHelper.getColumn("mtrl_code")));
        } else if (analysisResult.existsAndIsEmpty("qty") || !this.isNumeric(qty)) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.0576", lpnQrcodeMsg, lpnQrcode, qrcodeCodeStrategy,
                            messageHelper.getColumn("lpn_qty")));
        } else if (NumberUtils.lessEqual(new BigDecimal(qty), BigDecimal.ZERO)) {
            throw new BusinessException(
                    messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.getColumn("lpn"), lpn,
                            messageHelper.getColumn("qty"), qty));
        } else if (this.collectTypeBySeqLpnSn(params) && !StringUtils.isNumeric(qty)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0578", lpn, qty));
        } else {
            // Only stock records with lpn_type 1 and lpn_lock_type other than 4 count; if none is
            // found the label is treated as new stock.
            final String queryStockSql = "select * from bs_lpn_stock where lpn=:lpn and lpn_lock_type <> 4 and lpn_type = 1 ";
            DataRow dsStockRow = masterDaoHelper.selectOne(queryStockSql, analysisResult);
            if (dsStockRow != null) {
                String imsMtrlCode = dsStockRow.getString("mtrl_code");
                // If the label is already in stock, the material on the QR must match the stocked
                // material.
                if (!StringUtils.equals(mtrlCode, imsMtrlCode)) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("mes.msg.0577", lpn, mtrlCode, imsMtrlCode));
                }
            }
            // The add_stock flag is written to params here; completionStockData writes the same
            // flag into the merged row.
            params.setString(ADD_STOCK, BsUtils.convertBooleanToYN(dsStockRow == null));
            // The material must exist (check type 1).
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", analysisResult, 1L);
            // Params are passed with an "a" prefix on their column codes, as checkMtrlForMesMo
            // expects, to confirm the material belongs to the order.
            DataRow checkMesMoMtrlParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code", "mo_code"});
            // 检查物料是否在工单中
            checkMesMoMtrlParams.setString("amtrl_code", mtrlCode);
            checkMesMoMtrlParams.setString("new_lpn", lpn);
            mesSimpleLoadMtrlService.checkMtrlForMesMo(checkMesMoMtrlParams);
            // 标签扫入的数量
            analysisResult.setNumeric("lpn_qty", new BigDecimal(qty));
            // 补齐库存字段
            DataRow resultRow = completionStockData(dsStockRow, analysisResult);
            // 校验工单下仓库
            DataTable bsMnStoreData = getBsMnStoreData(params);
            // A store inherited from stock must be one of the order's stores; a label with no
            // store takes the order's first store.
            if (resultRow.existsAndNotEmpty("store_code")) {
                String storeCode = resultRow.getString("store_code");
                boolean existMnStore = bsMnStoreData.stream()
                        .anyMatch(a -> storeCode.equals(a.getString("store_code")));
                if (!existMnStore) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0623", storeCode, messageHelper.getColumn("mo_code"), params.getString("mo_code")));
                }
            } else {
                resultRow.setString("store_code", bsMnStoreData.get(0).getString("store_code"));
            }
            // scan_lpn_type 1 marks a sequence label; checkPackLpn writes 2 for a pack.
            params.setObject("temp_ds_stock_data", resultRow);
            params.setInt("scan_lpn_type", 1);
            params.setString("lpn", lpn);
            params.setString("mtrl_code", mtrlCode);
            params.setNumeric("qty", new BigDecimal(qty));
            // sku_code and lotno now come from the merged row, which favours QR values over stock
            // values.
            params.setString("sku_code", getStringOrEmpty(resultRow, "sku_code"));
            params.setString("lotno", getStringOrEmpty(resultRow, "lotno"));
            params.setString("is_use_sku",bsMtrlRow.getString("is_use_sku"));
        }
    }

    /**
     * 校验栈板码，并校验栈板和物料绑定关系
     *
     * @param params 参数
     */
    private void checkPackLpn(DataRow params) {
        DataRow analysisResult = this.getAnalysisResult(params);
        // 校验扫入栈板
        String packLpn = bsIdQrcodeService.getLpn(analysisResult);
        // 检查栈板是否有效
        bsLpnCommonService.checkPackLpn(packLpn, params.getString("org_code"));
        params.setString("lpn", packLpn);
        params.setInt("scan_lpn_type", 2);
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "lpn"});
        // The pack must be registered in bs_lpn_reg; check type 1 fails if it is not.
        DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", queryParams, 1L);
        String extLpn = bsLpnRegRow.getString("lpn");
        final String querySql = "select node_path from bs_lpn_tree where org_code =:org_code and lpn =:lpn \n";
        DataRow pathRow = masterDaoHelper.selectOne(querySql, queryParams);
        // A pack with no tree path has no children to check, so it is accepted.
        if (pathRow == null || pathRow.notExistsOrIsEmpty("node_path")) {
            return;
        }
        // The trailing "%" makes the LIKE match the pack's node and every node below it.
        queryParams.setString("node_path", pathRow.getString("node_path") + "%");
        // The window runs from 180 days before server time to one day after it, so only recent out
        // records count.
        queryParams.setDate("start_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
        queryParams.setDate("end_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        final String querySql2 = " select 1 from bs_lpn_stock a \n"
                + " inner join bs_mn_lpn b on a.lpn_id=b.lpn_id and b.lpn_mp_stat = 2 \n"
                + " where a.org_code=:org_code \n"
                + " and b.mn_out_date between :start_date and :end_date \n"
                + " and exists ( \n"
                + "   select 1 from bs_lpn_tree x where x.node_path like :node_path \n"
                + " and x.org_code=a.org_code and a.ext_lpn=x.lpn ) \n";
        // Any stock under the pack tree that has an out record with lpn_mp_stat 2 inside the
        // window rejects the whole pack.
        if (masterDaoHelper.hasData(querySql2, queryParams)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0572", extLpn));
        }

    }

    /**
     * 校验物资数据
     *
     * @param params 参数
     * @return 基础数据
     */
    private DataRow checkMtrlData(DataRow params) {
        DataRow checkParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "phase_code", "mo_code", "mtrl_code"});
        String orgCode = checkParams.getString("org_code");
        String phaseCode = checkParams.getString("phase_code");
        String mtrlCode = checkParams.getString("mtrl_code");
        String moCode = checkParams.getString("mo_code");
        // The allowed mg_type values depend on the mode: 1 only for pack scans, 2 or 3 otherwise.
        if (collectTypeByPackAndMtrl(params)){
            checkParams.setObject("_stat_values_in_mg_type", Collections.singletonList(1));
        } else {
            checkParams.setObject("_stat_values_in_mg_type", Arrays.asList(2,3));
        }

        // check_type and model_code go into the params row because this checkData overload reads
        // them from there.
        long checkType = 41L;
        checkParams.setObject("check_type", checkType);
        checkParams.setString("model_code","bs_mtrl");
        DataRow bsMtrlRow = checkHelper.checkData(checkParams);
        // When bsp0001 is 0 the query below also needs tn_qty > 0; for any other value tn_qty_s >
        // 0 is enough.
        int val = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        StringBuilder querySql = new StringBuilder();
        querySql.append(" select 1 from bs_mn_mtrl \n");
        querySql.append(" where org_code =:org_code and mtrl_code =:mtrl_code and mn_code =:mo_code \n");
        querySql.append(" and tn_qty_s > 0 \n");
        if (0 == val) {
            querySql.append("and tn_qty > 0 \n");
        }
        DataRow bsMnMtrlRow = masterDaoHelper.selectOne(querySql.toString(), checkParams);
        // No matching bs_mn_mtrl row means the order does not need this material, and wms.msg.0413
        // is thrown.
        BusinessAssertion.isNotNull(bsMnMtrlRow,
                messageHelper.getAsFormat("wms.msg.0413", mtrlCode, moCode));
        // In pack mode the pack held in lpn must be bound to this material.
        if (this.collectTypeByPackAndMtrl(params)){
            DataRow checkPackMtrlParams = BsUtils.deepCopyColumnValueRow(bsMtrlRow, new String[]{"org_code", "mtrl_code"});
            checkPackMtrlParams.setString("ext_lpn",params.getString("lpn"));
            bsLpnCommonService.checkPackAndMtrlRelation(checkPackMtrlParams);
        }
        return bsMtrlRow;
    }

    /**
     * 组装线边上料的lpn数据
     *
     * @param params 参数
     * @return lpn数据
     */
    private DataRowImpl getDsLpnRow(DataRow params) {
        // Runs first so a missing location fails before any other field is built.
        DataRow mtrlLocData = this.getMtrlLocData(params);
        // 移除位置数据中的料号
        mtrlLocData.remove("sku_code");
        DataRowImpl dsLpnRow = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "mo_code",
                "rma_code", "lpn", "mtrl_code", "sku_code", "lotno", "dc", "mf_date", "cust_code", "cust_mtrl_code",
                "sup_code", "sup_mtrl_code", "mf_code", "mf_mtrl_code"});
        // An empty user code later fails the non-empty check on mn_out_by in checkLpnBaseData.
        String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
        dsLpnRow.setString("mn_out_by", userCode);
        dsLpnRow.setDate("mn_out_date", masterDaoHelper.getServerDateTime());
        // The copied column list does not include erp_lotno, so it takes the value of lotno here.
        if (dsLpnRow.notExistsOrIsEmpty("erp_lotno")) {
            dsLpnRow.setObject("erp_lotno", dsLpnRow.getObject("lotno"));
        }
        // Material and pack modes take the quantity from the form and the order's first store;
        // sequence modes take everything from the stock row checkSeqLpn built.
        if (!this.collectTypeBySeqLpn(params) && !this.collectTypeBySeqLpnSn(params)) {
            if (collectTypeByPackAndMtrl(params)){
                dsLpnRow.setString("ext_lpn",params.getString("lpn"));
            }
            dsLpnRow.setNumeric("lpn_qty", params.getNumeric("qty"));
            DataTable bsMnStoreData = this.getBsMnStoreData(params);
            // 取第一个仓库
            dsLpnRow.setString("store_code", bsMnStoreData.get(0).getString("store_code"));
        } else {
            // Depends on checkScanLpn having run in sequence mode; it is the only place that sets
            // temp_ds_stock_data.
            DataRow tempLpnStock = params.getObject("temp_ds_stock_data", DataRow.class);
            dsLpnRow.addAll(tempLpnStock);
        }
        // 加入工单和位置带出的字段
        dsLpnRow.addAll(mtrlLocData);
        return dsLpnRow;
    }

    /**
     * 获取ds_sn 表数据
     * @param params 手动扫描的数据
     * @return ds_sn 表数据
     */
    private DataTable getDsSnTable(DataRow params){
        DataTable dsSnTable = new DataTable();
        // Only serial-sequence mode produces rows; every other mode returns an empty table.
        if(this.collectTypeBySeqLpnSn(params)){
            List<String> snList = params.getObject("sn_list",List.class);
            String orgCode = params.getString("org_code");
            String lpn = params.getString("lpn");
            snList.forEach(sn -> {
                // Checked again here because sn_list may not have been built through
                // checkScanProdSn.
                if (StringUtils.equals(lpn, sn)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0188"));
                }
                DataRowImpl snRow = new DataRowImpl();
                snRow.setString("org_code",orgCode);
                snRow.setString("ext_lpn",lpn);
                snRow.setString("lpn",sn);
                // Each serial becomes a child row with ext_lpn pointing to the parent label, the
                // shape getDsSubSnTree groups on.
                dsSnTable.add(snRow);
            });
            // Serial mode with no serial rows is an error, so a parent label cannot be saved
            // without its serials.
            if(dsSnTable.isEmpty()){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0412",messageHelper.get("mes.msg.0574")));
            }
        }
        return dsSnTable;
    }

    /**
     * 执行解析
     *
     * @param params 参数
     * @return 解析后的数据
     */
    private DataRow getAnalysisResult(DataRow params) {
        String qrcodeCodeStrategy = "";
        // The customer's own barcode parsing code wins when cust_code is given and the customer
        // has one set.
        if (params.existsAndNotEmpty("cust_code")) {
            DataRow bsCustRow = checkHelper.checkData("bs_cust", params, 0L);
            if (bsCustRow != null && bsCustRow.existsAndNotEmpty("lpn_barcode_ana_code")) {
                qrcodeCodeStrategy = bsCustRow.getString("lpn_barcode_ana_code");
            }
        }

        // Otherwise the org parameter bsp021 supplies the strategy.
        if (StringUtils.isBlank(qrcodeCodeStrategy)) {
            String orgCode = params.getString("org_code");
            qrcodeCodeStrategy = bsOrgPrmService.getString(orgCode, "bsp021", true);
        }

        DataRow analysisParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"lpn_qrcode"});
        analysisParams.setString("qrcode_code", qrcodeCodeStrategy);
        // Only lpn_qrcode and the strategy code are sent to the parser.
        DataRow analysisResult = bsIdQrcodeService.analysisLpnQrcodeDataForThird(analysisParams);
        // Context fields are added to the result: the strategy for error messages, and org_code so
        // the result can be used directly as query params.
        analysisResult.setString("qrcode_code_strategy", qrcodeCodeStrategy);
        analysisResult.setString("org_code", params.getString("org_code"));
        analysisResult.setString("lpn_qrcode", params.getString("lpn_qrcode"));
        return analysisResult;
    }

    /**
     * 获取工单仓库
     *
     * @param params 参数
     * @return 仓库数据
     */
    private DataTable getBsMnStoreData(DataRow params) {
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "mo_code"});
        String querySql = "select store_code from bs_mn_store where org_code =:org_code and mn_code =:mo_code \n";
        DataTable bsMnStoreTable = masterDaoHelper.select(querySql, queryParams);
        // Throws bs.msg.0771 when the order has no store, so callers can read row 0 without a
        // check.
        if (bsMnStoreTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0771",params.getString("mo_code")));
        }
        return bsMnStoreTable;
    }

    /**
     * 获取工单的物料位置数据
     *
     * @param params 参数
     * @return 工单的物料位置数据
     */
    private DataRow getMtrlLocData(DataRow params) {
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "mtrl_code","sku_code","lpn", "mo_code"});
        // include_pos == 1 reads per-position locations from bs_mo_mtrlloc; any other value builds
        // one placeholder location from bs_mn_mtrl.
        boolean needPosFlg = 1 == params.getInt("include_pos");
        String moCode = queryParams.getString("mo_code");
        String mtrlCodeMsg = checkHelper.getColumnNameAndValue(queryParams, "mtrl_code");
        // The material must exist; its mtrl_spcl and is_use_sku pick the branch below.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", queryParams, 1L);
        int mtrlSpcl = bsMtrlRow.getInt("mtrl_spcl");
        DataTable tmpLoc;
        if (needPosFlg) {
            String querySql = "select pl_code,wp_code,dev_code,sub_code,pos_code,main_code,sku_code,fbl_cmp,dosage,'-' wu_code \n"
                    +" from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and mtrl_code =:mtrl_code \n";
            // When bsp0001 is 0, only locations whose main code still has both tn_qty_s and tn_qty
            // above zero on the order are kept.
            if (0 == params.getInt("bsp0001")) {
                querySql = querySql
                        + "and exists( select 1 from bs_mn_mtrl x where x.org_code=:org_code and x.mn_code=:mo_code \n"
                        + "and bs_mo_mtrlloc.mtrl_code=x.mtrl_code and bs_mo_mtrlloc.main_code=x.main_code \n"
                        + "and x.tn_qty_s>0 and x.tn_qty > 0)";
            }
            // Sorted by fbl_cmp so index 0 and the SKU loop below take locations in that order.
            querySql = querySql + " order by fbl_cmp \n";
            tmpLoc = masterDaoHelper.select(querySql, queryParams);
            BusinessAssertion.isTrue(tmpLoc.isNotEmpty(),
                    messageHelper.getAsFormat("wms.msg.2317",mtrlCodeMsg,moCode));
            // For mtrl_spcl 2 or 3 the first location is returned at once, skipping work process
            // filtering and SKU matching.
            if (2 == mtrlSpcl || 3 == mtrlSpcl) {
                return tmpLoc.get(0);
            } else {
                int phaseType = params.getInt("phase_type");
                // Work process filtering applies only when phase_type is neither 2 nor 3.
                if (!Arrays.asList(2, 3).contains(phaseType)) {
                    // For each order work process and wu_code, the row_number keeps the progress
                    // row with the highest seq; rows whose wp_stat is 4 or that are cancelled are
                    // then dropped. A work process with no progress row comes back with wu_code
                    // '-'.
                    querySql = "select wp_code,case when wu_code is null then N'-' else wu_code end wu_code \n"
                            + "from \n"
                            + " ( \n"
                            + " select \n"
                            + "  a.wp_code,b.wu_code,b.wp_stat,b.is_cancel,row_number() over(partition by a.mo_tpwp_id, \n"
                            + "  b.wu_code order by \n"
                            + "  a.mo_tpwp_id,b.wu_code, \n"
                            + "  b.seq desc) rw \n"
                            + " from \n"
                            + "  bs_mo_tpwp a \n"
                            + " left join bs_mo_prog_wp b on \n"
                            + "  a.mo_tpwp_id = b.mo_tpwp_id \n"
                            + " where \n"
                            + "  a.org_code =:org_code \n"
                            + "  and a.mo_code =:mo_code) x \n"
                            + "where \n"
                            + " rw = 1 \n"
                            + " and (wp_stat is null \n"
                            + "  or wp_stat <> 4  and is_cancel ='n') \n";
                    DataTable dsWp = masterDaoHelper.select(querySql, queryParams);
                    if (dsWp.isNotEmpty()) {
                        String wpCode = "wp_code";
                        // Only locations on a still-active work process are kept; if none remain,
                        // the assertion after the branches fails with wms.msg.2317.
                        Set<String> dsWpCodeSet = dsWp.stream().map(a -> a.getString("wp_code"))
                                .collect(Collectors.toSet());
                        // 筛选出来满足工序条件的位置
                        List<DataRowImpl> tmpLocList = new ArrayList<>(16);
                        tmpLocList.addAll(tmpLoc.subRows(a -> dsWpCodeSet.contains(a.getString(wpCode))));
                        tmpLoc.clearRows();
                        tmpLoc.addRows(tmpLocList);
                        Set<String> locWpSet = tmpLocList.stream().map(a -> a.getString(wpCode))
                                .collect(Collectors.toSet());
                        Collection<DataRowImpl> dsSubWp = dsWp.subRows(a -> locWpSet.contains(a.getString(wpCode)));
                        // Each kept location takes the wu_code of the first active row with the
                        // same wp_code.
                        tmpLoc.forEach(a -> {
                            String locWpCode = a.getString(wpCode);
                            DataRow subRow = dsSubWp.stream()
                                    .filter(b -> locWpCode.equals(b.getString(wpCode))).findFirst().orElse(null);
                            if (subRow != null) {
                                a.setString("wu_code", subRow.getString("wu_code"));
                            }
                        });
                    }
                }
            }

        } else {
            // The '-' placeholders match the "-" defaults that checkBsMoMtrllocData uses for
            // absent location columns.
            String querySql = "select distinct '-' pl_code, '-' wp_code, '-' dev_code, '-' sub_code, '-' pos_code, \n"
                    + " '-' wu_code, a.main_code, b.sku_code, a.dosage, a.tn_qty_s, a.tn_qty \n"
                    + "from bs_mn_mtrl a \n"
                    + "left join bs_mn_opts b on a.org_code = b.org_code \n"
                    + "   and a.mn_code = b.mn_code \n"
                    + "   and a.seq = b.seq \n"
                    + "   and b.sku_code is not null \n"
                    + "   and b.sku_mn_qty > 0 \n"
                    + "where \n"
                    + "   a.org_code =:org_code \n"
                    + "   and a.mn_code =:mo_code \n"
                    + "   and a.mtrl_code =:mtrl_code \n";
            tmpLoc = masterDaoHelper.select(querySql, queryParams);
            BusinessAssertion.isTrue(tmpLoc.isNotEmpty(),
                    messageHelper.getAsFormat("wms.msg.2317",mtrlCodeMsg,moCode));
            int appointMtrlVal = params.getInt("bsp0001");
            // bsp0001 picks the quantity column to screen: tn_qty when it is 0, tn_qty_s
            // otherwise. Example: bsp0001 1 with rows tn_qty_s 0 and 5 keeps only the 5 row.
            String filterCode = 0 == appointMtrlVal ? "tn_qty" : "tn_qty_s";
            Collection<DataRowImpl> delRows = tmpLoc.subRows(a -> NumberUtils.equal(a.getNumeric(filterCode), BigDecimal.ZERO));
            tmpLoc.remove(delRows);
            // wms.msg.2316 is raised when rows existed but all had zero remaining quantity.
            BusinessAssertion.isTrue(tmpLoc.isNotEmpty(),
                    messageHelper.getAsFormat("wms.msg.2316", mtrlCodeMsg,moCode));
        }
        BusinessAssertion.isTrue(tmpLoc.isNotEmpty(),
                messageHelper.getAsFormat("wms.msg.2317",mtrlCodeMsg,moCode));

        DataTable resultLocData = new DataTable();
        // Only materials with mtrl_spcl 1 and is_use_sku "y" go through SKU matching; the rest
        // take the first location.
        if (1 != bsMtrlRow.getInt("mtrl_spcl") || !"y".equals(bsMtrlRow.getString("is_use_sku"))) {
            return tmpLoc.get(0);
        } else {
            // 启用sku料号时，需要判断位置料号与入库料号的差异
            DataRow queryDiffSkuParams = BsUtils.addColumnCodePrefixA(queryParams, new String[]{"org_code", "mtrl_code"});
            queryDiffSkuParams.setString("afm_sku_code", queryParams.getString("sku_code"));
            // 遍历位置，找到可用于入库料号的位置
            DataRow querySkuTagParams = BsUtils.deepCopyColumnValueRow(queryParams, new String[]{"org_code", "mo_code", "mtrl_code"});
            Map<String, Integer> skuTagMap = new HashMap<>(16);
            for (DataRowImpl locRow : tmpLoc.getRows()) {
                String mainCode = locRow.getString("main_code");
                // The SKU tag is looked up once per main_code and cached, because locations often
                // share a main code.
                if (!skuTagMap.containsKey(mainCode)) {
                    // The same params row is reused, so each location's columns overwrite those of
                    // the previous one before the lookup.
                    querySkuTagParams.addAll(locRow);
                    DataRow skuTagResult = mesUpperFeedCommonService.mesGetCrtSkuTag(querySkuTagParams);
                    skuTagMap.put(mainCode, skuTagResult.getInt("tag"));
                }
                int skuTag = skuTagMap.get(mainCode);
                // Any tag other than 1 takes the current location without comparing SKUs.
                if (1 != skuTag) {
                    // tag不为1时直接取当前位置，并跳出循环
                    resultLocData.add(locRow);
                    break;
                }
                // 判断入库料号与位置料号是否存在差异
                queryDiffSkuParams.setString("ato_sku_code", locRow.getString("sku_code"));
                DataTable diffSkuData = bsService.bsGetDiffSkuValue(queryDiffSkuParams);
                // An empty diff result means the scanned SKU fits this location, so it is chosen
                // and the loop stops.
                if (diffSkuData.isEmpty()) {
                    // 没有差异，则取当前的位置
                    resultLocData.add(locRow);
                    break;
                }
            }
            // No location fits the scanned SKU, so mes.msg.0573 names the material and SKU.
            if (resultLocData.isEmpty()) {
                String columnMsg = checkHelper.getColumnNameAndValue(queryParams, new String[]{"mtrl_code","sku_code"});
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0573",columnMsg,moCode));
            }
            return resultLocData.get(0);
        }
    }

    /**
     * 补齐库存数据，以系统在库记录为底，解析的条码数据覆盖同名的库存字段
     *
     * @param dsStockRow     系统库存数据
     * @param analysisResult 解析的条码数据
     * @return 补齐后的数据
     */
    private DataRow completionStockData(DataRow dsStockRow, DataRow analysisResult) {
        // The merged row is built from the stock record, then the bs_lpn_stock_mas record, then
        // the parsed QR fields, with later values overwriting earlier ones.
        DataRow resultRow = DataRowImpl.create();
        // "1 = 2" returns no rows; the query is run only to get bs_lpn_stock's column list.
        String queryBsStockSql = "select * from bs_lpn_stock where 1 = 2 ";
        StringBuilder queryMasStockSql = new StringBuilder("select * from bs_lpn_stock_mas \n");
        // With no stock record the mas query also returns no rows, and only column metadata is
        // used.
        if (dsStockRow == null) {
            resultRow.setString(ADD_STOCK, "y");
            queryMasStockSql.append("where 1 = 2");
        } else {
            resultRow.setString(ADD_STOCK, "n");
            resultRow.addAll(dsStockRow);
            queryMasStockSql.append("where lpn_id =:lpn_id ");
        }
        DataTable bsLpnStock = masterDaoHelper.select(queryBsStockSql, analysisResult);
        // Uses resultRow as params so :lpn_id comes from the merged stock record.
        DataTable bsLpnStockMas = masterDaoHelper.select(queryMasStockSql.toString(), resultRow);
        if (bsLpnStockMas.isNotEmpty()) {
            resultRow.addAll(bsLpnStockMas.get(0));
        }
        // Joins both tables' columns so a QR field is copied only if either table has a column
        // with that name.
        bsLpnStock.getColumns().addAll(bsLpnStockMas.getColumns());
        Set<String> stockColumns = bsLpnStock.getColumns().stream().map(Attribute::getName)
                .collect(Collectors.toSet());
        // Example: a QR result with lotno, lpn_qty and qrcode_code_strategy copies lotno and
        // lpn_qty only if they are stock columns; qrcode_code_strategy is copied only if a table
        // has such a column.
        analysisResult.keySet().forEach(columnCode -> {
            if (stockColumns.contains(columnCode)) {
                resultRow.setObject(columnCode, analysisResult.getObject(columnCode));
            }
        });
        return resultRow;
    }

    /**
     * Returns "" when the column is absent, null or empty, so callers never get null.
     */
    private String getStringOrEmpty(DataRow params, String columnCode) {
        if (params.existsAndNotEmpty(columnCode)) {
            return params.getString(columnCode);
        }
        return "";
    }

    /**
     * 线边上料
     *
     * @param inParams 补料数据
     * @return 补料结果
     */
    public DataRow mesRegLpnForMo(DataRow inParams) {
        // ds_lpn must be present and non-empty, otherwise mes.msg.0164 is thrown for the whole
        // call.
        BusinessAssertion.isTrue(inParams.existsAndNotEmpty("ds_lpn"), messageHelper.get("mes.msg.0164"));
        DataTable dsLpnTable = inParams.getObject("ds_lpn", DataTable.class);
        // 按key缓存的校验数据
        DataRow tmpMtrlRow = CaseSensitiveDataRowImpl.create();
        DataRow tmpMoRow = CaseSensitiveDataRowImpl.create();
        DataRow tmpMnRow = CaseSensitiveDataRowImpl.create();
        DataRow tmpOptRow = CaseSensitiveDataRowImpl.create();
        DataRow tmpLocRow = CaseSensitiveDataRowImpl.create();
        // Serial rows grouped by org_code plus ext_lpn, so a parent label's key returns its child
        // serial rows.
        DataRow dsSnConvertRow = CaseSensitiveDataRowImpl.create();
        if (inParams.existsAndNotEmpty("ds_sn")){
            DataTable dsSnTable = inParams.getObject("ds_sn",DataTable.class);
            dsSnConvertRow.addAll(BsUtils.dataTableConvertDataRow(dsSnTable,new String[]{"org_code","ext_lpn"}));
        }
        // Each return inside this lambda skips to the next row; errors stay on that row and
        // processing continues.
        dsLpnTable.forEach(drLpnRow -> {
            DataRow saveParams = DataRowImpl.create();
            saveParams.setObject("dr_lpn",drLpnRow);
            DataTable dsSubSnTree = new DataTable();
            // Collects the label's serials and, recursively, their own children into dsSubSnTree.
            getDsSubSnTree(drLpnRow,dsSnConvertRow,dsSubSnTree);
            saveParams.setObject("ds_sub_sn_tree",dsSubSnTree);
            // The custom interface check sees the raw row and its serial tree before any built-in
            // check.
            checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesCheckForRegLpnApi(saveParams));
            // 基础数据校验
            checkLpnBaseData(drLpnRow);
            // Checked after every step because each step reports failure by setting
            // ims_return_message on the row.
            if (isNextLpn(drLpnRow)) {
                return;
            }
            // 工单信息校验
            DataRow drMo = checkBsMoData(drLpnRow, tmpMoRow);
            if (drMo.existsAndNotEmpty(RETRUN_MSG)) {
                setImsErrorMsg(drLpnRow,drMo.getString(RETRUN_MSG));
                return;
            }
            // 物料信息校验
            DataRow drMtrl = checkBsMtrlData(drLpnRow, tmpMtrlRow);
            if (drMtrl.existsAndNotEmpty(RETRUN_MSG)) {
                setImsErrorMsg(drLpnRow,drMtrl.getString(RETRUN_MSG));
                return;
            }
            // 入库数据校验第一步
            checkDsLpnDataByBsMtrl(drLpnRow, drMtrl, drMo);
            if (isNextLpn(drLpnRow)) {
                return;
            }
            // 入库数据校验（主要是和系统在库的比较）
            DataRow dsStock = checkDsLpnDataByDsStock(drLpnRow, drMtrl);
            if (isNextLpn(drLpnRow)) {
                return;
            }
            // 工单物料数据校验
            List<DataRowImpl> tmpSubOpts = checkBsMnMtrlData(drLpnRow, drMo, tmpMnRow, tmpOptRow);
            if (isNextLpn(drLpnRow)) {
                return;
            }
            // 工单物料位置数据校验
            DataRow bsMoMtrllocRow = checkBsMoMtrllocData(drLpnRow, drMo, tmpLocRow);
            if (isNextLpn(drLpnRow)) {
                return;
            }
            // 料号数据校验
            this.checkLocSkuCode(drLpnRow, drMo, drMtrl, tmpSubOpts);
            if (isNextLpn(drLpnRow)) {
                return;
            }
            // 检查库存物料msd状态，检查最后是否出库状态
            this.checkStockMsdAndLastOutInfo(drLpnRow, dsStock, drMtrl);
            if (isNextLpn(drLpnRow)) {
                return;
            }
            // Failures while saving are caught per row, so one bad row does not stop the rest of
            // the table.
            try {
                saveParams.setObject("ds_stock", dsStock);
                saveParams.setObject("dr_mo", drMo);
                saveParams.setObject("dr_mtrl", drMtrl);
                saveParams.setObject("bs_mo_mtrlloc", bsMoMtrllocRow);
                mesRegLpnForMoCommonService.saveMesRegLpnForMoData(saveParams);
                // 保存成功后清除临时字段
                drLpnRow.remove("aloc_sku_code","exist_ds_reg","alpn_mp_stat","add_stock","tn_qty","aexec_bl");
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                setImsErrorMsg(drLpnRow,e.getMessage());
            }
        });
        // Returns the input container; results sit in each ds_lpn row.
        return inParams;
    }

    /**
     * Depth-first walk: label P with serials A and B adds A and B, then adds any rows whose
     * ext_lpn is A or B, and so on down.
     */
    private void getDsSubSnTree(DataRow drLpnRow,DataRow dsSnConvertRow,DataTable dsSubSnTree){
        String lpnKey = BsUtils.getKey(drLpnRow,new String[]{"org_code","lpn"});
        // A label with no serial rows leaves dsSubSnTree untouched.
        if(dsSnConvertRow.isEmpty() || dsSnConvertRow.notExistsOrIsEmpty(lpnKey)){
            return;
        }
        Collection<DataRowImpl> dsSub = dsSnConvertRow.getObject(lpnKey, Collection.class);
        dsSubSnTree.addRows(dsSub);
        dsSub.forEach(row -> getDsSubSnTree(row,dsSnConvertRow,dsSubSnTree));
    }

    /**
     * 校验在库的数据msd状态和最后出库记录
     * @param drLpnRow lpn数据
     * @param dsStock 在库数据
     * @param drMtrl 料号数据
     */
    private void checkStockMsdAndLastOutInfo(DataRowImpl drLpnRow, DataRow dsStock, DataRow drMtrl) {
        // New stock (add_stock missing or "y") has no record, so the MSD and last-out checks are
        // skipped.
        if ("y".equals(DataRowUtils.getStringOrDef(drLpnRow, ADD_STOCK, "y"))) {
            return;
        }
        boolean msdMtrlFlg = "y".equals(drMtrl.getString("is_msd"));
        boolean hkFlg = BsUtils.checkColumnEquals(dsStock, "msd_stat", new Object[]{2});
        // A moisture-sensitive material whose stock msd_stat is 2 is rejected.
        if (msdMtrlFlg && hkFlg) {
            setImsErrorMsg(drLpnRow,checkHelper.getColumnStatNotOptMsg(dsStock, "lpn", "msd_stat"));
            return;
        }
        // The last-out check needs lpn_id, so stock rows without one skip it.
        if (dsStock.existsAndNotEmpty("lpn_id")) {
            DataRow getLastOutParams = BsUtils.addColumnCodePrefixA(dsStock, new String[]{"lpn_id"});
            try {
                DataRow lastOutRow = bsService.bsGetLpnLastMnInfo(getLastOutParams);
                if (lastOutRow != null) {
                    // A last out record with lpn_mp_stat 1, 2, 4 or 6 is rejected, and the
                    // exception is caught below and turned into a row error.
                    checkHelper.checkStatNot(lastOutRow, "lpn", "lpn_mp_stat",
                            new int[]{1, 2, 4, 6});
                    // Stored as a working column for the save step; it is removed again after
                    // saving or on error.
                    drLpnRow.setInt("alpn_mp_stat",lastOutRow.getInt("lpn_mp_stat"));
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                setImsErrorMsg(drLpnRow,e.getMessage());
            }
        }
    }

    /**
     * 料号校验
     * @param drLpnRow    lpn数据
     * @param drMo        工单数据
     * @param drMtrl      料号数据
     * @param tmpSubOpts  工单物料sku方案
     */
    private void checkLocSkuCode(DataRowImpl drLpnRow, DataRow drMo, DataRow drMtrl, List<DataRowImpl> tmpSubOpts) {
        String moCode = drMo.getString("mo_code");
        // aloc_sku_code holds the matched location's SKU, or the scanned SKU when include_pos is
        // not 1.
        String locSkuCode = drLpnRow.getString("aloc_sku_code");
        DataRow errorRow = BsUtils.deepCopyColumnValueRow(drLpnRow, new String[]{"mtrl_code"});
        errorRow.setString("sku_code", locSkuCode);
        String columnMsg = checkHelper.getColumnNameAndValue(errorRow, new String[]{"mtrl_code","sku_code"});
        boolean includePosFlg = 1 == drMo.getInt("include_pos");
        boolean smtMoFlg = 2 == drMo.getInt("phase_type");
        boolean enableSkuFlg = "y".equals(drMtrl.getString("is_use_sku"));
        // Stays true when the order has no SKU options, so the option check then passes.
        boolean optExistLocSkuFlg = true;
        // 校验opt方案中是否存在位置料号
        if (CollectionUtils.isNotEmpty(tmpSubOpts)) {
            optExistLocSkuFlg = tmpSubOpts.stream()
                    .anyMatch(a -> StringUtils.equals(a.getString("sku_code"), locSkuCode));
        }
        // With per-position loading the check runs only for SKU-enabled materials whose SKU tag is
        // 1; other materials pass unchecked.
        if (includePosFlg) {
            // 启用sku料号
            if(enableSkuFlg){
                DataRow querySkuTagParams = BsUtils.deepCopyColumnValueRow(drLpnRow, new String[]{"org_code","mo_code","main_code","mtrl_code"});
                DataRow skuTagResult = mesUpperFeedCommonService.mesGetCrtSkuTag(querySkuTagParams);
                if(1 == skuTagResult.getInt("tag")){
                    // 使用wms的料号校验
                    DataRow checkSkuParams = BsUtils.addColumnCodePrefixA(drLpnRow, new String[]{"org_code", "mtrl_code",
                            "lpn", "dev_code", "pos_code", "wp_code"});
                    checkSkuParams.setString("aloc_sku_code", locSkuCode);
                    checkSkuParams.setString("alpn_sku_code", drLpnRow.getString("sku_code"));
                    try {
                        // phase_type 2 uses the SMT check; every other phase uses the general MES
                        // check.
                        if (smtMoFlg) {
                            wmsMoCommonService.wmsCheckSkuForSmtMo(checkSkuParams);
                        } else {
                            wmsMoCommonService.wmsCheckSkuForMesMo(checkSkuParams);
                        }
                        // After the WMS check, a non-blank location SKU must also appear among the
                        // order's options.
                        if (StringUtils.isNotBlank(locSkuCode) && !optExistLocSkuFlg) {
                            setImsErrorMsg(drLpnRow,
                                    messageHelper.getAsFormat("wms.msg.2318", columnMsg, moCode));
                            return;
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        setImsErrorMsg(drLpnRow,e.getMessage());
                        return;
                    }
                }
            }
        } else {
            // Without positions, a SKU-enabled material needs its SKU among the order's options.
            if (enableSkuFlg && !optExistLocSkuFlg) {
                setImsErrorMsg(drLpnRow,
                        messageHelper.getAsFormat("wms.msg.2318", columnMsg, moCode));
                return;
            }
        }
    }

    /**
     * 校验位置信息
     * @param drLpnRow        lpn数据
     * @param drMo            工单数据
     * @param tmpLocRow       物料位置缓存
     * @return 位置信息
     */
    private DataRow checkBsMoMtrllocData(DataRowImpl drLpnRow, DataRow drMo, DataRow tmpLocRow) {
        boolean includePosFlg = 1 == drMo.getInt("include_pos");
        boolean smtMoFlg = 2 == drMo.getInt("phase_type");
        // Defaults to the scanned SKU; it is replaced by the location's SKU only when a position
        // matches.
        drLpnRow.setString("aloc_sku_code",drLpnRow.getString("sku_code"));
        String moKey = BsUtils.getKey(drMo,MO_KEY_ARR);
        List<DataRowImpl> subLocMtrlList = new ArrayList<>(16);
        if (includePosFlg) {
            List<DataRowImpl> locMtrlList;
            // The order's full location list is loaded once per order key and reused for every row
            // of the same order.
            if (tmpLocRow.exists(moKey)) {
                locMtrlList = tmpLocRow.getObject(moKey,List.class);
            } else {
                DataRow queryParams = BsUtils.deepCopyColumnValueRow(drMo,MO_KEY_ARR);
                // Limited to locations created between the order's created_date and one day after
                // server time.
                queryParams.setDate("start_date", drMo.getDate("created_date"));
                queryParams.setDate("end_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
                String queryMnSql = "select org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,is_main,\n"
                        +" main_code,dosage,sku_code,pos_type,fbl_cmp,nctl_ld \n"
                        +" from bs_mo_mtrlloc \n"
                        +" where org_code =:org_code \n"
                        +" and mo_code =:mo_code "
                        +" and created_date between :start_date and :end_date \n";
                locMtrlList = masterDaoHelper.select(queryMnSql, queryParams).getRows();
                tmpLocRow.setObject(moKey, locMtrlList);
            }
            // 料号位置校验
            String[] columnCodesMsgArr = MTRL_MAIN_KEY_ARR;
            String moCode = drMo.getString("mo_code");
            if(CollectionUtils.isNotEmpty(locMtrlList)){
                // First narrows to locations with the same mtrl_code and main_code as the label.
                String subMnMtrlKey = BsUtils.getKey(drLpnRow,MTRL_MAIN_KEY_ARR);
                subLocMtrlList = locMtrlList.stream().filter(a -> BsUtils.getKey(a,MTRL_MAIN_KEY_ARR).equals(subMnMtrlKey)).collect(Collectors.toList());
            }
            if (CollectionUtils.isEmpty(subLocMtrlList)) {
                setImsErrorMsg(drLpnRow,
                        messageHelper.getAsFormat("wms.msg.2317",checkHelper.getColumnNameAndValue(drLpnRow, columnCodesMsgArr), moCode));
                return DataRowImpl.create();
            }
            // 校验位置
            DataRow compareRow = DataRowImpl.create().addAll(drLpnRow);
            // Absent location columns default to "-", matching how unused position parts are
            // stored.
            compareRow.setString("pl_code",DataRowUtils.getStringOrDef(compareRow,"pl_code","-"));
            compareRow.setString("dev_code",DataRowUtils.getStringOrDef(compareRow,"dev_code","-"));
            compareRow.setString("wp_code",DataRowUtils.getStringOrDef(compareRow,"wp_code","-"));
            compareRow.setString("sub_code",DataRowUtils.getStringOrDef(compareRow,"sub_code","-"));
            compareRow.setString("pos_code",DataRowUtils.getStringOrDef(compareRow,"pos_code","-"));
            String subLocMtrlKey = BsUtils.getKey(compareRow,P_D_W_S_P_KEY_ARR);
            // The five location columns must all match one stored location; the first match is
            // used.
            DataRow subLocRow = subLocMtrlList.stream().filter(a -> subLocMtrlKey.equals(BsUtils.getKey(a,P_D_W_S_P_KEY_ARR))).findFirst().orElse(new DataRowImpl());
            if (subLocRow.isEmpty()) {
                columnCodesMsgArr = new String[]{"mtrl_code", "main_code","pl_code","wp_code","dev_code"};
                // The error lists different columns for phase_type 2 (smtMoFlg) than for other
                // phases.
                if (smtMoFlg) {
                    columnCodesMsgArr = new String[]{ "pl_code",
                            "dev_code","sub_code","pos_code","mtrl_code","main_code"};
                }
                setImsErrorMsg(drLpnRow,
                        messageHelper.getAsFormat("wms.msg.2317",checkHelper.getColumnNameAndValue(compareRow, columnCodesMsgArr), moCode));
                return DataRowImpl.create();
            }
            drLpnRow.setString("aloc_sku_code",subLocRow.getString("sku_code"));
            return subLocRow;
        }
        // Without per-position loading there is nothing to check, and an empty row is returned.
        return DataRowImpl.create();
    }

    /**
     * 校验opt方案
     * @param drLpnRow    lpn数据
     * @param drMo        工单数据
     * @param tmpMnRow    工单物料数据缓存
     * @param tmpOptRow   工单物料sku方案缓存
     * @return opt方案
     */
    private List<DataRowImpl> checkBsMnMtrlData(DataRowImpl drLpnRow, DataRow drMo, DataRow tmpMnRow, DataRow tmpOptRow) {
        String moKey = BsUtils.getKey(drMo,MO_KEY_ARR);
        List<DataRowImpl> subMnMtrlList = new ArrayList<>(16);
        List<DataRowImpl> subOptMtrlList = new ArrayList<>(16);
        List<DataRowImpl> mnMtrlList;
        // The order's bs_mn_mtrl rows are cached per order, limited to those created since the
        // order's created_date.
        if(tmpMnRow.exists(moKey)){
            mnMtrlList = tmpMnRow.getObject(moKey,List.class);
        } else {
            DataRow queryParams = BsUtils.deepCopyColumnValueRow(drMo,MO_KEY_ARR);
            queryParams.setDate("start_date", drMo.getDate("created_date"));
            queryParams.setDate("end_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
            String queryMnSql = "select org_code, mn_code mo_code, seq, mtrl_code, main_code, tn_qty, tn_qty_s \n"
                    +" from bs_mn_mtrl \n"
                    +" where org_code=:org_code \n"
                    +" and mn_code=:mo_code \n"
                    +" and created_date between :start_date and :end_date \n";
            mnMtrlList = masterDaoHelper.select(queryMnSql, queryParams).getRows();
            tmpMnRow.setObject(moKey,mnMtrlList);
        }
        String mtrlMainCodeMsg = checkHelper.getColumnNameAndValue(drLpnRow, MTRL_MAIN_KEY_ARR);
        String moCode = drMo.getString("mo_code");
        if(CollectionUtils.isNotEmpty(mnMtrlList)){
            String subMnMtrlKey = BsUtils.getKey(drLpnRow,MTRL_MAIN_KEY_ARR);
            // Keeps the rows for this label's material and main code, which may be several seq
            // lines.
            subMnMtrlList = mnMtrlList.stream().filter(a -> BsUtils.getKey(a,MTRL_MAIN_KEY_ARR).equals(subMnMtrlKey)).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(subMnMtrlList)) {
            setImsErrorMsg(drLpnRow,
                    messageHelper.getAsFormat("wms.msg.2315", mtrlMainCodeMsg,moCode));
            return subOptMtrlList;
        }
        int bsp0001Val = drMo.getInt("bsp0001");
        // Same rule as elsewhere: bsp0001 0 checks tn_qty, other values check tn_qty_s.
        String sumColumnCode = 0 == bsp0001Val ? "tn_qty" : "tn_qty_s";
        // The largest remaining quantity among the matching lines decides. Example: lines with
        // tn_qty 0 and 3 under bsp0001 0 give 3, so the row passes.
        DataRowImpl maxRow = subMnMtrlList.stream().max(Comparator.comparing(a -> a.getNumeric(sumColumnCode))).orElse(new DataRowImpl());
        BigDecimal maxMnQty = DataRowUtils.getNumericOrDef(maxRow, sumColumnCode, BigDecimal.ZERO);
        // All matching lines at zero means nothing is left to load (wms.msg.2316).
        if (NumberUtils.equal(maxMnQty, BigDecimal.ZERO)) {
            setImsErrorMsg(drLpnRow,
                    messageHelper.getAsFormat("wms.msg.2316", mtrlMainCodeMsg,moCode));
            return subOptMtrlList;
        }
        List<DataRowImpl> optMtrlList;
        if (tmpOptRow.exists(moKey)) {
            optMtrlList = tmpOptRow.getObject(moKey, List.class);
        } else {
            String queryMnOptSql = " select org_code,mn_code mo_code,seq,mtrl_code,sku_code,sku_mn_qty \n"
                    + " from bs_mn_opts \n"
                    + " where org_code =:org_code \n"
                    + " and mn_code =:mo_code \n"
                    + " and sku_mn_qty > 0 and sku_code is not null \n";
            // drMo supplies org_code and mo_code as query params; only options with a SKU and a
            // positive quantity are loaded.
            DataTable bsMnOpts = masterDaoHelper.select(queryMnOptSql, drMo);
            optMtrlList = bsMnOpts.getRows();
            tmpOptRow.setObject(moKey, optMtrlList);
        }
        if (CollectionUtils.isNotEmpty(optMtrlList)) {
            // Options are linked to material lines by seq, so only options of the matching lines
            // are returned.
            Set<Long> mnSeqSet = subMnMtrlList.stream().map(a -> a.getLong("seq")).collect(Collectors.toSet());
            subOptMtrlList = optMtrlList.stream().filter(b -> mnSeqSet.contains(b.getLong("seq")))
                    .collect(Collectors.toList());
        }
        return subOptMtrlList;
    }

    /**
     * 检查和系统在库数据的关系
     * @param drLpnRow lpn数据
     * @param drMtrl 物料数据
     * @return 在库数据
     */
    private DataRow checkDsLpnDataByDsStock(DataRow drLpnRow, DataRow drMtrl) {
        // 获取库存表的记录
        DataRow dsStock = DataRowImpl.create();
        // Only mg_type 1 materials are checked against stock; others get an empty row.
        if (1 != drMtrl.getInt("mg_type")) {
            return dsStock;
        }
        String lpn = drLpnRow.getString("lpn");
        String mtrlCode = drMtrl.getString("mtrl_code");
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(drLpnRow,
                new String[]{"org_cde", "lpn"});
        String queryRegSql = "select org_code from bs_lpn_reg where lpn=:lpn and lpn_type = 2";
        boolean hasDsReg = masterDaoHelper.hasData(queryRegSql,queryParams);
        // When the label is registered with lpn_type 2, the "1 = 0" query returns no stock record,
        // and exist_ds_reg is set to "y".
        if (hasDsReg){
            final String queryStockSql = "select * from bs_lpn_stock where 1 = 0 ";
            dsStock = masterDaoHelper.selectOne(queryStockSql);
            drLpnRow.setString("exist_ds_reg","y");
        } else {
            final String queryStockSql = "select * from bs_lpn_stock where lpn=:lpn and lpn_lock_type <> 4 and lpn_type =1";
            dsStock = masterDaoHelper.selectOne(queryStockSql, queryParams);
        }
        // No stock found: the row keeps add_stock "y" from checkLpnBaseData.
        if (dsStock == null || dsStock.isEmpty()) {
            return dsStock == null ? DataRowImpl.create() : dsStock;
        }
        String dsMtrlCode = dsStock.getString("mtrl_code");
        // Existing stock under another material rejects the row with wms.msg.2314.
        if (!StringUtils.equals(mtrlCode, dsMtrlCode)) {
            setImsErrorMsg(drLpnRow,
                    messageHelper.getAsFormat("wms.msg.2314",lpn, dsMtrlCode, mtrlCode));
            return dsStock;
        }
        // Matching stock means the save step updates it instead of creating new stock.
        drLpnRow.setString("add_stock","n");
        return dsStock;
    }

    /**
     *  校验和物料主数据信息的关系
     * @param drLpnRow lpn数据
     * @param drMtrl    物料数据
     * @param drMo      工单信息
     */
    private void checkDsLpnDataByBsMtrl(DataRow drLpnRow, DataRow drMtrl, DataRow drMo) {
        String mtrlCode = drMtrl.getString("mtrl_code");
        int mgType = drMtrl.getInt("mg_type");
        String mgTypeMsg = columnMapHelper.getColumnValueName("mg_type", mgType);
        // mg_type 1 needs an lpn and mg_type 3 needs a lotno; the first missing one rejects the
        // row.
        if (1 == mgType && drLpnRow.notExistsOrIsEmpty("lpn")) {
            setImsErrorMsg(drLpnRow,
                    messageHelper.getAsFormat("bs.msg.0715",mtrlCode,mgTypeMsg));
            return;
        }
        if (3 == mgType && drLpnRow.notExistsOrIsEmpty("lotno")) {
            setImsErrorMsg(drLpnRow,
                    messageHelper.getAsFormat("bs.msg.0717",mtrlCode,mgTypeMsg));
            return;
        }
        int mtrlSpcl = drMtrl.getInt("mtrl_spcl");
        // For mtrl_spcl 2 or 3 outside phase_type 3, aexec_bl changes from "y" to "n".
        if ((2 == mtrlSpcl || 3 == mtrlSpcl) && 3 != drMo.getInt("phase_type")) {
            drLpnRow.setString(AEXEC_BL,"n");
        }
    }

    /**
     * bs_mtrl 数据校验
     * @param drLpnRow lpn数据
     * @param tmpMtrlRow 物料数据缓存
     * @return 物料数据
     */
    private DataRow checkBsMtrlData(DataRow drLpnRow, DataRow tmpMtrlRow) {
        String mtrlKey = BsUtils.getKey(drLpnRow,MTRL_KEY_ARR);
        // The result row starts with only org_code and mtrl_code; its empty message marks success.
        DataRow currentMtrlRow = BsUtils.deepCopyColumnValueRow(drLpnRow,MTRL_KEY_ARR);
        currentMtrlRow.setString(RETRUN_MSG,"");
        // Cached results, failures included, are returned as they are, so repeated rows for a
        // missing material get the same message without another query.
        if (tmpMtrlRow.exists(mtrlKey)) {
            return tmpMtrlRow.getObject(mtrlKey,DataRow.class);
        }
        // Check type 0 returns null for an unknown material instead of throwing.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", drLpnRow, 0L);
        if (bsMtrlRow == null) {
            currentMtrlRow.setString(RETRUN_MSG,
                    checkHelper.getColumnUndefinedMsg(drLpnRow,MTRL_KEY_ARR));
            tmpMtrlRow.setObject(mtrlKey,currentMtrlRow);
            return currentMtrlRow;
        }
        // A material with is_valid "n" is reported as not enabled.
        if ("n".equals(bsMtrlRow.getString("is_valid"))) {
            currentMtrlRow.setString(RETRUN_MSG,
                    checkHelper.getColumnNotEnableMsg(bsMtrlRow, MTRL_KEY_ARR));
            tmpMtrlRow.setObject(mtrlKey,currentMtrlRow);
            return currentMtrlRow;
        }
        // The full bs_mtrl columns are merged in for later steps (mg_type, mtrl_spcl, is_use_sku,
        // is_msd).
        currentMtrlRow.addAll(bsMtrlRow);
        tmpMtrlRow.setObject(mtrlKey,currentMtrlRow);
        return currentMtrlRow;
    }


    /**
     * 工单信息校验
     * @param drLpnRow lpn数据
     * @param tmpMoRow 工单数据缓存
     * @return 工单数据
     */
    private DataRow checkBsMoData(DataRow drLpnRow, DataRow tmpMoRow) {
        String moKey = BsUtils.getKey(drLpnRow,MO_KEY_ARR);
        String moCode = drLpnRow.getString("mo_code");
        // The result row starts with only org_code and mo_code; its empty message marks success.
        DataRow currentMoRow = BsUtils.deepCopyColumnValueRow(drLpnRow,MO_KEY_ARR);
        currentMoRow.setString(RETRUN_MSG,"");
        // Both successes and failures are cached per order key for the rest of the call.
        if (tmpMoRow.exists(moKey)) {
            return tmpMoRow.getObject(moKey,DataRow.class);
        }
        DataRow bsMoRow = checkHelper.checkData("bs_mo", drLpnRow, 0L);
        if (bsMoRow == null) {
            currentMoRow.setString(RETRUN_MSG,
                    checkHelper.getColumnUndefinedMsg(drLpnRow,MO_KEY_ARR));
            tmpMoRow.setObject(moKey,currentMoRow);
            return currentMoRow;
        }
        // Finished orders (is_over "y") are rejected before cancelled ones (is_cancel "y").
        if ("y".equals(bsMoRow.getString("is_over"))) {
            currentMoRow.setString(RETRUN_MSG,
                    messageHelper.getAsFormat("bs.msg.0545",moCode));
            tmpMoRow.setObject(moKey,currentMoRow);
            return currentMoRow;
        }
        if ("y".equals(bsMoRow.getString("is_cancel"))) {
            currentMoRow.setString(RETRUN_MSG,
                    messageHelper.getAsFormat("bs.msg.0544",moCode));
            tmpMoRow.setObject(moKey,currentMoRow);
            return currentMoRow;
        }
        try {
            String orgCode = bsMoRow.getString("org_code");
            String phaseCode = bsMoRow.getString("phase_code");
            // bsp0001 is stored on the order row so later steps (checkBsMnMtrlData) can read it
            // without another lookup.
            int val = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
            bsMoRow.setInt("bsp0001", val);
        } catch (NumberFormatException e) {
            logger.error(e.getMessage(), e);
            currentMoRow.setString(RETRUN_MSG, e.getMessage());
            tmpMoRow.setObject(moKey,currentMoRow);
            return currentMoRow;
        }
        // bs_mo需要添加，因为后面的校验需要用到
        currentMoRow.addAll(bsMoRow);
        tmpMoRow.setObject(moKey,currentMoRow);
        return currentMoRow;
    }

    /**
     * 基础数据校验
     * @param dataRow lpn数据和校验的返回数据
     */
    private void checkLpnBaseData(DataRow dataRow) {
        // Every listed column must be present as a key, even if empty; the first absent one stops
        // the check.
        String[] existColumnCodes = new String[]{"org_code", "lpn_qty", "lpn", "mtrl_code", "store_code", "sku_code",
                "rma_code", "mo_code", "wp_code", "pl_code", "dev_code", "wu_code", "sub_code", "pos_code", "main_code",
                "mn_out_by", "mn_out_date"};
        // This subset must also hold a non-empty value; columns are checked in the order of
        // existColumnCodes.
        String[] notEmptyColumnCodes = new String[]{"org_code", "mo_code", "mtrl_code", "main_code", "store_code",
                "mn_out_by"};
        for (String columnCode : existColumnCodes) {
            if (dataRow.notExists(columnCode)) {
                String msg = messageHelper.getAsFormat("common.multi.column.undefined", messageHelper.getColumn(columnCode));
                setImsErrorMsg(dataRow,msg);
                return;
            }
            if (Arrays.asList(notEmptyColumnCodes).contains(columnCode) && dataRow.notExistsOrIsEmpty(columnCode)) {
                setImsErrorMsg(dataRow,checkHelper.getColumnValueEmptyMsg(dataRow, columnCode));
                return;
            }
        }
        // 校验数量
        BigDecimal qty = DataRowUtils.getNumericOrDef(dataRow, "lpn_qty", BigDecimal.ZERO);
        if (NumberUtils.lessEqual(qty, BigDecimal.ZERO)) {
            setImsErrorMsg(dataRow,
                    messageHelper.getAsFormat("common.column.value.greater.zero",
                            checkHelper.getColumnNameAndValue(dataRow, "lpn_qty")));
            return;
        }
        // Only an empty mn_out_date is filled with server time; a missing one was already rejected
        // above.
        if (dataRow.existsAndIsEmpty("mn_out_date")) {
            dataRow.setDate("mn_out_date", masterDaoHelper.getServerDateTime());
        }
        // Success values are set only after all base checks passed; later steps may still
        // overwrite them through setImsErrorMsg.
        dataRow.setInt(RETRUN_CODE,IMS_SUCCESS);
        dataRow.setString(AEXEC_BL,"y");
        dataRow.setString(RETRUN_MSG,"");
        // add_stock already set to "n" or "y" by the caller is kept.
        if (dataRow.notExistsOrIsEmpty(ADD_STOCK)) {
            // 默认新增库存
            dataRow.setString(ADD_STOCK,"y");
        }
    }

    /**
     *  设置处理结果
     * @param dataRow lpn行信息
     * @param errorMsg 错误信息
     */
    private void setImsErrorMsg(DataRow dataRow,String errorMsg){
        // 移除不需返回的临时字段
        dataRow.remove("aloc_sku_code","exist_ds_reg","alpn_mp_stat","add_stock","tn_qty",AEXEC_BL);
        // Setting both columns lets callers detect failure by either the code or the non-empty
        // message.
        dataRow.setString(RETRUN_MSG,errorMsg);
        dataRow.setInt(RETRUN_CODE,IMS_ERROR);
    }

    /**
     * 判断是否需要后续执行
     * @param dataRow lpn行信息
     * @return 是否需要后续执行 true 不用后续执行，直接return
     */
    private boolean isNextLpn(DataRow dataRow){
        // A non-empty message means an earlier step rejected the row; working columns are cleared
        // so they do not reach the caller.
        if (dataRow.existsAndNotEmpty(RETRUN_MSG)) {
            dataRow.remove("aloc_sku_code","exist_ds_reg","alpn_mp_stat","add_stock","tn_qty",AEXEC_BL);
            return true;
        }
        return false;
    }

    /**
     * Accepts anything BigDecimal can parse, such as "5", "-2", "0.5" or "1E3"; "" and "abc"
     * return false.
     */
    private boolean isNumeric(String val) {
        try {
            new BigDecimal(val);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
