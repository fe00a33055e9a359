/*
 * Runs the QC check on loaded material for a manufacturing order, starting from a scanned LPN QR
 * code. scanLpnFindMoCode resolves the scan to the LPN's last bound order and returns its order,
 * line and device. getCharacterDetailed lists the order's open load records from the last 180
 * days. checkScanLpn validates a scanned LPN against the order and its load record, then stores
 * the rows it found in params. checkEnableQc, checkStepFor, checkVauleStepFor and qcSaveMoldQcData
 * build and save the per-item results. insertDb writes the verdict, and for a defect under the
 * order-type rules it takes the LPN offline and marks its stock. Every step shares state only
 * through the params row, so each later call depends on keys that an earlier call wrote.
 */
package com.renvevex.ims.common.service.mes.feedingmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcotherinspectmanage.QcOtherInspectCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料扫描特征码校验
 */
public class MesFeedCharacterConService extends BaseService {


    /**
     * Key for the DataTable of load records. getCharacterDetailed puts a fresh table under this
     * key in its result, and getShowInfo reads the caller's table under the same key in params.
     */
    public static final String MO_MTRL_LD_TABLE = "mo_mtrl_ld_table";

    /**
     * Used only by checkEnableQc to read the org parameter list bsp090.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Turns scanned QR text into an LPN code, in both scanLpnFindMoCode and checkScanLpn.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Checks the stock attributes of an LPN; the row it returns becomes the source of org_code,
     * lpn_id and mtrl_code for later steps.
     */
    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private ColumnMapHelper columnMapHelper;
    
    @Autowired
    private BsService bsService;

    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    @Autowired
    private QcOtherInspectCommonService qcOtherInspectCommonService;

    /**
     * Used by insertDb to take a defective LPN offline before its binding and stock rows are
     * updated.
     */
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    /**
     * Supplies the custom hooks that checkScanLpn calls before and after its checks and that
     * insertDb calls after saving.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * 根据LPN信息查找制令单
     * */
    public DataRow scanLpnFindMoCode (DataRow params,DataRow result) {
        // The three outputs are cleared first, so a reused result row never carries values from an
        // earlier scan; pl_code and dev_code stay null unless the later checks set them.
        result.setString("pl_code",null);
        result.setString("mo_code",null);
        result.setString("dev_code",null);
        String orgCode = checkHelper.checkDataRowAndGetValue(params,"org_code",
                3L, String.class);
        String lpnFindMoCode = checkHelper.checkDataRowAndGetValue(params,"scan_lpn_find_mo_code",
                3L, String.class);

        // step1: 以二维码获取LPN
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnFindMoCode);
        // The input is raw QR text; the resolved LPN is written back into params so the caller
        // sees the real code.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn",lpn);

        // Pallet LPNs are rejected here; the message shows the display name of lpn_type value 2.
        boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
        if (packLpn) {
            // 栈板条码不允许操作
            String messages = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.get("column.lpn"), lpn, messageHelper.get("column.lpn_type"),
                    columnMapHelper.getColumnValueName("lpn_type", 2));
            throw new BusinessException(messages);
        }
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("lpn",lpn);
        lpnStockCheckDataRow.setString("org_code",orgCode);
        // The check_type value selects which stock checks apply; the returned row supplies
        // org_code and lpn_id for the binding lookup below.
        lpnStockCheckDataRow.setLong("check_type", 37891L);
        DataRow dataRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);

        // 3: 找到LPN最后绑定的制令单号
        DataRow bsParams = DataRowImpl.create();
        // bsGetLpnLastMnInfo takes parameters with an "a" prefix (aorg_code, alpn_id), so the keys
        // are renamed rather than passing dataRow directly.
        bsParams.setString("aorg_code",dataRow.getString("org_code"));
        bsParams.setString("alpn_id",dataRow.getString("lpn_id"));
        DataRow dsMnLpn = bsService.bsGetLpnLastMnInfo(bsParams);
        // 获取LPN的绑定制令为空时，报错如下：
        BusinessAssertion.isFalse(dsMnLpn == null,
                messageHelper.getAsFormat("mes.msg.0411", lpn));
        // 字段校验
        boolean srcTypeBool = dsMnLpn.getInt("mn_src_type") == 2;
        BusinessAssertion.isTrue(srcTypeBool,
                checkHelper.getColumnStatNotOptMsg(dsMnLpn, "lpn", "mn_src_type"));
        // 制令单阶次不能为线边仓预生产批次
        String sqlPhase = " select bs_mo.mo_code,bs_phase.* from bs_mo \n" +
                "  left join bs_phase on bs_mo.phase_code = bs_phase.phase_code and bs_mo.org_code = bs_phase.org_code \n" +
                "  where bs_mo.org_code = :org_code and bs_mo.mo_code = :mn_code";
        // dsMnLpn itself is the bind row, so its org_code and mn_code fill :org_code and :mn_code.
        // When no bs_mo row exists, the else branch at the end throws mes.msg.0413.
        DataRow phaseRow = masterDaoHelper.selectOne(sqlPhase, dsMnLpn);
        if (phaseRow != null) {
            int phaseType = phaseRow.getInt("phase_type");
            // Orders whose phase has phase_type 3 are refused, and the message names that phase
            // type.
            BusinessAssertion.isFalse(phaseType == 3,
                    messageHelper.getAsFormat("mes.msg.0412", lpn, dsMnLpn.getString("mn_code"),
                            columnMapHelper.getColumnValueName("phase_type",phaseType)));
            // 阶次类型为2或LPN带有线别时校验线别
            boolean plBool = phaseType == 2 ||
                    (dsMnLpn.existsAndNotEmpty("pl_code") && ! "-".equals(dsMnLpn.getString("pl_code")));
            if (plBool) {
                // 指定的线别必须有效，且不能是线边仓预生产批次，
                // 规则说明：
                //　1、bs_pl.is_valid必须= 'y',必须有效
                //　2、bs_phase.phase_type <> 3
                String sqlBsPl = "select 1 from bs_pl\n" +
                        "left join ims_org on bs_pl.org_code = ims_org.org_code\n" +
                        "left join bs_phase on bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code\n" +
                        "where bs_pl.org_code = :org_code and bs_pl.pl_code = :pl_code and bs_phase.phase_type <> 3 and bs_pl.is_valid = 'y'";
                // hasData is true only when the line exists in this org, is valid ('y') and its
                // own phase is not type 3.
                Boolean hasData = masterDaoHelper.hasData(sqlBsPl, dsMnLpn);
                BusinessAssertion.isTrue(hasData,
                        messageHelper.getAsFormat("mes.msg.0414", lpn, dsMnLpn.getString("pl_code")));
                // 校验线别对应用户权限
                DataRow paramsPower = DataRowImpl.create();
                paramsPower.setString("org_code", orgCode);
                paramsPower.setString("pl_code", dsMnLpn.getString("pl_code"));
                paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
                // The invalid-line message is placed under _error_message_ for bsCheckUserPlPower,
                // so a permission failure reports the same text as a bad line.
                paramsPower.setObject("_error_message_",
                        messageHelper.getAsFormat("mes.msg.0414", lpn, dsMnLpn.getString("pl_code")));
                bsService.bsCheckUserPlPower(paramsPower);
                // pl_code is returned only when it holds a real value; a phase-2 order whose
                // binding has no line passes the checks but still returns a null pl_code.
                if (dsMnLpn.existsAndNotEmpty("pl_code") && ! "-".equals(dsMnLpn.getString("pl_code"))) {
                    result.setString("pl_code", dsMnLpn.getString("pl_code"));
                }
            }
            // 5：依制令单号查找满足以下条件的有效制令
            DataRow boMoRow = DataRowImpl.create();
            // org_code comes from the caller's params here, while the other queries bind it from
            // the binding row.
            boMoRow.setObject("org_code",params.getString("org_code"));
            boMoRow.setObject("mo_code",dsMnLpn.getString("mn_code"));
            // 当前服务器日期的前180天日期
            Date date = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180);
            boMoRow.setObject("date", date);
            String plCodeSql = "";
            // The optional line filter comes from the caller's params, not from the LPN binding,
            // so it narrows the search to the screen's selected line.
            if (params.existsAndNotEmpty("pl_code")) {
                plCodeSql = "and b.pl_code=:pl_code";
                boMoRow.setObject("pl_code", params.getString("pl_code"));
            }
            // The order must have mo_stat 2 or 3, must not be cancelled or finished, and must have
            // at least one active load record that needs QC and is not yet judged 1 or 2 within
            // the window; otherwise moData is null and mes.msg.0413 is raised.
            String sqlBsMo = "select a.mo_code,a.prod_code,b.pl_code,a.cust_code,p.phase_type\n" +
                    "from bs_mo a \n" +
                    " left join bs_phase p on a.phase_code = p.phase_code and a.org_code = p.org_code \n" +
                    " left join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code = b.org_code \n" +
                    "where 1=1 \n" +
                    "  and a.org_code=:org_code \n" +
                    " and a.mo_stat in (2,3)\n" +
                    " and a.is_cancel='n'\n" +
                    " and a.is_over='n'\n" +
                    " and exists(select 1 from mes_mo_mtrl_ld x where x.org_code=a.org_code and \n" +
                    "  a.mo_code=x.mo_code and x.ld_stat=1 and x.is_ld_qc='y' \n" +
                    "  and (x.ld_qc_qlty not in (1,2) or x.ld_qc_qlty is null) and x.ld_date>=:date)\n" +
                    "  and a.mo_code = :mo_code\n  " + plCodeSql + "";
            DataRow moData = masterDaoHelper.selectOne(sqlBsMo, boMoRow);
            BusinessAssertion.isTrue(moData != null,
                    messageHelper.getAsFormat("mes.msg.0413", lpn, dsMnLpn.getString("mn_code")));
            result.setString("mo_code",moData.getString("mo_code"));
            // phase_type is returned because getCharacterDetailed and checkScanLpn both switch
            // their logic on value 2.
            result.setInt("phase_type",moData.getInt("phase_type"));
            // 6：依制令单号找满足以下条件的机台
            String sqlMtrlId = "select x.dev_code,y.dev_name \n" +
                    "  from mes_mo_mtrl_ld x \n" +
                    "   left join bs_dev y on x.dev_code=y.dev_code and x.org_code = y.org_code \n" +
                    " where x.org_code=:org_code\n" +
                    "  and x.mo_code=:mo_code \n" +
                    "  and x.ld_stat=1 \n" +
                    "  and x.is_ld_qc='y' and (x.ld_qc_qlty not in (1,2) or x.ld_qc_qlty is null) and x.ld_date >=:date\n" +
                    "  and x.dev_code = :dev_code \n" +
                    " group by x.dev_code,y.dev_name";
            DataRow mtrlIdRow = DataRowImpl.create();
            mtrlIdRow.setObject("org_code",dsMnLpn.getString("org_code"));
            mtrlIdRow.setObject("mo_code",dsMnLpn.getString("mn_code"));
            mtrlIdRow.setObject("date", date);
            mtrlIdRow.setObject("dev_code",dsMnLpn.getString("dev_code"));
            Boolean flag = masterDaoHelper.hasData(sqlMtrlId, mtrlIdRow);
            // dev_code is returned only when such a load exists and the binding holds a real
            // device rather than "-".
            if (flag && dsMnLpn.existsAndNotEmpty("dev_code") && ! "-".equals(dsMnLpn.getString("dev_code"))) {
                result.setString("dev_code", dsMnLpn.getString("dev_code"));
            }
            return result;
        } else {
            // Reached when the bound order has no bs_mo row in this org.
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.0413", lpn, dsMnLpn.getString("mn_code")));
        }
    }



    /**
     * 根据阶次类型动态拼接 sql
     * */
    public DataRow getCharacterDetailed(DataRow params) {
        // These reads validate the inputs; mo_code is not kept in a local variable because the SQL
        // binds it straight from params.
        checkHelper.checkDataRowAndGetValue(
                params,"org_code",3L,String.class);
        checkHelper.checkDataRowAndGetValue(
                params,"mo_code",3L,String.class);
        int phaseType = checkHelper.checkDataRowAndGetValue(
                params,"phase_type",3L,Integer.class);
        DataRow result = DataRowImpl.create();
        // 只取服务器日期前180天内的上料记录
        params.setObject("date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
        String devSql ="";
        // When dev_code is present, both query shapes are limited to that device.
        if (params.existsAndNotEmpty("dev_code")) {
            devSql = "and b.dev_code = :dev_code";
        }
        // 阶次类型为2时按机台站位取最新上料记录，并包含转线中的制令
        String sql = "";
        // For phase type 2, row_number ranks the load records at each dev/sub/pos/main station by
        // ld_inc, newest first, and only rank 1 is kept. Because the quality filter runs after
        // ranking, a station whose newest record is already judged 1 or 2 drops out instead of
        // falling back to an older record. Orders in status 1 or 5 are also included when a line
        // transfer with dev_tf_stat 2 targets them on the same line.
        if (phaseType == 2) {
            sql = "select t.* from \n" +
                    " (select a.org_code,b.lpn,b.mtrl_code,b.wp_code,b.dev_code,b.sub_code,b.pos_code,b.wu_code,a.mo_code,b.pl_code,a.prod_code,c.mtrl_name,c.mtrl_desc,to_char(b.ld_date,'yyyy-mm-dd hh24:mi:ss') ld_date,b.ld_by,b.ld_qc_qlty\n" +
                    "  ,row_number() over(partition by b.dev_code,b.sub_code,b.pos_code,b.main_code order by b.ld_inc desc) rw\n" +
                    "  from bs_mo a \n" +
                    "  inner join mes_mo_mtrl_ld b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                    "  left join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code\n" +
                    "  where a.org_code=:org_code\n" +
                    "  and a.mo_code=:mo_code \n" +
                    "and (a.mo_stat in (2,3) or a.mo_stat in (1,5) and exists(select 1 from smt_dev_tf x where x.org_code=:org_code and x.pl_code=b.pl_code and x.dev_tf_stat=2 and a.mo_code=x.mo_code_t))\n" +
                    "  and b.is_ld_qc='y'\n" +
                    "  and b.ld_stat=1  \n" + devSql +
                    " \n  and b.ld_date>=:date\n ) t where t.rw=1 and (t.ld_qc_qlty not in (1,2) or t.ld_qc_qlty is null)";
        } else {
            // For other phase types every matching record is returned, limited to materials with
            // mg_type 1, and the quality filter applies to each row.
            sql = "select a.org_code,b.lpn,b.mtrl_code,b.wp_code,b.dev_code,b.sub_code,b.pos_code,b.wu_code,a.mo_code,b.pl_code,a.prod_code,c.mtrl_name,c.mtrl_desc,to_char(b.ld_date,'yyyy-mm-dd hh24:mi:ss') ld_date,b.ld_by\n" +
                    "from bs_mo a \n" +
                    "inner join mes_mo_mtrl_ld b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                    "left join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code\n" +
                    "where a.org_code=:org_code\n" +
                    "and a.mo_code=:mo_code \n" +
                    "and a.mo_stat in (2,3)\n" +
                    "and b.is_ld_qc='y'\n" +
                    "and b.ld_stat=1 \n" +
                    "and c.mg_type=1 \n" + devSql + " \n" +
                    "and (b.ld_qc_qlty not in (1,2) or b.ld_qc_qlty is null)\n" +
                    "and b.ld_date>=:date";
        }
        // The query returns a DataTable, which may be empty; callers decide whether an empty table
        // is an error, as getShowInfo does.
        DataTable dataTable = masterDaoHelper.select(sql, params);
        result.setObject(MO_MTRL_LD_TABLE, dataTable);
        return result;
    }

    /**
     *  校验物料公用流程
     * */
    public void checkScanLpn(DataRow params) {
        // Both values are read from params before the QR code is resolved; lpn holds the scanned
        // text at this point.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code",
                3L, String.class);
        String scanLpn = checkHelper.checkParamsAndGetValue(params, "lpn",
                3L, String.class);
        // 以二维码获取LPN
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", scanLpn);
        // params.lpn is overwritten with the resolved LPN, so the hooks and later queries all work
        // with the real code.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setObject("lpn", lpn);
        // LPN校验前的自定义接口
        checkHelper.checkCustomInterfaceCall(() -> {
            mesServiceIntercept.mesBeforeCheckLpnForLpnLdQcApi(params);
        });
        boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
        String aLpnId = null;
        // For a pallet, its registration must belong to the current org, and exactly one bound
        // child LPN must be found; that child's lpn_id then drives the stock check.
        if (packLpn) {
            // 栈板条码时，强行检查LPN注册信息
            DataRow bsLpnReg = getBsLpnReg(lpn);
            String lpnRegOrgCode = bsLpnReg.getString("org_code");
            boolean orgCodeBool = StringUtils.equals(lpnRegOrgCode, orgCode);
            BusinessAssertion.isTrue(orgCodeBool, messageHelper.getAsFormat(
                    "bs.msg.0783", lpn, lpnRegOrgCode));

            aLpnId = getBsMnLpnPackMtrl(orgCode, lpn);
        }
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("lpn",lpn);
        lpnStockCheckDataRow.setString("org_code",orgCode);
        if (aLpnId != null) {
            lpnStockCheckDataRow.setString("lpn_id",aLpnId);
        }
        DataRow dataRow = null;
        // Pallets and single LPNs are checked with different check_type values; both paths return
        // the stock row used by every step below.
        if (packLpn) {
            lpnStockCheckDataRow.setLong("check_type", 134251523L);
            dataRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        } else {
            lpnStockCheckDataRow.setLong("check_type", 134255619L);
            dataRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        }
        // 4: 从bs_mn_lpn中找到LPN最新的制令单号
        String sql = "select mn_code,lpn,lpn_mp_stat,mn_inc,org_code,lpn_id,mtrl_code,is_rc from bs_mn_lpn where lpn = :lpn order by mn_inc desc";
        DataRow dsMnLpn = masterDaoHelper.selectOne(sql, dataRow);
        // 获取LPN的绑定制令为空时，报错如下：
        BusinessAssertion.isFalse(dsMnLpn == null, messageHelper.getAsFormat("mes.msg.0411", lpn));
        // 文本框输入的制令与条码识别的制令不相等时，报如下错误
        boolean moBool = dsMnLpn.getString("mn_code").equals(params.getString("mo_code"));
        dsMnLpn.setString("mo_code", dsMnLpn.getString("mn_code"));
        BusinessAssertion.isTrue(moBool,
                checkHelper.getColumnStatNotOptMsg(dsMnLpn, "lpn", "mo_code"));
        // 字段校验
        boolean mpStatBool = dsMnLpn.getInt("lpn_mp_stat") == 2;
        BusinessAssertion.isTrue(mpStatBool,
                checkHelper.getColumnStatNotOptMsg(dsMnLpn, "lpn", "lpn_mp_stat"));
        // 5: 查找LPN的有效上料记录
        String sqlMtrlLd = "select mo_code,dev_code,pos_code,main_code,mn_inc,is_ld_qc,ld_qc_qlty,lpn,org_code,ld_qc_code,ld_inc \n" +
                "from mes_mo_mtrl_ld where mo_code =:mn_code and mn_inc = :mn_inc and ld_stat = 1 order by ld_inc desc";
        DataRow dsLdLpn = masterDaoHelper.selectOne(sqlMtrlLd, dsMnLpn);
        BusinessAssertion.isFalse(dsLdLpn == null, messageHelper.getAsFormat("mes.msg.0417", lpn));
        // For phase type 2, the newest active load at the same dev/pos/main station must belong to
        // this binding. Example: a reel with mn_inc 10 was loaded and then another with mn_inc 11
        // at the same position; scanning the first reel fails with mes.msg.0732. dsLdLpn supplies
        // mo_code, dev_code, pos_code and main_code as binds.
        if (params.getInt("phase_type") == 2) {
            // 同一机台站位的最新上料记录必须是该LPN
            String mtrlIdSql = "select mn_inc from mes_mo_mtrl_ld \n" +
                    "where mo_code = :mo_code and dev_code =:dev_code and pos_code = :pos_code \n" +
                    "and main_code = :main_code and ld_stat = 1 order by ld_inc desc";
            DataRow dsLdSmtLpn = masterDaoHelper.selectOne(mtrlIdSql, dsLdLpn);
            BusinessAssertion.isFalse(dsLdSmtLpn == null,
                    messageHelper.getAsFormat("mes.msg.0732", lpn));
            boolean mnIncBool = dsLdSmtLpn.getLong("mn_inc") == dsMnLpn.getLong("mn_inc");
            BusinessAssertion.isTrue(mnIncBool, messageHelper.getAsFormat("mes.msg.0732", lpn));
        }
        // 是否需要上料QC判定
        boolean ldQcBool = dsLdLpn.getString("is_ld_qc").equals("y");
        BusinessAssertion.isTrue(ldQcBool, messageHelper.getAsFormat("mes.msg.0418", lpn));
        // 上料QC结果必须为未判定
        boolean qcQltyBool = dsLdLpn.getInt("ld_qc_qlty") == 0;
        BusinessAssertion.isTrue(qcQltyBool,
                checkHelper.getColumnStatNotOptMsg(dsLdLpn, "lpn","ld_qc_qlty"));
        // LPN校验后的自定义接口
        checkHelper.checkCustomInterfaceCall(() -> {
            mesServiceIntercept.mesCheckLpnForLpnLdQcApi(params);
        });
        // 保存此条数据再次使用
        params.setObject("dsldlpn", new Params(dsLdLpn));
        params.setObject("dsmnlpn", new Params(dsMnLpn));
        params.setObject("dslpnstock", new Params(dataRow));
        // getShowInfo calls getCharacterDetailed with these same params, so org_code, mo_code,
        // phase_type and any dev_code must already be present, along with the caller's load table.
        getShowInfo(params);
    }

    /**
     * Finds the single bound LPN inside a pallet and returns its lpn_id, raising an error unless
     * exactly one suitable binding exists.
     */
    private String getBsMnLpnPackMtrl (String orgCode, String lpn) {
        // The pallet's node_path marks its subtree; a pallet missing from bs_lpn_tree fails with
        // smt.msg.0209.
        String sql = "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:lpn ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn", lpn);
        DataRow r = masterDaoHelper.selectOne(sql, p);
        BusinessAssertion.isFalse(r == null, messageHelper.getAsFormat(
                "smt.msg.0209", lpn));
        String nodePath = r.getString("node_path");
        // The CTE collects the stock LPNs whose ext_lpn lies under the pallet's path. The outer
        // query counts their bindings in states 1, 2, 4 or 6. flg is "0" when all matched LPNs
        // have lpn_type 2 and "1" when any do not; it is null when nothing matched.
        sql = "with tmp_lpn as (\n" +
                "  select a.lpn_id, a.lpn_type\n" +
                "  from bs_lpn_stock a\n" +
                "  inner join bs_lpn_tree b on a.org_code = b.org_code and a.ext_lpn = b.lpn\n" +
                "  where a.org_code =:org_code and b.node_path like :node_path\n" +
                "  group by a.lpn_id, a.lpn_type\n" +
                ")\n" +
                "select count(1) cn, max(case when b.lpn_type = 2 then 0 else 1 end) flg, max(a.lpn_id) lpn_id\n" +
                "from bs_mn_lpn a\n" +
                "inner join tmp_lpn b on a.lpn_id = b.lpn_id\n" +
                "where a.lpn_mp_stat in (1, 2, 4, 6) and a.org_code =:org_code";
        // The parameter row is reused, so it is cleared to drop the lpn key from the first query.
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("org_code", orgCode);
        // The trailing % turns the path into a prefix match: a node_path of P1 also matches P1
        // followed by anything, so the whole subtree is covered.
        p.setString("node_path", nodePath + "%");
        DataRow dataRow = masterDaoHelper.selectOne(sql, p);
        // Example outcomes: cn 0 gives smt.msg.0209, cn 2 gives mes.msg.0740, cn 1 with flg "1"
        // gives smt.msg.0250, and only cn 1 with flg "0" returns the lpn_id.
        long cn = dataRow.getLong("cn");
        String flg = dataRow.getString("flg");
        BusinessAssertion.isFalse(cn == 0L, messageHelper.getAsFormat(
                "smt.msg.0209", lpn));
        BusinessAssertion.isTrue(cn == 1L, messageHelper.getAsFormat(
                "mes.msg.0740", lpn));
        BusinessAssertion.isFalse(StringUtils.isEmpty(flg), messageHelper.getAsFormat(
                "mes.msg.0562", lpn));
        BusinessAssertion.isFalse("1".equals(flg), messageHelper.getAsFormat(
                "smt.msg.0250", lpn));
        return dataRow.getString("lpn_id");
    }

    /**
     * 检测 bs_lpn_reg
     * */
    private DataRow getBsLpnReg (String lpn) {
        // The registration row is fetched through checkHelper with check_type 5; checkScanLpn then
        // compares its org_code with the current org.
        DataRow p = DataRowImpl.create();
        p.setString("lpn", lpn);
        return checkHelper.checkData("bs_lpn_reg", p, 5L);
    }

    /**
     * 用LPN对应的最新上料记录替换列表首行，并记录其行号
     * */
    private void getShowInfo(DataRow params) {
        // This is the caller's current table; it is changed in place rather than rebuilt.
        DataTable moMtrlLdTable = params.getObject(MO_MTRL_LD_TABLE, DataTable.class);
        // The load records are re-queried with the same params, so the list reflects the state
        // just validated by checkScanLpn.
        DataRow result = getCharacterDetailed(params);
        DataTable dataTable = result.getObject(MO_MTRL_LD_TABLE, DataTable.class);
        // An empty fresh list stops the scan with a generic no-data message.
        BusinessAssertion.isFalse(dataTable.isEmpty(),
                messageHelper.get("common.not.data.operator"));
        int rownum = 0;
        // The first row whose lpn equals the scanned LPN is found. The caller's first row is
        // removed, and the fresh row is appended with rownum set to its index in the fresh list.
        // Example: a match at index 2 gets rownum "2". With no match, the caller's table is left
        // as it was.
        for (DataRowImpl row: dataTable.getRows()) {
            if (row.getString("lpn").equals(params.getString("lpn"))) {
                moMtrlLdTable.remove(0);
                row.setString("rownum", String.valueOf(rownum));
                moMtrlLdTable.add(row);
                break;
            } else {
                rownum ++;
            }
        }
    }

    @MasterTransactional
    public void insertDb (DataRow params) {
        // 获取当前登录的用户，服务器日期
        String userCode = requestHelper.getUser().getUserCode();
        // One server time stamps every QC, binding and log record written in this call.
        Date time = masterDaoHelper.getServerDateTime();
        // 校验时保存的数据
        DataRow dsLdLpn = params.getObject("dsLdLpn", DataRow.class);
        String orgCode = dsLdLpn.getString("org_code");
        DataRow dsMnLpn = params.getObject("dsMnLpn", DataRow.class);
        DataRow dsLpnStock = params.getObject("dsLpnStock", DataRow.class);
        // 1、更新mes_mo_mtrl_ld中的QC判定的项目
        DataRow updateMtrlLdRow = DataRowImpl.create();
        boolean enableQc = grantHelper.enableQc();
        // The QC document code is stored only when QC is enabled and qcSaveMoldQcData has put
        // cl_code into params; otherwise it is set to null.
        updateMtrlLdRow.setObject("ld_qc_code", enableQc && params.exists("cl_code") ? params.getObject("cl_code") : null);
        updateMtrlLdRow.setObject("ld_qc_qlty", params.getObject("ld_qc_qlty"));
        // 日志字段记录
        updateMtrlLdRow.setObject("old_ld_qc_qlty", dsLdLpn.getObject("ld_qc_qlty"));
        updateMtrlLdRow.setObject("old_ld_qc_code", dsLdLpn.getObject("ld_qc_code"));
        updateMtrlLdRow.setObject("old_ld_inc", dsLdLpn.getObject("ld_inc"));
        masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateMtrlLdRow);
        // 2、判定不良时按制令类型决定是否下线LPN
        boolean qcQltyBool = params.getInt("ld_qc_qlty") == 2;
        DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
        boolean lpnMtrlNotEqMoProdFlag = ! StringUtils.equals(
                bsMoRow.getString("prod_code"), dsLpnStock.getString("mtrl_code"));
        boolean notRmaLpnFlag = dsLpnStock.notExistsOrIsEmpty("rma_code");
        int moType = bsMoRow.getInt("mo_type");
        // Order types 0 and 3 always qualify; type 2 qualifies when the LPN material differs from
        // the order product and the LPN has no rma_code; type 1 qualifies when the material
        // differs. Example: a type 2 order whose LPN material equals prod_code gives false, so
        // only the log branch runs.
        boolean flag = Arrays.asList (
                0,
                3).contains(moType) ||
                2 == moType && lpnMtrlNotEqMoProdFlag && notRmaLpnFlag ||
                1 == moType && lpnMtrlNotEqMoProdFlag;
        // The offline check and the save share lpnRow and result; lpn_offline_all "n" is passed
        // for this LPN.
        if (qcQltyBool && flag) {
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setObject("aorg_code", dsMnLpn.getObject("org_code"));
            lpnRow.setObject("alpn_id", dsMnLpn.getObject("lpn_id"));
            lpnRow.setObject("lpn_offline_all", "n");
            DataRow result = DataRowImpl.create();
            mesLpnOfflineService.checkLpnOffline(lpnRow, result);
            mesLpnOfflineService.saveLpnOffline(lpnRow, result);
            // 重新获取
            DataRow mnLpnParam = DataRowImpl.create();
            mnLpnParam.setString("model_code", "bs_mn_lpn");
            mnLpnParam.setObject("mn_inc", dsMnLpn.getObject("mn_inc"));
            mnLpnParam.setLong("check_type", 1L);
            // The binding is read again by mn_inc after the offline step, so the old_ values and
            // log fields reflect its state after going offline.
            dsMnLpn = checkHelper.checkData(mnLpnParam);
            DataRow dsMo = checkHelper.checkData("bs_mo", params, 1L);
            // The binding becomes QC-defective (status 4) for order types 0 and 3, or when the
            // reloaded material differs from the order product.
            boolean moTypeBool = 0 == dsMo.getInt("mo_type") ||
                    3 == dsMo.getInt("mo_type");
            boolean eq = StringUtils.equals(dsMnLpn.getString("mtrl_code"),
                    dsMo.getString("prod_code"));
            if (moTypeBool || ! eq) {
                // LPN状态改为QC不良
                DataRow updateMnLpn = DataRowImpl.create();
                updateMnLpn.setObject("lpn_mp_stat", 4);
                // 记录日志需要的字段
                updateMnLpn.setObject("old_lpn_mp_stat", dsMnLpn.getObject("lpn_mp_stat"));
                updateMnLpn.setObject("old_mn_inc", dsMnLpn.getObject("mn_inc"));
                masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpn);
            }

            DataRow lpnQcParam = DataRowImpl.create();
            lpnQcParam.setString("model_code", "bs_mn_lpn_qc");
            lpnQcParam.setObject("mn_inc", dsMnLpn.getObject("mn_inc"));
            lpnQcParam.setLong("check_type", 0L);
            // check_type 0 lets the lookup return null, which selects the insert branch below.
            DataRow dataRow = checkHelper.checkData(lpnQcParam);
            DataRow updateMnLpnQc = DataRowImpl.create();
            if (dataRow != null) {
                // 有值 更新
                // 记录日志需要的字段，旧值
                updateMnLpnQc.setObject("in_qc_code", enableQc && params.exists("cl_code") ?  params.getObject("cl_code") : null);
                // in_qc_stat takes the verdict from params, which can only be 2 inside this
                // branch, matching the fixed 2 written by the insert path.
                updateMnLpnQc.setObject("in_qc_stat", params.getObject("ld_qc_qlty"));
                updateMnLpnQc.setObject("in_qc_by", userCode);
                updateMnLpnQc.setObject("in_qc_date", time);
                updateMnLpnQc.setObject("old_in_qc_code", dataRow.getObject("in_qc_code"));
                updateMnLpnQc.setObject("old_in_qc_stat", dataRow.getObject("in_qc_stat"));
                updateMnLpnQc.setObject("old_in_qc_by", dataRow.getObject("in_qc_by"));
                updateMnLpnQc.setObject("old_in_qc_date", dataRow.getObject("in_qc_date"));
                updateMnLpnQc.setObject("old_mn_inc", dataRow.getObject("mn_inc"));
                masterDaoHelper.updateTable("bs_mn_lpn_qc", updateMnLpnQc);
            } else { // 无值 插入
                updateMnLpnQc.setObject("mn_inc", dsMnLpn.getObject("mn_inc"));
                updateMnLpnQc.setObject("in_qc_code", enableQc && params.exists("cl_code") ?  params.getObject("cl_code") : null);
                // A new QC row starts with online checks off and a zero quantity, and only
                // in_qc_stat set to the defect value.
                updateMnLpnQc.setObject("in_qc_stat", 2);
                updateMnLpnQc.setObject("in_qc_by", userCode);
                updateMnLpnQc.setObject("in_qc_date", time);
                updateMnLpnQc.setObject("is_online_chk", "n");
                updateMnLpnQc.setObject("online_chk_qty", BigDecimal.ZERO);
                updateMnLpnQc.setObject("online_chk_qlty", 0);
                updateMnLpnQc.setObject("out_qc_stat", 0);
                masterDaoHelper.insertTable("bs_mn_lpn_qc", updateMnLpnQc);
            }

            DataRow stockParam = DataRowImpl.create();
            stockParam.setString("model_code", "bs_lpn_stock");
            stockParam.setString("lpn_id", dsLpnStock.getString("lpn_id"));
            stockParam.setLong("check_type", 1L);
            // The stock row is read by the lpn_id from the validated stock row, and its quality
            // status is set to 3, keeping the old value for the log.
            DataRow stockRow = checkHelper.checkData(stockParam);
            DataRow updateLpnStock = DataRowImpl.create();
            updateLpnStock.setObject("qlty_stat", 3);
            updateLpnStock.setObject("old_qlty_stat", stockRow.getObject("qlty_stat"));
            updateLpnStock.setObject("old_lpn_id", stockRow.getObject("lpn_id"));
            masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
            // ----------------- 批量记录日志！
            BsLogDto bsLogs = new BsLogDto();
            bsLogs.getBody().setObject("org_code", orgCode);
            bsLogs.getBody().setObject("evt_code", "EVT_MES00028");
            bsLogs.getBody().setObject("evt_by", userCode);
            bsLogs.getBody().setObject("evt_date", time);
            bsLogs.getBody().setObject("lpn_id", dsMnLpn.getString("lpn_id"));
            bsLogs.getBody().setObject("lpn", dsMnLpn.getString("lpn"));
            bsLogs.getBody().setObject("mtrl_code", dsMnLpn.getString("mtrl_code"));
            bsLogs.getBody().setObject("mo_code", dsMnLpn.getString("mn_code"));
            bsLogs.getBody().setString("remark", messageHelper.get("mes.msg.0428") + ": "
                    + columnMapHelper.getColumnValueName("ld_qc_qlty", params.getInt("ld_qc_qlty")));
            DataRow logUpdateMtrlLdRow = BsUtils.exludeEmptyAttr(updateMtrlLdRow);
            bsLogs.add("mes_mo_mtrl_ld").addAll(logUpdateMtrlLdRow);
            DataRow otherLpn = bsLogs.add("bs_mn_lpn");
            otherLpn.setObject("lpn_mp_stat", 4);
            otherLpn.setObject("old_lpn_mp_stat", dsMnLpn.getObject("lpn_mp_stat"));
            DataRow logUpdateMnLpnQc = BsUtils.exludeEmptyAttr(updateMnLpnQc);
            bsLogs.add("bs_mn_lpn_qc").addAll(logUpdateMnLpnQc);
            DataRow otherRow = bsLogs.add("bs_lpn_stock");
            otherRow.setObject("qlty_stat", 3);
            otherRow.setObject("old_qlty_stat", stockRow.getObject("qlty_stat"));
            bsService.insertBsLog(bsLogs);
        } else {
            // -------------------- 记录日志！
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", orgCode);
            bsLogDto.getBody().setString("evt_code", "EVT_MES00028");
            bsLogDto.getBody().setString("evt_by", userCode);
            bsLogDto.getBody().setDate("evt_date", time);
            bsLogDto.getBody().setString("lpn_id", dsMnLpn.getString("lpn_id"));
            bsLogDto.getBody().setString("lpn", dsMnLpn.getString("lpn"));
            bsLogDto.getBody().setString("mtrl_code", dsMnLpn.getString("mtrl_code"));
            bsLogDto.getBody().setString("mo_code", dsMnLpn.getString("mn_code"));
            bsLogDto.getBody().setString("remark", messageHelper.get("mes.msg.0428") + ": "
                    + columnMapHelper.getColumnValueName("ld_qc_qlty", params.getInt("ld_qc_qlty")));
            DataRow logUpdateMtrlLdRow = BsUtils.exludeEmptyAttr(updateMtrlLdRow);
            bsLogDto.add("mes_mo_mtrl_ld").addAll(logUpdateMtrlLdRow);
            bsService.insertBsLog(bsLogDto);
        }
        // 记录界面日志
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", BsUtils.exludeEmptyAttr(updateMtrlLdRow));
        logParams.setObject("doc_code", CoreUtils.getColumnValue(dsLdLpn, "lpn"));
        logParams.setObject("remark",
                messageHelper.get("mes.msg.0428") + ": "
                        + columnMapHelper.getColumnValueName("ld_qc_qlty",
                        params.getInt("ld_qc_qlty")));
        masterDaoHelper.insertImsLog(logParams);
        // 保存数据后的自定义接口
        checkHelper.checkCustomInterfaceCall(() -> {
            mesServiceIntercept.mesSaveDataForLpnLdQcApi(params);
        });
    }

    public void checkStepFor (DataRow params) {
        // This appends one result per check item. The current size of check_list is the index of
        // the next item, so the caller must step through the items in order, once each. Example:
        // with two results stored, item index 2, the third, is read.
        DataTable dsMtrlChkItem = params.getObject("dsmtrlchkitem", DataTable.class);
        DataTable checkList = new DataTable();
        if (params.exists("check_list")) {
            checkList = params.getObject("check_list", DataTable.class);
        }
        DataRowImpl row = (DataRowImpl) DataRowImpl.create();
        row.setString("spl_prj_name", dsMtrlChkItem.get(checkList.size()).getString("spl_prj_name"));
        row.setInt("ld_qc_qlty", params.getInt("ld_qc_qlty"));
        checkList.add(row);
        params.setObject("check_list", checkList);
    }


    public void checkVauleStepFor (DataRow params) {
        DataTable dsMtrlChkItem = params.getObject("dsmtrlchkitem", DataTable.class);
        DataTable checkList = new DataTable();
        if (params.exists("check_list")) {
            checkList = params.getObject("check_list", DataTable.class);
        }
        DataRowImpl row = (DataRowImpl) DataRowImpl.create();
        // The spl_std of the current item and the entered qc_value are passed to
        // valueWithInStdRange as aStdValue and aCompValue.
        row.setString("spl_prj_name", dsMtrlChkItem.get(checkList.size()).getString("spl_prj_name"));
        row.setString("spl_std", dsMtrlChkItem.get(checkList.size()).getString("spl_std"));
        row.setObject("qc_value", params.getObject("qc_value"));
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("aStdValue", dsMtrlChkItem.get(checkList.size()).getString("spl_std"));
        dataRow.setObject("aCompValue", params.getObject("qc_value"));
        DataRow resultValue = bsService.valueWithInStdRange(dataRow);
        String iscomppass = resultValue.getString("iscomppass");
        // An iscomppass of "y" gives verdict 1; any other value gives 2. The same verdict is
        // stored as both ld_qc_qlty and spl_item_rs.
        int ldQcQlty = iscomppass.equals("y") ? 1 :
                2;
        row.setObject("ld_qc_qlty", ldQcQlty);
        row.setObject("spl_item_rs", ldQcQlty);
        checkList.add(row);
        params.setObject("check_list", checkList);
    }

    /**
     * 返回需要提示的消息编码，无需提示时返回null
     * */
    public String checkIsDialog (DataRow params) {
        DataRow dsLpnStock = params.getObject("dslpnstock", DataRow.class);
        DataRow dsMnLpn = params.getObject("dsmnlpn", DataRow.class);
        // These rows come from the lower-case keys written by checkScanLpn.
        Date expDate = dsLpnStock.getDate("exp_date");
        String isRc = dsMnLpn.getString("is_rc");
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        // The material row is fetched with dsMnLpn's org_code and mtrl_code as parameters, only to
        // read is_msd.
        DataRow dsMtrl = checkHelper.checkData("bs_mtrl", dsMnLpn, 9L);
        boolean isMsd = "y".equals(dsMtrl.getString("is_msd"));
        String msg = null;
        // The branches are checked in order and the first match wins: rework and expired gives
        // 0419; rework alone gives 0420; expired but not rework gives 0421; otherwise
        // moisture-sensitive parts are checked for overdue floor life. Example: is_rc "y" with a
        // null exp_date gives 0420.
        if (expDate != null && isRc.equals("y")
                && serverDateTime.getTime() > expDate.getTime()) {
            msg = "mes.msg.0419";
        } else if (isRc.equals("y")) {
            msg = "mes.msg.0420";
        } else if (expDate != null && isRc.equals("n")
                && serverDateTime.getTime() > expDate.getTime()){
            // 超过有效期
            msg = "mes.msg.0421";
        } else if (isMsd) {
            // 超过车间寿命
            try {
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("aorg_code", dsLpnStock.getString("org_code"));
                checkParams.setString("alpn_id", dsLpnStock.getString("lpn_id"));
                // The overdue check reports its result only by throwing; returning normally means
                // no prompt.
                wmsMsdManageService.wmsCheckLpnIsMsdOverDue(checkParams);
            } catch (Exception ex) {
                // Only an exception whose message starts with WMS0711 maps to mes.msg.0730; a
                // message of seven characters or fewer, or any other code, leaves msg null, so the
                // exception is not passed on.
                String substring = ex.getMessage().length() > 7 ?
                        ex.getMessage().substring(0, 7) : null;
                if ("WMS0711".equals(substring)) {
                    msg = "mes.msg.0730";
                }
            }

        }
        return msg;
    }

    /**
     * 获取相关检测项信息
     * */
    public boolean checkEnableQc (DataRow params) {
        DataRow dataRow = DataRowImpl.create();
        DataRow dsLpnStock = params.getObject("dsLpnStock", DataRow.class);
        // The QC item lookup takes a-prefixed parameters for org, material and SKU from the stock
        // row.
        dataRow.setString("aorg_code",dsLpnStock.getString("org_code"));
        dataRow.setString("amtrl_code",dsLpnStock.getString("mtrl_code"));
        dataRow.setString("asku_code",dsLpnStock.getString("sku_code"));
        DataRow moLdQcItem = qcOtherInspectCommonService.getMoLdQcItem(dataRow);
        DataTable dsMtrlChkItem = moLdQcItem.getObject(
                "dsmtrlchkitem", DataTable.class);
        // 参数bsp090包含9时允许物料没有检测项
        boolean bsp090 = bsOrgPrmService.getList(
                dsLpnStock.getString("org_code"), "bsp090",
                false).contains(String.valueOf(
                                9));
        if (! bsp090 && dsMtrlChkItem.isEmpty()) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.0731",
                            dsLpnStock.getString("mtrl_code")));
        }
        // 保存数据便于下次调用
        params.setObject("dsmtrlchkitem",dsMtrlChkItem);
        return dsMtrlChkItem.isNotEmpty();
    }

    public void qcSaveMoldQcData (DataRow params) {
        DataTable dsMtrlChkItem = params.getObject("dsmtrlchkitem", DataTable.class);
        DataRow dsLpnStock = params.getObject("dslpnstock", DataRow.class);
        DataRow qcRow = DataRowImpl.create();
        qcRow.setObject("aorg_code",params.getString("org_code"));
        qcRow.setObject("amo_code",params.getString("mo_code"));
        qcRow.setObject("alpn_id",dsLpnStock.getObject("lpn_id"));
        qcRow.setObject("alpn",dsLpnStock.getObject("lpn"));
        qcRow.setObject("amtrl_code",dsLpnStock.getObject("mtrl_code"));
        // acl_rs carries the overall verdict from params, together with the item table holding the
        // step results.
        qcRow.setObject("acl_rs",params.getInt("ld_qc_qlty"));
        qcRow.setObject("dsmtrlchkitem",dsMtrlChkItem);
        DataRow qcData = qcOtherInspectCommonService.insertMoLdQcData(qcRow);
        // The new inspection code is saved as cl_code, which insertDb writes into ld_qc_code and
        // in_qc_code when QC is enabled.
        params.setObject("cl_code",qcData.getObject("cl_code"));
    }
}
