/*
 * Builds the material-preparation detail table for one work order and supplies the blind-binding
 * hooks that the by-LPN base class calls. getMpMnMtrlDtTableForUniversalMoDiffMp runs a fixed
 * pipeline. Each helper runs a query or an in-memory merge and stores its DataTable in the shared
 * queryParams row under a key such as tmp_mtrl_loc, tmp_mn_all, ds_opts, tmp_merge_tn, tmp_tn or a
 * tmp_mp_* or tmp_merge_mp_* table. Later steps read the keys that earlier steps wrote, so the
 * call order matters. The merge-group columns are filled only when mo_grp is set, along one of two
 * paths chosen by appoint_flag, before the rows are filtered, sorted and returned.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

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
 * Overrides the by-LPN base hooks for defaults, blind binding and the table builder, and adds the
 * merge-group need and prepared-quantity calculation used by getMpMnMtrlDtTable.
 */
public class BaseWmsMoMpForUniversalDiffService extends BaseWmsMoMpForUniversalByLpnService {
    final static private Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForUniversalDiffService.class);
    /**
     * Key columns for indexing merge tables by work order and main code, so a material-location
     * row can find its group totals in disposeTmpMtrlLocData.
     */
    private static final String[] MO_MAIN_CODE_ARR = {"mo_code", "main_code"};
    private static final String[] MO_MTRL_MAIN_CODE_ARR = {"mo_code", "mtrl_code", "main_code"};

    /**
     * Fills defaults only when the caller left opt_src_type or evt_code absent or null; values
     * already supplied are kept as they are.
     */
    @Override
    protected void checkStepSelectMoCodeAfter(DataRow params) {
        if(params.notExistsOrIsNull("opt_src_type")){
            params.setInt("opt_src_type", 25);
        }
        //evt_code
        if(params.notExistsOrIsNull("evt_code")){
            params.setString("evt_code", "EVT_WMS00030");
        }
    }

    /**
     * If the LPN sits in a locked device queue for this same work order, the lock's main, device,
     * process and unit codes decide the binding and one row built from them is appended. Otherwise
     * the row matching the user's selected table row on all five codes is put in front.
     */
    @Override
    protected void getFinalBlindList(final DataRow params, final DataRow blindParams, final List<DataRow> blindList) {
        final DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(params);
        // The queue is looked up by LPN, and the lock only counts when its ref_code equals the
        // work order in params; a lock held for another order falls through to the selection
        // branch.
        if(lpnLockQueue != null && lpnLockQueue.getString("ref_code").equals(params.getString("mo_code"))){
            DataRow lockRow = DataRowImpl.create();
            lockRow.setString("mo_code", params.getString("mo_code"));
            // The material comes from the LPN's stock row, while every other code comes from the
            // queue entry.
            lockRow.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
            lockRow.setString("main_code", lpnLockQueue.getString("main_code"));
            lockRow.setString("dev_code", lpnLockQueue.getString("dev_code"));
            lockRow.setString("wp_code", lpnLockQueue.getString("wp_code"));
            lockRow.setString("wu_code", lpnLockQueue.getString("wu_code"));
            blindList.add(lockRow);

        }else{
            //奖对应的物料数据排在第一位
            DataRow selMpMtrlTableRow = getSelectTableRow(params);
            // The selected row and each candidate are compared on the same five columns in the
            // same order, so both key strings are built alike.
            String selectKey = getKey(selMpMtrlTableRow, new String[]{"dev_code","wp_code","wu_code","main_code","mtrl_code"});
            DataRow oneRow = blindList.stream().filter(row -> {
                String thisKey = getKey(row, new String[]{"dev_code","wp_code","wu_code","main_code","mtrl_code"});
                return StringUtils.equals(selectKey, thisKey);
            }).findAny().orElse(null);
            if(oneRow != null){
                // The matched row is added, not moved, so it stays at its old index too and the
                // first copy sits at index 0; when nothing matches, the list is left unchanged.
                blindList.add(0, oneRow);
            }
        }
    }

    @Override
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
        final DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        // These two keys are written into the caller's params, feed the :mtrl_code bind below, and
        // remain on params after the method returns.
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        StringBuilder query = new StringBuilder();
        // tmp_wu lists distinct scheduled units per order and process from non-cancelled schedule
        // rows; the left join keeps location rows that have no unit and leaves their wu_code null.
        query.append("with tmp_wu as (\n");
        query.append("    select distinct b.mo_code,b.wp_code,a.wu_code\n");
        query.append("    from bs_mo_sched_wp a \n");
        query.append("      inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n");
        query.append("      inner join bs_mo on bs_mo.org_code=b.org_code and b.mo_code =bs_mo.mo_code\n");
        query.append("    where a.is_cancel='n'\n");
        query.append(")\n");
        query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
        query.append(",bs_mo_mtrlloc.sku_code  \n");
        query.append(",tmp_wu.wu_code\n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("left join tmp_wu on bs_mo_mtrlloc.wp_code=tmp_wu.wp_code and bs_mo_mtrlloc.mo_code=tmp_wu.mo_code\n");
        query.append("where bs_mo_mtrlloc.mo_code=:mo_code and bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(),params);
        // The empty check runs before the unit screening, so if screenWuCodeSuccessOrCancle
        // removes every row, the table is still returned without an error.
        if(dataTable.isEmpty()){
            // The message variant depends on isMgTypeForLpn: one includes the LPN number, the
            // other names only the material and work order.
            if(isMgTypeForLpn()){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1220", lpnStockRow.getString("lpn"),lpnStockRow.getString("mtrl_code"),params.getString("mo_code")));
            }else{
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0414", lpnStockRow.getString("mtrl_code"),params.getString("mo_code")));
            }
        }

        screenWuCodeSuccessOrCancle(params,dataTable.getRows());
        return dataTable;
    }

    /**
     * Hands a fresh row filled from params to the builder, so keys added while building the table
     * are set on tableParams instead of the caller's row.
     */
    @Override
    public DataTable getMpMnMtrlDtTable(final DataRow params) {
        final DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        return getMpMnMtrlDtTableForUniversalMoDiffMp(tableParams);
    }

    protected DataTable getMpMnMtrlDtTableForUniversalMoDiffMp(final DataRow params) {
        logger.debug("excute 获取通用类工单异备料列表明细method:{}  ,start.", "getMpMnMtrlDtTableForUniversalMoDiffMp");
        final DataRow queryParams = DataRowImpl.create();
        final boolean isMergeMoFlag = queryParams.existsAndNotEmpty("mo_grp");
        // A strategy result of 0 selects appoint mode; any other value leaves appoint_flag at n,
        // which selects the non-appoint merge path in every later step.
        final boolean isAppointFlag = 0 == wmsStrategyService.getPhasePrmPointMtrlNeedStrategy(params);//=0 分配方式为指定
        queryParams.setString("appoint_flag", "n");
        if(isAppointFlag) {
            queryParams.setObject("appoint_flag", "y");
        }
        if(isMergeMoFlag) {
            queryParams.setObject("merge_mo_flag", "y");
        }
        // Caller keys such as org_code, mo_code, mo_grp and wp_code reach the SQL bind variables
        // through this merge.
        queryParams.addAll(params);
        // Loads the work order row, whose created_date anchors the lower bound of the query
        // window.
        final DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
        final Date createDate = bsMoRow.getDate("created_date");
        final Date currentDate = masterDaoHelper.getServerDateTime();
        // abof_date is created_date shifted by beforeOfDay(…, 60), and aeof_date is server time
        // shifted by afterOfDay(…, 3). Location, need and LPN rows of this order outside that span
        // are ignored, while the merge-group queries use the group's earliest creation date as
        // their lower bound.
        queryParams.setDate("abof_date", CoreUtils.beforeOfDay(createDate, 60));
        queryParams.setDate("aeof_date", CoreUtils.afterOfDay(currentDate, 3));
        getTmpMtrlLoc(queryParams);
        final DataTable tmpMtrlLoc = queryParams.getObject("tmp_mtrl_loc", DataTable.class);
        // isGetTableThird decides between returning an empty table and calling
        // throwMoMpMnMtrlDtTableNullException; the same choice repeats after each later filter.
        if(tmpMtrlLoc.isEmpty()) {
            if(isGetTableThird(params)) {
                return new DataTable();
            }
            throwMoMpMnMtrlDtTableNullException(params);
        }

        // Fixed order: getTmpMergeTnData needs tmp_mn_all and ds_opts, getTmpMergeMpDataForAppoint
        // needs tmp_merge_tn and tmp_mp_for_appoint, getTmpTnData needs ds_opts, and
        // getTmpMergeMpDataForNoAppoint needs tmp_tn and tmp_mp_for_no_appoint. Moving a call
        // ahead of its producer leaves its key unset.
        getTmpMnAll(queryParams);
        getDsOpts(queryParams);
        getTmpMergeTnData(queryParams);
        getTmpMpForAppoint(queryParams);
        getTmpMergeMpDataForAppoint(queryParams);
        getTmpTnData(queryParams);
        getTmpMpForNoAppoint(queryParams);
        getTmpMergeMpDataForNoAppoint(queryParams);
        // At most one source holds rows. tmp_merge_tn comes from tmp_mn_all, which is filled only
        // when mo_grp is set and appoint_flag is y, and tmp_mp_for_no_appoint is filled only when
        // mo_grp is set and appoint_flag is n. So the union never mixes the two paths.
        final DataTable tmpMergeMp = new DataTable();
        tmpMergeMp.mergeDataTable(queryParams.getObject("tmp_merge_mp_for_appoint", DataTable.class));
        tmpMergeMp.mergeDataTable(queryParams.getObject("tmp_merge_mp_for_no_appoint", DataTable.class));
        queryParams.setObject("tmp_merge_mp", tmpMergeMp);
        // Must run after tmp_merge_mp is stored, because it reads that table along with
        // tmp_merge_tn and tmp_tn.
        disposeTmpMtrlLocData(queryParams);

        //是否只显示未备齐的物料
        if(isShowUncomple(queryParams)){
            // Keeps rows whose need exceeds what has been prepared, comparing group totals in a
            // merge group, per-line values in appoint mode and main-code totals otherwise. For
            // example, needqty_s 10 with mp_qty_s 10 is dropped as complete, while 10 with 7
            // stays.
            Collection<DataRowImpl> unCompleMtrlList = tmpMtrlLoc.subRows(
                    row -> {
                        if(queryParams.existsAndNotEmpty("mo_grp")) {
                            return NumberUtils.greater(row.getNumeric("merge_needqty"), row.getNumeric("merge_mp_qty"));
                        } else if("y".equals(queryParams.getString("appoint_flag"))) {
                            return NumberUtils.greater(row.getNumeric("needqty"), row.getNumeric("mp_qty"));
                        }
                        return NumberUtils.greater(row.getNumeric("needqty_s"), row.getNumeric("mp_qty_s"));
                    });
            // The rows are replaced in place, so the tmpMtrlLoc object already stored under
            // tmp_mtrl_loc carries the filtered set.
            tmpMtrlLoc.clearRows();
            tmpMtrlLoc.addRows(unCompleMtrlList);
        }

        //过滤sku_code不在返工返修表中的sku数据
        screenMpworkSkuAttr(queryParams,tmpMtrlLoc);
        //如果无可展示数据
        if(tmpMtrlLoc.isEmpty()) {
            if(isGetTableThird(params)) {
                return new DataTable();
            }
            throwMoMpMnMtrlDtTableNullException(params);
        }
        final List<DataRowImpl> showMoMtrllocDtList = tmpMtrlLoc.getRows();
        //过滤掉取消扫描和完成扫描的工序
        screenWuCodeSuccessOrCancle(params,showMoMtrllocDtList);
        // This check tests the list handed to the screening, so it sees whatever the screening
        // left in that list.
        if(CollectionUtils.isEmpty(showMoMtrllocDtList)) {
            if(isGetTableThird(params)){
                return new DataTable();
            }
            throwMoMpMnMtrlDtTableNullException(params);
        }
        final Collection<DataRowImpl> resultList = orderByResultList(params, showMoMtrllocDtList);
        resultList.forEach(row -> {
            // lotno is cleared on every row, so the result never carries a lot number.
            row.setNull("lotno");
            // Blank units become "-", and missing merge and prepared totals become zero. For
            // example, mp_qty_s is null when no LPN was issued under the row's main code.
            if(row.notExistsOrIsEmpty("wu_code")){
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
            // mn_qty and total_mn_qty repeat needqty and needqty_s under these names; they get
            // numeric attributes after the result is built because getMpMnMtrlDtTableResult does
            // not declare them.
            row.setNumeric("mn_qty", row.getNumeric("needqty"));
            row.setNumeric("total_mn_qty", row.getNumeric("needqty_s"));
        });
        final DataTable result = getMpMnMtrlDtTableResult(resultList);
        result.setColumnAttribute(new ColumnAttribute("mn_qty", "n"));
        result.setColumnAttribute(new ColumnAttribute("total_mn_qty", "n"));
        logger.debug("excute 获取通用类工单异备料列表明细method:{}  ,end.", "getMpMnMtrlDtTableForUniversalMoDiffMp");
        //wms获取备料列表同步接口
        wmsGetMtrlMpTableDataApi(params,result);

        return result;
    }

    /**
     * Fixed source identifier this service reports for its material-preparation table.
     */
    @Override
    public Integer getMtrlMpTableSrc() {
        return 8;
    }

    /**
     * Narrows rows only when is_rework_mp is y, keeping those whose mo_code, mtrl_code and
     * sku_code key exists in the row from getMpworkSkuAttr. For any other value tmpMtrlLoc is
     * untouched, although the lookup still runs.
     */
    private void screenMpworkSkuAttr(final DataRow queryParams, final DataTable tmpMtrlLoc) {
        boolean isReworkMp  = "y".equals(getStringOrDefaultBlank(queryParams, "is_rework_mp"));
        final DataRow mpworkSkuDataRow = getMpworkSkuAttr(queryParams);
        if (isReworkMp) {
            final String[] reworkMpKeyArr = {"mo_code","mtrl_code","sku_code"};
            final Collection<DataRowImpl> mtrllocList = tmpMtrlLoc.subRows(row -> {
                String key = getKey(row, reworkMpKeyArr);
                return mpworkSkuDataRow.exists(key);
            });
            // Clearing and re-adding keeps the same table object, which the caller and queryParams
            // both hold.
            tmpMtrlLoc.clearRows();
            tmpMtrlLoc.addRows(mtrllocList);
        }
    }

    /**
     * Writes storeloc_code into every location row, and for a merge group also writes
     * merge_needqty and merge_mp_qty from the merge tables.
     */
    private void disposeTmpMtrlLocData(final DataRow queryParams) {
        final DataRow storelocDataRow = getMoMtrlStorelocCodeData(queryParams);
        final DataTable tmpMtrlLoc = queryParams.getObject("tmp_mtrl_loc", DataTable.class);
        final DataTable tmpMergeTn = queryParams.getObject("tmp_merge_tn", DataTable.class);
        final DataTable tmpTn = queryParams.getObject("tmp_tn", DataTable.class);
        final DataTable tmpMergeMp = queryParams.getObject("tmp_merge_mp", DataTable.class);
        boolean isMergeMo = queryParams.existsAndNotEmpty("mo_grp");
        // Reading get(0) below is enough. tmp_merge_tn and tmp_merge_mp hold at most one row per
        // order and main code, because grp_tn_qty_s is positive only where exactly one line has
        // positive need. Every tmp_tn row of the operating order under one main code carries the
        // same tn_qty_s.
        Map<String, List<DataRowImpl>> tmpMergeTnMap = tmpMergeTn.stream().collect(Collectors.groupingBy(a -> BsUtils.getKey(a, MO_MAIN_CODE_ARR)));
        Map<String, List<DataRowImpl>> tmpMergeMpMap = tmpMergeMp.stream().collect(Collectors.groupingBy(a -> BsUtils.getKey(a, MO_MAIN_CODE_ARR)));
        Map<String, List<DataRowImpl>> tmpTnMap = tmpTn.stream().collect(Collectors.groupingBy(a -> BsUtils.getKey(a, MO_MAIN_CODE_ARR)));
        tmpMtrlLoc.forEach(row -> {
            String moMtrlKey = BsUtils.getKey(row, new String[] {"mo_code", "mtrl_code"});
            // The storage location is set before the merge early return, so rows outside a merge
            // group get it too.
            if(storelocDataRow.existsAndNotEmpty(moMtrlKey)) {
                row.setString("storeloc_code", storelocDataRow.getString(moMtrlKey));
            }
            // Outside a merge group the zero merge columns from the SQL stay as they are.
            if(!isMergeMo) {
                return;
            }
            // Defaults to the order's own main-code totals. For example, needqty_s 10 with no
            // matching merge need row leaves merge_needqty at 10.
            row.setObject("merge_needqty", row.getObject("needqty_s"));
            row.setObject("merge_mp_qty", row.getObject("mp_qty_s"));
            String moMainKey = BsUtils.getKey(row, MO_MAIN_CODE_ARR);
            // Appoint mode takes the group need from tmp_merge_tn and the prepared amount from
            // tmp_merge_mp.
            if("y".equals(queryParams.getString("appoint_flag"))) {
                if(tmpMergeTnMap.containsKey(moMainKey)) {
                    DataRow mRow = tmpMergeTnMap.get(moMainKey).get(0);
                    row.setObject("merge_needqty", mRow.getObject("tn_qty_s"));
                }
                if(tmpMergeMpMap.containsKey(moMainKey)) {
                    DataRow mRow = tmpMergeMpMap.get(moMainKey).get(0);
                    row.setObject("merge_mp_qty", mRow.getObject("mp_qty"));
                }
            }
            // Non-appoint mode takes the linked need from tmp_tn, where this order's rows hold the
            // adjusted tn_qty_s, and the prepared amount from tmp_merge_mp.
            if("n".equals(queryParams.getString("appoint_flag"))) {
                if(tmpTnMap.containsKey(moMainKey)) {
                    DataRow tRow = tmpTnMap.get(moMainKey).get(0);
                    row.setObject("merge_needqty", tRow.getObject("tn_qty_s"));
                }
                if(tmpMergeMpMap.containsKey(moMainKey)) {
                    DataRow mRow = tmpMergeMpMap.get(moMainKey).get(0);
                    row.setObject("merge_mp_qty", mRow.getObject("mp_qty"));
                }
            }
        });
    }

    /**
     * Declares string (s) and numeric (n) types for the output columns before adding the rows;
     * columns not listed here get their attributes from the caller.
     */
    private DataTable getMpMnMtrlDtTableResult(final Collection<DataRowImpl> resultList) {
        final DataTable dataTable = new DataTable();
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
        dataTable.setColumnAttribute(new ColumnAttribute("wu_code","s"));
        dataTable.addRows(resultList);
        return dataTable;
    }

    /**
     * Runs the query only for a merge group in appoint mode; otherwise tmp_mn_all is an empty
     * table, which in turn leaves tmp_merge_tn empty.
     */
    protected void getTmpMnAll(final DataRow queryParams) {
        DataTable resultData = new DataTable();
        if(queryParams.existsAndNotEmpty("mo_grp") &&  "y".equals(queryParams.getString("appoint_flag"))) {
            // tmp_mo takes the group's open orders and uses their earliest creation date as the
            // window start. tmp_prw flags order-material pairs that have bs_mn_opts rows with
            // positive sku_mn_qty on SKU types with sku_type_spcl 2. tmp_allmn adds, per order and
            // main code, the max not_merge (any 'y' wins because 'y' sorts after 'n'), cn as the
            // count of lines with positive tn_qty, and prw_tag. grp_tn_qty_s sums tn_qty over
            // group and material only for rows with cn 1, not_merge n and prw_tag 0, and is 0 for
            // every other row.
            String querySql = "with tmp_mo as ( \n" +
                    " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp, \n" +
                    " min(a.created_date) over() bof_date \n" +
                    " from bs_mo a \n" +
                    " where a.org_code =:org_code \n" +
                    // 统计欠料的工单不需要考虑已经结案的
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
            // Example: orders A and B each have one positive line of material M under their own
            // main code, with tn_qty 5 and 3, so both rows get grp_tn_qty_s 8. If B had a second
            // positive line under that main code, its cn would be 2, its rows would get 0, and A
            // would get 5.
            resultData = masterDaoHelper.select(querySql, queryParams);
        }
        queryParams.setObject("tmp_mn_all", resultData);
    }

    /**
     * Stores an empty table when mo_grp is missing, so later readers always find ds_opts set.
     */
    protected void getDsOpts(final DataRow queryParams) {
        if(queryParams.notExistsOrIsEmpty("mo_grp")) {
            queryParams.setObject("ds_opts", new DataTable());
            return;
        }

        // Sums sku_mn_qty per order, material, main code and SKU for the group's open orders.
        // main_code comes from the bs_mn_mtrl line with the same seq, and only SKU-managed
        // materials with a location row inside the group window count. The merge steps use these
        // rows to tell whether an order has SKU options for a material and which SKUs they name.
        String querySql = "with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,min(a.created_date) over() bof_date \n" +
                " from bs_mo a \n" +
                " where a.org_code=:org_code \n" +
                // 统计欠料的工单不需要考虑已经结案的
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
        DataTable dsOpts = masterDaoHelper.select(querySql, queryParams);
        queryParams.setObject("ds_opts", dsOpts);
    }

    /**
     * Used only on the non-appoint merge path. It builds need rows that tie other orders' main
     * codes to the operating order's main code, then adjusts the operating order's tn_qty_s.
     */
    private void getTmpTnData(final DataRow queryParams) {
        // 当有合并工单且不是指定合并时，才查询此数据，否则返回空table
        if(queryParams.existsAndNotEmpty("mo_grp") && "n".equals(queryParams.getString("appoint_flag"))) {
            // opt_mo is the bound :mo_code, the order being prepared. Another order's line joins
            // when it shares a material with a not_merge n line of opt_mo, is itself not_merge n,
            // and neither side has prw_tag 1; its this_main_code is opt_mo's highest main_code for
            // that material. opt_mo's own lines keep their own main_code. Another order's tn_qty
            // is its main-code total on its first row and 0 on the rest, and tn_qty_s sums each
            // first row's total over opt_mo and this_main_code.
            String querySql = "with tmp_mo as ( \n" +
                    " select a.org_code,a.mo_code,a.mo_grp,:mo_code opt_mo, \n" +
                    " min(a.created_date) over() bof_date \n" +
                    " from bs_mo a \n" +
                    " where a.org_code=:org_code \n" +
                    // 统计欠料的工单不需要考虑已经结案的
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
            // Example: opt_mo A has main code X totalling 10, and order B's main code Y, totalling
            // 4, links to X. Every A row under X then gets tn_qty_s 14, and B's first row gets
            // tn_qty 4.
            DataTable tmpTn = masterDaoHelper.select(querySql, queryParams);
            if(tmpTn.isEmpty()) {
                queryParams.setObject("tmp_tn", new DataTable());
                return;
            }
            DataTable dsOptsData = queryParams.getObject("ds_opts", DataTable.class);
            // Each pass takes the this_main_code of the first remaining own row, handles it, and
            // then removes every own row with that code, so each main code is handled once and the
            // loop ends.
            List<DataRowImpl> tmpTnOwn = tmpTn.stream().filter(a -> a.getString("mo_code").equals(a.getString("opt_mo"))).collect(Collectors.toList());
            while (!tmpTnOwn.isEmpty()) {
                String athisMainCode = tmpTnOwn.get(0).getString("this_main_code");
                List<DataRowImpl> removeList = tmpTnOwn.stream().filter(a -> athisMainCode.equals(a.getString("this_main_code"))).collect(Collectors.toList());
                List<DataRowImpl> owTn = tmpTnOwn.stream().filter(a -> athisMainCode.equals(a.getString("this_main_code"))).collect(Collectors.toList());
                Set<String> owTnKeySet = owTn.stream().map(a -> BsUtils.getKey(a, new String[] {"mo_code","main_code"})).collect(Collectors.toSet());
                List<DataRowImpl> owOpts = dsOptsData.stream().filter(a -> owTnKeySet.contains(BsUtils.getKey(a, new String[] {"mo_code","main_code"}))).collect(Collectors.toList());
                List<DataRowImpl> otTn = tmpTn.stream().filter(a -> StringUtils.equals(athisMainCode,a.getString("this_main_code")) && !StringUtils.equals(a.getString("mo_code"),a.getString("opt_mo"))).collect(Collectors.toList());
                Set<String> otTnKeySet = otTn.stream().map(a -> BsUtils.getKey(a, new String[] {"mo_code","main_code"})).collect(Collectors.toSet());
                List<DataRowImpl> otOpts = dsOptsData.stream().filter(a -> otTnKeySet.contains(BsUtils.getKey(a, new String[] {"mo_code","main_code"}))).collect(Collectors.toList());
                // With no linked rows from other orders, the SQL total already holds only opt_mo's
                // own need.
                if(CollectionUtils.isEmpty(otTn)) {
                    tmpTnOwn.removeAll(removeList);
                    continue;
                }

                for(DataRow row : owTn) {
                    String amtrlCode = row.getString("mtrl_code");
                    List<DataRowImpl> owSubOpts = owOpts.stream().filter(a -> StringUtils.equals(amtrlCode,a.getString("mtrl_code"))).collect(Collectors.toList());
                    List<DataRowImpl> otSubTn = otTn.stream().filter(a -> StringUtils.equals(amtrlCode,a.getString("mtrl_code"))).collect(Collectors.toList());
                    List<DataRowImpl> otSubOpts = otOpts.stream().filter(a -> StringUtils.equals(amtrlCode,a.getString("mtrl_code"))).collect(Collectors.toList());
                    // For a material where neither side has ds_opts rows, every linked order
                    // supplying it is dropped from otTn, so its need stays inside tn_qty_s.
                    if(CollectionUtils.isEmpty(owSubOpts) && CollectionUtils.isEmpty(otSubOpts) && CollectionUtils.isNotEmpty(otSubTn)) {
                        Set<String> otSubTnKeySet = otSubTn.stream().map(a -> BsUtils.getKey(a, new String[] {"mo_code","main_code"})).collect(Collectors.toSet());
                        otTn = otTn.stream().filter(a -> !otSubTnKeySet.contains(BsUtils.getKey(a, new String[] {"mo_code","main_code"}))).collect(Collectors.toList());
                        otOpts = otOpts.stream().filter(a -> !otSubTnKeySet.contains(BsUtils.getKey(a, new String[] {"mo_code","main_code"}))).collect(Collectors.toList());
                    }

                    //加减关系处理
                    Set<String> owSubOptSkuSet = owSubOpts.stream().map(a -> a.getString("sku_code")).collect(Collectors.toSet());
                    // Linked orders whose options share a SKU with opt_mo's options for the
                    // material are dropped as well, keeping their need in the total.
                    List<DataRowImpl> existSkuList = otSubOpts.stream().filter(a -> owSubOptSkuSet.contains(a.getString("sku_code"))).collect(Collectors.toList());
                    if(CollectionUtils.isNotEmpty(existSkuList) && CollectionUtils.isNotEmpty(otSubTn)) {
                        Set<String> otSubTnKeySet = existSkuList.stream().map(a -> BsUtils.getKey(a, new String[] {"mo_code","main_code"})).collect(Collectors.toSet());
                        otTn = otTn.stream().filter(a -> !otSubTnKeySet.contains(BsUtils.getKey(a, new String[] {"mo_code","main_code"}))).collect(Collectors.toList());
                        otOpts = otOpts.stream().filter(a -> !otSubTnKeySet.contains(BsUtils.getKey(a, new String[] {"mo_code","main_code"}))).collect(Collectors.toList());
                    }
                }
                // Whatever remains in otTn is subtracted, such as order B with options when A has
                // none; in the example above, 14 becomes 10.
                BigDecimal adecTnQty = BigDecimal.ZERO;
                if(CollectionUtils.isNotEmpty(otTn)) {
                    adecTnQty = otTn.stream().map(b -> b.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                if(NumberUtils.greater(adecTnQty, BigDecimal.ZERO)) {
                    // The same amount comes off every own row under this main code, which keeps
                    // their tn_qty_s equal.
                    List<DataRowImpl> updateList = tmpTn.stream().filter(a -> StringUtils.equals(a.getString("mo_code"),a.getString("opt_mo")) && StringUtils.equals(athisMainCode,a.getString("this_main_code"))).collect(Collectors.toList());
                    for(DataRow row : updateList) {
                        BigDecimal oldTnQtys = row.getNumeric("tn_qty_s");
                        row.setNumeric("tn_qty_s", NumberUtils.subtract(oldTnQtys, adecTnQty));
                    }
                }
                tmpTnOwn.removeAll(removeList);
            }
            queryParams.setObject("tmp_tn", tmpTn);
            return;
        }
        queryParams.setObject("tmp_tn", new DataTable());
    }

    private void getTmpMpForNoAppoint(final DataRow queryParams) {
        DataTable resultData = new DataTable();
        // 当有合并工单且不是指定合并时
        if(queryParams.existsAndNotEmpty("mo_grp") && "n".equals(queryParams.getString("appoint_flag"))) {
            // Sums issued LPN quantity, lpn_init_qty minus bk_qty, per group order, material, main
            // code and SKU, counting only LPNs whose mn_out_date falls in the group window. The
            // SKU is null for non-SKU materials, so their rows collapse into one, and opt_mo is
            // carried along for the merge step.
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
            resultData = masterDaoHelper.select(querySql, queryParams);
        }
        queryParams.setObject("tmp_mp_for_no_appoint", resultData);
    }

    private void getTmpMergeMpDataForNoAppoint(final DataRow queryParams) {
        DataTable tmpMp = queryParams.getObject("tmp_mp_for_no_appoint", DataTable.class);
        DataTable tmpTn = queryParams.getObject("tmp_tn", DataTable.class);
        DataTable dsOptsData = queryParams.getObject("ds_opts", DataTable.class);
        String[] keyArr = {"mo_code","mtrl_code","main_code"};
        String[] keyArrThree = {"opt_mo","mtrl_code","this_main_code"};
        List<DataRowImpl> tmpMergeMpList = new ArrayList<>(16);
        Map<String, List<DataRowImpl>> owTnGroup = dsOptsData.stream().collect(Collectors.groupingBy(a -> BsUtils.getKey(a, keyArr)));
        tmpMp.forEach(mpRow -> {
            String mpRowKeyVal = BsUtils.getKey(mpRow, keyArr);
            // Prepared rows with no tmp_tn row for the same order, material and main code are
            // skipped, such as those of orders not linked to opt_mo.
            DataRowImpl drMo = tmpTn.stream().filter(a -> mpRowKeyVal.equals(BsUtils.getKey(a, keyArr))).findFirst().orElse(null);
            if(drMo == null) {
                return;
            }


            BigDecimal ampQty = BigDecimal.ZERO;
            // owTn holds opt_mo's options under the linked main code and otTn holds this row's own
            // options; for opt_mo's own rows both are the same list.
            List<DataRowImpl> owTn = owTnGroup.get(BsUtils.getKey(drMo, keyArrThree));
            List<DataRowImpl> otTn = owTnGroup.get(BsUtils.getKey(mpRow, keyArr));
            // The quantity counts when neither side has options, or when both do and share a SKU;
            // options on only one side contribute 0. This follows the rule getTmpTnData applies to
            // need.
            if(CollectionUtils.isEmpty(otTn) && CollectionUtils.isEmpty(owTn)) {
                ampQty = mpRow.getNumeric("mp_qty");
            } else if(CollectionUtils.isNotEmpty(owTn) && CollectionUtils.isNotEmpty(otTn)) {//加减关系处理
                List<String> owSkuList = owTn.stream().map(a -> a.getString("sku_code")).collect(Collectors.toList());
                boolean existSku =  otTn.stream().anyMatch(a -> owSkuList.contains(a.getString("sku_code")));
                if(existSku) {
                    ampQty = mpRow.getNumeric("mp_qty");
                }
            }

            // Amounts gather on one row per opt_mo and this_main_code, stored as mo_code and
            // main_code so disposeTmpMtrlLocData can find them. For example, A prepared 6 and
            // linked B prepared 2 with no options gives mp_qty 8. A row is created even when the
            // amount is 0.
            DataRow existMpRow = tmpMergeMpList.stream()
                    .filter(b -> BsUtils.getKey(b, new String[] {"mo_code","main_code"}).equals(BsUtils.getKey(drMo, new String[] {"opt_mo","this_main_code"})))
                    .findFirst().orElse(null);
            if(existMpRow != null) {
                BigDecimal newMpQty = NumberUtils.add(existMpRow.getNumeric("mp_qty"),ampQty);
                existMpRow.setObject("mp_qty", newMpQty);
            } else {
                DataRowImpl newMpRow = new DataRowImpl();
                newMpRow.setObject("mo_code", drMo.getObject("opt_mo"));
                newMpRow.setString("main_code",drMo.getString("this_main_code"));
                newMpRow.setObject("mp_qty", ampQty);
                tmpMergeMpList.add(newMpRow);
            }
        });
        DataTable tmpMergeMp = new DataTable();
        tmpMergeMp.addRows(tmpMergeMpList);
        queryParams.setObject("tmp_merge_mp_for_no_appoint", tmpMergeMp);
    }

    protected void getTmpMergeMpDataForAppoint(final DataRow queryParams) {
        DataTable tmpMergeTnData = queryParams.getObject("tmp_merge_tn", DataTable.class);
        DataTable tmpMp = queryParams.getObject("tmp_mp_for_appoint", DataTable.class);
        DataTable dsOptsData = queryParams.getObject("ds_opts", DataTable.class);
        DataTable tmpMergeMp = new DataTable();
        String[] keyArr1 = {"mo_code","mtrl_code","main_code"};
        String[] moMtrlKeyArr = {"mo_code","mtrl_code"};
        // Starts from the merge need rows, so the result has one row per tmp_merge_tn row and only
        // mp_qty is rewritten.
        tmpMergeMp.mergeDataTable(tmpMergeTnData);
        Map<String, List<DataRowImpl>> owTnGroup = dsOptsData.stream().collect(Collectors.groupingBy(a -> BsUtils.getKey(a, keyArr1)));
        // These are the order-material pairs that share the group need; only their prepared
        // quantity is summed, including that of the row's own order.
        List<String> tnMoMtrlCodes = tmpMergeTnData.stream().map(a -> BsUtils.getKey(a, moMtrlKeyArr)).collect(Collectors.toList());
        tmpMergeMp.forEach(row -> {
            String mtlrCode = row.getString("mtrl_code");
            List<DataRowImpl> owTn = new ArrayList<>();
            if(owTnGroup.containsKey(BsUtils.getKey(row, keyArr1))) {
                owTn = owTnGroup.get(BsUtils.getKey(row, keyArr1));
            }
            List<DataRowImpl> otMn = new ArrayList<>();
            // With own options, prepared rows count only for the SKUs named in them; without
            // options, only prepared rows with no SKU count. For example, A and B merged on M with
            // no options and no SKU, prepared 3 and 5, each get mp_qty 8.
            if(CollectionUtils.isNotEmpty(owTn)) {
                List<String> owTnSkuCodes = owTn.stream().map(a -> a.getString("sku_code")).collect(Collectors.toList());
                otMn = tmpMp.stream().filter(a -> StringUtils.equals(a.getString("mtrl_code"), mtlrCode)
                        && tnMoMtrlCodes.contains(BsUtils.getKey(a, moMtrlKeyArr)) && owTnSkuCodes.contains(a.getString("sku_code"))).collect(Collectors.toList());
            } else {
                otMn = tmpMp.stream().filter(a -> StringUtils.equals(a.getString("mtrl_code"), mtlrCode)
                        && tnMoMtrlCodes.contains(BsUtils.getKey(a, moMtrlKeyArr)) && a.notExistsOrIsEmpty("sku_code")).collect(Collectors.toList());
            }

            BigDecimal sumMpQty = otMn.stream().map(a -> a.getNumeric("mp_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            row.setNumeric("mp_qty", sumMpQty);
        });
        queryParams.setObject("tmp_merge_mp_for_appoint", tmpMergeMp);
    }

    /**
     * Runs regardless of mo_grp or appoint_flag. Its result is read only by
     * getTmpMergeMpDataForAppoint, which has nothing to fill unless tmp_merge_tn has rows.
     */
    protected void getTmpMpForAppoint(final DataRow queryParams) {
        // Prepared quantity is summed per order, material, main code and SKU; mp_qty_s is the
        // total per order and main code, and rw numbers the rows within it.
        String querySql = " with tmp_mo as ( \n" +
                " select a.org_code,a.mo_code,a.mo_stat,a.mo_grp, \n" +
                " min(a.created_date) over() bof_date \n" +
                "\n" +
                " from bs_mo a \n" +
                " where a.org_code =:org_code \n" +
                // 统计欠料的工单不需要考虑已经结案的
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
        queryParams.setObject("tmp_mp_for_appoint", masterDaoHelper.select(querySql, queryParams));
    }

    protected void getTmpMergeTnData(final DataRow queryPrams) {
        DataTable tmpMergeTnData = new DataTable();
        final DataTable tmpMnAll = queryPrams.getObject("tmp_mn_all", DataTable.class);
        // Rows that share in the group need; their order-material pairs decide which other orders'
        // options can change a row's need.
        List<DataRowImpl> subAll = tmpMnAll.stream().filter(a -> NumberUtils.greater(a.getNumeric("grp_tn_qty_s"),BigDecimal.ZERO)).collect(Collectors.toList());
        DataTable dsOptsData = queryPrams.getObject("ds_opts",DataTable.class);
        String[] moMainMtrlArr = {"mo_code","main_code","mtrl_code"};
        Map<String, List<DataRowImpl>> dsOptsGroup = dsOptsData.stream().collect(Collectors.groupingBy(a -> BsUtils.getKey(a, moMainMtrlArr)));
        Set<String> subMoMtrlSet = subAll.stream().map(a -> BsUtils.getKey(a, new String[] {"mo_code","mtrl_code"})).collect(Collectors.toSet());
        tmpMnAll.forEach(row -> {
            BigDecimal grpTnQtys = row.getNumeric("grp_tn_qty_s");
            if(NumberUtils.greater(grpTnQtys, BigDecimal.ZERO)) {
                String amoCode = row.getString("mo_code");
                String amtrlCode = row.getString("mtrl_code");
                String keys = BsUtils.getKey(row, new String[]{"mo_code","main_code","mtrl_code"});
                // Own SKU options for this order, main code and material; the list is empty when
                // there are none.
                List<DataRowImpl> owMn = dsOptsGroup.containsKey(keys) ? dsOptsGroup.get(keys) : new ArrayList<>();
                // Options of other orders for the same material, limited to orders that also share
                // the group need.
                List<DataRowImpl> otMn = dsOptsData.stream().filter(a -> StringUtils.equals(a.getString("mtrl_code"),amtrlCode) && subMoMtrlSet.contains(BsUtils.getKey(a, new String[] {"mo_code","mtrl_code"})) && !StringUtils.equals(a.getString("mo_code"),amoCode)).collect(Collectors.toList());
                BigDecimal atnQtys = BigDecimal.ZERO;
                // Without own options, the other orders' SKU amounts come off the group total: a
                // group total of 8 with B's options at 2 gives A 6. With own options, the need is
                // the row's tn_qty plus the other orders' amounts for the same SKUs: A's tn_qty 5
                // on SKU S plus B's 2 on S gives 7.
                if(CollectionUtils.isEmpty(owMn)) {
                    BigDecimal skuMnQty = otMn.stream().map(a -> a.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    atnQtys = NumberUtils.subtract(grpTnQtys,skuMnQty);
                } else {
                    for(DataRow b : owMn) {
                        List<DataRowImpl> otSubMn = otMn.stream().filter(a -> StringUtils.equals(a.getString("sku_code"),b.getString("sku_code"))).collect(Collectors.toList());
                        BigDecimal otSubMnSkuMnQty = otSubMn.stream().map(c -> c.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        atnQtys = NumberUtils.add(atnQtys, otSubMnSkuMnQty);
                    }
                    atnQtys = NumberUtils.add(atnQtys, row.getNumeric("tn_qty"));
                }
                DataRowImpl addRow = new DataRowImpl();
                // mp_qty starts at 0 and is overwritten by getTmpMergeMpDataForAppoint.
                addRow.setNumeric("mp_qty", BigDecimal.ZERO);
                addRow.setObject("tn_qty_s", atnQtys);
                BsUtils.setColumnCodeAndValueFromRow(addRow, row, new String[]{"mo_code","mtrl_code","main_code","mo_grp"});
                tmpMergeTnData.add(addRow);
            }
        });
        queryPrams.setObject("tmp_merge_tn", tmpMergeTnData);
    }

    protected void getTmpMtrlLoc(final DataRow queryParams) {
        // tmp_tn and tmp_bl keep only materials present in this order's location rows. needqty and
        // mp_qty are per material and main code, while needqty_s and mp_qty_s are per main code.
        // The inner join to tmp_tn drops locations that have no need line. Lines without an LPN
        // get mp_qty 0, and the max over main_code gives them the main code's mp_qty_s. For
        // example, main code X with M1 prepared 4 and M2 not prepared gives both rows mp_qty_s 4;
        // with no LPN under X at all, the value stays null.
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
        // Appoint mode also requires positive need on the line itself, so a zero-need line is
        // dropped even when its main code has need.
        if("y".equals(queryParams.getString("appoint_flag"))) {
            querySql += "and b.needqty > 0 \n";
        }

        // The process filter is applied only when the caller supplied wp_code.
        if(queryParams.existsAndNotEmpty("wp_code")){
            querySql+="and a.wp_code =:wp_code \n";
        }
        final DataTable tmpMtrlloc = masterDaoHelper.select(querySql, queryParams);
        final List<Integer> mgTypeArry = getCompareMgType();
        final Collection<DataRowImpl> rightList = tmpMtrlloc.subRows(row -> {
            // Non-SKU materials lose sku_code, so later keys built from order, material and SKU
            // carry no SKU for them.
            if("n".equals(row.getString("is_use_sku"))){
                row.setNull("sku_code");
            }
            // Rows whose mg_type is outside getCompareMgType are dropped and logged at debug level
            // with the type's display name.
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}",columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }
            return true;
        });
        // The filtered rows replace the query rows in the same table before it is stored as
        // tmp_mtrl_loc.
        tmpMtrlloc.clearRows();
        tmpMtrlloc.addRows(rightList);
        queryParams.setObject("tmp_mtrl_loc", tmpMtrlloc);
    }

    /**
     * Only the exact value y turns on the filter; an absent or different value shows every row.
     */
    private boolean isShowUncomple(final DataRow params) {
        return "y".equals(getStringOrDefaultBlank(params, "show_uncomple"));
    }
}
