/*
 * Backs the stock-count screens for smart storage devices. It offers the available count modes. It
 * validates a scanned device or pick desk, loads the locations and barcodes to count, lights and
 * turns off device lamps, and queues AGV pick-outs to a pick desk. Request state travels in the
 * params DataRow. checkSwhDevCode stores LIGHT_SHELF_STORELOC_TABLE and the device type and brand,
 * which checkColourCodeAndSendLightOnApi and sendLightOffApi read later. checkPickDeskCode stores
 * CTU_OUT_LPN_POINT_TABLE, which checkCtuBackLpn and removeCtuBackLpn read, so the check calls
 * must come first. Per-barcode checks, saves and location loading are protected hooks that have
 * empty bodies in this class.
 */
package com.renvevex.ims.common.service.wms.takestockmanage;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.wcs.smarttower.service.SmartTowerPostImplService;
import com.renvevex.ims.common.service.wms.putinmanage.WmsCtuStorelocBindService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 盘点后端基础类
 */

public class BaseWmsSwhTsService extends BaseService {

    /**
     * Shared base service, used here to generate codes from numbering rules (batch and RCS task
     * numbers), to check for open device tasks, and to test a user's material permission.
     */
    @Autowired
    protected BsService bsService;


    /**
     * 参数设置服务
     */
    @Autowired
    protected BsOrgPrmService bsOrgPrmService;


    /**
     * ColumnMapHelper
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;


    /**
     * 智能塔
     */
    @Autowired
    protected SmartTowerPostImplService smartTowerPostImplService;

    /**
     * AGV公共服务
     */
    @Autowired
    protected BsAgvCommonService bsAgvCommonService;

    /**
     * 码出库库位绑定
     */
    @Autowired
    protected WmsCtuStorelocBindService wmsCtuStorelocBindService;

    /**
     * 智能设备通用方法
     */
    @Autowired
    protected WmsSwhDevApiService wmsSwhDevApiService;

    /**
     * 点灯库位对象参数
     */
    public static final String LIGHT_SHELF_STORELOC_TABLE = "light_shelf_storeloc_table";

    /**
     * 码出库扫码成功数据
     */
    public static final String CTU_OUT_LPN_POINT_TABLE = "ctu_out_lpn_point_table";

    /**
     * 码出库扫码成功物料库位数据
     */
    public static final String CTU_OUT_STORELOC_MTRL_TABLE = "ctu_out_storeloc_mtrl_table";


    /**
     * 获取盘点方式
     *
     * @param params 请求参数
     * @return 盘点方式
     */
    public DataTable getTsWay(DataRow params) {

        // Each result row has value, label and selected. The by-location/material row with value 0
        // always comes first and is preselected. Any device modes follow in the order getSwhTsWays
        // returns them.
        DataTable dsTsWay = new DataTable();

        // 默认就有按库位、物料统计
        DataRowImpl drByLpn = new DataRowImpl();
        drByLpn.setObject("value", 0);
        drByLpn.setObject("label", columnMapHelper.getColumnValueName("bsp075", 2));
        drByLpn.setObject("selected","y");
        dsTsWay.add(drByLpn);

        //智能设备盘点方式
        List<String> swhTsWays = getSwhTsWays(params);
        if (CollectionUtils.isNotEmpty(swhTsWays)){
            swhTsWays.forEach(swhTsWay -> {
                DataRowImpl drByTsWay = new DataRowImpl();
                // The mode code is a string from the bsp122 setting. It already went through
                // Integer.parseInt in getSwhTsWays, so this parse sees the same values.
                drByTsWay.setObject("value",Integer.parseInt(swhTsWay));
                // The label is the bsp122 display name of the code, wrapped in message
                // bs.msg.1083. These rows start unselected, so the default row stays chosen.
                drByTsWay.setObject("label", messageHelper.getAsFormat("bs.msg.1083",
                        new Object[]{columnMapHelper.getColumnValueName("bsp122",swhTsWay)}));
                drByTsWay.setObject("selected","n");
                dsTsWay.add(drByTsWay);
            });
        }
        return dsTsWay;
    }

    /**
     * 盘点扫码，获取智能设备的盘点方式
     *
     * @param params 请求参数
     * @return 智能设备的盘点方式
     */
    private List<String> getSwhTsWays(DataRow params) {
        //检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "ts_code"}, 3L);
        // Works in stages. It reads the comma list from org setting bsp122 and drops modes 3 and
        // 5. It then drops 1, 2 and 6 when ts_way is 3. Finally it keeps only modes whose device
        // type has pending count barcodes on this sheet. Each stage returns early once the list is
        // empty, so the SQL below runs only when some mode is left.
        String orgCode = params.getString("org_code");

        //检查盘点单
        DataRow drWmsTsHd = checkHelper.checkData("wms_ts_hd", params, 513L);
        checkHelper.checkStat(drWmsTsHd, "ts_code", "ts_stat", new int[]{1, 2});

        //获取智能设备的可用盘点类型
        String bsp122 = bsOrgPrmService.getString(orgCode, "bsp122", false);
        // With no org setting there are no device modes, and getTsWay then returns only its
        // default row.
        if (StringUtils.isBlank(bsp122)) {
            return new ArrayList<>();
        }
        List<String> bsp122Values = new ArrayList<String>(Arrays.asList(bsp122.split(",")));
        if (CollectionUtils.isEmpty(bsp122Values)) {
            return bsp122Values;
        }
        //剔除盘点类型3和5
        List<String> filterValues = bsp122Values.stream().filter(v -> Integer.parseInt(v) != 3 &&
                Integer.parseInt(v) != 5).collect(Collectors.toList());

        // Example: bsp122 "1,3,4,6" becomes [1,4,6] after modes 3 and 5 are removed.
        if(CollectionUtils.isEmpty(filterValues)){
            return filterValues;
        }

        //按整包盘点时，剔除盘点类型1、2、6
        boolean isTsByPack = params.existsAndNotEmpty("ts_way") && params.getInt("ts_way")==3;
        // ts_way 3 is the by-pack mode. Continuing the example, [1,4,6] shrinks to [4] here. Codes
        // other than 1, 2, 3, 5 and 6 survive both filters.
        if (isTsByPack){
            filterValues = filterValues.stream().filter(v -> Integer.parseInt(v) != 2 &&
                    Integer.parseInt(v) != 6 && Integer.parseInt(v) != 1).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(filterValues)){
                return filterValues;
            }
        }

        //如果是重盘，则重盘数据要有包含智能设备库位的数据，否则智能设备库位列表不需要
        boolean isReplayTs = params.existsAndNotEmpty("first_ts") && "n".equals(params.getString("first_ts"));

        // Collects the device demand types of smart-device locations in this org that still hold
        // at least one barcode of this sheet waiting to be counted. Grouping gives one row per
        // type.
        StringBuilder query = new StringBuilder();
        query.append("select c.swh_dmd_type\n");
        query.append("from bs_storeloc a \n");
        query.append("  inner join bs_swh_dev b on a.swh_dev_code=b.swh_dev_code\n");
        query.append("  inner join bs_swh_dmd c on b.swh_dmd_code=c.swh_dmd_code \n");
        query.append("where a.org_code=:org_code\n");
        query.append("  and a.is_swh_loc=:y\n");
        // The closing parenthesis of this exists subquery is appended by the recount/first-count
        // branch below, so both branches must keep it.
        query.append("and exists(select 1 from wms_ts_lpn_dt x,bs_lpn_stock y \n");
        query.append("where a.org_code=x.org_code and a.store_code=x.store_code \n");
        query.append("and a.storeloc_code=x.storeloc_code \n");
        query.append("  and x.org_code=:org_code \n");
        query.append("  and x.ts_code=:ts_code\n");
        // Only detail rows created between the sheet's own created_date and one day after the
        // current server time are considered.
        query.append("  and x.created_date between :before_date and :after_date\n");
        query.append("  and x.is_post=:n\n");
        query.append("and x.lpn_id=y.lpn_id \n");
        //根据包装层级筛选条码
        if(isTsByPack){
            // A by-pack count looks at barcodes of lpn_type 2; every other mode looks at lpn_type
            // 1.
            query.append("and y.lpn_type=2 \n");
        }else{
            query.append("and y.lpn_type=1 \n");
        }
        // A recount (first_ts equal to "n") looks for rows counted once (ts_lpn_stat 1) that have
        // no second count date. Otherwise rows with ts_lpn_stat 0 are taken.
        if (isReplayTs){
            query.append("and x.ts_lpn_stat=1 and x.snd_fact_date is null)\n");
        }else{
            query.append("and x.ts_lpn_stat=0)\n");
        }
        query.append("group by c.swh_dmd_type \n");

        DataRow qryParams = new DataRowImpl();
        qryParams.addAll(params, new String[]{"org_code","ts_code"});
        qryParams.setObject("y","y");
        qryParams.setObject("n","n");
        qryParams.setObject("before_date",drWmsTsHd.getObject("created_date"));
        qryParams.setObject("after_date",CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        DataTable dsSwhDmdType = masterDaoHelper.select(query.toString(),qryParams);

        //基础类型数据转成盘点方式
        List<String> swhTsWays = new ArrayList<>();
        // Example: a sheet whose pending barcodes sit on device types 1 and 2 yields modes [2,4].
        // Types not listed in the branches below, such as 3, add nothing.
        dsSwhDmdType.stream().map(dataRow -> dataRow.getInt("swh_dmd_type")).forEach(swhDmdType -> {
            //0堆垛机转 1-立库直接范围内盘点
            if (0 == swhDmdType) {
                swhTsWays.add(String.valueOf(1));
            }
            // 1-点灯料盘转 2-平库范围内盘点
            if (1 == swhDmdType) {
                swhTsWays.add(String.valueOf(2));
            }
            //2-诱导屏转 4-输送线范围内盘点
            if (2 == swhDmdType) {
                swhTsWays.add(String.valueOf(4));
            }
            //4-碟仓转 6-碟仓范围内盘点
            if (4 == swhDmdType) {
                swhTsWays.add(String.valueOf(6));
            }
        });

        //组装可用/已存在的盘点方式
        filterValues.retainAll(swhTsWays);

        // retainAll keeps the bsp122 order and drops modes with no pending device barcodes.
        // Continuing the examples, [1,4,6] retained against [2,4] returns [4].
        return filterValues;
    }


    /**
     * 验证智能设备、获取智能塔库位
     *
     * @param params 请求参数
     */
    private void checkSwhDevCode(DataRow params) {

        //检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "ts_code", "swh_dev_code",
                "swh_ts_way"}, 3L);
        // Shared by checkSmartTowerCode and checkLightShelfAndInductShelfCode after they copy
        // their scanned code into swh_dev_code. swh_ts_way picks the path. Mode 1 (smart tower)
        // records a queue entry, fetches the tower's occupied slots, then checks and saves each
        // barcode. Modes 2 and 6 need a free colour and leave the rows to light in params. Other
        // modes run only the shared device and sheet checks. Results are written back into params,
        // not returned.
        String orgCode = params.getString("org_code");
        String swhDevCode = params.getString("swh_dev_code");
        int swhTsWay = params.getInt("swh_ts_way");

        //获取盘点方式
        boolean isSmartTower = 1==swhTsWay;
        boolean isLightShelf = 2==swhTsWay || 6==swhTsWay;

        //检查智能设备
        long checkType = 43017L;
        // The device check type gets an extra bit for mode 2 and another for mode 6; other modes
        // use the base value.
        if (2==swhTsWay){
            checkType |= 0x400L;
        }
        if (6==swhTsWay){
            checkType |= 0x1000L;
        }
        DataRow drSwhDev = checkHelper.checkData("bs_swh_dev", params, checkType);

        // Copied into params because checkColourCodeAndSendLightOnApi and sendLightOffApi require
        // swh_dmd_type and swh_dmd_brand on later requests.
        params.setObject("swh_dmd_code", drSwhDev.getObject("swh_dmd_code"));
        params.setObject("swh_dmd_type", drSwhDev.getObject("swh_dmd_type"));
        params.setObject("swh_dmd_brand", drSwhDev.getObject("swh_dmd_brand"));

        //智能塔盘点时
        DataTable dsTowerStoreloc = new DataTable();
        // Tower path order: checkStat on device type 0, a check for open device tasks, the queue
        // insert, and then the remote query for slots that hold material.
        if (isSmartTower) {
            //如果是智能塔，查询获取智能塔可用库位列表
            checkHelper.checkStat(drSwhDev, "swh_dev_code", "swh_dmd_type", 0);
            bsService.bsCheckSwhTask(DataRowImpl.create().setObject("aswh_dev_code",swhDevCode));

            // The queue insert runs inside the transaction wrapper before the tower call. It also
            // puts swh_queue_inc into params.
            checkHelper.doMasterTransactionWrapper(()->this.insertWmsSwhQueue(params));
            dsTowerStoreloc = getSmartTowerAllStoreloc(params);
        }

        // 检查智能设备状态
        if(isLightShelf) {
            checkHelper.checkStat(drSwhDev, "swh_dev_code", "swh_dmd_type", new int[]{1, 4});
        }

        // The sheet lookup also supplies tss_code, which is copied into params for the hooks.
        DataRow drWmsTsHd = checkHelper.checkData("wms_ts_hd", params, 1L);
        params.setObject("tss_code", drWmsTsHd.getObject("tss_code"));
        Date date2 = CoreUtils.beforeOfDay(drWmsTsHd.getDate("created_date"), 1);

        //只要盘点单还是处于正盘阶段，是可以直接验证盘点LPN的，所以时间判断使用最小的盘点单日期
        DataRow drMinTsHd = masterDaoHelper.selectOne("select min(created_date) created_date from wms_ts_hd where ts_stat<>4 and org_code=:org_code",params);
        Date date1 = drMinTsHd.getDate("created_date");
        Date currentDate = masterDaoHelper.getServerDateTime();
        // requireNonNull makes a missing logged-in user fail with NullPointerException here
        // instead of binding a null user_code.
        String userCode = Objects.requireNonNull(requestHelper.getUser()).getUserCode();

        // Bind values handed to getSwhStorelocTable: org, sheet and device codes, the y/n flags,
        // the user, the current time, date1 and date2.
        DataRow qryParams = new DataRowImpl();
        qryParams.addAll(params, new String[]{"org_code", "ts_code", "swh_dev_code"});
        qryParams.setObject("y", "y");
        qryParams.setObject("n", "n");
        qryParams.setObject("user_code", userCode);
        qryParams.setObject("current_date", currentDate);
        qryParams.setObject("date1", date1);
        qryParams.setObject("date2", date2);

        // In this class the hook returns an empty table, so dsLpnList stays empty unless a
        // subclass overrides getSwhStorelocTable.
        DataTable swhStorelocTable = this.getSwhStorelocTable(params, qryParams, dsTowerStoreloc);
        List<DataRowImpl> dsLpnList = swhStorelocTable.getRows();

        //智能塔盘点
        if (isSmartTower){
            //允许盘点库位
            StringBuilder sBuilder = new StringBuilder();
            // Failures are counted per barcode and the first three messages are kept, so one bad
            // barcode does not stop the rest from being checked and saved.
            int errorCount = 0;
            for (DataRow drLpn : dsLpnList) {
                try {
                    int ltTag = drLpn.getInt("lt_tag");
                    // Each barcode gets its own new row built from params. The lpn and ts_qty set
                    // below therefore stay off params and the next iteration.
                    DataRow checkParams = DataRowImpl.create().addAll(params);
                    checkParams.setString("lpn", drLpn.getString("lpn"));

                    this.checkTsLpn(checkParams);

                    // A row with lt_tag 0 is recorded with a counted quantity of zero. Any other
                    // lt_tag value takes the barcode's lpn_qty as the counted quantity.
                    if (ltTag == 0){
                        checkParams.setNumeric("ts_qty",BigDecimal.ZERO);
                    }else{
                        checkParams.setNumeric("ts_qty", drLpn.getNumeric("lpn_qty"));
                    }
                    // checkTsLpn runs outside the wrapper and saveTsLpn inside it. Each barcode is
                    // saved in its own wrapper call.
                    checkHelper.doMasterTransactionWrapper(()->this.saveTsLpn( checkParams));
                } catch (ClientConfirmException confirmException) {
                    // A confirmation exception is rethrown with the same name and message. It ends
                    // the loop and reaches the client instead of being counted as an ordinary
                    // error.
                    throw new ClientConfirmException(confirmException.getName(), confirmException.getMessage(), confirmException);
                } catch (Exception ex) {
                    errorCount++;
                    // Example: five failures give errorCount 5, but only the first three messages,
                    // joined by newlines, appear in the tip.
                    if (errorCount <= 3) {
                        if (sBuilder.length() > 0) {
                            sBuilder.append("\n");
                        }
                        sBuilder.append(ex.getMessage());
                    }
                }
            }

            String message="";
            // Example: 10 rows with 2 failures format the error message with 10, 8 and 2, followed
            // by the collected messages. With no failures the plain message gets 10, 10 and 0.
            if (errorCount == 0) {
                message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                        new Object[]{dsLpnList.size(), dsLpnList.size() - errorCount, errorCount});

            } else { // 处理有报错
                message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                        new Object[]{dsLpnList.size(), dsLpnList.size() - errorCount, errorCount}) + "\n" + sBuilder.toString();
            }

            // okNum counts rows whose tag is 0 or 1 and whose lt_tag is 1. Every other row counts
            // toward ngNum, independent of errorCount.
            long okNum = dsLpnList.stream().filter(dataRow -> (dataRow.getInt("tag") == 0 || dataRow.getInt("tag") == 1)
                    && dataRow.getInt("lt_tag") == 1).count();

            long ngNum = dsLpnList.size()-okNum;
            // Up to three distinct location codes with lt_tag 0, sorted and joined with the
            // enumeration comma. Example: B2, A1, B2, C3, D4 gives A1、B2、C3.
            String diffStorelocCodeStr = dsLpnList.stream().filter(dataRow -> dataRow.getInt("lt_tag")==0)
                    .map(dataRow -> dataRow.getString("storeloc_code"))
                    .distinct()
                    .sorted()
                    .limit(3)
                    .collect(Collectors.joining("、"));

            // Tower results reach the page only through these params keys, and the method returns
            // here.
            params.setObject("tip_msg",message);
            params.setObject("ok_num",okNum);
            params.setObject("ng_num",ngNum);
            params.setObject("first_three_diff_storeloc",diffStorelocCodeStr);
            return;
        }


        //点灯盘点
        if (isLightShelf){
            //验证库位库存是否存在
            if (CollectionUtils.isEmpty(dsLpnList)) {
                // With no rows to light, the error names the scanned shelf code taken from
                // wms_shelf_code.
                String labelMsg = checkHelper.getColumnNameAndValue(params, "wms_shelf_code");
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1771", new Object[]{labelMsg}));
            }

            // Finds a valid colour of class 0 for this device demand that has no bs_swh_colour_use
            // row for the same demand, i.e. a colour still free to use.
            String qrySwhColor = "select 1 \n" +
                    " from bs_swh_colour a \n" +
                    " where a.swh_dmd_code=:swh_dmd_code  \n" +
                    "  and a.is_valid=:y and a.swh_colour_cls=0   \n" +
                    "  and not exists(\n" +
                    "  select 1 from bs_swh_colour_use x  \n" +
                    "  where a.swh_colour_code=x.swh_colour_code  \n" +
                    "  and x.swh_dmd_code=:swh_dmd_code)";

            // Without such a colour the scan fails with bs.msg.1089 before any light table is
            // built.
            if(!masterDaoHelper.hasData(qrySwhColor, DataRowImpl.create().setObject("org_code",orgCode)
                    .setObject("swh_dmd_code",drSwhDev.getObject("swh_dmd_code")) .setObject("y","y"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.1089", new Object[]{swhDevCode}));
            }

            // 1-点灯料盘、4-碟仓，点灯
            DataTable lightStorelocTable = new DataTable();
            // Each light row keeps only barcode, material, store, location and device slot
            // columns. sendLightOffApi later matches on lpn_id, mtrl_code and store_code.
            List<DataRowImpl> lightStoreloc = dsLpnList.stream().map(dataRow -> {
                DataRowImpl drLightStoreloc = new DataRowImpl();

                drLightStoreloc.addAll(dataRow, new String[]{"lpn_id", "lpn", "mtrl_code",
                        "store_code", "storeloc_code", "swh_dev_code", "swh_devlayer_no", "swh_loc_no"});

                return drLightStoreloc;
            }).collect(Collectors.toList());

            lightStorelocTable.addRows(lightStoreloc);

            // checkColourCodeAndSendLightOnApi and sendLightOffApi read this table back from
            // params under this key.
            params.setObject(BaseWmsSwhTsService.LIGHT_SHELF_STORELOC_TABLE, lightStorelocTable);
        }
    }

    public void getTsTotalCountByTsCodeWithStoreMtrl(DataRow params) {

    }


    /**
     * Hook that supplies the location and barcode rows for checkSwhDevCode; this class returns an
     * empty table. checkSwhDevCode reads lpn, lpn_qty, lt_tag, tag and storeloc_code from the
     * returned rows, plus the light-table columns.
     */
    protected DataTable getSwhStorelocTable(DataRow params, DataRow qryParams, DataTable dsTowerStoreloc) {
        return new DataTable();
    }

    /**
     * Per-barcode check called by the tower loop before saving, with lpn added to a copy of
     * params. Here it does nothing.
     */
    protected void checkTsLpn(DataRow params) {

    }

    /**
     * Per-barcode save called inside the transaction wrapper with lpn and ts_qty set. Here it does
     * nothing.
     */
    protected void saveTsLpn(DataRow params) {

    }

    /**
     * 记录智能设备操作
     *
     * @param params 请求参数
     */
    private void insertWmsSwhQueue(DataRow params) {
        // Writes one wms_swh_queue record with device type 0 and operation type 5 for the tower
        // scan. The new sequence value is also stored in params.
        DataRow wmsSwhQueue = new DataRowImpl();

        //获取队列号Inc
        long swhQueueInc = masterDaoHelper.getSequenceValue("swh_queue_inc");
        params.setObject("swh_queue_inc", swhQueueInc);
        wmsSwhQueue.setObject("swh_queue_inc", swhQueueInc);

        // 生成批次号
        DataRow ruleParams = new DataRowImpl();
        ruleParams.setString("org_code",params.getString("org_code"));
        ruleParams.setString("dn_rule_code","WMS_SWH_LOTNO");
        // The batch number comes from numbering rule WMS_SWH_LOTNO for this org.
        wmsSwhQueue.setObject("swh_lotno", bsService.createCode(ruleParams));

        wmsSwhQueue.setObject("org_code", params.getObject("org_code"));
        wmsSwhQueue.setObject("swh_dev_code", params.getObject("swh_dev_code"));
        wmsSwhQueue.setObject("swh_dmd_type", 0);
        wmsSwhQueue.setObject("swh_op_type", 5);
        wmsSwhQueue.setObject("is_del", "n");

        // 未使用的字段填充默认值
        String[] defaultFields = new String[]{"store_code","storeloc_code","ref_code","mtrl_code","lpn_id"};


        for (String columnCode:defaultFields) {
            wmsSwhQueue.setObject(columnCode, "-");
        }
        masterDaoHelper.insertTable("wms_swh_queue", wmsSwhQueue);

    }


    private DataTable getSmartTowerAllStoreloc(DataRow params) {
        // The tower reply must carry result_status and, on success, a map under
        // smart_tower_storeloc_data.
        DataRow apiResult = smartTowerPostImplService.queryAllStorelocHaveMtrl(params);

        //返回状态不为成功时，视为智能塔服务调用失败
        if (1 != apiResult.getInt("result_status")) {
            // Any result_status other than 1 aborts with bs.msg.1088, naming the device and the
            // service's own message.
            String message = messageHelper.getAsFormat("bs.msg.1088",
                    new Object[]{params.getString("swh_dev_code"),apiResult.getString("result_msg")});
            throw new BusinessException(message);
        }

        //查询返回的库位信息
        DataRow dsLtLoc = apiResult.getObject("smart_tower_storeloc_data", DataRow.class);
        DataTable dsSwhLoc = new DataTable();
        // Only entries whose value is "y" become rows. Keys must be "layer-slot": "3-12" gives
        // swh_devlayer_no 3 and swh_loc_no 12. A key without a dash or with non-digit parts throws
        // while parsing.
        dsLtLoc.forEach((k,v)->{
            if ("y".equals(v)){
                String[] layerLocNo = k.split("-");
                DataRowImpl drSwh = new DataRowImpl();
                drSwh.setObject("swh_devlayer_no",Integer.valueOf(layerLocNo[0]));
                drSwh.setObject("swh_loc_no",Integer.valueOf(layerLocNo[1]));
                dsSwhLoc.add(drSwh);
            }
        });
        return dsSwhLoc;
    }

    /**
     * 智能塔
     * @param params 请求参数
     */
    public void checkSmartTowerCode(DataRow params) {
        // The tower page sends tower_code. It overwrites swh_dev_code before the shared check.
        params.setString("swh_dev_code",params.getString("tower_code"));
        this.checkSwhDevCode(params);
    }


    /**
     * 点灯料盘
     * @param params 请求参数
     */
    public void checkLightShelfAndInductShelfCode(DataRow params) {
        // The shelf page sends wms_shelf_code. It overwrites swh_dev_code before the shared check.
        params.setString("swh_dev_code",params.getString("wms_shelf_code"));
        this.checkSwhDevCode(params);
    }

    /**
     * 点灯料盘库位合盘后点亮诱导屏灯色
     *
     * @param params 请求参数
     */
    public void checkColourCodeAndSendLightOnApi(DataRow params) {
        //检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "swh_colour_code", "swh_dmd_type",
                "swh_dmd_brand"}, 3L);

        //检查灯色是否存在
        DataRow drSwhColour = checkHelper.checkData("bs_swh_colour", params, 1033L);
        // The colour must exist and pass the class-0 state check. The light rows come from
        // LIGHT_SHELF_STORELOC_TABLE, left in params by an earlier
        // checkLightShelfAndInductShelfCode.
        checkHelper.checkStat(drSwhColour, "swh_colour_code", "swh_colour_cls", 0);

        params.setObject("swh_colour_code", drSwhColour.getObject("swh_colour_code"));
        params.setObject("swh_colour_name", drSwhColour.getObject("swh_colour_name"));
        DataTable lightStorelocTable = params.getObject(BaseWmsSwhTsService.LIGHT_SHELF_STORELOC_TABLE, DataTable.class);
        int swhDmdType = params.getInt("swh_dmd_type");
        int swhDmdBrand = params.getInt("swh_dmd_brand");
        DataRow apiParams = new DataRowImpl();
        apiParams.addAll(params, new String[]{"org_code", "swh_colour_code"});
        // apiParams holds the same table object that params holds, so lot numbers stamped below
        // are seen by the device call.
        apiParams.setObject("storeloc_codes", lightStorelocTable);

        // 1-点灯料盘，点灯
        if (1 == swhDmdType) {
            // Device type 1 lights the shelf locations. Type 4 asks for take-out. Any other type
            // sends nothing.
            wmsSwhDevApiService.lightOnShelfStorelocs(apiParams);
        }
        //4-碟仓 点灯
        if(4 == swhDmdType) {
            //品牌为4时，先生成批次号
            if(4 == swhDmdBrand){
                DataRow ruleParams = new DataRowImpl();
                ruleParams.setString("org_code",params.getString("org_code"));
                ruleParams.setString("dn_rule_code","WMS_SWH_LOTNO");
                // With brand 4, one new batch number is generated and stamped on every light row
                // in place before take-out.
                String swhLotno = bsService.createCode(ruleParams);

                lightStorelocTable.forEach(drLightOff -> {
                    drLightOff.setObject("swh_lotno",swhLotno);
                });
            }

            wmsSwhDevApiService.takeOutForInductShelf(apiParams);
        }
    }

    /**
     * 校验码出库格口号及获取物料库位信息
     *
     * @param params 请求参数
     */
    public void checkPickDeskCode(DataRow params) {
        //检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "ts_code", "pickdesk_code",
                "ctu_lpn_count", "first_ts", "ext_ts"}, 3L);
        //检查AGV配置
        DataRow drAgvConfig = bsAgvCommonService.checkPickdeskAndAgvMdByCtuOut(params);

        //检查盘点单
        DataRow drWmsTsHd = checkHelper.checkData("wms_ts_hd", params, 3L);

        // Three steps. First, refuse a desk that already has an open count queue entry. Next,
        // select reachable CTU point locations that hold pending barcodes. Then take the first
        // ctu_lpn_count of them, load their material-location summary, and queue one AGV task with
        // a location prelock per barcode.
        String pickdeskCode = params.getString("pickdesk_code");
        String orgCode = params.getString("org_code");
        String userCode = Objects.requireNonNull(requestHelper.getUser()).getUserCode();

        // Each flag is true only when its value is exactly "y". ext_ts selects pack barcodes
        // (lpn_type 2), first_ts the first-count row filter.
        boolean isFirstTs = params.exists("first_ts") && "y".equals(params.getString("first_ts"));
        boolean isExtTs = params.exists("ext_ts") && "y".equals(params.getString("ext_ts"));

        //1.校验格口号是否有被占用
        String qryQueue = "select 1 \n" +
                "from bs_agv_task_queue \n" +
                "where ref_code=:ts_code and queue_status in (0,1,2) \n" +
                " and swhsrc_type=3 and eof_pickdesk_code=:pickdesk_code \n" +
                " and created_date between :before_date and :after_date";

        DataRow qryParams = new DataRowImpl();
        qryParams.addAll(params, new String[]{"org_code", "ts_code", "pickdesk_code"});

        // The occupancy check only sees queue rows created from one day before to one day after
        // the current server time. Queue statuses 0, 1 and 2 count as occupied.
        qryParams.setObject("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 1));
        qryParams.setObject("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        //如果盘点格口被占用
        if (masterDaoHelper.hasData(qryQueue, qryParams)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1090", new Object[]{pickdeskCode}));
        }

        //2.校验格口对应AGV可以走到的库位有盘点条码数据
        StringBuilder query = new StringBuilder();
        // Candidates are AGV point details joined to valid point, RCS, map and location records.
        // They must match this desk's RCS, building and floor and lie on smart locations of device
        // demand type 2.
        query.append("select a.agv_point_code, a.store_code, a.storeloc_code, c.swh_dev_code, f.lpn, f.lpn_md_code\n");
        query.append("from bs_agv_point_dt a   \n");
        query.append("  inner join bs_agv_point b on b.agv_point_code = a.agv_point_code \n");
        query.append("  inner join bs_agv_rcs b1 on b1.agv_rcs_code = b.agv_rcs_code and b1.org_code = b.org_code \n");
        query.append("  inner join bs_agv_map b2 on b2.agv_map_code = b.agv_map_code and b2.agv_rcs_code = b.agv_rcs_code and b2.org_code = b.org_code \n");
        query.append("  inner join bs_storeloc c on c.storeloc_code = a.storeloc_code and c.store_code = a.store_code and c.org_code = b.org_code\n");
        query.append("  inner join bs_swh_devlayer bsd on bsd.swh_dev_code = c.swh_dev_code and bsd.swh_devlayer_no = c.swh_devlayer_no \n");
        // 设备条件
        query.append("  inner join bs_swh_dev d on d.swh_dev_code = c.swh_dev_code   inner join bs_swh_dmd e on e.swh_dmd_code = d.swh_dmd_code  \n");
        query.append("  inner join bs_agv_lpn_storeloc f on c.storeloc_code = f.storeloc_code and c.store_code = f.store_code and c.org_code = f.org_code\n");
        query.append("where b.is_valid = :y and b.agv_point_range = 1 and b1.is_valid = :y and b2.is_valid =:y and c.is_valid = :y\n");
        query.append("  and b.org_code = :org_code and b1.agv_rcs_code = :agv_rcs_code and b2.building =:building and b2.floor = :floor \n");
        query.append("  and b.is_assign_agv_type = :y and b.agv_type = 2  and c.is_swh_loc = :y and e.swh_dmd_type = 2 \n");
        // A null swh_loc_stat is treated as 0, so only locations whose state is 2 are excluded.
        query.append("  and case when c.swh_loc_stat is null then 0 else c.swh_loc_stat end <> 2 \n");
        // The location must hold a barcode of this sheet still to count. This exists subquery is
        // closed by the " )" appended after the permission filters.
        query.append("  and exists (select 1 from bs_lpn_stock x,wms_ts_lpn_dt y \n");
        query.append("       where y.org_code=:org_code and y.ts_code=:ts_code and y.is_post=:n \n");
        //根据包装层级筛选条码
        if(isExtTs){
            query.append("       and x.lpn_type=2 \n");
        }else{
            query.append("       and x.lpn_type=1 \n");
        }
        // A first count takes rows without fact_date. A recount takes rows with ts_lpn_stat 1 and
        // no snd_fact_date.
        if (isFirstTs){
            query.append("       and y.fact_date is null  \n");
        }else{
            query.append("       and y.ts_lpn_stat=1 and y.snd_fact_date is null \n");
        }
        query.append("       and y.created_date between :date1 and :after_date \n");
        query.append("       and x.lpn_id=y.lpn_id and x.org_code = c.org_code and x.store_code = c.store_code and x.storeloc_code = c.storeloc_code \n");

        // The store and material permission filters are added only for users that have store-power
        // rows, or for whom bsIsMtrlUserPower returns true. For others all stores and materials
        // pass.
        if(isCheckUserStorePower(orgCode,userCode)) {
            query.append("      \n");
            query.append("       and exists(select 1 from bs_store_power x1 \n");
            query.append("           where x.org_code=x1.org_code and x.store_code=x1.store_code and x1.ref_obj_type=1 and x1.ref_obj_code=:user_code and x1.is_valid='y')  \n");
        }

        if(isCheckUserMtrlPower(orgCode,userCode)) {
            query.append("       \n");
            query.append("       and exists(select 1 from bs_mtrl_user x1 \n");
            query.append("          where x.org_code=x1.org_code and x.mtrl_code=x1.mtrl_code \n");
            // Wrapping user_ctl_range in commas matches item 6 exactly, so a range such as 16,26
            // does not match.
            query.append("           and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,6,%')\n");
        }

        query.append(" )   \n");
        // Excludes prelocked locations, points with an RCS task in status 1 starting from them,
        // and points used by sub-tasks in status 1 or 2 within the date window.
        query.append("   and not exists (select 1 from bs_agv_storeloc_prelock y \n");
        query.append("     where y.org_code = c.org_code and y.store_code = c.store_code and y.storeloc_code = c.storeloc_code) \n");
        query.append("   and not exists (select 1 from bs_agv_rcs_task bb1 \n");
        query.append("     where bb1.bof_point_code = b.agv_point_code and bb1.rcs_task_status = 1 and bb1.created_date between :before_date and :after_date)\n");
        query.append("   and not exists (select 1 from bs_agv_rcs_task_dt dt left join bs_agv_rcs_task hd on hd.rcs_task_code = dt.rcs_task_code  \n");
        query.append("     where dt.site_point_code = b.agv_point_code and dt.sub_task_status in (1,2) and hd.created_date between :before_date and :after_date)\n");

        // qryParams is reused from the occupancy check, so before_date and after_date still span
        // one day either side of now.
        qryParams.setObject("n", "n");
        qryParams.setObject("y", "y");
        qryParams.setObject("date1", CoreUtils.beforeOfDay(drWmsTsHd.getDate("created_date"), 1));
        qryParams.setObject("user_code", userCode);
        qryParams.setObject("agv_rcs_code", drAgvConfig.getObject("agv_rcs_code"));
        qryParams.setObject("building", drAgvConfig.getObject("building"));
        qryParams.setObject("floor", drAgvConfig.getObject("floor"));

        DataTable dsLpnPoint = masterDaoHelper.select(query.toString(), qryParams);

        //如果格口对应库位没有盘点条码数据，提示错误
        if (dsLpnPoint.isEmpty()) {
            // With no candidate barcode the error names the pick desk.
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1771",
                    new Object[]{checkHelper.getColumnNameAndValue(params, "pickdesk_code")}));
        }

        //按本次码出库条码数取出前面的数据，保存点位和条码关系到页面
        int ctuLpnCount = params.getInt("ctu_lpn_count");
        // Example: ctu_lpn_count 3 with 5 rows keeps the first three in query order. A count of 0
        // keeps none and queues nothing. A negative count makes Stream.limit throw
        // IllegalArgumentException.
        List<DataRowImpl> limitLpnPointList = dsLpnPoint.stream().limit(ctuLpnCount).collect(Collectors.toList());
        DataTable ctuOutLpnPointTable = new DataTable();
        // The new table takes the query result's column attributes, so it has the same columns as
        // dsLpnPoint.
        ctuOutLpnPointTable.assignedColumnAttribute(dsLpnPoint);
        ctuOutLpnPointTable.addRows(limitLpnPointList);

        params.setObject(BaseWmsSwhTsService.CTU_OUT_LPN_POINT_TABLE,ctuOutLpnPointTable);

        // insertCtuOutTaskQueue requires agv_md_code and work_out_point_code, so these must be set
        // before the wrapper call below.
        params.setObject("agv_rcs_code", drAgvConfig.getObject("agv_rcs_code"));
        params.setObject("agv_md_code", drAgvConfig.getObject("agv_md_code"));
        params.setObject("work_out_point_code", drAgvConfig.getObject("work_out_point_code"));

        //取出数据的store_code、storeloc_code去重
        List<String> distinctStoreList = limitLpnPointList.stream().map(dataRow -> dataRow.getString("store_code"))
                .distinct().collect(Collectors.toList());
        // These distinct lists feed separate IN clauses. The summary query therefore matches any
        // store/location combination from them, not only the picked pairs.
        List<String> distinctStorelocList = limitLpnPointList.stream().map(dataRow -> dataRow.getString("storeloc_code"))
                .distinct().collect(Collectors.toList());

        //3.获取盘点物料库位信息 传到页面
        query = new StringBuilder();
        // Summarises pending detail rows to one row per material, store and location, with the
        // material name and description added from bs_mtrl.
        query.append("select a.*,b.mtrl_name,b.mtrl_desc\n");
        query.append("from (\n");
        query.append("  select org_code, mtrl_code, store_code,storeloc_code\n");
        query.append("  from wms_ts_lpn_dt   \n");
        query.append("  where org_code=:org_code \n");
        query.append("    and ts_code=:ts_code\n");
        query.append("    and store_code in (:store_code_list)\n");
        query.append("    and storeloc_code in (:storeloc_code_list)\n");
        query.append("    and created_date between :date1 and :after_date\n");

        if (isFirstTs){
            query.append("    and fact_date is null\n");
        }else{
            query.append("    and ts_lpn_stat=1 and snd_fact_date is null \n");
        }

        query.append("    and is_post=:n \n");
        query.append("  group by org_code, mtrl_code, store_code,storeloc_code   \n");
        query.append(") a inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n");

        qryParams.setObject("store_code_list", distinctStoreList);
        qryParams.setObject("storeloc_code_list", distinctStorelocList);

        DataTable dsStorelocMtrl = masterDaoHelper.select(query.toString(), qryParams);

        //库位物料对应关系
        params.setObject(BaseWmsSwhTsService.CTU_OUT_STORELOC_MTRL_TABLE,dsStorelocMtrl);

        //保存调度队列以及预占用库存
        checkHelper.doMasterTransactionWrapper(()->{
            // All queue rows and prelocks for the picked barcodes are written within one wrapper
            // call.
            ctuOutLpnPointTable.forEach(drLpnPoint->this.insertCtuOutTaskQueue(params,drLpnPoint));
        });
    }

    /**
     * 保存调度队列以及预占用库存
     *
     * @param params 请求参数
     * @param drLpnPoint 条码扫码点位表
     */
    private void insertCtuOutTaskQueue(DataRow params,DataRow drLpnPoint) {
        // Inserts one bs_agv_task_queue row that moves the barcode from its AGV point to the
        // desk's work-out point. It then inserts or rewrites the location prelock, which makes
        // checkPickDeskCode skip this location on later scans.
        checkHelper.checkParams(params, new String[]{"org_code", "ts_code", "pickdesk_code", "agv_md_code", "work_out_point_code"},3L);
        String orgCode = params.getString("org_code");
        String lpn = drLpnPoint.getString("lpn");
        String storeCode = drLpnPoint.getString("store_code");
        String storelocCode = drLpnPoint.getString("storeloc_code");
        String tsCode = params.getString("ts_code");

        //1.生成调度队列
        DataRow agvTaskQueue = new DataRowImpl();
        //调度队列Inc
        agvTaskQueue.setObject("agv_queue_inc", masterDaoHelper.getSequenceValue("agv_queue_inc"));
        agvTaskQueue.setObject("org_code",orgCode);

        //生成调度任务号
        DataRow codeParams = new DataRowImpl();
        codeParams.setString("dn_rule_code","RCS_TASK_CODE");
        // The task code comes from rule RCS_TASK_CODE. Unlike the batch number, no org_code is set
        // on these rule params.
        String rcsTaskCode = bsService.createCode(codeParams);
        agvTaskQueue.setObject("rcs_task_code", rcsTaskCode);

        agvTaskQueue.setObject("rcs_type", 1); //RCS调度类型
        agvTaskQueue.setObject("agv_type",2); //AGV类型
        agvTaskQueue.setObject("scene_code","CTU_OUT"); //作业场景：码出库
        agvTaskQueue.setObject("agv_md_code", params.getObject("agv_md_code")); //AGV型号
        agvTaskQueue.setObject("opt_src_type", 4); //操作来源：4-盘点出库
        agvTaskQueue.setObject("lpn", lpn);  //条码
        agvTaskQueue.setObject("lpn_md_code", drLpnPoint.getObject("lpn_md_code")); //条码型号

        agvTaskQueue.setObject("bof_point_code", drLpnPoint.getObject("agv_point_code"));

        agvTaskQueue.setObject("bof_store_code", storeCode);
        agvTaskQueue.setObject("bof_storeloc_code", storelocCode);

        //如果是涉及智能设备
        if (drLpnPoint.existsAndNotEmpty("swh_dev_code")) {
            agvTaskQueue.setObject("bof_swh_dev_code", drLpnPoint.getObject("swh_dev_code"));
        }

        //盘点格口号
        agvTaskQueue.setObject("eof_pickdesk_code", params.getObject("pickdesk_code"));

        //格口对应的出库点位
        agvTaskQueue.setObject("eof_point_code",params.getObject("work_out_point_code"));

        // ref_code, swhsrc_type 3, queue_status 0 and eof_pickdesk_code are what the
        // desk-occupancy query in checkPickDeskCode matches.
        agvTaskQueue.setObject("ref_code", tsCode);
        //盘点来源
        agvTaskQueue.setObject("swhsrc_type", 3);
        agvTaskQueue.setObject("ims_type", 23);
        agvTaskQueue.setObject("queue_status", 0); //队列状态：0-待分配
        masterDaoHelper.insertTable("bs_agv_task_queue", agvTaskQueue);


        //2.为了防止同一库位扫码进入多个格口，需要在插入预占时使用(如果已有就修改)
        //查询条码登记信息，用于获取箱码型号
        DataRow drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnPoint, 1L);
        //查询库位预锁表数据，防止条码在不同库位各扫一码，而第一个扫码的条码库位还未入预锁表，导致第二个扫码条码还是可以成功相同格口号
        //根据org_code，store_code，storeloc_code查询
        DataRow drAgvStorelocPrelock = checkHelper.checkData("bs_agv_storeloc_prelock", drLpnPoint, 0L);
        // A null result means no prelock row exists for the barcode's org, store and location, so
        // a new one is inserted. Otherwise the existing row is rewritten.
        if (drAgvStorelocPrelock==null){
            DataRow agvStorelocPreLock = new DataRowImpl();
            agvStorelocPreLock.setObject("lpn", lpn);
            agvStorelocPreLock.setObject("org_code",orgCode);
            agvStorelocPreLock.setObject("store_code", storeCode);
            agvStorelocPreLock.setObject("storeloc_code", storelocCode);
            agvStorelocPreLock.setObject("lpn_md_code", drLpnReg.getObject("lpn_md_code"));

            agvStorelocPreLock.setObject("ref_code", tsCode);
            agvStorelocPreLock.setObject("swhsrc_type", 3);

            masterDaoHelper.insertTable("bs_agv_storeloc_prelock", agvStorelocPreLock);
        }else{
            DataRow updateStorelocPrelock = new DataRowImpl();
            // The old_* values address the row to update; the plain columns carry the new store,
            // location, model, reference and source.
            updateStorelocPrelock.setObject("old_lpn", lpn);
            updateStorelocPrelock.setObject("old_store_code", drAgvStorelocPrelock.getObject("store_code"));
            updateStorelocPrelock.setObject("old_storeloc_code", drAgvStorelocPrelock.getObject("storeloc_code"));
            updateStorelocPrelock.setObject("old_lpn_md_code",drAgvStorelocPrelock.getObject("lpn_md_code"));

            updateStorelocPrelock.setObject("old_ref_code", drAgvStorelocPrelock.getObject("ref_code"));
            updateStorelocPrelock.setObject("old_swhsrc_type", drAgvStorelocPrelock.getObject("swhsrc_type"));

            updateStorelocPrelock.setObject("store_code", storeCode);
            updateStorelocPrelock.setObject("storeloc_code", storelocCode);
            updateStorelocPrelock.setObject("lpn_md_code", drLpnReg.getObject("lpn_md_code"));

            updateStorelocPrelock.setObject("ref_code", tsCode);
            updateStorelocPrelock.setObject("swhsrc_type", 3);

            masterDaoHelper.updateTable("bs_agv_storeloc_prelock", updateStorelocPrelock);
        }
    }

    /**
     * 码出库时验证退回的条码是否存在，样式与码插入绑定一致
     *
     * @param params 请求参数
     */
    public void checkCtuBackLpn(DataRow params){
        //检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "ts_code", "pickdesk_code", "ctu_back_lpn",
                "ctu_out_lpn_point_table"}, 3L);

        // The returned barcode must be one of the rows picked into CTU_OUT_LPN_POINT_TABLE. The
        // desk and the barcode's stock are then checked through WmsCtuStorelocBindService using
        // the count-source values set below.
        String pickdeskCode = params.getString("pickdesk_code");
        String ctuBackLpn = params.getString("ctu_back_lpn");

        DataTable ctuOutLpnPointTable = params.getObject(BaseWmsSwhTsService.CTU_OUT_LPN_POINT_TABLE, DataTable.class);

        //该条码在可以在调度扫码点位表中查询，如果查询得出，则可以退回该条码
        DataRow drBackLpnPoint = ctuOutLpnPointTable.stream()
                .filter(dataRow -> ctuBackLpn.equals(dataRow.getString("lpn"))).findFirst().orElse(null);
        // A barcode not in the picked list fails with bs.msg.1091, naming the barcode and the
        // desk.
        if (drBackLpnPoint == null){
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1091"
                    ,new Object[]{messageHelper.get("bs.msg.1093"),ctuBackLpn,pickdeskCode}));
        }

        //实际完成码绑定的前端唯一性验证
        DataRow checkParams = new DataRowImpl();
        checkParams.addAll(params,new String[]{"org_code","pickdesk_code"});
        wmsCtuStorelocBindService.checkPickdeskCode(checkParams);

        //1.校验实际扫码的条码库存状态
        checkParams.setString("put_in_pack_lpn", ctuBackLpn);
        // Store and location come from the picked row, not from the request.
        checkParams.setString("store_code",drBackLpnPoint.getString("store_code"));
        checkParams.setString("storeloc_code",drBackLpnPoint.getString("storeloc_code"));
        //盘点物料码出库验证
        checkParams.setObject("opt_src_type",4);
        checkParams.setObject("ims_type",23);
        checkParams.setObject("ref_code",params.getObject("ts_code"));
        checkParams.setObject("swhsrc_type",3);
        wmsCtuStorelocBindService.checkPutInPackLpn(checkParams);

    }

    /**
     * 码出库后移除退回的lpn点位数据
     *
     * @param params 请求参数
     */
    public void removeCtuBackLpn(DataRow params){
        //检查参数
        checkHelper.checkParams(params, new String[]{"org_code", "ctu_out_lpn_point_table"}, 3L);

        // Removes every picked row whose lpn appears in ctu_back_lpn_list, in place through the
        // iterator. Without that list the table is left unchanged.
        DataTable ctuOutLpnPointTable = params.getObject(BaseWmsSwhTsService.CTU_OUT_LPN_POINT_TABLE, DataTable.class);
        if (params.existsAndNotEmpty("ctu_back_lpn_list")){
            List<String> ctuBackLpnList = (List<String>) params.getObject("ctu_back_lpn_list", List.class);
            Iterator<DataRowImpl> it = ctuOutLpnPointTable.iterator();
            while(it.hasNext()) {
                DataRow drCtuOutLpn = it.next();
                boolean isMatch = ctuBackLpnList.stream().anyMatch(lpn -> drCtuOutLpn.getString("lpn").equals(lpn));
                if (isMatch){
                    it.remove();
                }
            }
        }
    }

    /**
     * True when the user has any valid store-power row of type 1 in this org. checkPickDeskCode
     * then limits stock to those stores.
     */
    protected boolean isCheckUserStorePower(String orgCode, String userCode){
        DataRow qryParams = new DataRowImpl();
        qryParams.setObject("org_code", orgCode);
        qryParams.setObject("user_code", userCode);
        qryParams.setObject("ref_obj_type", 1);
        qryParams.setObject("is_valid", "y");
        String queryStorePowerSql = "select 1 from bs_store_power \n" +
                "where org_code=:org_code and ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid" ;
        return masterDaoHelper.hasData(queryStorePowerSql,qryParams);
    }

    /**
     * Asks bsService whether material permission item 6 applies to this user. If so,
     * checkPickDeskCode limits stock to the user's materials.
     */
    protected boolean isCheckUserMtrlPower(String orgCode, String userCode){
        DataRow checkParams = new DataRowImpl();
        checkParams.setObject("aorg_code",orgCode);
        checkParams.setObject("auser_code",userCode);
        checkParams.setObject("auser_ctl_item",6);
        return bsService.bsIsMtrlUserPower(checkParams);
    }

    /**
     * 盘点完成或者结束盘点后熄灭诱导屏灯色
     *
     * @param params 请求参数
     */
    public void sendLightOffApi(DataRow params) {
        // Turns lights off after counting, working on the light table in params. In rough mode
        // with mtrl_code and store_code, only rows of that material and store are switched off and
        // removed from the table; with no match nothing is sent. Rough mode without those keys
        // switches off the whole table. Item mode handles only the row with the given lpn_id.
        checkHelper.checkParams(params, new String[]{"org_code","swh_dmd_type",
                "swh_dmd_brand"}, 3L);
        // The light table left by checkSwhDevCode must be present in params.
        checkHelper.checkParams(params, LIGHT_SHELF_STORELOC_TABLE, 1L);
        String orgCode = params.getString("org_code");
        int swhDmdBrand = params.getInt("swh_dmd_brand");
        boolean isRudeTs = params.exists("rude_model") && "y".equals(params.getString("rude_model"));


        DataTable lightStorelocTable = params.getObject(BaseWmsSwhTsService.LIGHT_SHELF_STORELOC_TABLE, DataTable.class);
        // An empty table returns before any device call.
        if(lightStorelocTable.isEmpty()) {
            return;
        }

        DataTable curMtrlStorelocTable = new DataTable();
        // Takes the light table's column attributes so filtered rows fit the same columns.
        curMtrlStorelocTable.assignedColumnAttribute(lightStorelocTable);

        boolean isLightShelf = 1 == params.getInt("swh_dmd_type");
        boolean isInductShelf = 4 == params.getInt("swh_dmd_type");
        boolean needLightOff = true;
        //粗略盘点时，按传入的mtrl_code和store_code只熄灭当前物料对应库位的灯
        // isRudeTs为true为粗略盘点，false为逐条盘点
        if(isRudeTs && params.existsAndNotEmpty("mtrl_code") && params.existsAndNotEmpty("store_code")) {

            //根据传入物料仓库找到对应的设备条码
            String mtrlCode = params.getString("mtrl_code");
            String storeCode = params.getString("store_code");

            // 找到当前盘点物料对应的包装条码->传入物料和仓库同时一样的物料,先UI上面控制这样传入
            List<DataRowImpl> curMtrlStorelocList = lightStorelocTable.stream()
                    .filter(dataRow -> mtrlCode.equals(dataRow.getString("mtrl_code")) && storeCode.equals(dataRow.getString("store_code"))).collect(Collectors.toList());


            curMtrlStorelocTable.addRows(curMtrlStorelocList);

            if(curMtrlStorelocTable.isEmpty()) {
                needLightOff = false;
            }
        }

        if(curMtrlStorelocTable.isNotEmpty()){
            Iterator<DataRowImpl> it = lightStorelocTable.iterator();
            while(it.hasNext()) {
                DataRow drLightStoreloc = it.next();
                // The filtered rows are the same objects as in the light table, so contains finds
                // them and they are removed from the table held in params.
                boolean isContain = curMtrlStorelocTable.getRows().contains(drLightStoreloc);
                if(isContain){
                    it.remove();
                }
            }
        }

        // Device type 1 is the lit shelf and type 4 the induct shelf. Each has a rough branch and
        // a single-barcode branch.
        if(isLightShelf) {
            if (isRudeTs){
                DataRow apiParams = new DataRowImpl();
                apiParams.setString("org_code", orgCode);

                //如果找不到物料对应其余数据，则默认关闭所有
                apiParams.setObject("storeloc_codes", curMtrlStorelocTable.isNotEmpty() ? curMtrlStorelocTable : lightStorelocTable);

                //如果当前盘点物料精准找到对应的料盘条码，则进行关灯操作，如果找不到料盘条码则说明物料在移库当中，智能设备中没有当前盘点记录，则无需关灯
                if(needLightOff) {
                    //遍历消灯
                    wmsSwhDevApiService.lightOffShelfStorelocs(apiParams);
                }

            }else {
                // Item mode needs lpn_id. If no row has that lpn_id, nothing is sent.
                checkHelper.checkParams(params, new String[]{"lpn_id"}, 3L);
                DataRow drLightStoreloc = lightStorelocTable.stream().filter(dataRow -> dataRow.getString("lpn_id")
                        .equals(params.getString("lpn_id"))).findFirst().orElse(null);
                if (drLightStoreloc != null) {
                    drLightStoreloc.setObject("org_code",orgCode);
                    wmsSwhDevApiService.lightOffShelfStorelocOne(drLightStoreloc);
                    // Removing the row means the table in params no longer lists that slot.
                    lightStorelocTable.remove(drLightStoreloc);
                }
            }
        }
        if(isInductShelf) {
            if (isRudeTs){
                DataRow apiParams = new DataRowImpl();
                apiParams.setString("org_code", orgCode);

                DataTable apiTable =  curMtrlStorelocTable.isNotEmpty() ? curMtrlStorelocTable : lightStorelocTable;

                // With brand 4, one new batch number is stamped on every row sent for cancel.
                if(4 == swhDmdBrand){

                    // 生成批次号
                    DataRow ruleParams = new DataRowImpl();
                    ruleParams.setString("org_code",params.getString("org_code"));
                    ruleParams.setString("dn_rule_code","WMS_SWH_LOTNO");
                    String swhLotno = bsService.createCode(ruleParams);
                    apiTable.forEach(drLightOff -> {
                        drLightOff.setObject("swh_lotno",swhLotno);
                    });
                }

                //如果找不到物料对应其余数据，则默认关闭所有
                apiParams.setObject("storeloc_codes", apiTable);
                //如果当前盘点物料精准找到对应的碟条码，则进行关灯操作，如果找不到碟条码则说明物料在移库当中，智能设备中没有当前盘点记录，则无需关灯
                if(needLightOff) {
                    //遍历消灯
                    wmsSwhDevApiService.cancelTakeOutForInductShelf(apiParams);
                }
            }  else {
                // Item mode needs lpn_id. If no row matches, no put-in call is made.
                checkHelper.checkParams(params, new String[]{"lpn_id"}, 3L);
                DataRow drLightStoreloc = lightStorelocTable.stream().filter(dataRow -> dataRow.getString("lpn_id")
                        .equals(params.getString("lpn_id"))).findFirst().orElse(null);
                if (drLightStoreloc != null) {
                    drLightStoreloc.setObject("org_code",orgCode);
                    // The put-in call gets a fresh swh_queue_inc sequence value on the row before
                    // the row leaves the table.
                    drLightStoreloc.setObject("swh_queue_inc",masterDaoHelper.getSequenceValue("swh_queue_inc"));
                    //碟仓主动放入
                    wmsSwhDevApiService.putInForInductShelf(drLightStoreloc);
                    lightStorelocTable.remove(drLightStoreloc);
                }
            }
        }
    }
}
