/*
 * Backs the warehouse LPN query screen and PDA single-LPN printing. checkScanLpn resolves the
 * scanned code to an LPN, copies it and the organization into p under alpn and aorg_code, and
 * fills p with the rows the screen reads, such as ds_lpn_out, ds_ext, stock_lpn_mas, ro_lpn_mas
 * and info. getDsExtTable reuses ds_ext when the scan already loaded it. queryExposeTimeData
 * measures an LPN's exposure from the wms_msd_* tables against the allowed time of its bs_msd_lv
 * level. checkStepPrintLpn validates an LPN and picks a label template, and savePrintLpn only logs
 * the print.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class BsRmQueryLpnService extends BaseService {

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsService bsService;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * 仓库信息查询界面,扫描lpn的时候
     *
     * @param p dr
     */
    public void checkScanLpn(DataRow p) {

        checkHelper.checkData("ims_org", p, 9L);

        //检查必要参数
        checkHelper.checkParams(p, "lpn_qrcode", 3L);

        DataRow dd = DataRowImpl.create();
        dd.setString("lpn_qrcode", p.getString("lpn_qrcode"));
        dd.setString("org_code", p.getString("org_code"));

        String lpn = bsIdQrcodeService.getLpn(p);

        String orgCode = p.getString("org_code");

        // The a-prefixed copies match names such as :aorg_code used in queryExposeTimeData's
        // queries, so p can be passed on to it.
        p.setString("lpn", lpn);

        p.setString("alpn", lpn);
        p.setString("aorg_code", orgCode);
        //查询lpn登记信息

        dd.clear();

        // dsLpn may come back null from this lookup, so every use below tests it first, and a
        // missing row is an error only when the stock lookup does not report is_ok.
        dd.setString("lpn", lpn);

        dd.setString("model_code", "bs_lpn_reg");
        dd.setLong("check_type", 0);

        DataRow dsLpn = checkHelper.checkData(dd);

        //是否外站lpn
        if (dsLpn != null && 2 == dsLpn.getInt("lpn_type")) {
            // An lpn_type 2 registration is handled entirely here: it must belong to the scanning
            // organization, its extension info is attached, and the method returns before the
            // stock lookup below.
            if (!orgCode.equals(dsLpn.getString("org_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0783", new Object[]{
                        lpn, dsLpn.getString("org_code")}));
            }
            DataTable dsExt = bsService.bsGetExtInfo(p);
            p.setObject("ds_lpn_out", dsLpn);
            // ds_ext is set only when rows exist, so getDsExtTable queries again when none were
            // found.
            if (dsExt.isNotEmpty()) {
                p.setObject("ds_ext", dsExt);
            }
            return;
        }

        // info and the ds_lpn and m1 rows are read from p after this call: info 1 looks up
        // bs_lpn_stock_mas by the lpn_id in ds_lpn, and info 2 looks up wms_ro_lpn_dt_mas by the
        // order line keys in m1. Each result is stored only when a row is found.
        DataRow rr = bsService.bsGetLpnInfo(p);
        if (grantHelper.enableMas()) {
            String getDsRd;
            int num = p.getInt("info");
            if (num == 1 && p.existsAndNotEmpty("ds_lpn")) {
                DataRow info = p.getObject("ds_lpn", DataRow.class);
                getDsRd = "select heat_code,heat_lotno,cast_no,frgd_lotno from bs_lpn_stock_mas where lpn_id =:lpn_id ";
                DataRow dsRd = masterDaoHelper.selectOne(getDsRd, info);
                if (null != dsRd) {
                    p.setObject("stock_lpn_mas", dsRd);
                }
            }

            if (num == 2 && p.existsAndNotEmpty("m1")) {
                DataRow info = p.getObject("m1", DataRow.class);
                getDsRd = "select heat_code,heat_lotno,cast_no,frgd_lotno from wms_ro_lpn_dt_mas\n" +
                        "where org_code =:org_code and ro_code =:ro_code and seq =:seq and sub_seq =:sub_seq ";
                DataRow dsRd = masterDaoHelper.selectOne(getDsRd, info);
                if (null != dsRd) {
                    p.setObject("ro_lpn_mas", dsRd);
                }
            }
        }
        // An is_ok of y ends the check before the registration tests, so an LPN with no bs_lpn_reg
        // row can still pass.
        if (rr.existsAndNotNull("is_ok") && "y".equals(rr.getString("is_ok"))) {
            return;
        }

        if (dsLpn == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(p, new String[]{"lpn"}));
        }

        if (!dsLpn.getString("org_code").equals(orgCode)) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dsLpn, "lpn", "org_code"));
        }

        // Only this path sets info to 4 and attaches the registration row as ds_lpn_out.
        int infoFour = 4;
        p.setInt("info", infoFour);
        p.setObject("ds_lpn_out", dsLpn);

    }

    /**
     * 获取库存信息-库存扩展信息
     *
     * @param p dr
     * @return dr
     */
    public DataRow getDsExtTable(DataRow p) {
        DataRow result = DataRowImpl.create();

        // An absent or null ds_ext leads to a fresh bsGetExtInfo call on p.
        if (p.notExistsOrIsNull("ds_ext")) {
            result.setObject("ds_ext_table", bsService.bsGetExtInfo(p));
        } else {
            result.setObject("ds_ext_table", p.getObject("ds_ext"));
        }

        return result;
    }

    public DataRow queryExposeTimeData(DataRow p) {
        long t1 = 0L;
        long t2 = 0L;
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        DataRow result = DataRowImpl.create();
        String startTime = "";
        Date startDate = null;
        // All three displayed durations default to 00:00:00 and keep that value when the rows they
        // need are missing.
        String exposeTime = "00:00:00";
        String msdExRtm = "00:00:00";
        String remainderTimes = "00:00:00";
        // Rows are ordered newest first by created_date; the row returned supplies start_time and
        // start_date, which stay empty and null without one.
        String getDsKf = "select btime from wms_msd_pd \n" +
                "where org_code =:aorg_code and lpn_id =:alpn_id and msd_opt_type=1\n" +
                "order by created_date desc";
        String getDsRd = "select mtrl_code,btm,htm,ktm from wms_msd_rd where org_code=:aorg_code and lpn_id=:alpn_id";
        DataRow dsRd = masterDaoHelper.selectOne(getDsRd, p);

        String getDsPk = "select btime from wms_msd_pk where org_code=:aorg_code and lpn_id=:alpn_id";
        DataRow dsPk = masterDaoHelper.selectOne(getDsPk, p);

        String getDsHk = "select btime from wms_msd_hk where org_code=:aorg_code and lpn_id=:alpn_id";
        DataRow dsHk = masterDaoHelper.selectOne(getDsHk, p);

        String getDsHw = "select btime from wms_msd_hw where org_code=:aorg_code and lpn_id=:alpn_id";
        DataRow dsHw = masterDaoHelper.selectOne(getDsHw, p);

        DataRow dsKf = masterDaoHelper.selectOne(getDsKf, p);
        if (dsKf != null) {
            startTime = formatHelper.formatDateTime(dsKf.getDate("btime"));
            startDate = dsKf.getDate("btime");
        }
        //wms_msd_rd lpn读码表
        //wms_msd_pk lpn包装表
        boolean judge = dsRd != null && dsPk != null;
        if (judge) {
            // 暴露时间(秒) = btm - htm - ktm + 包装至今的时长，再扣除 hk、hw 至今的时长

            long btm = NumberUtils.multiply(dsRd.getNumeric("btm"), 60).longValue();
            long htm = NumberUtils.multiply(dsRd.getNumeric("htm"), 60).longValue();
            long ktm = NumberUtils.multiply(dsRd.getNumeric("ktm"), 60).longValue();
            // Dates are reduced to whole seconds since the epoch by dividing milliseconds by 1000.
            long currentTime = serverDateTime.getTime() / 1000;
            // 包装时间(秒)
            long pktm = dsPk.getDate("btime").getTime() / 1000;
            t1 = btm - htm - ktm + (currentTime - pktm);
            // Each optional hk or hw record subtracts the time since its own btime. For example,
            // btm 10, htm 2 and ktm 1 minutes, with packing 300 s ago, give 600 - 120 - 60 + 300 =
            // 720, and an hk btime 100 s ago lowers that to 620.
            if (dsHk != null) {
                long hktm = dsHk.getDate("btime").getTime() / 1000;
                t1 = t1 - (currentTime - hktm);
            }
            if (dsHw != null) {
                long hwtm = dsHw.getDate("btime").getTime() / 1000;
                t1 = t1 - (currentTime - hwtm);
            }
            exposeTime = BsUtils.convertToHourMinutesSecond(t1);
        }

        //注意：常规表的记录数为空的处理
        DataRow dr = DataRowImpl.create();
        dr.setLong("check_type", 0);
        dr.setString("model_code", "bs_msd_lv");
        dr.setString("msd_lv_code", p.getString("amsd_lv_code"));
        dr.setString("org_code", p.getString("aorg_code"));
        DataRow bsMsdLv = checkHelper.checkData(dr);

        if (bsMsdLv != null) {
            // msd_ex_rtm is multiplied by 3600, so it is held in hours; 2 becomes 7200 seconds.
            t2 = NumberUtils.multiply(bsMsdLv.getNumeric("msd_ex_rtm"), 3600).longValue();
            msdExRtm = BsUtils.convertToHourMinutesSecond(t2);
        }

        //当前时间大于暴露时间的时候 剩余时间 = 0
        if (bsMsdLv != null && judge) {
            // With 7200 allowed and 620 exposed, the remainder is 6580 s, while a zero or negative
            // difference shows 00:00:00. The remainder is computed only when the level row and
            // both the rd and pk rows exist.
            long t3 = t2 - t1;
            if (t3 > 0) {
                remainderTimes = BsUtils.convertToHourMinutesSecond(t3);
            } else {
                remainderTimes = "00:00:00";
            }
        }

        result.setString("start_time", startTime);
        result.setDate("start_date", startDate);
        result.setString("expose_time", exposeTime);
        result.setString("msd_ex_rtm", msdExRtm);
        // msd_ex_rtm_date carries the allowed time as a raw number of seconds, or null when no
        // level row was found.
        result.setNumeric("msd_ex_rtm_date", bsMsdLv != null ? NumberUtils.multiply(bsMsdLv.getNumeric("msd_ex_rtm"), 3600) : null);
        result.setString("remainder_times", remainderTimes);

        return result;
    }

    /**
     * pda扫描打印单lpn码检查
     *
     * @param p dr
     */
    public void checkStepPrintLpn(DataRow p) {

        DataRow dsLpn = checkHelper.checkData("bs_lpn_stock", p, 1L);

        // The material check is given the stock row, so the material comes from dsLpn's columns
        // rather than from p.
        DataRow dsMtrl = checkHelper.checkData("bs_mtrl", dsLpn, 8193L);

        // printOrgLpn 组织级是否允许打印单lpn码
        int printOrgLpnBsp007 = bsOrgPrmService.getInt(dsLpn.getString("org_code"), "bsp007", true);
        // A bsp007 value of 1 blocks single-LPN printing for the LPN's organization.
        if (printOrgLpnBsp007 == 1) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2178", new Object[]{dsLpn.getString("org_code")}));
        }

        DataRow d = DataRowImpl.create();
        // The template lookup takes org_code from p but lpn_id and mtrl_ptype from the validated
        // rows, and its label_temp_code is written back into p for the caller.
        d.setString("org_code", p.getString("org_code"));
        d.setString("lpn_id", dsLpn.getString("lpn_id"));
        d.setInt("mtrl_ptype", dsMtrl.getInt("mtrl_ptype"));
        DataRow ds = bsLpnCommonService.getPdaPrintLabelTempCode(d);
        p.setObject("label_temp_code", ds.getString("label_temp_code"));


    }

    /**
     * pda打印单lpn码，保存
     *
     * @param p dr
     */
    @MasterTransactional
    public void savePrintLpn(DataRow p) {
        // Saving writes only an ims log row of type m for the lpn, with a fixed message as remark.
        DataRow m39 = new DataRowImpl();
        m39.setString("log_type", "m");
        m39.setString("doc_code", p.getString("lpn"));
        m39.setString("remark", messageHelper.get("bs.msg.0495"));
        masterDaoHelper.insertImsLog(m39);
    }
}
