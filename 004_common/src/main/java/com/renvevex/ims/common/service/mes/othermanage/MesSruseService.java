/*
 * Checks whether a glue or solder-paste reel (LPN, whose material has special type 2 or 3) may go
 * online for a work order, and then records that it went online. WMS and non-WMS installations
 * follow separate branches. The public entry points share one params row, whose nested "row"
 * serves as scratch space: the checks store the reel stock record (stock_hd), its material
 * (mtrl_hd) and the order (mo_hd) there, and later steps read them back. saveSruseLpn depends on a
 * prior checkSruseLpn on the same params to have filled those entries. The WMS checks read
 * params.result.flag, which checkMspPhaseSr sets. Saving writes a preparation row, a loading row,
 * non-WMS stock and usage rows, and then the business and IMS logs.
 */
package com.renvevex.ims.common.service.mes.othermanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsSgCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * 说明：物料上线
 * </p>
 */
public class MesSruseService extends BaseService {

    /**
     * Supplies the WMS-side reel check and the WMS list of reels that can go online for an order.
     */
    @Autowired
    private WmsSgCommonService wmsSgCommonService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsRcService bsRcService;

    /**
     * Reads per-phase parameters; mesp0028 and mesp0030 are read here with the work order's phase
     * code.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Formats the last online date shown in the three-minute wait message.
     */
    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private BsService bsService;

    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    /**
     * Turns coded values such as mo_stat and mtrl_spcl into display names for error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 三 展示物品卷信息 前20个
     *
     * @param params
     */
    public DataRow showLpnDt(DataRow params) {
        // 接口校验
        showLpnDtCkParams(params);
        // Fills row.ds_mtrl with the order's distinct type 2 or 3 material codes. Exactly one of
        // the WMS or non-WMS steps then turns them into row.wms_ds_mtrl, and at most 20 rows go
        // back to the caller.
        DataRow result = new DataRowImpl();
        DataRow row = params.getObject("row", DataRow.class);
        // 生产应用物料
        showLpnDtDsMtrl(params);
        // wms版
        showLpnDtIsWms(params);
        // 非wms版
        showLpnDtIsNotWms(params);
        // An empty list from either step is answered with a fresh empty table rather than the one
        // stored in the scratch row.
        if (row.notExistsOrIsEmpty("wms_ds_mtrl")) {
            result.setObject("wms_ds_mtrl", new DataTable());
            return result;
        }
        DataTable dts = row.getObject("wms_ds_mtrl", DataTable.class);
        // Keeps rows 0 to 19 in their original order: with 35 rows the caller gets the first 20,
        // and with 20 or fewer the table is returned as is.
        if (dts.size() > 20) {
            DataTable dss = new DataTable();
            for (int i = 0; i < 20; i++) {
                dss.add((DataRowImpl) dts.get(i));
            }
            dts = dss;
        }
        // Only wms_ds_mtrl is returned; ds_mtrl and the other scratch entries stay in params.
        result.setObject("wms_ds_mtrl", dts);
        return result;
    }

    /**
     * 七 校验是否可上线 checkSruseLpn
     *
     * @param params
     */
    public void checkSruseLpn(DataRow params) {
        // 接口校验
        cehckSruseLpnParams(params);
        // 上线实际使用数校验
        checkSruseLpnSrQty(params);
        // 识别物品卷
        cehckSruseLpnGre(params);
        // 胶水
        cehckSruseLpnGlueSr(params);
        // 校验是否在用料清单中
        cehckSruseLpnMtrlLoc(params);
        // 校验物品卷上线的工单正确(退料)
        cehckSruseLpnMo(params);
        // 增加锁定的检验
        cehckSruseLpnMoTf(params);
        // 校验是否报废
        cehckSruseLpnRc(params);
        // wms版的校验
        cehckSruseLpnIsWms(params);
        // 判断非wms版的情况
        cehckSruseLpnNotWms(params);
    }

    /**
     * 校验当前产线上是否有该工单的设备转线记录
     *
     * @param params
     */
    private void cehckSruseLpnSmtDevTf(DataRow params) {
        // Looks for a device line-transfer record on this production line with dev_tf_stat 2 whose
        // target order mo_code_t is this order.
        String sql = "select 1 from smt_dev_tf where org_code =:org_code and pl_code =:pl_code and \n" +
                "   dev_tf_stat = 2 and mo_code_t =:mo_code ";
        DataRow temp = new DataRowImpl();
        // Only org_code, pl_code and mo_code are copied as bind values, so the scratch row and
        // other request keys are not passed to the query.
        temp.addAll(params, new String[]{"org_code", "pl_code", "mo_code"});
        // Without such a record the order may not take the reel. The message names the order and
        // the display name of its mo_stat, read from row.mo_hd, so cehckSruseLpnMo must have
        // stored it first.
        if (!masterDaoHelper.hasData(sql, temp)) {
            DataRow row = params.getObject("row", DataRow.class);
            DataRow moHd = row.getObject("mo_hd", DataRow.class);
            String value = columnMapHelper.getColumnValueName("mo_stat", moHd.getInt("mo_stat"));
            String msg = messageHelper.getAsFormat("mes.msg.0357",
                    messageHelper.getColumn("mo_code"), moHd.getString("mo_code"), value);
            throw new BusinessException(msg);
        }
    }

    /**
     * 二 校验胶水上限次数
     *
     * @param params
     */
    public void checkMspPhaseSr(DataRow params) {
        // 接口校验
        checkMspPhaseSrParams(params);
        // 锁定分析工单
        checkMspPhaseSrMo(params);
        // 判断当前工单是否需校验胶水上线次数
        checkMspPhaseSrResult(params);
    }

    /**
     * 划出要上线的胶水
     *
     * @param params
     */
    public void queryBySruseData(DataRow params) {
        // 接口校验
        showLpnDtCkParams(params);
        // 划出要上线的胶水
        queryBySruseDataMtrlLoc(params);
    }

    /**
     * 扫描完物品卷后应下面的是加载上线数量
     *
     * @param params
     */
    public void getScanNumMsg(DataRow params) {
        // 接口校验
        getScanNumMsgParams(params);
        // 获取数据
        getScanNumMsgSetData(params);
    }

    /**
     * 上线
     *
     * @param params
     */
    @MasterTransactional
    public void saveSruseLpn(DataRow params) {
        // 接口校验
        saveSruseLpnParams(params);
        // 非wms则修改库存数据
        saveSruseLpnStock(params);
        // 备料数据
        saveSruseLpnMn(params);
        // 上线数据
        saveSruseLpnMtrlLd(params);
        // mes上线记录
        saveSruseLpnMesSr(params);
        // 更新完成后加上日志「物品卷上线」
        saveSruseLpnLog(params);
    }

    /**
     * 扫描物品卷后向WMS校验并获取上线信息(预警)
     *
     * @param params
     */
    public void wmsCheckSrJy(DataRow params) {
        // 接口校验
        wmsCheckSrJyParams(params);
        // 查WMSRCODE等相关信息
        wmsCheckSrJyLpn(params);
        // 实际使用数校验
        wmsCheckSrJySrQty(params);
        // 是否启用了wms
        if (!grantHelper.enableWms()) {
            // Without WMS only the reel lookup and the quantity check apply, and no WMS-side check
            // is made.
            return;
        }
        // 校验参数配置等信息
        // 调用common的wmsCheckSrJy接口
        wmsCheckSrJyStart(params);
    }

    /**
     * 校验上线实际使用数及物品卷物料
     *
     * @param params
     */
    public void checkSruseLpnQty(DataRow params) {
        // 接口校验
        cehckSruseLpnParams(params);
        // 上线实际使用数校验
        checkSruseLpnSrQty(params);
        // 识别物品卷
        cehckSruseLpnGre(params);
        // 胶水
        cehckSruseLpnGlueSr(params);
    }

    /**
     * 上线实际使用数的校验
     *
     * @param params
     */
    private void wmsCheckSrJySrQty(DataRow params) {
        // Unlike checkSruseLpnSrQty there is no upper bound here: any positive sr_qty passes, e.g.
        // 0.5 or 10000, while 0 or -1 is refused. An absent sr_qty skips the check.
        if (params.notExists("sr_qty")) {
            return;
        }
        BigDecimal srQty = params.getNumeric("sr_qty");
        if (NumberUtils.lessEqual(srQty, BigDecimal.ZERO)) {
            // 实际使用数[{0}]必须大于零
            // 实际使用数：
            String v1 = messageHelper.get("mes.msg.0395") + messageHelper.get("common.colon") + params.getString("sr_qty");
            // {0}必须大于零
            String msg = messageHelper.getAsFormat("common.column.value.greater.zero", v1);
            throw new BusinessException(msg);
        }
    }


    /**
     * Builds the argument row for the shared WMS check from stock_hd and mo_hd in the scratch row,
     * using keys with an a prefix.
     */
    private void wmsCheckSrJyStart(DataRow params) {
        if (grantHelper.enableWms()) {
            // 调用common的wmsCheckSrJy接口
            DataRow row = params.getObject("row", DataRow.class);
            DataRow stockHd = row.getObject("stock_hd", DataRow.class);
            DataRow moHd = row.getObject("mo_hd", DataRow.class);
            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code", params.getObject("org_code"));
            temp.setObject("amo_code", params.getObject("mo_code"));
            temp.setObject("alpn_id", stockHd.getObject("lpn_id"));
            // Passes every material code on the order's material-location list, not only this
            // reel's material.
            List<String> aMcs = getAmtrlCodesLoc(params);
            temp.setObject("amtrl_codes", aMcs);
            // asr_qty is sent only when sr_qty is present and non-empty; otherwise it is left
            // unset.
            if (params.existsAndNotEmpty("sr_qty")) {
                temp.setObject("asr_qty", params.getObject("sr_qty"));
            }
            // 当传入的结果为true时才设置为"n"
            if (params.getObject("result", DataRow.class).getObject("flag", Boolean.class)) {
                temp.setObject("ais_olnycheck", "n");
            }
            // 查询当前枚举值
            int msp28 = bsPhasePrmService.getInt(params.getString("org_code"), moHd.getString("phase_code"), "mesp0028", true);
            temp.setObject("mesp0028", msp28);
            wmsSgCommonService.wmsCheckSrJy(temp);

        }
    }

    /**
     * 查询物品卷
     *
     * @param params
     */
    private void wmsCheckSrJyLpn(DataRow params) {
        // check_type 1 requires the bs_lpn_stock record for org_code and lpn to exist; the record
        // is kept as row.stock_hd for wmsCheckSrJyStart.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_lpn_stock");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("lpn", params.getObject("lpn"));
        // The lpn is used as given here, without the QR resolution that cehckSruseLpnGre performs.
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("stock_hd", dataRow);
    }

    /**
     * 校验参数 wmsCheckSrJy
     *
     * @param params
     */
    private void wmsCheckSrJyParams(DataRow params) {
        // All three keys are required. row is created only when the caller did not pass one, so a
        // caller-supplied row and its contents are kept.
        checkHelper.checkParams(params, new String[]{"org_code", "lpn", "mo_code"}, 3);
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * 上线实际数的校验
     *
     * @param params
     */
    private void checkSruseLpnSrQty(DataRow params) {
        if (params.notExists("sr_qty")) {
            return;
        }
        // The reel is looked up by the lpn exactly as passed, because this runs before
        // cehckSruseLpnGre replaces lpn with the resolved value.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_lpn_stock");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("lpn", params.getObject("lpn"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        // sr_qty is checked only when the stock row has init_lqty; otherwise no range applies.
        if (dataRow.exists("init_lqty")) {
            // 在初始数和0之间
            BigDecimal initlQty = dataRow.getNumeric("init_lqty");
            BigDecimal srQty = params.getNumeric("sr_qty");
            // The valid range is above zero and at most init_lqty. With init_lqty 500, sr_qty 0
            // and 501 fail while 1 and 500 pass.
            if (NumberUtils.lessEqual(srQty, BigDecimal.ZERO) || NumberUtils.greater(srQty, initlQty)) {
                // 实际使用数[{0}]必须在{1}与原数量{2}之间
                // 实际使用数
                String val = messageHelper.get("mes.msg.0395") + messageHelper.get("common.colon") + params.getString("sr_qty");
                // 必须在{1}与原数量{2}之间
                String msg = messageHelper.getAsFormat("common.column.value.range.error.2",
                        val, BigDecimal.ZERO, initlQty);
                throw new BusinessException(msg);
            }
        }

    }

    /**
     * 划出要上线的胶水「bs_mo_mtrlloc」
     * 胶水:正在使用的胶水
     * 锡膏冷藏：以在用的锡膏
     *
     * @param params
     */
    private void queryBySruseDataMtrlLoc(DataRow params) {
        // Lists the order's material locations whose material has special type 2 or 3. Because the
        // filter is on a bs_mtrl column, locations without a matching bs_mtrl row drop out, as
        // with an inner join.
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        String sql = "select loc.mtrl_code,loc.main_code,loc.is_main,loc.wp_code,loc.pl_code,\n" +
                "loc.dev_code,loc.sub_code,loc.pos_code,loc.pos_type,loc.dosage,\n" +
                "mtrl.mtrl_name,mtrl.mtrl_desc \n" +
                "from bs_mo_mtrlloc loc\n" +
                "left join bs_mtrl mtrl on loc.org_code = mtrl.org_code and \n" +
                "loc.mtrl_code = mtrl.mtrl_code \n" +
                "where loc.org_code =:org_code and loc.mo_code =:mo_code and mtrl.mtrl_spcl in (2,3)";
        DataTable dts = masterDaoHelper.select(sql, temp);
        // An order with none of these materials cannot take a reel. saveSruseLpnMn calls this
        // method too, so the save also fails here in that case.
        if (dts.isEmpty()) {
            // 该工单[{0}]没有正在使用的锡膏或胶水
            String msg = messageHelper.getAsFormat("mes.msg.0387", params.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        // Stored as row.locs, where saveSruseLpnMn reads it; an earlier locs entry is replaced.
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("locs", dts);
    }

    /**
     * 判断当前工单是否需校验胶水上线次数
     *
     * @param params
     */
    private void checkMspPhaseSrResult(DataRow params) {
        // Reads mo_hd, so checkMspPhaseSrMo must run first.
        DataRow moHd = params.getObject("row", DataRow.class).getObject("mo_hd", DataRow.class);
        int msp30 = bsPhasePrmService.getInt(params.getString("org_code"), moHd.getString("phase_code"), "mesp0030", true);
        // result is replaced rather than merged, so any earlier params.result is dropped. flag is
        // true only when mesp0030 equals 1; a value of 0 or 2 leaves it false.
        DataRow result = new DataRowImpl();
        params.setObject("result", result);
        result.setObject("flag", false);
        if (1 == msp30) {
            result.setObject("flag", true);
        }
    }

    /**
     * 锁定分析工单
     *
     * @param params
     */
    private void checkMspPhaseSrMo(DataRow params) {
        // Loads the order with check_type 1; the scratch row it is stored in was created by
        // checkMspPhaseSrParams.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow moHd = checkHelper.checkData(in);
        // The stored mo_hd supplies the phase code for checkMspPhaseSrResult.
        params.getObject("row", DataRow.class).setObject("mo_hd", moHd);
    }

    /**
     * 接口校验
     *
     * @param params
     */
    private void checkMspPhaseSrParams(DataRow params) {
        // Requires org_code and mo_code, and creates the scratch row when it is absent.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3);
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * Non-WMS online check. It needs stock_hd and mo_hd already in the scratch row and returns at
     * once when WMS is enabled.
     */
    private void cehckSruseLpnNotWms(DataRow params) {
        if (grantHelper.enableWms()) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow stockHd = row.getObject("stock_hd", DataRow.class);
        // The reel is read again by lpn_id with a different check_type, and its sp_stat must be
        // one of 0, 7, 9 or 11.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_lpn_stock");
        in.setObject("lpn_id", stockHd.getObject("lpn_id"));
        in.setLong("check_type", 274877906945L);
        DataRow dataRow = checkHelper.checkData(in);
        // LPN状态
        checkHelper.checkStat(dataRow, "lpn", "sp_stat", new int[]{0, 7, 9, 11});
        // Only a reel already in status 9 needs the usage history check below. That status is
        // taken from stock_hd, which was loaded earlier.
        if (9 == stockHd.getInt("sp_stat")) {
            // Takes the mes_sruse row with the highest messr_inc for this reel in this
            // organisation.
            String sql = "select messr_inc,sr_date,sr_stat,pl_code from mes_sruse \n" +
                    "where messr_inc=(select max(messr_inc) from mes_sruse where \n" +
                    "org_code=:org_code and lpn_id =:lpn_id)";
            DataRow temp = new DataRowImpl();
            temp.addAll(params, new String[]{"org_code"});
            temp.addAll(stockHd, new String[]{"lpn_id"});
            DataRow dsSr = masterDaoHelper.selectOne(sql, temp);
            // A reel with no usage history has no further restriction.
            if (null == dsSr) {
                return;
            }
            // The latest row must have sr_stat 9; any other value refuses the reel.
            if (9 != dsSr.getInt("sr_stat")) {
                // LPN:${lpn}已虚拟上线,若要正式上线,请先虚拟下线
                String msg = messageHelper.getAsFormat("mes.msg.0389", params.getObject("lpn"));
                throw new BusinessException(msg);
            }
            // 刚进行下库操作无法上线
            String pltemp = "";
            if (params.existsAndNotEmpty("pl_code")) {
                pltemp = params.getString("pl_code");
            }
            // Only a line change consults mesp0028. A value of 1 refuses the change; any other
            // value lets the reel move to this line.
            if (!StringUtils.equals(pltemp, dsSr.getString("pl_code"))) {
                // mesp0028 是否允许虚拟上线与跨线上料
                DataRow moHd = row.getObject("mo_hd", DataRow.class);
                int msp28 = bsPhasePrmService.getInt(params.getString("org_code"), moHd.getString("phase_code"), "mesp0028", true);
                if (1 == msp28) {
                    // MESPL配置为不允许跨线上料,无法进行上线
                    String msg = messageHelper.getAsFormat("mes.msg.0390", params.getString("lpn"), dsSr.getObject("pl_code"));
                    throw new BusinessException(msg);
                }

            }
            // A missing or empty sr_date on the latest row is refused outright, which also keeps
            // the time arithmetic below from reading an absent date.
            if (dsSr.notExists("sr_date") || dsSr.existsAndIsEmpty("sr_date")) {
                // mes.msg.0392=LPN:${0}已虚拟上线,请先虚拟下线
                String msg = messageHelper.getAsFormat("mes.msg.0392", params.getString("lpn"));
                throw new BusinessException(msg);
            }
            // Time since the last online is measured against database server time, not the
            // application clock.
            Date srDate = dsSr.getDate("sr_date");
            Date serverDateTime = masterDaoHelper.getServerDateTime();
            long time1 = srDate.getTime();
            long time2 = serverDateTime.getTime();
            // 180 * 1000 is three minutes in milliseconds. Last online at 10:00:00 with server
            // time 10:02:30 gives 150000 and is refused; 10:03:00 gives exactly 180000 and passes.
            if ((time2 - time1) < (180 * 1000)) {
                // 3分钟内无法再次上线
                String msg = messageHelper.getAsFormat("mes.msg.0391", params.getObject("lpn"), params.getObject("mo_code"),
                        formatHelper.formatDateTime(srDate));
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * wms版调用common的wmsCheckSrJy接口校验
     *
     * @param params
     */
    private void cehckSruseLpnIsWms(DataRow params) {
        // WMS counterpart of cehckSruseLpnNotWms. It needs stock_hd and mo_hd in the scratch row,
        // plus params.result.flag.
        if (grantHelper.enableWms()) {
            DataRow row = params.getObject("row", DataRow.class);
            DataRow stockHd = row.getObject("stock_hd", DataRow.class);
            DataRow moHd = row.getObject("mo_hd", DataRow.class);
            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code", params.getObject("org_code"));
            temp.setObject("amo_code", params.getObject("mo_code"));
            temp.setObject("alpn_id", stockHd.getObject("lpn_id"));
            // Every material code listed for the order is sent, so the WMS side receives the whole
            // list rather than this reel's material alone.
            List<String> aMcs = getAmtrlCodesLoc(params);
            temp.setObject("amtrl_codes", aMcs);
            // 校验使用用料品
            // 物品卷步骤 当传入的结果为true 才会调用共用的判断
            if (params.getObject("result", DataRow.class).getObject("flag", Boolean.class)) {
                temp.setObject("ais_olnycheck", "y");
            } else {
                temp.setObject("ais_olnycheck", "n");
            }
            // 查询当前枚举值
            int msp28 = bsPhasePrmService.getInt(params.getString("org_code"), moHd.getString("phase_code"), "mesp0028", true);
            temp.setObject("mesp0028", msp28);
            wmsSgCommonService.wmsCheckSrJy(temp);

        }
    }

    /**
     * 获取工单备料用料品
     *
     * @param params
     * @return
     */
    private List<String> getAmtrlCodesLoc(DataRow params) {
        // Returns an empty list, never null, when the order has no material locations. Duplicate
        // codes from several locations are kept in the list.
        List<String> list = new ArrayList<>();
        String sql = "select mtrl_code from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            return list;
        }
        dts.forEach(b -> list.add(b.getString("mtrl_code")));
        return list;
    }

    /**
     * 校验是否报废
     *
     * @param params
     */
    private void cehckSruseLpnRc(DataRow params) {
        // Combines request keys with the reel's material code and lpn_id from stock_hd, so
        // cehckSruseLpnGre must have run first.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow stockHd = row.getObject("stock_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "lpn"});
        temp.setObject("mtrl_code", stockHd.getObject("mtrl_code"));
        temp.setObject("lpn_id", stockHd.getObject("lpn_id"));
        checkIsRc(temp);
    }

    /**
     * 校验是否报废
     */
    private void checkIsRc(DataRow params) {
        // The order is loaded with check type 9. selectDataRow is then cleared and reused for each
        // scrap lookup.
        DataRow selectDataRow = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRow(selectDataRow, params, new String[]{"org_code", "mo_code"});
        DataRow bsMo =
                checkHelper.checkData("bs_mo", selectDataRow, 9L);
        String lpnId = params.getString("lpn_id");
        // Orders in a group are checked together: every order with the same mo_grp and is_over n
        // is selected by those two columns alone, and the reel fails if any of them reports a
        // scrap code.
        if (bsMo.existsAndNotNull("mo_grp")) {
            String getMoGrp = "select org_code,cust_code,prod_code,mo_code from bs_mo where mo_grp =:mo_grp and is_over='n'";
            // bsMo itself is the bind row and supplies mo_grp.
            DataTable dataTable = masterDaoHelper.select(getMoGrp, bsMo);
            // An empty group result means no scrap lookup is made at all in this branch.
            for (int i = 0; i < dataTable.size(); i++) {
                selectDataRow.clear();
                selectDataRow.setObject("aorg_code", dataTable.get(i).getObject("org_code"));
                selectDataRow.setObject("amtrl_code", params.getObject("mtrl_code"));
                selectDataRow.setObject("acust_code", dataTable.get(i).getObject("cust_code"));
                selectDataRow.setObject("aprod_code", dataTable.get(i).getObject("prod_code"));
                selectDataRow.setObject("amo_code", dataTable.get(i).getObject("mo_code"));
                selectDataRow.setObject("alpn", params.getObject("lpn"));
                selectDataRow.setObject("alpn_id", lpnId);
                DataRow rcRow = bsRcService.bsGetLpnPartRcCode(selectDataRow);
                // The first order whose lookup returns rc_code stops the loop with an error naming
                // that scrap code.
                if (rcRow.existsAndNotNull("rc_code")) {
                    // 物品卷[{0}]属于报废物品卷[{1}]，请带回处理
                    // 属于报废物品卷
                    String msg = messageHelper.getAsFormat("smt.msg.0218", params.getString("lpn"), rcRow.getString("rc_code"));
                    throw new BusinessException(msg);
                }
            }
        } else {
            // Without a group, only the order itself is looked up with its own customer and
            // product codes.
            selectDataRow.clear();
            selectDataRow.setObject("aorg_code", bsMo.getObject("org_code"));
            selectDataRow.setObject("amtrl_code", params.getObject("mtrl_code"));
            selectDataRow.setObject("acust_code", bsMo.getObject("cust_code"));
            selectDataRow.setObject("aprod_code", bsMo.getObject("prod_code"));
            selectDataRow.setObject("amo_code", bsMo.getObject("mo_code"));
            selectDataRow.setObject("alpn", params.getObject("lpn"));
            selectDataRow.setObject("alpn_id", lpnId);
            DataRow rcRow = bsRcService.bsGetLpnPartRcCode(selectDataRow);
            if (rcRow.existsAndNotNull("rc_code")) {
                // 物品卷[{0}]属于报废物品卷[{1}]，请带回处理
                // 属于报废物品卷
                String msg = messageHelper.getAsFormat("smt.msg.0218", params.getString("lpn"), rcRow.getString("rc_code"));
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * 增加锁定的检验
     *
     * @param params
     */
    private void cehckSruseLpnMoTf(DataRow params) {
        // A recent return lock on the order blocks loading. tf_lock_date 08:00:00 with server time
        // 08:01:59 gives 119000 ms, under 180000, so the reel is refused; an empty tf_lock_date
        // skips the check.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        if (moHd.existsAndNotEmpty("tf_lock_date")) {
            Date serverDateTime = masterDaoHelper.getServerDateTime();
            Date tfLockDate = moHd.getDate("tf_lock_date");
            long currTime = serverDateTime.getTime() - tfLockDate.getTime();
            if (currTime < (180 * 1000)) {
                // 退料锁定 工单:{0} 距离退料锁定时间不足3分钟,无法进行上线
                String msg = messageHelper.getAsFormat("mes.msg.0319", moHd.getObject("mo_code"));
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * 校验物品卷上线的工单正确
     *
     * @param params
     */
    private void cehckSruseLpnMo(DataRow params) {
        // CHECK_TYPE:1-检验此记录存在
        // 校验工单号
        DataRow in = new DataRowImpl();
        // Stores the order as row.mo_hd before anything else, because cehckSruseLpnSmtDevTf,
        // cehckSruseLpnMoTf and both WMS branches read it.
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mo_hd", dataRow);
        // Orders with mo_stat 2 or 3 skip the device transfer check; every other status needs the
        // transfer record.
        if (2 == dataRow.getInt("mo_stat") || 3 == dataRow.getInt("mo_stat")) {
            // 工单状态为2或3时无需校验
        } else {
            cehckSruseLpnSmtDevTf(params);
        }
    }

    /**
     * 校验是否在用料清单中
     *
     * @param params
     */
    private void cehckSruseLpnMtrlLoc(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow stockHd = row.getObject("stock_hd", DataRow.class);
        // This list is not limited to special type 2 or 3, unlike queryBySruseDataMtrlLoc.
        String sql = "select mtrl_code from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        // An order with no material locations and a reel whose material is not on the list produce
        // the same message.
        if (dts.isEmpty()) {
            //物品卷{0}的物料{1}不在工单用料清单{2}中
            String msg = messageHelper.getAsFormat("mes.msg.0364", params.getObject("lpn"), stockHd.getObject("mtrl_code"),
                    params.getObject("mo_code"));
            throw new BusinessException(msg);
        }
        // Uses an exact, case-sensitive match on mtrl_code; any matching location is enough.
        List<DataRowImpl> list = dts.stream().filter(b -> stockHd.getString("mtrl_code").equals(b.getString("mtrl_code")))
                .collect(Collectors.toList());
        if (list.isEmpty()) {
            //物品卷{0}的物料{1}不在工单用料清单{2}中
            String msg = messageHelper.getAsFormat("mes.msg.0364", params.getObject("lpn"), stockHd.getObject("mtrl_code"),
                    params.getObject("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * 胶水
     *
     * @param params
     */
    private void cehckSruseLpnGlueSr(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow stockHd = row.getObject("stock_hd", DataRow.class);
        // 校验是否胶水
        DataRow in = new DataRowImpl();
        // Loads the reel's material with check_type 1 to read its mtrl_spcl.
        in.setString("model_code", "bs_mtrl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mtrl_code", stockHd.getObject("mtrl_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        // Only special types 2 and 3 pass; any other type is refused with its display name in the
        // message.
        if (2 == dataRow.getInt("mtrl_spcl") || 3 == dataRow.getInt("mtrl_spcl")) {
        } else {
            // 物品卷[{0}]的物料[{1}],属于特性[{2}]的物料,无法进行胶水上线
            String val = columnMapHelper.getColumnValueName("mtrl_spcl", dataRow.getInt("mtrl_spcl"));
            String msg = messageHelper.getAsFormat("mes.msg.0753", params.getString("lpn"),
                    dataRow.getString("mtrl_code"), val);
            throw new BusinessException(msg);
        }
        // Stored as row.mtrl_hd, from which saveSruseLpnMn copies mtrl_spcl.
        row.setObject("mtrl_hd", dataRow);
    }

    /**
     * 识别物品卷
     *
     * @param params
     */
    private void cehckSruseLpnGre(DataRow params) {
        checkHelper.checkParams(params, "lpn", 3);
        // The scanned value is resolved by getLpn for the organisation, and the result replaces
        // params.lpn. Every later step, the save and the log then use the resolved value.
        String lpnQrcode = params.getString("lpn");
        String orgCode = params.getString("org_code");

        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setObject("org_code", orgCode);
        strategyDataRow.setObject("lpn_qrcode", lpnQrcode);
        lpnQrcode = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpnQrcode);
        DataRow row = params.getObject("row", DataRow.class);
        bsLpnCommonService.checkSeqLpn(params.getString("lpn"), params.getString("org_code"));
        // The stock record is loaded with a combined check_type, and the value 10 is passed under
        // _stat_values_not_sp_stat. The returned row becomes row.stock_hd for all later checks and
        // the save.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_lpn_stock");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("lpn", params.getObject("lpn"));
        in.setObject("_stat_values_not_sp_stat", Collections.singletonList(10));
        in.setLong("check_type", 279172879433L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("stock_hd", dataRow);
        // Only the stock row's lpn_id, not the scanned code, is passed to the MSD service.
        DataRow inParams = new DataRowImpl();
        inParams.setObject("aorg_code", params.getObject("org_code"));
        inParams.setObject("alpn_id", dataRow.getObject("lpn_id"));
        wmsMsdManageService.wmsCheckLpnIsMsdOverDue(inParams);
    }

    /**
     * 接口校验
     *
     * @param params
     */
    private void cehckSruseLpnParams(DataRow params) {
        // Shared by checkSruseLpn and checkSruseLpnQty; an existing scratch row is kept.
        checkHelper.checkParams(params, new String[]{"org_code", "lpn", "mo_code"}, 3);
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * 非WMS结果集
     * 展示的物品卷
     *
     * @param params
     */
    private void showLpnDtIsNotWms(DataRow params) {
        if (!grantHelper.enableWms()) {
            DataRow row = params.getObject("row", DataRow.class);
            DataTable dsMtrl = row.getObject("ds_mtrl", DataTable.class);
            // An empty material list skips the query, which also avoids binding an empty list to
            // the IN clause.
            if (dsMtrl.isEmpty()) {
                row.setObject("wms_ds_mtrl", new DataTable());
                return;
            }
            // Lists reels with sp_stat 0, 5, 7, 9 or 11. The ORDER BY puts status 0 last, so a
            // reel in status 9 comes before one in status 0, with no order set inside each group.
            // sr_date is always null in this list.
            String sql = "select a.lpn,a.mtrl_code,a.store_code,null sr_date,b.mtrl_name,b.mtrl_desc\n" +
                    "from bs_lpn_stock a \n" +
                    " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                    "where a.org_code=:org_code \n" +
                    " and a.mtrl_code in (:mtrl_codes)\n" +
                    " and sp_stat in(0,5,7,9,11)\n" +
                    "order by case when sp_stat =0 then 1  else 0 end";
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            List<String> mtrlCodes = new ArrayList<>();
            dsMtrl.forEach(b -> mtrlCodes.add(b.getString("mtrl_code")));
            temp.setObject("mtrl_codes", mtrlCodes);
            // Every matching reel is returned; showLpnDt trims the table to 20 rows.
            DataTable dts = masterDaoHelper.select(sql, temp);
            row.setObject("wms_ds_mtrl", dts);
        }
    }

    /**
     * 展示的物品卷「WMS结果集」
     *
     * @param params
     */
    private void showLpnDtIsWms(DataRow params) {
        // Sends the order and its type 2 or 3 material codes to the WMS side and keeps the
        // returned table as row.wms_ds_mtrl. Unlike the non-WMS path, an empty material list is
        // still sent.
        if (grantHelper.enableWms()) {
            DataRow row = params.getObject("row", DataRow.class);
            DataTable dsMtrl = row.getObject("ds_mtrl", DataTable.class);
            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code", params.getObject("org_code"));
            temp.setObject("amo_code", params.getObject("mo_code"));
            List<String> tempList = new ArrayList<>();
            dsMtrl.forEach(b -> tempList.add(b.getString("mtrl_code")));
            temp.setObject("amtrl_codes", tempList);
            DataTable dts = wmsSgCommonService.wmsGetJySrLpn(temp);
            row.setObject("wms_ds_mtrl", dts);
        }
    }

    /**
     * 生产应用物料
     *
     * @param params
     */
    private void showLpnDtDsMtrl(DataRow params) {
        // Distinct codes, so a material placed at several locations appears only once.
        DataRow row = params.getObject("row", DataRow.class);
        String sql = "select distinct a.mtrl_code from bs_mo_mtrlloc a \n" +
                "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and b.mtrl_spcl in (2,3)\n";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        // row.ds_mtrl is read by both list steps, whichever of them runs.
        row.setObject("ds_mtrl", dts);
    }

    /**
     * 作用:校验接口参数
     *
     * @param params
     */
    private void showLpnDtCkParams(DataRow params) {
        // Shared by showLpnDt and queryBySruseData.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3);
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * Gathers the values shown after a reel is scanned: the reel stock, its material and the order
     * schedule, each required to exist. params.lpn is used as given, without QR resolution.
     */
    private void getScanNumMsgSetData(DataRow params) {
        // 物品卷
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_lpn_stock");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("lpn", params.getObject("lpn"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        // in is cleared and reused between lookups so that no key from one model is carried into
        // the next.
        in.clear();
        // 物料
        in.setString("model_code", "bs_mtrl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
        in.setLong("check_type", 1);
        DataRow dataRow1 = checkHelper.checkData(in);
        in.clear();
        // 工单
        in.setString("model_code", "bs_mo_sched");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow2 = checkHelper.checkData(in);
        // A result passed by the caller is kept and the five values are added to it: init_lqty
        // from the reel, code, name and description from the material, and pl_code from the order
        // schedule.
        if (params.notExists("result")) {
            params.setObject("result", new DataRowImpl());
        }
        params.getObject("result", DataRow.class).setObject("init_lqty", dataRow.getObject("init_lqty"));
        params.getObject("result", DataRow.class).setObject("mtrl_code", dataRow1.getObject("mtrl_code"));
        params.getObject("result", DataRow.class).setObject("mtrl_name", dataRow1.getObject("mtrl_name"));
        params.getObject("result", DataRow.class).setObject("mtrl_desc", dataRow1.getObject("mtrl_desc"));
        params.getObject("result", DataRow.class).setObject("pl_code", dataRow2.getObject("pl_code"));
    }

    /**
     * 校验接口参数
     *
     * @param params
     */
    private void getScanNumMsgParams(DataRow params) {
        // No scratch row is created here, because getScanNumMsgSetData writes only to result.
        checkHelper.checkParams(params, new String[]{"org_code", "lpn", "mo_code"}, 3);
    }

    /**
     * 更新完成后加上日志「物品卷上线」
     *
     * @param params
     */
    private void saveSruseLpnLog(DataRow params) {
        // Runs last in the save, since it reads mn_hd from saveSruseLpnMn and stock_up from
        // saveSruseLpnStock.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow stockHd = row.getObject("stock_hd", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00015");
        bsLogDto.getBody().setObject("lpn_id", stockHd.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", stockHd.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", stockHd.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", params.getObject("mo_code"));
        // The bs_mn_lpn detail row copies all of mn_hd and adds the log time and user.
        DataRow otherRow = bsLogDto.add("bs_mn_lpn");
        DataRow mnHd = row.getObject("mn_hd", DataRow.class);
        otherRow.addAll(mnHd);
        otherRow.setObject("tb_date", masterDaoHelper.getServerDateTime());
        otherRow.setObject("tb_user", requestHelper.getUser().getUserCode());
        DataRow otherRow1 = bsLogDto.add("bs_lpn_stock");
        otherRow1.setObject("tb_date", masterDaoHelper.getServerDateTime());
        otherRow1.setObject("tb_user", requestHelper.getUser().getUserCode());
        // stock_up exists only when the non-WMS path changed the reel. Otherwise the stock detail
        // row records sp_stat 9 and is_useup y, the values that path writes.
        if (row.exists("stock_up")) {
            DataRow stockUp = row.getObject("stock_up", DataRow.class);
            otherRow1.addAll(stockUp, new String[]{"sp_stat", "is_useup"});
        } else {
            otherRow1.setObject("sp_stat", 9);
            otherRow1.setObject("is_useup", "y");
        }
        bsService.insertBsLog(bsLogDto);
        // The IMS log always uses the reel's lpn as doc_code, but it carries log_data only when
        // stock_up exists.
        DataRow imsLog = new DataRowImpl();
        imsLog.setString("log_type", "m");
        if (row.exists("stock_up")) {
            DataRow stockUp = row.getObject("stock_up", DataRow.class);
            imsLog.setObject("log_data", stockUp);
        }
        imsLog.setObject("doc_code", params.getObject("lpn"));
        masterDaoHelper.insertImsLog(imsLog);
    }

    /**
     * 非wms上线记录
     *
     * @param params
     */
    private void saveSruseLpnMesSr(DataRow params) {
        // With WMS enabled, no mes_sruse rows are written.
        if (grantHelper.enableWms()) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow stockHd = row.getObject("stock_hd", DataRow.class);
        // Rows are added only for a reel that has no mes_sruse row yet; a reel already recorded
        // keeps its history unchanged.
        String sql = "select 1 from mes_sruse where org_code=:org_code and lpn_id=:lpn_id";
        DataRow in = new DataRowImpl();
        in.addAll(stockHd, new String[]{"org_code", "lpn_id"});
        if (!masterDaoHelper.hasData(sql, in)) {
            in.clear();
            in.setObject("messr_inc", masterDaoHelper.getSequenceValue("messr_inc"));
            in.setObject("org_code", stockHd.getObject("org_code"));
            in.setObject("lpn_id", stockHd.getObject("lpn_id"));
            in.setObject("lpn", stockHd.getObject("lpn"));
            in.setObject("mtrl_code", stockHd.getObject("mtrl_code"));
            in.setObject("sr_date", masterDaoHelper.getServerDateTime());
            // in2 copies in before sr_stat is set. The first row therefore gets sr_stat 5 with no
            // order or line, and the second gets sr_stat 9 with mo_code and pl_code.
            DataRow in2 = new DataRowImpl();
            in2.addAll(in);
            in.setObject("sr_stat", 5);
            // 虚拟上线
            in2.setObject("sr_stat", 9);
            in2.setObject("mo_code", params.getObject("mo_code"));
            in2.setObject("pl_code", params.getObject("pl_code"));
            // Each inserted row gets its own sequence value as messr_inc.
            in.setObject("messr_inc", masterDaoHelper.getSequenceValue("messr_inc"));
            masterDaoHelper.insertTable("mes_sruse", in);
            // When this sr_stat 9 row is the reel's latest, it carries the pl_code and sr_date
            // that cehckSruseLpnNotWms compares on a later scan.
            in2.setObject("messr_inc", masterDaoHelper.getSequenceValue("messr_inc"));
            masterDaoHelper.insertTable("mes_sruse", in2);
        }
    }

    /**
     * 上线数据
     *
     * @param params
     */
    private void saveSruseLpnMtrlLd(DataRow params) {
        // mes_mo_mtrl_ld
        // 上线
        DataRow row = params.getObject("row", DataRow.class);
        // Reads mn_hd, so saveSruseLpnMn must already have run; the location and material fields
        // are copied from it.
        DataRow mnHd = row.getObject("mn_hd", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", moHd.getObject("org_code"));
        in.setObject("mn_inc", mnHd.getObject("mn_inc"));
        in.setObject("mo_code", moHd.getObject("mo_code"));
        in.setObject("prod_code", moHd.getObject("prod_code"));
        in.setObject("wp_code", mnHd.getObject("wp_code"));
        in.setObject("pl_code", mnHd.getObject("pl_code"));
        in.setObject("dev_code", mnHd.getObject("dev_code"));
        in.setObject("sub_code", mnHd.getObject("sub_code"));
        in.setObject("pos_code", mnHd.getObject("pos_code"));
        in.setObject("pos_type", mnHd.getObject("pos_type"));
        in.setObject("mtrl_code", mnHd.getObject("mtrl_code"));
        in.setObject("mtrl_spcl", mnHd.getObject("mtrl_spcl"));
        in.setObject("dosage", mnHd.getObject("dosage"));
        in.setObject("is_main", mnHd.getObject("is_main"));
        in.setObject("main_code", mnHd.getObject("main_code"));
        in.setObject("lpn_id", mnHd.getObject("lpn_id"));
        in.setObject("lpn", mnHd.getObject("lpn"));
        // The loading row is inserted with ld_stat 2, remain_qty zero and is_ld_qc n.
        in.setObject("ld_stat", 2);
        // ld_qty and used_qty both take sr_qty when it is present, otherwise 1; for example,
        // sr_qty 250 gives 250 for both.
        if (params.exists("sr_qty")) {
            in.setObject("ld_qty", params.getObject("sr_qty"));
        } else {
            in.setObject("ld_qty", 1);
        }
        in.setObject("ld_by", mnHd.getObject("ld_by"));
        in.setObject("ld_date", mnHd.getObject("ld_date"));
        if (params.exists("sr_qty")) {
            in.setObject("used_qty", params.getObject("sr_qty"));
        } else {
            in.setObject("used_qty", 1);
        }
        in.setObject("remain_qty", BigDecimal.ZERO);
        in.setObject("is_ld_qc", "n");
        // The loading row's key comes from its own ld_inc sequence.
        in.setObject("ld_inc", masterDaoHelper.getSequenceValue("ld_inc"));
        masterDaoHelper.insertTable("mes_mo_mtrl_ld", in);
    }

    /**
     * 备料数据
     *
     * @param params
     */
    private void saveSruseLpnMn(DataRow params) {
        // Re-reads the order's type 2 or 3 locations into row.locs. If there are none, the save
        // fails here with mes.msg.0387.
        queryBySruseDataMtrlLoc(params);
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow mtrlHd = row.getObject("mtrl_hd", DataRow.class);
        DataRow stockHd = row.getObject("stock_hd", DataRow.class);
        DataTable locs = row.getObject("locs", DataTable.class);
        // When several locations hold the reel's material, the first one returned supplies
        // main_code, is_main, dosage and the location fields.
        List<DataRowImpl> list = locs.stream().filter(b -> b.getString("mtrl_code").equals(stockHd.getString("mtrl_code")))
                .collect(Collectors.toList());
        DataRowImpl locMtrl = list.get(0);
        DataRow in = new DataRowImpl();
        // mn_hd is placed in the scratch row for the loading and log steps that follow.
        row.setObject("mn_hd", in);
        in.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
        in.setObject("org_code", moHd.getObject("org_code"));
        // mn_code is the order code, and the store and lot fields come from the reel's stock
        // record.
        in.setObject("mn_code", moHd.getObject("mo_code"));
        in.setObject("mn_src_type", 2);
        in.setObject("mn_out_by", requestHelper.getUser().getUserCode());
        in.setObject("mn_out_date", masterDaoHelper.getServerDateTime());
        in.setObject("lpn_id", stockHd.getObject("lpn_id"));
        in.setObject("lpn", stockHd.getObject("lpn"));
        in.setObject("out_store_code", stockHd.getObject("store_code"));
        in.setObject("out_storeloc_code", stockHd.getObject("storeloc_code"));
        in.setObject("mtrl_code", stockHd.getObject("mtrl_code"));
        in.setObject("main_code", locMtrl.getObject("main_code"));
        in.setObject("is_main", locMtrl.getObject("is_main"));
        in.setObject("mtrl_spcl", mtrlHd.getObject("mtrl_spcl"));
        in.setObject("lotno", stockHd.getObject("lotno"));
        in.setObject("sku_code", stockHd.getObject("sku_code"));
        in.setObject("is_cmp_sku", "n");
        in.setObject("is_rc", "n");
        // lpn_init_qty and lld_qty both take sr_qty when it is present, otherwise 1.
        if (params.exists("sr_qty")) {
            in.setObject("lpn_init_qty", params.getObject("sr_qty"));
        } else {
            in.setObject("lpn_init_qty", 1);
        }
        in.setObject("lpn_out_stat", 1);
        in.setObject("lpn_mp_stat", 3);
        in.setObject("is_rcv", "y");
        in.setObject("rcv_by", requestHelper.getUser().getUserCode());
        in.setObject("rcv_date", masterDaoHelper.getServerDateTime());
        in.setObject("is_wrqueue", "y");
        in.setObject("remain_qty", BigDecimal.ZERO);
        in.setObject("mn_out_way", 1);
        in.setObject("is_out_qc", "n");
        in.setObject("wp_code", locMtrl.getObject("wp_code"));
        in.setObject("pl_code", locMtrl.getObject("pl_code"));
        in.setObject("dev_code", locMtrl.getObject("dev_code"));
        in.setObject("sub_code", locMtrl.getObject("sub_code"));
        in.setObject("pos_code", locMtrl.getObject("pos_code"));
        in.setObject("pos_type", locMtrl.getObject("pos_type"));
        in.setObject("dosage", locMtrl.getObject("dosage"));
        in.setObject("is_bind", "n");
        in.setObject("ld_by", requestHelper.getUser().getUserCode());
        in.setObject("ld_date", masterDaoHelper.getServerDateTime());
        if (params.exists("sr_qty")) {
            in.setObject("lld_qty", params.getObject("sr_qty"));
        } else {
            in.setObject("lld_qty", 1);
        }
        in.setObject("is_auto_bind", "n");
        in.setObject("is_check_qty", "n");
        in.setObject("is_online_check", "n");
        masterDaoHelper.insertTable("bs_mn_lpn", in);
    }

    /**
     * 库存变动
     *
     * @param params
     */
    private void saveSruseLpnStock(DataRow params) {
        // Only the non-WMS path changes bs_lpn_stock here.
        if (grantHelper.enableWms()) {
            return;
        }
        DataRow stockHd = params.getObject("row", DataRow.class).getObject("stock_hd", DataRow.class);
        // 更新物品卷状态
        // 虚拟上线:9
        if (9 != stockHd.getInt("sp_stat")) {
            // A reel already at status 9 is left as is and no stock_up is recorded. Otherwise
            // lpn_id and the current sp_stat and is_useup go under old_ keys, with the new values
            // 9 and y.
            DataRow up = new DataRowImpl();
            up.setObject("old_lpn_id", stockHd.getObject("lpn_id"));
            up.setObject("old_sp_stat", stockHd.getObject("sp_stat"));
            up.setObject("sp_stat", 9);
            up.setObject("old_is_useup", stockHd.getObject("is_useup"));
            up.setObject("is_useup", "y");
            masterDaoHelper.updateTable("bs_lpn_stock", up);
            // Kept as row.stock_up for saveSruseLpnLog.
            params.getObject("row", DataRow.class).setObject("stock_up", up);
        }
    }

    /**
     * 接口校验
     *
     * @param params
     */
    private void saveSruseLpnParams(DataRow params) {
        // row is required, since every save step reads the stock_hd, mo_hd and mtrl_hd that
        // checkSruseLpn stored there on the same params.
        checkHelper.checkParams(params,
                new String[]{"org_code", "lpn", "mo_code", "row"}, 3);
    }
}
