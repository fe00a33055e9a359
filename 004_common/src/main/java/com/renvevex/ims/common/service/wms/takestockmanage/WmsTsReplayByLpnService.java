/*
 * Records a further count in the snd_fact_* columns of wms_ts_lpn_dt, for LPN containers whose
 * first count (fact_by) is already recorded. checkTsCode checks the document and derives the
 * material group types for the chosen way. queryTsReplayMtrlTable lists up to 50 materials still
 * waiting. checkTsReplayLpn and checkTsReplayQtyAndCount validate a scanned container and the
 * entered quantity or container count, and saveTsReplayByLpn writes the result. Every step reads
 * and writes one shared DataRow, so keys set early, such as mg_types, mtrl_code, store_code and
 * ts_lpn_data_table, are read by later calls. getTsTotalCountByTsCodeWithStoreMtrl supplies the
 * container counts used for prompts, the rude-mode check and completion detection.
 */
package com.renvevex.ims.common.service.wms.takestockmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * 服务实现类
 * </p>
 */
public class WmsTsReplayByLpnService extends BaseWmsSwhTsService {
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private BsService bsService;

    /**
     * Store and material power checks and filtering are delegated to this service, so this class
     * applies the same rules it does.
     */
    @Autowired
    private WmsTsInitByLpnService wmsTsInitByLpnService;

    /**
     * Validates the request and the document header, then keeps the header's ts_type and lp_type
     * in params. It derives mg_types from ts_way: 1 or 3 gives [1], 2 gives [2, 3], and any other
     * value leaves the list empty. The store is checked only when store_code is supplied.
     */
    public void checkTsCode(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "ts_code", "ts_way"}, 3L);
        checkHelper.checkData("ims_org", params, 9L);
        // The header lookup below gets its allowed ts_stat values through this key; it is set
        // again before every wms_ts_hd check in this class.
        params.setObject("_stat_values_in_ts_stat", Collections.singletonList(2));
        DataRow drWmsTsHd = checkHelper.checkData("wms_ts_hd", params, 545L); //检查盘点单能够开始盘点的状态，如果不是可以盘点的状态，不允许盘点
        params.setInt("ts_type", drWmsTsHd.getInt("ts_type"));
        params.setInt("lp_type", drWmsTsHd.getInt("lp_type"));

        int tsWay = params.getInt("ts_way");
        List<Integer> mgTypes = new ArrayList<>();
        if (1 == tsWay || 3 == tsWay) {
            mgTypes.add(1);
        }
        if (2 == tsWay) {
            mgTypes.add(2);
            mgTypes.add(3);
        }

        // Later queries bind this list as :mg_types, so queryTsReplayMtrlTable needs it set by
        // this method or by the caller.
        params.setObject("mg_types", mgTypes);

        if(params.existsAndNotEmpty("store_code")){
            //检查仓库
            checkHelper.checkData("bs_store", params, 0x1040001L);
        }

    }


    /**
     * Lists materials of the document whose material group is in mg_types and that still have an
     * LPN detail with ts_lpn_stat 1 and no snd_fact_date, joined to material and store names. The
     * SQL grows by condition: a store filter for ts_way 2, a store-power filter when the user has
     * any valid power row in the org, and a material-power filter when bsIsMtrlUserPower reports
     * control for item 6. At most 50 rows are read, and the table is put back into params as
     * ts_mtrl_data_table.
     */
    public DataRow queryTsReplayMtrlTable(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "ts_code", "mg_types"}, 3L);
        String orgCode = params.getString("org_code");

        params.setObject("_stat_values_in_ts_stat", Collections.singletonList(2));
        checkHelper.checkData("wms_ts_hd", params, 545L); //检查盘点单能够开始盘点的状态，如果不是可以盘点的状态，不允许盘点

        String querySql = "select a.org_code, a.ts_code, a.seq, a.mtrl_code, a.store_code,\n" +
                " a.sys_qty, a.ts_fact_qty, a.diff_qty, a.is_bts, a.bof_num, a.eof_num,\n" +
                " b.mtrl_name, b.mtrl_desc, c.store_name\n" +
                "    from wms_ts_mtrl_dt a \n" +
                "    inner join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code\n" +
                "    inner join bs_store c on a.org_code = c.org_code and a.store_code = c.store_code\n" +
                "  where a.org_code = :org_code \n" +
                "   and a.ts_code = :ts_code \n" +
                "   and b.mg_type in (:mg_types) \n" +
                "   and exists(select 1 from wms_ts_lpn_dt x where a.org_code = x.org_code and a.ts_code = x.ts_code and a.seq = x.seq and x.ts_lpn_stat = 1 and x.snd_fact_date is null)";
        //如果是仓库
        if (2 == params.getInt("ts_way")) {
            // Needs store_code in params for way 2; the checkParams call above does not require
            // it.
            querySql +=" and c.store_code = :store_code ";
        }

        //查询用户仓库权限

        DataRow checkParams = DataRowImpl.create();
        String userCode = requestHelper.getUser().getUserCode();
        checkParams.setInt("ref_obj_type", 1);
        checkParams.setString("is_valid", "y");
        checkParams.setString("user_code", userCode);
        checkParams.setString("org_code", orgCode);
        String queryStorePowerSql = "select 1 from bs_store_power \n"+
                "where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n"+
                "and org_code=:org_code \n";
        // Store power is applied only when the user has at least one valid power row in the org;
        // with none, materials of every store of the document are listed.
        if (masterDaoHelper.hasData(queryStorePowerSql,checkParams)) {
            //有仓库权限管控
            querySql += " and exists(select 1 from bs_store_power x where x.org_code=:org_code and x.ref_obj_code=:user_code " +
                    "and x.ref_obj_type=1 and x.is_valid='y' and a.store_code=x.store_code) ";
        }

        //物料查询用户权限

        DataRow powerParams = DataRowImpl.create()
                .setString("aorg_code", orgCode)
                .setString("auser_code", userCode)
                .setObject("auser_ctl_item", 6);
        boolean isHasMtrlPower = this.bsService.bsIsMtrlUserPower(powerParams);
        //选择物料需控制物料用户权限
        if(isHasMtrlPower){
            // The range column is wrapped in commas so '%,6,%' matches 6 only as a whole item,
            // e.g. '1,6' matches but '16' does not.
            querySql += " and exists(select 1 from bs_mtrl_user x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code "+
                    "and x.user_code=:user_code and ',' || user_ctl_range || ',' like '%,6,%') \n";
        }

        // Set after the SQL is built but before it runs, because both power subqueries bind
        // :user_code.
        params.setString("user_code", userCode);

        DataTable tsMtrlTable = masterDaoHelper.selectTop(querySql, params, 50); //一次最多查询50条
        params.setObject("ts_mtrl_data_table", tsMtrlTable);

        return params;
    }

    /**
     * Validates a scanned container: resolves the LPN from a QR code if one is given, loads its
     * stock row and location, checks store and material power, and copies stock and material
     * fields into params for the caller. It then requires the material to belong to the document
     * under the container's store, and the LPN detail to exist with a recorded first count. If
     * snd_fact_by is already set, the client must confirm before counting again. Finally it loads
     * the container counts used for the prompt.
     */
    public void checkTsReplayLpn(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "ts_code"}, 3L);

        params.setObject("_stat_values_in_ts_stat", Collections.singletonList(2));
        checkHelper.checkData("wms_ts_hd", params, 545L); //检查盘点单能够开始盘点的状态，如果不是可以盘点的状态，不允许盘点

        String orgCode = params.getString("org_code");
        String tsCode = params.getString("ts_code");

        if (params.existsAndNotEmpty("lpn_qrcode")) {
            // A QR code takes precedence over any lpn sent in params; the resolved LPN is also
            // passed to checkSeqLpn before the stock lookup.
            String lpn = bsIdQrcodeService.getLpn(params);
            params.setString("lpn", lpn);
            bsLpnCommonService.checkSeqLpn(lpn, orgCode);
        }

        String lpn = params.getString("lpn");
        String message = "";
        DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 8590083073L); //检查lpn存不存在
        if(drLpnStock.existsAndNotEmpty("storeloc_code")) {
            DataRow storelocParams = new DataRowImpl();
            storelocParams.setString("org_code",params.getString("org_code"));
            storelocParams.setString("store_code",drLpnStock.getString("store_code"));
            storelocParams.setString("storeloc_code",drLpnStock.getString("storeloc_code"));
            // The location row supplies the sub-store and rack codes, which are copied onto the
            // stock row.
            storelocParams = checkHelper.checkData("bs_storeloc", storelocParams, 0x1);
            drLpnStock.setString("storesub_code", storelocParams.getString("storesub_code"));
            drLpnStock.setString("storerack_code", storelocParams.getString("storerack_code"));
        }

        String storeCode = drLpnStock.getString("store_code");
        // Store power is checked against the container's own store, not against any store_code the
        // client sent.
        this.checkUserStorePower(orgCode,storeCode);

        String mtrlCode = drLpnStock.getString("mtrl_code");
        this.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));

        if(drLpnStock.existsAndNotEmpty("storeloc_code"))
            params.setString("storeloc_code", drLpnStock.getString("storeloc_code"));
        if(drLpnStock.existsAndNotEmpty("lotno"))
            params.setString("lotno", drLpnStock.getString("lotno"));
        params.setNumeric("lpn_qty", drLpnStock.getNumeric("lpn_qty"));
        params.setString("mtrl_code", mtrlCode);
        params.setString("store_code", drLpnStock.getString("store_code"));

        DataRow drMtrl = checkHelper.checkData("bs_mtrl", params, 0x1); //检查物料存不存在
        params.setString("mtrl_name", drMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", drMtrl.getString("mtrl_desc"));
        params.setInt("mg_type", drMtrl.getInt("mg_type"));
        drLpnStock.setInt("mtrl_lev", drMtrl.getInt("mtrl_lev")); // 记录物料等级
        drLpnStock.setString("mtype_code", drMtrl.getString("mtype_code")); // 记录物料类型编码

        String queryTsMtrl = "select store_code from wms_ts_mtrl_dt where org_code = :org_code and ts_code = :ts_code and mtrl_code = :mtrl_code";
        DataTable dsTsMtrl = this.masterDaoHelper.select(queryTsMtrl, params);
        // The same message is used whether the material is missing from the document or present
        // only under other stores.
        if(dsTsMtrl.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0245", lpn, tsCode));
        }

        boolean isMatchStore = dsTsMtrl.stream().anyMatch(dataRow -> drLpnStock.getString("store_code").equals(dataRow.getString("store_code")));
        if(!isMatchStore) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0245", lpn, tsCode));
        }

        params.setString("lpn_id", drLpnStock.getString("lpn_id"));
        String queryTsLpn = "select ts_lpn_stat, fact_by, snd_fact_by, snd_fact_date \n" +
                "from wms_ts_lpn_dt \n" +
                "where org_code = :org_code and ts_code = :ts_code and mtrl_code = :mtrl_code and lpn_id = :lpn_id";
        // selectOne gives null when the LPN has no detail in this document, which is reported with
        // wms.msg.0259.
        DataRow dsTsLpnRow = this.masterDaoHelper.selectOne(queryTsLpn, params);
        if(dsTsLpnRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0259", lpn));
        }
        // Rejects details with ts_lpn_stat 0 or an empty fact_by, so a container can only be
        // counted here after its first count has been recorded.
        if(dsTsLpnRow.getInt("ts_lpn_stat") == 0 || dsTsLpnRow.existsAndIsEmpty("fact_by")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0259", lpn));
        }

        if(dsTsLpnRow.existsAndNotEmpty("snd_fact_by")) {
            // The client answers the confirmation by resending with confirm_lpn_already_ts = y,
            // which skips the prompt and lets the flow continue.
            boolean isConfirm = params.existsAndNotEmpty("confirm_lpn_already_ts") && "y".equals(params.getString("confirm_lpn_already_ts"));
            if(!isConfirm) {
                //是否数据塔盘点
                boolean isTowerTs = params.existsAndNotEmpty("swh_ts_way")
                        && 1 == params.getInt("swh_ts_way") && params.existsAndNotEmpty("swh_dev_code");
                if (isTowerTs){
                    message = messageHelper.getAsFormat("wms.msg.2135",
                            params.getString("swh_dev_code"), dsTsLpnRow.getString("snd_fact_by"), formatHelper.formatDateTime(dsTsLpnRow.getDate("snd_fact_date")));

                } else {
                    message = messageHelper.getAsFormat("wms.msg.0260", lpn, dsTsLpnRow.getString("snd_fact_by")
                            , formatHelper.formatDateTime( dsTsLpnRow.getDate("snd_fact_date")));
                }
                throw new ClientConfirmException("confirm_lpn_already_ts", message);
            }
        }

        //查询是否需要盘点提示
        getTsTotalCountByTsCodeWithStoreMtrl(params);
    }

    public void checkUserStorePower(String orgCode,String storeCode) {
        wmsTsInitByLpnService.checkUserStorePower(orgCode,storeCode);
    }

    public void checkUserMtrlPower(DataRow params, List<String> mtrlCodes) {
        wmsTsInitByLpnService.checkUserMtrlPower(params, mtrlCodes);
    }

    public void filterByUserMtrlPower(DataRow params, DataTable srcDataTable) {
        wmsTsInitByLpnService.filterByUserMtrlPower(params, srcDataTable);
    }

    /**
     * Validates the value entered for one container before saving. In rude mode (rude_model = y)
     * the entered ts_count must equal should_ts_total_count for the container's store and
     * material. Otherwise ts_qty is capped at a base quantity times parameter bsp072. The
     * container's stock row sets mtrl_code, store_code and lpn_id in params, and storeloc_code
     * when the container has a location.
     */
    public void checkTsReplayQtyAndCount(DataRow params) {
        //传入参数检查，传入org_code  盘点单号ts_code  lpn容器编号
        checkHelper.checkParams(params, new String[] {"org_code", "ts_code", "lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String message = "";

        //是否粗盘模式
        boolean isRudeTs = params.exists("rude_model") && "y".equals(params.getString("rude_model"));

        // mtrl_code and store_code below come from the container's stock row, not from the client.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 8590083073L); //检查lpn存不存在
        String lpnId = bsLpnStockRow.getString("lpn_id");
        String mtrlCode = bsLpnStockRow.getString("mtrl_code");
        this.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
        params.setString("lpn_id", lpnId);
        params.setString("mtrl_code", mtrlCode);
        params.setString("store_code", bsLpnStockRow.getString("store_code"));
        // Cleared first so a container without a location carries no sub-store or rack codes.
        bsLpnStockRow.setNull("storesub_code", "storerack_code");
        if(bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
            params.setString("storeloc_code", bsLpnStockRow.getString("storeloc_code"));
            DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", params, 0x1);
            bsLpnStockRow.setString("storesub_code", bsStorelocRow.getString("storesub_code"));
            bsLpnStockRow.setString("storerack_code", bsStorelocRow.getString("storerack_code"));
        }

        params.setObject("_stat_values_in_ts_stat", Collections.singletonList(2));
        checkHelper.checkData("wms_ts_hd", params, 545L); //检查盘点单能够开始盘点的状态，如果不是可以盘点的状态，不允许盘点

        if(isRudeTs) {  // ts_count  盘点容器数
            checkHelper.checkParams(params, "ts_count", 3L);
            checkHelper.checkNumberDataRow(params, "ts_count", "wms.msg.0242", 0x1000L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
            // Recounts from the database so the comparison uses the current LPN details, e.g.
            // ts_count 5 against 6 expected details fails with wms.msg.0250.
            getTsTotalCountByTsCodeWithStoreMtrl(params);  //获取新的盘点容器数
            if(params.getLong("ts_count") != params.getLong("should_ts_total_count")) {  // 盘点容器数与应盘容器数不一致则报错
                message = messageHelper.getAsFormat("wms.msg.0250", params.getInt("ts_count"));
                throw new BusinessException(message);
            }

        } else  { //不等于rudets
            checkHelper.checkParams(params, "ts_qty", 3L);
            checkHelper.checkNumberDataRow(params, "ts_qty", "wms.msg.0241", 0x1000L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE);
            // Multiplier for the cap; values of 0 or below are raised to 1.
            int bsp072 = bsOrgPrmService.getInt(orgCode, "bsp072", true);

            if (bsp072 <= 0) {
                bsp072 = 1;
            }

            //盘点量最大可以等于线上参数表，单位基准数量，根据线上参数，单位包装数量
            //不可以超过基准单位数的bsp072倍
            int bsp073 = bsOrgPrmService.getInt(orgCode, "bsp073", true);
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 0x1);
            BigDecimal packQty = bsMtrlRow.getNumeric("pack_qty");  // 物料的包装数量
            // bsp073 picks the base. 1 uses pack_qty, falling back to the larger of init_lqty and
            // lpn_qty when pack_qty is 0 or less. 2 uses init_lqty. 3 uses pack_qty when it is
            // positive, else init_lqty. Any other value keeps the base at 0.
            BigDecimal baseTsQty = BigDecimal.ZERO;
            if (bsp073 == 1) {
                baseTsQty = packQty;
                //按包装，但包装数量是 0
                if (NumberUtils.lessEqual(baseTsQty, BigDecimal.ZERO)) {
                    //取init_lqty和lpn_qty中较大的一个数量
                    baseTsQty = NumberUtils.max(bsLpnStockRow.getNumeric("init_lqty"), bsLpnStockRow.getNumeric("lpn_qty"));
                }
            }

            if (bsp073 == 2) {
                baseTsQty = bsLpnStockRow.getNumeric("init_lqty");
            }

            if (bsp073 == 3) {
                if (packQty.compareTo(BigDecimal.ZERO) > 0) {
                    baseTsQty = packQty;
                } else {
                    baseTsQty = bsLpnStockRow.getNumeric("init_lqty");
                }
            }

            // Example: bsp072 2, bsp073 3, pack_qty 0 and init_lqty 50 give base 50 and cap 100,
            // so ts_qty 120 fails with wms.msg.0251 while 100 passes.
            BigDecimal tsMaxQty = baseTsQty.multiply(BigDecimal.valueOf(bsp072));

            //超范围设置
            if (NumberUtils.greater(params.getNumeric("ts_qty"), tsMaxQty)) {
                // stripTrailingZeros plus toPlainString prints the cap as 100 rather than 100.00
                // or 1E+2.
                message = messageHelper.getAsFormat("wms.msg.0251", params.getString("ts_qty"), tsMaxQty.stripTrailingZeros().toPlainString());
                throw new BusinessException(message);
            }
        }
    }

    /**
     * Tells the client whether nothing is left to count: ts_code_is_over starts as n. It becomes y
     * only when the current material and store have no uncounted containers and
     * queryTsReplayMtrlTable then returns no materials. That second call also reads ts_way, and
     * store_code for way 2, from params.
     */
    public void checkTsCodeIsOver(DataRow params) {

        checkHelper.checkParams(params, new String[] {"org_code", "ts_code", "mg_types", "mtrl_code", "store_code"}, 3L);
        params.setString("ts_code_is_over", "n");

        getTsTotalCountByTsCodeWithStoreMtrl(params);
        // Keeps the current material code under history_mtrl_code; queryTsReplayMtrlTable does not
        // change mtrl_code.
        params.setString("history_mtrl_code", params.getString("mtrl_code"));
        if(params.getLong("not_ts_total_count") == 0 ) {
            queryTsReplayMtrlTable(params);

            //检查物料还有没有
            DataTable dsTsMtrl = params.getObject("ts_mtrl_data_table", DataTable.class);
            if(dsTsMtrl.isEmpty()) {
                params.setString("ts_code_is_over", "y");
            }
        }
    }

    /**
     * Loads every LPN detail of the document with ts_lpn_stat 1 for one store and material and
     * counts them. should is all rows, not is those with an empty snd_fact_by, and already is the
     * difference. E.g. 8 rows with 3 counted give should 8, not 5, already 3. The table is cached
     * in params as ts_lpn_data_table, which saveTsReplayByLpn reads in rude mode. Material name,
     * description and mg_type are copied for display.
     */
    @Override
    public void getTsTotalCountByTsCodeWithStoreMtrl(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "ts_code", "mtrl_code", "store_code"}, 3L);
        params.setObject("_stat_values_in_ts_stat", Collections.singletonList(2));
        checkHelper.checkData("wms_ts_hd", params, 545L); //检查盘点单能够开始盘点的状态，如果不是可以盘点的状态，不允许盘点

        DataRow drMtrl = checkHelper.checkData("bs_mtrl", params, 0x1);
        checkHelper.checkData("bs_store", params, 0x1);
        int shouldTsTotalCount = 0;
        int alreadyTsTotalCount = 0;
        int notTsTotalCount = 0;
        // Smart-warehouse locations report their device code in place of the rack code; the left
        // joins keep details whose stock or location row is gone, with those columns null.
        String querySql = "select a.org_code, a.ts_code, a.lpn_id, a.seq, a.lpn, a.mtrl_code, a.store_code, a.storesub_code, \n" +
                " case when d.is_swh_loc = 'y' then d.swh_dev_code else d.storerack_code end storerack_code, \n" +
                " a.storeloc_code, a.erp_lotno, a.sku_code, a.sys_qty, a.fact_qty, a.fact_by, a.fact_date, \n"+
                " a.snd_fact_qty, a.snd_fact_by, a.snd_fact_date, a.ts_lpn_stat\n"+
                "from wms_ts_lpn_dt a\n" +
                "left join bs_lpn_stock c on a.org_code = c.org_code and a.lpn_id = c.lpn_id \n" +
                "left join bs_storeloc d on c.org_code = d.org_code and c.store_code = d.store_code and c.storeloc_code = d.storeloc_code \n" +
                "where a.org_code = :org_code  \n"+
                "  and a.store_code = :store_code\n"+
                "  and a.mtrl_code = :mtrl_code\n"+
                "  and a.ts_code = :ts_code \n"+
                "  and a.ts_lpn_stat = 1 \n ";

        DataTable replayLpnTable = this.masterDaoHelper.select(querySql, params);

        shouldTsTotalCount = replayLpnTable.size();
        List<DataRowImpl> notTsList = replayLpnTable.stream().filter(tsLpnRow -> tsLpnRow.notExistsOrIsEmpty("snd_fact_by")).collect(Collectors.toList());  //过滤出还未复盘的容器
        notTsTotalCount = notTsList.size();
        alreadyTsTotalCount = shouldTsTotalCount - notTsTotalCount;

        //把待盘点的容器中有储位的货架/储位拿出来，最多只显示3个
        String storelocCodes =notTsList.stream().filter(dataRow -> dataRow.existsAndNotEmpty("storeloc_code"))
                .map(dataRow -> dataRow.getString("storerack_code") + "/" + dataRow.getString("storeloc_code"))
                .distinct().sorted().limit(3L).collect(Collectors.joining(","));

        params.setObject("ts_lpn_data_table", replayLpnTable); //缓存明细数据
        params.setLong("should_ts_total_count", shouldTsTotalCount);
        params.setLong("already_ts_total_count", alreadyTsTotalCount);
        params.setLong("not_ts_total_count", notTsTotalCount);
        // Holds up to three distinct rack/location pairs of uncounted containers that have a
        // location, sorted as strings, e.g. R2/L5, R1/L3, R1/L3, R3/L1, R4/L2 give
        // R1/L3,R2/L5,R3/L1.
        params.setString("storeloc_codes", storelocCodes);
        params.setString("mtrl_name", drMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", drMtrl.getString("mtrl_desc"));
        params.setInt("mg_type", drMtrl.getInt("mg_type"));

        //检查物料
        this.checkUserMtrlPower(params, Collections.singletonList(drMtrl.getString("mtrl_code")));
    }

    /**
     * Saves the count for one container, or in rude mode for every cached container of the store
     * and material, in one master transaction. It returns at once when confirm_rude_ts is y. The
     * stock row and header row may be passed in as bs_lpn_stock_row and wms_ts_mtrl_row to skip
     * their lookups. A header at ts_stat 1 is moved to 2, and the store and material must have a
     * material detail in the document.
     */
    @MasterTransactional
    public void saveTsReplayByLpn(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "ts_code"}, 3L);
        String orgCode = params.getString("org_code");
        String tsCode = params.getString("ts_code");
        //已确认粗盘时直接返回
        if (params.exists("confirm_rude_ts") && "y".equals(params.getString("confirm_rude_ts"))) {
            return;
        }

        boolean isRudeTs = params.exists("rude_model") && "y".equals(params.getString("rude_model"));
        //检出盘点批次中的物料

        DataRow bsLpnStockRow = new DataRowImpl();
        // A supplied stock row is used as is, so mtrl_code and store_code must already be in
        // params for the material-detail check below.
        if (params.existsAndNotEmpty("bs_lpn_stock_row")){
            bsLpnStockRow = params.getObject("bs_lpn_stock_row",DataRow.class);
        } else {
            bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 8590083073L); //检查lpn存不存在
            params.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
            params.setString("store_code", bsLpnStockRow.getString("store_code"));
            bsLpnStockRow.setNull("storesub_code", "storerack_code");
            if(bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
                params.setString("storeloc_code", bsLpnStockRow.getString("storeloc_code"));
                DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", params, 0x1);
                bsLpnStockRow.setString("storesub_code", bsStorelocRow.getString("storesub_code"));
                bsLpnStockRow.setString("storerack_code", bsStorelocRow.getString("storerack_code"));
            }
        }

        DataRow wmsTsHd = new DataRowImpl();
        if (params.existsAndNotEmpty("wms_ts_mtrl_row")){
            wmsTsHd = params.getObject("wms_ts_mtrl_row", DataRow.class);
        }else {
            params.setObject("_stat_values_in_ts_stat", Collections.singletonList(2));
            wmsTsHd = checkHelper.checkData("wms_ts_hd", params, 545L); //检查盘点单能够开始盘点的状态，如果不是可以盘点的状态，不允许盘点
        }

        int tsType = wmsTsHd.getInt("ts_type");
        params.setInt("ts_type", tsType);

        // The old_* keys identify the header row and its current ts_stat for the update, with 2 as
        // the new ts_stat.
        if(wmsTsHd.getInt("ts_stat") == 1) {
            //修改单号状态，将盘点单置为盘点中
            DataRow updateRow = new DataRowImpl();
            updateRow.setString("old_org_code", orgCode);
            updateRow.setString("old_ts_code", tsCode);
            updateRow.setInt("old_ts_stat", wmsTsHd.getInt("ts_stat"));
            updateRow.setInt("ts_stat", 2);

            this.masterDaoHelper.updateTable("wms_ts_hd", updateRow);
        }

        String queryTsMtrl = "select 1 from wms_ts_mtrl_dt where org_code = :org_code and ts_code = :ts_code and store_code = :store_code and mtrl_code = :mtrl_code";
        if(!masterDaoHelper.hasData(queryTsMtrl, params)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0255", params.getString("mtrl_code"), tsCode));
        }

        if(isRudeTs) {
            // Rude mode needs ts_lpn_data_table from an earlier
            // getTsTotalCountByTsCodeWithStoreMtrl call on these params, as
            // checkTsReplayQtyAndCount makes. Every row, counted or not, is saved under its own
            // lpn_id.
            DataTable tsLpnStockTable =  params.getObject("ts_lpn_data_table", DataTable.class);
            tsLpnStockTable.forEach(dataRow -> {
                params.setString("lpn_id", dataRow.getString("lpn_id")); //为每个容器赋值lpn_id
                saveWmsTsLpnDt(params, dataRow, true);
            });
        } else {//例行盘点
            String lpnId = bsLpnStockRow.getString("lpn_id");
            params.setString("lpn_id", lpnId);
            saveWmsTsLpnDt(params, bsLpnStockRow, false);
        }

    }

    //保存单个容器的复盘结果
    private void saveWmsTsLpnDt(DataRow params, DataRow bsLpnStockRow, boolean isRudeTs) {
        // Updates one wms_ts_lpn_dt row with the counted quantity, counter, server time and
        // diff_qty, then writes an m log under a doc code. For ts_type 1 it also keeps wms_ts_lock
        // in line with the difference: a zero diff removes an existing lock, and a non-zero diff
        // adds one when none exists.
        checkHelper.checkParams(params, new String[] {"org_code", "ts_code", "ts_type"}, 3L);
        String userCode = requestHelper.getUser().getUserCode();
        Date currentDate = masterDaoHelper.getServerDateTime();
        String orgCode = params.getString("org_code");
        String tsCode = params.getString("ts_code");
        // Falls back to the stock row's lpn_id when params has no lpn.
        String lpn = params.existsAndNotEmpty("lpn") ? params.getString("lpn") :bsLpnStockRow.getString("lpn_id");

        // With mg_type present, the log doc code is the lpn, material or lot number for mg_type 1,
        // 2 or 3, and an empty string for any other value; without mg_type the lpn above is used.
        String docCode = params.existsAndNotEmpty("mg_type") ? getDocCodeByMgType(params): lpn;
        int tsType = params.getInt("ts_type");

        //修改wms容器盘点批次，修改单号详情
        String lpnId = bsLpnStockRow.getString("lpn_id");
        params.setString("lpn_id", lpnId);
        // Loads the current detail; its values become the old_* match keys of the update and the
        // base for diff_qty.
        DataRow wmsTsLpnDtRow = checkHelper.checkData("wms_ts_lpn_dt", params, 0x0);

        //修改后记录日志 被更新后的表数据
        DataRow updatedTsLpnRow = new DataRowImpl();
        //数据库中原始的数据记录，需要再次添加 最原始的值
        updatedTsLpnRow.setObject("old_org_code", orgCode);
        updatedTsLpnRow.setObject("old_ts_code", tsCode);
        updatedTsLpnRow.setObject("old_lpn_id", lpnId);

        updatedTsLpnRow.setObject("old_snd_fact_qty", wmsTsLpnDtRow.getObject("snd_fact_qty"));
        updatedTsLpnRow.setObject("old_diff_qty", wmsTsLpnDtRow.getObject("diff_qty"));
        updatedTsLpnRow.setObject("old_ts_lpn_model", wmsTsLpnDtRow.getObject("ts_lpn_model"));
        updatedTsLpnRow.setObject("old_ts_lpn_stat", wmsTsLpnDtRow.getObject("ts_lpn_stat"));
        updatedTsLpnRow.setObject("old_snd_fact_by", wmsTsLpnDtRow.getObject("snd_fact_by"));
        updatedTsLpnRow.setObject("old_snd_fact_Date", wmsTsLpnDtRow.getObject("snd_fact_date"));

        // update 条件是old 的这些字段
        if (isRudeTs){
            // 有lpn_qty时取lpn_qty，否则取sys_qty
            if (bsLpnStockRow.existsAndNotEmpty("lpn_qty")){
                updatedTsLpnRow.setNumeric("snd_fact_qty" , bsLpnStockRow.getNumeric("lpn_qty"));
            } else {
                // Rows cached in ts_lpn_data_table select sys_qty and no lpn_qty column, so
                // rude-mode saves of them take this branch.
                updatedTsLpnRow.setNumeric("snd_fact_qty" , bsLpnStockRow.getNumeric("sys_qty"));
            }
        } else {
            //检查盘点量，必填
            checkHelper.checkParams(params, "ts_qty", 3L);
            // 将第二次盘点的量赋值到数据表中
            updatedTsLpnRow.setNumeric("snd_fact_qty" , params.getNumeric("ts_qty"));
        }


        updatedTsLpnRow.setString("snd_fact_by", userCode);  //盘点人
        updatedTsLpnRow.setDate("snd_fact_date", currentDate); //盘点时间
        //将2次盘点数 和 系统数据 差异值 snd_fact_qty - sys_qty
        updatedTsLpnRow.setNumeric("diff_qty", updatedTsLpnRow.getNumeric("snd_fact_qty").subtract(wmsTsLpnDtRow.getNumeric("sys_qty")));

        //修改容器盘点明细数据
        masterDaoHelper.updateTable("wms_ts_lpn_dt", updatedTsLpnRow);

        //修改后的盘点数据批次表
        wmsTsLpnDtRow.addAll(updatedTsLpnRow);

        // log_data is the update row itself, i.e. the new values together with the old_* values
        // they replace.
        DataRow imsLog = new DataRowImpl();
        imsLog.setString("log_type", "m");  // 修改日志类型是"m"， 新增日志类型是"a"， 删除日志类型是"d"
        imsLog.setObject("log_data", updatedTsLpnRow);
        imsLog.setString("doc_code", docCode);  // 批号或容器
        //写入ims日志
        masterDaoHelper.insertImsLog(imsLog);

        /**
         * 如果是循环盘点需要修改容器锁定表
         */
        String queryTsLock = "select ts_lock_id from wms_ts_lock where lpn_id = :lpn_id";
        // The lock is looked up by lpn_id alone, whatever document created it.
        DataRow wmsTsLockRow = masterDaoHelper.selectOne(queryTsLock, params);
        if(tsType == 1) {
            // diff_qty is snd_fact_qty minus sys_qty, e.g. a count of 48 against sys_qty 50 gives
            // -2, which adds a lock if none exists; a count of 50 gives 0 and removes an existing
            // lock.
            BigDecimal diffQty = wmsTsLpnDtRow.getNumeric("diff_qty");
            if(NumberUtils.equal(diffQty, BigDecimal.ZERO) && wmsTsLockRow != null) {
                DataRow deleteTsLockRow = new DataRowImpl();
                deleteTsLockRow.setObject("old_ts_lock_id", wmsTsLockRow.getObject("ts_lock_id"));
                this.masterDaoHelper.deleteTable("wms_ts_lock", deleteTsLockRow);
            }

            if(NumberUtils.notEqual(diffQty, BigDecimal.ZERO) && wmsTsLockRow == null) {
                wmsTsLockRow = new DataRowImpl();
                wmsTsLockRow.setString("ts_lock_id", uuidHelper.next());
                wmsTsLockRow.setString("org_code", orgCode);
                wmsTsLockRow.setString("ts_code", tsCode);
                wmsTsLockRow.setString("lpn_id", lpnId);
                this.masterDaoHelper.insertTable("wms_ts_lock", wmsTsLockRow);
            }
        }
    }

    private String getDocCodeByMgType(DataRow params){
        if (params.existsAndNotEmpty("mg_type")){
            if (1 == params.getInt("mg_type")){
                return params.getString("lpn");
            }
            if (2 == params.getInt("mg_type")){
                return params.getString("mtrl_code");
            }
            if (3 == params.getInt("mg_type")){
                return params.getString("lotno");
            }
        }
        return "";
    }

    /**
     * Lists the smart-warehouse containers still waiting for this count on one device. These are
     * stock rows with lpn_lock_type 0 at locations of swh_dev_code, joined to document details
     * with ts_lpn_stat 1, no snd_fact_date and created_date between :date2 and :current_date.
     * Light shelves (way 2 or 6) add store and material power filters when those checks apply to
     * the user. The smart tower (way 1) instead marks each row with tag 1, and with lt_tag 1 when
     * its layer and location appear in towerStorelocTable.
     */
    @Override
    protected DataTable getSwhStorelocTable(DataRow params, DataRow qryParams, DataTable towerStorelocTable) {
        int swhTsWay = params.getInt("swh_ts_way");
        boolean isSmartTower = 1 == swhTsWay;
        boolean isLightShelf = 2 == swhTsWay || 6 == swhTsWay;
        String orgCode = params.getString("org_code");
        String userCode = Objects.requireNonNull(super.requestHelper.getUser()).getUserCode();
        StringBuilder query = new StringBuilder();
        query.append("select c.org_code,a.mtrl_code,a.lpn_id,a.lpn,a.store_code,a.storeloc_code,a.lpn_qty,\n");
        query.append(" b.swh_dev_code,b.swh_devlayer_no,b.swh_loc_no,b.swh_dev_side, \n");
        query.append("  c.seq, c.sys_qty,c.fact_qty,c.fact_by,c.fact_date,c.ts_lpn_stat,c.ts_lpn_model,0 lt_tag \n");
        query.append("  from bs_lpn_stock a \n");
        query.append("  inner join bs_storeloc b on a.org_code=b.org_code and a.store_code=b.store_code and a.storeloc_code=b.storeloc_code \n");
        query.append("  inner join wms_ts_lpn_dt c on a.lpn_id=c.lpn_id and c.org_code=:org_code and c.ts_code=:ts_code \n");
        query.append("  and c.created_date between :date2 and :current_date \n");
        query.append("where a.org_code=:org_code and a.lpn_lock_type=0 and b.swh_dev_code=:swh_dev_code  \n");
        query.append("  and b.is_swh_loc=:y and c.ts_lpn_stat=1 and c.snd_fact_date is null \n");
        if (isLightShelf){
            if (isCheckUserStorePower(orgCode, userCode)){
                query.append("and exists(select 1 from bs_store_power x1  \n");
                query.append(" where a.org_code=x1.org_code and a.store_code=x1.store_code and x1.ref_obj_type=1 and x1.ref_obj_code=:user_code and x1.is_valid='y') \n");
            }
            if (isCheckUserMtrlPower(orgCode, userCode)){
                query.append("and exists(select 1 from bs_mtrl_user x1 \n");
                query.append(" where a.org_code=x1.org_code and a.mtrl_code=x1.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,6,%')\n");
            }
        }

        // Binds come from qryParams, not params, so it must carry org_code, ts_code, swh_dev_code,
        // date2, current_date and y, plus user_code when a power filter was added.
        DataTable dsLpn = masterDaoHelper.select(query.toString(), qryParams);

        // An empty result fails with wms.msg.1771, labelled by tower_code for the tower or by
        // wms_shelf_code for light shelves; for other ways the label is empty.
        if (dsLpn.isEmpty()){
            String labelMsg = "";
            if (isSmartTower){
                labelMsg = checkHelper.getColumnNameAndValue(params, "tower_code");
            }
            if (isLightShelf){
                labelMsg = checkHelper.getColumnNameAndValue(params, "wms_shelf_code");
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1771",labelMsg));
        }

        if (isSmartTower) {
            for (DataRowImpl drLpn : dsLpn) {
                int altTag = 0;
                // Both the layer and the location number must match, e.g. layer 3 location 12
                // matches only a tower row with that same pair; otherwise lt_tag stays 0.
                boolean isMatch = towerStorelocTable.stream().anyMatch(dataRow -> dataRow.getInt("swh_devlayer_no") == drLpn.getInt("swh_devlayer_no")
                        && dataRow.getInt("swh_loc_no") == drLpn.getInt("swh_loc_no"));
                if (isMatch) {
                    altTag = 1;
                }
                drLpn.setObject("tag", 1);
                drLpn.setObject("lt_tag", altTag);
            }
        }
        return dsLpn;
    }

    /**
     * Sets first_ts to n, then runs the same container validation as a direct scan.
     */
    @Override
    protected void checkTsLpn(DataRow params) {
        params.setString("first_ts", "n");
        this.checkTsReplayLpn(params);
    }

    /**
     * Delegates to saveTsReplayByLpn, so rude mode and preloaded rows behave as they do for a
     * direct scan.
     */
    @Override
    protected void saveTsLpn(DataRow params) {
        this.saveTsReplayByLpn(params);
    }
}
