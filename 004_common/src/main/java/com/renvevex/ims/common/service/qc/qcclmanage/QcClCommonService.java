/*
 * Creates quality-inspection records through paired check and save methods. Each record is a qc_cl
 * header with qc_cl_prj plan rows and qc_cl_lpn package rows, and each pair is bound to one
 * lau_type value that it passes to QcClService. A check method validates params, allocates a code
 * through BsService, assembles the rows, runs QcClService.checkQcCl and stages the result back
 * into the same params under qc_cl_row or qc_cl_table. The matching save method runs under
 * @MasterTransactional, must receive that same DataRow, and inserts the record, merges it into an
 * open record, or submits or confirms it. pushQcResult, getFstQcResult and updateQcClLocCode read
 * or adjust records that already exist.
 */
package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 质检单-通用
 */
public class QcClCommonService extends BaseService {
    /**
     * Created with getClass() so a subclass logs under its own name. The logging methods wrap
     * their debug calls in isDebugEnabled, so CoreUtils.objectToJson serialises the params and
     * results only when debug output is switched on.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Prefix for the lpn or lotno generated when the receiving and PQC checks get no packages.
     * pushQcResult later sets first_qc to y when any forwarded package has an lpn or lotno
     * starting with it, so generated values must keep this prefix.
     */
    private static final String FIRST_OR_MTRL_QC_PREFIX = "VIR";

    /**
     * Prefix for the lpn generated in place of an external package number. pushQcResult nulls any
     * lpn starting with it before forwarding, so these generated values never reach the result
     * receiver; changing the prefix would break that filter.
     */
    private static final String EXT_LPN_PREFIX = "QCEXT";

    /**
     * Central collaborator. It supplies plan rows (getPrjData), validates headers (checkQcCl),
     * submits or confirms records, recomputes acceptance figures (getAcre), updates rules and
     * queues transactions; every call is keyed by the lau_type number.
     */
    @Autowired
    private QcClService qcClService;

    /**
     * Used only by pushQcResult, in the MRB branch, to get the package result rows for an MRB
     * record.
     */
    @Autowired
    private QcMrbService qcMrbService;

    /**
     * createCode is called with dn_rule_code QC_CL_CODE and the org to allocate each new cl_code
     * in the check methods.
     */
    @Autowired
    private BsService bsService;

    /**
     * Supplies the per-organisation parameter bsp087, which the save methods consult to decide
     * whether an exempt record must still be submitted for audit.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Supplies the phase parameter qcsp0001 read by getFstQcResult to choose between
     * confirmation-table and cl_rs evaluation.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Receives the assembled result row and its lauType at the end of pushQcResult.
     */
    @Autowired
    private QcClResultForwardService qcClResultForwardService;

    /**
     * Consulted per package by the stocking and outsourced-type checks (OVC and ISC) to refuse
     * packages locked by a stock take.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    /**
     * Formats the stock-take lock date inside the lock error message.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Extension hooks called through checkHelper.checkCustomInterfaceCall for the IQC, OQC and FQC
     * flows only; each hook receives the caller's params with cl_code filled in.
     */
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    /**
     * 收货检校验
     *
     * @param params org_code-组织,mtrl_code-物料,mg_type-物料管理方式,sd_mqty-收货总数量, ro_code-收货单号,is_urgent-是否合急,ro_date-收货日期,
     *               sup_code-供应商,cust_code-客户,sku_code-SKU编码,lotno-批号,inspect_loc_code-质检库位,
     *               is_qctrx-是否创建收货异常,lpns
     */
    public void checkInspectByIqc(DataRow params) {
        // Assembles one lau_type 1 header from the receiving fields and stages it as qc_cl_row. It
        // inserts no rows itself; saveInspectByIqc must later be called with this same params
        // object, because that method reads the staged row instead of rebuilding it.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "checkInspectByIqc()", CoreUtils.objectToJson(params));
        }

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "mg_type", 3L);
        // sd_mqty is checked as a number, not just for presence, because it becomes the header
        // total and, when no packages are passed, the quantity of the single generated package.
        checkHelper.checkNumberDataRow(params, "sd_mqty", 515L);
        checkHelper.checkParams(params, "ro_code", 3L);
        checkHelper.checkParams(params, "is_urgent", 3L);
        checkHelper.checkParams(params, "ro_date", 3L);

        // 2.声明变量
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        // Starting from an empty table lets the package step below choose the generated-package
        // branch with one isNotEmpty test instead of a null check.
        DataTable lpns = new DataTable();
        if (params.existsAndNotEmpty("lpns")) {
            lpns = params.getObject("lpns", DataTable.class);
        }

        // 3.将基础数据放入到要保存的数据中
        DataRow qcClRow = DataRowImpl.create();
        qcClRow.setString("org_code", orgCode);
        qcClRow.setString("mtrl_code", mtrlCode);
        // 设置质检单编号的唯一性
        DataRow paramsCode = new DataRowImpl();
        // The code allocated here is the shared key of the header, every qc_cl_lpn row and every
        // qc_cl_prj row, so it is set on the header before any child row is built; each child
        // copies it from the header.
        paramsCode.setString("org_code", params.getString("org_code"));
        paramsCode.setString("dn_rule_code", "QC_CL_CODE");
        qcClRow.setString("cl_code", bsService.createCode(paramsCode));
        qcClRow.setInt("mg_type", params.getInt("mg_type"));
        qcClRow.setNumeric("sd_mqty", params.getNumeric("sd_mqty"));
        if (params.existsAndNotEmpty("sup_code")) {
            qcClRow.setString("sup_code", params.getString("sup_code"));
        }
        if (params.existsAndNotEmpty("cust_code")) {
            qcClRow.setString("cust_code", params.getString("cust_code"));
        }
        // The receiving document number is stored as the header's sd_trx_code, the same column the
        // other flows fill from sd_trx_code or mo_code.
        qcClRow.setString("sd_trx_code", params.getString("ro_code"));
        qcClRow.setString("is_urgent", params.getString("is_urgent"));
        qcClRow.setDate("ro_date", params.getDate("ro_date"));

        // 4.取方案数据
        DataRow qcClPrjParams = DataRowImpl.create();
        qcClPrjParams.setString("org_code", orgCode);
        qcClPrjParams.setString("mtrl_code", mtrlCode);
        if (params.existsAndNotEmpty("sku_code")) {
            // sku_code goes both onto the header and into the plan lookup, so the plans returned
            // depend on the SKU when one is given.
            qcClRow.setString("sku_code", params.getString("sku_code"));
            qcClPrjParams.setString("sku_code", params.getString("sku_code"));
        }
        // getPrjData is called with type 1 and its table is kept on the header under qc_cl_prj;
        // the rows get their cl_code only after checkQcCl has run, in step 7.
        qcClRow.setObject("qc_cl_prj", qcClService.getPrjData(qcClPrjParams, 1));
        if (params.existsAndNotEmpty("lotno")) {
            qcClRow.setString("lotno", params.getString("lotno"));
        }
        if (params.existsAndNotEmpty("inspect_loc_code")) {
            qcClRow.setString("inspect_loc_code", params.getString("inspect_loc_code"));
        }
        if (params.existsAndNotEmpty("is_qctrx")) {
            qcClRow.setString("is_qctrx", params.getString("is_qctrx"));
        }

        // 5.封装qc_cl_lpn
        DataTable clLpns = new DataTable();
        // With packages supplied, each input row becomes one qc_cl_lpn row and the header sd_mqty
        // stays as the caller passed it, not a sum of package quantities; without packages a
        // single row carrying the whole sd_mqty is generated.
        if (lpns.isNotEmpty()) {
            lpns.forEach(d -> {
                DataRow lpnRow = DataRowImpl.create();
                lpnRow.setString("org_code", orgCode);
                lpnRow.setString("cl_code", qcClRow.getString("cl_code"));
                // seq is read from the table size before the row is added, so rows are numbered 1,
                // 2, 3 in input order; for example the third package sees size 2 and gets seq 3.
                lpnRow.setLong("seq", clLpns.size() + 1);
                if (d.existsAndNotEmpty("lpn_id")) {
                    lpnRow.setString("lpn_id", d.getString("lpn_id"));
                }
                lpnRow.setNumeric("lpn_qty", d.getNumeric("lpn_qty"));
                // init_lqty is given the same quantity as lpn_qty when the row is created, keeping
                // the starting quantity alongside it.
                lpnRow.setNumeric("init_lqty", d.getNumeric("lpn_qty"));
                // A real lpn is copied as is. When only ext_lpn is present, a QCEXT-prefixed
                // unique value is generated so the row still has an lpn, while the external number
                // is kept in ext_lpn below. Rows with neither get no lpn.
                if (d.existsAndNotEmpty("lpn")) {
                    lpnRow.setString("lpn", d.getString("lpn"));
                } else if (d.existsAndNotEmpty("ext_lpn")) {
                    lpnRow.setString("lpn", EXT_LPN_PREFIX + this.uuidHelper.next());
                }
                if (d.existsAndNotEmpty("sku_code")) {
                    lpnRow.setString("sku_code", d.getString("sku_code"));
                }
                if (d.existsAndNotEmpty("ext_lpn")) {
                    lpnRow.setString("ext_lpn", d.getString("ext_lpn"));
                }
                if (d.existsAndNotEmpty("lotno")) {
                    lpnRow.setString("lotno", d.getString("lotno"));
                }
                // ext_seq is copied unconditionally, so it is stored as whatever getString returns
                // when the input row has none.
                lpnRow.setString("ext_seq", d.getString("ext_seq"));
                // Result, scrap, good, sample and retest counters all start at zero on a new
                // package; the inspection steps elsewhere fill them.
                lpnRow.setInt("lpn_rs", 0);
                lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
                lpnRow.setNumeric("sng_qty", BigDecimal.ZERO);
                lpnRow.setNumeric("tspl_qty", BigDecimal.ZERO);
                lpnRow.setNumeric("sam_qty", BigDecimal.ZERO);
                lpnRow.setInt("tspl_pack_cnt", 0);
                clLpns.add((DataRowImpl) lpnRow);
            });
        } else {
            // Generated single package: it takes the full sd_mqty and inherits the header's
            // sku_code and lotno when present.
            DataRow lpnRow = DataRowImpl.create();
            lpnRow.setString("org_code", orgCode);
            lpnRow.setString("cl_code", qcClRow.getString("cl_code"));
            lpnRow.setLong("seq", clLpns.size() + 1);
            lpnRow.setNumeric("lpn_qty", params.getNumeric("sd_mqty"));
            lpnRow.setNumeric("init_lqty", params.getNumeric("sd_mqty"));
            if (qcClRow.existsAndNotEmpty("sku_code")) {
                lpnRow.setString("sku_code", qcClRow.getString("sku_code"));
            }
            if (qcClRow.existsAndNotEmpty("lotno")) {
                lpnRow.setString("lotno", qcClRow.getString("lotno"));
            }
            // mg_type 1 gets a generated lpn; mg_type 2 or 3 gets a generated lotno that
            // overwrites any lotno inherited from the header just above. Example: mg_type 3 with
            // header lotno L1 ends with lotno prefix+uuid, not L1. Any other mg_type gets neither
            // value.
            if (params.getInt("mg_type") == 1) {
                lpnRow.setString("lpn", FIRST_OR_MTRL_QC_PREFIX + this.uuidHelper.next());
            } else if (params.getInt("mg_type") == 3 || params.getInt("mg_type") == 2) {
                lpnRow.setString("lotno", FIRST_OR_MTRL_QC_PREFIX + this.uuidHelper.next());
            }
            lpnRow.setInt("lpn_rs", 0);
            lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
            lpnRow.setNumeric("sng_qty", BigDecimal.ZERO);
            lpnRow.setNumeric("tspl_qty", BigDecimal.ZERO);
            lpnRow.setNumeric("sam_qty", BigDecimal.ZERO);
            lpnRow.setInt("tspl_pack_cnt", 0);
            clLpns.add((DataRowImpl) lpnRow);
        }
        // Header status fields start at zero or n. The save method later reads is_sts_qc after
        // checkQcCl has run, so whatever value that call leaves on the row decides between confirm
        // and submit.
        qcClRow.setObject("qc_cl_lpn", clLpns);
        qcClRow.setString("is_sts_qc", "n");
        qcClRow.setInt("cl_rs", 0);
        qcClRow.setInt("cl_stat", 0);
        qcClRow.setInt("tspl_stat", 0);
        qcClRow.setInt("tspl_stat", 0);
        qcClRow.setString("out_system_push", "y");

        // 6.校验质检单，
        qcClService.checkQcCl(qcClRow, 1, "insert");

        // 7.方案数据设置质检单号
        DataTable qcPrjs = qcClRow.getObject("qc_cl_prj", DataTable.class);
        if (qcPrjs.isNotEmpty()) {
            qcPrjs.forEach(d -> {
                d.setString("cl_code", qcClRow.getString("cl_code"));
            });
        }

        // Staging point: saveInspectByIqc reads qc_cl_row from this same DataRow, so check and
        // save must share one params instance.
        params.setObject("qc_cl_row", qcClRow);

        // 8.qcIQCSdclCheckForApi拦截
        checkHelper.checkCustomInterfaceCall(() -> {
            // cl_code is written into the caller's params before the hook runs, so the hook and
            // the caller both see the allocated code.
            params.setString("cl_code", qcClRow.getString("cl_code"));
            qcServiceIntercept.qcIQCSdclCheckForApi(params);
        });
    }

    /**
     * 收货检保存
     *
     * @param params qc_cl质检单数据
     * @return org_code,cl_code,is_sts_qc,is_audit
     */
    @MasterTransactional
    public DataRow saveInspectByIqc(DataRow params) {
        // Persists the row staged by checkInspectByIqc: it repeats the same presence checks,
        // inserts the header first and then the plan and package children, and then either
        // confirms or submits depending on bsp087 and is_sts_qc. It returns org_code, cl_code,
        // is_sts_qc and is_audit.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "saveInspectByIqc()", CoreUtils.objectToJson(params));
        }

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "mg_type", 3L);
        checkHelper.checkNumberDataRow(params, "sd_mqty", 515L);
        checkHelper.checkParams(params, "ro_code", 3L);
        checkHelper.checkParams(params, "is_urgent", 3L);
        checkHelper.checkParams(params, "ro_date", 3L);

        // qc_cl_row must have been placed here by checkInspectByIqc on this same params object;
        // nothing in this method builds it.
        DataRow qcClRow = params.getObject("qc_cl_row", DataRow.class);
        DataRow result = DataRowImpl.create();

        // 2.插入qc_cl、qc_cl_prj、qc_cl_lpn
        this.masterDaoHelper.insertTable("qc_cl", qcClRow);
        this.masterDaoHelper.insertTable("qc_cl_prj", qcClRow.getObject("qc_cl_prj", DataTable.class));
        this.masterDaoHelper.insertTable("qc_cl_lpn", qcClRow.getObject("qc_cl_lpn", DataTable.class));

        result.setString("org_code", qcClRow.getString("org_code"));
        result.setString("cl_code", qcClRow.getString("cl_code"));
        result.setString("is_sts_qc", qcClRow.getString("is_sts_qc"));
        // is_audit starts as n and becomes y only on the exempt path below.
        result.setString("is_audit", "n");

        // 3.按策略提交qcClRow
        String stsQcNeedAuditPrm = this.bsOrgPrmService.getString(DataRowUtils.getStringOrOld(qcClRow, "org_code"), "bsp087", false);
        boolean stsQcNeedAudit = true;
        if (!BsUtils.includeElement(stsQcNeedAuditPrm, new Object[]{1})) {
            stsQcNeedAudit = false;
        }

        // 3.1非免检单 按流水提交
        if (Objects.equals(qcClRow.getString("is_sts_qc"), "y") && !stsQcNeedAudit) {
            // 3.2 免检单不需要审核 直接完成检验

            result.setString("is_audit", "y");

            //完成检验
            confirmClForStsQc(qcClRow);

        } else {

            // Submit path for non-exempt records, and for exempt ones when bsp087 requires audit.
            qcClService.submitRow(qcClRow, 1);
        }

        // 4.qcIQCSdclSaveForApi拦截
        checkHelper.checkCustomInterfaceCall(() -> {
            // The hook runs after the inserts and the submit or confirm, and receives the caller's
            // params with cl_code filled in.
            params.setString("cl_code", qcClRow.getString("cl_code"));
            qcServiceIntercept.qcIQCSdclSaveForApi(params);
        });

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete, result:[{}]", "saveInspectByIqc()", CoreUtils.objectToJson(result));
        }

        return result;
    }

    /**
     * 一次性对外质检单 校验数据
     *
     * @param params org_code,mtrl_code,lpns
     */
    public void checkInspectByOvc(DataRow params) {
        // Splits the incoming packages by sku_code and builds one lau_type 2 header per group,
        // each with its own cl_code and package set, then stages them as qc_cl_table for
        // saveInspectByOvc. A package locked by a stock take aborts the whole call before anything
        // is staged.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "checkInspectByOvc()", CoreUtils.objectToJson(params));
        }

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        // lpns is required here, unlike the receiving check, so there is no generated-package
        // fallback in this flow.
        checkHelper.checkParams(params, "lpns", 3L);

        // 2.声明变量
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        DataTable lpns = params.getObject("lpns", DataTable.class);

        // 3.封装数据
        DataTable clTable = new DataTable();
        // Packages without sku_code are grouped under the empty string. Collectors.groupingBy
        // gives no guaranteed group order, so which group receives the first allocated code is not
        // tied to input order; order within a group follows the input.
        Map<String, List<DataRowImpl>> groupMap = lpns.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOldDef(e, "sku_code", "")));
        groupMap.forEach((k, v) -> {
            DataRow qcClRow = DataRowImpl.create();
            qcClRow.setString("org_code", orgCode);
            qcClRow.setString("mtrl_code", mtrlCode);
            // 设置质检单编号的唯一性
            DataRow paramsCode = new DataRowImpl();
            paramsCode.setString("org_code", params.getString("org_code"));
            paramsCode.setString("dn_rule_code", "QC_CL_CODE");
            qcClRow.setString("cl_code", bsService.createCode(paramsCode));

            // sd_mqty starts at zero and becomes the sum of the group's package quantities as each
            // package is processed.
            qcClRow.setNumeric("sd_mqty", BigDecimal.ZERO);
            // A sku_code or lotno given at the top level of params applies to every group's
            // header, even a group whose packages carry another SKU.
            if (params.existsAndNotEmpty("sku_code")) {
                qcClRow.setString("sku_code", params.getString("sku_code"));
            }
            if (params.existsAndNotEmpty("lotno")) {
                qcClRow.setString("lotno", params.getString("lotno"));
            }

            // 取lpn信息
            DataRow skuRow = DataRowImpl.create();
            DataRow lotRow = DataRowImpl.create();
            DataTable clLpns = new DataTable();
            if (CollectionUtils.isNotEmpty(v)) {
                v.forEach(d -> {

                    // 查询是否被盘点锁定
                    DataRow lockRow = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(d, "org_code", "lpn_id"));
                    // A lock row carrying ts_code means a stock take holds the package; the
                    // BusinessException stops the whole method, so none of the groups is staged.
                    if (lockRow != null && lockRow.existsAndNotEmpty("ts_code")) {
                        // 盘点锁定的批次不允许检验
                        String stockVal = "";
                        if (d.existsAndNotEmpty("lpn")) {
                            stockVal = d.getString("lpn");
                        } else if (d.existsAndNotEmpty("lotno")) {
                            stockVal = d.getString("lotno");
                        } else if (qcClRow.existsAndNotEmpty("mtrl_code")) {
                            stockVal = d.getString("mtrl_code");
                        }
                        // qc.msg.0636 is formatted with four arguments: the column label for the
                        // material's mg_type, the package value, the formatted lock date and the
                        // stock-take code.
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0636", getLpnOrMtrlOrLotnoColumnDesc(qcClRow),
                                stockVal, formatHelper.formatDateTime(lockRow.getDate("ts_lock_date")), lockRow.getString("ts_code")));
                    }

                    DataRow lpnRow = DataRowImpl.create();
                    lpnRow.setString("org_code", orgCode);
                    lpnRow.setString("cl_code", qcClRow.getString("cl_code"));
                    // clLpns is created per group, so seq restarts at 1 in every header; a group
                    // of three packages gets 1, 2 and 3.
                    lpnRow.setLong("seq", clLpns.size() + 1);
                    lpnRow.setString("lpn_id", d.getString("lpn_id"));
                    // ext_seq falls back to the package's lpn_id when absent.
                    lpnRow.setString("ext_seq", DataRowUtils.getStringOrOldDef(d, "ext_seq", d.getString("lpn_id")));
                    lpnRow.setNumeric("lpn_qty", d.getNumeric("lpn_qty"));
                    // Running total: for packages of 5 and 7 in one group the header ends with
                    // sd_mqty 12.
                    qcClRow.setNumeric("sd_mqty", NumberUtils.add(qcClRow.getNumeric("sd_mqty"), d.getNumeric("lpn_qty")));
                    lpnRow.setNumeric("init_lqty", d.getNumeric("lpn_qty"));
                    if (d.existsAndNotEmpty("lpn")) {
                        lpnRow.setString("lpn", d.getString("lpn"));
                        // When ext_lpn equals lpn, the lpn is replaced with a generated QCEXT
                        // value while ext_lpn keeps the original. For example lpn A with ext_lpn A
                        // stores a generated lpn plus ext_lpn A, but lpn A with ext_lpn B keeps
                        // lpn A.
                        if (d.existsAndNotEmpty("ext_lpn") && Objects.equals(d.getString("ext_lpn"), d.getString("lpn"))) {
                            lpnRow.setString("lpn", EXT_LPN_PREFIX + this.uuidHelper.next());
                        }
                    } else if (d.existsAndNotEmpty("ext_lpn")) {
                        lpnRow.setString("lpn", EXT_LPN_PREFIX + this.uuidHelper.next());
                    }
                    if (d.existsAndNotEmpty("sku_code")) {
                        lpnRow.setString("sku_code", d.getString("sku_code"));
                        skuRow.setString(d.getString("sku_code"), d.getString("sku_code"));
                    }
                    if (d.existsAndNotEmpty("ext_lpn")) {
                        lpnRow.setString("ext_lpn", d.getString("ext_lpn"));
                    }
                    if (d.existsAndNotEmpty("lotno")) {
                        lpnRow.setString("lotno", d.getString("lotno"));
                        lotRow.setString(d.getString("lotno"), d.getString("lotno"));
                    }
                    lpnRow.setInt("lpn_rs", 0);
                    // qlty_stat_old keeps the package's quality status as it was when inspection
                    // was created.
                    lpnRow.setInt("qlty_stat_old", d.getInt("qlty_stat"));
                    lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("sng_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("tspl_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("sam_qty", BigDecimal.ZERO);
                    lpnRow.setInt("tspl_pack_cnt", 0);

                    clLpns.add((DataRowImpl) lpnRow);
                });
            }
            qcClRow.setObject("qc_cl_lpn", clLpns);
            // Fixed header defaults for this flow; unlike the receiving flow, is_urgent is always
            // n and is_mrb is set explicitly.
            qcClRow.setString("is_urgent", "n");
            qcClRow.setString("is_sts_qc", "n");
            qcClRow.setString("is_mrb", "n");
            qcClRow.setInt("tspl_ctrl", 2);
            qcClRow.setInt("tspl_stat", 0);
            qcClRow.setInt("cl_rs", 0);
            qcClRow.setInt("cl_stat", 0);

            // 4.取sku_code
            if (qcClRow.notExistsOrIsEmpty("sku_code") && skuRow.size() == 1) {
                qcClRow.setString("sku_code", (String) skuRow.asMap().values().stream().findFirst().get());
            }

            //5.取lotno
            if (qcClRow.notExistsOrIsEmpty("lotno") && lotRow.size() == 1) {
                qcClRow.setString("lotno", (String) lotRow.asMap().values().stream().findFirst().get());
            }

            // 6.取方案数据
            DataRow qcClPrjParams = DataRowImpl.create();
            qcClPrjParams.setString("org_code", orgCode);
            qcClPrjParams.setString("mtrl_code", mtrlCode);
            if (qcClRow.existsAndNotEmpty("sku_code")) {
                qcClPrjParams.setString("sku_code", qcClRow.getString("sku_code"));
            }
            // The plan lookup uses type 2 and the header's final sku_code, so it runs after the
            // sku fill-in above.
            qcClRow.setObject("qc_cl_prj", qcClService.getPrjData(qcClPrjParams, 2));
            qcClRow.setString("out_system_push", "y");
            // 7.校验质检单
            qcClService.checkQcCl(qcClRow, 2, "insert");

            // 8.方案数据设置质检单号
            DataTable qcPrjs = qcClRow.getObject("qc_cl_prj", DataTable.class);
            if (qcPrjs.isNotEmpty()) {
                qcPrjs.forEach(d -> {
                    d.setString("cl_code", qcClRow.getString("cl_code"));
                });
            }

            // The group's original input rows are kept on the header under lpns, so the table
            // returned by saveInspectByOvc still shows what was received for each record.
            DataTable lpnsTable = new DataTable();
            lpnsTable.addRows(v);
            qcClRow.setObject("lpns", lpnsTable);

            clTable.add((DataRowImpl) qcClRow);
        });

        // saveInspectByOvc reads qc_cl_table from this same params object.
        params.setObject("qc_cl_table", clTable);
    }

    /**
     * 一次性对外质检单 保存数据
     *
     * @param params qc_cl质检单列表数据
     */
    @MasterTransactional
    public DataTable saveInspectByOvc(DataRow params) {
        // For each staged header, looks for the oldest open record (cl_stat 0 or 1) with lau_type
        // 2, the same org, material and SKU. If none exists, the header and its children are
        // inserted and submitted. Otherwise its packages are appended to that record and the
        // record's quantities and sampling figures are recomputed. Returns the staged table with
        // cl_code pointing at the record actually used.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "saveInspectByOvc()", CoreUtils.objectToJson(params));
        }
        DataRow result = DataRowImpl.create();

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "lpns", 3L);

        DataTable clTable = params.getObject("qc_cl_table", DataTable.class);
        clTable.forEach(d -> {

            // 1.判断是否已经有数据，有则更新，无则插入
            String sql = "select org_code,cl_code,lau_type,mtrl_code,sd_mqty,pack_cnt,qc_lev105e,qc_lev1916,sku_code,lotno from qc_cl where lau_type = 2 and cl_stat in " +
                    "(0,1) and org_code = :org_code and mtrl_code = :mtrl_code";
            // The query is extended below: a header with a SKU matches that SKU only, and a header
            // without one matches only records whose sku_code is null. Ordering by created_date
            // ascending makes get(0) the oldest open record.
            DataRow selectParams = new DataRowImpl();
            selectParams.setString("org_code", d.getString("org_code"));
            selectParams.setString("mtrl_code", d.getString("mtrl_code"));
            if (d.existsAndNotEmpty("sku_code")) {
                sql += " and sku_code = :sku_code";
                selectParams.setString("sku_code", d.getString("sku_code"));
            } else {
                sql += " and sku_code is null";
            }
            sql += " order by created_date asc";
            DataTable clMergeTable = this.masterDaoHelper.select(sql, selectParams);
            // Insert path: the header and both child tables are stored as staged, then submitRow
            // is called with type 2. This flow does not consult bsp087, so there is no
            // direct-confirm branch.
            if (clMergeTable.isEmpty()) {

                // 2.不存在则插入
                this.masterDaoHelper.insertTable("qc_cl", d);
                this.masterDaoHelper.insertTable("qc_cl_prj", d.getObject("qc_cl_prj", DataTable.class));
                this.masterDaoHelper.insertTable("qc_cl_lpn", d.getObject("qc_cl_lpn", DataTable.class));

                // 2.1不需要确认
                d.setString("is_audit", "n");
                qcClService.submitRow(d, 2);

            } else {
                // 3.存在则更新
                DataRow mergeRow = clMergeTable.get(0);
                d.setString("cl_code", mergeRow.getString("cl_code"));
                DataTable clLpns = d.getObject("qc_cl_lpn", DataTable.class);
                // 3.1更新质检单
                DataRow updateClParams = new DataRowImpl();
                // updateTable gets the current values under old_ keys (org and code to find the
                // row, plus the previous quantity and package count) and the new values under the
                // plain keys.
                updateClParams.setObject("old_org_code", mergeRow.getObject("org_code"));
                updateClParams.setObject("old_cl_code", mergeRow.getObject("cl_code"));
                updateClParams.setObject("old_sd_mqty", mergeRow.getObject("sd_mqty"));
                updateClParams.setObject("old_pack_cnt", mergeRow.getObject("pack_cnt"));
                // Both totals grow by the staged group: existing sd_mqty 100 plus staged 12
                // becomes 112, and existing pack_cnt 4 plus two staged packages becomes 6.
                updateClParams.setObject("sd_mqty", NumberUtils.add(mergeRow.getNumeric("sd_mqty"), d.getNumeric("sd_mqty")));
                updateClParams.setObject("pack_cnt", mergeRow.getLong("pack_cnt") + clLpns.size());
                this.masterDaoHelper.updateTable("qc_cl", updateClParams);

                // 3.2qc_cl_lpn的seq递增时取数据库中的最大seq
                long seq = 0;
                String sqlSeq = "select max(seq) as count from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code ";
                DataRow seqParams = DataRowImpl.create();
                seqParams.setString("org_code", mergeRow.getString("org_code"));
                seqParams.setString("cl_code", mergeRow.getString("cl_code"));
                DataRow countRow = this.masterDaoHelper.selectOne(sqlSeq, seqParams);
                if (null != countRow) {
                    seq = countRow.getLong("count");
                }
                for (int i = 0; i < clLpns.size(); i++) {
                    // Appended packages continue the existing numbering, overriding the seq given
                    // during the check: with max 4, two new rows become 5 and 6. Their cl_code is
                    // also switched to the merged record.
                    clLpns.get(i).setLong("seq", seq += 1);
                    clLpns.get(i).setString("cl_code", mergeRow.getString("cl_code"));
                }
                this.masterDaoHelper.insertTable("qc_cl_lpn", clLpns);

                // 3.3查询qc_cl_prj
                sql = "select qc_cl_prj.org_code,qc_cl_prj.cl_code,qc_cl_prj.seq,qc_cl_prj.spl_prj_code,qc_cl_prj.spl_sch_code,qc_cl_prj.spl_lev,qc_cl_prj.aql,qc_cl_prj.spl_sqty,qc_cl_prj.spl_ac," +
                        "qc_cl_prj.spl_re,qc_cl_prj.spl_tool_code,qc_cl_prj.val_src_type,qc_cl_prj.spl_std,qc_cl_prj.spl_count,qc_cl_prj.qc_value,qc_cl_prj.spl_ngqty,qc_cl_prj" +
                        ".spl_item_rs,qc_cl_prj.sub_mtrl_code, qc_spl_sch.spl_sch_type \nfrom qc_cl_prj \ninner join qc_spl_sch on qc_cl_prj.org_code = qc_spl_sch.org_code and qc_cl_prj" +
                        ".spl_sch_code = qc_spl_sch.spl_sch_code  \nwhere qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code";
                // Only the merged record's existing plan rows are loaded and updated; the plan
                // rows staged on d are not inserted on this path.
                selectParams = new DataRowImpl();
                selectParams.setString("org_code", d.getString("org_code"));
                selectParams.setString("cl_code", mergeRow.getString("cl_code"));
                DataTable clPrjs = this.masterDaoHelper.select(sql, selectParams);

                // 3.4更新qc_cl_prj
                DataTable updatePrjTable = new DataTable();
                for (DataRow clPrjRow : clPrjs.getRows()) {
                    DataRow qcSplSchParam = DataRowImpl.create();
                    qcSplSchParam.setObject("org_code", clPrjRow.getObject("org_code"));
                    qcSplSchParam.setObject("spl_sch_code", clPrjRow.getObject("spl_sch_code"));
                    // Each plan row's sampling scheme is read through checkHelper.checkData in
                    // mode 1, giving the spl_sch_code and spl_sch_type passed to getAcre.
                    DataRow qcSplSchRow = this.checkHelper.checkData("qc_spl_sch", qcSplSchParam, 1);

                    Params acReParams = Params.create();
                    acReParams.setObject("org_code", clPrjRow.getObject("org_code"));
                    acReParams.setObject("mtrl_code", mergeRow.getString("mtrl_code"));
                    acReParams.setObject("spl_prj_code", clPrjRow.getObject("spl_prj_code"));
                    acReParams.setObject("spl_sch_code", qcSplSchRow.getObject("spl_sch_code"));
                    acReParams.setObject("spl_sch_type", qcSplSchRow.getObject("spl_sch_type"));
                    // getAcre receives the merged total, the same sum written to the header above,
                    // so the recomputed sample figures match the enlarged quantity; the lau_type
                    // comes from the stored record.
                    acReParams.setObject("sd_mqty", NumberUtils.add(mergeRow.getNumeric("sd_mqty"), d.getNumeric("sd_mqty")));
                    acReParams.setObject("spl_lev", clPrjRow.getObject("spl_lev"));
                    acReParams.setObject("aql", clPrjRow.getObject("aql"));
                    acReParams.setObject("qc_lev105e", mergeRow.getObject("qc_lev105e"));
                    acReParams.setObject("qc_lev1916", mergeRow.getObject("qc_lev1916"));

                    DataRow acReResult = qcClService.getAcre(acReParams, mergeRow.getInt("lau_type"));
                    DataRow updatePrjParams = new DataRowImpl();
                    updatePrjParams.setObject("old_org_code", mergeRow.getObject("org_code"));
                    updatePrjParams.setObject("old_cl_code", mergeRow.getObject("cl_code"));
                    updatePrjParams.setObject("old_seq", clPrjRow.getObject("seq"));
                    // Acceptance and rejection numbers are replaced only when getAcre returns
                    // spl_re; otherwise the stored values stay as they are.
                    if (acReResult.existsAndNotEmpty("spl_re")) {
                        updatePrjParams.setObject("old_spl_ac", clPrjRow.getObject("spl_ac"));
                        updatePrjParams.setObject("old_spl_re", clPrjRow.getObject("spl_re"));
                        updatePrjParams.setObject("spl_ac", acReResult.getObject("spl_ac"));
                        updatePrjParams.setObject("spl_re", acReResult.getObject("spl_re"));
                    }
                    updatePrjParams.setObject("old_spl_sqty", clPrjRow.getObject("spl_sqty"));
                    // spl_sqty is always updated; when getAcre returns none, the sample quantity
                    // becomes 1.
                    updatePrjParams.setObject("spl_sqty", DataRowUtils.getObjectOrOldDef(acReResult, "spl_sqty", BigDecimal.ONE));
                    // The k and f values are written only when getAcre returns them, so absent
                    // results leave the stored values unchanged.
                    if (acReResult.existsAndNotEmpty("qc_kvalue")) {
                        updatePrjParams.setObject("old_qc_kvalue", clPrjRow.getObject("qc_kvalue"));
                        updatePrjParams.setObject("qc_kvalue", acReResult.getObject("qc_kvalue"));
                    }
                    if (acReResult.existsAndNotEmpty("qc_fvalue")) {
                        updatePrjParams.setObject("old_qc_fvalue", clPrjRow.getObject("qc_fvalue"));
                        updatePrjParams.setObject("qc_fvalue", acReResult.getObject("qc_fvalue"));
                    }
                    updatePrjTable.add((DataRowImpl) updatePrjParams);
                }
                // All plan rows are updated in one batch, which is skipped when the merged record
                // has no plan rows.
                if (updatePrjTable.isNotEmpty()) {
                    this.masterDaoHelper.updateTable("qc_cl_prj", updatePrjTable.getRows());
                }

                // 4.插入系统日志
                this.insertLog(mergeRow, updateClParams, this.messageHelper.get("common.ui.button.submit"));
            }
        });

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete, result:[{}]", "saveInspectByOvc()", CoreUtils.objectToJson(result));
        }
        // The returned table holds every staged header with cl_code now naming either the inserted
        // or the merged record.
        return clTable;
    }

    /**
     * 独立备货质检单 校验数据
     *
     * @param params org_code,mtrl_code,lpns
     */
    public void checkInspectByIsc(DataRow params) {
        // Works like checkInspectByOvc, including SKU grouping and the stock-take lock check, but
        // uses lau_type 3 and copies sd_trx_code onto each header so that saving can merge by
        // document as well.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "checkInspectByIsc()", CoreUtils.objectToJson(params));
        }

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        // lpns is mandatory; an empty table would yield no groups, so nothing would be staged.
        checkHelper.checkParams(params, "lpns", 3L);

        // 2.声明变量
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        DataTable lpns = params.getObject("lpns", DataTable.class);

        // 3.封装数据
        DataTable clTable = new DataTable();
        // Same grouping as the OVC check: one header per distinct sku_code, with packages lacking
        // a SKU collected under the empty string.
        Map<String, List<DataRowImpl>> groupMap = lpns.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOldDef(e, "sku_code", "")));
        groupMap.forEach((k, v) -> {
            DataRow qcClRow = DataRowImpl.create();
            qcClRow.setString("org_code", orgCode);
            qcClRow.setString("mtrl_code", mtrlCode);
            // 设置质检单编号的唯一性
            DataRow paramsCode = new DataRowImpl();
            paramsCode.setString("org_code", params.getString("org_code"));
            paramsCode.setString("dn_rule_code", "QC_CL_CODE");
            // Each group allocates its own code through createCode, so a call with three SKUs
            // consumes three codes.
            qcClRow.setString("cl_code", bsService.createCode(paramsCode));

            qcClRow.setNumeric("sd_mqty", BigDecimal.ZERO);
            if (params.existsAndNotEmpty("sku_code")) {
                qcClRow.setString("sku_code", params.getString("sku_code"));
            }
            if (params.existsAndNotEmpty("lotno")) {
                qcClRow.setString("lotno", params.getString("lotno"));
            }
            // sd_trx_code is optional here; when absent, the header has none and the save step
            // matches only open records without a document.
            if (params.existsAndNotEmpty("sd_trx_code")) {
                qcClRow.setString("sd_trx_code", params.getString("sd_trx_code"));
            }

            // 取lpn信息
            DataTable clLpns = new DataTable();
            DataRow skuRow = DataRowImpl.create();
            DataRow lotRow = DataRowImpl.create();
            if (CollectionUtils.isNotEmpty(v)) {
                v.forEach(d -> {

                    // 查询是否被盘点锁定
                    DataRow lockRow = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(d, "org_code", "lpn_id"));
                    if (lockRow != null && lockRow.existsAndNotEmpty("ts_code")) {
                        // 盘点锁定的批次不允许检验
                        String stockVal = "";
                        if (d.existsAndNotEmpty("lpn")) {
                            stockVal = d.getString("lpn");
                        } else if (d.existsAndNotEmpty("lotno")) {
                            stockVal = d.getString("lotno");
                        } else if (qcClRow.existsAndNotEmpty("mtrl_code")) {
                            stockVal = d.getString("mtrl_code");
                        }
                        throw new BusinessException(messageHelper.getAsFormat("qc.msg.0636", getLpnOrMtrlOrLotnoColumnDesc(qcClRow),
                                stockVal, formatHelper.formatDateTime(lockRow.getDate("ts_lock_date")), lockRow.getString("ts_code")));
                    }

                    DataRow lpnRow = DataRowImpl.create();
                    lpnRow.setString("org_code", orgCode);
                    lpnRow.setString("cl_code", qcClRow.getString("cl_code"));
                    // Numbering restarts at 1 inside each group because clLpns is created per
                    // group.
                    lpnRow.setLong("seq", clLpns.size() + 1);
                    lpnRow.setString("lpn_id", d.getString("lpn_id"));
                    lpnRow.setString("ext_seq", DataRowUtils.getStringOrOldDef(d, "ext_seq", d.getString("lpn_id")));
                    lpnRow.setNumeric("lpn_qty", d.getNumeric("lpn_qty"));
                    // Header quantity is the sum of the group's package quantities; packages of 3
                    // and 4 give 7.
                    qcClRow.setNumeric("sd_mqty", NumberUtils.add(qcClRow.getNumeric("sd_mqty"), d.getNumeric("lpn_qty")));
                    lpnRow.setNumeric("init_lqty", d.getNumeric("lpn_qty"));
                    if (d.existsAndNotEmpty("lpn")) {
                        lpnRow.setString("lpn", d.getString("lpn"));
                        // A package whose ext_lpn equals its lpn gets a generated QCEXT lpn;
                        // ext_lpn still holds the original value.
                        if (d.existsAndNotEmpty("ext_lpn") && Objects.equals(d.getString("ext_lpn"), d.getString("lpn"))) {
                            lpnRow.setString("lpn", EXT_LPN_PREFIX + this.uuidHelper.next());
                        }
                    } else if (d.existsAndNotEmpty("ext_lpn")) {
                        lpnRow.setString("lpn", EXT_LPN_PREFIX + this.uuidHelper.next());
                    }
                    if (d.existsAndNotEmpty("sku_code")) {
                        lpnRow.setString("sku_code", d.getString("sku_code"));
                        skuRow.setString(d.getString("sku_code"), d.getString("sku_code"));
                    }
                    if (d.existsAndNotEmpty("ext_lpn")) {
                        lpnRow.setString("ext_lpn", d.getString("ext_lpn"));
                    }
                    if (d.existsAndNotEmpty("lotno")) {
                        lpnRow.setString("lotno", d.getString("lotno"));
                        lotRow.setString(d.getString("lotno"), d.getString("lotno"));
                    }
                    lpnRow.setInt("lpn_rs", 0);
                    // The package's quality status at creation is kept in qlty_stat_old, as in the
                    // OVC flow.
                    lpnRow.setInt("qlty_stat_old", d.getInt("qlty_stat"));
                    lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("sng_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("tspl_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("sam_qty", BigDecimal.ZERO);
                    lpnRow.setInt("tspl_pack_cnt", 0);

                    clLpns.add((DataRowImpl) lpnRow);
                });
            }
            qcClRow.setObject("qc_cl_lpn", clLpns);
            qcClRow.setString("is_urgent", "n");
            qcClRow.setString("is_sts_qc", "n");
            qcClRow.setString("is_mrb", "n");
            qcClRow.setInt("tspl_ctrl", 2);
            qcClRow.setInt("tspl_stat", 0);
            qcClRow.setInt("cl_rs", 0);
            qcClRow.setInt("cl_stat", 0);

            // 4.取sku_code
            if (qcClRow.notExistsOrIsEmpty("sku_code") && skuRow.size() == 1) {
                qcClRow.setString("sku_code", (String) skuRow.asMap().values().stream().findFirst().get());
            }

            //5.取lotno
            if (qcClRow.notExistsOrIsEmpty("lotno") && lotRow.size() == 1) {
                qcClRow.setString("lotno", (String) lotRow.asMap().values().stream().findFirst().get());
            }

            // 6.取方案数据
            DataRow qcClPrjParams = DataRowImpl.create();
            qcClPrjParams.setString("org_code", orgCode);
            qcClPrjParams.setString("mtrl_code", mtrlCode);
            if (qcClRow.existsAndNotEmpty("sku_code")) {
                qcClPrjParams.setString("sku_code", qcClRow.getString("sku_code"));
            }
            // Plans are fetched with type 3 and the header's final SKU.
            qcClRow.setObject("qc_cl_prj", qcClService.getPrjData(qcClPrjParams, 3));
            qcClRow.setString("out_system_push", "y");
            // 7.校验质检单
            qcClService.checkQcCl(qcClRow, 3, "insert");

            // 8.方案数据设置质检单号
            DataTable qcPrjs = qcClRow.getObject("qc_cl_prj", DataTable.class);
            if (qcPrjs.isNotEmpty()) {
                qcPrjs.forEach(d -> {
                    d.setString("cl_code", qcClRow.getString("cl_code"));
                });
            }

            DataTable lpnsTable = new DataTable();
            // The group's input rows stay on the header under lpns for callers of the save method.
            lpnsTable.addRows(v);
            qcClRow.setObject("lpns", lpnsTable);

            clTable.add((DataRowImpl) qcClRow);
        });

        // Staged list read by saveInspectByIsc from this same params object.
        params.setObject("qc_cl_table", clTable);
    }

    /**
     * 独立备货质检单 保存数据
     *
     * @param params qc_cl质检单列表数据
     */
    @MasterTransactional
    public DataTable saveInspectByIsc(DataRow params) {
        // Same merge-or-insert logic as saveInspectByOvc for lau_type 3, but the open record must
        // also match the header's sd_trx_code, or have none when the header has none.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "saveInspectByIsc()", CoreUtils.objectToJson(params));
        }
        DataRow result = DataRowImpl.create();

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "lpns", 3L);

        DataTable clTable = params.getObject("qc_cl_table", DataTable.class);
        clTable.forEach(d -> {

            // 1.判断是否已经有数据，有则更新，无则插入
            String sql = "select org_code,cl_code,lau_type,mtrl_code,sd_mqty,pack_cnt,qc_lev105e,qc_lev1916,sku_code,lotno from qc_cl where lau_type = 3 and cl_stat in " +
                    "(0,1) and org_code = :org_code and mtrl_code = :mtrl_code";
            DataRow selectParams = new DataRowImpl();
            selectParams.setString("org_code", d.getString("org_code"));
            selectParams.setString("mtrl_code", d.getString("mtrl_code"));
            // SKU match is exact or null-to-null, so records with and without a SKU never merge.
            if (d.existsAndNotEmpty("sku_code")) {
                sql += " and sku_code = :sku_code";
                selectParams.setString("sku_code", d.getString("sku_code"));
            } else {
                sql += " and sku_code is null";
            }
            // A header with sd_trx_code D1 merges only into an open record with D1; a header
            // without a document merges only into records whose sd_trx_code is null.
            if (d.existsAndNotEmpty("sd_trx_code")) {
                sql += " and sd_trx_code = :sd_trx_code";
                selectParams.setString("sd_trx_code", d.getString("sd_trx_code"));
            } else {
                sql += " and sd_trx_code is null";
            }
            sql += " order by created_date asc";
            DataTable clMergeTable = this.masterDaoHelper.select(sql, selectParams);
            // No open match: insert all three tables and submit with type 3, without reading
            // bsp087.
            if (clMergeTable.isEmpty()) {

                // 2.不存在则插入
                this.masterDaoHelper.insertTable("qc_cl", d);
                this.masterDaoHelper.insertTable("qc_cl_prj", d.getObject("qc_cl_prj", DataTable.class));
                this.masterDaoHelper.insertTable("qc_cl_lpn", d.getObject("qc_cl_lpn", DataTable.class));

                // 2.1不需要确认
                d.setString("is_audit", "n");
                qcClService.submitRow(d, 3);

            } else {
                // 3.存在则更新
                DataRow mergeRow = clMergeTable.get(0);
                d.setString("cl_code", mergeRow.getString("cl_code"));
                DataTable clLpns = d.getObject("qc_cl_lpn", DataTable.class);
                // 3.1更新质检单
                DataRow updateClParams = new DataRowImpl();
                updateClParams.setObject("old_org_code", mergeRow.getObject("org_code"));
                updateClParams.setObject("old_cl_code", mergeRow.getObject("cl_code"));
                updateClParams.setObject("old_sd_mqty", mergeRow.getObject("sd_mqty"));
                updateClParams.setObject("old_pack_cnt", mergeRow.getObject("pack_cnt"));
                // New totals: existing quantity plus the staged group sum, and existing package
                // count plus the number of staged packages.
                updateClParams.setObject("sd_mqty", NumberUtils.add(mergeRow.getNumeric("sd_mqty"), d.getNumeric("sd_mqty")));
                updateClParams.setObject("pack_cnt", mergeRow.getLong("pack_cnt") + clLpns.size());
                this.masterDaoHelper.updateTable("qc_cl", updateClParams);

                // 3.2qc_cl_lpn的seq递增时取数据库中的最大seq
                long seq = 0;
                String sqlSeq = "select max(seq) as count from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code ";
                DataRow seqParams = DataRowImpl.create();
                seqParams.setString("org_code", mergeRow.getString("org_code"));
                seqParams.setString("cl_code", mergeRow.getString("cl_code"));
                // Continues numbering after the highest stored seq; if no row is returned,
                // numbering starts at 1.
                DataRow countRow = this.masterDaoHelper.selectOne(sqlSeq, seqParams);
                if (null != countRow) {
                    seq = countRow.getLong("count");
                }
                for (int i = 0; i < clLpns.size(); i++) {
                    // Each appended package gets the next seq and the merged record's cl_code
                    // before the batch insert.
                    clLpns.get(i).setLong("seq", seq += 1);
                    clLpns.get(i).setString("cl_code", mergeRow.getString("cl_code"));
                }
                this.masterDaoHelper.insertTable("qc_cl_lpn", clLpns);

                // 3.3查询qc_cl_prj
                sql = "select qc_cl_prj.org_code,qc_cl_prj.cl_code,qc_cl_prj.seq,qc_cl_prj.spl_prj_code,qc_cl_prj.spl_sch_code,qc_cl_prj.spl_lev,qc_cl_prj.aql,qc_cl_prj.spl_sqty,qc_cl_prj.spl_ac," +
                        "qc_cl_prj.spl_re,qc_cl_prj.spl_tool_code,qc_cl_prj.val_src_type,qc_cl_prj.spl_std,qc_cl_prj.spl_count,qc_cl_prj.qc_value,qc_cl_prj.spl_ngqty,qc_cl_prj.spl_item_rs," +
                        "qc_cl_prj.sub_mtrl_code, qc_spl_sch.spl_sch_type \nfrom qc_cl_prj \ninner join qc_spl_sch on qc_cl_prj.org_code = qc_spl_sch.org_code and qc_cl_prj.spl_sch_code = " +
                        "qc_spl_sch.spl_sch_code  \nwhere qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code";
                selectParams = new DataRowImpl();
                selectParams.setString("org_code", d.getString("org_code"));
                selectParams.setString("cl_code", mergeRow.getString("cl_code"));
                // Loads the merged record's plan rows joined with their sampling scheme; the
                // staged plans on d are not used.
                DataTable clPrjs = this.masterDaoHelper.select(sql, selectParams);

                // 3.4更新qc_cl_prj
                DataTable updatePrjTable = new DataTable();
                for (DataRow clPrjRow : clPrjs.getRows()) {
                    DataRow qcSplSchParam = DataRowImpl.create();
                    qcSplSchParam.setObject("org_code", clPrjRow.getObject("org_code"));
                    qcSplSchParam.setObject("spl_sch_code", clPrjRow.getObject("spl_sch_code"));
                    // checkData in mode 1 fetches the scheme row whose code and type feed getAcre.
                    DataRow qcSplSchRow = this.checkHelper.checkData("qc_spl_sch", qcSplSchParam, 1);

                    Params acReParams = Params.create();
                    acReParams.setObject("org_code", clPrjRow.getObject("org_code"));
                    acReParams.setObject("mtrl_code", mergeRow.getString("mtrl_code"));
                    acReParams.setObject("spl_prj_code", clPrjRow.getObject("spl_prj_code"));
                    acReParams.setObject("spl_sch_code", qcSplSchRow.getObject("spl_sch_code"));
                    acReParams.setObject("spl_sch_type", qcSplSchRow.getObject("spl_sch_type"));
                    // The acceptance lookup sees the combined quantity, existing plus staged.
                    acReParams.setObject("sd_mqty", NumberUtils.add(mergeRow.getNumeric("sd_mqty"), d.getNumeric("sd_mqty")));
                    acReParams.setObject("spl_lev", clPrjRow.getObject("spl_lev"));
                    acReParams.setObject("aql", clPrjRow.getObject("aql"));
                    acReParams.setObject("qc_lev105e", mergeRow.getObject("qc_lev105e"));
                    acReParams.setObject("qc_lev1916", mergeRow.getObject("qc_lev1916"));

                    DataRow acReResult = qcClService.getAcre(acReParams, mergeRow.getInt("lau_type"));
                    DataRow updatePrjParams = new DataRowImpl();
                    updatePrjParams.setObject("old_org_code", mergeRow.getObject("org_code"));
                    updatePrjParams.setObject("old_cl_code", mergeRow.getObject("cl_code"));
                    updatePrjParams.setObject("old_seq", clPrjRow.getObject("seq"));
                    // Acceptance and rejection numbers change only when a rejection number comes
                    // back.
                    if (acReResult.existsAndNotEmpty("spl_re")) {
                        updatePrjParams.setObject("old_spl_ac", clPrjRow.getObject("spl_ac"));
                        updatePrjParams.setObject("old_spl_re", clPrjRow.getObject("spl_re"));
                        updatePrjParams.setObject("spl_ac", acReResult.getObject("spl_ac"));
                        updatePrjParams.setObject("spl_re", acReResult.getObject("spl_re"));
                    }
                    updatePrjParams.setObject("old_spl_sqty", clPrjRow.getObject("spl_sqty"));
                    // Sample quantity falls back to 1 when getAcre returns none.
                    updatePrjParams.setObject("spl_sqty", DataRowUtils.getObjectOrOldDef(acReResult, "spl_sqty", BigDecimal.ONE));
                    if (acReResult.existsAndNotEmpty("qc_kvalue")) {
                        updatePrjParams.setObject("old_qc_kvalue", clPrjRow.getObject("qc_kvalue"));
                        updatePrjParams.setObject("qc_kvalue", acReResult.getObject("qc_kvalue"));
                    }
                    if (acReResult.existsAndNotEmpty("qc_fvalue")) {
                        updatePrjParams.setObject("old_qc_fvalue", clPrjRow.getObject("qc_fvalue"));
                        updatePrjParams.setObject("qc_fvalue", acReResult.getObject("qc_fvalue"));
                    }
                    updatePrjTable.add((DataRowImpl) updatePrjParams);
                }
                // Skipped when the merged record has no plan rows.
                if (updatePrjTable.isNotEmpty()) {
                    this.masterDaoHelper.updateTable("qc_cl_prj", updatePrjTable.getRows());
                }

                // 4.插入系统日志
                this.insertLog(mergeRow, updateClParams, this.messageHelper.get("common.ui.button.submit"));
            }
        });

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete, result:[{}]", "saveInspectByIsc()", CoreUtils.objectToJson(result));
        }
        // Returned rows carry the cl_code of the record actually used.
        return clTable;
    }

    /**
     * 一次性对内单 校验数据
     *
     * @param params org_code,mtrl_code,lpns
     */
    public void checkInspectByOqc(DataRow params) {
        // Builds one lau_type 8 header per SKU group, requiring customer and document numbers.
        // Unlike the OVC and ISC checks it does no stock-take lock check and keeps no
        // qlty_stat_old, and it calls the OQC check hook once per group.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "checkInspectByOqc()", CoreUtils.objectToJson(params));
        }

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "cust_code", 3L);
        checkHelper.checkParams(params, "sd_trx_code", 3L);
        // cust_code and sd_trx_code are mandatory in this flow, and every group header takes the
        // same document number.
        checkHelper.checkParams(params, "lpns", 3L);

        // 2.声明变量
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        DataTable lpns = params.getObject("lpns", DataTable.class);

        // 3.封装数据
        DataTable clTable = new DataTable();
        // Groups by package sku_code, with an empty string for packages without one.
        Map<String, List<DataRowImpl>> groupMap = lpns.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOldDef(e, "sku_code", "")));
        groupMap.forEach((k, v) -> {
            DataRow qcClRow = DataRowImpl.create();
            qcClRow.setString("org_code", orgCode);
            qcClRow.setString("mtrl_code", mtrlCode);
            // 设置质检单编号的唯一性
            DataRow paramsCode = new DataRowImpl();
            paramsCode.setString("org_code", params.getString("org_code"));
            paramsCode.setString("dn_rule_code", "QC_CL_CODE");
            qcClRow.setString("cl_code", bsService.createCode(paramsCode));
            qcClRow.setNumeric("sd_mqty", BigDecimal.ZERO);
            qcClRow.setString("sd_trx_code", params.getString("sd_trx_code"));
            // is_urgent defaults to n and is replaced only when the caller supplies a non-empty
            // value.
            qcClRow.setString("is_urgent", "n");
            if (params.existsAndNotEmpty("cust_code")) {
                qcClRow.setString("cust_code", params.getString("cust_code"));
            }
            if (params.existsAndNotEmpty("is_urgent")) {
                qcClRow.setString("is_urgent", params.getString("is_urgent"));
            }
            if (params.existsAndNotEmpty("sku_code")) {
                qcClRow.setString("sku_code", params.getString("sku_code"));
            }
            if (params.existsAndNotEmpty("lotno")) {
                qcClRow.setString("lotno", params.getString("lotno"));
            }

            // 取lpn信息
            DataTable clLpns = new DataTable();
            DataRow skuRow = DataRowImpl.create();
            DataRow lotRow = DataRowImpl.create();
            if (CollectionUtils.isNotEmpty(v)) {
                v.forEach(d -> {
                    DataRow lpnRow = DataRowImpl.create();
                    lpnRow.setString("org_code", orgCode);
                    lpnRow.setString("cl_code", qcClRow.getString("cl_code"));
                    // Package numbering restarts at 1 in each group.
                    lpnRow.setLong("seq", clLpns.size() + 1);
                    // lpn_id is optional here, unlike the OVC and ISC flows, which copy it from
                    // every package.
                    if (d.existsAndNotEmpty("lpn_id")) {
                        lpnRow.setString("lpn_id", d.getString("lpn_id"));
                    }
                    lpnRow.setNumeric("lpn_qty", d.getNumeric("lpn_qty"));
                    // Header sd_mqty accumulates the group's package quantities from zero.
                    qcClRow.setNumeric("sd_mqty", NumberUtils.add(qcClRow.getNumeric("sd_mqty"), d.getNumeric("lpn_qty")));
                    lpnRow.setNumeric("init_lqty", d.getNumeric("lpn_qty"));
                    if (d.existsAndNotEmpty("lpn")) {
                        lpnRow.setString("lpn", d.getString("lpn"));
                        // When ext_lpn equals lpn, the stored lpn becomes a generated QCEXT value
                        // and ext_lpn keeps the original.
                        if (d.existsAndNotEmpty("ext_lpn") && Objects.equals(d.getString("ext_lpn"), d.getString("lpn"))) {
                            lpnRow.setString("lpn", EXT_LPN_PREFIX + this.uuidHelper.next());
                        }
                    } else if (d.existsAndNotEmpty("ext_lpn")) {
                        lpnRow.setString("lpn", EXT_LPN_PREFIX + this.uuidHelper.next());
                    }
                    if (d.existsAndNotEmpty("sku_code")) {
                        lpnRow.setString("sku_code", d.getString("sku_code"));
                        skuRow.setString(d.getString("sku_code"), d.getString("sku_code"));
                    }
                    if (d.existsAndNotEmpty("ext_lpn")) {
                        lpnRow.setString("ext_lpn", d.getString("ext_lpn"));
                    }
                    if (d.existsAndNotEmpty("lotno")) {
                        lpnRow.setString("lotno", d.getString("lotno"));
                        lotRow.setString(d.getString("lotno"), d.getString("lotno"));
                    }
                    // ext_seq is copied as given, with no fallback to lpn_id.
                    lpnRow.setString("ext_seq", d.getString("ext_seq"));
                    lpnRow.setInt("lpn_rs", 0);
                    lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("sng_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("tspl_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("sam_qty", BigDecimal.ZERO);
                    lpnRow.setInt("tspl_pack_cnt", 0);
                    clLpns.add((DataRowImpl) lpnRow);
                });
            }
            qcClRow.setObject("qc_cl_lpn", clLpns);
            qcClRow.setString("is_sts_qc", "n");
            qcClRow.setInt("cl_rs", 0);
            qcClRow.setInt("cl_stat", 0);
            qcClRow.setInt("tspl_stat", 0);

            // 4.取sku_code
            if (qcClRow.notExistsOrIsEmpty("sku_code") && skuRow.size() == 1) {
                qcClRow.setString("sku_code", (String) skuRow.asMap().values().stream().findFirst().get());
            }

            //5.取lotno
            if (qcClRow.notExistsOrIsEmpty("lotno") && lotRow.size() == 1) {
                qcClRow.setString("lotno", (String) lotRow.asMap().values().stream().findFirst().get());
            }

            // 6.取方案数据
            DataRow qcClPrjParams = DataRowImpl.create();
            qcClPrjParams.setString("org_code", orgCode);
            qcClPrjParams.setString("mtrl_code", mtrlCode);
            if (qcClRow.existsAndNotEmpty("sku_code")) {
                qcClPrjParams.setString("sku_code", qcClRow.getString("sku_code"));
            }
            // Plans are fetched with type 8.
            qcClRow.setObject("qc_cl_prj", qcClService.getPrjData(qcClPrjParams, 8));
            qcClRow.setString("out_system_push", "y");
            // 7.校验质检单
            qcClService.checkQcCl(qcClRow, 8, "insert");

            // 8.方案数据设置质检单号
            DataTable qcPrjs = qcClRow.getObject("qc_cl_prj", DataTable.class);
            if (qcPrjs.isNotEmpty()) {
                qcPrjs.forEach(d -> {
                    d.setString("cl_code", qcClRow.getString("cl_code"));
                });
            }

            // 9.qcOQCSdclCheckForApi拦截
            checkHelper.checkCustomInterfaceCall(() -> {
                // The hook runs once per group and overwrites cl_code in the shared params each
                // time, so after the loop params holds the code of the last group processed.
                params.setString("cl_code", qcClRow.getString("cl_code"));
                qcServiceIntercept.qcOQCSdclCheckForApi(params);
            });

            DataTable lpnsTable = new DataTable();
            // Original group rows are kept on the header under lpns.
            lpnsTable.addRows(v);
            qcClRow.setObject("lpns", lpnsTable);

            clTable.add((DataRowImpl) qcClRow);
        });

        // Staged list for saveInspectByOqc.
        params.setObject("qc_cl_table", clTable);
    }

    /**
     * 一次性对内单 保存数据
     *
     * @param params qc_cl质检单列表数据
     */
    @MasterTransactional
    public DataTable saveInspectByOqc(DataRow params) {
        // Merge-or-insert per staged lau_type 8 header. Newly inserted headers follow the bsp087
        // policy: exempt ones may be confirmed directly, and others are submitted. Merged headers
        // are reported as not exempt and not audited. After each header the OQC save hook runs
        // with that header's code.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "saveInspectByOqc()", CoreUtils.objectToJson(params));
        }
        // result is shared by all loop iterations; only the insert path writes to it, and each
        // such header copies its values back onto its own row.
        DataRow result = DataRowImpl.create();

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "cust_code", 3L);
        checkHelper.checkParams(params, "sd_trx_code", 3L);
        checkHelper.checkParams(params, "lpns", 3L);

        DataTable clTable = params.getObject("qc_cl_table", DataTable.class);
        clTable.forEach(d -> {

            // 1.判断是否已经有数据，有则更新，无则插入
            String sql = "select org_code,cl_code,lau_type,mtrl_code,sd_mqty,pack_cnt,qc_lev105e,qc_lev1916,sku_code,lotno from qc_cl where lau_type = 8 and cl_stat in " +
                    "(0,1) and org_code = :org_code and mtrl_code = :mtrl_code";
            DataRow selectParams = new DataRowImpl();
            selectParams.setString("org_code", d.getString("org_code"));
            selectParams.setString("mtrl_code", d.getString("mtrl_code"));
            // SKU must match exactly, or be null on both sides.
            if (d.existsAndNotEmpty("sku_code")) {
                sql += " and sku_code = :sku_code";
                selectParams.setString("sku_code", d.getString("sku_code"));
            } else {
                sql += " and sku_code is null";
            }
            // With a document number the match is narrowed to that document; without one there is
            // no document condition at all, so any open record for the same material and SKU
            // qualifies.
            if (d.existsAndNotEmpty("sd_trx_code")) {
                sql += " and sd_trx_code = :sd_trx_code";
                selectParams.setString("sd_trx_code", d.getString("sd_trx_code"));
            }
            sql += " order by created_date asc";
            DataTable clMergeTable = this.masterDaoHelper.select(sql, selectParams);
            if (clMergeTable.isEmpty()) {

                // 2.不存在则插入
                this.masterDaoHelper.insertTable("qc_cl", d);
                this.masterDaoHelper.insertTable("qc_cl_prj", d.getObject("qc_cl_prj", DataTable.class));
                this.masterDaoHelper.insertTable("qc_cl_lpn", d.getObject("qc_cl_lpn", DataTable.class));
                result.setString("is_sts_qc", d.getString("is_sts_qc"));
                result.setString("is_audit", "n");
                // 2.1按策略提交
                String stsQcNeedAuditPrm = this.bsOrgPrmService.getString(DataRowUtils.getStringOrOld(d, "org_code"), "bsp087", false);

                boolean stsQcNeedAudit = true;
                if (!BsUtils.includeElement(stsQcNeedAuditPrm, new Object[]{8})) {
                    stsQcNeedAudit = false;
                }
                // 2.1.1免检单的不需要提交和确认
                if (Objects.equals(d.getString("is_sts_qc"), "y") && !stsQcNeedAudit) {

                    result.setString("is_audit", "y");
                    confirmClForStsQc(d);
                } else {

                    qcClService.submitRow(d, 8);
                }

                // The policy outcome is copied onto the staged row so the returned table reports
                // it per header.
                d.setString("is_sts_qc", result.getString("is_sts_qc"));
                d.setString("is_audit", result.getString("is_audit"));
            } else {
                // 3.存在则更新
                DataRow mergeRow = clMergeTable.get(0);
                // Merged headers take the existing code and are marked n for both exempt and
                // audited, whatever the check stage set.
                d.setString("cl_code", mergeRow.getString("cl_code"));
                d.setString("is_sts_qc", "n");
                d.setString("is_audit", "n");
                DataTable clLpns = d.getObject("qc_cl_lpn", DataTable.class);
                // 3.1更新质检单
                DataRow updateClParams = new DataRowImpl();
                updateClParams.setObject("old_org_code", mergeRow.getObject("org_code"));
                updateClParams.setObject("old_cl_code", mergeRow.getObject("cl_code"));
                updateClParams.setObject("old_sd_mqty", mergeRow.getObject("sd_mqty"));
                updateClParams.setObject("old_pack_cnt", mergeRow.getObject("pack_cnt"));
                // Existing quantity plus the staged sum; package count grows by the number of
                // staged packages.
                updateClParams.setObject("sd_mqty", NumberUtils.add(mergeRow.getNumeric("sd_mqty"), d.getNumeric("sd_mqty")));
                updateClParams.setObject("pack_cnt", mergeRow.getLong("pack_cnt") + clLpns.size());
                this.masterDaoHelper.updateTable("qc_cl", updateClParams);

                // 3.2qc_cl_lpn的seq递增时取数据库中的最大seq
                long seq = 0;
                String sqlSeq = "select max(seq) as count from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code ";
                DataRow seqParams = DataRowImpl.create();
                seqParams.setString("org_code", mergeRow.getString("org_code"));
                seqParams.setString("cl_code", mergeRow.getString("cl_code"));
                // Highest stored seq of the merged record; numbering starts at 1 when selectOne
                // returns nothing.
                DataRow countRow = this.masterDaoHelper.selectOne(sqlSeq, seqParams);
                if (null != countRow) {
                    seq = countRow.getLong("count");
                }
                for (int i = 0; i < clLpns.size(); i++) {
                    // Appended packages get consecutive seq values after the stored maximum and
                    // the merged code.
                    clLpns.get(i).setLong("seq", seq += 1);
                    clLpns.get(i).setString("cl_code", mergeRow.getString("cl_code"));
                }
                this.masterDaoHelper.insertTable("qc_cl_lpn", clLpns);

                // 3.3查询qc_cl_prj
                sql = "select qc_cl_prj.org_code,qc_cl_prj.cl_code,qc_cl_prj.seq,qc_cl_prj.spl_prj_code,qc_cl_prj.spl_sch_code,qc_cl_prj.spl_lev,qc_cl_prj.aql,qc_cl_prj.spl_sqty,qc_cl_prj.spl_ac," +
                        "qc_cl_prj.spl_re,qc_cl_prj.spl_tool_code,qc_cl_prj.val_src_type,qc_cl_prj.spl_std,qc_cl_prj.spl_count,qc_cl_prj.qc_value,qc_cl_prj.spl_ngqty,qc_cl_prj.spl_item_rs,qc_cl_prj" +
                        ".sub_mtrl_code, qc_spl_sch.spl_sch_type \nfrom qc_cl_prj \ninner join qc_spl_sch on qc_cl_prj.org_code = qc_spl_sch.org_code and qc_cl_prj.spl_sch_code = qc_spl_sch.spl_sch_code  " +
                        "\nwhere qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code";
                selectParams = new DataRowImpl();
                selectParams.setString("org_code", d.getString("org_code"));
                selectParams.setString("cl_code", mergeRow.getString("cl_code"));
                // Existing plan rows of the merged record, joined with their scheme types.
                DataTable clPrjs = this.masterDaoHelper.select(sql, selectParams);

                // 3.4更新qc_cl_prj
                DataTable updatePrjTable = new DataTable();
                for (DataRow clPrjRow : clPrjs.getRows()) {
                    DataRow qcSplSchParam = DataRowImpl.create();
                    qcSplSchParam.setObject("org_code", clPrjRow.getObject("org_code"));
                    qcSplSchParam.setObject("spl_sch_code", clPrjRow.getObject("spl_sch_code"));
                    // The scheme row is fetched in mode 1 for its code and type.
                    DataRow qcSplSchRow = this.checkHelper.checkData("qc_spl_sch", qcSplSchParam, 1);

                    Params acReParams = Params.create();
                    acReParams.setObject("org_code", clPrjRow.getObject("org_code"));
                    acReParams.setObject("mtrl_code", mergeRow.getString("mtrl_code"));
                    acReParams.setObject("spl_prj_code", clPrjRow.getObject("spl_prj_code"));
                    acReParams.setObject("spl_sch_code", qcSplSchRow.getObject("spl_sch_code"));
                    acReParams.setObject("spl_sch_type", qcSplSchRow.getObject("spl_sch_type"));
                    // getAcre is asked for figures based on the combined quantity.
                    acReParams.setObject("sd_mqty", NumberUtils.add(mergeRow.getNumeric("sd_mqty"), d.getNumeric("sd_mqty")));
                    acReParams.setObject("spl_lev", clPrjRow.getObject("spl_lev"));
                    acReParams.setObject("aql", clPrjRow.getObject("aql"));
                    acReParams.setObject("qc_lev105e", mergeRow.getObject("qc_lev105e"));
                    acReParams.setObject("qc_lev1916", mergeRow.getObject("qc_lev1916"));

                    DataRow acReResult = qcClService.getAcre(acReParams, mergeRow.getInt("lau_type"));
                    DataRow updatePrjParams = new DataRowImpl();
                    updatePrjParams.setObject("old_org_code", mergeRow.getObject("org_code"));
                    updatePrjParams.setObject("old_cl_code", mergeRow.getObject("cl_code"));
                    updatePrjParams.setObject("old_seq", clPrjRow.getObject("seq"));
                    // ac and re change only when a rejection number is returned.
                    if (acReResult.existsAndNotEmpty("spl_re")) {
                        updatePrjParams.setObject("old_spl_ac", clPrjRow.getObject("spl_ac"));
                        updatePrjParams.setObject("old_spl_re", clPrjRow.getObject("spl_re"));
                        updatePrjParams.setObject("spl_ac", acReResult.getObject("spl_ac"));
                        updatePrjParams.setObject("spl_re", acReResult.getObject("spl_re"));
                    }
                    updatePrjParams.setObject("old_spl_sqty", clPrjRow.getObject("spl_sqty"));
                    // Defaults to 1 when no sample quantity comes back.
                    updatePrjParams.setObject("spl_sqty", DataRowUtils.getObjectOrOldDef(acReResult, "spl_sqty", BigDecimal.ONE));
                    if (acReResult.existsAndNotEmpty("qc_kvalue")) {
                        updatePrjParams.setObject("old_qc_kvalue", clPrjRow.getObject("qc_kvalue"));
                        updatePrjParams.setObject("qc_kvalue", acReResult.getObject("qc_kvalue"));
                    }
                    if (acReResult.existsAndNotEmpty("qc_fvalue")) {
                        updatePrjParams.setObject("old_qc_fvalue", clPrjRow.getObject("qc_fvalue"));
                        updatePrjParams.setObject("qc_fvalue", acReResult.getObject("qc_fvalue"));
                    }
                    updatePrjTable.add((DataRowImpl) updatePrjParams);
                }
                // One batch update, skipped when there are no plan rows.
                if (updatePrjTable.isNotEmpty()) {
                    this.masterDaoHelper.updateTable("qc_cl_prj", updatePrjTable.getRows());
                }

                // 4.插入系统日志
                this.insertLog(mergeRow, updateClParams, this.messageHelper.get("common.ui.button.submit"));
            }

            // 5.qcOQCSdclSaveForApi拦截
            checkHelper.checkCustomInterfaceCall(() -> {
                // Both branches yield the same value, because the merge path has already copied
                // the merged code into d.
                if (clMergeTable.isEmpty()) {
                    params.setString("cl_code", d.getString("cl_code"));
                } else {
                    params.setString("cl_code", clMergeTable.get(0).getString("cl_code"));
                }
                // The hook sees the caller's params with this header's code; with several groups
                // it is called once per header.
                qcServiceIntercept.qcOQCSdclSaveForApi(params);
            });
        });

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete, result:[{}]", "saveInspectByOqc()", CoreUtils.objectToJson(result));
        }

        // Returned rows include cl_code, is_sts_qc and is_audit for each header.
        return clTable;
    }

    /**
     * 一次性外送质检单 校验数据
     *
     * @param params org_code,mtrl_code,lpns
     */
    public void checkInspectByOutQc(DataRow params) {
        // Builds one lau_type 11 header per SKU group. sd_trx_code is mandatory and cust_code is
        // optional. There is no lock check and no hook; the headers are staged as qc_cl_table.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "checkInspectByOutQc()", CoreUtils.objectToJson(params));
        }

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "sd_trx_code", 3L);
        checkHelper.checkParams(params, "lpns", 3L);

        // 2.声明变量
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        DataTable lpns = params.getObject("lpns", DataTable.class);

        // 3.封装数据
        DataTable clTable = new DataTable();
        // Same SKU grouping as the other list flows; packages without a SKU form one group.
        Map<String, List<DataRowImpl>> groupMap = lpns.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOldDef(e, "sku_code", "")));
        groupMap.forEach((k, v) -> {
            DataRow qcClRow = DataRowImpl.create();
            qcClRow.setString("org_code", orgCode);
            qcClRow.setString("mtrl_code", mtrlCode);
            // 设置质检单编号的唯一性
            DataRow paramsCode = new DataRowImpl();
            paramsCode.setString("org_code", params.getString("org_code"));
            paramsCode.setString("dn_rule_code", "QC_CL_CODE");
            // One code per group, allocated before any package row so that the rows can copy it.
            qcClRow.setString("cl_code", bsService.createCode(paramsCode));
            qcClRow.setNumeric("sd_mqty", BigDecimal.ZERO);
            qcClRow.setString("sd_trx_code", params.getString("sd_trx_code"));
            qcClRow.setString("is_urgent", "n");
            if (params.existsAndNotEmpty("cust_code")) {
                qcClRow.setString("cust_code", params.getString("cust_code"));
            }
            if (params.existsAndNotEmpty("is_urgent")) {
                qcClRow.setString("is_urgent", params.getString("is_urgent"));
            }
            if (params.existsAndNotEmpty("sku_code")) {
                qcClRow.setString("sku_code", params.getString("sku_code"));
            }
            if (params.existsAndNotEmpty("lotno")) {
                qcClRow.setString("lotno", params.getString("lotno"));
            }

            // 取lpn信息
            DataTable clLpns = new DataTable();
            DataRow skuRow = DataRowImpl.create();
            DataRow lotRow = DataRowImpl.create();
            if (CollectionUtils.isNotEmpty(v)) {
                v.forEach(d -> {
                    DataRow lpnRow = DataRowImpl.create();
                    lpnRow.setString("org_code", orgCode);
                    lpnRow.setString("cl_code", qcClRow.getString("cl_code"));
                    // seq counts from 1 within each group.
                    lpnRow.setLong("seq", clLpns.size() + 1);
                    if (d.existsAndNotEmpty("lpn_id")) {
                        lpnRow.setString("lpn_id", d.getString("lpn_id"));
                    }
                    lpnRow.setNumeric("lpn_qty", d.getNumeric("lpn_qty"));
                    // Header quantity is the group's package sum; a single package of 9 gives 9.
                    qcClRow.setNumeric("sd_mqty", NumberUtils.add(qcClRow.getNumeric("sd_mqty"), d.getNumeric("lpn_qty")));
                    lpnRow.setNumeric("init_lqty", d.getNumeric("lpn_qty"));
                    if (d.existsAndNotEmpty("lpn")) {
                        lpnRow.setString("lpn", d.getString("lpn"));
                        // An lpn equal to its ext_lpn is replaced by a generated QCEXT value,
                        // keeping the original in ext_lpn.
                        if (d.existsAndNotEmpty("ext_lpn") && Objects.equals(d.getString("ext_lpn"), d.getString("lpn"))) {
                            lpnRow.setString("lpn", EXT_LPN_PREFIX + this.uuidHelper.next());
                        }
                    } else if (d.existsAndNotEmpty("ext_lpn")) {
                        lpnRow.setString("lpn", EXT_LPN_PREFIX + this.uuidHelper.next());
                    }
                    if (d.existsAndNotEmpty("sku_code")) {
                        lpnRow.setString("sku_code", d.getString("sku_code"));
                        skuRow.setString(d.getString("sku_code"), d.getString("sku_code"));
                    }
                    if (d.existsAndNotEmpty("ext_lpn")) {
                        lpnRow.setString("ext_lpn", d.getString("ext_lpn"));
                    }
                    if (d.existsAndNotEmpty("lotno")) {
                        lpnRow.setString("lotno", d.getString("lotno"));
                        lotRow.setString(d.getString("lotno"), d.getString("lotno"));
                    }
                    // ext_seq copied as given; absent values stay absent.
                    lpnRow.setString("ext_seq", d.getString("ext_seq"));
                    lpnRow.setInt("lpn_rs", 0);
                    lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("sng_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("tspl_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("sam_qty", BigDecimal.ZERO);
                    lpnRow.setInt("tspl_pack_cnt", 0);
                    clLpns.add((DataRowImpl) lpnRow);
                });
            }
            qcClRow.setObject("qc_cl_lpn", clLpns);
            qcClRow.setString("is_sts_qc", "n");
            qcClRow.setInt("cl_rs", 0);
            qcClRow.setInt("cl_stat", 0);
            // Header defaults: not exempt, not MRB, tspl_ctrl 2, statuses zero.
            qcClRow.setString("is_mrb", "n");
            qcClRow.setInt("tspl_ctrl", 2);
            qcClRow.setInt("tspl_stat", 0);

            // 4.取sku_code
            if (qcClRow.notExistsOrIsEmpty("sku_code") && skuRow.size() == 1) {
                qcClRow.setString("sku_code", (String) skuRow.asMap().values().stream().findFirst().get());
            }

            //5.取lotno
            if (qcClRow.notExistsOrIsEmpty("lotno") && lotRow.size() == 1) {
                qcClRow.setString("lotno", (String) lotRow.asMap().values().stream().findFirst().get());
            }

            // 6.取方案数据
            DataRow qcClPrjParams = DataRowImpl.create();
            qcClPrjParams.setString("org_code", orgCode);
            qcClPrjParams.setString("mtrl_code", mtrlCode);
            if (qcClRow.existsAndNotEmpty("sku_code")) {
                qcClPrjParams.setString("sku_code", qcClRow.getString("sku_code"));
            }
            // Plans are fetched with type 11 using the final SKU.
            qcClRow.setObject("qc_cl_prj", qcClService.getPrjData(qcClPrjParams, 11));
            qcClRow.setString("out_system_push", "y");
            // 7.校验质检单
            qcClService.checkQcCl(qcClRow, 11, "insert");

            // 8.方案数据设置质检单号
            DataTable qcPrjs = qcClRow.getObject("qc_cl_prj", DataTable.class);
            if (qcPrjs.isNotEmpty()) {
                qcPrjs.forEach(d -> {
                    d.setString("cl_code", qcClRow.getString("cl_code"));
                });
            }

            DataTable lpnsTable = new DataTable();
            // The group's input rows stay on the header as lpns.
            lpnsTable.addRows(v);
            qcClRow.setObject("lpns", lpnsTable);

            clTable.add((DataRowImpl) qcClRow);
        });

        // Staged for saveInspectByOutQc.
        params.setObject("qc_cl_table", clTable);
    }

    /**
     * 一次性外送/委外单 保存数据
     *
     * @param params qc_cl质检单列表数据
     */
    @MasterTransactional
    public DataTable saveInspectByOutQc(DataRow params) {
        // Merge-or-insert per staged lau_type 11 header, with the bsp087 policy on inserts. The
        // exempt-without-audit path here only marks is_audit y; it calls neither confirmClForStsQc
        // nor submitRow.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "saveInspectByOutQc()", CoreUtils.objectToJson(params));
        }
        DataRow result = DataRowImpl.create();

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "sd_trx_code", 3L);
        checkHelper.checkParams(params, "lpns", 3L);

        DataTable clTable = params.getObject("qc_cl_table", DataTable.class);
        clTable.forEach(d -> {

            // 1.判断是否已经有数据，有则更新，无则插入
            String sql = "select org_code,cl_code,lau_type,mtrl_code,sd_mqty,pack_cnt,qc_lev105e,qc_lev1916,sku_code,lotno from qc_cl where lau_type = 11 and cl_stat in " +
                    "(0,1) and org_code = :org_code and mtrl_code = :mtrl_code";
            DataRow selectParams = new DataRowImpl();
            selectParams.setString("org_code", d.getString("org_code"));
            selectParams.setString("mtrl_code", d.getString("mtrl_code"));
            // SKU match is exact, or null when the header has none.
            if (d.existsAndNotEmpty("sku_code")) {
                sql += " and sku_code = :sku_code";
                selectParams.setString("sku_code", d.getString("sku_code"));
            } else {
                sql += " and sku_code is null";
            }
            // Document filter applies only when sd_trx_code is present; otherwise any document
            // matches.
            if (d.existsAndNotEmpty("sd_trx_code")) {
                sql += " and sd_trx_code = :sd_trx_code";
                selectParams.setString("sd_trx_code", d.getString("sd_trx_code"));
            }
            sql += " order by created_date asc";
            DataTable clMergeTable = this.masterDaoHelper.select(sql, selectParams);
            if (clMergeTable.isEmpty()) {

                // 2.不存在则插入
                this.masterDaoHelper.insertTable("qc_cl", d);
                this.masterDaoHelper.insertTable("qc_cl_prj", d.getObject("qc_cl_prj", DataTable.class));
                this.masterDaoHelper.insertTable("qc_cl_lpn", d.getObject("qc_cl_lpn", DataTable.class));
                result.setString("is_sts_qc", d.getString("is_sts_qc"));
                result.setString("is_audit", "n");
                // 2.1按策略提交
                String stsQcNeedAuditPrm = this.bsOrgPrmService.getString(DataRowUtils.getStringOrOld(d, "org_code"), "bsp087", false);

                boolean stsQcNeedAudit = true;
                if (!BsUtils.includeElement(stsQcNeedAuditPrm, new Object[]{11})) {
                    stsQcNeedAudit = false;
                }
                // 2.1.1免检单的不需要提交和确认
                if (Objects.equals(d.getString("is_sts_qc"), "y") && !stsQcNeedAudit) {

                    result.setString("is_audit", "y");
                } else {
                    qcClService.submitRow(d, 11);
                }

                // The decision is stored back on the staged row for the caller.
                d.setString("is_sts_qc", result.getString("is_sts_qc"));
                d.setString("is_audit", result.getString("is_audit"));
            } else {
                // 3.存在则更新
                DataRow mergeRow = clMergeTable.get(0);
                // Merged headers are reported as not exempt and not audited.
                d.setString("cl_code", mergeRow.getString("cl_code"));
                d.setString("is_sts_qc", "n");
                d.setString("is_audit", "n");
                DataTable clLpns = d.getObject("qc_cl_lpn", DataTable.class);
                // 3.1更新质检单
                DataRow updateClParams = new DataRowImpl();
                updateClParams.setObject("old_org_code", mergeRow.getObject("org_code"));
                updateClParams.setObject("old_cl_code", mergeRow.getObject("cl_code"));
                updateClParams.setObject("old_sd_mqty", mergeRow.getObject("sd_mqty"));
                updateClParams.setObject("old_pack_cnt", mergeRow.getObject("pack_cnt"));
                // Totals add the staged group's quantity and package count to the stored ones.
                updateClParams.setObject("sd_mqty", NumberUtils.add(mergeRow.getNumeric("sd_mqty"), d.getNumeric("sd_mqty")));
                updateClParams.setObject("pack_cnt", mergeRow.getLong("pack_cnt") + clLpns.size());
                this.masterDaoHelper.updateTable("qc_cl", updateClParams);

                // 3.2qc_cl_lpn的seq递增时取数据库中的最大seq
                long seq = 0;
                String sqlSeq = "select max(seq) as count from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code ";
                DataRow seqParams = DataRowImpl.create();
                seqParams.setString("org_code", mergeRow.getString("org_code"));
                seqParams.setString("cl_code", mergeRow.getString("cl_code"));
                // Starting seq is the stored maximum, or 0 when no row comes back.
                DataRow countRow = this.masterDaoHelper.selectOne(sqlSeq, seqParams);
                if (null != countRow) {
                    seq = countRow.getLong("count");
                }
                for (int i = 0; i < clLpns.size(); i++) {
                    // Appended packages are numbered after the stored ones and reassigned to the
                    // merged code.
                    clLpns.get(i).setLong("seq", seq += 1);
                    clLpns.get(i).setString("cl_code", mergeRow.getString("cl_code"));
                }
                this.masterDaoHelper.insertTable("qc_cl_lpn", clLpns);

                // 3.3查询qc_cl_prj
                sql = "select qc_cl_prj.org_code,qc_cl_prj.cl_code,qc_cl_prj.seq,qc_cl_prj.spl_prj_code,qc_cl_prj.spl_sch_code,qc_cl_prj.spl_lev,qc_cl_prj.aql,qc_cl_prj.spl_sqty,qc_cl_prj.spl_ac," +
                        "qc_cl_prj.spl_re,qc_cl_prj.spl_tool_code,qc_cl_prj.val_src_type,qc_cl_prj.spl_std,qc_cl_prj.spl_count,qc_cl_prj.qc_value,qc_cl_prj.spl_ngqty,qc_cl_prj.spl_item_rs,qc_cl_prj" +
                        ".sub_mtrl_code, qc_spl_sch.spl_sch_type \nfrom qc_cl_prj \ninner join qc_spl_sch on qc_cl_prj.org_code = qc_spl_sch.org_code and qc_cl_prj.spl_sch_code = qc_spl_sch.spl_sch_code  " +
                        "\nwhere qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code";
                selectParams = new DataRowImpl();
                selectParams.setString("org_code", d.getString("org_code"));
                selectParams.setString("cl_code", mergeRow.getString("cl_code"));
                // Only the merged record's plans are updated; staged plans are not inserted on
                // this path.
                DataTable clPrjs = this.masterDaoHelper.select(sql, selectParams);

                // 3.4更新qc_cl_prj
                DataTable updatePrjTable = new DataTable();
                for (DataRow clPrjRow : clPrjs.getRows()) {
                    DataRow qcSplSchParam = DataRowImpl.create();
                    qcSplSchParam.setObject("org_code", clPrjRow.getObject("org_code"));
                    qcSplSchParam.setObject("spl_sch_code", clPrjRow.getObject("spl_sch_code"));
                    // The scheme row is read in mode 1 to supply code and type to getAcre.
                    DataRow qcSplSchRow = this.checkHelper.checkData("qc_spl_sch", qcSplSchParam, 1);

                    Params acReParams = Params.create();
                    acReParams.setObject("org_code", clPrjRow.getObject("org_code"));
                    acReParams.setObject("mtrl_code", mergeRow.getString("mtrl_code"));
                    acReParams.setObject("spl_prj_code", clPrjRow.getObject("spl_prj_code"));
                    acReParams.setObject("spl_sch_code", qcSplSchRow.getObject("spl_sch_code"));
                    acReParams.setObject("spl_sch_type", qcSplSchRow.getObject("spl_sch_type"));
                    // The combined quantity drives the recomputed sampling figures.
                    acReParams.setObject("sd_mqty", NumberUtils.add(mergeRow.getNumeric("sd_mqty"), d.getNumeric("sd_mqty")));
                    acReParams.setObject("spl_lev", clPrjRow.getObject("spl_lev"));
                    acReParams.setObject("aql", clPrjRow.getObject("aql"));
                    acReParams.setObject("qc_lev105e", mergeRow.getObject("qc_lev105e"));
                    acReParams.setObject("qc_lev1916", mergeRow.getObject("qc_lev1916"));

                    DataRow acReResult = qcClService.getAcre(acReParams, mergeRow.getInt("lau_type"));
                    DataRow updatePrjParams = new DataRowImpl();
                    updatePrjParams.setObject("old_org_code", mergeRow.getObject("org_code"));
                    updatePrjParams.setObject("old_cl_code", mergeRow.getObject("cl_code"));
                    updatePrjParams.setObject("old_seq", clPrjRow.getObject("seq"));
                    // Acceptance values are replaced only when getAcre returns a rejection number.
                    if (acReResult.existsAndNotEmpty("spl_re")) {
                        updatePrjParams.setObject("old_spl_ac", clPrjRow.getObject("spl_ac"));
                        updatePrjParams.setObject("old_spl_re", clPrjRow.getObject("spl_re"));
                        updatePrjParams.setObject("spl_ac", acReResult.getObject("spl_ac"));
                        updatePrjParams.setObject("spl_re", acReResult.getObject("spl_re"));
                    }
                    updatePrjParams.setObject("old_spl_sqty", clPrjRow.getObject("spl_sqty"));
                    // Missing sample quantity becomes 1.
                    updatePrjParams.setObject("spl_sqty", DataRowUtils.getObjectOrOldDef(acReResult, "spl_sqty", BigDecimal.ONE));
                    if (acReResult.existsAndNotEmpty("qc_kvalue")) {
                        updatePrjParams.setObject("old_qc_kvalue", clPrjRow.getObject("qc_kvalue"));
                        updatePrjParams.setObject("qc_kvalue", acReResult.getObject("qc_kvalue"));
                    }
                    if (acReResult.existsAndNotEmpty("qc_fvalue")) {
                        updatePrjParams.setObject("old_qc_fvalue", clPrjRow.getObject("qc_fvalue"));
                        updatePrjParams.setObject("qc_fvalue", acReResult.getObject("qc_fvalue"));
                    }
                    updatePrjTable.add((DataRowImpl) updatePrjParams);
                }
                // Batch update, skipped when no plan rows exist.
                if (updatePrjTable.isNotEmpty()) {
                    this.masterDaoHelper.updateTable("qc_cl_prj", updatePrjTable.getRows());
                }

                // 4.插入系统日志
                this.insertLog(mergeRow, updateClParams, this.messageHelper.get("common.ui.button.submit"));
            }
        });

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete, result:[{}]", "saveInspectByOutQc()", CoreUtils.objectToJson(result));
        }

        // Returned rows identify the record used and the policy outcome of each inserted header.
        return clTable;
    }

    /**
     * 一次性退货质检单 校验数据
     *
     * @param params org_code,mtrl_code,lpns
     */
    public void checkInspectByReturnMtrlQc(DataRow params) {
        // Builds one lau_type 10 header per SKU group, with sd_trx_code mandatory. Unlike the OVC,
        // ISC, OQC and external flows, a package whose lpn equals its ext_lpn keeps its own lpn.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "checkInspectByReturnMtrlQc()", CoreUtils.objectToJson(params));
        }

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "sd_trx_code", 3L);
        checkHelper.checkParams(params, "lpns", 3L);

        // 2.声明变量
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        DataTable lpns = params.getObject("lpns", DataTable.class);

        // 3.封装数据
        DataTable clTable = new DataTable();
        // Packages are grouped by SKU, with an empty-string group for packages without one.
        Map<String, List<DataRowImpl>> groupMap = lpns.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOldDef(e, "sku_code", "")));
        groupMap.forEach((k, v) -> {
            DataRow qcClRow = DataRowImpl.create();
            qcClRow.setString("org_code", orgCode);
            qcClRow.setString("mtrl_code", mtrlCode);
            // 设置质检单编号的唯一性
            DataRow paramsCode = new DataRowImpl();
            paramsCode.setString("org_code", params.getString("org_code"));
            paramsCode.setString("dn_rule_code", "QC_CL_CODE");
            // Each group gets a fresh code from the QC_CL_CODE rule.
            qcClRow.setString("cl_code", bsService.createCode(paramsCode));
            qcClRow.setNumeric("sd_mqty", BigDecimal.ZERO);
            qcClRow.setString("sd_trx_code", params.getString("sd_trx_code"));
            qcClRow.setString("is_urgent", "n");
            if (params.existsAndNotEmpty("cust_code")) {
                qcClRow.setString("cust_code", params.getString("cust_code"));
            }
            if (params.existsAndNotEmpty("is_urgent")) {
                qcClRow.setString("is_urgent", params.getString("is_urgent"));
            }
            if (params.existsAndNotEmpty("sku_code")) {
                qcClRow.setString("sku_code", params.getString("sku_code"));
            }
            if (params.existsAndNotEmpty("lotno")) {
                qcClRow.setString("lotno", params.getString("lotno"));
            }

            // 取lpn信息
            DataTable clLpns = new DataTable();
            DataRow skuRow = DataRowImpl.create();
            DataRow lotRow = DataRowImpl.create();
            if (CollectionUtils.isNotEmpty(v)) {
                v.forEach(d -> {
                    DataRow lpnRow = DataRowImpl.create();
                    lpnRow.setString("org_code", orgCode);
                    lpnRow.setString("cl_code", qcClRow.getString("cl_code"));
                    // seq restarts at 1 per group.
                    lpnRow.setLong("seq", clLpns.size() + 1);
                    if (d.existsAndNotEmpty("lpn_id")) {
                        lpnRow.setString("lpn_id", d.getString("lpn_id"));
                    }
                    lpnRow.setNumeric("lpn_qty", d.getNumeric("lpn_qty"));
                    // Header sd_mqty sums the group's package quantities.
                    qcClRow.setNumeric("sd_mqty", NumberUtils.add(qcClRow.getNumeric("sd_mqty"), d.getNumeric("lpn_qty")));
                    lpnRow.setNumeric("init_lqty", d.getNumeric("lpn_qty"));
                    // A given lpn is always kept; only packages without lpn but with ext_lpn get a
                    // generated QCEXT value.
                    if (d.existsAndNotEmpty("lpn")) {
                        lpnRow.setString("lpn", d.getString("lpn"));
                    } else if (d.existsAndNotEmpty("ext_lpn")) {
                        lpnRow.setString("lpn", EXT_LPN_PREFIX + this.uuidHelper.next());
                    }
                    if (d.existsAndNotEmpty("sku_code")) {
                        lpnRow.setString("sku_code", d.getString("sku_code"));
                        skuRow.setString(d.getString("sku_code"), d.getString("sku_code"));
                    }
                    if (d.existsAndNotEmpty("ext_lpn")) {
                        lpnRow.setString("ext_lpn", d.getString("ext_lpn"));
                    }
                    if (d.existsAndNotEmpty("lotno")) {
                        lpnRow.setString("lotno", d.getString("lotno"));
                        lotRow.setString(d.getString("lotno"), d.getString("lotno"));
                    }
                    // ext_seq copied without fallback.
                    lpnRow.setString("ext_seq", d.getString("ext_seq"));
                    lpnRow.setInt("lpn_rs", 0);
                    lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("sng_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("tspl_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("sam_qty", BigDecimal.ZERO);
                    lpnRow.setInt("tspl_pack_cnt", 0);
                    clLpns.add((DataRowImpl) lpnRow);
                });
            }
            qcClRow.setObject("qc_cl_lpn", clLpns);
            qcClRow.setString("is_sts_qc", "n");
            qcClRow.setInt("cl_rs", 0);
            qcClRow.setInt("cl_stat", 0);
            qcClRow.setString("is_mrb", "n");
            qcClRow.setInt("tspl_ctrl", 2);
            qcClRow.setInt("tspl_stat", 0);

            // 4.取sku_code
            if (qcClRow.notExistsOrIsEmpty("sku_code") && skuRow.size() == 1) {
                qcClRow.setString("sku_code", (String) skuRow.asMap().values().stream().findFirst().get());
            }

            //5.取lotno
            if (qcClRow.notExistsOrIsEmpty("lotno") && lotRow.size() == 1) {
                qcClRow.setString("lotno", (String) lotRow.asMap().values().stream().findFirst().get());
            }

            // 6.取方案数据
            DataRow qcClPrjParams = DataRowImpl.create();
            qcClPrjParams.setString("org_code", orgCode);
            qcClPrjParams.setString("mtrl_code", mtrlCode);
            if (qcClRow.existsAndNotEmpty("sku_code")) {
                qcClPrjParams.setString("sku_code", qcClRow.getString("sku_code"));
            }
            // Plans are fetched with type 10.
            qcClRow.setObject("qc_cl_prj", qcClService.getPrjData(qcClPrjParams, 10));
            qcClRow.setString("out_system_push", "y");
            // 7.校验质检单
            qcClService.checkQcCl(qcClRow, 10, "insert");

            // 8.方案数据设置质检单号
            DataTable qcPrjs = qcClRow.getObject("qc_cl_prj", DataTable.class);
            if (qcPrjs.isNotEmpty()) {
                qcPrjs.forEach(d -> {
                    d.setString("cl_code", qcClRow.getString("cl_code"));
                });
            }

            DataTable lpnsTable = new DataTable();
            // Original group rows kept on the header as lpns.
            lpnsTable.addRows(v);
            qcClRow.setObject("lpns", lpnsTable);

            clTable.add((DataRowImpl) qcClRow);
        });

        // Staged for saveInspectByReturnMtrlQc.
        params.setObject("qc_cl_table", clTable);
    }

    /**
     * 一次性退货质检单 保存数据
     *
     * @param params qc_cl质检单列表数据
     */
    @MasterTransactional
    public DataTable saveInspectByReturnMtrlQc(DataRow params) {
        // Merge-or-insert for staged lau_type 10 headers, following the same pattern as
        // saveInspectByOutQc: the bsp087 policy on inserts, and appended packages plus recomputed
        // plans on merges.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "saveInspectByReturnMtrlQc()", CoreUtils.objectToJson(params));
        }
        DataRow result = DataRowImpl.create();

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "sd_trx_code", 3L);
        checkHelper.checkParams(params, "lpns", 3L);

        DataTable clTable = params.getObject("qc_cl_table", DataTable.class);
        clTable.forEach(d -> {

            // 1.判断是否已经有数据，有则更新，无则插入
            String sql = "select org_code,cl_code,lau_type,mtrl_code,sd_mqty,pack_cnt,qc_lev105e,qc_lev1916,sku_code,lotno from qc_cl where lau_type = 10 and cl_stat in " +
                    "(0,1) and org_code = :org_code and mtrl_code = :mtrl_code";
            DataRow selectParams = new DataRowImpl();
            selectParams.setString("org_code", d.getString("org_code"));
            selectParams.setString("mtrl_code", d.getString("mtrl_code"));
            // SKU must match exactly, or be null when the header has none.
            if (d.existsAndNotEmpty("sku_code")) {
                sql += " and sku_code = :sku_code";
                selectParams.setString("sku_code", d.getString("sku_code"));
            } else {
                sql += " and sku_code is null";
            }
            // Document filter only when the header carries sd_trx_code.
            if (d.existsAndNotEmpty("sd_trx_code")) {
                sql += " and sd_trx_code = :sd_trx_code";
                selectParams.setString("sd_trx_code", d.getString("sd_trx_code"));
            }
            sql += " order by created_date asc";
            DataTable clMergeTable = this.masterDaoHelper.select(sql, selectParams);
            if (clMergeTable.isEmpty()) {

                // 2.不存在则插入
                this.masterDaoHelper.insertTable("qc_cl", d);
                this.masterDaoHelper.insertTable("qc_cl_prj", d.getObject("qc_cl_prj", DataTable.class));
                this.masterDaoHelper.insertTable("qc_cl_lpn", d.getObject("qc_cl_lpn", DataTable.class));
                result.setString("is_sts_qc", d.getString("is_sts_qc"));
                result.setString("is_audit", "n");
                // 2.1按策略提交
                String stsQcNeedAuditPrm = this.bsOrgPrmService.getString(DataRowUtils.getStringOrOld(d, "org_code"), "bsp087", false);

                boolean stsQcNeedAudit = true;
                if (!BsUtils.includeElement(stsQcNeedAuditPrm, new Object[]{10})) {
                    stsQcNeedAudit = false;
                }
                // 2.1.1免检单的不需要提交和确认
                if (Objects.equals(d.getString("is_sts_qc"), "y") && !stsQcNeedAudit) {

                    result.setString("is_audit", "y");
                } else {
                    qcClService.submitRow(d, 10);
                }

                d.setString("is_sts_qc", result.getString("is_sts_qc"));
                d.setString("is_audit", result.getString("is_audit"));
            } else {
                // 3.存在则更新
                DataRow mergeRow = clMergeTable.get(0);
                // Merged headers report the existing code and n for both flags.
                d.setString("cl_code", mergeRow.getString("cl_code"));
                d.setString("is_sts_qc", "n");
                d.setString("is_audit", "n");
                DataTable clLpns = d.getObject("qc_cl_lpn", DataTable.class);
                // 3.1更新质检单
                DataRow updateClParams = new DataRowImpl();
                updateClParams.setObject("old_org_code", mergeRow.getObject("org_code"));
                updateClParams.setObject("old_cl_code", mergeRow.getObject("cl_code"));
                updateClParams.setObject("old_sd_mqty", mergeRow.getObject("sd_mqty"));
                updateClParams.setObject("old_pack_cnt", mergeRow.getObject("pack_cnt"));
                // Existing quantity plus the staged sum; package count grows by the staged package
                // count.
                updateClParams.setObject("sd_mqty", NumberUtils.add(mergeRow.getNumeric("sd_mqty"), d.getNumeric("sd_mqty")));
                updateClParams.setObject("pack_cnt", mergeRow.getLong("pack_cnt") + clLpns.size());
                this.masterDaoHelper.updateTable("qc_cl", updateClParams);

                // 3.2qc_cl_lpn的seq递增时取数据库中的最大seq
                long seq = 0;
                String sqlSeq = "select max(seq) as count from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code ";
                DataRow seqParams = DataRowImpl.create();
                seqParams.setString("org_code", mergeRow.getString("org_code"));
                seqParams.setString("cl_code", mergeRow.getString("cl_code"));
                // Stored maximum seq, or 0 if no row is returned.
                DataRow countRow = this.masterDaoHelper.selectOne(sqlSeq, seqParams);
                if (null != countRow) {
                    seq = countRow.getLong("count");
                }
                for (int i = 0; i < clLpns.size(); i++) {
                    // New packages continue the sequence under the merged code.
                    clLpns.get(i).setLong("seq", seq += 1);
                    clLpns.get(i).setString("cl_code", mergeRow.getString("cl_code"));
                }
                this.masterDaoHelper.insertTable("qc_cl_lpn", clLpns);

                // 3.3查询qc_cl_prj
                sql = "select qc_cl_prj.org_code,qc_cl_prj.cl_code,qc_cl_prj.seq,qc_cl_prj.spl_prj_code,qc_cl_prj.spl_sch_code,qc_cl_prj.spl_lev,qc_cl_prj.aql,qc_cl_prj.spl_sqty,qc_cl_prj.spl_ac," +
                        "qc_cl_prj.spl_re,qc_cl_prj.spl_tool_code,qc_cl_prj.val_src_type,qc_cl_prj.spl_std,qc_cl_prj.spl_count,qc_cl_prj.qc_value,qc_cl_prj.spl_ngqty,qc_cl_prj.spl_item_rs,qc_cl_prj" +
                        ".sub_mtrl_code, qc_spl_sch.spl_sch_type \nfrom qc_cl_prj \ninner join qc_spl_sch on qc_cl_prj.org_code = qc_spl_sch.org_code and qc_cl_prj.spl_sch_code = qc_spl_sch.spl_sch_code  " +
                        "\nwhere qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code";
                selectParams = new DataRowImpl();
                selectParams.setString("org_code", d.getString("org_code"));
                selectParams.setString("cl_code", mergeRow.getString("cl_code"));
                // Existing plans of the merged record, joined with their schemes.
                DataTable clPrjs = this.masterDaoHelper.select(sql, selectParams);

                // 3.4更新qc_cl_prj
                DataTable updatePrjTable = new DataTable();
                for (DataRow clPrjRow : clPrjs.getRows()) {
                    DataRow qcSplSchParam = DataRowImpl.create();
                    qcSplSchParam.setObject("org_code", clPrjRow.getObject("org_code"));
                    qcSplSchParam.setObject("spl_sch_code", clPrjRow.getObject("spl_sch_code"));
                    // Scheme row fetched in mode 1.
                    DataRow qcSplSchRow = this.checkHelper.checkData("qc_spl_sch", qcSplSchParam, 1);

                    Params acReParams = Params.create();
                    acReParams.setObject("org_code", clPrjRow.getObject("org_code"));
                    acReParams.setObject("mtrl_code", mergeRow.getString("mtrl_code"));
                    acReParams.setObject("spl_prj_code", clPrjRow.getObject("spl_prj_code"));
                    acReParams.setObject("spl_sch_code", qcSplSchRow.getObject("spl_sch_code"));
                    acReParams.setObject("spl_sch_type", qcSplSchRow.getObject("spl_sch_type"));
                    // Combined quantity sent to getAcre.
                    acReParams.setObject("sd_mqty", NumberUtils.add(mergeRow.getNumeric("sd_mqty"), d.getNumeric("sd_mqty")));
                    acReParams.setObject("spl_lev", clPrjRow.getObject("spl_lev"));
                    acReParams.setObject("aql", clPrjRow.getObject("aql"));
                    acReParams.setObject("qc_lev105e", mergeRow.getObject("qc_lev105e"));
                    acReParams.setObject("qc_lev1916", mergeRow.getObject("qc_lev1916"));

                    DataRow acReResult = qcClService.getAcre(acReParams, mergeRow.getInt("lau_type"));
                    DataRow updatePrjParams = new DataRowImpl();
                    updatePrjParams.setObject("old_org_code", mergeRow.getObject("org_code"));
                    updatePrjParams.setObject("old_cl_code", mergeRow.getObject("cl_code"));
                    updatePrjParams.setObject("old_seq", clPrjRow.getObject("seq"));
                    // ac and re are updated only when a rejection number is returned.
                    if (acReResult.existsAndNotEmpty("spl_re")) {
                        updatePrjParams.setObject("old_spl_ac", clPrjRow.getObject("spl_ac"));
                        updatePrjParams.setObject("old_spl_re", clPrjRow.getObject("spl_re"));
                        updatePrjParams.setObject("spl_ac", acReResult.getObject("spl_ac"));
                        updatePrjParams.setObject("spl_re", acReResult.getObject("spl_re"));
                    }
                    updatePrjParams.setObject("old_spl_sqty", clPrjRow.getObject("spl_sqty"));
                    // Sample quantity defaults to 1.
                    updatePrjParams.setObject("spl_sqty", DataRowUtils.getObjectOrOldDef(acReResult, "spl_sqty", BigDecimal.ONE));
                    if (acReResult.existsAndNotEmpty("qc_kvalue")) {
                        updatePrjParams.setObject("old_qc_kvalue", clPrjRow.getObject("qc_kvalue"));
                        updatePrjParams.setObject("qc_kvalue", acReResult.getObject("qc_kvalue"));
                    }
                    if (acReResult.existsAndNotEmpty("qc_fvalue")) {
                        updatePrjParams.setObject("old_qc_fvalue", clPrjRow.getObject("qc_fvalue"));
                        updatePrjParams.setObject("qc_fvalue", acReResult.getObject("qc_fvalue"));
                    }
                    updatePrjTable.add((DataRowImpl) updatePrjParams);
                }
                // Batch update skipped for records without plans.
                if (updatePrjTable.isNotEmpty()) {
                    this.masterDaoHelper.updateTable("qc_cl_prj", updatePrjTable.getRows());
                }

                // 4.插入系统日志
                this.insertLog(mergeRow, updateClParams, this.messageHelper.get("common.ui.button.submit"));
            }
        });

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete, result:[{}]", "saveInspectByReturnMtrlQc()", CoreUtils.objectToJson(result));
        }

        // Returned rows carry the final code and flags per header.
        return clTable;
    }

    /**
     * 首件检校验
     *
     * @param params org_code-组织,cl_lb_type-检验类型,mtrl_code-物料,mo_code-mo工单号
     */
    public void checkInspectByFqc(DataRow params) {
        // Builds a single lau_type 7 header for a work order from all packages without grouping,
        // stages it as qc_cl_row for saveInspectByFqc, and calls the FQC check hook.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "checkInspectByFqc()", CoreUtils.objectToJson(params));
        }

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "mo_code", 3L);
        checkHelper.checkParams(params, "cl_lb_type", 3L);
        // lpns must be present even though the package loop below also tolerates an empty table.
        checkHelper.checkParams(params, "lpns", 3L);

        // 2.声明变量
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        DataTable lpns = params.getObject("lpns", DataTable.class);

        // 3.封装数据
        DataRow qcClRow = DataRowImpl.create();
        qcClRow.setString("org_code", orgCode);
        qcClRow.setString("mtrl_code", mtrlCode);
        // 设置质检单编号的唯一性
        DataRow paramsCode = new DataRowImpl();
        paramsCode.setString("org_code", params.getString("org_code"));
        paramsCode.setString("dn_rule_code", "QC_CL_CODE");
        qcClRow.setString("cl_code", bsService.createCode(paramsCode));
        // cl_lb_type is required and copied as an integer.
        qcClRow.setInt("cl_lb_type", params.getInt("cl_lb_type"));
        qcClRow.setNumeric("sd_mqty", BigDecimal.ZERO);
        if (params.existsAndNotEmpty("cust_code")) {
            qcClRow.setString("cust_code", params.getString("cust_code"));
        }
        // The work order number serves both as sd_trx_code and as mo_code, so merge-free saving
        // can still link the record to the order.
        qcClRow.setString("sd_trx_code", params.getString("mo_code"));
        qcClRow.setString("mo_code", params.getString("mo_code"));
        qcClRow.setString("is_urgent", "n");
        if (params.existsAndNotEmpty("is_urgent")) {
            qcClRow.setString("is_urgent", params.getString("is_urgent"));
        }
        if (params.existsAndNotEmpty("sd_wp_code")) {
            qcClRow.setString("sd_wp_code", params.getString("sd_wp_code"));
        }
        if (params.existsAndNotEmpty("qc_wp_code")) {
            qcClRow.setString("qc_wp_code", params.getString("qc_wp_code"));
        }
        if (params.existsAndNotEmpty("sku_code")) {
            qcClRow.setString("sku_code", params.getString("sku_code"));
        }
        if (params.existsAndNotEmpty("lotno")) {
            qcClRow.setString("lotno", params.getString("lotno"));
        }

        // 4.封装qc_cl_lpn
        DataTable clLpns = new DataTable();
        DataRow skuRow = DataRowImpl.create();
        DataRow lotRow = DataRowImpl.create();
        if (lpns.isNotEmpty()) {
            lpns.forEach(d -> {
                DataRow lpnRow = DataRowImpl.create();
                lpnRow.setString("org_code", orgCode);
                lpnRow.setString("cl_code", qcClRow.getString("cl_code"));
                // Packages are numbered 1, 2, 3 across the whole input, since there is only one
                // header.
                lpnRow.setLong("seq", clLpns.size() + 1);
                if (d.existsAndNotEmpty("lpn_id")) {
                    lpnRow.setString("lpn_id", d.getString("lpn_id"));
                }
                lpnRow.setNumeric("lpn_qty", d.getNumeric("lpn_qty"));
                // Header sd_mqty is the sum of all package quantities.
                qcClRow.setNumeric("sd_mqty", NumberUtils.add(qcClRow.getNumeric("sd_mqty"), d.getNumeric("lpn_qty")));
                lpnRow.setNumeric("init_lqty", d.getNumeric("lpn_qty"));
                // A given lpn is kept; a generated QCEXT lpn is used only when lpn is missing and
                // ext_lpn is present.
                if (d.existsAndNotEmpty("lpn")) {
                    lpnRow.setString("lpn", d.getString("lpn"));
                } else if (d.existsAndNotEmpty("ext_lpn")) {
                    lpnRow.setString("lpn", EXT_LPN_PREFIX + this.uuidHelper.next());
                }
                if (d.existsAndNotEmpty("sku_code")) {
                    lpnRow.setString("sku_code", d.getString("sku_code"));
                    skuRow.setString(d.getString("sku_code"), d.getString("sku_code"));
                }
                if (d.existsAndNotEmpty("ext_lpn")) {
                    lpnRow.setString("ext_lpn", d.getString("ext_lpn"));
                }
                if (d.existsAndNotEmpty("lotno")) {
                    lpnRow.setString("lotno", d.getString("lotno"));
                    lotRow.setString(d.getString("lotno"), d.getString("lotno"));
                }
                lpnRow.setString("ext_seq", d.getString("ext_seq"));
                lpnRow.setInt("lpn_rs", 0);
                lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
                lpnRow.setNumeric("sng_qty", BigDecimal.ZERO);
                lpnRow.setNumeric("tspl_qty", BigDecimal.ZERO);
                lpnRow.setNumeric("sam_qty", BigDecimal.ZERO);
                lpnRow.setInt("tspl_pack_cnt", 0);
                clLpns.add((DataRowImpl) lpnRow);
            });
        }
        qcClRow.setObject("qc_cl_lpn", clLpns);
        qcClRow.setString("is_sts_qc", "n");
        qcClRow.setInt("cl_rs", 0);
        qcClRow.setInt("cl_stat", 0);
        qcClRow.setInt("tspl_stat", 0);
        // 4.1取sku_code
        if (qcClRow.notExistsOrIsEmpty("sku_code") && skuRow.size() == 1) {
            qcClRow.setString("sku_code", (String) skuRow.asMap().values().stream().findFirst().get());
        }

        // 4.2.取lotno
        if (qcClRow.notExistsOrIsEmpty("lotno") && lotRow.size() == 1) {
            qcClRow.setString("lotno", (String) lotRow.asMap().values().stream().findFirst().get());
        }

        // 5.取方案数据
        DataRow qcClPrjParams = DataRowImpl.create();
        qcClPrjParams.setString("org_code", orgCode);
        qcClPrjParams.setString("mtrl_code", mtrlCode);
        if (qcClRow.existsAndNotEmpty("sku_code")) {
            qcClPrjParams.setString("sku_code", qcClRow.getString("sku_code"));
        }
        // Plans are fetched with type 7 for the material and the final SKU.
        qcClRow.setObject("qc_cl_prj", qcClService.getPrjData(qcClPrjParams, 7));
        qcClRow.setString("out_system_push", "y");

        // 6.校验质检单
        qcClService.checkQcCl(qcClRow, 7, "insert");

        // 7.方案数据设置质检单号
        DataTable qcPrjs = qcClRow.getObject("qc_cl_prj", DataTable.class);
        if (qcPrjs.isNotEmpty()) {
            qcPrjs.forEach(d -> {
                d.setString("cl_code", qcClRow.getString("cl_code"));
            });
        }

        // saveInspectByFqc reads qc_cl_row from this same params object.
        params.setObject("qc_cl_row", qcClRow);

        // 8.qcFQCSdclCheckForApi拦截
        checkHelper.checkCustomInterfaceCall(() -> {
            // The hook sees the caller's params with the new code filled in.
            params.setString("cl_code", qcClRow.getString("cl_code"));
            qcServiceIntercept.qcFQCSdclCheckForApi(params);
        });
    }

    /**
     * 首件检保存
     *
     * @param params qc_cl质检单数据
     * @return cl_code,is_sts_qc,is_audit
     */
    @MasterTransactional
    public DataRow saveInspectByFqc(DataRow params) {
        // Inserts the staged first-article record, then applies the bsp087 policy for type 7
        // (confirm directly or submit) and runs the FQC save hook. Returns cl_code, is_sts_qc and
        // is_audit.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "saveInspectByFqc()", CoreUtils.objectToJson(params));
        }
        DataRow result = DataRowImpl.create();

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "mo_code", 3L);
        checkHelper.checkParams(params, "lpns", 3L);

        // Must be the row staged by checkInspectByFqc on this params object.
        DataRow qcClRow = params.getObject("qc_cl_row", DataRow.class);

        // 2.插入qc_cl、qc_cl_prj、qc_cl_lpn
        this.masterDaoHelper.insertTable("qc_cl", qcClRow);
        this.masterDaoHelper.insertTable("qc_cl_prj", qcClRow.getObject("qc_cl_prj", DataTable.class));
        this.masterDaoHelper.insertTable("qc_cl_lpn", qcClRow.getObject("qc_cl_lpn", DataTable.class));

        result.setString("cl_code", qcClRow.getString("cl_code"));
        result.setString("is_sts_qc", qcClRow.getString("is_sts_qc"));
        result.setString("is_audit", "n");

        // 3.按策略提交qcClRow
        String stsQcNeedAuditPrm = this.bsOrgPrmService.getString(DataRowUtils.getStringOrOld(qcClRow, "org_code"), "bsp087", false);
        boolean stsQcNeedAudit = true;
        if (!BsUtils.includeElement(stsQcNeedAuditPrm, new Object[]{7})) {
            stsQcNeedAudit = false;
        }

        // 3.1非免检单 按流水提交
        if (Objects.equals(qcClRow.getString("is_sts_qc"), "y") && !stsQcNeedAudit) {
            // 3.2 免检单不需要审核 直接完成检验

            result.setString("is_audit", "y");

            // 3.3完成检验
            confirmClForStsQc(qcClRow);

        } else {

            qcClService.submitRow(qcClRow, 7);
        }

        // 4.qcFQCSdclSaveForApi拦截
        checkHelper.checkCustomInterfaceCall(() -> {
            // Hook called after persistence with the record's code in params.
            params.setString("cl_code", qcClRow.getString("cl_code"));
            qcServiceIntercept.qcFQCSdclSaveForApi(params);
        });

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete, result:[{}]", "saveInspectByFqc()", CoreUtils.objectToJson(result));
        }

        return result;
    }

    /**
     * 制程检校验
     *
     * @param params org_code-组织,mtrl_code-物料,mo_code-mo工单编号,qctp_code-质检类型编码,cust_code,客户内单
     *               sd_trx_code-发放单据,sd_wp_code-发放工序,qc_wp_code-质检工序,sku_code,lotno,lpns
     */
    public void checkInspectByWpQc(DataRow params) {
        // Builds a single lau_type 12 header for a work order and inspection type (qctp_code) from
        // all packages, and stages it as qc_cl_row. No hook is called.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "checkInspectByWpQc()", CoreUtils.objectToJson(params));
        }

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "mo_code", 3L);
        checkHelper.checkParams(params, "qctp_code", 3L);
        // qctp_code is mandatory because it is stored on the header and also passed to the plan
        // lookup.
        checkHelper.checkParams(params, "lpns", 3L);

        // 2.声明变量
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        DataTable lpns = params.getObject("lpns", DataTable.class);

        // 3.封装数据
        DataRow qcClRow = DataRowImpl.create();
        qcClRow.setString("org_code", orgCode);
        qcClRow.setString("mtrl_code", mtrlCode);
        // 设置质检单编号的唯一性
        DataRow paramsCode = new DataRowImpl();
        paramsCode.setString("org_code", params.getString("org_code"));
        paramsCode.setString("dn_rule_code", "QC_CL_CODE");
        qcClRow.setString("cl_code", bsService.createCode(paramsCode));
        qcClRow.setString("qctp_code", params.getString("qctp_code"));
        qcClRow.setNumeric("sd_mqty", BigDecimal.ZERO);
        if (params.existsAndNotEmpty("cust_code")) {
            qcClRow.setString("cust_code", params.getString("cust_code"));
        }
        if (params.existsAndNotEmpty("sd_trx_code")) {
            qcClRow.setString("sd_trx_code", params.getString("sd_trx_code"));
        }
        // heat_code and heat_lotno are copied only in this flow.
        if (params.existsAndNotEmpty("heat_code")) {
            qcClRow.setString("heat_code", params.getString("heat_code"));
        }
        if (params.existsAndNotEmpty("heat_lotno")) {
            qcClRow.setString("heat_lotno", params.getString("heat_lotno"));
        }
        qcClRow.setString("mo_code", params.getString("mo_code"));
        qcClRow.setString("is_urgent", "n");
        if (params.existsAndNotEmpty("is_urgent")) {
            qcClRow.setString("is_urgent", params.getString("is_urgent"));
        }
        if (params.existsAndNotEmpty("sd_wp_code")) {
            qcClRow.setString("sd_wp_code", params.getString("sd_wp_code"));
        }
        if (params.existsAndNotEmpty("qc_wp_code")) {
            qcClRow.setString("qc_wp_code", params.getString("qc_wp_code"));
        }
        if (params.existsAndNotEmpty("sku_code")) {
            qcClRow.setString("sku_code", params.getString("sku_code"));
        }
        if (params.existsAndNotEmpty("lotno")) {
            qcClRow.setString("lotno", params.getString("lotno"));
        }

        // 取lpn信息
        DataTable clLpns = new DataTable();
        DataRow skuRow = DataRowImpl.create();
        DataRow lotRow = DataRowImpl.create();
        if (lpns.isNotEmpty()) {
            lpns.forEach(d -> {
                DataRow lpnRow = DataRowImpl.create();
                lpnRow.setString("org_code", orgCode);
                lpnRow.setString("cl_code", qcClRow.getString("cl_code"));
                // Single header, so numbering runs 1, 2, 3 over all packages.
                lpnRow.setLong("seq", clLpns.size() + 1);
                if (d.existsAndNotEmpty("lpn_id")) {
                    lpnRow.setString("lpn_id", d.getString("lpn_id"));
                }
                lpnRow.setNumeric("lpn_qty", d.getNumeric("lpn_qty"));
                // Header sd_mqty is the sum of package quantities.
                qcClRow.setNumeric("sd_mqty", NumberUtils.add(qcClRow.getNumeric("sd_mqty"), d.getNumeric("lpn_qty")));
                lpnRow.setNumeric("init_lqty", d.getNumeric("lpn_qty"));
                // A given lpn is kept; a generated QCEXT lpn replaces only a missing lpn when
                // ext_lpn is present.
                if (d.existsAndNotEmpty("lpn")) {
                    lpnRow.setString("lpn", d.getString("lpn"));
                } else if (d.existsAndNotEmpty("ext_lpn")) {
                    lpnRow.setString("lpn", EXT_LPN_PREFIX + this.uuidHelper.next());
                }
                if (d.existsAndNotEmpty("sku_code")) {
                    lpnRow.setString("sku_code", d.getString("sku_code"));
                    skuRow.setString(d.getString("sku_code"), d.getString("sku_code"));
                }
                if (d.existsAndNotEmpty("ext_lpn")) {
                    lpnRow.setString("ext_lpn", d.getString("ext_lpn"));
                }
                if (d.existsAndNotEmpty("lotno")) {
                    lpnRow.setString("lotno", d.getString("lotno"));
                    lotRow.setString(d.getString("lotno"), d.getString("lotno"));
                }
                lpnRow.setString("ext_seq", d.getString("ext_seq"));
                lpnRow.setInt("lpn_rs", 0);
                lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
                lpnRow.setNumeric("sng_qty", BigDecimal.ZERO);
                lpnRow.setNumeric("tspl_qty", BigDecimal.ZERO);
                lpnRow.setNumeric("sam_qty", BigDecimal.ZERO);
                lpnRow.setInt("tspl_pack_cnt", 0);
                clLpns.add((DataRowImpl) lpnRow);
            });
        }
        qcClRow.setObject("qc_cl_lpn", clLpns);
        qcClRow.setString("is_sts_qc", "n");
        qcClRow.setInt("cl_rs", 0);
        qcClRow.setInt("cl_stat", 0);
        qcClRow.setInt("tspl_ctrl", 2);
        qcClRow.setInt("tspl_stat", 0);
        // 4.取sku_code
        if (qcClRow.notExistsOrIsEmpty("sku_code") && skuRow.size() == 1) {
            qcClRow.setString("sku_code", (String) skuRow.asMap().values().stream().findFirst().get());
        }

        // 5.取lotno
        if (qcClRow.notExistsOrIsEmpty("lotno") && lotRow.size() == 1) {
            qcClRow.setString("lotno", (String) lotRow.asMap().values().stream().findFirst().get());
        }

        // 6.取方案数据
        DataRow qcClPrjParams = DataRowImpl.create();
        qcClPrjParams.setString("org_code", orgCode);
        qcClPrjParams.setString("mtrl_code", mtrlCode);
        // Unlike the other flows, the plan lookup also receives qctp_code, so plans can differ by
        // inspection type.
        qcClPrjParams.setString("qctp_code", params.getString("qctp_code"));
        if (qcClRow.existsAndNotEmpty("sku_code")) {
            qcClPrjParams.setString("sku_code", qcClRow.getString("sku_code"));
        }
        qcClRow.setObject("qc_cl_prj", qcClService.getPrjData(qcClPrjParams, 12));
        qcClRow.setString("out_system_push", "y");
        // 7.校验质检单
        qcClService.checkQcCl(qcClRow, 12, "insert");

        // 8.方案数据设置质检单号
        DataTable qcPrjs = qcClRow.getObject("qc_cl_prj", DataTable.class);
        if (qcPrjs.isNotEmpty()) {
            qcPrjs.forEach(d -> {
                d.setString("cl_code", qcClRow.getString("cl_code"));
            });
        }

        // saveInspectByWpQc reads this staged row.
        params.setObject("qc_cl_row", qcClRow);
    }

    /**
     * 制程检保存
     *
     * @param params qc_cl质检单数据
     * @return cl_code,is_sts_qc,is_audit
     */
    @MasterTransactional
    public DataRow saveInspectByWpQc(DataRow params) {
        // Inserts the staged lau_type 12 record, including an extra qc_cl_mas row, then applies
        // the bsp087 policy. The exempt-without-audit path only sets is_audit y; it calls neither
        // confirmClForStsQc nor submitRow.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "saveInspectByWpQc()", CoreUtils.objectToJson(params));
        }
        DataRow result = DataRowImpl.create();

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "mo_code", 3L);
        checkHelper.checkParams(params, "lpns", 3L);

        // Must be the row staged by checkInspectByWpQc on this same params.
        DataRow qcClRow = params.getObject("qc_cl_row", DataRow.class);

        // 2.插入qc_cl、qc_cl_prj、qc_cl_lpn、qc_cl_mas
        this.masterDaoHelper.insertTable("qc_cl", qcClRow);
        // 插入qc_cl_mas表
        this.masterDaoHelper.insertTable("qc_cl_mas", qcClRow);
        // The same header row was inserted into qc_cl_mas before the child tables; this flow is
        // the only one that writes it.
        this.masterDaoHelper.insertTable("qc_cl_prj", qcClRow.getObject("qc_cl_prj", DataTable.class));
        this.masterDaoHelper.insertTable("qc_cl_lpn", qcClRow.getObject("qc_cl_lpn", DataTable.class));

        result.setString("cl_code", qcClRow.getString("cl_code"));
        result.setString("is_sts_qc", qcClRow.getString("is_sts_qc"));
        result.setString("is_audit", "n");

        // 3.按策略提交qcClRow
        String stsQcNeedAuditPrm = this.bsOrgPrmService.getString(DataRowUtils.getStringOrOld(qcClRow, "org_code"), "bsp087", false);
        // Audit is still required for exempt records when bsp087 contains 12.
        boolean stsQcNeedAudit = true;
        if (!BsUtils.includeElement(stsQcNeedAuditPrm, new Object[]{12})) {
            stsQcNeedAudit = false;
        }

        // 3.1非免检单 按流水提交
        if (Objects.equals(qcClRow.getString("is_sts_qc"), "y") && !stsQcNeedAudit) {

            result.setString("is_audit", "y");

        } else {

            qcClService.submitRow(qcClRow, 12);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete, result:[{}]", "saveInspectByWpQc()", CoreUtils.objectToJson(result));
        }

        return result;
    }

    /**
     * PQC制程检校验
     *
     * @param params org_code,mtrl_code,mg_type,sd_mqty,ro_code,is_urgent,ro_date,sup_code,cust_code,
     *               sku_code,lotno,inspect_loc_code,is_qctrx,lpns
     */
    public void checkInspectByPqc(DataRow params) {
        // Same construction as checkInspectByIqc, using type 13, plus a lookup of mes_mo_sin by
        // ro_code to attach the work order. Stages qc_cl_row for saveInspectByPqc.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "checkInspectByPqc()", CoreUtils.objectToJson(params));
        }

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "mg_type", 3L);
        checkHelper.checkNumberDataRow(params, "sd_mqty", 515L);
        checkHelper.checkParams(params, "ro_code", 3L);
        checkHelper.checkParams(params, "is_urgent", 3L);
        checkHelper.checkParams(params, "ro_date", 3L);

        // 2.声明变量
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        // Defaults to an empty table so the generated-package branch can be taken when no packages
        // are passed.
        DataTable lpns = new DataTable();
        if (params.existsAndNotEmpty("lpns")) {
            lpns = params.getObject("lpns", DataTable.class);
        }

        // 3.将基础数据放入到要保存的数据中
        DataRow qcClRow = DataRowImpl.create();
        qcClRow.setString("org_code", orgCode);
        qcClRow.setString("mtrl_code", mtrlCode);
        // 设置质检单编号的唯一性
        DataRow paramsCode = new DataRowImpl();
        paramsCode.setString("org_code", params.getString("org_code"));
        paramsCode.setString("dn_rule_code", "QC_CL_CODE");
        // The allocated code is shared by the header, its packages and its plans.
        qcClRow.setString("cl_code", bsService.createCode(paramsCode));
        qcClRow.setInt("mg_type", params.getInt("mg_type"));
        qcClRow.setNumeric("sd_mqty", params.getNumeric("sd_mqty"));
        if (params.existsAndNotEmpty("sup_code")) {
            qcClRow.setString("sup_code", params.getString("sup_code"));
        }
        if (params.existsAndNotEmpty("cust_code")) {
            qcClRow.setString("cust_code", params.getString("cust_code"));
        }
        // ro_code becomes sd_trx_code and is also used below as the sin_code key.
        qcClRow.setString("sd_trx_code", params.getString("ro_code"));
        DataRow selectParams = DataRowImpl.create();
        selectParams.setString("org_code", orgCode);
        selectParams.setString("sin_code", params.getString("ro_code"));
        // checkData in mode 0 may return null; mo_code is set only when a matching row exists.
        DataRow sinRow = this.checkHelper.checkData("mes_mo_sin", selectParams, 0);
        if (null != sinRow) {
            qcClRow.setString("mo_code", sinRow.getString("mo_code"));
        }
        qcClRow.setString("is_urgent", params.getString("is_urgent"));
        qcClRow.setDate("ro_date", params.getDate("ro_date"));

        // 4.取方案数据
        DataRow qcClPrjParams = DataRowImpl.create();
        qcClPrjParams.setString("org_code", orgCode);
        qcClPrjParams.setString("mtrl_code", mtrlCode);
        if (params.existsAndNotEmpty("sku_code")) {
            qcClRow.setString("sku_code", params.getString("sku_code"));
            // The SKU given by the caller goes both onto the header and into the plan lookup.
            qcClPrjParams.setString("sku_code", params.getString("sku_code"));
        }
        // Plans are fetched with type 13 before the packages are built.
        qcClRow.setObject("qc_cl_prj", qcClService.getPrjData(qcClPrjParams, 13));
        if (params.existsAndNotEmpty("lotno")) {
            qcClRow.setString("lotno", params.getString("lotno"));
        }
        if (params.existsAndNotEmpty("inspect_loc_code")) {
            qcClRow.setString("inspect_loc_code", params.getString("inspect_loc_code"));
        }
        if (params.existsAndNotEmpty("is_qctrx")) {
            qcClRow.setString("is_qctrx", params.getString("is_qctrx"));
        }

        // 5.封装qc_cl_lpn
        DataTable clLpns = new DataTable();
        // With packages, the header keeps the caller's sd_mqty rather than summing package
        // quantities.
        if (lpns.isNotEmpty()) {
            lpns.forEach(d -> {
                DataRow lpnRow1 = DataRowImpl.create();
                lpnRow1.setString("org_code", orgCode);
                lpnRow1.setString("cl_code", qcClRow.getString("cl_code"));
                // seq is taken before the add, giving 1, 2, 3 in input order.
                lpnRow1.setLong("seq", clLpns.size() + 1);
                if (d.existsAndNotEmpty("lpn_id")) {
                    lpnRow1.setString("lpn_id", d.getString("lpn_id"));
                }
                lpnRow1.setNumeric("lpn_qty", d.getNumeric("lpn_qty"));
                lpnRow1.setNumeric("init_lqty", d.getNumeric("lpn_qty"));
                // A given lpn is kept; a package without lpn but with ext_lpn gets a generated
                // QCEXT lpn.
                if (d.existsAndNotEmpty("lpn")) {
                    lpnRow1.setString("lpn", d.getString("lpn"));
                } else if (d.existsAndNotEmpty("ext_lpn")) {
                    lpnRow1.setString("lpn", EXT_LPN_PREFIX + this.uuidHelper.next());
                }
                if (d.existsAndNotEmpty("sku_code")) {
                    lpnRow1.setString("sku_code", d.getString("sku_code"));
                }
                if (d.existsAndNotEmpty("ext_lpn")) {
                    lpnRow1.setString("ext_lpn", d.getString("ext_lpn"));
                }
                if (d.existsAndNotEmpty("lotno")) {
                    lpnRow1.setString("lotno", d.getString("lotno"));
                }
                lpnRow1.setString("ext_seq", d.getString("ext_seq"));
                lpnRow1.setInt("lpn_rs", 0);
                lpnRow1.setNumeric("scrap_qty", BigDecimal.ZERO);
                lpnRow1.setNumeric("sng_qty", BigDecimal.ZERO);
                lpnRow1.setNumeric("tspl_qty", BigDecimal.ZERO);
                lpnRow1.setNumeric("sam_qty", BigDecimal.ZERO);
                lpnRow1.setInt("tspl_pack_cnt", 0);
                clLpns.add((DataRowImpl) lpnRow1);
            });
        } else {
            // 若传入的lpns信息为空，自动随机生成
            DataRow lpnRow = DataRowImpl.create();
            lpnRow.setString("org_code", orgCode);
            lpnRow.setString("cl_code", qcClRow.getString("cl_code"));
            lpnRow.setLong("seq", clLpns.size() + 1);
            lpnRow.setNumeric("lpn_qty", params.getNumeric("sd_mqty"));
            lpnRow.setNumeric("init_lqty", params.getNumeric("sd_mqty"));
            if (qcClRow.existsAndNotEmpty("sku_code")) {
                lpnRow.setString("sku_code", qcClRow.getString("sku_code"));
            }
            if (qcClRow.existsAndNotEmpty("lotno")) {
                lpnRow.setString("lotno", qcClRow.getString("lotno"));
            }
            // mg_type 1 gets a generated lpn; 2 or 3 gets a generated lotno that replaces an
            // inherited one; other values get neither.
            if (params.getInt("mg_type") == 1) {
                lpnRow.setString("lpn", FIRST_OR_MTRL_QC_PREFIX + this.uuidHelper.next());
            } else if (params.getInt("mg_type") == 3 || params.getInt("mg_type") == 2) {
                lpnRow.setString("lotno", FIRST_OR_MTRL_QC_PREFIX + this.uuidHelper.next());
            }
            lpnRow.setInt("lpn_rs", 0);
            lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
            lpnRow.setNumeric("sng_qty", BigDecimal.ZERO);
            lpnRow.setNumeric("tspl_qty", BigDecimal.ZERO);
            lpnRow.setNumeric("sam_qty", BigDecimal.ZERO);
            lpnRow.setInt("tspl_pack_cnt", 0);
            clLpns.add((DataRowImpl) lpnRow);
        }
        qcClRow.setObject("qc_cl_lpn", clLpns);
        // Initial header state: not exempt, statuses zero, tspl_ctrl 2.
        qcClRow.setString("is_sts_qc", "n");
        qcClRow.setInt("cl_rs", 0);
        qcClRow.setInt("cl_stat", 0);
        qcClRow.setInt("tspl_ctrl", 2);
        qcClRow.setInt("tspl_stat", 0);

        qcClRow.setString("out_system_push", "y");
        // 6.校验质检单
        qcClService.checkQcCl(qcClRow, 13, "insert");

        // 7.方案数据设置质检单号
        DataTable qcPrjs = qcClRow.getObject("qc_cl_prj", DataTable.class);
        // Plan rows get the header code after validation.
        if (qcPrjs.isNotEmpty()) {
            qcPrjs.forEach(d -> {
                d.setString("cl_code", qcClRow.getString("cl_code"));
            });
        }

        // 8.将质检单信息放入到参数中
        params.setObject("qc_cl_row", qcClRow);
    }

    /**
     * PQC制程检保存
     *
     * @param params qc_cl质检单数据
     * @return org_code,cl_code,is_sts_qc,is_audit
     */
    @MasterTransactional
    public DataRow saveInspectByPqc(DataRow params) {
        // Persists the staged lau_type 13 record, then confirms it directly when exempt and bsp087
        // does not list 13, or submits it otherwise. Returns org_code, cl_code, is_sts_qc and
        // is_audit.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "saveInspectByPqc()", CoreUtils.objectToJson(params));
        }

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);
        checkHelper.checkParams(params, "mg_type", 3L);
        checkHelper.checkNumberDataRow(params, "sd_mqty", 515L);
        checkHelper.checkParams(params, "ro_code", 3L);
        checkHelper.checkParams(params, "is_urgent", 3L);
        checkHelper.checkParams(params, "ro_date", 3L);

        // Must be the row staged by checkInspectByPqc.
        DataRow qcClRow = params.getObject("qc_cl_row", DataRow.class);
        DataRow result = DataRowImpl.create();

        // 2.插入qc_cl、qc_cl_prj、qc_cl_lpn
        this.masterDaoHelper.insertTable("qc_cl", qcClRow);
        this.masterDaoHelper.insertTable("qc_cl_prj", qcClRow.getObject("qc_cl_prj", DataTable.class));
        this.masterDaoHelper.insertTable("qc_cl_lpn", qcClRow.getObject("qc_cl_lpn", DataTable.class));

        result.setString("org_code", qcClRow.getString("org_code"));
        result.setString("cl_code", qcClRow.getString("cl_code"));
        result.setString("is_sts_qc", qcClRow.getString("is_sts_qc"));
        result.setString("is_audit", "n");

        // 3.按策略提交qcClRow
        String stsQcNeedAuditPrm = this.bsOrgPrmService.getString(DataRowUtils.getStringOrOld(qcClRow, "org_code"), "bsp087", false);
        // Audit stays required for exempt records when bsp087 contains 13.
        boolean stsQcNeedAudit = true;
        if (!BsUtils.includeElement(stsQcNeedAuditPrm, new Object[]{13})) {
            stsQcNeedAudit = false;
        }

        // 3.1非免检单 按流水提交
        if (Objects.equals(qcClRow.getString("is_sts_qc"), "y") && !stsQcNeedAudit) {
            // 3.2 免检单不需要审核 直接完成检验

            result.setString("is_audit", "y");

            // 3.3完成检验
            confirmClForStsQc(qcClRow);

        } else {

            // Submit path with type 13.
            qcClService.submitRow(qcClRow, 13);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete, result:[{}]", "saveInspectByPqc()", CoreUtils.objectToJson(result));
        }

        return result;
    }

    /**
     * 获取首件检
     *
     * @param params org_code,wp_code,mo_code
     */
    public boolean getFstQcResult(DataRow params) {
        // Returns true when an audited inspection record for the work order passes. When qcsp0001
        // contains 1, a record passes by having a qc_cl_cfm row with cl_cfm_stat 1; otherwise by
        // cl_rs 1. With no audited record it returns false.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "getFstResult()", CoreUtils.objectToJson(params));
        }

        // 1.校验参数
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mo_code", 3L);
        // 查询基础工单
        String sql = "select phase_code, pspl_fst_type from bs_mo where org_code =:org_code and mo_code = :mo_code";
        DataRow selectParams = DataRowImpl.create();
        selectParams.setString("org_code", params.getString("org_code"));
        selectParams.setString("mo_code", params.getString("mo_code"));
        // The work order row supplies both the phase for the parameter lookup and pspl_fst_type.
        DataRow moRow = this.masterDaoHelper.selectOne(sql, selectParams);

        // 调用质检全局开关
        String cfmValue = this.bsPhasePrmService.getString(params.getString("org_code"), moRow.getString("phase_code"), "qcsp0001", true);

        boolean qcResult = false;
        sql = "select org_code,cl_code,lau_type,mtrl_code,sku_code,lotno,cl_rs from qc_cl where org_code = :org_code and mo_code = :mo_code";
        selectParams = DataRowImpl.create();
        selectParams.setString("org_code", params.getString("org_code"));
        selectParams.setString("mo_code", params.getString("mo_code"));
        // Only when pspl_fst_type is 1 and the caller passes wp_code are records limited to that
        // inspection process; otherwise all of the order's records count.
        if (moRow.getInt("pspl_fst_type") == 1 && params.existsAndNotEmpty("wp_code")) {
            sql += " and qc_wp_code = :wp_code";
            selectParams.setString("wp_code", params.getString("wp_code"));
        }
        // Only records with is_audit y are considered.
        sql += " and is_audit = 'y'";
        DataTable qcTable = this.masterDaoHelper.select(sql, selectParams);
        if (qcTable.isNotEmpty()) {
            // Example: three audited records where only the second has a confirmation row with
            // cl_cfm_stat 1. The loop stops at the second and returns true; missing confirmation
            // rows are skipped.
            if (BsUtils.includeElement(cfmValue, new Object[]{1})) {
                for (DataRow d : qcTable.getRows()) {
                    DataRow cfmParams = DataRowImpl.create();
                    cfmParams.setString("org_code", d.getString("org_code"));
                    cfmParams.setString("cl_code", d.getString("cl_code"));
                    DataRow cfmRow = this.checkHelper.checkData("qc_cl_cfm", cfmParams, 0);
                    if (null != cfmRow) {
                        if (cfmRow.getInt("cl_cfm_stat") == 1) {
                            qcResult = true;
                            break;
                        }
                    }
                }
            } else {
                // Without the confirmation switch, the first record with cl_rs 1 ends the search
                // with true.
                for (DataRow d : qcTable.getRows()) {
                    if (d.getInt("cl_rs") == 1) {
                        qcResult = true;
                        break;
                    }
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete, result:[{}]", "getFstQcResult()", qcResult);
        }
        return qcResult;
    }

    /**
     * 更新检验库位
     *
     * @param params org_code-组织,cl_code-质检编号,inspect_loc_code-检验库位
     */
    public void updateQcClLocCode(DataRow params) {
        // Changes the inspection location of an existing record. Org, code and new location are
        // all required, and the record must exist.
        if (logger.isDebugEnabled()) {
            logger.debug("invoke method:[{}] begin, params:[{}]", "updateQcClLocCode()", CoreUtils.objectToJson(params));
        }

        // 1.校验参数
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String clCode = checkHelper.checkParamsAndGetValue(params, "cl_code", 3L, String.class);
        String inspectStorelocCode = checkHelper.checkParamsAndGetValue(params, "inspect_loc_code", 3L, String.class);

        // 2.校验质检单存在
        DataRow qcRow = this.checkHelper.checkData("qc_cl", params, 1);

        // 3.更新质检信息
        DataRow updateParams = new DataRowImpl();
        // The new location goes under the plain key, while the old_ keys carry the row's identity
        // and its current location.
        updateParams.setObject("inspect_loc_code", inspectStorelocCode);
        updateParams.setObject("old_org_code", orgCode);
        updateParams.setObject("old_cl_code", clCode);
        updateParams.setObject("old_inspect_loc_code", qcRow.getObject("inspect_loc_code"));
        this.masterDaoHelper.updateTable("qc_cl", updateParams);

        if (logger.isDebugEnabled()) {
            logger.debug("method:[{}] complete.", "updateQcClLocCode()");
        }
    }

    /**
     * 传递质检结果
     *
     * @param dataRow 质检单/MRB
     * @param lauType 质检类型
     * @param isMrb   是否MRB
     */
    public void pushQcResult(DataRow dataRow, Integer lauType, boolean isMrb) {
        // Assembles one result row with a lpns table and passes it to
        // QcClResultForwardService.forward along with the caller's lauType. With isMrb, header
        // values come from the MRB record's underlying qc_cl row and packages from QcMrbService;
        // otherwise packages are read from qc_cl_lpn joined with qc_cl_lpn_mas.
        DataRow result = DataRowImpl.create();
        DataTable clLpns = new DataTable();
        // Defaults: first_qc n unless a package shows a generated prefix, and nglb_flowto 1 unless
        // the MRB record supplies one.
        result.setString("first_qc", "n");
        result.setInt("nglb_flowto", 1);
        if (isMrb) {
            DataRow mrbParams = DataRowImpl.create();
            mrbParams.setString("org_code", dataRow.getString("org_code"));
            mrbParams.setString("mrb_code", dataRow.getString("mrb_code"));
            // The MRB row is read in mode 1 and its cl_code leads to the inspection header that
            // supplies most result fields.
            DataRow mrbRow = this.checkHelper.checkData("qc_mrb", mrbParams, 1);
            DataRow clParams = DataRowImpl.create();
            clParams.setString("org_code", dataRow.getString("org_code"));
            clParams.setString("cl_code", mrbRow.getString("cl_code"));
            DataRow clRow = this.checkHelper.checkData("qc_cl", clParams, 1);
            result.setString("org_code", clRow.getString("org_code"));
            result.setString("cl_code", clRow.getString("cl_code"));
            result.setString("mtrl_code", clRow.getString("mtrl_code"));
            result.setString("cl_user", clRow.getString("cl_user"));
            result.setDate("cl_date", clRow.getDate("cl_date"));
            // Only the MRB branch adds mrb_rs and mrb_code to the result.
            result.setInt("mrb_rs", mrbRow.getInt("mrb_rs"));
            result.setString("mrb_code", dataRow.getString("mrb_code"));
            if (clRow.existsAndNotEmpty("sku_code")) {
                result.setString("sku_code", clRow.getString("sku_code"));
            }
            if (clRow.existsAndNotEmpty("lotno")) {
                result.setString("lotno", clRow.getString("lotno"));
            }
            result.setString("mo_code", DataRowUtils.getStringOrOldDef(clRow, "mo_code", null));
            result.setInt("cl_rs", clRow.getInt("cl_rs"));
            result.setString("sd_trx_code", clRow.getString("sd_trx_code"));
            // The bad store and flow-to values come from the MRB record, not from the inspection
            // header.
            result.setString("bad_store_code", DataRowUtils.getStringOrOldDef(mrbRow, "bad_store_code", null));
            result.setInt("nglb_flowto", DataRowUtils.getIntOrOldDef(mrbRow, "nglb_flowto", 1));
            // MRB package results come entirely from QcMrbService, so none of the package mapping
            // below applies to them.
            clLpns = this.qcMrbService.getMrbLpnResult(mrbRow);
        } else {
            DataRow clParams = DataRowImpl.create();
            clParams.setString("org_code", dataRow.getString("org_code"));
            clParams.setString("cl_code", dataRow.getString("cl_code"));
            DataRow clRow = this.checkHelper.checkData("qc_cl", clParams, 1);
            result.setString("org_code", clRow.getString("org_code"));
            result.setString("cl_code", clRow.getString("cl_code"));
            result.setString("mtrl_code", clRow.getString("mtrl_code"));
            result.setString("cl_user", clRow.getString("cl_user"));
            result.setDate("cl_date", clRow.getDate("cl_date"));
            if (clRow.existsAndNotEmpty("sku_code")) {
                result.setString("sku_code", clRow.getString("sku_code"));
            }
            if (clRow.existsAndNotEmpty("lotno")) {
                result.setString("lotno", clRow.getString("lotno"));
            }
            result.setString("mo_code", DataRowUtils.getStringOrOldDef(clRow, "mo_code", null));
            result.setInt("cl_rs", clRow.getInt("cl_rs"));
            result.setString("sd_trx_code", clRow.getString("sd_trx_code"));
            // In the non-MRB branch the bad store is taken from the inspection header.
            result.setString("bad_store_code", DataRowUtils.getStringOrOldDef(clRow, "bad_store_code", null));
            String sql = "select qc_cl_lpn.org_code,qc_cl_lpn.cl_code,qc_cl_lpn.seq,qc_cl_lpn.lpn,qc_cl_lpn.lpn_id,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,qc_cl_lpn.init_lqty,qc_cl_lpn" +
                    ".lpn_qty,qc_cl_lpn.lpn_rs,qc_cl_lpn.scrap_qty,qc_cl_lpn.sng_qty,qc_cl_lpn.tspl_pack_cnt,qc_cl_lpn.tspl_qty,qc_cl_lpn.tspl_user,qc_cl_lpn.tspl_date,qc_cl_lpn.sam_qty," +
                    "qc_cl_lpn.sam_user,qc_cl_lpn.sam_date,qc_cl_lpn.ext_lpn,qc_cl_lpn.ref_lpn,qc_cl_lpn.ref_lpn_id,qc_cl_lpn.src_seq,qc_cl_lpn.ref_ext_lpn,qc_cl_lpn.ext_seq," +
                    "qc_cl_lpn_mas.scrap_type from qc_cl_lpn left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas" +
                    ".seq = qc_cl_lpn.seq where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code";
            DataRow lpnParams = DataRowImpl.create();
            lpnParams.setString("org_code", dataRow.getString("org_code"));
            lpnParams.setString("cl_code", dataRow.getString("cl_code"));
            // The left join keeps packages without a qc_cl_lpn_mas row; for those scrap_type is
            // empty and no scrap folding happens.
            DataTable lpnTable = this.masterDaoHelper.select(sql, lpnParams);
            for (DataRow d : lpnTable.getRows()) {
                DataRow lpnRow = DataRowImpl.create();
                lpnRow.setString("org_code", d.getString("org_code"));
                lpnRow.setString("cl_code", d.getString("cl_code"));
                lpnRow.setLong("seq", d.getLong("seq"));
                lpnRow.setString("lpn_id", DataRowUtils.getStringOrOldDef(d, "lpn_id", null));
                lpnRow.setString("lpn", DataRowUtils.getStringOrOldDef(d, "lpn", null));
                lpnRow.setString("lotno", DataRowUtils.getStringOrOldDef(d, "lotno", null));
                lpnRow.setString("sku_code", DataRowUtils.getStringOrOldDef(d, "sku_code", null));
                lpnRow.setString("ext_seq", DataRowUtils.getStringOrOldDef(d, "ext_seq", null));
                // qc_scfm_stat is set to 1 on every package in this branch.
                lpnRow.setInt("qc_scfm_stat", 1);
                lpnRow.setNumeric("lpn_qty", d.getNumeric("lpn_qty"));
                // The receiver gets the package's sng_qty under the name spin_qty.
                lpnRow.setNumeric("spin_qty", d.getNumeric("sng_qty"));
                lpnRow.setNumeric("scrap_qty", DataRowUtils.getNumericOrOldDef(d, "scrap_qty", BigDecimal.ZERO));
                lpnRow.setNumeric("sam_qty", DataRowUtils.getNumericOrOldDef(d, "sam_qty", BigDecimal.ZERO));
                lpnRow.setInt("lpn_rs", d.getInt("lpn_rs"));
                lpnRow.setString("ref_lpn", DataRowUtils.getStringOrOldDef(d, "ref_lpn", null));
                lpnRow.setString("ext_lpn", DataRowUtils.getStringOrOldDef(d, "ext_lpn", null));
                lpnRow.setString("src_seq", DataRowUtils.getStringOrOldDef(d, "src_seq", null));
                // ng_deal_type falls back to 1 when the package row has no value.
                lpnRow.setInt("ng_deal_type", DataRowUtils.getIntOrOldDef(d, "ng_deal_type", 1));
                // When scrap_type is present, scrap is reported as part of the package quantity:
                // scrap_qty 2 and lpn_qty 8 become scrap_qty 0 and lpn_qty 10. Without scrap_type,
                // both quantities pass through as read.
                if (d.existsAndNotEmpty("scrap_type")) {
                    lpnRow.setInt("scrap_type", d.getInt("scrap_type"));
                    // 有报废类型时，报废数量并入LPN数量
                    lpnRow.setNumeric("scrap_qty", BigDecimal.ZERO);
                    lpnRow.setNumeric("lpn_qty", NumberUtils.add(DataRowUtils.getNumericOrOldDef(d, "scrap_qty", BigDecimal.ZERO),
                            d.getNumeric("lpn_qty")));
                }
                clLpns.add((DataRowImpl) lpnRow);
            }
        }
        // Applied to both branches. A lpn or lotno with the generated first/material prefix marks
        // the whole result as first_qc y. Generated QCEXT lpn values are cleared. Packages with
        // lpn_rs 2 get the result's bad store when one is set.
        clLpns.forEach(d -> {
            if (d.existsAndNotEmpty("lpn") && d.getString("lpn").startsWith(FIRST_OR_MTRL_QC_PREFIX)) {
                result.setString("first_qc", "y");
            }
            if (d.existsAndNotEmpty("lotno") && d.getString("lotno").startsWith(FIRST_OR_MTRL_QC_PREFIX)) {
                result.setString("first_qc", "y");
            }
            if (d.existsAndNotEmpty("lpn") && d.getString("lpn").startsWith(EXT_LPN_PREFIX)) {
                d.setNull("lpn");
            }
            if (d.getInt("lpn_rs") == 2 && result.existsAndNotEmpty("bad_store_code")) {
                d.setString("bad_store_code", result.getString("bad_store_code"));
            }
        });
        result.setObject("lpns", clLpns);

        // 调用质检结果传递
        this.qcClResultForwardService.forward(result, lauType);
    }

    /**
     * 按物料管理方式判断，返回【LPN】或【批次】，条码
     *
     * @param dataRow org_code、mtrl_code
     * @return String 对应国际化LPN-批号-物料
     */
    private String getLpnOrMtrlOrLotnoColumnDesc(DataRow dataRow) {
        // 查询物料
        DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", dataRow, 1);
        // The material row is fetched in mode 1 from the org_code and mtrl_code on the given row.
        // mg_type 1 gives the lpn column label, 2 the mtrl_code label, and any other value the
        // lotno label.
        if (1 == bsMtrlRow.getInt("mg_type")) {
            return messageHelper.getColumn("lpn");
        } else if (2 == bsMtrlRow.getInt("mg_type")) {
            return messageHelper.getColumn("mtrl_code");
        } else {
            return messageHelper.getColumn("lotno");
        }
    }

    /**
     * 插入日志
     *
     * @param dataRow    质检单数据
     * @param updateParams 修改参数
     * @param remark     操作描述
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        // Writes one log entry of type m whose data is the update parameters, old and new values,
        // keyed to the record's cl_code and labelled with the given remark.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "cl_code"));
        logParams.setString("remark", remark);

        this.masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 免检单 完成检验
     *
     * @param dataRow 质检单数据
     */
    private void confirmClForStsQc(DataRow dataRow) {
        // Runs the direct-completion steps for an exempt record. lau_type is read before
        // confirmRow, so the rule update and queueing below use the type the row had on entry.
        int lauType = dataRow.getInt("lau_type");

        // 1.确认质检单
        this.qcClService.confirmRow(dataRow);

        // 2.取符合条件的抽样方案，赋值spl_sch_type,spl_sch_code
        DataTable prjs = dataRow.getObject("prjs", DataTable.class);
        String splSchCode = null;
        if (null != prjs && !prjs.isEmpty()) {
            for (DataRow r : prjs.getRows()) {
                int splSchType = DataRowUtils.getIntOrOld(r, "spl_sch_type");
                // The first plan whose spl_sch_type is 1, 2, 3, 5 or 6 wins and is copied onto the
                // header. For types 4, 2, 1 in that order, the second plan, type 2, is chosen.
                if (Arrays.asList(1, 2, 3, 5, 6).contains(splSchType)) {
                    splSchCode = DataRowUtils.getStringOrOld(r, "spl_sch_code");
                    dataRow.setInt("spl_sch_type", splSchType);
                    dataRow.setString("spl_sch_code", splSchCode);
                    break;
                }
            }
        }

        // 3.更新质检规则
        if (StringUtils.isNotEmpty(splSchCode)) {
            // The rule update runs only when a qualifying scheme with a non-empty code was found.
            this.qcClService.updateQcRule(dataRow, lauType);
        }

        // 4.收货检和PQC制程检插入交易队列
        if (Arrays.asList(1, 13).contains(lauType)) {
            // Only lau_type 1 and 13 are queued; the type 7 and 8 callers of this method confirm
            // without queueing.
            this.qcClService.insertTrxQueue(dataRow, lauType, false);
        }
    }
}
