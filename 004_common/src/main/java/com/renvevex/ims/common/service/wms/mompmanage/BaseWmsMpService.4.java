package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BaseWmsMpService extends BaseService {
    @Autowired
    protected WmsSwhDevService wmsSwhDevService;
    @Autowired
    protected WmsStrategyService wmsStrategyService;
    @Autowired
    protected BsLpnCommonService bsLpnCommonService;
    @Autowired
    protected BsService bsService;
    @Autowired
    protected BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    /**
     * 后台公共服务：扫描并验证智能立库编码，检查策略和待处理队列
     *
     * <p>校验规则：
     * <ul>
     * <li>智能立库必须启用策略</li>
     * <li>智能立库不能存在处理中的队列</li>
     * <li>智能立库须在待处理队列中</li>
     * </ul>
     * </p>
     *
     * @param params 焦点参数行
     *               <ul>
     *               <li>org_code 组织编码</li>
     *               <li>smart_center_store_code 智能立库编码</li>
     *               <li>mo_grp 工单组（可选）</li>
     *               </ul>
     *               <b>填充字段</b>:
     *               <ul>
     *               <li>swh_dev_code 智能立库编码</li>
     *               <li>swh_lotno 批次号</li>
     *               <li>smart_center_store_job_nums 立库任务数量</li>
     *               <li>is_run_lock_lpn 是否已执行锁货位 (y)</li>
     *               <li>swhapi_url 智能立库API地址</li>
     *               </ul>
     */
    public void checkStepScanSmartCenterStoreCode(DataRow params) {
        // swh_dev_code must be set before checkData, which reads the device code from params.
        String swhDevCode = params.getString("smart_center_store_code");
        params.setString("swh_dev_code", swhDevCode);
        // The device row is kept for swhapi_url, which is only copied after every check has
        // passed.
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 51209L);
        //智能立库是否有策略
        if (!wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, null)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0486", new Object[]{messageHelper.get("bsp122.1")}));
        }
        //是否存在处理中的队列
        DataRow checkParams = DataRowImpl.create().addAll(params);
        checkParams.setInt("swh_dmd_type", 5);//智能立库
        DataRow processingQueue = wmsSwhDevService.getProcessingQueue(checkParams);
        if (processingQueue != null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1554", new Object[]{swhDevCode, columnMapHelper.getColumnValueName("swh_op_type", processingQueue.getString("swh_op_type"))}));
        }
        DataTable moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(checkParams);
        //当前无待处理队列时，按工单组再查一次
        if (params.existsAndNotEmpty("mo_grp") && moAllToBeProcessedQueue.isEmpty() && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            checkParams.setString("sel_mo_grp", params.getString("mo_grp"));
            moAllToBeProcessedQueue = wmsSwhDevService.getMoAllToBeProcessedQueue(checkParams);
            if (moAllToBeProcessedQueue.isNotEmpty()) {
                // Rows found by group alone also go through the lock-data check for the group.
                checkLightShelfStrategyAndLockDataForMoGrpLockByOtherMo(params);
            }
        }
        //校验当前工单是否有数据
        if (moAllToBeProcessedQueue.isEmpty() && params.notExistsOrIsEmpty("is_run_lock_lpn")) {
            params.setString("is_run_lock_lpn", "y");
            return;
        } else if (moAllToBeProcessedQueue.isEmpty()) {
            throwSwhDevNoDataException(params);
        }
        int smartCenterStoreJobNums = 0;//智能立库任务数量
        boolean isInMo = false;//当前智能立库是否在待处理队列中
        String recSwhDevCode = "";//当前应拣货智能立库
        String swhLotno = "";//批次号
        int curSwhDmdType = 1;//当前应拣货智能立库需求类型
        for (DataRowImpl row2 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //如果当前推荐内容为空，或者当前推荐内容非智能立库，且下一条数据为智能立库，则设置推荐内容,确保推荐内容优先为智能立库
            boolean isSetSwhLotnoValue = StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 5 && row2.getInt("swh_dmd_type") == 5);
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row2.getString("swh_dev_code");//应拣货智能立库
                swhLotno = row2.getString("swh_lotno");
                curSwhDmdType = row2.getInt("swh_dmd_type");
            }
            // The job count counts every queued row for the scanned device, not only the suggested
            // one.
            if (swhDevCode.equals(row2.getString("swh_dev_code"))) {
                isInMo = true;
                smartCenterStoreJobNums++;
            }
        }
        //当前智能立库不在待处理队列中
        if (!isInMo) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1556", new Object[]{swhDevCode, recSwhDevCode}));
        }
        params.setString("swh_lotno", swhLotno);
        params.setInt("smart_center_store_job_nums", smartCenterStoreJobNums);
        //设置智能立库接口地址
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    /**
     * 后台公共服务：扫描并验证灯塔编码，检查策略和锁定数据
     * <p>
     * 特殊处理：
     * - 存在 induct_shelf_code 时按入库料架校验
     *
     * @param params 焦点参数行
     *               - org_code 组织编码
     *               - light_shelf_code 灯塔编码
     *
     *               <b>填充字段</b>:
     *               - swh_dev_code 灯塔编码
     *               - swh_dmd_code 设备需求代码
     *               - swh_dmd_type 设备需求类型
     *               - swh_lotno 批次号
     *               - tower_job_nums 灯塔任务数量
     *               - swhapi_url 灯塔API地址
     * @throws BusinessException 以下情况抛出异常：
     *                           - 灯塔编码无效
     *                           - 目标灯塔不在待处理队列中
     */
    public void checkStepScanLightShelfCode(DataRow params) {
        //存在入库料架编码时按入库料架校验
        if (params.existsAndNotEmpty("induct_shelf_code")) {
            checkStepScanInductShelfCode(params);
            return;
        }
        String swhDevCode = params.getString("light_shelf_code");
        params.setString("swh_dev_code", swhDevCode);
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 35849L);
        //获取设备需求
        DataRow swhDmdRow = wmsSwhDevService.getSwhDmdDataRowBySwhDevCode(params);
        params.setString("swh_dmd_code", swhDmdRow.getString("swh_dmd_code"));//设备需求代码
        params.setInt("swh_dmd_type", swhDmdRow.getInt("swh_dmd_type"));//设备需求类型
        //校验锁货位和灯塔策略
        DataTable moAllToBeProcessedQueue = checkLightShelfStrategyAndLockData(params);
        // With nothing queued, only swh_dmd_code and swh_dmd_type are filled; swh_lotno,
        // tower_job_nums and swhapi_url stay unset.
        if (moAllToBeProcessedQueue.isEmpty()) {
            return;
        }
        int towerJobNums = 0;//灯塔任务数量
        boolean isInMo = false;//当前灯塔是否在待处理队列中
        String recSwhDevCode = "";//当前应拣货灯塔
        String swhLotno = "";//批次号
        int curSwhDmdType = 0;//当前应拣货灯塔需求类型
        for (DataRowImpl row3 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //如果当前推荐内容为空，或者当前推荐内容非灯塔，且下一条数据为灯塔，则设置推荐内容,确保推荐内容优先为灯塔
            boolean isSetSwhLotnoValue = StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 1 && row3.getInt("swh_dmd_type") == 1);
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row3.getString("swh_dev_code");//应拣货灯塔
                swhLotno = row3.getString("swh_lotno");
                curSwhDmdType = row3.getInt("swh_dmd_type");
            }
            if (swhDevCode.equals(row3.getString("swh_dev_code"))) {
                isInMo = true;
                towerJobNums++;
            }
        }
        //当前灯塔不在待处理队列中
        if (!isInMo) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0492", new Object[]{swhDevCode, recSwhDevCode}));
        }
        params.setString("swh_lotno", swhLotno);
        params.setInt("tower_job_nums", towerJobNums);
        //设置设备接口地址
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    /**
     * (内部)扫描入库料架，验证设备有效性，检查策略和锁货位数据，校验等待队列
     * @param params
     */
    private void checkStepScanInductShelfCode(DataRow params) {
        String swhDevCode = params.getString("induct_shelf_code");
        params.setString("swh_dev_code", swhDevCode);
        DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", params, 38921L);
        //获取设备需求
        DataRow swhDmdRow = wmsSwhDevService.getSwhDmdDataRowBySwhDevCode(params);
        params.setString("swh_dmd_code", swhDmdRow.getString("swh_dmd_code"));//设备需求代码
        params.setInt("swh_dmd_type", swhDmdRow.getInt("swh_dmd_type"));//设备需求类型
        //校验锁货位和灯塔策略
        DataTable moAllToBeProcessedQueue = checkLightShelfStrategyAndLockData(params);
        if (moAllToBeProcessedQueue.isEmpty()) {
            return;
        }
        int towerJobNums = 0;//入库料架任务数量
        boolean isInMo = false;//当前入库料架是否在待处理队列中
        String recSwhDevCode = "";//当前应处理入库料架
        String swhLotno = "";//批次号
        int curSwhDmdType = 0;//当前应处理设备需求类型
        for (DataRowImpl row3 : (List<DataRowImpl>) (List) moAllToBeProcessedQueue.getRows()) {
            //如果当前推荐内容为空，或者当前推荐内容非入库料架，且下一条数据为入库料架，则设置推荐内容,确保推荐内容优先为入库料架
            boolean isSetSwhLotnoValue = StringUtils.isBlank(recSwhDevCode) || (curSwhDmdType != 4 && row3.getInt("swh_dmd_type") == 4);
            if (isSetSwhLotnoValue) {
                recSwhDevCode = row3.getString("swh_dev_code");//应处理入库料架
                swhLotno = row3.getString("swh_lotno");
                curSwhDmdType = row3.getInt("swh_dmd_type");
            }
            if (swhDevCode.equals(row3.getString("swh_dev_code"))) {
                isInMo = true;
                towerJobNums++;
            }
        }
        //当前入库料架不在待处理队列中
        if (!isInMo) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1439", new Object[]{swhDevCode, recSwhDevCode}));
        }
        params.setString("swh_lotno", swhLotno);
        params.setInt("tower_job_nums", towerJobNums);
        //设置设备接口地址
        params.setString("swhapi_url", bsSwhDevRow.getString("swhapi_url"));
    }

    /**
     * 拣货员步骤化扫描拣货桌编码, 检查是否有预锁货位待下发
     * @param params
     */
    public void checkStepScanPickdeskCode(DataRow params) {
        // Pick desks are only accepted in lpn mode.
        if (!this.isMgTypeForLpn()){
            throw new BusinessException(this.ctuNoRecDataMsg());
        }
        checkHelper.checkData("bs_agv_pickdesk",params,9L);
        String sql = "select lpn from bs_agv_storeloc_prelock where ref_code =:ref_code and org_code =:org_code ";
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("ref_code",params.getString("ref_code"));
        checkParams.setString("org_code",params.getString("org_code"));
        DataTable prelockTable = masterDaoHelper.select(sql,checkParams);
        // Two-pass rule: on the first pass any prelock for this document or its work order group
        // blocks the scan. On the later pass a prelock for the document is required.
        if (params.notExistsOrIsEmpty("is_run_lock_lpn")){
            if (prelockTable.isNotEmpty()){//当前单据已有预锁货位, 待下发
                if (params.existsAndNotEmpty("mo_code")){
                    // The message names the document column: mo_code when a work order is present,
                    // otherwise mn_code.
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0817",new Object[]{messageHelper.getColumn("mo_code"),params.getString("ref_code"),prelockTable.get(0).getString("lpn")}));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0817",new Object[]{messageHelper.getColumn("mn_code"),params.getString("ref_code"),prelockTable.get(0).getString("lpn")}));
                }
            }
            if (params.existsAndNotEmpty("mo_grp")){//当前工单组是否已有预锁货位
                checkParams.setString("mo_grp",params.getString("mo_grp"));
                sql = "select lpn from bs_agv_storeloc_prelock where mo_grp =:mo_grp and org_code =:org_code ";
                prelockTable = masterDaoHelper.select(sql,checkParams);
                if (prelockTable.isNotEmpty()){
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0817",new Object[]{messageHelper.getColumn("mo_grp"),params.getString("mo_grp"),prelockTable.get(0).getString("lpn")}));
                }
            }
            // Marks the first pass as passed, so the next call takes the prelock-required branch.
            params.setString("is_run_lock_lpn","y");//前置校验已通过
        }else{
            if (prelockTable.isEmpty()){
                throw new BusinessException(ctuNoRecDataMsg());
            }//表示锁定货位
        }
    }
    /**
     * Shared message for "no prelock data", also used when the scan is not in lpn mode.
     */
    protected String ctuNoRecDataMsg(){
        return this.messageHelper.get("wms.msg.0816");
    }

    /**
     * 返回整数数量（舍去小数）
     * @return
     */
    protected BigDecimal getIntegerQtyUp(BigDecimal qty) {
        // RoundingMode.DOWN truncates toward zero to the INT column scale. With scale 0, 2.7
        // becomes 2 and -2.7 becomes -2.
        return qty.setScale(ColumnDescDef.INT.getPrecision() , RoundingMode.DOWN);//舍去方式 RoundingMode.DOWN
    }
    /**
     * 返回向下取整的整数数量
     * @return
     */
    protected BigDecimal getIntegerQtyDown(BigDecimal qty) {
        // Same result as getIntegerQtyUp for every input.
        return qty.setScale(ColumnDescDef.INT.getPrecision() , RoundingMode.DOWN);//舍去方式 RoundingMode.DOWN
    }

    /**
     * 是否为pcb辅料类型
     * @param row
     * @return
     */
    protected boolean isMtrlSpclForPcb(DataRow row) {
        // The exists check keeps rows without mtrl_spcl from being read; only the value 4 counts.
        return row.exists("mtrl_spcl") && 4 == row.getInt("mtrl_spcl");
    }

    /**
     * 是否按箱码作业
     *
     * @param params
     * @return
     */
    protected boolean isMgTypeLpn(DataRow params) {
        // A missing or null mg_type makes all three mg_type checks return false.
        if (params.notExistsOrIsNull("mg_type")) {
            return false;
        }
        return 1 == params.getInt("mg_type");
    }


    /**
     * 是否按料号作业
     *
     * @param params
     * @return
     */
    protected boolean isMgTypePartNo(DataRow params) {
        if (params.notExistsOrIsNull("mg_type")) {
            return false;
        }
        return 2 == params.getInt("mg_type");
    }


    /**
     * 是否按批次作业
     *
     * @param params
     * @return
     */
    protected boolean isMgTypeLotno(DataRow params) {
        if (params.notExistsOrIsNull("mg_type")) {
            return false;
        }
        return 3 == params.getInt("mg_type");
    }

    /**
     * 解析lpn二维码， 获取箱码， 是否为pack_lpn
     *
     * @param params
     */
    protected void analysisLpnQrcode(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
        checkParams.setString("org_code", params.getString("org_code"));
        String lpn = bsIdQrcodeService.getLpn(params); //后台公共服务：获取lpn_qrcode对应的lpn
        params.setString("lpn", lpn);
        // A qrcode that resolves to the same lpn as ext_lpn is rejected.
        if (StringUtils.equals(lpn, this.getStringOrDefaultBlank(params, "ext_lpn"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0911", new Object[]{lpn}));
        }
        //如果传入 scan_lpn,scan_lpn_type 则直接返回
        if (params.existsAndNotEmpty("scan_lpn") && params.existsAndNotEmpty("scan_lpn_type")) {
            return;
        }
        params.setInt("scan_lpn_type", 1);
        params.setString("scan_lpn", lpn);
        if (bsLpnCommonService.isPackLpn(lpn)) {
            params.setInt("scan_lpn_type", 2);
            bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));
        }
    }
    /**
     * 包箱lpn, 获取所有 枚举后lpn
     * @param params
     * @return
     */
    protected DataTable getAllSeqLpnForPackLpn(DataRow params) {
        String orgCode = params.getString("org_code");
        String lpn = params.getString("scan_lpn");
        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn", lpn);
        nodeParams.setString("org_code", orgCode);
        List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
        // A null or empty child list is treated the same as no child node.
        if (extLpns == null || extLpns.isEmpty()) {
            // 未找到下级节点信息
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006", new Object[]{messageHelper.getColumn("lpn"), lpn}));
        }
        nodeParams.setObject("ext_lpn_list", extLpns);
        StringBuilder query = new StringBuilder();
        query.append("select bs_lpn_stock.org_code,bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.ext_lpn,bs_lpn_stock.lpn_type,bs_lpn_stock.lpn_qty,bs_lpn_stock.init_lqty,bs_lpn_stock.qlty_stat\n");
        query.append(",bs_lpn_stock.mtrl_code,bs_lpn_stock.sku_code,bs_lpn_stock.lotno,bs_lpn_stock.fifo_date,bs_lpn_stock.loc_stat,bs_lpn_stock.store_code\n");
        query.append(",bs_mtrl.is_use_sku,bs_mtrl.pack_qty\n");
        query.append(",bs_lpn_attr.lpnattr_value rma_code \n");
        query.append("from bs_lpn_stock\n");
        query.append("left join bs_mtrl on bs_lpn_stock.org_code =bs_mtrl.org_code and bs_lpn_stock.mtrl_code =bs_mtrl.mtrl_code\n");
        // Left joins keep stock rows without a material or without a type-1 attribute; rma_code is
        // then empty.
        query.append("left join bs_lpn_attr on bs_lpn_stock.lpn_id=bs_lpn_attr.lpn_id and bs_lpn_attr.lpnattr_type = 1 \n");
        query.append("where bs_lpn_stock.ext_lpn in (:ext_lpn_list) and bs_lpn_stock.org_code=:org_code\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), nodeParams);
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006", new Object[]{messageHelper.getColumn("lpn"), lpn})); // 未找到下级节点信息
        }
        //检查用户仓库权限
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_user_store_power", "y"))) {
            DataRow checkStorePowerParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(checkStorePowerParams, dataTable.get(0), new String[]{"org_code", "store_code"});
            checkStorePowerParams.setString("user_code", requestHelper.getUser().getUserCode());
            bsService.bsCheckUserStorePower(checkStorePowerParams);
        }
        //至少一个lpn的loc_stat为1
        boolean locStatMatch = dataTable.stream().anyMatch(row -> 1 == row.getInt("loc_stat"));
        if (!locStatMatch) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1234", new Object[]{lpn}));
        }
        params.setString("is_all_seq_lpn", "n");
        // is_all_seq_lpn is y only when no child row is itself a pack lpn (lpn_type 2). The same
        // table is returned either way.
        boolean hasPackLpn = dataTable.stream().anyMatch(row -> 2 == row.getInt("lpn_type"));
        if (!hasPackLpn) {
            params.setString("is_all_seq_lpn", "y");
            return dataTable;
        }
        return dataTable;
    }
    /**
     * 拣货 备货 装箱 放货
     * @param params org_code,ref_code,mo_code,mn_code,lpn_qrcode
     * @return
     */
    public DataRow checkStepScanAndBlindBase(DataRow params) {
        params.setString("blind", "y");
        if (this.isMgTypeForLpn()) {
            this.analysisLpnQrcode(params);
            // A pack lpn scanned without lpn_id is not blind-picked directly. Either the first
            // child's lpn_id is used, or null is returned for the multi-lpn case.
            if (2 == params.getInt("scan_lpn_type") && params.notExistsOrIsEmpty("lpn_id")) {
                params.setString("blind", "n");
                DataTable dataTable = getAllSeqLpnForPackLpn(params); // 包箱lpn, 获取所有 枚举后lpn
                if (dataTable.isNotEmpty() && isAllSeqLpn(params)) { // 一次性枚举, 取第一个扫描的lpn, 用于盲点此lpn
                    params.setString("lpn_id", dataTable.get(0).getString("lpn_id"));
                } else {
                    return null; // 多lpn
                }
            }
        }
        /* 校验lpn(lpn_id)库存*/
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn", getStringOrDefault(params, "lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        } else {
            //校验同一lpn是否存在多条库存记录
            String sql = "select 1 from bs_lpn_stock where org_code=:org_code and lpn=:lpn and lpn_lock_type <>3";
            // Two rows are enough to detect a duplicate. Rows with lpn_lock_type 3 are not
            // counted.
            DataTable lpnDataTable = masterDaoHelper.selectTop(sql, params, 2);
            if (lpnDataTable.isNotEmpty() && lpnDataTable.size() == 2) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0696", new Object[]{messageHelper.getColumn("lpn"), params.getString("lpn")}));
            }
        }
        lpnStockCheckDataRow.setLong("check_type", 1025L);
        DataRow lpnStockRow = checkBsLpnStockAttribute(lpnStockCheckDataRow);
        DataRow blindParams = DataRowImpl.create();
        blindParams.setString("org_code", lpnStockRow.getString("org_code"));
        blindParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        if (params.existsAndNotEmpty("mn_code")) {
            blindParams.setString("mn_code", params.getString("mn_code"));
        }
        // sku_code and lotno start null and are filled only when the material or strategy asks for
        // them. This keeps the match on material code alone by default.
        blindParams.setNull(new String[]{"sku_code", "lotno"}); // 默认 null,
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", blindParams, 1L);//料号检查
        // The SKU joins the match only when the material uses SKUs and the stock row has one.
        if ("y".equals(mtrlRow.getString("is_use_sku")) && lpnStockRow.existsAndNotEmpty("sku_code")) {//物料启用SKU规格 是否检查 sku
            blindParams.setString("sku_code", lpnStockRow.getString("sku_code"));
        }
        int bsp131 = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        // Lotno joins the match only when the lotno strategy returns 1, the work is not by part
        // number, and the stock row has a lotno.
        if (1 == bsp131 && !isMgTypePartNo(params) && lpnStockRow.existsAndNotEmpty("lotno")) {
            blindParams.setString("lotno", lpnStockRow.getString("lotno"));// 是否检查 lotno
        }
        // The stock row travels with the blind parameters so callers need not read it again.
        blindParams.setObject("lpn_stock_row", lpnStockRow);
        //检查用户物料权限
        if (StringUtils.isNotBlank(getCheckUserMtrlPowerParamsKey()) && isCheckMpUserMtrlPower(params)) {
            DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(lpnStockRow, new String[]{"org_code"});
            // With no request user, an empty user code is sent.
            String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
            checkMtrlPowerParams.setString("auser_code", userCode);
            checkMtrlPowerParams.setInt("auser_ctl_item", getAuserCtlItemKey());
            checkMtrlPowerParams.setObject("amtrl_codes", Collections.singletonList(lpnStockRow.getString("mtrl_code")));
            bsService.bsCheckMtrlUserPower(checkMtrlPowerParams);
        }
        return blindParams;
    }
    /**
     * Control item used for the material permission check; subclasses may return another value.
     */
    protected int getAuserCtlItemKey(){
        return 3;
    }
    /**
     * Always throws. The lpn-specific message is used only when the stock row has an lpn and the
     * material's mg_type is 1.
     */
    public void throwMtrlNotExistsInMnException(DataRow params,DataRow lpnStockRow) {
        String lpn = getStringOrDefaultBlank(lpnStockRow, "lpn");
        String mtrlCode = lpnStockRow.getString("mtrl_code");
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (StringUtils.isNotBlank(lpn) && 1 == bsMtrlRow.getInt("mg_type")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0912", new Object[]{lpn, mtrlCode, getMnCodeDesc(params), getMnCodeValue(params)}));//'lpn♂lpn在♂param_code♂param_value不存在件号♂mtrl_code'
        } else {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0396", new Object[]{mtrlCode, getMnCodeDesc(params), getMnCodeValue(params)}));//'件号♂mtrl_code在♂param_code♂param_value不存在'
        }
    }
    /**
     * Picks the label for the document the material was looked up in. aux_type 3 selects
     * wave_ref_type 9, other aux types select 7, a pmn_code uses its pmn_type, and anything else
     * falls back to 10.
     */
    private String getMnCodeDesc(DataRow params) {
        if (params.existsAndNotEmpty("wms_aux_code")) {
            return columnMapHelper.getColumnValueName("wave_ref_type", 3 == params.getInt("aux_type") ? 9 : 7);
        } else if (params.existsAndNotEmpty("pmn_code")) {
            return columnMapHelper.getColumnValueName("pmn_code", params.getInt("pmn_type"));
        } else {
            return columnMapHelper.getColumnValueName("wave_ref_type", 10);
        }
    }

}
