package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.Collections;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsSwhDevByLpnService extends BaseService {

    @Autowired
    protected BsLpnCommonService bsLpnCommonService;
    @Autowired
    protected WmsStrategyService wmsStrategyService;
    @Autowired
    protected WmsSwhDevService wmsSwhDevService;
    @Autowired
    protected WmsSwhDevApiService wmsSwhDevApiService;
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * 扫描箱号报废。
     *
     * @param params 参数：
     *               ext_lpn 箱号
     *               org_code 组织
     *               inc_store_code 单据仓库
     * @param isMgTypeLpn 为n时检查箱号登记的用途类型。
     */
    private void checkStepScanExtLpnByScrap(DataRow params, String isMgTypeLpn) {
        if (!params.existsAndNotEmpty("ext_lpn")) {
            return;
        }
        // Only when isMgTypeLpn is "n" must the box be registered in bs_lpn_reg with use type 2.
        if ("n".equals(isMgTypeLpn)) {
            DataRow lpnRegParams = DataRowImpl.create();
            lpnRegParams.setString("lpn", params.getString("ext_lpn"));
            lpnRegParams.setObject("_stat_values_in_lpn_use_type", Collections.singletonList(2));
            checkHelper.checkData("bs_lpn_reg", lpnRegParams, 33L);
        }

        String extLpn = params.getString("ext_lpn");
        bsLpnCommonService.checkPackLpn(extLpn, params.getString("org_code"));

        //取箱级别
        DataRow selParams = DataRowImpl.create();
        selParams.setString("aorg_code", params.getString("org_code"));
        selParams.setString("lpn_o", extLpn);
        String sql = "select node_path from bs_lpn_tree where org_code=:aorg_code and lpn=:lpn_o";
        DataRow oneRow = masterDaoHelper.selectOne(sql, selParams);
        // A box with no bs_lpn_tree row in this org skips all the stock, shipping, receiving and
        // store checks below.
        if (oneRow == null) {
            return;
        }
        // Turns the box's node path into a LIKE prefix, so P becomes P%. The checks below then
        // match the box itself and every tree node whose path starts with P.
        selParams.setString("node_path", oneRow.getString("node_path") + '%');

        //【存账检查】
        String querySql = "select 1 from bs_lpn_stock a \n" +
                " inner join bs_mn_lpn b on a.org_code =b.org_code  and a.lpn_id =b.lpn_id \n" +
                " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path ) \n" +
                " and a.loc_stat =2 \n" +
                " and b.lpn_mp_stat in(1,2,4,6) group by b.mn_code,b.mn_src_type \n";
        // Sets a cutoff 180 days before server time. Of the queries below, only the
        // pending-receipt one reads :mn_out_date, keeping only details created on or after the
        // cutoff.
        selParams.setDate("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        if (masterDaoHelper.hasData(querySql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0788", new Object[]{extLpn}));
        }

        //【待发货检查】
        querySql = " select 1 from wms_ro_lpn_dt a " +
                " inner join wms_ro_hd b on a.org_code=b.org_code and a.ro_code=b.ro_code \n" +
                " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path) \n" +
                " and b.ro_stat =1  and a.ro_lpn_stat in(0,1) \n";
        if (masterDaoHelper.hasData(querySql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", new Object[]{extLpn}));
        }

        //【待收货检查】
        querySql = " select 1 from wms_store_cfm_dt  a  \n" +
                " inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code   \n" +
                " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path ) \n" +
                " and b.is_scfm='n' and a.created_date>=:mn_out_date \n";
        if (masterDaoHelper.hasData(querySql, selParams)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0966", new Object[]{extLpn}));
        }

        //【待入仓检查】
        querySql = " select distinct store_code  from bs_lpn_stock a  \n" +
                " where exists(select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:aorg_code and x.node_path like :node_path ) \n" +
                " and a.loc_stat=1 and a.lpn_qty>0 \n";
        DataRow dsInStockRow = masterDaoHelper.selectOne(querySql, selParams);
        if (dsInStockRow != null) {
            String billStoreCode = params.getString("inc_store_code");
            // A missing inc_store_code never equals a non-null store_code. Any box in the tree
            // with loc_stat 1 and positive quantity is then rejected.
            if (!StringUtils.equals(billStoreCode, dsInStockRow.getString("store_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0785",
                        new Object[]{extLpn, dsInStockRow.getString("store_code")}));
            }
        }
    }

    /**
     * 检查塔的条码，是否能匹配上即时出入库作业的可用的作业条码。
     *
     * @param params 查询条件：
     *               tower_code-塔的条码值
     *               mn_code-即时出入库作业已扫描的码
     */
    public void checkStepScanTowerCode(DataRow params) {
        String swhDevCode = params.getString("tower_code");
        // checkData is given params, so the scanned code is copied under swh_dev_code first; the
        // key stays in params for the later lookups.
        params.setString("swh_dev_code", swhDevCode);
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 35337L);
        //仓库策略是否启用塔
        if (!wmsStrategyService.isUsedTowerByStrategy(params, null)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                    new Object[]{messageHelper.get("bsp122.1")}));
        }
        //是否有正在处理的批次
        DataRow processingQueue = wmsSwhDevService.getProcessingQueue(params);
        if (processingQueue != null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1560",
                    new Object[]{swhDevCode,
                    columnMapHelper.getColumnValueName("swh_op_type", processingQueue.getString("swh_op_type"))}));
        }
        // Pending queue rows are looked up with ref_code, taken from the scanned mn_code.
        params.setString("ref_code", params.getString("mn_code"));
        DataTable moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(params);
        // The first call that finds no pending queue only sets is_run_lock_lpn to "y" and returns
        // normally. Because params is changed in place, a later call with the same params and
        // still no queue throws instead.
        if (moAllToBeProcessedQueue.isEmpty()
                && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            params.setString("is_run_lock_lpn", "y");
            return;
        }
        if (moAllToBeProcessedQueue.isEmpty()) {
            throwSwhDevNoDataException(params);
        }
        int towerJobNums = 0;
        boolean isInMo = false;
        String recSwhDevCode = "";
        String swhLotno = "";
        int curSwhDmdType = 1;
        for (DataRowImpl row2 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //优先获取需求类型为0的设备信息
            boolean isSetSwhLotnoValue = (StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 0 && row2.getInt("swh_dmd_type") == 0));
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row2.getString("swh_dev_code");
                swhLotno = row2.getString("swh_lotno");
                curSwhDmdType = row2.getInt("swh_dmd_type");
            }
            if (swhDevCode.equals(row2.getString("swh_dev_code"))) {
                isInMo = true;
                towerJobNums++;
            }
        }
        // Reached when no pending row is for the scanned device; the message carries the preferred
        // device code.
        if (!isInMo) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0491",
                    new Object[]{swhDevCode, recSwhDevCode}));
        }

        // swh_lotno comes from the preferred row chosen above, which can belong to another device
        // than the scanned one. tower_job_nums counts only rows of the scanned device.
        params.setString("swh_lotno", swhLotno);
        params.setInt("tower_job_nums", towerJobNums);
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    /**
     * 扫描智能中转库的智能柜。
     *
     * @param params 查询数据：
     *               smart_center_store_code-智能柜
     *               mn_code-即时出入库作业已扫描的码
     */
    public void checkStepScanSmartCenterStoreCode(DataRow params) {
        String swhDevCode = params.getString("smart_center_store_code");
        params.setString("swh_dev_code", swhDevCode);
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 51209L);
        //仓库策略是否启用智能柜
        if (!wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                    new Object[]{messageHelper.get("bsp122.1")}));
        }
        //是否有正在处理的批次
        DataRow checkParams = DataRowImpl.create().addAll(params);
        checkParams.setInt("swh_dmd_type", 5);
        DataRow processingQueue = wmsSwhDevService.getProcessingQueue(checkParams);
        if (processingQueue != null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1554",
                    new Object[]{swhDevCode,
                    columnMapHelper.getColumnValueName("swh_op_type", processingQueue.getString("swh_op_type"))}));
        }

        params.setString("ref_code", params.getString("mn_code"));
        DataTable moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(params);
        if (moAllToBeProcessedQueue.isEmpty()
                && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            params.setString("is_run_lock_lpn", "y");
            return;
        }
        if (moAllToBeProcessedQueue.isEmpty()) {
            throwSwhDevNoDataException(params);
        }
        int smartCenterStoreJobNums = 0;
        boolean isInMo = false;
        String recSwhDevCode = "";
        String swhLotno = "";
        int curSwhDmdType = 1;
        for (DataRowImpl row3 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //优先获取需求类型为5的设备信息
            boolean isSetSwhLotnoValue = (StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 5 && row3.getInt("swh_dmd_type") == 5));
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row3.getString("swh_dev_code");
                swhLotno = row3.getString("swh_lotno");
                curSwhDmdType = row3.getInt("swh_dmd_type");
            }
            if (swhDevCode.equals(row3.getString("swh_dev_code"))) {
                isInMo = true;
                smartCenterStoreJobNums++;
            }
        }
        if (!isInMo) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1556",
                    new Object[]{swhDevCode, recSwhDevCode}));
        }

        params.setString("swh_lotno", swhLotno);
        params.setInt("smart_center_store_job_nums", smartCenterStoreJobNums);
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    /**
     * 扫描电子标签货架的条码。有前置货架条码时按前置货架处理。
     *
     * @param params 查询条件
     *               light_shelf_code-电子标签货架条码
     *               induct_shelf_code-前置货架条码
     *               mn_code-即时出入库作业已扫描的码
     */
    public void checkStepScanLightShelfCode(DataRow params) {
        // An induct shelf code takes precedence even when light_shelf_code is also set.
        if (params.existsAndNotEmpty("induct_shelf_code")) {
            checkStepScanInductShelfCode(params);
            return;
        }
        String swhDevCode = params.getString("light_shelf_code");
        params.setString("swh_dev_code", swhDevCode);
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 35849L);
        //根据设备编码获取需求类型
        DataRow swhDmdRow = wmsSwhDevService.getSwhDmdDataRowBySwhDevCode(params);
        params.setString("swh_dmd_code", swhDmdRow.getString("swh_dmd_code"));
        params.setInt("swh_dmd_type", swhDmdRow.getInt("swh_dmd_type"));
        //检查电子货架策略并获取待处理队列
        DataTable moAllToBeProcessedQueue = checkLightShelfStrategyAndLockData(params);
        // Empty only on the first pass, where the helper set is_run_lock_lpn; a second empty pass
        // throws inside the helper.
        if (moAllToBeProcessedQueue.isEmpty()) {
            return;
        }
        //开始判断是否在作业中
        int towerJobNums = 0;
        boolean isInMo = false;
        String recSwhDevCode = "";
        String swhLotno = "";
        int curSwhDmdType = 0;
        for (DataRowImpl row3 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //优先获取需求类型为1的设备信息
            boolean isSetSwhLotnoValue = (StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 1
                    && row3.getInt("swh_dmd_type") == 1));
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row3.getString("swh_dev_code");
                swhLotno = row3.getString("swh_lotno");
                curSwhDmdType = row3.getInt("swh_dmd_type");
            }
            if (swhDevCode.equals(row3.getString("swh_dev_code"))) {
                isInMo = true;
                towerJobNums++;
            }
        }
        if (!isInMo) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0492",
                    new Object[]{swhDevCode, recSwhDevCode}));
        }

        params.setString("swh_lotno", swhLotno);
        params.setInt("tower_job_nums", towerJobNums);
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    private void checkStepScanInductShelfCode(DataRow params) {
        String swhDevCode = params.getString("induct_shelf_code");
        params.setString("swh_dev_code", swhDevCode);
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 38921L);
        //根据设备编码获取需求类型
        DataRow swhDmdRow = wmsSwhDevService.getSwhDmdDataRowBySwhDevCode(params);
        params.setString("swh_dmd_code", swhDmdRow.getString("swh_dmd_code"));
        params.setInt("swh_dmd_type", swhDmdRow.getInt("swh_dmd_type"));
        //检查电子货架策略并获取待处理队列
        DataTable moAllToBeProcessedQueue = checkLightShelfStrategyAndLockData(params);
        if (moAllToBeProcessedQueue.isEmpty()) {
            return;
        }
        //开始判断是否在作业中
        int towerJobNums = 0;
        boolean isInMo = false;
        String recSwhDevCode = "";
        String swhLotno = "";
        int curSwhDmdType = 0;
        for (DataRowImpl row3 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //优先获取需求类型为4的设备信息
            boolean isSetSwhLotnoValue = (StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 4
                    && row3.getInt("swh_dmd_type") == 4));
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row3.getString("swh_dev_code");
                swhLotno = row3.getString("swh_lotno");
                curSwhDmdType = row3.getInt("swh_dmd_type");
            }
            if (swhDevCode.equals(row3.getString("swh_dev_code"))) {
                isInMo = true;
                towerJobNums++;
            }
        }
        if (!isInMo) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1439",
                    new Object[]{swhDevCode, recSwhDevCode}));
        }

        params.setString("swh_lotno", swhLotno);
        params.setInt("tower_job_nums", towerJobNums);
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    /**
     * 检查电子货架策略，并获取待处理队列。
     */
    private DataTable checkLightShelfStrategyAndLockData(DataRow params) {
        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        // At least one of the two shelf types must be enabled. A scanned code of a disabled type
        // is then rejected on its own. An induct shelf scan with light_shelf_code still in params
        // therefore also needs light shelves enabled.
        if (!isUseLightShelf && !isUseInductShelf) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                    new Object[]{messageHelper.get("bsp122.2")
                            + messageHelper.get("common.stopsign")
                            + messageHelper.get("bsp122.6")}));
        }
        if (params.existsAndNotEmpty("light_shelf_code") && !isUseLightShelf) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                    new Object[]{messageHelper.get("bsp122.2")}));
        }
        if (params.existsAndNotEmpty("induct_shelf_code") && !isUseInductShelf) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486",
                    new Object[]{messageHelper.get("bsp122.6")}));
        }
        // Pending queue rows are looked up with ref_code, taken from the scanned mn_code.
        params.setString("ref_code", params.getString("mn_code"));
        DataTable moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(params);
        if (moAllToBeProcessedQueue.isEmpty()
                && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            params.setString("is_run_lock_lpn", "y");
            return moAllToBeProcessedQueue;
        }
        if (moAllToBeProcessedQueue.isEmpty()) {
            throwSwhDevNoDataException(params);
        }
        return moAllToBeProcessedQueue;
    }

    /**
     * 按启用的设备类型抛出无待处理数据的异常。
     */
    private void throwSwhDevNoDataException(DataRow params) {
        int ind = 0;
        boolean isUseTower = wmsStrategyService.isUsedTowerByStrategy(params, null);
        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params, null);
        boolean isUseInductShelf = wmsStrategyService.isUsedInductShelfByStrategy(params, null);
        boolean isUsedSmartCenterStore = wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null);
        if (isUsedSmartCenterStore) {
            ind++;
        }
        if (isUseTower) {
            ind++;
        }
        if (isUseLightShelf) {
            ind++;
        }

        if (isUseInductShelf) {
            ind++;
        }

        // More than one enabled device type gives one combined message, and exactly one gives its
        // specific message. With none enabled the method returns without throwing.
        if (ind > 1) {
            throw new BusinessException(messageHelper.get("wms.msg.0488"));
        }

        if (isUseTower) {
            throw new BusinessException(messageHelper.get("wms.msg.0489"));
        }

        if (isUsedSmartCenterStore) {
            throw new BusinessException(messageHelper.get("wms.msg.1555"));
        }

        if (isUseLightShelf) {
            throw new BusinessException(messageHelper.get("wms.msg.0490"));
        }

        if (isUseInductShelf) {
            throw new BusinessException(messageHelper.get("wms.msg.1438"));
        }
    }

    /**
     * 上塔。
     *
     * @param params 参数：
     *               swh_lotno-批次号
     *               swh_dev_code-塔号
     *               ref_code-对应批次的扫描码
     */
    @MasterTransactional
    public void saveByTower(DataRow params) {
        // Runs before the queue update below; both run under @MasterTransactional.
        updateTowerQueueByExtLpn(params);
        String queueLotno = params.getString("swh_lotno");
        String swhDevCode = params.getString("swh_dev_code");
        String refCode = params.getString("ref_code");
        //将塔可处理的队列设为执行中。
        DataRow updRow = DataRowImpl.create();
        updRow.setObject("queue_status", 1);
        updRow.setObject("updated_by", requestHelper.getUser().getUserCode());
        updRow.setObject("updated_date", masterDaoHelper.getServerDateTime());

        // Where-clause values carry the old_ prefix because queue_status is both the new value and
        // a filter in the same parameter row.
        updRow.setObject("old_is_del", "n");
        updRow.setObject("old_swh_dev_code", swhDevCode);
        updRow.setObject("old_ref_code", refCode);
        updRow.setObject("old_swh_lotno", queueLotno);
        updRow.setObject("old_swh_op_type", 2);
        updRow.setObject("old_queue_status", 0);

        StringBuilder query = new StringBuilder();
        query.append("update wms_swh_queue\n");
        query.append("set queue_status=:queue_status,updated_by=:updated_by,updated_date=:updated_date\n");
        query.append("where is_del=:old_is_del and swh_dev_code=:old_swh_dev_code\n");
        query.append("and ref_code=:old_ref_code  and swh_lotno=:old_swh_lotno\n");
        query.append("and swh_op_type=:old_swh_op_type\n");
        // Only rows still at queue_status 0 move to 1, so repeating the call for the same batch
        // updates nothing.
        query.append("and queue_status=:old_queue_status\n");
        masterDaoHelper.update(query.toString(), updRow);
    }

    /**
     * 下柜。
     *
     * @param params 参数：
     *               swh_lotno-批次号
     *               swh_dev_code-智能柜
     *               ref_code-对应批次的扫描码
     */
    @MasterTransactional
    public void saveBySamrtCenterStore(DataRow params) {
        String queueLotno = params.getString("swh_lotno");
        String swhDevCode = params.getString("swh_dev_code");
        String refCode = params.getString("ref_code");
        //查询智能柜待处理的队列
        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("is_del", "n");
        checkParams.setObject("swh_dev_code", swhDevCode);
        checkParams.setObject("ref_code", refCode);
        checkParams.setObject("swh_lotno", queueLotno);
        checkParams.setObject("swh_op_type", 2);
        checkParams.setObject("queue_status", 0);

        StringBuilder query = new StringBuilder();
        query.append("select swh_queue_inc, swh_dev_code, storeloc_code, lpn \n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del=:is_del and swh_dev_code=:swh_dev_code\n");
        query.append("and ref_code=:ref_code  and swh_lotno=:swh_lotno\n");
        query.append("and swh_op_type=:swh_op_type\n");
        query.append("and queue_status=:queue_status\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
        // No pending rows for this cabinet and batch means no take-out request is sent.
        if (dataTable.isEmpty()) {
            return;
        }
        DataRow apiParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, apiParams, new String[]{"org_code"});
        // The whole result table, one row per queue entry, goes to the API as storeloc_codes; only
        // org_code is copied from params, and only when not blank.
        apiParams.setObject("storeloc_codes", dataTable);
        wmsSwhDevApiService.batchTakeOutForSmartWarehouse(apiParams);
    }

    /**
     * 根据单据进行取出。
     *
     * @param params 参数：
     *               swh_lotno-批次号
     *               induct_shelf_code-前置货架
     *               ref_code-对应批次的扫描码
     */
    public void takeOutForInductShelf(DataRow params) {
        String queueLotno = params.getString("swh_lotno");
        String refCode = params.getString("ref_code");
        //查询前置货架待处理的队列
        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("is_del", "n");
        checkParams.setObject("ref_code", refCode);
        checkParams.setObject("swh_lotno", queueLotno);
        checkParams.setObject("swh_op_type", 2);
        checkParams.setObject("queue_status", 0);

        StringBuilder query = new StringBuilder();
        query.append("select swh_queue_inc, swh_lotno, swh_dev_code, storeloc_code, swh_loc_no, lpn \n");
        query.append("from wms_swh_queue\n");
        query.append("where is_del=:is_del \n");
        query.append("and ref_code=:ref_code and swh_lotno=:swh_lotno\n");
        // Without induct_shelf_code the query covers the batch's pending rows on every device.
        if (params.existsAndNotEmpty("induct_shelf_code")) {
            query.append("and swh_dev_code=:swh_dev_code\n");
            checkParams.setObject("swh_dev_code", params.getString("induct_shelf_code"));
        }

        query.append("and swh_op_type=:swh_op_type\n");
        query.append("and queue_status=:queue_status\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
        if (dataTable.isEmpty()) {
            return;
        }
        DataRow apiParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, apiParams, new String[]{"org_code", "swh_colour_code"});
        apiParams.setObject("storeloc_codes", dataTable);
        wmsSwhDevApiService.takeOutForInductShelf(apiParams);
    }
}
