/*
 * Builds the material-preparation list for one work order (mo_code) and handles the blind-scan
 * steps inherited from the LPN-based parent flow; unless the request says otherwise, source type
 * 25 is used. getMpMnMtrlDtTable copies the request and loads the order's location, demand and
 * issued rows. It then runs a fixed chain of helpers: each reads DataTables that earlier helpers
 * stored on one shared queryParams row, and writes new ones under keys such as tmp_mn_all,
 * ds_opts, tmp_tn and tmp_merge_mp. When mo_grp is set, demand and issue of the group's other open
 * orders are folded into merged totals, and SKU-specific substitute quantities are kept apart. The
 * finished rows are filtered, ordered and returned as a typed DataTable.
 */
package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 机加类工单异备料基类
 */
public class BaseMasMoMpForMasDiffService extends BaseMasMoMpForMasByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasDiffService.class);

    /**
     * Key columns (order, main code) for grouping the merged demand, merged issue and tmp_tn
     * tables in disposeTmpMtrlLocData.
     */
    private static final String[] MO_MAIN_CODE_ARR = new String[]{"mo_code", "main_code"};
    private static final String[] MO_MTRL_MAIN_CODE_ARR = new String[]{"mo_code", "mtrl_code", "main_code"};

    /**
     * Fills a default only when the caller left the value out or null, so an explicit opt_src_type
     * or evt_code from the request is kept; otherwise later steps see type 25 and event
     * EVT_WMS00030.
     */
    @Override
    protected void checkStepSelectMoCodeAfter(final DataRow params) {
        if (params.notExistsOrIsNull("opt_src_type")) {
            //异备
            params.setInt("opt_src_type", 25);
        }
        if (params.notExistsOrIsNull("evt_code")) {
            params.setString("evt_code", "EVT_WMS00030");
        }
    }

    /**
     * 盲扫，过滤列表
     *
     * @param params
     * @param blindParams
     * @param blindList
     */
    @Override
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        // The scanned LPN's stock row arrives through blindParams; its material code goes onto the
        // lock row built below.
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        // Looks up a queue lock held on the LPN; a null result sends the scan down the
        // selection-based branch.
        DataRow lpnLockQueue = this.wmsSwhDevService.getOneLockedQueueByLpnId(params);
        // The ref_code match ties the lock to the current order; a lock held for any other order
        // is ignored, and the selected table row decides instead.
        if (lpnLockQueue != null && lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))) {
            // The lock row carries only identifying codes and no quantities, and it is appended,
            // so it sits after the rows already in blindList.
            DataRow lockRow = DataRowImpl.create();
            lockRow.setString("mo_code", params.getString("mo_code"));
            lockRow.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
            lockRow.setString("main_code", lpnLockQueue.getString("main_code"));
            lockRow.setString("dev_code", lpnLockQueue.getString("dev_code"));
            lockRow.setString("wp_code", lpnLockQueue.getString("wp_code"));
            lockRow.setString("wu_code", lpnLockQueue.getString("wu_code"));
            blindList.add(lockRow);
        } else {
            // Without a matching lock, the row currently selected in the material table decides
            // which candidate is preferred.
            DataRow selMpMtrlTableRow = this.getSelectTableRow(params);
            // A candidate is preferred only when all five codes (device, work position, work unit,
            // main code and material) equal those of the selected row.
            String selectKey = getKey(selMpMtrlTableRow, "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code");
            DataRow oneRow = blindList.stream().filter(row -> {
                String thisKey = getKey(row, "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code");
                return StringUtils.equals(selectKey, thisKey);
            }).findAny().orElse(null);

            if (oneRow != null) {
                // The matching row is inserted at index 0 so it comes first, and its existing
                // entry further down stays, so the list grows by one; if nothing matches,
                // blindList is unchanged.
                blindList.add(0, oneRow);
            }
        }
    }

    /**
     * Returns every location row of the current order for the scanned material, each with its
     * scheduled work unit; an empty result ends the scan with a business error instead of
     * returning.
     */
    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);

        // These writes go onto the caller's params, so lpn_id and mtrl_code remain set after
        // return; mtrl_code also binds :mtrl_code in the query below.
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

        /*获取物料位置表*/
        StringBuilder query = new StringBuilder();
        // tmp_wu lists the distinct non-cancelled work units per order and work position; the left
        // join keeps location rows without a schedule, leaving wu_code null there.
        query.append("with tmp_wu as (\n");
        query.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
        query.append("    from bs_mo_sched_wp a \n");
        query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append("      inner join bs_mo on bs_mo.org_code=b.org_code and b.mo_code =bs_mo.mo_code\n");
        query.append("    where a.is_cancel='n' \n");
        query.append(") \n");
        query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        query.append(",bs_mo_mtrlloc.sku_code  \n");
        query.append(",tmp_wu.wu_code\n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
        query.append("where bs_mo_mtrlloc.mo_code=:mo_code and bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");

        DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
        // No location row means the material is not planned for this order; when isMgTypeForLpn()
        // is true, message 1220 also names the LPN, otherwise message 0414 names only material and
        // order.
        if (dataTable.isEmpty()) {
            if (this.isMgTypeForLpn()) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1220", lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_code")));
            } else {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0414", lpnStockRow.getString("mtrl_code"), params.getString("mo_code")));
            }
        }
        return dataTable;
    }

    /**
     * 机加基础数据表构造
     *
     * @param params
     * @return
     */
    protected DataTable getMpMnMtrlDtTableForMasMoDiffMp(DataRow params) {
        // Works in stages: the order's location rows, grouped demand and substitute data, merged
        // demand, issued quantities and their merged totals, then storage locations and merge
        // columns, filters, ordering and defaults. Each helper leaves its DataTable on queryParams
        // under a key a later helper reads, so the call order below must be kept.
        logger.debug("excute 获取机加类工单异备料列表明细method:{}  ,start.", "getMpMnMtrlDtTableForUniversalMoDiffMp");


        // queryParams is a fresh row that holds the flags, a copy of params and every intermediate
        // table, so those tables are not stored on the caller's row.
        DataRow queryParams = DataRowImpl.create();
        boolean isMergeMoFlag = queryParams.existsAndNotEmpty("mo_grp");
        // A strategy result of 0 selects appoint mode ("y"): the unfinished filter then compares
        // each material's own need and issue, and getTmpMtrlLoc drops materials with no own
        // demand; any other result keeps "n".
        boolean isAppointFlag = 0 == wmsStrategyService.getPhasePrmPointMtrlNeedStrategy(params);

        queryParams.setString("appoint_flag", "n");
        if (isAppointFlag) {
            queryParams.setObject("appoint_flag", "y");
        }
        if (isMergeMoFlag) {
            queryParams.setObject("merge_mo_flag", "y");
        }

        queryParams.addAll(params);

        // Reads the order's bs_mo row; only its created_date is used, as the start anchor of the
        // time window.
        DataRow bsMoRow = this.checkHelper.checkData("bs_mo", params, 1L);
        Date createDate = bsMoRow.getDate("created_date");
        Date currentDate = this.masterDaoHelper.getServerDateTime();

        // Every later query is limited to this window, 60 days before the order's creation to 3
        // days after the server time, as computed by CoreUtils. Example: an order created on day
        // 200 and queried on day 230 gets a window from day 140 to day 233.
        queryParams.setDate("abof_date", CoreUtils.beforeOfDay(createDate, 60));
        queryParams.setDate("aeof_date", CoreUtils.afterOfDay(currentDate, 3));

        /* 获取物料存放位置信息 */
        this.getTmpMtrlLoc(queryParams);
        DataTable tmpMtrlLoc = queryParams.getObject("tmp_mtrl_loc", DataTable.class);
        // With no usable location rows, isGetTableThird chooses between returning an empty table
        // and passing to throwMoMpMnMtrlDtTableNullException; the same check repeats after
        // filtering below.
        if (tmpMtrlLoc.isEmpty()) {
            if (this.isGetTableThird(params)) {
                return new DataTable();
            }
            this.throwMoMpMnMtrlDtTableNullException(params);
        }

        /* 获取对应工单及所有相同组织者的工单所需物料的基础数据 */
        this.getTmpMnAll(queryParams);
        //替代料数量获取
        this.getDsOpts(queryParams);
        this.getTmpMergeTnData(queryParams);
        this.getTmpMpForAppoint(queryParams);
        this.getTmpMergeMpDataForAppoint(queryParams);
        this.getTmpTnData(queryParams);
        this.getTmpMpForNoAppoint(queryParams);
        this.getTmpMergeMpDataForNoAppoint(queryParams);

        /* 实发数 */
        DataTable tmpMergeMp = new DataTable();
        tmpMergeMp.mergeDataTable(queryParams.getObject("tmp_merge_mp_for_appoint", DataTable.class));
        tmpMergeMp.mergeDataTable(queryParams.getObject("tmp_merge_mp_for_no_appoint", DataTable.class));
        queryParams.setObject("tmp_merge_mp", tmpMergeMp);

        /* 组织者相关数据 */
        this.disposeTmpMtrlLocData(queryParams);

        //只显示未配齐的
        if (this.isShowUncomple(queryParams)) {
            // A row stays only while it still lacks material: grouped runs compare merged need
            // with merged issue, appoint runs the row's own need and issue, other runs the
            // main-code totals. Example: needqty_s 10 with mp_qty_s 10 is dropped, with mp_qty_s 7
            // it stays.
            Collection<DataRowImpl> unCompleMtrlList = tmpMtrlLoc.subRows(row -> {
                if (queryParams.existsAndNotEmpty("mo_grp")) {
                    return NumberUtils.greater(row.getNumeric("merge_needqty"), row.getNumeric("merge_mp_qty"));
                }

                if ("y".equals(queryParams.getString("appoint_flag"))) {
                    return NumberUtils.greater(row.getNumeric("needqty"), row.getNumeric("mp_qty"));
                }

                return NumberUtils.greater(row.getNumeric("needqty_s"), row.getNumeric("mp_qty_s"));
            });

            /*过滤完成*/
            tmpMtrlLoc.clearRows();
            tmpMtrlLoc.addRows(unCompleMtrlList);
        }

        //返工领料时按SKU属性过滤
        this.screenMpworkSkuAttr(queryParams, tmpMtrlLoc);
        if (tmpMtrlLoc.isEmpty()) {
            if (this.isGetTableThird(params)) {
                return new DataTable();
            }
            this.throwMoMpMnMtrlDtTableNullException(params);
        }

        // orderByResultList sets the final row order, and the defaults below are applied to the
        // rows it returns.
        Collection<DataRowImpl> resultList = this.orderByResultList(params, tmpMtrlLoc.getRows());
        resultList.forEach(row -> {
            // lotno is cleared on each row, a missing work unit becomes "-", and missing issued or
            // merge quantities become 0, so those numeric columns always hold a value.
            row.setNull("lotno");
            if (row.notExistsOrIsEmpty("wu_code")) {
                row.setString("wu_code", "-");
            }
            if (row.notExistsOrIsEmpty("mp_qty_s")) {
                row.setNumeric("mp_qty_s", BigDecimal.ZERO);
            }
            if (row.notExistsOrIsEmpty("merge_mp_qty")) {
                row.setNumeric("merge_mp_qty", BigDecimal.ZERO);
            }
            if (row.notExistsOrIsEmpty("merge_needqty")) {
                row.setNumeric("merge_needqty", BigDecimal.ZERO);
            }
            // mn_qty copies the row's own demand and total_mn_qty its main-code total; both are
            // declared as numeric columns on the result below.
            row.setNumeric("mn_qty", row.getNumeric("needqty"));
            row.setNumeric("total_mn_qty", row.getNumeric("needqty_s"));
        });


        DataTable result = getMpMnMtrlDtTableResult(resultList);
        result.setColumnAttribute(new ColumnAttribute("mn_qty", "n"));
        result.setColumnAttribute(new ColumnAttribute("total_mn_qty", "n"));

        logger.debug("excute 获取机加类工单异备料列表明细method:{}  ,end.", "getMpMnMtrlDtTableForUniversalMoDiffMp");

        return result;
    }

    @Override
    public DataTable getMpMnMtrlDtTable(final DataRow params) {
        // The build receives a copy of the request, so keys that helpers write onto it do not land
        // on the caller's row.
        DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        return this.getMpMnMtrlDtTableForMasMoDiffMp(tableParams);
    }

    /**
     * 获取对应工单及所有相同组织者的工单所需物料的基础数据
     *
     * @param queryParams
     */
    protected void getTmpMnAll(final DataRow queryParams) {
        // Only a grouped order in appoint mode queries; other runs store an empty tmp_mn_all,
        // which leaves tmp_merge_tn and the appoint merge of issue empty too. Rows are the
        // positive demand lines of the group's open orders created between the group's earliest
        // order date and :aeof_date.
        DataTable resultData = new DataTable();
        if (queryParams.existsAndNotEmpty("mo_grp") && "y".equals(queryParams.getString("appoint_flag"))) {
            // tmp_prw flags order-material pairs with positive SKU substitute demand of an SKU
            // type with sku_type_spcl 2 and a location row. Per order and main code, cn counts
            // positive lines, not_merge is "y" if any line is, and prw_tag marks a flagged pair.
            // grp_tn_qty_s sums, per group and material, lines that are alone in their main code,
            // mergeable and unflagged, and is 0 on any other line. Example: orders A and B each
            // with one such line of material M, 4 and 6, both get 10.
            String querySql = "with tmp_mo as ( \n" +
                    " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp, \n" +
                    " min(a.created_date) over() bof_date \n" +
                    " from bs_mo a \n" +
                    " where a.org_code =:org_code \n" +
                    " and a.is_over ='n' \n" +
                    " and a.mo_grp =:mo_grp \n" +
                    "), \n" +

                    "tmp_prw as ( \n" +
                    " select a.mn_code,a.mtrl_code \n" +
                    " from bs_mn_opts a \n" +
                    " inner join tmp_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code \n" +
                    " inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code \n" +
                    " where a.sku_mn_qty>0 \n" +
                    " and c.is_use_sku ='y' \n" +
                    " and exists(select 1 \n" +
                    " from bs_mtrl_sku_dt x \n" +
                    " inner join bs_sku_type_hd y on x.org_code=y.org_code and x.sku_type_code=y.sku_type_code \n" +
                    " and y.sku_type_spcl=2 \n" +
                    " where a.org_code=x.org_code \n" +
                    " and a.mtrl_code=x.mtrl_code \n" +
                    " and a.sku_code=x.sku_code) \n" +
                    " and exists(select 1 from bs_mo_mtrlloc x where x.org_code=a.org_code \n" +
                    " and x.mo_code=a.mn_code \n" +
                    " and x.mtrl_code=a.mtrl_code and x.sku_code=a.sku_code \n" +
                    " and x.created_date between b.bof_date and :aeof_date \n" +
                    ") \n" +
                    " group by a.mn_code,a.mtrl_code \n" +
                    "), \n" +

                    "tmp_allmn as( \n" +
                    " select c.*,a.mtrl_code,a.main_code,a.tn_qty,b.mtrl_spcl, \n" +
                    " max(a.not_merge) over(partition by a.mn_code,a.main_code) not_merge, \n" +
                    " sum(case when a.tn_qty>0 then 1 else 0 end) over(partition by a.mn_code,a.main_code) cn, \n" +
                    " max(case when d.mn_code is null then 0 else 1 end) over(partition by a.mn_code,a.main_code) prw_tag \n" +
                    " from bs_mn_mtrl a \n" +
                    " inner join tmp_mo c on a.org_code=c.org_code and a.mn_code = c.mo_code \n" +
                    " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code = b.mtrl_code \n" +
                    " left join tmp_prw d on a.mn_code=d.mn_code and a.mtrl_code = d.mtrl_code \n" +
                    " where a.created_date between c.bof_date and :aeof_date \n" +
                    ") \n" +

                    "select a.*, \n" +
                    " case when a.cn>1 or a.not_merge ='y' or a.prw_tag=1 then 0 else \n" +
                    " sum(case when a.cn=1 and a.not_merge ='n' and a.prw_tag=0 then a.tn_qty else 0 end)  over(partition by a.mo_grp,a.mtrl_code) end  grp_tn_qty_s, \n" +
                    " sum(case when a.cn=1 and a.not_merge ='n' and a.prw_tag=0 then 0 else a.tn_qty end)  over(partition by a.mo_code,a.main_code) mo_tn_qty_s, \n" +
                    " row_number() over(partition by a.mo_code,a.main_code order by a.mo_code,a.main_code) rw \n" +
                    " from tmp_allmn a \n" +
                    " where a.tn_qty > 0 \n";
            resultData = this.masterDaoHelper.select(querySql, queryParams);
        }
        // The empty table set on the skipped path keeps getTmpMergeTnData's stream over tmp_mn_all
        // valid.
        queryParams.setObject("tmp_mn_all", resultData);
    }


    /**
     * 替代料数量获取
     *
     * @param queryParams
     */
    protected void getDsOpts(final DataRow queryParams) {
        // Without mo_grp an empty ds_opts is stored, so later lookups find no substitutes.
        // Otherwise it sums positive SKU substitute demand (sku_mn_qty) per order, material, main
        // code and SKU for SKU-managed materials of the group's open orders, counting only pairs
        // with a location row inside the window; main_code comes from the demand line with the
        // same seq.
        if (queryParams.notExistsOrIsEmpty("mo_grp")) {
            queryParams.setObject("ds_opts", new DataTable());
            return;
        }

        // 查询替代料数量
        String querySql = "with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,min(a.created_date) over() bof_date \n" +
                " from bs_mo a \n" +
                " where a.org_code=:org_code \n" +
                " and a.is_over='n' \n" +
                " and a.mo_grp =:mo_grp \n" +
                ") \n" +

                "select a.mn_code mo_code,a.mtrl_code,d.main_code,a.sku_code,sum(a.sku_mn_qty) sku_mn_qty \n" +
                " from bs_mn_opts a \n" +
                " inner join tmp_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code \n" +
                " inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code \n" +
                " inner join bs_mn_mtrl d on a.org_code=d.org_code and a.mn_code=d.mn_code and a.seq=d.seq \n" +
                " where a.sku_mn_qty>0 \n" +
                " and c.is_use_sku='y' \n" +
                " and exists(select 1 from bs_mo_mtrlloc x where x.org_code=a.org_code \n" +
                " and x.mo_code=a.mn_code and x.mtrl_code=a.mtrl_code and x.sku_code=a.sku_code and x.created_date between b.bof_date and :aeof_date \n" +
                ") \n" +
                "group by a.mn_code,a.mtrl_code,d.main_code,a.sku_code \n";
        DataTable dsOpts = this.masterDaoHelper.select(querySql, queryParams);
        queryParams.setObject("ds_opts", dsOpts);

    }

    /**
     * Only grouped orders in no-appoint mode get rows; every other run stores an empty tmp_tn.
     */
    private void getTmpTnData(DataRow queryParams) {
        if (queryParams.existsAndNotEmpty("mo_grp") && "n".equals(queryParams.getString("appoint_flag"))) {
            // Own rows keep each line's tn_qty; a folded order's rw=1 row carries its whole
            // main-code total and its other rows 0, so each folded main code is counted once.
            // tn_qty_s becomes the combined total per current order and this_main_code. Example:
            // own main X totalling 4 plus order B's main totalling 6 gives tn_qty_s 10 on X's
            // rows.
            String querySql = "with tmp_mo as ( \n" +
                    " select a.org_code,a.mo_code,a.mo_grp,:mo_code opt_mo, \n" +
                    " min(a.created_date) over() bof_date \n" +
                    " from bs_mo a \n" +
                    " where a.org_code=:org_code \n" +
                    " and a.is_over ='n' \n" +
                    " and a.mo_grp =:mo_grp \n" +
                    "), \n" +

                    "tmp_prw as ( \n" +
                    " select a.mn_code ,a.mtrl_code \n" +
                    " from bs_mn_opts a \n" +
                    " inner join tmp_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code \n" +
                    " inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code \n" +
                    " where a.sku_mn_qty>0 \n" +
                    " and c.is_use_sku='y' \n" +
                    " and exists(select 1 \n" +
                    " from bs_mtrl_sku_dt x \n" +
                    " inner join bs_sku_type_hd y on x.org_code=y.org_code and x.sku_type_code=y.sku_type_code \n" +
                    " and y.sku_type_spcl=2 \n" +
                    " where a.org_code=x.org_code \n" +
                    " and a.mtrl_code=x.mtrl_code \n" +
                    " and a.sku_code=x.sku_code) \n" +
                    " and exists(select 1 from bs_mo_mtrlloc x where x.org_code=a.org_code \n" +
                    " and x.mo_code=a.mn_code and x.mtrl_code=a.mtrl_code and x.sku_code=a.sku_code \n" +
                    " and x.created_date between b.bof_date and :aeof_date \n" +
                    ") \n" +
                    " group by a.mn_code,a.mtrl_code \n" +
                    "), \n" +

                    "tmp_allmn as(\n" +
                    " select c.*,a.mtrl_code,a.main_code,a.tn_qty, \n" +
                    " sum(a.tn_qty) over(partition by a.mn_code,a.main_code) tn_qty_s, \n" +
                    " max(a.not_merge) over(partition by a.mn_code,a.main_code) not_merge, \n" +
                    " b.mtrl_spcl,\n" +
                    " max(case when d.mn_code is null then 0 else 1 end) over(partition by a.mn_code,a.main_code) prw_tag \n" +
                    " from bs_mn_mtrl a \n" +
                    " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                    " inner join tmp_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n" +
                    " left join  tmp_prw d on a.mn_code=d.mn_code and a.mtrl_code=d.mtrl_code \n" +
                    " where a.created_date between c.bof_date and :aeof_date \n" +
                    "), \n" +

                    // 同组其他工单的可合并需求并入当前工单的主料下；不合并标记或prw_tag为1的不并入
                    "tmp_tns as ( \n" +
                    " select a.*,b.main_code this_main_code,1 merge_tag, \n" +
                    " row_number() over(partition by a.mo_code,a.main_code order by a.mo_code,a.main_code) rw \n" +
                    " from tmp_allmn a \n" +
                    " inner join ( \n" +
                    " select mo_grp,mo_code,mtrl_code,max(main_code) main_code,mtrl_spcl,prw_tag \n" +
                    " from tmp_allmn \n" +
                    " where mo_code = opt_mo \n" +
                    " and not_merge ='n' \n" +
                    " group by mo_grp,mo_code,mtrl_code,mtrl_spcl,prw_tag  ) b \n" +
                    " on a.mo_grp=b.mo_grp and a.mtrl_code=b.mtrl_code \n" +
                    " where a.mo_code<>b.mo_code \n" +
                    " and a.not_merge='n' \n" +
                    " and 1=case when a.prw_tag=1 or b.prw_tag=1 then 0 \n" +
                    " else 1 end \n" +
                    " union all \n" +
                    " select a.*,main_code this_main_code,1 merge_tag, \n" +
                    " row_number() over(partition by a.mo_code,a.main_code order by a.mo_code,a.main_code) rw \n" +
                    " from tmp_allmn a where mo_code=opt_mo \n" +
                    ") \n" +

                    "select mo_code,opt_mo,mtrl_code,main_code,this_main_code, \n" +
                    " case when  mo_code = opt_mo then tn_qty \n" +
                    " when mo_code <> opt_mo and rw = 1 then max(tn_qty_s) over(partition by mo_code,main_code) else 0 end tn_qty, \n" +
                    " sum(case when rw=1 then tn_qty_s else 0 end) over(partition by opt_mo,this_main_code) tn_qty_s \n" +
                    "from tmp_tns \n";

            DataTable tmpTn = this.masterDaoHelper.select(querySql, queryParams);
            // An empty query result stores a fresh empty tmp_tn and skips the Java adjustment
            // below.
            if (tmpTn.isEmpty()) {
                queryParams.setObject("tmp_tn", new DataTable());
                return;
            }
            DataTable dsOptsData = queryParams.getObject("ds_opts", DataTable.class);
            // tmpTnOwn is a worklist of the current order's own rows; each pass takes the main
            // code of its first row, handles every row sharing it and removes them, so the loop
            // runs once per distinct this_main_code.
            List<DataRowImpl> tmpTnOwn = tmpTn.stream().filter(item -> item.getString("mo_code").equals(item.getString("opt_mo"))).collect(Collectors.toList());
            while (!tmpTnOwn.isEmpty()) {
                String thisMainCode = tmpTnOwn.get(0).getString("this_main_code");
                List<DataRowImpl> removeList = tmpTnOwn.stream().filter(item -> thisMainCode.equals(item.getString("this_main_code"))).collect(Collectors.toList());
                List<DataRowImpl> owTn = tmpTnOwn.stream().filter(item -> thisMainCode.equals(item.getString("this_main_code"))).collect(Collectors.toList());
                Set<String> owTnKeySet = owTn.stream().map(item -> BsUtils.getKey(item, "mo_code", "main_code")).collect(Collectors.toSet());
                // owOpts and otOpts are the substitute rows of the current order and of the folded
                // orders for this main code, matched by order and main code.
                List<DataRowImpl> owOpts = dsOptsData.stream().filter(item -> owTnKeySet.contains(BsUtils.getKey(item, "mo_code", "main_code"))).collect(Collectors.toList());

                // otTn starts as every folded row of other orders under this main code; after the
                // checks below it holds only those whose quantity must be taken back out of
                // tn_qty_s.
                List<DataRowImpl> otTn = tmpTn.stream().filter(item -> StringUtils.equals(thisMainCode, item.getString("this_main_code")) && !StringUtils.equals(item.getString("mo_code"), item.getString("opt_mo"))).collect(Collectors.toList());
                Set<String> otTnKeySet = otTn.stream().map(item -> BsUtils.getKey(item, "mo_code", "main_code")).collect(Collectors.toSet());
                List<DataRowImpl> otOpts = dsOptsData.stream().filter(item -> otTnKeySet.contains(BsUtils.getKey(item, "mo_code", "main_code"))).collect(Collectors.toList());

                // Nothing folded in means tn_qty_s already equals the own total, so no update is
                // needed.
                if (CollectionUtils.isEmpty(otTn)) {
                    tmpTnOwn.removeAll(removeList);
                    continue;
                }
                // For each own material, a folded order stays merged (leaves otTn and otOpts) when
                // neither side has substitutes for the material and the folded order has that
                // material, or when both have substitutes sharing an SKU code; removal goes by
                // order and main code, so all of that order's rows under the main code stay merged
                // together.
                for (DataRow row : owTn) {
                    String mtrlCode = row.getString("mtrl_code");
                    List<DataRowImpl> owSubOpts = owOpts.stream().filter(item -> StringUtils.equals(mtrlCode, item.getString("mtrl_code"))).collect(Collectors.toList());
                    List<DataRowImpl> otSubTn = otTn.stream().filter(item -> StringUtils.equals(mtrlCode, item.getString("mtrl_code"))).collect(Collectors.toList());
                    List<DataRowImpl> otSubOpts = otOpts.stream().filter(item -> StringUtils.equals(mtrlCode, item.getString("mtrl_code"))).collect(Collectors.toList());

                    //替代料，没sku则不合并
                    if (CollectionUtils.isEmpty(owSubOpts) && CollectionUtils.isEmpty(otSubOpts) && CollectionUtils.isNotEmpty(otSubTn)) {
                        Set<String> otSubTnKeySet = otSubTn.stream().map(item -> BsUtils.getKey(item, "mo_code", "main_code")).collect(Collectors.toSet());
                        otTn = otTn.stream().filter(item -> !otSubTnKeySet.contains(BsUtils.getKey(item, "mo_code", "main_code"))).collect(Collectors.toList());
                        otOpts = otOpts.stream().filter(item -> !otSubTnKeySet.contains(BsUtils.getKey(item, "mo_code", "main_code"))).collect(Collectors.toList());
                    }
                    Set<String> owSubOptSkuSet = owSubOpts.stream().map(item -> item.getString("sku_code")).collect(Collectors.toSet());
                    List<DataRowImpl> existSkuList = otSubOpts.stream().filter(item -> owSubOptSkuSet.contains(item.getString("sku_code"))).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(existSkuList) && CollectionUtils.isNotEmpty(otSubTn)) {
                        Set<String> otSubTnKeySet = existSkuList.stream().map(item -> BsUtils.getKey(item, "mo_code", "main_code")).collect(Collectors.toSet());
                        otTn = otTn.stream().filter(item -> !otSubTnKeySet.contains(BsUtils.getKey(item, "mo_code", "main_code"))).collect(Collectors.toList());
                        otOpts = otOpts.stream().filter(item -> !otSubTnKeySet.contains(BsUtils.getKey(item, "mo_code", "main_code"))).collect(Collectors.toList());
                    }
                }

                // What remains in otTn is not mergeable; because only rw=1 folded rows carry a
                // nonzero tn_qty, the sum adds each such order's main-code total once.
                BigDecimal tnQtyTotal = BigDecimal.ZERO;
                if (CollectionUtils.isNotEmpty(otTn)) {
                    tnQtyTotal = otTn.stream().map(item -> item.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                }

                // Example: X's tn_qty_s 10 with order B's 6 left in otTn becomes 10 - 6 = 4 on
                // every own row of X.
                if (NumberUtils.greater(tnQtyTotal, BigDecimal.ZERO)) {
                    List<DataRowImpl> updateList = tmpTn.stream()
                            .filter(item -> StringUtils.equals(item.getString("mo_code"), item.getString("opt_mo"))
                                    && StringUtils.equals(thisMainCode, item.getString("this_main_code"))).collect(Collectors.toList());
                    for (DataRow row : updateList) {
                        BigDecimal oldTnQtys = row.getNumeric("tn_qty_s");
                        row.setNumeric("tn_qty_s", NumberUtils.subtract(oldTnQtys, tnQtyTotal));
                    }
                }

                // The handled rows leave the worklist after any update, so the next pass starts at
                // a new main code.
                tmpTnOwn.removeAll(removeList);
            }
            // The adjusted tmp_tn is read by getTmpMergeMpDataForNoAppoint and
            // disposeTmpMtrlLocData.
            queryParams.setObject("tmp_tn", tmpTn);
            return;
        }
        queryParams.setObject("tmp_tn", new DataTable());
    }


    /**
     * Only grouped orders in no-appoint mode query; other runs store an empty table. Issue per
     * order, material, main code and SKU sums lpn_init_qty minus bk_qty over records whose
     * mn_out_date falls in the window; non-SKU materials get a null sku_code, so they collapse
     * into one row, and opt_mo carries the current order on each row.
     */
    private void getTmpMpForNoAppoint(DataRow queryParams) {
        DataTable resultData = new DataTable();
        if (queryParams.existsAndNotEmpty("mo_grp") && "n".equals(queryParams.getString("appoint_flag"))) {
            String querySql = "  with tmp_mo as ( \n" +
                    " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp,:mo_code opt_mo, \n" +
                    " min(a.created_date) over() bof_date \n" +
                    " from bs_mo a \n" +
                    " where a.org_code=:org_code \n" +
                    " and a.is_over='n' \n" +
                    " and a.mo_grp =:mo_grp \n" +
                    ") \n" +

                    "select c.mo_grp,c.mo_code,c.opt_mo,a.mtrl_code,a.main_code,\n" +
                    "case when d.is_use_sku='y' then a.sku_code else null end sku_code, \n" +
                    "sum(a.lpn_init_qty-a.bk_qty) mp_qty \n" +
                    " from bs_mn_lpn a \n" +
                    " inner join tmp_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n" +
                    " inner join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code \n" +
                    " where a.mn_out_date between c.bof_date and :aeof_date \n" +
                    " group by c.mo_grp,c.mo_code,c.opt_mo,a.mtrl_code,a.main_code, \n" +
                    " case when d.is_use_sku='y' then a.sku_code else null end \n";
            resultData = this.masterDaoHelper.select(querySql, queryParams);

        }
        queryParams.setObject("tmp_mp_for_no_appoint", resultData);
    }

    /**
     * Converts issued rows into merged issue per current order and this_main_code, using tmp_tn to
     * learn which main code each issued row was folded into. A row adds its mp_qty when neither
     * side has substitutes or when both share an SKU; otherwise it adds 0 but still creates the
     * target row.
     */
    private void getTmpMergeMpDataForNoAppoint(DataRow queryParams) {

        DataTable tmpMp = queryParams.getObject("tmp_mp_for_no_appoint", DataTable.class);
        DataTable tmpTn = queryParams.getObject("tmp_tn", DataTable.class);

        //获取替代料数量
        DataTable dsOptsData = queryParams.getObject("ds_opts", DataTable.class);
        String[] keyArr = new String[]{"mo_code", "mtrl_code", "main_code"};
        String[] keyArrThree = new String[]{"opt_mo", "mtrl_code", "this_main_code"};
        List<DataRowImpl> tmpMergeMpList = new ArrayList<>(16);
        Map<String, List<DataRowImpl>> owTnGroup = dsOptsData.stream().collect(Collectors.groupingBy(item -> BsUtils.getKey(item, keyArr)));
        tmpMp.forEach(mpRow -> {
            String mpRowKeyVal = BsUtils.getKey(mpRow, keyArr);
            // Issued rows whose order, material and main code have no tmp_tn row are skipped
            // entirely and add nothing.
            DataRowImpl drMo = tmpTn.stream().filter(item -> mpRowKeyVal.equals(BsUtils.getKey(item, keyArr))).findFirst().orElse(null);

            if (drMo == null) {
                return;
            }

            BigDecimal ampQty = BigDecimal.ZERO;
            // The current order's substitutes are looked up with opt_mo, mtrl_code and
            // this_main_code placed where mo_code, mtrl_code and main_code stand in the ds_opts
            // key.
            List<DataRowImpl> owTn = owTnGroup.get(BsUtils.getKey(drMo, keyArrThree));
            List<DataRowImpl> otTn = owTnGroup.get(BsUtils.getKey(mpRow, keyArr));
            // For the current order's own issued rows both lookups use the same key, so their
            // mp_qty is always counted.
            if (CollectionUtils.isEmpty(otTn) && CollectionUtils.isEmpty(owTn)) {
                ampQty = mpRow.getNumeric("mp_qty");
            } else if (CollectionUtils.isNotEmpty(owTn) && CollectionUtils.isNotEmpty(otTn)) {
                List<String> owSkuList = owTn.stream().map(item -> item.getString("sku_code")).collect(Collectors.toList());
                boolean existSku = otTn.stream().anyMatch(item -> owSkuList.contains(item.getString("sku_code")));
                if (existSku) {
                    ampQty = mpRow.getNumeric("mp_qty");
                }
            }
            // Accumulates by current order and this_main_code. Example: own issue 3 under X plus
            // order B's 2 folded into X, with no substitutes, gives one row (current order, X)
            // with mp_qty 5.
            DataRow existMpRow = tmpMergeMpList.stream().filter(item -> BsUtils.getKey(item, "mo_code", "main_code").equals(BsUtils.getKey(drMo, "opt_mo", "this_main_code"))).findFirst().orElse(null);
            if (existMpRow != null) {
                BigDecimal newMpQty = NumberUtils.add(existMpRow.getNumeric("mp_qty"), ampQty);
                existMpRow.setObject("mp_qty", newMpQty);
            } else {
                DataRowImpl newMpRow = new DataRowImpl();
                newMpRow.setObject("mo_code", drMo.getObject("opt_mo"));
                newMpRow.setString("main_code", drMo.getString("this_main_code"));
                newMpRow.setObject("mp_qty", ampQty);
                tmpMergeMpList.add(newMpRow);
            }
        });

        // Stored as tmp_merge_mp_for_no_appoint, which the caller merges into tmp_merge_mp.
        DataTable tmpMergeMp = new DataTable();
        tmpMergeMp.addRows(tmpMergeMpList);
        queryParams.setObject("tmp_merge_mp_for_no_appoint", tmpMergeMp);

    }

    /**
     * 会合并mo,但不按mo_code过滤
     *
     * @param queryParams
     */
    protected void getTmpMergeMpDataForAppoint(DataRow queryParams) {

        // Fills merged issue for appoint mode, one result row per merged-demand row, replacing
        // each row's mp_qty with a sum over the group's issued rows.
        DataTable tmpMergeTnData = queryParams.getObject("tmp_merge_tn", DataTable.class);
        DataTable tmpMp = queryParams.getObject("tmp_mp_for_appoint", DataTable.class);

        //获取替代料数量
        DataTable dsOptsData = queryParams.getObject("ds_opts", DataTable.class);
        String[] keyArr = new String[]{"mo_code", "mtrl_code", "main_code"};
        String[] moMtrlKeyArr = new String[]{"mo_code", "mtrl_code"};

        DataTable tmpMergeMp = new DataTable();
        // The result takes its rows from tmp_merge_tn, so each carries order, material, main code,
        // group and tn_qty_s.
        tmpMergeMp.mergeDataTable(tmpMergeTnData);

        Map<String, List<DataRowImpl>> owTnGroup = dsOptsData.stream().collect(Collectors.groupingBy(item -> BsUtils.getKey(item, keyArr)));
        // Order-material pairs that carry merged demand; only their issued rows count toward a
        // merged total.
        List<String> tnMoMtrlCodes = tmpMergeTnData.stream().map(item -> BsUtils.getKey(item, moMtrlKeyArr)).collect(Collectors.toList());
        tmpMergeMp.forEach(row -> {
            String mtlrCode = row.getString("mtrl_code");
            List<DataRowImpl> owTn = new ArrayList<>();
            if (owTnGroup.containsKey(BsUtils.getKey(row, keyArr))) {
                owTn = owTnGroup.get(BsUtils.getKey(row, keyArr));
            }

            List<DataRowImpl> otMn = new ArrayList<>();
            // If the row's order has substitutes for this material and main code, the sum covers
            // issued rows of the material from merged orders with one of those SKU codes;
            // otherwise only those without an SKU. Example: merged orders A and B issued 3 and 2
            // of M with no SKU, so a row without substitutes gets mp_qty 5.
            if (CollectionUtils.isNotEmpty(owTn)) {
                List<String> owTnSkuCodes = owTn.stream().map(item -> item.getString("sku_code")).collect(Collectors.toList());
                otMn = tmpMp.stream().filter(item ->
                        StringUtils.equals(item.getString("mtrl_code"), mtlrCode)
                                && tnMoMtrlCodes.contains(BsUtils.getKey(item, moMtrlKeyArr))
                                && owTnSkuCodes.contains(item.getString("sku_code"))).collect(Collectors.toList());
            } else {
                otMn = tmpMp.stream().filter(item ->
                        StringUtils.equals(item.getString("mtrl_code"), mtlrCode)
                                && tnMoMtrlCodes.contains(BsUtils.getKey(item, moMtrlKeyArr))
                                && item.notExistsOrIsEmpty("sku_code")).collect(Collectors.toList());
            }
            BigDecimal sumMpQty = otMn.stream().map(item -> item.getNumeric("mp_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            row.setNumeric("mp_qty", sumMpQty);
        });
        // Stored as tmp_merge_mp_for_appoint, which the caller merges into tmp_merge_mp.
        queryParams.setObject("tmp_merge_mp_for_appoint", tmpMergeMp);
    }

    /**
     * 会合并mo,但不按mo_code过滤
     *
     * @param queryParams
     */
    protected void getTmpMpForAppoint(DataRow queryParams) {
        // Issued quantities of all open orders in mo_grp per order, material, main code and SKU
        // (null for non-SKU materials), dated from the group's earliest creation to :aeof_date,
        // with mp_qty_s per order and main code. It runs in every mode, but its rows are read only
        // while tmp_merge_tn has rows, that is in grouped appoint runs.
        String querySql = " with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp, \n" +
                " min(a.created_date) over() bof_date \n" +
                "\n" +
                " from bs_mo a \n" +
                " where a.org_code =:org_code \n" +
                "and a.is_over ='n' \n" +
                "    and a.mo_grp =:mo_grp \n" +
                "), \n" +

                "tmp_mp as ( \n" +
                " select c.mo_grp,c.mo_code,a.mtrl_code,a.main_code, \n" +
                " case when d.is_use_sku='y' then a.sku_code else null end sku_code, \n" +
                " sum(a.lpn_init_qty-a.bk_qty) mp_qty \n" +
                " from bs_mn_lpn a \n" +
                " inner join tmp_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n" +
                " inner join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code \n" +
                " where a.mn_out_date between c.bof_date and :aeof_date \n" +
                " group by c.mo_grp,c.mo_code,a.mtrl_code,a.main_code, \n" +
                " case when d.is_use_sku='y' then a.sku_code else null end \n" +
                ") \n" +

                "select a.*, \n" +
                " sum(mp_qty) over(partition by a.mo_code,a.main_code) mp_qty_s, \n" +
                " row_number() over(partition by a.mo_code,a.main_code order by a.mo_code,a.main_code) rw \n" +
                " from tmp_mp a \n";
        queryParams.setObject("tmp_mp_for_appoint", this.masterDaoHelper.select(querySql, queryParams));

    }

    /**
     * For each tmp_mn_all line with positive grp_tn_qty_s, builds a merged demand row starting
     * from the group total and adjusted for SKU substitute demand; mp_qty starts at 0.
     */
    protected void getTmpMergeTnData(DataRow queryPrams) {
        DataTable tmpMergeTnData = new DataTable();
        DataTable tmpMnAll = queryPrams.getObject("tmp_mn_all", DataTable.class);
        List<DataRowImpl> subAll = tmpMnAll.stream().filter(item -> NumberUtils.greater(item.getNumeric("grp_tn_qty_s"), BigDecimal.ZERO)).collect(Collectors.toList());

        DataTable dsOptsData = queryPrams.getObject("ds_opts", DataTable.class);
        String[] moMainMtrlArr = {"mo_code", "main_code", "mtrl_code"};
        Map<String, List<DataRowImpl>> dsOptsGroup = dsOptsData.stream().collect(Collectors.groupingBy(item -> BsUtils.getKey(item, moMainMtrlArr)));
        // Order-material pairs with mergeable demand; other orders' substitute rows count only
        // when their pair is in this set.
        Set<String> subMoMtrlSet = subAll.stream().map(item -> BsUtils.getKey(item, "mo_code", "mtrl_code")).collect(Collectors.toSet());
        tmpMnAll.forEach(row -> {
            BigDecimal grpTnQtys = row.getNumeric("grp_tn_qty_s");
            if (NumberUtils.greater(grpTnQtys, BigDecimal.ZERO)) {
                String moCode = row.getString("mo_code");
                String mtrlCode = row.getString("mtrl_code");

                String keys = BsUtils.getKey(row, "mo_code", "main_code", "mtrl_code");
                List<DataRowImpl> owMn = dsOptsGroup.containsKey(keys) ? dsOptsGroup.get(keys) : new ArrayList<>();

                // Substitute rows of the same material from other merging orders.
                List<DataRowImpl> otMn = dsOptsData.stream().filter(item -> StringUtils.equals(item.getString("mtrl_code"), mtrlCode) && subMoMtrlSet.contains(BsUtils.getKey(item, "mo_code", "mtrl_code")) && !StringUtils.equals(item.getString("mo_code"), moCode)).collect(Collectors.toList());

                BigDecimal tnQtys = BigDecimal.ZERO;
                // Without own substitutes, other orders' SKU demand leaves the group total; with
                // them, the merged need is the own line plus others' substitute demand for
                // matching SKUs. Example: total 10 (A 4, B 6), B's 6 SKU-specific: A without
                // substitutes gets 10 - 6 = 4; A with the same SKU gets 4 + 6 = 10.
                if (CollectionUtils.isEmpty(owMn)) {
                    BigDecimal skuMnQty = otMn.stream().map(item -> item.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    tnQtys = NumberUtils.subtract(grpTnQtys, skuMnQty);
                } else {
                    for (DataRow ownRow : owMn) {
                        List<DataRowImpl> otSubMn = otMn.stream().filter(item -> StringUtils.equals(item.getString("sku_code"), ownRow.getString("sku_code"))).collect(Collectors.toList());
                        BigDecimal otSubMnSkuMnQty = otSubMn.stream().map(item -> item.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        tnQtys = NumberUtils.add(tnQtys, otSubMnSkuMnQty);
                    }
                    tnQtys = NumberUtils.add(tnQtys, row.getNumeric("tn_qty"));
                }
                DataRowImpl addRow = new DataRowImpl();
                addRow.setNumeric("mp_qty", BigDecimal.ZERO);
                addRow.setObject("tn_qty_s", tnQtys);
                // Only these four codes plus tn_qty_s and mp_qty go onto the merged row;
                // disposeTmpMtrlLocData later reads it by order and main code.
                BsUtils.setColumnCodeAndValueFromRow(addRow, row, "mo_code", "mtrl_code", "main_code", "mo_grp");
                tmpMergeTnData.add(addRow);
            }
        });
        // Stored as tmp_merge_tn, read by getTmpMergeMpDataForAppoint and disposeTmpMtrlLocData.
        queryPrams.setObject("tmp_merge_tn", tmpMergeTnData);
    }

    protected void getTmpMtrlLoc(DataRow queryParams) {
        // needqty is demand per material and main code with needqty_s its main-code total; mp_qty
        // and mp_qty_s do the same for issue; only materials with a location row count.
        // max(mp_qty_s) over the main code spreads the total to rows whose material has no issue
        // yet, and stays null when nothing under the main code was issued. Rows need mtrl_spcl 1,
        // 4 or 5 and positive needqty_s.
        String querySql = "with tmp_wu as ( \n" +
                " select distinct b.mo_code,b.wp_code,a.wu_code \n" +
                " from bs_mo_sched_wp a \n" +
                " inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n" +
                " where b.org_code =:org_code \n" +
                " and b.mo_code =:mo_code  \n" +
                " and a.is_cancel ='n' \n" +
                "), \n" +

                "tmp_mtrlloc as ( \n" +
                " select a.org_code,a.mo_code,a.wp_code,a.dev_code,a.mtrl_code,a.dosage, \n" +
                " a.main_code, a.sku_code,a.sub_code,a.pos_code \n" +
                " from bs_mo_mtrlloc a \n" +
                " where org_code=:org_code \n" +
                " and mo_code=:mo_code \n" +
                " and created_date between :abof_date and :aeof_date \n" +
                "), \n" +

                "tmp_tn as ( \n" +
                " select a.*,sum(needqty) over(partition by main_code) needqty_s \n" +
                " from ( \n" +
                " select mn_code mo_code,mtrl_code,main_code,sum(tn_qty) needqty \n" +
                " from bs_mn_mtrl x \n" +
                " where org_code=:org_code \n" +
                " and mn_code=:mo_code \n" +
                " and x.created_date between :abof_date and :aeof_date \n" +
                " and exists(select 1 from tmp_mtrlloc y where x.mtrl_code=y.mtrl_code) \n" +
                " group by mn_code,mtrl_code,main_code \n" +
                " ) a \n" +
                "), \n" +

                /* 已发料数量 */
                "tmp_bl as ( \n" +
                " select x1.*,sum(mp_qty) over(partition by main_code) mp_qty_s \n" +
                " from ( \n" +
                " select mn_code mo_code,mtrl_code,main_code,sum(lpn_init_qty-bk_qty) mp_qty \n" +
                " from bs_mn_lpn x \n" +
                " where org_code =:org_code \n" +
                " and mn_code =:mo_code \n" +
                " and x.mn_out_date between :abof_date and :aeof_date \n" +
                " and exists(select 1 from tmp_mtrlloc y where x.mtrl_code=y.mtrl_code) \n" +
                " group by mn_code,mtrl_code,main_code) x1 \n" +
                ") \n" +

                "select a.org_code,a.mo_code,a.wp_code,e.wu_code,a.dev_code,a.mtrl_code,a.dosage, \n" +
                " a.main_code, a.sku_code,a.sub_code,a.pos_code, \n" +
                " d.mtrl_name,d.mtrl_desc,d.mg_type,d.is_use_sku,  b.needqty, \n" +
                " case when c.mp_qty is null then 0 else c.mp_qty end mp_qty, \n" +
                " b.needqty_s, \n" +
                " max(c.mp_qty_s) over(partition by a.main_code) mp_qty_s, \n" +
                " 0 merge_needqty, \n" +
                " 0 merge_mp_qty, \n" +
                " null storeloc_code,d.mtrl_spcl \n" +
                " from tmp_mtrlloc a \n" +
                " inner join tmp_tn b on a.main_code=b.main_code and a.mtrl_code=b.mtrl_code \n" +
                " left join tmp_bl c on a.main_code=c.main_code and a.mtrl_code=c.mtrl_code \n" +
                " inner join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code \n" +
                " left join tmp_wu e on a.wp_code=e.wp_code and a.mo_code=e.mo_code\n" +
                " where d.mtrl_spcl in (1,4,5) \n" +
                " and b.needqty_s>0 \n";
        if ("y".equals(queryParams.getString("appoint_flag"))) {
            // Appoint mode also drops materials whose own demand is not positive.
            querySql += "and b.needqty > 0 \n";
        }
        /*
         * 存放位置根据工位编码过滤
         * */
        if (queryParams.existsAndNotEmpty("wp_code")) {
            // Binds :wp_code only when the request has a work position, so one query serves both
            // cases.
            querySql += "and a.wp_code =:wp_code \n";
        }
        DataTable tmpMtrlloc = this.masterDaoHelper.select(querySql, queryParams);
        // Keeps rows whose mg_type is in getCompareMgType(); the predicate first clears sku_code
        // on non-SKU materials, including rows it then drops.
        List<Integer> mgTypeArry = this.getCompareMgType();
        Collection<DataRowImpl> rightList = tmpMtrlloc.subRows(row -> {
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            //物料管理方式不在比较范围内的剔除
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", this.columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }
            return true;
        });
        // The rows are replaced in place before storing, so tmp_mtrl_loc holds only the kept rows.
        tmpMtrlloc.clearRows();
        tmpMtrlloc.addRows(rightList);
        queryParams.setObject("tmp_mtrl_loc", tmpMtrlloc);
    }

    /**
     * Off unless show_uncomple is exactly "y"; a missing value is read as blank.
     */
    private boolean isShowUncomple(DataRow params) {
        return "y".equals(this.getStringOrDefaultBlank(params, "show_uncomple"));
    }

    /**
     * getMpworkSkuAttr is called in every case, but only rework requests (is_rework_mp "y")
     * filter: a row stays when its order, material and SKU key exists on the returned row.
     */
    private void screenMpworkSkuAttr(DataRow queryParams, DataTable tmpMtrlLoc) {
        boolean isReworkMp = "y".equals(this.getStringOrDefaultBlank(queryParams, "is_rework_mp"));
        DataRow mpworkSkuDataRow = this.getMpworkSkuAttr(queryParams);
        if (isReworkMp) {
            String[] reworkMpKeyArr = {"mo_code", "mtrl_code", "sku_code"};
            Collection<DataRowImpl> mtrllocList = tmpMtrlLoc.subRows(row -> {
                String key = getKey(row, reworkMpKeyArr);
                return mpworkSkuDataRow.exists(key);
            });
            tmpMtrlLoc.clearRows();
            tmpMtrlLoc.addRows(mtrllocList);
        }
    }

    /**
     * Sets storeloc_code from the order-material map on every row; merge columns change only when
     * mo_grp is set.
     */
    private void disposeTmpMtrlLocData(DataRow queryParams) {
        DataRow storelocDataRow = this.getMoMtrlStorelocCodeData(queryParams);
        DataTable tmpMtrlLoc = queryParams.getObject("tmp_mtrl_loc", DataTable.class);
        DataTable tmpMergeTn = queryParams.getObject("tmp_merge_tn", DataTable.class);
        DataTable tmpTn = queryParams.getObject("tmp_tn", DataTable.class);
        DataTable tmpMergeMp = queryParams.getObject("tmp_merge_mp", DataTable.class);
        boolean isMergeMo = queryParams.existsAndNotEmpty("mo_grp");

        Map<String, List<DataRowImpl>> tmpMergeTnMap = tmpMergeTn.stream().collect(Collectors.groupingBy(item -> BsUtils.getKey(item, MO_MAIN_CODE_ARR)));
        Map<String, List<DataRowImpl>> tmpMergeMpMap = tmpMergeMp.stream().collect(Collectors.groupingBy(item -> BsUtils.getKey(item, MO_MAIN_CODE_ARR)));
        Map<String, List<DataRowImpl>> tmpTnMap = tmpTn.stream().collect(Collectors.groupingBy(item -> BsUtils.getKey(item, MO_MAIN_CODE_ARR)));

        tmpMtrlLoc.forEach(row -> {
            String moMtrlKey = BsUtils.getKey(row, "mo_code", "mtrl_code");
            if (storelocDataRow.existsAndNotEmpty(moMtrlKey)) {
                row.setString("storeloc_code", storelocDataRow.getString(moMtrlKey));
            }
            if (!isMergeMo) {
                return;
            }
            // Merge columns default to the row's own main-code totals, so a main code without
            // merged data compares like an ungrouped order.
            row.setObject("merge_needqty", row.getObject("needqty_s"));
            row.setObject("merge_mp_qty", row.getObject("mp_qty_s"));
            String moMainKey = BsUtils.getKey(row, MO_MAIN_CODE_ARR);
            if ("y".equals(queryParams.getString("appoint_flag"))) {
                // Appoint mode takes merged need from tmp_merge_tn and merged issue from
                // tmp_merge_mp; keys are order and main code, so where several materials share a
                // main code the first grouped row is used.
                if (tmpMergeTnMap.containsKey(moMainKey)) {
                    DataRow mRow = tmpMergeTnMap.get(moMainKey).get(0);
                    row.setObject("merge_needqty", mRow.getObject("tn_qty_s"));
                }
                if (tmpMergeMpMap.containsKey(moMainKey)) {
                    DataRow mRow = tmpMergeMpMap.get(moMainKey).get(0);
                    row.setObject("merge_mp_qty", mRow.getObject("mp_qty"));
                }
            }
            // No-appoint mode takes merged need from tmp_tn's adjusted tn_qty_s and merged issue
            // from tmp_merge_mp.
            if ("n".equals(queryParams.getString("appoint_flag"))) {
                if (tmpTnMap.containsKey(moMainKey)) {
                    DataRow tRow = tmpTnMap.get(moMainKey).get(0);
                    row.setObject("merge_needqty", tRow.getObject("tn_qty_s"));
                }
                if (tmpMergeMpMap.containsKey(moMainKey)) {
                    DataRow mRow = tmpMergeMpMap.get(moMainKey).get(0);
                    row.setObject("merge_mp_qty", mRow.getObject("mp_qty"));
                }
            }
        });
    }

    /**
     * Declares string ("s") and numeric ("n") types for the listed columns before adding the rows;
     * the caller then adds mn_qty and total_mn_qty.
     */
    private DataTable getMpMnMtrlDtTableResult(final Collection<DataRowImpl> resultList) {
        /*新数据表数据列转换*/
        DataTable dataTable = new DataTable();
        dataTable.setColumnAttribute(new ColumnAttribute("mo_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("wp_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("dev_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("main_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("dosage", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("needqty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("mp_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("needqty_s", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("mp_qty_s", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("merge_needqty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("merge_mp_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("storeloc_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_name", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_desc", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("sku_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("lotno", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("wu_code", "s"));
        dataTable.addRows(resultList);
        return dataTable;
    }
}
