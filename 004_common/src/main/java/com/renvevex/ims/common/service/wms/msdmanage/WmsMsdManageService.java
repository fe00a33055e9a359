/*
 * Tracks moisture-sensitive (MSD) handling of LPN stock. It covers unpacking and repacking,
 * binding an LPN to a THC display and releasing it, putting it into a box (msd_bx_code) and taking
 * it out, clearing exposure time, quality confirmation, bake cancel, copying MSD records to a
 * split LPN, and computing exposure time and overdue lists. Many operations come as a check method
 * and a save method. The check puts a new DataRow under params key "row" and fills it step by step
 * with looked-up records (bs_lpn_stock_hd, wms_msd_rd_hd, wms_msd_hk_hd, bs_dev_hd) and boolean
 * flags; the save reads that same row, so it must get the params object the check filled. Saves
 * change bs_lpn_stock.msd_stat, insert or delete the per-LPN rows in wms_msd_pk, wms_msd_hk,
 * wms_msd_hw and wms_msd_rd, append a wms_msd_pd action row, adjust bs_dev and write IMS and
 * BsLogDto logs. Elapsed time is server time minus a stored btime, while finished intervals build
 * up as minutes in wms_msd_rd btm, htm and ktm.
 */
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
import com.renvevex.ims.fa.core.exception.BusinessException;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.exception.SystemException;

/**
 * Dependencies are injected into fields. masterDaoHelper, checkHelper, messageHelper,
 * requestHelper and uuidHelper are not declared here, so they are inherited from BaseService.
 * Per-request state travels only in params and its "row" entry, never in fields. Several save
 * methods call other public check/save pairs internally with a params copy.
 */
public class WmsMsdManageService extends BaseService{

    /**
     * Inserts the BsLogDto business log at the end of most saves and runs the material permission
     * check in disBsCheckMtrlUserPower.
     */
    @Autowired
    private BsService bsService;

    /**
     * Turns stored status codes (lpn_mp_stat, dmd_type, dev_stat, msd_stat) into display names for
     * the error messages built below.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Reads organisation parameters. bsp077 decides whether packet-out needs a prior quality
     * confirmation, and bsp009 is the day limit used by the overdue checks.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * checkStepScanLpn uses getLpn to turn the scanned lpn_qrcode text into an LPN code.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * checkSeqLpn runs on the LPN code before each stock lookup by lpn in the check flows.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Formats qc_cfm_date for the message shown when an LPN was already quality-confirmed.
     */
    @Autowired
    private FormatHelper formatHelper;

    private static final String DS_HK_MSD_BOX = "dshkmsdbox";
    private static final String MSD_OVER_DUE_DATA_SET_LIST = "msd_over_due_data_set_list";

    /**
     * Key under which getBsLpnStock stores the stock row. disposeSaveBtmClearLpn reads it through
     * this constant; the other methods use the same text as a literal.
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

    /**
     * Loads the LPN by lpn_id and stops early for lpn_type 2. Otherwise it records in row whether
     * the LPN has a wms_msd_pk row and a wms_msd_hw row; disposePackOrThc later acts on those two
     * flags.
     */
    public void checkDisposePackOrThc(DataRow params){
        // 获取参数
        disposePackOrThcParams(params);

        // Stored in params before the lookups, so a later disposePackOrThc call given the same
        // params finds this row and its flags.
        DataRow row = new DataRowImpl();
        params.setObject("row",row);

        // 获取当前LPN信息
        disposePackOrThcLpn(params,row);

        // disposePackOrThcLpn sets "end" for lpn_type 2. The pk/hw flags are then never computed,
        // and disposePackOrThc stops on the same marker.
        if (row.exists("end")){
            return;
        }

        // 检查是否包装OR腔体烘烤
        disposePackOrThcCkPkOrHw(params);
    }

    /**
     * Unpacks the LPN when the check found no wms_msd_pk row, and ends its THC binding when a
     * wms_msd_hw row exists. params must be the object checkDisposePackOrThc filled, because row
     * is read here and not rebuilt.
     */
    @MasterTransactional
    public void disposePackOrThc(DataRow params){
        // 获取参数
        disposePackOrThcParams(params);

        // Read, not created: only a params object that has been through checkDisposePackOrThc
        // carries this row.
        DataRow row = params.getObject("row",DataRow.class);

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
        // Runs the same LPN and rd lookups as the overdue check but skips the level, pk and hk
        // reads and the total-time comparison. Of its own checks, only the bsp009 day limit can
        // reject the LPN. Intermediate results stay in this row.
        inParam.setObject("row",row);
        // 检查LPN
        wmsCkLpnIsMsdOverDueBsLpnStock(inParam);
        // 过滤条件的更改
        wmsCkLpnIsMsdOverDueInParam(inParam);
        // 检查干燥记录
        wmsCkLpnIsMsdOverDueDsRd(inParam);
        // 如果没有干燥记录则非MSD产品
        if (row.existsAndIsNull("ds_rd_hd")){
            // wmsCkLpnIsMsdOverDueDsRd always sets this key, so the test means no wms_msd_rd row
            // exists. Such an LPN is treated as not MSD-controlled and passes.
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
        // Collects the rd, level, pk, hk and hw rows into this row. queryExposeTimeData then
        // writes the used exposure t, in minutes with two decimals, into it.
        inParam.setObject("row",row);
        // 检查LPN
        wmsCkLpnIsMsdOverDueBsLpnStock(inParam);
        // 过滤条件的更改
        wmsCkLpnIsMsdOverDueInParam(inParam);
        // 检查干燥记录
        wmsCkLpnIsMsdOverDueDsRd(inParam);
        // 如果没有干燥记录则非MSD产品
        if (row.existsAndIsNull("ds_rd_hd")){
            // Without a wms_msd_rd row no exposure is tracked, so zero seconds is reported and no
            // level lookup is done.
            return 0L;
        }
        //检查拆包
        wmsCkLpnIsMsdOverDueDsLv(inParam);
        wmsCkLpnIsMsdOverDueDsPk(inParam);
        wmsCkLpnIsMsdOverDueDsHk(inParam);
        wmsCkLpnIsMsdOverDueDsHw(inParam);
        queryExposeTimeData(inParam);
        BigDecimal t = row.getNumeric("t");
        // t is in minutes, so multiplying by 60 and taking longValue gives whole seconds; for
        // example t = 130.00 gives 7800.
        return NumberUtils.multiply(t,60).longValue();
    }

    /**
     * Throws when the LPN is over its material's exposure limit (wmsCkLpnIsMsdOverDueGetTime) or
     * over the bsp009 day limit. Returns silently when it is within both limits or has no
     * wms_msd_rd row. Needs aorg_code and alpn_id in inParam.
     */
    public void wmsCheckLpnIsMsdOverDue(DataRow inParam){
        // 定义返回结果
        DataRow row = new DataRowImpl();
        inParam.setObject("row",row);
        // 过滤条件的更改
        wmsCkLpnIsMsdOverDueInParam(inParam);
        // 检查LPN
        wmsCkLpnIsMsdOverDueBsLpnStock(inParam);
        // 检查干燥记录
        wmsCkLpnIsMsdOverDueDsRd(inParam);
        // 如果没有干燥记录则非MSD产品
        if (row.existsAndIsNull("ds_rd_hd")){
            // Stops before the level lookup, which takes org_code and mtrl_code from the rd row as
            // its query parameters.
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

        // Must follow the four reads above, because it combines the rd, level, pk, hk and hw rows
        // from row into used minutes and compares them with msd_ex_rtm.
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
        // Every intermediate table goes into this row. The result is read back from
        // msd_over_due_data_set_list, which wmsGetMsdOdLpnCirculation creates and fills.
        inParam.setObject("row",row);
        // 过滤条件的更改
        wmsGetMsdOdLpnParam(inParam);
        // 检查拆包
        wmsGetMsdOdLpnDsLv(inParam);
        // If none of the requested materials has a valid exposure level, nothing can be compared,
        // so an empty table is returned before the other queries run.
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
            // Likewise, with no wms_msd_rd rows for these materials there is no LPN to evaluate.
            return new DataTable();
        }
        // 检查流转
        wmsGetMsdOdLpnCirculation(inParam);

        // One row per LPN kept by msdOverDueDataSetTime, holding lpn_id, lpn, mtrl_code,
        // msd_ex_rtm and msd_bl_times; both time columns are in minutes.
        return row.getObject("msd_over_due_data_set_list",DataTable.class);
    }

//===================================================================================================================

    //拆包
    public void disposeCheckUnpackLpn(DataRow params){
        // Check steps in order: required parameters; LPN resolution, which rewrites lpn_qrcode to
        // the LPN code; stock row; material permission; is_msd flag; no existing wms_msd_pk row.
        // Last, it loads the current wms_msd_rd row for the save step.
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
    /**
     * Works from the row built by disposeCheckUnpackLpn. Sets msd_stat 1 unless "oven" is set,
     * inserts the wms_msd_pk row with btime now, inserts or updates wms_msd_rd, adds a type 1
     * wms_msd_pd row and logs EVT_WMS00010.
     */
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
        // Same entry steps as unpacking, but it needs an existing wms_msd_pk row. It refuses LPNs
        // bound to a box in wms_msd_hk or whose latest bs_mn_lpn status is 2, checks remaining
        // exposure when is_check is "y", and stores the pk and rd rows the save needs.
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

    /**
     * Repacks. First it ends any THC binding through the THC-out pair. Then it sets msd_stat 3,
     * adds the minutes since the pk btime to wms_msd_rd.btm, deletes the wms_msd_pk row, inserts a
     * type 2 wms_msd_pd row and logs EVT_WMS00011. The pk btime comes from the copy loaded at
     * check time, not from the database.
     */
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
        // Checks the LPN side of a THC binding: stock, permission, is_msd, an existing wms_msd_pk
        // row, no box binding, no existing wms_msd_hw row and a bs_mn_lpn status other than 2. It
        // then stores the rd row and the bs_dev row named by thc.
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
        // Needs an existing wms_msd_hw row for the LPN. It then stores the rd row (with htm), the
        // hw row and the bs_dev row of the hw row's msd_dp_code for disposeSaveLpnThcOut.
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

    /**
     * Ends a THC binding. Sets msd_stat back to 1 unless "oven" is set, adds the minutes since
     * hw.btime to wms_msd_rd.htm, deletes the hw row and frees the display when no other LPN uses
     * it, inserts a type 6 wms_msd_pd row and logs EVT_WMS00013. disSaveLpnThcOutUpWmsMsdHw must
     * run before the pd insert, because it leaves adevCode and utime in row.
     */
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
        // Unlike the other check flows, the row is created here after checkStepScanLpn.
        // disposeCheckBtm then decides whether exposure time may be cleared.
        disCkUnpackLpnBsLpnStock(params);
        //检查用户的物料权限
        disBsCheckMtrlUserPower(params);
        //获取物料的信息数据
        disCkUnpackLpnBsMtrl(params);
        //获取外观检查的数据
        disposeCheckBtm(params);
    }

    /**
     * Clears the built-up exposure. It zeroes btm and htm in wms_msd_rd and restarts the pk and hw
     * clocks at server time, so getRdTime afterwards counts only time from now; ktm keeps its
     * stored value.
     */
    @MasterTransactional
    public void disposeSaveBtmClearLpn(DataRow params){

        //保存外观检查
        DataRow row = new DataRowImpl();
        // Reloads the stock row by lpn_qrcode instead of using a check-time row, so this save
        // needs only org_code and lpn_qrcode.
        getBsLpnStock(params,row);
        DataRow bsLpnStock = row.getObject(MSD_BS_LPN_STOCK_HD,DataRow.class);

        // org_code comes from the request and lpn_id from the stock row; the three update blocks
        // below share these keys.
        DataRow sqlPar = DataRowImpl.create();
        sqlPar.setObject("org_code",params.getObject("org_code"));
        sqlPar.setObject("lpn_id",bsLpnStock.getObject("lpn_id"));

        DataRow upRow = DataRowImpl.create();

        // One server timestamp and one user are used for all updates and for the action row, so
        // they all carry the same time.
        Date curTime = masterDaoHelper.getServerDateTime();
        String curUserCode = requestHelper.getUser().getUserCode();

        //更新干燥的数据
        String rdSql = "select  lpn_id, org_code, btm, htm from wms_msd_rd where org_code = :org_code and lpn_id = :lpn_id";
        DataRow rdRowData = masterDaoHelper.selectOne(rdSql,sqlPar);
        // Each table is updated only if it has a row. As in the other updateTable calls here, the
        // old_ entries carry the key and the previous values.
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
            // upRow is reused for each table, so it is cleared before new columns go in; otherwise
            // the rd columns would be carried into the pk update.
            upRow.clear();
            upRow.setObject("btime",curTime);
            upRow.setObject("msd_opt_by",curUserCode);
            // 旧数据
            upRow.setObject("old_btime",pkRowData.getDate("btime"));
            upRow.setObject("old_msd_opt_by",pkRowData.getObject("msd_opt_by"));
            upRow.setObject("old_org_code",sqlPar.getObject("org_code"));
            upRow.setObject("old_lpn_id",sqlPar.getObject("lpn_id"));
            //md_pk更新
            masterDaoHelper.updateTable("wms_msd_pk",upRow);
        }
        //更新回温的记录
        String hwSql = "select btime,msd_opt_by from wms_msd_hw where org_code = :org_code and lpn_id = :lpn_id";
        DataRow hwRowData = masterDaoHelper.selectOne(hwSql,sqlPar);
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
        upRow.setObject("msd_pd_id",uuidHelper.next());
        upRow.setObject("org_code",bsLpnStock.getObject("org_code"));
        upRow.setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        upRow.setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));
        upRow.setDate("btime",curTime);
        // Type 7 marks this exposure clear. The other wms_msd_pd types written here are 1 unpack,
        // 2 repack, 3 box put-in, 4 packet-out, 5 THC bind, 6 THC unbind, 8 quality confirm and 9
        // bake cancel.
        upRow.setInt("msd_opt_type",7);
        upRow.setObject("msd_opt_by",curUserCode);

        masterDaoHelper.insertTable("wms_msd_pd",upRow);

        // Business log EVT_WMS00015. It records no msd_stat change because this save makes none.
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
        // Checks put-in to the box named by msd_bx_code. The LPN must not already be in a box and
        // its bs_mn_lpn status must not be 2; the material's MSD level and size and its valid
        // bs_msd_be rows are loaded. The box's msd_bx_te is then checked against those rows in one
        // of two ways, depending on whether the box already holds LPNs. update_flag and possibly
        // dshkmsdbox are left in params for the save.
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
    /**
     * Puts the LPN into the box. If needed it first unpacks or ends a THC binding. Then it sets
     * msd_stat 2, inserts the wms_msd_hk row with is_qc_cfm "n", sets the box device's msd_bx_te
     * and dev_stat 1 unless update_flag is "n", inserts a type 3 wms_msd_pd row and logs
     * EVT_WMS00014.
     */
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
        // Quality-confirm check. Needs an unconfirmed wms_msd_hk row and loads the material MSD
        // data, the box and the bs_msd_be row matching the box's msd_bx_te. It then compares the
        // time spent in the box with msd_be_tm.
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
    /**
     * Inserts a type 8 wms_msd_pd row, marks the wms_msd_hk row confirmed by the current user at
     * server time, and logs EVT_WMS00054 without any msd_stat change.
     */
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
        // Packet-out check. The LPN must be in a box and the required msd_be_tm must have passed;
        // a shorter stay is a hard error here, unlike in the confirm flow. Unless bsp077 is 2, the
        // LPN must already be quality-confirmed. disCkPoSaveRow then records which MSD tables hold
        // rows for it.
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
    /**
     * Takes the LPN out. Sets msd_stat 3, deletes its pk, hw and rd rows according to the check's
     * flags, deletes the hk row, sets the box device to dev_stat 2 when the box is left empty,
     * then inserts a type 4 row and logs.
     */
    @MasterTransactional
    public void disposeSavePacketOutLpn(DataRow params){
        //获取界面输入的参数
        disposeSavePacketOutParams(params);

        // Must be the row filled by disposeCheckPacketOutScanLpn; the helpers below take it as an
        // explicit argument.
        DataRow row = params.getObject("row", DataRow.class);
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
        // Mirrors the packet-out check without the strategy step. Its time check throws nothing:
        // when the bake time has already passed it only prepares a pop-up message.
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
     * Cancels the bake. Sets msd_stat 1, deletes only the wms_msd_hk row, sets the box device to
     * dev_stat 2 when the box is left empty, inserts a type 9 row and logs EVT_WMS00010 through
     * the unpack log helper. The pk, hw and rd rows are kept.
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
        // Returns through params.row the LPN, store and material codes plus the material name and
        // description, for display.
        DataRow row = new DataRowImpl();
        params.setObject("row",row);
        getBsLpnStock(params,row);
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);

        DataRow in = new DataRowImpl();
        in.setObject("model_code","bs_mtrl");
        in.setObject("org_code",bsLpnStock.getObject("org_code"));
        in.setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));
        in.setLong("check_type", 9L);
        DataRow dataRow = checkHelper.checkData(in);

        row.setObject("lpn",bsLpnStock.getObject("lpn"));
        row.setObject("store_code",bsLpnStock.getObject("store_code"));
        row.setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));
        row.setObject("mtrl_name",dataRow.getObject("mtrl_name"));
        row.setObject("mtrl_desc",dataRow.getObject("mtrl_desc"));

    }


    /**
     * Checks the THC device given in thc: the parameter must be present, the device must exist in
     * bs_dev with its model, be enabled, have model type 6, and have dev_stat 1 or 2. The lookup
     * result stays in the local thc row and is not added to params.
     */
    public void disposeCheckThc(DataRow params){
        DataRow thc = new DataRowImpl();
        disposeCheckThcParams(params);
        getDisposeCheckThcData(thc,params);
        disposeCheckThcIsValid(thc,params);
        disposeCheckThcDmdType(thc,params);
        disposeCheckThcDevStat(thc,params);
    }

    /**
     * 查询LPN物料信息及设备名称
     * @param params
     */
    public void getResultThcData(DataRow params){
        // Display data for the THC screen. LPN and material fields are filled only when lpn_qrcode
        // is present, and the device name unless "skip" is present.
        DataRow row = new DataRowImpl();
        params.setObject("row",row);
        DataRow in = new DataRowImpl();
        if(params.exists("lpn_qrcode")){
            getBsLpnStock(params,row);
            DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
            in.setObject("model_code","bs_mtrl");
            in.setObject("org_code",bsLpnStock.getObject("org_code"));
            in.setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));
            in.setLong("check_type",9L);
            DataRow dataRow = checkHelper.checkData(in);
            row.setObject("lpn",bsLpnStock.getObject("lpn"));
            row.setObject("store_code",bsLpnStock.getObject("store_code"));
            row.setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));
            row.setObject("mtrl_name",dataRow.getObject("mtrl_name"));
            row.setObject("mtrl_desc",dataRow.getObject("mtrl_desc"));
        }
        // notExists: "skip" being present, whatever its value, turns off the device lookup.
        if(params.notExists("skip")){
            in.clear();
            in.setObject("model_code","bs_dev");
            in.setObject("org_code",params.getObject("org_code"));
            in.setObject("dev_code",params.getObject("thc"));
            in.setLong("check_type",9L);
            DataRow devData = checkHelper.checkData(in);
            row.setObject("dev_name",devData.getObject("dev_name"));
        }
    }

    /**
     * Writes the box code and name, plus a range text made from msd_bx_te_l and msd_bx_te_h joined
     * by "~", lower value first.
     */
    public void disposeCheckOvenPutInLpnSetRow(DataRow row, DataRow params){
        DataRow in = new DataRowImpl();
        in.setObject("model_code","vi_bs_dev_bx");
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("msd_bx_code",params.getObject("msd_bx_code"));
        in.setLong("check_type",9L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("msd_bx_code",dataRow.getObject("msd_bx_code"));
        row.setObject("msd_bx_name",dataRow.getObject("msd_bx_name"));
        row.setObject("msd_bx_t_range",dataRow.getString("msd_bx_te_l")+"~"+dataRow.getString("msd_bx_te_h"));
    }

    /**
     * Previews which bs_msd_be rows fit the box. It loads the box, stock and material MSD rows,
     * keeps the bs_msd_be rows whose msd_bx_te lies in the box limits, and returns only
     * ds_hk_msd_wd. Unlike the put-in check, it does not drop is_valid "n" rows and does not look
     * at whether the box already holds LPNs.
     */
    public DataRow queryShowDsHkMsdBox(DataRow params){
        DataRow row = new DataRowImpl();
        params.setObject("row",row);
        getDisposeCheckOvenPutInLpnDsBox(params);
        disCkUnpackLpnBsLpnStock(params);
        disCkOvenPutInLpnBsMtrlMsd(params);
        queryShowDsHkMsdBoxDsHk(params,row);
        queryShowDsHkMsdBoxDsHkOrDsBoxIsNull(params,row);
        // A fresh result row keeps the intermediate data in params.row out of the returned value.
        DataRow result = new DataRowImpl();
        result.setObject("ds_hk_msd_wd",row.getObject("ds_hk_msd_wd"));
        return result;
    }

    /**
     * Checks params' org_code against ims_org through checkHelper.
     */
    public void checkOrgCode(DataRow params){
        checkHelper.checkData("ims_org",params,3L);
    }

    /**
     * 计算暴露时间（秒）：rd中已记录的(btm-htm-ktm)分钟，加上当前pk时长减去hk、hw时长
     * @param sqlPar
     */
    public long getRdTime(DataRow sqlPar){
        // Example: btm 120, htm 30, ktm 0, pk opened 1000 s ago, no hk row and hw bound 200 s ago
        // give (120 - 30 - 0) × 60 + 1000 - 0 - 200 = 6200 seconds.
        String pkSql = "select btime from wms_msd_pk where org_code = :org_code and lpn_id = :lpn_id";
        DataRow pkRowData = masterDaoHelper.selectOne(pkSql,sqlPar);
        String rdSql = "select btm,htm,ktm from wms_msd_rd where org_code = :org_code and lpn_id = :lpn_id";
        DataRow rdRowData = masterDaoHelper.selectOne(rdSql,sqlPar);
        // A missing rd row counts as zero stored minutes rather than an error.
        if(rdRowData == null){
            rdRowData = DataRowImpl.create();
            rdRowData.setNumeric("btm",BigDecimal.ZERO);
            rdRowData.setNumeric("htm",BigDecimal.ZERO);
            rdRowData.setNumeric("ktm",BigDecimal.ZERO);
        }
        String hksql = "select btime from wms_msd_hk where org_code = :org_code and lpn_id = :lpn_id";
        DataRow hkRowData = masterDaoHelper.selectOne(hksql,sqlPar);
        String hwSql = "select btime from wms_msd_hw where org_code = :org_code and lpn_id = :lpn_id";
        DataRow hwRowData = masterDaoHelper.selectOne(hwSql,sqlPar);
        long currentPkDiff = 0L;
        long currentHkDiff = 0L;
        long currentHwDiff = 0L;
        // Each interval below is measured against this one server time and cut to whole seconds by
        // integer division.
        long curDate = masterDaoHelper.getServerDateTime().getTime();
        if(pkRowData != null){
            currentPkDiff = (curDate - pkRowData.getDate("btime").getTime()) / 1000L;
        }
        if(hkRowData != null){
            currentHkDiff = (curDate - hkRowData.getDate("btime").getTime()) / 1000L;
        }
        if(hwRowData != null){
            currentHwDiff = (curDate - hwRowData.getDate("btime").getTime()) / 1000L;
        }
        // Stored minutes are turned into seconds before the live intervals are added, so the sum
        // is entirely in seconds.
        BigDecimal rdTime = rdRowData.getNumeric("btm").subtract(rdRowData.getNumeric("htm"))
                .subtract(rdRowData.getNumeric("ktm")).multiply(BigDecimal.valueOf(60L))
                .add(BigDecimal.valueOf(currentPkDiff - currentHkDiff - currentHwDiff));
        return rdTime.longValue();
    }

    /**
     * Skips the check when no stock row was loaded or loc_stat is 2. Otherwise asks bsService to
     * check the current user's rights on this one material, with control item 7.
     */
    private void disBsCheckMtrlUserPower(DataRow params){
        DataRow row = params.getObject("row",DataRow.class);
        if(row.notExistsOrIsEmpty("bs_lpn_stock_hd")){
            return;
        }
        DataRow stockHd = row.getObject("bs_lpn_stock_hd",DataRow.class);
        if(2 == stockHd.getInt("loc_stat")){
            return;
        }
        DataRow temp = new DataRowImpl();
        List<String> mtrlCodes = new ArrayList<>();
        mtrlCodes.add(stockHd.getString("mtrl_code"));
        temp.setObject("aorg_code",stockHd.getObject("org_code"));
        temp.setObject("amtrl_codes",mtrlCodes);
        temp.setObject("auser_code",requestHelper.getUser().getUserCode());
        temp.setObject("auser_ctl_item",7);
        bsService.bsCheckMtrlUserPower(temp);
    }

    /**
     * If the LPN is still bound to a THC display, runs the full THC-out check and save on a copy
     * holding only org_code and lpn_qrcode. It then reloads the stock row, so the repack steps see
     * the msd_stat that THC-out wrote.
     */
    private void disSaveLpnPacketCkHw(DataRow params){
        DataRow row = params.getObject("row",DataRow.class);
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
        String sql = "select lpn_id,org_code,msd_dp_code from wms_msd_hw where org_code =:org_code and lpn_id =:lpn_id ";
        DataRow dataRow = masterDaoHelper.selectOne(sql,bsLpnStock);
        if(null != dataRow){
            DataRow temp = new DataRowImpl();
            // The copy keeps the nested flow away from this flow's row, since
            // disposeCheckThcOutLpn puts its own new row into the copy.
            temp.addAll(params,new String[]{"org_code","lpn_qrcode"});
            disposeCheckThcOutLpn(temp);
            disposeSaveLpnThcOut(temp);
            // Refreshes bs_lpn_stock_hd in this flow's row; otherwise the msd_stat from before
            // THC-out would go into the update and log below.
            disCkPacketLpnBsLpnStock(params);
        }
    }

    /**
     * Save steps reuse the row built by the matching check, so row is required along with org_code
     * and lpn_qrcode; the other save parameter checks follow the same rule.
     */
    private void disposeSaveBakeCancelParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode", "row"}, 3L);
    }

    /**
     * Loads stock by lpn_id. lpn_type 2 marks the row ended and skips the rest. Otherwise
     * lpn_qrcode is set from the stock's lpn, so the nested unpack and THC-out flows, which load
     * stock by lpn_qrcode, can run later.
     */
    private void disposePackOrThcLpn(DataRow params, DataRow row){
        DataRow in = new DataRowImpl();
        in.setObject("model_code","bs_lpn_stock");
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("lpn_id",params.getObject("lpn_id"));
        in.setLong("check_type",9L);
        DataRow dataRow = checkHelper.checkData(in);
        if(dataRow.getInt("lpn_type") == 2){
            row.setObject("end","y");
            return;
        }
        params.setObject("lpn_qrcode",dataRow.getObject("lpn"));
        row.setObject("bs_lpn_stock_hd",dataRow);
    }

    /**
     * 计算暴露时间（分钟，保留两位小数）写入row的t
     * @param inParam
     */
    private void queryExposeTimeData(DataRow inParam){
        // Adds the stored minutes (btm - htm - ktm) to live minutes: the pk interval minus the hk
        // and hw intervals, in ms. The result is rounded to two decimals HALF_UP and stored as t.
        // Example: btm 100, htm 0, ktm 0 and a pk btime exactly 1,800,000 ms ago with no hk or hw
        // give 100 + 30 = 130.00.
        DataRow row = inParam.getObject("row",DataRow.class);
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        // Milliseconds per day, hour, minute and second. Day and hour are multiples of a minute,
        // so the modulo chain below leaves the same value as ms % 60000.
        long dayConds = 86400000L;
        long hourConds = 3600000L;
        long minConds = 60000L;
        long secConds = 1000L;
        long tempSumTimeLong = 0L;
        long tempSumTimeLongDspk = 0L;
        long tempSumTimeLongDsHk = 0L;
        long tempSumTimeLongDsHw = 0L;
        // ds_pk_hd, ds_hk_hd and ds_hw_hd are single rows (or null) in this flow, each giving the
        // ms elapsed since its btime.
        if(row.existsAndNotNull("ds_pk_hd")){
            DataRow dsPk = row.getObject("ds_pk_hd",DataRow.class);
            Date dsPkDate = dsPk.getDate("btime");
            tempSumTimeLongDspk = serverDateTime.getTime() - dsPkDate.getTime();
        }
        if(row.existsAndNotNull("ds_hk_hd")){
            DataRow dsHk = row.getObject("ds_hk_hd",DataRow.class);
            Date dsHkDate = dsHk.getDate("btime");
            tempSumTimeLongDsHk = serverDateTime.getTime() - dsHkDate.getTime();
        }
        if(row.existsAndNotNull("ds_hw_hd")){
            DataRow dsHw = row.getObject("ds_hw_hd",DataRow.class);
            Date dsHwDate = dsHw.getDate("btime");
            tempSumTimeLongDsHw = serverDateTime.getTime() - dsHwDate.getTime();
        }
        // Not null here, because queryExposeTime returns before this call when no rd row was
        // found.
        DataRow dsRd = row.getObject("ds_rd_hd",DataRow.class);
        BigDecimal tempTm = NumberUtils.subtract(NumberUtils.subtract(dsRd.getNumeric("btm"),dsRd.getNumeric("htm")),
                dsRd.getNumeric("ktm"));
        tempSumTimeLong = tempSumTimeLongDspk - tempSumTimeLongDsHk - tempSumTimeLongDsHw;
        BigDecimal tempSumTimeLongMin = NumberUtils.divide(BigDecimal.valueOf(tempSumTimeLong),minConds);
        // Remainder within the current minute. For example 90,500 ms leaves 30,500 ms, which
        // becomes 30.5 s and then about 0.51 minutes, added to the NumberUtils minute quotient.
        long temp = tempSumTimeLong % dayConds % hourConds % minConds;
        BigDecimal tempSumTimeLongSec = NumberUtils.divide(BigDecimal.valueOf(temp),secConds);
        BigDecimal tempSec = NumberUtils.divide(tempSumTimeLongSec,60);
        BigDecimal bd = NumberUtils.add(tempSumTimeLongMin,tempSec);
        BigDecimal t = NumberUtils.add(tempTm,bd);
        t = t.setScale(2,RoundingMode.HALF_UP);
        row.setObject("t",t);
    }

    /**
     * Also needs msd_bx_code, which names the box for the hk insert, the device update and the pd
     * row.
     */
    private void disSaveOvenPutInParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode", "row", "msd_bx_code"}, 3L);
    }

    /**
     * Reloads the box row and throws if the box code is not defined for the org. It then records
     * whether wms_msd_pk and wms_msd_hw rows exist, so the save knows whether to unpack or end a
     * THC binding first, and loads the box as a bs_dev row for the device update.
     */
    private void disCkOvenPutInSaveRow(DataRow params){
        DataRow row = params.getObject("row",DataRow.class);
        String sql = "select msd_bx_te,msd_bx_te_l,msd_bx_te_h \nfrom vi_bs_dev_bx where org_code=:org_code  and msd_bx_code=:msd_bx_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql,params);
        if(null == dataRow){
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
                    new Object[]{messageHelper.get("column.msd_bx_code"),params.getObject("msd_bx_code"),
                    params.getObject("org_code")}));
        }
        row.setObject("ds_box_hd",dataRow);
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
        String sqlPk = "select 1 from wms_msd_pk where org_code =:org_code and lpn_id =:lpn_id ";
        Boolean pkExists = masterDaoHelper.hasData(sqlPk,bsLpnStock);
        row.setObject("wms_msd_pk_boolean",pkExists);
        String sqlHw = "select 1 from wms_msd_hw where org_code =:org_code and lpn_id =:lpn_id ";
        Boolean hwExists = masterDaoHelper.hasData(sqlHw,bsLpnStock);
        row.setObject("wms_msd_hw_boolean",hwExists);
        DataRow in = new DataRowImpl();
        in.setObject("model_code","bs_dev");
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("dev_code",params.getObject("msd_bx_code"));
        in.setLong("check_type",9L);
        DataRow dataDevRow = checkHelper.checkData(in);
        row.setObject("bs_dev_hd",dataDevRow);
    }

    /**
     * Reloads the hk row through checkHelper and the bs_dev row named by its msd_bx_code; the save
     * deletes that hk row and may update that device.
     */
    private void disCkBcScanLpnSaveRow(DataRow params){
        DataRow row = params.getObject("row",DataRow.class);
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code","wms_msd_hk");
        in.setObject("org_code",bsLpnStock.getObject("org_code"));
        in.setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        in.setLong("check_type",9L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("wms_msd_hk_hd",dataRow);
        DataRow devRow = new DataRowImpl();
        devRow.setObject("model_code","bs_dev");
        devRow.setObject("org_code",dataRow.getObject("org_code"));
        devRow.setObject("dev_code",dataRow.getObject("msd_bx_code"));
        devRow.setLong("check_type",9L);
        DataRow devHd = checkHelper.checkData(devRow);
        row.setObject("bs_dev_hd",devHd);
    }

    /**
     * The rd row may be null; disSaveLpnWmsMsdRd then inserts a zero row instead of updating one.
     */
    private void disCheckUnpackLpnSaveRow(DataRow params){
        DataRow row = params.getObject("row",DataRow.class);
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
        String sql = "select org_code,lpn_id,updated_by,updated_date from wms_msd_rd where org_code =:org_code and lpn_id =:lpn_id";
        DataRow dataRow = masterDaoHelper.selectOne(sql,bsLpnStock);
        row.setObject("wms_msd_rd_hd",dataRow);
    }

    private void disSaveAqLpnParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode", "row"}, 3L);
    }

    /**
     * Besides the hk row and the device, records whether pk, hw and rd rows exist, so
     * disSpOutLpnUpBsDevDelTables deletes only tables that hold a row; the hk row is deleted in
     * every case.
     */
    private void disCkPoSaveRow(DataRow params){
        DataRow row = params.getObject("row",DataRow.class);
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code","wms_msd_hk");
        in.setObject("org_code",bsLpnStock.getObject("org_code"));
        in.setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        in.setLong("check_type",9L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("wms_msd_hk_hd",dataRow);
        String sqlPk = "select 1 from wms_msd_pk where org_code =:org_code and lpn_id =:lpn_id ";
        Boolean pkExists = masterDaoHelper.hasData(sqlPk,bsLpnStock);
        row.setObject("wms_msd_pk_boolean",pkExists);
        String sqlHw = "select 1 from wms_msd_hw where org_code =:org_code and lpn_id =:lpn_id ";
        Boolean hwExists = masterDaoHelper.hasData(sqlHw,bsLpnStock);
        row.setObject("wms_msd_hw_boolean",hwExists);
        String sqlRd = "select 1 from wms_msd_rd where org_code =:org_code and lpn_id =:lpn_id ";
        Boolean rdExists = masterDaoHelper.hasData(sqlRd,bsLpnStock);
        row.setObject("wms_msd_rd_boolean",rdExists);
        DataRow devRow = new DataRowImpl();
        devRow.setObject("model_code","bs_dev");
        devRow.setObject("org_code",dataRow.getObject("org_code"));
        devRow.setObject("dev_code",dataRow.getObject("msd_bx_code"));
        devRow.setLong("check_type",9L);
        DataRow devHd = checkHelper.checkData(devRow);
        row.setObject("bs_dev_hd",devHd);
    }

    private void disposeSavePacketOutParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode", "row"}, 3L);
    }

    /**
     * Replaces the hk row set by disposeCkAqLpnWmsMsdHk with the checkHelper copy; the save reads
     * is_qc_cfm, qc_cfm_by and qc_cfm_date from it as old values.
     */
    private void disposeCkAqSaveRow(DataRow params){
        DataRow row = params.getObject("row",DataRow.class);
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code","wms_msd_hk");
        in.setObject("org_code",bsLpnStock.getObject("org_code"));
        in.setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        in.setLong("check_type",9L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("wms_msd_hk_hd",dataRow);
    }

    /**
     * Loads the rd row with htm, which the save adds to, the hw row with its btime and
     * msd_dp_code, and the bs_dev row of that display, which the save may free.
     */
    private void disposeCheckThcOutLpnSaveRow(DataRow params){
        DataRow row = params.getObject("row",DataRow.class);
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
        String rdSql = "select org_code,lpn_id,htm from wms_msd_rd where org_code =:org_code and lpn_id =:lpn_id ";
        DataRow dataRowRd = masterDaoHelper.selectOne(rdSql,bsLpnStock);

        row.setObject("wms_msd_rd_hd",dataRowRd);

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "wms_msd_hw");
        in.setObject("org_code", bsLpnStock.getObject("org_code"));
        in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
        in.setLong("check_type", 9L);
        DataRow hwHw = checkHelper.checkData(in);
        row.setObject("wms_msd_hw_hd",hwHw);

        // The msd_dp_code parameter is taken from the hw row, so the device found is the one the
        // LPN is bound to, not one from the request.
        String sqlDev = "select org_code,dev_code,dev_stat from bs_dev where org_code=:org_code and dev_code=:msd_dp_code";

        DataRow devHd = masterDaoHelper.selectOne(sqlDev,hwHw);
        row.setObject("bs_dev_hd",devHd);
    }

    private void disSaveLpnThcParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode", "row"}, 3L);
    }

    private void disSaveLpnThcOutParams(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode", "row"}, 3L);
    }

    /**
     * Loads the rd row for the save's null check and the bs_dev row named by thc, whose dev_stat
     * the save changes from 2 to 1.
     */
    private void disCkThcLpnSaveRow(DataRow params){
        DataRow row = params.getObject("row",DataRow.class);
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
        String sql = "select org_code,lpn_id,updated_by,updated_date from wms_msd_rd where org_code =:org_code and lpn_id =:lpn_id";
        DataRow dataRow = masterDaoHelper.selectOne(sql,bsLpnStock);
        row.setObject("wms_msd_rd_hd",dataRow);
        String sqlDev = "select org_code,dev_code,dev_stat from bs_dev where org_code =:org_code and dev_code =:thc";
        DataRow dataRowDev = masterDaoHelper.selectOne(sqlDev,params);
        row.setObject("bs_dev_hd",dataRowDev);
    }

	/**
	 * 处理拆封LPN的时间并检查时间。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>is_check 是否检查。</li>
	 *            <li>row 拆封LPN的数据。</li>
	 *            </ul>
	 */
	@SuppressWarnings("unused")
	private void disLpnTime(DataRow params) {
		// Runs only when is_check is "y". It computes the exposure left under the material's level
		// and throws wms.msg.1665 with the overrun when none is left.
		if (params.existsAndNotEmpty("is_check") && "y".equals(params.getString("is_check"))) {
			DataRow row = params.getObject("row", DataRow.class);
			DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);

			DataRow t = new DataRowImpl();
			t.addAll(bsLpnStock, new String[] { "org_code", "lpn_id" });

			// The material code is taken from the stock row, then from wms_msd_pk, then from
			// wms_msd_rd with btm > 0; each later match overrides the earlier one.
			boolean isPass = false;
			String mtrlCode = bsLpnStock.getString("mtrl_code");

			String pkSql = "select mtrl_code from wms_msd_pk where org_code = :org_code and lpn_id = :lpn_id";
			DataRow pkRowData = masterDaoHelper.selectOne(pkSql, t);
			if (pkRowData != null) {
				isPass = true;
				mtrlCode = pkRowData.getString("mtrl_code");
			}

			String rdSql = "select mtrl_code from wms_msd_rd where org_code = :org_code and lpn_id = :lpn_id and btm > 0 ";
			DataRow rdRowData = masterDaoHelper.selectOne(rdSql, t);
			if (rdRowData != null) {
				isPass = true;
				mtrlCode = rdRowData.getString("mtrl_code");
			}

			// With neither row found, mtrlCode already holds the stock's code, so this line keeps
			// the same value.
			if (!isPass) { // 该条码并非拆包LPN
				mtrlCode = bsLpnStock.getString("mtrl_code");
			}

			t.setObject("mtrl_code", mtrlCode);

			String lvSql = "select bs_msd_lv.msd_ex_rtm from bs_mtrl_msd "
					+ "left join bs_msd_lv on bs_mtrl_msd.org_code = bs_msd_lv.org_code and bs_mtrl_msd.msd_lv_code = bs_msd_lv.msd_lv_code "
					+ "where bs_mtrl_msd.org_code = :org_code and bs_mtrl_msd.mtrl_code = :mtrl_code";
			DataRow lvRowData = masterDaoHelper.selectOne(lvSql, t);

			if (lvRowData == null) {
				throw new BusinessException(checkHelper.getColumnUndefinedMsg(t, new String[] { "org_code", "mtrl_code" }));
			}

			// msd_ex_rtm is taken as hours, so 168 gives 604,800 seconds to compare with the
			// seconds from getRdTime.
			long exTime = NumberUtils.multiply(lvRowData.getNumeric("msd_ex_rtm"), new BigDecimal(3600)).longValue();

			long rdTime = getRdTime(t);

			// Zero remaining also fails. Example: a limit of 604,800 s and 610,000 s used give l =
			// -5,200, so the message shows the 5,200 s overrun as hours, minutes and seconds.
			long l = exTime - rdTime;
			if (l <= 0) {
				long k = rdTime - exTime;
				String time = BsUtils.convertToHourMinutesSecond(k);
				String msg = messageHelper.getAsFormat("wms.msg.1665", bsLpnStock.getString("lpn"), time);
				throw new BusinessException(msg);
			}

		}
	}

	/**
	 * 处理CheckPacketLpn中wmsMsdPkRow数据组装。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>org_code 组织代码。</li>
	 *            <li>row 拆封LPN的数据。</li>
	 *            </ul>
	 */
	private void disCheckPacketLpnSaveRow(DataRow params) {
		// The pk btime starts the interval the save adds to btm, and the rd btm is the base it is
		// added to. Either may be null here; the save throws on null.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		String sql = "select org_code,lpn_id,btime from wms_msd_pk where org_code =:org_code and lpn_id =:lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, bsLpnStock);
		row.setObject("wms_msd_pk_hd", dataRow);

		String rdSql = "select org_code,lpn_id,btm from wms_msd_rd where org_code =:org_code and lpn_id =:lpn_id ";
		DataRow dataRowRd = masterDaoHelper.selectOne(rdSql, bsLpnStock);
		row.setObject("wms_msd_rd_hd", dataRowRd);

	}

	/**
	 * 保存拆封LPN参数校验参数。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>org_code 组织代码。</li>
	 *            <li>lpn_qrcode lpn条码。</li>
	 *            <li>row 保存拆封LPN的数据。</li>
	 *            </ul>
	 */
	private void disSaveLpnPacketParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode", "row" }, 3);
	}

	/**
	 * 保存拆封LPN参数校验参数。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>org_code 组织代码</li>
	 *            <li>lpn_qrcode LPN条码。</li>
	 *            <li>row 数据行。</li>
	 *            </ul>
	 */
	private void disposeSaveUnpackLpnParams(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lpn_qrcode", "row" }, 3);
	}

	/**
	 * 检查扫描的LPN。
	 * 
	 * @param params
	 *            数据行, 必须有以下字段：
	 *            <ul>
	 *            <li>org_code 组织代码。</li>
	 *            <li>lpn_qrcode LPN条码。</li>
	 *            </ul>
	 */
	private void checkStepScanLpn(DataRow params) {
		// Rewrites lpn_qrcode to the LPN code: from the stock row when lpn_id is given, otherwise
		// by passing the scanned text through bsIdQrcodeService.getLpn. Later steps load stock by
		// this value.
		DataRow in = new DataRowImpl();

		if (params.existsAndNotEmpty("lpn_id")) {
			in.setObject("model_code", "bs_lpn_stock");
			in.setObject("org_code", params.getObject("org_code"));
			in.setObject("lpn_id", params.getObject("lpn_id"));
			in.setLong("check_type", 1);
			DataRow dataRow = checkHelper.checkData(in);
			params.setString("lpn_qrcode", dataRow.getString("lpn"));
		} else {
			// lpn_qrcode is required only on this path; with lpn_id it is overwritten anyway.
			checkHelper.checkParams(params, "lpn_qrcode", 3);
			String lpnQrcode = params.getString("lpn_qrcode");
			String orgCode = params.getString("org_code");
			in.setObject("org_code", orgCode);
			in.setObject("lpn_qrcode", lpnQrcode);
			String lpn = bsIdQrcodeService.getLpn(in);
			params.setString("lpn_qrcode", lpn);
		}
	}

	/**
	 * 校验扫描的lpn。
	 * 
	 * @param params
	 *            数据行，lpn_qrcode为必须的值。
	 */
	private void disposeCheckBtm(DataRow params) {
		// Allows clearing only when the LPN is not in a box and has a wms_msd_pk row or a
		// wms_msd_rd row with btm > 0. If exposure time is still left under the level's limit, the
		// client must confirm through confirm_msd_clear_btm.
		checkHelper.checkParams(params, "lpn_qrcode", 3);
		String lpn = params.getString("lpn_qrcode");
		String orgCode = params.getString("org_code");
		DataRow par = DataRowImpl.create();
		par.setString("org_code", orgCode);
		par.setString("lpn", lpn);
		// Loads the stock row by lpn and copies its lpn into params for the message further down.
		DataRow bsLpnStock = checkHelper.checkData("bs_lpn_stock", par, 3L);
		params.setObject("lpn", bsLpnStock.getObject("lpn"));

		DataRow sqlPar = DataRowImpl.create();
		sqlPar.setObject("org_code", params.getObject("org_code"));
		sqlPar.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));

		String sql = "select msd_bx_code from wms_msd_hk where org_code = :org_code and lpn_id = :lpn_id";
		DataRow hkRowData = masterDaoHelper.selectOne(sql, sqlPar);
		if (hkRowData != null) {
			throw new BusinessException(
					 //此卷标[?1]在航空干燥柜[?2]中，不能清洗拆封卷标。
					messageHelper.getAsFormat("wms.msg.0501", bsLpnStock.getObject("lpn"), hkRowData.getObject("msd_bx_code")));
		}

		String mtrlCode = "";
		// Here the material code comes only from the pk or rd row; when both exist, rd overrides
		// pk.
		boolean isPass = false;

		String pkSql = "select mtrl_code from wms_msd_pk where org_code = :org_code and lpn_id = :lpn_id";
		DataRow pkRowData = masterDaoHelper.selectOne(pkSql, sqlPar);
		if (pkRowData != null) {
			isPass = true;
			mtrlCode = pkRowData.getString("mtrl_code");
		}

		String rdSql = "select mtrl_code from wms_msd_rd where org_code = :org_code and lpn_id = :lpn_id and btm > 0 ";
		DataRow rdRowData = masterDaoHelper.selectOne(rdSql, sqlPar);
		if (rdRowData != null) {
			isPass = true;
			mtrlCode = rdRowData.getString("mtrl_code");
		}

		if (!isPass) { // 该条码并非拆包LPN
			throw new BusinessException(
 					messageHelper.getAsFormat("wms.msg.0502", params.getObject("lpn")));
					//此卷标[?1]不属于拆封卷标，无需清洗拆封卷标。
		}

		sqlPar.setObject("mtrl_code", mtrlCode);

		String lvSql = "select bs_msd_lv.msd_ex_rtm from bs_mtrl_msd "
				+ "left join bs_msd_lv on bs_mtrl_msd.org_code = bs_msd_lv.org_code and bs_mtrl_msd.msd_lv_code = bs_msd_lv.msd_lv_code "
				+ "where bs_mtrl_msd.org_code = :org_code and bs_mtrl_msd.mtrl_code = :mtrl_code";
		DataRow lvRowData = masterDaoHelper.selectOne(lvSql, sqlPar);

		if (lvRowData == null) {
			throw new BusinessException(checkHelper.getColumnUndefinedMsg(sqlPar, new String[] { "org_code", "mtrl_code" }));
		}

		// The limit in seconds, from msd_ex_rtm hours, is compared with the same getRdTime seconds
		// the repack check uses.
		long exTime = NumberUtils.multiply(lvRowData.getNumeric("msd_ex_rtm"), new BigDecimal(3600)).longValue();

		long rdTime = getRdTime(sqlPar);

		// Remaining time is shown as HH:mm:ss, e.g. 3725 s as 01:02:05. Once the whole limit is
		// used up, no confirmation is asked.
		if (exTime > rdTime) {
			String timeStr = calcTimeSpendText(exTime - rdTime);
			String confirmMsg = messageHelper.getAsFormat("wms.msg.0503", bsLpnStock.getString("lpn"), timeStr);
 			//此卷标[?1]还有[?2]的室温暴露时间，未达到其最短暴露时间，是否强制清除剩余拆封时间。
			if (params.notExistsOrIsEmpty("confirm_msd_clear_btm") || "n".equals(params.getString("confirm_msd_clear_btm"))) {
				// Sending the request again with confirm_msd_clear_btm set to anything but "n"
				// passes this check.
				throw new ClientConfirmException("confirm_msd_clear_btm", confirmMsg);
			}
		}
	}

	/**
	 * 计算时间花费文本 转换为 HH:mm:ss
	 * 
	 * @param second
	 *            传入的时间单位为秒
	 */
	protected String calcTimeSpendText(long second) {
		// Splits seconds into hours, minutes and leftover seconds and pads each to two digits. For
		// example 3725 gives hour 1, min 2 and sec 3725 - 3600 - 120 = 5, so "01:02:05". Hours
		// above 99 keep all their digits.
		long hour = NumberUtils.divide(BigDecimal.valueOf(second), 3600).longValue();
		long min = NumberUtils.divide(NumberUtils.subtract(BigDecimal.valueOf(second), NumberUtils.multiply(BigDecimal.valueOf(hour), 3600)), 60).longValue();
		long sec = second - hour * 60 * 60 - min * 60;
		return reStrTwo(hour) + ":" + reStrTwo(min) + ":" + reStrTwo(sec);
	}

	/**
	 * Puts a 0 in front of one-digit values; longer values, including negatives such as -5, are
	 * returned unchanged.
	 */
	protected String reStrTwo(long s) {
		if ((s + "").length() == 0) {
			return "00";
		} else if ((s + "").length() == 1) {
			return "0" + s;
		}
		return s + "";
	}

	/**
	 * 检查拆封LPN的温湿度卡的管控记录是否存在。
	 * 
	 * @param params
	 *            将比对组装好数据。
	 */
	private void disCheckUnpackLpnWmsMsdPk(DataRow params) {
		// An existing wms_msd_pk row means the LPN is already unpacked, so a second unpack is
		// refused with its lpn in the message.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		String sql = "select 1 from wms_msd_pk where org_code=:org_code and lpn_id =:lpn_id ";
		if (masterDaoHelper.hasData(sql, bsLpnStock)) {
			// [?]已拆包的物料不可拆包!
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.0346", bsLpnStock.getObject("lpn")));
		}
	}

	/**
	 * 根据卷标对应的物料编号校验物料是否是温湿度管控物料。
	 * 
	 * @param params
	 *            将比对的数据的lpn_id,已经处理好放在row内。
	 */
	private void disCkUnpackLpnBsMtrl(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mtrl");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setLong("check_type", 9);
		DataRow dataRow = checkHelper.checkData(in);
		// Only an explicit "n" rejects the material; any other is_msd value, including null, lets
		// the flow continue.
		if ("n".equals(dataRow.getString("is_msd"))) {
			String msg = messageHelper.getAsFormat("wms.msg.1651", params.getObject("lpn_qrcode"),
					bsLpnStock.getObject("mtrl_code"));
			throw new BusinessException(msg);
		}
	}

	/**
	 * 检查卷标对应的lpn的主数据。
	 * 
	 * @param params
	 */
	@SuppressWarnings("unused")
	private void disCkUnpackLpnBsLpnStock(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// Runs the LPN sequence check on the LPN code before stock is loaded with it.
		bsLpnCommonService.checkSeqLpn(params.getString("lpn_qrcode"), params.getString("org_code"));
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_lpn_stock");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("lpn", params.getObject("lpn_qrcode"));
		in.setLong("check_type", 5129);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("bs_lpn_stock_hd", dataRow);
	}

	/**
	 * 处理检查要拆封的lpn参数。
	 * 
	 * @param params
	 */
	private void disCkUnpackLpnParams(DataRow params) {
		checkHelper.checkDataRow(params, new String[] { "org_code" }, 3);
		// When lpn_id is present, checkStepScanLpn works out lpn_qrcode itself, so missing scan
		// text is accepted.
		if (params.existsAndNotEmpty("lpn_id")) {
			return;
		}
		if (params.notExistsOrIsEmpty("lpn_qrcode")) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty", messageHelper.getColumn("lpn")));
		}
	}

	/**
	 * 拆封完成后，需要给工单物料写入log。
	 * 
	 * @param params
	 *            从params内获取信息。
	 */
	private void disSaveLpnAddBsLog(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsLpnStock.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_WMS00010");
		bsLogDto.getBody().setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", bsLpnStock.getObject("lpn"));
		// Adds a bs_lpn_stock section recording msd_stat going from its previous value to 1, the
		// value the unpack and bake-cancel saves write.
		DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
		otherBsLogRow.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));
		otherBsLogRow.setObject("msd_stat", 1);
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * 保存拆封LPN时向拆封卷标拆封领料表增加数据。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>lpn_id 卷标LPNID。</li>
	 *            <li>org_code 组织代码。</li>
	 *            <li>row 要输出的数据。</li>
	 *            </ul>
	 */
	private void disSaveLpnAddWmsMsdPd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow in = new DataRowImpl();
		in.setObject("msd_pd_id", uuidHelper.next());
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("btime", serverDateTime);
		// Type 1 marks the unpack. utime is written as 0 here, while the actions that close an
		// interval store its minutes.
		in.setObject("msd_opt_type", 1);
		in.setObject("utime", 0);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		masterDaoHelper.insertTable("wms_msd_pd", in);
	}

	/**
	 * 保存拆封LPN时拆封卷标室温暴露表数据 。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>row 要输出的数据。</li>
	 *            </ul>
	 */
	private void disSaveLpnWmsMsdRd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		String userCode = requestHelper.getUser().getUserCode();
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		DataRow in = new DataRowImpl();
		DataRow dataRow = row.getObject("wms_msd_rd_hd", DataRow.class);
		// Without an rd row, one is inserted with btm, htm and ktm at zero. With one, only
		// updated_by and updated_date are written, so the stored minutes are kept.
		if (null == dataRow) {
			// 新增
			in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
			in.setObject("org_code", bsLpnStock.getObject("org_code"));
			in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
			in.setObject("btm", 0);
			in.setObject("htm", 0);
			in.setObject("ktm", 0);
			masterDaoHelper.insertTable("wms_msd_rd", in);
		} else {
			// 更新
			in.setObject("old_updated_by", dataRow.getObject("updated_by"));
			// The old_ values from the check-time rd row identify the row; only the audit columns
			// change.
			in.setObject("updated_by", userCode);
			in.setObject("old_updated_date", dataRow.getObject("updated_date"));
			in.setObject("updated_date", serverDateTime);
			in.setObject("old_org_code", dataRow.getObject("org_code"));
			in.setObject("old_lpn_id", dataRow.getObject("lpn_id"));

			masterDaoHelper.updateTable("wms_msd_rd", in);
		}
	}

	/**
	 * 保存拆封LPN时向拆封卷标干燥领料表(wms_msd_pk)中记录卷标的拆封管理数据。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>row 要输出的数据。</li>
	 *            <li>lpn_id 卷标LPNID。</li>
	 *            <li>org_code 组织代码。</li>
	 *            </ul>
	 */
	private void disSaveLpnAddWmsMsdPk(DataRow params) {
		// btime set to now starts the open interval that getRdTime and the overdue checks measure
		// until the LPN is repacked.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow in = new DataRowImpl();
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("btime", serverDateTime);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		masterDaoHelper.insertTable("wms_msd_pk", in);
	}

	/**
	 * 检查拆封lpn并且组装数据。
	 * 
	 * @param params
	 *            需要检查的lpn的lpn以及组织代码(org_code)。
	 * @param row
	 *            处理好的数据。
	 */
	private void getBsLpnStock(DataRow params, DataRow row) {
		// Used by the save and display methods. It loads stock by lpn_qrcode, so lpn_qrcode must
		// already hold the LPN code.
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_lpn_stock");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("lpn", params.getObject("lpn_qrcode"));
		in.setLong("check_type", 1033);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("bs_lpn_stock_hd", dataRow);
	}

	/**
	 * 保存拆封LPN时修改lpn的拆封状态。
	 * 
	 * @param params
	 *            params 参数中必须有的值:
	 *            <ul>
	 *            <li>row 要修改的lpn数据。</li>
	 *            </ul>
	 */
	private void disSaveLpnUpBsMsdStat(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// A nested unpack during box put-in sets "oven", leaving msd_stat for
		// disSaveOpInUpBsLpnStockMsdStat to set to 2.
		if (params.existsAndNotEmpty("oven")) {
			return;
		}
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);

		DataRow in = new DataRowImpl();
		in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("msd_stat", 1);
		in.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));
		masterDaoHelper.updateTable("bs_lpn_stock", in);

		// An IMS log of type "m" holds the update row as JSON, with the LPN as doc_code; the other
		// status updates in this class log the same way.
		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "m");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
		logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);
	}

	/**
	 * 检查拆封lpn之前,检查lpn物流状态。<br>
	 * <lu>
	 * <li>如果物流状态=2，则不能拆包
	 * <li>其他正常拆包
	 * </lu>
	 * 
	 * @param params
	 *            需要检查的卷标lpn.
	 */
	private void disCkPacketLpnBsMnLpn(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		// Finds the latest bs_mn_lpn row for the LPN by the highest mn_inc; the subquery filters
		// by lpn_id only.
		String sql = "select lpn_mp_stat from bs_mn_lpn where \n" + "mn_inc =(select max(mn_inc)from bs_mn_lpn where lpn_id=:lpn_id)";
		DataRow dataRow = masterDaoHelper.selectOne(sql, bsLpnStock);
		// An LPN with no bs_mn_lpn row is allowed through.
		if (null == dataRow) {
			return;
		}
		// 物流状态
		// [?1]的[?2]是[?3]，不允许执行此操作。
		if (2 == dataRow.getInt("lpn_mp_stat")) {
			String paramLpn = messageHelper.get("column.lpn"); // lpn
			String paramLpnLockType = messageHelper.get("column.lpn_mp_stat"); // 物流状态
			String lpn = bsLpnStock.getString("lpn"); // 传入的lpn
			String lpnLockTypeMessage = columnMapHelper.getColumnValueName("lpn_mp_stat", dataRow.getInt("lpn_mp_stat")); // 选中的值
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", paramLpn, lpn, paramLpnLockType, lpnLockTypeMessage);
			throw new BusinessException(message);
		}

	}

	/**
	 * 校验拆封LPN是否不在航空干燥柜中。
	 * 
	 * @param params
	 *            params参数中必须有的值:
	 *            <ul>
	 *            <li>lpn_id
	 *            <li>row 拆封的lpn数据。
	 *            </ul>
	 */
	private void disCkPacketLpnWmsMsdHk(DataRow params) {
		// A wms_msd_hk row means the LPN is in a box, so repack and THC binding are refused; the
		// message names the box.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		String sql = "select msd_bx_code from wms_msd_hk where org_code =:org_code and lpn_id =:lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, bsLpnStock);
		// [?1]在航空干燥柜[?2]中，不能做拆封操作。
		if (null != dataRow) {
			throw new BusinessException(
					messageHelper.getAsFormat("wms.msg.0347", bsLpnStock.getObject("lpn"), dataRow.getObject("msd_bx_code")));
		}
	}

	/**
	 * 检查拆封卷标是否已拆封。
	 * 
	 * @param params
	 *            params参数中必须有的几个参数 。
	 *            <ul>
	 *            <li>lpn 卷标编号。</li>
	 *            <li>lpn_id LPNID。</li>
	 *            <li>row 要处理的数据。</li>
	 *            <li>org_code 组织代码。</li>
	 *            </ul>
	 */
	private void disCkPacketLpnWmsMsdPk(DataRow params) {
		// Repack and THC binding both need the open wms_msd_pk row that the unpack save inserts.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		String sql = "select 1 from wms_msd_pk where org_code=:org_code and lpn_id =:lpn_id ";
		if (!masterDaoHelper.hasData(sql, bsLpnStock)) {
			// [?]还未拆包。
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0348", bsLpnStock.getObject("lpn")));
		}
	}

	/**
	 * 根据卷标对应的物料编号校验物料是否是温湿度管控物料。
	 * 
	 * @param params
	 *            将比对的数据的lpn_id,已经处理好放在row内。
	 */
	private void disCkPacketLpnBsMtrl(DataRow params) {
		// Same is_msd test as disCkUnpackLpnBsMtrl, used by the repack and THC binding flows.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_mtrl");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setLong("check_type", 9);
		DataRow dataRow = checkHelper.checkData(in);
		if ("n".equals(dataRow.getString("is_msd"))) {
			String msg = messageHelper.getAsFormat("wms.msg.1651", params.getObject("lpn_qrcode"),
					bsLpnStock.getObject("mtrl_code"));
			throw new BusinessException(msg);
		}
	}

    /**
     * 检查拆包装箱的在库批次库存的参数
     * @param params
     */
    private void disCkPacketLpnParams(DataRow params){
        if(params.notExistsOrIsEmpty("lpn_qrcode")){
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty",//{0}不能为空
                    new Object[]{messageHelper.getColumn("lpn")}));//条码
        }
        //业务公共的检查参数
        checkHelper.checkDataRow(params, new String[] {"org_code"}, 3L);
    }

    /**
     * 检查拆包装箱的在库批次库存
     * @param params
     */
    private void disCkPacketLpnBsLpnStock(DataRow params){
        // Same stock load as disCkUnpackLpnBsLpnStock; disSaveLpnPacketCkHw also calls it to
        // refresh the row after THC-out.
        DataRow row = params.getObject("row", DataRow.class);//行
        //检查该LPN是否是循环码
        bsLpnCommonService.checkSeqLpn(params.getString("lpn_qrcode"), params.getString("org_code"));

        //调用公共的检查，查找在库批次库存
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_lpn_stock");//baseOne的模型
        in.setObject("org_code", params.getObject("org_code"));//组织代码
        in.setObject("lpn",  params.getObject("lpn_qrcode"));
        in.setLong("check_type",5129L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("bs_lpn_stock_hd", dataRow);
    }

    /**
     * 保存拆包装箱在库批次库存，批量
     * @param params
     */
    private void disSaveLpnPacketAddBsLog(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存

        //增加批次日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code",bsLpnStock.getObject("org_code"));//组织代码
        bsLogDto.getBody().setObject("evt_code","EVT_WMS00011");//事件代码
        bsLogDto.getBody().setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));//物料代码
        bsLogDto.getBody().setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn",bsLpnStock.getObject("lpn"));//条码
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");//在库批次库存日志
        otherBsLogRow.setObject("old_msd_stat",bsLpnStock.getObject("msd_stat"));//原MSD状态
        otherBsLogRow.setObject("msd_stat",3);//MSD状态
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 保存拆包装箱在库批次库存，批量，增加湿敏动作信息wms_msd_pd
     */
    private void disSaveLpnPacketUpWmsMsdPd(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        DataRow in = DataRowImpl.create();
        in.setObject("msd_pd_id", uuidHelper.next());//湿敏动作
        in.setObject("org_code", bsLpnStock.getObject("org_code"));//组织代码
        in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));//外部箱号ID
        in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));//物料代码
        in.setObject("btime", serverDateTime);//业务时间
        // Type 2 marks the repack; no utime is set, unlike the THC-out and packet-out rows.
        in.setObject("msd_opt_type", 2);//湿敏动作
        in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());//湿敏操作者
        masterDaoHelper.insertTable("wms_msd_pd", in);
    }

    /**
     * 保存拆包装箱在库批次库存，批量，删除湿敏密封包
     * @param params
     */
    private void disSaveLpnPacketUpWmsMsdPk(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        DataRow in = DataRowImpl.create();
        in.setObject("old_org_code", bsLpnStock.getObject("org_code"));//原组织代码,用于删除主键
        in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));//原LPN_ID
        // Deleting the pk row closes the open interval, whose length disSaveLpnPacketUpWmsMsdRd
        // has already added to btm.
        masterDaoHelper.deleteTable("wms_msd_pk", in);
    }

    /**
     * 保存拆包装箱在库批次库存，批量，更新湿敏暴露时长wms_msd_rd
     * @param params
     */
    private void disSaveLpnPacketUpWmsMsdRd(DataRow params){
        // Adds the time since the pk btime to btm as min plus sec/60, cut to two decimals.
        // Example: min 125 and sec 30 give 125.50, so a btm of 10.00 becomes 135.50.
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        //开封时间
        DataRow dataRow = row.getObject("wms_msd_pk_hd", DataRow.class);
        if(null == dataRow){//没有查询到数据
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",//{0}为{1}未定义或已审核
                    new Object[]{messageHelper.get("column.lpn"),bsLpnStock.getObject("lpn"),bsLpnStock.getObject("org_code")}));//LPN
        }
        //暴露时长
        DataRow dataRowRd =  row.getObject("wms_msd_rd_hd", DataRow.class);
        if(null == dataRowRd){//没有查询到数据
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",//{0}为{1}未定义或已审核
                    new Object[]{messageHelper.get("column.lpn"),bsLpnStock.getObject("lpn"),bsLpnStock.getObject("org_code")}));//LPN
        }

        Date btime = dataRow.getDate("btime");//开封时间
        BsUtils.getDayHourMinSecCompare(row, btime, serverDateTime);//开封时间，服务器时间
        DataRow minRow = row.getObject("min_row", DataRow.class);//分钟秒数
        long min = minRow.getLong("min");
        long sec = minRow.getLong("sec");
        BigDecimal bd = null;
        // When sec is 0 the division is skipped and min is used directly.
        if(0 ==sec) {
            bd = new BigDecimal(min);
        }else {
            bd = NumberUtils.add(NumberUtils.divide(BigDecimal.valueOf(sec), 60), min);
        }
        BigDecimal bigDecimal = bd.setScale(2, RoundingMode.DOWN);//暴露时长

        DataRow in = new DataRowImpl();
        in.setObject("old_org_code", bsLpnStock.getObject("org_code"));//原组织代码
        in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));//原LPN_ID
        in.setObject("old_btm", dataRowRd.getObject("btm"));//原累计暴露时长
        // old_btm comes from the rd row loaded at check time, so the new btm builds on that
        // snapshot.
        in.setObject("btm", bigDecimal.add(dataRowRd.getNumeric("btm")));//累计暴露时长
        masterDaoHelper.updateTable("wms_msd_rd", in);
    }

    /**
     * 保存拆包装箱在库批次库存，批量，更新MSD状态bs_lpn_stock
     */
    private void disSaveLpnPacketUpBsMsdStat(DataRow params){
        // msd_stat 3 is also what packet-out writes.
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        DataRow in = new DataRowImpl();
        in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));//原lpn_id用于主键
        in.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));//原MSD状态
        in.setObject("msd_stat", 3);//MSD状态
        masterDaoHelper.updateTable("bs_lpn_stock", in);
        DataRow logRow = DataRowImpl.create();//日志的数据
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));//日志的数据
        logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));//日志关联单据号：LPN,一个事务的多个日志关联
        masterDaoHelper.insertImsLog(logRow);//插入日志
    }

    /**
     * 暴露动作/泄真空封-获取带检查的热温湿敏显示器的数据
     * @param params
     */
    private void getDisposeCheckThcData(DataRow thc, DataRow params){
        /**
         * 设备的状态 is_valid 是否有效 dev_stat 设备状态 dmd_code 设备型号 dmd_type 设备型号类型
         * 查询的热温湿敏显示器
         */
        String sql = "select a.is_valid,a.dev_stat,a.dmd_code,b.dmd_type \n" +
                "from bs_dev a left join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code \n" +
                "where a.org_code=:org_code and a.dev_code=:thc";
        // Joins the device with its model to get dmd_type; an unknown thc throws
        // common.undefined.with.org.
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        if(null == dataRow){//没有查询到数据
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",//{0}为{1}未定义或已审核
                    new Object[]{messageHelper.get("column.msd_dp_code"),params.getObject("thc"),params.getObject("org_code")}));//THC
        }
        thc.setObject("thc_hda", dataRow);//热温湿敏显示器
    }

    /**
     * 暴露动作/泄真空封-获取带检查的热温湿敏显示器的数据,检查参数
     * @param params
     */
    private void disposeCheckThcParams(DataRow params){
        if(params.notExistsOrIsEmpty("thc")){
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty",//{0}不能为空
                    new Object[]{messageHelper.get("column.msd_dp_code")}));//热温湿敏显示器
        }
        //业务公共的检查参数
        checkHelper.checkDataRow(params, new String[] {"org_code"}, 3L);
    }

    /**
     * 检查热敏显示器是否启用
     * @param params
     */
    private void disposeCheckThcIsValid(DataRow thc, DataRow params){
        DataRow thcHd = thc.getObject("thc_hda", DataRow.class);
        // Only an explicit "n" counts as disabled.
        if("n".equals(thcHd.getString("is_valid"))){
            throw new BusinessException(messageHelper.getAsFormat("common.not.enabled.with.org",//{0}{1}未启用
                    new Object[]{messageHelper.getColumn("msd_dp_code"),params.getObject("thc"),params.getObject("org_code")}));
        }
    }

    /**
     * 检查设备型号类型,【型号类型】应等于【热温湿敏显示器】
     * @param params
     */
    private void disposeCheckThcDmdType(DataRow thc, DataRow params){
        DataRow thcHd = thc.getObject("thc_hda", DataRow.class);
        // The model type must be 6; the message names the device, its model and the name of its
        // actual type.
        if(6 != thcHd.getInt("dmd_type")){//[{0}]为"{1}"的设备的型号【{2}】的型号类型【{3}】不是【{4}】。
           String paramMsdDpCode =  messageHelper.get("column.msd_dp_code");//热温湿敏显示器
           String dataDmdType = messageHelper.get("column.dmd_type");//型号类型
           String thcValue = params.getString("thc");
           String value = columnMapHelper.getColumnValueName("dmd_type", thcHd.getInt("dmd_type"));//型号类型
           String message = messageHelper.getAsFormat("wms.msg.1653",//[{0}]为"{1}"的设备的型号【{2}】的型号类型【{3}】不是【{4}】。
                   new Object[]{paramMsdDpCode,thcValue,thcHd.getObject("dmd_code"),
                   dataDmdType,value});
            throw new BusinessException(message);
        }
    }

    /**
     * 检查【设备状态】应等于【启用】或【使用中】。
     * @param params
     */
    private void disposeCheckThcDevStat(DataRow thc, DataRow params){
        DataRow thcHd = thc.getObject("thc_hda", DataRow.class);
        int devStat = thcHd.getInt("dev_stat");
        // Only dev_stat 1 and 2 pass; any other status is named in the message.
        if(1 != devStat && 2 != devStat){
            String paramMsdDpCode =  messageHelper.get("column.msd_dp_code");//热温湿敏显示器
            String dataDevStat = messageHelper.get("column.dev_stat");//设备状态
            String thcValue = params.getString("thc");
            String value = columnMapHelper.getColumnValueName("dev_stat", devStat);//设备状态的当前值
            String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    new Object[]{paramMsdDpCode,thcValue,
                            dataDevStat,value});
            throw new BusinessException(message);
        }
    }

    /**
     * 保存暴露动作,检查热敏显示器lpn是否有热敏显示器
     * @param params
     */
    private void disCkThcLpnWmsMsdHw(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存

        String sql = "select lpn_id,org_code,msd_dp_code from wms_msd_hw where org_code =:org_code and lpn_id =:lpn_id ";
        DataRow dataRow = masterDaoHelper.selectOne(sql, bsLpnStock);
        // An LPN already bound to a display cannot be bound a second time.
        if(null != dataRow){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0350",//LPN[{0}]已安装热敏显示器[{1}]，不能进行暴露动作操作
                    new Object[]{bsLpnStock.getObject("lpn"), dataRow.getObject("msd_dp_code")}));
        }
    }

    /**暴露动作，检查湿敏暴露时长
     * @param params
     */
    private void disSaveLpnThcWmsMsdRd(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        String userCode = requestHelper.getUser().getUserCode();//当前用户编号
        Date serverDateTime = masterDaoHelper.getServerDateTime();//服务器时间
        //在库批次库存行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存行

        //暴露时长
        DataRow dataRow = row.getObject("wms_msd_rd_hd", DataRow.class);//暴露时长
        // A missing rd row is reported with wms.msg.0348, the same message used for a missing pk
        // row.
        if(null == dataRow) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0348",
                    new Object[]{bsLpnStock.getObject("lpn")}));
        }

        DataRow in = new DataRowImpl();
        in.setObject("old_updated_by", dataRow.getObject("updated_by"));
        in.setObject("updated_by", userCode);
        in.setObject("old_updated_date", dataRow.getObject("updated_date"));
        in.setObject("updated_date", serverDateTime);
        in.setObject("old_org_code", dataRow.getObject("org_code"));//原组织代码
        in.setObject("old_lpn_id", dataRow.getObject("lpn_id"));//原LPN_ID

    }

    /**暴露动作，增加批次日志
     * @param params
     */
    private void disposeSaveLpnThcAddBsLog(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存

        //增加批次日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code",bsLpnStock.getObject("org_code"));//组织代码
        // EVT_WMS00012 is logged with msd_stat 4, the value disSaveLpnThcUpBsMsdStat writes.
        bsLogDto.getBody().setObject("evt_code","EVT_WMS00012");//事件代码
        bsLogDto.getBody().setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));//物料代码
        bsLogDto.getBody().setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn",bsLpnStock.getObject("lpn"));//条码
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");//在库批次库存日志
        otherBsLogRow.setObject("old_msd_stat",bsLpnStock.getObject("msd_stat"));//原MSD状态
        otherBsLogRow.setObject("msd_stat",4);//MSD状态
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 暴露动作/泄真空封-获取带检查的热温湿敏显示器的数据，更新设备的状态
     * @param params
     */
    private void disSaveLpnThcUpBsDevDevStat(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow dataRow = row.getObject("bs_dev_hd", DataRow.class);
        if(null == dataRow){//没有查询到数据
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",//{0}为{1}未定义或已审核
                    new Object[]{messageHelper.get("column.dev_code"),params.getObject("thc"),params.getObject("org_code")}));//设备代码
        }

        // A display already at dev_stat 1 is left alone, so several LPNs can be bound to it.
        // THC-out sets it back to 2 once no wms_msd_hw row uses it.
        if(2 == dataRow.getInt("dev_stat")){//热温湿敏显示器如果【设备状态】为【使用中】，则修改【设备状态】为【启用】。
            DataRow in = DataRowImpl.create();
            in.setObject("old_org_code", dataRow.getObject("org_code"));//原组织代码
            in.setObject("old_dev_code", dataRow.getObject("dev_code"));//原设备代码
            in.setObject("old_dev_stat", dataRow.getObject("dev_stat"));//原设备状态
            in.setObject("dev_stat", 1);//设备状态
            masterDaoHelper.updateTable("bs_dev", in);

            DataRow logRow = DataRowImpl.create();//日志的数据
            logRow.setObject("log_type", "m");
            logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));//日志的数据
            logRow.setObject("doc_code", params.getObject("thc"));//日志关联单据号：THC
            masterDaoHelper.insertImsLog(logRow);//插入日志

        }
    }

    /**
     * 暴露动作：增加湿敏动作
     * @param params
     */
    private void disSaveLpnThcAddWmsMsdPd(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        DataRow in = new DataRowImpl();
        in.setObject("msd_pd_id", uuidHelper.next());//湿敏动作
        in.setObject("org_code", bsLpnStock.getObject("org_code"));//组织代码
        in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));//外部箱号ID
        in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));//物料代码
        in.setObject("btime", serverDateTime);//业务时间
        // Type 5 marks the THC binding and stores the display code in msd_dp_code.
        in.setObject("msd_opt_type", 5);//湿敏动作
        in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());//湿敏操作者
        in.setObject("msd_dp_code", params.getObject("thc"));//THC显示器编号
        masterDaoHelper.insertTable("wms_msd_pd", in);
    }

    /**
     * 暴露动作：增加热温湿敏建立关联关系 wms_msd_hw
     * @param params
     */
    private void disSaveLpnThcAddWmsMsdHw(DataRow params){
        // btime set to now is subtracted from the exposure totals while the binding lasts; on
        // THC-out the interval is added to htm.
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        DataRow in = new DataRowImpl();
        in.setObject("org_code", bsLpnStock.getObject("org_code"));//组织代码
        in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));//外部箱号ID
        in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));//物料代码
        in.setObject("btime", serverDateTime);//业务时间
        in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());//湿敏操作者
        in.setObject("msd_dp_code", params.getObject("thc"));//THC显示器编号
        masterDaoHelper.insertTable("wms_msd_hw", in);
    }

    /**
     * 暴露动作，更新在库批次库存的状态
     * @param params
     */
    private void disSaveLpnThcUpBsMsdStat(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        DataRow in = new DataRowImpl();
        in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));//原LPN_ID
        // msd_stat 4 marks the LPN as bound; THC-out sets it back to 1.
        in.setObject("msd_stat", 4);//湿敏状态
        in.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));//原湿敏状态
        masterDaoHelper.updateTable("bs_lpn_stock", in);
        DataRow logRow = DataRowImpl.create();//日志的数据
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));//日志的数据
        logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));//日志关联单据号：LPN,一个事务的多个日志关联
        masterDaoHelper.insertImsLog(logRow);//插入日志
    }

    /**
     * 检查 检查热敏显示器lpn是否有热敏显示器
     * @param params
     */
    private void disposeCheckThcOutLpnWmsMsdHw(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存

        String sql = "select 1 from wms_msd_hw where org_code =:org_code and lpn_id =:lpn_id ";
        // Without a wms_msd_hw row, the message shows the name of the LPN's current msd_stat to
        // explain why no binding exists.
        if(!(masterDaoHelper.hasData(sql, bsLpnStock))){
            String columnValueName = columnMapHelper.getColumnValueName("msd_stat", bsLpnStock.getInt("msd_stat"));
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0352",//LPN[{0}]当前没有绑定热敏显示器，请检查LPN当前“湿敏状态”。
                    new Object[]{bsLpnStock.getObject("lpn"),columnValueName}));
        }
    }

    /**
     * 泄真空封：增加批次日志
     * @param params
     */
    private void disSaveLpnThcOutAddBsLog(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存

        //增加批次日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code",bsLpnStock.getObject("org_code"));//组织代码
        bsLogDto.getBody().setObject("evt_code","EVT_WMS00013");//事件代码
        bsLogDto.getBody().setObject("mtrl_code",bsLpnStock.getObject("mtrl_code"));//物料代码
        bsLogDto.getBody().setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn",bsLpnStock.getObject("lpn"));//条码
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");//在库批次库存日志
        otherBsLogRow.setObject("old_msd_stat",bsLpnStock.getObject("msd_stat"));//原MSD状态
        otherBsLogRow.setObject("msd_stat",1);//MSD状态
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 泄真空封：增加湿敏动作
     * @param params
     */
    private void disSaveLpnThcOutAddWmsMsdPd(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);//行
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);//在库批次库存
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        DataRow in = new DataRowImpl();
        in.setObject("msd_pd_id", uuidHelper.next());//湿敏动作
        in.setObject("org_code", bsLpnStock.getObject("org_code"));//组织代码
        in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));//外部箱号ID
        in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));//物料代码
        in.setObject("btime", serverDateTime);//业务时间
        in.setObject("msd_opt_type", 6);//湿敏动作
        in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());//湿敏操作者
        // adevCode and utime come from row, where disSaveLpnThcOutUpWmsMsdHw put the display code
        // and the hw btime before deleting the hw row.
        in.setObject("msd_dp_code", row.getObject("adevCode"));//THC显示器编号
        Date btime = row.getDate("utime");//原始安装时间
        BsUtils.getDayHourMinSecCompare(row, btime, serverDateTime);//安装时间，服务器时间
        DataRow minRow = row.getObject("min_row", DataRow.class);//分钟秒数
        long min = minRow.getLong("min");  //分钟
        long sec = minRow.getLong("sec");  //秒
        BigDecimal bd = null;
        if(0 ==sec) {
            bd = new BigDecimal(min);
        }else {
            bd = NumberUtils.add(NumberUtils.divide(BigDecimal.valueOf(sec), 60), min);
        }
        // The binding length in minutes is rounded HALF_UP to two decimals here, while the same
        // interval added to htm is cut off with DOWN.
        BigDecimal bigDecimal = bd.setScale(2, RoundingMode.HALF_UP);
        in.setObject("utime", bigDecimal);//离线暴露时长,服务器时间-安装时间
        masterDaoHelper.insertTable("wms_msd_pd", in);
    }

	// 修改 wms.msdManage lpn出库（）保存业务处理明细 更新WMS湿敏卡 条码
	private void disSaveLpnThcOutUpWmsMsdHw(DataRow params) {
		// Puts the display code and the hw btime into row for the pd insert and deletes the LPN's
		// hw row. The display is set to dev_stat 2 only when no other hw row in the org still uses
		// it.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		DataRow hwHd = row.getObject("wms_msd_hw_hd", DataRow.class);

		row.setObject("adevCode", hwHd.getObject("msd_dp_code"));
		row.setObject("utime", hwHd.getObject("btime"));

		DataRow delHw = DataRowImpl.create();
		delHw.setObject("old_org_code", bsLpnStock.getObject("org_code"));
		delHw.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		masterDaoHelper.deleteTable("wms_msd_hw", delHw);

		// 检查湿敏卡上是否还有其他条码，没有则更新设备状态
		DataRow hwHw = row.getObject("wms_msd_hw_hd", DataRow.class);
		// Runs after the delete, so this LPN's own row no longer counts; the hw row supplies
		// org_code and msd_dp_code as parameters.
		String sqlHw = "select 1 from wms_msd_hw where org_code =:org_code and msd_dp_code = :msd_dp_code";
		Boolean aBoolean = masterDaoHelper.hasData(sqlHw, hwHw);
		if (!aBoolean) {
			// 无效 设备编码 msd_dp_code
			DataRow devHd = row.getObject("bs_dev_hd", DataRow.class);
			// The device row was loaded at check time by msd_dp_code; it is required only when the
			// display must be updated.
			if (null == devHd) {
				throw new BusinessException(
						messageHelper.getAsFormat("common.undefined.with.org",
								new Object[] { messageHelper.get("column.msd_dp_code"), hwHd.getObject("msd_dp_code"), hwHd.getObject("org_code") }));
			}
			// bs_dev
			DataRow devUp = DataRowImpl.create();
			devUp.setObject("old_org_code", devHd.getObject("org_code"));
			devUp.setObject("old_dev_code", devHd.getObject("dev_code"));
			devUp.setObject("old_dev_stat", devHd.getObject("dev_stat"));
			devUp.setObject("dev_stat", 2);
			masterDaoHelper.updateTable("bs_dev", devUp);
			// 插入日志
			DataRow logRow = DataRowImpl.create();
			logRow.setObject("log_type", "m");
			logRow.setObject("log_data", CoreUtils.objectToJsonBytes(devUp));
			logRow.setObject("doc_code", hwHd.getObject("msd_dp_code"));
			masterDaoHelper.insertImsLog(logRow);

		}

	}

	// 修改 wms.msdManage lpn出库（）保存业务处理明细 累加WMS RD时长
	private void disSaveLpnThcOutWmsMsdRd(DataRow params) {
		// Adds the binding length since hw.btime to htm in wms_msd_rd, cut to two decimals; for
		// example min 45 and sec 0 add 45.00. Both the hw and rd rows from the check are required.
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow dataRow = row.getObject("wms_msd_hw_hd", DataRow.class);
		if (null == dataRow) {
			throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
					new Object[] { messageHelper.get("column.lpn"), bsLpnStock.getObject("lpn"), bsLpnStock.getObject("org_code") }));
		}
		DataRow dataRowRd = row.getObject("wms_msd_rd_hd", DataRow.class);
		if (null == dataRowRd) {
			throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
					new Object[] { messageHelper.get("column.lpn"), bsLpnStock.getObject("lpn"), bsLpnStock.getObject("org_code") }));
		}
		Date btime = dataRow.getDate("btime");
		BsUtils.getDayHourMinSecCompare(row, btime, serverDateTime);
		DataRow minRow = row.getObject("min_row", DataRow.class);
		long min = minRow.getLong("min");
		long sec = minRow.getLong("sec");
		BigDecimal bd = null;
		if (0 == sec) {
			bd = new BigDecimal(min);
		} else {
			bd = NumberUtils.add(NumberUtils.divide(BigDecimal.valueOf(sec), 60), min);
		}
		BigDecimal bigDecimal = bd.setScale(2, RoundingMode.DOWN);
		DataRow in = new DataRowImpl();
		in.setObject("old_org_code", bsLpnStock.getObject("org_code"));
		in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("old_htm", dataRowRd.getObject("htm"));
		// getRdTime subtracts htm from btm, so time added here lowers the exposure that is
		// counted.
		in.setObject("htm", bigDecimal.add(dataRowRd.getNumeric("htm")));
		masterDaoHelper.updateTable("wms_msd_rd", in);
	}

	// 修改 wms.msdManage lpn出库（）保存业务处理明细 结束LPN的MSD状态
	private void disSaveLpnThcOutUpBsMsdStat(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// A nested THC-out during box put-in leaves msd_stat for the put-in save, which sets it to
		// 2.
		if (params.existsAndNotEmpty("oven")) {// 烤箱内出库结束MSD状态不做处理
			return;
		}
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("msd_stat", 1);
		in.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));
		masterDaoHelper.updateTable("bs_lpn_stock", in);
		// 插入日志
		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "m");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
		logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);
	}

	/**
	 * Handles a box no LPN is in yet. It keeps the bs_msd_be rows whose msd_bx_te lies within the
	 * box's inclusive low and high limits and fails when none fit. It then sets update_flag "y" so
	 * the save writes msd_bx_te to the device. With more than one fit it also sets dshkmsdbox "y"
	 * and stores the candidates in row.ds_hk_msd_wd.
	 */
	private void disCkOpInLpnDsHkOrDsBoxIsNull(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// 条码没有绑定MSD【MSD条码】盒
		if (row.isNotNull("msd_bx_hd")) {
			return;
		}
		// 物料的编织时间范围 ds_hk_hd
		DataTable dsHk = row.getObject("ds_hk_hd", DataTable.class);
		// 获取设备当中的MSD盒
		DataRow dsBox = row.getObject("ds_box_hd", DataRow.class);
		// 最低
		BigDecimal msdBxTel = dsBox.getNumeric("msd_bx_te_l");
		// 最高
		BigDecimal msdBxTeh = dsBox.getNumeric("msd_bx_te_h");
		// 过滤
		queryExcludeDsHks(dsHk, msdBxTel, msdBxTeh);
		// Example: limits 20 and 40 with rows at 10, 25 and 50 keep only 25; limits 60 and 80 keep
		// none and throw wms.msg.0359.
		if (dsHk.isEmpty()) {
			DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0359",
					new Object[] { bsLpnStock.getObject("mtrl_code"), msdBxTel, msdBxTeh }));
		}
		// From here on the save step writes msd_bx_te and dev_stat 1 to the box device.
		params.setObject("update_flag", "y");
		// 唯一就不处理
		if (dsHk.size() == 1) {
			return;
		}
		// 否则如有需要处理
		if (dsHk.size() > 1) {
			params.setObject("dshkmsdbox", "y");
		}
		row.setObject("ds_hk_msd_wd", dsHk);
	}

	/**
	 * 
	 * intruduction : 过滤msd_bx_te不在范围之内的数据
	 *
	 * @param dsHk
	 *            待过滤的数据
	 * @param msdBxTel
	 *            下限
	 * @param msdBxTeh
	 *            上限
	 */
	private void queryExcludeDsHks(DataTable dsHk, BigDecimal msdBxTel, BigDecimal msdBxTeh) {
		// Removes rows in place. After each removal it restarts through a recursive call on the
		// smaller table, so on return only rows with low <= msd_bx_te <= high remain.
		for (int i = 0; i < dsHk.size(); i++) {
			DataRow dataRow = dsHk.get(i);
			BigDecimal msdBxTe = dataRow.getNumeric("msd_bx_te");
			if (!NumberUtils.greaterEqual(msdBxTe, msdBxTel) || !NumberUtils.lessEqual(msdBxTe, msdBxTeh)) {
				dsHk.remove(dataRow);
				queryExcludeDsHks(dsHk, msdBxTel, msdBxTeh);
			}
		}

	}

	/**
	 * Handles a box that already holds LPNs. The box's current msd_bx_te must equal the msd_bx_te
	 * of at least one valid bs_msd_be row for the material; otherwise wms.msg.0357 is thrown.
	 */
	private void disCkOpInLpnDsHkOrDsBoxIsNotNull(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		// 条码绑定MSD【MSD条码】盒
		if (row.isNull("msd_bx_hd")) {
			return;
		}
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		// 获取设备当中的MSD盒
		DataRow dsBox = row.getObject("ds_box_hd", DataRow.class);
		// 获取MSD盒的msd_bx_te
		BigDecimal msdBxTe = dsBox.getNumeric("msd_bx_te");
		// 物料的编织时间
		DataTable dsHk = row.getObject("ds_hk_hd", DataTable.class);
		for (int i = 0; i < dsHk.size(); i++) {
			DataRow dataRow = dsHk.get(i);
			if (NumberUtils.equal(msdBxTe, dataRow.getNumeric("msd_bx_te"))) {
				return;
			}
		}
		throw new BusinessException(messageHelper.getAsFormat("wms.msg.0357", new Object[] { bsLpnStock.getObject("mtrl_code"), msdBxTe }));
	}

	/**
	 * Looks for any wms_msd_hk row already using this box. The result, stored as msd_bx_hd,
	 * decides which of the two range checks applies.
	 */
	private void disCkOpInLpnWmhMsdBxCodeIsEmpty(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		String sql = "select lpn_id,org_code,msd_bx_code from wms_msd_hk where org_code =:org_code and msd_bx_code =:msd_bx_code ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, params);
		// Set to null explicitly so both range checks find the key.
		if(null == dataRow) {//不存在时
			row.setObject("msd_bx_hd", null);
			return;
		}
		row.setObject("msd_bx_hd",dataRow);
	}

	/**
	 * Loads every bs_msd_be row for the material's size and level codes and fails when there is
	 * none. It then drops is_valid "n" rows and fails again if nothing valid remains.
	 */
	private void getDisposeCheckOvenPutInLpnDsHk(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow msdHd = row.getObject("msd_hda", DataRow.class);
		String sql = "select msd_be_tm,msd_bx_te,is_valid from bs_msd_be \n" + "where org_code=:org_code and msd_si_code=:msd_si_code and msd_lv_code=:msd_lv_code ";
		DataTable dataTable = masterDaoHelper.select(sql, msdHd);
		if (dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0355", new Object[] { msdHd.getObject("msd_lv_code"), msdHd.getObject("msd_si_code") }));
		}
		getDisposeCheckOvenPutInLpnDsHkDelIsValid(dataTable);
		if(dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0356", new Object[] { msdHd.getObject("msd_lv_code"), msdHd.getObject("msd_si_code") }));

		}
		row.setObject("ds_hk_hd", dataTable);
	}

	/**
	 * 
	 * intruduction : 删除无效的行
	 *
	 * @param dataTable
	 */
	private void getDisposeCheckOvenPutInLpnDsHkDelIsValid(DataTable dataTable) {
		// Removes is_valid "n" rows in place, restarting by recursion after each removal, so only
		// rows with other values remain.
		for(int i=0;i<dataTable.size();i++) {
			DataRow dataRow = dataTable.get(i);
			if("n".equals(dataRow.getString("is_valid"))) {
				dataTable.remove(dataRow);
				getDisposeCheckOvenPutInLpnDsHkDelIsValid(dataTable);
			}
		}
	}

	/**
	 * Loads the box limits from vi_bs_dev_bx and resets update_flag to "n"; in the put-in check
	 * only disCkOpInLpnDsHkOrDsBoxIsNull switches it to "y" afterwards.
	 */
	private void getDisposeCheckOvenPutInLpnDsBox(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		String sql = "select msd_bx_te,msd_bx_te_l,msd_bx_te_h \n" + "from vi_bs_dev_bx where org_code=:org_code  and msd_bx_code=:msd_bx_code";
		DataRow dataRow = masterDaoHelper.selectOne(sql, params);
		if (null == dataRow) {
			throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
					new Object[] { messageHelper.get("column.msd_bx_code"), params.getObject("msd_bx_code"), params.getObject("org_code") }));
		}
		row.setObject("ds_box_hd", dataRow);
		params.setObject("update_flag", "n");
	}

	/**
	 * Loads the material's size and level codes from bs_mtrl_msd and throws SystemException when
	 * there is none. It checks both codes through checkHelper and stores the row as msd_hda for
	 * the bs_msd_be queries.
	 */
	private void disCkOvenPutInLpnBsMtrlMsd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		String sql = "select org_code,mtrl_code,msd_si_code,msd_lv_code from bs_mtrl_msd " + "where org_code =:org_code and mtrl_code =:mtrl_code";
		DataRow dataRow = masterDaoHelper.selectOne(sql, bsLpnStock);
		if (null == dataRow) {
			throw new SystemException(messageHelper.getAsFormat("wms.msg.0354", new Object[] { bsLpnStock.getObject("mtrl_code") }));
		}
		DataRow in = new DataRowImpl();
		in.setObject("model_code", "bs_msd_lv");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("msd_lv_code", dataRow.getObject("msd_lv_code"));
		in.setLong("check_type", 9);
		checkHelper.checkData(in);
		in.clear();
		in.setObject("model_code", "bs_msd_si");
		in.setObject("org_code", params.getObject("org_code"));
		in.setObject("msd_si_code", dataRow.getObject("msd_si_code"));
		in.setLong("check_type", 9);
		checkHelper.checkData(in);
		row.setObject("msd_hda", dataRow);
	}

	/**
	 * Same latest-bs_mn_lpn test as disCkPacketLpnBsMnLpn, but the subquery also filters by
	 * org_code.
	 */
	private void disCkOvenPutInLpnBsMnLpnStat(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		// 查找LPN最新一条制造序号记录的状态
		String sqlMn = "select lpn_mp_stat from bs_mn_lpn \n" + "where mn_inc=(select max(mn_inc) from bs_mn_lpn where org_code =:org_code and lpn_id=:lpn_id)";
		DataRow bsMnLpnHd = masterDaoHelper.selectOne(sqlMn, bsLpnStock);
		// 找不到不处理
		if (null == bsMnLpnHd) {
			return;
		}
		// 状态为2时不可操作
		if (2 == bsMnLpnHd.getInt("lpn_mp_stat")) {
			columnMapHelper.getColumnValueName("lpn_mp_stat", bsMnLpnHd.getInt("lpn_mp_stat"));
			// lpn_mp_stat is copied into the stock row so getColumnStatNotOptMsg can name the LPN
			// and its status.
			bsLpnStock.addAll(bsMnLpnHd, new String[] { "lpn_mp_stat" });
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStock, "lpn", "lpn_mp_stat"));
		}
	}

	/**
	 * An LPN already in a box cannot be put in again; this check raises SystemException rather
	 * than BusinessException.
	 */
	private void disCkOvenPutInLpnWmsMsdHk(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		String sql = "select msd_bx_code from wms_msd_hk where org_code =:org_code and lpn_id =:lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, bsLpnStock);
		// 条码已绑定MSD盒
		if (null != dataRow) {
			throw new SystemException(messageHelper.getAsFormat("wms.msg.0345", new Object[] { bsLpnStock.getObject("lpn"), dataRow.getObject("msd_bx_code") }));
		}
	}

	/**
	 * Like getDisposeCheckOvenPutInLpnDsHk, but without dropping is_valid "n" rows.
	 */
	private void queryShowDsHkMsdBoxDsHk(DataRow params, DataRow row) {
		DataRow msdHd = row.getObject("msd_hda", DataRow.class);
		String sql = "select msd_be_tm,msd_bx_te from bs_msd_be \n" + "where org_code=:org_code and msd_si_code=:msd_si_code and msd_lv_code=:msd_lv_code ";
		DataTable dataTable = masterDaoHelper.select(sql, msdHd);
		if (dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0355", new Object[] { msdHd.getObject("msd_lv_code"), msdHd.getObject("msd_si_code") }));
		}
		row.setObject("ds_hk_hd", dataTable);
	}

	/**
	 * Like the empty-box branch of the put-in check, but it stores ds_hk_msd_wd even when only one
	 * row fits.
	 */
	private void queryShowDsHkMsdBoxDsHkOrDsBoxIsNull(DataRow params, DataRow row) {
		// 物料的编织时间范围 ds_hk_hd
		DataTable dsHk = row.getObject("ds_hk_hd", DataTable.class);
		// 获取设备当中的MSD盒
		DataRow dsBox = row.getObject("ds_box_hd", DataRow.class);
		// 最低
		BigDecimal msdBxTel = dsBox.getNumeric("msd_bx_te_l");
		// 最高
		BigDecimal msdBxTeh = dsBox.getNumeric("msd_bx_te_h");
		// 过滤
		queryExcludeDsHks(dsHk, msdBxTel, msdBxTeh);
		if (dsHk.isEmpty()) {
			DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0359",
					new Object[] { bsLpnStock.getObject("mtrl_code"), msdBxTel, msdBxTeh }));
		}
		params.setObject("update_flag", "y");
		// 否则如有需要处理
		if (dsHk.size() > 1) {
			params.setObject("dshkmsdbox", "y");
		}
		row.setObject("ds_hk_msd_wd", dsHk);
	}

	private void disposeSaveOvenPutInDsBox(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		String sql = "select msd_bx_te,msd_bx_te_l,msd_bx_te_h \n" + "from vi_bs_dev_bx where org_code=:org_code  and msd_bx_code=:msd_bx_code";
		DataRow dataRow = masterDaoHelper.selectOne(sql, params);
		if (null == dataRow) {
			throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
					new Object[] { messageHelper.get("column.msd_bx_code"), params.getObject("msd_bx_code"), params.getObject("org_code") }));
		}
		row.setObject("ds_box_hd", dataRow);
	}

	private void disSaveOvenPutInAddBsLog(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		// 其他信息插入日志
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsLpnStock.getObject("org_code"));
		// Logs EVT_WMS00014 with msd_stat 2, the value disSaveOpInUpBsLpnStockMsdStat writes.
		bsLogDto.getBody().setObject("evt_code", "EVT_WMS00014");
		bsLogDto.getBody().setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", bsLpnStock.getObject("lpn"));
		DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
		// lpn.MSD状态
		otherBsLogRow.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));
		otherBsLogRow.setObject("msd_stat", 2);
		// 日志
		bsService.insertBsLog(bsLogDto);
	}

	private void disSaveOvenPutInAddWmsMsdPd(DataRow params) {
		DataRow row = params.getObject("row", DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd", DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		// WMS MSD处理记录
		DataRow in = new DataRowImpl();
		in.setObject("msd_pd_id", uuidHelper.next());
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("btime", serverDateTime);
		// Type 3 marks the box put-in and stores the box code; utime is 0.
		in.setObject("msd_opt_type", 3);
		in.setObject("utime", 0);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		in.setObject("msd_bx_code", params.getObject("msd_bx_code"));
		masterDaoHelper.insertTable("wms_msd_pd", in);
	}

	/**
	 * 干燥设备上锁-改变干燥柜状态
	 * @param params
	 */
	private void disSaveOvenPutInBsDev(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		// update_flag "n" means the box already held LPNs at check time, so its device row is left
		// unchanged.
		if (params.existsAndNotEmpty("update_flag")&&"n".equals(params.getString("update_flag"))) {
			return;
		}else{
			DataRow dataRow = row.getObject("bs_dev_hd",DataRow.class);
			DataRow upRow = new DataRowImpl();
			upRow.setObject("old_org_code", dataRow.getObject("org_code"));
			upRow.setObject("old_dev_code", dataRow.getObject("dev_code"));
			upRow.setObject("old_msd_bx_te", dataRow.getObject("msd_bx_te"));
			upRow.setObject("old_dev_stat", dataRow.getObject("dev_stat"));
			// When params (not row) carries ds_hk_msd_wd, its first row supplies msd_bx_te and an
			// empty table is refused. Otherwise the first row of the check's ds_hk_hd table is
			// used.
			if(params.exists("ds_hk_msd_wd")){
				DataTable dsHkMsdWd = params.getObject("ds_hk_msd_wd",DataTable.class);
				if (dsHkMsdWd.isEmpty()) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0369"));
				}
				DataRow wdRow = dsHkMsdWd.get(0);
				upRow.setObject("msd_bx_te", wdRow.getObject("msd_bx_te"));
			}else{
				DataTable dsHk = row.getObject("ds_hk_hd", DataTable.class);
				upRow.setObject("msd_bx_te", dsHk.get(0).getObject("msd_bx_te"));
			}
			upRow.setObject("dev_stat", 1);
			masterDaoHelper.updateTable("bs_dev", upRow);
			DataRow logRow = DataRowImpl.create();
			logRow.setObject("log_type", "m");
			logRow.setObject("log_data", CoreUtils.objectToJsonBytes(upRow));
			logRow.setObject("doc_code", params.getObject("msd_bx_code"));
			masterDaoHelper.insertImsLog(logRow);
		}
	}

	/**
	 * 干燥柜上架-上架时新增MSD环境
	 * @param params
	 */
	private void disSaveOvenPutInAddWmsMsdHk(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow in = new DataRowImpl();
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("msd_bx_code", params.getObject("msd_bx_code"));
		in.setObject("btime", serverDateTime);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		// is_qc_cfm "n" starts the LPN unconfirmed; the quality-confirm save sets it to "y", and
		// packet-out may require that.
		in.setObject("is_qc_cfm", "n");
		masterDaoHelper.insertTable("wms_msd_hk", in);
	}

	/**
	 * 干燥柜上架-修改元件MSD状态
	 * @param params
	 */
	private void disSaveOpInUpBsLpnStockMsdStat(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		// Written after any nested unpack or THC-out, which skip their own status writes because
		// of the oven flag.
		in.setObject("msd_stat", 2);
		in.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));
		masterDaoHelper.updateTable("bs_lpn_stock", in);
		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "m");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
		logRow.setObject("doc_code", bsLpnStock.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);
	}

	/**
	 * 干燥柜上架-元件上架 验证干燥柜上的元件 是否需要拆托
	 * @param params
	 */
	private void disSaveOpInCheckWmsMsdPk(DataRow params) {
		// Before put-in, unpacks an LPN that has no wms_msd_pk row and ends a THC binding when one
		// exists. It runs those check/save pairs on a copy of params, with "oven" set during each
		// save.
		DataRow row = params.getObject("row",DataRow.class);
		Boolean aBoolean = row.getObject("wms_msd_pk_boolean",Boolean.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		// lpn_id is set before copying, so the nested checks find the LPN by id and rebuild
		// lpn_qrcode themselves.
		params.setString("lpn_id",bsLpnStock.getString("lpn_id"));
		DataRow temp = new DataRowImpl();
		// The nested checks put their own row into the copy, so this flow's row keeps its flags
		// and stock data.
		temp.addAll(params);
		//拆托
		if (!aBoolean) {
			//检测是否需要拆托信息
			this.disposeCheckUnpackLpn(temp);
			//新增拆托流程，需要拆托时进行拆托
			temp.setObject("oven","y");
			// With "oven" set, the nested save skips its msd_stat write; the key is removed after
			// each save.
			this.disposeSaveUnpackLpn(temp);
			temp.remove("oven");
		}
		//货位出库
		Boolean bBoolean = row.getObject("wms_msd_hw_boolean",Boolean.class);
		// The hw flag was read at check time, before any nested unpack ran.
		if (bBoolean) {
			this.disposeCheckThcOutLpn(temp);
			//新增出库流程，需要出库时进行出库
			temp.setObject("oven","y");
			this.disposeSaveLpnThcOut(temp);
			temp.remove("oven");
		}
	}

	/**
	 * 防潮柜下架-获取防潮包装盒信息
	 * @param params
	 */
	private void disCkAqLpnDsBox(DataRow params) {
		// The box limits are found through the box code stored in the LPN's hk row, not from the
		// request.
		DataRow row = params.getObject("row",DataRow.class);
		DataRow wmsMsdHk = row.getObject("wms_msd_hk_hd",DataRow.class);
		String sql = "select msd_bx_te,msd_bx_te_l,msd_bx_te_h \n" +
					"from vi_bs_dev_bx where org_code=:org_code  and msd_bx_code=:msd_bx_code";
		DataRow dataRow = masterDaoHelper.selectOne(sql, wmsMsdHk);
		if (null == dataRow ) {
			throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
					messageHelper.get("column.msd_bx_code"),wmsMsdHk.getObject("msd_bx_code"),params.getObject("org_code")));
		}
		row.setObject("ds_box_hd", dataRow);
	}

	/**
	 * 防潮柜下架-校验下架是否超时
	 * @param params
	 */
	private void disposeCkAqLpnWmsmsdHkBtime(DataRow params) {
		// Compares the time in the box since hk.btime with msd_be_tm hours. When the stay is
		// shorter, the remaining time is shown and the client must confirm through
		// affirm_quality_is_ok, unless is_pc_skll is present and non-empty.
		DataRow row = params.getObject("row",DataRow.class);
		DataRow wmsMsdHk = row.getObject("wms_msd_hk_hd",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow dsHk = row.getObject("ds_hk_hd",DataRow.class);

		BigDecimal msdBeTm = dsHk.getNumeric("msd_be_tm");
		// Hours to milliseconds, so msd_be_tm 24 gives 86,400,000.
		long msdBeTmTime = NumberUtils.multiply(msdBeTm, 3600000).longValue();
		Date btime = wmsMsdHk.getDate("btime");
		Date currentDate = masterDaoHelper.getServerDateTime();
		BsUtils.getDayHourMinSecCompare(row, btime, currentDate);
		DataRow minRow = row.getObject("min_row",DataRow.class);
		long min = minRow.getLong("min");
		long sec = minRow.getLong("sec");
		// Elapsed ms rebuilt from min and sec in min_row, which BsUtils.getDayHourMinSecCompare
		// writes into row.
		long useTime = min * 60 * 1000 + sec *1000;
		if (useTime < msdBeTmTime) {
			// 时 分 秒 毫秒
			long dayConds=24*60*60*1000L;
			long hourConds=60*60*1000L;
			long minConds=60*1000L;
			long secConds=1000L;
			long time = msdBeTmTime - useTime;
			// The remaining ms is split into hours, minutes and seconds within one day; for
			// example 5,025,000 ms gives 01:23:45.
			long hour1 = time%dayConds/hourConds;
			long min1 = (time%dayConds)%hourConds/minConds;
			long sec1 = (time%dayConds)%hourConds%minConds/secConds;
			String errorMsg = messageHelper.getAsFormat("wms.msg.0361", bsLpnStock.getObject("lpn"),
					toTwoNumString(hour1)+":"+ toTwoNumString(min1)+":"+ toTwoNumString(sec1));
			if (params.existsAndNotEmpty("is_pc_skll")) {
				return;
			}
			// Sending affirm_quality_is_ok with any value except "n" passes the check.
			if (params.notExistsOrIsEmpty("affirm_quality_is_ok")||"n".equals(params.getString("affirm_quality_is_ok"))) {
				throw new ClientConfirmException("affirm_quality_is_ok",errorMsg);
			}
		}
	}

	/**
	 *  数字不足两位时前补0
	 * @param srcNum
	 */
	private String toTwoNumString(long srcNum){
		String temp = srcNum+"";
		// Pads a single digit with 0, e.g. 5 becomes 05; values of two or more characters are
		// kept.
		return temp.length()>=2?temp:"0"+temp;
	}

	/**
	 * 防潮柜下架-验证防潮包装盒对应的干燥时间信息
	 * @param params
	 */
	private void disCkAqLpnDsHk(DataRow params){
		// Looks up the bs_msd_be row for the material's size and level and the box's current
		// msd_bx_te. If it is missing, the error lists all four keys; if it is invalid,
		// wms.msg.0356 is thrown. The row is stored under ds_hk_hd as a single row, whereas the
		// put-in check stores a table under the same key.
		DataRow row = params.getObject("row",DataRow.class);
		DataRow msdHd = row.getObject("msd_hda",DataRow.class);
		DataRow dsBox = row.getObject("ds_box_hd",DataRow.class);
		BigDecimal msdBxTe = dsBox.getNumeric("msd_bx_te");
		DataRow in = new DataRowImpl();
		in.setObject("org_code", msdHd.getObject("org_code"));
		in.setObject("msd_si_code", msdHd.getObject("msd_si_code"));
		in.setObject("msd_lv_code", msdHd.getObject("msd_lv_code"));
		in.setObject("msd_bx_te", msdBxTe);
		String s = "select msd_be_tm,is_valid from bs_msd_be \n" +
					"where org_code=:org_code and msd_si_code=:msd_si_code and msd_lv_code=:msd_lv_code and msd_bx_te =:msd_bx_te ";
		DataRow dataRow = masterDaoHelper.selectOne(s, in);
		if (null == dataRow) {
			String errorMsg =
					messageHelper.getAsFormat("common.multi.column.undefined", checkHelper.getColumnNameAndValue(in, new String[]{"org_code","msd_si_code","msd_lv_code","msd_bx_te"}));
			throw new BusinessException(errorMsg);
		}
		if("n".equals(dataRow.getString("is_valid"))) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0356", msdHd.getObject("msd_lv_code"), msdHd.getObject("msd_si_code")));
		}
		row.setObject("ds_hk_hd",dataRow);
	}

	/**
	 * 防潮柜下架-检测该元件是否已经确认
	 * @param params
	 */
	private void disposeCkAqLpnWmsMsdHk(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		String s = "select qc_cfm_date,lpn_id,org_code,msd_bx_code,is_qc_cfm,qc_cfm_by,btime from wms_msd_hk where org_code =:org_code and lpn_id =:lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(s, bsLpnStock);
		// No hk row means the LPN is not in a box, and the error names its msd_stat. A row that is
		// already confirmed is refused with the confirmation date and user.
		if (null == dataRow) {
			String paramLpn = messageHelper.get("column.lpn");
			String lpnQrcode = params.getString("lpn_qrcode");
			String paramMsdStat = messageHelper.get("column.msd_stat");
			int msdStat = bsLpnStock.getInt("msd_stat");
			String value = columnMapHelper.getColumnValueName("msd_stat",msdStat);
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", paramLpn, lpnQrcode, paramMsdStat, value);
			throw new BusinessException(message);
		}
		if ("y".equals(dataRow.getString("is_qc_cfm"))){
			String lpnQrcode = params.getString("lpn_qrcode");
			String qcCfmBy = dataRow.getString("qc_cfm_by");
			Date qcCfmDate = dataRow.getDate("qc_cfm_date");
			String value = formatHelper.formatDateTime(qcCfmDate);
			String message = messageHelper.getAsFormat("wms.msg.0360", lpnQrcode, value, qcCfmBy);
			throw new BusinessException(message);
		}
		row.setObject("wms_msd_hk_hd",dataRow);
	}

	/**
	 * 防潮柜下架-下架时新增BS日志
	 * @param params
	 */
	private void disSaveAqLpnAddBsLog(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsLpnStock.getObject("org_code"));
		bsLogDto.getBody().setObject("evt_code", "EVT_WMS00054");
		bsLogDto.getBody().setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", bsLpnStock.getObject("lpn"));
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * 软烧拷分容后-元件确认-更新防潮柜元件信息
	 * @param params
	 */
	private void affirmQuaLityLpnUpWmsMsdHk(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow dataRow = row.getObject("wms_msd_hk_hd",DataRow.class);
		DataRow upRow = new DataRowImpl();
		upRow.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
		upRow.setObject("old_org_code", bsLpnStock.getObject("org_code"));
		// The old is_qc_cfm, qc_cfm_by and qc_cfm_date come from the hk row in the check's row and
		// are paired with the new values for updateTable.
		upRow.setObject("old_is_qc_cfm",dataRow.getObject("is_qc_cfm"));
		upRow.setObject("is_qc_cfm", "y");
		upRow.setObject("old_qc_cfm_by",dataRow.getObject("qc_cfm_by"));
		upRow.setObject("qc_cfm_by", requestHelper.getUser().getUserCode());
		upRow.setObject("old_qc_cfm_date", dataRow.getObject("qc_cfm_date"));
		upRow.setObject("qc_cfm_date", serverDateTime);
		masterDaoHelper.updateTable("wms_msd_hk", upRow);
	}

	/**
	 * 软烧拷分容后-元件确认-新增MSD盘点单
	 * @param params
	 */
	private void affirmQuaLityLpnAddWmsMsdPd(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow in = new DataRowImpl();
		in.setObject("msd_pd_id", uuidHelper.next());
		in.setObject("org_code", bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		in.setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		in.setObject("btime", serverDateTime);
		// Type 8 marks the quality confirmation; utime is 0.
		in.setObject("msd_opt_type", 8);
		in.setObject("utime", 0);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		masterDaoHelper.insertTable("wms_msd_pd", in);
	}

	/**
	 * SOP调查-防潮柜下架-检测干燥时间
	 * @param params
	 */
	private void disCkPoScanLpnWmsmsdHkBtime(DataRow params){
		// Same elapsed and remaining calculation as the confirm check, but a stay shorter than
		// msd_be_tm throws wms.msg.0394 with the remaining HH:mm:ss, with no confirmation offered.
		DataRow row = params.getObject("row",DataRow.class);
		DataRow wmsMsdHk = row.getObject("wms_msd_hk_hd",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow dsHk = row.getObject("ds_hk_hd",DataRow.class);
		BigDecimal msdBeTm = dsHk.getNumeric("msd_be_tm");
		long msdBeTmTime = NumberUtils.multiply(msdBeTm, 3600000).longValue();
		Date btime = wmsMsdHk.getDate("btime");
		Date currentDate = masterDaoHelper.getServerDateTime();
		BsUtils.getDayHourMinSecCompare(row, btime, currentDate);
		DataRow minRow = row.getObject("min_row",DataRow.class);
		long min = minRow.getLong("min");
		long sec = minRow.getLong("sec");
		long useTime = min * 60 * 1000 + sec *1000;
		if (useTime < msdBeTmTime) {
			// 时 分 秒 毫秒
			long dayConds=24*60*60*1000L;
			long hourConds=60*60*1000L;
			long minConds=60*1000L;
			long secConds=1000L;
			long time = msdBeTmTime - useTime;
			long hour1 = time%dayConds/hourConds;
			long min1 = (time%dayConds)%hourConds/minConds;
			long sec1 = (time%dayConds)%hourConds%minConds/secConds;
			String errorMsg = messageHelper.getAsFormat("wms.msg.0394", bsLpnStock.getObject("lpn"),
					toTwoNumString(hour1)+":"+ toTwoNumString(min1)+":"+ toTwoNumString(sec1));
			throw new BusinessException(errorMsg);
		}
	}

	/**
	 * SOP调查-防潮柜下架-根据策略检查是否需要拷分容
	 * @param params
	 */
	private void disCkPoScanLpnStrategy(DataRow params){
		DataRow row = params.getObject("row", DataRow.class);
		int bsp077 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp077", true);
		// Organisation parameter bsp077 = 2 drops the quality-confirm requirement; otherwise an hk
		// row with is_qc_cfm "n" blocks packet-out.
		if (2 == bsp077) {
			return;
		}
		DataRow wmsMsdHk = row.getObject("wms_msd_hk_hd",DataRow.class);
		if ("n".equals(wmsMsdHk.getString("is_qc_cfm"))) {
			String lpnQrcode = params.getString("lpn_qrcode");
			String message = messageHelper.getAsFormat("wms.msg.0362", messageHelper.getColumn("lpn"), lpnQrcode);
			throw new BusinessException(message);
		}
	}

	/**
	 * 外出验证此元件是否可以执行外出操作
	 * @param params
	 */
	private void disCkPacketOutScanLpnWmsMsdHk(DataRow params){
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		String s = "select lpn_id,org_code,msd_bx_code,is_qc_cfm,qc_cfm_by,btime from wms_msd_hk where org_code =:org_code and lpn_id =:lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(s, bsLpnStock);
		// Packet-out and bake cancel both need the LPN to be in a box; without that, the message
		// shows the name of its current msd_stat.
		if (null == dataRow) {
			String paramLpn = messageHelper.get("column.lpn");
			String lpnQrcode = params.getString("lpn_qrcode");
			String paramMsdStat = messageHelper.get("column.msd_stat");
			int msdStat = bsLpnStock.getInt("msd_stat");
			String value = columnMapHelper.getColumnValueName("msd_stat",msdStat);
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", paramLpn, lpnQrcode, paramMsdStat, value);
			throw new BusinessException(message);
		}
		row.setObject("wms_msd_hk_hd",dataRow);
	}

	/**
	 * 外出验证元件是否需要确认
	 * @param params
	 * @param row
	 */
	private void getDisposeSavePacketOutLpnWmsMsdHk(DataRow params,DataRow row){
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("model_code","wms_msd_hk");
		in.setObject("org_code",bsLpnStock.getObject("org_code"));
		in.setObject("lpn_id",bsLpnStock.getObject("lpn_id"));
		in.setLong("check_type",9);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("wms_msd_hk_hd",dataRow);
	}

	/**
	 * 防潮柜外出-外出时新增BS日志
	 * @param params
	 */
	private void disSpOutLpnAddBsLog(DataRow params,DataRow row){
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setObject("org_code", bsLpnStock.getObject("org_code"));
		// Logs EVT_WMS00011 with msd_stat 3, the same event the repack save logs.
		bsLogDto.getBody().setObject("evt_code", "EVT_WMS00011");
		bsLogDto.getBody().setObject("mtrl_code", bsLpnStock.getObject("mtrl_code"));
		bsLogDto.getBody().setObject("lpn_id", bsLpnStock.getObject("lpn_id"));
		bsLogDto.getBody().setObject("lpn", bsLpnStock.getObject("lpn"));
		DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
		otherBsLogRow.setObject("old_msd_stat", bsLpnStock.getObject("msd_stat"));
		otherBsLogRow.setObject("msd_stat", 3);
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * LPN出库-更新插入MSD明细数据
	 *
	 * @param inParam
	 * @param row
	 */
	private void disSpOutLpnAddWmsMsdPd(DataRow inParam, DataRow row) {
		DataRow bs_lpn_stock_hd = row.getObject("bs_lpn_stock_hd",DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();

		DataRow in = new DataRowImpl();
		in.setObject("msd_pd_id", uuidHelper.next());
		in.setObject("org_code", bs_lpn_stock_hd.getObject("org_code"));
		in.setObject("lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));
		in.setObject("mtrl_code", bs_lpn_stock_hd.getObject("mtrl_code"));
		in.setObject("btime", serverDateTime);// 开始时间等于当前时间
		in.setObject("msd_opt_type", 4);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		// Type 4 marks packet-out. The box code comes from adevCode, which
		// disSpOutLpnUpBsDevDelTables sets, so that method must run first.
		in.setObject("msd_bx_code", row.getObject("adevCode"));

		// 回写 utime 耗时(分钟) = 当前时间 - wms_msd_hk的 btime
		DataRow wms_msd_hk_hd = row.getObject("wms_msd_hk_hd",DataRow.class);
		Date btime = wms_msd_hk_hd.getDate("btime");
		// 计算天时分秒的间隔
		BsUtils.getDayHourMinSecCompare(row, btime, serverDateTime);
		DataRow min_row = row.getObject("min_row",DataRow.class);
		long min = min_row.getLong("min");
		long sec = min_row.getLong("sec");
		BigDecimal bd = null;
		if(0L == sec){
			bd = new BigDecimal(min);
		}else {
			bd = NumberUtils.add(NumberUtils.divide(BigDecimal.valueOf(sec), 60),min);
		}
		// utime is the stay in the box in minutes, min plus sec/60 rounded HALF_UP to two
		// decimals; for example min 90 and sec 0 give 90.00.
		BigDecimal bigDecimal = bd.setScale(2, RoundingMode.HALF_UP);
		in.setObject("utime", bigDecimal);

		masterDaoHelper.insertTable("wms_msd_pd", in);
	}

	/**
	 * LPN出库- 更新BS_DEV的设备状态，删除MSD相关表
	 *
	 * @param inParam
	 * @param row
	 */
	private void disSpOutLpnUpBsDevDelTables(DataRow inParam, DataRow row) {
		DataRow bs_lpn_stock_hd = row.getObject("bs_lpn_stock_hd",DataRow.class) ;
		DataRow dataRow = row.getObject("wms_msd_hk_hd",DataRow.class);
		String msdBxCode = dataRow.getString("msd_bx_code");
		// Kept in row for disSpOutLpnAddWmsMsdPd, which records the box the LPN left.
		row.setObject("adevCode",msdBxCode);

		// 删除wms_msd_pk表
		DataRow delPk = new DataRowImpl();
		delPk.setObject("old_org_id", bs_lpn_stock_hd.getObject("org_code"));
		delPk.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));

		// 删除wms_msd_hw表
		DataRow delHw = new DataRowImpl();
		delHw.setObject("old_org_id", bs_lpn_stock_hd.getObject("org_code"));
		delHw.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));

		// 删除wms_msd_hk
		DataRow delHk = new DataRowImpl();
		delHk.setObject("old_org_id", bs_lpn_stock_hd.getObject("org_code"));
		delHk.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));

		// 删除wms_msd_rd
		DataRow delRd = new DataRowImpl();
		delRd.setObject("old_org_id", bs_lpn_stock_hd.getObject("org_code"));
		delRd.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));


		// The pk, hw and rd rows are deleted only when the check found them. The hk row is deleted
		// in every case, since the check required it.
		Boolean aBoolean = row.getObject("wms_msd_pk_boolean",Boolean.class);
		 if(aBoolean){
			 masterDaoHelper.deleteTable("wms_msd_pk", delPk);
		 }

		 Boolean bBoolean = row.getObject("wms_msd_hw_boolean",Boolean.class);
		 if(bBoolean){
			 masterDaoHelper.deleteTable("wms_msd_hw", delHw);
		 }
			Boolean dBoolean = row.getObject("wms_msd_rd_boolean",Boolean.class);
			 if(dBoolean){
				 masterDaoHelper.deleteTable("wms_msd_rd", delRd);
			 }
		masterDaoHelper.deleteTable("wms_msd_hk", delHk);



		// Runs after the hk delete, using the hk row's org_code and msd_bx_code, so only other
		// LPNs in the same box count.
		String sql = "select 1 from wms_msd_hk where org_code =:org_code and msd_bx_code =:msd_bx_code ";
		Boolean cBoolean = masterDaoHelper.hasData(sql, dataRow);
		if(!cBoolean){
			// 同一个工厂下,msd_bx_code(主键dev表code)没有正在使用的箱子了;更新dev的状态
			DataRow devHd = row.getObject("bs_dev_hd",DataRow.class);
			DataRow upDev = new DataRowImpl();
			upDev.setObject("old_org_code", inParam.getObject("org_code"));
			upDev.setObject("old_dev_code", devHd.getObject("dev_code"));
			// A box left empty has its device set to dev_stat 2; box put-in sets it back to 1.
			upDev.setObject("dev_stat",2);
			upDev.setObject("old_dev_stat", devHd.getInt("dev_stat"));
			masterDaoHelper.updateTable("bs_dev", upDev);
			// 记入日志
			DataRow logRow = DataRowImpl.create();
			logRow.setObject("log_type", "m");
			logRow.setObject("log_data",
					CoreUtils.objectToJsonBytes(upDev));
			logRow.setObject("doc_code", devHd.getObject("dev_code"));
			masterDaoHelper.insertImsLog(logRow);
		}
	}

	/**
	 * LPN出库- 更新LPN库存表的msd状态
	 *
	 * @param inParam
	 * @param row
	 */
	private void disSpOutLpnStockMsdStat(DataRow inParam, DataRow row) {
		// Status write for packet-out, logged to IMS with the LPN as doc_code.
		DataRow bs_lpn_stock_hd = row.getObject("bs_lpn_stock_hd",DataRow.class);

		DataRow in = new DataRowImpl();
		in.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));
		in.setObject("msd_stat", 3);
		in.setObject("old_msd_stat", bs_lpn_stock_hd.getObject("msd_stat"));
		masterDaoHelper.updateTable("bs_lpn_stock", in);

		// 记入日志
		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "m");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
		logRow.setObject("doc_code", bs_lpn_stock_hd.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);
	}

	/**
	 * 根据wms_msd_hk 的btime 判断LPN是否到可解除时间
	 *
	 * @param inParam
	 */
	private void disCkBcScanLpnWmsmsdHkBtime(DataRow inParam) {
		// 弹窗确认后再次调用时清除标记直接返回
		 if(inParam.existsAndNotEmpty("bake_cancel_pop_up")){
		 	// bake_cancel_pop_up is a one-shot marker: a repeated call carrying it skips the time
		 	// test and clears the marker.
		 	inParam.remove("bake_cancel_pop_up");
		 	return;
		 }

		DataRow row = inParam.getObject("row",DataRow.class);
		DataRow wms_msd_hk = row.getObject("wms_msd_hk_hd",DataRow.class);
		DataRow bs_lpn_stock_hd = row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow ds_hk_hd = row.getObject("ds_hk_hd",DataRow.class);

		// msd_be_tm 为烘烤所需时长(小时)
		BigDecimal msd_be_tm = ds_hk_hd.getNumeric("msd_be_tm");
		// msd_be_tm hours to milliseconds, so 2 gives 7,200,000.
		long msdBeTmTime = NumberUtils.multiply(msd_be_tm,3600*1000).longValue();// 烘烤所需时长 小时*60*60*1000毫秒
		// 当前时间 - wms_msd_hk.btime < msd_be_tm 就表示没到
		Date btime = wms_msd_hk.getDate("btime");
		Date currentDate = masterDaoHelper.getServerDateTime();

		// 计算天时分秒的间隔
		BsUtils.getDayHourMinSecCompare(row, btime, currentDate);
		DataRow min_row = row.getObject("min_row",DataRow.class);
		long min = min_row.getLong("min");
		long sec = min_row.getLong("sec");
		long useTime = min*60*1000+sec*1000;

		// When the full bake time has passed, the message goes into row and the marker into
		// params; a shorter stay passes without either.
		if(useTime >= msdBeTmTime ){
			String errorMsg = messageHelper.getAsFormat("wms.msg.0368",new Object[]{bs_lpn_stock_hd.getString("lpn")});
			row.setObject("bake_cancel_pop_up_message",errorMsg);
			inParam.setObject("bake_cancel_pop_up","bake_cancel_pop_up");
		}
	}

	/**
	 * LPN出库-更新插入MSD明细数据
	 *
	 * @param inParam
	 */
	private void disSaveBcScanLpnAddWmsMsdPd(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		DataRow bs_lpn_stock_hd = row.getObject("bs_lpn_stock_hd",DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();

		DataRow in = new DataRowImpl();
		in.setObject("msd_pd_id", uuidHelper.next());
		in.setObject("org_code", bs_lpn_stock_hd.getObject("org_code"));
		in.setObject("lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));
		in.setObject("mtrl_code", bs_lpn_stock_hd.getObject("mtrl_code"));
		in.setObject("btime", serverDateTime);// 开始时间等于当前时间
		// Type 9 marks the bake cancel. The box code comes from adevCode, set by
		// disSaveBcScanLpnDelWmsMsdHkOrDev, and utime is the stay in the box rounded HALF_UP.
		in.setObject("msd_opt_type", 9);
		in.setObject("msd_opt_by", requestHelper.getUser().getUserCode());
		in.setObject("msd_bx_code", row.getObject("adevCode"));
		// 回写 utime 耗时(分钟) = 当前时间 - wms_msd_hk的 btime
		DataRow wms_msd_hk_hd = row.getObject("wms_msd_hk_hd",DataRow.class);
		// btime comes from the hk row held in row, which is still there after the table row was
		// deleted.
		Date btime = wms_msd_hk_hd.getDate("btime");

		// 计算天时分秒的间隔
		BsUtils.getDayHourMinSecCompare(row, btime, serverDateTime);
		DataRow min_row = row.getObject("min_row",DataRow.class);
		long min = min_row.getLong("min");
		long sec = min_row.getLong("sec");
		BigDecimal bd = null;
		if(0L == sec){
			bd = new BigDecimal(min);
		}else {
			bd = NumberUtils.add(NumberUtils.divide(BigDecimal.valueOf(sec), 60),min);
		}
		BigDecimal bigDecimal = bd.setScale(2, RoundingMode.HALF_UP);
		in.setObject("utime", bigDecimal);

		masterDaoHelper.insertTable("wms_msd_pd", in);
	}

	/**
	 *
	 * LPN出库, POD出库确认, 扫描仓位需删除已经存在的wms_msd_hk 和给对应设备状态改空闲
	 * @param inParam
	 */
	private void disSaveBcScanLpnDelWmsMsdHkOrDev(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);

		DataRow bs_lpn_stock_hd = row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow dataRow = row.getObject("wms_msd_hk_hd",DataRow.class);
		String msdBxCode = dataRow.getString("msd_bx_code");
		// Kept in row for the type 9 action row, which records the box the LPN left.
		row.setObject("adevCode",msdBxCode);
		DataRow delHk = new DataRowImpl();
		delHk.setObject("old_org_id", bs_lpn_stock_hd.getObject("org_code"));
		delHk.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));
		masterDaoHelper.deleteTable("wms_msd_hk", delHk);

		String sql = "select 1 from wms_msd_hk where org_code =:org_code and msd_bx_code =:msd_bx_code ";
		// Runs after the delete, using the hk row's org_code and msd_bx_code, so a box left empty
		// has its device set to dev_stat 2.
		Boolean aBoolean = masterDaoHelper.hasData(sql, dataRow);
		if(!aBoolean){
			// 同一个工厂下,msd_bx_code(主键dev表code)没有正在使用的箱子了;更新dev的状态
			DataRow devHd = row.getObject("bs_dev_hd",DataRow.class);
			DataRow upDev = new DataRowImpl();
			upDev.setObject("old_org_code", inParam.getObject("org_code"));
			upDev.setObject("old_dev_code", devHd.getObject("dev_code"));
			upDev.setObject("dev_stat",2);
			upDev.setObject("old_dev_stat", devHd.getInt("dev_stat"));
			masterDaoHelper.updateTable("bs_dev", upDev);
			// 记入日志
			DataRow logRow = DataRowImpl.create();
			logRow.setObject("log_type", "m");
			logRow.setObject("log_data",
					CoreUtils.objectToJsonBytes(upDev));
			logRow.setObject("doc_code", devHd.getObject("dev_code"));
			masterDaoHelper.insertImsLog(logRow);
		}
	}

	/**
	 * 	LPN出库, POD出库确认, 扫描仓位需更新LPN的MSD状态
	 * @param inParam
	 */
	private void disSaveBcScanLpnStockMsdStat(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		DataRow bs_lpn_stock_hd = row.getObject("bs_lpn_stock_hd",DataRow.class);

		DataRow in = new DataRowImpl();
		in.setObject("old_lpn_id", bs_lpn_stock_hd.getObject("lpn_id"));
		// Bake cancel sets msd_stat back to 1, the same value the unpack save writes.
		in.setObject("msd_stat", 1);
		in.setObject("old_msd_stat", bs_lpn_stock_hd.getObject("msd_stat"));
		masterDaoHelper.updateTable("bs_lpn_stock", in);

		// 记入日志
		DataRow logRow = DataRowImpl.create();
		logRow.setObject("log_type", "m");
		logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
		logRow.setObject("doc_code", bs_lpn_stock_hd.getObject("lpn"));
		masterDaoHelper.insertImsLog(logRow);
	}

	/**
	 * 复制创建wms_msd_pd
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitAddWmsMsdPd(DataRow inParam) {
		// Copies each source wms_msd_pd row to the destination LPN with a new msd_pd_id, keeping
		// times, types and codes. amtrl_code, when given, replaces the material code.
		DataRow row = inParam.getObject("row",DataRow.class);
		// 如果无数据就 直接退出
		if(row.notExists("wms_msd_pd")){
			return;
		}

		DataTable dts = row.getObject("wms_msd_pd", DataTable.class);
		DataTable adds = new DataTable();

		dts.forEach(wms_msd_hk -> {
			DataRowImpl in = new DataRowImpl();
			adds.add(in);
			in.setObject("msd_pd_id", uuidHelper.next());
			in.setObject("lpn_id", inParam.getObject("adest_lpn_id"));
			in.setObject("org_code", wms_msd_hk.getObject("org_code"));
			in.setObject("mtrl_code", wms_msd_hk.getObject("mtrl_code"));
			if(inParam.existsAndNotEmpty("amtrl_code")){
				in.setObject("mtrl_code", inParam.getObject("amtrl_code"));
			}
			in.setObject("btime", wms_msd_hk.getObject("btime"));
			in.setObject("msd_opt_type", wms_msd_hk.getObject("msd_opt_type"));
			in.setObject("utime", wms_msd_hk.getObject("utime"));
			in.setObject("msd_bx_code", wms_msd_hk.getObject("msd_bx_code"));
			in.setObject("msd_dp_code", wms_msd_hk.getObject("msd_dp_code"));
			in.setObject("msd_opt_by", wms_msd_hk.getObject("msd_opt_by"));
			in.setObject("remark", wms_msd_hk.getObject("remark"));
		});

		// An empty source table inserts nothing.
		if(adds.isNotEmpty()){
			masterDaoHelper.insertTable("wms_msd_pd", adds);
		}
	}

	/**
	 * 复制创建一条wms_msd_hw
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitAddWmsMsdHw(DataRow inParam) {
		// Copies the source hw row to adest_lpn_id with the same btime, so the destination's
		// binding clock starts where the source's did.
		DataRow row = inParam.getObject("row",DataRow.class);
		if(row.existsAndIsNull("wms_msd_hw")){
			return;
		}
		DataRow wms_msd_hk = row.getObject("wms_msd_hw", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("lpn_id", inParam.getObject("adest_lpn_id"));
		in.setObject("org_code", wms_msd_hk.getObject("org_code"));
		in.setObject("mtrl_code", wms_msd_hk.getObject("mtrl_code"));
		if(inParam.existsAndNotEmpty("amtrl_code")){
			in.setObject("mtrl_code", inParam.getObject("amtrl_code"));
		}
		in.setObject("btime", wms_msd_hk.getObject("btime"));
		in.setObject("msd_opt_by", wms_msd_hk.getObject("msd_opt_by"));
		in.setObject("msd_dp_code", wms_msd_hk.getObject("msd_dp_code"));
		masterDaoHelper.insertTable("wms_msd_hw", in);

	}

	/**
	 * 复制创建一条wms_msd_hk
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitAddWmsMsdHk(DataRow inParam) {
		// Copies the box binding and the quality-confirm state, so the destination counts as in
		// the same box with the same confirmation.
		DataRow row = inParam.getObject("row",DataRow.class);
		if(row.existsAndIsNull("wms_msd_hk")){
			return;
		}
		DataRow wms_msd_hk = row.getObject("wms_msd_hk", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("lpn_id", inParam.getObject("adest_lpn_id"));
		in.setObject("org_code", wms_msd_hk.getObject("org_code"));
		in.setObject("mtrl_code", wms_msd_hk.getObject("mtrl_code"));
		if(inParam.existsAndNotEmpty("amtrl_code")){
			in.setObject("mtrl_code", inParam.getObject("amtrl_code"));
		}
		in.setObject("msd_bx_code", wms_msd_hk.getObject("msd_bx_code"));
		in.setObject("btime", wms_msd_hk.getObject("btime"));
		in.setObject("msd_opt_by", wms_msd_hk.getObject("msd_opt_by"));
		in.setObject("is_qc_cfm", wms_msd_hk.getObject("is_qc_cfm"));
		in.setObject("qc_cfm_by", wms_msd_hk.getObject("qc_cfm_by"));
		in.setObject("qc_cfm_date", wms_msd_hk.getObject("qc_cfm_date"));
		in.setObject("remark", wms_msd_hk.getObject("remark"));
		masterDaoHelper.insertTable("wms_msd_hk", in);
	}

	/**
	 * 复制创建一条wms_msd_pk
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitAddWmsMsdPk(DataRow inParam) {
		// Copies the open pk interval with its original btime.
		DataRow row = inParam.getObject("row",DataRow.class);
		if(row.existsAndIsNull("wms_msd_pk")){
			return;
		}
		DataRow wms_msd_pk = row.getObject("wms_msd_pk", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("lpn_id", inParam.getObject("adest_lpn_id"));
		in.setObject("org_code", wms_msd_pk.getObject("org_code"));
		in.setObject("mtrl_code", wms_msd_pk.getObject("mtrl_code"));
		if(inParam.existsAndNotEmpty("amtrl_code")){
			in.setObject("mtrl_code", inParam.getObject("amtrl_code"));
		}
		in.setObject("btime", wms_msd_pk.getObject("btime"));
		in.setObject("msd_opt_by", wms_msd_pk.getObject("msd_opt_by"));
		in.setObject("remark", wms_msd_pk.getObject("remark"));
		masterDaoHelper.insertTable("wms_msd_pk", in);
	}

	/**
	 * 复制创建一条wms_msd_rd
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitAddWmsMsdRd(DataRow inParam) {
		// Copies the stored btm, htm and ktm minutes to the destination LPN.
		DataRow row = inParam.getObject("row",DataRow.class);
		if(row.existsAndIsNull("wms_msd_rd")){
			return;
		}
		DataRow wms_msd_rd = row.getObject("wms_msd_rd", DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("lpn_id", inParam.getObject("adest_lpn_id"));
		in.setObject("org_code", wms_msd_rd.getObject("org_code"));
		in.setObject("mtrl_code", wms_msd_rd.getObject("mtrl_code"));
		if(inParam.existsAndNotEmpty("amtrl_code")){
			in.setObject("mtrl_code", inParam.getObject("amtrl_code"));
		}
		in.setObject("btm", wms_msd_rd.getObject("btm"));
		in.setObject("htm", wms_msd_rd.getObject("htm"));
		in.setObject("ktm", wms_msd_rd.getObject("ktm"));
		in.setObject("remark", wms_msd_rd.getObject("remark"));
		masterDaoHelper.insertTable("wms_msd_rd", in);
	}

	/**
	 * 获取wms_msd_pd数据
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitGetWmsMsdPd(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		// Source rows are selected by asrc_lpn_id alone, without org_code.
		String sql = "select msd_pd_id,lpn_id,org_code,mtrl_code,btime,msd_opt_type,utime,msd_bx_code,msd_dp_code,msd_opt_by,remark from wms_msd_pd where lpn_id =:asrc_lpn_id ";
		DataTable dts = masterDaoHelper.select(sql,inParam);
		row.setObject("wms_msd_pd",dts);
	}

	/**
	 * 获取wms_msd_hw数据
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitGetWmsMsdHw(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		String sql = "select lpn_id,org_code,mtrl_code,btime,msd_opt_by,msd_dp_code from wms_msd_hw where lpn_id =:asrc_lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		// null is stored when the source has no row, and the matching add method skips that table.
		if(null == dataRow){
			row.setObject("wms_msd_hw",null);
			return;
		}
		row.setObject("wms_msd_hw",dataRow);
	}

	/**
	 * 获取wms_msd_hk数据
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitGetWmsMsdHk(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		String sql = "select lpn_id,org_code,mtrl_code,msd_bx_code,btime, msd_opt_by,is_qc_cfm,qc_cfm_by,qc_cfm_date,remark  from wms_msd_hk where lpn_id =:asrc_lpn_id";
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		// null when missing, so wmsCopMsdRdForSplitAddWmsMsdHk skips the hk copy.
		if(null == dataRow){
			row.setObject("wms_msd_hk",null);
			return;
		}
		row.setObject("wms_msd_hk",dataRow);
	}

	/**
	 * 获取wms_msd_pk数据
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitGetWmsMsdPk(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		String sql = "select lpn_id,org_code,mtrl_code,btime ,msd_opt_by ,remark from wms_msd_pk where lpn_id =:asrc_lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		// null when missing, so wmsCopMsdRdForSplitAddWmsMsdPk skips the pk copy.
		if(null == dataRow){
			row.setObject("wms_msd_pk",null);
			return;
		}
		row.setObject("wms_msd_pk",dataRow);
	}

	/**
	 * 获取wms_msd_rd数据
	 *
	 * @param inParam
	 */
	private void wmsCopMsdRdForSplitGetWmsMsdRd(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		String sql = "select lpn_id,org_code,mtrl_code,btm,htm,ktm,remark from wms_msd_rd where lpn_id =:asrc_lpn_id ";
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		// null when missing, so wmsCopMsdRdForSplitAddWmsMsdRd skips the rd copy.
		if(null == dataRow){
			row.setObject("wms_msd_rd",null);
			return;
		}
		row.setObject("wms_msd_rd",dataRow);
	}

	/**
	 * Requires the source id, destination id and destination LPN. row is created only when absent,
	 * so a row filled by checkWmsCopMsdRecordForSplit is kept for the copy.
	 */
	private void wmsCopMsdRdForSplitInParam(DataRow inParam) {

		//1.必须参数
		checkHelper.checkParams(inParam,new String[]{"asrc_lpn_id","adest_lpn_id","adest_lpn"},3L);
		
		//2.如果参数row不存在或者为空则创建一个行对象 row并放入inparam
		if(inParam.notExistsOrIsEmpty("row")){
			DataRow row = new DataRowImpl();
			inParam.setObject("row", row);
		}
	}

	/*
	 * 获取物料过期时长(a_get_over_flg为'y'时只收集已过期的标签)
	 * 输出参数：
	 * msd_over_due_data_set_list(物料过期集合：包含
	 * lpn,lpn_id,mtrl_code,msd_ex_rtm(过期时间),msd_bl_times(已用时间))
	 */
	private void wmsGetMsdOdLpnCirculation(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		DataTable dsLv = row.getObject("ds_lv_hd", DataTable.class);
		DataTable dsRd = row.getObject("ds_rd_hd", DataTable.class);
		DataTable dts =new DataTable();
		row.setObject("msd_over_due_data_set_list", dts);
		// Pairs each level row with each rd row of the same material and evaluates each pair, so
		// an rd row is checked once for every level row of its material.
		for(int i=0;i<dsLv.size();i++){
			DataRow dsLvDt = dsLv.get(i);
			String mtrlCodeLv = dsLvDt.getString("mtrl_code");
			for(int j=0;j<dsRd.size();j++){
				DataRow dsRdDt = dsRd.get(j);
				String mtrlCodeRd = dsRdDt.getString("mtrl_code");
				if(mtrlCodeLv.equals(mtrlCodeRd)){
					msdOverDueDataSetTime(inParam, row, dsLvDt, dsRdDt, dts);
				}
				
			}
		}
	}

	/**
	 * t1 is the stored minutes as seconds, and t2, t3 and t4 are the open pk, hk and hw intervals
	 * in seconds for this LPN. t = t1 + t2 - t3 - t4. When a_get_over_flg is "y", the LPN is
	 * listed if t exceeds the limit or, failing that, if the bsp009 day test fires; without the
	 * flag every LPN is listed.
	 */
	private void msdOverDueDataSetTime(DataRow inParam, DataRow row, DataRow dsLvDt, DataRow dsRdDt, DataTable dts) {
		// bsp009 is a day limit, looked at only when the total limit is not exceeded and it is
		// above zero.
		int bsp009 =bsOrgPrmService.getInt(inParam.getString("aorg_code"), "bsp009",true);
		/*
		 * 以下的t1,t2,t3,t4都是秒数(毫秒除以1000等于秒，秒除以60等于分钟)
		 * t1:(btm - htm - ktm) * 60  已用时间
		 * t2:pk的当前服务器时间 减去 btime（pack时间） 等于 已用时间
		 * t3: hk的当前服务器时间 减去 btime(hk时间) 等于 已用时间
		 * t4:hw的当前服务器时间 减去 btime（hw时间） 等于 已用时间
		 * t: t1 + t2-t3-t4 等于 总时间有效期
		 * */
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		String aLpnId = dsRdDt.getString("lpn_id");
		
		
		
		BigDecimal btm = dsRdDt.getNumeric("btm");
		BigDecimal htm = dsRdDt.getNumeric("htm");
		BigDecimal ktm = dsRdDt.getNumeric("ktm");

		
		// Example: btm 600, htm 0, ktm 0 give t1 = 36,000 seconds.
		BigDecimal t1 = NumberUtils.multiply(NumberUtils.subtract(NumberUtils.subtract(btm, htm), ktm), 60); 
		
		BigDecimal t2 = msdOverDueDataSetTimet(row, aLpnId, serverDateTime,"ds_pk_hd");
		BigDecimal t3 = msdOverDueDataSetTimet(row, aLpnId, serverDateTime,"ds_hk_hd");
		BigDecimal t4 = msdOverDueDataSetTimet(row, aLpnId, serverDateTime,"ds_hw_hd");

		

		// Continuing the example: a pk opened 1,800 s ago with no hk or hw gives t = 37,800
		// seconds.
		BigDecimal t = NumberUtils.subtract(NumberUtils.subtract(NumberUtils.add(t1, t2), t3), t4);
		
		if("y".equals(inParam.getString("a_get_over_flg"))){
			//根据开关查询物料过期总时长
			BigDecimal msdExRtm = dsLvDt.getNumeric("msd_ex_rtm");
			// The query already returns msd_ex_rtm in minutes (hours × 60); × 60 again gives
			// seconds. A 10-hour level gives 600 and then 36,000, so t = 37,800 is over.
			msdExRtm=NumberUtils.multiply(msdExRtm, 60);

			if(NumberUtils.greater(t, msdExRtm)){
				msdOverDueDataSetTimeAddDsRd(inParam, dsRdDt, dsLvDt, dts, row, t);
			}else{
				if(bsp009>0){
					// tw is the THC-bound minutes as seconds plus the open pk interval; dividing
					// by 60, 60 and 24 gives days. For example htm 2,880 and no pk interval give 2
					// days, which is over a bsp009 of 1.
					BigDecimal tw = NumberUtils.add(NumberUtils.multiply(dsRdDt.getNumeric("htm"), 60), t2);
					if(NumberUtils.greater(NumberUtils.divide(NumberUtils.divide(NumberUtils.divide(tw, 60), 60), 24),
							bsp009))
						msdOverDueDataSetTimeAddDsRd(inParam, dsRdDt, dsLvDt, dts, row, t);
				}
			}
		}else{
			// Without the flag, every LPN with a matching level is listed with its used time.
			msdOverDueDataSetTimeAddDsRd(inParam, dsRdDt, dsLvDt, dts, row, t);
		}
	}

	private void msdOverDueDataSetTimeAddDsRd(DataRow inParam, DataRow dsRdDt, DataRow dsLvDt, DataTable dts, DataRow row, BigDecimal t) {
		//获取所属LPN单号
		DataRow in =new DataRowImpl();
		in.setObject("model_code","bs_lpn_stock");			
		in.setObject("org_code",inParam.getObject("aorg_code"));
		in.setObject("lpn_id",dsRdDt.getObject("lpn_id"));
		in.setLong("check_type",9L);				
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("bs_lpn_stock_hd", dataRow);
		
		// Seconds back to minutes, so 37,800 becomes msd_bl_times 630.00, listed next to
		// msd_ex_rtm 600 in the same unit.
		t=NumberUtils.divide(t, 60);
		DataRowImpl in1=new DataRowImpl();
		in1.setObject("lpn_id",dsRdDt.getObject("lpn_id"));
		in1.setObject("lpn",dataRow.getObject("lpn"));
		in1.setObject("mtrl_code",dsRdDt.getObject("mtrl_code"));
		in1.setObject("msd_ex_rtm",dsLvDt.getNumeric("msd_ex_rtm"));
		in1.setObject("msd_bl_times",t.setScale(2, RoundingMode.HALF_UP));
		dts.add(in1);
	}

	/**
	 * Returns the seconds since btime of the first row in the named table whose lpn_id matches, or
	 * zero when the table is null or has no match.
	 */
	private BigDecimal msdOverDueDataSetTimet(DataRow row, String aLpnId, Date serverDateTime, String src) {
		if(row.existsAndNotNull(src)){
			DataTable dsPk = row.getObject(src, DataTable.class);
			for(int i=0;i<dsPk.size();i++){
				DataRow dsPkDt = dsPk.get(i);
				String lpnId = dsPkDt.getString("lpn_id");
				if(lpnId.equals(aLpnId)){
					BigDecimal t1=NumberUtils.divide(BigDecimal.valueOf(serverDateTime.getTime()-dsPkDt.getDate("btime").getTime()), 1000);
					return t1;
				}
			}
			return BigDecimal.ZERO;
		}else{
			return BigDecimal.ZERO;
		}
		
	}

	private void wmsGetMsdOdLpnDsRd(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		// Only rd rows whose LPN still exists in bs_lpn_stock are considered; amtrl_codes is bound
		// to the IN list.
		String sql="select lpn_id,mtrl_code,btm ,htm,ktm from wms_msd_rd a where org_code=:aorg_code and mtrl_code in (:amtrl_codes) "
				+ "and exists(select 1 from bs_lpn_stock x where a.lpn_id=x.lpn_id )";
		DataTable dsRd = masterDaoHelper.select(sql, inParam);
		// An empty result is stored as null, which wmsGetMsdOverDueLpnDataSet tests in order to
		// return an empty table.
		if(dsRd.isEmpty()){
			row.setObject("ds_rd_hd",null);
			return;
		}
		row.setObject("ds_rd_hd",dsRd);
				
	}

	private void wmsGetMsdOdLpnDsHw(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		String sql="select lpn_id,btime  from wms_msd_hw where org_code=:aorg_code and mtrl_code in (:amtrl_codes)";
		DataTable dsHw = masterDaoHelper.select(sql, inParam);
		// null when empty, which msdOverDueDataSetTimet treats as no open binding.
		if(dsHw.isEmpty()){
			row.setObject("ds_hw_hd",null);
			return;
		}
		row.setObject("ds_hw_hd",dsHw);
		
	}

	private void wmsGetMsdOdLpnDsHk(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);	
		String sql="select lpn_id,btime from wms_msd_hk where org_code=:aorg_code and mtrl_code in (:amtrl_codes)";
		DataTable dsHk=masterDaoHelper.select(sql, inParam);
		// null when empty, which msdOverDueDataSetTimet treats as no box stay.
		if(dsHk.isEmpty()){
			row.setObject("ds_hk_hd",null);
			return;
		}
		row.setObject("ds_hk_hd",dsHk);
		
	}

	private void wmsGetMsdOdLpnDsPk(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		String sql ="select lpn_id,btime from wms_msd_pk where org_code=:aorg_code and mtrl_code in (:amtrl_codes)";
		DataTable dsPk = masterDaoHelper.select(sql, inParam);
		// null when empty, which msdOverDueDataSetTimet treats as no open pk interval.
		if(dsPk.isEmpty()){
			row.setObject("ds_pk_hd",null);
			return;
		}
		row.setObject("ds_pk_hd",dsPk);
			
	}

	private void wmsGetMsdOdLpnDsLv(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		// msd_ex_rtm is returned already multiplied by 60, the minutes form of the hours used
		// elsewhere, and only levels with is_valid 'y' are included.
		String sql = "select y.mtrl_code,z.msd_ex_rtm * 60 msd_ex_rtm from bs_mtrl_msd y \n"
				+ " inner join bs_msd_lv z on y.org_code=z.org_code and y.msd_lv_code=z.msd_lv_code \n"
				+ " where y.org_code=:aorg_code and y.mtrl_code in (:amtrl_codes) and z.is_valid='y' ";
		DataTable dsLv = masterDaoHelper.select(sql, inParam);
		if(dsLv.isEmpty()){
			row.setObject("ds_lv_hd",null);
			return;
		}
		row.setObject("ds_lv_hd",dsLv);
	}

	//检测必须参数
	private void wmsGetMsdOdLpnParam(DataRow inParam) {
		// aorg_code, amtrl_codes and a_get_over_flg are required.
		checkHelper.checkDataRow(inParam,new String[]{"aorg_code","amtrl_codes","a_get_over_flg"},3L);
		
	}

	/**
	 * Applies the bsp009 day limit to time bound to a THC display: the stored htm minutes plus,
	 * while a binding is open, the minutes since hw.btime. Example: htm 2,880 with no open binding
	 * is 2 days, which is over bsp009 = 1 and throws wms.msg.0375.
	 */
	private void wmsCkLpnIsMsdOverDueBsp009(DataRow inParam) {
		//是否过期获取:物料工控参数（bsp009）>0  按天数检测过期
		// 以下的时间结果都是以分钟为单位
		DataRow row = inParam.getObject("row",DataRow.class);
		
		
		long minConds = 60000L;
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		DataRow dsRd = row.getObject("ds_rd_hd",DataRow.class);
		BigDecimal htm = dsRd.getNumeric("htm");
		// Nothing is checked when no THC time was ever recorded and no binding is open.
		if(NumberUtils.greater(htm,BigDecimal.ZERO) || row.existsAndNotNull("ds_hw_hd")){
			int bsp009 =bsOrgPrmService.getInt(inParam.getString("aorg_code"), "bsp009",true);
			// A bsp009 of zero or less turns the day limit off.
			if(bsp009<=0){
				return;
			}
			if(row.existsAndIsNull("ds_hw_hd")){
				//此标签单号物料已过期超过bsp009天
				if(NumberUtils.greater(NumberUtils.divide(htm,1440), bsp009)){
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0375",new Object[]{bsLpnStock.getObject("lpn"),
							NumberUtils.divide(htm,1440),Integer.valueOf(bsp009)}));
				}
			}else{
				//ds_hw_hd is not empty
				DataRow dsHw = row.getObject("ds_hw_hd",DataRow.class);
				// For an open binding, the elapsed ms is turned into minutes and added to htm
				// before dividing by 1,440 minutes per day.
				long btime = serverDateTime.getTime() - dsHw.getDate("btime").getTime();
				BigDecimal tempTime=NumberUtils.divide(BigDecimal.valueOf(btime), minConds);
				if(NumberUtils.greater(NumberUtils.divide(NumberUtils.add(htm,tempTime), 1440), bsp009)){
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0375",new Object[]{bsLpnStock.getObject("lpn"),
							NumberUtils.divide(NumberUtils.add(htm,tempTime), 1440),Integer.valueOf(bsp009)}));
				}
			}
		}
	}

	/**
	 * Same used-minutes calculation as queryExposeTimeData, compared with msd_ex_rtm × 60.
	 * Example: 500 stored minutes plus a pk interval of exactly 3,600,000 ms give 560 minutes,
	 * which is over a 9-hour (540-minute) limit.
	 */
	private void wmsCkLpnIsMsdOverDueGetTime(DataRow inParam) {

		DataRow row = inParam.getObject("row",DataRow.class);
		
		// 获取当前服务器时间
		Date serverDateTime = masterDaoHelper.getServerDateTime();
		// 单位换算系数
		long dayConds = 86400000L;
        long hourConds = 3600000L;
        long minConds = 60000L;
        long secConds = 1000L;

        // 获取标签库存数据
        DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);

        // 初始化有效时间总长度毫秒
        long tempSumTimeLong  = 0L;

            // 当前时间(毫秒)-pack时间段(毫秒)
            long tempSumTimeLongDspk = 0L;
            long tempSumTimeLongDsHk = 0L;
            long tempSumTimeLongDsHw = 0L;

         if (row.existsAndNotNull("ds_pk_hd")) {
                DataRow dsPk = row.getObject("ds_pk_hd",DataRow.class);
                Date dsPkDate = dsPk.getDate("btime");
                tempSumTimeLongDspk = serverDateTime.getTime() - dsPkDate.getTime();
         }
         if (row.existsAndNotNull("ds_hk_hd")){
                DataRow dsHk = row.getObject("ds_hk_hd",DataRow.class);
                Date dsHkDate = dsHk.getDate("btime");
                tempSumTimeLongDsHk = serverDateTime.getTime() - dsHkDate.getTime();
         }
         if (row.existsAndNotNull("ds_hw_hd")) {
                DataRow dsHw = row.getObject("ds_hw_hd",DataRow.class);
                Date dsHwDate = dsHw.getDate("btime");
                tempSumTimeLongDsHw = serverDateTime.getTime() - dsHwDate.getTime();
         }
         
         DataRow dsRd = row.getObject("ds_rd_hd",DataRow.class);
         DataRow dsLv = row.getObject("ds_lv_hd",DataRow.class);
         // [ Dec ]物料未过期有效时间
         BigDecimal tempTm = NumberUtils.subtract(NumberUtils.subtract(dsRd.getNumeric("btm"),dsRd.getNumeric("htm")),dsRd.getNumeric("ktm"));
         
         
         tempSumTimeLong = tempSumTimeLongDspk-tempSumTimeLongDsHk - tempSumTimeLongDsHw;
         
         BigDecimal tempSumTimeLongMin=NumberUtils.divide(BigDecimal.valueOf(tempSumTimeLong), minConds);
        
         
         long temp=tempSumTimeLong % dayConds % hourConds % minConds;
         BigDecimal tempSumTimeLongSec=NumberUtils.divide(BigDecimal.valueOf(temp), secConds);
         
         
         BigDecimal tempSec=NumberUtils.divide(tempSumTimeLongSec, 60);

         // [ Dec ]标签当前已用时间
         BigDecimal bd= NumberUtils.add(tempSumTimeLongMin,tempSec);
         BigDecimal t=NumberUtils.add(tempTm, bd);
         BigDecimal msdExRtm = dsLv.getNumeric("msd_ex_rtm");
         
         
        // The test is strictly greater, so used time equal to the limit passes.
        if(NumberUtils.greater(t, NumberUtils.multiply(msdExRtm, 60))){
        	// Both values become seconds before formatting: msd_ex_rtm hours × 3,600 and t minutes
        	// × 60, so the example shows 33,600 s against 32,400 s.
        	String s1 = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(msdExRtm, 3600).longValue());
        	String s2 = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(t,60).longValue());
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0711",new Object[]{bsLpnStock.getObject("lpn"),s2,s1}));

         }
		
	}

	private void wmsCkLpnIsMsdOverDueDsHw(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		String sql="select btime from wms_msd_hw where org_code=:aorg_code and lpn_id=:alpn_id";
		// One row or null for this LPN; the used-time calculation treats null as no open binding.
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		row.setObject("ds_hw_hd", dataRow);
		
	}

	private void wmsCkLpnIsMsdOverDueDsHk(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		String sql="select btime from wms_msd_hk where org_code=:aorg_code and lpn_id=:alpn_id";
		// One row or null for this LPN; the used-time calculation treats null as no box stay.
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		row.setObject("ds_hk_hd", dataRow);
		
	}

	private void wmsCkLpnIsMsdOverDueDsPk(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		String sql="select btime from wms_msd_pk where org_code=:aorg_code and lpn_id=:alpn_id";
		// One row or null for this LPN; the used-time calculation treats null as no open pk
		// interval.
		DataRow dataRow = masterDaoHelper.selectOne(sql, inParam);
		row.setObject("ds_pk_hd", dataRow);
		
	}

	/**
	 * Makes the same decisions as disSaveOpInCheckWmsMsdPk, but the nested flows run on params
	 * itself and without the oven flag, so they write msd_stat and replace params.row.
	 */
	private void disposePackOrThcCkWmsMsdPk(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		Boolean  aBoolean = row.getObject("wms_msd_pk_boolean",Boolean.class);
		if(!aBoolean){
			disposeCheckUnpackLpn(params);
			disposeSaveUnpackLpn(params);
		}
		Boolean  bBoolean = row.getObject("wms_msd_hw_boolean",Boolean.class);
		// bBoolean is read from the local row taken before the unpack check replaced params.row,
		// so it still holds the check-time flag.
		if(bBoolean){
			disposeCheckThcOutLpn(params);
			disposeSaveLpnThcOut(params);
		}
	}

	private void wmsCkLpnIsMsdOverDueBsMtrlMsd(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		DataRow dsRd = row.getObject("ds_rd_hd",DataRow.class);
		DataRow in = new DataRowImpl();
		in.setObject("model_code","bs_mtrl_msd");
		in.setObject("org_code",dsRd.getObject("org_code"));
		in.setObject("mtrl_code",dsRd.getObject("mtrl_code"));
		in.setLong("check_type",9L);
		
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("bs_mtrl_msd", dataRow);
	}

	/**
	 * Loads stock by aorg_code and alpn_id; the overdue checks take its lpn for their messages.
	 */
	private void wmsCkLpnIsMsdOverDueBsLpnStock(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		
		DataRow in = new DataRowImpl();
		in.setObject("model_code","bs_lpn_stock");
		in.setObject("org_code",inParam.getObject("aorg_code"));
		in.setObject("lpn_id", inParam.getObject("alpn_id"));
		in.setLong("check_type",9L);
		DataRow dataRow = checkHelper.checkData(in);
		row.setObject("bs_lpn_stock_hd", dataRow);
		
	}

	/**
	 * Finds the exposure level of the rd row's material. A missing level throws wms.msg.0371, and
	 * is_valid "n" throws the not-enabled message.
	 */
	private void wmsCkLpnIsMsdOverDueDsLv(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		DataRow bsLpnStock = row.getObject("bs_lpn_stock_hd",DataRow.class);
		DataRow dsRd = row.getObject("ds_rd_hd",DataRow.class);
		String sql="select org_code,msd_lv_code,msd_ex_rtm,is_valid from bs_msd_lv a "
				+ "where exists(select 1 from bs_mtrl_msd x "
				+ "where a.org_code=x.org_code and a.msd_lv_code=x.msd_lv_code and x.org_code=:org_code and x.mtrl_code=:mtrl_code)";
		DataRow dataRow = masterDaoHelper.selectOne(sql,dsRd);
		if(null==dataRow){
			String message = messageHelper.getAsFormat("wms.msg.0371", new Object[]{bsLpnStock.getObject("lpn"),dsRd.getObject("mtrl_code")});
			throw new BusinessException(message);
		}
		if("n".equals(dataRow.getString("is_valid"))){
			throw new BusinessException(checkHelper.getColumnNotEnableMsg(dataRow, new String[]{"msd_lv_code","org_code"}));
		}
		row.setObject("ds_lv_hd", dataRow);
	}

	/**
	 * One rd row or null; the callers treat null as not MSD-controlled.
	 */
	private void wmsCkLpnIsMsdOverDueDsRd(DataRow inParam) {
		DataRow row = inParam.getObject("row",DataRow.class);
		String sql="select mtrl_code,org_code,btm,htm,ktm from wms_msd_rd where org_code=:aorg_code and lpn_id=:alpn_id";
		DataRow dataRow=masterDaoHelper.selectOne(sql, inParam);
		row.setObject("ds_rd_hd", dataRow);
		
	}

	private void wmsCkLpnIsMsdOverDueInParam(DataRow inParam) {
		checkHelper.checkParams(inParam, new String[]{"aorg_code","alpn_id"},3L);
		
	}

	/**
	 * Records whether the LPN has an open pk row and a hw binding; disposePackOrThc uses the two
	 * flags to decide which nested flows to run.
	 */
	private void disposePackOrThcCkPkOrHw(DataRow params) {
		DataRow row = params.getObject("row",DataRow.class);
		DataRow bsLpnStock =row.getObject("bs_lpn_stock_hd",DataRow.class);
		String sql1 = "select 1 from wms_msd_pk where org_code =:org_code and lpn_id =:lpn_id ";
		Boolean aBoolean = masterDaoHelper.hasData(sql1, bsLpnStock);
		row.setObject("wms_msd_pk_boolean", aBoolean);
		String sqlHw = "select 1 from wms_msd_hw where org_code =:org_code and lpn_id =:lpn_id ";
		Boolean bBoolean = masterDaoHelper.hasData(sqlHw, bsLpnStock);
		row.setObject("wms_msd_hw_boolean", bBoolean);
		
	}

	/**
	 * org_code and lpn_id are required; both checkDisposePackOrThc and disposePackOrThc run this
	 * check.
	 */
	private void disposePackOrThcParams(DataRow params) {
		checkHelper.checkParams(params, new String[] {"org_code","lpn_id"},3L);
		
	}
}
