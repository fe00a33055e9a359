/*
 * Validates and records a final scan, stored under a sin code, that books a work order's lots onto
 * pallets and into a store. Nothing is kept on the service between calls: the caller passes one
 * params DataRow through the scan calls. That row carries pallet_list and lb_list, maps of codes
 * already scanned, and show_list, an ordered table of pallet and lot rows tagged by sin_data_type.
 * checkMoCode validates the order and store, and checkPallet, checkLbCode and checkLackQty each
 * add to or adjust show_list. saveSinDataCheck clears the lists and replays every row against
 * current data, and then transactional saveSinData writes lot rows, lack records, pallet bindings
 * and the mes_mo_sin header.
 */
package com.renvevex.ims.common.service.mas.mosinmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.wpmanage.MasPackWpScanService;
import com.renvevex.ims.common.service.wms.romanage.WmsRoAndScfmForMesService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * All scan state travels in the caller's DataRow, so the injected collaborators are the only
 * fields and one instance can serve concurrent sessions.
 */
public class MasMoSinService extends BaseService {

    /**
     * Turns a column's numeric value into its display name for error messages, such as wp_rs,
     * qlty_stat, mo_stat and mg_type.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Source of the phase-level parameters mesp0102 and mesp0080, looked up by org_code and
     * phase_code.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Generates the sin code from the MES_MO_SIN_CODE numbering rule.
     */
    @Autowired
    private BsService bsService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private WmsRoAndScfmForMesService wmsRoAndScfmForMesService;
    /**
     * Supplies checkLpn, which validates a scanned pallet before its bs_lpn_reg row is loaded.
     */
    @Autowired
    private MasPackWpScanService masPackWpScanService;

    /**
     * 校验工单
     * 
     * @param params
     */
    public void checkMoCode(DataRow params) {
        // Besides these keys the method also reads qlty_stat, which must hold an integer string,
        // because Integer.parseInt throws NumberFormatException on null or non-numeric text.
        checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "store_code"}, 3L);
        // 查看工单状态是否合法
        DataRow moParams = new DataRowImpl();
        // Only orders whose mo_stat is 5, 2, 3 or 4 are accepted; checkData returns the matching
        // order row.
        moParams.setObject("_stat_values_in_mo_stat", Arrays.asList(new Integer[] {5, 2, 3, 4}));
        moParams.setString("model_code", "bs_mo_mas");
        moParams.setLong("check_type", 525857L);
        moParams.setString("mo_code", params.getString("mo_code"));
        moParams.setString("org_code", params.getString("org_code"));
        DataRow moRow = checkHelper.checkData(moParams);
        // The order's product fields are copied into params, and mtrl_code is set to prod_code,
        // because later steps read prod_code from params (for example checkPallet requires it).
        params.setString("prod_code", moRow.getString("prod_code"));
        params.setString("prod_name", moRow.getString("prod_name"));
        params.setString("prod_desc", moRow.getString("prod_desc"));
        params.setString("mtrl_code", moRow.getString("prod_code"));
        // 获取阶别参数mesp0102
        String mesp0102 = bsPhasePrmService.getString(params.getString("org_code"), moRow.getString("phase_code"), "mesp0102", false);
        params.setString("phase_code", moRow.getString("phase_code"));
        if ("".equals(mesp0102)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0183", new Object[] {moRow.getString("phase_code"), messageHelper.get("phase_prm_name_key.mesp0102")}));
        }
        // 判断仓库有效性
        DataRow storeParams = new DataRowImpl();
        storeParams.setString("model_code", "bs_store");
        storeParams.setLong("check_type", 65545L);
        storeParams.setString("store_code", params.getString("store_code"));
        storeParams.setString("org_code", params.getString("org_code"));
        DataRow storeRow = checkHelper.checkData(storeParams);
        // The allowed store type depends on qlty_stat: status 3 needs store_type 2 or 3, and any
        // other status needs store_type 1. For example, qlty_stat "3" against a type 1 store
        // fails.
        if (3 == Integer.parseInt(params.getString("qlty_stat"))) {
            checkHelper.checkStat(storeRow, "store_code", "store_type", new int[] {2, 3});
        } else {
            checkHelper.checkStat(storeRow, "store_code", "store_type", new int[] {1});
        }

        params.setString("store_name", storeRow.getString("store_name"));
    }

    public void checkPallet(DataRow params) {
        // prod_code is required because the LPN check matches the pallet against the product, and
        // checkMoCode places prod_code in params first.
        checkHelper.checkParams(params, new String[] {"org_code", "pallet_code", "prod_code"}, 3L);
        String palletCode = params.getString("pallet_code");
        checkSinPalletCode(params, palletCode);
    }

    /**
     * 校验托盘码
     */
    private void checkSinPalletCode(DataRow params, String palletCode) {
        // pallet_list remembers which pallet codes have already been scanned in this session. It
        // is created empty, with initial capacity 16, on the first pallet.
        Map<String, String> palletMap;
        if (params.exists("pallet_list")) {
            palletMap = (Map<String, String>) params.getObject("pallet_list", Map.class);
        } else {
            palletMap = new HashMap<>(16);
        }
        // show_list is shared with lot scans, and its order matters: the capacity check in
        // checkSinLbCode counts only the lots that follow the most recent pallet row.
        DataTable showList;
        if (params.exists("show_list")) {
            showList = params.getObject("show_list", DataTable.class);
        } else {
            showList = new DataTable();
        }

        // A pallet scanned twice in one session is rejected before any database access.
        if (palletMap.containsKey(palletCode)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0173", new Object[] {palletCode}));
        }
        DataRow lpnCheck = new DataRowImpl();

        lpnCheck.setString("lpn", palletCode);
        lpnCheck.setString("org_code", params.getString("org_code"));
        lpnCheck.setString("mtrl_code", params.getString("prod_code"));
        lpnCheck.setString("prod_code", params.getString("prod_code"));
        masPackWpScanService.checkLpn(lpnCheck);
        // The pallet's bs_lpn_reg row becomes the show_list entry, so saveSinData can later use
        // its org_code, lpn and is_lpn_used.
        DataRow lpnRow = checkHelper.checkData("bs_lpn_reg", lpnCheck, 0L);
        lpnRow.setString("sin_data_type", "pallet_code");

        // The list and map are updated only after every check has passed, so a rejected pallet
        // leaves the session unchanged.
        showList.add((DataRowImpl) lpnRow);

        palletMap.put(palletCode, "y");
        params.setObject("pallet_list", palletMap);
        params.setObject("show_list", showList);
    }

    /**
     * 校验批次码
     * 
     * @param params
     */
    public void checkLbCode(DataRow params) {
        // Only org_code and lb_code are enforced here, but checkSinLbCode also reads mo_code,
        // qlty_stat and bind_pallet. Passing null for listRow means no earlier lack_qty is carried
        // over.
        checkHelper.checkParams(params, new String[] {"org_code", "lb_code"}, 3L);
        String lbCode = params.getString("lb_code");
        // 判断终扫
        checkSinLbCode(params, lbCode, null);
    }

    /**
     * 校验批次码
     */
    private void checkSinLbCode(DataRow params, String lbCode, DataRow listRow) {
        // lb_list holds the lot codes already scanned in this session, so the same lot cannot be
        // added twice.
        Map<String, String> lbMap;
        if (params.exists("lb_list")) {
            lbMap = (Map<String, String>) params.getObject("lb_list", Map.class);
        } else {
            lbMap = new HashMap<>(16);
        }

        // 判断批次是否已扫描
        if (lbMap.containsKey(params.getString("lb_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0074", new Object[] {lbCode}));
        }
        DataTable showList;
        if (params.exists("show_list")) {
            showList = params.getObject("show_list", DataTable.class);
        } else {
            showList = new DataTable();
        }

        // lbRow copies all of params so the queries below can bind org_code and mo_code, with
        // lb_code overridden by the code being checked.
        DataRow lbRow = new DataRowImpl();
        lbRow.addAll(params);
        lbRow.setString("lb_code", lbCode);
        // 查询批次对应的终扫
        String sinSql = "select sin_code from  mes_mo_sin_lb where lb_code =:lb_code and org_code =:org_code and mo_code=:mo_code ";
        // A lot already written to a final scan of the same order is rejected, and the message
        // names the existing sin_code.
        DataRow row2 = masterDaoHelper.selectOne(sinSql, lbRow);
        if (row2 != null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0176", new Object[] {lbCode, row2.getString("sin_code")}));
        }
        // 从mes_mo_lb查询批次信息(mes_mo_lb_mas)
        String lbSql = "select a.*,c.lb_is_out,c.lb_code mas_lb_code,c.scrap_type,d.phase_code \n"
            + "from mes_mo_lb a \n" + "left join mes_mo_lb_mas c\n"
            + "on a.mo_code = c.mo_code and a.lb_code  =c.lb_code and a.org_code = c.org_code\n"
            + "left join bs_mo d\n" + "on a.mo_code = d.mo_code and a.org_code = d.org_code\n"
            + "where a.org_code=:org_code  and a.lb_code =:lb_code\n" + "and a.created_date = (\n" + "select max(created_date)\n"
            + "from mes_mo_lb where org_code=a.org_code  and lb_code =a.lb_code)";
        // The lot query takes the newest mes_mo_lb row for the lot (max created_date) and joins
        // the mas row (out flag, scrap type) and the order's phase_code. It does not filter by
        // mo_code, so the order match is checked further down.
        DataRow lbInfo = masterDaoHelper.selectOne(lbSql, lbRow);
        if (lbInfo == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(lbRow, new String[] {"lb_code", "org_code"}));
        }
        if ("y".equals(lbInfo.getString("lb_is_out"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0038", new Object[] {params.getString("lb_code")}));
        }
        // For qlty_stat 2, a lot whose work process is not complete (is_wp_cmp "n") is rejected.
        if (2 == Integer.parseInt(params.getString("qlty_stat")) && "n".equals(lbInfo.getString("is_wp_cmp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0178", new Object[] {lbCode}));
        }
        // Lots with zero or negative quantity are rejected.
        if (NumberUtils.lessEqual(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0144", new Object[] {lbCode}));
        }
        // 已经转入的批次不允许再入库
        if ("y".equals(lbInfo.getString("is_tf_lb"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0085",
                new Object[] {messageHelper.getColumn("lb_code"), params.getString("lb_code")}));
        }
        // 正常入库不允许非NG扫
        if (2 != Integer.parseInt(params.getString("qlty_stat"))) {
            // Outside qlty_stat 2, a lot passes this block only when wp_rs is 0 and either
            // scrap_type is 1 or 3 (f2) or there is no mo_tpwp_id (f3). Example: wp_rs 0,
            // scrap_type 2, mo_tpwp_id empty gives f1 true and f3 true, so it passes; with
            // mo_tpwp_id set it fails the f2 assertion.
            boolean f1 = 0 == lbInfo.getInt("wp_rs");
            // 报废分类
            boolean f2 = (lbInfo.getInt("scrap_type") == 1 || lbInfo.getInt("scrap_type") == 3);
            boolean f3 = lbInfo.notExistsOrIsEmpty("mo_tpwp_id");
            if (!f1 || (!f2 && !f3)) {
                if (!f1) {
                    // 告知不符合入库规则的原因
                    if (lbInfo.getInt("wp_rs") == 1) {
                        lbInfo.setInt("qlty_stat", 2);
                    } else {
                        lbInfo.setInt("qlty_stat", 3);
                    }
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0951", new Object[] {lbInfo.getString("lb_code"),
                        columnMapHelper.getColumnValueName("wp_rs", lbInfo.getInt("wp_rs")),
                        columnMapHelper.getColumnValueName("qlty_stat", lbInfo.getInt("qlty_stat"))}));
                }
                // When scrap_type is empty, the message about mo_tpwp_id is raised first, if one
                // exists.
                if (lbInfo.notExistsOrIsEmpty("scrap_type")) {
                    BusinessAssertion.isTrue(f3, messageHelper.getAsFormat("mas.msg.2153", new Object[] {lbInfo.getString("lb_code")}));
                }
                BusinessAssertion.isTrue(f2, checkHelper.getColumnStatNotOptMsg(lbInfo, "lb_code", "scrap_type"));
            }

        }

        // NG扫码，wp_rs,需要做处理
        String wpRsErr = "n";
        if (2 == lbInfo.getInt("wp_rs") || 99 == lbInfo.getInt("wp_rs")) {
            wpRsErr = "y";
        } else {
            if (2 == Integer.parseInt(params.getString("qlty_stat"))) {
                if (0 == lbInfo.getInt("wp_rs")) {
                    wpRsErr = "y";
                }
            } else {
                if (1 == lbInfo.getInt("wp_rs")) {
                    wpRsErr = "y";
                }
            }
        }
        if ("y".equals(wpRsErr)) {
            if (lbInfo.getInt("wp_rs") == 1) {
                lbInfo.setInt("qlty_stat", 2);
            } else {
                lbInfo.setInt("qlty_stat", 3);
            }
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0951", new Object[] {lbInfo.getString("lb_code"),
                columnMapHelper.getColumnValueName("wp_rs", lbInfo.getInt("wp_rs")),
                columnMapHelper.getColumnValueName("qlty_stat", lbInfo.getInt("qlty_stat"))}));
        }

        // 判断批次码是否已经绑托
        if (lbInfo.existsAndNotEmpty("pallet_code") && "y".equals(params.getString("bind_pallet"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0177", new Object[] {lbCode, lbInfo.getString("pallet_code")}));
        }

        // 整单组盘 工单下必须存在
        if ("y".equals(lbInfo.getString("is_cpx_pack"))) {
            String subSql =
                "select a.org_code,a.mo_code,a.lb_code \n" + "from mes_mo_lb a \n" + "where a.org_code=:org_code  and a.lb_code =:lb_code\n";
            DataTable lbs = masterDaoHelper.select(subSql, lbInfo);
            List<DataRowImpl> list =
                lbs.stream().filter(res -> params.getString("mo_code").equals(res.getString("mo_code"))).collect(Collectors.toList());
            if (list.isEmpty()) {
                throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.0032", new Object[] {params.getObject("mo_code"), lbCode, lbInfo.getString("mo_code")}));
            }
        }
        // 3,判断批次是否属于该工单
        else if (!params.getString("mo_code").equals(lbInfo.getString("mo_code"))) {
            throw new BusinessException(
                messageHelper.getAsFormat("mas.msg.0032", new Object[] {params.getObject("mo_code"), lbCode, lbInfo.getString("mo_code")}));
        }

        // 5.如果是NG流程，判断NG批次是否是返工等
        if (3 == Integer.parseInt(params.getString("qlty_stat"))) {
            // 判断是否是NG 判定信息匹配
            if (3 != lbInfo.getInt("ng_judge_type") && 4 != lbInfo.getInt("ng_judge_type")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(lbInfo, "lb_code", "ng_judge_type"));
            }
            // 判断报废分类是否允许
            if (2 == lbInfo.getInt("scrap_type")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(lbInfo, "lb_code", "scrap_type"));
            }
        }

        // 阶别参数mesp0080为1时必须绑托
        int mesp0080 = bsPhasePrmService.getInt(lbInfo.getString("org_code"), lbInfo.getString("phase_code"),
                "mesp0080", false);

        // When mesp0080 is 1 and the caller is not binding a pallet, a lot with an empty
        // pallet_code is rejected.
        if (1 == mesp0080) {
            if ("n".equals(params.getString("bind_pallet")) && lbInfo.existsAndIsEmpty("pallet_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0125", new Object[] {lbInfo.getString("phase_code")}));
            }
        }
        // When exist_lack is "y", a lot whose lbtype_code equals a bs_mo_tpwp new_lbtype_code of
        // the same order is rejected.
        if (lbInfo.existsAndNotEmpty("lbtype_code")) {
            // 校验条码是欠料条码时，不能扫描
            String isTfSql = "select 1 from bs_mo_tpwp x where\n"
                + " x.org_code=:org_code and x.mo_code=:mo_code and x.new_lbtype_code = :lbtype_code\n";
            if ((params.existsAndNotEmpty("exist_lack")) && "y".equals(params.getString("exist_lack"))) {
                if (masterDaoHelper.hasData(isTfSql, lbInfo)) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0952", new Object[] {lbInfo.getString("lb_code")}));
                }
            }
        }

        // new_pallet_code records the pallet this lot will be bound to. saveSinData writes it to
        // mes_mo_sin_lb.pallet_code and into mes_mo_lb.
        if ("y".equals(params.getString("bind_pallet"))) {
            lbInfo.setString("new_pallet_code", params.getString("pallet_code"));
        }

        // TODO 此处暂不判断NG区
        // 判断包装容量是否足够
        if ("y".equals(params.getString("bind_pallet")) && params.notExistsOrIsEmpty("is_check")) {
            BigDecimal lbQty = BigDecimal.ZERO;
            long lpnNum = 0;
            DataRow pallet = null;
            for (int i = showList.size() - 1; i >= 0; i--) {
                DataRow curRow = showList.get(i);
                if ("pallet_code".equals(curRow.getString("sin_data_type"))) {
                    pallet = curRow;
                    break;
                } else {
                    lpnNum++;
                    lbQty = NumberUtils.add(lbQty, curRow.getNumeric("lb_qty"));
                }
            }
            // lpn_unit_type 0 limits quantity: with lpn_pkg_cap 100 and earlier lots of 30 and 50,
            // 20 remain, so a lot of 25 is rejected. Any other type limits the lot count: with cap
            // 3, a fourth lot is rejected. When no pallet row precedes the lot, nothing is
            // checked.
            if (pallet != null && 0 == pallet.getInt("lpn_unit_type")) {
                BigDecimal num1 = NumberUtils.subtract(pallet.getNumeric("lpn_pkg_cap"), lbQty);
                if (NumberUtils.greater(lbInfo.getNumeric("lb_qty"), num1)) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0181",
                        new Object[] {pallet.getString("lpn"), num1, lbInfo.getString("lb_code"), lbInfo.getString("lb_qty")}));
                }
            } else if (pallet != null) {
                if (lpnNum >= pallet.getLong("lpn_pkg_cap")) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0182", new Object[] {pallet.getString("lpn")}));
                }
            }

        }
        // 整单组盘校验
        if ("y".equals(lbInfo.getString("is_cpx_pack"))) {
            String sql = "select 1 from mes_mo_lb where new_lb_code =:lb_code and org_code =:org_code ";
            masterDaoHelper.select(sql, lbInfo);
            if (!masterDaoHelper.hasData(sql, lbInfo)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0290", new Object[] {lbCode}));
            }
        }
        lbInfo.setString("sin_data_type", "lb_code");

        // listRow is only supplied when saveSinDataCheck replays a row, so a lack_qty entered
        // earlier survives revalidation.
        if (listRow != null && listRow.existsAndNotNull("lack_qty")) {
            lbInfo.setNumeric("lack_qty", listRow.getNumeric("lack_qty"));
        }
        // The database row, not params, goes into show_list, so saveSinData later reads the lot's
        // own lb_qty, mo_code, wp_rs, lbtype_code and pallet_code.
        showList.add((DataRowImpl)lbInfo);
        lbMap.put(lbCode, "y");
        params.setObject("lb_list", lbMap);
        params.setObject("show_list", showList);
    }

    /**
     * 校验欠料数量
     * 
     * @param params
     */
    public void checkLackQty(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "lb_code", "mo_code", "lack_qty"}, 3L);

        checkSinLbLackQty(params);
    }

    /**
     * 校验欠料数量
     */
    private void checkSinLbLackQty(DataRow params) {
        DataTable showList;
        if (params.exists("show_list")) {
            showList = params.getObject("show_list", DataTable.class);
        } else {
            showList = new DataTable();
        }



        // The lot row is loaded from mes_mo_lb using the keys in params.
        DataRow lbInfo = checkHelper.checkData("mes_mo_lb", params, 1L);

        // The same lack-barcode rule as the lot scan applies when exist_lack is "y".
        if (lbInfo.existsAndNotEmpty("lbtype_code")) {
            // 校验条码是欠料条码时，不能扫描
            String isTfSql = "select 1 from bs_mo_tpwp x where\n"
                + " x.org_code=:org_code and x.mo_code=:mo_code and x.new_lbtype_code = :lbtype_code\n";
            if ((params.existsAndNotEmpty("exist_lack")) && "y".equals(params.getString("exist_lack"))) {
                if (masterDaoHelper.hasData(isTfSql, lbInfo)) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0952", new Object[] {lbInfo.getString("lb_code")}));
                }
            }
        }

        // 判断数量负数
        checkHelper.checkNumberDataRow(params, "lack_qty", 515L);

        // lack_qty must be strictly less than lb_qty. With lb_qty 10, a lack of 10 is rejected and
        // 9 is accepted.
        if (NumberUtils.greaterEqual(params.getNumeric("lack_qty"), lbInfo.getNumeric("lb_qty"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0902",
                new Object[] {params.getNumeric("lack_qty"), lbInfo.getString("lb_code"), lbInfo.getNumeric("lb_qty")}));
        }

        // Only the first lot row in show_list with this lb_code receives the value. If the lot has
        // not been scanned, the value is not recorded anywhere.
        for (DataRowImpl row : showList.getRows()) {
            if ("lb_code".equals(row.getString("sin_data_type")) && row.getString("lb_code").equals(lbInfo.getString("lb_code"))) {
                row.setNumeric("lack_qty", params.getNumeric("lack_qty"));
                break;
            }
        }
    }

    public void saveSinDataCheck(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "store_code", "mo_code"}, 3L);
        // Saving with no scanned lot is refused.
        if (!params.exists("lb_list")) {
            throw new BusinessException(messageHelper.get("mas.msg.0180"));
        }
        // Running checkMoCode again refreshes the order's product and phase fields and revalidates
        // the store against qlty_stat.
        checkMoCode(params);
        // The rows are copied out before the session keys are removed. Without the removal, the
        // duplicate checks would reject every replayed row.
        DataTable showList = params.getObject("show_list", DataTable.class);
        DataTable listInfo = new DataTable();
        for (int i = 0; i < showList.size(); i++) {
            listInfo.add((DataRowImpl)showList.get(i));
        }
        params.remove("show_list");
        params.remove("lb_list");
        params.remove("pallet_list");

        // Each row is rechecked against current data in its original order, so the pallet capacity
        // checks see the same sequence as during scanning.
        for (int i = 0; i < listInfo.size(); i++) {
            DataRow row = listInfo.get(i);
            if ("pallet_code".equals(row.getString("sin_data_type"))) {
                // Setting pallet_code before checking a pallet makes the lots that follow it
                // receive that pallet as new_pallet_code.
                params.setString("pallet_code", row.getString("lpn"));
                checkSinPalletCode(params, row.getString("lpn"));
            } else if ("lb_code".equals(row.getString("sin_data_type"))) {
                params.setString("lb_code", row.getString("lb_code"));
                // The replayed row is passed as listRow so its lack_qty is copied onto the
                // refreshed lot row.
                checkSinLbCode(params, row.getString("lb_code"), row);
            }
        }
    }


    /**
     * 保存终扫数据
     *
     * @param params
     */
    @MasterTransactional
    public void saveSinData(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "store_code", "mo_code"}, 3L);
        // Both session structures must be present, which saveSinDataCheck leaves behind after its
        // replay.
        checkHelper.checkParams(params, new String[] {"lb_list", "show_list"}, 1L);
        // phase_code is expected in params, where checkMoCode put it. The value is stored as the
        // header's ro_type_code.
        String mesp0102 = bsPhasePrmService.getString(params.getString("org_code"), params.getString("phase_code"), "mesp0102", false);

        // Server date and current user stamp the header.
        Date curDate = masterDaoHelper.getServerDateTime();
        String userCode = requestHelper.getUser().getUserCode();
        // 生成终扫单号
        DataRow code = new DataRowImpl();
        code.setString("org_code", params.getString("org_code"));
        code.setString("dn_rule_code", "MES_MO_SIN_CODE");
        // One generated sin code is shared by the header and every detail row written below.
        String sinCode = bsService.createCode(code);
        // sinQty adds each lot's full lb_qty and lackQtys adds the recorded lacks. The header
        // stores the difference.
        BigDecimal sinQty = BigDecimal.ZERO;
        BigDecimal lackQtys = BigDecimal.ZERO;
        DataTable showList = params.getObject("show_list", DataTable.class);
        for (int i = 0; i < showList.size(); i++) {
            DataRow row2 = showList.get(i);
            if ("lb_code".equals(row2.getString("sin_data_type"))) {
                sinQty = NumberUtils.add(sinQty, row2.getNumeric("lb_qty"));
                // A complex-pack lot becomes one mes_mo_sin_lb row per mes_mo_lb row whose
                // new_lb_code is this lot, with that row's quantity and ext_lb_code pointing back
                // to the packed lot. No lack is applied in this branch.
                if ("y".equals(row2.getString("is_cpx_pack"))) {
                    String lbSql = "select org_code,mo_code,lb_code,new_lb_code,lb_qty,lbtype_code,sku_code,wp_rs \n" + " from mes_mo_lb "
                        + "where new_lb_code =:lb_code and org_code =:org_code ";
                    DataTable lbList = masterDaoHelper.select(lbSql, row2);
                    for (int j = 0; j < lbList.size(); j++) {
                        DataRow lbRow = lbList.get(j);
                        DataRow sinLb = new DataRowImpl();
                        sinLb.setObject("org_code", params.getObject("org_code"));
                        sinLb.setObject("sin_code", sinCode);
                        sinLb.setObject("lb_code", lbRow.getObject("lb_code"));
                        sinLb.setObject("lb_qty", lbRow.getObject("lb_qty"));
                        sinLb.setObject("lbtype_code", lbRow.getObject("lbtype_code"));
                        sinLb.setObject("lb_lpn_type", 1);
                        // sku_code is filled only when the caller supplied prod_sku_code.
                        if (params.existsAndNotEmpty("prod_sku_code")) {
                            sinLb.setObject("sku_code", params.getObject("prod_sku_code"));
                        }
                        sinLb.setObject("wp_rs", lbRow.getObject("wp_rs"));
                        sinLb.setObject("mo_code", lbRow.getObject("mo_code"));
                        if (row2.existsAndNotEmpty("new_pallet_code")) {
                            sinLb.setObject("pallet_code", row2.getObject("new_pallet_code"));
                        }
                        sinLb.setObject("ext_lb_code", row2.getObject("lb_code"));
                        sinLb.setObject("extlb_lpn_type", 1);
                        sinLb.setObject("extlbtype_code", row2.getObject("lbtype_code"));
                        masterDaoHelper.insertTable("mes_mo_sin_lb", sinLb);
                    }
                } else {
                    // An ordinary lot is stored net of its lack. Example: lb_qty 100 with lack 5
                    // stores 95, plus a mes_mo_sin_lb_mas row keeping src_lb_qty 100 and lack_qty
                    // 5.
                    DataRow sinLb = new DataRowImpl();
                    sinLb.setObject("org_code", params.getObject("org_code"));
                    sinLb.setObject("sin_code", sinCode);
                    sinLb.setObject("lb_code", row2.getObject("lb_code"));
                    BigDecimal lackQty = BigDecimal.ZERO;
                    if (row2.existsAndNotNull("lack_qty")) {
                        lackQty = row2.getNumeric("lack_qty");
                        lackQtys = NumberUtils.add(lackQtys, row2.getNumeric("lack_qty"));
                    }
                    sinLb.setObject("lb_qty", NumberUtils.subtract(row2.getNumeric("lb_qty"), lackQty));
                    sinLb.setObject("lbtype_code", row2.getObject("lbtype_code"));
                    sinLb.setObject("lb_lpn_type", 1);
                    if (params.existsAndNotEmpty("prod_sku_code")) {
                        sinLb.setObject("sku_code", params.getObject("prod_sku_code"));
                    }
                    sinLb.setObject("wp_rs", row2.getObject("wp_rs"));
                    sinLb.setObject("mo_code", row2.getObject("mo_code"));
                    if (row2.existsAndNotEmpty("new_pallet_code")) {
                        sinLb.setObject("pallet_code", row2.getObject("new_pallet_code"));
                    }
                    masterDaoHelper.insertTable("mes_mo_sin_lb", sinLb);
                    // 记录欠料数量
                    if (NumberUtils.greater(lackQty, BigDecimal.ZERO)) {
                        DataRow sinLbMas = new DataRowImpl();
                        sinLbMas.setObject("org_code", params.getObject("org_code"));
                        sinLbMas.setObject("sin_code", sinCode);
                        sinLbMas.setObject("mo_code", row2.getObject("mo_code"));
                        sinLbMas.setObject("lb_code", row2.getObject("lb_code"));
                        sinLbMas.setObject("src_lb_qty", row2.getNumeric("lb_qty"));
                        sinLbMas.setObject("lack_qty", lackQty);
                        masterDaoHelper.insertTable("mes_mo_sin_lb_mas", sinLbMas);
                    }
                }
                // 更新批次绑定的托盘
                if (row2.existsAndNotEmpty("new_pallet_code")) {
                    // The lot's mes_mo_lb row receives its new pallet. The old_-prefixed values
                    // carry the lot's keys and its pallet_code as read during scanning.
                    DataRow moLb = new DataRowImpl();
                    moLb.setObject("old_org_code", params.getObject("org_code"));
                    moLb.setObject("old_mo_code", row2.getObject("mo_code"));
                    moLb.setObject("old_lb_code", row2.getObject("lb_code"));
                    moLb.setObject("pallet_code", row2.getObject("new_pallet_code"));
                    moLb.setObject("old_pallet_code", row2.getObject("pallet_code"));
                    masterDaoHelper.updateTable("mes_mo_lb", moLb);
                }
            } else if ("pallet_code".equals(row2.getString("sin_data_type"))) {
                // Each scanned pallet is flagged is_lpn_used "y" in bs_lpn_reg, with its
                // is_lpn_used as read during scanning passed as old_is_lpn_used.
                DataRow upRow = new DataRowImpl();
                upRow.setObject("old_org_code", row2.getObject("org_code"));
                upRow.setObject("old_lpn", row2.getObject("lpn"));
                upRow.setObject("is_lpn_used", "y");
                upRow.setObject("old_is_lpn_used", row2.getObject("is_lpn_used"));
                masterDaoHelper.updateTable("bs_lpn_reg", upRow);
            }
        }
        DataRow sinInfo = new DataRowImpl();
        sinInfo.setObject("org_code", params.getObject("org_code"));
        sinInfo.setObject("sin_code", sinCode);
        sinInfo.setObject("mo_code", params.getObject("mo_code"));
        sinInfo.setObject("sin_user", userCode);
        sinInfo.setObject("sin_date", curDate);
        // Example: lots of 100 and 50 with a lack of 5 give sin_lb_qty 145.
        sinInfo.setObject("sin_lb_qty", sinQty);
        if (NumberUtils.greater(lackQtys, BigDecimal.ZERO)) {
            sinInfo.setObject("sin_lb_qty", NumberUtils.subtract(sinQty, lackQtys));
        }
        sinInfo.setObject("ro_type_code", mesp0102);
        sinInfo.setObject("store_code", params.getObject("store_code"));
        sinInfo.setObject("sin_stat", 1);
        if (params.existsAndNotEmpty("prod_sku_code")) {
            sinInfo.setObject("prod_sku_code", params.getString("prod_sku_code"));
        }
        masterDaoHelper.insertTable("mes_mo_sin", sinInfo);
        // The new sin code is returned to the caller through params.
        params.setString("sin_code", sinCode);
    }

    public DataRow selectMoInfoByLbCode(DataRow params) {
        // This is the same newest-row lookup used by the lot check, but without the order join.
        String lbSql = "select a.*,c.lb_is_out,c.lb_code mas_lb_code,c.scrap_type \n"
            + "from mes_mo_lb a \n" + "left join mes_mo_lb_mas c\n"
            + "on a.mo_code = c.mo_code and a.lb_code  =c.lb_code and a.org_code = c.org_code\n"
            + "where a.org_code=:org_code  and a.lb_code =:lb_code\n" + "and a.created_date = (\n" + "select max(created_date)\n"
            + "from mes_mo_lb where org_code=a.org_code  and lb_code =a.lb_code)";
        DataRow lbInfo = masterDaoHelper.selectOne(lbSql, params);

        if (lbInfo == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[] {"lb_code", "org_code"}));
        }
        // lbInfo itself serves as params for checkSinLbCode, so the order match compares the lot
        // with its own mo_code. is_check "y" skips the pallet capacity check, and lb_list and
        // show_list end up on the returned row.
        lbInfo.setString("qlty_stat", params.getString("qlty_stat"));
        lbInfo.setString("bind_pallet", params.getString("bind_pallet"));
        lbInfo.setString("is_check", "y");
        checkSinLbCode(lbInfo, lbInfo.getString("lb_code"), null);
        DataRow wpParams = new DataRowImpl();
        wpParams.setString("model_code", "bs_mo");
        wpParams.setLong("check_type", 1L);
        wpParams.setString("mo_code", lbInfo.getString("mo_code"));
        wpParams.setString("org_code", lbInfo.getString("org_code"));
        // The lot's order is loaded. An order with mo_stat 1, a cancelled order or an order marked
        // over is refused.
        DataRow moRow = checkHelper.checkData(wpParams);

        // 工单状态为1时不允许入库
        if (1 == moRow.getInt("mo_stat")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0236",
                new Object[] {params.getString("lb_code"), moRow.getString("mo_code"), columnMapHelper.getColumnValueName("mo_stat", moRow.getInt("mo_stat"))}));
        }
        if ("y".equals(moRow.getString("is_cancel"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0237", new Object[] {params.getString("lb_code"), moRow.getString("mo_code")}));
        }
        if ("y".equals(moRow.getString("is_over"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0238", new Object[] {params.getString("lb_code"), moRow.getString("mo_code")}));
        }

        // The order's product is looked up as a material, and only mg_type 1 is accepted.
        moRow.setString("mtrl_code", moRow.getString("prod_code"));
        DataRow mtrlDataRow = checkHelper.checkData("bs_mtrl", moRow, 9L);
        if (1 != mtrlDataRow.getInt("mg_type")) {
            String sql1 = checkHelper.getColumnNameAndValue(moRow, "mo_code");
            String sql2 = checkHelper.getColumnNameAndValue(moRow, "prod_code");
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0319", new Object[] {sql1, sql2, messageHelper.getColumn("mg_type"),
                columnMapHelper.getColumnValueName("mg_type", mtrlDataRow.getInt("mg_type"))}));
        }

        return lbInfo;
    }

    /**
     * 判断是否启用sku
     * 
     * @param params
     */
    public DataRow checkSku(DataRow params, DataRow result) {
        // The result row is filled and returned; params also receives prod_code, which the SKU
        // query below binds.
        checkHelper.checkParams(params, new String[] {"org_code", "mo_code"}, 3L);
        DataRow bsMo = checkHelper.checkData("bs_mo", params, 1L);
        params.setString("prod_code", bsMo.getString("prod_code"));
        result.setString("prod_code", bsMo.getString("prod_code"));

        DataRow prodRow = checkHelper.checkData("vi_bs_prod", bsMo, 1L);
        // A product not using SKUs makes the SKU field read-only and leaves is_require unset.
        // Otherwise is_require is "y" only when a valid SKU exists for the product whose type has
        // sku_type_spcl other than 2.
        if ("n".equals(prodRow.getString("is_use_sku"))) {
            result.setString("is_readonly", "y");
        } else {
            result.setString("is_readonly", "n");

            String sql = "select 1\n" + "from bs_mtrl_sku_hd\n"
                + "left join bs_mtrl_sku_dt on bs_mtrl_sku_hd.org_code = bs_mtrl_sku_dt.org_code and bs_mtrl_sku_hd.sku_code = bs_mtrl_sku_dt.sku_code and bs_mtrl_sku_hd.mtrl_code = bs_mtrl_sku_dt.mtrl_code\n"
                + "left join bs_sku_type_hd on bs_mtrl_sku_dt.org_code = bs_sku_type_hd.org_code and bs_mtrl_sku_dt.sku_type_code = bs_sku_type_hd.sku_type_code\n"
                + "left join ims_org on bs_mtrl_sku_hd.org_code = ims_org.org_code\n"
                + "where bs_mtrl_sku_hd.org_code=:org_code and bs_mtrl_sku_hd.mtrl_code=:prod_code\n"
                + "and bs_mtrl_sku_hd.is_valid='y' and bs_sku_type_hd.sku_type_spcl<>2\n";

            DataRow dataRow = masterDaoHelper.selectOne(sql, params);
            if (dataRow != null) {
                result.setString("is_require", "y");
            } else {
                result.setString("is_require", "n");
            }
        }
        return result;
    }

}
