/*
 * Chooses unbound material boxes (LPNs) on online storage locations for an SMT order and tags the
 * first chosen box with a production line for its storage device. smtGetLpnWithSwhForLD finds the
 * order's scheduled line and asks getMoGrps which orders may share material. It passes that list
 * to getTempTable, which calls getEarliestCreatedDate to set the lower bound of its out-date
 * window. The candidates are reordered so rows at the requested machine position come first, then
 * screened against the order's material-location SKUs. In amesp0003 mode 1 a partly used box, or
 * else the first candidate, is appended. getBsMtrlBatch serves getMoGrps with material lookups
 * split into chunks.
 */
package com.renvevex.ims.common.service.smt.materialmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class SmtOnlineStoreService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Smt库位料箱绑定(给锭用)
     *
     * DataRow-input:
     * 全局参数-aorg_code:组织代码
     * 全局参数-amo_code：生产制令单
     * 全局参数-apos_type：绑定料箱位置类型
     * 全局参数-amtrl_codes：物料列表
     * 全局参数-amesp0003：上料计划生成时带的参数
     * 局部参数-adev_code：机台编码(非必须)
     * 局部参数-asub_code：机台区(非必须)
     * 局部参数-apos_code：机台位置(非必须)
     */
    public DataRow smtGetLpnWithSwhForLD(DataRow params) {
        // The five global parameters are required. The machine position fields below are optional
        // and default to empty strings, so a missing position concatenates to "" in the matching
        // predicates.
        checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code", "apos_type", "amtrl_codes", "amesp0003"},
                7L);
        String orgCode = params.getString("aorg_code");
        String moCode = params.getString("amo_code");
        int posType = params.getInt("apos_type");
        // Unchecked cast of the raw List: the codes are bound straight into the SQL "in" lists, so
        // each element must be a material code string.
        List<String> mtrlCodeList = params.getObject("amtrl_codes", List.class);
        int mesp0003 = params.getInt("amesp0003");
        String devCode = params.exists("adev_code") ? params.getString("adev_code") : "";
        String subCode = params.exists("asub_code") ? params.getString("asub_code") : "";
        String posCode = params.exists("apos_code") ? params.getString("apos_code") : "";

        DataRow resultRow = DataRowImpl.create();
        DataTable dsLocBindTable = new DataTable();

        DataRow p = DataRowImpl.create();
        // Reads the production line the order is scheduled on. It is used at the end to rank the
        // storage device's lines, and if it is absent the whole call fails in the else branch.
        String getPlSql = "select pl_code from bs_mo_sched \n" +
                " where org_code=:org_code and mo_code=:mo_code \n";
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow tmpBsMoSchedRow = masterDaoHelper.selectOne(getPlSql, p);
        // A missing schedule row and an empty pl_code are handled the same way: both go to the
        // BusinessException below.
        if (null != tmpBsMoSchedRow && !tmpBsMoSchedRow.notExistsOrIsEmpty("pl_code")) {
            String aplCode = tmpBsMoSchedRow.getString("pl_code");
            // Loads the material locations planned for this order, restricted to the requested
            // materials. The rows give the allowed mtrl_code and sku_code pairs and the main_code
            // used to fetch the SKU tag.
            String getSkuSql = "select mtrl_code ,dev_code ,sub_code ,pos_code ,sku_code ,main_code \n" +
                    " from bs_mo_mtrlloc \n"
                    + " where org_code=:org_code \n" + " and mo_code=:mo_code \n" + " and mtrl_code in (:mtrl_codes)";
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("mtrl_codes", mtrlCodeList);
            DataTable dsSkuTable = masterDaoHelper.select(getSkuSql, p);

            p.clear();
            // getMoGrps expects unprefixed keys, so the "a" prefix is stripped from these three
            // parameters and the rest of params is carried along unchanged.
            p.addAll(BsUtils.removeColumnCodePrefixA(params, new String[]{"org_code", "mtrl_codes", "mo_code"}));
            List<String> moCodeArrList = getMoGrps(p);
            // Candidate boxes for the whole order group. The SQL has no ORDER BY, so the sorting
            // below is the only ordering the later steps depend on.
            DataTable dsTempTable = getTempTable(orgCode, mtrlCodeList, moCodeArrList);

            // Position types 1 and 3 match on the full dev+sub+pos string. A stable split keeps
            // the database order inside each half. Example: request D1/S1/P1 gives the key
            // "D1S1P1", so rows at that exact slot come first and every other row follows.
            if (posType == 1 || posType == 3) {
                String tmpStr = devCode + subCode + posCode;
                Predicate<DataRow> tmpPre = x -> StringUtils.equals(tmpStr,
                        getCol(x, "dev_code") + getCol(x, "sub_code") + getCol(x, "pos_code"));
                List<DataRowImpl> tmpHeadRowList = dsTempTable.stream().filter(tmpPre).collect(Collectors.toList());
                List<DataRowImpl> tmpTailRowList = dsTempTable.stream().filter(tmpPre.negate())
                        .collect(Collectors.toList());
                dsTempTable.clear();
                dsTempTable.addRows(tmpHeadRowList);
                dsTempTable.addRows(tmpTailRowList);
            }
            // Position type 2 matches on the machine code alone. Rows on the requested machine
            // move to the front, and nothing is removed. Other type values leave the order
            // unchanged.
            if (posType == 2) {
                Predicate<DataRow> tmpPre = x -> StringUtils.equals(devCode, getCol(x, "dev_code"));
                List<DataRowImpl> tmpHeadRowList = dsTempTable.stream().filter(tmpPre).collect(Collectors.toList());
                List<DataRowImpl> tmpTailRowList = dsTempTable.stream().filter(tmpPre.negate())
                        .collect(Collectors.toList());
                dsTempTable.clear();
                dsTempTable.addRows(tmpHeadRowList);
                dsTempTable.addRows(tmpTailRowList);
            }

            Map<String, Integer> arrMap = new HashMap<>();
            // Unlike the candidate table, the SKU table is filtered rather than reordered. Only
            // the planned locations at the requested slot, or on the requested machine for type 2,
            // remain as the source of allowed SKUs.
            if (posType == 1 || posType == 3) {
                String tmpStr = devCode + subCode + posCode;
                Predicate<DataRow> tmpPre = x -> StringUtils.equals(tmpStr,
                        getCol(x, "dev_code") + getCol(x, "sub_code") + getCol(x, "pos_code"));
                List<DataRowImpl> tmpList = dsSkuTable.stream().filter(tmpPre).collect(Collectors.toList());
                dsSkuTable.clear();
                dsSkuTable.addRows(tmpList);
            }
            if (posType == 2) {
                Predicate<DataRow> tmpPre = x -> StringUtils.equals(devCode, getCol(x, "dev_code"));
                List<DataRowImpl> tmpList = dsSkuTable.stream().filter(tmpPre).collect(Collectors.toList());
                dsSkuTable.clear();
                dsSkuTable.addRows(tmpList);
            }
            // The first remaining planned location supplies the main_code. It stays "" when no
            // location matched, and that empty key is still used for the tag lookup and the cache.
            String aKey = "";
            if (dsSkuTable.isNotEmpty()) {
                aKey = dsSkuTable.get(0).getString("main_code");
            }
            // Keys join material and SKU codes with no separator. A candidate passes the SKU check
            // when its mtrl_code plus lpn_sku_code equals one of these keys.
            Set<String> dsSkuMtrlAndSkuCodeSet = dsSkuTable.stream()
                    .map(x -> x.getString("mtrl_code") + x.getString("sku_code")).collect(Collectors.toSet());

            List<DataRowImpl> dsTempRowList = dsTempTable.getRows();
            for (DataRowImpl dsTempRow : dsTempRowList) {
                String isUseSku = dsTempRow.getString("is_use_sku");
                // In mode 0, a material that does not use SKUs needs no screening. The first
                // candidate is taken and the loop stops.
                if ("n".equals(isUseSku) && 0 == mesp0003) {
                    dsLocBindTable.add(dsTempRow);
                    break;
                }
                // aKey does not change inside the loop, so arrMap holds at most one entry.
                // mesGetCrtSkuTag runs at most once per call, using the mtrl_code of the first row
                // that reaches this point.
                if (!arrMap.containsKey(aKey)) {
                    p.clear();
                    p.setObject("org_code", orgCode);
                    p.setObject("mo_code", moCode);
                    p.setObject("mtrl_code", dsTempRow.getString("mtrl_code"));
                    p.setObject("main_code", aKey);
                    DataRow skuTagResult = mesUpperFeedCommonService.mesGetCrtSkuTag(p);
                    int skuTag = skuTagResult.getInt("tag");
                    arrMap.put(aKey, skuTag);
                }

                int atag = arrMap.get(aKey).intValue();
                String dsTempMtrlAndSkuCode = dsTempRow.getString("mtrl_code") + dsTempRow.getString("lpn_sku_code");

                // Tag 1 means the SKU must match the plan. A box whose material and SKU pair is
                // not among the planned pairs is flagged for removal, and any other tag lets every
                // box through.
                if (atag == 1 && !dsSkuMtrlAndSkuCodeSet.contains(dsTempMtrlAndSkuCode)) {
                    dsTempRow.setObject("is_del_flg", "y");
                } else {
                    // In mode 0 the first box that passes stops the loop. Rows after it are never
                    // checked and so are never flagged. In mode 1 the loop flags every row.
                    if (0 == mesp0003) {
                        dsLocBindTable.add(dsTempRow);
                        break;
                    }

                }

            }

            // Replaces whatever the loop added with every candidate row that carries no
            // is_del_flg, in the sorted order.
            List<DataRowImpl> tmpUnDelRowList = dsTempTable.stream().filter(x -> x.notExists("is_del_flg"))
                    .collect(Collectors.toList());
            dsLocBindTable.clear();
            dsLocBindTable.addRows(tmpUnDelRowList);

            // Mode 1 prefers a box that has already been opened. The search runs over the full
            // candidate table, including flagged rows, and the row found is appended after the
            // unflagged rows.
            if (1 == mesp0003 && dsTempTable.isNotEmpty()) {
                List<DataRowImpl> subDsTempRowList = new ArrayList<>();
                // bsp061 chooses the reference quantity. Value 1 uses the pack quantity and skips
                // rows with no pack quantity, value 2 uses the initial LPN quantity, and value 3
                // uses the pack quantity when it is positive and otherwise the initial quantity.
                // Example, value 3: pack_qty 0, init_lqty 100, remain_qty 40 counts as opened.
                int bsp061Val = bsOrgPrmService.getInt(orgCode, "bsp061", true);
                if (1 == bsp061Val) {
                    Predicate<DataRow> tmpPre = x -> NumberUtils.greater(x.getNumeric("pack_qty"), 0)
                            && NumberUtils.notEqual(x.getNumeric("remain_qty"), x.getNumeric("pack_qty"));
                    subDsTempRowList = dsTempTable.stream().filter(tmpPre).collect(Collectors.toList());
                }
                if (2 == bsp061Val) {
                    Predicate<DataRow> tmpPre = x -> NumberUtils.notEqual(x.getNumeric("remain_qty"),
                            x.getNumeric("init_lqty"));
                    subDsTempRowList = dsTempTable.stream().filter(tmpPre).collect(Collectors.toList());
                }
                if (3 == bsp061Val) {
                    Predicate<DataRow> tmpPre = x -> {
                        BigDecimal tmp = null;
                        if (NumberUtils.greater(x.getNumeric("pack_qty"), 0)) {
                            tmp = x.getNumeric("pack_qty");
                        } else {
                            tmp = x.getNumeric("init_lqty");
                        }
                        return NumberUtils.notEqual(x.getNumeric("remain_qty"), tmp);
                    };
                    subDsTempRowList = dsTempTable.stream().filter(tmpPre).collect(Collectors.toList());
                }
                // If no box is opened, or bsp061 is some other value so the list stays empty, the
                // first sorted candidate is appended instead.
                if (!CollectionUtils.isEmpty(subDsTempRowList)) {
                    dsLocBindTable.add(subDsTempRowList.get(0));
                } else {
                    dsLocBindTable.add((DataRowImpl) dsTempTable.get(0));
                }
            }
            if (dsLocBindTable.isNotEmpty()) {
                // A storage device can serve several lines. Sorting puts the order's own line
                // first. Example: if the device maps to P2 and P1 and the order runs on P1, P1 is
                // picked, and with no such mapping the first line returned is used.
                String sql = "select pl_code  \n" + " from bs_pl_swh \n"
                        + " where org_code=:org_code and swh_dev_code=:swh_dev_code \n"
                        + " order by case when pl_code=:pl_code then 0 else 1 end \n";
                p.clear();
                p.setObject("org_code", orgCode);
                p.setObject("swh_dev_code", dsLocBindTable.get(0).getString("swh_dev_code"));
                p.setObject("pl_code", aplCode);
                DataRow dsSwhPlRow = masterDaoHelper.selectOne(sql, p);
                // Only the first row of the result is given swh_pl_code. The other rows keep the
                // null placeholder from the candidate query.
                if (null != dsSwhPlRow) {
                    dsLocBindTable.get(0).setObject("swh_pl_code", dsSwhPlRow.getObject("pl_code"));
                }
            }
            resultRow.setObject("ds_loc_bind_table", dsLocBindTable);
        } else {
            // No production line is scheduled for the order, so the call fails with a
            // BusinessException whose message messageHelper builds from moCode and the pl_code
            // column label.
            String plCodeMsg = messageHelper.getColumn("pl_code");
            String errMsg = messageHelper.getAsFormat(moCode, new Object[]{plCodeMsg});
            throw new BusinessException(errMsg);
        }
        return resultRow;
    }

    /**
     * Reads a column as a string with "" as the default, so concatenated position keys stay
     * comparable when a column is absent.
     */
    private String getCol(DataRow x, String column) {
        return DataRowUtils.getStringOrDef(x, column, "");
    }

    private DataTable getTempTable(String orgCode, List<String> mtrlCodeList, List<String> moCodeArrList) {
        // The date window starts one day before the earliest creation date in the order group and
        // ends one day after the current server time.
        Date earliestDate = getEarliestCreatedDate(orgCode, moCodeArrList);
        // First branch: boxes issued to an order in the group (lpn_mp_stat 1) with their current
        // line and position. They must not be bound, must sit on an online location with status 0
        // or 1, must have been issued inside the date window, and must have no queued
        // storage-device task of type 10 with status 0 to 2.
        String getDsTmpSql = "select c.onlineloc_code ,c.swh_dev_code ,c.swh_area ,c.swh_devlayer_no ,c.swh_loc_no ,c.swh_loc_layer ,\n"
                + " c.swh_dev_side ,c.specs_code ,b.mn_inc ,b.lpn,b.lpn_id ,b.mn_out_date ,b.mtrl_code ,b.mn_code ,\n"
                + " b.pl_code ,b.dev_code ,b.sub_code ,b.pos_code ,b.wu_code ,b.remain_qty ,b.is_rcv ,b.lpn_mp_stat ,\n"
                + " d.pack_qty ,e.init_lqty ,d.is_use_sku ,d.mtrl_desc ,e.sku_code lpn_sku_code ,null swh_pl_code \n" + " from bs_mn_lpn_loc a \n"
                + " inner join bs_mn_lpn b on a.mn_inc=b.mn_inc \n"
                + " inner join bs_online_mtrlloc c on a.org_code=c.org_code and a.onlineloc_code=c.onlineloc_code \n"
                + " inner join bs_mtrl d on b.org_code=d.org_code and b.mtrl_code=d.mtrl_code \n"
                + " inner join bs_lpn_stock e on b.lpn_id=e.lpn_id \n" + " where c.org_code=:org_code \n"
                + " and c.onlineloc_stat in (0,1) \n" + " and b.mn_code in (:mo_arr) and b.lpn_mp_stat=1 \n"
                + " and b.is_bind=:is_bind and b.mtrl_code in (:mtrl_codes) \n"
                + " and b.mn_out_date between :earliest_date and :tomorrow \n"
                + " and not exists( select 1 from wms_swh_queue x where a.org_code=x.org_code and e.lpn_id=x.lpn_id \n"
                + " and x.queue_status in (0,1,2) and x.swh_op_type=10) \n";
        // Second branch: boxes with lpn_mp_stat 6 are matched on mn_code_t, and the *_t line and
        // position columns are aliased to the normal names so the rows share one shape. This
        // branch has no date window. The null swh_pl_code column is a slot filled in later.
        getDsTmpSql +=  " union all \n"
                + " select c.onlineloc_code ,c.swh_dev_code ,c.swh_area ,c.swh_devlayer_no ,c.swh_loc_no ,c.swh_loc_layer , \n"
                + " c.swh_dev_side ,c.specs_code ,b.mn_inc ,b.lpn ,b.lpn_id ,b.mn_out_date ,b.mtrl_code ,b.mn_code ,\n"
                + " b.pl_code_t pl_code ,b.dev_code_t dev_code ,b.sub_code_t sub_code ,b.pos_code_t pos_code ,b.wu_code_t wu_code ,b.remain_qty ,\n"
                + " b.is_rcv ,b.lpn_mp_stat ,d.pack_qty ,e.init_lqty,d.is_use_sku ,d.mtrl_desc ,e.sku_code lpn_sku_code ,null swh_pl_code \n"
                + " from bs_mn_lpn_loc a \n"
                + " inner join bs_mn_lpn b on a.mn_inc=b.mn_inc \n"
                + " inner join bs_online_mtrlloc c on a.org_code=c.org_code and a.onlineloc_code=c.onlineloc_code \n"
                + " inner join bs_mtrl d on b.org_code=d.org_code and b.mtrl_code=d.mtrl_code \n"
                + " inner join bs_lpn_stock e on b.lpn_id =e.lpn_id \n" + " where c.org_code=:org_code \n"
                + " and c.onlineloc_stat in (0,1) \n" + " and b.is_bind=:is_bind \n"
                + " and b.mn_code_t in (:mo_arr) and b.lpn_mp_stat=6 \n"
                + " and b.mtrl_code in (:mtrl_codes) \n"
                + " and not exists(select 1 from wms_swh_queue x where a.org_code=x.org_code and e.lpn_id=x.lpn_id \n"
                + " and x.queue_status in (0,1,2) and x.swh_op_type=10) \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        // Both branches bind the same parameters. "n" restricts both to boxes that are not yet
        // bound.
        p.setObject("is_bind", "n");
        p.setObject("mo_arr", moCodeArrList);
        p.setObject("mtrl_codes", mtrlCodeList);
        p.setObject("earliest_date", CoreUtils.beforeOfDay(earliestDate, 1));
        p.setObject("tomorrow", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dsTempTable = masterDaoHelper.select(getDsTmpSql, p);
        return dsTempTable;

    }


    private List<String> getMoGrps(DataRow params) {
        // The order row and the first material row are loaded through checkHelper.checkData.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_codes", "mo_code"}, 7L);
        String orgCode = params.getString("org_code");
        List<String> mtrlCodes = params.getObject("mtrl_codes", List.class);
        String moCode = params.getString("mo_code");
        List<String> moArr = new ArrayList<>();

        DataRow p = DataRowImpl.create();
        p.clear();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 7L);
        String phaseCode = bsMoRow.getString("phase_code");
        // bsp0001 is a phase-level parameter. It chooses which quantity column, tn_qty or
        // tn_qty_s, counts as open demand in the group query.
        int bsp0001Val = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        // An order with no group, or a first material whose mtrl_spcl is not 1, gets only itself
        // back.
        if (bsMoRow.notExistsOrIsEmpty("mo_grp")) {
            moArr.add(moCode);
        } else {
            // Only the first requested material decides whether the group lookup runs, so callers
            // should put the material that matters first.
            String mtrlCode = mtrlCodes.get(0);
            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mtrl_code", mtrlCode);
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 7L);
            int mtrlSpcl = bsMtrlRow.getInt("mtrl_spcl");
            if (1 != mtrlSpcl) {
                moArr.add(moCode);
            } else {
                String getDsMnSql = "";
                // For bsp0001 0, each (order, main_code) pair in the same group, not cancelled and
                // not finished, that has open tn_qty on a requested material is counted across all
                // of its open material lines under that main_code, not only the requested ones.
                if (bsp0001Val == 0) {
                    getDsMnSql = "with tmp_main as ( select org_code ,mn_code ,\n"
                            + " main_code from bs_mn_mtrl a where org_code=:org_code and exists(select 1 \n"
                            + " from bs_mo x where a.org_code=x.org_code and a.mn_code=x.mo_code and \n"
                            + " x.is_cancel=:is_cancel and x.is_over=:is_over and x.mo_grp=:mo_grp) and \n"
                            + " mtrl_code in (:mtrl_codes) and tn_qty>0 group by org_code,mn_code,main_code) \n"
                            + " select a.mn_code mo_code,a.main_code,count(1) cn ,max(not_merge)not_merge \n"
                            + " from bs_mn_mtrl a inner join tmp_main b on a.org_code=b.org_code and \n"
                            + " a.mn_code=b.mn_code and a.main_code=b.main_code \n"
                            + " where tn_qty>0 group by a.mn_code,a.main_code \n";
                } else {
                    // For any other bsp0001 value, cn is fixed at 1, so only not_merge can exclude
                    // an order. Open demand here is tn_qty_s.
                    getDsMnSql = "with tmp_main as ( select org_code ,mn_code , \n"
                            + " main_code from bs_mn_mtrl a where org_code=:org_code and exists (select 1 \n"
                            + " from bs_mo x where a.org_code=x.org_code and a.mn_code=x.mo_code and \n"
                            + " x.is_cancel=:is_cancel and x.is_over=:is_over and x.mo_grp=:mo_grp) and \n"
                            + " mtrl_code in (:mtrl_codes) and tn_qty_s>0 group by org_code ,mn_code ,main_code \n"
                            + " ) select a.mn_code mo_code ,a.main_code ,1 cn ,max(not_merge) not_merge \n"
                            + " from bs_mn_mtrl a inner join tmp_main b on a.org_code=b.org_code and \n"
                            + " a.mn_code=b.mn_code and a.main_code=b.main_code where tn_qty_s>0 group by \n"
                            + " a.mn_code,a.main_code \n";
                }
                p.clear();
                p.setObject("org_code", orgCode);
                p.setObject("is_cancel", "n");
                p.setObject("is_over", "n");
                p.setObject("mo_grp", bsMoRow.getString("mo_grp"));
                p.setObject("mtrl_codes", mtrlCodes);
                DataTable dsMnTable = masterDaoHelper.select(getDsMnSql, p);
                // Drops pairs with more than one open material line or with not_merge 'y'.
                // Example, bsp0001 0: an order whose main_code has two lines with tn_qty greater
                // than 0 has cn 2 and is excluded.
                Predicate<DataRow> tmpPre = x -> NumberUtils.greater(x.getNumeric("cn"), 1)
                        || "y".equals(x.getString("not_merge"));
                List<DataRowImpl> tmpList = dsMnTable.stream().filter(tmpPre.negate()).collect(Collectors.toList());
                dsMnTable.clear();
                dsMnTable.addRows(tmpList);

                // The group is used only if the requesting order passed the filter itself.
                // Otherwise the list ends up holding just moCode.
                boolean anyEqMoCode = dsMnTable.stream().anyMatch(x -> moCode.equals(x.getString("mo_code")));
                if (anyEqMoCode) {
                    Set<String> mnCodeSet = dsMnTable.stream().map(x -> x.getString("mo_code"))
                            .collect(Collectors.toSet());
                    List<DataRow> bsMtrlRowList = getBsMtrlBatch(orgCode, mtrlCodes);
                    boolean anyIsUseSku = bsMtrlRowList.stream()
                            .anyMatch(x -> "y".equals(x.getString("is_use_sku")));
                    // If any requested material uses SKUs, orders that plan a positive SKU
                    // quantity on a SKU type with sku_type_spcl 2 are removed from the group.
                    if (anyIsUseSku) {
                        String getDsWkSql = "select distinct a.mn_code \n" + " from bs_mn_opts a \n"
                                + " inner join bs_mtrl_sku_dt b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code and a.sku_code=b.sku_code \n"
                                + " inner join bs_sku_type_hd c on a.org_code=c.org_code and b.sku_type_code=c.sku_type_code \n"
                                + " where a.org_code=:org_code \n" + " and a.mn_code in (:distinct_dsmn_mo_code) \n"
                                + " and a.mtrl_code in (:mtrl_codes) and a.sku_mn_qty>0 \n"
                                + " and c.sku_type_spcl=2 \n";
                        p.clear();
                        p.setObject("org_code", orgCode);
                        p.setObject("distinct_dsmn_mo_code", new ArrayList<>(mnCodeSet));
                        p.setObject("mtrl_codes", mtrlCodes);
                        DataTable dsWkTable = masterDaoHelper.select(getDsWkSql, p);
                        Set<String> dsWkMoCodeSet = dsWkTable.stream().map(x -> x.getString("mn_code"))
                                .collect(Collectors.toSet());
                        List<DataRowImpl> notInDsWkDsMnRowList = dsMnTable.stream()
                                .filter(x -> !dsWkMoCodeSet.contains(x.getString("mo_code")))
                                .collect(Collectors.toList());
                        dsMnTable.clear();
                        dsMnTable.addRows(notInDsWkDsMnRowList);
                    }
                    // The codes come from a Set, so there are no duplicates and their order is
                    // unspecified. moCode need not be first.
                    Set<String> tmpMnCodeSet = dsMnTable.stream().map(x -> x.getString("mo_code"))
                            .collect(Collectors.toSet());
                    moArr.addAll(tmpMnCodeSet);
                }
                // moCode is always in the result, even when the SKU filter removed it. The
                // contains check prevents a second copy.
                if (!moArr.contains(moCode)) {
                    moArr.add(moCode);
                }
            }
        }
        return moArr;
    }

    private Date getEarliestCreatedDate(String orgCode, List<String> moCodeArrList) {
        // Sorted ascending so the first row is the oldest creation date. getMoGrps has already
        // looked up the order's bs_mo row and always includes it in the list, so at least one row
        // is expected.
        String sql = "select created_date \n" + " from bs_mo \n"
                + " where org_code=:org_code and mo_code in (:mo_codes) \n" + " order by created_date \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_codes", moCodeArrList);
        DataRow firstDateRow = masterDaoHelper.selectOne(sql, p);
        return firstDateRow.getDate("created_date");
    }

    /**
     * Loads material rows in segments of at most 500 codes per query.
     */
    private List<DataRow> getBsMtrlBatch(String orgCode, List<String> mtrlCodeList) {
        // With an empty input no query runs and an empty list is returned.
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select org_code ,mtrl_code ,mtrl_name ,mtrl_desc ,mtrl_spcl ,is_use_sku \n"
                + " from bs_mtrl \n" + " where org_code =:org_code and mtrl_code in (:mtrl_code_list)";
        int segIndex = 0;
        List<String> tmpMtrlCodeList = new ArrayList<>();
        for (int i = 0; i < mtrlCodeList.size(); i++) {
            tmpMtrlCodeList.add(mtrlCodeList.get(i));
            // A batch is sent when it reaches 500 codes or at the last element. Example: 1201
            // codes run as queries of 500, 500 and 201.
            if (++segIndex >= 500 || i >= mtrlCodeList.size() - 1) {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("mtrl_code_list", tmpMtrlCodeList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    resultList.addAll(tmpTable.getRows());
                }
                // The same list object is reused, so it is cleared only after the query has
                // returned its rows.
                tmpMtrlCodeList.clear();
                segIndex = 0;
            }
        }
        return resultList;
    }


}
