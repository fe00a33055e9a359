/*
 * Computes material-preparation quantities for a preparation document. Requirement rows come from
 * bs_mn_mtrl joined with option, material and WMS detail rows, and prepared-stock records come
 * from bs_mn_lpn. getMnMtrlDtTableDataForMpBase saves each requirement row's original sku, lot and
 * quantities under o_ columns, blanks sku or lot where the material or the lot control strategy
 * ignores them, and merges duplicate rows. setOutQtyInMnMtrlDtDataTableForMpBase then matches
 * prepared records to those normalized rows in five passes of decreasing strictness and writes
 * out_qty, out_mtrl_qty and out_main_qty into the same row objects. getAllMoMnMtrlDt and
 * appendMtrlInfoAttr load an order's requirement rows before saving, and several methods write
 * helper keys such as mn_out_date into the caller's params row.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 备料单的【备料明细】【物料指定配备】汇总和查询下的每个物料的备料统计的业务。其中备料明细汇总的公共业务也在此。
 */
public class WmsMnMpCountService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(WmsMnMpCountService.class);

    /**
     * Supplies isPointMtrlNeed, which switches several queries and sums between per-material and
     * per-main-material scope, and the lot control model used when blanking lots.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;
    /**
     * Used only by canUseLpnSku, to ask whether one sku can stand in for another.
     */
    @Autowired
    private BsService bsService;

    /**
     * Returns total_mn_qty (required), total_mp_qty (already prepared) and main_infos for one
     * material under one main material of a document. main_infos has one entry per main, material,
     * sku and lot, and also per rma_code for pmn_type 11. org_code, mn_code, main_code and
     * mtrl_code are checked first. The method may write phase_code, pmn_code, mo_code and
     * mn_out_date into params, so callers see those keys afterwards.
     */
    public DataRow getMnMainAndMtrlSkuQtyAndMpInfo(DataRow params) {
        logger.debug("------备料关键信息汇总（WmsMnMpCountService.getMnMainAndMtrlSkuQtyAndMpInfo）开始，参数如下：{}", params);
        // 备料单据的组织代码
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        // 备料单据的备料单号
        String mnCode = checkHelper.checkParamsAndGetValue(params, "mn_code", 3L, String.class);
        // 备料单据的主料编码
        checkHelper.checkParamsAndGetValue(params, "main_code", 3L, String.class);
        // 备料单据的物料编码
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        // 结果
        DataRow result = DataRowImpl.create();

        // 生产单元
        if (params.notExistsOrIsEmpty("phase_code")) {
            // 判断是否是备料单来的，如果是，则取到备料单的生产单元
            if (params.notExistsOrIsEmpty("pmn_code")) {
                // checkData takes its lookup values from params, so the document code is copied
                // into pmn_code when none was passed, before wms_mn is read.
                params.setString("pmn_code", mnCode);
            }
            DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 0L);
            // If no wms_mn row is found, the lookup falls back to bs_mo with mo_code defaulted to
            // the same document code. If neither row is found, phase_code stays unset.
            if (wmsMnRow != null) {
                params.setString("phase_code", wmsMnRow.getString("phase_code"));
            } else {
                if (params.notExistsOrIsEmpty("mo_code")) {
                    params.setString("mo_code", mnCode);
                }
                DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 0L);
                if (bsMoRow != null) {
                    params.setString("phase_code", bsMoRow.getString("phase_code"));
                }
            }
        }

        // Both totals start at zero so the additions in setRecMainAndMtrlRelationInfo have a base,
        // and so an empty requirement list returns zeros.
        result.setNumeric("total_mn_qty", BigDecimal.ZERO);
        result.setNumeric("total_mp_qty", BigDecimal.ZERO);

        // 先从BS_MN_MTRL中查出【所有的】物料需求数据【需要重新初始化MN_QTY】
        params.setString("check_tn_qty", "n");
        // check_tn_qty=n makes getMnMtrlTable skip its tn_qty>0 filter, so rows with nothing
        // required are loaded too. The flag is removed right after so it does not affect later
        // queries that share params.
        List<DataRowImpl> mnMtrlList = getMnMtrlTable(params);
        params.remove("check_tn_qty");
        // 设置值
        if (params.existsAndNotEmpty("pmn_type")) {
            // Any pmn_type other than 1 replaces the normalized list with raw rows from
            // getWmsMnMpMtrlDtTableForOther, whose out_mtrl_qty and out_main_qty already come from
            // audit_cmp_qty. pmn_type 1, or no pmn_type at all, computes prepared quantities from
            // bs_mn_lpn records instead.
            if (params.getInt("pmn_type") != 1) {
                // 其他类型取外部的数据
                mnMtrlList = getWmsMnMpMtrlDtTableForOther(params).getRows();
            } else {
                // 与内责来的同逻辑
                DataTable bsMnLpnTable = getBsMnLpnInfo(params);
                setOutQtyInMnMtrlDtDataTableForMpBase(params, mnMtrlList, bsMnLpnTable);
            }
        } else {
            // 与内责来的同逻辑
            DataTable bsMnLpnTable = getBsMnLpnInfo(params);
            setOutQtyInMnMtrlDtDataTableForMpBase(params, mnMtrlList, bsMnLpnTable);
        }
        // 区分数量
        DataRow mainInfoRow = CaseSensitiveDataRowImpl.create();
        // 返回的列表
        DataRow mainInfoListRow = CaseSensitiveDataRowImpl.create();
        // 判断是否是独立管控物料
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        // A pmn_type other than 1 always takes the per-material branch, whatever the strategy
        // returns.
        if (params.existsAndNotEmpty("pmn_type") && params.getInt("pmn_type") != 1) {
            isPointMtrlNeed = true;
        }
        if (isPointMtrlNeed) {
            // Per-material mode: only rows whose mtrl_code equals the requested one add to
            // total_mn_qty. total_mp_qty is overwritten, not summed, by each matching row's
            // out_mtrl_qty, so the last match is kept. In the bs_mn_lpn path that value is the
            // same main+material total on every matching row.
            mnMtrlList.forEach(mtrlRow -> {
                setRecMainAndMtrlRelationInfo(params, mtrlRow, result, mainInfoRow, mainInfoListRow, mtrlCode);
                // 计算明细累计
                if (mtrlRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
                    result.setNumeric("total_mp_qty", mtrlRow.getNumeric("out_mtrl_qty"));
                }
            });
        } else {
            // Per-main mode: every row adds to total_mn_qty, and total_mp_qty is overwritten with
            // out_main_qty. getMnMtrlTable filters on one main_code, so every row carries the same
            // main-level total and the last assignment equals it.
            mnMtrlList.forEach(mtrlRow -> {
                setRecMainAndMtrlRelationInfo(params, mtrlRow, result, mainInfoRow, mainInfoListRow, null);
                // 计算主料的累计
                result.setNumeric("total_mp_qty", mtrlRow.getNumeric("out_main_qty"));
            });
        }

        // 处理其他类型的特别问题
        if (params.existsAndNotEmpty("pmn_type")) {
            // For a pmn_type other than 1, a matching raw row replaces both totals with its tn_qty
            // and out_mtrl_qty; with several matches the last one wins. Type 11 matches on the
            // mtrl_code plus rma_code key, and other types on mtrl_code alone.
            int pmnType = params.getInt("pmn_type");
            if (1 != pmnType) {
                mnMtrlList.forEach(mtrlRow -> {
                    if (pmnType == 11) {// 按物料和rma_code匹配
                        String thisKey = BsUtils.getKey(mtrlRow, new String[]{"mtrl_code", "rma_code"});
                        String paramsKey = BsUtils.getKey(params, new String[]{"mtrl_code", "rma_code"});
                        if (thisKey.equals(paramsKey)) {
                            result.setNumeric("total_mn_qty", mtrlRow.getNumeric("tn_qty"));
                            result.setNumeric("total_mp_qty", mtrlRow.getNumeric("out_mtrl_qty"));
                        }
                    } else {
                        // 计算明细累计
                        if (mtrlRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
                            result.setNumeric("total_mn_qty", mtrlRow.getNumeric("tn_qty"));
                            result.setNumeric("total_mp_qty", mtrlRow.getNumeric("out_mtrl_qty"));
                        }
                    }
                });
            }
        }

        // main_infos holds the values of mainInfoListRow, so each key appears once, carrying the
        // last row written for it.
        result.setObject("main_infos", mainInfoListRow.asMap().values().stream().collect(Collectors.toList()));
        return result;
    }

    /**
     * Adds the row's mn_qty to total_mn_qty when compareMtrlCode is blank or equals the row's
     * material, and records the row in mainInfoListRow. Values are read from the o_ columns when
     * present, so the reported sku, lot, mn_qtys (tn_qty) and mn_qty are the ones before
     * normalization. Rows from getWmsMnMpMtrlDtTableForOther have no o_ columns and use their raw
     * values.
     */
    private void setRecMainAndMtrlRelationInfo(DataRow params, DataRowImpl row, DataRow result, DataRow mainInfoRow,
                                               DataRow mainInfoListRow, String compareMtrlCode) {
        // 主料 + 物料 的关系
        BigDecimal thisMnQty = getNumberOrDefaultZero(row, "mn_qty");
        // 判断是否累计物料使用量 - 未指定比较物料或者物料一致时累计
        boolean isSumMnQty = StringUtils.isBlank(compareMtrlCode) ||
                (StringUtils.isNotBlank(compareMtrlCode) && row.getString("mtrl_code").equals(compareMtrlCode));
        // The total uses mn_qty. After getMnMtrlDtTableDataForMpBase, that is the merged quantity
        // on the first row of each sku+lot group and zero on its duplicates, so merged rows are
        // not counted twice.
        if (isSumMnQty) {
            // 物料累计
            result.setNumeric("total_mn_qty", result.getNumeric("total_mn_qty").add(thisMnQty));
        }
        // 主物料汇总行
        DataRow thisMtrlInfoRow = DataRowImpl.create();
        thisMtrlInfoRow.setString("main_code", row.getString("main_code"));
        thisMtrlInfoRow.setString("rma_code", row.getString("rma_code"));
        thisMtrlInfoRow.setString("mtrl_code", row.getString("mtrl_code"));
        thisMtrlInfoRow.setString("sup_code", row.getString("sup_code"));
        if (row.exists("o_sku_code")) {
            thisMtrlInfoRow.setString("sku_code", row.getString("o_sku_code"));
        } else {
            thisMtrlInfoRow.setString("sku_code", row.getString("sku_code"));
        }
        if (row.exists("o_lotno")) {
            thisMtrlInfoRow.setString("lotno", row.getString("o_lotno"));
        } else {
            thisMtrlInfoRow.setString("lotno", row.getString("lotno"));
        }
        if (row.exists("o_tn_qty")) {
            thisMtrlInfoRow.setNumeric("mn_qtys", getNumberOrDefaultZero(row, "o_tn_qty"));
        } else {
            thisMtrlInfoRow.setNumeric("mn_qtys", getNumberOrDefaultZero(row, "tn_qty"));
        }
        if (row.exists("o_mn_qty")) {
            thisMtrlInfoRow.setNumeric("mn_qty", getNumberOrDefaultZero(row, "o_mn_qty"));
        } else {
            thisMtrlInfoRow.setNumeric("mn_qty", getNumberOrDefaultZero(row, "mn_qty"));
        }
        // The key is built from the original sku and lot, and rows sharing it overwrite each
        // other, so the later row wins. pmn_type 11 adds rma_code so rows with different rma_code
        // stay separate.
        String key = getKey(thisMtrlInfoRow, "main_code", "mtrl_code", "sku_code", "lotno");
        if (params.existsAndNotEmpty("pmn_type") && params.getInt("pmn_type") == 11) {
            key = getKey(thisMtrlInfoRow, "main_code", "mtrl_code", "rma_code", "sku_code", "lotno");
        }
        mainInfoListRow.setObject(key, thisMtrlInfoRow);
    }

    // 查询单据主料下的物料需求明细
    public List<DataRowImpl> getMnMtrlTable(DataRow params) {
        // Loads the requirement rows of one document and main material, one row per bs_mn_opts
        // option line or one per material line when it has none. The rows are then normalized and
        // merged in place by getMnMtrlDtTableDataForMpBase.
        logger.debug("------RECOMMEND：获取单据主料下的物料需求明细 - getMnMtrlTable");
        // 物料需用明细
        StringBuilder query = new StringBuilder();
        query.append("select bs_mn_mtrl.global_id,bs_mn_mtrl.org_code,bs_mn_mtrl.mn_code,bs_mn_mtrl.seq,\n");
        query.append("bs_mn_mtrl.mn_src_type,bs_mn_mtrl.mtrl_code,bs_mn_mtrl.dosage,bs_mn_mtrl.is_main,bs_mn_mtrl.main_code,\n");
        query.append("bs_mn_mtrl.nn_qty,bs_mn_mtrl.tn_qty,bs_mn_mtrl.nn_qty_s,bs_mn_mtrl.tn_qty_s,\n");
        query.append("bs_mn_mtrl.fl_day,bs_mn_mtrl.third_rwn,bs_mn_mtrl.not_merge,\n");
        query.append("bs_mn_mtrl.audit_uncmp_qty,bs_mn_mtrl.audit_cmp_qty \n");
        query.append(",bs_mn_opts.lotno ,bs_mn_opts.sku_code ,bs_mn_opts.sku_grp_code ,bs_mn_opts.sub_seq ,bs_mn_opts.sup_code\n");
        // mn_qty is the option's sku_mn_qty when an option row joined (sub_seq not null),
        // otherwise the line's tn_qty; nn_mn_qty follows the same rule with nn_qty. Example: a
        // line with tn_qty 10 and two options of 4 and 6 gives two rows with mn_qty 4 and 6.
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end mn_qty\n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.nn_qty else bs_mn_opts.sku_mn_qty end nn_mn_qty \n");
        query.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku \n");
        query.append(",wms_mn_mtrl.rma_code \n");
        query.append("from bs_mn_mtrl\n");
        query.append("left join bs_mtrl on bs_mn_mtrl.org_code =bs_mtrl.org_code and bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
        query.append("left join wms_mn_mtrl on bs_mn_mtrl.org_code = wms_mn_mtrl.org_code \n");
        query.append("and bs_mn_mtrl.mn_code = wms_mn_mtrl.mn_code and bs_mn_mtrl.seq=wms_mn_mtrl.seq \n");
        query.append("where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mn_code and bs_mn_mtrl.main_code =:main_code\n");
        // 判断是否是独立管控物料
        if ("y".equals(DataRowUtils.getStringOrDef(params, "check_tn_qty", "y"))) {
            // Unless check_tn_qty is set to something other than y, rows with nothing required are
            // dropped. Per-material mode tests the line's tn_qty and per-main mode tests tn_qty_s.
            if (wmsStrategyService.isPointMtrlNeed(params)) {
                query.append("and bs_mn_mtrl.tn_qty>0\n");
            } else {
                query.append("and bs_mn_mtrl.tn_qty_s>0\n");
            }
        }
        // 按rma_code过滤
        if (params.existsAndNotEmpty("pmn_type") && 11 == params.getInt("pmn_type")) {
            // For pmn_type 11 the rows are narrowed to the given rma_code, or to rows without one
            // when params has none.
            if (params.existsAndNotEmpty("rma_code")) {
                query.append("and wms_mn_mtrl.rma_code =:rma_code \n");
            }
            if (params.notExistsOrIsEmpty("rma_code")) {
                query.append("and wms_mn_mtrl.rma_code is null \n");
            }
        }
        // This order decides which requirement row claims a prepared record first in
        // setOutQtyInMnMtrlDtDataTableForMpBase, because each of its passes walks the list front
        // to back.
        query.append("order by bs_mn_mtrl.is_main desc,bs_mn_mtrl.mtrl_code \n");

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        // An empty result is only logged. The empty table still goes through the merge step, and
        // an empty list is returned.
        if (dataTable.isEmpty()) {
            logger.debug("------RECOMMEND：获取单据主料下的物料需求明细 - getMnMtrlTable : null");
            logger.error("物料编码：{} 的实际需求数量为零，不能操作。", params.getString("mtrl_code"));
        }
        getMnMtrlDtTableDataForMpBase(params, dataTable);
        logger.debug("------RECOMMEND：获取单据主料下的物料需求明细 - getMnMtrlTable : {}", dataTable);
        return dataTable.getRows();
    }

    /**
     * Loads raw requirement rows of a whole document, optionally for one material, without
     * normalizing or merging them. Prepared quantities come straight from audit_cmp_qty:
     * out_mtrl_qty and out_main_qty from the material line, and out_qty from the option. mn_qty is
     * the option's sku_mn_qty, so it is null when no option row joined.
     */
    public DataTable getWmsMnMpMtrlDtTableForOther(DataRow checkParams) {
        // 物料需用明细
        String query = "" +
                "select bs_mn_mtrl.mtrl_code, bs_mn_mtrl.tn_qty_s \n" +
                ",wms_mn_mtrl.rma_code,wms_mn_mtrl.so_code \n" +
                ",bs_mn_mtrl.main_code,bs_mn_mtrl.is_main,bs_mn_mtrl.dosage \n" +
                ",bs_mn_opts.lotno,bs_mn_opts.sku_code \n" +
                ",bs_mn_mtrl.audit_uncmp_qty mtrl_audit_uncmp_qty \n" +
                ",bs_mn_mtrl.audit_cmp_qty  mtrl_audit_cmp_qty \n" +
                ",bs_mn_mtrl.tn_qty \n" +
                ",bs_mn_mtrl.audit_cmp_qty  out_mtrl_qty \n" +
                ",bs_mn_mtrl.audit_cmp_qty  out_main_qty \n" +
                ",bs_mn_opts.sku_mn_qty \n" +
                ",bs_mn_opts.audit_uncmp_qty \n" +
                ",bs_mn_opts.audit_cmp_qty \n" +
                ",bs_mn_opts.sku_mn_qty mn_qty \n" +
                ",bs_mn_opts.audit_cmp_qty out_qty \n" +
                ",bs_mn_opts.sup_code \n" +
                ",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_lev \n" +
                "from bs_mn_mtrl\n" +
                "left join bs_mtrl on bs_mtrl.mtrl_code =bs_mn_mtrl.mtrl_code and bs_mtrl.org_code =bs_mn_mtrl.org_code\n" +
                "left join bs_mn_opts on bs_mn_opts.mn_code =bs_mn_mtrl.mn_code and bs_mn_opts.org_code =bs_mn_mtrl.org_code and bs_mn_opts.seq =bs_mn_mtrl.seq\n" +
                "left join wms_mn_mtrl on bs_mn_mtrl.org_code = wms_mn_mtrl.org_code \n" +
                "and bs_mn_mtrl.mn_code = wms_mn_mtrl.mn_code and bs_mn_mtrl.seq=wms_mn_mtrl.seq \n" +
                "where bs_mn_mtrl.org_code =:org_code \n" +
                "and bs_mn_mtrl.mn_code =:mn_code \n";

        if (checkParams.existsAndNotEmpty("mtrl_code")) {
            query += "and bs_mn_mtrl.mtrl_code =:mtrl_code \n";
        }
        DataTable dataTable = masterDaoHelper.select(query, checkParams);
        return dataTable;
    }

    // lpn信息
    public DataTable getBsMnLpnInfo(DataRow params) {
        // Returns the prepared-stock records of one document and main material. Later code counts
        // lpn_init_qty minus bk_qty as prepared, and the bs_mtrl attributes come along so the
        // records can be blanked like requirement rows.
        logger.debug("------RECOMMEND：获取主料下的所有备料信息 - getBsMnLpnInfo");
        // 零散的备料记录
        StringBuilder query = new StringBuilder();
        query.append("select bs_mn_lpn.mn_inc,bs_mn_lpn.mtrl_code,bs_mn_lpn.main_code,bs_mn_lpn.lotno,bs_mn_lpn.sku_code,bs_mn_lpn.mn_code,bs_mn_lpn.lpn_init_qty,bs_mn_lpn.bk_qty,bs_mtrl.mg_type,bs_mtrl.is_use_sku\n");
        query.append("from bs_mn_lpn\n");
        query.append("left join bs_mtrl on bs_mn_lpn.org_code =bs_mtrl.org_code and bs_mn_lpn.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("where bs_mn_lpn.mn_code =:mn_code and bs_mn_lpn.org_code =:org_code and bs_mn_lpn.main_code =:main_code\n");
        // 只读取180天内的数据
        params.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        // mn_out_date is written into the caller's params as server time minus 180 days, so it
        // stays set after the call.
        query.append("and bs_mn_lpn.mn_out_date>=:mn_out_date\n");
        // 判断是否是独立管控物料
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        // Same rule as in getMnMainAndMtrlSkuQtyAndMpInfo: a pmn_type other than 1 forces
        // per-material scope. That scope adds a mtrl_code filter only when one is given.
        if (params.existsAndNotEmpty("pmn_type") && params.getInt("pmn_type") != 1) {
            isPointMtrlNeed = true;
        }
        if (isPointMtrlNeed && params.existsAndNotEmpty("mtrl_code")) {
            query.append("and bs_mn_lpn.mtrl_code=:mtrl_code \n");
        }

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        return dataTable;
    }

    /**
     * Adds qty to the value stored at key, or stores qty as the first value when the key is absent
     * or null; used for running sums in the grouping rows.
     */
    private void setNumberValue(DataRow row, String key, BigDecimal qty) {
        if (row.existsAndNotNull(key)) {
            row.setNumeric(key, row.getNumeric(key).add(qty));
        } else {
            row.setNumeric(key, qty);
        }
    }

    /**
     * Every composite key in this class is built here, so a stored sum is found only by a lookup
     * that passes the same column list.
     */
    private String getKey(DataRow row, String... columnCodes) {
        return BsUtils.getKey(row, columnCodes);
    }

    /**
     * Decides whether a record holding src_sku_code can cover a requirement asking for
     * to_sku_code. No target sku, or the same code on both sides, passes without a lookup.
     */
    public boolean canUseLpnSku(DataRow row, DataRow params) {
        if (row.notExistsOrIsEmpty("to_sku_code")) {
            return true;
        }
        if (StringUtils.equals(row.getString("src_sku_code"), row.getString("to_sku_code"))) {
            return true;
        }
        // The y/n answer is cached in params. Callers here pass the same skuParams row as both
        // arguments, so the cache lasts for one setOutQtyInMnMtrlDtDataTableForMpBase call and is
        // shared by its passes 2 and 3.
        String key = "mpwork_sku_" + getKey(row, "mtrl_code", "src_sku_code", "to_sku_code");
        if (params.existsAndNotEmpty(key)) {
            // 充分利用值提升程序性能
            return "y".equals(params.getString(key));
        }
        DataRow inParams = DataRowImpl.create();
        inParams.setString("aorg_code", row.getString("org_code"));
        inParams.setString("amtrl_code", row.getString("mtrl_code"));
        inParams.setString("ato_sku_code", row.getString("to_sku_code"));
        inParams.setString("afm_sku_code", row.getString("src_sku_code"));
        // An empty result from bsGetDiffSkuValue is read as the two skus being interchangeable;
        // any returned row means they are not.
        DataTable dataTable = bsService.bsGetDiffSkuValue(inParams);
        if (dataTable.isEmpty()) {
            // 表示可以替换
            params.setString(key, "y");
            return true;
        }
        params.setString(key, "n");
        return false;
    }

    /**
     * 查询单据的物料需求明细，并计算已备料数量
     *
     * @param params 查询参数
     * @return 物料需求明细
     */
    public DataTable getWmsMnMpMtrlDtTable(DataRow params) {
        // Requirement rows are loaded, normalized and merged first. An empty table returns before
        // any bs_mn_lpn query runs.
        DataTable mnMtrlDtDataTable = getMnMtrlDtTableDataForMp(params);
        if (mnMtrlDtDataTable.isEmpty()) {
            return mnMtrlDtDataTable;
        }
        // Prepared records cover the whole document, or only select_main_code when it is given, so
        // rows of every main material are matched in one call.
        DataTable mnLpnDtDataTable = getBsMnLpnInfoForMp(params);
        setOutQtyInMnMtrlDtDataTableForMp(mnMtrlDtDataTable, mnLpnDtDataTable, params);
        return mnMtrlDtDataTable;
    }

    private void setOutQtyInMnMtrlDtDataTableForMp(DataTable mnMtrlDtDataTable, DataTable mnLpnDtDataTable,
                                                   DataRow params) {
        // Passes the table's own row list, so the computed columns land in mnMtrlDtDataTable
        // itself.
        setOutQtyInMnMtrlDtDataTableForMpBase(params, mnMtrlDtDataTable.getRows(), mnLpnDtDataTable);
    }

    /**
     * Unlike getBsMnLpnInfo, this reads the whole document and narrows only through the optional
     * select_main_code, never by material. It also writes mn_out_date into params.
     */
    private DataTable getBsMnLpnInfoForMp(DataRow params) {
        // 零散的备料记录
        StringBuilder query = new StringBuilder();
        query.append("select bs_mn_lpn.mn_inc,bs_mn_lpn.mtrl_code,bs_mn_lpn.main_code,bs_mn_lpn.lotno,bs_mn_lpn.sku_code,bs_mn_lpn.mn_code,bs_mn_lpn.lpn_init_qty,bs_mn_lpn.bk_qty,bs_mtrl.mg_type,bs_mtrl.is_use_sku\n");
        query.append("from bs_mn_lpn\n");
        query.append("left join bs_mtrl on bs_mn_lpn.org_code =bs_mtrl.org_code and bs_mn_lpn.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("where bs_mn_lpn.mn_code =:mn_code and bs_mn_lpn.org_code =:org_code\n");
        if (params.existsAndNotEmpty("select_main_code")) {
            query.append("and bs_mn_lpn.main_code=:select_main_code\n");
        }
        // 只读取180天内的数据
        params.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        query.append("and bs_mn_lpn.mn_out_date>=:mn_out_date\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        return dataTable;
    }

    /**
     * Loads requirement rows of the whole document with the same mn_qty rule as getMnMtrlTable,
     * without merging them. The inner join drops lines whose material has no bs_mtrl row, and only
     * lines with tn_qty_s>0 are kept.
     */
    public DataTable getMnMtrlDtTableDataForMpInit(DataRow params) {
        // 物料需用明细
        StringBuilder query = new StringBuilder();
        query.append("select bs_mn_mtrl.mtrl_code,bs_mn_mtrl.main_code,bs_mn_mtrl.is_main,bs_mn_mtrl.dosage\n");
        query.append(",bs_mn_mtrl.tn_qty,bs_mn_mtrl.tn_qty_s\n");
        query.append(",bs_mn_mtrl.nn_qty,bs_mn_mtrl.nn_qty_s\n");
        query.append(",bs_mn_opts.lotno,bs_mn_opts.sku_code\n");
        query.append(",wms_mn_mtrl.rma_code,wms_mn_mtrl.so_code \n");
        query.append(",bs_mn_mtrl.audit_uncmp_qty mtrl_mn_audit_uncmp_qty \n");
        query.append(",bs_mn_mtrl.audit_cmp_qty  mtrl_mn_audit_cmp_qty \n");
        query.append(",bs_mn_opts.sku_mn_qty \n");
        query.append(",bs_mn_opts.audit_uncmp_qty \n");
        query.append(",bs_mn_opts.audit_cmp_qty \n");
        query.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_lev \n");
        // 没有选配明细时取物料行的需求数量
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end mn_qty \n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.nn_qty else bs_mn_opts.sku_mn_qty end nn_mn_qty \n");
        query.append("from bs_mn_mtrl\n");
        query.append("inner join bs_mtrl on bs_mtrl.mtrl_code =bs_mn_mtrl.mtrl_code and bs_mtrl.org_code =bs_mn_mtrl.org_code\n");
        query.append("left join bs_mn_opts on bs_mn_opts.mn_code =bs_mn_mtrl.mn_code and bs_mn_opts.org_code =bs_mn_mtrl.org_code and bs_mn_opts.seq =bs_mn_mtrl.seq\n");
        query.append("left join wms_mn_mtrl on bs_mn_mtrl.org_code = wms_mn_mtrl.org_code \n");
        query.append("and bs_mn_mtrl.mn_code = wms_mn_mtrl.mn_code and bs_mn_mtrl.seq=wms_mn_mtrl.seq \n");
        query.append("where bs_mn_mtrl.org_code =:org_code\n");
        query.append("and bs_mn_mtrl.tn_qty_s>0\n");
        query.append("and bs_mn_mtrl.mn_code =:mn_code \n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        return dataTable;
    }

    private DataTable getMnMtrlDtTableDataForMp(DataRow params) {
        // Normalizes and merges the rows in place, then returns the same table.
        DataTable dataTable = getMnMtrlDtTableDataForMpInit(params);
        getMnMtrlDtTableDataForMpBase(params, dataTable);
        return dataTable;
    }

    /**
     * Sets out_qty (prepared quantity matched to the row's main, material, sku and lot),
     * out_mtrl_qty (all prepared quantity of its main and material) and out_main_qty (all prepared
     * quantity of its main) on each row. The rows must already be normalized by
     * getMnMtrlDtTableDataForMpBase, because records are blanked the same way here before keys are
     * compared. Each record, identified by mn_inc, goes to at most one requirement key.
     */
    public void setOutQtyInMnMtrlDtDataTableForMpBase(DataRow params, List<DataRowImpl> mnMtrlList,
                                                      DataTable bsMnLpnTable) {
        // 批次管控模式
        int lotnoControlModel = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);

        // 已使用的备料记录 mn_inc
        DataRow usedLpnRow = CaseSensitiveDataRowImpl.create();
        // 物料的总的累计 主料编码 mtrl_code 实际使用
        DataRow totalOutQtyRow = CaseSensitiveDataRowImpl.create();
        // 其中的一个值 值有可能匹配不到
        DataRow outQtyRow = CaseSensitiveDataRowImpl.create();

        // With no prepared records, every row gets zeros in the final loop. usedLpnRow holds two
        // markers per mn_inc: the plain code once the record is assigned to a requirement, and
        // total_ plus the code once it is counted in the totals.
        if (bsMnLpnTable.isNotEmpty()) {
            // 已备料记录
            Map<String, List<DataRowImpl>> mmCollect = bsMnLpnTable.stream()
                    .collect(Collectors.groupingBy(bsMnLpnRow -> {
                        return getKey(bsMnLpnRow, "main_code", "mtrl_code");
                    }));

            // skuParams is reused by passes 2 and 3 as both input and cache for canUseLpnSku.
            DataRow skuParams = CaseSensitiveDataRowImpl.create();
            // Pass 1 assigns records whose sku and lot both equal the requirement's. It also adds
            // every record of the group, matched or not, to the main and main+material totals
            // exactly once.
            for (DataRowImpl mtrlRow : mnMtrlList) {
                List<DataRowImpl> mmBsMnLpnList = mmCollect.get(getKey(mtrlRow, "main_code", "mtrl_code"));
                if (mmBsMnLpnList == null || mmBsMnLpnList.isEmpty()) {
                    continue;
                }
                // 成对匹配的
                for (DataRowImpl lpnRow : mmBsMnLpnList) {
                    // 已被使用了，不需要再重复使用了
                    if (usedLpnRow.existsAndNotEmpty(lpnRow.getString("mn_inc"))) {
                        continue;
                    }

                    // 根据结构给予不同的处理
                    if ("n".equals(lpnRow.getString("is_use_sku")) && lpnRow.existsAndNotEmpty("sku_code")) {
                        // Same blanking rules as the requirement rows: sku is dropped for
                        // materials that do not use skus, and lot is dropped under lot control
                        // model 3 or for mg_type 2. Records are changed in place, so later passes
                        // compare the blanked values.
                        lpnRow.setString("sku_code", null);
                    }
                    if (3 == lotnoControlModel) {
                        lpnRow.setString("lotno", null);
                    }
                    if (2 == lpnRow.getInt("mg_type")) {
                        lpnRow.setString("lotno", null);
                    }

                    // 1.sku + 批次一样的
                    if (mtrlRow.getString("sku_code").equals(lpnRow.getString("sku_code"))
                            && mtrlRow.getString("lotno").equals(lpnRow.getString("lotno"))) {
                        String key = getKey(mtrlRow, "main_code", "mtrl_code", "sku_code", "lotno");
                        // Example: lpn_init_qty 10 and bk_qty 3 add 7 to the sum under the
                        // requirement's main, material, sku and lot key.
                        BigDecimal outQty = lpnRow.getNumeric("lpn_init_qty").subtract(lpnRow.getNumeric("bk_qty"));
                        setNumberValue(outQtyRow, key, outQty);
                        usedLpnRow.setString(lpnRow.getString("mn_inc"), "y");
                    }
                    // A record assigned earlier never reaches this point, but it was counted in
                    // the iteration that assigned it. The total_ marker only stops recounting when
                    // later requirement rows share the same group.
                    if (usedLpnRow.existsAndNotEmpty("total_" + lpnRow.getString("mn_inc"))) {
                        continue;
                    }
                    // Example: two requirement rows M/A with skus S1 and S2 and one record of 8
                    // add 8 to M and 8 to M/A, once each.
                    setNumberValue(totalOutQtyRow, mtrlRow.getString("main_code"),
                            lpnRow.getNumeric("lpn_init_qty").subtract(lpnRow.getNumeric("bk_qty")));
                    setNumberValue(totalOutQtyRow, getKey(mtrlRow, "main_code", "mtrl_code"),
                            lpnRow.getNumeric("lpn_init_qty").subtract(lpnRow.getNumeric("bk_qty")));
                    usedLpnRow.setString("total_" + lpnRow.getString("mn_inc"), "y");
                }
            }
            // 2.物料一样的
            for (DataRowImpl mtrlRow : mnMtrlList) {
                List<DataRowImpl> mmBsMnLpnList = mmCollect.get(getKey(mtrlRow, "main_code", "mtrl_code"));
                if (mmBsMnLpnList == null || mmBsMnLpnList.isEmpty()) {
                    continue;
                }
                // 成对匹配的
                for (DataRowImpl lpnRow : mmBsMnLpnList) {
                    // 已被使用了，不需要再重复使用了
                    if (usedLpnRow.existsAndNotEmpty(lpnRow.getString("mn_inc"))) {
                        continue;
                    }
                    if (!mtrlRow.existsAndNotEmpty("sku_code")) {
                        // Requirements without a sku are left to passes 4 and 5.
                        continue;
                    }

                    skuParams.setString("org_code", params.getString("org_code"));
                    skuParams.setString("to_sku_code", mtrlRow.getString("sku_code"));
                    skuParams.setString("mtrl_code", mtrlRow.getString("mtrl_code"));
                    skuParams.setString("src_sku_code", lpnRow.getString("sku_code"));
                    // 考虑sku的替代处理
                    if (canUseLpnSku(skuParams, skuParams)) {
                        // 是一样的批次名
                        if (!mtrlRow.getString("lotno").equals(lpnRow.getString("lotno"))) {
                            continue;
                        }
                        String key = getKey(mtrlRow, "main_code", "mtrl_code", "sku_code", "lotno");
                        BigDecimal outQty = lpnRow.getNumeric("lpn_init_qty").subtract(lpnRow.getNumeric("bk_qty"));
                        setNumberValue(outQtyRow, key, outQty);
                        usedLpnRow.setString(lpnRow.getString("mn_inc"), "y");
                    }

                }
            }

            // 3.物料一样的
            for (DataRowImpl mtrlRow : mnMtrlList) {
                List<DataRowImpl> mmBsMnLpnList = mmCollect.get(getKey(mtrlRow, "main_code", "mtrl_code"));
                if (mmBsMnLpnList == null || mmBsMnLpnList.isEmpty()) {
                    continue;
                }
                // 成对匹配的
                for (DataRowImpl lpnRow : mmBsMnLpnList) {
                    // 已被使用了，不需要再重复使用了
                    if (usedLpnRow.existsAndNotEmpty(lpnRow.getString("mn_inc"))) {
                        continue;
                    }
                    if (!mtrlRow.existsAndNotEmpty("sku_code")) {
                        continue;
                    }
                    skuParams.setString("org_code", params.getString("org_code"));
                    skuParams.setString("to_sku_code", mtrlRow.getString("sku_code"));
                    skuParams.setString("mtrl_code", mtrlRow.getString("mtrl_code"));
                    skuParams.setString("src_sku_code", lpnRow.getString("sku_code"));
                    // 考虑sku的替代处理，不比较批次
                    if (canUseLpnSku(skuParams, skuParams)) {
                        String key = getKey(mtrlRow, "main_code", "mtrl_code", "sku_code", "lotno");
                        BigDecimal outQty = lpnRow.getNumeric("lpn_init_qty").subtract(lpnRow.getNumeric("bk_qty"));
                        setNumberValue(outQtyRow, key, outQty);
                        usedLpnRow.setString(lpnRow.getString("mn_inc"), "y");
                    }
                }
            }

            // 4.批次一样的
            for (DataRowImpl mtrlRow : mnMtrlList) {
                List<DataRowImpl> mmBsMnLpnList = mmCollect.get(getKey(mtrlRow, "main_code", "mtrl_code"));
                if (mmBsMnLpnList == null || mmBsMnLpnList.isEmpty()) {
                    continue;
                }
                // 成对匹配的
                for (DataRowImpl lpnRow : mmBsMnLpnList) {
                    // 已被使用了，不需要再重复使用了
                    if (usedLpnRow.existsAndNotEmpty(lpnRow.getString("mn_inc"))) {
                        continue;
                    }
                    // 只处理没有sku但有批次的需求
                    if (!mtrlRow.notExistsOrIsEmpty("sku_code") || !mtrlRow.existsAndNotEmpty("lotno")) {
                        continue;
                    }

                    // 是一样的批次名
                    if (!mtrlRow.getString("lotno").equals(lpnRow.getString("lotno"))) {
                        continue;
                    }
                    String key = getKey(mtrlRow, "main_code", "mtrl_code", "sku_code", "lotno");
                    BigDecimal outQty = lpnRow.getNumeric("lpn_init_qty").subtract(lpnRow.getNumeric("bk_qty"));
                    setNumberValue(outQtyRow, key, outQty);
                    usedLpnRow.setString(lpnRow.getString("mn_inc"), "y");
                }
            }
            // 5.都没写sku和批次
            for (DataRowImpl mtrlRow : mnMtrlList) {
                List<DataRowImpl> mmBsMnLpnList = mmCollect.get(getKey(mtrlRow, "main_code", "mtrl_code"));
                if (mmBsMnLpnList == null || mmBsMnLpnList.isEmpty()) {
                    continue;
                }
                // 成对匹配的
                for (DataRowImpl lpnRow : mmBsMnLpnList) {
                    // 已被使用了，不需要再重复使用了
                    if (usedLpnRow.existsAndNotEmpty(lpnRow.getString("mn_inc"))) {
                        continue;
                    }

                    // 都没写sku和批次
                    if (!mtrlRow.notExistsOrIsEmpty("sku_code") || !mtrlRow.notExistsOrIsEmpty("lotno")) {
                        continue;
                    }
                    String key = getKey(mtrlRow, "main_code", "mtrl_code", "sku_code", "lotno");
                    BigDecimal outQty = lpnRow.getNumeric("lpn_init_qty").subtract(lpnRow.getNumeric("bk_qty"));
                    setNumberValue(outQtyRow, key, outQty);
                    usedLpnRow.setString(lpnRow.getString("mn_inc"), "y");
                }
            }

        }

        // Every row gets all three columns, with zero where nothing matched. Rows sharing a
        // main+material key get the same out_mtrl_qty, and rows sharing a main code the same
        // out_main_qty.
        for (DataRowImpl mtrlRow : mnMtrlList) {
            String key = getKey(mtrlRow, "main_code", "mtrl_code", "sku_code", "lotno");
            BigDecimal thisOutQty = getNumberOrDefaultZero(outQtyRow, key);
            mtrlRow.setNumeric("out_qty", thisOutQty);
            mtrlRow.setNumeric("out_mtrl_qty", getNumberOrDefaultZero(totalOutQtyRow, getKey(mtrlRow, "main_code", "mtrl_code")));
            mtrlRow.setNumeric("out_main_qty", getNumberOrDefaultZero(totalOutQtyRow, mtrlRow.getString("main_code")));
        }
    }

    /**
     * 按主料、物料、sku、批次汇总实际的需求数量
     *
     * @param params    查询参数
     * @param dataTable 物料需求明细
     */
    public void getMnMtrlDtTableDataForMpBase(DataRow params, DataTable dataTable) {
        // 批次管控模式
        int lotnoControlModel = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);

        // 1.加载所有的相同物料的累计数量
        DataRow repeatRow = CaseSensitiveDataRowImpl.create();
        // Pass 1 copies sku, lot, mn_qty and tn_qty into o_ columns before blanking, so the
        // originals stay readable. It then adds mn_qty, and nn_mn_qty under nn_-prefixed keys,
        // into repeatRow at four levels: main+material+sku, main+material+sku+lot, main+material
        // and main.
        dataTable.forEach(row -> {
            row.setString("o_sku_code", row.getString("sku_code"));
            row.setString("o_lotno", row.getString("lotno"));
            row.setNumeric("o_mn_qty", row.getNumeric("mn_qty"));
            row.setNumeric("o_tn_qty", row.getNumeric("tn_qty"));
            // 根据结构给予不同的处理
            if ("n".equals(row.getString("is_use_sku")) && row.existsAndNotEmpty("sku_code")) {
                // The sku is kept only when is_use_sku is not n, and the lot is blanked under lot
                // control model 3 or for mg_type 2. Rows that differ only in a blanked value
                // therefore merge.
                row.setString("sku_code", null);
            }
            if (3 == lotnoControlModel) {
                row.setString("lotno", null);
            }
            if (2 == row.getInt("mg_type")) {
                row.setString("lotno", null);
            }

            // Example: rows M/A/S/L1 with mn_qty 3 and 5, and M/A/S/L2 with 2, give 8 under
            // M/A/S/L1, 2 under M/A/S/L2, and 10 under M/A/S and M/A. Under M they give 10 plus
            // every other material's quantity.
            String key = getKey(row, "main_code", "mtrl_code", "sku_code");
            setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
            setNumberValue(repeatRow, "nn_" + key, row.getNumeric("nn_mn_qty"));
            key = getKey(row, "main_code", "mtrl_code", "sku_code", "lotno");
            setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
            setNumberValue(repeatRow, "nn_" + key, row.getNumeric("nn_mn_qty"));
            key = getKey(row, "main_code", "mtrl_code");
            setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
            setNumberValue(repeatRow, "nn_" + key, row.getNumeric("nn_mn_qty"));
            key = getKey(row, "main_code");
            setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
            setNumberValue(repeatRow, "nn_" + key, row.getNumeric("nn_mn_qty"));
        });
        // 2.发生变化
        dataTable.forEach(row -> {
            // 如果是第二个，那么数据量全部赋值为0
            String key = getKey(row, "main_code", "mtrl_code", "sku_code", "lotno");

            // Pass 2: the first row of each main+material+sku+lot key takes the merged sums and
            // marks the key with repeat_. Later rows of that key get zero in every quantity, so
            // sums over the rows are not doubled. In the example, the first M/A/S/L1 row gets
            // mn_qty 8, sku_mn_qty 10 and tn_qty 10, and the second gets zeros.
            if (repeatRow.existsAndNotNull("repeat_" + key)) {
                row.setNumeric("mn_qty", BigDecimal.ZERO);
                row.setNumeric("nn_mn_qty", BigDecimal.ZERO);
                row.setNumeric("sku_mn_qty", BigDecimal.ZERO);
                row.setNumeric("nn_sku_mn_qty", BigDecimal.ZERO);
                row.setNumeric("tn_qty", BigDecimal.ZERO);
                row.setNumeric("nn_qty", BigDecimal.ZERO);
                row.setNumeric("tn_qty_s", BigDecimal.ZERO);
                row.setNumeric("nn_qty_s", BigDecimal.ZERO);
            } else {
                row.setNumeric("mn_qty", repeatRow.getNumeric(key));
                row.setNumeric("nn_mn_qty", repeatRow.getNumeric("nn_" + key));
                repeatRow.setInt("repeat_" + key, -1);

                key = getKey(row, "main_code", "mtrl_code", "sku_code");
                row.setNumeric("sku_mn_qty", repeatRow.getNumeric(key));
                row.setNumeric("nn_sku_mn_qty", repeatRow.getNumeric("nn_" + key));

                key = getKey(row, "main_code", "mtrl_code");
                // tn_qty and tn_qty_s are replaced by sums of mn_qty, not by the line's stored
                // values; the stored tn_qty survives only in o_tn_qty.
                row.setNumeric("tn_qty", repeatRow.getNumeric(key));
                row.setNumeric("nn_qty", repeatRow.getNumeric("nn_" + key));

                key = getKey(row, "main_code");
                row.setNumeric("tn_qty_s", repeatRow.getNumeric(key));
                row.setNumeric("nn_qty_s", repeatRow.getNumeric("nn_" + key));
            }

        });
    }

    // 取数字值，没有值时返回0
    private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }

    // 查询保存前需要取对应的数据
    public DataTable getAllMoMnMtrlDt(DataRow params) {
        // Builds one query for the requirement rows of a single order (mo_code) or of all open
        // orders in a group (mo_grp). The group case puts the temp_mo WITH clause ahead of the
        // select and joins through it.
        StringBuilder query = new StringBuilder();
        if (params.existsAndNotEmpty("mo_grp")) {
            addTempQuerySql(params, query);
        }

        query.append("select bs_mn_mtrl.global_id,bs_mn_mtrl.org_code ,bs_mn_mtrl.mn_code,bs_mn_mtrl.not_merge\n");
        query.append(",bs_mn_mtrl.mtrl_code ,bs_mn_mtrl.dosage ,bs_mn_mtrl.nn_qty ,bs_mn_mtrl.tn_qty ,bs_mn_mtrl.nn_qty_s \n");
        query.append(",bs_mn_mtrl.tn_qty_s ,bs_mn_mtrl.is_main ,bs_mn_mtrl.main_code\n");
        query.append(",bs_mn_mtrl.audit_uncmp_qty ,bs_mn_mtrl.audit_cmp_qty \n");
        query.append(",bs_mn_opts.sku_mn_qty ,bs_mn_opts.lotno ,bs_mn_opts.sku_code ,bs_mn_opts.sku_grp_code ,bs_mn_opts.sub_seq ,bs_mn_opts.sup_code\n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end mn_qty\n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.nn_qty else bs_mn_opts.sku_mn_qty end nn_mn_qty \n");
        query.append("from bs_mn_mtrl\n");

        if (params.existsAndNotEmpty("mo_grp")) {
            query.append("inner join temp_mo on temp_mo.org_code=bs_mn_mtrl.org_code and bs_mn_mtrl.mn_code =temp_mo.mo_code\n");
        }

        // Only option rows with sku_mn_qty above zero join. A line whose options are all zero
        // comes back once, with mn_qty equal to tn_qty.
        query.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq and bs_mn_opts.sku_mn_qty>0\n");
        query.append("where bs_mn_mtrl.org_code=:org_code \n");

        // Extra bind values such as main_codes go into this new row rather than into the caller's
        // params.
        DataRow checkParams = DataRowImpl.create().addAll(params);
        // The extra narrowing applies only when is_mp_save_query is y; otherwise every line of the
        // order or group is returned.
        if (params.existsAndNotEmpty("is_mp_save_query") && "y".equals(params.getString("is_mp_save_query"))) {
            // 判断是否是独立管控物料
            boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
            // Per-material mode narrows to the given material alone. Per-main mode on a single
            // order widens to every main material linked to the given material or main material.
            if (isPointMtrl) {
                // 物料独立管控
                if (params.existsAndNotEmpty("mtrl_code")) {
                    query.append("and bs_mn_mtrl.mtrl_code=:mtrl_code \n");
                }
            } else {
                // 单个单据
                if (params.notExistsOrIsEmpty("mo_grp")) {
                    // 主料独立管控
                    if (params.existsAndNotEmpty("mtrl_code")) {
                        // 先获取主料数据
                        String queryMainSql = "" +
                                "select x.main_code \n" +
                                "from bs_mn_mtrl x\n" +
                                "where x.org_code =:org_code and x.mn_code=:mo_code\n" +
                                "and exists (\n" +
                                "  select 1 from bs_mn_mtrl y\n" +
                                "  where y.mtrl_code =:mtrl_code and x.main_code=y.main_code \n" +
                                "  and x.org_code =y.org_code and x.mn_code =y.mn_code\n" +
                                ")";
                        // Collects each main_code in the order that has the given material among
                        // its lines, so all main materials sharing that material come back
                        // together.
                        DataTable mainTable = masterDaoHelper.select(queryMainSql, checkParams);
                        List<String> mainCodes = mainTable.stream().map(mainRow -> mainRow.getString("main_code"))
                                .distinct().collect(Collectors.toList());
                        checkParams.setObject("main_codes", mainCodes);
                        query.append("and bs_mn_mtrl.main_code in (:main_codes)\n");
                    } else if (params.existsAndNotEmpty("main_code")) {
                        // 先获取与该主料有相同物料的主料数据
                        String queryMainSql = "" +
                                "select x.main_code \n" +
                                "from bs_mn_mtrl x\n" +
                                "where x.org_code =:org_code and x.mn_code=:mo_code\n" +
                                "and exists (\n" +
                                "  select 1 from bs_mn_mtrl y\n" +
                                "  where y.main_code =:main_code and x.mtrl_code=y.mtrl_code  \n" +
                                "  and x.org_code =y.org_code and x.mn_code =y.mn_code\n" +
                                ")";
                        // Collects each main_code in the order that shares at least one material
                        // with the given main material, including that main material itself when
                        // it has lines.
                        DataTable mainTable = masterDaoHelper.select(queryMainSql, checkParams);
                        List<String> mainCodes = mainTable.stream().map(mainRow -> mainRow.getString("main_code"))
                                .distinct().collect(Collectors.toList());
                        checkParams.setObject("main_codes", mainCodes);
                        query.append("and bs_mn_mtrl.main_code in (:main_codes)\n");
                    }
                }
            }
        }
        // 单个单据
        if (params.notExistsOrIsEmpty("mo_grp")) {
            // The single-order filter compares mn_code with mo_code; the group case is limited
            // through the temp_mo join instead.
            query.append("and bs_mn_mtrl.mn_code=:mo_code \n");
        }

        DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);

        // 补充物料的mg_type、is_use_sku、mtrl_spcl
        return appendMtrlInfoAttr(dataTable, checkParams);
    }

    /**
     * Writes a WITH clause named temp_mo listing orders of the org, selected by mo_grp or, when no
     * group is given, by mo_code. Only orders that are not cancelled, not over and whose mo_stat
     * is not 4 are listed. bof_date is the earliest created_date across the whole selected set,
     * repeated on every row.
     */
    public void addTempQuerySql(DataRow params, StringBuilder query) {
        query.append("with temp_mo as(\n");
        query.append("    select org_code ,mo_code ,phase_code ,wplan_code ,erp_mo ,mo_type ,prod_code ,cust_code ,p_qty ,init_pbdate ,init_pedate \n");
        query.append("    ,sup_code ,cal_res_type ,tp_code ,mo_stat ,mo_mp_stat ,mo_mp_bdate ,mo_mp_edate \n");
        query.append("    ,mtrl_mp_stat ,mo_omtrl_type ,is_over ,mo_grp ,is_bonded ,is_prochk ,is_cancel \n");
        query.append("    ,fl_rule ,rcv_type ,rcv_stat ,include_pos ,is_tf_lock ,is_complex_mo ,complex_mo_code \n");
        query.append("    ,vm_store_code ,is_mtrlover ,label_temp_code\n");
        query.append("    ,min(created_date) over() bof_date from bs_mo where org_code =:org_code \n");
        if (params.existsAndNotEmpty("mo_grp")) {
            query.append("and mo_grp =:mo_grp\n");
        } else {
            query.append("and mo_code =:mo_code\n");
        }
        query.append("and is_cancel='n' and is_over='n' and mo_stat <>4\n");
        query.append(")\n");
    }

    // 补充物料的mg_type、is_use_sku、mtrl_spcl，查不到时取默认值
    public DataTable appendMtrlInfoAttr(DataTable dataTable, DataRow params) {
        // Adds mg_type, is_use_sku and mtrl_spcl from bs_mtrl to every row, replacing any values
        // already there. Materials missing from bs_mtrl, or with an empty value, get the defaults
        // 1, n and 1.
        if (dataTable.isEmpty()) {
            return dataTable;
        }

        String orgCode = params.getString("org_code");
        List<String> mtrlCodes = dataTable.stream().map(row -> row.getString("mtrl_code"))
                .distinct().collect(Collectors.toList());
        // The distinct material codes are passed to BsUtils.splitList with 500, and one bs_mtrl
        // query runs for each resulting list.
        List<List<String>> lists = BsUtils.splitList(mtrlCodes, 500);

        // All three attributes from every query land in one case-sensitive row, keyed by the
        // material code prefixed with mt_, ius_ or ms_.
        DataRow mtrlCodeAttrMap = CaseSensitiveDataRowImpl.create();
        dataTable.setColumnAttribute(new ColumnAttribute("mg_type", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("is_use_sku", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_spcl", "n"));
        for (List<String> list : lists) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", orgCode);
            checkParams.setObject("mtrl_codes", list);

            String sql = "select mtrl_code,mg_type,is_use_sku,mtrl_spcl from bs_mtrl where org_code=:org_code and mtrl_code in (:mtrl_codes)";
            DataTable mtrlTable = masterDaoHelper.select(sql, checkParams);
            mtrlTable.forEach(row -> {
                String mtrlCode = row.getString("mtrl_code");
                mtrlCodeAttrMap.setObject("mt_" + mtrlCode, row.getObject("mg_type"));
                mtrlCodeAttrMap.setObject("ius_" + mtrlCode, row.getObject("is_use_sku"));
                mtrlCodeAttrMap.setObject("ms_" + mtrlCode, row.getObject("mtrl_spcl"));
            });
        }
        dataTable.forEach(row -> {
            String mtrlCode = row.getString("mtrl_code");
            // Defaults are set first and overwritten only when the lookup holds a non-empty value.
            // Example: a material found with mg_type 2 and an empty mtrl_spcl ends with mg_type 2
            // and mtrl_spcl 1.
            row.setObject("mg_type", 1);
            row.setObject("is_use_sku", "n");
            row.setObject("mtrl_spcl", 1);
            String mtKey = "mt_" + mtrlCode;
            if (mtrlCodeAttrMap.existsAndNotEmpty(mtKey)) {
                row.setObject("mg_type", mtrlCodeAttrMap.getObject(mtKey));
            }
            String iusKey = "ius_" + mtrlCode;
            if (mtrlCodeAttrMap.existsAndNotEmpty(iusKey)) {
                row.setObject("is_use_sku", mtrlCodeAttrMap.getObject(iusKey));
            }
            String msKey = "ms_" + mtrlCode;
            if (mtrlCodeAttrMap.existsAndNotEmpty(msKey)) {
                row.setObject("mtrl_spcl", mtrlCodeAttrMap.getObject(msKey));
            }
        });
        return dataTable;
    }

}
