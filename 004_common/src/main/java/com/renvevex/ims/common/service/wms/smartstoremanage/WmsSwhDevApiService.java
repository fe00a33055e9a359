/*
 * Checks parameters and forwards storage-device commands to three clients: light shelf, induct
 * shelf and smart warehouse. Most methods call checkParams with the keys they need, then pass the
 * same row, plus a storeloc_codes DataTable where one is given, to the matching client and return
 * its result. The two single-location light methods also look up the bs_storeloc record and check
 * its swh_dmd_type against 1. They then write its swh_dev_code into the caller's params before
 * calling the client. cancelPutInForInductShelf and sendShelfPutInAction forward without any
 * parameter check.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.wcs.inductshelf.service.InductShelfPostImplService;
import com.renvevex.ims.bs.wcs.lightshelf.service.LightShelfPostImplService;
import com.renvevex.ims.bs.wcs.smartwarehouse.service.SmartWarehousePostImplService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @desc 仓储设备接口
 */
public class 	WmsSwhDevApiService extends BaseService {

    /**
     * Receives every light-on and light-off call in this class.
     */
    @Autowired
    private LightShelfPostImplService lightShelfPostImplService;

    /**
     * Target of every ForInductShelf method and of both send methods.
     */
    @Autowired
    private InductShelfPostImplService inductShelfPostImplService;

    /**
     * Used only by batchTakeOutForSmartWarehouse.
     */
    @Autowired
    private SmartWarehousePostImplService smartWarehousePostImplService;


    /**
     * @desc 指示灯熄灭单个明细库位
     */
    public void lightOffShelfStorelocOne(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "store_code", "storeloc_code"}, 3L);
        // 校验库位是否存在
        DataRow drStoreloc = this.checkHelper.checkData("bs_storeloc", params, 9L);
        // 校验库位的仓储设备需求类型
        this.checkHelper.checkStat(drStoreloc, "storeloc_code", "swh_dmd_type", 1);
        // The location must exist and pass the demand-type check first. Its stored swh_dev_code,
        // not a caller value, is written into the caller's own params row, so the caller still
        // sees it afterwards.
        params.setString("swh_dev_code", drStoreloc.getString("swh_dev_code"));
        this.lightShelfPostImplService.singleStorelocLightOff(params);
    }

    /**
     * @desc 熄灭多个明细库位的灯
     */
    public void lightOffShelfStorelocs(DataRow params) {
        // Unlike the single-location variant, there is no bs_storeloc lookup or demand-type check
        // here; the codes go to the client as given.
        this.checkHelper.checkParams(params, new String[]{"org_code", "storeloc_codes"}, 3L);
        DataTable storelocCodes = params.getObject("storeloc_codes", DataTable.class);
        // This flag is the only difference from lightOnShelfStorelocs. That method calls the same
        // detailStorelocLight without the flag but requires swh_colour_code.
        params.setString("is_light_off", "y");
        this.lightShelfPostImplService.detailStorelocLight(params, storelocCodes);
    }

    /**
     * @desc 单个明细库位亮灯
     */
    public void lightOnShelfStorelocOne(DataRow params) {
        // Same flow as lightOffShelfStorelocOne, except that swh_colour_code is also required and
        // singleStorelocLight is called.
        this.checkHelper.checkParams(params, new String[]{"org_code", "store_code", "storeloc_code", "swh_colour_code"}, 3L);
        // 校验库位是否存在
        DataRow drStoreloc = this.checkHelper.checkData("bs_storeloc", params, 9L);
        // 校验库位的仓储设备需求类型
        this.checkHelper.checkStat(drStoreloc, "storeloc_code", "swh_dmd_type", 1);
        params.setString("swh_dev_code", drStoreloc.getString("swh_dev_code"));
        this.lightShelfPostImplService.singleStorelocLight(params);
    }

    /**
     * @desc 根据库位编码和亮灯颜色编码控制明细库位亮灯
     */
    public void lightOnShelfStorelocs(DataRow param) {
        this.checkHelper.checkParams(param, new String[]{"org_code", "storeloc_codes", "swh_colour_code"}, 3L);
        DataTable cachedDsStoreloc = param.getObject("storeloc_codes", DataTable.class);
        this.lightShelfPostImplService.detailStorelocLight(param, cachedDsStoreloc);
    }

    /**
     * @desc 用户与橱架绑定
     */
    public DataRow userShelfBindForInductShelf(DataRow param) {
        this.checkHelper.checkParams(param, new String[]{"org_code", "swh_dev_code"}, 3L);
        return this.inductShelfPostImplService.userAndShelfBind(param);
    }

    /**
     * @desc 打开语音提示
     */
    public DataRow enableVoiceForInductShelf(DataRow param) {
        this.checkHelper.checkParams(param, new String[]{"org_code", "swh_dev_code"}, 3L);
        return this.inductShelfPostImplService.enableVoice(param);
    }

    /**
     * @desc 上架
     */
    public DataRow putInForInductShelf(DataRow param) {
        // Put-in needs the queue entry, the lpn and the store_code as well as the device code.
        this.checkHelper.checkParams(param, new String[]{"org_code", "swh_dev_code", "swh_queue_inc", "lpn", "store_code"}, 3L);
        return this.inductShelfPostImplService.putIn(param);
    }

    /**
     * @desc 取消上架
     */
    public DataRow cancelPutInForInductShelf(DataRow param) {
        // No required keys are checked; whatever param holds goes straight to cancelPutIn.
        return this.inductShelfPostImplService.cancelPutIn(param);
    }

    /**
     * @desc 取出库位
     */
    public DataRow takeOutForInductShelf(DataRow param) {
        // Take-out needs a swh_colour_code, while cancelTakeOutForInductShelf needs only org_code
        // and storeloc_codes.
        this.checkHelper.checkParams(param, new String[]{"org_code", "swh_colour_code", "storeloc_codes"}, 3L);
        DataTable dsStoreloc = param.getObject("storeloc_codes", DataTable.class);
        return this.inductShelfPostImplService.takeOutForMp(param, dsStoreloc);
    }

    /**
     * @desc 取消取出库位
     */
    public DataRow cancelTakeOutForInductShelf(DataRow param) {
        this.checkHelper.checkParams(param, new String[]{"org_code", "storeloc_codes"}, 3L);
        DataTable dsStoreloc = param.getObject("storeloc_codes", DataTable.class);
        return this.inductShelfPostImplService.cancelTakeOutForMp(param, dsStoreloc);
    }

    /**
     * @desc 报警
     */
    public DataRow alarmForInductShelf(DataRow param) {
        // Alarm, cancel-alarm and clearing each address one slot on a device by storeloc_code plus
        // swh_loc_no.
        this.checkHelper.checkParams(param, new String[]{"org_code", "swh_dev_code", "storeloc_code", "swh_loc_no"}, 3L);
        return this.inductShelfPostImplService.alarm(param);
    }

    /**
     * @desc 取消报警
     */
    public DataRow cancelAlarmForInductShelf(DataRow param) {
        this.checkHelper.checkParams(param, new String[]{"org_code", "swh_dev_code", "storeloc_code", "swh_loc_no"}, 3L);
        return this.inductShelfPostImplService.cancelAlarm(param);
    }

    /**
     * @desc 测试连接智能橱架
     */
    public DataRow testConnectForInductShelf(DataRow param) {
        this.checkHelper.checkParams(param, new String[]{"org_code", "swh_dev_code"}, 3L);
        return this.inductShelfPostImplService.testConnect(param);
    }

    /**
     * @desc 查询智能橱架库位状态
     */
    public DataRow queryStorelocStatusForInductShelf(DataRow param) {
        this.checkHelper.checkParams(param, new String[]{"org_code", "swh_dev_code"}, 3L);
        return this.inductShelfPostImplService.queryStorelocStatus(param);
    }

    /**
     * @desc 清零
     */
    public DataRow cleanStorelocForInductShelf(DataRow param) {
        this.checkHelper.checkParams(param, new String[]{"org_code", "swh_dev_code", "storeloc_code", "swh_loc_no"}, 3L);
        return this.inductShelfPostImplService.cleanShelfStoreloc(param);
    }

    /**
     * @desc 智能下架
     */
    public DataRow batchTakeOutForSmartWarehouse(DataRow param) {
        // Only org_code and storeloc_codes are checked; no device code is required for the batch
        // take-out.
        this.checkHelper.checkParams(param, new String[]{"org_code", "storeloc_codes"}, 3L);
        DataTable dsStoreloc = param.getObject("storeloc_codes", DataTable.class);
        return this.smartWarehousePostImplService.batchTakeOut(param, dsStoreloc);
    }

    /**
     * @desc 发送用户与橱架绑定指令
     */
    public void sendUserShelfBindAction(DataRow param) {
        this.checkHelper.checkParams(param, new String[]{"org_code", "swh_dev_code"}, 3L);
        this.inductShelfPostImplService.sendUserShelfBindAction(param);
    }

    /**
     * @desc 发送智能上架指令
     */
    public DataRow sendShelfPutInAction(DataRow param, DataRow queueParams) {
        // Both rows are forwarded unchecked, and queueParams is not read here.
        return this.inductShelfPostImplService.sendShelfPutInAction(param, queueParams);
    }
}
