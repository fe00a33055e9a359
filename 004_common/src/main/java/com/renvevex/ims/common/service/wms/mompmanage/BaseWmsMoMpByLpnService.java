/*
 * Builds the LPN-level steps of production stock preparation: the list of LPN stock a work order
 * or order group may pick, the recommended picking detail, and the checks run on each scanned or
 * selected LPN before it is saved. getMpLpnStockDt builds one SQL statement from flags in params,
 * then narrows the rows material by material through the recommend service's screening calls. The
 * check methods pass one shared params row down a chain: select LPN, select material, common scan
 * check, quantity checks, new-label checks. They report back by writing keys such as is_save,
 * is_input_new_lpn_qrcode and lpn_mp_out_way into that row. Several entry points here only throw a
 * BusinessException, so a subclass must override them before the flows that reach them can finish.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * wms_mo_mp_bylpn 生产备货 LPN
 *
 */
public class BaseWmsMoMpByLpnService extends BaseWmsMoMpService {

    /**
     * Bound to the runtime class through getClass(), so debug lines from a subclass are logged
     * under the subclass name.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Every recommendation and screening call in this class goes through this accessor, and the
     * base version always throws, so a subclass must return a real service before any path that
     * reaches it can complete.
     */
    protected BaseWmsRecommendService getBaseWmsRecommendService(){
        throw new BusinessException(getOverrideFuncExceptionMsg("getBaseWmsRecommendService"));
    }


    /**
    * 获取物料库存表(LPN)
    *
    * @param params
    *
    * @return _table_
    */
    @Override
    public DataRow getMpLpnStockDt(DataRow params) {
        // The key is set to null up front so that each early return below still carries
        // bs_lpn_stock_table.
        DataRow result = DataRowImpl.create();
        result.setObject("bs_lpn_stock_table",null);
        // checkParams is a separate row that holds the SQL bind values and scratch keys
        // (mtrl_code, is_back_mo, recommend_type). The keys set on it later are not written into
        // the caller's params.
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        // Decides whether the bs_mn_mtrl existence check must also require tn_qty > 0, not just
        // tn_qty_s > 0.
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
        StringBuilder query = new StringBuilder();
        // Group mode puts the temp_mo query text first, because the exists clauses appended later
        // join temp_mo.
        if(showAllMoDateTableInfo(params)) {
            addTempQuerySql(params,query);
        }
        // rma_code comes from the type-1 LPN attribute through a left join, so it is null for LPNs
        // without that attribute.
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
        // Only stock not flagged is_return='n' is listed.
        query.append("where bs_lpn_stock.is_return='n'\n");
        // isMgTypeForLpn is read twice. Here it picks the management-type filter: LPN-managed
        // stock needs lpn_type=2 and mg_type=1, otherwise mg_type must be 2 or 3. Below it picks
        // which builder appends the scan filters and their bind values.
        if(isMgTypeForLpn()) {
            query.append("and bs_lpn_stock.lpn_type=2 and bs_mtrl.mg_type=1 \n");
        }else{
            query.append("and bs_mtrl.mg_type in (2,3) \n");
        }
        if(isMgTypeForLpn()){
            addMpLpnStockDtSqlForLpn(query,params,checkParams);
        }else{
            addMpLpnStockDtSqlForMtrl(query,params,checkParams);
        }
        //bs_mn_mtrl.tn_qty_s表示是我的属性， tn_qty是扫描料号后才用，否则无法根据主料号出结果
        if(showAllMoDateTableInfo(params)){
            // Group mode: a given store restricts stock to that store. Without one, the stock's
            // store must be linked to at least one order in temp_mo.
            if(params.existsAndNotEmpty("store_code")) {
                query.append("and bs_lpn_stock.store_code =:store_code \n");
            }else{
                query.append("and exists (\n");
                query.append("select 1 from bs_mn_store \n");
                query.append("inner join temp_mo on temp_mo.org_code = bs_mn_store.org_code and temp_mo.mo_code = bs_mn_store.mn_code\n");
                query.append("where bs_mn_store.org_code =bs_lpn_stock.org_code and bs_mn_store.store_code =bs_lpn_stock.store_code\n");
                query.append(")\n");
            }
            // The material must be on the material list of some grouped order with tn_qty_s > 0.
            query.append("and exists(select 1 from bs_mn_mtrl x \n");
            query.append("  inner join temp_mo on temp_mo.org_code = x.org_code and temp_mo.mo_code = x.mn_code\n");
            query.append("  where bs_lpn_stock.org_code=x.org_code and bs_lpn_stock.mtrl_code=x.mtrl_code \n");
            query.append("  and x.tn_qty_s>0  \n");
            // isPointMtrl adds the tn_qty condition inside the same exists clause, so both
            // quantities must be positive on one bs_mn_mtrl row.
            if(isPointMtrl) {
                query.append("  and x.tn_qty >0\n");//单点的时候才需要传递这个条件，否则无法获取正确的结果
            }
            query.append(")\n");
        }else{
            // Single-order mode runs the same two checks, bound to :mn_code instead of temp_mo.
            if(params.existsAndNotEmpty("store_code")) {
                query.append("and bs_lpn_stock.store_code =:store_code \n");
            }else{
                query.append("and exists (\n");
                query.append("select 1 from bs_mn_store where bs_mn_store.org_code =bs_lpn_stock.org_code and bs_mn_store.store_code =bs_lpn_stock.store_code\n");
                query.append("and bs_mn_store.mn_code =:mn_code\n");
                query.append(")\n");
            }
            query.append("and exists(select 1 from bs_mn_mtrl x \n");
            query.append("  where bs_lpn_stock.org_code=x.org_code and bs_lpn_stock.mtrl_code=x.mtrl_code \n");
            query.append("  and x.mn_code=:mn_code  and x.tn_qty_s>0  \n");
            if(isPointMtrl) {
                query.append("  and x.tn_qty >0\n");//单点的时候才需要传递这个条件，否则无法获取正确的结果
            }
            query.append(")\n");
        }

        // For every mo_type other than 2, LPNs carrying the type-1 attribute are excluded. With
        // mo_type 2 they stay in the list and reach the RMA screening in the loop below.
        if(2 != params.getInt("mo_type")){
            query.append("and bs_lpn_attr.lpnattr_value is null \n");
        }

        checkParams.setString("mn_code",params.getString("mn_code"));
        //除去 scrap, isRC, 锁定, BulkCard 的安全库存
        Long[] checkType = {1024L, 4194304L, 16384L, 262144L, 536870912L, 134217728L, 8589934592L, 4294967296L,
                274877906944L, 1073741824L};
        // Order types 1 and 2 swap the flag list. They drop 262144L, 4294967296L and 274877906944L
        // and add 131072L, giving eight values instead of ten. getConditionSql then turns the
        // chosen array into extra conditions on bs_lpn_stock.
        if(1 == params.getInt("mo_type") || 2 == params.getInt("mo_type")) {
            checkType = new Long[]{1024L, 4194304L, 16384L, 131072L, 536870912L, 134217728L, 8589934592L, 1073741824L};
        }
        String conditionSql = bsLpnStockService.getConditionSql("bs_lpn_stock",checkType);
        query.append(conditionSql + "\n");
        //先进先出
        if(1 == params.getInt("fl_rule") || 3 == params.getInt("fl_rule")){
            // fl_rule 1 or 3 lists the oldest fifo_date first; any other value lists the newest
            // first.
            query.append("order by bs_lpn_stock.fifo_date \n");
        }else{
            query.append("order by bs_lpn_stock.fifo_date desc \n");
        }
        // The server time is bound as :current_date before the query runs, so date comparisons use
        // the database host's clock.
        checkParams.setDate("current_date",masterDaoHelper.getServerDateTime());
        DataTable dataTable = masterDaoHelper.select(query.toString(),checkParams);
        // No stock at all returns the result with a null table rather than an empty one.
        if(dataTable.isEmpty()){
            logger.debug("获取LPN库存列表：{}",0);
            return result;
        }
        logger.debug("获取LPN库存列表：{}",dataTable.size());
        // Used as a set of material codes that may keep their stock rows. It is case-sensitive, so
        // codes that differ only in case stay separate keys.
        DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
        if(showAllMoDateTableInfo(params)) {
            // In group mode the order group is passed to the reserved-material lookup under
            // select_mo_grp.
            checkParams.setString("select_mo_grp",params.getString("mo_grp"));//传递参数
        }
        DataTable mnMtrlTable = getMpLpnStockDtForMnMtrlDtTableForMpInit(checkParams);
        params.remove("select_mo_grp");
        //根据预留的物料，来控制库存是否正确
        List<String> mtrlCodes = new ArrayList<>();
        // Walks the order's reserved materials. Only rows whose mg_type is in getCompareMgType()
        // mark their material with "y".
        mnMtrlTable.forEach(row -> {
            if(mnMtrlMap.notExists(row.getString("mtrl_code"))){
                mtrlCodes.add(row.getString("mtrl_code"));
            }
            // A material with stock but no marked row is dropped by the filter below.
            if (getCompareMgType().contains(row.getInt("mg_type"))) {//处理原材料的 标签数量大于等于扫码数量（后续的ib工单、工单车间领用需要，其他情况如果要用，可以覆写getCompareMgType添加进去即可）
                mnMtrlMap.setString(row.getString("mtrl_code"), "y");
            }
        });
        // Keeps only rows of marked materials and groups them by mtrl_code. Each list keeps the
        // SQL's fifo order, but the default groupingBy map keeps no key order. For example, rows
        // A1, B1, A2 become A:[A1,A2] and B:[B1], and the materials may come out in either order.
        Map<String,List<DataRowImpl>> mtrlCodeCollects = (Map) dataTable.stream().filter(row -> mnMtrlMap.exists(row.getString("mtrl_code"))).collect(Collectors.groupingBy(t -> t.getString("mtrl_code")));
        // As with an empty query, the table stays null when no stock row matches a marked
        // material.
        if(mtrlCodeCollects.isEmpty()){
            return result;
        }
        List<DataRowImpl> finalList = new ArrayList<>();
        // Each material passes through a pipeline: RMA screening, then the bad-quality screen for
        // a finished-product pick, then the MSD and red-card/overdue screens for order types 1 and
        // 2. A continue ends that material either with its replacement list already added or with
        // nothing added.
        for(String mtrlCode : mtrlCodeCollects.keySet()){
            List<DataRowImpl> list = mtrlCodeCollects.get(mtrlCode);
            logger.debug("开始过滤物料：{} 的LPN库存列表：{}",mtrlCode,list.size());
            if(list.isEmpty()){
                continue;
            }
            //RMA处理 优先出库 退料和子件退料
            boolean isBackMo = 2 == params.getInt("mo_type") || (1 == params.getInt("mo_type") && mtrlCode.equals(params.getString("prod_code")));
            // The back-order case is mo_type 2, or mo_type 1 when this material is the order's
            // prod_code. The string flag "y" is placed on checkParams for the RMA screen.
            if(isBackMo){
                checkParams.setString("is_back_mo", "y");//附加上标识，不处理int类型的
            }
            // The material code and recommend_type 2, the same type getRecommendDt sends, tell the
            // screening calls which list they are handling.
            checkParams.setString("mtrl_code",mtrlCode);
            checkParams.setInt("recommend_type", 2);
            list = getBaseWmsRecommendService().screenBackMoRmaCode(checkParams,list);
            // A null return means RMA rows were found. Those rows, read from rma_list on
            // checkParams, replace the material's whole list and skip every later screen.
            if(list == null){
                List<DataRowImpl> rmaList = checkParams.getObject("rma_list",List.class);
                logger.debug("获取物料：{} 的LPN库存列表，客退编码结果集：{}",mtrlCode,rmaList.size());
                finalList.addAll(rmaList);
                continue;
            }
            //成品领料时，货位不可领超过 不良品数量
            if(1 == params.getInt("mo_type") && mtrlCode.equals(params.getString("prod_code"))){
                //工单车间：成品领料，非成品和半成品不走
                checkParams.setString("not_screen_part_rc","y");
                // For a finished-product pick under mo_type 1, a non-empty bad-quality list
                // replaces the normal stock for this material. An empty one lets the normal list
                // continue.
                List<DataRowImpl> badList = getBaseWmsRecommendService().screenBadQltyStatData(checkParams, list);
                if(!badList.isEmpty()){//根据不良品处理
                    logger.debug("获取LPN库存列表，不良品结果集：{}",badList.size());
                    finalList.addAll(badList);
                    continue;
                }
            }
            // The exposure-timeout screen runs before the red-card and expiry screen. An empty
            // list after either one drops the material.
            if(1 == params.getInt("mo_type") || 2 == params.getInt("mo_type")) {
                //更新一下 过滤物料暴露超时和覆检次数
                list = getBaseWmsRecommendService().screenMsdOverDueData(checkParams, list);
                // The list is reassigned from the screen's return value.
                logger.debug("获取LPN库存列表，过滤物料暴露超时和复检次数后：{}", list.size());
                if (list.isEmpty()) {
                    continue;
                }
                //再处理一下 红牌和全局 超过效期的
                list = getBaseWmsRecommendService().screenAllRcAndOverDue(params,list);
                // The red-card and expiry screen receives the caller's params, not checkParams.
                logger.debug("获取LPN库存列表，过滤物料红牌（全局）、超期后：{}", list.size());
                if (list.isEmpty()) {
                    continue;
                }
            }
            //返回结果
            finalList.addAll(list);
            logger.debug("结束过滤物料：{} 的LPN库存列表。",mtrlCode);
        }
        // Scanning a material code caps the combined list at 50 rows, counted after all screening.
        // For example, 70 surviving rows leave 50, and the total size set below is 50.
        if(isScanCodeType(params,"mtrl_code")){//具体料号的进行限制
            finalList = finalList.stream().limit(50L).collect(Collectors.toList());
        }
        // The queried table object is reused as the container. Its rows are replaced by the
        // screened list.
        dataTable.clearRows();
        dataTable.addRows(finalList);
        dataTable.setTotalSize(finalList.size());
        // The user-power filter runs only when the scan type is storeloc_code.
        if(isScanCodeType(params,"storeloc_code")){
            filterMtrlDtByUserPower(params, dataTable);
        }
        // Only this line fills bs_lpn_stock_table with a table; every earlier return leaves it
        // null.
        result.setObject("bs_lpn_stock_table",dataTable);
        return result;
    }

    /**
     * Binds the scanned LPN as lpn, then expands it into the ext_lpn values of its node's children
     * through bsLpnCommonService. Stock is restricted to those children, and the list is the bind
     * value for the IN clause.
     */
    protected void addMpLpnStockDtSqlForLpn(StringBuilder query,DataRow params,DataRow checkParams){
        String lpn = params.getString("scan_lpn");
        checkParams.setString("lpn",lpn);
        // The list replaces ext_lpn_list on checkParams.
        List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(checkParams);
        checkParams.setObject("ext_lpn_list",extLpns);
        query.append("and bs_lpn_stock.ext_lpn in (:ext_lpn_list) \n");
    }

    /**
     * Overridable hook for the reserved-material rows. getMpLpnStockDt keeps stock only for
     * materials this table marks.
     */
    protected DataTable getMpLpnStockDtForMnMtrlDtTableForMpInit(DataRow checkParams){
        return wmsMnMpCountService.getMnMtrlDtTableDataForMpInit(checkParams);
    }

    /**
    * 获取LPN推荐备货明细数据条件
    *
    * @param params
    *
    * @return _table_
    *         org_code
    *         store_code,storesub_code
    *         lpn_id
    *         mo_code
    *         mtrl_code
    *         main_code
    *         seq
    *         recommend_id
    *         fifo_date
    *         to_storedt_id
    *         lock_id
    *         lpn_lock_dt_id
    *         sup_code
    *         lotno
    *         sku_code
    *         part_id
    *         storeloc_code
    *         store_date
    *         lpn
    *         lpn_qty
    *         mtrl_desc
    *         lpn_date_code
    *         sub_batch_no
    *         out_lotno
    *         batch_no
    *         is_msd
    *         floor_time
    *         left_time
    *         out_rc_date
    *         is_enough
    *         msd_reset_time
    */
    @Override
    public DataRow getRecommendDt(DataRow params) {
        // recommend_type 2 matches the value getMpLpnStockDt passes to the screening calls.
        DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 2);
        // Order and store keys come from params first.
        BsUtils.copyNotBlankValue(params,recParams,new String[] {"org_code","mo_code","store_code","storesub_code"});
        DataRow selectRow = getSelectTableRow(params);
        //获取对应的工单或者上线单号
        BsUtils.copyNotBlankValue(selectRow,recParams,new String[] {"mo_code","wp_code","dev_code","sub_code","pos_code"});
        // The selected row's order and position keys are copied after the params ones, so a value
        // copied from the selected row replaces the same key taken from params.
        recParams.setString("mtrl_code",selectRow.getString("mtrl_code"));
        //附加上main_code 不为空时 设置为主料号，为空时，设置当前料号
        if(selectRow.notExistsOrIsEmpty("main_code")){
            recParams.setString("main_code",selectRow.getString("mtrl_code"));
        }else{
            recParams.setString("main_code",selectRow.getString("main_code"));
        }
        // Adds the user material-power key to recParams so the recommend call can apply it.
        setCheckUserMtrlPowerParamsKeyForRecommend(params,recParams);
        // 获取推荐备货LPN
        DataRow recDataRow = getBaseWmsRecommendService().recommend(recParams);
        DataRow result = DataRowImpl.create();
        // The recommend service's _result_ object is passed on unchanged as recommend_dt_table.
        result.setObject("recommend_dt_table",recDataRow.getObject("_result_"));
        return result;
    }

    /**
    *    对Lpn进行扫描检核
    *
    * @param params
    *         org_code
    *         store_code
    *         mo_code
    *         storeloc_code
    *         step
    *         scan_lpn
    */
    public void checkStepScanLpnCommon(DataRow params){
        // Always throws here. checkStepSelectLpnStockTableAfter and checkBeforeSaveForSeqLpn call
        // it, so both need a subclass that overrides it.
        throw new BusinessException(getOverrideFuncExceptionMsg("checkStepScanLpnCommon"));
    }


    /**
     * 是否部分备货：根据物料
     * @param params
     * @return true:根据物料领料
     */
    protected boolean isObRuteByMtrl(DataRow params){
        // Compares against a literal, so a missing or different ob_rute gives false instead of an
        // exception.
        return "mtrl_code".equals(params.getString("ob_rute"));
    }

    /**
     * True only when ob_rute is exactly storeloc_code, the same test getMoMtrlStorelocCodeData
     * applies.
     */
    protected boolean isObRuteByStoreloc(DataRow params){
        return "storeloc_code".equals(params.getString("ob_rute"));
    }

    /**
    *    推荐备货明细表选中后触发
    *
    * @param params
    *         org_code
    *         store_code
    *         bs_lpn_stock_table	0
    */
    public void checkStepSelectLpnStockTable(DataRow params){
        // The table parameter is checked through checkHelper with type 5L before get(0) reads from
        // it. Only the first selected row is used.
        checkHelper.checkParams(params,"bs_lpn_stock_table", 5L);
        DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
        // The id is written under two keys. checkStepScanSelectOutQty reads select_lpn_id, and the
        // common scan checks read lpn_id.
        params.setString("select_lpn_id",selectRow.getString("lpn_id"));
        params.setString("lpn_id",selectRow.getString("lpn_id"));
        //物料放到最后处理，这样可以保证，选择lpn后的后续逻辑复用
        checkStepSelectMtrlTable(params);
        checkStepSelectLpnStockTableAfter(params);
    }

    protected void checkStepSelectLpnStockTableAfter(DataRow params){
        // mg_type 2 sets bsp131 to 3 before the common LPN scan check runs.
        if(params.existsAndNotEmpty("mg_type") && 2 == params.getInt("mg_type")){
            params.setInt("bsp131", 3);
        }
        // Reaches the overridable common check, which throws unless a subclass overrides it.
        checkStepScanLpnCommon(params);
    }

    /**
    *    线边非整盘批量领料
    *
    * @param params
    *         org_code
    *         ext_lpn
    *         mo_code
    *         wp_code
    *         not_allow_split	n
    *         lot_mtrl_code
    *         lpn_id
    *              null
    */
    public void checkBeforeSaveForSeqLpn(DataRow params){
        // The order is checked first. The ext_lpn scan runs only when an ext_lpn is given, and the
        // common LPN check always runs.
        checkStepSelectMoCode(params);
        if(params.existsAndNotEmpty("ext_lpn")) {//存在才处理
            checkStepScanExtLpn(params);
        }
        checkStepScanLpnCommon(params);
        // Light-shelf handling applies only when a light-off storage location is supplied.
        if(params.notExistsOrIsEmpty("light_off_storeloc_code")) {
            return;
        }
        // The strategy is resolved for the caller's org_code.
        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params,params.getString("org_code"));
        if(isUseLightShelf){
            String lightOffStorelocCode = params.getString("light_off_storeloc_code");
            String lightOffStoreCode = params.getString("light_off_store_code");
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code",params.getString("org_code"));
            checkParams.setString("storeloc_code",lightOffStorelocCode);
            checkParams.setString("store_code",lightOffStoreCode);
            DataRow swhDmdRow = wmsSwhDevService.getSwhDmdDataRowByStorelocCode(checkParams);
            // With no switch-demand row or no swh_dmd_type there is nothing to change, and the
            // method ends without error.
            if(swhDmdRow.isEmpty() || swhDmdRow.notExistsOrIsNull("swh_dmd_type")){
                return ;
            }
            // Only swh_dmd_type 1 puts swh_dmd_code onto params. params is then handed to the
            // colour-code lookup, so that lookup sees the code just set.
            if(1 == swhDmdRow.getInt("swh_dmd_type")){//说明需要替换为swh_dmd_code进行处理
                params.setString("swh_dmd_code",swhDmdRow.getString("swh_dmd_code"));
                wmsSwhDevService.getLightOffColourCodeBySwhDmdCode(params);
            }
        }
    }

    /**
    *  对Lpn进行扫描检核（供第三方二次开发使用）
    *
    * @param params
    *         org_code
    *         store_code
    *         mo_code
    *         wp_code
    *         lpn
    */
    public void checkStepScanLpn(DataRow params){
        // Always throws here, so a subclass override is required.
        throw new BusinessException(getOverrideFuncExceptionMsg("checkStepScanLpn"));
    }


    /**
     * 通过外部LPN进行扫描
     * @param params
     */
    public void saveByExtLpn(DataRow params){
        // Always throws here, so a subclass override is required.
        throw new BusinessException(getOverrideFuncExceptionMsg("saveByExtLpn"));
    }

    /**
     * Routes the result of an LPN scan three ways. select_out_qty goes to the partial-select
     * check. A split_flag that is set and not "n" goes to the split checks. Anything else is a
     * whole-LPN issue, which still needs the over_msg confirmation before is_save is set.
     */
    protected void checkStepScanLpnAfter(DataRow params){
        //需要处理 整盘出库时，是否强制打印子标签，如果强制则判断，否则不做处理
        if(params.exists("select_out_qty")){//非整盘出库模式
            // Checks only that select_out_qty exists, not whether it is empty.
            checkStepScanSelectOutQty(params);
            return ;
        }
        // Split mode means split_flag is present, not empty and not "n".
        if(!params.notExistsOrIsEmpty("split_flag") && !"n".equals(params.getString("split_flag"))){
            if(params.existsAndNotEmpty("not_allow_split")) {
                // not_allow_split "y" means the split must follow the allowed ratio, so the
                // quantity check always runs.
                if("y".equals(params.getString("not_allow_split"))){//不允许拆分：必须按照比例拆分
                    // With no split quantity entered, old_lpn_qty stands in for it during the
                    // check and is removed afterwards. For example, old_lpn_qty 100 is checked as
                    // split_out_qty 100, and params is left without the key.
                    if(params.notExists("split_out_qty")) {//说明没有填写拆分数量，需要附加上整盘处理
                        params.setObject("split_out_qty",params.getObject("old_lpn_qty"));
                        checkStepScanSplitOutQty(params);
                        params.remove("split_out_qty");
                    }else{
                        checkStepScanSplitOutQty(params);
                    }
                }else{
                    // A split that is allowed but has no quantity returns without setting is_save.
                    if (params.notExists("split_out_qty")) {//非整盘出库模式：没有填写数量，不做处理
                        return;
                    }
                    checkStepScanSplitOutQty(params);
                }
            }else{
                // No not_allow_split value behaves like "n": nothing happens until a split
                // quantity is entered.
                if (params.notExists("split_out_qty")) {//非整盘出库模式：没有填写数量，不做处理
                    return;
                }
                checkStepScanSplitOutQty(params);
            }
            return ;
        }
        //整盘出库也需要提示
        if(params.existsAndNotEmpty("over_msg") && (params.notExistsOrIsEmpty("over_flag") || "n".equals(params.getString("over_flag")))){
            // A pending over_msg with over_flag missing or "n" raises a client confirmation keyed
            // over_flag. Sending the request again with any other over_flag lets the method reach
            // is_save.
            throw new ClientConfirmException("over_flag",params.getString("over_msg"));
        }
        // is_save is set only after the over confirmation has passed.
        params.setString("is_save","y");
    }


    /**
     * Checks a split quantity against two limits, then decides how the split label is produced. A
     * missing new label code ends the call early with a prompt flag and without is_save.
     */
    protected void checkStepScanSplitOutQty(DataRow params){
        BigDecimal splitOutQty = params.getNumeric("split_out_qty");
        // Zero or negative split quantities are rejected before stock is read.
        if(splitOutQty.compareTo(BigDecimal.ZERO) <= 0){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1229",splitOutQty));
        }
        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setString("lpn_id",params.getString("lpn_id"));
        // Loads the stock row by lpn_id through checkHelper with type 1L. That row supplies the
        // first limit and, later, the old label's attributes.
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock",lpnStockParams,1L);
        BigDecimal maxOutQty = lpnStockRow.getNumeric("lpn_qty");
        // The first limit is the LPN's own quantity.
        if(splitOutQty.compareTo(maxOutQty) > 0){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1255",splitOutQty,maxOutQty));
        }
        //未跳过超领检查时，以需求数量为上限
        boolean isSkipOver = isSkipOverCheck(params);
        // Unless the over-issue check is skipped, the needed quantity (key spelled need_Lpn_qty)
        // becomes the limit. For example, lpn_qty 100, need 60 and split 80 pass the first test
        // and fail this one. With the check skipped, 80 passes.
        if(params.exists("need_Lpn_qty") && !isSkipOver){
            maxOutQty = params.getNumeric("need_Lpn_qty");
        }
        if(splitOutQty.compareTo(maxOutQty) > 0){
            // When a SKU or lot was selected, the message also names those columns.
            if(params.existsAndNotEmpty("sel_sku_code") || params.existsAndNotEmpty("sel_lotno")){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1228", lpnStockRow.getString("mtrl_code"),splitOutQty,getColumnDescForSkuAndLotno(params),maxOutQty));
            }else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0883", lpnStockRow.getString("mtrl_code"), splitOutQty, maxOutQty));
            }
        }
        //通过领料规则(BSP007)判定是否需要提示正确的新LPN信息，否则说明不需要处理
		int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params,null);
		// These defaults are reset on every call: no new-label prompt, and automatic label
		// printing.
		params.setString("is_input_new_lpn_qrcode","n");
        params.setString("lpn_mp_out_way","auto_print");//默认自动打印标签
        //领料后不打印子标签不处理，处理子标签打印处理
        if(isNotImsMoAllowNotLabel(params)){//非成品条码时，不处理是否新LPN扫码
            params.setString("is_save","y");
            return ;
        }
		// bsp007 1 needs a scanned new label. Without new_lpn_qrcode the method only raises the
		// prompt flag and returns without is_save. A later call that carries the code validates
		// it.
		if(1 == bsp007){
			params.setString("lpn_mp_out_way","new_lpn");
            if(!params.existsAndNotEmpty("new_lpn_qrcode")){
                params.setString("is_input_new_lpn_qrcode","y");
                return ;
            }
            checkStepScanNewLpn(params,lpnStockRow);
        }else if(params.existsAndNotEmpty("seq_lpn_split_model") && Arrays.asList("cnl","olp_cnl").contains(params.getString("seq_lpn_split_model"))){
            //线边非整盘批量领料 才会过来，不处理其他情况 CNL
            params.setString("lpn_mp_out_way","new_lpn");
            // Batch line-side picks with seq_lpn_split_model cnl or olp_cnl follow the same
            // new-label rule as bsp007 1.
            if(!params.existsAndNotEmpty("new_lpn_qrcode")){
                params.setString("is_input_new_lpn_qrcode","y");
                return ;
            }
            checkStepScanNewLpn(params,lpnStockRow);
        }
        // Reached only when no new label is needed, or when the new label passed
        // checkStepScanNewLpn.
        params.setString("is_save","y");
    }

    /**
     *  审计用，具体细节见 checkStepScanSplitOutQty
     * @param params
     */
    protected void checkStepScanSplitOutQtyByWmsAux(DataRow params){
        // The audit variant of the split check uses its own message codes. Its second limit is
        // old_audit_uncmp_qty instead of the needed quantity, and it has no
        // isNotImsMoAllowNotLabel shortcut.
        BigDecimal splitOutQty = params.getNumeric("split_out_qty");
        if(splitOutQty.compareTo(BigDecimal.ZERO) <= 0){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0952",splitOutQty));
        }
        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setString("lpn_id",params.getString("lpn_id"));
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock",lpnStockParams,1L);
        BigDecimal maxOutQty = lpnStockRow.getNumeric("lpn_qty");
        if(splitOutQty.compareTo(maxOutQty) > 0){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0418",splitOutQty,maxOutQty));
        }
        boolean isSkipOver = isSkipOverCheck(params);
        // The audit limit applies only when over-issue is not skipped and old_audit_uncmp_qty is
        // present.
        if(!isSkipOver && params.exists("old_audit_uncmp_qty")) {
            maxOutQty = params.getNumeric("old_audit_uncmp_qty");
            if (splitOutQty.compareTo(maxOutQty) > 0) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1269", splitOutQty, maxOutQty));
            }
        }
        //通过领料规则(BSP007)判定是否需要提示正确的新LPN信息，否则说明不需要处理
        int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        // The label decision below matches the non-audit split check: bsp007 1 or the cnl split
        // models require a scanned new label.
        params.setString("is_input_new_lpn_qrcode","n");
        params.setString("lpn_mp_out_way","auto_print");//默认自动打印标签
        if(1 == bsp007){
            params.setString("lpn_mp_out_way","new_lpn");
            if(!params.existsAndNotEmpty("new_lpn_qrcode")){
                params.setString("is_input_new_lpn_qrcode","y");
                return ;
            }
            checkStepScanNewLpn(params,lpnStockRow);
        }else if(params.existsAndNotEmpty("seq_lpn_split_model") && Arrays.asList("cnl","olp_cnl").contains(params.getString("seq_lpn_split_model"))){
            //线边非整盘批量领料 才会过来，不处理其他情况 CNL
            params.setString("lpn_mp_out_way","new_lpn");
            if(!params.existsAndNotEmpty("new_lpn_qrcode")){
                params.setString("is_input_new_lpn_qrcode","y");
                return ;
            }
            checkStepScanNewLpn(params,lpnStockRow);
        }
        params.setString("is_save","y");
    }


    /**
     * Checks a quantity taken from a selected LPN. The stock row is found by select_lpn_id, which
     * checkStepSelectLpnStockTable sets.
     */
    public void checkStepScanSelectOutQty(DataRow params){
        BigDecimal selectOutQty = params.getNumeric("select_out_qty");
        if(selectOutQty.compareTo(BigDecimal.ZERO) <= 0){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1229",selectOutQty));
        }
        DataRow lpnStockParams = DataRowImpl.create();
        // Uses select_lpn_id, not lpn_id, so the row is the LPN picked in the table.
        lpnStockParams.setString("lpn_id",params.getString("select_lpn_id"));
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock",lpnStockParams,1L);
        BigDecimal maxOutQty = lpnStockRow.getNumeric("lpn_qty");
        if(selectOutQty.compareTo(maxOutQty) > 0){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1230",selectOutQty,maxOutQty));
        }
        //未跳过超领检查时，以需求数量为上限
        boolean isSkipOver = isSkipOverCheck(params);
        // Exceeding the needed quantity raises an error only when no over_msg is pending. With
        // over_msg set, the excess is handled later by the over_flag confirmation. For example,
        // need 60 and select 80 with over_msg present pass here and are confirmed later.
        if(params.exists("need_Lpn_qty") && !isSkipOver){
            maxOutQty = params.getNumeric("need_Lpn_qty");
            // Rejection also requires the over-issue check not to be skipped; skipping leaves only
            // the lpn_qty limit.
            if(selectOutQty.compareTo(maxOutQty) > 0 && params.notExistsOrIsEmpty("over_msg")){
                if(params.existsAndNotEmpty("sel_sku_code") || params.existsAndNotEmpty("sel_lotno")){
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1228", lpnStockRow.getString("mtrl_code"),selectOutQty,getColumnDescForSkuAndLotno(params),maxOutQty));
                }else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0883", lpnStockRow.getString("mtrl_code"), selectOutQty, maxOutQty));
                }
            }
        }
        // Only mg_type 1 goes through the label logic. Other types go straight to the over
        // confirmation.
        if(1 == params.getInt("mg_type")){
            checkStepScanSelectOutQtyAfter(params,lpnStockRow);
        }else{
            checkStepScanSelectOutQtyAfterOver(params);
        }
    }

    /**
     *  审计用，具体细节见 checkStepScanSelectOutQty
     * @param params
     */
    protected void checkStepScanSelectOutQtyByWmsAux(DataRow params){
        // Audit variant of the select check. old_audit_uncmp_qty replaces the needed quantity as
        // the second limit, and the error codes differ.
        BigDecimal selectOutQty = params.getNumeric("select_out_qty");
        if(selectOutQty.compareTo(BigDecimal.ZERO) <= 0){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0952",selectOutQty));
        }
        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setString("lpn_id",params.getString("select_lpn_id"));
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock",lpnStockParams,1L);
        BigDecimal maxOutQty = lpnStockRow.getNumeric("lpn_qty");
        if(selectOutQty.compareTo(maxOutQty) > 0){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0953",selectOutQty,maxOutQty));
        }
        //未跳过超领检查时，以审计未完成数量为上限
        boolean isSkipOver = isSkipOverCheck(params);
        // As in the non-audit version, a pending over_msg defers the excess to the over_flag
        // confirmation.
        if(params.exists("old_audit_uncmp_qty") && !isSkipOver) {
            maxOutQty = params.getNumeric("old_audit_uncmp_qty");
            if (selectOutQty.compareTo(maxOutQty) > 0 && params.notExistsOrIsEmpty("over_msg")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1269", selectOutQty, maxOutQty));
            }
        }
        // Branches on mg_type exactly like checkStepScanSelectOutQty.
        if(1 == params.getInt("mg_type")){
            checkStepScanSelectOutQtyAfter(params,lpnStockRow);
        }else{
            checkStepScanSelectOutQtyAfterOver(params);
        }
    }



    /**
     * Decides whether a partial select must issue a new label. The answers are written into params
     * as is_input_new_lpn_qrcode and lpn_mp_out_way, and some paths return before is_save is set.
     */
    protected void checkStepScanSelectOutQtyAfter(DataRow params,DataRow lpnStockRow){
        params.setString("is_input_new_lpn_qrcode","n");
        //判断是否存在子标签，如果不存在，则不需要处理打印新标签
        DataRow nodeParams = DataRowImpl.create();
        // Expands the stock row's ext_lpn into its child labels for the count below.
        nodeParams.setString("lpn",lpnStockRow.getString("ext_lpn"));
        nodeParams.setString("org_code",lpnStockRow.getString("org_code"));
        List<String> extLpns =  bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
        nodeParams.setObject("ext_lpn_list",extLpns);
        nodeParams.setString("store_code",lpnStockRow.getString("store_code"));
        // Counts child labels in the stock row's store that are in stock with a positive quantity.
        String sql = "select lpn_id from bs_lpn_stock where loc_stat=1 and lpn_qty>0 and ext_lpn in (:ext_lpn_list) and store_code=:store_code and org_code=:org_code";//注意：不要加上info_stat=1，存在锁定子标签的情况
        // Fetching at most two rows is enough to tell exactly one label apart from several.
        DataTable dataTable = masterDaoHelper.selectTop(sql,nodeParams,2);
        BigDecimal oldLpnQty = params.getNumeric("old_lpn_qty");
        // Exactly one label issued in full is treated as a whole-label issue. For example, a
        // single label with old_lpn_qty 50 and select_out_qty 50 asks the pack_lpn_out_flag
        // question first.
        if(dataTable.size() == 1 && params.getNumeric("select_out_qty").compareTo(oldLpnQty) == 0){
            //说明只有一个标签，且，出库数量，等于原来标签的数量
            if(params.notExistsOrIsEmpty("pack_lpn_out_flag") || "n".equals(params.getString("pack_lpn_out_flag"))) {
                throw new ClientConfirmException("pack_lpn_out_flag", messageHelper.getAsFormat("wms.msg.0954", lpnStockRow.getString("ext_lpn")));
            }
            // Only the answer "r" goes on to the label decision. Any other answer besides "n"
            // skips it and goes to the over confirmation.
            if("r".equals(params.getString("pack_lpn_out_flag"))){
                // With no out-way chosen yet, bsp007 1 without an ext_lpn asks for a new label.
                // Otherwise the method returns before the over check, so is_save is not set on
                // this pass.
                if(params.notExistsOrIsEmpty("lpn_mp_out_way")){
                    int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params,null);
                    if(params.notExistsOrIsEmpty("ext_lpn") && 1 == bsp007){
                        params.setString("lpn_mp_out_way","new_lpn");
                        params.setString("is_input_new_lpn_qrcode","y");
                        return ;
                    }
                    return;
                }else if("new_lpn".equals(params.getString("lpn_mp_out_way"))){
                    if(!params.existsAndNotEmpty("new_lpn_qrcode")){
                        params.setString("is_input_new_lpn_qrcode","y");
                        return ;
                    }
                    checkStepScanNewLpn(params,lpnStockRow);
                }
            }
        }else {//否则判断是否需要扫描新标签
            // Several labels, or a partial quantity, use the same out-way decision without asking
            // pack_lpn_out_flag.
            if(params.notExistsOrIsEmpty("lpn_mp_out_way")){
                int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params,null);
                if(params.notExistsOrIsEmpty("ext_lpn") && 1 == bsp007){
                    params.setString("lpn_mp_out_way","new_lpn");
                    params.setString("is_input_new_lpn_qrcode","y");
                    return ;
                }
                return;
            }else if("new_lpn".equals(params.getString("lpn_mp_out_way"))){
                if(!params.existsAndNotEmpty("new_lpn_qrcode")){
                    params.setString("is_input_new_lpn_qrcode","y");
                    return ;
                }
                checkStepScanNewLpn(params,lpnStockRow);
            }
        }
        // Reached after the label decision is settled; only this path and the non-mg_type-1 path
        // check over_msg here.
        checkStepScanSelectOutQtyAfterOver(params);
    }


    /**
     * Shared final step of the select checks. A pending over_msg needs over_flag set to something
     * other than "n" before is_save is set.
     */
    protected void checkStepScanSelectOutQtyAfterOver(DataRow params){
        // The exception carries over_flag as the confirmation key, so the client can send the
        // request again with that key set.
        if(params.existsAndNotEmpty("over_msg") && (params.notExistsOrIsEmpty("over_flag") || "n".equals(params.getString("over_flag")))){
            throw new ClientConfirmException("over_flag",params.getString("over_msg"));
        }
        params.setString("is_save","y");
    }


    /**
     * Validates a scanned new label code. Package barcodes and internal labels go through
     * different checks.
     */
    protected void checkStepScanNewLpn(DataRow params,DataRow lpnStockRow){
        //有些情况下特殊处理，不需要检查new_lpn信息
        boolean isSkipCheckNewLpn = params.existsAndNotEmpty("is_skip_check_new_lpn") && "y".equals(params.getString("is_skip_check_new_lpn"));
        // Skipped only when is_skip_check_new_lpn is exactly "y".
        if(isSkipCheckNewLpn){
            return ;
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_qrcode",params.getString("new_lpn_qrcode"));
        checkParams.setString("org_code",params.getString("org_code"));
        // analysisLpnQrcode fills lpn and scan_lpn_type in the scratch row. Those become new_lpn
        // and new_lpn_type on params.
        analysisLpnQrcode(checkParams);
        params.setString("new_lpn",checkParams.getString("lpn"));
        params.setInt("new_lpn_type",checkParams.getInt("scan_lpn_type"));
        // scan_lpn_type 2 is a package barcode. Its material is loaded from params, not from the
        // stock row.
        if(2 == checkParams.getInt("scan_lpn_type")){//说明是包装条码
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl",params,1L);
            // Materials with mtrl_spcl 2 or 3 cannot take a package barcode as the new label.
            if(3 == bsMtrlRow.getInt("mtrl_spcl") || 2 == bsMtrlRow.getInt("mtrl_spcl")){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1336",params.getString("new_lpn"),params.getString("mtrl_code"),columnMapHelper.getColumnValueName("mtrl_spcl",bsMtrlRow.getInt("mtrl_spcl"))));
            }
            // Materials with is_msd "y" are rejected for a package barcode as well.
            if("y".equals(bsMtrlRow.getString("is_msd"))){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1337",params.getString("new_lpn"),params.getString("mtrl_code")));
            }
            // Checks the package-to-material link using only ext_lpn and mtrl_code.
            DataRow checkLpnParams = DataRowImpl.create();
            checkLpnParams.setString("ext_lpn",params.getString("new_lpn"));
            checkLpnParams.setString("mtrl_code",params.getString("mtrl_code"));
            //lpn存在且一致：检核包装标签和物料编码关联关系
            bsLpnCommonService.checkPackAndMtrlRelation(checkLpnParams);
            // The ext-LPN scan runs on a copy, so the new label does not replace the ext_lpn
            // already in params.
            DataRow checkExtLpnParams = DataRowImpl.create().addAll(params);
            checkExtLpnParams.setString("ext_lpn",params.getString("new_lpn"));
            checkStepScanExtLpn(checkExtLpnParams);
        }else{//内部标签
            // The rejection tests the scan_lpn_type already in params, from the original scan, not
            // the new label's type.
            if(isNotImsMoAllowNotLabel(params) && params.existsAndNotEmpty("scan_lpn_type") && 1 == params.getInt("scan_lpn_type")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2177",params.getString("phase_code")));
            }
            // The split check compares the new label against the old label's SKU, lot, supplier
            // and customer taken from the stock row.
            DataRow splitCheckParams = DataRowImpl.create();
            splitCheckParams.setString("old_lpn",params.getString("lpn"));
            splitCheckParams.setString("new_lpn_qrcode",params.getString("new_lpn_qrcode"));
            splitCheckParams.setString("org_code",params.getString("org_code"));
            splitCheckParams.setString("mtrl_code",params.getString("mtrl_code"));
            splitCheckParams.setString("old_lpn_sku_code",lpnStockRow.getString("sku_code"));
            splitCheckParams.setString("old_lpn_lotno",lpnStockRow.getString("lotno"));
            splitCheckParams.setString("old_lpn_sup_code",lpnStockRow.getString("sup_code"));
            splitCheckParams.setString("old_lpn_cust_code",lpnStockRow.getString("cust_code"));
            // Delegates the internal-label validation to wmsInStorePartByLpnService.
            wmsInStorePartByLpnService.checkStepScanNewLpn(splitCheckParams);
        }
    }

    /**
     * Checks a new package label against existing stock. A label with no child labels, or with no
     * in-stock child, passes.
     */
    protected void checkMtrlInStockForNewPackLpn(DataRow params){
        String orgCode = params.getString("org_code");
        String lpn = params.getString("new_lpn");
        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn",lpn);
        nodeParams.setString("org_code",orgCode);
        //注意，包装标签需要全部子标签的物料都和该包装编码关联起来
        List<String> extLpns =  bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
        // A null or empty child list both count as passing.
        if(extLpns == null || extLpns.isEmpty()){//说明正常
            return ;
        }
        nodeParams.setObject("ext_lpn_list",extLpns);
        StringBuilder query = new StringBuilder();
        query.append("select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.mtrl_code,bs_lpn_stock.ext_lpn\n");
        query.append("from bs_lpn_stock\n");
        query.append("where bs_lpn_stock.loc_stat=1 and bs_lpn_stock.lpn_qty>0 \n");
        query.append("and bs_lpn_stock.org_code=:org_code and bs_lpn_stock.ext_lpn in (:ext_lpn_list) \n");
        // Any in-stock child row found is an error. selectOne gives back a single matching row.
        DataRow stockRow = masterDaoHelper.selectOne(query.toString(),nodeParams);
        if (stockRow == null) {//正常
            return;
        }
        // When the stock row's lpn equals its ext_lpn, message 0956 names the material. Otherwise
        // message 0957 names the inner LPN.
        if (stockRow.getString("lpn").equals(stockRow.getString("ext_lpn"))) {//说明包装标签与物料编码没有对应
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0956",lpn,stockRow.getString("mtrl_code")));
        }else{
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0957",lpn,stockRow.getString("lpn")));
        }
    }


    /**
     * Confirms that the stock's store is a store of the order, or of any order in mo_code_list.
     */
    protected void checkIsInMnStore(DataRow params,DataRow lpnStockRow){
        //检核库存所在仓库是否属于工单仓库
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params,checkParams,new String[] {"org_code","mn_code","mo_code_list"});
        BsUtils.copyNotBlankValue(lpnStockRow,checkParams,new String[] {"store_code"});
        // Setting is_check_user_store_power to "n" lowers the check type from 327689L to 65545L,
        // values that differ by 262144.
        long checkType = 327689L;
        if(params.existsAndNotEmpty("is_check_user_store_power") && "n".equals(params.getString("is_check_user_store_power"))){
            checkType = 65545L;
        }
        checkHelper.checkData("bs_store",checkParams,checkType);
        String sql = "select 1 from bs_mn_store where org_code =:org_code and bs_mn_store.mn_code =:mn_code and store_code=:store_code";
        // mo_code_list switches the membership test to an IN over several orders.
        if(checkParams.exists("mo_code_list")){
            sql = "select 1 from bs_mn_store where org_code =:org_code and bs_mn_store.mn_code in (:mo_code_list) and store_code=:store_code";
        }
        // Returns as soon as one bs_mn_store row links the store.
        if(masterDaoHelper.hasData(sql,checkParams)){
            return ;
        }
        //仓库不在工单仓库中，不能出库
        checkIsInMnStoreThrowExceptionMsg(params,lpnStockRow);
    }

    /**
     * Picks the error text for stock outside the order's stores.
     */
    protected void checkIsInMnStoreThrowExceptionMsg(DataRow params,DataRow lpnStockRow){
        // With no store given, or the same store as the stock, message 0797 is used. When the
        // stock sits in a different store, message 0967 names both stores.
        if(!params.existsAndNotEmpty("store_code") || StringUtils.equals(params.getString("store_code"),lpnStockRow.getString("store_code"))){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0797",getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),getLpnOrMtrlOrLotno(lpnStockRow)));
        }else{
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0967",getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),getLpnOrMtrlOrLotno(lpnStockRow),lpnStockRow.getString("store_code"),params.getString("store_code")));
        }
    }

    /**
     * Runs the LPN RMA usability check and copies its rma_code onto the stock row, blank when none
     * is returned.
     */
    protected void checkBackMoLpnRmaAttr(DataRow params, DataRow lpnStockRow){
        DataRow inParams = DataRowImpl.create();
        // The keys go through BsUtils.addColumnCodePrefixA, consistent with the explicit amg_type
        // key below.
        inParams.addAll(BsUtils.addColumnCodePrefixA(lpnStockRow,new String[] {"org_code","lpn_id","mtrl_code","lpn"}));
        inParams.addAll(BsUtils.addColumnCodePrefixA(params,new String[] {"mo_code","prod_code","mo_type"}));
        if(params.existsAndNotEmpty("mg_type")) {
            inParams.setInt("amg_type", params.getInt("mg_type"));
        }
        wmsMoCommonService.bsChkLpnRmaCanUse(inParams);
        // Writes rma_code onto lpnStockRow itself, which checkLpnStockAttr then tests and returns.
        lpnStockRow.setString("rma_code",getStringOrDefaultBlank(inParams,"rma_code"));
    }

    /**
     * Runs the layered attribute checks on one LPN and returns its stock row. The check type held
     * in lpnStockCheckDataRow is replaced step by step before each checkBsLpnStockAttribute call.
     * The method writes defaults, the back-order flag and the old LPN quantity and id into params.
     */
    protected DataRow checkLpnStockAttr(DataRow params){
        // Each is_check_* and is_skip_* key that is missing gets a default written into params, so
        // later calls and the caller see explicit values.
        params.setString("is_skip_over", DataRowUtils.getStringOrDef(params,"is_skip_over","n"));
        params.setString("is_check_fifo", DataRowUtils.getStringOrDef(params,"is_check_fifo","y"));
        params.setString("is_check_bulk", DataRowUtils.getStringOrDef(params,"is_check_bulk","y"));
        params.setString("is_check_msd", DataRowUtils.getStringOrDef(params,"is_check_msd","y"));
        params.setString("is_check_rc", DataRowUtils.getStringOrDef(params,"is_check_rc","y"));
        params.setString("is_check_ts_lock", DataRowUtils.getStringOrDef(params,"is_check_ts_lock","y"));//扫描需要重新锁定
        params.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(params,"is_check_lpn_lock_type","y"));
        params.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(params,"is_skip_rec_check","n"));//跳过必须和灯控检查
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code",params.getString("org_code"));
        // The LPN is identified by lpn and/or lpn_id. scan_lpn, set below, replaces lpn when both
        // are given.
        if(params.existsAndNotEmpty("lpn")){
            lpnStockCheckDataRow.setString("lpn",params.getString("lpn"));
        }
        if(params.existsAndNotEmpty("lpn_id")){
            lpnStockCheckDataRow.setString("lpn_id",params.getString("lpn_id"));
        }
        if(params.existsAndNotEmpty("scan_lpn")){
            lpnStockCheckDataRow.setString("lpn",params.getString("scan_lpn"));
        }
        // Base check 1025L. The default store-power check raises it to 70368744178689L.
        lpnStockCheckDataRow.setLong("check_type",1025L);
        //lpn采用库位权限，物料采用的是 客户+储位（gt)
        if("y".equals(DataRowUtils.getStringOrDef(params,"is_check_user_store_power","y"))){
            lpnStockCheckDataRow.setLong("check_type",70368744178689L);
        }
        // The first lookup gives mtrl_code, which is needed to decide the back-order case.
        DataRow lpnStockRow = checkBsLpnStockAttribute(lpnStockCheckDataRow);
        //正常物料的检查
        lpnStockCheckDataRow.setLong("check_type",1749304321L);
        // The rc and msd flags OR extra bits onto the normal-stock mask.
        if("y".equals(DataRowUtils.getStringOrDef(params,"is_check_rc","y"))) {
            lpnStockCheckDataRow.setLong("check_type",lpnStockCheckDataRow.getLong("check_type") | 0x100000000L);
        }
        if("y".equals(DataRowUtils.getStringOrDef(params,"is_check_msd","y"))) {
            lpnStockCheckDataRow.setLong("check_type",lpnStockCheckDataRow.getLong("check_type") | 0x4000000000L | 0x10000000000L);
        }
        // Orders 1 and 2 with mo_type 2 or a material equal to prod_code get mask 1749173249L.
        // That setLong replaces the value, so the rc and msd bits added above are dropped in this
        // case.
        String isBackMo = "n";
        if(((1 == params.getInt("mo_type")) || 2 == params.getInt("mo_type"))) {
            if(2 == params.getInt("mo_type") || lpnStockRow.getString("mtrl_code").equals(params.getString("prod_code"))) {
                //退料 或者 成品 并且 物料编码相同，则需要附加红牌处理
                lpnStockCheckDataRow.setLong("check_type", 1749173249L);
                // is_back_mo becomes "y" only when the material is the product, so mo_type 2 with
                // any other material stays "n".
                if (lpnStockRow.getString("mtrl_code").equals(params.getString("prod_code"))) {//只有退料成品时才需要处理RMA
                    //退料需要校验RMA：非退料则不进行处理  子件退料也需要处理
                    isBackMo = "y";
                }
            }
        }
        params.setString("is_back_mo",isBackMo);
        //判定当前登陆人是否有此库存物料权限
        checkUserMtrlPowerForLpnStock(params,lpnStockCheckDataRow);
        // Second lookup uses the mask chosen above, after the user material-power check has had
        // its turn on the same row.
        lpnStockRow = checkBsLpnStockAttribute(lpnStockCheckDataRow);//重新换个
        checkBackMoLpnRmaAttr(params,lpnStockRow);
        // The RMA and back-order path runs when the row has an rma_code or isBackMo(params) is
        // true.
        boolean isNotCheckRc = lpnStockRow.existsAndNotEmpty("rma_code") || isBackMo(params); //是退料/退料后
        if(isNotCheckRc) {//如果存在，则需要极为特殊的处理 根据是否检核RC_code，然后来处理
            //这种情况，需要判定，当前库存是贴标判定的正常素材：bs_lpn_stock.is_rc==n and lpn_lock_type=0，则不再判定 否则再判定
            //原材料退料时，不存在标签的情况，但是lpn_type=2，但是退料未入库智能柜 + lpn_lock_type=0 做提示
            params.setString("is_check_msd_old",params.getString("is_check_msd"));
            // The original msd and rc flags are kept under *_old keys, then both are switched off.
            params.setString("is_check_rc_old",params.getString("is_check_rc"));
            params.setString("is_check_msd","n");
            params.setString("is_check_rc","n");
            // Only stock without an rma_code gets the trial checks; rows with an rma_code skip
            // exposure and red-card checks entirely.
            if (lpnStockRow.notExistsOrIsEmpty("rma_code")) {//客退不需要暴露超时，rc等等
                DataRow lpnCheckParams = DataRowImpl.create();
                lpnCheckParams.addAll(lpnStockCheckDataRow);
                // Any exception from the trial check or checkRcData is caught and not thrown on.
                // The stock then skips the exposure check, and is_check_msd stays "n".
                try {
                    lpnCheckParams.setLong("check_type", 279173136385L);
                    checkBsLpnStockAttribute(lpnCheckParams);
                    //物料基础属性检核
                    checkRcData(params, lpnStockRow);
                    // Reached only when both trial checks pass.
                    params.setString("is_check_msd", "y");
                } catch (Exception e) {//说明是锁定物料， 或者红牌物料，不需要处理 - 非（贴标、正常、非锁定、非红牌）- 系统的库存尽量保持正常
                    logger.debug("非（非客退品且良品且非红牌非超期），不校验开封超时。");
                    // Turns off the exposure check that follows.
                    isNotCheckRc = false;
                }
                // The exposure check runs only after the trial passed, and an exception from it
                // propagates to the caller.
                if (isNotCheckRc) {
                    //需要检查暴露车间，考虑是否请去bsp194
                    lpnCheckParams.setLong("check_type", 1099511627777L);
                    checkBsLpnStockAttribute(lpnCheckParams);
                }
            }
        }else{//从标签贴标判定开始
            // Normal stock uses mask 262145L plus the same optional rc and msd bits.
            lpnStockCheckDataRow.setLong("check_type",262145L);
            if("y".equals(DataRowUtils.getStringOrDef(params,"is_check_rc","y"))) {
                lpnStockCheckDataRow.setLong("check_type",lpnStockCheckDataRow.getLong("check_type") | 0x100000000L);
            }
            if("y".equals(DataRowUtils.getStringOrDef(params,"is_check_msd","y"))) {
                lpnStockCheckDataRow.setLong("check_type",lpnStockCheckDataRow.getLong("check_type") | 0x4000000000L | 0x10000000000L);
            }
            checkBsLpnStockAttribute(lpnStockCheckDataRow);
        }

        // old_lpn_qty and old_lpn_id feed later steps. For example, the split check uses
        // old_lpn_qty as the split quantity when none is entered.
        params.setObject("old_lpn_qty",lpnStockRow.getObject("lpn_qty"));
        params.setObject("old_lpn_id",lpnStockRow.getObject("lpn_id"));
        params.setString("mtrl_code",lpnStockRow.getString("mtrl_code"));
        params.setString("lpn_id",lpnStockRow.getString("lpn_id"));
        // The lpn_lock_type check runs only when no tower or light-shelf lock decided the case and
        // is_check_lpn_lock_type is "y".
        if(!checkTowerAndLightShelfLockData(params)){//如果返回false，说明没有塔灯/灯控锁定数据，则检查LPN锁定类型
            if("y".equals(params.getString("is_check_lpn_lock_type"))) {//是否检核？
                lpnStockCheckDataRow.setLong("check_type", 8589934593L);
                checkBsLpnStockAttribute(lpnStockCheckDataRow);
            }
        }
        // The scan type and value go onto the returned row so that issuing uses lpn_id, because
        // ext_lpn and lpn can differ.
        if(params.existsAndNotEmpty("scan_lpn_type") && params.existsAndNotEmpty("scan_lpn")){//这里做的覆写，是要使用到lpn_id进行出库，不能用ext_lpn，存在ext_lpn和lpn不一致的情况。
            lpnStockRow.setInt("scan_lpn_type",params.getInt("scan_lpn_type"));
            lpnStockRow.setString("scan_lpn",params.getString("scan_lpn"));
        }
        return lpnStockRow;
    }


    /**
     * 检查智能柜/灯控货架的锁定数据
     * @param params
     * @return true:存在锁定数据且已处理
     */
    protected boolean checkTowerAndLightShelfLockData(DataRow params){
        // A non-empty skip flag returns true, which also suppresses the lpn_lock_type check in
        // checkLpnStockAttr.
        if(params.existsAndNotEmpty("skip_check_tower_and_light_lock")){
            return true;
        }
        // Lookups use a copy, with mo_grp added under sel_mo_grp, so the caller's params gets no
        // lookup keys.
        DataRow checkParams = DataRowImpl.create().addAll(params);
        if(params.existsAndNotEmpty("mo_grp")) {
            checkParams.setString("sel_mo_grp",params.getString("mo_grp"));
        }
        // Device locks are checked before queue locks.
        DataRow oneSwhDevLockRow = wmsSwhDevService.getOneLockedMtrlBySwhDev(checkParams);
        // A device lock sets is_skip_rec_check "y" on the caller's params before deciding. The LPN
        // itself being locked to the device returns true.
        if(oneSwhDevLockRow != null){//存在此锁定数据，需要判断是否需要处理 禁用柜子后需要处理有效性判定 与 锁定提示
            params.setString("is_skip_rec_check","y");
            if(wmsSwhDevService.isLockedLpnBySwhDev(checkParams)){
                return true;
            }else{
                // Another material locked on the device raises a message chosen by swh_dmd_type 0,
                // 5, 1 or 4. Any other type returns true without an error.
                if(0 == oneSwhDevLockRow.getInt("swh_dmd_type")){
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0907",oneSwhDevLockRow.getString("mtrl_code"),oneSwhDevLockRow.getString("swh_dev_code")));
                }else if(5 == oneSwhDevLockRow.getInt("swh_dmd_type")){
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1559",oneSwhDevLockRow.getString("mtrl_code"),oneSwhDevLockRow.getString("swh_dev_code")));
                }else if(1 == oneSwhDevLockRow.getInt("swh_dmd_type")){
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0908",oneSwhDevLockRow.getString("mtrl_code"),oneSwhDevLockRow.getString("swh_dev_code")));
                }else if(4 == oneSwhDevLockRow.getInt("swh_dmd_type")){
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1445",oneSwhDevLockRow.getString("mtrl_code"),oneSwhDevLockRow.getString("swh_dev_code")));
                }
            }
            // Reached when the device lock holds and no message was raised; the caller then skips
            // the lpn_lock_type check.
            return true;
        }
        // Next comes the queue lock on this lpn_id.
        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(checkParams);
        // A queue lock passes only when it names an order group equal to the caller's mo_grp.
        if(lpnLockQueue != null){//说明存在上线锁定（轮次为 mo_grp），需要判断当前上线轮次
            // A group mismatch and a missing caller group both raise message 1000.
            if(lpnLockQueue.existsAndNotEmpty("mo_grp")){//说明是直接关联到工单上的，需要判断一下 锁定的工单号是否是轮次内的 否则就报错
                if(params.existsAndNotEmpty("mo_grp")){//存在，且相等才行，否则报锁定错误
                    if(!params.getString("mo_grp").equals(lpnLockQueue.getString("mo_grp"))){
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1000",lpnLockQueue.getString("lpn"),lpnLockQueue.getString("mo_grp"),lpnLockQueue.getString("ref_code")));
                    }
                    return true;
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1000",lpnLockQueue.getString("lpn"),lpnLockQueue.getString("mo_grp"),lpnLockQueue.getString("ref_code")));
                }
            }else{
                // A queue lock with no order group always raises message 0999.
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0999",lpnLockQueue.getString("lpn"),lpnLockQueue.getString("ref_code")));
            }
        }
        // false tells checkLpnStockAttr that no lock was found, so it goes on to the lpn_lock_type
        // check.
        return false;
    }

    /**
     * Maps each order material to a storage location when outbound routing is by storage location.
     * Any other ob_rute value returns an empty map.
     */
    protected DataRow getMoMtrlStorelocCodeData(DataRow params){
        DataRow storelocCodeDataRow = CaseSensitiveDataRowImpl.create();
        //工单配置中存在分配到：库位 才需要处理
        String obRuteType = getStringOrDefaultBlank(params,"ob_rute");
        // Compares against the blank default, so a missing ob_rute also returns the empty map.
        if(!StringUtils.equals(obRuteType,"storeloc_code")) {
            return storelocCodeDataRow;
        }
        // temp_mo must be defined first, because every following query part joins it.
        StringBuilder query = new StringBuilder();
        addTempQuerySql(params,query);
        // Materials still to issue (tn_qty > 0), created from the order's bof_date up to the next
        // day, grouped per order, material and SKU.
        query.append(",tmp_mtrl as (\n");
        query.append("  select bs_mn_mtrl.org_code,temp_mo.mo_code,bs_mn_mtrl.mtrl_code,bs_mn_opts.sku_code\n");
        query.append("  from bs_mn_mtrl \n");
        query.append("  inner join temp_mo on temp_mo.org_code=bs_mn_mtrl.org_code and temp_mo.mo_code=bs_mn_mtrl.mn_code\n");
        query.append("  left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
        query.append("  where tn_qty>0\n");
        query.append("  and bs_mn_mtrl.created_date between temp_mo.bof_date and current_date +1\n");
        query.append("  group by bs_mn_mtrl.org_code,temp_mo.mo_code,bs_mn_mtrl.mtrl_code,bs_mn_opts.sku_code\n");
        query.append("),\n");
        // Per store and material, the highest storage location holding usable stock: in stock,
        // quality 2, positive quantity, not red-card, not scrap, unlocked and not expired.
        query.append("tmp_storeloc as (\n");
        query.append("  select store_code,mtrl_code,max(storeloc_code) storeloc_code\n");
        query.append("  from bs_lpn_stock a \n");
        query.append("  where exists(select 1 from tmp_mtrl x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code \n");
        query.append(getMoMtrlStorelocCodeDataForSql(params));
        query.append("  )\n");
        query.append("    and loc_stat=1 \n");
        query.append("    and qlty_stat=2 \n");
        query.append("    and lpn_qty>0 \n");
        query.append("    and is_rc='n'\n");
        query.append("    and is_scrap='n'\n");
        query.append("    and lpn_lock_type=0 \n");
        query.append("    and (exp_date is null or exp_date>=:current_date) \n");
        if(params.existsAndNotEmpty("store_code")){
            query.append("  and store_code=:store_code\n");
        }
        query.append("    and storeloc_code is not null\n");
        query.append("  group by store_code,mtrl_code  \n");
        query.append(")\n");
        // Stores linked to the orders in temp_mo.
        query.append(",tmp_mn_store as (\n");
        query.append("  select bs_mn_store.org_code,bs_mn_store.mn_code,bs_mn_store.store_code\n");
        query.append("  from bs_mn_store \n");
        query.append("  inner join temp_mo on temp_mo.org_code=bs_mn_store.org_code and temp_mo.mo_code=bs_mn_store.mn_code\n");
        query.append(")\n");
        // Picks the highest location again across each order's stores.
        query.append("select b.mn_code mo_code,a.mtrl_code,max(a.storeloc_code) storeloc_code\n");
        query.append("from tmp_storeloc a\n");
        query.append("  inner join tmp_mn_store b on a.store_code=b.store_code \n");
        query.append("where b.org_code=:org_code \n");
        query.append("group by b.mn_code,a.mtrl_code\n");
        // :current_date is written into the caller's params, not into a copy.
        params.setDate("current_date",masterDaoHelper.getServerDateTime());
        DataTable dataTable = masterDaoHelper.select(query.toString(),params);
        if(dataTable.isEmpty()){
            return storelocCodeDataRow;
        }
        // Rows without a storage location are skipped.
        dataTable.forEach(row -> {
            if(row.existsAndNotEmpty("storeloc_code")){
                // Each location is stored under two keys: the order and material combination, and
                // the bare material code. The bare key is overwritten by later rows. For example,
                // M1 at L05 for MO1 and at L09 for MO2 leaves M1 pointing to whichever row came
                // last.
                String key = getKey(row,new String[] {"mo_code","mtrl_code"});
                storelocCodeDataRow.setString(key,row.getString("storeloc_code"));
                storelocCodeDataRow.setString(row.getString("mtrl_code"),row.getString("storeloc_code"));
            }
        });
        return storelocCodeDataRow;
    }

    /**
     * Adds the filter for the scanned code type, and binds it into checkParams for mtrl_code and
     * storeloc_code.
     */
    protected void addMpLpnStockDtSqlForMtrl(StringBuilder query,DataRow params,DataRow checkParams){
        // Several types can match at once; each one that matches adds its own AND condition.
        if(isScanCodeType(params,"mtrl_code")) {
            query.append("and bs_lpn_stock.mtrl_code =:mtrl_code \n");
            checkParams.setString("mtrl_code",getScanCodeValue(params));
        }
        if(isScanCodeType(params,"storeloc_code")){
            query.append("and bs_lpn_stock.storeloc_code =:storeloc_code\n");
            checkParams.setString("storeloc_code",getScanCodeValue(params));
        }
        // The ext_lpn filter binds :node_path_like, which this method does not set. It must
        // already be in checkParams, copied from params.
        if(isScanCodeType(params,"ext_lpn")) {
            query.append("and exists (select 1 from bs_lpn_tree where bs_lpn_stock.org_code =bs_lpn_tree.org_code \n");
            query.append("and bs_lpn_stock.ext_lpn =bs_lpn_tree.lpn and bs_lpn_tree.node_path like :node_path_like \n");
            query.append(")\n");
        }
    }

    /**
    *  获取工单组下一张来料
    *
    * @param params
    *         org_code
    *         mo_grp
    */
    public String getMoGrpNextMo(DataRow params,String confirmCode){
        // Always throws here, so a subclass override is required.
        throw new BusinessException(getOverrideFuncExceptionMsg("getMoGrpNextMo"));
    }

    /**
    *    校验工单、上线时不同类型的Lot
    *
    * @param params
    *         org_code
    *         mn_code
    *         mo_code
    *
    * @param mtrlCode 物料编码
    *
    */
    protected void checkMnMtrlExistsForMtrlCodeForMoGrp(DataRow params, String mtrlCode){
        // Fails unless the material, or a material sharing its main_code, is still owed to the
        // order or order group.
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params,checkParams,new String[] {"org_code","mn_code","mo_code"});
        checkParams.setString("mtrl_code",mtrlCode);
        // Point mode matches the exact material. Otherwise a self-join on main_code counts every
        // material in the same main group.
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
        StringBuilder query = new StringBuilder();
        // Group mode binds mo_grp and joins temp_mo. Otherwise the query is limited to :mo_code.
        if(showAllMoDateTableInfo(params)) {
            checkParams.setString("mo_grp",params.getString("mo_grp"));
            addTempQuerySql(params, query);
            query.append("select x.mtrl_code,x.tn_qty,x.tn_qty_s\n");
            query.append("from bs_mn_mtrl x\n");
            // The join keeps x rows whose main_code equals that of the scanned material in the
            // same order.
            if(!isPointMtrl) {
                query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
            }
            query.append("inner join temp_mo z on x.org_code =z.org_code and x.mn_code=z.mo_code\n");
            query.append("where x.org_code =:org_code \n");
            if(isPointMtrl) {
                query.append("and x.mtrl_code =:mtrl_code\n");
            }
        }else {
            query.append("select x.mtrl_code,x.tn_qty,x.tn_qty_s\n");
            query.append("from bs_mn_mtrl x\n");
            if (!isPointMtrl) {
                query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
            }
            query.append("where x.org_code =:org_code \n");
            query.append("and x.mn_code =:mo_code \n");
            if (isPointMtrl) {
                query.append("and x.mtrl_code =:mtrl_code\n");
            }
        }
        // Two failures are possible, each with a group or single-order message.
        DataTable dataTable = masterDaoHelper.select(query.toString(),checkParams);
        if(dataTable.isEmpty()){
            // No matching row raises the not-on-order message, with the group variant in group
            // mode.
            if(showAllMoDateTableInfo(params)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1258", checkParams.getString("mtrl_code"), checkParams.getString("mo_grp")));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1257",checkParams.getString("mtrl_code"),checkParams.getString("mo_code")));
        }
        // Passes if any row has both tn_qty and tn_qty_s above zero. For example, M1 with tn_qty 0
        // fails, but M2 with 5 and 3 in the same main group makes the whole check pass.
        boolean isMatch = dataTable.stream().anyMatch(row -> NumberUtils.greater(row.getNumeric("tn_qty"), BigDecimal.ZERO) && NumberUtils.greater(row.getNumeric("tn_qty_s"),BigDecimal.ZERO));
        if(!isMatch){
            if(showAllMoDateTableInfo(params)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1241", checkParams.getString("mtrl_code"), checkParams.getString("mo_grp")));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1240",checkParams.getString("mtrl_code"),checkParams.getString("mo_code")));
        }
    }

    /**
     * 校验物料是否存在于工单物料中，且存在待发数量
     *
     * @param params
     * @param mtrlCode 物料编码
     * @throws BusinessException
     */
    protected void checkMnMtrlExistsForMtrlCodeForMo(DataRow params, String mtrlCode){
        // Single-order version of the group check above, with the same main_code rule and the same
        // two messages.
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params,checkParams,new String[] {"org_code","mn_code","mo_code"});
        checkParams.setString("mtrl_code",mtrlCode);
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
        StringBuilder query = new StringBuilder();
        query.append("select x.mtrl_code,x.tn_qty,x.tn_qty_s\n");
        query.append("from bs_mn_mtrl x\n");
        // Point mode drops the self-join and tests the exact material instead.
        if(!isPointMtrl) {
            query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
        }
        query.append("where x.org_code =:org_code \n");
        query.append("and x.mn_code =:mo_code \n");
        if(isPointMtrl) {
            query.append("and x.mtrl_code =:mtrl_code\n");
        }
        // Only :mo_code limits the order.
        DataTable dataTable = masterDaoHelper.select(query.toString(),checkParams);
        if(dataTable.isEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1257",checkParams.getString("mtrl_code"),checkParams.getString("mo_code")));
        }
        // Same pass rule: at least one row with both quantities positive.
        boolean isMatch = dataTable.stream().anyMatch(row -> NumberUtils.greater(row.getNumeric("tn_qty"), BigDecimal.ZERO) && NumberUtils.greater(row.getNumeric("tn_qty_s"),BigDecimal.ZERO));
        if(!isMatch){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1240",checkParams.getString("mtrl_code"),checkParams.getString("mo_code")));
        }
    }

    /**
     * Builds the group rejection message, naming the LPN for LPN-managed stock and the material
     * otherwise.
     */
    protected String getThrowMoGrpNotUseLpnMsg(DataRow lpnStockRow,DataRow params,String type){
        String lpnOrMtrlCodeName = isMgTypeForLpn() ? messageHelper.getColumn("lpn") : messageHelper.getColumn("mtrl_code");
        String lpnOrMtrlCodeValue = isMgTypeForLpn() ? lpnStockRow.getString("lpn") : lpnStockRow.getString("mtrl_code");
        // "all" names both SKU and lot, and "sku" names the SKU only.
        if("all".equals(type)) {
            return messageHelper.getAsFormat("wms.msg.1231", lpnOrMtrlCodeName, lpnOrMtrlCodeValue, lpnStockRow.getString("sku_code"), lpnStockRow.getString("lotno"), params.getString("mo_grp"));
        }if("sku".equals(type)) {
            return messageHelper.getAsFormat("wms.msg.1232", lpnOrMtrlCodeName, lpnOrMtrlCodeValue, lpnStockRow.getString("sku_code"), params.getString("mo_grp"));
        }else{
            // Any other type, including null, gets the lot-only message.
            return messageHelper.getAsFormat("wms.msg.1233", lpnOrMtrlCodeName, lpnOrMtrlCodeValue, lpnStockRow.getString("lotno"), params.getString("mo_grp"));
        }
    }

    /**
     * Filters table rows by the user's material power, in place.
     */
    @Override
    protected void filterMtrlDtByUserPower(DataRow params,DataTable dataTable){
        // An empty table is returned untouched.
        if(dataTable.isEmpty()){//传递空表，需要重写newEmptyDataTable
            return ;
        }
        String key = getCheckUserMtrlPowerParamsKey();
        // Filtering happens only when the power key is non-blank and params carries a value under
        // that key. Otherwise every row stays.
        if(StringUtils.isNotBlank(key) && params.existsAndNotEmpty(key)) {
            List<DataRowImpl> dataRows = getBaseWmsRecommendService().screenMtrlUserPower(params,dataTable.getRows(),key);
            dataTable.clearRows();
            dataTable.addRows(dataRows);
        }
    }

    /**
     * 获取当前人员拥有的 pl_code站点集
     * @param params
     * @return
     */
    public Set<String> getUserPlPowerSet(DataRow params){
        // Only org_code is copied, so no other caller key reaches the query.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params,new String[] {"org_code"});
        // Uses the logged-in request user.
        queryParams.setString("user_code",requestHelper.getUser().getUserCode());
        String queryPlPowerSql = "select pl_code \n" +
                "from bs_pl_power \n" +
                "where ref_obj_code=:user_code \n" +
                "and ref_obj_type =:ref_obj_type \n" +
                "and is_valid='y' \n" +
                "and org_code=:org_code \n";
        // ref_obj_type 1 selects the rows of this user code.
        queryParams.setInt("ref_obj_type", 1);
        DataTable result = masterDaoHelper.select(queryPlPowerSql,queryParams);
        // No rows gives a new empty HashSet, never null.
        if(result.isEmpty()){
            return new HashSet<>();
        }
        // Collecting into a set collapses duplicate pl_code values.
        return (Set) result.stream().map(row -> row.getString("pl_code")).collect(Collectors.toSet());
    }




}
