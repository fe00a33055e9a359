/*
 * Validates and records the mounting of a tool (mtool_code) on an order (mo_code) at a step
 * (wp_code) and, optionally, a sub-unit (wu_code), and works out the next scan target and the
 * preparation states of tools and boards. Every entry point works on one shared params DataRow,
 * and nested under its "row" key is a scratch DataRow into which each check stores what it read:
 * bs_mtool_hd, mds, mtool_list, bs_mo_mn_mtool_hd, mo_sched_hd, prog_wp, wp_mtld_stat and more.
 * saveMtoolUp reads those entries, so it must run on the same params after checkMtoolUp or
 * checkMesMtoolOnLine. Likewise saveMtoolPostUp needs the prog_wp_saves that mtoolPostUp queued.
 * Warnings go back to the client as a ClientConfirmException carrying mtool_up_1, mtool_up_2 or
 * mtool_up_3, and the client confirms by resubmitting with that key set.
 */
package com.renvevex.ims.common.service.mas.mtoolmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolCommonService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Extends BaseService, which supplies the checkHelper, messageHelper, masterDaoHelper, grantHelper
 * and requestHelper members used throughout, since none of them is declared here.
 */
public class MasMtoolUpService extends BaseService {
    @Autowired
    private BsService bsService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private MasServiceIntercept masServiceIntercept;

    @Autowired
    private EamMtoolCommonService eamMtoolCommonService;

    /**
     * Used only to unmount a tool from its current order after the user confirms the mtool_up_2
     * prompt in checkMtoolUpLdPost.
     */
    @Autowired
    private MasMtoolDownService masMtoolDownService;

    /**
     * BS.MO.HD
     */
    private static final String BS_MO_HD = "mo_hd";

    /**
     * TPWP.LIST.ID
     */
    private static final String TPWP_LIST_ID = "tpwp_list_id";

    /**
     * 扫描项
     */
    private static final String SCAN_MTOOL = "scan_mtool";
    /**
     * The SCAN_* values are written to params "scan" and name the field the client should scan
     * next. SCAN_MTOOL asks for another tool, SCAN_WU for a sub-unit, SCAN_WP for a step, and
     * SCANORG starts over.
     */
    private static final String SCAN_WU = "scan_wu";
    private static final String SCANORG = "scan_org";
    private static final String SCAN_WP = "scan_wp";

    /**
     * 警告确认代码
     */
    private static final String MTOOL_UP_1 = "mtool_up_1";
    /**
     * Confirmation keys: when one is missing, or its value is "n", the matching check treats the
     * warning as unanswered and throws again. A resubmission carrying "y" lets processing
     * continue.
     */
    private static final String MTOOL_UP_2 = "mtool_up_2";
    private static final String MTOOL_UP_3 = "mtool_up_3";

    /**
     * 上工装前数据检查
     */
    public void checkMtoolUpMoData(DataRow params) {
        // 第1步，参数检查
        this.checkMtoolUpMoParams(params);

        // 第2步，检查制番单存在且处于未结案状态
        this.checkMtoolUpMoGetMoData(params);

        // 第4步，检查制番单具有BS_MO_MN_MTOOL
        this.checkMtoolUpMoBsMoMnMtool(params);

        // 第5步，检查制番单具有BS_MO_SCHED且计划编号一致
        this.checkMtoolUpMoBsMoSched(params);

        // 第6步，检查计划管理权限
        this.checkMtoolUpMoPlAuth(params);
    }

    /**
     * 按制番单取上工装数据（显示）
     */
    public void getResultMtoolUp(DataRow params) {
        // 第0步，参数检查
        this.checkMtoolUpMoParams(params);

        // 设置结果集
        DataRow row = new DataRowImpl();
        // A fresh row replaces any row the caller sent, so this display call always starts from
        // empty results. Each helper below adds its own display fields, and a failed lookup throws
        // before the rest are filled.
        params.setObject("row", row);

        // 第1步，取得生产计划编号
        getPlData(params, row);

        // 第2步，取得产品编号
        getMoProdData(params, row);

        // 第3步，取得工步编号
        getMoWpData(params, row);

        // 第4步，取得工序编号
        getMoWuData(params, row);

        // 第(7)步，取得工装编号
        getMoMtoolData(params, row);
    }

    /**
     * 上工装:工步（工步上工装前数据检查）
     */
    public void checkMtoolUpWp(DataRow params) {
        // 第1步，参数检查
        this.checkMtoolUpWpParams(params);

        // 第2步，检查工步编号在BS.WP表中存在
        this.checkMtoolUpWpData(params);

        // 第3步，检查BS.MO.TPWP存在
        this.checkMtoolUpTpwpList(params);

        // 第4步，检查BS.MO.MN.MTOOL存在
        this.checkMtoolUpWpMtoolList(params);

        // 第(5)步，检查BS.MO.PROG.WP存在
        this.checkMtoolUpWpProgWp(params);

        // 第(6)步，设置下一步扫描项
        this.checkMtoolUpWpSwpListScan(params);
    }

    /**
     * 上工装:工序（上工装前数据检查）
     */
    public void checkMtoolUpWu(DataRow params) {
        // 第1步，参数检查
        this.checkMtoolUpWuParams(params);

        // 第2步，检查工序编号在BS.WU表中存在
        this.checkMtoolUpWuData(params);

        // 第3步，检查BS.MO.TPWP存在
        this.checkMtoolUpTpwpList(params);

        // 第4步，检查BS.MO.PROG.WP存在
        this.checkMtoolUpWuProgWp(params);

        // 第(5)步，检查准备状态
        this.checkMtoolUpWuProgWpStat(params);

        // 第6步，检查BS.MO.MN.MTOOL存在
        this.checkMtoolUpWuMtoolList(params);
    }

    /**
     * 上工装前数据检查
     */
    public void checkMtoolUp(DataRow params) {
        // 第1步，参数检查
        this.checkMtoolUpMtoolParams(params);

        // 第2步，设置工装关键字名称
        this.setGjh(params);

        // 第3步，检查工装存在、启用且处于在库状态
        this.checkMtoolUpMtoolStat(params);

        // 第4步，检查工装类型
        this.checkMtoolUpMds(params);

        // 第5步，检查工装是否已经在其它制番单上线：确认后强制下线
        this.checkMtoolUpLdPost(params);

        // 第6步，检查工装额定次数
        this.checkMtoolUpEamOrQty(params);

        // 第7步，检查制番单，工步或工序
        this.checkMtoolUpMoWpWu(params);

        // 第8步，检查BS工装制番基板额定列表
        this.checkMtoolUpMtoolList(params);

        // 第9步，检查上工装数量
        this.checkMtoolUpLdQty(params);

        // 第(10)步，检查多个基板上工装数量
        this.checkMtoolUpLdQtys(params);

        // 第(11)步，检查BS_MO_PROG_WP数据保存
        this.checkMtoolUpMtoolBsMoProgWp(params);

        // 第(12)步，检查自定义校验接口
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMtoolLdCheckForApi(params));
    }

    /**
     * 上工装OnLine前数据检查
     */
    public void checkMesMtoolOnLine(DataRow params) {
        // 第0步，参数检查
        this.checkMesMtoolOnLineParams(params);

        // 第1步，处理委托参数
        this.checkMesPostOnLineDela(params);

        // 第2步，上工装前数据检查
        this.checkMtoolUp(params);
    }

    /**
     * 取制番单工步列表
     */
    public void getMoWpList(DataRow params) {
        // 第1步，参数检查
        this.checkMoWpListParams(params);

        // 第2步，取得工步下拉框数据
        DataTable moWpListDatas = this.getMoWpListDatas(params);
        // The step list is returned to the caller under "dts", the same key that mtoolPostUp later
        // reads as its input.
        params.setObject("dts", moWpListDatas);
    }

    /**
     * 上工装保存处理
     */
    @MasterTransactional
    public void saveMtoolUp(DataRow params) {
        // 第1步，参数检查
        this.saveMtoolUpMtoolParams(params);
        // This row must be the one filled by a preceding checkMtoolUp on the same params, because
        // the save steps read bs_mtool_hd, mds, bs_mo_mn_mtool_hd, mo_sched_hd, prog_wp and
        // wp_mtld_stat from it. The EAM step must come before the log step because, without EAM,
        // it leaves mtool_log in row for the log to include.
        DataRow row = params.getObject("row", DataRow.class);

        // 第2步，EAM上下线接口处理
        this.saveMtoolUpEam(params);

        // 第3步，保存ADD_MMEAM
        this.saveMtoolUpAddMmeam(params, row);

        // 第3步，保存ADD_MMEAM_LOG
        this.saveMtoolUpAddMmeamLog(params, row);

        // 第4步，工装上线
        this.saveMtoolUpMtoolBsMoProgWp(params, row);

        // 第5步，自定义OnLine后处理
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMtoolLdSaveForApi(params));
    }

    /**
     * 上工装 前数据检查
     */
    public void scanMtoolUp(DataRow params) {
        // 第1步 参数检查
        scanMtoolUpMtoolParams(params);
        // The row must already hold wp_mtld_stat, as computed by checkMtoolUpLdQtys during the
        // mount check, before ds_not_cmp_wp is added to it.
        DataRow row = params.getObject("row", DataRow.class);

        // 第(2)步，获取制番单未结案状态下的工步ID
        getDsNotCmpWp(params);

        // 第(3)步,检查基板状态是否为已完工（1已完工)
        int wpMtldStat = row.getInt("wp_mtld_stat");
        // Any state other than 1 means the step still lacks tools, so the scan target is chosen
        // from the still-incomplete steps.
        if (1 != wpMtldStat) {
            // 第(4)步,基板状态不是已完成 检查是否包含在DsNotCmpWp中
            setScanNotAlready(params);
            // setScanNotAlready always ends by setting scan_message, so this return is taken
            // whenever the step is not yet complete, and the completed-state branch below is never
            // reached in that case.
            if (params.existsAndNotEmpty("scan_message")) {
                // 返回错误消息
                return;
            }
        }

        // State 1 means this mount brought the step's main-tool count up to its dosage, so the
        // client is steered to whatever incomplete step or sub-unit remains.
        if (1 == wpMtldStat) {
            // 第(5)步,基板状态是已完成 检查是否包含在DsNotCmpWp中
            setScanIsAlready(params);
        }
    }

    /**
     * With a wu_code, the current step is checked first and the client is sent to scan a sub-unit
     * if that step is still incomplete. Without one, the client goes straight to the order-wide
     * result.
     */
    private void setScanIsAlready(DataRow params) {
        if (params.existsAndNotEmpty("wu_code")) {
            // 第3步,如果不包含在DsNotCmpWp中，如果存在验证结果中的工步，则返回错误，否则返回成功
            toDsNotCmpWpIsWp(params);
        } else {
            // 第3步,如果不包含在DsNotCmpWp中，如果存在验证结果中的工步，则返回错误，否则返回成功
            toDsNotCmpWpIsNull(params);
        }
    }

    /**
     * An empty ds_not_cmp_wp means no step of the order still needs main tools. Success is then
     * reported together with the order message, and scanning restarts from SCANORG. Otherwise the
     * client is asked to scan a step.
     */
    private void toDsNotCmpWpIsNull(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsNotCmpWp = row.getObject("ds_not_cmp_wp", DataTable.class);
        if (dsNotCmpWp.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0056", params.getString("mo_code"));
            params.setString("scan", SCANORG);
            params.setString("scan_message", messageHelper.get("common.ui.pda.operatesuccess") + msg);
        } else {
            String msg = messageHelper.getAsFormat("mas.msg.2008", params.getString("mtool_code"), params.getString("wp_code"));
            params.setString("scan", SCAN_WP);
            params.setString("scan_message", msg);
        }
    }

    /**
     * Rows are matched on wp_code only. Any remaining incomplete row for the current step,
     * whatever its wu_code, sends the client to pick a sub-unit.
     */
    private void toDsNotCmpWpIsWp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        String wpCode = params.getString("wp_code");
        DataTable dsNotCmpWp = row.getObject("ds_not_cmp_wp", DataTable.class);
        // 第4步,如果存在验证结果中的工步，则返回错误，否则返回成功
        List<DataRowImpl> list = dsNotCmpWp.stream().filter(item -> {
            return item.existsAndNotEmpty("wp_code") && item.getString("wp_code").equals(wpCode);
        }).collect(Collectors.toList());

        if (!list.isEmpty()) {
            String msg = messageHelper.getAsFormat("mas.msg.2152", params.getString("mtool_code"), params.getString("wu_code"));
            params.setString("scan", SCAN_WU);
            params.setString("scan_message", msg);
        } else {
            toDsNotCmpWpIsNull(params);
        }

    }

    /**
     * With a wu_code, the wu_code and the wp_code are each searched in ds_not_cmp_wp on their own,
     * not necessarily in the same row. A hit on both asks for another tool on the same target;
     * otherwise toDsNotCmpWpIsWp decides.
     */
    private void setScanNotAlready(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        String wpCode = params.getString("wp_code");
        DataTable dsNotCmpWp = row.getObject("ds_not_cmp_wp", DataTable.class);
        if (params.existsAndNotEmpty("wu_code")) {
            String wuCode = params.getString("wu_code");
            List<DataRowImpl> list1 = dsNotCmpWp.stream().filter(item -> {
                return item.existsAndNotEmpty("wu_code") && item.getString("wu_code").equals(wuCode);
            }).collect(Collectors.toList());
            List<DataRowImpl> list2 = dsNotCmpWp.stream().filter(item -> {
                return item.existsAndNotEmpty("wp_code") && item.getString("wp_code").equals(wpCode);
            }).collect(Collectors.toList());
            if (!list1.isEmpty() && !list2.isEmpty()) {
                String msg = messageHelper.getAsFormat("mas.msg.2013", params.getString("mtool_code"));
                params.setString("scan", SCAN_MTOOL);
                params.setString("scan_message", msg);
                return;
            }
            // toDsNotCmpWpIsWp always sets scan_message through one of its branches, so the block
            // below only does work when no wu_code was given.
            toDsNotCmpWpIsWp(params);
        }

        // Without a wu_code, any incomplete row for this step keeps the client scanning tools. If
        // there is none, the order-wide result is used.
        if (params.notExistsOrIsEmpty("scan_message")) {
            List<DataRowImpl> list = dsNotCmpWp.stream().filter(item -> {
                return item.existsAndNotEmpty("wp_code") && item.getString("wp_code").equals(wpCode);
            }).collect(Collectors.toList());
            if (!list.isEmpty()) {
                String msg = messageHelper.getAsFormat("mas.msg.2013", params.getString("mtool_code"));
                params.setString("scan", SCAN_MTOOL);
                params.setString("scan_message", msg);
            } else {
                toDsNotCmpWpIsNull(params);
            }
        }
    }

    /**
     * Collects every step/sub-unit pair of the order whose main-tool dosage is still higher than
     * the number of tools mounted on it, and stores them in row as ds_not_cmp_wp for the scan
     * routing above.
     */
    private void getDsNotCmpWp(DataRow params) {
        // tmp_wp_prog takes progress rows with no tf_date, not cancelled, in tool state 0 or 2.
        // tmp_cmp counts active type-4 mounts per wp/wu, and tmp_mtool_mn sums main type-4 dosage
        // per wp. For example, a dosage of 3 with 2 mounted keeps the row, while 3 mounted drops
        // it. With no mounts, cn is 0. Rows with no dosage give a null comparison and are
        // excluded.
        String sql = "with tmp_wp_prog as (select t.wp_code,p.wu_code,p.wp_mtld_stat  from bs_mo_prog_wp p \n left join bs_mo_tpwp t on p.mo_tpwp_id=t.mo_tpwp_id \n where 1=1 and p.org_code=:org_code and p.mo_code =:mo_code  and p.tf_date is null and p.is_cancel='n' and p.wp_mtld_stat in (0,2)),\n tmp_cmp as (select m.wp_code,m.wu_code,count(1) cn from mes_mo_eam m \ninner join bs_mtool mt on mt.org_code =m.org_code and mt.mtool_code =m.eam_code \n inner join bs_mtool_md md on md.org_code =mt.org_code and md.mmd_code =mt.mmd_code \n where m.org_code =:org_code and m.mo_code =:mo_code  and m.is_rel_mo ='y' and m.eam_src =2 and md.mmd_type=4 \n group by m.wp_code,m.wu_code),\ntmp_mtool_mn as (select a.wp_code,sum(a.dosage) dosage from bs_mo_mn_mtool a \n inner join bs_mtool_md md on a.org_code =md.org_code and a.mmd_code =md.mmd_code \n where a.org_code =:org_code and a.mo_code =:mo_code and a.is_main_mmd='y' and md.mmd_type=4 \n group by a.wp_code) \nselect a.wp_code,a.wu_code,b.dosage,case when c.cn is not null then c.cn else 0 end cn \nfrom tmp_wp_prog a \nleft join tmp_mtool_mn b on a.wp_code=b.wp_code \nleft join tmp_cmp c on a.wp_code=c.wp_code and a.wu_code=c.wu_code \nwhere b.dosage>case when c.cn is not null then c.cn else 0 end ";
        DataRow in = new DataRowImpl();
        // Only org_code and mo_code are copied, so the bind row carries exactly the named
        // parameters the query uses.
        in.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = masterDaoHelper.select(sql, in);
        DataRow row1 = params.getObject("row", DataRow.class);
        row1.setObject("ds_not_cmp_wp", dts);
    }

    /**
     * Recomputes tool and board preparation states for each step row in params "dts" and queues
     * the resulting bs_mo_prog_wp updates in row.prog_wp_saves without writing them.
     */
    public void mtoolPostUp(DataRow params) {
        // This initialises prog_wp_saves only when no row was passed in. A caller-supplied row
        // must therefore already contain that table for upBsMoProgWp to append to.
        this.checkSetMoWpListParams(params);
        this.mtoolPostUpDts(params);
    }

    /**
     * 上工装、上基板保存处理
     */
    @MasterTransactional
    public void saveMtoolPostUp(DataRow params) {
        // Writes the updates queued by a preceding mtoolPostUp on the same params, then calls the
        // custom after-save hook, all inside the master transaction.
        this.saveMtoolPostUpData(params);
        // 第2步，自定义OnLine后处理
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masChangeMtoolAndPostStatSaveForApi(params));
    }

    /**
     * 外部程序调用处理：去掉参数名的前缀"a"
     */
    private void checkMesPostOnLineDela(DataRow params) {
        // The keys are iterated over a copy because params itself is changed inside the loop. For
        // example, "aorg_code" becomes "org_code" and replaces any value already under the
        // unprefixed key. A key that is just "a" is left alone.
        DataRow copy = new DataRowImpl();
        copy.addAll(params);
        for (Iterator<String> iterator = copy.keySet().iterator(); iterator.hasNext(); ) {
            String next = iterator.next();
            if (next.length() > 1 && next.startsWith("a")) {
                params.setObject(next.substring(1), params.getObject(next));
                params.remove(next);
            }
        }
    }

    /**
     * 上工装OnLine参数检查
     */
    private void checkMesMtoolOnLineParams(DataRow params) {
        // 参数[aorg_code,amo_code,awp_code,amtool_code]的非空检查

        checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code", "awp_code", "amtool_code"}, 3L);

        // The row is created here so that every later check in checkMtoolUp has somewhere to store
        // its lookups.
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * Runs the order-level checks and then either the step-only checks or the step-plus-sub-unit
     * checks. Each of these stores mtool_list, prog_wp and the tpwp id that the later mount checks
     * read.
     */
    private void checkMtoolUpMoWpWu(DataRow params) {
        // 第1步，检查制番单存在且处于未结案状态
        this.checkMtoolUpMoData(params);

        // A wu_code of "-" is treated exactly like a missing one, which is the placeholder
        // convention used across this class.
        if (params.notExistsOrIsEmpty("wu_code") || "-".equals(params.getString("wu_code"))) {
            // 第(2)步，检查制番单，工步
            this.checkMtoolUpWp(params);
        } else {
            // 第(3)步，检查制番单，工步，工序
            this.checkMtoolUpWu(params);
        }
    }

    /**
     * 检查工装额定次数
     */
    private void checkMtoolUpEamOrQty(DataRow params) {
        // The row must already hold bs_mtool_hd and bs_mtool_md_hd from checkMtoolUpMtoolStat,
        // which checkMtoolUp runs before this step.
        DataRow row = params.getObject("row", DataRow.class);
        // When EAM is enabled, the usage limits are checked by the EAM service and confirmed with
        // mtool_up_3. Otherwise the check goes through bsCheckMtoolTimesAndDays and is confirmed
        // with mtool_up_1.
        if (grantHelper.enableEam()) {
            //第(1)步，检查是否可以上线工装
            DataRow tempIn = new DataRowImpl();
            // The EAM service takes "a"-prefixed keys, so the plain params are copied under those
            // names.
            tempIn.setObject("aorg_code", params.getObject("org_code"));
            tempIn.setObject("amtool_code", params.getObject("mtool_code"));
            // Without a requested mmd_type the default type 4 is passed, which is the same default
            // checkMtoolUpMds enforces.
            if (params.notExistsOrIsEmpty("mmd_type")) {
                tempIn.setObject("ammd_type", 4);
            }
            // The limit check runs on every call, confirmed or not, so any exception it raises
            // still applies after the user has confirmed.
            DataRow resultData = eamMtoolCommonService.eamCheckMtoolForOnline(tempIn);

            // An explicit "n" is removed so that the block below treats the request as unconfirmed
            // and shows the warning again.
            if (params.exists(MTOOL_UP_3) && "n".equals(params.getString(MTOOL_UP_3))) {
                params.remove(MTOOL_UP_3);
            }
            if (params.notExistsOrIsEmpty(MTOOL_UP_3)) {
                // Callers without a "page" value never get the confirmation prompt, and their
                // usage warnings are passed over here.
                if (params.notExistsOrIsEmpty("page")) {
                    return;
                }
                // The warning text is also left in params "warnmsg" before the confirmation is
                // thrown, so the caller can show it.
                if (resultData.existsAndNotEmpty("warnmsg")) {
                    String warnMsg = resultData.getString("warnmsg");
                    params.setObject("warnmsg", warnMsg);
                    String msg = messageHelper.getAsFormat("mes.msg.1739", warnMsg);
                    throw new ClientConfirmException(MTOOL_UP_3, msg);
                }
            }
        } else {
            //第(1)步，调用BS_CHECK_MTOOL
            DataRow dsMtool = row.getObject("bs_mtool_hd", DataRow.class);
            DataRow dsMmd = row.getObject("bs_mtool_md_hd", DataRow.class);
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("aorg_code", params.getString("org_code"));
            dataRow.setObject("dsmtool", dsMtool);
            dataRow.setObject("dsmmd", dsMmd);
            if (params.notExistsOrIsEmpty("mmd_type")) {
                dataRow.setObject("ammd_type", 4);
            }
            DataRow bsCheckMtoolResult = bsService.bsCheckMtoolTimesAndDays(dataRow);

            // 第(2)步，检查确认标识否。
            if (params.exists(MTOOL_UP_1)) {
                if ("n".equals(params.getString(MTOOL_UP_1))) {
                    // 清空确认标识
                    params.remove(MTOOL_UP_1);
                }
            }
            // An unset flag means the user has not yet accepted the usage-limit warning for this
            // mount.
            if (params.notExistsOrIsEmpty(MTOOL_UP_1)) {
                // 第(3)步，差异数据只在PDA时
                if (params.notExistsOrIsEmpty("page")) {
                    return;
                }
                // 第(4)步，存在错误
                if (bsCheckMtoolResult.existsAndNotEmpty("warnmsg")) {
                    // 检查结果
                    String warnMsg = bsCheckMtoolResult.getString("warnmsg");
                    params.setObject("warnmsg", warnMsg);
                    String msg = messageHelper.getAsFormat("mes.msg.1739", warnMsg);
                    throw new ClientConfirmException(MTOOL_UP_1, msg);
                }
            }
        }
    }

    /**
     * 检查工装是否已经在其它制番单上线
     */
    private void checkMtoolUpLdPost(DataRow params) {
        // 第(1)步，工装是否已经在其它制番单上线
        DataRow row = params.getObject("row", DataRow.class);

        // Loads every active mount of this tool code in the organisation, on any order, so that
        // mounting it again at the same place can be refused and a mount elsewhere can be moved.
        String sql = "select * from mes_mo_eam where org_code = :org_code and eam_code =:eam_code and is_rel_mo =:is_rel_mo ";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("eam_code", params.getObject("mtool_code"));
        temp.setObject("is_rel_mo", "y");

        DataTable ldPost = masterDaoHelper.select(sql, temp);

        // The active mounts are kept in row.ld_post even when the list is empty.
        row.setObject("ld_post", ldPost);
        if (ldPost.isEmpty()) {
            // 工装没有上线
            // 第(5)步，继续上工装处理
            return;
        }

        // 当前上线是否和已经上线的制番单和工步相同
        String s1 = params.getString("mo_code") + params.getString("wp_code");
        // Keys are built by concatenating order, step and optional sub-unit, ignoring "-". For
        // example, mo M1, wp W2 and wu "-" give "M1W2", and wu U3 gives "M1W2U3".
        if (params.existsAndNotEmpty("wu_code") && !"-".equals(params.getString("wu_code"))) {
            s1 += params.getString("wu_code");
        }
        // A mount already on exactly the requested order, step and sub-unit is a hard error that
        // no confirmation can override.
        for (DataRowImpl b : ldPost.getRows()) {
            String s2 = b.getString("mo_code") + b.getString("wp_code");
            if (b.existsAndNotEmpty("wu_code") && !"-".equals(b.getString("wu_code"))) {
                s2 += b.getString("wu_code");
            }
            if (s1.equals(s2)) {
                String msg = messageHelper.getAsFormat("mas.msg.2016", params.getString("gjh_name"), b.getString("eam_code"));
                throw new BusinessException(msg);
            }
        }

        // The tool is active elsewhere and the move has not been confirmed. Both branches below
        // throw, so only a resubmission carrying a non-"n" value gets past this block.
        if (params.notExists(MTOOL_UP_2) || "n".equals(params.getString(MTOOL_UP_2))) {
            DataRow ldProdHd = ldPost.get(0);
            String names = null;
            // Without "page", the message names the requested step. With "page", it names the step
            // of the first existing mount, and either way that mount's sub-unit is appended when
            // it has one.
            if (params.notExistsOrIsEmpty("page")) {
                names = params.getString("wp_code");
            } else {
                names = ldPost.get(0).getString("wp_code");
            }
            if (ldProdHd.existsAndNotEmpty("wu_code") && !"-".equals(ldProdHd.getString("wu_code"))) {
                // 设置工序名称
                names += messageHelper.get("common.stopsign") + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + ldProdHd.getString("wu_code");
            }
            // Callers without "page" cannot confirm, so for them a tool active elsewhere is a
            // plain business error.
            if (params.notExistsOrIsEmpty("page")) {
                String msg = messageHelper.getAsFormat("mas.msg.2005", params.getString("gjh_name"), params.getString("mtool_code"), ldPost.get(0).getString("mo_code"), names);
                throw new BusinessException(msg);
            }

            String msg = messageHelper.getAsFormat("mas.msg.2006", params.getString("gjh_name"), params.getObject("mtool_code"), ldPost.get(0).getObject("mo_code"), names);
            throw new ClientConfirmException(MTOOL_UP_2, msg);
        }

        // After confirmation, the tool is unmounted from its current order through the down
        // service, which takes "a"-prefixed keys. Status and type are then re-read so that
        // bs_mtool_hd and mds in row reflect the state after saveMtoolDown.
        if ((params.existsAndNotEmpty(MTOOL_UP_2) && "y".equals(params.getString(MTOOL_UP_2))) && ldPost.isNotEmpty()) {
            temp.clear();
            temp.setObject("aorg_code", params.getObject("org_code"));
            temp.setObject("amtool_code", params.getObject("mtool_code"));
            masMtoolDownService.checkMtoolDown(temp);
            masMtoolDownService.saveMtoolDown(temp);
            checkMtoolUpMtoolStat(params);
            checkMtoolUpMds(params);
        }
    }

    /**
     * 检查工装类型
     */
    private void checkMtoolUpMds(DataRow params) {
        // 取得BS工装类型
        DataRow row = params.getObject("row", DataRow.class);
        // Reads the tool joined with its model to get the type and the usage counters. Stored as
        // row.mds, these later supply tot_used_times and uk_used_times for the new mes_mo_eam
        // record.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mtool_code", params.getObject("mtool_code"));
        String sql = "select d.mmd_type,m.org_code,m.mtool_code,m.created_date,m.tot_used_times,\nm.uk_used_times,m.last_uk_date,d.uk_warn_times,\nd.uk_warn_days,d.scrap_warn_times,d.scrap_warn_days from bs_mtool m \nleft join bs_mtool_md d on m.org_code=d.org_code and m.mmd_code =d.mmd_code \nwhere m.org_code=:org_code and m.mtool_code=:mtool_code";
        DataRow mds = masterDaoHelper.selectOne(sql, in);
        // mtool_code_d is filled in so the message can show the tool code with its own column
        // label.
        if (null == mds) {
            // 工装编号%1在组织%2中未定义,请重新指定。
            params.setString("mtool_code_d", params.getString("mtool_code"));
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0135", checkHelper.getColumnNameAndValue(params, new String[]{"mtool_code_d"}), checkHelper.getColumnNameAndValue(params, new String[]{"org_code"})));
        }
        row.setObject("mds", mds);

        // A requested mmd_type must equal the tool's model type; when none is requested, only type
        // 4 is accepted. For example, a request for type 2 with a tool whose model is type 4
        // fails, and the message shows the label of type 4.
        if (params.existsAndNotEmpty("mmd_type")) {
            if (mds.getInt("mmd_type") != params.getInt("mmd_type")) {
                String columMtoolCode = params.getString("gjh_name");
                String columnMmdType = messageHelper.get("column.mmd_type");
                int mmdType = mds.getInt("mmd_type");
                String mtoolCode = mds.getString("mtool_code");
                String value = columnMapHelper.getColumnValueName("mmd_type", mmdType);
                String message = messageHelper.getAsFormat("common.column.stat.not.opt",columMtoolCode, mtoolCode, columnMmdType, value);
                throw new BusinessException(message);
            }
        } else {
            if (mds.getInt("mmd_type") != 4) {
                String columMtoolCode = params.getString("gjh_name");
                String columnMmdType = messageHelper.get("column.mmd_type");
                int mmdType = mds.getInt("mmd_type");
                String mtoolCode = mds.getString("mtool_code");
                String value = columnMapHelper.getColumnValueName("mmd_type", mmdType);
                String message = messageHelper.getAsFormat("common.column.stat.not.opt",columMtoolCode, mtoolCode, columnMmdType, value);
                throw new BusinessException(message);
            }
        }

    }

    private void scanMtoolUpDsLdStat(DataRow params) {
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getString("org_code"));
        temp.setObject("mo_code", params.getString("mo_code"));
        temp.setObject("wp_code", params.getString("wp_code"));
        String sql = "select p.wp_mtld_stat  from bs_mo_prog_wp p \nleft join bs_mo_tpwp t on p.mo_tpwp_id=t.mo_tpwp_id \nwhere p.org_code = :org_code and p.mo_code =:mo_code and t.wp_code =:wp_code and p.tf_date is null ";

        masterDaoHelper.select(sql, temp);

    }

    /**
     * 上工装、上基板数据保存
     */
    private void saveMtoolPostUpData(DataRow params) {
        // 第(1)步，参数检查
        checkHelper.checkParams(params, new String[]{"row"}, 3L);

        // row must hold prog_wp_saves, which mtoolPostUp has filled with one pending update per
        // progress row.
        DataRow row = params.getObject("row", DataRow.class);

        // 上基板UPDATE
        DataTable progWpSaves = row.getObject("prog_wp_saves", DataTable.class);
        if (progWpSaves.isNotEmpty()) {
            // All queued bs_mo_prog_wp updates are written in one call inside the caller's
            // transaction.
            masterDaoHelper.updateTable("bs_mo_prog_wp", progWpSaves.getRows());
            // 只记录输入基数据
            DataTable dts = params.getObject("dts", DataTable.class);
            // One log entry of type "m" is written for each input step row in "dts", keyed by its
            // wp_code, and not one for each updated progress row.
            if (dts.isNotEmpty()) {
                dts.forEach(item -> {
                    DataRow logParams = new DataRowImpl();
                    logParams.setString("log_type", "m");
                    logParams.setString("doc_code", item.getString("wp_code"));
                    masterDaoHelper.insertImsLog(logParams);
                });
            }

        }
    }

    /**
     * Tallies the prog_wp rows found for this step and sub-unit, and refuses the mount when all of
     * them are finished, all already tool-ready, or all cancelled. AtomicInteger and a final list
     * are used because the counts are updated inside a lambda.
     */
    private void checkMtoolUpWuProgWpStat(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable progWp = row.getObject("prog_wp", DataTable.class);
        final AtomicInteger finishedCount = new AtomicInteger();
        final AtomicInteger stat1Count = new AtomicInteger();
        final AtomicInteger stat10Count = new AtomicInteger();
        final AtomicInteger stat1Or10Count = new AtomicInteger();
        final AtomicInteger cancelCount = new AtomicInteger();
        final List<String> wus = new ArrayList<>();

        progWp.forEach(item -> {
            // 第一步，如果存在工步处于已完工状态。
            if (4 == item.getInt("wp_stat")) {
                finishedCount.addAndGet(1);
            }

            //第二步，如果存在工步处于已完成状态
            if (1 == item.getInt("wp_mtld_stat")) {
                // 累计状态1的数量
                stat1Count.addAndGet(1);
            }

            //第三步，如果存在工步工装准备状态为10
            if (10 == item.getInt("wp_mtld_stat")) {
                // 累计状态10的数量
                stat10Count.addAndGet(1);
            }

            //第(4)步，如果存在工步工装准备状态为1或10
            if (1 == item.getInt("wp_mtld_stat") || 10 == item.getInt("wp_mtld_stat")) {
                // 累计状态1或10的数量
                stat1Or10Count.addAndGet(1);
            }


            //第(5)步，如果存在工步处于已取消状态
            if ("y".equals(item.getString("is_cancel"))) {
                // 累计已取消的数量
                cancelCount.addAndGet(1);
            }

            // Distinct real sub-unit codes are collected here, skipping "-", for the all-cancelled
            // message.
            if (item.existsAndNotEmpty("wu_code") && !"-".equals(item.getString("wu_code")) && !wus.contains(item.getString("wu_code"))) {
                wus.add(item.getString("wu_code"));
            }
        });

        // The label is the step code followed by the sub-unit column name and code, as used by the
        // messages below.
        String wpCode = params.getString("wp_code");
        wpCode += messageHelper.get("common.stopsign") + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code");

        // The checks run in order and the first one that matches chooses the message.
        // checkMtoolUpWuProgWp has already rejected an empty list, so "every row" here means at
        // least one row.
        if (progWp.size() == finishedCount.get()) {
            String msg = messageHelper.getAsFormat("mes.msg.0043", params.getString("mo_code"), wpCode);
            throw new BusinessException(msg);
        }

        // Every row already in tool state 1 means the step has all its tools.
        if (stat1Count.get() == progWp.size()) {
            String value = columnMapHelper.getColumnValueName("wp_mtld_stat", 1);
            String msg = messageHelper.getAsFormat("mes.msg.1737", params.getString("mo_code"), wpCode, value);
            throw new BusinessException(msg);
        }

        // The second test covers a mix of states. For example, rows in states [1, 10] give
        // stat1Or10Count 2, which equals the size, so the message reports state 10. Rows in states
        // [1, 1] were already caught by the previous check.
        if (stat10Count.get() == progWp.size() || stat1Or10Count.get() == progWp.size()) {
            String value = columnMapHelper.getColumnValueName("wp_mtld_stat", 10);
            String msg = messageHelper.getAsFormat("mes.msg.1737", params.getString("mo_code"), wpCode, value);
            throw new BusinessException(msg);
        }

        // When all rows are cancelled, up to three distinct sub-unit codes are appended with no
        // separator between them.
        if (cancelCount.get() == progWp.size()) {
            String wpCode1 = params.getString("wp_code");
            if (!wus.isEmpty()) {
                wpCode1 += messageHelper.get("common.stopsign") + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon");
                for (int i = 0; i < wus.size(); i++) {
                    if (i == 3) {
                        break;
                    }
                    wpCode1 += wus.get(i);
                }

            }
            String msg = messageHelper.getAsFormat("mes.msg.1733", params.getString("mo_code"), wpCode1);
            throw new BusinessException(msg);
        }

    }

    /**
     * 检查BS.MO.PROG.WP存在
     */
    private void checkMtoolUpWuProgWp(DataRow params) {
        // Loads the progress rows for the chosen tpwp id and sub-unit, limited to rows with no
        // tf_code.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wu_code", params.getObject("wu_code"));
        // TPWP_LIST_ID holds the first mo_tpwp_id, in tp_seq order, found by checkMtoolUpTpwpList,
        // which checkMtoolUpWu runs just before this step.
        in.setObject("mo_tpwp_id", row.getString(TPWP_LIST_ID));
        String sql = "select * \nfrom bs_mo_prog_wp \nwhere org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and wu_code =:wu_code and tf_code is null";

        DataTable dts = masterDaoHelper.select(sql, in);
        // prog_wp is stored even when it is empty, and checkMtoolUpWuProgWpStat reads it from row
        // next.
        row.setObject("prog_wp", dts);
        if (dts.isEmpty()) {
            // 制番单%1的工步工序%2未准备，请确认其准备状态。
            String wpCode = params.getString("wp_code");
            wpCode += messageHelper.get("common.stopsign") + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code");
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1706", params.getString("mo_code"), wpCode));
        }
    }

    /**
     * 保存ADD_MMEAM_LOG
     */
    private void saveMtoolUpAddMmeamLog(DataRow params, DataRow row) {
        // bs_mtool_hd is the tool row stored by checkMtoolUpMtoolStat, and it supplies the tool
        // and model codes for the log entry.
        DataRow bsMtoolHd = row.getObject("bs_mtool_hd", DataRow.class);
        BsLogDto logDto = new BsLogDto();
        logDto.getBody().setString("org_code", params.getString("org_code"));
        logDto.getBody().setString("evt_code", "EVT_EAM000029");
        logDto.getBody().setString("eam_code", bsMtoolHd.getString("mtool_code"));
        logDto.getBody().setString("eam_model_code", bsMtoolHd.getString("mmd_code"));
        logDto.getBody().setInt("eam_model_src", 2);
        // mtool_log exists only on the non-EAM path, where saveMtoolUpEamMt stores the bs_mtool
        // change it made. With EAM enabled, the log has no bs_mtool section.
        if (row.existsAndNotEmpty("mtool_log")) {
            DataRow mtoolLog = row.getObject("mtool_log", DataRow.class);
            logDto.add("bs_mtool").addAll(mtoolLog);
        }
        bsService.insertBsEamLog(logDto);
    }

    /**
     * 检查BS.MO.MN.MTOOL存在
     */
    private void checkMtoolUpWpMtoolList(DataRow params) {
        // Requires at least one bs_mo_mn_mtool row for the order and step. The message key differs
        // depending on whether a specific mmd_type was requested.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        String sql = "select * \n from bs_mo_mn_mtool \nwhere org_code =:org_code and mo_code =:mo_code \nand wp_code =:wp_code ";

        DataTable dts = masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            if (params.notExistsOrIsEmpty("mmd_type")) {
                String msg = messageHelper.getAsFormat("mas.msg.2011", params.getString("org_code"), params.getString("mo_code"), params.getString("wp_code"));
                throw new BusinessException(msg);
            } else {
                String msg = messageHelper.getAsFormat("mas.msg.2018", params.getString("org_code"), params.getString("mo_code"), params.getString("wp_code"));
                throw new BusinessException(msg);
            }
        }
        // Unlike the sub-unit variant, mtool_list is stored only after the emptiness check has
        // passed.
        row.setObject("mtool_list", dts);
    }

    /**
     * 设置下一步扫描项
     */
    private void checkMtoolUpWpSwpListScan(DataRow params) {
        // A single progress row lets the sub-unit be filled in from it, so the client can go
        // straight to scanning a tool. Several rows mean the client must first choose a sub-unit.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable progWp = row.getObject("prog_wp", DataTable.class);
        if (progWp.size() == 1) {
            DataRow progWpData = progWp.get(0);
            if (progWpData.existsAndNotEmpty("wu_code") && !"-".equals(progWpData.getString("wu_code"))) {
                params.setString("wu_code", progWpData.getString("wu_code"));
            }
            params.setString("scan", SCAN_MTOOL);
        } else {
            params.setString("scan", SCAN_WU);
        }
    }

    /**
     * 检查上工装数量
     */
    private void checkMtoolUpLdQtys(DataRow params) {
        //第1步，取得工步工序已上线数量。
        DataRow row = params.getObject("row", DataRow.class);
        // Counts active mounts with eam_src 2 whose model type is 1 or 4 on this order and step,
        // narrowed to the sub-unit when one is given.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        String sql = "select count(1) as qty from mes_mo_eam m \ninner join bs_mtool mt on mt.org_code =m.org_code and mt.mtool_code =m.eam_code \ninner join bs_mtool_md md on md.org_code =mt.org_code and md.mmd_code =mt.mmd_code \nwhere m.org_code =:org_code and m.mo_code =:mo_code and m.wp_code =:wp_code  \nand m.is_rel_mo ='y' and m.eam_src =2  and md.mmd_type in (1,4) ";

        if (params.existsAndNotEmpty("wu_code")) {
            sql += " and m.wu_code=:wu_code ";
            in.setObject("wu_code", params.getObject("wu_code"));
        }

        DataRow ldQtys = masterDaoHelper.selectOne(sql, in);

        // 基板主工装额定次数
        BigDecimal mnMtoolDosage = row.getNumeric("mn_mtool_dosage");

        long qty = ldQtys.getLong("qty");
        // By default the step is left partly prepared, state 2, once this tool is mounted.
        int wpMtldStat = 2;
        //第(2)步，判断准备工步状态
        if (NumberUtils.greaterEqual(BigDecimal.valueOf(qty + 1), mnMtoolDosage)) {
            wpMtldStat = 1;
        }

        // This state is later written to bs_mo_prog_wp by saveMtoolUp and drives the routing in
        // scanMtoolUp.
        row.setInt("wp_mtld_stat", wpMtldStat);
    }

    /**
     * EAM上下线接口处理
     */
    private void saveMtoolUpEam(DataRow params) {
        // row.mo_sched_hd comes from checkMtoolUpMoBsMoSched and is used below whenever params has
        // no pl_code.
        DataRow row = params.getObject("row", DataRow.class);
        // 第(1)步，是否启用FA模块EAM
        if (grantHelper.enableEam()) {
            //第(2)步，如果启用
            DataRow eamSaveMtoolData = new DataRowImpl();
            //eam上下线接口的入参
            eamSaveMtoolData.setObject("aorg_code", params.getObject("org_code"));
            eamSaveMtoolData.setObject("amtool_code", params.getObject("mtool_code"));
            // The plan code passed to EAM comes from params first, otherwise from the order
            // schedule row.
            if (params.existsAndNotEmpty("pl_code")) {
                eamSaveMtoolData.setObject("apl_code", params.getObject("pl_code"));
            } else {
                DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
                eamSaveMtoolData.setObject("apl_code", moSchedHd.getObject("pl_code"));
            }
            // A missing step is passed to EAM as an explicit null rather than being left out.
            if (params.existsAndNotEmpty("wp_code")) {
                eamSaveMtoolData.setObject("awp_code", params.getObject("wp_code"));
            } else {
                eamSaveMtoolData.setNull("awp_code");
            }
            DataRow checkMtoolParams = DataRowImpl.create();
            checkMtoolParams.setObject("org_code", params.getObject("org_code"));
            checkMtoolParams.setObject("mtool_code", params.getObject("mtool_code"));
            // The tool row is read again at save time and passed to EAM as dsmtool, rather than
            // reusing the bs_mtool_hd copy from the check phase.
            DataRow dataRow = checkHelper.checkData("bs_mtool", checkMtoolParams, 1L);
            eamSaveMtoolData.setObject("dsmtool", dataRow);
            eamMtoolCommonService.eamSaveMtoolForOnline(eamSaveMtoolData);
            //第(3)步，如果未启用
        } else {
            // Without EAM, the tool's location fields are updated directly and the change is kept
            // in row as mtool_log.
            saveMtoolUpEamMt(params, row);
        }
    }

    /**
     * 更新BS_MO_PROG_WP工装准备状态
     */
    private void saveMtoolUpMtoolBsMoProgWp(DataRow params, DataRow row) {
        // By this point prog_wp is a single DataRow, because checkMtoolUpMtoolBsMoProgWp, the last
        // step of checkMtoolUp, replaces the table stored earlier with the first matching row.
        DataRow progWpHd = row.getObject("prog_wp", DataRow.class);

        // Rows already in state 10 are left unchanged. Any other row receives the state computed
        // by checkMtoolUpLdQtys.
        int wpMtldStat = row.getInt("wp_mtld_stat");

        // 检查工步状态
        if (progWpHd.getInt("wp_mtld_stat") != 10) {
            // 更新BS.MO.PROG.WP工步的准备状态
            DataRow up = new DataRowImpl();
            // The old_ keys carry the row's key and its state as read, while wp_mtld_stat holds
            // the new value.
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            up.setObject("old_seq", progWpHd.getObject("seq"));
            up.setObject("old_wp_mtld_stat", progWpHd.getObject("wp_mtld_stat"));
            up.setObject("wp_mtld_stat", wpMtldStat);
            masterDaoHelper.updateTable("bs_mo_prog_wp", up);
        }
    }

    /**
     * Finds the open progress row of this order for the current tpwp id and, when given, sub-unit.
     * It then stores that single row as row.prog_wp, or null when none matches.
     */
    private void checkMtoolUpMtoolBsMoProgWp(DataRow params) {
        // 第(1)步，输出数据列定义
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        // The tpwp id is put in the bind row but does not appear in the SQL. It is used only by
        // the Java filter below.
        in.setObject("mo_tpwp_id", row.getObject(TPWP_LIST_ID));
        String sql = "select * \n from bs_mo_prog_wp \nwhere org_code =:org_code and mo_code =:mo_code ";

        // wu_code may have been filled in or removed by checkMtoolUpWpProgWp during step 7, which
        // changes this filter.
        if (params.existsAndNotEmpty("wu_code")) {
            sql += " and wu_code=:wu_code";
            in.setObject("wu_code", params.getObject("wu_code"));
        }

        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("prog_wp", dts);

        // 第(2)步，工步不存在
        if (dts.isEmpty()) {
            // prog_wp数据不存在
            row.setNull("prog_wp");
            return;
        }
        // 第(3)步，工步存在
        // 第(4)步，过滤完工数据
        List<DataRowImpl> progs = dts.stream().filter(item -> {
            // Only rows with no tf_code and with the mo_tpwp_id chosen earlier are kept, and the
            // first of them is used.
            return (item.notExistsOrIsEmpty("tf_code") && item.getString("mo_tpwp_id").equals(in.getString("mo_tpwp_id")));
        }).collect(Collectors.toList());
        if (progs.isEmpty()) {
            // prog_wp数据不存在
            row.setNull("prog_wp");
            return;
        }

        // 第(4)步，保存BS_MO_PROG_WP
        row.setObject("prog_wp", progs.get(0));

    }

    /**
     * 保存ADD_MMEAM
     */
    private void saveMtoolUpAddMmeam(DataRow params, DataRow row) {
        // 保存ADD_MMEAM
        DataRow bsMoMnMtoolHd = row.getObject("bs_mo_mn_mtool_hd", DataRow.class);
        // mds supplies the counters copied into the new record, and bs_mo_mn_mtool_hd supplies the
        // main-model fields.
        DataRow mds = row.getObject("mds", DataRow.class);

        // The plan code falls back from params to the schedule row, and then to "-" below when
        // neither has one.
        String plCode = params.existsAndNotEmpty("pl_code") ? params.getString("pl_code") : "";

        if (StringUtils.isEmpty(plCode)) {
            DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
            plCode = moSchedHd.existsAndNotEmpty("pl_code") ? moSchedHd.getString("pl_code") : "";
        }

        // 新增MES_MO_EAM
        DataRow in = new DataRowImpl();
        // Each mount record takes a new key from the moeam_inc sequence.
        in.setObject("moeam_inc", masterDaoHelper.getSequenceValue("moeam_inc"));
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        if (StringUtils.isNotEmpty(plCode)) {
            in.setObject("pl_code", plCode);
        } else {
            in.setObject("pl_code", "-");
        }
        if (params.existsAndNotEmpty("wu_code")) {
            in.setObject("wu_code", params.getObject("wu_code"));
        } else {
            // Without a sub-unit, "-" is used unless row already holds a non-empty swp_list. In
            // that case the first entry's wu_code is used instead.
            in.setObject("wu_code", "-");

            DataTable swpList = new DataTable();
            if (row.exists("swp_list")) {
                swpList = row.getObject("swp_list", DataTable.class);
            }

            if (swpList.isNotEmpty()) {
                in.setObject("wu_code", swpList.get(0).getObject("wu_code"));
            }
        }
        in.setObject("eam_code", params.getObject("mtool_code"));
        // eam_src 2 and is_rel_mo "y" are the values that the count queries in this class
        // (checkMtoolUpLdQtys, getDsNotCmpWp) filter on, so this record is counted as an active
        // tool mount from now on.
        in.setObject("eam_src", 2);
        in.setObject("is_rel_mo", "y");
        in.setObject("rel_by", requestHelper.getUser().getUserCode());
        in.setObject("rel_date", masterDaoHelper.getServerDateTime());
        in.setObject("eam_is_main", bsMoMnMtoolHd.getObject("is_main_mmd"));
        in.setObject("eam_main_code", bsMoMnMtoolHd.getObject("main_mmd_code"));
        // The counter for this mount starts at 0, while the total and uk counters are copied from
        // the tool as read during the check phase.
        in.setObject("this_used_times", 0);
        in.setObject("tot_used_times", mds.getObject("tot_used_times"));
        in.setObject("uk_used_times", mds.getObject("uk_used_times"));
        in.setObject("is_tail_cmp", "n");
        masterDaoHelper.insertTable("mes_mo_eam", in);
    }

    /**
     * 未启用EAM时更新工装位置信息
     */
    private void saveMtoolUpEamMt(DataRow params, DataRow row) {
        // 更新工装信息
        DataRow bsMtoolHd = row.getObject("bs_mtool_hd", DataRow.class);
        // params pl_code is used first, and any non-empty pl_code in row replaces it.
        String plCode = params.exists("pl_code") && params.existsAndNotEmpty("pl_code") ? params.getString("pl_code") : "";
        if (row.existsAndNotEmpty("pl_code")) {
            plCode = row.getString("pl_code");
        }

        // 更新BsMtool
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mtool_code", params.getObject("mtool_code"));
        // The tool's location state becomes 2, and the tool's current loc_stat and wp_code are
        // passed as the old_ values.
        up.setObject("loc_stat", 2);
        up.setObject("old_loc_stat", bsMtoolHd.getObject("loc_stat"));
        up.setObject("old_wp_code", bsMtoolHd.getObject("wp_code"));
        up.setObject("wp_code", params.getObject("wp_code"));

        // The plan code on the tool is changed only when one is known, so an empty plan leaves the
        // tool's pl_code as it was.
        if (StringUtils.isNotEmpty(plCode)) {
            up.setObject("old_pl_code", bsMtoolHd.getObject("pl_code"));
            up.setObject("pl_code", plCode);
        }
        // 保存更改Log
        row.setObject("mtool_log", up);
        // The same DataRow serves as the update and, through row.mtool_log, as the body of the
        // later EAM log.
        masterDaoHelper.updateTable("bs_mtool", up);
    }

    /**
     * 上工装保存参数检查
     */
    private void saveMtoolUpMtoolParams(DataRow params) {
        // 第(1)步，参数检查
        // 参数[org_code,mo_code,wp_code,mtool_code,row]的非空检查
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "mtool_code", "row"}, 3L);
    }

    /**
     * 检查上工装数量
     */
    private void checkMtoolUpLdQty(DataRow params) {
        // bs_mo_mn_mtool_hd is the mtool_list entry matching the tool's model, stored by
        // checkMtoolUpMtoolList in the preceding step.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow bsMoMnMtoolHd = row.getObject("bs_mo_mn_mtool_hd", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("eam_main_code", bsMoMnMtoolHd.getObject("main_mmd_code"));
        in.setInt("mtld_stat", 1);

        // Counts active mounts on this order and step that share the main model code, narrowed to
        // the sub-unit when one is given.
        String sql = "select count(*) qty \nfrom mes_mo_eam where org_code =:org_code and mo_code =:mo_code\nand is_rel_mo = 'y' and eam_main_code = :eam_main_code and wp_code =:wp_code ";

        if (params.existsAndNotEmpty("wu_code")) {
            sql += " and wu_code=:wu_code ";
            in.setObject("wu_code", params.getObject("wu_code"));
        }

        DataRow dts = masterDaoHelper.selectOne(sql, in);

        long ldQty = dts.getLong("qty");
        BigDecimal dosage = bsMoMnMtoolHd.getNumeric("dosage");

        // The mount is refused when the existing count already reaches the dosage. For example,
        // with a dosage of 2, two mounts are refused, while one mount passes and is stored as
        // ld_qty 1.
        if (NumberUtils.greaterEqual(BigDecimal.valueOf(ldQty), dosage)) {
            String mainMmdCode = bsMoMnMtoolHd.getString("main_mmd_code");
            String wpCode = params.getString("wp_code");
            if (params.existsAndNotEmpty("wu_code")) {
                wpCode += messageHelper.get("common.stopsign") + messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code") + messageHelper.get("common.stopsign");
            } else {
                wpCode += messageHelper.get("common.stopsign");
            }
            String msg = messageHelper.getAsFormat("mes.msg.0053", params.getString("mo_code"), wpCode, mainMmdCode, dosage, ldQty);
            throw new BusinessException(msg);
        }
        row.setObject("ld_qty", ldQty);
    }

    /**
     * 检查工装信息数据存在
     */
    private void checkMtoolUpMtoolList(DataRow params) {
        // mtool_list comes from the step or sub-unit check, and bs_mtool_hd from
        // checkMtoolUpMtoolStat.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable mtoolList = row.getObject("mtool_list", DataTable.class);
        DataRow bsMtoolHd = row.getObject("bs_mtool_hd", DataRow.class);

        //工装类型
        String mmdCode = bsMtoolHd.getString("mmd_code");
        // The flag stays true until some mtool_list row has the same model code as the scanned
        // tool.
        final AtomicBoolean flag = new AtomicBoolean(true);
        BigDecimal dosage = BigDecimal.ZERO;
        String scanMmdCode = mmdCode;
        String mnMtoolMmdCode = "";
        for (DataRowImpl dtsRow : mtoolList.getRows()) {
            // When several rows match, the last one becomes bs_mo_mn_mtool_hd. The code of the
            // last non-matching model is kept for the error message.
            if (dtsRow.getString("mmd_code").equals(mmdCode)) {
                flag.set(false);
                // save dts
                row.setObject("bs_mo_mn_mtool_hd", dtsRow);
            } else {
                mnMtoolMmdCode = dtsRow.getString("mmd_code");
            }
            // Dosage is summed over every main-model row, matching or not. For example, main rows
            // with dosages 2 and 1 plus one non-main row give 3, which checkMtoolUpLdQtys compares
            // against.
            if ("y".equals(dtsRow.getString("is_main_mmd"))) {
                // 合计基板的主工装额定次数
                dosage = NumberUtils.add(dosage, dtsRow.getNumeric("dosage"));
            }

        }

        // 如果没有该工装的信息
        if (flag.get()) {
            // The wording depends on whether a specific mmd_type was requested, and the mmd_type
            // variant also names the tool label from setGjh.
            if (params.notExistsOrIsEmpty("mmd_type")) {
                String msg = messageHelper.getAsFormat("mas.msg.2009", params.getString("mtool_code"), scanMmdCode, mnMtoolMmdCode);
                throw new BusinessException(msg);
            } else {
                String msg = messageHelper.getAsFormat("mas.msg.2019", params.getString("gjh_name"), params.getString("mtool_code"), scanMmdCode, mnMtoolMmdCode);
                throw new BusinessException(msg);
            }

        }
        // 设置主工装额定次数
        row.setObject("mn_mtool_dosage", dosage);
    }

    /**
     * 检查工装状态
     */
    private void checkMtoolUpMtoolStat(DataRow params) {
        // 第(1)步，检查工装存在且启用
        DataRow row = params.getObject("row", DataRow.class);
        // check_type 0 makes checkData return a row (or null) that is tested below, instead of the
        // calls with other check_type values elsewhere, whose results are not tested for null.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mtool");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mtool_code", params.getObject("mtool_code"));
        in.setLong("check_type", 0L);
        DataRow dataRow = checkHelper.checkData(in);

        // 检查是否存在
        if (null == dataRow) {
            // 工装%1在该组织%2中未定义，请重新指定。
            String msg = messageHelper.getAsFormat("common.undefined.with.org", params.getString("gjh_name"), params.getString("mtool_code"), params.getString("org_code"));
            throw new BusinessException(msg);
        }

        // 检查是否启用
        if ("n".equals(dataRow.getString("is_valid"))) {
            // 工装%1在该组织%2中已停用，请重新指定。
            String msg = messageHelper.getAsFormat("common.not.enabled.with.org", params.getString("gjh_name"), params.getString("mtool_code"), params.getString("org_code"));
            throw new BusinessException(msg);
        }

        // 第(2)步，工装状态不等于0：在库
        if (dataRow.getInt("mtool_stat") != 0) {
            dataRow.setString("mtool_code_d", dataRow.getString("mtool_code"));
            // 工装%1的%2为%3，%4该操作
            String msg = messageHelper.getAsFormat("common.column.stat.not.opt", params.getString("gjh_name"), dataRow.getString("mtool_code"), messageHelper.getColumn("mtool_stat"), columnMapHelper.getColumnValueName("mtool_stat", dataRow.getInt("mtool_stat")));
            throw new BusinessException(msg);
        }

        // Stored for later steps: checkMtoolUpMtoolList, the usage check, and the save phase all
        // read bs_mtool_hd.
        row.setObject("bs_mtool_hd", dataRow);

        // The same bind row is cleared and reused to look up the tool's model definition.
        in.clear();
        in.setString("model_code", "bs_mtool_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mmd_code", dataRow.getObject("mmd_code"));
        in.setLong("check_type", 0L);
        DataRow dataRow1 = checkHelper.checkData(in);

        // A tool whose model has no definition row is refused, and the message names the tool, its
        // model and the organisation.
        if (null == dataRow1) {
            // 入参生管关键字%1编号%2的型号编号%3在组织%4中没有设定%3的说明信息，请维护后再操作。
            String msg = messageHelper.getAsFormat("mas.msg.2015", params.getString("gjh_name"), params.getString("mtool_code"), dataRow.getObject("mmd_code"), params.getString("org_code"));
            throw new BusinessException(msg);
        }

        row.setObject("bs_mtool_md_hd", dataRow1);
    }

    /**
     * 上工装参数检查
     */
    private void checkMtoolUpMtoolParams(DataRow params) {
        // 第(1)步，参数检查
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "mtool_code"}, 3L);
        // The row is created when absent so that the check steps can store their lookups into it.
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * 上工装扫描参数检查
     */
    private void scanMtoolUpMtoolParams(DataRow params) {
        // row is required here because the scan routing reads wp_mtld_stat from it.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "mtool_code", "row"}, 3L);
        // 清除上次的扫描指针
        params.remove("scan");
    }

    /**
     * 检查BS.MO.MN.MTOOL存在
     */
    private void checkMtoolUpWuMtoolList(DataRow params) {
        // The same lookup as checkMtoolUpWpMtoolList, except that the table is stored before the
        // emptiness check and the typed-request message uses another key.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        String sql = "select * from bs_mo_mn_mtool \nwhere org_code =:org_code and mo_code =:mo_code \nand wp_code =:wp_code ";

        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("mtool_list", dts);
        if (dts.isEmpty()) {
            if (params.notExistsOrIsEmpty("mmd_type")) {
                String msg = messageHelper.getAsFormat("mas.msg.2011", params.getString("org_code"), params.getString("mo_code"), params.getString("wp_code"));
                throw new BusinessException(msg);
            } else {
                String msg = messageHelper.getAsFormat("mas.msg.2010", params.getString("org_code"), params.getString("mo_code"), params.getString("wp_code"));
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * 检查BS.WU检查
     */
    private void checkMtoolUpWuData(DataRow params) {
        // 检查工序编号有效
        DataRow in3 = new DataRowImpl();
        // Validates the sub-unit code through checkData with check_type 9. The returned row is not
        // used.
        in3.setString("model_code", "bs_wu");
        in3.setObject("org_code", params.getObject("org_code"));
        in3.setObject("wu_code", params.getObject("wu_code"));
        in3.setLong("check_type", 9L);
        checkHelper.checkData(in3);
    }

    /**
     * 上工装:工序(上工装前数据检查)
     */
    private void checkMtoolUpWuParams(DataRow params) {
        // 第(1)步，参数检查
        // 参数[org_code,mo_code,wp_code,wu_code]的非空检查
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "wu_code"}, 3L);
        // The row is created when absent for the sub-unit checks that follow.
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * 检查工步在BS.MO.PROG.WP存在
     */
    private void checkMtoolUpWpProgWp(DataRow params) {

        // Loads the open progress rows (tf_code is null) of the chosen tpwp id, rejects an empty
        // result and counts their states in the same way as checkMtoolUpWuProgWpStat.
        DataRow row = params.getObject("row", DataRow.class);

        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("mo_tpwp_id", row.getObject(TPWP_LIST_ID));
        String sql = "select * \nfrom bs_mo_prog_wp \nwhere org_code =:org_code and mo_code =:mo_code \nand mo_tpwp_id =:mo_tpwp_id and tf_code is null ";

        DataTable progWp = masterDaoHelper.select(sql, in);
        // Kept in row so checkMtoolUpWpSwpListScan can decide the next scan target from the number
        // of rows.
        row.setObject("prog_wp", progWp);

        if (progWp.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1706", params.getString("mo_code"), params.getString("wp_code")));
        }

        // AtomicInteger counters and a final list are needed because they are updated inside the
        // forEach lambda.
        final AtomicInteger finishedCount = new AtomicInteger();
        final AtomicInteger stat1Count = new AtomicInteger();
        final AtomicInteger stat10Count = new AtomicInteger();
        final AtomicInteger stat1Or10Count = new AtomicInteger();
        final AtomicInteger cancelCount = new AtomicInteger();
        final List<String> wus = new ArrayList<>();

        progWp.forEach(item -> {
            // 第一步，如果存在工步处于已完工状态。
            if (4 == item.getInt("wp_stat")) {
                finishedCount.addAndGet(1);
            }

            //第二步，如果存在工步处于已完成状态
            if (1 == item.getInt("wp_mtld_stat")) {
                // 累计状态1的数量
                stat1Count.addAndGet(1);
            }

            //第三步，如果存在工步工装准备状态为10
            if (10 == item.getInt("wp_mtld_stat")) {
                // 累计状态10的数量
                stat10Count.addAndGet(1);
            }

            //第(4)步，如果存在工步工装准备状态为1或10
            if (1 == item.getInt("wp_mtld_stat") || 10 == item.getInt("wp_mtld_stat")) {
                // 累计状态1或10的数量
                stat1Or10Count.addAndGet(1);
            }


            //第(5)步，如果存在工步处于已取消状态
            if ("y".equals(item.getString("is_cancel"))) {
                // 累计已取消的数量
                cancelCount.addAndGet(1);
            }

            if (item.existsAndNotEmpty("wu_code") && !"-".equals(item.getString("wu_code")) && !wus.contains(item.getString("wu_code"))) {
                wus.add(item.getString("wu_code"));
            }
        });

        // Exactly one distinct real sub-unit is copied into params, and later steps then filter by
        // it. With none, or with several such as [U1, U2], wu_code is removed and the mount stays
        // at step level.
        if (wus.size() == 1) {
            params.setString("wu_code", wus.get(0));
        } else {
            params.remove("wu_code");
        }

        String wpCode = params.getString("wp_code");

        // The checks run in order and the first match chooses the message, and unlike the sub-unit
        // variant the label here is the step code alone.
        if (progWp.size() == finishedCount.get()) {
            String msg = messageHelper.getAsFormat("mes.msg.0043", params.getString("mo_code"), wpCode);
            throw new BusinessException(msg);
        }

        if (stat1Count.get() == progWp.size()) {
            String value = columnMapHelper.getColumnValueName("wp_mtld_stat", 1);
            String msg = messageHelper.getAsFormat("mes.msg.1737", params.getString("mo_code"), wpCode, value);
            throw new BusinessException(msg);
        }

        // For example, rows in states [1, 10] fail here with the state 10 label, because all of
        // them are either 1 or 10.
        if (stat10Count.get() == progWp.size() || stat1Or10Count.get() == progWp.size()) {
            String value = columnMapHelper.getColumnValueName("wp_mtld_stat", 10);
            String msg = messageHelper.getAsFormat("mes.msg.1737", params.getString("mo_code"), wpCode, value);
            throw new BusinessException(msg);
        }

        // Every row cancelled is reported using the step code only, without sub-unit codes.
        if (cancelCount.get() == progWp.size()) {
            String wpCode1 = params.getString("wp_code");
            String msg = messageHelper.getAsFormat("mes.msg.1733", params.getString("mo_code"), wpCode1);
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查BS.MO.TPWP存在
     */
    private void checkMtoolUpTpwpList(DataRow params) {
        // Checks that the order has the step and records its first tpwp id, which the progress-row
        // queries then use.
        DataRow row = params.getObject("row", DataRow.class);

        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));

        // Sorting by tp_seq makes the first row, and so the id stored below, the one with the
        // lowest sequence.
        String sql = "select mo_tpwp_id,tp_seq  \nfrom bs_mo_tpwp \n where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code order by tp_seq asc";

        DataTable dts = masterDaoHelper.select(sql, in);

        // With no matching row, the message lists the organisation, order and step with their
        // column labels.
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined", checkHelper.getColumnNameAndValue(in, new String[]{"org_code", "mo_code", "wp_code"})));
        }
        // Only the first id is used by the later queries, while the full list is kept under
        // tpwp_list.
        row.setString("tpwp_list_id", dts.get(0).getString("mo_tpwp_id"));
        row.setObject("tpwp_list", dts);

    }

    /**
     * 取BS.WP数据检查
     */
    private void checkMtoolUpWpData(DataRow params) {
        // 第1步，取得工步信息
        DataRow in = new DataRowImpl();
        // Validates the step code through checkData with check_type 9. The returned row is not
        // used.
        in.setString("model_code", "bs_wp");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        in.setLong("check_type", 9L);
        checkHelper.checkData(in);
    }

    /**
     * 上工装:工步（工步上工装前数据检查）
     */
    private void checkMtoolUpWpParams(DataRow params) {
        // 第1步，参数检查
        // 参数[org_code,mo_code,wp_code]的非空检查
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
        // The row is created when absent so that the step checks can store tpwp_list, mtool_list
        // and prog_wp into it.
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * 取得产品信息
     */
    private void getMoProdData(DataRow params, DataRow row) {
        // Reads the order's product for display.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        // The product table is left-joined, so prod_name and prod_desc are null when the product
        // is missing from vi_bs_prod.
        String sql = "select mo.org_code,mo.mo_code,mo.prod_code,prod.prod_name,prod.prod_desc \nfrom bs_mo mo \nleft join vi_bs_prod prod on prod.org_code = mo.org_code \n and prod.prod_code = mo.prod_code where mo.org_code = :org_code and mo.mo_code=:mo_code ";

        DataRow dataRow = masterDaoHelper.selectOne(sql, in);

        row.setObject("org_code", params.getObject("org_code"));
        row.setObject("mo_code", params.getObject("mo_code"));
        row.setObject("prod_code", dataRow.getObject("prod_code"));
        row.setObject("prod_name", dataRow.getObject("prod_name"));
        row.setObject("prod_desc", dataRow.getObject("prod_desc"));
    }

    /**
     * 取得工步信息
     */
    private void getMoWpData(DataRow params, DataRow row) {

        // With no step given, the display has no wp fields at all, unlike the sub-unit case below.
        if (params.notExistsOrIsEmpty("wp_code")){
            return;
        }

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_wp");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        in.setLong("check_type", 9L);
        // check_type 9 validates the step code, and the returned row provides wp_name.
        DataRow dataRow = checkHelper.checkData(in);

        row.setObject("wp_code", params.getObject("wp_code"));
        row.setObject("wp_name", dataRow.getObject("wp_name"));
    }

    /**
     * 取得工序信息
     */
    private void getMoWuData(DataRow params, DataRow row) {

        // With no sub-unit, or "-", empty strings are set so that the display always carries both
        // keys.
        if (params.notExistsOrIsEmpty("wu_code") || "-".equals(params.getString("wu_code"))) {
            row.setString("wu_code", "");
            row.setString("wu_name", "");
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wu");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("wu_code", params.getObject("wu_code"));
        in.setLong("check_type", 9L);
        DataRow dataRow = checkHelper.checkData(in);

        row.setObject("wu_code", params.getObject("wu_code"));
        row.setObject("wu_name", dataRow.getObject("wu_name"));
    }

    /**
     * 检查工装信息：调用方法:BS.CHECK.MTOOL.CODE
     */
    private void getMoMtoolData(DataRow params, DataRow row) {
        // 3、检验工装
        if (params.notExistsOrIsEmpty("mtool_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mtool");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mtool_code", params.getObject("mtool_code"));
        in.setLong("check_type", 0L);
        DataRow dataRow = checkHelper.checkData(in);

        // The tool must exist and be enabled, but its mtool_stat is not checked here, unlike
        // checkMtoolUpMtoolStat.
        if (null == dataRow) {
            String msg = messageHelper.getAsFormat("common.undefined.with.org", messageHelper.getColumn("mtool_code_d"), params.getString("mtool_code"), params.getString("org_code"));
            throw new BusinessException(msg);
        }

        if ("n".equals(dataRow.getString("is_valid"))) {
            String msg = messageHelper.getAsFormat("common.not.enabled.with.org", messageHelper.getColumn("mtool_code_d"), params.getString("mtool_code"), params.getString("org_code"));
            throw new BusinessException(msg);
        }

        row.setObject("mtool_code", params.getObject("mtool_code"));
        row.setObject("mtool_name", dataRow.getObject("mtool_name"));
    }

    /**
     * 取得生产计划编号
     */
    private void getPlData(DataRow params, DataRow row) {
        // 1、按制番单
        if (params.existsAndNotEmpty("mo_code")) {
            // With an order code, the plan code and name come from the order's schedule joined to
            // its plan, and any pl_code passed in is ignored.
            String sql = "select mo_code,bs_mo_sched.pl_code,bs_pl.pl_name \nfrom bs_mo_sched \nleft join bs_pl on bs_pl.org_code = bs_mo_sched.org_code and bs_mo_sched.pl_code = bs_pl.pl_code \nwhere bs_mo_sched.org_code =:org_code and bs_mo_sched.mo_code =:mo_code ";

            DataRow in = new DataRowImpl();
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            DataRow dataRow = masterDaoHelper.selectOne(sql, in);

            row.setObject("pl_code", dataRow.getObject("pl_code"));
            row.setObject("pl_name", dataRow.getObject("pl_name"));
            return;
        }
        // 2、不存在生产计划编号
        if (params.notExistsOrIsEmpty("pl_code")) {
            // Without an order or plan, empty strings keep the display keys present.
            row.setString("pl_code", "");
            row.setString("pl_name", "");
            return;
        }

        // 检查计划编号存在
        DataRow in = new DataRowImpl();
        // An explicitly given plan code is validated through checkData with check_type 9 before
        // its name is shown.
        in.setString("model_code", "bs_pl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("pl_code"));
        in.setLong("check_type", 9L);
        DataRow dataRow = checkHelper.checkData(in);

        row.setObject("pl_code", dataRow.getObject("pl_code"));
        row.setObject("pl_name", dataRow.getObject("pl_name"));
    }

    /**
     * 检查用户的计划管理权限
     */
    private void checkMtoolUpMoPlAuth(DataRow params) {
        // The permission check is made only when a plan code is supplied.
        if (params.notExistsOrIsEmpty("pl_code")) {
            return;
        }

        // The current user's code is checked against the plan through bsCheckUserPlPower, which
        // decides the result.
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setObject("org_code", params.getObject("org_code"));
        paramsPower.setObject("pl_code", params.getObject("pl_code"));
        paramsPower.setObject("user_code", requestHelper.getUser().getUserCode());
        bsService.bsCheckUserPlPower(paramsPower);
    }

    /**
     * 检查制番单排程数据
     */
    private void checkMtoolUpMoBsMoSched(DataRow params) {

        // 检查制番单的计划编号是否与入参相同
        DataRow in = new DataRowImpl();
        // Loads the order's schedule row through checkData with check_type 9.
        in.setString("model_code", "bs_mo_sched");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 9L);
        DataRow dataRow = checkHelper.checkData(in);

        // mo_sched_hd is stored before any plan comparison, because the save phase falls back to
        // its pl_code when params has none.
        DataRow row4 = params.getObject("row", DataRow.class);
        row4.setObject("mo_sched_hd", dataRow);

        if (params.notExistsOrIsEmpty("pl_code")) {
            // 不检查计划编号相同
            return;
        }
        if (dataRow.notExistsOrIsEmpty("pl_code")) {
            // 制番单未设定计划编号时不检查
            return;
        }
        // Both codes must be non-empty to be compared. For example, params pl_code P1 with
        // schedule pl_code P2 fails, while an empty plan on either side skips the check.
        if (!params.getString("pl_code").equals(dataRow.getString("pl_code"))) {
            // 制番单%1的计划编号不等于%2的计划编号，请重新指定。
            String val1 = checkHelper.getColumnNameAndValue(dataRow, new String[]{"mo_code", "pl_code"});
            String msg = messageHelper.getAsFormat("mes.msg.0040", val1);
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查BS.MO.MN.MTOOL必须有数据
     */
    private void checkMtoolUpMoBsMoMnMtool(DataRow params) {
        // Requires at least one bs_mo_mn_mtool row anywhere in the order before any step is
        // checked.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        // 检查bs_moMnMtool是否有数据
        String sql = " select count(*) qty from bs_mo_mn_mtool where org_code=:org_code and mo_code=:mo_code";
        DataRow countData = masterDaoHelper.selectOne(sql, in);
        // A count of 0 is rejected, and the message key depends on whether a specific mmd_type was
        // requested.
        if (countData.getLong("qty") == 0) {

            if (params.notExistsOrIsEmpty("mmd_type")) {
                // 制番单编号%1:%2不存在维护信息，请确认。
                String message = messageHelper.getAsFormat("mas.msg.2012", messageHelper.getColumn("mo_code"), params.getString("mo_code"));
                throw new BusinessException(message);
            } else {
                // 制番单编号%1:%2不存在维护信息，本操作无法执行。
                String message = messageHelper.getAsFormat("mas.msg.2017", messageHelper.getColumn("mo_code"), params.getString("mo_code"));
                throw new BusinessException(message);
            }

        }
    }

    /**
     * 取制番单数据
     */
    private void checkMtoolUpMoGetMoData(DataRow params) {
        // 取得制番单信息
        DataRow row = params.getObject("row", DataRow.class);
        // Loads the order through checkData with check_type 6217 and with mo_stat 4 given under
        // _stat_values_not_mo_stat.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        in.setLong("check_type", 6217L);
        DataRow dataRow = checkHelper.checkData(in);

        // Stored under "mo_hd", the same text as the BS_MO_HD constant.
        row.setObject("mo_hd", dataRow);
    }

    /**
     * 上工装:制番单(上工装前数据检查)
     */
    private void checkMtoolUpMoParams(DataRow params) {
        // 第1步，参数检查
        // 参数[org_code,mo_code]的非空检查
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        // The row is created when absent so that later checks have somewhere to store the order
        // and schedule rows.
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * 按制番单上工装基板数据
     */
    private void mtoolPostUpDts(DataRow params) {
        // The dts rows are processed one after another. row.ds_prog, mn_dosage, mn_std_pnum,
        // wp_mtld_stat and wp_pstld_stat are overwritten on each pass, so each pass must finish
        // before the next one starts.
        DataTable dts = params.getObject("dts", DataTable.class);
        dts.forEach(dtsRow -> {
            // 第(1)步，检查工步数据
            this.checkMpDtsData(dtsRow);

            // 第(2)步，检查BS_MO_PROG_WP
            this.checkMpDtsBsMoProgWp(params, dtsRow);

            // 第(3)步，计算工步的工装、基板准备状态
            this.disMtoolPostUpProgWp(params, dtsRow);
        });
    }

    /**
     * 上基板保存处理
     */
    private void disMtoolPostUpProgWp(DataRow params, DataRowImpl dtsRow) {
        // Reads the progress rows that checkMpDtsBsMoProgWp has just stored for the current dts
        // row.
        DataRow row = params.getObject("row", DataRow.class);

        DataTable dsProg = row.getObject("ds_prog", DataTable.class);
        // 检查BS_MO_PROG_WP存在工步
        if (dsProg.isEmpty()) {
            // A step with no progress rows queues no updates.
            return;
        }
        // For each progress row, both states are worked out first and then read back from row by
        // upBsMoProgWp. The tool state uses the first ds_prog row's sub-unit, while the board
        // state uses this row's own.
        dsProg.forEach(progWp -> {
            // 第(4)步，检查工装准备状态
            this.checkMpDtsHasMnMtool(params, dtsRow);
            // 第(5)步检查基板状态是否需要（基板准备）。
            this.checkMpDtsHasMnPost(params, dtsRow, progWp);

            // 第(8)步-1保存BS_MO_PROG_WP
            this.upBsMoProgWp(params, progWp);
        });
    }

    /**
     * 保存BS_MO_PROG_WP
     */
    private void upBsMoProgWp(DataRow params, DataRowImpl progWp) {
        // Updates are only queued here in prog_wp_saves, and saveMtoolPostUpData writes them
        // later.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable progWpSaves = row.getObject("prog_wp_saves", DataTable.class);

        // 8、保存BS_MO_PROG_WP
        DataRowImpl up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mo_code", params.getObject("mo_code"));
        up.setObject("old_seq", progWp.getObject("seq"));
        // The new states are the values that the two preceding checks have just left in row, and
        // the old_ values come from the progress row as read.
        up.setObject("wp_mtld_stat", row.getObject("wp_mtld_stat"));
        up.setObject("old_wp_mtld_stat", progWp.getObject("wp_mtld_stat"));
        up.setObject("wp_pstld_stat", row.getObject("wp_pstld_stat"));
        up.setObject("old_wp_pstld_stat", progWp.getObject("wp_pstld_stat"));
        progWpSaves.add(up);
    }

    /**
     * 检查BS_MO_PROG_WP是否需要基板准备
     */
    private void checkMpDtsHasMnPost(DataRow params, DataRowImpl dtsRow, DataRowImpl progWp) {
        // A wp_pstldo_stat of "n" sets board state 10 without any counting. getMoWpList gives "n"
        // when the sum of wp_pstld_stat equals the row count times 10, for example 2 rows with 20.
        DataRow row = params.getObject("row", DataRow.class);
        String wpPstldoStat = dtsRow.getString("wp_pstldo_stat");
        if ("n".equals(wpPstldoStat)) {
            row.setInt("wp_pstld_stat", 10);
            return;
        }
        // 第(5)步-1检查基板状态（基板准备）
        this.checkMpDtsBsMoMnPost(params, dtsRow, row);

        // 第(5)步-2检查基板状态（基板准备）
        this.checkMpDtsMesMoPostLd(params, dtsRow, row, progWp);

    }

    /**
     * 检查基板状态并设置基板的准备基板状态
     */
    private void checkMpDtsMesMoPostLd(DataRow params, DataRowImpl dtsRow, DataRow row, DataRowImpl progWp) {
        // 累计已上线的基板数
        DataRow in = new DataRowImpl();
        // Counts board loads in pstld_stat 1 for this order and step, narrowed to the progress
        // row's sub-unit when it has one.
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", dtsRow.getObject("wp_code"));
        in.setObject("pstld_stat", 1);

        String sql = "select count(*) qty \nfrom mes_mo_post_ld \nwhere org_code =:org_code and mo_code =:mo_code \nand wp_code =:wp_code and pstld_stat =:pstld_stat ";

        if (progWp.existsAndNotEmpty("wu_code")) {
            in.setObject("wu_code", progWp.getObject("wu_code"));
            sql += " and wu_code = :wu_code";
        }
        DataRow lds = masterDaoHelper.selectOne(sql, in);
        long ldQty = lds.getLong("qty");


        // mn_std_pnum is the total std_pnum just stored by checkMpDtsBsMoMnPost.
        BigDecimal mnStdPnum = row.getNumeric("mn_std_pnum");

        // (2.2)已上线 >= 可以上线
        if (NumberUtils.greaterEqual(BigDecimal.valueOf(ldQty), mnStdPnum)) {
            // For example, with 4 available, 4 or more loaded gives 1, 2 loaded gives 2, and none
            // loaded gives 0.
            row.setInt("wp_pstld_stat", 1);
        } else if (ldQty > 0) {
            // (2.3)已上线 > 0
            row.setInt("wp_pstld_stat", 2);
        } else {
            // (2.4)已上线 = 0
            row.setInt("wp_pstld_stat", 0);
        }

        // A total of 0 overrides the state with 10, even though 0 ≥ 0 first set it to 1.
        if (NumberUtils.equal(BigDecimal.ZERO, mnStdPnum)) {
            row.setInt("wp_pstld_stat", 10);
        }

    }

    /**
     * 检查BS.MO.MN.POST主基板的可用数
     */
    private void checkMpDtsBsMoMnPost(DataRow params, DataRowImpl dtsRow, DataRow row) {
        // Sums std_pnum over all board rows of the order and step, and stores the sum as
        // mn_std_pnum.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", dtsRow.getObject("wp_code"));
        String sql = "select sum(std_pnum) as qty \nfrom bs_mo_mn_post  \nwhere org_code =:org_code and mo_code =:mo_code and wp_code=:wp_code ";

        DataRow dataRow = masterDaoHelper.selectOne(sql, in);

        // 主基板可用数
        row.setObject("mn_std_pnum", dataRow.getObject("qty"));
    }

    /**
     * 检查BS_MO_PROG_WP是否需要工装准备
     */
    private void checkMpDtsHasMnMtool(DataRow params, DataRowImpl dtsRow) {
        // A wp_mtldo_stat of "n" sets tool state 10 without any counting, by the same
        // sum-equals-count-times-10 rule as the board state.
        DataRow row = params.getObject("row", DataRow.class);
        String wpMtldoStat = dtsRow.getString("wp_mtldo_stat");
        if ("n".equals(wpMtldoStat)) {
            row.setInt("wp_mtld_stat", 10);
            return;
        }
        // 第(4)步-1检查工装状态（工装准备）
        this.checkMpDtsBsMoMnMtool(params, dtsRow, row);

        // (4)步-2检查工装状态（工装准备）
        this.checkMpDtsMesMoMtoolLd(params, dtsRow, row);
    }

    /**
     * 检查工装状态并设置工装准备状态
     */
    private void checkMpDtsMesMoMtoolLd(DataRow params, DataRowImpl dtsRow, DataRow row) {
        // 累计已上线的工装数
        DataTable dts = row.getObject("ds_prog", DataTable.class);
        // The sub-unit filter comes from the first ds_prog row, whichever progress row the caller
        // is handling.
        DataRow dsProg = dts.get(0);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", dtsRow.getObject("wp_code"));
        in.setObject("is_rel_mo", "y");

        // Counts every active mount on the order and step, with no filter on eam_src or model
        // type, unlike checkMtoolUpLdQtys.
        String sql = "select count(*) qty from mes_mo_eam \nwhere org_code =:org_code and mo_code =:mo_code and \nwp_code =:wp_code and is_rel_mo =:is_rel_mo ";

        if (dsProg.existsAndNotEmpty("wu_code")) {
            in.setObject("wu_code", dsProg.getObject("wu_code"));
            sql += " and wu_code = :wu_code ";
        }
        DataRow lds = masterDaoHelper.selectOne(sql, in);
        long ldQty = lds.getLong("qty");
        BigDecimal mnDosage = row.getNumeric("mn_dosage");

        //(2.2)已上线 >= 可以上线
        if (NumberUtils.greaterEqual(BigDecimal.valueOf(ldQty), mnDosage)) {
            // For example, with a dosage of 3, 3 or more mounts give 1, 1 or 2 give 2, and 0 gives
            // 0.
            row.setInt("wp_mtld_stat", 1);
        } else if (ldQty > 0) {
            // (2.3)已上线 > 0
            row.setInt("wp_mtld_stat", 2);
        } else {
            // (2.4)已上线 = 0
            row.setInt("wp_mtld_stat", 0);
        }

        // A total dosage of 0 overrides the state with 10, after the branch above set it to 1.
        if (NumberUtils.equal(BigDecimal.ZERO, mnDosage)) {
            row.setInt("wp_mtld_stat", 10);
        }

    }

    /**
     * 检查主工装的可用数
     */
    private void checkMpDtsBsMoMnMtool(DataRow params, DataRowImpl dtsRow, DataRow row) {
        // Sums dosage over the main-model rows only, and stores the sum as mn_dosage.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", dtsRow.getObject("wp_code"));
        String sql = "select sum(dosage) as qty \nfrom bs_mo_mn_mtool \nwhere org_code =:org_code and mo_code =:mo_code \nand wp_code=:wp_code and is_main_mmd = 'y' ";

        DataRow dataRow = masterDaoHelper.selectOne(sql, in);

        // 主工装可用数
        row.setObject("mn_dosage", dataRow.getObject("qty"));
    }

    /**
     * 取得工步的进度数据
     */
    private void checkMpDtsBsMoProgWp(DataRow params, DataRowImpl dtsRow) {
        // Loads every progress row for the dts row's mo_tpwp_id, with no tf_code, tf_date or
        // cancel filter, and stores them as ds_prog.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("mo_tpwp_id", dtsRow.getObject("mo_tpwp_id"));
        String sql = "select org_code,mo_code,seq,wu_code,wp_mtld_stat,wp_pstld_stat \nfrom bs_mo_prog_wp \nwhere org_code =:org_code and mo_code =:mo_code and mo_tpwp_id=:mo_tpwp_id ";

        DataTable dts = masterDaoHelper.select(sql, in);

        row.setObject("ds_prog", dts);
    }

    /**
     * 第一步，检查工步数据
     */
    private void checkMpDtsData(DataRowImpl dtsRow) {
        // Every dts row must carry a wp_code before its counts are queried.
        checkHelper.checkParams(dtsRow, new String[]{"wp_code"}, 3L);
    }

    /**
     * 上工装、上基板参数检查
     */
    private void checkSetMoWpListParams(DataRow params) {
        // 第1步，参数检查
        // 参数[org_code,mo_code,dts]的非空检查
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dts"}, 3L);

        // A new row comes with an empty prog_wp_saves so that upBsMoProgWp can append to it.
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            row.setObject("prog_wp_saves", new DataTable());
            params.setObject("row", row);
        }
    }

    /**
     * 取制番单工步列表
     */
    private DataTable getMoWpListDatas(DataRow params) {
        // 取生产工步
        String sql = "with mt_temp as (select wp_code from bs_mo_mn_mtool where org_code=:org_code and mo_code=:mo_code group by wp_code),\npt_temp as (select wp_code from bs_mo_mn_post where org_code=:org_code and mo_code=:mo_code group by wp_code),\nal_temp as (select wp_code from mt_temp union all select wp_code from pt_temp)\n select t.mo_tpwp_id,w.wp_code,w.wp_name,t.updated_by,max(p.updated_date) updated_date,v1.updated_name,\nt.created_date,\n case when sum(p.wp_mtld_stat) = count(1)*10 then 'n' else 'y' end wp_mtldo_stat,\n case when sum(p.wp_pstld_stat) = count(1)*10 then 'n' else 'y' end wp_pstldo_stat,\n case when exists (select 1 from mt_temp where w.wp_code =mt_temp.wp_code ) then 'y' else 'n' end has_mn_mtool,\n case when exists (select 1 from pt_temp where w.wp_code =pt_temp.wp_code ) then 'y' else 'n' end has_mn_post\n from bs_mo_tpwp t \n left join vi_updated_name v1 on t.updated_by = v1.user_code\n left join bs_wp w on  w.org_code =t.org_code  and w.wp_code = t.wp_code\n inner join bs_mo_prog_wp p on p.mo_tpwp_id = t.mo_tpwp_id and p.tf_date is null \n where t.org_code=:org_code and t.mo_code=:mo_code and t.is_ngdeal_wp = 'n' \nand p.is_cancel = 'n' and exists (select 1 from al_temp where al_temp.wp_code=t.wp_code )\ngroup by t.mo_tpwp_id,w.wp_code ,w.wp_name,v1.updated_name,t.updated_by,\nt.created_date";


        // Lists steps that have main tool or board requirements, excluding tpwp rows flagged
        // is_ngdeal_wp and progress rows that are cancelled or have a tf_date. A flag is "n" when
        // every progress row is in state 10, for example 3 rows summing to 30. The whole params
        // row is used as the bind source.
        return masterDaoHelper.select(sql, params);
    }

    /**
     * 参数检查
     */
    private void checkMoWpListParams(DataRow params) {
        // 第1步，参数检查
        // 参数[org_code,mo_code]的非空检查
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
    }

    /**
     * Chooses the label used for the tool in messages from the requested mmd_type, and stores it
     * as params gjh_name. That value is read by the tool, type, mount and list checks, so
     * checkMtoolUp calls this before them.
     */
    public void setGjh(DataRow params) {

        // The default label is kept when mmd_type is absent or is not 1, 2, 3 or 4.
        String aname = messageHelper.get("column.mtool_code_d");

        if (params.existsAndNotEmpty("mmd_type")) {
            if (2 == params.getInt("mmd_type")) {
                aname = messageHelper.get("column.stencil_code");
            } else if (3 == params.getInt("mmd_type")) {
                aname = messageHelper.get("column.scraper_code");
            } else if (1 == params.getInt("mmd_type")){
                aname = messageHelper.get("column.mtool_code_m");
            } else if (4 == params.getInt("mmd_type")){
                aname = messageHelper.get("column.bs_cutter_code");
            }
        }

        // gjh_name is always set, so messages built from it never lack a label.
        params.setString("gjh_name", aname);
    }
}
