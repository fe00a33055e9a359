package com.renvevex.ims.common.service.wms.msdmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsMsdManageService extends BaseService{

    @Autowired
    private BsService bsService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private FormatHelper formatHelper;

    private static final String DS_HK_MSD_BOX = "dshkmsdbox";
    /**
     * wmsGetMsdOverDueLpnDataSet reads its result table from the result row under this same
     * string.
     */
    private static final String MSD_OVER_DUE_DATA_SET_LIST = "msd_over_due_data_set_list";

    /**
     * Key of the LPN stock row in the result row after getBsLpnStock. getResultData reads the same
     * key as a literal string.
     */
    private static final String MSD_BS_LPN_STOCK_HD = "bs_lpn_stock_hd";
    private static final String MSD_WMS_MSD_RD = "wms_msd_rd_hd";
    private static final String MSD_WMS_MSD_PK = "wms_msd_pk_hd";
    private static final String MSD_WMS_MSD_PK_BOOLEAN = "wms_msd_pk_boolean";
    private static final String MSD_BS_DEV = "bs_dev_hd";
    private static final String MSD_WMS_MSD_HW = "wms_msd_hw_hd";
    private static final String MSD_WMS_MSD_HW_BOOLEAN = "wms_msd_hw_boolean";
    private static final String MSD_WMS_MSD_RD_BOOLEAN = "wms_msd_rd_boolean";
    private static final String MSD_WMS_MSD_HK= "wms_msd_hk_hd";

    public void checkDisposePackOrThc(DataRow params){
        // 获取参数
        disposePackOrThcParams(params);

        DataRow row = new DataRowImpl();
        // The row goes into params before the LPN step, so that step and the later ones share it.
        // disposePackOrThc reads a row from this same key.
        params.setObject("row",row);

        // 获取当前LPN信息
        disposePackOrThcLpn(params,row);

        // Only the presence of "end" is tested. Once any step sets it, the packing or cavity
        // baking check is skipped.
        if (row.exists("end")){
            return;
        }

        // 检查是否包装OR腔体烘烤
        disposePackOrThcCkPkOrHw(params);
    }

    @MasterTransactional
    public void disposePackOrThc(DataRow params){
        // 获取参数
        disposePackOrThcParams(params);

        // This method never creates the result row; it reads the one already stored under "row" in
        // params, so a row must be there before this call. checkDisposePackOrThc stores one under
        // this same key.
        DataRow row = (DataRow) params.getObject("row",DataRow.class);

        if (row.exists("end")){
            return;
        }
        // 检查是否是第一次干燥
        disposePackOrThcCkWmsMsdPk(params);

    }

    /**
     * 检查是否需要开盒
     */
    public void needHk(DataRow inParam){
        // 定义返回结果
        DataRow row = new DataRowImpl();
        // The result row is put in params before any step runs, because the steps reach it through
        // params and the early return below tests it.
        inParam.setObject("row",row);
        // 检查LPN
        wmsCkLpnIsMsdOverDueBsLpnStock(inParam);
        // 过滤条件的更改
        wmsCkLpnIsMsdOverDueInParam(inParam);
        // 检查干燥记录
        wmsCkLpnIsMsdOverDueDsRd(inParam);
        // 如果没有干燥记录则非MSD产品
        if (row.existsAndIsNull("ds_rd_hd")){
            // A drying record key that is present but null means a non-MSD product. The
            // environment and parts checks are then skipped.
            return;
        }
        // 检查有效时间内湿敏生产环境记录
        wmsCkLpnIsMsdOverDueDsHw(inParam);
        // 检查部件
        wmsCkLpnIsMsdOverDueBsp009(inParam);
    }
//==========================================================================================================
    /**
     * 获取最大可暴露时间
     */
    public long queryExposeTime(DataRow inParam){
        // 定义返回结果
        DataRow row = new DataRowImpl();
        inParam.setObject("row",row);
        // 检查LPN
        wmsCkLpnIsMsdOverDueBsLpnStock(inParam);
        // 过滤条件的更改
        wmsCkLpnIsMsdOverDueInParam(inParam);
        // 检查干燥记录
        wmsCkLpnIsMsdOverDueDsRd(inParam);
        // 如果没有干燥记录则非MSD产品
        if (row.existsAndIsNull("ds_rd_hd")){
            // A drying record key that is present but null marks a non-MSD product, and the
            // exposure time is then 0. If the key was never set, the remaining steps still run.
            return 0L;
        }
        //检查拆包
        wmsCkLpnIsMsdOverDueDsLv(inParam);
        wmsCkLpnIsMsdOverDueDsPk(inParam);
        wmsCkLpnIsMsdOverDueDsHk(inParam);
        wmsCkLpnIsMsdOverDueDsHw(inParam);
        queryExposeTimeData(inParam);
        // t comes from the row filled by queryExposeTimeData. It is multiplied by 60 and cut to a
        // whole number, since longValue drops the fraction: a t of 1.5 gives 90, and 2.51 gives
        // 150.
        BigDecimal t = row.getNumeric("t");
        return NumberUtils.multiply(t,60).longValue();
    }

    public void wmsCheckLpnIsMsdOverDue(DataRow inParam){
        // 定义返回结果
        DataRow row = new DataRowImpl();
        // Here the filter adjustment runs before the LPN lookup, the reverse of the order in
        // needHk and queryExposeTime.
        inParam.setObject("row",row);
        // 过滤条件的更改
        wmsCkLpnIsMsdOverDueInParam(inParam);
        // 检查LPN
        wmsCkLpnIsMsdOverDueBsLpnStock(inParam);
        // 检查干燥记录
        wmsCkLpnIsMsdOverDueDsRd(inParam);
        // 如果没有干燥记录则非MSD产品
        if (row.existsAndIsNull("ds_rd_hd")){
            return;
        }
        // 检查拆包
        wmsCkLpnIsMsdOverDueDsLv(inParam);
        // 检查包装
        wmsCkLpnIsMsdOverDueDsPk(inParam);
        // 检查有效时间内湿敏开盒记录
        wmsCkLpnIsMsdOverDueDsHk(inParam);
        // 检查有效时间内湿敏生产环境记录
        wmsCkLpnIsMsdOverDueDsHw(inParam);

        wmsCkLpnIsMsdOverDueGetTime(inParam);
        // 检查部件
        wmsCkLpnIsMsdOverDueBsp009(inParam);
    }

//===================================================================================================================

    /**
     * 检查分盘的MSD记录复制
     */

    public  void checkWmsCopMsdRecordForSplit(DataRow params){
        // 获取参数
        wmsCopMsdRdForSplitInParam(params);
        // 获取分盘的主记录
        wmsCopMsdRdForSplitGetWmsMsdRd(params);
        // 获取包装确认的作业记录
        wmsCopMsdRdForSplitGetWmsMsdPk(params);
        // 获取开盒记录
        wmsCopMsdRdForSplitGetWmsMsdHk(params);
        // 获取回温记录
        wmsCopMsdRdForSplitGetWmsMsdHw(params);
        // 获取拆包记录
        wmsCopMsdRdForSplitGetWmsMsdPd(params);

    }

    /**
     * 分盘复制MSD记录
     */
    @MasterTransactional
    public void wmsCopMsdRecordForSplit(DataRow params){
        // 获取参数
        wmsCopMsdRdForSplitInParam(params);
        // 复制分盘的主记录
        wmsCopMsdRdForSplitAddWmsMsdRd(params);
        // 复制包装确认的作业记录
        wmsCopMsdRdForSplitAddWmsMsdPk(params);
        // 复制开盒记录
        wmsCopMsdRdForSplitAddWmsMsdHk(params);
        // 复制回温记录
        wmsCopMsdRdForSplitAddWmsMsdHw(params);
        // 复制拆包记录
        wmsCopMsdRdForSplitAddWmsMsdPd(params);
    }

//===================================================================================================================

    /**
     * 获取MSD超期的LPN数据集
     */
    public DataTable wmsGetMsdOverDueLpnDataSet(DataRow inParam){
        // 定义返回结果
        DataRow row = new DataRowImpl();
        inParam.setObject("row",row);
        // 过滤条件的更改
        wmsGetMsdOdLpnParam(inParam);
        // 检查拆包
        wmsGetMsdOdLpnDsLv(inParam);
        // If the unpack data key is present but null, an empty table is returned and no further
        // step runs. Both early exits return an empty table rather than null.
        if (row.existsAndIsNull("ds_lv_hd")){
            return new DataTable();
        }
        // 检查包装
        wmsGetMsdOdLpnDsPk(inParam);
        // 检查开盒
        wmsGetMsdOdLpnDsHk(inParam);
        // 检查生产环境
        wmsGetMsdOdLpnDsHw(inParam);
        // 检查干燥
        wmsGetMsdOdLpnDsRd(inParam);
        // 没有干燥记录则返回空
        if (row.existsAndIsNull("ds_rd_hd")){
            return new DataTable();
        }
        // 检查流转
        wmsGetMsdOdLpnCirculation(inParam);

        // This key is the same string as MSD_OVER_DUE_DATA_SET_LIST.
        return (DataTable) row.getObject("msd_over_due_data_set_list",DataTable.class);
    }

//===================================================================================================================

    //拆包
    public void disposeCheckUnpackLpn(DataRow params){
        // Each check method starts with a new result row in params, so nothing from an earlier
        // scan carries into the returned data.
        DataRow row = new DataRowImpl();
        params.setObject("row",row);
        //获取界面输入的参数
        disCkUnpackLpnParams(params);
        //检查是否是当前步骤的输入规则
        checkStepScanLpn(params);
        //获取LPN的信息数据
        disCkUnpackLpnBsLpnStock(params);
        //检查用户的物料权限
        disBsCheckMtrlUserPower(params);
        //获取物料的数据
        disCkUnpackLpnBsMtrl(params);
        //检查包装MSD动态有效期
        disCheckUnpackLpnWmsMsdPk(params);
        //处理返回的数据
        disCheckUnpackLpnSaveRow(params);
    }
    @MasterTransactional
    public void disposeSaveUnpackLpn(DataRow params){
        //获取界面输入的参数
        disposeSaveUnpackLpnParams(params);
        //更新LPN库存记录的MSD锁定状态
        disSaveLpnUpBsMsdStat(params);
        //移除包装的锁定有效期信息
        disSaveLpnAddWmsMsdPk(params);
        //新增干燥的开盒未拆包提醒
        disSaveLpnWmsMsdRd(params);
        //新增拆包记录信息
        disSaveLpnAddWmsMsdPd(params);
        //新增业务的操作日志
        disSaveLpnAddBsLog(params);
    }

//=====================================================================================================================

    //包装
    public void disposeCheckPacketLpn(DataRow params){
        DataRow row = new DataRowImpl();
        params.setObject("row",row);
        //获取界面输入的参数
        disCkUnpackLpnParams(params);
        //检查是否是当前步骤的输入规则
        checkStepScanLpn(params);
        //获取LPN的信息数据
        disCkPacketLpnBsLpnStock(params);
        //检查用户的物料权限
        disBsCheckMtrlUserPower(params);
        //获取物料的信息数据
        disCkPacketLpnBsMtrl(params);
        //检查拆包MSD动态有效期
        disCkPacketLpnWmsMsdPk(params);
        //检查开盒记录
        disCkPacketLpnWmsMsdHk(params);
        //检查LPN的库存属性的总量不能大于物料
        disCkPacketLpnBsMnLpn(params);
        //检查MSD锁定时间(防拆包)
        disLpnTime(params);
        //处理返回数据
        disCheckPacketLpnSaveRow(params);
    }

    @MasterTransactional
    public void disposeSaveLpnPacket(DataRow params){
        //获取界面输入的参数
        disSaveLpnPacketParams(params);
       //判断湿敏器件是否为正常状况
        disSaveLpnPacketCkHw(params);
        //更新LPN库存记录MSD锁定状态
        disSaveLpnPacketUpBsMsdStat(params);
        //新增包装MSD动态有效期锁定时间
        disSaveLpnPacketUpWmsMsdRd(params);
        //移除拆包记录中最后的操作时间
        disSaveLpnPacketUpWmsMsdPk(params);
        //新增包装的返回数据信息
        disSaveLpnPacketUpWmsMsdPd(params);
        //新增操作日志记录
        disSaveLpnPacketAddBsLog(params);

    }

//=====================================================================================================================

    //腔体烘烤
    public void disposeCheckThcLpnAll(DataRow params){
        //检查腔体烘烤LPN
        disposeCheckThc(params);
        //检查腔体烘烤LPN(加强)
        disposeCheckThcLpn(params);
    }

    //检查腔体烘烤LPN(加强)
    public void disposeCheckThcLpn(DataRow params){
        DataRow row = new DataRowImpl();
        // This replaces any row already stored in params. When called from disposeCheckThcLpnAll
        // after disposeCheckThc, values written to the earlier row can no longer be reached under
        // "row".
        params.setObject("row",row);
        //获取界面输入的参数
        disCkUnpackLpnParams(params);
        //检查是否是当前步骤的输入规则
        checkStepScanLpn(params);
        //获取LPN的信息数据
        disCkPacketLpnBsLpnStock(params);
        //检查用户的物料权限
        disBsCheckMtrlUserPower(params);
        //获取物料的信息数据
        disCkPacketLpnBsMtrl(params);
        //检查拆包MSD动态有效期
        disCkPacketLpnWmsMsdPk(params);
        //检查开盒记录
        disCkPacketLpnWmsMsdHk(params);
        //检查湿敏生产环境的记录
        disCkThcLpnWmsMsdHw(params);
        //检查LPN的库存属性的总量不能大于物料
        disCkPacketLpnBsMnLpn(params);
        //处理返回数据
        disCkThcLpnSaveRow(params);

    }

    //保存腔体烘烤
    @MasterTransactional
    public void disposeSaveLpnThc(DataRow params){
        //获取界面输入的参数
        disSaveLpnThcParams(params);
        //修改LPN库存状态，锁定标识为正在腔体烘烤
        disSaveLpnThcUpBsMsdStat(params);
        //添加腔体烘烤，新增湿敏生产环境的记录
        disSaveLpnThcAddWmsMsdHw(params);
        //修改干燥，新增腔体烘烤的单据信息
        disSaveLpnThcWmsMsdRd(params);
        //新增腔体烘烤的记录
        disSaveLpnThcAddWmsMsdPd(params);
        //修改设备状态，状态为腔体烘烤执行中
        disSaveLpnThcUpBsDevDevStat(params);
        //新增业务操作日志
        disposeSaveLpnThcAddBsLog(params);

    }

//=====================================================================================================================

    //腔体烘烤结束
    public void disposeCheckThcOutLpn(DataRow params){
        DataRow row = new DataRowImpl();
        params.setObject("row",row);
        //获取界面输入的参数
        disCkUnpackLpnParams(params);
        //检查是否是当前步骤的输入规则
        checkStepScanLpn(params);
        //获取LPN的信息数据
        disCkUnpackLpnBsLpnStock(params);
        //检查用户的物料权限
        disBsCheckMtrlUserPower(params);
        //获取物料的信息数据
        disCkUnpackLpnBsMtrl(params);
        //获取腔体烘烤LPN的数据
        disposeCheckThcOutLpnWmsMsdHw(params);
        //处理返回的数据
        disposeCheckThcOutLpnSaveRow(params);
    }

    @MasterTransactional
    public void disposeSaveLpnThcOut(DataRow params){
        //获取界面输入的参数
        disSaveLpnThcOutParams(params);
        //修改LPN库存状态，锁定标识为正常
        disSaveLpnThcOutUpBsMsdStat(params);
        //更新干燥的有效期起始时间
        disSaveLpnThcOutWmsMsdRd(params);
        //更新腔体烘烤中的结束时间
        disSaveLpnThcOutUpWmsMsdHw(params);
        //新增作业记录
        disSaveLpnThcOutAddWmsMsdPd(params);
        //新增操作日志
        disSaveLpnThcOutAddBsLog(params);

    }

//=====================================================================================================================

    //外观检查
    public void disposeCheckBtmClearLpn(DataRow params){
        //获取界面输入的参数
        disCkUnpackLpnParams(params);
        //检查是否是当前步骤的输入规则
        checkStepScanLpn(params);
        //获取LPN的信息数据
        params.setObject("row",DataRowImpl.create());
        // The fresh result row is stored only after the parameter and step checks, so those two
        // steps still see whatever row params carried before.
        disCkUnpackLpnBsLpnStock(params);
        //检查用户的物料权限
        disBsCheckMtrlUserPower(params);
        //获取物料的信息数据
        disCkUnpackLpnBsMtrl(params);
        //获取外观检查的数据
        disposeCheckBtm(params);
    }

    @MasterTransactional
    public void disposeSaveBtmClearLpn(DataRow params){

        //保存外观检查
        DataRow row = new DataRowImpl();
        getBsLpnStock(params,row);
        DataRow bsLpnStock = (DataRow) row.getObject(MSD_BS_LPN_STOCK_HD,DataRow.class);

        // org_code comes from the request, while lpn_id comes from the stock row found for it. The
        // three lookups below share these two parameters.
        DataRow sqlPar = DataRowImpl.create();
        sqlPar.setObject("org_code",params.getObject("org_code"));
        sqlPar.setObject("lpn_id",bsLpnStock.getObject("lpn_id"));

        DataRow upRow = DataRowImpl.create();

        // The server time is read once, so the packing record, the environment record and the new
        // work record all get the same btime.
        Date curTime = masterDaoHelper.getServerDateTime();
        String curUserCode = requestHelper.getUser().getUserCode();

        //更新干燥的数据
        String rdSql = "select  lpn_id, org_code, btm, htm from wms_msd_rd where org_code = :org_code and lpn_id = :lpn_id";
        // A missing drying record is not an error; the update is just skipped. When a record is
        // found, btm and htm are both reset to zero. The values just read are passed as the old_
        // fields next to the new ones.
        DataRow rdRowData = masterDaoHelper.selectOne(rdSql,sqlPar);
        if (rdRowData != null){
            upRow.setObject("btm",BigDecimal.ZERO);
            upRow.setObject("htm",BigDecimal.ZERO);
            // 旧数据
            upRow.setObject("old_btm",rdRowData.getNumeric("btm"));
            upRow.setObject("old_htm",rdRowData.getNumeric("htm"));
            upRow.setObject("old_org_code",rdRowData.getObject("org_code"));
            upRow.setObject("old_lpn_id",rdRowData.getObject("lpn_id"));
            // md_rd更新
            masterDaoHelper.updateTable("wms_msd_rd",upRow);
        }
        //更新包装的记录
        String pkSql = "select btime,msd_opt_by from wms_msd_pk where org_code = :org_code and lpn_id = :lpn_id";
        DataRow pkRowData= masterDaoHelper.selectOne(pkSql,sqlPar);
        if (pkRowData != null){
            // upRow is reused, so it is cleared first. Otherwise btm, htm and the old_ keys of the
            // drying update would also be sent to wms_msd_pk.
            upRow.clear();
            upRow.setObject("btime",curTime);
            upRow.setObject("msd_opt_by",curUserCode);
            // 旧数据
            upRow.setObject("old_btime",pkRowData.getDate("btime"));
            upRow.setObject("old_msd_opt_by",pkRowData.getObject("msd_opt_by"));
            // The select above returns only btime and msd_opt_by, so the old org and LPN values
            // come from the query parameters, not from the selected row.
            upRow.setObject("old_org_code",sqlPar.getObject("org_code"));
            upRow.setObject("old_lpn_id",sqlPar.getObject("lpn_id"));
            //md_pk更新
            masterDaoHelper.updateTable("wms_msd_pk",upRow);
        }
        //更新回温的记录
        String hwSql = "select btime,msd_opt_by from wms_msd_hw where org_code = :org_code and lpn_id = :lpn_id";
        DataRow hwRowData = masterDaoHelper.selectOne(hwSql,sqlPar);
        // Same rule as the packing record: btime restarts at the current time under the current
        // user, and a missing row is skipped.
        if (hwRowData != null){
            upRow.clear();
            upRow.setObject("btime",curTime);
            upRow.setObject("msd_opt_by",curUserCode);
            //旧数据
            upRow.setObject("old_btime",hwRowData.getDate("btime"));
            upRow.setObject("old_msd_opt_by",hwRowData.getObject("msd_opt_by"));
            upRow.setObject("old_org_code",sqlPar.getObject("org_code"));
            upRow.setObject("old_lpn_id",sqlPar.getObject("lpn_id"));
            //mds_hw更新
            masterDaoHelper.updateTable("wms_msd_hw",upRow);
        }
        //新增作业记录
        upRow.clear();
        // upRow was cleared just before, so no update fields reach this insert. The work record is
        // always written, even when none of the three tables had a row for this LPN.
        upRow.setObject("msd_pd_id",uuidHelper.next());
        // Unlike the lookups above, org_code here comes from the stock row, not from params.
        upRow.setObject("org_code",bsLpnStock.getObject("org_code"));
        upRow.setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        upRow.setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));
        upRow.setDate("btime",curTime);
        upRow.setInt("msd_opt_type",7);
        upRow.setObject("msd_opt_by",curUserCode);

        masterDaoHelper.insertTable("wms_msd_pd",upRow);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code",bsLpnStock.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code","EVT_WMS00015");
        bsLogDto.getBody().setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn",bsLpnStock.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));
        bsService.insertBsLog(bsLogDto);

    }

//=====================================================================================================================

    //放入烤箱
    public void disposeCheckOvenPutInLpn(DataRow params){
        DataRow row = new DataRowImpl();
        params.setObject("row",row);
        //获取界面输入的参数
        disCkUnpackLpnParams(params);
        //检查是否是当前步骤的输入规则
        checkStepScanLpn(params);
        //获取LPN的信息数据
        disCkUnpackLpnBsLpnStock(params);
        //检查用户的物料权限
        disBsCheckMtrlUserPower(params);
        //获取物料的信息数据
        disCkUnpackLpnBsMtrl(params);
        //检查开盒记录
        disCkOvenPutInLpnWmsMsdHk(params);
        //检查LPN状态
        disCkOvenPutInLpnBsMnLpnStat(params);
        //获取物料的MSD数据
        disCkOvenPutInLpnBsMtrlMsd(params);
        //获取箱的数据
        getDisposeCheckOvenPutInLpnDsBox(params);
        //获取开盒的数据
        getDisposeCheckOvenPutInLpnDsHk(params);
        //检查箱编码是否为空
        disCkOpInLpnWmhMsdBxCodeIsEmpty(params);
        //开盒或箱数据不为空时的检查
        disCkOpInLpnDsHkOrDsBoxIsNotNull(params);
        //开盒或箱数据为空时的检查
        disCkOpInLpnDsHkOrDsBoxIsNull(params);
        //返回值
        disCkOvenPutInSaveRow(params);

    }
    @MasterTransactional
    public void disposeSaveOvenPutIn(DataRow params){
        //获取界面输入的参数
        disSaveOvenPutInParams(params);
        //检查包装记录
        disSaveOpInCheckWmsMsdPk(params);
        //更新LPN库存的MSD状态
        disSaveOpInUpBsLpnStockMsdStat(params);
        //新增开盒记录
        disSaveOvenPutInAddWmsMsdHk(params);
        //修改设备状态
        disSaveOvenPutInBsDev(params);
        //新增作业记录
        disSaveOvenPutInAddWmsMsdPd(params);
        //新增日志
        disSaveOvenPutInAddBsLog(params);

    }
    

//=====================================================================================================================

    //确认质量
    public void disposeCheckAffirmQualityLpn(DataRow params){
        DataRow row = new DataRowImpl();
        params.setObject("row",row);
        //获取界面输入的参数
        disCkUnpackLpnParams(params);
        //检查是否是当前步骤的输入规则
        checkStepScanLpn(params);
        //获取LPN的信息数据
        disCkUnpackLpnBsLpnStock(params);
        //检查用户的物料权限
        disBsCheckMtrlUserPower(params);
        //获取物料的信息数据
        disCkUnpackLpnBsMtrl(params);
        //检查开盒记录
        disposeCkAqLpnWmsMsdHk(params);
        //获取物料的MSD数据
        disCkOvenPutInLpnBsMtrlMsd(params);
        //获取箱的数据
        disCkAqLpnDsBox(params);
        //获取开盒的数据
        disCkAqLpnDsHk(params);
        //检查开盒时间
        disposeCkAqLpnWmsmsdHkBtime(params);
        //处理返回的数据
        disposeCkAqSaveRow(params);

    }
    @MasterTransactional
    public void disposeSaveAffirmQuaLityLpn(DataRow params){
        //获取界面输入的参数
        disSaveAqLpnParams(params);
        //新增作业记录
        affirmQuaLityLpnAddWmsMsdPd(params);
        //更新开盒状态
        affirmQuaLityLpnUpWmsMsdHk(params);
        //新增日志记录
        disSaveAqLpnAddBsLog(params);

    }

//=====================================================================================================================

    //包装出站扫描
    public void disposeCheckPacketOutScanLpn(DataRow params){
        DataRow row = new DataRowImpl();
        params.setObject("row",row);
        //获取界面输入的参数
        disCkUnpackLpnParams(params);
        //检查是否是当前步骤的输入规则
        checkStepScanLpn(params);
        //获取LPN的信息数据
        disCkUnpackLpnBsLpnStock(params);
        //检查用户的物料权限
        disBsCheckMtrlUserPower(params);
        //获取物料的信息数据
        disCkUnpackLpnBsMtrl(params);
        //检查当前LPN是否是MSD管控或者是否存在干燥表记录
        disCkPacketOutScanLpnWmsMsdHk(params);
        //获取物料的MSD数据
        disCkOvenPutInLpnBsMtrlMsd(params);
        //获取箱的数据
        disCkAqLpnDsBox(params);
        //获取开盒的数据
        disCkAqLpnDsHk(params);

        //判断时效性
        disCkPoScanLpnWmsmsdHkBtime(params);

        //获取相关策略的数据
        disCkPoScanLpnStrategy(params);

        //处理返回的值
        disCkPoSaveRow(params);
    }
    @MasterTransactional
    public void disposeSavePacketOutLpn(DataRow params){
        //获取界面输入的参数
        disposeSavePacketOutParams(params);

        // As in disposePackOrThc, the row is read from params and not created here, so it must
        // already be stored under "row". The later steps are handed it directly as an argument.
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        //修改库存的MSD状态
        disSpOutLpnStockMsdStat(params, row);

        //修改设备并删除相关记录
        disSpOutLpnUpBsDevDelTables(params, row);

        //新增作业记录
        disSpOutLpnAddWmsMsdPd(params, row);
        //新增日志
        disSpOutLpnAddBsLog(params, row);
    }

//=====================================================================================================================

    //取消烘烤扫描LPN
    public void disposeCheckBakeCancelScanLpn(DataRow params){
        DataRow row = new DataRowImpl();
        params.setObject("row",row);

        //获取界面输入的参数
        disCkUnpackLpnParams(params);
        //检查是否是当前步骤的输入规则
        checkStepScanLpn(params);
        //获取LPN的信息数据
        disCkUnpackLpnBsLpnStock(params);
        //检查用户的物料权限
        disBsCheckMtrlUserPower(params);
        //获取物料的信息数据
        disCkUnpackLpnBsMtrl(params);
        //检查当前LPN是否是MSD管控或者是否存在干燥表记录
        disCkPacketOutScanLpnWmsMsdHk(params);
        //获取物料的MSD数据
        disCkOvenPutInLpnBsMtrlMsd(params);
        //获取箱的数据
        disCkAqLpnDsBox(params);
        //获取开盒的数据
        disCkAqLpnDsHk(params);
        //判断时效性
        disCkBcScanLpnWmsmsdHkBtime(params);

        //处理返回的值
        disCkBcScanLpnSaveRow(params);

    }
    /**
     * The log step here is the same one disposeSaveUnpackLpn uses.
     */
    @MasterTransactional
    public void disposeSaveBakeCancelScanLpn(DataRow params){
        //获取界面输入的参数
        disposeSaveBakeCancelParams(params);
        //修改MSD锁定状态
        disSaveBcScanLpnStockMsdStat(params);
        //删除开盒记录或设备状态
        disSaveBcScanLpnDelWmsMsdHkOrDev(params);
        //新增取消烘烤的作业记录
        disSaveBcScanLpnAddWmsMsdPd(params);
        //添加日志记录
        disSaveLpnAddBsLog(params);

    }
//=========================================================================================================================

    //获取LPN及物料的结果数据
    public void getResultData(DataRow params){
        DataRow row = new DataRowImpl();
        params.setObject("row",row);
        getBsLpnStock(params,row);
        DataRow bsLpnStock = (DataRow) row.getObject("bs_lpn_stock_hd",DataRow.class);

        DataRow in = new DataRowImpl();
        in.setObject("model_code","bs_mtrl");
        in.setObject("org_code",bsLpnStock.getObject("org_code"));
        in.setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));
        in.setLong("check_type", 9L);
        DataRow dataRow = checkHelper.checkData(in);

        // LPN, store and material code are copied from the stock row. Material name and
        // description come from the check result above.
        row.setObject("lpn",bsLpnStock.getObject("lpn"));
        row.setObject("store_code",bsLpnStock.getObject("store_code"));
        row.setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));
        row.setObject("mtrl_name",dataRow.getObject("mtrl_name"));
        row.setObject("mtrl_desc",dataRow.getObject("mtrl_desc"));

    }

}
