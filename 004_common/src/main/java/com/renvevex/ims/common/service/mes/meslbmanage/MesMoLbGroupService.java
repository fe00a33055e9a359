/*
 * Checks and applies the grouping of a work order's batch rows in mes_mo_lb. It sets or clears
 * lb_grp, lb_grp_user and lb_grp_date and, on some paths, the box label columns lpn and lpn_id.
 * Public check methods validate a scan and stage update rows in params "row" as "up" or "ups". The
 * @MasterTransactional methods just write what was staged and log it, so the check must run first
 * on the same params. "row" also caches the order header, the box label record, the order's batch
 * rows and per-group counts. When phase parameter mesp0100 is non-zero, the first scan of a group
 * can pick the remaining codes itself and bind them.
 */
package com.renvevex.ims.common.service.mes.meslbmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 用定义类型来实现 mes_mo_lb绑定
 */
public class MesMoLbGroupService extends BaseService {

    /**
     * Turns an lpn_mp_stat code into its display name for the rejection message in the status
     * checks.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Converts a scanned box label QR value into the lpn stored in bs_mn_lpn before the label
     * record is looked up.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * Performs the actual binding once the auto-carry and scan paths have staged "ups"; it
     * receives params or a copy that holds the same row.
     */
    @Autowired
    private MesMoLbGroupCommonService mesMoLbGroupCommonService;

    /**
     * Reads the per-phase parameters mesp0100 and mesp0101 using the phase_code of the cached
     * order header.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private MesMoLbService mesMoLbService;

    /**
     * Runs the list queries of queryData from an SQL text, its parameters and an order-by column.
     */
    @Autowired
    private BsService bsService;

    /**
     * Used by checkLbGrp to check a group code, passed as ext_lpn, against the order's product
     * code.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * diy_type value for which queryData lists rows that already carry an lb_grp.
     */
    private static final int TWO_BING = 2; // 两级绑定

    /**
     * diy_type value for which queryData lists rows still waiting for a group.
     */
    private static final int THREE_BING = 3; // 三级绑定

    /**
     * 数据查询
     */
    public void queryData(DataRow params) {
        // Both list queries need org_code and mo_code, so they are checked first; a diy_type other
        // than 2 or 3 runs no query and leaves "datas" unset.
        queryDataParams(params);
        if (TWO_BING == params.getInt("diy_type")) {
            getBindingLbGrpDatas(params);
        }
        if (THREE_BING == params.getInt("diy_type")) {
            getStayBindingLbGrpDatas(params);
        }
    }

    /**
     * dms 添加的lpn 校验方法
     */
    public DataRow checkLpn(DataRow params) {
        //dms 调用方法后 不需要进行数据变更查询
        checkLpnParams(params);
        // Once checkLpnParams has created row and validated lb_group_num, getBsMnLpn caches the
        // label record in row.lpn_hd and rewrites params.lpn to the converted code. The material
        // and status checks then run before checkLpnBsMnLpn fills row with material and quantities
        // and rejects a full box. The returned row is the same object kept in params.
        DataRow lpnRow = getBsMnLpn(params);
        // lpn， 物料类型 ,mp_stat
        checkLpnMtrlSpcl(lpnRow); // 物料类型 校验
        checkLpnMtrlLpnMpStat(lpnRow); // lpn_mp_stat 校验
        checkLpnBsMnLpn(params, lpnRow);
        return params.getObject("row", DataRow.class);
    }

    /**
     * 使用lb_code + lpn 校验 (lb) 一级绑定
     */
    public DataRow checkLbCodeLpn(DataRow params) {
        // Single-code scan with a box label. checkMoLbType must run before checkMes0101 and
        // disposeMes0100, because it is what loads the order header into row.mo_hd, which both
        // read without loading it. checkMesMoLb requires the code to be ungrouped, not completed
        // and not changed, to match the previous code and to fit in the box. checkMes0101 enforces
        // scan order, and disposeMes0100 may then bind a whole group.
        checkLbParams(params);

        DataRow row = params.getObject("row", DataRow.class);
        DataRow lpnRow = getBsMnLpn(params);
        // getMesMoLb loads all batch rows of the order into row.mes_mo_lb_dts and returns the one
        // for lb_code, so later steps reuse that cached list instead of querying again.
        DataRow lbRow = getMesMoLb(params);

        // 校验 工单类型 相同
        checkMoLbType(params, lbRow);

        //校验mes_mo_lb
        checkMesMoLb(params, lpnRow, lbRow);
        // MESP0101 验证
        checkMes0101(params);
        // mesp0100参数校验
        disposeMes0100(params, lpnRow, row);

        return row;
    }

    /**
     * 使用 lb_code 校验 绑定组装 不存在 lpn参数 （lb_grp）二级绑定
     * 处理参数校验
     */
    public DataRow checkLbCodeGrp(DataRow params) {
        // Same sequence as checkLbCodeLpn without a box label. No quantity is checked against a
        // box, and the previous code is compared against the cached batch rows rather than a fresh
        // query. The one-argument disposeMes0100 is skipped entirely when is_lb_grp_lpn is set.
        checkLbCodeGrpParams(params);
        DataRow lbRow = getMesMoLb(params);
        checkMoLbType(params, lbRow);
        checkMesMoLb(params, lbRow);
        checkMes0101(params);
        disposeMes0100(params);
        return params.getObject("row", DataRow.class);
    }

    /**
     * 校验绑定 mes_mo_lb 定义类型绑定（lb_grp）
     * 使用lpn 也支持
     */
    public void checkBindingLb(DataRow params) {
        // Batch binding with a box label. checkLbGrpOverProof needs lpn, org_code, mo_code and a
        // non-empty binds table; it loads the order header and compares only the first bind's
        // quantity with what the box still holds. checkBindingLbDataGrp then stages one update row
        // per bind in row.ups.
        checkBindingLbParams(params);
        checkLbGrpOverProof(params); // 最后一个lb绑定组超标验证，
        checkBindingLbDataGrp(params);
    }

    /**
     * Same as checkBindingLb without the box capacity check; a bind that carries lpn still gets
     * lpn and lpn_id staged.
     */
    public void checkBindingLbGrp(DataRow params) {
        checkBindingLbParams(params);
        checkBindingLbDataGrp(params);
    }

    // 校验使用lpn 实现用mes_mo_lb绑定(用于dms使用)
    @MasterTransactional
    public void bindingLbCode(DataRow params) {
        // Requires org_code, mo_code, lpn and row, then writes the row.ups staged earlier by a
        // check on these params. An empty ups writes and logs nothing. The log entry holds the
        // whole ups table under log_type "m", with the work order code as doc_code.
        bindingLbCodeParams(params);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable ups = row.getObject("ups", DataTable.class);

        if (ups.isNotEmpty()) {
            masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
            DataRow logParams = new DataRowImpl();
            logParams.setObject("log_type", "m");
            logParams.setObject("log_data", ups);
            logParams.setObject("doc_code", CoreUtils.getColumnValue(params, new String[]{"mo_code"}));
            masterDaoHelper.insertImsLog(logParams);
        }
    }

    // 直接调用两次调用下级页面时会调用
    @MasterTransactional
    public void bindingLbCodeGrp(DataRow params) {
        // Same write-and-log step as bindingLbCode, but lpn is not required; ups must have been
        // staged by a check such as checkBindingLbGrp on the same row.
        bindingLbCodeGrpParams(params);
        DataRow row = params.getObject("row", DataRow.class);

        DataTable ups = row.getObject("ups", DataTable.class);

        if (ups.isNotEmpty()) {
            masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
            DataRow logParams = new DataRowImpl();
            logParams.setObject("log_type", "m");
            logParams.setObject("log_data", ups);
            logParams.setObject("doc_code", CoreUtils.getColumnValue(params, new String[]{"mo_code"}));
            masterDaoHelper.insertImsLog(logParams);
        }
    }

    /**
     * 校验批量绑定（lpn）
     */
    public void checkBindingLbCodes(DataRow params) {
        // Batch bind by box label. checkLpnParams requires lpn and lb_group_num, and
        // checkLbGrpOverProof checks box capacity against the first bind. checkBindingLbData then
        // matches each bind to one of the order's open box labels and stages row.ups.
        checkLpnParams(params);
        checkLbGrpOverProof(params);
        checkBindingLbData(params);
    }

    /**
     * 校验批量绑定（lb_grp）
     */
    public void checkBindingLbCodesGrp(DataRow params) {
        // Unlike the box label variants, this requires no lpn or lb_group_num. checkLbGrpNum
        // treats a missing lb_group_num as 0, so binds without it fail the group-size check as
        // soon as they carry lb_grp, org_code and mo_code.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
        checkBindingLbDataGrp(params);
    }

    /**
     * 批量绑定（lb_grp）
     */
    @MasterTransactional
    public void bindingLbCodesGrp(DataRow params) {
        // Writes the ups staged by checkBindingLbCodesGrp; the scan flow disHtmlGrpLbBind runs
        // both back to back on the same params.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "row"}, 3L);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable ups = row.getObject("ups", DataTable.class);

        if (ups.isNotEmpty()) {
            masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
            DataRow logParams = new DataRowImpl();
            logParams.setObject("log_type", "m");
            logParams.setObject("log_data", ups);
            logParams.setObject("doc_code", CoreUtils.getColumnValue(params, new String[]{"mo_code"}));
            masterDaoHelper.insertImsLog(logParams);
        }
    }

    /**
     * 解绑校验 mes_mo_lb定义类型（lb_grp）存在lb_code 时用批量解绑实现
     * 使用 mm006_6 单个解绑时 进行打包
     */
    public DataRow checkUnBindingLbCodeGrp(DataRow params) {
        // Both helpers validate the code and store row.up. unBindingMesMoLbGrp runs last and
        // replaces the first one's up, so the staged update clears lb_grp, lb_grp_user and
        // lb_grp_date but carries no lpn change. The first call still enforces its checks, and the
        // order header it caches is reused by the second.
        unBindingMesMoLb(params);
        unBindingMesMoLbGrp(params);
        return params;
    }

    @MasterTransactional
    public DataRow unBindingLbCodeGrp(DataRow params) {
        // Writes the single row.up staged by a single-code unbind check and logs it; up already
        // carries old_org_code, old_mo_code and old_lb_code taken from that check.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code", "row"}, 3L);
        DataRow row = params.getObject("row", DataRow.class);
        DataRow up = row.getObject("up", DataRow.class);
        masterDaoHelper.updateTable("mes_mo_lb", up);
        insertLog(params, up);

        return params;
    }

    /**
     * 校验解绑mes_mo_lb定义类型(lpn)
     */
    public DataRow checkUnBindingLbCode(DataRow params) {
        // Unbinds one code and also stages null lpn and lpn_id, so the code leaves its box as well
        // as its group.
        unBindingMesMoLb(params);
        return params;
    }

    @MasterTransactional
    public DataRow unBindingLbCode(DataRow params) {
        // Same write as unBindingLbCodeGrp; which columns change depends only on which check
        // staged row.up.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code", "row"}, 3L);
        DataRow row = params.getObject("row", DataRow.class);
        DataRow up = row.getObject("up", DataRow.class);

        masterDaoHelper.updateTable("mes_mo_lb", up);
        insertLog(params, up);
        return params;
    }

    /**
     * 校验解绑 mes_mo_lb定义类型（lpn）
     */
    // 用于dms 批量解绑lpn 使用
    public DataRow checkUnBindingLbCodes(DataRow params) {
        // Expands the given lbs to every row of the order that shares one of their lb_grp values,
        // so whole groups are released, including their box labels.
        unBindingMesMoLbs(params);
        return params;
    }

    /**
     * 校验批量解绑 mes_mo_lb定义类型（lb_grp）
     */
    public DataRow checkUnBindingLbCodesGrp(DataRow params) {
        // Like checkUnBindingLbCodes, this expands lbs to whole groups, but the staged rows clear
        // only the group columns and keep lpn and lpn_id.
        unBindingMesMoLbsGrp(params);
        return params;
    }

    /**
     * 按来源批号解绑mes_mo_lb定义类型（lb_grp）
     */
    @MasterTransactional
    public DataRow unBindingLbCodesGrp(DataRow params) {
        // Writes the group-release rows staged in row.ups and returns row, which still holds the
        // cached order header and ups.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "row"}, 3L);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable ups = row.getObject("ups", DataTable.class);

        if (ups.isNotEmpty()) {
            masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
            DataRow logParams = new DataRowImpl();
            logParams.setObject("log_type", "m");
            logParams.setObject("log_data", ups);
            logParams.setObject("doc_code", CoreUtils.getColumnValue(params, new String[]{"mo_code"}));
            masterDaoHelper.insertImsLog(logParams);
        }
        return row;
    }

    /**
     * 批量解绑（lpn）
     */
    @MasterTransactional
    public DataRow unBindingLbCodes(DataRow params) {
        // Same write as unBindingLbCodesGrp; the rows staged by checkUnBindingLbCodes also null
        // lpn and lpn_id.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "row"}, 3L);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable ups = row.getObject("ups", DataTable.class);

        if (ups.isNotEmpty()) {
            masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
            DataRow logParams = new DataRowImpl();
            logParams.setObject("log_type", "m");
            logParams.setObject("log_data", ups);
            logParams.setObject("doc_code", CoreUtils.getColumnValue(params, new String[]{"mo_code"}));
            masterDaoHelper.insertImsLog(logParams);
        }

        return row;
    }


    /**
     * 获取lpn 已绑定数量及箱内数量
     */
    public DataRow getLpnNumData(DataRow params) {
        // getBsMnLpn resolves the scanned label and checks that it belongs to mo_code. Its lpn_id
        // is copied into params so queryBingLpnQty can sum lb_qty over all batch rows of the order
        // already tied to that label. Example: a label created with 100 and three bound rows of 20
        // give bing_qty 60 and lpn_qty 100.
        DataRow result = new DataRowImpl();
        // 获取lpn 信息赋值
        DataRow lpnRow = getBsMnLpn(params);
        params.setObject("lpn_id", lpnRow.getObject("lpn_id"));
        // 汇总现场查询
        long bingLpnQty = queryBingLpnQty(params);
        result.setObject("bing_qty", bingLpnQty);
        result.setObject("lpn_qty", lpnRow.getObject("lpn_init_qty"));
        return result;
    }

    /**
     * 处理生箱
     * 加lb码绑定 lb_grp
     * lpn + lb 二级绑定
     */
    public DataRow scanGrpLpnLb(DataRow params) {
        // Scan flow with a box label, in this order: reject a repeated scan and validate
        // lb_group_num. Next, check the scanned code through checkLbCodeLpn (stored as
        // params.result), append the scan to binds, and reject when is_lb_group_num is set. Then
        // check that the box has room, and on scan "bind_lb" bind everything and replace result.
        // The order matters: scanGrpLbLpnQty reads lb_qty from the result stored by the check
        // step.
        scanGrpLbIsExists(params);
        scanGrpLbGroupNum(params);
        disHtmlGrpLpnLb(params);
        scanGrpLbSetBinds(params);
        //设置当前批次绑定组的绑定数量，判断是否超过批次
        scanGrpLbSetBindsQty(params);
        // 箱码已绑定批次的总数量+绑定lb总数量<=箱内物料总数量
        scanGrpLbLpnQty(params);
        disHtmlGrpLpnLbBind(params);
        // result_bind comes back from the common binding call made during auto-carry; copying it
        // onto the returned row passes it to the caller.
        if (params.existsAndNotEmpty("result_bind")) {
            params.getObject("result", DataRow.class).setObject("result_bind", params.getObject("result_bind"));
        }
        return params.getObject("result", DataRow.class);
    }

    /**
     * 直接使用lb_code实现 扫码绑定(即没有lpn) (mm006_11)
     */
    public DataRow scanGrpLb(DataRow params) {
        // Scan flow without a box label. Unlike scanGrpLpnLb, the scan is appended to binds before
        // the code is checked, and there is no box quantity step. disHtmlGrpLb stores the check
        // row as result unless "bind_lb" later replaces it.
        scanGrpLbIsExists(params);
        scanGrpLbGroupNum(params);
        scanGrpLbSetBinds(params);
        //设置当前批次绑定组的绑定数量，判断是否超过批次
        scanGrpLbSetBindsQty(params);
        disHtmlGrpLb(params);
        disHtmlGrpLbBind(params);
        return params.getObject("result", DataRow.class);
    }

    /**
     * MES0273_3绑定检查
     * 校验lb_grp 是否重复
     */
    public DataRow checkLbGrp(DataRow params) {
        // Checks a proposed group code for the order. The order must exist, and the code must pass
        // bsLpnCommonService.checkPackAndMtrlRelation with the order's prod_code. No batch row of
        // this order may already carry the code.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code",
                "lb_group_num", "lb_grp"}, 3L);
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 1L);
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("ext_lpn", params.getString("lb_grp"));
        dataRow.setString("mtrl_code", bsMoDataRow.getString("prod_code"));
        bsLpnCommonService.checkPackAndMtrlRelation(dataRow);

        // The count only covers rows created from the order's creation date through one day after
        // the current server time; rows whose created_date falls outside that window are not
        // counted.
        params.setDate("before_date", bsMoDataRow.getDate("created_date"));
        params.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql = "select count(1) total_count from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_grp =:lb_grp and created_date between :before_date and :after_date";
        DataRow result = masterDaoHelper.selectOne(sql, params);
        // Any count above zero rejects with a message naming lb_grp and mo_code; otherwise an
        // empty row is returned.
        if (result.existsAndNotEmpty("total_count") &&
                NumberUtils.greater(result.getNumeric("total_count"), BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1215",
                    new Object[]{params.getString("lb_grp"), params.getString("mo_code")}));
        }
        return new DataRowImpl();
    }

    /**
     * Fills params with bing_qty (quantity already bound to the label) and lpn_qty (the label's
     * created quantity). With no lpns table it handles the single lpn through getLpnNumData;
     * otherwise it sums over all listed labels, adding to any totals already in params.
     */
    public void queryLpnBindQty(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);

        // notExistsOrIsEmpty also sends an empty lpns table down this single-label path, which
        // then requires lpn.
        if (params.notExistsOrIsEmpty("lpns")) {
            checkHelper.checkParams(params, new String[]{"lpn"}, 3L);
            DataRow lpnNumData = getLpnNumData(params);
            params.addAll(lpnNumData);
            return;
        }

        checkHelper.checkParams(params, new String[]{"lpns"}, 3L);
        DataTable lpns = params.getObject("lpns", DataTable.class);
        List<String> reLpn = new ArrayList<>();
        if (lpns.isNotEmpty()) {
            lpns.forEach(b -> {
                DataRow temp = new DataRowImpl();
                temp.setObject("org_code", params.getObject("org_code"));
                temp.setObject("mo_code", params.getObject("mo_code"));
                temp.setObject("lpn", b.getObject("lpn"));
                // temp carries no "row", so each label is looked up fresh rather than through the
                // lpn_hd cache, and each must belong to mo_code.
                DataRow lpnRow = getBsMnLpn(temp);

                String lpnId = lpnRow.getString("lpn_id");
                // Two scans resolving to the same lpn_id are counted once. Example: lpns A, B, A,
                // with A created with 100 and 40 bound and B created with 50 and 10 bound, give
                // lpn_qty 150 and bing_qty 50.
                if (reLpn.contains(lpnId)) {
                    return;
                }
                reLpn.add(lpnId);
                temp.setObject("lpn_id", lpnId);

                long bingLpnQty = queryBingLpnQty(temp);
                if (params.notExistsOrIsEmpty("bing_qty")) {
                    params.setObject("bing_qty", bingLpnQty);
                } else {
                    params.setObject("bing_qty", NumberUtils.add(params.getNumeric("bing_qty"), bingLpnQty));
                }
                if (params.notExistsOrIsEmpty("lpn_qty")) {
                    params.setObject("lpn_qty", lpnRow.getObject("lpn_init_qty"));
                } else {
                    params.setObject("lpn_qty", NumberUtils.add(params.getNumeric("lpn_qty"),
                            lpnRow.getNumeric("lpn_init_qty")));
                }
            });
        }
    }

    // 校验顺序
    public void checkAutoBindsLb(DataRow params, List<String> lbs) {
        // Checks that consecutive codes of an auto-picked group agree, pairing each code with the
        // one before it in row.mes_mo_lb_dts (loaded if absent). After strategyAddLbGrps, that
        // cache holds just the picked rows.
        DataRow row = params.getObject("row", DataRow.class);

        DataTable mesMoLbDts = queryMesMoLbDts(params);

        // 所传参数lbs 和 数据库查询mes_mo_lb数量不一致，查询mes_mo_lb 为准匹配打包
        if (lbs.size() != mesMoLbDts.size() || !(lbs.size() > 1 && lbs.get(0).equals(mesMoLbDts.get(0).getString("lb_code")) &&
                lbs.get(lbs.size() - 1).equals(mesMoLbDts.get(mesMoLbDts.size() - 1).getString("lb_code")))) {
            // Reached when the sizes differ, when the first or last codes differ, or when one code
            // or none was picked. The cached list is cut down to the codes in lbs, keeping the
            // cache's order; if none match, the cache is left as it was.
            Map<String, String> m = new HashMap<>();
            lbs.forEach(b -> {
                m.put(b, b);
            });

            DataTable tempMesMoLbDts = new DataTable();
            mesMoLbDts.forEach(b -> {
                if (m.containsKey(b.getString("lb_code"))) {
                    tempMesMoLbDts.add(b);
                }
            });
            if (tempMesMoLbDts.isNotEmpty()) {
                mesMoLbDts = tempMesMoLbDts;
                row.setObject("mes_mo_lb_dts", tempMesMoLbDts);
            }
        }

        // Index 0 has no predecessor, so checking starts at 1. Example: A1, A2, A3 checks A2
        // against A1 and A3 against A2. checkMesMoLbBingGrp finds the previous code in the cached
        // list, so the narrowing above also limits what it can find.
        for (int i = 0; i < mesMoLbDts.size(); i++) {
            if (i == 0) {
                continue;
            } else {
                // temp copies params, so row and its is_mesp0101 flag reach checkMesMoLbBingGrp;
                // with that flag set, only the two process step ids are compared.
                DataRow temp = new DataRowImpl();
                temp.addAll(params);

                DataRow t = mesMoLbDts.get(i);
                DataRow t0 = mesMoLbDts.get(i - 1);
                String lb = t.getString("lb_code");
                temp.setString("last_lb_code", t0.getString("lb_code"));
                temp.setString("lb_code", lb);
                checkMesMoLbBingGrp(temp, t);
            }
        }
    }

    /**
     * 扫批退出提示校验
     */
    private void scanGrpLbSetBindsQty(DataRow params) {
        // Any non-empty is_lb_group_num rejects the scan outright, using the same message
        // checkLbGrpNum uses for a full group, filled with lb_code and lb_group_num.
        if (params.notExistsOrIsEmpty("is_lb_group_num")) return;
        // 不能超出最大批次
        String msg = messageHelper.getAsFormat("mes.msg.2207", new Object[]{params.getString("lb_code"), params.getObject("lb_group_num")});
        throw new BusinessException(msg);
    }

    /**
     * 校验工单
     */
    private void checkMoLbType(DataRow params, DataRow lbRow) {
        // The order header is loaded once per row, using the batch row's own org and order rather
        // than params, and is cached in row.mo_hd for checkMes0101 and disposeMes0100.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("mo_hd")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setString("org_code", lbRow.getString("org_code"));
            in.setString("mo_code", lbRow.getString("mo_code"));
            in.setLong("check_type", 1L);
            DataRow mo = checkHelper.checkData(in);
            row.setObject("mo_hd", mo);
        }
        DataRow mo = row.getObject("mo_hd", DataRow.class);
        // A batch row without lbtype_code is rejected with a missing-value message naming its
        // lb_code.
        if (lbRow.notExistsOrIsEmpty("lbtype_code")) {
            String columnNameAndValue = checkHelper.getColumnNameAndValue(lbRow, new String[]{"lb_code"});
            String msg = messageHelper.getAsFormat("mes.msg.0952", new Object[]{columnNameAndValue,
                    messageHelper.getColumn("lbtype_code")});
            throw new BusinessException(msg);
        }
        // The batch's label type must equal the order's init_lbtype_code, so only codes of the
        // order's initial label type can be grouped.
        if (!lbRow.getString("lbtype_code").equals(mo.getString("init_lbtype_code"))) {
            throw new BusinessException((messageHelper.getAsFormat("common.column.stat.not.opt",
                    new Object[]{messageHelper.getColumn("lb_code"), lbRow.getString("lb_code"),
                            messageHelper.getColumn("lbtype_code"), lbRow.getString("lbtype_code")})));
        }
    }

    /**
     * Box room check for scans not yet written. When is_lpns is "y", it totals lb_qty of the
     * pending lpn_binds rows for this lpn into lb_lpn_qty; otherwise lb_lpn_qty is taken from
     * params as given. With is_lb_lpn_qty "y", bound plus current plus pending must not exceed the
     * box quantity. Example: box 100, bound 60, pending 30 and current 20 give 110, which is
     * rejected with 10 free and 20 scanned.
     */
    private void scanGrpLbLpnQty(DataRow params) {
        if (params.notExistsOrIsEmpty("is_lb_lpn_qty")) return;
        if ("y".equals(params.getString("is_lpns"))) {
            DataTable lpnBinds = params.getObject("lpn_binds", DataTable.class);
            String lpn = params.getString("lpn");
            List<DataRowImpl> lpns = lpnBinds.stream()
                    .filter(b -> lpn.equals(b.getString("lpn"))).collect(Collectors.toList());
            if (lpns.isEmpty()) {
                params.setNumeric("lb_lpn_qty", BigDecimal.ZERO);
            } else {
                BigDecimal tempLpnQty = BigDecimal.ZERO;
                for (DataRowImpl dataRow : lpns) {
                    tempLpnQty = NumberUtils.add(tempLpnQty, dataRow.getNumeric("lb_qty"));
                }
                params.setNumeric("lb_lpn_qty", tempLpnQty);
            }
        }
        // result is the row returned by checkLbCodeLpn, whose lb_qty checkMesMoLb copied from the
        // batch row, so this step relies on disHtmlGrpLpnLb having stored result.
        if ("y".equals(params.getString("is_lb_lpn_qty"))) {
            BigDecimal lbLpnQty = params.getNumeric("lb_lpn_qty");
            DataRow result = params.getObject("result", DataRow.class);
            BigDecimal lbQty = result.getNumeric("lb_qty");
            // 汇总现场查询
            DataRow lpnNumData = getLpnNumData(params);
            BigDecimal bingQty = lpnNumData.getNumeric("bing_qty");
            BigDecimal lpnQty = lpnNumData.getNumeric("lpn_qty");
            if (NumberUtils.greater(NumberUtils.add(NumberUtils.add(bingQty, lbQty), lbLpnQty), lpnQty)) {
                String message = messageHelper.getAsFormat("mes.msg.0021", new Object[]{params.getString("lpn"),
                        NumberUtils.subtract(lpnQty, NumberUtils.add(bingQty, lbLpnQty)), lbQty});
                throw new BusinessException(message);
            }
        }

    }

    private void bindingLbCodeGrpParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code",
                "row"}, 3L);
    }

    /**
     * 校验批量绑定组
     */
    private void checkBindingLbDataGrp(DataRow params) {
        // Stages one update per bind into a fresh row.ups, replacing any earlier ups. Each bind is
        // size-checked and matched by lb_code to the cached batch rows of the order; an unknown
        // code rejects the whole request. The match receives the new lb_grp, the user, the server
        // time and the old values copied from the stored row.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable ups = new DataTable();
        row.setObject("ups", ups);
        DataTable binds = params.getObject("binds", DataTable.class);
        DataTable mesMolbDts = queryMesMoLbDts(params);

        for (int i = 0; i < binds.size(); ++i) {
            DataRow bind = binds.get(i);

            // 验证上下级组数量是否超过
            checkLbGrpNum(bind, params);

            // The single-key map reduces to an lb_code equality test; the loop keeps the first
            // matching cached row.
            Map<String, String> m = new HashMap<>();
            m.put(bind.getString("lb_code"), bind.getString("lb_code"));
            DataRow one = null;
            for (DataRowImpl b : mesMolbDts.getRows()) {
                if (one != null) {
                    break;
                }
                if (m.containsKey(b.getString("lb_code"))) {
                    one = b;
                }
            }

            if (null == one) {
                throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
                        new Object[]{checkHelper.getColumnNameAndValue(bind, new String[]{"org_code",
                                "mo_code", "lb_code"})}));
            }
            // old_org_code, old_mo_code and old_lb_code come from the bind, and the other old_
            // values from the stored row, so the update row carries both the identifying columns
            // and the values being replaced.
            DataRowImpl up = new DataRowImpl();
            up.setObject("lb_grp", bind.getObject("lb_grp"));
            up.setObject("lb_grp_user", requestHelper.getUser().getUserCode());
            if (bind.existsAndNotEmpty("mes_scan_user")) {
                up.setObject("lb_grp_user", bind.getObject("mes_scan_user")); // 用于上位机绑定批次
            }
            up.setObject("lb_grp_date", masterDaoHelper.getServerDateTime());
            up.setObject("old_org_code", bind.getObject("org_code"));
            up.setObject("old_mo_code", bind.getObject("mo_code"));
            up.setObject("old_lb_code", bind.getObject("lb_code"));
            up.setObject("old_lb_grp", one.getObject("lb_grp"));
            up.setObject("old_lb_grp_user", one.getObject("lb_grp_user"));
            // Box columns are staged only when the bind has an lpn. The label must exist and
            // belong to its order, and a bind without its own row entry is queried afresh each
            // time.
            if (bind.existsAndNotEmpty("lpn")) {
                DataRow bsMnLpn = getBsMnLpn(bind);
                up.setObject("lpn", bind.getObject("lpn"));
                up.setObject("old_lpn", one.getObject("lpn"));
                up.setObject("lpn_id", bsMnLpn.getObject("lpn_id"));
                up.setObject("old_lpn_id", one.getObject("lpn_id"));
            }
            ups.add(up);
        }
    }

    // 校验上下游批次数量
    private void checkLbGrpNum(DataRow bind, DataRow params) {
        // Rejects when the number of binds in this request plus the rows already in the target
        // group exceeds lb_group_num. The request size counts every bind, not just those for this
        // group. Example: lb_group_num 4, three binds and two rows already in the group give 5,
        // which is rejected.
        DataRow row = params.getObject("row", DataRow.class);
        if (params.notExistsOrIsEmpty("binds")) return;
        DataTable binds = params.getObject("binds", DataTable.class);
        long qty = binds.size();
        if (bind.notExistsOrIsEmpty("lb_grp") || bind.notExistsOrIsEmpty("org_code")
                || bind.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        // With no lb_group_num the limit stays 0, so any bind that reaches the comparison is
        // rejected.
        long lbGroupNum =0;
        if (params.existsAndNotEmpty("lb_group_num")) {
            lbGroupNum = params.getLong("lb_group_num");
        }
        DataRow temp = new DataRowImpl();
        temp.addAll(bind, new String[]{"org_code", "mo_code", "lb_grp"});

        // The stored count is cached in row under "bind_qty" plus the group code, so it is read
        // once per row and later binds of the same request reuse it rather than recounting.
        String key = "bind_qty" + temp.getString("lb_grp");
        long bindQty = 0L;
        if (row.notExistsOrIsEmpty(key)) {
            String sql = "select count(1) qty from mes_mo_lb where \n" +
                    "org_code=:org_code and mo_code =:mo_code and lb_grp =:lb_grp ";
            DataRow lbRow = masterDaoHelper.selectOne(sql, temp);
            bindQty = lbRow.getLong("qty");
            row.setLong(key, bindQty);
        } else {
            bindQty = row.getLong(key);
        }

        if (qty + bindQty > lbGroupNum) {
            String msg = messageHelper.getAsFormat("mes.msg.2207", new Object[]{temp.getString("lb_grp"), lbGroupNum});
            throw new BusinessException(msg);
        }
    }


    /**
     * Loads the order header unless cached, with mo_stat 4 passed under _stat_values_not_mo_stat,
     * and requires the code to exist and be grouped. It then stages a row.up that nulls the three
     * group columns while leaving lpn untouched.
     */
    private void unBindingMesMoLbGrp(DataRow params) {
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        // 这里处理工单有限制
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("mo_hd")) {
            checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code"}, 3L);
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setString("org_code", params.getString("org_code"));
            in.setString("mo_code", params.getString("mo_code"));
            in.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
            in.setLong("check_type", 65L);
            DataRow mo = checkHelper.checkData(in);
            row.setObject("mo_hd", mo);
        }
        // 绑定组的话
        DataRow one = getUnBindingLb(params);

        DataRow up = new DataRowImpl();
        up.setObject("lb_grp", null);
        up.setObject("lb_grp_user", null);
        up.setObject("lb_grp_date", null);
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mo_code", params.getObject("mo_code"));
        up.setObject("old_lb_code", params.getObject("lb_code"));
        up.setObject("old_lb_grp", one.getObject("lb_grp"));
        up.setObject("old_lb_grp_user", one.getObject("lb_grp_user"));

        row.setObject("up", up);
    }

    /**
     * Collects the distinct lb_grp values of lbs and selects every batch row of the order in those
     * groups, so listing one code of a group releases all of its codes. If no row matches, the
     * request is rejected with the not-bound message.
     */
    private void unBindingMesMoLbsGrp(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lbs"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        if (row.notExistsOrIsEmpty("mo_hd")) {
            in.setString("model_code", "bs_mo");
            in.setString("org_code", params.getString("org_code"));
            in.setString("mo_code", params.getString("mo_code"));
            in.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
            in.setLong("check_type", 65L);
            DataRow mo = checkHelper.checkData(in);
            row.setObject("mo_hd", mo);
        }

        // Duplicates are skipped so each group appears once in the IN list.
        List<String> lbGrps = new ArrayList<>();
        DataTable lbs = params.getObject("lbs", DataTable.class);

        lbs.forEach(b -> {
            if (!lbGrps.contains(b.getString("lb_grp"))) {
                lbGrps.add(b.getString("lb_grp"));
            }
        });
        in.clear();
        in.addAll(params, new String[]{"org_code", "mo_code"});
        in.setObject("lb_grps", lbGrps);
        String sql = "select org_code,mo_code,lb_code,lb_grp,lb_grp_user,lpn_id,lpn \n" +
                "from mes_mo_lb \n" +
                "where org_code =:org_code and mo_code =:mo_code and lb_grp in (:lb_grps) ";
        DataTable dataTable = masterDaoHelper.select(sql, in);
        if (dataTable.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.1730", new Object[]{messageHelper.getColumn("lb_code"),
                    params.getString("lb_code")});
            throw new BusinessException(msg);
        }
        DataTable ups = new DataTable();
        row.setObject("ups", ups);
        for (int i = 0; i < dataTable.size(); ++i) {
            DataRow one = dataTable.get(i);
            // Each selected row is rechecked through getUnBindingLb, which reloads it and requires
            // a non-empty lb_grp before its update row is filled.
            one = getUnBindingLb(one);
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("lb_grp", null);
            up.setObject("lb_grp_user", null);
            up.setObject("lb_grp_date", null);
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            up.setObject("old_lb_grp", one.getObject("lb_grp"));
            up.setObject("old_lb_grp_user", one.getObject("lb_grp_user"));
            up.setObject("old_lb_code", one.getObject("lb_code"));
        }
    }

    // 两级绑定参数校验组装
    private void checkLbCodeGrpParams(DataRow params) {
        // Ensures row exists, so the later cache steps have a place to store the order header and
        // batch rows.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    // 三级绑定数据查询
    private void getStayBindingLbGrpDatas(DataRow params) {
        // Lists codes of the order still waiting for a group: not grouped, not changed, not
        // completed, ng_judge_type outside 3 and 4, and of the order's initial label type. Each
        // row includes creator and updater names and the current and next process step names. The
        // Java filter in strategyAddLbGrps and checkMes0101 selects the same kind of rows.
        String sql = " with tmp_lb as (\n" +
                "select * from mes_mo_lb m where (m.is_chg_lb = 'n' or m.is_chg_lb is null) \n" +
                "and (m.is_wp_cmp = 'n' or m.is_wp_cmp is null) and m.ng_judge_type not in (3,4) \n" +
                "and m.org_code =:org_code and m.mo_code =:mo_code and m.lb_grp is null \n" +
                ")\n" +
                "select m.global_id,m.lb_code,m.org_code,m.mo_code,m.lb_qty,m.created_by,\n" +
                "m.created_date,m.updated_date,\n" +
                "m.updated_by,vi_created_name.created_name,vi_updated_name.updated_name,\n" +
                "m.mo_tpwp_id,b.wp_code,b1.wp_name,m.next_mo_tpwp_id,c.wp_code as bs_next_wp_code," +
                "\n" +
                "c1.wp_name as next_wp_name\n" +
                "from tmp_lb m\n" +
                "left join vi_created_name on m.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on m.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mo_tpwp b on b.org_code = m.org_code and b.mo_code = m.mo_code and " +
                "b.mo_tpwp_id = m.mo_tpwp_id \n" +
                "left join bs_wp b1 on b1.org_code = b.org_code and b1.wp_code = b.wp_code\n" +
                "left join bs_mo_tpwp c on c.org_code = m.org_code and c.mo_code = m.mo_code and " +
                "c.mo_tpwp_id = m.next_mo_tpwp_id \n" +
                "left join bs_wp c1 on c1.org_code = c.org_code and c1.wp_code = c.wp_code\n" +
                "left join bs_mo mo on mo.org_code = m.org_code and mo.mo_code = m.mo_code where  m" +
                ".lbtype_code = mo.init_lbtype_code \n ";

        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "mo_code"});

        // bsService.queryDatasExceed receives the SQL, its org and order parameters, and lb_code
        // as the sort column.
        DataRow q = new DataRowImpl();
        q.setObject("a_sql", sql);
        q.setObject("a_params", t);
        q.setObject("a_order_by", "lb_code");
        q.setObject("a_is_order_ok", "n");

        DataTable dts = bsService.queryDatasExceed(q);

        params.setObject("datas", dts);
    }

    /**
     * Box label binding: each bind's lpn must be one of the order's open labels, and
     * bindingMesMoLb stages its update with that label's lpn_id. ups is recreated here, so only
     * this call's binds are staged.
     */
    private void checkBindingLbData(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        DataTable ups = new DataTable();
        row.setObject("ups", ups);

        DataTable binds = params.getObject("binds", DataTable.class);

        // Loaded once for all binds; getBsMnLpns rejects the request if the order has no label in
        // status 1 or 2 with mtrl_spcl 4.
        DataTable bsMnLpns = getBsMnLpns(params);

        for (int i = 0; i < binds.size(); ++i) {
            DataRow bind = binds.get(i);

            // 验证上下级组数量是否超过
            checkLbGrpNum(bind, params);

            // The bind's lpn is compared as given, without the QR conversion getBsMnLpnEx applies.
            // Because the query sorts by mn_inc descending, the match with the highest mn_inc is
            // used.
            List<DataRowImpl> lpns = bsMnLpns.stream()
                    .filter(b -> bind.getString("lpn").equals(b.getString("lpn"))).collect(Collectors.toList());
            if (lpns.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
                        new Object[]{checkHelper.getColumnNameAndValue(row, new String[]{"org_code", "lpn"})}));
            }

            DataRow lpnRow = lpns.get(0);
            DataRowImpl up = bindingMesMoLb(bind, lpnRow, params);
            ups.add(up);
        }
    }

    // 绑定参数校验组装方法
    private void checkBindingLbParams(DataRow params) {
        // Only binds is required here; org_code and mo_code are read later from params by the
        // batch row lookup and the group count.
        checkHelper.checkParams(params, new String[]{"binds"}, 3L);
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * Returns every box label of the order (mn_code equal to mo_code, mn_src_type 2) whose
     * lpn_mp_stat is 1 or 2 and whose material has mtrl_spcl 4, newest mn_inc first. An empty
     * result throws, naming the order.
     */
    private DataTable getBsMnLpns(DataRow params) {
        DataRow temp = new DataRowImpl();
        temp.setInt("mn_src_type", 2);
        temp.setObject("mn_code", params.getObject("mo_code"));
        temp.setObject("org_code", params.getObject("org_code"));
        String sql = "select lpn.global_id,lpn.org_code,lpn.mn_code,lpn.mn_src_type,lpn" +
                ".lpn_mp_stat," +
                "lpn.lpn_init_qty,\n" +
                "lpn.lpn,lpn.lpn_id,lpn.mtrl_code,bm.mtrl_name \n" +
                "from bs_mn_lpn lpn\n" +
                "left join bs_mtrl bm on bm.org_code = lpn.org_code and bm.mtrl_code = lpn" +
                ".mtrl_code \n" +
                "where lpn.org_code =:org_code and lpn.mn_code =:mn_code " +
                "and lpn.lpn_mp_stat in (1,2)\n" +
                "and lpn.mn_src_type = :mn_src_type and bm.mtrl_spcl = 4 \n" +
                "order by lpn.mn_inc desc ";
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0950", new Object[]{temp.getString("mn_code")});
            throw new BusinessException(msg);
        }

        return dts;
    }

    // 两级绑定数据查询使用
    private void getBindingLbGrpDatas(DataRow params) {
        // Lists grouped rows of the order with group user, time, box label and user names.
        // lb_grp_user and lb_grp_date are aliased mes_bing_user and mes_bing_date, so the newest
        // groupings sort first.
        String sql = "with tmp_lb as (\n" +
                "select * from mes_mo_lb m where m.org_code=:org_code\n" +
                "and m.mo_code =:mo_code and m.lb_grp is not null \n" +
                ")\n" +
                "select m.global_id,m.lb_code,m.org_code,m.mo_code,m.lb_grp,\n" +
                "m.lb_grp_user as mes_bing_user,m.lb_grp_date as mes_bing_date,\n" +
                "m.lpn,m.created_by,m.created_date,m.updated_date,m.updated_by\n" +
                ",vi_created_name.created_name,vi_updated_name.updated_name,\n" +
                "iu.user_name as lb_grp_user_name\n" +
                "from tmp_lb m\n" +
                "left join ims_user iu on m.lb_grp_user = iu.user_code \n" +
                "left join vi_created_name on m.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on m.updated_by=vi_updated_name.user_code ";

        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "mo_code"});

        DataRow q = new DataRowImpl();
        q.setObject("a_sql", sql);
        q.setObject("a_params", t);
        q.setObject("a_order_by", "mes_bing_date desc");
        q.setObject("a_is_order_ok", "n");

        DataTable dts = bsService.queryDatasExceed(q);
        params.setObject("datas", dts);
    }

    // 数据查询参数校验
    private void queryDataParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
    }

    // 校验使用lpn 实现用mes_mo_lb绑定(用于dms使用)
    private void bindingLbCodeParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lpn", "row"}, 3L);
    }

    /**
     * Copies the label's material into row and rejects a label whose lpn_mp_stat is not 1 or 2. It
     * also rejects a box whose bound quantity already reaches its created quantity. Example:
     * created 50 with 50 bound fails, while 49 bound passes.
     */
    private void checkLpnBsMnLpn(DataRow params, DataRow lpnRow) {
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mtrl_code", lpnRow.getObject("mtrl_code"));
        row.setObject("mtrl_name", lpnRow.getObject("mtrl_name"));

        String lpn = lpnRow.getString("lpn");
        int lpnMpStat = lpnRow.getInt("lpn_mp_stat");// 校验 lpn_mp_stat 为1,2
        if (1 != lpnMpStat && 2 != lpnMpStat) {
            String paramLpn = messageHelper.get("column.lpn");
            String columnLpnMpStat = messageHelper.get("column.lpn_mp_stat");
            String lpnMpStatMessag = columnMapHelper.getColumnValueName("lpn_mp_stat", lpnMpStat);
            String message = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{paramLpn,
                    lpn, columnLpnMpStat, lpnMpStatMessag});
            throw new BusinessException(message);
        }

        //比较箱内数量
        //查询箱内物料是否已经绑定箱内物料数量，如果大于头表lpn_init_qty，则提示全部绑定完成
        BigDecimal lpnInitQty = lpnRow.getNumeric("lpn_init_qty");
        // mn_code is copied into mo_code so queryBingLpnQty can take all three of its keys from
        // lpnRow; this also changes the cached lpn_hd record.
        lpnRow.setObject("mo_code", lpnRow.getObject("mn_code"));
        //查询|箱内已经扫批数量
        long bingLpnQty = queryBingLpnQty(lpnRow);
        row.setObject("lpn_qty", lpnInitQty);
        row.setObject("bing_qty", bingLpnQty);
        if (NumberUtils.greaterEqual(BigDecimal.valueOf(bingLpnQty), lpnInitQty)) {
            String message = messageHelper.getAsFormat("mes.msg.0019", new Object[]{lpn});
            throw new BusinessException(message);
        }
    }

    /**
     * Sums lb_qty of all batch rows of the order tied to lpn_id and returns it as a long; the
     * argument must carry org_code, mo_code and lpn_id.
     */
    private long queryBingLpnQty(DataRow lpnRow) {
        String sql = "select sum(lb_qty) as lb_qty from mes_mo_lb \n" +
                "where org_code =:org_code and mo_code =:mo_code and lpn_id =:lpn_id ";
        DataRow t = new DataRowImpl();
        t.addAll(lpnRow, new String[]{"org_code", "mo_code", "lpn_id"});
        return masterDaoHelper.selectOne(sql, t).getLong("lb_qty");
    }

    /**
     * Without row, every call queries. With row, the first result is cached in row.lpn_hd and
     * returned on later calls whatever lpn they carry, so one row serves one label.
     */
    private DataRow getBsMnLpn(DataRow params) {
        if (params.notExistsOrIsEmpty("row")) {
            return getBsMnLpnEx(params);
        }
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("lpn_hd")) {
            DataRow lpnHd = getBsMnLpnEx(params);
            row.setObject("lpn_hd", lpnHd);
            return lpnHd;
        }
        DataRow lpnHd = row.getObject("lpn_hd", DataRow.class);
        return lpnHd;
    }

    // getBsMnLpn 为getBsMnLpnEx + row 存储参数
    private DataRow getBsMnLpnEx(DataRow params) {
        // The scanned value is first converted to an lpn by the QR service and written back into
        // params.lpn, so later code and messages see the converted label code.
        String lpnQrcode = params.getString("lpn");
        String orgCode = params.getString("org_code");
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setObject("org_code", orgCode);
        strategyDataRow.setObject("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setObject("lpn", lpn);
        DataRow in = new DataRowImpl();
        in.setInt("mn_src_type", 2);
        in.setObject("lpn", params.getObject("lpn"));
        in.setObject("org_code", params.getObject("org_code"));
        String sql = "select lpn.global_id,lpn.org_code,lpn.mn_code,lpn.mn_src_type,lpn" +
                ".lpn_mp_stat,lpn.lpn_init_qty,\n" +
                "lpn.lpn,lpn.lpn_id,lpn.mtrl_code,bm.mtrl_name,bm.mtrl_spcl \n" +
                "from bs_mn_lpn lpn\n" +
                "left join bs_mtrl bm on bm.org_code = lpn.org_code and bm.mtrl_code = lpn" +
                ".mtrl_code \n" +
                "where lpn.org_code =:org_code and lpn.mn_src_type =:mn_src_type and lpn.lpn =:lpn order by lpn.mn_inc desc ";
        // Several label records may share the code; the query orders them by mn_inc descending,
        // and only the first one is used.
        DataTable dataTable = masterDaoHelper.select(sql, in);
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0115", new Object[]{in.getString("lpn")}));
        }
        DataRow dataRow = dataTable.get(0);
        // That record must belong to this work order; a label of another order fails with a
        // message naming the lpn and mo_code.
        if (params.getString("mo_code").equals(dataRow.getString("mn_code"))) {
            return dataRow;
        }
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0018",
                new Object[]{params.getString("lpn"), params.getString("mo_code")}));
    }

    // 积存箱标签号为零 时 lpn校验参数
    private void checkLpnParams(DataRow params) {
        // Validates org_code, mo_code and lpn and creates row if absent. lb_group_num must be
        // present and is then checked against the bounds one and DbConstants.INT_MAX_VALUE.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "lpn"}, 3L);
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
        if (params.notExistsOrIsEmpty("lb_group_num")) {
            String msg = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.getColumn("lb_group_num")});
            throw new BusinessException(msg);
        }
        checkHelper.checkNumberDataRow(params, "lb_group_num", 65536L, BigDecimal.ONE, DbConstants.INT_MAX_VALUE);
    }

    /**
     * 处理自动携带（lpn）
     */
    private void disposeMes0100(DataRow params, DataRow lpnRow, DataRow row) {
        // Auto-carry for a box label scan. After the phase switch, is_lpns and first-code checks,
        // strategyAddLbGrps picks lb_group_num codes. Each code gets an update row with lb_grp set
        // to the scanned code and the box's lpn_id. The group-size and neighbour checks then run,
        // and the common service binds the codes using a copy of params that holds row.
        DataRow dsMo = row.getObject("mo_hd", DataRow.class);
        // mesp0100 如果为0 直接返回不走自动携带
        int mesp0100Value = bsPhasePrmService.getInt(params.getString("org_code"),
                dsMo.getString("phase_code"), "mesp0100", true);
        if (0 == mesp0100Value) {
            return;
        }
        // With is_lpns "y", nothing is auto-bound here.
        if ("y".equals(params.getString("is_lpns"))) {
            return;
        }
        String lastLbCode = params.getString("last_lb_code");
        // Auto-carry only starts from the first code of a group, marked by last_lb_code "-"; any
        // other value is rejected while mesp0100 is on.
        if (!("-".equals(lastLbCode))) {
            String msg = messageHelper.get("mes.msg.0996");
            throw new BusinessException(msg);
        }

        List<String> lbs = new ArrayList<>();
        // 取数为组置参数
        strategyAddLbGrps(params, lbs);

        // 上位机强控Ai组装箱 直接返回不走携带功能
        if (params.existsAndNotEmpty("copy_ready_dts")) {
            // copy_ready_dts is set by strategyAddLbGrps when too few codes are open and
            // is_copy_ready was given, or is already present in params; either way the scan
            // returns without binding.
            return;
        }
        // 上位机用于扫码自动分组使用
        params.setObject("mes_scan_user", row.getObject("mes_scan_user"));
        // mes_scan_user was put in row by setMesMolbRow as the current user; copied into params
        // here, it becomes each update's lb_grp_user. The scanned code itself becomes the group
        // code.
        params.setDate("lb_grp_date", masterDaoHelper.getServerDateTime());
        params.setObject("lb_grp", params.getObject("lb_code"));//上位机的批号可能跟实际不一致，mes_mo_lb的批号改为扫描批号

        DataTable ups = new DataTable();
        DataRow temp = new DataRowImpl();
        // strategyAddLbGrps has replaced this cache with the picked rows, so this reads those rows
        // rather than the whole order.
        DataTable mesMolbDts = queryMesMoLbDts(params);
        // When both lists agree on size and on first and last code, and more than one code was
        // picked, the cached rows are used directly. Otherwise each code in lbs goes through
        // bindingMesMoLb, which throws for a code missing from the cache.
        if (lbs.size() == mesMolbDts.size() && lbs.size() > 1 && lbs.get(0).equals(mesMolbDts.get(0).getString("lb_code")) &&
                lbs.get(lbs.size() - 1).equals(mesMolbDts.get(mesMolbDts.size() - 1).getString("lb_code"))) {
            mesMolbDts.forEach(b -> {
                // temp is reused across iterations; copying params each time resets it before
                // lb_code is overwritten.
                temp.addAll(params);
                temp.setObject("lb_code", b.getString("lb_code"));

                DataRowImpl up1 = new DataRowImpl();
                up1.setObject("lb_grp", temp.getObject("lb_grp"));
                up1.setObject("lb_grp_user", requestHelper.getUser().getUserCode());
                if (temp.existsAndNotEmpty("mes_scan_user")) {
                    up1.setObject("lb_grp_user", temp.getObject("mes_scan_user")); // 用于上位机绑定批次
                }
                up1.setObject("lb_grp_date", masterDaoHelper.getServerDateTime());
                up1.setObject("lpn_id", lpnRow.getObject("lpn_id"));
                up1.setObject("lpn", temp.getObject("lpn"));
                up1.setObject("old_org_code", temp.getObject("org_code"));
                up1.setObject("old_mo_code", temp.getObject("mo_code"));
                up1.setObject("old_lb_code", temp.getObject("lb_code"));
                up1.setObject("old_lb_grp", b.getObject("lb_grp"));
                up1.setObject("old_lb_grp_user", b.getObject("lb_grp_user"));
                up1.setObject("old_lpn_id", b.getObject("lpn_id"));
                up1.setObject("old_lpn", b.getObject("lpn"));
                ups.add(up1);
            });
        } else {
            // Produces the same fields as the branch above, but through bindingMesMoLb, which
            // takes lpn from temp and the old values from the cached row.
            for (int i = 0; i < lbs.size(); ++i) {
                temp.addAll(params);
                temp.setObject("lb_code", lbs.get(i));
                DataRowImpl up = bindingMesMoLb(temp, lpnRow, params);
                ups.add(up);
            }
        }

        // 打包 保存 校验

        params.setObject("binds", ups);
        // 实现 批次数量不能超
        for (DataRowImpl upsRow : ups.getRows()) {
            // binds now holds ups, whose size equals lb_group_num, so each row passes only when no
            // row of the order already has the scanned code as lb_grp. Example: lb_group_num 3
            // with one existing row in that group gives 4, which is rejected.
            DataRow temps = new DataRowImpl();
            temps.setObject("org_code", params.getObject("org_code"));
            temps.setObject("mo_code", params.getObject("mo_code"));
            temps.addAll(upsRow);
            checkLbGrpNum(temps, params);
        }
        // temp is rebuilt from params plus row, so the common service sees the staged row.ups and
        // the caches.
        temp.clear();
        temp.addAll(params);
        temp.setObject("row", row);

        row.setObject("ups", ups);

        // Runs after row.ups is staged and before binding, so a mismatch between neighbours stops
        // the request before any write.
        checkAutoBindsLb(params, lbs);

        // result_bind from the common call is copied back so scanGrpLpnLb can return it.
        mesMoLbGroupCommonService.bindingLbCodes(temp);
        if (temp.existsAndNotEmpty("result_bind")) {
            params.setObject("result_bind", temp.getObject("result_bind"));
        }
    }

    // 处理自动携带（lb_code)
    private void disposeMes0100(DataRow params) {
        // Auto-carry for a scan without a box label, skipped when is_lb_grp_lpn is set. Unlike the
        // box variant, it has no is_lpns exit and narrows the cached list to lbs when they
        // disagree. It builds each update from the cached rows, attaching box columns only when
        // params has lpn.
        if (params.existsAndNotEmpty("is_lb_grp_lpn")) return;
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMo = row.getObject("mo_hd", DataRow.class);
        // mesp0100 如果为0 直接返回不走自动携带
        int mesp0100Value = bsPhasePrmService.getInt(params.getString("org_code"),
                dsMo.getString("phase_code"), "mesp0100", true);
        if (0 == mesp0100Value) {
            return;
        }

        // Same first-code rule as the box variant: last_lb_code must be "-".
        String lastLbCode = params.getString("last_lb_code");
        if (!("-".equals(lastLbCode))) {
            String msg = messageHelper.get("mes.msg.0996");
            throw new BusinessException(msg);
        }

        List<String> lbs = new ArrayList<>();
        // 取数为组置参数
        strategyAddLbGrps(params, lbs);

        // 上位机强控Ai组装箱 直接返回不走携带功能
        if (params.existsAndNotEmpty("copy_ready_dts")) {
            return;
        }

        // 上位机用于扫码自动分组使用
        params.setObject("mes_scan_user", row.getObject("mes_scan_user"));
        params.setDate("lb_grp_date", masterDaoHelper.getServerDateTime());
        params.setObject("lb_grp", params.getObject("lb_code"));//上位机的批号可能跟实际不一致，mes_mo_lb的批号改为扫描批号

        DataTable ups = new DataTable();
        DataTable mesMolbDts = queryMesMoLbDts(params);
        // Same narrowing as in checkAutoBindsLb: on any mismatch, the cache is cut to the codes in
        // lbs in cache order, unless none match.
        if (lbs.size() != mesMolbDts.size() || !(lbs.size() > 1 && lbs.get(0).equals(mesMolbDts.get(0).getString("lb_code")) &&
                lbs.get(lbs.size() - 1).equals(mesMolbDts.get(mesMolbDts.size() - 1).getString("lb_code")))) {
            Map<String, String> m = new HashMap<>();
            lbs.forEach(b -> {
                m.put(b, b);
            });

            DataTable tempMesMoLbDts = new DataTable();
            mesMolbDts.forEach(b -> {
                if (m.containsKey(b.getString("lb_code"))) {
                    tempMesMoLbDts.add(b);
                }
            });
            if (tempMesMoLbDts.isNotEmpty()) {
                mesMolbDts = tempMesMoLbDts;
                row.setObject("mes_mo_lb_dts", tempMesMoLbDts);
            }
        }

        // One update per cached row, with the scanned code as lb_grp and the old values taken from
        // that row.
        for (DataRowImpl b : mesMolbDts.getRows()) {
            DataRowImpl up = new DataRowImpl();
            up.setObject("lb_grp", params.getObject("lb_grp"));
            up.setObject("lb_grp_user", requestHelper.getUser().getUserCode());
            if (params.existsAndNotEmpty("mes_scan_user")) {
                up.setObject("lb_grp_user", params.getObject("mes_scan_user")); // 用于上位机绑定批次
            }
            up.setObject("lb_grp_date", masterDaoHelper.getServerDateTime());
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            up.setObject("old_lb_code", b.getObject("lb_code"));
            up.setObject("old_lb_grp", b.getObject("lb_grp"));
            up.setObject("old_lb_grp_user", b.getObject("lb_grp_user"));
            // After the first call, the label comes from row.lpn_hd, so every update gets the same
            // lpn_id.
            if (params.existsAndNotEmpty("lpn")) {
                DataRow bsMnLpn = getBsMnLpn(params);
                up.setObject("lpn", params.getObject("lpn"));
                up.setObject("old_lpn", b.getObject("lpn"));
                up.setObject("lpn_id", bsMnLpn.getObject("lpn_id"));
                up.setObject("old_lpn_id", b.getObject("lpn_id"));
            }
            ups.add(up);
        }

        // 打包 保存 校验
        params.setObject("binds", ups);
        // 实现 批次数量不能超
        for (DataRowImpl upsRow : ups.getRows()) {
            DataRow temps = new DataRowImpl();
            temps.setObject("org_code", params.getObject("org_code"));
            temps.setObject("mo_code", params.getObject("mo_code"));
            temps.addAll(upsRow);
            checkLbGrpNum(temps, params);
        }
        row.setObject("ups", ups);

        // Neighbour checks run against the narrowed cache; then params itself, holding row.ups,
        // goes to the common binding service.
        checkAutoBindsLb(params, lbs);
        mesMoLbGroupCommonService.bindingLbCodes(params);
    }

    /**
     * Builds one update row for a code bound to a box. The code must be in the cached batch rows,
     * or it throws naming org, order and code. lb_grp and lpn come from bind, lpn_id from the
     * label record, and the old_ values from the cached row.
     */
    private DataRowImpl bindingMesMoLb(DataRow bind, DataRow lpnRow, DataRow params) {
        DataTable mesMolbDts = queryMesMoLbDts(params);
        List<DataRowImpl> list = mesMolbDts.stream()
                .filter(b -> b.getString("lb_code").equals(bind.getString("lb_code"))).collect(Collectors.toList());

        if (list.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
                    new Object[]{checkHelper.getColumnNameAndValue(bind, new String[]{"org_code",
                            "mo_code", "lb_code"})}));
        }

        DataRow one = list.get(0);
        DataRowImpl up = new DataRowImpl();
        up.setObject("lb_grp", bind.getObject("lb_grp"));
        up.setObject("lb_grp_user", requestHelper.getUser().getUserCode());
        if (bind.existsAndNotEmpty("mes_scan_user")) {
            up.setObject("lb_grp_user", bind.getObject("mes_scan_user")); // 用于上位机绑定批次
        }
        up.setObject("lb_grp_date", masterDaoHelper.getServerDateTime());
        // Unlike checkBindingLbDataGrp, lpn and lpn_id are staged for every bind, taken from bind
        // and the label record.
        up.setObject("lpn_id", lpnRow.getObject("lpn_id"));
        up.setObject("lpn", bind.getObject("lpn"));
        up.setObject("old_org_code", bind.getObject("org_code"));
        up.setObject("old_mo_code", bind.getObject("mo_code"));
        up.setObject("old_lb_code", bind.getObject("lb_code"));
        up.setObject("old_lb_grp", one.getObject("lb_grp"));
        up.setObject("old_lb_grp_user", one.getObject("lb_grp_user"));
        up.setObject("old_lpn_id", one.getObject("lpn_id"));
        up.setObject("old_lpn", one.getObject("lpn"));
        return up;
    }

    /**
     * Loads all batch rows of the order once and caches them in row.mes_mo_lb_dts; params must
     * hold row. Other steps overwrite this entry with a subset, after which every lookup through
     * here sees only that subset.
     */
    private DataTable queryMesMoLbDts(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable mesMolbDts = null;
        if (row.notExistsOrIsEmpty("mes_mo_lb_dts")) {
            String sql = "select org_code,mo_code,lb_code,lb_grp,tmp_lb_grp,is_wp_cmp,\n" +
                    "lb_grp_user,lpn_id,lpn,is_chg_lb,lbtype_code,wp_rs,ng_judge_type,\n" +
                    "next_mo_tpwp_id,lb_qty,mo_tpwp_id\n" +
                    "from mes_mo_lb \n" +
                    "where org_code =:org_code and mo_code =:mo_code";
            DataRow t = new DataRowImpl();
            t.addAll(params, new String[]{"org_code", "mo_code"});
            mesMolbDts = masterDaoHelper.select(sql, t);
            row.setObject("mes_mo_lb_dts", mesMolbDts);
        } else {
            mesMolbDts = row.getObject("mes_mo_lb_dts", DataTable.class);
        }
        return mesMolbDts;
    }

    /**
     * Single-code version of the update-row builder. The first cached row with params.lb_code
     * supplies the old values, and params supplies the new lb_grp, the optional scanning user and
     * the optional box label.
     */
    private DataRowImpl bindingMesMoLb(DataRow params) {
        DataTable mesMolbDts = queryMesMoLbDts(params);

        Map<String, String> m = new HashMap<>();
        m.put(params.getString("lb_code"), params.getString("lb_code"));
        List<DataRowImpl> list = new ArrayList<>();
        for (DataRowImpl b : mesMolbDts.getRows()) {
            if (!list.isEmpty()) {
                break;
            }
            if (m.containsKey(b.getString("lb_code"))) {
                list.add(b);
            }
        }

        if (list.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined"
                    , new Object[]{checkHelper.getColumnNameAndValue(params, new String[]
                            {"org_code", "mo_code", "lb_code"})}));
        }

        DataRow one = list.get(0);
        DataRowImpl up = new DataRowImpl();
        up.setObject("lb_grp", params.getObject("lb_grp"));
        up.setObject("lb_grp_user", requestHelper.getUser().getUserCode());
        if (params.existsAndNotEmpty("mes_scan_user")) {
            up.setObject("lb_grp_user", params.getObject("mes_scan_user")); // 用于上位机绑定批次
        }
        up.setObject("lb_grp_date", masterDaoHelper.getServerDateTime());
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mo_code", params.getObject("mo_code"));
        up.setObject("old_lb_code", params.getObject("lb_code"));
        up.setObject("old_lb_grp", one.getObject("lb_grp"));
        up.setObject("old_lb_grp_user", one.getObject("lb_grp_user"));
        if (params.existsAndNotEmpty("lpn")) {
            DataRow bsMnLpn = getBsMnLpn(params);
            up.setObject("lpn", params.getObject("lpn"));
            up.setObject("old_lpn", one.getObject("lpn"));
            up.setObject("lpn_id", bsMnLpn.getObject("lpn_id"));
            up.setObject("old_lpn_id", one.getObject("lpn_id"));
        }
        return up;
    }

    /**
     * Writes one log entry with log_type "m", the update row as data and the order code as
     * document code; the single-code unbind writes use it.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams) {
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"mo_code"}));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Picks the codes of the new group into lbs and narrows row.mes_mo_lb_dts to their rows.
     * Candidates are open codes of the order's initial label type, sorted by lb_code as text, so
     * "L10" sorts before "L9". Too few candidates for lb_group_num fail unless is_copy_ready is
     * set.
     */
    private void strategyAddLbGrps(DataRow params, List<String> lbs) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMo = row.getObject("mo_hd", DataRow.class);
        String lbCode = params.getString("lb_code");
        long lbGroupNum = params.getLong("lb_group_num");

        DataTable stayLbs = new DataTable();
        // 数据查询
        DataTable dts = queryMesMoLbDts(params);

        // 筛选待绑定的批号并按批号排序
        if (dts.isNotEmpty()) {
            // A candidate has ng_judge_type other than 3 and 4, is_wp_cmp and is_chg_lb empty or
            // "n", no lb_grp, and the order's init_lbtype_code, matching the SQL of
            // getStayBindingLbGrpDatas.
            List<DataRowImpl> list = dts.stream().filter(b ->
                    b.getInt("ng_judge_type") != 4 && b.getInt("ng_judge_type") != 3 &&
                            (b.notExistsOrIsEmpty("is_wp_cmp") || "n".equals(b.getString("is_wp_cmp"))) &&
                            b.notExistsOrIsEmpty("lb_grp") &&
                            b.getString("lbtype_code").equals(dsMo.getString("init_lbtype_code")) && (b.notExistsOrIsEmpty("is_chg_lb") ||
                            "n".equals(b.getString("is_chg_lb")))).collect(Collectors.toList());

            List<DataRowImpl> ls = list.stream().sorted(Comparator
                    .comparing(j -> j.getString("lb_code"), Comparator.naturalOrder())).collect(Collectors.toList());

            if (!ls.isEmpty()) {
                stayLbs.addRows(ls);
            }
        }

        // Example: lb_group_num 3 with two candidates fails with mes.msg.0994. If is_copy_ready is
        // set, it instead sets copy_ready_dts and returns, leaving lbs empty and the cache
        // untouched.
        if (stayLbs.size() < lbGroupNum) { // 复制就绪时直接返回
            if (params.existsAndNotEmpty("is_copy_ready")) {
                params.setString("copy_ready_dts", "y");
                return;
            }
            throw new BusinessException(messageHelper.get("mes.msg.0994"));
        }

        // 读取mesp0101 参数
        int mesp0101Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"),
                "mesp0101", true);

        // Both callers pass an empty list, so is_mesp0101 is set on each call; from then on,
        // checkMesMoLbBingGrp compares only the process step ids of neighbours.
        if (lbs.size() == 0) {
            row.setString("is_mesp0101", "y");
        }
        DataTable tempLbs = new DataTable();
        // 验证顺序生码
        if (1 == mesp0101Value) {

            // mesp0101 1 takes the scanned code and the candidates right after it. Example:
            // candidates A1 to A5, scan A2 and size 3 give A2, A3, A4. Scan A4 gives only A4, A5
            // and fails the size check. A scanned code that is not a candidate picks nothing.
            int k = 0;
            for (int i = 0; i < stayLbs.size(); i++) {
                DataRow dataRow = stayLbs.get(i);
                if (lbs.size() == lbGroupNum) {
                    break;
                }
                String lbG = dataRow.getString("lb_code");
                if (lbCode.equals(lbG)) {
                    tempLbs.add((DataRowImpl) dataRow);
                    lbs.add(lbG);
                    k = i;
                } else if (lbs.size() > 0 && i > k) {
                    tempLbs.add((DataRowImpl) dataRow);
                    lbs.add(lbG);
                }
            }

        }

        // 无排序直接生码
        if (2 == mesp0101Value) {
            // mesp0101 2 takes the first lb_group_num candidates, and if the scanned code is not
            // among them it replaces the last one. Example: candidates A1 to A5, scan A4 and size
            // 3 turn A1, A2, A3 into A1, A2, A4. A3's row leaves tempLbs, and A4's row is added
            // when BsUtils.commonKey finds it among the candidates.
            boolean flag = true;
            for (int i = 0; i < stayLbs.size(); i++) {
                DataRow dataRow = stayLbs.get(i);
                if (lbs.size() == lbGroupNum) {
                    break;
                }
                String lbG = dataRow.getString("lb_code");
                if (lbCode.equals(lbG)) {
                    flag = false;
                    tempLbs.add((DataRowImpl) dataRow);
                    lbs.add(lbG);
                } else {
                    tempLbs.add((DataRowImpl) dataRow);
                    lbs.add(lbG);
                }
            }

            // 最后一个条码 替换进去
            if (flag && !lbs.contains(lbCode)) {
                lbs.set(lbs.size() - 1, lbCode);
                tempLbs.remove(tempLbs.size() - 1);
                List<DataRowImpl> list = tempLbs.stream()
                        .filter(b -> b.getString("lb_code").equals(lbCode)).collect(Collectors.toList());
                if (list.isEmpty()) {
                    DataTable list1 = BsUtils.commonKey(stayLbs, "lb_code", lbCode, "lb_code", true);
                    if (list1.isNotEmpty()) {
                        tempLbs.add((DataRowImpl) list1.get(0));
                    }
                }
            }
        }
        // Catches a sequential run cut short at the end of the candidates, and any mesp0101 value
        // other than 1 or 2, which picks nothing for a positive lb_group_num.
        if (lbs.size() != lbGroupNum) {
            throw new BusinessException(messageHelper.get("mes.msg.0994"));
        }
        // 打包只需要复制
        row.setObject("mes_mo_lb_dts", tempLbs);

        // Box room check for the whole group: bound quantity plus the lb_qty of every picked code
        // must not exceed the label's created quantity. Example: 100 created, 40 bound and three
        // codes of 25 give 115, which fails with mes.msg.0025.
        if (params.existsAndNotEmpty("lpn")) {
            // 汇总现场查询
            DataRow lpnNumData = getLpnNumData(params);
            long bingQty = lpnNumData.getLong("bing_qty");
            BigDecimal lpnQty = lpnNumData.getNumeric("lpn_qty");
            BigDecimal sumLbQty = BigDecimal.ZERO;
            for (DataRowImpl b : tempLbs.getRows()) {
                BigDecimal lbQty = b.getNumeric("lb_qty");
                sumLbQty = NumberUtils.add(sumLbQty, lbQty);
            }
            if (NumberUtils.greater(NumberUtils.add(sumLbQty, bingQty), lpnQty)) {
                String lpnMessage = messageHelper.get("column.lpn");
                String lpn = params.getString("lpn");
                String message = messageHelper.getAsFormat("mes.msg.0025", new Object[]{lpnMessage, lpn, lpnQty});
                throw new BusinessException(message);
            }
        }
    }

    /**
     * Enforces scan order when mesp0101 is not 2, using the same candidate list as
     * strategyAddLbGrps. The first scan ("-") must be the lowest candidate, and each later scan
     * must be the candidate right after last_lb_code. Scanning after the last candidate fails with
     * mes.msg.0997. A last_lb_code that is not a candidate passes without a check.
     */
    private void checkMes0101(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow dsMo = row.getObject("mo_hd", DataRow.class);
        // 读取mesp0101 参数
        int mesp0101Value = bsPhasePrmService.getInt(params.getString("org_code"), dsMo.getString("phase_code"),
                "mesp0101", true);
        String lastLbCode = params.getString("last_lb_code");
        String lbCode = params.getString("lb_code");

        if (2 == mesp0101Value) {
            return;
        }
        // 数据查询
        DataTable dts = queryMesMoLbDts(params);

        DataTable stayLbs = new DataTable();

        if (dts.isNotEmpty()) {

            List<DataRowImpl> list = dts.stream().filter(b ->
                    b.getInt("ng_judge_type") != 4 && b.getInt("ng_judge_type") != 3 &&
                            (b.notExistsOrIsEmpty("is_wp_cmp") || "n".equals(b.getString("is_wp_cmp"))) &&
                            b.notExistsOrIsEmpty("lb_grp") &&
                            b.getString("lbtype_code").equals(dsMo.getString("init_lbtype_code")) && (b.notExistsOrIsEmpty("is_chg_lb") ||
                            "n".equals(b.getString("is_chg_lb")))).collect(Collectors.toList());

            List<DataRowImpl> ls = list.stream().sorted(Comparator
                    .comparing(j -> j.getString("lb_code"), Comparator.naturalOrder())).collect(Collectors.toList());

            if (!ls.isEmpty()) {
                stayLbs.addRows(ls);
            }
        }

        // 第一个
        if ("-".equals(lastLbCode)) {
            // Example: with candidates A3, A5, A7, a first scan of A5 is rejected, and the message
            // names A3.
            if (!lbCode.equals(stayLbs.get(0).getString("lb_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0995",
                        new Object[]{stayLbs.get(0).getString("lb_code")}));
            }
            return;
        }

        // Example: last A3 with scan A7 fails naming A5; last A7 fails because no candidate
        // follows it.
        for (int i = 0; i < stayLbs.size(); ++i) {
            DataRow dataRow = stayLbs.get(i);
            if (lastLbCode.equals(dataRow.getString("lb_code"))) {
                if (i == stayLbs.size() - 1) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0997", new Object[]{lbCode}));
                }
                if (!lbCode.equals(stayLbs.get(i + 1).getString("lb_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0995",
                            new Object[]{stayLbs.get(i + 1).getString("lb_code")}));
                }
            }
        }
    }


    /**
     * 检查mesmolb表
     */
    private void checkMesMoLb(DataRow params, DataRow lpnRow, DataRow lbRow) {
        // Checks for a box scan. lb_qty is kept in row, where scanGrpLbLpnQty reads it. The code
        // must be ungrouped, not completed and not changed; the previous code, read fresh from the
        // table, must agree in type and process fields; and the code must fit in the box.
        DataRow row = params.getObject("row", DataRow.class);
        //把lb表的qty存入row，给dms使用
        row.setObject("lb_qty", lbRow.getObject("lb_qty"));
        //检查lb的lb_grp是否为空
        checkMesMoLbGrp(lbRow);
        //检查lb的is_wp_cmp是否为y
        checkMesMoLbIsWpCmp(lbRow);
        //检查lb的ischglb是否为n
        checkMesMoLbIsChgLg(lbRow);
        //检查上下批次属性及箱内绑定数量
        checkMesMoLbBingGrpWp(params, lpnRow, lbRow);
        // Also writes bing_qty and lpn_qty into row for the caller.
        checkMesMoLbBingGrpNum(lpnRow, lbRow, row);
        setMesMolbRow(params, lpnRow);
    }

    /**
     * Records who scanned and when, plus the box label and its material, in row; the mes_scan_user
     * written here is the value disposeMes0100 later copies into lb_grp_user.
     */
    private void setMesMolbRow(DataRow params, DataRow lpnRow) {
        DataRow row = params.getObject("row", DataRow.class);
        //把scan_date，scan_user存入row中
        row.setObject("lb_code", params.getObject("lb_code"));
        row.setObject("mes_scan_user", requestHelper.getUser().getUserCode());
        row.setObject("mes_scan_user_name", requestHelper.getUser().getUserName());
        row.setDate("scan_date", masterDaoHelper.getServerDateTime());
        row.setObject("lpn", params.getObject("lpn"));
        row.setObject("mtrl_code", lpnRow.getObject("mtrl_code"));
        row.setObject("mtrl_name", lpnRow.getObject("mtrl_name"));
    }

    /**
     * 检查mesmolb表
     */
    private void checkMesMoLb(DataRow params, DataRow lbRow) {
        // Lighter check for scans without a box: the previous code is compared against the cached
        // batch rows instead of a fresh query, and no quantity is checked.
        DataRow row = params.getObject("row", DataRow.class);

        //检查lb的lb_grp是否为空
        checkMesMoLbGrp(lbRow);
        //检查lb的is_wp_cmp是否为y
        checkMesMoLbIsWpCmp(lbRow);
        //检查lb的ischglb是否为n
        checkMesMoLbIsChgLg(lbRow);

        //检查上下批次物料类型、容器类型
        checkMesMoLbBingGrp(params, lbRow);

        //把scan_date，scan_user存入row中
        row.setObject("lb_code", params.getObject("lb_code"));
        row.setObject("mes_scan_user", requestHelper.getUser().getUserCode());
        row.setObject("mes_scan_user_name", requestHelper.getUser().getUserName());
        row.setDate("scan_date", masterDaoHelper.getServerDateTime());
    }

    /**
     * 检查上下批次lb_code的物料类型一致
     */
    private void checkMesMoLbBingGrp(DataRow params, DataRow lbRow) {
        // Nothing is compared for the first code of a group ("-") or when no previous code is
        // given.
        if (params.notExistsOrIsEmpty("last_lb_code") || ("-".equals(params.getString("last_lb_code")))) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        // Reads the cache without loading it, so row.mes_mo_lb_dts must already be filled; a
        // previous code missing from it, for example after narrowing, skips every comparison.
        DataTable mesMoLbDts = row.getObject("mes_mo_lb_dts", DataTable.class);

        String lbCode = lbRow.getString("lb_code");
        String lastLbCode = params.getString("last_lb_code");

        Map<String, String> m = new HashMap<>();
        m.put(lastLbCode, lastLbCode);
        DataRow dataRow = null;
        for (DataRowImpl b : mesMoLbDts.getRows()) {
            if (dataRow != null) {
                break;
            }
            if (m.containsKey(b.getString("lb_code"))) {
                dataRow = b;
            }
        }

        if (dataRow == null) {
            return;
        }

        // While is_mesp0101 is absent, label type, wp_rs and ng_judge_type must match the previous
        // code; once strategyAddLbGrps has set the flag, these are not compared.
        if (row.notExistsOrIsEmpty("is_mesp0101") ) { // 无序进行lb_code的匹配

            if (!StringUtils.equals(lbRow.getString("lbtype_code"), dataRow.getString("lbtype_code"))) {
                String valName = messageHelper.getColumn("lbtype_code");
                String lbCodeMessage = messageHelper.get("column.lb_code");
                String message = messageHelper.getAsFormat("mes.msg.0020",
                        new Object[]{lbCodeMessage, lbCode, valName, valName});
                throw new BusinessException(message);
            }

            if (!(lbRow.getInt("wp_rs") == dataRow.getInt("wp_rs"))) {
                String valName = messageHelper.getColumn("wp_rs");
                String lbCodeMessage = messageHelper.get("column.lb_code");
                String message = messageHelper.getAsFormat("mes.msg.0020",
                        new Object[]{lbCodeMessage, lbCode, valName, valName});
                throw new BusinessException(message);
            }

            if (!(lbRow.getInt("ng_judge_type") == dataRow.getInt("ng_judge_type"))) {
                String valName = messageHelper.getColumn("ng_judge_type");
                String lbCodeMessage = messageHelper.get("column.lb_code");
                String message = messageHelper.getAsFormat("mes.msg.0020",
                        new Object[]{lbCodeMessage, lbCode, valName, valName});
                throw new BusinessException(message);
            }
        }
        // Both process step ids are compared in every case; StringUtils.equals treats two nulls as
        // equal, so two codes without a next step match.
        if (!(StringUtils.equals(lbRow.getString("next_mo_tpwp_id"), dataRow.getString("next_mo_tpwp_id")))) {
            String lbCodeMessage = messageHelper.get("column.lb_code");
            String message = messageHelper.getAsFormat("mes.msg.2226", new Object[]{lbCodeMessage, lbCode});
            throw new BusinessException(message);
        }
        if (!StringUtils.equals(lbRow.getString("mo_tpwp_id"), dataRow.getString("mo_tpwp_id"))) {
            String lbCodeMessage = messageHelper.get("column.lb_code");
            String message = messageHelper.getAsFormat("mes.msg.2225", new Object[]{lbCodeMessage, lbCode});
            throw new BusinessException(message);
        }
    }

    /**
     * Rejects a code whose lb_qty would push the box past its created quantity. Example: created
     * 100, 90 bound and lb_qty 20 give 110, which fails with 10 free and 20 scanned; a total of
     * exactly 100 passes.
     */
    private void checkMesMoLbBingGrpNum(DataRow lpnRow, DataRow lbRow, DataRow row) {
        //查询|箱内已经扫批数量,要累计加上箱标签的原包装数量，否则会和原始数据不符
        BigDecimal lpnInitQty = lpnRow.getNumeric("lpn_init_qty");
        BigDecimal lbQty = lbRow.getNumeric("lb_qty");
        String lpn = lpnRow.getString("lpn");
        //查询|箱内已经扫批数量
        lpnRow.setObject("mo_code", lpnRow.getString("mn_code"));
        long bingLpnQty = queryBingLpnQty(lpnRow); // 已经累计绑定过的数量
        row.setObject("bing_qty", bingLpnQty);
        row.setObject("lpn_qty", lpnRow.getObject("lpn_init_qty"));
        if (NumberUtils.greater(NumberUtils.add(lbQty, bingLpnQty), lpnInitQty)) {
            //超出箱标签“红色提示音
            String message = messageHelper.getAsFormat("mes.msg.0021", new Object[]{lpn, NumberUtils.subtract(lpnInitQty, bingLpnQty), lbQty});
            throw new BusinessException(message);
        }
    }

    //检查上下层批次是否都委外，或者都不委外
    private void checkMesMoLbBingGrpWp(DataRow params, DataRow lpnRow, DataRow lbRow) {
        // When no stored row has last_lb_code, the comparison loop has nothing to check.
        if (params.notExistsOrIsEmpty("last_lb_code")) {
            return;
        }
        DataTable dataTable = getLastMoLbs(params);
        checkMesMoLbBingGrpWpComp(lbRow, dataTable);
    }

    /**
     * Reads the previous code's row by org, order and lb_code directly from the table, so it is
     * found even when it is grouped or missing from the cache.
     */
    private DataTable getLastMoLbs(DataRow params) {
        String sqlLpn = "select org_code,mo_code,lb_code,lb_grp,tmp_lb_grp,is_wp_cmp,\n" +
                "is_chg_lb,lbtype_code,wp_rs,ng_judge_type,next_mo_tpwp_id,lb_qty,mo_tpwp_id \n" +
                "from mes_mo_lb \n" +
                "where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code  ";
        DataRow temRow = new DataRowImpl();
        temRow.setObject("org_code", params.getObject("org_code"));
        temRow.setObject("mo_code", params.getObject("mo_code"));
        temRow.setObject("lb_code", params.getObject("last_lb_code"));
        DataTable dataTable = masterDaoHelper.select(sqlLpn, temRow);
        return dataTable;
    }

    /**
     * Applies five equality checks to each returned row: lbtype_code, wp_rs and ng_judge_type with
     * mes.msg.0020, then next_mo_tpwp_id with mes.msg.2226 and mo_tpwp_id with mes.msg.2225. The
     * first mismatch throws.
     */
    private void checkMesMoLbBingGrpWpComp(DataRow lbRow, DataTable dataTable) {
        String lbCode = lbRow.getString("lb_code");
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow dataRow = dataTable.get(i);
            if (!StringUtils.equals(lbRow.getString("lbtype_code"), dataRow.getString("lbtype_code"))) {
                String valName = messageHelper.getColumn("lbtype_code");
                String lbCodeMessage = messageHelper.get("column.lb_code");
                String message = messageHelper.getAsFormat("mes.msg.0020",
                        new Object[]{lbCodeMessage, lbCode, valName, valName});
                throw new BusinessException(message);
            }

            if (!(lbRow.getInt("wp_rs") == dataRow.getInt("wp_rs"))) {
                String valName = messageHelper.getColumn("wp_rs");
                String lbCodeMessage = messageHelper.get("column.lb_code");
                String message = messageHelper.getAsFormat("mes.msg.0020",
                        new Object[]{lbCodeMessage, lbCode, valName, valName});
                throw new BusinessException(message);
            }

            if (!(lbRow.getInt("ng_judge_type") == dataRow.getInt("ng_judge_type"))) {
                String valName = messageHelper.getColumn("ng_judge_type");
                String lbCodeMessage = messageHelper.get("column.lb_code");
                String message = messageHelper.getAsFormat("mes.msg.0020",
                        new Object[]{lbCodeMessage, lbCode, valName, valName});
                throw new BusinessException(message);
            }

            if (!(StringUtils.equals(lbRow.getString("next_mo_tpwp_id"), dataRow.getString("next_mo_tpwp_id")))) {
                String lbCodeMessage = messageHelper.get("column.lb_code");
                String message = messageHelper.getAsFormat("mes.msg.2226", new Object[]{lbCodeMessage, lbCode});
                throw new BusinessException(message);
            }
            if (!StringUtils.equals(lbRow.getString("mo_tpwp_id"), dataRow.getString("mo_tpwp_id"))) {
                String lbCodeMessage = messageHelper.get("column.lb_code");
                String message = messageHelper.getAsFormat("mes.msg.2225", new Object[]{lbCodeMessage, lbCode});
                throw new BusinessException(message);
            }
        }
    }

    /**
     * Only "y" in is_chg_lb rejects; empty or any other value passes.
     */
    private void checkMesMoLbIsChgLg(DataRow lbRow) {
        String lbCode = lbRow.getString("lb_code");
        if (lbRow.existsAndNotEmpty("is_chg_lb") && "y".equals(lbRow.getString("is_chg_lb"))) {
            String message = messageHelper.getAsFormat("mes.msg.0993", new Object[]{lbCode});
            throw new BusinessException(message);
        }
    }


    /**
     * Only "y" in is_wp_cmp rejects; empty or any other value passes.
     */
    private void checkMesMoLbIsWpCmp(DataRow lbRow) {
        String lbCode = lbRow.getString("lb_code");
        if (lbRow.existsAndNotEmpty("is_wp_cmp") && "y".equals(lbRow.getString("is_wp_cmp"))) {
            String message = messageHelper.getAsFormat("mes.msg.0306", new Object[]{lbCode});// 此批号已被完工
            throw new BusinessException(message);
        }
    }


    /**
     * Any non-empty lb_grp rejects, naming the code and its current group, so a code joins at most
     * one group at a time.
     */
    private void checkMesMoLbGrp(DataRow lbRow) {
        String lbCode = lbRow.getString("lb_code");
        if (lbRow.existsAndNotEmpty("lb_grp")) {
            String lbGrp = lbRow.getString("lb_grp");
            String paramLbCode = messageHelper.getColumn("lb_code");
            String message = messageHelper.getAsFormat("mes.msg.1707", new Object[]{paramLbCode, lbCode, lbGrp});
            throw new BusinessException(message);
        }
    }


    /**
     * Finds the batch row of params.lb_code. With row, it uses the cached order list and reports a
     * code outside this order with bs.msg.2549 when mo_code is given, or mes.msg.0282 otherwise.
     * Without row, it falls back to getMesMoLbEx.
     */
    private DataRow getMesMoLb(DataRow params) {
        if (params.notExistsOrIsEmpty("row")) {
            return getMesMoLbEx(params);
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataTable lbs = null;
        if (row.notExistsOrIsEmpty("mes_mo_lb_dts")) {
            lbs = queryMesMoLbDts(params);
            row.setObject("mes_mo_lb_dts", lbs);
        } else {
            lbs = row.getObject("mes_mo_lb_dts", DataTable.class);
        }
        // Only the first cached match is returned.
        List<DataRowImpl> list = lbs.stream()
                .filter(b -> b.getString("lb_code").equals(params.getString("lb_code"))).collect(Collectors.toList());

        if (list.isEmpty()) {
            String valName1 = checkHelper.getColumnNameAndValue(params, new String[]{"lb_code"});
            String valName2 = checkHelper.getColumnNameAndValue(params, new String[]{"org_code"});
            if (params.existsAndNotEmpty("mo_code")) {
                String msg = messageHelper.getAsFormat("bs.msg.2549", new Object[]{messageHelper.getColumn("lb_code"), params.getString("lb_code"), params.getString("mo_code")});
                throw new BusinessException(msg);
            }
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0282",
                    new Object[]{valName1, valName2}));
        }
        return list.get(0);
    }
    // getMesMoLb =  getMesMoLbEx + row存储参数

    private DataRow getMesMoLbEx(DataRow bind) {
        // Looks the code up across all orders of the organisation first, so an unknown code fails
        // with mes.msg.0282 and a code of another order fails with bs.msg.2549.
        String sql = "select org_code,mo_code,lb_code,lb_grp,tmp_lb_grp,is_wp_cmp,\n" +
                "is_chg_lb,lbtype_code,wp_rs,ng_judge_type,next_mo_tpwp_id,lb_qty,mo_tpwp_id \n" +
                "from mes_mo_lb \n" +
                "where org_code =:org_code and lb_code =:lb_code ";
        DataRow t = new DataRowImpl();
        t.addAll(bind, new String[]{"org_code", "lb_code"});
        DataTable lbs = masterDaoHelper.select(sql, t);
        if (lbs.isEmpty()) {
            String valName1 = checkHelper.getColumnNameAndValue(bind, new String[]{"lb_code"});
            String valName2 = checkHelper.getColumnNameAndValue(bind, new String[]{"org_code"});
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0282", new Object[]{valName1, valName2}));
        }
        List<DataRowImpl> seLbs = lbs.stream()
                .filter(b -> b.getString("mo_code").equals(bind.getString("mo_code"))).collect(Collectors.toList());
        if (seLbs.isEmpty()) {
            String msg = messageHelper.getAsFormat("bs.msg.2549", new Object[]{messageHelper.getColumn("lb_code"), bind.getString("lb_code"), bind.getString("mo_code")});
            throw new BusinessException(msg);
        }
        return seLbs.get(0);
    }

    /**
     * lpn is checked first with its own message, then org_code, mo_code and lb_code; row is
     * created if absent.
     */
    private void checkLbParams(DataRow params) {
        if (params.notExistsOrIsEmpty("lpn")) {
            String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",
                    new Object[]{messageHelper.getColumn("lpn")});
            throw new BusinessException(errorMessage);
        }
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * 打包校验最后一个lb 绑定值
     */
    private void checkLbGrpOverProof(DataRow params) {
        // Checks that the box can still take the first bind: bound quantity plus its lb_qty must
        // not exceed the created quantity, and binds must be non-empty. Example: created 100, 85
        // bound and a first bind of 20 give 105, which fails with mes.msg.0025.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("mo_hd")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setString("org_code", params.getString("org_code"));
            in.setString("mo_code", params.getString("mo_code"));
            in.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
            in.setLong("check_type", 65L);
            DataRow mo = checkHelper.checkData(in);
            row.setObject("mo_hd", mo);
        }

        // The label comes from row.lpn_hd when cached; setting mo_code on it changes the cached
        // record as well.
        DataRow lpnRow1 = getBsMnLpn(params);
        lpnRow1.setObject("mo_code", params.getObject("mo_code"));
        long bingLpnQty = queryBingLpnQty(lpnRow1);
        BigDecimal lpnQty = lpnRow1.getNumeric("lpn_init_qty");
        DataTable binds = params.getObject("binds", DataTable.class);
        // Unless the bind carries its own row, this lookup queries the table through getMesMoLbEx.
        DataRow mesMoLbRow = getMesMoLb(binds.get(0));
        BigDecimal lbQty = mesMoLbRow.getNumeric("lb_qty");
        if (NumberUtils.greater(NumberUtils.add(lbQty, bingLpnQty), lpnQty)) {
            String lpnMessage = messageHelper.get("column.lpn");
            String lpn = params.getString("lpn");
            String message = messageHelper.getAsFormat("mes.msg.0025", new Object[]{lpnMessage, lpn, lpnQty});
            throw new BusinessException(message);
        }
    }

    /**
     * 单个批号解绑校验，同时清空lpn
     */
    private void unBindingMesMoLb(DataRow params) {
        // Single-code unbind check. The order is loaded with mo_stat 4 under
        // _stat_values_not_mo_stat, and the code must be grouped. row.up then nulls the group
        // columns plus lpn and lpn_id while recording their old values.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("mo_hd")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setString("org_code", params.getString("org_code"));
            in.setString("mo_code", params.getString("mo_code"));
            in.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
            in.setLong("check_type", 65L);
            DataRow mo = checkHelper.checkData(in);
            row.setObject("mo_hd", mo);
        }
        DataRow one = getUnBindingLb(params);
        DataRow up = new DataRowImpl();
        up.setObject("lb_grp", null);
        up.setObject("lb_grp_user", null);
        up.setObject("lb_grp_date", null);
        // 同时清空 lpn_id 和 lpn
        up.setObject("lpn_id", null);
        up.setObject("lpn", null);
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mo_code", params.getObject("mo_code"));
        up.setObject("old_lb_code", params.getObject("lb_code"));
        up.setObject("old_lb_grp", one.getObject("lb_grp"));
        up.setObject("old_lb_grp_user", one.getObject("lb_grp_user"));

        up.setObject("old_lpn_id", one.getObject("lpn_id"));
        up.setObject("old_lpn", one.getObject("lpn"));

        row.setObject("up", up);
    }

    /**
     * Loads the stored batch row through checkHelper.checkData on model mes_mo_lb by org, order
     * and code. A row without lb_grp is rejected with mes.msg.1730, so only grouped codes can be
     * unbound.
     */
    private DataRow getUnBindingLb(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "mes_mo_lb");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setString("lb_code", params.getString("lb_code"));
        in.setLong("check_type", 3073L);
        DataRow dataRow = checkHelper.checkData(in);
        if (dataRow.notExistsOrIsEmpty("lb_grp")) {
            String msg = messageHelper.getAsFormat("mes.msg.1730", new Object[]{messageHelper.getColumn("lb_code"),
                    params.getString("lb_code")});
            throw new BusinessException(msg);
        }
        return dataRow;
    }

    /**
     * 同时解绑lpn + lb 无条件
     */
    private void unBindingMesMoLbs(DataRow params) {
        // Same group expansion as unBindingMesMoLbsGrp, but each staged row also nulls lpn and
        // lpn_id, removing the whole group from its box.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lbs"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        if (row.notExistsOrIsEmpty("mo_hd")) {
            in.setString("model_code", "bs_mo");
            in.setString("org_code", params.getString("org_code"));
            in.setString("mo_code", params.getString("mo_code"));
            in.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
            in.setLong("check_type", 65L);
            DataRow mo = checkHelper.checkData(in);
            row.setObject("mo_hd", mo);
        }

        List<String> lbGrps = new ArrayList<>();
        DataTable lbs = params.getObject("lbs", DataTable.class);

        lbs.forEach(b -> {
            if (!lbGrps.contains(b.getString("lb_grp"))) {
                lbGrps.add(b.getString("lb_grp"));
            }
        });
        in.clear();
        in.addAll(params, new String[]{"org_code", "mo_code"});
        in.setObject("lb_grps", lbGrps);
        String sql = "select org_code,mo_code,lb_code,lb_grp,lb_grp_user,lpn_id,lpn \n" +
                "from mes_mo_lb \n" +
                "where org_code =:org_code and mo_code =:mo_code and lb_grp in(:lb_grps) ";
        DataTable dataTable = masterDaoHelper.select(sql, in);
        if (dataTable.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.1730", new Object[]{messageHelper.getColumn("lb_code"),
                    params.getString("lb_code")});
            throw new BusinessException(msg);
        }
        DataTable ups = new DataTable();
        row.setObject("ups", ups);
        // Each row is reloaded via getUnBindingLb and must still carry lb_grp before its update is
        // filled.
        for (int i = 0; i < dataTable.size(); ++i) {
            DataRow one = dataTable.get(i);
            one = getUnBindingLb(one);
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("lb_grp", null);
            up.setObject("lb_grp_user", null);
            up.setObject("lb_grp_date", null);
            // 同时清空 lpn_id 和 lpn
            up.setObject("lpn_id", null);
            up.setObject("lpn", null);
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            up.setObject("old_lb_grp", one.getObject("lb_grp"));
            up.setObject("old_lb_grp_user", one.getObject("lb_grp_user"));

            up.setObject("old_lpn_id", one.getObject("lpn_id"));
            up.setObject("old_lpn", one.getObject("lpn"));

            up.setObject("old_lb_code", one.getObject("lb_code"));
        }
    }

    /**
     * 处理手动扫码批次组
     */
    private void scanGrpLbSetBinds(DataRow params) {
        // Appends the current scan to binds so the batch bind includes it; it needs lb_code,
        // last_lb_code and a non-empty binds. The new entry copies the first bind, so it inherits
        // that bind's lb_grp, org and order.
        boolean flag1 = params.notExistsOrIsEmpty("lb_code") || params.notExistsOrIsEmpty("last_lb_code");
        boolean flag2 = params.notExistsOrIsEmpty("binds");
        if (flag1 || flag2) return;
        DataTable binds = params.getObject("binds", DataTable.class);
        if(binds.isEmpty()) return;
        DataRowImpl temp = new DataRowImpl();
        temp.addAll(binds.get(0));
        temp.setObject("lb_code", params.getObject("lb_code"));
        temp.setObject("scan_date", masterDaoHelper.getServerDateTime());
        temp.setObject("mes_scan_user", requestHelper.getUser().getUserCode());
        temp.setObject("mes_scan_user_name", requestHelper.getUser().getUserName());
        if (params.existsAndNotEmpty("lpn")) {
            temp.setObject("lpn", params.getObject("lpn"));
        }
        binds.add(temp);
    }

    /**
     * Checks lb_group_num against the same bounds as checkLpnParams, one to
     * DbConstants.INT_MAX_VALUE.
     */
    private void scanGrpLbGroupNum(DataRow params) {
        checkHelper.checkNumberDataRow(params,"lb_group_num", 65536L,
                BigDecimal.ONE, DbConstants.INT_MAX_VALUE);
    }

    /**
     * 扫码绑定校验已经扫码过批次条码校验
     */
    private void scanGrpLbIsExists(DataRow params) {
        // is_exists "y" rejects the scan as already recorded, naming current_lb_code rather than
        // lb_code.
        if (params.notExistsOrIsEmpty("is_exists")) return;
        if ("y".equals(params.getString("is_exists"))) {
            DataRow temp = new DataRowImpl();
            temp.setObject("lb_code", params.getObject("current_lb_code"));
            String msg = messageHelper.getAsFormat("common.record.multi.column.exists",
                    new Object[]{checkHelper.getColumnNameAndValue(temp, new String[]{"lb_code"})});
            throw new BusinessException(msg);
        }
    }

    /**
     * With scan "bind_lb", the pending binds, now including the current scan, are checked as a box
     * batch and bound by the common service; result is then replaced by a row holding only
     * result_bind "y".
     */
    private void disHtmlGrpLpnLbBind(DataRow params) {
        // 确定批量绑定
        if (!"bind_lb".equals(params.getString("scan"))) return;
        checkBindingLbCodes(params); // 验证最后一个绑定lb
        mesMoLbGroupCommonService.bindingLbCodes(params);
        DataRow result = new DataRowImpl();
        result.setObject("result_bind", "y");
        params.setObject("result", result);
    }
    /**
     * 现场处理 箱条码绑定lb + lpn 二级组装
     */
    private void disHtmlGrpLpnLb(DataRow params) {
        // notExists tests only key presence, so an empty lb_code or last_lb_code still runs the
        // full check.
        if (params.notExists("lb_code") || params.notExists("last_lb_code")) return;
        DataRow dataRow = checkLbCodeLpn(params);
        if (params.existsAndNotEmpty("result_bind")) {
            dataRow.setObject("result_bind", params.getObject("result_bind"));
        }
        params.setObject("result", dataRow);
    }

    /**
     * Scan "bind_lb" checks and writes the collected binds within this call, then replaces result
     * with result_bind "y".
     */
    private void disHtmlGrpLbBind(DataRow params) {
        // 确定批量绑定
        if (!"bind_lb".equals(params.getString("scan"))) return;
        checkBindingLbCodesGrp(params); // 验证最后一个绑定lb
        bindingLbCodesGrp(params);
        DataRow result = new DataRowImpl();
        result.setObject("result_bind", "y");
        params.setObject("result", result);
    }
    /**
     * 现场处理电子条码 绑定lb
     */
    private void disHtmlGrpLb(DataRow params) {
        // Same as disHtmlGrpLpnLb, but it runs checkLbCodeGrp, which needs no box label.
        if (params.notExists("lb_code") || params.notExists("last_lb_code")) return;
        DataRow dataRow = checkLbCodeGrp(params);
        if (params.existsAndNotEmpty("result_bind")) {
            dataRow.setObject("result_bind", params.getObject("result_bind"));
        }
        params.setObject("result", dataRow);
    }

    // 校验lpn 状态
    private void checkLpnMtrlLpnMpStat(DataRow lpnRow) {
        // Only lpn_mp_stat 1 or 2 passes; the message shows the display name of the actual status.
        String lpn = lpnRow.getString("lpn");
        int lpnMpStat = lpnRow.getInt("lpn_mp_stat");// 校验 lpn_mp_stat 为1,2
        if (1 != lpnMpStat && 2 != lpnMpStat) {
            String paramLpn = messageHelper.get("column.lpn");
            String columnLpnMpStat = messageHelper.get("column.lpn_mp_stat");
            String lpnMpStatMessag = columnMapHelper.getColumnValueName("lpn_mp_stat", lpnMpStat);
            String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    new Object[]{paramLpn, lpn, columnLpnMpStat, lpnMpStatMessag});
            throw new BusinessException(message);
        }
    }

    // 校验lpn 物料类型
    private void checkLpnMtrlSpcl(DataRow lpnRow) {
        // Only mtrl_spcl 4 passes; getBsMnLpnEx supplies the value from the label's material.
        int mtrlSpcl = lpnRow.getInt("mtrl_spcl");
        if (mtrlSpcl != 4) {
            String message = checkHelper.getColumnStatNotOptMsg(lpnRow,
                    "lpn",
                    "mtrl_spcl");
            throw new BusinessException(message);
        }
    }

}
