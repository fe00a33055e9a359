/*
 * Supplies the order-specific hooks for a recommendation flow whose order of steps is fixed by the
 * base class: recommend only times and logs super.recommend, which calls back into these
 * overrides. The hooks check required keys, load or reuse the bs_mo row and pick the count-table
 * key and rule API. Shared state travels in the DataRow params. When mo_show_model_is_default is
 * "y", the store and stock queries widen to every open order in the same mo_grp, and stock
 * screening rejects groups whose open orders mix bonded values. Summary figures are built once per
 * main code and collected under main_infos_list.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsNotImsMoRecommendService extends BaseWmsRecommendService {

    @Autowired
    private WmsNotImsMoCountService wmsNotImsMoCountService;

    @Override
    public DataRow recommend(DataRow checkParams) {
        logger.debug("------RECOMMEND：非IMS工单start - recommend参数如下：{}", checkParams);
        long time1 = System.currentTimeMillis();
        DataRow result = super.recommend(checkParams);
        long time2 = System.currentTimeMillis();
        logger.debug("------RECOMMEND：非IMS工单end ，耗时：{}。", (time2 - time1));
        return result;
    }

    @Override
    public String getCheckUserMtrlPowerParamsKey() {
        return "check_user_mtrl_power_for_mo_mp_not_ims";
    }

    @Override
    protected void recommendBefore(DataRow checkParams) {
        // All five keys must be present before the base flow continues; the 5L flag is passed to
        // checkParams as it is.
        checkHelper.checkParams(checkParams, new String[]{"recommend_type", "org_code", "mo_code", "mtrl_code", "main_code"}, 5L);
    }

    @Override
    protected String getMoMtrlSkuLotnoRowKey() {
        return "_mn_mtrl_row_key_";
    }

    @Override
    protected void executeWmsFlRuleApi(final DataRow checkParams) {
        // The rule call goes through checkCustomInterfaceCall rather than being invoked directly.
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsFlRuleForNotImsApi(checkParams));
    }

    @Override
    protected DataRow checkDataBsMo(DataRow params) {
        DataRow bsMoRow;
        // A bs_mo row already placed in params is reused, so the lookup runs only when it is
        // absent or empty.
        if (params.notExistsOrIsEmpty("bs_mo_row")) {
            bsMoRow = checkHelper.checkData("bs_mo", params, 140737488355329L);
        } else {
            bsMoRow = params.getObject("bs_mo_row", DataRow.class);
        }
        // phase_type is set to 3 on both branches, so later steps reading params always see it.
        params.setInt("phase_type", 3);
        return bsMoRow;
    }

    @Override
    protected List<DataRowImpl> getMoMtrlSkuLotnoTable(DataRow params) {
        // A copy is used so that removing mo_grp and overwriting main_code do not change the
        // caller's params.
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        String mainCode = "-";
        // When the point-material strategy applies, main_code becomes "-" and mo_grp is kept.
        // Otherwise the real main_code is used and mo_grp is dropped, so the count service
        // receives no group filter.
        if (!wmsStrategyService.isPointMtrlNeed(params)) {
            mainCode = params.getString("main_code");
            checkParams.remove("mo_grp");
        }
        checkParams.setString("main_code", mainCode);
        return wmsNotImsMoCountService.getMnMtrlTable(checkParams);
    }

    private boolean isShowAllMo(DataRow params) {
        // Only the exact value "y" enables show-all mode; a missing key or "Y" gives false.
        return params.existsAndNotEmpty("mo_show_model_is_default") && "y".equals(params.getString("mo_show_model_is_default"));
    }

    @Override
    public void getRecMnMtrlListByBase(DataRow params, List<DataRowImpl> mnMtrlList) {
        DataRow checkParams = DataRowImpl.create();
        // Only the listed keys with non-blank values are copied, so no other key reaches
        // getBsMnLpnInfo, and mo_grp is kept here on both branches.
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"mn_code", "phase_code", "mo_grp", "org_code", "main_code", "mtrl_code"});
        String mainCode = "-";
        if (!wmsStrategyService.isPointMtrlNeed(params)) {
            mainCode = params.getString("main_code");
        }
        checkParams.setString("main_code", mainCode);
        DataTable bsMnLpnTable = wmsNotImsMoCountService.getBsMnLpnInfo(checkParams);
        logger.debug("------RECOMMEND：获取主料下的当前物料的所有备料信息 - getBsMnLpnInfo ：{}", bsMnLpnTable.size());
        // The stock table just read is handed, together with mnMtrlList, to the shared count
        // service.
        wmsMnMpCountService.setOutQtyInMnMtrlDtDataTableForMpBase(params, mnMtrlList, bsMnLpnTable);
    }

    @Override
    protected void addQueryBsLpnStockDataSqlForStore(DataRow params, StringBuilder query) {
        // In show-all mode, stock is limited to stores linked through bs_mn_store to any order of
        // this mo_grp that has mo_stat other than 4 and is neither cancelled nor over; the query
        // needs :mo_grp and :org_code bound.
        if (this.isShowAllMo(params)) {
            query.append("and exists (\n");
            query.append("  select 1 from bs_mn_store \n");
            query.append("  inner join bs_mo on bs_mo.org_code =bs_mn_store.org_code and bs_mo.mo_code =bs_mn_store.mn_code and bs_mo.mo_grp=:mo_grp and bs_mo.mo_stat <>4 and is_cancel ='n' and is_over ='n' and bs_mo.org_code=:org_code\n");
            query.append("  where bs_mn_store.org_code =bs_lpn_stock.org_code and bs_mn_store.store_code =bs_lpn_stock.store_code\n");
            query.append(")\n");
        } else {
            super.addQueryBsLpnStockDataSqlForStore(params, query);
        }
    }

    @Override
    protected String getBsMnStoreDataQuerySql(DataRow params) {
        // Uses the same open-order condition as the stock filter, so the store list and the stock
        // rows cover the same stores.
        if (this.isShowAllMo(params)) {
            StringBuilder query = new StringBuilder();
            query.append("select store_code from bs_mn_store\n");
            query.append("  inner join bs_mo on bs_mo.org_code =bs_mn_store.org_code and bs_mo.mo_code =bs_mn_store.mn_code and bs_mo.mo_grp=:mo_grp and bs_mo.mo_stat <>4 and is_cancel ='n' and is_over ='n' and bs_mo.org_code=:org_code\n");
            query.append("  where bs_mn_store.org_code =:org_code\n");
            return query.toString();
        }
        return super.getBsMnStoreDataQuerySql(params);
    }

    /**
     * 非IMS工单的齐套计算：按主料逐个汇总齐套与备料信息
     */
    @Override
    protected DataRow getMnMainAndMtrlSkuQtyAndMpInfo(DataRow params) {
        logger.debug("------备料关键信息汇总（WmsNotImsMoCountService.getMnMainAndMtrlSkuQtyAndMpInfo）开始，参数如下：{}", params);
        DataRow result = DataRowImpl.create();
        List<DataRow> resultList = new ArrayList<>();// 最后返回的资料集
        List<String> mainCodeList = new ArrayList<>();
        // In point-material mode, the main codes come from bs_mn_mtrl rows for this material with
        // tn_qty_s above zero; otherwise only the passed main_code is used.
        if (wmsStrategyService.isPointMtrlNeed(params)) {
            // 查询当前物料在备料单中对应的主料
            String sql = "select main_code from bs_mn_mtrl where org_code=:org_code and mn_code=:mn_code and mtrl_code= :mtrl_code and tn_qty_s>0 group by main_code";
            DataTable dataTable = masterDaoHelper.select(sql, params);
            if (dataTable.isNotEmpty()) {
                // 获取其主料集合
                List<String> mainCodes = dataTable.stream().map((dataRow) -> {
                    return dataRow.getString("main_code");
                }).distinct().collect(Collectors.toList());
                mainCodeList.addAll(mainCodes);
            }
        } else {
            mainCodeList.add(params.getString("main_code"));
        }
        // One copy is reused across the loop; main_code is overwritten on each pass, so each call
        // sees only the current code.
        DataRow checkRecParams = DataRowImpl.create();
        checkRecParams.addAll(params);
        // The list can be empty only in point-material mode when no row matched; then one
        // calculation runs with the original parameters.
        if (mainCodeList.isEmpty()) {
            // 没有主料时按原参数计算一次
            resultList.add(wmsMnMpCountService.getMnMainAndMtrlSkuQtyAndMpInfo(checkRecParams));
        } else {
            // 逐个主料进行齐套的计算
            for (String mainCode : mainCodeList) {
                checkRecParams.setString("main_code", mainCode);
                resultList.add(wmsMnMpCountService.getMnMainAndMtrlSkuQtyAndMpInfo(checkRecParams));
            }
        }
        result.setObject("main_infos_list", resultList);
        return result;
    }

    @Override
    protected List<DataRowImpl> screenBondedData(DataRow params, List<DataRowImpl> bsLpnStocks) {
        // 获取保税/非保税物料出库模式配置
        int allBondedMtrlOutModel = wmsStrategyService.getAllBondedMtrlOutModelStrategy(params, null, null);
        if (0 == allBondedMtrlOutModel) {// 0=不区分保税非保税，直接返回
            // Mode 0 returns the stock list untouched, without any bonded filtering.
            return bsLpnStocks;
        } else {
            // The bonded check expects the order row to be stored under _bs_mo_row_key_, and that
            // row supplies org_code and mo_grp to the query.
            DataRow bsMoRow = params.getObject("_bs_mo_row_key_", DataRow.class);// 当前工单行数据
            if (this.isShowAllMo(params)) {// 检查同一备料单下的工单保税属性是否一致
                String sql = "select is_bonded from bs_mo where org_code =:org_code and mo_grp =:mo_grp and mo_stat <>4 and is_cancel ='n' and is_over ='n' group by is_bonded";
                DataTable moDataTable = masterDaoHelper.select(sql, bsMoRow);
                // More than one distinct is_bonded value means the group's open orders mix bonded
                // and non-bonded. Recommend type 5 rejects this with an error; any other type gets
                // an empty stock list.
                if (moDataTable.isNotEmpty() && moDataTable.size() > 1) {
                    if (5 == params.getInt("recommend_type")) {
                        throw new BusinessException(
                                messageHelper.getAsFormat("wms.msg.1251", new Object[]{bsMoRow.getString("mo_code"), bsMoRow.getString("mo_grp")}));
                    } else {
                        logger.debug("------RECOMMEND：获取库存信息 - 过滤保税数据 - screenBondedData: null。原因：" + messageHelper.getAsFormat("wms.msg.1251", new Object[]{bsMoRow.getString("mo_code"), bsMoRow.getString("mo_grp")}));
                        return new ArrayList<>();
                    }
                }
            }
            // Groups with a single bonded value, or modes other than show-all, fall through to the
            // base screening.
            return super.screenBondedData(params, bsLpnStocks);
        }
    }
}
